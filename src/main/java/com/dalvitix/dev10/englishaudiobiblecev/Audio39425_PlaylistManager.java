/*
 * Loads, expands and saves a playlist on a background worker thread, driven by LOAD, EXPAND, SAVE
 * and CANCEL intent actions. onHandleIntent handles one action at a time and reports results
 * through local broadcasts: loaded, not loaded, expanded, saved or error. The playlist that was
 * loaded or expanded is kept in a static field, and later EXPAND and SAVE actions work from it.
 * Each status change goes through setStatus, which also writes it to shared preferences so other
 * components can read it with the static helpers without binding. CANCEL is also handled in
 * onStartCommand on the main thread, so it can flag a loader or builder while the worker is still
 * busy.
 */
package com.dalvitix.dev10.englishaudiobiblecev;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio39425_PlaylistManager extends IntentService
{
   /**
    * The action strings below are written out in full, and each starts with this prefix.
    */
   private static final String ACTION_PREFIX = "com.dalvitix.dev10.englishaudiobiblecev.Audio39425.PlaylistManager.";

   public static String getActionPrefix()
   {
      return ACTION_PREFIX;
   }

   /**
    * Volatile because the worker thread writes it while onDestroy and onStartCommand read it on
    * the main thread. broadcastError reports its name.
    */
   private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

   private LocalBroadcastManager broadcaster;

   /**
    * Each action creates a new loader or builder on the worker thread, and the main thread marks
    * it cancelled. savePlaylist reuses loader for writing.
    */
   private volatile Playlist.PlaylistFile loader;
   private volatile Playlist.PlaylistBuilder expander;

   /**
    * Only CANCEL sets this, and nothing here clears it. After that, LOAD and EXPAND in the same
    * service instance report cancellation.
    */
   private volatile boolean cancelled;

   /**
    * Static, so it outlives each service instance. A successful LOAD or EXPAND replaces it, and
    * EXPAND and SAVE read it.
    */
   private static Playlist currentPlaylist;

   static void setCurrentPlaylist(Playlist pl)
   {
      currentPlaylist = pl;
   }

   static Playlist getCurrentPlaylist()
   {
      return currentPlaylist;
   }

   @Override
   public void onCreate()
   {
      super.onCreate();
      broadcaster = LocalBroadcastManager.getInstance(this);
   }

   @Override
   public void onDestroy()
   {
      // A save in progress is left to finish, but an active builder is always cancelled.
      if (status != PlaylistStatus.SAVING && loader != null)
      {
         if (loader.isRunning() || loader.isPending())
            loader.state = Playlist.PlaylistFile.LoaderState.CANCELLED;
      }
      if (expander != null)
      {
         if (expander.isRunning() || expander.isPending())
            expander.cancel();
      }
      super.onDestroy();
   }

   @Override
   public int onStartCommand(Intent intent, int flags, int startId)
   {
      if (intent != null)
      {
         final String action = intent.getAction();
         // IntentService queues intents for one worker, so a CANCEL waiting in onHandleIntent
         // would sit behind the job it is meant to stop. super is still called, so the intent is
         // also queued and later ignored.
         if ("com.dalvitix.dev10.englishaudiobiblecev.Audio39425.PlaylistManager.action.CANCEL".equals(action))
         {
            cancelled = true;

            if (loader != null)
               loader.state = Playlist.PlaylistFile.LoaderState.CANCELLED;
            if (expander != null)
               expander.cancel();
            stopSelf();
         }
      }
      return super.onStartCommand(intent, flags, startId);
   }

   @Override
   protected void onHandleIntent(Intent intent)
   {
      if (intent != null)
      {
         final String action = intent.getAction();
         if ("com.dalvitix.dev10.englishaudiobiblecev.Audio39425.PlaylistManager.action.LOAD".equals(action))
         {
            setStatus(PlaylistStatus.LOADING);

            final String filename = intent.getStringExtra("com.dalvitix.dev10.englishaudiobiblecev.PlaylistManager.extra.FILENAME");
            // The default is one day (86400000 ms). createLoadIntent passes 0, which turns the
            // staleness check in loadPlaylist off.
            final long maxAge = intent.getLongExtra("com.dalvitix.dev10.englishaudiobiblecev.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);

            if (filename != null && !("".equals(filename)))
            {
               final Playlist playlist = loadPlaylist(filename, maxAge);
               // Cancellation is checked first, so a cancelled load reports CANCELLED_LOADING even
               // if a playlist was read.
               if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled()))
               {
                  setStatus(PlaylistStatus.CANCELLED_LOADING);
                  broadcastError(filename, null);
               }
               else if (playlist != null)
               {
                  if (playlist != null)
                  {
                     Intent broadcast = new Intent();
                     broadcast.setAction("com.dalvitix.dev10.englishaudiobiblecev.Audio39425.PlaylistManager.broadcast.PLAYLIST_LOADED");
                     broadcast.addCategory(Intent.CATEGORY_DEFAULT);

                     currentPlaylist = playlist;

                     broadcast.putExtra("com.dalvitix.dev10.englishaudiobiblecev.PlaylistManager.extra.FILENAME", filename);
                     broadcast.putExtra("com.dalvitix.dev10.englishaudiobiblecev.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                     broadcaster.sendBroadcast(broadcast);
                  }
               }
               else
               {
                  // The status extra carries whatever loadPlaylist left, such as STALE, NOT_FOUND
                  // or ERROR_LOADING. If the loader failed without an exception, it stays LOADING.
                  Intent broadcast = new Intent();
                  broadcast.setAction("com.dalvitix.dev10.englishaudiobiblecev.Audio39425.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                  broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                  broadcast.putExtra("com.dalvitix.dev10.englishaudiobiblecev.PlaylistManager.extra.STATUS", status.name());
                  broadcast.putExtra("com.dalvitix.dev10.englishaudiobiblecev.PlaylistManager.extra.FILENAME", filename);
                  broadcaster.sendBroadcast(broadcast);
               }
            }
            else
            {
               // A null or empty filename is treated as a load error.
               setStatus(PlaylistStatus.ERROR_LOADING);
               broadcastError(filename, null);
            }
         }
         else if ("com.dalvitix.dev10.englishaudiobiblecev.Audio39425.PlaylistManager.action.EXPAND".equals(action))
         {
            setStatus(PlaylistStatus.EXPANDING);

            String currentPlaylistId;

            // Takes a local copy so that a concurrent setCurrentPlaylist cannot swap the playlist
            // partway through expansion.
            Playlist playlistToExpand = currentPlaylist;
            if (playlistToExpand != null)
            {
               currentPlaylistId = playlistToExpand.id;
               // A missing extra yields 0, and getStringArray has no array for id 0. Callers must
               // supply all four ids.
               int filesResId = intent.getIntExtra("com.dalvitix.dev10.englishaudiobiblecev.PlaylistManager.extra.FILES_RES_ID", 0);
               int titlesResId = intent.getIntExtra("com.dalvitix.dev10.englishaudiobiblecev.PlaylistManager.extra.TITLES_RES_ID", 0);
               int descriptionsResId = intent.getIntExtra("com.dalvitix.dev10.englishaudiobiblecev.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
               int trackTypesResId = intent.getIntExtra("com.dalvitix.dev10.englishaudiobiblecev.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);

               String filename = intent.getStringExtra("com.dalvitix.dev10.englishaudiobiblecev.PlaylistManager.extra.FILENAME");
               // Saving needs a non-empty filename as well as the flag. A null filename passes
               // this test, but savePlaylist rejects it and broadcasts ERROR_SAVING.
               boolean save = ("".equals(filename)) ? false : intent.getBooleanExtra("com.dalvitix.dev10.englishaudiobiblecev.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);

               Playlist expandedPlaylist = null;
               if (cancelled)
               {
                  setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                  broadcastError(null, playlistToExpand.id);
                  return;
               }
               else if (playlistToExpand != null)
               {
                  Resources resources = getResources();
                  if (resources != null)
                  {
                     // The builder takes the id and path. The metadata copied below lets the
                     // expanded playlist keep its name, author and so on.
                     expander = new Playlist.PlaylistBuilder(playlistToExpand.id, playlistToExpand.path);
                     if (expander != null)
                     {
                        String[] files = resources.getStringArray(filesResId);
                        String[] titles = resources.getStringArray(titlesResId);
                        String[] descriptions = resources.getStringArray(descriptionsResId);
                        String[] trackTypes = resources.getStringArray(trackTypesResId);

                        expander.name = playlistToExpand.name;
                        expander.description = playlistToExpand.description;
                        expander.author = playlistToExpand.author;
                        expander.version = playlistToExpand.version;
                        expander.ownerClassName = playlistToExpand.ownerClassName;

                        expandedPlaylist = expander.addTracks(files, titles, descriptions, trackTypes).build();
                     }
                  }
               }
               // A cancel from CANCEL or onDestroy outranks a built result.
               if (expander != null && expander.isCancelled())
               {
                  setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                  broadcastError(null, currentPlaylistId);
               }
               else if (expandedPlaylist != null)
               {
                  // EXPANDED is stored before AudioService and receivers are notified, so anyone
                  // who calls getStatus then sees it.
                  setStatus(PlaylistStatus.EXPANDED);

                  // Called with the expanded playlist.
                  AudioService.onPlaylistExpanded(expandedPlaylist);

                  if (expandedPlaylist != null)
                  {
                     Intent broadcast = new Intent();
                     broadcast.setAction("com.dalvitix.dev10.englishaudiobiblecev.Audio39425.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                     broadcast.addCategory(Intent.CATEGORY_DEFAULT);

                     // Set before sending, so receivers that call getCurrentPlaylist get the
                     // expanded playlist.
                     currentPlaylist = expandedPlaylist;

                     broadcast.putExtra("com.dalvitix.dev10.englishaudiobiblecev.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
                     broadcaster.sendBroadcast(broadcast);
                  }

                  // Runs after the expanded broadcast, moving the status on to SAVING and then
                  // SAVED or ERROR_SAVING.
                  if (save)
                     savePlaylist(expandedPlaylist, filename);
               }
               else
               {
                  setStatus(PlaylistStatus.ERROR_EXPANDING);
                  broadcastError(null, currentPlaylistId);
               }
            }
            else
            {
               setStatus(PlaylistStatus.ERROR_EXPANDING);
               broadcastError(null, null);
            }
         }
         else if ("com.dalvitix.dev10.englishaudiobiblecev.Audio39425.PlaylistManager.action.SAVE".equals(action))
         {
            setStatus(PlaylistStatus.SAVING);

            // Saves whatever playlist is current. If there is none, savePlaylist broadcasts
            // ERROR_SAVING.
            Playlist saveMe = currentPlaylist;
            String filename = intent.getStringExtra("com.dalvitix.dev10.englishaudiobiblecev.PlaylistManager.extra.FILENAME");

            savePlaylist(saveMe, filename);
         }
         else if ("com.dalvitix.dev10.englishaudiobiblecev.Audio39425.PlaylistManager.action.CANCEL".equals(action))
         {
            // do nothing
         }
      }
   }

   /**
    * The time is taken before loading, and the age is measured from the file's lastModified. For
    * example, with a maxAge of 86400000 and a file last changed 25 hours ago, the age is 90000000,
    * so the status becomes STALE and the method returns null without reading. A negative age,
    * meaning a modification time in the future, also counts as stale. A maxAge of 0 or less skips
    * the check.
    */
   private Playlist loadPlaylist(String filename, long maxAge)
   {
      Playlist playlist = null;

      loader = new Playlist.PlaylistFile();
      if (loader != null)
      {
         try
         {
            long currentTimeMillis = System.currentTimeMillis();

            loader.load(this, filename);
            if (!(loader.isCancelled() || loader.isFailed()))
            {
               long age = currentTimeMillis - loader.lastModified;
               if (maxAge > 0 && (age < 0 || age > maxAge))
               {
                  setStatus(PlaylistStatus.STALE);
               }
               else
               {
                  playlist = loader.read(this);
                  setStatus(PlaylistStatus.FRESH);
                  // AudioService hears about the playlist on the worker thread before the loaded
                  // broadcast is sent.
                  AudioService.onPlaylistLoaded(playlist);
               }
            }
         }
         catch (FileNotFoundException e)
         {
            // A missing file is told apart from other I/O errors so that receivers can react
            // differently.
            setStatus(PlaylistStatus.NOT_FOUND);
         }
         catch (IOException e)
         {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
         }
      }

      return playlist;
   }

   private void savePlaylist(Playlist toBeSaved, String filename)
   {
      if (toBeSaved != null && filename != null && !("".equals(filename)))
      {
         setStatus(PlaylistStatus.SAVING);

         // Replacing loader here is why onDestroy checks for SAVING, so it does not cancel a write
         // in progress.
         loader = new Playlist.PlaylistFile(toBeSaved);
         if (loader == null)
            return;
         try
         {
            loader.save(this, filename);

            setStatus(PlaylistStatus.SAVED);

            Intent broadcast = new Intent();
            broadcast.setAction("com.dalvitix.dev10.englishaudiobiblecev.Audio39425.PlaylistManager.broadcast.PLAYLIST_SAVED");
            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
            broadcast.putExtra("com.dalvitix.dev10.englishaudiobiblecev.PlaylistManager.extra.FILENAME", filename);
            broadcaster.sendBroadcast(broadcast);
            return;
         }
         catch (IOException e)
         {
            e.printStackTrace();
            // Fall through
         }
      }

      // Reached when the playlist or filename is invalid, or when the write throws IOException.
      setStatus(PlaylistStatus.ERROR_SAVING);
      broadcastError(filename, null);
   }

   /**
    * Every status change passes through here. commit() writes synchronously, so the stored value
    * is updated before any broadcast that follows. The preferences name must match the one in
    * getStatus.
    */
   private void setStatus(PlaylistStatus value)
   {
      status = value;

      SharedPreferences prefs = getSharedPreferences("com.dalvitix.dev10.englishaudiobiblecev.Audio39425.PlaylistManager", Context.MODE_PRIVATE);
      if (prefs != null)
      {
         SharedPreferences.Editor editor = prefs.edit();
         if (editor != null)
         {
            editor.putString("STATUS", value.name());
            editor.commit();
         }
      }
   }

   /**
    * Returns UNKNOWN when nothing has been stored yet. valueOf throws IllegalArgumentException if
    * the stored name matches no constant.
    */
   static PlaylistStatus getStatus(ContextWrapper context)
   {
      PlaylistStatus status = PlaylistStatus.UNKNOWN;

      SharedPreferences prefs = context.getSharedPreferences("com.dalvitix.dev10.englishaudiobiblecev.Audio39425.PlaylistManager", Context.MODE_PRIVATE);
      if (prefs != null)
      {
         if (prefs.contains("STATUS"))
         {
            String value = prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name());
            status = PlaylistStatus.valueOf(value);
         }
      }

      return status;
   }

   /**
    * Each of these helpers reads the stored status, so it works from any context even while the
    * service is not running.
    */
   static boolean isExpanding(ContextWrapper context)
   {
      PlaylistStatus status = getStatus(context);
      return (status == PlaylistStatus.EXPANDING);
   }

   static boolean isLoadingOrExpanding(ContextWrapper context)
   {
      PlaylistStatus status = getStatus(context);
      return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
   }

   static boolean isSavingOrExpanding(ContextWrapper context)
   {
      PlaylistStatus status = getStatus(context);
      return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
   }

   /**
    * A max age of 0 means a load started with this intent never reports STALE.
    */
   static Intent createLoadIntent(Context context, String filename)
   {
      Intent intent = null;

      intent = new Intent("com.dalvitix.dev10.englishaudiobiblecev.Audio39425.PlaylistManager.action.LOAD", null, context, Audio39425_PlaylistManager.class);
      intent.putExtra("com.dalvitix.dev10.englishaudiobiblecev.PlaylistManager.extra.FILENAME", filename);
      intent.putExtra("com.dalvitix.dev10.englishaudiobiblecev.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);

      return intent;
   }

   /**
    * Always includes the current status name. The filename and playlist id are added only when
    * they are non-null, so receivers must allow for either to be missing.
    */
   private void broadcastError(String filename, String currentPlaylistId)
   {
      Intent broadcast = new Intent();
      broadcast.setAction("com.dalvitix.dev10.englishaudiobiblecev.Audio39425.PlaylistManager.broadcast.ERROR");
      broadcast.addCategory(Intent.CATEGORY_DEFAULT);
      broadcast.putExtra("com.dalvitix.dev10.englishaudiobiblecev.PlaylistManager.extra.STATUS", status.name());
      if (filename != null)
         broadcast.putExtra("com.dalvitix.dev10.englishaudiobiblecev.PlaylistManager.extra.FILENAME", filename);
      if (currentPlaylistId != null)
         broadcast.putExtra("com.dalvitix.dev10.englishaudiobiblecev.PlaylistManager.extra.PLAYLIST_ID", currentPlaylistId);
      broadcaster.sendBroadcast(broadcast);
   }

   /**
    * IntentService uses this name for its worker thread.
    */
   public Audio39425_PlaylistManager()
   {
      super("Audio39425_PlaylistManager");
   }
}

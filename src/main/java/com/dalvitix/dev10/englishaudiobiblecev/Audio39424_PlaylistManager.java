/*
 * Runs in the background to load a saved playlist from a file, expand the currently loaded
 * playlist into tracks taken from string-array resources, and save a playlist back to a file,
 * reporting each outcome through local broadcasts. Callers send intents with an ACTION_* action
 * and EXTRA_* extras; onHandleIntent works through them one at a time on the worker thread, while
 * onStartCommand catches ACTION_CANCEL on the main thread so it can cancel work already running.
 * The current playlist lives in a static field, so an expand depends on a playlist put there
 * earlier by a load or by setLoadedPlaylist. Each status change is also written to shared
 * preferences, where other components read it through getStatus and the is* helpers.
 */
package com.dalvitix.dev10.englishaudiobiblecev;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import com.dalvitix.dev10.englishaudiobiblecev.Playlist.PlaylistBuilder;
import com.dalvitix.dev10.englishaudiobiblecev.Playlist.PlaylistFile;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio39424_PlaylistManager extends IntentService {

  /**
   * Action and broadcast names are both built from this prefix, so receivers must match the full
   * strings.
   */
  public static String getActionPrefix() {
    return "com.dalvitix.dev10.englishaudiobiblecev.Audio39424.PlaylistManager.";
  }

  private static final String ACTION_BASE = getActionPrefix() + "action.";

  public static final String ACTION_LOAD = ACTION_BASE + "LOAD";
  public static final String ACTION_EXPAND = ACTION_BASE + "EXPAND";
  public static final String ACTION_SAVE = ACTION_BASE + "SAVE";
  public static final String ACTION_CANCEL = ACTION_BASE + "CANCEL";

  /** Sent when loading, expanding or saving the playlist fails or is cancelled. */
  public static final String BROADCAST_ERROR = getActionPrefix() + "broadcast.ERROR";

  /** Sent when the playlist is loaded and it's fresh. */
  public static final String BROADCAST_PLAYLIST_LOADED = getActionPrefix()
      + "broadcast.PLAYLIST_LOADED";

  /** Send when load playlist is attempted but the playlist was not found, stale, etc... */
  public static final String BROADCAST_PLAYLIST_NOT_LOADED = getActionPrefix()
      + "broadcast.PLAYLIST_NOT_LOADED";

  /** Sent when the loaded playlist has been expanded into audio items. */
  public static final String BROADCAST_PLAYLIST_EXPANDED = getActionPrefix()
      + "broadcast.PLAYLIST_EXPANDED";

  /** Sent when the loaded playlist has been saved into a file. */
  public static final String BROADCAST_PLAYLIST_SAVED = getActionPrefix()
      + "broadcast.PLAYLIST_SAVED";

  /**
   * Extra keys use their own base, not getActionPrefix, so they sit in a different namespace from
   * the actions and broadcasts.
   */
  public static final String EXTRA_BASE = "com.dalvitix.dev10.englishaudiobiblecev.PlaylistManager.extra.";

  public static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_BASE
      + "DESCRIPTIONS_RES_ID";

  public static final String EXTRA_FILES_RES_ID = EXTRA_BASE + "FILES_RES_ID";
  public static final String EXTRA_TITLES_RES_ID = EXTRA_BASE + "TITLES_RES_ID";
  public static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_BASE + "TRACK_TYPES_RES_ID";
  public static final String EXTRA_FILENAME = EXTRA_BASE + "FILENAME";

  /** Maximum age of the playlist file; older files are treated as stale. */
  public static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_BASE
      + "MAX_AGE_MILLISECS";

  public static final String EXTRA_PLAYLIST_ID = EXTRA_BASE + "PLAYLIST_ID";

  /**
   * Optionally save the expanded playlist to file after it's expanded from resources.
   */
  public static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_BASE
      + "SAVE_AFTER_EXPANDING";

  public static final String EXTRA_STATUS = EXTRA_BASE + "STATUS";

  /**
   * Name of the preferences file where setStatus stores the status under the key "STATUS".
   */
  private static final String PREFS_NAME = "com.dalvitix.dev10.englishaudiobiblecev.Audio39424.PlaylistManager";

  /**
   * Static so the playlist outlives this service instance: an IntentService stops once its queue
   * is empty, and a later start reads this value again.
   */
  private static Playlist loadedPlaylist;


  static void setLoadedPlaylist(Playlist loadedPlaylist) {
    Audio39424_PlaylistManager.loadedPlaylist = loadedPlaylist;
  }

  static Playlist getLoadedPlaylist() {
    return loadedPlaylist;
  }

  /**
   * Written by onStartCommand on the main thread and read by onHandleIntent on the worker thread,
   * hence volatile. Nothing in this class resets it once it is set.
   */
  private volatile boolean cancelled;
  private volatile PlaylistBuilder expander;
  private volatile PlaylistFile playlistStorage;
  private LocalBroadcastManager broadcastManager;
  /**
   * Kept in memory as well as in preferences, because broadcasts and onDestroy read this field
   * directly.
   */
  private volatile PlaylistStatus status;

  /**
   * IntentService needs a name for its worker thread; the status starts as UNKNOWN until the first
   * request arrives.
   */
  public Audio39424_PlaylistManager() {
    super(Audio39424_PlaylistManager.class.getSimpleName());
    status = PlaylistStatus.UNKNOWN;
  }

  @Override
  public void onCreate() {
    super.onCreate();
    // Created here rather than in the constructor because the service has no usable Context until
    // onCreate.
    broadcastManager = LocalBroadcastManager.getInstance(this);
  }

  @Override
  public void onDestroy() {
    // A pending or running load is marked cancelled, but while the status is SAVING the storage
    // object holds a save, and it is left untouched.
    if (status != PlaylistStatus.SAVING) {
      if (playlistStorage != null
          && (playlistStorage.isRunning() || playlistStorage.isPending())) {
        playlistStorage.state = PlaylistFile.LoaderState.CANCELLED;
      }
    }
    if (expander != null) {
      if (expander.isPending() || expander.isRunning()) {
        expander.cancel();
      }
    }
    super.onDestroy();
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    // onStartCommand runs on the main thread before the intent is queued, so a cancel can take
    // effect while the worker is still busy. The cancel intent is still passed to super and later
    // reaches onHandleIntent, which ignores it.
    if (intent != null) {
      final String action = intent.getAction();
      if (ACTION_CANCEL.equals(action)) {
        cancelled = true;
        if (playlistStorage != null) {
          playlistStorage.state = PlaylistFile.LoaderState.CANCELLED;
        }
        if (expander != null) {
          expander.cancel();
        }
        this.stopSelf();
      }
    }
    return super.onStartCommand(intent, flags, startId);
  }

  @Override
  protected void onHandleIntent(Intent intent) {
    if (intent != null) {
      final String action = intent.getAction();
      if (ACTION_LOAD.equals(action)) {
        setStatus(PlaylistStatus.LOADING);
        final String filename = intent.getStringExtra(EXTRA_FILENAME);
        // Defaults to one day when the extra is absent; createLoadIntent passes 0, which turns off
        // the age check in loadPlaylist.
        final long maxAgeMilliSecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
            DateUtils.DAY_IN_MILLIS);
        if (filename == null || "".equals(filename)) {
          setStatus(PlaylistStatus.ERROR_LOADING);
          broadcastError(filename, null);
          return;
        }
        final Playlist playlist = loadPlaylist(filename, maxAgeMilliSecs);
        // Cancellation is checked after loadPlaylist returns, so a cancel during the load wins:
        // any playlist that was read is discarded and never stored in loadedPlaylist.
        if ((cancelled
            || (playlistStorage != null && playlistStorage.isCancelled()) || (expander != null && expander.isCancelled()))) {
          setStatus(PlaylistStatus.CANCELLED_LOADING);
          broadcastError(filename, null);
        } else {
          if (playlist != null) {
            if (playlist != null) {
              Intent broadcast = new Intent();
              broadcast
                  .setAction(BROADCAST_PLAYLIST_LOADED);
              broadcast.addCategory(Intent.CATEGORY_DEFAULT);
              // Stored before the broadcast is sent, so receivers that call getLoadedPlaylist
              // already see it.
              loadedPlaylist = playlist;
              broadcast.putExtra(EXTRA_FILENAME, filename);
              broadcast.putExtra(EXTRA_PLAYLIST_ID,
                  playlist.id);
              broadcastManager.sendBroadcast(broadcast);
            }
          } else {
            Intent broadcast = new Intent();
            broadcast
                .setAction(BROADCAST_PLAYLIST_NOT_LOADED);
            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
            // The status here is whatever loadPlaylist left, such as STALE, NOT_FOUND or
            // ERROR_LOADING, which lets receivers tell why nothing loaded.
            broadcast.putExtra(EXTRA_STATUS, status.name());
            broadcast.putExtra(EXTRA_FILENAME, filename);
            broadcastManager.sendBroadcast(broadcast);
          }
        }
      } else if (ACTION_EXPAND.equals(action)) {
        setStatus(PlaylistStatus.EXPANDING);
        final Playlist playlist = loadedPlaylist;
        String playlistId = null;
        Playlist expandedPlaylist = null;
        if (playlist != null) {
          playlistId = playlist.id;
          // Each id defaults to 0 when missing, so all four resource ids must be supplied for
          // getStringArray below to find its arrays.
          final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
          final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
          final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
          final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
          final String filename = intent.getStringExtra(EXTRA_FILENAME);
          // Saving happens only if a filename was given; an empty filename forces false, and a
          // null filename ends in savePlaylist reporting ERROR_SAVING.
          boolean saveAfterExpanding = "".equals(filename) ? false : intent
              .getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
          if (cancelled) {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, playlist.id);
            return;
          } else if (playlist != null) {
            final Resources resources = getResources();
            if (resources != null) {
              // The builder gets the id and name here, then the rest of the metadata is copied
              // over, so the expanded playlist keeps the loaded playlist's details.
              expander = new PlaylistBuilder(playlist.id, playlist.name);
              if (expander != null) {
                final String[] filenames = resources.getStringArray(filesResId);
                final String[] titles = resources.getStringArray(titlesResId);
                final String[] descriptions = resources.getStringArray(descriptionsResId);
                final String[] trackTypes = resources.getStringArray(trackTypesResId);
                expander.description = playlist.description;
                expander.language = playlist.language;
                expander.author = playlist.author;
                expander.version = playlist.version;
                expander.ownerClassName = playlist.ownerClassName;
                expandedPlaylist = expander
                    .addTracks(filenames, titles, descriptions, trackTypes).build();
              }
            }
          }
          // A builder cancelled by onStartCommand or onDestroy takes precedence over any result
          // build produced.
          if (expander != null && expander.isCancelled()) {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, playlistId);
          } else if (expandedPlaylist != null) {
            setStatus(PlaylistStatus.EXPANDED);
            // Notifies with the expanded playlist, before loadedPlaylist is replaced.
            AudioService.onPlaylistExpanded(expandedPlaylist);
            if (expandedPlaylist != null) {
              Intent broadcast = new Intent();
              broadcast
                  .setAction(BROADCAST_PLAYLIST_EXPANDED);
              broadcast.addCategory(Intent.CATEGORY_DEFAULT);
              // Replacing the static playlist means a later ACTION_SAVE writes the expanded form.
              loadedPlaylist = expandedPlaylist;
              broadcast.putExtra(EXTRA_PLAYLIST_ID,
                  expandedPlaylist.id);
              broadcastManager.sendBroadcast(broadcast);
            }
            if (saveAfterExpanding) {
              // The save runs after the expanded broadcast, so receivers get its SAVED or error
              // broadcast next.
              savePlaylist(expandedPlaylist, filename);
            }
          } else {
            setStatus(PlaylistStatus.ERROR_EXPANDING);
            broadcastError(null, playlistId);
          }
        } else {
          // With no playlist loaded, the error broadcast carries neither a filename nor a playlist
          // id.
          setStatus(PlaylistStatus.ERROR_EXPANDING);
          broadcastError(null, null);
        }
      } else if (ACTION_SAVE.equals(action)) {
        setStatus(PlaylistStatus.SAVING);
        // Saves whatever loadedPlaylist holds at this moment; if it is null, savePlaylist sends an
        // error broadcast.
        savePlaylist(loadedPlaylist, intent.getStringExtra(EXTRA_FILENAME));
      } else if (ACTION_CANCEL.equals(action)) {
        // Cancelling is handled in onStartCommand.
      }
    }
  }

  private Playlist loadPlaylist(final String filename, final long maxAgeMilliSecs) {
    Playlist playlist = null;
    playlistStorage = new PlaylistFile();
    if (playlistStorage != null) {
      try {
        // The time is taken before the file is loaded, so age is measured from when the request
        // began.
        long now = System.currentTimeMillis();
        playlistStorage.load(this, filename);
        // If the storage was cancelled during load, the status stays LOADING and null is returned;
        // onHandleIntent then sees isCancelled and reports CANCELLED_LOADING.
        if (!playlistStorage.isCancelled() && !playlistStorage.isFailed()) {
          final long age = now - playlistStorage.lastModified;
          // A file dated in the future counts as stale too. Example: a max age of 86400000 (one
          // day) and a file last modified 25 hours ago give age 90000000, which exceeds the limit,
          // so the status is STALE and null is returned. A max age of 0 skips this check.
          if (maxAgeMilliSecs > 0 && (age < 0 || age > maxAgeMilliSecs)) {
            // Don't load outdated playlist.
            setStatus(PlaylistStatus.STALE);
          } else {
            playlist = playlistStorage.read(this);
            setStatus(PlaylistStatus.FRESH);
            // AudioService is notified here, before onHandleIntent stores the playlist in
            // loadedPlaylist.
            AudioService.onPlaylistLoaded(playlist);
          }
        } else if (playlistStorage.isFailed()) {
          setStatus(PlaylistStatus.ERROR_LOADING);
        }
      } catch (FileNotFoundException e) {
        setStatus(PlaylistStatus.NOT_FOUND);
      } catch (IOException e) {
        e.printStackTrace();
        setStatus(PlaylistStatus.ERROR_LOADING);
      }
    }
    return playlist;
  }

  private void savePlaylist(Playlist playlist, final String filename) {
    // A null playlist or a null or empty filename skips the save and falls through to the
    // ERROR_SAVING broadcast at the end.
    if (playlist != null && filename != null && !"".equals(filename)) {
      setStatus(PlaylistStatus.SAVING);
      // Replacing playlistStorage makes this save the object that a cancel and onDestroy act on;
      // onDestroy leaves it alone while the status is SAVING.
      playlistStorage = new PlaylistFile(playlist);
      if (playlistStorage == null) {
        return;
      }
      try {
        playlistStorage.save(this, filename);
        setStatus(PlaylistStatus.SAVED);
        Intent broadcast = new Intent();
        broadcast
            .setAction(BROADCAST_PLAYLIST_SAVED);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(broadcast);
        // Returning here is what keeps a successful save from also reaching the error broadcast
        // below.
        return;
      } catch (IOException e) {
        e.printStackTrace();
      }
    }
    setStatus(PlaylistStatus.ERROR_SAVING);
    broadcastError(filename, null);
  }

  private void setStatus(PlaylistStatus status) {
    this.status = status;
    // commit writes synchronously, so the new status is in preferences before this method returns
    // and other components calling getStatus see it.
    SharedPreferences settings = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    if (settings != null) {
      SharedPreferences.Editor editor = settings.edit();
      if (editor != null) {
        editor.putString("STATUS", status.name());
        editor.commit();
      }
    }
  }


  /**
   * Returns UNKNOWN when no status has been stored yet. Stored names come only from setStatus, so
   * valueOf always gets a valid constant name.
   */
  static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
    PlaylistStatus prefValue = PlaylistStatus.UNKNOWN;
    SharedPreferences settings = contextWrapper.getSharedPreferences(PREFS_NAME,
        Context.MODE_PRIVATE);
    if (settings != null && settings.contains("STATUS")) {
      String statusName = settings.getString("STATUS", PlaylistStatus.UNKNOWN.name());
      prefValue = PlaylistStatus.valueOf(statusName);
    }
    return prefValue;
  }

  static boolean isExpanding(ContextWrapper context) {
    return (getStatus(context) == PlaylistStatus.EXPANDING);
  }

  static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
    PlaylistStatus status = getStatus(contextWrapper);
    return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
  }
  
  static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
    PlaylistStatus status = getStatus(contextWrapper);
    return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
  }
  
  /**
   * Passing 0 as the max age turns off the staleness check, so the file is loaded however old it
   * is.
   */
  static Intent createLoadIntent(Context context, String filename) {
    Intent intent;
    intent = new Intent();
    intent.setClass(context, Audio39424_PlaylistManager.class);
    intent.setAction(ACTION_LOAD);
    intent.putExtra(EXTRA_FILENAME, filename);
    intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
    return intent;
  }

  /**
   * Sends out a local broadcast intent with info about the error.
   * 
   * @param filename the filename error occurs, if any
   * @param playlistId id of the playlist if an error occurs
   */
  private void broadcastError(String filename, String playlistId) {
    // The status comes from the field, so callers must call setStatus before this method; every
    // caller in this class does.
    Intent broadcast = new Intent();
    broadcast.setAction(BROADCAST_ERROR);
    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
    broadcast.putExtra(EXTRA_STATUS, status.name());
    if (filename != null) {
      broadcast.putExtra(EXTRA_FILENAME, filename);
    }
    if (playlistId != null) {
      broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
    }
    broadcastManager.sendBroadcast(broadcast);
  }
}

/*
 * Runs playlist loading, expanding and saving as queued jobs on the IntentService worker thread,
 * and reports each result through local broadcasts. Each job records its progress in a
 * PlaylistStatus that is written to private SharedPreferences, so the static getStatus helpers can
 * read it from any context. A playlist that loads or expands is stored in the static
 * currentPlaylist before its broadcast goes out, so receivers can fetch it with
 * getCurrentPlaylist. A CANCEL intent is handled on the main thread in onStartCommand. It flags
 * the loader and expander fields, and the worker checks them once its step returns.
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

/**
 * An {@link IntentService} that loads, expands and saves playlists on a separate handler thread.
 */
public class Audio39406_PlaylistManager extends IntentService
{
    // @formatter:off
    private static Playlist currentPlaylist;
    /**
     * Volatile because the worker thread writes these fields while onStartCommand and onDestroy
     * read them on the main thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Holds whichever PlaylistFile ran last, either the one reading a file or the one writing a
     * save.
     */
    private volatile Playlist.PlaylistFile loader;
    private volatile Playlist.PlaylistBuilder expander;
    /**
     * Set by a CANCEL intent and never cleared in the shown code, so later jobs on this instance
     * also see it.
     */
    private volatile boolean cancelled;
    private LocalBroadcastManager broadcaster;
    // @formatter:on

    public Audio39406_PlaylistManager()
    {
        //noinspection SpellCheckingInspection
        super("Audio39406_PlaylistManager");
    }

    static void setCurrentPlaylist(Playlist playlist)
    {
        currentPlaylist = playlist;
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
        // While status is SAVING, the loader is the PlaylistFile doing the write, and it is not
        // marked cancelled, so a save that is under way can finish.
        if (status != PlaylistStatus.SAVING)
        {
            if ((loader != null) && (loader.isPending() || loader.isRunning()))
            {
                loader.state = Playlist.PlaylistFile.LoaderState.CANCELLED;
            }
        }
        if ((expander != null) && (expander.isPending() || expander.isRunning()))
        {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        // IntentService queues intents for its worker, which runs them one at a time, so a CANCEL
        // handled there would wait behind the running LOAD or EXPAND. Catching it here flags the
        // running loader and expander at once, and stopSelf ends the service.
        if (intent != null)
        {
            String action = intent.getAction();
            if ("com.dalvitix.dev10.englishaudiobiblecev.Audio39406.PlaylistManager.action.CANCEL".equals(action))
            {
                cancelled = true;
                if (loader != null)
                {
                    loader.state = Playlist.PlaylistFile.LoaderState.CANCELLED;
                }
                if (expander != null)
                {
                    expander.cancel();
                }
                stopSelf();
            }
        }
        // Every intent, CANCEL included, still goes to the superclass and so reaches the worker
        // queue, where onHandleIntent ignores CANCEL.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        if (intent != null)
        {
            final String action = intent.getAction();
            if ("com.dalvitix.dev10.englishaudiobiblecev.Audio39406.PlaylistManager.action.LOAD".equals(action))
            {
                setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra("com.dalvitix.dev10.englishaudiobiblecev.PlaylistManager.extra.FILENAME");
                // Without the extra the maximum age is 86,400,000 ms, which is one day. A value of
                // zero or less turns the staleness check in loadPlaylist off.
                long maxAgeMillisecs = intent.getLongExtra("com.dalvitix.dev10.englishaudiobiblecev.PlaylistManager.extra.MAX_AGE_MILLISECS",
                        86400000L);
                if ((filename != null) && !"".equals(filename))
                {
                    Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
                    // Cancellation is checked after loading returns and takes priority, so a
                    // playlist that was read anyway is dropped and an error is broadcast in its
                    // place.
                    if (cancelled || ((loader != null) && loader.isCancelled()) || ((expander != null) && expander.isCancelled()))
                    {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                    else if (playlist != null)
                    {
                        sendPlaylistLoadedBroadcast(playlist, filename);
                    }
                    else
                    {
                        // Reached when nothing was returned, and the STATUS extra says why, for
                        // example STALE, NOT_FOUND or ERROR_LOADING as set in loadPlaylist.
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction("com.dalvitix.dev10.englishaudiobiblecev.Audio39406.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        broadcastIntent.putExtra("com.dalvitix.dev10.englishaudiobiblecev.PlaylistManager.extra.STATUS", status.name());
                        broadcastIntent.putExtra("com.dalvitix.dev10.englishaudiobiblecev.PlaylistManager.extra.FILENAME", filename);
                        broadcaster.sendBroadcast(broadcastIntent);
                    }
                }
                else
                {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            }
            else if ("com.dalvitix.dev10.englishaudiobiblecev.Audio39406.PlaylistManager.action.EXPAND".equals(action))
            {
                setStatus(PlaylistStatus.EXPANDING);
                Playlist playlist = null;
                Playlist oldPlaylist = currentPlaylist;
                if (oldPlaylist != null)
                {
                    String oldPlaylistId = oldPlaylist.id;
                    Resources resources = null;
                    // All four resource ids must be supplied. A missing one stays 0, which
                    // getStringArray cannot resolve, so it throws Resources.NotFoundException.
                    int filesResourceId = intent.getIntExtra("com.dalvitix.dev10.englishaudiobiblecev.PlaylistManager.extra.FILES_RES_ID", 0);
                    int titlesResourceId = intent.getIntExtra("com.dalvitix.dev10.englishaudiobiblecev.PlaylistManager.extra.TITLES_RES_ID", 0);
                    int descriptionsResourceId = intent.getIntExtra("com.dalvitix.dev10.englishaudiobiblecev.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    int trackTypesResourceId = intent.getIntExtra("com.dalvitix.dev10.englishaudiobiblecev.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    String filename = intent.getStringExtra("com.dalvitix.dev10.englishaudiobiblecev.PlaylistManager.extra.FILENAME");
                    // A null filename passes this test. savePlaylist then refuses it and reports
                    // ERROR_SAVING.
                    boolean saveAfterExpanding = !"".equals(filename)
                            && intent.getBooleanExtra("com.dalvitix.dev10.englishaudiobiblecev.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
                    // A CANCEL that arrived before this job started ends it here, before any
                    // resources are read.
                    if (cancelled)
                    {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, oldPlaylist.id);
                        return;
                    }
                    else if (oldPlaylist != null) {
                        resources = getResources();
                        if (resources != null) {
                            // Assigned to the field before the arrays are read, so a CANCEL
                            // arriving during addTracks can reach it through onStartCommand. The
                            // new builder keeps the old id and name and copies the tracks and
                            // modes across.
                            expander = new Playlist.PlaylistBuilder(oldPlaylist.id, oldPlaylist.name);
                            if (expander != null) {
                                String[] filesList = resources.getStringArray(filesResourceId);
                                String[] titlesList = resources.getStringArray(titlesResourceId);
                                String[] descriptionsList = resources.getStringArray(descriptionsResourceId);
                                String[] trackTypesList = resources.getStringArray(trackTypesResourceId);
                                expander.tracks = oldPlaylist.tracks;
                                expander.tracks = oldPlaylist.tracks;
                                expander.repeatMode = oldPlaylist.repeatMode;
                                expander.shuffleMode = oldPlaylist.shuffleMode;
                                expander.ownerClassName = oldPlaylist.ownerClassName;
                                playlist = expander.addTracks(filesList, titlesList, descriptionsList, trackTypesList).build();
                            }
                        }
                    }
                    // Cancellation takes priority over a built playlist, matching the LOAD branch.
                    if ((expander != null) && expander.isCancelled())
                    {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, oldPlaylistId);
                    }
                    else if (playlist != null)
                    {
                        setStatus(PlaylistStatus.EXPANDED);
                        // Gets the expanded playlist, so the audio service can swap it for the one
                        // it is playing.
                        AudioService.onPlaylistExpanded(playlist);
                        if (playlist != null)
                        {
                            sendPlaylistExpandedBroadcast(playlist, filename);
                        }
                        if (saveAfterExpanding)
                        {
                            // The saved playlist is the expanded one, not what was current before
                            // expanding.
                            savePlaylist(playlist, filename);
                        }
                    }
                    else
                    {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, oldPlaylistId);
                    }
                }
                else
                {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            }
            else if ("com.dalvitix.dev10.englishaudiobiblecev.Audio39406.PlaylistManager.action.SAVE".equals(action))
            {
                setStatus(PlaylistStatus.SAVING);
                // Saves whatever is current. A null playlist or filename ends in ERROR_SAVING and
                // an error broadcast.
                Playlist playlist = currentPlaylist;
                String filename = intent.getStringExtra("com.dalvitix.dev10.englishaudiobiblecev.PlaylistManager.extra.FILENAME");
                savePlaylist(playlist, filename);
            }
            else if ("com.dalvitix.dev10.englishaudiobiblecev.Audio39406.PlaylistManager.action.CANCEL".equals(action))
            {
                // Cancelling is handled in onStartCommand
            }
        }
    }

    private Playlist loadPlaylist(String filename, long maxAgeMillisecs)
    {
        Playlist playlist = null;
        loader = new Playlist.PlaylistFile();
        if (loader != null)
        {
            try
            {
                // The time is taken before load runs, so the time spent loading does not add to
                // the age.
                long currentTime = System.currentTimeMillis();
                loader.load(this, filename);
                if (!loader.isCancelled() && !loader.isFailed()) {
                    // Example: with a one-day limit of 86,400,000 and a file modified 25 hours
                    // ago, the age is 90,000,000. That is over the limit, so the status becomes
                    // STALE and null is returned. A negative age, meaning a timestamp later than
                    // now, also counts as stale.
                    long ageMillisecs = currentTime - loader.lastModified;
                    // A non-positive maximum age disables the staleness check
                    if ((maxAgeMillisecs > 0) && ((ageMillisecs < 0) || (ageMillisecs > maxAgeMillisecs)))
                    {
                        setStatus(PlaylistStatus.STALE);
                    }
                    else
                    {
                        // Only this branch returns a playlist. Every other outcome leaves it null
                        // and records the reason in the status.
                        playlist = loader.read(this);
                        setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(playlist);
                    }
                } else if (loader.isFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            }
            catch (FileNotFoundException e)
            {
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

    private void savePlaylist(Playlist playlist, String filename)
    {
        boolean saved = false;
        if ((playlist != null) && (filename != null) && !"".equals(filename))
        {
            setStatus(PlaylistStatus.SAVING);
            // Replaces the loader field, so a CANCEL or onDestroy during the write acts on this
            // save's PlaylistFile.
            loader = new Playlist.PlaylistFile(playlist);
            if (loader == null) {
                return;
            }
            try
            {
                loader.save(this, filename);
                saved = true;
                setStatus(PlaylistStatus.SAVED);
            }
            catch (IOException e)
            {
                // On an IOException, saved stays false, so the branch below sets ERROR_SAVING and
                // broadcasts the filename.
                e.printStackTrace();
            }
        }
        if (saved)
        {
            Intent broadcastIntent = new Intent();
            broadcastIntent.setAction("com.dalvitix.dev10.englishaudiobiblecev.Audio39406.PlaylistManager.broadcast.PLAYLIST_SAVED");
            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
            broadcastIntent.putExtra("com.dalvitix.dev10.englishaudiobiblecev.PlaylistManager.extra.FILENAME", filename);
            broadcaster.sendBroadcast(broadcastIntent);
        }
        else
        {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    private void setStatus(PlaylistStatus status)
    {
        // The field comes first because broadcastError reads it. commit writes synchronously, so
        // getStatus sees the new value as soon as this returns.
        this.status = status;
        SharedPreferences playlistPrefs = getSharedPreferences("com.dalvitix.dev10.englishaudiobiblecev.Audio39406.PlaylistManager", MODE_PRIVATE);
        if (playlistPrefs != null)
        {
            SharedPreferences.Editor playlistEditor = playlistPrefs.edit();
            if (playlistEditor != null)
            {
                String key = "STATUS";
                playlistEditor.putString(key, status.name());
                playlistEditor.commit();
            }
        }
    }

    static PlaylistStatus getStatus(ContextWrapper contextWrapper)
    {
        // Returns UNKNOWN when no job has stored a status yet.
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences playlistPrefs = contextWrapper.getSharedPreferences("com.dalvitix.dev10.englishaudiobiblecev.Audio39406.PlaylistManager",
                MODE_PRIVATE);
        if (playlistPrefs != null)
        {
            String key = "STATUS";
            if (playlistPrefs.contains(key))
            {
                String statusName = playlistPrefs.getString(key, PlaylistStatus.UNKNOWN.name());
                // The stored string always comes from status.name() in setStatus, so valueOf gets
                // back the same constant.
                status = PlaylistStatus.valueOf(statusName);
            }
        }
        return status;
    }

    static boolean isExpanding(ContextWrapper contextWrapper)
    {
        PlaylistStatus status = getStatus(contextWrapper);
        return (status == PlaylistStatus.EXPANDING);
    }

    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper)
    {
        PlaylistStatus status = getStatus(contextWrapper);
        return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper)
    {
        PlaylistStatus status = getStatus(contextWrapper);
        return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
    }

    static Intent createLoadIntent(Context context, String filename)
    {
        Intent intent = new Intent("com.dalvitix.dev10.englishaudiobiblecev.Audio39406.PlaylistManager.action.LOAD", null, context,
                Audio39406_PlaylistManager.class);
        intent.putExtra("com.dalvitix.dev10.englishaudiobiblecev.PlaylistManager.extra.FILENAME", filename);
        // A maximum age of 0 turns the staleness check off, so a LOAD started from here reads the
        // file however old it is.
        intent.putExtra("com.dalvitix.dev10.englishaudiobiblecev.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return intent;
    }

    /**
     * Reports the status already in the field, so callers call setStatus before this. The filename
     * and playlist id are added only when they are not null.
     */
    private void broadcastError(String filename, String playlistId)
    {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.dalvitix.dev10.englishaudiobiblecev.Audio39406.PlaylistManager.broadcast.ERROR");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.dalvitix.dev10.englishaudiobiblecev.PlaylistManager.extra.STATUS", status.name());
        if (filename != null)
        {
            broadcastIntent.putExtra("com.dalvitix.dev10.englishaudiobiblecev.PlaylistManager.extra.FILENAME", filename);
        }
        if (playlistId != null)
        {
            broadcastIntent.putExtra("com.dalvitix.dev10.englishaudiobiblecev.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        broadcaster.sendBroadcast(broadcastIntent);
    }

    private void sendPlaylistLoadedBroadcast(Playlist playlist, String filename)
    {
        if (playlist != null)
        {
            Intent broadcastIntent = new Intent();
            broadcastIntent.setAction("com.dalvitix.dev10.englishaudiobiblecev.Audio39406.PlaylistManager.broadcast.PLAYLIST_LOADED");
            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
            // The playlist is stored before sending, so a receiver handling PLAYLIST_LOADED can
            // read it through getCurrentPlaylist.
            currentPlaylist = playlist;
            broadcastIntent.putExtra("com.dalvitix.dev10.englishaudiobiblecev.PlaylistManager.extra.FILENAME", filename);
            broadcastIntent.putExtra("com.dalvitix.dev10.englishaudiobiblecev.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
            broadcaster.sendBroadcast(broadcastIntent);
        }
    }

    private void sendPlaylistExpandedBroadcast(Playlist playlist, String filename)
    {
        if (playlist != null)
        {
            Intent broadcastIntent = new Intent();
            broadcastIntent.setAction("com.dalvitix.dev10.englishaudiobiblecev.Audio39406.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
            // The expanded playlist replaces the current one before receivers are told, as in the
            // loaded broadcast. This broadcast carries only the id, not the filename.
            currentPlaylist = playlist;
            broadcastIntent.putExtra("com.dalvitix.dev10.englishaudiobiblecev.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
            broadcaster.sendBroadcast(broadcastIntent);
        }
    }

    /**
     * The prefix is shared by the action and broadcast names in this class, for example when
     * building intent filters. The extra keys use a different prefix and do not start with it.
     */
    public static String getActionPrefix()
    {
        //noinspection SpellCheckingInspection
        return "com.dalvitix.dev10.englishaudiobiblecev.Audio39406.PlaylistManager.";
    }
}

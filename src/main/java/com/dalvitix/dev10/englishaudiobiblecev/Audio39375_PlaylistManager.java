/*
 * Runs playlist work off the main thread as an IntentService. LOAD reads a saved playlist file and
 * accepts it only if it is younger than a max age. EXPAND rebuilds the current playlist with
 * tracks taken from four string-array resources, and SAVE writes the current playlist to a file.
 * The steps pass results through the static currentPlaylist, so EXPAND and SAVE act on whatever
 * was left there earlier. Each step records a PlaylistStatus in a field and in SharedPreferences,
 * where the static is helpers read it, and announces its outcome with a local broadcast. CANCEL is
 * acted on in onStartCommand, so it can stop a loader or builder while onHandleIntent is busy.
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

public class Audio39375_PlaylistManager extends IntentService
{
    private static final String ACTION_PREFIX = "com.dalvitix.dev10.englishaudiobiblecev.Audio39375.PlaylistManager.";
    private static final String EXTRA_PREFIX = "com.dalvitix.dev10.englishaudiobiblecev.PlaylistManager.extra.";

    /**
     * ACTION_PREFIX is a compile-time constant, so getActionPrefix() already returns it while
     * these static initializers run; these three are the requests onHandleIntent handles.
     */
    static final String ACTION_LOAD = getActionPrefix() + "action.LOAD";
    static final String ACTION_EXPAND = getActionPrefix() + "action.EXPAND";
    static final String ACTION_SAVE = getActionPrefix() + "action.SAVE";

    /**
     * Handled in onStartCommand on the main thread so it can reach a load or expand that
     * onHandleIntent is still running.
     */
    private static final String ACTION_CANCEL = getActionPrefix() + "action.CANCEL";

    /**
     * Results go out through LocalBroadcastManager, so only receivers in this process see them.
     */
    public static final String ACTION_PLAYLIST_LOADED = getActionPrefix() + "broadcast.PLAYLIST_LOADED";
    public static final String ACTION_PLAYLIST_NOT_LOADED = getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
    public static final String ACTION_PLAYLIST_EXPANDED = getActionPrefix() + "broadcast.PLAYLIST_EXPANDED";
    public static final String ACTION_PLAYLIST_SAVED = getActionPrefix() + "broadcast.PLAYLIST_SAVED";
    public static final String ACTION_PLAYLIST_ERROR = getActionPrefix() + "broadcast.ERROR";

    private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
    static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
    private static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";

    private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
    /**
     * Milliseconds as a long; 0 or less turns off the age check in loadPlaylist, and when absent
     * ACTION_LOAD uses one day.
     */
    static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";

    private static final String PREFS_NAME = "com.dalvitix.dev10.englishaudiobiblecev.Audio39375.PlaylistManager";
    private static final String PREF_STATUS = "STATUS";

    /**
     * These four fields are written on one of the worker thread and the main thread and read on
     * the other, hence volatile.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private volatile boolean cancelled;
    /**
     * The loader or builder in use, kept so onStartCommand and onDestroy can cancel it;
     * savePlaylist also puts its writer here.
     */
    private volatile Playlist.PlaylistFile playlistFile;
    private volatile Playlist.PlaylistBuilder playlistBuilder;

    private LocalBroadcastManager broadcastManager;

    // Kept in memory; broadcasts only carry the playlist ID.
    private static Playlist currentPlaylist;

    /**
     * LOAD and EXPAND replace this and SAVE reads it, so EXPAND and SAVE need it set first, by a
     * LOAD or by a caller of this method.
     */
    static void setCurrentPlaylist(Playlist playlist)
    {
        currentPlaylist = playlist;
    }

    static Playlist getCurrentPlaylist()
    {
        return currentPlaylist;
    }

    public Audio39375_PlaylistManager()
    {
        // The name is given to the worker thread that runs onHandleIntent.
        super("Audio39375_PlaylistManager");
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy()
    {
        // Cancel any unfinished loading or expanding, unless saving is the current step.
        if (status != PlaylistStatus.SAVING && playlistFile != null)
        {
            // Saving writes through the same playlistFile, so skipping it while SAVING lets a
            // write finish instead of marking it CANCELLED.
            if (playlistFile.isRunning() || playlistFile.isPending())
                playlistFile.state = Playlist.PlaylistFile.LoaderState.CANCELLED;
        }
        if (playlistBuilder != null && (playlistBuilder.isRunning() || playlistBuilder.isPending()))
            playlistBuilder.cancel();

        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        // Runs on the main thread as each start request arrives, before it is queued, so a cancel
        // can flag the worker mid-load or mid-expand.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction()))
        {
            cancelled = true;
            // If we are cancelling, make sure the PlaylistFile/PlaylistBuilder cancel the current
            // loading/expanding ASAP.
            if (playlistFile != null)
                playlistFile.state = Playlist.PlaylistFile.LoaderState.CANCELLED;
            if (playlistBuilder != null)
                playlistBuilder.cancel();
            // stopSelf() without a start ID asks to stop the service even if more requests are
            // queued; super.onStartCommand still queues this intent, which onHandleIntent ignores.
            this.stopSelf();
        }

        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(final Intent intent)
    {
        if (intent != null)
        {
            final String action = intent.getAction();

            // Intents are handled one at a time, in arrival order, on the worker thread.
            if (ACTION_LOAD.equals(action))
            {
                setStatus(PlaylistStatus.LOADING);
                Playlist playlist = null;
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Defaults to one day.
                long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);

                // A missing or empty file name fails at once with ERROR_LOADING and an error
                // broadcast.
                if (filename == null || "".equals(filename))
                {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                // loadPlaylist sets the status itself: FRESH with a playlist, NOT_FOUND, STALE or
                // ERROR_LOADING with null, or it leaves LOADING when the loader was cancelled.
                playlist = loadPlaylist(filename, maxAge);

                // If the playlist was cancelled, just get out of here.
                if (cancelled ||
                    (playlistFile != null && playlistFile.isCancelled()) ||
                    (playlistBuilder != null && playlistBuilder.isCancelled()))
                {
                    // The cancel check comes before the null check, so a cancelled load reports
                    // CANCELLED_LOADING rather than NOT_LOADED.
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                // If loading the playlist failed, broadcast that and get out of here.
                if (playlist == null)
                {
                    final Intent resultIntent = new Intent();
                    resultIntent.setAction(ACTION_PLAYLIST_NOT_LOADED);
                    resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // The status name tells receivers why nothing loaded, for example STALE for a
                    // file older than maxAge versus NOT_FOUND.
                    resultIntent.putExtra(EXTRA_STATUS, status.name());
                    resultIntent.putExtra(EXTRA_FILENAME, filename);
                    broadcastManager.sendBroadcast(resultIntent);
                    return;
                }

                // If loading the playlist succeeded, let other components know.
                if (playlist != null)
                {
                    final Intent resultIntent = new Intent();
                    resultIntent.setAction(ACTION_PLAYLIST_LOADED);
                    resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // Set before sending so receivers that call getCurrentPlaylist on this
                    // broadcast find the new playlist.
                    setCurrentPlaylist(playlist);
                    resultIntent.putExtra(EXTRA_FILENAME, filename);
                    // Only the ID of the playlist is sent.
                    resultIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                    broadcastManager.sendBroadcast(resultIntent);
                }
            }
            else if (ACTION_EXPAND.equals(action))
            {
                setStatus(PlaylistStatus.EXPANDING);
                Playlist simplePlaylist = getCurrentPlaylist();
                // Expanding starts from the playlist in currentPlaylist; without one there is
                // nothing to expand.
                if (simplePlaylist == null)
                {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                Playlist expandedPlaylist = null;
                String playlistId = simplePlaylist.id;
                // All four array IDs must be supplied and name string arrays; the default 0 is not
                // a valid resource ID, and getStringArray throws Resources.NotFoundException for
                // it.
                final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Saving afterwards needs the flag set and a file name other than the empty
                // string.
                final boolean shouldSaveAfterExpanding =
                    !"".equals(filename) &&
                    intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                Resources resources;

                // A cancel that arrived before this point skips building entirely.
                if (cancelled)
                {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, simplePlaylist.id);
                    expandedPlaylist = null;
                    return;
                }
                else if (simplePlaylist != null &&
                    (resources = getResources()) != null)
                {
                    // Stored in the field so a cancel or onDestroy during addTracks or build can
                    // call cancel() on it.
                    playlistBuilder = new Playlist.PlaylistBuilder(simplePlaylist.id, simplePlaylist.name);

                    if (playlistBuilder != null)
                    {
                        String[] files = resources.getStringArray(filesResId);
                        String[] titles = resources.getStringArray(titlesResId);
                        String[] descriptions = resources.getStringArray(descriptionsResId);
                        String[] trackTypes = resources.getStringArray(trackTypesResId);

                        Playlist.PlaylistBuilder builder = playlistBuilder;
                        builder.name = simplePlaylist.name;
                        builder.author = simplePlaylist.author;
                        builder.description = simplePlaylist.description;
                        builder.language = simplePlaylist.language;
                        builder.ownerClassName = simplePlaylist.ownerClassName;
                        // Header fields are copied from the loaded playlist, then the tracks from
                        // the four resource arrays are added and build() produces the expanded
                        // playlist.
                        expandedPlaylist = builder.addTracks(files, titles, descriptions, trackTypes).build();
                    }
                    else
                        expandedPlaylist = null;
                }
                else
                    expandedPlaylist = null;

                // If the playlist was cancelled, just get out of here.
                if (playlistBuilder != null && playlistBuilder.isCancelled())
                {
                    // Checked after building so a cancel during the build reports
                    // CANCELLED_EXPANDING instead of a result.
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);

                    return;
                }

                // If expanding the playlist was successful, update the current playlist.
                if (expandedPlaylist != null)
                {
                    setStatus(PlaylistStatus.EXPANDED);

                    // Passes the expanded playlist.
                    AudioService.onPlaylistExpanded(expandedPlaylist);

                    if (expandedPlaylist != null)
                    {
                        final Intent resultIntent = new Intent();
                        resultIntent.setAction(ACTION_PLAYLIST_EXPANDED);
                        resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // Replaced before the broadcast and before any save, so receivers and
                        // later SAVE requests see the expanded version.
                        setCurrentPlaylist(expandedPlaylist);
                        resultIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                        broadcastManager.sendBroadcast(resultIntent);
                    }

                    // Save the expanded playlist if requested.
                    if (shouldSaveAfterExpanding)
                        savePlaylist(expandedPlaylist, filename);
                }
                else
                {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }
            }
            else if (ACTION_SAVE.equals(action))
            {
                setStatus(PlaylistStatus.SAVING);
                // Saves whatever currentPlaylist holds now; a null playlist or missing file name
                // ends in ERROR_SAVING.
                savePlaylist(getCurrentPlaylist(), intent.getStringExtra(EXTRA_FILENAME));
            }
            else if (ACTION_CANCEL.equals(action))
            {
                // Cancelling is handled in onStartCommand().
            }
        }
    }

    /**
     * Loads the playlist saved under the given file name.
     * If maxAge is 0 or less, the age of the saved file is not checked.
     */
    private Playlist loadPlaylist(String filename, long maxAge)
    {
        Playlist playlist = null;
        playlistFile = new Playlist.PlaylistFile();
        long now;
        long age;

        // If the PlaylistFile for whatever reason can't be created, get outta here.
        if (playlistFile == null)
            return null;

        try
        {
            // now is taken before load, so the age is measured from when loading began.
            now = System.currentTimeMillis();
            playlistFile.load(this, filename);

            // A cancelled load returns null and leaves the status at LOADING; onHandleIntent then
            // sees the cancellation and reports it.
            if (playlistFile.isCancelled() || playlistFile.isFailed())
            {
                if (playlistFile.isFailed())
                    setStatus(PlaylistStatus.ERROR_LOADING);
                return null;
            }
            // Example: with maxAge 86400000 and a file modified 90000000 ms before now, age
            // exceeds maxAge, so the status becomes STALE and null returns without a read; a
            // negative age, from a timestamp after now, is also STALE unless the check is off.
            age = now - playlistFile.lastModified;

            // If we don't care how old this file is, or it's not older than maxAge, return that.
            if (maxAge <= 0 || (age >= 0 && age <= maxAge))
            {
                // The playlist is read only once its age passes, and AudioService gets it before
                // onHandleIntent broadcasts.
                playlist = playlistFile.read(this);
                setStatus(PlaylistStatus.FRESH);
                AudioService.onPlaylistLoaded(playlist);
            }
            else
                setStatus(PlaylistStatus.STALE);
        }
        catch (FileNotFoundException e)
        {
            // FileNotFoundException is a subclass of IOException, so it must be caught first to
            // report NOT_FOUND rather than ERROR_LOADING.
            setStatus(PlaylistStatus.NOT_FOUND);
        }
        catch (IOException e)
        {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }

        return playlist;
    }

    /**
     * Saves the given Playlist under the given file name and broadcasts the result.
     */
    private void savePlaylist(Playlist playlist, String filename)
    {
        // Only a non-null playlist with a non-empty file name is written; every other path,
        // including an IOException, falls through to ERROR_SAVING and an error broadcast.
        if (playlist != null && filename != null && !"".equals(filename))
        {
            setStatus(PlaylistStatus.SAVING);
            // A new PlaylistFile wraps the playlist and replaces any loader kept from an earlier
            // load.
            playlistFile = new Playlist.PlaylistFile(playlist);

            // If the PlaylistFile for whatever reason can't be created, get outta here.
            if (playlistFile == null)
                return;

            try
            {
                playlistFile.save(this, filename);
                setStatus(PlaylistStatus.SAVED);

                final Intent resultIntent = new Intent();
                resultIntent.setAction(ACTION_PLAYLIST_SAVED);
                resultIntent.addCategory(Intent.CATEGORY_DEFAULT);

                resultIntent.putExtra(EXTRA_FILENAME, filename);
                broadcastManager.sendBroadcast(resultIntent);
                return;
            }
            catch (IOException e)
            {
                e.printStackTrace();
            }
        }

        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    private void setStatus(PlaylistStatus status)
    {
        SharedPreferences prefs;
        SharedPreferences.Editor prefsEditor;

        // The field is set first so broadcasts in this service carry the new value; the
        // SharedPreferences copy lets other components read it through getStatus.
        this.status = status;

        if ((prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE)) != null &&
            (prefsEditor = prefs.edit()) != null)
        {
            prefsEditor.putString(PREF_STATUS, status.name());
            // commit() writes synchronously, so the stored status is current before the next step
            // or broadcast.
            prefsEditor.commit();
        }
    }

    static PlaylistStatus getStatus(ContextWrapper c)
    {
        // With no stored status this returns UNKNOWN; stored values come only from setStatus as
        // enum names, so valueOf can parse them back.
        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        SharedPreferences prefs = c.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (prefs != null &&
            prefs.contains(PREF_STATUS))
        {
            status = PlaylistStatus.valueOf(
                prefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
        }

        return status;
    }

    static boolean isExpanding(ContextWrapper c)
    {
        return getStatus(c) == PlaylistStatus.EXPANDING;
    }

    /**
     * Like the other helpers here, this reads the stored status, so it reports the last status any
     * instance of this service wrote.
     */
    static boolean isLoadingOrExpanding(ContextWrapper c)
    {
        PlaylistStatus status = getStatus(c);
        return status == PlaylistStatus.LOADING ||
               status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper c)
    {
        PlaylistStatus status = getStatus(c);
        return status == PlaylistStatus.SAVING ||
               status == PlaylistStatus.EXPANDING;
    }

    static Intent createLoadIntent(final Context c, String filename)
    {
        Intent intent = new Intent(
            ACTION_LOAD, null, c, Audio39375_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // A max age of 0 makes loadPlaylist accept a saved file of any age.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    private void broadcastError(String filename, String playlistId)
    {
        final Intent resultIntent = new Intent();
        resultIntent.setAction(ACTION_PLAYLIST_ERROR);
        resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // The current status name lets receivers tell which step failed and how; the file name and
        // playlist ID are added only when known.
        resultIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null)
            resultIntent.putExtra(EXTRA_FILENAME, filename);
        if (playlistId != null)
            resultIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        broadcastManager.sendBroadcast(resultIntent);
    }

    public static String getActionPrefix()
    {
        return ACTION_PREFIX;
    }
}

/*
 * Runs playlist load, expand and save requests as an IntentService, handling one intent at a time
 * on a worker thread and reporting each outcome as a local broadcast. A load reads a stored file
 * through Playlist.PlaylistFile and keeps the playlist only if it is fresh enough. An expand
 * builds a new playlist from the static current playlist plus four string-array resources. A save
 * writes the current or just-expanded playlist. The static currentPlaylist carries a loaded result
 * into a later expand or save, so it must be set by a load or setCurrentPlaylist first; every
 * status change is also written to private preferences so other components can poll it through
 * getStatus.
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

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link IntentService} subclass that manages a {@link Playlist} by loading,
 * expanding and saving it.
 */
public class Audio39421_PlaylistManager extends IntentService {
    /**
     * Every action and broadcast name is built from this prefix, and getActionPrefix exposes it so
     * receivers can match them.
     */
    private static final String ACTION_PREFIX =
            "com.dalvitix.dev10.englishaudiobiblecev.Audio39421.PlaylistManager.";

    public static final String ACTION_LOAD =
            ACTION_PREFIX +"action.LOAD";

    public static final String ACTION_SAVE =
            ACTION_PREFIX +"action.SAVE";

    public static final String ACTION_EXPAND =
            ACTION_PREFIX +"action.EXPAND";

    public static final String ACTION_CANCEL =
            ACTION_PREFIX +"action.CANCEL";

    public static final String BROADCAST_PLAYLIST_LOADED =
            ACTION_PREFIX +"broadcast.PLAYLIST_LOADED";

    public static final String BROADCAST_PLAYLIST_NOT_LOADED =
            ACTION_PREFIX +"broadcast.PLAYLIST_NOT_LOADED";

    public static final String BROADCAST_PLAYLIST_EXPANDED =
            ACTION_PREFIX +"broadcast.PLAYLIST_EXPANDED";

    public static final String BROADCAST_PLAYLIST_SAVED =
            ACTION_PREFIX +"broadcast.PLAYLIST_SAVED";

    public static final String BROADCAST_ERROR =
            ACTION_PREFIX +"broadcast.ERROR";

    public static final String EXTRA_FILENAME =
            "com.dalvitix.dev10.englishaudiobiblecev.PlaylistManager.extra.FILENAME";

    public static final String EXTRA_MAX_AGE_MILLISECS =
            "com.dalvitix.dev10.englishaudiobiblecev.PlaylistManager.extra.MAX_AGE_MILLISECS";

    public static final String EXTRA_PLAYLIST_ID =
            "com.dalvitix.dev10.englishaudiobiblecev.PlaylistManager.extra.PLAYLIST_ID";

    public static final String EXTRA_FILES_RES_ID =
            "com.dalvitix.dev10.englishaudiobiblecev.PlaylistManager.extra.FILES_RES_ID";

    public static final String EXTRA_TITLES_RES_ID =
            "com.dalvitix.dev10.englishaudiobiblecev.PlaylistManager.extra.TITLES_RES_ID";

    public static final String EXTRA_DESCRIPTIONS_RES_ID =
            "com.dalvitix.dev10.englishaudiobiblecev.PlaylistManager.extra.DESCRIPTIONS_RES_ID";

    public static final String EXTRA_TRACK_TYPES_RES_ID =
            "com.dalvitix.dev10.englishaudiobiblecev.PlaylistManager.extra.TRACK_TYPES_RES_ID";

    public static final String EXTRA_SAVE_AFTER_EXPANDING =
            "com.dalvitix.dev10.englishaudiobiblecev.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    public static final String EXTRA_STATUS =
            "com.dalvitix.dev10.englishaudiobiblecev.PlaylistManager.extra.STATUS";

    /**
     * Key under which setStatus stores the status name in the private preferences file and
     * getStatus reads it back.
     */
    private static final String STATUS_KEY =
            "STATUS";

    private LocalBroadcastManager broadcastManager;

    /**
     * Set on the main thread by a cancel intent and read on the worker thread, so it is volatile;
     * in this class it is only ever set to true, so it stays set for the rest of this service
     * instance's life.
     */
    private volatile boolean cancelled;

    /**
     * Last status set by setStatus; error and not-loaded broadcasts copy its name into
     * EXTRA_STATUS, and onDestroy reads it to spare a running save.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Loader or saver for the current operation, replaced on every load and save; kept in a field
     * so onDestroy and a cancel intent can mark it CANCELLED.
     */
    private volatile Playlist.PlaylistFile playlistStore;

    /**
     * Builder of the current expansion, kept in a field so a cancel intent or onDestroy can stop
     * it mid-build.
     */
    private volatile Playlist.PlaylistBuilder playlistBuilder;

    /**
     * Static, so it outlives a single service instance: it holds the last loaded or expanded
     * playlist, which serves as the template for ACTION_EXPAND and the source for ACTION_SAVE.
     */
    private static Playlist currentPlaylist;

    static void setCurrentPlaylist (Playlist playlist) {
        currentPlaylist = playlist;
    }

    static Playlist getCurrentPlaylist () {
        return currentPlaylist;
    }

    public Audio39421_PlaylistManager () {
        super("Audio39421_PlaylistManager");
    }

    @Override
    public void onCreate () {
        super.onCreate();

        // Broadcasts go through the local manager, so they reach only receivers registered within
        // this app's process.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy () {
        // A loader still running or pending is cancelled unless a save is underway, so a save is
        // not cut off; the builder is cancelled regardless of status.
        if (status != PlaylistStatus.SAVING
                && playlistStore != null
                && (playlistStore.isRunning()
                || playlistStore.isPending())) {
            playlistStore.state = Playlist.PlaylistFile.LoaderState.CANCELLED;
        }
        if (playlistBuilder != null
                && (playlistBuilder.isRunning()
                || playlistBuilder.isPending())) {
            playlistBuilder.cancel();
        }
        super.onDestroy();
    }

    @Override
    public int onStartCommand (Intent intent, int flags, int startId) {
        /* If this is a cancel command, then mark it as time to die. */
        if (intent != null) {
            String action = intent.getAction();
            // This runs on the calling thread before the intent is queued, so a cancel reaches the
            // loader and builder even while an earlier intent is still being handled; the intent
            // is still passed to super and queued, but onHandleIntent does nothing with it.
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (playlistStore != null) {
                    playlistStore.state = Playlist.PlaylistFile.LoaderState.CANCELLED;
                }
                if (playlistBuilder != null) {
                    playlistBuilder.cancel();
                }
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent (Intent intent) {
        if (intent != null) {
            String action = intent.getAction();

            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);

                Playlist playlist = null;

                // name of the stored playlist file
                final String fileName = intent.getStringExtra(EXTRA_FILENAME);
                // number of milliseconds before file is stale. 0 for no expiration.
                final long maxAgeMillis = intent.getLongExtra(
                        EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);

                // load playlist
                if (fileName == null || "".equals(fileName)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(fileName, null);
                    return;
                }
                playlist = loadPlaylist(fileName, maxAgeMillis);
                // Cancellation is checked after the load returns, from the flag or from either
                // helper, and it wins over any result, so a playlist already read is discarded.
                if (cancelled
                        || (playlistStore != null && playlistStore.isCancelled())
                        || (playlistBuilder != null && playlistBuilder.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(fileName, null);
                    return;
                }
                // A null result covers NOT_FOUND, STALE and ERROR_LOADING; the status that
                // loadPlaylist set goes into EXTRA_STATUS so receivers can tell them apart. For
                // example, a file two days old under the one-day default ends here as STALE.
                if (playlist == null) {
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcastIntent.putExtra(EXTRA_STATUS,
                            status.name());
                    broadcastIntent.putExtra(EXTRA_FILENAME, fileName);

                    broadcastManager.sendBroadcast(broadcastIntent);
                    return;
                }

                if (playlist != null) {
                    // broadcast that the operation was successful
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // Stored before the broadcast is sent, so a receiver that calls
                    // getCurrentPlaylist sees the new playlist.
                    currentPlaylist = playlist;
                    broadcastIntent.putExtra(EXTRA_FILENAME, fileName);
                    broadcastIntent.putExtra(
                            EXTRA_PLAYLIST_ID, playlist.id);

                    broadcastManager.sendBroadcast(broadcastIntent);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);

                // Snapshot of the template; if none has been loaded, playlist stays null and the
                // ERROR_EXPANDING branch at the end runs.
                Playlist templatePlaylist = currentPlaylist;
                Playlist playlist = null;

                boolean shouldSave = false;
                String fileName = "";
                String templateId = null;

                if (templatePlaylist != null) {
                    templateId = templatePlaylist.id;

                    // string-array resources describing the tracks
                    int filesResId =
                            intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResId =
                            intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResId =
                            intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId =
                            intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);

                    // this filename, if not empty, is used to save the playlist after it is expanded
                    fileName = intent.getStringExtra(EXTRA_FILENAME);
                    // With a null name, "".equals(null) is false, so shouldSave can still be true;
                    // savePlaylist then rejects the null name and reports ERROR_SAVING.
                    shouldSave = !"".equals(fileName)
                            && intent.getBooleanExtra(
                            EXTRA_SAVE_AFTER_EXPANDING, false);

                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, templatePlaylist.id);
                        return;
                    } else if (templatePlaylist != null) {
                        // expand playlist
                        Resources resources = getResources();
                        if (resources != null) {
                            // The builder starts from the template's id and name and copies its
                            // other fields below, so the expanded playlist keeps the template's id
                            // and only its tracks come from the resources.
                            playlistBuilder = new Playlist.PlaylistBuilder(
                                    templatePlaylist.id,
                                    templatePlaylist.name);

                            if (playlistBuilder != null) {
                                String[] filesArray = resources.getStringArray(filesResId);
                                String[] titlesArray = resources.getStringArray(titlesResId);
                                String[] descriptionsArray = resources.getStringArray(descriptionsResId);
                                String[] trackTypesArray = resources.getStringArray(trackTypesResId);

                                playlistBuilder.description = templatePlaylist.description;
                                playlistBuilder.artwork = templatePlaylist.artwork;
                                playlistBuilder.category = templatePlaylist.category;
                                playlistBuilder.shuffleMode = templatePlaylist.shuffleMode;
                                playlistBuilder.ownerClassName = templatePlaylist.ownerClassName;

                                playlist = playlistBuilder.addTracks(
                                        filesArray, titlesArray,
                                        descriptionsArray, trackTypesArray).build();
                            }
                        }
                    }

                    // The builder may be cancelled from onStartCommand while addTracks runs, so
                    // this check after build keeps a cancelled expansion from being published.
                    if (playlistBuilder != null && playlistBuilder.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, templateId);
                        return;
                    }
                }

                if (playlist != null) {
                    setStatus(PlaylistStatus.EXPANDED);
                    // The audio service is handed the new playlist before receivers hear of it
                    // through the broadcast.
                    AudioService.onPlaylistExpanded(playlist);

                    // Broadcast that the operation was successful
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    currentPlaylist = playlist;
                    broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

                    broadcastManager.sendBroadcast(broadcastIntent);

                    // The save runs after the expanded broadcast, so receivers get EXPANDED first
                    // and then SAVED or an error.
                    if (shouldSave) {
                        savePlaylist(playlist, fileName);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, templateId);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // Setting SAVING here also makes onDestroy leave the store alone while the write
                // is in progress.
                setStatus(PlaylistStatus.SAVING);

                final String fileName = intent.getStringExtra(EXTRA_FILENAME);
                // Saves whatever currentPlaylist holds at this point; if it is null, savePlaylist
                // reports ERROR_SAVING.
                savePlaylist(currentPlaylist, fileName);
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancellation is handled in onStartCommand()
            }
        }
    }

    /**
     * Load a playlist from persistent storage
     *
     * @param fileName     name of the stored playlist file
     * @param maxAgeMillis number of milliseconds before file is stale. 0 for no expiration.
     * @return A new Playlist on success or null on failure.
     */
    private Playlist loadPlaylist (String fileName, long                    maxAgeMillis) {
        // A new loader is made for each call and assigned to the field before loading, so a cancel
        // arriving meanwhile can reach it.
        playlistStore = new Playlist.PlaylistFile();
        if (playlistStore != null) {
            try {
                // Track playlist load time to check whether it is stale.
                long currentTimeMillis = System.currentTimeMillis();
                playlistStore.load(this, fileName);
                // On cancel it returns null with no status change, leaving LOADING in place;
                // onHandleIntent then sees playlistStore.isCancelled() and reports
                // CANCELLED_LOADING.
                if (playlistStore.isCancelled() || playlistStore.isFailed()) {
                    if (playlistStore.isFailed()) {
                        setStatus(PlaylistStatus.ERROR_LOADING);
                    }
                    return null;
                }
                // File is stale if its age is negative or too old.
                long ageMillis = currentTimeMillis - playlistStore.lastModified;
                if (maxAgeMillis <= 0 || (ageMillis >= 0 && ageMillis <= maxAgeMillis)) {
                    Playlist playlist = playlistStore.read(this);
                    setStatus(PlaylistStatus.FRESH);
                    AudioService.onPlaylistLoaded(playlist);
                    return playlist;
                }
                setStatus(PlaylistStatus.STALE);
            } catch (FileNotFoundException e) {
                // FileNotFoundException is a subclass of IOException, so it must be caught first
                // to report NOT_FOUND rather than ERROR_LOADING.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return null;
    }

    /**
     * Save a playlist to persistent storage
     *
     * @param playlist The playlist to save
     * @param fileName The name of the file the playlist is stored in
     */
    private void savePlaylist (Playlist playlist, String fileName) {
        // A null playlist, or a null or empty name, skips straight to the ERROR_SAVING path at the
        // end.
        if (playlist != null && fileName != null && !"".equals(fileName)) {
            setStatus(PlaylistStatus.SAVING);
            // Replaces any loader held in the field with one wrapping this playlist, so onDestroy
            // and a cancel intent now see the saver.
            playlistStore = new Playlist.PlaylistFile(playlist);
            if (playlistStore == null) {
                return;
            }
            try {
                playlistStore.save(this, fileName);
                setStatus(PlaylistStatus.SAVED);

                // Broadcast that the operation was successful
                Intent broadcastIntent = new Intent();
                broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                broadcastIntent.putExtra(EXTRA_FILENAME, fileName);

                broadcastManager.sendBroadcast(broadcastIntent);
                // Returning here keeps a successful save from also reaching the error broadcast
                // below.
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(fileName, null);
    }

    /**
     * Both the field and the preferences are updated: the field feeds this instance's broadcasts,
     * while the preferences let other contexts read the status through getStatus.
     */
    private void setStatus (PlaylistStatus status) {
        this.status = status;
        SharedPreferences prefs = getSharedPreferences(
                "com.dalvitix.dev10.englishaudiobiblecev.Audio39421.PlaylistManager", MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(STATUS_KEY, status.name());
                // commit() writes synchronously, unlike apply().
                editor.commit();
            }
        }
    }

    /**
     * Reads the same preferences file that setStatus writes and returns UNKNOWN when no status has
     * been stored yet.
     */
    static PlaylistStatus getStatus (ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences(
                "com.dalvitix.dev10.englishaudiobiblecev.Audio39421.PlaylistManager", MODE_PRIVATE);
        if (prefs != null && prefs.contains(STATUS_KEY)) {
            status = PlaylistStatus.valueOf(prefs.getString(STATUS_KEY, PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    /**
     * Convenience method to determine whether a playlist is being expanded.
     *
     * @param context May be an Activity, Service, or other ContextWrapper
     *
     * @return true if a playlist is currently expanding; else false.
     */
    static boolean isExpanding (ContextWrapper context) {
        return getStatus(context) == PlaylistStatus.EXPANDING;
    }

    /**
     * Convenience method to determine whether a playlist is being loaded or expanded.
     *
     * @param context May be an Activity, Service, or other ContextWrapper
     *
     * @return true if a playlist is currently loading or expanding; else false.
     */
    static boolean isLoadingOrExpanding (ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.LOADING
                || status == PlaylistStatus.EXPANDING;
    }

    /**
     * Convenience method to determine whether a playlist is being saved or expanded.
     *
     * @param context May be an Activity, Service, or other ContextWrapper
     *
     * @return true if a playlist is currently saving or expanding; else false.
     */
    static boolean isSavingOrExpanding (ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.SAVING
                || status == PlaylistStatus.EXPANDING;
    }

    /**
     * Creates the command that starts this service to load a playlist from a file,
     * with no age limit.
     *
     * @param context      Current context, typically of the caller
     * @param filename     The name of the stored playlist file
     * @return The load Intent command
     */
    static Intent createLoadIntent(Context context, String filename) {
        // A max age of 0 turns off the staleness check, so a stored file of any age is accepted.
        Intent command = new Intent(ACTION_LOAD, null,
                context, Audio39421_PlaylistManager.class);
        command.putExtra(EXTRA_FILENAME, filename);
        command.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return command;
    }

    /**
     * Always carries the current status; the file name and template id are added only when
     * non-null, so receivers must expect either to be missing.
     */
    private void broadcastError (String fileName, String templateId) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
        if (fileName != null) {
            broadcastIntent.putExtra(EXTRA_FILENAME, fileName);
        }
        if (templateId != null) {
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, templateId);
        }
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * Lets other classes build or match this service's action and broadcast names from the same
     * prefix.
     */
    public static String getActionPrefix () {
        return ACTION_PREFIX;
    }
}

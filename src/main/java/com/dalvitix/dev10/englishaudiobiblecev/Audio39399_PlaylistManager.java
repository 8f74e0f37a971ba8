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
 * Loads, expands and saves playlists in the background.
 *
 * Start this service with an intent set with one of the actions below, plus the
 * extras listed with each.
 * - action.LOAD: loads a Playlist from a file.
 *   Extras:
 *   - FILENAME: the filename from which to load the Playlist.
 *   - MAX_AGE_MILLISECS (optional, default one day): the maximum age in millisecs of
 *     the file to be loaded before it is considered stale. 0 or less disables the check.
 *
 * - action.EXPAND: expands the current Playlist using track data from resource arrays.
 *   Extras:
 *   - FILES_RES_ID: The ID for a string array in your resources containing track filenames.
 *   - TITLES_RES_ID: The ID for a string array with titles in the same arrangement as FILES_RES_ID
 *   - DESCRIPTIONS_RES_ID: The ID for a string array with descriptions in the same arrangement as FILES_RES_ID
 *   - TRACK_TYPES_RES_ID: The ID for a string array identifying track types in the same arrangement as FILES_RES_ID
 *   - FILENAME (optional): If you set this and SAVE_AFTER_EXPANDING to true, the expander will execute a save operation after expanding, and this will be the filename used for saving.
 *   - SAVE_AFTER_EXPANDING (optional, default false): Set this to true to get the expander to perform a save operation if FILENAME is a valid filename.
 *
 * - action.SAVE: writes the current playlist to local storage.
 *   Extras:
 *   - FILENAME: the filename using which to write the Playlist to local storage.
 *
 * - action.CANCEL: cancels any load, save, or expand operations in progress and stops the service.
 *
 * This service will send broadcasts indicating the status of operations:
 * - ERROR (category = DEFAULT): indicates an error occurred.
 *   Extras:
 *   - STATUS: the status when the error occurred.
 *   - FILENAME (if known): the filename for which the error occurred.
 *   - PLAYLIST_ID (if known): the ID of the playlist for which the error occurred.
 *
 * - PLAYLIST_LOADED (category = DEFAULT): indicates a Playlist was loaded.
 *   Extras:
 *   - FILENAME: the filename from which the Playlist was loaded.
 *   - PLAYLIST_ID: the ID of the loaded Playlist.
 *
 * - PLAYLIST_NOT_LOADED (category = DEFAULT): indicates no Playlist could be loaded.
 *   Extras:
 *   - STATUS: the status after the load attempt.
 *   - FILENAME: the filename from which loading was attempted.
 *
 * - PLAYLIST_EXPANDED (category = DEFAULT): indicates a Playlist was expanded.
 *   Extras:
 *   - PLAYLIST_ID: the ID of the expanded Playlist.
 *
 * - PLAYLIST_SAVED (category = DEFAULT): indicates a Playlist was
 *   saved to local storage under the previously specified filename.
 *   Extras:
 *   - FILENAME: the filename under which the Playlist was saved.
 */
public class Audio39399_PlaylistManager extends IntentService {
    /**
     * Prefix shared by the broadcast and action strings declared at the bottom of this class.
     */
    public static String getActionPrefix() { return "com.dalvitix.dev10.englishaudiobiblecev.Audio39399.PlaylistManager."; }

    /**
     * The current playlist, as last loaded or expanded.
     */
    private static Playlist currentPlaylist;

    /**
     * Sets the current playlist.
     *
     * @param currentPlaylist the playlist to make current
     */
    static void setCurrentPlaylist(Playlist currentPlaylist) {
        Audio39399_PlaylistManager.currentPlaylist = currentPlaylist;
    }

    /**
     * Gets the current playlist. Note, this could be null if no
     * playlist has been loaded yet.
     *
     * @return the current playlist or null
     */
    static Playlist getCurrentPlaylist() { return currentPlaylist; }

    /**
     * Assigned in onCreate, so broadcasts are only sent after the service has been created.
     */
    private LocalBroadcastManager broadcastManager;
    /**
     * Volatile because onStartCommand and onDestroy run on the main thread while onHandleIntent
     * uses this on the worker thread. Each load or save replaces it, so it only refers to the
     * latest operation.
     */
    private volatile Playlist.PlaylistFile storage;
    /**
     * Volatile for the same reason as storage; it is replaced on each expand, and stays null until
     * the first expand runs.
     */
    private volatile Playlist.PlaylistBuilder expander;
    public Audio39399_PlaylistManager() {
        super("Audio39399_PlaylistManager");
    }
    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }
    @Override
    public void onDestroy() {
        // A file still being written is left to finish so that a save is not cut off mid-write;
        // only a load in progress is cancelled here.
        if (status != PlaylistStatus.SAVING && storage != null && (storage.isPending() || storage.isRunning())) {
            storage.state = Playlist.PlaylistFile.LoaderState.CANCELLED;
        }
        if (expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }
    /**
     * Cancel any operations in progress. Note that this will cancel any load,
     * save, or expand processes that may be running, and stops the service.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            // CANCEL is handled here, on the main thread, because onHandleIntent runs queued
            // intents one at a time and would only reach this intent after the current work had
            // finished.
            if (Audio_PlaylistManager_CANCEL_ACTION.equals(action)) {
                // Once set this flag is never cleared, so every later LOAD or EXPAND handled by
                // this service instance reports itself as cancelled.
                cancelled = true;
                if (storage != null) {
                    storage.state = Playlist.PlaylistFile.LoaderState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                stopSelf();
            }
        }
        // Every intent, CANCEL included, is still passed to the superclass so that it is queued
        // for onHandleIntent; CANCEL then matches no branch there and does nothing.
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Last status set by this instance. setStatus also persists it, and the error and not-loaded
     * broadcasts read it.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private volatile boolean cancelled;
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (Audio_PlaylistManager_LOAD_ACTION.equals(action)) { // Only load file
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(AUDIO_PLAYLISTMANAGER_FILENAME_EXTRA);
                // Default maximum age is one day: 24 * 60 * 60 * 1000 = 86,400,000 ms.
                final long maxAgeMillis = intent.getLongExtra(AUDIO_PLAYLISTMANAGER_LOAD_MILLISEC_EXTRA, 24L * 60 * 60L * 1000L);
                if (filename != null && !"".equals(filename)) {
                    final Playlist playlist = loadPlaylist(filename, maxAgeMillis);
                    // A cancel from any source wins over the load result, even if a playlist was
                    // parsed. The status then reads CANCELLED_LOADING and an error is broadcast
                    // instead.
                    if (cancelled || (storage != null && storage.isCancelled())
                            || (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else {
                        if (playlist != null) {
                            broadcastPlaylistLoaded(filename, playlist.id, playlist);
                        } else {
                            broadcastPlaylistNotLoaded(filename);
                        }
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if (Audio_PlaylistManager_EXPAND_ACTION.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);

                // First, get the original playlist
                final Playlist originalPlaylist = Audio39399_PlaylistManager.currentPlaylist;
                if (originalPlaylist != null) {
                    final String originalPlaylistId = originalPlaylist.id;

                    // Now get and resolve the resource arrays
                    final int filesResId = intent.getIntExtra(AUDIO_PLAYLISTMANAGER_FILES_RES_ID_EXTRA, 0);
                    final int titlesResId = intent.getIntExtra(AUDIO_PLAYLISTMANAGER_TITLES_RES_ID_EXTRA, 0);
                    final int descsResId = intent.getIntExtra(AUDIO_PLAYLISTMANAGER_DESCS_RES_ID_EXTRA, 0);
                    final int typesResId = intent.getIntExtra(AUDIO_PLAYLISTMANAGER_TYPES_RES_ID_EXTRA, 0);
                    final String filename = intent.getStringExtra(AUDIO_PLAYLISTMANAGER_FILENAME_EXTRA);
                    // A null filename passes this test; savePlaylist rejects it later with
                    // ERROR_SAVING.
                    final boolean save = !"".equals(filename)
                            && intent.getBooleanExtra(AUDIO_PLAYLISTMANAGER_SAVE_EXTRA, false);

                    Playlist expandedPlaylist = null;
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, originalPlaylist.id);
                        return;
                    } else if (originalPlaylist != null) {
                        final Resources rsrc = getResources();
                        if (rsrc != null) {
                            // The expanded playlist keeps the ID and name of the current one, so
                            // the EXPANDED broadcast carries the same ID as the original.
                            expander = new Playlist.PlaylistBuilder(originalPlaylist.id, originalPlaylist.name);
                            if (expander != null) {
                                // Resource IDs default to 0 when the extra is absent;
                                // getStringArray then throws Resources.NotFoundException, and this
                                // method does not catch it.
                                final String[] files = rsrc.getStringArray(filesResId);
                                final String[] titles = rsrc.getStringArray(titlesResId);
                                final String[] descs = rsrc.getStringArray(descsResId);
                                final String[] types = rsrc.getStringArray(typesResId);
                                final Playlist.PlaylistBuilder builder = expander;
                                builder.author = originalPlaylist.author;
                                builder.language = originalPlaylist.language;
                                builder.category = originalPlaylist.category;
                                builder.version = originalPlaylist.version;
                                builder.ownerClassName = originalPlaylist.ownerClassName;
                                // The four arrays are expected to line up index by index; this
                                // method does not check that they are the same length.
                                expandedPlaylist = builder.addTracks(files, titles, descs, types).build();
                            }
                        }
                    }
                    // Was the expansion canceled or was there an error?
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, originalPlaylistId);
                    } else if (expandedPlaylist != null) {
                        // Broadcast success
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService is notified with the expanded playlist.
                        AudioService.onPlaylistExpanded(expandedPlaylist);
                        // Broadcasting makes the expanded playlist current, so the save below
                        // writes the same object that listeners now see.
                        broadcastPlaylistExpanded(expandedPlaylist.id, expandedPlaylist);

                        // Should we write data?
                        if (save) {
                            // Save the playlist and broadcast success
                            savePlaylist(expandedPlaylist, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, originalPlaylistId);
                    }
                }  else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (Audio_PlaylistManager_SAVE_ACTION.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // The filename may be null or empty here; savePlaylist turns that into
                // ERROR_SAVING and an error broadcast.
                savePlaylist(Audio39399_PlaylistManager.currentPlaylist, intent.getStringExtra(AUDIO_PLAYLISTMANAGER_FILENAME_EXTRA));
            } else if (Audio_PlaylistManager_CANCEL_ACTION.equals(action)) {
                // Handled in onStartCommand
            }
        }
    }

    /**
     * Attempts to load a playlist from the specified file. If found and its age is
     * within maxAgeMillis or maxAgeMillis is 0 (or less), the data will be loaded
     * into a Playlist.
     *
     * @param filename the file to load
     * @param maxAgeMillis maximum age of the file, in millisecs, relative to the system time
     * @return a Playlist based on the file data or null on error or if the
     * data is too old
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        // Read and parse
        Playlist playlist;
        storage = new Playlist.PlaylistFile();
        if (storage != null) {
            try {
                // The time is taken before reading, so a slow read does not add to the file's
                // measured age.
                final long currentTime = System.currentTimeMillis();
                storage.load(this, filename);
                if (!storage.isCancelled() && !storage.isFailed()) {
                    long ageMillis = currentTime - storage.lastModified;
                    // Files dated in the future (a negative age) are also treated as stale.
                    // Example: with maxAgeMillis 86,400,000, a file 90,000,000 ms old is stale.
                    // When maxAgeMillis is 0 or less the file is always parsed.
                    if (maxAgeMillis > 0 && (ageMillis < 0 || ageMillis > maxAgeMillis)) {
                        playlist = null;
                        // Too old
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        // FRESH is set even if parse returns null; the caller then broadcasts
                        // PLAYLIST_NOT_LOADED.
                        playlist = storage.read(this);
                        setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(playlist);
                    }
                } else {
                    // After a cancelled or failed read the status stays LOADING, so
                    // PLAYLIST_NOT_LOADED is sent with that status.
                    playlist = null;
                }
            } catch (FileNotFoundException e) {
                playlist = null;
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                playlist = null;
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        } else {
            playlist = null;
        }
        return playlist;
    }

    /**
     * Attempts to write the specified playlist to the specified filename. On success,
     * it broadcasts evidence of this. On error it broadcasts an error.
     *
     * @param playlist to be written
     * @param filename filename under which the playlist is to be written
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            // Replaces storage, so a later onDestroy sees this save rather than any earlier load.
            storage = new Playlist.PlaylistFile(playlist);
            if (storage == null) {
                return;
            }
            try {
                storage.save(this, filename);
                // Notify the world
                setStatus(PlaylistStatus.SAVED);
                broadcastPlaylistSaved(filename);
                // Returning here skips the error path below; any rejected input or IOException
                // falls through to it.
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        // Reached both for invalid arguments and for write failures; the filename in the error
        // broadcast may be null.
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * Sets the status to the specified status and persists it.
     *
     * @param newStatus the new status
     */
    private void setStatus(PlaylistStatus newStatus) {
        status = newStatus;
        final SharedPreferences prefs = getSharedPreferences(AUDIO_PLAYLISTMANAGER_PREFS, MODE_PRIVATE);
        if (prefs != null) {
            final SharedPreferences.Editor ed = prefs.edit();
            if (ed != null) {
                ed.putString(AUDIO_PLAYLISTMANAGER_STATUS_KEY, newStatus.name());
                // commit writes synchronously so that getStatus called from another component sees
                // the new value at once. The persisted status outlives the service, so a crash can
                // leave LOADING or EXPANDING stored.
                ed.commit();
            }
        }
    }

    /**
     * Gets the last persisted status of our operations. Reports UNKNOWN when
     * no status has been stored.
     *
     * @return the status
     */
    static PlaylistStatus getStatus(ContextWrapper ctx) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = ctx.getSharedPreferences(AUDIO_PLAYLISTMANAGER_PREFS, MODE_PRIVATE);
        if (prefs != null) {
            if (prefs.contains(AUDIO_PLAYLISTMANAGER_STATUS_KEY)) {
                status = PlaylistStatus.valueOf(prefs.getString(AUDIO_PLAYLISTMANAGER_STATUS_KEY, PlaylistStatus.UNKNOWN.name()));
            }
        }
        return status;
    }

    /**
     * Determines if we're currently expanding a playlist.
     *
     * @return true or false
     */
    static boolean isExpanding(ContextWrapper ctx) {
        return getStatus(ctx) == PlaylistStatus.EXPANDING;
    }
    /**
     * Determines if we're currently loading or expanding a playlist.
     *
     * @return true or false
     */
    static boolean isLoadingOrExpanding(ContextWrapper ctx) {
        final PlaylistStatus status = getStatus(ctx);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * Like isLoadingOrExpanding, but tests for SAVING or EXPANDING.
     */
    static boolean isSavingOrExpanding(ContextWrapper ctx) {
        final PlaylistStatus status = getStatus(ctx);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * Sends out an error broadcast containing the current status along with
     * the filename and playlist ID for which the error occurred, where known.
     *
     * @param filename the filename, or null
     * @param playlistId the playlist ID, or null
     */
    private void broadcastError(String filename, String playlistId) {
        final Intent intent = new Intent();
        intent.setAction(Audio_PlaylistManager_ERROR_ACTION);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Always add the status
        intent.putExtra(AUDIO_PLAYLISTMANAGER_STATUS_EXTRA, status.name());
        // What file did it happen on?
        if (filename != null) {
            intent.putExtra(AUDIO_PLAYLISTMANAGER_FILENAME_EXTRA, filename);
        }
        // What playlist did it happen to?
        if (playlistId != null) {
            intent.putExtra(AUDIO_PLAYLISTMANAGER_PLAYLIST_ID_EXTRA, playlistId);
        }
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Sets the current playlist before sending, so receivers that call getCurrentPlaylist see the
     * new one.
     */
    private void broadcastPlaylistLoaded(String filename, String playlistId, Playlist playlist) {
        final Intent intent = new Intent();
        intent.setAction(Audio_PlaylistManager_PLAYLIST_LOADED_ACTION);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Let everyone know the playlist was loaded
        setCurrentPlaylist(playlist);
        intent.putExtra(AUDIO_PLAYLISTMANAGER_FILENAME_EXTRA, filename);
        intent.putExtra(AUDIO_PLAYLISTMANAGER_PLAYLIST_ID_EXTRA, playlistId);
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastPlaylistNotLoaded(String filename) {
        final Intent intent = new Intent();
        intent.setAction(Audio_PlaylistManager_PLAYLIST_NOT_LOADED_ACTION);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(AUDIO_PLAYLISTMANAGER_STATUS_EXTRA, status.name());
        intent.putExtra(AUDIO_PLAYLISTMANAGER_FILENAME_EXTRA, filename);
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastPlaylistExpanded(String playlistId, Playlist playlist) {
        final Intent intent = new Intent();
        intent.setAction(Audio_PlaylistManager_PLAYLIST_EXPANDED_ACTION);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Let everyone know the playlist was expanded
        setCurrentPlaylist(playlist);
        intent.putExtra(AUDIO_PLAYLISTMANAGER_PLAYLIST_ID_EXTRA, playlistId);
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastPlaylistSaved(String filename) {
        final Intent intent = new Intent();
        intent.setAction(Audio_PlaylistManager_PLAYLIST_SAVED_ACTION);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(AUDIO_PLAYLISTMANAGER_FILENAME_EXTRA, filename);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Builds a LOAD intent that always loads, whatever the file's age.
     */
    static Intent createLoadIntent(Context context, String filename) {
        final Intent intent = new Intent(Audio_PlaylistManager_LOAD_ACTION, null, context, Audio39399_PlaylistManager.class);
        intent.putExtra(AUDIO_PLAYLISTMANAGER_FILENAME_EXTRA, filename);
        // A max age of 0 disables the staleness check
        intent.putExtra(AUDIO_PLAYLISTMANAGER_LOAD_MILLISEC_EXTRA, 0L);
        return intent;
    }

    private static final String AUDIO_PLAYLISTMANAGER_FILES_RES_ID_EXTRA = "com.dalvitix.dev10.englishaudiobiblecev.PlaylistManager.extra.FILES_RES_ID";
    private static final String AUDIO_PLAYLISTMANAGER_TITLES_RES_ID_EXTRA = "com.dalvitix.dev10.englishaudiobiblecev.PlaylistManager.extra.TITLES_RES_ID";
    private static final String AUDIO_PLAYLISTMANAGER_DESCS_RES_ID_EXTRA = "com.dalvitix.dev10.englishaudiobiblecev.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String AUDIO_PLAYLISTMANAGER_TYPES_RES_ID_EXTRA = "com.dalvitix.dev10.englishaudiobiblecev.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String AUDIO_PLAYLISTMANAGER_FILENAME_EXTRA = "com.dalvitix.dev10.englishaudiobiblecev.PlaylistManager.extra.FILENAME";
    private static final String AUDIO_PLAYLISTMANAGER_PLAYLIST_ID_EXTRA = "com.dalvitix.dev10.englishaudiobiblecev.PlaylistManager.extra.PLAYLIST_ID";
    private static final String AUDIO_PLAYLISTMANAGER_LOAD_MILLISEC_EXTRA = "com.dalvitix.dev10.englishaudiobiblecev.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String AUDIO_PLAYLISTMANAGER_STATUS_EXTRA = "com.dalvitix.dev10.englishaudiobiblecev.PlaylistManager.extra.STATUS";
    private static final String AUDIO_PLAYLISTMANAGER_SAVE_EXTRA = "com.dalvitix.dev10.englishaudiobiblecev.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    public static final String Audio_PlaylistManager_PLAYLIST_LOADED_ACTION = "com.dalvitix.dev10.englishaudiobiblecev.Audio39399.PlaylistManager.broadcast.PLAYLIST_LOADED";
    public static final String Audio_PlaylistManager_PLAYLIST_EXPANDED_ACTION = "com.dalvitix.dev10.englishaudiobiblecev.Audio39399.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    public static final String Audio_PlaylistManager_PLAYLIST_SAVED_ACTION = "com.dalvitix.dev10.englishaudiobiblecev.Audio39399.PlaylistManager.broadcast.PLAYLIST_SAVED";
    public static final String Audio_PlaylistManager_PLAYLIST_NOT_LOADED_ACTION = "com.dalvitix.dev10.englishaudiobiblecev.Audio39399.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String Audio_PlaylistManager_ERROR_ACTION = "com.dalvitix.dev10.englishaudiobiblecev.Audio39399.PlaylistManager.broadcast.ERROR";
    private static final String Audio_PlaylistManager_LOAD_ACTION = "com.dalvitix.dev10.englishaudiobiblecev.Audio39399.PlaylistManager.action.LOAD";
    private static final String Audio_PlaylistManager_EXPAND_ACTION = "com.dalvitix.dev10.englishaudiobiblecev.Audio39399.PlaylistManager.action.EXPAND";
    private static final String Audio_PlaylistManager_SAVE_ACTION = "com.dalvitix.dev10.englishaudiobiblecev.Audio39399.PlaylistManager.action.SAVE";
    private static final String Audio_PlaylistManager_CANCEL_ACTION = "com.dalvitix.dev10.englishaudiobiblecev.Audio39399.PlaylistManager.action.CANCEL";

    static final String AUDIO_PLAYLISTMANAGER_PREFS = "com.dalvitix.dev10.englishaudiobiblecev.Audio39399.PlaylistManager";
    static final String AUDIO_PLAYLISTMANAGER_STATUS_KEY = "STATUS";
}

/*
 * Runs playlist work (loading from a file, expanding from string-array resources, saving to a
 * file) one intent at a time on the IntentService worker thread, while cancel requests are acted
 * on in onStartCommand on the main thread. Loading and expanding publish their result through the
 * static loadedPlaylist and tell AudioService, so expand and a plain save need a playlist loaded
 * or set beforehand. Each step writes a status to a field and to SharedPreferences, which the
 * static query helpers read back. Outcomes go out as local broadcasts carrying the filename, the
 * playlist id and, for failures, the status name.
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

public class Audio39414_PlaylistManager extends IntentService {

    /**
     * Static, so it is shared with callers of getLoadedPlaylist/setLoadedPlaylist and outlives any
     * one service instance in the process.
     */
    private static Playlist loadedPlaylist;
    /**
     * Volatile because it is written on the worker thread and read by broadcastError and
     * onDestroy.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Holds the loader or saver in use so a cancel from the main thread can mark it CANCELLED
     * while the worker is inside it.
     */
    private volatile Playlist.PlaylistFile playlistStore;
    private volatile Playlist.PlaylistBuilder playlistBuilder;
    /**
     * Set only by a cancel intent and never cleared, so it stays true for the rest of this service
     * instance.
     */
    private volatile boolean cancelled;
    /**
     * Created in onCreate, which the service lifecycle runs before any onHandleIntent, so every
     * broadcast path can use it.
     */
    private LocalBroadcastManager broadcastManager;

    public Audio39414_PlaylistManager() {
        // IntentService uses this name for its worker thread.
        super("Audio39414_PlaylistManager");
    }

    static void setLoadedPlaylist(Playlist loadedPlaylist) {
        Audio39414_PlaylistManager.loadedPlaylist = loadedPlaylist;
    }

    static Playlist getLoadedPlaylist() {
        return loadedPlaylist;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {

        // A store that is saving is left alone; a load still pending or running is marked
        // CANCELLED.
        if (status != PlaylistStatus.SAVING && playlistStore != null && (playlistStore.isPending() || playlistStore.isRunning())) {
            playlistStore.state = Playlist.PlaylistFile.LoaderState.CANCELLED;
        }

        if (playlistBuilder != null && (playlistBuilder.isPending() || playlistBuilder.isRunning())) {
            playlistBuilder.cancel();
        }

        super.onDestroy();
    }

    // Handles the cancel action right away, before any queued intents are processed.
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        if (intent != null) {
            if (ACTION_CANCEL.equals(intent.getAction())) {
                // This runs on the main thread while the worker may be inside loadPlaylist or the
                // builder, which check these flags afterwards.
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

        // The cancel intent is still queued, and onHandleIntent returns at once when it reaches
        // it.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {

                setStatus(PlaylistStatus.LOADING);

                final String filename =
                        intent.getStringExtra(EXTRA_FILENAME);
                final long maxAgeMs = intent.getLongExtra(
                        EXTRA_MAX_AGE_MILLISECS, DEFAULT_LOAD_MAX_AGE_MILLISECS);

                // An empty or missing filename fails before any file access, with status
                // ERROR_LOADING and no filename extra in the error broadcast.
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                Playlist playlist = loadPlaylist(filename, maxAgeMs);
                // A cancel that arrived during the load wins over its result, even when a playlist
                // was read.
                if (cancelled || (playlistStore != null && playlistStore.isCancelled()) ||
                        (playlistBuilder != null && playlistBuilder.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                if (playlist != null) {

                    if (playlist != null) {
                        final Intent broadcast = new Intent();
                        broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        // Assigned before sending so a receiver calling getLoadedPlaylist sees the
                        // new playlist.
                        loadedPlaylist = playlist;
                        broadcast.putExtra(EXTRA_FILENAME, filename);
                        broadcast.putExtra(EXTRA_PLAYLIST_ID,
                                playlist.id);
                        broadcastManager.sendBroadcast(broadcast);
                    }

                } else {

                    // Couldn't load ... load failed, expirererd, not found, etc.

                    final Intent broadcast = new Intent();
                    broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    // status tells receivers why nothing loaded: STALE or NOT_FOUND,
                    // ERROR_LOADING, or LOADING when the store ended cancelled or failed.
                    broadcast.putExtra(EXTRA_STATUS, status.name());
                    broadcast.putExtra(EXTRA_FILENAME, filename);
                    broadcastManager.sendBroadcast(broadcast);
                }

            } else if (ACTION_EXPAND.equals(action)) {

                setStatus(PlaylistStatus.EXPANDING);

                // Expansion works from whatever the last load, expand or setLoadedPlaylist left
                // here.
                final Playlist toExpand = loadedPlaylist;
                if (toExpand == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                final String originalPlaylistId = toExpand.id;

                // Each id defaults to 0 when the extra is absent, which getStringArray cannot
                // resolve, so callers must pass all four array ids.
                final int filesResId =
                        intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                final int titlesResId =
                        intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                final int descriptionsResId =
                        intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                final int trackTypesResId =
                        intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                final String savePlaylistFilename = intent.getStringExtra(EXTRA_FILENAME);
                // Only an empty filename forces no save; a null filename leaves the choice to the
                // extra, and savePlaylist then reports ERROR_SAVING.
                final boolean save = "".equals(savePlaylistFilename) ? false :
                        intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING,
                        false);

                Playlist playlist = null;

                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, toExpand.id);
                    return;

                } else if (toExpand != null) {
                    Resources resources = getResources();
                    if (resources != null) {
                        // The builder reuses the original id and name, so the expanded playlist
                        // keeps the id of the one it replaces.
                        playlistBuilder = new Playlist.PlaylistBuilder(toExpand
                                .id, toExpand.name);
                        if (playlistBuilder != null) {
                            final String[] files = resources.getStringArray(filesResId);
                            final String[] titles = resources.getStringArray(titlesResId);
                            final String[] descriptions =
                                    resources.getStringArray(descriptionsResId);
                            final String[] trackTypes =
                                    resources.getStringArray(trackTypesResId);
                            playlistBuilder.description = toExpand.description;
                            playlistBuilder.category = toExpand.category;
                            playlistBuilder.author = toExpand.author;
                            playlistBuilder.artwork = toExpand.artwork;
                            playlistBuilder.ownerClassName = toExpand.ownerClassName;
                            playlist = playlistBuilder.addTracks(files, titles,
                                    descriptions, trackTypes).build();
                        }
                    }
                }

                // Checked after build because a cancel from the main thread can stop the builder
                // part way through.
                if (playlistBuilder != null && playlistBuilder.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, originalPlaylistId);
                    return;
                }

                if (playlist != null) {
                    setStatus(PlaylistStatus.EXPANDED);

                    // AudioService gets the new playlist, not the one from before expansion.
                    AudioService.onPlaylistExpanded(playlist);

                    if (playlist != null) {
                        final Intent broadcast = new Intent();
                        broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        loadedPlaylist = playlist;
                        broadcast.putExtra(EXTRA_PLAYLIST_ID,
                                playlist.id);
                        broadcastManager.sendBroadcast(broadcast);
                    }

                    // Saving moves the status from EXPANDED on to SAVING and then SAVED or
                    // ERROR_SAVING.
                    if (save) {
                        savePlaylist(playlist, savePlaylistFilename);
                        return;
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, originalPlaylistId);
                    return;
                }

            } else if (ACTION_SAVE.equals(action)) {

                // Saves the current static playlist; savePlaylist reports ERROR_SAVING if none is
                // loaded or the filename is empty.
                setStatus(PlaylistStatus.SAVING);
                savePlaylist(loadedPlaylist, intent.getStringExtra(EXTRA_FILENAME));

            } else if (ACTION_CANCEL.equals(action)) {

                // The cancel action is handled in onStartCommand().
                return;
            }
        }
    }

    /**
     * Returns a playlist only when the file loads without cancel or failure and is not stale;
     * every other path returns null with the status explaining why.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {

        // Published in the field before load starts so onStartCommand and onDestroy can cancel
        // this store.
        playlistStore = new Playlist.PlaylistFile();
        Playlist playlist = null;

        if (playlistStore != null) {

            try {

                // Time taken before load so the age measures file age, not load time.
                final long loadStart = System.currentTimeMillis();
                playlistStore.load(this, filename);
                if (!playlistStore.isCancelled() && !playlistStore.isFailed()) {
                    final long age = (loadStart - playlistStore.lastModified);
                    // A maxAgeMillis of 0 or less turns the age check off. With maxAgeMillis
                    // 50000, loadStart 100000 and lastModified 40000, age is 60000, so the result
                    // is STALE; a lastModified after loadStart gives a negative age, also STALE.
                    if (maxAgeMillis > 0 && (age < 0 || age > maxAgeMillis)) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        playlist = playlistStore.read(this);
                        setStatus(PlaylistStatus.FRESH);

                        // Let the AudioService know about the news.
                        AudioService.onPlaylistLoaded(playlist);
                    }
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

    /**
     * Succeeds only with a playlist and a non-empty filename; the success path returns early, and
     * the invalid-input and IOException paths both end in ERROR_SAVING plus an error broadcast.
     */
    private void savePlaylist(Playlist playlist, String filename) {

        if (playlist != null && filename != null && !"".equals(filename)) {

            setStatus(PlaylistStatus.SAVING);
            playlistStore = new Playlist.PlaylistFile(playlist);

            if (playlistStore == null) {
                return;
            }

            // This playlist should save itself as is.
            try {
                playlistStore.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                Intent broadcast = new Intent();
                broadcast.setAction(BROADCAST_PLAYLIST_SAVED);
                broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                broadcast.putExtra(EXTRA_FILENAME, filename);
                broadcastManager.sendBroadcast(broadcast);
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * The field is set first so a broadcast sent right after carries the new name; commit writes
     * the preferences synchronously before returning.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        SharedPreferences preferences = getSharedPreferences(PREFS_NAME, 0);
        if (preferences != null) {
            SharedPreferences.Editor edit = preferences.edit();
            if (edit != null) {
                edit.putString(PREFS_STATUS, status.name());
                edit.commit();
            }
        }
    }

    /**
     * Returns UNKNOWN when no status was ever stored; a stored name matching no constant makes
     * valueOf throw IllegalArgumentException.
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences preferences = context.getSharedPreferences(PREFS_NAME, 0);
        if (preferences != null) {
            if (preferences.contains(PREFS_STATUS)) {
                String statusName = preferences.getString(PREFS_STATUS, PlaylistStatus
                        .UNKNOWN.name());
                status = PlaylistStatus.valueOf(statusName);
            }
        }
        return status;
    }

    /**
     * These read the persisted status, not the field, so any component in the app can ask without
     * a service instance, and they report the last written step.
     */
    static boolean isExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus
                .EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.SAVING || status ==
                PlaylistStatus.EXPANDING;
    }

    /**
     * A max age of 0 turns off the staleness check, so this load accepts a file of any age; the
     * one-day default applies only when the extra is absent.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent i = new Intent(Audio39414_PlaylistManager.ACTION_LOAD, null, context,
                Audio39414_PlaylistManager.class);
        i.putExtra(EXTRA_FILENAME, filename);
        i.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return i;
    }

    /**
     * Every failure shares one broadcast action, told apart by the status name; filename and
     * playlist id are added only when known.
     */
    private void broadcastError(String filename, String originalPlaylistId) {
        Intent broadcast = new Intent();
        broadcast.setAction(Audio39414_PlaylistManager.BROADCAST_ERROR);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            broadcast.putExtra(EXTRA_FILENAME, filename);
        }
        if (originalPlaylistId != null) {
            broadcast.putExtra(EXTRA_PLAYLIST_ID, originalPlaylistId);
        }
        broadcastManager.sendBroadcast(broadcast);
    }

    /**
     * The action constants are private, so outside code builds action and broadcast names from
     * this prefix plus suffixes such as "action.LOAD".
     */
    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    /**
     * A literal constant, so it is already set when the following initializers call
     * getActionPrefix.
     */
    private static final String ACTION_PREFIX =
            "com.dalvitix.dev10.englishaudiobiblecev.Audio39414.PlaylistManager.";
    private static final String ACTION_LOAD = getActionPrefix() + "action.LOAD";
    private static final String ACTION_CANCEL = getActionPrefix() + "action.CANCEL";
    private static final String ACTION_EXPAND = getActionPrefix() + "action.EXPAND";
    private static final String ACTION_SAVE = getActionPrefix() + "action.SAVE";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = getActionPrefix()
            + "broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_LOADED = getActionPrefix() +
            "broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = getActionPrefix() +
            "broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED = getActionPrefix() + "broadcast" +
            ".PLAYLIST_SAVED";
    private static final String BROADCAST_ERROR = getActionPrefix() + "broadcast.ERROR";
    /**
     * Extras use their own prefix, which differs from the action prefix.
     */
    private static final String EXTRA_PREFIX =
            "com.dalvitix.dev10.englishaudiobiblecev.PlaylistManager.extra.";
    private static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
    private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
    private static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
    private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
    private static final String PREFS_NAME =
            "com.dalvitix.dev10.englishaudiobiblecev.Audio39414.PlaylistManager";
    private static final String PREFS_STATUS = "STATUS";
    /**
     * 86400000 ms is 24 hours, the default maximum file age for ACTION_LOAD.
     */
    private static final long DEFAULT_LOAD_MAX_AGE_MILLISECS = 86400000;
}

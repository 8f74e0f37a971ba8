/*
 * Runs playlist load, expand and save requests one at a time on a background worker thread, and
 * reports each outcome through local broadcasts. onStartCommand handles cancel requests right away
 * on the main thread, while onHandleIntent processes the queued load, expand and save actions in
 * order. A successful load or expand replaces the static current playlist, and a later expand or
 * save reads that playlist. Every step records a PlaylistStatus both in memory and in shared
 * preferences, so other components can poll progress through the static status queries without
 * binding to the service.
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
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Audio39428_PlaylistManager extends IntentService {
    /**
     * Action strings and broadcast strings share this prefix, and getActionPrefix exposes it so
     * receivers can match on it.
     */
    private static final String ACTION_PREFIX = "com.dalvitix.dev10.englishaudiobiblecev.Audio39428.PlaylistManager.";
    private static final String EXTRA_PREFIX = "com.dalvitix.dev10.englishaudiobiblecev.PlaylistManager.";
    /**
     * Name of the preferences file where setStatus keeps the "STATUS" key and getStatus reads it.
     */
    private static final String PREFS_NAME = "com.dalvitix.dev10.englishaudiobiblecev.Audio39428.PlaylistManager";

    /*
        Actions
     */
    private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
    private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

    /*
        Broadcasts
     */
    public static final String BROADCAST_ERROR = ACTION_PREFIX + "broadcast.ERROR";
    public static final String BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
    public static final String BROADCAST_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";

    /*
        Extras
     */
    private static final String EXTRA_FILENAME = EXTRA_PREFIX + "extra.FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "extra.TITLES_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";
    public static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID";
    public static final String EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS";

    /**
     * The worker thread writes these four fields and the main thread reads them in onStartCommand
     * and onDestroy, which is why they are volatile; playlistStore holds whichever file loader or
     * saver ran last.
     */
    private volatile Playlist.PlaylistFile playlistStore;
    private volatile Playlist.PlaylistBuilder builder;
    private volatile boolean cancelled;
    /**
     * Holds the status of the request in progress; broadcastError and the not-loaded broadcast
     * copy its name into EXTRA_STATUS.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private LocalBroadcastManager broadcastManager;

    /**
     * Shared by every instance and by callers of the static accessors: a successful load or expand
     * sets it, and expand and save read it.
     */
    private static Playlist currentPlaylist;

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    public Audio39428_PlaylistManager() {
        super("Audio39428_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A save in progress is not marked cancelled when the service is destroyed, so a file
        // write can finish; a pending or running load is stopped.
        if (status != PlaylistStatus.SAVING) {
            if (playlistStore != null && (playlistStore.isRunning() || playlistStore.isPending())) {
                playlistStore.state = Playlist.PlaylistFile.LoaderState.CANCELLED;
            }
        }
        if (builder != null && (builder.isRunning() || builder.isPending())) {
            builder.cancel();
        }
        super.onDestroy();
    }

    /**
     * Runs on the main thread before the intent is queued, so a cancel takes effect while a long
     * load or expand is still running on the worker thread. The cancel intent is still passed to
     * super, but onHandleIntent ignores it when it arrives.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                // Setting the flag covers steps that are still queued: the expand handler checks
                // it before building, and the load handler checks it after loadPlaylist returns.
                cancelled = true;
                if (playlistStore != null)
                    playlistStore.state = Playlist.PlaylistFile.LoaderState.CANCELLED;
                if (builder != null) builder.cancel();
                stopSelf();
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
                Playlist playlist = null;
                // createLoadIntent overrides this default with 0, and loadPlaylist treats 0 as
                // "skip the age check".
                long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000); // Default: 24 hours
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    playlist = loadPlaylist(filename, maxAgeMillisecs);
                    // Cancellation is checked after the load returns, so a playlist that was read
                    // fully is still dropped and reported as CANCELLED_LOADING if any of the three
                    // cancel sources fired during the load.
                    if (cancelled || (playlistStore != null && playlistStore.isCancelled()) || (builder != null && builder.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (playlist != null) {
                        if (playlist != null) {
                            final Intent broadcast = new Intent();
                            broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            currentPlaylist = playlist;
                            broadcast.putExtra(EXTRA_FILENAME, filename);
                            broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            broadcastManager.sendBroadcast(broadcast);
                        }

                    } else {
                        // A null result with no cancellation means loadPlaylist left the reason in
                        // status, such as STALE, NOT_FOUND or ERROR_LOADING, so the reason goes
                        // out with the broadcast.
                        final Intent broadcast = new Intent();
                        broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        broadcast.putExtra(EXTRA_STATUS, status.name());
                        broadcast.putExtra(EXTRA_FILENAME, filename);
                        broadcastManager.sendBroadcast(broadcast);
                    }
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Expansion rebuilds the current playlist from four parallel resource string
                // arrays, named by the resource ids in the intent extras, and keeps the id, name
                // and metadata of the old playlist.
                Playlist old = currentPlaylist;
                if (old != null) {
                    Playlist playlist = null;
                    String id = old.id;
                    int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    boolean saveAfter = false;
                    final String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // A null filename passes this test, so saveAfter can be true; savePlaylist
                    // then reports ERROR_SAVING for the null name instead of writing a file.
                    if (!"".equals(filename)) {
                        saveAfter = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    }
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, old.id);
                        return;
                    } else {
                        if (old != null) {
                            playlist = null;
                            final Resources res = getResources();
                            if (res != null) {
                                // The builder is stored in the field and not in a local so that
                                // onStartCommand and onDestroy can cancel it while addTracks or
                                // build is running.
                                builder = new Playlist.PlaylistBuilder(old.id, old.name);
                                if (builder != null) {
                                    String[] files = res.getStringArray(filesResId);
                                    String[] titles = res.getStringArray(titlesResId);
                                    String[] descriptions = res.getStringArray(descsResId);
                                    String[] trackTypes = res.getStringArray(trackTypesResId);

                                    builder.description = old.description;
                                    builder.category = old.category;
                                    builder.author = old.author;
                                    builder.artwork = old.artwork;
                                    builder.ownerClassName = old.ownerClassName;

                                    playlist = builder.addTracks(files, titles, descriptions, trackTypes).build();
                                }
                            }
                        }
                    }
                    // The builder's cancel state is checked first, so a cancel that arrives during
                    // build gives CANCELLED_EXPANDING even if build returned a playlist.
                    if (builder != null && builder.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, id);
                    } else if (playlist != null) {
                        setStatus(PlaylistStatus.EXPANDED);

                        // Called with the expanded playlist before currentPlaylist is replaced.
                        AudioService.onPlaylistExpanded(playlist);
                        if (playlist != null) {
                            final Intent broadcast = new Intent();
                            broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            currentPlaylist = playlist;
                            broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            broadcastManager.sendBroadcast(broadcast);
                        }
                        // Runs only after currentPlaylist has been replaced, so the expanded
                        // playlist is the one written to disk.
                        if (saveAfter) {
                            savePlaylist(playlist, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, id);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // Saves currentPlaylist as it is at the moment this queued intent runs. If nothing
                // has been loaded or expanded yet, savePlaylist reports ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(currentPlaylist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // has already been taken care of
            }
        }
    }

    /**
     * Returns a playlist only when the file loads, is not cancelled or failed, and passes the age
     * check. In every other case it returns null and leaves the reason in status, except after a
     * cancel, where status stays LOADING.
     */
    private Playlist loadPlaylist(final String filename, final long maxAgeMillisecs) {
        playlistStore = new Playlist.PlaylistFile();
        Playlist playlist = null;
        if (playlistStore != null) {
            try {
                // The time is taken before the load, so time spent loading does not count toward
                // the file's age.
                final long now = System.currentTimeMillis();
                playlistStore.load(this, filename);
                if (playlistStore.isCancelled() || playlistStore.isFailed()) {
                    if (playlistStore.isFailed())
                        setStatus(PlaylistStatus.ERROR_LOADING);
                } else {
                    // For example, with maxAgeMillisecs 86400000 and a file modified 25 hours ago,
                    // age is 90000000, which exceeds the limit, so the result is STALE and nothing
                    // is read. A negative age, from a modification time later than now, is treated
                    // as stale too.
                    final long age = now - playlistStore.lastModified;
                    if (maxAgeMillisecs > 0L && (age < 0L || age > maxAgeMillisecs)) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        playlist = playlistStore.read(this);
                        setStatus(PlaylistStatus.FRESH);

                        AudioService.onPlaylistLoaded(playlist);
                    }
                }
            } catch (FileNotFoundException e) {
                // FileNotFoundException extends IOException, so it must be caught first to report
                // NOT_FOUND instead of ERROR_LOADING.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Creates a new PlaylistFile around the playlist, and that object replaces playlistStore. It
     * sends either BROADCAST_PLAYLIST_SAVED or BROADCAST_ERROR. Callers from expand and save both
     * go through this one path.
     */
    private void savePlaylist(final Playlist playlist, final String filename) {
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        } else {
            // The status is set to SAVING here as well because the expand path reaches this method
            // with status EXPANDED, and onDestroy looks for SAVING to let the write finish.
            setStatus(PlaylistStatus.SAVING);
            playlistStore = new Playlist.PlaylistFile(playlist);
            if (playlistStore != null) {
                try {
                    playlistStore.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);

                    final Intent broadcast = new Intent();
                    broadcast.setAction(BROADCAST_PLAYLIST_SAVED);
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcast.putExtra(EXTRA_FILENAME, filename);
                    broadcastManager.sendBroadcast(broadcast);
                } catch (IOException e) {
                    e.printStackTrace();
                    setStatus(PlaylistStatus.ERROR_SAVING);
                    broadcastError(filename, null);
                }
            }
        }
    }

    /**
     * The status is persisted with commit, which writes synchronously on the worker thread, so a
     * reader in another component sees the new value before the next step starts.
     */
    private void setStatus(final PlaylistStatus newStatus) {
        status = newStatus;
        SharedPreferences settings = null;
        settings = getSharedPreferences(PREFS_NAME, 0);
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString("STATUS", newStatus.name());
                editor.commit();
            }
        }
    }

    /**
     * Reads only the persisted value, so it works from any context and can return a status left
     * over from an earlier run of the service. It returns UNKNOWN when the key is absent.
     */
    static PlaylistStatus getStatus(final ContextWrapper context) {
        PlaylistStatus s = PlaylistStatus.UNKNOWN;
        SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, 0);
        if (settings != null && settings.contains("STATUS")) {
            s = PlaylistStatus.valueOf(settings.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return s;
    }

    static boolean isExpanding(final ContextWrapper context) {
        boolean rv = false;
        rv = getStatus(context) == PlaylistStatus.EXPANDING;
        return rv;
    }

    /**
     * Callers can use this to avoid queuing a second load or expand while one is already recorded
     * as in progress.
     */
    static boolean isLoadingOrExpanding(final ContextWrapper context) {
        boolean rv = false;
        PlaylistStatus s = getStatus(context);
        rv = s == PlaylistStatus.LOADING || s == PlaylistStatus.EXPANDING;
        return rv;
    }

    static boolean isSavingOrExpanding(final ContextWrapper context) {
        boolean rv = false;
        PlaylistStatus s = getStatus(context);
        rv = s == PlaylistStatus.SAVING || s == PlaylistStatus.EXPANDING;
        return rv;
    }

    /**
     * Passing 0 as the max age turns off the staleness check, so a load started through this
     * intent accepts a file of any age.
     */
    static Intent createLoadIntent(final Context context, final String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio39428_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);

        return intent;
    }

    /**
     * Both extras are optional, so receivers must handle a missing filename or playlist id. For
     * example, expand errors send only the playlist id, and load and save errors send only the
     * filename.
     */
    private void broadcastError(final String filename, final String playlistId) {
        final Intent broadcast = new Intent();
        broadcast.setAction(BROADCAST_ERROR);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) broadcast.putExtra(EXTRA_FILENAME, filename);
        if (playlistId != null) broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        broadcastManager.sendBroadcast(broadcast);
    }

    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

}

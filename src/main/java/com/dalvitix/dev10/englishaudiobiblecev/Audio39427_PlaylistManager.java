/*
 * Runs playlist work on a background queue: callers start the service with a load, expand, save or
 * cancel action, and the base class hands each request in turn to a worker thread. Each request
 * ends in a local broadcast that reports a loaded, not-loaded, expanded, saved or error result.
 * Loading reads a playlist file and keeps it in a shared static. Expanding builds a larger
 * playlist from four resource string arrays on top of that static and can chain into a save.
 * Status changes are kept both in a volatile field and in private preferences, so other components
 * can query progress through the static status helpers, while cancel requests reach the running
 * work through volatile flags and the current loader and builder.
 */
package com.dalvitix.dev10.englishaudiobiblecev;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import com.dalvitix.dev10.englishaudiobiblecev.Playlist.PlaylistBuilder;
import com.dalvitix.dev10.englishaudiobiblecev.Playlist.PlaylistFile;
import com.dalvitix.dev10.englishaudiobiblecev.Playlist.PlaylistFile.LoaderState;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * onHandleIntent runs on the IntentService worker thread, while onStartCommand and onDestroy run
 * on the main thread; fields touched from both sides are volatile.
 */
public class Audio39427_PlaylistManager extends IntentService {
    private static final String PACKAGE_PATH = "com.dalvitix.dev10.englishaudiobiblecev";

    private static final String PACKAGE_PREFIX = PACKAGE_PATH + ".";
    private static final String ACTION_PREFIX = PACKAGE_PREFIX + "Audio39427.PlaylistManager.";

    /**
     * Intent actions accepted by the service; CANCEL is acted on in onStartCommand, before the
     * queue would reach it.
     */
    public static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    public static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    public static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
    public static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

    /**
     * Sent through LocalBroadcastManager, so only receivers registered in this process get them.
     */
    public static final String BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
    public static final String BROADCAST_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
    public static final String BROADCAST_ERROR = ACTION_PREFIX + "broadcast.ERROR";

    /**
     * EXTRA_STATUS carries a PlaylistStatus name; the four resource id extras are read only by the
     * EXPAND action.
     */
    public static final String EXTRA_STATUS = PACKAGE_PREFIX + "PlaylistManager.extra.STATUS";
    public static final String EXTRA_FILENAME = PACKAGE_PREFIX + "PlaylistManager.extra.FILENAME";
    public static final String EXTRA_MAX_AGE_MILLISECS = PACKAGE_PREFIX + "PlaylistManager.extra.MAX_AGE_MILLISECS";
    public static final String EXTRA_PLAYLIST_ID = PACKAGE_PREFIX + "PlaylistManager.extra.PLAYLIST_ID";
    public static final String EXTRA_FILES_RES_ID = PACKAGE_PREFIX + "PlaylistManager.extra.FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID = PACKAGE_PREFIX + "PlaylistManager.extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = PACKAGE_PREFIX + "PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = PACKAGE_PREFIX + "PlaylistManager.extra.TRACK_TYPES_RES_ID";
    public static final String EXTRA_SAVE_AFTER_EXPANDING = PACKAGE_PREFIX + "PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /**
     * Gives "com.dalvitix.dev10.englishaudiobiblecev.Audio39427.PlaylistManager", which names
     * the preferences file that holds the last status.
     */
    private static final String SP_NAME = ACTION_PREFIX.substring(0, ACTION_PREFIX.length() - 1);  // Removes last period from action prefix
    /**
     * Preference key whose value is a PlaylistStatus name, written by setStatus and parsed back
     * with valueOf in getStatus.
     */
    private static final String SP_STATUS = "STATUS";

    /**
     * Static so the last loaded or expanded playlist outlives this service instance and is visible
     * to other classes in the process; EXPAND builds on it and SAVE writes it.
     */
    private static Playlist loadedPlaylist = null;

    /**
     * Mirrors the persisted status so broadcasts from this instance can report it without reading
     * preferences.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private volatile boolean cancelled = false;
    /**
     * The current loader or saver, replaced by each load and save and reached from the main thread
     * for cancellation.
     */
    private volatile PlaylistFile fileAccess;
    private volatile PlaylistBuilder expander;

    private LocalBroadcastManager broadcastManager;

    public Audio39427_PlaylistManager() {
        super("Audio39427_PlaylistManager");
    }

    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    static void setLoadedPlaylist(Playlist playlist) {
        loadedPlaylist = playlist;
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
        // A save in progress is left to finish; only a pending or running load is stopped, by
        // setting its state directly.
        if (status == PlaylistStatus.SAVING) {
        } else if (fileAccess != null && (fileAccess.isPending() || fileAccess.isRunning())) {
            fileAccess.state = LoaderState.CANCELLED;
        }
        if (expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            // Handled here on the main thread because onHandleIntent would see it only after the
            // running request ends; the flag and the cancelled loader and builder let that request
            // stop early.
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (fileAccess != null)
                    fileAccess.state = LoaderState.CANCELLED;
                if (expander != null)
                    expander.cancel();
                stopSelf();
            }
        }
        // The intent still goes to the base class, so CANCEL is also queued and later reaches the
        // empty branch in onHandleIntent.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Defaults to 86400000 ms, one day, when the caller gives no max age.
                final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                final Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
                // Cancellation from any of the three sources wins over a result: the playlist is
                // dropped and CANCELLED_LOADING is reported as an error.
                if (cancelled || (fileAccess != null && fileAccess.isCancelled()) || (expander != null && expander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                } else if (playlist != null) {
                    loadedPlaylist = playlist;
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

                    broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                    broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                    broadcastManager.sendBroadcast(broadcastIntent);
                } else {
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // Here status is what loadPlaylist left, such as STALE, NOT_FOUND or
                    // ERROR_LOADING, telling receivers why nothing was loaded.
                    broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                    broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                    broadcastManager.sendBroadcast(broadcastIntent);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                Playlist original = loadedPlaylist;
                if (original != null) {
                    final String playlistId = original.id;
                    // Ids of the string arrays of file names, titles, descriptions and track
                    // types; all four are read from resources before the builder adds them as
                    // tracks.
                    final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);

                    final String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // Saving after expansion needs both the flag and a filename other than the
                    // empty string; savePlaylist checks the filename again.
                    final boolean save = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    Playlist expanded = null;
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, original.id);
                        return;
                    } else if (original != null) {
                        Resources resources = getResources();
                        if (resources != null) {
                            // Kept in a field, not a local, so onStartCommand and onDestroy can
                            // cancel the build from the main thread.
                            expander = new PlaylistBuilder(original.id, original.name);
                            if (expander != null) {
                                final String[] filenames = resources.getStringArray(filesResId);
                                final String[] titles = resources.getStringArray(titlesResId);
                                final String[] descriptions = resources.getStringArray(descriptionsResId);
                                final String[] trackTypes = resources.getStringArray(trackTypesResId);
                                // Descriptive fields are copied from the original, so the expanded
                                // playlist keeps its id, name and metadata.
                                expander.description = original.description;
                                expander.author = original.author;
                                expander.language = original.language;
                                expander.copyright = original.copyright;
                                expander.ownerClassName = original.ownerClassName;
                                expanded = expander.addTracks(filenames, titles, descriptions, trackTypes).build();
                            }
                        }
                    }
                    // Cancellation is checked before the result, so a cancelled build is reported
                    // as CANCELLED_EXPANDING whatever it returned.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (expanded != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // Receives the expanded playlist. loadedPlaylist is swapped to the
                        // expanded one only afterwards.
                        AudioService.onPlaylistExpanded(expanded);

                        if (expanded != null) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            loadedPlaylist = expanded;
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expanded.id);
                            broadcastManager.sendBroadcast(broadcastIntent);
                        }
                        // The save runs on this same worker thread after the EXPANDED broadcast
                        // and sends its own SAVED or error broadcast.
                        if (save)
                            savePlaylist(expanded, filename);
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                final Playlist playlist = loadedPlaylist;
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Saves whatever the static holds; a null playlist or filename ends in
                // ERROR_SAVING.
                savePlaylist(playlist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
            }
        }
    }

    private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
        // This local shadows the static field; the static is set only by onHandleIntent after its
        // cancellation check.
        Playlist loadedPlaylist = null;
        fileAccess = new PlaylistFile();
        if (fileAccess != null) {
            try {
                // now is taken before the load, so age is measured from the time of the request.
                long now = System.currentTimeMillis();
                fileAccess.load(this, filename);

                if (!fileAccess.isCancelled() && !fileAccess.isFailed()) {
                    // interval is how long ago the file was modified. With the default limit of
                    // 86400000 and a file modified 90000000 ms earlier, the limit is exceeded, so
                    // the status is STALE, nothing is read and null is returned. A negative
                    // interval, meaning a modification time in the future, also counts as stale. A
                    // maxAgeMillisecs of 0 or less skips the check entirely.
                    long interval = now - fileAccess.lastModified;
                    if (maxAgeMillisecs > 0 && (interval < 0 || interval > maxAgeMillisecs)) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        loadedPlaylist = fileAccess.read(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService gets the playlist here, before onHandleIntent checks for
                        // cancellation and stores it in the static.
                        AudioService.onPlaylistLoaded(loadedPlaylist);
                    }
                } else if (fileAccess.isFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException e) {
                // A missing file is reported as NOT_FOUND rather than ERROR_LOADING; this catch
                // must come before IOException, its superclass.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return loadedPlaylist;
    }

    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            // Replaces any loader in fileAccess; onDestroy leaves this saver running while status
            // is SAVING.
            fileAccess = new PlaylistFile(playlist);
            if (fileAccess != null) {
                try {
                    fileAccess.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                    broadcastManager.sendBroadcast(broadcastIntent);
                } catch (IOException e) {
                    e.printStackTrace();
                    setStatus(PlaylistStatus.ERROR_SAVING);
                    broadcastError(filename, null);
                }
            }
        } else {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * Each change is written with commit, which blocks until stored, so getStatus sees the new
     * value once this returns.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        SharedPreferences prefs = getSharedPreferences(SP_NAME, Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor ed = prefs.edit();
            if (ed != null) {
                ed.putString(SP_STATUS, status.name());
                ed.commit();
            }
        }
    }

    /**
     * Reads the persisted status rather than a service field, so callers need no reference to the
     * running service; with no stored value the result is UNKNOWN.
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
        PlaylistStatus curStatus = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences(SP_NAME, Context.MODE_PRIVATE);
        if (prefs != null) {
            if (prefs.contains(SP_STATUS))
                curStatus = PlaylistStatus.valueOf(prefs.getString(SP_STATUS, PlaylistStatus.UNKNOWN.name()));
        }
        return curStatus;
    }

    static boolean isExpanding(ContextWrapper context) {
        return getStatus(context) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

    /**
     * A max age of 0 turns off the staleness check in loadPlaylist, so a file that is found is
     * always read.
     */
    static Intent createLoadIntent(Context context, final String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio39427_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Carries the current status name so receivers can tell which step failed or was cancelled;
     * filename and playlist id are added only when non-null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null)
            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        if (playlistId != null)
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        broadcastManager.sendBroadcast(broadcastIntent);
    }
}

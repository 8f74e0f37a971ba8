/*
 * Runs playlist loading, expanding from string-array resources, and saving on the IntentService
 * worker thread, one queued request at a time, and reports each outcome as a local broadcast. Each
 * step's status is also written to shared preferences, so other components can poll it through the
 * static query helpers. A load stores its result in the static current playlist, and expand and
 * save work on that stored playlist, so a load must finish first. Cancel requests are caught in
 * onStartCommand, which sets a flag and cancels the in-flight file or builder; the worker checks
 * for this after each long step.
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

// A service to handle the loading, expanding and saving of playlists in the background, so that
// the app UI can keep responding while this work is being done. Only one task should be
// requested at a time: wait until a playlist has been loaded before expanding or saving it.

public class Audio39393_PlaylistManager extends IntentService {
    /**
     * Actions and broadcasts use PREFIX, but extras use EXTRA_PREFIX, which has a different path,
     * so senders and receivers must use these constants rather than build the keys themselves.
     */
    private final static String PREFIX = "com.dalvitix.dev10.englishaudiobiblecev.Audio39393.PlaylistManager.";
    private final static String EXTRA_PREFIX = "com.dalvitix.dev10.englishaudiobiblecev.PlaylistManager.";
    private final static String PREFS_NAME = "com.dalvitix.dev10.englishaudiobiblecev.Audio39393.PlaylistManager";
    public final static String ACTION_LOAD = PREFIX + "action.LOAD";
    public final static String ACTION_EXPAND = PREFIX + "action.EXPAND"; // use currentPlaylist
    public final static String ACTION_SAVE = PREFIX + "action.SAVE"; // use currentPlaylist
    public final static String ACTION_CANCEL = PREFIX + "action.CANCEL";
    public final static String BROADCAST_PLAYLIST_LOADED = PREFIX + "broadcast.PLAYLIST_LOADED";
    public final static String BROADCAST_PLAYLIST_NOT_LOADED = PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    public final static String BROADCAST_PLAYLIST_EXPANDED = PREFIX + "broadcast.PLAYLIST_EXPANDED";
    public final static String BROADCAST_PLAYLIST_SAVED = PREFIX + "broadcast.PLAYLIST_SAVED";
    public final static String BROADCAST_ERROR = PREFIX + "broadcast.ERROR";
    public final static String EXTRA_FILENAME = EXTRA_PREFIX + "extra.FILENAME";
    public final static String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID";
    public final static String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
    public final static String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "extra.FILES_RES_ID";
    public final static String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "extra.TITLES_RES_ID";
    public final static String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
    public final static String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
    public final static String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";
    public final static String EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS";
    /**
     * The status is kept under this key in the PREFS_NAME preferences file, stored as the enum
     * constant's name.
     */
    private final static String PREF_KEY_STATUS = "STATUS";
    public static String getPrefix() {
        return PREFIX;
    }
    /**
     * Static so the loaded playlist outlives this service instance, which can be destroyed between
     * requests. A load or expand sets it, and expand and save read it. Other classes in the
     * package can also replace it through the accessors.
     */
    private static Playlist currentPlaylist;
    static void setPlaylist(Playlist playlist) { currentPlaylist = playlist; }
    static Playlist getPlaylist() { return currentPlaylist; }
    /**
     * Written on the main thread by onStartCommand and read on the worker thread, hence volatile.
     * Nothing resets it, so after a cancel every later load or expand handled by the same instance
     * reports as cancelled.
     */
    private volatile boolean cancelled;
    /**
     * Mirrored into preferences by setStatus. Every not-loaded and error broadcast includes its
     * name.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * This field and playlistBuilder hold the operation in progress so that onStartCommand and
     * onDestroy, on the main thread, can mark it cancelled while the worker runs it.
     */
    private volatile Playlist.PlaylistFile playlistFile;
    private volatile Playlist.PlaylistBuilder playlistBuilder;
    private LocalBroadcastManager broadcastManager;

    public Audio39393_PlaylistManager() {
        super("Audio39393_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Obtained before any intent is handled, because every outcome of onHandleIntent is
        // reported through this app-local manager.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A file that is being saved is left alone so a half-written save is not marked cancelled.
        // Unfinished loads and builds are cancelled.
        if (status != PlaylistStatus.SAVING && playlistFile != null) {
            if (playlistFile.isRunning() || playlistFile.isPending()) {
                playlistFile.state = Playlist.PlaylistFile.LoaderState.CANCELLED;
            }
        }
        if (playlistBuilder != null && (playlistBuilder.isPending() || playlistBuilder.isRunning())) {
            playlistBuilder.cancel();
        }
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Cancel is handled here, on the main thread, because queued intents only reach
        // onHandleIntent after the current one finishes. By then the load or build it is meant to
        // stop would already be done.
        if (intent != null) {
            String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (playlistFile != null) {
                    playlistFile.state = Playlist.PlaylistFile.LoaderState.CANCELLED;
                }
                if (playlistBuilder != null) {
                    playlistBuilder.cancel();
                }
                stopSelf();
            }
        }
        // Every intent, including a cancel, is still passed on to be queued. A queued cancel
        // reaches the empty branch at the end of onHandleIntent.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            String action = intent.getAction();

            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // With the extra absent, the limit defaults to 86,400,000 ms. createLoadIntent
                // passes 0 instead, which turns the age check in loadPlaylist off.
                long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 1000*60*60*24); // day
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                Playlist newPlaylist = loadPlaylist(filename, maxAgeMillisecs);
                // Checked after loadPlaylist returns, because a cancel can arrive from the main
                // thread at any point during the read. playlistBuilder may still be one left by an
                // earlier expand in this instance.
                if (cancelled || (playlistFile != null && playlistFile.isCancelled()) || (playlistBuilder != null && playlistBuilder.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                // On success the status stays FRESH, as set by loadPlaylist. The playlist is
                // stored before the broadcast, so a receiver calling getPlaylist sees it.
                if (newPlaylist != null) {
                    if (newPlaylist != null) {
                        Intent playlistLoadedIntent = new Intent();
                        playlistLoadedIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                        playlistLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        setPlaylist(newPlaylist);
                        playlistLoadedIntent.putExtra(EXTRA_FILENAME, filename);
                        playlistLoadedIntent.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
                        broadcastManager.sendBroadcast(playlistLoadedIntent);
                    }
                }
                else {
                    // A null result carries the status loadPlaylist left, such as STALE or
                    // NOT_FOUND, so a receiver can tell an old file from a missing one.
                    Intent playlistNotLoadedIntent = new Intent();
                    playlistNotLoadedIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                    playlistNotLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    playlistNotLoadedIntent.putExtra(EXTRA_STATUS, status.name());
                    playlistNotLoadedIntent.putExtra(EXTRA_FILENAME, filename);
                    broadcastManager.sendBroadcast(playlistNotLoadedIntent);
                }
            }

            else if (ACTION_EXPAND.equals(action)) {
                // Expanding needs a playlist that was already loaded; without one it ends with
                // ERROR_EXPANDING.
                setStatus(PlaylistStatus.EXPANDING);
                Playlist playlist = getPlaylist();
                String playlistId;
                if (playlist != null) {
                    playlistId = playlist.id;
                }
                else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                Playlist expandedPlaylist = null;
                // All four ids must be supplied. A missing extra gives 0, which is not a valid
                // resource id, so getStringArray throws.
                int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // A null filename passes this test when the flag is set. savePlaylist then rejects
                // it, so the run ends with EXPANDED followed by ERROR_SAVING.
                boolean savePlaylist = (!"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));

                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                    return;
                }
                if (playlist != null) {
                    Resources resources = getResources();
                    if (resources != null) {
                        // The new builder replaces the field so a cancel can reach it. It copies
                        // the loaded playlist's id, folder and metadata, and adds tracks from the
                        // four parallel arrays.
                        playlistBuilder = new Playlist.PlaylistBuilder(playlistId, playlist.folder);
                        if (playlistBuilder != null) {
                            String[] filenames = resources.getStringArray(filesResId);
                            String[] titles = resources.getStringArray(titlesResId);
                            String[] descriptions = resources.getStringArray(descriptionsResId);
                            String[] trackTypes = resources.getStringArray(trackTypesResId);
                            playlistBuilder.name = playlist.name;
                            playlistBuilder.description = playlist.description;
                            playlistBuilder.description = playlist.description;
                            playlistBuilder.category = playlist.category;
                            playlistBuilder.ownerClassName = playlist.ownerClassName;
                            expandedPlaylist = playlistBuilder.addTracks(filenames, titles, descriptions, trackTypes).build();
                        }
                    }
                }
                // The main thread may have cancelled the builder during build, and in that case
                // its result is discarded.
                if (playlistBuilder != null && playlistBuilder.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                    return;
                }

                if (expandedPlaylist != null) {
                    // AudioService gets the expanded playlist directly before the broadcast. The
                    // current playlist is then replaced by the expanded one.
                    setStatus(PlaylistStatus.EXPANDED);
                    // The listener is given the expanded playlist.
                    AudioService.onPlaylistExpanded(expandedPlaylist);

                    if (expandedPlaylist != null) {
                        Intent expandedIntent = new Intent();
                        expandedIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                        expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        setPlaylist(expandedPlaylist);
                        expandedIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                        broadcastManager.sendBroadcast(expandedIntent);
                    }

                    // The save runs inside the same request, so the status moves from EXPANDED to
                    // SAVING, then to SAVED or ERROR_SAVING.
                    if (savePlaylist) {
                        savePlaylist(expandedPlaylist, filename);
                    }
                }
                else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                    return;
                }
            }

            else if (ACTION_SAVE.equals(action)) {
                // Saves whatever playlist is current. savePlaylist turns a null playlist or an
                // empty filename into ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                Playlist playlist = getPlaylist();
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(playlist, filename);
            }

            else if (ACTION_CANCEL.equals(action)) { // Note: this will not interrupt
            }
        }
    }

    /**
     * Returns null unless the file loads, is neither cancelled nor failed, and is fresh enough.
     * The outcome is recorded through setStatus.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMilliseconds) {
        Playlist tmpPlaylist = null;
        playlistFile = new Playlist.PlaylistFile();
        if (playlistFile != null) {
            try {
                // The time is read before the load, so the age is measured from when the request
                // started, not from when the slow read ended.
                long now = System.currentTimeMillis();
                playlistFile.load(this, filename);

                // Only use the file if it is not older than the maximum age; do nothing if stale
                if (!playlistFile.isCancelled() && !playlistFile.isFailed()) {
                    long ageOfFileMilliseconds = now - playlistFile.lastModified;
                    // With a 86,400,000 ms limit, a file last modified two days earlier has an age
                    // of 172,800,000 ms, so it is STALE and null is returned. A limit of 0 or less
                    // turns the check off. A modification time in the future gives a negative age,
                    // which also counts as stale.
                    if (maxAgeMilliseconds > 0 && (ageOfFileMilliseconds < 0 || ageOfFileMilliseconds > maxAgeMilliseconds)) {
                        setStatus(PlaylistStatus.STALE);
                    }
                    else { // reading from local file
                        tmpPlaylist = playlistFile.read(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService is told on the worker thread, before onHandleIntent stores
                        // the playlist and broadcasts.
                        AudioService.onPlaylistLoaded(tmpPlaylist);
                    }
                }
            }
            catch (FileNotFoundException fnfe) {
                // FileNotFoundException is a subclass of IOException, so it has to be caught first
                // to get its own NOT_FOUND status.
                setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (IOException ioe) {
                ioe.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return tmpPlaylist;
    }

    /**
     * On success it broadcasts the filename and returns early. Invalid input or an IOException
     * falls through to ERROR_SAVING and an error broadcast.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            // Replacing playlistFile with the file being saved means onDestroy sees it while the
            // status is SAVING and does not cancel it.
            playlistFile = new Playlist.PlaylistFile(playlist);
            if (playlistFile == null) {
                return;
            }
            try {
                playlistFile.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                Intent savedIntent = new Intent();
                savedIntent.setAction(BROADCAST_PLAYLIST_SAVED);
                savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                savedIntent.putExtra(EXTRA_FILENAME, filename);
                broadcastManager.sendBroadcast(savedIntent);
                return;
            }
            catch (IOException ioe) {
                ioe.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * commit writes synchronously, so readStatus in another component sees the new value as soon
     * as this returns. Blocking is acceptable because the callers run on the worker thread.
     */
    private void setStatus(PlaylistStatus newStatus) {
        status = newStatus;
        SharedPreferences preferences = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString(PREF_KEY_STATUS, newStatus.name());
                editor.commit();
            }
        }
    }

    /**
     * Gives UNKNOWN if no status was ever written. Stored names come only from setStatus's name()
     * call, so valueOf can parse them.
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        PlaylistStatus readStatus = PlaylistStatus.UNKNOWN;
        SharedPreferences preferences = contextWrapper.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (preferences != null) {
            if (preferences.contains(PREF_KEY_STATUS)) {
                String statusName = preferences.getString(PREF_KEY_STATUS, PlaylistStatus.UNKNOWN.name());
                readStatus = PlaylistStatus.valueOf(statusName);
            }
        }
        return readStatus;
    }

    /**
     * Reads the persisted status, so it works from any component without a reference to the
     * running service.
     */
    static boolean isExpanding(ContextWrapper contextWrapper) {
        return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    /**
     * EXPANDING counts as busy here because an expand replaces the current playlist.
     */
    static boolean isBusyLoading(ContextWrapper contextWrapper) {
        PlaylistStatus playlistStatus = readStatus(contextWrapper);
        return (playlistStatus == PlaylistStatus.LOADING ||
                playlistStatus == PlaylistStatus.EXPANDING);
    }

    /**
     * EXPANDING also counts as saving, because an expand can go straight on to save its result.
     */
    static boolean isBusySaving(ContextWrapper contextWrapper) {
        PlaylistStatus playlistStatus = readStatus(contextWrapper);
        return (playlistStatus == PlaylistStatus.SAVING ||
                playlistStatus == PlaylistStatus.EXPANDING);
    }

    /**
     * The intent is explicit to this service, and the 0 age limit means any existing file is
     * accepted however old it is.
     */
    static Intent createLoadIntent(Context context, String playlistFilename) {
        Intent loadIntent = new Intent(ACTION_LOAD, null, context, Audio39393_PlaylistManager.class);
        loadIntent.putExtra(EXTRA_FILENAME, playlistFilename);
        loadIntent.putExtra(EXTRA_MAX_AGE_MILLISECS, (long)0); // 0: no age limit
        return loadIntent;
    }

    /**
     * The current status name tells the receiver which stage failed. The filename and playlist id
     * are added only when they are known.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent errorIntent = new Intent();
        errorIntent.setAction(BROADCAST_ERROR);
        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
        errorIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            errorIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            errorIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(errorIntent);
    }
}

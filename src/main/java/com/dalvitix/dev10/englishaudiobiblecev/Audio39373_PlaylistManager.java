/*
 * Runs playlist load, expand and save requests one at a time on the background worker thread of an
 * IntentService, and reports each outcome as a local broadcast. Each step records a PlaylistStatus
 * both in a volatile field and in shared preferences, so other components can query progress
 * through the static getStatus helpers without binding to the service. The loaded or expanded
 * Playlist is kept in a static field: expand and save both read it, so a load or
 * setCurrentPlaylist call has to come first. A cancel request is handled on the main thread in
 * onStartCommand. It sets flags and cancels the loader or builder that the worker thread checks
 * after each long step.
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

public class Audio39373_PlaylistManager extends IntentService {
    /**
     * Written on the worker thread and read in onDestroy on the main thread, hence volatile; every
     * change goes through setStatus so the persisted copy matches.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    private static final String ACTION_PREFIX = "com.dalvitix.dev10.englishaudiobiblecev.Audio39373.PlaylistManager.action.";

    private static final String EXTRA_PREFIX = "com.dalvitix.dev10.englishaudiobiblecev.PlaylistManager.extra.";

    public static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
    public static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
    public static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX
            + "PLAYLIST_ID";
    public static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX
            + "MAX_AGE_MILLISECS";

    public static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX
            + "FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX
            + "TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX
            + "DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX
            + "TRACK_TYPES_RES_ID";
    public static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX
            + "SAVE_AFTER_EXPANDING";

    public static final String ACTION_LOAD = ACTION_PREFIX + "LOAD";
    public static final String ACTION_EXPAND = ACTION_PREFIX + "EXPAND";
    public static final String ACTION_SAVE = ACTION_PREFIX + "SAVE";
    /**
     * Private, and never acted on in onHandleIntent; onStartCommand catches it on the main thread
     * so it can interrupt work already running on the worker.
     */
    private static final String ACTION_CANCEL = ACTION_PREFIX + "CANCEL";

    /**
     * All broadcasts go through LocalBroadcastManager, so only receivers registered in this
     * process get them.
     */
    public static final String ACTION_BROADCAST_PREFIX = "com.dalvitix.dev10.englishaudiobiblecev.Audio39373.PlaylistManager.broadcast.";
    public static final String ACTION_BROADCAST_PLAYLIST_LOADED = ACTION_BROADCAST_PREFIX
            + "PLAYLIST_LOADED";
    public static final String ACTION_BROADCAST_PLAYLIST_NOT_LOADED = ACTION_BROADCAST_PREFIX
            + "PLAYLIST_NOT_LOADED";
    public static final String ACTION_BROADCAST_PLAYLIST_EXPANDED = ACTION_BROADCAST_PREFIX
            + "PLAYLIST_EXPANDED";
    public static final String ACTION_BROADCAST_PLAYLIST_SAVED = ACTION_BROADCAST_PREFIX
            + "PLAYLIST_SAVED";

    /**
     * Carries the status name at the time of failure, plus the file name or playlist id when the
     * failing step knew one.
     */
    public static final String ACTION_BROADCAST_ERROR = ACTION_BROADCAST_PREFIX
            + "ERROR";

    /**
     * Set in onCreate, which runs before any intent is handled, so every broadcast path can use
     * it.
     */
    private LocalBroadcastManager broadcastManager;

    /**
     * Set by a cancel request and never cleared on this instance, so later queued intents on the
     * same instance also see it.
     */
    private volatile boolean cancelled;
    /**
     * Replaced on every load and save, so it always refers to the most recent file operation,
     * which is the one a cancel or onDestroy acts on.
     */
    private volatile Playlist.PlaylistFile playlistFile;
    private volatile Playlist.PlaylistBuilder playlistBuilder;

    /**
     * Static, so it outlives each service instance and is shared with any code in the process that
     * calls the accessors below.
     */
    private static Playlist currentPlaylist;

    static void setCurrentPlaylist(Playlist playlist) {
        Audio39373_PlaylistManager.currentPlaylist = playlist;
    }

    static Playlist getCurrentPlaylist() {
        return Audio39373_PlaylistManager.currentPlaylist;
    }

    public Audio39373_PlaylistManager() {
        super("Audio39373_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A file operation is left alone while saving, so a write in progress is not marked
        // cancelled when the service stops. An expansion still running is cancelled in every case.
        if (this.status != PlaylistStatus.SAVING) {
            if (this.playlistFile != null) {
                if (this.playlistFile.isRunning()
                        || this.playlistFile.isPending()) {
                    this.playlistFile.state = Playlist.PlaylistFile.LoaderState.CANCELLED;
                }
            }
        }
        if (this.playlistBuilder != null) {
            if (this.playlistBuilder.isPending()
                    || this.playlistBuilder.isRunning()) {
                this.playlistBuilder.cancel();
            }
        }

        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // onStartCommand runs on the main thread before the intent is queued, so a cancel takes
        // effect while an earlier intent is still being worked on.
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                this.cancelled = true;
                if (this.playlistFile != null) {
                    this.playlistFile.state = Playlist.PlaylistFile.LoaderState.CANCELLED;
                }
                if (this.playlistBuilder != null) {
                    this.playlistBuilder.cancel();
                }
                stopSelf();
            }
        }

        // The cancel intent is still passed on and queued; when the worker reaches it, no branch
        // of onHandleIntent matches, so it does nothing.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String fileName = intent.getStringExtra(EXTRA_FILENAME);
                // The default is 1000 * 60 * 60 * 24 = 86,400,000 ms, one day. A caller passing 0
                // or less disables the age check in loadPlaylist.
                final long maxAge = intent.getLongExtra(
                        EXTRA_MAX_AGE_MILLISECS, 1000 * 60 * 60 * 24);
                Playlist playlist = null;
                // A null or empty file name never reaches the loader and is reported at once as
                // ERROR_LOADING.
                if (fileName != null && !"".equals(fileName)) {
                    playlist = loadPlaylist(fileName, maxAge);
                    // Cancellation can come from the cancel flag, the file loader or the builder.
                    // A cancelled load is reported through the error broadcast with status
                    // CANCELLED_LOADING, not as "not loaded".
                    if (this.cancelled
                            || (this.playlistFile != null && this.playlistFile
                            .isCancelled())
                            || (this.playlistBuilder != null && this.playlistBuilder
                            .isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(fileName, null);
                        return;
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(fileName, null);
                    return;
                }
                if (playlist != null) {
                    if (playlist != null) {
                        Intent broadcastIntent = new Intent();
                        broadcastIntent
                                .setAction(ACTION_BROADCAST_PLAYLIST_LOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // The static playlist is replaced before the broadcast is sent, so a
                        // receiver that reads getCurrentPlaylist already sees the new one.
                        setCurrentPlaylist(playlist);
                        broadcastIntent.putExtra(
                                EXTRA_FILENAME, fileName);
                        broadcastIntent.putExtra(
                                EXTRA_PLAYLIST_ID, playlist.id);
                        this.broadcastManager.sendBroadcast(broadcastIntent);
                    }
                    return;
                } else {
                    // The status extra tells receivers why nothing was loaded: STALE, NOT_FOUND or
                    // ERROR_LOADING as set by loadPlaylist, or FRESH if the read itself produced
                    // no playlist.
                    Intent broadcastIntent = new Intent();
                    broadcastIntent
                            .setAction(ACTION_BROADCAST_PLAYLIST_NOT_LOADED);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcastIntent.putExtra(
                            EXTRA_STATUS, this.status.name());
                    broadcastIntent.putExtra(
                            EXTRA_FILENAME, fileName);
                    this.broadcastManager.sendBroadcast(broadcastIntent);
                    return;
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Expansion always starts from the static current playlist. Without a prior load
                // the request ends as ERROR_EXPANDING with neither file name nor id.
                final Playlist playlistToExpand = getCurrentPlaylist();
                if (playlistToExpand != null) {
                    final String playlistId = playlistToExpand.id;
                    Playlist playlist = null;
                    // The four array ids default to 0 when the extra is absent and are passed
                    // unchanged to getStringArray below.
                    final int filesResId = intent.getIntExtra(
                            EXTRA_FILES_RES_ID, 0);
                    final int titlesResId = intent.getIntExtra(
                            EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResId = intent.getIntExtra(
                            EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId = intent.getIntExtra(
                            EXTRA_TRACK_TYPES_RES_ID, 0);

                    final String fileName = intent.getStringExtra(EXTRA_FILENAME);
                    // Saving follows only when the flag is set and the file name is not the empty
                    // string.
                    final boolean saveAfterExpanding = (!"".equals(fileName))
                            && intent.getBooleanExtra(
                            EXTRA_SAVE_AFTER_EXPANDING,
                            false);

                    // The cancel flag is checked before any resources are read, so a cancel sent
                    // earlier prevents the build entirely.
                    if (this.cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistToExpand.id);
                        return;
                    } else if (playlistToExpand != null) {
                        final Resources res = getResources();

                        if (res != null) {
                            final String[] files;
                            final String[] titles;
                            final String[] descriptions;
                            final String[] trackTypes;

                            // The builder is stored in a field so that onStartCommand and
                            // onDestroy can cancel it while addTracks or build is running.
                            this.playlistBuilder = new Playlist.PlaylistBuilder(
                                    playlistToExpand.id, playlistToExpand.name);
                            if (this.playlistBuilder != null) {
                                files = res.getStringArray(filesResId);
                                titles = res.getStringArray(titlesResId);
                                descriptions = res.getStringArray(descriptionsResId);
                                trackTypes = res.getStringArray(trackTypesResId);
                                // Playlist metadata is copied from the source playlist. The tracks
                                // come from the four parallel resource arrays, which addTracks
                                // receives as they stand.
                                this.playlistBuilder.description = playlistToExpand.description;
                                this.playlistBuilder.name = playlistToExpand.name;
                                this.playlistBuilder.author = playlistToExpand.author;
                                this.playlistBuilder.category = playlistToExpand.category;
                                this.playlistBuilder.ownerClassName = playlistToExpand.ownerClassName;
                                playlist = this.playlistBuilder.addTracks(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }

                    // Checked after build returns, so a cancel that arrived during the build is
                    // reported as CANCELLED_EXPANDING even if build produced a playlist.
                    if ((this.playlistBuilder != null && this.playlistBuilder
                            .isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                        return;
                    }

                    if (playlist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // The service is told about the expanded playlist, and the static
                        // current playlist is replaced only after that.
                        AudioService.onPlaylistExpanded(playlist);

                        if (playlist != null) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent
                                    .setAction(ACTION_BROADCAST_PLAYLIST_EXPANDED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            setCurrentPlaylist(playlist);
                            broadcastIntent.putExtra(
                                    EXTRA_PLAYLIST_ID, playlist.id);
                            this.broadcastManager.sendBroadcast(broadcastIntent);
                        }

                        // Saving runs after the expanded broadcast, so receivers get
                        // PLAYLIST_EXPANDED before PLAYLIST_SAVED or an error from the save.
                        if (saveAfterExpanding) {
                            savePlaylist(playlist, fileName);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                final String fileName = intent.getStringExtra(EXTRA_FILENAME);
                // Saves whatever playlist is current at the moment the worker reaches this intent,
                // not the one that was current when the intent was sent.
                savePlaylist(getCurrentPlaylist(), fileName);
            }
        }
    }

    /**
     * Returns null for a cancelled or failed read, a stale or future timestamp, a missing file or
     * an I/O error, and sets the matching status for all but a cancelled read.
     */
    private Playlist loadPlaylist(String fileName, long maxAge) {
        Playlist playlist = null;
        this.playlistFile = new Playlist.PlaylistFile();
        if (this.playlistFile != null) {
            try {
                // The time is taken before the file is loaded, so age is measured from the start
                // of the request. For example, with now = 10,000 and lastModified = 4,000, age =
                // 6,000, which is stale for maxAge 5,000.
                final long now = System.currentTimeMillis();
                this.playlistFile.load(this, fileName);
                if (this.playlistFile.isCancelled() || this.playlistFile.isFailed()) {
                    if (this.playlistFile.isFailed()) {
                        setStatus(PlaylistStatus.ERROR_LOADING);
                    }
                    return playlist;
                }
                final long age = now - this.playlistFile.lastModified;
                if (maxAge > 0L) {
                    // A negative age means the file's timestamp is later than the start of the
                    // request; it is treated as stale just like an old file.
                    if (age < 0L || age > maxAge) {
                        setStatus(PlaylistStatus.STALE);
                        return playlist;
                    }
                }
                playlist = this.playlistFile.read(this);
                setStatus(PlaylistStatus.FRESH);
                // AudioService hears about a playlist only after a fresh read, never on a stale,
                // missing or failed one.
                AudioService.onPlaylistLoaded(playlist);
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
     * Every path that does not end in a successful save falls through to ERROR_SAVING plus an
     * error broadcast: a null playlist, a null or empty file name, or an IOException from save.
     */
    private void savePlaylist(Playlist playlist, String fileName) {
        if (playlist != null) {
            if (fileName != null && !"".equals(fileName)) {
                setStatus(PlaylistStatus.SAVING);
                // Replacing the field here means onDestroy sees this save operation, which it
                // leaves running while the status is SAVING.
                this.playlistFile = new Playlist.PlaylistFile(playlist);
                if (this.playlistFile == null) {
                    return;
                }
                try {
                    this.playlistFile.save(this, fileName);
                    setStatus(PlaylistStatus.SAVED);
                    Intent broadcastIntent = new Intent();
                    broadcastIntent
                            .setAction(ACTION_BROADCAST_PLAYLIST_SAVED);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcastIntent.putExtra(
                            EXTRA_FILENAME, fileName);
                    this.broadcastManager.sendBroadcast(broadcastIntent);
                    // The return skips the shared error handling below, which is reached only on
                    // failure.
                    return;
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(fileName, null);
    }

    /**
     * commit writes the preference synchronously, so another component calling getStatus right
     * after this returns reads the new value.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;

        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(PREFS_STATUS, status.name());
                editor.commit();
            }
        }
    }

    /**
     * Returns the part shared by ACTION_PREFIX and ACTION_BROADCAST_PREFIX, which end in "action."
     * and "broadcast." after it.
     */
    public static String getActionPrefix() {
        return "com.dalvitix.dev10.englishaudiobiblecev.Audio39373.PlaylistManager.";
    }

    private static final String PREFS_NAME = "com.dalvitix.dev10.englishaudiobiblecev.Audio39373.PlaylistManager";
    private static final String PREFS_STATUS = "STATUS";

    /**
     * Reads the persisted copy rather than the instance field, so it works from any component and
     * returns UNKNOWN when no status was ever stored.
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (prefs != null && prefs.contains(PREFS_STATUS)) {
            String statusString = prefs.getString(PREFS_STATUS, PlaylistStatus.UNKNOWN.name());
            // The stored string is the enum name written by setStatus, so valueOf maps it back to
            // the same constant.
            status = PlaylistStatus.valueOf(statusString);
        }

        return status;
    }

    /**
     * Each helper calls getStatus once, so a single check reads shared preferences only once.
     */
    static boolean isExpanding(ContextWrapper context) {
        return getStatus(context) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);

        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);

        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * Sets max age to 0, which disables the staleness check, so a load started through this intent
     * accepts a file of any age.
     */
    static Intent createLoadIntent(Context context, String fileName) {
        Intent intent = new Intent(ACTION_LOAD, null, context,
                Audio39373_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, fileName);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, (long) 0);
        return intent;
    }

    /**
     * The status extra comes from the field, so callers call setStatus before this to report the
     * right cause.
     */
    private void broadcastError(String fileName, String playlistId) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(ACTION_BROADCAST_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_STATUS, this.status.name());
        if (fileName != null) {
            broadcastIntent.putExtra(EXTRA_FILENAME, fileName);
        }
        if (playlistId != null) {
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        this.broadcastManager.sendBroadcast(broadcastIntent);
    }

}

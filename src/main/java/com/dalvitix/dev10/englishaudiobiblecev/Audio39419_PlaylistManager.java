/*
 * Runs playlist work on a background worker: loading a playlist file, expanding the current
 * playlist with tracks taken from string-array resources, and saving it to a file. onHandleIntent
 * dispatches on the intent action to loadPlaylist, savePlaylist or an in-place build, updates the
 * status, and reports the outcome as a local broadcast with filename, playlist id or status
 * extras. Each status change is also written to a private SharedPreferences file, so static
 * helpers such as isLoading can read progress from any context. The latest loaded or expanded
 * playlist sits in a static field read by other classes in the package. A cancel request arriving
 * on the main thread flags or cancels the in-flight loader and builder.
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
 * IntentService runs onHandleIntent on one worker thread, one intent at a time, while
 * onStartCommand and onDestroy run on the main thread; that split is why the loader, builder,
 * status and cancel fields are volatile.
 */
public class Audio39419_PlaylistManager extends IntentService {
    /**
     * Set after a successful load or expansion and used as the source for expand and save; being
     * static, it outlives this service instance.
     */
    private static Playlist currentPlaylist;

    private LocalBroadcastManager broadcastManager;
    /**
     * Holds whichever PlaylistFile was created last, for loading or for saving; the main thread
     * reaches it here to mark it CANCELLED.
     */
    private volatile Playlist.PlaylistFile fileLoader;
    private volatile Playlist.PlaylistBuilder expander;
    /**
     * Mirrors the value last passed to setStatus; broadcasts read it for their status extra.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set only by a cancel request and never cleared in this instance, so a load or expand that
     * runs later in the same instance reports a cancelled status.
     */
    private volatile boolean cancelled;

    public Audio39419_PlaylistManager() {
        super("Audio39419_PlaylistManager");
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A save in progress is left to finish and only a load is marked CANCELLED; the builder is
        // cancelled whatever the status.
        if (status!=PlaylistStatus.SAVING) {
            if (fileLoader!=null) {
                if (fileLoader.isRunning() || fileLoader.isPending()) {
                    fileLoader.state = Playlist.PlaylistFile.LoaderState.CANCELLED;
                }
            }
        }
        if (expander!=null) {
            if (expander.isPending() || expander.isRunning()) {
                expander.cancel();
            }
        }

        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent!=null) {
            final String action = intent.getAction();

            // Cancellation happens here on the main thread because the worker may still be busy
            // with the current intent and would only see this one afterwards.
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (fileLoader!=null) {
                    fileLoader.state = Playlist.PlaylistFile.LoaderState.CANCELLED;
                }

                if (expander!=null) {
                    expander.cancel();
                }

                // stopSelf leads to onDestroy, which repeats the cancellation checks.
                stopSelf();
            }
        }
        // The cancel intent is still handed to IntentService, so it gets queued and later reaches
        // the empty branch in onHandleIntent.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent!=null) {
            final String action = intent.getAction();

            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);

                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Defaults to one day
                long maxFileAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);

                Playlist playlist = null;
                // A null or empty filename fails at once with ERROR_LOADING, before any loader is
                // created.
                if (filename!=null && !"".equals(filename)) {
                    playlist = loadPlaylist(filename, maxFileAge);
                }
                else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                // Checked before the null test so a cancel during loading reports
                // CANCELLED_LOADING; loadPlaylist returns null on cancel with status still
                // LOADING.
                if (cancelled || (fileLoader!=null && fileLoader.isCancelled()) || (expander!=null && expander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                // Here status holds the reason set by loadPlaylist, such as STALE, NOT_FOUND or
                // ERROR_LOADING, so receivers can tell a stale file from a missing one.
                if (playlist==null) {
                    // Broadcast a message to notify of the failure
                    Intent i = new Intent();
                    i.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                    i.addCategory(Intent.CATEGORY_DEFAULT);
                    i.putExtra(EXTRA_STATUS, status.name());
                    i.putExtra(EXTRA_FILENAME, filename);
                    broadcastManager.sendBroadcast(i);
                    return;
                }

                if (playlist!=null) {
                    // Broadcast a message to notify of the success
                    if (playlist!=null) {
                        Intent i = new Intent();
                        i.setAction(BROADCAST_PLAYLIST_LOADED);
                        i.addCategory(Intent.CATEGORY_DEFAULT);
                        // The static playlist is replaced before sending, so a receiver calling
                        // getCurrentPlaylist sees the new one.
                        setCurrentPlaylist(playlist);
                        i.putExtra(EXTRA_FILENAME, filename);
                        i.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        broadcastManager.sendBroadcast(i);
                    }
                }
            }
            else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                Playlist playlist = null;
                // With no loaded or expanded playlist, the request ends in ERROR_EXPANDING with no
                // id.
                Playlist sourcePlaylist = getCurrentPlaylist();
                String playlistId = null;
                if (sourcePlaylist!=null) {
                    playlistId = sourcePlaylist.id;

                    // Each id defaults to 0 when missing, which getStringArray rejects with a
                    // NotFoundException, so callers must send all four array resource ids.
                    int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String filename = intent.getStringExtra(EXTRA_FILENAME);
                    boolean saveAfterExpanding = false;
                    // A missing filename is null, which passes this test; savePlaylist then
                    // rejects it and reports ERROR_SAVING.
                    if (!"".equals(filename)) {
                        saveAfterExpanding = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    }

                    // Cancelled before expanding starts; no builder is created and nothing is
                    // reported after this CANCELLED_EXPANDING.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, sourcePlaylist.id);
                        return;
                    }
                    else if ((sourcePlaylist!=null)) {
                        Resources res = getResources();
                        if (res!=null) {
                            // Stored in the field before use so a cancel from the main thread can
                            // reach this builder while addTracks and build run.
                            expander = new Playlist.PlaylistBuilder(sourcePlaylist.id, sourcePlaylist.name);
                            if (expander!=null) {
                                String[] files = res.getStringArray(filesResId);
                                String[] titles = res.getStringArray(titlesResId);
                                String[] descriptions = res.getStringArray(descriptionsResId);
                                String[] trackTypes = res.getStringArray(trackTypesResId);
                                Playlist.PlaylistBuilder builder = expander;
                                builder.name = sourcePlaylist.name;
                                builder.author = sourcePlaylist.author;
                                builder.author = sourcePlaylist.author;
                                builder.author = sourcePlaylist.author;
                                builder.ownerClassName = sourcePlaylist.ownerClassName;
                                playlist = builder
                                        .addTracks(files, titles, descriptions, trackTypes)
                                        .build();
                            }
                        }
                    }

                    // A cancel during addTracks or build is seen only after build returns, and any
                    // playlist it produced is dropped.
                    if (expander!=null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                        return;
                    }

                    if (playlist!=null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService is told before the broadcast goes out and before any save.
                        AudioService.onPlaylistExpanded(playlist);
                        if (playlist!=null) {
                            // Broadcast a message to notify of the success
                            Intent i = new Intent();
                            i.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            i.addCategory(Intent.CATEGORY_DEFAULT);
                            setCurrentPlaylist(playlist);
                            i.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            broadcastManager.sendBroadcast(i);
                        }

                        // Saving sets status SAVING, so a cancel-triggered onDestroy during the
                        // save leaves the file writer alone; the EXPANDED broadcast has already
                        // been sent.
                        if (saveAfterExpanding) {
                            savePlaylist(playlist, filename);
                        }
                    }
                    else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                }
                else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            }
            else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                Playlist sourcePlaylist = getCurrentPlaylist();
                String filename = intent.getStringExtra(EXTRA_FILENAME);

                // A null current playlist or an empty filename makes savePlaylist report
                // ERROR_SAVING.
                savePlaylist(sourcePlaylist, filename);
            }
            else if (ACTION_CANCEL.equals(action)) {
                // Handled by onStartCommand()
            }
        }
    }

    /**
     * Returns the read playlist only when the file loads and is young enough; every other outcome
     * returns null with status set to the reason, except a plain cancel, which leaves status at
     * LOADING.
     */
    private Playlist loadPlaylist(String filename, long maxFileOlderThanMillis) {
        fileLoader = new Playlist.PlaylistFile();
        Playlist playlist = null;
        if (fileLoader!=null) {
            long fileLastModifiedMillis = -1L;
            try {
                // Taken before load, so time spent loading does not add to the file's age.
                long now = System.currentTimeMillis();
                fileLoader.load(Audio39419_PlaylistManager.this, filename);
                if (fileLoader.isCancelled() || fileLoader.isFailed()) {
                    if (fileLoader.isFailed()) {
                        setStatus(PlaylistStatus.ERROR_LOADING);
                    }
                    return null;
                }

                fileLastModifiedMillis = fileLoader.lastModified;
                boolean isRefreshNeeded = true;
                long fileAgeMillis = now - fileLastModifiedMillis;
                // '\0' is the char zero, so both tests compare with 0. A max age of 0 or less
                // accepts any file; otherwise the age must lie between 0 and the max. A file
                // modified two hours ago has age 7,200,000 ms, within the one-day default of
                // 86,400,000, so it is read; a modified time later than now gives a negative age
                // and counts as stale.
                if (maxFileOlderThanMillis<='\0' || (fileAgeMillis>='\0' && fileAgeMillis<=maxFileOlderThanMillis)) {
                    isRefreshNeeded = false;
                }

                if (isRefreshNeeded) {
                    // A stale file is not read at all; the caller gets null and sends
                    // PLAYLIST_NOT_LOADED with status STALE.
                    setStatus(PlaylistStatus.STALE);
                }
                else {
                    playlist = fileLoader.read(this);
                    setStatus(PlaylistStatus.FRESH);
                    // AudioService gets the playlist here, before onHandleIntent checks for
                    // cancellation.
                    AudioService.onPlaylistLoaded(playlist);
                }
            } catch (FileNotFoundException e) {
                // A missing file gets its own NOT_FOUND status, separate from other IO failures.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Writes through a new PlaylistFile that replaces fileLoader, so a cancel during the save
     * reaches this writer. A failed precondition or an IOException falls through to ERROR_SAVING
     * and an error broadcast; only success returns early after PLAYLIST_SAVED.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist!=null && filename!=null && !"".equals(filename)) {
            // Set again because the expand path arrives here with status EXPANDED.
            setStatus(PlaylistStatus.SAVING);
            fileLoader = new Playlist.PlaylistFile(playlist);
            if (fileLoader==null) {
                return;
            }
            try {
                fileLoader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                Intent i = new Intent();
                i.setAction(BROADCAST_PLAYLIST_SAVED);
                i.addCategory(Intent.CATEGORY_DEFAULT);
                i.putExtra(EXTRA_FILENAME, filename);
                broadcastManager.sendBroadcast(i);
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * The preferences file name and key must match those read by getStatus; commit writes
     * synchronously, so the value is stored before the worker continues.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        SharedPreferences sp = getSharedPreferences("com.dalvitix.dev10.englishaudiobiblecev.Audio39419.PlaylistManager", Context.MODE_PRIVATE);
        if (sp!=null) {
            SharedPreferences.Editor spe = sp.edit();
            if (spe!=null) {
                spe.putString(SP_STATUS, status.name());
                spe.commit();
            }
        }
    }

    /**
     * Returns UNKNOWN when nothing is stored yet; valueOf needs a PlaylistStatus name, which
     * setStatus always writes.
     */
    static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences sp = contextWrapper.getSharedPreferences("com.dalvitix.dev10.englishaudiobiblecev.Audio39419.PlaylistManager", Context.MODE_PRIVATE);
        if (sp!=null) {
            // Same value as the class constant SP_STATUS; the two must stay equal.
            final String SP_STATUS = "STATUS";
            if (sp.contains(SP_STATUS)) {
                status = PlaylistStatus.valueOf(sp.getString(SP_STATUS, PlaylistStatus.UNKNOWN.name()));
            }
        }
        return status;
    }

    static boolean isExpanding(ContextWrapper contextWrapper) {
        return getStatus(contextWrapper)==PlaylistStatus.EXPANDING;
    }

    static boolean isLoading(ContextWrapper contextWrapper) {
        PlaylistStatus status = getStatus(contextWrapper);
        // EXPANDING counts as loading here.
        return (status==PlaylistStatus.LOADING || status==PlaylistStatus.EXPANDING);
    }

    static boolean isSaving(ContextWrapper contextWrapper) {
        PlaylistStatus status = getStatus(contextWrapper);
        // EXPANDING counts as saving here too.
        return (status==PlaylistStatus.SAVING || status==PlaylistStatus.EXPANDING);
    }

    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio39419_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // A max age of 0 makes loadPlaylist accept the file however old it is.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }


    /**
     * Every error broadcast carries the current status name; filename and playlist id are added
     * only when non-null, so receivers must expect either to be absent.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent i = new Intent();
        i.setAction(BROADCAST_ERROR);
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra(EXTRA_STATUS, status.name());
        if (filename!=null) {
            i.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId!=null) {
            i.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(i);
    }

    /**
     * Actions and broadcasts share this prefix, but the extras below use a different one, so
     * senders must use these constants rather than build names from it.
     */
    public static String getActionPrefix() { return "com.dalvitix.dev10.englishaudiobiblecev.Audio39419.PlaylistManager."; }
    private static final String ACTION_LOAD     = getActionPrefix() + "action.LOAD";
    private static final String ACTION_EXPAND   = getActionPrefix() + "action.EXPAND";
    private static final String ACTION_SAVE     = getActionPrefix() + "action.SAVE";
    private static final String ACTION_CANCEL   = getActionPrefix() + "action.CANCEL";

    /**
     * Sent through LocalBroadcastManager, so only receivers registered in this app process get
     * them.
     */
    private static final String BROADCAST_PLAYLIST_LOADED = getActionPrefix() + "broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = getActionPrefix() + "broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED = getActionPrefix() + "broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_ERROR = getActionPrefix() + "broadcast.ERROR";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED";

    private static final String EXTRA_STATUS             = "com.dalvitix.dev10.englishaudiobiblecev.PlaylistManager.extra.STATUS";
    private static final String EXTRA_PLAYLIST_ID         = "com.dalvitix.dev10.englishaudiobiblecev.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_FILENAME             = "com.dalvitix.dev10.englishaudiobiblecev.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.dalvitix.dev10.englishaudiobiblecev.PlaylistManager.extra.MAX_AGE_MILLISECS";

    private static final String EXTRA_FILES_RES_ID = "com.dalvitix.dev10.englishaudiobiblecev.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.dalvitix.dev10.englishaudiobiblecev.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.dalvitix.dev10.englishaudiobiblecev.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.dalvitix.dev10.englishaudiobiblecev.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.dalvitix.dev10.englishaudiobiblecev.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    /**
     * Key for the status in SharedPreferences; getStatus declares its own copy with the same
     * value.
     */
    private static final String SP_STATUS = "STATUS";
}

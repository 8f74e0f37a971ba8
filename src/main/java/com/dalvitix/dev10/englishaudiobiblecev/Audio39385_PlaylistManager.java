/*
 * Runs playlist work on an IntentService worker thread: LOAD reads a cached playlist file and
 * accepts it only if it is fresh enough, EXPAND builds a full playlist from four string-array
 * resources, and SAVE writes the current playlist to a file. Each step records its progress
 * through setStatus, which keeps it in memory and also persists it so other components can poll it
 * through getStatus and the is… helpers. The resulting playlist is held in a static field shared
 * with callers, and outcomes are reported as local broadcasts. CANCEL is handled at once on the
 * calling thread by marking the active loader or builder cancelled, which the worker later checks.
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

public class Audio39385_PlaylistManager extends IntentService {
    /**
     * These are volatile because onHandleIntent writes them on the worker thread while
     * onStartCommand and onDestroy read them on the main thread.
     */
    private volatile PlaylistStatus status;
    private volatile Playlist.PlaylistFile loader;
    private volatile Playlist.PlaylistBuilder builder;
    private volatile boolean cancelled;
    private LocalBroadcastManager broadcastManager;

    /**
     * Static, so the playlist outlives this service instance; broadcasts carry only its id, and
     * the object itself is reachable through getCurrentPlaylist.
     */
    private static Playlist mPlaylist;
    static void setCurrentPlaylist(Playlist playlist) {
        mPlaylist = playlist;
    }
    static Playlist getCurrentPlaylist() {
        return mPlaylist;
    }

    /**
     * The in-memory status starts as UNKNOWN but is not persisted until the first setStatus call.
     */
    public Audio39385_PlaylistManager() {
        super("Audio39385_PlaylistManager");
        status = PlaylistStatus.UNKNOWN;
    }

    // Initialize the variables that do not depend on the passed intent.
    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // While status is SAVING, loader refers to the file object created by save, so it is left
        // untouched and the write is not marked cancelled.
        if (status != PlaylistStatus.SAVING) {
            if (loader != null && (loader.isPending() || loader.isRunning()))
                loader.state = Playlist.PlaylistFile.LoaderState.CANCELLED;
        }

        if (builder != null && (builder.isPending() || builder.isRunning()))
            builder.cancel();

        super.onDestroy();
    }

    /**
     * CANCEL is acted on here because this runs on the main thread as soon as the intent arrives,
     * rather than waiting in the worker queue behind the job it is meant to stop.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if ("com.dalvitix.dev10.englishaudiobiblecev.Audio39385.PlaylistManager.action.CANCEL".equals(action)) {
                cancelled = true;
                if (loader != null) {
                    loader.state = Playlist.PlaylistFile.LoaderState.CANCELLED;
                }
                if (builder != null) {
                    builder.cancel();
                }
                stopSelf();
            }
        }
        // The CANCEL intent is still queued to the worker, where onHandleIntent deliberately does
        // nothing with it.
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Intents are processed one at a time in arrival order, so an EXPAND or SAVE queued after a
     * LOAD sees the mPlaylist that LOAD set.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();

            if ("com.dalvitix.dev10.englishaudiobiblecev.Audio39385.PlaylistManager.action.LOAD".equals(action)) {
                setStatus(PlaylistStatus.LOADING);

                final String filename = intent.getStringExtra("com.dalvitix.dev10.englishaudiobiblecev.PlaylistManager.extra.FILENAME");
                // When the extra is absent the limit is one day, 86,400,000 ms; loadIntent always
                // sends 0, which disables the age check in load.
                final long maxAgeMs = intent.getLongExtra("com.dalvitix.dev10.englishaudiobiblecev.PlaylistManager.extra.MAX_AGE_MILLISECS",
                        // 24 hrs * 60 mins/hr * 60 secs/min * 1000 ms/sec = 1 day
                        24 * 60 * 60 * 1000);

                // A missing or empty name fails before any file access, and the error broadcast
                // then carries no filename extra.
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                Playlist playlist = load(filename, maxAgeMs);

                // Report an error instead of the result if load was cancelled
                if (cancelled ||
                        (loader != null && loader.isCancelled()) ||
                        (builder != null && builder.isCancelled())) {
                    // On cancellation load leaves the status at LOADING, so it is replaced here
                    // before the error broadcast reads it.
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                // Broadcast results
                if (playlist != null) {
                    Intent i = new Intent();
                    i.setAction("com.dalvitix.dev10.englishaudiobiblecev.Audio39385.PlaylistManager.broadcast.PLAYLIST_LOADED");
                    i.addCategory(Intent.CATEGORY_DEFAULT);
                    // mPlaylist is replaced before sending, so a receiver that calls
                    // getCurrentPlaylist sees the new playlist.
                    mPlaylist = playlist;
                    i.putExtra("com.dalvitix.dev10.englishaudiobiblecev.PlaylistManager.extra.FILENAME", filename);
                    i.putExtra("com.dalvitix.dev10.englishaudiobiblecev.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                    broadcastManager.sendBroadcast(i);
                } else {
                    Intent i = new Intent();
                    i.setAction("com.dalvitix.dev10.englishaudiobiblecev.Audio39385.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                    i.addCategory(Intent.CATEGORY_DEFAULT);
                    // The status extra lets receivers tell apart the null cases: STALE, NOT_FOUND,
                    // or ERROR_LOADING.
                    i.putExtra("com.dalvitix.dev10.englishaudiobiblecev.PlaylistManager.extra.STATUS", status.name());
                    i.putExtra("com.dalvitix.dev10.englishaudiobiblecev.PlaylistManager.extra.FILENAME", filename);
                    broadcastManager.sendBroadcast(i);
                }
            } else if ("com.dalvitix.dev10.englishaudiobiblecev.Audio39385.PlaylistManager.action.EXPAND".equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);

                Playlist playlist = null;
                final Playlist p = mPlaylist;
                if (p == null) {
                    // Nothing to expand
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                final String playlistId = p.id;
                // A missing extra leaves 0, which getStringArray cannot resolve and throws for, so
                // callers must supply all four ids.
                final int playlistFilesResId = intent.getIntExtra("com.dalvitix.dev10.englishaudiobiblecev.PlaylistManager.extra.FILES_RES_ID", 0);
                final int playlistTitlesResId = intent.getIntExtra("com.dalvitix.dev10.englishaudiobiblecev.PlaylistManager.extra.TITLES_RES_ID", 0);
                final int playlistDescsResId = intent.getIntExtra("com.dalvitix.dev10.englishaudiobiblecev.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                final int playlistTrackTypesResId = intent.getIntExtra("com.dalvitix.dev10.englishaudiobiblecev.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                // A null filename passes the empty-string test because "".equals(null) is false;
                // if saving is then requested, save rejects the null with ERROR_SAVING.
                final boolean saveAfterExpanding = !"".equals(intent.getStringExtra("com.dalvitix.dev10.englishaudiobiblecev.PlaylistManager.extra.FILENAME")) &&
                        intent.getBooleanExtra("com.dalvitix.dev10.englishaudiobiblecev.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
                final String playlistSaveFilename = intent.getStringExtra("com.dalvitix.dev10.englishaudiobiblecev.PlaylistManager.extra.FILENAME");

                Resources res = cancelled ? null : getResources();

                // The cancelled flag is only checked here, before building starts; cancellation
                // during building goes through builder.cancel() and is caught below.
                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                    return;
                }
                else if (res != null) {
                    // Stored in the field rather than a local so that onStartCommand and onDestroy
                    // can cancel an expansion that is already running.
                    this.builder = new Playlist.PlaylistBuilder(p.id, p.name);

                    // Expand playlist if builder instantiated
                    if (this.builder != null) {
                        String[] pArray = res.getStringArray(playlistFilesResId);
                        String[] titlesArray = res.getStringArray(playlistTitlesResId);
                        String[] descsArray = res.getStringArray(playlistDescsResId);
                        String[] trackTypesArray = res.getStringArray(playlistTrackTypesResId);
                        builder.name = p.name;
                        builder.ownerClassName = p.ownerClassName;
                        builder.ownerClassName = p.ownerClassName;
                        builder.version = p.version;
                        playlist = builder.addTracks(pArray, titlesArray, descsArray, trackTypesArray)
                                .build();
                    } // end expand playlist
                } // end if - resources available

                // Cancellation wins over a non-null result, so a playlist built after cancel was
                // requested is neither published nor saved.
                if (builder != null && builder.isCancelled()) {
                    // Expanding process was cancelled
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                }
                else if (playlist != null) {
                    // Expanding process was completed
                    setStatus(PlaylistStatus.EXPANDED);
                    // Told about the built result that replaces mPlaylist just below.
                    AudioService.onPlaylistExpanded(playlist);

                    // Broadcast results
                    Intent i = new Intent();
                    i.setAction("com.dalvitix.dev10.englishaudiobiblecev.Audio39385.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                    i.addCategory(Intent.CATEGORY_DEFAULT);
                    mPlaylist = playlist;
                    i.putExtra("com.dalvitix.dev10.englishaudiobiblecev.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                    broadcastManager.sendBroadcast(i);

                    // Saving runs after the EXPANDED broadcast, so the status moves on from
                    // EXPANDED to SAVING and then SAVED or ERROR_SAVING.
                    if (saveAfterExpanding) {
                        save(playlist, playlistSaveFilename);
                    }
                } else {
                    // Expanding process failed, not cancelled
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }
            } else if ("com.dalvitix.dev10.englishaudiobiblecev.Audio39385.PlaylistManager.action.SAVE".equals(action)) {
                setStatus(PlaylistStatus.SAVING);

                final Playlist playlist = mPlaylist;
                // Saves whatever mPlaylist holds; if nothing has been loaded or expanded yet, save
                // reports ERROR_SAVING.
                final String filename = intent.getStringExtra("com.dalvitix.dev10.englishaudiobiblecev.PlaylistManager.extra.FILENAME");
                save(playlist, filename);
            } else if ("com.dalvitix.dev10.englishaudiobiblecev.Audio39385.PlaylistManager.action.CANCEL".equals(action)) {
                // Cancel actions received via onStartCommand
            }
        }
    }

    // Load playlist, pass to AudioService, return for broadcast
    private Playlist load(String filename, long maxAgeMs) {
        Playlist playlist = null;
        long currentTime = 0;
        // Kept in the field so that a CANCEL arriving mid-read can mark this loader cancelled.
        loader = new Playlist.PlaylistFile();
        if (loader != null) {
            try {
                currentTime = System.currentTimeMillis();
                loader.load(this, filename);
                // A cancelled load sets no status here; onHandleIntent sees the loader is
                // cancelled and reports CANCELLED_LOADING.
                if (loader.isCancelled() || loader.isFailed()) {
                    // Process was cancelled or failed
                    if (loader.isFailed()) {
                        setStatus(PlaylistStatus.ERROR_LOADING);
                    }
                } else {
                    // Load process was completed
                    long age = (currentTime - loader.lastModified); // negative if clocks reset between cache and deserialize
                    // For example, a file written 30 minutes ago has an age of 1,800,000 ms, which
                    // is within the one-day default and counts as FRESH; a negative age is STALE
                    // unless maxAgeMs is 0 or less.
                    if (maxAgeMs <= 0 || (age >= 0 && age <= maxAgeMs)) {
                        playlist = loader.read(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService is told about the playlist here, before onHandleIntent sets
                        // mPlaylist and broadcasts.
                        AudioService.onPlaylistLoaded(playlist);
                    } else {
                        setStatus(PlaylistStatus.STALE);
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
     * Both save paths, SAVE and save after EXPAND, go through this check.
     */
    private void save(Playlist playlist, String filename) {
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }

        // Set again here because the expand path reaches save while the status is still EXPANDED.
        setStatus(PlaylistStatus.SAVING);

        // This replaces any loader left from an earlier LOAD, so later cancels and onDestroy see
        // the save's file object.
        loader = new Playlist.PlaylistFile(playlist);
        if (loader != null) {
            try {
                loader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);

                // Broadcast results
                Intent i = new Intent();
                i.setAction("com.dalvitix.dev10.englishaudiobiblecev.Audio39385.PlaylistManager.broadcast.PLAYLIST_SAVED");
                i.addCategory(Intent.CATEGORY_DEFAULT);
                i.putExtra("com.dalvitix.dev10.englishaudiobiblecev.PlaylistManager.extra.FILENAME", filename);
                broadcastManager.sendBroadcast(i);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_SAVING);
                broadcastError(filename, null);
            }
        }
    }

    /**
     * commit writes synchronously, so a getStatus call made right after this returns already sees
     * the new value.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;

        final SharedPreferences sP = getSharedPreferences("com.dalvitix.dev10.englishaudiobiblecev.Audio39385.PlaylistManager", 0);
        if (sP != null) {
            final SharedPreferences.Editor editor = sP.edit();
            if (editor != null) {
                editor.putString("STATUS", status.name());
                editor.commit();
            }
        }
    }

    /**
     * Reads the persisted value, not the instance field, so it works from any ContextWrapper
     * without a reference to the service; it returns UNKNOWN if nothing has been stored yet.
     */
    static PlaylistStatus getStatus(ContextWrapper c) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        final SharedPreferences sP = c.getSharedPreferences("com.dalvitix.dev10.englishaudiobiblecev.Audio39385.PlaylistManager", 0);
        if (sP != null && sP.contains("STATUS")) {
            // Enum valueOf throws IllegalArgumentException if the stored name does not match any
            // PlaylistStatus constant.
            status = PlaylistStatus.valueOf(
                    sP.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }

        return status;
    }

    static boolean isExpanding(ContextWrapper c) {
        return (getStatus(c) == PlaylistStatus.EXPANDING);
    }

    /**
     * These checks only compare the last persisted status, so they report a state that was set
     * even if no intent is running now.
     */
    static boolean isLoadingOrExpanding(ContextWrapper c) {
        PlaylistStatus status = getStatus(c);
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper c) {
        PlaylistStatus status = getStatus(c);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

    /**
     * Action and broadcast names start with this prefix; extra keys use a different prefix without
     * the Audio39385 part.
     */
    public static String getPrefix() {
        return "com.dalvitix.dev10.englishaudiobiblecev.Audio39385.PlaylistManager.";
    }

    /**
     * Max age 0 makes load accept the cached file whatever its age.
     */
    static Intent loadIntent(Context context, String filename) {
        final Intent intent = new Intent("com.dalvitix.dev10.englishaudiobiblecev.Audio39385.PlaylistManager.action.LOAD",
                null, context, Audio39385_PlaylistManager.class);
        intent.putExtra("com.dalvitix.dev10.englishaudiobiblecev.PlaylistManager.extra.FILENAME", filename);
        intent.putExtra("com.dalvitix.dev10.englishaudiobiblecev.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return intent;
    }

    /**
     * Reads the status field, so each caller sets the failure status first; the filename and id
     * extras are added only when they are non-null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent i = new Intent();
        i.setAction("com.dalvitix.dev10.englishaudiobiblecev.Audio39385.PlaylistManager.broadcast.ERROR");
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra("com.dalvitix.dev10.englishaudiobiblecev.PlaylistManager.extra.STATUS", status.name());
        if (filename != null) {
            i.putExtra("com.dalvitix.dev10.englishaudiobiblecev.PlaylistManager.extra.FILENAME", filename);
        }
        if (playlistId != null) {
            i.putExtra("com.dalvitix.dev10.englishaudiobiblecev.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        broadcastManager.sendBroadcast(i);
    }
}

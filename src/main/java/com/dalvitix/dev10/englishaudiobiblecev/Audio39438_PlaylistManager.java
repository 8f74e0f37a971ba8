/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * reports each outcome as a local broadcast and stores a status value in shared preferences. Load
 * reads a playlist file, checks its age and puts the result in the static currentPlaylist. Expand
 * rebuilds currentPlaylist with tracks from four string-array resources and can then save it, and
 * save writes currentPlaylist to a file. Cancel requests are handled on the main thread in
 * onStartCommand, which flags the shared loader and builder that the worker is using. Other
 * components read the stored status through the static readStatus helpers.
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

public class Audio39438_PlaylistManager extends IntentService {
    /**
     * Base for getPrefix.
     */
    private static final String PREFIX = "com.dalvitix.dev10.englishaudiobiblecev.Audio39438.";

    /**
     * Preference file holding the last status, so components outside this service can read it
     * through readStatus.
     */
    private static final String PREFS_NAME = "com.dalvitix.dev10.englishaudiobiblecev.Audio39438.PlaylistManager";
    private static final String STATUS = "STATUS";
    private static final String ACTION_CANCEL = "com.dalvitix.dev10.englishaudiobiblecev.Audio39438.PlaylistManager.action.CANCEL";
    private static final String ACTION_EXPAND = "com.dalvitix.dev10.englishaudiobiblecev.Audio39438.PlaylistManager.action.EXPAND";
    private static final String ACTION_LOAD = "com.dalvitix.dev10.englishaudiobiblecev.Audio39438.PlaylistManager.action.LOAD";
    private static final String ACTION_SAVE = "com.dalvitix.dev10.englishaudiobiblecev.Audio39438.PlaylistManager.action.SAVE";
    private static final String EXTRA_FILENAME = "com.dalvitix.dev10.englishaudiobiblecev.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_FILES_RES_ID = "com.dalvitix.dev10.englishaudiobiblecev.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.dalvitix.dev10.englishaudiobiblecev.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_PLAYLIST_ID = "com.dalvitix.dev10.englishaudiobiblecev.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.dalvitix.dev10.englishaudiobiblecev.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_STATUS = "com.dalvitix.dev10.englishaudiobiblecev.PlaylistManager.extra.STATUS";
    private static final String EXTRA_TITLES_RES_ID = "com.dalvitix.dev10.englishaudiobiblecev.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.dalvitix.dev10.englishaudiobiblecev.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.dalvitix.dev10.englishaudiobiblecev.PlaylistManager.extra.TRACK_TYPES_RES_ID";

    /**
     * Sent through LocalBroadcastManager, so only receivers registered in this app's process get
     * them.
     */
    private static final String PLAYLIST_LOADED = "com.dalvitix.dev10.englishaudiobiblecev.Audio39438.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String PLAYLIST_EXPANDED = "com.dalvitix.dev10.englishaudiobiblecev.Audio39438.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String PLAYLIST_SAVED = "com.dalvitix.dev10.englishaudiobiblecev.Audio39438.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String PLAYLIST_NOT_LOADED = "com.dalvitix.dev10.englishaudiobiblecev.Audio39438.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_ERROR = "com.dalvitix.dev10.englishaudiobiblecev.Audio39438.PlaylistManager.broadcast.ERROR";

    /**
     * Static, so it outlives each service instance. Load and expand replace it, while expand and
     * save read it, so expand and save depend on an earlier load or setCurrentPlaylist call.
     */
    private static Playlist currentPlaylist;

    private LocalBroadcastManager broadcastManager;
    /**
     * Volatile because onStartCommand and onDestroy run on the main thread while onHandleIntent
     * runs on the worker thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Used for both loading and saving; savePlaylist replaces it with a saver, which is why
     * onDestroy checks status before cancelling it.
     */
    private volatile Playlist.PlaylistFile loader;
    private volatile Playlist.PlaylistBuilder builder;
    /**
     * Only ever set to true, so after a cancel, any later load or expand this instance handles
     * ends as cancelled.
     */
    private volatile boolean cancelled;

    public Audio39438_PlaylistManager() {
        // Names the worker thread.
        super("Audio39438_PlaylistManager");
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
        // Set here so it is ready before onHandleIntent first runs.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Make sure the loader quits loading or saving
        if (status != PlaylistStatus.SAVING && loader != null && (loader.isRunning() || loader.isPending())) {
            loader.state = Playlist.PlaylistFile.LoaderState.CANCELLED;
        }
        // Make sure the builder quits expanding
        if (builder != null && (builder.isPending() || builder.isRunning())) {
            builder.cancel();
        }
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            // If user wants to cancel, clean up then stop self
            if (ACTION_CANCEL.equals(intent.getAction())) {
                cancelled = true;
                // Make sure the loader quits loading or saving
                if (loader != null) {
                    loader.state = Playlist.PlaylistFile.LoaderState.CANCELLED;
                }
                // Make sure the builder quits expanding
                if (builder != null) {
                    builder.cancel();
                }
                stopSelf();
            }
        }
        // The cancel intent is still queued by the superclass; onHandleIntent ignores it.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // The default of 86400000 ms is 24 × 60 × 60 × 1000, one day. createLoadIntent
                // passes 0, which turns the age check off.
                final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
                if (filename != null && !"".equals(filename)) {
                    final Playlist playlist = loadPlaylist(filename, maxAgeMillis);
                    // Checked after loading returns, since a cancel may have stopped the loader
                    // midway. The builder here is left over from an earlier expand in the same
                    // instance.
                    if (cancelled || (loader != null && loader.isCancelled())
                            || (builder != null && builder.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (playlist != null) {
                        if (playlist != null) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(PLAYLIST_LOADED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            currentPlaylist = playlist;
                            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            broadcastManager.sendBroadcast(broadcastIntent);
                        }
                    } else {
                        // A null playlist here means STALE, NOT_FOUND or ERROR_LOADING; the status
                        // extra tells receivers which one.
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(PLAYLIST_NOT_LOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                        broadcastManager.sendBroadcast(broadcastIntent);
                    }
                } else {
                    // Reached for a null or empty filename.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                final Playlist unexpandedPlaylist = currentPlaylist;
                if (unexpandedPlaylist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                String playlistId = unexpandedPlaylist.id;
                Playlist playlist = null;
                // Each id should name a string-array resource, because getStringArray throws
                // Resources.NotFoundException otherwise and nothing here catches it.
                final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // With a null filename, !"".equals(null) is true, so the save flag is honoured;
                // savePlaylist then rejects the null name and reports ERROR_SAVING.
                boolean saveAfterExpanding = !"".equals(filename)
                        ? intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false) : false;
                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                    return;
                } else if (unexpandedPlaylist != null) {
                    final Resources res = getResources();
                    if (res != null) {
                        // The constructor takes only id and name; the lines below copy the
                        // remaining metadata so the expanded playlist keeps the path, category and
                        // owner.
                        builder = new Playlist.PlaylistBuilder(unexpandedPlaylist.id,
                                unexpandedPlaylist.name);
                        if (builder != null) {
                            final String[] filenames = res.getStringArray(filesResId);
                            final String[] titles = res.getStringArray(titlesResId);
                            final String[] descriptions = res.getStringArray(descriptionsResId);
                            final String[] trackTypes = res.getStringArray(trackTypesResId);
                            builder.path = unexpandedPlaylist.path;
                            builder.path = unexpandedPlaylist.path;
                            builder.category = unexpandedPlaylist.category;
                            builder.id = unexpandedPlaylist.id;
                            builder.ownerClassName = unexpandedPlaylist.ownerClassName;
                            // The four arrays are passed together as per-track data.
                            playlist = builder.addTracks(filenames, titles, descriptions, trackTypes).build();
                        }
                    }
                }
                // The builder can be cancelled from the main thread while addTracks is running, so
                // this is checked before the result is used.
                if (builder != null && builder.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                } else if (playlist != null) {
                    // Tell AudioService that the playlist has been expanded.
                    setStatus(PlaylistStatus.EXPANDED);
                    // AudioService is given the built playlist.
                    AudioService.onPlaylistExpanded(playlist);
                    // Broadcast that it happened
                    if (playlist != null) {
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(PLAYLIST_EXPANDED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // Replaced so that a later ACTION_SAVE writes the expanded tracks.
                        currentPlaylist = playlist;
                        broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        broadcastManager.sendBroadcast(broadcastIntent);
                    }
                    // Saving moves the status on from EXPANDED to SAVING and then to SAVED or
                    // ERROR_SAVING.
                    if (saveAfterExpanding) {
                        savePlaylist(playlist, filename);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // Saves whatever currentPlaylist holds now; the intent supplies only the file
                // name.
                final Playlist playlist = currentPlaylist;
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(playlist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancellation is handled in onStartCommand
            }
        }
    }

    /**
     * Returns a playlist only when the file loads and is fresh enough. It returns null for a
     * stale, missing, failed or cancelled load, and the status records which of these happened.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        loader = new Playlist.PlaylistFile();
        Playlist cachedPlaylist = null;
        if (loader != null) {
            try {
                // Taken before loading, so the age is measured from when the request started.
                long now = System.currentTimeMillis();
                loader.load(this, filename);
                if (!loader.isCancelled() && !loader.isFailed()) {
                    long age = now - loader.lastModified;
                    // Example: with maxAgeMillis 86400000 and a file modified two days ago, age is
                    // 172800000, which is over the limit, so the status is STALE and null is
                    // returned. A negative age, meaning the file time is later than now, also
                    // counts as stale, and maxAgeMillis of 0 or less skips the check.
                    if (maxAgeMillis > 0 && (age < 0 || age > maxAgeMillis)) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        cachedPlaylist = loader.read(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService gets the playlist before onHandleIntent broadcasts
                        // PLAYLIST_LOADED.
                        AudioService.onPlaylistLoaded(cachedPlaylist);
                    }
                } else if (loader.isFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return cachedPlaylist;
    }

    private void savePlaylist(Playlist playlist, String filename) {
        // Success broadcasts PLAYLIST_SAVED and returns early. A null playlist, a null or empty
        // filename, or an IOException all fall through to the error at the end.
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            // Kept in the shared field while status is SAVING, so onDestroy does not cancel this
            // write.
            loader = new Playlist.PlaylistFile(playlist);
            if (loader != null) {
                try {
                    loader.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);

                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(PLAYLIST_SAVED);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                    broadcastManager.sendBroadcast(broadcastIntent);

                    return;
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * Updates the field and the preference. commit writes synchronously, so a readStatus call in
     * another component sees the new value as soon as this returns.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(STATUS, status.name());
                editor.commit();
            }
        }
    }

    /**
     * Returns UNKNOWN when no status has been stored. valueOf throws IllegalArgumentException if
     * the stored name matches no PlaylistStatus constant.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        final PlaylistStatus defaultStatus = PlaylistStatus.UNKNOWN;
        PlaylistStatus status = defaultStatus;
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (prefs != null) {
            if (prefs.contains(STATUS)) {
                status = PlaylistStatus.valueOf(prefs.getString(STATUS, defaultStatus.name()));
            }
        }
        return status;
    }

    static boolean isExpanding(ContextWrapper context) {
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }

    /**
     * True while work that will replace currentPlaylist is under way.
     */
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * True while a save or an expand, which may save, is under way.
     */
    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio39438_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // A max age of 0 makes loadPlaylist skip the age check, so the file is read whatever its
        // age.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Adds the status at the time of the call, so receivers can tell which kind of failure or
     * cancellation happened. The filename and playlist id are added only when they are not null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    public static String getPrefix() {
        // Matches the start of every action and broadcast name above, but not the extra keys,
        // which lack the Audio39438 segment.
        return PREFIX + "PlaylistManager.";
    }
}

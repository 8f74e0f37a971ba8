/*
 * Runs playlist work on a single background worker: loading a saved playlist file, expanding the
 * current playlist with track data from string-array resources, and saving a playlist to a file.
 * Each request arrives as an intent, is handled in arrival order, and ends with a local broadcast
 * of success or an ERROR carrying the last status. A static current playlist links the steps: load
 * and expand replace it, while expand and save read it. Each status change is also written to
 * private preferences, so other code can ask whether work is in progress through the static
 * helpers without a bound service. A cancel request is acted on at once on the main thread and
 * flags the running loader or builder.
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

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link IntentService} subclass that loads, expands and saves Playlists.
 */
public class Audio39389_PlaylistManager extends IntentService {
    /** Intent Actions */
    private static final String ACTION_PREFIX = "com.dalvitix.dev10.englishaudiobiblecev.Audio39389.PlaylistManager.";
    /**
     * Actions accepted by this service; CANCEL is the only one acted on in onStartCommand rather
     * than on the worker.
     */
    private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
    private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

    /** Preferences file holding the last status */
    private static final String PREFS_NAME = "com.dalvitix.dev10.englishaudiobiblecev.Audio39389.PlaylistManager";

    /** Broadcast Action */
    public static final String PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
    /**
     * PLAYLIST_NOT_LOADED means the load ran but gave no playlist, for example a stale or missing
     * file, unlike ERROR, which covers cancellation and bad input.
     */
    public static final String PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    public static final String PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
    public static final String PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
    public static final String ERROR = ACTION_PREFIX + "broadcast.ERROR";

    /** Broadcast Extras */
    private static final String EXTRA_PREFIX = "com.dalvitix.dev10.englishaudiobiblecev.PlaylistManager.";
    public static final String EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS";
    public static final String EXTRA_FILENAME = EXTRA_PREFIX + "extra.FILENAME";
    public static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "extra.TITLES_RES_ID";
    public static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "extra.FILES_RES_ID";

    /**
     * Used both by broadcasts, which carry the playlist id, and by load requests.
     */
    public static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID";
    /**
     * Read by a load; a value of zero or less turns off the staleness check.
     */
    public static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
    /**
     * Read by an expand; it is ignored when the file name extra is empty.
     */
    public static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";

    public static String getActionPrefix() { return ACTION_PREFIX; }

    /**
     * Created in onCreate, so it is only available once the service has been created; broadcasts
     * reach only receivers in this app's process.
     */
    private LocalBroadcastManager broadcaster;
    /**
     * Static so it outlives each service instance and can be read by other classes in the package
     * between requests.
     */
    private static Playlist currentPlaylist;
    static void setCurrentPlaylist(Playlist inCurrentPlaylist) { currentPlaylist = inCurrentPlaylist; }
    static Playlist getCurrentPlaylist() { return currentPlaylist; }

    // Internal Data Elements
    private volatile PlaylistFile playlistCache;
    /**
     * Volatile because the main thread reads it in onStartCommand and onDestroy while the worker
     * thread replaces it.
     */
    private volatile PlaylistBuilder playlistExpander;
    /**
     * Shown code only ever sets this to true, so after a cancel every later load and expand
     * handled by the same instance reports cancellation.
     */
    private volatile boolean cancelled;
    /**
     * Mirrors the value last written to preferences; error and not-loaded broadcasts copy its name
     * into EXTRA_STATUS.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;


    public Audio39389_PlaylistManager() {
        super("Audio39389_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();

        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // While saving, playlistCache holds the file being written, so it is left alone and the
        // save can finish.
        if (status != PlaylistStatus.SAVING && playlistCache != null && (playlistCache.isRunning() || playlistCache.isPending())) {
            playlistCache.state = PlaylistFile.LoaderState.CANCELLED;
        }
        if (playlistExpander != null && (playlistExpander.isRunning() || playlistExpander.isPending())) {
            playlistExpander.cancel();
        }
        super.onDestroy();
    }

    @Override
    public int onStartCommand(final Intent intent, int flags, int startId) {
        // IntentService queues intents for the worker one at a time, so a cancel is caught here on
        // the main thread instead of waiting behind the work it is meant to stop.
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (playlistCache != null) {
                    playlistCache.state = PlaylistFile.LoaderState.CANCELLED;
                }
                if (playlistExpander != null) {
                    playlistExpander.cancel();
                }
                // Stopping the service leads to onDestroy, which cancels any loader or builder
                // that is still pending.
                stopSelf();
            }
        }
        // The cancel intent is still passed on and queued, where onHandleIntent ignores it.
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Runs on the worker thread for each queued intent and blocks until the requested work is done.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // Status is set before validation, so readers see LOADING even for a request that
                // then fails.
                updateStatus(PlaylistStatus.LOADING);
                final String fileName = intent.getStringExtra(EXTRA_FILENAME);
                if (fileName != null && !"".equals(fileName)) {
                    // A missing extra gives one day, while createLoadIntent sends 0, which
                    // disables the check.
                    long maxAgeMilliSecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L); // one day
                    final Playlist playlist = loadPlaylist(fileName, maxAgeMilliSecs);
                    // Cancellation is checked after the load returns, so a playlist that was read
                    // is still discarded and reported as an error.
                    if (cancelled || (playlistCache != null && playlistCache.isCancelled()) || (playlistExpander != null && playlistExpander.isCancelled())) {
                        updateStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(fileName, null);
                    } else if (playlist != null) {
                        if (playlist != null) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(PLAYLIST_LOADED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            currentPlaylist = playlist;
                            broadcastIntent.putExtra(EXTRA_FILENAME, fileName);
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            broadcaster.sendBroadcast(broadcastIntent);
                        }
                    } else {
                        // Status here is whatever loadPlaylist left, for example STALE or
                        // NOT_FOUND; if the loader failed without throwing, it is still LOADING.
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(PLAYLIST_NOT_LOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                        broadcastIntent.putExtra(EXTRA_FILENAME, fileName);
                        broadcaster.sendBroadcast(broadcastIntent);
                    }
                } else {
                    // A null or empty file name ends here, and a null name leaves EXTRA_FILENAME
                    // off the error broadcast.
                    updateStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(fileName, null);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                updateStatus(PlaylistStatus.EXPANDING);
                // The static field is copied into a local once, so later writes to it do not
                // change this run.
                Playlist expandingPlaylist = currentPlaylist;
                if (expandingPlaylist != null) {
                    String expandingPlaylistId = expandingPlaylist.id;
                    // Each of the four ids must name a string-array resource, because
                    // getStringArray throws Resources.NotFoundException otherwise and nothing here
                    // catches it.
                    int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String fileName = intent.getStringExtra(EXTRA_FILENAME);
                    // An empty name turns saving off, but a null name gets past this test and
                    // later makes savePlaylist report ERROR_SAVING.
                    boolean saveAfterExpanding = !"".equals(fileName) ? intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false) : false;
                    Playlist expandedPlaylist = null;
                    // Checked before a builder is made, so a cancel that came in while this intent
                    // was queued stops the expand early.
                    if (cancelled) {
                        updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, expandingPlaylist.id);
                        return;
                    } else if (expandingPlaylist != null) {
                        Resources resources = getResources();
                        if (resources != null) {
                            playlistExpander = new PlaylistBuilder(expandingPlaylist.id, expandingPlaylist.name);
                            if (playlistExpander != null) {
                                String[] files = resources.getStringArray(filesResId);
                                String[] titles = resources.getStringArray(titlesResId);
                                String[] descriptions = resources.getStringArray(descriptionsResId);
                                String[] trackTypes = resources.getStringArray(trackTypesResId);
                                // The builder is given the source playlist's metadata, so the
                                // expanded playlist keeps the same name, author, description,
                                // artwork and owner.
                                playlistExpander.name = expandingPlaylist.name;
                                playlistExpander.author = expandingPlaylist.author;
                                playlistExpander.description = expandingPlaylist.description;
                                playlistExpander.artwork = expandingPlaylist.artwork;
                                playlistExpander.ownerClassName = expandingPlaylist.ownerClassName;
                                // The four arrays are passed in this order, as parallel lists of
                                // track data.
                                expandedPlaylist = playlistExpander.addTracks(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }
                    // A builder from an earlier expand can still be here, so the cancelled check
                    // can match either.
                    if ((playlistExpander != null && playlistExpander.isCancelled())) {
                        updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, expandingPlaylistId);
                    } else if (expandedPlaylist != null) {
                        updateStatus(PlaylistStatus.EXPANDED);
                        // The expanded playlist is passed here; receivers of the broadcast get the
                        // expanded id.
                        AudioService.onPlaylistExpanded(expandedPlaylist);
                        if (expandedPlaylist != null) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(PLAYLIST_EXPANDED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The static playlist is replaced just before sending, so receivers
                            // that call getCurrentPlaylist see the expanded one.
                            currentPlaylist = expandedPlaylist;
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                            broadcaster.sendBroadcast(broadcastIntent);
                        }
                        // Saving runs after the broadcast, so status goes EXPANDED, then SAVING,
                        // then SAVED or ERROR_SAVING.
                        if (saveAfterExpanding) {
                            savePlaylist(expandedPlaylist, fileName);
                        }
                    } else {
                        updateStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, expandingPlaylistId);
                    }
                } else {
                    // This branch is taken when no playlist has been loaded or expanded yet.
                    updateStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                updateStatus(PlaylistStatus.SAVING);
                final String fileName = intent.getStringExtra(EXTRA_FILENAME);
                // Intents are handled one after another, so this saves whatever an earlier queued
                // load or expand left in the static field; a null playlist or file name gives
                // ERROR_SAVING.
                savePlaylist(currentPlaylist, fileName);
            } else if (ACTION_CANCEL.equals(action)) {
                // This is handled in onStartCommand
            }
        }
    }

    /**
     * Load a playlist file.
     */
    private Playlist loadPlaylist(String fileName, long maxAgeMilliSecs) {
        Playlist loadedPlaylist = null;
        // Kept in a field, not a local, so onStartCommand and onDestroy can mark it cancelled from
        // the main thread while load runs.
        playlistCache = new PlaylistFile();
        if (playlistCache != null) {
            try {
                // The time is taken before loading, so a slow load does not count toward the
                // file's age.
                long now = System.currentTimeMillis();
                playlistCache.load(this, fileName);
                if (!playlistCache.isCancelled() && !playlistCache.isFailed()) {
                    long age = now - playlistCache.lastModified; // Age of the playlist in milliseconds
                    // With a one-day limit (86400000), a file modified 25 hours earlier has an age
                    // of 90000000, which is over the limit, so STALE is set and null is returned;
                    // a negative age, meaning a modification time in the future, is also stale.
                    if (maxAgeMilliSecs > 0 && (age < 0 || age > maxAgeMilliSecs)) {
                        updateStatus(PlaylistStatus.STALE);
                    } else {
                        loadedPlaylist = playlistCache.read(this);
                        updateStatus(PlaylistStatus.FRESH);
                        // AudioService is told only about fresh playlists, not stale, missing or
                        // failed ones.
                        AudioService.onPlaylistLoaded(loadedPlaylist);
                    }
                }
            } catch (FileNotFoundException e) {
                updateStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                updateStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return loadedPlaylist;
    }

    private void savePlaylist(Playlist playlist, String fileName) {
        if (playlist != null && fileName != null && !"".equals(fileName)) {
            updateStatus(PlaylistStatus.SAVING);
            // The save-side file replaces any loader in playlistCache, which is why onDestroy
            // checks for SAVING before cancelling it.
            playlistCache = new PlaylistFile(playlist);
            if (playlistCache == null) {
                return;
            }
            try {
                playlistCache.save(this, fileName);
                updateStatus(PlaylistStatus.SAVED);
                Intent broadcastIntent = new Intent();
                broadcastIntent.setAction(PLAYLIST_SAVED);
                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                broadcastIntent.putExtra(EXTRA_FILENAME, fileName);
                broadcaster.sendBroadcast(broadcastIntent);
                // A return here means each call sends exactly one broadcast, SAVED or ERROR.
                return;
            } catch (IOException e) {
                // An IOException falls through to the same error path as invalid arguments.
                e.printStackTrace();
            }
        }
        updateStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(fileName, null);
    }

    private void updateStatus(PlaylistStatus newStatus) {
        status = newStatus;
        // commit writes the change at once, so a readStatus call from elsewhere sees the new value
        // as soon as this returns; the value stays after the process ends, so it can still show a
        // status that was never finished.
        SharedPreferences preferences = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("STATUS", newStatus.name());
                editor.commit();
            }
        }
    }

    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences preferences = context.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (preferences != null) {
            String statusName = !preferences.contains("STATUS") ? PlaylistStatus.UNKNOWN.name() : preferences.getString("STATUS", PlaylistStatus.UNKNOWN.name());
            // valueOf throws IllegalArgumentException if the stored name is not a PlaylistStatus
            // constant.
            status = PlaylistStatus.valueOf(statusName);
        }
        return status;
    }

    static boolean isExpanding(ContextWrapper context) {
        // Reads the stored status, not the instance field, so it works without a running service.
        return (readStatus(context) == PlaylistStatus.EXPANDING);
    }

    /**
     * Both states mean that load or expand work is in progress.
     */
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = (readStatus(context));
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    /**
     * Both states mean that save or expand work is in progress.
     */
    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = (readStatus(context));
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio39389_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // Zero makes loadPlaylist skip the age check, so a playlist of any age loads.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L); // 0 = no age limit
        return intent;
    }

    private void broadcastError(String filename, String currentPlaylistId) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // Callers set the status just before this call, so the extra names the cause of the
        // failure.
        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if (currentPlaylistId != null) {
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, currentPlaylistId);
        }
        broadcaster.sendBroadcast(broadcastIntent);
    }
}

/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome through local broadcasts. Loading reads a named file through
 * Playlist.PlaylistFile and rejects it as stale when it is older than a maximum age. Expanding
 * rebuilds the current playlist with extra tracks from string-array resources through
 * Playlist.PlaylistBuilder, and can save the result afterwards. The loaded or expanded playlist is
 * kept in a static field so other components can read it after the service stops, and each step
 * records a PlaylistStatus both in memory and in private SharedPreferences, which the static query
 * methods read back. A cancel request is caught in onStartCommand on the main thread so it can
 * flag work already running on the worker thread.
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
public class Audio39386_PlaylistManager extends IntentService {

    // Some actions to perform
    private static final String ACTION_CANCEL = "com.dalvitix.dev10.englishaudiobiblecev.Audio39386.PlaylistManager.action.CANCEL";
    /**
     * Load, save and expand are dispatched in onHandleIntent; the cancel action above is acted on
     * in onStartCommand instead.
     */
    private static final String ACTION_LOAD = "com.dalvitix.dev10.englishaudiobiblecev.Audio39386.PlaylistManager.action.LOAD";
    private static final String ACTION_SAVE = "com.dalvitix.dev10.englishaudiobiblecev.Audio39386.PlaylistManager.action.SAVE";
    private static final String ACTION_EXPAND = "com.dalvitix.dev10.englishaudiobiblecev.Audio39386.PlaylistManager.action.EXPAND";

    // Action broadcasts
    private static final String BROADCAST_PLAYLIST_LOADED = "com.dalvitix.dev10.englishaudiobiblecev.Audio39386.PlaylistManager.broadcast.PLAYLIST_LOADED";
    /**
     * Every broadcast goes through the local broadcaster with the DEFAULT category added, so
     * receivers must register with LocalBroadcastManager.
     */
    private static final String BROADCAST_PLAYLIST_SAVED = "com.dalvitix.dev10.englishaudiobiblecev.Audio39386.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.dalvitix.dev10.englishaudiobiblecev.Audio39386.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = "com.dalvitix.dev10.englishaudiobiblecev.Audio39386.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_ERROR = "com.dalvitix.dev10.englishaudiobiblecev.Audio39386.PlaylistManager.broadcast.ERROR";

    /**
     * Extra keys use a shorter prefix than the actions, so they do not begin with
     * getActionPrefix().
     */
    private static final String EXTRA_FILENAME = "com.dalvitix.dev10.englishaudiobiblecev.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_STATUS = "com.dalvitix.dev10.englishaudiobiblecev.PlaylistManager.extra.STATUS";
    private static final String EXTRA_PLAYLIST_ID = "com.dalvitix.dev10.englishaudiobiblecev.PlaylistManager.extra.PLAYLIST_ID";
    /**
     * Maximum file age for a load, in milliseconds; zero or below turns the staleness check off.
     */
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.dalvitix.dev10.englishaudiobiblecev.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_FILES_RES_ID = "com.dalvitix.dev10.englishaudiobiblecev.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.dalvitix.dev10.englishaudiobiblecev.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.dalvitix.dev10.englishaudiobiblecev.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.dalvitix.dev10.englishaudiobiblecev.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    /**
     * The save flag is ignored when the filename extra is the empty string.
     */
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.dalvitix.dev10.englishaudiobiblecev.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /**
     * Set in onCreate, before any intent reaches onHandleIntent.
     */
    private LocalBroadcastManager broadcaster;
    /**
     * Static, so the playlist outlives this service instance, which IntentService stops once its
     * queue is empty.
     */
    private static Playlist currentPlaylist=null;
    /**
     * Holds the file object of the latest load or save; volatile because onStartCommand and
     * onDestroy touch it on the main thread while onHandleIntent uses it on the worker thread.
     */
    private volatile Playlist.PlaylistFile loader;
    private volatile Playlist.PlaylistBuilder expander;
    /**
     * In-memory copy of the last status; setStatus also persists it so other components can read
     * it.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set by a cancel request and checked after a load and before an expansion; it is only ever
     * set to true, so it holds for the rest of this instance.
     */
    private volatile boolean cancelled;

    public Audio39386_PlaylistManager() {
        super("Audio39386_PlaylistManager");
    }

    /**
     * Replaces the shared playlist directly, with no status change or broadcast.
     */
    static void setCurrentPlaylist(final Playlist curPlaylist) {
        currentPlaylist = curPlaylist;

    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {

        // expecting we should only lose the old playlist in memory if we are not currently saving it
        if (status != PlaylistStatus.SAVING) {
            // Saving reuses the loader field for its file object, so skipping this while SAVING
            // leaves an in-progress save running.
            if (loader != null && (loader.isRunning() || loader.isPending())) {
                loader.state = Playlist.PlaylistFile.LoaderState.CANCELLED;
            }
        }
        // The expander is cancelled whatever the status.
        if (expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Cancel is handled here because onStartCommand runs on the main thread at once, whereas
        // onHandleIntent would only see the cancel after the queued work before it had finished.
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (loader != null) {
                    loader.state = Playlist.PlaylistFile.LoaderState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                // stopSelf asks for the service to stop; onDestroy then cancels any loader or
                // expander still pending or running.
                stopSelf();

            }
        }

        // Every intent, the cancel one included, is still handed to IntentService, which queues it
        // for onHandleIntent; the cancel branch there does nothing.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                    final String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // Defaults to one day (86400000 ms) when the extra is absent; createLoadIntent
                    // passes 0 to skip the age check.
                    final long MAX_AGE_MILLISECS = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
                    // A null or empty name fails before any file object is created.
                    if (filename == null || "".equals(filename)) {
                        setStatus(PlaylistStatus.ERROR_LOADING);
                        broadcastError(filename, null);
                    } else {
                        Playlist playlist = loadPlaylist(filename, MAX_AGE_MILLISECS);
                        // Cancellation is checked after loadPlaylist returns, so a playlist read
                        // just before a cancel is discarded and currentPlaylist is left untouched.
                        if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                            setStatus(PlaylistStatus.CANCELLED_LOADING);
                            broadcastError(filename, null);
                        } else if (playlist == null) {
                            // With no cancel, a null playlist sends the status loadPlaylist left,
                            // such as STALE, NOT_FOUND or ERROR_LOADING, or still LOADING when the
                            // loader reports failure without throwing, so receivers can tell why.
                            final Intent notLoadedIntent = new Intent();
                            notLoadedIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                            notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            notLoadedIntent.putExtra(EXTRA_STATUS, status.name());
                            notLoadedIntent.putExtra(EXTRA_FILENAME, filename);
                            broadcaster.sendBroadcast(notLoadedIntent);
                        } else {
                            if (playlist != null) {
                                // prepare the playlist
                                final Intent loadedIntent = new Intent();
                                loadedIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                                loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                // The shared playlist is replaced before the broadcast goes out,
                                // so a receiver calling getCurrentPlaylist sees the new one.
                                currentPlaylist = playlist;
                                loadedIntent.putExtra(EXTRA_FILENAME, filename);
                                loadedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                                broadcaster.sendBroadcast(loadedIntent);
                            }
                        }
                    }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Read once into a local so a concurrent setCurrentPlaylist cannot change the
                // source partway through the expansion.
                final Playlist current = currentPlaylist;
                if (current == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                } else {
                    // Captured before expansion so error broadcasts carry the id of the playlist
                    // that was being expanded.
                    String id = current.id;
                    // Missing resource extras default to 0, which is never a valid resource id, so
                    // getStringArray would throw Resources.NotFoundException.
                    final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // With a null filename this is still true when the flag is set; savePlaylist
                    // then rejects the name with ERROR_SAVING.
                    final boolean saveExpanded = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    Playlist expandedPlaylist = null;

                    // A cancel that arrives while building is caught instead by the expander check
                    // after the build.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, current.id);
                        return;
                    } else if (current != null) {
                        Resources resources = getResources();
                        if (resources != null) {

                            // Assigned to the field before building so a cancel on the main thread
                            // can reach this builder.
                            expander = new Playlist.PlaylistBuilder(current.id, current.name);
                            if (expander != null) {
                                String[] files = null;
                                String[] titles = null;
                                String[] descriptions = null;
                                String[] trackTypes = null;


                                files = resources.getStringArray(filesResId);
                                titles = resources.getStringArray(titlesResId);
                                descriptions = resources.getStringArray(descriptionsResId);
                                trackTypes = resources.getStringArray(trackTypesResId);

                                // Existing tracks, modes and owner are copied in so the built
                                // playlist starts from the current one before addTracks adds the
                                // resource arrays.
                                expander.tracks = current.tracks;
                                expander.tracks = current.tracks;
                                expander.repeatMode = current.repeatMode;
                                expander.shuffleMode = current.shuffleMode;
                                expander.ownerClassName = current.ownerClassName;

                                // The four arrays are passed as fetched; their lengths are not
                                // compared here.
                                expandedPlaylist = expander.addTracks(files, titles, descriptions, trackTypes)
                                        .build();
                            }
                        }
                    }

                    // A cancelled builder wins over a built playlist, so the result is dropped and
                    // currentPlaylist keeps the unexpanded playlist.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, id);
                    } else if (expandedPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // Called with the expanded playlist, before currentPlaylist is replaced
                        // below.
                        AudioService.onPlaylistExpanded(expandedPlaylist);

                        if (expandedPlaylist != null) {
                            // prepare the playlist
                            final Intent expandedIntent = new Intent();
                            expandedIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            currentPlaylist = expandedPlaylist;
                            expandedIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                            broadcaster.sendBroadcast(expandedIntent);
                        }

                        // Saving runs synchronously after the EXPANDED broadcast, moving the
                        // status on to SAVING and then SAVED or ERROR_SAVING.
                        if (saveExpanded) {
                            savePlaylist(expandedPlaylist, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, id);
                    }
                }
            } else if (ACTION_SAVE.equals(action)) {
                // The status is set before savePlaylist validates its arguments; a null
                // currentPlaylist ends in ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
            } else if (ACTION_CANCEL.equals(action)) {
                // this is passed to onStartCommand to be handled.
            }
        }
    }

    private Playlist loadPlaylist(final String filename, final long MAX_AGE_MILLISECS) {
        // Stored in the field as well as the local so onStartCommand and onDestroy can mark it
        // cancelled while load runs.
        final Playlist.PlaylistFile loader = this.loader = new Playlist.PlaylistFile();
        Playlist playlist = null;
        if (loader != null) {
            try {
                // Time is taken before loading so the file age is measured from when the request
                // began.
                long curTime = System.currentTimeMillis();
                loader.load(this, filename);

                if (!loader.isCancelled() && !loader.isFailed()) {
                    // Example: with a limit of 86400000 and a file modified 90000000 ms before
                    // curTime, fileAge exceeds the limit, the status becomes STALE and null is
                    // returned; a negative age, from a modification time after curTime, is also
                    // stale.
                    long fileAge = (curTime - loader.lastModified);
                    if (MAX_AGE_MILLISECS > 0 && (fileAge < 0 || fileAge > MAX_AGE_MILLISECS)) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        // AudioService is told about the playlist here, before onHandleIntent
                        // checks for cancellation or replaces currentPlaylist.
                        playlist = loader.read(this);
                        setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(playlist);
                    }
                }
            } catch (FileNotFoundException e) {
                // Caught before IOException, of which it is a subclass, so a missing file is
                // reported as NOT_FOUND rather than ERROR_LOADING.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }

    /**
     * A null playlist or a null or empty name ends with ERROR_SAVING and an error broadcast; no
     * file is touched.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        } else {
            setStatus(PlaylistStatus.SAVING);
            // The loader field is reused for saving, which is why onDestroy leaves it alone while
            // SAVING.
            loader = new Playlist.PlaylistFile(playlist);
            if (loader == null) {
                return;
            }
            try {
                // SAVED and its broadcast follow only if save returns without an IOException.
                loader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                final Intent intent = new Intent();
                intent.setAction(BROADCAST_PLAYLIST_SAVED);
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                intent.putExtra(EXTRA_FILENAME, filename);
                broadcaster.sendBroadcast(intent);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_SAVING);
                broadcastError(filename, null);
            }
        }
    }

    /**
     * Each change is written with commit, which blocks until the value is stored, under the key
     * STATUS as the enum name.
     */
    private void setStatus(PlaylistStatus newStatus) {
        this.status = newStatus;
        final SharedPreferences prefs = getSharedPreferences("com.dalvitix.dev10.englishaudiobiblecev.Audio39386.PlaylistManager", MODE_PRIVATE);
        if (prefs != null) {
            final SharedPreferences.Editor prefEditor = prefs.edit();
            if (prefEditor != null) {
                prefEditor.putString("STATUS", newStatus.name());
                prefEditor.commit();
            }
        }
    }

    // just returns the status that was recorded in the service
    static PlaylistStatus getStatus(ContextWrapper context) {
        // Returns UNKNOWN when nothing has been stored; otherwise valueOf maps the stored name
        // back to its enum constant.
        PlaylistStatus returnStatus = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences("com.dalvitix.dev10.englishaudiobiblecev.Audio39386.PlaylistManager", Context.MODE_PRIVATE);
        if (prefs != null) {
            if (prefs.contains("STATUS")) {
                returnStatus = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
            }
        }
        return returnStatus;
    }

    static boolean isExpanding(ContextWrapper context) {
        return getStatus(context) == PlaylistStatus.EXPANDING;
    }

    /**
     * These helpers read the persisted status, so they report the last recorded step even after
     * the service has stopped; onDestroy records no status, so a stop partway through a step
     * leaves LOADING or EXPANDING stored.
     */
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        final PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        final PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    // ======================================================================
    // Static methods
    // ======================================================================
    // ****** Commands

    /**
     * Creates an intent for action Load of the given filename,
     * with no maximum age, so the file is never considered stale.
     *
     * @see IntentService
     */
    static Intent createLoadIntent(Context context, String filename) {
        // Built as an explicit intent for this service, to be passed to startService.
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio39386_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    // ****** Commands


    // ****** Actions

    public static String getActionPrefix() {
        // Matches the start of the action and broadcast strings, but not the extra keys.
        return "com.dalvitix.dev10.englishaudiobiblecev.Audio39386.PlaylistManager.";
    }

    // ****** Actions


    // ****** Broadcasts

    private void broadcastError(String filename, String id) {
        // EXTRA_STATUS carries the status set just before the call, which is how receivers tell
        // the kinds of failure apart; filename and id are added only when non-null.
        final Intent errorIntent = new Intent();
        errorIntent.setAction(BROADCAST_ERROR);
        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
        errorIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            errorIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if (id != null) {
            errorIntent.putExtra(EXTRA_PLAYLIST_ID, id);
        }
        broadcaster.sendBroadcast(errorIntent);
    }


    // ****** Broadcasts

}

/*
 * Runs playlist work on the IntentService worker thread: it loads a stored playlist from a file,
 * expands a basic playlist with tracks from string-array resources, and saves playlists. The
 * static currentPlaylist is the input for EXPAND and SAVE, and a successful load or expand
 * replaces it. Each step records a PlaylistStatus in a private SharedPreferences file, so the
 * static query helpers can read it from any context, and reports the outcome with local
 * broadcasts. A CANCEL request is seen in onStartCommand, outside the worker queue, and it stops
 * work through the volatile cancelled flag, loader and builder fields.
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

/*
 * Loads, expands and saves the playlist in the background and reports each step
 * through local broadcasts.
 */
public class Audio39394_PlaylistManager extends IntentService {

    /*
     * The actions handled by this Intent Service.
     */
    private static final String ACTION_LOAD = getActionPrefix() + "action.LOAD";
    /**
     * Action names share getActionPrefix(), so they can't clash with the broadcast names built
     * from the same prefix.
     */
    private static final String ACTION_EXPAND = getActionPrefix() + "action.EXPAND";
    private static final String ACTION_SAVE = getActionPrefix() + "action.SAVE";

    /**
     * A CANCEL request is acted on in onStartCommand before it is queued. It still reaches
     * onHandleIntent, where it does nothing.
     */
    private static final String ACTION_CANCEL = getActionPrefix() + "action.CANCEL";

    /**
     * Parameters required for Load
     */
    // The filename of the internal storage file
    static final String EXTRA_FILENAME = "com.dalvitix.dev10.englishaudiobiblecev.PlaylistManager.extra.FILENAME";
    // Maximum age of the stored playlist; zero or less skips the age check.
    static final String EXTRA_MAX_AGE_MILLISECS = "com.dalvitix.dev10.englishaudiobiblecev.PlaylistManager.extra.MAX_AGE_MILLISECS";

    // Resource ids of the string arrays used when expanding the playlist.
    static final String EXTRA_FILES_RES_ID = "com.dalvitix.dev10.englishaudiobiblecev.PlaylistManager.extra.FILES_RES_ID";
    /**
     * EXPAND reads these three ids and EXTRA_FILES_RES_ID with a default of 0, so a missing extra
     * gives id 0.
     */
    static final String EXTRA_TITLES_RES_ID = "com.dalvitix.dev10.englishaudiobiblecev.PlaylistManager.extra.TITLES_RES_ID";
    static final String EXTRA_DESCRIPTIONS_RES_ID = "com.dalvitix.dev10.englishaudiobiblecev.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    static final String EXTRA_TRACK_TYPES_RES_ID = "com.dalvitix.dev10.englishaudiobiblecev.PlaylistManager.extra.TRACK_TYPES_RES_ID";

    // Optionally, the expanded playlist can be saved to the file named by EXTRA_FILENAME
    static final String EXTRA_SAVE_AFTER_EXPANDING = "com.dalvitix.dev10.englishaudiobiblecev.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /**
     * Broadcasts that one will use when listening to the Intent messages broadcast
     */
    static final String BROADCAST_PLAYLIST_LOADED =
            getActionPrefix() + "broadcast.PLAYLIST_LOADED";
    /**
     * PLAYLIST_NOT_LOADED carries the status that explains why, such as STALE or NOT_FOUND. The
     * separate ERROR broadcast covers a bad filename or a cancelled load.
     */
    static final String BROADCAST_PLAYLIST_NOT_LOADED =
            getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
    static final String BROADCAST_PLAYLIST_EXPANDED =
            getActionPrefix() + "broadcast.PLAYLIST_EXPANDED";
    static final String BROADCAST_PLAYLIST_SAVED =
            getActionPrefix() + "broadcast.PLAYLIST_SAVED";
    static final String BROADCAST_ERROR =
            getActionPrefix() + "broadcast.ERROR";

    /**
     * Carried by the loaded, expanded and error broadcasts. Receivers get only the id and fetch
     * the playlist itself through getCurrentPlaylist.
     */
    private static final String EXTRA_PLAYLIST_ID = "com.dalvitix.dev10.englishaudiobiblecev.PlaylistManager.extra.PLAYLIST_ID";
    /**
     * Holds status.name() at the moment the not-loaded or error broadcast is sent.
     */
    private static final String EXTRA_RESULT = "com.dalvitix.dev10.englishaudiobiblecev.PlaylistManager.extra.STATUS";

    /**
     * Static, so it outlives each service instance and is shared with callers through the
     * accessors below.
     */
    private static Playlist currentPlaylist;

    // Default constructor
    public Audio39394_PlaylistManager() {
        // IntentService uses this name for its worker thread.
        super("Audio39394_PlaylistManager");
    }

    /**
     * Lets a caller supply the basic playlist before it sends EXPAND or SAVE, because both actions
     * read it from here and not from the intent.
     */
    static void setCurrentPlaylist(Playlist currentPlaylist) {
        Audio39394_PlaylistManager.currentPlaylist = currentPlaylist;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Set in onCreate. Every send helper needs onCreate to have run first.
     */
    private LocalBroadcastManager broadcastManager;

    // The Intent Service can be cancelled and these are used to determine how
    //   the IntentService responds.
    private volatile boolean cancelled;
    /**
     * Held in fields so onStartCommand and onDestroy, which run on the main thread, can reach work
     * in progress on the worker thread. savePlaylist reuses loader for the file being written.
     */
    private volatile Playlist.PlaylistFile loader;
    private volatile Playlist.PlaylistBuilder builder;

    @Override
    public void onCreate() {
        super.onCreate();

        // Used to send local broadcasts.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {

        // While a save is in progress, the loader is the file being written, so it is left alone
        // rather than marked CANCELLED.
        if (status != PlaylistStatus.SAVING) {
            // Cancel disk loading if in process
            if (loader != null && (loader.isRunning() || loader.isPending())) {
                // Cancels by writing the loader's state directly. loadPlaylist sees this through
                // isCancelled after load returns.
                loader.state = Playlist.PlaylistFile.LoaderState.CANCELLED;
            }
        }

        // Cancel the expanded playlist if we have one and it's parsing
        if (builder != null && (builder.isRunning() || builder.isPending())) {
            builder.cancel();
        }

        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();

            // Acts at once, on the caller's thread. Queued work would only see the cancel after
            // the current intent finishes.
            if (ACTION_CANCEL.equals(action)) {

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

        // Passes every intent on, including CANCEL, so IntentService can queue it and stop itself
        // once the queue is empty.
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
                final long maxAgeMillisecs =
                        intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);

                Playlist expandedPlaylist = null;

                // A null or empty filename ends the load with ERROR_LOADING. When the name is
                // null, the error broadcast has no filename extra.
                if (filename != null && !"".equals(filename)) {
                    expandedPlaylist = loadPlaylist(filename, maxAgeMillisecs);
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    sendError(filename, null);
                    return;
                }

                // Checked after the load, so a cancel that arrives mid-load reports
                // CANCELLED_LOADING even if a playlist was read. The builder check picks up a
                // builder left over from an earlier EXPAND.
                if (cancelled ||
                        (loader != null && loader.isCancelled()) ||
                        (builder != null && builder.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    sendError(filename, null);
                    return;
                }

                // loadPlaylist returns null for STALE, NOT_FOUND and ERROR_LOADING. The status set
                // there is put into the not-loaded broadcast.
                if (expandedPlaylist != null) {
                    sendPlaylistLoadedBroadcast(filename, expandedPlaylist);
                } else {
                    sendPlaylistNotLoadedBroadcast(filename);
                }

            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // EXPAND works on whatever playlist currentPlaylist holds at this moment. If it is
                // null, the action ends with ERROR_EXPANDING and an error broadcast with no
                // extras.
                Playlist basicPlaylist = currentPlaylist;
                String basicPlaylistId = null;

                if (basicPlaylist != null) {
                    basicPlaylistId = basicPlaylist.id;

                    final int filesResId =
                            intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResId =
                            intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResId =
                            intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId =
                            intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String filename =
                            intent.getStringExtra(EXTRA_FILENAME);
                    // A null filename passes the empty-string test here. savePlaylist then rejects
                    // it, so expanding succeeds but the save reports ERROR_SAVING.
                    final boolean saveAfterExpanding =
                            (!"".equals(filename)) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                    Playlist expandedPlaylist = null;

                    // Checks the cancel flag before any resources are read.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        sendError(null, basicPlaylist.id);
                        return;
                    } else if (basicPlaylist != null) {
                        final Resources resources = getResources();
                        if (resources != null) {
                            // The builder takes the basic playlist's id and name. The lines below
                            // copy its other fields and add tracks from the four resource arrays.
                            builder = new Playlist.PlaylistBuilder(
                                    basicPlaylist.id,
                                    basicPlaylist.name);
                            if (builder != null) {
                                final String[] files = resources.getStringArray(filesResId);
                                final String[] titles = resources.getStringArray(titlesResId);
                                final String[] descriptions = resources.getStringArray(descriptionsResId);
                                final String[] trackTypes = resources.getStringArray(trackTypesResId);

                                builder.path = basicPlaylist.path;
                                builder.author = basicPlaylist.author;
                                builder.description = basicPlaylist.description;
                                builder.artwork = basicPlaylist.artwork;
                                builder.ownerClassName = basicPlaylist.ownerClassName;
                                expandedPlaylist = builder
                                        .addTracks(files, titles, descriptions, trackTypes)
                                        .build();
                            }
                        }
                    }

                    // A cancel during build() is reported as CANCELLED_EXPANDING, even if build()
                    // returned a playlist.
                    if (builder != null && builder.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        sendError(null, basicPlaylistId);
                        return;
                    }

                    // Order on success: the status becomes EXPANDED, AudioService is told, then
                    // the broadcast replaces currentPlaylist. An optional save follows, which
                    // moves the status on to SAVING and then SAVED or ERROR_SAVING.
                    if (expandedPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        AudioService.onPlaylistExpanded(expandedPlaylist);
                        sendPlaylistExpandedBroadcast(expandedPlaylist);

                        if (saveAfterExpanding) {
                            savePlaylist(expandedPlaylist, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        sendError(null, basicPlaylistId);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    sendError(null, null);
                }

            } else if (ACTION_SAVE.equals(action)) {
                // Set before savePlaylist, so an onDestroy during the save leaves the loader
                // alone.
                setStatus(PlaylistStatus.SAVING);
                final Playlist expandedPlaylist = currentPlaylist;
                final String filename = intent.getStringExtra(EXTRA_FILENAME);

                savePlaylist(expandedPlaylist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancellation is handled in onStartCommand
            }
        }
    }

    /**
     * Returns a playlist only when the status ends as FRESH. It returns null when the file is
     * cancelled, failed, stale or missing. The time is taken before load(), so the age is measured
     * from the start of the request.
     */
    private Playlist loadPlaylist(final String filename, final long maxAgeMillisecs) {
        Playlist expandedPlaylist = null;

        loader = new Playlist.PlaylistFile();

        if (loader != null) {
            try {
                long currentTimeMillisecs = System.currentTimeMillis();

                loader.load(this, filename);

                if (!loader.isCancelled() && !loader.isFailed() ) {
                    // Make sure that the playlist is not too old
                    if (maxAgeMillisecs > 0) {
                        // Example: with maxAge 86400000 and a file modified 90000000 ms earlier,
                        // the age is over the limit, so the result is STALE and null. A negative
                        // age, from a modification time later than now, is also treated as STALE.
                        long ageInMillisecs = currentTimeMillisecs - loader.lastModified;
                        if (ageInMillisecs < 0 || ageInMillisecs > maxAgeMillisecs) {
                            setStatus(PlaylistStatus.STALE);
                        } else {
                            expandedPlaylist = loader.read(this);
                            setStatus(PlaylistStatus.FRESH);
                            // AudioService is notified here. currentPlaylist is only replaced
                            // later, in sendPlaylistLoadedBroadcast, after the caller's cancel
                            // check.
                            AudioService.onPlaylistLoaded(expandedPlaylist);
                        }
                    } else {
                        expandedPlaylist = loader.read(this);
                        setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(expandedPlaylist);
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

        return expandedPlaylist;
    }

    /**
     * Requires a playlist and a non-empty filename. Any failed check, or an IOException, falls
     * through to ERROR_SAVING and an error broadcast. Only a successful save returns early.
     */
    private void savePlaylist(final Playlist expandedPlaylist, final String filename) {
        if (expandedPlaylist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            // Wraps the playlist in a new PlaylistFile and replaces any loader from an earlier
            // load.
            loader = new Playlist.PlaylistFile(expandedPlaylist);
            if (loader == null)
            {
                return;
            }
            try {
                loader.save(this, filename);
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
        sendError(filename, null);
    }

    /**
     * Along with broadcasting, this sets currentPlaylist to the loaded playlist, so receivers can
     * fetch it by the id they are sent.
     */
    private void sendPlaylistLoadedBroadcast(final String filename, final Playlist expandedPlaylist) {
        if (expandedPlaylist != null) {
            Intent i = new Intent();
            i.setAction(BROADCAST_PLAYLIST_LOADED);
            i.addCategory(Intent.CATEGORY_DEFAULT);
            currentPlaylist = expandedPlaylist;
            i.putExtra(EXTRA_FILENAME, filename);
            i.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
            broadcastManager.sendBroadcast(i);
        }
    }

    /**
     * Carries the status name so receivers can tell a stale file from a missing or unreadable one.
     */
    private void sendPlaylistNotLoadedBroadcast(final String filename) {
        Intent i = new Intent();
        i.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra(EXTRA_RESULT, status.name());
        i.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(i);
    }

    /**
     * Like the loaded broadcast, this replaces currentPlaylist before announcing the id.
     */
    private void sendPlaylistExpandedBroadcast(final Playlist expandedPlaylist) {
        if (expandedPlaylist != null) {
            Intent i = new Intent();
            i.setAction(BROADCAST_PLAYLIST_EXPANDED);
            i.addCategory(Intent.CATEGORY_DEFAULT);
            currentPlaylist = expandedPlaylist;
            i.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
            broadcastManager.sendBroadcast(i);
        }
    }

    /**
     * Sends the current status name always. The filename and playlist id are added only when they
     * are not null.
     */
    private void sendError(final String filename, final String playlistId) {
        Intent i = new Intent();
        i.setAction(BROADCAST_ERROR);
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra(EXTRA_RESULT, status.name());
        if (filename != null) {
            i.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            i.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(i);
    }

    /**
     * Volatile because the worker thread writes it while onDestroy and onStartCommand read it on
     * the main thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        final SharedPreferences sharedPref =
                getSharedPreferences("com.dalvitix.dev10.englishaudiobiblecev.Audio39394.PlaylistManager", MODE_PRIVATE);
        if (sharedPref != null) {
            SharedPreferences.Editor editor = sharedPref.edit();
            if (editor != null) {
                editor.putString("STATUS", status.name());
                editor.commit();
            }
        }
    }

    /**
     * Returns UNKNOWN when no status has ever been stored. Otherwise it turns the stored name back
     * into the enum with valueOf.
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        final SharedPreferences sharedPref =
                context.getSharedPreferences("com.dalvitix.dev10.englishaudiobiblecev.Audio39394.PlaylistManager", MODE_PRIVATE);
        if (sharedPref != null && sharedPref.contains("STATUS")) {
            result = PlaylistStatus.valueOf(sharedPref.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return result;
    }

    static boolean isExpanding(ContextWrapper context) {
        return getStatus(context) == PlaylistStatus.EXPANDING;
    }

    /**
     * For example, this is true while a LOAD has not yet reached FRESH, STALE or an error status.
     */
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return (status == PlaylistStatus.LOADING ||
                status == PlaylistStatus.EXPANDING);
    }

    /**
     * This also covers a SAVE that begins right after an EXPAND when EXTRA_SAVE_AFTER_EXPANDING is
     * set.
     */
    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return (status == PlaylistStatus.SAVING ||
                status == PlaylistStatus.EXPANDING);
    }

    /**
     * Builds an explicit LOAD intent for this service. The max age of 0 makes loadPlaylist accept
     * the stored file however old it is.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(
                Audio39394_PlaylistManager.ACTION_LOAD,
                null,
                context,
                Audio39394_PlaylistManager.class);
        intent.putExtra(Audio39394_PlaylistManager.EXTRA_FILENAME, filename);
        intent.putExtra(Audio39394_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 0L);

        return intent;
    }

    /**
     * Prefix of the action and broadcast names used by this service.
     */
    public static String getActionPrefix() {
        // Called from static field initializers, so it must stay a static method with no
        // dependence on instance state.
        return "com.dalvitix.dev10.englishaudiobiblecev.Audio39394.PlaylistManager.";
    }
}

/*
 * Runs playlist load, expand and save requests one at a time on a background worker thread, and
 * reports each outcome as a local broadcast. A load reads a playlist file and keeps it only if it
 * is recent enough. An expand rebuilds the current playlist with tracks from four string-array
 * resources, and a save writes a playlist to a file. A successful load or expand becomes the
 * static current playlist, which other classes read and set through the package-level accessors.
 * Each step records its status in private shared preferences so the static status queries can see
 * it from any context. A cancel request acts at once on the main thread by flagging the file
 * loader and builder, which the worker checks once its load or build returns.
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
 * An {@link android.app.IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Audio39387_PlaylistManager
        extends IntentService
{
    /**
     * Builder for the current expand request. It is volatile because the worker creates it while
     * cancel handling and onDestroy, on the main thread, read and cancel it.
     */
    private volatile Playlist.PlaylistBuilder playlistExpander;
    /**
     * Loader or saver for the current request. The main thread may set its state to CANCELLED
     * while the worker is using it.
     */
    private volatile Playlist.PlaylistFile playlistFile;
    /**
     * Set by a cancel request on the main thread. The worker checks it after loading and before
     * expanding.
     */
    private volatile boolean cancelled;
    /**
     * In-memory copy of the status. setStatus also persists it, and sendError and the not-loaded
     * broadcast send its name.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Shared by all instances and by other classes through the accessors below. This class
     * replaces it after a successful load or expand, and other code can replace it through
     * setCurrentPlaylist.
     */
    private static Playlist currentPlaylist;
    private LocalBroadcastManager broadcaster;


    /**
     * Common prefix of the request and broadcast action strings below, for callers that build or
     * match them.
     */
    public static String getActionPrefix() {
        return "com.dalvitix.dev10.englishaudiobiblecev.Audio39387.PlaylistManager.";
    }

    /**
     * The name given here is used for the worker thread that runs onHandleIntent.
     */
    public Audio39387_PlaylistManager() {
        super("Audio39387_PlaylistManager");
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

        // Broadcasts go only to receivers in this process that are registered with the same
        // LocalBroadcastManager.
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A save in progress is left to finish. A pending or running load is marked cancelled, so
        // the worker treats it as cancelled when the load returns.
        if (status != PlaylistStatus.SAVING) {
            if (playlistFile != null && (playlistFile.isRunning() || playlistFile.isPending())) {
                playlistFile.state = Playlist.PlaylistFile.LoaderState.CANCELLED;
            }
        }

        // A pending or running expansion is cancelled, so the worker sees isCancelled after build
        // and reports CANCELLED_EXPANDING.
        if (playlistExpander != null) {
            if (playlistExpander.isPending() || playlistExpander.isRunning()) {
                playlistExpander.cancel();
            }
        }

        super.onDestroy();
    }


    /**
     * Runs on the main thread as each intent arrives, before the intent waits in the worker's
     * queue. This lets a cancel take effect while an earlier request is still being handled.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (playlistFile != null) {
                    playlistFile.state = Playlist.PlaylistFile.LoaderState.CANCELLED;
                }
                if (playlistExpander != null) {
                    playlistExpander.cancel();
                }
                // Asks the service to stop, and onDestroy then cancels anything still pending or
                // running.
                stopSelf();
            }
        }
        // Every intent, cancel included, is still queued for onHandleIntent, where a cancel does
        // nothing.
        return super.onStartCommand(intent, flags, startId);
    }


    /**
     * Called on the worker thread for one intent at a time, so requests never overlap. Each branch
     * sets a starting status, does the work and ends by broadcasting its outcome.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) return;

        final String action = intent.getAction();
        if (ACTION_LOAD.equals(action)) {
            setStatus(PlaylistStatus.LOADING);
            final String filename = intent.getStringExtra(EXTRA_FILENAME);
            // A missing max age defaults to 86400000 ms, which is 24 hours. createLoadIntent
            // passes 0, which turns the age check off.
            final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
                    86400000L);

            // An absent or empty filename fails before any file is opened.
            if (filename == null || "".equals(filename)) {
                setStatus(PlaylistStatus.ERROR_LOADING);
                sendError(filename, null);
                return;
            }

            Playlist playlist = loadPlaylist(filename, maxAgeMillis);

            // A cancel seen during loading wins over a loaded result: even if the file was read,
            // the outcome is CANCELLED_LOADING.
            if (cancelled || (playlistFile != null && playlistFile.isCancelled()) ||
                    (playlistExpander != null && playlistExpander.isCancelled())) {
                setStatus(PlaylistStatus.CANCELLED_LOADING);
                sendError(filename, null);
            }
            else if (playlist != null) {
                if (playlist != null) {
                    // Send broadcast about successful load of playlist
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(ACTION_PLAYLIST_LOADED);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // Stored before the broadcast, so a receiver calling getCurrentPlaylist
                    // already gets the new playlist.
                    currentPlaylist = playlist;
                    broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                    broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                    broadcaster.sendBroadcast(broadcastIntent);
                }
            }
            else {
                // Reached for STALE, NOT_FOUND or ERROR_LOADING, or for a failed loader that left
                // the status at LOADING. The status extra tells receivers which case applies.
                Intent broadcastIntent = new Intent();
                broadcastIntent.setAction(ACTION_PLAYLIST_NOT_LOADED);
                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                broadcaster.sendBroadcast(broadcastIntent);
            }
        }
        else if (ACTION_EXPAND.equals(action)) {
            setStatus(PlaylistStatus.EXPANDING);
            // Copied into a local so the rest of this branch works on one playlist even if
            // setCurrentPlaylist is called meanwhile.
            Playlist partialPlaylist = currentPlaylist;
            if (partialPlaylist == null) {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                sendError(null, null);
                return;
            }
            String partialPlaylistId = partialPlaylist.id;

            // A missing resource ID extra gives 0, which getStringArray rejects with
            // Resources.NotFoundException.
            final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
            final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
            final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
            final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
            final String filename = intent.getStringExtra(EXTRA_FILENAME);
            // Saving follows only when it is requested and the filename is not empty. A null
            // filename passes this test, and savePlaylist then reports ERROR_SAVING.
            final boolean saveAfterExpanding =
                    (!"".equals(filename)) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

            Playlist playlist = null;
            if (cancelled) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                sendError(null, partialPlaylist.id);
                return;
            }
            else if (partialPlaylist != null) {
                Resources resources = getResources();
                if (resources != null) {
                    // The builder takes the partial playlist's id and name here, and its
                    // description, path, category, version and owner class below, so the expanded
                    // playlist keeps those fields.
                    playlistExpander = new Playlist.PlaylistBuilder(
                            partialPlaylist.id,
                            partialPlaylist.name);

                    if (playlistExpander != null) {
                        String[] audioItemFiles = resources.getStringArray(filesResId);
                        String[] audioItemTitles = resources.getStringArray(titlesResId);
                        String[] audioItemDescriptions = resources.getStringArray(descriptionsResId);
                        String[] audioItemTrackTypes = resources.getStringArray(trackTypesResId);
                        Playlist.PlaylistBuilder expander = playlistExpander;
                        expander.description = partialPlaylist.description;
                        expander.path = partialPlaylist.path;
                        expander.category = partialPlaylist.category;
                        expander.version = partialPlaylist.version;
                        expander.ownerClassName = partialPlaylist.ownerClassName;
                        playlist = expander
                                .addTracks(
                                        audioItemFiles,
                                        audioItemTitles,
                                        audioItemDescriptions,
                                        audioItemTrackTypes)
                                .build();
                    }
                }
            }

            // Checked after build because onStartCommand or onDestroy may cancel the builder from
            // the main thread while it runs.
            if (playlistExpander != null && playlistExpander.isCancelled()) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                sendError(null, partialPlaylistId);
            }
            else if (playlist != null) {
                setStatus(PlaylistStatus.EXPANDED);
                // The service is told about the expanded playlist before currentPlaylist is
                // replaced below.
                AudioService.onPlaylistExpanded(playlist);

                if (playlist != null) {
                    // Send broadcast about successful expansion of playlist
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(ACTION_PLAYLIST_EXPANDED);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // Replaced before the broadcast, so receivers read the expanded playlist.
                    currentPlaylist = playlist;
                    broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                    broadcaster.sendBroadcast(broadcastIntent);
                }

                // Runs in the same worker call, so its SAVED or error broadcast follows the
                // expanded broadcast.
                if (saveAfterExpanding) {
                    savePlaylist(playlist, filename);
                }
            }
            else {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                sendError(null, partialPlaylistId);
            }
        }
        else if (ACTION_SAVE.equals(action)) {
            // Saves whichever playlist is current at this moment. A null current playlist or
            // filename gives ERROR_SAVING.
            setStatus(PlaylistStatus.SAVING);
            final String filename = intent.getStringExtra(EXTRA_FILENAME);
            savePlaylist(currentPlaylist, filename);
        }
        else if (ACTION_CANCEL.equals(action)) {
            // Cancelling is handled in onStartCommand
        }
    }

    /**
     * Returns the playlist only when the file loaded and is fresh enough. Otherwise it returns
     * null and leaves the status at STALE, NOT_FOUND or ERROR_LOADING, or still at LOADING when
     * the loader ended cancelled or failed. Example: with now at 1,000,000 and lastModified at
     * 900,000, the age is 100,000 ms, which counts as fresh under the default 86,400,000. A
     * lastModified later than now gives a negative age, which counts as STALE unless maxAgeMillis
     * is 0 or less.
     */
    private Playlist loadPlaylist(String filename, final long maxAgeMillis) {
        Playlist playlist = null;

        playlistFile = new Playlist.PlaylistFile();
        if (playlistFile == null) return null;
        try {
            // Taken before load, so the time spent loading does not add to the file's age.
            final long now = System.currentTimeMillis();

            playlistFile.load(this, filename);

            if (!playlistFile.isCancelled() && !playlistFile.isFailed()) {
                final long fileAgeMillis = now - playlistFile.lastModified;

                if (maxAgeMillis <= 0L || (fileAgeMillis >= 0 && fileAgeMillis <= maxAgeMillis)) {
                    playlist = playlistFile.read(this);
                    setStatus(PlaylistStatus.FRESH);
                    // AudioService is told as soon as the playlist is read, before the caller
                    // checks for cancellation or broadcasts.
                    AudioService.onPlaylistLoaded(playlist);
                }
                else {
                    setStatus(PlaylistStatus.STALE);
                }
            }
        }
        catch (FileNotFoundException e) {
            setStatus(PlaylistStatus.NOT_FOUND);
        }
        catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }
        return playlist;
    }

    /**
     * On success it sets SAVED and broadcasts the filename. On bad input or an IOException it sets
     * ERROR_SAVING and sends an error broadcast.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            sendError(filename, null);
            return;
        }

        setStatus(PlaylistStatus.SAVING);
        // Replacing playlistFile lets cancel handling and onDestroy reach the saver. onDestroy
        // leaves it alone while the status is SAVING.
        playlistFile = new Playlist.PlaylistFile(playlist);
        if (playlistFile != null) {
            try {
                playlistFile.save(this, filename);
                setStatus(PlaylistStatus.SAVED);

                Intent broadcastIntent = new Intent();
                broadcastIntent.setAction(ACTION_PLAYLIST_SAVED);
                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                broadcaster.sendBroadcast(broadcastIntent);
            }
            catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_SAVING);
                sendError(filename, null);
            }
        }
    }

    /**
     * commit writes synchronously, so the new status is stored before the worker goes on, and
     * getStatus in another component reads it.
     */
    private void setStatus(PlaylistStatus newStatus) {
        status = newStatus;
        // Save to the private preferences file
        SharedPreferences prefs = getSharedPreferences(KEY_PREFIX,
                Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(KEY_STATUS, newStatus.name());
                editor.commit();
            }
        }
    }

    /**
     * Reads the persisted status, so it works without a running service, and returns UNKNOWN if no
     * status was ever saved. A stored string that is not a PlaylistStatus name makes valueOf throw
     * IllegalArgumentException.
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences(KEY_PREFIX,
                Context.MODE_PRIVATE);
        if (prefs != null) {
            if (prefs.contains(KEY_STATUS)) {
                status = PlaylistStatus.valueOf(prefs.getString(KEY_STATUS,
                        PlaylistStatus.UNKNOWN.name()));
            }
        }
        return status;
    }


    /**
     * These checks read the persisted status, which keeps its last value until the next setStatus
     * call.
     */
    static boolean isExpanding(ContextWrapper context) {
        return getStatus(context) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.LOADING ||
                status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.SAVING ||
                status == PlaylistStatus.EXPANDING;
    }


    /**
     * Builds a load request with a max age of 0, so the file is read whatever its age.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null,
                context, Audio39387_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }


    /**
     * Carries the status set just before the call, plus the filename or partial playlist id only
     * when the caller has one.
     */
    private void sendError(String filename, String partialPlaylistId) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(ACTION_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if (partialPlaylistId != null) {
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, partialPlaylistId);
        }
        broadcaster.sendBroadcast(broadcastIntent);
    }



    /**
     * Name of the private preferences file that holds the status. It is package-visible so other
     * code can open the same file.
     */
    static final String KEY_PREFIX = "com.dalvitix.dev10.englishaudiobiblecev.Audio39387.PlaylistManager";

    private static final String KEY_STATUS = "STATUS";

    private static final String ACTION_LOAD = "com.dalvitix.dev10.englishaudiobiblecev.Audio39387.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND = "com.dalvitix.dev10.englishaudiobiblecev.Audio39387.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE = "com.dalvitix.dev10.englishaudiobiblecev.Audio39387.PlaylistManager.action.SAVE";
    private static final String ACTION_CANCEL = "com.dalvitix.dev10.englishaudiobiblecev.Audio39387.PlaylistManager.action.CANCEL";

    private static final String EXTRA_PREFIX = "com.dalvitix.dev10.englishaudiobiblecev.PlaylistManager.extra.";
    private static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
    private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
    private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
    private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
    private static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";

    /**
     * Every outcome intent adds CATEGORY_DEFAULT, so it matches only receiver filters that list
     * that category.
     */
    static final String ACTION_PLAYLIST_LOADED = "com.dalvitix.dev10.englishaudiobiblecev.Audio39387.PlaylistManager.broadcast.PLAYLIST_LOADED";
    static final String ACTION_PLAYLIST_NOT_LOADED = "com.dalvitix.dev10.englishaudiobiblecev.Audio39387.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    static final String ACTION_PLAYLIST_EXPANDED = "com.dalvitix.dev10.englishaudiobiblecev.Audio39387.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    static final String ACTION_PLAYLIST_SAVED = "com.dalvitix.dev10.englishaudiobiblecev.Audio39387.PlaylistManager.broadcast.PLAYLIST_SAVED";
    static final String ACTION_ERROR = "com.dalvitix.dev10.englishaudiobiblecev.Audio39387.PlaylistManager.broadcast.ERROR";
}

/*
 * Runs as an IntentService that loads, expands and saves a playlist on its worker thread and
 * reports each outcome as a local broadcast. LOAD reads a saved file through
 * Playlist.PlaylistFile, checks its age and makes the result the static current playlist. EXPAND
 * builds a new playlist from that current one plus tracks read from string-array resources, and
 * can then save it. SAVE writes the current playlist to a file. Each step records a PlaylistStatus
 * both in a field and in private shared preferences, so other components can poll it through the
 * static helpers. CANCEL is caught on the main thread in onStartCommand and marks the loader or
 * expander cancelled, which the worker thread checks after each step.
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

public class Audio39384_PlaylistManager extends IntentService {

    private LocalBroadcastManager localBroadcastManager;

    // The playlist loader. Also accessed from onStartCommand() and onDestroy() to cancel loading.
    private volatile Playlist.PlaylistFile playlistLoader;

    // The playlist expander. Also accessed from onStartCommand() and onDestroy() to cancel expanding.
    private volatile Playlist.PlaylistBuilder playlistExpander;

    // Whether a cancel action has been received.
    private volatile boolean cancelled;

    /**
     * Last status passed to setStatus; broadcastError and the PLAYLIST_NOT_LOADED broadcast copy
     * its name into the STATUS extra.
     */
    private volatile PlaylistStatus status;

    // The current playlist.
    private static Playlist currentPlaylist;

    /**
     * Static, so the playlist outlives this service instance, which an IntentService stops once
     * its queue is empty; LOAD, EXPAND and outside callers all replace it through here.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    static Playlist getCurrentPlaylist() {
        return Audio39384_PlaylistManager.currentPlaylist;
    }

    /**
     * The string names the worker thread; status stays UNKNOWN in memory only until the first
     * setStatus call writes a value to the preferences.
     */
    public Audio39384_PlaylistManager() {
        super("Audio39384_PlaylistManager");

        this.status = PlaylistStatus.UNKNOWN;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Used to post the result intents locally.
        this.localBroadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Cancel an ongoing load unless the playlist is being saved.
        if (this.status != PlaylistStatus.SAVING)
            if (this.playlistLoader != null && (this.playlistLoader.isPending() || this.playlistLoader.isRunning()))
                this.playlistLoader.state = Playlist.PlaylistFile.LoaderState.CANCELLED;

        // Cancel an ongoing expansion.
        if (this.playlistExpander != null && (this.playlistExpander.isPending() || this.playlistExpander.isRunning()))
            this.playlistExpander.cancel();

        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startID) {
        // The cancel action is handled here, since onHandleIntent() runs the queued intents one after another.
        if (intent != null) {
            final String action = intent.getAction();

            // Cancel only sets flags that the worker thread reads later; the load or expansion in
            // progress stops when its own loader or builder honours the cancelled state.
            if ("com.dalvitix.dev10.englishaudiobiblecev.Audio39384.PlaylistManager.action.CANCEL".equals(action)) {
                this.cancelled = true;

                if (this.playlistLoader != null)
                    this.playlistLoader.state = Playlist.PlaylistFile.LoaderState.CANCELLED;

                if (this.playlistExpander != null)
                    this.playlistExpander.cancel();

                // Asks the service to stop; onDestroy then cancels whatever loader or expander is
                // still pending or running.
                this.stopSelf();
            }
        }

        // The super call also queues this intent, CANCEL included, for onHandleIntent, whose
        // CANCEL branch does nothing.
        return super.onStartCommand(intent, flags, startID);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();

            if ("com.dalvitix.dev10.englishaudiobiblecev.Audio39384.PlaylistManager.action.LOAD".equals(action)) {
                this.setStatus(PlaylistStatus.LOADING);

                String fileName = intent.getStringExtra("com.dalvitix.dev10.englishaudiobiblecev.PlaylistManager.extra.FILENAME");
                // When the extra is absent the default is 86,400,000 ms, which is 24 hours;
                // createLoadIntent always passes 0 instead.
                final long maxAgeMilliSecs = intent.getLongExtra(
                        "com.dalvitix.dev10.englishaudiobiblecev.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);

                // A null name leaves the FILENAME extra out of the error broadcast, while an empty
                // name is sent as is.
                if (fileName == null || "".equals(fileName)) {
                    this.setStatus(PlaylistStatus.ERROR_LOADING);

                    this.broadcastError(fileName, null);
                    return;
                }

                Playlist playlist = this.loadPlaylist(fileName, maxAgeMilliSecs);

                // The cancel may have come from onStartCommand while loadPlaylist ran, so the
                // shared flag and both workers are all checked before any result is reported.
                if (this.cancelled || (this.playlistLoader != null && this.playlistLoader.isCancelled())
                        || (this.playlistExpander != null && this.playlistExpander.isCancelled())) {
                    this.setStatus(PlaylistStatus.CANCELLED_LOADING);

                    this.broadcastError(fileName, null);
                    return;
                }
                // A null playlist here carries the status that loadPlaylist left: NOT_FOUND, STALE
                // or ERROR_LOADING, or still LOADING when the loader reported failure.
                if (playlist == null) {
                    // No usable playlist: let the receivers decide what to do next.
                    Intent dispatcherIntent1 = new Intent();
                    dispatcherIntent1.setAction("com.dalvitix.dev10.englishaudiobiblecev.Audio39384.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                    dispatcherIntent1.addCategory(Intent.CATEGORY_DEFAULT);
                    dispatcherIntent1.putExtra("com.dalvitix.dev10.englishaudiobiblecev.PlaylistManager.extra.STATUS", this.status.name());
                    dispatcherIntent1.putExtra("com.dalvitix.dev10.englishaudiobiblecev.PlaylistManager.extra.FILENAME", fileName);
                    this.localBroadcastManager.sendBroadcast(dispatcherIntent1);

                    return;
                }

                if (playlist != null) {
                    // Let the listeners know that the playlist has been loaded.
                    Intent dispatcherIntent2 = new Intent();
                    dispatcherIntent2.setAction("com.dalvitix.dev10.englishaudiobiblecev.Audio39384.PlaylistManager.broadcast.PLAYLIST_LOADED");
                    dispatcherIntent2.addCategory(Intent.CATEGORY_DEFAULT);

                    // The current playlist is set before the broadcast goes out, so a receiver
                    // that calls getCurrentPlaylist sees the new one.
                    this.setCurrentPlaylist(playlist);

                    dispatcherIntent2.putExtra("com.dalvitix.dev10.englishaudiobiblecev.PlaylistManager.extra.FILENAME", fileName);
                    dispatcherIntent2.putExtra("com.dalvitix.dev10.englishaudiobiblecev.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                    this.localBroadcastManager.sendBroadcast(dispatcherIntent2);
                }

                return;
            } else if ("com.dalvitix.dev10.englishaudiobiblecev.Audio39384.PlaylistManager.action.EXPAND".equals(action)) {
                this.setStatus(PlaylistStatus.EXPANDING);

                // EXPAND works only on the static current playlist, so a successful LOAD or a
                // setCurrentPlaylist call must come first; otherwise the request ends as
                // ERROR_EXPANDING.
                Playlist playlist = Audio39384_PlaylistManager.getCurrentPlaylist();

                if (playlist == null) {
                    this.setStatus(PlaylistStatus.ERROR_EXPANDING);

                    this.broadcastError(null, null);
                    return;
                }

                String playlistId = playlist.id;

                // Each id must name a string-array resource, because getStringArray throws
                // Resources.NotFoundException for any other id, including the default 0.
                final int filesResId = intent.getIntExtra("com.dalvitix.dev10.englishaudiobiblecev.PlaylistManager.extra.FILES_RES_ID", 0);
                final int titlesResId = intent.getIntExtra("com.dalvitix.dev10.englishaudiobiblecev.PlaylistManager.extra.TITLES_RES_ID", 0);
                final int descriptionsResId = intent.getIntExtra(
                        "com.dalvitix.dev10.englishaudiobiblecev.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                final int trackTypesResId = intent.getIntExtra(
                        "com.dalvitix.dev10.englishaudiobiblecev.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);

                final String fileName = intent.getStringExtra("com.dalvitix.dev10.englishaudiobiblecev.PlaylistManager.extra.FILENAME");
                // A null file name still gives true here when the flag is set; savePlaylist then
                // rejects it and sends ERROR_SAVING after the expansion has succeeded.
                final boolean saveAfterExpanding = !"".equals(fileName)
                        && intent.getBooleanExtra("com.dalvitix.dev10.englishaudiobiblecev.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);

                Playlist expandedPlaylist;
                Resources resources = null;
                // A cancel that came before expanding ends the request here, so no second error
                // goes out.
                if (this.cancelled) {
                    // cancelled is only ever set to true in this class, so it also ends any later
                    // request that the same service instance handles.
                    this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);

                    this.broadcastError(null, playlist.id);
                    expandedPlaylist = null;
                    return;
                } else if (playlist == null || ((resources = this.getResources()) == null)) {
                    expandedPlaylist = null;
                } else {
                    // The builder is stored in the field, not a local, so onStartCommand and
                    // onDestroy can cancel it while addTracks and build run.
                    this.playlistExpander = new Playlist.PlaylistBuilder(playlist.id, playlist.name);

                    if (this.playlistExpander != null) {
                        String filePaths[] = resources.getStringArray(filesResId);

                        String titles[] = resources.getStringArray(titlesResId);

                        String descriptions[] = resources.getStringArray(descriptionsResId);

                        String trackTypes[] = resources.getStringArray(trackTypesResId);

                        // The builder is seeded with the current playlist's description, category,
                        // owner and track list, so build() starts from them before the resource
                        // tracks are added.
                        Playlist.PlaylistBuilder expander = this.playlistExpander;
                        expander.description = playlist.description;
                        expander.category = playlist.category;
                        expander.category = playlist.category;
                        expander.tracks = playlist.tracks;
                        expander.ownerClassName = playlist.ownerClassName;

                        expandedPlaylist = expander.addTracks(filePaths, titles, descriptions, trackTypes).build();
                    } else {
                        expandedPlaylist = null;
                    }
                }

                // Checked after build() returns, because a cancel from the main thread can arrive
                // at any point during the expansion.
                if (this.playlistExpander != null && this.playlistExpander.isCancelled()) {
                    this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);

                    this.broadcastError(null, playlistId);
                    return;
                }

                if (expandedPlaylist != null) {
                    this.setStatus(PlaylistStatus.EXPANDED);

                    // Receives the expanded playlist.
                    AudioService.onPlaylistExpanded(expandedPlaylist);

                    if (expandedPlaylist != null) {
                        // Let the listeners know that the playlist has been expanded.
                        Intent dispatcherIntent3 = new Intent();
                        dispatcherIntent3.setAction("com.dalvitix.dev10.englishaudiobiblecev.Audio39384.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                        dispatcherIntent3.addCategory(Intent.CATEGORY_DEFAULT);

                        this.setCurrentPlaylist(expandedPlaylist);

                        dispatcherIntent3.putExtra("com.dalvitix.dev10.englishaudiobiblecev.PlaylistManager.extra.PLAYLIST_ID",
                                expandedPlaylist.id);
                        this.localBroadcastManager.sendBroadcast(dispatcherIntent3);
                    }

                    // Save the expanded playlist to disk, if requested.
                    if (saveAfterExpanding) {
                        // Saving moves the status on to SAVING and then SAVED or ERROR_SAVING, so
                        // a poller that sees EXPANDED may soon see it change.
                        this.savePlaylist(expandedPlaylist, fileName);
                    }
                } else {
                    this.setStatus(PlaylistStatus.ERROR_EXPANDING);

                    this.broadcastError(null, playlistId);
                }

                return;
            } else if ("com.dalvitix.dev10.englishaudiobiblecev.Audio39384.PlaylistManager.action.SAVE".equals(action)) {
                // savePlaylist sets SAVING again after its argument checks, or sets ERROR_SAVING
                // when there is no current playlist or no file name.
                this.setStatus(PlaylistStatus.SAVING);

                Playlist playlist = Audio39384_PlaylistManager.getCurrentPlaylist();
                String fileName = intent.getStringExtra("com.dalvitix.dev10.englishaudiobiblecev.PlaylistManager.extra.FILENAME");

                this.savePlaylist(playlist, fileName);
                return;
            } else if ("com.dalvitix.dev10.englishaudiobiblecev.Audio39384.PlaylistManager.action.CANCEL".equals(action)) {
                // Already handled in onStartCommand().
                return;
            }
        }
    }

    /**
     * Loads the file into a new PlaylistFile kept in the field for cancelling, and returns the
     * parsed playlist only when it is fresh; in every other case it returns null and leaves the
     * reason in status. Example: with a 24-hour maximum and a file last changed 25 hours ago,
     * diffMillis is 90,000,000, which exceeds 86,400,000, so the status becomes STALE and read()
     * is never called.
     */
    private Playlist loadPlaylist(final String fileName, final long maxAgeMilliSecs) {
        this.playlistLoader = new Playlist.PlaylistFile();
        Playlist playlist = null;

        if (this.playlistLoader != null) {
            try {
                // The time is taken before load(), so the age is measured from when the request
                // started, not from when the file finished loading.
                final long curTime = System.currentTimeMillis();

                this.playlistLoader.load(this, fileName);

                if (this.playlistLoader.isCancelled()) {
                    return null;
                }

                if (this.playlistLoader.isFailed()) {
                    return null;
                }

                final long diffMillis = curTime - this.playlistLoader.lastModified;

                // A maximum age of 0 or less means the age is not checked.
                if (maxAgeMilliSecs > 0 && (diffMillis < 0 || diffMillis > maxAgeMilliSecs)) {
                    this.setStatus(PlaylistStatus.STALE);
                } else {
                    playlist = this.playlistLoader.read(this);

                    this.setStatus(PlaylistStatus.FRESH);

                    // AudioService is told about the loaded playlist here, before onHandleIntent
                    // makes it current and broadcasts PLAYLIST_LOADED.
                    AudioService.onPlaylistLoaded(playlist);
                }
            } catch (FileNotFoundException ex) {
                // There was no such playlist file.
                this.setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException ex) {
                ex.printStackTrace();

                this.setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }

    /**
     * Writes the playlist through a PlaylistFile and then broadcasts PLAYLIST_SAVED with the file
     * name, or ERROR_SAVING when an argument is missing or the write throws.
     */
    private void savePlaylist(final Playlist playlist, final String fileName) {
        if (playlist == null || fileName == null || "".equals(fileName)) {
            this.setStatus(PlaylistStatus.ERROR_SAVING);

            this.broadcastError(fileName, null);
            return;
        }

        this.setStatus(PlaylistStatus.SAVING);

        // The writer reuses the playlistLoader field, so onDestroy checks for the SAVING status to
        // keep this save from being marked cancelled.
        this.playlistLoader = new Playlist.PlaylistFile(playlist);

        if (this.playlistLoader == null) {
            return;
        }

        try {
            this.playlistLoader.save(this, fileName);

            this.setStatus(PlaylistStatus.SAVED);

            Intent dispatcherIntent = new Intent();
            dispatcherIntent.setAction("com.dalvitix.dev10.englishaudiobiblecev.Audio39384.PlaylistManager.broadcast.PLAYLIST_SAVED");
            dispatcherIntent.addCategory(Intent.CATEGORY_DEFAULT);
            dispatcherIntent.putExtra("com.dalvitix.dev10.englishaudiobiblecev.PlaylistManager.extra.FILENAME", fileName);
            this.localBroadcastManager.sendBroadcast(dispatcherIntent);
        } catch (IOException e) {
            e.printStackTrace();

            this.setStatus(PlaylistStatus.ERROR_SAVING);

            this.broadcastError(fileName, null);
        }
    }

    // Stores the status in the shared preferences so that it can be read from elsewhere.
    private void setStatus(PlaylistStatus status) {
        this.status = status;

        SharedPreferences preferences = this
                .getSharedPreferences("com.dalvitix.dev10.englishaudiobiblecev.Audio39384.PlaylistManager", MODE_PRIVATE);

        if (preferences != null) {
            SharedPreferences.Editor preferencesEditor = preferences.edit();

            if (preferencesEditor != null) {
                preferencesEditor.putString("STATUS", status.name());

                // commit() writes synchronously, so the status is stored before the next step runs
                // and a getStatus call from another component can already see it.
                preferencesEditor.commit();
            }
        }
    }

    /**
     * Returns the stored name converted back to the enum, or UNKNOWN when there are no preferences
     * or no STATUS key yet.
     */
    static PlaylistStatus getStatus(ContextWrapper wrapper) {
        PlaylistStatus defStatus = PlaylistStatus.UNKNOWN;

        SharedPreferences preferences = wrapper
                .getSharedPreferences("com.dalvitix.dev10.englishaudiobiblecev.Audio39384.PlaylistManager", MODE_PRIVATE);
        if (preferences == null)
            return defStatus;

        String status = preferences.contains("STATUS") ? preferences.getString("STATUS", defStatus.name()) : defStatus.name();
        // The stored string always comes from setStatus, so it is the name of a PlaylistStatus
        // constant.
        return PlaylistStatus.valueOf(status);
    }

    /**
     * These three helpers read the persisted status, so they answer from any component, even after
     * this service instance has been destroyed.
     */
    static boolean isExpanding(ContextWrapper wrapper) {
        PlaylistStatus status = getStatus(wrapper);

        return status == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper wrapper) {
        PlaylistStatus status = getStatus(wrapper);

        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper wrapper) {
        PlaylistStatus status = getStatus(wrapper);

        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * Builds an explicit LOAD intent for this service; its maximum age of 0 makes loadPlaylist
     * skip the staleness check.
     */
    static Intent createLoadIntent(Context context, String playlistSaveFileName) {
        Intent loadIntent = new Intent("com.dalvitix.dev10.englishaudiobiblecev.Audio39384.PlaylistManager.action.LOAD", null, context,
                Audio39384_PlaylistManager.class);
        loadIntent.putExtra("com.dalvitix.dev10.englishaudiobiblecev.PlaylistManager.extra.FILENAME", playlistSaveFileName);
        loadIntent.putExtra("com.dalvitix.dev10.englishaudiobiblecev.PlaylistManager.extra.MAX_AGE_MILLISECS", (long) 0); // No maximum age.
        return loadIntent;
    }

    /**
     * STATUS is always included; FILENAME and PLAYLIST_ID are added only when not null, so
     * receivers must allow for either being missing.
     */
    private void broadcastError(String fileName, String playlistId) {
        Intent errorIntent = new Intent();
        errorIntent.setAction("com.dalvitix.dev10.englishaudiobiblecev.Audio39384.PlaylistManager.broadcast.ERROR");
        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
        errorIntent.putExtra("com.dalvitix.dev10.englishaudiobiblecev.PlaylistManager.extra.STATUS", this.status.name());

        if (fileName != null) {
            errorIntent.putExtra("com.dalvitix.dev10.englishaudiobiblecev.PlaylistManager.extra.FILENAME", fileName);
        }
        if (playlistId != null) {
            errorIntent.putExtra("com.dalvitix.dev10.englishaudiobiblecev.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }

        this.localBroadcastManager.sendBroadcast(errorIntent);
    }

    /**
     * The prefix of every action and broadcast name used here; the extra keys use a different
     * prefix.
     */
    public static String getActionPrefix() {
        return "com.dalvitix.dev10.englishaudiobiblecev.Audio39384.PlaylistManager.";
    }

}

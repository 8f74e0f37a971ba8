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
 * An {@link android.app.IntentService} subclass for loading, expanding, saving, and tracking the progress of the
 * playlist.
 */
public class Audio39392_PlaylistManager extends IntentService {
    private LocalBroadcastManager broadcaster;
    /**
     * Written by the worker thread in onHandleIntent and read on the main thread in onStartCommand
     * and onDestroy, so it is volatile.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private volatile Playlist.PlaylistFile loader;
    private volatile Playlist.PlaylistBuilder builder;
    /**
     * Set on the main thread by CANCEL and read by the worker. Nothing shown resets it, so once
     * set it stays set for this service instance.
     */
    private volatile boolean cancelled;
    /**
     * Static, so the playlist outlives this service instance and is shared with every caller of
     * setPlaylist and getPlaylist.
     */
    private static Playlist currentPlaylist;

    /**
     * Set the playlist to use
     * @param playlist
     */
    static void setPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Get the current playlist
     * @return  the current playlist
     */
    static Playlist getPlaylist() {
        return currentPlaylist;
    }

    /** Construct an instance */
    public Audio39392_PlaylistManager() {
        super("Audio39392_PlaylistManager");
    }

    /** Standard lifecycle callback */
    @Override
    public void onCreate() {
        super.onCreate();
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    /** Standard lifecycle callback */
    @Override
    public void onDestroy() {
        // The loader field holds either a load or a save. A save in progress is left alone here,
        // and only a read or processing load is marked cancelled.
        if(status != PlaylistStatus.SAVING && loader != null) {
            if(loader.isRunning() || loader.isPending()) {
                loader.state = Playlist.PlaylistFile.LoaderState.CANCELLED;
            }
        }
        if(builder != null) {
            if(builder.isRunning() || builder.isPending()) {
                builder.cancel();
            }
        }
        super.onDestroy();
    }

    /**
     * Handle the CANCEL action from another thread by cancelling any in-progress operations and stopping the service.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // This runs on the main thread before the intent is queued, so CANCEL takes effect while
        // the worker is still busy. The CANCEL intent is still queued and later reaches
        // onHandleIntent, where it does nothing.
        if(intent != null) {
            final String action = intent.getAction();
            if(ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if(loader != null) {
                    loader.state = Playlist.PlaylistFile.LoaderState.CANCELLED;
                }
                if(builder != null) {
                    builder.cancel();
                }
                // Called without a start id, this stops the service even if other intents are
                // still queued behind the current one.
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Handle an intent
     * @param intent    an action or cancellation
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // The default is one day, 1000 * 60 * 60 * 24 = 86,400,000 ms. createLoadIntent
                // always passes 0, which turns the age check off.
                long fileMaxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 1000 * 60 * 60 * 24);
                // A null or empty filename never reaches the loader and is reported as
                // ERROR_LOADING.
                if (filename != null && !"".equals(filename)) {
                    Playlist playlist = loadPlaylist(filename, fileMaxAgeMillis);
                    // A cancel can arrive through the flag, the loader or the builder while
                    // loading runs, so all three are checked before any result is published.
                    if (cancelled || (loader != null && loader.isCancelled()) || (builder != null && builder.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else {
                        if(playlist != null) {
                            // Set the current reference
                            setPlaylist(playlist);
                            // Notify listener that the playlist has been finished loading (but not expanded yet)
                            if (playlist != null) {
                                Intent broadcastIntent = new Intent();
                                broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                                broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                                broadcaster.sendBroadcast(broadcastIntent);
                            }
                        } else {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The status tells listeners why nothing loaded, for example STALE,
                            // NOT_FOUND or ERROR_LOADING, as set by loadPlaylist.
                            broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                            broadcaster.sendBroadcast(broadcastIntent);
                        }
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                Playlist playlist = null;
                // Read the static reference once, so a setPlaylist call from elsewhere cannot swap
                // it out partway through the expansion.
                Playlist sourcePlaylist = currentPlaylist;
                String playlistId = null;
                if(sourcePlaylist != null) {
                    playlistId = sourcePlaylist.id;
                    // Each id defaults to 0. Resources.getStringArray throws
                    // Resources.NotFoundException for id 0, and nothing here catches it.
                    int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // A null filename passes the empty check, so saving may be requested anyway.
                    // savePlaylist then reports ERROR_SAVING for it.
                    boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    // A CANCEL that arrived before expansion starts skips the builder entirely.
                    if(cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, sourcePlaylist.id);
                        sourcePlaylist = null;
                        return;
                    }
                    if(sourcePlaylist != null) {
                        Resources resources = getResources();
                        if(resources != null) {
                            builder = new Playlist.PlaylistBuilder(sourcePlaylist.id, sourcePlaylist.name);
                            if(builder != null) {
                                String[] files = resources.getStringArray(filesResId);
                                String[] titles = resources.getStringArray(titlesResId);
                                String[] descriptions = resources.getStringArray(descriptionsResId);
                                String[] trackTypes = resources.getStringArray(trackTypesResId);
                                builder.author = sourcePlaylist.author;
                                builder.path = sourcePlaylist.path;
                                builder.author = sourcePlaylist.author;
                                builder.path = sourcePlaylist.path;
                                builder.ownerClassName = sourcePlaylist.ownerClassName;
                                playlist = builder.addTracks(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }
                    // A cancelled builder wins over any playlist it may still have returned.
                    if(builder != null && builder.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if(playlist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // This receives the expanded playlist built above.
                        AudioService.onPlaylistExpanded(playlist);
                        if(playlist != null) {
                            // Set the current reference
                            setPlaylist(playlist);
                            // Notify listener that the playlist has been expanded
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            broadcaster.sendBroadcast(broadcastIntent);
                        }
                        // Saving happens only after EXPANDED has been broadcast. The status then
                        // moves on to SAVING and ends as SAVED or ERROR_SAVING.
                        if(saveAfterExpanding) {
                            savePlaylist(playlist, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // A null current playlist or a missing filename ends in ERROR_SAVING and an error
                // broadcast.
                savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
            }  else if (ACTION_CANCEL.equals(action)) {
                // Do nothing, because the cancellation is handled in onStartCommand
            }
        }
    }

    /**
     * Load the specified playlist from file
     * @param filename  the name of the file to load
     * @param fileMaxAgeMillis  the maximum age of the file before it is considered stale
     * @return  the loaded playlist, or null on failure
     */
    private Playlist loadPlaylist(final String filename, final long fileMaxAgeMillis) {
        Playlist playlist = null;
        // Replacing the field lets onDestroy and CANCEL reach this particular load.
        loader = new Playlist.PlaylistFile();
        if(loader != null) {
            try {
                // Taken before loading, so the time the load itself takes is not counted toward
                // the file's age.
                final long now = System.currentTimeMillis();
                loader.load(this, filename);
                if(loader.isCancelled() || loader.isFailed()) {
                    // Nothing usable was read; leave the playlist null
                    if(loader.isFailed()) {
                        setStatus(PlaylistStatus.ERROR_LOADING);
                    }
                } else {
                    long ageMillis = now - loader.lastModified;
                    // A max age of 0 or less disables the check. A negative age means the
                    // timestamp lies in the future, and it also counts as stale. With a max of
                    // 86,400,000 ms, a file 90,000,000 ms old is STALE.
                    if(fileMaxAgeMillis > 0 && (ageMillis < 0 || ageMillis > fileMaxAgeMillis)) {
                        // Too old to use
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        // If we get here, the playlist file is probably good
                        playlist = loader.read(this);
                        setStatus(PlaylistStatus.FRESH);
                        // Notified only for a fresh playlist, never for a stale or failed one.
                        AudioService.onPlaylistLoaded(playlist);
                    }
                }
            } catch(FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch(IOException e) {
                // Only the file-not-found case gets its own status. Every other I/O failure
                // becomes ERROR_LOADING.
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Save the specified playlist to a file
     * @param playlist  the playlist to save
     * @param filename  the name of the file to save it to
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if(playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            // The save is held in the same field as a load, so onDestroy treats it as a save while
            // the status is SAVING.
            loader = new Playlist.PlaylistFile(playlist);
            if(loader != null) {
                try {
                    loader.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    // Notify listener that the playlist has been finished saving
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                    broadcaster.sendBroadcast(broadcastIntent);
                    // Only a successful save returns here. A bad argument or an IOException falls
                    // through to the error report below.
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
     * Set the current status
     * @param status
     */
    private void setStatus(final PlaylistStatus status) {
        this.status = status;
        // The status is persisted so that getStatus can read it from any ContextWrapper. commit()
        // writes synchronously, so a reader sees the new value once this returns.
        SharedPreferences prefs = getSharedPreferences("com.dalvitix.dev10.englishaudiobiblecev.Audio39392.PlaylistManager", Context.MODE_PRIVATE);
        if(prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if(editor != null) {
                editor.putString(STATUS, status.name());
                editor.commit();
            }
        }
    }

    /**
     * Get the current status
     * @param wrapper   a reference to the calling application
     * @return          the current playlist manager status
     */
    static PlaylistStatus getStatus(final ContextWrapper wrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = wrapper.getSharedPreferences("com.dalvitix.dev10.englishaudiobiblecev.Audio39392.PlaylistManager", Context.MODE_PRIVATE);
        if(prefs != null && prefs.contains(STATUS)) {
            // PlaylistStatus.valueOf throws IllegalArgumentException if the stored string is not a
            // constant name.
            status = PlaylistStatus.valueOf(prefs.getString(STATUS, PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    /**
     * Determine if the playlist is being expanded
     * @param wrapper   a reference to the calling application
     * @return          whether the playlist is being expanded
     */
    static boolean isExpanding(final ContextWrapper wrapper) {
        return (getStatus(wrapper) == PlaylistStatus.EXPANDING);
    }

    /**
     * Determine if the playlist is being loaded or expanded
     * @param wrapper   a reference to the calling application
     * @return          whether the playlist is being loaded or expanded
     */
    static boolean isLoadingOrExpanding(final ContextWrapper wrapper) {
        PlaylistStatus status = getStatus(wrapper);
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    /**
     * Determine if the playlist is being saved or expanded
     * @param wrapper   a reference to the calling application
     * @return          whether the playlist is being saved or expanded
     */
    static boolean isSavingOrExpanding(final ContextWrapper wrapper) {
        PlaylistStatus status = getStatus(wrapper);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

    /**
     * Create an intent for loading a playlist
     * @param from  the source application
     * @param filename  the filename of the playlist to load
     * @return  the intent
     */
    static Intent createLoadIntent(Context from, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, from, Audio39392_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // Zero disables the staleness check in loadPlaylist.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, (long)0);
        return intent;
    }

    /**
     * Notify listeners when any errors occur
     * @param filename      the file from which the playlist was loaded or to which it was being saved
     * @param playlistId    the playlist ID
     */
    private void broadcastError(String filename, String playlistId) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // The current status is included so listeners can tell which stage failed.
        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
        if(filename != null) {
            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if(playlistId != null) {
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcaster.sendBroadcast(broadcastIntent);
    }

    /**
     * Load a playlist and notify listeners when it has loaded/failed
     */
    public static final String ACTION_LOAD = "com.dalvitix.dev10.englishaudiobiblecev.Audio39392.PlaylistManager.action.LOAD";

    /**
     * Expand the current playlist, optionally save it, and notify listeners when it has been expanded/failed
     */
    public static final String ACTION_EXPAND = "com.dalvitix.dev10.englishaudiobiblecev.Audio39392.PlaylistManager.action.EXPAND";

    /**
     * Save the current playlist to a file and notify listeners when it has been saved/failed
     */
    public static final String ACTION_SAVE = "com.dalvitix.dev10.englishaudiobiblecev.Audio39392.PlaylistManager.action.SAVE";

    /**
     * Cancel any operations in progress
     */
    public static final String ACTION_CANCEL = "com.dalvitix.dev10.englishaudiobiblecev.Audio39392.PlaylistManager.action.CANCEL";

    /**
     * Notify listeners when an error is encountered
     */
    public static final String BROADCAST_ERROR = "com.dalvitix.dev10.englishaudiobiblecev.Audio39392.PlaylistManager.broadcast.ERROR";

    /**
     * Notify listeners when a playlist has loaded from file
     */
    public static final String BROADCAST_PLAYLIST_LOADED = "com.dalvitix.dev10.englishaudiobiblecev.Audio39392.PlaylistManager.broadcast.PLAYLIST_LOADED";

    /**
     * Notify listeners when no playlist could be loaded
     */
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.dalvitix.dev10.englishaudiobiblecev.Audio39392.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";

    /**
     * Notify listeners when a playlist has been expanded
     */
    public static final String BROADCAST_PLAYLIST_EXPANDED = "com.dalvitix.dev10.englishaudiobiblecev.Audio39392.PlaylistManager.broadcast.PLAYLIST_EXPANDED";

    /**
     * Notify listeners when a playlist has been saved to file
     */
    public static final String BROADCAST_PLAYLIST_SAVED = "com.dalvitix.dev10.englishaudiobiblecev.Audio39392.PlaylistManager.broadcast.PLAYLIST_SAVED";

    /**
     * (INT) The ID of the array resource with the track files
     */
    private static final String EXTRA_FILES_RES_ID = "com.dalvitix.dev10.englishaudiobiblecev.PlaylistManager.extra.FILES_RES_ID";

    /**
     * (INT) The ID of the array resource with the titles of the corresponding track files
     */
    private static final String EXTRA_TITLES_RES_ID = "com.dalvitix.dev10.englishaudiobiblecev.PlaylistManager.extra.TITLES_RES_ID";

    /**
     * (INT) The ID of the array resource with the descriptions of the corresponding track files
     */
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.dalvitix.dev10.englishaudiobiblecev.PlaylistManager.extra.DESCRIPTIONS_RES_ID";

    /**
     * (INT) The ID of the array resource with the track types of the track files
     */
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.dalvitix.dev10.englishaudiobiblecev.PlaylistManager.extra.TRACK_TYPES_RES_ID";

    /**
     * (LONG) The number of milliseconds before the file is considered too old
     */
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.dalvitix.dev10.englishaudiobiblecev.PlaylistManager.extra.MAX_AGE_MILLISECS";

    /**
     * (BOOLEAN) Whether or not to save the playlist after expanding it
     */
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.dalvitix.dev10.englishaudiobiblecev.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /**
     * (STRING) The name of the file from which the playlist should be read/to which it should be written
     */
    public static final String EXTRA_FILENAME = "com.dalvitix.dev10.englishaudiobiblecev.PlaylistManager.extra.FILENAME";

    /**
     * (STRING) The ID of the playlist
     */
    public static final String EXTRA_PLAYLIST_ID = "com.dalvitix.dev10.englishaudiobiblecev.PlaylistManager.extra.PLAYLIST_ID";

    /** (STRING) The current status (PlaylistStatus) */
    public static final String EXTRA_STATUS = "com.dalvitix.dev10.englishaudiobiblecev.PlaylistManager.extra.STATUS";

    /**
     * Preference key shared by setStatus and getStatus, and both must use the same preferences
     * file name.
     */
    private static final String STATUS = "STATUS";

    /** Gets the prefix for this component of the app */
    public static String getPrefix() {
        return "com.dalvitix.dev10.englishaudiobiblecev.Audio39392.PlaylistManager.";
    }
}

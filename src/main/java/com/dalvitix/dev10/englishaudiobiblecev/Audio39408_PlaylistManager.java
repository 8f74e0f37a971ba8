/*
 * Runs playlist jobs on the IntentService worker thread, one at a time: loading a playlist file,
 * expanding the in-memory playlist with tracks taken from string-array resources, and saving a
 * playlist to a file. Each job records its progress as a PlaylistStatus in a field and in shared
 * preferences, so other components can check it through the static getStatus helpers without
 * binding to the service. Results go out as local broadcasts for loaded, expanded, saved, not
 * loaded or error. A loaded or expanded playlist is kept in a static field, and EXPAND and SAVE
 * work on whatever that field holds, so a load or setCurrentPlaylist must come first. Cancel
 * requests are handled on the main thread in onStartCommand, which flags the loader or builder
 * that the worker thread checks.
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
 * a service on a separate handler thread: loading, expanding and saving playlists.
 */
public class Audio39408_PlaylistManager extends IntentService {
    
    
    //Private vars
    private static Playlist currentPlaylist;
    /**
     * Loader for the current load or save job; volatile because onStartCommand and onDestroy set
     * its state on the main thread while the worker thread is using it.
     */
    private volatile Playlist.PlaylistFile playlistLoader;
    /**
     * Builder for the current expand job, kept in a field so cancel() can reach it from the main
     * thread while build work runs.
     */
    private volatile Playlist.PlaylistBuilder playlistExpander;
    /**
     * Last status passed to setStatus; broadcastError sends its name and onDestroy reads it to
     * leave a running save alone.
     */
    private volatile PlaylistStatus status;
    /**
     * Set by a cancel request and not cleared anywhere in this class, so later LOAD requests
     * handled by the same service instance end as cancelled and later EXPAND requests stop before
     * building.
     */
    private volatile boolean cancelled = false;
    private LocalBroadcastManager broadcaster;
    
    
    //Constructor
    public Audio39408_PlaylistManager() {
        // The name is given to the worker thread that runs onHandleIntent.
        super("Audio39408_PlaylistManager");
        // Only the in-memory value starts as UNKNOWN; the status kept in preferences stays as last
        // written until setStatus runs.
        status = PlaylistStatus.UNKNOWN;
    }
    
    /**
     * The field is static, so the playlist outlives any single service instance within the
     * process.
     */
    static void setCurrentPlaylist(Playlist newCurrentPlaylist) {
        currentPlaylist = newCurrentPlaylist;
    }
    
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    
	/*
	 * Service Lifecycle
	 */

    @Override
    public void onCreate() {
        // The superclass must run first because it starts the worker thread that later calls
        // onHandleIntent.
        super.onCreate();

        //Initialize the broadcast manager
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    /**
     * onDestroy runs when the queue is empty or after stopSelf. It flags a pending or running load
     * as cancelled, but not while the status is SAVING, so a file being written is not cut off.
     */
    @Override
    public void onDestroy() {

        //Notify any running background task to cancel
        if (status != PlaylistStatus.SAVING &&
            playlistLoader != null &&
            (playlistLoader.isPending() || playlistLoader.isRunning())) {
                
            playlistLoader.state = Playlist.PlaylistFile.LoaderState.CANCELLED;
        }
        if (playlistExpander != null && (playlistExpander.isPending() || playlistExpander.isRunning())) {
            playlistExpander.cancel();
        }

        super.onDestroy();
    }

    /**
     * This runs on the main thread before the intent is queued, so a cancel takes effect while the
     * worker thread is still busy instead of waiting behind the job. The cancel intent is still
     * passed on and queued, and onHandleIntent ignores it.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                //Cancel the task
                cancelled = true;
                
                //Notify the running sub-task to abort processing
                if (playlistLoader != null) {
                    // Unlike onDestroy, a cancel request flags the loader even in the middle of a
                    // save.
                    playlistLoader.state = Playlist.PlaylistFile.LoaderState.CANCELLED;
                }
                if (playlistExpander != null) {
                    playlistExpander.cancel();
                }

                //Stop the service
                stopSelf();
            }
        }

        return super.onStartCommand(intent, flags, startId);
    }
    
    
	/*
	 * Command Implementation
	 */
	
    /**
     * Creates an intent that starts this service to load the given playlist file,
     * regardless of the file's age.
     *
     * @see IntentService
     */
    static Intent createLoadIntent(Context context, String filename) {
        // A max age of 0 turns off the age check in loadPlaylist; an intent without this extra
        // gets the default of 86400000 ms (24 hours).
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio39408_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE, 0L);
        return intent;
    }

    /**
     * Runs one queued intent at a time on the worker thread; each branch ends by setting a status
     * and sending at least one broadcast.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
    
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {

                //Set the current status
                setStatus(PlaylistStatus.LOADING);
            
                //Get parameters
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE, 86400000L);

                //Validate parameters
                if (filename == null || "".equals(filename)) {
                    // A missing or empty name fails before a loader is created, so the broadcast
                    // carries ERROR_LOADING and no filename.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                //Load the playlist
                Playlist playlist = loadPlaylist(filename, maxAge);

                //Broadcast the result unless the task was cancelled
                if (! cancelled && !(playlistLoader != null && playlistLoader.isCancelled()) && !(playlistExpander != null && playlistExpander.isCancelled())) {
                    // Reached only when neither the cancel flag, the loader nor the builder
                    // reports cancellation. A null playlist here means loadPlaylist already set
                    // the reason as STALE, NOT_FOUND or ERROR_LOADING.
                    if (playlist != null) {

                        //Notify the UI that the task completed successfully
                        if (playlist != null) {
                            Intent broadcast = new Intent();
                            broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            // The shared playlist is replaced before the broadcast, so a receiver
                            // calling getCurrentPlaylist sees the new one.
                            currentPlaylist = playlist;
                            broadcast.putExtra(EXTRA_FILENAME, filename);
                            broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            broadcaster.sendBroadcast(broadcast);
                        }
                        
                    } else {
                        //Notify the UI that the task FAILED
                        Intent broadcast = new Intent();
                        broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        // Gives receivers the reason, such as STALE when the file was too old.
                        broadcast.putExtra(EXTRA_STATUS, status.name());
                        broadcast.putExtra(EXTRA_FILENAME, filename);
                        broadcaster.sendBroadcast(broadcast);
                    }
                } else {
                    // A cancelled load leaves currentPlaylist unchanged, but AudioService may
                    // already have been told about the loaded playlist in loadPlaylist.
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                }
                
            } else if (ACTION_EXPAND.equals(action)) {

                //Set the current status
                setStatus(PlaylistStatus.EXPANDING);
            
                //Get the current in-memory playlist
                Playlist origPlaylist = currentPlaylist;
                // Expansion needs a playlist that was loaded or set beforehand.
                if (origPlaylist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                
                //Extract parameters
                String playlistId = origPlaylist.id;
                // All four resource ids are needed; a missing extra gives 0, which is passed
                // straight to getStringArray below.
                int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                boolean saveAfterExpanding = false;
                // A missing filename extra gives null, which passes this check; savePlaylist then
                // rejects it with ERROR_SAVING.
                if (! "".equals(filename)) {
                    saveAfterExpanding = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                }
            
                //Process the intent
                Playlist expandedPlaylist = null;
                // Catches a cancel that arrived before building started, so no builder is created.
                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, origPlaylist.id);
                    return;
                } else if (origPlaylist != null) {
                    //Get a reference to the Resources object
                    Resources res = getResources();
                    if (res != null) {
                        //Initialize the playlist builder (kept in a field so the job can be cancelled from another thread)
                        playlistExpander = new Playlist.PlaylistBuilder(origPlaylist.id, origPlaylist.name);
                        if (playlistExpander != null) {

                            //Fill the arrays
                            String[] files = res.getStringArray(filesResId);
                            String[] titles = res.getStringArray(titlesResId);
                            String[] descriptions = res.getStringArray(descriptionsResId);
                            String[] trackTypes = res.getStringArray(trackTypesResId);

                            //Carry the state of the original playlist over, then add the tracks
                            playlistExpander.tracks = origPlaylist.tracks;
                            playlistExpander.tracks = origPlaylist.tracks;
                            playlistExpander.tracks = origPlaylist.tracks;
                            playlistExpander.playerState = origPlaylist.playerState;
                            playlistExpander.ownerClassName = origPlaylist.ownerClassName;
                            expandedPlaylist = playlistExpander.addTracks(files, titles, descriptions, trackTypes)  //This returns the PlaylistBuilder
                                                                              .build();
                        }
                    }
                }

                //Check if this task has been cancelled externally
                if (playlistExpander != null && playlistExpander.isCancelled()) {
                    // Checked after building because cancel() can be called during addTracks or
                    // build. The result of a cancelled build is dropped and currentPlaylist keeps
                    // the original.
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                    
                } else if (expandedPlaylist != null) {
                    // AudioService gets the expanded playlist before the UI broadcast and before
                    // currentPlaylist is replaced.
                    setStatus(PlaylistStatus.EXPANDED);

                    // Receives the expanded playlist.
                    AudioService.onPlaylistExpanded(expandedPlaylist);
                    
                    //Notify the UI that the task completed successfully
                    if (expandedPlaylist != null) {
                        Intent broadcast = new Intent();
                        broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        currentPlaylist = expandedPlaylist;
                        broadcast.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                        broadcaster.sendBroadcast(broadcast);
                    }

                    //Save the playlist
                    if (saveAfterExpanding) {
                        // Runs on the same worker thread right after the expand, so the status
                        // moves from EXPANDED to SAVING to SAVED or ERROR_SAVING and a second
                        // broadcast follows.
                        savePlaylist(expandedPlaylist, filename);
                    }
                    
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }
                
            } else if (ACTION_SAVE.equals(action)) {

                //Set the current status
                setStatus(PlaylistStatus.SAVING);
            
                //Get parameters
                Playlist playlist = currentPlaylist;
                // Saves whatever currentPlaylist holds when this intent is handled, not when it
                // was queued, so an earlier queued load or expand can change it.
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                
                //Save the playlist
                savePlaylist(playlist, filename);
                                
            } else if (ACTION_CANCEL.equals(action)) {
                //Do nothing

            }
        }
    }


	/*
	 * Helper Methods
	 */

    private Playlist loadPlaylist(String filename, long maxAge) {
        
        //Guard: Validate the loader
        playlistLoader = new Playlist.PlaylistFile();
        // A new loader for each call, stored in the field before load so a cancel request can
        // reach it during the read.
        if (playlistLoader == null) {
            return null;
        }
        
        Playlist playlist = null;
        try {

            //Load the playlist
            long loadedAt = System.currentTimeMillis();
            // Failure and cancellation are reported through the loader's state, checked just
            // below, rather than by a return value.
            playlistLoader.load(this, filename);
            
            //Validate the playlist
            if (playlistLoader.isCancelled() || playlistLoader.isFailed()) {
                return null;
            }
            
            //Check file age (if appropriate)
            if (maxAge > 0) {
                // The start time is taken before load. Example: with maxAge 86400000 and a file
                // last changed 25 hours before, the age is 90000000, which is larger, so the
                // status becomes STALE. A negative age, a file time ahead of the clock, is also
                // stale.
                long erad = loadedAt - playlistLoader.lastModified; //Age of the loaded file
                if (erad < 0 || erad > maxAge) {
                    setStatus(PlaylistStatus.STALE);
                    return null;
                }
            }
            
            //Build the playlist from the loaded file
            playlist = playlistLoader.read(this);
            
            //Signal success
            setStatus(PlaylistStatus.FRESH);
            
            // AudioService is told here, on the worker thread, even if a cancel arrives afterwards
            // and onHandleIntent skips the loaded broadcast.
            AudioService.onPlaylistLoaded(playlist);
            
        } catch (FileNotFoundException e) {
            // Caught before IOException because FileNotFoundException is a subclass of it; a
            // missing file gets its own status.
            setStatus(PlaylistStatus.NOT_FOUND);
            playlist = null;
        } catch (IOException e) {
            e.printStackTrace();
            
            setStatus(PlaylistStatus.ERROR_LOADING);
            playlist = null;
        }
        
        return playlist;
    }
    
    /**
     * Shared by SAVE requests and by save-after-expanding. The loader field is reused for the save
     * so cancel requests and onDestroy can see it.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        
        //Guard: Validate the playlist
        if (playlist == null) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }

        //Guard: Validate the filename
        if (filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }

        //Update the state
        setStatus(PlaylistStatus.SAVING);
        
        //Initialize the playlist loader with the supplied Playlist object
        playlistLoader = new Playlist.PlaylistFile(playlist);
        if (playlistLoader == null) {
            return;
        }
        
        try {
        
            //Actually save the playlist to persistent storage
            playlistLoader.save(this, filename);
            
            //Update the state
            setStatus(PlaylistStatus.SAVED);
            
            //Inform the user of the new status
            Intent broadcast = new Intent();
            broadcast.setAction(BROADCAST_PLAYLIST_SAVED);
            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
            broadcast.putExtra(EXTRA_FILENAME, filename);
            broadcaster.sendBroadcast(broadcast);
            
        } catch (IOException e) {
            e.printStackTrace();
        
            //Update the state
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        
        }
        
    }

    /**
     * commit() blocks the worker thread until the value is written, so a component calling
     * getStatus after receiving the broadcast reads the same status that was broadcast.
     */
    private void setStatus(PlaylistStatus newStatus) {
        status = newStatus;
        
        //Persist the current status so other components can read it
        SharedPreferences settings = getSharedPreferences(PREFERENCES_NAME, 0);  //Returns the preference object with the associated name
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();  //Obtain object for editing values
            if (editor != null) {
                editor.putString(PREFERENCES_STATUS, newStatus.name());
                editor.commit();  //Writes the modified values synchronously
            }
        }
        
    }

    /**
     * Reads the persisted status from any context, so callers need no reference to the service. A
     * missing key gives UNKNOWN; a stored string that is not a PlaylistStatus name makes valueOf
     * throw IllegalArgumentException.
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences settings = context.getSharedPreferences(PREFERENCES_NAME, 0);  //Returns the preference object with the associated name
        if (settings != null) {
            if (settings.contains(PREFERENCES_STATUS)) {
                // The default passed to getString is unused here because contains() was checked
                // first.
                status = PlaylistStatus.valueOf(settings.getString(PREFERENCES_STATUS, PlaylistStatus.UNKNOWN.name()));
            }
        }
        return status;
    }

    /**
     * Based on the persisted status, which stays EXPANDING if the process stops before a later
     * status is written.
     */
    static boolean isExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return (status == PlaylistStatus.EXPANDING);
    }

    /**
     * True while a load or expand is in progress, going by the last persisted status.
     */
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    /**
     * True while a save or expand is in progress; an expand with save-after-expanding passes
     * through both.
     */
    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

    /**
     * Uses the status field for the reason, so setStatus must be called first. A null filename or
     * playlist id is left out of the broadcast.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent broadcast = new Intent();
        broadcast.setAction(BROADCAST_ERROR);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            broadcast.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcaster.sendBroadcast(broadcast);
    }


    /**
     * Exposes the prefix that the action and broadcast names begin with.
     */
    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    
	/*
	 * Shared Constants
	 */
	
    // Actions this IntentService can perform
    public static final String ACTION_LOAD = "com.dalvitix.dev10.englishaudiobiblecev.Audio39408.PlaylistManager.action.LOAD";
    /**
     * Intents sent to the service must use these exact strings, since onHandleIntent compares them
     * with equals.
     */
    public static final String ACTION_EXPAND = "com.dalvitix.dev10.englishaudiobiblecev.Audio39408.PlaylistManager.action.EXPAND";
    public static final String ACTION_SAVE = "com.dalvitix.dev10.englishaudiobiblecev.Audio39408.PlaylistManager.action.SAVE";
    public static final String ACTION_CANCEL = "com.dalvitix.dev10.englishaudiobiblecev.Audio39408.PlaylistManager.action.CANCEL";

    /**
     * Extra keys use a different prefix from ACTION_PREFIX, so they do not begin with it.
     */
    public static final String EXTRA_FILENAME = "com.dalvitix.dev10.englishaudiobiblecev.PlaylistManager.extra.FILENAME";
    public static final String EXTRA_MAX_AGE = "com.dalvitix.dev10.englishaudiobiblecev.PlaylistManager.extra.MAX_AGE_MILLISECS";
    public static final String EXTRA_FILES_RES_ID = "com.dalvitix.dev10.englishaudiobiblecev.PlaylistManager.extra.FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID = "com.dalvitix.dev10.englishaudiobiblecev.PlaylistManager.extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.dalvitix.dev10.englishaudiobiblecev.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = "com.dalvitix.dev10.englishaudiobiblecev.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.dalvitix.dev10.englishaudiobiblecev.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    public static final String EXTRA_STATUS = "com.dalvitix.dev10.englishaudiobiblecev.PlaylistManager.extra.STATUS";
    public static final String EXTRA_PLAYLIST_ID = "com.dalvitix.dev10.englishaudiobiblecev.PlaylistManager.extra.PLAYLIST_ID";

    /**
     * Preference file shared by setStatus and the static getStatus, written in private mode (0).
     */
    public static final String PREFERENCES_NAME = "com.dalvitix.dev10.englishaudiobiblecev.Audio39408.PlaylistManager";
    public static final String PREFERENCES_STATUS = "STATUS";

    /**
     * Every ACTION_ and BROADCAST_ name here begins with this prefix.
     */
    public static final String ACTION_PREFIX = "com.dalvitix.dev10.englishaudiobiblecev.Audio39408.PlaylistManager.";

    /**
     * Sent through LocalBroadcastManager, so only receivers registered within the app's process
     * get them; each carries CATEGORY_DEFAULT.
     */
    public static final String BROADCAST_PLAYLIST_SAVED = "com.dalvitix.dev10.englishaudiobiblecev.Audio39408.PlaylistManager.broadcast.PLAYLIST_SAVED";
    public static final String BROADCAST_PLAYLIST_LOADED = "com.dalvitix.dev10.englishaudiobiblecev.Audio39408.PlaylistManager.broadcast.PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_EXPANDED = "com.dalvitix.dev10.englishaudiobiblecev.Audio39408.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.dalvitix.dev10.englishaudiobiblecev.Audio39408.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_ERROR = "com.dalvitix.dev10.englishaudiobiblecev.Audio39408.PlaylistManager.broadcast.ERROR";
    

}

/*
 * Loads, expands and saves playlists on the IntentService worker thread, handling queued LOAD,
 * EXPAND and SAVE intents one at a time, while a CANCEL intent is acted on at once in
 * onStartCommand on the main thread. LOAD reads a playlist file and checks its age, EXPAND builds
 * a full playlist from four string-array resources on top of the current playlist, and SAVE writes
 * the current playlist to a file. LOAD, EXPAND and SAVE each record a PlaylistStatus in a field
 * and in shared preferences, so other components can poll progress through readStatus, and results
 * go out as local broadcasts. A loaded or expanded playlist is kept in a static field that EXPAND
 * and SAVE read, so those actions need an earlier LOAD or setCurrentPlaylist.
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

public class Radio59005_PlaylistManager extends IntentService
{
    // IntentService action constants:
    private static final String ACTION_PREFIX =
            "com.dalvitix.dev10.englishaudiobiblecev.Radio59005.PlaylistManager.action.";
    /**
     * onHandleIntent matches these with equals, so senders must use exactly these strings.
     */
    private static final String ACTION_LOAD_PLAYLIST = ACTION_PREFIX + "LOAD";
    private static final String ACTION_EXPAND_PLAYLIST = ACTION_PREFIX + "EXPAND";
    private static final String ACTION_SAVE_PLAYLIST = ACTION_PREFIX + "SAVE";
    private static final String ACTION_CANCEL = ACTION_PREFIX + "CANCEL";

    // Intent extra constants:
    private static final String EXTRA_PREFIX =
            "com.dalvitix.dev10.englishaudiobiblecev.PlaylistManager.extra.";
    private static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
    private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
    private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
    private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_CREATING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
    private static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";

    // Broadcast intent action constants:
    private static final String BROADCAST_PREFIX =
            "com.dalvitix.dev10.englishaudiobiblecev.Radio59005.PlaylistManager.broadcast.";
    private static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";
    private static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";

    /**
     * Shared-preferences file holding the last status written by setStatus, so readStatus works
     * from any component even when this service is not running.
     */
    private static final String PREF_FILE = "com.dalvitix.dev10.englishaudiobiblecev.Radio59005.PlaylistManager";
    private static final String PREF_STATUS = "STATUS";
    /**
     * The returned string is a common prefix of ACTION_PREFIX and BROADCAST_PREFIX, but not of
     * EXTRA_PREFIX, which lacks the Radio59005 segment.
     */
    public static String getActionPrefix() { return "com.dalvitix.dev10.englishaudiobiblecev.Radio59005.PlaylistManager."; }

    /**
     * Static, so it outlives a service instance and is shared with callers through the accessors
     * below; this class sets it after a successful load or expand.
     */
    private static Playlist currentPlaylist;

    /**
     * These are volatile because onStartCommand and onDestroy read or cancel them on the main
     * thread while onHandleIntent writes them on the worker thread.
     */
    private volatile Playlist.PlaylistFile playlistFile;
	private volatile Playlist.PlaylistBuilder playlistBuilder;
	/**
	 * Only ever set to true in this class, so once a CANCEL arrives every later intent handled by
	 * this instance sees a cancelled state.
	 */
	private volatile boolean cancelRequested;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	private LocalBroadcastManager broadcastManager;

    public Radio59005_PlaylistManager()
	{
		// The name is given to the worker thread that runs onHandleIntent.
		super("Radio59005_PlaylistManager");
	}

    static void setCurrentPlaylist(Playlist playlist)
    {
        currentPlaylist = playlist;
    }

    static Playlist getCurrentPlaylist()
    {
        return currentPlaylist;
    }
    
    @Override
    public void onCreate()
    {
        super.onCreate();

        // Every broadcast here goes through this manager, so results stay inside the app process.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }
    
    @Override
    public void onDestroy()
    {
    	// A file being written is left alone while saving; otherwise a pending or running loader
    	// is marked CANCELLED by setting its state directly.
    	if (status != PlaylistStatus.SAVING && playlistFile != null)
    	{
    		if (playlistFile.isPending() || playlistFile.isRunning())
    			playlistFile.state = Playlist.PlaylistFile.LoaderState.CANCELLED;
    	}
    	if (playlistBuilder != null)
    	{
		    if (playlistBuilder.isPending() || playlistBuilder.isRunning())
    		    playlistBuilder.cancel();
    	}
		super.onDestroy();
    }
    
    /* 
     * Handles cancel requests right away, before queued intents are processed.
    */
    
    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
    	// onStartCommand runs before the intent is queued, so a CANCEL reaches the loader or
    	// builder while an earlier intent is still being handled on the worker thread.
    	if (intent != null)
    	{
           	String action = intent.getAction();
        	if (ACTION_CANCEL.equals(action))
        	{
        		cancelRequested = true;
        		if (playlistFile != null)
        			playlistFile.state = Playlist.PlaylistFile.LoaderState.CANCELLED;
        		if (playlistBuilder != null)
        			playlistBuilder.cancel();
    			stopSelf();
        	}
    	}
    	// Passing every intent, CANCEL included, to super keeps IntentService's normal queueing.
    	return super.onStartCommand(intent, flags, startId);
    }
    
    /**
     * Loads, expands or saves a playlist, depending upon the action specified in the Intent. 
     */

    @Override
	protected void onHandleIntent(Intent intent)
	{

		if (intent != null)
		{
            final String action = intent.getAction();
            if (ACTION_LOAD_PLAYLIST.equals(action))
            {
            	// Persisted before any work so isLoadingOrExpanding reports true to other
            	// components during the load.
            	setStatus(PlaylistStatus.LOADING);

                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Without the extra the limit is one day (24 × 60 × 60 × 1000 ms); loadIntent
                // passes 0, which disables the age check.
                final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);	// one day

                // A null or empty filename skips loading and reports ERROR_LOADING.
                if (filename != null && !"".equals(filename))
                {
                	Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
                    // Cancellation is checked after the load returns, so a playlist read before a
                    // CANCEL is neither stored nor broadcast as loaded. The builder check also
                    // covers one left from an earlier EXPAND in this instance.
                    if (!cancelRequested && 
                    		(playlistFile == null || !playlistFile.isCancelled()) && 
                    		(playlistBuilder == null || !playlistBuilder.isCancelled()))
                    {
                        if (playlist != null)
                        {
                            final Intent i = new Intent();
                            i.setAction(BROADCAST_PLAYLIST_LOADED);
                            i.addCategory(Intent.CATEGORY_DEFAULT);

                            // Stored before broadcasting so receivers can fetch it with
                            // getCurrentPlaylist.
                            setCurrentPlaylist(playlist);

                            i.putExtra(EXTRA_FILENAME, filename);				// filename spec passed in to LOAD action
                            i.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            broadcastManager.sendBroadcast(i);
                        }
                        else
                        {
                            final Intent i = new Intent();
                            i.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                            i.addCategory(Intent.CATEGORY_DEFAULT);
                            // The status gives the reason: STALE, NOT_FOUND or ERROR_LOADING, or
                            // still LOADING when the loader failed without throwing.
                            i.putExtra(EXTRA_STATUS, status.name());
                            i.putExtra(EXTRA_FILENAME, filename);
                            broadcastManager.sendBroadcast(i);
                        }
                    }
                    else
                    {
                    	setStatus(PlaylistStatus.CANCELLED_LOADING);
                    	broadcastError(filename, null);
                    }
                }
                else
                {
                	setStatus(PlaylistStatus.ERROR_LOADING);
                	broadcastError(filename, null);
                }
            }
            else if (ACTION_EXPAND_PLAYLIST.equals(action))
        	{
        		setStatus(PlaylistStatus.EXPANDING);

        		// EXPAND builds on whatever an earlier LOAD stored; with nothing stored it ends in
        		// ERROR_EXPANDING.
        		Playlist abstractPlaylist = getCurrentPlaylist();
        		if (abstractPlaylist != null)
        		{
	        		String playlistId = abstractPlaylist.id;

	        		// A missing extra leaves the id at 0, which is not a valid resource id, so all
	        		// four extras are needed for the getStringArray calls below.
	        		int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
	        		int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
	        		int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
	        		int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
	        		String filename = intent.getStringExtra(EXTRA_FILENAME);
	        		// For example, filename "" gives false whatever the flag says; a null filename
	        		// passes this check but is rejected later in savePlaylist.
	        		boolean saveAfterCreating = 
	        				!"".equals(filename) && 
	        				intent.getBooleanExtra(EXTRA_SAVE_AFTER_CREATING, false);
	        		Playlist playlist = null;
	        		// A CANCEL that arrived before expansion starts ends the action without
	        		// building anything.
	        		if (cancelRequested)
	        		{
	                	setStatus(PlaylistStatus.CANCELLED_EXPANDING);
	            		broadcastError(null, abstractPlaylist.id);
	            		return;
	        		}
	                else if (abstractPlaylist != null)
	        		{
	                	playlist = null;

	                	Resources resources = getResources();
	        			if (resources != null)
	        			{
	        				// Kept in the field, not a local, so onStartCommand and onDestroy can
	        				// cancel it mid-build.
	        				playlistBuilder = new Playlist.PlaylistBuilder(
	        						abstractPlaylist.id,
	        						abstractPlaylist.path);
	        				if (playlistBuilder != null)
	        				{
		        				String[] fileResIds = resources.getStringArray(filesResId);
		        				String[] titleResIds = resources.getStringArray(titlesResId);
		        				String[] descriptionResIds = resources.getStringArray(descriptionsResId);
		        				String[] trackTypeResIds = resources.getStringArray(trackTypesResId);
		        				playlistBuilder.path = abstractPlaylist.path;
		        				playlistBuilder.path = abstractPlaylist.path;
		        				playlistBuilder.path = abstractPlaylist.path;
		        				playlistBuilder.version = abstractPlaylist.version;
		        				playlistBuilder.ownerClassName = abstractPlaylist.ownerClassName;
		        				// The four arrays go to addTracks in the order files, titles,
		        				// descriptions, track types.
		        				playlist = playlistBuilder.addTracks(fileResIds, titleResIds, descriptionResIds, trackTypeResIds).build();
	        				}
	        			}
	        		}
	                // A cancelled builder wins over any playlist it returned.
	                if (playlistBuilder != null && playlistBuilder.isCancelled())
	        		{
	                	setStatus(PlaylistStatus.CANCELLED_EXPANDING);
	            		broadcastError(null, playlistId);
	        		}
	                else if (playlist != null)
	        		{
	                	setStatus(PlaylistStatus.EXPANDED);
	                	// The audio service gets the newly built playlist.
	                	AudioService.onPlaylistExpanded(playlist);

	                    if (playlist != null)
	                    {
	                        final Intent i = new Intent();
	                        i.setAction(BROADCAST_PLAYLIST_EXPANDED);
	                        i.addCategory(Intent.CATEGORY_DEFAULT);

	                        // Replaces the playlist from LOAD, so a later SAVE writes the expanded
	                        // playlist.
	                        setCurrentPlaylist(playlist);

	                        i.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
	                        broadcastManager.sendBroadcast(i);
	                    }
	                    
	                    // Runs on this same worker thread before the next intent, moving status to
	                    // SAVING and then SAVED or ERROR_SAVING.
	                    if (saveAfterCreating)
	                        savePlaylist(playlist, filename);
	        		}
	        		else 
	        		{
	                	// Reached when getResources or the build produced no playlist.
	                	setStatus(PlaylistStatus.ERROR_EXPANDING);
	            		broadcastError(null, playlistId);
	        		}
        		}
        		else
        		{
                	setStatus(PlaylistStatus.ERROR_EXPANDING);
            		broadcastError(null, null);
        		}
        	}
            else if (ACTION_SAVE_PLAYLIST.equals(action))
        	{
        		setStatus(PlaylistStatus.SAVING);

        		String filename = intent.getStringExtra(EXTRA_FILENAME);
                // A null current playlist falls through to ERROR_SAVING inside savePlaylist.
                Playlist playlist = getCurrentPlaylist();
                savePlaylist(playlist, filename);
            }
            else if (ACTION_CANCEL.equals(action))
            {
            	// cancellation is handled in onStartCommand()
            }
		}
    }
    
    /**
     * If Playlist file exists & isn't too stale to use, loads the Playlist from the file.
     *
     * @param filename	filename relative to the playlist task/web service cache directory
     * @param maxAge 	maximum number of milliseconds this Playlist file can be old 
     * 					: 0 = use playlist file no matter how old
     * @return			a Playlist instance if successful, otherwise null if the file is too old, 
     * 					or any I/O errors occur
    */
    private Playlist loadPlaylist(String filename, long maxAge)
    {
        // Kept in the field so a CANCEL or onDestroy can mark it cancelled during the load.
        playlistFile = new Playlist.PlaylistFile();
        long now;
	    Playlist playlist = null;

    	if (playlistFile != null)
    	{
	        try 
	        {
				// The clock is read before loading, so age is measured from the moment the load
				// started.
				now = System.currentTimeMillis();
	        	playlistFile.load(this, filename);
	            if (!playlistFile.isCancelled() && !playlistFile.isFailed()) 
	            {
		    		// For example, now = 1,000,000 and lastModified = 400,000 give an age of
		    		// 600,000 ms, which is fresh under the one-day default. A negative age, from a
		    		// file dated in the future, counts as stale unless maxAge <= 0.
		    		long age = now - playlistFile.lastModified;	// start checking age of file
		    		if (maxAge <= 0			// max age/staleness is set to ignore age of file 
		    			|| 
		    			age >= 0 &&  age <= maxAge)
	        		{
		    			playlist = playlistFile.read(this);
		    			setStatus(PlaylistStatus.FRESH);
		    			// The audio service is told here, before onHandleIntent checks for
		    			// cancellation.
		    			AudioService.onPlaylistLoaded(playlist);
	        		}
		    		else
		    			setStatus(PlaylistStatus.STALE);
	            }
	        }
	        catch (FileNotFoundException e)
	        {
				// Caught before IOException, so a missing file reports NOT_FOUND rather than
				// ERROR_LOADING.
				setStatus(PlaylistStatus.NOT_FOUND);
	        }
			catch (IOException e)
			{
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
    	}
    	return playlist;
    }
    
    /**
     * Saves the Playlist to the specified filename. 
     * 
     * @param playlist		Playlist to save
     * @param filename		Name of file
     */
    private void savePlaylist(Playlist playlist, String filename)
    {
    	// A null playlist, or a null or empty filename, skips the write and reports ERROR_SAVING.
    	if (playlist != null && filename != null && !"".equals(filename))
    	{
    		setStatus(PlaylistStatus.SAVING);
	        // Replaces any loader in the field; onDestroy leaves it alone while status is SAVING.
	        playlistFile = new Playlist.PlaylistFile(playlist);
	        
	        if (playlistFile != null)
	        {
		        try 
		        {
		            playlistFile.save(this, filename);
		            setStatus(PlaylistStatus.SAVED);
                    final Intent i = new Intent();
                    i.setAction(BROADCAST_PLAYLIST_SAVED);
                    i.addCategory(Intent.CATEGORY_DEFAULT);
                    i.putExtra(EXTRA_FILENAME, filename);
                    broadcastManager.sendBroadcast(i);
                    // Returning here keeps the error status and broadcast below for failures only.
                    return;
		        }
		        catch (IOException e)
		        {
                    e.printStackTrace();
		        }
	        }
    	}
		// Reached on invalid arguments or when save throws an IOException.
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
    }
    
    private void setStatus(PlaylistStatus newStatus)
    {
		// commit writes synchronously on the worker thread, so readStatus in another component
		// sees the new value as soon as this returns.
		status = newStatus;
		SharedPreferences sharedPref = this.getSharedPreferences(PREF_FILE, Context.MODE_PRIVATE);
		if (sharedPref != null)
		{
			SharedPreferences.Editor editor = sharedPref.edit();
			if (editor != null)
			{
				editor.putString(PREF_STATUS, newStatus.name());
				editor.commit();
			}
		}
    }
        
    static PlaylistStatus readStatus(ContextWrapper context)
    {
    	// UNKNOWN is returned when no status has ever been stored; a stored name that is not a
    	// PlaylistStatus constant makes valueOf throw IllegalArgumentException.
    	PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences sharedPref = context.getSharedPreferences(PREF_FILE, Context.MODE_PRIVATE);
		if (sharedPref != null)
		{
			String statusName = PlaylistStatus.UNKNOWN.name();
			if (sharedPref.contains(PREF_STATUS))
			{
				statusName = sharedPref.getString(PREF_STATUS, statusName);
				status = PlaylistStatus.valueOf(statusName);
			}
		}
		return status;
    }
    
    static boolean isExpanding(ContextWrapper context)
    {
    	// These helpers read the persisted status, not the instance field, so a value left by a
    	// stopped service stays until the next setStatus.
    	PlaylistStatus status = readStatus(context);
    	return status == PlaylistStatus.EXPANDING;
    }
    
    static boolean isLoadingOrExpanding(ContextWrapper context)
    {
    	PlaylistStatus status = readStatus(context);
    	return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING; 
    }

    static boolean isSavingOrExpanding(ContextWrapper context)
    {
    	PlaylistStatus status = readStatus(context);
    	return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING; 
    }
    
    static Intent loadIntent(Context context, String filename)
    {
        Intent intent = new Intent(
            ACTION_LOAD_PLAYLIST, 
            null, 
            context,
            Radio59005_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // Max age 0 makes loadPlaylist accept the file however old it is.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, (long)0);
        return intent;
    }

    private void broadcastError(String filename, String playlistId)
    {
        final Intent i = new Intent();
        i.setAction(BROADCAST_ERROR);
        i.addCategory(Intent.CATEGORY_DEFAULT);
        // The current status is always included; filename and playlist id are added only when
        // non-null.
        i.putExtra(EXTRA_STATUS, status.name());
        if (filename != null)
            i.putExtra(EXTRA_FILENAME, filename);
        if (playlistId != null)
            i.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        broadcastManager.sendBroadcast(i);
    }
}

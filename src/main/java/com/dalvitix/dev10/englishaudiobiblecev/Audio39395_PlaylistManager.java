/*
 * Runs playlist jobs in the background, one queued intent at a time: loading a playlist file,
 * expanding the current playlist with tracks from string-array resources, and saving a playlist to
 * a file. onStartCommand runs on the main thread and can flag a cancel that the worker thread
 * checks through the volatile fields. Each step writes its status to shared preferences, so the
 * static query methods can read it from any context. Results go out as local broadcasts, and a
 * loaded or expanded playlist is stored in the static currentPlaylist for other components to
 * fetch.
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
 * Work is run by IntentService, which hands each started intent to onHandleIntent on one worker
 * thread in arrival order, so a LOAD, EXPAND and SAVE sent in sequence never overlap.
 */
public class Audio39395_PlaylistManager extends IntentService
{
	// Static handle to the current playlist. Statically accessible to anyone who needs to 
	// know what the current playlist is.
	private static Playlist currentPlaylist = null;
	
	// Status of current playlist being managed
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	// Broadcast manager used to broadcast events
	private LocalBroadcastManager broadcastManager;
	
	// For loading/expanding a playlist
	private volatile Playlist.PlaylistFile playlistLoader;
	/**
	 * Both handles are reassigned by each load, expand or save and read by onStartCommand and
	 * onDestroy from the main thread, which is why they are volatile.
	 */
	private volatile Playlist.PlaylistBuilder playlistExpander;
	private volatile boolean cancelled;	// If true, the the current operation in progress will exit
	
	/** Set the current playlist statically */
	static void setCurrentPlaylist(Playlist playlist) { currentPlaylist = playlist; }
	
	/** Get a handle to the current playlist statically */
	static Playlist getCurrentPlaylist() { return currentPlaylist; }
		
    public Audio39395_PlaylistManager() 
    {
        // The name passed to IntentService names its worker thread.
        super("Audio39395_PlaylistManager");
    }    
    
    /** 
     * Set up the playlist manager. Create a broadcast manager to broadcast events 
     */
    @Override
    public void onCreate()
    {
    	// The broadcast manager must exist before any intent is handled, since every result path
    	// sends through it.
    	super.onCreate();
    	
    	// Set up broadcast manager
    	broadcastManager = LocalBroadcastManager.getInstance(this);
    }
    
    /**
	 * Destroy the playlist manager. Clean up loader and expander resources.
     */
    @Override
    public void onDestroy()
    {
    	// Cancel loader
    	if (status != PlaylistStatus.SAVING && playlistLoader != null && 
    		(playlistLoader.isRunning() || playlistLoader.isPending()))
    	{
    		// The loader is left alone while saving, so a save that is still writing is not marked
    		// cancelled when the service is destroyed.
    		playlistLoader.state = Playlist.PlaylistFile.LoaderState.CANCELLED;
    	}
    	
    	if (playlistExpander != null && (playlistExpander.isRunning() || playlistExpander.isPending()))
    	{
    		// Cancel expander
    		playlistExpander.cancel();
    	}
    	
    	super.onDestroy();
    }
    
    /**
     * Cancel/interrupt any currently running loader/expander
     * @param intent Intent describing the request
     * @param flags Flags about the request
     * @param startId An id unique to the request
     * @return Indicates how to handle the release of the services process
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
    	// This check runs on the main thread as soon as the intent arrives, before the queued job
    	// reaches the worker, so it can interrupt a load or expand that is already running.
    	if (intent != null && Audio39395_PlaylistManager.action_CANCEL.equals(intent.getAction()))
    	{
    		// The worker reads this flag after loadPlaylist returns and before an expansion
    		// starts.
    		cancelled = true;
    		
    		if (playlistLoader != null)
    		{
    			playlistLoader.state = Playlist.PlaylistFile.LoaderState.CANCELLED;
    		}
    		
    		if (playlistExpander != null)
    		{
    			playlistExpander.cancel();
    		}
    		
    		// Stop the service once it has been explicitly cancelled
    		stopSelf();
    	}
    	
        // The CANCEL intent is still passed on and queued, and onHandleIntent then ignores it.
        return super.onStartCommand(intent, flags, startId);   
    }
    
    @Override
    protected void onHandleIntent(Intent intent) 
    {
    	if (intent != null)
    	{
	    	final String action = intent.getAction();
	        if (Audio39395_PlaylistManager.action_LOAD.equals(action)) 
	        {
	        	// Status is written first so callers polling isLoadingOrExpanding see LOADING
	        	// before the file is touched.
	        	setStatus(PlaylistStatus.LOADING);
	        	final String filename = intent.getStringExtra(Audio39395_PlaylistManager.extra_FILENAME);
	        	// Default maximum age: one day
	        	final long expireMillis = intent.getLongExtra(
	        			Audio39395_PlaylistManager.extra_MAX_AGE_MILLISECS, 
	        			86400000L);
	        	if (filename == null || "".equals(filename))
	        	{
	        		setStatus(PlaylistStatus.ERROR_LOADING);
	        		broadcastError(filename, null);
	        		return;
	        	}
	            Playlist playlist = loadPlaylist(filename, expireMillis);
	            
	            // Cancellation is checked before the null result, so a cancelled load reports
	            // CANCELLED_LOADING even though loadPlaylist also returns null in that case.
	            if (cancelled ||
	            	(playlistLoader != null && playlistLoader.isCancelled()) ||
	            	(playlistExpander != null && playlistExpander.isCancelled()))
	            {
	            	setStatus(PlaylistStatus.CANCELLED_LOADING);
	            	broadcastError(filename, null);
	            }
	            else if (playlist == null)
	            {
	            	// Broadcast: non-cancelled, not loaded
                	Intent broadcastIntent = new Intent();
                	// The status extra tells receivers why nothing was loaded: STALE, NOT_FOUND,
                	// ERROR_LOADING, or still LOADING when the loader reported failure without
                	// throwing.
                	broadcastIntent.setAction(
                			broadcast_PLAYLIST_NOT_LOADED);
    				broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
    				broadcastIntent.putExtra(Audio39395_PlaylistManager.extra_STATUS, status.name());
    	        	broadcastIntent.putExtra(extra_FILENAME, filename);
					broadcastManager.sendBroadcast(broadcastIntent);
	            }
	            else if (playlist != null)
	            {
	            	if (playlist != null)
	            	{
		            	// Broadcast: Current playlist has a valid reference
		            	Intent broadcastIntent = new Intent();
		            	broadcastIntent.setAction(
		            			broadcast_PLAYLIST_LOADED);
	    				broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
	    				// The static reference is set before the broadcast goes out, so a receiver
	    				// that calls getCurrentPlaylist gets the new playlist.
	    				setCurrentPlaylist(playlist);
	    				broadcastIntent.putExtra(Audio39395_PlaylistManager.extra_FILENAME, filename);
	    	            broadcastIntent.putExtra(Audio39395_PlaylistManager.extra_PLAYLIST_ID, 
	    	            		playlist.id);
	    	            broadcastManager.sendBroadcast(broadcastIntent);
	            	}
	            }
	        } 
	        else if (Audio39395_PlaylistManager.action_EXPAND.equals(action)) 
	        {
	        	setStatus(PlaylistStatus.EXPANDING);
	        	
	        	// The expander works on the playlist currently held by the manager
	        	final Playlist current = Audio39395_PlaylistManager.currentPlaylist;
	        	if (current == null)
	        	{
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
	        	}
	        	
	        	Playlist playlist = null;
	        	String playlistId = current.id;
	        	// Missing resource ids default to 0 and are handed to getStringArray unchanged.
	        	int filesResId = intent.getIntExtra(extra_FILES_RES_ID, 0);
	        	int titlesResId	= intent.getIntExtra(extra_TITLES_RES_ID, 0);
	        	int descriptionsResId = intent.getIntExtra(
	        			extra_DESCRIPTIONS_RES_ID, 0);
	        	int trackTypesResId	= intent.getIntExtra(
	        			extra_TRACK_TYPES_RES_ID, 0);
	        	String filename = intent.getStringExtra(Audio39395_PlaylistManager.extra_FILENAME);
	        	// Only the empty string turns saving off here; a missing filename still enables
	        	// it, and savePlaylist then rejects it and broadcasts ERROR_SAVING.
	        	boolean saveAfterExpanding = 
	        			(!"".equals(filename) &&
	        			intent.getBooleanExtra(Audio39395_PlaylistManager.extra_SAVE_AFTER_EXPANDING, false));
	        	
	        	if (cancelled)
	        	{
	        		playlist = null;
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, current.id);
					return;
	        	}
	        	else if (current != null)
	        	{
	        		Resources resources = getResources();
	        		if (resources != null)
	        		{			        		
		        		// The builder takes the current playlist's id and name, so the expanded
		        		// playlist keeps the same id the broadcasts report.
		        		playlistExpander = new Playlist.PlaylistBuilder(
		        				current.id, 
		        				current.name);
			            if (this.playlistExpander != null)
			            {
			            	/**
			            	 * Finalize setting initial state of playlist expander
			            	 */
			            	
			            	String[] filenames = resources.getStringArray(filesResId);
			            	// The four arrays are passed together to addTracks; their entries are
			            	// matched by index there.
			            	String[] titles = resources.getStringArray(titlesResId);
			            	String[] descriptions = resources.getStringArray(descriptionsResId);
			            	String[] trackTypes = resources.getStringArray(trackTypesResId);
			            	Playlist.PlaylistBuilder builder = this.playlistExpander;
		            		// Metadata is copied from the current playlist so the expanded one
		            		// only differs in its tracks.
		            		builder.description = current.description;
		            		builder.author = current.author;
		            		builder.language = current.language;
		            		builder.version = current.version;
		            		builder.ownerClassName = current.ownerClassName;
			            	
			            	// Perform the expansion
			            	playlist = builder.addTracks(filenames, titles, descriptions, trackTypes).build();
			            }
	        		}
	        	}
	            
	            // A cancel that arrives while addTracks or build runs is reported as
	            // CANCELLED_EXPANDING even if build still produced a playlist.
	            if (playlistExpander != null && playlistExpander.isCancelled())
	            {
	            	setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
	            }
	            else if (playlist == null)
	            {
	            	setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistId);
	            }
	            else
	            {
	            	// Broadcast expanded playlist
					setStatus(PlaylistStatus.EXPANDED);
					
					// Notify the audio service about the playlist that was expanded
					AudioService.onPlaylistExpanded(playlist);
					
					// AudioService receives the expanded playlist; the static
					// reference switches to the expanded one only just below.
					if (playlist != null)
	            	{
		            	// Broadcast: Current playlist has a valid reference
		            	Intent broadcastIntent = new Intent();
		            	broadcastIntent.setAction(
		            			broadcast_PLAYLIST_EXPANDED);
	    				broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
	    				setCurrentPlaylist(playlist);
	    	            broadcastIntent.putExtra(Audio39395_PlaylistManager.extra_PLAYLIST_ID, 
	    	            		playlist.id);
	    	            broadcastManager.sendBroadcast(broadcastIntent);
	            	}
	            	
	            	// savePlaylist sends its own SAVED or ERROR broadcast, which follows the
	            	// EXPANDED broadcast above.
	            	if (saveAfterExpanding)
	            	{
	            		savePlaylist(playlist, filename);
	            		return;
	            	}
	            }
	        }
	        else if (Audio39395_PlaylistManager.action_SAVE.equals(action))
	        {
	        	setStatus(PlaylistStatus.SAVING);
	        	final String filename = intent.getStringExtra(extra_FILENAME);
	        	// Saves whatever the static reference holds; if nothing has been loaded or
	        	// expanded yet, savePlaylist gets null and reports ERROR_SAVING.
	        	savePlaylist(Audio39395_PlaylistManager.currentPlaylist, filename);
	        }
	        else if (Audio39395_PlaylistManager.action_CANCEL.equals(action))
	        {
	        	// Already handled
	        }
    	}
    }
    
    /**
     * Returns the parsed playlist, or null when the load is cancelled, fails, is too old, or
     * throws; the reason is left in status for the caller's broadcast.
     */
    private Playlist loadPlaylist(String filename, long expireMillis)
    {
    	Playlist playlist = null;
        playlistLoader = new Playlist.PlaylistFile();
        if (playlistLoader != null)
        {
        	try 
        	{
            	// The time is taken before load so that the file's age does not include time spent
            	// reading it.
            	long load_begin_time = System.currentTimeMillis();
        		playlistLoader.load(this, filename);       
        		if (playlistLoader.isCancelled() ||
        			playlistLoader.isFailed())
        		{
        			// Nothing to parse
        		}
        		else
        		{
        			// Example: a file last modified two days before load began gives 172800000 ms,
        			// more than the one-day default of 86400000, so it is STALE and not parsed; a
        			// modification time later than now gives a negative age and is also STALE.
        			long file_age = load_begin_time - playlistLoader.lastModified;
        			if (expireMillis > 0 &&
        				(file_age < 0 || file_age > expireMillis))
        			{
        				// File is too old
        				setStatus(PlaylistStatus.STALE);
        			}
        			else
        			{
		            	// Parse file
		            	playlist = playlistLoader.read(this);
		            	setStatus(PlaylistStatus.FRESH);
		            	
		            	// AudioService is notified only here, after a fresh file has been parsed;
		            	// stale or failed loads never reach it.
		            	AudioService.onPlaylistLoaded(playlist);
        			}
        		}
        	}
        	catch (FileNotFoundException e) 
        	{
        		// FileNotFoundException must be caught before IOException, its superclass, or this
        		// branch would be unreachable.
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
     * Sends either PLAYLIST_SAVED on success or an error broadcast with status ERROR_SAVING; a
     * null playlist or a null or empty filename goes straight to the error path.
     */
    private void savePlaylist(Playlist playlist, String filename)
    {
        if (playlist != null &&
        	filename != null &&
        	!"".equals(filename)) 
        {
        	setStatus(PlaylistStatus.SAVING);
        	// The loader handle is reused for saving, which is why onDestroy checks for SAVING
        	// before cancelling it.
        	playlistLoader = new Playlist.PlaylistFile(playlist);
        	if (playlistLoader == null)
        	{
        		return;
        	}
        	try
        	{
	            playlistLoader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				
            	// Broadcast: playlist saved
            	Intent broadcastIntent = new Intent();
            	broadcastIntent.setAction(
            			broadcast_PLAYLIST_SAVED);
				broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
				broadcastIntent.putExtra(Audio39395_PlaylistManager.extra_FILENAME, filename);
				broadcastManager.sendBroadcast(broadcastIntent);
				// Returning here keeps the success path from falling through to the error
				// broadcast below.
				return;
        	}
        	catch (IOException e) 
        	{
        		e.printStackTrace();
        	}
        }
        
        // Send error broadcast if not successfully saved
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
    }
    
    /**
     * Set the status of the currently managed playlist
     * @param newStatus New status
     */
    private void setStatus(PlaylistStatus newStatus)
    {
    	// The in-memory field feeds the status extra of broadcasts, while the stored copy is what
    	// getStatus reads.
    	status = newStatus;
    	SharedPreferences shared_prefs = getSharedPreferences("com.dalvitix.dev10.englishaudiobiblecev.Audio39395.PlaylistManager", MODE_PRIVATE);
    	if (shared_prefs != null)
    	{
        	SharedPreferences.Editor editor = shared_prefs.edit();
        	if (editor != null)
        	{ 
        		editor.putString("STATUS", newStatus.name());
        		// commit writes synchronously, so the stored status is updated before this method
        		// returns and before any broadcast that follows.
        		editor.commit();
        	}
    	}
    }
    
    /**
     * Read the stored status of the playlist manager; unknown if none is stored
     * @param context Context used to access the shared preferences
     */
    static PlaylistStatus getStatus(ContextWrapper context)
    {
    	/**
    	 * For best accuracy, the status must be retrieved live using
    	 * context information
    	 */
    	PlaylistStatus result = PlaylistStatus.UNKNOWN;
    	// Must use the same preference file name as setStatus, or every query returns UNKNOWN.
    	SharedPreferences shared_prefs = context.getSharedPreferences("com.dalvitix.dev10.englishaudiobiblecev.Audio39395.PlaylistManager", MODE_PRIVATE);
    	if (shared_prefs != null && shared_prefs.contains("STATUS"))
    	{
    		// The stored string is always an enum name written by setStatus, so valueOf maps it
    		// back to the same constant.
    		result = PlaylistStatus.valueOf(shared_prefs.getString("STATUS", 
    				PlaylistStatus.UNKNOWN.name()));
    	}
    	return result;
    }
    
    /**
     * Reads the stored status, so it reflects the last step written even from a component that
     * holds no reference to this service.
     */
    static boolean isExpanding(ContextWrapper context)
    {
    	return (getStatus(context) == PlaylistStatus.EXPANDING);
    }
    
    /**
     * True for either of the two states in which onHandleIntent is still building a playlist.
     */
    static boolean isLoadingOrExpanding(ContextWrapper context)
    {
    	PlaylistStatus current_status = getStatus(context);
    	return (current_status == PlaylistStatus.LOADING ||
    			current_status == PlaylistStatus.EXPANDING);
    }
    
    /**
     * Pairs SAVING with EXPANDING, the two states in which the playlist or its file may still
     * change.
     */
    static boolean isSavingOrExpanding(ContextWrapper context)
    {
    	PlaylistStatus current_status = getStatus(context);
    	return (current_status == PlaylistStatus.SAVING ||
    			current_status == PlaylistStatus.EXPANDING);
    }
    
    /**
     * Convenience method to help create a load intent
     */
    static Intent createLoadIntent(Context context, String filename)
    {
        // The explicit component makes the intent start this service rather than be matched by
        // action alone.
        Intent load_now = new Intent(action_LOAD, null, context, Audio39395_PlaylistManager.class);
        load_now.putExtra(Audio39395_PlaylistManager.extra_FILENAME, filename);
        // A maximum age of 0 disables the staleness check, so this load accepts a file of any age.
        load_now.putExtra(extra_MAX_AGE_MILLISECS, 0l);
        return load_now;
    }
    
    /**
     * Send a broadcast when an error occurs
     * @param filename Filename involved in the error
     * @param playlistId Playlist id involved in the error
     */
    private void broadcastError(String filename, String playlistId)
    {                    	
    	// Every error, whether cancel, missing input or failed save, uses this single action;
    	// receivers tell them apart by the status extra.
    	Intent intent = new Intent();
    	intent.setAction(broadcast_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// Status is read at send time, so it must already be set to the error state before this
		// method is called.
		intent.putExtra(Audio39395_PlaylistManager.extra_STATUS, status.name());
    	// Extras are added only when given, so receivers should expect either or both to be
    	// absent.
    	if (filename != null)
    	{
	    	intent.putExtra(Audio39395_PlaylistManager.extra_FILENAME, filename);
    	}
		if (playlistId != null)
		{
			intent.putExtra(Audio39395_PlaylistManager.extra_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(intent);
    }
    
    ////////////////////////////////////////////////////////////////////////////
    // BEGIN: Action and Broadcast definitions
    ////////////////////////////////////////////////////////////////////////////
    final private static 
    String action_prefix 	= Audio39395_PlaylistManager.getActionPrefix();
    
    /**
     * Action strings share the prefix from getActionPrefix, so they match only intents built with
     * these constants.
     */
    final private static 
    String action_LOAD 		= action_prefix + "action.LOAD";

    final private static 
    String action_EXPAND	= action_prefix + "action.EXPAND";

    final private static 
    String action_SAVE	= action_prefix + "action.SAVE";
    
    final private static 
    String action_CANCEL	= action_prefix + "action.CANCEL";
    
    /**
     * Broadcast actions sit under the same prefix with a "broadcast." segment, keeping them apart
     * from the request actions.
     */
    final private static 
    String broadcast_PREFIX = action_prefix + "broadcast.";
    
    final private static
    String broadcast_ERROR = broadcast_PREFIX + "ERROR";
    
    final private static 
    String broadcast_PLAYLIST_LOADED	= broadcast_PREFIX + "PLAYLIST_LOADED";
    
    final private static 
    String broadcast_PLAYLIST_NOT_LOADED	= broadcast_PREFIX + "PLAYLIST_NOT_LOADED";
    
    final private static 
    String broadcast_PLAYLIST_EXPANDED = broadcast_PREFIX + "PLAYLIST_EXPANDED";
    
    final private static 
    String broadcast_PLAYLIST_SAVED = broadcast_PREFIX + "PLAYLIST_SAVED";
    
    /**
     * Extras use a separate fixed prefix rather than getActionPrefix, so the two strings are not
     * interchangeable.
     */
    final private static
    String extra_prefix = "com.dalvitix.dev10.englishaudiobiblecev.PlaylistManager.extra.";

    final private static 
    String extra_STATUS	= extra_prefix + "STATUS";
    
    final private static 
    String extra_FILENAME	= extra_prefix + "FILENAME";
    
    final private static 
    String extra_MAX_AGE_MILLISECS = extra_prefix + "MAX_AGE_MILLISECS";
    
    final private static 
    String extra_PLAYLIST_ID	= extra_prefix + "PLAYLIST_ID";
    
    final private static 
    String extra_FILES_RES_ID	= extra_prefix + "FILES_RES_ID";
    
    final private static 
    String extra_TITLES_RES_ID	= extra_prefix + "TITLES_RES_ID";
    
    final private static 
    String extra_DESCRIPTIONS_RES_ID	= extra_prefix + "DESCRIPTIONS_RES_ID";
    
    final private static 
    String extra_TRACK_TYPES_RES_ID	= extra_prefix + "TRACK_TYPES_RES_ID";
    
    final private static 
    String extra_SAVE_AFTER_EXPANDING	= extra_prefix + "SAVE_AFTER_EXPANDING";
    
    /**
     * Being a static method, this is available while the static fields above are initialised; it
     * supplies the common base for the action and broadcast names.
     */
    public static String getActionPrefix() { return "com.dalvitix.dev10.englishaudiobiblecev.Audio39395.PlaylistManager."; }
    ////////////////////////////////////////////////////////////////////////////
    // END: Action and Broadcast definitions
    ////////////////////////////////////////////////////////////////////////////
    
}

/*
 * Runs playlist loading, expansion and saving one request at a time on the IntentService worker
 * thread, and reports each outcome to the app through local broadcasts. A LOAD request reads a
 * saved file through Playlist.PlaylistFile and checks its age before caching the result in the
 * static current playlist. An EXPAND request builds a fuller playlist from that cached one plus
 * string-array resources, using Playlist.PlaylistBuilder, and can then save it. Every step records
 * a PlaylistStatus in SharedPreferences so static helpers can query progress. Cancel requests are
 * caught in onStartCommand, outside the worker queue.
 */
package com.dalvitix.dev10.englishaudiobiblecev;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio39426_PlaylistManager extends IntentService {
	
    // Playlist Cache management
    private static Playlist currentPlaylist;
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }
	
	/**
	 * Set on the main thread by a cancel request and read on the worker thread, hence volatile;
	 * only ever set to true here.
	 */
	private volatile boolean cancelled;
	/**
	 * Holds the latest status from setState; broadcasts copy its name into EXTRA_STATUS.
	 */
	private volatile PlaylistStatus state = PlaylistStatus.UNKNOWN;
	/**
	 * The current file loader or saver, replaced by each load and save; kept in a field so
	 * onStartCommand and onDestroy can cancel it from another thread.
	 */
	private volatile Playlist.PlaylistFile storage;
	/**
	 * The builder of the running expansion, kept so a cancel can reach it while tracks are being
	 * added.
	 */
	private volatile Playlist.PlaylistBuilder expander;

	private LocalBroadcastManager broadcastManager;

	/**
	 * Every action and broadcast name starts with this; getActionPrefix exposes it so receivers
	 * can match them.
	 */
	private static final String ACTION_PREFIX          =
		"com.dalvitix.dev10.englishaudiobiblecev.Audio39426.PlaylistManager.";
	private static final String ACTION_LOAD            = ACTION_PREFIX + "action.LOAD";
	private static final String ACTION_SAVE            = ACTION_PREFIX + "action.SAVE";
	private static final String ACTION_EXPAND          = ACTION_PREFIX + "action.EXPAND";
	private static final String ACTION_CANCEL          = ACTION_PREFIX + "action.CANCEL";
	private static final String BROADCAST_ERROR         = ACTION_PREFIX + "broadcast.ERROR";
	private static final String BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";

	private static final String EXTRA_FILENAME         = "com.dalvitix.dev10.englishaudiobiblecev.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_STATUS             = "com.dalvitix.dev10.englishaudiobiblecev.PlaylistManager.extra.STATUS";
	private static final String EXTRA_PLAYLIST_ID        = "com.dalvitix.dev10.englishaudiobiblecev.PlaylistManager.extra.PLAYLIST_ID";
	private static final String EXTRA_MAX_AGE_MILLISECS  = "com.dalvitix.dev10.englishaudiobiblecev.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_TITLES_RES_ID      = "com.dalvitix.dev10.englishaudiobiblecev.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.dalvitix.dev10.englishaudiobiblecev.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_FILES_RES_ID       = "com.dalvitix.dev10.englishaudiobiblecev.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.dalvitix.dev10.englishaudiobiblecev.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.dalvitix.dev10.englishaudiobiblecev.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	public Audio39426_PlaylistManager() {
		super("Audio39426_PlaylistManager");
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	/**
	 * A save in progress is left alone so the file write is not cut off; only loading work and
	 * expansion are cancelled.
	 */
	@Override
	public void onDestroy() {
		// Unless a save is in progress, cancel pending file work
		if (state != PlaylistStatus.SAVING && storage != null &&
			(storage.isRunning() || storage.isPending()))
			storage.state = Playlist.PlaylistFile.LoaderState.CANCELLED;
		
		// Cancel an expansion that is still in progress
		if (expander != null &&
			(expander.isPending() || expander.isRunning()))
			expander.cancel();
		
		super.onDestroy();
	}
	
	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}

	// Custom onStartCommand allows for cancellation request (otherwise processed after the current work completes)
	@Override 
	public int onStartCommand(Intent intent, int flags, int startId) {
		
   		// Sets the flag and cancels both workers, then stops the service. The intent still goes to
   		// super, so it is queued and later reaches onHandleIntent, where it does nothing.
   		if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
   			cancelled = true;
   			if (storage != null) storage.state = Playlist.PlaylistFile.LoaderState.CANCELLED;
   			if (expander != null) expander.cancel();
   			stopSelf();
   		}
   			
   		return super.onStartCommand(intent, flags, startId);
	}


	/**
	 * Processes the queued load, expand and save requests on a worker thread.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent == null) return;
		
		final String action = intent.getAction();
		Playlist playlist = null;
		String filename = "";
		Resources res = null;
		
		// These resource ids stay 0 unless an EXPAND request has a cached source playlist.
		int description_res = 0;
		int title_res       = 0;
		int files_res       = 0;
		
		
		if (ACTION_LOAD.equals(action)) {
			setState(PlaylistStatus.LOADING);
			
			filename = intent.getStringExtra(EXTRA_FILENAME);
			// Defaults to one day when the extra is absent; createLoadIntent passes 0, which turns
			// off the age check in loadPlaylist.
			long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
			// A null filename gives an error broadcast without a filename extra; an empty one
			// carries "" as the filename.
			if (filename == null || "".equals(filename)) {
			    setState(PlaylistStatus.ERROR_LOADING);
			    broadcastError(filename, null);
			    return;
			}
			
			playlist = loadPlaylist(filename, maxAgeMillis);
			
			// Loading was cancelled
			if (cancelled || (storage != null && storage.isCancelled())
					|| (expander != null && expander.isCancelled())) {
				setState(PlaylistStatus.CANCELLED_LOADING);
		   		broadcastError(filename, null);
				return;
			}
			
			if (playlist != null) {
		    		if (playlist != null) {
		   			final Intent msg = new Intent();
		    			msg.setAction(BROADCAST_PLAYLIST_LOADED);
		    			msg.addCategory(Intent.CATEGORY_DEFAULT);
		    			// Cached before the broadcast, so receivers that call getCurrentPlaylist
		    			// see the new playlist.
		    			setCurrentPlaylist(playlist);
		    			msg.putExtra(EXTRA_FILENAME, filename);
		    			msg.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
		    			broadcastManager.sendBroadcast(msg);
		    		}
			}
			else {
				// loadPlaylist has already set the reason (STALE, NOT_FOUND or ERROR_LOADING),
				// which travels in EXTRA_STATUS so receivers can tell why.
				final Intent msg = new Intent();
	   				msg.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
	   				msg.addCategory(Intent.CATEGORY_DEFAULT);
	   				msg.putExtra(EXTRA_STATUS, state.name());
	   				msg.putExtra(EXTRA_FILENAME, filename);
	   				broadcastManager.sendBroadcast(msg);
	   				return;
			}
			
		} else if (ACTION_EXPAND.equals(action)) {
	        		setState(PlaylistStatus.EXPANDING);
	       		// The cached playlist is the source; without one the request fails with
	       		// ERROR_EXPANDING and carries no filename or id.
	       		final Playlist source = getCurrentPlaylist();
	       		String source_id = null;
			if (source != null) {
				source_id = source.id;
	   				description_res = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, description_res);
	   				title_res       = intent.getIntExtra(EXTRA_TITLES_RES_ID, title_res);
	   				files_res       = intent.getIntExtra(EXTRA_FILES_RES_ID, files_res);
	   			}
			else {
	   				setState(PlaylistStatus.ERROR_EXPANDING);
	   		   		broadcastError(null, null);
	 				return;
			}
	   			
			int track_types_res = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
			filename            = intent.getStringExtra(EXTRA_FILENAME); 
			// Saves only when the flag is set and the filename is not empty. A null filename
			// passes this test, because "".equals(null) is false, and savePlaylist then rejects it
			// with ERROR_SAVING.
			boolean save        = (!"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
			
			// If we are asked to cancel before we get to this part
			if (cancelled) {
				setState(PlaylistStatus.CANCELLED_EXPANDING);
		   		broadcastError(null, source.id);
		   		return;
			}
	   		else if (source != null) res = this.getResources();
	   		if (res != null) {
	   			// Stored in the field before building so a cancel can reach the builder during
	   			// addTracks and build. The four arrays are passed to it side by side.
	   			expander = new Playlist.PlaylistBuilder(source.id, source.name);
		    		if (expander != null) {
		    			String[] files       = res.getStringArray(files_res);
				    	String[] titles      = res.getStringArray(title_res);
				    	String[] descriptions= res.getStringArray(description_res);
				    	String[] track_types = res.getStringArray(track_types_res);
				    	
				    	// Copies the source metadata, so the expanded playlist keeps the source
				    	// id, name and artwork.
				    	expander.artwork        = source.artwork;
				    	expander.description = source.description;
				    	expander.description     = source.description;
				    	expander.name       = source.name;
				    	expander.ownerClassName = source.ownerClassName;
				    	
				    	playlist = expander.addTracks(files, titles, descriptions, track_types).build();
		    		}
	   		}
	   			
	   		// A cancelled builder counts as a cancellation, whatever build returned.
	   		if (expander != null && expander.isCancelled()) {
	   			setState(PlaylistStatus.CANCELLED_EXPANDING);
		   		broadcastError(null, source_id);
				return;
	   		}
	   			
	   		if (playlist != null) {
	   			setState(PlaylistStatus.EXPANDED);
	   			// AudioService is told before the broadcast goes out.
	   			AudioService.onPlaylistExpanded(playlist);

		    		if (playlist != null) {
		   			final Intent msg = new Intent();
		    			msg.setAction(BROADCAST_PLAYLIST_EXPANDED);
		    			msg.addCategory(Intent.CATEGORY_DEFAULT);
		    			// Replaces the cached playlist with the expanded one, so a later SAVE
		    			// writes the expanded version.
		    			setCurrentPlaylist(playlist);
		    			msg.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
		    			broadcastManager.sendBroadcast(msg);
		    		}

	   			// Saving runs after the expanded broadcast, so its own saved or error broadcast
	   			// comes second.
	   			if (save) {
		   			savePlaylist(playlist, filename);
	   			}
	   		}
	   		else {
	   			setState(PlaylistStatus.ERROR_EXPANDING);
	   	   		broadcastError(null, source_id);
	   		}

			return;
		} else if (ACTION_SAVE.equals(action)) {
			setState(PlaylistStatus.SAVING);
			playlist = getCurrentPlaylist();
            // Saves the cached playlist; a missing playlist or filename ends in ERROR_SAVING.
            savePlaylist(playlist, intent.getStringExtra(EXTRA_FILENAME));
		} else if (ACTION_CANCEL.equals(action)) {
			// Cancellation is handled in onStartCommand
		}
	}

	/**
	 * Will load the playlist if it is available.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		Playlist playlist = null;
		
		// Each load uses a fresh loader; the field lets a cancel request reach it.
		storage = new Playlist.PlaylistFile();
		if (storage != null) {
			try {
				// Taken before the load, so the age is measured from when the request started.
				long now = System.currentTimeMillis();
		        storage.load(this, filename);
				if (storage.isCancelled()) return null;
				if (storage.isFailed()) { setState(PlaylistStatus.ERROR_LOADING); return null; }
				else {
					// For example, with maxAgeMillis 86,400,000 (one day) and a file modified two
					// days earlier, age is 172,800,000, which exceeds the limit, so the status is
					// STALE and null is returned. A negative age, meaning a modified time in the
					// future, is also stale. A limit of 0 skips the check.
					long age = (now - storage.lastModified);
					if (maxAgeMillis > 0 && (age < 0 || age > maxAgeMillis)) {
						// File is too old
						setState(PlaylistStatus.STALE);
					} else {
						// The contents are read only once the file has passed the age check.
						playlist = storage.read(this);
	                    setState(PlaylistStatus.FRESH);
	                    AudioService.onPlaylistLoaded(playlist);
					}
				}
			} catch (FileNotFoundException e){
				// A missing file is reported as NOT_FOUND, apart from other I/O errors.
				setState(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setState(PlaylistStatus.ERROR_LOADING);
			}
		}
		
		return playlist;
	}

	
	//
	// Save Playlist
	//
	private void savePlaylist(Playlist playlist, String filename) {
        if (playlist == null || filename == null || "".equals(filename)) {
        	setState(PlaylistStatus.ERROR_SAVING);
    		broadcastError(filename, null);
        	return;
        }

        setState(PlaylistStatus.SAVING);
		// A new PlaylistFile wraps the playlist and replaces storage; the SAVING state set just
		// before keeps onDestroy from cancelling it.
		storage = new Playlist.PlaylistFile(playlist);
		if (storage == null) return;

		try {
			storage.save(this, filename);
			
			setState(PlaylistStatus.SAVED);
  			final Intent msg = new Intent();
    			msg.setAction(BROADCAST_PLAYLIST_SAVED);
    			msg.addCategory(Intent.CATEGORY_DEFAULT);
    			msg.putExtra(EXTRA_FILENAME, filename);
    			broadcastManager.sendBroadcast(msg);
    			// Returning on success skips the error tail; any IOException from save falls
    			// through to ERROR_SAVING.
    			return;
    			
		} catch (IOException e) {
			e.printStackTrace();
		}
        
    	setState(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	
	//
	// Utility Functions
	//

	/**
	 * Records the status and persists it so that other components can read it.
	 */
	private void setState(PlaylistStatus status){
		// The field feeds broadcasts from this instance. The preference copy is for the static
		// helpers, which only have a context. commit writes synchronously, so a read right after
		// sees the new value.
		state = status;

		SharedPreferences sp = getSharedPreferences("com.dalvitix.dev10.englishaudiobiblecev.Audio39426.PlaylistManager", Context.MODE_PRIVATE);
		
		if (sp != null) {
	    	SharedPreferences.Editor editor = sp.edit();
	    	if (editor != null) {
	    		editor.putString("STATUS", status.name());
				editor.commit();
	    	}
		}
	}

	/**
	 * Returns UNKNOWN when no status has been stored yet; a stored name that matches no constant
	 * makes valueOf throw IllegalArgumentException.
	 */
	static PlaylistStatus getState(ContextWrapper context) {
        PlaylistStatus retval = PlaylistStatus.UNKNOWN;
        SharedPreferences sp = context.getSharedPreferences("com.dalvitix.dev10.englishaudiobiblecev.Audio39426.PlaylistManager", Context.MODE_PRIVATE);
        if (sp != null)
            if (sp.contains("STATUS")) {
                String status = sp.getString("STATUS", PlaylistStatus.UNKNOWN.name());
                retval = PlaylistStatus.valueOf(status);
            }
        return retval;
	}
	
	static boolean isExpanding(ContextWrapper context) {
		return (getState(context) == PlaylistStatus.EXPANDING);
	}

	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getState(context);
		return ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
	}
	
	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getState(context);
		return ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));
	}
	
	/**
	 * Builds a LOAD request for this service with the age limit set to 0.
	 */
	static Intent createLoadIntent(Context context, String filename) {
  		Intent intent = new Intent(Audio39426_PlaylistManager.ACTION_LOAD, null, 
			context, Audio39426_PlaylistManager.class);
  		intent.putExtra(EXTRA_FILENAME, filename);
  		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L); // accept a saved file of any age
  		
  		return intent;
	}
	
	/**
	 * The status comes from the state field, so callers set the state first; filename and id are
	 * added only when non-null.
	 */
	private void broadcastError(String filename, String playlist_id) {

		final Intent msg = new Intent();
		msg.setAction(BROADCAST_ERROR);
		msg.addCategory(Intent.CATEGORY_DEFAULT);
		msg.putExtra(EXTRA_STATUS, state.name());
		
		if (filename != null)
			msg.putExtra(EXTRA_FILENAME, filename);
		
		if (playlist_id != null)
			msg.putExtra(EXTRA_PLAYLIST_ID, playlist_id);
		
		broadcastManager.sendBroadcast(msg);
	}
}

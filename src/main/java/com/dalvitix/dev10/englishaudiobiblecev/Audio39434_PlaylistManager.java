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
public class Audio39434_PlaylistManager extends IntentService {
	
    /**
     * An action to load the application's playlist from a specified file
     */
    public static final String LOAD = getActionPrefix() + "action.LOAD";

    /**
     * An action to expand the application's playlist from specified resources
     */
    public static final String EXPAND = getActionPrefix() + "action.EXPAND";

    /**
     * An action to save the application's playlist to a specified file
     */
    public static final String SAVE = getActionPrefix() + "action.SAVE";

    /**
     * An action to cancel any current loading or expanding of the playlist
     */
    public static final String CANCEL = getActionPrefix() + "action.CANCEL";

	/**
	 * An intent extra used to specify the filename for a playlist being loaded, expanded
	 * or saved
	 */
	public static final String FILENAME = "com.dalvitix.dev10.englishaudiobiblecev." +
			"PlaylistManager.extra.FILENAME";
	
	/**
	 * An intent extra used to specify a resource ID that identifies an array in res/values with
	 * the names of files that make up a playlist being expanded.
	 */
	public static final String FILES_RES_ID = "com.dalvitix.dev10.englishaudiobiblecev." +
			"PlaylistManager.extra.FILES_RES_ID";

	/**
	 * An intent extra used to specify a resource ID that identifies an array in res/values with
	 * the titles of items that make up a playlist being expanded.
	 */
	public static final String TITLES_RES_ID = "com.dalvitix.dev10.englishaudiobiblecev." +
			"PlaylistManager.extra.TITLES_RES_ID";

	/**
	 * An intent extra used to specify a resource ID that identifies an array in res/values with
	 * the descriptions of items that make up a playlist being expanded.
	 */
	public static final String DESCRIPTIONS_RES_ID = "com.dalvitix.dev10.englishaudiobiblecev." +
			"PlaylistManager.extra.DESCRIPTIONS_RES_ID";

	/**
	 * An intent extra used to specify a resource ID that identifies an array in res/values with
	 * the track types of items that make up a playlist being expanded.
	 */
	public static final String TRACK_TYPES_RES_ID = "com.dalvitix.dev10.englishaudiobiblecev." +
			"PlaylistManager.extra.TRACK_TYPES_RES_ID";

	/**
	 * An intent extra that specifies to save the playlist to a file after it is expanded.
	 */
	public static final String SAVE_AFTER_EXPANDING = "com.dalvitix.dev10.englishaudiobiblecev." +
			"PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	/**
	 * An intent extra that specifies the maximum time to treat a file as fresh
	 */
	public static final String MAX_AGE_MILLISECS = "com.dalvitix.dev10.englishaudiobiblecev." +
			"PlaylistManager.extra.MAX_AGE_MILLISECS";

    /**
     * An intent extra used to specify the internal status of the {@code Audio39434_PlaylistManager}
     */
    public static final String STATUS = "com.dalvitix.dev10.englishaudiobiblecev." +
            "PlaylistManager.extra.STATUS";
    
    /**
     * Sent when loading, expanding or saving fails or is cancelled. The STATUS extra carries the
     * status that was current when it was sent.
     */
    public static final String BROADCAST_ERROR = getActionPrefix() + "broadcast.ERROR";

    public static final String BROADCAST_PLAYLIST_LOADED = getActionPrefix() + "broadcast.PLAYLIST_LOADED";
    
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = getActionPrefix() +
    		"broadcast.PLAYLIST_NOT_LOADED";

    public static final String BROADCAST_PLAYLIST_EXPANDED = getActionPrefix() + "broadcast.PLAYLIST_EXPANDED";
    
    public static final String BROADCAST_PLAYLIST_SAVED = getActionPrefix() + "broadcast.PLAYLIST_SAVED";

	public static final String PLAYLIST_ID = "com.dalvitix.dev10.englishaudiobiblecev." +
    		"PlaylistManager.extra.PLAYLIST_ID";
	
    /**
     * Volatile because onStartCommand and onDestroy read it on the main thread while
     * onHandleIntent writes it on the worker thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Also volatile so a CANCEL arriving on the main thread can reach the loader or expander that
     * the worker thread is currently using.
     */
    private volatile Playlist.PlaylistFile loader;
	private volatile Playlist.PlaylistBuilder expander;
	private volatile boolean cancelled;
    
    private LocalBroadcastManager broadcaster;
    /**
     * Static, so it outlives each service instance. It is replaced whenever a load or an expansion
     * is broadcast as successful.
     */
    private static Playlist playlist;
    
    static void setPlaylist(Playlist aPlaylist) {
    	playlist = aPlaylist;
    }
    
    static Playlist getPlaylist() {
    	return playlist;
    }

    /**
     * Creates an IntentService.
     */
    public Audio39434_PlaylistManager() {
        super("Audio39434_PlaylistManager");
    }
    
    @Override
    public void onCreate() {
    	super.onCreate();

		broadcaster = LocalBroadcastManager.getInstance(this);

    }

    @Override
    public void onDestroy() {
    	// A loader created for saving is not cancelled here, so a save already in progress is
    	// allowed to finish when the service is destroyed.
    	if (status != PlaylistStatus.SAVING) {
    		if (loader != null && (loader.isRunning() || loader.isPending())) {
    			loader.state = Playlist.PlaylistFile.LoaderState.CANCELLED;
    		}
    	}
    	if (expander != null && (expander.isRunning() || expander.isPending())) {
    		expander.cancel();
    	}
    	super.onDestroy();
    }

    /**
     * Runs on the main thread, so a CANCEL takes effect even while onHandleIntent is busy with an
     * earlier intent. The CANCEL intent is still queued by super, but onHandleIntent does nothing
     * with it.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
    	if (intent != null) {
            final String action = intent.getAction(); 
			if (CANCEL.equals(action)) {
				// The flag stays set for the rest of this instance's life, so any LOAD or EXPAND
				// still queued after a cancel is also reported as cancelled.
				cancelled = true;
				if (loader != null) {
					loader.state = Playlist.PlaylistFile.LoaderState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				stopSelf();
			}
    	}
    	return super.onStartCommand(intent, flags, startId);
    }
    
	@Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction(); 
            if (LOAD.equals(action)) {
                // Load a playlist from a file; the default maximum age is one day
                setStatus(PlaylistStatus.LOADING);
        		String filename = intent.getStringExtra(FILENAME);
        		// The default of 86400000 ms is 24 × 60 × 60 × 1000, which is one day.
        		long maxAgeMillisecs = intent.getLongExtra(MAX_AGE_MILLISECS, 86400000L);
        		// A missing or empty filename is reported as an error before anything is read.
        		if (filename == null || "".equals(filename)) {
        			setStatus(PlaylistStatus.ERROR_LOADING);
        			broadcastError(filename, null);
        			return;
        		}
        		Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
        		// Cancellation is checked after loading returns, so a cancelled load is reported
        		// as cancelled even if a playlist was produced.
        		if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
        			setStatus(PlaylistStatus.CANCELLED_LOADING);
        			broadcastError(filename, null);
        		} else if (playlist != null) {
        			broadcastPlaylistLoaded(filename, playlist);
        		} else {
        			// The attempt to load the playlist did not succeed
        			broadcastPlaylistNotLoaded(filename);
        		}
                
    		// Expand the playlist
            } else if (EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Takes a snapshot of the static field, because a broadcast on success replaces
                // it.
                final Playlist oldPlaylist = playlist;
                if (oldPlaylist == null) {
    				setStatus(PlaylistStatus.ERROR_EXPANDING);
        			broadcastError(null, null);
        			return;
                }
	    		int resId = 0;
	    		int titlesResId = 0;
	    		int descriptionsResId = 0;
	    		int typesResId = 0;
	    		String filename = null;
	    		boolean save = false;
	    		Playlist newPlaylist = null;
	    		// The id is captured now so that error broadcasts can still name the playlist
	    		// being expanded.
	    		final String playlistId = oldPlaylist.id;

	    		resId = intent.getIntExtra(FILES_RES_ID, 0);
	    		titlesResId = intent.getIntExtra(TITLES_RES_ID, 0);
	    		descriptionsResId = intent.getIntExtra(DESCRIPTIONS_RES_ID, 0);
	    		typesResId = intent.getIntExtra(TRACK_TYPES_RES_ID, 0);
	    		filename = intent.getStringExtra(FILENAME);
	    		// An empty filename turns off saving. A null filename falls through to the extra,
	    		// but savePlaylist rejects null and reports an error.
	    		if ("".equals(filename)) {
	    			save = false;
	    		} else {
	    			save = intent.getBooleanExtra(SAVE_AFTER_EXPANDING, false);
	    		}
                if (cancelled) {
        			// Cancel the expansion of the playlist before beginning
        			setStatus(PlaylistStatus.CANCELLED_EXPANDING);
        			broadcastError(null, oldPlaylist.id);
        			return;
                } else {
            		Resources resources = getResources();
            		if (resources != null) {
            			expander = new Playlist.PlaylistBuilder(oldPlaylist.id, oldPlaylist.name);
						if (expander != null) {
							String[] files = resources.getStringArray(resId);
							String[] titles = resources.getStringArray(titlesResId);
							String[] descriptions = resources.getStringArray(descriptionsResId);
							String[] types = resources.getStringArray(typesResId);
							// The new playlist keeps the old playlist's timestamp, title,
							// description and item count.
							expander.version = oldPlaylist.version;
							expander.description = oldPlaylist.description;
							expander.name = oldPlaylist.name;
							expander.tracks = oldPlaylist.tracks;
							expander.ownerClassName = oldPlaylist.ownerClassName;
							newPlaylist = expander.addTracks(files, titles, descriptions, types).build();
						}
            		}
                }

        		if (expander == null || !expander.isCancelled()) {
        			if (newPlaylist != null) {
        				setStatus(PlaylistStatus.EXPANDED);
                		// AudioService is told about the new playlist before
                		// broadcastPlaylistExpanded replaces the static playlist with it.
                		AudioService.onPlaylistExpanded(newPlaylist);
        				broadcastPlaylistExpanded(newPlaylist);
        				// Saving happens only after the expanded playlist has been broadcast, so
        				// receivers see the expansion even if saving fails.
        				if (save) {
        					savePlaylist(newPlaylist, filename);
        				}
        			} else {
        				setStatus(PlaylistStatus.ERROR_EXPANDING);
        				broadcastError(null, playlistId);
                }
        		} else {
    				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
        			broadcastError(null, playlistId);
        		}

    		// Save the playlist
            } else if (SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                final String filename = intent.getStringExtra(FILENAME);
    			// Uses whatever static playlist is current. If it is null, savePlaylist reports
    			// ERROR_SAVING.
    			savePlaylist(playlist, filename);

    		// Cancelling is handled in onStartCommand
            } else if (CANCEL.equals(action)) {
    		}
        }
    }

    /**
     * Loads the playlist from a file.  The playlist is returned only if the file is
     * fresh, that is, not older than {@code maxTTL}.
     * @param filename The filename of the playlist to load.
     * @param maxTTL The maximum age of the cached playlist file before it is treated as stale,
     * or zero or less to accept any age.
     * @return The loaded playlist, or null if it was not loaded
     */
    private Playlist loadPlaylist(String filename, long maxTTL) {
		Playlist result = null;
        // Stored in the field so that onStartCommand and onDestroy can cancel it from the main
        // thread.
        loader = new Playlist.PlaylistFile();
		if (loader != null) {
			try {
				// The current time is read before loading, so the age is measured from when the
				// request started.
				final long currentTime = System.currentTimeMillis();
				loader.load(this, filename);
				if (!loader.isCancelled() && !loader.isFailed()) {
					long timePastSave = currentTime - loader.lastModified;
					// Saved 1000 ms ago with maxTTL 86400000 gives FRESH. A save time later than
					// now gives a negative age, which is STALE. A maxTTL of 0 or less accepts any
					// age.
					if (maxTTL <= 0 || (0 <= timePastSave && timePastSave <= maxTTL)) {
						result = loader.read(this);
	        			setStatus(PlaylistStatus.FRESH);
	            		// AudioService is notified only for a fresh load. A stale file leaves the
	            		// result null.
	            		AudioService.onPlaylistLoaded(result);
					} else {
						setStatus(PlaylistStatus.STALE);
					}
				}
			} catch (FileNotFoundException ex) {
				// A missing file is reported as NOT_FOUND rather than as an error. The caller then
				// broadcasts that the playlist was not loaded.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return result;
    }

    /**
     * Saves the playlist
     * @param newPlaylist the playlist to save
     * @param filename the file to save it to
     */
    private void savePlaylist(Playlist newPlaylist, String filename) {
    	// A null playlist or a null or empty filename skips saving and falls through to the
    	// ERROR_SAVING broadcast.
    	if (newPlaylist != null && filename != null && !"".equals(filename)) {
	        setStatus(PlaylistStatus.SAVING);
	       	// Replaces the loader field, so a later CANCEL or onDestroy acts on this saving file
	       	// rather than on an earlier load.
	       	loader = new Playlist.PlaylistFile(newPlaylist);
			if (loader == null) {
				return;
			}
			try {
				loader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				broadcastPlaylistSaved(filename);
				// Returning here is the only way to skip the error status and error broadcast
				// below.
				return;
			} catch (IOException e) {
				e.printStackTrace();
			}
        }
    	setStatus(PlaylistStatus.ERROR_SAVING);
    	broadcastError(filename, null);
    }
    
    /**
     * Sets the status of the playlist manager.
     * This should be the only method used to change the status so
     * that it also is persisted to preferences
     * @param status the status to set
     */
    private void setStatus(PlaylistStatus status) {
		// Sets the in-memory field first, so broadcasts sent right after this call carry the new
		// status.
		this.status = status;
		SharedPreferences prefs = getSharedPreferences(
				"com.dalvitix.dev10.englishaudiobiblecev.Audio39434.PlaylistManager", Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
		    	editor.putString("STATUS", status.name());
		    	// commit writes synchronously, so getStatus called from another component sees the
		    	// new value once this returns.
		    	editor.commit();
			}
		}
    }

    /**
     * Retrieves the status of the playlist manager
     * @param context The context used to retrieve the preferences
     * @return The last-saved status of the playlist manager
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
    	PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences(
				"com.dalvitix.dev10.englishaudiobiblecev.Audio39434.PlaylistManager", Context.MODE_PRIVATE);
		if (prefs != null) {
			if (prefs.contains("STATUS")) {
		    	// valueOf throws if the stored name does not match a PlaylistStatus constant.
		    	status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
			}
		}
		return status;
    }
    
    /**
     * Tests whether an expand playlist task is being performed
     * @param context The context used in retrieving the PlaylistManager's internal status
     * @return True if the playlist manager is currently expanding the playlist
     */
    static boolean isExpanding(ContextWrapper context) {
    	return getStatus(context) == PlaylistStatus.EXPANDING;
    }
    
    /**
     * Tests whether a load playlist task is being performed
     * @param context The context used in retrieving the PlaylistManager's internal status
     * @return True if the playlist manager is currently loading or expanding the playlist
     */
    static boolean isLoading(ContextWrapper context) {
    	PlaylistStatus status = getStatus(context);
    	// EXPANDING counts as loading because an expansion builds a new playlist.
    	return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * Tests whether a save playlist task is being performed
     * @param context The context used in retrieving the PlaylistManager's internal status
     * @return True if the playlist manager is currently saving or expanding the playlist
     */
    static boolean isSaving(ContextWrapper context) {
    	PlaylistStatus status = getStatus(context);
    	// EXPANDING counts as saving because an expansion may save its result when
    	// SAVE_AFTER_EXPANDING is set.
    	return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }
    /**
     * Creates an intent to load the playlist from the file {@code filename}.
     * @param context The context creating the intent.
     * @param filename The filename to load the playlist from.
     * @return the newly-created intent
     */
    static Intent createLoadIntent(Context context, String filename) {
    	Intent show = new Intent(LOAD, null, context, Audio39434_PlaylistManager.class);
		show.putExtra(FILENAME, filename);
		// A maximum age of 0 makes loadPlaylist accept a saved file of any age.
		show.putExtra(MAX_AGE_MILLISECS, 0L);
		return show;
    }
    
    private void broadcastError(String filename, String playlistId) {
		Intent showListIntent = new Intent();
		showListIntent.setAction(BROADCAST_ERROR);
		showListIntent.addCategory(Intent.CATEGORY_DEFAULT);
		showListIntent.putExtra(STATUS, status.name());
		if (filename != null) {
			showListIntent.putExtra(FILENAME, filename);
		}
		if (playlistId != null) {
			showListIntent.putExtra(PLAYLIST_ID, playlistId);
		}
		broadcaster.sendBroadcast(showListIntent);
    }
    
    private void broadcastPlaylistLoaded(String filename, Playlist theList) {
		if (theList != null) {
			Intent showListIntent = new Intent();
			showListIntent.setAction(BROADCAST_PLAYLIST_LOADED);
			showListIntent.addCategory(Intent.CATEGORY_DEFAULT);
			// The static playlist is replaced before the broadcast goes out, so receivers calling
			// getPlaylist see the loaded list.
			playlist = theList;
			showListIntent.putExtra(FILENAME, filename);
			showListIntent.putExtra(PLAYLIST_ID, theList.id);
			broadcaster.sendBroadcast(showListIntent);
		}
    }

    private void broadcastPlaylistNotLoaded(String filename) {
		Intent showListIntent = new Intent();
		showListIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
		showListIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// The status (STALE, NOT_FOUND or ERROR_LOADING) tells receivers why nothing was loaded.
		showListIntent.putExtra(STATUS, status.name());
		showListIntent.putExtra(FILENAME, filename);
		broadcaster.sendBroadcast(showListIntent);
    }

    private void broadcastPlaylistExpanded(Playlist theList) {
		if (theList != null) {
			Intent intent = new Intent();
			intent.setAction(BROADCAST_PLAYLIST_EXPANDED);
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			// Replaced before broadcasting, so receivers reading getPlaylist get the expanded
			// list.
			playlist = theList;
			intent.putExtra(PLAYLIST_ID, theList.id);
			broadcaster.sendBroadcast(intent);
		}
    }

    private void broadcastPlaylistSaved(String filename) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(FILENAME, filename);
		broadcaster.sendBroadcast(intent);
    }

    public static String getActionPrefix() {
    	return "com.dalvitix.dev10.englishaudiobiblecev.Audio39434.PlaylistManager.";
    }
    
}

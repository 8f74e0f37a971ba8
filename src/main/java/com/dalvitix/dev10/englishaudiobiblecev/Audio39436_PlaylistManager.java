/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * and reports each result as a local broadcast. Progress is kept both in a volatile field and in
 * private SharedPreferences, so the static helpers can read the latest status from any context,
 * even with no instance running. A loaded or expanded playlist is published in the static
 * currentPlaylist. An expand request then uses it as its base, and a save request writes it out.
 * Cancel intents are caught in onStartCommand on the main thread, which marks the loader or
 * expander in progress as cancelled before the service stops.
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
* An {@link IntentService} subclass for
* handling asynchronous task requests in
* a service on a separate handler thread.
*/
public class Audio39436_PlaylistManager extends IntentService {
	private static final String ACTION_PREFIX = "com.dalvitix.dev10.englishaudiobiblecev.Audio39436.PlaylistManager.";
	private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
	private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
	private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

    private static final String BROADCAST_PREFIX = ACTION_PREFIX + "broadcast.";
    private static final String BROADCAST_LOAD = BROADCAST_PREFIX + "PLAYLIST_LOADED";
    private static final String BROADCAST_EXPAND = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
    private static final String BROADCAST_SAVE = BROADCAST_PREFIX + "PLAYLIST_SAVED";
    private static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";
    private static final String BROADCAST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";

    /**
     * Extras use their own prefix, not ACTION_PREFIX, so senders and receivers must use these
     * exact constants for the keys to match.
     */
    private static final String EXTRA_PREFIX = "com.dalvitix.dev10.englishaudiobiblecev.PlaylistManager.extra.";
	private static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
	private static final String EXTRA_MAX_AGE = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
	private static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
	private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
	private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";

	/**
	 * ACTION_PREFIX without its trailing dot, e.g. "...PlaylistManager." becomes
	 * "...PlaylistManager".
	 */
	private static final String PREFS_NAME = ACTION_PREFIX.substring(0, ACTION_PREFIX.length()-1);
	private static final String PREFS_STATUS = "STATUS";
	/**
	 * 24 * 60 * 60 * 1000 = 86400000. Used only when a load intent carries no EXTRA_MAX_AGE;
	 * createLoadIntent always puts 0 there, which turns the age check off.
	 */
	private static final long DEFAULT_MAX_PLAYLIST_AGE = 86400000; // milliseconds (1 day)

	/**
	 * Static, so it is shared by every service instance and every caller. It is written only by
	 * the setter, a successful load and a successful expand.
	 */
	private static Playlist currentPlaylist;

	private LocalBroadcastManager broadcastManager;
	/**
	 * Volatile because onStartCommand and onDestroy run on the main thread while onHandleIntent
	 * runs on the worker thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile boolean cancelled;
	private volatile Playlist.PlaylistFile loader;
	private volatile Playlist.PlaylistBuilder expander;


	public Audio39436_PlaylistManager() {
        super("Audio39436_PlaylistManager");
    }

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * Reads the persisted status rather than the field, so it works without a live service; it
	 * returns UNKNOWN until setStatus has written one.
	 */
	static PlaylistStatus getStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences preferences = context.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if (preferences != null && preferences.contains(PREFS_STATUS)) {
			status = PlaylistStatus.valueOf(preferences.getString(PREFS_STATUS, PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}

	static boolean isExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return (status == PlaylistStatus.EXPANDING);
	}

	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}

	@Override
	public void onCreate() {
        super.onCreate();

		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

    @Override
	public void onDestroy() {
		// a playlist that is being saved is not cancelled
		if (status != PlaylistStatus.SAVING) {
			if ((loader != null) && (loader.isRunning() || loader.isPending())) {
				loader.state = Playlist.PlaylistFile.LoaderState.CANCELLED;
			}
		}
		if ((expander != null) && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}
		super.onDestroy();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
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
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
        	final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
            	// Set before the filename is checked so that the error broadcast carries a status.
            	setStatus(PlaylistStatus.LOADING);
            	Playlist playlist = null;
            	final String filename = intent.getStringExtra(EXTRA_FILENAME);
            	final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE, DEFAULT_MAX_PLAYLIST_AGE);
            	if ((filename == null) || "".equals(filename)) {
            		setStatus(PlaylistStatus.ERROR_LOADING);
            		broadcastError(filename, null);
            	} else {
	            	playlist = loadPlaylist(filename, maxAge);
					// Cancellation is checked only after loadPlaylist returns. Even if a playlist
					// was read, it is reported as cancelled and currentPlaylist is left as it was.
					if (cancelled || ((loader != null) && loader.isCancelled()) || ((expander != null) && expander.isCancelled())) {
	            		setStatus(PlaylistStatus.CANCELLED_LOADING);
	            		broadcastError(filename, null);
	            	} else if (playlist == null) {
	            		Intent broadcast = new Intent();
	            		broadcast.setAction(BROADCAST_NOT_LOADED);
	            		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
	            		broadcast.putExtra(EXTRA_STATUS, status.name());
	            		broadcast.putExtra(EXTRA_FILENAME, filename);
	            		broadcastManager.sendBroadcast(broadcast);
	            	} else {
	            		if (playlist != null) {
			            	Intent broadcast = new Intent();
			            	broadcast.setAction(BROADCAST_LOAD);
			        		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
			            	// Replaced before the broadcast, so a receiver calling
			            	// getCurrentPlaylist sees the new playlist.
			            	currentPlaylist = playlist;
			            	broadcast.putExtra(EXTRA_FILENAME, filename);
			            	broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
			            	broadcastManager.sendBroadcast(broadcast);
	            		}
	            	}
            	}
            } else if (ACTION_EXPAND.equals(action)) {
            	setStatus(PlaylistStatus.EXPANDING);
            	Playlist playlist = null;
            	// Read once into a local, so the whole expansion uses one base playlist even if
            	// another thread calls setCurrentPlaylist meanwhile.
            	Playlist oldPlaylist = currentPlaylist;
            	String playlistId = null;
            	if (oldPlaylist != null) {
            		playlistId = oldPlaylist.id;
    				// Each id must name a string-array resource. The four arrays are passed
    				// together to addTracks.
    				final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
    				final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
    				final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
    				final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
    				final String filename = intent.getStringExtra(EXTRA_FILENAME);
    				// A null filename passes this test when the flag is set, but savePlaylist then
    				// rejects it, ending in ERROR_SAVING.
    				final boolean save = (!"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
    				if (cancelled) {
    					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
		        		broadcastError(null, oldPlaylist.id);
		        		return;
    				} else if (oldPlaylist != null) {
    					Resources res = getResources();
    					if (res != null) {
		            		// The builder keeps the old id and name, and the other metadata is
		            		// copied over, so the expanded playlist replaces the old one under the
		            		// same id.
		            		expander = new Playlist.PlaylistBuilder(oldPlaylist.id, oldPlaylist.name);
		            		if (expander != null) {
			    				final String[] files = res.getStringArray(filesResId);
			    				final String[] titles = res.getStringArray(titlesResId);
			    				final String[] descriptions = res.getStringArray(descriptionsResId);
			    				final String[] trackTypes = res.getStringArray(trackTypesResId);
			    				expander.name = oldPlaylist.name;
			    				expander.author = oldPlaylist.author;
			    				expander.description = oldPlaylist.description;
			    				expander.artwork = oldPlaylist.artwork;
			    				expander.ownerClassName = oldPlaylist.ownerClassName;
			    				playlist = expander.addTracks(files, titles, descriptions, trackTypes).build();
		            		}
    					}
    				}
    				// A cancelled expander wins over a built result, which is then dropped.
    				if ((expander != null) && expander.isCancelled()){
    					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
		        		broadcastError(null, playlistId);
    				} else if (playlist != null){
            			setStatus(PlaylistStatus.EXPANDED);
            			// The service is told about the expanded playlist before currentPlaylist is
            			// swapped for it.
            			AudioService.onPlaylistExpanded(playlist);
            			if (playlist != null) {
			            	Intent broadcast = new Intent();
			            	broadcast.setAction(BROADCAST_EXPAND);
			        		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
			            	currentPlaylist = playlist;
			            	broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
			            	broadcastManager.sendBroadcast(broadcast);
            			}
        				// Runs after the expand broadcast on the same worker thread, so status
        				// moves EXPANDED, then SAVING, then SAVED or ERROR_SAVING.
        				if (save) {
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
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Saves whatever currentPlaylist holds now; if it is null, savePlaylist reports
				// ERROR_SAVING.
				savePlaylist(currentPlaylist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
            	// cancelling is handled in onStartCommand
            }
        }
    }

	/**
	 * Loads the file, then checks its age. For example, with maxAge 86400000 and a file last
	 * modified two days before, age is 172800000, which is greater than maxAge, so the status
	 * becomes STALE and null is returned. A negative age (a modification time after now) is stale
	 * too. A maxAge of 0 or less skips the check.
	 */
	private Playlist loadPlaylist(String filename, long maxAge) {
		Playlist newPlaylist = null;
		try {
            loader = new Playlist.PlaylistFile();
            if (loader != null) {
                // Taken before load, so age is measured from when loading started.
                long now = System.currentTimeMillis();
                loader.load(this, filename);
                if (!loader.isCancelled() && !loader.isFailed()) {
                	long age = now - loader.lastModified;
                	if ((maxAge > 0) && ((age < 0) || (age > maxAge))) {
                		setStatus(PlaylistStatus.STALE);
                	} else {
                		newPlaylist = loader.read(this);
                		setStatus(PlaylistStatus.FRESH);
                    	AudioService.onPlaylistLoaded(newPlaylist);
                	}
                }
            }
        } catch (FileNotFoundException e) {
        	setStatus(PlaylistStatus.NOT_FOUND);
        } catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
        }

		return newPlaylist;
	}

	/**
	 * Only success returns early. A null playlist, an empty or null filename and an IOException
	 * all fall through to ERROR_SAVING and an error broadcast.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if ((playlist != null) && (filename != null) && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			// Replaces the loader field with a writer for this playlist; because status is SAVING,
			// onDestroy does not cancel it.
			loader = new Playlist.PlaylistFile(playlist);
			if (loader == null) {
				return;
			}
            try {
				loader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
            	Intent broadcast = new Intent();
            	broadcast.setAction(BROADCAST_SAVE);
        		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
            	broadcast.putExtra(EXTRA_FILENAME, filename);
            	broadcastManager.sendBroadcast(broadcast);
            	return;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	/**
	 * commit() writes synchronously, so a getStatus call made after this returns sees the new
	 * value.
	 */
	private void setStatus(PlaylistStatus newStatus) {
		status = newStatus;
		SharedPreferences preferences = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if (preferences != null) {
	    	SharedPreferences.Editor editor = preferences.edit();
	    	if (editor != null) {
	            editor.putString(PREFS_STATUS, newStatus.name());
	            editor.commit();
	    	}
		}
	}

	/**
	 * The status extra comes from the field, which is why every caller sets the status before
	 * calling this.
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
    	broadcastManager.sendBroadcast(broadcast);
	}

	/**
	 * A max age of 0 turns off the staleness check in loadPlaylist, so any existing file is read
	 * however old it is.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD);
    	intent.setClass(context, Audio39436_PlaylistManager.class);
    	intent.putExtra(EXTRA_FILENAME, filename);
    	intent.putExtra(EXTRA_MAX_AGE, 0L);
    	return intent;
	}

	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}

}

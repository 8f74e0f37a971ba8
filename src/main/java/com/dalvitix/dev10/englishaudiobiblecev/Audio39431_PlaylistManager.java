/*
 * Runs playlist loading, expansion and saving on an IntentService worker thread, and reports each
 * outcome as a local broadcast. The current playlist sits in a static field that outlives each
 * service instance: LOAD fills it from a file, EXPAND builds a larger copy from string-array
 * resources and swaps it in, and SAVE writes it back to a file. A CANCEL intent is handled on the
 * main thread in onStartCommand by flagging the loader and builder the worker is using. Every
 * status change is also written to SharedPreferences, so other components can ask for the status
 * through the static getStatus helpers.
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

public class Audio39431_PlaylistManager extends IntentService {
	// Action constants
	private static final String ACTION_PREFIX = "com.dalvitix.dev10.englishaudiobiblecev.Audio39431.PlaylistManager.action.";
	public static final String ACTION_LOAD = ACTION_PREFIX + "LOAD";
	public static final String ACTION_EXPAND = ACTION_PREFIX + "EXPAND";
	public static final String ACTION_SAVE = ACTION_PREFIX + "SAVE";
	public static final String ACTION_CANCEL = ACTION_PREFIX + "CANCEL";
	
	// Broadcast constants
	private static final String BROADCAST_ACTION_PREFIX = "com.dalvitix.dev10.englishaudiobiblecev.Audio39431.PlaylistManager.broadcast.";
	public static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_ACTION_PREFIX + "PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_ACTION_PREFIX + "PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_ACTION_PREFIX + "PLAYLIST_EXPANDED";
	public static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_ACTION_PREFIX + "PLAYLIST_SAVED";
	public static final String BROADCAST_ERROR = BROADCAST_ACTION_PREFIX + "ERROR";
	
	// Extras constants
	private static final String EXTRA_PREFIX = "com.dalvitix.dev10.englishaudiobiblecev.PlaylistManager.extra.";
	public static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
	public static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
	public static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID"; 
	public static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID"; 
	public static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
	public static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
	public static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
	
	// Preferences constants
	private static final String PREFS_PREFIX = "com.dalvitix.dev10.englishaudiobiblecev.Audio39431.PlaylistManager";

	/**
	 * Key of the status entry inside the preferences file named by PREFS_PREFIX.
	 */
	private static final String STATUS_PREF = "STATUS";
	
	
	/**
	 * Returns the shared prefix up to the class name, without the "action." segment that
	 * ACTION_PREFIX adds.
	 */
	public static String getActionPrefix() {
		return "com.dalvitix.dev10.englishaudiobiblecev.Audio39431.PlaylistManager.";
	}

	/**
	 * Volatile because the worker thread assigns these while onStartCommand and onDestroy read
	 * them on the main thread to cancel work in progress.
	 */
	private volatile Playlist.PlaylistFile store;
	private volatile Playlist.PlaylistBuilder expander;
	private LocalBroadcastManager broadcaster;
	/**
	 * In-memory copy of the status; setStatus keeps it in step with the persisted value that
	 * broadcasts and getStatus report.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile boolean cancelled;
	
	/**
	 * Static so a playlist loaded by one run of the service is still there for a later EXPAND or
	 * SAVE, as long as the process lives.
	 */
	private static Playlist loadedPlaylist;
	
	static void setLoadedPlaylist(Playlist loadedPlaylist) {
		Audio39431_PlaylistManager.loadedPlaylist = loadedPlaylist;
	}


	static Playlist getLoadedPlaylist() {
		return loadedPlaylist;
	}


	public Audio39431_PlaylistManager() {
		super("Audio39431_PlaylistManager");
	}


	@Override
	public void onCreate() {
		super.onCreate();
		broadcaster = LocalBroadcastManager.getInstance(this);
	}


	/**
	 * Cancels a pending or running load or build, but leaves the store alone while status is
	 * SAVING so a save in progress is not cut off.
	 */
	@Override
	public void onDestroy() {
		if (status != PlaylistStatus.SAVING && store != null  && (store.isPending() || store.isRunning()))
			store.state = Playlist.PlaylistFile.LoaderState.CANCELLED;
		
		if (expander != null && (expander.isPending() || expander.isRunning()))
			expander.cancel();
		
		super.onDestroy();
	}


	/**
	 * Runs on the main thread as soon as the intent arrives, so a cancel reaches a job the worker
	 * is already running. The CANCEL intent is still queued afterwards and onHandleIntent ignores
	 * it.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				
				if (store != null)
					store.state = Playlist.PlaylistFile.LoaderState.CANCELLED;
				
				if (expander != null)
					expander.cancel();
				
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
				setStatus(PlaylistStatus.LOADING);
				Playlist playlist = null;
				
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// The default is 24 * 60 * 60 * 1000 ms, one day; createLoadIntent passes 0
				// instead.
				final long maxAgeMilliSecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000); // 1 day
				
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
				else {
					playlist = loadPlaylist(filename, maxAgeMilliSecs);
					
					// A cancel from any of the three sources wins over a result, even a playlist
					// that did load.
					if (cancelled || (store != null && store.isCancelled()) || (expander != null && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
					else if (playlist != null) {
						if (playlist != null) {
							final Intent responseIntent = new Intent();
							
							responseIntent.setAction(BROADCAST_PLAYLIST_LOADED);
							responseIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// Stored before the broadcast is sent, so a receiver that calls
							// getLoadedPlaylist sees the new playlist.
							setLoadedPlaylist(playlist);
							responseIntent.putExtra(EXTRA_FILENAME, filename);
							responseIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							
							broadcaster.sendBroadcast(responseIntent);
						}
					}
					else {
						// The status set by loadPlaylist, such as STALE, NOT_FOUND or
						// ERROR_LOADING, goes into EXTRA_STATUS so receivers can tell why nothing
						// loaded.
						final Intent responseIntent = new Intent();
						
						responseIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						responseIntent.addCategory(Intent.CATEGORY_DEFAULT);
						
						responseIntent.putExtra(EXTRA_STATUS, status.name());
						responseIntent.putExtra(EXTRA_FILENAME, filename);
						
						broadcaster.sendBroadcast(responseIntent);
					}
				}
			}
			else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				Playlist builtPlaylist = null;
				final Playlist destPlaylist = getLoadedPlaylist();
				
				if (destPlaylist == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
				else {
					final String destPlaylistId = destPlaylist.id;
					// A missing extra gives 0, which is never a valid resource id, so callers must
					// supply all four arrays.
					final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					final String filename = intent.getStringExtra(EXTRA_FILENAME);
					// A null filename passes this test; with the flag set, savePlaylist then
					// rejects it and broadcasts ERROR_SAVING.
					final boolean isSaveAfterExpand = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, destPlaylist.id);
						return;
					}
					else if (destPlaylist != null) {
						final Resources resources = getResources();
						
						if (resources != null) {
							expander = new Playlist.PlaylistBuilder(destPlaylist.id, destPlaylist.name);
							
							if (expander != null) {
								final String[] files = resources.getStringArray(filesResId);
								final String[] titles = resources.getStringArray(titlesResId);
								final String[] descriptions = resources.getStringArray(descriptionsResId);
								final String[] trackTypes = resources.getStringArray(trackTypesResId);
								
								// Copies the metadata of the current playlist, so the built
								// playlist keeps its id, name, path and owner and differs only by
								// the added tracks.
								final Playlist.PlaylistBuilder builder = expander;
								builder.path = destPlaylist.path;
								builder.author = destPlaylist.author;
								builder.description = destPlaylist.description;
								builder.artwork = destPlaylist.artwork;
								builder.ownerClassName = destPlaylist.ownerClassName;
								builtPlaylist = builder.addTracks(files, titles, descriptions, trackTypes)
										.build();
							}
						}
					}
					
					// The builder can be cancelled while building, from onStartCommand or
					// onDestroy.
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, destPlaylistId);
					}
					else if (builtPlaylist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						
						// Notified with the expanded playlist, before it replaces the old one as
						// the loaded playlist.
						AudioService.onPlaylistExpanded(builtPlaylist);
						
						if (builtPlaylist != null) {
							final Intent responseIntent = new Intent();
							
							responseIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
							responseIntent.addCategory(Intent.CATEGORY_DEFAULT);
							setLoadedPlaylist(builtPlaylist);
							responseIntent.putExtra(EXTRA_PLAYLIST_ID, builtPlaylist.id);
							
							broadcaster.sendBroadcast(responseIntent);
						}
						
						// Saving runs after the expanded broadcast, so the status moves EXPANDED,
						// then SAVING, then SAVED or ERROR_SAVING.
						if (isSaveAfterExpand)
							savePlaylist(builtPlaylist, filename);
					}
					else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, destPlaylistId);
					}
				}
			}
			else if (ACTION_SAVE.equals(action)) {
				// Saves the static loaded playlist. If none is loaded, savePlaylist reports
				// ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);
				final Playlist playlist = getLoadedPlaylist();
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				
				savePlaylist(playlist, filename);
			}
			else if (ACTION_CANCEL.equals(action)) {
				// Do nothing, already handled in onStartCommand
			}
		}
	}


	/**
	 * Returns null whenever no playlist is read: failure, cancel, stale file or missing file. The
	 * status it sets tells the caller which case happened.
	 */
	private Playlist loadPlaylist(final String filename, final long maxAgeMilliSecs) {
		Playlist playlist = null;
		
		// Load the playlist from the playlist file.
		store = new Playlist.PlaylistFile();
		
		if (store != null) {
			try {
				// Taken before the load starts, so the file age is measured against the start of
				// the request.
				final long now = System.currentTimeMillis();
				store.load(this, filename);
				
				// On a cancel the status stays LOADING; onHandleIntent then sees the cancel flag
				// and sets CANCELLED_LOADING.
				if (store.isCancelled() || store.isFailed()) {
					// Loading was cancelled or an error occurred.  Record the error (loadPlaylist fails).
					if (store.isFailed())
						setStatus(PlaylistStatus.ERROR_LOADING);
				}
				else {
					// Example: now 100000, lastModified 40000 gives an age of 60000 ms, well under
					// the one-day default, so the file is read. A lastModified in the future gives
					// a negative age, which counts as stale.
					final long playlistAge = now - store.lastModified;
					
					// maxAgeMilliSecs is 0 or less; playlists never go stale, just parse and load.
					if (maxAgeMilliSecs <= 0) {
						playlist = store.read(this);
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(playlist);
					}
					else {
						// Check to see if the playlist has gotten stale.
						if (playlistAge < 0 || playlistAge > maxAgeMilliSecs) {
							setStatus(PlaylistStatus.STALE);
							// Playlist has gone stale, or a negative amount of time has passed.
							// (Is the clock messed up on this device?)
						}
						else {
							playlist = store.read(this);
							setStatus(PlaylistStatus.FRESH);
							AudioService.onPlaylistLoaded(playlist);
						}
					}
				}
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				// Thrown if the file exists, but could not be read.
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		return playlist;
	}


	/**
	 * Every path that does not reach SAVED ends at the !success branch, so a bad argument, a
	 * failed save or an IOException each produce one ERROR_SAVING broadcast.
	 */
	private void savePlaylist(final Playlist playlist, final String filename) {
		boolean success = false;
		
		if (playlist == null || filename == null || "".equals(filename)) {
			// We were not passed a playlist or a filename.
		}
		else {
			setStatus(PlaylistStatus.SAVING);
			// Replaces the load store, so a later CANCEL marks this save's file object. onDestroy
			// skips it because the status is SAVING.
			store = new Playlist.PlaylistFile(playlist);
			
			if (store == null) {
				// No file object to save with.
			}
			else {
				try {
					store.save(this, filename);
					success = true;
					setStatus(PlaylistStatus.SAVED);
					
					final Intent intent = new Intent();
					
					intent.setAction(BROADCAST_PLAYLIST_SAVED);
					intent.addCategory(Intent.CATEGORY_DEFAULT);
					intent.putExtra(EXTRA_FILENAME, filename);
					
					broadcaster.sendBroadcast(intent);
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		
		if (!success) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}
	
	
	/**
	 * commit() writes synchronously, so getStatus called from another component sees the new value
	 * as soon as this returns.
	 */
	private void setStatus(final PlaylistStatus status) {
		this.status = status;
		
		final SharedPreferences prefs = getSharedPreferences(PREFS_PREFIX, MODE_PRIVATE);
		
		if (prefs != null) {
			final SharedPreferences.Editor editor = prefs.edit();
			
			if (editor != null) {
				editor.putString(STATUS_PREF, status.name());
				editor.commit();
			}
		}
	}
	
	
	/**
	 * Reads the persisted status rather than the instance field, so it works from any
	 * ContextWrapper even when the service is not running. Returns UNKNOWN if no status was ever
	 * written.
	 */
	static PlaylistStatus getStatus(final ContextWrapper contextWrapper) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		final SharedPreferences prefs = contextWrapper.getSharedPreferences(PREFS_PREFIX, MODE_PRIVATE);
		
		if (prefs != null) {
			if (prefs.contains(STATUS_PREF)) {
				status = PlaylistStatus.valueOf(prefs.getString(STATUS_PREF, PlaylistStatus.UNKNOWN.name()));
			}
		}
		
		return status;
	}
	
	
	static boolean isExpanding(final ContextWrapper contextWrapper) {
		return getStatus(contextWrapper) == PlaylistStatus.EXPANDING;
	}
	
	
	static boolean isLoadingOrExpanding(final ContextWrapper contextWrapper) {
		final PlaylistStatus status = getStatus(contextWrapper);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}
	
	
	static boolean isSavingOrExpanding(final ContextWrapper contextWrapper) {
		final PlaylistStatus status = getStatus(contextWrapper);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}
	
	
	/**
	 * Sets a max age of 0, which makes loadPlaylist skip the staleness check and always read an
	 * existing file.
	 */
	static Intent createLoadIntent(final Context context, final String filename) {
		final Intent intent = new Intent(Audio39431_PlaylistManager.ACTION_LOAD, null, context, Audio39431_PlaylistManager.class);
		intent.putExtra(Audio39431_PlaylistManager.EXTRA_FILENAME, filename);
		intent.putExtra(Audio39431_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}
	
	
	/**
	 * Always includes the current status name. The filename and playlist id are added only when
	 * they are non-null.
	 */
	private void broadcastError(final String filename, final String playlistId) {
		final Intent intent = new Intent();
		
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		
		if (filename != null)
			intent.putExtra(EXTRA_FILENAME, filename);
		
		if (playlistId != null)
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		
		broadcaster.sendBroadcast(intent);
	}
	

}

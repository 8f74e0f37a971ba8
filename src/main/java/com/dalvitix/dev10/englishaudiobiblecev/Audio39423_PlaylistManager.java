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
 * IntentService that loads, expands and saves the shared playlist one request at a time on a
 * worker thread, reporting progress through a status kept in memory and in shared preferences and
 * through local broadcasts.
 */
public class Audio39423_PlaylistManager extends IntentService {

	// Local broadcaster
	private LocalBroadcastManager broadcaster;

	// Object we follow.
	private static Playlist currentPlaylist;

	// Thread-safe members
	private volatile Playlist.PlaylistFile playlistLoader;
	/**
	 * Volatile because onStartCommand and onDestroy run on the main thread while onHandleIntent
	 * runs on the worker thread and assigns these.
	 */
	private volatile Playlist.PlaylistBuilder playlistExpander;
	private volatile boolean cancelled;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	/**
	 * Construct and initialize
	 */
	public Audio39423_PlaylistManager() {
		super("Audio39423_PlaylistManager");
	}

	static void setCurrentPlaylist(Playlist playlist) {
		Audio39423_PlaylistManager.currentPlaylist = playlist;
	}

	static Playlist getCurrentPlaylist() {
		return Audio39423_PlaylistManager.currentPlaylist;
	}
	/**
	 * Create handler for inter-Activity message broadcasting
	 */
	@Override
	public void onCreate() {
		super.onCreate();
		broadcaster = LocalBroadcastManager.getInstance(this);
	}

	/**
	 * Cancel builder or loader if present and running.
	 */
	@Override
	public void onDestroy() {
		// A loader in use for saving is not marked cancelled, so a save that is under way when the
		// service is destroyed is left to finish.
		if ( status != PlaylistStatus.SAVING ) {
			if ( null != playlistLoader ) {
				if ( playlistLoader.isPending() || playlistLoader.isRunning() )
					playlistLoader.state = Playlist.PlaylistFile.LoaderState.CANCELLED;
			}
		}
		if ( null != playlistExpander ) {
			if ( playlistExpander.isPending() || playlistExpander.isRunning() )
				playlistExpander.cancel();
		}

		super.onDestroy();
	}

	/**
	 * Intercept request to cancel operation
	 * @param intent Contains requested action, and possibly other information.
	 * @param flags Service-related flags 
	 * @param startId A unique integer representing this specific request to start.
	 * @return Value returned by the superclass
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Cancel requests are handled here, outside the worker thread that
		// runs onHandleIntent().
		if ( null != intent ) {
			// Cancellation must be caught here because onHandleIntent only runs after the current
			// request has finished, which would be too late to interrupt it.
			if ( "com.dalvitix.dev10.englishaudiobiblecev.Audio39423.PlaylistManager.action.CANCEL".equals(intent.getAction()) ) {
				// Also stops requests that are queued but not yet started: EXPAND checks this flag
				// before building, and LOAD checks it after loading.
				cancelled = true;
				if ( null != playlistLoader )
					playlistLoader.state = Playlist.PlaylistFile.LoaderState.CANCELLED;
				if ( null != playlistExpander )
					playlistExpander.cancel();
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}
	
	/**
	 * Load or expand playlist, or save expanded playlist, depending upon what was requested
	 * @param intent Contains requested action, and possibly other information.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		Playlist playlist = null;
		if ( null != intent ) {
			final String action = intent.getAction();
			if ( "com.dalvitix.dev10.englishaudiobiblecev.Audio39423.PlaylistManager.action.LOAD".equals(action) ) {
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra("com.dalvitix.dev10.englishaudiobiblecev.PlaylistManager.extra.FILENAME");
				// Defaults to one day (1000 * 60 * 60 * 24 = 86,400,000 ms) when the extra is
				// missing; createLoadIntent always passes 0, which turns the age check off.
				final long maxAgeMillisecs = intent.getLongExtra("com.dalvitix.dev10.englishaudiobiblecev.PlaylistManager.extra.MAX_AGE_MILLISECS", 1000 * 60 * 60 * 24);
				if ( null == filename || "".equals(filename) ) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				} else {
					playlist = loadPlaylist(filename, maxAgeMillisecs);
					// The playlist is published only when neither the service nor either worker
					// was cancelled; otherwise the result is dropped even if loading succeeded.
					if( !cancelled && (null == playlistLoader || !playlistLoader.isCancelled()) && (null == playlistExpander || !playlistExpander.isCancelled())) {
						if ( playlist != null ) {
							// Broadcast information about it
							if ( null != playlist ) {
								final Intent broadcastIntent = new Intent();
								broadcastIntent.setAction("com.dalvitix.dev10.englishaudiobiblecev.Audio39423.PlaylistManager.broadcast.PLAYLIST_LOADED");
								broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
								// Stored before the broadcast is sent so that receivers can read
								// it through getCurrentPlaylist.
								setCurrentPlaylist(playlist);
								broadcastIntent.putExtra("com.dalvitix.dev10.englishaudiobiblecev.PlaylistManager.extra.FILENAME", filename);
								broadcastIntent.putExtra("com.dalvitix.dev10.englishaudiobiblecev.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
								broadcaster.sendBroadcast(broadcastIntent);
							}
						} else {
							// Unable to load playlist
							final Intent broadcastIntent = new Intent();
							broadcastIntent.setAction("com.dalvitix.dev10.englishaudiobiblecev.Audio39423.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// Status carries the reason for the failure, for example NOT_FOUND,
							// STALE or ERROR_LOADING, as set by loadPlaylist.
							broadcastIntent.putExtra("com.dalvitix.dev10.englishaudiobiblecev.PlaylistManager.extra.STATUS", status.name());
							broadcastIntent.putExtra("com.dalvitix.dev10.englishaudiobiblecev.PlaylistManager.extra.FILENAME", filename);
							broadcaster.sendBroadcast(broadcastIntent);
						}
					} else {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
				}
			} else if ( "com.dalvitix.dev10.englishaudiobiblecev.Audio39423.PlaylistManager.action.EXPAND".equals(action) ) {
				setStatus(PlaylistStatus.EXPANDING);
				final Playlist playlistToBeExpanded = getCurrentPlaylist();
				String playlistId = null;
				if ( null == playlistToBeExpanded ) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				} else {
					playlistId = playlistToBeExpanded.id;
					// Missing resource ids default to 0, and getStringArray(0) throws
					// Resources.NotFoundException instead of returning an empty array.
					final int filesResId = intent.getIntExtra("com.dalvitix.dev10.englishaudiobiblecev.PlaylistManager.extra.FILES_RES_ID", 0);
					final int titlesResId = intent.getIntExtra("com.dalvitix.dev10.englishaudiobiblecev.PlaylistManager.extra.TITLES_RES_ID", 0);
					final int descriptionsResId = intent.getIntExtra("com.dalvitix.dev10.englishaudiobiblecev.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					final int trackTypesResId = intent.getIntExtra("com.dalvitix.dev10.englishaudiobiblecev.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					final String filename = intent.getStringExtra("com.dalvitix.dev10.englishaudiobiblecev.PlaylistManager.extra.FILENAME");
					// A null filename is not equal to "", so it lets the extra through;
					// savePlaylist then rejects the null and reports ERROR_SAVING.
					final boolean saveAfterExpanding =
							!"".equals(filename) ? intent.getBooleanExtra("com.dalvitix.dev10.englishaudiobiblecev.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false) : false;
					Playlist expandedPlaylist = null;
					if ( cancelled ) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistToBeExpanded.id);
						return;
					} else if ( null != playlistToBeExpanded ) {
						final Resources res = getResources();
						if ( null != res ) {
							playlistExpander =
									new Playlist.PlaylistBuilder(playlistToBeExpanded.id, playlistToBeExpanded.name);
							if ( null != playlistExpander ) {
								final String[] files = res.getStringArray(filesResId);
								final String[] titles = res.getStringArray(titlesResId);
								final String[] descriptions = res.getStringArray(descriptionsResId);
								final String[] trackTypes = res.getStringArray(trackTypesResId);
								playlistExpander.description = playlistToBeExpanded.description;
								playlistExpander.author = playlistToBeExpanded.author;
								playlistExpander.description = playlistToBeExpanded.description;
								playlistExpander.category = playlistToBeExpanded.category;
								playlistExpander.ownerClassName = playlistToBeExpanded.ownerClassName;
								expandedPlaylist =
										playlistExpander
										.addTracks(files, titles, descriptions, trackTypes)
										.build();
							}
						}
					}
					// Cancellation takes priority even when build() returned a playlist.
					if ( playlistExpander != null && playlistExpander.isCancelled() ) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistToBeExpanded.id);
					} else if ( null != expandedPlaylist ) {
						setStatus(PlaylistStatus.EXPANDED);
						// Provide the tracks to the service
						AudioService.onPlaylistExpanded(expandedPlaylist);
						// Broadcast information about it
						if ( null != expandedPlaylist ) {
							final Intent broadcastIntent = new Intent();
							broadcastIntent.setAction("com.dalvitix.dev10.englishaudiobiblecev.Audio39423.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// Replaces the shared playlist with the expanded one before the
							// broadcast, and before the optional save, which reads it from here.
							setCurrentPlaylist(expandedPlaylist);
							broadcastIntent.putExtra("com.dalvitix.dev10.englishaudiobiblecev.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
							broadcaster.sendBroadcast(broadcastIntent);
						}
						if ( saveAfterExpanding ) {
							savePlaylist(expandedPlaylist, filename);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				}
			} else if ( "com.dalvitix.dev10.englishaudiobiblecev.Audio39423.PlaylistManager.action.SAVE".equals(action) ) {
				setStatus(PlaylistStatus.SAVING);
				// Saves whatever playlist is current; if there is none, savePlaylist reports
				// ERROR_SAVING.
				savePlaylist(getCurrentPlaylist(), intent.getStringExtra("com.dalvitix.dev10.englishaudiobiblecev.PlaylistManager.extra.FILENAME"));
			} else if ( "com.dalvitix.dev10.englishaudiobiblecev.Audio39423.PlaylistManager.action.CANCEL".equals(action) ) {
			}
		}
	}

	/**
	 * Actually load playlist, but do not save a copy of it to the filesystem.
	 * @param filename Name of file to load.
	 * @param maxAgeMillisecs Maximum allowable age in milliseconds of play list.
	 * @return Playlist on success, else null.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
		// Returns null on a stale, missing, failed or cancelled load; the reason is left in
		// status.
		Playlist playlist = null;
		playlistLoader = new Playlist.PlaylistFile();
		if ( null != playlistLoader ) {
			long age = 0;
			try {
				// The time is taken before the load, so the load's own duration does not count
				// toward the age.
				final long currentTimeMillisecs = System.currentTimeMillis();
				playlistLoader.load(this, filename);
				if ( !playlistLoader.isCancelled() && !playlistLoader.isFailed() ) {
					age = currentTimeMillisecs - playlistLoader.lastModified;
					// A negative age means the file's timestamp lies in the future, and that is
					// also treated as stale. With maxAgeMillisecs <= 0, any age is accepted.
					if ( maxAgeMillisecs > 0 && (age < 0 || age > maxAgeMillisecs) ) {
						setStatus(PlaylistStatus.STALE);
					} else {
						playlist = playlistLoader.read(this);
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(playlist);
					}
				} else if ( playlistLoader.isFailed() ) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

	/**
	 * Method to save the given playlist
	 */
	private void savePlaylist(Playlist playlistToBeSaved, String filename) {
		if ( null != playlistToBeSaved && null != filename && !"".equals(filename) ) {
			setStatus(PlaylistStatus.SAVING);
			// The save reuses the playlistLoader field, so onDestroy and CANCEL can reach it;
			// onDestroy skips it while status is SAVING.
			playlistLoader = new Playlist.PlaylistFile(playlistToBeSaved);
			if ( null != playlistLoader ) {
				try {
					playlistLoader.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					Intent intent = new Intent();
					intent.setAction("com.dalvitix.dev10.englishaudiobiblecev.Audio39423.PlaylistManager.broadcast.PLAYLIST_SAVED");
					intent.addCategory(Intent.CATEGORY_DEFAULT);
					intent.putExtra("com.dalvitix.dev10.englishaudiobiblecev.PlaylistManager.extra.FILENAME", filename);
					broadcaster.sendBroadcast(intent);
					// The early return on success means the error path below runs for every
					// failure: invalid arguments or an IOException.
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
	 * Sets the current status of operation, and writes to the shared preferences
	 * @param newStatus New status to be set.
	 */
	private void setStatus(PlaylistStatus newStatus) {
		// The field is set first, so broadcasts read the new value. It is also persisted so that
		// other components can query it with getStatus without binding to the service.
		status = newStatus;
		SharedPreferences preferences =
				getSharedPreferences("com.dalvitix.dev10.englishaudiobiblecev.Audio39423.PlaylistManager", MODE_PRIVATE);
		if ( null != preferences ) {
			SharedPreferences.Editor editor = preferences.edit();
			if ( null != editor ) {
				editor.putString("STATUS", newStatus.name());
				// commit() is synchronous, so the preference is written before the state-changing
				// broadcast that follows.
				editor.commit();
			}
		}
	}

	/**
	 * Gets status from shared preferences
	 * @param contextWrapper Context used to read the preferences
	 * @return PlaylistStatus
	 */
	static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
		// Get previous status
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences preferences =
				contextWrapper.getSharedPreferences("com.dalvitix.dev10.englishaudiobiblecev.Audio39423.PlaylistManager", MODE_PRIVATE);
		if ( null != preferences ) {
			// valueOf throws IllegalArgumentException if the stored name is not a PlaylistStatus
			// constant.
			if ( preferences.contains("STATUS") )
				status = PlaylistStatus.valueOf(
						preferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}

	/**
	 * Indicates whether something is being expanded
	 * @param contextWrapper Context used to read the preferences
	 * @return boolean
	 */
	static boolean isExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = getStatus(contextWrapper);
		return status == PlaylistStatus.EXPANDING;
	}

	/**
	 * Indicates whether something is being loaded or expanded
	 * @param contextWrapper Context used to read the preferences
	 * @return boolean 
	 */
	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = getStatus(contextWrapper);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	/**
	 * Indicates whether something is being saved or expanded
	 * @param contextWrapper Context used to read the preferences
	 * @return boolean
	 */
	static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = getStatus(contextWrapper);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	/**
	 * Generates intent to load
	 * @param context Context of the caller
	 * @param filename Name of file to load
	 * @return Intent used to load
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent("com.dalvitix.dev10.englishaudiobiblecev.Audio39423.PlaylistManager.action.LOAD", null, context, Audio39423_PlaylistManager.class);
		intent.putExtra("com.dalvitix.dev10.englishaudiobiblecev.PlaylistManager.extra.FILENAME", filename);
		// Zero disables the staleness check, so a user-requested load accepts a playlist file of
		// any age.
		intent.putExtra("com.dalvitix.dev10.englishaudiobiblecev.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
		return intent;
	}

	/**
	 * Generic error broadcast method for error intents
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction("com.dalvitix.dev10.englishaudiobiblecev.Audio39423.PlaylistManager.broadcast.ERROR");
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// The current status is always attached, so receivers can tell which operation failed and
		// why.
		broadcastIntent.putExtra("com.dalvitix.dev10.englishaudiobiblecev.PlaylistManager.extra.STATUS", status.name());
		if ( null != filename )
			broadcastIntent.putExtra("com.dalvitix.dev10.englishaudiobiblecev.PlaylistManager.extra.FILENAME", filename);
		if ( null != playlistId )
			broadcastIntent.putExtra("com.dalvitix.dev10.englishaudiobiblecev.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		broadcaster.sendBroadcast(broadcastIntent);
	}

	/**
	 * Return action prefix for playlist manager
	 * @return Action prefix for playlist manager
	 */
	public static String getActionPrefix() {
		return "com.dalvitix.dev10.englishaudiobiblecev.Audio39423.PlaylistManager.";
	}
}

package com.dalvitix.dev10.englishaudiobiblecev;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * IntentService that loads, expands and saves a playlist one request at a time on its worker
 * thread, and reports each outcome as a local broadcast.
 */
public class Audio39437_PlaylistManager extends IntentService {

	//
	// String constants for broadcasting
	//

	// Actions
	private static String ACTION_PREFIX = "com.dalvitix.dev10.englishaudiobiblecev.Audio39437.PlaylistManager.";
	/**
	 * The LOAD, EXPAND and SAVE actions are handled in onHandleIntent; CANCEL is acted on in
	 * onStartCommand so it takes effect before queued work runs.
	 */
	private static String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
	private static String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	private static String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
	private static String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

	// Categories
	private static String CATEGORY_DEFAULT = "android.intent.category.DEFAULT";

	// Extras
	private static String EXTRA_PREFIX = "com.dalvitix.dev10.englishaudiobiblecev.PlaylistManager.";
	/**
	 * Extras use a different prefix than the actions, so senders and receivers must build keys
	 * from these constants rather than from ACTION_PREFIX.
	 */
	private static String EXTRA_FILENAME = EXTRA_PREFIX + "extra.FILENAME";
	private static String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "extra.FILES_RES_ID";
	private static String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "extra.TITLES_RES_ID";
	private static String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
	private static String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
	/**
	 * Only read during EXPAND, and only when a filename other than the empty string was supplied.
	 */
	private static String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";
	/**
	 * A value of zero or below turns off the age check in loadPlaylistFile.
	 */
	private static String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
	private static String EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS";
	private static String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID";

	// Broadcast actions
	private static String BROADCAST_ACTION_PREFIX = "com.dalvitix.dev10.englishaudiobiblecev.Audio39437.PlaylistManager.";
	/**
	 * Receivers must register on the local broadcast manager to get these actions; they are never
	 * sent system-wide.
	 */
	private static String BROADCAST_ACTION_PLAYLIST_LOADED = BROADCAST_ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
	private static String BROADCAST_ACTION_PLAYLIST_NOT_LOADED = BROADCAST_ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
	private static String BROADCAST_ACTION_PLAYLIST_EXPANDED = BROADCAST_ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
	private static String BROADCAST_ACTION_PLAYLIST_SAVED = BROADCAST_ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
	private static String BROADCAST_ACTION_ERROR = BROADCAST_ACTION_PREFIX + "broadcast.ERROR";

	//
	// Instance variables
	//

	// Broadcaster
	private LocalBroadcastManager mBroadcastMgr;

	// Current playlist
	private static Playlist mCurPlaylist;

	// Current status
	private volatile PlaylistStatus mStatus = PlaylistStatus.UNKNOWN;

	// Set to true when CANCEL action is received
	private volatile boolean cancelRequested;

	// Playlist loading and building objects
	private volatile Playlist.PlaylistFile mLoader;
	/**
	 * Volatile because onStartCommand and onDestroy run on the main thread and cancel these
	 * objects while the worker thread is using them.
	 */
	private volatile Playlist.PlaylistBuilder mBuilder;

	//--------------------------------------------------------------------------
	// Default constructor
	//--------------------------------------------------------------------------

	public Audio39437_PlaylistManager() {
		// The name is given to the worker thread.
		super("Audio39437_PlaylistManager");
	}

	//--------------------------------------------------------------------------
	// Setters and getters
	//--------------------------------------------------------------------------

	static void setCurrentPlaylist(Playlist playlist) {
		// Static, so the current playlist outlives each instance of the service and is shared with
		// the callers of these methods.
		mCurPlaylist = playlist;
	}

	static Playlist getCurrentPlaylist() {
		return mCurPlaylist;
	}

	//--------------------------------------------------------------------------
	// Create the local broadcast manager
	//--------------------------------------------------------------------------

	@Override
	public void onCreate() {
		super.onCreate();
		// Must be set before any request is handled, because every broadcast goes through it.
		mBroadcastMgr = LocalBroadcastManager.getInstance(this);
	}

	//--------------------------------------------------------------------------
	// Cancel the running loader and builder when the service is destroyed
	//--------------------------------------------------------------------------

	@Override
	public void onDestroy() {

		// Cancel our loader thread unless it is saving
		if (mStatus != PlaylistStatus.SAVING && mLoader != null  &&  (mLoader.isRunning() || mLoader.isPending()))
			mLoader.state = Playlist.PlaylistFile.LoaderState.CANCELLED;

		// Cancel the builder thread
		if (mBuilder != null  &&  (mBuilder.isRunning() || mBuilder.isPending()))
			mBuilder.cancel();

		// Let the system finish destroying the service
		super.onDestroy();
	}

	//--------------------------------------------------------------------------
	// Set cancelRequested = true when cancel action is received
	//--------------------------------------------------------------------------

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {

		// If we receive a CANCEL request, stop this service
		if (intent != null  &&  ACTION_CANCEL.equals(intent.getAction())) {

			// Tell the loader thread to cancel
			cancelRequested = true;
			// Setting the state lets a read already in progress on the worker thread see the
			// cancel.
			if (mLoader != null)
				mLoader.state = Playlist.PlaylistFile.LoaderState.CANCELLED;

			// Tell the builder thread to cancel
			if (mBuilder != null)
				mBuilder.cancel();

			// Stop this service
			stopSelf();
		}

		// Non-cancel intents are passed on and queued for onHandleIntent; a cancel intent is
		// passed on too and reaches onHandleIntent as a no-op.
		return super.onStartCommand(intent,flags,startId);
	}

	//--------------------------------------------------------------------------
	// Handle LOAD, EXPAND and SAVE requests on the worker thread and
	// broadcast the results
	//--------------------------------------------------------------------------

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {

				// Try to load the playlist from persisted storage

				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				final long maxAgeMilli = intent.getLongExtra(
					EXTRA_MAX_AGE_MILLISECS, 86400000L);
				// A missing filename is reported as ERROR_LOADING without touching storage.
				if (filename == null  ||  "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
				else {

					// Load the playlist into memory by reading its file

					Playlist playlist = loadPlaylistFile(filename, maxAgeMilli);

					// If our loader thread was cancelled, onHandleIntent()
					// will soon exit. If that happens, there's no sense
					// continuing to do anything else after this load.

					if (cancelRequested  ||
						(mLoader != null  &&  mLoader.isCancelled())  ||
						(mBuilder != null  &&  mBuilder.isCancelled())) {
						// A cancelled load replaces any status set during loading, and the loaded
						// playlist is dropped.
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
						return;
					}

					// Broadcast the loaded playlist or an error about the
					// loading operation

					if (playlist != null) {
						Intent messageIntent = new Intent();
						messageIntent.setAction(BROADCAST_ACTION_PLAYLIST_LOADED);
						messageIntent.addCategory(CATEGORY_DEFAULT);
						// The loaded playlist becomes current before the broadcast is sent, so
						// receivers that call getCurrentPlaylist see it.
						mCurPlaylist = playlist;
						messageIntent.putExtra(EXTRA_FILENAME, filename);
						messageIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
						if (playlist != null)
							mBroadcastMgr.sendBroadcast(messageIntent);
					}
					else {
						Intent messageIntent = new Intent();
						messageIntent.setAction(BROADCAST_ACTION_PLAYLIST_NOT_LOADED);
						messageIntent.addCategory(CATEGORY_DEFAULT);
						// Tells receivers why nothing loaded: NOT_FOUND, STALE or ERROR_LOADING
						// from loadPlaylistFile.
						messageIntent.putExtra(EXTRA_STATUS, mStatus.name());
						messageIntent.putExtra(EXTRA_FILENAME, filename);
						mBroadcastMgr.sendBroadcast(messageIntent);
					}
				}
			}
			else if (ACTION_EXPAND.equals(action)) {

				// Expand the playlist from resources

				setStatus(PlaylistStatus.EXPANDING);
				// Taken into a local once, so a concurrent setCurrentPlaylist does not change
				// which playlist is expanded partway through.
				Playlist current = mCurPlaylist;
				Playlist playlist = null;
				String playlistId = null;
				if (current != null) {
					playlistId = current.id;
					// Zero is not a valid resource id, so a missing extra makes getStringArray
					// throw.
					int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int typesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					String filename = intent.getStringExtra(EXTRA_FILENAME);
					boolean saveAfterExpanding = false;
					// A null filename still passes this test; savePlaylist then rejects it with
					// ERROR_SAVING.
					if (!"".equals(filename))
						saveAfterExpanding = intent.getBooleanExtra(
							EXTRA_SAVE_AFTER_EXPANDING, false);

					// If we receive a CANCEL request, stop this service

					if (cancelRequested) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, current.id);
						return;
					}

					// Expand the main playlist with meta data resources

					else if (current != null  &&  getResources() != null) {

						// Expand the resources into a playlist builder

						mBuilder = new Playlist.PlaylistBuilder(
							current.id, current.name);
						if (mBuilder == null) {
						}
						else {
							// The four arrays are passed to addTracks in parallel, so entries at
							// the same index describe the same track.
							String[] urls = getResources().getStringArray(filesResId);
							String[] titles = getResources().getStringArray(titlesResId);
							String[] descriptions = getResources().getStringArray(descsResId);
							String[] types = getResources().getStringArray(typesResId);
							mBuilder.description = current.description;
							mBuilder.artwork = current.artwork;
							mBuilder.author = current.author;
							mBuilder.language = current.language;
							mBuilder.ownerClassName = current.ownerClassName;

							// Build the playlist

							playlist = mBuilder.addTracks(urls, titles, descriptions, types).build();
						}
					}

					// If the builder was cancelled, onHandleIntent()
					// will soon exit. If that happens, there's no sense
					// continuing to do anything else after this expansion
					// is complete.

					if (mBuilder != null  &&  mBuilder.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
						return;
					}

					// Broadcast the expanded playlist or an error about the
					// expanding operation

					if (playlist != null) {
						// The expanded playlist only becomes current at the broadcast below; the
						// audio service is told about it first.
						setStatus(PlaylistStatus.EXPANDED);

						// Tell the audio service about the expanded playlist

						AudioService.onPlaylistExpanded(playlist);

						// Send out any message about what just happened

						if (playlist != null) {
							Intent messageIntent = new Intent();
							messageIntent.setAction(BROADCAST_ACTION_PLAYLIST_EXPANDED);
							messageIntent.addCategory(CATEGORY_DEFAULT);
							mCurPlaylist = playlist;
							messageIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							mBroadcastMgr.sendBroadcast(messageIntent);
						}

						// Optionally save the expanded playlist

						if (saveAfterExpanding)
							savePlaylist(playlist, filename);
					}
					else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				}
				else {
					// EXPAND needs a current playlist, normally set by an earlier LOAD or
					// setCurrentPlaylist.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			}
			else if (ACTION_SAVE.equals(action)) {

				// Write playlist to persisted storage

				setStatus(PlaylistStatus.SAVING);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Uses whatever playlist is current when the request reaches the worker thread,
				// not when SAVE was sent.
				savePlaylist(mCurPlaylist, filename);
			}
			else if (ACTION_CANCEL.equals(action)) {

				// After this is returned, onDestroy() is called, which
				// takes care of cancelling all of our threads
			}
		}
	}

	//--------------------------------------------------------------------------
	// Load the playlist file and return it, or null if it is missing,
	// stale or could not be read
	//--------------------------------------------------------------------------

	private Playlist loadPlaylistFile(String filename, long maxAgeMilli) {

		// Try to load the playlist from persisted storage

		Playlist playlist = null;
		mLoader = new Playlist.PlaylistFile();
		if (mLoader != null) {
			try {

				// Read the playlist from persisted storage

				long nowMilli = System.currentTimeMillis();
				// Time is taken before reading, so a slow read does not count toward the file's
				// age.
				mLoader.load(this, filename);

				// If our loader thread was cancelled, onHandleIntent()
				// will soon exit. If that happens, there's no sense
				// continuing to do anything else after this load.

				if (mLoader.isCancelled()  ||  mLoader.isFailed()) {
					if (mLoader.isFailed())
						setStatus(PlaylistStatus.ERROR_LOADING);
				}
				else {

					// If MAX_AGE_MILLISECS is specified, decide whether to
					// use it
	
					long age = nowMilli - mLoader.lastModified;
					// A saved time in the future (negative age) also counts as stale, so a clock
					// moved backwards does not keep an old file fresh. Example: maxAge 86,400,000
					// and age 90,000,000 gives STALE.
					if (maxAgeMilli > 0  &&  (age < 0  ||  age > maxAgeMilli)) {
						setStatus(PlaylistStatus.STALE);
					}
					else {
						playlist = mLoader.read(this);
						setStatus(PlaylistStatus.FRESH);

						// Tell the audio service about the loaded playlist

						AudioService.onPlaylistLoaded(playlist);
					}
				}
			}
			catch (FileNotFoundException e) {
				// A missing file leaves the result null with status NOT_FOUND; the caller then
				// broadcasts PLAYLIST_NOT_LOADED.
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		return playlist;
	}

	//--------------------------------------------------------------------------
	// Save the playlist to a file
	//--------------------------------------------------------------------------

	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist == null  ||  filename == null  ||  "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
		else {

			setStatus(PlaylistStatus.SAVING);
			// Replaces the loader, so a later cancel or onDestroy acts on the write instead of the
			// earlier read.
			mLoader = new Playlist.PlaylistFile(playlist);

			// Give up quietly if no playlist file could be created

			if (mLoader == null) {
				return;
			}
			else {
				try {
					mLoader.save(this, filename);
					setStatus(PlaylistStatus.SAVED);

					// Broadcast a message about what just happened

					Intent intent = new Intent();
					intent.setAction(BROADCAST_ACTION_PLAYLIST_SAVED);
					intent.addCategory(CATEGORY_DEFAULT);
					intent.putExtra(EXTRA_FILENAME, filename);
					mBroadcastMgr.sendBroadcast(intent);

					// Everything went well
	
					return;
				}
				catch (IOException e) {
					e.printStackTrace();
				}
			}
			// Reached only after an IOException from the write.
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}

	//--------------------------------------------------------------------------
	// Write current status to shared preferences
	//--------------------------------------------------------------------------

	private void setStatus(PlaylistStatus status) {
		// Stored in memory for this instance and in shared preferences, so the static helpers
		// below can read it from any context.
		mStatus = status;
		SharedPreferences data = getSharedPreferences(
			"com.dalvitix.dev10.englishaudiobiblecev.Audio39437.PlaylistManager",
			Context.MODE_PRIVATE);
		if (data != null) {
			SharedPreferences.Editor editor = data.edit();
			if (editor != null) {
				editor.putString("STATUS", status.name());
				// Written synchronously so a readStatus call right afterwards sees the new value.
				editor.commit();
			}
		}
	}

	//--------------------------------------------------------------------------
	// Get current status from shared preferences
	//--------------------------------------------------------------------------

	static PlaylistStatus readStatus(ContextWrapper wrapper) {
		// Reported when no status was ever stored.
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences data = wrapper.getSharedPreferences(
			"com.dalvitix.dev10.englishaudiobiblecev.Audio39437.PlaylistManager",
			Context.MODE_PRIVATE);
		if (data != null  &&  data.contains("STATUS"))
			status = PlaylistStatus.valueOf(data.getString("STATUS",
				PlaylistStatus.UNKNOWN.name()));
		return status;
	}

	//--------------------------------------------------------------------------
	// Return true if the current status is expanding
	//--------------------------------------------------------------------------

	static boolean isExpanding(ContextWrapper wrapper) {
		PlaylistStatus status = readStatus(wrapper);
		return status == PlaylistStatus.EXPANDING;
	}

	//--------------------------------------------------------------------------
	// Return true if the current status is loading or expanding
	//--------------------------------------------------------------------------

	static boolean isLoadingOrExpanding(ContextWrapper wrapper) {
		PlaylistStatus status = readStatus(wrapper);
		return status == PlaylistStatus.LOADING  ||
			   status == PlaylistStatus.EXPANDING;
	}

	//--------------------------------------------------------------------------
	// Return true if the current status is saving or expanding
	//--------------------------------------------------------------------------

	static boolean isSavingOrExpanding(ContextWrapper wrapper) {
		PlaylistStatus status = readStatus(wrapper);
		return status == PlaylistStatus.SAVING  ||
			   status == PlaylistStatus.EXPANDING;
	}

	//--------------------------------------------------------------------------
	// Create an intent to send to this service
	//--------------------------------------------------------------------------

	static Intent createLoadIntent(Context context, String filename) {
		// The age limit is set to 0, so a load started here accepts a saved file of any age.
		Intent serviceIntent = new Intent(ACTION_LOAD, null,
			context, Audio39437_PlaylistManager.class);
		serviceIntent.putExtra(EXTRA_FILENAME, filename);
		serviceIntent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return serviceIntent;
	}

	//--------------------------------------------------------------------------
	// Send a broadcast about the current error status
	//--------------------------------------------------------------------------

	private void broadcastError(String filename, String playlistId) {

		// Send out any message about what just happened

		Intent intent = new Intent();
		intent.setAction(BROADCAST_ACTION_ERROR);
		intent.addCategory(CATEGORY_DEFAULT);
		// Receivers tell errors apart by this status name, so setStatus must be called before
		// broadcastError.
		intent.putExtra(EXTRA_STATUS, mStatus.name());
		if (filename != null)
			intent.putExtra(EXTRA_FILENAME, filename);
		if (playlistId != null)
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		mBroadcastMgr.sendBroadcast(intent);
	}

	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}
}

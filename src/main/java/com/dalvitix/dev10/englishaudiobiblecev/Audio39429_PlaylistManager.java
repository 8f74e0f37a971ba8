/*
 * Runs playlist work on the IntentService's worker thread, one queued intent at a time. A load
 * request reads a saved playlist file and checks its age. An expand request rebuilds the current
 * playlist with tracks taken from string-array resources. A save request writes the current
 * playlist to a file. Each step records a PlaylistStatus in a field and in shared preferences, and
 * reports its outcome as a local broadcast. The static currentPlaylist passes results between
 * steps: load sets it, expand reads and replaces it, and save writes it out, so expand and save
 * need a playlist to have been set first.
 */
package com.dalvitix.dev10.englishaudiobiblecev;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import com.dalvitix.dev10.englishaudiobiblecev.Playlist.PlaylistBuilder;
import com.dalvitix.dev10.englishaudiobiblecev.Playlist.PlaylistFile;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Service that loads, expands and saves the playlist when its intent is started.
 */
public class Audio39429_PlaylistManager extends IntentService {

	// Intent action prefix
	private static final String ACTION_PREFIX = "com.dalvitix.dev10.englishaudiobiblecev.Audio39429" + ".PlaylistManager.";
	
	// Intent actions received
	public static final String LOAD = ACTION_PREFIX + "action.LOAD";   //"com.dalvitix.dev10.englishaudiobiblecev.Audio39429.PlaylistManager.action.LOAD"
	private static final String EXPAND = ACTION_PREFIX + "action.EXPAND";  //"com.dalvitix.dev10.englishaudiobiblecev.Audio39429.PlaylistManager.action.EXPAND"
	private static final String SAVE = ACTION_PREFIX + "action.SAVE";
	private static final String CANCEL = ACTION_PREFIX + "action.CANCEL";
	
	// Extended data names for intent
	public static final String EXTRA_FILENAME = "com.dalvitix.dev10.englishaudiobiblecev.PlaylistManager.extra.FILENAME";
	public static final String EXTRA_MAX_AGE_MILLISECS = "com.dalvitix.dev10.englishaudiobiblecev.PlaylistManager.extra.MAX_AGE_MILLISECS";
	public static final String EXTRA_FILES_RES_ID = "com.dalvitix.dev10.englishaudiobiblecev.PlaylistManager.extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = "com.dalvitix.dev10.englishaudiobiblecev.PlaylistManager.extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.dalvitix.dev10.englishaudiobiblecev.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = "com.dalvitix.dev10.englishaudiobiblecev.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.dalvitix.dev10.englishaudiobiblecev.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	public static final String EXTRA_PLAYLIST_ID = "com.dalvitix.dev10.englishaudiobiblecev.PlaylistManager.extra.PLAYLIST_ID";
	public static final String EXTRA_STATUS = "com.dalvitix.dev10.englishaudiobiblecev.PlaylistManager.extra.STATUS";
	
	/**
	 * Shared-preferences file that holds the last status under the key STATUS_PREFS_NAME, so other
	 * components can read it through getStatus without binding to the service.
	 */
	private static final String PREFS_NAME = "com.dalvitix.dev10.englishaudiobiblecev.Audio39429.PlaylistManager";
	private static final String STATUS_PREFS_NAME = "STATUS";
	
	// Intent actions broadcast
	public static final String PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
	public static final String PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
	public static final String PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
	public static final String PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
	public static final String ERROR = ACTION_PREFIX + "broadcast.ERROR";
	
	/**
	 * Written on the worker thread in onHandleIntent and read on the main thread in onStartCommand
	 * and onDestroy, which is why these fields are volatile.
	 */
	private volatile PlaylistFile playlistFile;
	private volatile PlaylistBuilder playlistBuilder;
	private volatile boolean cancelled;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private LocalBroadcastManager broadcastManager;

	/**
	 * Static so the playlist outlives each service instance, since an IntentService stops itself
	 * once its queue is empty.
	 */
	private static Playlist currentPlaylist;
	
	/**
	 * @return prefix of action received
	 */
	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}
	
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	/**
	 * Default constructor. Call super and provide this Service's name.
	 */
	public Audio39429_PlaylistManager() {
		super("Audio39429_PlaylistManager");
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy() {
		// The loader is left alone while saving, because during a save playlistFile holds the file
		// being written rather than a loader.
		if (status != PlaylistStatus.SAVING && playlistFile != null && (playlistFile.isPending()||playlistFile.isRunning())) {
			playlistFile.state = PlaylistFile.LoaderState.CANCELLED;
		}
		if (playlistBuilder != null && (playlistBuilder.isPending()||playlistBuilder.isRunning())) {
			playlistBuilder.cancel();
		}
		super.onDestroy();
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			// CANCEL is acted on here, on the calling thread, because queued intents run one after
			// another and a cancel placed in the queue would only be seen after the running load
			// or expand had finished.
			if (CANCEL.equals(action)) {
				cancelled  = true;
				if (playlistFile != null) {
					playlistFile.state = PlaylistFile.LoaderState.CANCELLED;
				}
				if (playlistBuilder != null) {
					playlistBuilder.cancel();
				}
				stopSelf();
			}
		}
		// Every intent, CANCEL included, still goes to the work queue, where onHandleIntent treats
		// CANCEL as a no-op.
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(final Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// With no extra the limit is 86400000 ms, which is 24 hours.
				final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				} else {
					final Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
					// Cancellation is checked after loading returns, and any of the three cancel
					// signals takes precedence over a playlist that was read.
					if (cancelled || (playlistFile != null && playlistFile.isCancelled()) || (playlistBuilder != null && playlistBuilder.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else if (playlist == null) {
						final Intent notLoadedIntent = new Intent();
						notLoadedIntent.setAction(PLAYLIST_NOT_LOADED);
						notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
						notLoadedIntent.putExtra(EXTRA_STATUS, status.name());
						notLoadedIntent.putExtra(EXTRA_FILENAME, filename);
						broadcastManager.sendBroadcast(notLoadedIntent);
					} else {
						final Intent loadedIntent = new Intent();
						loadedIntent.setAction(PLAYLIST_LOADED);
						loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// Set before broadcasting so that receivers calling getCurrentPlaylist see
						// the new playlist.
						currentPlaylist = playlist;
						loadedIntent.putExtra(EXTRA_FILENAME, filename);
						loadedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
						broadcastManager.sendBroadcast(loadedIntent);
					}
				}
			} else if (EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				Playlist playlist = currentPlaylist;
				if (playlist != null) {
					Playlist newPlaylist = null;
					// Kept so the error broadcasts after building still name the playlist that was
					// being expanded.
					String playlistID = playlist.id;
					// All four resource ids are required; a missing extra gives 0, which names no
					// resource.
					final int filesResID = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titlesResID = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descriptionsResID = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesResID = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					final String filename = intent.getStringExtra(EXTRA_FILENAME);
	
					// Example: an empty filename disables saving, but a null filename passes this
					// test and is then rejected by savePlaylist with ERROR_SAVING.
					final boolean save = (!"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);
						return;
					} else if (playlist != null) {
						final Resources resources = getResources();
						if (resources != null) {
							// The new builder keeps the current playlist's id and name and copies
							// its other metadata. Its tracks are added from the four arrays,
							// passed in files, titles, descriptions, track-types order.
							playlistBuilder = new PlaylistBuilder(playlist.id, playlist.name);
							if (playlistBuilder != null) {
								final String[] files = resources.getStringArray(filesResID);
								final String[] titles = resources.getStringArray(titlesResID);
								final String[] descriptions = resources.getStringArray(descriptionsResID);
								final String[] trackTypes = resources.getStringArray(trackTypesResID);
								playlistBuilder.description = playlist.description;
								playlistBuilder.author = playlist.author;
								playlistBuilder.author = playlist.author;
								playlistBuilder.copyright = playlist.copyright;
								playlistBuilder.ownerClassName = playlist.ownerClassName;
								
								newPlaylist = playlistBuilder.addTracks(files, titles, descriptions, trackTypes).build();
							}
						}
					}
					// A builder cancelled by CANCEL or onDestroy takes precedence over any
					// playlist it built.
					if (playlistBuilder != null && playlistBuilder.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistID);
					} else if (newPlaylist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						// The expanded playlist is passed before the shared reference is switched
						// to it.
						AudioService.onPlaylistExpanded(newPlaylist);
						playlist = newPlaylist;
						if (playlist != null) {
							final Intent expandedIntent = new Intent();
							expandedIntent.setAction(PLAYLIST_EXPANDED);
							expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = playlist;
							expandedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							broadcastManager.sendBroadcast(expandedIntent);
						}
						if (save) {
							// The save runs on the same worker thread after the expanded
							// broadcast, so the status moves from EXPANDED to SAVING and then to
							// SAVED or ERROR_SAVING.
							savePlaylist(playlist, filename);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistID);
					}
				} else {
					// There was no current playlist, so the error carries neither a filename nor
					// an id.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if (SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Saves whatever currentPlaylist holds; if it is null, savePlaylist reports
				// ERROR_SAVING.
				final Playlist playlist = currentPlaylist;
				savePlaylist(playlist, filename);
			} else if (CANCEL.equals(action)) {
				// Do nothing
			}
		}
	}
	
	private Playlist loadPlaylist(final String filename, final long maxAgeMillisecs) {
		playlistFile = new PlaylistFile();
		Playlist playlist = null;
		if (playlistFile != null) {
			try {
				// The time is taken before loading, so the time spent loading does not count
				// toward the file's age.
				final long std_ct=System.currentTimeMillis();
				playlistFile.load(this, filename);
				if (!playlistFile.isCancelled() && !playlistFile.isFailed()) {
					final long creationAge = std_ct - playlistFile.lastModified;
					// A limit of 0 or less turns the age check off. A negative age, meaning a
					// modification time in the future, counts as stale. Example: with the 86400000
					// ms default and a file changed 25 hours ago, the age is 90000000, which
					// exceeds the limit, so the status becomes STALE and null is returned.
					if (maxAgeMillisecs > 0L && (creationAge < 0L || creationAge > maxAgeMillisecs)) {
						setStatus(PlaylistStatus.STALE);
					} else {
						playlist = playlistFile.read(this);
						setStatus(PlaylistStatus.FRESH);
						// AudioService is told before onHandleIntent sends the loaded broadcast.
						AudioService.onPlaylistLoaded(playlist);
					}
				}
			} catch (final FileNotFoundException e) {
				// This catch precedes the IOException one because FileNotFoundException is its
				// subclass.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (final IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}
	
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		} else {
			setStatus(PlaylistStatus.SAVING);
			// Replaces any loader in playlistFile, which is why onDestroy checks for SAVING before
			// cancelling it.
			playlistFile = new PlaylistFile(playlist);
			if (playlistFile != null) {
				try {
					playlistFile.save(this, filename);					
					setStatus(PlaylistStatus.SAVED);
					final Intent savedIntent = new Intent();
					savedIntent.setAction(PLAYLIST_SAVED);
					savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
					savedIntent.putExtra(EXTRA_FILENAME, filename);
					broadcastManager.sendBroadcast(savedIntent);
				} catch (IOException e) {
					e.printStackTrace();
					setStatus(PlaylistStatus.ERROR_SAVING);
					broadcastError(filename, null);
				}
			}
		}
	}
	
	/**
	 * The status is stored in memory for broadcasts and committed synchronously to preferences
	 * (mode 0, private), so a getStatus call made right after sees the new value.
	 */
	private void setStatus(PlaylistStatus newStatus) {
		status = newStatus;
		SharedPreferences settings = getSharedPreferences(PREFS_NAME, 0);
		if (settings != null) {
			SharedPreferences.Editor editor = settings.edit();
			if (editor != null) {
				editor.putString(STATUS_PREFS_NAME, newStatus.name());
				editor.commit();
			}
		}
	}
	
	/**
	 * Returns UNKNOWN when no status has ever been stored.
	 */
	static PlaylistStatus getStatus(ContextWrapper context) {
		PlaylistStatus persistedStatus = PlaylistStatus.UNKNOWN;
		SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, 0);
		if (settings != null) {
			if (settings.contains(STATUS_PREFS_NAME)) {
				String persistedStatusName = settings.getString(STATUS_PREFS_NAME, PlaylistStatus.UNKNOWN.name());
				persistedStatus = PlaylistStatus.valueOf(persistedStatusName);
			}
		}
		return persistedStatus;
	}
	
	static boolean isExpanding(ContextWrapper context) {
		return (getStatus(context) == PlaylistStatus.EXPANDING);
	}
	
	/**
	 * True while a load or an expand is running or was the last recorded step.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		final PlaylistStatus status = getStatus(context);
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}
	
	static boolean isSavingOrExpanding(ContextWrapper context) {
		final PlaylistStatus status = getStatus(context);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}
	
	/**
	 * A maximum age of 0 turns off the staleness check, so any existing file is read.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		final Intent intent = new Intent(LOAD, null, context, Audio39429_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}
	
	/**
	 * Reads the status field when sending, so callers set the status first. Each null argument
	 * leaves its extra out.
	 */
	private void broadcastError(String filename, String playlistID) {
		final Intent errorIntent = new Intent();
		errorIntent.setAction(ERROR);
		errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
		errorIntent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			errorIntent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistID != null) {
			errorIntent.putExtra(EXTRA_PLAYLIST_ID, playlistID);
		}
		broadcastManager.sendBroadcast(errorIntent);
	}

}

/*
 * Runs playlist work off the main thread: it loads a playlist file subject to a maximum age,
 * expands the current playlist with tracks from resource string arrays, and saves a playlist to a
 * file. onHandleIntent picks the job from the intent action, and results go out as local
 * broadcasts. The static currentPlaylist is the shared state: save and expand read it, and each
 * successful load or expand replaces it. Each step calls setStatus, which keeps the status in a
 * field and also writes it to shared preferences so other components can query it through the
 * static helpers. A cancel request is handled in onStartCommand on the main thread, while queued
 * jobs run one at a time on the worker thread, so the flags and operation fields are volatile and
 * are checked again after each long step.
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

public class Audio39372_PlaylistManager extends IntentService {
	/**
	 * Holds the latest load or save operation and the latest expand builder; the worker thread
	 * sets them and the main thread cancels them.
	 */
	private volatile Playlist.PlaylistFile fileOperation;
	private volatile Playlist.PlaylistBuilder builder;
	private volatile PlaylistStatus status;
	/**
	 * Only ever set to true here and never cleared, so once a cancel arrives every later load or
	 * expand handled by this instance reports cancelled.
	 */
	private volatile boolean cancelled;
	/**
	 * Static, so it outlives any one service instance and the rest of the app can read it through
	 * getCurrentPlaylist.
	 */
	private static Playlist currentPlaylist;
	private LocalBroadcastManager broadcastManager;

	public Audio39372_PlaylistManager() {
		super("Audio39372_PlaylistManager");
		status = PlaylistStatus.UNKNOWN;
	}

	static void setCurrentPlaylist(Playlist value) {
		currentPlaylist = value;
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// A running or pending file operation is marked cancelled on destroy, except while saving,
		// so a save that is underway is not interrupted.
		if ((status != PlaylistStatus.SAVING) && (fileOperation != null)) {
			if (fileOperation.isRunning() || fileOperation.isPending())
				fileOperation.state = Playlist.PlaylistFile.LoaderState.CANCELLED;
		}

		if (builder != null) {
			if (builder.isRunning() || builder.isPending())
				builder.cancel();
		}

		super.onDestroy();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			// Cancel is handled here, before the intent is queued, because onHandleIntent would
			// only see it after the current job ends.
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (fileOperation != null)
					fileOperation.state = Playlist.PlaylistFile.LoaderState.CANCELLED;
				if (builder != null)
					builder.cancel();
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent == null)
			return;

		final String action = intent.getAction();

		if (ACTION_LOAD.equals(action)) {
			setStatus(PlaylistStatus.LOADING);

			final String fileName = intent.getStringExtra(EXTRA_FILENAME);
			// A missing extra defaults to one day; createLoadIntent passes 0, which turns the age
			// check off.
			final long timestamp = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, ONE_DAY_MILLISECS);
			if (fileName == null || "".equals(fileName)) {
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(fileName, null);
			} else {
				final Playlist playlist = loadPlaylist(fileName, timestamp);
				// A cancelled file operation is treated as a cancelled load, since loadPlaylist only
				// reads the file when it is not cancelled.
				if (cancelled || ((fileOperation != null && fileOperation.isCancelled())) || ((builder != null && builder.isCancelled()))) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(fileName, null);
				} else if (playlist == null) {
					Intent notloaded = new Intent();
					notloaded.setAction(ACTION_PLAYLIST_NOT_LOADED);
					notloaded.addCategory(Intent.CATEGORY_DEFAULT);
					// The status is whatever loadPlaylist left, for example STALE for a file that
					// is too old or NOT_FOUND for a missing one.
					notloaded.putExtra(EXTRA_STATUS, status.name());
					notloaded.putExtra(EXTRA_FILENAME, fileName);
					broadcastManager.sendBroadcast(notloaded);
				} else {
					if (playlist != null) {
						Intent loaded = new Intent();
						loaded.setAction(ACTION_PLAYLIST_LOADED);
						loaded.addCategory(Intent.CATEGORY_DEFAULT);
						// currentPlaylist is replaced only after a successful load; failures leave
						// the previous playlist in place.
						currentPlaylist = playlist;
						loaded.putExtra(EXTRA_FILENAME, fileName);
						loaded.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
						broadcastManager.sendBroadcast(loaded);
					}
				}
			}

		} else if (ACTION_EXPAND.equals(action)) {
			setStatus(PlaylistStatus.EXPANDING);

			final Playlist original = currentPlaylist;
			Playlist playlist = null;
			if (original != null) {
				final String originalId = original.id;
				final int fileTitles = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				final int trackTitles = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				final int trackDescs = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				final int trackTypes = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				final String fileName = intent.getStringExtra(EXTRA_FILENAME);
				// A null file name passes this test; savePlaylist then reports it as ERROR_SAVING.
				final boolean save = !("".equals(fileName)) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

				if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, original.id);
					return;
				} else if (original != null) {
					Resources resources = getResources();
					if (resources != null) {
						builder = new Playlist.PlaylistBuilder(original.id, original.name);
						if (builder != null) {
							// The four resource ids come from the intent extras and default to 0
							// when an extra is missing.
							String sTracks[] = resources.getStringArray(fileTitles);
							String sTitles[] = resources.getStringArray(trackTitles);
							String sDescriptions[] = resources.getStringArray(trackDescs);
							String sTypes[] = resources.getStringArray(trackTypes);
							builder.path = original.path;
							builder.artwork = original.artwork;
							builder.author = original.author;
							// The original's tracks are given to the builder before addTracks,
							// along with its path, artwork, author and owner class name.
							builder.tracks = original.tracks;
							builder.ownerClassName = original.ownerClassName;
							playlist = builder.addTracks(sTracks, sTitles, sDescriptions, sTypes).build();
						}
					}
				}

				// builder may still hold an earlier run's instance if the original was null.
				if ((builder != null && builder.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, originalId);
				} else if (playlist == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, originalId);
				} else {
					setStatus(PlaylistStatus.EXPANDED);

					// The service is told about the expanded playlist.
					AudioService.onPlaylistExpanded(playlist);

					if (playlist != null) {
						Intent expanded = new Intent();
						expanded.setAction(ACTION_PLAYLIST_EXPANDED);
						expanded.addCategory(Intent.CATEGORY_DEFAULT);
						currentPlaylist = playlist;
						expanded.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
						broadcastManager.sendBroadcast(expanded);
					}
					// Saving moves the status on to SAVING and then SAVED or ERROR_SAVING, so
					// after an expand with save the stored status is a save status rather than
					// EXPANDED.
					if (save) {
						savePlaylist(playlist, fileName);
					}
				}
			} else {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
			}

		} else if (ACTION_SAVE.equals(action)) {
			setStatus(PlaylistStatus.SAVING);
			// This saves whatever currentPlaylist holds; if it is still null, savePlaylist reports
			// ERROR_SAVING.
			savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
		} else if (ACTION_CANCEL.equals(action)) {
		}

	}

	/**
	 * Returns the playlist only when the file loaded, was neither cancelled nor failed, and is
	 * recent enough; otherwise it returns null and the status says why.
	 */
	private Playlist loadPlaylist(String filename, long timestamp) {
		Playlist playlist = null;
		fileOperation = new Playlist.PlaylistFile();
		if (fileOperation != null) {
			try {
				// The time is taken before loading, so a slow load does not make the file look
				// older.
				long now = System.currentTimeMillis();
				fileOperation.load(this, filename);
				if (!fileOperation.isCancelled() && !fileOperation.isFailed()) {
					long age = now - fileOperation.lastModified;
					// A timestamp of 0 or less accepts any age. Otherwise, with now=10,000,
					// lastModified=4,000 and timestamp=5,000, the age is 6,000, which is more than
					// 5,000, so the result is STALE. A negative age, meaning a modification time
					// in the future, also counts as stale.
					if (timestamp <= 0 || !(age < 0 || age > timestamp)) {
						playlist = fileOperation.read(this);
						setStatus(PlaylistStatus.FRESH);

						AudioService.onPlaylistLoaded(playlist);
					}

					// too old: the playlist is not read, only the
					// status is set to stale
					else {
						setStatus(PlaylistStatus.STALE);
					}

				} else if (fileOperation.isFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException e) {
				// FileNotFoundException is a subclass of IOException, so it has to be caught first
				// to get its own NOT_FOUND status.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		return playlist;
	}

	private void savePlaylist(Playlist playlist, String fileName) {
		boolean success = true;

		if (playlist == null || fileName == null || "".equals(fileName)) {
			success = false;
		} else {
			setStatus(PlaylistStatus.SAVING);
			// This replaces the field that onDestroy checks, which is why onDestroy skips
			// cancelling while the status is SAVING.
			fileOperation = new Playlist.PlaylistFile(playlist);
			if (fileOperation == null) {
				return;
			} else {
				try {
					fileOperation.save(this, fileName);
				} catch (IOException e) {
					e.printStackTrace();
					success = false;
				}
			}
		}

		if (success) {
			setStatus(PlaylistStatus.SAVED);

			Intent saved = new Intent();
			saved.setAction(ACTION_PLAYLIST_SAVED);
			saved.addCategory(Intent.CATEGORY_DEFAULT);
			saved.putExtra(EXTRA_FILENAME, fileName);
			broadcastManager.sendBroadcast(saved);
		} else {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(fileName, null);
		}

	}

	private void setStatus(PlaylistStatus value) {
		status = value;
		// commit writes the status synchronously, so a getStatus call made after setStatus returns
		// sees the new value.
		SharedPreferences prefs = getSharedPreferences(PlaylistManagerPackage, Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(PlaylistStatusName, value.name());
				editor.commit();
			}
		}
	}

	/**
	 * Returns UNKNOWN when no status has been stored yet. Because the status lives in preferences,
	 * it can still show LOADING or EXPANDING after the service has stopped.
	 */
	static PlaylistStatus getStatus(ContextWrapper context) {
		PlaylistStatus value = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences(PlaylistManagerPackage, Context.MODE_PRIVATE);
		if (prefs != null) {
			if (prefs.contains(PlaylistStatusName)) {
				value = PlaylistStatus.valueOf(prefs.getString(PlaylistStatusName, PlaylistStatus.UNKNOWN.name()));
			}
		}

		return value;
	}

	static boolean isExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Audio39372_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		// A maximum age of 0 means a load started through this intent reads the file however old
		// it is.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	private void broadcastError(String filename, String id) {
		Intent error = new Intent();
		error.setAction(ACTION_ERROR);
		error.addCategory(Intent.CATEGORY_DEFAULT);
		// Receivers can use the status to tell a cancel apart from a failure, since both use the
		// same error action.
		error.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			error.putExtra(EXTRA_FILENAME, filename);
		}
		if (id != null) {
			error.putExtra(EXTRA_PLAYLIST_ID, id);
		}
		broadcastManager.sendBroadcast(error);
	}

	/**
	 * Used both as the shared preferences file name and as the prefix for every action string.
	 */
	private static final String PlaylistManagerPackage = "com.dalvitix.dev10.englishaudiobiblecev.Audio39372.PlaylistManager";

	public static String getActionPrefix() {
		return PlaylistManagerPackage + '.';
	}

	private static final String PlaylistStatusName = "STATUS";

	public static final String ACTION_LOAD = PlaylistManagerPackage + ".action.LOAD";
	public static final String ACTION_EXPAND = PlaylistManagerPackage + ".action.EXPAND";
	public static final String ACTION_SAVE = PlaylistManagerPackage + ".action.SAVE";
	public static final String ACTION_CANCEL = PlaylistManagerPackage + ".action.CANCEL";

	public static final String ACTION_PLAYLIST_LOADED = PlaylistManagerPackage + ".broadcast.PLAYLIST_LOADED";
	public static final String ACTION_PLAYLIST_NOT_LOADED = PlaylistManagerPackage + ".broadcast.PLAYLIST_NOT_LOADED";
	public static final String ACTION_PLAYLIST_EXPANDED = PlaylistManagerPackage + ".broadcast.PLAYLIST_EXPANDED";
	public static final String ACTION_PLAYLIST_SAVED = PlaylistManagerPackage + ".broadcast.PLAYLIST_SAVED";
	public static final String ACTION_ERROR = PlaylistManagerPackage + ".broadcast.ERROR";

	/**
	 * Extras use their own prefix, separate from PlaylistManagerPackage, so getActionPrefix
	 * matches actions but not extra keys.
	 */
	private static final String EXTRA_PREFIX = "com.dalvitix.dev10.englishaudiobiblecev.PlaylistManager.extra.";

	public static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
	public static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
	public static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
	public static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";

	public static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
	public static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";

	/**
	 * 1000 × 60 × 60 × 24 = 86,400,000 ms, which is the default maximum age when the load intent
	 * has no age extra.
	 */
	private static final long ONE_DAY_MILLISECS = 1000 * 60 * 60 * 24;
}

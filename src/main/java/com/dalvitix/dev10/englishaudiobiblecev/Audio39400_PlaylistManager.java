/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * and reports each outcome through local broadcasts whose actions and extras are the constants
 * below. A load reads a file through Playlist.PlaylistFile, keeps it only if it is young enough,
 * and puts it in the static currentPlaylist. An expand needs currentPlaylist to be set already (by
 * a load or setCurrentPlaylist); it builds a new playlist from that one plus four string-array
 * resources, replaces it, and can save it. Every step records a PlaylistStatus both in a field and
 * in a private SharedPreferences file, which the static readStatus helpers read from other
 * components. A cancel intent is handled in onStartCommand on the main thread and flags whatever
 * loader or builder is in flight.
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
 * An {@link android.app.IntentService} subclass that loads, expands and saves playlists
 * on a separate handler thread.
 */
public class Audio39400_PlaylistManager extends IntentService {

	/// Static variables related to intent actions and extras

	/**
	 * Returns the string prefix used for the Audio39400.PlaylistManager actions and broadcasts
	 *
	 * @return The prefix
	 */
	public static String getIntentPrefix() {
		return "com.dalvitix.dev10.englishaudiobiblecev.Audio39400.PlaylistManager.";
	}

	/**
	 * Actions get "action." after the shared prefix and broadcasts get "broadcast.", so
	 * ACTION_LOAD ends in "PlaylistManager.action.LOAD".
	 */
	private static final String ACTION_PREFIX = com.dalvitix.dev10.englishaudiobiblecev.Audio39400_PlaylistManager.getIntentPrefix() + "action.";
	public static final String BROADCAST_PREFIX = com.dalvitix.dev10.englishaudiobiblecev.Audio39400_PlaylistManager.getIntentPrefix() + "broadcast.";
	
	public static final String ACTION_LOAD = ACTION_PREFIX + "LOAD";
	public static final String ACTION_SAVE = ACTION_PREFIX + "SAVE";
	public static final String ACTION_EXPAND = ACTION_PREFIX + "EXPAND";
	public static final String ACTION_CANCEL = ACTION_PREFIX + "CANCEL";

	// Extras use a prefix without the "Audio39400" part
	private static final String EXTRA_PREFIX = "com.dalvitix.dev10.englishaudiobiblecev.PlaylistManager.extra.";

	public static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
	public static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
	public static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
	public static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
	public static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";

	/**
	 * Each broadcast is sent through LocalBroadcastManager with CATEGORY_DEFAULT, so only
	 * receivers registered with that manager in this process get it.
	 */
	public static final String ERROR = BROADCAST_PREFIX + "ERROR";
	public static final String PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";
	public static final String PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
	public static final String PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
	public static final String PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";

    /// Static variables related to configuration
    private static final String CONFIG_FILE_NAME = "com.dalvitix.dev10.englishaudiobiblecev.Audio39400.PlaylistManager";
    /**
     * setStatus writes the enum's name() under this key, and readStatus turns it back with
     * valueOf.
     */
    private static final String CONFIG_FIELD_STATUS = "STATUS";


    /// Instance variables
	private LocalBroadcastManager broadcaster;
	/**
	 * Volatile because the main thread reads and cancels this in onStartCommand and onDestroy
	 * while the worker thread uses it; each load and each save replaces it.
	 */
	private volatile Playlist.PlaylistFile store;
	private volatile Playlist.PlaylistBuilder expander;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Once a cancel action sets this, nothing here clears it, so until this instance is destroyed
	 * every later load ends as CANCELLED_LOADING and every expand as CANCELLED_EXPANDING.
	 */
	private volatile boolean cancelled;
    /**
     * Static, so it outlives the service instance; load and expand write it, while expand and save
     * read it.
     */
    private static Playlist currentPlaylist;


    static void setCurrentPlaylist(Playlist value) {
        currentPlaylist = value;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

	public Audio39400_PlaylistManager() {
		// The name is passed to IntentService, which uses it for its worker thread.
		super("Audio39400_PlaylistManager");
	}

	@Override
	public void onCreate() {
		super.onCreate();

		// onCreate runs before any intent is handled, so broadcaster is set before onHandleIntent
		// or broadcastError uses it.
		broadcaster = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// A loader that is still pending or running is marked cancelled, unless the status is
		// SAVING, in which case the store is left alone.
		if (status != PlaylistStatus.SAVING && store != null) {
			if (store.isRunning() || store.isPending()) {
				store.state = Playlist.PlaylistFile.LoaderState.CANCELLED;
			}
		}

		if (expander != null) {
			if (expander.isPending() || expander.isRunning()) {
				expander.cancel();
			}
		}

		super.onDestroy();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			// This runs on the main thread when the intent arrives, before it is queued, so the
			// cancel reaches a job that is already running; the intent still goes on to
			// onHandleIntent, where it does nothing.
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;

				if (store != null) {
					store.state = Playlist.PlaylistFile.LoaderState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}

				stopSelf();
			}
		}

		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * This method is invoked on the worker thread with a request to process.
	 * Only one Intent is processed at a time, but the processing happens on a
	 * worker thread that runs independently from other application logic.
	 * So, if this code takes a long time, it will hold up other requests to
	 * the same IntentService, but it will not hold up anything else.
	 * When all requests have been handled, the IntentService stops itself,
	 * so you should not call {@link #stopSelf}.
	 *
	 * @param intent The value passed to {@link
	 *               android.content.Context#startService(Intent)}.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);

				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Default maximum age: one day
				final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);

				Playlist playlist = null;
				if (filename != null && !"".equals(filename)) {
					playlist = loadPlaylist(filename, maxAge);
				}
				else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}

				// This is checked after the load, because a cancel can arrive from the main thread
				// during it; a builder left from an earlier expand that was cancelled also counts.
				if (cancelled || (store != null && store.isCancelled()) || (expander != null && expander.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
					return;
				}

				// When the load was not cancelled, EXTRA_STATUS carries the reason loadPlaylist
				// recorded, such as STALE or NOT_FOUND.
				if (playlist == null) {
					Intent broadcastError = new Intent();
					broadcastError.setAction(PLAYLIST_NOT_LOADED);
					broadcastError.addCategory(Intent.CATEGORY_DEFAULT);
					broadcastError.putExtra(EXTRA_STATUS, status.name());
					broadcastError.putExtra(EXTRA_FILENAME, filename);
					broadcaster.sendBroadcast(broadcastError);
					return;
				}

				if (playlist != null) {
					final Intent broadcastIntent = new Intent();
					broadcastIntent.setAction(PLAYLIST_LOADED);
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					// currentPlaylist is set before the broadcast, so receivers can fetch the
					// playlist with getCurrentPlaylist; the broadcast itself carries only the id.
					currentPlaylist = playlist;
					broadcastIntent.putExtra(EXTRA_FILENAME, filename);
					broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
					broadcaster.sendBroadcast(broadcastIntent);
				}
			}
			else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);

				Playlist playlist = null;

				// The static is copied once, so a concurrent setCurrentPlaylist cannot change the
				// base partway through the build.
				final Playlist basePlaylist = currentPlaylist;
				final String basePlaylistId;
				if (basePlaylist != null) {
					basePlaylistId = basePlaylist.id;
				}
				else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}

				// Each resource id defaults to 0 when its extra is absent.
				final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);

				/// NOTE: filename is needed for saving (only)
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// For example, "a.pl" with the flag set leads to a save, while "" never does,
				// whatever the flag says.
				final boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);



				if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, basePlaylist.id);
					return;
				}
				else if (basePlaylist != null) {
					Resources res = this.getResources();
					if (res != null) {
						// The new builder copies the base playlist's id, name and metadata; the
						// tracks come only from the four resource arrays, in the order they are
						// passed.
						expander = new Playlist.PlaylistBuilder(basePlaylist.id, basePlaylist.name);
						if (expander != null) {
							expander.description = basePlaylist.description;
							expander.author = basePlaylist.author;
							expander.category = basePlaylist.category;
							expander.language = basePlaylist.language;
							expander.ownerClassName = basePlaylist.ownerClassName;
							playlist = expander
									.addTracks(res.getStringArray(filesResId), res.getStringArray(titlesResId), res.getStringArray(descriptionsResId), res.getStringArray(trackTypesResId))
									.build();
						}
					}
				}

				// A cancel from onStartCommand can arrive while addTracks or build is running, so
				// the builder is checked again here.
				if ((expander != null && expander.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, basePlaylistId);
					return;
				}
				else if (playlist != null) {
					setStatus(PlaylistStatus.EXPANDED);
				}

				if (playlist == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, basePlaylistId);
					return;
				}

				if (playlist != null) {
					// The callback receives the expanded playlist, and it runs before
					// currentPlaylist is replaced.
					AudioService.onPlaylistExpanded(playlist);

					// Receivers get only the id and read the expanded playlist itself through
					// getCurrentPlaylist.
					final Intent broadcastIntent = new Intent();
					broadcastIntent.setAction(PLAYLIST_EXPANDED);
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					currentPlaylist = playlist;
					broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
					broadcaster.sendBroadcast(broadcastIntent);
				}

				if (saveAfterExpanding) {
					// savePlaylist sends its own PLAYLIST_SAVED or ERROR broadcast, after
					// PLAYLIST_EXPANDED.
					savePlaylist(playlist, filename);
				}
			}
			else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);

				// This saves whatever currentPlaylist holds at this moment; a null playlist or a
				// missing filename ends in ERROR_SAVING inside savePlaylist.
				final Playlist playlistToSave = currentPlaylist;
				final String filename = intent.getStringExtra(EXTRA_FILENAME);

				savePlaylist(playlistToSave, filename);
			}
			else if (ACTION_CANCEL.equals(action)) {
				// Cancelling is handled in onStartCommand
			}
		}
	}

	/**
	 * Returns a playlist only when the file loads and passes the age check, and sets the status to
	 * FRESH, STALE, NOT_FOUND or ERROR_LOADING; a cancelled load leaves it at LOADING and returns
	 * null.
	 */
	private Playlist loadPlaylist(final String filename, final long maxAgeMillisecs) {
		Playlist playlist = null;
		store = new Playlist.PlaylistFile();
		if (store != null) {
			try {
				// The time is taken before the load, so the age is measured from the start of the
				// request.
				final long timeNow = System.currentTimeMillis();
				store.load(this, filename);
				if (!store.isCancelled() && !store.isFailed()) {
					final long age = timeNow - store.lastModified;
					// With maxAge 86400000 and a file modified two days ago, age is 172800000,
					// which is more than maxAge, so the file is STALE; a modification time in the
					// future (age below 0) is also STALE, and a maxAge of 0 skips the check.
					if (maxAgeMillisecs > 0 && (age < 0 || age > maxAgeMillisecs)) {
						setStatus(PlaylistStatus.STALE);
					}
					else {
						playlist = store.read(this);
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(playlist);
					}
				}
				else if (store.isFailed()) {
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
	 * On success it sends PLAYLIST_SAVED and returns; a null playlist, a null or empty filename,
	 * or an IOException all fall through to ERROR_SAVING and an ERROR broadcast.
	 */
	private void savePlaylist(final Playlist playlist, final String filename) {
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			// The saving store replaces the field while status is SAVING, so onDestroy will not
			// cancel it.
			store = new Playlist.PlaylistFile(playlist);
			if (store == null) {
				return;
			}
			try {
				store.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				Intent broadcastIntent = new Intent();
				broadcastIntent.setAction(PLAYLIST_SAVED);
				broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
				broadcastIntent.putExtra(EXTRA_FILENAME, filename);
				broadcaster.sendBroadcast(broadcastIntent);
				return;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	/**
	 * commit() writes synchronously, so the new status is in the preferences file before the
	 * caller goes on to its next step or broadcast.
	 */
	private void setStatus(final PlaylistStatus status) {
		this.status = status;

		final SharedPreferences prefs = getSharedPreferences(CONFIG_FILE_NAME, Context.MODE_PRIVATE);
		if (prefs != null) {
			final SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(CONFIG_FIELD_STATUS, status.name());
				editor.commit();
			}
		}
	}

	/**
	 * Returns UNKNOWN when no status has been written yet, for example before the first request.
	 */
	static PlaylistStatus readStatus(final ContextWrapper ctxWrapper) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		final SharedPreferences prefs = ctxWrapper.getSharedPreferences(CONFIG_FILE_NAME, Context.MODE_PRIVATE);
		if (prefs != null && prefs.contains(CONFIG_FIELD_STATUS)) {
			final String strStatus = prefs.getString(CONFIG_FIELD_STATUS, PlaylistStatus.UNKNOWN.name());
			status = PlaylistStatus.valueOf(strStatus);
		}
		return status;
	}

	static boolean isExpanding(final ContextWrapper ctxWrapper) {
		final PlaylistStatus status = readStatus(ctxWrapper);
		return status == PlaylistStatus.EXPANDING;
	}

	/**
	 * Each of these predicates rereads the preferences file, so it sees the last status any
	 * instance committed.
	 */
	static boolean isLoadingOrExpanding(final ContextWrapper ctxWrapper) {
		final PlaylistStatus status = readStatus(ctxWrapper);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(final ContextWrapper ctxWrapper) {
		final PlaylistStatus status = readStatus(ctxWrapper);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	/**
	 * A max age of 0 makes the load accept the file however old it is.
	 */
	static Intent createLoadIntent(final Context appContext, final String filename) {
		Intent intent = new Intent(com.dalvitix.dev10.englishaudiobiblecev.Audio39400_PlaylistManager.ACTION_LOAD,
				null, appContext, com.dalvitix.dev10.englishaudiobiblecev.Audio39400_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, (long) 0);
		return intent;
	}

	/**
	 * The status extra is read from the field, so callers call setStatus before they call this.
	 */
	private void broadcastError(final String filename, final String playlistId) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcaster.sendBroadcast(broadcastIntent);
	}
}

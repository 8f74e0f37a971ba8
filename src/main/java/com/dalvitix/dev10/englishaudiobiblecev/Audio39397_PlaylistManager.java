/*
 * Runs playlist load, expand and save requests one at a time on a background worker thread and
 * reports each outcome through local broadcasts. A load reads a playlist file, treats it as stale
 * when it is older than a maximum age, and keeps the result in a static slot shared across service
 * instances. Expand and save then work on that slot, so a load must have succeeded first. Each
 * step records its status both in a field and in private shared preferences, which lets the static
 * query helpers read it from any context, while cancel requests are handled on the main thread and
 * flag the running loader or builder.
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
 * An {@link IntentService} subclass for managing {@link Playlist}s.
 */
public class Audio39397_PlaylistManager extends IntentService {

	/**
	 * Written by the worker thread and read by onDestroy and broadcastError; volatile because
	 * lifecycle callbacks run on the main thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private LocalBroadcastManager broadcaster;
	/**
	 * Static so a loaded playlist outlives this service instance; expand and save read it, and a
	 * successful load or expand replaces it.
	 */
	private static Playlist loadedPlaylist;
	/**
	 * Volatile so a cancel arriving on the main thread flags the same loader or builder object the
	 * worker is currently using.
	 */
	private volatile Playlist.PlaylistFile loader;
	private volatile Playlist.PlaylistBuilder expander;
	/**
	 * Set only by a cancel request; the load and expand branches check it after their long-running
	 * steps.
	 */
	private volatile boolean cancelled;

	public static String getActionPrefix() {
		return "com.dalvitix.dev10.englishaudiobiblecev.Audio39397.PlaylistManager.";
	}

	private static final String ACTION_LOAD = "com.dalvitix.dev10.englishaudiobiblecev.Audio39397.PlaylistManager.action.LOAD";
	private static final String ACTION_EXPAND = "com.dalvitix.dev10.englishaudiobiblecev.Audio39397.PlaylistManager.action.EXPAND";
	private static final String ACTION_SAVE = "com.dalvitix.dev10.englishaudiobiblecev.Audio39397.PlaylistManager.action.SAVE";
	private static final String ACTION_CANCEL = "com.dalvitix.dev10.englishaudiobiblecev.Audio39397.PlaylistManager.action.CANCEL";

	public Audio39397_PlaylistManager() {
		super("Audio39397_PlaylistManager");
	}

	static void setLoadedPlaylist(Playlist playlist) {
		loadedPlaylist = playlist;
	}

	static Playlist getLoadedPlaylist() {
		return loadedPlaylist;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcaster = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// A loader in use for saving is left alone, so shutting down does not mark a running save
		// as cancelled.
		if (status != PlaylistStatus.SAVING && loader != null &&
				(loader.isRunning() || loader.isPending())) {
			loader.state = Playlist.PlaylistFile.LoaderState.CANCELLED;
		}
		if (expander != null && (expander.isRunning() || expander.isPending())) {
			expander.cancel();
		}
		super.onDestroy();
	}

	/**
	 * Handles cancellation immediately, outside the worker thread, so that
	 * running load or expand operations can be stopped.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Runs on the main thread before the intent joins the worker queue, which is how a cancel
		// reaches work already in progress; the cancel intent is still queued afterwards, and the
		// worker ignores it.
		if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
			cancelled = true;
			if (loader != null) {
				loader.state = Playlist.PlaylistFile.LoaderState.CANCELLED;
			}
			if (expander != null) {
				expander.cancel();
			}
			stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * The IntentService calls this method from the default worker thread with
	 * the intent that started the service. When this method returns, IntentService
	 * stops the service, as appropriate.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {

		if (intent != null) {
			final String action = intent.getAction();

			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				String filename = intent.getStringExtra("com.dalvitix.dev10.englishaudiobiblecev.PlaylistManager.extra.FILENAME");
				// One day by default; createLoadIntent passes 0, which loadPlaylist treats as no
				// age limit.
				final long maxAgeMillis = intent.getLongExtra("com.dalvitix.dev10.englishaudiobiblecev.PlaylistManager.extra.MAX_AGE_MILLISECS",
						86400000L);
				// Rejected before any loader is created, so the error broadcast carries no loader
				// state.
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}
				Playlist playlist = loadPlaylist(filename, maxAgeMillis);
				// Checked after loading because the cancel flags can be set from the main thread
				// at any point during the read.
				if (cancelled || (loader != null && loader.isCancelled()) ||
						(expander != null && expander.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
					return;
				}
				// Null covers stale, missing, failed and loader-cancelled files; the broadcast
				// carries the status loadPlaylist set so receivers can tell these apart.
				if (playlist == null) {
					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED");
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					broadcastIntent.putExtra("com.dalvitix.dev10.englishaudiobiblecev.PlaylistManager.extra.STATUS",
							status.name());
					broadcastIntent.putExtra("com.dalvitix.dev10.englishaudiobiblecev.PlaylistManager.extra.FILENAME",
							filename);
					broadcaster.sendBroadcast(broadcastIntent);
				} else {
					if (playlist != null) {
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_LOADED");
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						loadedPlaylist = playlist;
						broadcastIntent.putExtra(
								"com.dalvitix.dev10.englishaudiobiblecev.PlaylistManager.extra.FILENAME",
								filename);
						broadcastIntent.putExtra(
								"com.dalvitix.dev10.englishaudiobiblecev.PlaylistManager.extra.PLAYLIST_ID",
								playlist.id);
						broadcaster.sendBroadcast(broadcastIntent);
					}
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				final String playlistId;
				final int filesResId;
				final int titlesResId;
				final int descriptionsResId;
				final int trackTypesResId;
				final Resources resources;
				final boolean saveAfterExpanding;
				final String filename;
				Playlist playlist = null;

				// Expanding needs a playlist from an earlier successful load.
				if (loadedPlaylist == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
				playlistId = loadedPlaylist.id;
				// A missing extra leaves 0, which is not a valid resource id, so getStringArray
				// throws Resources.NotFoundException for it.
				filesResId =
						intent.getIntExtra("com.dalvitix.dev10.englishaudiobiblecev.PlaylistManager.extra.FILES_RES_ID", 0);
				titlesResId =
						intent.getIntExtra("com.dalvitix.dev10.englishaudiobiblecev.PlaylistManager.extra.TITLES_RES_ID", 0);
				descriptionsResId =
						intent.getIntExtra("com.dalvitix.dev10.englishaudiobiblecev.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
				trackTypesResId =
						intent.getIntExtra("com.dalvitix.dev10.englishaudiobiblecev.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
				filename = intent.getStringExtra("com.dalvitix.dev10.englishaudiobiblecev.PlaylistManager.extra.FILENAME");
				// Only an explicit empty filename turns saving off here; a null filename with the
				// flag set still reaches savePlaylist, which then reports ERROR_SAVING.
				saveAfterExpanding = (!"".equals(filename) &&
						intent.getBooleanExtra(
								"com.dalvitix.dev10.englishaudiobiblecev.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false));

				if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, loadedPlaylist.id);
					return;
				} else if (loadedPlaylist != null) {
					resources = getResources();
					if (resources != null) {
						expander = new Playlist.PlaylistBuilder(loadedPlaylist.id,
								loadedPlaylist.name);
						if (expander != null) {
							String[] files = resources.getStringArray(filesResId);
							String[] titles = resources.getStringArray(titlesResId);
							String[] descriptionsResources =
									resources.getStringArray(descriptionsResId);
							String[] trackTypes = resources.getStringArray(trackTypesResId);

							// The builder starts from the loaded playlist's id and name and copies
							// its metadata, so only the tracks come from the four resource arrays.
							expander.category = loadedPlaylist.category;
							expander.description = loadedPlaylist.description;
							expander.shuffleMode = loadedPlaylist.shuffleMode;
							expander.artwork = loadedPlaylist.artwork;
							expander.ownerClassName = loadedPlaylist.ownerClassName;
							playlist = expander.addTracks(files, titles, descriptionsResources,
									trackTypes).build();
						}
					}
				}
				// The builder may have been cancelled from the main thread while adding tracks.
				if (expander != null && expander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
					return;
				}

				if (playlist != null) {
					setStatus(PlaylistStatus.EXPANDED);
					// Called with the expanded playlist; loadedPlaylist is replaced only below.
					AudioService.onPlaylistExpanded(playlist);

					if (playlist != null) {
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_EXPANDED");
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						loadedPlaylist = playlist;
						broadcastIntent.putExtra("com.dalvitix.dev10.englishaudiobiblecev.PlaylistManager.extra.PLAYLIST_ID",
								playlist.id);
						broadcaster.sendBroadcast(broadcastIntent);
					}

					// Saving happens after the expanded broadcast, so receivers learn of the new
					// playlist before the file is written.
					if (saveAfterExpanding) {
						savePlaylist(playlist, filename);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistId);
				}
			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				String filename = intent.getStringExtra("com.dalvitix.dev10.englishaudiobiblecev.PlaylistManager.extra.FILENAME");
				// Saves whatever the last successful load or expand left in the static slot; a
				// null slot or a null or empty filename ends in ERROR_SAVING.
				savePlaylist(loadedPlaylist, filename);
			} else if (ACTION_CANCEL.equals(action)) {
				// Cancellation is handled in onStartCommand.
			}
		}
	}

	/**
	 * Returns the parsed playlist only when the file loads without cancellation or failure and is
	 * fresh enough; every other path returns null and leaves a status naming why.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		Playlist playlist = null;

		loader = new Playlist.PlaylistFile();
		if (loader != null) {
			try {
				// Taken before loading, so time spent reading the file does not count toward its
				// age.
				long now = System.currentTimeMillis();

				loader.load(this, filename);
				if (!loader.isCancelled() && !loader.isFailed()) {
					long ageInMilliseconds = now - loader.lastModified;
					// With maxAgeMillis 86400000 and a file modified two days earlier, the age is
					// 172800000, so the playlist is marked STALE and never read; a modification
					// time after now gives a negative age, also stale, and a limit of 0 or less
					// skips the check.
					if (maxAgeMillis > 0 &&
							(ageInMilliseconds < 0 || ageInMilliseconds > maxAgeMillis)) {
						setStatus(PlaylistStatus.STALE);
					} else {
						playlist = loader.read(this);
						setStatus(PlaylistStatus.FRESH);
						// AudioService is told before the worker sends the PLAYLIST_LOADED
						// broadcast.
						AudioService.onPlaylistLoaded(playlist);
					}
				} else if (loader.isFailed()) {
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
	 * Writes the playlist under the given filename, broadcasting PLAYLIST_SAVED on success or a
	 * single ERROR_SAVING error on bad input or a write failure.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		boolean errors = false;

		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			// Replaces the shared loader field, so a cancel arriving during the save flags this
			// loader instead of the earlier one.
			loader = new Playlist.PlaylistFile(playlist);
			if (loader != null) {
				try {
					loader.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_SAVED");
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					broadcastIntent.putExtra("com.dalvitix.dev10.englishaudiobiblecev.PlaylistManager.extra.FILENAME",
							filename);
					broadcaster.sendBroadcast(broadcastIntent);
				} catch (IOException e) {
					e.printStackTrace();
					errors = true;
				}
			}
		} else {
			errors = true;
		}
		// Invalid input and write failures share one exit so each failed save sends exactly one
		// error broadcast.
		if (errors) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}

	private void setStatus(PlaylistStatus status) {
		SharedPreferences pref;

		this.status = status;
		// The preference file name is the action prefix without its trailing dot; getStatus must
		// derive the same name to read this value.
		pref = getSharedPreferences(getActionPrefix().substring(0, getActionPrefix().length() - 1),
				MODE_PRIVATE);
		if (pref != null) {
			SharedPreferences.Editor prefEditor = pref.edit();
			if (prefEditor != null) {
				prefEditor.putString("STATUS", status.name());
				// commit writes synchronously, so a getStatus call from another context after this
				// returns sees the new value.
				prefEditor.commit();
			}
		}
	}

	static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
		SharedPreferences pref;
		PlaylistStatus status = PlaylistStatus.UNKNOWN;

		pref = contextWrapper.getSharedPreferences(
				getActionPrefix().substring(0, getActionPrefix().length() - 1),
				MODE_PRIVATE);
		if (pref != null && pref.contains("STATUS")) {
			// valueOf throws IllegalArgumentException if the stored text does not match a
			// PlaylistStatus constant.
			status = PlaylistStatus.valueOf(pref.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}

		return status;
	}

	/**
	 * These helpers read the persisted status, so they report the last recorded step even when no
	 * service instance is running.
	 */
	static boolean isExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = getStatus(contextWrapper);

		return (status == PlaylistStatus.EXPANDING);
	}

	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = getStatus(contextWrapper);

		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}

	static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = getStatus(contextWrapper);

		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}

	/**
	 * Max age 0 disables the freshness check, so a file built this way loads however old it is.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context,
			Audio39397_PlaylistManager.class);
		intent.putExtra("com.dalvitix.dev10.englishaudiobiblecev.PlaylistManager.extra.FILENAME",
				filename);
		intent.putExtra("com.dalvitix.dev10.englishaudiobiblecev.PlaylistManager.extra.MAX_AGE_MILLISECS",
				0L);

		return intent;
	}

	/**
	 * The status name is always sent; filename and playlist id are added only when known, so
	 * receivers must allow for either being absent.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();

		intent.setAction(Audio39397_PlaylistManager.getActionPrefix() + "broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.dalvitix.dev10.englishaudiobiblecev.PlaylistManager.extra.STATUS",
				status.name());
		if (filename != null) {
			intent.putExtra("com.dalvitix.dev10.englishaudiobiblecev.PlaylistManager.extra.FILENAME",
					filename);
		}
		if (playlistId != null) {
			intent.putExtra("com.dalvitix.dev10.englishaudiobiblecev.PlaylistManager.extra.PLAYLIST_ID",
					playlistId);
		}
		broadcaster.sendBroadcast(intent);
	}
}

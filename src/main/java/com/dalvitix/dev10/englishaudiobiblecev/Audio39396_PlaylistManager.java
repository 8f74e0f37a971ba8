/*
 * Runs playlist load, expand and save requests one at a time on a worker thread and reports each
 * outcome through local broadcasts. Callers send LOAD, EXPAND, SAVE or CANCEL intents. LOAD reads
 * a playlist file and may reject it as too old, EXPAND rebuilds the held playlist with tracks from
 * string-array resources, and SAVE writes the held playlist to a file. A loaded or expanded
 * playlist is kept in a static field that receivers read through getPlaylist, because the
 * broadcasts carry only the filename and id. Each status change is also written to private shared
 * preferences so other components can query progress through the static helpers.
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
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Audio39396_PlaylistManager extends IntentService {
	/**
	 * Shared by all instances and threads. It is set when a load or expand succeeds and by
	 * setPlaylist, and it is the source for EXPAND and SAVE.
	 */
	private static Playlist playlist;
	private LocalBroadcastManager broadcastManager;

	/**
	 * Mirror of the last persisted status. It is volatile because the main thread reads it in
	 * onDestroy while the worker thread writes it.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Set on the main thread by CANCEL and polled by the worker thread, hence volatile.
	 */
	private volatile boolean cancelled;
	/**
	 * Holds the current file loader or saver so the main thread can mark it cancelled.
	 * savePlaylist reuses this field for writing.
	 */
	private volatile Playlist.PlaylistFile loader;
	/**
	 * Holds the current track builder so a CANCEL or onDestroy on the main thread can stop an
	 * expansion in progress.
	 */
	private volatile Playlist.PlaylistBuilder expander;

	static void setPlaylist(Playlist playlist) { Audio39396_PlaylistManager.playlist = playlist; }
	static Playlist getPlaylist() { return playlist; }


	public Audio39396_PlaylistManager() {
		super("Audio39396_PlaylistManager");
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// A save also uses loader, so while the status is SAVING the loader is left to finish
		// rather than marked cancelled.
		if (status != PlaylistStatus.SAVING && loader != null && (loader.isRunning() || loader.isPending())) {
			loader.state = Playlist.PlaylistFile.LoaderState.CANCELLED;
		}
		if (expander != null && (expander.isRunning() || expander.isPending())) {
			expander.cancel();
		}
		super.onDestroy();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			if ("com.dalvitix.dev10.englishaudiobiblecev.Audio39396.PlaylistManager.action.CANCEL".equals(action)) {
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
		// The CANCEL intent is still queued to the worker, where onHandleIntent ignores it.
		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * This method is invoked on the worker thread with a request to process.
	 * Only one Intent is processed at a time, but the processing happens on a
	 * worker thread that runs independently from other application logic.
	 * So, if this code takes a long time, it will hold up other requests to
	 * the same IntentService, but it will not hold up anything else.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if ("com.dalvitix.dev10.englishaudiobiblecev.Audio39396.PlaylistManager.action.LOAD".equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra("com.dalvitix.dev10.englishaudiobiblecev.PlaylistManager.extra.FILENAME");
				// The default maximum age applies only when the extra is absent. createLoadIntent
				// passes 0, which turns the age check off.
				final long maxAge = intent.getLongExtra("com.dalvitix.dev10.englishaudiobiblecev.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
				Playlist playlist = null;
				if (filename != null && !"".equals(filename)) {
					playlist = loadPlaylist(filename, maxAge);
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}
				// Any cancellation, from the flag or from either worker object, overrides the
				// result, so even a loaded playlist is then reported as CANCELLED_LOADING.
				if (!cancelled && (loader == null || !loader.isCancelled()) && (expander == null || !expander.isCancelled())) {
					if (playlist != null) {
						broadcastPlaylistLoaded(filename, playlist.id, playlist);
						return;
					} else {
						// Reached when the file was stale, missing or unreadable. The STATUS extra
						// tells which case, for example STALE or NOT_FOUND.
						final Intent broadcast = new Intent();
						broadcast.setAction("com.dalvitix.dev10.englishaudiobiblecev.Audio39396.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
						broadcast.addCategory(Intent.CATEGORY_DEFAULT);
						broadcast.putExtra("com.dalvitix.dev10.englishaudiobiblecev.PlaylistManager.extra.STATUS", status.name());
						if (filename != null) {
							broadcast.putExtra("com.dalvitix.dev10.englishaudiobiblecev.PlaylistManager.extra.FILENAME", filename);
						}
						broadcastManager.sendBroadcast(broadcast);
						return;
					}
				} else {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
					return;
				}
			}
			else if ("com.dalvitix.dev10.englishaudiobiblecev.Audio39396.PlaylistManager.action.EXPAND".equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// Expansion always starts from the static playlist, so a LOAD or setPlaylist must
				// have happened first.
				Playlist originalPlaylist = playlist;
				Playlist expandedPlaylist = null;
				int filesResId = 0;
				int titlesResId = 0;
				int descriptionsResId = 0;
				int trackTypesResId = 0;
				String filename = null;
				boolean saveAfterExpanding;

				if (originalPlaylist != null) {
					filesResId = intent.getIntExtra("com.dalvitix.dev10.englishaudiobiblecev.PlaylistManager.extra.FILES_RES_ID", 0);
					titlesResId = intent.getIntExtra("com.dalvitix.dev10.englishaudiobiblecev.PlaylistManager.extra.TITLES_RES_ID", 0);
					descriptionsResId = intent.getIntExtra("com.dalvitix.dev10.englishaudiobiblecev.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					trackTypesResId = intent.getIntExtra("com.dalvitix.dev10.englishaudiobiblecev.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					filename = intent.getStringExtra("com.dalvitix.dev10.englishaudiobiblecev.PlaylistManager.extra.FILENAME");
					// "".equals(null) is false, so a missing filename with the flag set still
					// yields true, and savePlaylist then reports ERROR_SAVING.
					saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra("com.dalvitix.dev10.englishaudiobiblecev.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
				if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, originalPlaylist.id);
					return;
				} else if (originalPlaylist != null) {
					final Resources res = getResources();
					if (res != null) {
						// The builder is stored in the field before building so that a CANCEL
						// arriving mid-build can call cancel on it.
						expander = new Playlist.PlaylistBuilder(originalPlaylist.id, originalPlaylist.name);
						if (expander != null) {
							final String[] files =
								res.getStringArray(filesResId);
							final String[] titles =
								res.getStringArray(titlesResId);
							final String[] descriptions =
								res.getStringArray(descriptionsResId);
							final String[] trackTypes =
								res.getStringArray(trackTypesResId);
							final Playlist.PlaylistBuilder builder = expander;
							builder.description = originalPlaylist.description;
							builder.path = originalPlaylist.path;
							builder.author = originalPlaylist.author;
							builder.artwork = originalPlaylist.artwork;
							builder.ownerClassName = originalPlaylist.ownerClassName;
							// The four arrays come from resource ids in the intent and are passed
							// to addTracks together. The copied fields carry the original
							// playlist's metadata into the expanded one.
							expandedPlaylist = builder.addTracks(files, titles, descriptions, trackTypes).build();
						}
					}
				}
				// Cancellation is checked before the result, so a playlist built after a cancel is
				// discarded.
				if (expander != null && expander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, originalPlaylist.id);
				} else if (expandedPlaylist != null) {
					setStatus(PlaylistStatus.EXPANDED);
					// AudioService is notified before the broadcast goes out and before any save.
					AudioService.onPlaylistExpanded(expandedPlaylist);
					if (expandedPlaylist != null) {
						broadcastPlaylistExpanded(expandedPlaylist.id, expandedPlaylist);
					}
					if (saveAfterExpanding) {
						savePlaylist(expandedPlaylist, filename);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, originalPlaylist.id);
				}
			}
			else if ("com.dalvitix.dev10.englishaudiobiblecev.Audio39396.PlaylistManager.action.SAVE".equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				// Saves whatever playlist is held statically. A null playlist or filename ends in
				// ERROR_SAVING.
				savePlaylist(playlist, intent.getStringExtra("com.dalvitix.dev10.englishaudiobiblecev.PlaylistManager.extra.FILENAME"));
			}
			else if ("com.dalvitix.dev10.englishaudiobiblecev.Audio39396.PlaylistManager.action.CANCEL".equals(action)) {
				// cancelling is handled in onStartCommand
			}
		}
	}

	private Playlist loadPlaylist(String filename, long targetAgeMillisecs) {
		loader = new Playlist.PlaylistFile();
		Playlist playlist = null;
		if (loader != null) {
			try {
				// The time is sampled before loading, so the load's own duration does not add to
				// the file's age.
				final long now = System.currentTimeMillis();
				loader.load(this, filename);
				if (!loader.isCancelled() && !loader.isFailed()) {
					final long fileAge = now - loader.lastModified;
					// a non-positive maximum age disables the staleness check
					if (targetAgeMillisecs > 0 && (fileAge < 0 || fileAge > targetAgeMillisecs)) {
						// With a limit of 1000 ms and a file modified 5000 ms ago, fileAge is 5000
						// and the file is STALE. A negative age means a modification time in the
						// future, and it is also treated as stale.
						setStatus(PlaylistStatus.STALE);
					} else {
						// Only a fresh file is read, and AudioService is told before
						// onHandleIntent broadcasts the result.
						playlist = loader.read(this);
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(playlist);
					}
				} else if (loader.isFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException e) {
				// FileNotFoundException is caught before its parent IOException, so a missing file
				// gets its own status.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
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
			return;
		}
		setStatus(PlaylistStatus.SAVING);
		// Reusing the loader field lets onDestroy see the save and, because the status is SAVING,
		// leave it running.
		loader = new Playlist.PlaylistFile(playlist);
		if (loader != null) {
			try {
				loader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				final Intent intent = new Intent();
				intent.setAction("com.dalvitix.dev10.englishaudiobiblecev.Audio39396.PlaylistManager.broadcast.PLAYLIST_SAVED");
				intent.addCategory(Intent.CATEGORY_DEFAULT);
				intent.putExtra("com.dalvitix.dev10.englishaudiobiblecev.PlaylistManager.extra.FILENAME", filename);
				// Only the filename is sent, because the saved playlist is already the static one.
				broadcastManager.sendBroadcast(intent);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_SAVING);
				broadcastError(filename, null);
			}
		}
	}

	private void broadcastPlaylistLoaded(String filename, String playlistId, Playlist playlist) {
		final Intent intent = new Intent();
		intent.setAction("com.dalvitix.dev10.englishaudiobiblecev.Audio39396.PlaylistManager.broadcast.PLAYLIST_LOADED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// The playlist travels through the static field rather than the intent, so it must be set
		// before sending.
		Audio39396_PlaylistManager.playlist = playlist;
		intent.putExtra("com.dalvitix.dev10.englishaudiobiblecev.PlaylistManager.extra.FILENAME", filename);
		intent.putExtra("com.dalvitix.dev10.englishaudiobiblecev.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		broadcastManager.sendBroadcast(intent);
	}

	private void broadcastPlaylistExpanded(String playlistId, Playlist playlist) {
		final Intent intent = new Intent();
		intent.setAction("com.dalvitix.dev10.englishaudiobiblecev.Audio39396.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// As with loading, receivers fetch the expanded playlist through getPlaylist.
		Audio39396_PlaylistManager.playlist = playlist;
		intent.putExtra("com.dalvitix.dev10.englishaudiobiblecev.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		broadcastManager.sendBroadcast(intent);
	}

	/**
	 * commit writes synchronously, so a getStatus call from another component right afterwards
	 * sees the new value.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		final SharedPreferences prefs =
			getSharedPreferences("com.dalvitix.dev10.englishaudiobiblecev.Audio39396.PlaylistManager", MODE_PRIVATE);
		if (prefs != null) {
			final SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("STATUS", status.name());
				editor.commit();
			}
		}
	}

	/**
	 * Reads the persisted status rather than the field, so it works without a running service.
	 * valueOf throws if the stored text names no constant.
	 */
	static PlaylistStatus getStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		final SharedPreferences prefs =
			context.getSharedPreferences("com.dalvitix.dev10.englishaudiobiblecev.Audio39396.PlaylistManager", MODE_PRIVATE);
		if (prefs != null && prefs.contains("STATUS")) {
			status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}

	/**
	 * Like the two helpers below, this is a snapshot of the persisted status that may change as
	 * soon as it returns.
	 */
	static boolean isExpanding(ContextWrapper context) {
		return getStatus(context) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(ContextWrapper context) {
		final PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		final PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

    /**
     * Returns an Intent to the {@link Audio39396_PlaylistManager} service for loading a
     * playlist from a name in the context of the given activity.
     */
	static Intent createLoadIntent(
		final Context context,
		final String filename
	) {
        // The explicit component makes the intent reach this service only.
        final Intent intent =
        	new Intent("com.dalvitix.dev10.englishaudiobiblecev.Audio39396.PlaylistManager.action.LOAD", null, context, Audio39396_PlaylistManager.class);
        intent.putExtra("com.dalvitix.dev10.englishaudiobiblecev.PlaylistManager.extra.FILENAME", filename);
        // A maximum age of 0 disables the staleness check in loadPlaylist, so any existing file
        // loads.
        intent.putExtra("com.dalvitix.dev10.englishaudiobiblecev.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return intent;
    }

	/**
	 * STATUS is taken from the field, so callers set the error status before calling. The filename
	 * and id are added only when known.
	 */
	private void broadcastError(String filename, String playlistId) {
		final Intent intent = new Intent();
		intent.setAction("com.dalvitix.dev10.englishaudiobiblecev.Audio39396.PlaylistManager.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.dalvitix.dev10.englishaudiobiblecev.PlaylistManager.extra.STATUS", status.name());
		if (filename != null) {
			intent.putExtra("com.dalvitix.dev10.englishaudiobiblecev.PlaylistManager.extra.FILENAME", filename);
		}
		if (playlistId != null) {
			intent.putExtra("com.dalvitix.dev10.englishaudiobiblecev.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		}
		broadcastManager.sendBroadcast(intent);
	}

	/**
	 * This is the common prefix of every action and broadcast name used here, which receivers can
	 * use to build matching filters.
	 */
	public static String getActionPrefix() {
		return "com.dalvitix.dev10.englishaudiobiblecev.Audio39396.PlaylistManager.";
	}
}

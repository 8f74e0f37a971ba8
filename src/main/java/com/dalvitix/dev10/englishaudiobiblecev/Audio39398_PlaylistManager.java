/*
 * Runs playlist load, expand and save requests on the IntentService worker thread and reports each
 * outcome as a local broadcast. A load reads a file through a Playlist.PlaylistFile and accepts it
 * only within a maximum age. An expand appends string-array resources to the current playlist
 * through a Playlist.PlaylistBuilder and may then save the result. The static currentPlaylist is
 * shared with callers and replaced on each successful load or expand. Every status change is also
 * written to private shared preferences, so activities can poll it through getStatus even after
 * the service is gone.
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

public class Audio39398_PlaylistManager extends IntentService {
	private LocalBroadcastManager broadcastManager;
	private volatile boolean cancelled;
	/**
	 * Volatile because the worker thread assigns the loader and builder while onStartCommand and
	 * onDestroy read them on the main thread to cancel a running job.
	 */
	private volatile Playlist.PlaylistFile playlistLoader;
	private volatile Playlist.PlaylistBuilder playlistBuilder;
	/** The most recently loaded or expanded playlist. */
	private static Playlist currentPlaylist;
	/** The current PlaylistManager operation's status. Used to let interested Activities know that they should wait a while
	 * and try something else. */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	public Audio39398_PlaylistManager() {
		super("Audio39398_PlaylistManager");
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see android.app.Service#onCreate()
	 */
	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see android.app.IntentService#onDestroy()
	 */
	@Override
	public void onDestroy() {
		// A loader that is saving is left alone so an in-progress write is not cut short; the
		// builder is cancelled whatever the status.
		if (status != PlaylistStatus.SAVING) {
			if (playlistLoader != null) {
				if (playlistLoader.isRunning() || playlistLoader.isPending()) {
					playlistLoader.state = Playlist.PlaylistFile.LoaderState.CANCELLED;
				}
			}
		}
		if (playlistBuilder != null) {
			if (playlistBuilder.isPending() || playlistBuilder.isRunning()) {
				playlistBuilder.cancel();
			}
		}

		super.onDestroy();
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see android.app.Service#onStartCommand(android.content.Intent, int, int)
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();

			// Handled here, on the main thread, because IntentService runs queued intents one at a
			// time: a CANCEL handled in onHandleIntent would only be seen after the running job
			// had finished. The intent is still passed to super below, where its branch in
			// onHandleIntent does nothing.
			if ("com.dalvitix.dev10.englishaudiobiblecev.Audio39398.PlaylistManager.action.CANCEL".equals(action)) {
				// If an operation is in progress, cancel it.
				cancelled = true;
				if (playlistLoader != null) {
					playlistLoader.state = Playlist.PlaylistFile.LoaderState.CANCELLED;
				}
				if (playlistBuilder != null) {
					playlistBuilder.cancel();
				}
				// Stopping the service runs onDestroy, which checks the loader and builder again.
				stopSelf();
			}
		}

		// Go ahead with the intent as normal, then
		return super.onStartCommand(intent, flags, startId);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see android.app.IntentService#onHandleIntent(android.content.Intent)
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();

			if ("com.dalvitix.dev10.englishaudiobiblecev.Audio39398.PlaylistManager.action.LOAD".equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				// The max-age extra falls back to one day when absent; createLoadIntent sets it to
				// 0, which loadPlaylist treats as no age limit.
				final String filename = intent.getStringExtra("com.dalvitix.dev10.englishaudiobiblecev.PlaylistManager.extra.FILENAME");
				// Defaults to one day
				final long maxAgeMillis = intent.getLongExtra("com.dalvitix.dev10.englishaudiobiblecev.PlaylistManager.extra.MAX_AGE_MILLISECS", 24L * 60 * 60 * 1000);
				// An empty name is rejected with ERROR_LOADING before any file access; a null name
				// is left out of the error broadcast, while an empty one is included.
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}

				final Playlist playlist = loadPlaylist(filename, maxAgeMillis);

				// Checked after loading because CANCEL can arrive while loadPlaylist is running; a
				// cancel turns whatever loadPlaylist returned into CANCELLED_LOADING.
				if (cancelled || (playlistLoader != null && playlistLoader.isCancelled()) || (this.playlistBuilder != null && this.playlistBuilder.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
					return;
				}

				// The status remains whatever loadPlaylist set. currentPlaylist is replaced before
				// the broadcast, so a receiver calling getCurrentPlaylist gets the new playlist.
				if (playlist != null) {
					if (playlist != null) {
						final Intent loadedIntent = new Intent();
						loadedIntent.setAction("com.dalvitix.dev10.englishaudiobiblecev.Audio39398.PlaylistManager.broadcast.PLAYLIST_LOADED");
						loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
						Audio39398_PlaylistManager.currentPlaylist = playlist;
						loadedIntent.putExtra("com.dalvitix.dev10.englishaudiobiblecev.PlaylistManager.extra.FILENAME", filename);
						loadedIntent.putExtra("com.dalvitix.dev10.englishaudiobiblecev.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
						broadcastManager.sendBroadcast(loadedIntent);
					}
					return;
				}

				// Playlist wasn't loaded for some reason or other.
				final Intent notLoadedIntent = new Intent();
				// The STATUS extra tells receivers why nothing loaded, for example STALE,
				// NOT_FOUND or ERROR_LOADING as set by loadPlaylist.
				notLoadedIntent.setAction("com.dalvitix.dev10.englishaudiobiblecev.Audio39398.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
				notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
				notLoadedIntent.putExtra("com.dalvitix.dev10.englishaudiobiblecev.PlaylistManager.extra.STATUS", status.name());
				notLoadedIntent.putExtra("com.dalvitix.dev10.englishaudiobiblecev.PlaylistManager.extra.FILENAME", filename);
				broadcastManager.sendBroadcast(notLoadedIntent);
				return;
			}
			else if ("com.dalvitix.dev10.englishaudiobiblecev.Audio39398.PlaylistManager.action.EXPAND".equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				boolean save = intent.getBooleanExtra("com.dalvitix.dev10.englishaudiobiblecev.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
				final Playlist playlist = currentPlaylist;

				if (playlist == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}

				Playlist expandedPlaylist = null;

				final String playlistId = playlist.id;
				// The four array ids default to 0, which is not a valid resource id, so callers
				// must supply every one.
				final int filesResId = intent.getIntExtra("com.dalvitix.dev10.englishaudiobiblecev.PlaylistManager.extra.FILES_RES_ID", 0);
				final int titlesResId = intent.getIntExtra("com.dalvitix.dev10.englishaudiobiblecev.PlaylistManager.extra.TITLES_RES_ID", 0);
				final int descriptionsResId = intent.getIntExtra("com.dalvitix.dev10.englishaudiobiblecev.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
				final int trackTypesResId = intent.getIntExtra("com.dalvitix.dev10.englishaudiobiblecev.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
				final String saveFilename = intent.getStringExtra("com.dalvitix.dev10.englishaudiobiblecev.PlaylistManager.extra.FILENAME");
				// Only an empty name turns saving off here; a null name keeps save true, and
				// savePlaylist then reports ERROR_SAVING.
				save = save && !"".equals(saveFilename);

				if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlist.id);
					return;
				}
				else {
					Resources res = getResources();
					if (res != null) {
						// The builder starts from the current playlist's id and name, then copies
						// its tracks, repeat and shuffle modes and owner, so addTracks extends the
						// existing playlist rather than starting empty.
						this.playlistBuilder = new Playlist.PlaylistBuilder(playlist.id, playlist.name);
						if (playlistBuilder != null) {
							final String[] newFiles = res.getStringArray(filesResId);
							final String[] newTitles = res.getStringArray(titlesResId);
							final String[] newDescriptions = res.getStringArray(descriptionsResId);
							final String[] newTrackTypes = res.getStringArray(trackTypesResId);

							playlistBuilder.tracks = playlist.tracks;
							playlistBuilder.repeatMode = playlist.repeatMode;
							playlistBuilder.tracks = playlist.tracks;
							playlistBuilder.shuffleMode = playlist.shuffleMode;
							playlistBuilder.ownerClassName = playlist.ownerClassName;
							expandedPlaylist = playlistBuilder.addTracks(newFiles, newTitles, newDescriptions, newTrackTypes).build();
						}
					}
				}

				// A cancel arriving during addTracks or build is detected only here, after the
				// work is done.
				if (this.playlistBuilder != null && this.playlistBuilder.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
					return;
				}

				if (expandedPlaylist != null) {
					setStatus(PlaylistStatus.EXPANDED);
					// The listener gets the expanded playlist. currentPlaylist
					// is only replaced just below.
					AudioService.onPlaylistExpanded(expandedPlaylist);
					if (expandedPlaylist != null) {
						final Intent expandedIntent = new Intent();
						expandedIntent.setAction("com.dalvitix.dev10.englishaudiobiblecev.Audio39398.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
						expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
						Audio39398_PlaylistManager.currentPlaylist = expandedPlaylist;
						expandedIntent.putExtra("com.dalvitix.dev10.englishaudiobiblecev.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
						broadcastManager.sendBroadcast(expandedIntent);
					}
					// Saving runs after the expanded broadcast and moves the stored status on to
					// SAVING and then SAVED or ERROR_SAVING, so EXPANDED does not stay in
					// preferences.
					if (save) {
						savePlaylist(expandedPlaylist, saveFilename);
					}
				}
				else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistId);
				}
			}
			else if ("com.dalvitix.dev10.englishaudiobiblecev.Audio39398.PlaylistManager.action.SAVE".equals(action)) {
				// Saves whatever currentPlaylist holds; a null playlist or missing name ends in
				// ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);
				savePlaylist(currentPlaylist, intent.getStringExtra("com.dalvitix.dev10.englishaudiobiblecev.PlaylistManager.extra.FILENAME"));
			}
			else if ("com.dalvitix.dev10.englishaudiobiblecev.Audio39398.PlaylistManager.action.CANCEL".equals(action)) {
				// Cancellation is handled in onStartCommand.
			}
		}
	}

	/**
	 * Returns a playlist only when the file loads and its age fits the limit; otherwise it returns
	 * null and leaves the reason in status. The time is taken before loading, so time spent
	 * loading is not counted in the age. Example: a limit of 86,400,000 ms and a file modified
	 * 90,000,000 ms earlier gives STALE and null. A negative age, meaning a timestamp later than
	 * now, is also STALE. A limit of 0 or less accepts any age.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		playlistLoader = new Playlist.PlaylistFile();
		Playlist playlist = null;
		if (playlistLoader != null) {
			try {
				long nowMillis = System.currentTimeMillis();

				// FileNotFoundException is caught before IOException because it is a subclass, so
				// a missing file gets NOT_FOUND rather than ERROR_LOADING.
				playlistLoader.load(this, filename);

				// When the loader is cancelled but not failed, the status stays LOADING and null
				// is returned; onHandleIntent's cancel check then sets CANCELLED_LOADING.
				if (!(playlistLoader.isCancelled() || playlistLoader.isFailed())) {
					long ageMillis = nowMillis - playlistLoader.lastModified;
					if (maxAgeMillis <= 0 || (ageMillis >= 0 && ageMillis <= maxAgeMillis)) {
						// The file's not too young, nor too old. Let's use it!
						playlist = playlistLoader.read(this);
						setStatus(PlaylistStatus.FRESH);
						// AudioService is told before onHandleIntent assigns currentPlaylist.
						AudioService.onPlaylistLoaded(playlist);
					}
					else {
						// The file's too old or in the future.
						setStatus(PlaylistStatus.STALE);
					}
				}
				else if (playlistLoader.isFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			}
			catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

	/**
	 * Success returns early after the SAVED broadcast. Both an invalid argument and an IOException
	 * fall through to the single ERROR_SAVING report at the end.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);

			// Stored in playlistLoader so onDestroy can find it; because status is SAVING at this
			// point, onDestroy does not cancel it.
			this.playlistLoader = new Playlist.PlaylistFile(playlist);

			if (playlistLoader != null) {
				try {
					playlistLoader.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					final Intent savedIntent = new Intent();
					savedIntent.setAction("com.dalvitix.dev10.englishaudiobiblecev.Audio39398.PlaylistManager.broadcast.PLAYLIST_SAVED");
					savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
					savedIntent.putExtra("com.dalvitix.dev10.englishaudiobiblecev.PlaylistManager.extra.FILENAME", filename);
					broadcastManager.sendBroadcast(savedIntent);
					return;
				}
				catch (IOException e) {
					e.printStackTrace();
				}
			}
		}

		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	/*
	 * Status-related methods...
	 */

	private void setStatus(PlaylistStatus status) {
		// The field is set first because broadcastError reads status to fill its STATUS extra.
		this.status = status;

		// Also write status to shared preferences, so our status can be checked later, even after we're destroyed
		final SharedPreferences prefs = this.getSharedPreferences("com.dalvitix.dev10.englishaudiobiblecev.Audio39398.PlaylistManager", Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("STATUS", status.name());
				// commit writes synchronously on the worker thread, so the stored status is
				// updated before any broadcast that follows it.
				editor.commit();
			}
		}
	}

	/**
	 * Returns UNKNOWN when no status has been stored; otherwise it returns the last one written,
	 * which may come from a run that already ended, such as SAVED. Enum.valueOf throws
	 * IllegalArgumentException for a stored name that is not a PlaylistStatus constant.
	 */
	static PlaylistStatus getStatus(ContextWrapper activity) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		// Read the last status from shared preferences.
		final SharedPreferences prefs = activity.getSharedPreferences("com.dalvitix.dev10.englishaudiobiblecev.Audio39398.PlaylistManager", Context.MODE_PRIVATE);
		if (prefs != null && prefs.contains("STATUS")) {
			status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}

	static boolean isExpanding(ContextWrapper activity) {
		return getStatus(activity) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(ContextWrapper activity) {
		final PlaylistStatus status = getStatus(activity);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper activity) {
		final PlaylistStatus status = getStatus(activity);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	/**
	 * A max age of 0 turns off the freshness check, so any saved file that loads is accepted.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		final Intent intent = new Intent("com.dalvitix.dev10.englishaudiobiblecev.Audio39398.PlaylistManager.action.LOAD", null, context, Audio39398_PlaylistManager.class);
		intent.putExtra("com.dalvitix.dev10.englishaudiobiblecev.PlaylistManager.extra.FILENAME", filename);
		intent.putExtra("com.dalvitix.dev10.englishaudiobiblecev.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
		return intent;
	}

	/**
	 * Sends whatever status was set last, so every caller calls setStatus before this.
	 */
	private void broadcastError(final String filename, final String playlistId) {
		final Intent intent = new Intent();
		intent.setAction("com.dalvitix.dev10.englishaudiobiblecev.Audio39398.PlaylistManager.broadcast.ERROR");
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
	 * Matches the prefix of the action and broadcast names, but not the extra keys, which use the
	 * shorter "com.dalvitix.dev10.englishaudiobiblecev.PlaylistManager.extra." prefix.
	 */
	public static String getActionPrefix() {
		return "com.dalvitix.dev10.englishaudiobiblecev.Audio39398.PlaylistManager.";
	}
}

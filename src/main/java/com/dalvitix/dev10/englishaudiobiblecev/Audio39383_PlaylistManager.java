/*
 * Loads a playlist from a named file, expands the loaded playlist with tracks from resource string
 * arrays, and saves a playlist to a file, reporting each outcome as a local broadcast. As an
 * IntentService, onHandleIntent runs LOAD, EXPAND and SAVE requests one at a time on a worker
 * thread. Cancel requests are acted on at once in onStartCommand on the main thread, by flagging
 * the running file or builder that onHandleIntent later checks. The result of a successful load or
 * expand is kept in a static field, and EXPAND and SAVE work on that playlist, so they depend on
 * an earlier LOAD or EXPAND. Each status change is also written to private shared preferences, so
 * other components can poll progress through the static helpers without binding to the service.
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

public class Audio39383_PlaylistManager extends IntentService {
	// actions to respond to
	private static final String ACTION_LOAD = "com.dalvitix.dev10.englishaudiobiblecev.Audio39383.PlaylistManager.action.LOAD";
	private static final String ACTION_EXPAND = "com.dalvitix.dev10.englishaudiobiblecev.Audio39383.PlaylistManager.action.EXPAND";
	private static final String ACTION_SAVE = "com.dalvitix.dev10.englishaudiobiblecev.Audio39383.PlaylistManager.action.SAVE";
	/**
	 * CANCEL is handled in onStartCommand rather than waiting in the queue, so it can interrupt a
	 * LOAD or EXPAND that is already running.
	 */
	private static final String ACTION_CANCEL = "com.dalvitix.dev10.englishaudiobiblecev.Audio39383.PlaylistManager.action.CANCEL";

	// extras
	public static final String EXTRA_FILENAME = "com.dalvitix.dev10.englishaudiobiblecev.PlaylistManager.extra.FILENAME";
	/**
	 * When this extra is absent the load uses 86400000 ms, which is 24 hours; zero or a negative
	 * value turns off the age check in loadPlaylist.
	 */
	public static final String EXTRA_MAX_AGE_MILLISECS = "com.dalvitix.dev10.englishaudiobiblecev.PlaylistManager.extra.MAX_AGE_MILLISECS";
	public static final String EXTRA_PLAYLIST_ID = "com.dalvitix.dev10.englishaudiobiblecev.PlaylistManager.extra.PLAYLIST_ID";
	public static final String EXTRA_FILES_RES_ID = "com.dalvitix.dev10.englishaudiobiblecev.PlaylistManager.extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = "com.dalvitix.dev10.englishaudiobiblecev.PlaylistManager.extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.dalvitix.dev10.englishaudiobiblecev.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = "com.dalvitix.dev10.englishaudiobiblecev.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	/**
	 * This is honoured only when EXTRA_FILENAME is not the empty string.
	 */
	public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.dalvitix.dev10.englishaudiobiblecev.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	/**
	 * Holds a PlaylistStatus name, so receivers can tell stale, not found and error results apart.
	 */
	public static final String EXTRA_STATUS = "com.dalvitix.dev10.englishaudiobiblecev.PlaylistManager.extra.STATUS";

	// broadcasts sent out
	public static final String BROADCAST_ERROR = "com.dalvitix.dev10.englishaudiobiblecev.Audio39383.PlaylistManager.broadcast.ERROR";
	public static final String BROADCAST_SAVED = "com.dalvitix.dev10.englishaudiobiblecev.Audio39383.PlaylistManager.broadcast.PLAYLIST_SAVED";
	public static final String BROADCAST_LOADED = "com.dalvitix.dev10.englishaudiobiblecev.Audio39383.PlaylistManager.broadcast.PLAYLIST_LOADED";
	public static final String BROADCAST_EXPANDED = "com.dalvitix.dev10.englishaudiobiblecev.Audio39383.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	/**
	 * Sent when a load ends without being cancelled but returns no playlist; EXTRA_STATUS then
	 * gives the reason, such as STALE, NOT_FOUND or ERROR_LOADING.
	 */
	public static final String BROADCAST_LOAD_FAILED = "com.dalvitix.dev10.englishaudiobiblecev.Audio39383.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";

	/**
	 * Static, so it outlives any one service instance. It is written on a successful load or
	 * expand, and read by EXPAND and SAVE.
	 */
	private static Playlist loadedPlaylist = null;

	// internal files & values
	private LocalBroadcastManager broadcastManager;
	/**
	 * These fields are volatile because the worker thread writes them while onStartCommand and
	 * onDestroy read or change them on the main thread.
	 */
	private volatile Playlist.PlaylistFile playlistFile;
	private volatile Playlist.PlaylistBuilder playlistBuilder;
	private volatile boolean cancelled;
	/**
	 * This is the in-memory copy of the status; setStatus also writes it to preferences, and
	 * broadcasts report it.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	public Audio39383_PlaylistManager() {
		super("Audio39383_PlaylistManager");
	}

	static void setLoadedPlaylist(Playlist p) { Audio39383_PlaylistManager.loadedPlaylist = p; }
	static Playlist getLoadedPlaylist() { return Audio39383_PlaylistManager.loadedPlaylist; }

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	/**
	 * A pending or running file operation is marked cancelled unless a save is under way, so an
	 * in-progress save can finish. A running builder is cancelled in every case.
	 */
	@Override
	public void onDestroy() {
		if (status != PlaylistStatus.SAVING) {
			if (playlistFile != null) {
				if (
						playlistFile.isRunning() || playlistFile.isPending()
						) {
					playlistFile.state = Playlist.PlaylistFile.LoaderState.CANCELLED;
				}
			}
		}

		if (playlistBuilder != null) {
			if (playlistBuilder.isRunning() || playlistBuilder.isPending()) {
				playlistBuilder.cancel();
			}
		}

		super.onDestroy();
	}

	/**
	 * On CANCEL this sets the service flag and cancels the file and the builder before the request
	 * reaches the queue, so the worker sees the cancel on its next check.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (playlistFile != null) {
					playlistFile.state = Playlist.PlaylistFile.LoaderState.CANCELLED;
				}
				if (playlistBuilder != null) {
					playlistBuilder.cancel();
				}
				stopSelf();
			}
		}
		// The intent is still passed to IntentService, so CANCEL is queued as well; onHandleIntent
		// does nothing with it.
		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * Each branch sets a status first, so polling components see LOADING, EXPANDING or SAVING
	 * while the work runs.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000);
				if (filename == null || "".equals(filename)) {
					// error loading
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				} else {
					// After the load returns, a cancel from any of three sources (the service
					// flag, the file or the builder) wins over the result and is reported as
					// CANCELLED_LOADING.
					final Playlist p = loadPlaylist(filename, maxAgeMillisecs);
					// cancelled?
					if (cancelled ||
							(playlistFile != null && playlistFile.isCancelled()) ||
							(playlistBuilder != null && playlistBuilder.isCancelled())
							) {
						// cancelled
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else {
						// loadPlaylist has already set the status that explains the null result,
						// and that status goes out in EXTRA_STATUS.
						if (p == null) {
							// not loaded
							Intent bintent = new Intent();
							bintent.setAction(BROADCAST_LOAD_FAILED);
							bintent.addCategory(Intent.CATEGORY_DEFAULT);
							bintent.putExtra(EXTRA_STATUS, status.name());
							bintent.putExtra(EXTRA_FILENAME, filename);
							broadcastManager.sendBroadcast(bintent);
						} else {
							if (p != null) {
								// loaded and fresh
								Intent bintent = new Intent();
								bintent.setAction(BROADCAST_LOADED);
								bintent.addCategory(Intent.CATEGORY_DEFAULT);
								// The playlist is stored before the broadcast, so receivers can
								// fetch it with getLoadedPlaylist by the id they are sent.
								setLoadedPlaylist(p);
								bintent.putExtra(EXTRA_FILENAME, filename);
								bintent.putExtra(EXTRA_PLAYLIST_ID, p.id);
								broadcastManager.sendBroadcast(bintent);
							}
						}
					}
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				Playlist p = getLoadedPlaylist();
				// The id is captured before p can be replaced or set to null, so every error
				// broadcast below can still name the playlist.
				String customPlaylistId = null;
				if (p == null) {
					// error expanding
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				} else {
					customPlaylistId = p.id;
					// the playlist as it was before expanding
					final Playlist loaded = p;
					final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					final String customFilename = intent.getStringExtra(EXTRA_FILENAME);
					// !"".equals(null) is true, so a missing filename passes this test when the
					// flag is set; savePlaylist then rejects the null name with ERROR_SAVING.
					final boolean customSaveAfterExpanding = !"".equals(customFilename)
							&& intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					// cancelled?
					if (cancelled) {
						// cancelled
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, p.id);
						p = null;
						return;
					} else {
						// start expanding
						if (p != null) {
							final Resources r = getResources();
							if (r == null) {
								p = null;
							} else {
								// The builder is seeded with the old id and name, so the expanded
								// playlist keeps the id that receivers already know.
								this.playlistBuilder = new Playlist.PlaylistBuilder(p.id, p.name);
								if (this.playlistBuilder != null) {
									// generate new playlist,
									// using old playlist, plus the resource arrays named in the intent
									final String[] files = r.getStringArray(filesResId);
									final String[] titles = r.getStringArray(titlesResId);
									final String[] descriptions = r.getStringArray(descriptionsResId);
									final String[] trackTypes = r.getStringArray(trackTypesResId);
									// prefill some optional details
									final Playlist.PlaylistBuilder builder = this.playlistBuilder;
									// Optional metadata is copied by hand because the builder
									// starts with only the id and name.
									builder.description = p.description;
									builder.author = p.author;
									builder.language = p.language;
									builder.version = p.version;
									builder.ownerClassName = p.ownerClassName;
									// auto-build playlist
									p = builder
											.addTracks(files, titles, descriptions, trackTypes)
											.build();
								} else {
									p = null;
								}
							}
						}
					}
					// create completed playlist or error
					if (this.playlistBuilder != null && this.playlistBuilder.isCancelled()) {
						// cancelled
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, customPlaylistId);
					} else {
						if (p != null) {
							// builder done and returned fully built playlist
							setStatus(PlaylistStatus.EXPANDED);
							// The expanded playlist is published only after AudioService has seen
							// it.
							AudioService.onPlaylistExpanded(p);
							if (p != null) {
								Intent bintent = new Intent();
								bintent.setAction(BROADCAST_EXPANDED);
								bintent.addCategory(Intent.CATEGORY_DEFAULT);
								setLoadedPlaylist(p);
								bintent.putExtra(EXTRA_PLAYLIST_ID, p.id);
								broadcastManager.sendBroadcast(bintent);
							}
							// The save runs after the EXPANDED broadcast, so receivers see
							// EXPANDED first and then SAVED or an ERROR_SAVING error.
							if (customSaveAfterExpanding) {
								savePlaylist(p, customFilename);
							}
						} else {
							// error expanding
							setStatus(PlaylistStatus.ERROR_EXPANDING);
							broadcastError(null, customPlaylistId);
						}
					}
				}
			} else if (ACTION_SAVE.equals(action)) {
				// This saves whatever playlist the last load or expand stored; if none is stored,
				// or the filename is null or empty, it ends in ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);
				final Playlist p = getLoadedPlaylist();
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(p, filename);
			} else if (ACTION_CANCEL.equals(action)) {
				// cancelling is handled in onStartCommand
			}
		}
	}

	/**
	 * Returns a playlist only when the file loads without being cancelled or failing and is fresh
	 * enough; otherwise it returns null and leaves the reason in status. Example: with
	 * maxAgeMillis 86400000 and a file modified two hours ago, age is 7200000, so the file is read
	 * and marked FRESH. A lastModified in the future gives a negative age, which is treated as
	 * STALE unless maxAgeMillis is 0 or less.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		Playlist p = null;
		playlistFile = new Playlist.PlaylistFile();
		if (playlistFile != null) {
			try {
				// The time is taken before loading, so time spent reading the file does not count
				// toward its age.
				final long now = System.currentTimeMillis();
				playlistFile.load(this, filename);
				// A cancelled load leaves the status at LOADING; the caller's cancel check then
				// sets CANCELLED_LOADING.
				if (playlistFile.isCancelled() || playlistFile.isFailed()) {
					// play list load cancelled anyway
					if (playlistFile.isFailed()) {
						setStatus(PlaylistStatus.ERROR_LOADING);
					}
				} else {
					final long age = now - playlistFile.lastModified;
					if (maxAgeMillis <= 0 || (age >= 0 && age <= maxAgeMillis)) {
						p = playlistFile.read(this);
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(p);
					} else {
						setStatus(PlaylistStatus.STALE);
					}
				}
			} catch (FileNotFoundException e) {
				// not found
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				// other error loading file (not file not found)
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return p;
	}

	/**
	 * This replaces playlistFile with one wrapping the playlist, so onStartCommand's cancel now
	 * targets the save. onDestroy leaves it alone while the status is SAVING.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		} else {
			setStatus(PlaylistStatus.SAVING);
			playlistFile = new Playlist.PlaylistFile(playlist);
			if (playlistFile != null) {
				try {
					playlistFile.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					Intent bintent = new Intent();
					bintent.setAction(BROADCAST_SAVED);
					bintent.addCategory(Intent.CATEGORY_DEFAULT);
					bintent.putExtra(EXTRA_FILENAME, filename);
					broadcastManager.sendBroadcast(bintent);
				} catch (IOException e) {
					// error saving
					e.printStackTrace();
					setStatus(PlaylistStatus.ERROR_SAVING);
					broadcastError(filename, null);
				}
			}
		}
	}

	/**
	 * commit() writes synchronously, so a getStatus call in another component sees the new value
	 * once this returns. The value stays in preferences after the service is destroyed.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		SharedPreferences prefs = this.getSharedPreferences("com.dalvitix.dev10.englishaudiobiblecev.Audio39383.PlaylistManager", Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor prefsEditor = prefs.edit();
			if (prefsEditor != null) {
				prefsEditor.putString("STATUS", status.name());
				prefsEditor.commit();
			}
		}
	}
	/**
	 * Returns UNKNOWN if no status was ever written; valueOf throws IllegalArgumentException if
	 * the stored text is not a PlaylistStatus name.
	 */
	static PlaylistStatus getStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences("com.dalvitix.dev10.englishaudiobiblecev.Audio39383.PlaylistManager", Context.MODE_PRIVATE);
		if (prefs != null && prefs.contains("STATUS")) {
			status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}
	static boolean isExpanding(ContextWrapper c) {
		return getStatus(c) == PlaylistStatus.EXPANDING;
	}
	static boolean isLoadingOrExpanding(ContextWrapper c) {
		PlaylistStatus status = getStatus(c);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}
	static boolean isSavingOrExpanding(ContextWrapper c) {
		PlaylistStatus status = getStatus(c);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}
	/**
	 * A max age of 0 turns off the freshness check, so an existing file is loaded however old it
	 * is.
	 */
	static Intent createLoadIntent(Context targetContext, String filename) {
		Intent i = new Intent(ACTION_LOAD, null,
				targetContext, Audio39383_PlaylistManager.class);
		i.putExtra(EXTRA_FILENAME, filename);
		i.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return i;
	}

	/**
	 * The status extra comes from the status field, so callers set the error status before calling
	 * this. The filename and playlist id are added only when they are not null.
	 */
	private void broadcastError(String filename, String customPlaylistId) {
		Intent bintent = new Intent();
		bintent.setAction(BROADCAST_ERROR);
		bintent.addCategory(Intent.CATEGORY_DEFAULT);
		bintent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			bintent.putExtra(EXTRA_FILENAME, filename);
		}
		if (customPlaylistId != null) {
			bintent.putExtra(EXTRA_PLAYLIST_ID, customPlaylistId);
		}
		broadcastManager.sendBroadcast(bintent);
	}

	/**
	 * This matches the start of the ACTION_ and BROADCAST_ strings, but not the EXTRA_ keys, which
	 * use a different prefix.
	 */
	public static String getActionPrefix() {
		return "com.dalvitix.dev10.englishaudiobiblecev.Audio39383.PlaylistManager.";
	}
}

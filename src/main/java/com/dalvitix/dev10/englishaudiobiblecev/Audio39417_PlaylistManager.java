/*
 * An IntentService that handles requests to load, expand and save a playlist, one at a time on its
 * worker thread, and keeps the result in a static current playlist that callers share. Each step
 * records a PlaylistStatus in a volatile field and in private shared preferences, so other
 * components can poll it through readStatus and the is* helpers. Each outcome is also sent as a
 * local broadcast carrying the status, the filename or the playlist id. Load reads a file subject
 * to a maximum age; expand builds a full playlist from string-array resources and can then save
 * it; save writes the current playlist. Cancel is handled on the main thread in onStartCommand and
 * sets flags that the worker checks after its blocking steps.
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

public class Audio39417_PlaylistManager extends IntentService {
	/**
	 * The action prefix without its trailing dot, e.g. "...Audio39417.PlaylistManager." becomes
	 * "...Audio39417.PlaylistManager".
	 */
	private static final String PREFS_NAME =
			getActionPrefix().substring(0, getActionPrefix().length() - 1);
	private static final String PREF_STATUS = "STATUS";
	private static final String ACTION_LOAD = getActionPrefix() + "action.LOAD";
	private static final String ACTION_EXPAND = getActionPrefix() + "action.EXPAND";
	private static final String ACTION_SAVE = getActionPrefix() + "action.SAVE";
	private static final String ACTION_CANCEL = getActionPrefix() + "action.CANCEL";

	private static final String EXTRA_BASE = "com.dalvitix.dev10.englishaudiobiblecev.PlaylistManager.extra.";
	private static final String EXTRA_FILENAME = EXTRA_BASE + "FILENAME";
	private static final String EXTRA_PLAYLIST_ID = EXTRA_BASE + "PLAYLIST_ID";
	private static final String EXTRA_STATUS = EXTRA_BASE + "STATUS";
	private static final String EXTRA_FILES_RES_ID = EXTRA_BASE + "FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = EXTRA_BASE + "TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_BASE + "DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_BASE + "TRACK_TYPES_RES_ID";

	private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_BASE + "SAVE_AFTER_EXPANDING";
	private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_BASE + "MAX_AGE_MILLISECS";

	protected static final String BROADCAST_BASE = getActionPrefix() + "broadcast.";
	public static final String BROADCAST_ERROR = BROADCAST_BASE + "ERROR";
	public static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_BASE + "PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_BASE + "PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_BASE + "PLAYLIST_EXPANDED";
	public static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_BASE + "PLAYLIST_SAVED";

	/**
	 * These four fields are volatile because onStartCommand and onDestroy write them on the main
	 * thread while onHandleIntent reads them on the worker thread.
	 */
	private volatile Playlist.PlaylistFile loader;
	private volatile Playlist.PlaylistBuilder expander;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile boolean cancelled;
	private LocalBroadcastManager broadcastManager;
	/**
	 * Static, so it outlives each service instance; load and expand replace it, expand and save
	 * read it.
	 */
	private static Playlist currentPlaylist;

	public Audio39417_PlaylistManager() {
		// Used to name the worker thread, important only for debugging.
		super("Audio39417_PlaylistManager");
	}

	static void setCurrentPlaylist(Playlist p) {
		currentPlaylist = p;
	}
	static Playlist getCurrentPlaylist(){
		return currentPlaylist;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// While saving, the loader is the save writer, so it is not marked cancelled; only a load
		// in progress is stopped.
		if (status != PlaylistStatus.SAVING) {
			if (loader != null && (loader.isRunning() || loader.isPending())) {
				loader.state = Playlist.PlaylistFile.LoaderState.CANCELLED;
			}
		}
		if (expander != null && (expander.isRunning() || expander.isPending())) {
			expander.cancel();
		}
		super.onDestroy();
	}

	@Override
	public int onStartCommand(final Intent intent, final int flags, final int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				Audio39417_PlaylistManager.this.cancelled = true;
				if (loader != null) {
					loader.state = Playlist.PlaylistFile.LoaderState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(final Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				updateStatus(PlaylistStatus.LOADING);
				boolean cancel = false;
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Without the extra the limit is 24 hours, 86,400,000 ms; createLoadIntent passes
				// 0, which accepts a file of any age.
				final long maxAgeMilliSecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24 * 60 * 60 * 1000);
				Playlist p = null;
				if (filename != null && !"".equals(filename)) {
					p = loadPlaylist(filename, maxAgeMilliSecs);
				} else {
					cancel = true;
					updateStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
				// This is skipped when the filename was already rejected, so only one error
				// broadcast goes out.
				if (!cancel && (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled()))) {
					updateStatus(PlaylistStatus.CANCELLED_LOADING);
					cancel = true;
					broadcastError(filename, null);
				}
				if (cancel) {
					return;
				}
				// A null playlist without cancellation means the status already holds the reason,
				// such as STALE or NOT_FOUND, and receivers get it in the NOT_LOADED broadcast.
				if (p != null) {
					onPlaylistLoaded(filename, p);
				} else {
					final Intent i = new Intent();
					i.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
					i.addCategory("android.intent.category.DEFAULT");
					i.putExtra(EXTRA_STATUS, status.name());
					i.putExtra(EXTRA_FILENAME, filename);
					broadcastManager.sendBroadcast(i);
				}
			} else if (ACTION_EXPAND.equals(action)) {
				updateStatus(PlaylistStatus.EXPANDING);
				boolean cancel = false;
				// The static field is copied once so that the whole expand works on one playlist
				// even if it is replaced meanwhile.
				final Playlist playlist = currentPlaylist;
				String playlistId = null;
				if (playlist != null) {
					playlistId = playlist.id;
				} else {
					updateStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
				final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Saving needs the flag and a non-empty name; a null filename passes here, but
				// savePlaylist then rejects it and broadcasts a save error.
				final boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
				final Playlist expanded;
				if (cancelled) {
					expanded = null;
					updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlist.id);
					return;
				} else if (playlist != null) {
					Resources r = getResources();
					if (r != null) {
						expander = new Playlist.PlaylistBuilder(playlist.id, playlist.name);
						if (expander != null) {
							expander.description = playlist.description;
							expander.copyright = playlist.copyright;
							expander.language = playlist.language;
							expander.artwork = playlist.artwork;
							expander.ownerClassName = playlist.ownerClassName;
							String[] files = r.getStringArray(filesResId);
							String[] titles = r.getStringArray(titlesResId);
							String[] descriptions = r.getStringArray(descriptionsResId);
							String[] trackTypes = r.getStringArray(trackTypesResId);
							expanded = expander.addTracks(files, titles, descriptions, trackTypes).build();
						} else expanded = null;
					} else expanded = null;
				} else expanded = null;
				// The main thread may cancel the expander while addTracks or build runs, so its
				// flag is checked after the build.
				if (expander != null && expander.isCancelled()) {
					cancel = true;
					updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
				}
				if (cancel) {
					return;
				}
				// AudioService gets the expanded playlist first, then the broadcast goes out and
				// currentPlaylist is replaced, and only after that is the playlist saved.
				if (expanded != null) {
					updateStatus(PlaylistStatus.EXPANDED);
					// Inform AudioService about the expanded Playlist
					AudioService.onPlaylistExpanded(expanded);
					onPlaylistExpanded(expanded);
					if(saveAfterExpanding){
						savePlaylist(expanded, filename);
					}
				} else {
					updateStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistId);
				}
			} else if (ACTION_SAVE.equals(action)) {
				updateStatus(PlaylistStatus.SAVING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// A null current playlist or empty filename ends in ERROR_SAVING inside
				// savePlaylist.
				savePlaylist(currentPlaylist, filename);
			} else if (ACTION_CANCEL.equals(action)) {
				// handled in onStartCommand
			}
		}
	}

	/**
	 * The time is taken before the load, and the file's lastModified is compared with it. With a
	 * limit of 86,400,000 ms, a file changed 2 hours ago gives 7,200,000 and is FRESH; one changed
	 * 30 hours ago is STALE. A file changed after the start gives a negative difference and is
	 * also STALE.
	 */
	private Playlist loadPlaylist(final String filename, final long maxAgeMilliSecs) {
		Playlist playlist = null;
		loader = new Playlist.PlaylistFile();
		if (loader != null) {
			try {
				long now = System.currentTimeMillis();
				loader.load(this, filename);
				// When the loader is cancelled or failed, null is returned and the status stays
				// LOADING; the caller then checks for cancellation.
				if (!loader.isCancelled() && !loader.isFailed()) {
					long timeDifference = now - loader.lastModified;
					if (maxAgeMilliSecs <= 0 || (timeDifference >= 0 && timeDifference <= maxAgeMilliSecs)) {
						playlist = loader.read(this);
						updateStatus(PlaylistStatus.FRESH);
						// Inform AudioService about the Playlist
						AudioService.onPlaylistLoaded(playlist);
					} else {
						updateStatus(PlaylistStatus.STALE);
					}
				}
			} catch (FileNotFoundException e) {
				updateStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				updateStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

	/**
	 * Every failure path leads to ERROR_SAVING and one error broadcast: a null playlist, an empty
	 * or null filename, or an IOException.
	 */
	private void savePlaylist(final Playlist playlist, final String filename) {
		boolean saved = false;
		if (playlist != null && filename != null && !"".equals(filename)) {
			updateStatus(PlaylistStatus.SAVING);
			// The loader field is reused for writing, which is why onDestroy leaves it alone while
			// the status is SAVING.
			loader = new Playlist.PlaylistFile(playlist);
			if (loader != null) {
				try {
					loader.save(this, filename);
					updateStatus(PlaylistStatus.SAVED);
					final Intent i = new Intent();
					i.setAction(BROADCAST_PLAYLIST_SAVED);
					i.addCategory("android.intent.category.DEFAULT");
					i.putExtra(EXTRA_FILENAME, filename);
					broadcastManager.sendBroadcast(i);
					saved = true;
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		if (!saved) {
			updateStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}

	private void onPlaylistLoaded(final String filename, final Playlist playlist) {
		if (playlist != null) {
			final Intent i = new Intent();
			i.setAction(BROADCAST_PLAYLIST_LOADED);
			i.addCategory("android.intent.category.DEFAULT");
			// The current playlist is set before the broadcast is sent, so a receiver that calls
			// getCurrentPlaylist gets the new one.
			currentPlaylist = playlist;
			i.putExtra(EXTRA_FILENAME, filename);
			i.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
			broadcastManager.sendBroadcast(i);
		}
	}

	private void onPlaylistExpanded(final Playlist playlist) {
		if (playlist != null) {
			final Intent i = new Intent();
			i.setAction(BROADCAST_PLAYLIST_EXPANDED);
			i.addCategory("android.intent.category.DEFAULT");
			currentPlaylist = playlist;
			i.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
			broadcastManager.sendBroadcast(i);
		}
	}

	private void updateStatus(final PlaylistStatus s) {
		status = s;
		final SharedPreferences settings = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (settings != null) {
			final SharedPreferences.Editor editor = settings.edit();
			if (editor != null) {
				editor.putString(PREF_STATUS, s.name());
				// commit writes synchronously, so a readStatus from another component sees the new
				// value as soon as this returns.
				editor.commit();
			}
		}
	}

	/**
	 * Gives UNKNOWN when no status was ever stored; otherwise the stored enum name is turned back
	 * into the constant.
	 */
	static PlaylistStatus readStatus(final ContextWrapper cw) {
		PlaylistStatus s = PlaylistStatus.UNKNOWN;
		final SharedPreferences settings = cw.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (settings != null && settings.contains(PREF_STATUS)) {
			s = PlaylistStatus.valueOf(settings.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
		}
		return s;
	}

	static boolean isExpanding(final ContextWrapper cw) {
		return (readStatus(cw) == PlaylistStatus.EXPANDING);
	}

	static boolean isLoading(final ContextWrapper cw) {
		final PlaylistStatus s = readStatus(cw);
		// EXPANDING counts as loading here and as saving in isSaving, since an expand may end in a
		// save.
		return (s == PlaylistStatus.LOADING || s == PlaylistStatus.EXPANDING);
	}

	static boolean isSaving(final ContextWrapper cw) {
		final PlaylistStatus s = readStatus(cw);
		return (s == PlaylistStatus.SAVING || s == PlaylistStatus.EXPANDING);
	}

	static Intent createLoadIntent(final Context context, final String filename) {
		final Intent intent = new Intent(ACTION_LOAD, null, context, Audio39417_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		// An age of 0 turns the age check off, so a file that exists is always read regardless of
		// when it was written.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	private void broadcastError(final String filename, final String playlistId) {
		final Intent i = new Intent();
		i.setAction(BROADCAST_ERROR);
		i.addCategory("android.intent.category.DEFAULT");
		i.putExtra(EXTRA_STATUS, status.name());
		// The filename and id extras are added only when they are known, so receivers must allow
		// for them to be missing.
		if (filename != null) {
			i.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			i.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(i);
	}

	/**
	 * The shared prefix for actions, broadcasts and the preferences name; its trailing dot is what
	 * PREFS_NAME removes.
	 */
	public static String getActionPrefix() {
		return "com.dalvitix.dev10.englishaudiobiblecev.Audio39417.PlaylistManager.";
	}
}

/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread.
 * It reports each outcome through local broadcasts and records a status name in shared
 * preferences. A load reads a playlist file, checks its age and stores the result in a static
 * current playlist. An expand rebuilds that current playlist from four string array resources and
 * can then save it, while a save writes the current playlist to a named file. Cancel requests are
 * handled in onStartCommand on the main thread, where they set volatile flags and cancel the
 * loader or builder in use.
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
import java.util.concurrent.TimeUnit;

public class Audio39390_PlaylistManager extends IntentService {
	/**
	 * Action and broadcast names share this prefix, while extras use EXTRA_PREFIX instead.
	 */
	public static String getActionPrefix() {
		return "com.dalvitix.dev10.englishaudiobiblecev."
				+ "Audio39390.PlaylistManager.";
	}

	private static final String EXTRA_PREFIX = "com.dalvitix.dev10.englishaudiobiblecev."
			+ "PlaylistManager.extra.";

	private static final String BROADCAST_PREFIX = getActionPrefix()
			+ "broadcast.";

	private static final String ACTION_LOAD = getActionPrefix() + "action.LOAD";
	private static final String ACTION_EXPAND = getActionPrefix()
			+ "action.EXPAND";
	private static final String ACTION_CANCEL = getActionPrefix()
			+ "action.CANCEL";
	private static final String ACTION_SAVE = getActionPrefix() + "action.SAVE";
	private static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";
	private static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX
			+ "PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX
			+ "PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX
			+ "PLAYLIST_EXPANDED";
	private static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX
			+ "PLAYLIST_SAVED";

	private static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
	private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX
			+ "MAX_AGE_MILLISECS";
	private static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
	private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX
			+ "PLAYLIST_ID";
	private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX
			+ "FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX
			+ "TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX
			+ "DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX
			+ "TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX
			+ "SAVE_AFTER_EXPANDING";

	/**
	 * Used only when a load intent lacks the max-age extra, since createLoadIntent always puts 0L,
	 * which loadPlaylist treats as no age limit.
	 */
	private static final long DEFAULT_MAX_AGE_MILLISECS = TimeUnit.DAYS
			.toMillis(1);

	private static final String PREFS_NAME = "com.dalvitix.dev10.englishaudiobiblecev."
			+ "Audio39390.PlaylistManager";
	private static final String STATUS = "STATUS";

	/**
	 * With max age 0, loadPlaylist accepts the file whatever its last-modified time.
	 */
	static Intent createLoadIntent(final Context context, final String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context,
				Audio39390_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);

		return intent;
	}

	/**
	 * Written by the load and expand paths on the worker thread and read by the expand and save
	 * paths and by the static getter.
	 */
	private static Playlist currentPlaylist;

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	private LocalBroadcastManager broadcaster;
	/**
	 * The loader, expander and cancelled fields are volatile because the worker thread writes them
	 * while onStartCommand and onDestroy read or cancel them on the main thread.
	 */
	private volatile Playlist.PlaylistFile loader;
	private volatile Playlist.PlaylistBuilder expander;
	private volatile boolean cancelled;
	/**
	 * In-memory copy of the status; setStatus also persists it so the static helpers can read it.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	public Audio39390_PlaylistManager() {
		super("Audio39390_PlaylistManager");
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcaster = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// The loader is left alone while SAVING, so a save under way is not marked cancelled, but
		// a pending or running load is.
		if (status != PlaylistStatus.SAVING && loader != null
				&& (loader.isPending() || loader.isRunning()))
			loader.state = Playlist.PlaylistFile.LoaderState.CANCELLED;
		
		if (expander != null && (expander.isPending() || expander.isRunning()))
			expander.cancel();
		
		super.onDestroy();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			// IntentService queues intents only after this method runs, so a cancel takes effect
			// even while onHandleIntent is busy with an earlier request. The cancel intent is
			// still queued and reaches onHandleIntent as a no-op.
			final String action = intent.getAction();
			// if we're told to cancel
			if (ACTION_CANCEL.equals(action)) {
				// Nothing shown resets this flag, so later load and expand requests handled by
				// this instance report cancellation.
				cancelled = true;
				
				if (loader != null)
					loader.state = Playlist.PlaylistFile.LoaderState.CANCELLED;
				
				if (expander != null)
					expander.cancel();

				stopSelf();
			}
		}

		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		String action;
		String filename;
		long maxAge;
		int filesId, titlesId, descsId, typesId;
		boolean saveAfterExpand;
		Playlist newPl;
		Resources r;
		Intent blast;

		if (intent != null) {
			action = intent.getAction();

			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				
				filename = intent.getStringExtra(EXTRA_FILENAME);
				maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
						DEFAULT_MAX_AGE_MILLISECS);

				// broadcastError omits a null filename, so a missing name yields an ERROR
				// broadcast with only the status extra.
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}

				newPl = loadPlaylist(filename, maxAge);

				// if we were cancelled, exit.
				if (cancelled
						|| ((loader != null && loader.isCancelled()) || 
								(expander != null && expander.isCancelled()))) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
					return;
				}
				// if not successfully loaded, exit.
				if (newPl == null) {
					blast = new Intent();
					blast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
					blast.addCategory(Intent.CATEGORY_DEFAULT);
					blast.putExtra(EXTRA_STATUS, status.name());
					blast.putExtra(EXTRA_FILENAME, filename);
					broadcaster.sendBroadcast(blast);
					return;
				}
				else if (newPl != null) {
					// store as the current playlist.
					 if (newPl != null) {
					blast = new Intent();
					blast.setAction(BROADCAST_PLAYLIST_LOADED);
					blast.addCategory(Intent.CATEGORY_DEFAULT);
					// Set before the broadcast is sent, so receivers calling getCurrentPlaylist
					// see the new playlist.
					currentPlaylist = newPl;
					blast.putExtra(EXTRA_FILENAME, filename);
					blast.putExtra(EXTRA_PLAYLIST_ID, newPl.id);
					broadcaster.sendBroadcast(blast);
					 }
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				
				// Later steps work from this snapshot, and ogId keeps the original id for the
				// error broadcasts.
				final Playlist oldPl = currentPlaylist;
				if (oldPl == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}

				final String ogId = oldPl.id; 

				// The default of 0 is not a valid resource, so callers must supply all four array
				// IDs or getStringArray throws Resources.NotFoundException.
				filesId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				titlesId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				descsId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				typesId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				filename = intent.getStringExtra(EXTRA_FILENAME);
				// An empty filename turns saving off. A null filename passes this check, but
				// savePlaylist then rejects it, so a null name with the flag set ends in
				// ERROR_SAVING.
				saveAfterExpand = !("".equals(filename))
						&& intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING,
								false);
				newPl = null;

				if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, oldPl.id);
					return;
				} else if (oldPl != null) {
					r = getResources();
					if (r != null) {
						// The builder keeps the old playlist's id and name, copies its metadata
						// and receives the tracks as four parallel arrays.
						expander = new Playlist.PlaylistBuilder(
								oldPl.id, oldPl.name);
						if (expander != null) {
							String[] files = r.getStringArray(filesId);
							String[] titles = r.getStringArray(titlesId);
							String[] descs = r.getStringArray(descsId);
							String[] types = r.getStringArray(typesId);
							Playlist.PlaylistBuilder builder = expander;
							builder.description = oldPl.description;
							builder.author = oldPl.author;
							builder.description = oldPl.description;
							builder.copyright = oldPl.copyright;
							builder.ownerClassName = oldPl.ownerClassName;
							newPl = builder.addTracks(files, titles, descs,
									types).build();
						}
					}
				}

				// if the expansion was cancelled, exit.
				if (expander != null && expander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, ogId);
					return;
				}
				if (newPl == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, ogId);
					return;
				} else if (newPl != null) {
					setStatus(PlaylistStatus.EXPANDED);
					// The listener gets the expanded playlist, before currentPlaylist is replaced.
					AudioService.onPlaylistExpanded(newPl);
					
					 if (newPl != null) {
					blast = new Intent();
					blast.setAction(BROADCAST_PLAYLIST_EXPANDED);
					blast.addCategory(Intent.CATEGORY_DEFAULT);
					currentPlaylist = newPl;
					blast.putExtra(EXTRA_PLAYLIST_ID, newPl.id);
					broadcaster.sendBroadcast(blast);
					 }
					// if we're saving after expanding, go ahead.
					if (saveAfterExpand)
						savePlaylist(newPl, filename);
				}
			}
			// Save the playlist.
			else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				
				// savePlaylist sets SAVING again itself and broadcasts ERROR_SAVING if the current
				// playlist or filename is missing.
				savePlaylist(currentPlaylist,
						intent.getStringExtra(EXTRA_FILENAME));
			}
			else if (ACTION_CANCEL.equals(action)) {
				// NOP
			}
		}
	}

	/**
	 * Returns a playlist only for a fresh file, and otherwise returns null with the status
	 * explaining why. The loader field is set first so a cancel can reach this load while it runs.
	 */
	private Playlist loadPlaylist(String filename, long maxAge) {
		loader = new Playlist.PlaylistFile();
		Playlist p = null;
		long start, age;

		if (loader != null)
			try {
				start = System.currentTimeMillis();
				loader.load(this, filename);
				// A cancelled load returns null without changing status, and onHandleIntent then
				// sets CANCELLED_LOADING.
				if (loader.isCancelled() || loader.isFailed()) {
					if (loader.isFailed())
						setStatus(PlaylistStatus.ERROR_LOADING);
					return null;
				}
				// Example: with maxAge one day (86,400,000 ms) and a file modified two days before
				// start, age is 172,800,000, so the status becomes STALE and null is returned. A
				// negative age, meaning lastModified is after start, is also stale unless maxAge
				// is 0 or less.
				age = start - loader.lastModified;
				if (maxAge <= 0 || (age >= 0 && age <= maxAge)) {
					p = loader.read(this);
					setStatus(PlaylistStatus.FRESH);
					// AudioService is told before onHandleIntent replaces currentPlaylist.
					AudioService.onPlaylistLoaded(p);
				} else {
					setStatus(PlaylistStatus.STALE);
				}
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		return p;
	}

	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			// The file wrapper goes into the loader field, so onDestroy sees it and, because
			// status is SAVING, does not cancel it.
			loader = new Playlist.PlaylistFile(playlist);
			if (loader != null) {
				try {
					loader.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					
					Intent blast = new Intent();
					blast.setAction(BROADCAST_PLAYLIST_SAVED);
					blast.addCategory(Intent.CATEGORY_DEFAULT);
					blast.putExtra(EXTRA_FILENAME, filename);
					broadcaster.sendBroadcast(blast);
					return;
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		
		// Reached on every failure: a null playlist, a null or empty filename, or an IOException
		// from save.
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}
	
	private void setStatus(final PlaylistStatus status) {
		this.status = status;
		 
		SharedPreferences prefs = getSharedPreferences(
				PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(STATUS, status.name());
				// commit writes synchronously, so the status is stored before this returns and
				// getStatus in other components sees it at once.
				editor.commit();
			}
		}
	}
	
	// Static helpers.
	static PlaylistStatus getStatus(final ContextWrapper c) {
		PlaylistStatus rval = PlaylistStatus.UNKNOWN;
		
		SharedPreferences prefs = c.getSharedPreferences(
				PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs != null && prefs.contains(STATUS))
			rval = PlaylistStatus.valueOf(prefs.getString(STATUS, PlaylistStatus.UNKNOWN.name()));
		
		return rval;
	}

	static boolean isExpanding(final ContextWrapper c) {
		return (getStatus(c) == PlaylistStatus.EXPANDING);
	}
	
	// Returns true if status is LOADING or EXPANDING.
	static boolean isLoadingOrExpanding(final ContextWrapper c) {
		PlaylistStatus s = getStatus(c);
		return ((s == PlaylistStatus.LOADING) || (s == PlaylistStatus.EXPANDING));
	}
	
	// Returns true if status is SAVING or EXPANDING.
	static boolean isSavingOrExpanding(final ContextWrapper c) {
		PlaylistStatus s = getStatus(c);
		return ((s == PlaylistStatus.SAVING) || (s == PlaylistStatus.EXPANDING));
	}

	// Broadcasters.
	private void broadcastError(String filename, String playlistId) {
		Intent blast = new Intent();
		blast.setAction(BROADCAST_ERROR);
		blast.addCategory(Intent.CATEGORY_DEFAULT);
		blast.putExtra(EXTRA_STATUS, status.name());
		
		if (filename != null)
			blast.putExtra(EXTRA_FILENAME, filename);
		if (playlistId != null)
			blast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		
		broadcaster.sendBroadcast(blast);
	}
}

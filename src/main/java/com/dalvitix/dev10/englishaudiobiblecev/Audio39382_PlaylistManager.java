/*
 * Runs playlist work on the IntentService worker thread: it loads a playlist file, expands the
 * current playlist with tracks from string-array resources, and saves it. The intent's action
 * picks the branch in onHandleIntent, and each result goes out as a local broadcast carrying the
 * filename, the playlist id or the status name. The current playlist sits in a static field that
 * outlives each service instance. Every status change is also written to shared preferences, where
 * getStatus and its helpers read it. A cancel intent is handled on the main thread in
 * onStartCommand, which sets flags that the worker checks once a load or expand returns.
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

public class Audio39382_PlaylistManager extends IntentService
{
	/* INTERFACE */

	public static String getActionPrefix()
	{
		// Every action, broadcast and preference name is built from this prefix; the trailing dot
		// lets suffixes be appended directly.
		return "com.dalvitix.dev10.englishaudiobiblecev.Audio39382.PlaylistManager.";
	}

	private static final String ACTION_PREFIX = getActionPrefix();

	/**
	 * The preferences file name is the prefix without its trailing dot.
	 */
	public static final String PREF_NAME = ACTION_PREFIX.substring(0, ACTION_PREFIX.length() -1);

	/**
	 * Load and expand set this field, expand and save read it, and other classes reach it through
	 * the accessors below.
	 */
	private static Playlist currentPlaylist;

	/**
	 * These fields are volatile because onStartCommand and onDestroy run on the main thread while
	 * onHandleIntent runs on the worker thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile Playlist.PlaylistFile loader;
	private volatile Playlist.PlaylistBuilder expander;
	/**
	 * Once set, this stays true for the rest of this instance, so a load still queued behind the
	 * cancel ends as CANCELLED_LOADING and a queued expand ends as CANCELLED_EXPANDING.
	 */
	private volatile boolean cancelled;

	static void setCurrentPlaylist(Playlist playlist)
	{
		currentPlaylist = playlist;
	}

	static Playlist getCurrentPlaylist()
	{
		return currentPlaylist;
	}


	public Audio39382_PlaylistManager ()
	{
		super("Audio39382_PlaylistManager");
	}


	@Override public void onCreate()
	{
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override public void onDestroy()
	{
		// While status is SAVING the loader holds a save in progress, so it is left alone; only a
		// running or pending load is flagged as cancelled.
		if ( this.status != PlaylistStatus.SAVING && this.loader != null && (this.loader.isRunning() || this.loader.isPending()) ) {
			this.loader.state = Playlist.PlaylistFile.LoaderState.CANCELLED;
		}
		if ( this.expander != null && (this.expander.isRunning() || this.expander.isPending()) ) {
			this.expander.cancel();
		}
		super.onDestroy();
	}

	/**
	 * This runs on the main thread before the intent is queued, so a cancel reaches the work
	 * already in progress instead of waiting behind it; the cancel intent is still passed to
	 * super, but onHandleIntent has no branch for it.
	 */
	@Override public int onStartCommand (Intent intent, int flags, int startId)
	{
		if ( intent != null ) {
			final String action = intent.getAction();
			if ( ACTION_CANCEL.equals(action) ) {
				cancelled = true;
				if ( loader != null ) {
					loader.state = Playlist.PlaylistFile.LoaderState.CANCELLED;
				}
				if ( expander != null ) {
					expander.cancel();
				}
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

	@Override protected void onHandleIntent (Intent intent)
	{
		if ( intent != null ) {
			final String action = intent.getAction();

			if ( ACTION_LOAD.equals(action) ) {
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// The default maximum age is one day: 1000 * 60 * 60 * 24 = 86,400,000 ms;
				// createLoadIntent passes 0, which turns the age check off.
				final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 1000L * 60 * 60 * 24);
				if ( filename == null || "".equals(filename) ) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}
				final Playlist playlist = loadPlaylist(filename, maxAge);
				// Cancellation is checked only after loadPlaylist returns, whether the service
				// flag, the loader or the expander recorded it.
				if ( cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled()) ) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
					return;
				}

				if ( playlist != null ) {
					if (  playlist != null ) {
						final Intent bcast = new Intent();
						bcast.setAction(BCAST_PLAYLIST_LOADED);
						bcast.addCategory(Intent.CATEGORY_DEFAULT);
						// The playlist is stored before the broadcast goes out, so a receiver that
						// calls getCurrentPlaylist sees it.
						currentPlaylist = playlist;
						bcast.putExtra(EXTRA_FILENAME, filename);
						bcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
						broadcastManager.sendBroadcast(bcast);
					}
					return;
				}
				// This is reached when loadPlaylist returned null, and the broadcast carries the
				// reason it set, such as STALE, NOT_FOUND or ERROR_LOADING.
				final Intent bcast = new Intent();
				bcast.setAction(BCAST_PLAYLIST_NOT_LOADED);
				bcast.addCategory(Intent.CATEGORY_DEFAULT);
				bcast.putExtra(EXTRA_STATUS, status.name());
				bcast.putExtra(EXTRA_FILENAME, filename);
				broadcastManager.sendBroadcast(bcast);
			}

			else if ( ACTION_EXPAND.equals(action) ) {
				setStatus(PlaylistStatus.EXPANDING);
				// Expansion builds on the static current playlist, so a load must already have
				// succeeded; otherwise the error broadcast carries neither a filename nor an id.
				final Playlist basePlaylist = currentPlaylist;
				if ( basePlaylist == null ) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}

				final String playlistId = basePlaylist.id;
				final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// A null filename passes this test when the flag is set, but savePlaylist then
				// rejects it and reports ERROR_SAVING.
				final boolean saveAfterExpanding = (!"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));

				Playlist expandedPlaylist = null;

				// a cancelled expansion ends here
				if ( cancelled ) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, basePlaylist.id);
					return;
				}

				else if ( basePlaylist != null) {
					final Resources r = getResources();
					if ( r != null ) {
						// The builder keeps the base playlist's id and name and copies its path,
						// artwork, description and owner class, so the expanded playlist takes the
						// base playlist's place under the same id.
						this.expander = new Playlist.PlaylistBuilder(basePlaylist.id, basePlaylist.name);
						if ( this.expander != null ) {
							// The four resource ids name string arrays that are passed together to
							// addTracks.
							final String[] files = r.getStringArray(filesResId);
							final String[] titles = r.getStringArray(titlesResId);
							final String[] descriptions = r.getStringArray(descriptionsResId);
							final String[] trackTypes = r.getStringArray(trackTypesResId);
							expander.path = basePlaylist.path;
							expander.artwork = basePlaylist.artwork;
							expander.artwork = basePlaylist.artwork;
							expander.description = basePlaylist.description;
							expander.ownerClassName = basePlaylist.ownerClassName;
							expandedPlaylist = expander.addTracks(files, titles, descriptions, trackTypes)
									.build();
						}
					}
				}

				// A cancel that arrives during addTracks or build is recorded on the expander and
				// ends the request here.
				if ( expander != null && expander.isCancelled() ) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
					return;
				}

				if ( expandedPlaylist != null ) {
					setStatus(PlaylistStatus.EXPANDED);

					// Passes the expanded playlist.
					AudioService.onPlaylistExpanded(expandedPlaylist);

					if ( expandedPlaylist != null ) {
						final Intent bcast = new Intent();
						bcast.setAction(BCAST_PLAYLIST_EXPANDED);
						bcast.addCategory(Intent.CATEGORY_DEFAULT);
						currentPlaylist = expandedPlaylist;
						bcast.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
						broadcastManager.sendBroadcast(bcast);
					}

					// The save runs after the expanded broadcast, so listeners receive
					// PLAYLIST_EXPANDED first and then either PLAYLIST_SAVED or an error.
					if ( saveAfterExpanding ) {
						savePlaylist(expandedPlaylist, filename);
					}
					return;
				}

				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, playlistId);
				return;
			}

			else if ( ACTION_SAVE.equals(action) ) {
				setStatus(PlaylistStatus.SAVING);
				// A null current playlist or a missing filename ends in ERROR_SAVING.
				savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
			}
		}
	}


	/* PRIVATE */

	private LocalBroadcastManager broadcastManager;


	/**
	 * Returns the playlist only when the file loads and is recent enough; otherwise it returns
	 * null and the status says why. The loader field is replaced first so that a cancel from the
	 * main thread can reach this load.
	 */
	private Playlist loadPlaylist (final String filename, final long maxAge)
	{
		Playlist playlist = null;
		loader = new Playlist.PlaylistFile();
		if ( loader != null ) {
			try {
				// The age is measured from before the load starts; with maxAge 86,400,000, a file
				// modified two days earlier has an age of about 172,800,000 and is STALE, and a
				// modification time later than now also counts as STALE.
				final long now = System.currentTimeMillis();
				loader.load(this, filename);
				if ( loader.isCancelled() || loader.isFailed() ) {
					if ( loader.isFailed() ) {
						setStatus(PlaylistStatus.ERROR_LOADING);
					}
					// A load that is cancelled but did not fail sets no status here; the caller's
					// cancellation check handles it.
					return playlist;
				}
				final long age = now - loader.lastModified;
				if ( maxAge > 0 && (age < 0 || age > maxAge) ) {
					setStatus(PlaylistStatus.STALE);
				} else {
					playlist = loader.read(this);
					setStatus(PlaylistStatus.FRESH);

					AudioService.onPlaylistLoaded(playlist);
				}
			}
			catch (FileNotFoundException e) {
				// FileNotFoundException is a subclass of IOException, so it must be caught first
				// to report NOT_FOUND instead of ERROR_LOADING.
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
	 * The new PlaylistFile is stored in loader, but onDestroy skips it because status is SAVING. A
	 * null playlist, a null or empty filename, or an IOException falls through to ERROR_SAVING and
	 * an error broadcast.
	 */
	private void savePlaylist (final Playlist playlist, final String filename)
	{
		if ( playlist != null && filename != null && !"".equals(filename) ) {
			setStatus(PlaylistStatus.SAVING);
			loader = new Playlist.PlaylistFile(playlist);
			if ( loader == null ) {
				return;
			}
			try {
				loader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				final Intent bcast = new Intent();
				bcast.setAction(BCAST_PLAYLIST_SAVED);
				bcast.addCategory(Intent.CATEGORY_DEFAULT);
				bcast.putExtra(EXTRA_FILENAME, filename);
				broadcastManager.sendBroadcast(bcast);
				return;
			} catch (IOException e) { e.printStackTrace(); }
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}


	/**
	 * Broadcasts read the in-memory status, and the persisted copy is written with commit, which
	 * returns only after the write, so getStatus sees the new value immediately.
	 */
	private void setStatus (PlaylistStatus newStatus)
	{
		this.status = newStatus;
		final SharedPreferences prefs = getSharedPreferences(PREF_NAME, 0);
		if ( prefs != null ) {
			final SharedPreferences.Editor edit = prefs.edit();
			if ( edit != null) {
				edit.putString(PREF_STATUS, newStatus.name());
				edit.commit();
			}
		}
	}

	/**
	 * This reads the persisted value, which outlives the service, so after a request it holds the
	 * final status such as FRESH or SAVED; it returns UNKNOWN when nothing has been stored.
	 */
	static PlaylistStatus getStatus (final ContextWrapper wrapper)
	{
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		final SharedPreferences prefs = wrapper.getSharedPreferences(PREF_NAME, 0);
		if ( prefs != null && prefs.contains(PREF_STATUS) ) {
			status = PlaylistStatus.valueOf(prefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}

	static boolean isExpanding (final ContextWrapper wrapper)
	{
		return getStatus(wrapper) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding (final ContextWrapper wrapper)
	{
		final PlaylistStatus status = getStatus(wrapper);
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}

	static boolean isSavingOrExpanding (final ContextWrapper wrapper)
	{
		final PlaylistStatus status = getStatus(wrapper);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}


	/**
	 * A maximum age of 0 turns off the staleness check, so any readable file is accepted whatever
	 * its age.
	 */
	static Intent createLoadIntent (final Context activity, final String filename)
	{
		final Intent intent = new Intent(ACTION_LOAD, null, activity, Audio39382_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	/**
	 * The status is always included, but the filename and playlist id only when they are non-null,
	 * so receivers must allow for either being absent.
	 */
	private void broadcastError (final String filename, final String playlistId)
	{
		final Intent bcast = new Intent();
		bcast.setAction(BCAST_ERROR);
		bcast.addCategory(Intent.CATEGORY_DEFAULT);
		bcast.putExtra(EXTRA_STATUS, status.name());
		if ( filename != null ) {
			bcast.putExtra(EXTRA_FILENAME, filename);
		}
		if ( playlistId != null ) {
			bcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(bcast);
	}


	/* Constants */

	private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
	private static final String ACTION_EXPAND = ACTION_PREFIX +"action.EXPAND";
	private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
	private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

	/**
	 * Broadcast names are public so that receivers can filter on them; each is sent with
	 * CATEGORY_DEFAULT through LocalBroadcastManager, which delivers only within this app.
	 */
	public static final String BCAST_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
	public static final String BCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
	public static final String BCAST_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
	public static final String BCAST_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
	public static final String BCAST_ERROR = ACTION_PREFIX + "broadcast.ERROR";

	private static final String EXTRA_PREFIX = "com.dalvitix.dev10.englishaudiobiblecev.PlaylistManager.extra.";

	public static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
	public static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";

	private static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
	private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
	private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";

	/**
	 * This is the key inside the PREF_NAME preferences file.
	 */
	private static final String PREF_STATUS = "STATUS";
}

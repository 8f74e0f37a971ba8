/*
 * Runs queued playlist load, expand and save requests on a worker thread and reports each step
 * through a status value and through local broadcasts; the status is also written to private
 * preferences. A load reads a stored playlist file, rejects it as stale when it is older than the
 * maximum age, and keeps the result in the static loaded playlist. An expand rebuilds that
 * playlist with tracks from four string-array resources and can then save it, while a save writes
 * the loaded playlist to a file. Cancel requests are caught in onStartCommand, so they can stop
 * loader or builder work that is already running. Other components read the saved status through
 * the static query helpers.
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

public class Audio39405_PlaylistManager extends IntentService
{
	/**
	 * Request actions are built as this prefix plus "action.X" and result broadcasts as this
	 * prefix plus "broadcast.X".
	 */
	static final String ACTION_PREFIX = "com.dalvitix.dev10.englishaudiobiblecev.Audio39405.PlaylistManager.";
	
	//***** Playlist Service Actions
	static final String 
		ACTION_LOAD = ACTION_PREFIX + "action.LOAD",
		ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND",
		ACTION_SAVE = ACTION_PREFIX + "action.SAVE",
		ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
	
	static final String
		ACTION_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED",
		ACTION_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED",
		ACTION_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED",
		ACTION_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED",
		ACTION_PLAYLIST_ERROR = ACTION_PREFIX + "broadcast.ERROR";
	
	//***** Playlist Service Extras
	static final String
		EXTRA_STATUS = "com.dalvitix.dev10.englishaudiobiblecev.PlaylistManager.extra.STATUS",
		EXTRA_FILENAME = "com.dalvitix.dev10.englishaudiobiblecev.PlaylistManager.extra.FILENAME",
		EXTRA_PLAYLIST_ID = "com.dalvitix.dev10.englishaudiobiblecev.PlaylistManager.extra.PLAYLIST_ID";
	
	private static final String
		EXTRA_FILES_RES_ID = "com.dalvitix.dev10.englishaudiobiblecev.PlaylistManager.extra.FILES_RES_ID",
		EXTRA_TITLES_RES_ID = "com.dalvitix.dev10.englishaudiobiblecev.PlaylistManager.extra.TITLES_RES_ID",
		EXTRA_DESCRIPTIONS_RES_ID = "com.dalvitix.dev10.englishaudiobiblecev.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
		EXTRA_TRACK_TYPES_RES_ID = "com.dalvitix.dev10.englishaudiobiblecev.PlaylistManager.extra.TRACK_TYPES_RES_ID",
		EXTRA_MAX_AGE_MILLIS = "com.dalvitix.dev10.englishaudiobiblecev.PlaylistManager.extra.MAX_AGE_MILLISECS",
		EXTRA_SAVE_AFTER_EXPANDING = "com.dalvitix.dev10.englishaudiobiblecev.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	
	//***** Playlist Service Preferences
	private static final String
		PREFS_NAME = "com.dalvitix.dev10.englishaudiobiblecev.Audio39405.PlaylistManager";
	
	static final String
		PREF_STATUS = "STATUS";
	
	/**
	 * Volatile because the worker thread writes it in setStatus while onDestroy reads it on the
	 * main thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	
	/**
	 * These references are replaced on each load, save or expand, and the main thread reads them
	 * to cancel whatever is in progress.
	 */
	private volatile Playlist.PlaylistFile playlistStore;
	private volatile Playlist.PlaylistBuilder playlistExpander;
	private volatile boolean cancelled;
	
	private LocalBroadcastManager broadcaster;
	/**
	 * Static, so the last loaded or expanded playlist outlives this service instance and can be
	 * reached through the getter and setter.
	 */
	private static Playlist loadedPlaylist;
	static void setLoadedPlaylist(Playlist p) { loadedPlaylist = p; }
	static Playlist getLoadedPlaylist() { return loadedPlaylist; }
	
	
	
	
	public Audio39405_PlaylistManager() {
		super("Audio39405_PlaylistManager");
	}
	
	
	@Override
	public void onCreate() {
		super.onCreate();
		
		broadcaster = LocalBroadcastManager.getInstance(this);
	}
	
	
	@Override
	public void onDestroy() {
		// A running save is left alone so the file is still written, while a pending or running
		// load is marked cancelled by setting its state directly.
		if (status != PlaylistStatus.SAVING && playlistStore != null && (playlistStore.isPending() || playlistStore.isRunning()))
			playlistStore.state = Playlist.PlaylistFile.LoaderState.CANCELLED;
		if (playlistExpander != null && (playlistExpander.isPending() || playlistExpander.isRunning()))
			playlistExpander.cancel();
		
		super.onDestroy();
	}
	
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// onStartCommand runs on the main thread as soon as the intent arrives, whereas
		// onHandleIntent waits behind the current request, so cancellation has to happen here to
		// reach work already in progress; the intent still goes to super and is ignored in
		// onHandleIntent.
		if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
			this.cancelled = true;
			if (playlistStore != null)
				playlistStore.state = Playlist.PlaylistFile.LoaderState.CANCELLED;
			if (playlistExpander != null)
				playlistExpander.cancel();
			stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
	}
	
	
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent == null) {
			return;
		}
		
		final String action = intent.getAction();
		if (ACTION_LOAD.equals(action)) {
			setStatus(PlaylistStatus.LOADING);
			
			final String filename = intent.getStringExtra(EXTRA_FILENAME);
			// A missing extra defaults to 24*60*60*1000 = 86,400,000 ms, or one day;
			// createLoadIntent passes 0, which turns the age check off.
			final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLIS, 24L*60*60*1000);
			Playlist loaded = null;
			
			if (filename == null || "".equals(filename)) {
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, null);
			} else {
				loaded = loadPlaylist(filename, maxAge);
				// Cancellation can come from the flag or from a cancel on the store or builder, so
				// all three are checked before any result is reported.
				if (cancelled || (playlistStore != null && playlistStore.isCancelled()) || (playlistExpander != null && playlistExpander.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
				} else {
					// A null result without cancellation carries whatever status loadPlaylist
					// left, for example STALE or NOT_FOUND, so receivers can tell why nothing was
					// loaded.
					if (loaded == null) {
						Intent i = new Intent();
						i.setAction(ACTION_PLAYLIST_NOT_LOADED);
						i.addCategory(Intent.CATEGORY_DEFAULT);
						i.putExtra(EXTRA_STATUS, status.name());
						i.putExtra(EXTRA_FILENAME, filename);
						broadcaster.sendBroadcast(i);
					} else {
						if (loaded != null) {
							Intent i = new Intent();
							i.setAction(ACTION_PLAYLIST_LOADED);
							i.addCategory(Intent.CATEGORY_DEFAULT);
							// The static is set before the broadcast so a receiver calling
							// getLoadedPlaylist sees the new playlist.
							loadedPlaylist = loaded;
							i.putExtra(EXTRA_FILENAME, filename);
							i.putExtra(EXTRA_PLAYLIST_ID, loaded.id);
							broadcaster.sendBroadcast(i);
						}
					}
					return;
				}
			}
			
		} else if (ACTION_EXPAND.equals(action)) {
			setStatus(PlaylistStatus.EXPANDING);
			Playlist resultPlaylist = null;
			
			// A local copy keeps this request working on one playlist even if the static is
			// reassigned.
			final Playlist playlist = loadedPlaylist;
			if (playlist == null) {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
				return;
			}
			final String playlistId = playlist.id;
			final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
			final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
			final int descResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
			final int tracktypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
			final String filename = intent.getStringExtra(EXTRA_FILENAME);
			// Saving happens only when the extra is true and the filename is not empty; a null
			// filename gets past this check but then makes savePlaylist report ERROR_SAVING.
			final boolean savePlaylist = "".equals(filename) ? false :
									intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
			
			if (cancelled) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, playlist.id);
				return;
			} else if (playlist != null) {
				final Resources resources = getResources();
				if (resources != null) {
					playlistExpander = new Playlist.PlaylistBuilder(playlist.id, playlist.name);
					if (playlistExpander != null) {
						String[] playlistFiles = resources.getStringArray(filesResId);
						String[] playlistTitles = resources.getStringArray(titlesResId);
						String[] playlistDescriptions = resources.getStringArray(descResId);
						String[] playlistTracktypes = resources.getStringArray(tracktypesResId);
						// The header fields are copied from the loaded playlist, so the rebuilt
						// playlist keeps its id, name, path, description, category and owner and
						// gains only the resource tracks.
						playlistExpander.path = playlist.path;
						playlistExpander.name = playlist.name;
						playlistExpander.description = playlist.description;
						playlistExpander.category = playlist.category;
						playlistExpander.ownerClassName = playlist.ownerClassName;
						resultPlaylist = playlistExpander.addTracks(playlistFiles,
										playlistTitles, playlistDescriptions, playlistTracktypes).build();
					}
				}
			}
			if (playlistExpander != null && playlistExpander.isCancelled()) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, playlistId);
			} else {
				if (resultPlaylist != null) {
					setStatus(PlaylistStatus.EXPANDED);
					// This receives the expanded playlist.
					AudioService.onPlaylistExpanded(resultPlaylist);
					if (resultPlaylist != null) {
						Intent i = new Intent();
						i.setAction(ACTION_PLAYLIST_EXPANDED);
						i.addCategory(Intent.CATEGORY_DEFAULT);
						// Replacing the static means a later SAVE request writes the expanded
						// playlist.
						loadedPlaylist = resultPlaylist;
						i.putExtra(EXTRA_PLAYLIST_ID, resultPlaylist.id);
						broadcaster.sendBroadcast(i);
					}
					if (savePlaylist)
						savePlaylist(resultPlaylist, filename);
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistId);
				}
				return;
			}
			
		} else if (ACTION_SAVE.equals(action)) {
			setStatus(PlaylistStatus.SAVING);
			final Playlist playlist = loadedPlaylist;
			final String filename = intent.getStringExtra(EXTRA_FILENAME);
			
			// A null loaded playlist or a missing filename is turned into an ERROR_SAVING
			// broadcast inside savePlaylist.
			savePlaylist(playlist, filename);
			
		} else if (ACTION_CANCEL.equals(action)) {
			// handled in onStartCommand()
			
		}
	}
	
	
	private Playlist loadPlaylist(String filename, long maxAge) {
		Playlist playlist = null;
		playlistStore = new Playlist.PlaylistFile();
		if (playlistStore != null) {
			try {
				// The time is taken before the load so the age is measured from the moment the
				// request started.
				final long now = System.currentTimeMillis();
				playlistStore.load(this, filename);
				if (playlistStore.isCancelled() || playlistStore.isFailed()) {
					// ignore
				} else {
					final long age = now - playlistStore.lastModified;
					
					// With maxAge 86,400,000 and a file changed 90,000,000 ms ago, age exceeds
					// maxAge, so the status becomes STALE and null is returned; a negative age,
					// meaning a timestamp in the future, is also stale, and maxAge 0 skips the
					// check.
					if (maxAge > 0 && (age < 0 || age > maxAge)) {
						setStatus(PlaylistStatus.STALE);
					} else {
						playlist = playlistStore.read(this);
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(playlist);
					}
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
	
	
	private void savePlaylist(Playlist p, String filename) {
		// Success returns early after the SAVED broadcast; every other path, including bad
		// arguments and IOException, falls through to the error report at the end.
		if (p != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			playlistStore = new Playlist.PlaylistFile(p);
			if (playlistStore == null) {
				return;
			} else {
				try {
					playlistStore.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					Intent i = new Intent();
					i.setAction(ACTION_PLAYLIST_SAVED);
					i.addCategory(Intent.CATEGORY_DEFAULT);
					i.putExtra(EXTRA_FILENAME, filename);
					broadcaster.sendBroadcast(i);
					return;
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}
	
	
	/**
	 * commit writes synchronously, so other components calling getStatus see the new value before
	 * the next step runs.
	 */
	private void setStatus(PlaylistStatus newStatus) {
		status = newStatus;
		
		SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if (prefs == null) return;
		SharedPreferences.Editor editor = prefs.edit();
		if (editor == null) return;
		editor.putString(PREF_STATUS, newStatus.name());
		editor.commit();
	}
	
	/**
	 * Returns UNKNOWN when no status has ever been stored; the stored text must match a
	 * PlaylistStatus constant name for valueOf.
	 */
	static PlaylistStatus getStatus(ContextWrapper wrapper) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = wrapper.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if (prefs != null && prefs.contains(PREF_STATUS))
			status = PlaylistStatus.valueOf(prefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
		return status;
	}
	static boolean isExpanding(ContextWrapper wrapper) {
		return getStatus(wrapper) == PlaylistStatus.EXPANDING;
	}
	/**
	 * These helpers read only the stored status, so they can be used from any component that has a
	 * context, without binding to the service.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper wrapper) {
		PlaylistStatus status = getStatus(wrapper);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}
	static boolean isSavingOrExpanding(ContextWrapper wrapper) {
		PlaylistStatus status = getStatus(wrapper);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}
	
	/**
	 * Max age 0 makes the load accept the stored file however old it is.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent i = new Intent(ACTION_LOAD, null, context, Audio39405_PlaylistManager.class);
		i.putExtra(EXTRA_FILENAME, filename);
		i.putExtra(EXTRA_MAX_AGE_MILLIS, 0L);
		return i;
	}
	
	private void broadcastError(String filename, String playlistId) {
		Intent i = new Intent();
		i.setAction(ACTION_PLAYLIST_ERROR);
		i.addCategory(Intent.CATEGORY_DEFAULT);
		// The current status name is always included; the filename and playlist id are added only
		// when they are known.
		i.putExtra(EXTRA_STATUS, status.name());
		if (filename != null)
			i.putExtra(EXTRA_FILENAME, filename);
		if (playlistId != null)
			i.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		broadcaster.sendBroadcast(i);
	}
	
	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}
}

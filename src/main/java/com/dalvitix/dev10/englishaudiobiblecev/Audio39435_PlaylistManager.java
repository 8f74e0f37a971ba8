/*
 * Runs playlist load, expand and save requests one at a time on an IntentService worker thread and
 * reports each outcome as a local broadcast. Callers send an action intent (createLoadIntent
 * builds the load one); onHandleIntent dispatches on the action, loadPlaylist and savePlaylist do
 * the file work through Playlist.PlaylistFile, and expansion rebuilds the current playlist from
 * string-array resources with Playlist.PlaylistBuilder. The loaded or expanded result is kept in
 * the static currentPlaylist, which expand and save read, so a load or expand has to succeed
 * before those two are useful. Each request records its progress as a PlaylistStatus in shared
 * preferences, which the static getStatus helpers read back. A cancel action is caught on the main
 * thread in onStartCommand and flagged into the loader and builder that the worker thread checks.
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

public class Audio39435_PlaylistManager extends IntentService {
	private static final String actionPrefix = "com.dalvitix.dev10.englishaudiobiblecev.Audio39435.PlaylistManager.";
	/**
	 * Extra keys used both in request intents and in reply broadcasts; filename, playlist id and
	 * status are echoed back so a receiver can match a reply to its request.
	 */
	private static final String extra_filename = "com.dalvitix.dev10.englishaudiobiblecev.PlaylistManager.extra.FILENAME";
	private static final String extra_max_age_millisecs = "com.dalvitix.dev10.englishaudiobiblecev.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String extra_files_res_id = "com.dalvitix.dev10.englishaudiobiblecev.PlaylistManager.extra.FILES_RES_ID";
	private static final String extra_titles_res_id = "com.dalvitix.dev10.englishaudiobiblecev.PlaylistManager.extra.TITLES_RES_ID";
	private static final String extra_descriptions_res_id = "com.dalvitix.dev10.englishaudiobiblecev.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String extra_track_types_res_id = "com.dalvitix.dev10.englishaudiobiblecev.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String extra_save_after_expanding = "com.dalvitix.dev10.englishaudiobiblecev.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	private static final String extra_playlist_id = "com.dalvitix.dev10.englishaudiobiblecev.PlaylistManager.extra.PLAYLIST_ID";
	private static final String extra_status = "com.dalvitix.dev10.englishaudiobiblecev.PlaylistManager.extra.STATUS";
	/**
	 * All action and broadcast names start with actionPrefix, which getActionPrefix returns.
	 */
	private static final String action_load = actionPrefix + "action.LOAD";
	private static final String action_save = actionPrefix + "action.SAVE";
	private static final String action_expand = actionPrefix + "action.EXPAND";
	private static final String action_cancel = actionPrefix + "action.CANCEL";
	private static final String broadcast_action_error = actionPrefix + "broadcast.ERROR";
	private static final String broadcast_action_playlist_loaded = actionPrefix + "broadcast.PLAYLIST_LOADED";
	private static final String broadcast_action_playlist_not_loaded = actionPrefix + "broadcast.PLAYLIST_NOT_LOADED";
	private static final String broadcast_action_playlist_expanded = actionPrefix + "broadcast.PLAYLIST_EXPANDED";
	private static final String broadcast_action_playlist_saved = actionPrefix + "broadcast.PLAYLIST_SAVED";
	/**
	 * 24 * 60 * 60 * 1000 = 86,400,000 ms, used when a load intent has no max-age extra.
	 */
	private static final long default_max_age_milliseconds = 24 * 60 * 60 * 1000;// one day
	/**
	 * Static, so it outlives any one service instance and is the only hand-off of a playlist
	 * between load, expand and save requests.
	 */
	private static Playlist currentPlaylist = null;
	/**
	 * Volatile because the worker thread assigns these while onStartCommand and onDestroy read and
	 * cancel them on the main thread.
	 */
	private volatile Playlist.PlaylistFile playlistFile;
	private volatile Playlist.PlaylistBuilder playlistBuilder;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Only ever set to true, never reset, so later requests handled by the same instance also see
	 * the cancellation.
	 */
	private volatile boolean cancelled;
	private LocalBroadcastManager lbm;
		@Override
		public void onCreate() {
			super.onCreate();
			lbm = LocalBroadcastManager.getInstance(this);
		}
		
		@Override
		public void onDestroy() {
			// A load still pending or running is marked cancelled, but while saving the file is
			// left alone so the write is not cut off.
			if (status != PlaylistStatus.SAVING &&
				playlistFile != null &&
				(playlistFile.isPending() || playlistFile.isRunning())) {
				playlistFile.state = Playlist.PlaylistFile.LoaderState.CANCELLED;
			}
			if (playlistBuilder != null &&
				(playlistBuilder.isPending() || playlistBuilder.isRunning())) {
				playlistBuilder.cancel();
			}
			super.onDestroy();
		}
		
    public Audio39435_PlaylistManager() {
        super("Audio39435_PlaylistManager");
    }
    
    static void setCurrentPlaylist(Playlist playlist) {
    	currentPlaylist = playlist;
    }
    static Playlist getCurrentPlaylist() {
    	return currentPlaylist;
    }
	
    /**
     * Runs on the main thread before the intent is queued, so a cancel takes effect even while
     * onHandleIntent is busy; the cancel intent is still queued by super and ignored there.
     */
    @Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			if (action_cancel.equals(action)) {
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
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (action_load.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(extra_filename);
				// A max age of zero or less turns off the staleness check in loadPlaylist.
				long maxAge = intent.getLongExtra(extra_max_age_millisecs, default_max_age_milliseconds);
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					this.broadcastError(filename, null);
					return;
				}
				Playlist playlist = loadPlaylist(filename, maxAge);
				// Cancellation is checked after loading returns and wins over any result, giving
				// CANCELLED_LOADING.
				if (cancelled || 
					(playlistFile != null && playlistFile.isCancelled()) ||
					(playlistBuilder != null && playlistBuilder.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					this.broadcastError(filename, null);
					return;
				}
				if (playlist != null) {
					if (playlist != null) {
						Intent bi = new Intent();
						bi.setAction(broadcast_action_playlist_loaded);
						bi.addCategory(Intent.CATEGORY_DEFAULT);
						// Set before the broadcast so receivers that call getCurrentPlaylist see
						// the new playlist.
						currentPlaylist = playlist;
						bi.putExtra(extra_filename, filename);
						bi.putExtra(extra_playlist_id, playlist.id);
						lbm.sendBroadcast(bi);
					}
					return;
				} else {
					// The status extra tells receivers why nothing loaded, for example STALE,
					// NOT_FOUND or ERROR_LOADING.
					Intent bi = new Intent();
					bi.setAction(broadcast_action_playlist_not_loaded);
					bi.addCategory(Intent.CATEGORY_DEFAULT);
					bi.putExtra(extra_status, this.status.name());
					bi.putExtra(extra_filename, filename);
					lbm.sendBroadcast(bi);
					return;
				}
			} else if (action_expand.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				Playlist playlist = null;
				// Snapshot of the static field, so a replacement during expansion does not change
				// what this run expands.
				final Playlist playlistToExpand = currentPlaylist;
				String playlistId = null;
				if (playlistToExpand != null) {
					playlistId = playlistToExpand.id;
					// Missing resource extras default to 0.
					int filesResId = intent.getIntExtra(extra_files_res_id, 0);
					int titlesResId = intent.getIntExtra(extra_titles_res_id, 0);
					int descriptionsResId = intent.getIntExtra(extra_descriptions_res_id, 0);
					int trackTypesResId = intent.getIntExtra(extra_track_types_res_id, 0);
					String filename = intent.getStringExtra(extra_filename);
					// Saving needs the flag and a non-empty name; a null filename passes this
					// test, and savePlaylist then reports ERROR_SAVING.
					boolean save = !"".equals(filename) &&
						intent.getBooleanExtra(extra_save_after_expanding, false);
				    if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						this.broadcastError(null, playlistToExpand.id);
						return;
					} else if (playlistToExpand != null) {
						Resources res = getResources();
						if (res != null) {
							// Kept in a field so onStartCommand or onDestroy can cancel it while
							// addTracks runs; the new playlist keeps the old id and name.
							playlistBuilder = new Playlist.PlaylistBuilder(playlistToExpand.id, playlistToExpand.name);
							if (playlistBuilder != null) {
								String[] files = res.getStringArray(filesResId);
								String[] titles = res.getStringArray(titlesResId);
								String[] descriptions = res.getStringArray(descriptionsResId);
								String[] trackTypes = res.getStringArray(trackTypesResId);
								playlistBuilder.description = playlistToExpand.description;
								playlistBuilder.author = playlistToExpand.author;
								playlistBuilder.author = playlistToExpand.author;
								playlistBuilder.artwork = playlistToExpand.artwork;
								playlistBuilder.ownerClassName = playlistToExpand.ownerClassName;
								// The four arrays are passed side by side; the other metadata is
								// copied from the playlist being expanded.
								playlist = playlistBuilder.addTracks(files, titles, descriptions, trackTypes).build();
							}
						}
					}
					// A cancel during building is only noticed after build returns, and the result
					// is then dropped.
					if (playlistBuilder != null && playlistBuilder.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						this.broadcastError(null, playlistId);
						return;
					}
					if (playlist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						// Called with the expanded playlist, before it replaces currentPlaylist.
						AudioService.onPlaylistExpanded(playlist);
						if (playlist != null) {
							Intent bi = new Intent();
							bi.setAction(broadcast_action_playlist_expanded);
							bi.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = playlist;
							bi.putExtra(extra_playlist_id, playlist.id);
							lbm.sendBroadcast(bi);
						}
						// Saving comes after the broadcast, so the expanded playlist is already
						// current while it is written.
						if (save) {
							savePlaylist(playlist, filename);
						}
						return;
					} else {
						this.setStatus(PlaylistStatus.ERROR_EXPANDING);
						this.broadcastError(null, playlistId);
						return;
					}
				}
				// Reached only when there was no current playlist, so playlistId is null here.
				this.setStatus(PlaylistStatus.ERROR_EXPANDING);
				this.broadcastError(null, playlistId);
			} else if (action_save.equals(action)) {
				this.setStatus(PlaylistStatus.SAVING);
				// Saves whatever is current; with no current playlist savePlaylist reports
				// ERROR_SAVING.
				final Playlist playlistToSave = currentPlaylist;
				final String filename = intent.getStringExtra(extra_filename);
				savePlaylist(playlistToSave, filename);
		    } else if (action_cancel.equals(action)) {
		    	// cancelling is handled in onStartCommand
		    }
		}
	}
	/**
	 * Returns a playlist only when the file loads and is fresh; otherwise returns null with the
	 * reason left in status.
	 */
	private Playlist loadPlaylist(final String filename, final long maxAgeInMS) {
		Playlist playlist = null;
		playlistFile = new Playlist.PlaylistFile();
		if (playlistFile != null) {
			try {
				// Taken before loading, so the age is measured from when the request started.
				long curTimeInMS = System.currentTimeMillis();
				playlistFile.load(this, filename);
				if (playlistFile.isCancelled() || playlistFile.isFailed()) {
					// A cancelled load leaves status at LOADING; onHandleIntent then sets the
					// cancelled status.
					if (!playlistFile.isCancelled()) {
						setStatus(PlaylistStatus.ERROR_LOADING);
					}
					return playlist;
				} else {
					// For example, now = 1,000,000 and lastModified = 900,000 give an age of
					// 100,000 ms, well under the one-day default, so the file is read.
					long ageInMS = curTimeInMS - playlistFile.lastModified;
					// A negative age means the file is dated in the future and is also treated as
					// stale; with maxAge 0, as createLoadIntent sends, nothing is ever stale.
					if (maxAgeInMS > 0 && (ageInMS < 0 || ageInMS > maxAgeInMS)) {
						setStatus(PlaylistStatus.STALE);
					} else {
						playlist = playlistFile.read(this);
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
	/**
	 * Every failure (null playlist, null or empty name, IOException) ends in ERROR_SAVING plus an
	 * error broadcast; success sends the saved broadcast.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist != null &&
			filename != null &&
			!"".equals(filename)) {
			this.setStatus(PlaylistStatus.SAVING);
			// Replaces the loader field; with status SAVING, onDestroy will not cancel this file.
			playlistFile = new Playlist.PlaylistFile(playlist);
			if (playlistFile == null) {
				return;
			}
			try {
				playlistFile.save(this, filename);
				this.setStatus(PlaylistStatus.SAVED);
				Intent bi = new Intent();
				bi.setAction(broadcast_action_playlist_saved);
				bi.addCategory(Intent.CATEGORY_DEFAULT);
				bi.putExtra(extra_filename, filename);
				lbm.sendBroadcast(bi);
				return;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		this.setStatus(PlaylistStatus.ERROR_SAVING);
		this.broadcastError(filename, null);
	}
	/**
	 * Keeps the field and the preference in step; commit writes synchronously, so another
	 * component reading right after sees the new value.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		SharedPreferences pref = getSharedPreferences("com.dalvitix.dev10.englishaudiobiblecev.Audio39435.PlaylistManager", 0);
		if (pref != null) {
			SharedPreferences.Editor editor = pref.edit();
			if (editor != null) {
				editor.putString("STATUS", status.name());
				editor.commit();
			}
		}
	}
	/**
	 * Returns UNKNOWN when nothing was stored; the stored value stays after the service stops, so
	 * it is the last recorded step, not proof the service is running.
	 */
	static PlaylistStatus getStatus(ContextWrapper context) {
		PlaylistStatus ps = PlaylistStatus.UNKNOWN;
		SharedPreferences pref = context.getSharedPreferences("com.dalvitix.dev10.englishaudiobiblecev.Audio39435.PlaylistManager", 0);
		if (pref != null && pref.contains("STATUS")) {
			ps = PlaylistStatus.valueOf(pref.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		return ps;
	}
	static boolean isExpanding(ContextWrapper context) {
		return getStatus(context) == PlaylistStatus.EXPANDING;
	}
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus ps = getStatus(context);
		return ps == PlaylistStatus.LOADING || ps == PlaylistStatus.EXPANDING;
	}
	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus ps = getStatus(context);
		return ps == PlaylistStatus.SAVING || ps == PlaylistStatus.EXPANDING;
	}
	/**
	 * Max age 0 skips the staleness check, so any readable file is accepted.
	 */
	static Intent createLoadIntent(Context context,
		                        String filename) {
			Intent intent = new Intent(action_load,
					                   null,
					                   context,
					                   Audio39435_PlaylistManager.class);
	        intent.putExtra(extra_filename, filename);
	        intent.putExtra(extra_max_age_millisecs, 0L);
	        return intent;
	}
	/**
	 * Status is always attached; filename and playlist id only when non-null.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent bi = new Intent();
		bi.setAction(broadcast_action_error);
		bi.addCategory(Intent.CATEGORY_DEFAULT);
		bi.putExtra(extra_status, this.status.name());
		if (filename != null) {
			bi.putExtra(extra_filename, filename);
		}
		if (playlistId != null) {
			bi.putExtra(extra_playlist_id, playlistId);
		}
		lbm.sendBroadcast(bi);
	}
	public static String getActionPrefix() {
		return actionPrefix;
	}

}

/*
 * Runs playlist work on an IntentService worker thread: loading a playlist file with an age check,
 * expanding the cached playlist with tracks from string-array resources, and saving a playlist to
 * a file. Each outcome is sent as a local broadcast. The current PlaylistStatus is kept in a
 * volatile field and also written to private SharedPreferences, so other components can poll it
 * through the static readers. A static field caches the last loaded or expanded playlist, and
 * expand and save read only that cache, so a load or setLoadedPlaylist must come first. Cancel
 * intents are acted on in onStartCommand by flagging the service and the current loader or
 * builder, which onHandleIntent checks after each step.
 */
package com.dalvitix.dev10.englishaudiobiblecev;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio39430_PlaylistManager extends IntentService {

	/**
	 * Shared by every instance of the service; null until a load or expand succeeds, and read by
	 * both the expand and save actions.
	 */
	private static Playlist loadedPlaylist;

	static void setLoadedPlaylist(Playlist playlist) {
		loadedPlaylist = playlist;		
	}

	static Playlist getLoadedPlaylist() {
		return loadedPlaylist;
	}
	
	private LocalBroadcastManager broadcastManager;
	
	/**
	 * Holds the file object of the current load or of the current save, because savePlaylist
	 * reuses this field.
	 */
	private volatile Playlist.PlaylistFile loader;
	private volatile Playlist.PlaylistBuilder expander;
	/**
	 * Set only in onStartCommand and never reset, so once true every later load or expand handled
	 * by this instance is reported as cancelled.
	 */
	private volatile boolean cancelled;

	/**
	 * Starts as UNKNOWN; broadcastError copies its name into each error, so setStatus has to run
	 * before broadcastError.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	public Audio39430_PlaylistManager() {
		super("Audio39430_PlaylistManager");
	}
	
	@Override
	public void onCreate() {
		super.onCreate();

		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// The loader is left alone while saving, since during a save it holds the write and not a
		// load.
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
	public int onStartCommand(Intent intent, int flags, int startId) {
		// onStartCommand runs on the main thread even while onHandleIntent is busy, so a cancel
		// takes effect here at once instead of waiting in the queue; the intent is still queued by
		// super and ignored there.
		if (intent != null) {
			if (ACTION_CANCEL.equals(intent.getAction())) {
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
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				// Load playlist by filename
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Without the extra the limit is one day; createLoadIntent passes 0, which turns
				// the age check off.
				final long staleInMilliSecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
				if (filename == null
						|| "".equals(filename)) {
					// Illegal filename
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				} else {
					// Valid filename.
					// Attempt to load the playlist.
					final Playlist playlist = loadPlaylist(filename, staleInMilliSecs);

					// If cancelled or the loading playlist file has been cancelled or the expanding
					// playlist file has been cancelled, then don't broadcast the result.
					final boolean cancel = cancelled
							|| (loader != null && loader.isCancelled())
							|| (expander != null && expander.isCancelled());
					if (cancel) {
						// Playlist not loaded
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else if (playlist == null) {
						// Playlist not loaded
						final Intent reply = new Intent();
						// Reaching here without a cancel means loadPlaylist left a status such as
						// NOT_FOUND, STALE or ERROR_LOADING, and receivers get that name to tell
						// the cases apart.
						reply.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						reply.addCategory(Intent.CATEGORY_DEFAULT);
						reply.putExtra(EXTRA_STATUS, status.name());
						reply.putExtra(EXTRA_FILENAME, filename);
						broadcastManager.sendBroadcast(reply);
					} else {
						// Playlist loaded
						if (playlist != null) {
							final Intent reply = new Intent();
							reply.setAction(BROADCAST_PLAYLIST_LOADED);
							reply.addCategory(Intent.CATEGORY_DEFAULT);
							// Cache the loaded playlist
							loadedPlaylist = playlist;
							reply.putExtra(EXTRA_FILENAME, filename);
							// Receivers get only the id; the playlist itself is taken from the
							// static cache through getLoadedPlaylist.
							reply.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							broadcastManager.sendBroadcast(reply);
						}
					}
				}
			} else if (ACTION_EXPAND.equals(action)) {
				// "Expand" (add track paths to) the currently loaded playlist
				setStatus(PlaylistStatus.EXPANDING);
				// Read once into a local, so the source used below does not change if the cache is
				// replaced meanwhile.
				final Playlist source = loadedPlaylist;
				if (source == null) {
					// Loaded source playlist is null
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				} else {
					Playlist expanded = null;
					final String sourceId = source.id;
					// Parse the extra parameters
					final int filesId = intent.getIntExtra(Audio39430_PlaylistManager.EXTRA_FILES_RES_ID, 0);
					final int titlesId = intent.getIntExtra(Audio39430_PlaylistManager.EXTRA_TITLES_RES_ID, 0);
					final int descriptionsId = intent.getIntExtra(Audio39430_PlaylistManager.EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int typesId = intent.getIntExtra(Audio39430_PlaylistManager.EXTRA_TRACK_TYPES_RES_ID, 0);
					final String filename = intent.getStringExtra(Audio39430_PlaylistManager.EXTRA_FILENAME);
					// An empty filename turns saving off whatever the flag says; a null filename
					// passes this test, and savePlaylist then reports ERROR_SAVING.
					final boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(Audio39430_PlaylistManager.EXTRA_SAVE_AFTER_EXPANDING, false);
					// Checked before the builder is made, so a cancel that arrived earlier skips
					// the resource reads and returns at once.
					if (cancelled) {
						// PlaylistBuilder not built because it's been cancelled
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, source.id);
						return;
					} else {
						final Resources resources = getResources();
						if (resources == null) {
							// Resources not found
						} else {
							// Resources found
							expander = new Playlist.PlaylistBuilder(source.id, source.folder);
							if (expander == null) {
								// PlaylistBuilder could not be created
							} else {
								// Create a Playlist by "expanding" the Files with Titles, Descriptions, and TrackTypes.
								final String[] files = resources.getStringArray(filesId);
								final String[] titles = resources.getStringArray(titlesId);
								final String[] descriptions = resources.getStringArray(descriptionsId);
								final String[] trackTypes = resources.getStringArray(typesId);
								// The id and folder go through the constructor; these fields copy
								// the rest of the source's metadata so the expanded playlist keeps
								// them.
								expander.name = source.name;
								expander.description = source.description;
								expander.artwork = source.artwork;
								expander.path = source.path;
								expander.ownerClassName = source.ownerClassName;
								// expanded stays null when getResources returned null, which leads
								// to ERROR_EXPANDING below.
								expanded = expander.addTracks(files, titles, descriptions, trackTypes).build();
							}
						}
					}

					// If the builder was cancelled, report it and do not cache the playlist.
					final boolean cancel = expander != null && expander.isCancelled();
					// The builder may be cancelled from onStartCommand while addTracks runs, so
					// its flag is read after build and wins over a non-null result.
					if (cancel) {
						// Playlist not expanded
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, sourceId);
					} else {
						if (expanded == null) {
							// Playlist not expanded
							setStatus(PlaylistStatus.ERROR_EXPANDING);
							broadcastError(null, sourceId);
						} else {
							// Playlist expanded
							setStatus(PlaylistStatus.EXPANDED);
							// Runs before the expanded playlist replaces the cache, and is passed
							// the expanded playlist.
							AudioService.onPlaylistExpanded(expanded);
							// Broadcast result
							if (expanded != null) {
								final Intent reply = new Intent();
								reply.setAction(BROADCAST_PLAYLIST_EXPANDED);
								reply.addCategory(Intent.CATEGORY_DEFAULT);
								// Cache the expanded playlist
								loadedPlaylist = expanded;
								reply.putExtra(EXTRA_PLAYLIST_ID, expanded.id);
								broadcastManager.sendBroadcast(reply);
							}
							// Runs after the broadcast and after the cache update; savePlaylist
							// then sets SAVING and SAVED or ERROR_SAVING, replacing EXPANDED.
							if (saveAfterExpanding) {
								savePlaylist(expanded, filename);
							}
						}
					}
				}
			} else if (ACTION_SAVE.equals(action)) {
				// Save the currently loaded playlist
				setStatus(PlaylistStatus.SAVING);
				// Saves whatever is cached, not a playlist from the intent; with an empty cache
				// savePlaylist reports ERROR_SAVING.
				final Playlist playlist = loadedPlaylist;
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(playlist, filename);
			} else if (ACTION_CANCEL.equals(action)) {
				// Cancellation is handled in onStartCommand
			}
		}
	}


	/**
	 * Returns a parsed playlist only for a file that loaded and is fresh enough, else null with
	 * the reason in status. Example: maxage 86,400,000 (one day) and a file changed two days ago
	 * gives age 172,800,000, which is over maxage, so STALE and null.
	 */
	private Playlist loadPlaylist(String filename, long maxage) {
		Playlist loaded = null;
		loader = new Playlist.PlaylistFile();
		if (loader != null) {
			try {
				// Taken before load so the time spent loading does not count toward the file's
				// age.
				final long now = System.currentTimeMillis();
				loader.load(this, filename);
				if (loader.isCancelled() || loader.isFailed()) {
					// Nothing to read
				} else {
					final long age = now - loader.lastModified;
					// A zero or negative maxage accepts any age; otherwise a negative age, a
					// modification time later than now, counts as stale.
					if (maxage <= 0 || (age >= 0 && age <= maxage)) {
						loaded = loader.read(this);
						setStatus(PlaylistStatus.FRESH);
						// Called before onHandleIntent puts the playlist in the static cache.
						AudioService.onPlaylistLoaded(loaded);
					} else {
						setStatus(PlaylistStatus.STALE);
					}
				}
			} catch (FileNotFoundException e) {
				// Playlist file does not exist
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				// Error reading existing playlist file
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		return loaded;
	}
	
	/**
	 * Wraps the playlist in a new file object stored in loader, so a cancel from onStartCommand
	 * during the write reaches that object.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist == null
				|| filename == null
				|| "".equals(filename)) {
			// No playlist to save
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		} else {
			setStatus(PlaylistStatus.SAVING);
			loader = new Playlist.PlaylistFile(playlist);
			if (loader == null) {
			} else {
				try {
					// Save the playlist
					loader.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					// Broadcast result
					final Intent reply = new Intent();
					reply.setAction(BROADCAST_PLAYLIST_SAVED);
					reply.addCategory(Intent.CATEGORY_DEFAULT);
					reply.putExtra(EXTRA_FILENAME, filename);
					broadcastManager.sendBroadcast(reply);
				} catch (IOException e) {
					// Error writing playlist file
					e.printStackTrace();
					setStatus(PlaylistStatus.ERROR_SAVING);
					broadcastError(filename, null);
				}
			}
		}		
	}
	
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		// commit() writes synchronously, so a readStatus call right after sees the new value.
		final SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs != null) {
			final SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(PREFS_STATUS, status.name());
				editor.commit();
			}
		}
	}

	/**
	 * Returns UNKNOWN when no status has been stored yet; valueOf would throw
	 * IllegalArgumentException for a name outside the enum, and setStatus only ever stores enum
	 * names.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		final SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs != null) {
			if (prefs.contains(PREFS_STATUS)) {
				status = PlaylistStatus.valueOf(prefs.getString(PREFS_STATUS, PlaylistStatus.UNKNOWN.name()));
			}
		}
		return status;
	}

	static boolean isExpanding(ContextWrapper context) {
		return readStatus(context) == PlaylistStatus.EXPANDING;
	}

	/**
	 * Both reads go to the preferences, so the answer reflects the last setStatus from any
	 * instance of the service.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		final PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.LOADING
				|| status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		final PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.SAVING
				|| status == PlaylistStatus.EXPANDING;
	}

	static Intent createLoadIntent(Context context, String filename) {
		// An explicit intent aimed at this service, carrying the load action.
		final Intent intent = new Intent(ACTION_LOAD, null, context, Audio39430_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		// A max age of 0 disables the staleness check
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, (long) 0);
		return intent;
	}

	/**
	 * Null arguments leave their extras out, so receivers must allow a missing filename or
	 * playlist id.
	 */
	private void broadcastError(String filename, String playlistId) {
		final Intent error = new Intent();
		error.setAction(BROADCAST_ERROR);
		error.addCategory(Intent.CATEGORY_DEFAULT);
		error.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			error.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			error.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(error);
	}

	/**
	 * Ends with a dot, so the action and broadcast names below are this prefix plus their suffix.
	 */
	public static String getActionPrefix() {
		return "com.dalvitix.dev10.englishaudiobiblecev.Audio39430.PlaylistManager.";
	}
	
	public static final String ACTION_LOAD = getActionPrefix() + "action.LOAD";
	public static final String ACTION_EXPAND = getActionPrefix() + "action.EXPAND";
	public static final String ACTION_SAVE = getActionPrefix() + "action.SAVE";
	public static final String ACTION_CANCEL = getActionPrefix() + "action.CANCEL";

	/**
	 * The extra keys use their own literal prefix rather than getActionPrefix, so senders and
	 * receivers must use these constants.
	 */
	public static final String EXTRA_FILENAME = "com.dalvitix.dev10.englishaudiobiblecev.PlaylistManager.extra.FILENAME";
	public static final String EXTRA_MAX_AGE_MILLISECS = "com.dalvitix.dev10.englishaudiobiblecev.PlaylistManager.extra.MAX_AGE_MILLISECS";
	public static final String EXTRA_STATUS = "com.dalvitix.dev10.englishaudiobiblecev.PlaylistManager.extra.STATUS";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.dalvitix.dev10.englishaudiobiblecev.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	// Expansion extras
	public static final String EXTRA_FILES_RES_ID = "com.dalvitix.dev10.englishaudiobiblecev.PlaylistManager.extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = "com.dalvitix.dev10.englishaudiobiblecev.PlaylistManager.extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.dalvitix.dev10.englishaudiobiblecev.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = "com.dalvitix.dev10.englishaudiobiblecev.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	public static final String EXTRA_PLAYLIST_ID = "com.dalvitix.dev10.englishaudiobiblecev.PlaylistManager.extra.PLAYLIST_ID";

	/**
	 * The action prefix with its trailing dot removed.
	 */
	public static final String PREFS_NAME = getActionPrefix().substring(0, getActionPrefix().length() - 1);
	public static final String PREFS_STATUS = "STATUS";

	public static final String BROADCAST_PLAYLIST_LOADED = getActionPrefix() + "broadcast.PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_EXPANDED = getActionPrefix() + "broadcast.PLAYLIST_EXPANDED";
	public static final String BROADCAST_PLAYLIST_SAVED = getActionPrefix() + "broadcast.PLAYLIST_SAVED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_ERROR = getActionPrefix() + "broadcast.ERROR";
	
}

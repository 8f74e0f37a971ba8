/*
 * Runs playlist work off the main thread as an IntentService: LOAD reads a saved playlist file and
 * checks its age, EXPAND rebuilds the loaded playlist from four string-array resources and may
 * then save it, and SAVE writes the current playlist to a file. Every step records a
 * PlaylistStatus in SharedPreferences through setStatus, so the static helpers such as isBusy can
 * report progress to other components. The static loadedPlaylist links the actions: LOAD and
 * EXPAND set it, EXPAND starts from it and SAVE writes it. Results go out as local broadcasts, and
 * CANCEL is handled at once on the calling thread rather than queued.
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

import com.dalvitix.dev10.englishaudiobiblecev.Playlist.PlaylistBuilder;
import com.dalvitix.dev10.englishaudiobiblecev.Playlist.PlaylistFile;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Intents are handled one at a time on the IntentService worker thread, while onStartCommand and
 * onDestroy run on the main thread, which is why the fields read by both are volatile.
 */
public class Audio39391_PlaylistManager extends IntentService {

	private static final String ACTION_PREFIX = "com.dalvitix.dev10.englishaudiobiblecev.Audio39391.PlaylistManager.action.";
	private static final String ACTION_LOAD   = ACTION_PREFIX + "LOAD";
	private static final String ACTION_EXPAND = ACTION_PREFIX + "EXPAND";
	private static final String ACTION_SAVE   = ACTION_PREFIX + "SAVE";
	private static final String ACTION_CANCEL = ACTION_PREFIX + "CANCEL";

	private static final String BROADCAST_PREFIX          = "com.dalvitix.dev10.englishaudiobiblecev.Audio39391.PlaylistManager.broadcast.";
    public static final String BROADCAST_PLAYLIST_LOADED     = BROADCAST_PREFIX + "PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED   = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED      = BROADCAST_PREFIX + "PLAYLIST_SAVED";
    private static final String BROADCAST_ERROR               = BROADCAST_PREFIX + "ERROR";

    private static final String EXTRA_NAME                    = "com.dalvitix.dev10.englishaudiobiblecev.PlaylistManager.extra.";
	private static final String EXTRA_FILENAME                = EXTRA_NAME + "FILENAME";
	private static final String EXTRA_FILES_RES_ID            = EXTRA_NAME + "FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID           = EXTRA_NAME + "TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID     = EXTRA_NAME + "DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID      = EXTRA_NAME + "TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING    = EXTRA_NAME + "SAVE_AFTER_EXPANDING";
    private static final String EXTRA_MAX_AGE_MILLISECS       = EXTRA_NAME + "MAX_AGE_MILLISECS";
    private static final String EXTRA_STATUS                  = EXTRA_NAME + "STATUS";	
    public static final String EXTRA_PLAYLIST_ID              = EXTRA_NAME + "PLAYLIST_ID";
    
    private volatile PlaylistFile playlistFile;
    private volatile PlaylistBuilder playlistBuilder;
    private volatile boolean cancelRequested;
    private volatile PlaylistStatus status;
    /**
     * Static, so it outlives each service instance and stays readable through getLoadedPlaylist
     * after the service stops; EXPAND and SAVE both work on whatever it holds when their intent is
     * handled.
     */
    private static Playlist loadedPlaylist;
    private LocalBroadcastManager broadcastManager;
	
	public Audio39391_PlaylistManager() {
		super("Audio39391_PlaylistManager");
		status = PlaylistStatus.UNKNOWN;
	}
    /**
     * Returns the stem shared by ACTION_PREFIX and BROADCAST_PREFIX, without the trailing
     * "action." or "broadcast." segment.
     */
    public static String getActionPrefix() { return "com.dalvitix.dev10.englishaudiobiblecev.Audio39391.PlaylistManager."; }
    
    /**
     * A max age of 0 turns off the staleness check in loadPlaylist, because that check only runs
     * when maxAgeMillis is greater than 0, so a file of any age is read.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio39391_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

	static void setLoadedPlaylist(Playlist p) {
	    loadedPlaylist = p;
	}

    static Playlist getLoadedPlaylist() {
        return loadedPlaylist;
    }

    @Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	/**
	 * A save in progress is left to finish because the file is only marked cancelled when status
	 * is not SAVING, while a pending or running build is always cancelled.
	 */
	@Override 
	public void onDestroy() {
	    if (status != PlaylistStatus.SAVING && playlistFile != null) {
	        if (playlistFile.isRunning() || playlistFile.isPending()) {
	            playlistFile.state = PlaylistFile.LoaderState.CANCELLED;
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
	 * Runs before the intent is queued, so CANCEL takes effect on the work currently running in
	 * onHandleIntent instead of waiting behind it. The cancelled flags are then picked up by the
	 * checks in onHandleIntent, and the CANCEL intent itself still reaches onHandleIntent later,
	 * where it does nothing.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
		    String action = intent.getAction();
		    if (ACTION_CANCEL.equals(action)) {
		    	cancelRequested = true;
		    	if (playlistFile != null) {
		    	    playlistFile.state = PlaylistFile.LoaderState.CANCELLED;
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
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// When the extra is absent the default is one day; createLoadIntent always sets it
				// to 0.
				final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
			    if (filename == null || "".equals(filename)) {
			    	setStatus(PlaylistStatus.ERROR_LOADING);
			    	broadcastError(filename, null);
			    	return;
			    }
				final Playlist playlist = loadPlaylist(filename, maxAgeMillis);
				// Cancellation can come from three places (the CANCEL flag, the file loader or the
				// builder), and it is checked before the null result, so a cancelled load reports
				// CANCELLED_LOADING instead of PLAYLIST_NOT_LOADED.
				if (cancelRequested || (playlistFile != null && playlistFile.isCancelled())
						|| (playlistBuilder != null && playlistBuilder.isCancelled())) {
				    setStatus(PlaylistStatus.CANCELLED_LOADING);
				    broadcastError(filename, null);
				    return;
				}
                if (playlist == null) {
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // The status set in loadPlaylist (STALE, NOT_FOUND, ERROR_LOADING or
                    // CANCELLED_LOADING) tells receivers why no playlist came back.
                    broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                    broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                    broadcastManager.sendBroadcast(broadcastIntent);
                } else {
                    if (playlist != null) {
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        loadedPlaylist = playlist;
                        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                        broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        broadcastManager.sendBroadcast(broadcastIntent);
                    }
                }
			} else if (ACTION_EXPAND.equals(action)) {
			    setStatus(PlaylistStatus.EXPANDING);
			    // EXPAND depends on an earlier LOAD (or setLoadedPlaylist) having stored a
			    // playlist; without one it fails at once with ERROR_EXPANDING and no id.
			    final Playlist preliminaryPlaylist = loadedPlaylist;
			    String preliminaryPlaylistId = null;
			    Playlist playlist = null;
			    if (preliminaryPlaylist != null) {
			        preliminaryPlaylistId = preliminaryPlaylist.id;
			    } else {
		            setStatus(PlaylistStatus.ERROR_EXPANDING);
			        broadcastError(null, preliminaryPlaylistId);
			        return;
			    }
				// The four array ids default to 0 when missing, so a caller has to pass all of
				// them for the arrays to resolve.
				int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// A null filename still passes this test: with the flag set, save becomes true and
				// savePlaylist then ends in ERROR_SAVING.
				final boolean save = ! "".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
				if (cancelRequested) {
		            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
		            broadcastError(null, preliminaryPlaylist.id);
		            return;
				} else if (preliminaryPlaylist != null) {
					final Resources resources = this.getResources();
					if (resources != null) {
						// Stored in the field before building so that CANCEL or onDestroy can call
						// cancel() on it while addTracks and build are running.
						playlistBuilder = new PlaylistBuilder(preliminaryPlaylist.id, preliminaryPlaylist.name);
						if (playlistBuilder != null) {
							final String[] files = resources.getStringArray(filesResId);
							final String[] titles = resources.getStringArray(titlesResId);
							final String[] descriptions = resources.getStringArray(descriptionsResId);
							final String[] trackTypes = resources.getStringArray(trackTypesResId);
							final PlaylistBuilder builder = playlistBuilder;
							// Metadata is copied from the preliminary playlist, so only the tracks
							// come from resources.
							builder.language = preliminaryPlaylist.language;
							builder.path = preliminaryPlaylist.path;
							builder.description = preliminaryPlaylist.description;
							builder.version = preliminaryPlaylist.version;
							builder.ownerClassName = preliminaryPlaylist.ownerClassName;
							playlist = builder
								.addTracks(files, titles, descriptions, trackTypes)
								.build();
						}
					}
				}
                // Checked after build because a cancel that arrives mid-build may still let build
                // return a playlist; that playlist is then discarded.
                if (playlistBuilder != null && playlistBuilder.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, preliminaryPlaylist.id);
                    return;
                }
				if (playlist == null) {
		            setStatus(PlaylistStatus.ERROR_EXPANDING);
			    	broadcastError(null, preliminaryPlaylist.id);
				} else {
	                setStatus(PlaylistStatus.EXPANDED);
	                // The service is told about the expanded playlist.
	                AudioService.onPlaylistExpanded(playlist);
	                if (playlist != null) {
	                    Intent broadcastIntent = new Intent();
	                    broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
	                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
	                    // The expanded playlist replaces the preliminary one, so a later SAVE
	                    // writes the expanded version.
	                    loadedPlaylist = playlist;
	                    broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
	                    broadcastManager.sendBroadcast(broadcastIntent);
	                }
					// Saving happens after the EXPANDED broadcast, so receivers may see the
					// expanded playlist before its SAVED or ERROR broadcast.
					if (save) {
					    savePlaylist(playlist, filename);
					}
				}
			} else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
			    final Playlist playlist = loadedPlaylist;
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(playlist, filename);
			} else if (ACTION_CANCEL.equals(action)) {
			} 
		}
	}

    /**
     * Returns a playlist only when the file loads without cancel or failure and passes the age
     * check. Any other outcome returns null and leaves the reason in status. The loader is stored
     * in playlistFile first so that a concurrent cancel can reach it.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        final PlaylistFile p = new PlaylistFile();
        playlistFile = p; 
        Playlist playlist = null;
        if (p != null) {
            try {
                // The time is taken before load so that the age is measured from when the load
                // started.
                final long nowMillis = System.currentTimeMillis();
                p.load(this, filename);
                if (!p.isCancelled() && !p.isFailed()) {
                    // Example: now = 1,000,000 and lastModified = 400,000 give an age of 600,000
                    // ms, within a one-day maximum of 86,400,000, so the file is read and status
                    // becomes FRESH.
                    final long ageMillis = nowMillis - p.lastModified;
                    // Too old, or saved with a timestamp in the future
                    if (maxAgeMillis > 0 && (ageMillis < 0 || ageMillis > maxAgeMillis)) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        playlist = p.read(this);
                        setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(playlist);
                    }
                } else {
                    setStatus(p.isCancelled() ? PlaylistStatus.CANCELLED_LOADING : PlaylistStatus.ERROR_LOADING);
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
     * Null or empty input is rejected before any file work. On success the result is SAVED plus a
     * PLAYLIST_SAVED broadcast; an IOException falls through to ERROR_SAVING and an error
     * broadcast.
     */
    private void savePlaylist(Playlist playlist, final String filename) {
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
        	broadcastError(filename, null);
        	return;
        }
        // Set before the save so that onDestroy sees SAVING and does not cancel the file write.
        setStatus(PlaylistStatus.SAVING);
        // Replaces any loader kept from a previous LOAD, so a later cancel acts on this save.
        playlistFile = new PlaylistFile(playlist);
        if (playlistFile == null) {
        	return;
        }
        try {
            playlistFile.save(this, filename);
            setStatus(PlaylistStatus.SAVED);
            Intent intent = new Intent();
            intent.setAction(BROADCAST_PLAYLIST_SAVED);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra(EXTRA_FILENAME, filename);
            broadcastManager.sendBroadcast(intent);
            return;
        } catch (IOException e) {
            e.printStackTrace();
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * commit() writes synchronously, so a status read through readStatus right after this call
     * already sees the new value, even from another component.
     */
    private void setStatus(PlaylistStatus s) {
        this.status = s;
        final SharedPreferences preferences = getSharedPreferences("com.dalvitix.dev10.englishaudiobiblecev.Audio39391.PlaylistManager", MODE_PRIVATE);
        if (preferences != null) {
            final SharedPreferences.Editor preferencesEditor = preferences.edit();
            if (preferencesEditor != null) {
                preferencesEditor.putString("STATUS", s.name());
                preferencesEditor.commit();
            }
        }
    }

    /**
     * Returns UNKNOWN when no status has been stored yet, for example before the service has
     * handled any intent.
     */
    static PlaylistStatus readStatus(ContextWrapper c) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        final SharedPreferences preferences = c.getSharedPreferences("com.dalvitix.dev10.englishaudiobiblecev.Audio39391.PlaylistManager", MODE_PRIVATE);
        if (preferences != null) {
            if (preferences.contains("STATUS")) {
                status = PlaylistStatus.valueOf(
                        preferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
            }
        }
        return status;
    }

    static boolean isExpanding(ContextWrapper c) {
        return readStatus(c) == PlaylistStatus.EXPANDING;
    }

    /**
     * Counts LOADING and EXPANDING, while isWorking counts SAVING and EXPANDING; only EXPANDING is
     * in both.
     */
    static boolean isBusy(ContextWrapper c) {
        final PlaylistStatus s = readStatus(c);
        return s == PlaylistStatus.LOADING || s == PlaylistStatus.EXPANDING;
    }

    static boolean isWorking(ContextWrapper c) {
        final PlaylistStatus s = readStatus(c);
        return s == PlaylistStatus.SAVING || s == PlaylistStatus.EXPANDING;
    }

    /**
     * The current status name is always attached, so callers must set the failure status before
     * calling; filename and id are added only when non-null, so receivers have to expect either
     * extra to be missing.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(intent);
    }
}

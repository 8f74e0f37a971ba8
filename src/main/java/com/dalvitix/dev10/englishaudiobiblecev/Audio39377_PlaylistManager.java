/*
 * An IntentService that loads, expands and saves one playlist on its worker thread and reports
 * each outcome through local broadcasts. Loads and saves go through a Playlist.PlaylistFile kept
 * in the loader field, and expansion builds a new playlist from string-array resources with a
 * Playlist.PlaylistBuilder kept in expander. The playlist last loaded or expanded lives in a
 * static field, so SAVE and EXPAND act on whatever an earlier request left there. Each step
 * records its status in a volatile field and in shared preferences, which the static query methods
 * read from any context. Cancel requests are handled on the main thread in onStartCommand, which
 * sets flags that the worker checks after each long step.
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

public class Audio39377_PlaylistManager extends IntentService {

    /**
     * Prefix for every action and broadcast name; receivers can get it through getActionPrefix,
     * and with its trailing dot removed it also names the preferences file.
     */
    private static final String ACTION_PREFIX = "com.dalvitix.dev10.englishaudiobiblecev.Audio39377.PlaylistManager.";

	private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
    private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

    private static final String BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_ERROR = ACTION_PREFIX + "broadcast.ERROR";

    /**
     * Extra keys are shared by request intents and outgoing broadcasts, so EXTRA_FILENAME and
     * EXTRA_PLAYLIST_ID mean the same thing in both directions.
     */
    private static final String EXTRA_FILENAME = "com.dalvitix.dev10.englishaudiobiblecev.PlaylistManager.extra.FILENAME";
    
    private static final String EXTRA_TITLES_RES_ID = "com.dalvitix.dev10.englishaudiobiblecev.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.dalvitix.dev10.englishaudiobiblecev.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_FILES_RES_ID = "com.dalvitix.dev10.englishaudiobiblecev.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.dalvitix.dev10.englishaudiobiblecev.PlaylistManager.extra.TRACK_TYPES_RES_ID";

    private static final String EXTRA_STATUS = "com.dalvitix.dev10.englishaudiobiblecev.PlaylistManager.extra.STATUS";
    private static final String EXTRA_PLAYLIST_ID = "com.dalvitix.dev10.englishaudiobiblecev.PlaylistManager.extra.PLAYLIST_ID";

    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.dalvitix.dev10.englishaudiobiblecev.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.dalvitix.dev10.englishaudiobiblecev.PlaylistManager.extra.MAX_AGE_MILLISECS";

    /**
     * Drops the final character, the trailing dot, so "...PlaylistManager." becomes
     * "...PlaylistManager".
     */
    private static final String PREFS_NAME = ACTION_PREFIX.substring(0, ACTION_PREFIX.length() - 1);
    private static final String PREF_STATUS = "STATUS";

    /**
     * These fields are volatile because onHandleIntent writes them on the worker thread while
     * onStartCommand and onDestroy read them on the main thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private volatile Playlist.PlaylistFile loader;
    private volatile Playlist.PlaylistBuilder expander;
    private volatile boolean cancelled;
    /**
     * Static so the playlist outlives this instance; the service stops itself once its queue is
     * empty, and a later SAVE or EXPAND in a new instance still finds it here.
     */
    private static Playlist currentPlaylist;
    private LocalBroadcastManager broadcastManager;

    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    public Audio39377_PlaylistManager() {
		super("Audio39377_PlaylistManager");
	}

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // While a save is running the loader is left alone, so the save is not marked cancelled
        // when the service is destroyed.
        if (status != PlaylistStatus.SAVING) {
            if (loader != null) {
                if (loader.isRunning() || loader.isPending()) {
                    loader.state = Playlist.PlaylistFile.LoaderState.CANCELLED;
                }
            }
        }

        if ((expander != null) && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // onStartCommand runs on the main thread before the intent joins the worker queue, so a
        // cancel acts at once instead of waiting behind a long load or expansion. The cancel
        // intent is still passed to super and queued, but onHandleIntent ignores it.
        boolean cancelRequested = (intent != null) && ACTION_CANCEL.equals(intent.getAction());

        if (cancelRequested) {
            cancelled = true;
            if (loader != null) {
                loader.state = Playlist.PlaylistFile.LoaderState.CANCELLED;
            }
            if (expander != null) {
                expander.cancel();
            }
            stopSelf();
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
                // The default age limit is 24 * 1000 * 60 * 60 = 86,400,000 ms. createLoadIntent
                // always sends 0, which turns off the age check in loadPlaylist.
                final long maxPlaylistAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24 * 1000 * 60 * 60); // 1 day

                Playlist playlist = null;

                // A missing or empty filename fails at once with ERROR_LOADING, before any loader
                // is created.
                if ((filename != null) && (!"".equals(filename))) {
                    playlist = loadPlaylist(filename, maxPlaylistAgeMillis);
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                // Theoretically, cancelled and loader status should be the same - but
                // to be safe, check both

                if (cancelled || ((loader != null) && loader.isCancelled()) || ((expander != null) && expander.isCancelled())) {
                    // Reached when a cancel arrived before or during the load. Any playlist just
                    // read is dropped and not made current, although loadPlaylist may already have
                    // passed it to AudioService.
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                // A non-null playlist means the status is FRESH. A null one covers STALE,
                // NOT_FOUND, ERROR_LOADING and a failed loader, so the NOT_LOADED broadcast
                // carries the status name for receivers to tell these apart.
                if (playlist != null) {
                    // Broadcast Loaded event
                    if (playlist != null) {
                        final Intent i = new Intent();
                        //noinspection DuplicateStringLiteralInspection
                        i.setAction(BROADCAST_PLAYLIST_LOADED);
                        i.addCategory(Intent.CATEGORY_DEFAULT);

                        // The current playlist is set before the broadcast goes out, so a receiver
                        // that calls getCurrentPlaylist sees the new one.
                        setCurrentPlaylist(playlist);
                        i.putExtra(EXTRA_FILENAME, filename);
                        i.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

                        broadcastManager.sendBroadcast(i);
                    }
                } else {
                    // Broadcast Not Loaded event
                    final Intent i = new Intent();
                    //noinspection DuplicateStringLiteralInspection
                    i.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                    i.addCategory(Intent.CATEGORY_DEFAULT);

                    i.putExtra(EXTRA_STATUS, status.name());
                    i.putExtra(EXTRA_FILENAME, filename);

                    broadcastManager.sendBroadcast(i);
                }
            } else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);

                // Expansion needs a playlist left by an earlier load or expand; without one it
                // reports ERROR_EXPANDING with neither a filename nor a playlist id.
                final Playlist baseline = getCurrentPlaylist();

                String playlistId = "";
                if (baseline != null) {
                    playlistId = baseline.id;
                } else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }

				// All four resource ids must be supplied. A missing one stays 0, and
				// getStringArray rejects 0 with Resources.NotFoundException.
				final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// A null filename passes this test, because only the empty string is excluded, and
				// savePlaylist then reports ERROR_SAVING.
				final boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                Playlist expandedPlaylist = null;

				if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, baseline.id);
                    return;
				} else if (baseline != null) {
                    final Resources resources = getResources();
                    if (resources != null) {
                        // The builder takes the baseline's id and name and copies its other
                        // metadata, so the expanded playlist keeps its identity while its tracks
                        // come from the four parallel resource arrays passed to addTracks.
                        expander = new Playlist.PlaylistBuilder(baseline.id, baseline.name);
                        if (expander != null) {
                            final String[] files = resources.getStringArray(filesResId);
                            final String[] titles = resources.getStringArray(titlesResId);
                            final String[] descriptions = resources.getStringArray(descriptionsResId);
                            final String[] trackTypesStr = resources.getStringArray(trackTypesResId);

                            expander.description = baseline.description;
                            expander.name = baseline.name;
                            expander.author = baseline.author;
                            expander.artwork = baseline.artwork;
                            expander.ownerClassName = baseline.ownerClassName;
                            expandedPlaylist = expander.addTracks(files, titles, descriptions, trackTypesStr).build();
                        }
                    }
                }

                // A cancel during the build is seen through the builder's own flag, because
                // onStartCommand calls expander.cancel() rather than only setting the cancelled
                // field.
                if ((this.expander != null) && this.expander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                    return;
                }

                if (expandedPlaylist != null) {
					setStatus(PlaylistStatus.EXPANDED);

                    // AudioService gets the expanded playlist before any broadcast goes out.
                    AudioService.onPlaylistExpanded(expandedPlaylist);

                    // Broadcast Expanded event
                    if (expandedPlaylist != null) {
                        final Intent i = new Intent();
                        //noinspection DuplicateStringLiteralInspection
                        i.setAction(BROADCAST_PLAYLIST_EXPANDED);
                        i.addCategory(Intent.CATEGORY_DEFAULT);

                        setCurrentPlaylist(expandedPlaylist);
                        i.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);

                        broadcastManager.sendBroadcast(i);
                    }

                    // Save if necessary
                    if (saveAfterExpanding) {
                        // savePlaylist sends its own SAVED or error broadcast, so a receiver first
                        // gets EXPANDED and then the save result.
                        savePlaylist(expandedPlaylist, filename);
                    }
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
				}

			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);

                // Saves whatever is current at this moment; if no playlist was ever loaded or
                // expanded, savePlaylist reports ERROR_SAVING.
                final Playlist playlist = getCurrentPlaylist();
                final String filename = intent.getStringExtra(EXTRA_FILENAME);

                savePlaylist(playlist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // Handled in onStartCommand
            }
		}
	}

    /**
     * The loader is stored in the field so that onStartCommand and onDestroy can mark it cancelled
     * while load runs. The result is non-null only on the FRESH path. For example, with a limit of
     * 86,400,000 ms and a file modified two days earlier, the age is 172,800,000 ms, which is over
     * the limit, so the status becomes STALE and null is returned.
     */
    private Playlist loadPlaylist(String filename, long maxPlaylistAgeMillis) {
        Playlist result = null;

        loader = new Playlist.PlaylistFile();
        if (loader != null) {
            try {
                // The time is taken before load, so the age is measured from when the request
                // started rather than from when loading finished.
                final long now = System.currentTimeMillis();
                loader.load(this, filename);

                if (!(loader.isCancelled() || loader.isFailed())) {
                    long loadedPlaylistAgeMillis = now - loader.lastModified;
                    if (maxPlaylistAgeMillis > 0L) {
                        // A negative age, meaning lastModified lies after now, also counts as
                        // stale.
                        if ((loadedPlaylistAgeMillis < 0L) || (loadedPlaylistAgeMillis > maxPlaylistAgeMillis)) {
                            setStatus(PlaylistStatus.STALE);
                        } else {
                            result = loader.read(this);
                            setStatus(PlaylistStatus.FRESH);
                            AudioService.onPlaylistLoaded(result);
                        }
                    } else {
                        result = loader.read(this);
                        setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(result);
                    }
                }
            } catch (FileNotFoundException e) {
                // FileNotFoundException is a subclass of IOException, so this catch must come
                // first to separate NOT_FOUND from other read errors.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return result;
    }

    /**
     * The save also replaces the loader field, which is why onDestroy skips cancelling the loader
     * while the status is SAVING.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        boolean failed = false;

        // A null playlist or a null or empty filename skips the write entirely and goes straight
        // to ERROR_SAVING.
        if ((playlist == null) || (filename == null) || ("".equals(filename))) {
            failed = true;
        } else {

            setStatus(PlaylistStatus.SAVING);
            // Save
            loader = new Playlist.PlaylistFile(playlist);
            if (loader != null) {
                try {
                    loader.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);

                    // Broadcast Saved event
                    final Intent i = new Intent();
                    //noinspection DuplicateStringLiteralInspection
                    i.setAction(BROADCAST_PLAYLIST_SAVED);
                    i.addCategory(Intent.CATEGORY_DEFAULT);

                    i.putExtra(EXTRA_FILENAME, filename);

                    broadcastManager.sendBroadcast(i);
                } catch (IOException e) {
                    e.printStackTrace();
                    failed = true;
                }
            }

        }
        // Both the invalid-input path and the IOException path end here, and each sends one error
        // broadcast carrying the filename.
        if (failed) {
            // Save failed
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * commit writes synchronously, so once this returns, getStatus in any component sees the new
     * value. The blocking write runs on the worker thread.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        final SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (prefs != null) {
            final SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(PREF_STATUS, status.name());
                editor.commit();
            }
        }
    }

    /**
     * Returns UNKNOWN when no status has ever been stored. A stored name that matches no constant
     * would make valueOf throw IllegalArgumentException.
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;

        final SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (prefs != null) {
            if (prefs.contains(PREF_STATUS)) {
                result = PlaylistStatus.valueOf(prefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
            }
        }

        return result;
    }

    static boolean isExpanding(ContextWrapper context) {
        return getStatus(context) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        final PlaylistStatus status = getStatus(context);
        return  ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
    }
    static boolean isSavingOrExpanding(ContextWrapper context) {
        final PlaylistStatus status = getStatus(context);
        return  ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));
    }

    /**
     * A maximum age of 0 makes loadPlaylist accept the file whatever its age.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent result = new Intent(ACTION_LOAD, null, context, Audio39377_PlaylistManager.class);
        result.putExtra(EXTRA_FILENAME, filename);
        result.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return result;
    }

    /**
     * The status sent here is whatever setStatus stored just before the call. The filename and
     * playlist id are added only when they are non-null.
     */
    private void broadcastError(String filename, String playlistId) {
        final Intent i = new Intent();
        i.setAction(BROADCAST_ERROR);
        i.addCategory(Intent.CATEGORY_DEFAULT);

        i.putExtra(EXTRA_STATUS, status.name());

        if (filename != null) {
            i.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            i.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }

        broadcastManager.sendBroadcast(i);
    }
}

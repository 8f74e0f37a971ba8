/*
 * Runs playlist work on the IntentService worker thread: loading a playlist file, building a
 * fuller playlist from string-array resources, and saving a playlist to a file. The action of each
 * queued intent picks a branch in onHandleIntent, and results go out as local broadcasts carrying
 * a status name, file name or playlist id. A static current playlist is shared across requests and
 * with callers through the static getter and setter, and it is replaced on a successful load or
 * expansion. Each status change is also committed to private shared preferences, so other
 * components can poll it through readStatus and the is... helpers. Cancel intents are intercepted
 * in onStartCommand, so they can stop work that is already running instead of waiting in the
 * queue.
 */
package com.dalvitix.dev10.englishaudiobiblecev;

import static com.dalvitix.dev10.englishaudiobiblecev.PlaylistStatus.*;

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

/**
 * Intents are handled one at a time on a single worker thread, while onStartCommand and onDestroy
 * run on the main thread, which is why the fields touched by both are volatile.
 */
public class Audio39415_PlaylistManager extends IntentService {
    /** Prefix shared by the actions and broadcasts of this service. */
    public static String getActionPrefix() {return "com.dalvitix.dev10.englishaudiobiblecev.Audio39415.PlaylistManager."; }
    /**
     * Built from the shared prefix; createLoadIntent uses ACTION_LOAD, so its intents match the
     * load branch of onHandleIntent.
     */
    private static final String ACTION_LOAD = getActionPrefix() + "action.LOAD";
    private static final String ACTION_EXPAND = getActionPrefix() + "action.EXPAND";
    private static final String ACTION_SAVE = getActionPrefix() + "action.SAVE";
    private static final String ACTION_CANCEL = getActionPrefix() + "action.CANCEL";

    private static final String BROADCAST_PREFIX = getActionPrefix() + "broadcast.";
    private static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";
    private static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";

    /**
     * Extra keys use a different prefix from the actions and broadcasts, without the Audio39415
     * segment, so receivers must use these exact keys.
     */
    private static final String EXTRA_PREFIX = "com.dalvitix.dev10.englishaudiobiblecev." + "PlaylistManager" + ".extra.";
    private static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
    private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
    private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";

    /**
     * Preferences file and key where setStatus persists the status name, so it can still be read
     * after this service instance is gone.
     */
    private static final String STATUS_PREFS = "com.dalvitix.dev10.englishaudiobiblecev.Audio39415.PlaylistManager";
    private static final String STATUS_PREFS_KEY = "STATUS";
    private static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";

    /**
     * Static so that the playlist survives between service instances, since the IntentService may
     * stop once its queue is empty.
     */
    private static Playlist currentPlaylist;

    /**
     * Holds the in-flight loader so onStartCommand and onDestroy can cancel it. It is cancelled by
     * writing its state field directly.
     */
    private volatile Playlist.PlaylistFile loader;
    private volatile Playlist.PlaylistBuilder builder;
    private volatile PlaylistStatus status = UNKNOWN;
    /**
     * Set by a cancel intent and never cleared on this instance, so requests handled later by the
     * same instance also see it.
     */
    private volatile boolean cancelled;
    private LocalBroadcastManager broadcaster;

    public Audio39415_PlaylistManager() {
        super("Audio39415_PlaylistManager");
    }

    static void setCurrentPlaylist(final Playlist playlist) {
        currentPlaylist = playlist;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    @Override
    public void onCreate(){
        super.onCreate();
        // Must be set before any onHandleIntent call, because every broadcast path sends through
        // it.
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy(){
        // A running save is left alone when status is SAVING, so that destroying the service does
        // not cut off a file write; loads and builds are cancelled.
        if (status != SAVING && loader != null && (loader.isRunning() || loader.isPending())){
            loader.state = Playlist.PlaylistFile.LoaderState.CANCELLED;
        }
        if (builder != null && (builder.isRunning() || builder.isPending())){
            builder.cancel();
        }
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            // Runs on the main thread before the intent is queued, so the flag and cancel calls
            // reach work running on the worker thread.
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (loader != null) {
                    loader.state = Playlist.PlaylistFile.LoaderState.CANCELLED;
                }
                if (builder != null) {
                    builder.cancel();
                }
                stopSelf();
            }
        }
        // The cancel intent is still queued by super; onHandleIntent then does nothing for it.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(LOADING);
                final String fname = intent.getStringExtra(EXTRA_FILENAME);
                // Defaults to one day when the extra is absent. createLoadIntent passes 0, which
                // disables the age check in loadPlaylist.
                final long maxAgeMs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
                Playlist newPlaylist = null;
                if (fname == null || "".equals(fname)) {
                    setStatus(ERROR_LOADING);
                    broadcastError(fname,null);
                } else {
                    newPlaylist = loadPlaylist(fname, maxAgeMs);
                    // Cancellation is checked before the result, so a cancelled request sends an
                    // error broadcast even if loadPlaylist returned a playlist.
                    if (cancelled || (this.loader != null && this.loader.isCancelled()) || (this.builder != null && this.builder.isCancelled())){
                        setStatus(CANCELLED_LOADING);
                        broadcastError(fname, null);
                    } else if (newPlaylist != null) {
                        handlePlaylistLoaded(newPlaylist, fname);
                    } else {
                        // The not-loaded broadcast carries whatever status loadPlaylist left, such
                        // as STALE, NOT_FOUND or ERROR_LOADING, so receivers can tell why no
                        // playlist came back.
                        final Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                        broadcastIntent.putExtra(EXTRA_FILENAME, fname);
                        broadcaster.sendBroadcast(broadcastIntent);
                    }
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(EXPANDING);
                // Works on a snapshot of the static playlist so a concurrent setCurrentPlaylist
                // cannot swap it mid-build.
                final Playlist playlist = currentPlaylist;
                String playlistId = null;
                if (playlist != null) {
                    playlistId = playlist.id;
                    int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String fname = intent.getStringExtra(EXTRA_FILENAME);
                    // Example: a null file name with the flag true gives !"".equals(null) = true,
                    // so a save is attempted and savePlaylist rejects it with ERROR_SAVING; only
                    // an empty name skips the save.
                    final boolean saveAfterExpanding = !"".equals(fname) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    final Playlist newPlaylist;
                    // Returns before any builder is created, so a cancel that arrived earlier
                    // skips the resource reads.
                    if (cancelled) {
                        newPlaylist = null;
                        setStatus(CANCELLED_EXPANDING);
                        broadcastError(null,playlist.id);
                        return;
                    } else if (playlist != null) {
                        final Resources res = getResources();
                        if (res != null) {
                            // Stored in the field, not a local, so a cancel intent or onDestroy
                            // can reach it while addTracks runs.
                            this.builder = new Playlist.PlaylistBuilder(playlist.id, playlist.name);
                            if (this.builder != null) {
                                final String[] fileNames = res.getStringArray(filesResId);
                                final String[] titles = res.getStringArray(titlesResId);
                                final String[] descriptions = res.getStringArray(descriptionsResId);
                                final String[] trackTypes = res.getStringArray(trackTypesResId);
                                    this.builder.description 		          	= playlist.description;
                                    this.builder.artwork     = playlist.artwork;
                                    this.builder.category      	= playlist.category;
                                    this.builder.description          = playlist.description;
                                    this.builder.ownerClassName = playlist.ownerClassName;
                                    // Copies the source playlist's metadata onto the builder, then
                                    // adds tracks from the four resource arrays and builds the new
                                    // playlist.
                                    newPlaylist = this.builder.addTracks(fileNames, titles, descriptions, trackTypes).build();
                            } else {
                                newPlaylist = null;
                            }
                        } else {
                            newPlaylist = null;
                        }
                    } else {
                        newPlaylist = null;
                    }
                    // Builder cancellation wins over a built result, matching the load branch.
                    if (this.builder != null && this.builder.isCancelled()){
                        setStatus(CANCELLED_EXPANDING);
                        broadcastError(null,playlistId);
                    } else if (newPlaylist != null) {
                        // The order is fixed: status EXPANDED, then AudioService is notified, then
                        // the static playlist is replaced and broadcast, then the optional save
                        // moves status on to SAVING and SAVED or ERROR_SAVING.
                        setStatus(EXPANDED);
                        // Receives the expanded playlist.
                        AudioService.onPlaylistExpanded(newPlaylist);
                        handlePlaylistExpanded(newPlaylist);
                        if (saveAfterExpanding) {
                            savePlaylist(newPlaylist, fname);
                        }
                    } else {
                        setStatus(ERROR_EXPANDING);
                        broadcastError(null,playlistId);
                    }
                } else {
                    setStatus(ERROR_EXPANDING);
                    broadcastError(null,playlistId);
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(SAVING);
                // Saves the current static playlist; if none is set, savePlaylist reports
                // ERROR_SAVING.
                final Playlist playlist = currentPlaylist;
                final String fname = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(playlist, fname);
            } else if (ACTION_CANCEL.equals(action)) {
                // cancelling is handled in onStartCommand
            }
        }
    }

    /**
     * Returns null for stale, failed, cancelled or missing files, leaving the reason in status.
     * The time is read before load, so load time is not counted as age. Example: max age
     * 86,400,000 and lastModified one hour earlier give age 3,600,000, which is FRESH. A
     * lastModified in the future gives a negative age and STALE. A max age of 0 or less accepts
     * any age.
     */
    private Playlist loadPlaylist(final String filename, final long maxAgeMilliSecs) {
        Playlist loadedPlaylist = null;
        loader = new Playlist.PlaylistFile();
        if (loader != null) {
            try {
                final long now = System.currentTimeMillis();
                loader.load(this, filename);
                if ( ! loader.isCancelled() && ! loader.isFailed()) {
                    final long loadTime = loader.lastModified;
                    final long age = now - loadTime;
                    if (maxAgeMilliSecs <= 0
                            || (age >= 0 && age <= maxAgeMilliSecs)) {
                        loadedPlaylist = loader.read(this);
                        setStatus(FRESH);
                        AudioService.onPlaylistLoaded(loadedPlaylist);
                    } else {
                        setStatus(STALE);
                    }
                } else if (loader.isFailed()) {
                    setStatus(ERROR_LOADING);
                }
            } catch (final FileNotFoundException fex) {
                setStatus(NOT_FOUND);
            } catch (final IOException iox) {
                iox.printStackTrace();
                setStatus(ERROR_LOADING);
            }
        }
        return loadedPlaylist;
    }

    /**
     * Rejects a null playlist or a null or empty name. Otherwise it replaces the loader field with
     * a save-side file object, which onDestroy leaves running while status is SAVING.
     */
    private void savePlaylist(final Playlist playlist, final String filename) {
        if (playlist == null || filename == null || "".equals(filename)){
            setStatus(ERROR_SAVING);
            broadcastError(filename, null);
        } else {
            setStatus(SAVING);
            loader = new Playlist.PlaylistFile(playlist);
            if (loader != null) {
                try {
                    loader.save(this, filename);
                    setStatus(SAVED);
                    final Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                    broadcaster.sendBroadcast(broadcastIntent);
                } catch (final IOException iox) {
                    iox.printStackTrace();
                    setStatus(ERROR_SAVING);
                    broadcastError(filename, null);
                }
            }
        }
    }

    /**
     * currentPlaylist is set before the broadcast, so a receiver calling getCurrentPlaylist
     * already gets the new playlist.
     */
    private void handlePlaylistLoaded(final Playlist newPlaylist, final String fname) {
        if (newPlaylist != null) {
            final Intent broadcastIntent = new Intent();
            broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
            currentPlaylist = newPlaylist;
            broadcastIntent.putExtra(EXTRA_FILENAME, fname);
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
            broadcaster.sendBroadcast(broadcastIntent);
        }
    }

    private void handlePlaylistExpanded(final Playlist newPlaylist) {
        if (newPlaylist != null) {
            final Intent broadcastIntent = new Intent();
            broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
            currentPlaylist = newPlaylist;
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
            broadcaster.sendBroadcast(broadcastIntent);
        }
    }

    /**
     * The volatile field and the preferences are updated together. commit writes synchronously, so
     * readStatus on another thread sees the new value once this returns.
     */
    private void setStatus(final PlaylistStatus newStatus) {
        status = newStatus;
        final SharedPreferences prefs = getSharedPreferences(STATUS_PREFS, MODE_PRIVATE);
        if (prefs != null) {
            final SharedPreferences.Editor ed = prefs.edit();
            if (ed != null) {
                ed.putString(STATUS_PREFS_KEY, newStatus.name());
                ed.commit();
            }
        }
    }

    /**
     * Returns UNKNOWN when no status has been stored yet. valueOf accepts only enum names, which
     * setStatus always writes.
     */
    static PlaylistStatus readStatus(final ContextWrapper ctx) {
        PlaylistStatus stat = UNKNOWN;
        final SharedPreferences prefs = ctx.getSharedPreferences(STATUS_PREFS, MODE_PRIVATE);
        if (prefs != null) {
            if (prefs.contains(STATUS_PREFS_KEY)) {
                stat = PlaylistStatus.valueOf(prefs.getString(STATUS_PREFS_KEY, UNKNOWN.name()));
            }
        }
        return stat;
    }

    /**
     * These helpers read the persisted status, not the field, so they work from any context
     * without a bound service instance.
     */
    static boolean isExpanding(final ContextWrapper ctx) {
        PlaylistStatus stat = readStatus(ctx);
        return stat == EXPANDING;
    }

    static boolean isLoadingOrExpanding(final ContextWrapper ctx) {
        PlaylistStatus stat = readStatus(ctx);
        return stat == LOADING || stat == EXPANDING;
    }

    static boolean isSavingOrExpanding(final ContextWrapper ctx) {
        PlaylistStatus stat = readStatus(ctx);
        return stat == SAVING || stat == EXPANDING;
    }

    /**
     * Passes a max age of 0, so the loaded file is accepted however old it is.
     */
    static Intent createLoadIntent(final Context context, final String filename) {
        final Intent intent = new Intent(ACTION_LOAD,null, context, Audio39415_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Reads status from the field at send time, so callers set the status first. The file name and
     * playlist id extras are left out when null.
     */
    private void broadcastError(final String fname, final String playlistId){
        final Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
        if (fname != null){
            broadcastIntent.putExtra(EXTRA_FILENAME, fname);
        }
        if (playlistId != null){
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcaster.sendBroadcast(broadcastIntent);
    }
}

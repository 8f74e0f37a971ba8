/*
 * Runs playlist jobs (load from a file, expand into full tracks from string-array resources, save
 * to a file) one at a time on the IntentService worker thread, and reports each outcome as a local
 * broadcast. The last loaded or expanded playlist is kept in a static field, so it outlives any
 * one service instance and later EXPAND and SAVE requests work on it. Each status change is stored
 * in a private SharedPreferences file, and static helpers read it back for callers that have no
 * reference to the service. A cancel request arrives on the main thread through onStartCommand and
 * sets volatile flags on the active loader or expander, which the worker checks after each step.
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

/**
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Audio39404_PlaylistManager extends IntentService {

    // Various actions this IntentService can be instructed to do
    public static final String ACTION_CANCEL = getActionPrefix() + "action.CANCEL";
    /**
     * onHandleIntent dispatches on these actions, while ACTION_CANCEL is acted on in
     * onStartCommand before the intent is queued.
     */
    private static final String ACTION_LOAD = getActionPrefix() + "action.LOAD";
    private static final String ACTION_EXPAND = getActionPrefix() + "action.EXPAND";
    private static final String ACTION_SAVE = getActionPrefix() + "action.SAVE";

    // Extra data keys for an Intent sent to this IntentService
    private static final String EXTRA_FILENAME = "com.dalvitix.dev10.englishaudiobiblecev.PlaylistManager.extra.FILENAME";
    /**
     * Age limit in milliseconds for a loaded file: a missing extra means one day, and zero or less
     * turns the age check off.
     */
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.dalvitix.dev10.englishaudiobiblecev.PlaylistManager.extra.MAX_AGE_MILLISECS";
    /**
     * Resource IDs of the four string arrays that EXPAND hands to the builder; a missing extra
     * comes through as 0.
     */
    private static final String EXTRA_FILES_RES_ID = "com.dalvitix.dev10.englishaudiobiblecev.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.dalvitix.dev10.englishaudiobiblecev.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.dalvitix.dev10.englishaudiobiblecev.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.dalvitix.dev10.englishaudiobiblecev.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    /**
     * Honoured only when the EXPAND intent also carries a non-empty filename.
     */
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.dalvitix.dev10.englishaudiobiblecev.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    // SharedPreferences Keys for storing & retrieving status
    private static final String STATUS = "STATUS";

    // Keys for Intents that this service broadcasts
    public static final String BROADCAST_ERROR = getActionPrefix() + "broadcast.ERROR";
    /**
     * Sent through LocalBroadcastManager, so only receivers in this process get them.
     */
    public static final String BROADCAST_PLAYLIST_LOADED = getActionPrefix() + "broadcast.PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_PLAYLIST_EXPANDED = getActionPrefix() + "broadcast.PLAYLIST_EXPANDED";
    public static final String BROADCAST_PLAYLIST_SAVED = getActionPrefix() + "broadcast.PLAYLIST_SAVED";
    /**
     * EXTRA_STATUS holds a PlaylistStatus constant name taken from mStatus when the broadcast is
     * built.
     */
    private static final String EXTRA_STATUS = "com.dalvitix.dev10.englishaudiobiblecev.PlaylistManager.extra.STATUS";
    private static final String EXTRA_PLAYLIST_ID = "com.dalvitix.dev10.englishaudiobiblecev.PlaylistManager.extra.PLAYLIST_ID";

    /**
     * Set in onCreate, which the framework runs before any intent is handled, so every broadcast
     * helper can use it.
     */
    private LocalBroadcastManager mBroadcastManager;

    /**
     * Written on the main thread by a cancel request and read on the worker thread; volatile makes
     * the write visible there.
     */
    private volatile boolean mCancelled = false;

    /**
     * Static, so a playlist loaded by one service instance is still the source for an EXPAND or
     * SAVE handled by a later instance.
     */
    private static Playlist mCurrentPlaylist;
    /**
     * Mirrors the last value passed to setStatus; broadcasts read it, and onDestroy reads it to
     * spot a save in progress.
     */
    private volatile PlaylistStatus mStatus = PlaylistStatus.UNKNOWN;

    /**
     * Replaced by each load or save, and reached from the main thread by onStartCommand and
     * onDestroy, hence volatile.
     */
    private volatile Playlist.PlaylistFile mPlaylistLoader;
    private volatile Playlist.PlaylistBuilder mPlaylistExpander;

    /**
     * The name passed to the superclass names the worker thread.
     */
    public Audio39404_PlaylistManager() {
        super("Audio39404_PlaylistManager");
    }

    /**
     * Lets other components install or read the shared playlist that EXPAND and SAVE operate on.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        mCurrentPlaylist = playlist;
    }

    static Playlist getCurrentPlaylist() {
        return mCurrentPlaylist;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        mBroadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // savePlaylist also stores its writer in mPlaylistLoader, so while SAVING the loader is
        // left alone and the file write can finish.
        if (mStatus != PlaylistStatus.SAVING) {
            if (mPlaylistLoader != null) {
                if (mPlaylistLoader.isRunning() || mPlaylistLoader.isPending()) {
                    mPlaylistLoader.state = Playlist.PlaylistFile.LoaderState.CANCELLED;
                }
            }
        }

        // An unfinished expansion is always cancelled when the service is destroyed.
        if (mPlaylistExpander != null) {
            if (mPlaylistExpander.isPending() || mPlaylistExpander.isRunning()) {
                mPlaylistExpander.cancel();
            }
        }
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            // Handled here and not in onHandleIntent because queued intents run one by one, so a
            // cancel would otherwise wait for the job it means to stop. The intent still goes to
            // super and is queued, but no branch in onHandleIntent matches it.
            if (ACTION_CANCEL.equals(action)) {
                mCancelled = true;
                if (mPlaylistLoader != null) {
                    mPlaylistLoader.state = Playlist.PlaylistFile.LoaderState.CANCELLED;
                }
                if (mPlaylistExpander != null) {
                    mPlaylistExpander.cancel();
                }
                // Stopping leads to onDestroy, which cancels any loader or expander still pending
                // or running.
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
                // createLoadIntent sends 0, which loads the file whatever its age; other senders
                // get a one-day default when the extra is missing.
                final long maxAgeInMs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);

                Playlist playlist = null;

                // A null or empty name skips loading; broadcastError omits a null filename but
                // does include an empty one.
                if (filename != null && !"".equals(filename)) {
                    playlist = loadPlaylist(filename, maxAgeInMs);
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                // Checked after loading because a cancel can arrive on the main thread while load
                // or read is running.
                if (!mCancelled && (mPlaylistLoader == null || !mPlaylistLoader.isCancelled())
                        && (mPlaylistExpander == null || !mPlaylistExpander.isCancelled())) {

                    // A null playlist covers STALE, NOT_FOUND, ERROR_LOADING and a failed loader,
                    // which leaves the status at LOADING; EXTRA_STATUS tells receivers which one.
                    if (playlist != null) {
                        final Intent intentToBroadcast = new Intent();
                        intentToBroadcast.setAction(BROADCAST_PLAYLIST_LOADED);
                        intentToBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        // Only a successful load replaces the shared playlist, so failed loads
                        // keep the previous one.
                        mCurrentPlaylist = playlist;
                        intentToBroadcast.putExtra(EXTRA_FILENAME, filename);
                        intentToBroadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        mBroadcastManager.sendBroadcast(intentToBroadcast);
                    } else {
                        final Intent intentToBroadcast = new Intent();
                        intentToBroadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        intentToBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        intentToBroadcast.putExtra(EXTRA_STATUS, mStatus.name());
                        intentToBroadcast.putExtra(EXTRA_FILENAME, filename);
                        mBroadcastManager.sendBroadcast(intentToBroadcast);
                    }
                } else {
                    // The status is set before broadcastError because the broadcast copies
                    // mStatus.
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                }

            //////////////////////////////////////////////////////////////////////////////
            // ACTION_EXPAND
            //////////////////////////////////////////////////////////////////////////////
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);

                // Taken into a local so a concurrent setCurrentPlaylist cannot swap the source
                // halfway through.
                final Playlist source = mCurrentPlaylist;
                if (source != null) {
                    final String id = source.id;
                    final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // A null filename passes this test, since "".equals(null) is false; with the
                    // flag set, savePlaylist then rejects it and broadcasts ERROR_SAVING after
                    // EXPANDED.
                    final boolean shouldSave = !"".equals(filename)
                            && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    Playlist expanded = null;

                    // A cancel that came in before this point stops the job before any builder or
                    // resource is touched.
                    if (mCancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, source.id);
                        return;
                    } else {
                        final Resources res = getResources();
                        if (res != null) {
                            // The builder gets the source's id and name, and the other metadata is
                            // copied below before build so the expanded playlist keeps it.
                            mPlaylistExpander = new Playlist.PlaylistBuilder(source.id, source.name);
                            if (mPlaylistExpander != null) {
                                String[] files = res.getStringArray(filesResId);
                                String[] titles = res.getStringArray(titlesResId);
                                String[] descriptions = res.getStringArray(descriptionsResId);
                                String[] trackTypes = res.getStringArray(trackTypesResId);
                                mPlaylistExpander.description = source.description;
                                mPlaylistExpander.author = source.author;
                                mPlaylistExpander.category = source.category;
                                mPlaylistExpander.artwork = source.artwork;
                                mPlaylistExpander.ownerClassName = source.ownerClassName;
                                expanded = mPlaylistExpander.addTracks(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }
                    // Cancellation is checked first, so a result built by a cancelled builder is
                    // reported as cancelled and not as expanded.
                    if (mPlaylistExpander != null && mPlaylistExpander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, id);
                    } else if (expanded != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // The audio service gets the expanded playlist, and mCurrentPlaylist below
                        // becomes the expanded one too.
                        AudioService.onPlaylistExpanded(expanded);

                        final Intent intentToBroadcast = new Intent();
                        intentToBroadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
                        intentToBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        mCurrentPlaylist = expanded;
                        intentToBroadcast.putExtra(EXTRA_PLAYLIST_ID, expanded.id);
                        mBroadcastManager.sendBroadcast(intentToBroadcast);

                        // Saving follows the EXPANDED broadcast and moves the status on to SAVING
                        // and then SAVED or ERROR_SAVING.
                        if (shouldSave) {
                            savePlaylist(expanded, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, id);
                    }
                } else {
                    // With no current playlist there is no id to report, so the error carries
                    // neither filename nor id.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }

            //////////////////////////////////////////////////////////////////////////////
            // ACTION_SAVE
            //////////////////////////////////////////////////////////////////////////////
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);

                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Saves whatever playlist is current; a null playlist or filename gives
                // ERROR_SAVING.
                savePlaylist(mCurrentPlaylist, filename);
            }
        }
    }

    /**
     * Returns the parsed playlist only when the file loads, is not cancelled or failed, and is
     * fresh enough; otherwise it returns null and the cause is left in the status.
     */
    private Playlist loadPlaylist(final String filename, final long maxAgeInMs) {
        Playlist playlist = null;
        mPlaylistLoader = new Playlist.PlaylistFile();
        if (mPlaylistLoader != null) {
            try {
                // The time is taken before load, so the age is measured from when the request
                // began.
                long now = System.currentTimeMillis();
                mPlaylistLoader.load(this, filename);
                // On cancel or failure no status is set here and the caller tells the two cases
                // apart by checking isCancelled.
                if (!mPlaylistLoader.isCancelled() && !mPlaylistLoader.isFailed()) {
                    // Example: with a one-day limit (86,400,000 ms), a file changed two days ago
                    // gives an age of 172,800,000, so it is STALE and null is returned. A
                    // modification time after now makes the age negative, which is also STALE
                    // unless the limit is zero or less.
                    long fileAge = now - mPlaylistLoader.lastModified;
                    if (maxAgeInMs <= 0 || (fileAge >= 0 && fileAge <= maxAgeInMs)) {
                        playlist = mPlaylistLoader.read(this);
                        // FRESH is set only after read returns, so AudioService is told only about
                        // playlists that were parsed.
                        setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(playlist);
                    } else {
                        // This case represents an old file.
                        setStatus(PlaylistStatus.STALE);
                    }
                }
            } catch (FileNotFoundException e) {
                // Caught before IOException because FileNotFoundException is its subclass.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Reuses the mPlaylistLoader field for the writer, which is why onDestroy checks for SAVING
     * before cancelling the loader.
     */
    private void savePlaylist(final Playlist playlist, final String filename) {
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            mPlaylistLoader = new Playlist.PlaylistFile(playlist);

            if (mPlaylistLoader == null) {
                return;
            }

            try {
                mPlaylistLoader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                final Intent intentToBroadcast = new Intent();
                intentToBroadcast.setAction(BROADCAST_PLAYLIST_SAVED);
                intentToBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
                intentToBroadcast.putExtra(EXTRA_FILENAME, filename);
                mBroadcastManager.sendBroadcast(intentToBroadcast);
                // Returning here skips the shared error tail, which runs for bad arguments and for
                // an IOException.
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
        return;
    }

    /**
     * commit writes at once, before returning, so getStatus calls that follow see the new value;
     * this runs on the worker thread in onHandleIntent.
     */
    private void setStatus(PlaylistStatus status) {
        mStatus = status;
        final SharedPreferences prefs = getSharedPreferences("com.dalvitix.dev10.englishaudiobiblecev.Audio39404.PlaylistManager", MODE_PRIVATE);
        if (prefs != null) {
            final SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(STATUS, status.name());
                editor.commit();
            }
        }
    }

    /**
     * Returns UNKNOWN when nothing has been stored; the preference file name must match the one in
     * setStatus, and the stored string must name a PlaylistStatus constant.
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences("com.dalvitix.dev10.englishaudiobiblecev.Audio39404.PlaylistManager", ContextWrapper.MODE_PRIVATE);
        if (prefs != null) {
            if (prefs.contains(STATUS)) {
                status = PlaylistStatus.valueOf(prefs.getString(STATUS, PlaylistStatus.UNKNOWN.name()));
            }
        }
        return status;
    }

    /**
     * Reads the stored status and not a live service, so any component with a context can ask
     * without binding.
     */
    static boolean isExpanding(ContextWrapper context) {
        return getStatus(context) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * Sets the age limit to 0, so the file is loaded however old it is.
     */
    static Intent createLoadIntent(Context context, final String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio39404_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Copies mStatus into the broadcast, so callers must call setStatus first; null arguments are
     * left out of the extras.
     */
    private void broadcastError(final String filename, final String id) {
        final Intent intentToBroadcast = new Intent();
        intentToBroadcast.setAction(BROADCAST_ERROR);
        intentToBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
        intentToBroadcast.putExtra(EXTRA_STATUS, mStatus.name());
        if (filename != null) {
            intentToBroadcast.putExtra(EXTRA_FILENAME, filename);
        }
        if (id != null) {
            intentToBroadcast.putExtra(EXTRA_PLAYLIST_ID, id);
        }
        mBroadcastManager.sendBroadcast(intentToBroadcast);
    }

    /**
     * A static method, so the static action and broadcast constants above can call it in their
     * initializers.
     */
    public static String getActionPrefix() {
        return "com.dalvitix.dev10.englishaudiobiblecev.Audio39404.PlaylistManager.";
    }
}

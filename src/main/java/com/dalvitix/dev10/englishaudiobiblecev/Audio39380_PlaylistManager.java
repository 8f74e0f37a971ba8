/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread.
 * The result is shared through the static sharedPlaylist, and each outcome is announced with a
 * local broadcast whose action starts with getActionPrefix(). Every status change goes through
 * setStatus, which keeps it in a volatile field and also writes its name to shared preferences, so
 * other components can poll it with readStatus and the isXxx helpers. CANCEL is intercepted on the
 * main thread in onStartCommand and flags the running loader or builder, which the worker checks
 * after each step. EXPAND and SAVE start from sharedPlaylist, so a LOAD or setSharedPlaylist must
 * come first.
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

public class Audio39380_PlaylistManager extends IntentService {
    /**
     * Prefix of every broadcast action this class sends; readStatus also drops its trailing dot to
     * get the preferences file name that setStatus writes.
     */
    public static String getActionPrefix() {
        return "com.dalvitix.dev10.englishaudiobiblecev.Audio39380.PlaylistManager.";
    }

    private static final String ACTION_LOAD = "com.dalvitix.dev10.englishaudiobiblecev.Audio39380.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND = "com.dalvitix.dev10.englishaudiobiblecev.Audio39380.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE = "com.dalvitix.dev10.englishaudiobiblecev.Audio39380.PlaylistManager.action.SAVE";
    private static final String ACTION_CANCEL = "com.dalvitix.dev10.englishaudiobiblecev.Audio39380.PlaylistManager.action.CANCEL";

    private static final String EXTRA_FILENAME = "com.dalvitix.dev10.englishaudiobiblecev.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.dalvitix.dev10.englishaudiobiblecev.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_STATUS = "com.dalvitix.dev10.englishaudiobiblecev.PlaylistManager.extra.STATUS";
    private static final String EXTRA_PLAYLIST_ID = "com.dalvitix.dev10.englishaudiobiblecev.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_FILES_RES_ID = "com.dalvitix.dev10.englishaudiobiblecev.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.dalvitix.dev10.englishaudiobiblecev.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.dalvitix.dev10.englishaudiobiblecev.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.dalvitix.dev10.englishaudiobiblecev.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.dalvitix.dev10.englishaudiobiblecev.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /**
     * These fields are volatile because onStartCommand and onDestroy read or change them on the
     * main thread while onHandleIntent writes them on the worker thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private volatile Playlist.PlaylistFile cacheStore;
    private volatile Playlist.PlaylistBuilder expander;
    /**
     * Set only by a CANCEL intent and cleared nowhere in this class, so any LOAD or EXPAND later
     * handled by the same instance reports cancellation.
     */
    private volatile boolean cancelled;
    /**
     * Static, so it outlives one service instance; it holds the last loaded or expanded playlist,
     * which EXPAND and SAVE read.
     */
    private static Playlist sharedPlaylist;
    private LocalBroadcastManager broadcastManager;

    static void setSharedPlaylist(Playlist playlist) {
        sharedPlaylist = playlist;
    }

    static Playlist getSharedPlaylist() {
        return sharedPlaylist;
    }

    public Audio39380_PlaylistManager() {
        super("Audio39380_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Only a load is cancelled here: while status is SAVING the store is left untouched, so
        // the write carries on.
        if (status != PlaylistStatus.SAVING) {
            if (cacheStore != null) {
                if (cacheStore.isRunning() || cacheStore.isPending()) {
                    cacheStore.state = Playlist.PlaylistFile.LoaderState.CANCELLED;
                }
            }
        }

        if (expander != null) {
            if (expander.isPending() || expander.isRunning()) {
                expander.cancel();
            }
        }

        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            // Handled here rather than in onHandleIntent because IntentService queues intents and
            // runs them one by one, so a queued cancel would only be seen after the work it is
            // meant to stop.
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;

                if (cacheStore != null) {
                    cacheStore.state = Playlist.PlaylistFile.LoaderState.CANCELLED;
                }

                if (expander != null) {
                    expander.cancel();
                }

                stopSelf();
            }
        }

        // The CANCEL intent is still queued by super and reaches onHandleIntent, which does
        // nothing with it.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(final Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);

                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // The default is one day: 1000 * 60 * 60 * 24 = 86,400,000 ms. createLoadIntent
                // passes 0, which turns the age check off.
                final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 1000 * 60 * 60 * 24);

                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    final Playlist playlist = loadPlaylist(filename, maxAgeMillis);

                    // Cancellation is checked before the null result, so a cancelled load reports
                    // CANCELLED_LOADING through an ERROR broadcast rather than
                    // PLAYLIST_NOT_LOADED.
                    if (cancelled ||
                            (cacheStore != null && cacheStore.isCancelled()) ||
                            (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (playlist == null) {
                        Intent notLoadedIntent;
                        notLoadedIntent = new Intent();
                        notLoadedIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED");
                        notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        notLoadedIntent.putExtra(EXTRA_STATUS, status.name());
                        notLoadedIntent.putExtra(EXTRA_FILENAME, filename);
                        broadcastManager.sendBroadcast(notLoadedIntent);
                    } else if (playlist != null) {
                        Intent loadedIntent;
                        loadedIntent = new Intent();
                        loadedIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_LOADED");
                        loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // Stored before the broadcast goes out, so receivers calling
                        // getSharedPlaylist see the new playlist.
                        sharedPlaylist = playlist;
                        loadedIntent.putExtra(EXTRA_FILENAME, filename);
                        loadedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        broadcastManager.sendBroadcast(loadedIntent);
                    }
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);

                final Playlist originalPlaylist = sharedPlaylist;

                if (originalPlaylist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                } else {
                    final String originalPlaylistId = originalPlaylist.id;

                    // Callers must supply all four array ids; they are passed to getStringArray
                    // below without any check.
                    final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // A null filename passes this test and then makes savePlaylist report
                    // ERROR_SAVING; an empty filename skips the save without any broadcast.
                    final boolean saveAfterExpanding = !"".equals(filename)
                            && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                    Playlist expandedPlaylist = null;
                    // A cancel seen before this request starts stops it before any builder is
                    // created.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, originalPlaylist.id);
                        return;
                    } else {
                        if (originalPlaylist != null) {
                            final Resources res = getResources();
                            if (res != null) {
                                // Assigned to the field before tracks are added, so a CANCEL
                                // arriving through onStartCommand can reach the builder while it
                                // works.
                                expander = new Playlist.PlaylistBuilder(originalPlaylist.id, originalPlaylist.name);

                                if (expander != null) {
                                    final String[] files = res.getStringArray(filesResId);
                                    final String[] titles = res.getStringArray(titlesResId);
                                    final String[] descriptions = res.getStringArray(descriptionsResId);
                                    final String[] trackTypes = res.getStringArray(trackTypesResId);

                                    // The expanded playlist keeps the original id, name and
                                    // descriptive fields; only the tracks come from the resource
                                    // arrays.
                                    expander.description = originalPlaylist.description;
                                    expander.copyright = originalPlaylist.copyright;
                                    expander.author = originalPlaylist.author;
                                    expander.language = originalPlaylist.language;
                                    expander.ownerClassName = originalPlaylist.ownerClassName;
                                    expandedPlaylist = expander
                                            .addTracks(files, titles, descriptions, trackTypes)
                                            .build();
                                }
                            }
                        }
                    }

                    // Cancellation wins even when build() returned a playlist.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, originalPlaylistId);
                    } else if (expandedPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);

                        // Receives the expanded playlist.
                        AudioService.onPlaylistExpanded(expandedPlaylist);

                        if (expandedPlaylist != null) {
                            Intent expandedIntent;
                            expandedIntent = new Intent();
                            expandedIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_EXPANDED");
                            expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            sharedPlaylist = expandedPlaylist;
                            expandedIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                            broadcastManager.sendBroadcast(expandedIntent);
                        }

                        // The save runs after the EXPANDED broadcast, and savePlaylist moves the
                        // status on to SAVING and then SAVED or ERROR_SAVING.
                        if (saveAfterExpanding) {
                            savePlaylist(expandedPlaylist, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, originalPlaylistId);
                    }
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);

                // Saves whatever sharedPlaylist holds at this moment; if it is null, savePlaylist
                // reports ERROR_SAVING.
                final Playlist playlist = sharedPlaylist;
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(playlist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // cancelling is handled in onStartCommand
            }
        }
    }

    /**
     * Returns a playlist only when the load was neither cancelled nor failed and the file is young
     * enough; otherwise it returns null with the status saying why. Example: with max 86,400,000
     * and lastModified 3,600,000 ms before timestamp, age is 3,600,000 and the result is FRESH;
     * with an age of 90,000,000 it is STALE.
     */
    private Playlist loadPlaylist(final String filename, final long maxAgeMillis) {
        Playlist playlist = null;
        // Kept in the field so that CANCEL or onDestroy can mark it cancelled while load runs.
        cacheStore = new Playlist.PlaylistFile();

        if (cacheStore != null) {
            try {
                // Taken before load, so time spent loading is not added to the file's age.
                final long timestamp = System.currentTimeMillis();
                cacheStore.load(this, filename);

                if (cacheStore.isCancelled() || cacheStore.isFailed()) {
                    // nothing to return
                    if (cacheStore.isFailed()) {
                        setStatus(PlaylistStatus.ERROR_LOADING);
                    }
                } else {
                    final long age = timestamp - cacheStore.lastModified;

                    // A negative age, from a lastModified later than the clock, counts as stale
                    // unless maxAgeMillis is 0 or less.
                    if (maxAgeMillis <= 0 || (age >= 0 && age <= maxAgeMillis)) {
                        playlist = cacheStore.read(this);
                        setStatus(PlaylistStatus.FRESH);

                        // AudioService is told only about fresh reads, after status is already
                        // FRESH.
                        AudioService.onPlaylistLoaded(playlist);
                    } else {
                        setStatus(PlaylistStatus.STALE);
                    }
                }
            } catch (final FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (final IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }

    /**
     * Validates the input, writes through a new PlaylistFile wrapping the playlist, then
     * broadcasts PLAYLIST_SAVED or ERROR. Replacing cacheStore also means onDestroy, which leaves
     * the store alone while status is SAVING, does not cancel this write.
     */
    private void savePlaylist(final Playlist playlist, final String filename) {
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        } else {
            setStatus(PlaylistStatus.SAVING);

            cacheStore = new Playlist.PlaylistFile(playlist);

            if (cacheStore == null) {
                return;
            }

            try {
                cacheStore.save(this, filename);

                setStatus(PlaylistStatus.SAVED);
                Intent savedIntent;
                savedIntent = new Intent();
                savedIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_SAVED");
                savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                savedIntent.putExtra(EXTRA_FILENAME, filename);
                broadcastManager.sendBroadcast(savedIntent);
            } catch (final IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_SAVING);
                broadcastError(filename, null);
            }
        }
    }

    /**
     * commit() writes synchronously, so the stored status is already on disk before the caller
     * broadcasts or goes on to its next step.
     */
    private void setStatus(final PlaylistStatus status) {
        this.status = status;

        final SharedPreferences prefs = getSharedPreferences("com.dalvitix.dev10.englishaudiobiblecev.Audio39380.PlaylistManager", Context.MODE_PRIVATE);
        if (prefs != null) {
            final SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("STATUS", status.name());
                editor.commit();
            }
        }
    }

    /**
     * Returns UNKNOWN when no status has been stored yet. The file name is the action prefix
     * without its dot, "com.dalvitix.dev10.englishaudiobiblecev.Audio39380.PlaylistManager", which
     * is the same name setStatus uses.
     */
    static PlaylistStatus readStatus(final ContextWrapper context) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;

        final SharedPreferences prefs = context.getSharedPreferences(getActionPrefix().substring(0, getActionPrefix().length() - 1), Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains("STATUS")) {
            result = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }

        return result;
    }

    static boolean isExpanding(final ContextWrapper context) {
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(final ContextWrapper context) {
        final PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.LOADING
                || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(final ContextWrapper context) {
        final PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.SAVING
                || status == PlaylistStatus.EXPANDING;
    }

    static Intent createLoadIntent(final Context context,
                                   final String filename) {
        Intent intent;
        intent = new Intent(ACTION_LOAD, null, context, Audio39380_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // A max age of 0 disables the staleness check, so any existing file is read as FRESH.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0l);
        return intent;
    }

    /**
     * Always carries the current status; filename and playlist id are added only when non-null, so
     * receivers must allow for either to be absent.
     */
    private void broadcastError(final String filename, final String playlistId) {
        Intent errorIntent;
        errorIntent = new Intent();
        errorIntent.setAction(getActionPrefix() + "broadcast.ERROR");
        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
        errorIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            errorIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            errorIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(errorIntent);
    }
}

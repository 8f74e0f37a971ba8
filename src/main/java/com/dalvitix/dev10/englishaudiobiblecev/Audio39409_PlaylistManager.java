/*
 * Runs playlist jobs on a background worker: it loads a playlist from a file, expands the current
 * playlist with tracks taken from string-array resources, and saves a playlist to a file. Each job
 * is chosen by the intent action and reports its outcome as a local broadcast. The last loaded or
 * expanded playlist is kept in a static field that later expand and save jobs read. Every status
 * change is also written to shared preferences, so other components can query progress through the
 * static helpers without binding to the service. A cancel intent is seen on the main thread and
 * flags the running loader or builder while a job is still in progress.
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

public class Audio39409_PlaylistManager extends IntentService {
    /**
     * Static, so it is shared by all service instances and any caller of setCurrentPlaylist. A
     * successful load or expand replaces it, and expand and save read it as their input.
     */
    private static Playlist currentPlaylist = null;
    /**
     * Volatile because onStartCommand and onDestroy run on the main thread and change this
     * object's state while onHandleIntent uses it on the worker thread.
     */
    private volatile Playlist.PlaylistFile playlistFile;
    private volatile Playlist.PlaylistBuilder playlistBuilder;
    /**
     * Set only by a cancel intent. The expand job checks it before it builds anything, and the
     * load job checks it after loading.
     */
    private volatile boolean cancelled;
    private LocalBroadcastManager broadcastManager;
    /**
     * Holds the latest status in memory so broadcasts can include its name. setStatus keeps the
     * shared-preferences copy in step with it.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    public Audio39409_PlaylistManager() {
        super("Audio39409_PlaylistManager");
    }

    static void setCurrentPlaylist(Playlist p) {
        currentPlaylist = p;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A loader that is still pending or running is marked cancelled unless the current status
        // is SAVING. The builder below is cancelled whatever the status is.
        if (status != PlaylistStatus.SAVING) {
            // A save in progress is left to finish.
            if (playlistFile != null)
                if (playlistFile.isPending() || playlistFile.isRunning())
                    playlistFile.state = Playlist.PlaylistFile.LoaderState.CANCELLED;
        }

        if (playlistBuilder != null)
            if (playlistBuilder.isPending() || playlistBuilder.isRunning())
                playlistBuilder.cancel();

        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            // Cancellation happens here and not in onHandleIntent, because onStartCommand runs on
            // the main thread as soon as the intent arrives. Queued intents are handled one at a
            // time, so a cancel waiting in that queue could not reach the job that is running.
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (playlistFile != null)
                    playlistFile.state = Playlist.PlaylistFile.LoaderState.CANCELLED;
                if (playlistBuilder != null)
                    playlistBuilder.cancel();
                stopSelf();
            }
        }
        // The cancel intent is still passed on and queued. When it reaches onHandleIntent, the
        // empty CANCEL branch ignores it.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            Playlist p;
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // If the extra is missing, the age limit defaults to one day. loadIntent always
                // sends 0, and loadPlaylist treats 0 as no age limit.
                final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
                if (filename == null || "".equals(filename)) {
                    // ERROR: Invalid method parameter: filename
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    p = loadPlaylist(filename, maxAgeMillis);
                    // Cancellation is checked before the result, so a playlist read just before a
                    // cancel is dropped and an error broadcast is sent instead.
                    if (cancelled || (playlistFile != null && playlistFile.isCancelled()) ||
                            (playlistBuilder != null && playlistBuilder.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (p != null) {
                        if (p != null) {
                            Intent i = new Intent();
                            i.setAction(BROADCAST_PLAYLIST_LOADED);
                            i.addCategory(Intent.CATEGORY_DEFAULT);
                            // The static playlist is replaced before the broadcast goes out, so a
                            // receiver calling getCurrentPlaylist sees the new playlist.
                            currentPlaylist = p;
                            i.putExtra(EXTRA_FILENAME, filename);
                            i.putExtra(EXTRA_PLAYLIST_ID, p.id);
                            broadcastManager.sendBroadcast(i);
                        }
                    } else {
                        Intent i = new Intent();
                        i.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        i.addCategory(Intent.CATEGORY_DEFAULT);
                        // The status here is whatever loadPlaylist left: STALE, NOT_FOUND,
                        // ERROR_LOADING, or still LOADING when the loader ended cancelled or
                        // failed without throwing.
                        i.putExtra(EXTRA_STATUS, status.name());
                        i.putExtra(EXTRA_FILENAME, filename);
                        broadcastManager.sendBroadcast(i);
                    }
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                p = currentPlaylist;
                if (p == null) {
                    // Nothing loaded to expand.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                String playlistId = p.id;
                int filesResId, titlesResId, descriptionsResId, trackTypesResId;
                filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // A null filename passes the empty-string test. If the flag is set, savePlaylist
                // then rejects the null name and reports ERROR_SAVING.
                final boolean saveAfterExpand = (!"".equals(filename) &&
                                                 intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING,
                                                                        false));
                Playlist q = null;
                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, p.id);
                    return;
                } else {
                    Resources r = getResources();
                    if (r != null) {
                        // The builder is stored in the field so that a cancel intent or onDestroy
                        // on the main thread can cancel it while build runs.
                        playlistBuilder = new Playlist.PlaylistBuilder(p.id, p.name);
                        if (playlistBuilder != null) {
                            // Each resource id defaults to 0 when its extra is missing, so the
                            // caller must supply all four ids.
                            String[] fileIds = r.getStringArray(filesResId);
                            String[] titles = r.getStringArray(titlesResId);
                            String[] descriptions = r.getStringArray(descriptionsResId);
                            String[] trackTypes = r.getStringArray(trackTypesResId);
                            playlistBuilder.tracks = p.tracks;
                            playlistBuilder.description = p.description;
                            playlistBuilder.tracks = p.tracks;
                            playlistBuilder.tracks = p.tracks;
                            playlistBuilder.ownerClassName = p.ownerClassName;
                            q = playlistBuilder.addTracks(fileIds, titles, descriptions,
                                                             trackTypes).build();
                        }
                    }
                }
                // A builder cancelled during build reports CANCELLED_EXPANDING, even when build
                // still returned a playlist.
                if (playlistBuilder != null && playlistBuilder.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                } else if (q != null) {
                    setStatus(PlaylistStatus.EXPANDED);

                    // The listener is told about the expanded playlist.
                    AudioService.onPlaylistExpanded(q);

                    if (q != null) {
                        Intent i = new Intent();
                        i.setAction(BROADCAST_PLAYLIST_EXPANDED);
                        i.addCategory(Intent.CATEGORY_DEFAULT);
                        currentPlaylist = q;
                        i.putExtra(EXTRA_PLAYLIST_ID, q.id);
                        broadcastManager.sendBroadcast(i);
                    }
                    // The save runs after the expanded broadcast. It moves the status on from
                    // EXPANDED to SAVING, and then to SAVED or ERROR_SAVING.
                    if (saveAfterExpand)
                        savePlaylist(q, filename);
                } else {
                    // ERROR: Unable to convert resources to Playlist.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // If nothing has been loaded or expanded yet, currentPlaylist is null and
                // savePlaylist reports ERROR_SAVING.
                savePlaylist(currentPlaylist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // Handled in onStartCommand.
            }
        }
    }

    /**
     * Returns the playlist only when the file loads, is not cancelled or failed, and is fresh
     * enough. In every other case it returns null and leaves the reason in status. A new loader is
     * stored in the field first, so cancellation can reach it.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        Playlist p = null;
        playlistFile = new Playlist.PlaylistFile();
        if (playlistFile != null) {
            try {
                // The time is taken before loading, so the age is measured from when the load
                // started.
                long now = System.currentTimeMillis();
                playlistFile.load(this, filename);
                if (!playlistFile.isCancelled() && !playlistFile.isFailed()) {
                    long age = now - playlistFile.lastModified;
                    // A limit of 0 or less accepts any age. With a one-day limit of 86,400,000 ms,
                    // a file modified two hours earlier has an age of 7,200,000 and is read. A
                    // file whose modified time is later than now has a negative age and is marked
                    // STALE.
                    if (maxAgeMillis <= 0 || (age >= 0 && age <= maxAgeMillis)) {
                        p = playlistFile.read(this);
                        setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(p);
                    } else {
                        setStatus(PlaylistStatus.STALE);
                    }
                }
            } catch (FileNotFoundException e) {
                // Checked before the general IOException, so a missing file reports NOT_FOUND
                // rather than ERROR_LOADING.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return p;
    }

    /**
     * Writes the playlist through a new loader object and broadcasts PLAYLIST_SAVED on success. A
     * null playlist, a null or empty filename, or an IOException all fall through to the
     * ERROR_SAVING broadcast below.
     */
    private void savePlaylist(Playlist p, String filename) {
        if (p != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            playlistFile = new Playlist.PlaylistFile(p);
            if (playlistFile != null) {
                try {
                    playlistFile.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);

                    Intent i = new Intent();
                    i.setAction(BROADCAST_PLAYLIST_SAVED);
                    i.addCategory(Intent.CATEGORY_DEFAULT);
                    i.putExtra(EXTRA_FILENAME, filename);
                    broadcastManager.sendBroadcast(i);
                    // This return is the only way past the error report at the end of the method.
                    return;
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        // ERROR: Invalid method parameters or write failure
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    private void setStatus(PlaylistStatus s) {
        status = s;
        // commit writes synchronously, so a getStatus call made right after this returns sees the
        // new value.
        SharedPreferences sp = getSharedPreferences(Audio39409_PlaylistManager.SHARED_PREFS_NAME, MODE_PRIVATE);
        if (sp != null) {
            SharedPreferences.Editor ed = sp.edit();
            if (ed != null) {
                ed.putString(SHARED_PREFS_STATUS_KEY, s.name());
                ed.commit();
            }
        }
    }

    /**
     * Returns UNKNOWN when no status has been stored yet. A stored name that is not a constant of
     * the enum makes valueOf throw IllegalArgumentException.
     */
    static PlaylistStatus getStatus(ContextWrapper cw) {
        PlaylistStatus s = PlaylistStatus.UNKNOWN;
        SharedPreferences sp = cw.getSharedPreferences(SHARED_PREFS_NAME, MODE_PRIVATE);
        if (sp != null) {
            if (sp.contains(SHARED_PREFS_STATUS_KEY)) {
                s = PlaylistStatus.valueOf(sp.getString(SHARED_PREFS_STATUS_KEY, PlaylistStatus.UNKNOWN.name()));
            }
        }
        return s;
    }

    static boolean isExpanding(ContextWrapper cw) {
        return (getStatus(cw) == PlaylistStatus.EXPANDING);
    }

    /**
     * EXPANDING counts as busy loading because the expand job reads the current playlist and
     * replaces it.
     */
    static boolean isBusyLoading(ContextWrapper cw) {
        PlaylistStatus s = getStatus(cw);
        return (s == PlaylistStatus.LOADING || s == PlaylistStatus.EXPANDING);
    }

    static boolean isBusySaving(ContextWrapper cw) {
        PlaylistStatus s = getStatus(cw);
        // EXPANDING also counts as busy saving, because an expand job can end with a save.
        return (s == PlaylistStatus.SAVING || s == PlaylistStatus.EXPANDING);
    }

    public static String getActionPrefix() {
        return "com.dalvitix.dev10.englishaudiobiblecev.Audio39409.PlaylistManager.";
    }

    /**
     * The prefix without its trailing dot, so the preferences file is named after the package path
     * ending in PlaylistManager.
     */
    private static final String SHARED_PREFS_NAME = getActionPrefix().substring(0, getActionPrefix().length()-1);
    private static final String SHARED_PREFS_STATUS_KEY = "STATUS";

    // Extras use a shorter prefix than actions and broadcasts.
    private static final String EXTRA_PREFIX = "com.dalvitix.dev10.englishaudiobiblecev.PlaylistManager.";

    final private static String ACTION_LOAD = getActionPrefix() + "action.LOAD";
    private static final String EXTRA_FILENAME = EXTRA_PREFIX + "extra.FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
    private static final String BROADCAST_PLAYLIST_LOADED = getActionPrefix() + "broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
    private static final String EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS";
    private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID";

    /**
     * Starts a load with a maximum age of 0, which loadPlaylist treats as no age limit. This
     * replaces the one-day default used when the extra is absent.
     */
    static Intent loadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio39409_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    final private static String ACTION_EXPAND = getActionPrefix() + "action.EXPAND";
    private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
    private static final String BROADCAST_PLAYLIST_EXPANDED = getActionPrefix() + "broadcast.PLAYLIST_EXPANDED";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";

    final private static String ACTION_SAVE = getActionPrefix() + "action.SAVE";
    private static final String BROADCAST_PLAYLIST_SAVED = getActionPrefix() + "broadcast.PLAYLIST_SAVED";

    private static final String ACTION_CANCEL = getActionPrefix() + "action.CANCEL";

    private static final String BROADCAST_ERROR = getActionPrefix() + "broadcast.ERROR";

    /**
     * Puts the current status name in every error broadcast so receivers can tell which job failed
     * and why. Filename and playlist id are added only when they are non-null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent i = new Intent();
        i.setAction(BROADCAST_ERROR);
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra(EXTRA_STATUS, status.name());
        if (filename != null)
            i.putExtra(EXTRA_FILENAME, filename);
        if (playlistId != null)
            i.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        broadcastManager.sendBroadcast(i);
    }
}

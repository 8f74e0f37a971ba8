/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread.
 * It reports each outcome as a local broadcast and stores a status in shared preferences, which
 * the static queries read back. A load reads a file through Playlist.PlaylistFile and rejects it
 * as stale when it is older than the allowed age. A good load becomes lastPlaylist and is passed
 * to AudioService. An expand starts from lastPlaylist, appends tracks from four string-array
 * resources through a Playlist.PlaylistBuilder, and can then save the result. A cancel request is
 * caught in onStartCommand before it is queued, so it can flag whichever task is running.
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

/**
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Audio39440_PlaylistManager extends IntentService {
    /**
     * Every action and broadcast string begins with ACTION_BASE plus a dot, which is the prefix
     * getActionPrefix returns.
     */
    private static final String ACTION_BASE = "com.dalvitix.dev10.englishaudiobiblecev.Audio39440.PlaylistManager";
    private static final String ACTION_LOAD = ACTION_BASE+".action.LOAD";
    private static final String ACTION_EXPAND = ACTION_BASE+".action.EXPAND";
    private static final String ACTION_SAVE = ACTION_BASE + ".action.SAVE";
    private static final String ACTION_CANCEL = ACTION_BASE + ".action.CANCEL";
    /**
     * Broadcasts go out through LocalBroadcastManager only, each with CATEGORY_DEFAULT, so
     * receivers need that category in their filters.
     */
    private static final String BROADCAST_BASE = ACTION_BASE+".broadcast";
    private static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_BASE+".PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_BASE+".PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_BASE+".PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_BASE+".PLAYLIST_SAVED";
    private static final String BROADCAST_ERROR = BROADCAST_BASE+".ERROR";
    /**
     * The status is stored as the enum's name under PREF_STATUS in a private preferences file
     * named after ACTION_BASE.
     */
    private static final String PREF_FILENAME = ACTION_BASE;
    private static final String PREF_STATUS = "STATUS";
    /**
     * Extra keys use their own base, not ACTION_BASE, so senders and receivers must use these
     * constants.
     */
    private static final String EXTRA_BASE = "com.dalvitix.dev10.englishaudiobiblecev.PlaylistManager";
    private static final String EXTRA_STATUS = EXTRA_BASE+".extra.STATUS";
    private static final String EXTRA_FILENAME = EXTRA_BASE+".extra.FILENAME";
    private static final String EXTRA_PLAYLIST_ID = EXTRA_BASE+".extra.PLAYLIST_ID";
    private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_BASE + ".extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_BASE + ".extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_FILES_RES_ID = EXTRA_BASE + ".extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = EXTRA_BASE + ".extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_BASE + ".extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_BASE + ".extra.TRACK_TYPES_RES_ID";
    /**
     * 24 * 60 * 60 * 1000 = 86,400,000 ms fits in an int before the cast. It is the load age limit
     * when the intent has no max-age extra.
     */
    private static final long ONE_DAY = (long) (24 * (60 * (60 * 1000)));
    private LocalBroadcastManager broadcastManager;
    /**
     * Static, so it outlives each service instance. The load and expand broadcasts set it, and
     * expand and save read it.
     */
    private static Playlist lastPlaylist = null;
    /**
     * Volatile because the worker thread writes it while onDestroy reads it on the main thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Volatile because onStartCommand and onDestroy flag these tasks on the main thread while
     * onHandleIntent is using them.
     */
    private volatile Playlist.PlaylistFile fileTask;
    private volatile Playlist.PlaylistBuilder expandTask;
    private volatile boolean cancelled;

    public Audio39440_PlaylistManager() {
        super("Audio39440_PlaylistManager");
    }

    static void setLastPlaylist(Playlist playlist){
        lastPlaylist = playlist;
    }

    static Playlist getLastPlaylist(){
        return lastPlaylist;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Every broadcast helper relies on this being set before the first intent is handled.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy(){
        // A pending or running load is flagged cancelled, but not during SAVING, so a save in
        // progress can finish its write. An expand is always cancelled.
        if (status != PlaylistStatus.SAVING &&
                fileTask != null && (fileTask.isPending() || fileTask.isRunning()))
                    fileTask.state = Playlist.PlaylistFile.LoaderState.CANCELLED;
        if (expandTask != null && (expandTask.isPending() || expandTask.isRunning()))
            expandTask.cancel();
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (fileTask != null)
                    fileTask.state = Playlist.PlaylistFile.LoaderState.CANCELLED;
                if (expandTask != null) expandTask.cancel();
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
                // The status is set to LOADING before validation, so pollers see LOADING until an
                // error or result replaces it.
                setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // createLoadIntent passes 0, which turns the age check off; one day applies only
                // when the extra is absent.
                long maxAgeMilliSecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, ONE_DAY);
                if (filename == null || "".equals(filename)){
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                Playlist playlist = loadPlaylist(filename, maxAgeMilliSecs);
                // Cancellation is checked after loadPlaylist returns, so a playlist read just
                // before a cancel is dropped.
                if (cancelled
                        || (fileTask != null && fileTask.isCancelled())
                        || (expandTask != null && expandTask.isCancelled())){
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                // A null result covers stale, not-found, failed and cancelled reads; the
                // NOT_LOADED broadcast carries the status loadPlaylist set, so receivers can tell
                // them apart.
                if (playlist != null){
                    broadcastPlaylistLoaded(filename, playlist);
                } else {
                    broadcastPlaylistNotLoaded(filename);
                }
            }
            else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                Playlist expandedPlaylist = null;
                // Expansion has no input playlist of its own; it always builds on lastPlaylist, so
                // a load or setLastPlaylist must come first.
                Playlist playlist = lastPlaylist;
                String playlistId = null;
                if (playlist != null){
                    playlistId = playlist.id;
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                // A missing resource id stays 0, which names no resource, so getStringArray would
                // throw for it; callers must supply all four ids.
                final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // The save is requested only when the flag is set and the filename is not empty. A
                // null filename gets through here, and savePlaylist then ends with ERROR_SAVING.
                boolean saveAfterExpanding =
                        !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                if (cancelled){
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlist.id);
                    return;
                } else if (playlist != null) {
                    Resources r = getResources();
                    if (r != null) {
                        // The builder starts from the current playlist's id, name, tracks, modes
                        // and owner, and addTracks appends the four resource arrays before build.
                        expandTask = new Playlist.PlaylistBuilder(playlist.id, playlist.name);
                        if (expandTask != null) {
                            String files[] = r.getStringArray(filesResId);
                            String titles[] = r.getStringArray(titlesResId);
                            String descriptions[] = r.getStringArray(descriptionsResId);
                            String type[] = r.getStringArray(trackTypesResId);
                            expandTask.tracks = playlist.tracks;
                            expandTask.repeatMode = playlist.repeatMode;
                            expandTask.tracks = playlist.tracks;
                            expandTask.shuffleMode = playlist.shuffleMode;
                            expandTask.ownerClassName = playlist.ownerClassName;
                            expandedPlaylist = expandTask.addTracks(files, titles, descriptions, type).build();
                        }
                    }
                }
                // The builder can be cancelled from onStartCommand or onDestroy while addTracks
                // runs, so that is checked before any result is reported.
                if (expandTask != null && expandTask.isCancelled()){
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                    return;
                }
                if (expandedPlaylist != null) {
                    // EXPANDED is stored before the broadcasts, so a receiver calling getStatus
                    // sees it. A save that follows then moves the status on to SAVING and SAVED or
                    // ERROR_SAVING.
                    setStatus(PlaylistStatus.EXPANDED);
                    // AudioService is notified with the expanded playlist, which the broadcast
                    // that follows carries too. The broadcast also replaces lastPlaylist.
                    AudioService.onPlaylistExpanded(expandedPlaylist);
                    broadcastPlaylistExpanded(expandedPlaylist);
                    if (saveAfterExpanding) savePlaylist(expandedPlaylist, filename);
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }
            }
            else if (ACTION_SAVE.equals(action)) {
                // Saves whatever lastPlaylist holds when this intent is handled, which a load or
                // expand queued earlier may have replaced.
                setStatus(PlaylistStatus.SAVING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(lastPlaylist, filename);
            }
            else if (ACTION_CANCEL.equals(action)) {
                // handled in onStartCommand
            }
        }
    }

    /**
     * Returns the playlist only when the file loads, is not cancelled or failed, and is young
     * enough; every other outcome returns null with the reason left in status.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis){
        Playlist playlist = null;
        if ((fileTask = new Playlist.PlaylistFile()) != null){
            try {
                // The clock is read before the load, so age is measured from when the request
                // began, not from when the file read ended.
                long millis = System.currentTimeMillis();
                    fileTask.load(this, filename);
                    if (!fileTask.isCancelled() && !fileTask.isFailed()) {
                        long fileAge = millis - fileTask.lastModified;
                        // a max age of zero or less means no age limit
                        if ((maxAgeMillis > 0) && ((fileAge < 0) ||
                                (fileAge > maxAgeMillis))) {
                            setStatus(PlaylistStatus.STALE);
                        } else {
                            playlist = fileTask.read(this);
                            setStatus(PlaylistStatus.FRESH);
                            AudioService.onPlaylistLoaded(playlist);
                        }
                    } else {
                        setStatus(fileTask.isCancelled() ? PlaylistStatus.CANCELLED_LOADING
                                : PlaylistStatus.ERROR_LOADING);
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
     * A null playlist or a null or empty filename ends as ERROR_SAVING with an error broadcast,
     * and no file is touched.
     */
    private void savePlaylist(Playlist playlist, String filename){
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }
        setStatus(PlaylistStatus.SAVING);
        // Replacing fileTask lets onDestroy see this save task along with the SAVING status, so it
        // leaves the task running.
        fileTask = new Playlist.PlaylistFile(playlist);
        if (fileTask == null) return;
        try {
            fileTask.save(this, filename);
            setStatus(PlaylistStatus.SAVED);
            broadcastPlaylistSaved(filename);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * Updates the field used for broadcast extras and persists the name with commit, which writes
     * synchronously, so getStatus in another component sees it as soon as this returns.
     */
    private void setStatus(PlaylistStatus status){
        this.status = status;
        SharedPreferences prefs = getSharedPreferences(PREF_FILENAME,
                Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = null;
        if (prefs != null) editor = prefs.edit();
        if (editor != null) {
            editor.putString(PREF_STATUS, status.name());
            editor.commit();
        }
    }

    /**
     * Returns UNKNOWN when no status has been stored yet. Since the value persists, it reflects
     * the last status set, even one from an earlier run of the service.
     */
    static PlaylistStatus getStatus(ContextWrapper contextWrapper){
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = contextWrapper.getSharedPreferences(PREF_FILENAME, Context.MODE_PRIVATE);
        if ((prefs != null) && (prefs.contains(PREF_STATUS))){
            status = PlaylistStatus.valueOf(prefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    /**
     * This check and the next two read only the persisted status, not the live field.
     */
    static boolean isExpanding(ContextWrapper contextWrapper){
        PlaylistStatus status = getStatus(contextWrapper);
        return (status == PlaylistStatus.EXPANDING);

    }

    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper){
        PlaylistStatus status = getStatus(contextWrapper);
        return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);

    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper){
        PlaylistStatus status = getStatus(contextWrapper);
        return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
    }

    /**
     * A max age of 0 disables the staleness check, so any existing readable file is returned.
     */
    static Intent createLoadIntent (Context context, String filename){
        Intent mgrIntent = new Intent(ACTION_LOAD, null, context,
                Audio39440_PlaylistManager.class);
        mgrIntent.putExtra(Audio39440_PlaylistManager.EXTRA_FILENAME, filename);
        mgrIntent.putExtra(Audio39440_PlaylistManager.EXTRA_MAX_AGE_MILLISECS,
                (long) 0);
        return mgrIntent;
    }

    /**
     * lastPlaylist is replaced before sending, so receivers get the playlist itself from
     * getLastPlaylist; the broadcast carries only the filename and id.
     */
    private void broadcastPlaylistLoaded(String filename, Playlist playlist){
        if (playlist != null){
            Intent intent = new Intent();
            intent.setAction(BROADCAST_PLAYLIST_LOADED);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            lastPlaylist = playlist;
            intent.putExtra(EXTRA_FILENAME, filename);
            intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
            broadcastManager.sendBroadcast(intent);
        }
    }

    private void broadcastPlaylistNotLoaded(String filename){
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Like the loaded broadcast, it replaces lastPlaylist first, then sends only the id.
     */
    private void broadcastPlaylistExpanded(Playlist playlist){
        if (playlist != null){
            Intent intent = new Intent();
            intent.setAction(BROADCAST_PLAYLIST_EXPANDED);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            lastPlaylist = playlist;
            intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
            broadcastManager.sendBroadcast(intent);
        }
    }

    private void broadcastPlaylistSaved(String filename){
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * The status name is always included; the filename and playlist id are added only when they
     * are non-null.
     */
    private void broadcastError(String filename, String playlistId){
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) intent.putExtra(EXTRA_FILENAME, filename);
        if (playlistId != null)
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        broadcastManager.sendBroadcast(intent);
    }

    public static String getActionPrefix() {
        return ACTION_BASE + ".";
    }
}

/*
 * Runs playlist jobs on a background IntentService worker: LOAD reads a stored playlist file and
 * checks its age, EXPAND rebuilds the current playlist with tracks taken from string-array
 * resources, and SAVE writes the current playlist to a file. The result of each job goes out as a
 * local broadcast. A static current playlist carries the result of LOAD and EXPAND into later
 * EXPAND and SAVE requests, so EXPAND needs a playlist to be loaded first. Every status change is
 * also written to private shared preferences, so other components can ask for the state through
 * the static helpers without binding to the service.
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

public class Audio39439_PlaylistManager extends IntentService {
    /**
     * Returns the text that starts every action and broadcast name below, so a receiver can match
     * on it. The extra keys use a different prefix and do not match it.
     */
    public static String getActionPrefix() {
        return "com.dalvitix.dev10.englishaudiobiblecev.Audio39439.PlaylistManager.";
    }
    private static final String ACTION_LOAD = "com.dalvitix.dev10.englishaudiobiblecev.Audio39439.PlaylistManager.action.LOAD";
    private static final String ACTION_CANCEL = "com.dalvitix.dev10.englishaudiobiblecev.Audio39439.PlaylistManager.action.CANCEL";
    private static final String ACTION_SAVE = "com.dalvitix.dev10.englishaudiobiblecev.Audio39439.PlaylistManager.action.SAVE";
    private static final String ACTION_EXPAND = "com.dalvitix.dev10.englishaudiobiblecev.Audio39439.PlaylistManager.action.EXPAND";
    /**
     * Broadcast actions sent through LocalBroadcastManager, so only receivers in this process
     * registered with that manager get them.
     */
    private static final String ACTION_BROADCAST_PLAYLIST_SAVED = "com.dalvitix.dev10.englishaudiobiblecev.Audio39439.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String ACTION_BROADCAST_PLAYLIST_LOADED = "com.dalvitix.dev10.englishaudiobiblecev.Audio39439.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String ACTION_BROADCAST_PLAYLIST_NOT_LOADED = "com.dalvitix.dev10.englishaudiobiblecev.Audio39439.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String ACTION_BROADCAST_PLAYLIST_EXPANDED = "com.dalvitix.dev10.englishaudiobiblecev.Audio39439.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String ACTION_BROADCAST_ERROR = "com.dalvitix.dev10.englishaudiobiblecev.Audio39439.PlaylistManager.broadcast.ERROR";
    private static final String SHARED_PREF_STATUS_KEY = "STATUS";
    /**
     * Extra keys shared by the request intents and the broadcast intents; for example,
     * EXTRA_FILENAME travels in both directions.
     */
    private static final String EXTRA_MAX_AGE_MILLISECONDS = "com.dalvitix.dev10.englishaudiobiblecev.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_FILENAME = "com.dalvitix.dev10.englishaudiobiblecev.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_PLAYLIST_ID = "com.dalvitix.dev10.englishaudiobiblecev.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_FILES_RES_ID = "com.dalvitix.dev10.englishaudiobiblecev.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.dalvitix.dev10.englishaudiobiblecev.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.dalvitix.dev10.englishaudiobiblecev.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.dalvitix.dev10.englishaudiobiblecev.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.dalvitix.dev10.englishaudiobiblecev.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_STATUS = "com.dalvitix.dev10.englishaudiobiblecev.PlaylistManager.extra.STATUS";
    /**
     * The builder and store are written on the worker thread and read on the main thread in
     * onStartCommand and onDestroy, which is why they are volatile.
     */
    private volatile Playlist.PlaylistBuilder playlistBuilder;
    private LocalBroadcastManager localBroadcastManager;
    private volatile Playlist.PlaylistFile playlistStore;
    /**
     * Set on the main thread when CANCEL arrives, and checked by the worker after a load and
     * before an expand.
     */
    private volatile boolean cancelled;
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Static, so it outlives this service instance. LOAD and EXPAND set it; EXPAND and SAVE read
     * it. It is not volatile, so callers on other threads get no visibility guarantee.
     */
    private static Playlist currentPlaylist;

    static void setCurrentPlaylist(Playlist currentPlaylist) {
        Audio39439_PlaylistManager.currentPlaylist = currentPlaylist;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    public Audio39439_PlaylistManager() {
        super("Audio39439_PlaylistManager");
    }

    /**
     * The broadcast manager must exist before any intent is handled, because every path through
     * onHandleIntent can broadcast.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
    }

    /**
     * When the service is torn down mid-job, this flags the running loader or builder to stop. The
     * store is left alone while status is SAVING, so a write that has started is not marked
     * cancelled.
     */
    @Override
    public void onDestroy() {
        //Stop loader - if loading
        if(status != PlaylistStatus.SAVING && playlistStore != null &&
                (playlistStore.isPending() || playlistStore.isRunning())){
            playlistStore.state = Playlist.PlaylistFile.LoaderState.CANCELLED;
        }

        //Stop builder - if building
        if(playlistBuilder != null && (playlistBuilder.isPending() || playlistBuilder.isRunning())){
            // The builder is cancelled directly, so the worker's isCancelled check after build
            // reports CANCELLED_EXPANDING.
            playlistBuilder.cancel();
        }

        super.onDestroy();
    }

    /**
     * Runs on the main thread before the intent joins the worker queue. This lets CANCEL take
     * effect at once instead of waiting behind the job it should stop.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            if(ACTION_CANCEL.equals(action)){
                cancelled = true;

                //If loading
                if(playlistStore != null){
                    playlistStore.state = Playlist.PlaylistFile.LoaderState.CANCELLED;
                }

                //If expanding
                if(playlistBuilder != null){
                    playlistBuilder.cancel();
                }

                // The CANCEL intent is still passed to super below and queued, but onHandleIntent
                // ignores it.
                stopSelf();
            }
        }

        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Runs on the single worker thread, one intent at a time in arrival order, so a SAVE queued
     * after an EXPAND sees the expanded playlist.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        Playlist loadedPlaylist, expandedPlaylist;
        if (intent != null) {
            String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                updateStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // With no extra, the default age limit is 24 h = 86,400,000 ms. createLoadIntent
                // always sends 0, which turns the age check off.
                long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECONDS, 24 * 60 * 60 * 1000);

                if(filename == null || "".equals(filename)){
                    updateStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                // A cancel can arrive while the file is read. The flag and both job objects are
                // checked afterwards so a cancelled load never replaces currentPlaylist.
                loadedPlaylist = loadPlaylist(filename, maxAge);
                if(cancelled || (playlistStore != null && playlistStore.isCancelled()) ||
                        (playlistBuilder != null && playlistBuilder.isCancelled())){
                    updateStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                if(loadedPlaylist != null){
                    expandedPlaylist = loadedPlaylist;

                    if(expandedPlaylist != null){
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(ACTION_BROADCAST_PLAYLIST_LOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // The loaded playlist becomes current before the broadcast, so a receiver
                        // that calls getCurrentPlaylist sees it.
                        currentPlaylist = expandedPlaylist;
                        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                        broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                        localBroadcastManager.sendBroadcast(broadcastIntent);
                    }
                }else{
                    // The playlist was not loaded. Receivers learn why from the status. The status
                    // is STALE, NOT_FOUND or ERROR_LOADING, or it is still LOADING if the store
                    // reported cancelled or failed without an exception.
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(ACTION_BROADCAST_PLAYLIST_NOT_LOADED);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                    broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                    localBroadcastManager.sendBroadcast(broadcastIntent);
                }
            }
            else if (ACTION_EXPAND.equals(action)) {
                updateStatus(PlaylistStatus.EXPANDING);
                String playlistId = null;
                expandedPlaylist = null;
                // EXPAND works on whatever LOAD or a previous EXPAND left in currentPlaylist. If
                // there is none, it reports ERROR_EXPANDING with neither filename nor id.
                loadedPlaylist = currentPlaylist;
                if(loadedPlaylist != null){
                    playlistId = loadedPlaylist.id;
                }
                else{
                    updateStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }

                //Get audio info
                int trackFilesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                int trackTitlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                int trackDescriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // A null filename still gives true here when the extra asks for a save.
                // savePlaylist then rejects the null name and reports ERROR_SAVING.
                boolean shouldSave = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                if(cancelled){
                    updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, loadedPlaylist.id);
                    return;
                }
                else if(loadedPlaylist != null){
                    Resources res = getResources();
                    if(res != null){
                        // The new builder starts from the loaded id and name and copies the
                        // remaining metadata. Only the track list comes from the four resource
                        // arrays, which are taken as parallel lists of files, titles, descriptions
                        // and types.
                        playlistBuilder = new Playlist.PlaylistBuilder(loadedPlaylist.id, loadedPlaylist.name);
                        if(playlistBuilder != null){
                            String[] files = res.getStringArray(trackFilesResId);
                            String[] titles = res.getStringArray(trackTitlesResId);
                            String[] descs = res.getStringArray(trackDescriptionsResId);
                            String[] types = res.getStringArray(trackTypesResId);
                            playlistBuilder.description = loadedPlaylist.description;
                            playlistBuilder.artwork = loadedPlaylist.artwork;
                            playlistBuilder.author = loadedPlaylist.author;
                            playlistBuilder.version = loadedPlaylist.version;
                            playlistBuilder.ownerClassName = loadedPlaylist.ownerClassName;

                            expandedPlaylist = playlistBuilder.addTracks(files, titles, descs, types).build();
                        }
                    }
                }

                // A CANCEL or onDestroy during addTracks or build marks the builder cancelled. Any
                // playlist it returned is then thrown away.
                if(playlistBuilder != null && playlistBuilder.isCancelled()){
                    updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                    return;
                }

                if(expandedPlaylist != null){
                    // Status is set to EXPANDED before the AudioService call and the broadcast, so
                    // anything that queries getStatus in response sees the finished state.
                    updateStatus(PlaylistStatus.EXPANDED);

                    // The expanded playlist is passed here, not the original loaded one.
                    AudioService.onPlaylistExpanded(expandedPlaylist);

                    if(expandedPlaylist != null){
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(ACTION_BROADCAST_PLAYLIST_EXPANDED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        currentPlaylist = expandedPlaylist;
                        broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                        localBroadcastManager.sendBroadcast(broadcastIntent);
                    }

                    // Saving happens after the expanded broadcast, so receivers get EXPANDED first
                    // and then either SAVED or an error.
                    if(shouldSave) {
                        savePlaylist(expandedPlaylist, filename);
                    }
                }else{
                    updateStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }
            }
            else if(ACTION_SAVE.equals(action)) {
                // SAVE writes whatever currentPlaylist holds at the time. If there is none,
                // savePlaylist reports ERROR_SAVING.
                updateStatus(PlaylistStatus.SAVING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(currentPlaylist, filename);
            }
            else if(ACTION_CANCEL.equals(action)){
                // Handled in onStartCommand
            }
        }
    }

    /**
     * Returns the playlist only if the file loaded without being cancelled or failing and is young
     * enough. Otherwise it returns null and leaves the reason in status. The store is kept in a
     * field so that cancel and onDestroy can reach it.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMilliseconds){
        Playlist playlist = null;
        playlistStore = new Playlist.PlaylistFile();
        if(playlistStore != null) {

            try {
                // The time is taken before loading, so the age is measured from when the request
                // started. Example: lastModified = now − 3,600,000 gives an age of 1 h, which
                // passes the 24 h default.
                long now = System.currentTimeMillis();
                playlistStore.load(this, filename);
                if(!playlistStore.isCancelled() && !playlistStore.isFailed()){
                    long age = now - playlistStore.lastModified;
                    // A limit of 0 or less accepts any age. A negative age, meaning the file is
                    // dated later than now, counts as STALE.
                    if(maxAgeMilliseconds <= 0 || (age >= 0 && age <= maxAgeMilliseconds)) {
                        playlist = playlistStore.read(this);

                        updateStatus(PlaylistStatus.FRESH);

                        AudioService.onPlaylistLoaded(playlist);
                    }else{
                        updateStatus(PlaylistStatus.STALE);
                    }
                }
            } catch (FileNotFoundException e) {
                // A missing file is told apart from other I/O failures, so receivers can treat
                // NOT_FOUND as "nothing saved yet" rather than as an error.
                updateStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                updateStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Both outcomes end in a broadcast: SAVED with the filename, or ERROR_SAVING through
     * broadcastError. A failure can come from a null playlist, a null or empty filename, or an
     * IOException during save.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        boolean success = false;

        if(playlist != null){
            if(filename != null && !"".equals(filename)){
                updateStatus(PlaylistStatus.SAVING);
                // The store is replaced with one that wraps the playlist. Because status is
                // SAVING, onDestroy will not mark it cancelled.
                playlistStore = new Playlist.PlaylistFile(playlist);
                if(playlistStore == null){
                    return;
                }
                try {
                    playlistStore.save(this, filename);

                    updateStatus(PlaylistStatus.SAVED);
                    success = true;

                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(ACTION_BROADCAST_PLAYLIST_SAVED);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                    localBroadcastManager.sendBroadcast(broadcastIntent);

                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        if(!success){
            updateStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * The field and the preference are updated together. The field feeds the status extra in
     * broadcasts; the preference serves getStatus callers in other components.
     */
    private void updateStatus(PlaylistStatus status){
        this.status = status;
        SharedPreferences prefs = getSharedPreferences(
                "com.dalvitix.dev10.englishaudiobiblecev.Audio39439.PlaylistManager", Context.MODE_PRIVATE);
        if(prefs != null){
            SharedPreferences.Editor editor = prefs.edit();
            if(editor != null){
                editor.putString(SHARED_PREF_STATUS_KEY, status.name());
                // commit writes synchronously, which is acceptable on the worker thread. The new
                // status is stored before the broadcast that follows it is sent.
                editor.commit();
            }
        }
    }

    /**
     * Reads the last status written by any instance of this service. It returns UNKNOWN when
     * nothing has been stored yet, so it does not show whether a job is still running after the
     * process has died.
     */
    static PlaylistStatus getStatus(ContextWrapper contextWrapper){
        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        SharedPreferences prefs = contextWrapper.getSharedPreferences(
                "com.dalvitix.dev10.englishaudiobiblecev.Audio39439.PlaylistManager", Context.MODE_PRIVATE);
        if(prefs != null && prefs.contains(SHARED_PREF_STATUS_KEY)){
            status = PlaylistStatus.valueOf(
                    prefs.getString(SHARED_PREF_STATUS_KEY,
                            PlaylistStatus.UNKNOWN.name()));
        }

        return status;
    }

    static boolean isExpanding(ContextWrapper contextWrapper){
        return getStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    /**
     * True while a load or expand is in progress, as the stored status shows. Callers can use it
     * to avoid queuing a second overlapping job.
     */
    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper){
        PlaylistStatus status = getStatus(contextWrapper);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper){
        PlaylistStatus status = getStatus(contextWrapper);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    static Intent createLoadIntent(Context context, String filename){
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio39439_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // The age limit is 0, so this load accepts the file however old it is.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECONDS, 0L);
        return intent;
    }

    /**
     * Every error broadcast carries the current status name, so one receiver can tell apart
     * not-found, stale, cancelled and failed cases. The filename and id are added only when known.
     */
    private void broadcastError(String filename, String playlistId){
        Intent intent = new Intent();
        intent.setAction(ACTION_BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        if(filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if(playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        localBroadcastManager.sendBroadcast(intent);
    }
}

/*
 * Runs playlist loading, expanding and saving one request at a time on the IntentService worker
 * thread, and reports each outcome through local broadcasts. Progress is kept in a status value
 * that setStatus also writes to shared preferences, so other components can query it through the
 * static helpers after the service has stopped. Completed loads and expansions are shared through
 * the static current playlist, which later EXPAND and SAVE requests read. Cancellation arrives on
 * the main thread in onStartCommand or onDestroy and reaches the worker through the volatile
 * loader, builder and flag fields.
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

public class Audio39403_PlaylistManager extends IntentService {
    /**
     * Static, so it outlives each service instance; successful loads and expansions set it before
     * broadcasting, and EXPAND and SAVE read it.
     */
    private static Playlist currentPlaylist;

    /**
     * In-memory copy of the last status passed to setStatus; broadcasts send its name, and
     * onDestroy reads it to decide whether to interrupt the file.
     */
    private volatile PlaylistStatus status;

    private LocalBroadcastManager broadcastManager;
    /**
     * Only ever set to true, so once set it stays true for every later LOAD or EXPAND this
     * instance handles.
     */
    private volatile boolean cancelled;
    /**
     * Holds the loader or saver in use so main-thread cancel paths can mark it cancelled while the
     * worker is using it.
     */
    private volatile Playlist.PlaylistFile playlistFile;
    private volatile Playlist.PlaylistBuilder playlistBuilder;

    /**
     * Status starts as UNKNOWN only in memory; the preferences are untouched until the first
     * setStatus call.
     */
    public Audio39403_PlaylistManager() {
        super("Audio39403_PlaylistManager");
        status = PlaylistStatus.UNKNOWN;
    }

    static void setCurrentPlaylist(Playlist newPlaylist) {
        currentPlaylist = newPlaylist;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Every broadcast goes through this manager, which is ready before any intent is handled
        // because onCreate runs first.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // While SAVING, the file is left alone so the save can finish; the builder below is
        // cancelled in every status.
        if(status != PlaylistStatus.SAVING) {
            // If saving, let it finish
            if ((playlistFile != null) && (playlistFile.isRunning() || playlistFile.isPending())) {
                playlistFile.state = Playlist.PlaylistFile.LoaderState.CANCELLED;
            }
        }
        if(playlistBuilder != null) {
            if (playlistBuilder.isPending() || playlistBuilder.isRunning()) {
                playlistBuilder.cancel();
            }
        }
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if(intent != null) {
            final String action = intent.getAction();
            // CANCEL is acted on here because onHandleIntent handles queued intents one at a time,
            // so it would otherwise wait behind the work it is meant to stop; the intent is still
            // passed on and ignored there.
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if(playlistFile != null) {
                    playlistFile.state = Playlist.PlaylistFile.LoaderState.CANCELLED;
                }
                if(playlistBuilder != null) {
                    playlistBuilder.cancel();
                }
                // Asks the service to stop, which leads to onDestroy and its own cancellation of
                // any pending work.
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
                // Defaults to 86,400,000 ms, one day; a value of 0 or less accepts a saved file of
                // any age.
                long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 1000 * 60 * 60 * 24);

                // A null filename is left out of the error broadcast, while an empty one is
                // included as an extra.
                if((filename == null) || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
                // Cancellation is checked before the result, so a cancelled load is reported as
                // CANCELLED_LOADING even if a playlist was read.
                if(cancelled || (playlistFile != null && playlistFile.isCancelled()) || (playlistBuilder != null && playlistBuilder.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                }
                else if(playlist == null) {
                    // The status name lets receivers tell why: STALE, NOT_FOUND, ERROR_LOADING, or
                    // LOADING when the file failed without an exception.
                    Intent intentNotLoaded = new Intent();
                    intentNotLoaded.setAction(ACTION_BROADCAST_PLAYLIST_NOT_LOADED);
                    intentNotLoaded.addCategory(Intent.CATEGORY_DEFAULT);
                    intentNotLoaded.putExtra(EXTRA_STATUS, status.name());
                    intentNotLoaded.putExtra(EXTRA_FILENAME, filename);
                    broadcastManager.sendBroadcast(intentNotLoaded);
                }
                else {  // playlist != null
                    if(playlist != null) {
                        Intent intentLoaded = new Intent();
                        intentLoaded.setAction(ACTION_BROADCAST_PLAYLIST_LOADED);
                        intentLoaded.addCategory(Intent.CATEGORY_DEFAULT);
                        // Set before broadcasting so a receiver calling getCurrentPlaylist sees
                        // the new playlist.
                        setCurrentPlaylist(playlist);
                        intentLoaded.putExtra(EXTRA_FILENAME, filename);
                        intentLoaded.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        broadcastManager.sendBroadcast(intentLoaded);
                    }
                }
            }
            else if(ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Expanding needs a playlist already made current, for example by a LOAD or by
                // setCurrentPlaylist.
                Playlist playlist = getCurrentPlaylist();
                if(playlist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                String playlistId = playlist.id;

                int filesResid = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                int titlesResid = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                int descriptionsResid = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                int trackTypesResid = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // A null filename passes this test, but savePlaylist then rejects it and reports
                // ERROR_SAVING.
                boolean saveAfterExpanding = (!"".equals(filename)) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                Playlist expandedPlaylist = null;
                if(cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlist.id);
                    return;
                }
                else if(playlist != null) {
                    Resources res = this.getResources();
                    if(res != null) {
                        // Kept in a field so onStartCommand or onDestroy can cancel it during
                        // addTracks and build; metadata is copied from the current playlist, while
                        // tracks come from four string-array resources read in parallel.
                        playlistBuilder = new Playlist.PlaylistBuilder(playlist.id, playlist.name);
                        if(playlistBuilder != null) {
                            String[] filesArray = res.getStringArray(filesResid);
                            String[] titlesArray = res.getStringArray(titlesResid);
                            String[] descriptionsArray = res.getStringArray(descriptionsResid);
                            String[] trackTypesArray = res.getStringArray(trackTypesResid);
                            playlistBuilder.name = playlist.name;
                            playlistBuilder.category = playlist.category;
                            playlistBuilder.author = playlist.author;
                            playlistBuilder.artwork = playlist.artwork;
                            playlistBuilder.ownerClassName = playlist.ownerClassName;
                            expandedPlaylist = playlistBuilder
                                    .addTracks(filesArray, titlesArray, descriptionsArray, trackTypesArray)
                                    .build();
                        }
                    }
                }
                // The builder may be cancelled from the main thread while building, so the flag is
                // checked again after build returns.
                if(playlistBuilder != null && playlistBuilder.isCancelled()) {    // double-check
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                }
                else {
                    if(expandedPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService is told about the expanded playlist, which also becomes the
                        // current playlist.
                        AudioService.onPlaylistExpanded(expandedPlaylist);
                        if(expandedPlaylist != null) {
                            Intent intentExpanded = new Intent();
                            intentExpanded.setAction(ACTION_BROADCAST_PLAYLIST_EXPANDED);
                            intentExpanded.addCategory(Intent.CATEGORY_DEFAULT);
                            // As with loading, the current playlist is replaced before receivers
                            // are told.
                            setCurrentPlaylist(expandedPlaylist);
                            intentExpanded.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                            broadcastManager.sendBroadcast(intentExpanded);
                        }
                        if(saveAfterExpanding) {
                            // Saving reuses the save path, so status moves on from EXPANDED to
                            // SAVING and then SAVED or ERROR_SAVING, each with its own broadcast.
                            savePlaylist(expandedPlaylist, filename);
                        }
                    }
                    else {  // expandedPlaylist == null
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                }
            }
            else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // Saves whatever playlist is current at the time; with none, savePlaylist reports
                // ERROR_SAVING.
                Playlist playlist = getCurrentPlaylist();
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(playlist, filename);
            }
            else if(ACTION_CANCEL.equals(action)) {
                // Handled in onStartCommand()
            }
        }
    }

    private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
        Playlist playlist = null;
        // A new loader per request, stored in the field so a cancel can mark it while load runs.
        playlistFile = new Playlist.PlaylistFile();

        if(playlistFile != null) {
            try {
                // Time is taken before loading so the load's own duration does not count toward
                // age. Example: maxAge 86,400,000 and a file modified 3,600,000 ms earlier gives
                // age 3,600,000, so FRESH; a modified time after now gives a negative age and
                // STALE unless maxAge is 0 or less.
                long now = System.currentTimeMillis();
                playlistFile.load(this, filename);
                // A cancelled or failed load without an exception sets no new status and returns
                // null, leaving LOADING in place.
                if(!playlistFile.isCancelled() && !playlistFile.isFailed()) {
                    long age = now - playlistFile.lastModified;    // age of the saved playlist
                    if (maxAgeMillisecs <= 0 || (age >= 0 && age <= maxAgeMillisecs)) {
                        // Only a fresh file is read; a stale one is never read, so the result is
                        // null.
                        playlist = playlistFile.read(this);
                        setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(playlist);
                    }
                    else {
                        setStatus(PlaylistStatus.STALE);
                    }
                }
            }
            catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    private void savePlaylist(Playlist playlist, String filename) {
        // A null playlist, null filename or empty filename skips the save and falls through to the
        // error reporting at the end.
        if(!((playlist == null) || (filename == null) || ("".equals(filename)))) {
            setStatus(PlaylistStatus.SAVING);
            // Replaces any loader in the field; since status is SAVING, onDestroy will not cancel
            // this one.
            this.playlistFile = new Playlist.PlaylistFile(playlist);
            if(playlistFile == null) {
                return;
            }
            try {
                playlistFile.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                Intent intentSaved = new Intent();
                intentSaved.setAction(ACTION_BROADCAST_PLAYLIST_SAVED);
                intentSaved.addCategory(Intent.CATEGORY_DEFAULT);
                intentSaved.putExtra(EXTRA_FILENAME, filename);
                broadcastManager.sendBroadcast(intentSaved);
                // Returning here skips the error status and broadcast below.
                return;
            }
            catch(IOException ioe) {
                ioe.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    private void setStatus(PlaylistStatus newStatus) {
        this.status = newStatus;
        SharedPreferences preferences = getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        if(preferences != null) {
            SharedPreferences.Editor prefsEditor = preferences.edit();
            if (prefsEditor != null) {
                prefsEditor.putString(PREF_STATUS, newStatus.name());
                // commit writes synchronously, so a component calling getStatus right after sees
                // the new value.
                prefsEditor.commit();
            }
        }
    }

    /**
     * Reads the persisted value, so it reflects the last status from any instance and returns
     * UNKNOWN if none was ever stored.
     */
    static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        SharedPreferences preferences = contextWrapper.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        if(preferences != null) {
            if(preferences.contains(PREF_STATUS)) {
                status = PlaylistStatus.valueOf(preferences.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
            }
        }
        return status;
    }

    static boolean isExpanding(ContextWrapper context) {
        return (getStatus(context) == PlaylistStatus.EXPANDING);
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
    }

    /**
     * A max age of 0 turns off the age check, so any saved file found is loaded as FRESH.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intentPreload = new Intent(ACTION_LOAD, null, context, Audio39403_PlaylistManager.class);
        intentPreload.putExtra(EXTRA_FILENAME, filename);
        intentPreload.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intentPreload;
    }

    /**
     * Every failure and cancellation uses this one action; receivers tell cases apart by the
     * status name, with filename and playlist id added only when not null.
     */
    private void broadcastError(String filename, String playlistId) {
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
        broadcastManager.sendBroadcast(intent);
    }

    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    /**
     * Exposed so receivers can match the public broadcast actions built from it.
     */
    public static final String ACTION_PREFIX = "com.dalvitix.dev10.englishaudiobiblecev.Audio39403.PlaylistManager.";

    // Actions
    private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
    private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

    // Broadcasts
    public static final String ACTION_BROADCAST_ERROR = ACTION_PREFIX + "broadcast.ERROR";
    public static final String ACTION_BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
    public static final String ACTION_BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    public static final String ACTION_BROADCAST_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
    public static final String ACTION_BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";

    // Extras
    private static final String EXTRA_PREFIX = "com.dalvitix.dev10.englishaudiobiblecev.PlaylistManager.extra.";
    /**
     * Extras use their own prefix, separate from the action prefix.
     */
    public static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
    public static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
    public static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
    public static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
    private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";

    /**
     * Preference file shared by setStatus and getStatus; PREF_STATUS holds the enum name.
     */
    private static final String PREFS = "com.dalvitix.dev10.englishaudiobiblecev.Audio39403.PlaylistManager";
    private static final String PREF_STATUS = "STATUS";
}

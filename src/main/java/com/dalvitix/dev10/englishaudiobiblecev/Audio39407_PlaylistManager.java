/*
 * Runs playlist work on an IntentService worker thread: LOAD reads a saved playlist file, EXPAND
 * rebuilds the current playlist's tracks from string-array resources, and SAVE writes the current
 * playlist to a file. Results go out in two ways. The static currentPlaylist is replaced before
 * each success broadcast, and every step records a PlaylistStatus in SharedPreferences so static
 * callers can poll it without a receiver. EXPAND and SAVE both work on currentPlaylist, so a load
 * or a setCurrentPlaylist call has to store one first. CANCEL is caught in onStartCommand on the
 * main thread and reaches running work through volatile fields.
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

public class Audio39407_PlaylistManager extends IntentService {

    // the prefix for all intents handled by PlaylistManager
    private static final String ACTION_PREFIX = "com.dalvitix.dev10.englishaudiobiblecev.Audio39407.PlaylistManager.";
    /**
     * Action names sent through LocalBroadcastManager: LOAD, EXPAND and SAVE on success, ERROR for
     * every failure or cancellation, and PLAYLIST_NOT_LOADED for a load that ended without a
     * playlist.
     */
    private static final String BROADCAST_PREFIX = ACTION_PREFIX + "broadcast.";
    public static final String LOAD_BROADCAST = BROADCAST_PREFIX + "PLAYLIST_LOADED";
    public static final String EXPAND_BROADCAST = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
    public static final String SAVE_BROADCAST = BROADCAST_PREFIX + "PLAYLIST_SAVED";
    public static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";

    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    // actions:
    private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
    private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
    // key for the filename in the extras:
    public static final String EXTRA_FILENAME = "com.dalvitix.dev10.englishaudiobiblecev.PlaylistManager.extra.FILENAME";
    public static final String EXTRA_PLAYLIST_ID = "com.dalvitix.dev10.englishaudiobiblecev.PlaylistManager.extra.PLAYLIST_ID";
    /**
     * Carries the PlaylistStatus name on error and not-loaded broadcasts, so a receiver can tell
     * which step failed.
     */
    public static final String EXTRA_STATUS = "com.dalvitix.dev10.englishaudiobiblecev.PlaylistManager.extra.STATUS";
    // the maximum age, in milliseconds, of the playlist before needing to expand it
    // the default is 1 day
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.dalvitix.dev10.englishaudiobiblecev.PlaylistManager.extra.MAX_AGE_MILLISECS";
    // EXPAND START
    private static final String EXTRA_FILES_RES_ID = "com.dalvitix.dev10.englishaudiobiblecev.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.dalvitix.dev10.englishaudiobiblecev.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.dalvitix.dev10.englishaudiobiblecev.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.dalvitix.dev10.englishaudiobiblecev.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.dalvitix.dev10.englishaudiobiblecev.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    // EXPAND END

    // the currently loaded playlist
    private static Playlist currentPlaylist;

    static void setCurrentPlaylist (Playlist currentPlaylist) {
        Audio39407_PlaylistManager.currentPlaylist = currentPlaylist;
    }

    static Playlist getCurrentPlaylist () {
        return currentPlaylist;
    }

    private LocalBroadcastManager broadcastManager;

    // current status of the PlaylistManager (whether it is expanding or not)
    private volatile PlaylistStatus status ;
    /**
     * These are written on the worker thread and read by onStartCommand and onDestroy on the main
     * thread; volatile makes the cancel flag and the current loader or builder visible across the
     * two threads.
     */
    private volatile Playlist.PlaylistFile playlistFile;
    private volatile Playlist.PlaylistBuilder playlistExpander;
    private volatile boolean cancelled;

    // see if it's currently expanding the playlist
    static boolean isExpanding(ContextWrapper caller) {
        return getStatus(caller) == PlaylistStatus.EXPANDING;
    }

    static PlaylistStatus getStatus(ContextWrapper caller) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        // Reads the preference file that setStatus writes rather than the instance field, so it
        // works from any component. setStatus stores enum names, and valueOf maps them back; a
        // stored string that is not a constant name would throw.
        SharedPreferences sp = caller.getSharedPreferences("com.dalvitix.dev10.englishaudiobiblecev.Audio39407.PlaylistManager", Context.MODE_PRIVATE);
        if(sp != null) {
            if(sp.contains("STATUS")) {
                String statusName = sp.getString("STATUS", PlaylistStatus.UNKNOWN.name());
                result = PlaylistStatus.valueOf(statusName);
            }
        }
        return result;
    }

    static boolean isLoadingOrExpanding(ContextWrapper caller) {
        PlaylistStatus status = getStatus(caller);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper caller) {
        PlaylistStatus status = getStatus(caller);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    static Intent createLoadIntent(Context caller, String filename) {

        String action = Audio39407_PlaylistManager.ACTION_LOAD;
        Intent intent = new Intent(action, null, caller, Audio39407_PlaylistManager.class);
        // EXPAND START
        intent.putExtra(Audio39407_PlaylistManager.EXTRA_FILENAME, filename);
        // A max age of 0 turns off the staleness check in loadPlaylist, so a load started through
        // this intent reads the file however old it is.
        intent.putExtra(Audio39407_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 0L);
        // EXPAND END

        return intent;
    }

    public Audio39407_PlaylistManager() {
        // must have an empty constructor
        super("Audio39407_PlaylistManager");
        // Only the field starts at UNKNOWN; the stored preference keeps the last status from an
        // earlier instance until setStatus runs.
        this.status = PlaylistStatus.UNKNOWN;
    }

    @Override
    public void onCreate () {
        super.onCreate();
        // Every broadcast goes through this manager, and onHandleIntent runs only after onCreate,
        // so it is set before it is used.
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {

        // While saving, the file object belongs to a save, so it is left alone and the write can
        // finish; the expander is cancelled whatever the status.
        if(this.status != PlaylistStatus.SAVING) {
            // a save in progress is not cancelled
            if(this.playlistFile != null && (this.playlistFile.isPending() || this.playlistFile.isRunning())) {
                this.playlistFile.state = Playlist.PlaylistFile.LoaderState.CANCELLED;
            }
        }
        if(this.playlistExpander != null && (this.playlistExpander.isPending() || this.playlistExpander.isRunning())) {
            this.playlistExpander.cancel();
        }

        super.onDestroy();
    }

    @Override
    public int onStartCommand (Intent intent, int flags, int startId) {

        if(intent != null) {
            String action = intent.getAction();

            // This runs on the main thread while onHandleIntent may be busy on the worker, so
            // cancel marks the loader and expander here. The intent is still queued through super
            // and is ignored when onHandleIntent reaches it.
            if (ACTION_CANCEL.equals(action)) {

                // before calling stopSelf, try to stop any work that is still running
                this.cancelled = true;
                if (this.playlistFile != null) {
                    this.playlistFile.state = Playlist.PlaylistFile.LoaderState.CANCELLED;
                }
                if (this.playlistExpander != null) {
                    this.playlistExpander.cancel();
                }
                stopSelf();
            }
        }

        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {

        if(intent != null) {
            final String action = intent.getAction();

            if (ACTION_LOAD.equals(action)) {

                setStatus(PlaylistStatus.LOADING);

                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // EXPAND START
                final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
                // EXPAND END

                if (filename == null || "".equals(filename)) {
                    // A null or empty filename fails at once; broadcastError leaves out the
                    // filename extra when it is null.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    Playlist loadedPlaylist = this.loadPlaylist(filename, maxAgeMillisecs);

                    // Cancellation is checked before the result, so a cancelled run reports
                    // CANCELLED_LOADING even if a playlist came back.
                    if (cancelled || (this.playlistFile != null && this.playlistFile.isCancelled()) || (this.playlistExpander != null && this.playlistExpander.isCancelled())) {

                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);

                    } else if (loadedPlaylist == null) {

                        // No playlist without cancellation: the status is whatever loadPlaylist
                        // left (STALE, NOT_FOUND, ERROR_LOADING, or still LOADING if the file
                        // reported failure). It is sent in EXTRA_STATUS so receivers can tell a
                        // stale file from a missing one.
                        Intent newIntent = new Intent();
                        newIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        newIntent.addCategory(Intent.CATEGORY_DEFAULT);

                        newIntent.putExtra(EXTRA_STATUS, this.status.name());
                        newIntent.putExtra(EXTRA_FILENAME, filename);

                        this.broadcastManager.sendBroadcast(newIntent);
                    } else {

                        if(loadedPlaylist != null) {
                            Intent newIntent = new Intent();
                            newIntent.setAction(LOAD_BROADCAST);
                            newIntent.addCategory(Intent.CATEGORY_DEFAULT);

                            // Stored before the broadcast, so receivers that call
                            // getCurrentPlaylist see the new playlist.
                            Audio39407_PlaylistManager.currentPlaylist = loadedPlaylist;

                            newIntent.putExtra(EXTRA_FILENAME, filename);
                            newIntent.putExtra(EXTRA_PLAYLIST_ID, loadedPlaylist.id);

                            this.broadcastManager.sendBroadcast(newIntent);
                        }

                    }
                }

            } else if (ACTION_EXPAND.equals(action)) {

                setStatus(PlaylistStatus.EXPANDING);

                // The playlist being rebuilt is whatever is current; its id, name and metadata
                // carry over, and only the tracks come from resources.
                Playlist outOfDatePlaylist = Audio39407_PlaylistManager.currentPlaylist;
                if(outOfDatePlaylist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                } else {
                    String outOfDatePlaylistID = outOfDatePlaylist.id;

                    // All four array ids must be supplied; with the default 0, getStringArray
                    // finds no resource and throws.
                    int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);

                    String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // Both a non-empty filename check and the flag are needed. A null filename
                    // still passes the test, because !"".equals(null) is true, and savePlaylist
                    // then reports ERROR_SAVING.
                    boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                    Resources res = null;

                    Playlist expandedPlaylist = null;

                    // do the expanding
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, outOfDatePlaylist.id);
                        return;
                    } else if (outOfDatePlaylist != null) {
                        res = getResources();
                        if (res != null) {
                            // Kept in the field so onStartCommand or onDestroy can cancel it while
                            // addTracks and build are running.
                            this.playlistExpander = new Playlist.PlaylistBuilder(outOfDatePlaylist.id, outOfDatePlaylist.name);
                            if (this.playlistExpander != null) {
                                String [] files = res.getStringArray(filesResId);
                                String [] titles = res.getStringArray(titlesResId);
                            /* EXPAND START */
                                String [] descriptions = res.getStringArray(descriptionsResId);
                            /* EXPAND END */
                                String [] trackTypes = res.getStringArray(trackTypesResId);


                                this.playlistExpander.name = outOfDatePlaylist.name;
                                this.playlistExpander.category = outOfDatePlaylist.category;
                                this.playlistExpander.description = outOfDatePlaylist.description;
                                this.playlistExpander.version = outOfDatePlaylist.version;
                                this.playlistExpander.ownerClassName = outOfDatePlaylist.ownerClassName;

                                // Populate items and build playlist
                                expandedPlaylist = this.playlistExpander.addTracks(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }

                    // A builder cancelled during build wins over any playlist it returned.
                    if (this.playlistExpander != null && this.playlistExpander.isCancelled()) {

                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, outOfDatePlaylistID);

                    } else if (expandedPlaylist != null) {

                        setStatus(PlaylistStatus.EXPANDED);

                        // AudioService is told about the expanded playlist before currentPlaylist
                        // is replaced with it.
                        AudioService.onPlaylistExpanded(expandedPlaylist);
                        if (expandedPlaylist != null) {

                            Intent newIntent = new Intent();
                            newIntent.setAction(EXPAND_BROADCAST);
                            newIntent.addCategory(Intent.CATEGORY_DEFAULT);

                            // Replaced before the broadcast, so receivers see the expanded
                            // playlist through getCurrentPlaylist.
                            Audio39407_PlaylistManager.currentPlaylist = expandedPlaylist;
                            newIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);

                            this.broadcastManager.sendBroadcast(newIntent);
                        }

                        // Runs after the expand broadcast, so status moves EXPANDED, then SAVING,
                        // then SAVED or ERROR_SAVING, with a separate save broadcast.
                        if (saveAfterExpanding) {
                            savePlaylist(expandedPlaylist, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, outOfDatePlaylistID);
                    }
                }
            } else if (ACTION_SAVE.equals(action)) {

                setStatus(PlaylistStatus.SAVING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Saves whatever is current; a null playlist or a null or empty filename ends in
                // ERROR_SAVING.
                savePlaylist(Audio39407_PlaylistManager.currentPlaylist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // cancelling is handled in onStartCommand
            }
        }
    }


    /**
     * Returns a playlist only when the file loads and is fresh; for every other outcome it sets a
     * status and returns null. Example: with a max age of 86400000 and a file modified two days
     * earlier, fileAge is 172800000, which is greater, so the status is STALE and the result is
     * null.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {

        // Stored in the field before loading so a cancel can mark it CANCELLED while load runs.
        this.playlistFile = new Playlist.PlaylistFile();

        Playlist result = null;
        if(this.playlistFile != null) {
            try {
                // The time is taken before loading, so the age is measured from the moment the
                // load started.
                long currentTime = System.currentTimeMillis();

                this.playlistFile.load(this, filename);

                if(this.playlistFile.isCancelled() || this.playlistFile.isFailed()) {
                    // do nothing, the file was cancelled or encountered an error while it was being loaded
                } else {
                    long fileAge = currentTime - this.playlistFile.lastModified;
                    // A max age of 0 or less skips the check. A negative age, meaning a
                    // modification time in the future, also counts as stale.
                    if (maxAgeMillisecs > 0 && (fileAge < 0 || fileAge > maxAgeMillisecs)) {
                        // the file is older than the maximum age
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        result = this.playlistFile.read(this);
                        setStatus(PlaylistStatus.FRESH);
                        // Only a fresh read is passed to AudioService; stale or failed loads are
                        // not.
                        AudioService.onPlaylistLoaded(result);
                    }
                }
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                // error loading file
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return result;
    }

    private void savePlaylist(Playlist playlist, String filename) {

        if(playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        } else {

            setStatus(PlaylistStatus.SAVING);

            // Replacing the field with a saver is what lets onDestroy see SAVING and leave this
            // write alone.
            this.playlistFile = new Playlist.PlaylistFile(playlist);

            if(this.playlistFile == null) {
                return;
            }

            try {
                this.playlistFile.save(this, filename);

                setStatus(PlaylistStatus.SAVED);

                Intent newIntent = new Intent();
                newIntent.setAction(SAVE_BROADCAST);
                newIntent.addCategory(Intent.CATEGORY_DEFAULT);
                newIntent.putExtra(EXTRA_FILENAME, filename);
                this.broadcastManager.sendBroadcast(newIntent);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_SAVING);
                broadcastError(filename, null);
            }
        }
    }

    private void setStatus (PlaylistStatus newStatus) {
        // The field is used for broadcast extras, and the preference is for static callers. commit
        // writes synchronously, so the stored status is in place before the next broadcast.
        this.status = newStatus;

        // store the new status in a SharedPreference, so that querying the Service, and calling broadcast receiver is optional for other classes
        SharedPreferences sp = getSharedPreferences("com.dalvitix.dev10.englishaudiobiblecev.Audio39407.PlaylistManager", Context.MODE_PRIVATE);
        if(sp != null) {
            SharedPreferences.Editor e = sp.edit();
            if(e != null) {
                e.putString("STATUS", newStatus.name());
                e.commit();
            }
        }
    }

    /**
     * EXTRA_STATUS is taken from the field, so each caller sets the failure status before calling
     * this; the filename and playlist id are added only when they are not null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent newIntent = new Intent();
        newIntent.setAction(BROADCAST_ERROR);
        newIntent.addCategory(Intent.CATEGORY_DEFAULT);
        newIntent.putExtra(EXTRA_STATUS, this.status.name());

        if(filename != null) {
            newIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if(playlistId != null) {
            newIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        this.broadcastManager.sendBroadcast(newIntent);
    }

}

/*
 * Runs playlist loading, expanding and saving on a background worker thread, one intent at a time.
 * It reports progress as a status kept in SharedPreferences and sends results as local broadcasts.
 * LOAD, EXPAND and SAVE are handled in onHandleIntent. CANCEL is acted on earlier, in
 * onStartCommand on the main thread, so it can flag work that is already running. The static
 * currentPlaylist is shared state: EXPAND and SAVE read it, and successful load and expand
 * broadcasts replace it. AudioService is told about each fresh load and each expansion.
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

public class Audio39401_PlaylistManager extends IntentService {

    /**
     * Written by the worker through setStatus and read on the main thread in onDestroy, hence
     * volatile; the same value is persisted under the "STATUS" preference key.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Loader or saver for the current job, replaced by every load and save; the main thread may
     * mark it CANCELLED while the worker is inside load.
     */
    private volatile Playlist.PlaylistFile playlistFile;
    /**
     * Builder from the most recent expansion, kept in a field so onStartCommand and onDestroy can
     * cancel it while addTracks or build is running.
     */
    private volatile Playlist.PlaylistBuilder playlistExpander;
    /**
     * Only ever set to true here, so every later LOAD or EXPAND handled by this same service
     * instance is reported as cancelled.
     */
    private volatile boolean cancelled;
    private LocalBroadcastManager broadcastManager;
    /**
     * Static, so it outlives any one service instance; callers read it through getCurrentPlaylist.
     */
    private static Playlist currentPlaylist;

    public Audio39401_PlaylistManager() {
        super("Audio39401_PlaylistManager");
    }


    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Also the root of every broadcast action, and callers can get it through getActionPrefix.
     */
    private static final String ACTION_PREFIX = "com.dalvitix.dev10.englishaudiobiblecev.Audio39401.PlaylistManager.";
    /**
     * Preferences file that holds the persisted status, written by setStatus and read by
     * getStatus.
     */
    private static final String PREFS_NAME = "com.dalvitix.dev10.englishaudiobiblecev.Audio39401.PlaylistManager";
    private static final String EXTRA_FILENAME = "com.dalvitix.dev10.englishaudiobiblecev.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_STATUS = "com.dalvitix.dev10.englishaudiobiblecev.PlaylistManager.extra.STATUS";
    private static final String EXTRA_PLAYLIST_ID = "com.dalvitix.dev10.englishaudiobiblecev.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.dalvitix.dev10.englishaudiobiblecev.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_FILES_RES_ID = "com.dalvitix.dev10.englishaudiobiblecev.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.dalvitix.dev10.englishaudiobiblecev.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.dalvitix.dev10.englishaudiobiblecev.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.dalvitix.dev10.englishaudiobiblecev.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.dalvitix.dev10.englishaudiobiblecev.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    // one day
    private static final long DEFAULT_MAX_AGE = 86400000L;

    private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
    private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";

    /**
     * Each broadcast goes through LocalBroadcastManager with CATEGORY_DEFAULT, so receivers must
     * register for these actions in-process.
     */
    private static final String BROADCAST_PREFIX = ACTION_PREFIX + "broadcast.";
    private static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";
    private static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";

    @Override
    public void onCreate() {
        super.onCreate();
        // Set here, before any intent reaches onHandleIntent, which is what lets the broadcast
        // helpers use it without a null check.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // While a save is in progress the file is not marked cancelled, so a write that is
        // underway is not interrupted from here; a pending or running expander is cancelled in
        // every case.
        if (status != PlaylistStatus.SAVING && playlistFile != null) {
            if (playlistFile.isPending() || playlistFile.isRunning()) {
                playlistFile.state = Playlist.PlaylistFile.LoaderState.CANCELLED;
            }
        }
        if (playlistExpander != null) {
            if (playlistExpander.isPending() || playlistExpander.isRunning()) {
                playlistExpander.cancel();
            }
        }
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // onStartCommand runs on the main thread as soon as the intent arrives, so CANCEL takes
        // effect now instead of waiting behind queued work. The intent still goes to super, so it
        // is also queued and later ignored by onHandleIntent.
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (playlistFile != null) {
                    playlistFile.state = Playlist.PlaylistFile.LoaderState.CANCELLED;
                }
                if (playlistExpander != null) {
                    playlistExpander.cancel();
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
                // A missing extra falls back to one day, while createLoadIntent always passes 0.
                final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE);
                // A null or empty filename skips loading and is reported as ERROR_LOADING.
                if (filename != null && !"".equals(filename)) {
                    final Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
                    // Cancellation wins over any result. A cancelled expander left over from an
                    // earlier EXPAND also makes this load count as cancelled.
                    if (cancelled || (playlistFile != null && playlistFile.isCancelled())
                            || (playlistExpander != null && playlistExpander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else {
                        if (playlist != null) {
                            sendPlaylistLoadedBroadcast(playlist, filename);
                        } else {
                            // A null result covers stale, not-found and failed loads; the
                            // broadcast carries the status name so receivers can tell these cases
                            // apart.
                            sendPlaylistNotLoadedBroadcast(filename);
                        }
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Snapshot of the shared playlist, so a concurrent replacement of currentPlaylist
                // does not change the data this expansion works from.
                final Playlist unexpandedPlaylist = currentPlaylist;
                if (unexpandedPlaylist != null) {
                    final String unexpandedPlaylistId = unexpandedPlaylist.id;
                    // Ids default to 0 when an extra is absent and are passed straight to
                    // getStringArray.
                    final int fileNamesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int trackTitlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int trackDescriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String expandedPlaylistFilename = intent.getStringExtra(EXTRA_FILENAME);
                    // Saving needs both the flag and a non-empty filename. A null filename still
                    // passes this test, but savePlaylist then reports ERROR_SAVING.
                    final boolean saveAfterExpanding = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false)
                            && !"".equals(expandedPlaylistFilename);
                    Playlist expandedPlaylist = null;

                    // Cancellation is checked before any resources are read, so a CANCEL that
                    // arrived earlier stops the work before it starts.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, unexpandedPlaylist.id);
                        return;
                    } else if (unexpandedPlaylist != null) {
                        final Resources resources = getResources();
                        if (resources != null) {
                            {
                                playlistExpander = new Playlist.PlaylistBuilder(unexpandedPlaylist.id, unexpandedPlaylist.name);
                                if (playlistExpander != null) {
                                    // Four parallel resource arrays (file names, titles,
                                    // descriptions, types) handed together to addTracks.
                                    final String[] fileNames = resources.getStringArray(fileNamesResId);
                                    final String[] trackTitles = resources.getStringArray(trackTitlesResId);
                                    final String[] trackDescriptions = resources.getStringArray(trackDescriptionsResId);
                                    final String[] trackTypes = resources.getStringArray(trackTypesResId);

                                    // Carries the original playlist's metadata over to the
                                    // expanded one; only the track list comes from resources.
                                    playlistExpander.name = unexpandedPlaylist.name;
                                    playlistExpander.author = unexpandedPlaylist.author;
                                    playlistExpander.description = unexpandedPlaylist.description;
                                    playlistExpander.category = unexpandedPlaylist.category;
                                    playlistExpander.ownerClassName = unexpandedPlaylist.ownerClassName;
                                    expandedPlaylist = playlistExpander
                                            .addTracks(fileNames, trackTitles, trackDescriptions, trackTypes)
                                            .build();
                                }
                            }
                        }
                    }

                    // A cancel that arrives during build takes precedence even if build returned a
                    // playlist.
                    if (playlistExpander != null && playlistExpander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, unexpandedPlaylistId);
                    } else if (expandedPlaylist != null) {
                        // The order matters: AudioService is notified first, then the broadcast
                        // swaps currentPlaylist, and only after that is the optional save run on
                        // the expanded playlist.
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService is told about the expanded playlist, and
                        // sendPlaylistExpandedBroadcast then replaces currentPlaylist with the
                        // expanded one.
                        AudioService.onPlaylistExpanded(expandedPlaylist);
                        if (expandedPlaylist != null) {
                            sendPlaylistExpandedBroadcast(expandedPlaylist);
                        }
                        if (saveAfterExpanding)
                            savePlaylist(expandedPlaylist, expandedPlaylistFilename);
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, unexpandedPlaylistId);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    // With no current playlist there is neither a filename nor an id to put in the
                    // error.
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // Saves whatever currentPlaylist holds now; a null playlist or a missing filename
                // ends in ERROR_SAVING.
                savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
            } else if (ACTION_CANCEL.equals(action)) {
                // cancelling is handled in onStartCommand
            }
        }
    }

    /**
     * Returns a playlist only when the file loaded and is fresh; otherwise it returns null, with
     * status set to STALE, NOT_FOUND or ERROR_LOADING. On cancel or failure the status is left as
     * it was.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
        Playlist playlist = null;

        playlistFile = new Playlist.PlaylistFile();
        if (playlistFile != null) {
            try {
                // Age is measured from the moment loading began, not from when it finished.
                final long now = System.currentTimeMillis();
                playlistFile.load(this, filename);
                if (playlistFile.isCancelled()) {
                    playlist = null; // loading was cancelled
                } else if (playlistFile.isFailed()) {
                    playlist = null;
                } else {
                    // Example: maxAge 86400000 and lastModified 90000000 ms before now gives age
                    // 90000000 > maxAge, so STALE. A maxAge of 0 disables the check, and a
                    // negative age (timestamp in the future) also counts as stale.
                    final long age = now - playlistFile.lastModified;
                    if (maxAgeMillisecs > 0 && (age < 0 || age > maxAgeMillisecs)) {
                        setStatus(PlaylistStatus.STALE);
                        //not setting playlist will indicate it was loaded but is stale
                    } else {
                        playlist = playlistFile.read(this);
                        setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(playlist);
                    }
                }
            } catch (FileNotFoundException e) {
                playlist = null;
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                playlist = null;
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * On success it broadcasts PLAYLIST_SAVED and returns early. Bad input or an IOException falls
     * through to ERROR_SAVING and an error broadcast.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            // The saver replaces the loader in the shared field; the SAVING status keeps onDestroy
            // from marking it cancelled.
            playlistFile = new Playlist.PlaylistFile(playlist);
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
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * commit writes synchronously, so a getStatus call from another component sees the new value
     * as soon as this returns.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        final SharedPreferences pref = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (pref != null) {
            final SharedPreferences.Editor editor = pref.edit();
            if (editor != null) {
                editor.putString("STATUS", status.name());
                editor.commit();
            }
        }
    }

    /**
     * Reads the persisted status, so it reflects the last job even from outside the service; it is
     * UNKNOWN when nothing has been stored yet.
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
        PlaylistStatus playlistStatus = PlaylistStatus.UNKNOWN;
        final SharedPreferences pref = context.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (pref != null) {
            if (pref.contains("STATUS")) {
                playlistStatus = PlaylistStatus.valueOf(pref.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
            }
        }
        return playlistStatus;
    }

    /**
     * Helpers that let callers check the persisted status before they start new work.
     */
    static boolean isExpanding(ContextWrapper context) {
        return getStatus(context) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        final PlaylistStatus playlistStatus = getStatus(context);
        return playlistStatus == PlaylistStatus.LOADING || playlistStatus == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        final PlaylistStatus playlistStatus = getStatus(context);
        return playlistStatus == PlaylistStatus.SAVING || playlistStatus == PlaylistStatus.EXPANDING;
    }

    /**
     * A max age of 0 turns off the staleness check, so any readable file counts as fresh.
     */
    static Intent createLoadIntent(Context context, String filename) {
        final Intent intent = new Intent(Audio39401_PlaylistManager.ACTION_LOAD, null,
                context, Audio39401_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0l);
        return intent;
    }

    private void sendPlaylistLoadedBroadcast(Playlist playlist, String filename) {
        if (playlist != null) {
            Intent intent = new Intent();
            intent.setAction(BROADCAST_PLAYLIST_LOADED);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            // currentPlaylist is set before sending, so receivers that call getCurrentPlaylist get
            // the new playlist.
            currentPlaylist = playlist;
            intent.putExtra(EXTRA_FILENAME, filename);
            intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
            broadcastManager.sendBroadcast(intent);
        }

    }

    /**
     * Carries no playlist id, because no playlist was produced.
     */
    private void sendPlaylistNotLoadedBroadcast(String filename) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }

    private void sendPlaylistExpandedBroadcast(Playlist playlist) {
        if (playlist != null) {
            Intent intent = new Intent();
            intent.setAction(BROADCAST_PLAYLIST_EXPANDED);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            // Replaces the unexpanded playlist that EXPAND started from, before receivers are
            // notified.
            currentPlaylist = playlist;
            intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
            broadcastManager.sendBroadcast(intent);
        }

    }

    /**
     * Always carries the current status name; the filename and id are added only when known, so
     * receivers must allow for either one being absent.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null)
            intent.putExtra(EXTRA_FILENAME, filename);
        if (playlistId != null)
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        broadcastManager.sendBroadcast(intent);
    }



    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }
}

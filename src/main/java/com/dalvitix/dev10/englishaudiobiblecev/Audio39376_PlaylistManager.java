/*
 * An IntentService that loads, expands and saves playlists on its worker thread, reporting each
 * outcome as a local broadcast and recording its progress as a PlaylistStatus both in memory and
 * in shared preferences, so other components can poll it. LOAD reads a Playlist.PlaylistFile,
 * checks its age and stores the result in the static lastPlaylist. EXPAND builds a fuller playlist
 * from lastPlaylist plus four string-array resources and can then save it, and SAVE writes
 * lastPlaylist to a file. CANCEL is handled on the main thread in onStartCommand, which flags the
 * in-flight file or builder and stops the service. So EXPAND and SAVE depend on lastPlaylist
 * having been set earlier, by LOAD, EXPAND or setLastPlaylist.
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

public class Audio39376_PlaylistManager extends IntentService
{
    /**
     * The volatile fields are written on the worker thread and read or changed on the main thread
     * by onStartCommand and onDestroy, so each thread sees the other's latest value.
     */
    private volatile Playlist.PlaylistBuilder playlistBuilder;
    private volatile Playlist.PlaylistFile playlistFile;
    private LocalBroadcastManager broadcastManager;
    /**
     * In-memory copy of the status; setStatus also persists every change, and broadcasts report
     * this value.
     */
    private volatile PlaylistStatus status;
    /**
     * Never reset to false, so after a CANCEL reaches this instance, any later LOAD or EXPAND it
     * handles reports a cancelled status.
     */
    private volatile boolean cancelled;
    /**
     * Static so the playlist outlives a single service instance and can be passed from one action
     * to the next and read by other classes through getLastPlaylist.
     */
    private static Playlist lastPlaylist;

    public Audio39376_PlaylistManager()
    {
        super("Audio39376_PlaylistManager");
        // Sets only the in-memory value; the persisted status keeps its previous value until the
        // first setStatus call.
        status = PlaylistStatus.UNKNOWN;
    }

    static Playlist getLastPlaylist() {
        return lastPlaylist;
    }

    static void setLastPlaylist(Playlist value) {
        lastPlaylist = value;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Local broadcasts are delivered only within this app's process.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A file that is being saved is left alone, so destroying the service does not mark a save
        // in progress as cancelled; a builder is cancelled whatever the status.
        if (status != PlaylistStatus.SAVING && playlistFile != null && (playlistFile.isPending() || playlistFile.isRunning()))
            playlistFile.state = Playlist.PlaylistFile.LoaderState.CANCELLED;
        if (playlistBuilder != null && (playlistBuilder.isPending() || playlistBuilder.isRunning()))
            playlistBuilder.cancel();
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            if ("com.dalvitix.dev10.englishaudiobiblecev.Audio39376.PlaylistManager.action.CANCEL".equals(action)) {
                cancelled = true;

                if (playlistFile != null) {
                    playlistFile.state = Playlist.PlaylistFile.LoaderState.CANCELLED;
                }

                if (playlistBuilder != null) {
                    playlistBuilder.cancel();
                }

                this.stopSelf();
            }
        }

        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if ("com.dalvitix.dev10.englishaudiobiblecev.Audio39376.PlaylistManager.action.LOAD".equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra("com.dalvitix.dev10.englishaudiobiblecev.PlaylistManager.extra.FILENAME");
                // The default age limit is one day: 1000 * 60 * 60 * 24 = 86,400,000 ms.
                // createLoadIntent passes 0, which turns the age check in loadPlaylist off.
                long maxAgeMillis = intent.getLongExtra("com.dalvitix.dev10.englishaudiobiblecev.PlaylistManager.extra.MAX_AGE_MILLISECS", 1000 * 60 * 60 * 24);

                // Both a missing and an empty filename end in ERROR_LOADING with no load attempt.
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
                else {
                    // Try to load the current playlist, if it exists and is up-to-date.
                    Playlist playlist = loadPlaylist(filename, maxAgeMillis);

                    // Cancellation is checked before the result, so a playlist that did load is
                    // discarded if a CANCEL arrived meanwhile.
                    if (cancelled || (playlistFile != null && playlistFile.isCancelled()) || (playlistBuilder != null && playlistBuilder.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                    else if (playlist != null) {
                        if (playlist != null) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction("com.dalvitix.dev10.englishaudiobiblecev.Audio39376.PlaylistManager.broadcast.PLAYLIST_LOADED");
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // lastPlaylist is set before the broadcast is sent, so a receiver
                            // calling getLastPlaylist sees the new playlist.
                            Audio39376_PlaylistManager.lastPlaylist = playlist;
                            broadcastIntent.putExtra("com.dalvitix.dev10.englishaudiobiblecev.PlaylistManager.extra.FILENAME", filename);
                            broadcastIntent.putExtra("com.dalvitix.dev10.englishaudiobiblecev.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                            broadcastManager.sendBroadcast(broadcastIntent);
                        }
                    }
                    else {
                        // Reached for STALE, NOT_FOUND and ERROR_LOADING. The status name in the
                        // extra lets receivers tell these apart.
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction("com.dalvitix.dev10.englishaudiobiblecev.Audio39376.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        broadcastIntent.putExtra("com.dalvitix.dev10.englishaudiobiblecev.PlaylistManager.extra.STATUS", this.status.name());
                        broadcastIntent.putExtra("com.dalvitix.dev10.englishaudiobiblecev.PlaylistManager.extra.FILENAME", filename);
                        broadcastManager.sendBroadcast(broadcastIntent);
                    }
                }
            }
            else if ("com.dalvitix.dev10.englishaudiobiblecev.Audio39376.PlaylistManager.action.EXPAND".equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);

                Playlist collapsedPlaylist = Audio39376_PlaylistManager.lastPlaylist;
                Playlist expandedPlaylist = null;

                if (collapsedPlaylist != null) {
                    String playlistId = collapsedPlaylist.id;
                    // The four resource ids default to 0 when the extra is absent, so callers must
                    // supply all of them.
                    int filesResId = intent.getIntExtra("com.dalvitix.dev10.englishaudiobiblecev.PlaylistManager.extra.FILES_RES_ID", 0);
                    int titlesResId = intent.getIntExtra("com.dalvitix.dev10.englishaudiobiblecev.PlaylistManager.extra.TITLES_RES_ID", 0);
                    int descriptionsResId = intent.getIntExtra("com.dalvitix.dev10.englishaudiobiblecev.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    int trackTypesResId = intent.getIntExtra("com.dalvitix.dev10.englishaudiobiblecev.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    String saveFilename = intent.getStringExtra("com.dalvitix.dev10.englishaudiobiblecev.PlaylistManager.extra.FILENAME");
                    // An empty filename disables saving; a null filename passes through, and
                    // savePlaylist then reports ERROR_SAVING.
                    boolean saveAfterExpanding = "".equals(saveFilename) ? false : intent.getBooleanExtra("com.dalvitix.dev10.englishaudiobiblecev.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);

                    // Returns early without building, so no EXPANDED status or broadcast follows.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, collapsedPlaylist.id);
                        expandedPlaylist = null;
                        return;
                    }
                    else if (collapsedPlaylist != null) {
                        Resources resources = this.getResources();

                        if (resources != null) {
                            // Builds the expanded playlist.
                            playlistBuilder = new Playlist.PlaylistBuilder(collapsedPlaylist.id, collapsedPlaylist.name);

                            if (playlistBuilder != null) {
                                String[] filenames = resources.getStringArray(filesResId);
                                String[] titles = resources.getStringArray(titlesResId);
                                String[] descriptions = resources.getStringArray(descriptionsResId);
                                String[] types = resources.getStringArray(trackTypesResId);
                                Playlist.PlaylistBuilder builder = playlistBuilder;
                                // The builder is seeded with the collapsed playlist's tracks,
                                // shuffle mode and owner class before addTracks receives the four
                                // resource arrays.
                                builder.tracks = collapsedPlaylist.tracks;
                                builder.tracks = collapsedPlaylist.tracks;
                                builder.shuffleMode = collapsedPlaylist.shuffleMode;
                                builder.shuffleMode = collapsedPlaylist.shuffleMode;
                                builder.ownerClassName = collapsedPlaylist.ownerClassName;
                                expandedPlaylist = builder.addTracks(filenames, titles, descriptions, types).build();
                            }
                        }
                    }

                    // The builder may have been cancelled from the main thread while addTracks or
                    // build ran, so this is checked before the result is used.
                    if (playlistBuilder != null && playlistBuilder.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                    else if (expandedPlaylist != null) {
                        // AudioService is told about the expanded playlist before the broadcast
                        // goes out.
                        setStatus(PlaylistStatus.EXPANDED);
                        AudioService.onPlaylistExpanded(expandedPlaylist);

                        if (expandedPlaylist != null) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction("com.dalvitix.dev10.englishaudiobiblecev.Audio39376.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            Audio39376_PlaylistManager.lastPlaylist = expandedPlaylist;
                            broadcastIntent.putExtra("com.dalvitix.dev10.englishaudiobiblecev.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
                            broadcastManager.sendBroadcast(broadcastIntent);
                        }

                        // Saving runs after the EXPANDED broadcast, so the final status becomes
                        // SAVED or ERROR_SAVING. A failed save sends an ERROR broadcast even
                        // though the expansion succeeded.
                        if (saveAfterExpanding) {
                            savePlaylist(expandedPlaylist, saveFilename);
                        }
                    }
                    else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                }
                else {
                    // No earlier playlist exists, so the error carries neither a filename nor an
                    // id.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            }
            else if ("com.dalvitix.dev10.englishaudiobiblecev.Audio39376.PlaylistManager.action.SAVE".equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                String filename = intent.getStringExtra("com.dalvitix.dev10.englishaudiobiblecev.PlaylistManager.extra.FILENAME");
                // Saves whatever lastPlaylist holds; if it is null, savePlaylist reports
                // ERROR_SAVING.
                Playlist playlist = Audio39376_PlaylistManager.lastPlaylist;
                savePlaylist(playlist, filename);
            }
            else if ("com.dalvitix.dev10.englishaudiobiblecev.Audio39376.PlaylistManager.action.CANCEL".equals(action)) {

            }
        }
    }

    /**
     * Returns a playlist only when the file loaded and is fresh enough; otherwise it returns null
     * and leaves the reason in the status.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        Playlist playlist = null;
        // Kept in the field rather than a local so that CANCEL and onDestroy can mark this load as
        // cancelled.
        playlistFile = new Playlist.PlaylistFile();

        if (playlistFile != null) {
            try {
                // The time is taken before loading, so the time spent loading is not counted in
                // the file's age.
                long now = System.currentTimeMillis();
                playlistFile.load(this, filename);

                // Loads the playlist.
                if (playlistFile.isCancelled() || playlistFile.isFailed()) {
                    if (playlistFile.isFailed()) {
                        setStatus(PlaylistStatus.ERROR_LOADING);
                    }
                }
                else {
                    long ageMillis = now - playlistFile.lastModified;

                    // With the one-day default and a file modified 25 hours ago, the age is
                    // 90,000,000 ms, which exceeds 86,400,000, so the file is STALE. A negative
                    // age, from a timestamp in the future, is also stale, and a limit of 0 or less
                    // accepts any age.
                    if (maxAgeMillis > 0 && (ageMillis < 0 || ageMillis > maxAgeMillis)) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        playlist = playlistFile.read(this);
                        setStatus(PlaylistStatus.FRESH);

                        // AudioService is notified only for fresh playlists, never for stale or
                        // failed ones.
                        AudioService.onPlaylistLoaded(playlist);
                    }
                }
            } catch (FileNotFoundException ex) {
                // FileNotFoundException is caught before IOException because it is a subclass;
                // otherwise it would be reported as ERROR_LOADING.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException ex) {
                ex.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }

    /**
     * On success, sets SAVED and broadcasts the filename. On any failure, sets ERROR_SAVING and
     * sends an ERROR broadcast.
     */
    private void savePlaylist(final Playlist playlist, final String saveFilename) {
        boolean savedPlaylist = false;

        if (playlist != null && saveFilename != null && !"".equals(saveFilename)) {
            setStatus(PlaylistStatus.SAVING);

            // Replaces the field used by LOAD; onDestroy leaves it alone while the status is
            // SAVING.
            playlistFile = new Playlist.PlaylistFile(playlist);

            if (playlistFile != null) {
                try {
                    playlistFile.save(this, saveFilename);
                    setStatus(PlaylistStatus.SAVED);
                    savedPlaylist = true;

                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction("com.dalvitix.dev10.englishaudiobiblecev.Audio39376.PlaylistManager.broadcast.PLAYLIST_SAVED");
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcastIntent.putExtra("com.dalvitix.dev10.englishaudiobiblecev.PlaylistManager.extra.FILENAME", saveFilename);
                    broadcastManager.sendBroadcast(broadcastIntent);
                } catch (IOException ex) {
                    ex.printStackTrace();
                    savedPlaylist = false;
                }
            }
        }

        // Covers a null playlist, a null or empty filename, and an IOException from save.
        if (!savedPlaylist) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(saveFilename, null);
        }
    }

    /**
     * commit writes synchronously, so a getStatus call from another component sees the new value
     * as soon as this returns. Mode 0 is private to the app.
     */
    private void setStatus(PlaylistStatus value) {
        status = value;
        SharedPreferences prefs = this.getSharedPreferences("com.dalvitix.dev10.englishaudiobiblecev.Audio39376.PlaylistManager", 0);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("STATUS", value.name());
                editor.commit();
            }
        }
    }

    /**
     * Returns UNKNOWN when no status has been stored yet. valueOf throws IllegalArgumentException
     * if the stored string is not a PlaylistStatus name.
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
        PlaylistStatus value = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences("com.dalvitix.dev10.englishaudiobiblecev.Audio39376.PlaylistManager", 0);
        if (prefs != null && prefs.contains("STATUS")) {
            value = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return value;
    }

    static boolean isExpanding(ContextWrapper context) {
        return getStatus(context) == PlaylistStatus.EXPANDING;
    }

    /**
     * These helpers read the persisted status, so they work without a reference to the running
     * service.
     */
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

    /**
     * The age limit is 0, so a file of any age is accepted. The default one-day limit applies only
     * to intents that omit the extra.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent("com.dalvitix.dev10.englishaudiobiblecev.Audio39376.PlaylistManager.action.LOAD", null, context, Audio39376_PlaylistManager.class);
        intent.putExtra("com.dalvitix.dev10.englishaudiobiblecev.PlaylistManager.extra.FILENAME", filename);
        intent.putExtra("com.dalvitix.dev10.englishaudiobiblecev.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return intent;
    }

    /**
     * Every error carries the current status name; the filename and playlist id are added only
     * when they are non-null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.dalvitix.dev10.englishaudiobiblecev.Audio39376.PlaylistManager.broadcast.ERROR");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.dalvitix.dev10.englishaudiobiblecev.PlaylistManager.extra.STATUS", this.status.name());
        if (filename != null)
            broadcastIntent.putExtra("com.dalvitix.dev10.englishaudiobiblecev.PlaylistManager.extra.FILENAME", filename);
        if (playlistId != null)
            broadcastIntent.putExtra("com.dalvitix.dev10.englishaudiobiblecev.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * The common prefix of the action and broadcast strings used above. The extra keys use a
     * different prefix without the Audio39376 segment.
     */
    public static String getActionPrefix() {
        return "com.dalvitix.dev10.englishaudiobiblecev.Audio39376.PlaylistManager.";
    }
}

/*
 * Runs playlist work on the background thread of an IntentService. A LOAD intent reads a playlist
 * file and keeps it only if it is recent enough, an EXPAND intent rebuilds the current playlist
 * from string-array resources and may then save it, and a SAVE intent writes the current playlist
 * to a file. Results go into the static current playlist, are passed to AudioService, and are
 * announced by local broadcasts whose action names share one prefix. Each phase also stores its
 * status in shared preferences so other components can query it through the static helpers. A
 * CANCEL intent is caught in onStartCommand on the main thread and flags the loader or builder
 * that is currently running.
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

// Loads, expands and saves playlists in the background and reports the outcome through local broadcasts
public class Audio39379_PlaylistManager extends IntentService {
    public Audio39379_PlaylistManager() {
        super("Audio39379_PlaylistManager");
    }

    /**
     * Static, so it outlives each service instance. EXPAND and SAVE work on whatever the last
     * successful LOAD or EXPAND stored here, or whatever other code passed to setCurrentPlaylist.
     */
    static private Playlist currentPlaylist = null;

    static void setCurrentPlaylist(Playlist newPlaylist) {
        currentPlaylist = newPlaylist;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * These are volatile because onStartCommand and onDestroy write them on the main thread while
     * onHandleIntent reads them on the worker thread. status mirrors the value that setStatus
     * persists.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private volatile boolean cancelled;
    private volatile Playlist.PlaylistFile playlistStore;
    private volatile Playlist.PlaylistBuilder playlistBuilder;

    private LocalBroadcastManager broadcastManager;

    /**
     * Sends the shared ERROR action for both failures and cancellations. It carries the current
     * status name, so callers set the status first; receivers tell the cases apart by that extra.
     * Filename and playlist id are added only when they are non-null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent broadcastIntent = new Intent();

        broadcastIntent.setAction(getActionPrefix() + "broadcast.ERROR");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

        broadcastIntent.putExtra("com.dalvitix.dev10.englishaudiobiblecev.PlaylistManager.extra.STATUS", status.name());

        if (filename != null)
            broadcastIntent.putExtra("com.dalvitix.dev10.englishaudiobiblecev.PlaylistManager.extra.FILENAME", filename);

        if (playlistId != null)
            broadcastIntent.putExtra("com.dalvitix.dev10.englishaudiobiblecev.PlaylistManager.extra.PLAYLIST_ID", playlistId);

        broadcastManager.sendBroadcast(broadcastIntent);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // The loader is marked cancelled only when no save is under way, so a save in progress at
        // destruction is not flagged. The builder is cancelled in any status.
        if (status != PlaylistStatus.SAVING) {
            if (playlistStore != null && (playlistStore.isRunning() || playlistStore.isPending()))
                playlistStore.state = Playlist.PlaylistFile.LoaderState.CANCELLED;
        }

        if (playlistBuilder != null && (playlistBuilder.isPending() || playlistBuilder.isRunning()))
            playlistBuilder.cancel();

        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // onStartCommand runs before the intent is queued, so CANCEL reaches the job the worker is
        // running now instead of waiting behind it. The CANCEL intent is still handed to super and
        // later reaches onHandleIntent, which does nothing with it.
        if (intent != null && (getActionPrefix() + "action.CANCEL").equals(intent.getAction())) {
            cancelled = true;

            if (playlistStore != null) {
                playlistStore.state = Playlist.PlaylistFile.LoaderState.CANCELLED;
            }

            if (playlistBuilder != null)
                playlistBuilder.cancel();

            stopSelf();
        }

        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // A null intent carries no action, so there is nothing to do.
        if (intent == null)
            return;

        final String action = intent.getAction();

        if ((getActionPrefix() + "action.LOAD").equals(action)) {
            setStatus(PlaylistStatus.LOADING);

            final String filename = intent.getStringExtra("com.dalvitix.dev10.englishaudiobiblecev.PlaylistManager.extra.FILENAME");
            // The default applies only when the extra is missing. createLoadIntent always puts 0,
            // which turns off the age check in loadPlaylist.
            final long maxAgeMilliSecs = intent.getLongExtra("com.dalvitix.dev10.englishaudiobiblecev.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);

            // A missing or empty filename fails before any file access. broadcastError leaves out
            // the filename extra when it is null.
            if (filename == null || "".equals(filename)) {
                setStatus(PlaylistStatus.ERROR_LOADING);

                broadcastError(filename, null);

                return;
            }

            final Playlist playlist = loadPlaylist(filename, maxAgeMilliSecs);

            // If loading or expanding was cancelled
            if (cancelled || (playlistStore != null && playlistStore.isCancelled()) || (playlistBuilder != null && playlistBuilder.isCancelled())) {
                // Cancellation is checked before the result, so a cancelled run is reported as
                // CANCELLED_LOADING rather than PLAYLIST_NOT_LOADED.
                setStatus(PlaylistStatus.CANCELLED_LOADING);

                broadcastError(filename, null);

                return;
            }

            if (playlist != null) {
                if (playlist != null) {
                    Intent broadcastIntent = new Intent();

                    broadcastIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_LOADED");
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

                    // The static playlist is set before the broadcast, so receivers that call
                    // getCurrentPlaylist see the new one.
                    setCurrentPlaylist(playlist);

                    broadcastIntent.putExtra("com.dalvitix.dev10.englishaudiobiblecev.PlaylistManager.extra.FILENAME", filename);
                    broadcastIntent.putExtra("com.dalvitix.dev10.englishaudiobiblecev.PlaylistManager.extra.PLAYLIST_ID", playlist.id);

                    broadcastManager.sendBroadcast(broadcastIntent);
                }
            } else {
                // The status extra lets receivers tell STALE, NOT_FOUND and ERROR_LOADING apart,
                // since each of them yields a null playlist.
                Intent broadcastIntent = new Intent();

                broadcastIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED");
                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

                broadcastIntent.putExtra("com.dalvitix.dev10.englishaudiobiblecev.PlaylistManager.extra.STATUS", status.name());
                broadcastIntent.putExtra("com.dalvitix.dev10.englishaudiobiblecev.PlaylistManager.extra.FILENAME", filename);

                broadcastManager.sendBroadcast(broadcastIntent);
            }
        } else if ((getActionPrefix() + "action.EXPAND").equals(action)) {
            setStatus(PlaylistStatus.EXPANDING);

            // EXPAND needs a playlist from an earlier LOAD or from setCurrentPlaylist; without one
            // it ends with ERROR_EXPANDING.
            final Playlist playlist = currentPlaylist;

            final String playlistId;
            final String filename;

            final boolean saveAfterExpanding;

            final int filesResId;
            final int titlesResId;
            final int descriptionsResId;
            final int trackTypesResId;

            if (playlist != null) {
                playlistId = playlist.id;

                // Each resource id defaults to 0 when its extra is absent. Each must name a
                // string-array resource, because all four are read with getStringArray below.
                filesResId = intent.getIntExtra("com.dalvitix.dev10.englishaudiobiblecev.PlaylistManager.extra.FILES_RES_ID", 0);
                titlesResId = intent.getIntExtra("com.dalvitix.dev10.englishaudiobiblecev.PlaylistManager.extra.TITLES_RES_ID", 0);
                descriptionsResId = intent.getIntExtra("com.dalvitix.dev10.englishaudiobiblecev.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                trackTypesResId = intent.getIntExtra("com.dalvitix.dev10.englishaudiobiblecev.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);

                filename = intent.getStringExtra("com.dalvitix.dev10.englishaudiobiblecev.PlaylistManager.extra.FILENAME");

                // Trace: filename "" gives false. A null filename passes the check and the extra
                // is read, and a later savePlaylist with that null name ends in ERROR_SAVING.
                saveAfterExpanding = !"".equals(filename) ? intent.getBooleanExtra("com.dalvitix.dev10.englishaudiobiblecev.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false) : false;
            } else {
                setStatus(PlaylistStatus.ERROR_EXPANDING);

                broadcastError(null, null);

                return;
            }

            Playlist resultPlaylist = null;

            // If loading or expanding was cancelled
            if (cancelled) {
                // At this point only the flag can show a cancel, because the builder for this
                // intent has not been created yet.
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);

                broadcastError(null, playlist.id);

                return;
            } else if (playlist != null) {
                Resources resources = getResources();

                if (resources != null) {
                    // The builder is kept in a field so onStartCommand and onDestroy can cancel it
                    // while addTracks and build run. Only id, name and metadata are copied from
                    // the current playlist; the tracks come solely from the resource arrays.
                    playlistBuilder = new Playlist.PlaylistBuilder(playlist.id, playlist.name);

                    if (playlistBuilder != null) {
                        String[] files = resources.getStringArray(filesResId);

                        String[] titles = resources.getStringArray(titlesResId);
                        String[] descriptions = resources.getStringArray(descriptionsResId);
                        String[] trackTypes = resources.getStringArray(trackTypesResId);

                        playlistBuilder.description = playlist.description;

                        playlistBuilder.author = playlist.author;
                        playlistBuilder.author = playlist.author;
                        playlistBuilder.copyright = playlist.copyright;
                        playlistBuilder.ownerClassName = playlist.ownerClassName;

                        resultPlaylist = playlistBuilder.addTracks(files, titles, descriptions, trackTypes).build();
                    }
                }
            }

            // Checked after build, so a cancel that arrives during addTracks or build discards the
            // result even when it is non-null.
            if (playlistBuilder != null && playlistBuilder.isCancelled()) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);

                broadcastError(null, playlistId);

                return;
            }

            if (resultPlaylist != null) {
                // AudioService receives the expanded playlist before the broadcast and before any
                // save.
                setStatus(PlaylistStatus.EXPANDED);

                // The playlist passed here is the expanded one, resultPlaylist.
                AudioService.onPlaylistExpanded(resultPlaylist);

                if (resultPlaylist != null) {
                    Intent broadcastIntent = new Intent();

                    broadcastIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_EXPANDED");
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

                    setCurrentPlaylist(resultPlaylist);

                    broadcastIntent.putExtra("com.dalvitix.dev10.englishaudiobiblecev.PlaylistManager.extra.PLAYLIST_ID", resultPlaylist.id);

                    broadcastManager.sendBroadcast(broadcastIntent);
                }

                // Saving runs on the same worker thread after the broadcast, so PLAYLIST_EXPANDED
                // is sent before PLAYLIST_SAVED or the save's ERROR.
                if (saveAfterExpanding)
                    savePlaylist(resultPlaylist, filename);
            } else {
                setStatus(PlaylistStatus.ERROR_EXPANDING);

                broadcastError(null, playlistId);
            }
        } else if ((getActionPrefix() + "action.SAVE").equals(action)) {
            setStatus(PlaylistStatus.SAVING);

            // SAVE writes the static current playlist. A null playlist is rejected inside
            // savePlaylist.
            final Playlist playlist = currentPlaylist;

            String filename = intent.getStringExtra("com.dalvitix.dev10.englishaudiobiblecev.PlaylistManager.extra.FILENAME");

            savePlaylist(playlist, filename);
        } else if ((getActionPrefix() + "action.CANCEL").equals(action)) {
            // Cancelling is handled in onStartCommand
        }
    }

    /**
     * Returns the playlist only when the load was neither cancelled nor failed and the file is
     * fresh; otherwise it returns null. Status outcomes: a cancel leaves LOADING unchanged,
     * failure and other IOExceptions give ERROR_LOADING, an old file gives STALE, and a missing
     * file gives NOT_FOUND. The store sits in a field so a cancel can reach it.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMilliSecs) {
        Playlist playlist;

        playlistStore = new Playlist.PlaylistFile();

        if (playlistStore != null) {
            try {
                // The time is taken before load, so the time spent loading is not added to the
                // file's age.
                long currentMilliSecs = System.currentTimeMillis();

                playlistStore.load(this, filename);

                if (playlistStore.isCancelled()) {
                    playlist = null;
                } else if (playlistStore.isFailed()) {
                    playlist = null;

                    setStatus(PlaylistStatus.ERROR_LOADING);
                } else {
                    long ageMilliSecs = currentMilliSecs - playlistStore.lastModified;

                    // Example: with maxAge 60000 and lastModified 30000 ms before now, age is
                    // 30000 and the result is FRESH; at 90000 ms it is STALE. A maxAge of 0 or
                    // less accepts any age. A negative age, meaning the timestamp is after now, is
                    // stale unless maxAge is 0 or less.
                    if (maxAgeMilliSecs <= 0 || (ageMilliSecs >= 0 && ageMilliSecs <= maxAgeMilliSecs)) {
                        playlist = playlistStore.read(this);

                        setStatus(PlaylistStatus.FRESH);

                        AudioService.onPlaylistLoaded(playlist);
                    } else {
                        playlist = null;

                        setStatus(PlaylistStatus.STALE);
                    }
                }
            } catch (FileNotFoundException e) {
                playlist = null;

                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                playlist = null;

                e.printStackTrace();

                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        } else
            playlist = null;

        return playlist;
    }

    /**
     * Rejects a null playlist or a null or empty filename with ERROR_SAVING. SAVING is set again
     * because this is also called after EXPAND, where the status is EXPANDED.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);

            broadcastError(filename, null);

            return;
        }

        setStatus(PlaylistStatus.SAVING);

        // The store is replaced by one that wraps the playlist, so a CANCEL during the save
        // targets this object. It also means onDestroy, seeing SAVING, leaves it alone.
        playlistStore = new Playlist.PlaylistFile(playlist);

        if (playlistStore != null) {
            try {
                playlistStore.save(this, filename);

                setStatus(PlaylistStatus.SAVED);

                Intent broadcastIntent = new Intent();

                broadcastIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_SAVED");
                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

                broadcastIntent.putExtra("com.dalvitix.dev10.englishaudiobiblecev.PlaylistManager.extra.FILENAME", filename);

                broadcastManager.sendBroadcast(broadcastIntent);
            } catch (IOException e) {
                e.printStackTrace();

                setStatus(PlaylistStatus.ERROR_SAVING);

                broadcastError(filename, null);
            }
        }
    }

    /**
     * commit writes synchronously before returning, so getStatus called right afterwards from
     * another component sees the new value.
     */
    private void setStatus(PlaylistStatus newStatus) {
        status = newStatus;

        SharedPreferences sharedPreferences = getSharedPreferences("com.dalvitix.dev10.englishaudiobiblecev.Audio39379.PlaylistManager", Context.MODE_PRIVATE);

        if (sharedPreferences != null) {
            SharedPreferences.Editor editor = sharedPreferences.edit();

            if (editor != null) {
                editor.putString("STATUS", status.name());

                editor.commit();
            }
        }
    }

    /**
     * Returns UNKNOWN when nothing has been stored yet. setStatus stores name(), so valueOf maps
     * it back to the same constant.
     */
    static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        SharedPreferences sharedPreferences = contextWrapper.getSharedPreferences("com.dalvitix.dev10.englishaudiobiblecev.Audio39379.PlaylistManager", Context.MODE_PRIVATE);

        if (sharedPreferences != null && sharedPreferences.contains("STATUS"))
            status = PlaylistStatus.valueOf(sharedPreferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));

        return status;
    }

    static boolean isExpanding(ContextWrapper contextWrapper) {
        return (getStatus(contextWrapper) == PlaylistStatus.EXPANDING);
    }

    /**
     * True between the start of a LOAD or EXPAND and the status that ends it. A cancelled load
     * leaves LOADING stored until CANCELLED_LOADING is written.
     */
    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = getStatus(contextWrapper);

        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = getStatus(contextWrapper);

        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

    /**
     * Builds an explicit intent for this service with the LOAD action. The max age is 0, so the
     * file is accepted whatever its age.
     */
    static Intent createLoadIntent(Context context, String filename) {
        final Intent intent = new Intent(getActionPrefix() + "action.LOAD", null, context, Audio39379_PlaylistManager.class);

        intent.putExtra("com.dalvitix.dev10.englishaudiobiblecev.PlaylistManager.extra.FILENAME", filename);
        intent.putExtra("com.dalvitix.dev10.englishaudiobiblecev.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);

        return intent;
    }

    /**
     * Every action and broadcast name is this prefix plus a suffix, so senders and receiver
     * filters must build their names from it.
     */
    public static String getActionPrefix() {
        return "com.dalvitix.dev10.englishaudiobiblecev.Audio39379.PlaylistManager.";
    }
}

/*
 * Loads, expands and saves playlists on the service's worker thread, reporting each outcome as a
 * local broadcast and recording progress as a status that is kept in a field and also written to
 * private shared preferences so other components can poll it. LOAD reads a playlist file, rejects
 * it as stale when it is older than a maximum age, hands it to AudioService and publishes it as
 * the static current playlist. EXPAND builds a new playlist from the current one plus tracks taken
 * from four string-array resources, and can then save it. SAVE writes the current playlist to a
 * named file. A CANCEL intent, seen on the main thread, sets a flag and cancels whichever loader
 * or builder is active.
 */
package com.dalvitix.dev10.englishaudiobiblecev;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio39381_PlaylistManager extends IntentService {

    /**
     * Static, so it outlives any one service instance; it is set by the broadcast helpers and the
     * setter, and read as the input for EXPAND and SAVE.
     */
    private static Playlist currentPlaylist;
    private android.support.v4.content.LocalBroadcastManager broadcastManager;
    /**
     * Written on the worker thread and read on the main thread in onStartCommand and onDestroy,
     * hence volatile; it is replaced on each load and each save.
     */
    private volatile Playlist.PlaylistFile loader;
    /**
     * Holds the builder from the latest EXPAND request; it is not cleared afterwards, so later
     * requests can still see its cancelled state.
     */
    private volatile Playlist.PlaylistBuilder expander;
    /**
     * Set only by a CANCEL intent and never cleared, so every LOAD or EXPAND handled later by this
     * instance reports cancellation.
     */
    private volatile boolean cancelRequested;
    /**
     * Mirrors the value persisted by setStatus; error and not-loaded broadcasts carry its name.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    
    static void setCurrentPlaylist(final Playlist playlist) {
        currentPlaylist = playlist;
    }
    
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    public Audio39381_PlaylistManager() {
        super("Audio39381_PlaylistManager");
    }
    
    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }
    
    @Override
    public void onDestroy() {
        // While a save is running, the loader is left alone so that destroying the service does
        // not mark that write as cancelled.
        if (status != PlaylistStatus.SAVING && loader != null) {
            if (loader.isRunning() || loader.isPending()) {
                loader.state = Playlist.PlaylistFile.LoaderState.CANCELLED;
            }
        }
        if (expander != null) {
            if (expander.isRunning() || expander.isPending()) {
                expander.cancel();
            }
        }
        super.onDestroy();
    }

    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        // Runs on the main thread before the intent is queued, so CANCEL can act while
        // onHandleIntent is still busy with an earlier request; the intent is still passed to
        // super and later reaches the empty CANCEL branch.
        if (intent != null) {
            final String action = intent.getAction();
            if ((getActionPrefix() + "action.CANCEL").equals(action)) {
                cancelRequested = true;
                if (loader != null) {
                    loader.state = Playlist.PlaylistFile.LoaderState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * This method is invoked on the worker thread with a request to process.
     * Only one Intent is processed at a time, but the processing happens on a 
     * worker thread that runs independently from other application logic.
     * So, if this code takes a long time, it will hold up other requests to
     * the same IntentService, but it will not hold up anything else.
     * When all requests have been handled, the IntentService stops itself, 
     * so you should not call {@link #stopSelf}.
     * 
     * @param intent The value passed to {@link
     *               android.content.Context#startService(Intent)}.
     */
    @Override
    protected void onHandleIntent(final Intent intent) {
        if (intent!= null) {
            final String action = intent.getAction();
            if ((getActionPrefix() + "action.LOAD").equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String playlistFileName = intent.getStringExtra("com.dalvitix.dev10.englishaudiobiblecev.PlaylistManager.extra.FILENAME");
                // When the extra is absent the limit is 86400000 ms, which is 24 hours;
                // createLoadIntent passes 0, which turns the age check off.
                final long maxAgeMillisecs    = intent.getLongExtra("com.dalvitix.dev10.englishaudiobiblecev.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
                // A missing or empty file name is reported as an error broadcast with no file name
                // attached.
                if (playlistFileName == null || "".equals(playlistFileName)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(playlistFileName, null);
                }
                else {
                    final Playlist playlist = loadPlaylist(playlistFileName, maxAgeMillisecs);
                    // Cancellation is checked only after loading returns, through the flag, the
                    // loader's state, or a builder left over from an earlier EXPAND.
                    if (cancelRequested || (loader != null && loader.isCancelled())
                                || (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(playlistFileName, null);
                    }
                    else if (playlist != null) {
                        broadcastPlaylistLoaded(playlistFileName,playlist);
                    }
                    else {
                        // No playlist and no cancellation: the status tells receivers why, for
                        // example STALE when the file was too old, or NOT_FOUND.
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED");
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        broadcastIntent.putExtra("com.dalvitix.dev10.englishaudiobiblecev.PlaylistManager.extra.STATUS",status.name());
                        broadcastIntent.putExtra("com.dalvitix.dev10.englishaudiobiblecev.PlaylistManager.extra.FILENAME",playlistFileName);
                        broadcastManager.sendBroadcast(broadcastIntent);
                    }
                }
            } else if ((getActionPrefix() + "action.EXPAND").equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Read once so that the rest of this request works on the same playlist even if
                // the static field changes.
                Playlist prevPlaylist = currentPlaylist;
                if (prevPlaylist != null) {
                    final String prevPlaylistId = prevPlaylist.id;
                    Playlist expandedPlaylist = null;
                    final int filesResId        = intent.getIntExtra("com.dalvitix.dev10.englishaudiobiblecev.PlaylistManager.extra.FILES_RES_ID", 0);
                    final int titlesResId       = intent.getIntExtra("com.dalvitix.dev10.englishaudiobiblecev.PlaylistManager.extra.TITLES_RES_ID", 0);
                    final int descriptionsResId = intent.getIntExtra("com.dalvitix.dev10.englishaudiobiblecev.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    final int trackTypesResId   = intent.getIntExtra("com.dalvitix.dev10.englishaudiobiblecev.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    final String playlistFileName = intent.getStringExtra("com.dalvitix.dev10.englishaudiobiblecev.PlaylistManager.extra.FILENAME");
                    // Saving needs a non-empty name and the flag; a null name passes this test,
                    // but savePlaylist then rejects it and reports ERROR_SAVING.
                    final boolean saveAfterExpanding = !"".equals(playlistFileName) 
                            && intent.getBooleanExtra("com.dalvitix.dev10.englishaudiobiblecev.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
                    // When a cancel came in before any work started, the previous playlist's id
                    // goes with the error.
                    if (cancelRequested) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, prevPlaylist.id);
                        return;
                    }
                    else  if (prevPlaylist != null) {
                        final Resources resources = getResources();
                        if (resources != null) {
                            // The builder starts from the previous playlist's id and name, copies
                            // its other fields and tracks, then addTracks appends the entries from
                            // the four resource arrays.
                            expander = new Playlist.PlaylistBuilder(prevPlaylist.id,prevPlaylist.name);
                            if (expander != null) {
                                final String[] fileUris  = resources.getStringArray(filesResId);
                                final String[] titles 	 = resources.getStringArray(titlesResId);
                                final String[] descs  	 = resources.getStringArray(descriptionsResId);
                                final String[] trackTypes = resources.getStringArray(trackTypesResId);
                                final Playlist.PlaylistBuilder builder = expander;
                                builder.artwork = prevPlaylist.artwork;
                                builder.category = prevPlaylist.category;
                                builder.description = prevPlaylist.description;
                                builder.tracks = prevPlaylist.tracks;
                                builder.ownerClassName = prevPlaylist.ownerClassName;
                                expandedPlaylist = builder
                                        .addTracks(fileUris, titles, descs, trackTypes)
                                        .build();
                            }
                        }
                    }
                    // A CANCEL arriving while the tracks were being added shows up here as a
                    // cancelled builder.
                    if (expander != null &&  expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, prevPlaylistId);
                    }
                    else if (expandedPlaylist != null) {
                        // AudioService is given the playlist first, then the broadcast publishes
                        // it as current; saving comes last, so the status moves on from EXPANDED
                        // to SAVING and then SAVED or ERROR_SAVING.
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService receives the expanded playlist.
                        AudioService.onPlaylistExpanded(expandedPlaylist);
                        broadcastPlaylistExpanded(expandedPlaylist);
                        if (saveAfterExpanding) {
                            savePlaylist(expandedPlaylist, playlistFileName);
                        }
                    }
                    else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, prevPlaylistId);
                    }
                }
                else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if ((getActionPrefix() + "action.SAVE").equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // Whatever playlist is current at this moment is written; if there is none,
                // savePlaylist reports ERROR_SAVING.
                final Playlist playlist        = currentPlaylist;
                final String playlistFileName = intent.getStringExtra("com.dalvitix.dev10.englishaudiobiblecev.PlaylistManager.extra.FILENAME");
                savePlaylist(playlist, playlistFileName);
            } else if ((getActionPrefix() + "action.CANCEL").equals(action)) {
                
            }
        }
    }
    
    /**
     * Stores the loader in the field so that CANCEL and onDestroy can reach it, and returns null
     * whenever the playlist is stale, missing, unreadable, cancelled or failed.
     */
    private Playlist loadPlaylist(final String filename, final long maxAgeMillisecs) {
        Playlist loadedPlaylist = null;
        loader = new Playlist.PlaylistFile();
        if (loader != null) {
            try {
                // The time is taken before the load, so the file's age is measured from the start
                // of the request.
                final long nowMillisecs = System.currentTimeMillis();
                loader.load(Audio39381_PlaylistManager.this,filename);
                if (!loader.isCancelled() && !loader.isFailed()) {
                    final long ageMillisecs = (nowMillisecs - loader.lastModified);
                    // With a positive limit, a file dated in the future or older than the limit
                    // counts as stale and is not read; for example, a limit of 86400000 and an age
                    // of 90000000 gives STALE and a null result, while a limit of 0 always reads
                    // the file.
                    if (maxAgeMillisecs > 0 && (ageMillisecs < 0 || ageMillisecs > maxAgeMillisecs)) {
                        setStatus(PlaylistStatus.STALE);
                    }
                    else {
                        loadedPlaylist = loader.read(Audio39381_PlaylistManager.this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService receives the playlist before onHandleIntent broadcasts it.
                        AudioService.onPlaylistLoaded(loadedPlaylist);
                    }
                }
            } catch (final FileNotFoundException notFoundException) {
                // The file-not-found case is caught before the general IOException, so a missing
                // file gets NOT_FOUND rather than ERROR_LOADING.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (final IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return loadedPlaylist;
    }
    
    /**
     * On success, sets SAVED, sends PLAYLIST_SAVED and returns early; rejected input or an
     * IOException falls through to ERROR_SAVING and an error broadcast carrying the file name.
     */
    private void savePlaylist(final Playlist playlist, final String playlistFileName) {
        if (playlist != null && playlistFileName != null && !"".equals(playlistFileName)) { 
            setStatus(PlaylistStatus.SAVING);
            // Replaces the loader with one that wraps the playlist; onDestroy leaves it alone
            // because the status is SAVING.
            loader = new Playlist.PlaylistFile(playlist);
            if (loader == null) {
                return;
            }
            try {
                loader.save(Audio39381_PlaylistManager.this,playlistFileName);
                setStatus(PlaylistStatus.SAVED);
                Intent broadcastIntent = new Intent();
                broadcastIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_SAVED");
                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                broadcastIntent.putExtra("com.dalvitix.dev10.englishaudiobiblecev.PlaylistManager.extra.FILENAME",playlistFileName);
                broadcastManager.sendBroadcast(broadcastIntent);
                return;
            } catch (final IOException e) {
                e.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(playlistFileName, null);
    }
    
    private void broadcastPlaylistLoaded(final String playlistFileName, final Playlist playlist) {
        if (playlist != null) {
            Intent broadcastIntent = new Intent();
            broadcastIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_LOADED");
            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
            // The current playlist is set before sending, so receivers that call
            // getCurrentPlaylist see the new one; the status stays FRESH as loadPlaylist left it.
            currentPlaylist = playlist;
            broadcastIntent.putExtra("com.dalvitix.dev10.englishaudiobiblecev.PlaylistManager.extra.FILENAME",playlistFileName);
            broadcastIntent.putExtra("com.dalvitix.dev10.englishaudiobiblecev.PlaylistManager.extra.PLAYLIST_ID",playlist.id);
            broadcastManager.sendBroadcast(broadcastIntent);
        }
    }

    private void broadcastPlaylistExpanded(final Playlist playlist) {
        if (playlist != null) {
            Intent broadcastIntent = new Intent();
            broadcastIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_EXPANDED");
            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
            // As with loading, the current playlist is updated before the broadcast goes out.
            currentPlaylist = playlist;
            broadcastIntent.putExtra("com.dalvitix.dev10.englishaudiobiblecev.PlaylistManager.extra.PLAYLIST_ID",playlist.id);
            broadcastManager.sendBroadcast(broadcastIntent);
        }
    }
    
    /**
     * Always carries the status name, which tells receivers what failed; the file name and
     * playlist id are added only when they are known.
     */
    private void broadcastError(final String playlistFileName, final String playlistId) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(getActionPrefix() + "broadcast.ERROR");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.dalvitix.dev10.englishaudiobiblecev.PlaylistManager.extra.STATUS",status.name());
        if (playlistFileName != null) {
            broadcastIntent.putExtra("com.dalvitix.dev10.englishaudiobiblecev.PlaylistManager.extra.FILENAME",playlistFileName);
        }
        if (playlistId != null) {
            broadcastIntent.putExtra("com.dalvitix.dev10.englishaudiobiblecev.PlaylistManager.extra.PLAYLIST_ID",playlistId);
        }
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    private void setStatus(final PlaylistStatus newStatus) {
        status = newStatus;
        // commit writes synchronously, so a getStatus call made right after this one sees the new
        // value; that blocking write happens on the worker thread for the request handlers.
        final SharedPreferences sharedPrefs = getSharedPreferences("com.dalvitix.dev10.englishaudiobiblecev.Audio39381.PlaylistManager", MODE_PRIVATE);
        if (sharedPrefs != null) {
            final SharedPreferences.Editor editor = sharedPrefs.edit();
            if (editor != null) {
                editor.putString("STATUS", newStatus.name());
                editor.commit();
            }
        }
    }

    /**
     * Returns UNKNOWN until a status has been stored; Enum.valueOf throws if the stored text is
     * not a PlaylistStatus name.
     */
    static PlaylistStatus getStatus(final ContextWrapper contextWrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        final SharedPreferences sharedPrefs = contextWrapper.getSharedPreferences("com.dalvitix.dev10.englishaudiobiblecev.Audio39381.PlaylistManager", Context.MODE_PRIVATE);
        if (sharedPrefs != null && sharedPrefs.contains("STATUS")) {
            status = PlaylistStatus.valueOf(sharedPrefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }
    
    static boolean isExpanding(final ContextWrapper contextWrapper) {
        return getStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }
    
    static boolean isLoadingOrExpanding(final ContextWrapper contextWrapper) {
        final PlaylistStatus status = getStatus(contextWrapper);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }
    
    static boolean isSavingOrExpanding(final ContextWrapper contextWrapper) {
        final PlaylistStatus status = getStatus(contextWrapper);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }
    
    
    /**
     * Sets the maximum age to 0, so loads started through this intent skip the staleness check and
     * read the file whatever its age.
     */
    static Intent createLoadIntent(final Context context, final String playlistFileName) {
        final Intent intent = new Intent(getActionPrefix() + "action.LOAD", null, context, Audio39381_PlaylistManager.class);
        intent.putExtra("com.dalvitix.dev10.englishaudiobiblecev.PlaylistManager.extra.FILENAME", playlistFileName);
        intent.putExtra("com.dalvitix.dev10.englishaudiobiblecev.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return intent;
    }
    
    /**
     * Prepended to every action and broadcast name, so senders, this service and receivers must
     * all build names with this same prefix to match.
     */
    public static String getActionPrefix() {
        return "com.dalvitix.dev10.englishaudiobiblecev.Audio39381.PlaylistManager.";
    }
    
}

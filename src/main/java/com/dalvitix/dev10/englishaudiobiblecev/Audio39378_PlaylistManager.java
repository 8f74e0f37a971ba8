/*
 * Runs playlist work one request at a time on a background worker thread: loading a playlist from
 * a file, expanding the current playlist with tracks from string-array resources, and saving a
 * playlist to a file. Requests arrive as intents, but cancel requests are caught in onStartCommand
 * on the main thread, where they set the volatile fields that the worker checks between steps. The
 * current playlist is kept in one static field, shared through setPlaylist and getPlaylist, and it
 * is replaced only after a load or an expansion succeeds. Each status change is written to private
 * shared preferences so that readStatus and its helpers can report progress from any context, and
 * every outcome is sent as a local broadcast.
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

public class Audio39378_PlaylistManager extends IntentService
{
    /**
     * Every action and broadcast name starts with this prefix, and getActionPrefix exposes it, so
     * changing it renames every action that receivers match on.
     */
    private static final String ACTION_PREFIX = "com.dalvitix.dev10.englishaudiobiblecev.Audio39378.PlaylistManager.";

    // Actions
    private static final String ACTION_LOAD =
            ACTION_PREFIX + "action.LOAD";
    private static final String ACTION_CANCEL =
            ACTION_PREFIX + "action.CANCEL";
    private static final String ACTION_EXPAND =
            ACTION_PREFIX + "action.EXPAND";
    private static final String ACTION_SAVE =
            ACTION_PREFIX + "action.SAVE";

    // Preferences file name and extras
    private static final String PREFS_NAME =
            "com.dalvitix.dev10.englishaudiobiblecev.Audio39378.PlaylistManager";
    private static final String EXTRA_PREFIX =
            "com.dalvitix.dev10.englishaudiobiblecev.PlaylistManager.extra.";
    private static final String EXTRA_FILENAME =
            EXTRA_PREFIX + "FILENAME";
    private static final String EXTRA_FILES_RES_ID =
            EXTRA_PREFIX + "FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID =
            EXTRA_PREFIX + "TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID =
            EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID =
            EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING =
            EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
    /**
     * A value of zero or less turns off the age check in loadPlaylist; when the extra is absent,
     * onHandleIntent uses one day (24*60*60*1000 = 86,400,000 ms).
     */
    private static final String EXTRA_MAX_AGE_MILLISECS =
            EXTRA_PREFIX + "MAX_AGE_MILLISECS";
    private static final String EXTRA_STATUS =
            EXTRA_PREFIX + "STATUS";
    private static final String EXTRA_PLAYLIST_ID =
            EXTRA_PREFIX + "PLAYLIST_ID";

    // Preference keys
    private static final String STATE_STATUS = "STATUS";

    // Broadcasts
    private static final String BROADCAST_PREFIX =
            ACTION_PREFIX + "broadcast.";
    private static final String BROADCAST_PLAYLIST_LOADED =
            BROADCAST_PREFIX + "PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED =
            BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_SAVED =
            BROADCAST_PREFIX + "PLAYLIST_SAVED";
    public static final String BROADCAST_PLAYLIST_EXPANDED =
            BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
    /**
     * The error broadcast carries the status name and, when known, the filename or the playlist
     * id.
     */
    static final String BROADCAST_ERROR =
            BROADCAST_PREFIX + "ERROR";

    /**
     * These three fields are written by the worker thread and also by onStartCommand and onDestroy
     * on the main thread, so they are volatile to let each thread see the other's writes.
     */
    private volatile Playlist.PlaylistFile playlistFile;
    private volatile Playlist.PlaylistBuilder playlistBuilder;
    private volatile boolean cancelled;
    /**
     * Static, so the current playlist outlives each service instance and is shared with code that
     * calls setPlaylist and getPlaylist.
     */
    private static Playlist playlist;
    private LocalBroadcastManager broadcastManager;
    /**
     * Mirrors the value that setStatus saves; broadcastError reads it, so the status must be set
     * before an error is broadcast.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    public Audio39378_PlaylistManager()
    {
        super("Audio39378_PlaylistManager");
    }

    /**
     * Sets the playlist that later EXPAND and SAVE requests act on.
     */
    static void setPlaylist(Playlist playlist)
    {
        com.dalvitix.dev10.englishaudiobiblecev.Audio39378_PlaylistManager.playlist = playlist;
    }

    static Playlist getPlaylist()
    { return playlist; }

    @Override
    public void onCreate()
    {
        super.onCreate();
        // Created before any request is handled; all results go through it, so broadcasts stay
        // inside this app's process.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy()
    {
        // Let a save finish; otherwise cancel file work in progress.
        if (status != PlaylistStatus.SAVING)
        {
            if (playlistFile != null && (playlistFile.isRunning() || playlistFile.isPending()))
            {
                playlistFile.state = Playlist.PlaylistFile.LoaderState.CANCELLED;
            }
        }

        // The builder is cancelled whatever the status is, unlike the file, which is spared while
        // saving.
        if (playlistBuilder != null && (playlistBuilder.isRunning() || playlistBuilder.isPending()))
        {
            playlistBuilder.cancel();
        }

        super.onDestroy();
    }

    /**
     * This runs on the main thread before the intent joins the worker's queue, so a cancel takes
     * effect at once instead of waiting behind earlier queued requests.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        if (intent != null)
        {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action))
            {
                // The LOAD path checks this flag after loading, and the EXPAND path checks it
                // before building.
                cancelled = true;
                if (playlistFile != null)
                    playlistFile.state = Playlist.PlaylistFile.LoaderState.CANCELLED;
                if (playlistBuilder != null)
                {
                    playlistBuilder.cancel();
                }
                // Stopping leads on to onDestroy, which cancels file or builder work that is still
                // pending or running.
                stopSelf();
            }
        }
        // The CANCEL intent is still queued, and it reaches an empty branch in onHandleIntent.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        Intent broadcast;
        if (intent != null)
        {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action))
            {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24 * 60 * 60 * 1000);
                Playlist loaded;
                // A null or empty filename is reported as ERROR_LOADING without touching any file.
                if (filename != null && !"".equals(filename))
                    loaded = loadPlaylist(filename, maxAgeMillis);
                else
                {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                // Cancellation is checked before the result, so a cancel that arrives during a
                // load reports CANCELLED_LOADING even if a playlist came back.
                if (cancelled || (playlistFile != null && playlistFile.isCancelled()) || (playlistBuilder != null && playlistBuilder.isCancelled()))
                {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                }
                else if (loaded != null)
                {
                    if (loaded != null)
                    {
                        broadcast = new Intent();
                        broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        // The shared playlist is replaced only here, on a successful load, before
                        // receivers are told.
                        playlist = loaded;
                        broadcast.putExtra(EXTRA_FILENAME, filename);
                        broadcast.putExtra(EXTRA_PLAYLIST_ID, loaded.id);
                        broadcastManager.sendBroadcast(broadcast);
                    }
                }
                else
                {
                    // The status name tells receivers why nothing loaded: for example STALE when
                    // the file is older than the maximum age, or NOT_FOUND.
                    broadcast = new Intent();
                    broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcast.putExtra(EXTRA_STATUS, status.name());
                    broadcast.putExtra(EXTRA_FILENAME, filename);
                    broadcastManager.sendBroadcast(broadcast);
                }
            }
            else if (ACTION_EXPAND.equals(action))
            {
                setStatus(PlaylistStatus.EXPANDING);
                // The static field is copied to a local so that a setPlaylist call during
                // expansion cannot change the playlist being expanded.
                final Playlist current = playlist;
                if (current == null)
                {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                final String playlistId = current.id;
                // All four resource ids must be given, because a missing extra defaults to 0,
                // which getStringArray cannot resolve.
                final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // A save follows only when the extra asks for it and the filename is not empty; a
                // null filename gets through here, but savePlaylist then reports ERROR_SAVING.
                final boolean saveAfterExpanding = "".equals(filename) ? false : intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                Playlist expanded;
                // The flag is checked before any resources are read, so an early cancel costs
                // nothing.
                if (cancelled)
                {
                    expanded = null;
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, current.id);
                    return;
                }
                else if (current != null)
                {
                    Resources resources = getResources();
                    if (resources != null)
                    {
                        // The builder is stored in the field so that onStartCommand or onDestroy
                        // can cancel it while addTracks and build run.
                        playlistBuilder = new Playlist.PlaylistBuilder(current.id, current.author);
                        if (playlistBuilder != null)
                        {
                            String[] files = resources.getStringArray(filesResId);
                            String[] titles = resources.getStringArray(titlesResId);
                            String[] descriptions = resources.getStringArray(descriptionsResId);
                            String[] trackTypes = resources.getStringArray(trackTypesResId);
                            // The metadata is copied from the current playlist, so the expanded
                            // one keeps its id, author, name, description, artwork, category and
                            // owner class, and only its tracks differ.
                            Playlist.PlaylistBuilder builder = playlistBuilder;
                            builder.name = current.name;
                            builder.description = current.description;
                            builder.artwork = current.artwork;
                            builder.category = current.category;
                            builder.ownerClassName = current.ownerClassName;
                            expanded = builder.
                                    addTracks(files, titles, descriptions, trackTypes).
                                    build();
                        }
                        else
                            expanded = null;
                    }
                    else
                        expanded = null;
                }
                else
                    expanded = null;

                // Checked after build, so a cancel that arrived during track building reports
                // CANCELLED_EXPANDING rather than a result.
                if (playlistBuilder != null && playlistBuilder.isCancelled())
                {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                }
                else if (expanded != null)
                {
                    setStatus(PlaylistStatus.EXPANDED);
                    // The service is told with the expanded playlist, before the static field is
                    // replaced.
                    AudioService.onPlaylistExpanded(expanded);
                    if (expanded != null)
                    {
                        broadcast = new Intent();
                        broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        // The field is set before the broadcast is sent, so receivers that call
                        // getPlaylist get the expanded playlist.
                        playlist = expanded;
                        broadcast.putExtra(EXTRA_PLAYLIST_ID, expanded.id);
                        broadcastManager.sendBroadcast(broadcast);
                    }
                    // The save runs on the same worker thread, so the status moves from EXPANDED
                    // to SAVING, then to SAVED or ERROR_SAVING.
                    if (saveAfterExpanding)
                        savePlaylist(expanded, filename);
                }
                else
                {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }
            }
            else if (ACTION_SAVE.equals(action))
            {
                setStatus(PlaylistStatus.SAVING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Saves whatever the static field holds; if it is null, or the filename is null or
                // empty, savePlaylist reports ERROR_SAVING.
                savePlaylist(playlist, filename);
            }
            else if (ACTION_CANCEL.equals(action))
            {
                // Cancellation is handled in onStartCommand.
            }
        }
    }

    /**
     * Returns the playlist only when it is fresh; a stale, missing, failed or cancelled load
     * returns null and leaves the reason in status. For example, with a maximum age of 86,400,000
     * ms, a file changed two hours earlier (age 7,200,000) is FRESH, but one changed 25 hours
     * earlier is STALE.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis)
    {
        Playlist loaded = null;
        // The loader is stored in the field before loading so that a cancel or onDestroy can reach
        // it.
        playlistFile = new Playlist.PlaylistFile();
        if (playlistFile != null)
        {
            try
            {
                // The time is taken before loading, so time spent loading does not add to the
                // file's age.
                long now = System.currentTimeMillis();
                playlistFile.load(this, filename);
                if (!playlistFile.isCancelled() && !playlistFile.isFailed())
                {
                    long ageMillis = now - playlistFile.lastModified;
                    // A negative age, meaning a modification time in the future, counts as stale
                    // unless the check is turned off.
                    if (maxAgeMillis <= 0 || (ageMillis >= 0 && ageMillis <= maxAgeMillis))
                    {
                        loaded = playlistFile.read(this);
                        setStatus(PlaylistStatus.FRESH);
                        // The audio service gets the playlist before onHandleIntent stores it in
                        // the static field.
                        AudioService.onPlaylistLoaded(loaded);
                    }
                    else
                        setStatus(PlaylistStatus.STALE);
                }
                else if (playlistFile.isFailed())
                    setStatus(PlaylistStatus.ERROR_LOADING);
            }
            catch (FileNotFoundException ex)
            {
                setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (IOException ex)
            {
                ex.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return loaded;
    }

    /**
     * Success returns early; any other path (null playlist, null or empty filename, or
     * IOException) falls through to ERROR_SAVING and an error broadcast.
     */
    private void savePlaylist(Playlist saveRequested, String filename)
    {
        if (saveRequested != null && filename != null && !"".equals(filename))
        {
            setStatus(PlaylistStatus.SAVING);
            // The field is replaced while status is SAVING, so onDestroy leaves this save running.
            playlistFile = new Playlist.PlaylistFile(saveRequested);
            if (playlistFile == null)
                return;
            try
            {
                playlistFile.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                Intent broadcast = new Intent();
                broadcast.setAction(BROADCAST_PLAYLIST_SAVED);
                broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                broadcast.putExtra(EXTRA_FILENAME, filename);
                broadcastManager.sendBroadcast(broadcast);
                return;
            }
            catch (IOException ex)
            {
                ex.printStackTrace();
            }
        }

        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    private void setStatus(PlaylistStatus status)
    {
        // The field is set first so that a broadcastError on this thread reports the new status.
        this.status = status;

        // Save state in preferences
        final SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                editor.putString(STATE_STATUS, status.name());
                // commit writes at once and synchronously, so the new status is stored before the
                // worker goes on to its next step.
                editor.commit();
            }
        }
    }

    /**
     * Returns UNKNOWN when no status has been saved; a saved name that matches no PlaylistStatus
     * constant makes valueOf throw IllegalArgumentException.
     */
    static PlaylistStatus readStatus(ContextWrapper context)
    {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (prefs != null)
        {
            if (prefs.contains(STATE_STATUS))
                status = PlaylistStatus.valueOf(prefs.getString(STATE_STATUS, PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    static boolean isExpanding(ContextWrapper context)
    { return readStatus(context) == PlaylistStatus.EXPANDING; }

    /**
     * Reads the saved status, so it reflects the last step the worker recorded, even from outside
     * the service.
     */
    static boolean isLoadingOrExpanding(ContextWrapper context)
    {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper context)
    {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * A maximum age of 0 turns off the freshness check, so a file of any age is accepted as FRESH.
     */
    static Intent createLoadIntent(Context context, String filename)
    {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio39378_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0l);
        return intent;
    }

    /**
     * Reports the status from the field, so callers set it first; filename and id are added only
     * when they are not null.
     */
    private void broadcastError(String filename, String playlistId)
    {
        Intent broadcast = new Intent();
        broadcast.setAction(BROADCAST_ERROR);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_STATUS, status.name());
        if (filename != null)
            broadcast.putExtra(EXTRA_FILENAME, filename);
        if (playlistId != null)
            broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        broadcastManager.sendBroadcast(broadcast);
    }

    public static String getActionPrefix()
    { return ACTION_PREFIX; }
}

/*
 * Runs playlist loading, expanding and saving one request at a time on an IntentService worker
 * thread, and records each stage as a PlaylistStatus both in a volatile field and in private
 * SharedPreferences, so other components can poll it through readStatus and the is* helpers. A
 * load reads a file through Playlist.PlaylistFile and checks its age. An expand builds a new
 * playlist from the static loadedPlaylist plus four string-array resources through
 * Playlist.PlaylistBuilder. A save writes loadedPlaylist, or the expanded result, back to a file.
 * Each outcome goes out as a local broadcast carrying the current status and the filename or
 * playlist id, and successful loads and expands replace loadedPlaylist, so expand and save need a
 * prior load or a call to setLoadedPlaylist. Cancel intents skip the queue in onStartCommand and
 * flag whatever loader or builder is in flight.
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

public class Audio39412_PlaylistManager extends IntentService
{
    /**
     * Current loader or saver. It is volatile because onStartCommand and onDestroy touch it on the
     * main thread while onHandleIntent replaces it on the worker thread.
     */
    private volatile Playlist.PlaylistFile playlistFile;
    /**
     * Builder of the expand in progress, kept in a field so a cancel arriving on the main thread
     * can reach it.
     */
    private volatile Playlist.PlaylistBuilder expander;

    /**
     * Once set by a cancel intent it stays true for the rest of this service instance, so a queued
     * load reports a cancellation and a queued expand returns before building.
     */
    private volatile boolean cancelled;

    /**
     * In-memory copy of the last status written by saveStatus; error and not-loaded broadcasts
     * report its name.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    // Loaded playlist
    private static Playlist loadedPlaylist;

    /**
     * Lets other code provide the source playlist for a later expand or save without running a
     * load.
     */
    static void setLoadedPlaylist(Playlist playlist)
    {
        loadedPlaylist = playlist;
    }

    static Playlist getLoadedPlaylist()
    {
        return loadedPlaylist;
    }

    private LocalBroadcastManager broadcastManager;

    @Override
    public void onCreate()
    {
        super.onCreate();
        // Every broadcast goes through this manager, so onHandleIntent relies on onCreate having
        // run first, which the service lifecycle ensures.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy()
    {
        // A save in progress is left alone so the file write is not cut short; a loader that is
        // running or pending is marked cancelled instead.
        if(status != PlaylistStatus.SAVING)
            if(playlistFile != null && (playlistFile.isRunning() || playlistFile.isPending()))
                playlistFile.state = Playlist.PlaylistFile.LoaderState.CANCELLED;

        if(expander != null && (expander.isPending() || expander.isRunning()))
            expander.cancel();

        super.onDestroy();
    }

    public Audio39412_PlaylistManager()
    {
        super("Audio39412_PlaylistManager");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        // Cancellation has to be handled here, as onHandleIntent runs the queued intents one after another
        if(intent != null &&  intent.getAction() != null)
        {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action))
            {
                // The worker thread checks this flag after a load and before an expand builds.
                cancelled = true;
                if(playlistFile != null)
                    playlistFile.state = Playlist.PlaylistFile.LoaderState.CANCELLED;

                if(expander != null)
                    expander.cancel();

                // The intent is still handed to super below and queued, and onHandleIntent ignores
                // ACTION_CANCEL when it gets there.
                stopSelf();
            }
        }

        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        Playlist playlist;

        if(intent != null)
        {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action))
            {   // Check values before starting
                // LOADING is written before the filename is checked, so isLoadingOrExpanding
                // reports true for the whole read.
                saveStatus(PlaylistStatus.LOADING);   // Start loading
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // A missing extra gives a one-day limit; createLoadIntent passes 0, which turns
                // the age check off.
                final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);

                // A null filename yields an error broadcast with no filename extra, while an empty
                // one is sent back as an empty string.
                if(filename != null && !"".equals(filename))
                {
                    // loadPlaylist sets FRESH, STALE, NOT_FOUND or ERROR_LOADING, and a not-loaded
                    // broadcast carries whichever one it left.
                    playlist = loadPlaylist(filename, maxAgeMillisecs);

                    // Broadcast
                    if(!cancelled
                        && (playlistFile == null || !playlistFile.isCancelled())
                        && (expander == null || !expander.isCancelled()))
                    {
                        // Reached only when neither the flag, the loader nor any builder shows a
                        // cancel. A null playlist here is reported as not loaded, for example with
                        // STALE for a file older than the limit.
                        if(playlist != null)
                        {
                            if(playlist != null)
                            {
                                Intent i = new Intent();
                                i.setAction(BROADCAST_PLAYLIST_LOADED);
                                i.addCategory(Intent.CATEGORY_DEFAULT);
                                // Stored before broadcasting so receivers can call
                                // getLoadedPlaylist as soon as they get the message.
                                loadedPlaylist = playlist;
                                i.putExtra(EXTRA_FILENAME, filename);
                                i.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                                broadcastManager.sendBroadcast(i);
                            }
                        }
                        else
                        {
                            Intent i = new Intent();
                            i.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                            i.addCategory(Intent.CATEGORY_DEFAULT);
                            i.putExtra(EXTRA_STATUS, status.name());
                            i.putExtra(EXTRA_FILENAME, filename);
                            broadcastManager.sendBroadcast(i);
                        }
                    }
                    else
                    {
                        // Overwrites the status loadPlaylist set, so pollers see the cancel even
                        // when the file itself was read.
                        saveStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                }
                else
                {
                    saveStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            }
            else if (ACTION_EXPAND.equals(action))
            {   // Check values before starting
                saveStatus(PlaylistStatus.EXPANDING);   // Start expanding
                // Snapshot of the static playlist. If nothing was loaded, the expand fails with
                // ERROR_EXPANDING and a broadcast carrying neither filename nor id.
                final Playlist source = loadedPlaylist;
                if(source != null)
                {
                    final String id = source.id;
                    final int filesResourceId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResourceId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResourceId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResourceId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String saveFilename = intent.getStringExtra(EXTRA_FILENAME);
                    // A null filename passes this test; savePlaylist then rejects it and reports
                    // ERROR_SAVING after the expand succeeds.
                    final boolean saveWhenDone = ! "".equals(saveFilename)
                        && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                    playlist = null;
                    // The return skips all later broadcasts, leaving only the cancellation error.
                    if(cancelled)
                    {
                        saveStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, source.id);
                        return;
                    }
                    else if(source != null)
                    {
                        final Resources res = getResources();
                        if(res != null)
                        {
                            // Assigned to the field before the long build so a main-thread cancel
                            // can reach this builder.
                            expander = new Playlist.PlaylistBuilder(source.id, source.name);
                            if(expander != null)
                            {
                                final String[] files = res.getStringArray(filesResourceId);
                                final String[] titles = res.getStringArray(titlesResourceId);
                                final String[] descriptions = res.getStringArray(descriptionsResourceId);
                                final String[] trackTypes = res.getStringArray(trackTypesResourceId);

                                // The new playlist keeps the source's id, name and metadata; only
                                // its tracks come from the four resource arrays.
                                expander.description = source.description;
                                expander.author = source.author;
                                expander.language = source.language;
                                expander.artwork = source.artwork;
                                expander.ownerClassName = source.ownerClassName;
                                playlist = expander.addTracks(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }

                    // Broadcast
                    if(expander == null || !expander.isCancelled() )
                    {
                        if(playlist != null)
                        {
                            // After the existing comment's notification, loadedPlaylist is
                            // replaced and broadcast, then the optional save moves the status on
                            // to SAVING, then SAVED or ERROR_SAVING.
                            saveStatus(PlaylistStatus.EXPANDED);
                            // Notified with the expanded result, not the source playlist.
                            AudioService.onPlaylistExpanded(playlist);
                            if(playlist != null)
                            {
                                Intent i = new Intent();
                                i.setAction(BROADCAST_PLAYLIST_EXPANDED);
                                i.addCategory(Intent.CATEGORY_DEFAULT);
                                loadedPlaylist = playlist;
                                i.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                                broadcastManager.sendBroadcast(i);
                            }

                            if(saveWhenDone)
                                savePlaylist(playlist, saveFilename);
                        }
                        else
                        {
                            saveStatus(PlaylistStatus.ERROR_EXPANDING);
                            broadcastError(null, id);
                        }
                    }
                    else
                    {
                        // A builder cancelled during build reports CANCELLED_EXPANDING with the
                        // source id, even if a playlist was returned.
                        saveStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, id);
                    }
                }
                else
                {
                    saveStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            }
            else if (ACTION_SAVE.equals(action))
            {
                // Saves whatever loadedPlaylist holds; if it or the filename is null, savePlaylist
                // reports ERROR_SAVING.
                saveStatus(PlaylistStatus.SAVING);
                playlist = loadedPlaylist;
                final String filename = intent.getStringExtra(EXTRA_FILENAME);

                savePlaylist(playlist, filename);
            }
            else if (ACTION_CANCEL.equals(action))
            {
                // Handled in onStartCommand
            }
        }
    }

    // -------------------- Load Playlist --------------------
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs)
    {
        Playlist playlist = null;

        // A new loader for each load, published in the field so onStartCommand and onDestroy can
        // cancel it.
        playlistFile = new Playlist.PlaylistFile();
        if(playlistFile != null)
        {
            try
            {
                // The clock is read before loading, so the age is measured from when the request
                // started.
                final long currentTimeMillisecs = System.currentTimeMillis();

                playlistFile.load(this, filename);
                // If the loader was cancelled without failing, the status stays LOADING here and
                // onHandleIntent turns it into CANCELLED_LOADING.
                if(!playlistFile.isCancelled() && !playlistFile.isFailed())
                {
                    // For example, a file last modified two hours ago has an age of 7,200,000 ms,
                    // which is within the default 86,400,000, so it is FRESH. A limit of 0 or less
                    // skips the check, and a negative age (a timestamp after the start time)
                    // counts as STALE.
                    final long playlistAgeMillisecs = currentTimeMillisecs-playlistFile.lastModified;
                    if(maxAgeMillisecs <= 0 || (playlistAgeMillisecs >= 0 && playlistAgeMillisecs <= maxAgeMillisecs))
                    {
                        playlist = playlistFile.read(this);
                        saveStatus(PlaylistStatus.FRESH);
                        // AudioService is told here, before onHandleIntent checks for a cancel, so
                        // it hears of the playlist even if the load is then reported as cancelled.
                        AudioService.onPlaylistLoaded(playlist);
                    }
                    else
                        saveStatus(PlaylistStatus.STALE);
                }
                else if(playlistFile.isFailed())
                    saveStatus(PlaylistStatus.ERROR_LOADING);
            }
            catch(FileNotFoundException e)
            {
                // Caught before IOException, of which it is a subclass, so a missing file gets its
                // own NOT_FOUND status.
                saveStatus(PlaylistStatus.NOT_FOUND);
            }
            catch(IOException e)   // File read/write error
            {
                e.printStackTrace();
                saveStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }

    // -------------------- Save Playlist --------------------
    private void savePlaylist(Playlist playlist, String filename)
    {
        // Any failed check falls through to the ERROR_SAVING broadcast at the end.
        if(playlist != null && filename != null && !"".equals(filename))
        {
            saveStatus(PlaylistStatus.SAVING);
            // The saver replaces the loader in the shared field; while the status is SAVING,
            // onDestroy leaves it running.
            playlistFile = new Playlist.PlaylistFile(playlist);
            if(playlistFile != null)
            {
                try
                {
                    playlistFile.save(this, filename);
                    saveStatus(PlaylistStatus.SAVED);
                    Intent i = new Intent();
                    i.setAction(BROADCAST_PLAYLIST_SAVED);
                    i.addCategory(Intent.CATEGORY_DEFAULT);
                    i.putExtra(EXTRA_FILENAME, filename);
                    broadcastManager.sendBroadcast(i);
                    // The return skips the error path below, which every other outcome reaches,
                    // including a write exception.
                    return;
                }
                catch(IOException e){ e.printStackTrace(); }
            }
        }

        // Broadcast
        saveStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    // -------------------- Status --------------------
    // Save new status
    private void saveStatus(PlaylistStatus status)
    {
        // The field is updated first, then persisted. commit writes synchronously, so a readStatus
        // from another component sees the new value as soon as this returns.
        this.status = status;
        SharedPreferences prfs = getSharedPreferences(PREFERENCES_TAG, Context.MODE_PRIVATE);
        if(prfs != null)
        {
            SharedPreferences.Editor editor = prfs.edit();
            if(editor != null)
            {
                editor.putString(KEY_STATUS, status.name());
                editor.commit();
            }
        }
    }

    // Read last saved status
    static PlaylistStatus readStatus(ContextWrapper context)
    {
        // Stays UNKNOWN until a status has been saved. saveStatus stores enum names, which valueOf
        // maps back to constants.
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prfs = context.getSharedPreferences(PREFERENCES_TAG, Context.MODE_PRIVATE);
        if(prfs != null && prfs.contains(KEY_STATUS))
            status = PlaylistStatus.valueOf(prfs.getString(KEY_STATUS, PlaylistStatus.UNKNOWN.name()));

        return status;
    }

    /**
     * Reads the preferences rather than the field, so it works from any component without a
     * reference to the service.
     */
    static boolean isExpanding(ContextWrapper context) { return readStatus(context) == PlaylistStatus.EXPANDING; }

    /**
     * Lets callers avoid starting overlapping work while a load or an expand is in progress.
     */
    static boolean isLoadingOrExpanding(ContextWrapper context)
    {
        final PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * True while a save or an expand is in progress, including the save that can follow an expand.
     */
    static boolean isSavingOrExpanding(ContextWrapper context)
    {
        final PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    // -------------------- Intents & Broadcasts --------------------
    // Prefix for intent actions and action category names for broadcast
    public static String getActionPrefix()
    {
        // Shared by action and broadcast names; extras use a separate prefix defined below.
        return "com.dalvitix.dev10.englishaudiobiblecev.Audio39412.PlaylistManager.";
    }

    protected static final String ACTION_PREFIX = getActionPrefix() + "action.";

    // Attributes
    protected static final String EXTRA_PREFIX = "com.dalvitix.dev10.englishaudiobiblecev.PlaylistManager.extra.";
    protected static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
    protected static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
    protected static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
    protected static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
    protected static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
    protected static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
    protected static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
    protected static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
    protected static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";

    // Actions
    protected static final String ACTION_LOAD = ACTION_PREFIX + "LOAD";
    protected static final String ACTION_EXPAND = ACTION_PREFIX + "EXPAND";
    protected static final String ACTION_SAVE = ACTION_PREFIX + "SAVE";
    protected static final String ACTION_CANCEL = ACTION_PREFIX + "CANCEL";

    // Broadcasts
    protected static final String BROADCAST_PREFIX = getActionPrefix() + "broadcast.";
    protected static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED"; // Broadcast send filename
    protected static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED"; // Broadcast send filename
    protected static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
    protected static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";
    protected static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR"; // Broadcast send filename or id if either not null

    // Preferences
    private static final String PREFERENCES_TAG = "com.dalvitix.dev10.englishaudiobiblecev.Audio39412.PlaylistManager";
    private static final String KEY_STATUS = "STATUS";

    /**
     * 1000 * 60 * 60 * 24 = 86,400,000 ms, computed in int and widened to long.
     */
    public static final long DEFAULT_MAX_AGE_MILLISECS = 1000 * 60 * 60 * 24 * 1; // 1 day

    // -------------------- Intents & Broadcasts --------------------
    static Intent createLoadIntent(Context context, String filename)
    {
        // Sets the max age to 0, so the loaded file is accepted however old it is.
        final Intent i = new Intent(ACTION_LOAD, null, context, Audio39412_PlaylistManager.class);
        i.putExtra(EXTRA_FILENAME, filename);
        i.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return i;
    }

    /**
     * Always carries the current status name, which receivers use to tell load, expand, save and
     * cancel failures apart. Filename and id are added only when non-null.
     */
    private void broadcastError(String filename, String id)
    {
        Intent i = new Intent();
        i.setAction(BROADCAST_ERROR);
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra(EXTRA_STATUS, status.name());
        if(filename != null)
            i.putExtra(EXTRA_FILENAME, filename);
        if(id != null)
            i.putExtra(EXTRA_PLAYLIST_ID, id);

        broadcastManager.sendBroadcast(i);
    }
}

/*
 * Loads, expands and saves playlists one request at a time on the service's worker thread, and
 * reports each outcome through local broadcasts. Every status change is also committed to shared
 * preferences, so activities can poll it through the static helpers. A load reads a file and keeps
 * the result in the static currentPlaylist only if the file is recent enough. An expand builds a
 * new playlist from four string-array resources plus currentPlaylist's metadata, then can save it.
 * A save writes currentPlaylist, so expand and save need an earlier load or setCurrentPlaylist.
 * Cancel requests are handled on the main thread and flag the loader or expander, which the worker
 * checks after each step.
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

public class Audio39411_PlaylistManager extends IntentService
{
	private LocalBroadcastManager broadcastManager;

	/**
	 * Holds the last status set on this instance; broadcast extras and onDestroy read it, and
	 * setStatus mirrors it to preferences.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Read and cancelled from the main thread by onStartCommand and onDestroy while loadPlaylist
	 * or savePlaylist replace it on the worker thread.
	 */
	private volatile Playlist.PlaylistFile loader; // IntentService runs on its own thread
	private volatile Playlist.PlaylistBuilder expander; // IntentService runs on its own thread
    /**
     * Set only by a CANCEL intent and not cleared within this instance, so later LOAD or EXPAND
     * intents handled by the same instance report cancellation.
     */
    private volatile boolean cancelled; // IntentService runs on its own thread

	/**
	 * Static so it outlives a single service instance; it is replaced only after a successful load
	 * or expand, and EXPAND and SAVE read it.
	 */
	private static Playlist currentPlaylist; // Used by the application
	static void setCurrentPlaylist(Playlist playlist) { currentPlaylist = playlist; }
	static Playlist getCurrentPlaylist() { return currentPlaylist; }


	/**
	 * The name given to IntentService is used for its worker thread.
	 */
	public Audio39411_PlaylistManager() { super("Audio39411_PlaylistManager"); }


	@Override
	public void onCreate()
	{
		super.onCreate();

		// Initialize the broadcast manager so we can send intents
		this.broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy()
	{
		// A save in progress is left to finish; a running or pending load is only flagged as
		// cancelled, and the worker checks that flag itself.
		if ((this.status != PlaylistStatus.SAVING) && (this.loader != null) && (this.loader.isRunning() || this.loader.isPending()))
		{
			this.loader.state = Playlist.PlaylistFile.LoaderState.CANCELLED;
		}
		if ((this.expander != null) && (this.expander.isRunning() || this.expander.isPending()))
			this.expander.cancel();
		super.onDestroy();
	}
	
	
	/**
	 * Runs on the main thread before the intent is queued, so a cancel takes effect at once
	 * instead of waiting behind queued work; the CANCEL intent is still queued and later ignored
	 * by onHandleIntent.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		// Check to see if we've received the CANCEL request
		if (intent != null)
		{
			final String action = intent.getAction();
			if (ACTION_CANCEL.equals(action))
			{
				this.cancelled = true;
				if (this.loader != null)
				{
					this.loader.state = Playlist.PlaylistFile.LoaderState.CANCELLED;
				}
				if (this.expander != null)
				{
					this.expander.cancel();
				}
				this.stopSelf();
			}
		}

		return super.onStartCommand(intent, flags, startId);
	}
	
	
	@Override
	protected void onHandleIntent(Intent intent)
	{
		if (intent != null)
		{
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action))
			{
				setStatus(PlaylistStatus.LOADING);
				final String fileName = intent.getStringExtra(EXTRA_FILENAME);
				// Defaults to one day when the extra is absent; zero or less disables the age
				// check in loadPlaylist.
				final long maxAgeInMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);
				if ((fileName == null) || ("".equals(fileName)))
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(fileName, null);
				}
				else
				{
					Playlist playlist = loadPlaylist(fileName, maxAgeInMillisecs);
					// A cancel seen through the flag, the loader or the expander turns the result
					// into CANCELLED_LOADING, even if a playlist was already read.
					if (!this.cancelled && ((this.loader == null) || !this.loader.isCancelled()) && ((this.expander == null) || !this.expander.isCancelled()))
					{
						// Here the status was left by loadPlaylist as NOT_FOUND, STALE or
						// ERROR_LOADING, and receivers get it in EXTRA_STATUS.
						if (playlist == null)
						{
							// Send a broadcast to notify listeners that no playlist was loaded
							final Intent newIntent = new Intent();
							newIntent.setAction(ACTION_BROADCAST_PLAYLIST_NOT_LOADED);
							newIntent.addCategory(Intent.CATEGORY_DEFAULT);
							newIntent.putExtra(EXTRA_STATUS, this.status.name());
							newIntent.putExtra(EXTRA_FILENAME, fileName);
							broadcastManager.sendBroadcast(newIntent);
						}
						else if (playlist != null)
						{
							// Send a broadcast to notify listeners that we have loaded a playlist
							final Intent newIntent = new Intent();
							newIntent.setAction(ACTION_BROADCAST_PLAYLIST_LOADED);
							newIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// Stored before broadcasting so that receivers calling
							// getCurrentPlaylist see the new playlist.
							currentPlaylist = playlist;
							newIntent.putExtra(EXTRA_FILENAME, fileName);
							newIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							broadcastManager.sendBroadcast(newIntent);
						}
					}
					else
					{
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(fileName, null);
					}
				}
			}
			else if (ACTION_EXPAND.equals(action))
			{
				setStatus(PlaylistStatus.EXPANDING);
				// Reads the static field once so the whole expansion uses the same playlist, even
				// if the field is replaced meanwhile.
				final Playlist playlist = currentPlaylist;
				Playlist expandedPlaylist = null;
				if (playlist == null)
				{
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
				else
				{
					final String playlistId = playlist.id;
					final int filesArrayResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titlesArrayResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descriptionsArrayResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesArrayResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					final String fileName = intent.getStringExtra(EXTRA_FILENAME);
					// Saving needs both the flag and a non-empty name; a null name passes this
					// test but savePlaylist then reports ERROR_SAVING.
					final boolean saveAfterExpanding = (!"".equals(fileName)) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					// A cancel that arrived before expansion starts skips building entirely and
					// reports the original playlist id.
					if (cancelled)
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);
						return;
					}
					else if (playlist != null)
					{
						final Resources resources = getResources();
						if (resources != null)
						{
							this.expander = new Playlist.PlaylistBuilder(playlist.id, playlist.name);
							if (this.expander != null)
							{
								final String[] filenames = resources.getStringArray(filesArrayResId);
								final String[] titles = resources.getStringArray(titlesArrayResId);
								final String[] descriptions = resources.getStringArray(descriptionsArrayResId);
								final String[] trackTypes = resources.getStringArray(trackTypesArrayResId);
								this.expander.version = playlist.version;
								this.expander.description = playlist.description;
								this.expander.language = playlist.language;
								this.expander.version = playlist.version;
								this.expander.ownerClassName = playlist.ownerClassName;
								// The four arrays are passed together to addTracks; the builder
								// copies the source playlist's metadata set above.
								expandedPlaylist = this.expander.addTracks(filenames, titles, descriptions, trackTypes).build();
							}
						}
					}
					// Cancellation is checked first, so a playlist built while a cancel arrived is
					// dropped rather than published.
					if ((this.expander != null) && this.expander.isCancelled())
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					}
					else if (expandedPlaylist == null)
					{
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
					else
					{
						setStatus(PlaylistStatus.EXPANDED);
						// Receives the expanded playlist.
						AudioService.onPlaylistExpanded(expandedPlaylist);
						if (expandedPlaylist != null)
						{
							// Send a broadcast to notify listeners that we have expanded a playlist
							final Intent newIntent = new Intent();
							newIntent.setAction(ACTION_BROADCAST_PLAYLIST_EXPANDED);
							newIntent.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = expandedPlaylist;
							newIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
							broadcastManager.sendBroadcast(newIntent);
						}
						// The save runs on the same worker thread, so the status moves on from
						// EXPANDED to SAVING, then SAVED or ERROR_SAVING.
						if (saveAfterExpanding) { savePlaylist(expandedPlaylist, fileName); }
					}
				}
			}
			else if (ACTION_SAVE.equals(action))
			{
				setStatus(PlaylistStatus.SAVING);
				final Playlist playlist = currentPlaylist;
				final String fileName = intent.getStringExtra(EXTRA_FILENAME);
				// savePlaylist reports an error when no playlist has been loaded or expanded yet,
				// or when no file name was given.
				savePlaylist(playlist, fileName);
			}
			else if (ACTION_CANCEL.equals(action))
			{
				// Do nothing -- the onStartCommand() method handles it.
			}
		}
	}
	

	private Playlist loadPlaylist(String filename, long maxAgeInMillisecs)
	{
		Playlist playlist = null;
		this.loader = new Playlist.PlaylistFile();
		if (this.loader != null)
		{
			try
			{
				// The time is taken before loading so that time spent reading the file does not
				// count toward its age. Example: with the one-day limit of 86400000 ms, a file
				// modified 90000000 ms before now gives STALE. A lastModified later than now gives
				// a negative age and is also stale, unless the limit is zero or less.
				final long now = System.currentTimeMillis();
				this.loader.load(this, filename);
				if (this.loader.isCancelled())
				{
					// Do nothing -- the playlist has been cancelled
				}
				else if (this.loader.isFailed())
				{
					this.setStatus(PlaylistStatus.ERROR_LOADING);
				}
				else
				{
					final long lastUpdated = this.loader.lastModified;
					final long lastUpdatedAge = now - lastUpdated;
					if ((maxAgeInMillisecs <= 0) || ((lastUpdatedAge >= 0) && (lastUpdatedAge <= maxAgeInMillisecs)))
					{
						// The playlist is read only when fresh; stale, failed or cancelled loads
						// return null.
						playlist = this.loader.read(this);
						{
							this.setStatus(PlaylistStatus.FRESH);								
							AudioService.onPlaylistLoaded(playlist);
						}
					}
					else
					{
						this.setStatus(PlaylistStatus.STALE);
					}
				}
			}
			catch (FileNotFoundException e)
			{
				// A missing file is not treated as a loading error.
				this.setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException e)
			{
				e.printStackTrace();
				this.setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}


	private void savePlaylist(Playlist playlist, String fileName)
	{
		if ((playlist == null) || (fileName == null) || ("".equals(fileName)))
		{
			this.setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(fileName, null);
		}
		else
		{
			this.setStatus(PlaylistStatus.SAVING);
			// Replacing loader means onDestroy, seeing status SAVING, leaves this writer alone.
			this.loader = new Playlist.PlaylistFile(playlist);
			if (this.loader != null)
			{
				try
				{
					this.loader.save(this, fileName);
					// SAVED is set only after save returns; an IOException skips it and the
					// success broadcast.
					this.setStatus(PlaylistStatus.SAVED);
					// Send a broadcast to notify listeners that we have saved a playlist
					final Intent newIntent = new Intent();
					newIntent.setAction(ACTION_BROADCAST_PLAYLIST_SAVED);
					newIntent.addCategory(Intent.CATEGORY_DEFAULT);
					newIntent.putExtra(EXTRA_FILENAME, fileName);
					broadcastManager.sendBroadcast(newIntent);
				}
				catch (IOException e)
				{
					e.printStackTrace();
					this.setStatus(PlaylistStatus.ERROR_SAVING);
					broadcastError(fileName, null);
				}
			}
		}
	}


	/**
	 * Uses commit rather than apply, so the status is written before this returns and getStatus
	 * called from another component sees it immediately.
	 */
	private void setStatus(PlaylistStatus status)
	{
		this.status = status;
		SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				editor.putString("STATUS", status.name());
				editor.commit();
			}
		}
	}

    /**
     * Returns UNKNOWN when no status has ever been written to the preferences.
     */
    static PlaylistStatus getStatus(ContextWrapper contextWrapper)
    {
    	PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = contextWrapper.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null)
        {
	        if (prefs.contains("STATUS"))
	        {
	        	status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
	        }
        }
		return status;
	}

    static boolean isExpanding(ContextWrapper activity)
    {
    	PlaylistStatus status = getStatus(activity);
		return (status == PlaylistStatus.EXPANDING);
	}

    /**
     * Activities can poll this to avoid starting a second load or expand while one is queued or
     * running.
     */
    static boolean isLoadingOrExpanding(ContextWrapper activity)
    {
    	PlaylistStatus status = getStatus(activity);
    	return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
	}

    static boolean isSavingOrExpanding(ContextWrapper activity)
    {
    	PlaylistStatus status = getStatus(activity);
		return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
	}

    /**
     * Builds an explicit LOAD intent for this service with no age limit, so a file of any age is
     * read.
     */
    static Intent createLoadIntent(Context context, String fileName)
    {
        final Intent newIntent = new Intent(Audio39411_PlaylistManager.ACTION_LOAD, null, context, Audio39411_PlaylistManager.class);
        newIntent.putExtra(EXTRA_FILENAME, fileName);
        // A max age of zero or less means "infinite"
        newIntent.putExtra(Audio39411_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 0l);
        return newIntent;
    }


	// Broadcast this message so other listeners can know what has happened
	private void broadcastError(String fileName, String playlistId)
	{
		final Intent newIntent = new Intent();
		newIntent.setAction(ACTION_BROADCAST_ERROR);
		newIntent.addCategory(Intent.CATEGORY_DEFAULT);

		// Set the error status
		newIntent.putExtra(EXTRA_STATUS, this.status.name());
		if (fileName != null) { newIntent.putExtra(EXTRA_FILENAME, fileName); }
		// Set the playlist id that was being loaded/expanded
		if (playlistId != null) { newIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId); }

		broadcastManager.sendBroadcast(newIntent);
	}


    /**
     * Action strings for incoming requests and outgoing broadcasts are built from this prefix, so
     * receivers must filter on the same full strings.
     */
    private static final String ACTION_PREFIX = "com.dalvitix.dev10.englishaudiobiblecev.Audio39411.PlaylistManager.";

    public static String getActionPrefix() { return ACTION_PREFIX; }

    private static final String PREFS_NAME = "com.dalvitix.dev10.englishaudiobiblecev.Audio39411.PlaylistManager";

	private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
    private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";

    private static final String ACTION_BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
    private static final String ACTION_BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    private static final String ACTION_BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
    private static final String ACTION_BROADCAST_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
    private static final String ACTION_BROADCAST_ERROR = ACTION_PREFIX + "broadcast.ERROR";

    /**
     * Extra keys use their own prefix, separate from the action prefix; senders and receivers must
     * use these exact keys.
     */
    private static final String EXTRA_PREFIX = "com.dalvitix.dev10.englishaudiobiblecev.PlaylistManager.extra.";

    private static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
    private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
    private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
    private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
	private static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";

    // One day
    private static final long DEFAULT_MAX_AGE_MILLISECS = 86400000L;
}

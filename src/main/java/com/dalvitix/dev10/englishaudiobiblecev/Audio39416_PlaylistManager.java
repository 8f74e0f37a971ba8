/*
 * Loads, expands and saves playlists on an IntentService worker thread, one intent at a time, and
 * reports each outcome through local broadcasts. A load reads a playlist file, rejects it as stale
 * when it is older than a maximum age, and on success stores it in the static current playlist. An
 * expand builds a new playlist from four string-array resources plus the current playlist's
 * metadata, replaces the current one and can then save it; a save writes the current playlist to a
 * named file. Each step records a status both in a volatile field and in shared preferences, which
 * the static helpers read back. A cancel intent is caught in onStartCommand, on the main thread,
 * so it can flag work already running.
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

public class Audio39416_PlaylistManager extends IntentService
{
	/**
	 * Shared by every instance and caller; replaced only by a successful load or expand (or
	 * setCurrentPlaylist), and read as the source for expand and save.
	 */
	private static Playlist currentPlaylist;
	/**
	 * Holds the loader or saver of the latest file operation so onDestroy and a cancel intent, on
	 * the main thread, can mark it cancelled while the worker thread uses it; hence volatile.
	 */
	private volatile Playlist.PlaylistFile playlistFile;
	private volatile Playlist.PlaylistBuilder playlistBuilder;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Only ever set to true here, never cleared, so once a cancel arrives it holds for the rest of
	 * this service instance.
	 */
	private volatile boolean cancelRequested;
	private LocalBroadcastManager broadcastManager;

	static void setCurrentPlaylist(Playlist playlist)
	{
		currentPlaylist = playlist;
	}

	static Playlist getCurrentPlaylist()
	{
		return currentPlaylist;
	}

    public Audio39416_PlaylistManager()
    {
        super("Audio39416_PlaylistManager");
    }

    @Override
    public void onCreate()
    {
    	super.onCreate();
    	broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy()
    {
		// A pending or running file operation is marked cancelled, except while saving, so a save
		// in progress is left to finish.
		if (status != PlaylistStatus.SAVING && playlistFile != null && (playlistFile.isPending() || playlistFile.isRunning()))
		{
			playlistFile.state = Playlist.PlaylistFile.LoaderState.CANCELLED;
		}
		if (playlistBuilder != null && (playlistBuilder.isPending() || playlistBuilder.isRunning()))
		{
			playlistBuilder.cancel();
		}
    	super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
    	// onStartCommand runs before the intent is queued, so a cancel takes effect while an
    	// earlier intent is still in onHandleIntent; the cancel intent is still passed to super
    	// and later reaches onHandleIntent, where it does nothing.
    	if (intent != null && ACTION_CANCEL.equals(intent.getAction()))
    	{
    		cancelRequested = true;
    		if (playlistFile != null)
    		{
    			playlistFile.state = Playlist.PlaylistFile.LoaderState.CANCELLED;
    		}
    		if (playlistBuilder != null)
    		{
    			playlistBuilder.cancel();
    		}
    		stopSelf();
    	}
    	return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        if (intent != null)
        {
            final String action = intent.getAction();
        	Intent broadcast;
        	String filename;
            if (ACTION_LOAD.equals(action))
            {
            	setStatus(PlaylistStatus.LOADING);
            	filename = intent.getStringExtra(EXTRA_FILENAME);
            	// When the extra is absent the limit is 24*60*60*1000 = 86,400,000 ms, one day;
            	// createLoadIntent passes 0, which turns the age check off.
            	long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24*60*60*1000);
            	Playlist newPlaylist = null;
            	// A missing or empty filename fails at once with ERROR_LOADING, without touching
            	// any file.
            	if (filename != null && !"".equals(filename))
            	{
            		newPlaylist = loadPlaylist(filename, maxAge);
            	}
            	else
            	{
            		setStatus(PlaylistStatus.ERROR_LOADING);
            		broadcastError(filename, null);
            		return;
            	}
            	// Checked after the load returns, so a load cancelled part-way is reported as
            	// CANCELLED_LOADING and any playlist it produced is dropped.
            	if (cancelRequested || (playlistFile != null && playlistFile.isCancelled()) || (playlistBuilder != null && playlistBuilder.isCancelled()))
            	{
            		setStatus(PlaylistStatus.CANCELLED_LOADING);
            		broadcastError(filename, null);
            		return;
            	}
            	// Only a non-null result replaces currentPlaylist; a null one (stale, not found,
            	// failed) keeps the old playlist.
            	if (newPlaylist != null)
            	{
            		if (newPlaylist != null)
            		{
                        broadcast = new Intent();
            			broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
            			broadcast.addCategory(Intent.CATEGORY_DEFAULT);
            			currentPlaylist = newPlaylist;
            			broadcast.putExtra(EXTRA_FILENAME, filename);
            			broadcast.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
            			broadcastManager.sendBroadcast(broadcast);
            		}
            	}
            	else
            	{
            		broadcast = new Intent();
        			broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
        			broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        			// Carries the status loadPlaylist left, so receivers can tell STALE, NOT_FOUND
        			// and ERROR_LOADING apart.
        			broadcast.putExtra(EXTRA_STATUS, status.name());
        			broadcast.putExtra(EXTRA_FILENAME, filename);
        			broadcastManager.sendBroadcast(broadcast);
            	}
            	return;
            }
            else if (ACTION_EXPAND.equals(action))
            {
            	setStatus(PlaylistStatus.EXPANDING);
            	// Reads the shared playlist once, so the rest of this branch works on a single
            	// object.
            	Playlist playlistToExpand = currentPlaylist;
            	Playlist expandedPlaylist = null;
            	if (playlistToExpand != null)
				{
					String playlistToExpandId = playlistToExpand.id;
					// All four ids must name string arrays; an absent extra gives 0, which is not
					// a valid resource id.
					int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descrsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					filename = intent.getStringExtra(EXTRA_FILENAME);
		            // Saving needs the flag and a filename other than ""; a null filename passes
		            // this test, and savePlaylist then rejects it with ERROR_SAVING.
		            boolean saveAfterExpanding =
		            		!"".equals(filename)
		            		&& intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					// Checked before any resources are read, so a cancel that arrived earlier
					// skips the build.
					if (cancelRequested)
					{
	            		setStatus(PlaylistStatus.CANCELLED_EXPANDING);
	            		broadcastError(null, playlistToExpand.id);
	            		return;
					}
					else if (playlistToExpand != null)
					{
						Resources res = getResources();
						if (res != null)
						{
							// The builder takes id and name from the current playlist; the other
							// metadata is copied below, and the tracks come from the four arrays.
							playlistBuilder = new Playlist.PlaylistBuilder(playlistToExpand.id, playlistToExpand.name);
							if (playlistBuilder != null)
							{
								String[] fileList = res.getStringArray(filesResId);
								String[] titleList = res.getStringArray(titlesResId);
								String[] descrList = res.getStringArray(descrsResId);
								String[] trackTypeList = res.getStringArray(trackTypesResId);
								playlistBuilder.description = playlistToExpand.description;
								playlistBuilder.description = playlistToExpand.description;
								playlistBuilder.category = playlistToExpand.category;
								playlistBuilder.description = playlistToExpand.description;
								playlistBuilder.ownerClassName = playlistToExpand.ownerClassName;
								expandedPlaylist = playlistBuilder
									.addTracks(fileList, titleList, descrList, trackTypeList)
									.build();
							}
						}
					}
    	    		// A cancel from the main thread during addTracks or build discards whatever
    	    		// was built.
    	    		if (playlistBuilder != null && playlistBuilder.isCancelled())
    	    		{
    	        		setStatus(PlaylistStatus.CANCELLED_EXPANDING);
    	        		broadcastError(null, playlistToExpandId);
    	        		return;
    	    		}
    	    		if (expandedPlaylist != null)
	            	{
	            		// AudioService is told before currentPlaylist is replaced and before the
	            		// broadcast goes out.
	            		setStatus(PlaylistStatus.EXPANDED);
	            		// Passes the expanded copy.
	            		AudioService.onPlaylistExpanded(expandedPlaylist);
	            		if (expandedPlaylist != null)
	            		{
	                        broadcast = new Intent();
	            			broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
	            			broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		            		currentPlaylist = expandedPlaylist;
		            		broadcast.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
	            			broadcastManager.sendBroadcast(broadcast);
	            		}
	            		// Runs after the EXPANDED broadcast, so the status moves on to SAVING and
	            		// then SAVED or ERROR_SAVING.
	            		if (saveAfterExpanding)
	            		{
		            		savePlaylist(expandedPlaylist, filename);
	            		}
	            	}
	            	else
	            	{
	            		// Reached when build returned null.
	            		setStatus(PlaylistStatus.ERROR_EXPANDING);
	            		broadcastError(null, playlistToExpandId);
	            	}
					return;
            	}
            	else	// (playlistToExpand == null)
            	{
            		// There is no current playlist to expand.
            		setStatus(PlaylistStatus.ERROR_EXPANDING);
            		broadcastError(null, null);
            		return;
            	}
            }
            else if (ACTION_SAVE.equals(action))
            {
            	setStatus(PlaylistStatus.SAVING);
            	filename = intent.getStringExtra(EXTRA_FILENAME);
    			// Saves whatever currentPlaylist holds now; if it is null, savePlaylist reports
    			// ERROR_SAVING.
    			savePlaylist(currentPlaylist, filename);
            }
            else if (ACTION_CANCEL.equals(action))
            {
            	// Cancellation is handled in onStartCommand
            }
        }
    }

    /**
     * Returns a playlist only when the file loads without cancel or failure and is fresh;
     * otherwise it returns null with the status set. With maxAge 86,400,000 and a file modified
     * two days earlier, age is 172,800,000, above the limit, so the status is STALE. A negative
     * age (modified in the future) also counts as stale, and maxAge of 0 or less skips the check.
     * A load cancelled without failing leaves the status at LOADING.
     */
    private Playlist loadPlaylist(String filename, long maxAge)
    {
    	Playlist playlist = null;
    	playlistFile = new Playlist.PlaylistFile();
    	if (playlistFile != null)
    	{
        	try
        	{
            	// The time is taken before the load, so a slow load does not add to the file's
            	// age.
            	long nowMillisecs = System.currentTimeMillis();
            	playlistFile.load(Audio39416_PlaylistManager.this, filename);
            	if (!playlistFile.isCancelled() && !playlistFile.isFailed())
            	{
                	long age = nowMillisecs - playlistFile.lastModified;
	            	if (maxAge > 0
	            		&& (age < 0 || age > maxAge))
	            	{
	            		setStatus(PlaylistStatus.STALE);
	            	}
	            	else
	            	{
			        	playlist = playlistFile.read(Audio39416_PlaylistManager.this);
    	    			setStatus(PlaylistStatus.FRESH);
    	    			// AudioService is told here, before onHandleIntent checks for a cancel.
    	    			AudioService.onPlaylistLoaded(playlist);
	            	}
            	}
            	else if (playlistFile.isFailed())
            	{
            		setStatus(PlaylistStatus.ERROR_LOADING);
            	}
    		}
    		catch (FileNotFoundException e)
    		{
    			setStatus(PlaylistStatus.NOT_FOUND);
    		}
    		catch (IOException e)
    		{
    			e.printStackTrace();
    			setStatus(PlaylistStatus.ERROR_LOADING);
    		}
        }
    	return playlist;
    }

    /**
     * Every failure path (null playlist, missing or empty filename, IOException) falls through to
     * ERROR_SAVING and an error broadcast; only success returns early after the SAVED broadcast.
     */
    private void savePlaylist(Playlist playlist, String filename)
    {
    	if (playlist != null && filename != null && !"".equals(filename))
    	{
    		setStatus(PlaylistStatus.SAVING);
    		// Replaces the loader reference, so onDestroy sees this saver and, with the status at
    		// SAVING, leaves it running.
    		playlistFile = new Playlist.PlaylistFile(playlist);
    		if (playlistFile == null)
    		{
    			return;
    		}
            try
            {
				playlistFile.save(Audio39416_PlaylistManager.this, filename);
				setStatus(PlaylistStatus.SAVED);
		        Intent broadcast = new Intent();
		        broadcast.setAction(BROADCAST_PLAYLIST_SAVED);
		        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		        broadcast.putExtra(EXTRA_FILENAME, filename);
		        broadcastManager.sendBroadcast(broadcast);
				return;
			}
			catch (IOException e)
			{
				e.printStackTrace();
			}
    	}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
    }

	// The status is also persisted so other components can query it
	private void setStatus(PlaylistStatus newStatus)
	{
		status = newStatus;
		SharedPreferences sharedPrefs = getSharedPreferences(SHARED_PREFS_NAME, Context.MODE_PRIVATE);
		if (sharedPrefs != null)
		{
            SharedPreferences.Editor sharedPrefsEditor = sharedPrefs.edit();
            if (sharedPrefsEditor != null)
            {
                sharedPrefsEditor.putString("STATUS", newStatus.name());
                // commit writes synchronously on the worker thread, so getStatus sees the new
                // value once this returns.
                sharedPrefsEditor.commit();
            }
		}
	}

	/**
	 * Returns UNKNOWN when no status was ever stored; valueOf throws IllegalArgumentException for
	 * a stored name that is not in the enum.
	 */
	static PlaylistStatus getStatus(ContextWrapper ctx)
	{
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences sharedPrefs = ctx.getSharedPreferences(SHARED_PREFS_NAME, Context.MODE_PRIVATE);
		if (sharedPrefs != null && sharedPrefs.contains("STATUS"))
		{
			status = PlaylistStatus.valueOf(sharedPrefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}

	static boolean isExpanding(ContextWrapper ctx)
	{
		return getStatus(ctx) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(ContextWrapper ctx)
	{
		PlaylistStatus status = getStatus(ctx);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper ctx)
	{
		PlaylistStatus status = getStatus(ctx);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	static Intent createLoadIntent(Context ctx, String filename)
	{
        Intent intent = new Intent(ACTION_LOAD, null, ctx, Audio39416_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // Max age 0 disables the age check, so loads started through this intent never report
        // STALE.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
	}

	/**
	 * Always carries the current status; filename and playlist id are added only when non-null, so
	 * receivers must check that they are present.
	 */
	private void broadcastError(String filename, String playlistId)
	{
        Intent broadcast = new Intent();
        broadcast.setAction(BROADCAST_ERROR);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_STATUS, status.name());
        if (filename != null)
        {
        	broadcast.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null)
        {
        	broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(broadcast);
	}

	/**
	 * Lets other classes build or match the action strings defined below.
	 */
	public static String getActionPrefix() { return ACTION_PREFIX; }

    private static final String ACTION_PREFIX = "com.dalvitix.dev10.englishaudiobiblecev.Audio39416.PlaylistManager.";
    private static final String ACTION_LOAD     = ACTION_PREFIX + "action.LOAD";
    private static final String ACTION_EXPAND   = ACTION_PREFIX + "action.EXPAND";
    private static final String ACTION_SAVE     = ACTION_PREFIX + "action.SAVE";
    private static final String ACTION_CANCEL   = ACTION_PREFIX + "action.CANCEL";

    /**
     * Broadcast actions sit under the action prefix, while the extras below use their own separate
     * prefix.
     */
    private static final String BROADCAST_PREFIX       = ACTION_PREFIX + "broadcast.";
    private static final String BROADCAST_PLAYLIST_LOADED       = BROADCAST_PREFIX + "PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED   = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED     = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED        = BROADCAST_PREFIX + "PLAYLIST_SAVED";
    private static final String BROADCAST_ERROR                 = BROADCAST_PREFIX + "ERROR";

    private static final String EXTRA_PREFIX = "com.dalvitix.dev10.englishaudiobiblecev.PlaylistManager.extra.";
    private static final String EXTRA_STATUS   = EXTRA_PREFIX + "STATUS";
    private static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
    private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
    private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
    private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
    /**
     * One preferences file, under the key "STATUS", shared by setStatus and getStatus.
     */
    private static final String SHARED_PREFS_NAME = "com.dalvitix.dev10.englishaudiobiblecev.Audio39416.PlaylistManager";
}

/*
 * Runs playlist loading, expanding and saving on the IntentService worker thread, one queued LOAD,
 * EXPAND or SAVE intent at a time, and reports each outcome as a local broadcast. A LOAD reads a
 * file through a PlaylistFile, checks the file's age and publishes the result as the static
 * current playlist. An EXPAND rebuilds that current playlist from four string-array resources with
 * a PlaylistBuilder and can then chain a save. Each step records its PlaylistStatus both in a
 * field and in shared preferences, so the static status queries can read it from any context.
 * CANCEL intents are caught in onStartCommand and flag whichever loader and builder are in flight.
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

/**
 * An {@link android.app.IntentService} to manage loading
 * and expanding playlists.
 */
public class Audio39422_PlaylistManager extends IntentService
{
	/**
	 * We keep a copy of the current playlist here so that it can be shared
	 * easily with other classes.
	 */
	private static Playlist							currentPlaylist						= null;
	
	/**
	 * Last value given to setStatus; volatile because the worker thread writes it and onDestroy
	 * reads it on the main thread, and broadcastError copies it into EXTRA_STATUS.
	 */
	private volatile PlaylistStatus					status = PlaylistStatus.UNKNOWN;
	/**
	 * PlaylistFile of the most recent load or save; each call replaces it, and the cancel paths
	 * read it.
	 */
	private volatile Playlist.PlaylistFile			loader = null;
	/**
	 * Builder of the latest EXPAND; it stays set afterwards, so later isCancelled checks see the
	 * last builder.
	 */
	private volatile Playlist.PlaylistBuilder		expander = null;
	/**
	 * Only ever set to true, by a CANCEL intent, so every later LOAD or EXPAND handled by this
	 * instance reports as cancelled.
	 */
	private volatile boolean						cancelled = false;
	private LocalBroadcastManager					broadcastManager = null;
	
	public Audio39422_PlaylistManager()
	{
		// The name is passed to IntentService, which uses it for its worker thread.
		super("Audio39422_PlaylistManager");
	}

	/**
	 * onHandleIntent also assigns the field directly after a successful load or expansion; both
	 * paths replace whatever was there.
	 */
	static void setCurrentPlaylist(Playlist playlist)
	{
		currentPlaylist = playlist;
	}
	
	/**
	 * May be null; EXPAND and SAVE both start from this value.
	 */
	static Playlist getCurrentPlaylist()
	{
		return currentPlaylist;
	}

	@Override
	public void onCreate()
	{
		super.onCreate();
		
		// Fetched here rather than in the constructor because the service's context is only usable
		// from onCreate on; every broadcast below goes through this manager.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	/**
	 * Stop loading the Playlist and/or expanding it into the hierarchy.
	 */
	@Override
	public void onDestroy()
	{
		// The playlist should not be cancelled while it is being saved.
		if (status != PlaylistStatus.SAVING && loader != null && (loader.isRunning() || loader.isPending()))
		{
			loader.state = Playlist.PlaylistFile.LoaderState.CANCELLED;
		}
		
		// The builder is cancelled only while pending or running, so a finished expansion keeps
		// its result.
		if (expander != null && (expander.isPending() || expander.isRunning()))
		{
			expander.cancel();
		}
		
		super.onDestroy();
	}
	
	/**
	 * All this does is watch for action intents asking that the loading be stopped and thus
	 * cause the IntentService to exit.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		if (intent != null)
		{
			final String action = intent.getAction();
			
			// CANCEL must be acted on here because onHandleIntent takes intents one at a time, so
			// there it would wait behind the load or expand it is meant to stop.
			if (	   Constants.ACTION_CANCEL.equals(action))
			{
				// Setting the flag first means a task that finishes anyway still reports
				// CANCELLED_LOADING or CANCELLED_EXPANDING.
				cancelled = true;

				if (loader != null)
				{
					loader.state = Playlist.PlaylistFile.LoaderState.CANCELLED;
				}

				if (expander != null)
				{
					expander.cancel();
				}
				
				// Stopping leads to onDestroy, which cancels any loader or builder still pending
				// or running.
				stopSelf();
			}
		}
		
		// Every intent, CANCEL included, is still queued for onHandleIntent, where CANCEL does
		// nothing.
		return super.onStartCommand(intent, flags, startId);
	}
	
	
	@Override
	protected void onHandleIntent(Intent intent)
	{
		if (intent != null)
		{
			final String						action = intent.getAction();
			
			if (Constants.ACTION_LOAD.equals(action))
			{
				Playlist						playlist;
				Intent							broadcast;

				setStatus(PlaylistStatus.LOADING);
				
				final String					filename = intent.getStringExtra(Constants.EXTRA_FILENAME);
				// Without the extra the limit is one day; createLoadIntent sends 0, which turns
				// the age check in loadPlaylist off.
				final long						maxAgeMilliSecs = intent.getLongExtra(Constants.EXTRA_MAX_AGE_MILLISECS, Constants.DEFAULT_MAX_AGE_MILLISECS);

				// A missing or empty name ends in ERROR_LOADING; for a null name the error
				// broadcast carries no filename extra.
				if (filename == null || "".equals(filename))
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
					
					broadcastError(filename, null);
				}
				else
				{
					playlist = loadPlaylist(filename, maxAgeMilliSecs);

					// Cancellation is checked before the result, so a playlist read just before a
					// cancel is discarded.
					if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled()))
					{
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						
						broadcastError(filename, null);
					}
					else if (playlist != null)
					{
						if (playlist != null)
						{
							broadcast = new Intent();
							
							broadcast.setAction(Constants.ACTION_PLAYLIST_LOADED);
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							
							// The current playlist changes only on success; a failed load leaves
							// the previous one in place.
							currentPlaylist = playlist;
							
							broadcast.putExtra(Constants.EXTRA_FILENAME, filename);
							broadcast.putExtra(Constants.EXTRA_PLAYLIST_ID, playlist.id);
							
							broadcastManager.sendBroadcast(broadcast);
						}
					}
					else
					{
						broadcast = new Intent();
						
						// Carries the status loadPlaylist left, such as STALE, NOT_FOUND or
						// ERROR_LOADING, so receivers can tell why nothing was loaded.
						broadcast.setAction(Constants.ACTION_PLAYLIST_NOT_LOADED);
						broadcast.addCategory(Intent.CATEGORY_DEFAULT);
						
						broadcast.putExtra(Constants.EXTRA_STATUS,			status.name());
						broadcast.putExtra(Constants.EXTRA_FILENAME,		filename);
						
						broadcastManager.sendBroadcast(broadcast);
					}
				}
			}
			else if (Constants.ACTION_EXPAND.equals(action))
			{
				Playlist						original, expanded = null;
				Intent							broadcast;
				boolean							save;
				
				setStatus(PlaylistStatus.EXPANDING);
				
				// Expansion works only on a playlist already loaded or set as current.
				original = getCurrentPlaylist();
				
				if (original == null)
				{
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					
					broadcastError(null, null);
				}
				else
				{
					final int						filesResId			= intent.getIntExtra(Constants.EXTRA_FILES_RES_ID,			0);
					final int						titlesResId			= intent.getIntExtra(Constants.EXTRA_TITLES_RES_ID,			0);
					final int						descriptionsResId	= intent.getIntExtra(Constants.EXTRA_DESCRIPTIONS_RES_ID,	0);
					final int						trackTypesResId		= intent.getIntExtra(Constants.EXTRA_TRACK_TYPES_RES_ID,	0);
					final String					filename			= intent.getStringExtra(Constants.EXTRA_FILENAME);
								 	// Saving needs both the flag and a non-empty name; a null name
								 	// passes this test and is then refused by savePlaylist with
								 	// ERROR_SAVING.
								 	save				= (!"".equals(filename) && intent.getBooleanExtra(Constants.EXTRA_SAVE_AFTER_EXPANDING, false));


					if (cancelled)
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						
						broadcastError(null, original.id);
						return;
					}
					else
					{
						Resources					resources = getResources();
						
						if (resources != null)
						{
							// The new builder keeps the original id and name, and the lines below
							// copy its description, author, artwork and owner class; the tracks
							// come only from the four resource arrays.
							expander = new Playlist.PlaylistBuilder(original.id, original.name);
							
							if (expander != null)
							{
								final String[]				files = resources.getStringArray(filesResId);
								final String[]				titles = resources.getStringArray(titlesResId);
								final String[]				descriptions = resources.getStringArray(descriptionsResId);
								final String[]				trackTypes = resources.getStringArray(trackTypesResId);
								
								expander.description	= original.description;

								expander.author			= original.author;						
								expander.author		= original.author;
								expander.artwork		= original.artwork;
								expander.ownerClassName = original.ownerClassName;
								
								expanded = expander.addTracks(files, titles, descriptions, trackTypes).build();
							}
						}
					}
					
					// A cancelled builder wins over any result it built.
					if (expander != null && expander.isCancelled())
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						
						broadcastError(null, original.id);
					}
					else if (expanded != null)
					{
						setStatus(PlaylistStatus.EXPANDED);
						
						// AudioService is told before the broadcast and before currentPlaylist
						// changes, so at that moment getCurrentPlaylist still returns the
						// original.
						AudioService.onPlaylistExpanded(expanded);
						
						if (expanded != null)
						{
							broadcast = new Intent();
							
							broadcast.setAction(Constants.ACTION_PLAYLIST_EXPANDED);
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							
							currentPlaylist = expanded;
							
							broadcast.putExtra(Constants.EXTRA_PLAYLIST_ID, expanded.id);
							
							broadcastManager.sendBroadcast(broadcast);
						}

						// The save runs on the same worker thread after the EXPANDED broadcast, so
						// receivers see the expansion before SAVING or SAVED.
						if (save)
						{
							savePlaylist(expanded, filename);
						}
					}
					else
					{
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						
						broadcastError(null, original.id);
					}
				}
			}
			else if (Constants.ACTION_SAVE.equals(action))
			{
				// A null current playlist or filename makes savePlaylist report ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);
				
				savePlaylist(getCurrentPlaylist(), intent.getStringExtra(Constants.EXTRA_FILENAME));
			}
			else if (Constants.ACTION_CANCEL.equals(action))
			{
				// Handled in onStartCommand
			}
		}
	}
	
	/**
	 * Loads a playlist.
	 * 
	 * @param filename - the name of the file containing the playlist to load.
	 * @param maxAgeMilliSecs - the oldest the file can be in milliseconds before it is considered stale.
	 * @return the loaded playlist, or null if it could not be loaded or is stale.
	 */
	private Playlist loadPlaylist(final String filename, final long maxAgeMilliSecs)
	{
		long							now, age;
		Playlist						playlist = null;
		
		loader = new Playlist.PlaylistFile();
		
		if (loader != null)
		{
			try
			{
				// The time is taken before loading, so time spent reading the file is not counted
				// in its age.
				now = System.currentTimeMillis();
				
				loader.load(this, filename);
				
				// A load that was cancelled without failing leaves the status at LOADING and
				// returns null; onHandleIntent then sees isCancelled and reports
				// CANCELLED_LOADING.
				if (!loader.isCancelled() && !loader.isFailed())
				{
					// With the one-day default of 86,400,000 ms, a file changed two hours ago has
					// an age of 7,200,000 and is read as FRESH, while one 25 hours old is STALE
					// and yields null.
					age = now - loader.lastModified;
					
					// A limit of 0 or less accepts any age; otherwise a negative age, from a
					// modification time after now, also counts as stale.
					if (maxAgeMilliSecs <= 0 || (age >= 0 && age <= maxAgeMilliSecs))
					{
						playlist = loader.read(this);
						
						setStatus(PlaylistStatus.FRESH);
						
						AudioService.onPlaylistLoaded(playlist);
					}
					else
					{
						setStatus(PlaylistStatus.STALE);
					}
				}
				else if (loader.isFailed())
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			}
			catch (FileNotFoundException e)
			{
				// This catch must come before IOException, its superclass, to give a missing file
				// its own NOT_FOUND status.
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
	 * Save the playlist in the specified file to internal storage.
	 * 
	 * @param playlist
	 * @param filename
	 */
	private void savePlaylist(final Playlist playlist, final String filename)
	{
		Intent							broadcast;
		
		if (playlist == null || filename == null || "".equals(filename))
		{
			setStatus(PlaylistStatus.ERROR_SAVING);
			
			broadcastError(filename, null);
		}
		else
		{
			setStatus(PlaylistStatus.SAVING);
			
			// Replacing loader makes the save visible to the cancel paths; onDestroy skips it
			// while the status is SAVING, but a CANCEL intent still marks it.
			loader = new Playlist.PlaylistFile(playlist);
			
			if (loader != null)
			{
				try
				{
					loader.save(this, filename);
					
					setStatus(PlaylistStatus.SAVED);
					
					broadcast = new Intent();
					
					broadcast.setAction(Constants.ACTION_PLAYLIST_SAVED);
					broadcast.addCategory(Intent.CATEGORY_DEFAULT);
					
					broadcast.putExtra(Constants.EXTRA_FILENAME,		filename);
					
					broadcastManager.sendBroadcast(broadcast);
				}
				catch (IOException e)
				{
					e.printStackTrace();
					
					setStatus(PlaylistStatus.ERROR_SAVING);
					
					broadcastError(filename, null);
				}
			}
		}
	}

	private void setStatus(PlaylistStatus newStatus)
	{
		SharedPreferences				prefs;
		SharedPreferences.Editor		editor;
		
		// The field is set first, so a broadcastError called right after carries the new status.
		status = newStatus;

		prefs = getSharedPreferences(Constants.PREFS_NAME, Context.MODE_PRIVATE);
		
		if (prefs != null)
		{
			editor = prefs.edit();
			
			if (editor != null)
			{
				editor.putString(Constants.KEY_STATUS,			newStatus.name());
				
				// commit writes synchronously, so getStatus called from any context sees the new
				// value once this returns.
				editor.commit();
			}
		}
	}

	
	static PlaylistStatus getStatus(final ContextWrapper context)
	{
		SharedPreferences				prefs;
		PlaylistStatus					status;
		
		status = PlaylistStatus.UNKNOWN;
		
		prefs = context.getSharedPreferences(Constants.PREFS_NAME, Context.MODE_PRIVATE);
		
		if (prefs != null)
		{
			if (prefs.contains(Constants.KEY_STATUS))
			{
				// With no stored key the result stays UNKNOWN; valueOf throws
				// IllegalArgumentException if the stored text is not a PlaylistStatus name.
				status = PlaylistStatus.valueOf(prefs.getString(Constants.KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
			}
		}
		
		return status;
	}
	
	
	static boolean isExpanding(final ContextWrapper context)
	{
		boolean							expanding = false;
		
		expanding = (getStatus(context) == PlaylistStatus.EXPANDING);
		
		return expanding;
	}
	
	
	static boolean isLoadingOrExpanding(final ContextWrapper context)
	{
		PlaylistStatus					status;
		boolean							loadingOrExpanding = false;
		
		status = getStatus(context);
		
		loadingOrExpanding = (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
		
		return loadingOrExpanding;
	}


	static boolean isSavingOrExpanding(final ContextWrapper context)
	{
		PlaylistStatus					status;
		boolean							savingOrExpanding = false;

		status = getStatus(context);

		savingOrExpanding = (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);

		return savingOrExpanding;
	}

	
	/**
	 * Create an {@link Intent} to kick off loading a playlist.
	 * @param filename
	 * @return the new {@link Intent}.
	 */
	static Intent createLoadIntent(final Context context, final String filename)
	{
		// An explicit component intent, so it always reaches this service.
		final Intent intent = new Intent(Constants.ACTION_LOAD, null, context, Audio39422_PlaylistManager.class);

		intent.putExtra(Constants.EXTRA_FILENAME,				filename);

		// A limit of 0 makes loadPlaylist accept the file whatever its age.
		intent.putExtra(Constants.EXTRA_MAX_AGE_MILLISECS,		0L);
		
		return intent;
	}
	
	
	private void broadcastError(final String filename, final String playlistId)
	{
		Intent							broadcast = new Intent();
		
		broadcast.setAction(Constants.ACTION_ERROR);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		// The status is always included; the filename and id extras are added only when non-null.
		broadcast.putExtra(Constants.EXTRA_STATUS,			status.name());
		
		if (filename != null)
		{
			broadcast.putExtra(Constants.EXTRA_FILENAME,	filename);
		}
		
		if (playlistId != null)
		{
			broadcast.putExtra(Constants.EXTRA_PLAYLIST_ID, playlistId);
		}

		broadcastManager.sendBroadcast(broadcast);
	}
	
	
	/**
	 * Action and broadcast names are built from this prefix; it is public so that code outside
	 * this class can build the same names.
	 */
	public static String getActionPrefix()
	{
		return "com.dalvitix.dev10.englishaudiobiblecev.Audio39422.PlaylistManager.";
	}
	
	/**
	 * Action and broadcast names use getActionPrefix, extras use EXTRA_PREFIX, and KEY_STATUS is
	 * the preference key under PREFS_NAME that setStatus and getStatus share.
	 */
	private static final class Constants
	{
		private static final String					EXTRA_PREFIX							= "com.dalvitix.dev10.englishaudiobiblecev.PlaylistManager.";
		
		private static final String					PREFS_NAME								= "com.dalvitix.dev10.englishaudiobiblecev.Audio39422.PlaylistManager";
		
		private static final String					ACTION_LOAD								= getActionPrefix() + "action.LOAD";
		private static final String					ACTION_EXPAND							= getActionPrefix() + "action.EXPAND";
		private static final String					ACTION_SAVE								= getActionPrefix() + "action.SAVE";
		private static final String					ACTION_CANCEL							= getActionPrefix() + "action.CANCEL";
		
		private static final String					ACTION_PLAYLIST_LOADED					= getActionPrefix() + "broadcast.PLAYLIST_LOADED";
		private static final String					ACTION_PLAYLIST_NOT_LOADED				= getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
		private static final String					ACTION_PLAYLIST_EXPANDED				= getActionPrefix() + "broadcast.PLAYLIST_EXPANDED";
		private static final String					ACTION_PLAYLIST_SAVED					= getActionPrefix() + "broadcast.PLAYLIST_SAVED";
		private static final String					ACTION_ERROR							= getActionPrefix() + "broadcast.ERROR";
		
		private static final String					EXTRA_FILENAME							= EXTRA_PREFIX + "extra.FILENAME";
		private static final String					EXTRA_MAX_AGE_MILLISECS					= EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
		private static final String					EXTRA_PLAYLIST_ID						= EXTRA_PREFIX + "extra.PLAYLIST_ID";
		private static final String					EXTRA_FILES_RES_ID						= EXTRA_PREFIX + "extra.FILES_RES_ID";
		private static final String					EXTRA_TITLES_RES_ID						= EXTRA_PREFIX + "extra.TITLES_RES_ID";
		private static final String					EXTRA_DESCRIPTIONS_RES_ID				= EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
		private static final String					EXTRA_TRACK_TYPES_RES_ID				= EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
		private static final String					EXTRA_SAVE_AFTER_EXPANDING				= EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";
		private static final String					EXTRA_STATUS							= EXTRA_PREFIX + "extra.STATUS";
		
		private static final String					KEY_STATUS								= "STATUS";

		/**
		 * <p/>
		 * Cannot instantiate this class.
		 */
		private Constants()
		{
			
		}
		
		/**
		 * 1000 * 60 * 60 * 24 = 86,400,000 ms, one day; the int product fits before it is widened
		 * to long.
		 */
		static final long						DEFAULT_MAX_AGE_MILLISECS		= 1000 * 60 * 60 * 24;
	}
}

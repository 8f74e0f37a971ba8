/*
 * An IntentService that loads, expands and saves a playlist on its worker thread, one queued
 * intent at a time, and reports each outcome as a local broadcast whose action begins with
 * ACTION_PREFIX. A LOAD reads a saved file and rejects it if it is too old. An EXPAND builds a new
 * playlist from the current one plus four string-array resources and can then save it. A SAVE
 * writes the current playlist to a file. The result is kept in the static currentPlaylist, and
 * each status change is also written to SharedPreferences so the static query methods can read it
 * from any Context.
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

public class Audio39413_PlaylistManager extends IntentService
{
	private static final String ACTION_PREFIX =
			"com.dalvitix.dev10.englishaudiobiblecev.Audio39413.PlaylistManager.";

	private static final String PREF_NAME =
			"com.dalvitix.dev10.englishaudiobiblecev.Audio39413.PlaylistManager";

	private static final String PREF_STATUS = "STATUS";

	/**
	 * Static, so it outlives each service instance; it is replaced only after a load or expansion
	 * that was not cancelled and produced a playlist.
	 */
	private static Playlist currentPlaylist = null;

	static void setCurrentPlaylist(Playlist newPlaylist)
	{
		Audio39413_PlaylistManager.currentPlaylist = newPlaylist;
	}

	static Playlist getCurrentPlaylist()
	{
		return(Audio39413_PlaylistManager.currentPlaylist);
	}

	/**
	 * Volatile because the worker thread assigns it while onStartCommand and onDestroy read it on
	 * the main thread. It holds the file object for loading, or for saving after savePlaylist
	 * replaces it.
	 */
	private volatile Playlist.PlaylistFile loader = null;

	private volatile Playlist.PlaylistBuilder expander = null;

	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	/**
	 * Set on the main thread by a CANCEL intent and never reset, so it stays true for the rest of
	 * this instance's life.
	 */
	private volatile boolean cancelled = false;

	private LocalBroadcastManager broadcaster = null;

	public Audio39413_PlaylistManager()
	{
		super("Audio39413_PlaylistManager");
	}

	@Override
    public void onCreate()
    {
		super.onCreate();

		this.broadcaster = LocalBroadcastManager.getInstance(this);
	}

	@Override
    public void onDestroy()
	{
		// A load in progress is marked cancelled, but not while status is SAVING, so a write that
		// is under way is not marked cancelled.
		if(this.status != PlaylistStatus.SAVING)
		{
			if(this.loader != null)
			{
				if(this.loader.isRunning() || this.loader.isPending())
				{
					this.loader.state = Playlist.PlaylistFile.LoaderState.CANCELLED;
				}
			}
		}

		if(this.expander != null)
		{
			if(this.expander.isRunning() || this.expander.isPending())
			{
				this.expander.cancel();
			}
		}

		super.onDestroy();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		// CANCEL is handled here rather than in onHandleIntent because intents for that method are
		// queued behind the running one; this runs at once on the main thread.
		if(intent != null)
		{
			String action = intent.getAction();

			if((Audio39413_PlaylistManager.ACTION_PREFIX + "action.CANCEL").equals(action))
			{
				this.cancelled = true;

				if(this.loader != null)
				{
					this.loader.state = Playlist.PlaylistFile.LoaderState.CANCELLED;
				}

				if(this.expander != null)
				{
					this.expander.cancel();
				}

				stopSelf();
			}
		}

		return(super.onStartCommand(intent, flags, startId));
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		if(intent != null)
		{
			final String action = intent.getAction();

			if((Audio39413_PlaylistManager.ACTION_PREFIX + "action.LOAD").equals(action))
			{
				this.setStatus(PlaylistStatus.LOADING);

				String playlistFilename = intent.getStringExtra(
						"com.dalvitix.dev10.englishaudiobiblecev.PlaylistManager.extra.FILENAME");
				// The default is 24 hours (86,400,000 ms). createLoadIntent always sends 0
				// instead, so loads it starts are never judged by age.
				long maxAgeMillisSecs = intent.getLongExtra(
						"com.dalvitix.dev10.englishaudiobiblecev.PlaylistManager.extra.MAX_AGE_MILLISECS",
						86400000L);

				if((playlistFilename == null) || "".equals(playlistFilename))
				{
					this.setStatus(PlaylistStatus.ERROR_LOADING);
					this.broadcastError(playlistFilename, null);

					return;
				}

				Playlist loadedPl = this.loadPlaylist(
						playlistFilename,
						maxAgeMillisSecs);

				// Cancellation is checked after loading finishes and takes priority over a result.
				// A playlist that was already read is then dropped, and currentPlaylist is left
				// unchanged.
				if(	this.cancelled ||
					(	(this.loader != null) &&
						this.loader.isCancelled()	) ||
					(	(this.expander != null) &&
						this.expander.isCancelled()	)	)
				{
					this.setStatus(PlaylistStatus.CANCELLED_LOADING);
					this.broadcastError(playlistFilename, null);

					return;
				}

				Intent completionBroadcastIntent = null;

				// A null result carries the status that loadPlaylist set, such as NOT_FOUND or
				// STALE, so receivers can tell why nothing was loaded.
				if(loadedPl == null)
				{
					completionBroadcastIntent = new Intent();

					completionBroadcastIntent.setAction(
							Audio39413_PlaylistManager.ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED");
					completionBroadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

					completionBroadcastIntent.putExtra(
							"com.dalvitix.dev10.englishaudiobiblecev.PlaylistManager.extra.STATUS",
							this.status.name());

					completionBroadcastIntent.putExtra(
							"com.dalvitix.dev10.englishaudiobiblecev.PlaylistManager.extra.FILENAME",
							playlistFilename);
				}
				else
				{
					Audio39413_PlaylistManager.currentPlaylist = loadedPl;

					completionBroadcastIntent = new Intent();

					completionBroadcastIntent.setAction(
							Audio39413_PlaylistManager.ACTION_PREFIX + "broadcast.PLAYLIST_LOADED");
					completionBroadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

					completionBroadcastIntent.putExtra(
							"com.dalvitix.dev10.englishaudiobiblecev.PlaylistManager.extra.FILENAME",
							playlistFilename);

					completionBroadcastIntent.putExtra(
							"com.dalvitix.dev10.englishaudiobiblecev.PlaylistManager.extra.PLAYLIST_ID",
							loadedPl.id);
				}

				if(completionBroadcastIntent != null)
				{
					this.broadcaster.sendBroadcast(completionBroadcastIntent);
				}
			}
			else if((Audio39413_PlaylistManager.ACTION_PREFIX + "action.EXPAND").equals(action))
			{
				this.setStatus(PlaylistStatus.EXPANDING);

				Playlist expandingPl = Audio39413_PlaylistManager.getCurrentPlaylist();
				Playlist expandedPl = null;

				String expandingPlId = null;

				if(expandingPl != null)
				{
					expandingPlId = expandingPl.id;

					// Each id defaults to 0 when its extra is absent; Resources.getStringArray
					// throws Resources.NotFoundException for id 0, so callers must supply all
					// four.
					int filesResId = intent.getIntExtra(
							"com.dalvitix.dev10.englishaudiobiblecev.PlaylistManager.extra.FILES_RES_ID",
							0);

					int titlesResId = intent.getIntExtra(
							"com.dalvitix.dev10.englishaudiobiblecev.PlaylistManager.extra.TITLES_RES_ID",
							0);

					int descriptionsResId = intent.getIntExtra(
							"com.dalvitix.dev10.englishaudiobiblecev.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
							0);

					int trackTypesResId = intent.getIntExtra(
							"com.dalvitix.dev10.englishaudiobiblecev.PlaylistManager.extra.TRACK_TYPES_RES_ID",
							0);

					String playlistFilename = intent.getStringExtra(
							"com.dalvitix.dev10.englishaudiobiblecev.PlaylistManager.extra.FILENAME");

					boolean saveAfterExpanding = false;
					// A null filename passes this test, and savePlaylist later rejects it with
					// ERROR_SAVING. An empty filename turns saving off.
					if(!"".equals(playlistFilename))
					{
						saveAfterExpanding = intent.getBooleanExtra(
								"com.dalvitix.dev10.englishaudiobiblecev.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
								false);
					}

					if(this.cancelled)
					{
						this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						this.broadcastError(null, expandingPl.id);

						return;
					}
					else if(expandingPl != null)
					{
						Resources resources = this.getResources();

						if(resources != null)
						{
							this.expander = new Playlist.PlaylistBuilder(
									expandingPl.id,
									expandingPl.name);

							if(this.expander != null)
							{
								String[] filesList = resources.getStringArray(filesResId);

								String[] titlesList = resources.getStringArray(titlesResId);

								String[] descriptionsList = resources.getStringArray(descriptionsResId);

								String[] trackTypesList = resources.getStringArray(trackTypesResId);

								// The new builder starts from only the id and name, so the
								// remaining metadata is copied from the current playlist before
								// the tracks are added.
								this.expander.name = expandingPl.name;
								this.expander.category = expandingPl.category;
								this.expander.description = expandingPl.description;
								this.expander.artwork = expandingPl.artwork;
								this.expander.ownerClassName = expandingPl.ownerClassName;

								expandedPl =
										this.expander.addTracks(
												filesList,
												titlesList,
												descriptionsList,
												trackTypesList)
												.build();
							}
						}
					}

					// The builder may have been cancelled from onStartCommand while addTracks ran;
					// a playlist built in that case is discarded.
					if(	(this.expander != null) &&
						this.expander.isCancelled()	)
					{
						this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						this.broadcastError(null, expandingPlId);

						return;
					}

					if(expandedPl != null)
					{
						// Order matters here: status becomes EXPANDED, AudioService is notified,
						// currentPlaylist is replaced, and then PLAYLIST_EXPANDED is sent. Saving
						// comes last, so the final stored status is SAVED or ERROR_SAVING.
						this.setStatus(PlaylistStatus.EXPANDED);

						AudioService.onPlaylistExpanded(expandedPl);

						Intent completionBroadcastIntent = null;

						if(expandedPl != null)
						{
							completionBroadcastIntent = new Intent();

							completionBroadcastIntent.setAction(
									Audio39413_PlaylistManager.ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED");
							completionBroadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

							Audio39413_PlaylistManager.currentPlaylist = expandedPl;
							completionBroadcastIntent.putExtra(
									"com.dalvitix.dev10.englishaudiobiblecev.PlaylistManager.extra.PLAYLIST_ID",
									expandedPl.id);
						}

						if(completionBroadcastIntent != null)
						{
							this.broadcaster.sendBroadcast(completionBroadcastIntent);
						}

						if(saveAfterExpanding)
						{
							this.savePlaylist(expandedPl, playlistFilename);
						}
					}
					else
					{
						this.setStatus(PlaylistStatus.ERROR_EXPANDING);
						this.broadcastError(null, expandingPlId);
					}
				}
				else
				{
					this.setStatus(PlaylistStatus.ERROR_EXPANDING);
					this.broadcastError(null, null);
				}
			}
			else if((Audio39413_PlaylistManager.ACTION_PREFIX + "action.SAVE").equals(action))
			{
				this.setStatus(PlaylistStatus.SAVING);

				String playlistFilename = intent.getStringExtra(
						"com.dalvitix.dev10.englishaudiobiblecev.PlaylistManager.extra.FILENAME");
				// If no current playlist exists, savePlaylist records ERROR_SAVING and broadcasts
				// an error.
				this.savePlaylist(Audio39413_PlaylistManager.getCurrentPlaylist(), playlistFilename);
			}
		}
	}

	private Playlist loadPlaylist(
									String filename,
									long loadPlMaxAgeMilliSecs)
	{
		Playlist newPl = null;

		// A new file object is created for each load, so onDestroy and CANCEL act on the most
		// recent one.
		this.loader = new Playlist.PlaylistFile();

		if(this.loader != null)
		{
			try
			{
				long nowMilliSecs = System.currentTimeMillis();

				this.loader.load(this, filename);

				if(	!this.loader.isCancelled() &&
					!this.loader.isFailed()	)
				{
					// The current time is taken before load, so the age covers the time the load
					// itself took. For example, a file modified 25 hours earlier gives 90,000,000
					// ms. That exceeds the 86,400,000 default, so the status becomes STALE and
					// null is returned. A negative age, where the file time is ahead of the clock,
					// is also treated as stale.
					long ageMilliSecs = nowMilliSecs - this.loader.lastModified;

					// A max age of 0 or less accepts a saved playlist of any age.
					if(	(loadPlMaxAgeMilliSecs > 0) &&
						(	(ageMilliSecs < 0) ||
							(ageMilliSecs > loadPlMaxAgeMilliSecs)	)	)
					{
						this.setStatus(PlaylistStatus.STALE);
					}
					else
					{
						newPl = this.loader.read(this);
						this.setStatus(PlaylistStatus.FRESH);
						// AudioService is told here, before onHandleIntent checks for
						// cancellation, so it can receive a playlist that the caller then reports
						// as cancelled.
						AudioService.onPlaylistLoaded(newPl);
					}
				}
			}
			catch(FileNotFoundException exception)
			{
				this.setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch(IOException exception)
			{
				exception.printStackTrace();
				this.setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		return(newPl);
	}

	private void savePlaylist(Playlist playlist, String playlistFilename)
	{
		if(	(playlist != null) &&
			(playlistFilename != null) &&
			!"".equals(playlistFilename)	)
		{
			this.setStatus(PlaylistStatus.SAVING);

			// This replaces the load object in the shared field, which is why onDestroy tests for
			// SAVING before marking it cancelled.
			this.loader = new Playlist.PlaylistFile(playlist);
			if(this.loader == null)
			{
				return;
			}

			try
			{
				this.loader.save(this, playlistFilename);

				this.setStatus(PlaylistStatus.SAVED);

				Intent completionBroadcastIntent = new Intent();

				completionBroadcastIntent.setAction(
						Audio39413_PlaylistManager.ACTION_PREFIX + "broadcast.PLAYLIST_SAVED");
				completionBroadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

				completionBroadcastIntent.putExtra(
						"com.dalvitix.dev10.englishaudiobiblecev.PlaylistManager.extra.FILENAME",
						playlistFilename);

				this.broadcaster.sendBroadcast(completionBroadcastIntent);

				// Returning here skips the shared failure path below. Both the rejected-argument
				// case and an IOException fall through to ERROR_SAVING.
				return;
			}
			catch(IOException exception)
			{
				exception.printStackTrace();
			}
		}

		this.setStatus(PlaylistStatus.ERROR_SAVING);
		this.broadcastError(playlistFilename, null);
	}

	private void setStatus(PlaylistStatus newStatus)
	{
		this.status = newStatus;

		// The status is also persisted so that getStatus can report it from outside this instance.
		// commit writes synchronously, so the value is stored before setStatus returns.
		SharedPreferences pref = this.getSharedPreferences(
				Audio39413_PlaylistManager.PREF_NAME,
				Context.MODE_PRIVATE);

		if(pref != null)
		{
			SharedPreferences.Editor editor = pref.edit();

			if(editor != null)
			{
				editor.putString(
						Audio39413_PlaylistManager.PREF_STATUS,
						newStatus.name());

				editor.commit();
			}
		}
	}

	/**
	 * Returns UNKNOWN if no status was ever stored. valueOf throws IllegalArgumentException if the
	 * stored name matches no PlaylistStatus constant.
	 */
	static PlaylistStatus getStatus(ContextWrapper contextWrapper)
	{
		PlaylistStatus result = PlaylistStatus.UNKNOWN;

		SharedPreferences pref = contextWrapper.getSharedPreferences(
				Audio39413_PlaylistManager.PREF_NAME,
				Context.MODE_PRIVATE);

		if(pref != null)
		{
			if(pref.contains(Audio39413_PlaylistManager.PREF_STATUS))
			{
				result = PlaylistStatus.valueOf(pref.getString(
						Audio39413_PlaylistManager.PREF_STATUS,
						PlaylistStatus.UNKNOWN.name()));
			}
		}

		return(result);
	}

	static boolean isExpanding(ContextWrapper contextWrapper)
	{
		return(Audio39413_PlaylistManager.getStatus(contextWrapper) ==
				PlaylistStatus.EXPANDING);
	}

	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper)
	{
		PlaylistStatus currStatus = Audio39413_PlaylistManager.getStatus(contextWrapper);
		return(	currStatus == PlaylistStatus.LOADING ||
				currStatus == PlaylistStatus.EXPANDING);
	}

	static boolean isSavingOrExpanding(ContextWrapper contextWrapper)
	{
		PlaylistStatus currStatus = Audio39413_PlaylistManager.getStatus(contextWrapper);
		return(	currStatus == PlaylistStatus.SAVING ||
				currStatus == PlaylistStatus.EXPANDING);
	}

	/**
	 * The 0 max age makes the load accept a saved file of any age, unlike the 24-hour default used
	 * when the extra is missing.
	 */
	static Intent createLoadIntent(Context context, String filename)
	{
		Intent intent = new Intent(Audio39413_PlaylistManager.ACTION_PREFIX + "action.LOAD", null, context, Audio39413_PlaylistManager.class);
		intent.putExtra("com.dalvitix.dev10.englishaudiobiblecev.PlaylistManager.extra.FILENAME", filename);
		intent.putExtra("com.dalvitix.dev10.englishaudiobiblecev.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
		return intent;
	}

	/**
	 * The STATUS extra is read from the field, so callers must call setStatus before this. The
	 * filename and playlist id are added only when they are non-null, so receivers should check
	 * for their absence.
	 */
	private void broadcastError(String playlistFilename, String expandingPlId)
	{
		Intent completionBroadcastIntent = new Intent();

		completionBroadcastIntent.setAction(Audio39413_PlaylistManager.ACTION_PREFIX + "broadcast.ERROR");
		completionBroadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

		completionBroadcastIntent.putExtra(
				"com.dalvitix.dev10.englishaudiobiblecev.PlaylistManager.extra.STATUS",
				this.status.name());

		if(playlistFilename != null)
		{
			completionBroadcastIntent.putExtra(
					"com.dalvitix.dev10.englishaudiobiblecev.PlaylistManager.extra.FILENAME",
					playlistFilename);
		}

		if(expandingPlId != null)
		{
			completionBroadcastIntent.putExtra(
					"com.dalvitix.dev10.englishaudiobiblecev.PlaylistManager.extra.PLAYLIST_ID",
					expandingPlId);
		}

		this.broadcaster.sendBroadcast(completionBroadcastIntent);
	}

	public static String getActionPrefix()
	{
		return Audio39413_PlaylistManager.ACTION_PREFIX;
	}
}

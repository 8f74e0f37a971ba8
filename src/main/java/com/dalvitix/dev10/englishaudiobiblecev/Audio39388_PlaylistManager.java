/*
 * Runs playlist loading, expansion and saving on the worker thread of an IntentService, driven by
 * intents built from the prefixed action and extra constants at the end. onHandleIntent dispatches
 * on the action to loadPlaylist, the expand branch or savePlaylist, and reports each outcome
 * through local broadcasts. The static lastPlaylist carries the result of a LOAD or EXPAND
 * forward, so later EXPAND or SAVE requests work on it. Every phase change goes through setStatus,
 * which updates the volatile field and persists the value so other components can poll it with
 * getStatus. Cancellation arrives in onStartCommand on the main thread and flags whichever loader
 * or expander the worker is using.
 */
package com.dalvitix.dev10.englishaudiobiblecev;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio39388_PlaylistManager extends IntentService
{
	/**
	 * Static so it outlives a single service instance; written on load or expand success and by
	 * setLastPlaylist, read by the expand and save paths.
	 */
	private static Playlist lastPlaylist;

	private LocalBroadcastManager broadcastManager;

	/**
	 * Volatile because the worker thread writes these fields while onStartCommand and onDestroy
	 * read them on the main thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile Playlist.PlaylistFile loader;
	private volatile Playlist.PlaylistBuilder expander;
	/**
	 * Set by a CANCEL request and never cleared within this instance, so every later request
	 * handled by the same instance sees it.
	 */
	private volatile boolean cancelled;
	
	public Audio39388_PlaylistManager()
	{
		super("Audio39388_PlaylistManager");
	}
	
	static void setLastPlaylist(Playlist playlist) {lastPlaylist = playlist;}
	static Playlist getLastPlaylist() {return lastPlaylist;}

	@Override
	public void onCreate()
	{
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy()
	{
		// While SAVING, the loader field holds the writer created by savePlaylist, so it is left
		// alone here.
		if (status != PlaylistStatus.SAVING)
			if (loader != null && (loader.isRunning() || loader.isPending()))
				loader.state = Playlist.PlaylistFile.LoaderState.CANCELLED;
		if (expander != null && (expander.isPending() || expander.isRunning()))
			expander.cancel();
		super.onDestroy();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		if (intent != null)
		{
			final String action = intent.getAction();
			// onStartCommand runs before the intent is queued, so a CANCEL takes effect at once
			// instead of waiting behind the job in progress; the intent still reaches
			// onHandleIntent, where it does nothing.
			if (ACTION_CANCEL.equals(action))
			{
				cancelled = true;
				if (loader != null)
					loader.state = Playlist.PlaylistFile.LoaderState.CANCELLED;
				if (expander != null)
					expander.cancel();
				stopSelf();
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

				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Defaults to one day when the extra is absent; createLoadIntent always sends 0,
				// which loadPlaylist treats as no age limit.
				final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
				if (filename != null && ! "".equals(filename))
				{
					Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
					// Checked after loadPlaylist returns because a CANCEL can land from the main
					// thread while the file is being read.
					if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled()))
					{
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
						return;
					}

					if (playlist != null)
					{
						if (playlist != null)
						{
							Intent play = new Intent();
							play.setAction(ACTION_PLAYLIST_LOADED);
							play.addCategory(Intent.CATEGORY_DEFAULT);
							// Assigned before the broadcast so receivers calling getLastPlaylist
							// see the new playlist.
							lastPlaylist = playlist;
							play.putExtra(EXTRA_FILENAME, filename);
							play.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							broadcastManager.sendBroadcast(play);
						}
					}
					else
					{
						Intent play = new Intent();
						play.setAction(ACTION_PLAYLIST_NOT_LOADED);
						play.addCategory(Intent.CATEGORY_DEFAULT);
						// The status set by loadPlaylist goes along so receivers can tell a
						// missing file from a stale or unreadable one.
						play.putExtra(EXTRA_STATUS, status.name());
						play.putExtra(EXTRA_FILENAME, filename);
						broadcastManager.sendBroadcast(play);
					}
				}
				else
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			}
			else if (ACTION_EXPAND.equals(action))
			{
				setStatus(PlaylistStatus.EXPANDING);

				// Snapshot of the static field, so the whole expansion works on one playlist even
				// if it is replaced meanwhile.
				final Playlist current = lastPlaylist;
				if (current != null)
				{
					final String playlistId = current.id;
					final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					String filename = intent.getStringExtra(EXTRA_FILENAME);
					// Requires both the flag and a non-empty name; a null filename passes this
					// test, and savePlaylist then reports ERROR_SAVING.
					final boolean save = ! "".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

					Playlist playlist = null;
					if (cancelled)
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, current.id);
						return;
					}
					else if (current != null)
					{
						Resources res = getResources();
						if (res != null)
						{
							// Kept in the field so onStartCommand or onDestroy can cancel it while
							// addTracks is running.
							expander = new Playlist.PlaylistBuilder(current.id, current.name);
							if (expander != null)
							{
								String[] sources = res.getStringArray(filesResId);
								String[] titles = res.getStringArray(titlesResId);
								String[] descriptions = res.getStringArray(descriptionsResId);
								String[] trackTypes = res.getStringArray(trackTypesResId);
								// Metadata is copied from the current playlist, and only the
								// tracks come from the four string-array resources.
								expander.category = current.category;
								expander.author = current.author;
								expander.description = current.description;
								expander.category = current.category;
								expander.ownerClassName = current.ownerClassName;
								playlist = expander.addTracks(sources, titles, descriptions, trackTypes)
													.build();
							}
						}
					}
					// Checked after build because a cancel may arrive while tracks are being
					// added.
					if (expander != null && expander.isCancelled())
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
						return;
					}

					if (playlist != null)
					{
						// Order here is status EXPANDED, service notified, lastPlaylist replaced
						// and broadcast, then the optional save, which moves the status on to
						// SAVED or ERROR_SAVING.
						setStatus(PlaylistStatus.EXPANDED);
						// The service is refreshed with the expanded playlist, before lastPlaylist
						// is replaced.
						AudioService.onPlaylistExpanded(playlist);

						if (playlist != null)
						{
							Intent send = new Intent();
							send.setAction(ACTION_PLAYLIST_EXPANDED);
							send.addCategory(Intent.CATEGORY_DEFAULT);
							lastPlaylist = playlist;
							send.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							broadcastManager.sendBroadcast(send);
						}
						if (save)
							savePlaylist(playlist, filename);
					}
					else
					{
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				}
				else
				{
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			}
			else if (ACTION_SAVE.equals(action))
			{
				setStatus(PlaylistStatus.SAVING);

				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Saves whatever lastPlaylist holds right now; if nothing has been loaded yet,
				// savePlaylist reports ERROR_SAVING.
				savePlaylist(lastPlaylist, filename);
			}
			else if (ACTION_CANCEL.equals(action))
			{
				// cancelling is handled in onStartCommand
			}
		}
	}

	private Playlist loadPlaylist(final String filename, final long maxAgeMillisecs)
	{
		Playlist playlist = null;
		// Stored in the field so a cancel can set its state while load is in progress.
		loader = new Playlist.PlaylistFile();
		if (loader != null)
		{
			try
			{
				// Captured before loading, so time spent reading the file does not count toward
				// the age.
				final long now = System.currentTimeMillis();
				loader.load(this, filename);
				if (! loader.isCancelled())
				{
					if (!loader.isFailed())
					{
						// a non-positive maximum age accepts a playlist of any age
						final long age = now - loader.lastModified;
						// Example: with the one-day default of 86,400,000 ms, a file modified
						// 3,600,000 ms before now is FRESH. A negative age, from a modification
						// time after now, counts as STALE unless the limit is disabled.
						if (maxAgeMillisecs <= 0 || (age >= 0 && age <= maxAgeMillisecs))
						{
							// Only a fresh playlist is read; if the loader was cancelled, status
							// stays LOADING and null is returned, leaving the caller to detect the
							// cancel.
							playlist = loader.read(this);
							setStatus(PlaylistStatus.FRESH);
							AudioService.onPlaylistLoaded(playlist);
						}
						else
							setStatus(PlaylistStatus.STALE);
					}
					else
						setStatus(PlaylistStatus.ERROR_LOADING);
				}
			}
			catch (FileNotFoundException fnfe)
			{
				// Caught before IOException because FileNotFoundException is its subclass and
				// would otherwise be reported as ERROR_LOADING.
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException ioe)
			{
				ioe.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

	private void savePlaylist(Playlist playlist, final String filename)
	{
		if (playlist == null || filename == null || "".equals(filename))
		{
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
		else
		{
			setStatus(PlaylistStatus.SAVING);
			// Reuses the loader field, which is why onDestroy checks for SAVING before cancelling
			// it.
			loader = new Playlist.PlaylistFile(playlist);
			if (loader != null)
			{
				try
				{
					loader.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
	
					Intent save = new Intent();
					save.setAction(ACTION_PLAYLIST_SAVED);
					save.addCategory(Intent.CATEGORY_DEFAULT);
					save.putExtra(EXTRA_FILENAME, filename);
					broadcastManager.sendBroadcast(save);
				}
				catch (IOException ioe)
				{
					ioe.printStackTrace();
					setStatus(PlaylistStatus.ERROR_SAVING);
					broadcastError(filename, null);
				}
			}
		}
	}

	// the status is also persisted so that it can be queried through getStatus()
	private void setStatus(final PlaylistStatus status)
	{
		this.status = status;
		SharedPreferences prefs = getSharedPreferences(TAG, Context.MODE_PRIVATE);
		if (prefs != null)
		{
			SharedPreferences.Editor edit = prefs.edit();
			if (edit != null)
			{
				edit.putString("STATUS", status.name());
				// commit writes synchronously, so the status is stored before the following
				// broadcast and before the next step of the worker.
				edit.commit();
			}
		}
	}

	static PlaylistStatus getStatus(ContextWrapper context)
	{
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences(TAG, Context.MODE_PRIVATE);
		// valueOf throws IllegalArgumentException if the stored text matches no constant.
		if (prefs != null && prefs.contains("STATUS"))
			status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		return status;
	}

	static boolean isExpanding(ContextWrapper context)
	{
		return (getStatus(context) == PlaylistStatus.EXPANDING);
	}

	static boolean isLoadingOrExpanding(ContextWrapper context)
	{
		final PlaylistStatus status = getStatus(context);
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}

	static boolean isSavingOrExpanding(ContextWrapper context)
	{
		final PlaylistStatus status = getStatus(context);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}

	static Intent createLoadIntent(Context context, final String filename)
	{
		Intent intent = new Intent(ACTION_LOAD, null, context, Audio39388_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		// Zero disables the age check, so a load started this way accepts a file of any age.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	private void broadcastError(String filename, String playlistId)
	{
		Intent errorIntent = new Intent();
		errorIntent.setAction(ACTION_ERROR);
		errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// Carries the status from the most recent setStatus, which each caller sets just before,
		// so receivers learn why the request failed.
		errorIntent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null)
			errorIntent.putExtra(EXTRA_FILENAME, filename);
		if (playlistId != null)
			errorIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		broadcastManager.sendBroadcast(errorIntent);
	}

	// Intent actions, extras and broadcasts
	private static final String TAG = "com.dalvitix.dev10.englishaudiobiblecev.Audio39388.PlaylistManager";

	   /**
	    * Exposes the action prefix so receivers outside the class can recognise this service's
	    * request and broadcast actions.
	    */
	   public static String getActionPrefix() {return ACTION_PREFIX;}
	    private static final String ACTION_PREFIX = TAG + ".";

		private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";

	    /**
	     * Extras use their own prefix, separate from the TAG-based action prefix, so extra keys
	     * and action strings never collide.
	     */
	    private static final String EXTRA_PREFIX = "com.dalvitix.dev10.englishaudiobiblecev.PlaylistManager.";
	  private static final String EXTRA_FILENAME = EXTRA_PREFIX + "extra.FILENAME";
		private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";

		private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";

	  private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "extra.FILES_RES_ID";
		private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "extra.TITLES_RES_ID";
		private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
		private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
		private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";

		private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";

		private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

		/**
		 * Outgoing broadcast actions share this prefix, keeping them distinct from the incoming
		 * request actions above.
		 */
		private static final String ACTION_BROADCAST_PREFIX = ACTION_PREFIX + "broadcast.";

	   private static final String EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS";
	 private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID";

	private static final String ACTION_PLAYLIST_LOADED = ACTION_BROADCAST_PREFIX + "PLAYLIST_LOADED";

	   private static final String ACTION_PLAYLIST_NOT_LOADED = ACTION_BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";

	    private static final String ACTION_PLAYLIST_EXPANDED = ACTION_BROADCAST_PREFIX + "PLAYLIST_EXPANDED";

	    private static final String ACTION_PLAYLIST_SAVED = ACTION_BROADCAST_PREFIX + "PLAYLIST_SAVED";

	   private static final String ACTION_ERROR = ACTION_BROADCAST_PREFIX + "ERROR";
}

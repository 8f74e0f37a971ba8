/*
 * Loads, expands and saves playlists on the IntentService worker thread, one request at a time,
 * and reports each outcome as a local broadcast. onHandleIntent dispatches on the action: LOAD
 * reads a file through Playlist.PlaylistFile and checks its age, EXPAND builds a new playlist from
 * the currently loaded one plus string-array resources through Playlist.PlaylistBuilder, and SAVE
 * writes the loaded playlist to a file. The static loadedPlaylist carries the result of a LOAD or
 * EXPAND into later EXPAND and SAVE requests, so those two need an earlier load. Progress is kept
 * in a status field mirrored to SharedPreferences, which the static getStatus helpers read. CANCEL
 * is acted on in onStartCommand on the main thread, so it can flag and stop work that the worker
 * thread is still running.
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

//##############################################################################
//##############################################################################
//
// Settings keys (SharedPreferences)
//
//   com.dalvitix.dev10.englishaudiobiblecev.Audio39402.PlaylistManager (SharedPreferences name)
//     STATUS - PlaylistStatus as string
//
//##############################################################################
//##############################################################################

public class Audio39402_PlaylistManager extends IntentService {
	
	//##########################################################################
	//##########################################################################
	//
	// Constants
	//
	//##########################################################################
	//##########################################################################

	private static final String ACTION_PREFIX = "com.dalvitix.dev10.englishaudiobiblecev.Audio39402.PlaylistManager.";
	/**
	 * Extras are keyed under a different prefix than actions, so callers must use these constants
	 * rather than deriving keys from getActionPrefix.
	 */
	private static final String EXTRA_PREFIX = "com.dalvitix.dev10.englishaudiobiblecev.PlaylistManager.";
	/**
	 * Name of the preferences file holding the STATUS key; setStatus writes it and the static
	 * getStatus reads it.
	 */
	private static final String PREFS_NAME = "com.dalvitix.dev10.englishaudiobiblecev.Audio39402.PlaylistManager";

	/**
	 * Requests handled by onHandleIntent; CANCEL is acted on in onStartCommand instead, and its
	 * onHandleIntent branch is empty.
	 */
	public static final String ACTION_LOAD =   ACTION_PREFIX + "action.LOAD";
	public static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	public static final String ACTION_SAVE =   ACTION_PREFIX + "action.SAVE";
	public static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

	/**
	 * Sent through LocalBroadcastManager, so only receivers registered in this app's process get
	 * them.
	 */
	public static final String BROADCAST_PLAYLIST_LOADED =     ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
  public static final String BROADCAST_PLAYLIST_EXPANDED =   ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
  public static final String BROADCAST_PLAYLIST_SAVED =      ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
  public static final String BROADCAST_ERROR =               ACTION_PREFIX + "broadcast.ERROR";
  
  /**
   * FILENAME appears both in request intents and in the LOADED, NOT_LOADED, SAVED and ERROR
   * broadcasts.
   */
  public static final String EXTRA_FILENAME =                EXTRA_PREFIX + "extra.FILENAME";
  /**
   * When this extra is absent onHandleIntent uses 86400000 ms (one day); a value of 0 turns the
   * staleness check off in loadPlaylist.
   */
  public static final String EXTRA_MAX_AGE_MILLISECS =       EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
  /**
   * Resource ids of string arrays used by EXPAND; each defaults to 0 when absent.
   */
  public static final String EXTRA_FILES_RES_ID =            EXTRA_PREFIX + "extra.FILES_RES_ID";
  public static final String EXTRA_TITLES_RES_ID =           EXTRA_PREFIX + "extra.TITLES_RES_ID";
  public static final String EXTRA_DESCRIPTIONS_RES_ID =     EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
  public static final String EXTRA_TRACK_TYPES_RES_ID =      EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
  public static final String EXTRA_SAVE_AFTER_EXPANDING =    EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";
  public static final String EXTRA_PLAYLIST_ID =             EXTRA_PREFIX + "extra.PLAYLIST_ID";
  /**
   * Carries PlaylistStatus.name() so receivers can tell which stage ended the request.
   */
  public static final String EXTRA_STATUS =                  EXTRA_PREFIX + "extra.STATUS";

  // Keys for the shared prefs entries
  private static final String PREF_STATUS = "STATUS";
  
	//##########################################################################
	//##########################################################################
	//
	// Properties & static members
	//
	//##########################################################################
	//##########################################################################
	
  // Last loaded or expanded playlist, shared across service instances
  private static Playlist loadedPlaylist;

	/**
	 * Set in onCreate, before any intent is handled, and used for every broadcast.
	 */
	private LocalBroadcastManager broadcastManager;
  /**
   * Volatile because onStartCommand and onDestroy run on the main thread while onHandleIntent runs
   * on the worker thread.
   */
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
  
  // File manager
  private volatile Playlist.PlaylistFile playlistFile;
  
  // Expander
  private volatile Playlist.PlaylistBuilder expander;

  // Cancellation
  private volatile boolean cancelled;
	
	//##########################################################################
	//##########################################################################
	//
	// Utility methods
	//
	//##########################################################################
	//##########################################################################

  // Static utility method for convenience
  static Intent createLoadIntent(final Context context, final String filename) {
    // Explicit intent aimed at this service; the max age of 0L means loadPlaylist accepts a file
    // of any age.
    Intent intent = new Intent(ACTION_LOAD, null, context, Audio39402_PlaylistManager.class);
    intent.putExtra(EXTRA_FILENAME, filename);
    intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
    return intent;
  }
  
  /**
   * Returns the prefix used for this service's actions and broadcasts
   */
  public static String getActionPrefix() {
    // Every action and broadcast name above starts with this prefix.
    return ACTION_PREFIX;
  }

  /**
   * Sets the loaded playlist
   */
  static void setLoadedPlaylist(Playlist playlist) {
    // Static, so the value outlives a service instance; onHandleIntent also writes it after a
    // successful LOAD or EXPAND.
    loadedPlaylist = playlist;
  }

  /**
   * Gets the loaded playlist or null if no playlist currently loaded
   */
  static Playlist getLoadedPlaylist() {
    return loadedPlaylist;
  }

  /**
   * The member feeds the EXTRA_STATUS of this instance's broadcasts; the preference lets getStatus
   * answer from any context, and commit writes it synchronously on the calling worker thread.
   */
  private void setStatus(final PlaylistStatus status) {
    // Update member first
    this.status = status;

    // Then the shared preference
    SharedPreferences sp = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
    if (sp != null) {
      SharedPreferences.Editor editor = sp.edit();
      if (editor != null) {
        editor.putString(PREF_STATUS, status.name());
        editor.commit();
      }
    }
  }
  
  /**
   * Reads only the preference, never a running instance, so it returns UNKNOWN until some request
   * has stored a status; stored strings come from setStatus via name(), so valueOf maps them back.
   */
  static PlaylistStatus getStatus(final ContextWrapper context) {
    PlaylistStatus status = PlaylistStatus.UNKNOWN;

    SharedPreferences sp = context.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
    if (sp != null) {
      if (sp.contains(PREF_STATUS)) {
        status = PlaylistStatus.valueOf(sp.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
      }
    }

    return status;
  }
	
  /**
   * True only while an EXPAND request is between its start and its end status.
   */
  static boolean isExpanding(final ContextWrapper context) {
    return getStatus(context) == PlaylistStatus.EXPANDING;
  }

  /**
   * LOAD and EXPAND both end up replacing loadedPlaylist, so either counts here.
   */
  static boolean isLoadingOrExpanding(final ContextWrapper context) {
    PlaylistStatus status = getStatus(context);
    return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
  }

  /**
   * EXPANDING counts because an expand request may go on to save its result.
   */
  static boolean isSavingOrExpanding(final ContextWrapper context) {
    PlaylistStatus status = getStatus(context);
    return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
  }
  
  /**
   * Filename and playlist id are added only when non-null, so receivers must allow for either
   * extra being missing.
   */
  private void broadcastError(final String filename, final String playlistId) {
    Intent intent = new Intent();
    intent.setAction(BROADCAST_ERROR);
    intent.addCategory(Intent.CATEGORY_DEFAULT);

    intent.putExtra(EXTRA_STATUS, this.status.name());
    if (filename != null) {
      intent.putExtra(EXTRA_FILENAME, filename);
    }
    if (playlistId != null) {
      intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
    }

    broadcastManager.sendBroadcast(intent);
  }
  
	//##########################################################################
	//##########################################################################
	//
	// Lifecycle
	//
	//##########################################################################
	//##########################################################################

  public Audio39402_PlaylistManager() {
    // The name given to super names the worker thread.
    super(Audio39402_PlaylistManager.class.getSimpleName());
  }

  @Override
	public void onCreate() {
		super.onCreate();
    // Obtained here, before onHandleIntent can run, so broadcasts never see a null manager.
    broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	/**
	 * File work is stopped by setting its state to CANCELLED unless a save is under way, which is
	 * left to finish; the expander is cancelled in every status.
	 */
	@Override
	public void onDestroy() {
	  // Stop any on-going task
	  if (status != PlaylistStatus.SAVING) {
  	  // Except for saving where we'll let it save
      if ((playlistFile != null) && (playlistFile.isRunning() || playlistFile.isPending())) {
        playlistFile.state = Playlist.PlaylistFile.LoaderState.CANCELLED;
      }
	  }
    if ((expander != null) && (expander.isRunning() || expander.isPending())) {
      expander.cancel();
    }

		super.onDestroy();
	}
	
	/**
	 * Runs on the main thread as soon as the intent arrives, unlike onHandleIntent, which would
	 * only see CANCEL after the running request finished.
	 */
	@Override
  public int onStartCommand(final Intent intent, final int flags, final int startId) {
	  // Check if cancelling
    if ((intent != null) && ACTION_CANCEL.equals(intent.getAction())) {
      // Read by onHandleIntent on the worker thread; it is never reset, so later requests in this
      // instance also see it.
      cancelled = true;

      if (playlistFile != null) {
        playlistFile.state = Playlist.PlaylistFile.LoaderState.CANCELLED;
      }
      if (expander != null) {
        expander.cancel();
      }
      stopSelf();
    }

    // The intent is still passed on, so CANCEL is queued and reaches the empty branch in
    // onHandleIntent.
    return super.onStartCommand(intent, flags, startId);
	}
	
  @Override
  protected void onHandleIntent(Intent intent) {
    // A null intent has no action to dispatch, so nothing is done and no broadcast is sent.
    if (intent == null) {
      return;
    }

    final String action = intent.getAction();

    // Load ---------------------------------------------------------------------------------------

    if (ACTION_LOAD.equals(action)) {
      // Set before reading extras so isLoadingOrExpanding reports true for the whole load.
      setStatus(PlaylistStatus.LOADING);

      // Get filename to load and max age allowed
      final String filename = intent.getStringExtra(EXTRA_FILENAME);
      final long maxAgeMillis = intent.getLongExtra(
          EXTRA_MAX_AGE_MILLISECS,
          86400000L);

      // Load the playlist. If it's stale then null will be returned.
      Playlist playlist = null;
      // A null or empty filename ends with ERROR_LOADING and an error broadcast without touching
      // the file system.
      if ((filename != null) && !"".equals(filename)) {
        playlist = loadPlaylist(filename, maxAgeMillis);
      } else {
        setStatus(PlaylistStatus.ERROR_LOADING);
        broadcastError(filename, null);
        return;
      }

      // Check if cancelling
      if (cancelled ||
          (playlistFile != null && playlistFile.isCancelled()) ||
          (expander != null && expander.isCancelled()))
      {
        // Checked after loading, since loadPlaylist cannot stop part-way; any of the three cancel
        // signals, including an expander left from an earlier expand, ends the request here.
        setStatus(PlaylistStatus.CANCELLED_LOADING);
        broadcastError(filename, null);
        return;
      }

      // If null then we broadcast a NOT loaded event. Otherwise broadcast a loaded event.
      if (playlist == null) {
        // A null playlist covers stale, not-found, failed and file-cancelled loads; the status
        // extra tells them apart, for example STALE or NOT_FOUND.
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

        broadcastIntent.putExtra(EXTRA_STATUS, this.status.name());
        broadcastIntent.putExtra(EXTRA_FILENAME, filename);

        broadcastManager.sendBroadcast(broadcastIntent);
      } else {
        if (playlist != null) {
          Intent broadcastIntent = new Intent();
          broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
          broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

          // Stored statically so a later EXPAND or SAVE works on this playlist.
          loadedPlaylist = playlist;
          broadcastIntent.putExtra(EXTRA_FILENAME, filename);
          broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

          broadcastManager.sendBroadcast(broadcastIntent);
        }
      }
    }

    // Expand -------------------------------------------------------------------------------------

    else if (ACTION_EXPAND.equals(action)) {
      // Set before the loaded playlist is checked, so a missing one still passes through EXPANDING
      // before ERROR_EXPANDING.
      setStatus(PlaylistStatus.EXPANDING);
      Playlist playlist = null;

      // Get the loaded playlist for copying any needed values from
      Playlist loadedPlaylist = getLoadedPlaylist();
      // Stay null in the no-loaded-playlist branch, so that error broadcast has neither extra.
      String filename = null;
      String playlistId = null;

      if (loadedPlaylist != null) {
        playlistId = loadedPlaylist.id;

        // Other required arguments
        final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
        final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
        final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
        final int typesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);

        // Filename to save to after building, if given
        filename = intent.getStringExtra(EXTRA_FILENAME);
        // Saving needs the flag and a filename other than the empty string; with the flag set and
        // filename "" the result is false.
        final boolean saveAfterExpanding = !"".equals(filename) &&
            intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

        // Expand the playlist. If cancelled or it can't be built, playlist stays null.
        if (cancelled) {
          // If cancelled we don't need to go any further.
          setStatus(PlaylistStatus.CANCELLED_EXPANDING);
          // Checked before any resources are read, so a cancel that arrived earlier skips the
          // build entirely.
          broadcastError(null, loadedPlaylist.id); // The ID of the playlist we were expanding
          return;
        } else {
          if (loadedPlaylist != null) {
            Resources res = getResources();
            if (res != null) {
              // Expand the playlist
              expander = new Playlist.PlaylistBuilder(
                  loadedPlaylist.id, loadedPlaylist.name);
              if (expander != null) {
                // The four arrays are handed together to addTracks in files, titles, descriptions,
                // types order.
                String[] files = res.getStringArray(filesResId);
                String[] titles = res.getStringArray(titlesResId);
                String[] descriptions = res.getStringArray(descriptionsResId);
                String[] types = res.getStringArray(typesResId);

                // Copies the loaded playlist's metadata; id and name already went to the builder's
                // constructor, so the expanded playlist keeps the same identity.
                expander.path = loadedPlaylist.path;
                expander.description = loadedPlaylist.description;
                expander.category = loadedPlaylist.category;
                expander.shuffleMode = loadedPlaylist.shuffleMode;
                expander.ownerClassName = loadedPlaylist.ownerClassName;

                // The builder is kept in a field while it runs, so onStartCommand and onDestroy
                // can cancel it from the main thread.
                playlist = expander.addTracks(files, titles, descriptions, types).build();
              }
            }
          }
        }

        // Check if we were cancelled
        if (expander != null && expander.isCancelled()) {
          // Checked after the build as well, so a cancel during building wins even if a playlist
          // came back.
          setStatus(PlaylistStatus.CANCELLED_EXPANDING);
          broadcastError(null, playlistId); // The ID of the playlist we were expanding
          return;
        }

        // If null then we broadcast an error. Otherwise broadcast an expanded event.
        if (playlist != null) {
          // Status changes before AudioService is told and before the broadcast goes out.
          setStatus(PlaylistStatus.EXPANDED);

          // Inform audio service
          AudioService.onPlaylistExpanded(playlist);

          // Broadcast what we've got
          if (playlist != null) {
            Intent broadcastIntent = new Intent();
            broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

            // Replaces the loaded playlist, so a later SAVE writes the expanded version.
            Audio39402_PlaylistManager.loadedPlaylist = playlist;
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

            broadcastManager.sendBroadcast(broadcastIntent);
          }

          // Continue and save if necessary
          if (saveAfterExpanding) {
            // Runs inside the same request, moving status from EXPANDED through SAVING to SAVED or
            // ERROR_SAVING.
            savePlaylist(playlist, filename);
          }
        } else {
          setStatus(PlaylistStatus.ERROR_EXPANDING);
          broadcastError(null, playlistId); // The ID of the playlist we were expanding
        }
      } else {
        // Expanding needs a playlist from an earlier LOAD, EXPAND or setLoadedPlaylist; without
        // one it ends here with no id.
        setStatus(PlaylistStatus.ERROR_EXPANDING);
        broadcastError(null, null);
      }

    }

    // Save ---------------------------------------------------------------------------------------

    else if (ACTION_SAVE.equals(action)) {
      setStatus(PlaylistStatus.SAVING);

      // Save the loaded playlist
      savePlaylist(loadedPlaylist, intent.getStringExtra(EXTRA_FILENAME));
    }

    // Cancel -------------------------------------------------------------------------------------

    else if (ACTION_CANCEL.equals(action)) {
      // Handled in onStartCommand
    }
  }
	
	//##########################################################################
	//##########################################################################
	//
	// Playlist operations
	//
	//##########################################################################
	//##########################################################################

  private Playlist loadPlaylist(String filename, long maxAgeMilliSecs) {
    // Load the file
    Playlist playlist = null;
    // A new PlaylistFile per load, kept in the field so a cancel can reach it.
    playlistFile = new Playlist.PlaylistFile();
    if (playlistFile != null) {
      try {
        // Taken before load so the age is measured from when the request started reading.
        long currentMillis = System.currentTimeMillis();
        playlistFile.load(this, filename);
        if (playlistFile.isCancelled() || playlistFile.isFailed()) { // Not loaded
          playlist = null;
        } else {
          // Check for stale playlists
          long ageMilliSecs = currentMillis - playlistFile.lastModified;
          // Example: with maxAge 86400000 and lastModified 90000000 ms before now, the age exceeds
          // the limit and status becomes STALE with a null result; a negative age (modified in the
          // future) is stale too, and maxAge 0 skips the check.
          if ((maxAgeMilliSecs > 0) && ((ageMilliSecs < 0) || (ageMilliSecs > maxAgeMilliSecs))) {
            setStatus(PlaylistStatus.STALE);
          } else {
            // Only a fresh file has its contents read and is passed to AudioService.
            playlist = playlistFile.read(this);
            setStatus(PlaylistStatus.FRESH);
            // Inform audio service
            AudioService.onPlaylistLoaded(playlist);
          }
        }
      } catch (FileNotFoundException e) {
        // FileNotFoundException is caught before IOException because it is a subclass; swapping
        // the order would not compile.
        setStatus(PlaylistStatus.NOT_FOUND);
      } catch (IOException e) {
        e.printStackTrace();
        setStatus(PlaylistStatus.ERROR_LOADING);
      }
    }

    return playlist;
  }

  private void savePlaylist(Playlist playlist, String filename) {
    // Any of these inputs ends with ERROR_SAVING and an error broadcast, without creating a
    // PlaylistFile.
    if ((playlist == null) || (filename == null) || "".equals(filename)) {
      setStatus(PlaylistStatus.ERROR_SAVING);
      broadcastError(filename, null);
      return;
    }

    setStatus(PlaylistStatus.SAVING);
    // Replaces any PlaylistFile left from a load; onDestroy leaves it alone while status is
    // SAVING.
    playlistFile = new Playlist.PlaylistFile(playlist);
    if (playlistFile != null) {
      try {
        playlistFile.save(this, filename);
        // SAVED is set only after save returns without throwing, just before the broadcast.
        setStatus(PlaylistStatus.SAVED);

        // Broadcast the event
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(broadcastIntent);
      } catch (IOException e) {
        e.printStackTrace();
        // On an I/O failure status becomes ERROR_SAVING and the error broadcast names the target
        // file.
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
      }
    }
  }
}

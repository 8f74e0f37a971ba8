/*
 * Loads a playlist from a stored file, expands the current playlist into tracks built from
 * string-array resources, and saves a playlist to a file, reporting each outcome through local
 * broadcasts. Callers send intents carrying an action and extras. IntentService hands each queued
 * intent to onHandleIntent in turn on its worker thread. A cancel request is handled at once in
 * onStartCommand on the main thread, by marking the shared store and builder fields. The current
 * playlist lives in a static field that load and expand set and that expand and save read. Each
 * status change is also written to private shared preferences, so the static helpers can report
 * progress from another context.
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

public class Audio39432_PlaylistManager extends IntentService {
  public Audio39432_PlaylistManager() {
    super("Audio39432_PlaylistManager");
    // Status starts as UNKNOWN so broadcastError can always call status.name(), even before any
    // setStatus call.
    status = PlaylistStatus.UNKNOWN;
  }

  private final static String ACTION_PREFIX = 
    "com.dalvitix.dev10.englishaudiobiblecev.Audio39432.PlaylistManager.";
  final static String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
  final static String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
  final static String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
  final static String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
  final static String EXTRA_PREFIX = 
    "com.dalvitix.dev10.englishaudiobiblecev.PlaylistManager.extra.";
  final static String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
  final static String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
  final static String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
  final static String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
  final static String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
  final static String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
  final static String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
  final static String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
  final static String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";

  final static String BROADCAST_PREFIX = 
    "com.dalvitix.dev10.englishaudiobiblecev.Audio39432.PlaylistManager.broadcast.";
  final static String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";
  final static String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
  final static String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
  final static String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";
  final static String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";

  /**
   * Static, so it outlives a single service instance and stays readable through getCurrentPlaylist
   * after the service stops, for as long as the process lives.
   */
  private static Playlist currentPlaylist;
  private LocalBroadcastManager localBroadcastManager;
  /**
   * These fields are volatile because onStartCommand writes them on the main thread while
   * onHandleIntent reads them on the worker thread.
   */
  volatile private PlaylistStatus status;
  private volatile Playlist.PlaylistFile store;
  private volatile Playlist.PlaylistBuilder builder;
  /**
   * Once set, this stays true for the rest of this service instance, so later LOAD and EXPAND
   * intents queued on it report as cancelled.
   */
  private volatile boolean cancelled;

  static Playlist getCurrentPlaylist() {
    return currentPlaylist;
  }

  public static String getActionPrefix() {
    return "" + ACTION_PREFIX;
  }

  @Override
  public void onCreate() {
    super.onCreate();
    localBroadcastManager = LocalBroadcastManager.getInstance(this);
  }

  @Override
  public void onDestroy() {
    // While saving, store holds the writer created by savePlaylist, so the cancelled state is not
    // applied to it.
    if (status != PlaylistStatus.SAVING) {
      if (store != null) {
        if (store.isRunning() || store.isPending()) {
          // SERVICE DESTROYED BEFORE LOAD COMPLETE: CANCEL LOAD
          store.state = Playlist.PlaylistFile.LoaderState.CANCELLED;
        }
      }
    }

    if (builder != null) {
      if (builder.isPending() || builder.isRunning()) {
        // SERVICE DESTROYED BEFORE EXPAND COMPLETE: CANCEL EXPAND
        builder.cancel();
      }
    }

    super.onDestroy();
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    // Handle cancellations
    if (intent != null) {
      // Cancel is handled here rather than in onHandleIntent, which would see it only after the
      // running job ends. The intent is still passed to super and queued, where the CANCEL branch
      // does nothing.
      if (ACTION_CANCEL.equals(intent.getAction())) {
        cancelled = true;
        if (store != null) {
          store.state = Playlist.PlaylistFile.LoaderState.CANCELLED;
        }
        if (builder != null) {
          builder.cancel();
        }
        stopSelf();
      }
    }

    return super.onStartCommand(intent, flags, startId);
  }

  @Override
  protected void onHandleIntent(Intent intent) {
    if (intent != null) {
      final String action = intent.getAction();
      if (ACTION_LOAD.equals(action)) {
        setStatus(PlaylistStatus.LOADING);
        final String filename = intent.getStringExtra(EXTRA_FILENAME);
        // With no extra, the maximum age is 24 hours: 1000 * 60 * 60 * 24 = 86,400,000 ms. A value
        // of 0 turns off the staleness check in loadPlaylist.
        final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 1000L * 60L * 60L * 24L);
        Playlist playlist = null;
        if (filename == null || "".equals(filename)) {
          setStatus(PlaylistStatus.ERROR_LOADING);
          broadcastError(filename, null);
          return;
        } else {
          playlist = loadPlaylist(filename, maxAgeMillisecs);
          // Cancellation is checked after loadPlaylist returns, so a load that finished just
          // before a cancel arrived still reports CANCELLED_LOADING and does not replace the
          // current playlist.
          if (cancelled || (store != null && store.isCancelled()) || (builder != null && builder.isCancelled())) {
            setStatus(PlaylistStatus.CANCELLED_LOADING);
            broadcastError(filename, null);
            return;
          } else if (playlist != null) {
            if (playlist != null) {
              Intent broadcast = new Intent();
              broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
              broadcast.addCategory(Intent.CATEGORY_DEFAULT);
              setCurrentPlaylist(playlist);
              broadcast.putExtra(EXTRA_FILENAME, filename);
              broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
              localBroadcastManager.sendBroadcast(broadcast);
            }
          } else {
            // NO PLAYLIST: broadcast this information
            Intent broadcast = new Intent();
            // The status extra gives the reason no playlist came back, such as STALE, NOT_FOUND or
            // ERROR_LOADING.
            broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
            broadcast.putExtra(EXTRA_STATUS, status.name());
            broadcast.putExtra(EXTRA_FILENAME, filename);
            localBroadcastManager.sendBroadcast(broadcast);
          }
        }
      } else if (ACTION_EXPAND.equals(action)) {
        setStatus(PlaylistStatus.EXPANDING);
        Playlist playlist = null;
        final Playlist currentPlaylist = getCurrentPlaylist();
        final String currentPlaylistId;
        final int filesResId;
        final int titlesResId; 
        final int descriptionsResId; 
        final int trackTypesResId; 
        final String filename; 
        final boolean saveAfterExpanding;
        Resources res = null;
        if (currentPlaylist != null) {
          currentPlaylistId = currentPlaylist.id;
        } else {
          setStatus(PlaylistStatus.ERROR_EXPANDING);
          broadcastError(null, null);
          return;
        }
        // Each resource id defaults to 0 when its extra is missing. Resources.getStringArray
        // throws Resources.NotFoundException for an id that does not exist, so callers must supply
        // all four ids.
        filesResId = 
          intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
        titlesResId = 
          intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
        descriptionsResId = 
          intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
        trackTypesResId = 
          intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
        filename = intent.getStringExtra(EXTRA_FILENAME);
        // A save follows only when the flag is set and the filename is not empty. A null filename
        // passes this test: with the flag true, savePlaylist then rejects it and ends in
        // ERROR_SAVING.
        saveAfterExpanding = 
          !"".equals(filename) && 
          intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
        String[] files;
        String[] titles;
        String[] descriptions;
        String[] trackTypes;
        if (cancelled) {
          setStatus(PlaylistStatus.CANCELLED_EXPANDING);
          broadcastError(null, currentPlaylist.id);
          return;
        } else if (currentPlaylist != null) {
          res = getResources();
          if (res != null) {
            // The builder is stored in the field before building, so onStartCommand or onDestroy
            // can cancel it while addTracks is running.
            builder = new Playlist.PlaylistBuilder(currentPlaylist.id, currentPlaylist.name);
            if (builder != null) {
              files = res.getStringArray(filesResId);
              titles = res.getStringArray(titlesResId);
              descriptions = res.getStringArray(descriptionsResId);
              trackTypes = res.getStringArray(trackTypesResId);
              // The playlist metadata is copied across, so the expanded playlist keeps the same
              // id, name, category and owner as the one it replaces.
              builder.category = currentPlaylist.category;
              builder.author = currentPlaylist.author;
              builder.description = currentPlaylist.description;
              builder.version = currentPlaylist.version;
              builder.ownerClassName = currentPlaylist.ownerClassName;
              playlist = builder.addTracks(files, titles, descriptions, trackTypes).build();
            }
          }
        }
        
        // A cancelled build wins over any playlist it returned, so a partly built playlist is
        // never published.
        if (builder != null) {
          if (builder.isCancelled()) {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, currentPlaylistId);
            return;
          }
        }
        
        if (playlist != null) {
          setStatus(PlaylistStatus.EXPANDED);
          // SUCCESS:
          AudioService.onPlaylistExpanded(playlist);
          if (playlist != null) {
            // Broadcast info
            Intent broadcast = new Intent();
            broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
            setCurrentPlaylist(playlist);
            broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
            localBroadcastManager.sendBroadcast(broadcast);
          }
          
          if (saveAfterExpanding) {
            // The save runs on the same worker thread, so status moves from EXPANDED to SAVING and
            // then to SAVED or ERROR_SAVING before the next queued intent starts.
            savePlaylist(playlist, filename);
          }
        } else {
          // ERROR
          setStatus(PlaylistStatus.ERROR_EXPANDING);
          broadcastError(null, currentPlaylistId);
        }
      } else if (ACTION_SAVE.equals(action)) {
        setStatus(PlaylistStatus.SAVING);
        // If no playlist has been loaded or expanded yet, this is null and savePlaylist takes its
        // error path.
        final Playlist currentPlaylist = getCurrentPlaylist();
        final String filename = intent.getStringExtra(EXTRA_FILENAME);
        savePlaylist(currentPlaylist, filename);
      } else if (ACTION_CANCEL.equals(action)) {
        
      }
    }

  }

  private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
    Playlist playlist = null;
    // The loader is stored in the field before loading, so a cancel can mark it while load is
    // running.
    store = new Playlist.PlaylistFile();
    try {
      if (store != null) {
        // The time is taken before loading, so the time spent reading the file does not count
        // toward its age.
        final long timeAccessed = System.currentTimeMillis();
        store.load(this, filename);
        if (!store.isCancelled() && !store.isFailed()) {
          final long timeDiff = timeAccessed - store.lastModified;
          // For example, with a maximum age of 86,400,000 ms and a file last modified 90,000,000
          // ms earlier, the status becomes STALE and null is returned. A negative difference,
          // meaning a modification time in the future, is also STALE.
          if (maxAgeMillisecs > 0 && (timeDiff < 0L || timeDiff > maxAgeMillisecs)) {
            setStatus(PlaylistStatus.STALE);
          } else {
            playlist = store.read(this);
            setStatus(PlaylistStatus.FRESH);
            AudioService.onPlaylistLoaded(playlist);
          }
        } else if (store.isFailed()) {
          setStatus(PlaylistStatus.ERROR_LOADING);
        }
      }
    } catch (FileNotFoundException e) {
      setStatus(PlaylistStatus.NOT_FOUND);
    } 
    catch (IOException e) {
      e.printStackTrace();
      setStatus(PlaylistStatus.ERROR_LOADING);
    }

    return playlist;
  }

  private void savePlaylist(Playlist playlist, String filename) {
    // A null playlist or a null or empty filename skips the save and falls through to the error
    // broadcast below. Success returns early, so only failures reach that tail.
    if (playlist != null && filename != null && !"".equals(filename)) {
      setStatus(PlaylistStatus.SAVING);
      // Replacing store with a writer makes onDestroy see status SAVING and leave it alone.
      store = new Playlist.PlaylistFile(playlist);
      if (store == null) {
        return;
      }
      try {
        store.save(this, filename);
        setStatus(PlaylistStatus.SAVED);
        Intent broadcast = new Intent();
        broadcast.setAction(BROADCAST_PLAYLIST_SAVED);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_FILENAME, filename);
        localBroadcastManager.sendBroadcast(broadcast);
        return;
      } catch (IOException e) {
        e.printStackTrace();
      }
    }

    // ERROR
    setStatus(PlaylistStatus.ERROR_SAVING);
    broadcastError(filename, null);
  }

  private void setStatus(PlaylistStatus newStatus) {
    status = newStatus;
    // The field and the preference are updated together. commit writes synchronously, so getStatus
    // called from another context sees the new value as soon as this returns.
    SharedPreferences prefs = getSharedPreferences(
      "com.dalvitix.dev10.englishaudiobiblecev.Audio39432.PlaylistManager", MODE_PRIVATE);
    if (prefs != null) {
      SharedPreferences.Editor prefsEditor = prefs.edit();
      if (prefsEditor != null) {
        prefsEditor.putString("STATUS", newStatus.name());
        prefsEditor.commit();
      }
    }
  }

  /**
   * Returns UNKNOWN when no status has ever been stored. PlaylistStatus.valueOf throws
   * IllegalArgumentException if the stored string is not one of the enum's names.
   */
  static PlaylistStatus getStatus(ContextWrapper appContext) {
    PlaylistStatus newStatus = PlaylistStatus.UNKNOWN;
    SharedPreferences prefs = 
      appContext.getSharedPreferences(
        "com.dalvitix.dev10.englishaudiobiblecev.Audio39432.PlaylistManager", MODE_PRIVATE);
    if (prefs != null && prefs.contains("STATUS")) {
      final String statusStr = prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name());
      newStatus = PlaylistStatus.valueOf(statusStr);
    }

    return newStatus;
  }

  static boolean isExpanding(ContextWrapper appContext) {
    return getStatus(appContext) == PlaylistStatus.EXPANDING;
  }

  static boolean isLoadingOrExpanding(ContextWrapper appContext) {
    PlaylistStatus newStatus = getStatus(appContext);
    return newStatus == PlaylistStatus.LOADING || newStatus == PlaylistStatus.EXPANDING;
  }

  static boolean isSavingOrExpanding(ContextWrapper appContext) {
    PlaylistStatus newStatus = getStatus(appContext);
    return newStatus == PlaylistStatus.SAVING || newStatus == PlaylistStatus.EXPANDING;
  }

  static Intent createLoadIntent(Context context, String filename) {
    Intent serviceIntent = 
      new Intent(Audio39432_PlaylistManager.ACTION_LOAD, 
        null, context, Audio39432_PlaylistManager.class);
    serviceIntent.putExtra(Audio39432_PlaylistManager.EXTRA_FILENAME, 
      filename);
    // A maximum age of 0 turns off the staleness check, so an existing file loads whatever its
    // modification time.
    serviceIntent.putExtra(Audio39432_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 
      0L);
    return serviceIntent;
  }

  /**
   * The status is always attached. The filename and playlist id are added only when they are not
   * null, so receivers must treat a missing extra as unknown.
   */
  private void broadcastError(String filename, String playlistId) {
    Intent broadcast = new Intent();
    broadcast.setAction(Audio39432_PlaylistManager.BROADCAST_ERROR);
    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
    broadcast.putExtra(EXTRA_STATUS, status.name());
    if (filename != null) {
      broadcast.putExtra(Audio39432_PlaylistManager.EXTRA_FILENAME, filename);
    }
    if (playlistId != null) {
      broadcast.putExtra(Audio39432_PlaylistManager.EXTRA_PLAYLIST_ID, playlistId);
    }
    localBroadcastManager.sendBroadcast(broadcast);
  }

  static void setCurrentPlaylist(Playlist currentPlaylist) {
    Audio39432_PlaylistManager.currentPlaylist = currentPlaylist;
  }
}

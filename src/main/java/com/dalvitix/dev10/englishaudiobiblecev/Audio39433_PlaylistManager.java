/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome as a local broadcast. A load reads a playlist file and, when it is
 * fresh enough, keeps it in the static currentPlaylist. An expand builds a new playlist from that
 * current one plus string-array resources and can save it. A save writes currentPlaylist to a
 * file. Each step records a PlaylistStatus in a field and in private shared preferences, so other
 * components can query it through the static helpers. An expand needs an earlier successful load
 * or a call to setCurrentPlaylist.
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
 * {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */

public class Audio39433_PlaylistManager extends IntentService {
  public Audio39433_PlaylistManager() {
    // The name given to IntentService is used for its worker thread.
    super("Audio39433_PlaylistManager");
  }

  /**
   * Set on the main thread in onStartCommand and read on the worker thread, hence volatile.
   */
  private volatile boolean cancelled;

  /**
   * Kept in step with the shared-preferences copy by setStatus; broadcasts report this value.
   */
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

  /**
   * The file loader or saver of the request in progress, kept so that a cancel or onDestroy on the
   * main thread can mark it cancelled.
   */
  private volatile Playlist.PlaylistFile playlistStore;

  /**
   * The builder of the expand in progress, kept so that a cancel or onDestroy can call cancel on
   * it.
   */
  private volatile Playlist.PlaylistBuilder playlistBuilder;

  private static final String sActionPrefix =
      "com.dalvitix.dev10.englishaudiobiblecev.Audio39433.PlaylistManager.";

  /**
   * Extras use this prefix, which differs from the action prefix.
   */
  private static final String sExtraPrefix =
      "com.dalvitix.dev10.englishaudiobiblecev.PlaylistManager.";

  private static final String sPreferencesName =
      "com.dalvitix.dev10.englishaudiobiblecev.Audio39433.PlaylistManager";

  private static final String sActionLoad = sActionPrefix + "action.LOAD";

  private static final String sActionExpand = sActionPrefix + "action.EXPAND";

  private static final String sActionSave = sActionPrefix + "action.SAVE";

  private static final String sActionCancel = sActionPrefix + "action.CANCEL";

  private static final String sExtraFileName = PlaylistManagerExtra.FILENAME;

  private static final String sExtraMaxAge = PlaylistManagerExtra.MAX_AGE_MILLISECS;

  private static final String sExtraListResId = PlaylistManagerExtra.FILES_RES_ID;

  private static final String sExtraTitleResId = PlaylistManagerExtra.TITLES_RES_ID;

  private static final String sExtraDescrResId = PlaylistManagerExtra.DESCRIPTIONS_RES_ID;

  private static final String sExtraTrackTypeResId = PlaylistManagerExtra.TRACK_TYPES_RES_ID;

  private static final String sExtraSaveAfterExpand = PlaylistManagerExtra.SAVE_AFTER_EXPANDING;

  private static class PlaylistManagerExtra {
    static final String FILENAME = Audio39433_PlaylistManager.sExtraPrefix + "extra.FILENAME";

    static final String MAX_AGE_MILLISECS =
        Audio39433_PlaylistManager.sExtraPrefix + "extra.MAX_AGE_MILLISECS";

    static final String FILES_RES_ID =
        Audio39433_PlaylistManager.sExtraPrefix + "extra.FILES_RES_ID";

    static final String TITLES_RES_ID =
        Audio39433_PlaylistManager.sExtraPrefix + "extra.TITLES_RES_ID";

    static final String DESCRIPTIONS_RES_ID =
        Audio39433_PlaylistManager.sExtraPrefix + "extra.DESCRIPTIONS_RES_ID";

    static final String TRACK_TYPES_RES_ID =
        Audio39433_PlaylistManager.sExtraPrefix + "extra.TRACK_TYPES_RES_ID";

    static final String SAVE_AFTER_EXPANDING =
        Audio39433_PlaylistManager.sExtraPrefix + "extra.SAVE_AFTER_EXPANDING";

    static final String STATUS = Audio39433_PlaylistManager.sExtraPrefix + "extra.STATUS";

    static final String PLAYLIST_ID = Audio39433_PlaylistManager.sExtraPrefix + "extra.PLAYLIST_ID";
  }

  private static class PlaylistBroadcast {
    static final String PLAYLIST_LOADED =
        Audio39433_PlaylistManager.sActionPrefix + "broadcast.PLAYLIST_LOADED";

    static final String PLAYLIST_NOT_LOADED =
        Audio39433_PlaylistManager.sActionPrefix + "broadcast.PLAYLIST_NOT_LOADED";

    static final String PLAYLIST_EXPANDED =
        Audio39433_PlaylistManager.sActionPrefix + "broadcast.PLAYLIST_EXPANDED";

    static final String PLAYLIST_SAVED =
        Audio39433_PlaylistManager.sActionPrefix + "broadcast.PLAYLIST_SAVED";

    static final String ERROR = Audio39433_PlaylistManager.sActionPrefix + "broadcast.ERROR";
  }

  /**
   * Key under which setStatus stores the status name in the sPreferencesName preferences.
   */
  private static class PreferencesKeys {
    static final String STATUS = "STATUS";
  }

  /**
   * Every action in PlaylistBroadcast begins with this prefix, so a receiver can match them by it.
   */
  public static String getActionPrefix() {

    return sActionPrefix;
  }

  /**
   * Static, so it outlives each service instance and is shared with callers through the static
   * getter and setter.
   */
  private static Playlist currentPlaylist;

  private LocalBroadcastManager broadcastManager;

  @Override
  public void onCreate() {
    super.onCreate();
    broadcastManager = LocalBroadcastManager.getInstance(this);
  }

  @Override
  public void onDestroy() {
    // Skipped while saving so that a file write in progress is not cut short.
    if ((playlistStore != null) && (status != PlaylistStatus
        .SAVING)) { //Do not cancel while saving a playlist
      if (playlistStore.isRunning() || playlistStore.isPending()) {
        playlistStore.state = Playlist.PlaylistFile.LoaderState.CANCELLED;
      }
    }

    if (playlistBuilder != null) {
      if (playlistBuilder.isRunning() || playlistBuilder.isPending()) {
        playlistBuilder.cancel();
      }
    }

    super.onDestroy();
  }

  /**
   * Runs on the main thread before the intent is queued, so a cancel takes effect while another
   * request is still running in onHandleIntent.
   */
  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    if (intent != null) {
      if (sActionCancel.equals(intent.getAction())) {
        cancelled = true;
        if (playlistStore != null) {
          playlistStore.state = Playlist.PlaylistFile.LoaderState.CANCELLED;
        }
        if (playlistBuilder != null) {
          playlistBuilder.cancel();
        }
        stopSelf();
      }
    }

    // The cancel intent is still passed on and queued; onHandleIntent ignores it.
    return super.onStartCommand(intent, flags, startId);
  }

  /**
   * @see IntentService#onHandleIntent(Intent)
   */
  @Override
  protected void onHandleIntent(Intent intent) {
    if (intent != null) {
      final String action = intent.getAction();
      // Load path: only a non-empty filename is tried; null or empty ends in ERROR_LOADING and an
      // error broadcast.
      if (sActionLoad.equals(action)) {

        setStatus(PlaylistStatus.LOADING);

        final String filename = intent.getStringExtra(sExtraFileName);
        // Default age limit is 24 × 60 × 60 × 1000 = 86,400,000 ms, one day.
        final long maxAgeMillis = intent.getLongExtra(sExtraMaxAge, 24L * 60L * 60L * 1000L);

        if ((filename != null) && !"".equals(filename)) {
          Playlist playlist = loadPlaylist(filename, maxAgeMillis);

          // Checked after the load so that a cancel arriving mid-load yields CANCELLED_LOADING
          // instead of a loaded or not-loaded broadcast.
          if (cancelled ||
              ((playlistStore != null) && playlistStore.isCancelled()) ||
              ((playlistBuilder != null) && playlistBuilder.isCancelled())) {
            setStatus(PlaylistStatus.CANCELLED_LOADING);
            broadcastError(filename, null);
            return;
          }

          if (playlist != null) {
            if (playlist != null) {
              final Intent intentOut = new Intent();
              intentOut.setAction(PlaylistBroadcast.PLAYLIST_LOADED);
              intentOut.addCategory(Intent.CATEGORY_DEFAULT);

              // Stored before the broadcast is sent, so receivers that call getCurrentPlaylist see
              // the new playlist.
              currentPlaylist = playlist;

              intentOut.putExtra(PlaylistManagerExtra.FILENAME, filename);

              intentOut.putExtra(PlaylistManagerExtra.PLAYLIST_ID, playlist.id);

              broadcastManager.sendBroadcast(intentOut);
            }
            return;
          }

          // A null playlist without cancellation means it was stale, not found or failed;
          // loadPlaylist has already set the status that goes into the extra.
          final Intent intentOut = new Intent();
          intentOut.setAction(PlaylistBroadcast.PLAYLIST_NOT_LOADED);
          intentOut.addCategory(Intent.CATEGORY_DEFAULT);

          intentOut.putExtra(PlaylistManagerExtra.STATUS, status.name());

          intentOut.putExtra(PlaylistManagerExtra.FILENAME, filename);

          broadcastManager.sendBroadcast(intentOut);
          return;
        }

        setStatus(PlaylistStatus.ERROR_LOADING);
        broadcastError(filename, null);
        return;
      }

      // Expand path: builds a copy of currentPlaylist with tracks from four parallel string
      // arrays.
      if (sActionExpand.equals(action)) {

        setStatus(PlaylistStatus.EXPANDING);

        // Read once into a local so that a concurrent setCurrentPlaylist cannot change the base
        // mid-build.
        final Playlist basePlaylist = currentPlaylist;

        Playlist result = null;

        if (basePlaylist != null) {

          final String sourcePlaylistId = basePlaylist.id;

          // Each id defaults to 0 when absent; getStringArray throws Resources.NotFoundException
          // for an id that names no string-array resource, so callers must send all four.
          final int filesResId = intent.getIntExtra(sExtraListResId, 0);
          final int titlesResId = intent.getIntExtra(sExtraTitleResId, 0);
          final int descriptionsResId = intent.getIntExtra(sExtraDescrResId, 0);
          final int trackTypesResId = intent.getIntExtra(sExtraTrackTypeResId, 0);

          final String filename = intent.getStringExtra(sExtraFileName);

          // Saving after the expand needs both a non-empty filename and the flag set to true.
          final boolean saveAfterExpand = !"".equals(filename) && intent
              .getBooleanExtra(sExtraSaveAfterExpand, false);

          if (cancelled) {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, basePlaylist.id);
            return;
          } else if (basePlaylist != null) {
            final Resources res = Audio39433_PlaylistManager.this.getResources();

            if (res != null) {
              playlistBuilder =
                  new Playlist.PlaylistBuilder(basePlaylist.id, basePlaylist.name);
              if (playlistBuilder != null) {
                final String[] sources = res.getStringArray(filesResId);
                final String[] titles = res.getStringArray(titlesResId);
                final String[] descriptions = res.getStringArray(descriptionsResId);
                final String[] artists = res.getStringArray(trackTypesResId);

                // The builder is seeded with the base playlist's metadata, so the result differs
                // only in the tracks that are added.
                playlistBuilder.description = basePlaylist.description;
                playlistBuilder.name = basePlaylist.name;
                playlistBuilder.author = basePlaylist.author;
                playlistBuilder.category = basePlaylist.category;
                playlistBuilder.ownerClassName = basePlaylist.ownerClassName;
                result = playlistBuilder.addTracks(sources, titles, descriptions, artists).build();
              }
            }
          }

          // A cancel during addTracks or build is reported as CANCELLED_EXPANDING even if a result
          // was produced.
          if ((playlistBuilder != null) && playlistBuilder.isCancelled()) {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, sourcePlaylistId);
            return;
          }

          if (result != null) {
            setStatus(PlaylistStatus.EXPANDED);

            // The service is told about the expanded playlist, before currentPlaylist is replaced
            // by it.
            AudioService.onPlaylistExpanded(result);

            if (result != null) {
              final Intent intentOut = new Intent();
              intentOut.setAction(PlaylistBroadcast.PLAYLIST_EXPANDED);
              intentOut.addCategory(Intent.CATEGORY_DEFAULT);

              currentPlaylist = result;

              intentOut.putExtra(PlaylistManagerExtra.PLAYLIST_ID, result.id);

              broadcastManager.sendBroadcast(intentOut);
            }

            if (saveAfterExpand) {
              // savePlaylist sets its own SAVING and SAVED or ERROR_SAVING statuses and sends its
              // own broadcast after the expanded one.
              savePlaylist(result, filename);
            }
          } else {
            setStatus(PlaylistStatus.ERROR_EXPANDING);
            broadcastError(null, sourcePlaylistId);

          }
          return;
        }

        // Reached only when there is no current playlist to expand.
        setStatus(PlaylistStatus.ERROR_EXPANDING);
        broadcastError(null, null);
        return;
      }
      if (sActionSave.equals(action)) {

        setStatus(PlaylistStatus.SAVING);

        // Saves whatever is current at the time the request is handled, not when it was sent.
        Playlist playlist = currentPlaylist;
        final String filename = intent.getStringExtra(sExtraFileName);

        savePlaylist(playlist, filename);

        return;
      }
      if (sActionCancel.equals(action)) {
        // Cancellation is handled in onStartCommand
      }
    }
  }

  /**
   * Returns the playlist only when it loaded and is within the age limit; every other outcome
   * returns null with the status set to say why.
   */
  private Playlist loadPlaylist(String filename, long maxAgeMillis) {
    Playlist playlist = null;
    playlistStore = new Playlist.PlaylistFile();
    if (playlistStore != null) {
      try {
        // Taken before load, so the time spent loading does not add to the measured age.
        final long now = System.currentTimeMillis();
        playlistStore.load(this, filename);
        if (!playlistStore.isCancelled() && !playlistStore.isFailed()) {
          final long age = now - playlistStore.lastModified;
          // A limit of zero or less accepts any age. For example, with a limit of 86,400,000 and a
          // file modified two hours ago, age is 7,200,000 and the file counts as fresh. A negative
          // age, meaning a modification time later than now, is treated as stale.
          if ((maxAgeMillis <= 0) || ((age >= 0L) && (age <= maxAgeMillis))) {
            playlist = playlistStore.read(this);
            setStatus(PlaylistStatus.FRESH);
            // The playback service is told before the caller sends the loaded broadcast.
            AudioService.onPlaylistLoaded(playlist);
          } else {
            //Playlist is too old
            setStatus(PlaylistStatus.STALE);
          }
        } else if (playlistStore.isFailed()) {
          // A load that was cancelled but did not fail sets no status here; onHandleIntent's
          // cancel check handles it.
          setStatus(PlaylistStatus.ERROR_LOADING);
        }
      } catch (FileNotFoundException e) {

        setStatus(PlaylistStatus.NOT_FOUND);
      } catch (IOException e) {
        e.printStackTrace();
        setStatus(PlaylistStatus.ERROR_LOADING);
      }
    }

    return playlist;
  }

  /**
   * Succeeds only with a non-null playlist and a non-empty filename; otherwise, or on an
   * IOException, it falls through to ERROR_SAVING and an error broadcast.
   */
  private void savePlaylist(Playlist playlist, String filename) {
    if ((playlist != null) && (filename != null) && !"".equals(filename)) {

      setStatus(PlaylistStatus.SAVING);

      // Replaces any loader left from an earlier load, so onDestroy now sees this saver.
      playlistStore = new Playlist.PlaylistFile(playlist);
      if (playlistStore == null) {
        return;
      }
      try {
        playlistStore.save(this, filename);
        setStatus(PlaylistStatus.SAVED);
        final Intent intentOut = new Intent();
        intentOut.setAction(PlaylistBroadcast.PLAYLIST_SAVED);
        intentOut.addCategory(Intent.CATEGORY_DEFAULT);
        intentOut.putExtra(PlaylistManagerExtra.FILENAME, filename);
        broadcastManager.sendBroadcast(intentOut);
        // Returns early so that the error steps below run only on failure.
        return;
      } catch (IOException e) {
        e.printStackTrace();
      }
    }

    setStatus(PlaylistStatus.ERROR_SAVING);
    broadcastError(filename, null);

  }

  /**
   * Writes the field first, then the preferences with commit(), which writes synchronously, so the
   * stored status is in place before the request moves on to its next step.
   */
  private void setStatus(PlaylistStatus newStatus) {
    this.status = newStatus;
    SharedPreferences prefs = getSharedPreferences(sPreferencesName, Context.MODE_PRIVATE);
    if (prefs != null) {
      SharedPreferences.Editor editor = prefs.edit();
      if (editor != null) {
        editor.putString(PreferencesKeys.STATUS, newStatus.name());
        editor.commit();
      }
    }
  }

  /**
   * Reads the status from shared preferences rather than a service instance, so it works from any
   * component. When the key has never been written, it returns UNKNOWN.
   */
  static PlaylistStatus getStatus(ContextWrapper context) {

    PlaylistStatus result = PlaylistStatus.UNKNOWN;
    SharedPreferences prefs =
        context.getSharedPreferences(Audio39433_PlaylistManager.sPreferencesName, Context
            .MODE_PRIVATE);
    if (prefs != null) {

      if (prefs.contains(PreferencesKeys.STATUS)) {
        result = PlaylistStatus.valueOf(prefs
            .getString(PreferencesKeys.STATUS, PlaylistStatus.UNKNOWN.name()));
      }
    }

    return result;
  }

  static boolean isExpanding(ContextWrapper context) {
    PlaylistStatus managerStatus = getStatus(context);

    boolean result = managerStatus == PlaylistStatus.EXPANDING;
    return result;
  }

  /**
   * Counts expanding as loading as well.
   */
  static boolean isLoading(ContextWrapper context) {
    PlaylistStatus managerStatus = getStatus(context);

    boolean result = (managerStatus == PlaylistStatus.LOADING ||
        managerStatus == PlaylistStatus.EXPANDING);
    return result;
  }

  /**
   * True while a save or an expand is in progress.
   */
  static boolean isSavingOrExpanding(ContextWrapper context) {
    PlaylistStatus managerStatus = getStatus(context);

    boolean result = (managerStatus == PlaylistStatus.SAVING ||
        managerStatus == PlaylistStatus.EXPANDING);
    return result;
  }

  /**
   * Lets callers supply the base playlist for an expand without loading from a file.
   */
  static void setCurrentPlaylist(Playlist playlist) {
    currentPlaylist = playlist;
  }

  static Playlist getCurrentPlaylist() {
    return currentPlaylist;
  }

  /**
   * The max age of 0 makes loadPlaylist accept the file however old it is.
   */
  static Intent createLoadIntent(Context context, String filename) {
    Intent result =
        new Intent(Audio39433_PlaylistManager.sActionLoad, null, context,
            Audio39433_PlaylistManager.class);
    result.putExtra(Audio39433_PlaylistManager.sExtraFileName, filename);
    result.putExtra(Audio39433_PlaylistManager.sExtraMaxAge, 0L);
    return result;
  }

  /**
   * Every error broadcast carries the current status name; the filename and playlist id are added
   * only when non-null, so callers set the status before calling this.
   */
  private void broadcastError(String filename, String sourcePlaylistId) {
    final Intent intentOut = new Intent();
    intentOut.setAction(PlaylistBroadcast.ERROR);
    intentOut.addCategory(Intent.CATEGORY_DEFAULT);

    intentOut.putExtra(PlaylistManagerExtra.STATUS, status.name());

    if (filename != null) {
      intentOut.putExtra(PlaylistManagerExtra.FILENAME, filename);
    }

    if (sourcePlaylistId != null) {
      intentOut.putExtra(PlaylistManagerExtra.PLAYLIST_ID, sourcePlaylistId);
    }

    broadcastManager.sendBroadcast(intentOut);
  }

}

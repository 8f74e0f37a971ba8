package com.dalvitix.dev10.englishaudiobiblecev;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import android.support.v4.content.ContextCompat;

/**
 * Serves as the click listener for every control-bar button and as the adapter's context-menu and
 * item-click callback; updateAdapter passes this activity to the PlaylistAdapter constructor for
 * those roles.
 */
public class Audio39405 extends AndromoActivity implements
	View.OnClickListener, PlaylistAdapter.ContextMenuCreator, PlaylistAdapter.ItemClickListener
{
 /**
  * True while the track info dialog is open; saved across recreation, and while it is true
  * onCreate loads the playlist with a max age of 0 instead of one day.
  */
 boolean showingTrackInfo;

 /**
  * Static, so all instances of this activity share one helper; isHelperEnabled asks it with the
  * key "none".
  */
 private static AndromoActivity.ActivityHelper permissionGate = new AndromoActivity.ActivityHelper ();

 /**
  * Last text passed to setTrackTitle; saved in instance state and compared against
  * R.string.no_track to decide whether the title may be overwritten.
  */
 private String statusText;

 /**
  * Taken from the binder in onServiceConnected and set to null in onDestroy; onServiceDisconnected
  * only clears serviceBound and leaves this reference in place.
  */
 private AudioService audioService;
 private TrackInfoTask serviceTracker;

 private AudioServiceReceiver audioServiceReceiver;
 private SetRingtoneReceiver ringtoneReceiver;
 private PlaylistManagerReceiver playlistReceiver;
 private LocalBroadcastManager broadcastManager;

 protected RecyclerView recyclerView;
 protected LinearLayoutManager layoutManager;

 int selectedTrackIndex = -1;

 /**
  * serviceBound turns true in the connection callback, while serviceBindRequested turns true when
  * bindService is called, so onStart does not bind a second time while a bind is still pending;
  * onStop clears both after unbinding.
  */
 private boolean serviceBound = false;
 private boolean serviceBindRequested = false;

 private boolean ringtoneEnabled = false;
 private boolean notificationEnabled = false;
 private boolean alarmEnabled = false;

 /**
  * Cancelled and dropped in onStop so a running cache scan does not outlive the visible activity.
  */
 private Audio39405.CacheSyncTask itemStateTask;
 private AudioCacheService cacheService;
 private boolean cacheServiceBound;

 /**
  * Refreshed from PodcastPreferences on every onStart.
  */
 private PlayerType playerType = PlayerType.STREAM;

 private int controlsBackgroundColor;
 /**
  * Whether the playlist comes from the playlist manager rather than straight from resources; it
  * decides whether onStop saves, whether onRestart resyncs, and is saved across recreation.
  */
 private boolean playlistExpandable;
 /**
  * When true, track 0 starts once both the service and the playlist are ready; every path that
  * acts on it resets it to false, so it fires at most once.
  */
 private boolean autoPlayOnLoad;
 /**
  * Set in onRetainCustomNonConfigurationInstance and cleared again in onPause.
  */
 private boolean retainingInstance;

 private Playlist playlist;

 /**
  * needRefreshAction keeps the refresh item in the options menu, and startProgressWhenReady
  * records a refresh animation requested before refreshMenuItem existed, which onCreateOptionsMenu
  * then replays.
  */
 private boolean needRefreshAction;
 private boolean startProgressWhenReady;
 private MenuItem refreshMenuItem;

 // Share action in the options menu.
 private boolean shareEnabled = true;
 // Share entry in the track context menu.
 private boolean contextMenuShareEnabled = true;

 /**
  * Running metadata lookup for the track info dialog; cancelled from the loading dialog's cancel
  * listener and in onDestroy.
  */
 TrackInfoTask trackInfoTask;
 /**
  * Text shown in the track info dialog, filled by setTrackInfo and saved and restored across
  * recreation so a reopened dialog shows the same content.
  */
 String trackInfoTitle;
 String trackInfoArtist;
 String trackInfoAlbum;
 String trackInfoYear;
 String trackInfoShoutcast;
 /**
  * Compared with a track URI by isNewPage; saved and restored under the key "LastBad7Html", and
  * volatile so writes from any thread are seen by the UI thread.
  */
 volatile String lastInvalidPage;
 String trackInfoDescription;
 int trackInfoScrollY;
 /**
  * Track whose info is being fetched; non-null from the context-menu choice until showTrackInfo or
  * a failure clears it, and a non-null restored value makes onCreate reload the playlist with a
  * max age of 0.
  */
 AudioItem trackInfoItem;
 /**
  * Root view of the track info dialog, kept so onPrepareDialog can fill it and onSaveInstanceState
  * can read its scroll offset.
  */
 private View trackInfoView;

 /**
  * Starting tints that applyThemeColors replaces: activeColor changes when a colour is passed or
  * the toolbar theme attribute resolves, and inactiveColor starts as a copy of activeColor before
  * possibly being replaced by a secondary colour derived from it.
  */
 private int activeColor = -536870913;
 private int inactiveColor = -536870913;

 private SeekBar seekBar;
 private TextView currentTimeView;
 private TextView totalTimeView;
 private TextView titleView;
 private ImageButton playButton;
 private ImageButton pauseButton;

 /**
  * Visibility the next blink tick applies to the current-time label; flipped on every tick.
  */
 private boolean blinkVisible = false;

 /**
  * Track index from the launching intent's "AutoPlayTrack" extra, or -1 for none; played once the
  * service connects or the adapter is updated, then reset to -1.
  */
 private int autoPlayTrack = -1;
 /**
  * Request code and track index held across the permission and write-settings dialogs so the later
  * callback knows what to set; -1 in either means nothing is pending.
  */
 private int pendingMediaType = -1;
 private int pendingTrackPosition = -1;
 /**
  * Display rotation read in onCreate; -1 if no display was returned.
  */
 private int displayRotation = -1;

 /**
  * Created with the activity, so Runnables posted through it run on the thread that created the
  * activity, which is where showTrackInfo and the error paths touch dialogs and views.
  */
 private final Handler handler = new Handler ();

 /**
  * Dialog ids for showDialog, onCreateDialog and onPrepareDialog.
  */
 static final int DIALOG_TRACK_INFO = 2;
 static final int DIALOG_LOADING = 3;

 /**
  * Permission request codes that also select the sound type; their values 1, 2 and 3 equal
  * MENUGROUP_RINGTONE, MENUGROUP_NOTIFICATION_SOUND and MENUGROUP_ALARM_SOUND.
  */
 static final int PERMISSION_RINGTONE = 1;
 static final int PERMISSION_NOTIFICATION_SOUND = 2;
 static final int PERMISSION_ALARM_SOUND = 3;

 /**
  * Request code for the system write-settings screen; onActivityResult matches it to resume a
  * pending ringtone request.
  */
 private static final int WRITE_SETTINGS_CODE = 50;

 /**
  * 24 × 60 × 60 × 1000 = 86400000 ms, the max age passed to loadPlaylist on a normal start or
  * restart.
  */
 private static final long TIMEOUT_ONE_DAY = 86400000L;

 private static boolean isFirstRun = true;

 /**
  * Context-menu group ids: each added item carries its action as the group and the track index as
  * the item id, and onContextItemSelected switches on the group.
  */
 private static final int MENUGROUP_INFO = 6;

 private static final int MENUGROUP_RINGTONE = 1;
 private static final int MENUGROUP_NOTIFICATION_SOUND = 2;
 private static final int MENUGROUP_ALARM_SOUND = 3;
 private static final int MENUGROUP_SHARE = 4;

 /**
  * Download and playback actions that onContextItemSelected handles by group id, using the item id
  * as the track index.
  */
 private static final int MENUGROUP_AUDIO_PLAY = 11;
 private static final int MENUGROUP_AUDIO_LOAD = 12;
 private static final int MENUGROUP_AUDIO_CANCEL_DOWNLOAD = 13;
 private static final int MENUGROUP_AUDIO_PLAY_STREAM = 14;
 private static final int MENUGROUP_AUDIO_PLAY_DOWNLOADED = 15;
 private static final int MENUGROUP_AUDIO_PAUSE = 16;
 private static final int MENUGROUP_AUDIO_STOP = 17;
 private static final int MENUGROUP_AUDIO_RESET_POSITION = 18;
 private static final int MENUGROUP_AUDIO_DELETE = 19;

 /**
  * A single toast reused by showToast, so a new mode message replaces the visible one instead of
  * queueing behind it.
  */
 private Toast statusToast = null;

 // Toggles the current time label while playback is paused.
 private BlinkTimer blinkTimer = new BlinkTimer (new Runnable ()
 {
  @Override
  public final void run ()
  {
   if (currentTimeView != null)
   {
    // Each tick applies the stored visibility and then flips it, so successive ticks alternate
    // visible and invisible; stopBlinking ends this and forces the label visible.
    if (blinkVisible)
    {
     currentTimeView.setVisibility (View.VISIBLE);
    }
    else
    {
     currentTimeView.setVisibility (View.INVISIBLE);
    }
    blinkVisible = !blinkVisible;
   }
  }
 });

 /**
  * Registered in onStart for the two SetRingtoneService result actions; neither branch changes any
  * state of the activity.
  */
 public class SetRingtoneReceiver extends BroadcastReceiver
 {
  @Override
  public void onReceive (Context context, Intent intent)
  {
   String action = intent.getAction ();
   if ("com.dalvitix.dev10.englishaudiobiblecev.SetRingtoneService.RINGTONE_SET".equals (action))
   {

   }
   else if ("com.dalvitix.dev10.englishaudiobiblecev.SetRingtoneService.ERROR".equals (action))
   {

   }
  }
 }

 public class AudioCacheServiceReceiver extends BroadcastReceiver
 {
  @Override
  public void onReceive (Context context, Intent intent)
  {
  }
 }

 @Override
 protected void onUserLeaveHint ()
 {
 }

 /**
  * Applies the playlist manager's results; registered between onStart and onStop, so results that
  * arrive while stopped are picked up by onRestart through getStatus instead.
  */
 public class PlaylistManagerReceiver extends BroadcastReceiver
 {
  @Override
  public void onReceive (Context context, Intent intent)
  {
   String action = intent.getAction ();
   if ("com.dalvitix.dev10.englishaudiobiblecev.Audio39405.PlaylistManager.broadcast.PLAYLIST_LOADED".equals (action))
   {
    // Decided before the field is replaced, because the comparison must use the playlist the
    // service may be playing; a service with no playlist counts as current so it receives the
    // loaded one.
    boolean isCurrentPlaylist;
    if (audioService == null)
    {
     isCurrentPlaylist = false;
    }
    else if (audioService.getPlaylist () == null)
    {
     isCurrentPlaylist = true;
    }
    else
    {
     if (audioService.getPlaylist ().isSamePlaylist (playlist))
     {
      isCurrentPlaylist = true;
     }
     else
     {
      isCurrentPlaylist = false;
     }
    }

    // Read before the swap so the modes saved in preferences override whatever the loaded playlist
    // carries.
    Playlist.RepeatMode savedRepeatMode = getRepeatMode ();
    Playlist.ShuffleMode savedShuffleMode = getShuffleMode ();
    // This local shadows the field; Audio39405.this.playlist is the field being replaced.
    Playlist playlist = Audio39405_PlaylistManager.getLoadedPlaylist ();
    if (playlist != null)
    {
     Audio39405.this.playlist = playlist;
     Audio39405.this.playlist.repeatMode = savedRepeatMode;
     Audio39405.this.playlist.shuffleMode = savedShuffleMode;

     // Lets the service keep its current track when it was playing the same playlist, before the
     // adapter and icons show the new list.
     syncServicePlaylist (Audio39405.this.playlist);

     updateAdapter ();
     updateShuffleIcon (getShuffleMode ());
     updateRepeatIcon (getRepeatMode ());

     // Writes the merged playlist, with the saved modes, back through the manager.
     savePlaylist ();

     if (isCurrentPlaylist)
     {
      audioService.setPlaylist (Audio39405.this.playlist);
      audioService.retryCount = 0;
     }

     updatePlaybackUi ();

     // A paused track on this playlist keeps its blinking time label after the UI refresh.
     if ((audioService != null) && isPlayingPlaylist () && (audioService.getState () == AudioService.PlaybackState.Paused))
     {
      if (blinkTimer != null)
        blinkTimer.start ();
     }
    }
   }
   else if ("com.dalvitix.dev10.englishaudiobiblecev.Audio39405.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals (action))
   {
    // No usable saved copy exists, so the playlist is expanded from resources instead, which also
    // starts the refresh animation.
    expandPlaylist ();
   }
   else if ("com.dalvitix.dev10.englishaudiobiblecev.Audio39405.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals (action))
   {
    // Same merge as PLAYLIST_LOADED, except that no save is started here, because expandPlaylist
    // asks the manager to save after expanding.
    boolean isCurrentPlaylist;
    if (audioService == null)
    {
     isCurrentPlaylist = false;
    }
    else if (audioService.getPlaylist () == null)
    {
     isCurrentPlaylist = true;
    }
    else
    {
     if (audioService.getPlaylist ().isSamePlaylist (playlist))
     {
      isCurrentPlaylist = true;
     }
     else
     {
      isCurrentPlaylist = false;
     }
    }

    Playlist.RepeatMode savedRepeatMode = getRepeatMode ();
    Playlist.ShuffleMode savedShuffleMode = getShuffleMode ();

    Playlist playlist = Audio39405_PlaylistManager.getLoadedPlaylist ();
    if (playlist != null)
    {
     Audio39405.this.playlist = playlist;
     Audio39405.this.playlist.repeatMode = savedRepeatMode;
     Audio39405.this.playlist.shuffleMode = savedShuffleMode;

     syncServicePlaylist (Audio39405.this.playlist);

     updateAdapter ();
     updateShuffleIcon (getShuffleMode ());
     updateRepeatIcon (getRepeatMode ());

     if (isCurrentPlaylist)
     {
      audioService.setPlaylist (Audio39405.this.playlist);
      audioService.retryCount = 0;
     }
    }

    // Runs whether or not a playlist came back, so the refresh animation always ends once
    // expansion finishes.
    stopRefreshAnimation ();
   }
   else if ("com.dalvitix.dev10.englishaudiobiblecev.Audio39405.PlaylistManager.broadcast.PLAYLIST_SAVED".equals (action))
   { // nothing to do here
   }
   else if ("com.dalvitix.dev10.englishaudiobiblecev.Audio39405.PlaylistManager.broadcast.ERROR".equals (action))
   {
    String status = intent.getStringExtra ("com.dalvitix.dev10.englishaudiobiblecev.PlaylistManager.extra.STATUS");
    if (status != null)
    {
     // The STATUS extra must be a PlaylistStatus name, since valueOf throws
     // IllegalArgumentException otherwise; only an expansion error needs a UI reaction, ending the
     // refresh animation.
     PlaylistStatus s = PlaylistStatus.valueOf (status);
     switch (s)
     {
      case ERROR_EXPANDING:
       stopRefreshAnimation ();
       break;
      case ERROR_LOADING:
       break;
      case ERROR_SAVING:
       break;
      default:
       break;
     }
    }
   }
  }
 }

 // Hands a freshly loaded playlist to the service, keeping the service's
 // current track selected when it plays the same playlist.
 private void syncServicePlaylist (Playlist loadedPlaylist)
 {
  if ((audioService != null) && (loadedPlaylist != null))
  {
   Playlist servicePlaylist = audioService.getPlaylist ();
   if (servicePlaylist != null)
   {
    Playlist.checkState ();
    // When the service's playlist differs from the activity's previous playlist but is the same
    // playlist as the loaded one, its current position is carried over; a different playlist
    // returns without touching the service.
    if (!servicePlaylist.matches (playlist))
    {
     if (!servicePlaylist.isSamePlaylist (loadedPlaylist))
     {
      return;
     }

     // The service playlist's index is trusted only if its item there is the service's current
     // item; otherwise the item is looked up in the loaded list, first as an item and then by URI,
     // for example index 4 no longer matching but the current track now at 6 gives 6.
     int index = servicePlaylist.getCurrentIndex ();
     if ((index == -1) || !AudioItem.areSame (servicePlaylist.getItem (index), audioService.getCurrentItem ()))
     {
      AudioItem item = audioService.getCurrentItem ();
      if (item != null)
      {
       index = loadedPlaylist.indexOf (item);
       if (index == -1)
       {
        index = loadedPlaylist.indexOfUri (item.uri);
       }
      }
      else
      {
       index = -1;
      }
     }

     // An index of -1 or one outside the list leaves the loaded playlist's current index
     // unchanged.
     if (loadedPlaylist.isValidIndex (index))
     {
      loadedPlaylist.setCurrentIndex (index);
     }
    }

    // Copies the service's playback state onto the loaded playlist so its rows show what the
    // service is doing.
    loadedPlaylist.playerState = audioService.getState ();
   }

   audioService.setPlaylist (loadedPlaylist);
   audioService.retryCount = 0;
  }
 }

 private static String getEventPrefix ()
 {
  // Yields "audio_event".
  return "Audio".toLowerCase () + "_event";
 }

 private Runnable progressUpdater;
 {
  progressUpdater = new Runnable ()
  {
   @Override
   public void run ()
   {
    if (audioService != null)
    {
     if (seekBar != null)
     {
      int currentPosition = audioService.getCurrentPosition ();
      // A position of -1 means no position is available; the label then reads 0:00.
      if (currentPosition != -1)
      {
       seekBar.setProgress (currentPosition);
       setCurrentTime (TimeFormatter.format (currentPosition));
      }
      else
      {
       seekBar.setProgress (currentPosition);
       setCurrentTime ("0:00");
      }

      // Reposts itself every 1000 ms only while the service is playing, so the loop ends on pause
      // or stop; updatePlaybackUi starts it again.
      if (audioService.isPlaying ())
      {
       seekBar.postDelayed (progressUpdater, 1000L);
      }
     }
    }
   }
  };
 }

 @Override
 protected void onPause ()
 {
  super.onPause ();

  // Stores the list scroll position and the playlist's player state and current track before the
  // activity may be killed.
  savePosition ();

  retainingInstance = false;
 }

 /**
  * On connect, refreshes the control bar and then reconciles playlists: an empty service gets the
  * activity's playlist, and when both are the same playlist the activity switches its field and
  * the adapter to the object the service returned.
  */
 private ServiceConnection audioConnection =
	 new ServiceConnection ()
	 {
		@Override
		public final void onServiceConnected (ComponentName name, IBinder service)
		{
		 ServiceBinder binder = (ServiceBinder) service;
		 audioService = (AudioService) binder.service.get ();
		 serviceBound = true;

		 updatePlaybackUi ();

		 // Restarts the blinking time label when the service is paused on this playlist.
		 if ((audioService != null) && isPlayingPlaylist () && (audioService.getState () == AudioService.PlaybackState.Paused))
		 {
			if (blinkTimer != null)
			{
			 blinkTimer.start ();
			}
		 }

		 if ((playlist != null) && (audioService != null))
		 {
			Playlist servicePlaylist = audioService.getPlaylist ();
			if ((servicePlaylist == null) || (servicePlaylist.size () == 0))
			{
			 audioService.setPlaylist (playlist);
			 audioService.retryCount = 0;
			 audioService.setAutoPlay (false);
			}
			else if (playlist.isSamePlaylist (servicePlaylist))
			{
			 playlist = servicePlaylist;

			 audioService.retryCount = 0;
			 audioService.setAutoPlay (false);

			 PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter ();
			 if (adapter != null)
			 {
				adapter.setPlaylist (servicePlaylist);
			 }
			}

			// An explicit track from the intent wins over autoPlayOnLoad; both are cleared, so
			// autoplay happens once.
			if (autoPlayTrack >= 0)
			{
			 playTrack (autoPlayTrack);
			 autoPlayTrack = -1;
			 autoPlayOnLoad = false;
			}
			else if (autoPlayOnLoad)
			{
			 playTrack (0);
			 autoPlayOnLoad = false;
			}
		 }

		 // Mode icons are refreshed after the reconcile because getShuffleMode and getRepeatMode
		 // may fall back to the playlist or service.
		 updateShuffleIcon (getShuffleMode ());
		 updateRepeatIcon (getRepeatMode ());
		}

		@Override
		public final void onServiceDisconnected (ComponentName name)
		{
		 serviceBound = false;
		}
	 };

 /**
  * On connect, keeps the cache service and has it merge "audio_cache.dat" and then select
  * "Audio39405_cache.dat", in that order.
  */
 private ServiceConnection cacheConnection =
	 new ServiceConnection ()
	 {
		@Override
		public final void onServiceConnected (ComponentName name, IBinder service)
		{
		 ServiceBinder binder = (ServiceBinder) service;
		 cacheService = (AudioCacheService) binder.service.get ();
		 cacheServiceBound = true;

		 cacheService.loadAndMerge ("audio_cache.dat");
		 cacheService.selectCacheFile ("Audio39405_cache.dat");
		}

		@Override
		public final void onServiceDisconnected (ComponentName name)
		{
		 // Only the flags are cleared; cacheService itself keeps its last value.
		 cacheServiceBound = false;
		 serviceTracker = null;
		}
	 };

 /**
  * Mirrors AudioService broadcasts into the control bar while registered between onStart and
  * onStop.
  */
 public class AudioServiceReceiver extends BroadcastReceiver
 {
  @Override
  public void onReceive (Context context, Intent intent)
  {
   String action = intent.getAction ();

   // Broadcasts are ignored unless the service is playing this activity's playlist, so playback of
   // another playlist never drives this control bar.
   if (!isPlayingPlaylist ())
   {
    return;
   }

   if ("com.dalvitix.dev10.englishaudiobiblecev.broadcast.STATE_CHANGED".equals (action))
   {
    String stateName = intent.getStringExtra ("com.dalvitix.dev10.englishaudiobiblecev.extra.STATE");
    intent.getIntExtra ("com.dalvitix.dev10.englishaudiobiblecev.extra.PLAYER_TYPE", 0);

    // The STATE extra must hold a PlaybackState name, since valueOf throws for any other value.
    AudioService.PlaybackState state = AudioService.PlaybackState.valueOf (stateName);
    switch (state)
    {
     // Paused shows the play button and starts the blinking time; Playing runs a full refresh,
     // which also restarts the one-second progress loop.
     case Paused:
      setPlayPauseVisible (false);
      if (blinkTimer != null)
        blinkTimer.start ();
      break;
     case Playing:
      updatePlaybackUi ();
      setPlayPauseVisible (true);
      stopBlinking ();
      break;
     // A new track is being prepared: show its title and reset the seek bar and time to zero.
     case Preparing:
      if (audioService != null)
      {
       setTrackTitle (audioService.getNowPlayingText ());
      }

      setPlayPauseVisible (true);
      stopBlinking ();

      if (seekBar != null)
      {
       seekBar.setProgress (0);
      }
      setCurrentTime ("0:00");
      break;
     case Stopped:
      // seekBar may be null after onStop dropped it, so it is looked up again before resetting.
      if (seekBar == null)
      {
       seekBar = (SeekBar) findViewById (R.id.seekbar);
      }

      if (seekBar != null)
      {
       seekBar.setProgress (0);
      }
      setCurrentTime ("0:00");

      setPlayPauseVisible (false);
      stopBlinking ();

      // A real title is cleared on stop, but the "no track" placeholder is left as it is.
      if ((statusText != null) && (!statusText.equals (getString (R.string.no_track))))
      {
       setTrackTitle ("");
      }

      break;
     default:
      break;
    }

    // Row states depend on the playback state, so every state change refreshes all rows.
    RecyclerView.Adapter adapter = recyclerView.getAdapter ();
    if (adapter != null)
    {
     adapter.notifyDataSetChanged ();
    }
   }
   else if ("com.dalvitix.dev10.englishaudiobiblecev.broadcast.POSITION_CHANGED".equals (action))
   {
    if (seekBar != null)
    {
     int seekPos = intent.getIntExtra ("com.dalvitix.dev10.englishaudiobiblecev.extra.SEEK_POSITION", 0);
     seekBar.setProgress (seekPos);
     setCurrentTime (TimeFormatter.format (seekPos));
    }
   }
   else if ("com.dalvitix.dev10.englishaudiobiblecev.broadcast.NOW_PLAYING_TEXT_CHANGED".equals (action))
   {
    String nowPlaying = intent.getStringExtra ("com.dalvitix.dev10.englishaudiobiblecev.extra.NOW_PLAYING_TEXT");
    // An empty or missing text becomes the "no track" placeholder; a non-empty text while stopped
    // blanks the title unless the placeholder is already shown.
    if (nowPlaying == null || nowPlaying.length () == 0)
    {
     nowPlaying = getString (R.string.no_track);
    }
    else if (audioService != null)
    {
     if (audioService.getState () == AudioService.PlaybackState.Stopped)
     {
      if ((statusText != null) && (!statusText.equals (getString (R.string.no_track))))
      {
       nowPlaying = "";
      }
     }
    }

    setTrackTitle (nowPlaying);
   }
   else if ("com.dalvitix.dev10.englishaudiobiblecev.broadcast.TRACK_CHANGED".equals (action))
   {
   }
   else if ("com.dalvitix.dev10.englishaudiobiblecev.broadcast.ERROR".equals (action))
   {
    String message = intent.getStringExtra ("com.dalvitix.dev10.englishaudiobiblecev.extra.ERROR_MESSAGE");

    // An error message takes the title slot; a missing message leaves the title unchanged.
    if (message != null)
    {
     setTrackTitle (message);
    }
   }
  }
 }

 @Override
 protected final boolean isHelperEnabled ()
 {
  return permissionGate.isEnabled (this, "none");
 }

 @Override
 public final String [] getActivityClasses ()
 {
  return getResources ().getStringArray (R.array.activity_000_classes);
 }

 @Override
 protected final String getActivityTitle ()
 {
  return getString (R.string.Audio39405_activity_title);
 }

 @Override
 protected final String getActivityType ()
 {
  return "Audio";
 }

 @Override
 protected final void setContentLayout ()
 {
  setContentView (R.layout.audio_main);
 }

 @Override
 public void onCreate (Bundle savedInstanceState)
 {
  // The superclass must run first because it calls setContentLayout, whose views the lookups below
  // need.
  super.onCreate (savedInstanceState);

  broadcastManager = LocalBroadcastManager.getInstance (this);

  setActivityTitle (R.string.Audio39405_activity_title);

  // Inflates the controls layout into the stub; an inflated id of -1 lets the inflated root keep
  // the id from its own layout.
  ViewStub stub = (ViewStub) findViewById (R.id.music_controls);
  if (stub != null)
  {
   stub.setLayoutResource (R.layout.music_controls);

   stub.setInflatedId (-1);
   View inflated = stub.inflate ();
   if (inflated == null)
     stub.setVisibility (View.GONE);
  }

  if (playButton == null)
    playButton = (ImageButton) findViewById (R.id.play);
  if (playButton != null)
    playButton.setOnClickListener (this);

  if (pauseButton == null)
    pauseButton = (ImageButton) findViewById (R.id.pause);
  if (pauseButton != null)
    pauseButton.setOnClickListener (this);

  ImageButton prevButton = (ImageButton) findViewById (R.id.prev);
  if (prevButton != null) prevButton.setOnClickListener (this);

  ImageButton nextButton = (ImageButton) findViewById (R.id.next);
  if (nextButton != null) nextButton.setOnClickListener (this);

  ImageButton indicatorButton;

  indicatorButton = (ImageButton) findViewById (R.id.indicator_shuffle);
  if (indicatorButton != null) indicatorButton.setOnClickListener (this);

  indicatorButton = (ImageButton) findViewById (R.id.indicator_repeat);
  if (indicatorButton != null) indicatorButton.setOnClickListener (this);

  // Initialize the list view.
  recyclerView = (RecyclerView) findViewById (R.id.recycler);
  // The list's size does not depend on its contents, so RecyclerView can skip re-measuring itself
  // when items change.
  recyclerView.setHasFixedSize (true);
  layoutManager = new LinearLayoutManager (this);
  recyclerView.setLayoutManager (layoutManager);

  boolean markPlaylistUnloaded = false;

  // Restores what onSaveInstanceState stored under the same keys; a pending trackInfoItem means a
  // lookup was interrupted, which forces a fresh playlist load below.
  if (savedInstanceState != null)
  {
   showingTrackInfo = savedInstanceState.getBoolean ("ShowingTrackInfo");
   lastInvalidPage = savedInstanceState.getString ("LastBad7Html");
   trackInfoItem = (AudioItem) savedInstanceState.getParcelable ("GettingTrackInfo");
   if (trackInfoItem != null)
   {
    markPlaylistUnloaded = true;
   }
   trackInfoTitle = savedInstanceState.getString ("TrackInfoTitle");
   trackInfoAlbum = savedInstanceState.getString ("TrackInfoAlbum");
   trackInfoArtist = savedInstanceState.getString ("TrackInfoArtist");
   trackInfoYear = savedInstanceState.getString ("TrackInfoYear");
   trackInfoShoutcast = savedInstanceState.getString ("TrackInfoShoutcast");
   trackInfoDescription = savedInstanceState.getString ("TrackInfoDescription");
   trackInfoScrollY = savedInstanceState.getInt ("TrackInfoScrollY", 0);
   statusText = savedInstanceState.getString ("StatusText");
   if (statusText != null)
   {
    setTrackTitle (statusText);
   }
   startProgressWhenReady = savedInstanceState.getBoolean ("StartProgressWhenActionReady");
   needRefreshAction = savedInstanceState.getBoolean ("NeedRefreshAction");
   playlistExpandable = savedInstanceState.getBoolean ("PlaylistIsExpandable");
  }

  Intent intent = getIntent ();
  // Intent extras are read only on first creation, so a rotation does not replay the autoplay
  // request.
  if ((intent != null) && (savedInstanceState == null))
  {
   autoPlayTrack = intent.getIntExtra ("AutoPlayTrack", -1);
   intent.getBooleanExtra ("fromNotification", false);
  }

  autoPlayOnLoad = false;

  // While the manager is already loading or expanding, no new request is started; its broadcast
  // will deliver the playlist and only the flags and animation are restored here.
  boolean isPlaylistBusy = Audio39405_PlaylistManager.isLoadingOrExpanding (this);
  if (!isPlaylistBusy)
  {
   playlistExpandable = Playlist.isExpandable (this,
   R.array.Audio39405_track_types, R.array.Audio39405_track_files);

   if (playlistExpandable)
   {
    needRefreshAction = true;

    // Normal starts accept a saved playlist up to one day old, while a shown or pending track info
    // dialog passes a max age of 0.
    loadPlaylist (!showingTrackInfo &&
      !markPlaylistUnloaded ? TIMEOUT_ONE_DAY : 0L);
   }
   else
   {
    // Build the adapter.
    Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder (this);
    // Playlist id shared with expandPlaylist, which the isSamePlaylist checks compare against.
    builder.id = "Audio39405/playlist_341947_214224_39405";
    Playlist.PlaylistBuilder tracksBuilder = builder.addTracks (this,
      R.array.Audio39405_track_files,
      R.array.Audio39405_track_titles,
      R.array.Audio39405_track_descriptions,
      R.array.Audio39405_track_types);
    // The fixed playlist starts with the shuffle and repeat modes saved in preferences.
    tracksBuilder.loadMode = Playlist.LoadMode.AUTOMATIC;
    tracksBuilder.shuffleMode = getShuffleMode ();
    tracksBuilder.repeatMode = getRepeatMode ();
    tracksBuilder.ownerClassName = getClass ().getName ();
    playlist = tracksBuilder.build ();

    updateAdapter ();
   }
  }
  else
  {
   // On a first start while the manager is busy nothing was restored, so expandability is
   // recomputed; after recreation the saved flags are kept.
   if (savedInstanceState == null)
   {
    needRefreshAction = playlistExpandable = Playlist.isExpandable (this,
    R.array.Audio39405_track_types, R.array.Audio39405_track_files);
   }

   if (Audio39405_PlaylistManager.isExpanding (this))
   {
    startRefreshAnimation ();
   }
  }

  // Hardware volume keys adjust the music stream while this activity is in front.
  setVolumeControlStream (AudioManager.STREAM_MUSIC);

  LinearLayout layout = (LinearLayout) findViewById (R.id.contentAdLayout);
  AdManager.loadBanner (this, layout);

  WindowManager wm = (WindowManager) getSystemService (Context.WINDOW_SERVICE);
  Display display = wm.getDefaultDisplay ();
  if (display != null)
  {
   displayRotation = display.getRotation ();
  }

  // -1 means no primary colour was given, so colours come from the toolbar theme.
  applyThemeColors (-1);
 }

 /**
  * Tints the play, pause, previous and next buttons, the title and both time labels with
  * activeColor, and the shuffle and repeat indicators with inactiveColor until their update
  * methods retint them; with -1 and no toolbar theme attribute, activeColor keeps its previous
  * value.
  */
 private void applyThemeColors(int primaryColor) {
  if(primaryColor == -1)
  {
   int toolbarId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
   if (toolbarId != 0)
   {
    activeColor =
      ThemeUtils.getForegroundColor(ThemeUtils.getThemedContext (this, toolbarId));
   }
  }
  else
  {
   activeColor = primaryColor;
  }

  inactiveColor = activeColor;

  int toolbarId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
  if (toolbarId != 0)
  {
   inactiveColor =
    ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, toolbarId), activeColor);
  }

  ImageView play = (ImageView) findViewById (R.id.play);
  if (play != null)
  {
   play.setColorFilter(activeColor,
     PorterDuff.Mode.SRC_IN);
  }

  ImageView pause = (ImageView) findViewById (R.id.pause);
  if (pause != null)
  {
   pause.setColorFilter(activeColor,
     PorterDuff.Mode.SRC_IN);
  }

  TextView text = (TextView) findViewById (R.id.track_title);
  if (text != null)
  {
   text.setTextColor(activeColor);
  }

  text = (TextView) findViewById (R.id.time_current);
  if (text != null)
  {
   text.setTextColor(activeColor);
  }

  ImageView imageView = (ImageView) findViewById (R.id.prev);
  if (imageView != null)
  {
   imageView.setColorFilter(activeColor,
     PorterDuff.Mode.SRC_IN);
  }

  imageView = (ImageView) findViewById (R.id.next);
  if (imageView != null)
  {
   imageView.setColorFilter(activeColor,
     PorterDuff.Mode.SRC_IN);
  }

  imageView = (ImageView) findViewById (R.id.indicator_shuffle);
  if (imageView != null)
  {
   imageView.setColorFilter(inactiveColor,
     PorterDuff.Mode.SRC_IN);
  }

  imageView = (ImageView) findViewById (R.id.indicator_repeat);
  if (imageView != null)
  {
   imageView.setColorFilter(inactiveColor,
     PorterDuff.Mode.SRC_IN);
  }

  text = (TextView) findViewById(R.id.time_total);
  if (text != null)
  {
   text.setTextColor(activeColor);
  }
 }

 @Override
 protected final void applyThemeColors (int titleBackgroundColor, int primaryColor)
 {
  // A background colour of -1 leaves the controls background unchanged.
  if (titleBackgroundColor != -1)
  {
   controlsBackgroundColor = titleBackgroundColor;
   LinearLayout layout = (LinearLayout) findViewById (R.id.music_controls);
   if (layout != null)
   {
    layout.setBackgroundColor(controlsBackgroundColor);
   }
  }

  applyThemeColors(primaryColor);
 }

 @Override
 protected void onStart ()
 {
  super.onStart ();

  // Read on every start so a changed player preference is picked up.
  playerType = PodcastPreferences.getPlayerType (this);

  if (!serviceBound && !serviceBindRequested)
  {
   serviceBindRequested = true;
   // BIND_AUTO_CREATE creates the service if it is not running; the START action and player type 0
   // travel with the bind intent.
   Intent intent = new Intent ("com.dalvitix.dev10.englishaudiobiblecev.audio.action.START",
     null, this, AudioService.class);
   intent.putExtra ("com.dalvitix.dev10.englishaudiobiblecev.extra.PLAYER_TYPE", 0);
   bindService (intent, audioConnection,
     Context.BIND_AUTO_CREATE);
  }

  // Each receiver is registered only when its field is null; onStop unregisters it and sets the
  // field back to null, so the pair stays balanced.
  if (audioServiceReceiver == null)
  {
   IntentFilter audioServiceIntentFilter =
     new IntentFilter ("com.dalvitix.dev10.englishaudiobiblecev.broadcast.STATE_CHANGED");
   audioServiceIntentFilter.addAction ("com.dalvitix.dev10.englishaudiobiblecev.broadcast.NOW_PLAYING_TEXT_CHANGED");
   audioServiceIntentFilter.addAction ("com.dalvitix.dev10.englishaudiobiblecev.broadcast.POSITION_CHANGED");
   audioServiceIntentFilter.addAction ("com.dalvitix.dev10.englishaudiobiblecev.broadcast.TRACK_CHANGED");
   audioServiceIntentFilter.addAction ("com.dalvitix.dev10.englishaudiobiblecev.broadcast.ERROR");
   audioServiceIntentFilter.addCategory (Intent.CATEGORY_DEFAULT);
   audioServiceReceiver = new AudioServiceReceiver ();
   if (audioServiceReceiver != null)
   {
    // LocalBroadcastManager delivers only broadcasts sent inside this process.
    broadcastManager.registerReceiver (audioServiceReceiver, audioServiceIntentFilter);
   }
  }

  if (ringtoneReceiver == null)
  {
   IntentFilter ringtoneIntentFilter = new IntentFilter ("com.dalvitix.dev10.englishaudiobiblecev.SetRingtoneService.RINGTONE_SET");
   ringtoneIntentFilter.addAction ("com.dalvitix.dev10.englishaudiobiblecev.SetRingtoneService.ERROR");
   ringtoneIntentFilter.addCategory (Intent.CATEGORY_DEFAULT);
   ringtoneReceiver = new SetRingtoneReceiver ();
   if (ringtoneReceiver != null)
   {
    broadcastManager.registerReceiver (ringtoneReceiver, ringtoneIntentFilter);
   }
  }

  if (playlistReceiver == null)
  {
   IntentFilter playlistIntentFilter = new IntentFilter ("com.dalvitix.dev10.englishaudiobiblecev.Audio39405.PlaylistManager.broadcast.PLAYLIST_LOADED");
   playlistIntentFilter.addAction ("com.dalvitix.dev10.englishaudiobiblecev.Audio39405.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
   playlistIntentFilter.addAction ("com.dalvitix.dev10.englishaudiobiblecev.Audio39405.PlaylistManager.broadcast.PLAYLIST_SAVED");
   playlistIntentFilter.addAction ("com.dalvitix.dev10.englishaudiobiblecev.Audio39405.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
   playlistIntentFilter.addAction ("com.dalvitix.dev10.englishaudiobiblecev.Audio39405.PlaylistManager.broadcast.ERROR");
   playlistIntentFilter.addCategory (Intent.CATEGORY_DEFAULT);
   playlistReceiver = new PlaylistManagerReceiver ();
   if (playlistReceiver != null)
   {
    broadcastManager.registerReceiver (playlistReceiver, playlistIntentFilter);
   }
  }

  // Shows the idle state until the service connects, or the current state if the service is
  // already known.
  updatePlaybackUi ();
 }

 @Override
 protected void onRestart ()
 {
  super.onRestart ();

  // For a manager-backed playlist, a restart resyncs with work that finished while stopped: an
  // expanded result is expanded again and a saved one is reloaded with a one-day max age; other
  // statuses need nothing.
  if (playlistExpandable)
  {
   AdManager.refresh ();

   PlaylistStatus status = Audio39405_PlaylistManager.getStatus (this);
   if (status == PlaylistStatus.EXPANDED)
   {
    expandPlaylist ();
   }
   else if (status == PlaylistStatus.SAVED)
   {
    loadPlaylist (TIMEOUT_ONE_DAY);
   }
  }
 }

 @Override
 protected void onResume ()
 {
  super.onResume ();
 }

 @Override
 public void onBackPressed()
 {
  super.onBackPressed ();
 }

 @Override
 public final void refreshAds ()
 {
  super.refreshAds ();
  AdManager.loadBanner (this, (LinearLayout) findViewById (R.id.contentAdLayout));
 }

 @Override
 protected void onStop ()
 {
  super.onStop ();

  if (playlistExpandable)
  {
   // No save is started while the manager is already saving or expanding, since expansion saves on
   // its own when it finishes.
   if (!Audio39405_PlaylistManager.isSavingOrExpanding (this))
   {
    savePlaylist ();
   }
  }

  if (itemStateTask != null)
  {
   itemStateTask.cancel (true);
   itemStateTask = null;
  }

  // Clearing both flags lets the next onStart bind again.
  if (serviceBound)
  {
   unbindService (audioConnection);
   serviceBound = false;
   serviceBindRequested = false;
  }

  if (audioServiceReceiver != null)
  {
   broadcastManager.unregisterReceiver (audioServiceReceiver);
   audioServiceReceiver = null;
  }

  if (ringtoneReceiver != null)
  {
   broadcastManager.unregisterReceiver (ringtoneReceiver);
   ringtoneReceiver = null;
  }

  if (playlistReceiver != null)
  {
   broadcastManager.unregisterReceiver (playlistReceiver);
   playlistReceiver = null;
  }

  // Drop the cached playback views.
  titleView = null;
  seekBar = null;

  // Collapses the refresh item and also drops any animation request still waiting for the menu.
  stopRefreshAnimation ();
 }

 @Override
 protected void onDestroy ()
 {
  // The metadata task is cancelled before teardown so its callback does not touch a destroyed
  // activity.
  if (trackInfoTask != null)
  {
   trackInfoTask.cancel (true);
   trackInfoTask = null;
  }

  trackInfoItem = null;
  audioService = null;
  // Stops the blink ticks so they do not keep running after the activity is gone.
  blinkTimer.stop ();

  super.onDestroy ();
 }

 @Override
 public Object onRetainCustomNonConfigurationInstance ()
 {
  // Marks that the activity is being recreated for a configuration change; onPause clears the
  // mark.
  retainingInstance = true;
  return super.onRetainCustomNonConfigurationInstance ();
 }

 @Override
 public void onSaveInstanceState (Bundle savedInstanceState)
 {
  // Keys written here must match those read in onCreate.
  super.onSaveInstanceState (savedInstanceState);

  // Save UI state changes to the savedInstanceState.
  if (trackInfoItem != null)
  {
   savedInstanceState.putParcelable ("GettingTrackInfo", trackInfoItem);
  }

  savedInstanceState.putString ("LastBad7Html", lastInvalidPage);
  savedInstanceState.putBoolean ("ShowingTrackInfo", showingTrackInfo);
  // The scroll offset is read from the live dialog only while it is shown; otherwise the last
  // stored trackInfoScrollY is not saved.
  if ((showingTrackInfo) && (trackInfoView != null))
  {
   View scrollView = trackInfoView.findViewById (R.id.scrollview);
   if (scrollView != null)
   {
    trackInfoScrollY = scrollView.getScrollY ();
    savedInstanceState.putInt ("TrackInfoScrollY", trackInfoScrollY);
   }
  }
  savedInstanceState.putString ("TrackInfoTitle", trackInfoTitle);
  savedInstanceState.putString ("TrackInfoAlbum", trackInfoAlbum);
  savedInstanceState.putString ("TrackInfoArtist", trackInfoArtist);
  savedInstanceState.putString ("TrackInfoYear", trackInfoYear);
  savedInstanceState.putString ("TrackInfoShoutcast", trackInfoShoutcast);
  savedInstanceState.putString ("TrackInfoDescription", trackInfoDescription);
  savedInstanceState.putBoolean ("StartProgressWhenActionReady",
    startProgressWhenReady);
  savedInstanceState.putBoolean ("NeedRefreshAction",
    needRefreshAction);
  savedInstanceState.putBoolean ("PlaylistIsExpandable", playlistExpandable);
  savedInstanceState.putString ("StatusText", statusText);
 }

 @Override
 protected void onRestoreInstanceState (Bundle savedInstanceState)
 {
  super.onRestoreInstanceState (savedInstanceState);
 }

 /**
  * Seeds the manager with an empty playlist carrying the id, the saved modes and the owner, then
  * sends the four resource arrays and the file name, asking for a save once expansion ends; the
  * refresh animation runs until PLAYLIST_EXPANDED or ERROR_EXPANDING arrives.
  */
 private void expandPlaylist ()
 {
  Intent intent = new Intent("com.dalvitix.dev10.englishaudiobiblecev.Audio39405.PlaylistManager.action.EXPAND",
    null, getApplicationContext (), Audio39405_PlaylistManager.class);
  Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder (this);
  builder.id = "Audio39405/playlist_341947_214224_39405";
  builder.loadMode = Playlist.LoadMode.AUTOMATIC;
  builder.shuffleMode = getShuffleMode ();
  builder.repeatMode = getRepeatMode ();
  builder.ownerClassName = getClass ().getName ();
  Audio39405_PlaylistManager.setLoadedPlaylist (builder.build ());
  intent.putExtra ("com.dalvitix.dev10.englishaudiobiblecev.PlaylistManager.extra.FILES_RES_ID", R.array.Audio39405_track_files);
  intent.putExtra ("com.dalvitix.dev10.englishaudiobiblecev.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio39405_track_titles);
  intent.putExtra ("com.dalvitix.dev10.englishaudiobiblecev.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio39405_track_descriptions);
  intent.putExtra ("com.dalvitix.dev10.englishaudiobiblecev.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio39405_track_types);
  intent.putExtra ("com.dalvitix.dev10.englishaudiobiblecev.PlaylistManager.extra.FILENAME", "Audio39405_playlist.json");
  intent.putExtra ("com.dalvitix.dev10.englishaudiobiblecev.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
  startService (intent);
  startRefreshAnimation ();
 }

 /**
  * Creates the adapter on the first call and afterwards only swaps its playlist, then scrolls to
  * the list index stored by savePosition, 0 if none was stored.
  */
 private void updateAdapter()
 {
  if (recyclerView == null)
   return;
  if (recyclerView.getAdapter () == null)
  {
   recyclerView.setAdapter (new PlaylistAdapter (this, this, this, playlist, R.layout.audio_list_row_audio39405));
  }
  else
  {
   PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter ();
   if (adapter != null)
   {
    adapter.setPlaylist (playlist);
   }
  }

  SharedPreferences prefs = getPreferences (Context.MODE_PRIVATE);
  if (prefs != null)
  {
   int index = prefs.getInt ("listIndex", 0);
   if (layoutManager != null)
    layoutManager.scrollToPosition (index);
  }

  // Pending autoplay runs only when the service is stopped, or paused on another playlist, so
  // playback already under way on this playlist is not interrupted.
  if ((playlist != null) && (audioService != null))
  {
   if (autoPlayTrack >= 0)
   {
    boolean isCurrentPlaylist = playlist.isSamePlaylist (audioService.getPlaylist ());

    if (audioService.isStopped () ||
      (audioService.isPaused () && !isCurrentPlaylist))
    {
     playTrack (autoPlayTrack);
    }

    // The explicit track request is consumed even when it did not play.
    autoPlayTrack = -1;
   }
   else
   {
    if (!autoPlayOnLoad)
    {
     // Nothing is pending, so return without touching autoPlayOnLoad.
     return;
    }

    boolean isCurrentPlaylist = playlist.isSamePlaylist (audioService.getPlaylist ());

    if (audioService.isStopped () ||
      (audioService.isPaused () && !isCurrentPlaylist))
    {
     playTrack (0);
    }
   }

   autoPlayOnLoad = false;
  }
 }

 @Override
 public final void onItemClick (int position)
 {
  // Negative positions, such as RecyclerView's -1 for no position, are ignored.
  if (position < 0)
  {
   return;
  }

  playTrack (position);

  getEventPrefix ();
  getString (R.string.Audio39405_activity_title);
  Analytics.logEvent ("Audio", "Play", "Audio39405");
 }

 /**
  * Moves the playlist's current index to the tapped row and, when both the row's item and the
  * service exist, hands the playlist to the service and starts its play action with that index.
  */
 private void playTrack (int position)
 {
  if (playlist != null)
  {
   playlist.setCurrentIndex (position);
  }

  PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter ();
  AudioItem item = (adapter != null) ? (AudioItem) adapter.getItem (position) : null;

  if (item != null)
  {
   if (audioService != null)
   {
    audioService.setPlaylist (playlist);
    audioService.retryCount = 0;
    audioService.setAutoPlay (false);

    final Intent intent = new Intent (audioService.getPlayAction (), null, this,
    audioService.getClass ());
    intent.putExtra ("com.dalvitix.dev10.englishaudiobiblecev.extra.TRACK_INDEX", position);
    startService (intent);

    // Dropping the cached title view makes the next setTrackTitle look it up again.
    titleView = null;

    // Without a bound service the play intent also serves as the bind intent, and connecting then
    // refreshes the UI; a bound service refreshes it right away.
    if (!serviceBound)
    {
     serviceBindRequested = true;
     bindService (intent, audioConnection, Context.BIND_AUTO_CREATE);
    }
    else
    {
     updatePlaybackUi ();
    }
   }
  }
 }

 /**
  * A named preferences file rather than getPreferences, so anything opening the same name reads
  * the same REPEAT_MODE and PLAYLIST_MODE values.
  */
 private SharedPreferences getPrefs ()
 {
  SharedPreferences prefs;
  prefs = getSharedPreferences ("com.dalvitix.dev10.englishaudiobiblecev.AudioActivity",
   Context.MODE_PRIVATE);
  return prefs;
 }

 /**
  * Applies the mode to the service, the playlist and the icon, stores it synchronously with
  * commit, and shows the message only when it is non-empty; menu selections pass null for no
  * toast.
  */
 private void setRepeatMode (Playlist.RepeatMode mode, String message)
 {
  if (audioService != null)
  {
   audioService.setRepeatMode (mode);
  }
  if (playlist != null)
  {
   playlist.repeatMode = mode;
  }
  updateRepeatIcon (mode);

  SharedPreferences prefs = getPrefs();
  if (prefs != null)
  {
   SharedPreferences.Editor prefsEditor = prefs.edit();
   if (prefsEditor != null)
   {
    prefsEditor.putString ("REPEAT_MODE", mode.name());
    prefsEditor.commit();
   }
  }

  if (message != null)
  {
   if (message.length () > 0)
   {
    showToast (message);
   }
  }
 }

 /**
  * Shuffles the activity playlist, then shuffles the service playlist only when its order differs
  * from the activity's, so a shared or already matching playlist is not reshuffled a second time.
  */
 private void setShuffleMode (Playlist.ShuffleMode mode, String message)
 {
  if (playlist != null)
  {
   playlist.shuffleMode = mode;
   if (mode == Playlist.ShuffleMode.SHUFFLE)
    playlist.shuffle ();
  }

  Playlist servicePlaylist = null;
  if (audioService != null)
  {
   servicePlaylist = audioService.getPlaylist ();
  }
  if (servicePlaylist != null)
  {
   servicePlaylist.shuffleMode = mode;
   if (mode == Playlist.ShuffleMode.SHUFFLE)
   {
    if ((playlist == null) || !servicePlaylist.hasSameOrder (playlist))
     servicePlaylist.shuffle ();
   }
  }
  updateShuffleIcon (mode);

  SharedPreferences prefs = getPrefs ();
  if (prefs != null)
  {
   SharedPreferences.Editor prefsEditor = prefs.edit ();
   if (prefsEditor != null)
   {
    prefsEditor.putString ("PLAYLIST_MODE", mode.name ());
    prefsEditor.commit ();
   }
  }

  if (message != null)
  {
   if (message.length () > 0)
   {
    showToast (message);
   }
  }
 }

 /**
  * The stored preference wins, defaulting to OFF when no key exists; the fallback to the playlist,
  * the service or OFF applies only when no preferences object is returned, and an unknown stored
  * name makes valueOf throw.
  */
 private Playlist.RepeatMode getRepeatMode ()
 {
  SharedPreferences prefs =
    getPrefs ();
  Playlist.RepeatMode mode = null;
  if(prefs != null)
  {
   mode = Playlist.RepeatMode.valueOf (prefs.getString ("REPEAT_MODE",
    Playlist.RepeatMode.OFF.name ()));
  }

  if(mode == null)
  {
   if (playlist != null)
   {
    mode = playlist.repeatMode;
   }
   else if (audioService != null)
   {
    mode = audioService.getRepeatMode ();
   }
   else
   {
    mode = Playlist.RepeatMode.OFF;
   }
  }

  return mode;
 }

 /**
  * Same lookup as getRepeatMode under the PLAYLIST_MODE key, with SEQUENTIAL as the default.
  */
 private Playlist.ShuffleMode getShuffleMode ()
 {
  SharedPreferences prefs =
    getPrefs ();
  Playlist.ShuffleMode mode = null;
  if(prefs != null)
  {
   mode = Playlist.ShuffleMode.valueOf (prefs.getString ("PLAYLIST_MODE",
    Playlist.ShuffleMode.SEQUENTIAL.name()));
  }

  if(mode == null)
  {
   if (playlist != null)
   {
    mode = playlist.shuffleMode;
   }
   else if (audioService != null)
   {
    mode = audioService.getShuffleMode ();
   }
   else
   {
    mode = Playlist.ShuffleMode.SEQUENTIAL;
   }
  }

  return mode;
 }

 /**
  * Stores the first fully visible row in the activity-private preferences, using 0 when no row is
  * fully visible, together with the playlist's player state and current index.
  */
 private void savePosition ()
 {
  if (layoutManager != null)
  {
   int index = layoutManager.findFirstCompletelyVisibleItemPosition ();
   if (index == -1)
   {
    index = 0;
   }

   SharedPreferences prefs = getPreferences (Context.MODE_PRIVATE);
   if (prefs != null)
   {
    SharedPreferences.Editor prefsEditor = prefs.edit ();
    if (prefsEditor != null)
    {
     prefsEditor.putInt ("listIndex", index);

     if (playlist != null)
     {
      prefsEditor.putString ("playerState", playlist.playerState.name ());
      prefsEditor.putInt ("currentTrack", playlist.getCurrentIndex ());
     }

     prefsEditor.commit ();
    }
   }
  }
 }

 // Brings the cache state of every playlist track in line with the files on
 // storage and with what the audio service is currently playing.
 final class CacheSyncTask extends AsyncTask
 {
  /**
   * Must be set before execute, since doInBackground and onPostExecute read the activity's
   * playlist, services and list through it.
   */
  Audio39405 activity;

  @Override
  protected final void onCancelled ()
  {
  }

  @Override
  protected final void onPostExecute (Object result)
  {
   Boolean itemsChanged = (Boolean) result;
   // Rows are redrawn only when the scan changed something and the task was not cancelled.
   if (!isCancelled () && itemsChanged && (activity.recyclerView != null))
   {
    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter ();
    if (adapter != null)
    {
     adapter.notifyDataSetChanged ();
    }
   }
  }

  @Override
  protected final Object doInBackground (Object [] params)
  {
   Playlist currentPlaylist = activity.playlist;
   boolean itemsChanged = false;

   if ((currentPlaylist != null) && (activity.cacheService != null))
   {
    // Both flags come from the same auto-download setting, so file checks and resuming queued
    // downloads go together.
    boolean checkSavedFiles = CacheSettings.isAutoDownloadEnabled ();
    boolean resumeQueuedTracks = CacheSettings.isAutoDownloadEnabled ();

    if (activity.audioService != null)
    {
     boolean playlistMatchesService = activity.playlist.isSamePlaylist (activity.audioService.getPlaylist ());
     // When the service plays another playlist, the empty item is used so no track counts as
     // current.
     AudioItem activeTrack = playlistMatchesService ? activity.audioService.getCurrentItem () : AudioItem.empty ();
     int count = activity.playlist.size ();
     itemsChanged = false;

     // Checks cancellation on every track, so onStop's cancel ends the scan between tracks.
     for (int trackIndex = 0; trackIndex < count && !isCancelled (); ++trackIndex)
     {
      AudioItem item = activity.playlist.getItem (trackIndex);
      if (item == null)
      {
       continue;
      }

      String track = item.uri;
      boolean isCurrentTrack = item.isSameAs (activeTrack);

      if (activity.cacheService.isKnown (track))
      {
       CacheItem cacheItem = activity.cacheService.getCacheItem (track);
       // A cached track whose file is missing, or any cached track when file checks are off, loses
       // its cached flag.
       if (cacheItem.cached)
       {
        if (!(checkSavedFiles && activity.cachedFileExists (cacheItem.fileName)))
        {
         activity.cacheService.setFlag (track, false);
         itemsChanged = true;
        }
       }
       else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
       {
        if (checkSavedFiles && activity.cachedFileExists (cacheItem.fileName))
        {
         activity.cacheService.setFlag (track, true);
        }
        else
        {
         activity.cacheService.setState (track, CacheItem.CacheState.NONE);
        }

        itemsChanged = true;
       }

       CacheItem.CacheState currentState = cacheItem.state;

       // With auto-download on, a queued downloadable track that is not a live stream gets its
       // download restarted.
       if (resumeQueuedTracks &&
         (currentState == CacheItem.CacheState.QUEUED))
       {
        if (item.isDownloadable () &&
          !item.type.isLiveStream ())
        {
         activity.cacheService.downloadFile (item.uri);
        }
       }
       else if (((currentState == CacheItem.CacheState.PLAYING) ||
         (currentState == CacheItem.CacheState.STREAMING)) &&
         (!playlistMatchesService || !isCurrentTrack))
       {
        activity.cacheService.setState (track, CacheItem.CacheState.STOPPED);
        itemsChanged = true;
       }
      }

      // The current track's cache state follows the service: STREAMING or PLAYING while playing,
      // PAUSED while paused, and unchanged when neither.
      if (playlistMatchesService && isCurrentTrack)
      {
       if (activity.audioService.isPlaying ())
       {
        if (activity.audioService.isStreaming ())
        {
         activity.cacheService.setState (track, CacheItem.CacheState.STREAMING);
        }
        else
        {
         activity.cacheService.setState (track, CacheItem.CacheState.PLAYING);
        }
       }
       else
       {
        if (!activity.audioService.isPaused ())
        {
         continue;
        }

        activity.cacheService.setState (track, CacheItem.CacheState.PAUSED);
       }

       itemsChanged = true;
      }
     }
    }
    else
    {
     // Without a service, only the cached flag and the DOWNLOADED state are checked against the
     // files.
     int count = activity.playlist.size ();
     itemsChanged = false;

     for (int trackIndex = 0; trackIndex < count && !isCancelled (); ++trackIndex)
     {
      AudioItem item = activity.playlist.getItem (trackIndex);
      if (item == null)
      {
       continue;
      }

      String track = item.uri;

      if (activity.cacheService.isKnown (track))
      {
       CacheItem cacheItem = activity.cacheService.getCacheItem (track);
       if (cacheItem.cached)
       {
        if (checkSavedFiles && activity.cachedFileExists (cacheItem.fileName))
        {
         continue;
        }

        activity.cacheService.setFlag (track, false);
       }
       else
       {
        if (cacheItem.state != CacheItem.CacheState.DOWNLOADED)
        {
         continue;
        }

        if (checkSavedFiles && activity.cachedFileExists (cacheItem.fileName))
        {
         activity.cacheService.setFlag (track, true);
        }
        else
        {
         activity.cacheService.setState (track, CacheItem.CacheState.NONE);
        }
       }

       itemsChanged = true;
      }
     }
    }
   }
   else if (activity.playlist != null)
   {
    AudioCacheService service = activity.cacheService;
   }

   return new Boolean (itemsChanged);
  }
 }

 /**
  * False for no cache service or a null or empty name; otherwise tests the path the cache service
  * builds for the name.
  */
 private boolean cachedFileExists (String fileName)
 {
  return (cacheService != null) && (fileName != null) && (fileName.length () > 0)
    && new File (cacheService.getPath (fileName)).exists ();
 }

 /**
  * True only when both the service and the playlist exist and the service holds the same playlist.
  */
 private boolean isPlayingPlaylist ()
 {
  if (audioService != null)
  {
   if (playlist != null)
   {
    if (playlist.isSamePlaylist (audioService.getPlaylist ()))
    {
     return true;
    }
   }
  }
  return false;
 }

 /**
  * Builds the long-press menu for one row, using the track index as every item's id; a missing
  * playlist or invalid index leaves the menu empty.
  */
 @Override
 public final void onCreateItemContextMenu (ContextMenu menu, int index)
 {
  if (playlist == null)
    return;
  if (!playlist.isValidIndex (index))
  {
   return;
  }

  AudioItem item = playlist.getItem (index);
  if (item != null)
  {
   menu.setHeaderTitle (item.title);
   menu.add (MENUGROUP_INFO, index, 0, R.string.audio_context_menu_track_info);
  }
  else
  {
   menu.setHeaderTitle (R.string.audio_context_menu_title);
  }

  // The ringtone entry also needs telephony, while notification and alarm sounds do not.
  if (ringtoneEnabled)
  {
   boolean hasTelephony = hasTelephony ();
   if (hasTelephony)
   {
    menu.add (MENUGROUP_RINGTONE, index, 0,
      R.string.audio_context_menu_ringtone);
   }
  }

  if (notificationEnabled)
  {
   menu.add (MENUGROUP_NOTIFICATION_SOUND, index, 0,
     R.string.audio_context_menu_notification_sound);
  }

  if (alarmEnabled)
  {
   menu.add (MENUGROUP_ALARM_SOUND, index, 0,
     R.string.audio_context_menu_alarm_sound);
  }

  if (contextMenuShareEnabled)
  {
   menu.add (MENUGROUP_SHARE, index, 0,
     R.string.audio_context_menu_share);
  }
 }

 @Override
 public boolean onContextItemSelected (final MenuItem item)
 {
  int index = item.getItemId ();
  // Item id -1 marks entries not added by this class, so they go to the superclass.
  if (index == -1)
  {
   return super.onContextItemSelected (item);
  }

  int menuGroupId = item.getGroupId ();
  switch (menuGroupId)
  {
   case MENUGROUP_INFO:
   {
    if (playlist != null)
    {
     AudioItem audioItem = playlist.getItem (index);
     if (audioItem != null)
     {
      audioItem.type.isLiveStream ();
      // Records the track, then shows the loading dialog, whose onPrepareDialog starts the
      // metadata lookup.
      trackInfoItem = audioItem;
      showDialog (DIALOG_LOADING);
     }
    }
    break;
   }
   case MENUGROUP_RINGTONE:
   {
    if (ringtoneEnabled)
    {
     // With write-settings access the flow moves on to the storage permission check; otherwise the
     // user is sent to the system screen and onActivityResult resumes with the stored request.
     if (canWriteSettings ())
     {
      setRingtoneWithPermission (PERMISSION_RINGTONE, index);
     }
     else
     {
      requestWriteSettings (PERMISSION_RINGTONE, index);
     }
    }

    break;
   }
   case MENUGROUP_NOTIFICATION_SOUND:
   {
    if (notificationEnabled)
    {
     if (canWriteSettings ())
     {
      setRingtoneWithPermission (PERMISSION_NOTIFICATION_SOUND, index);
     }
     else
     {
      requestWriteSettings (PERMISSION_NOTIFICATION_SOUND, index);
     }
    }

    break;
   }
   case MENUGROUP_ALARM_SOUND:
   {
    if (alarmEnabled)
    {
     if (canWriteSettings ())
     {
      setRingtoneWithPermission (PERMISSION_ALARM_SOUND, index);
     }
     else
     {
      requestWriteSettings (PERMISSION_ALARM_SOUND, index);
     }
    }

    break;
   }
   case MENUGROUP_SHARE:
   {
    Intent intent = null;

    if (contextMenuShareEnabled)
    {
     if (playlist != null)
     {
      AudioItem audioItem = playlist.getItem (index);
      if (audioItem != null)
      {
       String message = buildShareText (audioItem);

       // Falls back to a label for selectedTrackIndex when the built text is empty.
       if (message.length () == 0)
       {
        message = getString (R.string.listening_to,
          PlaybackLabels.getLabel (this, selectedTrackIndex));
       }

       intent = new Intent (Intent.ACTION_SEND);
       intent.setType ("text/plain");
       intent.putExtra (Intent.EXTRA_TEXT, message);
      }
      else
      {
       Toast.makeText (this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show ();
      }
     }
     else
     {
      Toast.makeText (this, R.string.error_no_playlist, Toast.LENGTH_LONG).show ();
     }

     if (intent != null)
     {
      startActivity (intent);
     }
    }

    break;
   }
   case MENUGROUP_AUDIO_PLAY:
   {
    if (playlist != null)
    {
     AudioItem audioItem = playlist.getItem (index);
     if ((audioItem != null) &&
       audioItem.isDownloadable () &&
       (!audioItem.type.isLiveStream ()))
     {
      // Builds a PendingIntent that plays this track once the download completes, carrying the
      // playlist id, the manager prefix and a second PendingIntent that reloads the playlist from
      // Audio39405_playlist.json; each PendingIntent gets its own request code from
      // IdGenerator.next.
      int pendingIntentId = IdGenerator.next ();
      Playlist playlist = this.playlist;
      String title = audioItem.title;

      Intent serviceIntent = new Intent ("com.dalvitix.dev10.englishaudiobiblecev.audio.action.PLAY", null, this, AudioService.class);
      serviceIntent.putExtra ("com.dalvitix.dev10.englishaudiobiblecev.extra.TRACK_INDEX", index);

      serviceIntent.putExtra ("com.dalvitix.dev10.englishaudiobiblecev.extra.PLAYER_TYPE", 0);

      if (playlist != null)
      {
       serviceIntent.putExtra ("com.dalvitix.dev10.englishaudiobiblecev.extra.PLAYLIST_ID", playlist.id);
      }

      serviceIntent.putExtra ("com.dalvitix.dev10.englishaudiobiblecev.extra.PLAYLIST_MANAGER_PREFIX",
        Audio39405_PlaylistManager.getActionPrefix ());

      if (title != null)
      {
       if (!title.isEmpty ())
       {
        serviceIntent.putExtra ("com.dalvitix.dev10.englishaudiobiblecev.extra.TITLE", title);
       }
      }

      Intent playlistIntent =
        Audio39405_PlaylistManager.createLoadIntent (this, "Audio39405_playlist.json");
      serviceIntent.putExtra ("com.dalvitix.dev10.englishaudiobiblecev.extra.PLAYLIST_LOAD_INTENT",
        PendingIntent.getService (this, IdGenerator.next (),
          playlistIntent, 0));

      PendingIntent pendingIntent =
        PendingIntent.getService (this, pendingIntentId,
          serviceIntent, 0);
      if (pendingIntent != null)
      {
       // A bound cache service downloads directly; otherwise a DOWNLOAD intent with AUTOPLAY true
       // hands over the same PendingIntent.
       if (cacheService != null)
       {
        cacheService.downloadFile (audioItem.uri, false, true, pendingIntent);
       }
       else
       {
        Intent cacheIntent = new Intent ("com.dalvitix.dev10.englishaudiobiblecev.AudioCache.action.DOWNLOAD", null,
          getApplicationContext (), AudioCacheService.class);
        cacheIntent.putExtra ("com.dalvitix.dev10.englishaudiobiblecev.extra.FROM_URI", audioItem.uri);
        cacheIntent.putExtra ("com.dalvitix.dev10.englishaudiobiblecev.extra.AUTOPLAY", true);
        cacheIntent.putExtra ("com.dalvitix.dev10.englishaudiobiblecev.extra.AUTOPLAY_INTENT", pendingIntent);
        startService (cacheIntent);
       }

       getEventPrefix ();
       getString (R.string.Audio39405_activity_title);
       Analytics.logEvent ("Audio", "Play", "Audio39405");
      }
      else
      {
       Toast.makeText (this, R.string.error_unable_to_start_audio_service,
         Toast.LENGTH_LONG).show ();
      }
     }
    }

    break;
   }
   case MENUGROUP_AUDIO_LOAD:
   {
    if (playlist != null)
    {
     AudioItem audioItem = playlist.getItem (index);
     if ((audioItem != null) &&
       audioItem.isDownloadable () &&
       (!audioItem.type.isLiveStream ()))
     {
      // Plain download without autoplay, directly or through a DOWNLOAD intent with AUTOPLAY
      // false.
      if (cacheService != null)
      {
       cacheService.downloadFile (audioItem.uri);
      }
      else
      {
       Intent cacheIntent = new Intent ("com.dalvitix.dev10.englishaudiobiblecev.AudioCache.action.DOWNLOAD", null,
         getApplicationContext (), AudioCacheService.class);
       cacheIntent.putExtra ("com.dalvitix.dev10.englishaudiobiblecev.extra.FROM_URI", audioItem.uri);
       cacheIntent.putExtra ("com.dalvitix.dev10.englishaudiobiblecev.extra.AUTOPLAY", false);
       startService (cacheIntent);
      }
     }
    }

    break;
   }
   case MENUGROUP_AUDIO_CANCEL_DOWNLOAD:
   {
    if ((playlist != null) && (cacheService != null))
    {
     AudioItem audioItem = playlist.getItem (index);
     if (audioItem != null)
     {
      cacheService.cancelDownload (audioItem.uri);
     }
    }

    break;
   }
   case MENUGROUP_AUDIO_PLAY_STREAM:
   {
    playTrack (index);

    getEventPrefix ();
    getString (R.string.Audio39405_activity_title);
    Analytics.logEvent ("Audio", "Play", "Audio39405");
    break;
   }
   case MENUGROUP_AUDIO_PLAY_DOWNLOADED:
   {
    playTrack (index);

    getEventPrefix ();
    getString (R.string.Audio39405_activity_title);
    Analytics.logEvent ("Audio", "Play", "Audio39405");
    break;
   }
   case MENUGROUP_AUDIO_PAUSE:
   {
    // Pause and stop act only when the chosen row is the current track of the playlist the service
    // is playing.
    if ((audioService != null) && (playlist != null))
    {
     if (playlist.isSamePlaylist (audioService.getPlaylist ()))
     {
      if (playlist.isCurrentIndex (index))
      {
       audioService.retryCount = 0;
       audioService.setAutoPlay (false);

       final Intent pauseIntent =
         new Intent (audioService.getPauseAction (), null, this, audioService.getClass ());
       startService (pauseIntent);
      }
     }
    }
    break;
   }
   case MENUGROUP_AUDIO_STOP:
   {
    if ((audioService != null) && (playlist != null))
    {
     if (playlist.isSamePlaylist (audioService.getPlaylist ()))
     {
      if (playlist.isCurrentIndex (index))
      {
       audioService.retryCount = 0;
       audioService.setAutoPlay (false);

       final Intent stopIntent =
         new Intent (audioService.getStopAction (), null, this, audioService.getClass ());
       startService (stopIntent);
      }
     }
    }
    break;
   }
   case MENUGROUP_AUDIO_RESET_POSITION:
   {
    boolean updateItem = false;

    // The current playing track also seeks to 0; any other track only has its stored progress
    // reset, and rows are redrawn only when the cache service was there to reset it.
    if ((audioService != null) &&
      (playlist != null))
    {
     if (playlist.isSamePlaylist (audioService.getPlaylist ()) &&
       playlist.isCurrentIndex (index))
     {
      audioService.retryCount = 0;
      audioService.setAutoPlay (false);
      audioService.seekTo (0);

      if (cacheService != null)
      {
       cacheService.setProgress (playlist.getUri (index), 0);
       updateItem = true;
      }
     }
     else if (cacheService != null)
     {
      cacheService.setProgress (playlist.getUri (index), 0);
      updateItem = true;
     }

     if (updateItem)
     {
      RecyclerView.Adapter adapter = recyclerView.getAdapter ();
      if (adapter != null)
      {
       adapter.notifyDataSetChanged ();
      }
     }
    }
    break;
   }
   case MENUGROUP_AUDIO_DELETE:
   {
    if (playlist != null)
    {
     AudioItem audioItem = playlist.getItem (index);
     if (audioItem != null)
     {
      // Deletes the cached file directly, or through a DELETE intent when the cache service is not
      // bound.
      if (cacheService != null)
      {
       cacheService.deleteFile (audioItem.uri);
      }
      else
      {
       Intent cacheIntent = new Intent ("com.dalvitix.dev10.englishaudiobiblecev.AudioCache.action.DELETE", null,
         getApplicationContext (), AudioCacheService.class);
       cacheIntent.putExtra ("com.dalvitix.dev10.englishaudiobiblecev.extra.FROM_URI", audioItem.uri);
       startService (cacheIntent);
      }
     }
    }

    break;
   }
   default:
    return super.onContextItemSelected (item);
  }

  return true;
 }

 // Starts ringtone setting by first checking for permission and then delegating
 // to setTrackAs for the actual work.
 private void setRingtoneWithPermission (final int permissionRequestCode, final int trackIndex)
 {
  // Stored first so the dialog and permission callbacks know which sound type and track to set.
  pendingMediaType = permissionRequestCode;
  pendingTrackPosition = trackIndex;

  if (ContextCompat.checkSelfPermission (this,
   Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
  {
   // When the platform says to explain, a dialog does so and only its positive button requests the
   // permission, reusing pendingMediaType as the request code.
   if (ActivityCompat.shouldShowRequestPermissionRationale (this,
    Manifest.permission.WRITE_EXTERNAL_STORAGE))
   {
    DialogInterface.OnCancelListener cancel = new DialogInterface.OnCancelListener ()
    {
     @Override
     public void onCancel (DialogInterface dialog)
     {
      pendingMediaType = -1;
      pendingTrackPosition = -1;
     }
    };

    DialogInterface.OnClickListener confirm = new DialogInterface.OnClickListener ()
    {
     @Override
     public void onClick (DialogInterface dialog, int buttonIndex)
     {
      switch (buttonIndex)
      {
       case DialogInterface.BUTTON_POSITIVE:
        ActivityCompat.requestPermissions (Audio39405.this,
         new String [] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingMediaType);
        break;
       case DialogInterface.BUTTON_NEGATIVE:
       default:
        pendingMediaType = -1;
        pendingTrackPosition = -1;
        break;
      }
     }
    };

    showPermissionDialog (getString (R.string.file_save_permission_request),
      confirm, cancel);
   }
   else
   {
    ActivityCompat.requestPermissions (this,
      new String [] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
      permissionRequestCode);
   }
  }
  else
  {
   // Permission already held: the request code picks the RingtoneManager type, and the pending
   // request is then cleared.
   switch (permissionRequestCode)
   {
    case PERMISSION_RINGTONE:
     setTrackAs (trackIndex, RingtoneManager.TYPE_RINGTONE);
     break;
    case PERMISSION_NOTIFICATION_SOUND:
     setTrackAs (trackIndex, RingtoneManager.TYPE_NOTIFICATION);
     break;
    case PERMISSION_ALARM_SOUND:
     setTrackAs (trackIndex, RingtoneManager.TYPE_ALARM);
     break;
    default:
     break;
   }

   pendingMediaType = -1;
   pendingTrackPosition = -1;
  }
 }

 private void showPermissionDialog (String message, DialogInterface.OnClickListener clickListener,
  DialogInterface.OnCancelListener cancelListener)
 {
  // Both buttons share one listener that tells them apart by button index, and the cancel listener
  // covers back presses and touches outside the dialog.
  new AlertDialog.Builder (this).setMessage
   (message).setPositiveButton (android.R.string.ok, clickListener).setNegativeButton (android.R.string.cancel, clickListener).setOnCancelListener
   (cancelListener).create ().show ();
 }

 @Override
 public void onRequestPermissionsResult (int requestCode, String [] permissions, int [] grantResults)
 {
  switch (requestCode)
  {
   case PERMISSION_RINGTONE:
    // An empty grantResults array, as for an interrupted request, counts as denied.
    if (grantResults.length > 0 && grantResults [0] == PackageManager.PERMISSION_GRANTED)
    {
     setTrackAs (pendingTrackPosition, RingtoneManager.TYPE_RINGTONE);
    }

    break;
   case PERMISSION_NOTIFICATION_SOUND:
    if (grantResults.length > 0 && grantResults [0] == PackageManager.PERMISSION_GRANTED)
    {
     setTrackAs (pendingTrackPosition, RingtoneManager.TYPE_NOTIFICATION);
    }

    break;
   case PERMISSION_ALARM_SOUND:
    if (grantResults.length > 0 && grantResults [0] == PackageManager.PERMISSION_GRANTED)
    {
     setTrackAs (pendingTrackPosition, RingtoneManager.TYPE_ALARM);
    }

    break;
   default:
    super.onRequestPermissionsResult (requestCode, permissions, grantResults);
    break;
  }

  // The pending request is cleared in every case, including codes passed on to the superclass.
  pendingMediaType = -1;
  pendingTrackPosition = -1;
 }

 // Ask the user for permission to change system settings.
 private void requestWriteSettings (final int permissionRequestCode, final int trackIndex)
 {
  // Stored so onActivityResult can resume the same request once the user returns from the settings
  // screen.
  pendingMediaType = permissionRequestCode;
  pendingTrackPosition = trackIndex;

  DialogInterface.OnCancelListener cancel = new DialogInterface.OnCancelListener ()
  {
   @Override
   public void onCancel (DialogInterface dialog)
   {
    pendingMediaType = -1;
    pendingTrackPosition = -1;
   }
  };

  DialogInterface.OnClickListener confirm = new DialogInterface.OnClickListener ()
  {
   @Override
   public void onClick (DialogInterface dialog, int buttonIndex)
   {
    switch (buttonIndex)
    {
     case DialogInterface.BUTTON_POSITIVE:
      // Opens the system write-settings screen for this app's package, with the result coming back
      // under WRITE_SETTINGS_CODE.
      Intent intent = new Intent (Settings.ACTION_MANAGE_WRITE_SETTINGS);
      intent.setData (Uri.parse ("package:com.dalvitix.dev10.englishaudiobiblecev"));
      startActivityForResult (intent, WRITE_SETTINGS_CODE);
      break;
     case DialogInterface.BUTTON_NEGATIVE:
     default:
      pendingMediaType = -1;
      pendingTrackPosition = -1;
      break;
    }
   }
  };

  showPermissionDialog (getString (R.string.write_settings_permission_request),
    confirm, cancel);
 }

 private boolean canWriteSettings ()
 {
  // Apps need explicit write-settings access only from API 23; earlier versions always report
  // true.
  return (Build.VERSION.SDK_INT >= 23) ? Settings.System.canWrite (this) : true;
 }

 void showTrackInfo (final AudioItem audioItem,
                             final StreamMetadata metadata)
 {
  // Clearing the task and item first means the loading dialog's cancel listener finds no task to
  // cancel.
  trackInfoTask = null;
  trackInfoItem = null;

  if (handler != null)
  {
   handler.post (new Runnable ()
   {
    @Override
    public void run ()
    {
     // Replaces the loading dialog with the filled track info dialog, starting at scroll offset 0.
     removeDialog (DIALOG_LOADING);

     setTrackInfo (audioItem, metadata);
     trackInfoScrollY = 0;
     showingTrackInfo = true;
     showDialog (DIALOG_TRACK_INFO);

     // The analytics detail records whether the URI differs from lastInvalidPage.
     if (isNewPage (audioItem.uri))
     {
      Analytics.logDetail ("Audio", "Show Track Info",
        "Valid 7.html");
      return;
     }

     Analytics.logDetail ("Audio", "Show Track Info",
       "Invalid 7.html");
    }
   });
  }
 }

 private void setTrackInfo (AudioItem audioItem, StreamMetadata metadata)
 {
  // With real metadata, the title gets the song title appended after a blank line, for example "A"
  // and "B" give "A", two line separators and "B", and a status block is built from the online
  // flag, listener counts and bitrate; otherwise only the item title is shown.
  if ((metadata != null) && (metadata != StreamMetadata.empty ()))
  {
   String newline = System.getProperty ("line.separator");

   if (metadata.getSongTitle ().length () > 0)
    trackInfoTitle = audioItem.title + newline + newline +
     metadata.getSongTitle ();
   else
    trackInfoTitle = audioItem.title;

   trackInfoShoutcast = getString (metadata.status != 0 ?
    R.string.metadata_status_online :
    R.string.metadata_status_offline) + newline +

    getString (R.string.metadata_current_listeners,
     Integer.valueOf (metadata.currentListeners), Integer.valueOf (metadata.uniqueListeners)) + newline +

    getString (R.string.metadata_peak_listeners,
     Integer.valueOf (metadata.peakListeners)) + newline +

    getString (R.string.metadata_max_listeners,
     Integer.valueOf (metadata.maxListeners)) + newline +

    getString (R.string.metadata_bitrate,
     Integer.valueOf (metadata.bitrate));
  }
  else
  {
   trackInfoTitle = audioItem.title;
   trackInfoShoutcast = "";
  }

  // Artist, album and year are always blanked, so onPrepareDialog hides those rows.
  trackInfoArtist = "";
  trackInfoAlbum = "";
  trackInfoYear = "";

  trackInfoDescription = audioItem.description;
 }

 /**
  * True when the URL is non-null and differs from lastInvalidPage; a null URL gives false.
  */
 private boolean isNewPage(String url)
 {
  boolean rv = false;

  if (url != null)
  {
   if (!url.equals(lastInvalidPage))
   {
    rv = true;
   }
  }

  return (rv);
 }

 /**
  * Activity caches each created dialog until removeDialog, so onCreateDialog runs once per id
  * while onPrepareDialog runs on every showDialog.
  */
 @Override
 protected Dialog onCreateDialog (int id)
 {
  Dialog dialog;
  LayoutInflater factory;

  switch (id)
  {
   case (DIALOG_TRACK_INFO):
   {
    factory = LayoutInflater.from (this);
    trackInfoView = factory.inflate (R.layout.audio_track_info, null);

    dialog = new AlertDialog.Builder (this)
      .setTitle(R.string.track_info_dialog_title)
      .setView(trackInfoView)
      .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener ()
      {
       @Override
       public void onClick (DialogInterface dialog, int whichButton)
       {
        // Closing the dialog by button or by cancelling clears the flag so the next recreation
        // does not reopen it.
        showingTrackInfo = false;
       }
      })
      .setOnCancelListener(new DialogInterface.OnCancelListener ()
      {
       @Override
       public void onCancel (DialogInterface dialog)
       {
        showingTrackInfo = false;
       }
      })
      .create();
    break;
   }
   case (DIALOG_LOADING):
    ProgressDialog loadingDialog =
      new ProgressDialog (this);
    dialog = loadingDialog;
    loadingDialog.setMessage (getString (R.string.getting_track_info));
    loadingDialog.setIndeterminate (true);
    loadingDialog.setOnCancelListener (new DialogInterface.OnCancelListener ()
    {
     @Override
     public void onCancel (DialogInterface dialogInterface)
     {
      // Cancelling the spinner cancels a running lookup and forgets its track, so a late result
      // does not open the info dialog.
      if (trackInfoTask != null)
      {
       trackInfoTask.cancel (true);
       trackInfoTask = null;
       trackInfoItem = null;
       removeDialog (DIALOG_LOADING);
      }
     }
    });
    break;
   default:
    dialog = super.onCreateDialog (id);
    break;
  }
  return dialog;
 }

 @Override
 protected void onPrepareDialog (int id, Dialog dialog)
 {
  super.onPrepareDialog (id, dialog);
  TextView view;
  View heading, line, item;

  switch (id)
  {
   case (DIALOG_TRACK_INFO):
   {
    // Each of the artist, album, year, status and description rows is shown with its text when
    // non-empty and otherwise hidden together with its heading and divider line.
    if ((showingTrackInfo) && (trackInfoView != null))
    {
     view = (TextView) trackInfoView.findViewById (R.id.title_text);
     if (view != null)
     {
      if ((trackInfoTitle != null) && (trackInfoTitle.length () > 0))
      {
       view.setText (trackInfoTitle);
      }
      else
      {
       view.setText (getString (R.string.track_has_no_title));
      }
     }

     heading = trackInfoView.findViewById (R.id.artist_heading);
     line = trackInfoView.findViewById (R.id.artist_line);
     item = trackInfoView.findViewById (R.id.artist_text);
     if ((trackInfoArtist != null) &&
             (trackInfoArtist.length () > 0))
     {
      if (heading != null) heading.setVisibility (View.VISIBLE);
      if (line != null) line.setVisibility (View.VISIBLE);
      if (item != null)
      {
       view = (TextView) item;
       view.setText (trackInfoArtist);
       view.setVisibility (View.VISIBLE);
      }
     }
     else
     {
      if (heading != null) heading.setVisibility (View.GONE);
      if (line != null) line.setVisibility (View.GONE);
      if (item != null) item.setVisibility (View.GONE);
     }

     heading = trackInfoView.findViewById (R.id.album_heading);
     line = trackInfoView.findViewById (R.id.album_line);
     item = trackInfoView.findViewById (R.id.album_text);
     if ((trackInfoAlbum != null) &&
             (trackInfoAlbum.length () > 0))
     {
      if (heading != null) heading.setVisibility (View.VISIBLE);
      if (line != null) line.setVisibility (View.VISIBLE);
      if (item != null)
      {
       view = (TextView) item;
       view.setText (trackInfoAlbum);
       view.setVisibility (View.VISIBLE);
      }
     }
     else
     {
      if (heading != null) heading.setVisibility (View.GONE);
      if (line != null) line.setVisibility (View.GONE);
      if (item != null) item.setVisibility (View.GONE);
     }

     heading = trackInfoView.findViewById (R.id.year_heading);
     line = trackInfoView.findViewById (R.id.year_line);
     item = trackInfoView.findViewById (R.id.year_text);
     if ((trackInfoYear != null) &&
             (trackInfoYear.length () > 0))
     {
      if (heading != null) heading.setVisibility (View.VISIBLE);
      if (line != null) line.setVisibility (View.VISIBLE);
      if (item != null)
      {
       view = (TextView) item;
       view.setText (trackInfoYear);
       view.setVisibility (View.VISIBLE);
      }
     }
     else
     {
      if (heading != null) heading.setVisibility (View.GONE);
      if (line != null) line.setVisibility (View.GONE);
      if (item != null) item.setVisibility (View.GONE);
     }

     heading = trackInfoView.findViewById (R.id.shoutcast_heading);
     line = trackInfoView.findViewById (R.id.shoutcast_line);
     item = trackInfoView.findViewById (R.id.shoutcast_text);
     if ((trackInfoShoutcast  != null) &&
             (trackInfoShoutcast.length () > 0))
     {
      if (heading != null) heading.setVisibility (View.VISIBLE);
      if (line != null) line.setVisibility (View.VISIBLE);
      if (item != null)
      {
       view = (TextView) item;
       view.setText (trackInfoShoutcast);
       view.setVisibility (View.VISIBLE);
      }
     }
     else
     {
      if (heading != null) heading.setVisibility (View.GONE);
      if (line != null) line.setVisibility (View.GONE);
      if (item != null) item.setVisibility (View.GONE);
     }

     heading = trackInfoView.findViewById (R.id.description_heading);
     line = trackInfoView.findViewById (R.id.description_line);
     item = trackInfoView.findViewById (R.id.description_text);
     if ((trackInfoDescription != null) &&
             (trackInfoDescription.length () > 0))
     {
      if (heading != null) heading.setVisibility (View.VISIBLE);
      if (line != null) line.setVisibility (View.VISIBLE);
      if (item != null)
      {
       view = (TextView) item;
       view.setText (trackInfoDescription);
       view.setVisibility (View.VISIBLE);

       final ScrollView scrollView = (ScrollView)
              trackInfoView.findViewById (R.id.scrollview);
       if (scrollView != null)
       {
        // Posted so the scroll is applied after the dialog has been laid out with its new text.
        scrollView.post (new Runnable ()
        {
         @Override
         public void run ()
         {
          scrollView.scrollTo (0, trackInfoScrollY);
         }
        });
       }
      }
     }
     else
     {
      if (heading != null) heading.setVisibility (View.GONE);
      if (line != null) line.setVisibility (View.GONE);
      if (item != null) item.setVisibility (View.GONE);
     }
    }

    break;
   }
   case (DIALOG_LOADING):
   {
    // Picks how to fetch info: a live stream with a URI unlike lastInvalidPage uses MediaLoader,
    // other live streams show at once with empty metadata, bundled assets use AssetTrackInfoTask,
    // and everything else uses RemoteMetadataTask.
    final AudioItem audioItem = trackInfoItem;
    if (audioItem != null)
    {
     if (audioItem.type.isLiveStream ())
     {
      if (isNewPage (audioItem.uri))
      {
       trackInfoItem = audioItem;

       MediaLoader shoutcastTask = new MediaLoader (
        new Audio39405ResultListener (this, audioItem));
       trackInfoTask = shoutcastTask;
       shoutcastTask.execute (new String [] {audioItem.uri});
       break;
      }

      showTrackInfo (audioItem, StreamMetadata.empty ());
      break;
     }

     trackInfoItem = audioItem;
     MetadataCallback listener = new Audio39405MetadataCallback (this, audioItem);

     if (audioItem.isAsset ())
     {
      AssetTrackInfoTask task = new AssetTrackInfoTask (listener);
      trackInfoTask = task;

      try
      {
       String subPath = audioItem.uri;
       String folder = (playlist != null) ? playlist.folder : null;
       // A playlist folder prefixes the asset path, for example folder "f" and URI "a.mp3" give
       // "f/a.mp3"; a null or empty folder uses the URI alone.
       if ((folder != null) && !"".equals (folder))
       {
        subPath = folder + "/" + audioItem.uri;
       }

       task.execute (new AssetFileDescriptor [] {getAssets ().openFd (subPath)});
      }
      catch (IOException e)
      {
       // The asset could not be opened, so the lookup is abandoned and an error is shown through
       // the handler.
       e.printStackTrace ();

       trackInfoTask = null;
       trackInfoItem = null;
       if (handler != null)
       {
        handler.post (new Audio39405ErrorRunnable (this, audioItem));
       }
      }
      break;
     }

     RemoteMetadataTask remoteTask = new RemoteMetadataTask (listener);
     trackInfoTask = remoteTask;
     remoteTask.execute (new String [] {audioItem.uri});
    }
    else
    {
     // Reached when no track was recorded, as when the dialog is prepared again with trackInfoItem
     // already cleared.
     if (handler != null)
     {
      handler.post (new Audio39405ToastRunnable (this));
     }
     Analytics.logDetail ("Audio", "Show Track Info", "Error (AudioItem null)");
    }

    break;
   }
   default:
   {
    break;
   }
  }
 }

 @Override
 protected void onActivityResult (int requestCode, int resultCode, Intent data)
 {
  switch (requestCode)
  {
   case WRITE_SETTINGS_CODE:
    // Only with write access now granted and a complete pending request is the flow retried, which
    // may still ask for storage permission; otherwise the request is dropped.
    if (canWriteSettings ())
    {
     if ((pendingMediaType != -1) && (pendingTrackPosition != -1))
     {
      setRingtoneWithPermission (pendingMediaType, pendingTrackPosition);
     }
    }
    else
    {
     pendingMediaType = -1;
     pendingTrackPosition = -1;
    }

    break;
   default:
    break;
  }

  super.onActivityResult (requestCode, resultCode, data);
 }

 private boolean hasTelephony()
 {
  TelephonyManager manager = (TelephonyManager) getSystemService
    (Context.TELEPHONY_SERVICE);
  // A missing TelephonyManager counts as telephony present; only PHONE_TYPE_NONE means no
  // telephony.
  return (manager == null) || (manager.getPhoneType () != TelephonyManager.PHONE_TYPE_NONE);
 }

 /**
  * Checks in order that external storage is mounted, a playlist and a valid item exist, the item
  * is not a live stream, and a ringtone request has telephony, then hands the item, folder and
  * type to SetRingtoneService.
  */
 private void setTrackAs (int position, int mediaType)
 {
  if (!Environment.MEDIA_MOUNTED.equals (Environment.getExternalStorageState ()))
  {
   Toast.makeText (this, getString (R.string.unable_to_set_no_external_storage,
    getTypeName (mediaType)), Toast.LENGTH_LONG).show ();
   return;
  }

  if (playlist == null)
  {
   Toast.makeText (this, R.string.error_no_playlist, Toast.LENGTH_LONG).show ();
   return;
  }

  AudioItem item = playlist.isValidIndex (position) ? playlist.getItem (position) : null;
  if (item == null)
  {
   Toast.makeText (this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show ();
   return;
  }

  if (item.type.isLiveStream ())
  {
   String message = getString (R.string.unable_to_set_live_stream, getTypeName (mediaType));
   Toast.makeText (this, message, Toast.LENGTH_LONG).show ();
   return;
  }

  if (!hasTelephony ())
  {
   if (mediaType == RingtoneManager.TYPE_RINGTONE)
   {
    Toast.makeText (this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show ();
    return;
   }
  }

  Intent intent = new Intent (this, SetRingtoneService.class);
  intent.putExtra ("com.dalvitix.dev10.englishaudiobiblecev.SetRingtoneService.AUDIO_ITEM", item);
  intent.putExtra ("com.dalvitix.dev10.englishaudiobiblecev.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
  intent.putExtra ("com.dalvitix.dev10.englishaudiobiblecev.SetRingtoneService.RINGTONE_TYPE", mediaType);
  startService (intent);
 }

 private String getTypeName (int mediaType)
 {
  switch (mediaType)
  {
   case RingtoneManager.TYPE_RINGTONE:
    return getString (R.string.ringtone);
   case RingtoneManager.TYPE_NOTIFICATION:
    return getString (R.string.notification_sound);
   case RingtoneManager.TYPE_ALARM:
    return getString (R.string.alarm_sound);
   default:
    break;
  }

  // Only the three RingtoneManager types handled above are accepted; any other value throws.
  throw new IllegalArgumentException ("Invalid type: " + mediaType);
 }

 private String buildShareText (AudioItem item)
 {
  String info = "";

  if (item != null)
  {
   String title = item.title;
   if ((title != null) && (title.length () > 0))
   {
    String artist = item.artist;
    String album = item.album;
    String year = item.year;

    boolean hasArtist = ((artist != null) && (artist.length () > 0));
    boolean hasAlbum = ((album != null) && (album.length () > 0));
    boolean hasYear = ((year != null) && (year.length () > 0));

    // Details go in parentheses in artist, album, year order, joined by ", ", for example title
    // "T" with only album "B" and year "Y" gives "T (B, Y)".
    if (hasArtist || hasAlbum || hasYear)
    {
     info = title;
     info += " (";

     if (hasArtist)
     {
      info += artist;
      if (hasAlbum)
      {
       info += ", ";
       info += album;
      }
      if (hasYear)
      {
       info += ", ";
       info += year;
      }
     }
     else if (hasAlbum)
     {
      info += album;
      if (hasYear)
      {
       info += ", ";
       info += year;
      }
     }
     else if (hasYear)
     {
      info += year;
     }

     info += ")";
    }
    else
    {
     info = title;
    }

    // A shareable URI is appended after a space.
    if (item.hasShareableUri ())
    {
     if (info.length () > 0)
     {
      info += " ";
     }

     info += item.uri;
    }
   }
   else
   {
    // Without a title the URI alone is used, and with neither the result is the listening_to text
    // around an empty string.
    String track = item.uri;
    if ((track != null) && (track.length () > 0))
    {
     info = item.uri;
    }
   }
  }
  return getString (R.string.listening_to, info);
 }

 @Override
 public void onClick (View view)
 {
  if (view == null)
  {
   return;
  }

  int id = view.getId ();
  if (id == R.id.play)
  {
   if (audioService != null)
   {
    audioService.setPlaylist (playlist);
    audioService.retryCount = 0;

    final Intent intent = new Intent (audioService.getPlayAction (), null, this, audioService.getClass ());
    // Plays the playlist's current index, or 0 when there is no playlist.
    intent.putExtra ("com.dalvitix.dev10.englishaudiobiblecev.extra.TRACK_INDEX", (playlist != null) ? playlist.getCurrentIndex () : 0);
    intent.putExtra ("com.dalvitix.dev10.englishaudiobiblecev.extra.PLAYER_TYPE", 0);
    startService (intent);

    getEventPrefix ();
    getString (R.string.Audio39405_activity_title);
    Analytics.logEvent ("Audio", "Play", "Audio39405");
   }
  }
  else if (id == R.id.pause)
  {
   if (audioService != null)
   {
    final Intent intent = new Intent (audioService.getPauseAction (), null, this, audioService.getClass ());
    startService (intent);
   }
  }
  else if (id == R.id.stop)
  {
   if (audioService != null)
   {
    final Intent intent = new Intent (audioService.getStopAction (), null, this, audioService.getClass ());
    startService (intent);
   }
  }
  else if (id == R.id.prev)
  {
   // While the service plays this playlist, previous and next go to the service; otherwise only
   // the activity's playlist cursor moves and rows are redrawn, without starting playback.
   if (isPlayingPlaylist ())
   {
    final Intent intent = new Intent (audioService.getPreviousAction (), null, this, audioService.getClass ());
    startService (intent);
   }
   else
   {
    if (playlist != null)
    {
     playlist.previous ();

     RecyclerView.Adapter adapter = recyclerView.getAdapter ();
     if (adapter != null)
     {
      adapter.notifyDataSetChanged ();
     }
    }
    else
    {
     Toast.makeText (this, R.string.error_no_playlist, Toast.LENGTH_LONG).show ();
    }
   }
  }
  else if (id == R.id.next)
  {
   if (isPlayingPlaylist ())
   {
    final Intent intent = new Intent (audioService.getNextAction (), null, this, audioService.getClass ());
    startService (intent);
   }
   else
   {
    if (playlist != null)
    {
     playlist.next (Playlist.AdvanceReason.MANUAL);

     RecyclerView.Adapter adapter = recyclerView.getAdapter ();
     if (adapter != null)
     {
      adapter.notifyDataSetChanged ();
     }
    }
    else
    {
     Toast.makeText (this, R.string.error_no_playlist, Toast.LENGTH_LONG).show ();
    }
   }
  }
  else if (id == R.id.indicator_shuffle)
  {
   // The shuffle indicator toggles SEQUENTIAL and SHUFFLE, and the repeat indicator cycles OFF to
   // ONE_TRACK to ALL_TRACKS and back to OFF, each change showing a toast.
   if (getShuffleMode () ==
    Playlist.ShuffleMode.SEQUENTIAL)
   {
    setShuffleMode (Playlist.ShuffleMode.SHUFFLE, getString (R.string.audio_shuffle_is_on));
   }
   else
   {
    setShuffleMode (Playlist.ShuffleMode.SEQUENTIAL, getString (R.string.audio_shuffle_is_off));
   }
  }
  else if (id == R.id.indicator_repeat)
  {
   Playlist.RepeatMode mode = getRepeatMode ();
   switch (mode)
   {
    case OFF:
     setRepeatMode (Playlist.RepeatMode.ONE_TRACK, getString (R.string.repeating_current_song));
     break;
    case ONE_TRACK:
     setRepeatMode (Playlist.RepeatMode.ALL_TRACKS, getString (R.string.repeating_all_songs));
     break;
    case ALL_TRACKS:
     setRepeatMode (Playlist.RepeatMode.OFF, getString (R.string.repeat_is_off));
     break;
    default:
     break;
   }
  }
 }

 @Override
 public boolean onCreateOptionsMenu (Menu menu)
 {
  MenuInflater menuInflater = getMenuInflater ();
  menuInflater.inflate (R.menu.audio_list_options_menu, menu);

  // Keeps share as a toolbar action with its icon when enabled, or removes it.
  if (shareEnabled)
  {
   MenuItem shareItem = menu.findItem (R.id.share);
   if (shareItem != null)
   {
    shareItem.setShowAsAction (MenuItem.SHOW_AS_ACTION_ALWAYS);

    if (shareItem != null)
    {
     shareItem.setShowAsAction (MenuItem.SHOW_AS_ACTION_ALWAYS);
     shareItem.setIcon (R.drawable.ic_share_black_24dp);
    }
   }
  }
  else
  {
   menu.removeItem (R.id.share);
  }

  // Keeps the refresh item only for manager-backed playlists, replaying an animation requested
  // before the menu existed.
  if (needRefreshAction)
  {
   refreshMenuItem = menu.findItem (R.id.refresh);
   if (startProgressWhenReady)
    startRefreshAnimation ();
  }
  else
  {
   refreshMenuItem = null;
   menu.removeItem (R.id.refresh);
  }

  return super.createOptionsMenu (menuInflater, menu);
 }

 /**
  * Checks the submenu entries that match the current shuffle and repeat modes each time the menu
  * opens.
  */
 @Override
 public boolean onPrepareOptionsMenu (Menu menu)
 {
  MenuItem item;

  SubMenu shuffleSubMenu;
  item = menu.findItem (R.id.shuffle_mode);
  if (item != null)
  {
   shuffleSubMenu = item.getSubMenu ();
   if (shuffleSubMenu != null)
   {
    boolean shuffleOn = getShuffleMode () ==
            Playlist.ShuffleMode.SEQUENTIAL ?
            false : true;

    item = shuffleSubMenu.findItem (shuffleOn ?
            R.id.shuffle_mode_on : R.id.shuffle_mode_off);
    if (item != null)
     item.setChecked (true);
   }
  }

  SubMenu repeatSubMenu;
  item = menu.findItem (R.id.repeat_mode);
  if (item != null)
  {
   repeatSubMenu = item.getSubMenu ();
   if (repeatSubMenu != null)
   {
    Playlist.RepeatMode mode = getRepeatMode ();
    int id = R.id.repeat_mode_off;
    switch (mode)
    {
     case ONE_TRACK:
      id = R.id.repeat_mode_single;
      break;
     case ALL_TRACKS:
      id = R.id.repeat_mode_all;
      break;
     default:
      break;
    }

    item = repeatSubMenu.findItem (id);
    if (item != null)
     item.setChecked (true);
   }
  }

  return super.onPrepareOptionsMenu (menu);
 }

 @Override
 public boolean onOptionsItemSelected (MenuItem item)
 {
  boolean handled;

  handled = false;

  switch (item.getItemId ())
  {
   case R.id.goto_current_track:
   {
    // Scrolls to the service's current track only while it plays this playlist and has one.
    if (isPlayingPlaylist () && audioService.getPlaylist ().getCurrentIndex () != -1)
    {
     layoutManager.scrollToPosition (audioService.getPlaylist ().getCurrentIndex ());
    }
    else
    {
     Toast.makeText (this, R.string.no_current_track, Toast.LENGTH_LONG).show ();
    }
    handled = true;
    break;
   }
   case R.id.refresh:
   {
    // The scroll position is saved first so the rebuilt list can return to it.
    savePosition ();
    expandPlaylist ();

    getEventPrefix ();
    getString (R.string.Audio39405_activity_title);
    Analytics.logEvent ("Audio", "Refresh", "Audio39405");

    Analytics.logDetail ("Audio", "Refresh", null);

    handled = true;
    break;
   }
   case R.id.repeat_mode_all:
   {
    if (playlist != null)
    {
     setRepeatMode (Playlist.RepeatMode.ALL_TRACKS, null);

     handled = true;
    }

    break;
   }
   case R.id.repeat_mode_off:
   {
    if (playlist != null)
    {
     setRepeatMode (Playlist.RepeatMode.OFF, null);

     handled = true;
    }

    break;
   }
   case R.id.repeat_mode_single:
   {
    if (playlist != null)
    {
     setRepeatMode (Playlist.RepeatMode.ONE_TRACK, null);

     handled = true;
    }
    break;
   }
   case R.id.share:
   {
    String message = "";

    // Prefers the service's now-playing text, unless it is the placeholder, followed by a
    // shareable URI, then the current playlist item, then the fallback label.
    if ((audioService != null) && audioService.hasTrack ())
    {
     String title = audioService.getNowPlayingText ();
     if ((title != null) && (title.length () > 0)
       && !title.equals (getString (R.string.no_track)))
     {
      message = getString (R.string.listening_to, title);
     }

     AudioItem item1 = audioService.getCurrentItem ();
     if ((item1 != null) && item1.hasShareableUri ())
     {
      if (message.length () > 0)
      {
       message = message + " ";
      }

      message = message + item1.uri;
     }
    }
    else if ((playlist != null) && (playlist.getCurrentIndex () != -1))
    {
     message = buildShareText (playlist.getCurrentItem ());
    }

    if (message.length () == 0)
    {
     message = getString (R.string.listening_to,
       PlaybackLabels.getLabel (this, selectedTrackIndex));
    }

    Intent intent = new Intent (Intent.ACTION_SEND);
    intent.setType ("text/plain");
    intent.putExtra (Intent.EXTRA_TEXT, message);

    startActivity (intent);

    handled = true;
    break;
   }
   case R.id.shuffle_mode_off:
   {
    // The shuffle items leave handled false, so the superclass also receives them.
    setShuffleMode (Playlist.ShuffleMode.SEQUENTIAL, null);

    break;
   }
   case R.id.shuffle_mode_on:
   {
    setShuffleMode (Playlist.ShuffleMode.SHUFFLE, null);

    break;
   }
   case R.id.stop:
   {
    if (audioService != null)
    {
     final Intent intent =
       new Intent (audioService.getStopAction (), null, this, audioService.getClass ());
     startService (intent);
    }

    handled = true;
    break;
   }
   default:
    break;
  }

  if (!handled)
  {
   handled = super.onOptionsItemSelected (item);
  }

  return handled;
 }

 private void startRefreshAnimation ()
 {
  // Expands the refresh action view when the menu exists, or records the request for
  // onCreateOptionsMenu.
  if (refreshMenuItem != null)
  {
   MenuItemCompat.expandActionView (refreshMenuItem);
   startProgressWhenReady = false;
  }
  else
  {
   startProgressWhenReady = true;
  }
 }

 private void stopRefreshAnimation ()
 {
  if (refreshMenuItem != null)
  {
   MenuItemCompat.collapseActionView (refreshMenuItem);
  }

  // Also drops any request still waiting for the menu.
  startProgressWhenReady = false;
 }

 private void updatePlaybackUi ()
 {
  // Looked up on every call because onStop drops the cached reference.
  seekBar = (SeekBar) findViewById (R.id.seekbar);
  if (seekBar != null)
  {
   // Without a service playing this playlist, every control returns to idle with the "no track"
   // title and rows are redrawn.
   if ((audioService == null) ||
     (!isPlayingPlaylist ()))
   {
    seekBar.setEnabled (false);
    seekBar.setProgress (0);
    setPlayPauseVisible (false);
    setCurrentTime ("0:00");
    setTotalTime ("0:00");
    setTrackTitle (getString (R.string.no_track));
    stopBlinking ();

    RecyclerView.Adapter adapter = recyclerView.getAdapter ();
    if (adapter != null)
    {
     adapter.notifyDataSetChanged ();
    }
   }
   else
   {
    seekBar.setEnabled (true);

    // The seek bar's range is the track duration, and its progress and labels follow the service
    // position, showing 0:00 when a value is -1.
    if (audioService.hasTrack ())
    {
     seekBar.setMax (audioService.getDuration ());

     // The title is replaced only when the title view is not yet cached or the current text is
     // missing or the placeholder, so a title already shown stays.
     if (titleView == null ||
       (statusText == null || statusText.equals (getString (R.string.no_track))))
     {
      setTrackTitle (audioService.getNowPlayingText ());
     }

     int currentPosition = audioService.getCurrentPosition ();
     if (currentPosition != -1)
     {
      seekBar.setProgress (currentPosition);
      setCurrentTime (TimeFormatter.format (currentPosition));
     }
     else
     {
      seekBar.setProgress (0);
      setCurrentTime ("0:00");
     }

     int totalTime = audioService.getDuration ();
     if (totalTime != -1)
     {
      setTotalTime (TimeFormatter.format (totalTime));
     }
     else
     {
      setTotalTime ("0:00");
     }

     if (audioService.isPlaying ())
     {
      seekBar.postDelayed (progressUpdater, 1000L);
     }
    }
    else
    {
     seekBar.setProgress (0);
    }

    seekBar.setOnSeekBarChangeListener (new SeekBar.OnSeekBarChangeListener ()
    {
     @Override
     public void onProgressChanged (SeekBar seekBar, int progress, boolean fromUser)
     {
      // Only user drags seek, and only while the service plays this playlist; the time label
      // follows the drag in either case.
      if (fromUser)
      {
       if (audioService != null)
       {
        if (isPlayingPlaylist ())
        {
         audioService.seekTo (progress);
        }

        setCurrentTime (TimeFormatter.format (progress));
       }
      }
     }

     @Override
     public void onStartTrackingTouch (SeekBar seekBar)
     {
     }

     @Override
     public void onStopTrackingTouch (SeekBar seekBar)
     {
     }
    });

    setPlayPauseVisible (audioService.isPlaying ());
   }
  }
 }

 /**
  * Asks the manager to load Audio39405_playlist.json, accepting a saved copy no older than maxAge
  * milliseconds; the result arrives as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast.
  */
 private void loadPlaylist (long maxAge)
 {
  Intent intent = new Intent ("com.dalvitix.dev10.englishaudiobiblecev.Audio39405.PlaylistManager.action.LOAD", null, this, Audio39405_PlaylistManager.class);
  intent.putExtra ("com.dalvitix.dev10.englishaudiobiblecev.PlaylistManager.extra.FILENAME", "Audio39405_playlist.json");
  intent.putExtra ("com.dalvitix.dev10.englishaudiobiblecev.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
  startService (intent);
 }

 private void savePlaylist ()
 {
  Intent intent = new Intent("com.dalvitix.dev10.englishaudiobiblecev.Audio39405.PlaylistManager.action.SAVE", null, this, Audio39405_PlaylistManager.class);
  intent.putExtra ("com.dalvitix.dev10.englishaudiobiblecev.PlaylistManager.extra.FILENAME", "Audio39405_playlist.json");
  // The manager takes the playlist from this static slot, so it must be set before the service
  // starts.
  Audio39405_PlaylistManager.setLoadedPlaylist (playlist);
  startService (intent);
 }

 private void setPlayPauseVisible (boolean isPlaying)
 {
  // The pause button shows only while playing and the service holds this playlist; otherwise the
  // play button shows, so exactly one of the two is visible when both exist.
  boolean show = (isPlaying && isPlayingPlaylist ());

  if (playButton == null)
  {
   playButton = (ImageButton) findViewById (R.id.play);
  }
  if (playButton != null)
  {
   if (show)
   {
    playButton.setVisibility (View.GONE);
   }
   else
   {
    playButton.setVisibility (View.VISIBLE);
   }
  }

  if (pauseButton == null)
  {
   pauseButton = (ImageButton) findViewById (R.id.pause);
  }
  if (pauseButton != null)
  {
   if (show)
   {
    pauseButton.setVisibility (View.VISIBLE);
   }
   else
   {
    pauseButton.setVisibility (View.GONE);
   }
  }
 }

 /**
  * SHUFFLE keeps the current drawable and only tints it active, while other modes reset the
  * drawable and tint it inactive.
  */
 private void updateShuffleIcon (Playlist.ShuffleMode mode)
 {
  ImageButton imageView;

  imageView = (ImageButton) findViewById (R.id.indicator_shuffle);
  if (imageView != null)
  {
   switch (mode)
   {
    case SEQUENTIAL:
    {
     imageView.setImageDrawable (getResources ().getDrawable (R.drawable.ic_shuffle_black_24dp));
     imageView.setColorFilter(inactiveColor,
       PorterDuff.Mode.SRC_IN);
     break;
    }
    case SHUFFLE:
    {
     imageView.setColorFilter(activeColor,
       PorterDuff.Mode.SRC_IN);
     break;
    }
    default:
    {
     imageView.setImageDrawable (getResources ().getDrawable (R.drawable.ic_shuffle_black_24dp));
     imageView.setColorFilter(inactiveColor,
       PorterDuff.Mode.SRC_IN);
     break;
    }
   }
  }
 }

 /**
  * ONE_TRACK swaps in the repeat-one drawable; ONE_TRACK and ALL_TRACKS end up tinted activeColor
  * and OFF inactiveColor.
  */
 private void updateRepeatIcon (Playlist.RepeatMode mode)
 {
  ImageView imageView;

  imageView = (ImageView) findViewById (R.id.indicator_repeat);
  if (imageView != null)
  {
   switch (mode)
   {
    case OFF:
    {
     imageView.setImageDrawable (getResources ().getDrawable (R.drawable.ic_repeat_black_24dp));
     imageView.setColorFilter (inactiveColor,
       PorterDuff.Mode.SRC_IN);
     break;
    }
    case ONE_TRACK:
    {
     imageView.setImageDrawable (getResources ().getDrawable (R.drawable.ic_repeat_one_black_24dp));
     imageView.setColorFilter(activeColor,
       PorterDuff.Mode.SRC_IN);
     break;
    }
    case ALL_TRACKS:
    {
     imageView.setImageDrawable (getResources ().getDrawable (R.drawable.ic_repeat_black_24dp));
     imageView.setColorFilter (ThemeUtils.getAttributeColor (this, R.attr.colorPrimary));
     imageView.setColorFilter(activeColor,
       PorterDuff.Mode.SRC_IN);
     break;
    }
    default:
    {
     imageView.setImageDrawable (getResources ().getDrawable (R.drawable.ic_repeat_black_24dp));
     imageView.setColorFilter (inactiveColor,
       PorterDuff.Mode.SRC_IN);
     break;
    }
   }
  }
 }

 /**
  * Null or empty messages show nothing.
  */
 private void showToast (String message)
 {
  if (message == null)
  {
   return;
  }
  else if (message.length () == 0)
  {
   return;
  }

  if (statusToast == null)
  {
   statusToast = Toast.makeText (this, "",
    Toast.LENGTH_SHORT);
  }

  if (statusToast != null)
  {
   statusToast.setText (message);
   statusToast.show ();
  }
 }

 private void setTotalTime (String totalTime)
 {
  // Looked up once and then reused until the activity goes away.
  if (totalTimeView == null)
  {
   totalTimeView = (TextView) findViewById (R.id.time_total);
  }

  if (totalTimeView != null)
  {
   totalTimeView.setText (totalTime);
  }
 }

 private void setCurrentTime (String currentTime)
 {
  if (currentTimeView == null)
  {
   currentTimeView = (TextView) findViewById (R.id.time_current);
  }

  if (currentTimeView != null)
  {
   currentTimeView.setText (currentTime);
  }
 }

 private void setTrackTitle (String title)
 {
  // Recorded even when no title view exists, so the text still reaches the saved instance state.
  statusText = title;

  if (titleView == null)
  {
   titleView = (TextView) findViewById (R.id.track_title);
  }

  if (titleView != null)
  {
   titleView.setText (title);
  }
 }

 private void stopBlinking ()
 {
  if (blinkTimer != null)
  {
   // Stops only once the time label is known, forcing it visible in case a tick had just hidden
   // it.
   if (currentTimeView != null)
   {
    blinkTimer.stop ();
    currentTimeView.setVisibility (View.VISIBLE);
   }
  }
 }}

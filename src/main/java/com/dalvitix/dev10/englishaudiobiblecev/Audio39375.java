/*
 * Activity screen that lists one playlist of audio tracks and drives playback through a bound
 * AudioService, with a control bar for play, pause, previous, next, shuffle, repeat and seeking.
 * The playlist is either built directly from resource arrays or, when expandable, loaded and
 * expanded by Audio39375_PlaylistManager. That manager reports back through local broadcasts
 * handled by PlaylistManagerReceiver, and the playlist object itself passes through the manager's
 * static current-playlist slot. Service state and position arrive through AudioServiceReceiver and
 * a one-second progress loop, and both are ignored unless this screen's playlist is the one the
 * service holds. Binding and receiver registration happen in onStart and are undone in onStop.
 * Context menu entries lead to the track info dialogs, to ringtone setting through a permission
 * chain, to sharing, and to cache service actions.
 */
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

import com.dalvitix.dev10.englishaudiobiblecev.AudioService.PlaybackState;
import com.dalvitix.dev10.englishaudiobiblecev.CacheItem.CacheState;
import com.dalvitix.dev10.englishaudiobiblecev.Playlist.AdvanceReason;
import com.dalvitix.dev10.englishaudiobiblecev.Playlist.RepeatMode;
import com.dalvitix.dev10.englishaudiobiblecev.Playlist.ShuffleMode;

import java.io.File;
import java.io.IOException;

public class Audio39375 extends AndromoActivity 
		implements View.OnClickListener, PlaylistAdapter.ContextMenuCreator, PlaylistAdapter.ItemClickListener {

  private static boolean sFirstLaunch = true;
  
	/**
	 * Shared by every instance of this screen; isHelperEnabled asks it with the key "none".
	 */
	private static ActivityHelper activityHelper = new ActivityHelper();

	/**
	 * Filled from the binder in onServiceConnected and nulled in onDestroy. It stays null until
	 * the first bind completes, so nearly every use checks it first.
	 */
	private AudioService audioService;
	/**
	 * True from onServiceConnected until onServiceDisconnected or the unbind in onStop.
	 */
	private boolean serviceBound = false;
	/**
	 * Set whenever bindService is called, and cleared only in onStop after unbinding.
	 */
	private boolean bindRequested = false;
	
	/**
	 * Used directly when connected; otherwise cache actions are sent as started-service intents to
	 * AudioCacheService, so both paths must stay in step.
	 */
	private AudioCacheService audioCacheService;
	private boolean cacheServiceBound;
	
	/**
	 * Background reconciliation of cache states; onStop cancels it and drops the reference.
	 */
	private CacheSyncTask cacheSyncTask; 
	
	/**
	 * Each receiver field also acts as a registered flag: onStart registers only while it is null,
	 * and onStop unregisters it and sets it back to null, so a receiver is never registered twice.
	 */
	private AudioServiceReceiver audioServiceReceiver;
	
	private SetRingtoneReceiver ringtoneReceiver;
	/**
	 * These feature switches decide which context menu entries onCreateItemContextMenu adds and
	 * which actions onContextItemSelected carries out. Nothing in this class assigns them after
	 * their initializers.
	 */
	private boolean ringtoneEnabled = false;
	private boolean notificationSoundEnabled = false;
	private boolean alarmSoundEnabled = false;
	private boolean shareEnabled = true;
	private boolean showShareAction = true;

	private PlaylistManagerReceiver playlistManagerReceiver;
	/**
	 * Obtained in onCreate before onStart needs it to register the three receivers.
	 */
	private LocalBroadcastManager localBroadcastManager;
	
	protected RecyclerView recyclerView;
	/**
	 * The playlist shown in the list. It can be replaced by the service's own instance on connect,
	 * or by the manager's loaded or expanded playlist, so its identity changes during the
	 * activity's life.
	 */
	private Playlist currentPlaylist;
	protected LinearLayoutManager layoutManager;
	private boolean retainingInstance;
	
	/**
	 * Last background color given to the controls bar by applyThemeColors(int, int).
	 */
	private int toolbarColor;
	/**
	 * Tint for controls and text that are always active. inactiveColor tints shuffle and repeat
	 * while they are off. Both are recomputed by applyThemeColors(int) from the theme or a given
	 * color.
	 */
	private int activeColor = 0xdfffffff;
	private int inactiveColor = 0xdfffffff;
	
	/**
	 * When true, the options menu keeps its refresh item. It follows playlistExpandable and is
	 * saved across configuration changes.
	 */
	private boolean needRefreshAction;
	private MenuItem refreshMenuItem;
	private boolean refreshPending;
	
  /**
   * Content view of dialog 2, stored so onPrepareDialog and onSaveInstanceState can reach its
   * children. It stays null until dialog 2 is first created.
   */
  private View trackInfoView;
  /**
   * True while dialog 2 is meant to be showing. Its OK button and cancel clear it, and
   * showTrackInfo sets it.
   */
  boolean trackInfoShown;
  /**
   * Whether the track resources need the playlist manager to expand them. Saved in instance state
   * so a restore does not recompute it mid-load.
   */
  private boolean playlistExpandable;
  
  // contents of the track info dialog, kept in the saved instance state
  String trackInfoTitle;
  String trackInfoAlbum;
  String trackInfoArtist;
  String trackInfoYear;
  String trackInfoShoutcast;
  String trackInfoDescription;
  int trackInfoScrollY;
  
  /**
   * Compared with an item's URI by isNewInvalidHtml to decide whether a live stream is fetched
   * again. It is kept across configuration changes under "LastBad7Html".
   */
  volatile String lastInvalidHtml;
  
  /**
   * The metadata fetch started by onPrepareDialog for dialog 3. It is cancelled when that dialog
   * is cancelled or the activity is destroyed, and cleared when results are shown.
   */
  TrackInfoTask trackInfoTask;
  /**
   * The item whose info is being fetched. Non-null means dialog 3 is in progress, and
   * onSaveInstanceState stores it so onCreate can treat the info dialog as showing.
   */
  AudioItem pendingAudioItem;
  
	private boolean autoPlayPending;
	/**
	 * Track index from the launching intent's "AutoPlayTrack" extra, or -1 for none. It is
	 * consumed once, by refreshPlaylistAdapter or onServiceConnected, whichever finds both the
	 * playlist and the service first.
	 */
	private int autoPlayTrack = -1;
	
  /**
   * Used here only as the PlaybackLabels index for the fallback share text.
   */
  int pendingTrackIndex = -1;
  /**
   * Ringtone type (1 ringtone, 2 notification, 3 alarm) and track row waiting on a permission
   * step, or -1 when none. Both are kept so the write-settings and storage steps can resume after
   * leaving the screen.
   */
  private int pendingPermissionType = -1;
	private int pendingPermissionTrack = -1;
  
  /**
   * Reread from PodcastPreferences on every onStart.
   */
  private PlayerType streamType = PlayerType.STREAM;
  
  private Toast toast = null;
  
  private TrackInfoTask trackInfoLoader;
  /**
   * View references are filled on first use by the setter methods. seekBar and trackTitleView are
   * nulled in onStop so they are looked up again on the next start.
   */
  private SeekBar seekBar;
  private TextView currentTimeView;
  private TextView totalTimeView;
  private TextView trackTitleView;
  private ImageButton playButton;
  private ImageButton pauseButton;
  /**
   * Phase of the pause blink; each tick of blinkHelper flips it.
   */
  private boolean titleBlinkState = false;

	private String statusText;
	
	/**
	 * Created while the activity is constructed on the main thread, so anything posted to it runs
	 * on the main thread.
	 */
	private final Handler mainHandler = new Handler();

	/**
	 * Read once in onCreate from the default display; -1 until then.
	 */
	private int displayRotation = -1;

  @Override
	protected final String getActivityType() {
		return "Audio";
	}

	@Override
	protected final boolean isHelperEnabled() {
		return activityHelper
				.isEnabled(this, "none");
	}
	
	@Override
	public final String[] getActivityClasses() {
		// The class names come from the activity_000_classes string array resource.
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected final String getActivityTitle() {
		return getString(R.string.Audio39375_activity_title);
	}
	
  @Override
  protected final void setContentLayout() {
		setContentView(R.layout.audio_main);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Obtained before onStart runs, because all three receivers are registered through it.
		localBroadcastManager = LocalBroadcastManager.getInstance(this);

		setActivityTitle(R.string.Audio39375_activity_title);
		
		// The controls bar comes from a stub. If the stub is missing from the layout, the buttons
		// are still looked up directly below.
		ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
		if (stub != null) {
		  stub.setLayoutResource(R.layout.music_controls);
		  // -1 is View.NO_ID, so the inflated layout keeps the id declared in its own XML.
		  stub.setInflatedId(-1);
		  View layout = stub.inflate();
		  if (layout == null) {
		    stub.setVisibility(View.GONE);
		  }
		}
		
    // The button fields are null on a fresh instance, so the lookup always runs here.
    // setPlayButtonsVisible repeats the same lazy lookup for later calls.
    if (playButton == null) {
      playButton = (ImageButton) findViewById(R.id.play);
    }
    if (playButton != null) {
      playButton.setOnClickListener(this);
    }
    if (pauseButton == null) {
      pauseButton = (ImageButton) findViewById(R.id.pause);
    }
    if (pauseButton != null) {
      pauseButton.setOnClickListener(this);
    }
    
    // Every control is optional in the layout, so each lookup is checked for null before its click
    // listener is attached.
    ImageButton button = (ImageButton) findViewById(R.id.prev);
    if (button != null) {
      button.setOnClickListener(this);
    }
    
    button = (ImageButton) findViewById(R.id.next);
    if (button != null) {
      button.setOnClickListener(this);
    }
    
    button = (ImageButton) findViewById(R.id.indicator_shuffle);
    if (button != null) {
      button.setOnClickListener(this);
    }
    
    button = (ImageButton) findViewById(R.id.indicator_repeat);
    if (button != null) {
      button.setOnClickListener(this);
    }
    
    recyclerView = (RecyclerView) findViewById(R.id.recycler);
    // Fixed size tells the list that adapter changes do not resize the list view itself, so
    // updates avoid a full relayout.
    recyclerView.setHasFixedSize(true);
    layoutManager = new LinearLayoutManager(this);
    recyclerView.setLayoutManager(layoutManager);
 
    // This local shadows the field. The field gets only the saved ShowingTrackInfo value, while
    // the local also turns true when a fetch was pending, and both feed the playlist cache age
    // further down.
    boolean trackInfoShown = false;

	  if (savedInstanceState != null) {
	    trackInfoShown = savedInstanceState.getBoolean("ShowingTrackInfo"); 
	    this.trackInfoShown = trackInfoShown;
	    // The key must match the one written in onSaveInstanceState.
	    lastInvalidHtml = savedInstanceState.getString("LastBad7Html");
	    
	    // A saved pending item means the "getting track info" progress dialog was open, so treat
	    // the info dialog as showing. The local flag then also forces the zero-age playlist load
	    // above.
	    pendingAudioItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
	    if (pendingAudioItem != null) {
	      trackInfoShown = true;
	    }

	    trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
	    trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
	    trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
	    trackInfoYear = savedInstanceState.getString("TrackInfoYear");
	    trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
	    trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
	    trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
	    
	    // Restoring the status text puts the last title or error message back in the title bar
	    // before the service reconnects.
	    statusText = savedInstanceState.getString("StatusText");
	    if (statusText != null) {
	      setTrackTitle(statusText);
	    }
	    
	    refreshPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
	    needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
	    playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
	  }
	  
	  // Auto-play is read only on a fresh launch, not on a restore, so a rotation does not start
	  // the same track again.
	  Intent intent = getIntent();
	  if (intent != null && savedInstanceState == null) {
	    autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
	    intent.getBooleanExtra("fromNotification", false);
	  }

	  // Nothing in onCreate sets autoPlayPending, so only autoPlayTrack can trigger auto-play from
	  // here.
	  autoPlayPending = false;
	  // When the manager is already loading or expanding, its broadcast will deliver the playlist.
	  // No new request is sent; only the flags are restored and the spinner restarted.
	  if (Audio39375_PlaylistManager.isLoadingOrExpanding(this) == false) {
  	  // Expandable playlists arrive later from the manager service. Others are built right here
  	  // from the track resource arrays.
  	  playlistExpandable = Playlist.isExpandable(this, R.array.Audio39375_track_types,
  	      R.array.Audio39375_track_files);
  	  if (playlistExpandable) {
        needRefreshAction = true;
	      // 86400000 ms is 24 hours, so a saved playlist up to one day old is reused. When the
	      // track info dialog is being restored, the limit is 0, which asks the manager to ignore
	      // the saved copy.
	      long timeFrame = (this.trackInfoShown == false && trackInfoShown == false) ? 86400000L : 0L;
	      loadPlaylist(timeFrame);
  	  } else {
        // Uses the same path string as expandPlaylist, with the tracks added from the four
        // resource arrays.
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.path = "Audio39375/playlist_341947_214224_39375";
        Playlist.PlaylistBuilder trackBuilder = builder.addTracks(this, R.array.Audio39375_track_files,
            R.array.Audio39375_track_titles, R.array.Audio39375_track_descriptions,
            R.array.Audio39375_track_types);
        // Repeat and shuffle come from the saved player preferences, so the user's last choice
        // applies to this playlist.
        trackBuilder.loadMode = Playlist.LoadMode.AUTOMATIC;
        trackBuilder.shuffleMode = getShuffleMode();
        trackBuilder.repeatMode = getRepeatMode();
        trackBuilder.ownerClassName = getClass().getName();
        currentPlaylist = trackBuilder.build();
      
        // The service may not be bound yet. In that case refreshPlaylistAdapter stops before
        // auto-play and onServiceConnected performs it later.
        refreshPlaylistAdapter();
  	  }
	  } else {
	    // On a restore the saved flags are kept; only a fresh launch recomputes them.
	    if (savedInstanceState == null) {
  	    playlistExpandable = Playlist.isExpandable(this, R.array.Audio39375_track_types,
  	        R.array.Audio39375_track_files);
	      needRefreshAction = playlistExpandable;
	    }
	    boolean refreshing = Audio39375_PlaylistManager.isExpanding(this);
	    if (refreshing) {
	      startRefreshAnimation();
	    }
	  }

		// Hardware volume keys adjust the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		
	  // The banner goes into contentAdLayout; refreshAds reloads it into the same container.
	  AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	  
		Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE))
				.getDefaultDisplay();
		if (display != null) {
			displayRotation = display.getRotation();
		}
		
	  // Runs last, after the controls stub is inflated, so the tint reaches the inflated views.
	  applyThemeColors(-1);
	}
	
	/**
	 * A color of -1 means use the toolbar theme's foreground color. Any other value is used as the
	 * active color directly.
	 */
	private void applyThemeColors(int color) {
    if (color == -1) {
      // A styleId of 0 means the theme defines no toolbar style, and activeColor then keeps its
      // previous value.
      int styleId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
      if (styleId != 0) {
        activeColor = ThemeUtils.getForegroundColor(
            ThemeUtils.getThemedContext(this, styleId));
      }  
    } else {
      activeColor = color;
    }
    
    // Inactive defaults to the active color when the theme provides no toolbar style.
    inactiveColor = activeColor;
    int styleId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
    if (styleId != 0) {
      inactiveColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, styleId), activeColor);
    }
    
    // Play, pause, previous, next, the title and both time labels use activeColor. Shuffle and
    // repeat start with inactiveColor until updateModeIndicators tints them by mode.
    ImageView imageView = (ImageView) findViewById(R.id.play);
    if (imageView != null) {
      imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
    }
    imageView = (ImageView) findViewById(R.id.pause);
    if (imageView != null) {
      imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
    }
    
    TextView textView = (TextView) findViewById(R.id.track_title);
    if (textView != null) {
      textView.setTextColor(activeColor);
    }
    
    textView = (TextView) findViewById(R.id.time_current);
    if (textView != null) {
      textView.setTextColor(activeColor);
    }
    
    imageView = (ImageView) findViewById(R.id.prev);
    if (imageView != null) {
      imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
    }
    
    imageView = (ImageView) findViewById(R.id.next);
    if (imageView != null) {
      imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
    }
    
    imageView = (ImageView) findViewById(R.id.indicator_shuffle);
    if (imageView != null) {
      imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
    }
    
    imageView = (ImageView) findViewById(R.id.indicator_repeat);
    if (imageView != null) {
      imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
    }
    
    textView = (TextView) findViewById(R.id.time_total);
    if (textView != null) {
      textView.setTextColor(activeColor);
    }
	}
	
	@Override
	protected final void applyThemeColors(int backgroundColor, int controlColor) {
	  // A background of -1 leaves the controls' background unchanged. Control colors are still
	  // reapplied.
	  if (backgroundColor != -1) {
  	  toolbarColor = backgroundColor;
  	  LinearLayout linearLayout = (LinearLayout) findViewById(R.id.music_controls); 
  	  if (linearLayout != null) {
  	    linearLayout.setBackgroundColor(toolbarColor);  
  	  }
	  }
	  
	  // The control color is applied in every case, and -1 reaches the theme lookup in the
	  // one-argument overload.
	  applyThemeColors(controlColor);
	}
	
	/**
	 * Lower-casing "Audio" and adding the suffix gives "audio_event".
	 */
	private static String getAnalyticsEventName() {
		return "Audio"
				.toLowerCase() 
				+ "_event";
	}
	
	@Override
	protected void onStart() {
	  super.onStart();
	  
	  // Reread on every start, so a player-type preference changed elsewhere is picked up.
	  streamType = PodcastPreferences.getPlayerType(this);
	  
		// bindRequested stops a second bindService while the first connection is still pending.
		// playTrack sets it too when it binds.
		if (serviceBound == false && bindRequested == false) {
		  bindRequested = true;
	    // BIND_AUTO_CREATE creates the service if needed, and audioServiceConnection then fills
	    // audioService and refreshes the controls.
	    Intent intent = new Intent("com.dalvitix.dev10.englishaudiobiblecev.audio.action.START", null, 
	        this, AudioService.class);
	    intent.putExtra("com.dalvitix.dev10.englishaudiobiblecev.extra.PLAYER_TYPE", 0);	

	    bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
		}
		
    // Registered with the local broadcast manager, so only broadcasts sent inside this app arrive.
    // onReceive branches on these five actions.
    if (audioServiceReceiver == null) {
      IntentFilter filter = new IntentFilter("com.dalvitix.dev10.englishaudiobiblecev.broadcast.STATE_CHANGED");
      filter.addAction("com.dalvitix.dev10.englishaudiobiblecev.broadcast.NOW_PLAYING_TEXT_CHANGED");
      filter.addAction("com.dalvitix.dev10.englishaudiobiblecev.broadcast.POSITION_CHANGED");
      filter.addAction("com.dalvitix.dev10.englishaudiobiblecev.broadcast.TRACK_CHANGED");
      filter.addAction("com.dalvitix.dev10.englishaudiobiblecev.broadcast.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);

      audioServiceReceiver = new AudioServiceReceiver();
      if (audioServiceReceiver != null) {
        localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
      }
    }
    
    if (ringtoneReceiver == null) {
      // Ringtone results from SetRingtoneService arrive on these two actions.
      IntentFilter filter = new IntentFilter("com.dalvitix.dev10.englishaudiobiblecev.SetRingtoneService.RINGTONE_SET");
      filter.addAction("com.dalvitix.dev10.englishaudiobiblecev.SetRingtoneService.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
     
      ringtoneReceiver = new SetRingtoneReceiver();
      if (ringtoneReceiver != null) {
        localBroadcastManager.registerReceiver(ringtoneReceiver, filter);
      }
    } 
    
    if (playlistManagerReceiver == null) {
      // These five actions are the manager results that PlaylistManagerReceiver handles.
      IntentFilter filter = new IntentFilter("com.dalvitix.dev10.englishaudiobiblecev.Audio39375.PlaylistManager.broadcast.PLAYLIST_LOADED");
      filter.addAction("com.dalvitix.dev10.englishaudiobiblecev.Audio39375.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
      filter.addAction("com.dalvitix.dev10.englishaudiobiblecev.Audio39375.PlaylistManager.broadcast.PLAYLIST_SAVED");
      filter.addAction("com.dalvitix.dev10.englishaudiobiblecev.Audio39375.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
      filter.addAction("com.dalvitix.dev10.englishaudiobiblecev.Audio39375.PlaylistManager.broadcast.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      
      playlistManagerReceiver = new PlaylistManagerReceiver();
      if (playlistManagerReceiver != null) {
        localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
      }
    }

		// Runs even if the service is not bound yet. In that case the bar shows the idle "no
		// track" state until onServiceConnected refreshes it.
		updateControls();
	}

  @Override
	protected void onRestart() {
		super.onRestart();

		// Only expandable playlists are refreshed on restart; a resource-built playlist does not
		// change.
		if (playlistExpandable) {
		  AdManager.refresh();
  		// Statuses other than EXPANDED and SAVED leave the playlist as it is.
  		PlaylistStatus status = Audio39375_PlaylistManager.getStatus(this);
  		if (status == PlaylistStatus.EXPANDED) {
  		  expandPlaylist();
  		} else if (status == PlaylistStatus.SAVED) {
        // Saved playlists up to 24 hours old (86400000 ms) are reloaded on restart. EXPANDED
        // triggers a fresh expand instead.
        long timeFrame = 86400000L;
        loadPlaylist(timeFrame);
  		}
		}
	}
  
  @Override
	protected void onResume() {
		super.onResume();
	}
	
	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	protected void onPause() {
		super.onPause();

		// Scroll position, player state and current index are committed on every pause, so
		// refreshPlaylistAdapter can restore the list position later.
		savePlaylistState();
		
		retainingInstance = false;
	}
	
	@Override
	public final void refreshAds() {
	  super.refreshAds();
	  AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}

	@Override
	protected void onStop() {
		super.onStop();	

		if (playlistExpandable) {
  		// Saving is skipped while the manager is busy, so it does not race an expand or load in
  		// progress.
  		if (Audio39375_PlaylistManager.isSavingOrExpanding(this) == false) {
  		  savePlaylist();
  		}
		}
		
		// The sync task is cancelled so it stops updating cache entries after the screen stops.
		if (cacheSyncTask != null) {
	    cacheSyncTask.cancel(true);
	    cacheSyncTask = null;
		}
		
    // Both flags are cleared together so the next onStart binds again. Clearing only serviceBound
    // would leave bindRequested set and block rebinding.
    if (serviceBound) {
      unbindService(audioServiceConnection);
      serviceBound = false;
      bindRequested = false;
    }
    
    // Receivers are dropped so onStart registers fresh ones. Broadcasts sent while stopped are
    // missed, and onStart's updateControls catches up instead.
    if (audioServiceReceiver != null) {
      localBroadcastManager.unregisterReceiver(audioServiceReceiver);
      audioServiceReceiver = null;
    }
    
    if (ringtoneReceiver != null) {
      localBroadcastManager.unregisterReceiver(ringtoneReceiver);
      ringtoneReceiver = null;
    }
    
    if (playlistManagerReceiver != null) {
      localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
      playlistManagerReceiver = null;
    }

    // Nulling the title view makes updateControls refresh the title from the service on the next
    // start.
    trackTitleView = null;
    
    // With seekBar null, progressUpdater stops without reposting, so the one-second loop ends
    // while the screen is stopped.
    seekBar = null;
    
		// Stops any spinner; a manager result that arrives after the next start can start it
		// again.
		stopRefreshAnimation();
	}

	@Override
	protected void onDestroy() {
	  // A fetch still in flight is cancelled and the pending item dropped, so nothing reopens
	  // dialog 3 after destruction.
	  if (trackInfoTask != null) {
	    trackInfoTask.cancel(true);
	    trackInfoTask = null;
	  }
	  pendingAudioItem = null;
	  
	  audioService = null;
	  // The pause blink timer is stopped so it no longer runs against the destroyed screen.
	  blinkHelper.stop();
	  
		super.onDestroy();
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		// Marks a configuration-change restart. onPause clears it again.
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
	  // Saved only while a fetch is running. On restore its presence marks the info dialog as
	  // showing in onCreate.
	  if (pendingAudioItem != null) {
	    outState.putParcelable("GettingTrackInfo", pendingAudioItem);
	  }
    // Saved even when null, so a restore brings back exactly the last recorded value.
    outState.putString("LastBad7Html", lastInvalidHtml);
	  outState.putBoolean("ShowingTrackInfo", trackInfoShown);
	  
	  // The scroll offset is saved only while the info dialog's view exists. Otherwise the value
	  // restored into trackInfoScrollY is kept.
	  if (trackInfoShown && trackInfoView != null) {
	    View view = trackInfoView.findViewById(R.id.scrollview);
	    if (view != null) {
	      trackInfoScrollY = view.getScrollY();
	      outState.putInt("TrackInfoScrollY", trackInfoScrollY);
	    }
	  }

    // The info strings are saved every time, so dialog 2 can be filled again after a restart even
    // without a live fetch.
    outState.putString("TrackInfoTitle", trackInfoTitle);
    outState.putString("TrackInfoAlbum", trackInfoAlbum);
    outState.putString("TrackInfoArtist", trackInfoArtist);
    outState.putString("TrackInfoYear", trackInfoYear);
    outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
    outState.putString("TrackInfoDescription", trackInfoDescription);
	  
	  // Refresh and expandability flags, plus the title text, are saved so onCreate can restore
	  // the menu and title without recomputing them.
	  outState.putBoolean("StartProgressWhenActionReady", refreshPending);
	  outState.putBoolean("NeedRefreshAction", needRefreshAction);
	  outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
	  outState.putString("StatusText", statusText);  
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		// All restoring happens in onCreate; this override only calls super.
		super.onRestoreInstanceState(savedInstanceState);
	}

	private void expandPlaylist() {
		Intent intent = new Intent("com.dalvitix.dev10.englishaudiobiblecev.Audio39375.PlaylistManager.action.EXPAND", null,
				getApplicationContext(), Audio39375_PlaylistManager.class);
    // Only template settings go into the builder. The tracks themselves come from the resource ids
    // passed as intent extras.
    Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
    builder.path = "Audio39375/playlist_341947_214224_39375";
    builder.loadMode = Playlist.LoadMode.AUTOMATIC;
    builder.shuffleMode = getShuffleMode();
    builder.repeatMode = getRepeatMode();
    builder.ownerClassName = getClass().getName();
    // The playlist template goes through a static slot that the manager service reads. It must be
    // set before startService.
    Audio39375_PlaylistManager.setCurrentPlaylist(builder.build());
    
    // The four resource array ids let the manager read files, titles, descriptions and types
    // itself.
    intent.putExtra("com.dalvitix.dev10.englishaudiobiblecev.PlaylistManager.extra.FILES_RES_ID", R.array.Audio39375_track_files);
    intent.putExtra("com.dalvitix.dev10.englishaudiobiblecev.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio39375_track_titles);
    intent.putExtra("com.dalvitix.dev10.englishaudiobiblecev.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio39375_track_descriptions);
    intent.putExtra("com.dalvitix.dev10.englishaudiobiblecev.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio39375_track_types);
    
    String filename = "Audio39375_playlist.json";
    intent.putExtra("com.dalvitix.dev10.englishaudiobiblecev.PlaylistManager.extra.FILENAME", filename);
    // The expanded playlist is saved to the same file that loadPlaylist reads.
    intent.putExtra("com.dalvitix.dev10.englishaudiobiblecev.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
    startService(intent);
    
    // The spinner stops when PLAYLIST_EXPANDED arrives, or on an ERROR broadcast with
    // ERROR_EXPANDING.
    startRefreshAnimation();
	}

	private void refreshPlaylistAdapter() {
	  // Returns without doing anything when the list view is missing.
	  if (recyclerView == null) {
	    return;
	  }
	  
		// The first call creates the adapter with this activity as context, menu creator and click
		// listener. Later calls only swap in the new playlist, so the view keeps its adapter.
		if (recyclerView.getAdapter() == null) {
			recyclerView.setAdapter(new PlaylistAdapter(this, this, this,
			    currentPlaylist, R.layout.audio_list_row_audio39375));
		} else {
		  PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		  if (adapter != null) {
		    adapter.setPlaylist(currentPlaylist);
		  }
		}
		
		SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
		if (prefs != null) {
		  // Restores the scroll position recorded by savePlaylistState, defaulting to the top.
		  int listIndex = prefs.getInt("listIndex", 0);
  		if (layoutManager != null) {
  			layoutManager.scrollToPosition(listIndex);
  		}
		}
		
		// Without a playlist or a bound service, auto-play waits; onServiceConnected performs it
		// once both exist.
		if (currentPlaylist == null || audioService == null) {
		  return;
		}

		// Auto-play only starts when the service is stopped, or paused on another playlist. A
		// paused track from this same playlist is not replaced.
		if (autoPlayTrack >= 0) {
		  boolean trackIsCurrent = currentPlaylist.isSamePlaylist(audioService.getPlaylist());
      if (audioService.isStopped()
          || (audioService.isPaused() && !trackIsCurrent)) {
        playTrack(autoPlayTrack);
      }
      // The request is consumed even when playback was not started, so it never fires twice.
      autoPlayTrack = -1;
		} else if (autoPlayPending) {
		  boolean trackIsCurrent = currentPlaylist.isSamePlaylist(audioService.getPlaylist());
      if (audioService.isStopped()
          || (audioService.isPaused() && !trackIsCurrent)) {
        playTrack(0);
      }
		} else {
		  // No auto-play is pending, so autoPlayPending is left untouched.
		  return;
		}
		autoPlayPending = false;
	}

	@Override
	public final void onItemClick(int position) {
	  // Negative positions, such as RecyclerView.NO_POSITION, are ignored.
	  if (position < 0) {
	    return;
	  }
	  
    // The Play event below is logged for every non-negative position, whether or not a track
    // actually started.
    playTrack(position);
		
		String eventName = getAnalyticsEventName();
		String eventParam = getString(R.string.Audio39375_activity_title);
		Analytics.logEvent("Audio",
				"Play", "Audio39375");
	}

  private void playTrack(int position) {
    // The local index moves first, so the playlist handed to the service already points at the
    // chosen track.
    if (currentPlaylist != null) {
      currentPlaylist.setCurrentIndex(position);
    }
    
    AudioItem item = null;
    // The item is read from the adapter. A missing adapter or item means nothing is played and
    // nothing is logged here.
    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
    if (adapter != null) {
      item = (AudioItem) adapter.getItem(position);
        
      if (item != null) {
        if (audioService != null) {
          // The service gets this screen's playlist before the play command, so TRACK_INDEX refers
          // to positions in it.
          audioService.setPlaylist(currentPlaylist);
          // Retry count and auto-play are reset before each user-started play command in this
          // class.
          audioService.retryCount = 0;
          audioService.setAutoPlay(false);
          Intent intent = new Intent(audioService.getPlayAction(),
              null, this, audioService.getClass());
          // The index travels as an extra on a started-service intent, so the service handles it
          // as a new play command.
          intent.putExtra("com.dalvitix.dev10.englishaudiobiblecev.extra.TRACK_INDEX", position);
          startService(intent);
          // Nulling the title view makes the next updateControls take the title from the service.
          trackTitleView = null;
          // This branch is reached only with audioService set. Rebinding happens here if the
          // connection had dropped after audioService was filled.
          if (serviceBound == false) {
            bindRequested = true;
            bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
          } else {
            updateControls();
          }
        }
      }
    }
  }
		
  /**
   * Repeat and shuffle modes live in this named preferences file, separate from getPreferences,
   * which holds the list position and player state.
   */
  private SharedPreferences getPlayerPreferences() {
    return getSharedPreferences("com.dalvitix.dev10.englishaudiobiblecev.AudioActivity", Context.MODE_PRIVATE);
  }
  
  /**
   * Applies the mode to the service, the local playlist, the indicator and the saved preference,
   * in that order, then shows messageOn if it is non-empty. Menu choices pass null and change the
   * mode without a toast.
   */
  private void setRepeatMode(RepeatMode mode, String messageOn) {
    if (audioService != null) {
      audioService.setRepeatMode(mode);
    }
    
    if (currentPlaylist != null) {
      currentPlaylist.repeatMode = mode;
    }
    
    updateRepeatIndicator(mode);
    SharedPreferences preferences = getPlayerPreferences();
    if (preferences != null) {
      SharedPreferences.Editor editor = preferences.edit();
      if (editor != null) {
        editor.putString("REPEAT_MODE", mode.name());
        // commit writes synchronously, so the mode is on disk before getRepeatMode reads it again.
        editor.commit();
      }
    }

    if (messageOn != null && messageOn.length() > 0) {
      showToast(messageOn);
    }
  }
  
  /**
   * Updates the local playlist and the service's copy; after onServiceConnected adopts the
   * service's instance these can be the same object. The mode is then saved under PLAYLIST_MODE
   * and shown on the indicator.
   */
  private void setShuffleMode(ShuffleMode mode, String messageOn) {
    Playlist trackServicePlaylist = null; 
    if (currentPlaylist != null) {
      currentPlaylist.shuffleMode = mode;
      if (mode == ShuffleMode.SHUFFLE) {
        // Turning shuffle on reorders the local playlist immediately.
        currentPlaylist.shuffle();
      }
    }
    
    if (audioService != null) {
      trackServicePlaylist = audioService.getPlaylist(); 
    }
    
    // A service holding no playlist is skipped; only its mode flag changes otherwise.
    if (trackServicePlaylist != null) {
      trackServicePlaylist.shuffleMode = mode;
      
      if (mode == ShuffleMode.SHUFFLE) {
        // The service's copy is reshuffled only if its order differs from the local one. The same
        // instance must not be shuffled twice.
        boolean match = currentPlaylist != null
            ? trackServicePlaylist.hasSameOrder(currentPlaylist)
            : false;
        if (match == false) {
          trackServicePlaylist.shuffle();
        }
      }  
    }
    
    updateShuffleIndicator(mode);
    SharedPreferences preferences = getPlayerPreferences();
    if (preferences != null) {
      SharedPreferences.Editor editor = preferences.edit();
      if (editor != null) {
        editor.putString("PLAYLIST_MODE", mode.name());
        editor.commit();
      }
    }

    if (messageOn != null && messageOn.length() > 0) {
      showToast(messageOn);
    }
  }

  /**
   * Reads the saved REPEAT_MODE, defaulting to OFF. valueOf never returns null, so the fallbacks
   * below are reached only when the preferences object is null.
   */
  private RepeatMode getRepeatMode() {
    RepeatMode mode = null;
    SharedPreferences preferences = getPlayerPreferences();
    if (preferences != null) {
      mode = RepeatMode.valueOf(preferences.getString("REPEAT_MODE", 
          RepeatMode.OFF.name()));
    }
    
    if (mode == null) {
      if (currentPlaylist != null) {
        mode = currentPlaylist.repeatMode;
      } else if (audioService != null) {
        mode = audioService.getRepeatMode();
      } else {
        mode = RepeatMode.OFF;
      }
    }
    
    return mode;
  }

  /**
   * Same lookup as getRepeatMode for PLAYLIST_MODE, defaulting to SEQUENTIAL; valueOf throws on a
   * stored name that matches no constant.
   */
  private ShuffleMode getShuffleMode() {
    ShuffleMode mode = null;
    SharedPreferences preferences = getPlayerPreferences();
    if (preferences != null) {
      mode = ShuffleMode.valueOf(preferences.getString("PLAYLIST_MODE", 
          ShuffleMode.SEQUENTIAL.name()));
    }
    
    if (mode == null) {
      if (currentPlaylist != null) {
        mode = currentPlaylist.shuffleMode;
      } else if (audioService != null) {
        mode = audioService.getShuffleMode();
      } else {
        mode = ShuffleMode.SEQUENTIAL;
      }
    }
    
    return mode;
  }

	/**
	 * Called on pause and before a refresh. The first fully visible row is stored under
	 * "listIndex", which refreshPlaylistAdapter reads back.
	 */
	private void savePlaylistState() {
	  if (layoutManager != null) {
	    int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
	    // -1 means no row is fully visible, such as an empty list, so the top is saved instead.
	    if (listIndex == -1) {
	      listIndex = 0;
	    }

	    SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
	    if (prefs != null) {
	      SharedPreferences.Editor editor = prefs.edit();
	      if (editor != null) {
          editor.putInt("listIndex", listIndex);
          // Player state and current track are written only with a playlist; listIndex is always
          // written.
          if (currentPlaylist != null) {
            editor.putString("playerState", 
  	            currentPlaylist.playerState.name());
            editor.putInt("currentTrack", currentPlaylist.getCurrentIndex());
          }
          editor.commit();
	      }
	    }
	  }
	}

  @Override
	public boolean onCreateOptionsMenu(Menu menu) {
	  MenuInflater inflater = getMenuInflater();
	  inflater.inflate(R.menu.audio_list_options_menu, menu);
	  // With showShareAction set, the share item becomes an always-visible action with its icon;
	  // otherwise it is removed.
	  if (showShareAction) {
	    MenuItem item = menu.findItem(R.id.share);
	    if (item != null) {
	      item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
	      if (item != null) {
	        item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
          item.setIcon(R.drawable.ic_share_black_24dp);
	      }
	    }
	  } else {
	    menu.removeItem(R.id.share);
	  }
	  
	  // The refresh item exists only when needRefreshAction is set. refreshMenuItem is kept so
	  // startRefreshAnimation can expand it later.
	  if (needRefreshAction) {
	    refreshMenuItem = menu.findItem(R.id.refresh);  
		  // Replays an animation request made before the menu existed, such as one made by
		  // onCreate while a playlist was still expanding.
		  if (refreshPending) {
		    startRefreshAnimation();
		  }
	  } else {
	    refreshMenuItem = null;
	    menu.removeItem(R.id.refresh);
	  }
    
		return super.createOptionsMenu(inflater, menu);
	}
 
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
	  // Radio checks are set from the saved modes every time the menu opens, so they match changes
	  // made with the control buttons.
	  MenuItem item = menu.findItem(R.id.shuffle_mode);
	  if (item != null) {
	    SubMenu submenu = item.getSubMenu();
	    if (submenu != null) {
	      ShuffleMode shuffleMode = getShuffleMode();
	      if (shuffleMode == ShuffleMode.SEQUENTIAL) {
	        item = submenu.findItem(R.id.shuffle_mode_off);
	      } else {
	        item = submenu.findItem(R.id.shuffle_mode_on);
	      }
	      if (item != null) {
	        item.setChecked(true);
	      }
	    }
	  }
	  
	  item = menu.findItem(R.id.repeat_mode);
	  if (item != null) {
	    SubMenu submenu = item.getSubMenu();
	    if (submenu != null) {
	      RepeatMode repeatMode = getRepeatMode();
	      // Any mode outside the three known ones checks the OFF entry.
	      switch (repeatMode) {
	        case OFF:
	          item = submenu.findItem(R.id.repeat_mode_off);
	          break;
	        case ALL_TRACKS:
	          item = submenu.findItem(R.id.repeat_mode_all);
	          break;
	        case ONE_TRACK:
	          item = submenu.findItem(R.id.repeat_mode_single);
	          break;
	        default:
	          item = submenu.findItem(R.id.repeat_mode_off);
            break;
	      }
	      if (item != null) {
	        item.setChecked(true);
	      }
	    }
	  }
  
  	return super.onPrepareOptionsMenu(menu);
	}

  @Override
	public boolean onOptionsItemSelected(MenuItem item) {
    boolean handled = false;
		int id = item.getItemId();
		switch (id) {	
		  case R.id.goto_current_track:
		    // Scrolling needs this playlist to be the service's playlist with a current index;
		    // otherwise a toast says there is no current track.
		    if (isCurrentPlaylistActive() && audioService.getPlaylist().getCurrentIndex() != -1) {
		      layoutManager.scrollToPosition(audioService.getPlaylist().getCurrentIndex());
		    } else {
		      Toast.makeText(Audio39375.this, R.string.no_current_track,
		          Toast.LENGTH_LONG).show();
		    }
		    handled = true;
		   	break;
			case R.id.refresh:
				// The list position is committed before expanding, so refreshPlaylistAdapter can
				// restore it when the new playlist arrives.
				savePlaylistState();
				expandPlaylist();
				String eventName = getAnalyticsEventName();
				String eventParam = getString(R.string.Audio39375_activity_title);
				Analytics.logEvent("Audio",
						"Refresh", "Audio39375");
				Analytics.logDetail("Audio", "Refresh", null);
				handled = true;
				break;
			case R.id.repeat_mode_off:
			  // Repeat choices are ignored without a playlist, and handled then stays false so the
			  // superclass gets the item.
			  if (currentPlaylist != null) {
			    setRepeatMode(RepeatMode.OFF, null);
			    handled = true;
			  }
			  break;
			case R.id.repeat_mode_all:
        if (currentPlaylist != null) {
          setRepeatMode(RepeatMode.ALL_TRACKS, null);
          handled = true;
        }
        break;
			case R.id.repeat_mode_single:
        if (currentPlaylist != null) {
          setRepeatMode(RepeatMode.ONE_TRACK, null);
          handled = true;
        }
        break;
			case R.id.share:
				String shareText = "";
				// Share text is the service's now-playing text, unless it reads "no track", plus
				// the shareable URI. When nothing is playing, the playlist's current item is used.
				if (audioService != null && audioService.hasTrack()) {
				  String nowPlayingText = audioService.getNowPlayingText();
				  if (nowPlayingText != null && nowPlayingText.length() > 0
				      && nowPlayingText.equals(getString(R.string.no_track)) == false) {
				    shareText = getString(R.string.listening_to, nowPlayingText);
				  }
				  AudioItem audioItem = audioService.getCurrentItem();
				  if (audioItem != null && audioItem.hasShareableUri()) {
				    if (shareText.length() > 0) {
				      shareText += " ";
				    }
				    shareText += audioItem.uri;
				  }
				} else if (currentPlaylist != null && currentPlaylist.getCurrentIndex() != -1) {
				  shareText = getListeningText(currentPlaylist.getCurrentItem());
				}
				
				// With nothing else to share, the label for pendingTrackIndex is used.
				if (shareText.length() == 0) {
          shareText = getString(R.string.listening_to, 
              PlaybackLabels.getLabel(this, 
                  pendingTrackIndex));
				}
				
				// ACTION_SEND with text/plain lets the user pick any app that accepts shared text.
				Intent intent = new Intent(Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(Intent.EXTRA_TEXT, shareText);
				startActivity(intent);
				handled = true;
				break;
			case R.id.shuffle_mode_off:
			  setShuffleMode(ShuffleMode.SEQUENTIAL, null);
        handled = false;
			  break;
			case R.id.shuffle_mode_on:
        setShuffleMode(ShuffleMode.SHUFFLE, null);
        handled = false;
			  break;
			case R.id.stop:
        // Stop needs only the service, so it works whichever playlist is playing.
        if (audioService != null) {
          Intent playIntent = new Intent(audioService.getStopAction(),
              null, Audio39375.this, audioService.getClass());
          startService(playIntent);
        }
        handled = true;
			  break;
		}

	  // Unhandled items, including the shuffle choices, are passed on to the superclass.
	  return handled || super.onOptionsItemSelected(item);
	}
	
	/**
	 * True only when both the service and a playlist exist and the service holds this playlist.
	 * Most control and broadcast handling depends on it.
	 */
	private boolean isCurrentPlaylistActive() {
	  return audioService != null && currentPlaylist != null
	      ? currentPlaylist.isSamePlaylist(audioService.getPlaylist())
	      : false;
	}
	
  /**
   * Adds one entry per enabled action. The item id is the row and the group id the action, which
   * onContextItemSelected decodes. An invalid row gets no entries at all.
   */
  @Override
  public final void onCreateItemContextMenu(ContextMenu menu, int row) {
	  if (currentPlaylist != null && currentPlaylist.isValidIndex(row)) {
  	  AudioItem item = currentPlaylist.getItem(row);
  	  if (item != null) {
  	    menu.setHeaderTitle(item.title);
  	    // Group 6 opens the track info flow: progress dialog 3 first, then info dialog 2 once the
  	    // data arrives.
  	    menu.add(6, row, 0, R.string.audio_context_menu_track_info);
  	  } else {
  	    menu.setHeaderTitle(R.string.audio_context_menu_title);
  	  }
  	  // The ringtone entry appears only on devices with telephony, matching the check in
  	  // setRingtone.
  	  if (ringtoneEnabled && isPhoneDevice()) {
  	    menu.add(1, row, 0, R.string.audio_context_menu_ringtone);
  	  }
  	  if (notificationSoundEnabled) {
  	    menu.add(2, row, 0, R.string.audio_context_menu_notification_sound);
  	  }
  	  if (alarmSoundEnabled) {
  	    menu.add(3, row, 0, R.string.audio_context_menu_alarm_sound);
  	  }
      if (shareEnabled) {
        menu.add(4, row, 0, R.string.audio_context_menu_share);
      }
	  }
  }
  
  @Override
  public boolean onContextItemSelected(MenuItem menuItem) {
    // Context menu items carry the track row as their item id and the action as their group id. An
    // id of -1 means no row and falls through to the superclass.
    int trackIndex = menuItem.getItemId();
    if (trackIndex != -1) {
      switch (menuItem.getGroupId()) {
        // Groups 1 to 3 run the same chain keyed by ringtone type: write-settings first when
        // missing, then storage permission, then setRingtone.
        case 1:
          if (ringtoneEnabled) {
            if (canWriteSettings()) {
              requestRingtonePermission(1, trackIndex);
            } else {
              requestWriteSettingsPermission(1, trackIndex);
            }
          }
          break;
        case 2:
          if (notificationSoundEnabled) {
            if (canWriteSettings()) {
              requestRingtonePermission(2, trackIndex);
            } else {
              requestWriteSettingsPermission(2, trackIndex);
            }
          }
          break;
        case 3:
          if (alarmSoundEnabled) {
            if (canWriteSettings()) {
              requestRingtonePermission(3, trackIndex);
            } else {
              requestWriteSettingsPermission(3, trackIndex);
            }
          }
          break;
        case 6:
          if (currentPlaylist != null) {
            AudioItem item = currentPlaylist.getItem(trackIndex);
            if (item != null) {
              item.type.isLiveStream();
              pendingAudioItem = item;
              // onPrepareDialog for id 3 starts the metadata fetch from pendingAudioItem, so the
              // item must be set before this call.
              showDialog(3);
            } 
          }
          break;
        case 4:
          // The share text comes from getListeningText, which joins the item's title, artist,
          // album, year and shareable URI.
          if (shareEnabled) {
            Intent intent = null;
            if (currentPlaylist != null) {
              AudioItem selectedItem = currentPlaylist.getItem(trackIndex);
              if (selectedItem != null) {
                String shareText = getListeningText(selectedItem);
                if (shareText.length() == 0) {
                  shareText = getString(R.string.listening_to, 
                      PlaybackLabels.getLabel(this, 
                          pendingTrackIndex));
                }
                intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, shareText);
              } else {
                Toast.makeText(this, R.string.error_could_not_get_selected_item,
                    Toast.LENGTH_LONG).show();
              }
            } else {
              Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG)
                  .show();
            }
            if (intent != null) {
              startActivity(intent);
            }
          }
          break;
        
        // Group 11 asks the cache to download the file and then play it. It passes a PendingIntent
        // that starts AudioService on this track and playlist.
        case 11:
          if (currentPlaylist != null) {
            AudioItem selectedItem = currentPlaylist.getItem(trackIndex);
            if (selectedItem != null && selectedItem.isDownloadable()) {
              boolean isLiveStream = selectedItem.type.isLiveStream();
              if (isLiveStream == false) {
                // A fresh request code keeps this PendingIntent from merging with earlier ones for
                // other tracks.
                int requestId = IdGenerator.next();
                Playlist playlist = currentPlaylist;
                String title = selectedItem.title;
                Intent playIntent = new Intent("com.dalvitix.dev10.englishaudiobiblecev.audio.action.PLAY",
                    null, Audio39375.this, AudioService.class);
                playIntent.putExtra("com.dalvitix.dev10.englishaudiobiblecev.extra.TRACK_INDEX", trackIndex);
                // Player type 0 matches the value sent with the bind intent in onStart.
                playIntent.putExtra("com.dalvitix.dev10.englishaudiobiblecev.extra.PLAYER_TYPE", 0);
                if (playlist != null) {
                  playIntent.putExtra("com.dalvitix.dev10.englishaudiobiblecev.extra.PLAYLIST_ID",
                      playlist.id);
                }       
                playIntent.putExtra("com.dalvitix.dev10.englishaudiobiblecev.extra.PLAYLIST_MANAGER_PREFIX", 
      	            Audio39375_PlaylistManager.getActionPrefix());
                if (title != null && !title.isEmpty()) {
                  playIntent.putExtra("com.dalvitix.dev10.englishaudiobiblecev.extra.TITLE", title);
                }
                
                String filename = "Audio39375_playlist.json";
                Intent playlistIntent = Audio39375_PlaylistManager.createLoadIntent(this, filename);
                // The playlist load intent is embedded so the player can reload the playlist when
                // the download finishes.
                PendingIntent pendingPlaylist = PendingIntent.getService(this,  
                    IdGenerator.next(), playlistIntent, 0);
                
                playIntent.putExtra("com.dalvitix.dev10.englishaudiobiblecev.extra.PLAYLIST_LOAD_INTENT", 
                    pendingPlaylist); 
                PendingIntent pendingIntent = PendingIntent.getService(this,  
                    requestId, playIntent, 0);
                // When no PendingIntent is produced, a toast reports that the audio service could
                // not be started and nothing is downloaded.
                if (pendingIntent != null) {
                  // Uses the bound cache service directly when connected. Otherwise the download
                  // is sent to it as a started command.
                  if (audioCacheService != null) {
                    audioCacheService.downloadFile(selectedItem.uri, false, true,
                        pendingIntent);
                  } else {
                    Intent intent = new Intent("com.dalvitix.dev10.englishaudiobiblecev.AudioCache.action.DOWNLOAD", 
                        null, getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.dalvitix.dev10.englishaudiobiblecev.extra.FROM_URI", 
                        selectedItem.uri);
                    intent.putExtra("com.dalvitix.dev10.englishaudiobiblecev.extra.AUTOPLAY", true);
                    intent.putExtra("com.dalvitix.dev10.englishaudiobiblecev.extra.AUTOPLAY_INTENT", 
                        pendingIntent);
                    startService(intent);
                  }

                  String eventName = getAnalyticsEventName();
                  String eventParam = getString(R.string.Audio39375_activity_title);
                  Analytics.logEvent("Audio",
                      "Play", "Audio39375");
                } else {
                  Toast.makeText(Audio39375.this, 
                      R.string.error_unable_to_start_audio_service, 
                      Toast.LENGTH_LONG).show();
                } 
              }
            }
          }
          break;
        // Group 12 downloads the same way but with auto-play off and no PendingIntent.
        case 12:
          if (currentPlaylist != null) {
            AudioItem selectedItem = currentPlaylist.getItem(trackIndex);
            if (selectedItem != null && selectedItem.isDownloadable()) {
              boolean isLiveStream = selectedItem.type.isLiveStream();
              if (isLiveStream == false) {
                if (audioCacheService != null) {
                  audioCacheService.downloadFile(selectedItem.uri);
                } else {
                  Intent intent = new Intent("com.dalvitix.dev10.englishaudiobiblecev.AudioCache.action.DOWNLOAD", 
                      null, getApplicationContext(), AudioCacheService.class);
                  intent.putExtra("com.dalvitix.dev10.englishaudiobiblecev.extra.FROM_URI", 
                      selectedItem.uri);
                  intent.putExtra("com.dalvitix.dev10.englishaudiobiblecev.extra.AUTOPLAY", false);
                  startService(intent);
                }
              }
            }
          }
          break;
        // Cancelling needs a bound cache service; without one the request is dropped.
        case 13:
          if (currentPlaylist != null && audioCacheService != null) {
            AudioItem selectedItem = currentPlaylist.getItem(trackIndex);
            if (selectedItem != null) {
              audioCacheService.cancelDownload(selectedItem.uri);
            }
          }
          break;
        // Groups 14 and 15 both play the row and log a Play event, the same way as a row click.
        case 14:
          playTrack(trackIndex);
  				String eventName = getAnalyticsEventName();
  				String eventParam = getString(R.string.Audio39375_activity_title);
  				Analytics.logEvent("Audio",
  						"Play", "Audio39375");
          break;
        case 15:
          playTrack(trackIndex);
          String eventName2 = getAnalyticsEventName();
          String eventParam2 = getString(R.string.Audio39375_activity_title);
          Analytics.logEvent("Audio",
              "Play", "Audio39375");
          break;
        case 16:
          if (audioService != null && currentPlaylist != null) {
            // Pause, stop and rewind act only on the track the service is playing from this
            // playlist.
            boolean isCurrentTrack = currentPlaylist.isSamePlaylist(audioService.getPlaylist())
                ? currentPlaylist.isCurrentIndex(trackIndex) : false;
            if (isCurrentTrack) {
              audioService.retryCount = 0;
              audioService.setAutoPlay(false);
              // The pause command goes through startService, so the service receives it as a
              // started action.
              Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
              startService(intent);
            }
          }
          break;
        case 17:
          if (audioService != null && currentPlaylist != null) {
            boolean isCurrentTrack = currentPlaylist.isSamePlaylist(audioService.getPlaylist())
                ? currentPlaylist.isCurrentIndex(trackIndex) : false;
            if (isCurrentTrack) {
              audioService.retryCount = 0;
              audioService.setAutoPlay(false);
              Intent intent = new Intent(audioService.getStopAction(), null,
                  Audio39375.this, audioService.getClass());
              startService(intent);
            }
          }
          break;
        // Group 18 rewinds: the playing track seeks to zero, and the cached progress for the row
        // is reset whenever the cache service is bound.
        case 18:
          if (audioService != null && currentPlaylist != null) {
            boolean cacheItemChanged = false;
            boolean isCurrentTrack = currentPlaylist.isSamePlaylist(audioService.getPlaylist())
                ? currentPlaylist.isCurrentIndex(trackIndex) : false;
            if (isCurrentTrack) {
              audioService.retryCount = 0;
              audioService.setAutoPlay(false);
              // Rewinding also zeroes the saved cache position, so a later play starts from the
              // beginning.
              audioService.seekTo(0);
              if (audioCacheService != null) {
                audioCacheService.setProgress(currentPlaylist.getUri(
                    trackIndex), 0);
              }
              cacheItemChanged = true;
            } else if (audioCacheService != null) {
              audioCacheService.setProgress(currentPlaylist.getUri(
                  trackIndex), 0);
              cacheItemChanged = true;
            }
            
            // The list is redrawn only when some state was changed above.
            if (cacheItemChanged) {
              RecyclerView.Adapter adapter = recyclerView.getAdapter();
              if (adapter != null) {
                adapter.notifyDataSetChanged();
              }
            }
          }
          break;
        // Group 19 deletes the cached file, directly when bound or through a DELETE command
        // otherwise.
        case 19:
          if (currentPlaylist != null) {
            AudioItem selectedItem = currentPlaylist.getItem(trackIndex);
            if (selectedItem != null) {
              if (audioCacheService != null) {
                audioCacheService.deleteFile(selectedItem.uri);
              } else {
                Intent intent = new Intent("com.dalvitix.dev10.englishaudiobiblecev.AudioCache.action.DELETE",
                    null, getApplicationContext(), AudioCacheService.class);
                intent.putExtra("com.dalvitix.dev10.englishaudiobiblecev.extra.FROM_URI", 
                    selectedItem.uri);
                startService(intent);
              }
            }
          }
          break;
        default:
          // Unknown groups go to the superclass. Every group handled above returns true below,
          // even when its action did nothing.
          return super.onContextItemSelected(menuItem);
      }
    } else {
      return super.onContextItemSelected(menuItem);
    }

    return true;
  }
  
  private void requestRingtonePermission(final int ringtoneType, final int trackIndex) {
    // Type and track are stored first, so the dialog callbacks and onRequestPermissionsResult can
    // find them later.
    pendingPermissionType = ringtoneType;
    pendingPermissionTrack = trackIndex;
    
    // The permission request code is the ringtone type (1 ringtone, 2 notification, 3 alarm).
    // onRequestPermissionsResult maps the same codes back to RingtoneManager types.
    if (android.support.v4.content.ContextCompat.checkSelfPermission(this,
        Manifest.permission.WRITE_EXTERNAL_STORAGE) 
            != PackageManager.PERMISSION_GRANTED) {
      // When a rationale is due, the dialog explains first and the request is sent only on OK;
      // otherwise the request goes out directly.
      if (ActivityCompat.shouldShowRequestPermissionRationale(this,
          Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
        String message = getString(R.string.file_save_permission_request);
        
        DialogInterface.OnClickListener listener =
            new DialogInterface.OnClickListener() {
                  @Override
                  public final void onClick(DialogInterface dialog, int which) {
                    switch (which) {
                      case DialogInterface.BUTTON_POSITIVE:
                        // pendingPermissionType is the request code here. It still holds
                        // ringtoneType, because only the negative button and cancel clear it.
                        ActivityCompat.requestPermissions(Audio39375.this,
                              new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 
                              pendingPermissionType);
                        break;
                      default:
                        pendingPermissionType = -1;
                        pendingPermissionTrack = -1;
                        break;
                    }
                  }
               };

        DialogInterface.OnCancelListener cancelListener =
            new DialogInterface.OnCancelListener() {
          @Override
          public final void onCancel(DialogInterface dialog) {
            pendingPermissionType = -1;
            pendingPermissionTrack = -1;
          }
        };
        
        showPermissionDialog(message, listener, cancelListener);
      } else {
        ActivityCompat.requestPermissions(this, 
            new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 
            ringtoneType);
      }
    } else {  
      // Storage permission is already granted, so the ringtone is set now with the matching
      // RingtoneManager type.
      switch (ringtoneType) {
        case 1: setRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE); break;
        case 2: setRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION); break;
        case 3: setRingtone(trackIndex, RingtoneManager.TYPE_ALARM); break;
      }

      // Clears the pending request because the action already ran directly.
      pendingPermissionType = -1;
      pendingPermissionTrack = -1;  
    }
  }
  
  /**
   * OK and Cancel share one listener that tells them apart by its which argument. Back or an
   * outside touch reaches cancelListener instead.
   */
  private void showPermissionDialog(final String message, 
      final DialogInterface.OnClickListener listener,
      final DialogInterface.OnCancelListener cancelListener) {
    AlertDialog.Builder builder = new AlertDialog.Builder(this);
    AlertDialog permissionDialog = 
        builder
          .setMessage(message)
          .setPositiveButton(android.R.string.ok, listener)
          .setNegativeButton(android.R.string.cancel, listener)
          .setOnCancelListener(cancelListener)
          .create();
    permissionDialog.show();
  }
  
  @Override
  public void onRequestPermissionsResult(int requestCode, String[] permissions,
      int[] grantResults) {
    // The codes 1 to 3 match the ringtoneType values passed as request codes in
    // requestRingtonePermission.
    switch (requestCode) {
      case 1:  // ringtone
           {
            // Only the first result is checked, because exactly one permission is requested.
            if (grantResults.length > 0
                && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

              setRingtone(pendingPermissionTrack, RingtoneManager.TYPE_RINGTONE);
            }
           }
           break;
      case 2:  // notification sound
           {
            if (grantResults.length > 0
                && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

              setRingtone(pendingPermissionTrack, RingtoneManager.TYPE_NOTIFICATION);
            }
           }
           break;
      case 3:  // alarm sound
           {
            if (grantResults.length > 0
                && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

              setRingtone(pendingPermissionTrack, RingtoneManager.TYPE_ALARM);
            }
           }
           break;
      default:
           super.onRequestPermissionsResult(requestCode, permissions, grantResults);
           break;
    }
    
    // The pending track is cleared after any result, granted or not, so a stale index is never
    // reused.
    pendingPermissionType = -1;
    pendingPermissionTrack = -1;
  }

  /**
   * Shows an explanation and, on OK, opens the system screen for this package's write-settings
   * permission. onActivityResult picks the flow up again with the stored type and track.
   */
  private void requestWriteSettingsPermission(final int ringtoneType, final int trackIndex) {
    pendingPermissionType = ringtoneType;
    pendingPermissionTrack = trackIndex;
    
    String message = getString(R.string.write_settings_permission_request);
    
    DialogInterface.OnClickListener listener =
        new DialogInterface.OnClickListener() {
              @Override
              public final void onClick(DialogInterface dialog, int which) {
                switch (which) {
                  case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        // The package: data URI points the settings screen at this app.
                        intent.setData(Uri.parse("package:" + Audio39375.this.getPackageName()));
                        // Request code 50 is matched in onActivityResult, which resumes the
                        // ringtone flow after the system settings screen closes.
                        startActivityForResult(intent, 50);
                        break;
                  default:
                    pendingPermissionType = -1;
                    pendingPermissionTrack = -1;
                    break;
                }
              }
           };

    DialogInterface.OnCancelListener cancelListener =
        new DialogInterface.OnCancelListener() {
      @Override
      public final void onCancel(DialogInterface dialog) {
        pendingPermissionType = -1;
        pendingPermissionTrack = -1;
      }
    };
    
    showPermissionDialog(message, listener, cancelListener);
  }
  
  private boolean canWriteSettings() {
    boolean canWrite;
    // Before API 23, WRITE_SETTINGS is granted at install time, so no runtime check is needed.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
      canWrite = Settings.System.canWrite(this);
    } else {
      canWrite = true;
    }
    
    return canWrite;
  }

  /**
   * Clears the task and pending item first, so a configuration change after this point does not
   * restore the progress dialog.
   */
  void showTrackInfo(final AudioItem audioItem, 
      final StreamMetadata streamMetadata) {
    trackInfoTask = null;
    pendingAudioItem = null;

    if (mainHandler != null) {
      // Dialog and view work is posted to the main handler, so it runs on the main thread
      // whichever thread delivers the callback.
      mainHandler.post(new Runnable() {
        @Override
        public final void run() {
          // The progress dialog is removed rather than dismissed, so onCreateDialog builds it
          // again next time.
          removeDialog(3);
          // Fields are filled before showDialog, because onPrepareDialog reads them into the
          // dialog's views.
          setTrackInfoFields(audioItem, streamMetadata);
          trackInfoScrollY = 0;
          trackInfoShown = true;
          showDialog(2);
          
          // The logged label depends on whether the item's URI differs from lastInvalidHtml.
          if (isNewInvalidHtml(audioItem.uri)) {
            String eventParam = "Valid 7.html";
            Analytics.logDetail("Audio",
                "Show Track Info", eventParam);
          }
          else {
            String eventParam = "Invalid 7.html";
            Analytics.logDetail("Audio",
                "Show Track Info", eventParam);
          }
        }
      });
    }
  }

  private void setTrackInfoFields(AudioItem audioItem, StreamMetadata streamMetadata) {
    // The empty() sentinel is compared by reference and treated like null: the title only, with no
    // stream section.
    if (streamMetadata != null && streamMetadata != StreamMetadata.empty()) {
      String lineSeparator = System.getProperty("line.separator");
      // A non-empty song title is added below the item title after a blank line. For example,
      // "Item" and "Song" give "Item", two separators, then "Song".
      String metadataText = streamMetadata.getSongTitle();
      if (metadataText.length() > 0) {
        trackInfoTitle = audioItem.title + lineSeparator + lineSeparator
            + streamMetadata.getSongTitle();
      } else {
        trackInfoTitle  = audioItem.title;
      }
    
      // A streamStatus of 0 is shown as offline. Any other value is shown as online.
      String statusText = streamMetadata.status != 0 
          ? getString(R.string.metadata_status_online)
          : getString(R.string.metadata_status_offline);
      
      // Each line is a formatted resource string filled with the metadata's counters; current and
      // unique listeners share one line.
      String listeners = getString(R.string.metadata_current_listeners, 
          streamMetadata.currentListeners, streamMetadata.uniqueListeners);
      String peakListeners = getString(R.string.metadata_peak_listeners, 
          streamMetadata.peakListeners);
      String maxListeners = getString(R.string.metadata_max_listeners, 
          streamMetadata.maxListeners);
      String bitrate = getString(R.string.metadata_bitrate, streamMetadata.bitrate);
      // The stream block is five lines joined with the platform line separator: status, listeners,
      // peak, max and bitrate.
      trackInfoShoutcast = statusText + lineSeparator + listeners + lineSeparator
          + peakListeners + lineSeparator + maxListeners + lineSeparator + bitrate;

    } else {
      trackInfoTitle = audioItem.title;
      trackInfoShoutcast = "";
    }

    // Stream metadata has no artist, album or year, so those fields are blanked to hide their rows
    // in onPrepareDialog.
    trackInfoArtist = "";
    trackInfoAlbum  = "";
    trackInfoYear = "";
    trackInfoDescription = audioItem.description;
  }
  
  /**
   * True when the URI is non-null and differs from lastInvalidHtml. A null URI always returns
   * false.
   */
  private boolean isNewInvalidHtml(String uri) {
    return uri != null && uri.equals(lastInvalidHtml) == false;
  }
  
  @Override
  protected Dialog onCreateDialog(int id) {
    // The activity creates each dialog id once and caches it until removeDialog. onPrepareDialog
    // fills it on every show.
    switch (id) {
      case 2:
             AlertDialog trackInfoDialog;
             LayoutInflater inflater = LayoutInflater.from(Audio39375.this);
             // Inflated without a parent and kept in trackInfoView, because onPrepareDialog and
             // onSaveInstanceState look up its children later.
             trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
             AlertDialog.Builder builder = new AlertDialog.Builder(Audio39375.this)
                 .setTitle(R.string.track_info_dialog_title)
                 .setView(trackInfoView)
                 .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                     @Override
                     public final void onClick(DialogInterface dialog, int which) {
                       // Closing by OK or cancel clears the flag, so onSaveInstanceState stops
                       // saving the scroll offset.
                       trackInfoShown = false;
                     }
                   })
                 .setOnCancelListener(new DialogInterface.OnCancelListener() {
                     @Override
                     public final void onCancel(DialogInterface dialog) {
                       trackInfoShown = false;
                     } 
                   })
                 ;
             trackInfoDialog = builder.create();     
             return trackInfoDialog;
             
      case 3:
             // Indeterminate dialog shown while metadata is fetched; onPrepareDialog starts the
             // fetch each time it is shown.
             ProgressDialog progressDialog = new ProgressDialog(this);
             progressDialog.setMessage(getString(R.string.getting_track_info));
             progressDialog.setIndeterminate(true);
             progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
              @Override
              public final void onCancel(DialogInterface dialog) {
                // Cancel stops the fetch and drops the pending item, so a restore does not reopen
                // this dialog. It does nothing when no task is running.
                if (trackInfoTask != null) {
                  trackInfoTask.cancel(true);
                  trackInfoTask = null;
                  pendingAudioItem = null;
                  removeDialog(3);
                }
              } 
            });
            
             return progressDialog;
             
      default: return super.onCreateDialog(id);
    }
  }

  @Override
  protected void onPrepareDialog(int id, Dialog dialog) {
    super.onPrepareDialog(id, dialog);
    
    switch (id) {
      case 2:
             TextView titleTextView;
             TextView textView;
             
             // Each optional section is shown only when its text is non-empty. The heading,
             // divider line and text are toggled together.
             if (trackInfoShown && trackInfoView != null) {
               // An empty title shows a "no title" string instead of hiding the row.
               titleTextView = (TextView) trackInfoView.findViewById(R.id.title_text);
               if (titleTextView != null) {
                 if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                   titleTextView.setText(trackInfoTitle);
                 } else {
                   titleTextView.setText(getString(R.string.track_has_no_title));
                 }
               }
             
               View view1 = trackInfoView.findViewById(R.id.artist_heading);
               View view2 = trackInfoView.findViewById(R.id.artist_line);
               textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
               if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                 if (view1 != null) {
                   view1.setVisibility(View.VISIBLE);
                 }
                 if (view2 != null) {
                   view2.setVisibility(View.VISIBLE);
                 }
                 if (textView != null) {
                   textView.setText(trackInfoArtist);
                   textView.setVisibility(View.VISIBLE);
                 }
               } else {
                 if (view1 != null) {
                   view1.setVisibility(View.GONE);
                 }
                 if (view2 != null) {
                   view2.setVisibility(View.GONE);
                 }
                 if (textView != null) {
                   textView.setVisibility(View.GONE);
                 }     
               }
             
               view1 = trackInfoView.findViewById(R.id.album_heading);
               view2 = trackInfoView.findViewById(R.id.album_line);
               textView = (TextView) trackInfoView.findViewById(R.id.album_text);
               if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                 if (view1 != null) {
                   view1.setVisibility(View.VISIBLE);
                 }
                 if (view2 != null) {
                   view2.setVisibility(View.VISIBLE);
                 }
                 if (textView != null) {
                   textView.setText(trackInfoAlbum);
                   textView.setVisibility(View.VISIBLE);
                 }
               } else {
                 if (view1 != null) {
                   view1.setVisibility(View.GONE);
                 }
                 if (view2 != null) {
                   view2.setVisibility(View.GONE);
                 }
                 if (textView != null) {
                   textView.setVisibility(View.GONE);
                 }   
               }
               
               view1 = trackInfoView.findViewById(R.id.year_heading);
               view2 = trackInfoView.findViewById(R.id.year_line);
               textView = (TextView) trackInfoView.findViewById(R.id.year_text);
               if (trackInfoYear != null && trackInfoYear.length() > 0) {
                 if (view1 != null) {
                   view1.setVisibility(View.VISIBLE);
                 }
                 if (view2 != null) {
                   view2.setVisibility(View.VISIBLE);
                 }
                 if (textView != null) {
                   textView.setText(trackInfoYear);
                   textView.setVisibility(View.VISIBLE);
                 }
               } else {
                 if (view1 != null) {
                   view1.setVisibility(View.GONE);
                 }
                 if (view2 != null) {
                   view2.setVisibility(View.GONE);
                 }
                 if (textView != null) {
                   textView.setVisibility(View.GONE);
                 }     
               }
             
               view1 = trackInfoView.findViewById(R.id.shoutcast_heading);
               view2 = trackInfoView.findViewById(R.id.shoutcast_line);
               textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
               if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                 if (view1 != null) {
                   view1.setVisibility(View.VISIBLE);
                 }
                 if (view2 != null) {
                   view2.setVisibility(View.VISIBLE);
                 }
                 if (textView != null) {
                   textView.setText(trackInfoShoutcast);
                   textView.setVisibility(View.VISIBLE);
                 }
               } else {
                 if (view1 != null) {
                   view1.setVisibility(View.GONE);
                 }
                 if (view2 != null) {
                   view2.setVisibility(View.GONE);
                 }
                 if (textView != null) {
                   textView.setVisibility(View.GONE);
                 }                  
               }
               
               view1 = trackInfoView.findViewById(R.id.description_heading);
               view2 = trackInfoView.findViewById(R.id.description_line);
               textView = (TextView) trackInfoView.findViewById(R.id.description_text);
               if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                 if (view1 != null) {
                   view1.setVisibility(View.VISIBLE);
                 }
                 if (view2 != null) {
                   view2.setVisibility(View.VISIBLE);
                 }
                 if (textView != null) {
                   textView.setText(trackInfoDescription);
                   textView.setVisibility(View.VISIBLE);
                   
                   // The saved scroll offset is restored only when the description section is
                   // visible.
                   final ScrollView scrollView = (ScrollView) 
                       trackInfoView.findViewById(R.id.scrollview);
                   if (scrollView != null) {          
                     // The scroll restore is posted so it runs after the text has been laid out.
                     // Scrolling earlier would be clamped to the old height.
                     scrollView.post(new Runnable() {
                         @Override
                         public final void run() {
                           scrollView.scrollTo(0, trackInfoScrollY); 
                         }
                       });
                   }
                 }
               } else {
                 if (view1 != null) {
                   view1.setVisibility(View.GONE);
                 }
                 if (view2 != null) {
                   view2.setVisibility(View.GONE);
                 }
                 if (textView != null) {
                   textView.setVisibility(View.GONE);
                 }
               }
             }
             return;
             
      case 3:
            // The pending item is read once into a local. Each branch below starts one fetch and
            // returns, or falls through to a toast when the item is null.
            final AudioItem audioItem = pendingAudioItem;
            if (audioItem != null) {
              if (audioItem.type.isLiveStream()) {
                // A live stream whose URI equals lastInvalidHtml is not fetched again. It shows
                // the info dialog with empty metadata instead.
                if (isNewInvalidHtml(audioItem.uri)) {
                  pendingAudioItem = audioItem;
                  MediaLoader.LoadCallback callback = 
                      new Audio39375ResultListener(this, audioItem);
                  MediaLoader task = new MediaLoader(callback);
                  trackInfoTask = task;
                  task.execute(new String[]{audioItem.uri});
                  return;
                }
                // The empty metadata makes setTrackInfoFields show only the title and description,
                // with no stream section.
                showTrackInfo(audioItem, StreamMetadata.empty());
                return;
              }

              pendingAudioItem = audioItem;

              // Non-stream items use a metadata callback, read from an asset descriptor for
              // bundled files and from the URI otherwise.
              MetadataCallback callback = 
                  new Audio39375MetadataCallback(this, audioItem);

              if (audioItem.isAsset()) {
                AssetTrackInfoTask task = new AssetTrackInfoTask(callback);
                trackInfoTask = task;
                try {
                  String fileName = audioItem.uri;
                  // The asset path is prefixed with the playlist folder when one is set. For
                  // example, folder "audio" and file "a.mp3" give "audio/a.mp3".
                  String rootFolder = currentPlaylist != null ? currentPlaylist.folder : null; 
                  String path = rootFolder != null && !"".equals(rootFolder)
                      ? rootFolder + "/" + fileName
                      : fileName;
                  // openFd throws IOException for a missing asset, and that case is reported the
                  // same way as a failed fetch.
                  task.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                  return;
                } catch (IOException e) {
                  e.printStackTrace();
  
                  // Task and item are cleared before the fallback is posted, so the failed fetch
                  // no longer counts as running.
                  trackInfoTask = null;
                  pendingAudioItem = null;
                  if (mainHandler != null) {
                    mainHandler.post(new Audio39375ErrorRunnable(this, audioItem));
                  }
                  return;
                }
              }
              // Items that are not assets are fetched from their URI, and the task is kept so
              // dialog 3's cancel can stop it.
              RemoteMetadataTask remoteTask = new RemoteMetadataTask(callback);
              trackInfoTask = remoteTask;
              remoteTask.execute(new String[]{audioItem.uri});
              return;
            }

            // Reached only when no pending item exists, for example after dialog 3 was recreated
            // without one.
            if (mainHandler != null) {
              mainHandler.post(new Audio39375ToastRunnable(this));
            }

            String eventParam = "Error (AudioItem null)";
            Analytics.logDetail("Audio",
                "Show Track Info", eventParam);
            break;
    }
  }

  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    // On return from the write-settings screen, retry the storage permission step with the
    // remembered type and track. A value of -1 in either field means the request was abandoned.
    if (requestCode == 50) {
      if (canWriteSettings()) {
        if (pendingPermissionType != -1 && pendingPermissionTrack != -1) {
          requestRingtonePermission(pendingPermissionType, pendingPermissionTrack);
        }
      } else {
        pendingPermissionType = -1;
        pendingPermissionTrack = -1;
      }
    }
    // Every result, including request code 50, is also passed to super.
    super.onActivityResult(requestCode, resultCode, data);
  }
  
  private boolean isPhoneDevice() {
    TelephonyManager systemService = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
    // A missing TelephonyManager is treated as a phone. Only an explicit PHONE_TYPE_NONE counts as
    // a non-phone device.
    return systemService == null || systemService.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
  }
  
  private void setRingtone(int trackIndex, int ringtoneType) {
    // The ringtone service is only started while external storage is mounted.
    if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()) == false) {
      // The toast text includes the label from getRingtoneTypeName for the requested kind.
      Toast.makeText(this, 
          getString(R.string.unable_to_set_no_external_storage, 
              getRingtoneTypeName(ringtoneType)),
          Toast.LENGTH_LONG).show();
      return;
    }
    
    AudioItem item = null;
    if (currentPlaylist != null) {
      if (currentPlaylist.isValidIndex(trackIndex)) {
        item = currentPlaylist.getItem(trackIndex);
      }
      if (item != null) {
        // Live streams are refused with a message, since there is no file to use.
        if (item.type.isLiveStream()) {
          Toast.makeText(this, 
              getString(R.string.unable_to_set_live_stream, 
                  getRingtoneTypeName(ringtoneType)), 
              Toast.LENGTH_LONG).show();
          return;
        }
        // The ringtone type needs telephony. Notification and alarm sounds are still allowed on
        // devices without it.
        if (isPhoneDevice() == false && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
          Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                  Toast.LENGTH_LONG).show();
          return;
        }
            
        // Item, folder and type travel as extras. Results come back as the RINGTONE_SET or ERROR
        // broadcasts that SetRingtoneReceiver listens for.
        Intent intent = new Intent(this, SetRingtoneService.class);
        intent.putExtra("com.dalvitix.dev10.englishaudiobiblecev.SetRingtoneService.AUDIO_ITEM", item);
        intent.putExtra("com.dalvitix.dev10.englishaudiobiblecev.SetRingtoneService.AUDIO_FOLDER", currentPlaylist.folder);
        intent.putExtra("com.dalvitix.dev10.englishaudiobiblecev.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
        startService(intent);
      } else {
        Toast.makeText(this, R.string.error_could_not_get_selected_item, 
            Toast.LENGTH_LONG).show();
      }
    } else {
      Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG)
          .show();
    }
  }
  
  private String getRingtoneTypeName(int ringtoneType) {
    String ringtoneTypeName;
    switch (ringtoneType) {
      case RingtoneManager.TYPE_RINGTONE: 
          ringtoneTypeName = getString(R.string.ringtone); 
          break;
      case RingtoneManager.TYPE_NOTIFICATION:
          ringtoneTypeName = getString(R.string.notification_sound);
          break;
      case RingtoneManager.TYPE_ALARM:
          ringtoneTypeName = getString(R.string.alarm_sound);
          break;
      default:
        // Only the three RingtoneManager types used by this class are valid. Anything else throws
        // rather than producing an empty label.
        throw new IllegalArgumentException("Invalid type: " + ringtoneType);
    }
    return ringtoneTypeName;
  }

  /**
   * Builds "title (artist, album, year)" from the non-empty parts, then adds the URI if it is
   * shareable. For example, title "T", artist "A" and year "Y" give "T (A, Y)". With no title, the
   * URI alone is used.
   */
  private String getListeningText(AudioItem item) {
    String listeningText = "";
    if (item != null) {
      if (item.title != null && item.title.length() > 0) {
        listeningText = item.title;
        String extra1 = item.artist;
        String extra2 = item.album;
        String extra3 = item.year;
        boolean hasEx1 = extra1 != null && extra1.length() > 0;
        boolean hasEx2 = extra2 != null && extra2.length() > 0;
        boolean hasEx3 = extra3 != null && extra3.length() > 0;
        // Separators depend on which parts exist. For example, only album "B" and year "C" give "
        // (B, C)" after the title.
        if (hasEx1 || hasEx2 || hasEx3) {
          listeningText += " (";
          if (hasEx1) {
            listeningText += extra1;
            if (hasEx2) {
              listeningText += ", " + extra2;
              if (hasEx3) {
                listeningText += ", " + extra3;
              }
            } else if (hasEx3) {
              listeningText += ", " + extra3;
            }
          } else if (hasEx2) {
            listeningText += extra2;
            if (hasEx3) {
              listeningText += ", " + extra3;
            }
          } else if (hasEx3) {
            listeningText += extra3;
          }
          listeningText += ")";
        }
      
        if (item.hasShareableUri()) {
          if (listeningText.length() > 0) {
            listeningText += " ";
          }
          listeningText += item.uri;
        }
      } else if (item.uri != null && item.uri.length() > 0) {
        listeningText = item.uri;
      }
    }
    // The result is always wrapped in the listening_to format, even when empty.
    listeningText = getString(R.string.listening_to, listeningText);
    return listeningText;
  }

  @Override
  public void onClick(View view) {
    // Views with no id handled below are ignored.
    if (view == null) {
      return;
    }
    
    switch (view.getId()) {
      case R.id.prev:
        // When this playlist is playing, the service moves tracks. Otherwise only the local
        // selection moves and the list redraws.
        if (isCurrentPlaylistActive()) {
          Intent playIntent = new Intent(audioService.getPreviousAction(),
              null, Audio39375.this, audioService.getClass());
          startService(playIntent);
        } else {
          if (currentPlaylist != null) {
            currentPlaylist.previous();
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
              adapter.notifyDataSetChanged();
            }
          } else {
            Toast.makeText(Audio39375.this, R.string.error_no_playlist, 
                Toast.LENGTH_LONG).show();
          }
        }
        break;
        
      case R.id.next:
        if (isCurrentPlaylistActive()) {
          Intent playIntent = new Intent(audioService.getNextAction(),
              null, Audio39375.this, audioService.getClass());
          startService(playIntent);
        } else {
          if (currentPlaylist != null) {
            // MANUAL is the advance reason when the user steps forward locally.
            currentPlaylist.next(AdvanceReason.MANUAL);
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
              adapter.notifyDataSetChanged();
            }
          } else {
            Toast.makeText(Audio39375.this, R.string.error_no_playlist, 
                Toast.LENGTH_LONG).show();
          }
        }
        break;      
        
      // Pause, stop and play need the service; without it the click does nothing.
      case R.id.pause:
            if (audioService != null) {
              Intent playIntent = new Intent(audioService.getPauseAction(),
                  null, Audio39375.this, audioService.getClass());
              startService(playIntent);
            }
            break;

      case R.id.stop:
            if (audioService != null) {
              Intent stopIntent = new Intent(audioService.getStopAction(),
                  null, Audio39375.this, audioService.getClass());
              startService(stopIntent);
            }
            break;
            
      case R.id.play:
            if (audioService != null) {
              // The play button always hands the service this screen's playlist, replacing
              // whatever it held.
              audioService.setPlaylist(currentPlaylist);
              audioService.retryCount = 0;
              Intent playIntent = new Intent(audioService.getPlayAction(),
                  null, Audio39375.this, audioService.getClass());
              // Plays from the playlist's current index, or from 0 when there is no playlist.
              int trackIndex = currentPlaylist != null 
                  ? currentPlaylist.getCurrentIndex() : 0;
              playIntent.putExtra("com.dalvitix.dev10.englishaudiobiblecev.extra.TRACK_INDEX", trackIndex);
              playIntent.putExtra("com.dalvitix.dev10.englishaudiobiblecev.extra.PLAYER_TYPE", 0);
              startService(playIntent);
              String eventName = getAnalyticsEventName();
              String eventParam = getString(R.string.Audio39375_activity_title);
              Analytics.logEvent("Audio",
                      "Play", "Audio39375");  
            }
            break;

      case R.id.indicator_shuffle:
        // The button toggles between the two modes and announces the new state in a toast.
        ShuffleMode playlistMode = getShuffleMode();
        if (playlistMode == ShuffleMode.SEQUENTIAL) {
          playlistMode = ShuffleMode.SHUFFLE;
          setShuffleMode(playlistMode, getString(R.string.audio_shuffle_is_on));
        } else {
          playlistMode = ShuffleMode.SEQUENTIAL;
          setShuffleMode(playlistMode, getString(R.string.audio_shuffle_is_off));
        }
        break;
        
      case R.id.indicator_repeat:
        // The repeat button cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF.
        RepeatMode repeatMode = getRepeatMode();
        String text = null;
        switch (repeatMode) {
          case OFF:
            repeatMode = RepeatMode.ONE_TRACK;
            text = getString(R.string.repeating_current_song);
            break;
          case ONE_TRACK:
            repeatMode = RepeatMode.ALL_TRACKS;
            text = getString(R.string.repeating_all_songs);
            break;
          case ALL_TRACKS:
            repeatMode = RepeatMode.OFF;
            text = getString(R.string.repeat_is_off);
            break;
          // An unknown mode leaves everything unchanged.
          default:
            return;
        }
        setRepeatMode(repeatMode, text);
        break;
    }
  }
	
	/**
	 * If the refresh menu item does not exist yet, the request is remembered in refreshPending.
	 * onCreateOptionsMenu replays it once the item has been created.
	 */
	private void startRefreshAnimation() {
	  if (refreshMenuItem != null) {
		  // Expanding the item's action view starts the animation; stopRefreshAnimation collapses
		  // it.
		  android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
		  refreshPending = false;
	  } else {
	    refreshPending = true;
	  }
	}
	
	private void stopRefreshAnimation() {
	  if (refreshMenuItem != null) {
		  android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
	  }
	  // Cleared even without a menu item, so a later onCreateOptionsMenu does not start the
	  // spinner again.
	  refreshPending = false;
	}
	
  /**
   * When the service already holds the same playlist, its instance is adopted as currentPlaylist,
   * so the activity and the service then share one object's index and state.
   */
  private ServiceConnection audioServiceConnection = new ServiceConnection() {

    @Override
    public final void onServiceConnected(ComponentName className, IBinder service) {
      // the binder's service reference may yield null, and later uses are guarded by null checks on audioService.
      ServiceBinder binder = (ServiceBinder) service;
      audioService = (AudioService) binder.service.get();
      serviceBound = true;

      // Controls are refreshed as soon as the service is known, and the pause blink resumes when
      // this playlist is paused.
      updateControls();
      isDebugEnabled();
      if (audioService != null && isCurrentPlaylistActive()
          && audioService.getState() == PlaybackState.Paused) { 
        startTrackBlink();
      } 

      if (currentPlaylist != null && audioService != null) {
        Playlist audioServicePlaylist = audioService.getPlaylist();
        // A service with no playlist, or an empty one, gets this activity's playlist. A different
        // non-empty playlist in the service is left alone.
        if (audioServicePlaylist == null 
            || audioServicePlaylist.size() == 0) {
          audioService.setPlaylist(currentPlaylist);
          audioService.retryCount = 0;
          audioService.setAutoPlay(isCacheEnabled());
        } else if (currentPlaylist.isSamePlaylist(audioServicePlaylist)) {
          currentPlaylist = audioServicePlaylist;
          audioService.retryCount = 0;
          audioService.setAutoPlay(isCacheEnabled());
          isCacheEnabled();
          // The adapter is pointed at the adopted instance, so rows follow the service's current
          // track.
          PlaylistAdapter adapter = 
              (PlaylistAdapter) recyclerView.getAdapter();
          if (adapter != null) {
            adapter.setPlaylist(audioServicePlaylist);
          }
        }
        isCacheEnabled();

        // Auto-play requests are consumed once. The index is reset to -1 so a later reconnection
        // does not restart playback.
        if (autoPlayTrack >= 0) {
          playTrack(autoPlayTrack);
          autoPlayTrack = -1;
          autoPlayPending = false;
        } else if (autoPlayPending) {
          playTrack(0);
          autoPlayPending = false;
        }
      }

      // Indicators are refreshed last, after any playlist swap, from the saved preferences.
      updateModeIndicators();
    }

    @Override
    public final void onServiceDisconnected(ComponentName arg0) {
      // Only the flag is cleared; audioService keeps its last reference.
      serviceBound = false;
    }
  };
  
  private ServiceConnection audioCacheServiceConnection = new ServiceConnection() {

    @Override
    public final void onServiceConnected(ComponentName className, IBinder service) {
      ServiceBinder binder = (ServiceBinder) service;
      audioCacheService = (AudioCacheService) binder.service.get();
      cacheServiceBound = true;
      
      // Sets the index file and this screen's cache file before cache state is read.
      audioCacheService.selectCacheFile("audio_cache.dat");
      audioCacheService.selectCacheFile("Audio39375_cache.dat");
      isCacheEnabled();
    }

    @Override
    public final void onServiceDisconnected(ComponentName arg0) {
      cacheServiceBound = false;
      // Cleared together with the bound flag when the cache service goes away.
      trackInfoLoader = null;
      isCacheEnabled();
    }
  };
  
  // toggles the current time view while playback is paused
  private BlinkTimer blinkHelper = new BlinkTimer(new Runnable() { 
        @Override
        public final void run() {
          // Each tick flips the time label's visibility. Starting from false, the first tick hides
          // the label and the second shows it, until hideTrackBlink makes it visible again.
          if (currentTimeView != null) {
            if (titleBlinkState) {
              currentTimeView.setVisibility(View.VISIBLE);
            } else {
              currentTimeView.setVisibility(View.INVISIBLE);
            }
            titleBlinkState = !titleBlinkState;
          }
        }
      }); 
  
  /**
   * Redraws the control bar from the service. With this playlist active it syncs duration,
   * position, title and buttons and starts the progress loop; otherwise it shows the idle state
   * with "no track".
   */
  private void updateControls() {
    // The seek bar is looked up on every call because onStop clears the field.
    seekBar = (SeekBar) findViewById(R.id.seekbar);
    if (seekBar != null) {
      if (audioService != null && isCurrentPlaylistActive()) {
  	    seekBar.setEnabled(true);
  	    if (audioService.hasTrack()) {
  	      // The duration is the bar's maximum, so progress values share units with
  	      // getCurrentPosition.
  	      seekBar.setMax(audioService.getDuration());
    	    // The title is pulled from the service only when the view was reset or no real title
    	    // is shown yet. This avoids overwriting a broadcast title or error text.
    	    if (trackTitleView == null 
    	        || this.statusText == null
    	        || this.statusText.equals(getString(R.string.no_track))) {
    	      String title = audioService.getNowPlayingText();
      	    setTrackTitle(title);
    	    }
    	    int currentPos = audioService.getCurrentPosition();
    	    // A position of -1 means the service has no position yet, so the bar and clock are
    	    // shown at zero.
    	    if (currentPos != -1) {
    	      seekBar.setProgress(currentPos);
    	      String currentTime = TimeFormatter.format(currentPos);
    	      setCurrentTimeText(currentTime);
    	    } else {
    	      seekBar.setProgress(0);
    	      setCurrentTimeText("0:00");
    	    }
    	    // A duration of -1 is shown as 0:00.
    	    int totalTime = audioService.getDuration();
    	    if (totalTime != -1) {
    	      String totalTimeText = TimeFormatter.format(totalTime);
    	      setTotalTimeText(totalTimeText);
    	    } else {
    	      setTotalTimeText("0:00");
    	    }
    	    if (audioService.isPlaying()) {
    	      // Progress ticks every 1000 ms only while playing. progressUpdater reposts itself
    	      // under the same condition, so the loop ends on pause or stop.
    	      seekBar.postDelayed(progressUpdater, 1000L);
    	    }
  	    } else {
  	      // With this playlist active but no track loaded, only the bar is zeroed; labels and
  	      // buttons keep their previous state.
  	      seekBar.setProgress(0);
  	    }
  	    
  	    // A new listener replaces the previous one on every call.
  	    seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {  
    			@Override  
    			public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {  
    		     // Only user drags seek. Programmatic setProgress calls from the updater pass
    		     // fromUser=false and are ignored.
    		     if (fromUser && audioService != null) {
    	         // Seeking is applied only when this playlist is the one playing. The time label
    	         // still follows the thumb.
    	         if (isCurrentPlaylistActive()) {
    	           audioService.seekTo(progress);
    	         }
    	         String currentTime = formatTime(progress);
    	         setCurrentTimeText(currentTime);
    		     }
    			}

    			@Override
    			public final void onStartTrackingTouch(SeekBar seekBar) {} 
    				  
    			@Override
    			public final void onStopTrackingTouch(SeekBar seekBar) {} 
    		});
  	    
  	    // Reaching here requires audioService to be non-null, per the outer check.
  	    setPlayButtonsVisible(audioService.isPlaying());
	    } else {
        // Idle state: the bar is disabled and zeroed, the play button shows, both clocks read 0:00
        // and the title reads "no track".
        seekBar.setEnabled(false);
        seekBar.setProgress(0);
        setPlayButtonsVisible(false);
        setCurrentTimeText("0:00");
        setTotalTimeText("0:00");
        setTrackTitle(getString(R.string.no_track));
        hideTrackBlink();
        
        // The list is redrawn as well.
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
	    }
	    
	  }
  }
  
  /**
   * Posted on the seek bar every second while playing. Each run copies the service position into
   * the bar and clock, and reposts only while the service is still playing, so the loop ends on
   * its own.
   */
  private Runnable progressUpdater = new Runnable() {

    @Override
    public final void run() {
      // Ends the loop once onDestroy has cleared audioService.
      if (audioService == null) {
        return;
      }
      
      // A null seek bar, as after onStop, ends the loop without reposting.
      if (seekBar != null) {
        int currentPos = audioService.getCurrentPosition();
        if (currentPos != -1) {
          seekBar.setProgress(currentPos);
          
          String currentTimeText = formatTime(currentPos);
          setCurrentTimeText(currentTimeText);
        } else {
          seekBar.setProgress(currentPos);
          setCurrentTimeText("0:00");
        }
        if (audioService.isPlaying()) {
          seekBar.postDelayed(this, 1000L); 
        }
        return;
      }
      isDebugEnabled();
    }
  };

	/**
	 * Asks the manager to load the saved JSON playlist, allowing a saved copy up to
	 * cacheTimeFrameMilliseconds old. The outcome arrives as one of the broadcasts handled by
	 * PlaylistManagerReceiver.
	 */
	private void loadPlaylist(long cacheTimeFrameMilliseconds) {
    Intent intent = new Intent("com.dalvitix.dev10.englishaudiobiblecev.Audio39375.PlaylistManager.action.LOAD", null,
    		this, Audio39375_PlaylistManager.class);
    String filename = "Audio39375_playlist.json";
    intent.putExtra("com.dalvitix.dev10.englishaudiobiblecev.PlaylistManager.extra.FILENAME", filename);
    intent.putExtra("com.dalvitix.dev10.englishaudiobiblecev.PlaylistManager.extra.MAX_AGE_MILLISECS",
        cacheTimeFrameMilliseconds);
    startService(intent);
	}

	private void savePlaylist() {
    // Writes to the same file name that loadPlaylist reads and expandPlaylist saves to.
    Intent intent = new Intent("com.dalvitix.dev10.englishaudiobiblecev.Audio39375.PlaylistManager.action.SAVE",
        null, this, Audio39375_PlaylistManager.class);
    String filename = "Audio39375_playlist.json";
    intent.putExtra("com.dalvitix.dev10.englishaudiobiblecev.PlaylistManager.extra.FILENAME", filename);
    // The playlist travels through the static pending slot, not the intent, so it must be set
    // before the service starts.
    Audio39375_PlaylistManager.setCurrentPlaylist(currentPlaylist);
    startService(intent);
	}

  /**
   * True only when the cache service is bound, the name is non-empty and the file at the service's
   * path exists.
   */
  private boolean isCachedFileAvailable(String fileName) {
    return audioCacheService != null && fileName != null && fileName.length() > 0
        && new File(audioCacheService.getFilePath(fileName)).exists();
  }

  private static String formatTime(int position) {
    return TimeFormatter.format(position);
  }

  /**
   * Looks the seek bar up again when onStop cleared it, then zeroes the bar and the clock.
   */
  private void resetProgress() {
    if (seekBar == null) {
      seekBar = (SeekBar) findViewById(R.id.seekbar);
    }
    if (seekBar != null) {
      seekBar.setProgress(0);
    }
    setCurrentTimeText("0:00");
  }

  private void startTrackBlink() {
    if (blinkHelper != null) {
      blinkHelper.start();
    }
  }

  /**
   * Hands a freshly loaded playlist to the service and keeps the service on the track it is
   * already playing. The new instance's current index is moved to match that track.
   */
  private void updateInlinedPlaylist(Playlist playlist) {
    if (audioService != null && playlist != null) {
      Playlist audioServicePlaylist = audioService.getPlaylist();
      if (audioServicePlaylist != null) {
        Playlist.checkState();

        // If the service already holds currentPlaylist itself, the index is not recomputed. Only
        // its player state is copied.
        if (audioServicePlaylist.matches(currentPlaylist) == false) {
          // only continue if the new playlist matches the one
          // available to the audio service
          if (audioServicePlaylist.isSamePlaylist(playlist) == false) {
            return;
          }

          // find the track the audio service is on in the new playlist
          int trackIndex = audioServicePlaylist.getCurrentIndex();
          // The service's stored index is trusted only if that item is still the service's current
          // item. Otherwise the track is searched in the new list, first by item and then by URI;
          // -1 leaves the index unchanged.
          if (trackIndex == -1 || !AudioItem.areSame(
              audioServicePlaylist.getItem(trackIndex), audioService.getCurrentItem())) {
            AudioItem currentTrack = audioService.getCurrentItem();
            if (currentTrack != null) {
              trackIndex = playlist.indexOf(currentTrack);
              if (trackIndex == -1) {
                trackIndex = playlist.indexOfUri(currentTrack.uri);
              }
            } else {
              trackIndex = -1;
            }
          }
          // An index not valid in the new playlist is ignored, so the playlist keeps its own
          // current index.
          if (playlist.isValidIndex(trackIndex)) {
            playlist.setCurrentIndex(trackIndex);
          }
        } 

        // Carries the service's playback state onto the new instance, so savePlaylistState records
        // the right state.
        playlist.playerState = audioService.getState();
      }
      // Reached unless the service held a different playlist; the new instance then replaces the
      // service's copy and the retry count resets.
      audioService.setPlaylist(playlist);
      audioService.retryCount = 0;
    }
  }

  private void updateModeIndicators() {
    updateShuffleIndicator(getShuffleMode());
    updateRepeatIndicator(getRepeatMode());
  }

  /**
   * These switches return constants.
   */
  private static boolean isPlaybackUiEnabled() {
    return true;
  }

  private static boolean isDebugEnabled() {
    return false;
  }

  private static boolean isNowPlayingEnabled() {
    return true;
  }

  /**
   * Always false, so onServiceConnected always passes false to setAutoPlay.
   */
  private static boolean isCacheEnabled() {
    return false;
  }

	/**
	 * Turns the service's local broadcasts into control bar updates; registered in onStart and
	 * unregistered in onStop.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			
			// Broadcasts about another playlist are ignored so they do not overwrite this screen's
			// controls.
			if (isCurrentPlaylistActive() == false) {
			  return;
			}
			
			if ("com.dalvitix.dev10.englishaudiobiblecev.broadcast.STATE_CHANGED".equals(action)) {
				String stateText = intent.getStringExtra("com.dalvitix.dev10.englishaudiobiblecev.extra.STATE");
				intent.getIntExtra("com.dalvitix.dev10.englishaudiobiblecev.extra.PLAYER_TYPE", 0);
				// valueOf throws if the extra is missing or unknown, so the service must always
				// send a PlaybackState name.
				PlaybackState state = PlaybackState.valueOf(stateText);
        switch (state) {
          // While preparing, the pause button shows at once and the bar and clock reset to zero
          // for the new track.
          case Preparing:
                 if (audioService != null) {
                   String title = audioService.getNowPlayingText();
                   setTrackTitle(title);
                 }
                 setPlayButtonsVisible(true);
                 hideTrackBlink();
                 if (seekBar != null) {
                   seekBar.setProgress(0);
                 }
                 setCurrentTimeText("0:00");
                 break;

          case Stopped:  
                  resetProgress();
                  setPlayButtonsVisible(false);
                  hideTrackBlink();
                  // A stopped player blanks the title unless it already reads "no track".
                  if (statusText != null && statusText.equals(getString(R.string.no_track)) == false) {
                    setTrackTitle("");
                  }
                  break;
         
          // Playing runs the full updateControls, which also restarts the progress loop.
          case Playing:
                  isPlaybackUiEnabled();
                  updateControls();
                  setPlayButtonsVisible(true);
                  hideTrackBlink();
                  break;
    
          // Paused shows the play button and starts blinking the clock.
          case Paused:
                  setPlayButtonsVisible(false);
                  startTrackBlink();
                  break;     

          default:
                  break;
        }
        // The list redraws after every state change so rows can follow it.
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
			} else if ("com.dalvitix.dev10.englishaudiobiblecev.broadcast.POSITION_CHANGED".equals(action)) {
				// Seek broadcasts move the bar directly. Without a seek bar the update is dropped.
				if (seekBar != null) {
				  int seekPos = intent.getIntExtra("com.dalvitix.dev10.englishaudiobiblecev.extra.SEEK_POSITION", 0);
				  seekBar.setProgress(seekPos);
				  String currentTime = formatTime(seekPos);
				  setCurrentTimeText(currentTime);
				  return;
				}
				isDebugEnabled();
        
			} else if ("com.dalvitix.dev10.englishaudiobiblecev.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				isNowPlayingEnabled();
				String nowPlayingText = intent.getStringExtra(
						"com.dalvitix.dev10.englishaudiobiblecev.extra.NOW_PLAYING_TEXT");
				
        // An empty now-playing text becomes "no track". A real text that arrives after a stop is
        // blanked to match the Stopped handling.
        if (nowPlayingText == null || nowPlayingText.length() == 0) {
          nowPlayingText = getString(R.string.no_track);
        } else if (audioService != null && audioService.getState() == PlaybackState.Stopped
            && statusText != null && statusText.equals(getString(R.string.no_track)) == false) {
          nowPlayingText = "";
        }

        setTrackTitle(nowPlayingText);
			} else if ("com.dalvitix.dev10.englishaudiobiblecev.broadcast.TRACK_CHANGED".equals(action)) {

			} else if ("com.dalvitix.dev10.englishaudiobiblecev.broadcast.ERROR".equals(action)) {
				// Error text replaces the title. updateControls restores the service title later
				// only if the title view was reset or shows "no track".
				String errorMessage = intent.getStringExtra(
						"com.dalvitix.dev10.englishaudiobiblecev.extra.ERROR_MESSAGE");
				if (errorMessage != null) {
			    setTrackTitle(errorMessage);
				}
			}
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
      isCacheEnabled();
    }
  }

	public class SetRingtoneReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      
      if ("com.dalvitix.dev10.englishaudiobiblecev.SetRingtoneService.RINGTONE_SET".equals(action)) {
      } else if ("com.dalvitix.dev10.englishaudiobiblecev.SetRingtoneService.ERROR".equals(action)) {
      }
    }
	}
	
	/**
	 * Applies the manager's results. A loaded or expanded playlist becomes currentPlaylist, a
	 * missing saved playlist triggers an expand, and an expand error stops the spinner.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			
			if ("com.dalvitix.dev10.englishaudiobiblecev.Audio39375.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
			  // Computed before currentPlaylist is replaced, so the comparison uses the playlist
			  // the service had before loading.
			  boolean shouldAutoPlay = audioService != null
			      && (audioService.getPlaylist() == null 
			      || audioService.getPlaylist().isSamePlaylist(currentPlaylist));
			  RepeatMode existingRepeatMode = getRepeatMode();
			  ShuffleMode existingShuffleMode = getShuffleMode();
  		  // The playlist itself is read from the manager's static slot, not from the broadcast.
  		  Playlist playlist =
  		      Audio39375_PlaylistManager.getCurrentPlaylist();
        if (playlist != null) {
          currentPlaylist = playlist;

          // The user's saved repeat and shuffle choices override whatever modes the loaded
          // playlist carried.
          currentPlaylist.repeatMode = existingRepeatMode;
          currentPlaylist.shuffleMode = existingShuffleMode;
 
          // The service is synced before the adapter refresh, so refreshPlaylistAdapter's
          // auto-play checks see the service on the new instance.
          updateInlinedPlaylist(currentPlaylist);

          refreshPlaylistAdapter();

          updateModeIndicators();
          
          // The loaded playlist is written back at once, so the saved file holds the merged modes.
          savePlaylist();
          
          // When the service had no playlist, or held this same one, it is handed the new
          // instance.
          if (shouldAutoPlay) {
            audioService.setPlaylist(currentPlaylist);
            audioService.retryCount = 0;
          }
  		  
          isPlaybackUiEnabled();
    			updateControls();
    			isDebugEnabled();
    		  // Same pause-blink check as onServiceConnected, run against the new instance.
    		  if (audioService != null && isCurrentPlaylistActive()
    		      && audioService.getState() == PlaybackState.Paused) { 
    		    startTrackBlink();
    		  }
    		  isCacheEnabled();
        }
      } else if ("com.dalvitix.dev10.englishaudiobiblecev.Audio39375.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
        // With no usable saved playlist, build one by expanding the track resources.
        expandPlaylist();
      } else if ("com.dalvitix.dev10.englishaudiobiblecev.Audio39375.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
        // Same handling as PLAYLIST_LOADED, except that nothing is saved here; the expand request
        // already asked the manager to save.
        boolean shouldAutoPlay = audioService != null
            && (audioService.getPlaylist() == null 
            || audioService.getPlaylist().isSamePlaylist(currentPlaylist));
        RepeatMode existingRepeatMode = getRepeatMode();
        ShuffleMode existingShuffleMode = getShuffleMode();
        Playlist playlist =
            Audio39375_PlaylistManager.getCurrentPlaylist();
        if (playlist != null) {
          currentPlaylist = playlist;

          currentPlaylist.repeatMode = existingRepeatMode;
          currentPlaylist.shuffleMode = existingShuffleMode;
          
          updateInlinedPlaylist(currentPlaylist);

          refreshPlaylistAdapter();

          updateModeIndicators();
          
          if (shouldAutoPlay) {
            audioService.setPlaylist(currentPlaylist);
            audioService.retryCount = 0;
          }
          
          isCacheEnabled();
        }

        // Runs even when no pending playlist was delivered, so the refresh spinner always stops
        // after an expand.
        stopRefreshAnimation();
      } else if ("com.dalvitix.dev10.englishaudiobiblecev.Audio39375.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {

      } else if ("com.dalvitix.dev10.englishaudiobiblecev.Audio39375.PlaylistManager.broadcast.ERROR".equals(action)) {
        String statusName = intent.getStringExtra("com.dalvitix.dev10.englishaudiobiblecev.PlaylistManager.extra.STATUS");
        if (statusName != null) {
          // valueOf throws on a status name that matches no constant.
          PlaylistStatus status = PlaylistStatus.valueOf(statusName);
          switch (status) {
            // Save and load errors keep the spinner. Only an expand error stops it here.
            case ERROR_SAVING:
                         return;
            case ERROR_LOADING:
                         return;
            case ERROR_EXPANDING:
                         stopRefreshAnimation();
                         break;
            default:
                         break;
          }
        }
      }
    }
	}
	
  /**
   * Reconciles the cache service's per-URI state with the files on disk and with what the player
   * is doing. It stops early when cancelled, and reports whether any entry changed.
   */
  final class CacheSyncTask extends AsyncTask {
 
    Audio39375 activity;

    @Override
    protected final Object doInBackground(Object[] params) {
      Playlist playlist = activity.currentPlaylist;
      boolean itemsWereUpdated = false;
      if (playlist != null && activity.audioCacheService != null) {
        // Both switches come from the same setting, so keeping files and resuming downloads are
        // always on or off together.
        boolean keepFiles = CacheSettings.isAutoDownloadEnabled();
        boolean resumeDownloads = CacheSettings.isAutoDownloadEnabled();
        if (activity.audioService != null) {
          boolean playlistIsActive = activity.currentPlaylist.isSamePlaylist(
              activity.audioService.getPlaylist());
          
          // When another playlist is active, AudioItem.empty() is compared instead, so no row
          // matches the playing item.
          AudioItem currentItem = playlistIsActive
              ? activity.audioService.getCurrentItem()
              : AudioItem.empty();
          
          int size = activity.currentPlaylist.size();
          // Checking isCancelled on each pass lets onStop's cancel end the loop between items.
          for (int i = 0; i < size && !isCancelled(); i++) {
            AudioItem item = activity.currentPlaylist.getItem(i);
            if (item != null) {
              String uri = item.uri;
              
              boolean itemMatchesCurrentlyPlaying = item.isSameAs(currentItem);

              // drop cached entries whose file is gone or that should not be kept
              if (activity.audioCacheService.isKnown(uri)) {
                CacheItem cacheItem = 
                    activity.audioCacheService.getCacheItem(uri);
                if (cacheItem.cached) {
                  // A cached entry stays cached only when files are kept and its file still
                  // exists. Otherwise the flag is cleared.
                  if (!(keepFiles && activity.isCachedFileAvailable(cacheItem.fileName))) {
                    activity.audioCacheService.setFlag(uri, false);
                    itemsWereUpdated = true;
                  }
                } else if (cacheItem.state == CacheState.DOWNLOADED) {
                  if (keepFiles && activity.isCachedFileAvailable(cacheItem.fileName)) {
                    activity.audioCacheService.setFlag(uri, true);
                  } else {
                    activity.audioCacheService.setState(uri, CacheState.NONE);
                  }
                  itemsWereUpdated = true;
                }
                
                CacheState state = cacheItem.state;
                // With auto-resume on, queued downloads are requeued, but never for live streams.
                if (resumeDownloads && state == CacheState.QUEUED) {
                  // resume queued downloads
                  if (item.isDownloadable() && !item.type.isLiveStream()) {
                    activity.audioCacheService.downloadFile(item.uri);
                  }
                } else if ((state == CacheState.PLAYING 
                    || state == CacheState.STREAMING)
                    && (playlistIsActive == false || itemMatchesCurrentlyPlaying == false)) {
                  activity.audioCacheService.setState(uri, CacheState.STOPPED); 
                  itemsWereUpdated = true;
                }
              }
              // The current item's mark is refreshed from the live player state: streaming versus
              // local playback, or paused.
              if (playlistIsActive && itemMatchesCurrentlyPlaying) {
                if (activity.audioService.isPlaying()) {
                  boolean isStream = activity.audioService.isStreaming();
                  if (isStream) {
                    activity.audioCacheService.setState(uri, CacheState.STREAMING);
                  } else {
                    activity.audioCacheService.setState(uri, CacheState.PLAYING);
                  }
                  itemsWereUpdated = true;
                } else if (activity.audioService.isPaused()) {
                  activity.audioCacheService.setState(uri, CacheState.PAUSED);
                  itemsWereUpdated = true;
                }
              }
            }
          }
        } else { 
          // Without the audio service only the file checks run; no playback states change.
          int size = activity.currentPlaylist.size();
          for (int i = 0; i < size && !isCancelled(); i++) {
            AudioItem item = activity.currentPlaylist.getItem(i);
            if (item == null) {
              continue;
            }
            String uri = item.uri;
            // drop cached entries whose file is gone or that should not be kept
            if (activity.audioCacheService.isKnown(uri)) {
              CacheItem cacheItem = 
                  activity.audioCacheService.getCacheItem(uri);
              if (cacheItem.cached) {
                if (keepFiles && activity.isCachedFileAvailable(cacheItem.fileName)) {
                  // A cached entry whose file is kept and present needs no change.
                  continue;
                }
                activity.audioCacheService.setFlag(uri, false);
              } else {
                if (cacheItem.state != CacheState.DOWNLOADED) {
                  continue;
                }
                if (keepFiles && activity.isCachedFileAvailable(cacheItem.fileName)) {
                  activity.audioCacheService.setFlag(uri, true);
                } else {
                  activity.audioCacheService.setState(uri, CacheState.NONE);
                }
              }
              itemsWereUpdated = true;
            }
          }
        }
      } else if (activity.currentPlaylist != null) {
        AudioCacheService service = activity.audioCacheService;
      }
      return itemsWereUpdated;
    }

    @Override
    protected final void onCancelled() {
    }

    @Override
    protected final void onPostExecute(Object result) {
      // The background result is a Boolean telling whether any cache entry changed.
      boolean itemsWereUpdated = (Boolean) result;
      // A cancelled task does not touch the list. cancel(true) comes from onStop, after which the
      // views may be gone.
      if (isCancelled()) {
        return;
      }
      
      // The list is redrawn only when some entry changed.
      if (itemsWereUpdated) {
        if (activity.recyclerView != null) {
          RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
          if (adapter != null) {
            adapter.notifyDataSetChanged();
          }
        }
      }
    }
  }
  
  /**
   * One Toast is reused, so rapid toggles replace the text instead of queueing messages.
   */
  private void showToast(String text) {
    if (text != null && text.length() > 0) {
      if (toast == null) {
        // Created once with empty text and reused; setText replaces the message on later calls.
        toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
      }
      if (toast != null) {
        toast.setText(text);
        toast.show();
      }
    }
  }
  
  private void setPlayButtonsVisible(boolean isPlaying) {
    // The pause button is shown only if this activity's playlist is the one the service is
    // playing.
    isPlaying = isPlaying && isCurrentPlaylistActive();
    
    if (playButton == null) {
      playButton = (ImageButton) findViewById(R.id.play);
    }
    if (playButton != null) {
      // Exactly one of play and pause is visible after this method.
      if (isPlaying) {
        playButton.setVisibility(View.GONE);
      } else {
        playButton.setVisibility(View.VISIBLE);
      }
    }
    
    if (pauseButton == null) {
      pauseButton = (ImageButton) findViewById(R.id.pause);
    }
    
    if (pauseButton != null) {
      if (isPlaying) {
        pauseButton.setVisibility(View.VISIBLE);
      } else {
        pauseButton.setVisibility(View.GONE);
      }
    }
  } 
  
  /**
   * Looks the view up on first use and caches it; when the layout has no such view, the call does
   * nothing.
   */
  private void setTotalTimeText(String totalPlayTime) {
    if (totalTimeView == null) {
      totalTimeView = (TextView) findViewById(R.id.time_total);
    }
    
    if (totalTimeView != null) {
      totalTimeView.setText(totalPlayTime);
    } 
  }
  
  private void setCurrentTimeText(String currentTime) {
    if (currentTimeView == null) {
      currentTimeView = (TextView) findViewById(R.id.time_current);
    } 
    
    if (currentTimeView != null) {
      currentTimeView.setText(currentTime);
    }
  }
  
  /**
   * statusText mirrors the title shown and is saved in instance state, even before the view
   * exists.
   */
  private void setTrackTitle(String title) {
    this.statusText = title;
    
    // Looked up again after onStop nulls it, which also lets updateControls take a fresh title.
    if (trackTitleView == null) {
      trackTitleView = (TextView) findViewById(R.id.track_title);
    } 
    
    if (trackTitleView != null) {
      trackTitleView.setText(title);
    }
  }
  
  private void hideTrackBlink() {
    // Nothing is stopped before the time view has been looked up, since there is nothing visible
    // to restore.
    if (blinkHelper != null && currentTimeView != null) {
      blinkHelper.stop();
      currentTimeView.setVisibility(View.VISIBLE);
    }
  }
  
  /**
   * Shuffle is shown by tint: active color when on, inactive when off. The shuffle icon is set
   * only in the off case.
   */
  private void updateShuffleIndicator(ShuffleMode shuffleMode) {
    ImageButton button = (ImageButton) findViewById(R.id.indicator_shuffle);
    if (button != null) {
      switch (shuffleMode) {
        case SHUFFLE: 
                      button.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                      break;

        case SEQUENTIAL:
        default: 
                      button.setImageDrawable(getResources()
                        .getDrawable(R.drawable.ic_shuffle_black_24dp));
                      button.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                      break;
      }
    }
  }
  
  /**
   * Repeat uses both icon and tint: the repeat-one icon with active tint for ONE_TRACK, the plain
   * icon with active tint for ALL_TRACKS, and the plain icon with inactive tint otherwise.
   */
  private void updateRepeatIndicator(RepeatMode repeatMode) {
    ImageView imageView = (ImageView) findViewById(R.id.indicator_repeat);
    if (imageView != null) {
      switch (repeatMode) {
        case OFF: {
                imageView.setImageDrawable(getResources()
                    .getDrawable(R.drawable.ic_repeat_black_24dp));
                imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
              } 
              break;
  
        case ONE_TRACK: {
                imageView.setImageDrawable(getResources()
                    .getDrawable(R.drawable.ic_repeat_one_black_24dp));
                imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
              }
              break;
              
        case ALL_TRACKS: {
                imageView.setImageDrawable(getResources()
                    .getDrawable(R.drawable.ic_repeat_black_24dp));
      
                // The next line sets the filter again, so ALL_TRACKS ends with activeColor.
                int color = ThemeUtils.getAttributeColor(this, R.attr.colorPrimary);
                imageView.setColorFilter(color);
                imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
              }
              break;
            
        default: {
                imageView.setImageDrawable(getResources()
                    .getDrawable(R.drawable.ic_repeat_black_24dp));
                imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
              } 
              break;
      }
    }
  }

  /**
   * Empty override with no call to super.
   */
  @Override
  protected void onUserLeaveHint() {
    
  }
}

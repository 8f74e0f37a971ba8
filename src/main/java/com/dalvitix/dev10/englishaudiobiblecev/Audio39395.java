/*
 * Shows one playlist of audio tracks in a RecyclerView, with player controls, and drives a bound
 * AudioService for playback and an AudioCacheService for downloads. On creation the playlist is
 * either built directly from resource arrays or requested from Audio39395_PlaylistManager, which
 * reports back through local broadcasts that PlaylistManagerReceiver turns into a new playlist, a
 * service sync and a list refresh. onStart binds the player service and registers the receivers,
 * and onStop saves, unbinds and unregisters them. Commands go to the service as startService
 * intents, and its state broadcasts update the controls through AudioServiceReceiver. Around this
 * sit the track info dialogs, a permission chain for setting a track as a ringtone, notification
 * or alarm sound, and a background task that reconciles cache records with files and the player.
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
import android.support.v4.content.ContextCompat;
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

/**
 * Acts as click listener for the control buttons and as the adapter's item-click and context-menu
 * callback, so list rows and buttons all route back into the same playTrack and service-intent
 * code.
 */
public class Audio39395 extends AndromoActivity
        implements View.OnClickListener, PlaylistAdapter.ContextMenuCreator, PlaylistAdapter.ItemClickListener {
  private static boolean initialFlag = true;
  private static AndromoActivity.ActivityHelper helper = new AndromoActivity.ActivityHelper();
  private int toolbarBackground;  // Background color of the player controls
  private String statusText;  // Text shown as the current track title
  /**
   * Set only by playerConnection and cleared only in onDestroy; onStop unbinds without clearing
   * it, so a non-null value alone does not prove the service is still bound.
   */
  private AudioService audioService;  // Local reference to audio service, when running
  private AudioServiceReceiver audioReceiver;  // Receiver for audio service events
  /**
   * Set and cleared only by cacheConnection, next to cacheService, which most cache actions test
   * before calling it directly instead of starting the cache service with an intent.
   */
  private boolean cacheBound;  // True when we're bound to the cache service
  private AudioCacheService cacheService;  // Reference to the audio cache service, when running
  private SetRingtoneReceiver ringtoneReceiver;  // Receiver for ringtone events
  private PlaylistManagerReceiver playlistReceiver;  // Receiver for playlist management events
  /**
   * Local broadcast manager used to register and unregister all three receivers; it only carries
   * broadcasts sent inside this process.
   */
  private LocalBroadcastManager broadcastManager;
  /**
   * Cancelled and dropped in onStop; its result only refreshes the adapter.
   */
  private CacheSyncTask cacheSyncTask;
  private View trackInfoView;  // Content view of the track info dialog
  /**
   * Read from the dialog's scroll view at save time and applied again by onPrepareDialog after
   * layout, so a rotated dialog opens at the same place in the description.
   */
  int trackInfoScrollY;  // Remembers scroll position for track info
  String trackInfoTitle;  // Track info kept across a screen rotation, etc.
  String trackInfoAlbum;
  String trackInfoArtist;
  String trackInfoYear;
  String trackInfoShoutcast;
  String trackInfoDescription;
  /**
   * Non-null while track info for this item is being fetched or is about to be;
   * onSaveInstanceState stores it and onCreate treats its presence as a dialog in progress.
   */
  AudioItem pendingItem;  // Item pending track info
  TrackInfoTask metadataTask;  // Task that gets the track info
  /**
   * Compared in hasNewMetadata against a live stream's uri; it is saved and restored under the key
   * LastBad7Html and is volatile so a write from another thread is seen by the main thread.
   */
  volatile String lastBadHtml;  // Remembers last bad html so we don't try to get track info again
  /**
   * Decided by Playlist.isExpandable on the track type and file arrays; when true the list comes
   * from the playlist manager, is saved in onStop and reloaded in onRestart.
   */
  private boolean playlistExpandable;  // true if this playlist can be expanded periodically
  /**
   * Set false in onCreate; onServiceConnected and refreshList play track 0 when it is true and
   * then clear it.
   */
  private boolean autoPlayPending;
  /**
   * True between onRetainCustomNonConfigurationInstance and the next onPause.
   */
  private boolean configRetained;  // true when we've retained data
  protected RecyclerView recyclerView;
  protected LinearLayoutManager layoutManager;  // The layout manager used by the RecyclerView
  private MenuItem refreshMenuItem;  // Refresh item in the toolbar
  /**
   * Lets startRefreshIndicator be called before the options menu exists: onCreateOptionsMenu
   * starts the spinner when this is true, and the flag is saved across recreation.
   */
  private boolean startProgressWhenReady;  // True when we should start progress when ready
  /**
   * Controls whether onCreateOptionsMenu keeps the refresh item; only expandable playlists set it.
   */
  private boolean needRefreshAction;  // True if we should show the refresh item in the toolbar
  /**
   * True while the track info dialog is shown; both ways of closing the dialog clear it, and
   * onCreate uses it to choose the playlist load age.
   */
  boolean showingTrackInfo;
  /**
   * The list shown by the adapter; it can be replaced by the service's copy in onServiceConnected
   * or by a freshly loaded one in PlaylistManagerReceiver, so code must not cache it.
   */
  private Playlist playlist;
  private TrackInfoTask cacheMonitor;

  // User interface elements
  private SeekBar seekBar;  // SeekBar with sliding thumb control for position within track
  private TextView timeCurrentView;  // View displaying the current position within track
  private TextView timeTotalView;  // View displaying the length of the track
  private TextView trackTitleView;  // View displaying the name of the current track
  private ImageButton playButton;
  private ImageButton pauseButton;

  /**
   * Passed to PlaybackLabels.getLabel when a share text has nothing else to describe.
   */
  int currentTrackIndex = -1;
  /**
   * Holds the MENU_GROUP constant of the sound being set while permissions are requested, and
   * doubles as the permission request code; -1 means nothing is pending.
   */
  private int pendingPermissionRequest = -1;  // Sound type waiting for a permission
  /**
   * Track for the pending sound request; both pending fields are reset to -1 together on every
   * finish, refusal or cancel.
   */
  private int pendingTrackIndex = -1;  // Track waiting for a permission
  /**
   * Refreshed from PodcastPreferences on every onStart.
   */
  private PlayerType playerType = PlayerType.STREAM;
  private Toast toast = null;
  private int primaryColor = -536870913;  // Use these to key off either light or dark theme color in the toolbar
  private int accentColor = -536870913;
  private boolean serviceBound = false;
  private boolean bindRequested = false;
  private boolean ringtoneMenuEnabled = false;  // If true, we show set-as-ringtone popup menu item when
                                                // a track is long-tapped
  private boolean notificationMenuEnabled = false;  // If true, we show set-as-notification-sound
                                                    // popup menu item when a track is long-tapped
  private boolean alarmMenuEnabled = false;  // If true, we show set-as-alarm-sound popup menu item
                                             // when a track is long-tapped
  private boolean shareMenuEnabled = true;  // If true, we show share popup menu item when
                                            // a track is long-tapped
  private boolean shareMenuItemEnabled = true;  // If true, we show share action item in the toolbar
  private boolean blinkVisible = false;
  /**
   * Created while the activity is constructed on the main thread, so runnables posted to it from
   * task callbacks run on the UI thread.
   */
  private final Handler handler = new Handler();
  /**
   * Rotation of the default display taken in onCreate; it stays -1 if no display is returned.
   */
  private int displayRotation = -1;
  /**
   * Track index taken from the AutoPlayTrack extra on a fresh launch; whichever of refreshList or
   * onServiceConnected first has both a playlist and the service plays it and resets this to -1,
   * so it plays at most once.
   */
  private int autoPlayTrack = -1;

  /**
   * Ids for the managed dialogs built in onCreateDialog; the getting-info dialog starts the fetch
   * and is replaced by the track info dialog when results arrive.
   */
  final static int DIALOG_TRACK_INFO_ID = 2;
  final static int DIALOG_GETTING_TRACK_INFO_ID = 3;

  private static final String ACTIVITY_AUDIO_PREFERENCES = "com.dalvitix.dev10.englishaudiobiblecev.AudioActivity";
  private static final String REPEAT_MODE_KEY = "REPEAT_MODE";
  private static final String PLAYLIST_MODE_KEY = "PLAYLIST_MODE";
  private static final String PLAYER_STATE_KEY = "playerState";
  private static final String CURRENT_TRACK_KEY = "currentTrack";
  /**
   * Group ids label what a context menu item does, while the item id carries the track position;
   * onContextItemSelected switches on the group and reads the track from the id. The sound groups
   * are also used as permission request codes.
   */
  private static final int MENU_GROUP_RINGTONE = 1;
  private static final int MENU_GROUP_NOTIFICATION = 2;
  private static final int MENU_GROUP_ALARM = 3;
  private static final int MENU_GROUP_SHARE = 4;
  private static final int MENU_GROUP_TRACK_INFO = 6;
  private static final int MENU_GROUP_PLAY_AFTER_DOWNLOAD = 11;
  private static final int MENU_GROUP_DOWNLOAD = 12;
  private static final int MENU_GROUP_CANCEL_DOWNLOAD = 13;
  private static final int MENU_GROUP_PLAY = 14;
  private static final int MENU_GROUP_PLAY_TRACK = 15;
  private static final int MENU_GROUP_PAUSE = 16;
  private static final int MENU_GROUP_STOP = 17;
  private static final int MENU_GROUP_MARK_AS_UNPLAYED = 18;
  private static final int MENU_GROUP_DELETE = 19;
  /**
   * 24 * 60 * 60 * 1000 = 86,400,000 ms, passed to loadPlaylist as the maximum age.
   */
  private static final long MILLISECONDS_PER_DAY = 24 * 60 * 60 * 1000;

  /**
   * Runs on connection to the player service: takes the service reference, draws the controls and
   * then reconciles which Playlist object the activity and the service share.
   */
  private ServiceConnection playerConnection = new ServiceConnection() {
    @Override
    public final void onServiceConnected(ComponentName name, IBinder serviceBinder) {
      // The binder holds the service through a reference whose get() may return null, so every
      // step below checks audioService before using it.
      ServiceBinder binder = (ServiceBinder) serviceBinder;
      audioService = (AudioService) binder.service.get();
      serviceBound = true;
      refreshPlaybackControls();
      // A paused service on this playlist shows as a blinking current time.
      if (audioService != null && isPlayingThisPlaylist()
              && audioService.getState() == AudioService.PlaybackState.Paused) {
        startBlink();
      }

      // When the service already has a non-empty copy of the same playlist, the activity adopts
      // that object so both sides see one current index and order. When the service has none, the
      // activity's playlist is pushed to it. A service busy with another non-empty playlist is
      // left alone.
      if (playlist != null && audioService != null) {
        Playlist servicePlaylist = audioService.getPlaylist();
        if (servicePlaylist != null && servicePlaylist.size() != 0) {
          if (playlist.isSamePlaylist(servicePlaylist)) {
            // Use the service's copy of this playlist
            playlist = servicePlaylist;
            audioService.retryCount = 0;
            // Register without autoplay; playback starts only from an explicit play below or a
            // user action.
            audioService.setAutoPlay(false);
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
              adapter.setPlaylist(servicePlaylist);
            }
          }
        } else {
          audioService.setPlaylist(playlist);
          audioService.retryCount = 0;
          audioService.setAutoPlay(false);
        }
        // An explicit track from the launching intent wins over the generic pending autoplay of
        // track 0; both are cleared so refreshList will not start playback a second time.
        if (autoPlayTrack >= 0) {
          playTrack(autoPlayTrack);
          autoPlayTrack = -1;
          autoPlayPending = false;
        } else if (autoPlayPending) {
          playTrack(0);
          autoPlayPending = false;
        }
      }

      // Done after the playlist swap so the indicators reflect the modes as read after connection.
      updateModeIcons();
    }

    @Override
    public final void onServiceDisconnected(ComponentName name) {
      serviceBound = false;
    }
  };

  /**
   * Connection for the cache service; it merges the records from audio_cache.dat and then selects
   * this activity's own cache file, in that order.
   */
  private ServiceConnection cacheConnection = new ServiceConnection() {
    @Override
    public final void onServiceConnected(ComponentName name, IBinder serviceBinder) {
      ServiceBinder binder = (ServiceBinder) serviceBinder;
      cacheService = (AudioCacheService) binder.service.get();
      cacheBound = true;
      cacheService.loadAndMerge("audio_cache.dat");
      cacheService.selectCacheFile("Audio39395_cache.dat");
    }

    @Override
    public final void onServiceDisconnected(ComponentName name) {
      cacheBound = false;
      // The monitor is dropped with the connection, as it depends on a live cache service.
      cacheMonitor = null;
    }
  };

  // Toggles the visibility of the current position view, making it blink while paused
  private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
    @Override
    public final void run() {
      if (timeCurrentView != null) {
        if (blinkVisible) {
          timeCurrentView.setVisibility(View.VISIBLE);
        } else {
          timeCurrentView.setVisibility(View.INVISIBLE);
        }
        // blinkVisible holds the visibility to apply on the next tick, so ticks alternate;
        // starting from false, the first tick hides the time and the second shows it again.
        blinkVisible = !blinkVisible;
      }
    }
  });

  // Invoked every 1000 milliseconds, it updates the progress of playback of a track
  private Runnable progressUpdater = new Runnable() {
    @Override
    public final void run() {
      // Chains itself through seekBar.postDelayed, one update a second, and stops as soon as the
      // service is no longer playing; refreshPlaybackControls starts a new chain.
      if (audioService != null) {
        if (seekBar != null) {
          int currentPosition = audioService.getCurrentPosition();
          // A position of -1 means the service has none, and the text falls back to 0:00.
          if (currentPosition != -1) {
            seekBar.setProgress(currentPosition);
            setCurrentTimeText(TimeFormatter.format(currentPosition));
          } else {
            seekBar.setProgress(currentPosition);
            setCurrentTimeText("0:00");
          }
          // Only reschedules while playing, so a pause or stop ends the chain without any explicit
          // removal.
          if (audioService.isPlaying()) {
            seekBar.postDelayed(progressUpdater, 1000L);
          }
        }
      }
    }
  };

  @Override
  protected final boolean isHelperEnabled() {
    // Uses the shared static helper with the key none.
    return helper.isEnabled(this, "none");
  }

  @Override
  public final String[] getActivityClasses() {
    return getResources().getStringArray(R.array.activity_000_classes);
  }

  @Override
  protected final String getActivityTitle() {
    return getString(R.string.Audio39395_activity_title);
  }

  // Sets the content view of the activity
  @Override
  protected final void setContentLayout() {
    setContentView(R.layout.audio_main);
  }

  // Called by the system when this activity is created
  @Override
  public void onCreate(Bundle savedInstanceState) {
    // Call order matters here: the control stub must be inflated before the buttons are looked up,
    // and the RecyclerView and layout manager must exist before refreshList can run in the
    // non-expandable branch.
    super.onCreate(savedInstanceState);

    broadcastManager = LocalBroadcastManager.getInstance(this);

    setActivityTitle(R.string.Audio39395_activity_title);

    // Add custom player controls below the content view
    ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
    // With an inflated id of -1 (View.NO_ID) the inflated root keeps the id from its own layout,
    // which applyThemeColors later uses to find R.id.music_controls.
    if (stub != null) {
      stub.setLayoutResource(R.layout.music_controls);
      stub.setInflatedId(-1);
      View inflatedView = stub.inflate();
      if (inflatedView == null) {
        stub.setVisibility(View.GONE);
      }
    }

    // Hook up our play and pause buttons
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

    // Hook up our previous and next buttons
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

    // Not null-checked; refreshList, playTrack and the receivers all dereference recyclerView.
    recyclerView = (RecyclerView) findViewById(R.id.recycler);
    recyclerView.setHasFixedSize(true);

    // use a linear layout manager
    layoutManager = new LinearLayoutManager(this);
    recyclerView.setLayoutManager(layoutManager);

    // True if track info was shown or pending before the activity was recreated
    boolean showingInfo;
    // Restores the track info state that onSaveInstanceState wrote; a saved pendingItem means a
    // fetch was still running, which counts as showing info for the load decision below.
    if (savedInstanceState != null) {
      showingInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
      showingTrackInfo = showingInfo;
      lastBadHtml = savedInstanceState.getString("LastBad7Html");
      pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
      if (pendingItem != null) {
        showingInfo = true;
      }
      trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
      trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
      trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
      trackInfoYear = savedInstanceState.getString("TrackInfoYear");
      trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
      trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
      trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
      statusText = savedInstanceState.getString("StatusText");
      // setTrackTitle also writes statusText back, so restoring it this way both fills the view
      // and keeps the field.
      if (statusText != null) {
        setTrackTitle(statusText);
      }
      startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
      needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
      playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
    } else {
      showingInfo = false;
    }

    Intent intent = getIntent();
    // Only a fresh launch reads the autoplay extra; after recreation it could otherwise start the
    // track again.
    if (intent != null && savedInstanceState == null) {
      autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
      intent.getBooleanExtra("fromNotification", false);
    }
    autoPlayPending = false;

    // When the manager is idle, an expandable list is loaded and otherwise the list is built here.
    // When the manager is already loading or expanding, as after a rotation mid-load, no second
    // request is made and the result is left to arrive through PlaylistManagerReceiver.
    if (!Audio39395_PlaylistManager.isLoadingOrExpanding(this)) {
      // Not loading or expanding; start a load or build the playlist as needed
      playlistExpandable = Playlist.isExpandable(this, R.array.Audio39395_track_types, R.array.Audio39395_track_files);
      if (playlistExpandable) {
        needRefreshAction = true;
        // The maximum age is normally one day, 86,400,000 ms, but 0 when a track info dialog was
        // shown or pending before recreation.
        loadPlaylist(!showingTrackInfo && !showingInfo ? MILLISECONDS_PER_DAY : 0L);
      } else {
        // Build a new playlist and invoke refreshList() to display it
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        // The same id, load mode and owner as in expandPlaylist, so both paths build a playlist
        // with the same identity.
        builder.id = "Audio39395/playlist_341947_214224_39395";
        builder = builder.addTracks(this, R.array.Audio39395_track_files, R.array.Audio39395_track_titles, R.array.Audio39395_track_descriptions, R.array.Audio39395_track_types);
        builder.loadMode = Playlist.LoadMode.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.ownerClassName = getClass().getName();
        playlist = builder.build();
        // In this branch the service is usually not bound yet, so any autoplay waits for
        // onServiceConnected.
        refreshList();
      }
    } else {
      // A restored instance already has these flags from the bundle; only a fresh launch
      // recomputes them.
      if (savedInstanceState == null) {
        playlistExpandable = Playlist.isExpandable(this, R.array.Audio39395_track_types, R.array.Audio39395_track_files);
        needRefreshAction = playlistExpandable;
      }
      // Shows the spinner when an expansion started earlier is still running; PLAYLIST_EXPANDED or
      // an expand error stops it.
      if (Audio39395_PlaylistManager.isExpanding(this)) {
        startRefreshIndicator();
      }
    }

    // Let the user set the volume from the very beginning
    setVolumeControlStream(AudioManager.STREAM_MUSIC);

    AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));

    // Note rotation
    Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
    if (display != null) {
      displayRotation = display.getRotation();
    }

    // -1 asks applyThemeColors to derive the foreground from the toolbar theme.
    applyThemeColors(-1);  // Initially take the colors from the toolbar theme
  }

  /**
   * Tints the control surface: primaryColor goes on play, pause, prev, next and the text views,
   * accentColor on the shuffle and repeat indicators. A color of -1 is the sentinel for the theme
   * path, so passing the value -1 explicitly also derives the color from the theme.
   */
  private void applyThemeColors(int color) {
    // Base tints on the toolbar theme if -1, or on the color passed in explicitly
    if (color == -1) {
      int toolbarTheme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
      if (toolbarTheme != 0) {
        primaryColor = ThemeUtils.getForegroundColor(ThemeUtils.getThemedContext(this, toolbarTheme));
      }
    } else {
      primaryColor = color;
    }
    // Accent starts equal to primary and stays that way when there is no toolbar theme to take a
    // secondary color from.
    accentColor = primaryColor;
    int toolbarTheme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
    if (toolbarTheme != 0) {
      accentColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, toolbarTheme), primaryColor);
    }
    // Set the colors of things in the control surface
    ImageView imageView = (ImageView) findViewById(R.id.play);
    if (imageView != null) {
      imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
    }
    imageView = (ImageView) findViewById(R.id.pause);
    if (imageView != null) {
      imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
    }
    TextView textView = (TextView) findViewById(R.id.track_title);
    if (textView != null) {
      textView.setTextColor(primaryColor);
    }
    textView = (TextView) findViewById(R.id.time_current);
    if (textView != null) {
      textView.setTextColor(primaryColor);
    }
    imageView = (ImageView) findViewById(R.id.prev);
    if (imageView != null) {
      imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
    }
    imageView = (ImageView) findViewById(R.id.next);
    if (imageView != null) {
      imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
    }
    imageView = (ImageView) findViewById(R.id.indicator_shuffle);
    if (imageView != null) {
      imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
    }
    imageView = (ImageView) findViewById(R.id.indicator_repeat);
    if (imageView != null) {
      imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
    }
    textView = (TextView) findViewById(R.id.time_total);
    if (textView != null) {
      textView.setTextColor(primaryColor);
    }
  }

  @Override
  protected final void applyThemeColors(int toolbarColor, int primaryColor1) {
    // -1 leaves the control background unchanged; the primary color is handed on, where -1 again
    // means use the theme.
    if (toolbarColor != -1) {
      toolbarBackground = toolbarColor;
      LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
      if (layout != null) {
        layout.setBackgroundColor(toolbarBackground);
      }
    }
    applyThemeColors(primaryColor1);
  }

  /**
   * Lower-cases the type and adds a suffix; for Audio it returns audio_event.
   */
  private static String getEventPrefix() {
    String eventType = "Audio";
    return eventType.toLowerCase() + "_event";
  }

  // Called by the system when this activity becomes visible
  @Override
  protected void onStart() {
    // Binds the player once per start cycle: bindRequested stays true from this call until onStop,
    // so a second onStart before the connection arrives does not bind twice.
    super.onStart();

    playerType = PodcastPreferences.getPlayerType(this);

    if (!serviceBound && !bindRequested) {
      bindRequested = true;
      Intent intent = new Intent("com.dalvitix.dev10.englishaudiobiblecev.audio.action.START", null, this, AudioService.class);
      // Player type 0 is passed to the service with the bind intent; playTrack and the play button
      // pass the same 0 when starting playback.
      intent.putExtra("com.dalvitix.dev10.englishaudiobiblecev.extra.PLAYER_TYPE", 0);
      bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
    }

    // Register a receiver for broadcasts from the AudioService
    if (audioReceiver == null) {
      IntentFilter filter = new IntentFilter("com.dalvitix.dev10.englishaudiobiblecev.broadcast.STATE_CHANGED");
      filter.addAction("com.dalvitix.dev10.englishaudiobiblecev.broadcast.NOW_PLAYING_TEXT_CHANGED");
      filter.addAction("com.dalvitix.dev10.englishaudiobiblecev.broadcast.POSITION_CHANGED");
      filter.addAction("com.dalvitix.dev10.englishaudiobiblecev.broadcast.TRACK_CHANGED");
      filter.addAction("com.dalvitix.dev10.englishaudiobiblecev.broadcast.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      audioReceiver = new AudioServiceReceiver();
      if (audioReceiver != null) {
        broadcastManager.registerReceiver(audioReceiver, filter);
      }
    }

    // Register a receiver for broadcasts from the SetRingtoneService
    if (ringtoneReceiver == null) {
      IntentFilter filter = new IntentFilter("com.dalvitix.dev10.englishaudiobiblecev.SetRingtoneService.RINGTONE_SET");
      filter.addAction("com.dalvitix.dev10.englishaudiobiblecev.SetRingtoneService.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      ringtoneReceiver = new SetRingtoneReceiver();
      if (ringtoneReceiver != null) {
        broadcastManager.registerReceiver(ringtoneReceiver, filter);
      }
    }

    // Register a receiver for broadcasts from the playlist manager
    if (playlistReceiver == null) {
      IntentFilter playlistFilter =
              new IntentFilter("com.dalvitix.dev10.englishaudiobiblecev.Audio39395.PlaylistManager.broadcast.PLAYLIST_LOADED");
      playlistFilter.addAction("com.dalvitix.dev10.englishaudiobiblecev.Audio39395.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
      playlistFilter.addAction("com.dalvitix.dev10.englishaudiobiblecev.Audio39395.PlaylistManager.broadcast.PLAYLIST_SAVED");
      playlistFilter.addAction("com.dalvitix.dev10.englishaudiobiblecev.Audio39395.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
      playlistFilter.addAction("com.dalvitix.dev10.englishaudiobiblecev.Audio39395.PlaylistManager.broadcast.ERROR");
      playlistFilter.addCategory(Intent.CATEGORY_DEFAULT);
      playlistReceiver = new PlaylistManagerReceiver();
      if (playlistReceiver != null) {
        broadcastManager.registerReceiver(playlistReceiver, playlistFilter);
      }
    }

    // Drawn before the connection exists, so this usually shows the idle state; onServiceConnected
    // draws again with the service.
    refreshPlaybackControls();
  }

  @Override
  protected void onRestart() {
    // Only expandable lists refresh here: an EXPANDED status makes the manager expand again, a
    // SAVED status reloads the saved file if it is under a day old, and any other status does
    // nothing.
    super.onRestart();
    if (playlistExpandable) {
      AdManager.refresh();
      PlaylistStatus status = Audio39395_PlaylistManager.getStatus(this);
      if (status == PlaylistStatus.EXPANDED) {
        expandPlaylist();
      } else if (status == PlaylistStatus.SAVED) {
        loadPlaylist(MILLISECONDS_PER_DAY);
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
    // Saves the scroll position and the playlist's player state and current index on every pause,
    // so refreshList can scroll back when the activity returns.
    super.onPause();

    // Save the current position in the current playlist
    savePlaylistPosition();

    configRetained = false;
  }

  @Override
  public final void refreshAds() {
    super.refreshAds();

    AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
  }

  @Override
  protected void onStop() {
    // An expandable list is saved here unless the manager is already saving or expanding, which
    // avoids two overlapping requests for the same file.
    super.onStop();

    // Have the playlist manager save if needed
    if (playlistExpandable && !Audio39395_PlaylistManager.isSavingOrExpanding(this)) {
      savePlaylist();
    }

    if (cacheSyncTask != null) {
      cacheSyncTask.cancel(true);
      cacheSyncTask = null;
    }

    // Clearing bindRequested lets the next onStart bind again.
    if (serviceBound) {
      unbindService(playerConnection);
      serviceBound = false;
      bindRequested = false;
    }

    // Unregister broadcast receivers
    if (audioReceiver != null) {
      broadcastManager.unregisterReceiver(audioReceiver);
      audioReceiver = null;
    }
    if (ringtoneReceiver != null) {
      broadcastManager.unregisterReceiver(ringtoneReceiver);
      ringtoneReceiver = null;
    }
    if (playlistReceiver != null) {
      broadcastManager.unregisterReceiver(playlistReceiver);
      playlistReceiver = null;
    }

    // Nulling these makes the next refreshPlaybackControls look them up again and lets it replace
    // the track title.
    trackTitleView = null;
    seekBar = null;

    stopRefreshIndicator();
  }

  @Override
  protected void onDestroy() {
    // The running metadata task is cancelled and dropped, and the blink timer stopped, before the
    // activity is torn down.
    if (metadataTask != null) {
      metadataTask.cancel(true);
      metadataTask = null;
    }
    pendingItem = null;
    audioService = null;
    blinkTimer.stop();

    super.onDestroy();
  }

  @Override
  public Object onRetainCustomNonConfigurationInstance() {
    // The flag is set for the period until the next onPause.
    configRetained = true;
    return super.onRetainCustomNonConfigurationInstance();
  }

  /**
   * True only when the service is known and its playlist is the same as this activity's by
   * isSamePlaylist; most controls and every service broadcast are gated on it.
   */
  private boolean isPlayingThisPlaylist() {
    boolean isPlaying = false;
    if (audioService != null && playlist != null) {
      Playlist servicePlaylist = audioService.getPlaylist();
      isPlaying = playlist.isSamePlaylist(servicePlaylist);
    }

    return isPlaying;
  }

  // Saves this instance. This instance can be restored later in onCreate(), if needed
  @Override
  public void onSaveInstanceState(Bundle savedInstanceState) {
    // Every key written here is read back in onCreate with the same name; the scroll position is
    // only written while the dialog is shown, and otherwise onCreate falls back to 0.
    super.onSaveInstanceState(savedInstanceState);

    if (pendingItem != null) {
      savedInstanceState.putParcelable("GettingTrackInfo", pendingItem);
    }
    savedInstanceState.putString("LastBad7Html", lastBadHtml);
    savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
    if (showingTrackInfo && trackInfoView != null) {
      View scrollView = trackInfoView.findViewById(R.id.scrollview);
      if (scrollView != null) {
        trackInfoScrollY = scrollView.getScrollY();
        savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
      }
    }
    savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
    savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
    savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
    savedInstanceState.putString("TrackInfoYear", trackInfoYear);
    savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
    savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);
    savedInstanceState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
    savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
    savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
    savedInstanceState.putString("StatusText", statusText);
  }

  @Override
  protected void onRestoreInstanceState(Bundle savedInstanceState) {
    super.onRestoreInstanceState(savedInstanceState);

    // The restorable state is handled in onCreate()
  }

  private void expandPlaylist() {
    // Asks the manager to expand the playlist, using the same identity as the list built in
    // onCreate and the same track resource arrays, and marks it to be saved to
    // Audio39395_playlist.json afterwards.
    Intent managerIntent = new Intent(
            "com.dalvitix.dev10.englishaudiobiblecev.Audio39395.PlaylistManager.action.EXPAND",
            null,
            getApplicationContext(),
            Audio39395_PlaylistManager.class);

    // Set load options for this activity, same as when it builds the playlist normally
    Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
    builder.id = "Audio39395/playlist_341947_214224_39395";
    builder.loadMode = Playlist.LoadMode.AUTOMATIC;
    builder.shuffleMode = getShuffleMode();
    builder.repeatMode = getRepeatMode();
    builder.ownerClassName = getClass().getName();
    // The manager gets the playlist through its static setter before the EXPAND request is
    // started.
    Audio39395_PlaylistManager.setCurrentPlaylist(builder.build());

    managerIntent.putExtra("com.dalvitix.dev10.englishaudiobiblecev.PlaylistManager.extra.FILES_RES_ID", R.array.Audio39395_track_files);
    managerIntent.putExtra("com.dalvitix.dev10.englishaudiobiblecev.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio39395_track_titles);
    managerIntent.putExtra("com.dalvitix.dev10.englishaudiobiblecev.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio39395_track_descriptions);
    managerIntent.putExtra("com.dalvitix.dev10.englishaudiobiblecev.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio39395_track_types);
    managerIntent.putExtra("com.dalvitix.dev10.englishaudiobiblecev.PlaylistManager.extra.FILENAME", "Audio39395_playlist.json");

    // Playlist will be saved after expanding
    managerIntent.putExtra("com.dalvitix.dev10.englishaudiobiblecev.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

    startService(managerIntent);
    // The spinner runs until PLAYLIST_EXPANDED or an ERROR broadcast with ERROR_EXPANDING arrives.
    startRefreshIndicator();
  }

  private void refreshList() {
    // Returns early when the view is not yet there; onCreate sets it before any caller runs.
    if (recyclerView == null) {
      return;
    }

    // The adapter is created once with this activity as both listeners, and later playlists are
    // only swapped in.
    if (recyclerView.getAdapter() == null) {
      PlaylistAdapter myAdapter = new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio39395);
      recyclerView.setAdapter(myAdapter);
    } else {
      PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
      if (adapter != null) {
        adapter.setPlaylist(playlist);
      }
    }

    // Scroll to the remembered position in the list if possible
    SharedPreferences preferences = getPreferences(MODE_PRIVATE);
    if (preferences != null) {
      // listIndex is the first fully visible row saved by savePlaylistPosition, or 0 when none is
      // saved.
      int listIndex = preferences.getInt("listIndex", 0);  // 0 if not found

      if (layoutManager != null) {
        layoutManager.scrollToPosition(listIndex);
      }
    }

    // If the service isn't bound yet, this is done again once it is
    if (playlist != null && audioService != null) {
      if (autoPlayTrack >= 0) {
        boolean sameServicePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
        // The condition reads stopped || (paused && other playlist): playback starts when the
        // service is idle or paused on a different list, but never interrupts a pause on this one.
        // If it does not start, the request is still consumed.
        if (audioService.isStopped() || audioService.isPaused() && !sameServicePlaylist) {
          playTrack(autoPlayTrack);
        }
        autoPlayTrack = -1;
      } else if (autoPlayPending) {
        boolean sameServicePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
        if (audioService.isStopped() || audioService.isPaused() && !sameServicePlaylist) {
          playTrack(0);
        }
      } else {
        // With no autoplay request the method returns before clearing autoPlayPending.
        return;
      }
      autoPlayPending = false;
    }
  }

  /**
   * Plays a track when it is selected
   */
  @Override
  public final void onItemClick(int trackIndex) {
    // Negative positions, such as RecyclerView.NO_POSITION (-1), are ignored.
    if (trackIndex < 0) {
      return;
    }

    playTrack(trackIndex);

    getEventPrefix();
    getString(R.string.Audio39395_activity_title);
    Analytics.logEvent("Audio", "Play", "Audio39395");
  }

  /**
   * Sets the playlist's current index first so the adapter and the service see the same selection,
   * then registers the playlist and sends a PLAY intent with the index. Nothing is sent while the
   * service reference is null.
   */
  private void playTrack(int trackIndex) {
    if (playlist != null) {
      playlist.setCurrentIndex(trackIndex);
    }
    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
    AudioItem item = null;
    if (adapter != null) {
      item = (AudioItem) adapter.getItem(trackIndex);
    }
    if (item != null && audioService != null) {
      // Register this playlist with audioService
      audioService.setPlaylist(playlist);
      audioService.retryCount = 0;
      audioService.setAutoPlay(false);

      // The same intent is reused for bindService below when the service is not bound, so binding
      // targets the same service class.
      Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
      intent.putExtra("com.dalvitix.dev10.englishaudiobiblecev.extra.TRACK_INDEX", trackIndex);
      startService(intent);

      // Clearing the view reference makes refreshPlaybackControls replace the title with the
      // service's now playing text.
      trackTitleView = null;

      // When not bound, the method returns after requesting the bind; onServiceConnected draws the
      // controls.
      if (!serviceBound) {
        bindRequested = true;
        bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        return;
      }
      refreshPlaybackControls();
    }
  }

  private SharedPreferences getPrefs() {
    // Shuffle and repeat modes live in a named preferences file, separate from the per-activity
    // getPreferences file that holds listIndex, player state and current track.
    SharedPreferences preferences =
            getSharedPreferences(ACTIVITY_AUDIO_PREFERENCES, MODE_PRIVATE);

    return preferences;
  }

  /**
   * Applies a repeat mode everywhere it is kept: the service, the local playlist, the indicator
   * and the stored preference, written with commit so the next getRepeatMode reads it. A toast is
   * shown only for a non-empty message, so menu callers pass null.
   */
  private void setRepeatMode(Playlist.RepeatMode repeatMode, String toast) {
    // Update everywhere
    if (audioService != null) {
      audioService.setRepeatMode(repeatMode);
    }
    if (playlist != null) {
      playlist.repeatMode = repeatMode;
    }
    updateRepeatIcon(repeatMode);
    SharedPreferences preferences = getPrefs();
    if (preferences != null) {
      SharedPreferences.Editor editor = preferences.edit();
      if (editor != null) {
        editor.putString(REPEAT_MODE_KEY, repeatMode.name());
        editor.commit();
      }
    }

    if (toast != null && toast.length() > 0) {
      showStatusToast(toast);
    }
  }

  /**
   * Sets the shuffle mode on both playlists and reshuffles where needed. When the service holds
   * the very object adopted in onServiceConnected, hasSameOrder is already true after the local
   * shuffle, so the list is not shuffled twice.
   */
  private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toast) {
    if (playlist != null) {
      playlist.shuffleMode = shuffleMode;
      if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
        playlist.shuffle();
      }
    }
    Playlist servicePlaylist = null;
    if (audioService != null) {
      servicePlaylist = audioService.getPlaylist();
    }
    if (servicePlaylist != null) {
      servicePlaylist.shuffleMode = shuffleMode;
      if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
        // Keep the service's order if it already matches this playlist
        if (playlist != null ? !servicePlaylist.hasSameOrder(playlist) : true) {
          servicePlaylist.shuffle();
        }
      }
    }
    updateShuffleIcon(shuffleMode);
    SharedPreferences preferences = getPrefs();
    if (preferences != null) {
      SharedPreferences.Editor editor = preferences.edit();
      if (editor != null) {
        editor.putString(PLAYLIST_MODE_KEY, shuffleMode.name());
        editor.commit();
      }
    }

    if (toast != null && toast.length() > 0) {
      showStatusToast(toast);
    }
  }

  private Playlist.RepeatMode getRepeatMode() {
    // Use the saved setting, then the playlist's, then the service's, or the default (Off)
    SharedPreferences preferences = getPrefs();
    Playlist.RepeatMode repeatMode = null;
    if (preferences != null) {
      repeatMode = Playlist.RepeatMode.valueOf(preferences.getString(REPEAT_MODE_KEY, Playlist.RepeatMode.OFF.name()));
    }
    if (repeatMode == null) {
      if (playlist != null) {
        repeatMode = playlist.repeatMode;
      } else if (audioService != null) {
        repeatMode = audioService.getRepeatMode();
      } else {
        repeatMode = Playlist.RepeatMode.OFF;
      }
    }

    return repeatMode;
  }

  private Playlist.ShuffleMode getShuffleMode() {
    // Use the saved setting, then the playlist's, then the service's, or the default (Sequential)
    SharedPreferences preferences = getPrefs();
    Playlist.ShuffleMode shuffleMode = null;
    if (preferences != null) {
      shuffleMode = Playlist.ShuffleMode.valueOf(preferences.getString(PLAYLIST_MODE_KEY, Playlist.ShuffleMode.SEQUENTIAL.name()));
    }
    if (shuffleMode == null) {
      if (playlist != null) {
        shuffleMode = playlist.shuffleMode;
      } else if (audioService != null) {
        shuffleMode = audioService.getShuffleMode();
      } else {
        shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
      }
    }

    return shuffleMode;
  }

  private void savePlaylistPosition() {
    // Save the first completely visible item position in the list, or 0 if there is none
    if (layoutManager != null) {
      int firstItemVisible = layoutManager.findFirstCompletelyVisibleItemPosition();
      if (firstItemVisible == RecyclerView.NO_POSITION) {
        firstItemVisible = 0;
      }
      SharedPreferences preferences = getPreferences(MODE_PRIVATE);
      if (preferences != null) {
        SharedPreferences.Editor editor = preferences.edit();
        if (editor != null) {
          editor.putInt("listIndex", firstItemVisible);

          if (playlist != null) {
            editor.putString(PLAYER_STATE_KEY, playlist.playerState.name());
            editor.putInt(CURRENT_TRACK_KEY, playlist.getCurrentIndex());
          }

          editor.commit();
        }
      }
    }
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    // Shows share as a toolbar action when enabled and keeps the refresh item only when
    // needRefreshAction is set, caching it so startRefreshIndicator can expand it.
    MenuInflater inflater = getMenuInflater();
    inflater.inflate(R.menu.audio_list_options_menu, menu);

    if (shareMenuItemEnabled) {
      MenuItem menuItem = menu.findItem(R.id.share);
      if (menuItem != null) {
        menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        if (menuItem != null) {
          menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
          menuItem.setIcon(R.drawable.ic_share_black_24dp);
        }
      }
    } else {
      menu.removeItem(R.id.share);
    }

    if (needRefreshAction) {
      refreshMenuItem = menu.findItem(R.id.refresh);
      // A spinner requested before the menu existed is started now.
      if (startProgressWhenReady) {
        startRefreshIndicator();
      }
    } else {
      refreshMenuItem = null;
      menu.removeItem(R.id.refresh);
    }

    return super.createOptionsMenu(inflater, menu);
  }

  // Called by the system when the user attempts to open the menu to update dynamic items in the options menu
  @Override
  public boolean onPrepareOptionsMenu(Menu menu) {
    // Checks the submenu entry for the current shuffle mode; any mode other than SEQUENTIAL maps
    // to shuffle on.
    MenuItem topMenuItem = menu.findItem(R.id.shuffle_mode);
    if (topMenuItem != null) {
      SubMenu subMenu = topMenuItem.getSubMenu();
      if (subMenu != null) {
        // Sets the selection to the current mode
        Playlist.ShuffleMode shuffleMode = getShuffleMode();
        int menuItemId = shuffleMode == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
        MenuItem menuItem = subMenu.findItem(menuItemId);
        if (menuItem != null) {
          menuItem.setChecked(true);
        }
      }
    }

    topMenuItem = menu.findItem(R.id.repeat_mode);
    if (topMenuItem != null) {
      SubMenu subMenu = topMenuItem.getSubMenu();
      if (subMenu != null) {
        // ONE_TRACK and ALL_TRACKS have their own items; OFF and any other mode check repeat off.
        Playlist.RepeatMode repeatMode = getRepeatMode();
        int menuItemId = R.id.repeat_mode_off;
        switch (repeatMode) {
          case ONE_TRACK:
            menuItemId = R.id.repeat_mode_single;
            break;

          case ALL_TRACKS:
            menuItemId = R.id.repeat_mode_all;
            break;

          default:
            break;
        }
        MenuItem menuItem = subMenu.findItem(menuItemId);
        if (menuItem != null) {
          menuItem.setChecked(true);
        }
      }
    }

    return super.onPrepareOptionsMenu(menu);
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem menuItem) {
    boolean processed = false;
    switch (menuItem.getItemId()) {
      case R.id.goto_current_track:
        // isPlayingThisPlaylist returns true only with a non-null service, so the dereferences
        // that follow are guarded by the short-circuit.
        if (isPlayingThisPlaylist() && audioService.getPlaylist().getCurrentIndex() != -1) {
          layoutManager.scrollToPosition(audioService.getPlaylist().getCurrentIndex());
        } else {
          Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
        }
        processed = true;
        break;

      case R.id.refresh:
        // Saving the position first lets refreshList scroll back to it once the expanded list
        // arrives.
        savePlaylistPosition();
        expandPlaylist();
        getEventPrefix();
        getString(R.string.Audio39395_activity_title);
        Analytics.logEvent("Audio", "Refresh", "Audio39395");
        Analytics.logDetail("Audio", "Refresh", null);
        processed = true;
        break;

      case R.id.repeat_mode_all:
        if (playlist != null) {
          setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
          processed = true;
        }
        break;

      case R.id.repeat_mode_off:
        if (playlist != null) {
          setRepeatMode(Playlist.RepeatMode.OFF, null);
          processed = true;
        }
        break;

      case R.id.repeat_mode_single:
        if (playlist != null) {
          setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
          processed = true;
        }
        break;

      case R.id.share:
        // The share text prefers what the service is playing: its now playing text, unless it is
        // the no track string, then the current item's shareable uri after a space. Without a
        // service track it uses describeItem on the playlist's current item. The label fallback
        // applies only when the text is still empty at the end.
        String describeItem = "";
        if (audioService != null && audioService.hasTrack()) {
          // Describe what the service is playing
          String streamName = audioService.getNowPlayingText();
          if (streamName != null && streamName.length() > 0 && !streamName.equals(getString(R.string.no_track))) {
            describeItem = getString(R.string.listening_to, streamName);
          }
          AudioItem audioItem = audioService.getCurrentItem();
          if (audioItem != null && audioItem.hasShareableUri()) {
            if (describeItem.length() > 0) {
              describeItem += " ";
            }
            describeItem += audioItem.uri;
          }
        } else if (playlist != null && playlist.getCurrentIndex() != -1) {
          describeItem = describeItem(playlist.getCurrentItem());
        }
        if (describeItem.length() == 0) {
          describeItem = getString(R.string.listening_to, PlaybackLabels.getLabel(this, currentTrackIndex));
        }

        Intent shareIntent = new Intent(Intent.ACTION_SEND);
        shareIntent.setType("text/plain");
        shareIntent.putExtra(Intent.EXTRA_TEXT, describeItem);
        startActivity(shareIntent);

        processed = true;
        break;

      // These two cases leave processed false, so the superclass also receives the selection.
      case R.id.shuffle_mode_off:
        setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
        break;

      case R.id.shuffle_mode_on:
        setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
        break;

      case R.id.stop:
        if (audioService != null) {
          Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
          startService(stopIntent);
        }
        processed = true;
        break;

      default:
        break;
    }

    if (processed) {
      return true;
    }

    return super.onOptionsItemSelected(menuItem);
  }

  @Override
  public final void onCreateItemContextMenu(ContextMenu contextMenu, int position) {
    // Positions outside the playlist get no menu at all.
    if (playlist == null || !playlist.isValidIndex(position)) {
      return;
    }
    AudioItem item = playlist.getItem(position);
    if (item != null) {
      contextMenu.setHeaderTitle(item.title);
      contextMenu.add(MENU_GROUP_TRACK_INFO, position, 0, R.string.audio_context_menu_track_info);
    } else {
      contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
    }

    if (ringtoneMenuEnabled) {
      // The ringtone entry is only offered on a device with a phone, see canSetRingtone.
      if (canSetRingtone()) {
        contextMenu.add(MENU_GROUP_RINGTONE, position, 0,
                R.string.audio_context_menu_ringtone);
      }
    }
    if (notificationMenuEnabled) {
      contextMenu.add(MENU_GROUP_NOTIFICATION, position, 0,
              R.string.audio_context_menu_notification_sound);
    }
    if (alarmMenuEnabled) {
      contextMenu.add(MENU_GROUP_ALARM, position, 0,
              R.string.audio_context_menu_alarm_sound);
    }
    if (shareMenuEnabled) {
      contextMenu.add(MENU_GROUP_SHARE, position, 0, R.string.audio_context_menu_share);
    }
  }

  @Override
  public boolean onContextItemSelected(final MenuItem contextMenuItem) {
    boolean processed = true;

    // The item id carries the track position; -1 is not a track and goes straight to the
    // superclass.
    final int trackIndex = contextMenuItem.getItemId();
    if (trackIndex == -1) {
      return super.onContextItemSelected(contextMenuItem);
    }

    // The group ID tells what the menu item is
    int groupId = contextMenuItem.getGroupId();
    switch (groupId) {
      // The sound cases first need system settings write access, which is only checked from
      // Android M: with it the storage permission step runs, without it the user is sent to the
      // settings screen and onActivityResult continues the chain.
      case MENU_GROUP_RINGTONE:
        if (ringtoneMenuEnabled) {
          if (canWriteSettings()) {
            requestStoragePermission(MENU_GROUP_RINGTONE, trackIndex);
          } else {
            requestWriteSettings(MENU_GROUP_RINGTONE, trackIndex);
          }
        }
        break;

      case MENU_GROUP_NOTIFICATION:
        if (notificationMenuEnabled) {
          if (canWriteSettings()) {
            requestStoragePermission(MENU_GROUP_NOTIFICATION, trackIndex);
          } else {
            requestWriteSettings(MENU_GROUP_NOTIFICATION, trackIndex);
          }
        }
        break;

      case MENU_GROUP_ALARM:
        if (alarmMenuEnabled) {
          if (canWriteSettings()) {
            requestStoragePermission(MENU_GROUP_ALARM, trackIndex);
          } else {
            requestWriteSettings(MENU_GROUP_ALARM, trackIndex);
          }
        }
        break;

      case MENU_GROUP_SHARE: {
        Intent shareIntent = null;
        if (shareMenuEnabled) {
          if (playlist != null) {
            AudioItem audioItem = playlist.getItem(trackIndex);

            if (audioItem != null) {
              String describeItem = describeItem(audioItem);
              if (describeItem.length() == 0) {
                describeItem = getString(R.string.listening_to, PlaybackLabels.getLabel(this, currentTrackIndex));
              }

              shareIntent = new Intent(Intent.ACTION_SEND);
              shareIntent.setType("text/plain");
              shareIntent.putExtra(Intent.EXTRA_TEXT, describeItem);
            } else {
              Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            }
          } else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
          }
          if (shareIntent != null) {
            startActivity(shareIntent);
          }
        }
        break;
      }

      // Downloads a track and has it played afterwards: a PLAY intent for the service is wrapped
      // in a PendingIntent and given to the cache service, which receives it directly when bound
      // or as an AUTOPLAY extra otherwise. Live streams and non-downloadable items are skipped.
      case MENU_GROUP_PLAY_AFTER_DOWNLOAD: {
        // Download the track and play it once the download succeeds
        if (playlist == null) {
          break;
        }
        AudioItem playAfterDlItem = playlist.getItem(trackIndex);
        if (playAfterDlItem == null || !playAfterDlItem.isDownloadable() || playAfterDlItem.type.isLiveStream()) {
          break;
        }
        // Each PendingIntent gets a fresh request code from IdGenerator, so an equal intent
        // created for another track produces a separate PendingIntent instead of matching an
        // existing one.
        int requestCode = IdGenerator.next();
        Playlist theList = this.playlist;
        String title = playAfterDlItem.title;
        Intent service = new Intent(
                "com.dalvitix.dev10.englishaudiobiblecev.audio.action.PLAY",
                null,
                this,
                AudioService.class);
        service.putExtra("com.dalvitix.dev10.englishaudiobiblecev.extra.TRACK_INDEX", trackIndex);
        service.putExtra("com.dalvitix.dev10.englishaudiobiblecev.extra.PLAYER_TYPE", 0);
        if (theList != null) {
          service.putExtra("com.dalvitix.dev10.englishaudiobiblecev.extra.PLAYLIST_ID", theList.id);
        }
        service.putExtra("com.dalvitix.dev10.englishaudiobiblecev.extra.PLAYLIST_MANAGER_PREFIX",
                Audio39395_PlaylistManager.getActionPrefix());
        if (title != null && !title.isEmpty()) {
          service.putExtra("com.dalvitix.dev10.englishaudiobiblecev.extra.TITLE", title);
        }
        // A second PendingIntent carries a load request for the saved playlist file, so the
        // service can get the list back from the manager.
        Intent reloadIntent = Audio39395_PlaylistManager.createLoadIntent(this, "Audio39395_playlist.json");
        service.putExtra("com.dalvitix.dev10.englishaudiobiblecev.extra.PLAYLIST_LOAD_INTENT",
                PendingIntent.getService(this, IdGenerator.next(), reloadIntent, 0));
        PendingIntent playIntent = PendingIntent.getService(this, requestCode, service, 0);
        if (playIntent != null) {
          if (cacheService != null) {
            cacheService.downloadFile(playAfterDlItem.uri, false, true, playIntent);
          } else {
            Intent cacheIntent = new Intent(
                    "com.dalvitix.dev10.englishaudiobiblecev.AudioCache.action.DOWNLOAD",
                    null,
                    getApplicationContext(),
                    AudioCacheService.class);
            cacheIntent.putExtra("com.dalvitix.dev10.englishaudiobiblecev.extra.FROM_URI", playAfterDlItem.uri);
            cacheIntent.putExtra("com.dalvitix.dev10.englishaudiobiblecev.extra.AUTOPLAY", true);
            cacheIntent.putExtra("com.dalvitix.dev10.englishaudiobiblecev.extra.AUTOPLAY_INTENT", playIntent);
            startService(cacheIntent);
          }
          getEventPrefix();
          getString(R.string.Audio39395_activity_title);
          Analytics.logEvent("Audio", "Play", "Audio39395");
        } else {
          Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
        }
        break;
      }

      // Downloads without playing; the direct call is used when the cache service is bound,
      // otherwise a DOWNLOAD intent with AUTOPLAY false starts it.
      case MENU_GROUP_DOWNLOAD: {
        // Start the cache service to download an item
        if (playlist == null) {
          break;
        }
        AudioItem audioItem = playlist.getItem(trackIndex);
        if (audioItem == null || !audioItem.isDownloadable() || audioItem.type.isLiveStream()) {
          break;
        }
        if (cacheService != null) {
          cacheService.downloadFile(audioItem.uri);
        } else {
          Intent cacheIntent = new Intent(
                  "com.dalvitix.dev10.englishaudiobiblecev.AudioCache.action.DOWNLOAD",
                  null,
                  getApplicationContext(),
                  AudioCacheService.class);
          cacheIntent.putExtra("com.dalvitix.dev10.englishaudiobiblecev.extra.FROM_URI", audioItem.uri);
          cacheIntent.putExtra("com.dalvitix.dev10.englishaudiobiblecev.extra.AUTOPLAY", false);
          startService(cacheIntent);
        }
        break;
      }

      // Cancelling needs the bound cache service; without it the selection does nothing.
      case MENU_GROUP_CANCEL_DOWNLOAD: {
        if (playlist != null && cacheService != null) {
          AudioItem audioItem = playlist.getItem(trackIndex);
          if (audioItem != null) {
            cacheService.cancelDownload(audioItem.uri);
          }
        }
        break;
      }

      case MENU_GROUP_PLAY:
      case MENU_GROUP_PLAY_TRACK:
        playTrack(trackIndex);
        getEventPrefix();
        getString(R.string.Audio39395_activity_title);
        Analytics.logEvent("Audio", "Play", "Audio39395");
        break;

      // Pause and stop act only when this playlist is the service's and the chosen track is its
      // current one, so a menu on another row cannot stop unrelated playback.
      case MENU_GROUP_PAUSE:
        if (audioService != null && playlist != null
                && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex)) {
          audioService.retryCount = 0;
          audioService.setAutoPlay(false);
          Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
          startService(pauseIntent);
        }
        break;

      case MENU_GROUP_STOP:
        if (audioService != null && playlist != null
                && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex)) {
          audioService.retryCount = 0;
          audioService.setAutoPlay(false);
          Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
          startService(stopIntent);
        }
        break;

      // For the track now playing, the player seeks to 0 and the stored progress is reset; for any
      // other track only the stored progress is reset, which needs the bound cache service. The
      // list redraws only when something was reset.
      case MENU_GROUP_MARK_AS_UNPLAYED: {
        if (audioService == null || playlist == null) {
          break;
        }
        boolean markAsUnplayed = false;
        if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex)) {
          audioService.retryCount = 0;
          audioService.setAutoPlay(false);
          audioService.seekTo(0);
          if (cacheService != null) {
            cacheService.setProgress(playlist.getUri(trackIndex), 0);
          }
          markAsUnplayed = true;
        } else if (cacheService != null) {
          cacheService.setProgress(playlist.getUri(trackIndex), 0);
          markAsUnplayed = true;
        }
        if (markAsUnplayed) {
          RecyclerView.Adapter adapter = recyclerView.getAdapter();
          if (adapter != null) {
            adapter.notifyDataSetChanged();
          }
        }
        break;
      }

      case MENU_GROUP_DELETE: {
        // Delete the item from the cache
        if (playlist == null) {
          break;
        }
        AudioItem deleteAudioItem = playlist.getItem(trackIndex);
        if (deleteAudioItem == null) {
          break;
        }
        if (cacheService != null) {
          cacheService.deleteFile(deleteAudioItem.uri);
        } else {
          Intent cacheIntent = new Intent(
                  "com.dalvitix.dev10.englishaudiobiblecev.AudioCache.action.DELETE",
                  null,
                  getApplicationContext(),
                  AudioCacheService.class);
          cacheIntent.putExtra("com.dalvitix.dev10.englishaudiobiblecev.extra.FROM_URI", deleteAudioItem.uri);
          startService(cacheIntent);
        }
        break;
      }

      // pendingItem must be set before showDialog, because onPrepareDialog reads it to start the
      // fetch.
      case MENU_GROUP_TRACK_INFO:
        if (playlist != null) {
          AudioItem trackInfoItem = playlist.getItem(trackIndex);
          if (trackInfoItem != null) {
            trackInfoItem.type.isLiveStream();
            pendingItem = trackInfoItem;
            showDialog(DIALOG_GETTING_TRACK_INFO_ID);
          }
        }
        break;

      default:
        processed = false;
        break;
    }

    if (processed) {
      return true;
    }

    return super.onContextItemSelected(contextMenuItem);
  }

  /**
   * Records the pending request, then asks for storage permission, showing the rationale first
   * when the system suggests it. The sound type is the request code, so onRequestPermissionsResult
   * knows which sound to set. With permission already granted the sound is set at once and the
   * pending state cleared.
   */
  private void requestStoragePermission(int soundType, int trackIndex) {
    pendingPermissionRequest = soundType;
    pendingTrackIndex = trackIndex;

    if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
      // We don't have permission yet. Put up a rationale or ask for it
      if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
        String message = getString(R.string.file_save_permission_request);
        showPermissionRationale(message,
                new DialogInterface.OnClickListener() {
                  @Override
                  public final void onClick(DialogInterface dialog, int which) {
                    switch (which) {
                      case DialogInterface.BUTTON_NEGATIVE:
                        pendingPermissionRequest = -1;
                        pendingTrackIndex = -1;
                        break;

                      case DialogInterface.BUTTON_POSITIVE:
                        // The request code is read from the field at click time and equals
                        // soundType, since nothing else changes it while the dialog is up.
                        ActivityCompat.requestPermissions(Audio39395.this,
                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                pendingPermissionRequest);
                        break;

                      default:
                        pendingPermissionRequest = -1;
                        pendingTrackIndex = -1;
                        break;
                    }
                  }
                },
                new DialogInterface.OnCancelListener() {
                  @Override
                  public final void onCancel(DialogInterface dialog) {
                    pendingPermissionRequest = -1;
                    pendingTrackIndex = -1;
                  }
                });

      } else {
        ActivityCompat.requestPermissions(this,
                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                soundType);
      }
    } else {
      // Already have permission; do the original command
      switch (soundType) {
        case MENU_GROUP_RINGTONE:
          setAsSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
          break;

        case MENU_GROUP_NOTIFICATION:
          setAsSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
          break;

        case MENU_GROUP_ALARM:
          setAsSound(trackIndex, RingtoneManager.TYPE_ALARM);
          break;

        default:
          break;
      }

      pendingPermissionRequest = -1;
      pendingTrackIndex = -1;
    }
  }

  private void showPermissionRationale(String message, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener) {
    // One listener serves both buttons and tells them apart by the which argument; a back press or
    // outside tap goes to the cancel listener instead.
    new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, clickListener).setNegativeButton(android.R.string.cancel, clickListener).setOnCancelListener(cancelListener).create().show();
  }

  @Override
  public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
    // Dispatches on the sound type used as request code; an empty result array means the request
    // was cancelled and nothing is set. Unknown codes go to the superclass. The pending fields are
    // cleared in every case.
    switch (requestCode) {
      // If request is cancelled, the result arrays are empty
      case MENU_GROUP_RINGTONE:
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          setAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
        }
        break;

      case MENU_GROUP_NOTIFICATION:
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          setAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
        }
        break;

      case MENU_GROUP_ALARM:
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          setAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
        }
        break;

      default:
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        break;
    }
    pendingPermissionRequest = -1;
    pendingTrackIndex = -1;
  }

  /**
   * Always shows the rationale; the positive button opens the system screen for this package's
   * write settings access with request code 50, which onActivityResult matches. The pending fields
   * stay set across that round trip.
   */
  private void requestWriteSettings(int soundType, int trackIndex) {
    pendingPermissionRequest = soundType;
    pendingTrackIndex = trackIndex;

    String message = getString(R.string.write_settings_permission_request);
    showPermissionRationale(message,
            new DialogInterface.OnClickListener() {
              @Override
              public final void onClick(DialogInterface dialog, int which) {
                switch (which) {
                  case DialogInterface.BUTTON_NEGATIVE:
                    pendingPermissionRequest = -1;
                    pendingTrackIndex = -1;
                    break;

                  case DialogInterface.BUTTON_POSITIVE:
                    Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                    intent.setData(Uri.parse("package:com.dalvitix.dev10.englishaudiobiblecev"));
                    startActivityForResult(intent, 50);
                    break;

                  default:
                    pendingPermissionRequest = -1;
                    pendingTrackIndex = -1;
                    break;
                }
              }
            },
            new DialogInterface.OnCancelListener() {
              @Override
              public final void onCancel(DialogInterface dialog) {
                pendingPermissionRequest = -1;
                pendingTrackIndex = -1;
              }
            });
  }

  private boolean canWriteSettings() {
    // Before Android M (API 23) write access needs no user grant, so the check reports true.
    boolean canWriteSettings = true;

    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
      canWriteSettings = Settings.System.canWrite(this);
    }

    return canWriteSettings;
  }

  // Fills in the track info and shows it in place of the progress dialog
  void showTrackInfo(final AudioItem item, final StreamMetadata metadata) {
    // The task and pending item are cleared at once, while the dialog switch is posted to the
    // handler so it runs on the UI thread even when the callback does not; it removes the progress
    // dialog, fills the fields, resets the scroll to the top and shows the result.
    metadataTask = null;
    pendingItem = null;
    if (handler != null) {
      handler.post(new Runnable() {
        @Override
        public final void run() {
          removeDialog(DIALOG_GETTING_TRACK_INFO_ID);
          fillTrackInfo(item, metadata);
          trackInfoScrollY = 0;
          showingTrackInfo = true;
          showDialog(DIALOG_TRACK_INFO_ID);
          // The analytics detail depends only on whether the uri equals lastBadHtml.
          if (hasNewMetadata(item.uri)) {
            Analytics.logDetail("Audio", "Show Track Info", "Valid 7.html");
            return;
          }
          Analytics.logDetail("Audio", "Show Track Info", "Invalid 7.html");
        }
      });
    }
  }

  private boolean hasNewMetadata(String uri) {
    // True unless this uri is the last one known to have no valid 7.html
    return uri != null && !uri.equals(lastBadHtml);
  }

  @Override
  protected Dialog onCreateDialog(int aId) {
    Dialog dialog;
    switch (aId) {
      case DIALOG_TRACK_INFO_ID:
        // The view is kept in a field so onPrepareDialog and onSaveInstanceState can find its
        // subviews; OK and cancel both clear showingTrackInfo.
        trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
        dialog = new AlertDialog.Builder(this)
            .setTitle(R.string.track_info_dialog_title)
            .setView(trackInfoView)
            .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
              @Override
              public final void onClick(DialogInterface dialogInterface, int which) {
                showingTrackInfo = false;
              }
            })
            .setOnCancelListener(new DialogInterface.OnCancelListener() {
              @Override
              public final void onCancel(DialogInterface dialogInterface) {
                showingTrackInfo = false;
              }
            })
            .create();
        break;

      case DIALOG_GETTING_TRACK_INFO_ID:
        ProgressDialog progressDialog = new ProgressDialog(this);
        dialog = progressDialog;
        progressDialog.setMessage(getString(R.string.getting_track_info));
        progressDialog.setIndeterminate(true);
        // Cancel the pending metadata task
        progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
          @Override
          public final void onCancel(DialogInterface dialogInterface) {
            // Cancelling the progress dialog stops the fetch and removes the dialog so it is built
            // fresh next time; with no task running the cancel does nothing extra.
            if (metadataTask != null) {
              metadataTask.cancel(true);
              metadataTask = null;
              pendingItem = null;
              removeDialog(DIALOG_GETTING_TRACK_INFO_ID);
            }
          }
        });
        break;

      default:
        dialog = super.onCreateDialog(aId);
        break;
    }

    return dialog;
  }

  @Override
  protected void onPrepareDialog(int aId, Dialog aDialog) {
    // showDialog calls this on every display, so all fields are refilled each time. Each section,
    // with heading, separator and text, is hidden when its value is null or empty. fillTrackInfo
    // always sets artist, album and year to empty, so after a fresh fetch those three sections are
    // hidden.
    super.onPrepareDialog(aId, aDialog);
    if (aId == DIALOG_TRACK_INFO_ID) {
      if (showingTrackInfo && trackInfoView != null) {
        TextView textView;
        textView = (TextView) trackInfoView.findViewById(R.id.title_text);
        if (textView != null) {
          if (trackInfoTitle == null || trackInfoTitle.length() == 0) {
            textView.setText(getString(R.string.track_has_no_title));
          } else {
            textView.setText(trackInfoTitle);
          }
        }
        View heading = trackInfoView.findViewById(R.id.artist_heading);
        View separator = trackInfoView.findViewById(R.id.artist_line);
        textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
        if (trackInfoArtist != null
                && trackInfoArtist.length() > 0) {
          if (heading != null) {
            heading.setVisibility(View.VISIBLE);
          }
          if (separator != null) {
            separator.setVisibility(View.VISIBLE);
          }
          if (textView != null) {
            textView.setText(trackInfoArtist);
            textView.setVisibility(View.VISIBLE);
          }
        } else {
          if (heading != null) {
            heading.setVisibility(View.GONE);
          }
          if (separator != null) {
            separator.setVisibility(View.GONE);
          }
          if (textView != null) {
            textView.setVisibility(View.GONE);
          }
        }

        heading = trackInfoView.findViewById(R.id.album_heading);
        separator = trackInfoView.findViewById(R.id.album_line);
        textView = (TextView) trackInfoView.findViewById(R.id.album_text);
        if (trackInfoAlbum != null
                && trackInfoAlbum.length() > 0) {
          if (heading != null) {
            heading.setVisibility(View.VISIBLE);
          }
          if (separator != null) {
            separator.setVisibility(View.VISIBLE);
          }
          if (textView != null) {
            textView.setText(trackInfoAlbum);
            textView.setVisibility(View.VISIBLE);
          }
        } else {
          if (heading != null) {
            heading.setVisibility(View.GONE);
          }
          if (separator != null) {
            separator.setVisibility(View.GONE);
          }
          if (textView != null) {
            textView.setVisibility(View.GONE);
          }
        }

        heading = trackInfoView.findViewById(R.id.year_heading);
        separator = trackInfoView.findViewById(R.id.year_line);
        textView = (TextView) trackInfoView.findViewById(R.id.year_text);
        if (trackInfoYear != null
                && trackInfoYear.length() > 0) {
          if (heading != null) {
            heading.setVisibility(View.VISIBLE);
          }
          if (separator != null) {
            separator.setVisibility(View.VISIBLE);
          }
          if (textView != null) {
            textView.setText(trackInfoYear);
            textView.setVisibility(View.VISIBLE);
          }
        } else {
          if (heading != null) {
            heading.setVisibility(View.GONE);
          }
          if (separator != null) {
            separator.setVisibility(View.GONE);
          }
          if (textView != null) {
            textView.setVisibility(View.GONE);
          }
        }

        heading = trackInfoView.findViewById(R.id.shoutcast_heading);
        separator = trackInfoView.findViewById(R.id.shoutcast_line);
        textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
        if (trackInfoShoutcast != null
                && trackInfoShoutcast.length() > 0) {
          if (heading != null) {
            heading.setVisibility(View.VISIBLE);
          }
          if (separator != null) {
            separator.setVisibility(View.VISIBLE);
          }
          if (textView != null) {
            textView.setText(trackInfoShoutcast);
            textView.setVisibility(View.VISIBLE);
          }
        } else {
          if (heading != null) {
            heading.setVisibility(View.GONE);
          }
          if (separator != null) {
            separator.setVisibility(View.GONE);
          }
          if (textView != null) {
            textView.setVisibility(View.GONE);
          }
        }

        heading = trackInfoView.findViewById(R.id.description_heading);
        separator = trackInfoView.findViewById(R.id.description_line);
        textView = (TextView) trackInfoView.findViewById(R.id.description_text);
        if (trackInfoDescription != null
                && trackInfoDescription.length() > 0) {
          if (heading != null) {
            heading.setVisibility(View.VISIBLE);
          }
          if (separator != null) {
            separator.setVisibility(View.VISIBLE);
          }
          if (textView != null) {
            textView.setText(trackInfoDescription);
            textView.setVisibility(View.VISIBLE);

            // The scroll is posted so it runs after the dialog has laid out its content and has a
            // height to scroll in.
            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
              scrollView.post(new Runnable() {
                @Override
                public final void run() {
                  scrollView.scrollTo(0, trackInfoScrollY);
                }});
            }
          }
        } else {
          if (heading != null) {
            heading.setVisibility(View.GONE);
          }
          if (separator != null) {
            separator.setVisibility(View.GONE);
          }
          if (textView != null) {
            textView.setVisibility(View.GONE);
          }
        }
      }
    } else if (aId == DIALOG_GETTING_TRACK_INFO_ID) {
      // Starts the fetch matching the pending item. A live stream whose uri is not the last bad
      // one is loaded by MediaLoader, and otherwise is shown at once with empty metadata. An asset
      // is read from an AssetFileDescriptor and anything else by RemoteMetadataTask. Each task
      // reports through its callback, which is expected to call showTrackInfo.
      final AudioItem theItem = pendingItem;
      if (theItem != null) {
        if (theItem.type.isLiveStream()) {
          if (hasNewMetadata(theItem.uri)) {
            // Get the stream metadata asynchronously
            pendingItem = theItem;
            MediaLoader.LoadCallback listener = new Audio39395ResultListener(this, theItem);
            MediaLoader task = new MediaLoader(listener);
            metadataTask = task;
            task.execute(theItem.uri);
            return;
          }
          // No valid metadata to get, so show what we have
          showTrackInfo(theItem, StreamMetadata.empty());
          return;
        }
        pendingItem = theItem;
        MetadataCallback listener = new Audio39395MetadataCallback(this, theItem);
        if (theItem.isAsset()) {
          AssetTrackInfoTask task = new AssetTrackInfoTask(listener);
          metadataTask = task;
          try {
            String uri = theItem.uri;
            String assetFolder = playlist != null ? playlist.folder : null;
            // The asset path is the playlist folder plus the uri: folder audio and uri a.mp3 give
            // audio/a.mp3, while a null or empty folder leaves a.mp3.
            String fileName = assetFolder != null && !"".equals(assetFolder) ? assetFolder + "/" + uri : uri;
            task.execute(getAssets().openFd(fileName));
            return;
          } catch (IOException e) {
            // Unable to open the file; dismiss the dialog and show the item's own info
            e.printStackTrace();
            metadataTask = null;
            pendingItem = null;
            if (handler != null) {
              handler.post(new Audio39395ErrorRunnable(this, theItem));
            }
            return;
          }
        }
        RemoteMetadataTask task = new RemoteMetadataTask(listener);
        metadataTask = task;
        task.execute(theItem.uri);
        return;
      }
      // Reached only when no item is pending; a message is posted and the error logged.
      if (handler != null) {
        handler.post(new Audio39395ToastRunnable(this));
      }
      Analytics.logDetail("Audio", "Show Track Info", "Error (AudioItem null)");
    }
  }

  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    // Back from the write settings screen: with access now granted and a request still pending,
    // the chain moves on to the storage permission; without access the pending request is dropped.
    if (requestCode == 50) {
      // Came back from the Manage System Settings activity; do the original command
      if (canWriteSettings()) {
        if (pendingPermissionRequest != -1 && pendingTrackIndex != -1) {
          requestStoragePermission(pendingPermissionRequest, pendingTrackIndex);
        }
      } else {
        pendingPermissionRequest = -1;
        pendingTrackIndex = -1;
      }
    }

    super.onActivityResult(requestCode, resultCode, data);
  }

  // Returns true if the device can have a ringtone, i.e. it has a phone
  private boolean canSetRingtone() {
    // Only a TelephonyManager reporting PHONE_TYPE_NONE rules out a ringtone; a missing manager
    // counts as a phone.
    boolean canSetRingtone = true;
    TelephonyManager telephonyManager =
            (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
    if (telephonyManager != null &&
            telephonyManager.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) {
      canSetRingtone = false;
    }
    return canSetRingtone;
  }

  /**
   * Checks in order that external storage is mounted, a playlist exists, the index is valid, the
   * item is not a live stream, and that a ringtone has a phone; each failure shows its own toast.
   * On success SetRingtoneService gets the item, the playlist folder and the sound type.
   */
  private void setAsSound(int trackIndex, int soundType) {
    if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
      if (playlist != null) {
        AudioItem item = null;
        if (playlist.isValidIndex(trackIndex)) {
          item = playlist.getItem(trackIndex);
        }
        if (item != null) {
          if (item.type.isLiveStream()) {
            // A live stream can't be used as a sound
            Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
                getTypeLabel(soundType)), Toast.LENGTH_LONG).show();
          } else if (!canSetRingtone() && soundType == RingtoneManager.TYPE_RINGTONE) {
            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                Toast.LENGTH_LONG).show();
          } else {
            Intent ringtoneIntent = new Intent(this, SetRingtoneService.class);
            ringtoneIntent.putExtra("com.dalvitix.dev10.englishaudiobiblecev.SetRingtoneService.AUDIO_ITEM", item);
            ringtoneIntent.putExtra("com.dalvitix.dev10.englishaudiobiblecev.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
            ringtoneIntent.putExtra("com.dalvitix.dev10.englishaudiobiblecev.SetRingtoneService.RINGTONE_TYPE", soundType);
            startService(ringtoneIntent);
          }
        } else {
          Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
        }
      } else {
        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
      }
    } else {
      // Storage not available or read-only
      Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
          getTypeLabel(soundType)), Toast.LENGTH_LONG).show();
    }
  }

  /**
   * Only the three RingtoneManager types used by the sound menu have labels; any other value
   * throws IllegalArgumentException.
   */
  private String getTypeLabel(int type) {
    String typeLabel;
    switch (type) {
      case RingtoneManager.TYPE_RINGTONE:
        typeLabel = getString(R.string.ringtone);
        break;

      case RingtoneManager.TYPE_ALARM:
        typeLabel = getString(R.string.alarm_sound);
        break;

      case RingtoneManager.TYPE_NOTIFICATION:
        typeLabel = getString(R.string.notification_sound);
        break;

      default:
        throw new IllegalArgumentException("Invalid type: " + type);
    }

    return typeLabel;
  }

  /**
   * Builds the share text. A title gets its non-empty album, artist and year in parentheses, comma
   * separated, then the uri after a space when it is shareable: title T, album A and artist B give
   * T (A, B). Without a title only the uri is used. The result is always wrapped in
   * R.string.listening_to.
   */
  private String describeItem(AudioItem item) {
    String describeItem = "";
    if (item != null) {
      String title = item.title;
      if (title != null && title.length() > 0) {
        String album = item.album;
        String artist = item.artist;
        String year = item.year;
        boolean hasAlbum = album != null && album.length() > 0;
        boolean hasArtist = artist != null && artist.length() > 0;
        boolean hasYear = year != null && year.length() > 0;
        if (hasAlbum || hasArtist || hasYear) {
          title += " (";
          if (hasAlbum) {
            title += album;
            if (hasArtist) {
              title += ", " + artist;
            }
            if (hasYear) {
              title += ", " + year;
            }
          } else if (hasArtist) {
            title += artist;
            if (hasYear) {
              title += ", " + year;
            }
          } else if (hasYear) {
            title += year;
          }
          title += ")";
        }
        if (item.hasShareableUri()) {
          if (title.length() > 0) {
            title += " ";
          }
          String streamName = item.uri;
          title += streamName;
          describeItem = title;
        } else {
          describeItem = title;
        }
      } else {
        String streamName = item.uri;
        if (streamName != null && streamName.length() > 0) {
          describeItem = item.uri;
        }
      }
    }
    describeItem = getString(R.string.listening_to, describeItem);

    return describeItem;
  }

  @Override
  public void onClick(View v) {
    if (v != null) {
      int viewId = v.getId();
      // Play sends the playlist's current index, or 0 without a playlist, after registering this
      // playlist with the service; it does nothing until the service is known.
      if (viewId == R.id.play) {
        if (audioService != null) {
          // Register this playlist with audioService
          audioService.setPlaylist(playlist);
          audioService.retryCount = 0;
          Intent playIntent = new Intent(
                  audioService.getPlayAction(),
                  null, this, audioService.getClass());
          int index = (playlist != null) ? playlist.getCurrentIndex() : 0;
          playIntent.putExtra("com.dalvitix.dev10.englishaudiobiblecev.extra.TRACK_INDEX", index);
          playIntent.putExtra("com.dalvitix.dev10.englishaudiobiblecev.extra.PLAYER_TYPE", 0);
          startService(playIntent);
          getEventPrefix();
          getString(R.string.Audio39395_activity_title);
          Analytics.logEvent("Audio", "Play", "Audio39395");
        }
      } else if (viewId == R.id.pause) {
        if (audioService != null) {
          Intent pauseIntent = new Intent(
                  audioService.getPauseAction(),
                  null, this, audioService.getClass());
          startService(pauseIntent);
        }
      } else if (viewId == R.id.stop) {
        if (audioService != null) {
          Intent stopIntent = new Intent(
                  audioService.getStopAction(),
                  null, this, audioService.getClass());
          startService(stopIntent);
        }
      } else if (viewId == R.id.prev) {
        // When the service plays this playlist, previous and next go to the service; otherwise
        // only the local current index moves and the list redraws, without starting playback.
        if (isPlayingThisPlaylist()) {
          Intent prevIntent = new Intent(
                  audioService.getPreviousAction(),
                  null, this, audioService.getClass());
          startService(prevIntent);
        } else {
          if (playlist != null) {
            playlist.previous();
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
              adapter.notifyDataSetChanged();
            }
          } else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
          }
        }
      } else if (viewId == R.id.next) {
        if (isPlayingThisPlaylist()) {
          Intent nextIntent = new Intent(
                  audioService.getNextAction(),
                  null, this, audioService.getClass());
          startService(nextIntent);
        } else {
          if (playlist != null) {
            playlist.next(Playlist.AdvanceReason.MANUAL);
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
              adapter.notifyDataSetChanged();
            }
          } else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
          }
        }
      } else if (viewId == R.id.indicator_shuffle) {
        // Toggles between the two modes with a confirming toast.
        Playlist.ShuffleMode shuffleMode = getShuffleMode();
        if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
          setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
        } else {
          setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
        }
      } else if (viewId == R.id.indicator_repeat) {
        Playlist.RepeatMode repeatMode = getRepeatMode();
        // Cycle Off -> One track -> All tracks -> Off
        switch (repeatMode) {
          case OFF:
            repeatMode = Playlist.RepeatMode.ONE_TRACK;
            setRepeatMode(repeatMode, getString(R.string.repeating_current_song));
            break;

          case ONE_TRACK:
            repeatMode = Playlist.RepeatMode.ALL_TRACKS;
            setRepeatMode(repeatMode, getString(R.string.repeating_all_songs));
            break;

          case ALL_TRACKS:
            repeatMode = Playlist.RepeatMode.OFF;
            setRepeatMode(repeatMode, getString(R.string.repeat_is_off));
            break;

          default:
            break;
        }
      }
    }
  }

  private void startRefreshIndicator() {
    // Expands the refresh item as a spinner when the menu exists; otherwise records the request
    // for onCreateOptionsMenu.
    if (refreshMenuItem != null) {
      MenuItemCompat.expandActionView(refreshMenuItem);
      startProgressWhenReady = false;
    } else {
      startProgressWhenReady = true;
    }
  }

  /**
   * Collapsing is skipped without a menu item, but the deferred request is always cleared.
   */
  private void stopRefreshIndicator() {
    if (refreshMenuItem != null) {
      MenuItemCompat.collapseActionView(refreshMenuItem);
    }
    startProgressWhenReady = false;
  }

  // Updates the seek bar, times, title and buttons from the audio service
  private void refreshPlaybackControls() {
    // Looked up on each call since onStop nulls it; without a seek bar in the layout nothing is
    // updated at all.
    seekBar = (SeekBar) findViewById(R.id.seekbar);
    if (seekBar != null) {
      // Only drawn live when the service plays this playlist; otherwise the else branch resets
      // every control to the idle state.
      if (audioService != null && isPlayingThisPlaylist()) {
        seekBar.setEnabled(true);
        if (audioService.hasTrack()) {
          seekBar.setMax(audioService.getDuration());
          // The title is replaced only when the view was dropped or no real title is shown, so a
          // now playing text set by a broadcast stays in place.
          if (trackTitleView == null
                  || statusText == null
                  || statusText.equals(getString(R.string.no_track))) {
            setTrackTitle(audioService.getNowPlayingText());
          }
          int currentPosition = audioService.getCurrentPosition();
          if (currentPosition != -1) {
            seekBar.setProgress(currentPosition);
            setCurrentTimeText(TimeFormatter.format(currentPosition));
          } else {
            seekBar.setProgress(0);
            setCurrentTimeText("0:00");
          }
          int totalDuration = audioService.getDuration();
          if (totalDuration != -1) {
            setTotalTimeText(TimeFormatter.format(totalDuration));
          } else {
            setTotalTimeText("0:00");
          }
          // Starts a progressUpdater chain, which ends itself when playback stops.
          if (audioService.isPlaying()) {
            // Track is playing, so keep the progress updated
            seekBar.postDelayed(progressUpdater, 1000L);
          }
        } else {
          seekBar.setProgress(0);
        }
        // Respond to changes in the seekbar
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
          @Override
          public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            // Only user drags seek, and only while this playlist is still the service's; the time
            // text follows the drag even when no seek is made.
            if (fromUser) {
              if (audioService != null) {
                if (isPlayingThisPlaylist()) {
                  audioService.seekTo(progress);
                }
                setCurrentTimeText(TimeFormatter.format(progress));
              }
            }
          }

          @Override
          public final void onStartTrackingTouch(SeekBar seekBar) {
          }

          @Override
          public final void onStopTrackingTouch(SeekBar seekBar) {
          }
        });
        boolean playing = audioService.isPlaying();
        updatePlayPauseButtons(playing);

      } else {
        // Either the service isn't running or isn't playing this playlist
        seekBar.setEnabled(false);
        seekBar.setProgress(0);
        updatePlayPauseButtons(false);
        setCurrentTimeText("0:00");
        setTotalTimeText("0:00");
        setTrackTitle(getString(R.string.no_track));
        stopBlink();
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
      }
    }
  }

  private void loadPlaylist(long maxAgeMillis) {
    // Asks the manager to load the playlist from Audio39395_playlist.json with the given maximum
    // age; the answer arrives as PLAYLIST_LOADED, or as PLAYLIST_NOT_LOADED, which starts an
    // expansion.
    Intent managerIntent = new Intent("com.dalvitix.dev10.englishaudiobiblecev.Audio39395.PlaylistManager.action.LOAD", null, this, Audio39395_PlaylistManager.class);
    managerIntent.putExtra("com.dalvitix.dev10.englishaudiobiblecev.PlaylistManager.extra.FILENAME", "Audio39395_playlist.json");
    managerIntent.putExtra("com.dalvitix.dev10.englishaudiobiblecev.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
    startService(managerIntent);
  }

  private void savePlaylist() {
    Intent managerIntent = new Intent("com.dalvitix.dev10.englishaudiobiblecev.Audio39395.PlaylistManager.action.SAVE", null, this, Audio39395_PlaylistManager.class);
    managerIntent.putExtra("com.dalvitix.dev10.englishaudiobiblecev.PlaylistManager.extra.FILENAME",
            "Audio39395_playlist.json");

    // The playlist to save is handed over through the manager's static setter, not as an extra,
    // before the SAVE request starts.
    Audio39395_PlaylistManager.setCurrentPlaylist(playlist);

    startService(managerIntent);
  }

  private void updatePlayPauseButtons(boolean active) {
    // The pause button is shown only when active and this playlist is the service's; in every
    // other case play is shown, so exactly one of the two is visible when both exist.
    boolean playing = active && isPlayingThisPlaylist();

    if (playButton == null) {
      playButton = (ImageButton) findViewById(R.id.play);
    }
    if (playButton != null) {
      if (playing) {
        playButton.setVisibility(View.GONE);
      } else {
        playButton.setVisibility(View.VISIBLE);
      }
    }

    if (pauseButton == null) {
      pauseButton = (ImageButton) findViewById(R.id.pause);
    }
    if (pauseButton != null) {
      if (playing) {
        pauseButton.setVisibility(View.VISIBLE);
      } else {
        pauseButton.setVisibility(View.GONE);
      }
    }
  }

  private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode) {
    // An active mode is tinted with primaryColor and an idle one with accentColor; SHUFFLE keeps
    // the drawable already set.
    ImageButton indicator = (ImageButton) findViewById(R.id.indicator_shuffle);
    if (indicator != null) {
      switch(shuffleMode) {
        case SEQUENTIAL:
          indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
          indicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
          break;

        case SHUFFLE:
          indicator.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
          break;

        default:
          indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
          indicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
          break;
      }
    }
  }

  private void updateRepeatIcon(Playlist.RepeatMode repeatMode1) {
    // ONE_TRACK uses its own drawable, the other modes the plain repeat icon; OFF and unknown
    // modes use accentColor, while the last filter set for ALL_TRACKS is primaryColor.
    ImageView indicator = (ImageView) findViewById(R.id.indicator_repeat);
    if (indicator != null) {
      switch(repeatMode1) {
        case OFF:
          indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
          indicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
          break;

        case ONE_TRACK:
          indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
          indicator.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
          break;

        case ALL_TRACKS:
          indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
          indicator.setColorFilter(ThemeUtils.getAttributeColor(this, R.attr.colorPrimary));
          indicator.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
          break;

        default:
          indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
          indicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
          break;
      }
    }
  }

  private void showStatusToast(String message) {
    if (message != null && message.length() > 0) {
      // A single Toast is created lazily and reused, so successive messages update it instead of
      // creating more.
      if (toast == null) {
        toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
      }

      if (toast != null) {
        toast.setText(message);
        toast.show();
      }
    }
  }

  private void setTotalTimeText(String timeString) {
    if (timeTotalView == null) {
      timeTotalView = (TextView) findViewById(R.id.time_total);
    }
    if (timeTotalView != null) {
      timeTotalView.setText(timeString);
    }
  }

  private void setCurrentTimeText(String timeString) {
    if (timeCurrentView == null) {
      timeCurrentView = (TextView) findViewById(R.id.time_current);
    }
    if (timeCurrentView != null) {
      timeCurrentView.setText(timeString);
    }
  }

  private void setTrackTitle(String title) {
    // statusText follows every title change; refreshPlaybackControls and the receivers compare it
    // with the no track string, and it is saved with the instance.
    statusText = title;
    if (trackTitleView == null) {
      trackTitleView = (TextView) findViewById(R.id.track_title);
    }
    if (trackTitleView != null) {
      trackTitleView.setText(title);
    }
  }

  // Stops the paused blinking and leaves the current position visible
  private void stopBlink() {
    // The time view is left untouched when it has not been looked up yet.
    if (blinkTimer != null && timeCurrentView != null) {
      blinkTimer.stop();
      timeCurrentView.setVisibility(View.VISIBLE);
    }
  }

  // Starts blinking the current position to show the paused state
  private void startBlink() {
    if (blinkTimer != null) {
      blinkTimer.start();
    }
  }

  private boolean cachedFileExists(String fileName) {
    // True only with a bound cache service, a non-empty file name and an existing file at the path
    // the service returns for it.
    return cacheService != null && fileName != null && fileName.length() > 0
            && new File(cacheService.getFilePath(fileName)).exists();
  }

  private void fillTrackInfo(AudioItem item, StreamMetadata metadata) {
    // Real metadata is told apart from StreamMetadata.empty() by identity. A song title is placed
    // under the item title after two line separators, so Station and Tune give Station, a blank
    // line, then Tune. A non-zero status counts as online, followed by listener counts and
    // bitrate.
    if (metadata != null && metadata != StreamMetadata.empty()) {
      String nl = System.getProperty("line.separator");
      if (metadata.getSongTitle().length() > 0) {
        trackInfoTitle = item.title + nl + nl + metadata.getSongTitle();
      } else {
        trackInfoTitle = item.title;
      }
      trackInfoShoutcast = getString(metadata.status != 0 ?
          R.string.metadata_status_online :
          R.string.metadata_status_offline)
          + nl + getString(R.string.metadata_current_listeners,
          Integer.valueOf(metadata.currentListeners), Integer.valueOf(metadata.uniqueListeners))
          + nl + getString(R.string.metadata_peak_listeners,
          Integer.valueOf(metadata.peakListeners))
          + nl + getString(R.string.metadata_max_listeners,
          Integer.valueOf(metadata.maxListeners))
          + nl + getString(R.string.metadata_bitrate,
          Integer.valueOf(metadata.bitrate));
    } else {
      trackInfoTitle = item.title;
      trackInfoShoutcast = "";
    }
    trackInfoArtist = "";
    trackInfoAlbum = "";
    trackInfoYear = "";
    trackInfoDescription = item.description;
  }

  private void resetProgress() {
    // Looks the seek bar up again when onStop has dropped it.
    if (seekBar == null) {
      seekBar = (SeekBar) findViewById(R.id.seekbar);
    }
    if (seekBar != null) {
      seekBar.setProgress(0);
    }
    setCurrentTimeText("0:00");
  }

  // Hands a newly loaded playlist to the service, keeping the service's current track if it matches
  private void syncServicePlaylist(Playlist newPlaylist) {
    if (audioService != null && newPlaylist != null) {
      Playlist servicePlaylist = audioService.getPlaylist();
      if (servicePlaylist != null) {
        Playlist.checkState();
        // Callers assign the field before calling, so this compares the service's list with the
        // new playlist.
        if (!servicePlaylist.matches(playlist)) {
          if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
            return;
          }
          int index = servicePlaylist.getCurrentIndex();
          if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
            AudioItem item = audioService.getCurrentItem();
            if (item != null) {
              index = newPlaylist.indexOf(item);
              if (index == -1) {
                index = newPlaylist.indexOfUri(item.uri);
              }
            } else {
              index = -1;
            }
          }
          if (newPlaylist.isValidIndex(index)) {
            newPlaylist.setCurrentIndex(index);
          }
        }
        // The new list takes over the service's playback state before it replaces the service's
        // list.
        newPlaylist.playerState = audioService.getState();
      }
      audioService.setPlaylist(newPlaylist);
      audioService.retryCount = 0;
    }
  }

  private void updateModeIcons() {
    updateShuffleIcon(getShuffleMode());
    updateRepeatIcon(getRepeatMode());
  }

  @Override
  protected final String getActivityType() {
    String result = "Audio";
    return result;
  }

  @Override
  protected void onUserLeaveHint() {
  }

  public class SetRingtoneReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent)
    {
      String action = intent.getAction();

      if (!"com.dalvitix.dev10.englishaudiobiblecev.SetRingtoneService.RINGTONE_SET".equals(action)) {
        "com.dalvitix.dev10.englishaudiobiblecev.SetRingtoneService.ERROR".equals(action);
      }
    }
  }

  public class PlaylistManagerReceiver extends BroadcastReceiver {
    /**
     * LOADED and EXPANDED install the manager's playlist with the stored modes, sync it with the
     * service and redraw; only LOADED saves it again, since an expansion was requested with
     * save-after-expanding. NOT_LOADED starts an expansion. An ERROR stops the spinner only for
     * ERROR_EXPANDING.
     */
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();

      if ("com.dalvitix.dev10.englishaudiobiblecev.Audio39395.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
        // Hand the playlist to the service only if it has none or already plays this one
        boolean serviceAccessingCurrentPlaylist = audioService != null
                && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));

        Playlist.RepeatMode repeatMode = getRepeatMode();
        Playlist.ShuffleMode shuffleMode = getShuffleMode();

        Playlist loadedPlaylist = Audio39395_PlaylistManager.getCurrentPlaylist();
        if (loadedPlaylist != null) {
          playlist = loadedPlaylist;

          playlist.repeatMode = repeatMode;
          playlist.shuffleMode = shuffleMode;

          syncServicePlaylist(playlist);
          refreshList();
          updateModeIcons();

          // A loaded list is saved back at once, so the stored file keeps the modes just applied.
          savePlaylist();

          if (serviceAccessingCurrentPlaylist) {
            audioService.setPlaylist(playlist);
            audioService.retryCount = 0;
          }

          refreshPlaybackControls();
          if (audioService != null && isPlayingThisPlaylist()
                  && audioService.getState() == AudioService.PlaybackState.Paused) {
            startBlink();
          }
        }
      } else if ("com.dalvitix.dev10.englishaudiobiblecev.Audio39395.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
        expandPlaylist();
      } else if ("com.dalvitix.dev10.englishaudiobiblecev.Audio39395.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
        boolean serviceAccessingCurrentPlaylist = audioService != null
                && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));

        Playlist.RepeatMode repeatMode = getRepeatMode();
        Playlist.ShuffleMode shuffleMode = getShuffleMode();

        Playlist loadedPlaylist = Audio39395_PlaylistManager.getCurrentPlaylist();
        if (loadedPlaylist != null) {
          playlist = loadedPlaylist;

          playlist.repeatMode = repeatMode;
          playlist.shuffleMode = shuffleMode;

          syncServicePlaylist(playlist);
          refreshList();
          updateModeIcons();

          if (serviceAccessingCurrentPlaylist) {
            audioService.setPlaylist(playlist);
            audioService.retryCount = 0;
          }
        }
        stopRefreshIndicator();
      } else if (!"com.dalvitix.dev10.englishaudiobiblecev.Audio39395.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
              && "com.dalvitix.dev10.englishaudiobiblecev.Audio39395.PlaylistManager.broadcast.ERROR".equals(action)) {
        String statusString =
                intent.getStringExtra("com.dalvitix.dev10.englishaudiobiblecev.PlaylistManager.extra.STATUS");
        if (statusString != null) {
          // valueOf throws for a status name that is not a PlaylistStatus constant.
          PlaylistStatus status = PlaylistStatus.valueOf(statusString);
          switch (status) {
            case ERROR_SAVING:
              return;
            case ERROR_LOADING:
              return;
            case ERROR_EXPANDING:
              stopRefreshIndicator();
              break;
            default:
              break;
          }
        }
      }
    }
  }

  public class AudioCacheServiceReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent)
    {
    }
  }

  public class AudioServiceReceiver extends BroadcastReceiver {
    /**
     * Ignores every broadcast unless the service is playing this playlist. State changes set the
     * buttons, the blink and the title, then redraw the list; position broadcasts move the seek
     * bar; now playing text sets the title; errors show their message in the title.
     */
    @Override
    public void onReceive(Context context, Intent intent)
    {
      String action = intent.getAction();

      // Only update the controls if we are the current player
      if (!isPlayingThisPlaylist()) {
        return;
      }

      if ("com.dalvitix.dev10.englishaudiobiblecev.broadcast.STATE_CHANGED".equals(action)) {
        String state = intent.getStringExtra("com.dalvitix.dev10.englishaudiobiblecev.extra.STATE");
        intent.getIntExtra("com.dalvitix.dev10.englishaudiobiblecev.extra.PLAYER_TYPE", 0);
        // valueOf throws when the STATE extra is missing or is not a PlaybackState name.
        switch (AudioService.PlaybackState.valueOf(state)) {
          case Preparing:
            if (audioService != null) {
              setTrackTitle(audioService.getNowPlayingText());
            }
            updatePlayPauseButtons(true);
            stopBlink();
            if (seekBar != null) {
              seekBar.setProgress(0);
            }
            setCurrentTimeText("0:00");
            break;

          case Stopped:
            resetProgress();
            updatePlayPauseButtons(false);
            stopBlink();
            // A stop blanks the title unless the no track text is already shown.
            if (statusText != null
                    && !statusText.equals(getString(R.string.no_track))) {
              setTrackTitle("");
            }
            break;

          case Playing:
            refreshPlaybackControls();
            updatePlayPauseButtons(true);
            stopBlink();
            break;

          case Paused:
            updatePlayPauseButtons(false);
            startBlink();
            break;

          default:
            break;
        }

        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
      } else if ("com.dalvitix.dev10.englishaudiobiblecev.broadcast.POSITION_CHANGED".equals(action)) {
        if (seekBar != null) {
          int position = intent.getIntExtra(
                  "com.dalvitix.dev10.englishaudiobiblecev.extra.SEEK_POSITION", 0);
          seekBar.setProgress(position);
          setCurrentTimeText(TimeFormatter.format(position));
        }
      } else if ("com.dalvitix.dev10.englishaudiobiblecev.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
        String text = intent.getStringExtra("com.dalvitix.dev10.englishaudiobiblecev.extra.NOW_PLAYING_TEXT");
        // An empty or missing text becomes the no track string; a new text that arrives while
        // stopped and a real title is shown is blanked instead.
        if (text != null && text.length() != 0) {
          if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped
                  && statusText != null
                  && !statusText.equals(getString(R.string.no_track))) {
            text = "";
          }
        } else {
          text = getString(R.string.no_track);
        }
        setTrackTitle(text);
      } else if (!"com.dalvitix.dev10.englishaudiobiblecev.broadcast.TRACK_CHANGED".equals(action)
              && "com.dalvitix.dev10.englishaudiobiblecev.broadcast.ERROR".equals(action)) {
        String text = intent.getStringExtra("com.dalvitix.dev10.englishaudiobiblecev.extra.ERROR_MESSAGE");
        if (text != null) {
          setTrackTitle(text);
        }
      }
    }
  }

  // Brings the cache states of the playlist's items in line with the files and the player
  final class CacheSyncTask extends AsyncTask<Object, String, Boolean> {
    Audio39395 owner;

    @Override
    protected final void onPostExecute(Boolean updateAdapter) {
      if (!isCancelled() && updateAdapter && owner.recyclerView != null) {
        RecyclerView.Adapter adapter = owner.recyclerView.getAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
      }
    }

    @Override
    protected final Boolean doInBackground(Object... objects) {
      Playlist currentPlaylist = owner.playlist;
      boolean refresh = false;
      if (currentPlaylist != null && owner.cacheService != null) {
        boolean cacheEnabled = CacheSettings.isCacheEnabled();
        boolean autoDownload = CacheSettings.isAutoDownloadEnabled();

        if (owner.audioService != null) {
          boolean isCurrentPlaylist = owner.playlist.isSamePlaylist(owner.audioService.getPlaylist());
          // With another playlist active, the empty item stands in for the current one.
          AudioItem playing = isCurrentPlaylist ? owner.audioService.getCurrentItem() : AudioItem.empty();
          int trackCount = owner.playlist.size();
          for (int trackIndex = 0; trackIndex < trackCount && !isCancelled(); trackIndex++) {
            AudioItem item = owner.playlist.getItem(trackIndex);
            if (item == null) {
              continue;
            }
            String uri = item.uri;
            boolean isPlayingItem = item.isSameAs(playing);

            if (owner.cacheService.isKnown(uri)) {
              CacheItem record = owner.cacheService.getCacheItem(uri);
              if (record.cached) {
                // A record marked cached loses that mark when caching is off or its file is gone;
                // a DOWNLOADED record is marked cached when its file exists and is reset to NONE
                // otherwise.
                if (!(cacheEnabled && owner.cachedFileExists(record.fileName))) {
                  owner.cacheService.setFlag(uri, false);
                  refresh = true;
                }
              } else if (record.state == CacheItem.CacheState.DOWNLOADED) {
                if (cacheEnabled && owner.cachedFileExists(record.fileName)) {
                  owner.cacheService.setFlag(uri, true);
                } else {
                  owner.cacheService.setState(uri, CacheItem.CacheState.NONE);
                }
                refresh = true;
              }
              CacheItem.CacheState state = record.state;
              // Queued items are downloaded when auto download is on, skipping live streams and
              // non-downloadable items; any other item still marked playing or streaming is set to
              // STOPPED.
              if (autoDownload && state == CacheItem.CacheState.QUEUED) {
                if (item.isDownloadable() && !item.type.isLiveStream()) {
                  owner.cacheService.downloadFile(item.uri);
                }
              } else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
                      && (!isCurrentPlaylist || !isPlayingItem)) {
                owner.cacheService.setState(uri, CacheItem.CacheState.STOPPED);
                refresh = true;
              }
            }

            // The playing item's record mirrors the player: STREAMING or PLAYING while playing,
            // PAUSED while paused, and left unchanged, without a redraw, in any other state.
            if (isCurrentPlaylist && isPlayingItem) {
              // Mirror the player state to the cache state
              if (owner.audioService.isPlaying()) {
                if (owner.audioService.isStreaming()) {
                  owner.cacheService.setState(uri, CacheItem.CacheState.STREAMING);
                } else {
                  owner.cacheService.setState(uri, CacheItem.CacheState.PLAYING);
                }
              } else {
                if (!owner.audioService.isPaused()) {
                  continue;
                }
                owner.cacheService.setState(uri, CacheItem.CacheState.PAUSED);
              }
              refresh = true;
            }
          }
        } else {
          // Without the player service only the cached flag and downloaded state are reconciled,
          // as above.
          int trackCount = owner.playlist.size();
          for (int trackIndex = 0; trackIndex < trackCount && !isCancelled(); trackIndex++) {
            AudioItem item = owner.playlist.getItem(trackIndex);
            if (item == null) {
              continue;
            }
            String uri = item.uri;
            if (owner.cacheService.isKnown(uri)) {
              CacheItem record = owner.cacheService.getCacheItem(uri);
              if (record.cached) {
                if (cacheEnabled && owner.cachedFileExists(record.fileName)) {
                  continue;
                }
                owner.cacheService.setFlag(uri, false);
              } else {
                if (record.state != CacheItem.CacheState.DOWNLOADED) {
                  continue;
                }
                if (cacheEnabled && owner.cachedFileExists(record.fileName)) {
                  owner.cacheService.setFlag(uri, true);
                } else {
                  owner.cacheService.setState(uri, CacheItem.CacheState.NONE);
                }
              }
              refresh = true;
            }
          }
        }
      } else if (owner.playlist != null) {
        AudioCacheService service = owner.cacheService;
      }

      return new Boolean(refresh);
    }

    @Override
    protected final void onCancelled() {
    }
  }
}

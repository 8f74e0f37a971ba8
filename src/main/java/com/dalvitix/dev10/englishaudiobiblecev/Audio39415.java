/*
 * Shows one audio playlist in a RecyclerView with transport controls and drives playback through a
 * bound AudioService. The playlist is built from resource arrays. An expandable playlist is
 * instead loaded, expanded and saved by Audio39415_PlaylistManager, whose results arrive as local
 * broadcasts at PlaylistManagerReceiver. AudioServiceReceiver and refreshPlaybackState keep the
 * title, seek bar and play/pause buttons in step with the service, but only while it holds this
 * screen's playlist. Row context menus cover track info (dialog 3, then dialog 2), tones behind
 * two permission steps, sharing, and download cache actions. Shuffle and repeat modes persist in
 * shared preferences.
 */
package com.dalvitix.dev10.englishaudiobiblecev;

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

public class Audio39415 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ContextMenuCreator, PlaylistAdapter.ItemClickListener {
   private static boolean initialRun = true;
   private static ActivityHelper helper = new ActivityHelper();

   // Controls Color for this activity
   private int controlsColor;
   /**
    * Holds the last text given to setTrackTitle, even when the title view is missing. It is saved
    * in the instance state. It is also compared with the no_track string to decide whether the
    * title may be replaced by service text or blanked on stop.
    */
   private String statusText;

   // Service/BroadcastReceiver Members
   private AudioService audioService;
   private AudioServiceReceiver audioReceiver;
   private boolean cacheBound;
   /**
    * The bound cache service. When it is null, the download and delete actions send intents to
    * AudioCacheService instead, and actions with no intent form, such as cancelling a download or
    * resetting progress, do nothing.
    */
   private AudioCacheService cacheService;
   private SetRingtoneReceiver ringtoneReceiver;
   private PlaylistManagerReceiver playlistReceiver;
   private LocalBroadcastManager broadcastManager;
   /**
    * Cancelled and set back to null in onStop, so it never outlives the started period.
    */
   private CacheSyncTask syncTask;

   // Track info dialog state
   private View trackInfoView;
   /**
    * Vertical scroll offset of the track info text. It is restored after layout in onPrepareDialog
    * and reset to 0 whenever a new lookup's result is shown.
    */
   int trackInfoScrollY;
   /**
    * The track info fields are package-visible. onPrepareDialog reads them to fill dialog 2, and
    * the instance state carries them across recreation. An empty or null value hides that field's
    * row.
    */
   String trackInfoTitle;
   String trackInfoAlbum;
   String trackInfoArtist;
   String trackInfoYear;
   String trackInfoShoutcast;
   String trackInfoDescription;
   /**
    * The item whose info is being looked up. It is set before dialog 3 starts a lookup and cleared
    * when a result is posted, on failure, on cancel and in onDestroy. A non-null value is saved as
    * GettingTrackInfo.
    */
   AudioItem pendingItem;
   /**
    * The running lookup task: a MediaLoader, AssetTrackInfoTask or RemoteMetadataTask. It is kept
    * so cancelling dialog 3 or destroying the activity can cancel it with interruption.
    */
   TrackInfoTask trackInfoTask;
   /**
    * Compared with item URIs in hasNewTrackInfo. A live stream whose URI equals it skips the
    * network lookup. Because it is volatile, a value written on one thread is seen by reads on
    * another.
    */
   volatile String lastBadHtml;

   /**
    * True when the track types call for the playlist manager to build the playlist rather than
    * building it directly from resources. It chooses the path taken in onCreate, onRestart and
    * onStop.
    */
   private boolean playlistExpandable;
   /**
    * When true, the next service connection or adapter update starts track 0. autoPlayTrack, if
    * set, takes precedence.
    */
   private boolean autoPlayPending;
   private boolean retainingConfig;
   protected RecyclerView recycler;
   protected LinearLayoutManager layoutManager;
   private MenuItem refreshMenuItem;
   /**
    * Records a spinner request made before the options menu existed, so onCreateOptionsMenu can
    * start the spinner once refreshMenuItem is found.
    */
   private boolean startProgressWhenReady;
   /**
    * Whether the options menu keeps the refresh item. It is set for expandable playlists and saved
    * across recreation.
    */
   private boolean needRefreshAction;
   /**
    * True while dialog 2 is meant to be on screen. onPrepareDialog fills the view only when it is
    * set, the OK button or a cancel clears it, and it forces a fresh playlist load in onCreate.
    */
   boolean showingTrackInfo;
   private Playlist currentPlaylist;
   private TrackInfoTask cacheObserver;
   private SeekBar seekBar;
   private TextView currentTimeView;
   private TextView totalTimeView;
   private TextView titleView;
   private ImageButton playButton;
   private ImageButton pauseButton;
   int currentIndex = -1;

   // Pending action for onRequestPermissionsResult()
   private int pendingType = -1;
   /**
    * A value of -1 in either field means no request. Both are set together and cleared together
    * after every permission outcome.
    */
   private int pendingIndex = -1;

   private PlayerType playerType = PlayerType.STREAM;
   private Toast toast = null;

   // UI colors that have to be cached for speed
   private int accentColor = -536870913; // text, etc.
   private int dimColor = -536870913;    // play icons, indicator icons, etc

   private boolean serviceBound = false;
   /**
    * Stays true from bindService until onStop unbinds a completed connection, so onStart and
    * playTrack never stack a second bind on a pending one.
    */
   private boolean bindRequested = false;
   /**
    * Context menu options: ringtone, notification and alarm are off, and share is on. The menu
    * builder and onContextItemSelected both check these flags before acting.
    */
   private boolean ringtoneAllowed = false;
   private boolean notificationAllowed = false;
   private boolean alarmAllowed = false;
   private boolean shareAllowed = true;
   private boolean shareMenuVisible = true;
   /**
    * Toggled on every blink tick. True means the next tick makes the time visible.
    */
   private boolean blinkOn = false;
   /**
    * Built by the no-argument Handler constructor while the activity is created, so runnables
    * posted to it run on the main thread.
    */
   private final Handler mainHandler = new Handler();
   private int displayRotation = -1;
   /**
    * Track index taken from the AutoPlayTrack extra of a fresh launch, or -1. It is used once by
    * onServiceConnected or updateAdapter and then reset to -1.
    */
   private int autoPlayTrack = -1;

   /**
    * Runs when the bind completes. It adopts or seeds the service's playlist, starts any pending
    * auto-play, and refreshes the controls and mode icons.
    */
   private ServiceConnection playbackConnection = new ServiceConnection() {
      @Override
      public void onServiceConnected(ComponentName className, IBinder service) {
         // The binder holds only a reference to the service. audioService can be null here if that
         // reference has already been cleared, which is why later checks test it again.
         audioService = (AudioService)((ServiceBinder)service).service.get();
         serviceBound = true;

         // The refresh comes before the playlist handover below, so it compares against whatever
         // playlist the service already held.
         refreshPlaybackState();
         // Blinking is for a paused track of the playlist shown here. A paused track of some other
         // playlist leaves the time display steady.
         if(
            null != audioService &&
            isPlayingPlaylist() &&
            AudioService.PlaybackState.Paused == audioService.getState()
         ) {
            startBlinking();
         }

         // Nothing below runs until a local playlist exists. A playlist still loading through the
         // manager is handed to the service later by PlaylistManagerReceiver.
         if(null != currentPlaylist && null != audioService) {
            Playlist audioPlaylist = audioService.getPlaylist();
            // An empty service playlist counts the same as none, so the service is given this
            // activity's playlist.
            if(null == audioPlaylist || 0 == audioPlaylist.size()) {
               // The service has no playlist; hand it ours.
               audioService.setPlaylist(currentPlaylist);
               // Whenever this activity gives the service a playlist, it also resets retryCount
               // and turns off the service's own auto-play. The same pair of steps recurs
               // throughout.
               audioService.retryCount = 0;
               audioService.setAutoPlay(false);
            }
            else {
               // When both playlists match, this activity adopts the service's instance. That
               // keeps the current index and state the service has been advancing, and the adapter
               // is switched to the same object.
               if(currentPlaylist.isSamePlaylist(audioPlaylist)) {
                  currentPlaylist = audioPlaylist;
                  audioService.retryCount = 0;
                  audioService.setAutoPlay(false);
                  PlaylistAdapter adapter = (PlaylistAdapter)recycler.getAdapter();
                  if(null != adapter) {
                     adapter.setPlaylist(audioPlaylist);
                  }
               }
            }

            // autoPlayTrack comes from the launch intent and takes priority over the generic
            // autoPlayPending, which always starts at track 0. Both flags are cleared so the track
            // plays only once per bind.
            if(autoPlayTrack >= 0) {
               playTrack(autoPlayTrack);
               autoPlayTrack = -1;
               autoPlayPending = false;
            }
            else if(autoPlayPending) {
               playTrack(0);
               autoPlayPending = false;
            }
         }

         // Icons are updated last, from the stored preferences, once the playlist handover is
         // done.
         updateModeIcons();
      }

      @Override
      public void onServiceDisconnected(ComponentName className) {
         serviceBound = false;
      }
   };

   private ServiceConnection cacheConnection = new ServiceConnection() {
      @Override
      public void onServiceConnected(ComponentName className, IBinder service) {
         cacheService = (AudioCacheService)((ServiceBinder)service).service.get();
         cacheBound = true;
         // Both cache files are set as soon as the cache service connects, before any other use of
         // it here.
         cacheService.loadAndMerge("audio_cache.dat");
         cacheService.selectCacheFile("Audio39415_cache.dat");
      }

      @Override
      public void onServiceDisconnected(ComponentName className) {
         cacheBound = false;
         // The observer is dropped with the connection because it belongs to the service instance
         // that went away.
         cacheObserver = null;
      }
   };

   // Blinks the current time while playback is paused
   private BlinkTimer blinker = new BlinkTimer(new Runnable() {
      @Override
      public void run() {
         // While the time view has not yet been looked up, a tick changes nothing, not even
         // blinkOn.
         if(null != currentTimeView) {
            // Each tick flips visibility, so one show-and-hide cycle takes two ticks of the
            // BlinkTimer.
            if(blinkOn) {
               currentTimeView.setVisibility(View.VISIBLE);
            }
            else {
               currentTimeView.setVisibility(View.INVISIBLE);
            }
            blinkOn = !blinkOn;
         }
      }
   });

   // Updates the position of the SeekBar while playing
   private Runnable progressUpdater = new Runnable() {
      @Override
      public void run() {
         // With no service or no seek bar, for instance after onStop clears seekBar, the updater
         // neither draws nor reschedules, which ends the loop.
         if(null != audioService) {
            if(null != seekBar) {
               int currentPos = audioService.getCurrentPosition();
               // A position of -1 is passed to the SeekBar unchanged, but the text falls back to
               // "0:00" instead of formatting -1.
               if(-1 != currentPos) {
                  seekBar.setProgress(currentPos);
                  setCurrentTime(TimeFormatter.format(currentPos));
               }
               else {
                  seekBar.setProgress(currentPos);
                  setCurrentTime("0:00");
               }

               // The updater reschedules itself every second only while the service reports
               // playing. Once playback pauses or stops, the loop ends on its own and must be
               // restarted by refreshPlaybackState.
               if(audioService.isPlaying()) {
                  seekBar.postDelayed(progressUpdater, 1000L);
               }
            }
         }
      }
   };

   @Override
   protected boolean isHelperEnabled() {
      return helper.isEnabled(this, "none");
   }

   @Override
   public String[] getActivityClasses() {
      return getResources().getStringArray(R.array.activity_000_classes);
   }

   @Override
   protected String getActivityTitle() {
      return getString(R.string.Audio39415_activity_title);
   }

   @Override
   protected void setContentLayout() {
      setContentView(R.layout.audio_main);
   }

   /**
    * Wires the controls, restores the saved dialog and refresh state, then chooses how to get the
    * playlist. It either waits on a manager already working, asks the manager to load an
    * expandable playlist, or builds a fixed one from resources. Binding to the service waits until
    * onStart.
    */
   @Override
   public void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);

      // Created first because onStart registers the receivers through it.
      broadcastManager = LocalBroadcastManager.getInstance(this);

      setActivityTitle(R.string.Audio39415_activity_title);

      // The stub is inflated at most once. After inflation it is no longer in the hierarchy, so a
      // later lookup returns null and this block is skipped.
      ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
      if(null != stub) {
         stub.setLayoutResource(R.layout.music_controls);
         // -1 keeps the stub's own id on the inflated view instead of assigning a new one.
         stub.setInflatedId(-1);
         View v = stub.inflate();
         if(null == v) {
            stub.setVisibility(View.GONE);
         }
      }
      // The buttons may already be cached by setPlayPauseVisible, so they are looked up only when
      // missing.
      if(null == playButton) {
         playButton = (ImageButton)findViewById(R.id.play);
      }
      if(null != playButton) {
         playButton.setOnClickListener(this);
      }
      if(null == pauseButton) {
         pauseButton = (ImageButton)findViewById(R.id.pause);
      }
      if(null != pauseButton) {
         pauseButton.setOnClickListener(this);
      }
      // Previous, next, shuffle and repeat are wired to onClick but not cached. applyColors and
      // the icon updaters look them up again.
      ImageButton btn = (ImageButton)findViewById(R.id.prev);
      if(null != btn) {
         btn.setOnClickListener(this);
      }
      btn = (ImageButton)findViewById(R.id.next);
      if(null != btn) {
         btn.setOnClickListener(this);
      }
      btn = (ImageButton)findViewById(R.id.indicator_shuffle);
      if(null != btn) {
         btn.setOnClickListener(this);
      }
      btn = (ImageButton)findViewById(R.id.indicator_repeat);
      if(null != btn) {
         btn.setOnClickListener(this);
      }

      // The layout must supply R.id.recycler, because it is used here and in many later methods
      // without a null check.
      recycler = (RecyclerView)findViewById(R.id.recycler);
      // Fixed size is declared because row content changes don't resize the RecyclerView itself.
      recycler.setHasFixedSize(true);
      layoutManager = new LinearLayoutManager(this);
      recycler.setLayoutManager(layoutManager);

      boolean running = false;
      if(null != savedInstanceState) {
         // Restored before any playlist decision, since an open info dialog forces the maxAge of 0
         // below.
         showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
         // This key must match the one written in onSaveInstanceState exactly, including its
         // unusual spelling.
         lastBadHtml = savedInstanceState.getString("LastBad7Html");
         pendingItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
         // A saved pendingItem means a track info lookup was running when the state was saved. The
         // saved playlist is then ignored so a fresh one is loaded.
         if(null != pendingItem) {
            running = true;
         }
         trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
         trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
         trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
         trackInfoYear = savedInstanceState.getString("TrackInfoYear");
         trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
         trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
         // The default of 0 covers a save made while the dialog was closed, when the key was not
         // written.
         trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
         statusText = savedInstanceState.getString("StatusText");
         // A saved title is shown straight away, so the text survives recreation before the
         // service reconnects.
         if(null != statusText) {
            setTrackTitle(statusText);
         }
         startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
         needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
         playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
      }

      Intent intent = getIntent();
      // Only a fresh launch reads the extras. After recreation autoPlayTrack keeps its default of
      // -1, so the track does not autoplay a second time.
      if(null != intent && null == savedInstanceState) {
         autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
         // The result of this read is not used.
         intent.getBooleanExtra("fromNotification", false);
      }

      autoPlayPending = false;

      // While the playlist manager is still loading or expanding, no new load is started. The
      // result will arrive through PlaylistManagerReceiver.
      if(!Audio39415_PlaylistManager.isLoadingOrExpanding(this)) {
         // The decision comes from the track types and files arrays together.
         playlistExpandable = Playlist.isExpandable(this, R.array.Audio39415_track_types, R.array.Audio39415_track_files);
         if(playlistExpandable) {
            needRefreshAction = true;
            // Reuse a saved playlist for up to a day, unless track info was being shown
            long maxAge = 86400000L;
            if(showingTrackInfo || running) {
               maxAge = 0L;
            }
            // The manager answers with PLAYLIST_LOADED or PLAYLIST_NOT_LOADED. The second makes
            // PlaylistManagerReceiver call expandPlaylist.
            loadPlaylist(maxAge);
         }
         else {
            // A playlist that is not expandable is built synchronously from resource arrays. No
            // service round trip is needed.
            Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
            // The path is the same one expandPlaylist sets, so both routes describe the same
            // playlist.
            builder.path = "Audio39415/playlist_341947_214224_39415";
            builder = builder.addTracks(
               this,
               R.array.Audio39415_track_files,
               R.array.Audio39415_track_titles,
               R.array.Audio39415_track_descriptions,
               R.array.Audio39415_track_types
            );
            // Modes come from the stored preferences, so a rebuilt playlist starts with the user's
            // last choices.
            builder.loadMode = Playlist.LoadMode.AUTOMATIC;
            builder.shuffleMode = getShuffleMode();
            builder.repeatMode = getRepeatMode();
            builder.ownerClassName = getClass().getName();
            currentPlaylist = builder.build();
            // audioService is still null on a new instance at this point, so updateAdapter only
            // installs the adapter and scrolls. Auto-play waits for onServiceConnected.
            updateAdapter();
         }
      }
      else {
         // With no saved state the expandable flag is recomputed here. After a configuration
         // change the saved values from the bundle are kept instead.
         if(null == savedInstanceState) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio39415_track_types, R.array.Audio39415_track_files);
            needRefreshAction = playlistExpandable;
         }
         // If the job already running is an expansion, the spinner is shown. PLAYLIST_EXPANDED or
         // an ERROR_EXPANDING status later hides it.
         if(Audio39415_PlaylistManager.isExpanding(this)) {
            showRefreshAction();
         }
      }

      setVolumeControlStream(AudioManager.STREAM_MUSIC);

      AdManager.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));

      // The rotation is recorded once at creation. It stays -1 if no display is returned.
      Display dp = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
      if(dp != null) {
         displayRotation = dp.getRotation();
      }

      // -1 means "no override", so the accent color comes from the toolbar theme attribute.
      applyColors(-1);
   }

   /**
    * Caches accentColor and dimColor. It tints play, pause, previous and next and the title and
    * time texts with the accent, and the shuffle and repeat indicators with the dim color.
    */
   private void applyColors(int backColor) {
      // -1 is a sentinel for "use the theme". A real color equal to -1 would be read as that
      // sentinel too.
      if(-1 == backColor) {
         // Without a toolbar_theme attribute, accentColor keeps its previous value.
         int globalToolbarAttr = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
         if(0 != globalToolbarAttr) {
            accentColor = ThemeUtils.getForegroundColor(ThemeUtils.getThemedContext(this, globalToolbarAttr));
         }
      }
      else {
         accentColor = backColor;
      }

      // The dim color starts equal to the accent, so it remains a usable color when the toolbar
      // theme gives no accent.
      dimColor = accentColor;

      // The attribute is looked up again regardless of which branch ran above, so an explicit row
      // color still gets a themed dim color.
      int toolbarAttr = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
      if(0 != toolbarAttr) {
         dimColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, toolbarAttr), accentColor);
      }

      ImageView iv = (ImageView)findViewById(R.id.play);
      if(null != iv) {
         iv.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
      }
      iv = (ImageView)findViewById(R.id.pause);
      if(null != iv) {
         iv.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
      }
      TextView tv = (TextView)findViewById(R.id.track_title);
      if(null != tv) {
         tv.setTextColor(accentColor);
      }
      tv = (TextView)findViewById(R.id.time_current);
      if(null != tv) {
         tv.setTextColor(accentColor);
      }

      iv = (ImageView)findViewById(R.id.prev);
      if(null != iv) {
         iv.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
      }
      iv = (ImageView)findViewById(R.id.next);
      if(null != iv) {
         iv.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
      }
      iv = (ImageView)findViewById(R.id.indicator_shuffle);
      if(null != iv) {
         iv.setColorFilter(dimColor, PorterDuff.Mode.SRC_IN);
      }
      iv = (ImageView)findViewById(R.id.indicator_repeat);
      if(null != iv) {
         iv.setColorFilter(dimColor, PorterDuff.Mode.SRC_IN);
      }
      tv = (TextView)findViewById(R.id.time_total);
      if(null != tv) {
         tv.setTextColor(accentColor);
      }
   }

   @Override
   protected void applyThemeColors(int backColor, int rowColor) {
      // A background of -1 leaves the controls' background as laid out. The row color is still
      // applied to the controls.
      if(-1 != backColor) {
         // Our container isn't the whole background.
         controlsColor = backColor;
         LinearLayout controls = (LinearLayout)findViewById(R.id.music_controls);
         if(null != controls) {
            controls.setBackgroundColor(controlsColor);
         }
      }
      // The row color, not the background, becomes the accent for the controls.
      applyColors(rowColor);
   }

   private static String getEventName() {
      // The result is the fixed string "audio_event".
      return "Audio".toLowerCase() + "_event";
   }

   /**
    * Binds to the playback service and registers the three local receivers. onStop undoes both, so
    * they exist only between start and stop.
    */
   @Override
   protected void onStart() {
      super.onStart();

      playerType = PodcastPreferences.getPlayerType(this);

      // bindRequested prevents a second bindService call while the first connection is still
      // pending.
      if(!serviceBound && !bindRequested) {
         bindRequested = true;
         // bindService with BIND_AUTO_CREATE creates the service if needed but does not deliver
         // this intent's START action to onStartCommand.
         Intent serviceStartIntent = new Intent(
            "com.dalvitix.dev10.englishaudiobiblecev.audio.action.START",
            null,
            this,
            AudioService.class
         );
         serviceStartIntent.putExtra("com.dalvitix.dev10.englishaudiobiblecev.extra.PLAYER_TYPE", 0);
         bindService(serviceStartIntent, playbackConnection, Context.BIND_AUTO_CREATE);
      }
      // Each receiver is registered only when it is null. onStop unregisters it and sets it back
      // to null, so a start/stop pair never registers twice.
      if(null == audioReceiver) {
         // State, now-playing text, position, track and error broadcasts from the service all go
         // to AudioServiceReceiver.
         IntentFilter f = new IntentFilter("com.dalvitix.dev10.englishaudiobiblecev.broadcast.STATE_CHANGED");
         f.addAction("com.dalvitix.dev10.englishaudiobiblecev.broadcast.NOW_PLAYING_TEXT_CHANGED");
         f.addAction("com.dalvitix.dev10.englishaudiobiblecev.broadcast.POSITION_CHANGED");
         f.addAction("com.dalvitix.dev10.englishaudiobiblecev.broadcast.TRACK_CHANGED");
         f.addAction("com.dalvitix.dev10.englishaudiobiblecev.broadcast.ERROR");
         f.addCategory(Intent.CATEGORY_DEFAULT);
         audioReceiver = new AudioServiceReceiver();
         if(audioReceiver != null) {
            broadcastManager.registerReceiver(audioReceiver, f);
         }
      }

      if(null == ringtoneReceiver) {
         // Ringtone results and errors from SetRingtoneService are matched by this filter.
         IntentFilter f = new IntentFilter("com.dalvitix.dev10.englishaudiobiblecev.SetRingtoneService.RINGTONE_SET");
         f.addAction("com.dalvitix.dev10.englishaudiobiblecev.SetRingtoneService.ERROR");
         f.addCategory(Intent.CATEGORY_DEFAULT);
         ringtoneReceiver = new SetRingtoneReceiver();
         if(ringtoneReceiver != null) {
            broadcastManager.registerReceiver(ringtoneReceiver, f);
         }
      }

      if(null == playlistReceiver) {
         // Only actions under this screen's Audio39415 prefix match, so other screens' manager
         // results are not received here.
         IntentFilter f = new IntentFilter("com.dalvitix.dev10.englishaudiobiblecev.Audio39415.PlaylistManager.broadcast.PLAYLIST_LOADED");
         f.addAction("com.dalvitix.dev10.englishaudiobiblecev.Audio39415.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
         f.addAction("com.dalvitix.dev10.englishaudiobiblecev.Audio39415.PlaylistManager.broadcast.PLAYLIST_SAVED");
         f.addAction("com.dalvitix.dev10.englishaudiobiblecev.Audio39415.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
         f.addAction("com.dalvitix.dev10.englishaudiobiblecev.Audio39415.PlaylistManager.broadcast.ERROR");
         f.addCategory(Intent.CATEGORY_DEFAULT);
         playlistReceiver = new PlaylistManagerReceiver();
         if(playlistReceiver != null) {
            broadcastManager.registerReceiver(playlistReceiver, f);
         }
      }

      // The UI is refreshed right away. If the service is not bound yet, this shows the idle state
      // until onServiceConnected refreshes it again.
      refreshPlaybackState();
   }

   @Override
   protected void onRestart() {
      super.onRestart();
      // Only expandable playlists depend on the manager's saved or expanded state when returning
      // to the activity.
      if(playlistExpandable) {
         AdManager.refresh();

         // readStatus reports what the manager last did. Only EXPANDED and SAVED lead to work
         // here, and any other status leaves the current playlist as it is.
         PlaylistStatus status = Audio39415_PlaylistManager.readStatus(this);
         if(PlaylistStatus.EXPANDED == status) {
            // An expansion that finished while the activity was stopped is redone, and the
            // saved-copy check is skipped.
            expandPlaylist();
            return;
         }
         if(PlaylistStatus.SAVED == status) {
            loadPlaylist(86400000L); // Reload if older than one day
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

      // The list position is saved on every pause so updateAdapter can scroll back to it later.
      savePosition();

      // retainingConfig is cleared after each pause. It is true only between
      // onRetainCustomNonConfigurationInstance and the next pause.
      retainingConfig = false;
   }

   @Override
   public void refreshAds() {
      super.refreshAds();

      AdManager.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));
   }

   /**
    * Saves an expandable playlist, cancels the cache sync, unbinds, unregisters and drops two
    * cached views. onStart rebuilds the binding and receivers.
    */
   @Override
   protected void onStop() {
      super.onStop();

      if(playlistExpandable) {
         // A save is skipped while the manager is already saving or expanding, so two writes to
         // the same playlist file do not overlap.
         if(!Audio39415_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylistToDisk();
         }
      }

      if(null != syncTask) {
         syncTask.cancel(true);
         syncTask = null;
      }

      // Only a completed bind is undone. A bind still pending at this point leaves bindRequested
      // set.
      if(serviceBound) {
         unbindService(playbackConnection);
         serviceBound = false;
         bindRequested = false;
      }

      // Unregistering here stops broadcasts from reaching a stopped activity's views.
      if(audioReceiver != null) {
         broadcastManager.unregisterReceiver(audioReceiver);
         audioReceiver = null;
      }
      if(ringtoneReceiver != null) {
         broadcastManager.unregisterReceiver(ringtoneReceiver);
         ringtoneReceiver = null;
      }
      if(playlistReceiver != null) {
         broadcastManager.unregisterReceiver(playlistReceiver);
         playlistReceiver = null;
      }

      // These cached views are cleared so they are looked up again on the next start. titleView
      // being null also lets refreshPlaybackState rewrite the title.
      titleView = null;
      seekBar = null;

      // The spinner is collapsed. An expansion that finishes while stopped is picked up by
      // onRestart through readStatus, since the receiver is gone.
      hideRefreshAction();
   }

   @Override
   protected void onDestroy() {
      // A running metadata task is cancelled here so its callback doesn't post a dialog to a
      // destroyed activity.
      if(null != trackInfoTask) {
         trackInfoTask.cancel(true);
         trackInfoTask = null;
      }

      pendingItem = null;
      if(null != blinker) {
         // Stopping the blinker ends its ticks, which would otherwise keep toggling the time view.
         blinker.stop();
      }
      audioService = null;

      super.onDestroy();
   }

   @Override
   public Object onRetainCustomNonConfigurationInstance() {
      // Set only here so we know a configuration change caused the pause
      retainingConfig = true;
      return super.onRetainCustomNonConfigurationInstance();
   }

   /**
    * Writes the dialog, title and refresh state that onCreate reads back. Each key here must match
    * the one read there.
    */
   @Override
   public void onSaveInstanceState(Bundle outState) {
      super.onSaveInstanceState(outState);

      // pendingItem is saved only while a lookup is in progress. onCreate uses its presence to
      // tell that case apart.
      if(null != pendingItem) {
         outState.putParcelable("GettingTrackInfo", pendingItem);
      }
      // Written even when null, which reads back as null in onCreate.
      outState.putString("LastBad7Html", lastBadHtml);

      outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
      // The scroll offset is read from the live dialog only while it is shown. Otherwise the last
      // stored value is kept and is not written.
      if(showingTrackInfo && null != trackInfoView) {
         View sv = trackInfoView.findViewById(R.id.scrollview);
         if(null != sv) {
            trackInfoScrollY = sv.getScrollY();
            outState.putInt("TrackInfoScrollY", trackInfoScrollY);
         }
      }
      outState.putString("TrackInfoTitle", trackInfoTitle);
      outState.putString("TrackInfoAlbum", trackInfoAlbum);
      outState.putString("TrackInfoArtist", trackInfoArtist);
      outState.putString("TrackInfoYear", trackInfoYear);
      outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
      outState.putString("TrackInfoDescription", trackInfoDescription);
      outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
      outState.putBoolean("NeedRefreshAction", needRefreshAction);
      outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
      outState.putString("StatusText", statusText);
   }

   @Override
   protected void onRestoreInstanceState(Bundle savedInstanceState) {
      super.onRestoreInstanceState(savedInstanceState);
   }

   /**
    * Asks the playlist manager to rebuild the playlist from the resource arrays and save it. The
    * result comes back as PLAYLIST_EXPANDED, or as ERROR with status ERROR_EXPANDING, at
    * PlaylistManagerReceiver.
    */
   private void expandPlaylist() {
      Intent intent = new Intent(
         "com.dalvitix.dev10.englishaudiobiblecev.Audio39415.PlaylistManager.action.EXPAND",
         null,
         getApplicationContext(),
         Audio39415_PlaylistManager.class
      );
      // No tracks are added to this builder, unlike the fixed path in onCreate. The resource ids
      // of files, titles, descriptions and types go to the manager in the extras below.
      Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
      builder.path = "Audio39415/playlist_341947_214224_39415";
      builder.loadMode = Playlist.LoadMode.AUTOMATIC;
      builder.shuffleMode = getShuffleMode();
      builder.repeatMode = getRepeatMode();
      builder.ownerClassName = getClass().getName();
      // The manager reads the target playlist from this static slot, so it must be set before
      // startService.
      Audio39415_PlaylistManager.setCurrentPlaylist(builder.build());
      intent.putExtra("com.dalvitix.dev10.englishaudiobiblecev.PlaylistManager.extra.FILES_RES_ID", R.array.Audio39415_track_files);
      intent.putExtra("com.dalvitix.dev10.englishaudiobiblecev.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio39415_track_titles);
      intent.putExtra("com.dalvitix.dev10.englishaudiobiblecev.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio39415_track_descriptions);
      intent.putExtra("com.dalvitix.dev10.englishaudiobiblecev.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio39415_track_types);
      intent.putExtra("com.dalvitix.dev10.englishaudiobiblecev.PlaylistManager.extra.FILENAME", "Audio39415_playlist.json");
      // Saving after expansion lets a later onRestart or load reuse the result.
      intent.putExtra("com.dalvitix.dev10.englishaudiobiblecev.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
      startService(intent);
      // The refresh spinner runs until PLAYLIST_EXPANDED or an ERROR_EXPANDING status hides it.
      showRefreshAction();
   }

   /**
    * Installs or refreshes the adapter for currentPlaylist and scrolls to the saved row. If a
    * service is bound, it settles any pending auto-play, which then cannot fire again.
    */
   private void updateAdapter() {
      if(null == recycler) {
         return;
      }

      // The first call creates the adapter. Later calls only swap its playlist, which keeps the
      // adapter and its listeners.
      if(null == recycler.getAdapter()) {
         recycler.setAdapter(new PlaylistAdapter(
            this,
            this, // ItemClickListener
            this, // ContextMenuCreator
            currentPlaylist,
            R.layout.audio_list_row_audio39415
         ));
      }
      else {
         PlaylistAdapter playlistAdapter = (PlaylistAdapter)recycler.getAdapter();
         if(null != playlistAdapter) {
            playlistAdapter.setPlaylist(currentPlaylist);
         }
      }

      // Get the last scroll position and scroll to it.
      SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
      if(null != prefs) {
         // listIndex is written by savePosition. 0 is used when nothing has been saved.
         int listIndex = prefs.getInt("listIndex", 0);
         if(null != layoutManager) {
            layoutManager.scrollToPosition(listIndex);
         }
      }

      // Without a bound service the auto-play fields are left untouched for onServiceConnected to
      // act on.
      if(
         null != currentPlaylist &&
         null != audioService
      ) {
         if(autoPlayTrack >= 0) {
            boolean is = currentPlaylist.isSamePlaylist(audioService.getPlaylist());
            // The && binds before ||. A stopped service always starts the track; a paused one
            // starts it only when it holds a different playlist.
            if(audioService.isStopped() || audioService.isPaused() && !is) {
               playTrack(autoPlayTrack);
            }
            // autoPlayTrack is cleared even if playback was not started, so it never fires a
            // second time.
            autoPlayTrack = -1;
         }
         else {
            if(!autoPlayPending) {
               return;
            }
            // Example: a service paused on another screen's playlist gives is false, so track 0
            // starts. If it is paused on this playlist, the paused track is kept.
            boolean is = currentPlaylist.isSamePlaylist(audioService.getPlaylist());
            if(audioService.isStopped() || audioService.isPaused() && !is) {
               playTrack(0);
            }
         }
         // This is reached only after an auto-play attempt, so the pending flag is cleared
         // whatever the result.
         autoPlayPending = false;
      }
   }

   @Override
   public void onItemClick(int position) {
      // A negative position comes from a row no longer bound to the adapter and is ignored.
      if(position < 0) {
         return;
      }

      playTrack(position);

      getEventName();
      getString(R.string.Audio39415_activity_title);
      Analytics.logEvent("Audio", "Play", "Audio39415");
   }

   /**
    * Starts one row. It sets the local current index, hands the service this playlist, and sends a
    * play intent carrying the index. If no service is bound, nothing is sent.
    */
   private void playTrack(int position) {
      if(null != currentPlaylist) {
         // The current index is set before the service is given the playlist, so the service
         // starts at the chosen track.
         currentPlaylist.setCurrentIndex(position);
      }

      PlaylistAdapter playlistAdapter = (PlaylistAdapter)recycler.getAdapter();
      // The item is read through the adapter. A position outside it yields no item, and then
      // nothing is sent to the service.
      AudioItem item = null != playlistAdapter ? (AudioItem)playlistAdapter.getItem(position) : null;

      if(null != item && null != audioService) {
         // The service is given currentPlaylist before the intent goes out, so the TRACK_INDEX in
         // the intent refers to this playlist.
         audioService.setPlaylist(currentPlaylist);
         audioService.retryCount = 0;
         audioService.setAutoPlay(false);
         Intent serviceIntent = new Intent(
            audioService.getPlayAction(),
            null,
            this,
            audioService.getClass()
         );
         serviceIntent.putExtra("com.dalvitix.dev10.englishaudiobiblecev.extra.TRACK_INDEX", position);
         startService(serviceIntent);

         // Clearing titleView makes refreshPlaybackState take the title from the service again.
         titleView = null;

         // When the service isn't bound, the same play intent is used to bind, and the UI refresh
         // waits for onServiceConnected.
         if(!serviceBound) {
            // The flag is set so onStart won't issue a second bind while this one is pending.
            bindRequested = true;
            bindService(serviceIntent, playbackConnection, Context.BIND_AUTO_CREATE);
            return;
         }
         refreshPlaybackState();
      }
   }

   /**
    * Get the shared preferences for this activity.
    */
   private SharedPreferences getPrefs() {
      // The shuffle and repeat keys are stored in this named file. savePosition uses
      // getPreferences instead, which is a separate per-activity file.
      return getSharedPreferences("com.dalvitix.dev10.englishaudiobiblecev.AudioActivity", MODE_PRIVATE);
   }

   /**
    * Applies a repeat mode wherever it is held, updates the icon, stores it under REPEAT_MODE and
    * shows an optional toast. A null or empty message shows none.
    */
   private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastMsg) {
      if(null != audioService) {
         audioService.setRepeatMode(repeatMode);
      }
      // The mode is written to the service, this activity's playlist and the preferences, so every
      // copy agrees.
      if(null != currentPlaylist) {
         currentPlaylist.repeatMode = repeatMode;
      }
      updateRepeatIcon(repeatMode);
      SharedPreferences prefs = getPrefs();
      if(null != prefs) {
         SharedPreferences.Editor editor = prefs.edit();
         if(editor != null) {
            editor.putString("REPEAT_MODE", repeatMode.name());
            // commit writes synchronously. That keeps the stored mode in place before
            // getRepeatMode reads it again.
            editor.commit();
         }
      }

      if(null != toastMsg && toastMsg.length() > 0) {
         showToast(toastMsg);
      }
   }

   /**
    * Applies a shuffle mode to the local and service playlists, updates the icon, stores it under
    * PLAYLIST_MODE and shows an optional toast. getShuffleMode reads the stored value back.
    */
   private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toastMsg) {
      if(null != currentPlaylist) {
         currentPlaylist.shuffleMode = shuffleMode;
         // Reshuffling happens only on switching to shuffle. Returning to sequential keeps the
         // current order object.
         if(Playlist.ShuffleMode.SHUFFLE == shuffleMode) {
            currentPlaylist.shuffle();
         }
      }
      Playlist audioPlaylist = null;
      if(null != audioService) {
         audioPlaylist = audioService.getPlaylist();
      }

      if(null != audioPlaylist) {
         audioPlaylist.shuffleMode = shuffleMode;
         // The service's playlist is shuffled separately only when it has different contents, or
         // when there is no local playlist. That avoids shuffling the same tracks twice.
         if(
            Playlist.ShuffleMode.SHUFFLE == shuffleMode &&
            (
               null == currentPlaylist ||
               !audioPlaylist.hasSameOrder(currentPlaylist)
            )
         ) {
            audioPlaylist.shuffle();
         }
      }
      updateShuffleIcon(shuffleMode);
      SharedPreferences prefs = getPrefs();
      if(null != prefs) {
         SharedPreferences.Editor editor = prefs.edit();
         if(editor != null) {
            editor.putString("PLAYLIST_MODE", shuffleMode.name());
            editor.commit();
         }
      }

      if(null != toastMsg && toastMsg.length() > 0) {
         showToast(toastMsg);
      }
   }

   private Playlist.RepeatMode getRepeatMode() {
      Playlist.RepeatMode repeatMode = null;
      SharedPreferences prefs = getPrefs();
      if(null != prefs) {
         // valueOf throws IllegalArgumentException for a stored name that isn't a RepeatMode
         // constant. A missing key yields OFF.
         repeatMode = Playlist.RepeatMode.valueOf(
            prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name())
         );
      }
      // With a preferences object present this fallback chain is never reached, because valueOf
      // either returns a value or throws.
      if(null == repeatMode) {
         if(null != currentPlaylist) {
            repeatMode = currentPlaylist.repeatMode;
         }
         else {
            if(null != audioService) {
               repeatMode = audioService.getRepeatMode();
            }
            else {
               repeatMode = Playlist.RepeatMode.OFF;
            }
         }
      }

      return repeatMode;
   }

   /**
    * Works like getRepeatMode, reading the PLAYLIST_MODE key instead.
    */
   private Playlist.ShuffleMode getShuffleMode() {
      Playlist.ShuffleMode shuffleMode = null;
      SharedPreferences prefs = getPrefs();
      if(null != prefs) {
         // valueOf throws for an unknown stored name. A missing key yields SEQUENTIAL.
         shuffleMode = Playlist.ShuffleMode.valueOf(
            prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name())
         );
      }
      if(null == shuffleMode) {
         if(null != currentPlaylist) {
            shuffleMode = currentPlaylist.shuffleMode;
         }
         else {
            if(null != audioService) {
               shuffleMode = audioService.getShuffleMode();
            }
            else {
               shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
         }
      }

      return shuffleMode;
   }

   /**
    * Stores the first fully visible row and, when a playlist exists, its player state and current
    * track in this activity's private preferences.
    */
   private void savePosition() {
      if(null != layoutManager) {
         // Example: with rows 2 to 9 on screen and row 2 cut off at the top, 3 is stored, because
         // only completely visible rows count.
         int first = layoutManager.findFirstCompletelyVisibleItemPosition();
         // NO_POSITION (for example, with an empty list) is stored as 0, so restoring always
         // scrolls to a valid start.
         if(RecyclerView.NO_POSITION == first) {
            first = 0;
         }
         SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
         if(null != prefs) {
            SharedPreferences.Editor editor = prefs.edit();
            if(editor != null) {
               editor.putInt("listIndex", first);
               if(null != currentPlaylist) {
                  // The player state and the current track are saved only when a playlist exists.
                  // listIndex is always saved.
                  editor.putString("playerState", currentPlaylist.playerState.name());
                  int trackNum = currentPlaylist.getCurrentIndex();
                  editor.putInt("currentTrack", trackNum);
               }
               // commit writes synchronously, so the values are on disk before onPause returns.
               editor.commit();
            }
         }
      }
   }

   @Override
   public boolean onCreateOptionsMenu(Menu menu) {
      MenuInflater inflater = getMenuInflater();
      inflater.inflate(R.menu.audio_list_options_menu, menu);

      // When shareMenuVisible is set, the share item is pinned to the app bar with the share icon.
      // Otherwise it is removed from the menu.
      if(shareMenuVisible) {
         MenuItem item = menu.findItem(R.id.share);
         if(null != item) {
            item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            if(null != item) {
               item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
               item.setIcon(R.drawable.ic_share_black_24dp);
            }
         }
      }
      else {
         menu.removeItem(R.id.share);
      }

      // The refresh item exists only for expandable playlists. A spinner requested before the menu
      // existed is started now.
      if(needRefreshAction) {
         // The item is kept so showRefreshAction and hideRefreshAction can expand or collapse its
         // action view later.
         refreshMenuItem = menu.findItem(R.id.refresh);
         if(startProgressWhenReady) {
            showRefreshAction();
         }
      }
      else {
         refreshMenuItem = null;
         menu.removeItem(R.id.refresh);
      }

      // The common menu items are added after this screen's items. Their result is returned as
      // this method's result.
      return super.createOptionsMenu(inflater, menu);
   }

   /**
    * Checks the submenu items that match the stored shuffle and repeat modes each time the menu
    * opens, so they follow changes made with the buttons.
    */
   @Override
   public boolean onPrepareOptionsMenu(Menu menu) {
      MenuItem item = menu.findItem(R.id.shuffle_mode);
      if(null != item) {
         SubMenu subMenu = item.getSubMenu();
         if(null != subMenu) {
            // Any shuffle mode other than SEQUENTIAL checks the "on" item.
            item = subMenu.findItem(
               getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ?
                  R.id.shuffle_mode_off :
                  R.id.shuffle_mode_on
            );
            if(null != item) {
               item.setChecked(true);
            }
         }
      }
      item = menu.findItem(R.id.repeat_mode);
      if(null != item) {
         SubMenu subMenu = item.getSubMenu();
         if(null != subMenu) {
            Playlist.RepeatMode repeatMode = getRepeatMode();
            // OFF and any mode not listed below both map to repeat_mode_off.
            int id = R.id.repeat_mode_off;
            switch(repeatMode) {
               case ONE_TRACK:
                  id = R.id.repeat_mode_single;
                  break;
               case ALL_TRACKS:
                  id = R.id.repeat_mode_all;
                  break;
               default:
                  break;
            }
            item = subMenu.findItem(id);
            if(null != item) {
               item.setChecked(true);
            }
         }
      }

      return super.onPrepareOptionsMenu(menu);
   }

   @Override
   public boolean onOptionsItemSelected(MenuItem item) {
      // Cases that set handled keep the choice from the superclass. Cases that leave it false pass
      // it on.
      boolean handled = false;
      switch(item.getItemId()) {
         case R.id.goto_current_track:
            // isPlayingPlaylist ensures audioService is set before its playlist is read here. A
            // current index of -1 shows the no_current_track toast.
            if(isPlayingPlaylist() && audioService.getPlaylist().getCurrentIndex() != -1) {
               layoutManager.scrollToPosition(audioService.getPlaylist().getCurrentIndex());
            }
            else {
               Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            }
            handled = true;
            break;
         case R.id.refresh:
            // The scroll position is saved first so updateAdapter returns to it once the expanded
            // playlist arrives.
            savePosition();
            expandPlaylist();

            getEventName();
            getString(R.string.Audio39415_activity_title);
            Analytics.logEvent("Audio", "Refresh", "Audio39415");
            Analytics.logDetail("Audio", "Refresh", null);

            handled = true;
            break;
         case R.id.repeat_mode_all:
            // Repeat menu choices are ignored without a playlist and then fall through to the
            // superclass.
            if(null != currentPlaylist) {
               setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
               handled = true;
            }
            break;
         case R.id.repeat_mode_off:
            if(null != currentPlaylist) {
               setRepeatMode(Playlist.RepeatMode.OFF, null);
               handled = true;
            }
            break;
         case R.id.repeat_mode_single:
            if(null != currentPlaylist) {
               setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
               handled = true;
            }
            break;
         case R.id.share: {
            String nowPlaying = "";
            // The share text comes from the service when it has a track. Otherwise it comes from
            // the selected item in this playlist.
            if(null != audioService && audioService.hasTrack()) {
               String title = audioService.getNowPlayingText();
               // The no-track placeholder is never shared as a title.
               if(null != title && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                  nowPlaying = getString(R.string.listening_to, title);
               }
               AudioItem playingItem = audioService.getCurrentItem();
               if(null != playingItem && playingItem.hasShareableUri()) {
                  // Example: title "T" and a shareable URI "u" give the listening_to text for "T",
                  // then a space, then "u". The URI sits outside the formatted text.
                  if(nowPlaying.length() > 0) {
                     nowPlaying += " ";
                  }
                  nowPlaying += playingItem.uri;
               }
            }
            else if(null != currentPlaylist && currentPlaylist.getCurrentIndex() != -1) {
               // buildShareText already wraps the text in listening_to.
               nowPlaying = buildShareText(currentPlaylist.getCurrentItem());
            }
            // An empty result falls back to a label for currentIndex from PlaybackLabels.
            String shareText = nowPlaying.length() == 0 ?
               getString(R.string.listening_to, PlaybackLabels.getLabel(this, currentIndex)) :
               nowPlaying;
            Intent intent = new Intent(Intent.ACTION_SEND);
            intent.setType("text/plain");
            intent.putExtra(Intent.EXTRA_TEXT, shareText);
            startActivity(intent);

            handled = true;
            break;
         }
         // The shuffle choices leave handled as false, so the superclass also receives them.
         case R.id.shuffle_mode_off:
            setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
            break;
         case R.id.shuffle_mode_on:
            setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
            break;
         case R.id.stop:
            // Without a service nothing is sent, but the choice still counts as handled.
            if(null != audioService) {
               startService(new Intent(
                  audioService.getStopAction(),
                  null,
                  this,
                  audioService.getClass()
               ));
            }
            handled = true;
            break;
         default:
            break;
      }
      return handled || super.onOptionsItemSelected(item);
   }

   private boolean isPlayingPlaylist() {
      // "Playing" here means the service holds the same playlist as this screen, not that audio is
      // sounding.
      return (null != audioService) &&
         (null != currentPlaylist) &&
         currentPlaylist.isSamePlaylist(audioService.getPlaylist());
   }

   /**
    * Builds the long-press menu for one row. A track info entry comes first, followed by ringtone,
    * notification, alarm and share as their flags allow.
    */
   @Override
   public void onCreateItemContextMenu(ContextMenu menu, int position) {
      // The menu stays empty for an invalid position or a missing playlist.
      if(null != currentPlaylist && currentPlaylist.isValidIndex(position)) {
         AudioItem item = currentPlaylist.getItem(position);
         if(null != item) {
            menu.setHeaderTitle(item.title);
            // Menu ids carry the row position and group ids carry the action.
            // onContextItemSelected decodes both.
            menu.add(Menu.FIRST + 5, position, 0, R.string.audio_context_menu_track_info);
         }
         else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
         }
         // The ringtone option is offered only on devices with a phone type. setRingtone checks
         // the same thing again.
         if(
            ringtoneAllowed &&
            hasVoiceCapability()
         ) {
            menu.add(Menu.FIRST, position, 0, R.string.audio_context_menu_ringtone);
         }
         if(notificationAllowed) {
            menu.add(Menu.FIRST + 1, position, 0, R.string.audio_context_menu_notification_sound);
         }
         if(alarmAllowed) {
            menu.add(Menu.FIRST + 2, position, 0, R.string.audio_context_menu_alarm_sound);
         }
         if(shareAllowed) {
            menu.add(Menu.FIRST + 3, position, 0, R.string.audio_context_menu_share);
         }
      }
   }

   /**
    * Dispatches a row action by group id. Menu.FIRST + 5 is track info. Menu.FIRST to Menu.FIRST +
    * 3 are ringtone, notification, alarm and share. Groups 11 to 19 act on playback and the
    * download cache.
    */
   @Override
   public boolean onContextItemSelected(MenuItem menuItem) {
      int position = menuItem.getItemId();

      // An id of -1 is not a row position, so the superclass handles it.
      if(-1 == position) {
         return super.onContextItemSelected(menuItem);
      }

      int groupId = menuItem.getGroupId();
      if(Menu.FIRST + 5 == groupId) {
         // Track information
         if(null != currentPlaylist) {
            AudioItem item = currentPlaylist.getItem(position);
            if(null != item) {
               // The result of this call is not used.
               item.type.isLiveStream();
               pendingItem = item;
               // Dialog 3 is the progress dialog. onPrepareDialog starts the lookup for
               // pendingItem.
               showDialog(3);
            }
         }
         // Track info counts as handled even when no playlist or item exists, so nothing else
         // reacts to the choice.
         return true;
      }

      switch(groupId) {
         case Menu.FIRST:
            if(ringtoneAllowed) {
               // The system settings write permission is needed before any ringtone type can be
               // set. Without it, the user is sent to the settings screen first.
               if(canWriteSettings()) {
                  // When the settings permission is already held, the flow goes straight to the
                  // storage step. Otherwise requestWriteSettings starts the first step, which
                  // resumes in onActivityResult.
                  requestRingtoneAccess(Menu.FIRST, position);
                  break;
               }
               requestWriteSettings(Menu.FIRST, position);
            }
            break;
         case Menu.FIRST + 1:
            if(notificationAllowed) {
               if(canWriteSettings()) {
                  requestRingtoneAccess(Menu.FIRST + 1, position);
                  break;
               }
               requestWriteSettings(Menu.FIRST + 1, position);
            }
            break;
         case Menu.FIRST + 2:
            if(alarmAllowed) {
               if(canWriteSettings()) {
                  requestRingtoneAccess(Menu.FIRST + 2, position);
                  break;
               }
               requestWriteSettings(Menu.FIRST + 2, position);
            }
            break;
         case Menu.FIRST + 3:
            if(shareAllowed) {
               Intent intent = null;
               if(null != currentPlaylist) {
                  AudioItem item = currentPlaylist.getItem(position);
                  if(null != item) {
                     String title = buildShareText(item);
                     // An empty title gives the PlaybackLabels label for currentIndex inside
                     // listening_to.
                     String shareText = title.length() == 0 ?
                        getString(R.string.listening_to, PlaybackLabels.getLabel(this, currentIndex)) :
                        title;
                     intent = new Intent(Intent.ACTION_SEND);
                     intent.setType("text/plain");
                     intent.putExtra(Intent.EXTRA_TEXT, shareText);
                  }
                  else {
                     // Each failure shows a toast and leaves intent null, so no share activity
                     // starts.
                     Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                  }
               }
               else {
                  Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
               }
               if(intent != null) {
                  startActivity(intent);
               }
            }
            break;
         case 11: { // Download, then start playing
            if(null != currentPlaylist) {
               AudioItem item = currentPlaylist.getItem(position);
               if(null != item && item.isDownloadable() && !item.type.isLiveStream()) {
                  // Two separate ids are used so the playback PendingIntent and the playlist-load
                  // PendingIntent don't replace each other.
                  int pendingId = IdGenerator.next();
                  // Example: for row 4, the play intent carries TRACK_INDEX 4, PLAYER_TYPE 0, the
                  // playlist id, the manager prefix and a load PendingIntent for
                  // Audio39415_playlist.json.
                  Playlist playlist = currentPlaylist;
                  String title = item.title;

                  Intent audio = new Intent(
                     "com.dalvitix.dev10.englishaudiobiblecev.audio.action.PLAY",
                     null,
                     this,
                     AudioService.class
                  );
                  audio.putExtra("com.dalvitix.dev10.englishaudiobiblecev.extra.TRACK_INDEX", position);
                  audio.putExtra("com.dalvitix.dev10.englishaudiobiblecev.extra.PLAYER_TYPE", 0);
                  if(null != playlist) {
                     audio.putExtra("com.dalvitix.dev10.englishaudiobiblecev.extra.PLAYLIST_ID", playlist.id);
                  }
                  audio.putExtra("com.dalvitix.dev10.englishaudiobiblecev.extra.PLAYLIST_MANAGER_PREFIX", Audio39415_PlaylistManager.getActionPrefix());
                  if(null != title && !title.isEmpty()) {
                     audio.putExtra("com.dalvitix.dev10.englishaudiobiblecev.extra.TITLE", title);
                  }
                  Intent loadIntent = Audio39415_PlaylistManager.createLoadIntent(this, "Audio39415_playlist.json");
                  audio.putExtra(
                     "com.dalvitix.dev10.englishaudiobiblecev.extra.PLAYLIST_LOAD_INTENT",
                     PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0)
                  );
                  // The play intent is wrapped so the cache service can start playback once the
                  // download finishes.
                  PendingIntent pending = PendingIntent.getService(this, pendingId, audio, 0);
                  if(null != pending) {
                     // With a bound cache service the call is direct. Otherwise the same request
                     // is sent as a DOWNLOAD intent with AUTOPLAY.
                     if(null != cacheService) {
                        cacheService.downloadFile(item.uri, false, true, pending);
                     }
                     else {
                        Intent serviceIntent = new Intent(
                           "com.dalvitix.dev10.englishaudiobiblecev.AudioCache.action.DOWNLOAD",
                           null,
                           getApplicationContext(),
                           AudioCacheService.class
                        );
                        serviceIntent.putExtra("com.dalvitix.dev10.englishaudiobiblecev.extra.FROM_URI", item.uri);
                        serviceIntent.putExtra("com.dalvitix.dev10.englishaudiobiblecev.extra.AUTOPLAY", true);
                        serviceIntent.putExtra("com.dalvitix.dev10.englishaudiobiblecev.extra.AUTOPLAY_INTENT", pending);
                        startService(serviceIntent);
                     }

                     getEventName();
                     getString(R.string.Audio39415_activity_title);
                     Analytics.logEvent("Audio", "Play", "Audio39415");
                  }
                  else {
                     Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                  }
               }
            }
            break;
         }
         // Same checks as group 11, but nothing is queued to play after the download. The intent
         // path sends AUTOPLAY false.
         case 12: { // Download
            if(null != currentPlaylist) {
               AudioItem item = currentPlaylist.getItem(position);
               if(null != item && item.isDownloadable() && !item.type.isLiveStream()) {
                  if(null != cacheService) {
                     cacheService.downloadFile(item.uri);
                  }
                  else {
                     Intent serviceIntent = new Intent(
                        "com.dalvitix.dev10.englishaudiobiblecev.AudioCache.action.DOWNLOAD",
                        null,
                        getApplicationContext(),
                        AudioCacheService.class
                     );
                     serviceIntent.putExtra("com.dalvitix.dev10.englishaudiobiblecev.extra.FROM_URI", item.uri);
                     serviceIntent.putExtra("com.dalvitix.dev10.englishaudiobiblecev.extra.AUTOPLAY", false);
                     startService(serviceIntent);
                  }
               }
            }
            break;
         }
         // Cancelling needs the bound cache service. There is no intent form, so without the
         // service this choice does nothing.
         case 13: { // Stop download
            if(null != currentPlaylist && null != cacheService) {
               AudioItem item = currentPlaylist.getItem(position);
               if(null != item) {
                  cacheService.cancelDownload(item.uri);
               }
            }
            break;
         }
         // Groups 14 and 15 both start the row, exactly as a tap does, and log a play event.
         case 14:
            playTrack(position);

            getEventName();
            getString(R.string.Audio39415_activity_title);
            Analytics.logEvent("Audio", "Play", "Audio39415");
            break;
         case 15:
            playTrack(position);

            getEventName();
            getString(R.string.Audio39415_activity_title);
            Analytics.logEvent("Audio", "Play", "Audio39415");
            break;
         case 16: // Pause current playlist
            // Pause, stop and rewind act on the service only when this row is the current track of
            // the service's playlist.
            if(
               null != audioService &&
               null != currentPlaylist &&
               currentPlaylist.isSamePlaylist(audioService.getPlaylist()) &&
               currentPlaylist.isCurrentIndex(position)
            ) {
               audioService.retryCount = 0;
               audioService.setAutoPlay(false);
               startService(new Intent(
                  audioService.getPauseAction(),
                  null,
                  this,
                  audioService.getClass()
               ));
            }
            break;
         case 17: // Stop current playlist
            if(
               null != audioService &&
               null != currentPlaylist &&
               currentPlaylist.isSamePlaylist(audioService.getPlaylist()) &&
               currentPlaylist.isCurrentIndex(position)
            ) {
               audioService.retryCount = 0;
               audioService.setAutoPlay(false);
               startService(new Intent(
                  audioService.getStopAction(),
                  null,
                  this,
                  audioService.getClass()
               ));
            }
            break;
         // Rewind resets the saved progress of any row when the cache service is bound. It seeks
         // the player to 0 only when that row is the one the service is playing.
         case 18: { // Rewind to start
            boolean redraw = false;
            if(
               null != audioService &&
               null != currentPlaylist
            ) {
               if(
                  currentPlaylist.isSamePlaylist(audioService.getPlaylist()) &&
                  currentPlaylist.isCurrentIndex(position)
               ) {
                  audioService.retryCount = 0;
                  audioService.setAutoPlay(false);
                  audioService.seekTo(0);
                  // The cached position is reset too, so a later play doesn't resume from the old
                  // point.
                  if(null != cacheService) {
                     cacheService.setProgress(currentPlaylist.getUri(position), 0);
                  }
                  redraw = true;
               }
               else if(null != cacheService) {
                  cacheService.setProgress(currentPlaylist.getUri(position), 0);
                  redraw = true;
               }
               // Rows are redrawn only if something was reset, so their progress display follows.
               if(redraw) {
                  RecyclerView.Adapter adapter = recycler.getAdapter();
                  if(null != adapter) {
                     adapter.notifyDataSetChanged();
                  }
               }
            }
            break;
         }
         // Deletion goes to the bound cache service when there is one, and otherwise as a DELETE
         // intent with the item's URI.
         case 19: { // Delete cached file
            if(null != currentPlaylist) {
               AudioItem item = currentPlaylist.getItem(position);
               if(null != item) {
                  if(null != cacheService) {
                     cacheService.deleteFile(item.uri);
                  }
                  else {
                     Intent serviceIntent = new Intent(
                        "com.dalvitix.dev10.englishaudiobiblecev.AudioCache.action.DELETE",
                        null,
                        getApplicationContext(),
                        AudioCacheService.class
                     );
                     serviceIntent.putExtra("com.dalvitix.dev10.englishaudiobiblecev.extra.FROM_URI", item.uri);
                     startService(serviceIntent);
                  }
               }
            }
            break;
         }
         default:
            // Unknown groups go to the superclass, which also decides the return value.
            return super.onContextItemSelected(menuItem);
      }

      return true;
   }

   /**
    * Second step of the tone flow. It makes sure WRITE_EXTERNAL_STORAGE is granted, explaining
    * first when the system wants a rationale, then calls setRingtone with the RingtoneManager type
    * that matches the group.
    */
   private void requestRingtoneAccess(int result, int position) {
      // The request stays pending until the permission result or the dialog clears it.
      pendingType = result;
      pendingIndex = position;
      if(ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE")
         != PackageManager.PERMISSION_GRANTED) {
         if(ActivityCompat.shouldShowRequestPermissionRationale(this,
            "android.permission.WRITE_EXTERNAL_STORAGE")) {
            // The rationale dialog's OK requests the permission. Cancel, back or any other button
            // clears the pending request.
            showConfirmDialog(
               getString(R.string.file_save_permission_request),
               new DialogInterface.OnClickListener() {
                  @Override
                  public void onClick(DialogInterface dialog, int which) {
                     switch(which) {
                        case DialogInterface.BUTTON_NEGATIVE:
                           pendingType = -1;
                           pendingIndex = -1;
                           return;
                        case DialogInterface.BUTTON_POSITIVE:
                           // The action group is passed as the request code, so
                           // onRequestPermissionsResult can tell ringtone, notification and alarm
                           // apart.
                           ActivityCompat.requestPermissions(
                              Audio39415.this,
                              new String[]{
                                 "android.permission.WRITE_EXTERNAL_STORAGE"
                              },
                              pendingType
                           );
                           return;
                        default:
                           pendingType = -1;
                           pendingIndex = -1;
                           return;
                     }
                  }
               },
               new DialogInterface.OnCancelListener() {
                  @Override
                  public void onCancel(DialogInterface dialog) {
                     pendingType = -1;
                     pendingIndex = -1;
                  }
               }
            );
            return;
         }
         // With no rationale needed, the request goes out at once. The group id is the request
         // code, which onRequestPermissionsResult switches on.
         ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, result);
         return;
      }
      // The permission is already granted, so the tone is set at once and the pending request is
      // cleared.
      switch(result) {
         case Menu.FIRST: // Ringtone
            setRingtone(position, RingtoneManager.TYPE_RINGTONE);
            break;
         case Menu.FIRST + 1: // Notification
            setRingtone(position, RingtoneManager.TYPE_NOTIFICATION);
            break;
         case Menu.FIRST + 2: // Alarm
            setRingtone(position, RingtoneManager.TYPE_ALARM);
            break;
         default:
            break;
      }
      pendingType = -1;
      pendingIndex = -1;
   }

   /**
    * Both buttons share one click listener, which tells them apart by its which argument. A back
    * press reaches only the cancel listener.
    */
   private void showConfirmDialog(String message, DialogInterface.OnClickListener onClick, DialogInterface.OnCancelListener onCancel) {
      new AlertDialog.Builder(this)
         .setMessage(message)
         .setPositiveButton(android.R.string.ok, onClick)
         .setNegativeButton(android.R.string.cancel, onClick)
         .setOnCancelListener(onCancel)
         .create()
         .show();
   }

   @Override
   public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                          int[] grantResults) {
      switch(requestCode) {
         case Menu.FIRST: // Ringtone
            // An empty grantResults array means the request was interrupted and is treated as a
            // denial.
            if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
               // The row comes from pendingIndex, since the request code carries only the tone
               // group.
               setRingtone(pendingIndex, RingtoneManager.TYPE_RINGTONE);
            }
            break;
         case Menu.FIRST + 1: // Notification
            if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
               setRingtone(pendingIndex, RingtoneManager.TYPE_NOTIFICATION);
            }
            break;
         case Menu.FIRST + 2: // Alarm
            if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
               setRingtone(pendingIndex, RingtoneManager.TYPE_ALARM);
            }
            break;
         default:
            super.onRequestPermissionsResult(
               requestCode,
               permissions,
               grantResults
            );
            break;
      }
      // The pending request is cleared after every result, including codes passed to the
      // superclass.
      pendingType = -1;
      pendingIndex = -1;
   }

   /**
    * First step when the settings write permission is missing. It records the pending action and
    * asks the user, and OK opens the system screen for this package.
    */
   private void requestWriteSettings(int result, int position) {
      pendingType = result;
      pendingIndex = position;
      showConfirmDialog(
         getString(R.string.write_settings_permission_request),
         new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
               switch(which) {
                  case DialogInterface.BUTTON_NEGATIVE:
                     pendingType = -1;
                     pendingIndex = -1;
                     return;
                  case DialogInterface.BUTTON_POSITIVE: {
                     Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                     // Request code 50 is matched in onActivityResult to resume the pending
                     // request.
                     intent.setData(Uri.parse("package:com.dalvitix.dev10.englishaudiobiblecev"));
                     startActivityForResult(intent, 50);
                     return;
                  }
                  default:
                     pendingType = -1;
                     pendingIndex = -1;
                     return;
               }
            }
         },
         new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
               pendingType = -1;
               pendingIndex = -1;
            }
         }
      );
   }

   private boolean canWriteSettings() {
      // Below API 23 settings writes need no runtime grant.
      if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
         return Settings.System.canWrite(this);
      }
      return true;
   }

   /**
    * Shows stream metadata for an item. It is also called directly with StreamMetadata.empty()
    * when a stream's lookup is skipped.
    */
   void showTrackInfo(final AudioItem item, final StreamMetadata metadata) {
      // The task and pendingItem are cleared before posting, so a cancel arriving later finds
      // nothing to cancel.
      trackInfoTask = null;
      pendingItem = null;

      // Posting to mainHandler makes the dialog work run on the main thread, whichever thread
      // calls this.
      if(null != mainHandler) {
         mainHandler.post(new Runnable() {
            @Override
            public void run() {
               // The progress dialog is removed before the info dialog is shown, on the main
               // thread.
               removeDialog(3);
               fillTrackInfo(item, metadata);
               // A new lookup starts at the top, not at the scroll offset of an earlier track.
               trackInfoScrollY = 0;

               showingTrackInfo = true;
               showDialog(2); // Track Info

               // The log records whether the item's URI differs from lastBadHtml.
               if(hasNewTrackInfo(item.uri)) {
                  Analytics.logDetail("Audio", "Show Track Info", "Valid 7.html");
                  return;
               }
               Analytics.logDetail("Audio", "Show Track Info", "Invalid 7.html");
            }
         });
      }
   }

   private boolean hasNewTrackInfo(String trackUri) {
      // A URI equal to lastBadHtml counts as having no new info. A null URI never does.
      return trackUri != null && !trackUri.equals(lastBadHtml);
   }

   /**
    * Creates dialog 2, the track info box, and dialog 3, an indeterminate progress dialog. Other
    * ids go to the superclass.
    */
   @Override
   protected Dialog onCreateDialog(int id) {
      Dialog dialog;

      switch(id) {
         case 2:
            // The view is kept so onPrepareDialog and onSaveInstanceState can reach its fields and
            // scroll offset.
            trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
            dialog = new AlertDialog.Builder(this)
               .setTitle(R.string.track_info_dialog_title)
               .setView(trackInfoView)
               .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                  @Override
                  public void onClick(DialogInterface dialog, int which) {
                     // Closing by OK or by cancel clears showingTrackInfo, so a later prepare,
                     // save or onCreate treats the dialog as closed.
                     showingTrackInfo = false;
                  }
               })
               .setOnCancelListener(new DialogInterface.OnCancelListener() {
                  @Override
                  public void onCancel(DialogInterface dialog) {
                     showingTrackInfo = false;
                  }
               })
               .create();
            break;

         case 3: {
            ProgressDialog pd = new ProgressDialog(this);
            dialog = pd;
            pd.setMessage(getString(R.string.getting_track_info));
            pd.setIndeterminate(true);
            pd.setOnCancelListener(new DialogInterface.OnCancelListener() {
               @Override
               public void onCancel(DialogInterface dialogInterface) {
                  // Cancel the loading task, if in progress
                  if(null != trackInfoTask) {
                     trackInfoTask.cancel(true);
                     trackInfoTask = null;
                     pendingItem = null;
                     removeDialog(3);
                  }
               }
            });
            break;
         }

         default:
            dialog = super.onCreateDialog(id);
            break;
      }

      return dialog;
   }

   /**
    * For dialog 2, fills the rows from the track info fields. For dialog 3, picks and starts the
    * lookup that fits the item: stream stats, asset metadata or remote metadata.
    */
   @Override
   protected void onPrepareDialog(int id, Dialog dialog) {
      super.onPrepareDialog(id, dialog);

      if(id == 2) { // Track Info
         // Every optional row is shown or hidden on each prepare, so values left from an earlier
         // track don't stay visible.
         if(showingTrackInfo && null != trackInfoView) {
            TextView tv = (TextView)trackInfoView.findViewById(R.id.title_text);
            if(null != tv) {
               // An empty or null title shows track_has_no_title instead of a blank line.
               if(null != trackInfoTitle && trackInfoTitle.length() > 0) {
                  tv.setText(trackInfoTitle);
               }
               else {
                  tv.setText(getString(R.string.track_has_no_title));
               }
            }

            // A field's heading, divider and text share one visibility, and an empty string hides
            // them just as null does.
            View h = trackInfoView.findViewById(R.id.artist_heading);
            View l = trackInfoView.findViewById(R.id.artist_line);
            tv = (TextView)trackInfoView.findViewById(R.id.artist_text);
            if(null != trackInfoArtist && trackInfoArtist.length() > 0) {
               if(null != h) {
                  h.setVisibility(View.VISIBLE);
               }
               if(null != l) {
                  l.setVisibility(View.VISIBLE);
               }
               if(null != tv) {
                  tv.setText(trackInfoArtist);
                  tv.setVisibility(View.VISIBLE);
               }
            }
            else {
               if(null != h) {
                  h.setVisibility(View.GONE);
               }
               if(null != l) {
                  l.setVisibility(View.GONE);
               }
               if(null != tv) {
                  tv.setVisibility(View.GONE);
               }
            }

            h = trackInfoView.findViewById(R.id.album_heading);
            l = trackInfoView.findViewById(R.id.album_line);
            tv = (TextView)trackInfoView.findViewById(R.id.album_text);
            if(null != trackInfoAlbum && trackInfoAlbum.length() > 0) {
               if(null != h) {
                  h.setVisibility(View.VISIBLE);
               }
               if(null != l) {
                  l.setVisibility(View.VISIBLE);
               }
               if(null != tv) {
                  tv.setText(trackInfoAlbum);
                  tv.setVisibility(View.VISIBLE);
               }
            }
            else {
               if(null != h) {
                  h.setVisibility(View.GONE);
               }
               if(null != l) {
                  l.setVisibility(View.GONE);
               }
               if(null != tv) {
                  tv.setVisibility(View.GONE);
               }
            }

            h = trackInfoView.findViewById(R.id.year_heading);
            l = trackInfoView.findViewById(R.id.year_line);
            tv = (TextView)trackInfoView.findViewById(R.id.year_text);
            if(null != trackInfoYear && trackInfoYear.length() > 0) {
               if(null != h) {
                  h.setVisibility(View.VISIBLE);
               }
               if(null != l) {
                  l.setVisibility(View.VISIBLE);
               }
               if(null != tv) {
                  tv.setText(trackInfoYear);
                  tv.setVisibility(View.VISIBLE);
               }
            }
            else {
               if(null != h) {
                  h.setVisibility(View.GONE);
               }
               if(null != l) {
                  l.setVisibility(View.GONE);
               }
               if(null != tv) {
                  tv.setVisibility(View.GONE);
               }
            }

            h = trackInfoView.findViewById(R.id.shoutcast_heading);
            l = trackInfoView.findViewById(R.id.shoutcast_line);
            tv = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
            if(null != trackInfoShoutcast && trackInfoShoutcast.length() > 0) {
               if(null != h) {
                  h.setVisibility(View.VISIBLE);
               }
               if(null != l) {
                  l.setVisibility(View.VISIBLE);
               }
               if(null != tv) {
                  tv.setText(trackInfoShoutcast);
                  tv.setVisibility(View.VISIBLE);
               }
            }
            else {
               if(null != h) {
                  h.setVisibility(View.GONE);
               }
               if(null != l) {
                  l.setVisibility(View.GONE);
               }
               if(null != tv) {
                  tv.setVisibility(View.GONE);
               }
            }

            h = trackInfoView.findViewById(R.id.description_heading);
            l = trackInfoView.findViewById(R.id.description_line);
            tv = (TextView)trackInfoView.findViewById(R.id.description_text);
            if(null != trackInfoDescription && trackInfoDescription.length() > 0) {
               if(null != h) {
                  h.setVisibility(View.VISIBLE);
               }
               if(null != l) {
                  l.setVisibility(View.VISIBLE);
               }
               if(null != tv) {
                  tv.setText(trackInfoDescription);
                  tv.setVisibility(View.VISIBLE);

                  // Restore the saved scroll position
                  final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                  if(null != scrollView) {
                     // Scrolling is posted so it runs after layout, when the text height is known.
                     scrollView.post(new Runnable() {
                        @Override
                        public void run() {
                           // trackInfoScrollY is read when the posted runnable runs, not when it
                           // is queued.
                           scrollView.scrollTo(0, trackInfoScrollY);
                        }
                     });
                  }
               }
            }
            else {
               if(null != h) {
                  h.setVisibility(View.GONE);
               }
               if(null != l) {
                  l.setVisibility(View.GONE);
               }
               if(null != tv) {
                  tv.setVisibility(View.GONE);
               }
            }
         }
      }
      else if(id == 3) { // Loading Track Info
         // Dialog 3 starts the lookup every time it is prepared, including after a restore when
         // pendingItem came from saved state.
         final AudioItem item = pendingItem;
         if(null != item) {
            // Live streams go to MediaLoader for stream stats. All other items go to a metadata
            // task with Audio39415MetadataCallback.
            if(item.type.isLiveStream()) {
               // A stream whose URI matches lastBadHtml skips the network fetch and shows the item
               // with empty metadata.
               if(hasNewTrackInfo(item.uri)) {
                  pendingItem = item;
                  MediaLoader.LoadCallback streamCallback = new Audio39415ResultListener(this, item);
                  MediaLoader streamTask = new MediaLoader(streamCallback);
                  trackInfoTask = streamTask;
                  streamTask.execute(new String[]{item.uri});
                  return;
               }
               // showTrackInfo clears pendingItem and posts the dialog swap, ending the same way
               // as a finished lookup.
               showTrackInfo(item, StreamMetadata.empty());
               return;
            }

            pendingItem = item;
            MetadataCallback metadataLoader = new Audio39415MetadataCallback(this, item);
            // Assets are read through an AssetFileDescriptor. Everything else is fetched by URI
            // with RemoteMetadataTask.
            if(item.isAsset()) {
               AssetTrackInfoTask assetTask = new AssetTrackInfoTask(metadataLoader);
               trackInfoTask = assetTask;
               try {
                  String fileName = item.uri;
                  String folder = null != currentPlaylist ? currentPlaylist.folder : null;
                  // An empty or null folder means the file sits at the root of the assets.
                  String assetPath = null != folder && !"".equals(folder) ? folder + "/" + fileName : fileName;
                  // openFd throws IOException when the asset can't be opened, and control goes to
                  // the catch below.
                  assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(assetPath)});
                  return;
               }
               catch(IOException e) {
                  // A missing asset still opens the info dialog, with empty metadata.
                  e.printStackTrace();
                  // Both are cleared before posting, so an instance save in the gap doesn't record
                  // a lookup as still running.
                  trackInfoTask = null;
                  pendingItem = null;
                  if(null != mainHandler) {
                     mainHandler.post(new Audio39415ErrorRunnable(this, item));
                  }
                  return;
               }
            }
            RemoteMetadataTask metadataTask = new RemoteMetadataTask(metadataLoader);
            trackInfoTask = metadataTask;
            metadataTask.execute(new String[]{item.uri});
            return;
         }
         // With no item there is nothing to load, so the progress dialog is dismissed.
         if(null != mainHandler) {
            mainHandler.post(new Audio39415ToastRunnable(this));
         }
         Analytics.logDetail("Audio", "Show Track Info", "Error (AudioItem null)");
      }
   }

   /**
    * Resumes the tone flow after the write-settings screen, which uses request code 50. With the
    * permission now held, it moves to the storage step. Without it, the pending request is
    * dropped.
    */
   @Override
   protected void onActivityResult(int requestCode, int resultCode, Intent data) {
      if(requestCode == 50) {
         if(canWriteSettings()) {
            // After returning from the settings screen, the pending action goes on to the storage
            // permission step.
            if(pendingType != -1 && pendingIndex != -1) {
               requestRingtoneAccess(pendingType, pendingIndex);
            }
         }
         else {
            pendingType = -1;
            pendingIndex = -1;
         }
      }
      super.onActivityResult(requestCode, resultCode, data);
   }

   private boolean hasVoiceCapability() {
      TelephonyManager tm = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
      // With no TelephonyManager the device is assumed to have voice, so the ringtone option is
      // not hidden.
      return (
         null == tm ||
            tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE
      );
   }

   /**
    * Checks a tone request and passes it to SetRingtoneService. The storage must be mounted, the
    * playlist and item must exist, the item must not be a live stream, and a phone ringtone needs
    * a voice-capable device. Each failure shows its own toast.
    */
   private void setRingtone(int position, int ringtoneType) {
      // The tone is saved through external storage, so it must be mounted.
      if(Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
         if(null != currentPlaylist) {
            AudioItem item = null;
            // An index that isn't valid leaves item null and leads to the
            // could_not_get_selected_item toast.
            if(currentPlaylist.isValidIndex(position)) {
               item = currentPlaylist.getItem(position);
            }
            if(null != item) {
               if(item.type.isLiveStream()) {
                  Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                  return;
               }
               if(
                  !hasVoiceCapability() &&
                     ringtoneType == RingtoneManager.TYPE_RINGTONE
               ) {
                  Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                  return;
               }
               // The item, the playlist folder and the tone type are all the service receives.
               Intent intent = new Intent(this, SetRingtoneService.class);
               intent.putExtra("com.dalvitix.dev10.englishaudiobiblecev.SetRingtoneService.AUDIO_ITEM", item);
               intent.putExtra("com.dalvitix.dev10.englishaudiobiblecev.SetRingtoneService.AUDIO_FOLDER", currentPlaylist.folder);
               intent.putExtra("com.dalvitix.dev10.englishaudiobiblecev.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
               startService(intent);
               return;
            }
            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            return;
         }
         Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
         return;
      }
      Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
   }

   private String getRingtoneTypeName(int ringtoneType) {
      // Only the three RingtoneManager types are accepted. Any other value throws.
      if(ringtoneType != RingtoneManager.TYPE_ALARM) {
         switch(ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
               return getString(R.string.ringtone);
            case RingtoneManager.TYPE_NOTIFICATION:
               return getString(R.string.notification_sound);
            default:
               throw new IllegalArgumentException("Invalid type: " + ringtoneType);
         }
      }
      return getString(R.string.alarm_sound);
   }

   /**
    * Makes share text for an item. It takes the title followed by album, artist and year in
    * parentheses, then appends the URI if shareable.
    */
   private String buildShareText(AudioItem item) {
      String result = "";
      if(null != item) {
         String title = item.title;
         if(null != title && title.length() > 0) {
            String subtitle = item.album;
            String artist = item.artist;
            String dateReleased = item.year;
            boolean haveSubtitle = null != subtitle && subtitle.length() > 0;
            boolean haveArtist = null != artist && artist.length() > 0;
            boolean haveReleaseDate = null != dateReleased && dateReleased.length() > 0;
            // Worked example: title "A", artist "B", date "C", no subtitle gives "A (B, C)". The
            // URI is added after a space when the item is shareable.
            if(haveSubtitle || haveArtist || haveReleaseDate) {
               title += " (";
               // Example: title "A" with album "S" and date "C" but no artist gives "A (S, C)".
               if(haveSubtitle) {
                  title += subtitle;
                  if(haveArtist) {
                     title += ", " + artist;
                  }
                  if(haveReleaseDate) {
                     title += ", " + dateReleased;
                  }
               }
               else if(haveArtist) {
                  title += artist;
                  if(haveReleaseDate) {
                     title += ", " + dateReleased;
                  }
               }
               else if(haveReleaseDate) {
                  title += dateReleased;
               }
               title += ")";
            }
            result = title;
            if(item.hasShareableUri()) {
               if(result.length() > 0) {
                  result += " ";
               }
               result += item.uri;
            }
         }
         else {
            // An item with no title falls back to its URI alone.
            String itemStr = item.uri;
            if(null != itemStr && itemStr.length() > 0) {
               result = item.uri;
            }
         }
      }

      // The result is always wrapped in listening_to, even when empty. The callers' length check
      // therefore never sees an empty string.
      return getString(R.string.listening_to, result);
   }

   /**
    * Handles the control buttons. Play, pause and stop go to the service as intents. Prev and next
    * go to the service or move the local selection. Shuffle and repeat toggle the stored modes.
    */
   @Override
   public void onClick(View v) {
      if(null == v) {
         return;
      }
      int id = v.getId();

      if(R.id.play == id) {
         if(null != audioService) {
            // Play gives the service this screen's playlist, even if another playlist was playing,
            // and starts at the local current index. A null playlist sends index 0.
            audioService.setPlaylist(currentPlaylist);
            audioService.retryCount = 0;
            Intent serviceIntent = new Intent(
               audioService.getPlayAction(),
               null,
               this,
               audioService.getClass()
            );
            serviceIntent.putExtra(
               "com.dalvitix.dev10.englishaudiobiblecev.extra.TRACK_INDEX",
               (null != currentPlaylist ? currentPlaylist.getCurrentIndex() : 0)
            );
            serviceIntent.putExtra("com.dalvitix.dev10.englishaudiobiblecev.extra.PLAYER_TYPE", 0);
            startService(serviceIntent);

            getEventName();
            getString(R.string.Audio39415_activity_title);
            Analytics.logEvent("Audio", "Play", "Audio39415");
         }
      }
      else if(R.id.pause == id) {
         if(null != audioService) {
            startService(new Intent(
               audioService.getPauseAction(),
               null,
               this,
               audioService.getClass()
            ));
         }
      }
      else if(R.id.stop == id) {
         if(null != audioService) {
            startService(new Intent(
               audioService.getStopAction(),
               null,
               this,
               audioService.getClass()
            ));
         }
      }
      else if(R.id.prev == id) {
         // When the service is playing another playlist, prev and next only move the local
         // selection.
         if(isPlayingPlaylist()) {
            startService(new Intent(
               audioService.getPreviousAction(),
               null,
               this,
               audioService.getClass()
            ));
         }
         else if(null != currentPlaylist) {
            currentPlaylist.previous();
            RecyclerView.Adapter adapter = recycler.getAdapter();
            if(adapter != null) {
               adapter.notifyDataSetChanged();
            }
         }
         else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
         }
      }
      else if(R.id.next == id) {
         if(isPlayingPlaylist()) {
            startService(new Intent(
               audioService.getNextAction(),
               null,
               this,
               audioService.getClass()
            ));
         }
         else if(null != currentPlaylist) {
            currentPlaylist.next(Playlist.AdvanceReason.MANUAL);
            RecyclerView.Adapter adapter = recycler.getAdapter();
            if(adapter != null) {
               adapter.notifyDataSetChanged();
            }
         }
         else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
         }
      }
      else if(R.id.indicator_shuffle == id) {
         // Only SEQUENTIAL switches to SHUFFLE. Every other mode switches to SEQUENTIAL.
         if(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
            setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
         }
         else {
            setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
         }
      }
      else if(R.id.indicator_repeat == id) {
         Playlist.RepeatMode repeatMode = getRepeatMode();
         // A press cycles through OFF, ONE_TRACK, ALL_TRACKS and back to OFF.
         switch(repeatMode) {
            case OFF:
               setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
               break;
            case ONE_TRACK:
               setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
               break;
            case ALL_TRACKS:
               setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
               break;
            default:
               break;
         }
      }
   }

   private void showRefreshAction() {
      if(null != refreshMenuItem) {
         // Expanding the refresh item's action view is what shows the spinner. hideRefreshAction
         // collapses it.
         MenuItemCompat.expandActionView(refreshMenuItem);
         startProgressWhenReady = false;
         return;
      }
      // The menu isn't ready yet; start once it is created
      startProgressWhenReady = true;
   }

   private void hideRefreshAction() {
      if(null != refreshMenuItem) {
         MenuItemCompat.collapseActionView(refreshMenuItem);
      }
      // The deferred request is also cleared, so a menu built later won't start a spinner for work
      // that has finished.
      startProgressWhenReady = false;
   }

   /**
    * Brings the seek bar, times, title and play/pause buttons in line with the service. With no
    * service, or with another playlist playing, the controls are reset to the idle no-track state.
    */
   private void refreshPlaybackState() {
      // The SeekBar is looked up again each time, because onStop clears the cached reference.
      seekBar = (SeekBar)findViewById(R.id.seekbar);
      if(null != seekBar) {
         if(
            null != audioService &&
               isPlayingPlaylist()
         ) {
            seekBar.setEnabled(true);

            if(audioService.hasTrack()) {
               // The seek bar's range is the track duration, so positions reported later map
               // straight to progress.
               seekBar.setMax(audioService.getDuration());

               // The title is replaced only when no title is shown yet or the placeholder is
               // shown. That keeps a newer text set by a broadcast.
               if(
                  null == titleView ||
                     null == statusText ||
                     statusText.equals(getString(R.string.no_track))
               ) {
                  setTrackTitle(audioService.getNowPlayingText());
               }
               int currentPos = audioService.getCurrentPosition();
               // A position of -1 from the service shows as progress 0 and "0:00", and the same
               // applies to a duration of -1.
               if(-1 != currentPos) {
                  seekBar.setProgress(currentPos);
                  setCurrentTime(TimeFormatter.format(currentPos));
               }
               else {
                  seekBar.setProgress(0);
                  setCurrentTime("0:00");
               }

               int duration = audioService.getDuration();
               if(-1 != duration) {
                  setTotalTime(TimeFormatter.format(duration));
               }
               else {
                  setTotalTime("0:00");
               }

               if(audioService.isPlaying()) {
                  // This may queue a second updater alongside one already running. Both stop once
                  // playback stops.
                  seekBar.postDelayed(progressUpdater, 1000L);
               }
            }
            else {
               seekBar.setProgress(0);
            }

            // A new listener replaces the old one on every refresh that reaches this branch.
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
               @Override
               public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                  // Only user drags seek, and only within this screen's playlist. The time text
                  // still follows the drag in other cases.
                  if(fromUser && null != audioService) {
                     if(isPlayingPlaylist()) {
                        audioService.seekTo(progress);
                     }
                     setCurrentTime(TimeFormatter.format(progress));
                  }
               }

               @Override
               public void onStartTrackingTouch(SeekBar seekBar) {
               }

               @Override
               public void onStopTrackingTouch(SeekBar seekBar) {
               }
            });

            setPlayPauseVisible(audioService.isPlaying());
            return;
         }

         // The idle state is a disabled seek bar, the play button, zero times and the no_track
         // title.
         seekBar.setEnabled(false);
         seekBar.setProgress(0);

         setPlayPauseVisible(false);

         setCurrentTime("0:00");
         setTotalTime("0:00");
         setTrackTitle(getString(R.string.no_track));
         // Any blinking left from a paused track stops here.
         showCurrentTime();

         RecyclerView.Adapter adapter = recycler.getAdapter();
         if(null != adapter) {
            adapter.notifyDataSetChanged();
         }
      }
   }

   /**
    * Asks the manager to load the saved playlist file, passing the age limit in milliseconds. For
    * example, 86400000 is 24 hours.
    */
   private void loadPlaylist(long maxAge) {
      Intent managerIntent = new Intent(
         "com.dalvitix.dev10.englishaudiobiblecev.Audio39415.PlaylistManager.action.LOAD",
         null,
         this,
         Audio39415_PlaylistManager.class
      );
      managerIntent.putExtra("com.dalvitix.dev10.englishaudiobiblecev.PlaylistManager.extra.FILENAME", "Audio39415_playlist.json");
      managerIntent.putExtra("com.dalvitix.dev10.englishaudiobiblecev.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
      startService(managerIntent);
   }

   /**
    * Writes currentPlaylist through the manager's SAVE action. The playlist goes in the manager's
    * static slot before startService, and the file name goes in the intent.
    */
   private void savePlaylistToDisk() {
      Intent managerIntent = new Intent(
         "com.dalvitix.dev10.englishaudiobiblecev.Audio39415.PlaylistManager.action.SAVE",
         null,
         this,
         Audio39415_PlaylistManager.class
      );
      managerIntent.putExtra("com.dalvitix.dev10.englishaudiobiblecev.PlaylistManager.extra.FILENAME", "Audio39415_playlist.json");
      Audio39415_PlaylistManager.setCurrentPlaylist(currentPlaylist);
      startService(managerIntent);
   }

   private void setPlayPauseVisible(boolean playing) {
      // Pause is shown only while the service plays this screen's playlist.
      boolean showPause = playing && isPlayingPlaylist();
      if(null == playButton) {
         playButton = (ImageButton)findViewById(R.id.play);
      }
      if(null != playButton) {
         if(showPause) {
            playButton.setVisibility(View.GONE);
         }
         else {
            playButton.setVisibility(View.VISIBLE);
         }
      }
      if(null == pauseButton) {
         pauseButton = (ImageButton)findViewById(R.id.pause);
      }
      if(null != pauseButton) {
         if(showPause) {
            pauseButton.setVisibility(View.VISIBLE);
            return;
         }
         pauseButton.setVisibility(View.GONE);
      }
   }

   /**
    * SEQUENTIAL and unknown modes reset the shuffle drawable and dim it. SHUFFLE tints it with the
    * accent.
    */
   private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode) {
      ImageButton imgView = (ImageButton)findViewById(R.id.indicator_shuffle);
      if(null != imgView) {
         switch(shuffleMode) {
            case SEQUENTIAL:
               imgView.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
               imgView.setColorFilter(dimColor, PorterDuff.Mode.SRC_IN);
               return;
            case SHUFFLE:
               // Shuffle keeps its current drawable and only changes color.
               imgView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
               return;
            default:
               imgView.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
               imgView.setColorFilter(dimColor, PorterDuff.Mode.SRC_IN);
               break;
         }
      }
   }

   /**
    * Picks the drawable and tint for each mode. ONE_TRACK uses the repeat-one drawable, and only
    * OFF and unknown modes use the dim color.
    */
   private void updateRepeatIcon(Playlist.RepeatMode repeatMode) {
      ImageView imgView = (ImageView)findViewById(R.id.indicator_repeat);
      if(null != imgView) {
         switch(repeatMode) {
            case OFF:
               imgView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
               imgView.setColorFilter(dimColor, PorterDuff.Mode.SRC_IN);
               return;
            case ONE_TRACK:
               imgView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
               imgView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
               return;
            case ALL_TRACKS:
               imgView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
               // The next line's color filter replaces this one straight away.
               imgView.setColorFilter(ThemeUtils.getAttributeColor(this, R.attr.colorPrimary));
               imgView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
               return;
            default:
               imgView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
               imgView.setColorFilter(dimColor, PorterDuff.Mode.SRC_IN);
               break;
         }
      }
   }

   private void showToast(String msg) {
      if(null != msg && msg.length() > 0) {
         if(null == toast) {
            // A single Toast is reused, so rapid mode changes replace the message instead of
            // queueing more toasts.
            toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
         }
         if(null != toast) {
            toast.setText(msg);
            toast.show();
         }
      }
   }

   /**
    * The time views are looked up lazily and kept. Unlike titleView and seekBar, onStop doesn't
    * clear them.
    */
   private void setTotalTime(String text) {
      if(null == totalTimeView) {
         totalTimeView = (TextView)findViewById(R.id.time_total);
      }
      if(null != totalTimeView) {
         totalTimeView.setText(text);
      }
   }

   private void setCurrentTime(String text) {
      if(null == currentTimeView) {
         currentTimeView = (TextView)findViewById(R.id.time_current);
      }
      if(null != currentTimeView) {
         currentTimeView.setText(text);
      }
   }

   private void setTrackTitle(String text) {
      // statusText is stored even when the view is missing, so it survives to onSaveInstanceState.
      statusText = text;
      if(null == titleView) {
         titleView = (TextView)findViewById(R.id.track_title);
      }
      if(null != titleView) {
         titleView.setText(text);
      }
   }

   // Stops blinking and leaves the current time visible
   private void showCurrentTime() {
      // The time is made visible only when the view is cached. Otherwise blinking keeps running.
      if(null != blinker && null != currentTimeView) {
         blinker.stop();
         currentTimeView.setVisibility(View.VISIBLE);
      }
   }

   private boolean isCachedFilePresent(String fileName) {
      // The file is checked on disk at the cache service's path. Any missing input gives false.
      return null != cacheService && null != fileName && fileName.length() > 0 && new File(cacheService.getFilePath(fileName)).exists();
   }

   /**
    * Turns stream metadata into the dialog fields. The song title goes below the item title, and
    * the Shoutcast field lists status, listeners, peak, maximum and bitrate, one per line.
    */
   private void fillTrackInfo(AudioItem item, StreamMetadata metadata) {
      // Stream stats are added only when real metadata came back. Otherwise the Shoutcast section
      // is emptied and hidden.
      if(null != metadata && metadata != StreamMetadata.empty()) {
         String ls = System.getProperty("line.separator");
         if(metadata.getSongTitle().length() > 0) {
            // Worked example: item "X" with song "Y" gives "X", two line breaks, then "Y".
            trackInfoTitle = item.title + ls + ls + metadata.getSongTitle();
         }
         else {
            trackInfoTitle = item.title;
         }
         trackInfoShoutcast = new StringBuilder()
            .append(getString(metadata.status != 0 ?
               R.string.metadata_status_online :
               R.string.metadata_status_offline)).append(ls)
            .append(getString(R.string.metadata_current_listeners,
               Integer.valueOf(metadata.currentListeners), Integer.valueOf(metadata.uniqueListeners))).append(ls)
            .append(getString(R.string.metadata_peak_listeners,
               Integer.valueOf(metadata.peakListeners))).append(ls)
            .append(getString(R.string.metadata_max_listeners,
               Integer.valueOf(metadata.maxListeners))).append(ls)
            .append(getString(R.string.metadata_bitrate,
               Integer.valueOf(metadata.bitrate))).toString();
      }
      else {
         trackInfoTitle = item.title;
         trackInfoShoutcast = "";
      }
      // These fields are always empty here, so their dialog rows stay hidden.
      trackInfoArtist = "";
      trackInfoAlbum = "";
      trackInfoYear = "";
      trackInfoDescription = item.description;
   }

   /**
    * Zeroes the seek bar and the time text, looking the bar up again if onStop cleared it.
    */
   private void resetSeekBar() {
      if(null == seekBar) {
         seekBar = (SeekBar)findViewById(R.id.seekbar);
      }
      if(null != seekBar) {
         seekBar.setProgress(0);
      }
      setCurrentTime("0:00");
   }

   private void startBlinking() {
      if(null != blinker) {
         blinker.start();
      }
   }

   // Hands a freshly loaded playlist to the service, keeping its current track
   private void syncServicePlaylist(Playlist playlist) {
      if(null != audioService && null != playlist) {
         Playlist servicePlaylist = audioService.getPlaylist();
         if(null != servicePlaylist) {
            Playlist.checkState();
            // The current track index is carried over only when the service holds a different
            // object that still matches the new playlist. If the service already holds our own
            // playlist, the index is left as it is.
            if(!servicePlaylist.matches(currentPlaylist)) {
               // A service playlist that doesn't match the new one is left untouched. The early
               // return also skips the state copy and the setPlaylist call below.
               if(!servicePlaylist.isSamePlaylist(playlist)) {
                  return;
               }
               int index = servicePlaylist.getCurrentIndex();
               // The service's stored index is trusted only if it still points at the item the
               // service reports as current. Otherwise the playing item is looked up in the new
               // playlist, first by identity and then by URI.
               if(-1 == index || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                  AudioItem playingItem = audioService.getCurrentItem();
                  if(null != playingItem) {
                     index = playlist.indexOf(playingItem);
                     if(-1 == index) {
                        // Falling back to a URI match lets the track be found again after a reload
                        // builds new item objects.
                        index = playlist.indexOfUri(playingItem.uri);
                     }
                  }
                  else {
                     index = -1;
                  }
               }
               // If no match was found, index stays -1, fails this check, and the new playlist
               // keeps its own current index.
               if(playlist.isValidIndex(index)) {
                  playlist.setCurrentIndex(index);
               }
            }
            // The new playlist copies the service's playback state so later state checks agree
            // with what is actually playing.
            playlist.playerState = audioService.getState();
         }
         // The service ends up holding the new playlist object, with retries reset.
         audioService.setPlaylist(playlist);
         audioService.retryCount = 0;
      }
   }

   /**
    * The icons follow the stored preferences, not the playlist's own mode fields.
    */
   private void updateModeIcons() {
      updateShuffleIcon(getShuffleMode());
      updateRepeatIcon(getRepeatMode());
   }

   @Override
   protected String getActivityType() {
      return "Audio";
   }

   @Override
   protected void onUserLeaveHint() {
   }

   public class SetRingtoneReceiver extends BroadcastReceiver {
      @Override
      public void onReceive(Context context, Intent intent) {
         String action = intent.getAction();
         if(!"com.dalvitix.dev10.englishaudiobiblecev.SetRingtoneService.RINGTONE_SET".equals(action)) {
            "com.dalvitix.dev10.englishaudiobiblecev.SetRingtoneService.ERROR".equals(action);
         }
      }
   }

   /**
    * Applies the manager's results. A loaded or expanded playlist replaces currentPlaylist and is
    * synced to the service and the adapter. A missing saved copy triggers expansion, and an
    * expansion error stops the spinner.
    */
   public class PlaylistManagerReceiver extends BroadcastReceiver {
      @Override
      public void onReceive(Context context, Intent intent) {
         String action = intent.getAction();
         if("com.dalvitix.dev10.englishaudiobiblecev.Audio39415.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
            boolean updateService = true;
            // The service is given the new playlist only if it has none or already holds a
            // matching one. A service playing something else is left alone.
            if(
               null == audioService ||
                  (
                     null != audioService.getPlaylist() &&
                        !audioService.getPlaylist().isSamePlaylist(currentPlaylist)
                  )
            ) {
               updateService = false;
            }
            // The saved modes are read before currentPlaylist is replaced, and then applied to the
            // loaded playlist.
            Playlist.RepeatMode repeatMode = getRepeatMode();
            Playlist.ShuffleMode shuffleMode = getShuffleMode();
            // The loaded playlist is read from the manager's static slot, not from the intent.
            Playlist newPlaylist = Audio39415_PlaylistManager.getCurrentPlaylist();
            if(null != newPlaylist) {
               currentPlaylist = newPlaylist;
               currentPlaylist.repeatMode = repeatMode;
               currentPlaylist.shuffleMode = shuffleMode;
               // syncServicePlaylist runs before updateAdapter, so the current index taken from
               // the service is in place when the rows are drawn.
               syncServicePlaylist(currentPlaylist);
               updateAdapter();
               updateModeIcons();

               // The loaded playlist is written back at once, which renews its saved copy.
               savePlaylistToDisk();

               if(updateService) {
                  audioService.setPlaylist(currentPlaylist);
                  audioService.retryCount = 0;
               }

               refreshPlaybackState();
               if(
                  null != audioService &&
                     isPlayingPlaylist() &&
                     AudioService.PlaybackState.Paused == audioService.getState()
               ) {
                  startBlinking();
               }
            }
            return;
         }
         if("com.dalvitix.dev10.englishaudiobiblecev.Audio39415.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
            // With no usable saved copy, the playlist is rebuilt from the resources.
            expandPlaylist();
            return;
         }
         if("com.dalvitix.dev10.englishaudiobiblecev.Audio39415.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
            // Same handover as PLAYLIST_LOADED, but no save follows, since expandPlaylist already
            // asked the manager to save. The spinner is hidden even when no playlist came back.
            boolean updateService = true;
            if(
               null == audioService ||
                  (
                     null != audioService.getPlaylist() &&
                        !audioService.getPlaylist().isSamePlaylist(currentPlaylist)
                  )
            ) {
               updateService = false;
            }

            Playlist.RepeatMode repeatMode = getRepeatMode();
            Playlist.ShuffleMode shuffleMode = getShuffleMode();
            Playlist newPlaylist = Audio39415_PlaylistManager.getCurrentPlaylist();
            if(null != newPlaylist) {
               currentPlaylist = newPlaylist;
               currentPlaylist.repeatMode = repeatMode;
               currentPlaylist.shuffleMode = shuffleMode;
               syncServicePlaylist(currentPlaylist);
               updateAdapter();
               updateModeIcons();

               if(updateService) {
                  audioService.setPlaylist(currentPlaylist);
                  audioService.retryCount = 0;
               }
            }
            hideRefreshAction();
            return;
         }
         if(
            !"com.dalvitix.dev10.englishaudiobiblecev.Audio39415.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action) &&
               "com.dalvitix.dev10.englishaudiobiblecev.Audio39415.PlaylistManager.broadcast.ERROR".equals(action)
         ) {
            String status = intent.getStringExtra("com.dalvitix.dev10.englishaudiobiblecev.PlaylistManager.extra.STATUS");
            if(null != status) {
               // PlaylistStatus.valueOf throws for a status name it doesn't know.
               PlaylistStatus st = PlaylistStatus.valueOf(status);
               switch(st) {
                  // Save and load errors end here without UI changes. Only an expansion error
                  // stops the spinner.
                  case ERROR_SAVING:
                     return;
                  case ERROR_LOADING:
                     return;
                  case ERROR_EXPANDING:
                     hideRefreshAction();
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
      public void onReceive(Context context, Intent intent) {
      }
   }

   /**
    * Mirrors service broadcasts into the controls. State changes set the buttons, seek bar and
    * blinking, position updates move the seek bar, text changes set the title, and errors show
    * their message as the title.
    */
   public class AudioServiceReceiver extends BroadcastReceiver {
      @Override
      public void onReceive(Context context, Intent intent) {
         String action = intent.getAction();
         // Broadcasts about other playlists are ignored, so this screen's controls show only its
         // own playback.
         if(!isPlayingPlaylist()) {
            return;
         }
         if("com.dalvitix.dev10.englishaudiobiblecev.broadcast.STATE_CHANGED".equals(action)) {
            String state = intent.getStringExtra("com.dalvitix.dev10.englishaudiobiblecev.extra.STATE");
            intent.getIntExtra("com.dalvitix.dev10.englishaudiobiblecev.extra.PLAYER_TYPE", 0);
            // valueOf throws when STATE is missing or unknown. The service must always send a
            // valid state name.
            switch(AudioService.PlaybackState.valueOf(state)) {
               // Preparing already shows pause and a zeroed time before playback actually starts.
               case Preparing:
                  if(null != audioService) {
                     setTrackTitle(audioService.getNowPlayingText());
                  }
                  setPlayPauseVisible(true);
                  showCurrentTime();
                  if(null != seekBar) {
                     seekBar.setProgress(0);
                  }
                  setCurrentTime("0:00");
                  break;
               case Stopped:
                  resetSeekBar();
                  setPlayPauseVisible(false);
                  showCurrentTime();
                  // The title is cleared on stop, but the placeholder is kept if it is already
                  // shown.
                  if(null != statusText && !statusText.equals(getString(R.string.no_track))) {
                     setTrackTitle("");
                  }
                  break;
               case Playing:
                  // Playing runs a full refresh, which also restarts the progress updater.
                  refreshPlaybackState();
                  setPlayPauseVisible(true);
                  showCurrentTime();
                  break;
               case Paused:
                  setPlayPauseVisible(false);
                  // Paused shows play and starts the time blinking, which continues until another
                  // state calls showCurrentTime.
                  startBlinking();
                  break;
               default:
                  break;
            }
            // Every state change redraws all rows.
            RecyclerView.Adapter adapter = recycler.getAdapter();
            if(null != adapter) {
               adapter.notifyDataSetChanged();
            }
            return;
         }
         if("com.dalvitix.dev10.englishaudiobiblecev.broadcast.POSITION_CHANGED".equals(action)) {
            if(null != seekBar) {
               // A missing SEEK_POSITION reads as 0.
               int position = intent.getIntExtra("com.dalvitix.dev10.englishaudiobiblecev.extra.SEEK_POSITION", 0);
               seekBar.setProgress(position);
               setCurrentTime(TimeFormatter.format(position));
            }
            return;
         }
         if("com.dalvitix.dev10.englishaudiobiblecev.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
            String text = intent.getStringExtra("com.dalvitix.dev10.englishaudiobiblecev.extra.NOW_PLAYING_TEXT");
            if(null != text && text.length() != 0) {
               // Text arriving after a stop is blanked instead of showing the stale track name.
               if(
                  null != audioService &&
                     AudioService.PlaybackState.Stopped == audioService.getState() &&
                     null != statusText &&
                     !statusText.equals(getString(R.string.no_track))
               ) {
                  text = "";
               }
            }
            else {
               // An empty or missing text shows the no-track placeholder.
               text = getString(R.string.no_track);
            }
            setTrackTitle(text);
            return;
         }
         if(
            !"com.dalvitix.dev10.englishaudiobiblecev.broadcast.TRACK_CHANGED".equals(action) &&
               "com.dalvitix.dev10.englishaudiobiblecev.broadcast.ERROR".equals(action)
         ) {
            String message = intent.getStringExtra("com.dalvitix.dev10.englishaudiobiblecev.extra.ERROR_MESSAGE");
            if(null != message) {
               setTrackTitle(message);
            }
         }
      }
   }

   // Brings the cache states of the playlist's items in line with the files and the player
   final class CacheSyncTask extends AsyncTask {
      Audio39415 activity;

      @Override
      protected void onPostExecute(Object o) {
         // redraw is the Boolean returned by doInBackground.
         Boolean redraw = (Boolean)o;
         // Drawing is skipped when cancelled, because onStop may have cancelled the task after its
         // activity stopped.
         if(!isCancelled() && redraw && null != activity.recycler) {
            RecyclerView.Adapter adapter = activity.recycler.getAdapter();
            if(null != adapter) {
               adapter.notifyDataSetChanged();
            }
         }
      }

      @Override
      protected Object doInBackground(Object[] params) {
         Playlist playlist = activity.currentPlaylist;
         boolean redraw = false;
         if(null != playlist && null != activity.cacheService) {
            // Items are marked uncached when caching is off or their files are missing.
            boolean allowCaching = CacheSettings.isCacheEnabled();
            boolean allowCleaning = CacheSettings.isAutoDownloadEnabled();
            if(activity.audioService != null) {
               // Play states are set only when this screen shows the service's playlist. Otherwise
               // nowPlaying is an empty item that matches nothing.
               boolean servicePlaylistIsShowing = activity.currentPlaylist.isSamePlaylist(activity.audioService.getPlaylist());
               AudioItem nowPlaying =
                  servicePlaylistIsShowing ?
                     activity.audioService.getCurrentItem() :
                     AudioItem.empty();
               int trackCount = activity.currentPlaylist.size();
               redraw = false;
               for(int i = 0; i < trackCount && !isCancelled(); i++) {
                  AudioItem item = activity.currentPlaylist.getItem(i);
                  if(null != item) {
                     String audioFrom = item.uri;
                     // isNowPlaying is worked out once per item. It is used both to clear stale
                     // play marks and to set the fresh one below.
                     boolean isNowPlaying = item.isSameAs(nowPlaying);
                     if(activity.cacheService.isKnown(audioFrom)) {
                        CacheItem cacheItem = activity.cacheService.getCacheItem(audioFrom);
                        if(cacheItem.cached) {
                           // A cached flag without a file on disk, or with caching turned off, is
                           // cleared.
                           if(!(allowCaching && activity.isCachedFilePresent(cacheItem.fileName))) {
                              activity.cacheService.setFlag(audioFrom, false);
                              redraw = true;
                           }
                        }
                        else if(cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                           if(allowCaching && activity.isCachedFilePresent(cacheItem.fileName)) {
                              activity.cacheService.setFlag(audioFrom, true);
                           }
                           else {
                              activity.cacheService.setState(audioFrom, CacheItem.CacheState.NONE);
                           }
                           redraw = true;
                        }

                        CacheItem.CacheState cacheState = cacheItem.state;
                        // QUEUED items are requeued only when auto download is on, and never for
                        // live streams.
                        if(allowCleaning && cacheState == CacheItem.CacheState.QUEUED) {
                           if(item.isDownloadable() && !item.type.isLiveStream()) {
                              activity.cacheService.downloadFile(item.uri);
                           }
                        }
                        else if(
                           (cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING) &&
                              (!servicePlaylistIsShowing || !isNowPlaying)
                        ) {
                           // A PLAYING or STREAMING mark on any item other than the current one is
                           // stale and becomes STOPPED.
                           activity.cacheService.setState(audioFrom, CacheItem.CacheState.STOPPED);
                           redraw = true;
                        }
                     }

                     // The current item's mark is then set from the player: STREAMING or PLAYING
                     // while playing, and PAUSED while paused.
                     if(servicePlaylistIsShowing && isNowPlaying) {
                        if(activity.audioService.isPlaying()) {
                           if(activity.audioService.isStreaming()) {
                              activity.cacheService.setState(audioFrom, CacheItem.CacheState.STREAMING);
                           }
                           else {
                              activity.cacheService.setState(audioFrom, CacheItem.CacheState.PLAYING);
                           }
                        }
                        else {
                           if(!activity.audioService.isPaused()) {
                              // A current item that is neither playing nor paused keeps its state
                              // and causes no redraw.
                              continue;
                           }
                           activity.cacheService.setState(audioFrom, CacheItem.CacheState.PAUSED);
                        }
                        redraw = true;
                     }
                  }
               }
            }
            else {
               // Without a playback service only the cached and downloaded flags are reconciled.
               // Play states are left alone.
               int trackCount = activity.currentPlaylist.size();
               redraw = false;
               for(int i = 0; i < trackCount && !isCancelled(); i++) {
                  AudioItem item = activity.currentPlaylist.getItem(i);
                  if(null != item) {
                     String audioFrom = item.uri;
                     if(activity.cacheService.isKnown(audioFrom)) {
                        CacheItem cacheItem = activity.cacheService.getCacheItem(audioFrom);
                        if(cacheItem.cached) {
                           if(allowCaching && activity.isCachedFilePresent(cacheItem.fileName)) {
                              continue;
                           }
                           activity.cacheService.setFlag(audioFrom, false);
                        }
                        else {
                           if(cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                              continue;
                           }
                           if(allowCaching && activity.isCachedFilePresent(cacheItem.fileName)) {
                              activity.cacheService.setFlag(audioFrom, true);
                           }
                           else {
                              activity.cacheService.setState(audioFrom, CacheItem.CacheState.NONE);
                           }
                        }
                        redraw = true;
                     }
                  }
               }
            }
         }
         else if(null != activity.currentPlaylist) {
            AudioCacheService service = activity.cacheService;
         }

         return redraw;
      }

      @Override
      protected void onCancelled() {
      }
   }
}

/*
 * Shows a playlist of audio tracks in a RecyclerView and drives playback through a bound
 * AudioService, with an AudioCacheService for downloads and cached progress. onCreate builds the
 * playlist straight from resource arrays, or, when those arrays are expandable, asks
 * Audio39429_PlaylistManager to load or expand it; the manager answers with local broadcasts that
 * PlaylistManagerReceiver turns into a new playlist. onStart binds the player service and
 * registers three local receivers, and onStop saves, unbinds and unregisters them, so service
 * callbacks and broadcasts reach the activity only between those two calls. Player state comes
 * back through AudioServiceReceiver and refreshPlayerControls, which keep the seek bar, time
 * labels, title and play/pause buttons in step. Shuffle and repeat modes are stored in shared
 * preferences. The context menu's track-info, share, ringtone and download actions go through
 * permission steps and managed dialogs.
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
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.media.AudioManager;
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
 * Serves as its own click listener for the player buttons and as the adapter's context-menu
 * creator and item-click listener, which is why refreshPlaylistView passes this activity to the
 * PlaylistAdapter constructor three times.
 */
public class Audio39429 extends AndromoActivity implements View.OnClickListener,
        PlaylistAdapter.ContextMenuCreator,
        PlaylistAdapter.ItemClickListener
{
    private static boolean firstRun = true;
    /**
     * Static, so one helper is shared by every instance of this activity; isHelperEnabled queries
     * it with the theme name "none".
     */
    private static AndromoActivity.ActivityHelper themeHelper = new AndromoActivity.ActivityHelper();
    private LocalBroadcastManager broadcastManager;
    /**
     * Set to true in onRetainCustomNonConfigurationInstance and set back to false in onPause.
     */
    private boolean retainingInstance;
    /**
     * Vertical scroll offset of the track-info dialog; onSaveInstanceState stores it, and
     * onPrepareDialog posts a scrollTo with it once the description is filled in.
     */
    int trackInfoScrollY;
    /**
     * The trackInfo strings are the text of dialog 2; in onPrepareDialog a null or empty field
     * hides its heading, divider line and text view.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose metadata is being fetched while progress dialog 3 is up. It is saved under
     * "GettingTrackInfo", and a non-null value on restore counts as an active track-info view.
     */
    AudioItem pendingItem;
    /**
     * The metadata fetch that is running. It is cancelled when the progress dialog is cancelled or
     * the activity is destroyed, and cleared when showTrackInfo runs.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Volatile, so a write from any thread is seen by the next read here. A track URI equal to it
     * is treated as having no stream info, and the fetch is skipped.
     */
    volatile String lastBadUrl;
    /**
     * True from the moment showTrackInfo shows dialog 2 until the dialog's OK button or a cancel
     * clears it; it is saved and restored across recreation.
     */
    boolean showingTrackInfo;
    /**
     * Last text passed to setTrackTitleText. It is compared with the no-track string to decide
     * whether the title may be replaced or blanked, and it is saved and restored.
     */
    private String statusText;
    /**
     * Requests playback of track 0 once both the service and a playlist exist; onCreate sets it to
     * false, and each path that acts on it clears it.
     */
    private boolean pendingAutoPlay;
    /**
     * Records that refresh progress was asked for before the options menu existed;
     * onCreateOptionsMenu honours it by calling showRefreshAction.
     */
    private boolean startProgressOnReady;
    /**
     * Decides whether the refresh menu item is kept; it is true only for an expandable playlist.
     */
    private boolean needRefreshAction;
    private boolean playlistExpandable;
    private View trackInfoView;
    private TrackInfoTask trackInfoHolder;
    /**
     * Starts at -1 and is passed to PlaybackLabels.getLabel when the share text would otherwise be
     * empty.
     */
    int currentIndex = -1;
    /**
     * Request code (1 ringtone, 2 notification, 3 alarm) and track position waiting on a
     * permission step; -1 in either means nothing is pending. They must stay set across the
     * settings screen and the permission dialog, because onActivityResult and
     * onRequestPermissionsResult read them back.
     */
    private int pendingPermissionRequest = -1;
    private int pendingTrackIndex = -1;
    /**
     * Overwritten from PodcastPreferences in every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    private Toast toast = null;
    private int controlsBackgroundColor;
    /**
     * Initial tint that stays in use only when no toolbar theme and no primary colour are
     * supplied; applyThemeColors replaces it otherwise.
     */
    private int themeColor = -536870913;
    /**
     * Tint for the shuffle and repeat icons in their inactive state. It starts as a copy of
     * themeColor and becomes the toolbar theme's secondary colour when that theme exists.
     */
    private int accentColor = -536870913;
    /**
     * The activity's playlist. It is null until it is built or loaded, and it may be replaced by
     * the service's instance on connect or by the manager's instance after a load or expand.
     */
    private Playlist playlist;
    protected LinearLayoutManager layoutManager;
    protected RecyclerView recyclerView;
    /**
     * bindRequested stops onStart from binding a second time while a bind is still waiting for its
     * connection; onStop resets both flags once the service is unbound.
     */
    private boolean serviceBound = false;
    private boolean bindRequested = false;
    /**
     * Feature switches. Each one both adds its context-menu entry and gates the matching handler
     * in onContextItemSelected; with these values only track info and share appear.
     */
    private boolean ringtoneEnabled = false;
    private boolean notificationEnabled = false;
    private boolean alarmEnabled = false;
    private boolean shareEnabled = true;
    private boolean shareMenuEnabled = true;
    /**
     * Set from the binder on connect and set to null in onDestroy; a service disconnect only
     * clears serviceBound and leaves this reference in place.
     */
    private AudioService audioService;
    private AudioCacheService cacheService;
    private boolean cacheBound;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * The receivers are non-null only between onStart and onStop; a null value tells onStart to
     * create and register a new one.
     */
    private AudioServiceReceiver audioReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private boolean blinkVisible = false;
    /**
     * On each tick it flips the current-time label between visible and invisible, which produces
     * the paused blink. It is started when playback is paused and stopped by resetTimeDisplay,
     * which also leaves the label visible.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                if (blinkVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                blinkVisible = !blinkVisible;
            }
        }
    });
    /**
     * Created during construction with no explicit Looper, so it posts to the thread that builds
     * the activity. showTrackInfo and onPrepareDialog use it so their dialog work runs there.
     */
    private final Handler mainHandler = new Handler();
    private RefreshCacheTask refreshCacheTask;
    private int displayRotation = -1;
    /**
     * Track index from the launch intent's "AutoPlayTrack" extra, or -1. It is consumed once, by
     * whichever of onServiceConnected or refreshPlaylistView first has both the service and a
     * playlist.
     */
    private int autoPlayTrackIndex = -1;
    /**
     * Set only in onCreateOptionsMenu and only when the refresh item is kept; showRefreshAction
     * and hideRefreshAction expand or collapse its action view.
     */
    private MenuItem refreshMenuItem;
    private ServiceConnection playerConnection = new ServiceConnection() {

        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            // The binder must be a ServiceBinder that holds an AudioService, because its service
            // reference is cast to AudioService without a check.
            ServiceBinder binder = (ServiceBinder)service;
            audioService = (AudioService)binder.service.get();
            serviceBound = true;
            // Refreshed at once, so the controls show the service's current track and position as
            // soon as binding completes.
            refreshPlayerControls();

            // If the audio service is paused, then
            // blink the display.
            if (audioService != null) {
                // Blinks only when the service holds this activity's playlist, so a pause in some
                // other playlist leaves this display alone.
                if (isPlaylistActive()) {
                    if (audioService.getState() == AudioService.PlaybackState.Paused)
                    {
                        if (blinkTimer != null) {
                            blinkTimer.start();
                        }
                    }
                }
            }

            if ((playlist != null)
                    && (audioService != null))
            {
                Playlist serviceList = audioService.getPlaylist();

                // Hand our playlist to the service if it has none;
                // otherwise adopt the service's playlist when it
                // matches ours.
                if ((serviceList == null)
                        || (serviceList.size() == 0))
                {
                    audioService.setPlaylist(playlist);
                    // Each handover resets the service's retry count and turns auto-play off, the
                    // same steps that playTrack and the menu actions take before sending commands.
                    audioService.retryCount = 0;
                    audioService.setAutoPlay(false);

                } else if (playlist.isSamePlaylist(serviceList)) {
                    // Takes the service's instance, so the activity and the service share one
                    // object, including its current index and player state.
                    playlist = serviceList;
                    audioService.retryCount = 0;
                    audioService.setAutoPlay(false);

                    // The adapter is pointed at the adopted list too, otherwise the rows would
                    // keep drawing the activity's old copy.
                    PlaylistAdapter adapter =
                            (PlaylistAdapter)recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(serviceList);
                    }
                }

                // A launch-intent track wins over pendingAutoPlay, and both are cleared so at most
                // one track starts per launch; for example AutoPlayTrack=3 plays track 3 and
                // resets the index to -1.
                if (autoPlayTrackIndex >= 0) {
                    playTrack(autoPlayTrackIndex);
                    autoPlayTrackIndex = -1;
                    pendingAutoPlay = false;

                } else if (pendingAutoPlay) {
                    playTrack(0);
                    pendingAutoPlay = false;
                }
            }

            // Once connected, the indicator icons are redrawn from the stored modes, since
            // getShuffleMode and getRepeatMode may now fall back to the service.
            updateShuffleIcon(getShuffleMode());
            updateRepeatIcon(getRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            // Only the bound flag is cleared; audioService keeps its last reference until
            // onDestroy.
            serviceBound = false;
        }
    };
    private ServiceConnection cacheConnection = new ServiceConnection() {

        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            // Same binder cast as the player connection, with the service object cast to
            // AudioCacheService.
            ServiceBinder binder = (ServiceBinder)service;
            cacheService = (AudioCacheService)binder.service.get();
            cacheBound = true;
            // The shared "audio_cache.dat" is loaded and merged before this activity's own cache
            // file is selected; the two calls run in this order.
            cacheService.loadAndMerge("audio_cache.dat");
            cacheService.selectCacheFile("Audio39429_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            cacheBound = false;
            // Cleared together with cacheBound.
            trackInfoHolder = null;
        }
    };
    /**
     * Pushes the current playback position to the seek bar and time label, then reposts itself
     * every 1000 ms while the service is playing. The loop ends on the first tick after playback
     * stops, or once onStop has set seekBar to null.
     */
    private Runnable progressRunnable = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int currentPos = audioService.getCurrentPosition();
                    // A position of -1 is shown as "0:00".
                    if (currentPos != -1) {
                        seekBar.setProgress(currentPos);
                        setCurrentTimeText(TimeFormatter.format(currentPos));
                    } else {
                        seekBar.setProgress(currentPos);
                        setCurrentTimeText("0:00");
                    }

                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(this, 1000);
                    }
                }
            }
        }
    };


    /**
     * Asks the shared static helper whether it applies to this activity, using the theme name
     * "none".
     */
    @Override // AndromoActivity
    protected final boolean isHelperEnabled() {
        AndromoActivity.ActivityHelper helper = themeHelper;
        String theme = "none";
        return helper.isEnabled(this, theme);
    }

    @Override // AndromoActivity
    public final String[] getActivityClasses() {
        Resources r = getResources();
        // The list of activity classes comes from the activity_000_classes string array resource.
        return r.getStringArray(R.array.activity_000_classes);
    }


    @Override // AndromoActivity
    protected final String getActivityType() {
        return "Audio";
    }

    @Override // AndromoActivity
    protected final String getActivityTitle() {
        return getString(R.string.Audio39429_activity_title);
    }

    @Override // AndromoActivity
    protected final void setContentLayout() {
        // Loads audio_main, the layout that holds the music_controls stub, the recycler, the seek
        // bar and the ad container that onCreate looks up.
        setContentView(R.layout.audio_main);
    }

    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // onCreate calls super first. It then inflates the controls, wires the buttons, restores
        // saved state, chooses how the playlist is obtained, and finally applies the theme colours
        // to the inflated views.
        super.onCreate(savedInstanceState);

        // Obtained before onStart, which uses it to register the receivers.
        broadcastManager = LocalBroadcastManager.getInstance(this);

        setActivityTitle(R.string.Audio39429_activity_title);

        // The stub is replaced by the music_controls layout. Passing -1 as the inflated id keeps
        // the id the layout itself declares, so R.id.music_controls still finds the controls in
        // applyThemeColors.
        ViewStub musicControls = (ViewStub)findViewById(
            R.id.music_controls);
        // The stub can be absent, and then the controls are never inflated and the later lookups
        // find nothing.
        if (musicControls != null) {
            musicControls.setLayoutResource(
                R.layout.music_controls);
            musicControls.setInflatedId(-1);
            View controlsLayout = musicControls.inflate();
            // If inflation yields no view, the stub is hidden so that it takes no space.
            if (controlsLayout == null) {
                musicControls.setVisibility(View.GONE);
            }
        }

        // The buttons are cached once; updatePlayPauseButtons reads the same fields and looks them
        // up only if they are still null.
        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }

        // Prev, next, shuffle and repeat are not cached; they are registered here, and their
        // clicks are told apart by view id in onClick.
        ImageButton tempButton = (ImageButton)findViewById(R.id.prev);
        if (tempButton != null) {
            tempButton.setOnClickListener(this);
        }
        tempButton = (ImageButton)findViewById(R.id.next);
        if (tempButton != null) {
            tempButton.setOnClickListener(this);
        }

        tempButton = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (tempButton != null) {
            tempButton.setOnClickListener(this);
        }
        tempButton = (ImageButton)findViewById(R.id.indicator_repeat);
        if (tempButton != null) {
            tempButton.setOnClickListener(this);
        }

        // No null check is made, so audio_main must contain R.id.recycler or the next call fails.
        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Marks that the track-info dialog or a metadata fetch was active when state was saved; it
        // picks the maximum playlist age used below.
        boolean trackInfoActive = false;
        if (savedInstanceState != null) {
            trackInfoActive = savedInstanceState.getBoolean(
                "ShowingTrackInfo");
            showingTrackInfo = trackInfoActive;
            lastBadUrl = savedInstanceState.getString(
                "LastBad7Html");
            pendingItem = savedInstanceState.getParcelable(
                "GettingTrackInfo");
            // A fetch that was still running counts as active, even when showingTrackInfo was
            // false.
            if (pendingItem != null) {
                trackInfoActive = true;
            }
            trackInfoTitle = savedInstanceState.getString(
                "TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString(
                "TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString(
                "TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString(
                "TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString(
                "TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString(
                "TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt(
                "TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString(
                "StatusText");
            // The restored title is shown immediately, before any service connection can supply
            // one.
            if (statusText != null) {
                setTrackTitleText(statusText);
            }
            startProgressOnReady = savedInstanceState.getBoolean(
                "StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean(
                "NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean(
                "PlaylistIsExpandable");
        }

        Intent intent = getIntent();
        // Launch extras are read only on a fresh start, so a recreated activity does not start the
        // auto-play track again.
        if (intent != null && savedInstanceState == null) {
            autoPlayTrackIndex = intent.getIntExtra("AutoPlayTrack", -1);
            boolean fromNotification = intent.getBooleanExtra("fromNotification", false);
        }

        // Reset here, so on this path playback can start automatically only through
        // autoPlayTrackIndex.
        pendingAutoPlay = false;

        // Builds or requests a playlist only when the manager is neither loading nor expanding;
        // otherwise the result is expected as a broadcast.
        if (!Audio39429_PlaylistManager.isLoadingOrExpanding(this))
        {
            // Expandability is decided from the track types and files arrays.
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio39429_track_types, R.array.Audio39429_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // The maximum age is 0 ms when the track-info dialog was active, otherwise 1000 *
                // 60 * 60 * 24 = 86,400,000 ms, one day; the manager receives it as
                // MAX_AGE_MILLISECS.
                loadPlaylistFile(trackInfoActive || showingTrackInfo ? 0 : 1000 * 60 * 60 * 24);

            } else {
                // The non-expandable path builds the playlist directly from the four parallel
                // resource arrays, with this path, automatic loading, the stored shuffle and
                // repeat modes and this class as owner.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.path = "Audio39429/playlist_341947_214224_39429";
                // addTracks returns a builder, and the field assignments that follow act on the
                // returned one.
                builder = builder.addTracks(this,
                        R.array.Audio39429_track_files,
                        R.array.Audio39429_track_titles,
                        R.array.Audio39429_track_descriptions,
                        R.array.Audio39429_track_types);
                builder.loadMode = Playlist.LoadMode.AUTOMATIC;
                builder.shuffleMode = getShuffleMode();
                builder.repeatMode = getRepeatMode();
                builder.ownerClassName = getClass().getName();
                playlist = builder.build();
                // Creates the adapter and may start auto-play if the service is already bound.
                refreshPlaylistView();
            }
        } else {
            // The manager is busy, so the playlist stays null until a PLAYLIST_LOADED or
            // PLAYLIST_EXPANDED broadcast arrives. On a fresh start nothing was restored, so both
            // flags are recomputed.
            if (savedInstanceState == null) {
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this, R.array.Audio39429_track_types, R.array.Audio39429_track_files);
            }
            // The menu does not exist yet, so showRefreshAction only records startProgressOnReady.
            if (Audio39429_PlaylistManager.isExpanding(this)) {
                showRefreshAction();
            }
        }

        // Set volume control
        // to control music while the activity is active.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // The banner is placed in the contentAdLayout container; refreshAds reloads it into the
        // same view.
        AdManager.loadBanner(this,
            (LinearLayout)findViewById(R.id.contentAdLayout));

        Display display =
            ((WindowManager)getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            // Stored once; displayRotation keeps -1 when no display is returned.
            displayRotation = display.getRotation();
        }

        // -1 asks applyThemeColors to take the foreground colour from the toolbar theme.
        applyThemeColors(-1);
    }

    /**
     * With primaryColor -1 the foreground colour of the toolbar theme is used; if no toolbar theme
     * attribute exists (id 0), themeColor keeps its previous value. The accent colour then starts
     * from themeColor and is replaced by the theme's secondary colour when the theme exists.
     */
    private void applyThemeColors(int primaryColor)
    {
        if (primaryColor == -1) {
            int toolbarTheme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                themeColor = ThemeUtils.getForegroundColor(
                    ThemeUtils.getThemedContext(this, toolbarTheme));
            }
        } else {
            themeColor = primaryColor;
        }
        accentColor = themeColor;
        int toolbarTheme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            accentColor = ThemeUtils.getSecondaryColor(
                ThemeUtils.getThemedContext(this, toolbarTheme), themeColor);
        }

        // SRC_IN replaces each icon's colour while keeping its shape. Play, pause, prev, next, the
        // title and the time labels take themeColor; the shuffle and repeat indicators take
        // accentColor.
        ImageView favicon = (ImageView)findViewById(R.id.play);
        if (favicon != null) {
            favicon.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }
        favicon = (ImageView)findViewById(R.id.pause);
        if (favicon != null) {
            favicon.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }
        TextView textView = (TextView)findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(themeColor);
        }
        textView = (TextView)findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(themeColor);
        }
        favicon = (ImageView)findViewById(R.id.prev);
        if (favicon != null) {
            favicon.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }
        favicon = (ImageView)findViewById(R.id.next);
        if (favicon != null) {
            favicon.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }
        favicon = (ImageView)findViewById(R.id.indicator_shuffle);
        if (favicon != null) {
            favicon.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        favicon = (ImageView)findViewById(R.id.indicator_repeat);
        if (favicon != null) {
            favicon.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        textView = (TextView)findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(themeColor);
        }
    }

    /**
     * A secondaryColor of -1 leaves the controls background unchanged. The music_controls root is
     * cast to LinearLayout, so that layout's root must be one; the id survives inflation because
     * onCreate passes -1 to setInflatedId.
     */
    @Override // AndromoActivity
    protected final void applyThemeColors(int secondaryColor, int primaryColor) {
        if (secondaryColor != -1) {
            controlsBackgroundColor = secondaryColor;
            LinearLayout controls =
                (LinearLayout) findViewById(
                    R.id.music_controls);
            if (controls != null) {
                controls.setBackgroundColor(controlsBackgroundColor);
            }
        }
        applyThemeColors(primaryColor);
    }

    /**
     * Produces "audio_event": "Audio".toLowerCase() gives "audio", then "_event" is appended.
     */
    private static String getAudioEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * onStart binds the player service if needed and registers the three local receivers, then
     * refreshes the controls, which show the no-track state until the service connects.
     */
    @Override
    protected void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        // bindRequested prevents a second bind while the first connection is still pending.
        if ((!serviceBound)
                && (!bindRequested))
        {
            bindRequested = true;
            // The START action goes on an explicit intent with PLAYER_TYPE 0. BIND_AUTO_CREATE
            // creates the service if it is not running, and onServiceConnected delivers it later.
            Intent intent = new Intent(
                    "com.dalvitix.dev10.englishaudiobiblecev.audio.action.START",
                    null, this, AudioService.class);
            intent.putExtra(
                    "com.dalvitix.dev10.englishaudiobiblecev.extra.PLAYER_TYPE", 0);
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        }

        // Registered through LocalBroadcastManager, so only broadcasts sent inside this app
        // process reach these receivers.
        if (audioReceiver == null) {
            IntentFilter filter =
                    new IntentFilter(
                            "com.dalvitix.dev10.englishaudiobiblecev.broadcast.STATE_CHANGED");
            filter.addAction(
                    "com.dalvitix.dev10.englishaudiobiblecev.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction(
                    "com.dalvitix.dev10.englishaudiobiblecev.broadcast.POSITION_CHANGED");
            filter.addAction(
                    "com.dalvitix.dev10.englishaudiobiblecev.broadcast.TRACK_CHANGED");
            filter.addAction(
                    "com.dalvitix.dev10.englishaudiobiblecev.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                broadcastManager.registerReceiver(audioReceiver, filter);
            }
        }

        // Receives the ringtone service's result broadcasts for requests sent by setRingtone.
        if (ringtoneReceiver == null) {
            IntentFilter filter =
                    new IntentFilter(
                            "com.dalvitix.dev10.englishaudiobiblecev.SetRingtoneService.RINGTONE_SET");
            filter.addAction(
                    "com.dalvitix.dev10.englishaudiobiblecev.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }

        // Listens for the manager's load, not-loaded, saved, expanded and error broadcasts; the
        // loaded and expanded ones carry the new playlist by way of getCurrentPlaylist.
        if (playlistReceiver == null) {
            IntentFilter filter =
                    new IntentFilter(
                            "com.dalvitix.dev10.englishaudiobiblecev.Audio39429.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.dalvitix.dev10.englishaudiobiblecev.Audio39429.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.dalvitix.dev10.englishaudiobiblecev.Audio39429.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.dalvitix.dev10.englishaudiobiblecev.Audio39429.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.dalvitix.dev10.englishaudiobiblecev.Audio39429.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(
                        playlistReceiver, filter);
            }
        }

        refreshPlayerControls();
    }

    /**
     * Runs only when an expandable activity comes back from stopped. An EXPANDED status triggers a
     * new expand, a SAVED status reloads the file with a one-day maximum age, and any other status
     * does nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Audio39429_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                requestPlaylistExpand();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylistFile(1000 * 60 * 60 * 24);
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

    /**
     * The list scroll position and playback state are saved on every pause, so the next
     * refreshPlaylistView can scroll back to the same row.
     */
    @Override
    protected void onPause() {
        super.onPause();

        savePlaybackPosition();

        retainingInstance = false;
    }

    @Override
    public final void refreshAds() {
        super.refreshAds();

        // Loads the banner into the same container that onCreate used.
        AdManager.loadBanner(
            this,
            (LinearLayout)findViewById(R.id.contentAdLayout));
    }

    /**
     * onStop releases everything onStart acquired: it saves the playlist, cancels the cache
     * refresh, unbinds, unregisters the receivers and drops the cached views.
     */
    @Override
    protected void onStop() {

        super.onStop();

        if (playlistExpandable) {
            // Saving is skipped while the manager is already saving or expanding.
            if (!Audio39429_PlaylistManager.isSavingOrExpanding(this))
            {
                savePlaylistFile();
            }
        }

        if (refreshCacheTask != null) {
            refreshCacheTask.cancel(true);
            refreshCacheTask = null;
        }

        // Unbinds only after a completed connection. Clearing bindRequested lets the next onStart
        // bind again.
        if (serviceBound) {
            unbindService(playerConnection);
            serviceBound = false;
            bindRequested = false;
        }

        // Each receiver is set back to null after unregistering, so that onStart creates and
        // registers a fresh one.
        if (audioReceiver != null) {
            broadcastManager.unregisterReceiver(
                    audioReceiver);
            audioReceiver = null;
        }

        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(
                    ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(
                    playlistReceiver);
            playlistReceiver = null;
        }

        // The dropped views are looked up again on next use; with seekBar null, the progress loop
        // stops rescheduling itself.
        trackTitleView = null;
        seekBar = null;

        // Collapses the refresh action and clears startProgressOnReady.
        hideRefreshAction();
    }

    @Override
    protected void onDestroy() {

        // Cancel the metadata task
        if (trackInfoTask != null) {
            // The task is cancelled before super.onDestroy, together with the pending item, so a
            // late result finds no item waiting.
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingItem = null;

        if (blinkTimer != null) {
            // Stops the blink timer, whose callbacks would otherwise keep toggling the time label.
            blinkTimer.stop();
        }
        audioService = null;

        super.onDestroy();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        // Records that the instance is being retained for a configuration change; onPause resets
        // the flag.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Every key written here is read back in onCreate under the same name, so a key changed in one
     * place must be changed in the other. The pending item is stored only when it is non-null.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        if (pendingItem != null) {
            savedInstanceState.putParcelable(
                "GettingTrackInfo",
                pendingItem);
        }
        savedInstanceState.putString(
            "LastBad7Html",
            lastBadUrl);
        savedInstanceState.putBoolean(
            "ShowingTrackInfo",
            showingTrackInfo);
        // The scroll offset is read from the live dialog only while it is showing. Otherwise the
        // key is not written, and onCreate reads its default of 0.
        if (showingTrackInfo) {
            if (trackInfoView != null) {

                View scroller =
                    trackInfoView.findViewById(R.id.scrollview);
                if (scroller != null) {
                    trackInfoScrollY = scroller.getScrollY();
                    savedInstanceState.putInt(
                        "TrackInfoScrollY",
                        trackInfoScrollY);
                }
            }
        }
        savedInstanceState.putString(
            "TrackInfoTitle",
            trackInfoTitle);
        savedInstanceState.putString(
            "TrackInfoAlbum",
            trackInfoAlbum);
        savedInstanceState.putString(
            "TrackInfoArtist",
            trackInfoArtist);
        savedInstanceState.putString(
            "TrackInfoYear",
            trackInfoYear);
        savedInstanceState.putString(
            "TrackInfoShoutcast",
            trackInfoShoutcast);
        savedInstanceState.putString(
            "TrackInfoDescription",
            trackInfoDescription);

        savedInstanceState.putBoolean(
            "StartProgressWhenActionReady",
            startProgressOnReady);
        savedInstanceState.putBoolean(
            "NeedRefreshAction",
            needRefreshAction);
        savedInstanceState.putBoolean(
            "PlaylistIsExpandable",
            playlistExpandable);

        savedInstanceState.putString(
            "StatusText",
            statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }


    /**
     * Starts an expand request. An empty playlist with this path, the stored modes and this owner
     * is stored in the manager first; the intent then carries the four array resource ids, the
     * JSON file name and SAVE_AFTER_EXPANDING=true. The result comes back as PLAYLIST_EXPANDED or
     * ERROR.
     */
    private void requestPlaylistExpand() {
        Intent intent = new Intent(
                "com.dalvitix.dev10.englishaudiobiblecev.Audio39429.PlaylistManager.action.EXPAND",
                null, getApplicationContext(),
                Audio39429_PlaylistManager.class);

        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.path = "Audio39429/playlist_341947_214224_39429";
        builder.loadMode = Playlist.LoadMode.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.ownerClassName = getClass().getName();

        // Store the empty playlist in the manager
        Playlist tempPlaylist = builder.build();
        Audio39429_PlaylistManager.setCurrentPlaylist(tempPlaylist);

        intent.putExtra(
                "com.dalvitix.dev10.englishaudiobiblecev.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio39429_track_files);
        intent.putExtra(
                "com.dalvitix.dev10.englishaudiobiblecev.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio39429_track_titles);
        intent.putExtra(
                "com.dalvitix.dev10.englishaudiobiblecev.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio39429_track_descriptions);
        intent.putExtra(
                "com.dalvitix.dev10.englishaudiobiblecev.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio39429_track_types);
        intent.putExtra(
                "com.dalvitix.dev10.englishaudiobiblecev.PlaylistManager.extra.FILENAME",
                "Audio39429_playlist.json");
        intent.putExtra(
                "com.dalvitix.dev10.englishaudiobiblecev.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                true);
        startService(intent);

        // The refresh spinner appears now, or once the menu exists, and hideRefreshAction clears
        // it when the expand finishes or fails.
        showRefreshAction();
    }


    /**
     * The adapter is created once with the per-activity row layout; later calls only swap its
     * playlist. It then scrolls to the row stored by savePlaybackPosition and may start auto-play.
     */
    private void refreshPlaylistView() {
        if (recyclerView == null) {
            return;
        }

        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(
                    new PlaylistAdapter(this, this, this, playlist,
                            R.layout.audio_list_row_audio39429));
        } else {
            PlaylistAdapter adapter =
                    ((PlaylistAdapter)recyclerView.getAdapter());
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        // getPreferences is the activity's own file, separate from the named file that
        // getActivityPreferences opens for the modes.
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }

        if (playlist != null) {
            if (audioService != null) {

                // Plays only if the service is stopped, or paused while holding a different
                // playlist. For example, with the service playing some other list, neither test
                // passes and nothing starts, but the auto-play flags are still cleared.
                if (autoPlayTrackIndex >= 0) {

                    int trackIndex = autoPlayTrackIndex;
                    boolean playlistMatches =
                            playlist.isSamePlaylist(
                                    audioService.getPlaylist());

                    if ((audioService.isStopped())
                            || (audioService.isPaused()
                            && (!playlistMatches)))
                    {
                        playTrack(trackIndex);
                    }
                    autoPlayTrackIndex = -1;
                    pendingAutoPlay = false;

                } else if (pendingAutoPlay) {

                    int trackIndex = 0;
                    boolean playlistMatches =
                            playlist.isSamePlaylist(audioService.getPlaylist());

                    if ((audioService.isStopped())
                            || (audioService.isPaused()
                            && (!playlistMatches)))
                    {
                        playTrack(trackIndex);
                    }
                    pendingAutoPlay = false;
                }
            }
        }
    }


    /**
     * Negative indexes, which the adapter may report for a row without a valid position, are
     * ignored.
     */
    @Override // PlaylistAdapter.ItemClickListener
    public final void onItemClick(int index) {

        if (index < 0) {
            return;
        }

        playTrack(index);

        String eventName = getAudioEventName();
        String label = getString(R.string.Audio39429_activity_title);
        Analytics.logEvent("Audio", "Play", "Audio39429");
    }

    /**
     * The index is set on the local playlist, and the item is then looked up through the adapter,
     * so trackIndex must be an adapter position. If no item exists there, nothing is sent.
     */
    private void playTrack(final int trackIndex)
    {
        // Set the current track index
        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }

        AudioItem audioItem = null;
        PlaylistAdapter adapter =
                (PlaylistAdapter)recyclerView.getAdapter();
        if (adapter != null) {
            audioItem = (AudioItem)adapter.getItem(trackIndex);
        }
        if (audioItem == null) {
            return;
        }

        // With no connected service, nothing is sent, and only the playlist's current index has
        // changed.
        if (audioService != null) {

            audioService.setPlaylist(playlist);
            audioService.retryCount = 0;
            audioService.setAutoPlay(false);

            // startService delivers the play command and keeps the service running beyond the
            // binding; TRACK_INDEX names the track to play.
            Intent intent = new Intent(audioService.getPlayAction(),
                    null, this, audioService.getClass());
            intent.putExtra("com.dalvitix.dev10.englishaudiobiblecev.extra.TRACK_INDEX", trackIndex);
            startService(intent);

            // Setting this to null makes refreshPlayerControls take the title from the service
            // again.
            trackTitleView = null;

            // If the service is not yet bound, the same intent is used to bind, and the controls
            // refresh once onServiceConnected runs.
            if (!serviceBound) {
                bindRequested = true;
                bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
                return;
            }
            refreshPlayerControls();
        }
    }

    /**
     * The named preferences file that holds REPEAT_MODE and PLAYLIST_MODE.
     */
    private SharedPreferences getActivityPreferences()
    {
        return getSharedPreferences(
            "com.dalvitix.dev10.englishaudiobiblecev.AudioActivity",
            Context.MODE_PRIVATE);
    }

    /**
     * Applies the mode to the service and the local playlist, redraws the icon and stores the enum
     * name under REPEAT_MODE; commit writes synchronously. A null or empty toastString shows no
     * toast, as the menu handlers pass null.
     */
    private void setRepeatMode(Playlist.RepeatMode mode,
                               String toastString)
    {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        updateRepeatIcon(mode);
        SharedPreferences prefs = getActivityPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor =
                prefs.edit();
            if (editor != null) {
                editor.putString(
                    "REPEAT_MODE",
                    mode.name());
                editor.commit();
            }
        }
        if ((toastString != null)
            && (toastString.length() > 0))
        {
            showToast(toastString);
        }
    }

    /**
     * The local playlist is shuffled when SHUFFLE is chosen. The service's playlist is reshuffled
     * only when hasSameOrder reports an order different from the local list, or when there is no
     * local list, so a shared instance is not shuffled twice. The mode is stored under
     * PLAYLIST_MODE.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode,
                                String toastString)
    {
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode ==
                Playlist.ShuffleMode.SHUFFLE)
            {
                playlist.shuffle();
            }
        }
        Playlist servicePlaylist = null;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }
        if (servicePlaylist != null) {

            servicePlaylist.shuffleMode = mode;
            if (mode ==
                Playlist.ShuffleMode.SHUFFLE)
            {
                if (playlist != null) {
                    if (!servicePlaylist.hasSameOrder(playlist))
                    {
                        servicePlaylist.shuffle();
                    }
                } else {
                    servicePlaylist.shuffle();
                }
            }
        }
        updateShuffleIcon(mode);
        SharedPreferences prefs = getActivityPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor =
                prefs.edit();
            if (editor != null) {
                editor.putString(
                    "PLAYLIST_MODE",
                    mode.name());
                editor.commit();
            }
        }
        if ((toastString != null)
            && (toastString.length() > 0))
        {
            showToast(toastString);
        }
    }

    /**
     * Reads REPEAT_MODE with OFF as the default; Enum.valueOf throws IllegalArgumentException for
     * a stored name that is not a constant. The playlist, service and OFF fallbacks apply only
     * when no preferences object is returned.
     */
    private Playlist.RepeatMode getRepeatMode()
    {
        Playlist.RepeatMode mode = null;
        SharedPreferences prefs = getActivityPreferences();
        if (prefs != null) {
            String modeStr = prefs.getString(
                "REPEAT_MODE",
                Playlist.RepeatMode.OFF.name());
            mode = Playlist.RepeatMode.valueOf(modeStr);
        }
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.repeatMode;
            } else if (audioService != null) {
                mode = audioService.getRepeatMode();
            } else {
                mode = Playlist.RepeatMode.OFF;
            }
        }
        return mode;
    }

    /**
     * Same lookup for PLAYLIST_MODE with SEQUENTIAL as the default, falling back to the playlist,
     * then the service, then SEQUENTIAL.
     */
    private Playlist.ShuffleMode getShuffleMode()
    {
        Playlist.ShuffleMode mode = null;
        SharedPreferences prefs = getActivityPreferences();
        if (prefs != null) {
            String modeStr = prefs.getString(
                "PLAYLIST_MODE",
                Playlist.ShuffleMode.SEQUENTIAL.name());
            mode = Playlist.ShuffleMode.valueOf(modeStr);
        }
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.shuffleMode;
            } else if (audioService != null) {
                mode = audioService.getShuffleMode();
            } else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return mode;
    }

    /**
     * Stores the first fully visible row as listIndex; -1 means no row is fully visible (for
     * example an empty list) and is stored as 0. When a playlist exists, its player state name and
     * current track are stored too.
     */
    private void savePlaybackPosition()
    {
        if (layoutManager == null) {
            return;
        }
        int currentPosition = layoutManager.findFirstCompletelyVisibleItemPosition();
        if (currentPosition == -1) {
            currentPosition = 0;
        }

        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putInt("listIndex", currentPosition);
                if (playlist != null) {
                    editor.putString("playerState", playlist.playerState.name());
                    editor.putInt("currentTrack", playlist.getCurrentIndex());
                }
                editor.commit();
            }
        }
    }

    @Override // Menu Interface
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        // When sharing is enabled, the share item is always shown in the action bar with the share
        // icon; otherwise it is removed from the inflated menu.
        if (shareMenuEnabled) {
            MenuItem item;
            item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(
                    MenuItem.SHOW_AS_ACTION_ALWAYS);
                item = menu.findItem(R.id.share);
                if (item != null) {
                    item.setShowAsAction(
                        MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // The refresh item is kept only for expandable playlists. A refresh requested before the
        // menu existed is shown now through startProgressOnReady.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressOnReady) {
                showRefreshAction();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.createOptionsMenu(inflater, menu);
    }

    @Override // MenuItem Interface
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        // The checked shuffle entry follows the stored mode: SEQUENTIAL checks "off", and any
        // other mode checks "on".
        MenuItem sortedMenuItem = menu.findItem(R.id.shuffle_mode);
        if (sortedMenuItem != null) {
            SubMenu submenu = sortedMenuItem.getSubMenu();
            if (submenu != null) {
                Playlist.ShuffleMode mode = getShuffleMode();
                int menuId = (
                    mode ==
                    Playlist.ShuffleMode.SEQUENTIAL)?
                        R.id.shuffle_mode_off :
                        R.id.shuffle_mode_on;
                MenuItem selectedItem = submenu.findItem(menuId);
                if (selectedItem != null) {
                    selectedItem.setChecked(true);
                }
            }
        }
        MenuItem groupedMenuItem = menu.findItem(R.id.repeat_mode);
        if (groupedMenuItem != null) {
            SubMenu submenu = groupedMenuItem.getSubMenu();
            if (submenu != null) {
                Playlist.RepeatMode mode = getRepeatMode();
                // Defaults to "off" if the stored repeat mode matches none of the cases.
                int menuId = R.id.repeat_mode_off;
                switch (mode) {

                    case OFF:
                        menuId = R.id.repeat_mode_off;
                        break;

                    case ONE_TRACK:
                        menuId = R.id.repeat_mode_single;
                        break;

                    case ALL_TRACKS:
                        menuId = R.id.repeat_mode_all;
                        break;
                }
                MenuItem selectedItem = submenu.findItem(menuId);
                if (selectedItem != null) {
                    selectedItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override // MenuItem Interface
    public boolean onOptionsItemSelected(MenuItem item)
    {
        // Stays false for unhandled items, which are then passed to super.
        boolean done = false;
        switch (item.getItemId()) {

            case R.id.goto_current_track:
                // isPlaylistActive ensures that audioService is non-null; -1 means the service has
                // no current track, and a toast is shown instead.
                if (isPlaylistActive() && audioService.getPlaylist().getCurrentIndex() != -1) {
                    layoutManager.scrollToPosition(audioService.getPlaylist().getCurrentIndex());
                } else {
                    // Show toast
                    Toast.makeText(this, R.string.no_current_track,
                            Toast.LENGTH_LONG
                    ).show();
                }
                done = true;
                break;

            case R.id.refresh:
                // The scroll position is saved before the expand replaces the list, so
                // refreshPlaylistView can scroll back to it afterwards.
                savePlaybackPosition();
                requestPlaylistExpand();

                String eventName = getAudioEventName();
                String label = getString(R.string.Audio39429_activity_title);
                Analytics.logEvent("Audio", "Refresh", "Audio39429");
                Analytics.logDetail("Audio", "Refresh", null);
                done = true;
                break;

            case R.id.stop:
                if (audioService != null) {
                    Intent intent = new Intent(
                        audioService.getStopAction(), null, this,
                        audioService.getClass());
                    startService(intent);
                }
                done = true;
                break;

            case R.id.repeat_mode_off:
                // The repeat entries count as handled only when a playlist exists; without one
                // they fall through to super.
                if (playlist != null) {
                    setRepeatMode(
                        Playlist.RepeatMode.OFF, null);
                    done = true;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(
                        Playlist.RepeatMode.ONE_TRACK, null);
                    done = true;
                }
                break;

            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(
                        Playlist.RepeatMode.ALL_TRACKS, null);
                    done = true;
                }
                break;

            // The shuffle entries change the mode but leave done false, so the item also reaches
            // super.onOptionsItemSelected.
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;

            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;

            case R.id.share:
                String shareText = "";

                // First get the currently
                // playing item's title.

                if ((audioService != null)
                        && (audioService.hasTrack()))
                {
                    // The service's now-playing text is used unless it is empty or equals the
                    // no-track string; for example "Track A" becomes the listening_to string built
                    // with "Track A".
                    String playingText =
                            audioService.getNowPlayingText();
                    if ((playingText != null)
                            && (playingText.length() > 0)
                            && !playingText.equals(getString(R.string.no_track)))
                    {
                        shareText = getString(R.string.listening_to, playingText);
                    }

                    // See if the item has a URI
                    // to share as well.
                    AudioItem audioItem = audioService.getCurrentItem();
                    // A shareable URI is appended after a space, or stands alone when no text was
                    // found.
                    if ((audioItem != null)
                            && (audioItem.hasShareableUri()))
                    {
                        if (shareText.length() > 0) {
                            shareText += " ";
                        }
                        shareText += audioItem.uri;
                    }

                } else if ((playlist != null)
                        && (playlist.getCurrentIndex() != -1))
                {
                    // Without a service track, the share text comes from the local playlist's
                    // current item through buildShareText.
                    AudioItem audioItem = playlist.getCurrentItem();
                    shareText = buildShareText(audioItem);
                }

                // If nothing else produced text, the label for currentIndex is used.
                if (shareText.length() == 0) {
                    shareText = getString(R.string.listening_to,
                            PlaybackLabels.getLabel(this, currentIndex));
                }

                Intent shareIntent = new Intent(
                        android.content.Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(
                        Intent.EXTRA_TEXT, shareText);
                startActivity(shareIntent);

                done = true;
                break;
        }
        if (!done) {
            return super.onOptionsItemSelected(item);
        }
        return true;
    }

    /**
     * True only when the service and the local playlist both exist and isSamePlaylist matches
     * them; most controls and broadcasts act only when this holds.
     */
    private boolean isPlaylistActive()
    {
        if ((audioService == null) ||
                (playlist == null)) {
            return false;
        }

        Playlist servicePlaylist = audioService.getPlaylist();

        return playlist.isSamePlaylist(servicePlaylist);
    }

    /**
     * Menu groups stand for actions: 6 track info, 1 ringtone, 2 notification, 3 alarm, 4 share.
     * The item id is the list position, which onContextItemSelected reads back with getItemId.
     */
    @Override // ContextMenuCreator Interface
    public final void onCreateItemContextMenu(ContextMenu menu, int position)
    {
        if ((playlist != null)
                && (playlist.isValidIndex(position)))
        {
            AudioItem item =
                    playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, position, 0,
                        R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // The ringtone entry also needs a telephony radio.
            if (ringtoneEnabled) {
                if (hasTelephony()) {
                    menu.add(1, position, 0,
                            R.string.audio_context_menu_ringtone);
                }
            }
            if (notificationEnabled) {
                menu.add(2, position, 0,
                        R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled) {
                menu.add(3, position, 0,
                        R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled) {
                menu.add(4, position, 0,
                        R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * The group id selects the action and the item id carries the list position; -1 and unknown
     * groups go to super, and every handled group returns true.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        int position = item.getItemId();
        if (position == -1) {
            return super.onContextItemSelected(item);
        }
        switch (item.getGroupId()) {

            // Ringtone-type actions first need permission to write system settings. If it is
            // missing, the settings screen opens, and onActivityResult resumes with the storage
            // permission; the request code (1, 2 or 3) is carried through both steps.
            case 1: // Set ringtone
                if (ringtoneEnabled) {
                    if (canWriteSettings()) {
                        ensureStoragePermission(1, position);
                    } else {
                        ensureWriteSettingsPermission(1, position);
                    }
                }
                break;

            case 2: // Set notification sound
                if (notificationEnabled) {
                    if (canWriteSettings()) {
                        ensureStoragePermission(2, position);
                    } else {
                        ensureWriteSettingsPermission(2, position);
                    }
                }
                break;

            case 3: // Set alarm sound
                if (alarmEnabled) {
                    if (canWriteSettings()) {
                        ensureStoragePermission(3, position);
                    } else {
                        ensureWriteSettingsPermission(3, position);
                    }
                }
                break;

            case 4: // Share song
                if (shareEnabled) {
                    Intent shareIntent = null;
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null) {

                            // buildShareText already wraps the text in the listening_to string;
                            // the label fallback runs only if that result is empty.
                            String shareText = buildShareText(audioItem);
                            if (shareText.length() == 0) {
                                shareText = getString(
                                    R.string.listening_to,
                                    (PlaybackLabels.getLabel(
                                        this,
                                        currentIndex)));
                            }

                            shareIntent = new Intent(
                                android.content.Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(
                                Intent.EXTRA_TEXT, shareText);

                        } else {

                            Toast.makeText(this,
                                R.string.error_could_not_get_selected_item,
                                Toast.LENGTH_LONG
                            ).show();
                        }
                    } else {

                        // Show toast
                        Toast.makeText(this, R.string.error_no_playlist,
                                Toast.LENGTH_LONG
                        ).show();
                    }
                    if (shareIntent != null) {
                        startActivity(shareIntent);
                    }
                }
                break;

            // Stores the item and shows progress dialog 3; onPrepareDialog for dialog 3 starts the
            // metadata fetch for pendingItem, and showTrackInfo then swaps in dialog 2.
            case 6: // Track info
                if (playlist != null)
                {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        audioItem.type.isLiveStream();

                        // Once metadata loading
                        // is finished, we show the metadata
                        // dialog.
                        pendingItem = audioItem;
                        showDialog(3);
                    }
                }
                break;

            // Applies only to downloadable, non-live items. A play intent is wrapped in a
            // PendingIntent and handed to the cache service, which fires it after the download so
            // that playback starts then.
            case 11: // Play/download
                if (playlist != null) {

                    AudioItem audioItem =
                            playlist.getItem(position);
                    if ((audioItem != null)
                            && (audioItem.isDownloadable())
                            && (!audioItem.type.isLiveStream())) {

                        // Play or download cached item
                        int requestCode = IdGenerator.next();
                        // The play intent carries the track index, PLAYER_TYPE 0, the playlist id,
                        // the manager's action prefix, the title when non-empty, and a
                        // PendingIntent that reloads the playlist JSON.
                        Playlist currentPlaylist = playlist;
                        String title = audioItem.title;
                        Intent playIntent = new Intent(
                                "com.dalvitix.dev10.englishaudiobiblecev.audio.action.PLAY",
                                null, this, AudioService.class);
                        playIntent.putExtra(
                                "com.dalvitix.dev10.englishaudiobiblecev.extra.TRACK_INDEX", position);
                        playIntent.putExtra(
                                "com.dalvitix.dev10.englishaudiobiblecev.extra.PLAYER_TYPE", 0);
                        if (currentPlaylist != null) {
                            playIntent.putExtra(
                                    "com.dalvitix.dev10.englishaudiobiblecev.extra.PLAYLIST_ID",
                                    currentPlaylist.id);
                        }
                        playIntent.putExtra(
                                "com.dalvitix.dev10.englishaudiobiblecev.extra.PLAYLIST_MANAGER_PREFIX",
                                Audio39429_PlaylistManager.getActionPrefix());
                        if ((title != null) && (!title.isEmpty())) {
                            playIntent.putExtra(
                                    "com.dalvitix.dev10.englishaudiobiblecev.extra.TITLE", title);
                        }
                        Intent loadIntent = Audio39429_PlaylistManager.createLoadIntent(
                                this, "Audio39429_playlist.json");
                        // Each PendingIntent gets its own request code from IdGenerator.next(), so
                        // it is not matched to an earlier one with the same code and an equal
                        // intent.
                        playIntent.putExtra(
                                "com.dalvitix.dev10.englishaudiobiblecev.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));

                        // Cache service will play its
                        // callback intent after downloading.
                        PendingIntent playIntentPending =
                                PendingIntent.getService(this, requestCode, playIntent, 0);
                        if (playIntentPending != null) {
                            // Without a bound cache service, the same download goes through a
                            // DOWNLOAD intent with AUTOPLAY=true and the pending play intent.
                            if (cacheService != null) {
                                cacheService.downloadFile(audioItem.uri, false, true, playIntentPending);
                            } else {
                                Intent intent = new Intent(
                                        "com.dalvitix.dev10.englishaudiobiblecev.AudioCache.action.DOWNLOAD", null,
                                        getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.dalvitix.dev10.englishaudiobiblecev.extra.FROM_URI", audioItem.uri);
                                intent.putExtra("com.dalvitix.dev10.englishaudiobiblecev.extra.AUTOPLAY", true);
                                intent.putExtra("com.dalvitix.dev10.englishaudiobiblecev.extra.AUTOPLAY_INTENT", playIntentPending);
                                startService(intent);
                            }
                            String eventName = getAudioEventName();
                            String label = getString(R.string.Audio39429_activity_title);
                            Analytics.logEvent("Audio", "Play", "Audio39429");

                        } else {
                            // Show toast about being
                            // unable to start audio.
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                                    Toast.LENGTH_LONG
                            ).show();
                        }
                    }
                }
                break;

            // Same download request as above but without auto-play; it is likewise skipped for
            // live streams and non-downloadable items.
            case 12: // Download
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if ((audioItem != null)
                            && (audioItem.isDownloadable())
                            && (!audioItem.type.isLiveStream())) {
                        if (cacheService != null) {
                            cacheService.downloadFile(audioItem.uri);
                        } else {
                            Intent intent = new Intent(
                                    "com.dalvitix.dev10.englishaudiobiblecev.AudioCache.action.DOWNLOAD", null,
                                    getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.dalvitix.dev10.englishaudiobiblecev.extra.FROM_URI", audioItem.uri);
                            intent.putExtra("com.dalvitix.dev10.englishaudiobiblecev.extra.AUTOPLAY", false);
                            startService(intent);
                        }
                    }
                }
                break;

            case 13: // Cancel download
                // Cancelling needs the bound cache service; without it, nothing happens.
                if ((playlist != null) && (cacheService != null)) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        cacheService.cancelDownload(audioItem.uri);
                    }
                }
                break;

            // Groups 14 and 15 both play the track at the position and log the same event.
            case 14: {
                playTrack(position);

                String eventName = getAudioEventName();
                String label = getString(R.string.Audio39429_activity_title);
                Analytics.logEvent("Audio", "Play", "Audio39429");
                break;
            }

            case 15: { // Play async
                playTrack(position);

                String eventName1 = getAudioEventName();
                String label1 = getString(R.string.Audio39429_activity_title);
                Analytics.logEvent("Audio", "Play", "Audio39429");
                break;
            }

            // Pauses only if the service holds this playlist and the selected row is its current
            // track; any other row is ignored.
            case 16: // Pause
                if (audioService != null) {
                    if (playlist != null) {
                        boolean playlistMatches =
                                playlist.isSamePlaylist(audioService.getPlaylist());
                        if (playlistMatches)
                        {
                            playlistMatches =
                                    playlist.isCurrentIndex(
                                            position);
                            if (playlistMatches)
                            {
                                audioService.retryCount = 0;
                                audioService.setAutoPlay(false);

                                Intent intent = new Intent(audioService.getPauseAction(),
                                        null, this, audioService.getClass());
                                startService(intent);
                            }
                        }
                    }
                }
                break;

            // Same check as pause, but sends the service's stop action.
            case 17: // stop audio service
                if (audioService != null) {
                    if (playlist != null) {
                        boolean playlistMatches =
                                playlist.isSamePlaylist(audioService.getPlaylist());
                        if (playlistMatches) {
                            playlistMatches =
                                    playlist.isCurrentIndex(position);
                            if (playlistMatches) {
                                audioService.retryCount = 0;
                                audioService.setAutoPlay(false);

                                Intent intent = new Intent(audioService.getStopAction(),
                                        null, this, audioService.getClass());
                                startService(intent);
                            }
                        }
                    }
                }
                break;

            // For the current track of the active playlist, the service seeks to 0 and the cache
            // progress is reset; for any other track, only the stored cache progress is reset.
            // Either change redraws every row.
            case 18: // Reset track position
                if (audioService != null) {
                    if (playlist != null) {
                        boolean refreshView = false;

                        if ((playlist.isSamePlaylist(audioService.getPlaylist()))
                                && (playlist.isCurrentIndex(position))) {
                            audioService.retryCount = 0;
                            audioService.setAutoPlay(false);
                            audioService.seekTo(0);

                            if (cacheService != null) {
                                cacheService.setProgress(playlist.getUri(position), 0);
                            }

                            refreshView = true;
                        } else if (cacheService != null) {
                            cacheService.setProgress(playlist.getUri(position), 0);

                            refreshView = true;
                        }
                        if (refreshView) {
                            RecyclerView.Adapter adapter =
                                    recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                }
                break;

            // Deletes through the bound cache service, or through a DELETE intent when it is not
            // bound.
            case 19: // Delete download
                if (playlist != null) {

                    AudioItem audioItem =
                            playlist.getItem(position);
                    if (audioItem != null) {
                        if (cacheService != null) {
                            cacheService.deleteFile(audioItem.uri);
                        } else {
                            Intent intent = new Intent(
                                    "com.dalvitix.dev10.englishaudiobiblecev.AudioCache.action.DELETE", null,
                                    getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.dalvitix.dev10.englishaudiobiblecev.extra.FROM_URI", audioItem.uri);
                            startService(intent);
                        }
                    }
                }
                break;

            default:
                return super.onContextItemSelected(item);
        }
        return true;
    }

    /**
     * The request is recorded before the check, so the dialog callback and
     * onRequestPermissionsResult can read it back. With permission already granted, request code 1
     * maps to type 1, 2 to 2 and 3 to 4, the values getRingtoneTypeName accepts, and the pending
     * state is cleared.
     */
    private void ensureStoragePermission(int requestCode, int position) {
        pendingPermissionRequest = requestCode;
        pendingTrackIndex = position;
        int permissionCheck = android.support.v4.content.ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
            // When the platform advises explaining the request, a confirmation dialog asks first;
            // OK then requests the permission with the recorded code, while Cancel or dismissal
            // clears the pending state.
            if (ActivityCompat.shouldShowRequestPermissionRationale(
                    this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
                showConfirmDialog(
                        getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
                                String[] permissions;
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        permissions = new String[] {
                                                Manifest.permission.WRITE_EXTERNAL_STORAGE };
                                        ActivityCompat.requestPermissions(Audio39429.this,
                                                permissions, pendingPermissionRequest);
                                        break;

                                    case DialogInterface.BUTTON_NEGATIVE:
                                        pendingPermissionRequest = -1;
                                        pendingTrackIndex = -1;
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
                return;
            }
            String[] permissions = new String[] {
                    Manifest.permission.WRITE_EXTERNAL_STORAGE };
            // Without a rationale, the permission is requested directly;
            // onRequestPermissionsResult continues with the pending track index.
            ActivityCompat.requestPermissions(this, permissions, requestCode);
            return;
        }
        switch (requestCode) {
            case 1:
                setRingtone(position, 1);
                break;
            case 2:
                setRingtone(position, 2);
                break;
            case 3:
                setRingtone(position, 4);
                break;
            default:
                break;
        }
        pendingPermissionRequest = -1;
        pendingTrackIndex = -1;
    }

    /**
     * One listener handles both buttons and tells them apart by the which argument; dismissing by
     * back or outside touch goes to cancelAction instead.
     */
    private void showConfirmDialog(String message,
                                   DialogInterface.OnClickListener posAction,
                                   DialogInterface.OnCancelListener cancelAction)
    {
        new android.support.v7.app.AlertDialog.Builder(
            this)
            .setMessage(message)
            .setPositiveButton(android.R.string.ok, posAction)
            .setNegativeButton(android.R.string.cancel, posAction)
            .setOnCancelListener(cancelAction)
            .create()
            .show();
    }

    /**
     * Codes 1 to 3 set the ringtone type for the pending track when the first result is granted;
     * an empty result array counts as denied. The pending state is cleared afterwards in every
     * case.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults)
    {
        switch (requestCode) {
            case 1:
                if ((grantResults.length > 0)
                        && (grantResults[0] ==
                            PackageManager.PERMISSION_GRANTED))
                {
                    setRingtone(pendingTrackIndex, 1);
                }
                break;

            case 2:
                if ((grantResults.length > 0)
                        && (grantResults[0] ==
                            PackageManager.PERMISSION_GRANTED))
                {
                    setRingtone(pendingTrackIndex, 2);
                }
                break;

            case 3:
                if ((grantResults.length > 0)
                        && (grantResults[0] ==
                            PackageManager.PERMISSION_GRANTED))
                {
                    setRingtone(pendingTrackIndex, 4);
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
     * Records the pending request, then asks for confirmation. OK opens the system write-settings
     * screen for this package with request code 50, and onActivityResult picks up from there.
     */
    private void ensureWriteSettingsPermission(int type, int position)
    {
        pendingPermissionRequest = type;
        pendingTrackIndex = position;
        showConfirmDialog(
                getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {

                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(
                                        Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse(
                                        "package:com.dalvitix.dev10.englishaudiobiblecev"));
                                startActivityForResult(intent, 50);
                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingPermissionRequest = -1;
                                pendingTrackIndex = -1;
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

    /**
     * From API level 23 the write-settings grant must be checked; earlier versions report true.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= 23) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    /**
     * Called from the metadata callbacks, possibly off the main thread. The task and pending item
     * are cleared at once, and the dialog work is posted to mainHandler: dialog 3 is removed, the
     * info strings are filled and dialog 2 is shown.
     */
    void showTrackInfo(final AudioItem audioItem,
                               final StreamMetadata metadata)
    {
        trackInfoTask = null;
        pendingItem = null;
        if (mainHandler != null) {
            mainHandler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(3);
                    // StreamMetadata.empty() is compared by reference, so only that exact object
                    // counts as "no metadata".
                    if ((metadata != null)
                        && (metadata != StreamMetadata.empty())) {

                        String newline = System.getProperty("line.separator");
                        String titleText = audioItem.title;
                        // A song title is appended after two line separators; for example "Track
                        // 1" with song "Live" becomes "Track 1", a blank line, then "Live".
                        if (metadata.getSongTitle().length() > 0) {
                            titleText += newline + newline + metadata.getSongTitle();
                        }
                        trackInfoTitle = titleText;

                        // A non-zero status reads as online; the listener counts, peak, maximum
                        // and bitrate follow on separate lines.
                        String shoutcastText = getString(
                            (metadata.status != 0) ?
                                R.string.metadata_status_online :
                                R.string.metadata_status_offline);
                        shoutcastText +=
                            (newline +
                            getString(R.string.metadata_current_listeners,
                                      metadata.currentListeners,
                                      metadata.uniqueListeners));
                        shoutcastText +=
                            (newline +
                            getString(R.string.metadata_peak_listeners,
                                      metadata.peakListeners));
                        shoutcastText +=
                            (newline +
                            getString(R.string.metadata_max_listeners,
                                      metadata.maxListeners));
                        shoutcastText +=
                            (newline +
                            getString(R.string.metadata_bitrate,
                                      metadata.bitrate));

                        trackInfoShoutcast = shoutcastText;

                    } else {
                        trackInfoTitle = audioItem.title;
                        trackInfoShoutcast = "";
                    }
                    // Artist, album and year are set to empty here, so onPrepareDialog hides those
                    // sections for every track.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = audioItem.description;
                    trackInfoScrollY = 0;

                    showingTrackInfo = true;
                    showDialog(2);
                    // Logs whether the URI differs from lastBadUrl.
                    if (isNewTrackInfoUrl(audioItem.uri)) {
                        Analytics.logDetail("Audio", "Show Track Info", "Valid 7.html");
                    } else {
                        Analytics.logDetail("Audio", "Show Track Info", "Invalid 7.html");
                    }
                }
            });
        }
    }

    /**
     * A null URI gives false; otherwise the URI counts as new unless it equals lastBadUrl, so with
     * lastBadUrl null every non-null URI is new.
     */
    private boolean isNewTrackInfoUrl(String uri) {
        if (uri != null) {
            return (!(uri.equals(lastBadUrl)));
        }
        return false;
    }

    /**
     * Dialog 2 shows track info and dialog 3 shows progress while fetching. The Activity caches
     * each created dialog until removeDialog, and trackInfoView is inflated here so that
     * onPrepareDialog and onSaveInstanceState can find its child views.
     */
    @Override
    protected Dialog onCreateDialog(int dialogId) {
        Dialog dialog;
        switch (dialogId) {
            case 2:
                LayoutInflater inflater = LayoutInflater.from(this);
                trackInfoView =
                    inflater.inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this)
                    .setTitle(R.string.track_info_dialog_title)
                    .setView(trackInfoView)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public final void onClick(DialogInterface dialog, int whichButton) {
                            // Both OK and cancel clear the flag, so a later save records the
                            // dialog as closed.
                            showingTrackInfo = false;
                        }
                    })
                    .setOnCancelListener(new DialogInterface.OnCancelListener() {

                        @Override
                        public final void onCancel(DialogInterface dialog) {
                            showingTrackInfo = false;
                        }
                    })
                    .create();
                break;

            case 3:
                // The indeterminate progress dialog can be cancelled with back, which stops the
                // running task, clears the pending item and removes the dialog so it is rebuilt
                // next time.
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(
                    getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                if (trackInfoTask != null) {
                                    trackInfoTask.cancel(true);
                                    trackInfoTask = null;
                                    pendingItem = null;

                                    // Hide
                                    // the progress dialog.
                                    removeDialog(3);
                                }
                            }
                        });
                break;

            default:
                dialog = super.onCreateDialog(dialogId);
                break;
        }
        return dialog;
    }

    /**
     * Runs each time a managed dialog is shown, including when it is reshown after recreation.
     * Dialog 2 is filled from the trackInfo fields; dialog 3 starts the metadata fetch for
     * pendingItem.
     */
    @Override // Activity Interface
    protected void onPrepareDialog(
            int dialogId, Dialog dialog)
    {
        super.onPrepareDialog(dialogId, dialog);

        if (dialogId == 2) {
            if ((showingTrackInfo)
                && (trackInfoView != null))
            {
                TextView textView = (TextView)
                    trackInfoView.findViewById(R.id.title_text);
                if (textView != null) {
                    if ((trackInfoTitle != null)
                            && (trackInfoTitle.length() > 0))
                    {
                        textView.setText(trackInfoTitle);
                    } else {
                        textView.setText(getString(R.string.track_has_no_title));
                    }
                }

                // Each optional section (artist, album, year, stream status, description) shows
                // its heading, divider and text only when its string is non-empty, and hides all
                // three otherwise.
                View statusView = trackInfoView.findViewById(R.id.artist_heading);
                View viewLine = trackInfoView.findViewById(R.id.artist_line);
                textView = (TextView)
                    trackInfoView.findViewById(R.id.artist_text);
                if ((trackInfoArtist != null)
                    && (trackInfoArtist.length() > 0))
                {
                    if (statusView != null) {
                        statusView.setVisibility(View.VISIBLE);
                    }
                    if (viewLine != null) {
                        viewLine.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoArtist);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (statusView != null) {
                        statusView.setVisibility(View.GONE);
                    }
                    if (viewLine != null) {
                        viewLine.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                statusView = trackInfoView.findViewById(R.id.album_heading);
                viewLine = trackInfoView.findViewById(R.id.album_line);
                textView = (TextView)
                    trackInfoView.findViewById(R.id.album_text);
                if ((trackInfoAlbum != null)
                    && (trackInfoAlbum.length() > 0))
                {
                    if (statusView != null) {
                        statusView.setVisibility(View.VISIBLE);
                    }
                    if (viewLine != null) {
                        viewLine.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoAlbum);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (statusView != null) {
                        statusView.setVisibility(View.GONE);
                    }
                    if (viewLine != null) {
                        viewLine.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                statusView = trackInfoView.findViewById(R.id.year_heading);
                viewLine = trackInfoView.findViewById(R.id.year_line);
                textView = (TextView)
                    trackInfoView.findViewById(R.id.year_text);
                if ((trackInfoYear != null)
                    && (trackInfoYear.length() > 0))
                {
                    if (statusView != null) {
                        statusView.setVisibility(View.VISIBLE);
                    }
                    if (viewLine != null) {
                        viewLine.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoYear);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (statusView != null) {
                        statusView.setVisibility(View.GONE);
                    }
                    if (viewLine != null) {
                        viewLine.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                statusView = trackInfoView.findViewById(R.id.shoutcast_heading);
                viewLine = trackInfoView.findViewById(R.id.shoutcast_line);
                textView = (TextView)
                    trackInfoView.findViewById(R.id.shoutcast_text);
                if ((trackInfoShoutcast != null)
                    && (trackInfoShoutcast.length() > 0))
                {
                    if (statusView != null) {
                        statusView.setVisibility(View.VISIBLE);
                    }
                    if (viewLine != null) {
                        viewLine.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoShoutcast);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (statusView != null) {
                        statusView.setVisibility(View.GONE);
                    }
                    if (viewLine != null) {
                        viewLine.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                statusView = trackInfoView.findViewById(R.id.description_heading);
                viewLine = trackInfoView.findViewById(R.id.description_line);
                textView = (TextView)
                    trackInfoView.findViewById(R.id.description_text);
                if ((trackInfoDescription != null)
                    && (trackInfoDescription.length() > 0))
                {
                    if (statusView != null) {
                        statusView.setVisibility(View.VISIBLE);
                    }
                    if (viewLine != null) {
                        viewLine.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoDescription);
                        textView.setVisibility(View.VISIBLE);

                        // The scroll is posted so it runs after the new text has been laid out; an
                        // immediate scrollTo could be clamped to the old content height.
                        final ScrollView scrollView = (ScrollView)
                            trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (statusView != null) {
                        statusView.setVisibility(View.GONE);
                    }
                    if (viewLine != null) {
                        viewLine.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
            }
        } else if (dialogId == 3) {
            // The item is read at preparation time; after recreation it comes from the
            // "GettingTrackInfo" key restored in onCreate.
            final AudioItem audioItem = pendingItem;
            if (audioItem != null) {

                // Live streams get their stream status through MediaLoader, unless the URI equals
                // lastBadUrl; in that case the empty metadata is shown directly.
                if (audioItem.type.isLiveStream())
                {
                    // Fetch the stream's metadata
                    // unless this URL is known to have none.
                    if (isNewTrackInfoUrl(
                            audioItem.uri))
                    {
                        // Re-set so the fetch still has the item after the local copy goes out of
                        // scope.
                        pendingItem = audioItem;

                        MediaLoader.LoadCallback callback =
                            new Audio39429ResultListener(this, audioItem);
                        TrackInfoTask task = new MediaLoader(callback);
                        trackInfoTask = task;
                        task.execute(new String[] {
                            audioItem.uri });

                    } else {

                        // We have previously retrieved
                        // info for this URL and we
                        // know Shoutcast doesn't
                        // offer any for this stream.
                        showTrackInfo(audioItem, StreamMetadata.empty());
                    }

                } else {

                    pendingItem = audioItem;

                    // Get the current
                    // audio item's ID3 tags
                    MetadataCallback callback =
                        new Audio39429MetadataCallback(this, audioItem);
                    // Bundled assets are read through a file descriptor with AssetTrackInfoTask;
                    // any other URI goes to RemoteMetadataTask.
                    if (audioItem.isAsset()) {
                        AssetTrackInfoTask task =
                            new AssetTrackInfoTask(callback);
                        trackInfoTask = task;
                        try {
                            String fileName = audioItem.uri;
                            // A non-empty playlist folder is prefixed to the asset name; for
                            // example folder "audio" and uri "a.mp3" open "audio/a.mp3".
                            String folder = playlist != null ? playlist.folder : null;
                            if ((folder != null)
                                && (!"".equals(folder)))
                            {
                                // Compose the full asset path
                                fileName = folder + "/" + fileName;
                            }
                            task.execute(
                                getAssets().openFd(fileName));

                        } catch (IOException e) {
                            // If the asset cannot be opened, the fetch state is cleared and an
                            // error runnable is posted to the main thread.
                            e.printStackTrace();
                            trackInfoTask = null;
                            pendingItem = null;
                            if (mainHandler != null) {
                                mainHandler.post(new Audio39429ErrorRunnable(this, audioItem));
                            }
                        }
                    } else {
                        RemoteMetadataTask task =
                            new RemoteMetadataTask(callback);
                        trackInfoTask = task;
                        task.execute(
                            new String[] { audioItem.uri });
                    }
                }
            } else {

                // With no pending item, for example after recreation lost it, the progress dialog
                // is removed with a toast and the case is logged.
                if (mainHandler != null) {
                    // Posted rather than run inline, so the toast and dialog removal happen after
                    // the current preparation finishes.
                    mainHandler.post(new Audio39429ToastRunnable(this));
                }

                Analytics.logDetail("Audio", "Show Track Info", "Error (AudioItem null)");
            }
        }
    }

    /**
     * Code 50 is the return from the write-settings screen. If writing is now allowed and a
     * request is pending, the storage permission step follows; otherwise the pending state is
     * dropped. super is called in every case.
     */
    @Override // Activity Interface
    protected void onActivityResult(int requestCode, int resultCode, Intent intent)
    {
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if ((pendingPermissionRequest != -1)
                        && (pendingTrackIndex != -1))
                {
                    ensureStoragePermission(pendingPermissionRequest, pendingTrackIndex);
                }
            } else {
                pendingPermissionRequest = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, intent);
    }

    /**
     * Assumes telephony when no TelephonyManager is returned; only PHONE_TYPE_NONE reports false.
     */
    private boolean hasTelephony() {
        boolean doesTelephony = true;
        TelephonyManager telMgr =
            (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        if (telMgr != null) {
            if (telMgr.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) {
                doesTelephony = false;
            }
        }
        return doesTelephony;
    }

    /**
     * Checks that storage is mounted, that a playlist exists, that the index is valid, that the
     * item is not a live stream and, for type 1, that telephony exists. Only then does
     * SetRingtoneService receive the item, the playlist folder and the type; each failed check
     * shows a toast instead.
     */
    private void setRingtone(int position, int ringtoneType)
    {
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            if (playlist != null) {
                AudioItem audioItem = null;
                if (playlist.isValidIndex(position)) {
                    audioItem = playlist.getItem(position);
                }
                if (audioItem != null) {

                    if (audioItem.type.isLiveStream()) {
                        String msg =
                            getString(
                                R.string.unable_to_set_live_stream,
                                getRingtoneTypeName(ringtoneType));
                        Toast.makeText(
                            Audio39429.this, msg,
                            Toast.LENGTH_LONG
                        ).show();

                    } else {

                        if ((!hasTelephony())
                            && (ringtoneType == 1)) {

                            Toast.makeText(Audio39429.this,
                                R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG
                            ).show();

                        } else {

                            Intent intent = new Intent(Audio39429.this, SetRingtoneService.class);
                            intent.putExtra("com.dalvitix.dev10.englishaudiobiblecev.SetRingtoneService.AUDIO_ITEM", audioItem);
                            intent.putExtra("com.dalvitix.dev10.englishaudiobiblecev.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            intent.putExtra("com.dalvitix.dev10.englishaudiobiblecev.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                            startService(intent);
                        }
                    }

                } else {

                    // Show toast
                    Toast.makeText(Audio39429.this,
                        R.string.error_could_not_get_selected_item,
                        Toast.LENGTH_LONG
                    ).show();
                }
            } else {

                // Show toast
                Toast.makeText(this, R.string.error_no_playlist,
                    Toast.LENGTH_LONG
                ).show();
            }
        } else {
            String msg =
                getString(
                    R.string.unable_to_set_no_external_storage,
                    getRingtoneTypeName(ringtoneType));
            Toast.makeText(Audio39429.this, msg,
                Toast.LENGTH_LONG
            ).show();
        }
    }

    /**
     * Accepts only 1 (ringtone), 2 (notification) and 4 (alarm); any other value throws
     * IllegalArgumentException, so callers must use the codes setRingtone receives.
     */
    private String getRingtoneTypeName(int ringtoneType)
    {
        String typeName;
        switch (ringtoneType) {
            case 2:
                typeName = getString(R.string.notification_sound);
                break;

            case 4:
                typeName = getString(R.string.alarm_sound);
                break;

            case 1:
                typeName = getString(R.string.ringtone);
                break;

            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return typeName;
    }


    /**
     * With a title, any artist, album and year are appended in parentheses, joined by ", "; for
     * example title T, artist A and year Y give "T (A, Y)", and album B and year Y alone give "T
     * (B, Y)". A shareable URI follows after a space. Without a title, the URI alone is used, and
     * the result is wrapped in the listening_to string.
     */
    private String buildShareText(AudioItem audioItem) {
        String shareText = "";
        if (audioItem != null) {
            String itemTitle = audioItem.title;
            if ((itemTitle != null)
                    && (itemTitle.length() > 0))
            {
                String artist   = audioItem.artist;
                String album    = audioItem.album;
                String yearStr  = audioItem.year;
                boolean hasArtist   = ((artist != null) && (artist.length() > 0));
                boolean hasAlbum    = ((album != null) && (album.length() > 0));
                boolean hasYear     = ((yearStr != null) && (yearStr.length() > 0));
                if ((hasArtist)
                        || (hasAlbum)
                        || (hasYear))
                {
                    shareText = itemTitle + " (";
                    if (hasArtist) {
                        shareText += artist;
                        if (hasAlbum)    { shareText += ", " + album;  }
                        if (hasYear)     { shareText += ", " + yearStr;   }

                    } else if (hasAlbum) {
                        shareText += album;
                        if (hasYear)     { shareText += ", " + yearStr;   }

                    } else if (hasYear) {
                        shareText += yearStr;
                    }
                    shareText += ")";
                } else {
                    shareText = itemTitle;
                }
                if (audioItem.hasShareableUri()) {
                    if (shareText.length() > 0)
                    {
                        shareText += " ";
                    }
                    shareText += audioItem.uri;
                }
            } else {
                String itemUrl = audioItem.uri;
                if ((itemUrl != null)
                        && (itemUrl.length() > 0))
                {
                    shareText = audioItem.uri;
                }
            }
        }
        // Wrapped even when empty, so a null item yields listening_to formatted with "".
        shareText = getString(R.string.listening_to, shareText);
        return shareText;
    }

    /**
     * Play sends the current index, or 0 with no playlist, and PLAYER_TYPE 0, without binding if
     * the service is missing. Prev and next go through the service when its playlist is active;
     * otherwise they move the local index and redraw the rows. Shuffle toggles, and repeat cycles
     * OFF, ONE_TRACK, ALL_TRACKS, then back to OFF.
     */
    @Override // View.onClickListener Interface
    public void onClick(View v)
    {
        if (v != null) {
            int viewId = v.getId();
            if (viewId == R.id.play) {
                if (audioService != null) {
                    // The playlist is handed to the service before the play command, so
                    // TRACK_INDEX refers to this list.
                    audioService.setPlaylist(playlist);
                    audioService.retryCount = 0;
                    Intent intent = new Intent(audioService.getPlayAction(),
                        null, this, audioService.getClass());
                    intent.putExtra("com.dalvitix.dev10.englishaudiobiblecev.extra.TRACK_INDEX",
                            (playlist != null) ? playlist.getCurrentIndex() : 0);
                    intent.putExtra(
                        "com.dalvitix.dev10.englishaudiobiblecev.extra.PLAYER_TYPE", 0);
                    startService(intent);

                    String eventName = getAudioEventName();
                    String label = getString(R.string.Audio39429_activity_title);
                    Analytics.logEvent("Audio", "Play", "Audio39429");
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
                if (isPlaylistActive()) {
                    Intent prevIntent = new Intent(
                            audioService.getPreviousAction(),
                            null, this, audioService.getClass());
                    startService(prevIntent);
                } else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter =
                            recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    // Show toast
                    Toast.makeText(this, R.string.error_no_playlist,
                            Toast.LENGTH_LONG
                    ).show();
                }
            } else if (viewId == R.id.next) {
                if (isPlaylistActive()) {
                    Intent nextIntent = new Intent(
                            audioService.getNextAction(),
                            null, this, audioService.getClass());
                    startService(nextIntent);
                } else if (playlist != null) {
                    // A local advance is passed the MANUAL reason.
                    Playlist.AdvanceReason reason =
                            Playlist.AdvanceReason.MANUAL;
                    playlist.next(reason);
                    RecyclerView.Adapter adapter =
                            recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    // Show toast
                    Toast.makeText(this, R.string.error_no_playlist,
                            Toast.LENGTH_LONG
                    ).show();
                }
            } else if (viewId == R.id.indicator_shuffle) {
                Playlist.ShuffleMode mode =
                        getShuffleMode();
                // Any mode other than SEQUENTIAL is treated as shuffled, so the toggle switches it
                // back to SEQUENTIAL.
                if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(
                            Playlist.ShuffleMode.SHUFFLE,
                            getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(
                            Playlist.ShuffleMode.SEQUENTIAL,
                            getString(R.string.audio_shuffle_is_off));
                }
            } else if (viewId == R.id.indicator_repeat) {
                Playlist.RepeatMode mode = getRepeatMode();
                switch (mode) {

                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                                getString(R.string.repeating_current_song));
                        break;

                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                                getString(R.string.repeating_all_songs));
                        break;

                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF,
                                getString(R.string.repeat_is_off));
                        break;
                }
            }
        }
    }

    /**
     * Expands the refresh item's action view to show progress. If the menu does not exist yet, it
     * sets startProgressOnReady so onCreateOptionsMenu calls this again.
     */
    private void showRefreshAction()
    {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(
                    refreshMenuItem);
            startProgressOnReady = false;
        } else {
            startProgressOnReady = true;
        }
    }

    /**
     * Collapses the action view if it exists, and always clears startProgressOnReady so a later
     * menu creation shows no progress.
     */
    private void hideRefreshAction()
    {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(
                    refreshMenuItem);
        }
        startProgressOnReady = false;
    }

    /**
     * Looks up the seek bar again on every call. With an active playlist, it syncs the maximum,
     * position, times and title from the service and starts the progress loop while playing;
     * otherwise it resets every control to the no-track state and redraws the list.
     */
    private void refreshPlayerControls()
    {
        seekBar = (SeekBar)findViewById(R.id.seekbar);
        if (seekBar != null) {

            if ((audioService != null)
                && (isPlaylistActive()))
            {
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {

                    seekBar.setMax(audioService.getDuration());

                    // The service's text replaces the title only when no title view is cached yet,
                    // no status exists or the status still reads no-track, so an error message or
                    // blank title set by a broadcast is kept.
                    if ((trackTitleView == null)
                        || (statusText == null)
                        || (statusText.equals(getString(R.string.no_track))))
                    {
                        String text = audioService.getNowPlayingText();
                        setTrackTitleText(text);
                    }

                    int currentPos = audioService.getCurrentPosition();
                    if (currentPos != -1) {
                        seekBar.setProgress(currentPos);
                        setCurrentTimeText(TimeFormatter.format(currentPos));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }
                    int totalDur = audioService.getDuration();
                    if (totalDur != -1) {
                        setTotalTimeText(TimeFormatter.format(totalDur));
                    } else {
                        setTotalTimeText("0:00");
                    }

                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressRunnable, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                // Only changes made by the user seek; a drag seeks the service only while its
                // playlist is this one, but the time label follows the drag either way.
                seekBar.setOnSeekBarChangeListener(
                        new SeekBar.OnSeekBarChangeListener() {

                            @Override
                            public final void onStopTrackingTouch(SeekBar arg0) {}

                            @Override
                            public final void onStartTrackingTouch(SeekBar arg0) {}

                            @Override
                            public final void onProgressChanged(SeekBar arg0, int progress,
                                                                boolean fromUser) {
                                if (fromUser) {
                                    if (audioService != null) {
                                        if (isPlaylistActive()) {
                                            audioService.seekTo(progress);
                                        }
                                        setCurrentTimeText(TimeFormatter.format(progress));
                                    }
                                }
                            }
                        });

                updatePlayPauseButtons(audioService.isPlaying());

            } else {

                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTrackTitleText(getString(R.string.no_track));
                // resetTimeDisplay stops any blink and leaves the time label visible.
                resetTimeDisplay();
                RecyclerView.Adapter adapter =
                        recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Asks the manager to load the JSON file, passing the maximum age; the answer is
     * PLAYLIST_LOADED, or PLAYLIST_NOT_LOADED, which starts an expand.
     */
    private void loadPlaylistFile(long maxAgeMillis)
    {
        Intent intent = new Intent(
                "com.dalvitix.dev10.englishaudiobiblecev.Audio39429.PlaylistManager.action.LOAD",
                null, this,
                Audio39429_PlaylistManager.class);
        intent.putExtra(
                "com.dalvitix.dev10.englishaudiobiblecev.PlaylistManager.extra.FILENAME",
                "Audio39429_playlist.json");
        intent.putExtra(
                "com.dalvitix.dev10.englishaudiobiblecev.PlaylistManager.extra.MAX_AGE_MILLISECS",
                maxAgeMillis);
        startService(intent);
    }

    private void savePlaylistFile()
    {
        Intent intent = new Intent(
                "com.dalvitix.dev10.englishaudiobiblecev.Audio39429.PlaylistManager.action.SAVE",
                null, this,
                Audio39429_PlaylistManager.class);
        intent.putExtra(
                "com.dalvitix.dev10.englishaudiobiblecev.PlaylistManager.extra.FILENAME",
                "Audio39429_playlist.json");
        // The intent carries only the file name, so the playlist to save is stored in the manager
        // beforehand.
        Audio39429_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * The pause button shows only when playing and the playlist is active; otherwise the play
     * button shows, so exactly one of the two is visible.
     */
    private void updatePlayPauseButtons(boolean isPlaying)
    {
        boolean playerInUse = false;

        if (isPlaying) {
            if (isPlaylistActive()) {
                playerInUse = true;
            }
        }

        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            if (playerInUse) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (playerInUse) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * SHUFFLE keeps the current drawable and tints it with themeColor. SEQUENTIAL and any other
     * mode reload the shuffle icon with accentColor.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode mode)
    {
        ImageButton shuffleIndicator =
                (ImageButton)findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            switch (mode) {

                case SEQUENTIAL:
                    shuffleIndicator.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIndicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;

                case SHUFFLE:
                    shuffleIndicator.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
                    break;

                default:
                    shuffleIndicator.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIndicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * ONE_TRACK uses the repeat-one icon, OFF and ALL_TRACKS use the plain repeat icon; OFF takes
     * accentColor and the active modes take themeColor.
     */
    private void updateRepeatIcon(Playlist.RepeatMode mode)
    {
        ImageView repeatIndicator =
                (ImageView)findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            switch (mode) {

                case OFF:
                    repeatIndicator.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;

                case ONE_TRACK:
                    repeatIndicator.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatIndicator.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
                    break;

                case ALL_TRACKS:
                    repeatIndicator.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    int attr = R.attr.colorPrimary;
                    repeatIndicator.setColorFilter(ThemeUtils.getAttributeColor(this, attr));
                    repeatIndicator.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
                    break;

                default:
                    repeatIndicator.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * One Toast is reused, so quick toggles replace its text instead of queuing several toasts.
     */
    private void showToast(String message)
    {
        if ((message != null)
                && (message.length() > 0))
        {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * The time and title setters look up their view lazily and cache it; onStop clears
     * trackTitleView so the next call finds it again.
     */
    private void setTotalTimeText(String timeText)
    {
        if (totalTimeView == null) {
            totalTimeView = (TextView)findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(timeText);
        }
    }

    private void setCurrentTimeText(String timeText)
    {
        if (currentTimeView == null) {
            currentTimeView = (TextView)findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(timeText);
        }
    }

    private void setTrackTitleText(String titleText)
    {
        // statusText is updated before the view lookup, so the text is kept and saved even when no
        // title view exists.
        statusText = titleText;
        if (trackTitleView == null) {
            trackTitleView = (TextView)findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(titleText);
        }
    }

    /**
     * Acts only when a time view has been cached.
     */
    private void resetTimeDisplay()
    {
        if (blinkTimer != null) {
            if (currentTimeView != null) {
                blinkTimer.stop();
                currentTimeView.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * True only if the cache service is bound, the name is non-empty and a file exists at the path
     * the service gives for that name.
     */
    private boolean isCachedFile(String fileName)
    {
        return (cacheService != null)
                && (fileName != null)
                && (fileName.length() > 0)
                && new File(cacheService.getFilePath(fileName)).exists();
    }

    // Hands a newly loaded playlist to the audio service, keeping the
    // service's current track selected when the playlists match.
    private void updateFromPlaylistAdapter(Playlist newPlaylist)
    {
        // Works only when the service and the new list both exist. The callers have already set
        // the playlist field to the new list, so the matches test compares the service's list with
        // the new one.
        if ((audioService != null) && (newPlaylist != null)) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.checkState();
                if (!servicePlaylist.matches(playlist)) {
                    // A service list that is a different playlist is left untouched, and the early
                    // return skips handing the new list over.
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    // The service's index is kept unless it is -1 or its item differs from the
                    // service's current item; in that case the current item is found in the new
                    // list by identity, then by URI. For example, index 4 with a different item at
                    // 4, and the current item found at 7, selects 7.
                    int index = servicePlaylist.getCurrentIndex();
                    if ((index == -1)
                            || (!AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())))
                    {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // Carries the service's playback state over to the new list before it replaces the
                // service's queue.
                newPlaylist.playerState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.retryCount = 0;
        }
    }

    /**
     * Overridden with an empty body, so the superclass version does not run when the user leaves
     * the activity.
     */
    @Override
    protected void onUserLeaveHint() {}

    /**
     * Reconciles the cache service's records with the files on disk and with the service's
     * playback state on a background thread; onPostExecute redraws the rows when anything changed.
     * onStop cancels it, and the loops check isCancelled on each item.
     */
    final class RefreshCacheTask extends AsyncTask<Void, Void, Boolean>
    {
        Audio39429 activity;

        @Override
        protected final void onPostExecute(Boolean changedCache) {
            // A cancelled task skips the redraw, since the activity may already be stopped.
            if (!isCancelled()) {
                if (changedCache) {
                    if (activity.recyclerView != null) {
                        RecyclerView.Adapter adapter =
                                activity.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
            }
        }

        @Override
        protected final Boolean doInBackground(Void[] params) {
            boolean changedCache = false;

            if ((activity.playlist != null)
                    && (activity.cacheService != null))
            {
                boolean enableCache = CacheSettings.isCacheEnabled(); // cache may be disabled
                boolean enableQueue = CacheSettings.isAutoDownloadEnabled(); // queue may be disabled

                if (activity.audioService != null) {
                    boolean playlistActive =
                            activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    // When the playlist is not active, isCurrent plays no part in the checks
                    // below, because each of them also tests playlistActive.
                    AudioItem currentItem = playlistActive
                            ? activity.audioService.getCurrentItem()
                            : AudioItem.empty();

                    int count = activity.playlist.size();
                    for (int i = 0; i < count; i++) {
                        if (isCancelled()) {
                            break;
                        }
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {

                            String mediaUri = item.uri;
                            boolean isCurrent = item.isSameAs(currentItem);
                            if (activity.cacheService.isKnown(mediaUri)) {

                                CacheItem itemInfo =
                                        activity.cacheService.getCacheItem(mediaUri);
                                // An entry flagged as cached whose file is missing, or whose
                                // caching is disabled, loses the flag. An unflagged DOWNLOADED
                                // entry gains the flag if its file exists, or drops to NONE
                                // otherwise.
                                if (itemInfo.cached != false) {
                                    boolean fileExists = false;
                                    if ((enableCache)
                                            && (activity.isCachedFile(itemInfo.fileName)))
                                    {
                                        fileExists = true;
                                    }
                                    if (!fileExists) {
                                        activity.cacheService.setFlag(mediaUri, false);
                                        changedCache = true;
                                    }

                                } else if (itemInfo.state ==
                                        CacheItem.CacheState.DOWNLOADED)
                                {
                                    boolean fileExists = false;
                                    if ((enableCache)
                                            && (activity.isCachedFile(itemInfo.fileName)))
                                    {
                                        fileExists = true;
                                    }
                                    if (fileExists) {
                                        activity.cacheService.setFlag(mediaUri, true);
                                    } else {
                                        activity.cacheService.setState(mediaUri, CacheItem.CacheState.NONE);
                                    }
                                    changedCache = true;
                                }

                                CacheItem.CacheState cacheState =
                                        itemInfo.state;
                                // With auto-download enabled, queued items are requested again,
                                // but only downloadable, non-live ones.
                                if ((enableQueue)
                                        && (cacheState == CacheItem.CacheState.QUEUED))
                                {
                                    // Requeue queued downloads.
                                    if ((item.isDownloadable())
                                            && (!item.type.isLiveStream()))
                                    {
                                        activity.cacheService.downloadFile(item.uri);
                                    }

                                } else if (((cacheState == CacheItem.CacheState.PLAYING)
                                                || (cacheState == CacheItem.CacheState.STREAMING))
                                        && ((!playlistActive) || (!isCurrent)))
                                {
                                    // A track marked as playing that isn't
                                    // the current one is marked as "STOPPED".
                                    activity.cacheService.setState(mediaUri, CacheItem.CacheState.STOPPED);
                                    changedCache = true;
                                }
                            }

                            // The active current track takes STREAMING or PLAYING while playing
                            // and PAUSED while paused; any other service state leaves it
                            // unchanged.
                            if ((playlistActive) && (isCurrent)) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.cacheService.setState(mediaUri,
                                                CacheItem.CacheState.STREAMING);
                                    } else {
                                        activity.cacheService.setState(mediaUri,
                                                CacheItem.CacheState.PLAYING);
                                    }
                                    changedCache = true;
                                } else if (activity.audioService.isPaused()) {
                                    activity.cacheService.setState(mediaUri,
                                            CacheItem.CacheState.PAUSED);
                                    changedCache = true;
                                }
                            }
                        }
                    }

                } else {

                    // Without a service, only the file reconciliation runs, and playback states
                    // are left as stored.
                    int count = activity.playlist.size();
                    for (int i = 0; i < count; i++) {
                        if (isCancelled()) {
                            break;
                        }
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String mediaUri = item.uri;
                            if (activity.cacheService.isKnown(mediaUri)) {
                                CacheItem itemInfo =
                                        activity.cacheService.getCacheItem(mediaUri);
                                if (itemInfo.cached != false) {
                                    boolean fileExists = false;
                                    if ((enableCache)
                                            && (activity.isCachedFile(itemInfo.fileName)))
                                    {
                                        fileExists = true;
                                    }
                                    if (!fileExists) {
                                        activity.cacheService.setFlag(mediaUri, false);
                                        changedCache = true;
                                    }

                                } else if (itemInfo.state ==
                                        CacheItem.CacheState.DOWNLOADED)
                                {
                                    boolean fileExists = false;
                                    if ((enableCache)
                                            && (activity.isCachedFile(itemInfo.fileName)))
                                    {
                                        fileExists = true;
                                    }
                                    if (fileExists) {
                                        activity.cacheService.setFlag(mediaUri, true);
                                    } else {
                                        activity.cacheService.setState(mediaUri, CacheItem.CacheState.NONE);
                                    }
                                    changedCache = true;
                                }
                            }
                        }
                    }
                }

            } else if (activity.playlist != null) {
                AudioCacheService service = activity.cacheService;
            }

            // Boxed for AsyncTask and unboxed in onPostExecute.
            return new Boolean(changedCache);
        }

        @Override
        protected final void onCancelled() {}
    }

    /**
     * Receives the success and error broadcasts from SetRingtoneService that onStart registers it
     * for.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override // android.content.BroadcastReceiver
        public void onReceive(Context context, Intent intent)
        {
            boolean handled = false;
            String action = intent.getAction();

            if ("com.dalvitix.dev10.englishaudiobiblecev.SetRingtoneService.RINGTONE_SET".equals(action)) {
                handled = true;

            } else if ("com.dalvitix.dev10.englishaudiobiblecev.SetRingtoneService.ERROR".equals(action)) {
                handled = true;
            }
        }
    }

    /**
     * Applies the results of the manager's requests. LOADED and EXPANDED take the manager's
     * playlist, NOT_LOADED starts an expand, and ERROR_EXPANDING stops the refresh spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override // android.content.BroadcastReceiver
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if ("com.dalvitix.dev10.englishaudiobiblecev.Audio39429.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                // If the audio service already has a queue
                // and our playlist doesn't match it,
                // then we don't set the new playlist
                // in the audio service yet.
                boolean refreshQueue = true;
                // Decided before the playlist field is replaced, so it compares the service's
                // queue with the old local list; no service, or a different non-null queue, keeps
                // the service's queue unchanged.
                if ((audioService == null)
                        || ((audioService.getPlaylist() != null)
                            && (!audioService.getPlaylist().isSamePlaylist(playlist))))
                {
                    refreshQueue = false;
                }

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist tempPlaylist = Audio39429_PlaylistManager.getCurrentPlaylist();
                if (tempPlaylist != null) {
                    // The stored repeat and shuffle modes override those in the loaded file.
                    playlist = tempPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    updateFromPlaylistAdapter(playlist);
                    refreshPlaylistView();

                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());

                    // The loaded list is saved back through the manager straight away.
                    savePlaylistFile();

                    if (refreshQueue) {
                        audioService.setPlaylist(playlist);
                        audioService.retryCount = 0;
                    }

                    refreshPlayerControls();

                    // If the audio service is paused, then
                    // blink the display.
                    if (audioService != null) {
                        if (isPlaylistActive()) {
                            if (audioService.getState() == AudioService.PlaybackState.Paused)
                            {
                                if (blinkTimer != null) {
                                    blinkTimer.start();
                                }
                            }
                        }
                    }
                }

            } else if ("com.dalvitix.dev10.englishaudiobiblecev.Audio39429.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
                // A file that could not be loaded, for example one older than the maximum age, is
                // rebuilt by expanding.
                requestPlaylistExpand();

            } else if ("com.dalvitix.dev10.englishaudiobiblecev.Audio39429.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                // If the audio service already has a queue
                // and our playlist doesn't match it,
                // then we don't set the new playlist
                // in the audio service yet.
                boolean refreshQueue = true;
                if ((audioService == null)
                        || ((audioService.getPlaylist() != null)
                            && (!audioService.getPlaylist().isSamePlaylist(playlist))))
                {
                    refreshQueue = false;
                }

                // Same handover as for LOADED, but with no save here, since the expand request
                // asked the manager to save, and no control refresh.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist tempPlaylist = Audio39429_PlaylistManager.getCurrentPlaylist();
                if (tempPlaylist != null) {
                    playlist = tempPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    updateFromPlaylistAdapter(playlist);
                    refreshPlaylistView();

                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());

                    if (refreshQueue) {
                        audioService.setPlaylist(playlist);
                        audioService.retryCount = 0;
                    }
                }

                // The spinner is hidden whether or not a playlist came back.
                hideRefreshAction();

            } else if ("com.dalvitix.dev10.englishaudiobiblecev.Audio39429.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
            {

            } else if ("com.dalvitix.dev10.englishaudiobiblecev.Audio39429.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The status name maps to a PlaylistStatus; a missing extra ends handling, and a
                // name that is not a constant makes valueOf throw.
                String jsonStatus = intent.getStringExtra("com.dalvitix.dev10.englishaudiobiblecev.PlaylistManager.extra.STATUS");
                PlaylistStatus status = null;
                if (jsonStatus != null) {
                    status = PlaylistStatus.valueOf(jsonStatus);
                }
                if (status == null) {
                    return;
                }
                switch (status) {

                    case ERROR_EXPANDING:
                        hideRefreshAction();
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

    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override // android.content.BroadcastReceiver
        public void onReceive(Context context, Intent intent)
        {
        }
    }

    /**
     * Every broadcast is ignored unless the service holds this activity's playlist. STATE_CHANGED
     * updates the controls for the new state and then redraws the list.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override // android.content.BroadcastReceiver
        public void onReceive(Context context, Intent intent)
        {
            boolean refreshView = false;
            String action = intent.getAction();

            if (!isPlaylistActive()) {
                return;
            }

            if ("com.dalvitix.dev10.englishaudiobiblecev.broadcast.STATE_CHANGED".equals(action)) {

                String stateName = intent.getStringExtra("com.dalvitix.dev10.englishaudiobiblecev.extra.STATE");
                int playerType = intent.getIntExtra(
                    "com.dalvitix.dev10.englishaudiobiblecev.extra.PLAYER_TYPE", 0);
                // valueOf needs the STATE extra to hold a constant name; a missing or unknown name
                // throws.
                AudioService.PlaybackState state =
                        AudioService.PlaybackState.valueOf(stateName);
                switch (state) {
                    case Stopped:
                        if (seekBar == null) {
                            seekBar = (SeekBar)findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);
                        resetTimeDisplay();
                        // On stop the title is blanked, unless it already shows the no-track text.
                        if ((statusText != null)
                                && (!statusText.equals(
                                    getString(R.string.no_track))))
                        {
                            setTrackTitleText("");
                        }
                        break;

                    case Preparing:
                        if (audioService != null) {
                            String text = audioService.getNowPlayingText();
                            setTrackTitleText(text);
                        }
                        // Preparing already counts as playing for the buttons, so pause is shown
                        // while the track loads.
                        updatePlayPauseButtons(true);
                        resetTimeDisplay();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;

                    case Playing:
                        refreshPlayerControls();
                        updatePlayPauseButtons(true);
                        resetTimeDisplay();
                        break;

                    // Pausing starts the time-label blink, which resetTimeDisplay ends on the next
                    // stop, prepare or play.
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (blinkTimer != null) {
                            blinkTimer.start();
                        }
                        break;
                }

                refreshView = true;

            } else if ("com.dalvitix.dev10.englishaudiobiblecev.broadcast.POSITION_CHANGED".equals(action)) {
                // A missing SEEK_POSITION extra reads as 0.
                if (seekBar != null) {
                    int currentPosition = intent.getIntExtra(
                        "com.dalvitix.dev10.englishaudiobiblecev.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(currentPosition);
                    setCurrentTimeText(TimeFormatter.format(currentPosition));
                }

            } else if ("com.dalvitix.dev10.englishaudiobiblecev.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String titleText = intent.getStringExtra(
                    "com.dalvitix.dev10.englishaudiobiblecev.extra.NOW_PLAYING_TEXT");
                // Empty text shows the no-track string. While the service is stopped, incoming
                // text blanks the title instead, unless the title already shows no-track.
                if ((titleText == null)
                        || (titleText.length() == 0))
                {
                    titleText = getString(R.string.no_track);

                } else if (audioService != null) {
                    if (audioService.getState() == AudioService.PlaybackState.Stopped) {
                        if ((statusText != null)
                                && (!statusText.equals(
                                    getString(R.string.no_track))))
                        {
                            titleText = "";
                        }
                    }
                }
                setTrackTitleText(titleText);

            } else if ("com.dalvitix.dev10.englishaudiobiblecev.broadcast.TRACK_CHANGED".equals(action)) {

            } else if ("com.dalvitix.dev10.englishaudiobiblecev.broadcast.ERROR".equals(action)) {

                // An error message replaces the title, where the next state change or now-playing
                // update will overwrite it.
                String error = intent.getStringExtra("com.dalvitix.dev10.englishaudiobiblecev.extra.ERROR_MESSAGE");
                if (error != null) {
                    setTrackTitleText(error);
                }
            }

            if (refreshView) {
                RecyclerView.Adapter adapter =
                        recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

}

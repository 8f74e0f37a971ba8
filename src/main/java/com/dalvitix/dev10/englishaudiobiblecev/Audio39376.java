/*
 * Runs an Android screen that lists one audio playlist, shows player controls (play and pause,
 * previous and next, a seek bar, shuffle and repeat indicators) and mirrors the state of a bound
 * AudioService. The playlist is either built straight from string-array resources or, when
 * Playlist.isExpandable says so, obtained from Audio39376_PlaylistManager, which loads, expands
 * and saves it and reports back through local broadcasts handled by PlaylistManagerReceiver.
 * onStart binds the audio service and registers the receivers, and onStop saves the playlist,
 * unbinds and unregisters them, so code that needs the service checks audioService for null first.
 * Context menu actions hand work to AudioCacheService, SetRingtoneService or a background track
 * info task whose result fills the track info dialog. Shuffle and repeat choices are persisted in
 * a named preferences file and read back before any playlist or service value.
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
 * Serves as its own click listener for the control buttons and as the PlaylistAdapter's context
 * menu creator and item click listener, so the adapter calls back into onItemClick and
 * onCreateItemContextMenu with a row index that the rest of the class treats as a playlist
 * position.
 */
public class Audio39376 extends AndromoActivity implements View.OnClickListener,
        PlaylistAdapter.ContextMenuCreator, PlaylistAdapter.ItemClickListener {

    private static boolean firstRun = true;

    // base class activity helper
    private static AndromoActivity.ActivityHelper andromoHelper = new AndromoActivity.ActivityHelper();
    @Override
    protected final boolean isHelperEnabled() {
        // The helper is a static field, so every instance of this screen asks the same helper
        // object; the "none" argument is passed through unchanged.
        return andromoHelper.isEnabled(this, "none");
    }

    // activity classes
    @Override
    public final String[] getActivityClasses() {
        // The class list comes from the activity_000_classes string array, so it is changed in
        // resources rather than in this method.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    // activity title
    @Override
    protected final String getActivityTitle()
    {
        return getString(R.string.Audio39376_activity_title);
    }

    // activity layout
    @Override
    protected final void setContentLayout()
    {
        // The layout must provide the music_controls stub, the recycler, the seek bar and the
        // contentAdLayout that onCreate and the player methods look up; the recycler is used in
        // onCreate without a null check.
        setContentView(R.layout.audio_main);
    }

    // broadcast manager used for all broadcast receivers
    private LocalBroadcastManager broadcastManager;

    // color scheme
    private int controlsColor;
    /**
     * Starting accent colour; applyColors replaces it with the toolbar theme's foreground colour
     * when the toolbar_theme attribute resolves, and otherwise this value stays and is also copied
     * into tintColor.
     */
    private int accentColor = -536870913;

    // playlist data
    private Playlist playlist;
    /**
     * True when the playlist is loaded and expanded through Audio39376_PlaylistManager rather than
     * built from resources; it decides whether onRestart reloads, onStop saves and the refresh
     * menu item is kept, and it is saved under PlaylistIsExpandable.
     */
    private boolean playlistExpandable;

    // music player buttons and labels
    private ImageButton playButton;
    private ImageButton pauseButton;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView titleView;
    /**
     * Last text given to setTrackTitle, stored even while the title view is not found so it can be
     * saved in instance state and compared against the no_track string by the receivers and
     * refreshPlayerState.
     */
    private String statusText;

    // list control
    protected RecyclerView recyclerView;
    /**
     * Used by refreshAdapter to scroll back to the saved position, by saveListState to read the
     * first fully visible row, and by the go-to-current-track menu entry.
     */
    protected LinearLayoutManager layoutManager;

    // indicator buttons
    private int tintColor = -536870913;

    // ActionBar menus and buttons
    private MenuItem refreshItem;
    /**
     * Set when startRefreshing runs before the refresh menu item exists; onCreateOptionsMenu then
     * starts the progress view once it finds the item. It is saved in instance state so a pending
     * progress display survives recreation.
     */
    private boolean startProgressWhenReady;
    /**
     * Whether the options menu keeps the refresh item; onCreate sets it from playlistExpandable
     * and it is saved under NeedRefreshAction.
     */
    private boolean needRefresh;

    // AudioService object
    private AudioService audioService;
    /**
     * bindRequested stops onStart from calling bindService again while the first request has not
     * connected yet; onStop clears both flags together only when the service was bound.
     */
    private boolean serviceBound = false;
    private boolean bindRequested = false;
    /**
     * Connection handshake with AudioService: it stores the service, refreshes the controls,
     * reconciles the service's playlist with this screen's, then consumes any pending auto-play
     * request and updates the mode indicators.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        // called when the connection with the service is established
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            // The binder is cast to ServiceBinder and its service reference gives the
            // AudioService; audioService is still null-checked below before it is used.
            ServiceBinder binder = (ServiceBinder)service;
            audioService = (AudioService) binder.service.get();
            serviceBound = true;
            // Runs before the playlists are reconciled so the seek bar, times and title reflect
            // whatever the service is already doing when the screen attaches.
            refreshPlayerState();

            // A paused session of this same playlist starts the blink timer, which makes the
            // current-time label alternate between visible and invisible.
            if (audioService != null && isPlayingThisPlaylist()) {
                if (audioService.getState() == AudioService.PlaybackState.Paused) {
                    if (blinkController != null) {
                        blinkController.start();
                    }
                }
            }

            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                // Three outcomes: a service with no playlist or an empty one is given this
                // screen's list; a service already on the same playlist is kept and its list
                // object is adopted here so both sides share one current index; a service on a
                // different playlist is left alone.
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    // service has an empty playlist, give it ours
                    audioService.setPlaylist(playlist);
                    // Resetting retryCount and turning auto-play off means handing over the
                    // playlist does not by itself start playback.
                    audioService.retryCount = 0;
                    audioService.setAutoPlay(false);
                }
                else if (playlist.isSamePlaylist(servicePlaylist)) {
                    // use the service's playlist
                    playlist = servicePlaylist;

                    audioService.retryCount = 0;
                    audioService.setAutoPlay(false);

                    // tell our adapter to use the service's playlist
                    PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(servicePlaylist);
                    }
                }

                // auto-play a track indicated by the caller
                if (autoPlayIndex >= 0) {
                    playTrack(autoPlayIndex);
                    autoPlayIndex = -1;
                    startPlaybackPending = false;
                }
                else if (startPlaybackPending) {
                    playTrack(0);
                    startPlaybackPending = false;
                }
            }

            // update other stuff
            updateShuffleIcon(getShuffleMode());
            updateRepeatIcon(getRepeatMode());
        }

        // called when the service disconnects
        @Override
        public final void onServiceDisconnected(ComponentName className) {
            // Only the flag is cleared; audioService keeps its last reference until onDestroy, so
            // checks that test audioService for null still see the old object.
            serviceBound = false;
        }
    };
    /**
     * -1 means no request. Set from the AutoPlayTrack extra on a fresh launch and consumed by
     * whichever of onServiceConnected or refreshAdapter first has both a playlist and a service.
     */
    private int autoPlayIndex = -1;
    /**
     * Asks for track 0 to be played once both playlist and service are ready; onCreate resets it
     * to false and onServiceConnected and refreshAdapter clear it after use.
     */
    private boolean startPlaybackPending;

    // AudioCacheService object
    private AudioCacheService cacheService;
    private boolean cacheBound;
    /**
     * On connect the shared audio_cache.dat is loaded and merged first, and only then is
     * Audio39376_cache.dat selected as this screen's cache file.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        // called when the connection with the service is established
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            ServiceBinder binder = (ServiceBinder)service;
            cacheService = (AudioCacheService) binder.service.get();
            cacheBound = true;
            cacheService.loadAndMerge("audio_cache.dat");
            cacheService.selectCacheFile("Audio39376_cache.dat");
        }

        // called when the service disconnects
        @Override
        public final void onServiceDisconnected(ComponentName className) {
            cacheBound = false;
            // pendingInfoLoader is dropped together with the cache connection flag.
            pendingInfoLoader = null;
        }
    };

    // position indicator controller
    private BlinkTimer blinkController = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            // The label is found lazily by setCurrentTime, so before the first time update there
            // is nothing to toggle and the tick does nothing.
            if (currentTimeView != null) {
                if (blinkOn) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                blinkOn = !blinkOn;
            }
        }
    });
    private boolean blinkOn = false;

    // progress updater
    private final Handler handler = new Handler();
    /**
     * Polls the service once a second while it plays: it copies the position into the seek bar and
     * the current-time label, using "0:00" when the service reports -1, and re-posts itself only
     * while isPlaying is true, so the chain ends when playback stops or onStop clears seekBar.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int progress = audioService.getCurrentPosition();
                    if (progress != -1) {
                        seekBar.setProgress(progress);
                        setCurrentTime(TimeFormatter.format(progress));
                    } else {
                        seekBar.setProgress(progress);
                        setCurrentTime("0:00");
                    }

                    if (audioService.isPlaying()) {
                        // refreshPlayerState posts the first run; each later run is posted from
                        // here through the seek bar's own queue.
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                }
            }
        }
    };

    /**
     * Set true in onRetainCustomNonConfigurationInstance and reset in onPause.
     */
    private boolean configChanging;

    // triggers the track info dialog once
    boolean showingTrackInfo;
    // track info data cached for onSaveInstanceState
    int trackInfoScrollY;
    /**
     * Filled by fillTrackInfo, saved and restored through instance state, and read by
     * onPrepareDialog; a null or empty value hides that section's heading, divider line and text
     * in the track info dialog.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;

    // get track info task
    TrackInfoTask pendingTask;

    // holds the last invalid track metadata url
    volatile String lastInvalidHtml;

    /**
     * Item whose track info is being fetched; it is set before showDialog(3) so onPrepareDialog
     * knows what to load, and it is saved as GettingTrackInfo so it survives recreation.
     */
    AudioItem pendingItem;
    /**
     * Inflated when dialog 2 is created; onPrepareDialog fills its fields and onSaveInstanceState
     * reads the scroll position of its scroll view.
     */
    private View trackInfoView;

    private TrackInfoTask pendingInfoLoader;

    // set ringtone
    private boolean ringtoneEnabled = false;
    /**
     * Fixed feature switches: together with ringtoneEnabled above they decide which context menu
     * entries are added and whether onContextItemSelected acts on them, and shareActionEnabled
     * pins the share item in the action bar.
     */
    private boolean notificationEnabled = false;
    private boolean alarmEnabled = false;
    private boolean shareItemEnabled = true;
    private boolean shareActionEnabled = true;

    /**
     * The operation code (1 ringtone, 2 notification, 3 alarm) and row index held across the
     * permission and write-settings dialogs; -1 means nothing is pending, and every exit path of
     * those flows sets both back to -1.
     */
    private int pendingRequest = -1;
    private int pendingPosition = -1;

    // toast singleton
    private Toast toast = null;

    /**
     * Passed to PlaybackLabels.getLabel to build the fallback share text when no title can be
     * found.
     */
    int selectedIndex = -1;

    // remember how the user wants to stream the current playlist
    private PlayerType streamType = PlayerType.STREAM;

    // lifecycle methods
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        // Base setup runs first; every view lookup below depends on the content view being in
        // place.
        super.onCreate(savedInstanceState);

        // create broadcast manager
        broadcastManager = LocalBroadcastManager.getInstance(this);

        // action bar
        setActivityTitle(R.string.Audio39376_activity_title);

        // inflate music controls
        ViewStub musicControlsStub = (ViewStub) findViewById(R.id.music_controls);
        // The stub is inflated by hand with the music_controls layout; when the stub is absent
        // from the layout the controls are simply not shown.
        if (musicControlsStub != null) {
            musicControlsStub.setLayoutResource(R.layout.music_controls);
            // With NO_ID the inflated root keeps the id from its own layout instead of taking one
            // from the stub.
            musicControlsStub.setInflatedId(ViewStub.NO_ID);
            View inflated = musicControlsStub.inflate();
            if (inflated == null) {
                musicControlsStub.setVisibility(View.GONE);
            }
        }

        // start playback button
        if (playButton == null) {
            // Buttons are looked up only when not yet cached; setPlayPauseVisible uses the same
            // lazy lookup.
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

        // next and previous buttons
        ImageButton button = (ImageButton) findViewById(R.id.prev);
        if (button != null) {
            button.setOnClickListener(this);
        }

        button = (ImageButton) findViewById(R.id.next);
        if (button != null) {
            button.setOnClickListener(this);
        }

        // indicators
        ImageButton indicator = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (indicator != null) {
            indicator.setOnClickListener(this);
        }

        indicator = (ImageButton) findViewById(R.id.indicator_repeat);
        if (indicator != null) {
            indicator.setOnClickListener(this);
        }

        // set up the RecyclerView
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // Fixed size tells the RecyclerView that adapter changes do not alter its own size, which
        // spares a full relayout on each notifyDataSetChanged.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // restore state variables
        boolean trackInfoPending;
        // trackInfoPending becomes true when the saved state shows an open track info dialog or an
        // unfinished fetch, and it then makes the load below pass a maximum age of 0 instead of
        // one day.
        if (savedInstanceState != null) {
            trackInfoPending = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = trackInfoPending;

            // These keys must match the ones written in onSaveInstanceState; a missing string key
            // restores as null and a missing boolean as false.
            lastInvalidHtml = savedInstanceState.getString("LastBad7Html");

            pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null) {
                trackInfoPending = true;
            }

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");
            // Restoring the saved title text puts it back on screen before the service reconnects
            // and refreshPlayerState overwrites it.
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            // These three values override the ones onCreate would otherwise compute, so a
            // recreated screen keeps the refresh item and progress state it had.
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            trackInfoPending = false;
        }

        // test if we need to start playing a track on startup
        Intent intent = getIntent();
        // Only a fresh launch reads AutoPlayTrack; after recreation the saved state governs and
        // the extra is not read again, so recreation does not queue the track a second time.
        if (intent != null && savedInstanceState == null) {
            autoPlayIndex = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        // Nothing in onCreate requests a start of track 0, so only an explicit AutoPlayTrack index
        // can trigger auto-play after connecting.
        startPlaybackPending = false;

        // While the manager is already loading or expanding no new request is sent; the result is
        // expected through PlaylistManagerReceiver once onStart registers it.
        if (!Audio39376_PlaylistManager.isLoadingOrExpanding(this)) {
            // is this playlist local or remote?
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio39376_track_types, R.array.Audio39376_track_files);

            // The expandable path only starts an asynchronous load; playlist stays null until
            // PLAYLIST_LOADED or PLAYLIST_EXPANDED arrives. The one-day age limit is 24 × 60 × 60
            // × 1000 = 86,400,000 ms.
            if (playlistExpandable) {
                // we can expand this playlist
                needRefresh = true;
                // reload a playlist older than one day unless track info is being shown
                loadPlaylist(!showingTrackInfo && !trackInfoPending ? 86400000L : 0L);
            }
            else {
                // can't expand this playlist, just load the hardcoded playlist
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                // The same path is given to the builder in requestPlaylistExpand, so both builders
                // describe the same playlist.
                builder.path = "Audio39376/playlist_341947_214224_39376";

                // addTracks reads the files, titles, descriptions and track types arrays and
                // returns the builder whose load mode and play modes are set next.
                Playlist.PlaylistBuilder trackBuilder = builder.addTracks(this, R.array.Audio39376_track_files, R.array.Audio39376_track_titles,
                        R.array.Audio39376_track_descriptions, R.array.Audio39376_track_types);
                trackBuilder.loadMode = Playlist.LoadMode.AUTOMATIC;
                // The new playlist starts in the shuffle and repeat modes last stored in
                // preferences.
                trackBuilder.shuffleMode = getShuffleMode();
                trackBuilder.repeatMode = getRepeatMode();
                trackBuilder.ownerClassName = getClass().getName();

                // audioService is still null during onCreate, so refreshAdapter only attaches the
                // list and restores the scroll position here; any auto-play waits for
                // onServiceConnected.
                playlist = trackBuilder.build();
                refreshAdapter();
            }
        } else {
            // already loading or expanding, we just need to show that we are working
            if (savedInstanceState == null) {
                // Only a fresh start recomputes these; after recreation the restored
                // PlaylistIsExpandable and NeedRefreshAction values are kept.
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio39376_track_types, R.array.Audio39376_track_files);
                needRefresh = playlistExpandable;
            }

            // The menu is not built yet at this point, so startRefreshing only sets
            // startProgressWhenReady and the progress view appears when onCreateOptionsMenu runs.
            if (Audio39376_PlaylistManager.isExpanding(this)) {
                startRefreshing();
            }
        }

        // set volume control to media playback stream
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // show ads
        AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        // set lastRotation
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        // getDefaultDisplay can be absent, in which case lastRotation keeps its -1 start value.
        if (display != null) {
            lastRotation = display.getRotation();
        }

        // -1 asks applyColors to derive the accent from the toolbar theme instead of using a given
        // colour.
        applyColors(-1);
    }

    private void applyColors(int accentColor) {
        // With -1 the accent comes from the toolbar_theme attribute's foreground colour, and if
        // that attribute does not resolve the field keeps its previous value; any other argument
        // is used as the colour directly.
        if (accentColor == -1) {
            int theme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            if (theme != 0) {
                this.accentColor = ThemeUtils.getForegroundColor(ThemeUtils.getThemedContext(this, theme));
            }
        } else {
            this.accentColor = accentColor;
        }
        // tintColor starts as the accent and, when a toolbar theme exists, becomes the theme's
        // secondary colour computed from the accent; the mode indicators use it for their inactive
        // look.
        this.tintColor = this.accentColor;
        int theme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        if (theme != 0) {
            this.tintColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, theme), this.accentColor);
        }
        // Play, pause, previous, next, the title and both time labels take the accent colour with
        // SRC_IN, which keeps each icon's shape and replaces its colour; only the shuffle and
        // repeat indicators take tintColor.
        ImageView button = (ImageView) findViewById(R.id.play);
        if (button != null) {
            button.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        }

        button = (ImageView) findViewById(R.id.pause);
        if (button != null) {
            button.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        }

        TextView view = (TextView) findViewById(R.id.track_title);
        if (view != null) {
            view.setTextColor(this.accentColor);
        }

        view = (TextView) findViewById(R.id.time_current);
        if (view != null) {
            view.setTextColor(this.accentColor);
        }

        button = (ImageView) findViewById(R.id.prev);
        if (button != null) {
            button.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        }

        button = (ImageView) findViewById(R.id.next);
        if (button != null) {
            button.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        }

        button = (ImageView) findViewById(R.id.indicator_shuffle);
        if (button != null) {
            button.setColorFilter(this.tintColor, PorterDuff.Mode.SRC_IN);
        }

        button = (ImageView) findViewById(R.id.indicator_repeat);
        if (button != null) {
            button.setColorFilter(this.tintColor, PorterDuff.Mode.SRC_IN);
        }

        view = (TextView) findViewById(R.id.time_total);
        if (view != null) {
            view.setTextColor(this.accentColor);
        }
    }

    @Override
    protected final void applyThemeColors(int controlsColor, int accentColor) {
        // A controlsColor of -1 leaves the control panel background untouched, while the accent is
        // always passed on to applyColors, where -1 again means derive it from the theme.
        if (controlsColor != -1) {
            this.controlsColor = controlsColor;
            LinearLayout controlsPanel = (LinearLayout) findViewById(R.id.music_controls);
            if (controlsPanel != null) {
                controlsPanel.setBackgroundColor(this.controlsColor);
            }
        }
        applyColors(accentColor);
    }

    private static String getEventPrefix() {
        // Lower-cases "Audio" and appends "_event", giving "audio_event".
        return ("Audio").toLowerCase() + "_event";
    }

    /**
     * Runs every time the screen becomes visible; each step is guarded so that a second onStart
     * without an intervening onStop neither binds nor registers twice.
     */
    @Override
    protected void onStart() {
        // base class handles menu
        super.onStart();

        // remember how the user wants to stream the current playlist
        streamType = PodcastPreferences.getPlayerType(this);

        // connect and configure service if not done yet
        if (!serviceBound && !bindRequested) {
            // Set before bindService so a second onStart before the connection arrives does not
            // issue another bind.
            bindRequested = true;

            // BIND_AUTO_CREATE creates the service if it is not running; the connection is
            // delivered later to playerConnection, after this method has returned.
            Intent playerIntent = new Intent("com.dalvitix.dev10.englishaudiobiblecev.audio.action.START", null, this, AudioService.class);
            playerIntent.putExtra("com.dalvitix.dev10.englishaudiobiblecev.extra.PLAYER_TYPE", 0);
            bindService(playerIntent, playerConnection, Context.BIND_AUTO_CREATE);
        }

        // create audio service receiver if not done yet
        if (audioServiceReceiver == null) {
            // The receivers are registered with LocalBroadcastManager, so only broadcasts sent
            // inside this app's process reach them; the action strings must match the ones the
            // senders use.
            IntentFilter filter = new IntentFilter("com.dalvitix.dev10.englishaudiobiblecev.broadcast.STATE_CHANGED");
            filter.addAction("com.dalvitix.dev10.englishaudiobiblecev.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.dalvitix.dev10.englishaudiobiblecev.broadcast.POSITION_CHANGED");
            filter.addAction("com.dalvitix.dev10.englishaudiobiblecev.broadcast.TRACK_CHANGED");
            filter.addAction("com.dalvitix.dev10.englishaudiobiblecev.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }

        // register ringtone service receiver if not done yet
        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.dalvitix.dev10.englishaudiobiblecev.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.dalvitix.dev10.englishaudiobiblecev.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }

        // register playlist manager receiver if not done yet
        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("com.dalvitix.dev10.englishaudiobiblecev.Audio39376.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.dalvitix.dev10.englishaudiobiblecev.Audio39376.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.dalvitix.dev10.englishaudiobiblecev.Audio39376.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.dalvitix.dev10.englishaudiobiblecev.Audio39376.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.dalvitix.dev10.englishaudiobiblecev.Audio39376.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }

        // Brings the controls up to date with what is known now; before the first connection this
        // shows the stopped, no_track state.
        refreshPlayerState();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Only expandable playlists react to a restart, and the banner refresh is tied to that
        // same condition.
        if (playlistExpandable) {
            AdManager.refresh();

            PlaylistStatus status = Audio39376_PlaylistManager.getStatus(this);

            // An EXPANDED status sends a new expand request and returns; SAVED reloads the file,
            // expanding it when older than a day; any other status leaves the playlist as it is.
            if (status == PlaylistStatus.EXPANDED) {
                requestPlaylistExpand();
                return;
            }
            if (status == PlaylistStatus.SAVED) {
                // load playlist, expand it if it is more than one day old
                loadPlaylist(86400000L);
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
        // The scroll position and playback cursor are saved on every pause so refreshAdapter can
        // scroll back to the same row later.
        super.onPause();

        // configChanging is reset here after onRetainCustomNonConfigurationInstance has set it
        // during a configuration change.
        saveListState();
        configChanging = false;
    }

    @Override
    public final void refreshAds() {
        super.refreshAds();
        // After the base refresh the banner is loaded again into the same container that onCreate
        // used.
        AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    protected void onStop() {
        super.onStop();

        // save playlist unless the playlist manager is saving or expanding
        if (playlistExpandable && !Audio39376_PlaylistManager.isSavingOrExpanding(this)) {
            // Skipped while the manager is saving or expanding, so the manager's own work on the
            // playlist file is not overlapped by another save request.
            savePlaylist();
        }

        // cancel playlist cache task
        if (cacheTask != null) {
            // cancel(true) also interrupts the worker thread; the task's loops additionally stop
            // at their next isCancelled check.
            cacheTask.cancel(true);
            cacheTask = null;
        }

        // disconnect from audio service
        if (serviceBound) {
            // Unbinding clears bindRequested as well, so the next onStart binds again.
            unbindService(playerConnection);
            serviceBound = false;
            bindRequested = false;
        }

        // unregister audio service receiver
        if (audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        // unregister ringtone receiver
        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        // unregister playlist manager receiver
        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // clear view references
        titleView = null;
        // titleView and seekBar are looked up again on demand by setTrackTitle and
        // refreshPlayerState; with seekBar null the progress poller stops re-posting itself.
        seekBar = null;

        // Collapses the refresh progress view and clears the deferred-start flag.
        stopRefreshing();
    }

    @Override
    protected void onDestroy() {
        // cancel a running track info task
        if (pendingTask != null) {
            // A running track info task is cancelled and pendingItem dropped, so a late result has
            // no item to refer to.
            pendingTask.cancel(true);
            pendingTask = null;
        }

        pendingItem = null;

        // The service reference is dropped and the blink timer stopped before the base teardown
        // runs.
        audioService = null;
        blinkController.stop();
        super.onDestroy();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that a configuration change is under way; the base class's return value is passed
        // back unchanged.
        configChanging = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // save the pendingItem so we can complete the track info task
        if (pendingItem != null) {
            // Written only when a fetch is pending; onCreate reads an absent key as null and then
            // does not treat a fetch as pending.
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }

        // save the last invalid 7.html
        outState.putString("LastBad7Html", lastInvalidHtml);

        // save the showingTrackInfo bool
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        // The scroll position is captured only while the dialog is showing and its view exists;
        // otherwise no key is written and onCreate restores 0.
        if (showingTrackInfo && trackInfoView != null) {
            View sv = trackInfoView.findViewById(R.id.scrollview);
            if (sv != null) {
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
        outState.putBoolean("NeedRefreshAction", needRefresh);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        // All restoring is done in onCreate; this override only calls the base.
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Sends the manager the playlist identity and the resource arrays to expand from, then shows
     * refresh progress; completion arrives as PLAYLIST_EXPANDED, which stops it, and an
     * ERROR_EXPANDING status also stops it.
     */
    private void requestPlaylistExpand() {
        // tell the Audio39376_PlaylistManager to expand the playlist
        Intent expandIntent = new Intent("com.dalvitix.dev10.englishaudiobiblecev.Audio39376.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio39376_PlaylistManager.class);

        // Built without tracks, this playlist carries only the path, load mode, modes and owner,
        // and is stored as the manager's last playlist before the service is started.
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.path = "Audio39376/playlist_341947_214224_39376";
        builder.loadMode = Playlist.LoadMode.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.ownerClassName = getClass().getName();
        Playlist initialPlaylist = builder.build();
        Audio39376_PlaylistManager.setLastPlaylist(initialPlaylist);
        // The four resource array ids and the JSON file name let the manager read the same arrays
        // onCreate uses and store the result under Audio39376_playlist.json.
        expandIntent.putExtra("com.dalvitix.dev10.englishaudiobiblecev.PlaylistManager.extra.FILES_RES_ID", R.array.Audio39376_track_files);
        expandIntent.putExtra("com.dalvitix.dev10.englishaudiobiblecev.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio39376_track_titles);
        expandIntent.putExtra("com.dalvitix.dev10.englishaudiobiblecev.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio39376_track_descriptions);
        expandIntent.putExtra("com.dalvitix.dev10.englishaudiobiblecev.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio39376_track_types);
        expandIntent.putExtra("com.dalvitix.dev10.englishaudiobiblecev.PlaylistManager.extra.FILENAME", "Audio39376_playlist.json");
        expandIntent.putExtra("com.dalvitix.dev10.englishaudiobiblecev.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        // The application context is used for the intent, so it does not hold on to this activity.
        startService(expandIntent);

        startRefreshing();
    }

    private void refreshAdapter() {
        // Creates the adapter on first use and otherwise swaps its playlist, restores the scroll
        // position saved by saveListState, and then consumes a pending auto-play request when a
        // playlist and a service are both present.
        if (recyclerView == null) {
            return;
        }

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        if (adapter == null) {
            adapter = new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio39376);
            recyclerView.setAdapter(adapter);
        } else {
            adapter.setPlaylist(playlist);
        }

        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            // getPreferences opens a file private to this activity class; listIndex defaults to 0,
            // the top of the list.
            int listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }

        if (playlist != null && audioService != null) {
            // auto-play a track indicated by the caller
            boolean play = false;
            if (autoPlayIndex >= 0) {
                Playlist servicePlaylist = audioService.getPlaylist();
                boolean samePlaylist = playlist.isSamePlaylist(servicePlaylist);
                // && binds tighter than ||, so playback starts when the service is stopped, or
                // paused on another playlist. Example: service paused on this same playlist gives
                // play false, so a paused track is not restarted; service stopped gives play true.
                if (audioService.isStopped() || audioService.isPaused() && !samePlaylist) {
                    play = true;
                }
                if (play) {
                    playTrack(autoPlayIndex);
                }
                // The request is consumed whether or not a track was started.
                autoPlayIndex = -1;
            }
            else {
                // With no request pending the method returns here and startPlaybackPending stays
                // false.
                if (!startPlaybackPending) {
                    return;
                }
                Playlist servicePlaylist = audioService.getPlaylist();
                boolean samePlaylist = playlist.isSamePlaylist(servicePlaylist);
                if (audioService.isStopped() || audioService.isPaused() && !samePlaylist) {
                    play = true;
                }
                if (play) {
                    playTrack(0);
                }
            }
            startPlaybackPending = false;
        }
    }

    @Override
    public final void onItemClick(int index) {
        // Negative indexes, such as RecyclerView.NO_POSITION (-1), are ignored.
        if (index < 0) {
            return;
        }

        // Playing a row always hands this screen's playlist to the service, even when the service
        // was playing another one.
        playTrack(index);

        getEventPrefix();
        getString(R.string.Audio39376_activity_title);

        // Every row tap logs the same Audio / Play / Audio39376 event.
        Analytics.logEvent("Audio", "Play", "Audio39376");
    }

    private void playTrack(int index) {
        // tell the playlist to start this track
        if (playlist != null) {
            // The local playlist's cursor is moved first, so the list handed to the service
            // already points at the chosen track.
            playlist.setCurrentIndex(index);
        }

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = null;
        if (adapter != null) {
            // When the adapter has no item for this index, or the service is not connected, the
            // method stops after moving the cursor.
            item = (AudioItem) adapter.getItem(index);
        }

        if (item != null && audioService != null) {
            // set playlist
            audioService.setPlaylist(playlist);

            // retryCount is reset and auto-play turned off before the play action is sent.
            audioService.retryCount = 0;
            audioService.setAutoPlay(false);

            // start the service
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.dalvitix.dev10.englishaudiobiblecev.extra.TRACK_INDEX", index);
            startService(intent);
            // Clearing titleView makes refreshPlayerState take the title from the service, since
            // its title check treats a null view as having no title.
            titleView = null;

            // Without a binding the same intent is used to bind and the method returns;
            // onServiceConnected then refreshes the controls instead.
            if (!serviceBound) {
                bindRequested = true;
                bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
                return;
            }
            // also refresh the state right away
            refreshPlayerState();
        }
    }

    // current playlist and shuffle/repeat mode states
    private SharedPreferences getPrefs() {
        // A named preferences file rather than getPreferences, so the stored shuffle and repeat
        // modes live under a fixed name and not under this class.
        return this.getSharedPreferences("com.dalvitix.dev10.englishaudiobiblecev.AudioActivity", Context.MODE_PRIVATE);
    }

    private void setRepeatMode(Playlist.RepeatMode newMode, String commentary) {
        // The mode goes to the service, the local playlist and the REPEAT_MODE preference;
        // getRepeatMode reads the preference first, so the stored value is what later reads
        // return.
        if (audioService != null) {
            audioService.setRepeatMode(newMode);
        }
        if (playlist != null) {
            playlist.repeatMode = newMode;
        }

        updateRepeatIcon(newMode);

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", newMode.name());
                // commit writes to disk before returning, so an immediate getRepeatMode call
                // already sees the new mode.
                editor.commit();
            }
        }

        // A null or empty commentary shows no toast; the menu passes null, while the indicator
        // taps pass the text to show.
        if (commentary != null && commentary.length() > 0) {
            showToast(commentary);
        }
    }

    private void setShuffleMode(Playlist.ShuffleMode newMode, String commentary) {
        // Switching to SEQUENTIAL only changes the mode on both lists; no list is reordered here.
        if (playlist != null) {
            playlist.shuffleMode = newMode;
            if (newMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        Playlist serviceList = audioService != null ? audioService.getPlaylist() : null;
        if (serviceList != null) {
            // set the service playlist's shuffle mode to the user's new choice
            serviceList.shuffleMode = newMode;
            if (newMode == Playlist.ShuffleMode.SHUFFLE) {
                // if the player uses a different playlist than the activity, shuffle it
                boolean shufflePlaylist = true; // assume they are different
                if (playlist != null && serviceList.isSamePlaylist(playlist)) {
                    shufflePlaylist = false; // they are the same
                }

                if (shufflePlaylist) {
                    serviceList.shuffle();
                }
            }
        }

        // The indicator and the PLAYLIST_MODE preference are updated whether or not a playlist or
        // service exists.
        updateShuffleIcon(newMode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", newMode.name());
                editor.commit();
            }
        }

        if (commentary != null && commentary.length() > 0) {
            showToast(commentary);
        }
    }

    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode result = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            // The stored name defaults to OFF, and valueOf throws IllegalArgumentException for a
            // name that is not a RepeatMode constant.
            String savedMode = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            result = Playlist.RepeatMode.valueOf(savedMode);
        }

        // Fallback order when no preference value exists: the local playlist's mode, then the
        // service's, then OFF.
        if (result == null) {
            if (playlist != null) {
                result = playlist.repeatMode;
            } else {
                if (audioService != null) {
                    result = audioService.getRepeatMode();
                } else {
                    // use the default because we got nothing else
                    result = Playlist.RepeatMode.OFF;
                }
            }
        }

        return result;
    }

    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode result = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            // Same rule as getRepeatMode: default SEQUENTIAL, valueOf throws for an unknown name,
            // then playlist, service and SEQUENTIAL as fallbacks.
            String savedMode = prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
            result = Playlist.ShuffleMode.valueOf(savedMode);
        }

        if (result == null) {
            if (playlist != null) {
                result = playlist.shuffleMode;
            } else {
                if (audioService != null) {
                    result = audioService.getShuffleMode();
                } else {
                    // use the default because we got nothing else
                    result = Playlist.ShuffleMode.SEQUENTIAL;
                }
            }
        }

        return result;
    }

    // save list position
    private void saveListState() {
        // Saves three values into the activity's own preferences: the first fully visible row, the
        // playlist's player state and its current index.
        if (layoutManager == null) {
            return;
        }

        // Returns -1 when no row is completely visible, as with an empty list or a row taller than
        // the screen; that is stored as 0.
        int index = layoutManager.findFirstCompletelyVisibleItemPosition();
        if (index == -1) {
            index = 0;
        }

        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putInt("listIndex", index);

                // Player state and current track are written only when a playlist exists;
                // refreshAdapter reads back only listIndex.
                if (playlist != null) {
                    editor.putString("playerState", playlist.playerState.name());
                    editor.putInt("currentTrack", playlist.getCurrentIndex());
                }

                editor.commit();
            }
        }
    }

    // menu options, context menus and actions
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        // When sharing is enabled the share item is pinned to the action bar with a share icon;
        // otherwise it is removed from the menu.
        if (shareActionEnabled) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // The refresh item exists only for expandable playlists; keeping a reference lets
        // startRefreshing and stopRefreshing expand and collapse its action view, and a start
        // requested earlier is carried out now.
        if (needRefresh) {
            refreshItem = menu.findItem(R.id.refresh);

            if (startProgressWhenReady) {
                startRefreshing();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        // The base class receives the inflater and menu and decides the return value.
        return super.createOptionsMenu(inflater, menu);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Checks the current mode entries every time the menu is shown, using the stored
        // preferences. Example: a stored ONE_TRACK checks repeat_mode_single; any shuffle mode
        // other than SEQUENTIAL checks shuffle_mode_on.
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null) {
            SubMenu shuffleMenu = shuffleItem.getSubMenu();
            if (shuffleMenu != null) {
                int id = R.id.shuffle_mode_off;
                Playlist.ShuffleMode current = getShuffleMode();
                if (current == Playlist.ShuffleMode.SEQUENTIAL) {
                    id = R.id.shuffle_mode_off;
                } else {
                    id = R.id.shuffle_mode_on;
                }

                MenuItem selectedItem = shuffleMenu.findItem(id);
                if (selectedItem != null) {
                    selectedItem.setChecked(true);
                }
            }
        }

        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            SubMenu repeatMenu = repeatItem.getSubMenu();
            if (repeatMenu != null) {
                int id = R.id.repeat_mode_off;
                Playlist.RepeatMode current = getRepeatMode();
                // Only ONE_TRACK and ALL_TRACKS change the id; every other mode leaves
                // repeat_mode_off checked.
                switch (current) {
                    case ONE_TRACK:
                        id = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        id = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }

                MenuItem selectedItem = repeatMenu.findItem(id);
                if (selectedItem != null) {
                    selectedItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        boolean selectedItem = false;
        // Each handled entry sets selectedItem so the base class is not asked; entries not listed
        // here fall through to the base.
        switch (item.getItemId()) {
            case R.id.repeat_mode_off:
                // The repeat entries act only when a playlist exists; without one they are left to
                // the base class.
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    selectedItem = true;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    selectedItem = true;
                }
                break;

            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    selectedItem = true;
                }
                break;

            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;

            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;

            case R.id.goto_current_track:
                // isPlayingThisPlaylist being true guarantees audioService is non-null; a current
                // index of -1 in the service's list shows the no_current_track toast instead.
                if (isPlayingThisPlaylist() && audioService.getPlaylist().getCurrentIndex() != -1) {
                    layoutManager.scrollToPosition(audioService.getPlaylist().getCurrentIndex());
                } else {
                    Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                }
                selectedItem = true;
                break;

            // The list position is saved before expanding so refreshAdapter can scroll back to the
            // same row after the new playlist arrives; two refresh events are logged, one labelled
            // and one without a label.
            case R.id.refresh:
            {
                // save list state
                saveListState();

                // expand playlist
                requestPlaylistExpand();

                getEventPrefix();
                getString(R.string.Audio39376_activity_title);

                Analytics.logEvent("Audio", "Refresh", "Audio39376");
                Analytics.logEvent("Audio", "Refresh", null);

                selectedItem = true;
            }
            break;

            // Share text is chosen in order: the service's now-playing text, unless it is the
            // no_track placeholder, plus the current item's shareable uri; else the local
            // playlist's current item; else the label for selectedIndex.
            case R.id.share: {
                // get current track title, will be empty if not playing
                String nowPlayingText = "";

                // Example: now-playing text T with a shareable uri U gives the listening_to string
                // filled with T, then a space, then U; with no usable text only U is shared.
                if (audioService != null && audioService.hasTrack()) {
                    String nowPlaying = audioService.getNowPlayingText();
                    if (nowPlaying != null && nowPlaying.length() > 0) {
                        if (!nowPlaying.equals(getString(R.string.no_track))) {
                            nowPlayingText = getString(R.string.listening_to, nowPlaying);
                        }
                    }

                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.hasShareableUri()) {
                        if (nowPlayingText.length() > 0) {
                            nowPlayingText += " ";
                        }
                        nowPlayingText += currentItem.uri;
                    }
                }
                else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    // Used when the service has no track; getNowPlayingText builds the text from
                    // the local playlist's current item.
                    nowPlayingText = getNowPlayingText(playlist.getCurrentItem());
                }

                // Applies when neither the service nor the local playlist produced any text.
                if (nowPlayingText.length() == 0) {
                    nowPlayingText = getString(R.string.listening_to, PlaybackLabels.getLabel(this, selectedIndex));
                }

                // start a share intent
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                // A plain-text ACTION_SEND intent is started directly, without a chooser.
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
                startActivity(shareIntent);

                selectedItem = true;
            }
            break;

            case R.id.stop:
                if (audioService != null) {
                    // The stop request goes through startService with the service's own stop
                    // action; without a service nothing happens, yet the item still counts as
                    // handled.
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                selectedItem = true;
                break;
        }

        // Reports handled when a case above marked the item, otherwise defers to the base class.
        return selectedItem || super.onOptionsItemSelected(item);
    }

    private boolean isPlayingThisPlaylist() {
        // True only when a service is connected, a local playlist exists and isSamePlaylist
        // matches it against the service's playlist; callers rely on true meaning audioService is
        // non-null.
        boolean serviceAvailable = audioService != null;
        boolean thisPlaylistIsInUse = false;
        Playlist audioPlaylist = audioService != null ? audioService.getPlaylist() : null;

        if (serviceAvailable && playlist != null) {
            thisPlaylistIsInUse = playlist.isSamePlaylist(audioPlaylist);
        }

        return thisPlaylistIsInUse;
    }

    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int index) {
        // The group id carries the action and the item id carries the row index, which
        // onContextItemSelected decodes; invalid indexes get no menu at all.
        if (playlist != null && playlist.isValidIndex(index)) {
            AudioItem item = playlist.getItem(index);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                // Group 6, track info, is offered only when the row has an item.
                menu.add(6, index, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // Ringtone is offered only on devices where hasTelephony is true; notification, alarm
            // and share depend only on their switches.
            if (ringtoneEnabled) {
                // show this menu option only if this is a phone with telephony
                if (hasTelephony()) {
                    menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
                }
            }
            if (notificationEnabled) {
                menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled) {
                menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareItemEnabled) {
                menu.add(4, index, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // Handle item selection
        boolean result = false;

        // The row index comes back as the item id; an id of -1 is not handled here and goes
        // straight to the base class.
        int index = item.getItemId();
        if (index != -1) {
            // Groups 1 to 4 and 6 are the entries added in onCreateItemContextMenu; groups 11 to
            // 19 act on playback and cache state for the row.
            switch (item.getGroupId()) {
                case 1:
                    // menu context_ringtone
                    if (ringtoneEnabled) {
                        // Write-settings access is checked before storage permission. Example: on
                        // API 23 or later without it, choosing ringtone on row 4 runs
                        // requestWriteSettings(1, 4), then onActivityResult calls
                        // requestStoragePermission(1, 4), which ends in setAsSound(4,
                        // TYPE_RINGTONE).
                        if (canWriteSettings()) {
                            requestStoragePermission(1, index); // set ringtone
                        } else {
                            requestWriteSettings(1, index); // set ringtone
                        }
                    }
                    break;

                case 2:
                    // menu context_notification_sound
                    if (notificationEnabled) {
                        if (canWriteSettings()) {
                            requestStoragePermission(2, index); // set notification sound
                        } else {
                            requestWriteSettings(2, index); // set notification sound
                        }
                    }
                    break;

                case 3:
                    // menu context_alarm_sound
                    if (alarmEnabled) {
                        if (canWriteSettings()) {
                            requestStoragePermission(3, index); // set alarm sound
                        } else {
                            requestWriteSettings(3, index); // set alarm sound
                        }
                    }
                    break;

                case 4:
                    // menu context_share
                    if (shareItemEnabled) {
                        // Per-row sharing uses getNowPlayingText for the chosen row, with the same
                        // selectedIndex label fallback as the share menu item; failures show an
                        // error toast and no intent is started.
                        Intent shareIntent = null;

                        if (playlist != null) {
                            AudioItem selectedItem = playlist.getItem(index);
                            if (selectedItem != null) {
                                String nowPlayingText = getNowPlayingText(selectedItem);
                                if (nowPlayingText.length() == 0) {
                                    nowPlayingText = getString(R.string.listening_to, PlaybackLabels.getLabel(this, selectedIndex));
                                }

                                // start a share intent
                                shareIntent = new Intent(Intent.ACTION_SEND);
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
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

                // Group 6 only records the item and opens the progress dialog; onPrepareDialog for
                // id 3 then starts the right loader for it.
                case 6:
                    if (playlist != null) {
                        AudioItem item1 = playlist.getItem(index);
                        if (item1 != null) {
                            item1.type.isLiveStream();
                            // pendingItem is set before showDialog(3) because onPrepareDialog
                            // reads it to decide what to fetch.
                            pendingItem = item1; // so it can be used in onPrepareDialog

                            // show a progress dialog and get the track info in the background
                            showDialog(3);
                        }
                    }
                    break;

                // Stops playback only when the row is the current track of the playlist the
                // service is playing; any other row is ignored.
                case 17:
                    // stops the service if the same playlist is playing
                    if (audioService != null && playlist != null) {
                        Playlist audioPlaylist = audioService.getPlaylist();
                        if (playlist.isSamePlaylist(audioPlaylist) && playlist.isCurrentIndex(index)) {
                            audioService.retryCount = 0;
                            audioService.setAutoPlay(false);
                            startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                        }
                    }
                    break;

                // Pause follows the same rule as stop: only the service's current track of this
                // playlist is affected.
                case 16:
                    // pauses the service if the same playlist is playing
                    if (audioService != null && playlist != null) {
                        Playlist audioPlaylist = audioService.getPlaylist();
                        if (playlist.isSamePlaylist(audioPlaylist) && playlist.isCurrentIndex(index)) {
                            audioService.retryCount = 0;
                            audioService.setAutoPlay(false);
                            startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                        }
                    }
                    break;

                // Groups 15 and 14 behave the same: both play the row through playTrack and log a
                // play event.
                case 15:
                {
                    playTrack(index);

                    getEventPrefix();
                    getString(R.string.Audio39376_activity_title);

                    Analytics.logEvent("Audio", "Play", "Audio39376");
                }
                break;

                case 14:
                {
                    playTrack(index);

                    getEventPrefix();
                    getString(R.string.Audio39376_activity_title);

                    Analytics.logEvent("Audio", "Play", "Audio39376");
                }
                break;

                // Cancelling a download needs a cache service reference; without one nothing is
                // sent.
                case 13:
                {
                    // cancel download
                    if (playlist != null && cacheService != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null) {
                            String fromUri = audioItem.uri;
                            cacheService.cancelDownload(fromUri);
                        }
                    }
                }
                break;

                // Queues a background download for a downloadable, non-live row; without a cache
                // service reference a DOWNLOAD intent with AUTOPLAY false starts AudioCacheService
                // instead.
                case 12:
                    // queue the track to background download
                    if (playlist != null) {
                        AudioItem item1 = playlist.getItem(index);
                        // Rows that are not downloadable, and live streams, are skipped silently.
                        if (item1 != null && item1.isDownloadable()) {
                            boolean isLive = item1.type.isLiveStream();
                            if (!isLive) {
                                if (cacheService != null) {
                                    cacheService.downloadFile(item1.uri);
                                } else {
                                    // start a new cache service with no auto-play
                                    Intent downloadIntent = new Intent("com.dalvitix.dev10.englishaudiobiblecev.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                    downloadIntent.putExtra("com.dalvitix.dev10.englishaudiobiblecev.extra.FROM_URI", item1.uri);
                                    downloadIntent.putExtra("com.dalvitix.dev10.englishaudiobiblecev.extra.AUTOPLAY", false);
                                    startService(downloadIntent);
                                }
                            }
                        }
                    }
                    break;

                // Downloads the row and plays it when done: a play intent for AudioService is
                // wrapped in a PendingIntent and handed to the cache service, directly or through
                // a DOWNLOAD intent with AUTOPLAY true.
                case 11:
                    // download the track and play it
                    if (playlist != null) {
                        AudioItem item1 = playlist.getItem(index);
                        if (item1 != null && item1.isDownloadable()) {
                            boolean isLive = item1.type.isLiveStream();
                            if (!isLive) {
                                // Each PendingIntent gets its own request code from
                                // IdGenerator.next, because PendingIntents that differ only in
                                // extras would otherwise match an existing one and, with flags 0,
                                // reuse its old extras.
                                int requestCode = IdGenerator.next();

                                Playlist altPlaylist = playlist;
                                String title = item1.title;

                                // create the playback intent
                                Intent playIntent = new Intent("com.dalvitix.dev10.englishaudiobiblecev.audio.action.PLAY", null, this, AudioService.class);
                                // The play intent carries the track index, player type 0, the
                                // playlist id, the manager's action prefix and, when present, the
                                // title.
                                playIntent.putExtra("com.dalvitix.dev10.englishaudiobiblecev.extra.TRACK_INDEX", index);
                                playIntent.putExtra("com.dalvitix.dev10.englishaudiobiblecev.extra.PLAYER_TYPE", 0);

                                if (altPlaylist != null) {
                                    playIntent.putExtra("com.dalvitix.dev10.englishaudiobiblecev.extra.PLAYLIST_ID", altPlaylist.id);
                                }
                                playIntent.putExtra("com.dalvitix.dev10.englishaudiobiblecev.extra.PLAYLIST_MANAGER_PREFIX", Audio39376_PlaylistManager.getActionPrefix());

                                if (title != null && !title.isEmpty()) {
                                    playIntent.putExtra("com.dalvitix.dev10.englishaudiobiblecev.extra.TITLE", title);
                                }

                                // create a load intent
                                Intent playlistLoadIntent = Audio39376_PlaylistManager.createLoadIntent(this, "Audio39376_playlist.json");

                                // create a pending intent
                                PendingIntent loadPendingIntent = PendingIntent.getService(this, IdGenerator.next(), playlistLoadIntent, 0);

                                // add the load intent to the play intent
                                playIntent.putExtra("com.dalvitix.dev10.englishaudiobiblecev.extra.PLAYLIST_LOAD_INTENT", loadPendingIntent);

                                // create the pending intent
                                PendingIntent playPendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                                // Only with a pending intent is the download started and the play
                                // event logged; otherwise the unable_to_start_audio_service toast
                                // is shown.
                                if (playPendingIntent != null) {
                                    if (cacheService != null) {
                                        cacheService.downloadFile(item1.uri, false, true, playPendingIntent);
                                    }
                                    else {
                                        Intent download = new Intent("com.dalvitix.dev10.englishaudiobiblecev.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                        download.putExtra("com.dalvitix.dev10.englishaudiobiblecev.extra.FROM_URI", item1.uri);
                                        download.putExtra("com.dalvitix.dev10.englishaudiobiblecev.extra.AUTOPLAY", true);
                                        download.putExtra("com.dalvitix.dev10.englishaudiobiblecev.extra.AUTOPLAY_INTENT", playPendingIntent);
                                        startService(download);
                                    }

                                    getEventPrefix();
                                    getString(R.string.Audio39376_activity_title);

                                    Analytics.logEvent("Audio", "Play", "Audio39376");

                                } else {
                                    Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                                }
                            }
                        }
                    }
                    break;

                // Rewinds a row: for the current track of the playlist the service is playing it
                // seeks to 0 and also resets the cached progress; for any other row only the
                // cached progress is reset, which needs a cache service.
                case 18:
                {
                    if (audioService != null && playlist != null) {
                        boolean notifyAdapter = false;
                        Playlist audioPlaylist = audioService.getPlaylist();
                        // retryCount and auto-play are reset before seeking, as in the other
                        // playback actions.
                        if (playlist.isSamePlaylist(audioPlaylist) && playlist.isCurrentIndex(index)) {
                            audioService.retryCount = 0;
                            audioService.setAutoPlay(false);

                            // rewind the current track
                            audioService.seekTo(0);

                            if (cacheService != null) {
                                cacheService.setProgress(playlist.getUri(index), 0);
                            }

                            notifyAdapter = true;
                        }
                        else if (cacheService != null) {
                            cacheService.setProgress(playlist.getUri(index), 0);
                            notifyAdapter = true;
                        }

                        if (notifyAdapter) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                }
                break;

                // Deletes the row's cached file through the cache service, or by starting
                // AudioCacheService with a DELETE intent when there is no reference.
                case 19:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null) {
                            String fromUri = audioItem.uri;
                            if (cacheService != null) {
                                cacheService.deleteFile(fromUri);
                            } else {
                                Intent deleteIntent = new Intent("com.dalvitix.dev10.englishaudiobiblecev.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                deleteIntent.putExtra("com.dalvitix.dev10.englishaudiobiblecev.extra.FROM_URI", fromUri);
                                startService(deleteIntent);
                            }
                        }
                    }
                    break;

                // Unknown groups return the base class's answer immediately and skip the result =
                // true below.
                default:
                    return super.onContextItemSelected(item);

            }
            // Any matched group counts as handled, even when its guard made it do nothing.
            result = true;
        }

        return result || super.onContextItemSelected(item);
    }

    // permission access and parameters
    private void requestStoragePermission(int opCode, final int index) {
        // The operation code and row are stored first so the permission callback and the dialog
        // handlers can find them.
        pendingRequest = opCode;
        pendingPosition = index;

        // Three outcomes: permission already granted performs the operation now; a needed
        // rationale shows a confirmation dialog first; otherwise the system request is shown at
        // once with the operation code as request code.
        int permissionCheck = ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE");
        if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
            // this permission is required to write the ringtone file
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                // Only OK in this dialog leads to the system request; Cancel, any other button and
                // dismissing the dialog all clear the pending operation.
                showConfirmDialog(
                        getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // show permission request dialog now
                                        ActivityCompat.requestPermissions(Audio39376.this, new String[] {"android.permission.WRITE_EXTERNAL_STORAGE"}, pendingRequest);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                        pendingRequest = -1;
                                        pendingPosition = -1;
                                        break;
                                    default:
                                        pendingRequest = -1;
                                        pendingPosition = -1;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                pendingRequest = -1;
                                pendingPosition = -1;
                            }
                        });
                return;
            }
            // The request code equals the operation code 1, 2 or 3, which
            // onRequestPermissionsResult switches on.
            ActivityCompat.requestPermissions(this, new String[] {"android.permission.WRITE_EXTERNAL_STORAGE"}, opCode);
            return;
        }

        // permission is granted already
        switch (opCode) {
            // Codes 1, 2 and 3 map to the ringtone, notification and alarm types; any other code
            // does nothing before the reset below.
            case 1:
                // menu context_ringtone
                setAsSound(index, RingtoneManager.TYPE_RINGTONE);
                break;

            case 2:
                // menu context_notification_sound
                setAsSound(index, RingtoneManager.TYPE_NOTIFICATION);
                break;

            case 3:
                // menu context_alarm_sound
                setAsSound(index, RingtoneManager.TYPE_ALARM);
                break;

            default:
                break;
        }

        // and reset data
        pendingRequest = -1;
        // Cleared after the operation was performed directly, so nothing stays pending.
        pendingPosition = -1;
    }

    private void showConfirmDialog(String message, DialogInterface.OnClickListener buttonHandler, DialogInterface.OnCancelListener cancelHandler) {
        // One handler serves both buttons and tells them apart by the which argument; dismissing
        // by back or touching outside calls the cancel handler instead.
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, buttonHandler)
                .setNegativeButton(android.R.string.cancel, buttonHandler)
                .setOnCancelListener(cancelHandler)
                .create()
                .show();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Codes 1 to 3 finish the stored operation when the first result is a grant; a cancelled
        // request gives empty arrays, which the length checks allow for.
        switch (requestCode) {
            case 1:
                // menu context_ringtone
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingPosition, RingtoneManager.TYPE_RINGTONE);
                }
                break;

            case 2:
                // menu context_notification_sound
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingPosition, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;

            case 3:
                // menu context_alarm_sound
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingPosition, RingtoneManager.TYPE_ALARM);
                }
                break;

            // Any other request code belongs to the base class.
            default:
                // let the super handle this one
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        // The pending operation is cleared whatever the outcome.
        pendingRequest = -1;
        pendingPosition = -1;
    }

    private void requestWriteSettings(int opCode, final int index) {
        // Stores the operation like requestStoragePermission does, then asks for confirmation
        // before opening the system settings page.
        pendingRequest = opCode;
        pendingPosition = index;

        showConfirmDialog(
                getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // open the write settings screen
                                Intent settingsIntent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                // The package: URI opens the write-settings page for this app, and
                                // request code 50 is what onActivityResult looks for.
                                settingsIntent.setData(Uri.parse("package:com.dalvitix.dev10.englishaudiobiblecev"));
                                startActivityForResult(settingsIntent, 50);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingRequest = -1;
                                pendingPosition = -1;
                                break;
                            default:
                                pendingRequest = -1;
                                pendingPosition = -1;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        pendingRequest = -1;
                        pendingPosition = -1;
                    }
                });
    }

    private boolean canWriteSettings() {
        // Below API 23 WRITE_SETTINGS is granted at install time, so no runtime check is needed.
        if (Build.VERSION.SDK_INT < 23) {
            return true;
        } else {
            return Settings.System.canWrite(this);
        }
    }

    void showTrackInfo(final AudioItem item, final StreamMetadata metadata) {
        // The task and item are cleared before posting, so a cancel on the progress dialog after
        // this point finds no task.
        pendingTask = null;
        pendingItem = null;

        // show the track info
        if (handler != null) {
            // Posting to the handler created with the activity runs the dialog calls on the main
            // thread, whichever thread calls this method.
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    // remove the progress dialog
                    removeDialog(3);

                    // Dialog 3, the progress dialog, is removed before the fields are filled and
                    // dialog 2 is shown.
                    fillTrackInfo(item, metadata);
                    // New info starts at the top, so the saved scroll position is reset.
                    trackInfoScrollY = 0;

                    showingTrackInfo = true;
                    showDialog(2);

                    // When isTrackInfoStale is true the Valid 7.html label is logged and the
                    // method returns; otherwise the Invalid 7.html label is logged.
                    if (isTrackInfoStale(item.uri)) {
                        Analytics.logEvent("Audio", "Show Track Info", "Valid 7.html");
                        return;
                    }
                    Analytics.logEvent("Audio", "Show Track Info", "Invalid 7.html");
                }
            });
        }
    }

    // copies the item and stream metadata into the track info fields
    private void fillTrackInfo(AudioItem item, StreamMetadata metadata) {
        // Metadata is used only when it is non-null and not the same object as
        // StreamMetadata.empty(); the comparison is by reference.
        if (metadata != null && metadata != StreamMetadata.empty()) {
            String lineSeparator = System.getProperty("line.separator");

            // Example: item title T with song title S gives T, two line separators, then S; an
            // empty song title leaves just T.
            if (metadata.getSongTitle().length() > 0) {
                trackInfoTitle = item.title + lineSeparator + lineSeparator + metadata.getSongTitle();
            } else {
                trackInfoTitle = item.title;
            }

            // Five lines joined by the system line separator: online or offline status, current
            // and unique listeners, peak listeners, max listeners and bitrate.
            trackInfoShoutcast = new StringBuilder()
                    .append(getString(metadata.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline))
                    .append(lineSeparator)
                    .append(getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners))
                    .append(lineSeparator)
                    .append(getString(R.string.metadata_peak_listeners, metadata.peakListeners))
                    .append(lineSeparator)
                    .append(getString(R.string.metadata_max_listeners, metadata.maxListeners))
                    .append(lineSeparator)
                    .append(getString(R.string.metadata_bitrate, metadata.bitrate))
                    .toString();
        } else {
            // Without metadata the shoutcast section text is empty, so onPrepareDialog hides it.
            trackInfoTitle = item.title;
            trackInfoShoutcast = "";
        }

        // Artist, album and year are always blank here, so the dialog hides those sections; only
        // the title, stream details and description can show.
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    private boolean isTrackInfoStale(String url) {
        // false when the url is missing or its metadata was already found invalid
        return url != null && !url.equals(lastInvalidHtml);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        // Managed dialogs are created once per id and reused; onPrepareDialog refills them each
        // time they are shown.
        Dialog dialog;

        switch (id) {
            case 2: {
                // The view is inflated with no parent because the dialog builder attaches it, and
                // it is kept in trackInfoView for onPrepareDialog and onSaveInstanceState.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

                dialog = new android.support.v7.app.AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
                                // OK and cancel both clear showingTrackInfo, so a recreated
                                // activity does not treat the dialog as open.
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
            }
            break;
            case 3: {
                // An indeterminate progress dialog shown while track info loads.
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        // Cancelling removes the dialog only when a task was running, so the next
                        // showDialog(3) creates it afresh.
                        if (pendingTask != null) {
                            pendingTask.cancel(true);
                            pendingTask = null;

                            pendingItem = null;

                            removeDialog(3);
                        }
                    }
                });
            }
            break;
            default:
                dialog = super.onCreateDialog(id);
                break;
        }

        return dialog;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        // Dialog 2 is filled from the stored track info fields; for dialog 3 a loader is started
        // for pendingItem.
        super.onPrepareDialog(id, dialog);

        if (id == 2) {
            if (showingTrackInfo && trackInfoView != null) {
                // The title always shows, falling back to track_has_no_title when empty.
                TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleText != null) {
                    if (trackInfoTitle == null || trackInfoTitle.length() <= 0) {
                        titleText.setText(getString(R.string.track_has_no_title));
                    } else {
                        titleText.setText(trackInfoTitle);
                    }
                }

                // Each optional section has a heading, a divider line and a text view; all three
                // are hidden when its field is null or empty and shown, with the text set,
                // otherwise. Artist, album, year, shoutcast and description follow this same
                // pattern.
                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist == null || trackInfoArtist.length() <= 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.GONE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }
                    if (artistText != null) {
                        artistText.setVisibility(View.GONE);
                    }
                }
                else {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (artistText != null) {
                        artistText.setText(trackInfoArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                }

                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum == null || trackInfoAlbum.length() <= 0) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.GONE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.GONE);
                    }
                    if (albumText != null) {
                        albumText.setVisibility(View.GONE);
                    }
                }
                else {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (albumText != null) {
                        albumText.setText(trackInfoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                }

                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear == null || trackInfoYear.length() <= 0) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.GONE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.GONE);
                    }
                    if (yearText != null) {
                        yearText.setVisibility(View.GONE);
                    }
                }
                else {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (yearText != null) {
                        yearText.setText(trackInfoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                }

                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast == null || trackInfoShoutcast.length() <= 0) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.GONE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.GONE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setVisibility(View.GONE);
                    }
                }
                else {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setText(trackInfoShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                }

                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                // The scroll position is restored only when the description section shows, since
                // the other sections bring no scrolling of their own here.
                TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription == null || trackInfoDescription.length() <= 0) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.GONE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.GONE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setVisibility(View.GONE);
                    }
                }
                else {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setText(trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);
                        // scrollTo is posted so it runs after layout; before that the content has
                        // no measured height and the scroll would be clamped to 0.
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                }
            }
        } else if (id == 3) {
            // A missing pendingItem, as after a fetch was cancelled, falls through to the
            // unavailable message and an error event below.
            final AudioItem item = pendingItem;
            if (item != null) {
                // Live streams fetch stream metadata with MediaLoader, unless isTrackInfoStale is
                // false for their uri, in which case the info is shown at once with empty
                // metadata.
                boolean isLive = item.type.isLiveStream();

                if (isLive) {
                    // fetch the stream metadata unless it was already found invalid
                    if (isTrackInfoStale(item.uri)) {
                        pendingItem = item;

                        // Every loader started here is stored in pendingTask so the progress
                        // dialog's cancel and onDestroy can stop it.
                        MediaLoader.LoadCallback metadataListener = new TrackInfoResultListener(this, item);
                        MediaLoader task = new MediaLoader(metadataListener);
                        pendingTask = task;
                        task.execute(new String[] {item.uri});
                        return;
                    }
                    // show the track info without stream metadata
                    showTrackInfo(item, StreamMetadata.empty());
                    return;
                }

                // Non-live items choose between an asset loader and a remote loader; both report
                // through the same TrackInfoMetadataCallback.
                pendingItem = item;

                MetadataCallback listener = new TrackInfoMetadataCallback(this, item);

                // Assets are opened by file descriptor, joined to the playlist folder when one is
                // set.
                if (item.isAsset()) {
                    AssetTrackInfoTask task = new AssetTrackInfoTask(listener);
                    pendingTask = task;
                    try {
                        String trackName = item.uri;
                        String folder = playlist != null ? playlist.folder : null;
                        // Example: folder f and uri a.mp3 give f/a.mp3; a null or empty folder
                        // gives a.mp3 alone.
                        String fullPath = folder != null && !"".equals(folder) ? folder + "/" + trackName : trackName;

                        // openFd throws IOException for a missing asset and also for one stored
                        // compressed in the package.
                        AssetFileDescriptor descriptor = getAssets().openFd(fullPath);
                        task.execute(new AssetFileDescriptor[] {descriptor});
                        return;
                    } catch (IOException e) {
                        // couldn't open the asset
                        e.printStackTrace();

                        // On failure the task and item are cleared and an error runnable is posted
                        // instead of starting a task.
                        pendingTask = null;
                        pendingItem = null;

                        if (handler != null) {
                            handler.post(new ShowTrackInfoErrorRunnable(this, item));
                        }
                        return;
                    }
                }

                // Any other non-live item is fetched remotely by its uri.
                RemoteMetadataTask task = new RemoteMetadataTask(listener);
                pendingTask = task;
                task.execute(new String[] {item.uri});
                return;
            }

            // Reached only without a pending item; the unavailable message is posted and an error
            // event logged.
            if (handler != null) {
                handler.post(new TrackInfoUnavailableRunnable(this));
            }

            // log the error
            Analytics.logEvent("Audio", "Show Track Info", "Error (AudioItem null)");
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only code 50, the write-settings screen, is handled here; every result also reaches the
        // base class.
        if (requestCode == 50) {
            // The result code is not used; write access is checked again directly.
            boolean canWrite = canWriteSettings();
            if (!canWrite) {
                pendingRequest = -1;
                pendingPosition = -1;
            } else {
                // With access granted, the stored operation continues with the storage permission
                // step, but only when both an operation and a row are still pending.
                if (pendingRequest != -1 && pendingPosition != -1) {
                    requestStoragePermission(pendingRequest, pendingPosition);
                }
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    private boolean hasTelephony() {
        // A missing telephony manager counts as having telephony; otherwise any phone type other
        // than PHONE_TYPE_NONE does.
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    private void setAsSound(int index, int soundType) {
        // Checks run in order (external storage mounted, a playlist, a valid item, not a live
        // stream, telephony for a ringtone) and each failure shows its own toast and returns.
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if (playlist != null) {
                AudioItem item;
                if (playlist.isValidIndex(index)) {
                    item = playlist.getItem(index);
                } else {
                    item = null;
                }
                if (item != null) {
                    // Live streams cannot be set as a sound; the toast names the sound type
                    // through getSoundTypeName.
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
                        return;
                    }
                    // A ringtone needs telephony; notification and alarm sounds do not.
                    if (!hasTelephony() && soundType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }
                    // SetRingtoneService receives the item, the playlist folder and the
                    // RingtoneManager type; its outcome is broadcast to SetRingtoneReceiver.
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.dalvitix.dev10.englishaudiobiblecev.SetRingtoneService.AUDIO_ITEM", item);
                    intent.putExtra("com.dalvitix.dev10.englishaudiobiblecev.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("com.dalvitix.dev10.englishaudiobiblecev.SetRingtoneService.RINGTONE_TYPE", soundType);
                    startService(intent);
                    return;
                }
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                return;
            }
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }
        Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
    }

    private String getSoundTypeName(int soundType) {
        // TYPE_ALARM is handled first, then ringtone and notification in the switch. Example:
        // TYPE_NOTIFICATION returns the notification_sound string.
        if (soundType != RingtoneManager.TYPE_ALARM) {
            switch (soundType) {
                case RingtoneManager.TYPE_RINGTONE:
                    return getString(R.string.ringtone);
                case RingtoneManager.TYPE_NOTIFICATION:
                    return getString(R.string.notification_sound);
                default:
                    // Any type other than the three RingtoneManager types used here throws.
                    throw new IllegalArgumentException("Invalid type: " + soundType);
            }
        }
        return getString(R.string.alarm_sound);
    }

    // builds the "listening to" text for a track
    private String getNowPlayingText(AudioItem item) {
        // Always returns the listening_to string; only the text put into it varies, and it may be
        // empty.
        String text = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                // Details in brackets keep the order artist, album, year and skip empty ones.
                // Example: title T, no artist, album A, year Y gives T (A, Y).
                if (hasArtist || hasAlbum || hasYear) {
                    String details = title + " (";
                    if (hasArtist) {
                        details = details + artist;
                        if (hasAlbum) {
                            details = details + ", " + album;
                        }
                        if (hasYear) {
                            details = details + ", " + year;
                        }
                    } else if (hasAlbum) {
                        details = details + album;
                        if (hasYear) {
                            details = details + ", " + year;
                        }
                    } else if (hasYear) {
                        details = details + year;
                    }
                    title = details + ")";
                }
                // A shareable uri is appended after a space. Example: T (A, Y) with uri U gives T
                // (A, Y) U.
                text = item.hasShareableUri() ? (title.length() > 0 ? title + " " : title) + item.uri : title;
            } else {
                // Without a title the uri alone is used, and without either the text stays empty.
                String uri = item.uri;
                if (uri != null && uri.length() > 0) {
                    text = item.uri;
                }
            }
        }
        return getString(R.string.listening_to, text);
    }

    private boolean cachedFileExists(String fileName) {
        // False without a cache service or a file name; otherwise the cache service maps the name
        // to a path and the file's existence is checked.
        return cacheService != null && fileName != null && fileName.length() > 0
                && new File(cacheService.getFilePath(fileName)).exists();
    }

    // hands the new playlist to the audio service, keeping the current track
    private void mergeWithService(Playlist newPlaylist) {
        // Nothing happens without a service or a new playlist; a service with no playlist simply
        // receives the new one.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.checkState();
                // Both callers assign the new list to playlist before calling, so this compares
                // the service's list with the new one; when they match, the index step is skipped
                // and only the player state is copied.
                if (!servicePlaylist.matches(playlist)) {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    // When the service's list is another playlist altogether the method returns
                    // without touching the service; otherwise the current track is carried over to
                    // the new list.
                    int current = servicePlaylist.getCurrentIndex();
                    // The service's index is kept when it points at the item the service is
                    // playing; otherwise the item is searched in the new list, first by item and
                    // then by uri. Example: index 5 no longer holding the playing item, found at 7
                    // in the new list, sets index 7.
                    if (current == -1 || !AudioItem.areSame(servicePlaylist.getItem(current), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            current = newPlaylist.indexOf(currentItem);
                            if (current == -1) {
                                current = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            current = -1;
                        }
                    }
                    // An index not valid in the new list, such as -1 when the item was not found,
                    // leaves its cursor unchanged.
                    if (newPlaylist.isValidIndex(current)) {
                        newPlaylist.setCurrentIndex(current);
                    }
                }
                // The new list takes the service's current playback state before it replaces the
                // service's list.
                newPlaylist.playerState = audioService.getState();
            }
            // retryCount is reset along with the handover.
            audioService.setPlaylist(newPlaylist);
            audioService.retryCount = 0;
        }
    }

    // updates the cache states of the playlist tracks
    final class PlaylistCacheTask extends AsyncTask {
        /**
         * Back reference to the screen whose playlist, services and recycler the task reads from
         * its worker thread.
         */
        Audio39376 activity;

        @Override
        protected final void onPostExecute(Object dirty) {
            // Redraws the list only when the worker reported a change, the task was not cancelled
            // and the recycler still exists.
            Boolean isDirty = (Boolean)dirty;
            if (!isCancelled() && isDirty && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected final Object doInBackground(Object[] objArr) {
            // Reconciles each row's cache record with the files on disk and with the player, and
            // returns whether any record changed.
            Playlist currentPlaylist = activity.playlist;
            boolean dirty = false;
            if (currentPlaylist != null && activity.cacheService != null) {
                // The cache settings are read once per run, so a change during the run takes
                // effect on the next run.
                final boolean cacheEnabled = CacheSettings.isCacheEnabled();
                final boolean autoDownload = CacheSettings.isAutoDownloadEnabled();
                if (activity.audioService != null) {
                    // When the service is playing another list, rows are compared against
                    // AudioItem.empty() instead of the service's current item.
                    boolean playlistIsCurrent = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    AudioItem currentItem = playlistIsCurrent ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int size = activity.playlist.size();
                    // The loop checks isCancelled before each row, so cancelling stops it between
                    // rows.
                    for (int index = 0; index < size && !isCancelled(); index++) {
                        AudioItem result = activity.playlist.getItem(index);
                        if (result != null) {
                            String trackUri = result.uri;
                            boolean isCurrentItem = result.isSameAs(currentItem);
                            if (activity.cacheService.isKnown(trackUri)) {
                                CacheItem cacheItem = activity.cacheService.getCacheItem(trackUri);
                                // A pinned track is unpinned when caching is disabled or its file
                                // is gone; a downloaded but unpinned track is pinned when its file
                                // exists, and otherwise its state is set back to NONE.
                                if (cacheItem.cached) {
                                    // unpin tracks whose cached file is gone
                                    if (!(cacheEnabled && activity.cachedFileExists(cacheItem.fileName))) {
                                        activity.cacheService.setFlag(trackUri, false);
                                        dirty = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    // Both outcomes of a DOWNLOADED record change it, so the list
                                    // is marked dirty either way.
                                    if (cacheEnabled && activity.cachedFileExists(cacheItem.fileName)) {
                                        // pin it
                                        activity.cacheService.setFlag(trackUri, true);
                                    }
                                    else {
                                        // file isn't there, so set the state to none
                                        activity.cacheService.setState(trackUri, CacheItem.CacheState.NONE);
                                    }

                                    dirty = true;
                                }

                                CacheItem.CacheState cacheState = cacheItem.state;
                                // With auto-download on, queued rows that are downloadable and not
                                // live are downloaded; rows still marked PLAYING or STREAMING that
                                // are not the service's current track become STOPPED.
                                if (autoDownload && cacheState == CacheItem.CacheState.QUEUED) {
                                    if (result.isDownloadable() && !result.type.isLiveStream()) {
                                        activity.cacheService.downloadFile(result.uri);
                                    }
                                } else if ((cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING)
                                        && (!playlistIsCurrent || !isCurrentItem)) {
                                    // the track is no longer being played
                                    activity.cacheService.setState(trackUri, CacheItem.CacheState.STOPPED);
                                    dirty = true;
                                }
                            }

                            // The service's current row is set to STREAMING or PLAYING while
                            // playing, or PAUSED while paused; in any other player state the row
                            // is skipped and dirty is not set for it.
                            if (playlistIsCurrent && isCurrentItem) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.cacheService.setState(trackUri, CacheItem.CacheState.STREAMING);
                                    }
                                    else {
                                        activity.cacheService.setState(trackUri, CacheItem.CacheState.PLAYING);
                                    }
                                }
                                else {
                                    if (!activity.audioService.isPaused()) {
                                        continue;
                                    }
                                    activity.cacheService.setState(trackUri, CacheItem.CacheState.PAUSED);
                                }
                                dirty = true;
                            }
                        }
                    }
                }
                else {
                    // Without a service only the pin and unpin checks run; no play states are
                    // touched.
                    int size = activity.playlist.size();
                    for (int index = 0; index < size && !isCancelled(); ++index) {
                        AudioItem result = activity.playlist.getItem(index);
                        if (result != null) {
                            String trackUri = result.uri;
                            if (activity.cacheService.isKnown(trackUri)) {
                                CacheItem cacheItem = activity.cacheService.getCacheItem(trackUri);
                                if (cacheItem.cached) {
                                    // unpin tracks whose cached file is gone
                                    if (!(cacheEnabled && activity.cachedFileExists(cacheItem.fileName))) {
                                        activity.cacheService.setFlag(trackUri, false);
                                        dirty = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (cacheEnabled && activity.cachedFileExists(cacheItem.fileName)) {
                                        // pin it
                                        activity.cacheService.setFlag(trackUri, true);
                                    }
                                    else {
                                        // file isn't there, so set the state to none
                                        activity.cacheService.setState(trackUri, CacheItem.CacheState.NONE);
                                    }

                                    dirty = true;
                                }
                            }
                        }
                    }
                }
            }
            else if (activity.playlist != null) {
                AudioCacheService uriSource = activity.cacheService;
            }

            // The flag is boxed because the task's generic parameters are raw Object types.
            return new Boolean(dirty);
        }

        @Override
        protected final void onCancelled() {
        }
    }
    /**
     * Cancelled and cleared in onStop.
     */
    private PlaylistCacheTask cacheTask;

    // AudioServiceReceiver
    public class AudioServiceReceiver extends BroadcastReceiver {
        // handles broadcasts received from the audio service
        @Override
        public void onReceive(Context context, Intent intent) {
            // Broadcasts are handled only while the service plays this playlist, which also
            // guarantees audioService is non-null in the branches below.
            String action = intent.getAction();
            if (!isPlayingThisPlaylist()) {
                // not our state change to handle
                return;
            }

            if ("com.dalvitix.dev10.englishaudiobiblecev.broadcast.STATE_CHANGED".equals(action)) {
                // find out what state the player is in and adjust buttons and icons accordingly
                String stateName = intent.getStringExtra("com.dalvitix.dev10.englishaudiobiblecev.extra.STATE");
                intent.getIntExtra("com.dalvitix.dev10.englishaudiobiblecev.extra.PLAYER_TYPE", 0);

                // valueOf throws for a missing or unknown state name.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
                switch (state) {
                    // Preparing shows the service's title and the pause button, stops blinking and
                    // zeroes the progress; Stopped zeroes progress, shows play and clears the
                    // title unless it already reads no_track.
                    case Preparing:
                        if (audioService != null)
                        {
                            setTrackTitle(audioService.getNowPlayingText());
                        }

                        setPlayPauseVisible(true);
                        startBlinking();

                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;
                    // The seek bar is looked up again here because onStop clears the field.
                    case Stopped:
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");

                        setPlayPauseVisible(false);
                        startBlinking();

                        if (statusText != null) {
                            if (!statusText.equals(getString(R.string.no_track))) {
                                setTrackTitle("");
                            }
                        }
                        break;
                    // Playing runs a full refresh, which also restarts the one-second progress
                    // poller.
                    case Playing: {
                        refreshPlayerState();
                        setPlayPauseVisible(true);
                        startBlinking();
                    }
                    break;
                    // Paused is the only state that starts the blink timer; the others call
                    // startBlinking, which stops it.
                    case Paused:
                        setPlayPauseVisible(false);
                        if (blinkController != null) {
                            blinkController.start();
                        }
                        break;
                    default:
                        break;
                }

                // Every state change redraws the list so row indicators follow the player.
                RecyclerView recyclerView2 = recyclerView;
                RecyclerView.Adapter adapter = recyclerView2.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("com.dalvitix.dev10.englishaudiobiblecev.broadcast.POSITION_CHANGED".equals(action)) {
                // The position extra defaults to 0; nothing is updated while seekBar is null.
                if (seekBar != null) {
                    int playerPosition = intent.getIntExtra("com.dalvitix.dev10.englishaudiobiblecev.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(playerPosition);
                    setCurrentTime(TimeFormatter.format(playerPosition));
                }
            }
            else if ("com.dalvitix.dev10.englishaudiobiblecev.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // Empty text becomes no_track. Non-empty text sent while the service is stopped is
                // replaced by an empty title unless the current status already reads no_track.
                String nowPlayingText = intent.getStringExtra("com.dalvitix.dev10.englishaudiobiblecev.extra.NOW_PLAYING_TEXT");

                // preserve status text
                if (nowPlayingText == null || nowPlayingText.length() == 0) {
                    nowPlayingText = getString(R.string.no_track);
                } else if (audioService != null) {
                    // Example: after a stop the service sends a title T; when statusText is not
                    // no_track the title is shown empty instead of T.
                    AudioService.PlaybackState state = audioService.getState();
                    if (state == AudioService.PlaybackState.Stopped) {
                        if (statusText != null) {
                            if (!statusText.equals(getString(R.string.no_track))) {
                                nowPlayingText = "";
                            }
                        }
                    }
                }

                setTrackTitle(nowPlayingText);
            }
            else if ("com.dalvitix.dev10.englishaudiobiblecev.broadcast.TRACK_CHANGED".equals(action)) {
                // nothing to do
            }
            else if ("com.dalvitix.dev10.englishaudiobiblecev.broadcast.ERROR".equals(action)) {
                // Error messages replace the title until the next title change; a missing message
                // changes nothing.
                String errorMessage = intent.getStringExtra("com.dalvitix.dev10.englishaudiobiblecev.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }
    /**
     * Created and registered in onStart, unregistered and cleared in onStop.
     */
    private AudioServiceReceiver audioServiceReceiver;

    // AudioCacheServiceReceiver
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    // SetRingtoneReceiver
    public class SetRingtoneReceiver extends BroadcastReceiver {
        // broadcasts received from the SetRingtoneService
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.dalvitix.dev10.englishaudiobiblecev.SetRingtoneService.RINGTONE_SET".equals(action)) {
            }
            else if ("com.dalvitix.dev10.englishaudiobiblecev.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }
    /**
     * Created and registered in onStart, unregistered and cleared in onStop.
     */
    private SetRingtoneReceiver ringtoneReceiver;

    // PlaylistManagerReceiver
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * Reacts to the manager's load, expand and error broadcasts by adopting the manager's last
     * playlist and passing it on to the service.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.dalvitix.dev10.englishaudiobiblecev.Audio39376.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // hand the new playlist to the service only if the service is using ours or none
                boolean newPlay = true;
                // Decided before the playlist field is replaced, so it compares the service with
                // the old list: a service without a playlist, or one on this screen's playlist,
                // gets the new one. Example: a service playing another screen's list gives newPlay
                // false.
                if (audioService == null || audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist)) {
                    newPlay = false;
                }

                // The stored modes are applied to the loaded list, overriding whatever modes it
                // was saved with.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                // A null last playlist leaves the screen unchanged, but the method still returns
                // here.
                Playlist loadedPlaylist = Audio39376_PlaylistManager.getLastPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // adjust playlist
                    mergeWithService(playlist);

                    // refresh UI
                    refreshAdapter();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    // The freshly loaded list is saved straight back through the manager.
                    savePlaylist();

                    // newPlay true implies audioService is non-null, from the test above.
                    if (newPlay) {
                        audioService.setPlaylist(playlist);
                        audioService.retryCount = 0;
                    }

                    // update the seekbar and times
                    refreshPlayerState();

                    // A paused session of this playlist starts the blink timer, as
                    // onServiceConnected does.
                    if (audioService != null && isPlayingThisPlaylist()) {
                        if (audioService.getState() == AudioService.PlaybackState.Paused) {
                            if (blinkController != null) {
                                blinkController.start();
                            }
                        }
                    }
                }
                return;
            }
            // A load that produced no playlist falls back to a full expand.
            if ("com.dalvitix.dev10.englishaudiobiblecev.Audio39376.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // request playlist expansion
                requestPlaylistExpand();
                return;
            }
            // Expansion follows the load path except that it does not save or refresh the player
            // state, and it always stops the refresh progress at the end.
            if ("com.dalvitix.dev10.englishaudiobiblecev.Audio39376.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // hand the new playlist to the service only if the service is using ours or none
                boolean newPlay = true;
                if (audioService == null || audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist)) {
                    newPlay = false;
                }

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist expandedPlaylist = Audio39376_PlaylistManager.getLastPlaylist();
                if (expandedPlaylist != null) {
                    playlist = expandedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // adjust playlist
                    mergeWithService(playlist);

                    // refresh UI
                    refreshAdapter();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());

                    // Uses the newPlay decision taken against the list held before expansion.
                    if (newPlay) {
                        audioService.setPlaylist(playlist);
                        audioService.retryCount = 0;
                    }
                }

                // Progress stops even when the manager had no expanded playlist.
                stopRefreshing();
                return;
            }
            // Only ERROR broadcasts reach this branch; PLAYLIST_SAVED needs no handling.
            if (!"com.dalvitix.dev10.englishaudiobiblecev.Audio39376.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.dalvitix.dev10.englishaudiobiblecev.Audio39376.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusString = intent.getStringExtra("com.dalvitix.dev10.englishaudiobiblecev.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    // valueOf throws for an unknown status name; a missing status extra skips the
                    // switch.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);

                    // Only an expand error needs handling, by stopping progress; save and load
                    // errors are ignored.
                    switch (status) {
                        case ERROR_SAVING:
                            return;

                        case ERROR_LOADING:
                            return;

                        case ERROR_EXPANDING:
                            stopRefreshing();
                            break;

                        default:
                            break;
                    }
                }
            }
        }
    }

    // ui handlers
    @Override
    public void onClick(View view) {
        // Control buttons are told apart by view id; a null view is ignored.
        if (view != null) {
            int id = view.getId();
            if (id == R.id.play) {
                // Play hands this screen's playlist to the service and starts it at the playlist's
                // current index, or index 0 without a playlist; without a service the tap does
                // nothing.
                if (audioService != null) {
                    // set playlist
                    audioService.setPlaylist(playlist);

                    audioService.retryCount = 0;

                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    // The index comes from the local playlist's cursor, which prev and next move
                    // while the service plays another list.
                    intent.putExtra("com.dalvitix.dev10.englishaudiobiblecev.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.dalvitix.dev10.englishaudiobiblecev.extra.PLAYER_TYPE", 0);
                    startService(intent);

                    getEventPrefix();
                    getString(R.string.Audio39376_activity_title);
                    Analytics.logEvent("Audio", "Play", "Audio39376");
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
            } else if (id == R.id.prev) {
                // While the service plays this list it moves the track; otherwise only the local
                // cursor moves and the list is redrawn, without starting playback.
                if (isPlayingThisPlaylist()) {
                    startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
                }
                else if (playlist != null) {
                    // A missing playlist shows the error_no_playlist toast instead.
                    playlist.previous();

                    RecyclerView recyclerView2 = recyclerView;
                    RecyclerView.Adapter adapter = recyclerView2.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next) {
                // Next mirrors previous, passing MANUAL as the reason when only the local cursor
                // moves.
                if (isPlayingThisPlaylist()) {
                    startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                }
                else if (playlist != null) {
                    playlist.next(Playlist.AdvanceReason.MANUAL);

                    RecyclerView recyclerView2 = recyclerView;
                    RecyclerView.Adapter adapter = recyclerView2.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle) {
                // toggle shuffle state
                Playlist.ShuffleMode current = getShuffleMode();
                // Toggles between SEQUENTIAL and SHUFFLE based on the stored mode, with a toast
                // naming the new state.
                Playlist.ShuffleMode newMode = Playlist.ShuffleMode.SEQUENTIAL;
                String toast = "";
                if (current == Playlist.ShuffleMode.SEQUENTIAL) {
                    newMode = Playlist.ShuffleMode.SHUFFLE;
                    toast = getString(R.string.audio_shuffle_is_on);
                } else {
                    toast = getString(R.string.audio_shuffle_is_off);
                }

                setShuffleMode(newMode, toast);
            } else if (id == R.id.indicator_repeat) {
                // cycle the repeat state
                Playlist.RepeatMode current = getRepeatMode();
                // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, each step with a toast.
                switch (current) {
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
    }

    // progress indicator
    private void startRefreshing() {
        // Expands the refresh item's action view to show progress; before the menu exists only the
        // deferred flag is set.
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }

    /**
     * Collapses the action view when the item exists and always clears the deferred-start flag.
     */
    private void stopRefreshing() {
        if (refreshItem != null)
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
        startProgressWhenReady = false;
    }

    // seekbar maintenance

    private int lastRotation = -1;

    /**
     * Set by refreshPlayerState and by the Stopped branch of AudioServiceReceiver, and cleared in
     * onStop.
     */
    private SeekBar seekBar;

    private void refreshPlayerState() {
        // The seek bar is looked up on every call, since onStop clears the field.
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            // Two outcomes: with the service playing this playlist the controls follow it;
            // otherwise they are reset to the stopped, no_track state.
            if (audioService != null && isPlayingThisPlaylist()) {
                seekBar.setEnabled(true);

                if (audioService.hasTrack()) {
                    // The seek bar range is the track duration, so progress values are positions
                    // in the same units the service reports.
                    seekBar.setMax(audioService.getDuration());

                    // update the cached title
                    if (titleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                        // The title is taken from the service only when no real title is known: no
                        // title view yet, no status text, or status text still no_track.
                        setTrackTitle(audioService.getNowPlayingText());
                    }

                    // A position of -1 shows 0 and "0:00"; a duration of -1 shows "0:00" as the
                    // total.
                    int progress = audioService.getCurrentPosition();
                    if (progress != -1) {
                        seekBar.setProgress(progress);
                        setCurrentTime(TimeFormatter.format(progress));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }

                    int duration = audioService.getDuration();
                    if (duration != -1) {
                        setTotalTime(TimeFormatter.format(duration));
                    } else {
                        setTotalTime("0:00");
                    }

                    // The one-second poller starts only while playing; a paused track keeps its
                    // last position.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                } else {
                    // not started yet
                    seekBar.setProgress(0);
                }

                // The listener is attached again on every refresh, replacing the previous one.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        // Only user drags seek; the programmatic setProgress calls in this class
                        // report fromUser false, so they do not trigger a seek.
                        if (fromUser) {
                            if (audioService != null) {
                                if (isPlayingThisPlaylist()) {
                                    audioService.seekTo(progress);
                                }
                                setCurrentTime(TimeFormatter.format(progress));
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

                // show play or pause based on the playing state
                boolean isPlaying = audioService.isPlaying();
                // setPlayPauseVisible shows pause only when the service plays this playlist.
                setPlayPauseVisible(isPlaying);
            } else {
                // Reset path: disabled seek bar, zeroed times, play button, no_track title, no
                // blinking, and the list redrawn to clear playing marks.
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                setPlayPauseVisible(false);
                setCurrentTime("0:00");
                setTotalTime("0:00");
                setTrackTitle(getString(R.string.no_track));
                startBlinking();

                RecyclerView recyclerView2 = recyclerView;
                RecyclerView.Adapter adapter = recyclerView2.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    // SECTION: playlist actions

    private void loadPlaylist(long maxExpiredAge) {
        // Asks the manager to load Audio39376_playlist.json; the outcome arrives as
        // PLAYLIST_LOADED, or as PLAYLIST_NOT_LOADED, which starts an expand.
        Intent intent = new Intent("com.dalvitix.dev10.englishaudiobiblecev.Audio39376.PlaylistManager.action.LOAD", null, this, Audio39376_PlaylistManager.class);
        intent.putExtra("com.dalvitix.dev10.englishaudiobiblecev.PlaylistManager.extra.FILENAME", "Audio39376_playlist.json");
        // The maximum age is passed through as given: one day from onCreate and onRestart, 0 while
        // track info is pending.
        intent.putExtra("com.dalvitix.dev10.englishaudiobiblecev.PlaylistManager.extra.MAX_AGE_MILLISECS", maxExpiredAge);
        startService(intent);
    }

    private void savePlaylist() {
        // The manager writes whatever it holds as its last playlist, so setLastPlaylist must run
        // before the intent is sent.
        Intent intent = new Intent("com.dalvitix.dev10.englishaudiobiblecev.Audio39376.PlaylistManager.action.SAVE", null, this, Audio39376_PlaylistManager.class);
        intent.putExtra("com.dalvitix.dev10.englishaudiobiblecev.PlaylistManager.extra.FILENAME", "Audio39376_playlist.json");

        // the playlist manager saves its last playlist
        Audio39376_PlaylistManager.setLastPlaylist(playlist);

        // The save finishes asynchronously and is reported as PLAYLIST_SAVED, which the receiver
        // does not act on.
        startService(intent);
    }

    // SECTION: Play Pause

    private void setPlayPauseVisible(boolean isPlaying) {
        // Pause shows only when playing and the service's list is this playlist. Example: the
        // service playing another screen's list leaves the play button visible here.
        boolean showPause = false;
        if (isPlaying) {
            if (isPlayingThisPlaylist()) {
                showPause = true;
            }
        }

        // Exactly one of play and pause is visible after this method, once both buttons are found.
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (showPause) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (showPause) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    // SECTION: indicator maintenance

    private void updateShuffleIcon(Playlist.ShuffleMode mode) {
        // SEQUENTIAL and any other mode reset the drawable and use tintColor; SHUFFLE keeps the
        // current drawable and only switches to the accent colour.
        ImageButton indicatorShuffle = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (indicatorShuffle != null) {
            switch (mode) {
                case SEQUENTIAL:
                    indicatorShuffle.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    indicatorShuffle.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    indicatorShuffle.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    indicatorShuffle.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    indicatorShuffle.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    private void updateRepeatIcon(Playlist.RepeatMode mode) {
        // OFF uses the plain repeat drawable in tintColor; ONE_TRACK uses the repeat-one drawable
        // and ALL_TRACKS the plain drawable, both in the accent colour.
        ImageView indicatorRepeat = (ImageView) findViewById(R.id.indicator_repeat);
        if (indicatorRepeat != null) {
            switch (mode) {
                case OFF:
                    indicatorRepeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicatorRepeat.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    indicatorRepeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    indicatorRepeat.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    indicatorRepeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicatorRepeat.setColorFilter(ThemeUtils.getAttributeColor(this, R.attr.colorPrimary));
                    indicatorRepeat.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    indicatorRepeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicatorRepeat.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            // One Toast is created and reused, so a new message replaces the text of the one on
            // screen; null or empty messages are ignored.
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }

            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    // SECTION: track text updates

    // total time TextView setter
    private void setTotalTime(String timeText) {
        // The label is looked up lazily and cached; before the layout provides it the text is
        // dropped.
        if (totalTimeView == null) {
            totalTimeView = (TextView)findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(timeText);
        }
    }

    // current time TextView setter
    private void setCurrentTime(String timeText) {
        // Looking up the current-time label here is also what gives the blink timer and
        // startBlinking a view to act on.
        if (currentTimeView == null) {
            currentTimeView = (TextView)findViewById(R.id.time_current);
        }

        if (currentTimeView != null) {
            currentTimeView.setText(timeText);
        }
    }

    // track title setter and stored value
    private void setTrackTitle(String titleText) {
        // statusText is stored even when the title view cannot be found, so the status survives
        // for saving and comparisons.
        statusText = titleText;
        if (titleView == null) {
            titleView = (TextView)findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(titleText);
        }
    }

    @Override
    protected void onUserLeaveHint() {
    }

    // resets the position indicator blinking and keeps the current time visible
    private void startBlinking() {
        // Called for Preparing, Stopped, Playing and the reset path, so only a Paused state leaves
        // the timer running; before setCurrentTime has found the label it does nothing.
        if (blinkController != null && currentTimeView != null) {
            blinkController.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    // ActionBar section
    @Override
    protected final String getActivityType() {
        // The base class receives "Audio" as this activity's type.
        return "Audio";
    }
}

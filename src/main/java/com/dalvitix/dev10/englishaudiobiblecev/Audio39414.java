/*
 * Runs the audio playlist screen. It builds a static playlist from resource arrays, or asks
 * Audio39414_PlaylistManager to load or expand a stored one, shows it in a RecyclerView through
 * PlaylistAdapter, and drives a bound AudioService from a control bar with play, pause, previous,
 * next, seek, shuffle and repeat. Work is split across services: playlist loads, saves and
 * expansions are started with startService intents, and their results come back as local
 * broadcasts that PlaylistManagerReceiver turns into a new playlist and hands to the audio
 * service. onStart binds the player and registers the receivers, and onStop saves the playlist,
 * unbinds and unregisters them, so service-driven UI updates arrive between those two callbacks.
 * Per-row context menus offer track info dialogs, sharing, cache download actions, and setting a
 * ringtone, notification or alarm sound after a write-settings and storage permission chain.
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
 * Activity that handles clicks on the music control bar and receives PlaylistAdapter callbacks for
 * row taps and row context menus. Most state lives in fields shared between lifecycle callbacks,
 * the service connections, the broadcast receivers and the legacy managed dialogs.
 */
public class Audio39414
        extends AndromoActivity
        implements View.OnClickListener,
        PlaylistAdapter.ContextMenuCreator, PlaylistAdapter.ItemClickListener
{
    /**
     * Key handed to sharedHelper.isEnabled in isHelperEnabled. The value is used as it stands and
     * is not interpreted here.
     */
    private static final String FINISH_ALL_ACTIVITIES_EXCEPT = "none";

    //region CONSTANTS, VARIABLES

    private static final String DEFAULT_AUDIO_FILENAME = "Audio39414_playlist.json";

    /**
     * Name of the SharedPreferences file that holds REPEAT_MODE and PLAYLIST_MODE. This is
     * separate from the activity's own getPreferences(MODE_PRIVATE) file, which holds listIndex,
     * playerState and currentTrack.
     */
    private static final String PREFS_NAME = "com.dalvitix.dev10.englishaudiobiblecev.AudioActivity";

    // Context menu groups
    static final int MENU_GROUP_RINGTONE = 1;
    /**
     * The ringtone, notification and alarm group ids also serve as permission request codes in
     * requestStoragePermission and onRequestPermissionsResult. They must stay distinct from each
     * other and from the request code 50 that requestWriteSettings uses for its activity result.
     */
    static final int MENU_GROUP_NOTIFICATION = 2;
    static final int MENU_GROUP_ALARM = 3;
    static final int MENU_GROUP_SHARE = 4;
    /**
     * In every context menu item the item id carries the playlist row index and the group id
     * selects the action. onContextItemSelected also handles the raw group ids 11 to 19, which
     * this class never adds itself.
     */
    static final int MENU_GROUP_TRACK_INFO = 6;

    // Dialogs
    private static final int DIALOG_TRACK_INFO_ID = 2;
    /**
     * Ids for the legacy showDialog, onCreateDialog and onPrepareDialog mechanism. The progress
     * dialog starts the metadata fetch, and the info dialog shows the result.
     */
    private static final int DIALOG_TRACK_INFO_PROGRESS_ID = 3;

    private static boolean debugMode = true;

    // Menu
    private MenuItem refreshMenuItem;
    /**
     * When true, onCreateOptionsMenu pins the share item as an always-visible action. When false,
     * it removes the item from the menu.
     */
    private boolean shareMenuAllowed = true;
    /**
     * Records a spinner request made while no refresh menu item exists yet, so onCreateOptionsMenu
     * can start the spinner once the item is inflated. It is saved and restored with the instance
     * state.
     */
    private boolean startProgressWhenReady;
    /**
     * Decides whether the refresh menu item is kept. It is set true only on paths where the
     * playlist is expandable.
     */
    private boolean needRefresh;

    // Broadcast Receivers
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * Each receiver reference is non-null only between its registration in onStart and its
     * unregistration in onStop. The null checks in onStart prevent a second registration.
     */
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;

    // Color constants
    private int primaryColor = -536870913;
    /**
     * These starting values apply only until applyColors runs at the end of onCreate and assigns
     * both colours from the toolbar theme or from a supplied colour.
     */
    private int secondaryColor = -536870913;
    /**
     * Background colour of the music control bar, stored by applyThemeColors when the theme
     * chooser supplies one.
     */
    private int barColor;

    // Service connections
    private boolean serviceBound = false;
    /**
     * serviceBinding marks a bindService call that is still in flight, so onStart does not issue a
     * second bind before onServiceConnected sets serviceBound. onStart and playTrack set it, and
     * onStop clears it together with serviceBound.
     */
    private boolean serviceBinding = false;
    /**
     * Set and cleared only by cacheConnection. audioCacheService is the field the menu actions and
     * the cache sync task actually test.
     */
    private boolean cacheBound;
    private AudioService audioService;
    private AudioCacheService audioCacheService;
    /**
     * On connect, it takes the service instance, refreshes the control bar, and reconciles
     * playlists: it adopts the service's playlist if it is the same one as ours, gives the service
     * our playlist if it has none, and leaves a different playlist alone. It then runs any pending
     * autoplay.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public final void onServiceDisconnected(ComponentName arg0) {
            serviceBound = false;
        }
        @Override
        public final void onServiceConnected(ComponentName arg0, IBinder arg1) {
            // The binder must be a ServiceBinder whose service reference yields the AudioService.
            // The result of get() is tested for null below before any use.
            audioService = (AudioService) ((ServiceBinder) arg1).service.get();
            serviceBound = true;

            // This runs before the playlist reconciliation, so the seek bar, times and title
            // reflect whatever the service holds at connect time.
            updateControls();

            if (audioService != null) {
                // A paused track on our playlist restarts the blinking of the current-time text,
                // which is the paused indicator on the control bar.
                if (isPlayingCurrentPlaylist() && (audioService.getState() == AudioService.PlaybackState.Paused)) {
                    startTimeBlink();
                }

                if ((playlist != null) && (audioService != null)) {
                    Playlist currentPlaylist = audioService.getPlaylist();
                    if ((currentPlaylist != null) && (currentPlaylist.size() != 0)) {
                        // Service is playing something. Check if it is the same as our playlist
                        if (playlist.isSamePlaylist(currentPlaylist)) {
                            // Audio service is playing the same playlist as us, use its information
                            playlist = currentPlaylist;
                            // The retry counter is reset and autoplay is turned off, so the
                            // service does not start playback by itself after this hand-over. The
                            // same pair of assignments appears wherever the activity hands the
                            // service a playlist.
                            audioService.retryCount = 0;
                            audioService.setAutoPlay(false);
                            // Update the adapter list
                            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.setPlaylist(currentPlaylist);
                            }
                        }
                    }
                    else {
                        // Service is not playing anything, so give it our playlist
                        audioService.setPlaylist(playlist);
                        audioService.retryCount = 0;
                        audioService.setAutoPlay(false);
                    }

                    // A track index from the launching intent takes precedence over autoPlayFirst.
                    // Both are cleared afterwards, so a pending autoplay fires once per activity
                    // instance.
                    if (autoPlayTrack >= 0) {
                        playTrack(autoPlayTrack);
                        autoPlayTrack = -1;
                        autoPlayFirst = false;
                    }
                    else if (autoPlayFirst) {
                        playTrack(0);
                        autoPlayFirst = false;
                    }
                }
            }

            // The shuffle and repeat icons are redrawn from the stored preferences, after any
            // playlist swap above.
            updateShuffleIcon(getShuffleMode());
            updateRepeatIcon(getRepeatMode());
        }
    };
    /**
     * Connection for the audio cache service. On connect it merges the shared cache data file and
     * then selects this screen's own cache file.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceDisconnected(ComponentName arg0) {
            cacheBound = false;

            // Drops the pending info request when the cache service goes away.
            infoRequest = null;
        }
        @Override
        public final void onServiceConnected(ComponentName arg0, IBinder arg1) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) arg1).service.get();
            cacheBound = true;

            // The merge runs before the select, so the file selected afterwards for this screen is
            // chosen once the shared cache data has been loaded.
            audioCacheService.loadAndMerge("audio_cache.dat");
            audioCacheService.selectCacheFile("Audio39414_cache.dat");
        }
    };

    // Common state
    private String statusText;
    /**
     * These flags control which context menu entries onCreateItemContextMenu adds. With ringtone,
     * notification and alarm false, only track info and share are offered, and the matching group
     * handlers do nothing.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    private boolean shareAllowed = true;

    // Error recovery
    AudioItem pendingItem;
    /**
     * URL of the last stream whose info page failed. isTrackInfoChanged compares against it, so a
     * live stream with this URL skips the network fetch. It is volatile because it may be written
     * off the main thread, and it is saved under "LastBad7Html".
     */
    volatile String lastBadHtml;
    /**
     * The permission flow keeps the menu group and the row index here while the dialogs, the
     * settings screen or the system permission prompt are up. -1 in either field means nothing is
     * pending, and every exit path resets both.
     */
    private int pendingPermissionTrack = -1;
    private int pendingPermissionType = -1;

    // Music control bar
    private TextView trackTitleView;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Flipped on every BlinkTimer tick, so the current-time text alternates between visible and
     * invisible.
     */
    private boolean blinkVisible = false;
    /**
     * A no-argument Handler binds to the looper of the thread that creates the activity, which is
     * the main thread. Runnables posted through it can therefore touch views.
     */
    private final Handler handler = new Handler();
    /**
     * Each tick applies the current blinkVisible value and then inverts it. For example, visible,
     * then invisible, then visible, for as long as the timer runs.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            if (currentTimeView != null) {
                if (blinkVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                }
                else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                blinkVisible = !blinkVisible;
            }
        }
    });
    /**
     * Copies the service position into the seek bar and the time label, and reposts itself to the
     * seek bar every 1000 ms while the service reports playing. The loop ends on its own when
     * playback stops, the service is null, or onStop clears seekBar.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null) {
                // Update the SeekBar
                if (seekBar != null) {
                    int currentPosition = audioService.getCurrentPosition();
                    // -1 means the service has no position. In that case the label shows 0:00
                    // instead of a formatted time.
                    if (currentPosition != -1) {
                        seekBar.setProgress(currentPosition);
                        String timeString = TimeFormatter.format(currentPosition);
                        setCurrentTimeText(timeString);
                    }
                    else {
                        seekBar.setProgress(currentPosition);
                        setCurrentTimeText("0:00");
                    }
                    // If still playing, schedule another update
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };
    /**
     * Track info dialog content. loadTrackInfo fills these fields, onPrepareDialog reads them, and
     * onSaveInstanceState and onCreate carry them across recreation so a visible dialog can be
     * rebuilt.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Vertical scroll of the info dialog. It is captured in onSaveInstanceState and re-applied in
     * a posted scrollTo once the description is laid out.
     */
    int trackInfoScrollY;
    /**
     * Root of the inflated info dialog layout. It is null until onCreateDialog first builds that
     * dialog.
     */
    private View trackInfoView;
    /**
     * True from the moment the info dialog is shown until OK or cancel. onPrepareDialog does not
     * fill the view while it is false.
     */
    boolean showingTrackInfo;

    // List and service state
    int currentTrackIndex = -1;
    /**
     * True when the playlist comes through the playlist manager, by load or expand, instead of the
     * static resource arrays. This gates the saving in onStop and the status checks in onRestart.
     */
    private boolean playlistExpandable;
    private boolean autoPlayFirst;
    private Playlist playlist;
    /**
     * Refreshed from PodcastPreferences in every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    private TrackInfoTask infoRequest;
    /**
     * Background task that fetches metadata for the info dialog. It is set in onPrepareDialog,
     * cleared in loadTrackInfo, and cancelled in onDestroy or when the progress dialog is
     * cancelled.
     */
    TrackInfoTask infoTask;
    /**
     * Cache reconciliation task. onStop cancels it and drops the reference.
     */
    private PlaylistCacheSyncTask cacheTask;
    /**
     * Local broadcast manager. All three receivers are registered here, so only in-process
     * broadcasts reach them.
     */
    private android.support.v4.content.LocalBroadcastManager broadcastManager;

    // UI State
    private boolean configChanging;
    /**
     * A single Toast instance is reused by showToast, so rapid shuffle or repeat taps replace the
     * text instead of queueing new toasts.
     */
    private Toast toast = null;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Display rotation recorded at creation.
     */
    private int lastRotation = -1;
    /**
     * Track index from the "AutoPlayTrack" intent extra. -1 means none, and the value is consumed
     * by onServiceConnected or refreshAdapter, whichever first sees both a playlist and a service.
     */
    private int autoPlayTrack = -1;

    //endregion

    @Override
    protected final boolean isHelperEnabled() {
        // Delegates to the static helper shared by the app's activities, using this screen's key.
        return sharedHelper.isEnabled(this, FINISH_ALL_ACTIVITIES_EXCEPT);
    }

    @Override
    public final String[] getActivityClasses() {
        // Class names come from a string array resource rather than from code.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected final String getActivityTitle() {
        return getString(R.string.Audio39414_activity_title);
    }

    @Override
    protected final void setContentLayout() {
        setContentView(R.layout.audio_main);
    }

    // This object is used for controlling functions shared by all Activities
    private static AndromoActivity.ActivityHelper sharedHelper = new AndromoActivity.ActivityHelper();

    //region ACTIVITY LIFECYCLE METHODS

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Order matters in setup: the control bar stub is inflated before the buttons are looked
        // up, the RecyclerView is ready before any playlist is set, and the playlist source is
        // chosen before colours are applied.
        super.onCreate(savedInstanceState);

        // Must be assigned before onStart, which registers the receivers through it.
        broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);

        setActivityTitle(R.string.Audio39414_activity_title);

        // Dynamically add the audio control bar to layout
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        // A layout without the stub skips the control bar. Setting the inflated id to NO_ID makes
        // the inflated view keep its own id, so lookups by the ids inside music_controls still
        // work.
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);
            View stubView = stub.inflate();
            if (stubView == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // Wire up music bar buttons to this activity
        if (playButton == null) {
            // The play and pause buttons are cached in fields because setPlayButtonVisible toggles
            // them often. The other buttons only need their click listener set.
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
        ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }
        ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }
        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }
        ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }

        // The layout must contain R.id.recycler, because the result is used without a null check
        // here and in several later methods.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // Row changes never change the RecyclerView's own size, so layout passes for adapter
        // updates can skip re-measuring it.
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Startup state
        boolean confirmedRefresh = false;
        // A non-null bundle means recreation. A visible info dialog or an in-flight info request
        // sets confirmedRefresh, which later forces a maxAge of 0 on the playlist load.
        if (savedInstanceState != null) {
            // Coming back from orientation change or from being killed
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            confirmedRefresh = showingTrackInfo;
            // The bundle keys read here must match the ones written in onSaveInstanceState.
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null) {
                confirmedRefresh = true;
            }
            trackInfoTitle =  savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum =  savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist =  savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear =  savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast =  savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription =  savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            // Restoring the title text also re-establishes statusText, which updateControls and
            // the receivers compare against the no-track string.
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();
        // The autoplay extra is read only on a fresh start, so an orientation change does not
        // start the same track again.
        if (intent != null && savedInstanceState == null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        autoPlayFirst = false;

        // If the manager is already loading or expanding, a second request is not started. Its
        // PLAYLIST_LOADED or PLAYLIST_EXPANDED broadcast will deliver the playlist to the
        // receiver.
        if (!Audio39414_PlaylistManager.isLoadingOrExpanding(this)) {
            // Decided from the track types and files resource arrays.
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio39414_track_types, R.array.Audio39414_track_files);
            if (playlistExpandable) {
                needRefresh = true;
                // The maxAge is in milliseconds, and 0 forces a reload. For example, a fresh
                // launch passes 86400000 (24 h), while a restore with an info request pending
                // passes 0.
                long maxAge = (showingTrackInfo || confirmedRefresh) ?
                        0L : 86400000L; // force refresh if showing track info
                loadPlaylist(maxAge);
            }
            else {

                // Create new static playlist
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                // The static playlist path and the modes set here match the shell that
                // expandPlaylist builds, so both routes give the playlist the same path and owner
                // fields.
                builder.path = "Audio39414/playlist_341947_214224_39414";
                // Tracks are built from four parallel resource arrays, where the same position in
                // each array describes one track.
                builder = builder.addTracks(this, R.array.Audio39414_track_files, R.array.Audio39414_track_titles, R.array.Audio39414_track_descriptions, R.array.Audio39414_track_types);

                // Shuffle and repeat come from the stored preferences, so a rebuilt playlist keeps
                // the user's last choice.
                builder.loadMode = Playlist.LoadMode.AUTOMATIC;
                builder.shuffleMode = getShuffleMode();
                builder.repeatMode = getRepeatMode();

                // Register this activity with this playlist
                builder.ownerClassName = getClass().getName();
                // The owner class name is set just before build, so the playlist records which
                // activity it belongs to.
                playlist = builder.build();

                // Attaches or updates the adapter and runs any pending autoplay.
                refreshAdapter();
            }
        }
        else {
            // On recreation, playlistExpandable and needRefresh were already restored from the
            // bundle, so they are recomputed only on a fresh start.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio39414_track_types, R.array.Audio39414_track_files);
                needRefresh = playlistExpandable;
            }
            // If an expansion is running, the spinner is shown now, or deferred through
            // startProgressWhenReady until the menu exists.
            if (Audio39414_PlaylistManager.isExpanding(this)) {
                showRefreshIcon();
            }
        }

        // Volume control
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Do immediate ad loads
        LinearLayout contentAdLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
        // Loads the banner into the content ad container at creation. refreshAds repeats the same
        // call later.
        AdManager.loadBanner(this, contentAdLayout);

        // Remember the device rotation
        WindowManager windowManager =
                (WindowManager)getSystemService(Context.WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();
        if (display != null) {
            // The rotation is read only when a default display is available.
            lastRotation = display.getRotation();
        }

        // -1 asks applyColors to take the foreground colour from the toolbar theme.
        applyColors(-1);
    }

    /**
     * Colours the control bar. -1 takes the primary colour from the toolbar theme's foreground,
     * and any other value is used directly. The secondary colour is derived from the primary and
     * applied to the shuffle and repeat indicators, while all other controls get the primary
     * colour.
     */
    private void applyColors(int newColor) {
        // -1 means take the color from the toolbar theme
        if (newColor == -1) {
            final int toolbarTheme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                primaryColor = ThemeUtils.getForegroundColor(ThemeUtils.getThemedContext(this, toolbarTheme));
            }
        }
        else {
            primaryColor = newColor;
        }


        // Without a toolbar theme, the secondary colour simply equals the primary colour.
        secondaryColor = primaryColor;

        // Get the secondary color
        final int toolbarTheme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            secondaryColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, toolbarTheme), primaryColor); // use primary color as fallback
        }

        final ImageView playControl = (ImageView) (findViewById(R.id.play));
        if (playControl != null) {
            playControl.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        final ImageView pauseControl = (ImageView) (findViewById(R.id.pause));
        if (pauseControl != null) {
            pauseControl.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        final TextView trackTitle = (TextView) (findViewById(R.id.track_title));
        if (trackTitle != null) {
            trackTitle.setTextColor(primaryColor);
        }
        final TextView time_current = (TextView) (findViewById(R.id.time_current));
        if (time_current != null) {
            time_current.setTextColor(primaryColor);
        }
        final ImageView prevControl = (ImageView) (findViewById(R.id.prev));
        if (prevControl != null) {
            prevControl.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        final ImageView nextControl = (ImageView) (findViewById(R.id.next));
        if (nextControl != null) {
            nextControl.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        final ImageView indicatorShuffle = (ImageView) (findViewById(R.id.indicator_shuffle));
        if (indicatorShuffle != null) {
            indicatorShuffle.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }
        final ImageView indicatorRepeat = (ImageView) (findViewById(R.id.indicator_repeat));
        if (indicatorRepeat != null) {
            indicatorRepeat.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }
        final TextView time_total = (TextView) (findViewById(R.id.time_total));
        if (time_total != null) {
            time_total.setTextColor(primaryColor);
        }
    }

    /**
     * A bar colour of -1 means the chooser gave no background, so only the foreground colours are
     * updated.
     */
    @Override
    protected final void applyThemeColors(int barColor, int newColor) {
        // Background
        // Do not set color if chooser fragment didn't specify a value
        if (barColor != -1) {
            this.barColor = barColor;
            final LinearLayout musicControls = (LinearLayout)(findViewById(R.id.music_controls));
            if (musicControls != null) {
                musicControls.setBackgroundColor(this.barColor);
            }
        }

        applyColors(newColor);
    }

    /**
     * Lower-cases "Audio" and appends "_event", returning "audio_event".
     */
    private static String buildEventName() {
        final String base = "Audio";
        final String lowercase = base.toLowerCase();
        return lowercase + "_event";
    }

    /**
     * Binds the player, registers the three receivers, and refreshes the controls each time the
     * screen becomes visible.
     */
    @Override
    protected void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);
        // If service is not started, then start player, otherwise, just bind
        if (! serviceBound && ! serviceBinding) {
            // Marked before binding, so a repeated onStart during the asynchronous bind does not
            // issue a second bindService.
            serviceBinding = true;
            // The START action is sent with player type 0. BIND_AUTO_CREATE creates the service if
            // it is not running, so the bind alone brings it up.
            final Intent intent = new Intent("com.dalvitix.dev10.englishaudiobiblecev.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.dalvitix.dev10.englishaudiobiblecev.extra.PLAYER_TYPE", 0);
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        }

        // Subscribes to the player's state, now-playing text, position, track-change and error
        // broadcasts. The DEFAULT category is added to the filter.
        if (audioServiceReceiver == null) {
            IntentFilter audioFilter = new IntentFilter("com.dalvitix.dev10.englishaudiobiblecev.broadcast.STATE_CHANGED");
            audioFilter.addAction("com.dalvitix.dev10.englishaudiobiblecev.broadcast.NOW_PLAYING_TEXT_CHANGED");
            audioFilter.addAction("com.dalvitix.dev10.englishaudiobiblecev.broadcast.POSITION_CHANGED");
            audioFilter.addAction("com.dalvitix.dev10.englishaudiobiblecev.broadcast.TRACK_CHANGED");
            audioFilter.addAction("com.dalvitix.dev10.englishaudiobiblecev.broadcast.ERROR");
            audioFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(audioServiceReceiver, audioFilter);
            }
        }

        // Subscribes to the ringtone service's success and error broadcasts.
        if (setRingtoneReceiver == null) {
            IntentFilter ringtoneFilter = new IntentFilter("com.dalvitix.dev10.englishaudiobiblecev.SetRingtoneService.RINGTONE_SET");
            ringtoneFilter.addAction("com.dalvitix.dev10.englishaudiobiblecev.SetRingtoneService.ERROR");
            ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                broadcastManager.registerReceiver(setRingtoneReceiver, ringtoneFilter);
            }
        }

        // Subscribes to the playlist manager's loaded, not-loaded, saved, expanded and error
        // broadcasts, which the receiver handles in that order of checks.
        if (playlistManagerReceiver == null) {
            IntentFilter playlistManagerFilter = new IntentFilter("com.dalvitix.dev10.englishaudiobiblecev.Audio39414.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistManagerFilter.addAction("com.dalvitix.dev10.englishaudiobiblecev.Audio39414.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistManagerFilter.addAction("com.dalvitix.dev10.englishaudiobiblecev.Audio39414.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistManagerFilter.addAction("com.dalvitix.dev10.englishaudiobiblecev.Audio39414.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistManagerFilter.addAction("com.dalvitix.dev10.englishaudiobiblecev.Audio39414.PlaylistManager.broadcast.ERROR");
            playlistManagerFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                broadcastManager.registerReceiver(playlistManagerReceiver, playlistManagerFilter);
            }
        }

        // This may run before the service connects. In that case the bar shows the no-track state
        // until onServiceConnected calls it again.
        updateControls();
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // Expandable playlists check the manager's status on return. EXPANDED starts a fresh
        // expansion and ends here, and SAVED reloads the file with a 24 h maxAge. Other statuses
        // leave the current playlist as it is.
        if (playlistExpandable) {
            AdManager.refresh();

            PlaylistStatus playlistStatus = Audio39414_PlaylistManager.getStatus(this);
            if (playlistStatus == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            if (playlistStatus == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Called when the back button is pressed. Can be overridden.
     */
    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Stores the list scroll position and the playlist's player state and index, so
        // refreshAdapter can scroll back after a reload.
        savePlaylistPosition();

        // Even when calling onRetainCustomNonConfigurationInstance(),
        //   the getter comes after onPause(), so we have to set a flag here.
        configChanging = false;
    }

    @Override
    public final void refreshAds() {
        super.refreshAds();
        // Do immediate ad loads
        LinearLayout contentAdLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
        AdManager.loadBanner(this, contentAdLayout);
    }

    @Override
    protected void onStop() {
        // Persists the playlist, stops background work, unbinds the player, unregisters every
        // receiver, and drops cached views.
        super.onStop();

        if (playlistExpandable) {
            // Saving is skipped while the manager is saving or expanding, so a save request does
            // not overlap work the manager is already doing.
            if (!Audio39414_PlaylistManager.isSavingOrExpanding(this)) {
                savePlaylist();
            }
        }

        // The cache sync task is cancelled with interruption allowed, and its reference is dropped
        // so a later start creates a new one.
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        // Unbinding only when bound. Both flags are reset so the next onStart binds again.
        if (serviceBound) {
            unbindService(playerConnection);
            serviceBound = false;
            serviceBinding = false;
        }

        if (audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (setRingtoneReceiver != null) {
            broadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }

        if (playlistManagerReceiver != null) {
            broadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // Cached views are cleared so the next updateControls finds them again. A null
        // trackTitleView also tells updateControls to rewrite the title from the service.
        trackTitleView = null;
        seekBar = null;

        // Make sure we don't keep spinning
        hideRefreshIcon();
    }

    @Override
    protected void onDestroy() {
        // A running metadata fetch is cancelled, and pending state is dropped, before the base
        // class destroys the activity.
        if (infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
        }

        pendingItem = null;

        if (blinkTimer != null) {
            blinkTimer.stop();
        }
        audioService = null;

        super.onDestroy();
    }


    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Sets the flag before handing back the base class's retained object.
        configChanging = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Writes every key that onCreate reads back. The scroll offset is captured from the live
        // dialog view only while the dialog is showing.
        super.onSaveInstanceState(outState);

        // Error recovery
        if (pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);

        // Track info dialog
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll position is taken from the dialog's scroll view at save time. Without a
        // visible dialog, no "TrackInfoScrollY" entry is written.
        if (showingTrackInfo && (trackInfoView != null)) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);

        // UI State
        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefresh);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {

        super.onRestoreInstanceState(savedInstanceState);
    }

    //endregion

    //region PLAYLIST METHODS

    private void expandPlaylist() {

        // Builds a playlist shell with only path, modes and owner, publishes it to the manager,
        // and then asks the manager to fill it from the resource arrays and save it afterwards.
        // The result arrives as PLAYLIST_EXPANDED or as an ERROR broadcast with status
        // ERROR_EXPANDING.
        Intent refreshIntent = new Intent("com.dalvitix.dev10.englishaudiobiblecev.Audio39414.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio39414_PlaylistManager.class);

        // Create new static playlist
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.path = "Audio39414/playlist_341947_214224_39414";
        builder.loadMode = Playlist.LoadMode.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();

        // Register this activity with this playlist
        builder.ownerClassName = getClass().getName();
        // Published before the service is started, so the EXPAND action finds this shell as the
        // manager's loaded playlist.
        Audio39414_PlaylistManager.setLoadedPlaylist(builder.build());

        refreshIntent.putExtra("com.dalvitix.dev10.englishaudiobiblecev.PlaylistManager.extra.FILES_RES_ID", R.array.Audio39414_track_files);
        refreshIntent.putExtra("com.dalvitix.dev10.englishaudiobiblecev.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio39414_track_titles);
        refreshIntent.putExtra("com.dalvitix.dev10.englishaudiobiblecev.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio39414_track_descriptions);
        refreshIntent.putExtra("com.dalvitix.dev10.englishaudiobiblecev.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio39414_track_types);
        refreshIntent.putExtra("com.dalvitix.dev10.englishaudiobiblecev.PlaylistManager.extra.FILENAME", DEFAULT_AUDIO_FILENAME);
        // Asks the manager to save the expanded playlist under DEFAULT_AUDIO_FILENAME once
        // expansion finishes.
        refreshIntent.putExtra("com.dalvitix.dev10.englishaudiobiblecev.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(refreshIntent);
        // The spinner runs until the receiver sees PLAYLIST_EXPANDED or an ERROR_EXPANDING status,
        // or until onStop.
        showRefreshIcon();
    }

    /**
     * Attaches the adapter on first use or gives the existing adapter the current playlist,
     * scrolls back to the saved row, and then starts a pending autoplay if both a playlist and a
     * service exist.
     */
    private void refreshAdapter() {
        if (recyclerView == null) {
            return;
        }
        // The adapter receives this activity as context and as both callback listeners, plus the
        // row layout.
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this,
                    this, playlist, R.layout.audio_list_row_audio39414));
        }
        else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        // Scroll to last position
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        // Restores the first visible row saved by savePlaylistPosition, defaulting to row 0.
        if (prefs != null) {
            int index = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }

        // Start any pending auto play
        if ((playlist != null) && (audioService != null)) {
            // Autoplay starts only when the service is stopped, or paused on a different playlist,
            // so it never interrupts playback already running. The request is cleared either way,
            // so it is not retried later.
            if (autoPlayTrack >= 0) {
                boolean playingCurrentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !playingCurrentPlaylist)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
                autoPlayFirst = false;
            }
            else if (autoPlayFirst) {
                boolean playingCurrentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !playingCurrentPlaylist)) {
                    playTrack(0);
                }
                autoPlayFirst = false;
            }
        }
    }

    //endregion

    //region PLAYLIST CONTROLS

    @Override
    public final void onItemClick(int position) {
        // A negative position means the tap did not map to a row.
        if (position < 0) {
            return;
        }

        playTrack(position);

        buildEventName();
        getString(R.string.Audio39414_activity_title);

        // Logs a play event for this screen.
        Analytics.logEvent("Audio", "Play", "Audio39414");
    }

    /**
     * Moves the playlist's current index, hands the playlist to the service, and sends a play
     * intent with TRACK_INDEX. If the service is not bound yet, it binds with the same intent and
     * lets onServiceConnected refresh the bar.
     */
    private void playTrack(int position) {
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }

        // The adapter supplies the row's item. A tap with no adapter, no item at that position or
        // no service only moves the playlist index.
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem audioItem = (adapter != null) ? (AudioItem) adapter.getItem(position) : null;

        if ((audioItem != null) && (audioService != null)) {
            audioService.setPlaylist(playlist);
            audioService.retryCount = 0;
            audioService.setAutoPlay(false);

            // Service will notify other apps we are playing audio
            Intent serviceIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            serviceIntent.putExtra("com.dalvitix.dev10.englishaudiobiblecev.extra.TRACK_INDEX", position);
            startService(serviceIntent);

            // update the current playing
            trackTitleView = null;

            // If we didn't bind to the service because we were already playing, we can bind now
            if (!serviceBound) {
                // Bound late, when the service was started but not bound. updateControls is then
                // left to onServiceConnected, which is why this branch returns.
                serviceBinding = true;
                bindService(serviceIntent, playerConnection, Context.BIND_AUTO_CREATE);
                return;
            }
            updateControls();
        }
    }

    /**
     * Opens the PREFS_NAME file that holds the shuffle and repeat choices.
     */
    private SharedPreferences getAudioPreferences() {
        return getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
    }

    /**
     * Applies a repeat mode to the service and the local playlist, redraws the icon, stores the
     * mode's name under REPEAT_MODE, and shows the message if it is not empty. Menu selections
     * pass null, so they update silently.
     */
    private void applyRepeatMode(Playlist.RepeatMode mode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }

        if (playlist != null) {
            playlist.repeatMode = mode;
        }

        updateRepeatIcon(mode);

        SharedPreferences prefs = getAudioPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                // commit writes synchronously, so a getRepeatMode call right after this reads the
                // new mode.
                editor.commit();
            }
        }

        if ((message != null) && (message.length() > 0)) {
            showToast(message);
        }
    }

    /**
     * Sets the mode on our playlist and shuffles it for SHUFFLE, mirrors the mode on the service's
     * playlist, redraws the icon, and stores the mode's name under PLAYLIST_MODE. Switching to
     * SEQUENTIAL only changes the mode field here.
     */
    private void applyShuffleMode(Playlist.ShuffleMode mode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        Playlist audioServicePlaylist = null;
        if (audioService != null) {
            audioServicePlaylist = audioService.getPlaylist();
        }

        if (audioServicePlaylist != null) {
            audioServicePlaylist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                // shuffle the service playlist unless it shares our order
                if ((playlist == null) || !audioServicePlaylist.hasSameOrder(playlist)) {
                    // A service playlist with the same order as ours, such as the instance adopted
                    // in onServiceConnected and shuffled just above, is not shuffled a second
                    // time.
                    audioServicePlaylist.shuffle();
                }
            }
        }

        updateShuffleIcon(mode);

        SharedPreferences prefs = getAudioPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }

        if ((message != null) && (message.length() > 0)) {
            showToast(message);
        }
    }

    /**
     * Reads REPEAT_MODE with OFF as the default. valueOf throws IllegalArgumentException for a
     * stored name that is not a RepeatMode constant. The playlist, service and OFF fallback chain
     * runs only when no preferences object is returned.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode mode = null;

        SharedPreferences prefs = getAudioPreferences();
        if (prefs != null) {
            mode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE",
                    Playlist.RepeatMode.OFF.name()));
        }
        if (mode == null) {
            // No stored preference for repeat mode
            if (playlist != null) {
                mode = playlist.repeatMode;
            }
            else if (audioService != null) {
                mode = audioService.getRepeatMode();
            }
            else {
                mode = Playlist.RepeatMode.OFF;
            }
        }

        return mode;
    }

    /**
     * Same scheme as getRepeatMode, with PLAYLIST_MODE and a SEQUENTIAL default. The stored text
     * must be a ShuffleMode constant name.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode mode = null;

        SharedPreferences prefs = getAudioPreferences();
        if (prefs != null) {
            mode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE",
                    Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        if (mode == null) {
            // No stored preference for shuffle mode
            if (playlist != null) {
                mode = playlist.shuffleMode;
            }
            else if (audioService != null) {
                mode = audioService.getShuffleMode();
            }
            else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return mode;
    }

    /**
     * Saves the first fully visible row. NO_POSITION, for example with an empty or not yet laid
     * out list, is stored as 0, so a restore always has a valid row to scroll to.
     */
    private void savePlaylistPosition() {
        if (layoutManager != null) {
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == RecyclerView.NO_POSITION) {
                listIndex = 0;
            }

            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", listIndex);
                    if (playlist != null) {
                        // The player state is stored by its enum name, together with the current
                        // index, only when a playlist exists.
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    //endregion

    //region MENUS

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The menu is inflated first, and then items are removed or kept according to the share
        // and refresh flags.
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (shareMenuAllowed) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else {
            menu.removeItem(R.id.share);
        }

        // The refresh item is kept only when needRefresh is true. Its reference lets
        // showRefreshIcon expand it as a progress view, and a deferred spinner request is honoured
        // now.
        if (needRefresh) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                showRefreshIcon();
            }
        }
        else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        // The base class adds its own items to the inflated menu and decides the return value.
        return super.createOptionsMenu(inflater, menu);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Checks the sub-menu entry that matches the stored shuffle mode, so the sub-menu opens
        // with the current choice marked.
        MenuItem shuffleMenu = menu.findItem(R.id.shuffle_mode);
        if (shuffleMenu != null) {
            SubMenu subMenu = shuffleMenu.getSubMenu();
            if (subMenu != null) {
                MenuItem item = null;
                Playlist.ShuffleMode mode = getShuffleMode();
                if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
                    item = subMenu.findItem(R.id.shuffle_mode_off);
                }
                else {
                    item = subMenu.findItem(R.id.shuffle_mode_on);
                }
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        MenuItem repeatMenu = menu.findItem(R.id.repeat_mode);
        if (repeatMenu != null) {
            SubMenu subMenu = repeatMenu.getSubMenu();
            if (subMenu != null) {
                MenuItem item = null;
                Playlist.RepeatMode mode = getRepeatMode();
                // Any mode other than ONE_TRACK or ALL_TRACKS checks the off entry.
                switch (mode) {
                    case ONE_TRACK:
                        item = subMenu.findItem(R.id.repeat_mode_single);
                        break;
                    case ALL_TRACKS:
                        item = subMenu.findItem(R.id.repeat_mode_all);
                        break;
                    default:
                        item = subMenu.findItem(R.id.repeat_mode_off);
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
        // handled stays false for unmatched ids, so the base class also gets the item.
        boolean handled = false;
        switch (item.getItemId()) {
            case R.id.goto_current_track:
                // Scrolls to the service playlist's current row, but only when the service is
                // playing our playlist. Otherwise a toast says there is no current track.
                if (isPlayingCurrentPlaylist() && audioService.getPlaylist().getCurrentIndex() != -1) {
                    layoutManager.scrollToPosition(audioService.getPlaylist().getCurrentIndex());
                }
                else {
                    Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                }
                handled = true;
                break;

            case R.id.refresh:
                // The scroll position is saved before expanding, so refreshAdapter can restore it
                // when PLAYLIST_EXPANDED arrives.
                savePlaylistPosition();
                expandPlaylist();

                buildEventName();
                getString(R.string.Audio39414_activity_title);

                Analytics.logEvent("Audio", "Refresh", "Audio39414");
                Analytics.logDetail("Audio", "Refresh", null);
                handled = true;
                break;

            // Share text is chosen in order: the service's now-playing text plus a shareable URI
            // of its current item; otherwise the local current item through buildShareText; and
            // the label fallback if both give nothing.
            case R.id.share: {
                String shareText = "";
                if ((audioService != null) && audioService.hasTrack()) {
                    String streamName = audioService.getNowPlayingText();
                    // A now-playing text equal to the no-track string is not shared.
                    if ((streamName != null) && (streamName.length() > 0) && !streamName.equals(getString(R.string.no_track))) {
                        shareText = getString(R.string.listening_to, streamName);
                    }
                    AudioItem currentTrack = audioService.getCurrentItem();
                    if ((currentTrack != null) && currentTrack.hasShareableUri()) {
                        if (shareText.length() > 0) {
                            shareText += " ";
                        }
                        shareText += currentTrack.uri;
                    }
                }
                else if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
                    AudioItem currentTrack = playlist.getCurrentItem();
                    shareText = buildShareText(currentTrack);
                }
                if (shareText.length() == 0) {
                    shareText = getString(R.string.listening_to,
                            PlaybackLabels.getLabel(this, currentTrackIndex));
                }

                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, shareText);
                startActivity(intent);

                handled = true;
                break;
            }

            // Both shuffle entries return handled false, so the base class is also offered the
            // item after the mode is applied.
            case R.id.shuffle_mode_off:
                applyShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;

            case R.id.shuffle_mode_on:
                applyShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;

            // The repeat entries act only when a playlist exists. Without one the item falls
            // through to the base class.
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    applyRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    applyRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_all:
                if (playlist != null) {
                    applyRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;

            // Sends the service's stop action as a start command. The stop item is reported as
            // handled even without a service.
            case R.id.stop:
                if (audioService != null) {
                    // Tell the audio service to stop
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }

                handled = true;
                break;

            default:
        }

        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * True only when a service is connected, a local playlist exists, and the service's playlist
     * is the same playlist as ours.
     */
    private boolean isPlayingCurrentPlaylist() {
        return (audioService != null) &&
                (playlist != null) &&
                (playlist.isSamePlaylist(audioService.getPlaylist()));
    }

    //endregion

    //region CONTEXT MENU METHODS

    @Override
    public final void onCreateItemContextMenu(final ContextMenu menu, final int index) {
        // Don't bother with a menu on separators
        if ((playlist != null) && playlist.isValidIndex(index)) {
            // An item id of index lets onContextItemSelected find the row again. Invalid indexes,
            // such as separators, get no menu at all.
            final AudioItem audioItem = playlist.getItem(index);
            if (audioItem != null) {
                menu.setHeaderTitle(audioItem.title);
                menu.add(MENU_GROUP_TRACK_INFO, index, 0, R.string.audio_context_menu_track_info);
            }
            else
            {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // The ringtone entry also needs telephony, because a device without a phone cannot use
            // a ringtone.
            if (ringtoneAllowed && hasTelephony()) {
                menu.add(MENU_GROUP_RINGTONE, index, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationAllowed)
            {
                menu.add(MENU_GROUP_NOTIFICATION, index, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmAllowed)
            {
                menu.add(MENU_GROUP_ALARM, index, 0, R.string.audio_context_menu_alarm_sound);
            }

            if (shareAllowed) {
                menu.add(MENU_GROUP_SHARE, index, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        Intent intent = null;

        // The item id carries the playlist row index. -1 marks an item that is not one of ours, so
        // it goes straight to the base class.
        int index = item.getItemId();
        if (index == -1) {
            return super.onContextItemSelected(item);
        }

        switch (item.getGroupId()) {
            // Setting pendingItem before showDialog is required, because onPrepareDialog reads it
            // to choose and start the metadata fetch.
            case MENU_GROUP_TRACK_INFO:
                if (playlist != null) {
                    final AudioItem audioItem = this.playlist.getItem(index);
                    if (audioItem != null) {
                        audioItem.type.isLiveStream();
                        pendingItem = audioItem;
                        showDialog(DIALOG_TRACK_INFO_PROGRESS_ID);
                    }
                }
                return true;

            case MENU_GROUP_RINGTONE:
                // The sound actions first need permission to write system settings, then external
                // storage permission. A missing write-settings permission detours through the
                // settings screen, and onActivityResult resumes the chain.
                if (ringtoneAllowed) {
                    if (canWriteSettings()) {
                        requestStoragePermission(MENU_GROUP_RINGTONE, index);
                    }
                    else {
                        requestWriteSettings(MENU_GROUP_RINGTONE, index);
                    }
                }
                break;
            case MENU_GROUP_NOTIFICATION:
                if (notificationAllowed) {
                    if (canWriteSettings()) {
                        requestStoragePermission(MENU_GROUP_NOTIFICATION, index);
                    }
                    else {
                        requestWriteSettings(MENU_GROUP_NOTIFICATION, index);
                    }
                }
                break;
            case MENU_GROUP_ALARM:
                if (alarmAllowed) {
                    if (canWriteSettings()) {
                        requestStoragePermission(MENU_GROUP_ALARM, index);
                    }
                    else {
                        requestWriteSettings(MENU_GROUP_ALARM, index);
                    }
                }
                break;

            // Shares one row through buildShareText, with a toast when the row or the playlist is
            // missing.
            case MENU_GROUP_SHARE:
                if (shareAllowed) {
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null) {
                            String shareText = buildShareText(audioItem);
                            if (shareText.length() == 0) {
                                shareText = getString(R.string.listening_to,
                                        PlaybackLabels.getLabel(this, currentTrackIndex));
                            }

                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, shareText);
                        }
                        else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                    else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (intent != null) {
                        startActivity(intent);
                    }
                }
                break;

            // Download and play. A PendingIntent for the AudioService PLAY action carries the row,
            // the playlist id, the manager action prefix and a PendingIntent that reloads the
            // playlist file. The cache service fires it when the download finishes. Fresh request
            // codes from IdGenerator keep PendingIntents distinct, because intents that differ
            // only in extras would otherwise be matched to one existing PendingIntent.
            case 11:
                // Download and play when ready
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(index);
                    if ((audioItem != null) && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        int requestCode = IdGenerator.next();
                        Playlist currentPlaylist = playlist;
                        String title = audioItem.title;
                        Intent playIntent = new Intent("com.dalvitix.dev10.englishaudiobiblecev.audio.action.PLAY", null,
                                this, AudioService.class);
                        playIntent.putExtra("com.dalvitix.dev10.englishaudiobiblecev.extra.TRACK_INDEX", index);
                        playIntent.putExtra("com.dalvitix.dev10.englishaudiobiblecev.extra.PLAYER_TYPE", 0);
                        if (currentPlaylist != null) {
                            playIntent.putExtra("com.dalvitix.dev10.englishaudiobiblecev.extra.PLAYLIST_ID", currentPlaylist.id);
                        }
                        playIntent.putExtra("com.dalvitix.dev10.englishaudiobiblecev.extra.PLAYLIST_MANAGER_PREFIX",
                                Audio39414_PlaylistManager.getActionPrefix());
                        if ((title != null) && !title.isEmpty()) {
                            playIntent.putExtra("com.dalvitix.dev10.englishaudiobiblecev.extra.TITLE", title);
                        }
                        Intent loadIntent = Audio39414_PlaylistManager.createLoadIntent(this, DEFAULT_AUDIO_FILENAME);
                        playIntent.putExtra("com.dalvitix.dev10.englishaudiobiblecev.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                        PendingIntent pendingIntent = PendingIntent.getService(this,
                                requestCode, playIntent, 0);
                        if (pendingIntent != null) {
                            // A connected cache service gets the call directly. Otherwise a
                            // DOWNLOAD intent with the same URI and autoplay data starts the
                            // service.
                            if (audioCacheService != null) {
                                // The audio cache service is already started, call it directly
                                audioCacheService.downloadFile(audioItem.uri,
                                        false /*play*/, true /*autoPlay*/, pendingIntent);
                            }
                            else {
                                // Start the audio cache service and let it play when ready
                                Intent startIntent = new Intent("com.dalvitix.dev10.englishaudiobiblecev.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                startIntent.putExtra("com.dalvitix.dev10.englishaudiobiblecev.extra.FROM_URI", audioItem.uri);
                                startIntent.putExtra("com.dalvitix.dev10.englishaudiobiblecev.extra.AUTOPLAY", true);
                                startIntent.putExtra("com.dalvitix.dev10.englishaudiobiblecev.extra.AUTOPLAY_INTENT", pendingIntent);
                                startService(startIntent);
                            }

                            // TRACKING
                            buildEventName();
                            getString(R.string.Audio39414_activity_title);
                            Analytics.logEvent("Audio", "Play", "Audio39414");
                        }
                        else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;

            // Download without playing. Live streams and items that cannot be downloaded are
            // skipped.
            case 12:
                // Download without playing
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(index);
                    if ((audioItem != null) && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        if (audioCacheService != null) {
                            audioCacheService.downloadFile(audioItem.uri);
                        }
                        else {
                            Intent startIntent = new Intent("com.dalvitix.dev10.englishaudiobiblecev.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                            startIntent.putExtra("com.dalvitix.dev10.englishaudiobiblecev.extra.FROM_URI", audioItem.uri);
                            startIntent.putExtra("com.dalvitix.dev10.englishaudiobiblecev.extra.AUTOPLAY", false);
                            startService(startIntent);
                        }
                    }
                }
                break;

            // Cancelling a download needs the cache service to be connected already. Otherwise
            // nothing happens.
            case 13:
                if ((playlist != null) && (audioCacheService != null)) {
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null) {
                        audioCacheService.cancelDownload(audioItem.uri);
                    }
                }
                break;

            // Both ids play the row exactly as a tap does, including the analytics event.
            case 14:
            case 15:
                playTrack(index);
                buildEventName();
                getString(R.string.Audio39414_activity_title);
                Analytics.logEvent("Audio", "Play", "Audio39414");
                break;

            // Pause is sent only when the service is playing our playlist and this row is its
            // current one.
            case 16:
                if ((audioService != null) && (playlist != null)
                        && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                    audioService.retryCount = 0;
                    audioService.setAutoPlay(false);
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
                break;

            // Stop uses the same guard as pause.
            case 17:
                if ((audioService != null) && (playlist != null)
                        && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                    audioService.retryCount = 0;
                    audioService.setAutoPlay(false);
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                break;

            // For the current row of a playing playlist, it seeks the player to 0 and clears the
            // stored progress. For other rows, it only clears the stored progress, which needs the
            // cache service. Rows are redrawn only if something was reset.
            case 18:
                if ((audioService != null) && (playlist != null)) {
                    boolean reset = false;
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                        // Rewind the playing track
                        audioService.retryCount = 0;
                        audioService.setAutoPlay(false);
                        audioService.seekTo(0);
                        if (audioCacheService != null) {
                            audioCacheService.setProgress(playlist.getUri(index), 0);
                        }
                        reset = true;
                    }
                    else if (audioCacheService != null) {
                        audioCacheService.setProgress(playlist.getUri(index), 0);
                        reset = true;
                    }
                    if (reset) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;

            // Deletes the cached file, directly through the service or by starting it with a
            // DELETE intent.
            case 19:
                // Delete the cached file
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null) {
                        if (audioCacheService != null) {
                            audioCacheService.deleteFile(audioItem.uri);
                        }
                        else {
                            Intent startIntent = new Intent("com.dalvitix.dev10.englishaudiobiblecev.AudioCache.action.DELETE",
                                    null, getApplicationContext(), AudioCacheService.class);
                            startIntent.putExtra("com.dalvitix.dev10.englishaudiobiblecev.extra.FROM_URI", audioItem.uri);
                            startService(startIntent);
                        }
                    }
                }
                break;

            default:
                return super.onContextItemSelected(item);
        }
        // Every handled group, including ones whose flag made it do nothing, consumes the
        // selection.
        return true;
    }

    /**
     * Records the pending action first, because the rationale dialog and the system prompt both
     * finish asynchronously. Each path ends with the pending fields either cleared or left for
     * onRequestPermissionsResult to read.
     */
    private void requestStoragePermission(int trackMenuGroupId, int index) {
        pendingPermissionType = trackMenuGroupId;
        pendingPermissionTrack = index;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // When the platform asks for a rationale, the dialog comes first. OK requests the
            // permission, and cancel, back or any other button clears the pending action.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                String message = getString(R.string.file_save_permission_request);
                showPermissionDialog(message,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_NEGATIVE:
                                        pendingPermissionType = -1;
                                        pendingPermissionTrack = -1;
                                        return;

                                    case DialogInterface.BUTTON_POSITIVE:
                                        // The request code is the pending menu group, which
                                        // onRequestPermissionsResult switches on to pick the sound
                                        // type.
                                        ActivityCompat.requestPermissions(Audio39414.this,
                                                new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
                                                pendingPermissionType);
                                        return;

                                    default:
                                        pendingPermissionType = -1;
                                        pendingPermissionTrack = -1;
                                        return;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                pendingPermissionType = -1;
                                pendingPermissionTrack = -1;
                            }
                        });
                // The dialog now owns the flow, so the permission is not requested here.
                return;
            }
            // No need to show the user a reason to request this permission
            ActivityCompat.requestPermissions(this,
                    new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
                    trackMenuGroupId);
            return;
        }

        // We already have permission to write so do the action
        switch (trackMenuGroupId) {
            // The permission is already held, so the sound is set at once. The menu group maps to
            // the RingtoneManager type.
            case MENU_GROUP_RINGTONE:
                setRingtone(index, RingtoneManager.TYPE_RINGTONE);
                break;
            case MENU_GROUP_NOTIFICATION:
                setRingtone(index, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case MENU_GROUP_ALARM:
                setRingtone(index, RingtoneManager.TYPE_ALARM);
                break;
            default:
                break;
        }

        pendingPermissionType = -1;
        pendingPermissionTrack = -1;
    }

    /**
     * The same listener serves both buttons and tells them apart by the which value. The cancel
     * listener covers back presses and taps outside the dialog.
     */
    private void showPermissionDialog(String message,
                                      DialogInterface.OnClickListener listener,
                                      DialogInterface.OnCancelListener onCancelListener) {
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(onCancelListener)
                .create()
                .show();
    }

    /**
     * The request code is the menu group stored in requestStoragePermission, and the row comes
     * from pendingPermissionTrack. An empty result array means the request was interrupted, and
     * then nothing is set.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        switch (requestCode) {
            case MENU_GROUP_RINGTONE: {
                // If request is cancelled, the result arrays are empty.
                if ((grantResults.length > 0)
                        && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setRingtone(pendingPermissionTrack, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case MENU_GROUP_NOTIFICATION: {
                if ((grantResults.length > 0)
                        && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setRingtone(pendingPermissionTrack, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case MENU_GROUP_ALARM: {
                if ((grantResults.length > 0)
                        && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setRingtone(pendingPermissionTrack, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        // The pending action is cleared after every result, including codes handled by the base
        // class.
        pendingPermissionType = -1;
        pendingPermissionTrack = -1;
    }

    /**
     * Explains the need for the write-settings permission, and on OK opens the system screen for
     * this package with request code 50. onActivityResult then re-checks the permission and
     * continues to the storage step.
     */
    private void requestWriteSettings(int trackMenuGroupId, int index) {
        pendingPermissionType = trackMenuGroupId;
        pendingPermissionTrack = index;
        String message = getString(R.string.write_settings_permission_request);
        showPermissionDialog(message,
                new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingPermissionType = -1;
                                pendingPermissionTrack = -1;
                                return;

                            case DialogInterface.BUTTON_POSITIVE: {
                                // Let the user grant the write settings permission
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.dalvitix.dev10.englishaudiobiblecev"));
                                startActivityForResult(intent, 50);
                                return;
                            }

                            default:
                                pendingPermissionType = -1;
                                pendingPermissionTrack = -1;
                                return;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        pendingPermissionType = -1;
                        pendingPermissionTrack = -1;
                    }
                });
    }

    /**
     * Before Android M, no separate grant is needed, so the check returns true.
     */
    private boolean canWriteSettings() {
        boolean result = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            result = Settings.System.canWrite(this);
        }
        return result;
    }

    /**
     * Metadata callbacks call this, possibly off the main thread. It clears the fetch state at
     * once, then posts to the main handler to close the progress dialog, fill the info fields and
     * show the info dialog.
     */
    void loadTrackInfo(final AudioItem item, final StreamMetadata streamMetadata) {
        infoTask = null;
        pendingItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    // NOTE: Dismiss dialog from UI thread
                    removeDialog(DIALOG_TRACK_INFO_PROGRESS_ID);

                    // empty() is compared by reference, so only that exact shared instance counts
                    // as no metadata.
                    if ((streamMetadata != null) && (streamMetadata != StreamMetadata.empty())) {
                        final String text = System.getProperty("line.separator");
                        if (streamMetadata.getSongTitle().length() > 0) {
                            // A song title appears after a blank line. For example, an item titled
                            // "Station" with song "Tune" becomes "Station", line break, line
                            // break, "Tune".
                            trackInfoTitle = item.title + text + text + streamMetadata.getSongTitle();
                        }
                        else {
                            trackInfoTitle = item.title;
                        }
                        // Builds five lines: online or offline status, current and unique
                        // listeners, peak, maximum and bitrate. A status of 0 means offline.
                        trackInfoShoutcast = getString(streamMetadata.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + text +
                                getString(R.string.metadata_current_listeners, streamMetadata.currentListeners, streamMetadata.uniqueListeners) + text +
                                getString(R.string.metadata_peak_listeners, streamMetadata.peakListeners) + text +
                                getString(R.string.metadata_max_listeners, streamMetadata.maxListeners) + text +
                                getString(R.string.metadata_bitrate, streamMetadata.bitrate);
                    }
                    else {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }

                    // Artist, album and year are cleared, so onPrepareDialog hides those sections.
                    // Only title, the stream lines and the description can show.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;

                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO_ID);

                    // Analytics records whether the item URL differs from the last known bad one.
                    if (isTrackInfoChanged(item.uri)) {
                        Analytics.logDetail("Audio", "Show Track Info", "Valid 7.html");
                    }
                    else {
                        Analytics.logDetail("Audio", "Show Track Info", "Invalid 7.html");
                    }
                }
            });
        }
    }
    /**
     * False for a null URL or one equal to lastBadHtml. True otherwise.
     */
    private boolean isTrackInfoChanged(String url) {
        return (url != null) && ! url.equals(lastBadHtml);
    }

    /**
     * Managed dialogs are created once per id and reused until removeDialog. onPrepareDialog
     * refills them on every showDialog, which is where the content and the fetch live.
     */
    @Override
    @SuppressWarnings("deprecation")
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        switch (id) {
            case DIALOG_TRACK_INFO_ID:
                // Initialize the view
                LayoutInflater inflater = LayoutInflater.from(this);
                // Inflated without a parent, because the AlertDialog supplies the container. The
                // view is kept so onPrepareDialog and onSaveInstanceState can reach its children.
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);

                dialog = new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
                                // OK and cancel both clear the flag, so a later recreation does
                                // not bring the dialog back.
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

            case DIALOG_TRACK_INFO_PROGRESS_ID:
                dialog = new ProgressDialog(this);
                ((ProgressDialog) dialog).setMessage(getString(R.string.getting_track_info));
                ((ProgressDialog) dialog).setIndeterminate(true);
                // Cancelling the progress dialog stops the fetch and drops the pending item.
                // Without a running task it does nothing.
                dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        if (infoTask != null) {
                            infoTask.cancel(true);
                            infoTask = null;
                            pendingItem = null;
                            removeDialog(DIALOG_TRACK_INFO_PROGRESS_ID);
                        }
                    }
                });
                break;

            default:
                dialog = super.onCreateDialog(id);
        }

        return dialog;
    }

    /**
     * Fills the info dialog from the trackInfo fields, or starts a metadata fetch for the progress
     * dialog.
     */
    @Override
    protected void onPrepareDialog(int id, final Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        switch (id) {
            case DIALOG_TRACK_INFO_ID:
                // Filling is skipped if the dialog is not meant to show or its view does not exist
                // yet.
                if (! showingTrackInfo
                        || (trackInfoView == null)) {
                    return;
                }

                // Title
                TextView titleTextView = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleTextView != null) {
                    if ((trackInfoTitle != null) && (trackInfoTitle.length() > 0)) {
                        titleTextView.setText(trackInfoTitle);
                    }
                    else {
                        titleTextView.setText(getString(R.string.track_has_no_title));
                    }
                }

                // Artist
                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistTextView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                // Each section's heading, divider and text become visible only for non-empty text,
                // and are GONE otherwise so no blank gap is left. Album, year, stream and
                // description follow the same pattern.
                if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (artistTextView != null) {
                        artistTextView.setText(trackInfoArtist);
                        artistTextView.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.GONE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }
                    if (artistTextView != null) {
                        artistTextView.setVisibility(View.GONE);
                    }
                }

                // Album
                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView albumTextView = (TextView) trackInfoView.findViewById(R.id.album_text);
                if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (albumTextView != null) {
                        albumTextView.setText(trackInfoAlbum);
                        albumTextView.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.GONE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.GONE);
                    }
                    if (albumTextView != null) {
                        albumTextView.setVisibility(View.GONE);
                    }
                }

                // Year
                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView yearTextView = (TextView) trackInfoView.findViewById(R.id.year_text);
                if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (yearTextView != null) {
                        yearTextView.setText(trackInfoYear);
                        yearTextView.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.GONE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.GONE);
                    }
                    if (yearTextView != null) {
                        yearTextView.setVisibility(View.GONE);
                    }
                }

                // Shoutcast
                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastTextView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastTextView != null) {
                        shoutcastTextView.setText(trackInfoShoutcast);
                        shoutcastTextView.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.GONE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.GONE);
                    }
                    if (shoutcastTextView != null) {
                        shoutcastTextView.setVisibility(View.GONE);
                    }
                }

                // Description
                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionTextView = (TextView) trackInfoView.findViewById(R.id.description_text);
                if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (descriptionTextView != null) {
                        descriptionTextView.setText(trackInfoDescription);
                        descriptionTextView.setVisibility(View.VISIBLE);
                        // The scroll is restored in a posted runnable, because scrollTo has no
                        // effect until the text has been laid out.
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // Restore the scroll position once laid out
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                }
                else {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.GONE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.GONE);
                    }
                    if (descriptionTextView != null) {
                        descriptionTextView.setVisibility(View.GONE);
                    }
                }
                break;

            // Chooses a fetcher for pendingItem. A live stream uses MediaLoader, unless its URL is
            // the last known bad one, in which case empty metadata is shown at once. An asset uses
            // AssetTrackInfoTask on an asset file descriptor. Anything else uses
            // RemoteMetadataTask. Each path records the task in infoTask so it can be cancelled.
            case DIALOG_TRACK_INFO_PROGRESS_ID:
                if (pendingItem != null) {
                    final AudioItem item = pendingItem;
                    if (item.type.isLiveStream()) {
                        if (isTrackInfoChanged(item.uri)) {
                            pendingItem = item;
                            MediaLoader.LoadCallback streamListener = new Audio39414ResultListener(this, item);
                            MediaLoader task = new MediaLoader(streamListener);
                            infoTask = task;
                            task.execute(new String[] { item.uri });
                            return;
                        }

                        loadTrackInfo(item, StreamMetadata.empty());
                        return;
                    }

                    pendingItem = item;

                    MetadataCallback streamMetadataListener = new Audio39414MetadataCallback(this, item);
                    if (item.isAsset()) {
                        AssetTrackInfoTask task = new AssetTrackInfoTask(streamMetadataListener);
                        infoTask = task;
                        try {
                            String filename = item.uri;
                            String folder = playlist != null ? playlist.folder : null;
                            // A non-empty playlist folder is prefixed to the item's URI. For
                            // example, folder "a" and URI "b.mp3" open asset "a/b.mp3".
                            if ((folder != null) && !"".equals(folder)) {
                                filename = folder + "/" + filename;
                            }
                            // openFd throws IOException for a missing asset or one stored
                            // compressed in the package.
                            task.execute(new AssetFileDescriptor[] { getAssets().openFd(filename) });
                            return;
                        }
                        catch (IOException e) {
                            // On failure the fetch state is cleared and an error runnable is
                            // posted to the main handler.
                            e.printStackTrace();
                            infoTask = null;
                            pendingItem = null;

                            if (handler != null) {
                                handler.post(new Audio39414ErrorRunnable(this, item));
                            }
                            return;
                        }
                    }

                    RemoteMetadataTask task = new RemoteMetadataTask(streamMetadataListener);
                    infoTask = task;
                    task.execute(new String[] { item.uri });
                    return;
                }

                // With no pending item, a toast runnable is posted and the failure is logged to
                // analytics.
                if (handler != null) {
                    handler.post(new Audio39414ToastRunnable(this));
                }
                Analytics.logDetail("Audio", "Show Track Info",
                        "Error (AudioItem null)");
                break;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // 50 is the request code from requestWriteSettings. If the grant now holds, the storage
        // step resumes with the stored group and row. Otherwise the pending action is dropped.
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if ((pendingPermissionType != -1)
                        && (pendingPermissionTrack != -1)) {
                    requestStoragePermission(pendingPermissionType, pendingPermissionTrack);
                }
            }
            else {
                pendingPermissionType = -1;
                pendingPermissionTrack = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    //endregion

    //region SETTINGS METHODS

    private boolean hasTelephony() {
        // A missing TelephonyManager counts as having telephony. Only a reported PHONE_TYPE_NONE
        // means no phone.
        TelephonyManager telephonyManager =
                (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        return (telephonyManager == null)
                || (telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    private void setRingtone(int index, int type) {
        // Needs mounted external storage, a playlist and a valid row. Live streams, and ringtones
        // on devices without telephony, are refused with a toast.
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()))
        {
            if (playlist != null)
            {
                AudioItem audioItem = null;
                if (playlist.isValidIndex(index)) {
                    audioItem = playlist.getItem(index);
                }
                if (audioItem != null)
                {
                    if (audioItem.type.isLiveStream()) {
                        String typeName = getRingtoneLabel(type);

                        String message =
                                getString(R.string.unable_to_set_live_stream, typeName);
                        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                        return;
                    }

                    if (! hasTelephony() && (type == RingtoneManager.TYPE_RINGTONE)) {
                        String message =
                                getString(R.string.unable_to_set_ringtone_on_wifi);
                        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                        return;
                    }

                    // A service handles the download so an orientation change doesn't interrupt it
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    // SetRingtoneService gets the item, the playlist folder and the sound type.
                    // Its outcome comes back as RINGTONE_SET or ERROR broadcasts.
                    intent.putExtra("com.dalvitix.dev10.englishaudiobiblecev.SetRingtoneService.AUDIO_ITEM", audioItem);
                    intent.putExtra("com.dalvitix.dev10.englishaudiobiblecev.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("com.dalvitix.dev10.englishaudiobiblecev.SetRingtoneService.RINGTONE_TYPE", type);
                    startService(intent);
                }
                else
                {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            }
            else
            {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else {
            String typeName = getRingtoneLabel(type);

            String message =
                    getString(R.string.unable_to_set_no_external_storage, typeName);
            Toast.makeText(this, message, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Maps the three RingtoneManager types to display strings. Any other value throws
     * IllegalArgumentException.
     */
    private String getRingtoneLabel(int type) {
        String typeName = null;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                typeName = getString(R.string.ringtone);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                typeName = getString(R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_ALARM:
                typeName = getString(R.string.alarm_sound);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return typeName;
    }

    private String buildShareText(AudioItem currentTrack) {
        // A titled item becomes title (album, artist, year), leaving out empty parts, followed by
        // a shareable URI. For example, album "A" and year "Y" with no artist give "T (A, Y)". An
        // untitled item falls back to its URI. The result is always wrapped in the listening_to
        // string.
        String shareText = "";
        if (currentTrack != null) {
            // If we have metadata, build audio message
            String title = currentTrack.title;
            if ((title != null) && (title.length() > 0)) {
                String album = currentTrack.album;
                String artist = currentTrack.artist;
                String year = currentTrack.year;
                boolean hasAlbum = (album != null) && (album.length() > 0);
                boolean hasArtist = (artist != null) && (artist.length() > 0);
                boolean hasYear = (year != null) && (year.length() > 0);
                if (hasAlbum || hasArtist || hasYear) {
                    title += " (";
                    if (hasAlbum) {
                        title += album;
                        if (hasArtist) {
                            title += ", ";
                        }
                    }
                    if (hasArtist) {
                        title += artist;
                    }
                    if (hasYear) {
                        if (hasAlbum || hasArtist) {
                            title += ", ";
                        }
                        title += year;
                    }
                    title += ")";
                }
                if (currentTrack.hasShareableUri()) {
                    if (title.length() > 0) {
                        title += " ";
                    }
                    title += currentTrack.uri;
                }
                shareText = title;
            }
            else {
                String location = currentTrack.uri;
                if ((location != null) && (location.length() > 0)) {
                    shareText = currentTrack.uri;
                }
            }
        }

        return getString(R.string.listening_to, shareText);
    }

    //endregion

    //region MY CUSTOM METHODS

    @Override
    public void onClick(final View view) {
        // Control bar dispatch by view id. Commands go to the service as startService intents
        // using the service's own action names.
        if (view != null) {

            final int id = view.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    // Play hands over the local playlist and plays its current index, or 0 with no
                    // playlist. Player type 0 matches the bind in onStart.
                    audioService.setPlaylist(playlist);
                    audioService.retryCount = 0;

                    // Service will notify other apps we are playing audio
                    Intent serviceIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    serviceIntent.putExtra("com.dalvitix.dev10.englishaudiobiblecev.extra.TRACK_INDEX",
                            (playlist != null) ? playlist.getCurrentIndex() : 0);
                    serviceIntent.putExtra("com.dalvitix.dev10.englishaudiobiblecev.extra.PLAYER_TYPE", 0);
                    startService(serviceIntent);

                    buildEventName();
                    getString(R.string.Audio39414_activity_title);

                    Analytics.logEvent("Audio", "Play", "Audio39414");
                }
            }
            else if (id == R.id.pause) {
                if (audioService != null) {
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
            }
            else if (id == R.id.stop) {
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
            }
            else if (id == R.id.prev) {
                // Previous and next go to the service while it plays our playlist. Otherwise only
                // the local current index moves and the rows are redrawn.
                if (isPlayingCurrentPlaylist()) {
                    startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
                }
                else {
                    if (playlist != null) {
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                    else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            }
            else if (id == R.id.next) {
                if (isPlayingCurrentPlaylist()) {
                    startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                }
                else {
                    if (playlist != null) {
                        playlist.next(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                    else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            }
            else if (id == R.id.indicator_shuffle) {
                // Toggles between SEQUENTIAL and SHUFFLE with a confirming toast.
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    applyShuffleMode(Playlist.ShuffleMode.SHUFFLE,
                            getString(R.string.audio_shuffle_is_on));
                }
                else {
                    applyShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
                            getString(R.string.audio_shuffle_is_off));
                }
            }
            else if (id == R.id.indicator_repeat) {
                // Repeat cycles OFF to ONE_TRACK to ALL_TRACKS to OFF, each step with its own
                // toast.
                Playlist.RepeatMode mode = getRepeatMode();
                switch (mode)
                {
                    case OFF:
                        applyRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                                getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        applyRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                                getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        applyRepeatMode(Playlist.RepeatMode.OFF,
                                getString(R.string.repeat_is_off));
                        break;
                    default:
                        break;
                }
            }
        }
    }

    /**
     * The spinner is the refresh item's expanded action view. Without the item yet, the request is
     * kept in startProgressWhenReady for onCreateOptionsMenu.
     */
    private void showRefreshIcon() {
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            startProgressWhenReady = false;
        }
        else {
            startProgressWhenReady = true;
        }
    }
    /**
     * Collapses the spinner and clears any deferred request, so it does not start later.
     */
    private void hideRefreshIcon() {
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        startProgressWhenReady = false;
    }

    /**
     * Re-finds the seek bar each time, because onStop clears it. For our own playlist it enables
     * seeking, sets the maximum, position and times, restarts the progress loop while playing, and
     * sets the buttons. For any other state it resets the bar to the no-track view.
     */
    private void updateControls() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if ((audioService != null) && isPlayingCurrentPlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());

                    // Just switched playlist if track title null or status unset
                    if ((trackTitleView == null) || (statusText == null) ||
                            statusText.equals(getString(R.string.no_track))) {
                        // The title is rewritten from the service only after a playlist switch,
                        // when the view reference is cleared, the status is unset or it shows the
                        // no-track text. Otherwise broadcast-driven titles are kept.
                        String trackTitle = audioService.getNowPlayingText();
                        setTrackTitle(trackTitle);
                    }

                    // -1 from the service means no position. The same sentinel applies to the
                    // duration just below.
                    int currentPosition = audioService.getCurrentPosition();
                    if (currentPosition != -1) {
                        seekBar.setProgress(currentPosition);
                        String timeString = TimeFormatter.format(currentPosition);
                        setCurrentTimeText(timeString);
                    }
                    else {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }
                    int duration = audioService.getDuration();
                    if (duration != -1) {
                        String timeString = TimeFormatter.format(duration);
                        setTotalTimeText(timeString);
                    }
                    else {
                        setTotalTimeText("0:00");
                    }

                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
                else {
                    seekBar.setProgress(0);
                }
                // Only user drags seek the player, and only while it plays our playlist.
                // Programmatic progress updates come through with fromUser false and are ignored.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (fromUser && (audioService != null)) {
                            if (isPlayingCurrentPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            String timeString = TimeFormatter.format(progress);
                            setCurrentTimeText(timeString);
                        }
                    }
                    @Override
                    public final void onStartTrackingTouch(SeekBar seekBar) {
                    }
                    @Override
                    public final void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });

                setPlayButtonVisible(audioService.isPlaying());
            }
            else {
                // Not playing our playlist: seeking is disabled, times reset to 0:00, the title
                // shows no track, and the rows are redrawn to clear any playing marks.
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                setPlayButtonVisible(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTrackTitle(getString(R.string.no_track));
                startTitleBlink();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Asks the manager to load DEFAULT_AUDIO_FILENAME if its copy is not older than maxAge.
     * PLAYLIST_LOADED or PLAYLIST_NOT_LOADED comes back, and the latter leads to an expansion.
     */
    private void loadPlaylist(long maxAge) {
        final Intent intent = new Intent("com.dalvitix.dev10.englishaudiobiblecev.Audio39414.PlaylistManager.action.LOAD", null, this, Audio39414_PlaylistManager.class);

        intent.putExtra("com.dalvitix.dev10.englishaudiobiblecev.PlaylistManager.extra.FILENAME", DEFAULT_AUDIO_FILENAME);
        intent.putExtra("com.dalvitix.dev10.englishaudiobiblecev.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);

        startService(intent);
    }

    private void savePlaylist() {
        final Intent intent = new Intent("com.dalvitix.dev10.englishaudiobiblecev.Audio39414.PlaylistManager.action.SAVE", null, this, Audio39414_PlaylistManager.class);

        intent.putExtra("com.dalvitix.dev10.englishaudiobiblecev.PlaylistManager.extra.FILENAME", DEFAULT_AUDIO_FILENAME);
        // The playlist is published before the service starts, so the SAVE action finds the
        // playlist to write.
        Audio39414_PlaylistManager.setLoadedPlaylist(playlist);

        startService(intent);
    }

    /**
     * Shows pause instead of play only when the argument is true and the service is playing our
     * playlist. For example, true while another playlist plays still shows play.
     */
    private void setPlayButtonVisible(boolean isPlaying) {
        boolean isStreamPlaying = (isPlaying && isPlayingCurrentPlaylist());

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (isStreamPlaying) {
                playButton.setVisibility(View.GONE);
            }
            else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (isStreamPlaying) {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * SHUFFLE keeps the current drawable and switches to the primary colour. SEQUENTIAL, and any
     * other value, resets the drawable and uses the secondary colour.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode) {
        ImageButton shuffleButton = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            switch (shuffleMode) {
                case SEQUENTIAL:
                    shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    shuffleButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * ONE_TRACK uses the repeat-one drawable. ONE_TRACK and ALL_TRACKS end up in the primary
     * colour, while OFF and unknown modes use the secondary colour.
     */
    private void updateRepeatIcon(Playlist.RepeatMode repeatMode) {
        ImageView repeatIndicator = (ImageView)findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            switch (repeatMode) {
                case OFF:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatIndicator.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(ThemeUtils.getAttributeColor(this, R.attr.colorPrimary));
                    repeatIndicator.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Empty or null messages are ignored, which lets callers pass null to stay silent.
     */
    private void showToast(String message)
    {
        if ((message != null) && (message.length() > 0)) {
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
     * These setters look up their view lazily and cache it, so calls made before the view exists
     * simply do nothing.
     */
    private void setTotalTimeText(String text) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }
    private void setCurrentTimeText(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }
    /**
     * statusText is stored even when the view is missing. It is what gets saved to the bundle and
     * compared with the no-track string elsewhere.
     */
    private void setTrackTitle(String text) {
        statusText = text;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }
    /**
     * Stops the blink timer and forces the current-time text back to visible, so playing or
     * stopped states never leave it hidden mid-blink.
     */
    private void startTitleBlink() {
        if ((blinkTimer != null) && (currentTimeView != null)) {
            blinkTimer.stop();
            // Make the time visible again after blinking
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * True only when the cache service is connected and the file for this non-empty name exists at
     * the service's path.
     */
    private boolean isCachedFile(String fileName) {
        return (audioCacheService != null) && (fileName != null) && (fileName.length() > 0)
                && new File(audioCacheService.getFilePath(fileName)).exists();
    }

    /**
     * Resets the seek bar and the current-time text to 0:00, finding the seek bar again if onStop
     * cleared it.
     */
    private void resetSeekBar() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTimeText("0:00");
    }

    /**
     * Starts the paused indicator, the blinking current time.
     */
    private void startTimeBlink() {
        if (blinkTimer != null) {
            blinkTimer.start();
        }
    }

    // Hands the given playlist to the audio service, keeping the service's current track
    private void syncServicePlaylist(Playlist newPlaylist) {
        // Walk-through: if the service plays our old playlist, or a different playlist that is the
        // same one as newPlaylist, the service's current item is located in newPlaylist, first by
        // item and then by URI. For example, a service on row 3 whose item is row 5 in the new
        // list makes row 5 current. A different unrelated playlist returns without any change.
        if ((audioService != null) && (newPlaylist != null)) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.checkState();
                if (!servicePlaylist.matches(playlist)) {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    // The service's own index is kept only when its item still matches the
                    // service's current item. Otherwise the position is searched for again.
                    int index = servicePlaylist.getCurrentIndex();
                    if ((index == -1) || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        }
                        else {
                            index = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The new playlist takes the service's playback state, so rows drawn from it show
                // the right playing or paused marks.
                newPlaylist.playerState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.retryCount = 0;
        }
    }

    @Override
    protected final String getActivityType() {
        return "Audio";
    }

    @Override
    protected void onUserLeaveHint() {
    }

    //endregion

    //region RECEIVERS

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"com.dalvitix.dev10.englishaudiobiblecev.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.dalvitix.dev10.englishaudiobiblecev.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Applies manager results. A loaded or expanded playlist replaces ours, gets the stored modes,
     * is synced into the service, and is redrawn. Errors only stop the spinner for failed
     * expansions.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            boolean updateService = true;
            if ("com.dalvitix.dev10.englishaudiobiblecev.Audio39414.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // The service's playlist is not overwritten when there is no service, or when it
                // holds a different playlist.
                if ((audioService == null)
                        || ((audioService.getPlaylist() != null) && !audioService.getPlaylist().isSamePlaylist(playlist))) {
                    updateService = false;
                }
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist loadedPlaylist = Audio39414_PlaylistManager.getLoadedPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    // The stored preferences override whatever modes the loaded file carried.
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshAdapter();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    // The merged playlist is written back at once. This branch also refreshes the
                    // control bar, and restarts the paused blink when the service is paused on our
                    // playlist.
                    savePlaylist();
                    if (updateService) {
                        audioService.setPlaylist(playlist);
                        audioService.retryCount = 0;
                    }
                    updateControls();
                    if ((audioService != null) && isPlayingCurrentPlaylist()
                            && (audioService.getState() == AudioService.PlaybackState.Paused)) {
                        startTimeBlink();
                    }
                }
                return;
            }
            // No stored playlist could be loaded, so one is built by expanding the resource
            // arrays.
            if ("com.dalvitix.dev10.englishaudiobiblecev.Audio39414.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();
                return;
            }
            if ("com.dalvitix.dev10.englishaudiobiblecev.Audio39414.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                if ((audioService == null)
                        || ((audioService.getPlaylist() != null) && !audioService.getPlaylist().isSamePlaylist(playlist))) {
                    updateService = false;
                }
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist loadedPlaylist = Audio39414_PlaylistManager.getLoadedPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshAdapter();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    if (updateService) {
                        audioService.setPlaylist(playlist);
                        audioService.retryCount = 0;
                    }
                }
                // The spinner stops even when the manager had no playlist to give.
                hideRefreshIcon();
                return;
            }
            // Only ERROR broadcasts reach this block. The STATUS extra must name a PlaylistStatus
            // constant, and only ERROR_EXPANDING has a visible effect.
            if (!"com.dalvitix.dev10.englishaudiobiblecev.Audio39414.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.dalvitix.dev10.englishaudiobiblecev.Audio39414.PlaylistManager.broadcast.ERROR".equals(action)) {
                String status = intent.getStringExtra("com.dalvitix.dev10.englishaudiobiblecev.PlaylistManager.extra.STATUS");
                if (status != null) {
                    switch (PlaylistStatus.valueOf(status)) {
                        case ERROR_SAVING:
                            return;
                        case ERROR_LOADING:
                            return;
                        case ERROR_EXPANDING:
                            hideRefreshIcon();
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
     * Every player broadcast is ignored unless the service is playing our playlist, so updates
     * about another screen's playback never touch this bar.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isPlayingCurrentPlaylist()) {
                return;
            }
            if ("com.dalvitix.dev10.englishaudiobiblecev.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("com.dalvitix.dev10.englishaudiobiblecev.extra.STATE");
                intent.getIntExtra("com.dalvitix.dev10.englishaudiobiblecev.extra.PLAYER_TYPE", 0);
                // The STATE extra must name an AudioService.PlaybackState constant.
                switch (AudioService.PlaybackState.valueOf(state)) {
                    // Preparing shows the new title, shows pause, stops the blink and resets the
                    // position to 0:00.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        setPlayButtonVisible(true);
                        startTitleBlink();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    // Stopped resets the seek bar, shows play, and blanks a real title. A no-track
                    // title is left as it is.
                    case Stopped:
                        resetSeekBar();
                        setPlayButtonVisible(false);
                        startTitleBlink();
                        if ((statusText != null) && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    // Playing refreshes the whole bar, which also restarts the progress loop.
                    case Playing:
                        updateControls();
                        setPlayButtonVisible(true);
                        startTitleBlink();
                        break;
                    // Paused shows play and starts the current-time blink.
                    case Paused:
                        setPlayButtonVisible(false);
                        startTimeBlink();
                        break;
                    default:
                        break;
                }
                // Every state change redraws the rows, so their playing and paused marks follow
                // the player.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }
            // Position updates move the bar and the label only while the seek bar is attached,
            // between onStart and onStop.
            if ("com.dalvitix.dev10.englishaudiobiblecev.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int position = intent.getIntExtra("com.dalvitix.dev10.englishaudiobiblecev.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                }
                return;
            }
            // An empty text becomes the no-track string. A real text that arrives while the
            // service is stopped and a real title is shown becomes blank, matching the Stopped
            // handling above.
            if ("com.dalvitix.dev10.englishaudiobiblecev.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String text = intent.getStringExtra("com.dalvitix.dev10.englishaudiobiblecev.extra.NOW_PLAYING_TEXT");
                if ((text != null) && (text.length() != 0)) {
                    if ((audioService != null) && (audioService.getState() == AudioService.PlaybackState.Stopped)
                            && (statusText != null)
                            && !statusText.equals(getString(R.string.no_track))) {
                        text = "";
                    }
                }
                else {
                    text = getString(R.string.no_track);
                }
                setTrackTitle(text);
                return;
            }
            // Only ERROR broadcasts carrying a message reach setTrackTitle, which shows the
            // message in the title area.
            if (!"com.dalvitix.dev10.englishaudiobiblecev.broadcast.TRACK_CHANGED".equals(action)
                    && "com.dalvitix.dev10.englishaudiobiblecev.broadcast.ERROR".equals(action)) {
                String message = intent.getStringExtra("com.dalvitix.dev10.englishaudiobiblecev.extra.ERROR_MESSAGE");
                if (message != null) {
                    setTrackTitle(message);
                }
            }
        }
    }

    //endregion

    //region ASYNC TASKS

    // Brings the cache states of the playlist items in line with the files and the player
    final class PlaylistCacheSyncTask extends AsyncTask {
        /**
         * Back-reference to the activity, read from both the worker thread and onPostExecute. It
         * must be set before execute.
         */
        Audio39414 activity;

        /**
         * Redraws the rows only when the background pass changed something and the task was not
         * cancelled.
         */
        @Override
        protected final void onPostExecute(Object result) {
            Boolean changed = (Boolean) result;
            if (!isCancelled() && changed && (activity.recyclerView != null)) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        /**
         * With a service, it reconciles every row: cache flags against files on disk, stale
         * PLAYING or STREAMING states against the real player, and the current row's state against
         * the player. Queued rows are downloaded when auto-download allows. Without a service,
         * only the flags and the DOWNLOADED state are reconciled. The return value reports whether
         * anything changed.
         */
        @Override
        protected final Object doInBackground(Object[] params) {
            Playlist currentPlaylist = activity.playlist;
            boolean changed = false;
            if ((currentPlaylist != null) && (activity.audioCacheService != null)) {
                boolean storageAvailable = CacheSettings.isStorageAvailable();
                boolean downloadAllowed = CacheSettings.isAutoDownloadEnabled();
                if (activity.audioService != null) {
                    boolean playingCurrent = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    // When the service plays another playlist, an empty item stands in as current,
                    // so no row matches it.
                    AudioItem currentItem = playingCurrent ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int size = activity.playlist.size();
                    changed = false;
                    for (int i = 0; (i < size) && !isCancelled(); i++) {
                        AudioItem audioItem = activity.playlist.getItem(i);
                        if (audioItem != null) {
                            String uri = audioItem.uri;
                            boolean isCurrent = audioItem.isSameAs(currentItem);
                            if (activity.audioCacheService.isKnown(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);
                                // A row flagged as cached whose file is gone, or whose storage is
                                // unavailable, loses the flag.
                                if (cacheItem.cached) {
                                    if (!(storageAvailable && activity.isCachedFile(cacheItem.fileName))) {
                                        activity.audioCacheService.setFlag(uri, false);
                                        changed = true;
                                    }
                                }
                                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    // A DOWNLOADED row without the flag gets the flag if its file
                                    // exists. Otherwise it is reset to NONE.
                                    if (storageAvailable && activity.isCachedFile(cacheItem.fileName)) {
                                        activity.audioCacheService.setFlag(uri, true);
                                    }
                                    else {
                                        activity.audioCacheService.setState(uri, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                CacheItem.CacheState status = cacheItem.state;
                                // Queued rows start downloading only when auto-download is enabled
                                // and the item can be downloaded and is not a live stream.
                                if (downloadAllowed && (status == CacheItem.CacheState.QUEUED)) {
                                    if (audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                                        activity.audioCacheService.downloadFile(audioItem.uri);
                                    }
                                }
                                else if (((status == CacheItem.CacheState.PLAYING) || (status == CacheItem.CacheState.STREAMING))
                                        && (!playingCurrent || !isCurrent)) {
                                    // A PLAYING or STREAMING mark on a row the player is not on is
                                    // demoted to STOPPED.
                                    activity.audioCacheService.setState(uri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // The current row mirrors the player: STREAMING or PLAYING while
                            // playing, PAUSED while paused, and otherwise it is left as it is.
                            if (playingCurrent && isCurrent) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.audioCacheService.setState(uri, CacheItem.CacheState.STREAMING);
                                    }
                                    else {
                                        activity.audioCacheService.setState(uri, CacheItem.CacheState.PLAYING);
                                    }
                                }
                                else {
                                    if (!activity.audioService.isPaused()) {
                                        continue;
                                    }
                                    activity.audioCacheService.setState(uri, CacheItem.CacheState.PAUSED);
                                }
                                changed = true;
                            }
                        }
                    }
                }
                else {
                    // Without a player, only the cache flags and the DOWNLOADED state are checked
                    // against the files, with the same rules as above.
                    int size = activity.playlist.size();
                    changed = false;
                    for (int i = 0; (i < size) && !isCancelled(); i++) {
                        AudioItem audioItem = activity.playlist.getItem(i);
                        if (audioItem != null) {
                            String uri = audioItem.uri;
                            if (activity.audioCacheService.isKnown(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);
                                if (cacheItem.cached) {
                                    if (storageAvailable && activity.isCachedFile(cacheItem.fileName)) {
                                        continue;
                                    }
                                    activity.audioCacheService.setFlag(uri, false);
                                }
                                else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (storageAvailable && activity.isCachedFile(cacheItem.fileName)) {
                                        activity.audioCacheService.setFlag(uri, true);
                                    }
                                    else {
                                        activity.audioCacheService.setState(uri, CacheItem.CacheState.NONE);
                                    }
                                }
                                changed = true;
                            }
                        }
                    }
                }
            }
            else if (activity.playlist != null) {
                AudioCacheService service = activity.audioCacheService;
            }
            // The changed flag is boxed as the task result, which onPostExecute casts back to
            // Boolean.
            return new Boolean(changed);
        }

        @Override
        protected final void onCancelled() {
        }
    }

    //endregion
}

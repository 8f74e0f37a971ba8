/*
 * Shows an audio playlist in a list, drives playback through a bound AudioService and keeps the
 * control bar (play/pause, seek bar, times, title, shuffle and repeat icons) in step with it.
 * onCreate either builds the playlist at once from resource arrays or, for expandable playlists,
 * asks Audio39440_PlaylistManager to load or expand it. The manager answers with local broadcasts
 * that PlaylistManagerReceiver handles by installing the playlist, syncing it into the service and
 * refreshing the RecyclerView adapter. onStart binds the service and registers three receivers;
 * onStop unbinds, unregisters them and saves the playlist. List taps, buttons and menus become
 * intents sent to the service, and shuffle and repeat modes are kept in shared preferences. The
 * ringtone, notification and alarm actions first ask for the write-settings permission and then
 * the storage permission, and only then hand the track to SetRingtoneService.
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

import com.dalvitix.dev10.englishaudiobiblecev.Playlist.RepeatMode;
import com.dalvitix.dev10.englishaudiobiblecev.Playlist.ShuffleMode;

import java.io.File;
import java.io.IOException;

/**
 * The activity passes itself three times to the PlaylistAdapter constructor, so the adapter calls
 * back into onClick, onCreateItemContextMenu and onItemClick here.
 */
public class Audio39440 extends AndromoActivity
    implements View.OnClickListener,
        PlaylistAdapter.ContextMenuCreator,
        PlaylistAdapter.ItemClickListener {

    /**************
     * Constants
     */
    private static final int DIALOG_TRACK_INFO = 2;
    /**
     * Ids for the legacy showDialog API. Showing DIALOG_GETTING_TRACK_INFO makes onPrepareDialog
     * start the metadata lookup, and that lookup ends in showTrackInfo, which shows
     * DIALOG_TRACK_INFO with the result.
     */
    private static final int DIALOG_GETTING_TRACK_INFO = 3;

    /**
     * File name given to the playlist manager for the LOAD, SAVE and EXPAND actions and to
     * createLoadIntent, so every path reads and writes the same stored playlist.
     */
    private static final String PlaylistFilename = "Audio39440_playlist.json";

    /**
     * Named preferences file that holds the shuffle and repeat modes. It is separate from
     * getPreferences(), which stores the list scroll position and current track.
     */
    private static final String SHARED_PREFS_NAME = "com.dalvitix.dev10.englishaudiobiblecev.AudioActivity";
    /**
     * Holds a ShuffleMode constant name. getShuffleMode reads it back with valueOf, which throws
     * IllegalArgumentException on a name that is not a constant, so renaming enum constants breaks
     * stored values.
     */
    private static final String KEY_PLAYLIST_MODE = "PLAYLIST_MODE";
    /**
     * Holds a RepeatMode constant name, read back with RepeatMode.valueOf in getRepeatMode. The
     * same renaming rule applies.
     */
    private static final String KEY_REPEAT_MODE = "REPEAT_MODE";

    private static boolean DefaultEnabled = true;

    /**
     * A single static helper shared by every instance; isHelperEnabled asks it whether the theme
     * helper is on for this activity.
     */
    private static AndromoActivity.ActivityHelper themeHelper = new AndromoActivity.ActivityHelper();

    /*****************
     * Member Values
     */

    // state
    int currentIndex = -1;
    private String statusText;
    private int toolbarBackgroundColor;
    /**
     * Null means the receiver is not registered. onStart creates and registers it only when it is
     * null, and onStop unregisters it and sets it back to null, so registrations never pile up.
     */
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * Set by cacheConnection. Code that needs the cache service tests audioCacheService for null
     * and, when it is null, starts AudioCacheService with an explicit intent instead.
     */
    private boolean cacheServiceBound;
    private AudioCacheService audioCacheService;
    /**
     * Same null-means-unregistered rule as audioServiceReceiver.
     */
    private SetRingtoneReceiver setRingtoneReceiver;
    /**
     * Same null-means-unregistered rule. It receives the playlist manager's load, expand, save and
     * error broadcasts.
     */
    private PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * Kind of sound request waiting on a permission: 1 ringtone, 2 notification, 3 alarm, and -1
     * for none. It doubles as the permission request code, so onRequestPermissionsResult can map
     * the answer back to a sound type.
     */
    private int pendingPermissionIndex = -1;
    /**
     * Playlist index of the track waiting to be set as a sound, or -1. Together with
     * pendingPermissionIndex it carries the request across the system settings screen and the
     * permission dialog.
     */
    private int pendingPermissionValue = -1;
    private LocalBroadcastManager broadcastManager;
    /**
     * Cancelled and cleared in onStop so it does not keep running after the activity is stopped.
     */
    private CacheSyncTask cacheSyncTask;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private AudioService audioService;
    /**
     * Overwritten from PodcastPreferences on every onStart; STREAM is only the value before the
     * first start.
     */
    private PlayerType playerType = PlayerType.STREAM;
    private Toast toast = null;
    /**
     * Tint for active controls. applyThemeColors replaces this starting value whenever the toolbar
     * theme attribute resolves or an explicit foreground color is passed.
     */
    private int activeColor = -536870913;
    /**
     * Tint for inactive shuffle and repeat icons. applyThemeColors derives it from activeColor.
     */
    private int inactiveColor = -536870913;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * True only between onServiceConnected and onStop or onServiceDisconnected. playTrack uses it
     * to decide whether it must bind again.
     */
    private boolean serviceBound = false;
    /**
     * Set when bindService is issued. Together with serviceBound it stops onStart from binding a
     * second time while a bind is still in flight. onStop clears both flags.
     */
    private boolean serviceBinding = false;
    /**
     * These four flags decide which context-menu entries onCreateItemContextMenu adds and which
     * actions onContextItemSelected performs. With these starting values only the share entry is
     * offered.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationSoundAllowed = false;
    private boolean alarmSoundAllowed = false;
    private boolean shareAllowed = true;
    /**
     * Inflated in onCreateDialog for DIALOG_TRACK_INFO. onPrepareDialog fills it, and
     * onSaveInstanceState reads its scroll view to keep the scroll offset.
     */
    private View trackInfoView;
    /**
     * Vertical scroll offset of the track info dialog. It is saved and restored in the bundle and
     * re-applied after layout in onPrepareDialog; showTrackInfo resets it to 0 for a new track.
     */
    int trackInfoScrollY;
    /**
     * The trackInfo strings are the track info dialog's contents. showTrackInfo writes them and
     * the instance-state bundle keeps them, so a recreated activity can rebuild the dialog without
     * fetching again.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Track whose information is being fetched. It is set before DIALOG_GETTING_TRACK_INFO is
     * shown and saved in the bundle. It is cleared when showTrackInfo runs, when the fetch fails
     * or is cancelled, and in onDestroy.
     */
    AudioItem pendingAudioItem;
    private boolean shareMenuEnabled = true;
    /**
     * Metadata task now running for the progress dialog. It is cancelled when that dialog is
     * cancelled and in onDestroy.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Compared against a stream's uri by isNewTrackHtml. An equal value makes a live stream skip
     * the network fetch and show empty metadata. Being volatile, a write from any thread is
     * visible to the UI thread.
     */
    volatile String lastTrackInfoHtml;
    /**
     * True when the resource arrays describe a playlist that must be built by the playlist
     * manager. It turns on refresh, background loading, reloading in onRestart and saving in
     * onStop.
     */
    private boolean playlistExpandable;
    /**
     * Asks for playback from track 0 once both a playlist and the service exist. onCreate sets it
     * to false, and onServiceConnected or refreshPlaylistAdapter clears it once it is used.
     */
    private boolean autoPlayPending;
    /**
     * Set while the activity is being torn down for a configuration change
     * (onRetainCustomNonConfigurationInstance) and cleared again in onPause.
     */
    private boolean configurationChanging;
    /**
     * The toolbar refresh item whose action view serves as the spinner. It is null before the menu
     * exists or when refresh was removed, and then show and hide requests are remembered in
     * startProgressWhenReady.
     */
    private MenuItem refreshMenuItem;
    private boolean titleBlinkVisible = false;
    /**
     * Created with the no-argument constructor while the activity is built, so it posts to the
     * main thread. showTrackInfo uses it to move dialog work off task callbacks.
     */
    private final Handler handler = new Handler();
    private int displayRotation = -1;
    /**
     * Remembers a spinner request made before refreshMenuItem existed. onCreateOptionsMenu replays
     * it, and it is kept in the instance-state bundle.
     */
    private boolean startProgressWhenReady;
    /**
     * Whether the refresh menu item stays in the options menu. It is true for expandable
     * playlists.
     */
    private boolean needRefresh;
    /**
     * Track index from the launching intent's AutoPlayTrack extra, or -1. It is used once, either
     * when the service connects or when the adapter is refreshed, and then reset to -1.
     */
    private int autoPlayTrack = -1;
    /**
     * True while the track info dialog is up. It is saved across recreation, and it makes onCreate
     * ask for a playlist load with a maximum age of 0.
     */
    boolean showingTrackInfo;

    // data
    private Playlist playlist;
    /**
     * Cleared when the cache service disconnects.
     */
    private TrackInfoTask trackInfoCache;

    // UI
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;

    private ServiceConnection playbackConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            // The binder wraps a reference to the service. Everything that follows tests
            // audioService for null before using it.
            audioService = (AudioService) ((ServiceBinder) service).service.get();
            serviceBound = true;

            // Runs before the playlist reconciliation below, so the control bar reflects the
            // service state even when no playlist exists yet.
            updatePlaybackUi();

            // A service paused on this same playlist starts the blinking of the elapsed time, the
            // same cue the STATE_CHANGED Paused broadcast gives.
            if (audioService != null && isPlayingPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
                if (titleBlinker != null) {
                    titleBlinker.start();
                }
            }
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                // When the service already holds a non-empty playlist that isSamePlaylist matches,
                // the activity adopts the service's object. Both then share one current index and
                // one order, and the adapter is pointed at it. A different non-empty playlist is
                // left in the service untouched.
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (playlist.isSamePlaylist(servicePlaylist)) {
                        playlist = servicePlaylist;
                        audioService.retryCount = 0;
                        audioService.setAutoPlay(false);
                        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    // The service has no playlist or an empty one, so it is given the activity's
                    // playlist. Auto-play is turned off so that binding alone starts nothing.
                    audioService.setPlaylist(playlist);
                    audioService.retryCount = 0;
                    audioService.setAutoPlay(false);
                }
                // An explicit AutoPlayTrack from the launching intent wins over autoPlayPending,
                // which plays from index 0. Each is used once. Example: AutoPlayTrack=4 plays
                // track 4 and resets autoPlayTrack to -1.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    playTrack(0);
                    autoPlayPending = false;
                }
            }
            // The icons are redrawn from the stored modes, because the service may have been given
            // or may have supplied a playlist with different modes.
            updateShuffleIcon(getShuffleMode());
            updateRepeatIcon(getRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            // Only the flag is cleared; audioService keeps its last reference until onDestroy sets
            // it to null.
            serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            // Keeps the service reference and calls selectCacheFile with two file names in turn:
            // the shared name first, then this activity's own name.
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).service.get();
            cacheServiceBound = true;
            audioCacheService.selectCacheFile("audio_cache.dat");
            audioCacheService.selectCacheFile("Audio39440_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            cacheServiceBound = false;
            // Dropping trackInfoCache on disconnect means it is never used after the cache service
            // is gone.
            trackInfoCache = null;
        }
    };

    // Toggles the visibility of the current time view
    private BlinkTimer titleBlinker = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            // Each tick shows the view if the flag was true and hides it otherwise, then flips the
            // flag, so ticks alternate visible and invisible. startTitleBlink stops the timer and
            // forces the view visible again.
            if (currentTimeView != null) {
                if (titleBlinkVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                titleBlinkVisible = !titleBlinkVisible;
            }
        }
    });

    /**
     * Each run pushes the service position into the seek bar and the time label, and posts itself
     * again after 1000 ms only while the service is playing. The chain ends by itself on pause or
     * stop. A position of -1 shows "0:00".
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null && seekBar != null) {
                int currentPosition = audioService.getCurrentPosition();
                if (currentPosition != -1) {
                    seekBar.setProgress(currentPosition);
                    setCurrentTimeText(TimeFormatter.format(currentPosition));
                } else {
                    seekBar.setProgress(currentPosition);
                    setCurrentTimeText("0:00");
                }
                if (audioService.isPlaying()) {
                    // Repeat in one second
                    seekBar.postDelayed(progressUpdater, 1000L);
                }
            }
        }
    };

    /*****************
     * Public Methods
     */

    @Override
    protected final boolean isHelperEnabled() {
        // Asks the shared theme helper whether it is on for this activity, passing "none".
        return themeHelper.isEnabled(this, "none");
    }

    @Override
    public final String[] getActivityClasses() {
        // The list of activity classes comes from a resource array, not from code.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected final String getActivityTitle() {
        return getString(R.string.Audio39440_activity_title);
    }

    @Override
    protected final void setContentLayout() {
        // Uses the audio_main layout, which must contain the recycler, the music_controls stub and
        // the contentAdLayout ids that onCreate looks up.
        setContentView(R.layout.audio_main);
    }

    @Override
    public void onCreate(Bundle icicle) {
        super.onCreate(icicle);

        // Kept because all three receivers in onStart register through this in-process broadcast
        // manager.
        broadcastManager = LocalBroadcastManager.getInstance(this);

        boolean needShowTrackInfo = false;

        setActivityTitle(R.string.Audio39440_activity_title);

        // Inflates the control bar into the stub. Passing View.NO_ID to setInflatedId makes the
        // inflated root keep the id from its own layout instead of taking one from the stub. The
        // stub is hidden if inflation returns nothing.
        ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);
            View inflated = stub.inflate();
            if (inflated == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // Caches the play and pause buttons. setPlayButtonState looks them up again if they are
        // still null.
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

        ImageButton button = (ImageButton)findViewById(R.id.prev);
        if (button != null) {
            button.setOnClickListener(this);
        }
        button = (ImageButton)findViewById(R.id.next);
        if (button != null) {
            button.setOnClickListener(this);
        }
        button = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (button != null) {
            button.setOnClickListener(this);
        }
        button = (ImageButton)findViewById(R.id.indicator_repeat);
        if (button != null) {
            button.setOnClickListener(this);
        }

        // The layout must hold R.id.recycler, because the next calls use recyclerView without a
        // null check.
        recyclerView = (RecyclerView)findViewById(R.id.recycler);

        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Restores state saved by onSaveInstanceState, with the same keys. A saved
        // pendingAudioItem means the progress dialog was up, so needShowTrackInfo lowers the
        // playlist's maximum age to 0 below.
        if (icicle != null) {
            showingTrackInfo = icicle.getBoolean("ShowingTrackInfo");
            lastTrackInfoHtml = icicle.getString("LastBad7Html");
            pendingAudioItem = (AudioItem)icicle.getParcelable("GettingTrackInfo");
            if (pendingAudioItem != null) {
                needShowTrackInfo = true;
            }
            trackInfoTitle = icicle.getString("TrackInfoTitle");
            trackInfoAlbum = icicle.getString("TrackInfoAlbum");
            trackInfoArtist = icicle.getString("TrackInfoArtist");
            trackInfoYear = icicle.getString("TrackInfoYear");
            trackInfoShoutcast = icicle.getString("TrackInfoShoutcast");
            trackInfoDescription = icicle.getString("TrackInfoDescription");
            trackInfoScrollY = icicle.getInt("TrackInfoScrollY", 0);
            statusText = icicle.getString("StatusText");
            if (statusText != null) {
                // Shows the saved status text at once so the title does not flash empty before the
                // service connects.
                setTrackTitle(statusText);
            }
            startProgressWhenReady = icicle.getBoolean("StartProgressWhenActionReady");
            needRefresh = icicle.getBoolean("NeedRefreshAction");
            playlistExpandable = icicle.getBoolean("PlaylistIsExpandable");
        }

        final Intent intent = getIntent();
        // Launch extras are read only on a fresh start (no bundle). Rotation therefore does not
        // replay the AutoPlayTrack request.
        if (intent != null && icicle == null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        autoPlayPending = false;

        // When the playlist manager is idle, onCreate decides between a background load
        // (expandable playlist) and building the playlist directly. When it is busy, the running
        // operation's broadcast will deliver the playlist later.
        if (Audio39440_PlaylistManager.isLoadingOrExpanding(this) == false) {
            playlistExpandable = Playlist.isExpandable(
                    this,
                    R.array.Audio39440_track_types,
                    R.array.Audio39440_track_files);
            if (playlistExpandable) {
                needRefresh = true;
                // 24 * 60 * 60 * 1000 = 86,400,000 ms, which still fits in int before it widens to
                // long.
                long maxAgeMillis = 24 * 60 * 60 * 1000;    // one day
                // Lowers the maximum age to 0 when a track info dialog is showing or pending.
                if (needShowTrackInfo || showingTrackInfo) {
                    maxAgeMillis = 0;
                }
                requestPlaylistLoad(maxAgeMillis);
            } else {
                // Non-expandable case: the playlist is built synchronously from four parallel
                // resource arrays (files, titles, descriptions, types), the stored shuffle and
                // repeat modes are applied, and the adapter is filled at once.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.path = "Audio39440/playlist_341947_214224_39440";
                builder = builder.addTracks(
                        this,
                        R.array.Audio39440_track_files,
                        R.array.Audio39440_track_titles,
                        R.array.Audio39440_track_descriptions,
                        R.array.Audio39440_track_types);
                builder.loadMode = Playlist.LoadMode.AUTOMATIC;
                builder.shuffleMode = getShuffleMode();
                builder.repeatMode = getRepeatMode();
                builder.ownerClassName = getClass().getName();
                playlist = builder.build();
                refreshPlaylistAdapter();
            }
        } else {
            // Manager busy: a fresh start works out expandability itself, while a recreated
            // activity keeps the bundle's PlaylistIsExpandable value. The spinner shows only while
            // an expansion is running.
            if (icicle == null) {
                playlistExpandable = Playlist.isExpandable(
                        this, R.array.Audio39440_track_types,
                        R.array.Audio39440_track_files);
                needRefresh = playlistExpandable;
            }
            if (Audio39440_PlaylistManager.isExpanding(this)) {
                showRefreshSpinner();
            }
        }

        // Makes the hardware volume keys change the music stream while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout layout = (LinearLayout)findViewById(R.id.contentAdLayout);
        AdManager.loadBanner(this, layout);

        // Records the display rotation at creation time.
        Display display = ((WindowManager)getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // -1 means "take the foreground color from the toolbar theme" in applyThemeColors(int).
        applyThemeColors(-1); // no color change
    }

    /**
     * Works out activeColor and inactiveColor and tints the controls. The active color is the
     * toolbar theme's foreground color, or the given color. The inactive color is ThemeUtils'
     * secondary color derived from it, or the same as active when no toolbar theme attribute
     * resolves. Shuffle and repeat get the inactive tint here; updateShuffleIcon and
     * updateRepeatIcon tint them later by mode.
     */
    private void applyThemeColors(int toolbarForegroundColor) {
        if (toolbarForegroundColor == -1) {
            int themeResId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            if (themeResId != 0) {
                int color = ThemeUtils.getForegroundColor(ThemeUtils.getThemedContext(this, themeResId));
                activeColor = color;
            }
        } else {
            activeColor = toolbarForegroundColor;
        }
        inactiveColor = activeColor;
        int themeResId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        if (themeResId != 0) {
            inactiveColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, themeResId), activeColor);
        }

        ImageView img = (ImageView)findViewById(R.id.play);
        if (img != null) {
            img.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView img0 = (ImageView)findViewById(R.id.pause);
        if (img0 != null) {
            img0.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        TextView text = (TextView)findViewById(R.id.track_title);
        if (text != null) {
            text.setTextColor(activeColor);
        }
        text = (TextView)findViewById(R.id.time_current);
        if (text != null) {
            text.setTextColor(activeColor);
        }
        img = (ImageView)findViewById(R.id.prev);
        if (img != null) {
            img.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        img = (ImageView)findViewById(R.id.next);
        if (img != null) {
            img.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        img = (ImageView)findViewById(R.id.indicator_shuffle);
        if (img != null) {
            img.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        img = (ImageView)findViewById(R.id.indicator_repeat);
        if (img != null) {
            img.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        text = (TextView)findViewById(R.id.time_total);
        if (text != null) {
            text.setTextColor(activeColor);
        }
    }

    /**
     * A background of -1 means "leave the background unchanged". Since -1 is also the ARGB value
     * of opaque white, that color cannot be set through this parameter. The foreground value goes
     * on to applyThemeColors(int) with the same -1 rule.
     */
    @Override
    protected final void applyThemeColors(int toolbarBackgroundColor, int toolbarForegroundColor) {
        if (toolbarBackgroundColor != -1) {
            this.toolbarBackgroundColor = toolbarBackgroundColor;
            LinearLayout layout = (LinearLayout)findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(this.toolbarBackgroundColor);
            }
        }
        applyThemeColors(toolbarForegroundColor);
    }

    private static String getEventName() {
        // Lower-cases "Audio" and appends a suffix, giving "audio_event".
        return "Audio".toLowerCase() + "_event";
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Reads the player type again on every start, so a preference change takes effect when the
        // user comes back.
        playerType = PodcastPreferences.getPlayerType(this);

        final Intent actionIntent;

        // Binds with BIND_AUTO_CREATE, which creates the service if needed. The result arrives in
        // playbackConnection.onServiceConnected.
        if((!serviceBound) && (!serviceBinding)) {
            serviceBinding = true;
            actionIntent = new Intent("com.dalvitix.dev10.englishaudiobiblecev.audio.action.START", null, Audio39440.this, AudioService.class);
            actionIntent.putExtra("com.dalvitix.dev10.englishaudiobiblecev.extra.PLAYER_TYPE", 0);
            bindService(actionIntent, playbackConnection, Context.BIND_AUTO_CREATE);
        }


        // The receivers are created and registered only when absent, which matches onStop
        // unregistering them and setting them to null.
        if (audioServiceReceiver == null) {
            IntentFilter filter;

            filter = new IntentFilter("com.dalvitix.dev10.englishaudiobiblecev.broadcast.STATE_CHANGED");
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

        if (setRingtoneReceiver == null) {
            IntentFilter filter;
            filter = new IntentFilter("com.dalvitix.dev10.englishaudiobiblecev.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.dalvitix.dev10.englishaudiobiblecev.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                broadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }

        if (playlistManagerReceiver == null) {
            IntentFilter filter;
            filter = new IntentFilter("com.dalvitix.dev10.englishaudiobiblecev.Audio39440.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.dalvitix.dev10.englishaudiobiblecev.Audio39440.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.dalvitix.dev10.englishaudiobiblecev.Audio39440.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.dalvitix.dev10.englishaudiobiblecev.Audio39440.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.dalvitix.dev10.englishaudiobiblecev.Audio39440.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                broadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }

        // Draws the control bar at once. Before the service connects, audioService is usually
        // null, so this shows the "no track" state.
        updatePlaybackUi();
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Audio39440_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                long maxAgeMillis = 24 * 60 * 60 * 1000;   // one day
                requestPlaylistLoad(maxAgeMillis);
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

        // save scroll position for this part
        saveListIndex();
        configurationChanging = false;
    }

    @Override
    public final void refreshAds() {
        // Reloads the banner into the same container onCreate used.
        super.refreshAds();

        LinearLayout layout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadBanner(this, layout);
    }

    @Override
    protected void onStop() {
        super.onStop();

        if (playlistExpandable) {
            // Persist the playlist unless it is being modified in the background
            if (Audio39440_PlaylistManager.isSavingOrExpanding(this) == false) {
                savePlaylist();
            }
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Unbinding and resetting both bind flags lets onStart bind again next time.
        if (serviceBound) {
            unbindService(playbackConnection);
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

        // These view references are dropped so the next updatePlaybackUi looks them up again and
        // rewrites the title.
        trackTitleView = null;
        seekBar = null;

        // The spinner is collapsed and any pending spinner request is dropped.
        hideRefreshSpinner();
    }

    @Override
    protected void onDestroy() {
        // The metadata task is cancelled before super.onDestroy, and pendingAudioItem is cleared.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingAudioItem = null;
        if (titleBlinker != null) {
            titleBlinker.stop();
        }
        // The service reference is dropped here; onStop has already unbound.
        audioService = null;
        super.onDestroy();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Sets the flag before delegating to super.
        configurationChanging = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle icicle) {
        super.onSaveInstanceState(icicle);

        if (pendingAudioItem != null) {
            icicle.putParcelable("GettingTrackInfo", pendingAudioItem);
        }
        icicle.putString("LastBad7Html", lastTrackInfoHtml);
        icicle.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View view = trackInfoView.findViewById(R.id.scrollview);
            if (view != null) {
                trackInfoScrollY = view.getScrollY();
                icicle.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        icicle.putString("TrackInfoTitle", trackInfoTitle);
        icicle.putString("TrackInfoAlbum", trackInfoAlbum);
        icicle.putString("TrackInfoArtist", trackInfoArtist);
        icicle.putString("TrackInfoYear", trackInfoYear);
        icicle.putString("TrackInfoShoutcast", trackInfoShoutcast);
        icicle.putString("TrackInfoDescription", trackInfoDescription);
        icicle.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        icicle.putBoolean("NeedRefreshAction", needRefresh);
        icicle.putBoolean("PlaylistIsExpandable", playlistExpandable);
        icicle.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle icicle) {
        super.onRestoreInstanceState(icicle);
    }


    /*******************
     * Private Methods
     */

    private void expandPlaylist() {
        // Starts a background expansion. A playlist template with path, modes and owner but no
        // added tracks is handed to the manager through the static setLastPlaylist. The intent
        // then carries the resource array ids and the file name, with SAVE_AFTER_EXPANDING set.
        // The manager answers with PLAYLIST_EXPANDED or ERROR, and the spinner shown here stays up
        // until then.
        Intent intent = new Intent(
                "com.dalvitix.dev10.englishaudiobiblecev.Audio39440.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Audio39440_PlaylistManager.class);
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.path = "Audio39440/playlist_341947_214224_39440";
        builder.loadMode = Playlist.LoadMode.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.ownerClassName = getClass().getName();
        Audio39440_PlaylistManager.setLastPlaylist(builder.build());
        intent.putExtra("com.dalvitix.dev10.englishaudiobiblecev.PlaylistManager.extra.FILES_RES_ID", R.array.Audio39440_track_files);
        intent.putExtra("com.dalvitix.dev10.englishaudiobiblecev.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio39440_track_titles);
        intent.putExtra("com.dalvitix.dev10.englishaudiobiblecev.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio39440_track_descriptions);
        intent.putExtra("com.dalvitix.dev10.englishaudiobiblecev.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio39440_track_types);
        intent.putExtra("com.dalvitix.dev10.englishaudiobiblecev.PlaylistManager.extra.FILENAME", PlaylistFilename);
        intent.putExtra("com.dalvitix.dev10.englishaudiobiblecev.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        showRefreshSpinner();
    }

    /**
     * Attaches the playlist to the list. The first call creates the adapter; later calls swap in
     * the new playlist. It then restores the saved scroll position from the "listIndex"
     * preference.
     */
    private void refreshPlaylistAdapter() {
        if (recyclerView == null) {
            // Not set up yet.
            return;
        }

        if (recyclerView.getAdapter() == null) {
            PlaylistAdapter adapter = new PlaylistAdapter(this, this, this,
                    playlist, R.layout.audio_list_row_audio39440);
            recyclerView.setAdapter(adapter);
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int scrollPosition = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(scrollPosition);
            }
        }

        // Pending auto-play starts only if the service is stopped, or is paused on a different
        // playlist. Example: paused on this same playlist leaves the pause alone, but
        // autoPlayTrack and autoPlayPending are still cleared so they never fire later.
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                Playlist servicePlaylist = audioService.getPlaylist();
                boolean differentPlaylists = !playlist.isSamePlaylist(servicePlaylist);
                if (audioService.isStopped() || (audioService.isPaused() && differentPlaylists)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
                autoPlayPending = false;
            } else if (autoPlayPending) {
                Playlist servicePlaylist = audioService.getPlaylist();
                boolean differentPlaylists = !playlist.isSamePlaylist(servicePlaylist);
                if (audioService.isStopped() || (audioService.isPaused() && differentPlaylists)) {
                    playTrack(0);
                }
                autoPlayPending = false;
            }
        }
    }

    /**
     * Called when a audio track is clicked in the list.
     *
     * @param position The track to play.
     */
    @Override
    public final void onItemClick(int position) {
        // Negative positions are ignored, for example -1 from an adapter that has no valid
        // position.
        if (position < 0) {
            return;
        }

        playTrack(position);

        getEventName();
        getString(R.string.Audio39440_activity_title);
        Analytics.logEvent("Audio", "Play", "Audio39440");
    }

    /**
     * Marks the track as current, then plays it only when the adapter has an item at that position
     * and the service is connected. The service is sent a play intent with TRACK_INDEX through
     * startService, so playback goes on apart from binding. If the service is not bound, the same
     * intent is also used to bind.
     */
    private void playTrack(int position) {
        if (playlist != null) {
            // Set the current item
            playlist.setCurrentIndex(position);
        }

        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        AudioItem audioItem = adapter != null ? (AudioItem)adapter.getItem(position) : null;
        if (audioItem != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.retryCount = 0;
            audioService.setAutoPlay(false);
            final Intent actionIntent = new Intent(audioService.getPlayAction(), null, Audio39440.this, audioService.getClass());
            actionIntent.putExtra("com.dalvitix.dev10.englishaudiobiblecev.extra.TRACK_INDEX", position);
            startService(actionIntent);

            // Invalidate our title view so we reset it once we get the new track info
            trackTitleView = null;
            // Binds again when the connection was lost. onServiceConnected then refreshes the UI,
            // while an existing binding refreshes it here directly.
            if (!serviceBound) {
                serviceBinding = true;
                bindService(actionIntent, playbackConnection, Context.BIND_AUTO_CREATE);
            } else {
                updatePlaybackUi();
            }
        }
    }

    @Override
    protected final String getActivityType() {
        // Tells the base activity this is an "Audio" activity.
        return "Audio";
    }

    private SharedPreferences getAudioPreferences() {
        // Opens the named preferences file that holds the shuffle and repeat modes.
        return getSharedPreferences(SHARED_PREFS_NAME, MODE_PRIVATE);
    }

    /**
     * A missing key gives OFF. Note that RepeatMode.valueOf throws on an unknown stored name
     * rather than returning null. The fallback chain (playlist, then service, then OFF) is reached
     * only when the preferences object itself is null.
     */
    private RepeatMode getRepeatMode() {
        RepeatMode mode = null;

        SharedPreferences prefs = getAudioPreferences();
        if (prefs != null) {
            String repeatMode = prefs.getString(KEY_REPEAT_MODE, RepeatMode.OFF.name());
            mode = RepeatMode.valueOf(repeatMode);
        }
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.repeatMode;
            } else if (audioService != null) {
                mode = audioService.getRepeatMode();
            } else {
                mode = RepeatMode.OFF;
            }
        }
        return mode;
    }

    /**
     * Same logic as getRepeatMode, with SEQUENTIAL as the default when the key is missing.
     */
    private ShuffleMode getShuffleMode() {
        ShuffleMode mode = null;

        SharedPreferences prefs = getAudioPreferences();
        if (prefs != null) {
            String shuffleMode = prefs.getString(KEY_PLAYLIST_MODE, ShuffleMode.SEQUENTIAL.name());
            mode = ShuffleMode.valueOf(shuffleMode);
        }
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.shuffleMode;
            } else if (audioService != null) {
                mode = audioService.getShuffleMode();
            } else {
                mode = ShuffleMode.SEQUENTIAL;
            }
        }
        return mode;
    }

    /**
     * Stores the first fully visible row, or 0 when findFirstCompletelyVisibleItemPosition returns
     * -1 because no row is fully visible. It also stores the player state name and current track
     * index. commit() writes synchronously, so the data is on disk before onPause returns.
     */
    private void saveListIndex() {
        if (layoutManager != null) {
            int scrollPosition = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (scrollPosition == -1) {
                scrollPosition = 0;
            }
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", scrollPosition);

                    if (playlist != null) {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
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
        if (shareMenuEnabled) {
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
        if (needRefresh) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                showRefreshSpinner();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.createOptionsMenu(inflater, menu);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem item;

        // Check the current shuffle mode
        item = menu.findItem(R.id.shuffle_mode);
        if (item != null)  {
            SubMenu subMenu = item.getSubMenu();
            if (subMenu != null) {
                ShuffleMode shuffleMode = getShuffleMode();
                int id = (shuffleMode == ShuffleMode.SEQUENTIAL)
                    ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                item = subMenu.findItem(id);
                if (item != null)  {
                    item.setChecked(true);
                }
            }
        }

        // Check the current repeat mode
        item = menu.findItem(R.id.repeat_mode);
        if (item != null)  {
            SubMenu subMenu = item.getSubMenu();
            if (subMenu != null) {
                RepeatMode repeatMode = getRepeatMode();
                int id = R.id.repeat_mode_off;
                switch (repeatMode) {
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
                if (item != null)  {
                    item.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = false;
        switch (item.getItemId()) {
        case R.id.refresh:
            // The scroll position is saved before expanding, so refreshPlaylistAdapter can restore
            // it when the new list arrives.
            saveListIndex();
            expandPlaylist();
            result = true;

            getEventName();
            getString(R.string.Audio39440_activity_title);
            Analytics.logEvent("Audio", "Refresh", "Audio39440");
            Analytics.logDetail("Audio", "Refresh", null);

            break;
        case R.id.goto_current_track:
            // Scrolls to the service's current index, and only when the service is playing this
            // playlist and has a current track; otherwise a toast explains there is none.
            if (isPlayingPlaylist() && audioService.getPlaylist().getCurrentIndex() != -1) {
                layoutManager.scrollToPosition(audioService.getPlaylist().getCurrentIndex());
            } else {
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            }
            result = true;
            break;
        case R.id.shuffle_mode_off:
            setShuffleMode(ShuffleMode.SEQUENTIAL, null);
            break;
        case R.id.shuffle_mode_on:
            setShuffleMode(ShuffleMode.SHUFFLE, null);
            break;
        case R.id.repeat_mode_off:
            // Repeat changes are applied only when a playlist exists.
            if (playlist != null) {
                setRepeatMode(RepeatMode.OFF, null);
                result = true;
            }
            break;
        case R.id.repeat_mode_single:
            if (playlist != null) {
                setRepeatMode(RepeatMode.ONE_TRACK, null);
                result = true;
            }
            break;
        case R.id.repeat_mode_all:
            if (playlist != null) {
                setRepeatMode(RepeatMode.ALL_TRACKS, null);
                result = true;
            }
            break;
        case R.id.stop:
        {
            // Stop goes to the service as an intent; with no service the item is still reported as
            // handled.
            if (audioService != null) {
                final Intent actionIntent = new Intent(audioService.getStopAction(), null, Audio39440.this, audioService.getClass());
                startService(actionIntent);
            }
            result = true;
        }
        break;
        case R.id.share: {
            // Builds the share text in order: the service's now-playing text (unless it is the "no
            // track" string) plus the item uri if it can be shared. If the service has no track,
            // it uses getListeningText for the activity playlist's current item. If the text is
            // still empty, it uses the PlaybackLabels label for currentIndex.
            String finalTitle = "";
            if (audioService != null && audioService.hasTrack()) {
                String title = audioService.getNowPlayingText();
                if (title != null && title.length() > 0) {
                    if (!title.equals(getString(R.string.no_track))) {
                        finalTitle = getString(R.string.listening_to, title);
                    }
                }
                AudioItem audioItem = audioService.getCurrentItem();
                if (audioItem != null) {
                    if (audioItem.hasShareableUri()) {
                        if (finalTitle.length() > 0) {
                            finalTitle = finalTitle + " ";
                        }
                        finalTitle = finalTitle + audioItem.uri;
                    }
                }
            } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                finalTitle = getListeningText(playlist.getCurrentItem());
            }
            if (finalTitle.length() == 0) {
                finalTitle = getString(R.string.listening_to,
                        PlaybackLabels.getLabel(this, currentIndex));
            }
            Intent intent = new Intent(Intent.ACTION_SEND);
            intent.setType("text/plain");
            intent.putExtra(Intent.EXTRA_TEXT, finalTitle);
            startActivity(intent);
            result = true;
        }
            break;
        default:
            break;
        }

        if (result == false) {
            result = super.onOptionsItemSelected(item);
        }

        return result;
    }

    /**
     * Applies the repeat mode to the service and the activity playlist, redraws the icon and
     * stores the mode name. The toast is shown only when the message is non-empty, so menu paths
     * pass null and stay silent.
     */
    private void setRepeatMode(RepeatMode mode, String toastMessage) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }

        updateRepeatIcon(mode);

        // store in preferences
        SharedPreferences prefs = getAudioPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(KEY_REPEAT_MODE, mode.name());
                editor.commit();
            }
        }

        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    /**
     * Sets the mode on both playlists and, for SHUFFLE, reorders them. The service playlist is
     * reshuffled only when hasSameOrder says it differs from the activity playlist. So when the
     * two are the same object adopted in onServiceConnected, the list is not shuffled a second
     * time.
     */
    private void setShuffleMode(ShuffleMode mode, String toastMessage) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
            if (mode == ShuffleMode.SHUFFLE) {
                if (playlist == null || servicePlaylist.hasSameOrder(playlist) == false) {
                    servicePlaylist.shuffle();
                }
            }
        }

        updateShuffleIcon(mode);

        // store in preferences
        SharedPreferences prefs = getAudioPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(KEY_PLAYLIST_MODE, mode.name());
                editor.commit();
            }
        }

        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    /**
     * True only when the service exists and holds a playlist that isSamePlaylist matches.
     * Prev/next routing, seeking, the play button state and every AudioServiceReceiver broadcast
     * depend on it.
     */
    private boolean isPlayingPlaylist() {
        return (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()));
    }

    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            final AudioItem audioItem = playlist.getItem(position);
            if (audioItem != null) {
                menu.setHeaderTitle(audioItem.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneAllowed && hasTelephony()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationSoundAllowed) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmSoundAllowed) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareAllowed) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int index = item.getItemId();
        if (index == -1) {
            return super.onContextItemSelected(item);
        }

        switch(item.getGroupId()) {
            case 6:
                // Group 6 only records the item and opens the progress dialog; the fetch itself
                // starts in onPrepareDialog.
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(index);

                    if (audioItem != null) {
                        boolean isStream = audioItem.type.isLiveStream();
                        pendingAudioItem = audioItem;
                        showDialog(DIALOG_GETTING_TRACK_INFO);
                    }
                }
                return true;

            case 1:
                if (ringtoneAllowed) {
                    // Sound entries first need the write-settings permission. When it is missing,
                    // the settings flow asks for it and onActivityResult continues with the
                    // storage permission.
                    if (canWriteSettings()) {
                        requestStoragePermission(1, index);
                    } else {
                        requestWriteSettingsPermission(1, index);
                    }
                }
                return true;
            case 2:
                if (notificationSoundAllowed) {
                    if (canWriteSettings()) {
                        requestStoragePermission(2, index);
                    } else {
                        requestWriteSettingsPermission(2, index);
                    }
                }
                return true;
            case 3:
                if (alarmSoundAllowed) {
                    if (canWriteSettings()) {
                        requestStoragePermission(3, index);
                    } else {
                        requestWriteSettingsPermission(3, index);
                    }
                }
                return true;
            case 4:
                if (shareAllowed) {
                    Intent intent = null;
                    // Shares the selected row's listening text with ACTION_SEND. Toasts report a
                    // missing playlist or item instead.
                    if (playlist != null) {
                        AudioItem selected = playlist.getItem(index);
                        if (selected != null) {
                            String shareText = getListeningText(selected);
                            if (shareText.length() == 0) {
                                shareText = getString(R.string.listening_to,
                                        PlaybackLabels.getLabel(this, currentIndex));
                            }
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, shareText);
                        } else {
                            Toast.makeText(Audio39440.this,
                                    R.string.error_could_not_get_selected_item,
                                    Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(Audio39440.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (intent != null) {
                        startActivity(intent);
                    }
                }
                return true;

            // Play through the downloader. The cache service downloads the file and then fires
            // serviceIntent, a PendingIntent that starts AudioService's PLAY with the index,
            // playlist id, manager prefix and title. That intent also nests a second PendingIntent
            // that reloads the saved playlist file. Each PendingIntent gets a fresh IdGenerator
            // request code, so they are not merged with earlier ones that hold the same intent.
            case 11: // play track
            {
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null) {
                        if (audioItem.isDownloadable()) {
                            if (!audioItem.type.isLiveStream()) { // Don't download live streams
                                int serviceRequestId = IdGenerator.next();

                                Playlist pl = playlist;
                                String title = audioItem.title;

                                // Use the downloader to play the item; once downloaded, auto play will begin
                                Intent serviceAction = new Intent("com.dalvitix.dev10.englishaudiobiblecev.audio.action.PLAY", null, this, AudioService.class);
                                serviceAction.putExtra("com.dalvitix.dev10.englishaudiobiblecev.extra.TRACK_INDEX", index);
                                serviceAction.putExtra("com.dalvitix.dev10.englishaudiobiblecev.extra.PLAYER_TYPE", 0);
                                if (pl != null) {
                                    serviceAction.putExtra("com.dalvitix.dev10.englishaudiobiblecev.extra.PLAYLIST_ID", pl.id);
                                }
                                serviceAction.putExtra("com.dalvitix.dev10.englishaudiobiblecev.extra.PLAYLIST_MANAGER_PREFIX", Audio39440_PlaylistManager.getActionPrefix());
                                if (title != null && !title.isEmpty()) {
                                    serviceAction.putExtra("com.dalvitix.dev10.englishaudiobiblecev.extra.TITLE", title);
                                }

                                Intent loadIntent = Audio39440_PlaylistManager.createLoadIntent(this, Audio39440.PlaylistFilename);
                                PendingIntent pendingLoadIntent = PendingIntent.getService(
                                        this,
                                        IdGenerator.next(),
                                        loadIntent,
                                        0
                                );

                                serviceAction.putExtra("com.dalvitix.dev10.englishaudiobiblecev.extra.PLAYLIST_LOAD_INTENT", pendingLoadIntent);

                                PendingIntent serviceIntent = PendingIntent.getService(
                                        this,
                                        serviceRequestId,
                                        serviceAction,
                                        0
                                );
                                // With the cache service bound, downloadFile gets the
                                // PendingIntent directly. Otherwise the same request goes as a
                                // DOWNLOAD intent with AUTOPLAY set.
                                if (serviceIntent != null) {
                                    if (audioCacheService != null) {
                                        audioCacheService.downloadFile(audioItem.uri, false, true, serviceIntent);
                                    } else {
                                        Intent actionIntent = new Intent("com.dalvitix.dev10.englishaudiobiblecev.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                        actionIntent.putExtra("com.dalvitix.dev10.englishaudiobiblecev.extra.FROM_URI", audioItem.uri);
                                        actionIntent.putExtra("com.dalvitix.dev10.englishaudiobiblecev.extra.AUTOPLAY", true);
                                        actionIntent.putExtra("com.dalvitix.dev10.englishaudiobiblecev.extra.AUTOPLAY_INTENT", serviceIntent);
                                        startService(actionIntent);
                                    }

                                    getEventName();
                                    getString(R.string.Audio39440_activity_title);
                                    Analytics.logEvent("Audio", "Play", "Audio39440");
                                } else {
                                    Toast.makeText(
                                            Audio39440.this,
                                            R.string.error_unable_to_start_audio_service,
                                            Toast.LENGTH_LONG).show();
                                }
                            }
                        }
                    }
                }
            }
                return true;

            // Download without playing. Live streams and non-downloadable items are skipped.
            case 12: // download
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null) {
                        if (audioItem.isDownloadable()) {
                            if (!audioItem.type.isLiveStream()) { // can't download live streams
                                if (audioCacheService != null) {
                                    audioCacheService.downloadFile(audioItem.uri);
                                } else {
                                    Intent actionIntent = new Intent("com.dalvitix.dev10.englishaudiobiblecev.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                    actionIntent.putExtra("com.dalvitix.dev10.englishaudiobiblecev.extra.FROM_URI", audioItem.uri);
                                    actionIntent.putExtra("com.dalvitix.dev10.englishaudiobiblecev.extra.AUTOPLAY", false);
                                    startService(actionIntent);
                                }
                            }
                        }
                    }
                }
                return true;

            // Cancelling a download needs the bound cache service; without it nothing happens.
            case 13:
            {
                if (playlist != null && audioCacheService != null) {
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null) {
                        audioCacheService.cancelDownload(audioItem.uri);
                    }
                }
                return true;
            }
            case 14:
            {
                playTrack(index);

                getEventName();
                getString(R.string.Audio39440_activity_title);
                Analytics.logEvent("Audio", "Play", "Audio39440");
            }
                return true;
            case 15:
            {
                playTrack(index);

                getEventName();
                getString(R.string.Audio39440_activity_title);
                Analytics.logEvent("Audio", "Play", "Audio39440");
            }
                return true;

            // Pause, stop and rewind act on playback only when the chosen row is the current track
            // of the playlist the service holds.
            case 16:
            {
                if (audioService != null && playlist != null) {
                    boolean isPlaying = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index);
                    if (isPlaying) {
                        audioService.retryCount = 0;
                        audioService.setAutoPlay(false);
                        final Intent actionIntent = new Intent(audioService.getPauseAction(), null, Audio39440.this, audioService.getClass());
                        startService(actionIntent);
                    }
                }
            }
                return true;
            case 17:
            {
                if (audioService != null && playlist != null) {
                    boolean isPlaying = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index);
                    if (isPlaying) {
                        audioService.retryCount = 0;
                        audioService.setAutoPlay(false);
                        final Intent actionIntent = new Intent(audioService.getStopAction(), null, Audio39440.this, audioService.getClass());
                        startService(actionIntent);
                    }
                }
            }
                return true;
            case 18:
            {
                // Rewind: for the current track it seeks to 0 and zeroes the stored progress. For
                // any other track it only zeroes the stored progress, which needs the cache
                // service. The list redraws only if something changed.
                if (audioService != null && playlist != null) {
                    boolean flagChanged = false;
                    boolean isPlaying = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index);
                    if (isPlaying) {
                        audioService.retryCount = 0;
                        audioService.setAutoPlay(false);
                        audioService.seekTo(0);

                        // If actively playing, make sure cache state is updated
                        if (audioCacheService != null) {
                            audioCacheService.setProgress(playlist.getUri(index), 0);
                        }
                        flagChanged = true;

                    } else {
                        if (audioCacheService != null) {
                            audioCacheService.setProgress(playlist.getUri(index), 0);

                            flagChanged = true;
                        }
                    }
                    if (flagChanged) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
            }
                return true;

            // Deletes the cached file through the bound service, or through a DELETE intent when
            // the service is not bound.
            case 19:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null) {
                        if (audioCacheService != null) {
                            audioCacheService.deleteFile(audioItem.uri);
                        } else {
                            Intent actionIntent = new Intent("com.dalvitix.dev10.englishaudiobiblecev.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            actionIntent.putExtra("com.dalvitix.dev10.englishaudiobiblecev.extra.FROM_URI", audioItem.uri);
                            startService(actionIntent);
                        }
                    }
                }
                return true;

        }

        return super.onContextItemSelected(item);
    }

    /**
     * Records the pending request, then makes sure the storage permission is granted. If it is
     * missing, either a rationale dialog is shown (its OK button asks for the permission) or the
     * permission is asked for directly, using permissionId as the request code. If it is already
     * granted, the sound is set at once and the pending state is cleared.
     */
    private void requestStoragePermission(int permissionId, int index) {
        pendingPermissionIndex = permissionId;
        pendingPermissionValue = index;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {

            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // Show an explanation to the user; the permission is requested once they accept.
                DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // OK asks for the permission with the stored kind as request code. Cancel
                        // or any other button drops the pending request.
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE: {
                                ActivityCompat.requestPermissions(
                                        Audio39440.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingPermissionIndex
                                );
                            }
                            break;

                            case DialogInterface.BUTTON_NEGATIVE:
                            default: {
                                pendingPermissionIndex = -1;
                                pendingPermissionValue = -1;
                            }
                        }
                    }
                };

                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface arg0) {
                        pendingPermissionIndex = -1;
                        pendingPermissionValue = -1;
                    }
                };

                showPermissionRationale(
                        getString(R.string.file_save_permission_request),
                        listener,
                        cancelListener
                );
            } else {

                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        permissionId);
            }

        } else {
            // Permission has been granted
            switch (permissionId) {
                case 1: {
                    setAsSound(index, RingtoneManager.TYPE_RINGTONE);
                } break;
                case 2: {
                    setAsSound(index, RingtoneManager.TYPE_NOTIFICATION);
                } break;
                case 3: {
                    setAsSound(index, RingtoneManager.TYPE_ALARM);
                } break;
                default:
                    break;
            }
            pendingPermissionIndex = -1;
            pendingPermissionValue = -1;
        }
    }

    /**
     * The same listener serves both buttons and tells them apart by the which argument. Dismissing
     * the dialog runs cancelListener.
     */
    private void showPermissionRationale(String message, DialogInterface.OnClickListener listener,
                                         DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode) {
            case 1: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingPermissionValue, RingtoneManager.TYPE_RINGTONE);
                }
            } break;
            case 2: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingPermissionValue, RingtoneManager.TYPE_NOTIFICATION);
                }
            } break;
            case 3: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingPermissionValue, RingtoneManager.TYPE_ALARM);
                }
            } break;
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            }
        }
        pendingPermissionIndex = -1;
        pendingPermissionValue = -1;
    }

    /**
     * Records the pending request and shows a rationale. Its OK button opens the system
     * write-settings screen for this package with request code 50, and onActivityResult resumes
     * from there.
     */
    private void requestWriteSettingsPermission(int permissionId, int index) {
        pendingPermissionIndex = permissionId;
        pendingPermissionValue = index;

        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE: {
                        // show system settings screen
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:" + getApplicationContext().getPackageName()));
                        startActivityForResult(intent, 50);
                    }
                    break;

                    case DialogInterface.BUTTON_NEGATIVE:
                    default: {
                        pendingPermissionIndex = -1;
                        pendingPermissionValue = -1;
                    }
                }
            }
        };

        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface arg0) {
                pendingPermissionIndex = -1;
                pendingPermissionValue = -1;
            }
        };

        showPermissionRationale(getString(R.string.write_settings_permission_request), listener, cancelListener);
    }

    /**
     * Below Android M the write-settings permission is granted at install time, so this returns
     * true there.
     */
    private boolean canWriteSettings() {
        boolean result = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            result = Settings.System.canWrite(this);
        }
        return result;
    }

    /**
     * May be called from task callbacks. It clears the task and pending item at once, then posts
     * all dialog work to the main-thread handler. With metadata present, the title is the item
     * title, two line separators and the song title, and the Shoutcast section lists status,
     * listeners, peaks, maximum and bitrate. With null or empty metadata, only the item title is
     * used.
     */
    void showTrackInfo(final AudioItem audioItem, final StreamMetadata metadata) {
        trackInfoTask = null;
        pendingAudioItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                    // Format the title
                    if (metadata != null && metadata != StreamMetadata.empty()) {
                        String lineSep = System.getProperty("line.separator");
                        if (metadata.getSongTitle().length() > 0) {
                            trackInfoTitle = audioItem.title + lineSep + lineSep + metadata.getSongTitle();
                        } else {
                            trackInfoTitle = audioItem.title;
                        }
                        String status = getString(
                                metadata.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline);
                        trackInfoShoutcast = status + lineSep
                                + getString(R.string.metadata_current_listeners,
                                metadata.currentListeners, metadata.uniqueListeners) + lineSep
                                + getString(R.string.metadata_peak_listeners,
                                metadata.peakListeners) + lineSep
                                + getString(R.string.metadata_max_listeners,
                                metadata.maxListeners) + lineSep
                                + getString(R.string.metadata_bitrate,
                                metadata.bitrate);
                    } else {
                        trackInfoTitle = audioItem.title;
                        trackInfoShoutcast = "";
                    }

                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = audioItem.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    // Records whether this uri differs from lastTrackInfoHtml.
                    if (isNewTrackHtml(audioItem.uri)) {
                        Analytics.logDetail("Audio", "Show Track Info", "Valid 7.html");
                    } else {
                        Analytics.logDetail("Audio", "Show Track Info", "Invalid 7.html");
                    }
                }
            });
        }
    }

    /**
     * True for a non-null string that differs from lastTrackInfoHtml, and also when
     * lastTrackInfoHtml is null.
     */
    private boolean isNewTrackHtml(String html) {
        return (html != null && !html.equals(lastTrackInfoHtml));
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch(id) {
            case DIALOG_TRACK_INFO: {
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title).setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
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
            }
            case DIALOG_GETTING_TRACK_INFO: {
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingAudioItem = null;
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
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

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == DIALOG_TRACK_INFO) {
            if (showingTrackInfo && trackInfoView != null) {
                TextView textView = (TextView)trackInfoView.findViewById(R.id.title_text);
                if (textView != null) {
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                        textView.setText(trackInfoTitle);
                    } else {
                        // An empty title shows a placeholder string instead of hiding the section.
                        textView.setText(getString(R.string.track_has_no_title));
                    }
                }

                View view;
                view = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistTextView = (TextView)trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (view != null) {
                        view.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (artistTextView != null) {
                        artistTextView.setText(trackInfoArtist);
                        artistTextView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (view != null) {
                        view.setVisibility(View.GONE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }
                    if (artistTextView != null) {
                        artistTextView.setVisibility(View.GONE);
                    }
                }

                view = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView albumTextView = (TextView)trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (view != null) {
                        view.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (albumTextView != null) {
                        albumTextView.setText(trackInfoAlbum);
                        albumTextView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (view != null) {
                        view.setVisibility(View.GONE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.GONE);
                    }
                    if (albumTextView != null) {
                        albumTextView.setVisibility(View.GONE);
                    }
                }

                view = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView yearTextView = (TextView)trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (view != null) {
                        view.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (yearTextView != null) {
                        yearTextView.setText(trackInfoYear);
                        yearTextView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (view != null) {
                        view.setVisibility(View.GONE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.GONE);
                    }
                    if (yearTextView != null) {
                        yearTextView.setVisibility(View.GONE);
                    }
                }

                view = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastTextView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (view != null) {
                        view.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastTextView != null) {
                        shoutcastTextView.setText(trackInfoShoutcast);
                        shoutcastTextView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (view != null) {
                        view.setVisibility(View.GONE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.GONE);
                    }
                    if (shoutcastTextView != null) {
                        shoutcastTextView.setVisibility(View.GONE);
                    }
                }

                view = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionTextView = (TextView)trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (view != null) {
                        view.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (descriptionTextView != null) {
                        descriptionTextView.setText(trackInfoDescription);
                        descriptionTextView.setVisibility(View.VISIBLE);
                        final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // The scroll is posted so it runs after the description text has been
                            // laid out; scrolling before layout would clamp to 0.
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (view != null) {
                        view.setVisibility(View.GONE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.GONE);
                    }
                    if (descriptionTextView != null) {
                        descriptionTextView.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == DIALOG_GETTING_TRACK_INFO) {
            // Starts the fetch for the pending item. A live stream uses MediaLoader only when its
            // uri differs from lastTrackInfoHtml, and otherwise shows empty metadata at once. An
            // asset opens a file descriptor, and a remote file uses RemoteMetadataTask. Every path
            // ends in showTrackInfo or an error runnable.
            final AudioItem audioItem = pendingAudioItem;
            if (audioItem != null) {
                boolean isStream = audioItem.type.isLiveStream();

                if (isStream) {
                    if (isNewTrackHtml(audioItem.uri)) {
                        pendingAudioItem = audioItem;
                        MediaLoader.LoadCallback callback = new Audio39440ResultListener(this, audioItem);
                        MediaLoader metadataTask = new MediaLoader(callback);
                        trackInfoTask = metadataTask;
                        metadataTask.execute(new String[]{audioItem.uri});
                    } else {
                        showTrackInfo(audioItem, StreamMetadata.empty());
                    }
                } else {
                    pendingAudioItem = audioItem;
                    MetadataCallback callback = new Audio39440MetadataCallback(this, audioItem);
                    if (audioItem.isAsset()) {
                        AssetTrackInfoTask audioTask = new AssetTrackInfoTask(callback);
                        trackInfoTask = audioTask;

                        try {
                            String assetFile = audioItem.uri;
                            // Asset paths are relative to the playlist folder when one is set.
                            // Example: folder "audio" with uri "t1.mp3" opens "audio/t1.mp3"; an
                            // empty or null folder leaves "t1.mp3" unchanged.
                            String playlistFolder = playlist != null ? playlist.folder : null;
                            if (playlistFolder != null && !"".equals(playlistFolder)) {
                                assetFile = playlistFolder + "/" + assetFile;
                            }
                            AssetFileDescriptor descriptor = getAssets().openFd(assetFile);
                            audioTask.execute(new AssetFileDescriptor[]{descriptor});
                        } catch (IOException e) {
                            // On a failed open the task and pending item are cleared and the error
                            // is shown through the handler, so the progress dialog does not hang.
                            e.printStackTrace();
                            trackInfoTask = null;
                            pendingAudioItem = null;
                            if (handler != null) {
                                handler.post(new Audio39440ErrorRunnable(this, audioItem));
                            }
                        }
                    } else {
                        RemoteMetadataTask metadataTask = new RemoteMetadataTask(callback);
                        trackInfoTask = metadataTask;
                        metadataTask.execute(new String[]{audioItem.uri});
                    }
                }
            } else {
                // No pending item, for example after recreation without a saved one, closes the
                // progress dialog with a toast.
                if (handler != null) {
                    handler.post(new Audio39440ToastRunnable(this));
                }
                Analytics.logDetail("Audio", "Show Track Info", "Error (AudioItem null)");
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        // Back from the write-settings screen (request code 50). If the permission is now held,
        // the stored request continues to the storage-permission step; if not, it is dropped.
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingPermissionIndex != -1) {
                    if (pendingPermissionValue != -1) {
                        requestStoragePermission(pendingPermissionIndex, pendingPermissionValue);
                    }
                }
            } else {
                pendingPermissionIndex = -1;
                pendingPermissionValue = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Check to see if we can make a phone call
     * @return true if phone is available, false if not
     */
    private boolean hasTelephony() {
        // Answers true when no TelephonyManager is available, and false only when it reports
        // PHONE_TYPE_NONE.
        boolean result = true;
        TelephonyManager tm = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
        if (tm != null) {
            int phoneType = tm.getPhoneType();
            if (phoneType == TelephonyManager.PHONE_TYPE_NONE) {
                result = false;
            }
        }
        return result;
    }

    /**
     * Passes a track to SetRingtoneService only when external storage is mounted, the index is
     * valid, the item is not a live stream, and a ringtone request is made on a device with
     * telephony. Example: TYPE_RINGTONE on a device with PHONE_TYPE_NONE gives usesTelephony=true
     * and wifiOnly=true, so only the toast is shown; TYPE_NOTIFICATION skips the telephony check.
     */
    private void setAsSound(int index, int soundType) {
        boolean sdAvailable = Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
        if (sdAvailable) {
            AudioItem audioItem = null;
            if (playlist != null) {
                if (playlist.isValidIndex(index)) {
                    audioItem = playlist.getItem(index);
                }
                if (audioItem != null) {
                    boolean isStream = audioItem.type.isLiveStream();
                    if (!isStream) {
                        boolean usesTelephony = soundType == RingtoneManager.TYPE_RINGTONE;
                        boolean wifiOnly = usesTelephony
                                && hasTelephony() == false;
                        if (!usesTelephony || !wifiOnly) {
                            Intent intent = new Intent(Audio39440.this, SetRingtoneService.class);
                            intent.putExtra("com.dalvitix.dev10.englishaudiobiblecev.SetRingtoneService.AUDIO_ITEM", audioItem);
                            intent.putExtra("com.dalvitix.dev10.englishaudiobiblecev.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            intent.putExtra("com.dalvitix.dev10.englishaudiobiblecev.SetRingtoneService.RINGTONE_TYPE", soundType);
                            startService(intent);
                        } else {
                            Toast.makeText(Audio39440.this,
                                    R.string.unable_to_set_ringtone_on_wifi,
                                    Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(Audio39440.this,
                                getString(R.string.unable_to_set_live_stream,
                                        getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(Audio39440.this,
                            R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(Audio39440.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(Audio39440.this, getString(R.string.unable_to_set_no_external_storage,
                    getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Maps a RingtoneManager type to its display name, and throws IllegalArgumentException for any
     * other value.
     */
    private String getSoundTypeName(int ringtoneType) {
        String result = "?";
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                result = getString(R.string.ringtone);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                result = getString(R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_ALARM:
                result = getString(R.string.alarm_sound);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return result;
    }

    /**
     * Formats a track for sharing and wraps it in the listening_to string. Example: title "John
     * 3", artist "A", empty album, year "2001" gives "John 3 (A, 2001)", with the uri appended
     * after a space when it can be shared. An empty title falls back to the uri alone; a null item
     * wraps an empty string.
     */
    private String getListeningText(AudioItem audioItem) {
        String finalText = "";
        if (audioItem != null) {
            String text = audioItem.title;
            if (text != null && text.length() > 0) {
                String name1 = audioItem.artist;
                String name2 = audioItem.album;
                String name3 = audioItem.year;
                boolean hasName1 = name1 != null && name1.length() > 0;
                boolean hasName2 = name2 != null && name2.length() > 0;
                boolean hasName3 = name3 != null && name3.length() > 0;
                if (hasName1 || hasName2 || hasName3) {
                    text = text + " (";
                    if (hasName1) {
                        text = text + name1;
                        if (hasName2) {
                            text = text + ", " + name2;
                        }
                        if (hasName3) {
                            text = text + ", " + name3;
                        }
                    } else if (hasName2) {
                        text = text + name2;
                        if (hasName3) {
                            text = text + ", " + name3;
                        }
                    } else if (hasName3) {
                        text = text + name3;
                    }

                    text = text + ")";
                }
                if (audioItem.hasShareableUri()) {
                    if (text.length() > 0) {
                        text = text + " ";
                    }
                    text = text + audioItem.uri;
                }
            } else {
                text = "";
                String url = audioItem.uri;
                if (url != null && url.length() > 0) {
                    text = audioItem.uri;
                }
            }
            finalText = text;
        }

        finalText = getString(R.string.listening_to, finalText);
        return finalText;
    }

    @Override
    public void onClick(View v) {
        if (v == null) {
            return;
        }

        final int id = v.getId();
        if (id == R.id.play) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.retryCount = 0;
                final Intent actionIntent = new Intent(audioService.getPlayAction(), null, Audio39440.this, audioService.getClass());
                actionIntent.putExtra("com.dalvitix.dev10.englishaudiobiblecev.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                actionIntent.putExtra("com.dalvitix.dev10.englishaudiobiblecev.extra.PLAYER_TYPE", 0);
                startService(actionIntent);

                getEventName();
                getString(R.string.Audio39440_activity_title);
                Analytics.logEvent("Audio", "Play", "Audio39440");
            }
        } else if (id == R.id.pause) {
            if (audioService != null) {
                final Intent actionIntent = new Intent(audioService.getPauseAction(), null, Audio39440.this, audioService.getClass());
                startService(actionIntent);
            }
        } else if (id == R.id.stop) {
            if (audioService != null) {
                final Intent actionIntent = new Intent(audioService.getStopAction(), null, Audio39440.this, audioService.getClass());
                startService(actionIntent);
            }
        } else if (id == R.id.prev) {
            if (isPlayingPlaylist()) {
                final Intent actionIntent = new Intent(audioService.getPreviousAction(), null, Audio39440.this, audioService.getClass());
                startService(actionIntent);
            } else if (playlist != null) {
                playlist.previous();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(Audio39440.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.next) {
            if (isPlayingPlaylist()) {
                final Intent actionIntent = new Intent(audioService.getNextAction(), null, Audio39440.this, audioService.getClass());
                startService(actionIntent);
            } else if (playlist != null) {
                playlist.next(Playlist.AdvanceReason.MANUAL);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(Audio39440.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.indicator_shuffle) {
            // The shuffle button toggles between SEQUENTIAL and SHUFFLE with a toast. The repeat
            // button cycles OFF → ONE_TRACK → ALL_TRACKS → OFF.
            if (getShuffleMode() == ShuffleMode.SEQUENTIAL) {
                setShuffleMode(ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            } else {
                setShuffleMode(ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        } else if (id == R.id.indicator_repeat) {
            RepeatMode mode = getRepeatMode();
            switch (mode) {
                case OFF:
                    setRepeatMode(RepeatMode.ONE_TRACK, getString(
                            R.string.repeating_current_song));
                    break;
                case ONE_TRACK:
                    setRepeatMode(RepeatMode.ALL_TRACKS, getString(
                            R.string.repeating_all_songs));
                    break;
                case ALL_TRACKS:
                    setRepeatMode(RepeatMode.OFF, getString(
                            R.string.repeat_is_off));
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Expands the refresh item's action view as the spinner when the menu exists. Otherwise it
     * sets startProgressWhenReady so onCreateOptionsMenu can show the spinner later.
     */
    private void showRefreshSpinner() {
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }

    /**
     * Collapses the spinner if present and always drops any pending request, so a later menu
     * creation does not show it again.
     */
    private void hideRefreshSpinner() {
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        startProgressWhenReady = false;
    }

    /**
     * Looks the seek bar up again every time, so it works after onStop has cleared it. When the
     * service is playing this playlist, it fills max, position, times and title from the service
     * and posts progressUpdater while playing. Otherwise it disables the seek bar, resets the
     * times and shows "no track".
     */
    private void updatePlaybackUi() {
        seekBar = (SeekBar)findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isPlayingPlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());
                    // The title is taken from the service only when the view reference was dropped
                    // or the status is empty or "no track", so a title set by a broadcast is not
                    // overwritten.
                    if (trackTitleView == null || statusText == null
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
                    int totalTime = audioService.getDuration();
                    if (totalTime != -1) {
                        setTotalTimeText(TimeFormatter.format(totalTime));
                    } else {
                        setTotalTimeText("0:00");
                    }

                    if (audioService.isPlaying()) {
                        // Repeat in one second
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                // Only changes made by the user seek the service, and only while it still holds
                // this playlist. The time label follows the drag either way.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (fromUser == true && audioService != null) {
                            if (isPlayingPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTimeText(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar arg0) {}

                    @Override
                    public void onStopTrackingTouch(SeekBar arg0) {}
                });
                setPlayButtonState(audioService.isPlaying());
            } else {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                setPlayButtonState(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                // The disabled state also redraws the list, so per-row playback markers are
                // cleared.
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
     * Asks the manager to load the saved playlist file, giving a maximum age in milliseconds. The
     * manager replies with PLAYLIST_LOADED, PLAYLIST_NOT_LOADED or ERROR.
     */
    private void requestPlaylistLoad(long maxAgeMillis) {
        Intent intent = new Intent(
                "com.dalvitix.dev10.englishaudiobiblecev.Audio39440.PlaylistManager.action.LOAD",
                null, this, Audio39440_PlaylistManager.class);
        intent.putExtra("com.dalvitix.dev10.englishaudiobiblecev.PlaylistManager.extra.FILENAME", Audio39440.PlaylistFilename);
        intent.putExtra("com.dalvitix.dev10.englishaudiobiblecev.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /**
     * The playlist travels to the manager through the static setLastPlaylist, not through the
     * intent, so it must be set before startService.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.dalvitix.dev10.englishaudiobiblecev.Audio39440.PlaylistManager.action.SAVE", null, this, Audio39440_PlaylistManager.class);
        intent.putExtra("com.dalvitix.dev10.englishaudiobiblecev.PlaylistManager.extra.FILENAME", Audio39440.PlaylistFilename);
        Audio39440_PlaylistManager.setLastPlaylist(playlist);
        startService(intent);
    }

    /**
     * Exactly one of play and pause is visible. Pause shows only while playing and the service
     * holds this playlist, so playback of another playlist still shows play here.
     */
    private void setPlayButtonState(boolean playing) {
        boolean usingPlayButton = (playing && isPlayingPlaylist());
        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            if (usingPlayButton) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (usingPlayButton) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * SEQUENTIAL and unknown modes reset to the plain shuffle drawable with the inactive tint.
     * SHUFFLE keeps the current drawable and switches it to the active tint.
     */
    private void updateShuffleIcon(ShuffleMode mode) {
        ImageButton button = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (button != null) {
            switch (mode) {
                case SEQUENTIAL:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    button.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * OFF and unknown modes show the plain repeat icon with the inactive tint. ONE_TRACK shows the
     * repeat-one icon, and ALL_TRACKS the plain icon, both with the active tint.
     */
    private void updateRepeatIcon(RepeatMode mode) {
        ImageView view = (ImageView)findViewById(R.id.indicator_repeat);
        if (view != null) {
            switch (mode) {
                case OFF:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    view.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    // This tint is replaced by the SRC_IN active tint on the next line.
                    view.setColorFilter(ThemeUtils.getAttributeColor(this, R.attr.colorPrimary));
                    view.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Reuses one Toast, so quick shuffle or repeat toggles replace the text on screen rather than
     * queueing separate toasts. Empty messages are ignored.
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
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
     * Looks the view up lazily and keeps it; a missing view makes the call do nothing.
     */
    private void setTotalTimeText(String formattedTime) {
        if (totalTimeView == null) {
            totalTimeView = (TextView)findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(formattedTime);
        }
    }

    /**
     * Lazily caches the elapsed-time view, which titleBlinker and startTitleBlink also use.
     */
    private void setCurrentTimeText(String formattedTime) {
        if (currentTimeView == null) {
            currentTimeView = (TextView)findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(formattedTime);
        }
    }

    private void setTrackTitle(String title) {
        // statusText is saved even when the view is missing. It is kept in the bundle and
        // consulted before overwriting the title.
        statusText = title;
        if (trackTitleView == null) {
            trackTitleView = (TextView)findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    /**
     * Stops the blink timer and leaves the elapsed time visible. It does nothing until the time
     * view has been looked up.
     */
    private void startTitleBlink() {
        if (titleBlinker != null && currentTimeView != null) {
            titleBlinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    // Hands the freshly loaded playlist to the service, keeping the service's current track where possible
    private void syncServicePlaylist(Playlist loaded) {
        // When the service's playlist does not match the activity's current one but is the same
        // playlist as the loaded one, the service's current track is carried into loaded. The
        // track is found by index if that still names the service's current item, else by object,
        // then by uri. A different service playlist returns without any change. Otherwise loaded
        // takes the service's player state and replaces the service playlist.
        if (audioService != null && loaded != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.checkState();
                if (!servicePlaylist.matches(playlist)) {
                    if (!servicePlaylist.isSamePlaylist(loaded)) {
                        return;
                    }
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem audioItem = audioService.getCurrentItem();
                        if (audioItem != null) {
                            index = loaded.indexOf(audioItem);
                            if (index == -1) {
                                // Not found by object comparison -- try URL match
                                index = loaded.indexOfUri(audioItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    // The index is applied only when valid, so a track missing from the new list
                    // (index -1) leaves loaded's current index unchanged.
                    if (loaded.isValidIndex(index)) {
                        loaded.setCurrentIndex(index);
                    }
                }
                loaded.playerState = audioService.getState();
            }
            audioService.setPlaylist(loaded);
            audioService.retryCount = 0;
        }
    }

    /**
     * An empty override, so any superclass behavior for this callback does not run.
     */
    @Override
    protected void onUserLeaveHint() {}

    /*******************
     * Private Classes
     */

    final class CacheSyncTask extends AsyncTask {
        /**
         * Must be assigned before execute, since doInBackground dereferences it without a null
         * check.
         */
        Audio39440 activity;

        /**
         * Runs on a background thread and brings cache records into line with disk for each
         * playlist track the cache knows. A cached flag with caching off or the file missing is
         * cleared. A DOWNLOADED record is flagged when its file exists, otherwise reset to NONE.
         * With the service connected, it also starts queued auto-downloads, marks stale PLAYING or
         * STREAMING rows STOPPED, and sets the current track's state. The loop stops early when
         * the task is cancelled.
         */
        @Override
        protected final Object doInBackground(Object[] params) {
            boolean updated = false;
            Playlist playlist0 = activity.playlist;
            if (playlist0 != null && activity.audioCacheService != null) {
                boolean cacheEnabled = CacheSettings.isCacheEnabled();
                boolean autoDownload = CacheSettings.isAutoDownloadEnabled();
                if (activity.audioService != null) {
                    boolean snapped = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    // The current item counts only when the service holds this playlist; otherwise
                    // AudioItem.empty() is used so no row matches.
                    AudioItem currentItem = snapped
                            ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int numTracks = activity.playlist.size();
                    for (int i = 0; i < numTracks && !isCancelled(); ++i) {
                        AudioItem audioItem = activity.playlist.getItem(i);
                        if (audioItem != null) {
                            String url = audioItem.uri;
                            boolean isCurrent = audioItem.isSameAs(currentItem);
                            if (activity.audioCacheService.isKnown(url)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(url);
                                if (cacheItem.cached) {
                                    if (!cacheEnabled || (activity.audioCacheService == null
                                            || cacheItem.fileName == null || cacheItem.fileName.length() <= 0
                                            || !(new File(activity.audioCacheService.getFilePath(cacheItem.fileName))).exists())) {
                                        activity.audioCacheService.setFlag(url, false);
                                        updated = true;
                                    }
                                } else {
                                    if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                        if (cacheEnabled && activity.audioCacheService != null
                                                && cacheItem.fileName != null && cacheItem.fileName.length() > 0
                                                && (new File(activity.audioCacheService.getFilePath(cacheItem.fileName))).exists()) {
                                            activity.audioCacheService.setFlag(url, true);
                                        } else {
                                            activity.audioCacheService.setState(url, CacheItem.CacheState.NONE);
                                        }
                                        updated = true;
                                    }
                                }
                                CacheItem.CacheState state = cacheItem.state;
                                if (autoDownload && state == CacheItem.CacheState.QUEUED) {
                                    if (audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                                        activity.audioCacheService.downloadFile(audioItem.uri);
                                    }
                                } else if (state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) {
                                    if (!snapped || !isCurrent) {
                                        activity.audioCacheService.setState(url, CacheItem.CacheState.STOPPED);
                                        updated = true;
                                    }
                                }
                            }
                            // The current track's state comes from the service: STREAMING or
                            // PLAYING while playing, PAUSED while paused, and left unchanged when
                            // stopped.
                            if (snapped && isCurrent) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.audioCacheService.setState(url, CacheItem.CacheState.STREAMING);
                                    } else {
                                        activity.audioCacheService.setState(url, CacheItem.CacheState.PLAYING);
                                    }
                                    updated = true;
                                } else if (activity.audioService.isPaused()) {
                                    activity.audioCacheService.setState(url, CacheItem.CacheState.PAUSED);
                                    updated = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a service, only the disk reconciliation runs; download queues and
                    // playback states are left alone.
                    int numTracks = activity.playlist.size();
                    for (int i = 0; i < numTracks && !isCancelled(); ++i) {
                        AudioItem audioItem = activity.playlist.getItem(i);
                        if (audioItem != null) {
                            String url = audioItem.uri;
                            if (activity.audioCacheService.isKnown(url)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(url);
                                if (cacheItem.cached) {
                                    if (!cacheEnabled || (activity.audioCacheService == null
                                            || cacheItem.fileName == null || cacheItem.fileName.length() <= 0
                                            || !(new File(activity.audioCacheService.getFilePath(cacheItem.fileName))).exists())) {
                                        activity.audioCacheService.setFlag(url, false);
                                        updated = true;
                                    }
                                } else {
                                    if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                        if (cacheEnabled && activity.audioCacheService != null
                                                && cacheItem.fileName != null && cacheItem.fileName.length() > 0
                                                && (new File(activity.audioCacheService.getFilePath(cacheItem.fileName))).exists()) {
                                            activity.audioCacheService.setFlag(url, true);
                                        } else {
                                            activity.audioCacheService.setState(url, CacheItem.CacheState.NONE);
                                        }
                                        updated = true;
                                    }
                                }
                            }
                        }
                    }
                }
            }
            return updated ? Boolean.TRUE : Boolean.FALSE;
        }

        @Override
        protected final void onPostExecute(Object result) {
            // Redraws the list only when the background pass changed a record and the task was not
            // cancelled.
            Boolean updated = (Boolean)result;
            if (!isCancelled() && updated.booleanValue() && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected final void onCancelled() {
        }
    }

    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.dalvitix.dev10.englishaudiobiblecev.Audio39440.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Worked out before the playlist is replaced. It is true when the service exists
                // and holds either no playlist or the same playlist as the old activity playlist.
                // A service playing another playlist is then not taken over below.
                boolean updateService = !(audioService == null
                        || (audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist)));
                RepeatMode repeatMode = getRepeatMode();
                ShuffleMode shuffleMode = getShuffleMode();
                // Adopts the manager's playlist, applies the stored shuffle and repeat modes,
                // syncs it into the service, fills the adapter and saves it. It then refreshes the
                // control bar and resumes blinking if the service is paused on it.
                Playlist playlist0 = Audio39440_PlaylistManager.getLastPlaylist();
                if (playlist0 != null) {
                    playlist = playlist0;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshPlaylistAdapter();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    savePlaylist();

                    if (updateService) {
                        audioService.setPlaylist(playlist);
                        audioService.retryCount = 0;
                    }

                    updatePlaybackUi();

                    if (audioService != null && isPlayingPlaylist()
                            && audioService.getState() == AudioService.PlaybackState.Paused) {
                        if (titleBlinker != null) {
                            titleBlinker.start();
                        }
                    }
                }
            } else if ("com.dalvitix.dev10.englishaudiobiblecev.Audio39440.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No saved playlist could be loaded, so an expansion from the resource arrays is
                // started instead.
                expandPlaylist();
            } else if ("com.dalvitix.dev10.englishaudiobiblecev.Audio39440.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same handling as PLAYLIST_LOADED, but without saving (the manager saves after
                // expanding) and with the refresh spinner hidden at the end.
                boolean updateService = !(audioService == null
                        || (audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist)));
                RepeatMode repeatMode = getRepeatMode();
                ShuffleMode shuffleMode = getShuffleMode();
                Playlist playlist0 = Audio39440_PlaylistManager.getLastPlaylist();
                if (playlist0 != null) {
                    playlist = playlist0;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshPlaylistAdapter();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());

                    if (updateService) {
                        audioService.setPlaylist(playlist);
                        audioService.retryCount = 0;
                    }
                }
                hideRefreshSpinner();
            } else if ("com.dalvitix.dev10.englishaudiobiblecev.Audio39440.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.dalvitix.dev10.englishaudiobiblecev.Audio39440.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The status extra names a PlaylistStatus constant; valueOf throws if it does not.
                // Only an expansion error hides the spinner, while save and load errors return
                // with nothing changed.
                String status = intent.getStringExtra("com.dalvitix.dev10.englishaudiobiblecev.PlaylistManager.extra.STATUS");
                if (status != null) {
                    PlaylistStatus errorResult = PlaylistStatus.valueOf(status);
                    switch (errorResult) {
                        case ERROR_SAVING:
                            return;
                        case ERROR_LOADING:
                            return;
                        case ERROR_EXPANDING:
                            hideRefreshSpinner();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Both ringtone-service broadcasts are matched but cause no action here.
            if ("com.dalvitix.dev10.englishaudiobiblecev.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.dalvitix.dev10.englishaudiobiblecev.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }


    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // Every playback broadcast is ignored unless the service is playing this activity's
            // playlist, so another playlist's playback never changes this screen.
            if (!isPlayingPlaylist()) return;

            if ("com.dalvitix.dev10.englishaudiobiblecev.broadcast.STATE_CHANGED".equals(action)) {
                String stateString = intent.getStringExtra("com.dalvitix.dev10.englishaudiobiblecev.extra.STATE");
                intent.getIntExtra("com.dalvitix.dev10.englishaudiobiblecev.extra.PLAYER_TYPE", 0);
                // The state extra must name a PlaybackState constant, because valueOf throws
                // otherwise.
                AudioService.PlaybackState newState = AudioService.PlaybackState.valueOf(stateString);
                switch (newState) {
                    // Preparing shows the new title, switches to pause, stops blinking and resets
                    // the elapsed time to 0:00.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        setPlayButtonState(true);
                        startTitleBlink();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    // Paused shows play and starts blinking the elapsed time.
                    case Paused:
                        setPlayButtonState(false);
                        if (titleBlinker != null) {
                            titleBlinker.start();
                        }
                        break;
                    case Playing:
                        updatePlaybackUi();
                        setPlayButtonState(true);
                        startTitleBlink();
                        break;
                    // Stopped resets the seek bar and time and shows play. It blanks the title
                    // unless the title is the "no track" string.
                    case Stopped:
                        if (seekBar == null) {
                            seekBar = (SeekBar)findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        setPlayButtonState(false);
                        startTitleBlink();
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    default:
                        break;
                }

                // Every state change redraws the list so per-row playback markers follow the
                // service.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.dalvitix.dev10.englishaudiobiblecev.broadcast.POSITION_CHANGED".equals(action)) {
                // Position broadcasts move the seek bar and time label only while the seek bar
                // reference is set, that is between updatePlaybackUi and onStop.
                if (seekBar != null) {
                    int position = intent.getIntExtra("com.dalvitix.dev10.englishaudiobiblecev.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                }
            } else if ("com.dalvitix.dev10.englishaudiobiblecev.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String text = intent.getStringExtra("com.dalvitix.dev10.englishaudiobiblecev.extra.NOW_PLAYING_TEXT");
                // Empty text becomes the "no track" string. While the service is stopped, real
                // text is replaced by a blank title unless the current title is already "no
                // track".
                if (text == null || text.length() == 0) {
                    text = getString(R.string.no_track);
                } else {
                    if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped) {
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            text = "";
                        }
                    }
                }
                setTrackTitle(text);
            } else if ("com.dalvitix.dev10.englishaudiobiblecev.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.dalvitix.dev10.englishaudiobiblecev.broadcast.ERROR".equals(action)) {
                // Errors replace the title with the service's message; a broadcast without a
                // message leaves the title as it was.
                String errorMessage = intent.getStringExtra("com.dalvitix.dev10.englishaudiobiblecev.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

}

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
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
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
 * Implements the transport button clicks plus the two adapter callbacks: a row tap arrives in
 * onItemClick and plays that track, and a long press builds the per-track menu in
 * onCreateItemContextMenu.
 */
public class Radio59005 extends AndromoActivity
        implements View.OnClickListener,
        PlaylistAdapter.ContextMenuCreator, PlaylistAdapter.ItemClickListener

{

    /**
     * Ids of the managed dialogs built in onCreateDialog and filled in onPrepareDialog; the first
     * shows the track info, the second is the indeterminate progress dialog shown while that info
     * is fetched.
     */
    final static private int SHOW_TRACK_INFO_DIALOG_ID = 2;
    final static private int STATUS_GETTING_TRACK_INFO_DIALOG = 3;

    /**
     * Context menu group ids. Each menu entry stores the row position as its item id and the
     * action as its group id, so onContextItemSelected reads the action from the group and the
     * track from the id. The three sound ids are also used as permission request codes, which is
     * how onRequestPermissionsResult knows which sound to set.
     */
    final static private int SET_RINGTONE_GROUP_ID = 1;
    final static private int SET_NOTIFICATION_SOUND_GROUP_ID = 2;
    final static private int SET_ALARM_SOUND_GROUP_ID = 3;
    final static private int SHARE_GROUP_ID = 4;
    final static private int TRACK_INFO_GROUP_ID = 6;

    /**
     * API level 23, from which canWriteSettings asks Settings.System.canWrite instead of assuming
     * write access to system settings.
     */
    private static final int SDK_MARSHMALLOW = 23;
    /**
     * Request code that onActivityResult matches when the user returns from the write-settings
     * screen opened by requestWriteSettingsPermission.
     */
    private static final int WRITE_SETTINGS_REQUEST_CODE = 50;

    private static boolean sharedPrefsDone = true;
    /**
     * Static, so every instance of this screen asks the same helper; isHelperEnabled queries it
     * with the key "none".
     */
    private static AndromoActivity.ActivityHelper activityHelper = new AndromoActivity.ActivityHelper();
    private int controlsBackgroundColor;
    private String statusText;
    /**
     * Filled in onServiceConnected and set to null in onDestroy; binding is asynchronous, so most
     * actions check it for null before sending intents to the service.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * Set by cacheServiceConnection; while audioCacheService is null, the download, cancel and
     * delete actions fall back to starting AudioCacheService with intents, or do nothing when no
     * intent path exists.
     */
    private boolean cacheServiceBound;
    private AudioCacheService audioCacheService;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private LocalBroadcastManager localBroadcastManager;
    private CacheSyncTask cacheSyncTask;
    /**
     * View of the track info dialog, inflated in onCreateDialog; onPrepareDialog fills it and
     * onSaveInstanceState reads its scroll offset.
     */
    private View trackInfoView;
    /**
     * Track info dialog contents are kept in fields so onPrepareDialog can redraw the dialog and
     * onSaveInstanceState can carry them over recreation under the TrackInfo* keys.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info is being fetched while the progress dialog is up; onPrepareDialog starts the
     * lookup for it, showTrackInfo and cancelling clear it, and it is saved under GettingTrackInfo
     * so onCreate can read it back.
     */
    AudioItem pendingAudioItem;
    /**
     * Running metadata task; the progress dialog's cancel listener and onDestroy cancel it with
     * interruption, and showTrackInfo drops the reference once results arrive.
     */
    TrackInfoTask infoLoadTask;
    /**
     * Holds the message of the last MediaLoader error with code -1 or -3; isNewTrackInfo compares
     * an item's URI with it, and a match makes the live-stream info path skip the network fetch.
     * Saved under LastBad7Html across recreation.
     */
    volatile String lastInvalidHtml;
    /**
     * True when the track arrays form an expandable playlist; it turns on loading through the
     * manager in onCreate, the age check in onRestart and the save in onStop.
     */
    private boolean playlistExpandable;
    /**
     * Requests that track 0 be played once both the playlist and the service are available;
     * onServiceConnected and updatePlaylistView clear it after serving it.
     */
    private boolean pendingAutoPlay;
    /**
     * Set in onRetainCustomNonConfigurationInstance and cleared again in onPause.
     */
    private boolean configurationChanging;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Refresh item kept from onCreateOptionsMenu so its action view can serve as a progress
     * indicator; null until the menu is built or when the menu has no refresh item.
     */
    private MenuItem refreshMenuItem;
    /**
     * Remembers a refresh that began before the menu existed, so onCreateOptionsMenu can start the
     * indicator later; saved across recreation under StartProgressWhenActionReady.
     */
    private boolean startProgressWhenReady;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item; true for expandable playlists.
     */
    private boolean needRefreshAction;
    /**
     * True while the track info dialog is open; cleared by its OK button and cancel listener,
     * saved across recreation.
     */
    boolean showingTrackInfo;
    /**
     * The activity's playlist; replaced by the service's instance when both are the same playlist,
     * and by the manager's result after a load or expansion.
     */
    private Playlist playlist;
    private TrackInfoTask trackInfoLoader;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView titleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    /**
     * Index given to PlaybackLabels.getLabel to build the fallback share text when no item text is
     * available.
     */
    int nowPlayingIndex = -1;
    /**
     * Sound action and track waiting for a permission answer, with -1 meaning nothing pending; the
     * permission flow resets both when it finishes or is declined.
     */
    private int pendingPermissionType = -1;
    private int pendingPermissionItem = -1;
    /**
     * Read from PodcastPreferences in each onStart.
     */
    private PlayerType streamType = PlayerType.STREAM;
    /**
     * Reused by showToast, so a new message replaces the text of the toast already on screen
     * instead of queuing another one.
     */
    private Toast statusToast = null;
    /**
     * Starting tint values; applyColors overwrites them from the toolbar theme or from the color
     * the base activity passes in.
     */
    private int accentColor = -536870913;
    private int secondaryColor = -536870913;
    /**
     * bindingStarted keeps onStart from binding a second time while a bind is in progress; onStop
     * clears both flags after unbinding.
     */
    private boolean serviceBound = false;
    private boolean bindingStarted = false;
    /**
     * Context menu switches: with these values the ringtone, notification and alarm entries are
     * left out of the menu and sharing is offered, and onContextItemSelected checks the same flags
     * again before acting.
     */
    private boolean ringtoneEnabled = false;
    private boolean notificationSoundEnabled = false;
    private boolean alarmSoundEnabled = false;
    private boolean shareEnabled = true;
    private boolean shareMenuEnabled = true;
    /**
     * Blink phase toggled by titleBlinker on each tick.
     */
    private boolean titleBlinkOn = false;
    /**
     * Created with the activity, so it posts to the thread that built the activity; used to run
     * dialog work from metadata callbacks.
     */
    private final Handler uiHandler = new Handler();
    private int displayRotation = -1;
    /**
     * Track index from the launching intent's AutoPlayTrack extra; played once both the service
     * and the playlist exist, then reset to -1.
     */
    private int autoPlayTrackIndex = -1;

    /**
     * On connect, reconciles the two playlists: if the service already holds the same playlist,
     * the activity adopts the service's instance and gives it to the adapter so rows reflect the
     * live index and state; if the service holds none or an empty one, it receives the activity's
     * playlist. A pending auto-play request is then served, with the intent's explicit track
     * taking priority over track 0.
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            // The binder carries the service in a field whose get() returns it; the cast assumes
            // the bound service is an AudioService.
            audioService = (AudioService) ((ServiceBinder) iBinder).service.get();
            serviceBound = true;
            isTimeShown();
            updatePlaybackUi();
            // A service already paused on this playlist starts the blinking time label, as the
            // Paused state broadcast would.
            if (audioService != null && isPlayingPlaylist()
                    && audioService.getState() == AudioService.PlaybackState.Paused) {
                startBlinking();
            }
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    // Adopting the service's instance keeps the activity, the adapter and the
                    // service pointing at one playlist object, so current index changes made by
                    // the service show up in the list.
                    if (playlist.isSamePlaylist(servicePlaylist)) {
                        playlist = servicePlaylist;
                        // Each hand-over resets the service's retry count to 3 and sets auto-play
                        // from isCacheEnabled, which returns false.
                        audioService.retryCount = 3;
                        audioService.setAutoPlay(isCacheEnabled());
                        isCacheEnabled();
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    // The service has no tracks yet, so it gets this activity's playlist before
                    // any play request arrives.
                    audioService.setPlaylist(playlist);
                    audioService.retryCount = 3;
                    audioService.setAutoPlay(isCacheEnabled());
                }
                isCacheEnabled();
                // The explicit track from the launching intent is played and both auto-play
                // requests are cleared, so track 0 is not started as well.
                if (autoPlayTrackIndex >= 0) {
                    playTrack(autoPlayTrackIndex);
                    autoPlayTrackIndex = -1;
                    pendingAutoPlay = false;
                    return;
                }
                if (pendingAutoPlay) {
                    playTrack(0);
                    pendingAutoPlay = false;
                }
            }
        }

        @Override
        public final void onServiceDisconnected(ComponentName componentName) {
            serviceBound = false;
        }
    };

    /**
     * Once bound, merges the shared audio_cache.dat index into the cache service and selects this
     * screen's own cache file; disconnect clears the bound flag and trackInfoLoader.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) iBinder).service.get();
            cacheServiceBound = true;
            audioCacheService.loadAndMerge("audio_cache.dat");
            audioCacheService.selectCacheFile("Radio59005_cache.dat");
            isCacheEnabled();
        }

        @Override
        public final void onServiceDisconnected(ComponentName componentName) {
            cacheServiceBound = false;
            trackInfoLoader = null;
            isCacheEnabled();
        }
    };

    /**
     * Each tick flips the time label between visible and invisible, so it blinks while playback is
     * paused; stopBlinking stops the timer and forces the label visible again.
     */
    private BlinkTimer titleBlinker = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            if (currentTimeView != null) {
                if (titleBlinkOn) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                titleBlinkOn = !titleBlinkOn;
            }
        }
    });

    /**
     * Polls the service while it plays: it writes the position to the seek bar when one is held
     * and to the time label, then reposts itself after 1000 ms on the view it used. When the
     * service is no longer playing, it is not reposted and the polling ends on its own.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getCurrentPosition();
                    // A position of -1 means the service reports none; the label then shows 0:00
                    // instead of a formatted time.
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTime(formatTime(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTime("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                    return;
                }
                isTimeShown();
                int position = audioService.getCurrentPosition();
                if (position != -1) {
                    setCurrentTime(formatTime(position));
                } else {
                    setCurrentTime("0:00");
                }
                // Reposting depends on currentTimeView, which setCurrentTime has just looked up if
                // it was still null.
                if (audioService.isPlaying()) {
                    currentTimeView.postDelayed(progressUpdater, 1000L);
                }
            }
        }
    };

    @Override
    protected final boolean isHelperEnabled() {
        return activityHelper.isEnabled(this, "none");
    }

    @Override
    public final String[] getActivityClasses() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected final String getActivityTitle() {
        return getString(R.string.Radio59005_activity_title);
    }

    @Override
    protected final void setContentLayout() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Sets up controls and the list, restores dialog and refresh state from the bundle, then
     * either asks the manager to load the expandable playlist or builds the fixed playlist from
     * resource arrays; if the manager is already loading or expanding, it only records whether a
     * refresh item is needed and waits for the manager's broadcast.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setActivityTitle(R.string.Radio59005_activity_title);

        // use a View Stub to inflate the custom controls layout for Radio
        ViewStub viewStub = (ViewStub) findViewById(R.id.music_controls);
        if (viewStub != null) {
            // Inflating replaces the stub with the radio controls layout; an inflated id of -1
            // leaves the root view with the id it has in its own layout.
            viewStub.setLayoutResource(R.layout.radio_controls);
            viewStub.setInflatedId(-1);
            View view = viewStub.inflate();
            if (view == null) {
                viewStub.setVisibility(View.GONE);
            }
        }

        // Buttons are looked up once here; updatePlayControls repeats the lookup later if a button
        // was not found yet.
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
        if (stopButton == null) {
            stopButton = (ImageButton) findViewById(R.id.stop);
        }
        if (stopButton != null) {
            stopButton.setOnClickListener(this);
        }

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // The row layout does not change the list's own size, so RecyclerView can skip relayout of
        // the container when items change.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        boolean restoredTrackInfo;

        // restoredTrackInfo also becomes true when an info lookup was in progress, which later
        // sets the playlist load delay to 0.
        if (savedInstanceState != null) {
            restoredTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = restoredTrackInfo;

            // Keys here match the ones written in onSaveInstanceState; renaming one side loses
            // that value on rotation.
            lastInvalidHtml = savedInstanceState.getString("LastBad7Html");

            pendingAudioItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingAudioItem != null) {
                restoredTrackInfo = true;
            }

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");
            // A restored status text is written straight back to the title view.
            if (statusText != null) {
                setStatusText(statusText);
            }

            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            restoredTrackInfo = false;
        }

        Intent intent = getIntent();
        // The auto-play extra is read on a fresh start only, so recreation after rotation does not
        // request the same track again.
        if (intent != null && savedInstanceState == null) {
            autoPlayTrackIndex = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        pendingAutoPlay = false;

        // When the manager is already working for this screen, no second load is started; its
        // broadcast delivers the result to the receiver registered in onStart.
        if (!Radio59005_PlaylistManager.isLoadingOrExpanding(this)) {
            // check to see if this is an expandable playlist
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Radio59005_track_types,
                    R.array.Radio59005_track_files);
            if (playlistExpandable) {

                // expandable; load it, expanding it again if it is too old
                needRefreshAction = true;

                // Maximum age passed as MAX_AGE_MILLISECS: 86400000 ms (24 hours) on a normal
                // start, 0 when the track info dialog was showing or being fetched.
                long delay = !showingTrackInfo && !restoredTrackInfo ? 86400000L : 0L;
                loadPlaylist(delay);
            } else {

                // build the playlist from the resource arrays
                Playlist.PlaylistBuilder playlistBuilder = new Playlist.PlaylistBuilder(this);
                // Same name as in expandPlaylist, so the fixed build and the expanded build
                // describe the same playlist.
                playlistBuilder.name = "Radio59005/radio_playlist_341947_214224_59005";
                Playlist.PlaylistBuilder resourceBuilder = playlistBuilder
                        .addTracks(this,
                                R.array.Radio59005_track_files,
                                R.array.Radio59005_track_titles,
                                R.array.Radio59005_track_descriptions,
                                R.array.Radio59005_track_types);
                // Fixed playlists start with shuffle from getShuffleMode and repeat OFF, and
                // record this class as their owner.
                resourceBuilder.loadMode = Playlist.LoadMode.AUTOMATIC;
                resourceBuilder.shuffleMode = getShuffleMode();
                resourceBuilder.repeatMode = Playlist.RepeatMode.OFF;
                resourceBuilder.ownerClassName = getClass().getName();
                playlist = resourceBuilder.build();
                updatePlaylistView();
            }

        }
        else {

            // After recreation the flags restored from the bundle are kept; on a fresh start they
            // are recomputed while the manager keeps working.
            if (savedInstanceState == null) {

                // check to see if this is an expandable playlist
                playlistExpandable = Playlist.isExpandable(this,
                                                R.array.Radio59005_track_types,
                                                R.array.Radio59005_track_files);
                needRefreshAction = playlistExpandable;
            }

            // An expansion already running shows the refresh indicator, or defers it until the
            // menu exists.
            if (Radio59005_PlaylistManager.isExpanding(this)) {
                startRefreshing();
            }
        }

        // Volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadBanner(this, adLayout);

        // Rotation is recorded at creation; the display may be missing, in which case it stays -1.
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // -1 tells applyColors to take the accent from the toolbar theme.
        applyColors(-1);

    }

    /**
     * Tints the play, pause and stop icons and colors the title and time text with the accent
     * color. An argument of -1 reads the foreground color of the toolbar theme and keeps the
     * previous accent when no toolbar theme is set; any other value is used as is. secondaryColor
     * is derived from the accent through the same theme, or equals the accent when there is none.
     */
    private void applyColors(int newAccentColor) {
        if (newAccentColor == -1) {
            int themeId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            if (themeId != 0) {
                accentColor = ThemeUtils.getForegroundColor(ThemeUtils.getThemedContext(this, themeId));
            }
        } else {
            accentColor = newAccentColor;
        }
        secondaryColor = accentColor;
        int themeId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        if (themeId != 0) {
            secondaryColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, themeId), accentColor);
        }
        ImageView view = (ImageView) findViewById(R.id.play);
        if (view != null) {
            view.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        view = (ImageView) findViewById(R.id.pause);
        if (view != null) {
            view.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(accentColor);
        }
        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(accentColor);
        }
        view = (ImageView) findViewById(R.id.stop);
        if (view != null) {
            view.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
    }

    @Override
    protected final void applyThemeColors(int newControlsBackgroundBaseColor, int newAccentColor) {
        if (newControlsBackgroundBaseColor != -1) {
            controlsBackgroundColor = newControlsBackgroundBaseColor;
            LinearLayout linearLayout = (LinearLayout) findViewById(R.id.music_controls);
            if (linearLayout != null) {
                linearLayout.setBackgroundColor(controlsBackgroundColor);
            }
        }
        applyColors(newAccentColor);
    }

    /**
     * Returns "radio_event", built by lower-casing "Radio" and adding "_event".
     */
    private static String getEventName() {
        return "Radio".toLowerCase() + "_event";
    }

    @Override
    protected void onStart() {
        super.onStart();

        streamType = PodcastPreferences.getPlayerType(this);
        // BIND_AUTO_CREATE creates the service if needed; the START action and the player type
        // extra travel with the bind intent.
        if (!serviceBound && !bindingStarted) {
            bindingStarted = true;
            Intent intent = new Intent("com.dalvitix.dev10.englishaudiobiblecev.audio.action.START", null, this,
                    AudioService.class);
            intent.putExtra("com.dalvitix.dev10.englishaudiobiblecev.extra.PLAYER_TYPE", 3);
            bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
        }
        if (audioServiceReceiver == null) {
            // The filter covers state, now-playing text, position, track change and error
            // broadcasts from the audio service.
            IntentFilter intentFilter = new IntentFilter("com.dalvitix.dev10.englishaudiobiblecev.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.dalvitix.dev10.englishaudiobiblecev.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.dalvitix.dev10.englishaudiobiblecev.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.dalvitix.dev10.englishaudiobiblecev.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.dalvitix.dev10.englishaudiobiblecev.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
            }
        }
        if (setRingtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.dalvitix.dev10.englishaudiobiblecev.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.dalvitix.dev10.englishaudiobiblecev.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, intentFilter);
            }
        }
        if (playlistManagerReceiver == null) {
            // The filter covers loaded, not loaded, saved, expanded and error broadcasts from this
            // screen's playlist manager.
            IntentFilter intentFilter = new IntentFilter("com.dalvitix.dev10.englishaudiobiblecev.Radio59005.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.dalvitix.dev10.englishaudiobiblecev.Radio59005.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.dalvitix.dev10.englishaudiobiblecev.Radio59005.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.dalvitix.dev10.englishaudiobiblecev.Radio59005.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.dalvitix.dev10.englishaudiobiblecev.Radio59005.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, intentFilter);
            }
        }

        updatePlaybackUi();

    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // if this is an expandable playlist, check the age of the playlist
        if (playlistExpandable) {
            // Ads are refreshed on each return for expandable playlists.
            AdManager.refresh();

            PlaylistStatus status = Radio59005_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED) {

                // try to load it, and expand it if too old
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
        super.onPause();

        savePlaybackState();

        // Cleared so that onRetainCustomNonConfigurationInstance, which runs later during a
        // configuration change, decides its value for the next pause.
        configurationChanging = false;
    }

    @Override
    public final void refreshAds() {
        super.refreshAds();
        AdManager.loadBanner(this, ((LinearLayout) findViewById(R.id.contentAdLayout)));
    }

    @Override
    protected void onStop() {
        super.onStop();

        // if this is an expandable playlist, save the playlist
        if (playlistExpandable && !Radio59005_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Unbinding clears bindingStarted too, so the next onStart binds again.
        if (serviceBound) {
            unbindService(serviceConnection);
            serviceBound = false;
            bindingStarted = false;
        }
        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (setRingtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        if (playlistManagerReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // Cleared so later lookups fetch the current views; a null titleView also lets
        // updatePlaybackUi rewrite the now-playing text.
        titleView = null;
        seekBar = null;

        stopRefreshing();

    }

    @Override
    protected void onDestroy() {
        if (infoLoadTask != null) {
            infoLoadTask.cancel(true);
            infoLoadTask = null;
        }
        pendingAudioItem = null;
        if (titleBlinker != null) {
            titleBlinker.stop();
        }
        audioService = null;

        super.onDestroy();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        configurationChanging = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (pendingAudioItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingAudioItem);
        }

        outState.putString("LastBad7Html", lastInvalidHtml);

        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View view = trackInfoView.findViewById(R.id.scrollview);
            if (view != null) {
                trackInfoScrollY = view.getScrollY();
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
     * Asks the manager to rebuild the playlist from the resource arrays: a playlist with the name
     * and modes but no tracks is stored as the manager's current playlist, the intent carries the
     * four array ids and the file to save to after expanding, and the refresh indicator starts.
     * The result comes back as a PLAYLIST_EXPANDED or ERROR broadcast.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.dalvitix.dev10.englishaudiobiblecev.Radio59005.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Radio59005_PlaylistManager.class);
        Playlist.PlaylistBuilder playlistBuilder = new Playlist.PlaylistBuilder(this);
        playlistBuilder.name = "Radio59005/radio_playlist_341947_214224_59005";
        playlistBuilder.loadMode = Playlist.LoadMode.AUTOMATIC;
        playlistBuilder.shuffleMode = getShuffleMode();
        playlistBuilder.repeatMode = Playlist.RepeatMode.OFF;
        playlistBuilder.ownerClassName = getClass().getName();
        // Stored before the intent is sent, so the settings are in place when the manager handles
        // the EXPAND action.
        Radio59005_PlaylistManager.setCurrentPlaylist(playlistBuilder.build());
        intent.putExtra("com.dalvitix.dev10.englishaudiobiblecev.PlaylistManager.extra.FILES_RES_ID",
                R.array.Radio59005_track_files);
        intent.putExtra("com.dalvitix.dev10.englishaudiobiblecev.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Radio59005_track_titles);
        intent.putExtra("com.dalvitix.dev10.englishaudiobiblecev.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Radio59005_track_descriptions);
        intent.putExtra("com.dalvitix.dev10.englishaudiobiblecev.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Radio59005_track_types);
        intent.putExtra("com.dalvitix.dev10.englishaudiobiblecev.PlaylistManager.extra.FILENAME",
                "Radio59005_playlist.json");
        // The manager writes the expanded list to Radio59005_playlist.json, the same file
        // loadPlaylist reads.
        intent.putExtra("com.dalvitix.dev10.englishaudiobiblecev.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshing();
    }

    /**
     * Creates the adapter the first time, or gives the existing one the new playlist, then scrolls
     * to the row saved by savePlaybackState. With the service connected it also serves a pending
     * auto-play: the track is started when the service is stopped, or paused on a different
     * playlist; while the service is playing or paused on this playlist nothing is started, but
     * the request is still cleared.
     */
    private void updatePlaylistView() {
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist,
                    R.layout.audio_list_row_radio59005));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        // Activity-private preferences; listIndex is written by savePlaybackState, and 0 is used
        // when nothing was saved.
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
        if (playlist != null && audioService != null) {
            boolean playing;
            if (autoPlayTrackIndex >= 0) {
                playing = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !playing)) {
                    playTrack(autoPlayTrackIndex);
                }
                autoPlayTrackIndex = -1;
            } else {
                // Without a pending request the method returns before clearing pendingAutoPlay.
                if (!pendingAutoPlay) {
                    return;
                }
                playing = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !playing)) {
                    playTrack(0);
                }
            }
            pendingAutoPlay = false;
        }
    }

    @Override
    public final void onItemClick(int index) {
        if (index < 0) {
            return;
        }
        playTrack(index);
        getEventName();
        getString(R.string.Radio59005_activity_title);
        Analytics.logEvent("Radio", "Play", "Radio59005");
    }

    /**
     * Moves the playlist's current index first, then fetches the item through the adapter. When
     * both the item and the service exist, the service gets this playlist, a retry count of 3,
     * auto-play off and a play intent with the track index. If the connection is not marked bound,
     * the same intent is used to bind and the UI update waits for onServiceConnected; otherwise
     * the controls are updated at once.
     */
    private void playTrack(int trackIndex) {
        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = adapter != null ? (AudioItem) adapter.getItem(trackIndex) : null;
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.retryCount = 3;
            audioService.setAutoPlay(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.dalvitix.dev10.englishaudiobiblecev.extra.TRACK_INDEX", trackIndex);
            startService(intent);
            // Clearing titleView makes updatePlaybackUi rewrite the now-playing text for the new
            // track.
            titleView = null;
            if (!serviceBound) {
                bindingStarted = true;
                bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
                return;
            }
            updatePlaybackUi();
        }
    }

    /**
     * Named preference file that stores REPEAT_MODE and PLAYLIST_MODE by enum name.
     */
    private SharedPreferences getAudioPreferences() {
        return getSharedPreferences("com.dalvitix.dev10.englishaudiobiblecev.AudioActivity", MODE_PRIVATE);
    }

    /**
     * Applies the mode to the service and the local playlist, stores its name, and shows the
     * message as a toast when it is not empty; menu callers pass null, so no toast appears for
     * them.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        SharedPreferences preferences = getAudioPreferences();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                // commit writes synchronously, so the mode is on disk before the toast appears.
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Both the local playlist and the service's playlist are updated, since after a load they can
     * be different objects; the mode name is stored under PLAYLIST_MODE.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
        }
        Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
        }
        SharedPreferences preferences = getAudioPreferences();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Yields SEQUENTIAL, which is the mode given to built and loaded playlists and the value the
     * shuffle toggle in onClick compares against.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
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

    /**
     * Stores the first fully visible row, or 0 when no row is fully visible, and, when a playlist
     * exists, its player state name and current index, in the activity preferences;
     * updatePlaylistView reads listIndex back.
     */
    private void savePlaybackState() {
        if (layoutManager != null) {
            int firstVisiblePosition = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVisiblePosition == RecyclerView.NO_POSITION) {
                firstVisiblePosition = 0;
            }
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", firstVisiblePosition);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * Shows share as an always-visible action with its icon when sharing is enabled and removes it
     * otherwise. The refresh item is kept and remembered only when needRefreshAction is set; a
     * refresh that began before the menu existed starts its indicator here. The base class
     * finishes building the menu.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);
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
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                startRefreshing();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.createOptionsMenu(inflater, menu);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Each case sets success; a false value lets the base class handle the item as well, which
     * includes the two shuffle entries after they have applied their mode.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean success;
        switch (item.getItemId()) {
            case R.id.goto_current_track: {
                // Uses the service's playlist index, and only when the service plays this
                // playlist; otherwise a toast says there is no current track.
                if (isPlayingPlaylist() && audioService.getPlaylist().getCurrentIndex() != -1) {
                    layoutManager.scrollToPosition(audioService.getPlaylist().getCurrentIndex());
                } else {
                    Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                }
                success = true;
                break;
            }
            case R.id.refresh: {
                // The scroll position is saved first, so updatePlaylistView can restore it when
                // the expanded list arrives.
                savePlaybackState();
                expandPlaylist();
                getEventName();
                getString(R.string.Radio59005_activity_title);
                Analytics.logEvent("Radio", "Refresh", "Radio59005");
                Analytics.logDetail("Radio", "Refresh", null);
                success = true;
                break;
            }
            case R.id.repeat_mode_all: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    success = true;
                } else {
                    success = false;
                }
                break;
            }
            case R.id.repeat_mode_off: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    success = true;
                } else {
                    success = false;
                }
                break;
            }
            case R.id.repeat_mode_single: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    success = true;
                } else {
                    success = false;
                }
                break;
            }
            // Builds the share text from the service's now-playing text plus the current item's
            // URI when shareable; without a track on the service, from the local current item via
            // describeItem; an empty result falls back to a label from PlaybackLabels. For
            // example, now playing "Morning" with a shareable URI u gives the listening_to text
            // for "Morning", a space, then u.
            case R.id.share: {
                String text = "";
                if (audioService != null && audioService.hasTrack()) {
                    String trackName = audioService.getNowPlayingText();
                    // The no_track placeholder is not treated as a track name.
                    if (trackName != null && trackName.length() > 0
                            && !trackName.equals(getString(R.string.no_track))) {
                        text = getString(R.string.listening_to, trackName);
                    }
                    AudioItem item2 = audioService.getCurrentItem();
                    if (item2 != null && item2.hasShareableUri()) {
                        if (text.length() > 0) {
                            text += " ";
                        }
                        text += item2.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    text = describeItem(playlist.getCurrentItem());
                }
                if (text.length() == 0) {
                    text = getString(R.string.listening_to, PlaybackLabels.getLabel(this, nowPlayingIndex));
                }
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, text);
                startActivity(intent);
                success = true;
                break;
            }
            case R.id.shuffle_mode_off: {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                success = false;
                break;
            }
            case R.id.shuffle_mode_on: {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                success = false;
                break;
            }
            // Sends the stop action to the service; without a connection the menu click is still
            // consumed.
            case R.id.stop: {
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                success = true;
                break;
            }
            default: {
                success = false;
                break;
            }
        }
        return success || super.onOptionsItemSelected(item);
    }

    /**
     * True when the service is connected and holds the same playlist as this activity; many
     * controls act on the service only in that case.
     */
    private boolean isPlayingPlaylist() {
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(TRACK_INFO_GROUP_ID, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneEnabled && isPhoneAvailable()) {
                menu.add(SET_RINGTONE_GROUP_ID, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationSoundEnabled) {
                menu.add(SET_NOTIFICATION_SOUND_GROUP_ID, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmSoundEnabled) {
                menu.add(SET_ALARM_SOUND_GROUP_ID, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled) {
                menu.add(SHARE_GROUP_ID, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int position = item.getItemId();
        // An item id of -1 carries no track position, so the base class handles it.
        if (position == -1) {
            return super.onContextItemSelected(item);
        }
        int typeId = item.getGroupId();
        AudioItem listItem;
        if (typeId == TRACK_INFO_GROUP_ID) {
            // track info
            if (playlist != null) {
                listItem = playlist.getItem(position);
                if (listItem != null) {
                    listItem.type.isLiveStream();
                    pendingAudioItem = listItem;
                    // Showing the progress dialog makes onPrepareDialog start the metadata lookup
                    // for pendingAudioItem.
                    showDialog(STATUS_GETTING_TRACK_INFO_DIALOG);
                }
            }
        } else {
            switch (typeId) {

                // setting a sound needs permission to write settings first,
                // then permission to write to external storage
                case SET_RINGTONE_GROUP_ID: {
                    // Settings write access is checked first: when granted the flow goes straight
                    // to the storage check; otherwise the write-settings request runs and
                    // onActivityResult continues the flow.
                    if (ringtoneEnabled) {
                        if (canWriteSettings()) {
                            requestStoragePermission(SET_RINGTONE_GROUP_ID, position);
                            break;
                        }
                        requestWriteSettingsPermission(SET_RINGTONE_GROUP_ID, position);
                    }
                    break;
                }

                case SET_NOTIFICATION_SOUND_GROUP_ID: {
                    if (notificationSoundEnabled) {
                        if (canWriteSettings()) {
                            requestStoragePermission(SET_NOTIFICATION_SOUND_GROUP_ID, position);
                            break;
                        }
                        requestWriteSettingsPermission(SET_NOTIFICATION_SOUND_GROUP_ID, position);
                    }
                    break;
                }

                case SET_ALARM_SOUND_GROUP_ID: {
                    if (alarmSoundEnabled) {
                        if (canWriteSettings()) {
                            requestStoragePermission(SET_ALARM_SOUND_GROUP_ID, position);
                            break;
                        }
                        requestWriteSettingsPermission(SET_ALARM_SOUND_GROUP_ID, position);
                    }
                    break;
                }

                // Shares describeItem's text for the chosen row, or the PlaybackLabels text when
                // that is empty; missing playlist or item shows an error toast instead.
                case SHARE_GROUP_ID: {
                    if (shareEnabled) {
                        Intent intent = null;
                        if (playlist != null) {
                            AudioItem item2 = playlist.getItem(position);
                            if (item2 != null) {
                                String text = describeItem(item2);
                                if (text.length() == 0) {
                                    text = getString(R.string.listening_to, PlaybackLabels.getLabel(this, nowPlayingIndex));
                                }
                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, text);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        if (intent != null) {
                            startActivity(intent);
                        }
                    }
                    break;
                }

                // Queues a download of a downloadable, non-live track together with a
                // PendingIntent that plays it through AudioService. The play intent carries the
                // track index, player type, playlist id, manager prefix, title and a second
                // PendingIntent that loads the saved playlist file. IdGenerator.next gives each
                // PendingIntent its own request code, so intents for different tracks do not
                // replace one another.
                case 11: {
                    if (playlist != null) {
                        listItem = playlist.getItem(position);
                        if (listItem != null && listItem.isDownloadable() && !listItem.type.isLiveStream()) {
                            int requestCode = IdGenerator.next();
                            Playlist currentPlaylist = playlist;
                            String title = listItem.title;
                            Intent playIntent = new Intent("com.dalvitix.dev10.englishaudiobiblecev.audio.action.PLAY",
                                    null, this, AudioService.class);
                            playIntent.putExtra("com.dalvitix.dev10.englishaudiobiblecev.extra.TRACK_INDEX", position);
                            playIntent.putExtra("com.dalvitix.dev10.englishaudiobiblecev.extra.PLAYER_TYPE", 3);
                            if (currentPlaylist != null) {
                                playIntent.putExtra("com.dalvitix.dev10.englishaudiobiblecev.extra.PLAYLIST_ID",
                                        currentPlaylist.id);
                            }
                            playIntent.putExtra("com.dalvitix.dev10.englishaudiobiblecev.extra.PLAYLIST_MANAGER_PREFIX",
                                    Radio59005_PlaylistManager.getActionPrefix());
                            if (title != null && !title.isEmpty()) {
                                playIntent.putExtra("com.dalvitix.dev10.englishaudiobiblecev.extra.TITLE", title);
                            }
                            Intent playlistLoadIntent = Radio59005_PlaylistManager.loadIntent(this, "Radio59005_playlist.json");
                            playIntent.putExtra("com.dalvitix.dev10.englishaudiobiblecev.extra.PLAYLIST_LOAD_INTENT",
                                    PendingIntent.getService(this, IdGenerator.next(), playlistLoadIntent, 0));
                            PendingIntent pendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                            if (pendingIntent != null) {
                                // With the cache service bound it is called directly; otherwise
                                // AudioCacheService is started with a DOWNLOAD intent carrying the
                                // URI, the auto-play flag and the play PendingIntent.
                                if (audioCacheService != null) {
                                    audioCacheService.downloadFile(listItem.uri, false, true, pendingIntent);
                                } else {
                                    Intent intent = new Intent("com.dalvitix.dev10.englishaudiobiblecev.AudioCache.action.DOWNLOAD",
                                            null, getApplicationContext(), AudioCacheService.class);
                                    intent.putExtra("com.dalvitix.dev10.englishaudiobiblecev.extra.FROM_URI", listItem.uri);
                                    intent.putExtra("com.dalvitix.dev10.englishaudiobiblecev.extra.AUTOPLAY", true);
                                    intent.putExtra("com.dalvitix.dev10.englishaudiobiblecev.extra.AUTOPLAY_INTENT", pendingIntent);
                                    startService(intent);
                                }
                                getEventName();
                                getString(R.string.Radio59005_activity_title);
                                Analytics.logEvent("Radio", "Play", "Radio59005");
                            } else {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                    break;
                }

                // Downloads the track without auto-play, through the bound cache service or a
                // DOWNLOAD intent.
                case 12: {
                    if (playlist != null) {
                        listItem = playlist.getItem(position);
                        if (listItem != null && listItem.isDownloadable() && !listItem.type.isLiveStream()) {
                            if (audioCacheService != null) {
                                audioCacheService.downloadFile(listItem.uri);
                            } else {
                                Intent intent = new Intent("com.dalvitix.dev10.englishaudiobiblecev.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.dalvitix.dev10.englishaudiobiblecev.extra.FROM_URI", listItem.uri);
                                intent.putExtra("com.dalvitix.dev10.englishaudiobiblecev.extra.AUTOPLAY", false);
                                startService(intent);
                            }
                        }
                    }
                    break;
                }

                // Cancelling a download needs the bound cache service; without it nothing happens.
                case 13: {
                    if (playlist != null && audioCacheService != null) {
                        listItem = playlist.getItem(position);
                        if (listItem != null) {
                            audioCacheService.cancelDownload(listItem.uri);
                        }
                    }
                    break;
                }

                // Both entries play the chosen track and log a Radio Play event.
                case 14: {
                    playTrack(position);
                    getEventName();
                    getString(R.string.Radio59005_activity_title);
                    Analytics.logEvent("Radio", "Play", "Radio59005");
                    break;
                }

                case 15: {
                    playTrack(position);
                    getEventName();
                    getString(R.string.Radio59005_activity_title);
                    Analytics.logEvent("Radio", "Play", "Radio59005");
                    break;
                }

                // Pauses only when the service plays this playlist and the chosen row is its
                // current track.
                case 16: {
                    if (audioService != null && playlist != null
                            && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                        audioService.retryCount = 3;
                        audioService.setAutoPlay(false);
                        startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                    }
                    break;
                }

                // Stops only under the same condition as pause: this playlist on the service and
                // the chosen row current.
                case 17: {
                    if (audioService != null && playlist != null
                            && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                        audioService.retryCount = 3;
                        audioService.setAutoPlay(false);
                        startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                    }
                    break;
                }

                // Restarts a track from the beginning: for the service's current track it seeks to
                // 0 and clears the stored progress; for any other track it clears the stored
                // progress when the cache service is bound. The list is redrawn when anything
                // changed.
                case 18: {
                    if (audioService != null && playlist != null) {
                        boolean notify = false;
                        if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                            audioService.retryCount = 3;
                            audioService.setAutoPlay(false);
                            audioService.seekTo(0);
                            if (audioCacheService != null) {
                                audioCacheService.setProgress(playlist.getUri(position), 0);
                            }
                            notify = true;
                        } else if (audioCacheService != null) {
                            audioCacheService.setProgress(playlist.getUri(position), 0);
                            notify = true;
                        }
                        if (notify) {
                            RecyclerView.Adapter rvAdapter = recyclerView.getAdapter();
                            if (rvAdapter != null) {
                                rvAdapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                }

                // Deletes the track's cached file through the bound cache service or a DELETE
                // intent.
                case 19: {
                    if (playlist != null) {
                        listItem = playlist.getItem(position);
                        if (listItem != null) {
                            if (audioCacheService != null) {
                                audioCacheService.deleteFile(listItem.uri);
                            } else {
                                Intent intent = new Intent("com.dalvitix.dev10.englishaudiobiblecev.AudioCache.action.DELETE",
                                        null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.dalvitix.dev10.englishaudiobiblecev.extra.FROM_URI", listItem.uri);
                                startService(intent);
                            }
                        }
                    }
                    break;
                }

                default: {
                    return super.onContextItemSelected(item);
                }

            }
        }
        return true;
    }

    /**
     * Records the pending action, then acts at once when storage write permission is granted.
     * Otherwise it asks: after an earlier denial a rationale dialog comes first and OK triggers
     * the system request, else the system request runs directly with the group id as request code.
     * The answer continues in onRequestPermissionsResult.
     */
    private void requestStoragePermission(int typeId, int position) {
        pendingPermissionType = typeId;
        pendingPermissionItem = position;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {

            // explain first if the user has already denied the permission
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

                String message = getString(R.string.file_save_permission_request);

                DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingPermissionType = -1;
                                pendingPermissionItem = -1;
                                return;
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Radio59005.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingPermissionType);
                                return;
                            default:
                                pendingPermissionType = -1;
                                pendingPermissionItem = -1;
                                return;
                        }
                    }
                };
                DialogInterface.OnCancelListener onCancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        pendingPermissionType = -1;
                        pendingPermissionItem = -1;
                    }
                };
                showConfirmDialog(message, onClickListener, onCancelListener);
                return;
            }

            // request the permission directly
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, typeId);
            return;
        }
        // Permission already granted: the sound is set now and the pending fields are cleared
        // below.
        switch (typeId) {
            case SET_RINGTONE_GROUP_ID:
                setSound(position, RingtoneManager.TYPE_RINGTONE);
                break;
            case SET_NOTIFICATION_SOUND_GROUP_ID:
                setSound(position, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case SET_ALARM_SOUND_GROUP_ID:
                setSound(position, RingtoneManager.TYPE_ALARM);
                break;
            default:
                break;
        }
        pendingPermissionType = -1;
        pendingPermissionItem = -1;
    }

    /**
     * OK and Cancel share one click listener, which tells them apart by the which argument;
     * dismissing by back or outside touch goes to the cancel listener.
     */
    private void showConfirmDialog(String message,
                                   DialogInterface.OnClickListener onClickListener,
                                   DialogInterface.OnCancelListener onCancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, onClickListener)
                .setNegativeButton(android.R.string.cancel, onClickListener)
                .setOnCancelListener(onCancelListener)
                .create()
                .show();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case SET_RINGTONE_GROUP_ID: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setSound(pendingPermissionItem, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case SET_NOTIFICATION_SOUND_GROUP_ID: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setSound(pendingPermissionItem, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case SET_ALARM_SOUND_GROUP_ID: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setSound(pendingPermissionItem, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }
        pendingPermissionType = -1;
        pendingPermissionItem = -1;
    }

    /**
     * Records the pending action and asks for confirmation; OK opens the system write-settings
     * screen for this package, and the answer arrives in onActivityResult under
     * WRITE_SETTINGS_REQUEST_CODE. Negative and cancel clear the pending action.
     */
    private void requestWriteSettingsPermission(int typeId, int position) {
        pendingPermissionType = typeId;
        pendingPermissionItem = position;
        String message = getString(R.string.write_settings_permission_request);
        DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_NEGATIVE: {
                        pendingPermissionType = -1;
                        pendingPermissionItem = -1;
                        return;
                    }
                    case DialogInterface.BUTTON_POSITIVE: {
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.dalvitix.dev10.englishaudiobiblecev"));
                        startActivityForResult(intent, WRITE_SETTINGS_REQUEST_CODE);
                        return;
                    }
                    default: {
                        pendingPermissionType = -1;
                        pendingPermissionItem = -1;
                        return;
                    }
                }
            }
        };
        DialogInterface.OnCancelListener onCancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialog) {
                pendingPermissionType = -1;
                pendingPermissionItem = -1;
            }
        };
        showConfirmDialog(message, onClickListener, onCancelListener);
    }

    /**
     * Below API 23 write access to system settings is assumed, so the check returns true.
     */
    private boolean canWriteSettings() {
        return Build.VERSION.SDK_INT >= SDK_MARSHMALLOW ? Settings.System.canWrite(this) : true;
    }

    /**
     * Clears the in-flight request and posts the dialog switch through uiHandler: close the
     * progress dialog, fill the fields from the item and stream metadata, reset the scroll offset
     * and show the info dialog. The Valid or Invalid detail event depends on whether the item's
     * URI differs from lastInvalidHtml.
     */
    private void showTrackInfo(final AudioItem audioItem, final StreamMetadata metadata) {
        infoLoadTask = null;
        pendingAudioItem = null;
        if (uiHandler != null) {
            uiHandler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(STATUS_GETTING_TRACK_INFO_DIALOG);
                    setTrackInfo(audioItem, metadata);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(SHOW_TRACK_INFO_DIALOG_ID);
                    if (isNewTrackInfo(audioItem.uri)) {
                        Analytics.logDetail("Radio", "Show Track Info", "Valid 7.html");
                        return;
                    }
                    Analytics.logDetail("Radio", "Show Track Info", "Invalid 7.html");
                }
            });
        }
    }

    /**
     * False for a null URI or one equal to lastInvalidHtml; true otherwise.
     */
    private boolean isNewTrackInfo(String itemUri) {
        return itemUri != null && !itemUri.equals(lastInvalidHtml);
    }

    @SuppressWarnings("deprecation")
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case SHOW_TRACK_INFO_DIALOG_ID: {
                // Inflated without a parent because the dialog hosts it; the field keeps it for
                // onPrepareDialog and onSaveInstanceState.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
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
            case STATUS_GETTING_TRACK_INFO_DIALOG: {
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        // Without a running task, cancelling only dismisses the dialog.
                        if (infoLoadTask != null) {
                            infoLoadTask.cancel(true);
                            infoLoadTask = null;
                            pendingAudioItem = null;
                            removeDialog(STATUS_GETTING_TRACK_INFO_DIALOG);
                        }
                    }
                });
                break;
            }
            default: {
                dialog = super.onCreateDialog(id);
                break;
            }

        }
        return dialog;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == SHOW_TRACK_INFO_DIALOG_ID) {
            if (showingTrackInfo && trackInfoView != null) {
                TextView trackInfoTitleView = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (trackInfoTitleView != null) {
                    // A missing title shows the track_has_no_title text rather than an empty line.
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                        trackInfoTitleView.setText(trackInfoTitle);
                    } else {
                        trackInfoTitleView.setText(getString(R.string.track_has_no_title));
                    }
                }

                View artistView = trackInfoView.findViewById(R.id.artist_heading);
                View horizontalRule = trackInfoView.findViewById(R.id.artist_line);
                TextView trackInfoTextView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                // Artist, album, year, stream and description sections follow one pattern: a value
                // shows heading, rule and text; an empty or null value hides all three so no bare
                // heading remains.
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (artistView != null) {
                        artistView.setVisibility(View.VISIBLE);
                    }
                    if (horizontalRule != null) {
                        horizontalRule.setVisibility(View.VISIBLE);
                    }
                    if (trackInfoTextView != null) {
                        trackInfoTextView.setText(trackInfoArtist);
                        trackInfoTextView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistView != null) {
                        artistView.setVisibility(View.GONE);
                    }
                    if (horizontalRule != null) {
                        horizontalRule.setVisibility(View.GONE);
                    }
                    if (trackInfoTextView != null) {
                        trackInfoTextView.setVisibility(View.GONE);
                    }
                }

                View albumView = trackInfoView.findViewById(R.id.album_heading);
                horizontalRule = trackInfoView.findViewById(R.id.album_line);
                trackInfoTextView = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (albumView != null) {
                        albumView.setVisibility(View.VISIBLE);
                    }
                    if (horizontalRule != null) {
                        horizontalRule.setVisibility(View.VISIBLE);
                    }
                    if (trackInfoTextView != null) {
                        trackInfoTextView.setText(trackInfoAlbum);
                        trackInfoTextView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumView != null) {
                        albumView.setVisibility(View.GONE);
                    }
                    if (horizontalRule != null) {
                        horizontalRule.setVisibility(View.GONE);
                    }
                    if (trackInfoTextView != null) {
                        trackInfoTextView.setVisibility(View.GONE);
                    }
                }

                View yearView = trackInfoView.findViewById(R.id.year_heading);
                horizontalRule = trackInfoView.findViewById(R.id.year_line);
                trackInfoTextView = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (yearView != null) {
                        yearView.setVisibility(View.VISIBLE);
                    }
                    if (horizontalRule != null) {
                        horizontalRule.setVisibility(View.VISIBLE);
                    }
                    if (trackInfoTextView != null) {
                        trackInfoTextView.setText(trackInfoYear);
                        trackInfoTextView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearView != null) {
                        yearView.setVisibility(View.GONE);
                    }
                    if (horizontalRule != null) {
                        horizontalRule.setVisibility(View.GONE);
                    }
                    if (trackInfoTextView != null) {
                        trackInfoTextView.setVisibility(View.GONE);
                    }
                }

                View shoutcastView = trackInfoView.findViewById(R.id.shoutcast_heading);
                horizontalRule = trackInfoView.findViewById(R.id.shoutcast_line);
                trackInfoTextView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (shoutcastView != null) {
                        shoutcastView.setVisibility(View.VISIBLE);
                    }
                    if (horizontalRule != null) {
                        horizontalRule.setVisibility(View.VISIBLE);
                    }
                    if (trackInfoTextView != null) {
                        trackInfoTextView.setText(trackInfoShoutcast);
                        trackInfoTextView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastView != null) {
                        shoutcastView.setVisibility(View.GONE);
                    }
                    if (horizontalRule != null) {
                        horizontalRule.setVisibility(View.GONE);
                    }
                    if (trackInfoTextView != null) {
                        trackInfoTextView.setVisibility(View.GONE);
                    }
                }

                View descriptionView = trackInfoView.findViewById(R.id.description_heading);
                horizontalRule = trackInfoView.findViewById(R.id.description_line);
                trackInfoTextView = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (descriptionView != null) {
                        descriptionView.setVisibility(View.VISIBLE);
                    }
                    if (horizontalRule != null) {
                        horizontalRule.setVisibility(View.VISIBLE);
                    }
                    if (trackInfoTextView != null) {
                        trackInfoTextView.setText(trackInfoDescription);
                        trackInfoTextView.setVisibility(View.VISIBLE);
                        // The description is the last section, so after restoring the scroll
                        // offset the method returns.
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // restore the scroll position once the layout is done
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                        return;
                    }
                } else {
                    if (descriptionView != null) {
                        descriptionView.setVisibility(View.GONE);
                    }
                    if (horizontalRule != null) {
                        horizontalRule.setVisibility(View.GONE);
                    }
                    if (trackInfoTextView != null) {
                        trackInfoTextView.setVisibility(View.GONE);
                    }
                }
                return;
            }
        } else if (id == STATUS_GETTING_TRACK_INFO_DIALOG) {

            // Copied to a final local so the callbacks keep the item even after pendingAudioItem
            // is cleared.
            final AudioItem localPendingAudioItem = pendingAudioItem;
            if (localPendingAudioItem != null) {
                if (localPendingAudioItem.type.isLiveStream()) {
                    if (isNewTrackInfo(localPendingAudioItem.uri)) {
                        pendingAudioItem = localPendingAudioItem;
                        MediaLoader.LoadCallback metadataListener = new MediaLoader.LoadCallback() {
                            @Override
                            public void onLoaded(StreamMetadata metadata) {
                                showTrackInfo(localPendingAudioItem, metadata);
                            }

                            @Override
                            public void onError(String message, int code) {
                                // For error codes -3 and -1 the loader's message is stored in
                                // lastInvalidHtml.
                                if (code == -3 || code == -1)
                                    lastInvalidHtml = message;
                            }
                        };
                        MediaLoader metadataTask = new MediaLoader(metadataListener);
                        infoLoadTask = metadataTask;
                        // The stream URI is the single parameter; infoLoadTask holds the task so
                        // cancelling the dialog can stop it.
                        metadataTask.execute(new String[]{localPendingAudioItem.uri});
                        return;
                    }
                    // A URI equal to lastInvalidHtml skips the fetch and shows the item's own data
                    // with empty stream metadata.
                    showTrackInfo(localPendingAudioItem, StreamMetadata.empty());
                    return;
                }
                pendingAudioItem = localPendingAudioItem;
                MetadataCallback trackInfoListener = new MetadataCallback() {
                    @Override
                    public void onMetadata(MediaMetadata metadata) {
                        // Null metadata goes through showTrackInfo with null, which fills the
                        // title and description from the item and blanks the rest.
                        if (metadata == null) {
                            showTrackInfo(localPendingAudioItem, null);
                            return;
                        }
                        // Tag data from the file: title, artist, album and year come from the
                        // metadata, the description from the item, and the stream section stays
                        // empty.
                        infoLoadTask = null;
                        pendingAudioItem = null;
                        removeDialog(STATUS_GETTING_TRACK_INFO_DIALOG);
                        trackInfoTitle = metadata.title;
                        trackInfoArtist = metadata.artist;
                        trackInfoAlbum = metadata.album;
                        trackInfoYear = metadata.year;
                        trackInfoShoutcast = "";
                        trackInfoDescription = localPendingAudioItem.description;
                        trackInfoScrollY = 0;
                        showingTrackInfo = true;
                        showDialog(SHOW_TRACK_INFO_DIALOG_ID);
                    }
                };
                // The asset path is folder/name when the playlist has a non-empty folder, else the
                // bare name; for example folder "audio" and URI "a.mp3" give "audio/a.mp3".
                if (localPendingAudioItem.isAsset()) {
                    AssetTrackInfoTask assetTask = new AssetTrackInfoTask(trackInfoListener);
                    infoLoadTask = assetTask;
                    try {
                        String assetFileName = localPendingAudioItem.uri;
                        String audioFolder = playlist != null ? playlist.folder : null;
                        String assetPath = audioFolder != null && !"".equals(audioFolder)
                                ? audioFolder + "/" + assetFileName : assetFileName;
                        // openFd throws IOException when the asset is missing or stored
                        // compressed; the catch below then shows the item's own data.
                        assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(assetPath)});
                        return;
                    } catch (IOException e) {
                        e.printStackTrace();
                        infoLoadTask = null;
                        pendingAudioItem = null;
                        if (uiHandler != null) {
                            uiHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    showTrackInfo(localPendingAudioItem, null);
                                }
                            });
                        }
                        return;
                    }
                }
                // Neither a live stream nor an asset: tags are read from the remote URI.
                RemoteMetadataTask remoteTask = new RemoteMetadataTask(trackInfoListener);
                infoLoadTask = remoteTask;
                remoteTask.execute(new String[]{localPendingAudioItem.uri});
                return;
            }
            // No pending item, as when the dialog is prepared without a request: the progress
            // dialog is removed and an error detail is logged.
            if (uiHandler != null) {
                uiHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        removeDialog(STATUS_GETTING_TRACK_INFO_DIALOG);
                    }
                });
            }
            Analytics.logDetail("Radio", "Show Track Info", "Error (AudioItem null)");
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == WRITE_SETTINGS_REQUEST_CODE) {
            if (canWriteSettings()) {
                if (pendingPermissionType != -1 && pendingPermissionItem != -1) {
                    requestStoragePermission(pendingPermissionType, pendingPermissionItem);
                }
            } else {
                pendingPermissionType = -1;
                pendingPermissionItem = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * A null telephony manager counts as a phone being present; otherwise any phone type except
     * PHONE_TYPE_NONE does.
     */
    private boolean isPhoneAvailable() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Checks in order: external storage mounted, playlist present, valid index with an item, not a
     * live stream, and phone hardware for ringtones; the first failed check shows a toast and
     * stops. Otherwise SetRingtoneService receives the item, the playlist folder and the
     * RingtoneManager type.
     */
    private void setSound(int position, int soundType) {
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if (playlist != null) {
                AudioItem item;
                if (playlist.isValidIndex(position)) {
                    item = playlist.getItem(position);
                } else {
                    item = null;
                }
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this,
                                getString(R.string.unable_to_set_live_stream, getSoundTypeName(soundType)),
                                Toast.LENGTH_LONG).show();
                        return;
                    }
                    if (!isPhoneAvailable() && soundType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.dalvitix.dev10.englishaudiobiblecev.SetRingtoneService.AUDIO_ITEM", item);
                    intent.putExtra("com.dalvitix.dev10.englishaudiobiblecev.SetRingtoneService.AUDIO_FOLDER",
                            playlist.folder);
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
        Toast.makeText(this,
                getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(soundType)),
                Toast.LENGTH_LONG).show();
    }

    /**
     * Maps a RingtoneManager type to its display label; any type other than alarm, ringtone or
     * notification throws IllegalArgumentException, so callers pass only those three.
     */
    private String getSoundTypeName(int soundType) {
        if (soundType != RingtoneManager.TYPE_ALARM) {
            switch (soundType) {
                case RingtoneManager.TYPE_RINGTONE:
                    return getString(R.string.ringtone);
                case RingtoneManager.TYPE_NOTIFICATION:
                    return getString(R.string.notification_sound);
                default:
                    throw new IllegalArgumentException("Invalid type: " + soundType);
            }
        }
        return getString(R.string.alarm_sound);
    }

    // returns a message describing an audio item based on its
    // title and subtitles; if there is no title, the URI is used
    private String describeItem(AudioItem item) {
        String text = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                text = title;
                String subtitle1 = item.album;
                String subtitle2 = item.artist;
                String subtitle3 = item.year;
                boolean isSubtitle1 = subtitle1 != null && subtitle1.length() > 0;
                boolean isSubtitle2 = subtitle2 != null && subtitle2.length() > 0;
                boolean isSubtitle3 = subtitle3 != null && subtitle3.length() > 0;
                // Subtitles are joined with commas in album, artist, year order inside one pair of
                // parentheses; for example title "T", no album, artist "A" and year "2001" give "T
                // (A, 2001)".
                if (isSubtitle1 || isSubtitle2 || isSubtitle3) {
                    text = text + " (";
                    if (isSubtitle1) {
                        text = text + subtitle1;
                        if (isSubtitle2) {
                            text = text + ", " + subtitle2;
                        }
                        if (isSubtitle3) {
                            text = text + ", " + subtitle3;
                        }
                    } else if (isSubtitle2) {
                        text = text + subtitle2;
                        if (isSubtitle3) {
                            text = text + ", " + subtitle3;
                        }
                    } else if (isSubtitle3) {
                        text = text + subtitle3;
                    }
                    text = text + ")";
                }
                // A shareable URI is appended after a space; items without a title use their bare
                // URI instead.
                if (item.hasShareableUri()) {
                    if (text.length() > 0) {
                        text = text + " ";
                    }
                    text = text + item.uri;
                }
            } else {
                String uri = item.uri;
                if (uri != null && uri.length() > 0) {
                    text = item.uri;
                }
            }
        }
        // The text is wrapped in the listening_to string even when it is empty.
        return getString(R.string.listening_to, text);
    }

    /**
     * Dispatches the control buttons by view id: play, pause and stop go to the service as
     * intents; previous and next go to the service when it plays this playlist, otherwise they
     * move the local cursor; the indicators switch shuffle and repeat with a toast.
     */
    @Override
    public void onClick(View v) {
        if (v != null) {
            int id = v.getId();
            if (id == R.id.play) {
                // Play hands the service this playlist and starts the playlist's current index, or
                // track 0 without a playlist.
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.retryCount = 3;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    intent.putExtra("com.dalvitix.dev10.englishaudiobiblecev.extra.TRACK_INDEX",
                            playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.dalvitix.dev10.englishaudiobiblecev.extra.PLAYER_TYPE", 3);
                    startService(intent);
                    getEventName();
                    getString(R.string.Radio59005_activity_title);
                    Analytics.logEvent("Radio", "Play", "Radio59005");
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
                // Previous and next skip on the service when it plays this playlist; otherwise
                // they only move the local cursor and redraw so the highlighted row changes
                // without playback.
                if (isPlayingPlaylist()) {
                    startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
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
            } else if (id == R.id.next) {
                if (isPlayingPlaylist()) {
                    startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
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
            } else if (id == R.id.indicator_shuffle) {
                // Toggles between sequential and shuffle based on getShuffleMode, with a toast
                // naming the new state.
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                // Steps through OFF, ONE_TRACK, ALL_TRACKS based on repeatMode, which starts at
                // OFF here, so a tap selects ONE_TRACK.
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                switch (repeatMode) {
                    case OFF: {
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    }
                    case ONE_TRACK: {
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                    }
                    case ALL_TRACKS: {
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                    }
                    default: {
                        break;
                    }
                }
            }
        }
    }

    private void startRefreshing() {
        if (refreshMenuItem != null) {

            // turn the refresh menu item into a progress indicator
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            startProgressWhenReady = false;
            return;
        }

        // the menu item is not available yet
        startProgressWhenReady = true;
    }

    /**
     * Clears the deferred flag too, so a later onCreateOptionsMenu does not restart the indicator.
     */
    private void stopRefreshing() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        startProgressWhenReady = false;
    }

    /**
     * Acts only when the service plays this playlist. With a track loaded it rewrites the status
     * text when titleView has been cleared, shows the position or 0:00, and starts the
     * once-a-second progressUpdater while playing; then it switches the play and pause buttons.
     */
    private void updatePlaybackUi() {
        if (audioService != null && isPlayingPlaylist()) {
            if (audioService.hasTrack()) {
                if (titleView == null) {
                    setStatusText(audioService.getNowPlayingText());
                }
                int position = audioService.getCurrentPosition();
                if (position != -1) {
                    setCurrentTime(TimeFormatter.format(position));
                } else {
                    setCurrentTime("0:00");
                }
                if (audioService.isPlaying() && currentTimeView != null) {
                    currentTimeView.postDelayed(progressUpdater, 1000L);
                }
            } else {
                setCurrentTime("0:00");
            }
            updatePlayControls(audioService.isPlaying());
        }
    }

    /**
     * Asks the manager to load Radio59005_playlist.json, treating a file older than maxAgeMillis
     * as too old. The answer arrives as PLAYLIST_LOADED, or PLAYLIST_NOT_LOADED, which starts an
     * expansion.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent intent = new Intent("com.dalvitix.dev10.englishaudiobiblecev.Radio59005.PlaylistManager.action.LOAD",
                null, this, Radio59005_PlaylistManager.class);
        intent.putExtra("com.dalvitix.dev10.englishaudiobiblecev.PlaylistManager.extra.FILENAME",
                "Radio59005_playlist.json");
        intent.putExtra("com.dalvitix.dev10.englishaudiobiblecev.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /**
     * The playlist is handed over through the manager's static current-playlist slot before the
     * SAVE intent is sent; the manager answers with PLAYLIST_SAVED or ERROR.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.dalvitix.dev10.englishaudiobiblecev.Radio59005.PlaylistManager.action.SAVE",
                null, this, Radio59005_PlaylistManager.class);
        intent.putExtra("com.dalvitix.dev10.englishaudiobiblecev.PlaylistManager.extra.FILENAME",
                "Radio59005_playlist.json");
        Radio59005_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Shows pause instead of play only while playing this playlist; the stop button is not
     * touched.
     */
    private void updatePlayControls(boolean playing) {

        // playing alone is not enough: a service busy with another playlist leaves the play button
        // visible.
        boolean displayPlay = playing && isPlayingPlaylist();

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (displayPlay) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (displayPlay) {
                pauseButton.setVisibility(View.VISIBLE);
                return;
            }
            pauseButton.setVisibility(View.GONE);
        }
    }

    /**
     * Empty or null messages are ignored; otherwise the shared toast gets the new text and is
     * shown.
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            if (statusToast == null) {
                statusToast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (statusToast != null) {
                statusToast.setText(message);
                statusToast.show();
            }
        }
    }

    /**
     * The time view is looked up lazily, so calls before the controls exist do nothing.
     */
    private void setCurrentTime(String currentTime) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(currentTime);
        }
    }

    /**
     * statusText is kept even when no title view is found, so onSaveInstanceState can carry it
     * over recreation.
     */
    private void setStatusText(String localTitle) {
        statusText = localTitle;
        if (titleView == null) {
            titleView = (TextView) findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(localTitle);
        }
    }

    /**
     * True only when the cache service is bound, the file name is not empty and a file exists at
     * the path the cache service gives for that name.
     */
    private boolean isCachedFileAvailable(String fileName) {
        return audioCacheService != null && fileName != null && fileName.length() > 0
                && new File(audioCacheService.getFilePath(fileName)).exists();
    }

    // fills the track info fields from the item and, if available, the stream metadata
    private void setTrackInfo(AudioItem item, StreamMetadata metadata) {
        // StreamMetadata.empty() is compared by identity to mean "no metadata". With metadata, the
        // title gets the current song after a blank line, for example "Station", two separators,
        // then "Song"; the stream section lists status, current and unique listeners, peak,
        // maximum and bitrate, one per line.
        if (metadata != null && metadata != StreamMetadata.empty()) {
            String separator = System.getProperty("line.separator");
            if (metadata.getSongTitle().length() > 0) {
                trackInfoTitle = item.title + separator + separator + metadata.getSongTitle();
            } else {
                trackInfoTitle = item.title;
            }
            trackInfoShoutcast = new StringBuilder()
                    .append(getString(metadata.status != 0
                            ? R.string.metadata_status_online
                            : R.string.metadata_status_offline)).append(separator)
                    .append(getString(R.string.metadata_current_listeners,
                            metadata.currentListeners, metadata.uniqueListeners)).append(separator)
                    .append(getString(R.string.metadata_peak_listeners, metadata.peakListeners)).append(separator)
                    .append(getString(R.string.metadata_max_listeners, metadata.maxListeners)).append(separator)
                    .append(getString(R.string.metadata_bitrate, metadata.bitrate)).toString();
        } else {
            trackInfoTitle = item.title;
            trackInfoShoutcast = "";
        }
        // Artist, album and year are blank on this path; only the title, stream section and
        // description carry content.
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * Forces the label visible after stopping so it is not left hidden mid-blink; without a time
     * view the timer keeps running.
     */
    private void stopBlinking() {
        if (titleBlinker != null && currentTimeView != null) {
            titleBlinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Zeroes the seek bar when one is found and resets the time label to 0:00.
     */
    private void resetProgress() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTime("0:00");
    }

    private void startBlinking() {
        if (titleBlinker != null) {
            titleBlinker.start();
        }
    }

    /**
     * Formats a position through TimeFormatter; -1 is handled by callers before formatting.
     */
    private static String formatTime(int position) {
        return TimeFormatter.format(position);
    }

    /**
     * Repeat mode given to each playlist delivered by the manager.
     */
    private static Playlist.RepeatMode getRepeatMode() {
        return Playlist.RepeatMode.OFF;
    }

    // hands the new playlist to the service, keeping the track the service is on
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.checkState();
                // When the service's list differs from the activity's but is the same playlist as
                // the new one, the service's track is located in the new list: the service's index
                // when its item still matches the playing item, else a search by item, then by
                // URI. For example, index 4 holding the playing item gives 4; otherwise the item
                // might be found at 6. A valid result becomes the new list's current index.
                if (!servicePlaylist.matches(playlist)) {
                    // A service on a different playlist is left untouched and does not receive the
                    // new list.
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem localItem = audioService.getCurrentItem();
                        if (localItem != null) {
                            index = newPlaylist.indexOf(localItem);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(localItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The new list takes over the service's playback state before being handed to the
                // service.
                newPlaylist.playerState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.retryCount = 3;
        }
    }

    // fixed feature switches of this player
    private static boolean isSeekBarShown() {
        return false;
    }

    private static boolean isTimeShown() {
        return true;
    }

    private static boolean isNowPlayingTextShown() {
        return true;
    }

    private static boolean isCacheEnabled() {
        return false;
    }

    @Override
    protected final String getActivityType() {
        return "Radio";
    }

    @Override
    protected void onUserLeaveHint() {}

    /**
     * Receives the RINGTONE_SET and ERROR broadcasts of SetRingtoneService and matches on the
     * action; no activity state changes here.
     */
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
     * Handles manager results: LOADED and EXPANDED install the manager's current playlist with
     * repeat OFF and the shuffle mode from getShuffleMode, sync it to the service and redraw;
     * LOADED also saves it back and refreshes the controls, EXPANDED stops the refresh indicator.
     * NOT_LOADED starts an expansion, and an ERROR with ERROR_EXPANDING stops the indicator.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.dalvitix.dev10.englishaudiobiblecev.Radio59005.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Decided before the swap: the service holds no playlist or the old one, in which
                // case it is handed the new list directly as well.
                boolean playing = false;
                if (audioService != null
                        && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist))) {
                    playing = true;
                }
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist newPlaylist = Radio59005_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    updatePlaylistView();
                    // The loaded list is saved back through the manager with the modes just
                    // applied.
                    savePlaylist();
                    if (playing) {
                        audioService.setPlaylist(playlist);
                        audioService.retryCount = 3;
                    }
                    isSeekBarShown();
                    isTimeShown();
                    updatePlaybackUi();
                    if (audioService != null && isPlayingPlaylist()
                            && audioService.getState() == AudioService.PlaybackState.Paused) {
                        startBlinking();
                    }
                    isCacheEnabled();
                }
                return;
            }
            if ("com.dalvitix.dev10.englishaudiobiblecev.Radio59005.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // expand the playlist when it could not be loaded
                expandPlaylist();
                return;
            }
            if ("com.dalvitix.dev10.englishaudiobiblecev.Radio59005.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean playing = false;
                if (audioService != null
                        && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist))) {
                    playing = true;
                }
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist newPlaylist = Radio59005_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    updatePlaylistView();
                    if (playing) {
                        audioService.setPlaylist(playlist);
                        audioService.retryCount = 3;
                    }
                    isCacheEnabled();
                }
                stopRefreshing();
                return;
            }
            // Only ERROR broadcasts go further; PLAYLIST_SAVED needs no action.
            if (!"com.dalvitix.dev10.englishaudiobiblecev.Radio59005.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.dalvitix.dev10.englishaudiobiblecev.Radio59005.PlaylistManager.broadcast.ERROR".equals(action)) {
                String status = intent.getStringExtra("com.dalvitix.dev10.englishaudiobiblecev.PlaylistManager.extra.STATUS");
                if (status != null) {
                    // valueOf throws IllegalArgumentException for a status name that is not a
                    // PlaylistStatus constant.
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
                    switch (playlistStatus) {
                        case ERROR_SAVING: {
                            return;
                        }
                        case ERROR_LOADING: {
                            return;
                        }
                        case ERROR_EXPANDING: {
                            stopRefreshing();
                            break;
                        }
                        default: {
                            break;
                        }
                    }
                }
            }
        }
    }

    /**
     * Receives cache service broadcasts; onReceive calls isCacheEnabled.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            isCacheEnabled();
        }
    }

    /**
     * Ignores every broadcast while the service is not playing this playlist. STATE_CHANGED
     * updates buttons, blinking, time and the list; POSITION_CHANGED updates the time;
     * NOW_PLAYING_TEXT_CHANGED updates the title; ERROR shows the error message as the title.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isPlayingPlaylist()) {
                return;
            }
            if ("com.dalvitix.dev10.englishaudiobiblecev.broadcast.STATE_CHANGED".equals(action)) {
                String status = intent.getStringExtra("com.dalvitix.dev10.englishaudiobiblecev.extra.STATE");
                intent.getIntExtra("com.dalvitix.dev10.englishaudiobiblecev.extra.PLAYER_TYPE", 0);
                // Enum.valueOf throws if the STATE extra is missing or names no PlaybackState
                // constant.
                switch (AudioService.PlaybackState.valueOf(status)) {
                    case Preparing: {
                        if (audioService != null) {
                            setStatusText(audioService.getNowPlayingText());
                        }
                        // Preparing already shows pause and a zero time so the controls react
                        // before audio starts.
                        updatePlayControls(true);
                        stopBlinking();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;
                    }
                    case Stopped: {
                        resetProgress();
                        updatePlayControls(false);
                        stopBlinking();
                        // A stopped service clears the title unless it already shows the no_track
                        // text.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setStatusText("");
                        }
                        break;
                    }
                    case Playing: {
                        isSeekBarShown();
                        isTimeShown();
                        updatePlaybackUi();
                        updatePlayControls(true);
                        stopBlinking();
                        break;
                    }
                    case Paused: {
                        updatePlayControls(false);
                        startBlinking();
                        break;
                    }
                    default: {
                        break;
                    }
                }
                // Every state change redraws the list so row indicators follow the service.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }
            if ("com.dalvitix.dev10.englishaudiobiblecev.broadcast.POSITION_CHANGED".equals(action)) {
                // With a seek bar the position goes to both the bar and the label; otherwise only
                // to the label.
                if (seekBar != null) {
                    int position = intent.getIntExtra("com.dalvitix.dev10.englishaudiobiblecev.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTime(formatTime(position));
                    return;
                }
                isTimeShown();
                int position = intent.getIntExtra("com.dalvitix.dev10.englishaudiobiblecev.extra.SEEK_POSITION", 0);
                setCurrentTime(formatTime(position));
                return;
            }
            if ("com.dalvitix.dev10.englishaudiobiblecev.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                isNowPlayingTextShown();
                String localStatus = intent.getStringExtra("com.dalvitix.dev10.englishaudiobiblecev.extra.NOW_PLAYING_TEXT");
                if (localStatus != null && localStatus.length() != 0) {
                    // A stopped service with a title on screen blanks it instead of showing the
                    // incoming text.
                    if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped
                            && statusText != null
                            && !statusText.equals(getString(R.string.no_track))) {
                        localStatus = "";
                    }
                } else {
                    // Null or empty text shows the no_track string.
                    localStatus = getString(R.string.no_track);
                }
                setStatusText(localStatus);
                return;
            }
            // Only ERROR broadcasts change the title here; TRACK_CHANGED leaves it alone.
            if (!"com.dalvitix.dev10.englishaudiobiblecev.broadcast.TRACK_CHANGED".equals(action)
                    && "com.dalvitix.dev10.englishaudiobiblecev.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra("com.dalvitix.dev10.englishaudiobiblecev.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setStatusText(errorMessage);
                }
            }
        }
    }

    /**
     * Background pass that reconciles each playlist item's cache record with the files on disk and
     * the service's playback state, then redraws the list when any record changed. It reads
     * everything through its radio field, which must be set before execute, and it stops looping
     * once cancelled, as onStop does.
     */
    final class CacheSyncTask extends AsyncTask {

        Radio59005 radio;

        @Override
        protected final void onPostExecute(Object result) {
            Boolean changed = (Boolean) result;
            // onPostExecute redraws only when the pass was not cancelled and reported a change.
            if (!isCancelled() && changed && radio.recyclerView != null) {
                RecyclerView.Adapter adapter = radio.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected final Object doInBackground(Object[] params) {
            Playlist currentPlaylist = radio.playlist;
            boolean changed = false;
            // Needs both a playlist and a bound cache service; otherwise the result is false.
            if (currentPlaylist != null && radio.audioCacheService != null) {
                boolean storeCacheOnDevice = CacheSettings.isCacheEnabled();
                boolean autoDownload = CacheSettings.isAutoDownloadEnabled();
                if (radio.audioService != null) {
                    boolean isPlayingPlaylist = radio.playlist.isSamePlaylist(radio.audioService.getPlaylist());
                    AudioItem itemPlayingOrToPlay = isPlayingPlaylist ? radio.audioService.getCurrentItem() : AudioItem.empty();
                    int length = radio.playlist.size();
                    changed = false;
                    for (int i = 0; i < length && !isCancelled(); i++) {
                        AudioItem item = radio.playlist.getItem(i);
                        if (item != null) {
                            String uriString = item.uri;
                            boolean isItemCurrent = item.isSameAs(itemPlayingOrToPlay);
                            if (radio.audioCacheService.isKnown(uriString)) {
                                CacheItem cacheItem = radio.audioCacheService.getCacheItem(uriString);
                                // A record marked cached loses the flag when device caching is off
                                // or its file is gone; a DOWNLOADED record gains the flag when the
                                // file exists and is reset to NONE otherwise.
                                if (cacheItem.cached) {
                                    if (!(storeCacheOnDevice && radio.isCachedFileAvailable(cacheItem.fileName))) {
                                        radio.audioCacheService.setFlag(uriString, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (storeCacheOnDevice && radio.isCachedFileAvailable(cacheItem.fileName)) {
                                        radio.audioCacheService.setFlag(uriString, true);
                                    } else {
                                        radio.audioCacheService.setState(uriString, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                CacheItem.CacheState cacheState = cacheItem.state;
                                // With auto-download on, QUEUED records of downloadable, non-live
                                // items start downloading; PLAYING or STREAMING records for items
                                // the service is not on are set to STOPPED.
                                if (autoDownload && cacheState == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        radio.audioCacheService.downloadFile(item.uri);
                                    }
                                } else if ((cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING)
                                        && (!isPlayingPlaylist || !isItemCurrent)) {
                                    radio.audioCacheService.setState(uriString, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // The service's current item is marked STREAMING or PLAYING while
                            // playing, PAUSED while paused; in any other state the item keeps its
                            // record and the loop moves on.
                            if (isPlayingPlaylist && isItemCurrent) {
                                if (radio.audioService.isPlaying()) {
                                    if (radio.audioService.isStreaming()) {
                                        radio.audioCacheService.setState(uriString, CacheItem.CacheState.STREAMING);
                                    } else {
                                        radio.audioCacheService.setState(uriString, CacheItem.CacheState.PLAYING);
                                    }
                                } else {
                                    if (!radio.audioService.isPaused()) {
                                        continue;
                                    }
                                    radio.audioCacheService.setState(uriString, CacheItem.CacheState.PAUSED);
                                }
                                changed = true;
                            }
                        }
                    }
                } else {
                    // Without a connected audio service, only the cached flag and the DOWNLOADED
                    // state are reconciled.
                    int length = radio.playlist.size();
                    changed = false;
                    for (int i = 0; i < length && !isCancelled(); i++) {
                        AudioItem item = radio.playlist.getItem(i);
                        if (item != null) {
                            String uriString = item.uri;
                            if (radio.audioCacheService.isKnown(uriString)) {
                                CacheItem cacheItem = radio.audioCacheService.getCacheItem(uriString);
                                if (cacheItem.cached) {
                                    if (storeCacheOnDevice && radio.isCachedFileAvailable(cacheItem.fileName)) {
                                        continue;
                                    }
                                    radio.audioCacheService.setFlag(uriString, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (storeCacheOnDevice && radio.isCachedFileAvailable(cacheItem.fileName)) {
                                        radio.audioCacheService.setFlag(uriString, true);
                                    } else {
                                        radio.audioCacheService.setState(uriString, CacheItem.CacheState.NONE);
                                    }
                                }
                                changed = true;
                            }
                        }
                    }
                }
            } else if (radio.playlist != null) {
                AudioCacheService localCacheService = radio.audioCacheService;
            }
            return new Boolean(changed);
        }

        @Override
        protected final void onCancelled() {}
    }
}

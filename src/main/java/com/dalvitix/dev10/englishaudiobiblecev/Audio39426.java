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
 * Acts as its own click listener for the transport and mode buttons and as the PlaylistAdapter
 * callback for row clicks and row context menus, so every user action on the list or the control
 * bar comes back into this class.
 */
public class Audio39426 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ContextMenuCreator, PlaylistAdapter.ItemClickListener {

    private static boolean THEME_COLORS_ENABLED = true;
    /**
     * Shared by every instance of this activity because it is static; isHelperEnabled asks it
     * whether helper behaviour is on for this activity, passing "none" as the key.
     */
    private static AndromoActivity.ActivityHelper activityHelper = new AndromoActivity.ActivityHelper();
    /**
     * Set to true in onRetainCustomNonConfigurationInstance, which the support library calls when
     * the activity is being recreated for a configuration change, and reset to false in onPause.
     */
    private boolean configurationChanging;
    private LocalBroadcastManager localBroadcastManager;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Stays at -1 unless set elsewhere; it is passed to PlaybackLabels.getLabel to build fallback
     * share text when no other title is available.
     */
    int nowPlayingIndex = -1;

    /**
     * Background of the control bar, assigned only when applyThemeColors receives a background
     * other than -1.
     */
    private int controlsBackgroundColor;
    /**
     * Starting tint for the controls; applyColors, called at the end of onCreate, replaces it
     * unless the toolbar theme attribute resolves to 0, in which case this value stays in use.
     */
    private int accentColor = -536870913;
    /**
     * Tint for the shuffle and repeat indicators in their inactive state; applyColors derives it
     * from accentColor, and it equals accentColor when no toolbar theme is found.
     */
    private int secondaryColor = -536870913;

    /**
     * Ringtone request held across the permission round-trips: the type (1 ringtone, 2
     * notification, 3 alarm) and the playlist position, with -1 meaning nothing is pending.
     */
    private int pendingPermissionType = -1;
    /**
     * Set together with pendingPermissionType and cleared together with it in every success,
     * denial and cancel path, so the pair is either both valid or both -1.
     */
    private int pendingPermissionIndex = -1;

    /**
     * Overwritten from PodcastPreferences in each onStart.
     */
    private PlayerType streamType = PlayerType.STREAM;

    /**
     * Non-null only when onCreateOptionsMenu kept the refresh item, which happens only when
     * needRefreshAction is true; showRefreshing and hideRefreshing expand or collapse its action
     * view.
     */
    private MenuItem refreshMenuItem;
    /**
     * One Toast is created lazily and then reused by showToast, so a new message replaces the text
     * of a visible one instead of queueing another toast.
     */
    private Toast statusToast = null;

    /**
     * The activity's view of the tracks; after onServiceConnected finds the same playlist in the
     * service, this field points at the service's instance so both sides share one object.
     */
    private Playlist playlist;

    private AudioService audioService;
    /**
     * When true, onCreateOptionsMenu keeps the refresh action; it is set for expandable playlists
     * and saved across restarts.
     */
    private boolean needRefreshAction;
    /**
     * Remembers a request to show the refresh spinner made before the options menu existed;
     * onCreateOptionsMenu honours it once refreshMenuItem is available.
     */
    private boolean startProgressWhenReady;
    /**
     * Guards onStart against binding twice while a bind is in flight; it is cleared only in onStop
     * after a successful bind.
     */
    private boolean bindingStarted = false;
    /**
     * True between onServiceConnected and either onServiceDisconnected or onStop; onStop unbinds
     * only when this is set.
     */
    private boolean serviceBound = false;
    /**
     * Requests playback of track 0 once both playlist and service are ready; onCreate resets it to
     * false, and onServiceConnected and refreshPlaylistView clear it after acting.
     */
    private boolean pendingAutoPlay;
    /**
     * Track index taken from the launching intent's "AutoPlayTrack" extra on first creation; -1
     * means no auto-play, and it is reset to -1 once used.
     */
    private int autoPlayTrackIndex = -1;
    /**
     * Whether the playlist comes from Audio39426_PlaylistManager rather than directly from
     * resources; it decides whether onStop saves and onRestart reloads.
     */
    private boolean playlistExpandable;
    // Track info dialog
    boolean showingTrackInfo;
    /**
     * The content view inflated for dialog 2; onPrepareDialog fills it and onSaveInstanceState
     * reads its scroll position.
     */
    private View trackInfoView;
    /**
     * Text fields shown in the track info dialog, filled by setTrackInfo and saved in the instance
     * bundle so the dialog can be rebuilt after a restart.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Vertical scroll of the dialog's ScrollView; reset to 0 for each newly loaded track and
     * reapplied in onPrepareDialog.
     */
    int trackInfoScrollY;
    /**
     * The track whose info is being fetched; non-null means a fetch is pending, and it is saved as
     * a Parcelable so a restart still knows which track was requested.
     */
    AudioItem pendingAudioItem;
    /**
     * The running info fetch, cancelled from the progress dialog's cancel handler and in
     * onDestroy.
     */
    TrackInfoTask infoLoadTask;
    /**
     * URI compared against in isEligibleForMetadata; volatile because it can be read and written
     * from different threads.
     */
    volatile String lastInvalidHtml;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private AudioCacheService audioCacheService;
    private PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * Cancelled and dropped in onStop so a background cache scan does not outlive the visible
     * activity.
     */
    private CacheStateTask cacheStateTask;
    private TrackInfoTask trackInfoLoader;
    private boolean audioCacheBound;
    /**
     * Mirrors the text last passed to setTrackTitle, even when the title view is not found, and is
     * saved in the bundle so onCreate can restore the title.
     */
    private String statusText;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    /**
     * Visibility phase of the blinking time view; each blink tick shows or hides the view and then
     * flips this flag.
     */
    private boolean titleBlinkOn = false;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private boolean ringtoneEnabled = false;
    private boolean notificationSoundEnabled = false;
    private boolean alarmSoundEnabled = false;
    private boolean shareEnabled = true;
    private boolean shareMenuEnabled = true;
    /**
     * Created on the thread that constructs the activity, so runnables posted from background info
     * loaders run on that thread and may touch views.
     */
    private final Handler uiHandler = new Handler();
    /**
     * Rotation read from the default display in onCreate; -1 means it was not available.
     */
    private int displayRotation = -1;

    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder binder) {
            // The binder is cast to ServiceBinder and its service reference dereferenced; the null
            // checks below cover the case where get() yields null.
            audioService = (AudioService) ((ServiceBinder) binder).service.get();
            serviceBound = true;
            // Refreshes the seek bar now, because updateSeekBar needs the service to know
            // position, duration and title.
            updateSeekBar();
            logSeekBarState();
            // If the service is paused on this same playlist, the time display starts blinking to
            // show the paused state.
            if (audioService != null && isPlayingPlaylist()
                    && audioService.getState() == AudioService.PlaybackState.Paused) {
                startTitleBlink();
            }
            // Install the playlist, if it is not the same as the current playlist
            if (playlist != null && audioService != null) {
                Playlist serviceVersion = audioService.getPlaylist();
                // A non-empty service playlist that matches ours is adopted so both sides share
                // one instance; a non-empty service playlist that differs is left alone; an empty
                // or missing one is replaced by ours.
                if (serviceVersion != null && serviceVersion.size() != 0) {
                    if (playlist.isSamePlaylist(serviceVersion)) {
                        playlist = serviceVersion;
                        audioService.retryCount = 0;
                        // updateCacheState returns false without side effects, so the service gets
                        // auto-play turned off here.
                        audioService.setAutoPlay(updateCacheState());
                        updateCacheState();
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(serviceVersion);
                        }
                    }
                } else {
                    // The service has no usable playlist, so it is given the activity's, with
                    // retries reset and auto-play off.
                    audioService.setPlaylist(playlist);
                    audioService.retryCount = 0;
                    audioService.setAutoPlay(updateCacheState());
                }
                updateCacheState();
                // Auto-play, if needed
                if (autoPlayTrackIndex >= 0) {
                    playTrack(autoPlayTrackIndex);
                    autoPlayTrackIndex = -1;
                    pendingAutoPlay = false;
                } else if (pendingAutoPlay) {
                    playTrack(0);
                    pendingAutoPlay = false;
                }
            }
            // Shuffle and repeat indicators are redrawn from the saved preferences once the
            // service is available.
            updateModeIndicators();
        }

        @Override
        public final void onServiceDisconnected(ComponentName arg0) {
            // Only the bound flag is cleared; audioService keeps its reference until onDestroy, so
            // code that checks audioService for null can still reach it afterwards.
            serviceBound = false;
        }
    };

    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName arg0, IBinder binder) {
            // The order matters: the generic cache data is loaded and merged first, then this
            // activity's own cache file is selected before the cache state is refreshed.
            audioCacheService = (AudioCacheService) ((ServiceBinder) binder).service.get();
            audioCacheBound = true;
            audioCacheService.loadAndMerge("audio_cache.dat");
            audioCacheService.selectCacheFile("Audio39426_cache.dat");
            updateCacheState();
        }

        @Override
        public final void onServiceDisconnected(ComponentName arg0) {
            audioCacheBound = false;
            // Dropping the loader reference here means a later info request will not reuse a
            // loader tied to the lost cache service.
            trackInfoLoader = null;
            updateCacheState();
        }
    };

    /**
     * Each tick alternates the current-time view between visible and invisible; BlinkTimer decides
     * the tick rate, and stopTitleBlink restores visibility when blinking stops.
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
     * Updates the seek bar and elapsed time from the service once, then reschedules itself every
     * 1000 ms only while the service reports playing, so pausing or stopping ends the loop without
     * an explicit cancel.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getCurrentPosition();
                    // A position of -1 means the service has no position; the bar is still set to
                    // -1 but the text shows "0:00" instead of a formatted negative time.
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
                    // Returns after one tick; the fall-through below runs only when seekBar was
                    // cleared, as onStop does.
                    return;
                }
                logSeekBarState();
            }
        }
    };

    @Override
    protected final boolean isHelperEnabled() {
        // Asks the shared helper whether it is enabled for this activity, using "none" as the key.
        return activityHelper.isEnabled(this, "none");
    }

    @Override
    public final String[] getActivityClasses() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected final String getActivityTitle() {
        return getString(R.string.Audio39426_activity_title);
    }

    @Override
    protected final String getActivityType() {
        return "Audio";
    }

    @Override
    protected final void setContentLayout() {
        setContentView(R.layout.audio_main);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // super.onCreate runs first so the base activity can install the content layout before any
        // findViewById below.
        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setActivityTitle(R.string.Audio39426_activity_title);

        // The control bar lives in a ViewStub; it is inflated with the music_controls layout, and
        // NO_ID makes the inflated root keep the id from its own layout rather than receive a new
        // one.
        ViewStub musicControls = (ViewStub) findViewById(R.id.music_controls);
        if (musicControls != null) {
            musicControls.setLayoutResource(R.layout.music_controls);
            musicControls.setInflatedId(View.NO_ID);
            View v = musicControls.inflate();
            // If inflation produced nothing the stub is hidden so it takes no space.
            if (v == null) {
                musicControls.setVisibility(View.GONE);
            }
        }

        // Buttons are cached in fields because updatePlayPauseButtons toggles their visibility
        // often; the null check keeps an already cached button.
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

        // The remaining control buttons are looked up only to attach the listener; onClick tells
        // them apart by view id.
        ImageButton clickedView = (ImageButton) findViewById(R.id.prev);
        if (clickedView != null) {
            clickedView.setOnClickListener(this);
        }

        clickedView = (ImageButton) findViewById(R.id.next);
        if (clickedView != null) {
            clickedView.setOnClickListener(this);
        }

        clickedView = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (clickedView != null) {
            clickedView.setOnClickListener(this);
        }

        clickedView = (ImageButton) findViewById(R.id.indicator_repeat);
        if (clickedView != null) {
            clickedView.setOnClickListener(this);
        }

        // The layout must provide R.id.recycler; there is no null check before setHasFixedSize,
        // which tells RecyclerView that adapter changes do not resize the list itself.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // If savedInstanceState != null, then this is a restarted activity.
        // Restore needed instance variables.
        boolean gettingInfo;
        // A non-null bundle means the activity is being recreated, so the track info, title and
        // refresh flags saved in onSaveInstanceState are read back under the same keys.
        if (savedInstanceState != null) {
            gettingInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = gettingInfo;
            lastInvalidHtml = savedInstanceState.getString("LastBad7Html");
            pendingAudioItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            // A pending info fetch counts as showing info even if the dialog flag was false, which
            // changes the maximum playlist age chosen below.
            if (pendingAudioItem != null) {
                gettingInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            // The saved title is pushed to the title view at once so the control bar does not
            // flash the default text.
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            gettingInfo = false;
        }
        Intent launchingIntent = getIntent();
        // The auto-play index is read only on first creation; on a recreate the bundle path is
        // taken instead, so a rotation does not restart playback.
        if (launchingIntent != null && savedInstanceState == null) {
            autoPlayTrackIndex = launchingIntent.getIntExtra("AutoPlayTrack", -1);
            launchingIntent.getBooleanExtra("fromNotification", false);
        }
        pendingAutoPlay = false;
        // When the playlist manager is idle the activity decides how to get its playlist; when it
        // is busy loading or expanding, the outcome will arrive later as a PlaylistManagerReceiver
        // broadcast.
        if (!Audio39426_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio39426_track_types, R.array.Audio39426_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;

                // Max age is 86400000 ms, 24 hours, on a normal start and 0 when the track info
                // dialog is open or being fetched; for example, a restart with ShowingTrackInfo
                // true sends 0 to the load request.
                long maxAge = (!showingTrackInfo && !gettingInfo) ?
                        86400000L :
                        0L;

                loadPlaylist(maxAge);
            } else {
                // Non-expandable playlists are built synchronously from the four resource arrays,
                // with shuffle and repeat taken from preferences, and shown at once.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.path = "Audio39426/playlist_341947_214224_39426";
                Playlist.PlaylistBuilder tracksBuilder = builder.addTracks(this, R.array.Audio39426_track_files,
                        R.array.Audio39426_track_titles, R.array.Audio39426_track_descriptions,
                        R.array.Audio39426_track_types);
                tracksBuilder.loadMode = Playlist.LoadMode.AUTOMATIC;
                tracksBuilder.shuffleMode = getShuffleMode();
                tracksBuilder.repeatMode = getRepeatMode();
                tracksBuilder.ownerClassName = getClass().getName();
                playlist = tracksBuilder.build();
                refreshPlaylistView();
            }
        } else { // Playlist loading or expanding
            // On first creation the expandable flag is computed while the manager is busy; on a
            // recreate the restored values are kept as they are.
            if (savedInstanceState == null) {
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this, R.array.Audio39426_track_types,
                        R.array.Audio39426_track_files);
            }
            // Only an expansion shows the refresh spinner; a plain load in progress does not.
            if (Audio39426_PlaylistManager.isExpanding(this)) {
                showRefreshing();
            }
        }
        // Hardware volume keys control the music stream while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        LinearLayout adContent = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadBanner(this, adContent);

        // Get the display rotation
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        // getRotation gives a Surface rotation constant; the field stays -1 if the display is
        // unavailable.
        if (display != null) {
            displayRotation = display.getRotation();
        }
        // Passing -1 makes applyColors take the accent color from the toolbar theme instead of a
        // given color.
        applyColors(-1);
    }

    /**
     * A color of -1 means derive the accent from the toolbar theme's foreground; any other value
     * is used as is, so a real color whose int value is -1 cannot be requested through this
     * parameter.
     */
    private void applyColors(int color) {
        if (color == -1) {
            int themeId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            if (themeId != 0) {
                accentColor = ThemeUtils.getForegroundColor(ThemeUtils.getThemedContext(this, themeId));
            }
        } else {
            accentColor = color;
        }
        // The secondary color defaults to the accent and is replaced by the theme's secondary
        // color derived from the accent whenever the toolbar theme attribute resolves.
        secondaryColor = accentColor;
        int themeId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        if (themeId != 0) {
            secondaryColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, themeId), accentColor);
        }
        // Play, pause, previous, next and the three text views take the accent color; shuffle and
        // repeat start with the secondary color, and their update methods later switch to the
        // accent when a mode is active.
        ImageView clickableView = (ImageView) findViewById(R.id.play);
        if (clickableView != null) {
            clickableView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        clickableView = (ImageView) findViewById(R.id.pause);
        if (clickableView != null) {
            clickableView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(accentColor);
        }
        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(accentColor);
        }
        clickableView = (ImageView) findViewById(R.id.prev);
        if (clickableView != null) {
            clickableView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        clickableView = (ImageView) findViewById(R.id.next);
        if (clickableView != null) {
            clickableView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        clickableView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (clickableView != null) {
            clickableView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }
        clickableView = (ImageView) findViewById(R.id.indicator_repeat);
        if (clickableView != null) {
            clickableView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }
        textView = (TextView) findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(accentColor);
        }
    }

    @Override
    protected final void applyThemeColors(int backgroundColor, int color) {
        // A background of -1 leaves the control bar background untouched while the foreground
        // colors are still reapplied.
        if (backgroundColor != -1) {
            controlsBackgroundColor = backgroundColor;
            LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls); // controls bar
            if (musicControls != null) {
                musicControls.setBackgroundColor(controlsBackgroundColor);
            }
        }
        applyColors(color);
    }

    private static String getEventName() {
        // Returns "audio_event"; callers in this file discard the value.
        return "Audio".toLowerCase() + "_event";
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Re-read on every start so a change made in preferences while the activity was stopped
        // takes effect.
        streamType = PodcastPreferences.getPlayerType(this);
        // Binding with BIND_AUTO_CREATE creates the service if needed; the START action and player
        // type 0 ride on the bind intent, and the connection callback finishes setup
        // asynchronously.
        if (!serviceBound && !bindingStarted) {
            bindingStarted = true;
            final Intent i = new Intent("com.dalvitix.dev10.englishaudiobiblecev.audio.action.START",
                    null, this, AudioService.class);
            i.putExtra("com.dalvitix.dev10.englishaudiobiblecev.extra.PLAYER_TYPE", 0);
            bindService(i, serviceConnection, Context.BIND_AUTO_CREATE);
        }

        // Receivers are registered only when their field is null; onStop unregisters them and
        // nulls the fields, so each start registers exactly one of each.
        if (audioServiceReceiver == null) {
            // Playback state, now-playing text, position, track and error broadcasts from the
            // service all go to AudioServiceReceiver.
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

        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.dalvitix.dev10.englishaudiobiblecev.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.dalvitix.dev10.englishaudiobiblecev.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }
        if (playlistManagerReceiver == null) {
            // These actions carry the Audio39426 prefix, so only this activity's playlist manager
            // broadcasts reach PlaylistManagerReceiver.
            IntentFilter filter = new IntentFilter("com.dalvitix.dev10.englishaudiobiblecev.Audio39426.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.dalvitix.dev10.englishaudiobiblecev.Audio39426.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.dalvitix.dev10.englishaudiobiblecev.Audio39426.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.dalvitix.dev10.englishaudiobiblecev.Audio39426.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.dalvitix.dev10.englishaudiobiblecev.Audio39426.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }
        // Redrawn at every start because onStop cleared the cached seek bar and title views.
        updateSeekBar();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Only expandable playlists need refreshing after a restart; an expanded result is applied
        // by expanding again, while a saved playlist is reloaded with a 24-hour maximum age.
        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Audio39426_PlaylistManager.getState(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED) {
                long maxAge = 86400000L;
                loadPlaylist(maxAge);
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
        // List scroll position and playlist state are persisted at every pause so
        // refreshPlaylistView can restore the scroll later.
        savePlaybackState();
        configurationChanging = false;
    }

    @Override
    public final void refreshAds() {
        super.refreshAds();
        LinearLayout adContent = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadBanner(this, adContent);
    }

    @Override
    protected void onStop() {
        super.onStop();
        if (playlistExpandable) {
            // The playlist is saved on stop unless the manager is already saving or expanding,
            // which would otherwise race with this save.
            if (!Audio39426_PlaylistManager.isSavingOrExpanding(this)) {
                savePlaylist();
            }
        }
        // The background cache scan is cancelled with interruption allowed and the field cleared
        // so a new scan can start later.
        if (cacheStateTask != null) {
            cacheStateTask.cancel(true);
            cacheStateTask = null;
        }
        // Unbinding also resets bindingStarted so the next onStart binds again; audioService
        // itself is kept until onDestroy.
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
        // Cached views are dropped so updateSeekBar and setTrackTitle look them up again after the
        // next start.
        trackTitleView = null;
        seekBar = null;
        hideRefreshing();
    }

    @Override
    protected void onDestroy() {
        // An in-flight info fetch is cancelled so its callback does not post dialogs to a
        // destroyed activity.
        if (infoLoadTask != null) {
            infoLoadTask.cancel(true);
            infoLoadTask = null;
        }
        pendingAudioItem = null;
        // The blinker is stopped before the service reference is dropped so no tick runs after
        // destruction.
        if (titleBlinker != null) {
            titleBlinker.stop();
        }
        audioService = null;
        super.onDestroy();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that the activity is being recreated for a configuration change; the base class
        // still provides the retained object.
        configurationChanging = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle bundle) {
        super.onSaveInstanceState(bundle);
        // A track whose info is still loading is saved so the recreated activity knows which track
        // was requested.
        if (pendingAudioItem != null) {
            bundle.putParcelable("GettingTrackInfo", pendingAudioItem);
        }
        bundle.putString("LastBad7Html", lastInvalidHtml);
        bundle.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read from the live dialog only while it is showing; otherwise the
        // last stored value is saved.
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                bundle.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        bundle.putString("TrackInfoTitle", trackInfoTitle);
        bundle.putString("TrackInfoAlbum", trackInfoAlbum);
        bundle.putString("TrackInfoArtist", trackInfoArtist);
        bundle.putString("TrackInfoYear", trackInfoYear);
        bundle.putString("TrackInfoShoutcast", trackInfoShoutcast);
        bundle.putString("TrackInfoDescription", trackInfoDescription);
        bundle.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        bundle.putBoolean("NeedRefreshAction", needRefreshAction);
        bundle.putBoolean("PlaylistIsExpandable", playlistExpandable);
        bundle.putString("StatusText", statusText);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void onRestoreInstanceState(Bundle bundle) {
        super.onRestoreInstanceState(bundle);
    }

    /**
     * Hands the playlist manager an empty playlist carrying the path and current modes, plus the
     * resource ids it needs to fill it, then shows the spinner; the filled playlist comes back
     * through the PLAYLIST_EXPANDED broadcast.
     */
    private void expandPlaylist() {
        Intent expandIntent = new Intent("com.dalvitix.dev10.englishaudiobiblecev.Audio39426.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Audio39426_PlaylistManager.class);
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.path = "Audio39426/playlist_341947_214224_39426";
        builder.loadMode = Playlist.LoadMode.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.ownerClassName = getClass().getName();
        // The manager reads its input playlist from this static slot, so it must be set before
        // startService sends the intent.
        Audio39426_PlaylistManager.setCurrentPlaylist(builder.build());
        expandIntent.putExtra("com.dalvitix.dev10.englishaudiobiblecev.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio39426_track_files);
        expandIntent.putExtra("com.dalvitix.dev10.englishaudiobiblecev.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio39426_track_titles);
        expandIntent.putExtra("com.dalvitix.dev10.englishaudiobiblecev.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio39426_track_descriptions);
        expandIntent.putExtra("com.dalvitix.dev10.englishaudiobiblecev.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio39426_track_types);
        expandIntent.putExtra("com.dalvitix.dev10.englishaudiobiblecev.PlaylistManager.extra.FILENAME",
                "Audio39426_playlist.json");
        // Asks the manager to write the expanded playlist to Audio39426_playlist.json, which is
        // why the EXPANDED handler does not call savePlaylist.
        expandIntent.putExtra("com.dalvitix.dev10.englishaudiobiblecev.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(expandIntent);
        showRefreshing();
    }

    /**
     * Reconciles each track's cache record with the files on disk and with the service's playback
     * state on a background thread, then asks the list to redraw if any record changed.
     */
    final class CacheStateTask extends AsyncTask {
        Audio39426 activity;

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final Object doInBackground(Object[] params) {
            // The playlist is read once into a local, but the loops below index through
            // activity.playlist directly.
            Playlist currentPlaylist = activity.playlist;
            boolean modified = false;
            if (currentPlaylist != null && activity.audioCacheService != null) {
                // Both cache settings are read once per scan so every track is judged by the same
                // values.
                boolean cachingEnabled = CacheSettings.isCacheEnabled();
                boolean autoDownloadEnabled = CacheSettings.isAutoDownloadEnabled();

                if (activity.audioService != null) {
                    // Playback states are only attributed when the service plays this same
                    // playlist; otherwise the current item is a placeholder from AudioItem.empty()
                    // rather than the service's track.
                    boolean samePlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    AudioItem currentTrackItem = samePlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = activity.playlist.size();
                    modified = false;
                    // The loop checks isCancelled on each track so cancel(true) in onStop ends the
                    // scan early.
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem trackItem = activity.playlist.getItem(i);
                        if (trackItem != null) {
                            String uriString = trackItem.uri;
                            boolean isCurrentTrack = trackItem.isSameAs(currentTrackItem);
                            // Has cached items from a previous run, so check if they still exist
                            if (activity.audioCacheService.isKnown(uriString)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(uriString);
                                // A temporary cached copy keeps its flag only if caching is
                                // enabled and the file still exists; otherwise the flag is
                                // cleared.
                                if (cacheItem.cached) { // Temp file
                                    if (!(cachingEnabled && activity.cacheFileExists(cacheItem.fileName))) {
                                        activity.audioCacheService.setFlag(uriString, false);
                                        modified = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (cachingEnabled && activity.cacheFileExists(cacheItem.fileName)) {
                                        activity.audioCacheService.setFlag(uriString, true);
                                    } else {
                                        activity.audioCacheService.setState(uriString, CacheItem.CacheState.NONE);
                                    }
                                    modified = true;
                                }
                                CacheItem.CacheState state = cacheItem.state;
                                // Queued tracks start downloading when auto-download is on, but
                                // live streams and non-downloadable items are skipped.
                                if (autoDownloadEnabled && state == CacheItem.CacheState.QUEUED) {
                                    if (trackItem.isDownloadable() && !trackItem.type.isLiveStream()) {
                                        activity.audioCacheService.downloadFile(trackItem.uri);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
                                        && (!samePlaylist || !isCurrentTrack)) {
                                    activity.audioCacheService.setState(uriString, CacheItem.CacheState.STOPPED);
                                    modified = true;
                                }
                            }
                            // The service's current track gets its live state: STREAMING or
                            // PLAYING while playing, PAUSED when paused; in any other state the
                            // track is skipped without marking a change.
                            if (samePlaylist && isCurrentTrack) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.audioCacheService.setState(uriString, CacheItem.CacheState.STREAMING);
                                    } else {
                                        activity.audioCacheService.setState(uriString, CacheItem.CacheState.PLAYING);
                                    }
                                } else {
                                    if (!activity.audioService.isPaused()) {
                                        continue;
                                    }
                                    activity.audioCacheService.setState(uriString, CacheItem.CacheState.PAUSED);
                                }
                                modified = true;
                            }
                        }
                    }
                } else {
                    // Without a playback service only file existence is reconciled; playback
                    // states are left as they are.
                    int count = activity.playlist.size();
                    modified = false;
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem trackItem = activity.playlist.getItem(i);
                        if (trackItem != null) {
                            String uriString = trackItem.uri;
                            // Has cached items from a previous run, so check if they still exist
                            if (activity.audioCacheService.isKnown(uriString)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(uriString);
                                if (cacheItem.cached) { // Temp file
                                    // An existing temporary file needs no change, so the track is
                                    // skipped and does not count as modified.
                                    if (cachingEnabled && activity.cacheFileExists(cacheItem.fileName)) {
                                        continue;
                                    }
                                    activity.audioCacheService.setFlag(uriString, false);
                                } else {
                                    // Records that are neither temporarily cached nor DOWNLOADED
                                    // are left alone.
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (cachingEnabled && activity.cacheFileExists(cacheItem.fileName)) {
                                        activity.audioCacheService.setFlag(uriString, true);
                                    } else {
                                        activity.audioCacheService.setState(uriString, CacheItem.CacheState.NONE);
                                    }
                                }
                                modified = true;
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService service = activity.audioCacheService;
            }
            // The Boolean result tells onPostExecute whether any record changed.
            return new Boolean(modified);
        }

        @Override
        protected final void onPostExecute(Object result) {
            Boolean modified = (Boolean) result;
            // The list is redrawn only for a scan that was not cancelled, found changes, and still
            // has a RecyclerView to update.
            if (!isCancelled() && modified && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Attaches or updates the adapter for the current playlist, restores the saved scroll
     * position, and then honours any pending auto-play request once both playlist and service
     * exist.
     */
    private void refreshPlaylistView() {
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            // The first call creates the adapter with this activity as both context-menu creator
            // and item-click listener; later calls only swap the playlist.
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio39426));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        // Restore list index position
        SharedPreferences sharedPreferences = getPreferences(MODE_PRIVATE);
        if (sharedPreferences != null) {
            // "listIndex" is written by savePlaybackState; a missing value scrolls to the top.
            int listIndex = sharedPreferences.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
        if (playlist != null && audioService != null) {
            if (autoPlayTrackIndex >= 0) {
                boolean sameAsService = playlist.isSamePlaylist(audioService.getPlaylist());
                // Auto-play starts only if the service is stopped, or paused on a different
                // playlist; for example, a service paused on this same playlist is left alone and
                // the request is simply dropped.
                if (audioService.isStopped() || (audioService.isPaused() && !sameAsService)) {
                    playTrack(autoPlayTrackIndex);
                }
                autoPlayTrackIndex = -1;
            } else {
                // With no explicit index and no generic request there is nothing to do, and the
                // return also skips clearing pendingAutoPlay.
                if (!pendingAutoPlay) {
                    return;
                }
                boolean sameAsService = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !sameAsService)) {
                    playTrack(0);
                }
            }
            // Clearing here covers both branches so the request cannot fire a second time.
            pendingAutoPlay = false;
        }
    }

    @Override
    public final void onItemClick(int index) {
        // Negative positions, such as a row that is no longer bound, are ignored.
        if (index < 0) {
            return;
        }
        // Download and play track
        playTrack(index);
        getEventName();
        getString(R.string.Audio39426_activity_title);
        // Logs a play event with fixed labels after playback was requested.
        Analytics.logEvent("Audio", "Play", "Audio39426");
    }

    /**
     * Moves the playlist's current index, hands the playlist to the service and starts playback of
     * the given position through a service intent; nothing happens if the adapter has no item
     * there or no service has been connected.
     */
    private void playTrack(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem trackItem = adapter != null ? (AudioItem) adapter.getItem(index) : null;
        if (trackItem != null && audioService != null) {
            // The service always receives the activity's playlist before playing, so a track
            // chosen here plays in this list's context even if the service was on another
            // playlist.
            audioService.setPlaylist(playlist);
            audioService.retryCount = 0;
            audioService.setAutoPlay(false);
            final Intent playIntent = new Intent(audioService.getPlayAction(),
                    null, this, audioService.getClass());
            // The track position travels in the intent; the service reads it when handling the
            // play action.
            playIntent.putExtra("com.dalvitix.dev10.englishaudiobiblecev.extra.TRACK_INDEX", index);
            startService(playIntent);
            // Dropping the cached title view makes updateSeekBar rewrite the title for the new
            // track.
            trackTitleView = null; // Install new track title
            // audioService can still be set while unbound, after onServiceDisconnected or onStop;
            // the play intent is then reused to bind, and onServiceConnected later refreshes the
            // seek bar.
            if (!serviceBound) {
                bindingStarted = true;
                bindService(playIntent, serviceConnection, Context.BIND_AUTO_CREATE);
                return;
            }
            updateSeekBar();
        }
    }

    private SharedPreferences getAudioPreferences() {
        // Shuffle and repeat modes live in this named preference file, separate from the
        // activity-private preferences used for the list position.
        return getSharedPreferences("com.dalvitix.dev10.englishaudiobiblecev.AudioActivity", MODE_PRIVATE);
    }

    /**
     * Applies a repeat mode to the service, the activity's playlist and the indicator, stores it
     * under "REPEAT_MODE" with a synchronous commit, and shows the toast only for a non-empty
     * message.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String toastMessage) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        updateRepeatIndicator(mode);
        SharedPreferences sharedPreferences = getAudioPreferences();
        if (sharedPreferences != null) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        // Show toast if function parameter is non-null and non-empty
        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    /**
     * Applies a shuffle mode to both the activity's playlist and the service's playlist, redraws
     * the indicator, persists it under "PLAYLIST_MODE", and toasts a non-empty message.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String toastMessage) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
            // Choosing SHUFFLE reorders the local playlist immediately; choosing SEQUENTIAL only
            // changes the mode field here.
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist servicePlaylist = (audioService != null) ? audioService.getPlaylist() : null;
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                // The service's playlist is shuffled only when its order differs from the
                // activity's, so two lists that already match are not reshuffled into different
                // orders.
                boolean samePlaylist = playlist != null ? servicePlaylist.hasSameOrder(playlist) : false;
                if (!samePlaylist) {
                    servicePlaylist.shuffle();
                }
            }
        }
        updateShuffleIndicator(mode);
        SharedPreferences sharedPreferences = getAudioPreferences();
        if (sharedPreferences != null) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }
        // Show toast if function parameter is non-null and non-empty
        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    /**
     * Reads "REPEAT_MODE" with OFF as default; valueOf throws IllegalArgumentException if a stored
     * name matches no constant, and the fallbacks to the playlist, the service, then OFF apply
     * only if the preferences object is null.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode mode = null;
        SharedPreferences sharedPreferences = getAudioPreferences();
        if (sharedPreferences != null) {
            String modeValue = sharedPreferences.getString("REPEAT_MODE",
                    Playlist.RepeatMode.OFF.name());
            mode = Playlist.RepeatMode.valueOf(modeValue);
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
     * Same lookup as getRepeatMode for "PLAYLIST_MODE", defaulting to SEQUENTIAL.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode mode = null;
        SharedPreferences sharedPreferences = getAudioPreferences();
        if (sharedPreferences != null) {
            String modeValue = sharedPreferences.getString("PLAYLIST_MODE",
                    Playlist.ShuffleMode.SEQUENTIAL.name());
            mode = Playlist.ShuffleMode.valueOf(modeValue);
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

    private void savePlaybackState() {
        if (layoutManager != null) {
            // -1 means no row is completely visible, for example during a partial scroll, and is
            // stored as 0.
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == -1) {
                listIndex = 0;
            }
            SharedPreferences sharedPreferences = getPreferences(MODE_PRIVATE);
            if (sharedPreferences != null) {
                SharedPreferences.Editor editor = sharedPreferences.edit();
                if (editor != null) {
                    editor.putInt("listIndex", listIndex);
                    // Player state and current track index are saved with the list position when a
                    // playlist exists.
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

        // The share item is pinned to the action bar with its icon when sharing is enabled and
        // removed from the menu otherwise.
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
        // The refresh item is kept only for expandable playlists; a spinner request made before
        // the menu existed is applied now that the item can be found.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                showRefreshing();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        // The base class adds its own items and decides the return value.
        boolean result = super.createOptionsMenu(inflater, menu);
        return result;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem item = menu.findItem(R.id.shuffle_mode);
        if (item != null) {
            SubMenu subMenu = item.getSubMenu();
            if (subMenu != null) {
                // Radio items are checked from the stored modes, so the submenus reflect
                // preferences rather than the service's state.
                int mode = getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ?
                        R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                item = subMenu.findItem(mode);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }
        item = menu.findItem(R.id.repeat_mode);
        if (item != null) {
            SubMenu subMenu = item.getSubMenu();
            if (subMenu != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                int repeatModeId = R.id.repeat_mode_off;
                // ONE_TRACK and ALL_TRACKS pick their own items; OFF and any other value leave
                // repeat_mode_off checked.
                switch (repeatMode) {
                    case ONE_TRACK:
                        repeatModeId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        repeatModeId = R.id.repeat_mode_all;
                        break;
                    case OFF:
                    default:
                        break;
                }
                item = subMenu.findItem(repeatModeId);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean selected = false;

        switch (item.getItemId()) {
            // Refresh saves the scroll position first and then re-expands the playlist through the
            // manager, with the spinner shown until the expanded broadcast or an expansion error
            // arrives.
            case R.id.refresh:
                savePlaybackState();
                expandPlaylist();
                getEventName();
                getString(R.string.Audio39426_activity_title);
                Analytics.logEvent("Audio", "Refresh", "Audio39426");
                Analytics.logDetail("Audio", "Refresh", null);
                selected = true;
                break;
            case R.id.goto_current_track:
                // Scrolls to the service's current index only when the service plays this playlist
                // and has a current track; otherwise a toast says there is none.
                if (isPlayingPlaylist() && audioService.getPlaylist().getCurrentIndex() != -1) {
                    layoutManager.scrollToPosition(audioService.getPlaylist().getCurrentIndex());
                } else {
                    Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                }
                selected = true;
                break;
            // The shuffle cases leave selected false, so super.onOptionsItemSelected also receives
            // these items.
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.repeat_mode_off:
                // Repeat changes need a playlist; without one the item falls through to the base
                // class.
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    selected = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    selected = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    selected = true;
                }
                break;
            // Stop goes to the service through its stop action intent; with no service the item is
            // still consumed.
            case R.id.stop:
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                selected = true;
                break;
            case R.id.share: {
                String title = "";
                // With a loaded track the share text starts from the service's now-playing text,
                // wrapped in the listening_to string unless it is empty or equals the no_track
                // text.
                if (audioService != null && audioService.hasTrack()) {
                    title = audioService.getNowPlayingText(); // Get the title shown on the UI
                    if (title == null || title.length() <= 0 || title.equals(getString(R.string.no_track))) {
                        title = "";
                    } else {
                        title = getString(R.string.listening_to, title);
                    }
                    AudioItem trackItem = audioService.getCurrentItem();
                    // A shareable URI is appended after a single space, or stands alone when there
                    // is no title text.
                    if (trackItem != null && trackItem.hasShareableUri()) {
                        if (title.length() > 0) {
                            title += " ";
                        }
                        title += trackItem.uri;
                    }
                } else {
                    // Without a service track the playlist's current item is formatted by
                    // getShareText, which already wraps the text in listening_to.
                    if (playlist != null && playlist.getCurrentIndex() != -1) {
                        title = getShareText(playlist.getCurrentItem());
                    }
                }
                // If nothing was found the text falls back to the playback label for
                // nowPlayingIndex.
                if (title.length() == 0) {
                    title = getString(R.string.listening_to, PlaybackLabels.getLabel(this, nowPlayingIndex));
                }
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, title);
                startActivity(intent);
                selected = true;
                break;
            }
            default:
                break;
        }
        return selected || super.onOptionsItemSelected(item);
    }

    /**
     * True only when the service's playlist is the same playlist as the activity's; it says
     * nothing about whether audio is actually playing, and many UI updates use it to ignore
     * service events for other playlists.
     */
    private boolean isPlayingPlaylist() {
        boolean result = false;
        if (audioService != null && playlist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            result = playlist.isSamePlaylist(servicePlaylist);
        }
        return result;
    }

    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position) {
        // Only create the context menu if the click position is valid
        // and the playlist is not null
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem trackItem = playlist.getItem(position);
            // Track info is offered only when the row has an item; otherwise the header falls back
            // to a generic title.
            if (trackItem != null) { // Audio item selected
                menu.setHeaderTitle(trackItem.title); // Audio item title
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // Ringtone is offered only on devices that report telephony, while notification and
            // alarm sounds depend only on their flags.
            if (ringtoneEnabled && isPhoneCapable()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationSoundEnabled) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmSoundEnabled) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The item id is the playlist position set when the menu was built; -1 means no position
        // and goes to the base class.
        int id = item.getItemId(); // Position of the track
        if (id != -1) {
            int groupId = item.getGroupId();
            AudioItem trackItem;
            switch (groupId) {
                case 1: // Ringtone
                    if (ringtoneEnabled) {
                        // Ringtone, notification and alarm requests first need WRITE_SETTINGS;
                        // without it the user is sent to system settings and the request resumes
                        // in onActivityResult.
                        if (canWriteSettings()) {
                            requestRingtoneType(1, id);
                        } else {
                            requestWritePermission(1, id);
                        }
                    }
                    break;
                case 2: // Notification sound
                    if (notificationSoundEnabled) {
                        if (canWriteSettings()) {
                            requestRingtoneType(2, id);
                        } else {
                            requestWritePermission(2, id);
                        }
                    }
                    break;
                case 3: // Alarm sound
                    if (alarmSoundEnabled) {
                        if (canWriteSettings()) {
                            requestRingtoneType(3, id);
                        } else {
                            requestWritePermission(3, id);
                        }
                    }
                    break;
                // Share builds a plain-text send intent for the chosen row, with the
                // playback-label fallback if the text is empty, and toasts when the row or
                // playlist is missing.
                case 4: // Share
                    if (shareEnabled) {
                        Intent intent = null;
                        if (playlist != null) {
                            trackItem = playlist.getItem(id);
                            if (trackItem != null) {
                                String text = getShareText(trackItem);
                                if (text.length() == 0) {
                                    text = getString(R.string.listening_to, PlaybackLabels.getLabel(this, nowPlayingIndex));
                                }
                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, text);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                        Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        if (intent != null) {
                            startActivity(intent);
                        }
                    }
                    break;
                // Track info only records the item and opens progress dialog 3; the actual fetch
                // starts in onPrepareDialog.
                case 6: // Track info
                    if (playlist != null) {
                        trackItem = playlist.getItem(id);
                        if (trackItem != null) {
                            trackItem.type.isLiveStream();
                            pendingAudioItem = trackItem;
                            showDialog(3); // Track info progress dialog
                        }
                    }
                    break;
                // Download-then-play: a PLAY intent carrying the track index, playlist id, manager
                // prefix, title and a playlist reload PendingIntent is wrapped in a PendingIntent
                // that the cache service fires once the file is ready.
                case 11: // Play by downloading
                    if (playlist != null) {
                        trackItem = playlist.getItem(id);
                        if (trackItem != null && trackItem.isDownloadable() && !trackItem.type.isLiveStream()) {
                            // Download the item and automatically start playback
                            int requestId = IdGenerator.next();
                            Playlist target = playlist;
                            String itemTitle = trackItem.title;
                            Intent playIntent = new Intent("com.dalvitix.dev10.englishaudiobiblecev.audio.action.PLAY",
                                    null, this, AudioService.class);
                            playIntent.putExtra("com.dalvitix.dev10.englishaudiobiblecev.extra.TRACK_INDEX", id);
                            playIntent.putExtra("com.dalvitix.dev10.englishaudiobiblecev.extra.PLAYER_TYPE", 0);
                            if (target != null) {
                                playIntent.putExtra("com.dalvitix.dev10.englishaudiobiblecev.extra.PLAYLIST_ID", target.id);
                            }
                            playIntent.putExtra("com.dalvitix.dev10.englishaudiobiblecev.extra.PLAYLIST_MANAGER_PREFIX",
                                    Audio39426_PlaylistManager.getActionPrefix());
                            if (itemTitle != null && !itemTitle.isEmpty()) {
                                playIntent.putExtra("com.dalvitix.dev10.englishaudiobiblecev.extra.TITLE", itemTitle);
                            }
                            // The reload intent lets the service rebuild this playlist from
                            // Audio39426_playlist.json if it needs to before playing.
                            Intent loadIntent = Audio39426_PlaylistManager.createLoadIntent(this, "Audio39426_playlist.json");
                            playIntent.putExtra("com.dalvitix.dev10.englishaudiobiblecev.extra.PLAYLIST_LOAD_INTENT",
                                    PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                            PendingIntent pendingIntent = PendingIntent.getService(this, requestId, playIntent, 0);
                            if (pendingIntent != null) {
                                // A bound cache service takes the download directly; otherwise
                                // AudioCacheService is started with a DOWNLOAD intent carrying the
                                // same auto-play PendingIntent.
                                if (audioCacheService != null) {
                                    audioCacheService.downloadFile(trackItem.uri, false, true, pendingIntent);
                                } else {
                                    Intent startIntent = new Intent("com.dalvitix.dev10.englishaudiobiblecev.AudioCache.action.DOWNLOAD",
                                            null, getApplicationContext(), AudioCacheService.class);
                                    startIntent.putExtra("com.dalvitix.dev10.englishaudiobiblecev.extra.FROM_URI", trackItem.uri);
                                    startIntent.putExtra("com.dalvitix.dev10.englishaudiobiblecev.extra.AUTOPLAY", true);
                                    startIntent.putExtra("com.dalvitix.dev10.englishaudiobiblecev.extra.AUTOPLAY_INTENT", pendingIntent);
                                    startService(startIntent);
                                }
                                getEventName();
                                getString(R.string.Audio39426_activity_title);
                                Analytics.logEvent("Audio", "Play", "Audio39426");
                            } else {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                    break;
                // Plain download without auto-play, skipping live streams and non-downloadable
                // items, through the bound cache service or a DOWNLOAD intent when unbound.
                case 12: // Download
                    if (playlist != null) {
                        trackItem = playlist.getItem(id);
                        if (trackItem != null && trackItem.isDownloadable() && !trackItem.type.isLiveStream()) {
                            if (audioCacheService != null) {
                                audioCacheService.downloadFile(trackItem.uri);
                            } else {
                                Intent startIntent = new Intent("com.dalvitix.dev10.englishaudiobiblecev.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                startIntent.putExtra("com.dalvitix.dev10.englishaudiobiblecev.extra.FROM_URI", trackItem.uri);
                                startIntent.putExtra("com.dalvitix.dev10.englishaudiobiblecev.extra.AUTOPLAY", false);
                                startService(startIntent);
                            }
                        }
                    }
                    break;
                case 13:
                    // This delete goes only through a bound cache service; group 19 below also
                    // starts the service when unbound.
                    if (playlist != null && audioCacheService != null) {
                        trackItem = playlist.getItem(id);
                        if (trackItem != null) {
                            audioCacheService.deleteFile(trackItem.uri);
                        }
                    }
                    break;
                // Groups 14 and 15 both restart the row through playTrack, which hands the
                // playlist to the service first.
                case 14: // Resume paused track
                {
                    playTrack(id);
                    getEventName();
                    getString(R.string.Audio39426_activity_title);
                    Analytics.logEvent("Audio", "Play", "Audio39426");
                }
                break;
                case 15: // Play track
                {
                    playTrack(id);
                    getEventName();
                    getString(R.string.Audio39426_activity_title);
                    Analytics.logEvent("Audio", "Play", "Audio39426");
                }
                break;
                case 16: // Pause playback
                    // Pause and stop act only if the service is on this playlist and the row is
                    // its current track, so a menu on another row does nothing.
                    if (audioService != null && playlist != null) {
                        boolean currentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                        if (currentPlaylist) {
                            if (playlist.isCurrentIndex(id)) {
                                audioService.retryCount = 0;
                                audioService.setAutoPlay(false);
                                final Intent intent = new Intent(audioService.getPauseAction(),
                                        null, this, audioService.getClass());
                                startService(intent);
                            }
                        }
                    }
                    break;
                case 17: // Stop playback
                    if (audioService != null && playlist != null) {
                        boolean currentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                        if (currentPlaylist) {
                            if (playlist.isCurrentIndex(id)) {
                                audioService.retryCount = 0;
                                audioService.setAutoPlay(false);
                                final Intent intent = new Intent(audioService.getStopAction(),
                                        null, this, audioService.getClass());
                                startService(intent);
                            }
                        }
                    }
                    break;
                case 18: // Reset the track position
                {
                    // For the service's current track the player seeks to 0 and the stored
                    // progress is reset; for any other row only the stored progress is reset,
                    // which needs a bound cache service.
                    if (audioService != null && playlist != null) {
                        boolean trackStopped = false;
                        if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(id)) {
                            audioService.retryCount = 0;
                            audioService.setAutoPlay(false);
                            audioService.seekTo(0);
                            if (audioCacheService != null) {
                                audioCacheService.setProgress(playlist.getUri(id), 0);
                            }
                            trackStopped = true;
                        } else if (audioCacheService != null) {
                            audioCacheService.setProgress(playlist.getUri(id), 0);
                            trackStopped = true;
                        }
                        // The list is redrawn only if a reset happened, so progress indicators
                        // update.
                        if (trackStopped) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                }
                break;
                // Deletes the row's cached file, starting AudioCacheService with a DELETE intent
                // when it is not bound.
                case 19:
                    if (playlist != null) {
                        trackItem = playlist.getItem(id);
                        if (trackItem != null) {
                            if (audioCacheService != null) {
                                audioCacheService.deleteFile(trackItem.uri);
                            } else {
                                Intent startIntent = new Intent("com.dalvitix.dev10.englishaudiobiblecev.AudioCache.action.DELETE",
                                        null, getApplicationContext(), AudioCacheService.class);
                                startIntent.putExtra("com.dalvitix.dev10.englishaudiobiblecev.extra.FROM_URI", trackItem.uri);
                                startService(startIntent);
                            }
                        }
                    }
                    break;
                default:
                    return super.onContextItemSelected(item);
            }
            // Every recognised group reports the item as handled, even when its conditions stopped
            // it from doing anything.
            return true;
        }
        return super.onContextItemSelected(item);
    }

    /**
     * Records the request, then either asks for external storage permission (with a rationale
     * dialog when Android suggests one) or sets the sound at once; the permission request code is
     * the type so onRequestPermissionsResult can finish the job.
     */
    private void requestRingtoneType(int type, int index) {
        pendingPermissionType = type;
        pendingPermissionIndex = index;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showPermissionDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // Permission to access external storage requested after showing the rationale.
                                // The result is sent to the Activity onRequestPermissionsResult() method with the
                                // correct request code.
                                ActivityCompat.requestPermissions(Audio39426.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingPermissionType);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                // Declining or cancelling the rationale dialog clears the pending
                                // request so a later result cannot act on it.
                                pendingPermissionType = -1;
                                pendingPermissionIndex = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        pendingPermissionType = -1;
                        pendingPermissionIndex = -1;
                    }
                });
                return;
            }
            // Permission to access external storage not yet requested. The result is sent to the Activity
            // onRequestPermissionsResult() method with the correct request code.
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, type);
            return;
        }
        // Menu types map to the value sent to SetRingtoneService: 1 stays 1, 2 stays 2, and alarm
        // type 3 becomes 4, matching getRingtoneTypeName.
        switch (type) {
            case 1:
                setRingtone(index, 1);
                break;
            case 2:
                setRingtone(index, 2);
                break;
            case 3:
                setRingtone(index, 4);
                break;
            default:
                break;
        }
        // Reached only after setting the sound directly, so the pending request is done.
        pendingPermissionType = -1;
        pendingPermissionIndex = -1;
    }

    private void showPermissionDialog(String message, DialogInterface.OnClickListener listener,
                                      DialogInterface.OnCancelListener cancelListener) {
        // One listener serves both buttons and tells them apart by the which argument; dismissing
        // by back or outside touch goes to the cancel listener.
        new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * Records the request and asks the user to allow changing system settings; accepting opens the
     * system screen for this package with request code 50, and the flow continues in
     * onActivityResult.
     */
    private void requestWritePermission(int type, int index) {
        pendingPermissionType = type;
        pendingPermissionIndex = index;
        showPermissionDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        // Permission to change system settings requested after showing the rationale.
                        // The result is sent to the Activity onActivityResult() method.
                        final Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:" + getPackageName()));
                        startActivityForResult(intent, 50);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        pendingPermissionType = -1;
                        pendingPermissionIndex = -1;
                        break;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialog) {
                pendingPermissionType = -1;
                pendingPermissionIndex = -1;
            }
        });
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Request codes 1 to 3 come from requestRingtoneType; an empty grantResults array means
        // the request was interrupted and nothing is set.
        switch (requestCode) {
            case 1:
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingPermissionIndex, 1);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingPermissionIndex, 2);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingPermissionIndex, 4);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        // The pending request is cleared after every result, including codes passed to the base
        // class.
        pendingPermissionType = -1;
        pendingPermissionIndex = -1;
    }

    private boolean canWriteSettings() {
        boolean canWriteSettings = true;
        // On API levels below 23 writing system settings needs no runtime grant, so the check
        // passes.
        if (Build.VERSION.SDK_INT >= 23) {
            canWriteSettings = Settings.System.canWrite(this);
        }
        return canWriteSettings;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The settings screen returns no usable result code, so permission is re-checked directly;
        // if granted, requestRingtoneType runs again and may still ask for storage permission.
        if (requestCode == 50) {
            // Was the permission granted?
            if (canWriteSettings()) {
                if (pendingPermissionType != -1 && pendingPermissionIndex != -1) {
                    requestRingtoneType(pendingPermissionType, pendingPermissionIndex);
                }
            } else {
                pendingPermissionType = -1;
                pendingPermissionIndex = -1;
            }
        }
        // Pass all responses to the superclass method
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Called by the info loaders, possibly off the main thread; it clears the fetch state at once
     * and posts the dialog swap to the UI thread through uiHandler.
     */
    void onTrackInfoLoaded(final AudioItem item, final StreamMetadata metadata) {
        infoLoadTask = null;
        pendingAudioItem = null;
        if (uiHandler != null) {
            uiHandler.post(new Runnable() {
                @Override
                public final void run() {
                    // removeDialog discards the progress dialog instead of only hiding it, so the
                    // next showDialog(3) builds and prepares it again and starts a new fetch.
                    removeDialog(3);
                    setTrackInfo(item, metadata);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2); // Track info dialog
                    // The analytics label reports whether the URI differs from lastInvalidHtml;
                    // either way the dialog has already been shown.
                    if (isEligibleForMetadata(item.uri)) {
                        Analytics.logDetail("Audio", "Show Track Info", "Valid 7.html");
                        return;
                    }
                    Analytics.logDetail("Audio", "Show Track Info", "Invalid 7.html");
                }
            });
        }
    }

    /**
     * Checks whether a URI is set and differs from the last one whose 7.html info was invalid.
     *
     * @param uriString the URI String to check
     * @return true if eligible; else false
     */
    private boolean isEligibleForMetadata(String uriString) {
        return uriString != null && !uriString.equals(lastInvalidHtml);
    }

    @Override
    protected Dialog onCreateDialog(final int dialogId) {
        Dialog dialog = null;
        switch (dialogId) {
            case 2: // Track info dialog
                // The view is kept in trackInfoView so onPrepareDialog can fill it and
                // onSaveInstanceState can read its scroll position.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle(R.string.track_info_dialog_title);
                builder.setView(trackInfoView);
                builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int id) {

                        // Closing the dialog by OK clears the flag so a recreated activity does
                        // not reopen it.
                        showingTrackInfo = false;

                    }
                });
                builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {

                        showingTrackInfo = false;

                    }
                });
                dialog = builder.create();
                break;
            case 3: // Track info progress dialog
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {

                        // Cancelling stops the fetch and removes the dialog only when a fetch is
                        // running; otherwise the dialog is just dismissed.
                        if (infoLoadTask != null) {
                            infoLoadTask.cancel(true);
                            infoLoadTask = null;
                            pendingAudioItem = null;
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

    @Override
    protected void onPrepareDialog(int dialogId, Dialog dialog) {
        super.onPrepareDialog(dialogId, dialog);
        // Dialog 2 is filled from the trackInfo fields; dialog 3 starts the fetch for
        // pendingAudioItem, so every show of the progress dialog begins a new load.
        switch (dialogId) {
            case 2: // Track info dialog
                // Nothing is filled unless the flag says the dialog should be visible.
                if (!showingTrackInfo) {
                    break;
                }
                if (trackInfoView != null) {
                    TextView text = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (text != null) {
                        // An empty title shows the track_has_no_title text instead of a blank
                        // line.
                        if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                            text.setText(trackInfoTitle);
                        } else {
                            text.setText(getString(R.string.track_has_no_title));
                        }
                    }
                    View heading = trackInfoView.findViewById(R.id.artist_heading);
                    View line = trackInfoView.findViewById(R.id.artist_line);
                    text = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    // Each optional section hides its heading, divider and text together when its
                    // value is empty; setTrackInfo sets artist, album and year to empty strings,
                    // so those sections stay hidden after a fresh load.
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (text != null) {
                            text.setText(trackInfoArtist);
                            text.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (text != null) {
                            text.setVisibility(View.GONE);
                        }
                    }
                    heading = trackInfoView.findViewById(R.id.album_heading);
                    line = trackInfoView.findViewById(R.id.album_line);
                    text = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (text != null) {
                            text.setText(trackInfoAlbum);
                            text.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (text != null) {
                            text.setVisibility(View.GONE);
                        }
                    }
                    heading = trackInfoView.findViewById(R.id.year_heading);
                    line = trackInfoView.findViewById(R.id.year_line);
                    text = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (text != null) {
                            text.setText(trackInfoYear);
                            text.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (text != null) {
                            text.setVisibility(View.GONE);
                        }
                    }
                    heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    line = trackInfoView.findViewById(R.id.shoutcast_line);
                    text = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (text != null) {
                            text.setText(trackInfoShoutcast);
                            text.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (text != null) {
                            text.setVisibility(View.GONE);
                        }
                    }
                    heading = trackInfoView.findViewById(R.id.description_heading);
                    line = trackInfoView.findViewById(R.id.description_line);
                    text = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (text != null) {
                            text.setText(trackInfoDescription);
                            text.setVisibility(View.VISIBLE);

                            // Scroll to the specified location in the ScrollView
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
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (text != null) {
                            text.setVisibility(View.GONE);
                        }
                    }
                }
                break;
            case 3: { // Track info progress dialog
                final AudioItem trackItem = pendingAudioItem;
                if (trackItem != null) {
                    // Live streams fetch stream metadata with MediaLoader unless
                    // isEligibleForMetadata rejects the URI, in which case the dialog opens at
                    // once with empty metadata.
                    boolean liveStream = trackItem.type.isLiveStream();
                    if (liveStream) {
                        String uriString = trackItem.uri;
                        if (isEligibleForMetadata(uriString)) {
                            pendingAudioItem = trackItem;
                            MediaLoader.LoadCallback listener = new Audio39426ResultListener(this, trackItem);
                            MediaLoader loader = new MediaLoader(listener);
                            infoLoadTask = loader;
                            loader.execute(uriString);
                        } else {
                            onTrackInfoLoaded(trackItem, StreamMetadata.empty());
                        }
                    } else {
                        pendingAudioItem = trackItem;
                        MetadataCallback listener = new Audio39426MetadataCallback(this, trackItem);
                        // Non-live tracks are read either from an asset file descriptor or from
                        // their remote URI, both reporting back through
                        // Audio39426MetadataCallback.
                        if (trackItem.isAsset()) {
                            AssetTrackInfoTask infoTask = new AssetTrackInfoTask(listener);
                            infoLoadTask = infoTask;
                            try {
                                String assetPathAndFilename = trackItem.uri;
                                String assetFolder = playlist != null ? playlist.folder : null;
                                // A non-empty playlist folder is prefixed to the asset name; for
                                // example folder "tracks" and URI "a.mp3" open "tracks/a.mp3".
                                if (assetFolder != null && !"".equals(assetFolder)) {
                                    assetPathAndFilename = assetFolder + "/" + assetPathAndFilename;
                                }
                                AssetFileDescriptor afd = getAssets().openFd(assetPathAndFilename);
                                infoTask.execute(afd);
                            } catch (IOException e) {
                                e.printStackTrace();
                                infoLoadTask = null;
                                pendingAudioItem = null;
                                if (uiHandler != null) {
                                    uiHandler.post(new Audio39426ErrorRunnable(this, trackItem));
                                }
                            }
                        } else {
                            RemoteMetadataTask infoTask = new RemoteMetadataTask(listener);
                            infoLoadTask = infoTask;
                            infoTask.execute(trackItem.uri);
                        }
                    }
                } else {
                    if (uiHandler != null) {
                        uiHandler.post(new Audio39426ToastRunnable(this));
                    }
                    Analytics.logDetail("Audio", "Show Track Info", "Error (AudioItem null)");
                }
                break;
            }
            default:
                break;
        }
    }

    private boolean isPhoneCapable() {
        // A missing TelephonyManager counts as phone-capable; only an explicit PHONE_TYPE_NONE
        // rules the device out.
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Checks run in order: mounted external storage, a playlist, a valid index, not a live stream,
     * and telephony for type 1; each failure shows its own toast, and success starts
     * SetRingtoneService with the item, its folder and the type.
     */
    private void setRingtone(int index, int ringtoneType) {
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            if (playlist != null) {
                AudioItem trackItem = null;
                if (playlist.isValidIndex(index)) {
                    trackItem = playlist.getItem(index);
                }
                if (trackItem != null) {
                    if (!trackItem.type.isLiveStream()) {
                        // Notification and alarm sounds (types 2 and 4) are allowed on devices
                        // without telephony; only a ringtone needs it.
                        if (isPhoneCapable() || ringtoneType != 1) {
                            Intent intent = new Intent(this, SetRingtoneService.class);
                            intent.putExtra("com.dalvitix.dev10.englishaudiobiblecev.SetRingtoneService.AUDIO_ITEM", trackItem);
                            intent.putExtra("com.dalvitix.dev10.englishaudiobiblecev.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            intent.putExtra("com.dalvitix.dev10.englishaudiobiblecev.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                            startService(intent);
                        } else {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                                    Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
                                getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
                    getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Maps the service-side values 1, 2 and 4 to display names and throws IllegalArgumentException
     * for any other value, so callers must not pass the menu type 3.
     */
    private String getRingtoneTypeName(int ringtoneType) {
        String typeName = "";
        switch (ringtoneType) {
            case 1:
                typeName = getString(R.string.ringtone);
                break;
            case 2:
                typeName = getString(R.string.notification_sound);
                break;
            case 4:
                typeName = getString(R.string.alarm_sound);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return typeName;
    }

    /**
     * Builds "title (album, artist, year)" with empty parts skipped, appends a shareable URI, and
     * wraps the result in the listening_to string; for example title "T", no album, artist "A",
     * year "Y" gives "T (A, Y)" before the URI.
     */
    private String getShareText(AudioItem trackItem) {
        String shareText = "";
        if (trackItem != null) {
            String title = trackItem.title;
            if (title != null && title.length() > 0) {
                String album = trackItem.album;
                String artist = trackItem.artist;
                String year = trackItem.year;
                boolean haveAlbum = false;
                if (album != null && album.length() > 0) {
                    haveAlbum = true;
                }
                boolean haveArtist = false;
                if (artist != null && artist.length() > 0) {
                    haveArtist = true;
                }
                boolean haveYear = false;
                if (year != null && year.length() > 0) {
                    haveYear = true;
                }
                // The parenthesis is added only when at least one of album, artist or year is
                // non-empty, so a bare title gets no empty "()".
                if (haveAlbum || haveArtist || haveYear) {
                    // Title (Album, Artist, Year)
                    title += " (";
                    if (haveAlbum) {
                        title += album;
                        if (haveArtist) {
                            title += ", " + artist;
                        }
                        if (haveYear) {
                            title += ", " + year;
                        }
                    } else if (haveArtist) {
                        title += artist;
                        if (haveYear) {
                            title += ", " + year;
                        }
                    } else if (haveYear) {
                        title += year;
                    }
                    title += ")";
                }
                if (trackItem.hasShareableUri()) {
                    if (title.length() > 0) {
                        title += " ";
                    }
                    title += trackItem.uri;
                }
                shareText = title;
            } else {
                String uriString = trackItem.uri;
                if (uriString != null && uriString.length() > 0) {
                    shareText = trackItem.uri;
                }
            }
        }
        String text = getString(R.string.listening_to, shareText);
        return text;
    }

    @Override
    public void onClick(View v) {
        if (v != null) {
            int id = v.getId();
            // Play hands the playlist to the service and plays its current index, or index 0 when
            // there is no playlist, using player type 0.
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.retryCount = 0;

                    final Intent intent = new Intent(audioService.getPlayAction(),
                            null, this, audioService.getClass());
                    intent.putExtra("com.dalvitix.dev10.englishaudiobiblecev.extra.TRACK_INDEX",
                            (playlist != null) ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.dalvitix.dev10.englishaudiobiblecev.extra.PLAYER_TYPE", 0);
                    startService(intent);
                    getEventName();
                    getString(R.string.Audio39426_activity_title);
                    Analytics.logEvent("Audio", "Play", "Audio39426");
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    final Intent intent = new Intent(audioService.getPauseAction(),
                            null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    final Intent intent = new Intent(audioService.getStopAction(),
                            null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.prev) {
                // Previous and next go to the service only when it plays this playlist; otherwise
                // they just move the local current index and redraw the list without starting
                // playback.
                if (isPlayingPlaylist()) {
                    final Intent intent = new Intent(audioService.getPreviousAction(),
                            null, this, audioService.getClass());
                    startService(intent);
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
                    final Intent intent = new Intent(audioService.getNextAction(),
                            null, this, audioService.getClass());
                    startService(intent);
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
                // Shuffle toggles between the two modes and shows a toast naming the new state.
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                Playlist.RepeatMode mode = getRepeatMode();
                // Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast for
                // each step.
                switch (mode) {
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

    /**
     * If the refresh item exists its action view is expanded; otherwise the request is remembered
     * so onCreateOptionsMenu can show the spinner once the menu is built.
     */
    private void showRefreshing() {
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }

    /**
     * Collapses the spinner if the item exists and always clears the remembered request so a later
     * menu build does not reopen it.
     */
    private void hideRefreshing() {
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        startProgressWhenReady = false;
    }

    private void updateSeekBar() {
        // Set progress of the track seekbar
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            // The bar is enabled only while the service is on this playlist; any other case resets
            // the whole control bar to the no-track state.
            if (audioService != null && isPlayingPlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());
                    // The title is rewritten when no title view is cached yet or the current text
                    // is missing or the no_track text, so a custom status such as an error message
                    // is not overwritten.
                    if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    int position = audioService.getCurrentPosition();
                    // A position of -1 from the service is shown as 0 and "0:00".
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                    int totalTime = audioService.getDuration();
                    if (totalTime != -1) {
                        setTotalTime(TimeFormatter.format(totalTime));
                    } else {
                        setTotalTime("0:00");
                    }
                    // Starts the one-second progress loop only while playing; progressUpdater
                    // keeps rescheduling itself until playback stops.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onProgressChanged(SeekBar seekbar, int progress, boolean fromuser) {

                        // Only drags by the user seek, and only when the service still plays this
                        // playlist; the time text follows the drag either way.
                        if (fromuser && audioService != null) {
                            if (isPlayingPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTime(formatTime(progress));
                        }

                    }

                    @Override
                    public final void onStartTrackingTouch(SeekBar bar) {
                        // Empty
                    }

                    @Override
                    public final void onStopTrackingTouch(SeekBar bar) {
                        // Empty
                    }

                });
                // Play or pause is shown from the service's current playing flag.
                updatePlayPauseButtons(audioService.isPlaying()); // Update button visibilities
                return;
            }
            seekBar.setEnabled(false);
            seekBar.setProgress(0);
            updatePlayPauseButtons(false);
            setCurrentTime("0:00");
            setTotalTime("0:00");
            setTrackTitle(getString(R.string.no_track));
            stopTitleBlink();
            // The list is redrawn so no row keeps showing a playing state from another playlist.
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Asks the playlist manager to load Audio39426_playlist.json no older than maxAge
     * milliseconds; the reply is a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast.
     */
    private void loadPlaylist(long maxAge) {
        Intent intent = new Intent("com.dalvitix.dev10.englishaudiobiblecev.Audio39426.PlaylistManager.action.LOAD",
                null, this, Audio39426_PlaylistManager.class);
        intent.putExtra("com.dalvitix.dev10.englishaudiobiblecev.PlaylistManager.extra.FILENAME",
                "Audio39426_playlist.json");
        intent.putExtra("com.dalvitix.dev10.englishaudiobiblecev.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    private void savePlaylist() {
        Intent intent = new Intent("com.dalvitix.dev10.englishaudiobiblecev.Audio39426.PlaylistManager.action.SAVE",
                null, this, Audio39426_PlaylistManager.class);
        intent.putExtra("com.dalvitix.dev10.englishaudiobiblecev.PlaylistManager.extra.FILENAME",
                "Audio39426_playlist.json");
        // The manager reads the playlist to save from its static slot, so it is set before the
        // SAVE intent is sent.
        Audio39426_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    private void updatePlayPauseButtons(boolean playing) {
        // Pause is shown only while playing this activity's playlist; for example, while the
        // service plays another playlist the play button stays visible, and exactly one of the two
        // buttons is visible when both exist.
        boolean showPause = playing && isPlayingPlaylist();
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
                return;
            }
            pauseButton.setVisibility(View.GONE);
        }
    }

    private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
        ImageButton button = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (button != null) {
            // SHUFFLE keeps the current drawable with the accent tint; SEQUENTIAL and any other
            // value reset the drawable and use the secondary tint.
            switch (mode) {
                case SEQUENTIAL:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    return;
                case SHUFFLE:
                    button.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    return;
                default:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    private void updateRepeatIndicator(Playlist.RepeatMode mode) {
        ImageView view = (ImageView) findViewById(R.id.indicator_repeat);
        if (view != null) {
            // OFF and unknown values use the plain repeat drawable with the secondary tint;
            // ONE_TRACK uses the repeat-one drawable and ALL_TRACKS the plain one, both ending
            // with the accent tint.
            switch (mode) {
                case OFF:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    return;
                case ONE_TRACK:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    view.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    return;
                case ALL_TRACKS:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(ThemeUtils.getAttributeColor(this, R.attr.colorPrimary));
                    view.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    return;
                default:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    private void showToast(String message) {
        // Null or empty messages show nothing, which is how setRepeatMode and setShuffleMode
        // suppress toasts.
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

    private void setTotalTime(String text) {
        // The view is looked up lazily and cached; a layout without time_total makes this a no-op.
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    private void setCurrentTime(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    private void setTrackTitle(String text) {
        // statusText is updated even if the view is missing, so onSaveInstanceState and the title
        // checks still see the latest text.
        statusText = text;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    private void stopTitleBlink() {
        // Stopping also forces the time view visible so blinking never leaves it hidden; nothing
        // happens if that view was never looked up.
        if (titleBlinker != null && currentTimeView != null) {
            titleBlinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    private boolean cacheFileExists(String fileName) {
        // False for an unbound cache service or an empty name; otherwise the cache service
        // resolves the name to a path and the file system is checked.
        return audioCacheService != null && fileName != null && fileName.length() > 0
                && new File(audioCacheService.getFilePath(fileName)).exists();
    }

    private void setTrackInfo(AudioItem item, StreamMetadata metadata) {
        // With real metadata the title gets the current song after a blank line, and the stream
        // section lists status, current and unique listeners, peak, maximum and bitrate on
        // separate lines; a status of 0 reads as offline and any other value as online.
        if (metadata != null && metadata != StreamMetadata.empty()) {
            String lineSeparator = System.getProperty("line.separator");
            if (metadata.getSongTitle().length() > 0) {
                trackInfoTitle = item.title + lineSeparator + lineSeparator + metadata.getSongTitle();
            } else {
                trackInfoTitle = item.title;
            }
            trackInfoShoutcast = new StringBuilder()
                    .append(getString(metadata.status != 0
                            ? R.string.metadata_status_online
                            : R.string.metadata_status_offline)).append(lineSeparator)
                    .append(getString(R.string.metadata_current_listeners,
                            Integer.valueOf(metadata.currentListeners), Integer.valueOf(metadata.uniqueListeners))).append(lineSeparator)
                    .append(getString(R.string.metadata_peak_listeners,
                            Integer.valueOf(metadata.peakListeners))).append(lineSeparator)
                    .append(getString(R.string.metadata_max_listeners,
                            Integer.valueOf(metadata.maxListeners))).append(lineSeparator)
                    .append(getString(R.string.metadata_bitrate,
                            Integer.valueOf(metadata.bitrate))).toString();
        } else {
            // Without metadata only the item title and description are shown, and the stream
            // section stays hidden because it is empty.
            trackInfoTitle = item.title;
            trackInfoShoutcast = "";
        }
        // Artist, album and year are cleared for every load, so onPrepareDialog hides their
        // sections.
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    private static String formatTime(int position) {
        return TimeFormatter.format(position);
    }

    private void resetSeekBar() {
        // Resets both the bar and the elapsed time text, looking the bar up again if onStop
        // cleared it.
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTime("0:00");
    }

    private void startTitleBlink() {
        // BlinkTimer drives the time view's visibility until stopTitleBlink is called.
        if (titleBlinker != null) {
            titleBlinker.start();
        }
    }

    // Hands the new playlist to the service, keeping the service's current track where possible
    private void syncServicePlaylist(Playlist newPlaylist) {
        // If the service's playlist does not match the activity's previous playlist and is a
        // different playlist from the new one, the method returns without changing the service.
        if (audioService != null && newPlaylist != null) {
            Playlist oldPlaylist = audioService.getPlaylist();
            if (oldPlaylist != null) {
                Playlist.checkState();
                if (!oldPlaylist.matches(playlist)) {
                    if (!oldPlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    // The service's current track is located in the new list: its own current
                    // index when that still points at the playing item, otherwise the item found
                    // by identity and then by URI.
                    int position = oldPlaylist.getCurrentIndex();
                    if (position == -1 || !AudioItem.areSame(oldPlaylist.getItem(position), audioService.getCurrentItem())) {
                        AudioItem trackItem = audioService.getCurrentItem();
                        if (trackItem != null) {
                            position = newPlaylist.indexOf(trackItem);
                            if (position == -1) {
                                position = newPlaylist.indexOfUri(trackItem.uri);
                            }
                        } else {
                            position = -1;
                        }
                    }
                    // An index that was not found (-1) or is out of range leaves the new
                    // playlist's current index unchanged.
                    if (newPlaylist.isValidIndex(position)) {
                        newPlaylist.setCurrentIndex(position);
                    }
                }
                // The new playlist takes the service's playback state before being handed over, so
                // the list shows the right playing or paused row.
                newPlaylist.playerState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.retryCount = 0;
        }
    }

    private void updateModeIndicators() {
        // Both indicators are redrawn from stored preferences, not from the playlist fields.
        updateShuffleIndicator(getShuffleMode());
        updateRepeatIndicator(getRepeatMode());
    }

    private static boolean refreshBeforeSeekBarUpdate() {
        // Returns true with no side effects; callers ignore the value.
        return true;
    }

    private static boolean logSeekBarState() {
        // Returns false with no side effects; callers ignore the value.
        return false;
    }

    private static boolean logNowPlayingText() {
        // Returns true with no side effects; callers ignore the value.
        return true;
    }

    private static boolean updateCacheState() {
        // Returns false with no side effects, so the setAutoPlay(updateCacheState()) calls in
        // onServiceConnected pass false.
        return false;
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"com.dalvitix.dev10.englishaudiobiblecev.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.dalvitix.dev10.englishaudiobiblecev.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // A loaded playlist replaces the activity's copy, takes the stored modes, is synced to
            // the service, shown, and saved again; the view and indicators are refreshed before
            // the seek bar.
            if ("com.dalvitix.dev10.englishaudiobiblecev.Audio39426.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the playlist field is replaced, so it compares the service with
                // the activity's previous playlist; a service without a playlist counts as
                // matching.
                boolean sameAsService = (audioService != null && ((audioService.getPlaylist() == null) || audioService.getPlaylist().isSamePlaylist(playlist)));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist loadedPlaylist = Audio39426_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshPlaylistView();
                    updateModeIndicators();
                    // The loaded playlist is written back so the file carries the current repeat
                    // and shuffle modes.
                    savePlaylist();
                    // If the service was on the previous version of this playlist it receives the
                    // new one, with retries reset.
                    if (sameAsService) {
                        audioService.setPlaylist(playlist);
                        audioService.retryCount = 0;
                    }
                    refreshBeforeSeekBarUpdate();
                    updateSeekBar();
                    logSeekBarState();
                    // After a reload the paused state is shown again by blinking the time display.
                    if (audioService != null && isPlayingPlaylist()
                            && audioService.getState() == AudioService.PlaybackState.Paused) {
                        startTitleBlink();
                    }
                    updateCacheState();
                }
            } else if ("com.dalvitix.dev10.englishaudiobiblecev.Audio39426.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();
            } else if ("com.dalvitix.dev10.englishaudiobiblecev.Audio39426.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean sameAsService = (audioService != null && ((audioService.getPlaylist() == null) || audioService.getPlaylist().isSamePlaylist(playlist)));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist expandedPlaylist = Audio39426_PlaylistManager.getCurrentPlaylist();
                if (expandedPlaylist != null) {
                    playlist = expandedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshPlaylistView();
                    updateModeIndicators();
                    if (sameAsService) {
                        audioService.setPlaylist(playlist);
                        audioService.retryCount = 0;
                    }
                    updateCacheState();
                }
                hideRefreshing();
            } else if ("com.dalvitix.dev10.englishaudiobiblecev.Audio39426.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // Nothing to do
            } else if ("com.dalvitix.dev10.englishaudiobiblecev.Audio39426.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusString = intent.getStringExtra("com.dalvitix.dev10.englishaudiobiblecev.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    // valueOf throws IllegalArgumentException for an unknown status name; only an
                    // expansion error needs handling, by hiding the spinner.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);
                    switch (status) {
                        case ERROR_SAVING:
                            break;
                        case ERROR_LOADING:
                            break;
                        case ERROR_EXPANDING:
                            hideRefreshing();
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
            // Any cache broadcast leads to a call to updateCacheState.
            updateCacheState();
        }
    }

    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // All service broadcasts are ignored unless the service plays this activity's
            // playlist, which also covers a service that is not connected.
            if (!isPlayingPlaylist()) {
                return;
            }
            if ("com.dalvitix.dev10.englishaudiobiblecev.broadcast.STATE_CHANGED".equals(action)) {
                String stateString = intent.getStringExtra("com.dalvitix.dev10.englishaudiobiblecev.extra.STATE");
                intent.getIntExtra("com.dalvitix.dev10.englishaudiobiblecev.extra.PLAYER_TYPE", 0);
                // valueOf throws for an unknown state name and NullPointerException when the STATE
                // extra is missing.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateString);
                switch (state) {
                    // Preparing shows the new title and the pause button, stops blinking, and
                    // resets the progress display until playback starts.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopTitleBlink();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;
                    case Stopped:
                        resetSeekBar();
                        updatePlayPauseButtons(false);
                        stopTitleBlink();
                        // Stopping blanks the title unless it already shows the no_track text.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    case Playing:
                        refreshBeforeSeekBarUpdate();
                        // Playing runs the full seek bar update, which also restarts the
                        // one-second progress loop.
                        updateSeekBar();
                        updatePlayPauseButtons(true);
                        stopTitleBlink();
                        break;
                    case Paused:
                        updatePlayPauseButtons(false);
                        startTitleBlink();
                        break;
                    default:
                        break;
                }
                // Rows are redrawn after every state change so the list shows the current track's
                // state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.dalvitix.dev10.englishaudiobiblecev.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // The broadcast position is used directly, with 0 when the extra is missing.
                    int position = intent.getIntExtra("com.dalvitix.dev10.englishaudiobiblecev.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTime(formatTime(position));
                    return;
                }
                logSeekBarState();
            } else if ("com.dalvitix.dev10.englishaudiobiblecev.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                logNowPlayingText();
                String nowPlayingText = intent.getStringExtra("com.dalvitix.dev10.englishaudiobiblecev.extra.NOW_PLAYING_TEXT");
                // Empty text becomes the no_track string; non-empty text arriving while the
                // service is stopped is blanked unless the title already reads no_track.
                if (nowPlayingText == null || nowPlayingText.length() == 0) {
                    nowPlayingText = getString(R.string.no_track);
                } else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped) {
                    if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        nowPlayingText = "";
                    }
                }
                setTrackTitle(nowPlayingText);
            } else if ("com.dalvitix.dev10.englishaudiobiblecev.broadcast.TRACK_CHANGED".equals(action)) {
                // Nothing to do
            } else if ("com.dalvitix.dev10.englishaudiobiblecev.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra("com.dalvitix.dev10.englishaudiobiblecev.extra.ERROR_MESSAGE");
                // A service error message replaces the title; a missing message leaves the title
                // unchanged.
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }
}

/*
 * Shows an audio playlist in a RecyclerView and drives playback through a bound AudioService, with
 * an optional AudioCacheService holding per-track download and progress state. On creation the
 * playlist is either built directly from resource arrays or, when those arrays make it expandable,
 * requested from the Audio39381_PlaylistManager service. The manager hands the result back through
 * its static current playlist and a local broadcast, which PlaylistManagerReceiver adopts and
 * syncs into the playback service. AudioServiceReceiver turns playback broadcasts into seek bar,
 * play/pause button, status text and blinking updates. Service binding and all three receivers are
 * set up in onStart and torn down in onStop, and shuffle and repeat choices persist in shared
 * preferences.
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
 * Serves as the click listener for the media control buttons and as the playlist adapter's
 * item-click and context-menu callback; refreshAdapter passes this activity into the
 * PlaylistAdapter for both roles.
 */
public class Audio39381 extends AndromoActivity
        implements View.OnClickListener, PlaylistAdapter.ContextMenuCreator, PlaylistAdapter.ItemClickListener {

    private static boolean defaultEnabled = true;

    /**
     * Shared by every instance of this activity; isHelperEnabled asks it whether the helper is on
     * for this activity with the key "none".
     */
    private static AndromoActivity.ActivityHelper adsHelper = new AndromoActivity.ActivityHelper();

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private View trackInfoView;
    private MenuItem refreshMenuItem;

    private LocalBroadcastManager localBroadcastManager;

    /*
    BroadcastReceivers
     */
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;

    /**
     * Null until audioServiceConnection connects; nearly every playback action checks it first and
     * does nothing, or falls back to a local action, while it is null.
     */
    private AudioService audioService;
    /**
     * True between a completed connection and the unbind in onStop; onServiceDisconnected also
     * clears it but leaves audioService as it was.
     */
    private boolean serviceBound = false;
    /**
     * Set just before bindService so a second onStart does not bind again while the first
     * connection is still pending; cleared only together with serviceBound in onStop.
     */
    private boolean serviceBinding = false;

    /**
     * Set only by cacheServiceConnection; while it is null the context menu actions send intents
     * to AudioCacheService instead of calling it directly, and a few actions are skipped.
     */
    private AudioCacheService audioCacheService;
    private boolean cacheServiceBound;

    /**
     * Cancelled and dropped in onStop so a background reconciliation pass does not outlive the
     * visible activity.
     */
    private PlaylistCacheTask playlistCacheTask;

    /**
     * Remembers that a refresh animation was asked for before the refresh menu item existed;
     * onCreateOptionsMenu starts it once the item is found. It is saved in the instance state.
     */
    private boolean startProgressWhenReady;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item; it is true only for expandable
     * playlists and survives recreation through the saved state.
     */
    private boolean needRefreshAction;
    boolean showingTrackInfo;
    /**
     * True when the resource arrays describe a playlist that must be loaded from a file or
     * expanded by the playlist manager instead of being built in place.
     */
    private boolean playlistExpandable;

    /**
     * The activity's copy of the playlist; onServiceConnected replaces it with the service's own
     * instance when both describe the same playlist, so index and state are then shared.
     */
    private Playlist playlist;
    /**
     * Track index taken from the AutoPlayTrack extra on a fresh launch, -1 when there is none; it
     * is consumed once, by whichever of onServiceConnected or refreshAdapter runs with both a
     * playlist and a service.
     */
    private int autoPlayTrack = -1;
    /**
     * Request to start track 0 once the service and playlist are both ready; it is always reset to
     * false in onCreate, and ranks below autoPlayTrack.
     */
    private boolean playFirstTrackPending;
    /**
     * Pending sound choice kept across permission dialogs and the system settings screen: 1
     * ringtone, 2 notification, 3 alarm, -1 none. The same number is used as the permission
     * request code.
     */
    private int pendingRequestType = -1;
    private int pendingTrackPosition = -1;
    /**
     * Set when the activity is being kept across a configuration change and reset in onPause.
     */
    private boolean retainingInstance;
    /**
     * Display rotation read at the end of onCreate, -1 until then.
     */
    private int lastRotation = -1;

    /**
     * Cleared when the cache service disconnects.
     */
    private TrackInfoTask playlistLoader;

    /**
     * Index passed to PlaybackLabels for the fallback share text when no title or URI can be
     * built; it stays -1 unless changed elsewhere.
     */
    int lastTrackIndex = -1;
    /**
     * The trackInfo fields hold the text of the track info dialog (id 2); they are written by
     * showTrackInfo, saved and restored with the instance state, and read back by onPrepareDialog.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    int trackInfoScrollY;
    AudioItem trackInfoItem;
    TrackInfoTask trackInfoTask;
    /**
     * URI whose track info lookup is treated as bad; isNewInfoUrl compares against it. It is
     * volatile because it is read on the main thread while other threads may write it.
     */
    volatile String lastBadTrackInfoUrl;
    /**
     * These flags gate the context menu entries and their handlers; with the values set here only
     * sharing is offered.
     */
    private boolean alarmSoundEnabled = false;
    private boolean notificationSoundEnabled = false;
    private boolean ringtoneEnabled = false;
    private boolean shareMenuEnabled = true;
    private boolean shareEnabled = true;

    // UI widgets

    private TextView trackTitleText;
    private SeekBar seekBar;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private TextView currentTimeText;
    private TextView totalTimeText;

    /**
     * Background of the music controls bar, set when applyThemeColors receives a background other
     * than -1.
     */
    private int controlsBackgroundColor;

    /*
    Theme colors
    */
    private int primaryColor = -536870913;
    private int secondaryColor = -536870913;

    /**
     * Re-read from PodcastPreferences on every onStart.
     */
    private PlayerType playbackMode = PlayerType.STREAM;
    /**
     * Last text written to the track title view; several branches compare it with the no_track
     * string to decide whether to overwrite or blank it. It is saved in the instance state.
     */
    private String statusText;

    // Whether the current time text is shown on the next blink
    private boolean timeTextVisible = false;

    /**
     * Created on the thread that constructs the activity, so runnables posted to it, such as those
     * from showTrackInfo, run on the UI thread.
     */
    private final Handler handler = new Handler();

    /*
     * The current toast.  We keep track of it so we don't display
     * toast notifications one after the other
     */
    private Toast toast = null;

    /**
     * Links the activity to AudioService and reconciles the two playlists whenever the service
     * connects.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {

        @Override
        public final void onServiceConnected(final ComponentName className, final IBinder baseBinder) {
            // The binder carries the service through a reference whose get() may give null, so
            // every use below re-checks audioService.
            audioService = (AudioService) ((ServiceBinder) baseBinder).service.get();
            serviceBound = true;
            // Controls are refreshed before any playlist sync; they show the service's state at
            // the moment of connection.
            updateMediaControls();
            isSeekLoggingEnabled();
            // Restarts the blinking time display when the service is paused on this same playlist,
            // the state blinking marks.
            if (audioService != null && isPlayingPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
                startBlinking();
            }
            // Nothing is synced until both a playlist and the service exist; an expandable
            // playlist that is still loading leaves this block for PlaylistManagerReceiver to
            // handle.
            if (playlist != null && audioService != null) {
                Playlist audioServicePlaylist = audioService.getPlaylist();
                // Three cases: the service holds the same non-empty playlist, so the activity
                // adopts the service's instance and points the adapter at it; the service holds
                // none or an empty one, so it receives ours; it holds a different non-empty one,
                // so neither side changes.
                if (audioServicePlaylist != null && audioServicePlaylist.size() != 0) {
                    if (playlist.isSamePlaylist(audioServicePlaylist)) {
                        playlist = audioServicePlaylist;
                        audioService.retryCount = 0;
                        audioService.setAutoPlay(isAutoPlayEnabled());
                        isAutoPlayEnabled();
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(audioServicePlaylist);
                        }
                    }
                } else {
                    // The service had no usable playlist, so the activity's playlist becomes the
                    // service's with retries reset.
                    audioService.setPlaylist(playlist);
                    audioService.retryCount = 0;
                    audioService.setAutoPlay(isAutoPlayEnabled());
                }
                isAutoPlayEnabled();
                // A pending autoplay index wins over the play-first request; both are cleared
                // afterwards so a later reconnect does not start playback again.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    playFirstTrackPending = false;
                } else if (playFirstTrackPending) {
                    playTrack(0);
                    playFirstTrackPending = false;
                }
            }
            // Shuffle and repeat icons are redrawn from the stored preferences, not from the
            // service.
            updateModeIndicators();
        }

        @Override
        public final void onServiceDisconnected(final ComponentName name) {
            // Only the flag changes; audioService keeps its old reference, so calls made after a
            // disconnect still reach that object.
            serviceBound = false;
        }
    };

    /**
     * Connection to the cache service; while it is connected the activity calls the service
     * directly instead of sending intents.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {

        @Override
        public final void onServiceConnected(final ComponentName className, final IBinder baseBinder) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) baseBinder).service.get();
            cacheServiceBound = true;
            // The shared cache file is merged in before the per-activity file is selected, so this
            // playlist's entries are read on top of the common data.
            audioCacheService.loadAndMerge("audio_cache.dat");
            audioCacheService.selectCacheFile("Audio39381_cache.dat");
            isAutoPlayEnabled();
        }

        @Override
        public final void onServiceDisconnected(final ComponentName name) {
            cacheServiceBound = false;
            // The loader is dropped together with the cache service.
            playlistLoader = null;
            isAutoPlayEnabled();
        }
    };

    // Toggles the current time text on and off while playback is paused
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            // Each tick first applies the current flag and then flips it, so the time text
            // alternates between shown and hidden ticks.
            if (currentTimeText != null) {
                if (timeTextVisible) {
                    currentTimeText.setVisibility(View.VISIBLE);
                } else {
                    currentTimeText.setVisibility(View.INVISIBLE);
                }
                timeTextVisible = !timeTextVisible;
            }
        }
    });

    // Updates the seek bar once a second while the service is playing
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            // Without a service nothing is rescheduled, so the update loop ends.
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getCurrentPosition();
                    // A position of -1 means the service has no position yet; the bar is given -1,
                    // which the SeekBar clamps to its minimum, and the time reads "0:00".
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTime("0:00");
                    }
                    // Reschedules itself 1000 ms later only while playing, so pausing or stopping
                    // ends the loop until updateMediaControls posts it again.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(Audio39381.this.progressUpdater, 1000L);
                    }
                    // Without a seek bar (it is cleared in onStop) the loop also ends without
                    // rescheduling.
                    return;
                }
                isSeekLoggingEnabled();
            }
        }
    };

    @Override
    protected final boolean isHelperEnabled() {
        // The "none" key is passed to the shared helper for this activity.
        return adsHelper.isEnabled(this, "none");
    }

    @Override
    public final String[] getActivityClasses() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected final String getActivityTitle() {
        return getString(R.string.Audio39381_activity_title);
    }

    @Override
    protected final void setContentLayout() {
        setContentView(R.layout.audio_main);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The local broadcast manager is kept for registering and unregistering the three
        // receivers in onStart and onStop.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setActivityTitle(R.string.Audio39381_activity_title);

        // The stub is replaced by the music controls layout; setInflatedId(-1), which is
        // View.NO_ID, leaves the inflated layout's own id in place. A null result hides the stub.
        ViewStub musicStub = (ViewStub)findViewById(R.id.music_controls);
        if (musicStub != null) {
            musicStub.setLayoutResource(R.layout.music_controls);
            musicStub.setInflatedId(-1);
            View v = musicStub.inflate();
            if (v == null) {
                musicStub.setVisibility(View.GONE);
            }
        }

        /*
        Wire up the media control buttons as soon as their layout is inflated
        */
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

        // Prev, next, shuffle and repeat buttons are looked up on each create; play and pause are
        // cached in fields because updatePlayPauseButtons toggles them often.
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

        // The layout must contain R.id.recycler; later code uses recyclerView without a null check
        // in several places.
        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        boolean restoringTrackInfo;

        // Restores the track info dialog state; restoringTrackInfo ends up true when the dialog
        // was showing or a track info fetch (GettingTrackInfo) was in progress.
        if (savedInstanceState != null) {
            restoringTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = restoringTrackInfo;
            lastBadTrackInfoUrl = savedInstanceState.getString("LastBad7Html");
            trackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (trackInfoItem != null) {
                restoringTrackInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            // A saved status text is pushed straight back into the title view so the header keeps
            // its text across recreation.
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setStatusText(statusText);
            }

            // The refresh-animation and expandability flags are restored so the menu looks the
            // same after recreation.
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        else {
            restoringTrackInfo = false;
        }

        // The autoplay extra is read only on a fresh launch, so a rotation does not start the
        // track again.
        final Intent intent = getIntent();
        if (intent != null && savedInstanceState == null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        // Play-first requests do not survive recreation.
        playFirstTrackPending = false;

        // The playlist is built here only when the manager is idle; if it is already loading or
        // expanding, its broadcast will deliver the playlist instead.
        if (!Audio39381_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio39381_track_types, R.array.Audio39381_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // The cached playlist file is accepted if it is at most 86400000 ms (24 hours) old
                // on a normal start; with track info showing or being restored the age is 0.
                long maxAge = (!showingTrackInfo && !restoringTrackInfo) ? 86400000L : 0L;
                loadPlaylistFile(maxAge);
            }
            else {
                // A non-expandable playlist is built at once from the title, description, file and
                // type resource arrays, with stored shuffle and repeat modes and this class's name
                // as owner; the owner name is later sent as the PLAYLIST_ID extra.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.path = "Audio39381/playlist_341947_214224_39381";
                Playlist.PlaylistBuilder resourceBuilder = builder.addTracks(this, R.array.Audio39381_track_files, R.array.Audio39381_track_titles, R.array.Audio39381_track_descriptions, R.array.Audio39381_track_types);
                resourceBuilder.loadMode = Playlist.LoadMode.AUTOMATIC;
                resourceBuilder.shuffleMode = getPlaylistMode();
                resourceBuilder.repeatMode = getRepeatMode();
                resourceBuilder.ownerClassName = getClass().getName();
                // The freshly built playlist is handed to the adapter straight away;
                // refreshAdapter also restores the scroll position.
                playlist = resourceBuilder.build();
                refreshAdapter();
            }
        }
        else {
            // With the manager busy, a fresh launch recomputes the flags while a recreation keeps
            // those restored above.
            if (savedInstanceState == null) {
                playlistExpandable = needRefreshAction = Playlist.isExpandable(this, R.array.Audio39381_track_types, R.array.Audio39381_track_files);
            }
            // Starts the refresh animation while an expansion is running; if the menu is not built
            // yet it is deferred through startProgressWhenReady.
            if (Audio39381_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }

        // Hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // The banner is loaded into the content ad container on every create and again in
        // refreshAds.
        LinearLayout container = (LinearLayout)this.findViewById(R.id.contentAdLayout);
        AdManager.loadBanner(this, container);

        Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }

        // -1 tells applyThemeColors to take the text color from the toolbar theme.
        applyThemeColors(-1);
    }

    /**
     * Derives primaryColor from the argument or, for -1, from the toolbar theme's foreground, then
     * derives secondaryColor from it. Play, pause, prev, next, the title and both times use the
     * primary color; shuffle and repeat start in the secondary color until an indicator update
     * marks an active mode.
     */
    private void applyThemeColors(int textColor) {
        if (textColor == -1) {
            final int theme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            if (theme != 0) {
                primaryColor = ThemeUtils.getForegroundColor(ThemeUtils.getThemedContext(this, theme));
            }
        }
        else {
            primaryColor = textColor;
        }
        // With no toolbar theme attribute, secondaryColor simply equals primaryColor.
        secondaryColor = primaryColor;

        final int theme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        if (theme != 0) {
            secondaryColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, theme), primaryColor);
        }

        ImageView play = (ImageView)findViewById(R.id.play);
        if (play != null) {
            play.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pause = (ImageView)findViewById(R.id.pause);
        if (pause != null) {
            pause.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        TextView trackTitle = (TextView)findViewById(R.id.track_title);
        if (trackTitle != null) {
            trackTitle.setTextColor(primaryColor);
        }
        TextView currentTime = (TextView)findViewById(R.id.time_current);
        if (currentTime != null) {
            currentTime.setTextColor(primaryColor);
        }

        ImageView prev = (ImageView)findViewById(R.id.prev);
        if (prev != null) {
            prev.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView next = (ImageView)findViewById(R.id.next);
        if (next != null) {
            next.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        // The mode indicators get the secondary color here; updateShuffleIndicator and
        // updateRepeatIndicator switch them to the primary color when a mode is active.
        ImageView shuffle = (ImageView)findViewById(R.id.indicator_shuffle);
        if (shuffle != null) {
            shuffle.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeat = (ImageView)findViewById(R.id.indicator_repeat);
        if (repeat != null) {
            repeat.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }

        TextView totalTime = (TextView)findViewById(R.id.time_total);
        if (totalTime != null) {
            totalTime.setTextColor(primaryColor);
        }
    }

    /**
     * A background of -1 leaves the controls background unchanged; the text color is always passed
     * on, where -1 again means "take it from the theme".
     */
    @Override
    protected final void applyThemeColors(final int backgroundColor, final int textColor) {
        if (backgroundColor != -1) {
            controlsBackgroundColor = backgroundColor;
            LinearLayout controlsLayout = (LinearLayout) findViewById(R.id.music_controls);
            if (controlsLayout != null) {
                controlsLayout.setBackgroundColor(controlsBackgroundColor);
            }
        }
        applyThemeColors(textColor);
    }

    /**
     * Always returns "audio_event".
     */
    private static String eventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Binds the playback service and registers the three local receivers; onStop undoes all of
     * this.
     */
    @Override
    protected void onStart() {
        super.onStart();

        // The player type preference is re-read each time the activity becomes visible.
        playbackMode = PodcastPreferences.getPlayerType(this);

        //start and bind the service when the activity starts
        if (!serviceBound && !serviceBinding) {
            // Binding with BIND_AUTO_CREATE creates the service if needed; the START action and
            // player type 0 go along with the bind intent.
            serviceBinding = true;
            Intent playIntent = new Intent("com.dalvitix.dev10.englishaudiobiblecev.audio.action.START", null, this, AudioService.class);
            playIntent.putExtra("com.dalvitix.dev10.englishaudiobiblecev.extra.PLAYER_TYPE", 0);
            bindService(playIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }

        // Each receiver is created only if missing; onStop unregisters it and sets it to null, so
        // every start registers exactly one of each.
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

        // Receives the ringtone service's success and error broadcasts.
        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.dalvitix.dev10.englishaudiobiblecev.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.dalvitix.dev10.englishaudiobiblecev.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }

        // Receives the playlist manager's results for load, save, expand and error.
        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("com.dalvitix.dev10.englishaudiobiblecev.Audio39381.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.dalvitix.dev10.englishaudiobiblecev.Audio39381.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.dalvitix.dev10.englishaudiobiblecev.Audio39381.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.dalvitix.dev10.englishaudiobiblecev.Audio39381.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.dalvitix.dev10.englishaudiobiblecev.Audio39381.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }

        // Called before the service is connected on a first start, so it usually shows the idle
        // state until onServiceConnected refreshes it.
        updateMediaControls();
    }

    /**
     * Runs when returning from the stopped state; for expandable playlists it checks what the
     * manager finished while the activity was away.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Audio39381_PlaylistManager.getStatus(this);
            // If the manager reports EXPANDED a new expand request is sent; if it reports SAVED
            // the playlist file is reloaded with a 24-hour age limit.
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED) {
                loadPlaylistFile(86400000L);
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
     * Scroll position and playlist state are saved on every pause so refreshAdapter can restore
     * them.
     */
    @Override
    protected void onPause() {
        super.onPause();
        savePlaylistPosition();
        retainingInstance = false;
    }

    @Override
    public final void refreshAds() {
        super.refreshAds();

        final LinearLayout container = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadBanner(this, container);
    }

    /**
     * Saves the playlist, stops background work, releases the service binding and receivers, and
     * drops cached views.
     */
    @Override
    protected void onStop() {
        super.onStop();

        // The file is saved only when the manager is not already saving or expanding, so two
        // writes of the same file are not queued.
        if (playlistExpandable && !Audio39381_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylistFile();
        }

        if (playlistCacheTask != null) {
            playlistCacheTask.cancel(true);
            playlistCacheTask = null;
        }

        // Unbinding resets both flags so the next onStart binds again.
        if (serviceBound) {
            unbindService(audioServiceConnection);
            serviceBound = false;
            serviceBinding = false;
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

        // Clearing trackTitleText also makes the next updateMediaControls rewrite the status text,
        // since that check treats a null title view as "needs refresh".
        trackTitleText = null;
        seekBar = null;

        // Blinking and the refresh animation stop so no timer or action view keeps running while
        // the activity is hidden.
        stopBlinking();
        stopRefreshAnimation();
    }

    @Override
    protected void onDestroy() {
        // A running track info fetch is cancelled so its callback cannot post a dialog into a
        // destroyed activity.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }

        trackInfoItem = null;
        audioService = null;

        super.onDestroy();
    }

    /**
     * Marks that the activity is being kept for a configuration change; onPause resets the flag.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Stores the track info dialog, the refresh flags and the status text so onCreate can restore
     * them.
     */
    @Override
    public void onSaveInstanceState(Bundle state) {
        super.onSaveInstanceState(state);

        // The item being fetched is stored only when one exists; onCreate treats its presence as a
        // track info restore.
        if (trackInfoItem != null) {
            state.putParcelable("GettingTrackInfo", trackInfoItem);
        }
        state.putString("LastBad7Html", lastBadTrackInfoUrl);

        state.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read from the live view only while the dialog is showing; otherwise
        // no value is written and onCreate reads the default 0.
        if (showingTrackInfo) {
            if (trackInfoView != null) {
                View scrollView = trackInfoView.findViewById(R.id.scrollview);
                if (scrollView != null) {
                    trackInfoScrollY = scrollView.getScrollY();
                    state.putInt("TrackInfoScrollY", trackInfoScrollY);
                }
            }
        }
        state.putString("TrackInfoTitle", trackInfoTitle);
        state.putString("TrackInfoAlbum", trackInfoAlbum);
        state.putString("TrackInfoArtist", trackInfoArtist);
        state.putString("TrackInfoYear", trackInfoYear);
        state.putString("TrackInfoShoutcast", trackInfoShoutcast);
        state.putString("TrackInfoDescription", trackInfoDescription);

        state.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        state.putBoolean("NeedRefreshAction", needRefreshAction);
        state.putBoolean("PlaylistIsExpandable", playlistExpandable);

        state.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle state) {
        super.onRestoreInstanceState(state);
    }

    /**
     * Puts a playlist holding path, modes and owner into the manager's static slot, then sends
     * EXPAND with the resource array ids and the file name. The manager answers with
     * PLAYLIST_EXPANDED or ERROR, and SAVE_AFTER_EXPANDING asks it to write the result to the
     * file.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.dalvitix.dev10.englishaudiobiblecev.Audio39381.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio39381_PlaylistManager.class);
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.path = "Audio39381/playlist_341947_214224_39381";
        builder.loadMode = Playlist.LoadMode.AUTOMATIC;
        builder.shuffleMode = getPlaylistMode();
        builder.repeatMode = getRepeatMode();
        builder.ownerClassName = getClass().getName();
        // The playlist must be in the manager's static slot before startService, because the
        // manager reads it from there.
        Audio39381_PlaylistManager.setCurrentPlaylist(builder.build());
        intent.putExtra("com.dalvitix.dev10.englishaudiobiblecev.PlaylistManager.extra.FILES_RES_ID", R.array.Audio39381_track_files);
        intent.putExtra("com.dalvitix.dev10.englishaudiobiblecev.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio39381_track_titles);
        intent.putExtra("com.dalvitix.dev10.englishaudiobiblecev.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio39381_track_descriptions);
        intent.putExtra("com.dalvitix.dev10.englishaudiobiblecev.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio39381_track_types);
        intent.putExtra("com.dalvitix.dev10.englishaudiobiblecev.PlaylistManager.extra.FILENAME", "Audio39381_playlist.json");
        intent.putExtra("com.dalvitix.dev10.englishaudiobiblecev.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        // The animation stops when PlaylistManagerReceiver gets PLAYLIST_EXPANDED or an
        // ERROR_EXPANDING status.
        startRefreshAnimation();
    }

    /**
     * Gives the adapter the current playlist, restores the saved scroll position, and then serves
     * any pending autoplay request.
     */
    private void refreshAdapter() {
        if (recyclerView == null) {
            return;
        }

        // The adapter is created once and reused; later calls only swap its playlist.
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio39381));
        }
        else {
            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            // The index comes from the activity's own preferences, written by
            // savePlaylistPosition, and is 0 if never saved.
            int index = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }

        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean isThisPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                // Pending playback starts only if the service is stopped, or paused on a different
                // playlist; a service paused on this playlist keeps its state. For example, with
                // autoPlayTrack 3 and the service paused on this playlist, nothing plays and
                // autoPlayTrack becomes -1.
                if (audioService.isStopped() || (audioService.isPaused() && !isThisPlaylist)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            }
            else if (playFirstTrackPending) {
                boolean isThisPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !isThisPlaylist)) {
                    playTrack(0);
                }
            }
            else {
                // With nothing pending the method returns here and leaves playFirstTrackPending
                // unchanged.
                return;
            }
            playFirstTrackPending = false;
        }
    }

    /**
     * Plays the tapped row; a negative position, such as an adapter's "no position", is ignored.
     */
    @Override
    public final void onItemClick(int position) {

        if (position < 0) {
            return;
        }

        playTrack(position);

        // Each play from a tap is logged under "Audio"/"Play" with this activity's name.
        eventName();
        getString(R.string.Audio39381_activity_title);
        Analytics.logEvent("Audio", "Play", "Audio39381");
    }

    /**
     * Marks the track as current in the playlist, then hands the playlist to the service and sends
     * a play request for that index. Nothing is sent if the adapter has no item at that position
     * or the service is missing.
     */
    private void playTrack(final int position) {
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }
        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        AudioItem item = adapter != null ? (AudioItem)adapter.getItem(position) : null;
        if (item != null && audioService != null) {
            // The whole playlist is handed over before the play request, so the index in the
            // intent points into the list the user sees.
            audioService.setPlaylist(playlist);
            audioService.retryCount = 0;
            // Autoplay is switched off for a track the user picked.
            audioService.setAutoPlay(false);
            // The action and class come from the service instance, so the intent targets whatever
            // service is bound.
            Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            playIntent.putExtra("com.dalvitix.dev10.englishaudiobiblecev.extra.TRACK_INDEX", position);
            startService(playIntent);
            // Clearing the cached title view makes the next updateMediaControls rewrite the status
            // text for the new track.
            trackTitleText = null;
            // When unbound, the same play intent is used to bind, and onServiceConnected refreshes
            // the controls once the binding completes.
            if (!serviceBound) {
                serviceBinding = true;
                bindService(playIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
            }
            else {
                updateMediaControls();
            }
        }
    }

    /**
     * A named preferences file for shuffle and repeat, separate from getPreferences, which holds
     * the list position.
     */
    private SharedPreferences getAudioPreferences() {
        return getSharedPreferences("com.dalvitix.dev10.englishaudiobiblecev.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Applies the repeat mode to the service and the playlist, redraws the indicator, persists the
     * mode's name under REPEAT_MODE, and shows the text as a toast when it is non-empty.
     */
    private void setRepeatMode(Playlist.RepeatMode value, String text) {
        if (audioService != null) {
            audioService.setRepeatMode(value);
        }
        if (playlist != null) {
            playlist.repeatMode = value;
        }
        updateRepeatIndicator(value);
        SharedPreferences prefs = getAudioPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                String mode = value.name();
                editor.putString("REPEAT_MODE", mode);
                // commit writes synchronously, so getRepeatMode reads the new value right away.
                editor.commit();
            }
        }
        if (text != null && text.length() > 0) {
            showToast(text);
        }
    }

    /**
     * Applies the shuffle mode to the activity's and the service's playlists, redraws the
     * indicator, persists it under PLAYLIST_MODE, and shows the text as a toast when it is
     * non-empty.
     */
    private void setPlaylistMode(Playlist.ShuffleMode value, String text) {
        if (playlist != null) {
            playlist.shuffleMode = value;
            if (value == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        // When both sides hold one instance, the shuffle above already changed it, hasSameOrder
        // finds the orders equal, and it is not shuffled a second time; a separately held list is
        // shuffled on its own.
        Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = value;
            if (value == Playlist.ShuffleMode.SHUFFLE) {
                boolean isNewPlaylist = !(playlist != null && servicePlaylist.hasSameOrder(playlist));
                if (isNewPlaylist) {
                    servicePlaylist.shuffle();
                }
            }
        }
        updateShuffleIndicator(value);
        SharedPreferences prefs = getAudioPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                String mode = value.name();
                editor.putString("PLAYLIST_MODE", mode);
                editor.commit();
            }
        }
        if (text != null && text.length() > 0) {
            showToast(text);
        }
    }

    /**
     * Reads REPEAT_MODE from preferences, defaulting to OFF when absent. Enum.valueOf throws
     * IllegalArgumentException for a stored name that is not a RepeatMode constant.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode mode = null;
        SharedPreferences prefs = getAudioPreferences();
        if (prefs != null) {
            mode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }
        // The playlist, service and OFF fallbacks are reached only when the preferences object is
        // null.
        if (mode == null) {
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
     * Same pattern as getRepeatMode for PLAYLIST_MODE, defaulting to SEQUENTIAL.
     */
    private Playlist.ShuffleMode getPlaylistMode() {
        Playlist.ShuffleMode mode = null;
        SharedPreferences prefs = getAudioPreferences();
        if (prefs != null) {
            mode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        if (mode == null) {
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
     * Saves the first fully visible row, the playlist's player state name and its current index
     * into the activity preferences.
     */
    private void savePlaylistPosition() {
        if (layoutManager != null) {
            int curIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            // -1 means no row is fully visible, for example on an empty list, and is stored as 0
            // so scrollToPosition gets a valid start.
            if (curIndex == -1) {
                curIndex = 0;
            }
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", curIndex);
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
     * Builds the options menu: the share item stays in the action bar when enabled, and the
     * refresh item is kept only for playlists that can be refreshed.
     */
    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        MenuInflater inflater = this.getMenuInflater();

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

        // A refresh animation requested before the menu existed is started here, now that
        // refreshMenuItem is found.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                startRefreshAnimation();
            }
        }
        else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        // The inflater and menu go to the base class helper for its own items, and its result is
        // returned.
        return super.createOptionsMenu(inflater, menu);
    }

    /**
     * Each time the menu opens, checks the submenu item that matches the stored shuffle and repeat
     * modes.
     */
    @Override
    public boolean onPrepareOptionsMenu(final Menu menu) {
        MenuItem shuffleMenuItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleMenuItem != null) {
            SubMenu submenu = shuffleMenuItem.getSubMenu();
            if (submenu != null) {
                Playlist.ShuffleMode mode = Playlist.ShuffleMode.SEQUENTIAL;
                mode = getPlaylistMode();
                // Any shuffle mode other than SEQUENTIAL checks the "on" item.
                int modeId = mode == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                MenuItem checkItem = submenu.findItem(modeId);
                if (checkItem != null) {
                    checkItem.setChecked(true);
                }
            }
        }
        MenuItem repeatMenuItem = menu.findItem(R.id.repeat_mode);
        if (repeatMenuItem != null) {
            SubMenu submenu = repeatMenuItem.getSubMenu();
            if (submenu != null) {
                Playlist.RepeatMode mode = Playlist.RepeatMode.OFF;
                mode = getRepeatMode();
                int modeId = R.id.repeat_mode_off;
                // ONE_TRACK and ALL_TRACKS map to their items; any other mode checks "off".
                switch (mode) {
                case ONE_TRACK:
                    modeId = R.id.repeat_mode_single;
                    break;
                case ALL_TRACKS:
                    modeId = R.id.repeat_mode_all;
                    break;
                default:
                    break;
                }
                MenuItem checkItem = submenu.findItem(modeId);
                if (checkItem != null) {
                    checkItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Runs the chosen options item; any item left unhandled goes to the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        boolean handled = false;
        switch (item.getItemId()) {
            case R.id.refresh:
                // The scroll position is saved before the refresh so the rebuilt list can return
                // to it.
                savePlaylistPosition();
                expandPlaylist();

                eventName();
                getString(R.string.Audio39381_activity_title);
                Analytics.logEvent("Audio", "Refresh", "Audio39381");

                Analytics.logDetail("Audio", "Refresh", null);

                handled = true;
                break;
            // Repeat items count as handled only when a playlist exists.
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            // The shuffle cases leave handled false, so the superclass also receives the item.
            case R.id.shuffle_mode_off:
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.shuffle_mode_on:
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            // Stop is sent as a service intent; without a service it does nothing but is still
            // reported as handled.
            case R.id.stop:
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }
                handled = true;
                break;
            case R.id.goto_current_track:
                // isPlayingPlaylist guarantees audioService is non-null before it is dereferenced
                // here.
                if (isPlayingPlaylist() && audioService.getPlaylist().getCurrentIndex() != -1) {
                    layoutManager.scrollToPosition(audioService.getPlaylist().getCurrentIndex());
                } else {
                    Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                }
                handled = true;
                break;
            // Share text: first the service's now-playing text plus a shareable URI, otherwise the
            // playlist's current item, otherwise a label from lastTrackIndex. For example,
            // now-playing "Track A" with shareable URI u gives the listening_to text for "Track
            // A", then a space and u.
            case R.id.share: {
                String text = "";
                if (audioService != null && audioService.hasTrack()) {
                    String str = audioService.getNowPlayingText();
                    // The no_track placeholder is not shared as a title.
                    if (str != null && str.length() > 0 && !str.equals(getString(R.string.no_track))) {
                        text = getString(R.string.listening_to, str);
                    }
                    AudioItem item1 = audioService.getCurrentItem();
                    if (item1 != null && item1.hasShareableUri()) {
                        if (text.length() > 0) {
                            text += " ";
                        }
                        text += item1.uri;
                    }
                }
                else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    AudioItem item1 = playlist.getCurrentItem();
                    text = buildListeningText(item1);
                }
                if (text.length() == 0) {
                    text = getString(R.string.listening_to, PlaybackLabels.getLabel(this, lastTrackIndex));
                }
                Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, text);
                startActivity(shareIntent);
                handled = true;
                break;
            }
            default:
                break;
        }
        // Any item not handled here falls through to the superclass.
        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * True only when the service exists and holds the same playlist as the activity, by
     * isSamePlaylist rather than by identity.
     */
    private boolean isPlayingPlaylist() {
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * Builds a row's context menu: the group id names the action and the item id carries the row
     * position, which onContextItemSelected decodes. Nothing is added for an invalid position.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, final int position) {

        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);

            if (item != null) {
                menu.setHeaderTitle(item.title);
                // Group 6 opens the track info dialog.
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // Ringtone entries appear only on devices whose TelephonyManager reports a phone type.
            if (ringtoneEnabled && hasPhoneService()) {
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

    /**
     * Runs a context menu action: the item id is the track position and the group id selects the
     * action.
     */
    @Override
    public boolean onContextItemSelected(final MenuItem item) {
        final int position = item.getItemId();
        // An item id of -1 carries no position and is passed to the superclass.
        if (position == -1) {
            return super.onContextItemSelected(item);
        }
        switch (item.getGroupId()) {
        // Groups 14 and 15 play the track, like a row tap.
        case 14:
        case 15:
            playTrack(position);
            eventName();
            getString(R.string.Audio39381_activity_title);
            Analytics.logEvent("Audio", "Play", "Audio39381");
            break;
        // Group 16 pauses, and only when the service is on this playlist and the position is
        // valid.
        case 16:
            if (audioService != null && playlist != null) {
                boolean isThisPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                boolean isPlayable = playlist.isValidIndex(position);
                if (isThisPlaylist && isPlayable) {
                    audioService.retryCount = 0;
                    audioService.setAutoPlay(false);
                    Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(pauseIntent);
                }
            }
            break;
        // Group 17 stops under the same conditions as pause.
        case 17:
            if (audioService != null && playlist != null) {
                boolean isThisPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                boolean isPlayable = playlist.isValidIndex(position);
                if (isThisPlaylist && isPlayable) {
                    audioService.retryCount = 0;
                    audioService.setAutoPlay(false);
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }
            }
            break;
        // Group 18 resets the track to its start: on the active playlist the player seeks to 0,
        // and either way the cache service's stored progress for that URI becomes 0. The list
        // redraws only if something was reset.
        case 18:
            if (audioService != null && playlist != null) {
                boolean isThisPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                boolean isPlayable = playlist.isValidIndex(position);
                boolean refresh = false;
                if (isThisPlaylist && isPlayable) {
                    audioService.retryCount = 0;
                    audioService.setAutoPlay(false);
                    audioService.seekTo(0);
                    if (audioCacheService != null) {
                        String playFromUri = this.playlist.getUri(position);
                        audioCacheService.setProgress(playFromUri, 0);
                    }
                    refresh = true;
                }
                else {
                    if (audioCacheService != null) {
                        String playFromUri = this.playlist.getUri(position);
                        audioCacheService.setProgress(playFromUri, 0);
                        refresh = true;
                    }
                }
                if (refresh) {
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
            break;
        // Group 19 deletes the cached file, directly through the cache service or by a DELETE
        // intent when it is not bound.
        case 19:
            if (playlist != null) {
                AudioItem deleteItem = playlist.getItem(position);
                if (deleteItem != null) {
                    if (audioCacheService != null) {
                        audioCacheService.deleteFile(deleteItem.uri);
                    }
                    else {
                        Intent intent = new Intent("com.dalvitix.dev10.englishaudiobiblecev.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                        intent.putExtra("com.dalvitix.dev10.englishaudiobiblecev.extra.FROM_URI", deleteItem.uri);
                        startService(intent);
                    }
                }
            }
            break;
        // Group 11 downloads a track and then plays it: a PLAY intent for the service is wrapped
        // in a PendingIntent that the cache service fires once the download completes. Live
        // streams and non-downloadable items are skipped.
        case 11:
            if (playlist != null) {
                AudioItem nextItem = playlist.getItem(position);
                if (nextItem != null && nextItem.isDownloadable() && !nextItem.type.isLiveStream()) {
                    // Each PendingIntent gets a new request code from IdGenerator, so a later
                    // request does not match and replace an earlier one that is still pending.
                    int requestCode = IdGenerator.next();
                    Playlist nextPlaylist = playlist;
                    AudioItem playItem = nextItem;
                    String selectedText = nextItem.title;
                    Intent onPlayReady = new Intent("com.dalvitix.dev10.englishaudiobiblecev.audio.action.PLAY", null, this, AudioService.class);
                    onPlayReady.putExtra("com.dalvitix.dev10.englishaudiobiblecev.extra.TRACK_INDEX", position);
                    onPlayReady.putExtra("com.dalvitix.dev10.englishaudiobiblecev.extra.PLAYER_TYPE", 0);
                    if (nextPlaylist != null) {
                        onPlayReady.putExtra("com.dalvitix.dev10.englishaudiobiblecev.extra.PLAYLIST_ID", nextPlaylist.ownerClassName);
                    }
                    // The playlist id and manager prefix go with the play request, so the service
                    // can find this playlist when the intent fires.
                    onPlayReady.putExtra("com.dalvitix.dev10.englishaudiobiblecev.extra.PLAYLIST_MANAGER_PREFIX", Audio39381_PlaylistManager.getActionPrefix());
                    boolean useLabel = selectedText != null && !selectedText.isEmpty();
                    if (useLabel) {
                        onPlayReady.putExtra("com.dalvitix.dev10.englishaudiobiblecev.extra.TITLE", selectedText);
                    }
                    // A second PendingIntent, which asks the manager to load the playlist file, is
                    // embedded in the play intent.
                    Intent onDownloadComplete = Audio39381_PlaylistManager.createLoadIntent(this, "Audio39381_playlist.json");
                    onPlayReady.putExtra("com.dalvitix.dev10.englishaudiobiblecev.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), onDownloadComplete, 0));
                    PendingIntent pendingIntent = PendingIntent.getService(this, requestCode, onPlayReady, 0);
                    if (pendingIntent != null) {
                        if (audioCacheService != null) {
                            audioCacheService.downloadFile(playItem.uri, false, true, pendingIntent);
                        } else {
                            // Without a bound cache service the same request goes out as a
                            // DOWNLOAD intent with AUTOPLAY set to true.
                            Intent intent = new Intent("com.dalvitix.dev10.englishaudiobiblecev.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.dalvitix.dev10.englishaudiobiblecev.extra.FROM_URI", playItem.uri);
                            intent.putExtra("com.dalvitix.dev10.englishaudiobiblecev.extra.AUTOPLAY", true);
                            intent.putExtra("com.dalvitix.dev10.englishaudiobiblecev.extra.AUTOPLAY_INTENT", pendingIntent);
                            startService(intent);
                        }
                        eventName();
                        getString(R.string.Audio39381_activity_title);
                        Analytics.logEvent("Audio", "Play", "Audio39381");
                    } else {
                        Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                    }
                }
            }
            break;
        // Group 12 downloads without playing, under the same downloadable and not-live rules.
        case 12:
            if (playlist != null) {
                AudioItem downloadItem = playlist.getItem(position);
                if (downloadItem != null && downloadItem.isDownloadable() && !downloadItem.type.isLiveStream()) {
                    if (audioCacheService != null) {
                        audioCacheService.downloadFile(downloadItem.uri);
                    } else {
                        Intent intent = new Intent("com.dalvitix.dev10.englishaudiobiblecev.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                        intent.putExtra("com.dalvitix.dev10.englishaudiobiblecev.extra.FROM_URI", downloadItem.uri);
                        intent.putExtra("com.dalvitix.dev10.englishaudiobiblecev.extra.AUTOPLAY", false);
                        startService(intent);
                    }
                }
            }
            break;
        // Group 13 cancels a download and needs a bound cache service; otherwise it does nothing.
        case 13:
            if (playlist != null && audioCacheService != null) {
                AudioItem cancelItem = playlist.getItem(position);
                if (cancelItem != null) {
                    audioCacheService.cancelDownload(cancelItem.uri);
                }
            }
            break;
        // Groups 1 to 3 set a sound type; each needs the system write-settings permission first
        // and otherwise detours through the settings screen, resuming in onActivityResult.
        case 1:
            if (ringtoneEnabled) {
                if (canWriteSettings()) {
                    requestStorageThenSet(1, position);
                }
                else {
                    requestWriteSettings(1, position);
                }
            }
            break;
        case 2:
            if (notificationSoundEnabled) {
                if (canWriteSettings()) {
                    requestStorageThenSet(2, position);
                }
                else {
                    requestWriteSettings(2, position);
                }
            }
            break;
        case 3:
            if (alarmSoundEnabled) {
                if (canWriteSettings()) {
                    requestStorageThenSet(3, position);
                }
                else {
                    requestWriteSettings(3, position);
                }
            }
            break;
        // Group 4 shares a single row's text, falling back to the lastTrackIndex label like the
        // share menu item.
        case 4:
            if (shareEnabled) {
                Intent shareIntent = null;
                if (playlist != null) {
                    AudioItem shareItem = playlist.getItem(position);
                    if (shareItem != null) {
                        String text = buildListeningText(shareItem);
                        if (text.length() == 0) {
                            text = getString(R.string.listening_to, PlaybackLabels.getLabel(this, lastTrackIndex));
                        }
                        shareIntent = new Intent(android.content.Intent.ACTION_SEND);
                        shareIntent.setType("text/plain");
                        shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, text);
                    }
                    else {
                        Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
                if (shareIntent != null) {
                    startActivity(shareIntent);
                }
            }
            break;
        // Group 6 stores the item and shows progress dialog 3; onPrepareDialog for that dialog
        // starts the actual fetch.
        case 6:
            if (playlist != null) {
                AudioItem infoItem = playlist.getItem(position);
                if (infoItem != null) {
                    infoItem.type.isLiveStream();
                    trackInfoItem = infoItem;
                    showDialog(3);
                }
            }
            break;
        default:
            return super.onContextItemSelected(item);
        }
        return true;
    }

    /**
     * Records the pending choice, then either sets the sound at once or asks for storage
     * permission. The type (1 to 3) is the request code, so onRequestPermissionsResult can match
     * the answer.
     */
    private void requestStorageThenSet(final int type, final int position) {
        pendingRequestType = type;
        pendingTrackPosition = position;

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // When Android says a rationale should be shown, a dialog explains the request first;
            // OK asks for the permission, while Cancel or dismissing clears the pending choice.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                String message = getString(R.string.file_save_permission_request);
                DialogInterface.OnClickListener okListener = new DialogInterface.OnClickListener() {

                    /**
                     * This method will be invoked when a button in the dialog is clicked.
                     *
                     * @param dialog The dialog that received the click.
                     * @param which The button that was clicked.
                     */
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Audio39381.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestType);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingRequestType = -1;
                                pendingTrackPosition = -1;
                                break;
                            default:
                                pendingRequestType = -1;
                                pendingTrackPosition = -1;
                                break;
                        }
                    }
                };

                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {

                    /**
                     * This method will be invoked when the dialog is canceled.
                     *
                     * @param dialog The dialog that was canceled will be passed into the method.
                     */
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        pendingRequestType = -1;
                        pendingTrackPosition = -1;
                    }
                };
                showPermissionDialog(message, okListener, cancelListener);
            }
            else {
                // No rationale needed: the permission is requested directly with the type as
                // request code.
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, type);
            }
        }
        else {
            // Permission already granted: the sound is set now and the pending choice is cleared,
            // since no callback will follow.
            switch (type) {
                case 1:
                    setAsRingtoneOrSound(position, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setAsRingtoneOrSound(position, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setAsRingtoneOrSound(position, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }
            pendingRequestType = -1;
            pendingTrackPosition = -1;
        }
    }

    /**
     * The same click listener serves OK and Cancel and tells them apart by the button id; the
     * cancel listener handles back-press and outside taps.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener okListener, DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, okListener)
                .setNegativeButton(android.R.string.cancel, okListener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * Callback for the result from requesting permissions.
     *
     * @param requestCode  The request code passed when requesting the permission.
     * @param permissions  The requested permissions.
     * @param grantResults The grant results for the corresponding permissions.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Request codes 1, 2 and 3 match the types from requestStorageThenSet; the position comes
        // from pendingTrackPosition because the callback carries only the code. Other codes go to
        // the superclass.
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtoneOrSound(pendingTrackPosition, RingtoneManager.TYPE_RINGTONE);
                }
                break;

            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtoneOrSound(pendingTrackPosition, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;

            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtoneOrSound(pendingTrackPosition, RingtoneManager.TYPE_ALARM);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        // The pending choice is cleared after any result, granted or not.
        pendingRequestType = -1;
        pendingTrackPosition = -1;
    }

    /**
     * Records the pending choice and asks the user to open the system screen that allows this app
     * to change settings; the result comes back to onActivityResult with request code 50.
     */
    private void requestWriteSettings(final int type, final int position) {
        pendingRequestType = type;
        pendingTrackPosition = position;
        String message = getString(R.string.write_settings_permission_request);
        DialogInterface.OnClickListener okListener = new DialogInterface.OnClickListener() {

            /**
             * This method will be invoked when a button in the dialog is clicked.
             *
             * @param dialog The dialog that received the click.
             * @param which The button that was clicked.
             */
            @Override
            public final void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        // The package URI opens the settings screen for this app.
                        Intent writeSettingsIntent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        writeSettingsIntent.setData(Uri.parse("package:" + getPackageName()));
                        startActivityForResult(writeSettingsIntent, 50);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                        pendingRequestType = -1;
                        pendingTrackPosition = -1;
                        break;
                    default:
                        pendingRequestType = -1;
                        pendingTrackPosition = -1;
                        break;
                }
            }
        };

        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {

            /**
             * This method will be invoked when the dialog is canceled.
             *
             * @param dialog The dialog that was canceled will be passed into the method.
             */
            @Override
            public final void onCancel(DialogInterface dialog) {
                pendingRequestType = -1;
                pendingTrackPosition = -1;
            }
        };
        showPermissionDialog(message, okListener, cancelListener);
    }

    /**
     * Before API 23 (M) the permission is granted at install time, so this returns true.
     */
    private boolean canWriteSettings() {
        boolean canWrite = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            canWrite = Settings.System.canWrite(this);
        }
        return canWrite;
    }

    /**
     * Shows the track info dialog for an item with optional stream metadata; it may be called from
     * a loader callback, so the UI work is posted to the handler.
     */
    void showTrackInfo(final AudioItem item, final StreamMetadata metadata) {
        // The fetch is finished, so the task and pending item are cleared before the dialog is
        // shown.
        trackInfoTask = null;
        trackInfoItem = null;
        if (handler != null) {
            handler.post(new Runnable() {

                @Override
                public final void run() {
                    // The "getting track info" progress dialog is removed, not just dismissed, so
                    // it is rebuilt on its next use.
                    removeDialog(3);
                    // Metadata is used only when non-null and not the same object as
                    // StreamMetadata.empty(), which is compared by reference.
                    if (metadata != null && metadata != StreamMetadata.empty()) {
                        String newLine = System.getProperty("line.separator");
                        // A metadata description is appended to the title after a blank line; for
                        // example title "T" and description "D" give "T", two line separators,
                        // then "D".
                        if (metadata.getDescription().length() > 0) {
                            trackInfoTitle = item.title + newLine + newLine + metadata.getDescription();
                        }
                        else {
                            trackInfoTitle = item.title;
                        }
                        // A non-zero status means online; the listener, peak, max and bitrate
                        // lines follow, one per line.
                        final String statusLabel = getString(metadata.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline);
                        trackInfoShoutcast = statusLabel + newLine +
                                getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners) + newLine +
                                getString(R.string.metadata_peak_listeners, metadata.peakListeners) + newLine +
                                getString(R.string.metadata_max_listeners, metadata.maxListeners) + newLine +
                                getString(R.string.metadata_bitrate, metadata.bitrate);
                    }
                    else {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    // The item's own description always fills the description section; artist,
                    // album and year stay empty in this path.
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    // The log records whether the URI differs from the last known bad track info
                    // URI.
                    if (isNewInfoUrl(item.uri)) {
                        Analytics.logDetail("Audio", "Show Track Info", "Valid 7.html");
                        return;
                    }
                    Analytics.logDetail("Audio", "Show Track Info", "Invalid 7.html");
                }
            });
        }
    }

    /**
     * False for a null URI or one equal to lastBadTrackInfoUrl.
     */
    private boolean isNewInfoUrl(final String uri) {
        return(uri != null && !uri.equals(lastBadTrackInfoUrl));
    }

    /**
     * Builds dialog 2 (track info) and dialog 3 (a progress dialog while info is fetched); other
     * ids go to the superclass.
     */
    @Override
    protected Dialog onCreateDialog(int dlg) {
        Dialog dialog;

        switch (dlg) {
        case 2:
            LayoutInflater inflater = LayoutInflater.from(this);
            // The inflated view is kept in trackInfoView so onPrepareDialog can fill it and
            // onSaveInstanceState can read its scroll offset.
            trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            dialog = builder.setTitle(R.string.track_info_dialog_title).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

                /**
                 * This method will be invoked when a button in the dialog is clicked.
                 *
                 * @param dialog The dialog that received the click.
                 * @param which The button that was clicked.
                 */
                @Override
                public final void onClick(DialogInterface dialog, int which) {
                    // OK or cancel both clear showingTrackInfo, so it is not restored after
                    // recreation.
                    showingTrackInfo = false;
                }
            }).setOnCancelListener(new DialogInterface.OnCancelListener() {

                /**
                 * This method will be invoked when the dialog is canceled.
                 *
                 * @param dialog The dialog that was canceled will be passed into the method.
                 */
                @Override
                public final void onCancel(DialogInterface dialog) {
                    showingTrackInfo = false;
                }
            }).create();
            break;
        case 3:
            ProgressDialog progressDialog = new ProgressDialog(this);
            dialog = progressDialog;
            progressDialog.setMessage(getString(R.string.getting_track_info));
            progressDialog.setIndeterminate(true);
            progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

                /**
                 * This method will be invoked when the dialog is canceled.
                 *
                 * @param pdialog The dialog that was canceled will be passed into the method.
                 */
                @Override
                public final void onCancel(DialogInterface pdialog) {
                    // Cancelling the progress dialog cancels the fetch and removes the dialog;
                    // when no task is running, cancelling does nothing here.
                    if (trackInfoTask != null) {
                        trackInfoTask.cancel(true);
                        trackInfoTask = null;
                        trackInfoItem = null;
                        removeDialog(3);
                    }
                }
            });
            break;
        default:
            dialog = super.onCreateDialog(dlg);
            break;
        }
        return dialog;
    }

    /**
     * Fills the track info dialog from the saved fields, or starts the fetch when the progress
     * dialog is about to show.
     */
    @Override
    protected void onPrepareDialog(final int dlg, final Dialog dialog) {
        super.onPrepareDialog(dlg, dialog);
        if (dlg == 2) {
            // The dialog is filled only while showingTrackInfo is true, so restored text is not
            // shown after the user closed it.
            if (showingTrackInfo) {
                if (trackInfoView != null) {
                    TextView titleTextView = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (titleTextView != null) {
                        if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                            titleTextView.setText(trackInfoTitle);
                        } else {
                            titleTextView.setText(getString(R.string.track_has_no_title));
                        }
                    }

                    // Each section (artist, album, year, status, description) has a heading, a
                    // rule line and a text view; the three are shown together when the text is
                    // non-empty and hidden otherwise.
                    View artistHeaderView = trackInfoView.findViewById(R.id.artist_heading);
                    View artistLineView = trackInfoView.findViewById(R.id.artist_line);
                    TextView artistTextView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (artistHeaderView != null) {
                            artistHeaderView.setVisibility(View.VISIBLE);
                        }
                        if (artistLineView != null) {
                            artistLineView.setVisibility(View.VISIBLE);
                        }
                        if (artistTextView != null) {
                            artistTextView.setText(trackInfoArtist);
                            artistTextView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (artistHeaderView != null) {
                            artistHeaderView.setVisibility(View.GONE);
                        }
                        if (artistLineView != null) {
                            artistLineView.setVisibility(View.GONE);
                        }
                        if (artistTextView != null) {
                            artistTextView.setVisibility(View.GONE);
                        }
                    }

                    View albumHeaderView = trackInfoView.findViewById(R.id.album_heading);
                    View albumLineView = trackInfoView.findViewById(R.id.album_line);
                    TextView albumTextView = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (albumHeaderView != null) {
                            albumHeaderView.setVisibility(View.VISIBLE);
                        }
                        if (albumLineView != null) {
                            albumLineView.setVisibility(View.VISIBLE);
                        }
                        if (albumTextView != null) {
                            albumTextView.setText(trackInfoAlbum);
                            albumTextView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (albumHeaderView != null) {
                            albumHeaderView.setVisibility(View.GONE);
                        }
                        if (albumLineView != null) {
                            albumLineView.setVisibility(View.GONE);
                        }
                        if (albumTextView != null) {
                            albumTextView.setVisibility(View.GONE);
                        }
                    }

                    View yearHeaderView = trackInfoView.findViewById(R.id.year_heading);
                    View yearLineView = trackInfoView.findViewById(R.id.year_line);
                    TextView yearTextView = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (yearHeaderView != null) {
                            yearHeaderView.setVisibility(View.VISIBLE);
                        }
                        if (yearLineView != null) {
                            yearLineView.setVisibility(View.VISIBLE);
                        }
                        if (yearTextView != null) {
                            yearTextView.setText(trackInfoYear);
                            yearTextView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (yearHeaderView != null) {
                            yearHeaderView.setVisibility(View.GONE);
                        }
                        if (yearLineView != null) {
                            yearLineView.setVisibility(View.GONE);
                        }
                        if (yearTextView != null) {
                            yearTextView.setVisibility(View.GONE);
                        }
                    }

                    View shoutcastHeaderView = trackInfoView.findViewById(R.id.shoutcast_heading);
                    View shoutcastLineView = trackInfoView.findViewById(R.id.shoutcast_line);
                    TextView shoutcastTextView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (shoutcastHeaderView != null) {
                            shoutcastHeaderView.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastLineView != null) {
                            shoutcastLineView.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastTextView != null) {
                            shoutcastTextView.setText(trackInfoShoutcast);
                            shoutcastTextView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (shoutcastHeaderView != null) {
                            shoutcastHeaderView.setVisibility(View.GONE);
                        }
                        if (shoutcastLineView != null) {
                            shoutcastLineView.setVisibility(View.GONE);
                        }
                        if (shoutcastTextView != null) {
                            shoutcastTextView.setVisibility(View.GONE);
                        }
                    }

                    View descriptionHeaderView = trackInfoView.findViewById(R.id.description_heading);
                    View descriptionLineView = trackInfoView.findViewById(R.id.description_line);
                    TextView descriptionTextView = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (descriptionHeaderView != null) {
                            descriptionHeaderView.setVisibility(View.VISIBLE);
                        }
                        if (descriptionLineView != null) {
                            descriptionLineView.setVisibility(View.VISIBLE);
                        }
                        if (descriptionTextView != null) {
                            descriptionTextView.setText(trackInfoDescription);
                            descriptionTextView.setVisibility(View.VISIBLE);
                            // The scroll offset is applied in a posted runnable, after the new
                            // text has been laid out; an immediate scrollTo would run before the
                            // content height is known.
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
                        if (descriptionHeaderView != null) {
                            descriptionHeaderView.setVisibility(View.GONE);
                        }
                        if (descriptionLineView != null) {
                            descriptionLineView.setVisibility(View.GONE);
                        }
                        if (descriptionTextView != null) {
                            descriptionTextView.setVisibility(View.GONE);
                        }
                    }
                }
            }
        }
        else if (dlg == 3) {
            // The item is copied to a local because the callbacks and fallbacks below clear the
            // field.
            final AudioItem getTrackInfoItem = trackInfoItem;
            if (getTrackInfoItem != null) {
                // Live streams are queried through MediaLoader unless their URI is the known bad
                // one, in which case the dialog opens at once with empty metadata.
                if (getTrackInfoItem.type.isLiveStream()) {
                    if (isNewInfoUrl(getTrackInfoItem.uri)) {
                        trackInfoItem = getTrackInfoItem;
                        MediaLoader.LoadCallback callback = new TrackLoadCallback(this, getTrackInfoItem);
                        MediaLoader loader = new MediaLoader(callback);
                        trackInfoTask = loader;
                        loader.execute(new String[]{getTrackInfoItem.uri});
                    } else {
                        showTrackInfo(getTrackInfoItem, StreamMetadata.empty());
                    }
                } else {
                    // Other tracks read their tags through an asset task for bundled files or a
                    // remote task for URIs; both report to TrackMetadataCallback.
                    trackInfoItem = getTrackInfoItem;
                    MetadataCallback callback = new TrackMetadataCallback(this, getTrackInfoItem);
                    boolean isAssetTask = getTrackInfoItem.isAsset();
                    if (isAssetTask) {
                        AssetTrackInfoTask task = new AssetTrackInfoTask(callback);
                        trackInfoTask = task;
                        try {
                            // Asset paths are prefixed with the playlist folder when it is set;
                            // for example folder "audio" and URI "a.mp3" open "audio/a.mp3".
                            String path = getTrackInfoItem.uri;
                            String folder = playlist != null ? playlist.folder : null;
                            if (folder != null && !"".equals(folder)) {
                                path = folder + "/" + path;
                            }
                            AssetFileDescriptor assetFileDescriptor = getAssets().openFd(path);
                            task.execute(new AssetFileDescriptor[]{assetFileDescriptor});
                        }
                        catch (IOException e) {
                            // If the asset cannot be opened, the task state is cleared and
                            // TrackInfoFallbackRunnable is posted for the same item.
                            e.printStackTrace();
                            trackInfoTask = null;
                            trackInfoItem = null;
                            if (handler != null) {
                                handler.post(new TrackInfoFallbackRunnable(this, getTrackInfoItem));
                            }
                        }
                    } else {
                        RemoteMetadataTask remoteMetadataTask = new RemoteMetadataTask(callback);
                        trackInfoTask = remoteMetadataTask;
                        remoteMetadataTask.execute(new String[]{getTrackInfoItem.uri});
                    }
                }
            }
            else {
                // With no item to query, for example after recreation lost it,
                // UnableToGetTrackInfoRunnable is posted and the case is logged.
                if (handler != null) {
                    handler.post(new UnableToGetTrackInfoRunnable(this));
                }
                Analytics.logDetail("Audio", "Show Track Info", "Error (AudioItem null)");
            }
        }
    }

    /**
     * Request code 50 returns from the write-settings screen; the permission is checked again
     * instead of relying on the result code.
     */
    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        if (requestCode == 50) {
            if (canWriteSettings()) {
                // When allowed, the stored sound choice resumes with the storage permission step;
                // if either value was cleared, nothing happens.
                if (pendingRequestType != -1 && pendingTrackPosition != -1) {
                    requestStorageThenSet(pendingRequestType, pendingTrackPosition);
                }
            }
            else {
                pendingRequestType = -1;
                pendingTrackPosition = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * True unless a TelephonyManager exists and reports PHONE_TYPE_NONE; a missing manager counts
     * as having a phone.
     */
    private boolean hasPhoneService() {
        boolean hasPhone = true;
        TelephonyManager telephonyManager = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
        if (telephonyManager != null) {
            if (telephonyManager.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) {
                hasPhone = false;
            }
        }
        return(hasPhone);
    }

    /**
     * Checks storage, playlist, item, stream type and phone support in that order, showing a toast
     * for the first failure; otherwise it starts SetRingtoneService with the item, folder and
     * type.
     */
    private void setAsRingtoneOrSound(final int position, final int ringtoneType) {
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if (playlist != null) {
                AudioItem item = playlist.isValidIndex(position) ?
                        playlist.getItem(position) : null;
                if (item != null) {
                    // Live streams cannot be set as sounds; the message names the chosen sound
                    // type.
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                    }
                    else {
                        boolean canSetRingtone = true;
                        // A ringtone needs phone support; notification and alarm sounds do not.
                        if (ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                            if (!hasPhoneService()) {
                                canSetRingtone = false;
                                Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                            }
                        }
                        if (canSetRingtone) {
                            Intent intent = new Intent(this, SetRingtoneService.class);
                            intent.putExtra("com.dalvitix.dev10.englishaudiobiblecev.SetRingtoneService.AUDIO_ITEM", item);
                            intent.putExtra("com.dalvitix.dev10.englishaudiobiblecev.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            intent.putExtra("com.dalvitix.dev10.englishaudiobiblecev.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                            startService(intent);
                        }
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            }
            else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Maps a RingtoneManager type to its display name; any other type throws
     * IllegalArgumentException.
     */
    private String getRingtoneTypeName(int ringtoneType) {
        String typeName = null;
        switch (ringtoneType) {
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
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return(typeName);
    }

    /**
     * Builds the share sentence: the title, then the non-empty artist, album and year in
     * parentheses separated by commas, then the URI if it may be shared. For example title "T",
     * artist "A", no album, year "Y" gives "T (A, Y)".
     */
    private String buildListeningText(final AudioItem item) {
        String text = "";
        if (item != null) {
            final String title = item.title;
            if (title != null && title.length() > 0) {
                final String artist = item.artist;
                final String album = item.album;
                final String year = item.year;
                boolean hasArtist = (artist != null && artist.length() > 0);
                boolean hasAlbum = (album != null && album.length() > 0);
                boolean hasYear = (year != null && year.length() > 0);
                text = title;
                if (hasArtist || hasAlbum || hasYear) {
                    text += " (";
                    if (hasArtist) {
                        text += artist;
                        if (hasAlbum) {
                            text += ", " + album;
                        }
                        if (hasYear) {
                            text += ", " + year;
                        }
                    } else if (hasAlbum) {
                        text += album;
                        if (hasYear) {
                            text += ", " + year;
                        }
                    } else if (hasYear) {
                        text += year;
                    }
                    text += ")";
                }
                if (item.hasShareableUri()) {
                    if (text.length() > 0) {
                        text += " ";
                    }
                    text += item.uri;
                }
            } else {
                // Without a title, the URI alone is used when it is non-empty.
                String uri = item.uri;
                if (uri != null && uri.length() > 0) {
                    text = item.uri;
                }
            }
        }
        // The result is always passed through the listening_to format string, even for an empty
        // item text.
        return getString(R.string.listening_to, text);
    }

    /**
     * Handles clicks on the media control buttons
     */
    @Override
    public void onClick(final View src) {
        // Each branch matches a control button id; a null view or unknown id does nothing.
        if (src != null) {
            final int srcId = src.getId();
            if (srcId == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.retryCount = 0;
                    Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    // Play resumes the playlist's current index, or index 0 when there is no
                    // playlist.
                    playIntent.putExtra("com.dalvitix.dev10.englishaudiobiblecev.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                    playIntent.putExtra("com.dalvitix.dev10.englishaudiobiblecev.extra.PLAYER_TYPE", 0);
                    startService(playIntent);

                    eventName();
                    getString(R.string.Audio39381_activity_title);
                    Analytics.logEvent("Audio", "Play", "Audio39381");
                }
            }

            else if (srcId == R.id.pause) {
                if (audioService != null) {
                    Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(pauseIntent);
                }
            }

            else if (srcId == R.id.stop) {
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }
            }

            else if (srcId == R.id.prev) {
                // When the service is on this playlist, prev goes to the service; otherwise only
                // the local index moves and the list redraws, so nothing starts playing.
                if (isPlayingPlaylist()) {
                    Intent playIntent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(playIntent);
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

            else if (srcId == R.id.next) {
                // Next follows the same rule as prev, with the local move counted as a manual
                // advance.
                if (isPlayingPlaylist()) {
                    Intent playIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(playIntent);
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

            else if (srcId == R.id.indicator_shuffle) {
                // The shuffle button toggles between SEQUENTIAL and SHUFFLE and reports the new
                // state in a toast.
                Playlist.ShuffleMode pm = getPlaylistMode();
                if (pm == Playlist.ShuffleMode.SEQUENTIAL) {
                    setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                }
                else {
                    setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            }

            else if (srcId == R.id.indicator_repeat) {
                // The repeat button cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF.
                Playlist.RepeatMode pm = getRepeatMode();
                switch (pm) {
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
     * Expands the refresh item's action view, or, before the menu exists, sets
     * startProgressWhenReady so onCreateOptionsMenu starts it later.
     */
    private void startRefreshAnimation() {
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            startProgressWhenReady = false;
        }
        else {
            startProgressWhenReady = true;
        }
    }

    /**
     * The deferred flag is cleared in both cases, so a stopped refresh does not restart when the
     * menu is rebuilt.
     */
    private void stopRefreshAnimation() {
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        startProgressWhenReady = false;
    }

    /**
     * Syncs the seek bar, times, title and play/pause buttons with the service; when the service
     * is not on this playlist, everything is reset to the idle state.
     */
    private void updateMediaControls() {
        // The seek bar is looked up on every call because onStop clears the field.
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isPlayingPlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    // The bar's maximum is the track duration, so progress values are positions in
                    // the same unit as getCurrentPosition.
                    seekBar.setMax(audioService.getDuration());
                    // The title is rewritten only when the title view was reset, nothing is shown
                    // yet, or it shows the no_track placeholder, so a newer broadcast text is not
                    // overwritten.
                    if (trackTitleText == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                        setStatusText(audioService.getNowPlayingText());
                    }
                    int position = audioService.getCurrentPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.format(position));
                    }
                    else {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                    int duration = audioService.getDuration();
                    if (duration != -1) {
                        setTotalTime(TimeFormatter.format(duration));
                    }
                    else {
                        setTotalTime("0:00");
                    }
                    // The once-a-second progress loop starts only while playing.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                }
                else {
                    seekBar.setProgress(0);
                }
                // A new listener is set on every call; only drags by the user seek, and only while
                // the service is still on this playlist.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
                        if (fromUser && audioService != null) {
                            if (isPlayingPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTime(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public final void onStartTrackingTouch(SeekBar bar) {
                    }

                    @Override
                    public final void onStopTrackingTouch(SeekBar bar) {
                    }
                });
                updatePlayPauseButtons(audioService.isPlaying());
                return;
            }
            // Idle state: the bar is disabled, both times read "0:00", the title shows no_track,
            // blinking stops and the list redraws.
            seekBar.setEnabled(false);
            seekBar.setProgress(0);
            updatePlayPauseButtons(false);
            setCurrentTime("0:00");
            setTotalTime("0:00");
            setStatusText(getString(R.string.no_track));
            stopBlinking();
            RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Asks the playlist manager to load the JSON file if it is newer than the given age in
     * milliseconds; the answer comes as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, and the latter
     * triggers an expand.
     */
    private void loadPlaylistFile(long maxAgeMilliSecs) {
        Intent intent = new Intent("com.dalvitix.dev10.englishaudiobiblecev.Audio39381.PlaylistManager.action.LOAD", null, this, Audio39381_PlaylistManager.class);
        intent.putExtra("com.dalvitix.dev10.englishaudiobiblecev.PlaylistManager.extra.FILENAME", "Audio39381_playlist.json");
        intent.putExtra("com.dalvitix.dev10.englishaudiobiblecev.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMilliSecs);
        startService(intent);
    }

    private void savePlaylistFile() {
        Intent intent = new Intent("com.dalvitix.dev10.englishaudiobiblecev.Audio39381.PlaylistManager.action.SAVE", null, this, Audio39381_PlaylistManager.class);
        String filename = "Audio39381_playlist.json";
        intent.putExtra("com.dalvitix.dev10.englishaudiobiblecev.PlaylistManager.extra.FILENAME", filename);
        // The manager reads the playlist from its static slot, so it is set before the service is
        // started.
        Audio39381_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * The pause button shows only while playing this playlist, and play shows otherwise, so one of
     * the two is visible at a time.
     */
    private void updatePlayPauseButtons(boolean playing) {
        boolean showPause = playing && isPlayingPlaylist();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (showPause) {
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
            if (showPause) {
                pauseButton.setVisibility(View.VISIBLE);
                return;
            }
            pauseButton.setVisibility(View.GONE);
        }
    }

    /**
     * SHUFFLE keeps the current drawable and uses the primary color; SEQUENTIAL and any other mode
     * reset to the shuffle icon in the secondary color.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
        ImageButton button = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (button != null) {
            switch (mode) {
                case SEQUENTIAL:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    return;
                case SHUFFLE:
                    button.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    return;
                default:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * ONE_TRACK shows the repeat-one icon and ALL_TRACKS the plain icon, both in the primary
     * color; OFF and any other mode show the plain icon in the secondary color.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode mode) {
        ImageView view = (ImageView) findViewById(R.id.indicator_repeat);
        if (view != null) {
            switch (mode) {
                case OFF:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    return;
                case ONE_TRACK:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    view.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    return;
                case ALL_TRACKS:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(ThemeUtils.getAttributeColor(this, R.attr.colorPrimary));
                    view.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    return;
                default:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * One Toast object is reused and its text replaced, so quick taps update the message on screen
     * instead of queueing toasts.
     */
    private void showToast(String text) {
        if (text != null && text.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(text);
                toast.show();
            }
        }
    }

    /**
     * Looks the view up lazily and caches it; if the layout lacks it, the text is dropped.
     */
    private void setTotalTime(String text) {
        if (totalTimeText == null) {
            totalTimeText = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeText != null) {
            totalTimeText.setText(text);
        }
    }

    private void setCurrentTime(String text) {
        if (currentTimeText == null) {
            currentTimeText = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeText != null) {
            currentTimeText.setText(text);
        }
    }

    /**
     * statusText is updated even when no title view exists, so the saved state and later
     * comparisons still see the latest text.
     */
    private void setStatusText(String text) {
        statusText = text;
        if (trackTitleText == null) {
            trackTitleText = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleText != null) {
            trackTitleText.setText(text);
        }
    }

    /**
     * The time text is made visible when blinking stops so it cannot stay hidden; nothing happens
     * if the view was never looked up.
     */
    private void stopBlinking() {
        if (blinker != null && currentTimeText != null) {
            blinker.stop();
            currentTimeText.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Starts the blink timer that toggles the current time display while paused.
     */
    private void startBlinking() {
        if (blinker != null) {
            blinker.start();
        }
    }

    /**
     * True only with a bound cache service, a non-empty path, and an existing file at the path the
     * service maps it to.
     */
    private boolean isCachedFileAvailable(String path) {
        return audioCacheService != null && path != null && path.length() > 0 && new File(audioCacheService.getFilePath(path)).exists();
    }

    /**
     * Resets progress and the current time display; the total time is left as it is.
     */
    private void resetSeekBar() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTime("0:00");
    }

    // Hands the given playlist to the service, keeping the service's current track selected
    private void syncServicePlaylist(Playlist newPlaylist) {
        // Does nothing without a service or new playlist; callers assign the new list to playlist
        // first, so the two references are normally the same object.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.checkState();
                // If the service's list matches ours it is kept as is; if it is a different
                // playlist the method returns without handing anything over.
                if (!servicePlaylist.matches(playlist)) {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    // The service's current index is trusted only when its item is the one
                    // actually loaded; otherwise the loaded item is looked up in the new list,
                    // first as an item, then by URI.
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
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
                    // An index that cannot be found (-1) leaves the new list's own current index
                    // in place.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The new list takes the service's playback state so the adapter can draw the
                // playing row.
                newPlaylist.playerState = audioService.getState();
            }
            // Retries reset because the service now works on a different list object.
            audioService.setPlaylist(newPlaylist);
            audioService.retryCount = 0;
        }
    }

    private void updateModeIndicators() {
        updateShuffleIndicator(getPlaylistMode());
        updateRepeatIndicator(getRepeatMode());
    }

    /**
     * These static switches return fixed values; calls whose results are discarded have no effect.
     */
    private static boolean isRefreshEnabled() {
        return true;
    }

    private static boolean isSeekLoggingEnabled() {
        return false;
    }

    private static boolean isTitleUpdateEnabled() {
        return true;
    }

    private static boolean isAutoPlayEnabled() {
        return false;
    }

    @Override
    protected final String getActivityType() {
        return "Audio";
    }

    /**
     * Empty override: the superclass version is not called.
     */
    @Override
    protected void onUserLeaveHint() {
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

    /**
     * Applies the playlist manager's results: a loaded or expanded list replaces the current one
     * and is synced to the service, a missing file leads to an expand request, and an expand error
     * stops the refresh animation.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // updateService decides whether the service gets the new list directly after
            // syncServicePlaylist.
            boolean updateService = true;
            if ("com.dalvitix.dev10.englishaudiobiblecev.Audio39381.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // This is checked before playlist is replaced, so it compares against the old
                // list: a missing service, or a service playing a different list, blocks the
                // direct hand-over.
                if (audioService == null
                        || audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist)) {
                    updateService = false;
                }
                // The stored modes are read before the swap and applied to the loaded list, since
                // the file's modes may be out of date.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();
                Playlist loadedPlaylist = Audio39381_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshAdapter();
                    updateModeIndicators();
                    // The loaded list is written back to the file straight away.
                    savePlaylistFile();
                    // updateService true implies audioService is non-null, so this dereference is
                    // covered.
                    if (updateService) {
                        audioService.setPlaylist(playlist);
                        audioService.retryCount = 0;
                    }
                    isRefreshEnabled();
                    updateMediaControls();
                    isSeekLoggingEnabled();
                    // After a load, a service paused on this playlist resumes the blinking
                    // display.
                    if (audioService != null && isPlayingPlaylist()
                            && audioService.getState() == AudioService.PlaybackState.Paused) {
                        startBlinking();
                    }
                    isAutoPlayEnabled();
                }
                return;
            }
            // No usable file was found, so the list is rebuilt through an expand.
            if ("com.dalvitix.dev10.englishaudiobiblecev.Audio39381.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();
                return;
            }
            // Same as the loaded case except that the file is not saved here and the refresh
            // animation ends, even when no playlist arrived.
            if ("com.dalvitix.dev10.englishaudiobiblecev.Audio39381.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                if (audioService == null
                        || audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist)) {
                    updateService = false;
                }
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();
                Playlist expandedPlaylist = Audio39381_PlaylistManager.getCurrentPlaylist();
                if (expandedPlaylist != null) {
                    playlist = expandedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshAdapter();
                    updateModeIndicators();
                    if (updateService) {
                        audioService.setPlaylist(playlist);
                        audioService.retryCount = 0;
                    }
                    isAutoPlayEnabled();
                }
                stopRefreshAnimation();
                return;
            }
            // Only ERROR carries a STATUS extra read here; PlaylistStatus.valueOf throws for a
            // name that is not a constant. Only ERROR_EXPANDING stops the animation.
            if (!"com.dalvitix.dev10.englishaudiobiblecev.Audio39381.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.dalvitix.dev10.englishaudiobiblecev.Audio39381.PlaylistManager.broadcast.ERROR".equals(action)) {
                String status = intent.getStringExtra("com.dalvitix.dev10.englishaudiobiblecev.PlaylistManager.extra.STATUS");
                if (status != null) {
                    switch (PlaylistStatus.valueOf(status)) {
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

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            isAutoPlayEnabled();
        }
    }

    /**
     * Receives playback broadcasts; all of them are ignored while the service is missing or on
     * another playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isPlayingPlaylist()) {
                return;
            }
            if ("com.dalvitix.dev10.englishaudiobiblecev.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("com.dalvitix.dev10.englishaudiobiblecev.extra.STATE");
                intent.getIntExtra("com.dalvitix.dev10.englishaudiobiblecev.extra.PLAYER_TYPE", 0);
                // The STATE extra must name an AudioService.PlaybackState constant; Enum.valueOf
                // throws on null or an unknown name.
                switch (AudioService.PlaybackState.valueOf(state)) {
                    case Preparing:
                        if (audioService != null) {
                            setStatusText(audioService.getNowPlayingText());
                        }
                        // Preparing already shows pause, stops blinking and zeroes progress before
                        // the track actually plays.
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;
                    case Stopped:
                        resetSeekBar();
                        updatePlayPauseButtons(false);
                        stopBlinking();
                        // On stop the title is blanked unless it already shows the no_track
                        // placeholder.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setStatusText("");
                        }
                        break;
                    // Playing refreshes all controls, which also restarts the once-a-second
                    // progress loop.
                    case Playing:
                        isRefreshEnabled();
                        updateMediaControls();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;
                    // Paused shows play and starts the blinking time display.
                    case Paused:
                        updatePlayPauseButtons(false);
                        startBlinking();
                        break;
                    default:
                        break;
                }
                // Every state change redraws the list so row state icons follow the service.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }
            // POSITION_CHANGED moves the bar and time text, with 0 as the default position.
            if ("com.dalvitix.dev10.englishaudiobiblecev.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int position = intent.getIntExtra("com.dalvitix.dev10.englishaudiobiblecev.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormatter.format(position));
                    return;
                }
                isSeekLoggingEnabled();
                return;
            }
            // An empty or missing text shows the no_track placeholder; while stopped with other
            // text already shown, the new text is blanked instead.
            if ("com.dalvitix.dev10.englishaudiobiblecev.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                isTitleUpdateEnabled();
                String text = intent.getStringExtra("com.dalvitix.dev10.englishaudiobiblecev.extra.NOW_PLAYING_TEXT");
                if (text != null && text.length() != 0) {
                    if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped
                            && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        text = "";
                    }
                }
                else {
                    text = getString(R.string.no_track);
                }
                setStatusText(text);
                return;
            }
            // Only ERROR shows its message as the status; TRACK_CHANGED and other actions do
            // nothing here.
            if (!"com.dalvitix.dev10.englishaudiobiblecev.broadcast.TRACK_CHANGED".equals(action)
                    && "com.dalvitix.dev10.englishaudiobiblecev.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra("com.dalvitix.dev10.englishaudiobiblecev.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setStatusText(errorMessage);
                }
            }
        }
    }

    // Brings the cache states of the playlist's items in line with the cached files and the player
    final class PlaylistCacheTask extends AsyncTask {

        /**
         * Must be set before execute; doInBackground reads the activity's playlist and services
         * from the worker thread.
         */
        Audio39381 activity;

        @Override
        protected final void onPostExecute(final Object arg) {
            // The result is the Boolean from doInBackground; the list redraws only if something
            // changed and the task was not cancelled.
            Boolean hasChange = (Boolean)arg;
            if (!isCancelled() && hasChange && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        /**
         * Walks every playlist item and fixes its cache entry: stale cached flags, downloaded
         * files, queued downloads and playing states. It returns whether any entry changed.
         */
        @Override
        protected final Object doInBackground(final Object[] args) {
            Playlist currentPlaylist = activity.playlist;
            boolean hasChange = false;
            // Nothing is reconciled without both a playlist and a bound cache service.
            if (currentPlaylist != null && activity.audioCacheService != null) {
                boolean cacheEnabled = CacheSettings.isCacheEnabled();
                boolean queueEnabled = CacheSettings.isAutoDownloadEnabled();
                if (activity.audioService != null) {
                    boolean isThisPlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    // When the service is on another playlist, AudioItem.empty() stands in as the
                    // current item, so no row counts as current.
                    AudioItem currentItem = isThisPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    final int count = activity.playlist.size();
                    hasChange = false;
                    // Cancellation is checked on every item so onStop can end a long pass early.
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            boolean isCurrentTrack = item.isSameAs(currentItem);
                            if (activity.audioCacheService.isKnown(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);
                                // A cached flag is cleared when caching is off or the file is
                                // gone; a DOWNLOADED entry without the flag is either flagged,
                                // when its file exists, or reset to NONE.
                                if (cacheItem.cached) {
                                    if (!(cacheEnabled && activity.isCachedFileAvailable(cacheItem.fileName))) {
                                        activity.audioCacheService.setFlag(uri, false);
                                        hasChange = true;
                                    }
                                }
                                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (cacheEnabled && activity.isCachedFileAvailable(cacheItem.fileName)) {
                                        activity.audioCacheService.setFlag(uri, true);
                                    }
                                    else {
                                        activity.audioCacheService.setState(uri, CacheItem.CacheState.NONE);
                                    }
                                    hasChange = true;
                                }
                                CacheItem.CacheState cacheState = cacheItem.state;
                                // With auto-download on, QUEUED downloadable non-live items are
                                // started; PLAYING or STREAMING entries that are not the current
                                // track of this playlist become STOPPED.
                                if (queueEnabled && cacheState == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        activity.audioCacheService.downloadFile(item.uri);
                                    }
                                }
                                else if ((cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING) &&
                                        (!isThisPlaylist || !isCurrentTrack)) {
                                    activity.audioCacheService.setState(uri, CacheItem.CacheState.STOPPED);
                                    hasChange = true;
                                }
                            }
                            // The current track's entry follows the service: STREAMING or PLAYING
                            // while playing, PAUSED when paused; in any other state it is skipped.
                            if (isThisPlaylist && isCurrentTrack) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.audioCacheService.setState(uri, CacheItem.CacheState.STREAMING);
                                    } else {
                                        activity.audioCacheService.setState(uri, CacheItem.CacheState.PLAYING);
                                    }
                                }
                                else {
                                    if (!activity.audioService.isPaused()) {
                                        continue;
                                    }
                                    activity.audioCacheService.setState(uri, CacheItem.CacheState.PAUSED);
                                }
                                hasChange = true;
                            }
                        }
                    }
                }
                else {
                    // Without a playback service only the cached flags and DOWNLOADED entries are
                    // reconciled, with the same rules as above.
                    final int count = activity.playlist.size();
                    hasChange = false;
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            if (activity.audioCacheService.isKnown(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);
                                // A continue skips entries that are already consistent, so only
                                // real fixes set hasChange.
                                if (cacheItem.cached) {
                                    if (cacheEnabled && activity.isCachedFileAvailable(cacheItem.fileName)) {
                                        continue;
                                    }
                                    activity.audioCacheService.setFlag(uri, false);
                                }
                                else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (cacheEnabled && activity.isCachedFileAvailable(cacheItem.fileName)) {
                                        activity.audioCacheService.setFlag(uri, true);
                                    }
                                    else {
                                        activity.audioCacheService.setState(uri, CacheItem.CacheState.NONE);
                                    }
                                }
                                hasChange = true;
                            }
                        }
                    }
                }
            }
            else if (activity.playlist != null) {
                AudioCacheService service = activity.audioCacheService;
            }
            // The Boolean is unboxed in onPostExecute.
            return new Boolean(hasChange);
        }

        /**
         * Empty override: cancellation needs no cleanup, and onPostExecute is not called after a
         * cancel.
         */
        @Override
        protected final void onCancelled() {
        }
    }
}

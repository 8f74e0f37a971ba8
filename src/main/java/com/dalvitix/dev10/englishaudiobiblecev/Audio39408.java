/*
 * Runs an audio-player screen that builds or loads a Playlist, shows it in a RecyclerView through
 * PlaylistAdapter, and sends play, pause, stop, next and previous commands to a bound AudioService
 * through startService intents. onStart binds the player service and registers three local
 * broadcast receivers, and onStop saves the playlist, unbinds and unregisters them, so
 * service-driven UI updates arrive only between those two calls. The activity and the service can
 * end up holding the same Playlist object, and the playback UI shows live progress only while
 * isServicePlaylist holds. Per-track context actions open track-info dialogs, set ringtones after
 * permission checks, or ask the cache service to download, delete or play a file.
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
import android.support.v4.view.MenuItemCompat;

/**
 * Handles the transport buttons itself and receives PlaylistAdapter's row-click and context-menu
 * callbacks, so the adapter needs this activity passed in as both listeners.
 */
public class Audio39408 extends AndromoActivity implements View.OnClickListener,
        PlaylistAdapter.ContextMenuCreator,
        PlaylistAdapter.ItemClickListener
{
    private static boolean initialFlag = true;
    /**
     * Static, so every instance of this screen shares one helper; isHelperEnabled queries it with
     * the key "none".
     */
    private static AndromoActivity.ActivityHelper activityHelper = new AndromoActivity.ActivityHelper();

    /**
     * Obtained in onCreate, before onStart needs it to register the receivers.
     */
    private LocalBroadcastManager broadcastManager;
    /**
     * Each receiver field is non-null only while registered: onStart creates and registers a
     * receiver only when its field is null, and onStop unregisters it and sets the field back to
     * null, so a repeated onStart never registers twice.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;

    /**
     * Content view of the track-info results dialog, inflated in onCreateDialog;
     * onSaveInstanceState reads the scroll offset of its scroll view.
     */
    private View trackInfoView;
    /**
     * Vertical scroll offset of the track-info description, saved in the bundle and reapplied in
     * onPrepareDialog after the description is laid out.
     */
    int trackInfoScrollY;
    /**
     * The trackInfo strings are the text of the results dialog, filled by showTrackInfo or
     * TrackMetadataCallback and saved in the bundle so the dialog can be rebuilt after recreation;
     * a null or empty value hides its section.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;

    /**
     * Track whose info is being fetched; set from the context menu, cleared when the result
     * arrives or the progress dialog is cancelled, and saved as "GettingTrackInfo" so a fetch in
     * progress survives recreation.
     */
    AudioItem selectedItem;
    /**
     * Nothing in this class assigns it, so the share fallbacks pass -1 to PlaybackLabels.getLabel.
     */
    int selectedIndex = -1;
    /**
     * permissionType and permissionTrackIndex carry a pending ringtone, notification or alarm
     * request across the rationale dialog, the system permission prompt and the write-settings
     * screen; -1 in either means nothing is pending, and every outcome resets both.
     */
    private int permissionType = -1;
    private int permissionTrackIndex = -1;
    /**
     * Running metadata task for the track-info dialog; cancelled when the progress dialog is
     * cancelled and in onDestroy.
     */
    TrackInfoTask trackInfoTask;
    /**
     * isNewSource compares a track uri against this value, and a live stream whose uri equals it
     * skips the network fetch; it is written to and read from the bundle under "LastBad7Html".
     */
    volatile String lastInvalidSource;
    /**
     * Whether the track resources need the playlist manager to expand them; decides whether
     * onRestart reloads and onStop saves.
     */
    private boolean playlistExpandable;
    /**
     * Asks for track 0 to be played once both the service and the playlist are ready; consumed by
     * onServiceConnected or refreshList.
     */
    private boolean autoPlayPending;
    /**
     * Set when the activity is retained across a configuration change and cleared again in
     * onPause.
     */
    private boolean configChanging;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Non-null only after onCreateOptionsMenu kept the refresh item, which happens only when
     * needRefresh is true.
     */
    private MenuItem refreshMenuItem;
    /**
     * Records a refresh animation that was requested before the menu existed, so
     * onCreateOptionsMenu can start it once the item is available.
     */
    private boolean refreshPending;
    /**
     * Decides whether the refresh menu item is kept; set when the playlist is expandable.
     */
    private boolean needRefresh;
    /**
     * True while the results dialog is visible; cleared by its OK button and by cancel, and saved
     * so the dialog is reopened after recreation.
     */
    boolean showingTrackInfo;

    /**
     * Refreshed from PodcastPreferences on every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * The playlist this screen shows; after onServiceConnected or a load it may be the very object
     * the service plays.
     */
    private Playlist playlist;
    /**
     * One Toast is reused so a new message replaces the one on screen instead of queueing behind
     * it.
     */
    private Toast toast = null;
    /**
     * Background color of the music controls, kept from the last non-default theme color.
     */
    private int backgroundColor;
    /**
     * tintActive and tintInactive start at a fixed default and are replaced by applyColors during
     * onCreate and on each theme change.
     */
    private int tintActive = -536870913;
    private int tintInactive = -536870913;

    private TrackInfoTask cacheConnection;
    private AudioService audioService;
    /**
     * serviceStarting stops onStart from issuing a second bindService while one is outstanding;
     * onStop clears it together with serviceBound after unbinding.
     */
    private boolean serviceBound = false;
    private boolean serviceStarting = false;
    /**
     * With the values here the ringtone, notification and alarm entries are left out of the track
     * context menu while the share entry is added.
     */
    private boolean ringtoneEnabled = false;
    private boolean notificationEnabled = false;
    private boolean alarmEnabled = false;
    private boolean shareEnabled = true;
    private boolean shareMenuEnabled = true;
    /**
     * Cancelled and dropped in onStop.
     */
    private CacheSyncTask cacheSyncTask;
    /**
     * Set by cacheServiceConnection; several context actions call the cache service directly when
     * it is set and fall back to an intent to AudioCacheService when it is null.
     */
    private AudioCacheService cacheService;
    private boolean cacheBound;

    /**
     * The control views are looked up lazily; onStop sets seekBar and trackTitleView to null so
     * the next use looks them up again.
     */
    private SeekBar seekBar;
    private TextView totalTimeView;
    private TextView currentTimeView;
    private TextView trackTitleView;
    /**
     * Last text given to setTrackTitle; saved in the bundle, and compared with the no_track string
     * to tell a real title from the placeholder.
     */
    private String statusText;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Flipped on every blink tick to alternate the elapsed-time label between visible and
     * invisible.
     */
    private boolean blinkState = false;
    /**
     * Created while the activity is constructed on the main thread, so posts run on that thread;
     * used to deliver track-info results to the UI.
     */
    private final Handler handler = new Handler();

    /**
     * Display rotation captured in onCreate.
     */
    private int rotation = -1;
    /**
     * Track index from the launching intent's "AutoPlayTrack" extra, -1 when none; it is consumed
     * once and reset so the track is not replayed.
     */
    private int autoPlayTrack = -1;

    /**
     * Receives the player service once bindService completes and reconciles this screen's playlist
     * with the one the service holds.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override public final void onServiceConnected(ComponentName componentName, IBinder service) {
            // The binder is expected to be a ServiceBinder holding a reference to the service; the
            // cast fails with ClassCastException on any other binder.
            ServiceBinder binder = (ServiceBinder) service;
            audioService = (AudioService) binder.service.get();
            serviceBound = true;
            // Updates seek bar, times and buttons first so the screen reflects the service before
            // the playlist is handed over.
            refreshPlaybackUi();
            // A service already paused on this playlist gets the blinking time label that the
            // Paused broadcast would have started.
            if (audioService != null && isServicePlaylist()) {
                AudioService.PlaybackState state = audioService.getState();
                if (state == AudioService.PlaybackState.Paused) {
                    if (blinkRunnable != null) {
                        blinkRunnable.start();
                    }
                }
            }
            // Either seeds an empty service with this playlist or adopts the service's playlist
            // when both describe the same list; a service on a different playlist is left alone.
            if (playlist != null && audioService != null) {
                Playlist serviceList = audioService.getPlaylist();
                // With no playlist in the service, ours is handed over with retries reset and
                // auto-play off, so binding alone does not start playback.
                if (serviceList == null || serviceList.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.retryCount = 0;
                    audioService.setAutoPlay(false);
                } else {
                    // When both describe the same list, the service's object replaces ours so the
                    // current index and player state are shared, and the adapter is switched to
                    // show that object.
                    if (playlist.isSamePlaylist(serviceList)) {
                        playlist = serviceList;
                        audioService.retryCount = 0;
                        audioService.setAutoPlay(false);
                        Playlist displayPlaylist = serviceList;
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(displayPlaylist);
                        }
                    }
                }
                // An explicit AutoPlayTrack wins over the pending play-from-start; for example a
                // launch with AutoPlayTrack 3 calls playTrack(3), then both requests are cleared
                // so a later reconnect does not replay.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    playTrack(0);
                    autoPlayPending = false;
                }
            }
            // The icons are redrawn from the stored modes, since the service may have changed the
            // playlist object.
            updateShuffleIcon(getShuffleMode());
            updateRepeatIcon(getRepeatMode());
        }

        // Only the flag is cleared; the audioService reference stays as it was.
        @Override public final void onServiceDisconnected(ComponentName componentName) {
            serviceBound = false;
        }
    };

    /**
     * On connection it loads and merges "audio_cache.dat" and then selects this screen's own cache
     * file, in that order.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override public final void onServiceConnected(ComponentName componentName, IBinder service) {
            ServiceBinder binder = (ServiceBinder)service;
            cacheService = (AudioCacheService) binder.service.get();
            cacheBound = true;
            cacheService.loadAndMerge("audio_cache.dat");
            cacheService.selectCacheFile("Audio39408_cache.dat");
        }

        @Override public final void onServiceDisconnected(ComponentName componentName) {
            cacheBound = false;
            cacheConnection = null;
        }
    };

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * BlinkTimer repeatedly runs this toggle; it is started when playback pauses and stopped by
     * stopBlinking and onDestroy.
     */
    private BlinkTimer blinkRunnable = new BlinkTimer(new Runnable() {
        @Override public final void run() {
            if (currentTimeView != null) {
                // Shows the label when blinkState is true and hides it otherwise, then flips the
                // state, so successive ticks alternate.
                if (blinkState) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                blinkState = !blinkState;
            }
        }
    });

    /**
     * Mirrors the player service's broadcasts onto the transport controls and list.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // Broadcasts for a different playlist are dropped, so playback started elsewhere does
            // not change this screen.
            if (!isServicePlaylist()) {
                return;
            }

            if ("com.dalvitix.dev10.englishaudiobiblecev.broadcast.STATE_CHANGED".equals(action)) {
                String v = intent.getStringExtra("com.dalvitix.dev10.englishaudiobiblecev.extra.STATE");
                intent.getIntExtra("com.dalvitix.dev10.englishaudiobiblecev.extra.PLAYER_TYPE", 0);
                // Enum.valueOf throws IllegalArgumentException for an unknown state name and
                // NullPointerException when the extra is missing.
                AudioService.PlaybackState playbackState = AudioService.PlaybackState.valueOf(v);
                switch (playbackState) {
                    // A full refresh reads duration and position from the service and starts the
                    // once-a-second progress polling.
                    case Playing:
                        refreshPlaybackUi();
                        setPlayButtonState(true);
                        stopBlinking();
                        break;
                    // While preparing, the new title is shown and the position is reset to 0:00,
                    // with the pause button showing.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        setPlayButtonState(true);
                        stopBlinking();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;
                    case Stopped:
                        // The seek bar is looked up again because onStop may have cleared the
                        // cached reference.
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        setPlayButtonState(false);
                        stopBlinking();
                        // A real title is blanked on stop while the no_track placeholder is kept;
                        // for example statusText "Track A" becomes "", but the placeholder string
                        // stays.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    // Pausing shows the play button and starts the blinking elapsed time.
                    case Paused:
                        setPlayButtonState(false);
                        if (blinkRunnable != null) {
                            blinkRunnable.start();
                        }
                        break;
                    default:
                        break;
                }
                // Every state change redraws the list so row indicators follow the player state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.dalvitix.dev10.englishaudiobiblecev.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // The position uses the same units as the seek bar's maximum, which
                    // refreshPlaybackUi sets from getDuration.
                    int seek_position = intent.getIntExtra("com.dalvitix.dev10.englishaudiobiblecev.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seek_position);
                    setCurrentTime(TimeFormatter.format(seek_position));
                }
            } else if ("com.dalvitix.dev10.englishaudiobiblecev.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String trackText = intent.getStringExtra("com.dalvitix.dev10.englishaudiobiblecev.extra.NOW_PLAYING_TEXT");
                // An empty text shows the placeholder; a non-empty text is blanked while the
                // service is stopped and the label already shows a real title, matching the
                // Stopped case above.
                if (trackText == null || trackText.length() == 0) {
                    trackText = getString(R.string.no_track);
                } else {
                    if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped &&
                            statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        trackText = "";
                    }
                }
                setTrackTitle(trackText);
            } else if ("com.dalvitix.dev10.englishaudiobiblecev.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.dalvitix.dev10.englishaudiobiblecev.broadcast.ERROR".equals(action)) {
                // An error message replaces the title; a broadcast without a message leaves the
                // title unchanged.
                String message = intent.getStringExtra("com.dalvitix.dev10.englishaudiobiblecev.extra.ERROR_MESSAGE");
                if (message != null) {
                    setTrackTitle(message);
                }
            }
        }
    }

    /**
     * Polls the service position once a second; it re-posts itself only while the service is
     * playing, so pausing or stopping ends the loop without an explicit cancel.
     */
    private Runnable progressRunnable = new Runnable() {
        @Override public final void run() {
            if (audioService == null) return;
            if (seekBar != null) {
                int seek_position = audioService.getCurrentPosition();
                // A position of -1 is passed to the seek bar unchanged, but the label shows 0:00
                // instead of a formatted -1.
                if (seek_position != -1) {
                    seekBar.setProgress(seek_position);
                    setCurrentTime(TimeFormatter.format(seek_position));
                } else {
                    seekBar.setProgress(seek_position);
                    setCurrentTime("0:00");
                }
                if (audioService.isPlaying()) {
                    // Posting on the seek bar view runs the next tick on the UI thread.
                    seekBar.postDelayed(progressRunnable, 1000);
                }
            }
        }
    };

    /**
     * Applies the playlist manager's results: a loaded or expanded playlist replaces ours, and
     * failures stop the refresh animation.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.dalvitix.dev10.englishaudiobiblecev.Audio39408.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed against the old playlist before it is replaced: true when the service
                // has no playlist or is playing the old one, which means the service should move
                // to the new one.
                boolean playlistSame = audioService != null &&
                        (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
                // The modes are read before the swap so the loaded playlist keeps the user's
                // current shuffle and repeat settings.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                // The manager hands its result over through a static field rather than the
                // broadcast's extras.
                Playlist newList = Audio39408_PlaylistManager.getCurrentPlaylist();
                if (newList != null) {
                    playlist = newList;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // syncPlaylist runs before refreshList so the adapter already sees the current
                    // index copied from the service.
                    syncPlaylist(playlist);
                    refreshList();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    // The loaded playlist is written back to the file with the modes just applied.
                    savePlaylist();
                    if (playlistSame) {
                        audioService.setPlaylist(playlist);
                        audioService.retryCount = 0;
                    }
                    refreshPlaybackUi();
                    if (audioService != null && isServicePlaylist()) {
                        AudioService.PlaybackState state = audioService.getState();
                        if (state == AudioService.PlaybackState.Paused) {
                            if (blinkRunnable != null) {
                                blinkRunnable.start();
                            }
                        }
                    }
                }
            } else if ("com.dalvitix.dev10.englishaudiobiblecev.Audio39408.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // Nothing could be loaded, so the playlist is rebuilt from the resource arrays.
                expandPlaylist();
            } else if ("com.dalvitix.dev10.englishaudiobiblecev.Audio39408.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same steps as the loaded case, but without a save, since expandPlaylist asks the
                // manager to save after expanding.
                boolean playlistSame = audioService != null &&
                        (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist newList = Audio39408_PlaylistManager.getCurrentPlaylist();
                if (newList != null) {
                    playlist = newList;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncPlaylist(playlist);
                    refreshList();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    if (playlistSame) {
                        audioService.setPlaylist(playlist);
                        audioService.retryCount = 0;
                    }
                }
                // Runs whether or not a playlist came back, so the spinner never stays on after
                // the expansion finishes.
                stopRefreshAnimation();
            } else if ("com.dalvitix.dev10.englishaudiobiblecev.Audio39408.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.dalvitix.dev10.englishaudiobiblecev.Audio39408.PlaylistManager.broadcast.ERROR".equals(action)) {
                String status = intent.getStringExtra("com.dalvitix.dev10.englishaudiobiblecev.PlaylistManager.extra.STATUS");
                if (status != null) {
                    // Enum.valueOf throws IllegalArgumentException for a status name the enum does
                    // not define.
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
                    switch (playlistStatus) {
                        case ERROR_SAVING:
                            break;
                        case ERROR_LOADING:
                            break;
                        // Only an expansion error has a running refresh animation to stop.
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

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.dalvitix.dev10.englishaudiobiblecev.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.dalvitix.dev10.englishaudiobiblecev.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    private static String eventName() {
        // Returns "audio_event".
        return "Audio".toLowerCase() + "_event";
    }

    @Override protected final boolean isHelperEnabled() {
        // Asks the shared helper whether it is enabled for this activity, using the key "none".
        return activityHelper.isEnabled(this, "none");
    }

    @Override public final String[] getActivityClasses() {
        // Class names come from a string-array resource.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override protected final String getActivityTitle() {
        return getString(R.string.Audio39408_activity_title);
    }

    @Override protected final void setContentLayout() {
        // audio_main must contain the music_controls stub and the recycler, seekbar and control
        // ids looked up below.
        setContentView(R.layout.audio_main);
    }

    @Override public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must be set before onStart, which uses it to register the receivers.
        broadcastManager = LocalBroadcastManager.getInstance(this);

        setActivityTitle(R.string.Audio39408_activity_title);

        // The controls are inflated from the stub into the layout; NO_ID keeps the id from the
        // inflated layout itself instead of one given by the stub, and the stub is hidden if
        // inflation returns nothing.
        final ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(ViewStub.NO_ID);
            View inflated = stub.inflate();
            if (inflated == null) stub.setVisibility(View.GONE);
        }
        // Each transport button found is routed to onClick; a button missing from the layout is
        // skipped.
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

        // The recycler is used without a null check, so audio_main must define it; fixed size lets
        // RecyclerView skip relayout when only item contents change.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // savedShowingTrackInfo is also true when a track-info fetch was in progress, so a
        // recreated screen loads the playlist with a max age of zero.
        boolean savedShowingTrackInfo = false;
        if (savedInstanceState != null) {
            showingTrackInfo = savedShowingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastInvalidSource = savedInstanceState.getString("LastBad7Html");
            selectedItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (selectedItem != null) {
                savedShowingTrackInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            // The restored title is shown at once so the controls do not flash the placeholder.
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            // Restoring refreshPending lets onCreateOptionsMenu restart the spinner for a refresh
            // begun before recreation.
            refreshPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();
        // The launch intent's AutoPlayTrack is read only on a fresh start, so recreation does not
        // replay the track.
        if (intent != null && savedInstanceState == null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        autoPlayPending = false;

        // When the manager is idle, an expandable playlist is requested from it and anything else
        // is built at once from the resource arrays; when it is busy, its coming broadcast
        // supplies the playlist.
        if (!Audio39408_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio39408_track_types, R.array.Audio39408_track_files);
            if (playlistExpandable) {
                needRefresh = true;
                // On a plain launch the max age is 86400000 ms, which is one day; when the
                // track-info dialog was showing or fetching, 0 is passed instead.
                long maxAgeMillisecs = !showingTrackInfo && !savedShowingTrackInfo ? 86400000L : 0L;
                loadPlaylist(maxAgeMillisecs);
            } else {
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                // Uses the same id string as expandPlaylist, so both ways of building the list
                // produce the same id.
                builder.id = "Audio39408/playlist_341947_214224_39408";
                Playlist.PlaylistBuilder tracksBuilder = builder.addTracks(this, R.array.Audio39408_track_files,
                        R.array.Audio39408_track_titles, R.array.Audio39408_track_descriptions,
                        R.array.Audio39408_track_types);
                tracksBuilder.loadMode = Playlist.LoadMode.AUTOMATIC;
                tracksBuilder.shuffleMode = getShuffleMode();
                tracksBuilder.repeatMode = getRepeatMode();
                tracksBuilder.ownerClassName = this.getClass().getName();
                playlist = tracksBuilder.build();
                // The list is shown at once since no manager round trip is needed.
                refreshList();
            }
        } else {
            // After recreation the restored playlistExpandable is kept; only a fresh start
            // recomputes it.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio39408_track_types, R.array.Audio39408_track_files);
                needRefresh = playlistExpandable;
            }
            // An expansion already running shows the spinner until PLAYLIST_EXPANDED or an ERROR
            // broadcast stops it.
            if (Audio39408_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }

        // Hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        WindowManager windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();
        if (display != null) {
            rotation = display.getRotation();
        }

        // -1 asks applyColors for the toolbar theme's foreground color instead of an explicit one.
        applyColors(-1);
    }

    /**
     * -1 means no base color was given, so only the tints are refreshed and the controls'
     * background is left as it is.
     */
    @Override protected final void applyThemeColors(int baseColor, int toolbarColor) {
        if (baseColor != -1) {
            this.backgroundColor = baseColor;
            final LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(this.backgroundColor);
            }
        }
        applyColors(toolbarColor);
    }

    /**
     * Works out the active and inactive tints and paints the transport controls; shuffle and
     * repeat get the inactive tint here, and updateShuffleIcon and updateRepeatIcon later switch
     * them to active when a mode is on.
     */
    private void applyColors(int toolbarColor) {
        // With -1 the foreground color of the toolbar_theme attribute is used when that attribute
        // resolves (resId not 0); otherwise tintActive keeps its previous value.
        if (toolbarColor == -1) {
            int resId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            if (resId != 0) {
                tintActive = ThemeUtils.getForegroundColor(ThemeUtils.getThemedContext(this, resId));
            }
        } else {
            tintActive = toolbarColor;
        }
        // The inactive tint starts equal to the active one and becomes the theme's secondary color
        // derived from it when toolbar_theme resolves.
        tintInactive = tintActive;
        int resId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        if (resId != 0) {
            tintInactive = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, resId), tintActive);
        }
        // Play, pause, previous, next, title and both time labels use the active tint.
        ImageView imageView = (ImageView) findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(tintActive, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(tintActive, PorterDuff.Mode.SRC_IN);
        }
        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(tintActive);
        }
        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(tintActive);
        }
        imageView = (ImageView) findViewById(R.id.prev);
        if (imageView != null) {
            imageView.setColorFilter(tintActive, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.next);
        if (imageView != null) {
            imageView.setColorFilter(tintActive, PorterDuff.Mode.SRC_IN);
        }
        // Shuffle and repeat use the inactive tint until a mode is switched on.
        imageView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (imageView != null) {
            imageView.setColorFilter(tintInactive, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            imageView.setColorFilter(tintInactive, PorterDuff.Mode.SRC_IN);
        }
        textView = (TextView) findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(tintActive);
        }
    }

    @Override protected void onStart() {
        super.onStart();

        // The player type is read again on each start, so a preference change takes effect when
        // the screen comes back.
        playerType = PodcastPreferences.getPlayerType(this);

        // Binding happens once per start; BIND_AUTO_CREATE creates the service if it is not
        // running, and serviceStarting blocks a second bind until onStop resets it.
        if (!serviceBound) {
            if (!serviceStarting) {
                Context context = this;
                serviceStarting = true;
                Intent intent = new Intent("com.dalvitix.dev10.englishaudiobiblecev.audio.action.START", null, context, AudioService.class);
                // Player type 0 is sent to the service here and in the play intents below.
                intent.putExtra("com.dalvitix.dev10.englishaudiobiblecev.extra.PLAYER_TYPE", 0);
                bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
            }
        }

        // Registers for the service's state, now-playing text, position, track and error
        // broadcasts through the local broadcast manager.
        if (audioServiceReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.dalvitix.dev10.englishaudiobiblecev.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.dalvitix.dev10.englishaudiobiblecev.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.dalvitix.dev10.englishaudiobiblecev.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.dalvitix.dev10.englishaudiobiblecev.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.dalvitix.dev10.englishaudiobiblecev.broadcast.ERROR");
            // Adding a category to the filter does not exclude intents that carry no category,
            // since an intent only has to list categories the filter holds.
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
            }
        }

        if (ringtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.dalvitix.dev10.englishaudiobiblecev.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.dalvitix.dev10.englishaudiobiblecev.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, intentFilter);
            }
        }

        // The playlist manager's broadcasts are received only while started, so a load finishing
        // while stopped is picked up again by onRestart.
        if (playlistReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.dalvitix.dev10.englishaudiobiblecev.Audio39408.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.dalvitix.dev10.englishaudiobiblecev.Audio39408.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.dalvitix.dev10.englishaudiobiblecev.Audio39408.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.dalvitix.dev10.englishaudiobiblecev.Audio39408.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.dalvitix.dev10.englishaudiobiblecev.Audio39408.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, intentFilter);
            }
        }
        // Uses whatever audioService reference is held; the connection callback refreshes again
        // once the new bind completes.
        refreshPlaybackUi();
    }

    /**
     * Only an expandable playlist is refreshed here: status EXPANDED rebuilds it, SAVED reloads
     * the saved file with a one-day max age, and any other status leaves it as it is.
     */
    @Override protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Audio39408_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                long maxAgeMillisecs = 86400000L;
                loadPlaylist(maxAgeMillisecs);
            }
        }
    }

    @Override protected void onResume() {
        super.onResume();
    }

    @Override protected void onUserLeaveHint() {
    }

    @Override public void onBackPressed() {
        super.onBackPressed();
    }

    @Override protected void onPause() {
        // The list position and playback state are saved on every pause, so the next refreshList
        // scrolls back to the same row.
        super.onPause();
        savePlaybackState();
        configChanging = false;
    }

    @Override public final void refreshAds() {
        super.refreshAds();
        AdManager.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }

    /**
     * Teardown mirrors onStart: save the playlist, cancel the cache sync, unbind the player,
     * unregister all three receivers, and forget cached views.
     */
    @Override protected void onStop() {
        super.onStop();

        if (playlistExpandable) {
            // No save is started while the manager is still saving or expanding, so a second
            // request is not queued behind one in flight.
            if (!Audio39408_PlaylistManager.isSavingOrExpanding(this)) {
                savePlaylist();
            }
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Unbinding resets serviceStarting as well, so the next onStart binds again.
        if (serviceBound) {
            unbindService(playerConnection);
            serviceBound = false;
            serviceStarting = false;
        }

        if (audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // These views are looked up again on next use, and setting trackTitleView to null also
        // makes the next refreshPlaybackUi rewrite the title.
        trackTitleView = null;
        seekBar = null;

        // The spinner is collapsed and refreshPending cleared, so it is not restarted on return.
        stopRefreshAnimation();
    }

    @Override protected void onDestroy() {
        // A running metadata fetch is cancelled so its callback does not reach a destroyed
        // activity.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        selectedItem = null;
        if (blinkRunnable != null) {
            blinkRunnable.stop();
        }
        audioService = null;
        super.onDestroy();
    }

    @Override public Object onRetainCustomNonConfigurationInstance() {
        // Records that the activity is being recreated for a configuration change; onPause clears
        // it.
        configChanging = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override public void onSaveInstanceState(Bundle state) {
        super.onSaveInstanceState(state);
        // A fetch in progress is saved so onCreate can reopen the progress dialog state and
        // restart the fetch.
        if (selectedItem != null) {
            state.putParcelable("GettingTrackInfo", selectedItem);
        }

        state.putString("LastBad7Html", lastInvalidSource);

        state.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read only while the results dialog is showing; otherwise no offset
        // is written and onCreate restores 0.
        if (showingTrackInfo && trackInfoView != null) {
            final View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                state.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        state.putString("TrackInfoTitle", trackInfoTitle);
        state.putString("TrackInfoAlbum", trackInfoAlbum);
        state.putString("TrackInfoArtist", trackInfoArtist);
        state.putString("TrackInfoYear", trackInfoYear);
        state.putString("TrackInfoShoutcast", trackInfoShoutcast);
        state.putString("TrackInfoDescription", trackInfoDescription);

        // refreshPending and needRefresh let the recreated menu restore the refresh item and its
        // spinner.
        state.putBoolean("StartProgressWhenActionReady", refreshPending);
        state.putBoolean("NeedRefreshAction", needRefresh);
        state.putBoolean("PlaylistIsExpandable", playlistExpandable);

        state.putString("StatusText", statusText);
    }

    @Override protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Asks the playlist manager to rebuild the playlist from the resource arrays; the result comes
     * back as PLAYLIST_EXPANDED or ERROR to PlaylistManagerReceiver.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.dalvitix.dev10.englishaudiobiblecev.Audio39408.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio39408_PlaylistManager.class);
        // Hand the manager a playlist that carries the current repeat and shuffle modes
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.id = "Audio39408/playlist_341947_214224_39408";
        builder.loadMode = Playlist.LoadMode.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.ownerClassName = this.getClass().getName();
        // The seed playlist is placed in the manager's static slot before the service starts, so
        // the manager finds it when it handles the intent.
        Audio39408_PlaylistManager.setCurrentPlaylist(builder.build());
        // Resource array ids are sent rather than their contents; the manager resolves them
        // itself.
        intent.putExtra("com.dalvitix.dev10.englishaudiobiblecev.PlaylistManager.extra.FILES_RES_ID", R.array.Audio39408_track_files);
        intent.putExtra("com.dalvitix.dev10.englishaudiobiblecev.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio39408_track_titles);
        intent.putExtra("com.dalvitix.dev10.englishaudiobiblecev.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio39408_track_descriptions);
        intent.putExtra("com.dalvitix.dev10.englishaudiobiblecev.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio39408_track_types);
        intent.putExtra("com.dalvitix.dev10.englishaudiobiblecev.PlaylistManager.extra.FILENAME", "Audio39408_playlist.json");
        // Asks the manager to save after expanding, which is why the PLAYLIST_EXPANDED handler
        // does not save.
        intent.putExtra("com.dalvitix.dev10.englishaudiobiblecev.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        // If the menu does not exist yet this only sets refreshPending, and the menu starts the
        // spinner when it is created.
        startRefreshAnimation();
    }

    /**
     * Shows the current playlist, scrolls to the saved row, and then honours a pending auto-play
     * request once the service is known.
     */
    private void refreshList() {
        if (recyclerView == null) {
            return;
        }
        Playlist displayPlaylist = playlist;
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        // The adapter is created on first use and receives the new playlist afterwards, so scroll
        // position and listeners are kept.
        if (adapter == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this,
                    this, displayPlaylist, R.layout.audio_list_row_audio39408));
        } else {
            PlaylistAdapter playlistAdapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (playlistAdapter != null) {
                playlistAdapter.setPlaylist(displayPlaylist);
            }
        }

        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            // The saved row index lives in this activity's private preferences, written by
            // savePlaybackState; with none saved the list scrolls to row 0.
            int index = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }

        // Auto-play starts only if the service is stopped, or paused on another playlist; for
        // example a service paused on this playlist with autoPlayTrack 2 plays nothing and just
        // drops the request.
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean playlistSame = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !playlistSame)) {
                    playTrack(autoPlayTrack);
                }
                // The track request is cleared whether or not it played; with no service yet,
                // neither request is cleared and onServiceConnected handles them.
                autoPlayTrack = -1;
            } else if (autoPlayPending) {
                boolean playlistSame = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !playlistSame)) {
                    playTrack(0);
                }
            } else {
                return;
            }
            autoPlayPending = false;
        }
    }

    @Override public final void onItemClick(int position) {
        // Negative positions, such as RecyclerView's NO_POSITION of -1, are ignored.
        if (position < 0) {
            return;
        }
        playTrack(position);
        String event = eventName();
        String label = getString(R.string.Audio39408_activity_title);
        Analytics.logEvent("Audio", "Play", "Audio39408");
    }

    /**
     * Sets the playlist's current index and sends the service a play intent for that track;
     * nothing is sent while the service reference is null or the adapter has no item at that
     * position.
     */
    private void playTrack(int position) {
        if (playlist != null) {
            // The index is set before the service receives the playlist, so the service and the
            // adapter agree on the current row.
            playlist.setCurrentIndex(position);
        }
        PlaylistAdapter playlistAdapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = playlistAdapter != null ? (AudioItem)playlistAdapter.getItem(position) : null;
        if (item != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.retryCount = 0;
                audioService.setAutoPlay(false);
                // The action comes from the service, and the track index travels as an extra.
                Intent intent = new Intent(audioService.getPlayAction(), null,
                        this, audioService.getClass());
                intent.putExtra("com.dalvitix.dev10.englishaudiobiblecev.extra.TRACK_INDEX", position);
                startService(intent);
                // Clearing trackTitleView makes the next refreshPlaybackUi write the new track's
                // title.
                trackTitleView = null;
                // A bind is started only when not bound; otherwise the controls are refreshed at
                // once.
                if (!serviceBound) {
                    serviceStarting = true;
                    bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
                } else {
                    refreshPlaybackUi();
                }
            }
        }
    }

    private SharedPreferences getPlayerPrefs() {
        // Shuffle and repeat modes live in a named preferences file, separate from the
        // activity-private preferences used for list position.
        return getSharedPreferences(Audio39408.AUDIO_PREFERENCES, Context.MODE_PRIVATE);
    }

    /**
     * Reads the stored repeat mode, OFF when nothing is stored; Enum.valueOf throws if the stored
     * string names no mode, and the playlist or service value is used only when preferences cannot
     * be obtained.
     */
    private Playlist.RepeatMode getRepeatMode() {
        SharedPreferences prefs = getPlayerPrefs();
        Playlist.RepeatMode repeatMode =
                (prefs != null
                        ? Playlist.RepeatMode.valueOf(prefs.getString(REPEAT_MODE_PREF, Playlist.RepeatMode.OFF.name()))
                        : null);
        if (repeatMode == null) {
            repeatMode = playlist != null
                    ? playlist.repeatMode
                    : (audioService != null ? audioService.getRepeatMode() : Playlist.RepeatMode.OFF);
        }
        return repeatMode;
    }

    /**
     * Reads the stored shuffle mode, SEQUENTIAL when nothing is stored, with the same fallback
     * order as getRepeatMode: playlist, then service, then SEQUENTIAL.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        SharedPreferences prefs = getPlayerPrefs();
        Playlist.ShuffleMode shuffleMode =
                (prefs != null
                        ? Playlist.ShuffleMode.valueOf(prefs.getString(PLAYLIST_MODE_PREF, Playlist.ShuffleMode.SEQUENTIAL.name()))
                        : null);
        if (shuffleMode == null) {
            shuffleMode = playlist != null
                    ? playlist.shuffleMode
                    : (audioService != null ? audioService.getShuffleMode() : Playlist.ShuffleMode.SEQUENTIAL);
        }
        return shuffleMode;
    }

    /**
     * Applies a repeat mode to the service and the playlist, redraws the icon, stores it with a
     * synchronous commit, and shows the message only when it is non-empty; the menu passes null,
     * so it gets no toast.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        updateRepeatIcon(repeatMode);
        SharedPreferences prefs = getPlayerPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(REPEAT_MODE_PREF, repeatMode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Applies a shuffle mode to our playlist and to the service's playlist; switching to SHUFFLE
     * reshuffles, while switching to SEQUENTIAL only changes the mode field.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        // The service's list is shuffled only if its order differs from ours after ours was
        // shuffled; when both are the same object hasSameOrder holds and the list is not shuffled
        // twice.
        Playlist displayPlaylist = audioService != null ? audioService.getPlaylist() : null;
        if (displayPlaylist != null) {
            displayPlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                if (playlist == null || displayPlaylist.hasSameOrder(playlist) == false) {
                    displayPlaylist.shuffle();
                }
            }
        }

        updateShuffleIcon(shuffleMode);

        SharedPreferences prefs = getPlayerPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(PLAYLIST_MODE_PREF, shuffleMode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Saves the first fully visible row along with the playlist's player state and current index;
     * when no row is fully visible, -1 becomes 0.
     */
    private void savePlaybackState() {
        if (layoutManager != null) {
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == -1) {
                index = 0;
            }
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", index);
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
     * Shows share as an action button when enabled and keeps the refresh item only when
     * needRefresh is set, starting its spinner if a refresh was already requested.
     */
    @Override public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        if (shareMenuEnabled) {
            MenuItem shareMenuItem = menu.findItem(R.id.share);
            if (shareMenuItem != null) {
                shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareMenuItem != null) {
                    shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        // When the item is kept, refreshMenuItem is set before startRefreshAnimation, which needs
        // it to expand the action view.
        if (needRefresh) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (refreshPending) {
                startRefreshAnimation();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.createOptionsMenu(inflater, menu);
    }

    @Override public boolean onPrepareOptionsMenu(Menu menu) {
        // Checks the submenu entries that match the stored modes; any shuffle mode other than
        // SEQUENTIAL checks shuffle_mode_on.
        MenuItem shuffleModeMenuItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleModeMenuItem != null) {
            SubMenu subMenu = shuffleModeMenuItem.getSubMenu();
            if (subMenu != null) {
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                MenuItem selectedMenuItem =
                    subMenu.findItem(shuffleMode == Playlist.ShuffleMode.SEQUENTIAL ?
                            R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (selectedMenuItem != null) {
                    selectedMenuItem.setChecked(true);
                }
            }
        }
        MenuItem repeatModeMenuItem = menu.findItem(R.id.repeat_mode);
        if (repeatModeMenuItem != null) {
            SubMenu subMenu = repeatModeMenuItem.getSubMenu();
            if (subMenu != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                int menuItemId = R.id.repeat_mode_off;
                // ONE_TRACK checks repeat_mode_single, ALL_TRACKS checks repeat_mode_all, and
                // every other mode keeps repeat_mode_off.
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
                MenuItem selectedMenuItem = subMenu.findItem(menuItemId);
                if (selectedMenuItem != null) {
                    selectedMenuItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        // Cases that leave handled false fall through to super.onOptionsItemSelected, which
        // includes both shuffle items and the repeat items when there is no playlist.
        switch (item.getItemId()) {
            case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                handled = true;
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.goto_current_track:
                // The service's current index is used, since that is what is actually playing; -1
                // or another playlist shows the no_current_track toast.
                if (isServicePlaylist() && audioService.getPlaylist().getCurrentIndex() != -1) {
                    layoutManager.scrollToPosition(audioService.getPlaylist().getCurrentIndex());
                } else {
                    Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                }
                handled = true;
                break;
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
            case R.id.refresh:
                // The list position is saved first so the rebuilt list scrolls back to it.
                savePlaybackState();
                expandPlaylist();
                String event = eventName();
                String label = getString(R.string.Audio39408_activity_title);
                Analytics.logEvent("Audio", "Refresh", "Audio39408");
                Analytics.logDetail("Audio", "Refresh", null);
                handled = true;
                break;
            case R.id.share:
                // Builds the share text from the service's now-playing title and a shareable uri;
                // for example title T and shareable uri U give listening_to(T) followed by " U".
                String sharingTrack = "";
                if (audioService != null && audioService.hasTrack()) {
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0) {
                        String noTrack = getString(R.string.no_track);
                        if (!title.equals(noTrack)) {
                            sharingTrack = getString(R.string.listening_to, title);
                        }
                    }
                    AudioItem track = audioService.getCurrentItem();
                    if (track != null && track.hasShareableUri()) {
                        if (sharingTrack.length() > 0) {
                            sharingTrack += " ";
                        }
                        sharingTrack += track.uri;
                    }
                } else {
                    if (playlist != null && playlist.getCurrentIndex() != -1) {
                        sharingTrack = describeTrack(playlist.getCurrentItem());
                    }
                }

                // With nothing else to say, the fallback label for selectedIndex is used.
                if (sharingTrack.length() == 0) {
                    sharingTrack = getString(R.string.listening_to, PlaybackLabels.getLabel(this, selectedIndex));
                }

                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");

                intent.putExtra(Intent.EXTRA_TEXT, sharingTrack);

                startActivity(intent);
                handled = true;
                break;
            default:
                break;
        }
        return handled ? handled : super.onOptionsItemSelected(item);
    }

    private boolean isServicePlaylist() {
        // True only when the service exists and its playlist matches ours by isSamePlaylist; the
        // transport UI and broadcast handling depend on it.
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * Each menu entry carries the track position as its item id and the action as its group id,
     * which onContextItemSelected decodes; an invalid position adds nothing.
     */
    @Override public final void onCreateItemContextMenu(ContextMenu menu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem audioItem = playlist.getItem(position);
            if (audioItem != null) {
                menu.setHeaderTitle(audioItem.title);
                menu.add(CONTEXT_MENU_TRACK_INFO_GROUP, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneEnabled) {
                // The ringtone entry is left out on devices without a phone radio.
                if (hasTelephony()) {
                    menu.add(CONTEXT_MENU_RINGTONE_GROUP, position, 0, R.string.audio_context_menu_ringtone);
                }
            }
            if (notificationEnabled) {
                menu.add(CONTEXT_MENU_NOTIFICATION_GROUP, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled) {
                menu.add(CONTEXT_MENU_ALARM_GROUP, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled) {
                menu.add(CONTEXT_MENU_SHARE_GROUP, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override public boolean onContextItemSelected(MenuItem item) {
        // The item id is the track position set in onCreateItemContextMenu; -1 goes straight to
        // super.
        int position = item.getItemId();
        if (position != -1) {
            switch (item.getGroupId()) {
            case CONTEXT_MENU_TRACK_INFO_GROUP:
                if (playlist != null) {
                    final AudioItem track = playlist.getItem(position);
                    if (track != null) {
                        track.type.isLiveStream();
                        // The fetch itself starts in onPrepareDialog for TRACK_INFO_DIALOG, which
                        // reads selectedItem.
                        selectedItem = track;
                        showDialog(TRACK_INFO_DIALOG);
                    }
                }
                break;
            case CONTEXT_MENU_NOTIFICATION_GROUP:
                if (notificationEnabled) {
                    // The write-settings grant is obtained first, and the storage permission is
                    // requested only after it.
                    if (canWriteSettings()) {
                        requestStoragePermission(CONTEXT_MENU_NOTIFICATION_GROUP, position);
                    } else {
                        requestWriteSettingsPermission(CONTEXT_MENU_NOTIFICATION_GROUP, position);
                    }
                }
                break;
            case CONTEXT_MENU_ALARM_GROUP:
                if (alarmEnabled) {
                    if (canWriteSettings()) {
                        requestStoragePermission(CONTEXT_MENU_ALARM_GROUP, position);
                    } else {
                        requestWriteSettingsPermission(CONTEXT_MENU_ALARM_GROUP, position);
                    }
                }
                break;
            case CONTEXT_MENU_RINGTONE_GROUP:
                if (ringtoneEnabled) {
                    if (canWriteSettings()) {
                        requestStoragePermission(CONTEXT_MENU_RINGTONE_GROUP, position);
                    } else {
                        requestWriteSettingsPermission(CONTEXT_MENU_RINGTONE_GROUP, position);
                    }
                }
                break;
            case CONTEXT_MENU_CACHE_ITEM_GROUP:
                if (playlist != null) {
                    AudioItem track = playlist.getItem(position);
                    if (track != null) {
                        // Only downloadable files that are not live streams are queued; the bound
                        // service is called directly, otherwise an intent starts the cache service
                        // with auto-play off.
                        if (track.isDownloadable()) {
                            if (track.type.isLiveStream() == false) {
                                if (cacheService != null) {
                                    cacheService.downloadFile(track.uri);
                                } else {
                                    Intent cacheIntent = new Intent("com.dalvitix.dev10.englishaudiobiblecev.AudioCache.action.DOWNLOAD", null,
                                            getApplicationContext(), AudioCacheService.class);
                                    cacheIntent.putExtra("com.dalvitix.dev10.englishaudiobiblecev.extra.FROM_URI", track.uri);
                                    cacheIntent.putExtra("com.dalvitix.dev10.englishaudiobiblecev.extra.AUTOPLAY", false);
                                    startService(cacheIntent);
                                }
                            }
                        }
                    }
                }
                break;
            case CONTEXT_MENU_SHARE_GROUP:
                if (shareEnabled) {
                    Intent intent = null;
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            // The share text comes from describeTrack; a missing item or playlist
                            // shows an error toast and sends nothing.
                            String sharingTrack = describeTrack(audioItem);
                            if (sharingTrack.length() == 0) {
                                sharingTrack = getString(R.string.listening_to, PlaybackLabels.getLabel(this, selectedIndex));
                            }

                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, sharingTrack);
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
            case CONTEXT_MENU_PLAY_GROUP:
                if (playlist != null) {
                    AudioItem track = playlist.getItem(position);
                    if (track != null) {
                        // Builds a play intent for the cache service to fire once the download
                        // finishes; it carries the playlist id, the manager's action prefix, the
                        // title and a pending load intent so the service can reload the playlist
                        // file.
                        if (track.isDownloadable() && track.type.isLiveStream() == false) {
                            // Request codes come from IdGenerator.next() because PendingIntents
                            // that differ only in extras are treated as the same; distinct codes
                            // keep each one separate.
                            int playItemRequestCode = IdGenerator.next();
                            Playlist playlist = this.playlist;
                            String playItemTrack = track.title;

                            Intent playItemIntent = new Intent("com.dalvitix.dev10.englishaudiobiblecev.audio.action.PLAY", null, this, AudioService.class);
                            playItemIntent.putExtra("com.dalvitix.dev10.englishaudiobiblecev.extra.TRACK_INDEX", position);
                            playItemIntent.putExtra("com.dalvitix.dev10.englishaudiobiblecev.extra.PLAYER_TYPE", 0);
                            if (playlist != null) {
                                playItemIntent.putExtra("com.dalvitix.dev10.englishaudiobiblecev.extra.PLAYLIST_ID", playlist.id);
                            }
                            playItemIntent.putExtra("com.dalvitix.dev10.englishaudiobiblecev.extra.PLAYLIST_MANAGER_PREFIX", Audio39408_PlaylistManager.getActionPrefix());
                            if (playItemTrack != null && playItemTrack.isEmpty() == false) {
                                playItemIntent.putExtra("com.dalvitix.dev10.englishaudiobiblecev.extra.TITLE", playItemTrack);
                            }
                            Intent loadIntent = Audio39408_PlaylistManager.createLoadIntent(this, "Audio39408_playlist.json");
                            PendingIntent pendingLoadIntent = PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0);

                            playItemIntent.putExtra("com.dalvitix.dev10.englishaudiobiblecev.extra.PLAYLIST_LOAD_INTENT", pendingLoadIntent);
                            PendingIntent pendingPlayIntent = PendingIntent.getService(this, playItemRequestCode, playItemIntent, 0);

                            // Without a pending intent the download is not started and an error
                            // toast appears instead.
                            if (pendingPlayIntent != null) {
                                if (cacheService != null) {
                                    cacheService.downloadFile(track.uri, false, true, pendingPlayIntent);
                                } else {
                                    Intent playItem = new Intent("com.dalvitix.dev10.englishaudiobiblecev.AudioCache.action.DOWNLOAD", null,
                                            getApplicationContext(), AudioCacheService.class);
                                    playItem.putExtra("com.dalvitix.dev10.englishaudiobiblecev.extra.FROM_URI", track.uri);
                                    playItem.putExtra("com.dalvitix.dev10.englishaudiobiblecev.extra.AUTOPLAY", true);
                                    playItem.putExtra("com.dalvitix.dev10.englishaudiobiblecev.extra.AUTOPLAY_INTENT", pendingPlayIntent);
                                    startService(playItem);
                                }

                                String event = eventName();
                                String label = getString(R.string.Audio39408_activity_title);
                                Analytics.logEvent("Audio", "Play", "Audio39408");
                            } else {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                }
                break;
            case CONTEXT_MENU_STREAM_GROUP:
            // Stream entries start playback directly through playTrack.
            case CONTEXT_MENU_PLAY_STREAM_GROUP:
                playTrack(position);
                String event = eventName();
                String label = getString(R.string.Audio39408_activity_title);
                Analytics.logEvent("Audio", "Play", "Audio39408");
                break;
            case CONTEXT_MENU_REMOVE_CACHED_ITEM_GROUP:
                if (playlist != null) {
                    // Removal happens only while the cache service is bound; the delete entry
                    // below falls back to an intent.
                    if (cacheService != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            cacheService.deleteFile(audioItem.uri);
                        }
                    }
                }
                break;
            case CONTEXT_MENU_DELETE_CACHED_ITEM_GROUP:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        if (cacheService != null) {
                            cacheService.deleteFile(audioItem.uri);
                        } else {
                            Intent cacheIntent = new Intent("com.dalvitix.dev10.englishaudiobiblecev.AudioCache.action.DELETE", null,
                                    getApplicationContext(), AudioCacheService.class);
                            cacheIntent.putExtra("com.dalvitix.dev10.englishaudiobiblecev.extra.FROM_URI", audioItem.uri);
                            startService(cacheIntent);
                        }
                    }
                }
                break;
            case CONTEXT_MENU_RESTART_GROUP:
                if (audioService != null && playlist != null) {
                    // Restart applies to the track the service has current on our playlist: it
                    // seeks to 0 and zeroes the saved progress; for any other track only the saved
                    // progress is zeroed, and only when the cache service is bound.
                    boolean playlistSame = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position);
                    boolean playing = false;
                    if (playlistSame) {
                        audioService.retryCount = 0;
                        audioService.setAutoPlay(false);
                        audioService.seekTo(0);
                        if (cacheService != null) {
                            cacheService.setProgress(playlist.getUri(position), 0);
                        }
                        playing = true;
                    } else if (cacheService != null) {
                        cacheService.setProgress(playlist.getUri(position), 0);
                        playing = true;
                    }
                    if (playing) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            case CONTEXT_MENU_PAUSE_GROUP:
                if (audioService != null) {
                    // Pause and stop act only when the chosen row is the service's current track
                    // on this playlist; other rows are ignored.
                    boolean playlistSame = playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position);
                    if (playlistSame) {
                        audioService.retryCount = 0;
                        audioService.setAutoPlay(false);
                        startService(new Intent(audioService.getPauseAction(), null,
                                this, audioService.getClass()));
                    }
                }
                break;
            case CONTEXT_MENU_STOP_GROUP:
                if (audioService != null) {
                    boolean playlistSame = playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position);
                    if (playlistSame) {
                        audioService.retryCount = 0;
                        audioService.setAutoPlay(false);
                        startService(new Intent(audioService.getStopAction(), null,
                            this, audioService.getClass()));
                    }
                }
                break;
            default:
                return super.onContextItemSelected(item);
            }
            // Every recognised group consumes the event, even when its guard skipped the action.
            return true;
        }
        return super.onContextItemSelected(item);
    }

    /**
     * Records the pending action and requests the storage permission, or performs the action at
     * once if already granted; the group value doubles as the request code, so
     * onRequestPermissionsResult can tell the kinds apart.
     */
    private void requestStoragePermission(int type, int position) {
        permissionType = type;
        permissionTrackIndex = position;
        int result = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (result != PackageManager.PERMISSION_GRANTED) {
            // When the platform wants a rationale, a dialog explains first, and only its OK button
            // goes on to the system prompt.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showPermissionDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override public final void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // permissionType, set just above, is used as the request
                                        // code.
                                        ActivityCompat.requestPermissions(Audio39408.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                permissionType);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                        permissionType = -1;
                                        permissionTrackIndex = -1;
                                        break;
                                    default:
                                        permissionType = -1;
                                        permissionTrackIndex = -1;
                                        break;
                                }
                            }
                        }, new DialogInterface.OnCancelListener() {
                            @Override public void onCancel(DialogInterface dialog) {
                                permissionType = -1;
                                permissionTrackIndex = -1;
                            }
                        });
            } else {
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        type);
            }
        } else  {
            // Already granted: for example CONTEXT_MENU_ALARM_GROUP (3) becomes
            // setRingtone(position, ALARM_FLAG), which is 4; the pending state is then cleared.
            switch (type) {
                case CONTEXT_MENU_RINGTONE_GROUP:
                    setRingtone(position, RINGTONE_FLAG);
                    break;
                case CONTEXT_MENU_NOTIFICATION_GROUP:
                    setRingtone(position, NOTIFICATION_FLAG);
                    break;
                case CONTEXT_MENU_ALARM_GROUP:
                    setRingtone(position, ALARM_FLAG);
                    break;
                default:
                    break;
            }
            permissionType = -1;
            permissionTrackIndex = -1;
        }
    }

    /**
     * One listener serves both buttons, which tell themselves apart by the which argument.
     */
    private void showPermissionDialog(String message,
                                      DialogInterface.OnClickListener onButtonClickListener,
                                      DialogInterface.OnCancelListener onCancelListener) {
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, onButtonClickListener)
                .setNegativeButton(android.R.string.cancel, onButtonClickListener)
                .setOnCancelListener(onCancelListener)
                .create().show();
    }

    /**
     * The request code gives only the action kind; the track comes from permissionTrackIndex. An
     * empty grantResults, as on an interrupted request, counts as denied.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case CONTEXT_MENU_RINGTONE_GROUP: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(permissionTrackIndex, RINGTONE_FLAG);
                }
                break;
            }
            case CONTEXT_MENU_NOTIFICATION_GROUP: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(permissionTrackIndex, NOTIFICATION_FLAG);
                }
                break;
            }
            case CONTEXT_MENU_ALARM_GROUP: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(permissionTrackIndex, ALARM_FLAG);
                }
                break;
            }
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }
        // The pending state is cleared after any result, including codes passed to super.
        permissionType = -1;
        permissionTrackIndex = -1;
    }

    /**
     * Explains the need, and on OK opens the system screen where the user grants write-settings
     * for this package; the answer returns to onActivityResult under
     * REQUEST_CODE_WRITE_SETTINGS_PERMISSION.
     */
    private void requestWriteSettingsPermission(int type, int position) {
        permissionType = type;
        permissionTrackIndex = position;
        showPermissionDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                // The data uri names this app's package so the settings screen
                                // opens its own entry.
                                intent.setData(Uri.parse("package:com.dalvitix.dev10.englishaudiobiblecev"));
                                startActivityForResult(intent, REQUEST_CODE_WRITE_SETTINGS_PERMISSION);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                                permissionType = -1;
                                permissionTrackIndex = -1;
                            default:
                                permissionType = -1;
                                permissionTrackIndex = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override public void onCancel(DialogInterface dialog) {
                        permissionType = -1;
                        permissionTrackIndex = -1;
                    }
                });
    }

    /**
     * Below Android 6.0 (M) no runtime grant exists, so it returns true; from M on it asks
     * Settings.System.canWrite.
     */
    private boolean canWriteSettings() {
        boolean result = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            result = Settings.System.canWrite(this);
        }
        return result;
    }

    @Override
    protected final String getActivityType() {
        return "Audio";
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The grant is read again from canWriteSettings rather than taken from resultCode; if
        // granted and an action is pending, the flow moves on to the storage permission.
        if (requestCode == REQUEST_CODE_WRITE_SETTINGS_PERMISSION) {
            boolean hasWritePermission = canWriteSettings();
            if (hasWritePermission) {
                if (permissionType != -1 && permissionTrackIndex != -1) {
                    requestStoragePermission(permissionType, permissionTrackIndex);
                }
            } else {
                permissionType = -1;
                permissionTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Returns false only when a TelephonyManager exists and reports PHONE_TYPE_NONE; with no
     * manager it returns true.
     */
    private boolean hasTelephony() {
        boolean allow = true;
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        if (telephonyManager != null) {
            int phoneType = telephonyManager.getPhoneType();
            if (phoneType == TelephonyManager.PHONE_TYPE_NONE) {
                allow = false;
            }
        }
        return allow;
    }

    /**
     * Reconciles the cache service's records for each playlist track with the files on disk and
     * with the player state, returning whether anything changed so onPostExecute can redraw the
     * list; host must be set before execute, since doInBackground reads it first.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio39408 host;

        @Override protected final Object doInBackground(Object[] params) {
            boolean changed = false;

            // Without a playlist or a bound cache service there is nothing to check, so the result
            // is false.
            if (host.playlist == null || host.cacheService == null) {
                if (host.playlist != null) {
                }
                return new Boolean(changed);
            }

            boolean cacheEnabled = CacheSettings.isCacheEnabled();
            boolean autodownload = CacheSettings.isAutoDownloadEnabled();

            // With no player service only the cache records are checked; no playback state is
            // mirrored.
            if (host.audioService == null) {
                int count = host.playlist.size();
                for (int i = 0; i < count && !isCancelled(); ++i) {
                    AudioItem playlistItem = host.playlist.getItem(i);
                    if (playlistItem != null) {
                        String uri = playlistItem.uri;
                        if (host.cacheService.isKnown(uri)) {
                            CacheItem cacheItem = host.cacheService.getCacheItem(uri);
                            // A record flagged cached is reset when caching is off, when it has no
                            // file name, or when its file is missing; for example with caching off
                            // every cached record has its flag cleared.
                            if (cacheItem.cached == true) {
                                boolean reset = false;
                                if (cacheEnabled) {
                                    if (host.cacheService != null &&
                                            cacheItem.fileName != null && cacheItem.fileName.length() > 0) {
                                        File file = new File(host.cacheService.getFilePath(cacheItem.fileName));
                                        if (!file.exists()) {
                                            reset = true;
                                        }
                                    } else {
                                        reset = true;
                                    }
                                } else {
                                    reset = true;
                                }
                                if (reset) {
                                    host.cacheService.setFlag(uri, false);
                                    changed = true;
                                }
                            } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                boolean reset = false;
                                if (cacheEnabled) {
                                    if (host.cacheService != null &&
                                            cacheItem.fileName != null && cacheItem.fileName.length() > 0) {
                                        File file = new File(host.cacheService.getFilePath(cacheItem.fileName));
                                        if (!file.exists()) {
                                            reset = true;
                                        }
                                    } else {
                                        reset = true;
                                    }
                                } else {
                                    reset = true;
                                }
                                if (reset) {
                                    CacheItem.CacheState newState = CacheItem.CacheState.NONE;
                                    host.cacheService.setState(uri, newState);
                                } else {
                                    host.cacheService.setFlag(uri, true);
                                }
                                changed = true;
                            }
                        }
                    }
                }
            } else {
                // syncPlaylist is true only when the service plays this playlist; otherwise
                // AudioItem.empty() is used as the current item to compare against.
                final boolean syncPlaylist = host.playlist.isSamePlaylist(host.audioService.getPlaylist());
                AudioItem currentTrackItem = syncPlaylist ? host.audioService.getCurrentItem() : AudioItem.empty();
                int count = host.playlist.size();
                for (int i = 0; i < count && !isCancelled(); ++i) {
                    AudioItem playlistItem = host.playlist.getItem(i);
                    if (playlistItem != null) {
                        String uri = playlistItem.uri;
                        boolean isCurrent = playlistItem.isSameAs(currentTrackItem);
                        if (host.cacheService.isKnown(uri)) {
                            CacheItem cacheItem = host.cacheService.getCacheItem(uri);
                            if (cacheItem.cached == true) {
                                boolean reset = false;
                                if (cacheEnabled) {
                                    if (host.cacheService != null &&
                                            cacheItem.fileName != null && cacheItem.fileName.length() > 0) {
                                        File file = new File(host.cacheService.getFilePath(cacheItem.fileName));
                                        if (!file.exists()) {
                                            reset = true;
                                        }
                                    } else {
                                        reset = true;
                                    }
                                } else {
                                    reset = true;
                                }
                                if (reset) {
                                    host.cacheService.setFlag(uri, false);
                                    changed = true;
                                }
                            } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                boolean reset = false;
                                if (cacheEnabled) {
                                    if (host.cacheService != null &&
                                            cacheItem.fileName != null && cacheItem.fileName.length() > 0) {
                                        File file = new File(host.cacheService.getFilePath(cacheItem.fileName));
                                        if (!file.exists()) {
                                            reset = true;
                                        }
                                    } else {
                                        reset = true;
                                    }
                                } else {
                                    reset = true;
                                }
                                if (reset) {
                                    CacheItem.CacheState newState = CacheItem.CacheState.NONE;
                                    host.cacheService.setState(uri, newState);
                                } else {
                                    host.cacheService.setFlag(uri, true);
                                }
                                changed = true;
                            }
                            // After validation, a QUEUED record starts downloading when
                            // auto-download is on and the track is a downloadable non-live file,
                            // and a PLAYING or STREAMING record that is not the service's current
                            // track becomes STOPPED.
                            CacheItem.CacheState currentState = cacheItem.state;
                            if (autodownload && currentState == CacheItem.CacheState.QUEUED) {
                                if (playlistItem.isDownloadable()) {
                                    if (playlistItem.type.isLiveStream() == false) {
                                        host.cacheService.downloadFile(playlistItem.uri);
                                    }
                                }
                            } else if (currentState == CacheItem.CacheState.PLAYING || currentState == CacheItem.CacheState.STREAMING) {
                                if (!syncPlaylist || !isCurrent) {
                                    host.cacheService.setState(uri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                        }
                        // The current track's record follows the player, STREAMING or PLAYING
                        // while playing and PAUSED while paused; this runs even for uris the cache
                        // service does not know.
                        if (syncPlaylist && isCurrent) {
                            boolean playing = host.audioService.isPlaying();
                            if (playing) {
                                if (host.audioService.isStreaming()) {
                                    host.cacheService.setState(uri, CacheItem.CacheState.STREAMING);
                                } else {
                                    host.cacheService.setState(uri, CacheItem.CacheState.PLAYING);
                                }
                                changed = true;
                            } else if (host.audioService.isPaused()) {
                                host.cacheService.setState(uri, CacheItem.CacheState.PAUSED);
                                changed = true;
                            }
                        }
                    }
                }
            }
            return new Boolean(changed);
        }

        @Override protected final void onCancelled() {
        }

        /**
         * The list is redrawn only when the task was not cancelled and something changed.
         */
        @Override protected final void onPostExecute(Object result) {
            Boolean playlistRefreshed = (Boolean) result;
            if (!isCancelled() && playlistRefreshed && host.recyclerView != null) {
                RecyclerView.Adapter adapter = host.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Checks in order that external storage is mounted, that the position names an item, that it
     * is not a live stream, and for a ringtone that the device has telephony, then hands the item,
     * playlist folder and type to SetRingtoneService.
     */
    private void setRingtone(int position, int type) {
        boolean ok = true;
        // "mounted" is the value of Environment.MEDIA_MOUNTED, so any other storage state stops
        // here with a toast.
        if ("mounted".equals(Environment.getExternalStorageState()) == false) {
            ok = false;
        }
        if (!ok) {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
                        getTypeName(type)), Toast.LENGTH_LONG).show();
        } else if (playlist != null) {
            AudioItem item = playlist.isValidIndex(position) ? playlist.getItem(position) : null;
            if (item != null) {
                if (item.type.isLiveStream() == true) {
                    Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
                            getTypeName(type)), Toast.LENGTH_LONG).show();
                } else {
                    if (type == RINGTONE_FLAG && !hasTelephony()) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).show();
                    } else {
                        Intent ringtoneIntent = new Intent(this, SetRingtoneService.class);
                        ringtoneIntent.putExtra("com.dalvitix.dev10.englishaudiobiblecev.SetRingtoneService.AUDIO_ITEM", item);
                        ringtoneIntent.putExtra("com.dalvitix.dev10.englishaudiobiblecev.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        ringtoneIntent.putExtra("com.dalvitix.dev10.englishaudiobiblecev.SetRingtoneService.RINGTONE_TYPE", type);
                        startService(ringtoneIntent);
                    }
                }
            } else {
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Maps RINGTONE_FLAG, NOTIFICATION_FLAG and ALARM_FLAG to display names; any other value
     * throws IllegalArgumentException.
     */
    private String getTypeName(int type) {
        String typeName;
        switch (type) {
            case RINGTONE_FLAG:
                typeName = getString(R.string.ringtone);
                break;

            case NOTIFICATION_FLAG:
                typeName = getString(R.string.notification_sound);
                break;

            case ALARM_FLAG:
                typeName = getString(R.string.alarm_sound);
                break;

            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return typeName;
    }

    /**
     * Builds share text: the title with album, artist and year in parentheses, followed by a
     * shareable uri; with no title, just the uri. For example title A, album B, year C give "A (B,
     * C)", and artist X alone gives "A (X)".
     */
    private String describeTrack(AudioItem track) {
        String trackDetails = "";

        if (track != null) {
            String trackTitle = track.title;
            if (trackTitle != null && trackTitle.length() > 0) {
                trackDetails = trackTitle;
                String trackAlbum = track.album;
                String trackArtist = track.artist;
                String trackYear = track.year;
                boolean hasAlbum = trackAlbum != null && trackAlbum.length() > 0;
                boolean hasArtist = trackArtist != null && trackArtist.length() > 0;
                boolean hasYear = trackYear != null && trackYear.length() > 0;
                if (hasAlbum || hasArtist || hasYear) {
                    trackDetails = trackTitle + " (";
                    if (hasAlbum) {
                        trackDetails += trackAlbum;
                        if (hasArtist) {
                            trackDetails += ", " + trackArtist;
                        }
                        if (hasYear) {
                            trackDetails += ", " + trackYear;
                        }
                    } else if (hasArtist) {
                        trackDetails += trackArtist;
                        if (hasYear) {
                            trackDetails += ", " + trackYear;
                        }
                    } else if (hasYear) {
                        trackDetails += trackYear;
                    }
                    trackDetails += ")";
                }
                if (track.hasShareableUri()) {
                    if (trackDetails.length() > 0) {
                        trackDetails += " ";
                    }
                    trackDetails += track.uri;
                }
            } else {
                String source = track.uri;
                if (source != null && source.length() > 0) {
                    trackDetails = track.uri;
                }
            }
        }
        // The details, empty for a null track, are always wrapped in the listening_to string.
        return getString(R.string.listening_to, trackDetails);
    }

    @Override public void onClick(View view) {
        if (view == null) {
            return;
        }
        int viewId = view.getId();
        // Play hands the service our playlist and starts at its current index, or at 0 with no
        // playlist.
        if (viewId == R.id.play) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.retryCount = 0;
                Intent intent = new Intent(audioService.getPlayAction(), null,
                        this, audioService.getClass());
                intent.putExtra("com.dalvitix.dev10.englishaudiobiblecev.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                intent.putExtra("com.dalvitix.dev10.englishaudiobiblecev.extra.PLAYER_TYPE", 0);
                startService(intent);
                String event = eventName();
                String label = getString(R.string.Audio39408_activity_title);
                Analytics.logEvent("Audio", "Play", "Audio39408");
            }
        } else if (viewId == R.id.pause) {
            if (audioService != null) {
                startService(new Intent(audioService.getPauseAction(), null,
                        this, audioService.getClass()));
            }
        } else if (viewId == R.id.stop) {
            if (audioService != null) {
                startService(new Intent(audioService.getStopAction(), null,
                        this, audioService.getClass()));
            }
        } else if (viewId == R.id.prev) {
            // Previous and next go through the service when it plays our playlist; otherwise only
            // our playlist's index moves and the list is redrawn, so nothing starts playing.
            if (isServicePlaylist()) {
                startService(new Intent(audioService.getPreviousAction(), null,
                        this, audioService.getClass()));
            } else if (playlist != null) {
                playlist.previous();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (viewId == R.id.next) {
            if (isServicePlaylist()) {
                startService(new Intent(audioService.getNextAction(), null,
                        this, audioService.getClass()));
            } else if (playlist != null) {
                playlist.next(Playlist.AdvanceReason.MANUAL);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (viewId == R.id.indicator_shuffle) {
            // The shuffle button toggles between SEQUENTIAL and SHUFFLE and shows a toast naming
            // the new state.
            Playlist.ShuffleMode shuffleMode = getShuffleMode();
            if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            } else {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        } else if (viewId == R.id.indicator_repeat) {
            Playlist.RepeatMode repeatMode = getRepeatMode();
            // The repeat button cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF.
            switch (repeatMode) {
                case OFF:
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                    		getString(R.string.repeating_current_song));
                    break;
                case ONE_TRACK:
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                    		getString(R.string.repeating_all_songs));
                    break;
                case ALL_TRACKS:
                    setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Expands the refresh item's action view as a spinner; if the menu has no item yet, the
     * request is remembered in refreshPending.
     */
    private void startRefreshAnimation() {
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            refreshPending = false;
        } else {
            refreshPending = true;
        }
    }

    /**
     * Collapses the spinner if present and always clears refreshPending, so a later menu creation
     * does not restart it.
     */
    private void stopRefreshAnimation() {
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        refreshPending = false;
    }

    /**
     * Redraws seek bar, times, title and buttons from the service when it plays our playlist;
     * otherwise it resets everything to an idle state with the no_track placeholder.
     */
    private void refreshPlaybackUi() {
        // The seek bar is looked up on every call, which also restores it after onStop cleared the
        // field.
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if ((audioService != null && isServicePlaylist())) {
                seekBar.setEnabled(true);

                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());
                    boolean setTitle = false;
                    // The title is rewritten only when it is unset or showing the placeholder, or
                    // the view was forgotten, so an error or custom text is not replaced.
                    if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                        setTitle = true;
                    }
                    if (setTitle) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    int seekPosition = audioService.getCurrentPosition();
                    if (seekPosition != -1) {
                        seekBar.setProgress(seekPosition);
                        setCurrentTime(TimeFormatter.format(seekPosition));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                    int totalTime = audioService.getDuration();
                    // A duration of -1 shows 0:00 as the total.
                    if (totalTime != -1) {
                        setTotalTime(TimeFormatter.format(totalTime));
                    } else {
                        setTotalTime("0:00");
                    }
                    // Polling starts only while playing; progressRunnable stops itself once
                    // playback ends.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressRunnable, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }

                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        // Only user drags seek; setProgress calls from polling and broadcasts
                        // arrive with fromUser false and do not loop back into the service.
                        if (fromUser && audioService != null) {
                            if (isServicePlaylist()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTime(TimeFormatter.format(progress));
                        }
                    }
                    @Override public final void onStartTrackingTouch(SeekBar seekBar) { }
                    @Override public final void onStopTrackingTouch(SeekBar seekBar) { }
                });

                boolean playing = audioService.isPlaying();
                setPlayButtonState(playing);
            } else {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                setPlayButtonState(false);
                setCurrentTime("0:00");
                setTotalTime("0:00");
                setTrackTitle(getString(R.string.no_track));

                stopBlinking();

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Asks the playlist manager to load the saved playlist file no older than the given age; the
     * answer arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
     */
    private void loadPlaylist(long maxAgeMillisecs) {
        Intent refreshPlaylistIntent = new Intent("com.dalvitix.dev10.englishaudiobiblecev.Audio39408.PlaylistManager.action.LOAD", null,
                this, Audio39408_PlaylistManager.class);
        refreshPlaylistIntent.putExtra("com.dalvitix.dev10.englishaudiobiblecev.PlaylistManager.extra.FILENAME", "Audio39408_playlist.json");
        refreshPlaylistIntent.putExtra("com.dalvitix.dev10.englishaudiobiblecev.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillisecs);
        startService(refreshPlaylistIntent);
    }

    /**
     * Places the current playlist in the manager's static slot and then starts the save, so the
     * manager writes this exact object.
     */
    private void savePlaylist() {
        Intent savePlaylistIntent = new Intent("com.dalvitix.dev10.englishaudiobiblecev.Audio39408.PlaylistManager.action.SAVE", null,
                this, Audio39408_PlaylistManager.class);
        savePlaylistIntent.putExtra("com.dalvitix.dev10.englishaudiobiblecev.PlaylistManager.extra.FILENAME", "Audio39408_playlist.json");
        Audio39408_PlaylistManager.setCurrentPlaylist(playlist);
        startService(savePlaylistIntent);
    }

    /**
     * Returns without handing over when the service holds an unrelated playlist; otherwise the
     * service's actual current track is found in the new list (by item, then by uri) and selected,
     * and the service then receives the new list with its player state.
     */
    private void syncPlaylist(Playlist displayPlaylist) {
        // Hand the loaded playlist to the player, keeping its current track and state
        if (audioService != null && displayPlaylist != null) {
            Playlist serviceList = audioService.getPlaylist();
            if (serviceList != null) {
                Playlist.checkState();
                if (!serviceList.matches(playlist)) {
                    if (!serviceList.isSamePlaylist(displayPlaylist)) {
                        return;
                    }
                    // Verify if the current track is *actually* the current track
                    int currentTrack = serviceList.getCurrentIndex();
                    // For example, if the service's list says index 5 but the service is playing a
                    // track whose uri sits at index 7 of the new list, index 7 is selected.
                    if (currentTrack == -1 || AudioItem.areSame(serviceList.getItem(currentTrack), audioService.getCurrentItem()) == false) {
                        AudioItem audioItem = audioService.getCurrentItem();
                        if (audioItem != null) {
                            currentTrack = displayPlaylist.indexOf(audioItem);
                            if (currentTrack == -1) {
                                // Need to be more flexible in case URIs are equivalent but different
                                currentTrack = displayPlaylist.indexOfUri(audioItem.uri);
                            }
                        } else {
                            currentTrack = -1;
                        }
                    }
                    // Sync track selection because PlaylistAdapter displays the current track
                    // based on the current selection.
                    if (displayPlaylist.isValidIndex(currentTrack)) {
                        displayPlaylist.setCurrentIndex(currentTrack);
                    }
                }
                // A null service list skips this step but the new list is still handed to the
                // service below.
                displayPlaylist.playerState = audioService.getState();
            }
            audioService.setPlaylist(displayPlaylist);
            audioService.retryCount = 0;
        }
    }

    /**
     * Shows pause while playing our playlist and play otherwise; exactly one of the two buttons is
     * visible after a call when both exist.
     */
    private void setPlayButtonState(boolean playing) {
        playing = playing && isServicePlaylist();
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

    /**
     * SHUFFLE keeps the current drawable and tints it active; SEQUENTIAL and any other mode reset
     * the plain shuffle drawable with the inactive tint.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode) {
        ImageButton shuffleIcon = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleIcon != null) {
            switch (shuffleMode) {
                case SEQUENTIAL:
                    shuffleIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIcon.setColorFilter(tintInactive, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    shuffleIcon.setColorFilter(tintActive, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    shuffleIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIcon.setColorFilter(tintInactive, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * ONE_TRACK uses the repeat-one drawable, ALL_TRACKS the plain one, and both are tinted
     * active; in ALL_TRACKS the second setColorFilter call replaces the first.
     */
    private void updateRepeatIcon(Playlist.RepeatMode repeatMode) {
        ImageView repeatIcon = (ImageView)findViewById(R.id.indicator_repeat);
        if (repeatIcon != null) {
            switch (repeatMode) {
                case OFF:
                    repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIcon.setColorFilter(tintInactive, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatIcon.setColorFilter(tintActive, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIcon.setColorFilter(ThemeUtils.getAttributeColor(this, R.attr.colorPrimary));
                    repeatIcon.setColorFilter(tintActive, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIcon.setColorFilter(tintInactive, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Null or empty messages are ignored; the shared Toast gets the new text and is shown again.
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
     * The label is looked up once and kept; a missing label makes the call a no-op.
     */
    private void setTotalTime(String totalTimeString) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(totalTimeString);
        }
    }

    private void setCurrentTime(String currentTimeString) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(currentTimeString);
        }
    }

    private void setTrackTitle(String title) {
        // statusText is updated even when the view is missing, so the title still reaches the
        // saved state.
        statusText = title;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    /**
     * Stops blinking only once the label has been looked up, and makes it visible so it is not
     * left hidden mid-blink.
     */
    private void stopBlinking() {
        if (blinkRunnable != null && currentTimeView != null) {
            blinkRunnable.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Handles a live-stream metadata result: clears the task and selection at once, then on the UI
     * thread replaces the progress dialog with the results dialog built from the metadata.
     */
    void showTrackInfo(final AudioItem audioItem, final StreamMetadata metadata) {
        trackInfoTask = null;
        selectedItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override public final void run() {
                    removeDialog(TRACK_INFO_DIALOG);
                    // With real metadata, the song title follows the track title after a blank
                    // line, for example "Radio", a blank line, then "Song"; a non-zero status
                    // reads as online, and the listener and bitrate lines follow.
                    if (metadata != null && metadata != StreamMetadata.empty()) {
                        String ls = System.getProperty("line.separator");
                        String streamTitle = metadata.getSongTitle();
                        if (streamTitle.length() > 0) {
                            trackInfoTitle = audioItem.title + ls + ls + streamTitle;
                        } else {
                            trackInfoTitle = audioItem.title;
                        }
                        trackInfoShoutcast = getString(metadata.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + ls +
                                getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners) + ls +
                                getString(R.string.metadata_peak_listeners, metadata.peakListeners) + ls +
                                getString(R.string.metadata_max_listeners, metadata.maxListeners) + ls +
                                getString(R.string.metadata_bitrate, metadata.bitrate);
                    } else {
                        trackInfoTitle = audioItem.title;
                        trackInfoShoutcast = "";
                    }
                    // Live streams have no artist, album or year, so those sections are hidden.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = audioItem.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(TRACK_INFO_RESULTS_DIALOG);

                    // Logs whether the stream's source differed from the last invalid one.
                    if (isNewSource(audioItem.uri)) {
                        Analytics.logDetail("Audio", "Show Track Info", "Valid 7.html");
                    } else {
                        Analytics.logDetail("Audio", "Show Track Info", "Invalid 7.html");
                    }
                }
            });
        }
    }

    /**
     * Returns false for a null source; otherwise true when the source differs from
     * lastInvalidSource, so with no invalid source recorded any non-null source is new.
     */
    private boolean isNewSource(String source) {
        boolean hasSource = false;

        if (source != null) {
            hasSource = !source.equals(lastInvalidSource);
        }
        return hasSource;
    }

    @Override protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        switch(id) {
            case Audio39408.TRACK_INFO_RESULTS_DIALOG:
                // A new content view is inflated each time the dialog is created, and
                // onPrepareDialog fills it.
                trackInfoView =
                    LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                AlertDialog.Builder dialogBuilder =
                    new AlertDialog.Builder(this);

                dialog = (Dialog) dialogBuilder.setTitle(R.string.track_info_dialog_title)
                    .setView(trackInfoView)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        // Both closing the dialog with OK and cancelling it clear
                        // showingTrackInfo, so it is not reopened after recreation.
                        @Override public void onClick(DialogInterface dialog, int which) {
                            showingTrackInfo = false;
                        }
                    })
                    .setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override public void onCancel(DialogInterface dialog) {
                            showingTrackInfo = false;
                        }
                    })
                    .create();
                break;

            case Audio39408.TRACK_INFO_DIALOG:
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);

                // Cancelling the progress dialog cancels the fetch and removes the dialog, so the
                // next request builds it afresh.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override public void onCancel(DialogInterface dialog) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            selectedItem = null;
                            removeDialog(TRACK_INFO_DIALOG);
                        }
                    }
                });
                break;

            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    /**
     * Runs on every showDialog: for the results dialog it fills each section and hides heading,
     * divider and text together when the value is empty; for the progress dialog it starts the
     * metadata fetch for selectedItem.
     */
    @Override protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        if (id == TRACK_INFO_RESULTS_DIALOG) {
            // The fields are filled only while showingTrackInfo is set and the view exists.
            if (showingTrackInfo && trackInfoView != null) {
                TextView title = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (title != null) {
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                        title.setText(trackInfoTitle);
                    } else {
                        title.setText(getString(R.string.track_has_no_title));
                    }
                }
                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artist = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (artist != null) {
                        artist.setText(trackInfoArtist);
                        artist.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.GONE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }
                    if (artist != null) {
                        artist.setVisibility(View.GONE);
                    }
                }
                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView album = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (album != null) {
                        album.setText(trackInfoAlbum);
                        album.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.GONE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.GONE);
                    }
                    if (album != null) {
                        album.setVisibility(View.GONE);
                    }
                }
                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView year = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (year != null) {
                        year.setText(trackInfoYear);
                        year.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.GONE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.GONE);
                    }
                    if (year != null) {
                        year.setVisibility(View.GONE);
                    }
                }
                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcast = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (shoutcast != null) {
                        shoutcast.setText(trackInfoShoutcast);
                        shoutcast.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.GONE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.GONE);
                    }
                    if (shoutcast != null) {
                        shoutcast.setVisibility(View.GONE);
                    }
                }
                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                TextView description = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (description != null) {
                        description.setText(trackInfoDescription);
                        description.setVisibility(View.VISIBLE);
                        final ScrollView scrollView =
                            (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // The scroll is restored after layout via post, since the new text has
                            // no height before that.
                            scrollView.post(new Runnable() {
                                @Override public final void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.GONE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.GONE);
                    }
                    if (description != null) {
                        description.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == TRACK_INFO_DIALOG) {
            if (selectedItem != null) {
                final AudioItem audioItem = selectedItem;
                if (audioItem != null) {
                    // A live stream whose source is new is fetched with MediaLoader; one matching
                    // the last invalid source skips the fetch and shows only the item's own
                    // fields.
                    if (audioItem.type.isLiveStream()) {
                        if (isNewSource(audioItem.uri)) {
                            selectedItem = audioItem;
                            final MediaLoader.LoadCallback metadataLoader = new TrackLoadListener(this, audioItem);
                            trackInfoTask = new MediaLoader(metadataLoader);
                            trackInfoTask.execute(new String[]{audioItem.uri});
                        } else {
                            showTrackInfo(audioItem, StreamMetadata.empty());
                        }
                    } else {
                        selectedItem = audioItem;
                        final MetadataCallback metadataLoader = new TrackMetadataCallback(this, audioItem);
                        // Asset tracks open through the AssetManager, with the playlist folder
                        // prefixed when set; for example folder "audio" and uri "a.mp3" open
                        // "audio/a.mp3".
                        if (audioItem.isAsset()) {
                            trackInfoTask = new AssetTrackInfoTask(metadataLoader);
                            try {
                                String fileName = audioItem.uri;
                                String folder = playlist != null ? playlist.folder : null;
                                if (folder != null && !"".equals(folder)) {
                                    fileName = folder + "/" + fileName;
                                }
                                AssetFileDescriptor descriptor = getAssets().openFd(fileName);
                                trackInfoTask.execute(new AssetFileDescriptor[]{descriptor});
                            } catch (IOException e) {
                                e.printStackTrace();
                                trackInfoTask = null;
                                selectedItem = null;
                                if (handler != null) {
                                    handler.post(new TrackInfoFallback(this, audioItem));
                                }
                            }
                        } else {
                            // Other tracks are read from their uri by RemoteMetadataTask.
                            trackInfoTask = new RemoteMetadataTask(metadataLoader);
                            trackInfoTask.execute(new String[]{audioItem.uri});
                        }
                    }
                }
            } else {
                // With no selected item the progress dialog is removed and a toast shown.
                if (handler != null) {
                    handler.post(new ToastErrorRunnable(this));
                }
                Analytics.logDetail("Audio", "Show Track Info", "Error (AudioItem null)");
            }
        }
    }

    /**
     * Context-menu group ids; the ringtone, notification and alarm groups (1, 2, 3) also serve as
     * permission request codes.
     */
    static final int CONTEXT_MENU_TRACK_INFO_GROUP = 6;

    static final int CONTEXT_MENU_STREAM_GROUP = 15;
    static final int CONTEXT_MENU_PLAY_GROUP = 11;
    static final int CONTEXT_MENU_PLAY_STREAM_GROUP = 14;
    static final int CONTEXT_MENU_CACHE_ITEM_GROUP = 12;
    static final int CONTEXT_MENU_REMOVE_CACHED_ITEM_GROUP = 13;
    static final int CONTEXT_MENU_DELETE_CACHED_ITEM_GROUP = 19;

    static final int CONTEXT_MENU_SHARE_GROUP = 4;
    static final int CONTEXT_MENU_PAUSE_GROUP = 16;
    static final int CONTEXT_MENU_STOP_GROUP = 17;
    static final int CONTEXT_MENU_RESTART_GROUP = 18;

    /**
     * Request code for the write-settings screen, checked in onActivityResult.
     */
    static final int REQUEST_CODE_WRITE_SETTINGS_PERMISSION = 50;
    static final int CONTEXT_MENU_RINGTONE_GROUP = 1;
    static final int CONTEXT_MENU_NOTIFICATION_GROUP = 2;
    static final int CONTEXT_MENU_ALARM_GROUP = 3;

    /**
     * Named preferences file and keys holding the shuffle and repeat modes.
     */
    static final String AUDIO_PREFERENCES = "com.dalvitix.dev10.englishaudiobiblecev.AudioActivity";
    static final String PLAYLIST_MODE_PREF = "PLAYLIST_MODE";
    static final String REPEAT_MODE_PREF = "REPEAT_MODE";

    /**
     * Ids of the managed track-info dialogs, used with showDialog, removeDialog and
     * onCreateDialog.
     */
    static final int TRACK_INFO_RESULTS_DIALOG = 2;
    static final int TRACK_INFO_DIALOG = 3;

    /**
     * Ringtone types sent to SetRingtoneService; getTypeName accepts only these three.
     */
    static final int RINGTONE_FLAG = 1;
    static final int NOTIFICATION_FLAG = 2;
    static final int ALARM_FLAG = 4;

    /**
     * Receives metadata for a non-live track, then dismisses the progress dialog, fills the dialog
     * fields and shows the results dialog; it keeps a reference to the activity until called.
     */
    static final class TrackMetadataCallback implements MetadataCallback {

        final Audio39408 activity;
        final AudioItem item;

        TrackMetadataCallback(Audio39408 activity, AudioItem item) {

            this.activity = activity;
            this.item = item;

        }

        @Override
        public final void onMetadata(MediaMetadata meta) {
            // The progress dialog is removed and the task and selection are cleared before the
            // results dialog opens.
            activity.removeDialog(TRACK_INFO_DIALOG);
            activity.trackInfoTask = null;
            activity.selectedItem = null;

            activity.trackInfoTitle = item.title;

            // A null result blanks artist, album and year, which hides those sections.
            if (meta != null) {

                activity.trackInfoArtist = meta.artist;
                activity.trackInfoAlbum = meta.album;
                activity.trackInfoYear = meta.year;

            } else {
                activity.trackInfoArtist = activity.trackInfoAlbum = activity.trackInfoYear = "";
            }
            // Non-live tracks have no stream status, so that section is hidden.
            activity.trackInfoShoutcast = "";
            activity.trackInfoDescription = item.description;

            activity.trackInfoScrollY = 0;
            activity.showingTrackInfo = true;
            activity.showDialog(TRACK_INFO_RESULTS_DIALOG);
            Analytics.logDetail("Audio", "Show Track Info", "MediaMetadata");
        }

    }
}

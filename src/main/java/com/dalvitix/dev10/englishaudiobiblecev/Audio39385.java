/*
 * Runs an audio playlist screen: it builds or loads a playlist, shows it in a RecyclerView, and
 * drives a bound AudioService by sending start intents for play, pause, stop, previous and next. A
 * playlist that is not expandable is built directly from resource arrays. An expandable one comes
 * from `Audio39385_PlaylistManager`, whose LOAD, EXPAND and SAVE results arrive as local
 * broadcasts and replace the `playlist` field. `onStart` binds the audio service and registers
 * three receivers, and `onStop` undoes all of it. The service connection reconciles the service's
 * playlist with the local one and carries out any one-shot auto-play request. Track info is
 * fetched through dialog 3, whose prepare step starts a lookup that later fills the `trackInfo`
 * fields and opens dialog 2.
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
import android.support.annotation.NonNull;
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

public class Audio39385 extends AndromoActivity
    implements View.OnClickListener,
               PlaylistAdapter.ContextMenuCreator,
               PlaylistAdapter.ItemClickListener {

    private static boolean firstRun = true;
    /**
     * One static helper is shared by every instance of this activity, so whatever state it holds
     * outlives a single activity object within the process. `isHelperEnabled` queries it with the
     * key "none".
     */
    private static AndromoActivity.ActivityHelper helper = new AndromoActivity.ActivityHelper();

    private int controlsBackgroundColor;
    /**
     * Primary and secondary start with the same value. `applyToolbarColors` then replaces primary
     * from the controls argument or the toolbar theme, and derives secondary from that theme.
     */
    private int primaryColor = 0xDFFFFFFF;
    private int secondaryColor = 0xDFFFFFFF;

    private static final long ONE_DAY_IN_MILLIS = 86400000L;

    /**
     * The same playlist id is assigned in `onCreate` and in `requestPlaylistExpand`. Playlists
     * built directly and playlists produced by expansion therefore share one id, which the
     * `isSamePlaylist` comparisons against the service's playlist depend on.
     */
    private static final String PLAYLIST_ID = "Audio39385/playlist_341947_214224_39385";
    /**
     * Name of the playlist file used by the playlist manager. `requestLoadPlaylist`,
     * `savePlaylistFile`, `requestPlaylistExpand` and the load PendingIntent built for
     * download-then-play all pass this same name.
     */
    private static final String PLAYLIST_FILE_NAME = "Audio39385_playlist.json";
    /**
     * Keys in the `PREFS_NAME` preferences file. Each holds an enum `name()` string: `REPEAT_MODE`
     * for `Playlist.RepeatMode` and `PLAYLIST_MODE` for `Playlist.ShuffleMode`. `getRepeatMode`
     * and `getShuffleMode` read them back with `valueOf`.
     */
    private static final String REPEAT_MODE = "REPEAT_MODE";
    private static final String PLAYLIST_MODE = "PLAYLIST_MODE";
    /**
     * The shuffle and repeat modes go into this named preferences file. The list scroll row,
     * player state and current track go to `getPreferences`, which is a separate per-activity
     * file, so clearing one leaves the other intact.
     */
    private static final String PREFS_NAME = "com.dalvitix.dev10.englishaudiobiblecev.AudioActivity";

    /**
     * The permission is requested by this literal string in both the check and the request calls.
     * The same literal must therefore be used in both places.
     */
    private static final String WRITE_EXTERNAL_STORAGE = "android.permission.WRITE_EXTERNAL_STORAGE";

    @Override
    protected final boolean isHelperEnabled() {
        return helper.isEnabled(this, "none");
    }

    @Override
    public final String[] getActivityClasses() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    @Override
    protected final String getActivityTitle() {
        return getString(R.string.Audio39385_activity_title);
    }

    @Override
    protected final void setContentLayout() {
        setContentView(R.layout.audio_main);
    }

    /**
     * A `backgroundColor` of -1 leaves the controls bar's background untouched. The `controls`
     * value is passed on unchanged, and there -1 means the primary color is taken from the toolbar
     * theme instead of being given explicitly.
     */
    @Override
    protected final void applyThemeColors(int backgroundColor, int controls) {
        if (backgroundColor != -1) {
            controlsBackgroundColor = backgroundColor;
            LinearLayout layout = (LinearLayout)findViewById(R.id.music_controls);
            if (layout != null) layout.setBackgroundColor(controlsBackgroundColor);
        }
        applyToolbarColors(controls);
    }

    /**
     * An explicit `controls` color wins. With -1, the primary color comes from the toolbar theme's
     * foreground. If the theme attribute resolves to resource id 0, the previous `primaryColor`
     * stays. Secondary starts equal to primary and is then derived from the same theme. Play,
     * pause, previous, next, the title and both time labels use primary, while the shuffle and
     * repeat indicators use secondary.
     */
    private void applyToolbarColors(int controls) {
        if (controls != -1) {
            primaryColor = controls;
        } else {
            int resid = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            if (resid != 0) {
                primaryColor = ThemeUtils.getForegroundColor(ThemeUtils.getThemedContext(this, resid));
            }
        }
        secondaryColor = primaryColor;
        // The theme attribute is looked up a second time here. The secondary color is therefore
        // derived from the theme even when an explicit `controls` color was given, provided the
        // attribute exists.
        int resid = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        if (resid != 0) {
            secondaryColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, resid), primaryColor);
        }
        ImageView view = (ImageView)findViewById(R.id.play);
        if (view != null) view.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        view = (ImageView) findViewById(R.id.pause);
        if (view != null) view.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        TextView textView = (TextView)findViewById(R.id.track_title);
        if (textView != null) textView.setTextColor(primaryColor);
        textView = (TextView)findViewById(R.id.time_current);
        if (textView != null) textView.setTextColor(primaryColor);
        view = (ImageView)findViewById(R.id.prev);
        if (view != null) view.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        view = (ImageView)findViewById(R.id.next);
        if (view != null) view.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        view = (ImageView) findViewById(R.id.indicator_shuffle);
        if (view != null) view.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        view = (ImageView)findViewById(R.id.indicator_repeat);
        if (view != null) view.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        textView = (TextView)findViewById(R.id.time_total);
        if (textView != null) textView.setTextColor(primaryColor);
    }

    /**
     * The local playlist. It stays null until `onCreate` builds it or a LOADED or EXPANDED
     * broadcast supplies it, which is why almost every method checks it. It may also be swapped
     * for the service's own instance in `onServiceConnected`.
     */
    private Playlist playlist;
    /**
     * Within this class it is only read, as the argument to `PlaybackLabels.getLabel` for the
     * fallback share text used when no other text could be built.
     */
    int currentTrackIndex = -1;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * Re-read from `PodcastPreferences` on every `onStart`, so a preference change takes effect
     * the next time the screen becomes visible.
     */
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * `isTrackInfoUrlNew` compares item URIs against this value, and a live stream whose URI
     * equals it is not queried again. It is carried across recreation through the saved-state
     * bundle. `volatile` makes a write from another thread visible to the main thread that reads
     * it.
     */
    volatile String lastBadUrl;
    /**
     * Non-null only after `cacheConnection` has connected. While it is null, the download and
     * delete context actions fall back to start intents sent to `AudioCacheService`, and pausing a
     * download or resetting progress is skipped.
     */
    private AudioCacheService cacheService;
    private TrackInfoTask cacheSession;
    /**
     * A single Toast is kept and reused by `showToast`. Quick successive mode changes therefore
     * replace its text rather than stacking several toasts.
     */
    private Toast toast = null;
    /**
     * A cached lookup of the title view. `onStop` and `playTrack` set it to null so the next
     * `setTrackTitle` finds the view again. `updatePlayerControls` also treats null as "no title
     * shown yet" and takes the service's text then.
     */
    private TextView trackTitleView;
    /**
     * Holds the last text passed to `setTrackTitle`. It is saved in the bundle and compared with
     * the `no_track` string in several places to decide whether the current title is only the
     * placeholder.
     */
    private String statusText;
    private AudioService audioService;
    /**
     * `audioServiceBound` becomes true in `onServiceConnected`. `bindingRequested` is set whenever
     * a bind is issued, by `onStart` or `playTrack`. `onStop` clears both after unbinding.
     */
    private boolean audioServiceBound = false;
    private boolean bindingRequested = false;
    /**
     * One connection object serves both the `onStart` and the `playTrack` bindings. Its connect
     * callback is the one place where the local and service playlists are reconciled and where a
     * pending auto-play is carried out.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder binder) {
            // The binder is expected to be a ServiceBinder that holds a reference to the service;
            // `get()` can yield null, so every later use checks `audioService` again.
            audioService = (AudioService) ((ServiceBinder) binder).service.get();
            audioServiceBound = true;
            // The controls are refreshed as soon as the service is known. The seek bar, the times
            // and the title then reflect whatever the service is already playing, before the
            // playlist handover below.
            updatePlayerControls();
            if (audioService != null && isCurrentPlaylistPlaying()
                    && audioService.getState() == AudioService.PlaybackState.Paused) {
                startBlinking();
            }

            // Prefer the playlist from the audio service only if it has tracks, else stick with local playlist
            if (playlist != null && audioService != null) {
                Playlist serviceList = audioService.getPlaylist();
                // If the service has no tracks, it adopts this activity's playlist. Playback
                // restarts from the beginning, with resume turned off.
                if (serviceList == null || serviceList.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.retryCount = 0;
                    audioService.setAutoPlay(false);
                } else if (playlist.isSamePlaylist(serviceList)) {
                    // When the service already holds this same playlist, the local field is
                    // switched to the service's instance. Both sides then share one object,
                    // including its current index and player state. When the service holds a
                    // different, non-empty playlist, neither list is changed.
                    playlist = serviceList;
                    audioService.retryCount = 0;
                    audioService.setAutoPlay(false);

                    // The adapter is pointed at the adopted instance, so its rows read the same
                    // current index and player state that the service updates.
                    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();

                    if (adapter != null) {
                        adapter.setPlaylist(serviceList);
                    }
                }
                // An auto-play request is used only once. Both markers are reset here so a later
                // reconnect does not start the track again.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    playTrack(0);
                    autoPlayPending = false;
                }
            }
            // The mode indicators are refreshed on every connect, even when `playlist` is still
            // null. `getShuffleMode` and `getRepeatMode` read the preferences first, so the
            // indicators can be drawn without a playlist.
            updateModeButtons();
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            // Only `audioServiceBound` is cleared here. `audioService` keeps its reference and
            // `bindingRequested` keeps its value.
            audioServiceBound = false;
        }
    };
    private boolean cacheServiceBound;
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder binder) {
            cacheService = (AudioCacheService) ((ServiceBinder) binder).service.get();
            cacheServiceBound = true;
            cacheService.loadAndMerge("audio_cache.dat");
            cacheService.selectCacheFile("Audio39385_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            cacheServiceBound = false;
            cacheSession = null;
        }
    };
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * These two fields carry one ringtone, notification or alarm request through the explanation
     * dialogs, the settings screen and the permission result. A value of -1 in either means
     * nothing is pending, and every decline, cancel or result path resets both.
     */
    private int pendingRequestCode = -1;
    private int pendingItemId = -1;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * None of these flags is changed in this class. The context menu therefore offers only track
     * info and share, and the ringtone, notification and alarm branches are reached only if those
     * flags are turned on.
     */
    private boolean ringtoneEnabled = false;
    private boolean notificationEnabled = false;
    private boolean alarmEnabled = false;
    private boolean shareEnabled = true;
    private boolean shareMenuEnabled = true;
    /**
     * Every receiver here is registered with the in-process LocalBroadcastManager. They therefore
     * see only broadcasts sent through that manager inside this app, not system-wide broadcasts.
     */
    private LocalBroadcastManager broadcastManager;

    /**
     * The two time labels are looked up lazily by `setTotalTimeText` and `setCurrentTimeText` and
     * then kept. `seekBar`, by contrast, is looked up again on every `updatePlayerControls` call
     * and set to null in `onStop`.
     */
    private TextView totalTimeView;
    private TextView currentTimeView;
    private SeekBar seekBar;

    private ImageButton pauseButton;
    private ImageButton playButton;

    /**
     * This is the phase of the blink. On each tick the runnable shows the label when the flag is
     * true, hides it when it is false, and then flips the flag, so the label alternates between
     * visible and invisible.
     */
    private boolean blinkVisible = false;

    // Toggles the current time text on and off while playback is paused
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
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
     * Created without a Looper argument while the activity is being constructed, so it is bound to
     * the main thread. `showTrackInfo` and the asset error path post their dialog work through it
     * so that work runs there.
     */
    private final Handler handler = new Handler();

    /**
     * `onStop` cancels it with interruption allowed and then clears it.
     */
    private CacheSyncTask cacheTask;

    /**
     * A value of -1 means no auto-play is requested. `onCreate` reads it from the `AutoPlayTrack`
     * intent extra on a fresh start. Either `refreshPlaylistAdapter` or `onServiceConnected`
     * consumes it, whichever first sees both a playlist and a bound service, and both reset it to
     * -1.
     */
    private int autoPlayTrack = -1;
    private boolean autoPlayPending;
    /**
     * True when the track resource arrays must be expanded by the playlist manager. It decides
     * whether `onRestart` and `onStop` talk to the manager and whether the refresh menu item
     * exists. It is also saved across recreation.
     */
    private boolean playlistExpandable;
    private int displayRotation = -1;

    /**
     * Posted on the seek bar's message queue, so it always runs on the main thread. Both
     * `updatePlayerControls` and the runnable itself post it with a 1000 ms delay while the
     * service is playing.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            // The updater stops quietly once the service or the seek bar is gone. `onStop` nulls
            // `seekBar`, so the loop ends when the activity stops.
            if (audioService == null) return;
            if (seekBar == null) return;
            int position = audioService.getCurrentPosition();
            if (position != -1) {
                seekBar.setProgress(position);
                setCurrentTimeText(TimeFormatter.format(position));
            } else {
                // A position of -1 means there is no known position. The bar is given -1 directly,
                // while the text shows "0:00".
                seekBar.setProgress(position);
                setCurrentTimeText("0:00");
            }
            // The updater reschedules itself every 1000 ms only while audio is playing. After a
            // pause it runs once and stops, and `updatePlayerControls` starts it again.
            if (audioService.isPlaying()) {
                seekBar.postDelayed(progressUpdater, 1000L);
            }
        }
    };

    /**
     * The order of steps matters here. State is restored from the bundle first, because a restored
     * `showingTrackInfo` or `pendingItem` decides the cache age passed to the playlist manager.
     * The playlist is then built or requested, and the toolbar colors are applied last, after the
     * control views exist.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Fetched first, because `onStart`, which follows `onCreate`, registers all three
        // receivers with this manager.
        broadcastManager = LocalBroadcastManager.getInstance(this);

        setActivityTitle(R.string.Audio39385_activity_title);
        // In the unexpanded layout the `music_controls` id belongs to a ViewStub. Inflating the
        // stub replaces it with the `music_controls` layout.
        ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            // An inflated id of -1 leaves the inflated layout with its own id. That is why
            // `applyColors` can still find `R.id.music_controls` after the stub has been replaced.
            stub.setInflatedId(-1);
            View inflated = stub.inflate();
            // If inflation gives nothing, the stub is hidden so it takes no space. All control
            // lookups below tolerate missing views.
            if (inflated == null) stub.setVisibility(View.GONE);
        }
        // Set up listeners for the player control buttons
        if (playButton == null) playButton = (ImageButton)findViewById(R.id.play);
        // All six control buttons send their clicks to this activity's `onClick`, which tells them
        // apart by view id. Any button missing from the layout simply gets no listener.
        if (playButton != null) playButton.setOnClickListener(this);
        if (pauseButton == null) pauseButton = (ImageButton)findViewById(R.id.pause);
        if (pauseButton != null) pauseButton.setOnClickListener(this);
        ImageButton button = (ImageButton)findViewById(R.id.prev);
        if (button != null) button.setOnClickListener(this);
        button = (ImageButton)findViewById(R.id.next);
        if (button != null) button.setOnClickListener(this);

        button = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (button != null) button.setOnClickListener(this);
        button = (ImageButton)findViewById(R.id.indicator_repeat);
        if (button != null) button.setOnClickListener(this);

        // `setHasFixedSize` is called right after the lookup without a null check. The layout must
        // therefore contain `R.id.recycler`, and later code uses `recyclerView` freely on that
        // basis.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // A restored pending track-info item counts as an existing playlist. This lets the cached
        // playlist file be accepted regardless of its age.
        boolean hasPlaylist = false;

        if (savedInstanceState != null) {

            // Restored before the playlist setup below, because a restored `showingTrackInfo`
            // forces a maximum cache age of 0 in the request to the playlist manager.
            showingTrackInfo = savedInstanceState.getBoolean(BUNDLE_SHOWING_TRACK_INFO);
            lastBadUrl = savedInstanceState.getString(BUNDLE_LAST_BAD_7_HTML);
            // A restored `pendingItem` is the item that `onPrepareDialog` reads for dialog 3. When
            // it is present, `hasPlaylist` is also set.
            pendingItem = (AudioItem) savedInstanceState.getParcelable(BUNDLE_GETTING_TRACK_INFO);
            if (pendingItem != null) {
                hasPlaylist = true;
            }

            // Restore trackInfo related fields if in the middle of showing trackInfo
            trackInfoTitle = savedInstanceState.getString(BUNDLE_TRACK_INFO_TITLE);
            trackInfoAlbum = savedInstanceState.getString(BUNDLE_TRACK_INFO_ALBUM);
            trackInfoArtist = savedInstanceState.getString(BUNDLE_TRACK_INFO_ARTIST);
            trackInfoYear = savedInstanceState.getString(BUNDLE_TRACK_INFO_YEAR);
            trackInfoShoutcast = savedInstanceState.getString(BUNDLE_TRACK_INFO_SHOUTCAST);
            trackInfoDescription = savedInstanceState.getString(BUNDLE_TRACK_INFO_DESCRIPTION);
            trackInfoScrollY = savedInstanceState.getInt(BUNDLE_TRACK_INFO_SCROLL_Y, 0);

            // Status text and refresh action state
            statusText = savedInstanceState.getString(BUNDLE_STATUS_TEXT);
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            // These two flags are restored so that `onCreateOptionsMenu`, which runs later, can
            // rebuild the refresh item and show its progress again after recreation.
            startProgressWhenReady = savedInstanceState.getBoolean(BUNDLE_START_PROGRESS_WHEN_ACTION_READY);
            needRefreshAction = savedInstanceState.getBoolean(BUNDLE_NEED_REFRESH_ACTION);

            playlistExpandable = savedInstanceState.getBoolean(BUNDLE_PLAYLIST_IS_EXPANDABLE);
        }

        // Track to auto-play, if requested
        Intent intent = getIntent();
        if (intent != null && savedInstanceState == null) {
            // The extra is read only on a fresh start. After recreation `autoPlayTrack` stays -1,
            // so a track requested by the launching intent is not started a second time.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            // The result of this call is not used; reading the extra has no effect on state.
            intent.getBooleanExtra("fromNotification", false);
        }
        // Auto-play of the first track is never requested from `onCreate`. Only an explicit
        // `AutoPlayTrack` index (0 or more) plays anything.
        autoPlayPending = false;

        // Only set up the playlist here when the playlist manager isn't already loading or expanding it
        if (!Audio39385_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio39385_track_types,
                    R.array.Audio39385_track_files);
            if (playlistExpandable) {
                // Expandable playlists always get the refresh menu item, which
                // `onCreateOptionsMenu` keeps only when this flag is set.
                needRefreshAction = true;
                // The maximum cache age is 0 when restoring track-info state or a pending item,
                // and otherwise one day. `ONE_DAY_IN_MILLIS` is 24 × 60 × 60 × 1000 = 86,400,000
                // ms.
                long minCacheTime = (showingTrackInfo || hasPlaylist)? 0L : ONE_DAY_IN_MILLIS;
                // This asks the manager to load the saved file. A `PLAYLIST_NOT_LOADED` reply
                // makes `PlaylistManagerReceiver` start an expansion instead, and a
                // `PLAYLIST_LOADED` reply installs the loaded playlist.
                requestLoadPlaylist(minCacheTime);
            } else {
                // A playlist that is not expandable is built synchronously from the four resource
                // arrays. It takes its modes from the preferences and this class as owner, and it
                // is shown at once without involving the manager.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.id = PLAYLIST_ID;
                Playlist.PlaylistBuilder tracksBuilder = builder.addTracks(this,
                        R.array.Audio39385_track_files,
                        R.array.Audio39385_track_titles,
                        R.array.Audio39385_track_descriptions,
                        R.array.Audio39385_track_types);
                tracksBuilder.loadMode = Playlist.LoadMode.AUTOMATIC;
                tracksBuilder.shuffleMode = getShuffleMode();
                tracksBuilder.repeatMode = getRepeatMode();
                tracksBuilder.ownerClassName = getClass().getName();
                playlist = tracksBuilder.build();
                // On a fresh start `audioService` is still null here, so the auto-play part of
                // `refreshPlaylistAdapter` is skipped. `onServiceConnected` plays the requested
                // track once the binding completes.
                refreshPlaylistAdapter();
            }
        } else {
            // After a restore, `playlistExpandable` and `needRefreshAction` already came from the
            // bundle, so they are recalculated only on a fresh start.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio39385_track_types,
                        R.array.Audio39385_track_files);
                needRefreshAction = playlistExpandable;
            }
            // This shows the refresh progress while an expansion started earlier is still running.
            // If the menu does not exist yet, the request is remembered until it does.
            if (Audio39385_PlaylistManager.isExpanding(this)) {
                showRefreshItem();
            }
        }

        // While this screen is in front, the hardware volume keys adjust the music stream, even
        // when nothing is playing.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout adContentLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
        // `refreshAds` repeats this same banner load into the same layout.
        AdManager.loadBanner(this, adContentLayout);

        WindowManager windowManager = (WindowManager)getSystemService(Context.WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // The toolbar colors are applied once from the theme here. A value of -1 means no explicit
        // controls color was given.
        applyToolbarColors(-1);
    }

    @Override
    protected void onStart() {
        super.onStart();
        playerType = PodcastPreferences.getPlayerType(this);
        // `bindingRequested` stops a second `bindService` call between the request and
        // `onServiceConnected`. `playTrack` can also request a binding.
        if (!audioServiceBound && !bindingRequested) {
            bindingRequested = true;
            // The bind intent carries the START action and a `PLAYER_TYPE` extra.
            // `BIND_AUTO_CREATE` creates the service if it is not already running, so binding
            // alone brings it up.
            Intent bindIntent = new Intent("com.dalvitix.dev10.englishaudiobiblecev.audio.action.START", null, this,
                    AudioService.class);
            bindIntent.putExtra("com.dalvitix.dev10.englishaudiobiblecev.extra.PLAYER_TYPE", 0);
            // The extra's player type is fixed at 0 here. The `playerType` field read just above
            // is not passed on.
            bindService(bindIntent, audioConnection, Context.BIND_AUTO_CREATE);
        }
        // Each receiver is registered only if it is null. `onStop` unregisters and nulls all
        // three, so registrations never pile up across start/stop cycles.
        if (audioServiceReceiver == null) {
            // Five service actions are filtered here. `AudioServiceReceiver` drops every one of
            // them unless the service holds this screen's playlist.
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
        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.dalvitix.dev10.englishaudiobiblecev.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.dalvitix.dev10.englishaudiobiblecev.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                broadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }
        if (playlistManagerReceiver == null) {
            // The playlist manager reports a load, a failed load, a save, an expansion and errors
            // through these five actions. All of them are handled by `PlaylistManagerReceiver`.
            IntentFilter filter = new IntentFilter("com.dalvitix.dev10.englishaudiobiblecev.Audio39385.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.dalvitix.dev10.englishaudiobiblecev.Audio39385.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.dalvitix.dev10.englishaudiobiblecev.Audio39385.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.dalvitix.dev10.englishaudiobiblecev.Audio39385.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.dalvitix.dev10.englishaudiobiblecev.Audio39385.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                broadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }
        // On a first start `audioService` is still null at this point, so the controls show the
        // no-track state until `onServiceConnected` refreshes them.
        updatePlayerControls();
    }

    /*
     * onRestart() is called when user navigates back to activity,
     * e.g. using the Up button.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        // Only expandable playlists are refreshed on return. An EXPANDED status triggers a new
        // expansion, and a SAVED status reloads the file if it is at most a day old.
        if (playlistExpandable) {
            AdManager.refresh();

            // Status values other than EXPANDED and SAVED leave the current playlist as it is and
            // send nothing to the manager.
            PlaylistStatus status = Audio39385_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                requestPlaylistExpand();
            } else if (status == PlaylistStatus.SAVED) {
                // Only accept a saved playlist file that is at most one day old
                requestLoadPlaylist(ONE_DAY_IN_MILLIS);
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
        // The list scroll position and player state are saved on every pause, so
        // `refreshPlaylistAdapter` can restore them later.
        savePlaylistPosition();
        // `configChanging` is set to true only in `onRetainCustomNonConfigurationInstance`. It is
        // cleared here so it covers a single configuration change.
        configChanging = false;
    }

    @Override
    public final void refreshAds() {
        super.refreshAds();
        LinearLayout adContentLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
        AdManager.loadBanner(this, adContentLayout);
    }

    @Override
    protected void onStop() {
        super.onStop();
        if (playlistExpandable) {
            // The file is not saved while the manager is already saving or expanding. A save at
            // that moment could compete with the manager's own write.
            if (!Audio39385_PlaylistManager.isSavingOrExpanding(this)) {
                savePlaylistFile();
            }
        }
        // `cancel(true)` interrupts the worker thread. The task's loops also check `isCancelled`
        // between tracks, and its `onPostExecute` skips the redraw for a cancelled run.
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }
        // Unbinding also clears `bindingRequested`, so the next `onStart` binds again.
        if (audioServiceBound) {
            unbindService(audioConnection);
            audioServiceBound = false;
            bindingRequested = false;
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
        // Both views are nulled so they are looked up again after a restart. Nulling `seekBar`
        // also ends the `progressUpdater` loop.
        trackTitleView = null;
        seekBar = null;
        // Collapsing the refresh view also clears `startProgressWhenReady`. If an expansion is
        // requested again after a restart, `requestPlaylistExpand` shows the progress once more.
        hideRefreshItem();
    }

    @Override
    protected void onDestroy() {
        // A running track-info task is cancelled here so its callback does not reach a destroyed
        // activity.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        // The service reference is dropped and the blinker stopped, so no timer tick keeps
        // toggling the current-time view after the activity is gone.
        pendingItem = null;
        audioService = null;
        blinker.stop();
        super.onDestroy();
    }

    private boolean configChanging;

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        configChanging = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * These keys are shared by `onSaveInstanceState` and `onCreate`. Each put must match its get,
     * and renaming a key on only one side silently drops that value on the next restore.
     */
    private static final String BUNDLE_GETTING_TRACK_INFO = "GettingTrackInfo";
    private static final String BUNDLE_SHOWING_TRACK_INFO = "ShowingTrackInfo";
    private static final String BUNDLE_LAST_BAD_7_HTML = "LastBad7Html";
    private static final String BUNDLE_STATUS_TEXT = "StatusText";
    private static final String BUNDLE_START_PROGRESS_WHEN_ACTION_READY = "StartProgressWhenActionReady";
    private static final String BUNDLE_NEED_REFRESH_ACTION = "NeedRefreshAction";

    private static final String BUNDLE_PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";

    private static final String BUNDLE_TRACK_INFO_TITLE = "TrackInfoTitle";
    private static final String BUNDLE_TRACK_INFO_ALBUM = "TrackInfoAlbum";
    private static final String BUNDLE_TRACK_INFO_ARTIST = "TrackInfoArtist";
    private static final String BUNDLE_TRACK_INFO_YEAR = "TrackInfoYear";
    private static final String BUNDLE_TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
    private static final String BUNDLE_TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
    private static final String BUNDLE_TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";

    @Override
    public void onSaveInstanceState(Bundle info) {
        super.onSaveInstanceState(info);

        // `pendingItem` is parcelled only while a lookup is in progress. On restore, `onCreate`
        // then treats the state as already having a playlist and asks for a cache age of 0.
        if (pendingItem != null) {
            info.putParcelable(BUNDLE_GETTING_TRACK_INFO, pendingItem);
        }

        // Written even when it is null. `getString` then returns null on restore, which
        // `isTrackInfoUrlNew` treats as "no URL known to fail".
        info.putString(BUNDLE_LAST_BAD_7_HTML, lastBadUrl);

        info.putBoolean(BUNDLE_SHOWING_TRACK_INFO, showingTrackInfo);
        // The scroll offset is read only while the track-info dialog is open. Otherwise the bundle
        // has no scroll key, and restore falls back to 0.
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                info.putInt(BUNDLE_TRACK_INFO_SCROLL_Y, trackInfoScrollY);
            }
        }

        // All info strings are saved on every save, even with the dialog closed, so the values
        // last shown survive recreation whether or not dialog 2 is open.
        info.putString(BUNDLE_TRACK_INFO_TITLE, trackInfoTitle);
        info.putString(BUNDLE_TRACK_INFO_ALBUM, trackInfoAlbum);
        info.putString(BUNDLE_TRACK_INFO_ARTIST, trackInfoArtist);
        info.putString(BUNDLE_TRACK_INFO_YEAR, trackInfoYear);
        info.putString(BUNDLE_TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
        info.putString(BUNDLE_TRACK_INFO_DESCRIPTION, trackInfoDescription);
        info.putBoolean(BUNDLE_START_PROGRESS_WHEN_ACTION_READY, startProgressWhenReady);
        info.putBoolean(BUNDLE_NEED_REFRESH_ACTION, needRefreshAction);

        info.putBoolean(BUNDLE_PLAYLIST_IS_EXPANDABLE, playlistExpandable);
        info.putString(BUNDLE_STATUS_TEXT, statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle info) {
        super.onRestoreInstanceState(info);
    }

    /**
     * Set in `onCreateOptionsMenu` when `needRefreshAction` is true, and null otherwise.
     * `showRefreshItem` and `hideRefreshItem` expand or collapse its action view.
     */
    private MenuItem refreshMenuItem;
    /**
     * True when refresh progress was requested before the menu item existed. `onCreateOptionsMenu`
     * honors it, and it is saved across recreation.
     */
    private boolean startProgressWhenReady;
    private boolean needRefreshAction;

    /**
     * The playlist manager receives a playlist shell with only id, modes and owner. It fills the
     * shell with tracks from the passed resource arrays and saves it afterwards, because
     * `SAVE_AFTER_EXPANDING` is true.
     */
    private void requestPlaylistExpand() {
        Intent iPMIntent = new Intent("com.dalvitix.dev10.englishaudiobiblecev.Audio39385.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio39385_PlaylistManager.class);
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.id = PLAYLIST_ID;
        builder.loadMode = Playlist.LoadMode.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.ownerClassName = getClass().getName();
        // The shell is placed in the manager's static slot before the service is started, so the
        // slot is already set when the EXPAND intent is handled.
        Audio39385_PlaylistManager.setCurrentPlaylist(builder.build());
        iPMIntent.putExtra("com.dalvitix.dev10.englishaudiobiblecev.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio39385_track_files);
        iPMIntent.putExtra("com.dalvitix.dev10.englishaudiobiblecev.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio39385_track_titles);
        iPMIntent.putExtra("com.dalvitix.dev10.englishaudiobiblecev.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio39385_track_descriptions);
        iPMIntent.putExtra("com.dalvitix.dev10.englishaudiobiblecev.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio39385_track_types);
        iPMIntent.putExtra("com.dalvitix.dev10.englishaudiobiblecev.PlaylistManager.extra.FILENAME",
                PLAYLIST_FILE_NAME);
        iPMIntent.putExtra("com.dalvitix.dev10.englishaudiobiblecev.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(iPMIntent);

        // The refresh progress stays visible until an EXPANDED broadcast or an ERROR_EXPANDING
        // status hides it.
        showRefreshItem();
    }

    /**
     * Binds `playlist` to the list, scrolls to the saved row, and consumes a pending auto-play
     * request, but only when the service is already connected.
     */
    private void refreshPlaylistAdapter() {

        // Without the list view nothing is bound, and any auto-play request stays pending for
        // `onServiceConnected`.
        if (recyclerView == null) return;

        // The adapter is created once and later only given the new playlist, so the RecyclerView
        // keeps its adapter instance.
        if (recyclerView.getAdapter() == null) {
            // This activity implements both `PlaylistAdapter.ContextMenuCreator` and
            // `PlaylistAdapter.ItemClickListener`, so the activity itself is handed to the adapter
            // for those roles. Row layout `audio_list_row_audio39385` is used for every row.
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this,
                    playlist, R.layout.audio_list_row_audio39385));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) adapter.setPlaylist(playlist);
        }

        // Restore the scroll position from last time we were using this activity
        SharedPreferences scrollPrefs = getPreferences(MODE_PRIVATE);
        if (scrollPrefs != null) {
            // `listIndex` is written by `savePlaylistPosition`. It defaults to 0 when nothing has
            // been saved yet.
            int listIndex = scrollPrefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean playingCurrentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                // Auto-play never interrupts playback already under way. It plays only when the
                // service is stopped, or paused on a different playlist.
                if (audioService.isStopped() || (audioService.isPaused() && !playingCurrentPlaylist)) {
                    playTrack(autoPlayTrack);
                }
                // The request is cleared even when playback was already under way and nothing was
                // started, so an auto-play request is honored at most once.
                autoPlayTrack = -1;
                autoPlayPending = false;
            } else if (autoPlayPending) {
                boolean playingCurrentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !playingCurrentPlaylist)) {
                    playTrack(0);
                }
                autoPlayPending = false;
            }
        }
    }

    @Override
    public final void onItemClick(int position) {
        // Negative positions, such as `RecyclerView.NO_POSITION` (-1), are ignored before anything
        // is played or logged.
        if (position < 0) return;
        playTrack(position);
        Analytics.logEvent("Audio", "Play", "Audio39385");
    }

    /**
     * Selects the track in the local playlist, hands the whole playlist to the service, and sends
     * a play intent carrying the index. When the adapter has no item at the position, or the
     * service is not connected yet, only the index moves.
     */
    private void playTrack(int position) {
        // The playlist index is moved even when no adapter item exists at that position, in which
        // case the method returns right after.
        if (playlist != null) playlist.setCurrentIndex(position);
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = (adapter != null)? (AudioItem) adapter.getItem(position) : null;
        if (item == null) return;
        if (audioService != null) {
            // The service always receives the local playlist instance, which replaces whatever
            // playlist it was playing before.
            audioService.setPlaylist(playlist);
            audioService.retryCount = 0;
            audioService.setAutoPlay(false);
            // The play action name comes from the service itself, and the intent targets the
            // service's concrete class, so no action string is hard-coded here.
            Intent intent = new Intent(audioService.getPlayAction(), null, this,
                    audioService.getClass());
            intent.putExtra("com.dalvitix.dev10.englishaudiobiblecev.extra.TRACK_INDEX", position);
            startService(intent);

            // Make it possible to refresh trackTitleView
            trackTitleView = null;

            // Passing the play intent to `bindService` also covers the case where the service was
            // not yet bound. It connects as soon as playback is requested.
            if (!audioServiceBound) {
                bindingRequested = true;
                bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
            } else {
                // Service is already bound, so force an update of player controls
                updatePlayerControls();
            }
        }

    }

    private SharedPreferences getPrefs() {
        return getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
    }

    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toast) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        // The mode is applied to the service, the local playlist and the button, then saved under
        // `REPEAT_MODE`. All four stay in step.
        if (playlist != null) playlist.repeatMode = repeatMode;
        updateRepeatButton(repeatMode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(REPEAT_MODE, repeatMode.name());
                // `commit` writes synchronously. The new mode is therefore stored before the toast
                // shows, and an immediate `getRepeatMode` reads it back.
                editor.commit();
            }
        }
        if (toast != null && toast.length() > 0) showToast(toast);
    }

    /**
     * Applies shuffle to both the local and the service playlist. The two may be the same object
     * when `onServiceConnected` adopted the service's list, which is the case the `hasSameOrder`
     * check guards against.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toast) {
        Playlist sPlaylist;
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            // Switching to SHUFFLE reorders the local list each time; switching to SEQUENTIAL
            // leaves the order as it is.
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) playlist.shuffle();
        }
        if (audioService != null) {
            sPlaylist = audioService.getPlaylist();
        } else {
            sPlaylist = null;
        }
        if (sPlaylist != null) {
            sPlaylist.shuffleMode = shuffleMode;
            // The service's list is reshuffled only if its order differs from the local one. When
            // both are the same shuffled instance, it is not shuffled twice.
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE && (playlist == null || !sPlaylist.hasSameOrder(playlist))) {
                sPlaylist.shuffle();
            }
        }

        updateShuffleButton(shuffleMode);

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(PLAYLIST_MODE, shuffleMode.name());
                editor.commit();
            }
        }
        if (toast != null && toast.length() > 0) showToast(toast);
    }

    private Playlist.RepeatMode getRepeatMode() {
        SharedPreferences prefs = getPrefs();
        Playlist.RepeatMode repeatMode = null;
        if (prefs != null) {
            // The value is stored as the enum's `name()`. `valueOf` throws on a stored name that
            // is not a `RepeatMode`, so the null fallbacks below apply only when no prefs exist.
            repeatMode = Playlist.RepeatMode.valueOf(prefs.getString(REPEAT_MODE, Playlist.RepeatMode.OFF.name()));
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
        SharedPreferences prefs = getPrefs();
        Playlist.ShuffleMode shuffleMode = null;

        if (prefs != null) {
            // The same rule applies for `PLAYLIST_MODE`: a `name()` string is stored, and it
            // defaults to SEQUENTIAL when the key is missing.
            shuffleMode = Playlist.ShuffleMode.valueOf(prefs.getString(PLAYLIST_MODE, Playlist.ShuffleMode.SEQUENTIAL.name()));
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

    /**
     * Stores the first fully visible row as `listIndex`, along with the player state and current
     * index, in the activity's private preferences. `refreshPlaylistAdapter` scrolls back to
     * `listIndex`.
     */
    private void savePlaylistPosition() {
        if (layoutManager != null) {
            int position = layoutManager.findFirstCompletelyVisibleItemPosition();
            // When no row is fully visible the position is NO_POSITION, so 0 is stored. Restoring
            // then scrolls to the top.
            if (position == RecyclerView.NO_POSITION) {
                position = 0;
            }
            // Save the current scroll position so we can return here later
            SharedPreferences scrollPrefs = getPreferences(MODE_PRIVATE);
            if (scrollPrefs != null) {
                SharedPreferences.Editor scrollEditor = scrollPrefs.edit();
                if (scrollEditor != null) {
                    scrollEditor.putInt("listIndex", position);
                    if (playlist != null) {
                        // The player state is stored as its enum name and the index as an int.
                        // Both are written only when a playlist exists.
                        scrollEditor.putString("playerState", playlist.playerState.name());
                        scrollEditor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    scrollEditor.commit();
                }
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        // Inflate the menu items for use in the action bar
        MenuInflater inflater = getMenuInflater();
        // The menu resource is inflated afresh on each call, so the removals below apply to this
        // inflation only.
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        // The share item is always shown as an action when enabled. When disabled it is removed
        // from the menu entirely, not just hidden.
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
        // `refreshMenuItem` exists only for playlists that need the refresh action. A request to
        // show progress made before the menu existed (`startProgressWhenReady`) is honored here.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                showRefreshItem();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        // The menu is handed on to the parent's `createOptionsMenu` with the same inflater, and
        // its result becomes the return value.
        return super.createOptionsMenu(inflater, menu);
    }

    // Call to update the items, invoked by the OS each time the menu is requested.
    // Called when the user selects the menu button, before the menu is shown.
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null) {
            SubMenu shuffleSubMenu = shuffleItem.getSubMenu();
            if (shuffleSubMenu != null) {
                // The menu check marks are derived from the saved preferences on each menu
                // opening, so they match the state of the control buttons.
                MenuItem item = shuffleSubMenu.findItem(
                        getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL
                                ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (item != null) item.setChecked(true);
            }
        }
        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            SubMenu repeatSubMenu = repeatItem.getSubMenu();
            if (repeatSubMenu != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                // For `OFF`, or any mode not listed in the switch, the `repeat_mode_off` entry is
                // checked.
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
                MenuItem item = repeatSubMenu.findItem(id);
                if (item != null) item.setChecked(true);
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Items that are handled return true. Shuffle items, and repeat items chosen while there is no
     * playlist, fall through to the parent handler.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean processed = false;
        // Handle item selection
        switch (item.getItemId()) {
            case R.id.goto_current_track:
                // `isCurrentPlaylistPlaying` guarantees that `audioService` is non-null before
                // `getPlaylist` is called. An index of -1 means the service has no current track,
                // and a toast says so.
                if (isCurrentPlaylistPlaying() && audioService.getPlaylist().getCurrentIndex() != -1) {
                    layoutManager.scrollToPosition(audioService.getPlaylist().getCurrentIndex());
                } else {
                    Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                }
                processed = true;
                break;
            // Stop is sent as a start intent carrying the service's stop action. Without a service
            // nothing is sent, but the item still counts as handled.
            case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null,
                            this, audioService.getClass()));
                }
                processed = true;
                break;
            case R.id.refresh:
                // The scroll row is saved first, so `refreshPlaylistAdapter` can return to it when
                // the expanded playlist arrives.
                savePlaylistPosition();
                requestPlaylistExpand();
                Analytics.logEvent("Audio", "Refresh", "Audio39385");
                Analytics.logDetail("Audio", "Refresh", null);
                processed = true;
                break;
            case R.id.share:
                // Share text comes from the first source available: the service's now-playing text
                // plus a shareable URL, then the local current item, then a generic label.
                String shareText = "";
                if (audioService != null && audioService.hasTrack()) {
                    String text = audioService.getNowPlayingText();
                    // The placeholder "no track" text is never shared as a title.
                    if (text != null && text.length() > 0 && !text.equals(getString(R.string.no_track))) {
                        shareText = getString(R.string.listening_to, text);
                    }
                    AudioItem item2 = audioService.getCurrentItem();
                    if (item2 != null && item2.hasShareableUri()) {
                        // A single space joins the title part and the URI. With no title, the URI
                        // stands alone.
                        if (shareText.length() > 0) shareText += " ";
                        shareText += item2.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    shareText = buildNowPlayingText(playlist.getCurrentItem());
                }
                if (shareText.length() == 0) {
                    shareText = getString(R.string.listening_to,
                            PlaybackLabels.getLabel(this, currentTrackIndex));
                }

                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, shareText);
                // This is a plain `ACTION_SEND` with `text/plain`; no chooser intent is wrapped
                // around it.
                startActivity(intent);

                processed = true;
                break;
            // Shuffle selections leave `processed` false. The super handler is still called after
            // the mode has been applied.
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.repeat_mode_all:
                // Repeat changes apply only while a playlist exists; otherwise the item goes to
                // the super handler.
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    processed = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    processed = true;
                }
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    processed = true;
                }
                break;
        }
        if (!processed) return super.onOptionsItemSelected(item);
        return true;
    }

    /**
     * True when the service and the playlist both exist and the service holds the same playlist,
     * whether or not it is actually playing. The receivers and controls use it to decide whether
     * service events concern this screen.
     */
    private boolean isCurrentPlaylistPlaying() {
        return (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()));
    }

    /**
     * These are the context menu group ids, and `onContextItemSelected` switches on them. The
     * values must stay distinct, because the group id alone selects the action while the item id
     * carries the track.
     */
    private static final int CONTEXT_RINGTONE_ID = 1;
    private static final int CONTEXT_NOTIFICATION_ID = 2;
    private static final int CONTEXT_ALARM_ID = 3;
    private static final int CONTEXT_SHARE_TRACK_ID = 4;
    private static final int CONTEXT_TRACK_INFO_ID = 6;
    private static final int CONTEXT_READY_TO_PLAY_ID = 11;
    private static final int CONTEXT_READY_TO_DOWNLOAD_ID = 12;
    private static final int CONTEXT_PAUSE_DOWNLOAD_ID = 13;
    private static final int CONTEXT_PLAY_TRACK_ID = 14;
    private static final int CONTEXT_GO_TO_TRACK_ID = 15;
    private static final int CONTEXT_SKIP_LEFT_ID = 16;
    private static final int CONTEXT_SKIP_RIGHT_ID = 17;
    private static final int CONTEXT_REMOVE_TRACK_ID = 18;
    private static final int CONTEXT_DELETE_TRACK_ID = 19;

    /**
     * The request code for the write-settings screen. `onActivityResult` uses it to continue a
     * pending sound request when that screen returns.
     */
    private static final int CAN_WRITE_SETTINGS_ACTIVITY_RESULT = 50;

    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position) {
        // Each entry's group id carries the action and its item id carries the track position.
        // `onContextItemSelected` relies on this split.
        if (playlist != null && playlist.isValidIndex(position)) {
            // A null item still gets a generic header, but no track-info entry. The sound and
            // share entries are added either way.
            AudioItem item = playlist.getItem(position);

            if (item != null) {
                menu.setHeaderTitle(item.title);
                // Every entry uses order 0, so the entries appear in the order they are added.
                menu.add(CONTEXT_TRACK_INFO_ID, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if (ringtoneEnabled) {
                // The ringtone entry is offered only on devices with telephony.
                if (hasPhoneService()) {
                    menu.add(CONTEXT_RINGTONE_ID, position, 0, R.string.audio_context_menu_ringtone);
                }
            }
            if (notificationEnabled) {
                menu.add(CONTEXT_NOTIFICATION_ID, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled) {
                menu.add(CONTEXT_ALARM_ID, position, 0, R.string.audio_context_menu_alarm_sound);
            }

            if (shareEnabled) {
                menu.add(CONTEXT_SHARE_TRACK_ID, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean processed = false;
        Intent intent;

        int index = item.getItemId();

        // An item id of -1 means there is no track position, so such items are handed to the super
        // handler.
        if (index == -1) return super.onContextItemSelected(item);

        AudioItem trackItem;

        switch (item.getGroupId()) {
            case CONTEXT_RINGTONE_ID:
                // The feature flag is checked again here. When it is off, nothing happens but the
                // item is still reported as handled.
                if (ringtoneEnabled) {
                    // Without the system write-settings permission, the user is first sent to the
                    // settings screen. `onActivityResult` then continues with the storage
                    // permission.
                    if (canWriteSettings()) {
                        requestStoragePermissionAndSet(CONTEXT_RINGTONE_ID, index);
                    } else {
                        requestWriteSettingsPermission(CONTEXT_RINGTONE_ID, index);
                    }
                }
                processed = true;
                break;
            case CONTEXT_NOTIFICATION_ID:
                if (notificationEnabled) {
                    if (canWriteSettings()) {
                        requestStoragePermissionAndSet(CONTEXT_NOTIFICATION_ID, index);
                    } else {
                        requestWriteSettingsPermission(CONTEXT_NOTIFICATION_ID, index);
                    }
                }
                processed = true;
                break;
            case CONTEXT_ALARM_ID:
                if (alarmEnabled) {
                    if (canWriteSettings()) {
                        requestStoragePermissionAndSet(CONTEXT_ALARM_ID, index);
                    } else {
                        requestWriteSettingsPermission(CONTEXT_ALARM_ID, index);
                    }
                }
                processed = true;
                break;
            case CONTEXT_TRACK_INFO_ID:
                if (playlist != null) {
                    trackItem = playlist.getItem(index);
                    if (trackItem != null) {
                        // `pendingItem` must be set before `showDialog`, because `onPrepareDialog`
                        // for dialog 3 reads it to start the lookup. With it null, the error path
                        // runs instead.
                        pendingItem = trackItem;
                        showDialog(DIALOG_GETTING_TRACK_INFO_ID);
                    }
                }
                processed = true;
                break;
            case CONTEXT_SHARE_TRACK_ID:
                if (shareEnabled) {
                    intent = null;
                    if (playlist != null) {
                        AudioItem item2 = playlist.getItem(index);
                        if (item2 != null) {
                            String shareText = buildNowPlayingText(item2);
                            if (shareText.length() == 0) {
                                shareText = getString(R.string.listening_to,
                                        PlaybackLabels.getLabel(this, currentTrackIndex));
                            }
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, shareText);
                        } else {
                            Toast.makeText(Audio39385.this,
                                    R.string.error_could_not_get_selected_item,
                                    Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(Audio39385.this, R.string.error_no_playlist,
                                Toast.LENGTH_LONG).show();
                    }
                    if (intent != null) startActivity(intent);
                }
                processed = true;
                break;
            case CONTEXT_READY_TO_PLAY_ID:
                if (playlist != null) {
                    trackItem = playlist.getItem(index);
                    if (trackItem != null && trackItem.isDownloadable() && !trackItem.type.isLiveStream()) {
                        // One generated request code is for the play PendingIntent and another for
                        // the load intent. Reusing a code with flags 0 would make the system
                        // return an existing PendingIntent with its old extras.
                        final int requestId = IdGenerator.next();
                        final Playlist currentPlaylist = playlist;
                        final String title = trackItem.title;
                        Intent intentPlay =
                                new Intent("com.dalvitix.dev10.englishaudiobiblecev.audio.action.PLAY", null,
                                        Audio39385.this, AudioService.class);
                        intentPlay.putExtra("com.dalvitix.dev10.englishaudiobiblecev.extra.TRACK_INDEX", index);
                        // A `PLAYER_TYPE` of 0 matches the value sent by `onStart` and `onClick`.
                        intentPlay.putExtra("com.dalvitix.dev10.englishaudiobiblecev.extra.PLAYER_TYPE", 0);
                        if (currentPlaylist != null)
                            intentPlay.putExtra("com.dalvitix.dev10.englishaudiobiblecev.extra.PLAYLIST_ID",
                                    currentPlaylist.id);
                        // The intent carries the playlist id, the manager prefix, the title when
                        // it is non-empty, and a PendingIntent that loads `PLAYLIST_FILE_NAME`.
                        // Everything the play request needs thus travels inside the intent fired
                        // after the download.
                        intentPlay.putExtra("com.dalvitix.dev10.englishaudiobiblecev.extra.PLAYLIST_MANAGER_PREFIX",
                                Audio39385_PlaylistManager.getPrefix());
                        if (title != null && !title.isEmpty())
                            intentPlay.putExtra("com.dalvitix.dev10.englishaudiobiblecev.extra.TITLE", title);
                        Intent loadPlaylistIntent = Audio39385_PlaylistManager.loadIntent(Audio39385.this, PLAYLIST_FILE_NAME);
                        intentPlay.putExtra("com.dalvitix.dev10.englishaudiobiblecev.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(Audio39385.this, IdGenerator.next(), loadPlaylistIntent, 0));
                        PendingIntent playIntent =
                                PendingIntent.getService(Audio39385.this,
                                        requestId, intentPlay, 0);
                        if (playIntent != null) {
                            // When the cache service is bound, it downloads directly and fires
                            // `playIntent` at the end. Otherwise the same request is sent as a
                            // DOWNLOAD intent with AUTOPLAY set.
                            if (cacheService != null) {
                                cacheService.downloadFile(trackItem.uri, false, true, playIntent);
                            } else {
                                Intent intentDown =
                                        new Intent("com.dalvitix.dev10.englishaudiobiblecev.AudioCache.action.DOWNLOAD",
                                                null, Audio39385.this.getApplicationContext(),
                                                AudioCacheService.class);
                                intentDown.putExtra("com.dalvitix.dev10.englishaudiobiblecev.extra.FROM_URI", trackItem.uri);
                                intentDown.putExtra("com.dalvitix.dev10.englishaudiobiblecev.extra.AUTOPLAY", true);
                                intentDown.putExtra("com.dalvitix.dev10.englishaudiobiblecev.extra.AUTOPLAY_INTENT", playIntent);
                                startService(intentDown);
                            }
                            Analytics.logEvent("Audio", "Play", "Audio39385");
                        } else {
                            Toast.makeText(Audio39385.this,
                                    R.string.error_unable_to_start_audio_service,
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                }
                processed = true;
                break;
            case CONTEXT_READY_TO_DOWNLOAD_ID:
                if (playlist != null) {
                    trackItem = playlist.getItem(index);
                    // Live streams and items that cannot be downloaded are skipped without any
                    // message.
                    if (trackItem != null && trackItem.isDownloadable() && !trackItem.type.isLiveStream()) {
                        if (cacheService != null) {
                            // The bound cache service is called directly. Otherwise a DOWNLOAD
                            // start intent with `AUTOPLAY` false asks the cache service for the
                            // same download.
                            cacheService.downloadFile(trackItem.uri);
                        } else {
                            Intent intentDown = new Intent("com.dalvitix.dev10.englishaudiobiblecev.AudioCache.action.DOWNLOAD",
                                    null, Audio39385.this.getApplicationContext(),
                                    AudioCacheService.class);
                            intentDown.putExtra("com.dalvitix.dev10.englishaudiobiblecev.extra.FROM_URI", trackItem.uri);
                            intentDown.putExtra("com.dalvitix.dev10.englishaudiobiblecev.extra.AUTOPLAY", false);
                            startService(intentDown);
                        }
                    }
                }
                processed = true;
                break;
            case CONTEXT_PAUSE_DOWNLOAD_ID:
                if (playlist != null) {
                    // Pausing a download needs the bound cache service. While it is unbound, the
                    // request is dropped with no message.
                    if (cacheService != null) {
                        trackItem = playlist.getItem(index);
                        if (trackItem != null) {
                            cacheService.cancelDownload(trackItem.uri);
                        }
                    }
                }
                processed = true;
                break;
            case CONTEXT_DELETE_TRACK_ID:
                if (playlist != null) {
                    trackItem = playlist.getItem(index);
                    if (trackItem != null) {
                        // Deleting works with or without a binding: directly through the bound
                        // service, or through a DELETE start intent carrying the URI.
                        if (cacheService != null) {
                            cacheService.deleteFile(trackItem.uri);
                        } else {
                            Intent intentDel = new Intent("com.dalvitix.dev10.englishaudiobiblecev.AudioCache.action.DELETE",
                                    null, Audio39385.this.getApplicationContext(),
                                    AudioCacheService.class);
                            intentDel.putExtra("com.dalvitix.dev10.englishaudiobiblecev.extra.FROM_URI", trackItem.uri);
                            startService(intentDel);
                        }
                    }
                }
                processed = true;
                break;
            case CONTEXT_PLAY_TRACK_ID:

                // Both `PLAY_TRACK` and `GO_TO_TRACK` start playback of the chosen row in the same
                // way and log the same event.
                playTrack(index);
                Analytics.logEvent("Audio", "Play", "Audio39385");

                processed = true;
                break;
            case CONTEXT_GO_TO_TRACK_ID:

                playTrack(index);
                Analytics.logEvent("Audio", "Play", "Audio39385");

                processed = true;
                break;
            case CONTEXT_SKIP_LEFT_ID:
                if (audioService != null) {
                    if (playlist != null) {
                        if (playlist.isSamePlaylist(audioService.getPlaylist())) {
                            // This acts only when the chosen row is the track currently playing in
                            // the service. It then sends pause, or stop in the SKIP_RIGHT case.
                            if (playlist.isCurrentIndex(index)) {
                                audioService.retryCount = 0;
                                audioService.setAutoPlay(false);
                                startService(new Intent(audioService.getPauseAction(), null,
                                        Audio39385.this, audioService.getClass()));
                            }
                        }
                    }
                }
                processed = true;
                break;
            case CONTEXT_SKIP_RIGHT_ID:
                if (audioService != null) {
                    if (playlist != null) {
                        if (playlist.isSamePlaylist(audioService.getPlaylist())) {
                            if (playlist.isCurrentIndex(index)) {
                                audioService.retryCount = 0;
                                audioService.setAutoPlay(false);
                                startService(new Intent(audioService.getStopAction(), null,
                                        Audio39385.this, audioService.getClass()));
                            }
                        }
                    }
                }
                processed = true;
                break;
            case CONTEXT_REMOVE_TRACK_ID:
                if (audioService != null && playlist != null) {
                    boolean removed = false;
                    // The current track is rewound to 0 and its cached position cleared. Other
                    // tracks only have their cached position reset, and only when the cache
                    // service is bound.
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                        audioService.retryCount = 0;
                        audioService.setAutoPlay(false);
                        audioService.seekTo(0);
                        if (cacheService != null) {
                            cacheService.setProgress(playlist.getUri(index), 0);
                        }
                        removed = true;
                    } else if (cacheService != null) {
                        cacheService.setProgress(playlist.getUri(index), 0);
                        removed = true;
                    }
                    if (removed) {
                        // The whole list is redrawn, because the row's cached progress or position
                        // changed.
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) adapter.notifyDataSetChanged();
                    }
                }
                processed = true;
                break;
        }
        if (!processed) return super.onContextItemSelected(item);
        return true;
    }

    private void requestStoragePermissionAndSet(final int requestCode, final int index) {
        // The request and track are kept in fields because the permission result arrives later
        // through a callback that carries only the request code.
        pendingRequestCode = requestCode;
        pendingItemId = index;

        if (ContextCompat.checkSelfPermission(Audio39385.this, WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {

            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    WRITE_EXTERNAL_STORAGE)) {

                // Show an explanation to the user; the permission is requested
                // again once the user accepts it.

                showPermissionDialog(getString(R.string.file_save_permission_request),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public final void onClick(DialogInterface dialog, int which) {
                            switch(which) {
                                case DialogInterface.BUTTON_POSITIVE:
                                    // The request uses the stored `pendingRequestCode`. It equals
                                    // `requestCode` unless another request replaced it before the
                                    // user answered the dialog.
                                    ActivityCompat.requestPermissions(Audio39385.this,
                                            new String[]{WRITE_EXTERNAL_STORAGE},
                                            pendingRequestCode);
                                    break;
                                case DialogInterface.BUTTON_NEGATIVE:
                                default:
                                    // Declining clears the pending request, so neither a later
                                    // permission result nor a return from settings resumes it.
                                    pendingRequestCode = -1;
                                    pendingItemId = -1;
                                    break;
                            }
                        }
                    },
                    new DialogInterface.OnCancelListener() {
                        @Override
                        public final void onCancel(DialogInterface dialog) {
                            pendingRequestCode = -1;
                            pendingItemId = -1;
                        }
                    }
                );

            } else {

                // No explanation needed, we can request the permission.

                ActivityCompat.requestPermissions(this,
                        new String[]{WRITE_EXTERNAL_STORAGE},
                        requestCode);
            }
        } else {

            // The permission is already held, so the sound is set at once and the pending state is
            // cleared.
            switch(requestCode) {
                case CONTEXT_RINGTONE_ID:
                    setTrackAsSound(index, RingtoneManager.TYPE_RINGTONE);
                    break;
                case CONTEXT_NOTIFICATION_ID:
                    setTrackAsSound(index, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case CONTEXT_ALARM_ID:
                    setTrackAsSound(index, RingtoneManager.TYPE_ALARM);
                    break;
            }

            pendingRequestCode = -1;
            pendingItemId = -1;
        }
    }

    /**
     * Both buttons share one click listener, which tells them apart by the `which` value.
     * Dismissing by back or an outside touch goes to the cancel listener instead.
     */
    private void showPermissionDialog(String message,
                                      DialogInterface.OnClickListener onClickListener,
                                      DialogInterface.OnCancelListener onCancelListener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, onClickListener)
                .setNegativeButton(android.R.string.cancel, onClickListener)
                .setOnCancelListener(onCancelListener);
        builder.create().show();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           @NonNull String[] permissions, @NonNull int[] grantResults) {
        // Codes 1 to 3 are the context ids, which were used as permission request codes. Any other
        // code goes to the parent handler.
        switch (requestCode) {
            case CONTEXT_RINGTONE_ID:
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    // Permission granted.

                    setTrackAsSound(pendingItemId, RingtoneManager.TYPE_RINGTONE);
                }
                break;

            case CONTEXT_NOTIFICATION_ID:
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    // Permission granted.

                    setTrackAsSound(pendingItemId, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;

            case CONTEXT_ALARM_ID:
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    // Permission granted.

                    setTrackAsSound(pendingItemId, RingtoneManager.TYPE_ALARM);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        // The pending request is cleared after every result, granted or not, so an old track index
        // is never reused.
        pendingRequestCode = -1;
        pendingItemId = -1;
    }

    /**
     * Stores the request, explains why the permission is needed, and on OK opens the system
     * write-settings screen for this package. The flow resumes in `onActivityResult` when the user
     * returns.
     */
    private void requestWriteSettingsPermission(final int requestCode, final int index) {
        pendingRequestCode = requestCode;
        pendingItemId = index;

        showPermissionDialog(getString(R.string.write_settings_permission_request),
            new DialogInterface.OnClickListener() {
                @Override
                public final void onClick(DialogInterface dialog, int which) {
                    switch(which) {
                        case DialogInterface.BUTTON_POSITIVE:
                            Intent writeSettingsIntent =
                                    new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                            // The package URI opens the settings screen directly at this app's own
                            // entry.
                            writeSettingsIntent.setData(
                                    Uri.parse("package:com.dalvitix.dev10.englishaudiobiblecev"));
                            startActivityForResult(writeSettingsIntent,
                                    CAN_WRITE_SETTINGS_ACTIVITY_RESULT);
                            break;
                        case DialogInterface.BUTTON_NEGATIVE:
                        default:
                            pendingRequestCode = -1;
                            pendingItemId = -1;
                            break;
                    }
                }
            },
            new DialogInterface.OnCancelListener() {
                @Override
                public final void onCancel(DialogInterface dialog) {
                    pendingRequestCode = -1;
                    pendingItemId = -1;
                }
            }
        );
    }

    private boolean canWriteSettings() {
        // Before API 23 (M), writing system settings needs no runtime grant, so the result is
        // always true there.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    /**
     * Package-private so that `TrackInfoErrorRunnable` can clear it through its owner reference.
     * It is non-null only while a lookup runs, and cancelling dialog 3 or `onDestroy` cancels it.
     */
    TrackInfoTask trackInfoTask;
    /**
     * The item whose info dialog 3 is fetching. Null means no lookup is pending, and preparing
     * dialog 3 then takes the error path.
     */
    AudioItem pendingItem;

    /**
     * Clears the lookup state at once, then posts the dialog work to the main-thread handler. The
     * work therefore runs on the main thread whatever thread calls this method.
     */
    void showTrackInfo(final AudioItem item, final StreamMetadata metadata) {
        // The task and pending item are cleared before posting. A late cancel from the progress
        // dialog then finds nothing left to cancel.
        trackInfoTask = null;
        pendingItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(DIALOG_GETTING_TRACK_INFO_ID);
                    // The platform line separator joins the title parts and the lines of the
                    // shoutcast block.
                    String crlf = System.getProperty("line.separator");
                    // The empty-metadata sentinel is compared by identity, so it must be the same
                    // instance `StreamMetadata.empty()` returns.
                    if (metadata != null && metadata != StreamMetadata.empty()) {
                        if (metadata.getSongTitle().length() > 0) {
                            // Example: the item title "Intro" with song "Part 1" gives "Intro",
                            // two line breaks, then "Part 1".
                            trackInfoTitle = item.title + crlf + crlf + metadata.getSongTitle();
                        } else {
                            trackInfoTitle = item.title;
                        }
                        // A status of 0 shows as offline; any other value shows as online.
                        trackInfoShoutcast = getString(metadata.status != 0
                                ? R.string.metadata_status_online
                                : R.string.metadata_status_offline)
                                + crlf + getString(R.string.metadata_current_listeners,
                                metadata.currentListeners, metadata.uniqueListeners)
                                + crlf + getString(R.string.metadata_peak_listeners,
                                metadata.peakListeners)
                                + crlf + getString(R.string.metadata_max_listeners,
                                metadata.maxListeners)
                                + crlf + getString(R.string.metadata_bitrate,
                                metadata.bitrate);
                    } else {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }
                    // Artist, album and year are always blank on this path, so `onPrepareDialog`
                    // hides those sections.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;

                    // The flag is set before `showDialog`, because `onPrepareDialog` fills the
                    // view only while it is true.
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO_ID);

                    // Analytics records whether this URL differs from the last one known to fail.
                    if (isTrackInfoUrlNew(item.uri)) {
                        Analytics.logDetail("Audio", "Show Track Info", "Valid 7.html");
                    } else {
                        Analytics.logDetail("Audio", "Show Track Info", "Invalid 7.html");
                    }
                }
            });
        }
    }

    /**
     * A null URL is never new. With `lastBadUrl` null, any non-null URL is new.
     */
    private boolean isTrackInfoUrlNew(String url) {
        return url != null && !url.equals(lastBadUrl);
    }

    /**
     * These are the texts for dialog 2. `showTrackInfo` or the error runnable fills them,
     * `onPrepareDialog` reads them, and a null or empty value hides that section.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;

    /**
     * Managed dialog ids used with `showDialog`, `removeDialog`, `onCreateDialog` and
     * `onPrepareDialog`.
     */
    private static final int DIALOG_TRACK_INFO_ID = 2;
    private static final int DIALOG_GETTING_TRACK_INFO_ID = 3;

    /**
     * Inflated each time dialog 2 is created. `onSaveInstanceState` reads its scroll view to save
     * the current offset.
     */
    private View trackInfoView;
    int trackInfoScrollY;

    /**
     * True from `showDialog` until the OK button or a cancel clears it. It is saved across
     * recreation.
     */
    boolean showingTrackInfo;

    /**
     * Dialog 2 is built from `audio_track_info` with an OK button. Dialog 3 is an indeterminate
     * progress dialog whose cancel stops the lookup. Both are created once and reused until
     * `removeDialog` discards them.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch(id) {
            case DIALOG_TRACK_INFO_ID:
                trackInfoView = LayoutInflater.from(this).inflate(
                        R.layout.audio_track_info, null);
                AlertDialog.Builder trackInfoBuilder =
                        new AlertDialog.Builder(this)
                                .setTitle(R.string.track_info_dialog_title)
                                .setView(trackInfoView)
                                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                        @Override
                                        public final void onClick(DialogInterface dialog, int which) {
                                            // Dismissing with OK clears the flag but does not
                                            // remove the dialog. A later `showDialog` reuses it,
                                            // and `onPrepareDialog` refills it.
                                            showingTrackInfo = false;
                                        }
                                    })
                                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                                    @Override
                                    public final void onCancel(DialogInterface dialog) {
                                        showingTrackInfo = false;
                                    }
                                });
                dialog = trackInfoBuilder.create();
                break;
            case DIALOG_GETTING_TRACK_INFO_ID:
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(
                        getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        // Cancelling the progress dialog cancels the task and nulls `pendingItem`.
                        // A late callback then sees null and returns without showing anything.
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingItem = null;
                            removeDialog(DIALOG_GETTING_TRACK_INFO_ID);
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
     * Runs every time a managed dialog is shown. Dialog 2 is filled from the `trackInfo` fields,
     * and dialog 3 starts the metadata lookup for `pendingItem`.
     */
    @Override
    protected void onPrepareDialog(int dialogId, Dialog dialog) {
        super.onPrepareDialog(dialogId, dialog);
        switch (dialogId) {
            case DIALOG_TRACK_INFO_ID:
                // The dialog is filled only while `showingTrackInfo` is true. Each section is
                // hidden when its text is null or empty.
                if (!showingTrackInfo || trackInfoView == null)
                    break;

                TextView tv = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (tv != null) {
                    // A missing or empty title shows the `track_has_no_title` text rather than
                    // hiding the title row.
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                        tv.setText(trackInfoTitle);
                    } else {
                        tv.setText(getString(R.string.track_has_no_title));
                    }
                }

                // Each optional section has a heading, a divider line and a text view, and all
                // three are shown or hidden together.
                View heading = trackInfoView.findViewById(R.id.artist_heading);
                View line = trackInfoView.findViewById(R.id.artist_line);
                tv = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (heading != null)
                        heading.setVisibility(View.VISIBLE);
                    if (line != null)
                        line.setVisibility(View.VISIBLE);
                    if (tv != null) {
                        tv.setText(
                                trackInfoArtist);
                        tv.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null)
                        heading.setVisibility(View.GONE);
                    if (line != null)
                        line.setVisibility(View.GONE);
                    if (tv != null)
                        tv.setVisibility(View.GONE);
                }

                heading = trackInfoView.findViewById(R.id.album_heading);
                line = trackInfoView.findViewById(R.id.album_line);
                tv = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (heading != null)
                        heading.setVisibility(View.VISIBLE);
                    if (line != null)
                        line.setVisibility(View.VISIBLE);
                    if (tv != null) {
                        tv.setText(
                                trackInfoAlbum);
                        tv.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null)
                        heading.setVisibility(View.GONE);
                    if (line != null)
                        line.setVisibility(View.GONE);
                    if (tv != null)
                        tv.setVisibility(View.GONE);
                }

                heading = trackInfoView.findViewById(R.id.year_heading);
                line = trackInfoView.findViewById(R.id.year_line);
                tv = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (heading != null)
                        heading.setVisibility(View.VISIBLE);
                    if (line != null)
                        line.setVisibility(View.VISIBLE);
                    if (tv != null) {
                        tv.setText(
                                trackInfoYear);
                        tv.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null)
                        heading.setVisibility(View.GONE);
                    if (line != null)
                        line.setVisibility(View.GONE);
                    if (tv != null)
                        tv.setVisibility(View.GONE);
                }

                // The shoutcast block is non-empty only when `showTrackInfo` received real stream
                // metadata.
                heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                line = trackInfoView.findViewById(R.id.shoutcast_line);
                tv = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (heading != null)
                        heading.setVisibility(View.VISIBLE);
                    if (line != null)
                        line.setVisibility(View.VISIBLE);
                    if (tv != null) {
                        tv.setText(
                                trackInfoShoutcast);
                        tv.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null)
                        heading.setVisibility(View.GONE);
                    if (line != null)
                        line.setVisibility(View.GONE);
                    if (tv != null)
                        tv.setVisibility(View.GONE);
                }

                // Only the description section restores the saved scroll offset. Without a
                // description the offset is not applied.
                heading = trackInfoView.findViewById(R.id.description_heading);
                line = trackInfoView.findViewById(R.id.description_line);
                tv = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (heading != null)
                        heading.setVisibility(View.VISIBLE);
                    if (line != null)
                        line.setVisibility(View.VISIBLE);
                    if (tv != null) {
                        tv.setText(
                                trackInfoDescription);
                        tv.setVisibility(View.VISIBLE);
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // Scrolling is posted so it runs after layout. Before layout, the
                            // saved `trackInfoScrollY` offset could not yet be reached.
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (heading != null)
                        heading.setVisibility(View.GONE);
                    if (line != null)
                        line.setVisibility(View.GONE);
                    if (tv != null)
                        tv.setVisibility(View.GONE);
                }

                break;
            case DIALOG_GETTING_TRACK_INFO_ID:
                // The item is copied to a final local, so the callbacks and the error runnable
                // keep it even after `pendingItem` is cleared.
                final AudioItem item = pendingItem;
                if (item != null) {
                    // Call the AsyncTask to do the getting and then the showing.
                    if (item.type.isLiveStream()) {
                        // A live stream whose URL equals `lastBadUrl` is not queried again; its
                        // info is shown without stream data.
                        if (isTrackInfoUrlNew(item.uri)) {
                            pendingItem = item;
                            MediaLoader.LoadCallback callback = new MediaLoadListener(this, item);
                            MediaLoader task = new MediaLoader(callback);
                            // `trackInfoTask` is stored before `execute`, so a cancel of the
                            // progress dialog can reach the task at once.
                            trackInfoTask = task;
                            task.execute(new String[]{item.uri});
                        } else {

                            // The URL is already known not to work, so show the track info
                            // without fetching stream metadata.

                            showTrackInfo(item, StreamMetadata.empty());

                        }
                    } else {
                        pendingItem = item;
                        // Items that are not streams take the `MediaMetadata` path. Asset items
                        // are read through a file descriptor, and all others by URI.
                        MetadataCallback callback = new MetadataListener(this, item);

                        if (item.isAsset()) {
                            AssetFileDescriptor fd = null;
                            AssetTrackInfoTask task = new AssetTrackInfoTask(callback);
                            trackInfoTask = task;
                            try {
                                String sourceName = item.uri;
                                String fileName = sourceName;
                                String dir = playlist != null ? playlist.folder : null;
                                // A non-empty playlist folder is joined before the asset name. For
                                // example, folder "audio" with "a.mp3" opens "audio/a.mp3".
                                if (dir != null && !"".equals(dir)) {
                                    fileName = dir + "/" + sourceName;
                                }
                                // `openFd` throws `IOException` for a missing asset, and also for
                                // an asset stored compressed. Both cases take the error path
                                // below.
                                fd = getAssets().openFd(fileName);
                                task.execute(new AssetFileDescriptor[]{fd});
                            } catch (IOException e) {
                                e.printStackTrace();
                                // The task never started, so both fields are cleared and the
                                // fallback dialog is posted. It then opens after this prepare call
                                // has returned.
                                trackInfoTask = null;
                                pendingItem = null;
                                if (handler != null) {
                                    handler.post(new TrackInfoErrorRunnable(this, item));
                                }
                            }
                        } else {
                            RemoteMetadataTask task = new RemoteMetadataTask(callback);
                            trackInfoTask = task;
                            task.execute(new String[]{item.uri});
                        }
                    }
                } else {
                    // Nothing can be looked up without an item. The posted runnable handles the
                    // user-facing side, and the failure is logged.
                    if (handler != null) {
                        handler.post(new UnableToGetInfoRunnable(this));
                    }
                    Analytics.logDetail("Audio", "Show Track Info", "Error (AudioItem null)");
                }
                break;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // Only the write-settings return is handled here, and every result is still passed to the
        // parent.
        switch (requestCode) {
            case CAN_WRITE_SETTINGS_ACTIVITY_RESULT:
                if (canWriteSettings()) {
                    // The pending request is continued only if both the action and the track index
                    // are still set, meaning no cancel cleared them meanwhile.
                    if (pendingRequestCode != -1 && pendingItemId != -1) {
                        requestStoragePermissionAndSet(pendingRequestCode, pendingItemId);
                    }
                } else {
                    // If the user came back without granting, the pending request is dropped.
                    pendingRequestCode = -1;
                    pendingItemId = -1;
                }
                break;
        }
        super.onActivityResult(requestCode, resultCode, intent);
    }

    private boolean hasPhoneService() {
        TelephonyManager manager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        // A missing TelephonyManager counts as having phone service; only PHONE_TYPE_NONE counts
        // as none.
        return (manager == null || manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    /**
     * Starts `SetRingtoneService` with the item, the playlist folder and the RingtoneManager type.
     * Before that it checks the storage state, the item, whether the item is a live stream and,
     * for ringtones, telephony. Each failed check shows a toast instead.
     */
    private void setTrackAsSound(int trackIndex, int type) {
        // Check to see whether external storage media is mounted into the filesystem
        String state = Environment.getExternalStorageState();
        // Setting a sound requires mounted external storage; otherwise a message names the sound
        // type.
        if (Environment.MEDIA_MOUNTED.equals(state)){

            String error = null;

            if (playlist != null) {
                AudioItem item = null;
                // An invalid index leaves `item` null, which reports
                // `error_could_not_get_selected_item`.
                if (playlist.isValidIndex(trackIndex)){
                    item = playlist.getItem(trackIndex);
                }
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
                                getSoundTypeName(type)), Toast.LENGTH_LONG).show();
                    } else {
                        // Notification and alarm sounds can be set without telephony; only
                        // ringtones need it.
                        if (!hasPhoneService() && type == RingtoneManager.TYPE_RINGTONE) {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                                    Toast.LENGTH_LONG).show();
                        } else {
                            Intent intentSet = new Intent(Audio39385.this, SetRingtoneService.class);
                            intentSet.putExtra("com.dalvitix.dev10.englishaudiobiblecev.SetRingtoneService.AUDIO_ITEM", item);
                            intentSet.putExtra("com.dalvitix.dev10.englishaudiobiblecev.SetRingtoneService.AUDIO_FOLDER",
                                    playlist.folder);
                            intentSet.putExtra("com.dalvitix.dev10.englishaudiobiblecev.SetRingtoneService.RINGTONE_TYPE", type);
                            startService(intentSet);
                        }
                    }
                } else {
                    error = getString(R.string.error_could_not_get_selected_item);
                }
            } else {
                error = getString(R.string.error_no_playlist);
            }
            if (error != null) {
                Toast.makeText(Audio39385.this, error, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
                    getSoundTypeName(type)), Toast.LENGTH_LONG).show();
        }
    }

    private String getSoundTypeName(int type) {
        String soundTypeName;
        switch(type) {
            case RingtoneManager.TYPE_RINGTONE:
                soundTypeName = getString(R.string.ringtone);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                soundTypeName = getString(R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_ALARM:
                soundTypeName = getString(R.string.alarm_sound);
                break;
            default:
                // Only the three RingtoneManager types above are accepted; any other type throws.
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return soundTypeName;
    }

    /**
     * This builds share text such as "Title (Artist, Album, Year) url", omitting empty parts. For
     * example, title "T" with only a year "2001" gives "T (2001)".
     */
    private String buildNowPlayingText(AudioItem item) {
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
                if (hasArtist || hasAlbum || hasYear) {
                    String details = title + " (";
                    if (hasArtist) {
                        details = details + artist;
                        // With an artist, the album and year follow after commas. For example,
                        // title "T", artist "A", album "B" and year "2001" give "T (A, B, 2001)".
                        if (hasAlbum) details = details + ", " + album;
                        if (hasYear) details = details + ", " + year;
                    } else if (hasAlbum) {
                        details = details + album;
                        if (hasYear) details = details + ", " + year;
                    } else if (hasYear) {
                        details = details + year;
                    }
                    title = details + ")";
                }
                text = item.hasShareableUri()
                        ? (title.length() > 0 ? title + " " : title) + item.uri
                        : title;
            } else {
                // Without a title only a non-empty URI is used, and no details are added.
                String url = item.uri;
                if (url != null && url.length() > 0) {
                    text = item.uri;
                }
            }
        }
        // The text is always wrapped in `listening_to`, even when the item is null and the text is
        // empty.
        return getString(R.string.listening_to, text);
    }

    @Override
    public void onClick(View view) {
        if (view == null) return;
        int id = view.getId();
        // Play sends the local playlist and its current index to the service. With no playlist the
        // index sent is 0.
        if (id == R.id.play) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.retryCount = 0;
                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("com.dalvitix.dev10.englishaudiobiblecev.extra.TRACK_INDEX",
                        playlist != null ? playlist.getCurrentIndex() : 0);
                intent.putExtra("com.dalvitix.dev10.englishaudiobiblecev.extra.PLAYER_TYPE", 0);
                startService(intent);
                Analytics.logEvent("Audio", "Play", "Audio39385");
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
            // Previous and next go through the service only when it is playing this playlist.
            // Otherwise only the local current index moves and the list is redrawn.
            if (isCurrentPlaylistPlaying()) {
                startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
            } else if (playlist != null) {
                playlist.previous();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) adapter.notifyDataSetChanged();
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.next) {
            if (isCurrentPlaylistPlaying()) {
                startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
            } else if (playlist != null) {
                playlist.next(Playlist.AdvanceReason.MANUAL);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) adapter.notifyDataSetChanged();
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.indicator_shuffle) {
            // Shuffle toggles between the two modes based on the saved preference, not on how the
            // button currently looks.
            if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            } else {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        } else if (id == R.id.indicator_repeat) {
            Playlist.RepeatMode repeatMode = getRepeatMode();
            // Each tap moves through the modes in a cycle: OFF, then ONE_TRACK, then ALL_TRACKS,
            // then OFF.
            switch (repeatMode) {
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

    private void showRefreshItem() {
        if (refreshMenuItem != null) {
            // The progress view is shown as soon as the menu item exists. Without the item,
            // `startProgressWhenReady` stays true until `onCreateOptionsMenu` runs.
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            startProgressWhenReady = false;
            return;
        }
        startProgressWhenReady = true;
    }

    /**
     * Collapses the action view if the item exists, and always forgets any deferred request to
     * show progress.
     */
    private void hideRefreshItem() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        startProgressWhenReady = false;
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // No feedback is shown for these broadcasts.
            if (!"com.dalvitix.dev10.englishaudiobiblecev.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.dalvitix.dev10.englishaudiobiblecev.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Applies playlist manager results. A loaded or expanded playlist replaces the local one,
     * takes the saved modes, is synced to the service and is rebound to the list.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.dalvitix.dev10.englishaudiobiblecev.Audio39385.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // The list counts as current also when the service has no playlist at all, so a
                // freshly loaded list is handed over.
                boolean playingCurrentPlaylist = audioService != null
                        && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
                // The modes are read before `playlist` is replaced. `getRepeatMode` and
                // `getShuffleMode` fall back to the current playlist's modes when no preferences
                // exist.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist loadedPlaylist = Audio39385_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // Modes come from the saved preferences, not from the loaded file. The service
                    // is then synced before the adapter is redrawn.
                    syncServicePlaylist(playlist);

                    refreshPlaylistAdapter();

                    updateModeButtons();

                    // Once loaded, the playlist is written back to its file.
                    savePlaylistFile();
                    if (playingCurrentPlaylist) {
                        // When the service held this playlist or none at all, it is given the new
                        // instance with its retry count reset.
                        audioService.setPlaylist(playlist);
                        audioService.retryCount = 0;
                    }
                    updatePlayerControls();
                    if (audioService != null && isCurrentPlaylistPlaying()
                            && audioService.getState() == AudioService.PlaybackState.Paused) {
                        startBlinking();
                    }
                }
            } else if ("com.dalvitix.dev10.englishaudiobiblecev.Audio39385.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // When no saved file could be loaded, the playlist is built by expansion.
                requestPlaylistExpand();
            } else if ("com.dalvitix.dev10.englishaudiobiblecev.Audio39385.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // This path mirrors the loaded path but neither saves the file nor refreshes the
                // controls. It always ends the refresh progress, whether or not a playlist came
                // back.
                boolean playingCurrentPlaylist = audioService != null
                        && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist expandedPlaylist = Audio39385_PlaylistManager.getCurrentPlaylist();
                if (expandedPlaylist != null) {
                    playlist = expandedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);

                    refreshPlaylistAdapter();

                    updateModeButtons();

                    if (playingCurrentPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.retryCount = 0;
                    }
                }
                hideRefreshItem();
            } else if ("com.dalvitix.dev10.englishaudiobiblecev.Audio39385.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // Nothing to do once the playlist is saved.
            } else if ("com.dalvitix.dev10.englishaudiobiblecev.Audio39385.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusString = intent.getStringExtra("com.dalvitix.dev10.englishaudiobiblecev.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    // `valueOf` throws for a status name that is not a `PlaylistStatus`. Only an
                    // expansion error changes the UI, by ending the refresh progress.
                    switch (PlaylistStatus.valueOf(statusString)) {
                        case ERROR_SAVING:
                            return;
                        case ERROR_LOADING:
                            return;
                        case ERROR_EXPANDING:
                            hideRefreshItem();
                            return;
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
     * Mirrors service broadcasts into the controls. State changes switch the buttons, blink the
     * label and redraw the rows; position updates move the seek bar; text and error broadcasts set
     * the title.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();

            // Broadcasts about another playlist are ignored, so another screen's playback never
            // drives these controls.
            if (!isCurrentPlaylistPlaying()) return;

            if ("com.dalvitix.dev10.englishaudiobiblecev.broadcast.STATE_CHANGED".equals(action)) {
                String playbackState = intent.getStringExtra("com.dalvitix.dev10.englishaudiobiblecev.extra.STATE");
                // `valueOf` throws when the STATE extra is missing or unknown.
                switch(AudioService.PlaybackState.valueOf(playbackState)) {
                    // Preparing shows the pause button and resets the time to "0:00" while the new
                    // track loads.
                    case Preparing:
                        if (audioService != null) setTrackTitle(audioService.getNowPlayingText());
                        setPlayButtonVisible(true);
                        stopBlinking();
                        if (seekBar != null) seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                        break;
                    case Stopped:
                        // `seekBar` may be null here, so it is looked up again before being reset.
                        if (seekBar == null)
                            seekBar = (SeekBar)findViewById(R.id.seekbar);
                        if (seekBar != null) seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                        setPlayButtonVisible(false);
                        stopBlinking();
                        // The title is cleared unless it already shows the `no_track` placeholder.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    case Playing:
                        updatePlayerControls();
                        setPlayButtonVisible(true);
                        stopBlinking();
                        break;
                    case Paused:
                        // Paused shows the play button and starts the blinking time label.
                        setPlayButtonVisible(false);
                        startBlinking();
                        break;
                    default:
                        break;
                }
                // Every state change redraws all rows, so they reflect the new playback state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) adapter.notifyDataSetChanged();
            } else if ("com.dalvitix.dev10.englishaudiobiblecev.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // The `SEEK_POSITION` extra defaults to 0 when it is missing.
                    int position = intent.getIntExtra("com.dalvitix.dev10.englishaudiobiblecev.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                }
            } else if ("com.dalvitix.dev10.englishaudiobiblecev.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String text = intent.getStringExtra("com.dalvitix.dev10.englishaudiobiblecev.extra.NOW_PLAYING_TEXT");
                if (text == null || text.length() == 0) {
                    text = getString(R.string.no_track);
                } else {
                    // After a stop the title stays cleared rather than showing the last
                    // now-playing text again.
                    if (audioService != null &&
                        audioService.getState() == AudioService.PlaybackState.Stopped &&
                            statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        text = "";
                    }
                }
                setTrackTitle(text);
            } else if ("com.dalvitix.dev10.englishaudiobiblecev.broadcast.TRACK_CHANGED".equals(action)) {
                // Nothing to do when the track changes.
            } else if ("com.dalvitix.dev10.englishaudiobiblecev.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra("com.dalvitix.dev10.englishaudiobiblecev.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    /**
     * Looks the seek bar up again on each call. It then either resets everything to the idle
     * state, or copies the duration, position and title from the service and attaches the seek
     * listener.
     */
    private void updatePlayerControls() {
        seekBar = (SeekBar)findViewById(R.id.seekbar);
        if (seekBar != null) {
            // Without a bound service playing this playlist, the controls reset to "0:00" and the
            // "no track" title, and seeking is disabled.
            if (audioService == null || !isCurrentPlaylistPlaying()) {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                setPlayButtonVisible(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopBlinking();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) adapter.notifyDataSetChanged();
            } else {
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    // The bar's maximum is the track duration, so progress is in the same unit as
                    // `getCurrentPosition`.
                    seekBar.setMax(audioService.getDuration());
                    // The service's title is used only when no title is shown yet or the
                    // placeholder is displayed. A title set by an error broadcast is kept.
                    if (trackTitleView == null || statusText == null ||
                            statusText.equals(getString(R.string.no_track)))
                        setTrackTitle(audioService.getNowPlayingText());
                    int position = audioService.getCurrentPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }
                    int duration = audioService.getDuration();
                    if (duration != -1) {
                        setTotalTimeText(TimeFormatter.format(duration));
                    } else {
                        setTotalTimeText("0:00");
                    }
                    // This starts the once-per-second progress loop, which stops by itself when
                    // playback stops.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                // Seeking reaches the service only for this playlist. The time label follows the
                // drag in any case.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (fromUser && audioService != null) {
                            if (isCurrentPlaylistPlaying()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTimeText(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public final void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public final void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });
                // Shows pause while the service is playing, and play otherwise.
                setPlayButtonVisible(audioService.isPlaying());
            }
        }
    }

    /**
     * `PlaylistManagerReceiver` handles the LOADED and NOT_LOADED replies to this request.
     */
    private void requestLoadPlaylist(long minCacheTime) {
        Intent iPMIntent = new Intent("com.dalvitix.dev10.englishaudiobiblecev.Audio39385.PlaylistManager.action.LOAD", null,
                this, Audio39385_PlaylistManager.class);
        iPMIntent.putExtra("com.dalvitix.dev10.englishaudiobiblecev.PlaylistManager.extra.FILENAME", PLAYLIST_FILE_NAME);
        // The same extra is both the one-day limit on `onRestart` and the 0 or one-day limit from
        // `onCreate`.
        iPMIntent.putExtra("com.dalvitix.dev10.englishaudiobiblecev.PlaylistManager.extra.MAX_AGE_MILLISECS", minCacheTime);
        startService(iPMIntent);
    }

    private void savePlaylistFile() {
        Intent iPMIntent = new Intent("com.dalvitix.dev10.englishaudiobiblecev.Audio39385.PlaylistManager.action.SAVE", null,
                this, Audio39385_PlaylistManager.class);
        iPMIntent.putExtra("com.dalvitix.dev10.englishaudiobiblecev.PlaylistManager.extra.FILENAME", PLAYLIST_FILE_NAME);
        // The manager reads the playlist from its static slot, so the slot must be set before the
        // SAVE intent is sent.
        Audio39385_PlaylistManager.setCurrentPlaylist(playlist);
        startService(iPMIntent);
    }

    private void setPlayButtonVisible(boolean visible) {
        // `visible` means "show as playing": pause is shown and play hidden, and only while this
        // playlist is the one playing.
        boolean visibleNow = (visible && isCurrentPlaylistPlaying());
        if (playButton == null) playButton = (ImageButton)findViewById(R.id.play);
        if (playButton != null) {
            // Whenever both views exist, exactly one of play and pause is visible.
            if (visibleNow) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) pauseButton = (ImageButton)findViewById(R.id.pause);
        if (pauseButton != null) {
            if (visibleNow) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Sequential shows the shuffle icon in the secondary color. Shuffle keeps the current icon and
     * tints it with the primary color. Any other mode is drawn like sequential.
     */
    private void updateShuffleButton(Playlist.ShuffleMode shuffleMode) {
        ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            switch(shuffleMode) {
                case SEQUENTIAL:
                    shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIndicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    shuffleIndicator.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIndicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * `OFF` uses the plain icon in the secondary color, `ONE_TRACK` the repeat-one icon in the
     * primary color, and `ALL_TRACKS` the plain icon in the primary color.
     */
    private void updateRepeatButton(Playlist.RepeatMode repeatMode) {
        ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            switch(repeatMode) {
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
                    // The `SRC_IN` primary filter set next replaces this theme-color filter.
                    repeatIndicator.setColorFilter(ThemeUtils.getAttributeColor(Audio39385.this, R.attr.colorPrimary));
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
     * Reads both modes from the preferences and redraws the indicators. It runs after a connect
     * and after a new playlist arrives.
     */
    private void updateModeButtons() {
        updateShuffleButton(getShuffleMode());
        updateRepeatButton(getRepeatMode());
    }

    /**
     * The Toast is created once with empty text; after that only its text changes and it is shown
     * again.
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

    private void setTotalTimeText(String text) {
        if (totalTimeView == null)
            totalTimeView = (TextView)findViewById(R.id.time_total);
        if (totalTimeView != null)
            totalTimeView.setText(text);
    }

    private void setCurrentTimeText(String text) {
        if (currentTimeView == null)
            currentTimeView = (TextView)findViewById(R.id.time_current);
        if (currentTimeView != null)
            currentTimeView.setText(text);
    }

    /**
     * `statusText` is updated even when the view is missing, so the saved state and the
     * placeholder checks always see the latest text.
     */
    private void setTrackTitle(String text) {
        statusText = text;
        if (trackTitleView == null)
            trackTitleView = (TextView)findViewById(R.id.track_title);
        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    /**
     * Acts only once `currentTimeView` has been looked up. It then stops the timer and leaves the
     * label visible, whatever phase the blink was in.
     */
    private void stopBlinking() {
        if (blinker != null) {
            if (currentTimeView != null) {
                blinker.stop();
                currentTimeView.setVisibility(View.VISIBLE);
            }
        }
    }

    private void startBlinking() {
        if (blinker != null) {
            blinker.start();
        }
    }

    /**
     * True only when the bound cache service maps a non-empty file name to a path that exists on
     * disk.
     */
    private boolean isCachedFilePresent(String fileName) {
        return cacheService != null && fileName != null && fileName.length() > 0
                && new File(cacheService.getFilePath(fileName)).exists();
    }

    // Hands the given playlist to the audio service, keeping the service's current track selected
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.checkState();
                // When the service's list matches the local playlist, the index search is skipped
                // and only the player state is copied.
                if (!servicePlaylist.matches(playlist)) {
                    // A service playing some other playlist is left alone: nothing is handed over
                    // and the method returns.
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    int index = servicePlaylist.getCurrentIndex();
                    // If the service's index no longer points at the item it is playing, the index
                    // is searched again in the new list.
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            // The current item is searched first as an item and then by its URI.
                            // For example, if the playing item sits at row 4 of the new list,
                            // `index` becomes 4.
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    // An index of -1 or out of range leaves the new list's current index
                    // unchanged.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // Player state is copied whenever the service had any playlist, so the rows can
                // show playing or paused.
                newPlaylist.playerState = audioService.getState();
            }
            // The service receives the new list even when it had none before, with its retry count
            // reset.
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

    /**
     * This background task reconciles each track's cache entry with what is on disk and with what
     * the service plays. It returns true when any entry changed.
     */
    final class CacheSyncTask extends AsyncTask {

        /**
         * The owning activity. The task reads its playlist and services directly from the
         * background thread.
         */
        Audio39385 activity;

        @Override
        protected final void onPostExecute(Object object) {
            // `doInBackground` always returns a Boolean, so this cast and the unboxing below
            // always succeed.
            Boolean changed = (Boolean) object;
            // The list is redrawn only for an uncancelled run that changed something.
            if (!isCancelled() && changed && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) adapter.notifyDataSetChanged();
            }
        }

        @Override
        protected final Object doInBackground(Object[] objects) {
            Playlist currentList = activity.playlist;
            boolean changed = false;
            if (currentList != null && activity.cacheService != null) {
                boolean cacheEnabled = CacheSettings.isCacheEnabled();
                boolean autoDownload = CacheSettings.isAutoDownloadEnabled();
                if (activity.audioService != null) {
                    // Whether the service is on this playlist decides both the current-item
                    // comparison and whether PLAYING or STREAMING entries are reset to STOPPED.
                    boolean currentPlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    AudioItem trackItem = currentPlaylist ?
                            activity.audioService.getCurrentItem() : AudioItem.empty();
                    int playlistCount = activity.playlist.size();
                    changed = false;
                    // The loop checks `isCancelled` between tracks, so a cancel from `onStop` ends
                    // the pass early.
                    for (int i = 0; i < playlistCount && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String url = item.uri;
                            boolean isCurrent = item.isSameAs(trackItem);
                            if (activity.cacheService.isKnown(url)) {
                                CacheItem cacheItem = activity.cacheService.getCacheItem(url);
                                // A stored entry whose file is gone, or with caching disabled, is
                                // marked not stored.
                                if (cacheItem.cached) {
                                    if (!(cacheEnabled && activity.isCachedFilePresent(cacheItem.fileName))) {
                                        activity.cacheService.setFlag(url, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (cacheEnabled && activity.isCachedFilePresent(cacheItem.fileName)) {
                                        activity.cacheService.setFlag(url, true);
                                    } else {
                                        activity.cacheService.setState(url, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                CacheItem.CacheState cacheState = cacheItem.state;
                                // With auto-download on, queued tracks that are downloadable and
                                // not live streams start downloading.
                                if (autoDownload && cacheState == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        activity.cacheService.downloadFile(item.uri);
                                    }
                                } else if ((cacheState == CacheItem.CacheState.PLAYING
                                        || cacheState == CacheItem.CacheState.STREAMING)
                                        && (!currentPlaylist || !isCurrent)) {
                                    activity.cacheService.setState(url, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // The current track's entry follows what the service is doing:
                            // STREAMING or PLAYING while playing, and PAUSED while paused.
                            if (currentPlaylist && isCurrent) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.cacheService.setState(url, CacheItem.CacheState.STREAMING);
                                    } else {
                                        activity.cacheService.setState(url, CacheItem.CacheState.PLAYING);
                                    }
                                } else {
                                    // When the service is neither playing nor paused, the current
                                    // row's state is left alone.
                                    if (!activity.audioService.isPaused()) {
                                        continue;
                                    }
                                    activity.cacheService.setState(url, CacheItem.CacheState.PAUSED);
                                }
                                changed = true;
                            }
                        }
                    }
                } else {
                    // Without an audio service, only the stored flags and the DOWNLOADED entries
                    // are reconciled, and playback states are left untouched.
                    int playlistCount = activity.playlist.size();
                    changed = false;
                    for (int i = 0; i < playlistCount && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String url = item.uri;
                            if (activity.cacheService.isKnown(url)) {
                                CacheItem cacheItem = activity.cacheService.getCacheItem(url);
                                if (cacheItem.cached) {
                                    if (cacheEnabled && activity.isCachedFilePresent(cacheItem.fileName)) {
                                        continue;
                                    }
                                    activity.cacheService.setFlag(url, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (cacheEnabled && activity.isCachedFilePresent(cacheItem.fileName)) {
                                        activity.cacheService.setFlag(url, true);
                                    } else {
                                        activity.cacheService.setState(url, CacheItem.CacheState.NONE);
                                    }
                                }
                                changed = true;
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService cacheService = activity.cacheService;
            }
            // The result is returned boxed because `AsyncTask` is used here without type
            // parameters.
            return new Boolean(changed);
        }

        @Override
        protected final void onCancelled() {
        }
    }

    /**
     * Posted when opening an asset fails. It closes dialog 3, clears the lookup state, and opens
     * dialog 2 with only the title and description.
     */
    static final class TrackInfoErrorRunnable implements Runnable {

        final Audio39385 owner;

        final AudioItem item;

        TrackInfoErrorRunnable(final Audio39385 owner, final AudioItem item) {
            this.owner = owner;
            this.item = item;
        }

        @Override
        public final void run() {
            this.owner.removeDialog(DIALOG_GETTING_TRACK_INFO_ID);

            // The class is static, so it reaches the activity's fields through `owner`. It runs
            // from the handler on the main thread.
            owner.trackInfoTask = null;
            owner.pendingItem = null;

            owner.trackInfoTitle = item.title;
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
            owner.trackInfoShoutcast = "";
            owner.trackInfoDescription = item.description;

            owner.trackInfoScrollY = 0;

            owner.showingTrackInfo = true;
            owner.showDialog(DIALOG_TRACK_INFO_ID);

            Analytics.logDetail("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
        }

    }
}

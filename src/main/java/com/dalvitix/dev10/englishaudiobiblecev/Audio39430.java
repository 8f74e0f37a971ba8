/*
 * Shows a playlist with transport controls and hands playback to AudioService, which is bound in
 * onStart and unbound in onStop alongside three local broadcast receivers. The playlist is built
 * at once from resource arrays. When those arrays make it expandable, Audio39430_PlaylistManager
 * loads or expands it instead and answers through PlaylistManagerReceiver and its static
 * loaded-playlist slot. The local playlist and the service's playlist are shared state:
 * isPlayingPlaylist gates every UI update driven by the service, and syncServicePlaylist carries
 * the current track onto a new copy. In the context menu, the group id picks the action and the
 * item id carries the row position.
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
 * Passes itself to PlaylistAdapter as context, context-menu creator and click listener. Row taps
 * come back through onItemClick and long presses through onCreateItemContextMenu, while the
 * control buttons registered in onCreate route to onClick.
 */
public class Audio39430 extends AndromoActivity
        implements View.OnClickListener,
            PlaylistAdapter.ContextMenuCreator, PlaylistAdapter.ItemClickListener {

    private static boolean firstLaunch = true;
    /**
     * Static, so one helper is shared by every instance of this screen; isHelperEnabled queries it
     * with the key "none".
     */
    private static AndromoActivity.ActivityHelper adHelper = new AndromoActivity.ActivityHelper();

    /**
     * Passed to PlaybackLabels.getLabel to build the fallback share text when nothing else
     * describes the current track; it starts at -1.
     */
    int lastPlayedIndex = -1;
    protected LinearLayoutManager layoutManager;
    protected RecyclerView recyclerView;
    private LocalBroadcastManager broadcastManager;
    private AudioServiceReceiver audioReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private int backgroundColor;
    /**
     * Tint for the transport icons, the time texts and the active state of the shuffle and repeat
     * indicators. applyThemeColors replaces it once the toolbar theme resolves, and secondaryColor
     * tints the inactive indicator states.
     */
    private int primaryColor = -536870913;
    private int secondaryColor = -536870913;
    /**
     * True from bindService until onStop unbinds, so a second onStart does not bind again while a
     * connection is still pending. onServiceConnected sets serviceBound but leaves this flag as it
     * is.
     */
    private boolean serviceBinding = false;
    private View trackInfoView;
    /**
     * Whether the track-info dialog is open. The dialog's OK button and cancel listener clear it,
     * it is saved across recreation, and onCreate uses it to choose the playlist cache age.
     */
    boolean showingTrackInfo;
    /**
     * Track-info texts shown by onPrepareDialog for dialog 2. Each is saved in onSaveInstanceState
     * so the dialog can be redrawn after recreation, and an empty or null value hides that section
     * with its heading and divider.
     */
    String trackInfoTitle;
    String trackInfoArtist;
    String trackInfoAlbum;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Vertical scroll of the dialog's ScrollView. It is read from the live view when state is
     * saved and reapplied with a post once the description is laid out.
     */
    int trackInfoScrollY;
    /**
     * Set when the refresh animation is requested before the refresh menu item exists;
     * onCreateOptionsMenu then starts the animation, which clears it through
     * startRefreshAnimation.
     */
    private boolean refreshWhenReady;
    /**
     * Whether the options menu keeps its refresh item; it becomes true only on paths where the
     * playlist is expandable.
     */
    private boolean refreshNeeded;
    private MenuItem refreshItem;
    /**
     * Track index from the launching intent's "AutoPlayTrack" extra, or -1 for none.
     * onServiceConnected or refreshList consumes it, whichever first sees both a playlist and a
     * service, and then resets it to -1.
     */
    private int autoPlayIndex = -1;
    /**
     * Sound type (1 ringtone, 2 notification, 3 alarm) and row position kept while the user
     * answers a permission prompt or visits the write-settings screen. Both return to -1 once the
     * request is resolved or dismissed.
     */
    private int permissionRequestCode = -1;
    private int pendingTrackIndex = -1;
    /**
     * Item whose info is being fetched for the progress dialog. It is saved as a parcelable so a
     * recreated activity knows a fetch was pending, and cleared when the fetch ends, fails or is
     * cancelled.
     */
    AudioItem pendingItem;
    /**
     * Running info fetch started by onPrepareDialog; cancelled when the progress dialog is
     * cancelled or the activity is destroyed.
     */
    TrackInfoTask infoTask;
    /**
     * Compared against an item's uri by isNewErrorPage; volatile, so a write on any thread is seen
     * by the thread that reads it.
     */
    volatile String lastBadPage;

    /**
     * True when the resource arrays describe a playlist that is loaded or expanded asynchronously;
     * only then does onStop save it and onRestart reload it.
     */
    private boolean playlistExpandable;
    private Playlist playlist;
    private TrackInfoTask dialogHelper;
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * Taken from the binder's weak reference, so it can be null even while bound. Methods check it
     * before use, except where isPlayingPlaylist has already shown it to be non-null.
     */
    private AudioService audioService;
    private boolean serviceBound = false;
    /**
     * When true, track 0 is played once both playlist and service are available; onCreate starts
     * it as false.
     */
    private boolean autoPlayPending;
    /**
     * Gates for the context-menu entries. These private flags are set only here, so the three
     * sound options stay off and only track info (for a non-null item) and share appear.
     */
    private boolean ringtoneEnabled = false;
    private boolean notificationEnabled = false;
    private boolean alarmEnabled = false;
    private boolean shareEnabled = true;
    private boolean shareMenuEnabled = true;
    /**
     * Single Toast reused by showToast, so a new message replaces the one still showing instead of
     * waiting behind it.
     */
    private Toast toast = null;
    private boolean blinkVisible = false;
    private String statusText;
    /**
     * Created with the constructing thread's looper, which for an activity is the UI thread.
     * Runnables posted from fetch callbacks therefore touch views and dialogs on that thread.
     */
    private final Handler handler = new Handler();
    /**
     * Cache service used for downloads, deletes, cancels and progress resets. When it is null,
     * downloads and deletes fall back to an intent to AudioCacheService, and cancel and
     * progress-reset actions are skipped.
     */
    private AudioCacheService audioCacheService;
    private boolean cacheBound;
    /**
     * Background cache reconciliation, cancelled in onStop so it stops working against a screen
     * that is no longer visible.
     */
    private CacheRefreshTask cacheTask;
    /**
     * Looked up lazily here and in updatePlayPauseButtons; that method keeps exactly one of the
     * two visible.
     */
    private ImageButton playButton;
    private ImageButton pauseButton;

    @Override
    protected final String getActivityType() {
        return "Audio";
    }

    @Override
    public final void refreshAds() {
        super.refreshAds();
        // Reloads the banner into the same container onCreate filled, after the base class has
        // done its own refresh.
        AdManager.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }

    @Override
    public final String[] getActivityClasses() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected final String getActivityTitle() {
        return getString(R.string.Audio39430_activity_title);
    }

    @Override
    protected final boolean isHelperEnabled() {
        return adHelper.isEnabled(this, "none");
    }

    @Override
    protected final void setContentLayout() {
        setContentView(R.layout.audio_main);
    }

    /** Called when the activity is first created. */
    @Override
    public void onCreate(final Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // Fetched before anything else because onStart registers all receivers through it.
        broadcastManager = LocalBroadcastManager.getInstance(this);
        boolean showTrackInfo;

        setActivityTitle(R.string.Audio39430_activity_title);
        // The controls live in a ViewStub. Giving NO_ID as the inflated id keeps whatever id the
        // inflated layout's root declares instead of overriding it, and a null result hides the
        // stub.
        ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);
            View loadedControls = stub.inflate();
            if (loadedControls == null)
                stub.setVisibility(View.GONE);
        }

        // Each control is optional in the layout, so a missing view simply gets no listener.
        if (playButton == null)
            playButton = (ImageButton)findViewById(R.id.play);
        if (playButton != null)
            playButton.setOnClickListener(this);

        if (pauseButton == null)
            pauseButton = (ImageButton)findViewById(R.id.pause);
        if (pauseButton != null)
            pauseButton.setOnClickListener(this);

        ImageButton button = (ImageButton)findViewById(R.id.prev);
        if (button != null)
            button.setOnClickListener(this);
        button = (ImageButton)findViewById(R.id.next);
        if (button != null)
            button.setOnClickListener(this);
        button = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (button != null)
            button.setOnClickListener(this);
        button = (ImageButton)findViewById(R.id.indicator_repeat);
        if (button != null)
            button.setOnClickListener(this);

        // The RecyclerView is required, because later code dereferences it without checks. Fixed
        // size tells it that adapter changes do not alter its own dimensions.
        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Read settings from savedInstanceState.
        if (savedInstanceState != null) {
            // The local showTrackInfo starts from the saved dialog flag and also becomes true when
            // a fetch was pending, since the progress dialog leads to the info dialog; the field
            // keeps only the saved flag.
            showTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = showTrackInfo;
            lastBadPage = savedInstanceState.getString("LastBad7Html");
            pendingItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null)
                showTrackInfo = true;
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            // Restores the last title text, which may be a track name, an error or the no_track
            // message, before the service reconnects.
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null)
                setTitleText(statusText);
            // Restored so the rebuilt options menu keeps or drops its refresh item and resumes a
            // deferred animation.
            refreshWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else
            showTrackInfo = false;

        // Intent extras are read only on first creation; a recreated activity has already consumed
        // its auto-play request and must not start the track again.
        Intent intent = getIntent();
        if (intent != null && savedInstanceState == null) {
            autoPlayIndex = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        autoPlayPending = false;
        // If a load or expansion is still running, no new request is sent; its result arrives
        // through PlaylistManagerReceiver.
        if (!Audio39430_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio39430_track_types, R.array.Audio39430_track_files);
            if (playlistExpandable) {
                // Load the cached playlist; a cache of any age is accepted while track info is shown.
                refreshNeeded = true;
                // Trace: on a fresh launch both flags are false, so the request asks for a cache
                // at most 86400000 ms (24 hours) old. Recreation with the info dialog open or a
                // fetch pending passes 0 instead.
                loadPlaylistWithMaxAge(!showingTrackInfo && !showTrackInfo ? 86400000L : 0L);
            } else {
                // Static playlist: build it immediately.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                // The same id string that expandPlaylist gives its skeleton playlist, so both
                // paths produce the same playlist identity.
                builder.id = "Audio39430/playlist_341947_214224_39430";
                Playlist.PlaylistBuilder tracksBuilder = builder.addTracks(this, R.array.Audio39430_track_files,
                        R.array.Audio39430_track_titles, R.array.Audio39430_track_descriptions,
                        R.array.Audio39430_track_types);
                // Modes come from the shared player preferences, so the list opens with the user's
                // last shuffle and repeat choice.
                tracksBuilder.loadMode = Playlist.LoadMode.AUTOMATIC;
                tracksBuilder.shuffleMode = getShuffleMode();
                tracksBuilder.repeatMode = getRepeatMode();
                tracksBuilder.ownerClassName = getClass().getName();
                playlist = tracksBuilder.build();
                // Attaches the adapter. If the service is not yet connected, refreshList skips
                // auto-play and onServiceConnected handles it later.
                refreshList();
            }
        } else {
            // Only on a fresh start; after recreation these flags were restored from the bundle.
            if (savedInstanceState == null) {
                // Playlist is loading or expanding in a previous instance.
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio39430_track_types, R.array.Audio39430_track_files);
                refreshNeeded = playlistExpandable;
            }
            // An expansion still in progress gets its refresh animation back; a plain load does
            // not animate.
            if (Audio39430_PlaylistManager.isExpanding(this))
                startRefreshAnimation();
        }

        // Allow volume to be controlled with the volume-control buttons even if nothing is playing.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout adLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
        AdManager.loadBanner(this, adLayout);

        Display display = ((WindowManager)getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null)
            lastRotation = display.getRotation();

        // -1 tells applyThemeColors to take the icon colors from the toolbar theme.
        applyThemeColors(-1);
    }

    /**
     * Computes primaryColor and secondaryColor and tints the controls. With -1, primaryColor
     * becomes the toolbar theme's foreground color, or keeps its current value when the theme
     * attribute is missing; any other value is used as given. secondaryColor starts equal to
     * primaryColor and is derived from it through the toolbar theme when available. SRC_IN
     * replaces each icon pixel's color with the tint while keeping its alpha, so icons of any
     * source color come out uniform.
     */
    private void applyThemeColors(final int primary) {
        // -1 means: take the colors from the toolbar theme.
        if (primary == -1) {
            int resId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            if (resId != 0)
                primaryColor = ThemeUtils.getForegroundColor(ThemeUtils.getThemedContext(this, resId));
        } else
            primaryColor = primary;
        secondaryColor = primaryColor;
        int resId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        if (resId != 0)
            secondaryColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, resId), primaryColor);

        // Play, pause, previous, next and the time texts use primaryColor. The shuffle and repeat
        // indicators start with secondaryColor, and updateShuffleIcon and updateRepeatIcon switch
        // them to primaryColor when the mode is active.
        ImageView view = (ImageView)findViewById(R.id.play);
        if (view != null)
            view.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        view = (ImageView)findViewById(R.id.pause);
        if (view != null)
            view.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        TextView text = (TextView)findViewById(R.id.track_title);
        if (text != null)
            text.setTextColor(primaryColor);
        text = (TextView)findViewById(R.id.time_current);
        if (text != null)
            text.setTextColor(primaryColor);
        view = (ImageView)findViewById(R.id.prev);
        if (view != null)
            view.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        view = (ImageView)findViewById(R.id.next);
        if (view != null)
            view.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        view = (ImageView)findViewById(R.id.indicator_shuffle);
        if (view != null)
            view.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        view = (ImageView)findViewById(R.id.indicator_repeat);
        if (view != null)
            view.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        text = (TextView)findViewById(R.id.time_total);
        if (text != null)
            text.setTextColor(primaryColor);
    }

    /**
     * Theme callback: primary paints the controls' background, and secondary is passed on as this
     * class's primaryColor for the icons. A primary of -1 leaves the background alone.
     */
    @Override
    protected final void applyThemeColors(final int primary, final int secondary) {
        if (primary != -1) {
            backgroundColor = primary;
            // Found by id after the stub in onCreate was inflated; if no view carries this id, the
            // background stays as it is.
            LinearLayout layout = (LinearLayout)findViewById(R.id.music_controls);
            if (layout != null)
                layout.setBackgroundColor(backgroundColor);
        }

        // This sets the icon colors.
        applyThemeColors(secondary);
    }

    /**
     * Lower-cases the activity type and adds a suffix: "Audio" becomes "audio_event".
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Adopts the bound service. If the service has no queue, it gets this playlist without
     * auto-play. If its queue is the same playlist, that copy replaces the local one so the list
     * shows the service's current track and state. A different list already queued is left
     * untouched. After that a pending auto-play is honored, with the intent's index taking
     * precedence over the plain pending flag that plays track 0.
     */
    private ServiceConnection playbackConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(final ComponentName name, final IBinder service) {
            // The binder only holds a weak reference to the service.
            ServiceBinder binder = (ServiceBinder)service;
            // get() on the weak reference returns null if the service is gone; the null checks
            // below allow for that.
            audioService = (AudioService)binder.service.get();
            serviceBound = true;

            // Update the player UI (whether playing or not).
            updatePlayerUi();
            // Paused playback of this list resumes blinking the time, the same response a Paused
            // state broadcast gets.
            if (audioService != null && isPlayingPlaylist()
                    && audioService.getState() == AudioService.PlaybackState.Paused)
                startBlinking();
            if (playlist != null && audioService != null) {
                Playlist queue = audioService.getPlaylist();
                if (queue == null || queue.size() == 0) {
                    audioService.setPlaylist(playlist);
                    // retryCount is reset and auto-play turned off whenever the service is handed
                    // a list here, so playback only starts through playTrack below.
                    audioService.retryCount = 0;
                    audioService.setAutoPlay(false);
                } else {
                    if (playlist.isSamePlaylist(queue)) {
                        // Use the service's copy of the playlist.
                        playlist = queue;
                        audioService.retryCount = 0;
                        audioService.setAutoPlay(false);

                        // The adapter gets the service's copy as well; otherwise the rows would
                        // keep showing the discarded local instance.
                        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.setPlaylist(queue);
                    }
                }

                // Example: launched with AutoPlayTrack 3 gives playTrack(3) and clears both
                // requests. Without the extra but with autoPlayPending set, track 0 plays.
                if (autoPlayIndex >= 0) {
                    playTrack(autoPlayIndex);
                    autoPlayIndex = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    playTrack(0);
                    autoPlayPending = false;
                }

            }
            // Icons follow the stored preferences rather than the service, because getShuffleMode
            // and getRepeatMode read preferences first.
            updateModeIcons();
        }

        @Override
        public void onServiceDisconnected(final ComponentName name) {
            // Only the flag is cleared; audioService keeps its reference until onDestroy.
            serviceBound = false;
        }
    };

    /**
     * Connection for the cache service. On connect it merges the shared cache index from
     * "audio_cache.dat" and then selects this screen's own "Audio39430_cache.dat". Disconnect
     * clears the flag and dialogHelper but keeps audioCacheService.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(final ComponentName name, final IBinder service) {
            // The binder only holds a weak reference to the service.
            ServiceBinder binder = (ServiceBinder)service;
            audioCacheService = (AudioCacheService)binder.service.get();
            cacheBound = true;
            audioCacheService.loadAndMerge("audio_cache.dat");
            audioCacheService.selectCacheFile("Audio39430_cache.dat");
        }

        @Override
        public void onServiceDisconnected(final ComponentName name) {
            cacheBound = false;
            dialogHelper = null;
        }
    };

    @Override
    protected void onStart() {
        super.onStart();

        // Player type is reread on each start, so a preference change applies when the user
        // returns.
        playerType = PodcastPreferences.getPlayerType(this);

        // BIND_AUTO_CREATE creates the service if it is not running; the binding intent carries
        // the START action and a player-type extra.
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            Intent serviceIntent = new Intent("com.dalvitix.dev10.englishaudiobiblecev.audio.action.START", null,
                    this, AudioService.class);
            serviceIntent.putExtra("com.dalvitix.dev10.englishaudiobiblecev.extra.PLAYER_TYPE", 0);
            bindService(serviceIntent, playbackConnection, Context.BIND_AUTO_CREATE);
        }

        // Each receiver is registered only while its field is null, and onStop unregisters and
        // nulls them, so every start/stop pair registers each receiver exactly once.
        if (audioReceiver == null) {
            // Playback broadcasts from the service (state, now-playing text, position, track
            // change and error), all handled by AudioServiceReceiver.
            IntentFilter filter = new IntentFilter("com.dalvitix.dev10.englishaudiobiblecev.broadcast.STATE_CHANGED");
            filter.addAction("com.dalvitix.dev10.englishaudiobiblecev.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.dalvitix.dev10.englishaudiobiblecev.broadcast.POSITION_CHANGED");
            filter.addAction("com.dalvitix.dev10.englishaudiobiblecev.broadcast.TRACK_CHANGED");
            filter.addAction("com.dalvitix.dev10.englishaudiobiblecev.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null)
                broadcastManager.registerReceiver(audioReceiver, filter);
        }

        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.dalvitix.dev10.englishaudiobiblecev.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.dalvitix.dev10.englishaudiobiblecev.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null)
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
        }

        // Playlist-manager replies (loaded, not loaded, saved, expanded and error), handled by
        // PlaylistManagerReceiver.
        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("com.dalvitix.dev10.englishaudiobiblecev.Audio39430.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.dalvitix.dev10.englishaudiobiblecev.Audio39430.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.dalvitix.dev10.englishaudiobiblecev.Audio39430.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.dalvitix.dev10.englishaudiobiblecev.Audio39430.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.dalvitix.dev10.englishaudiobiblecev.Audio39430.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null)
                broadcastManager.registerReceiver(playlistReceiver, filter);
        }

        // Draws the idle state until the service connects and updatePlayerUi runs again with real
        // data.
        updatePlayerUi();
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // On return from another screen, an expanded playlist is expanded again and a saved one is
        // reloaded if at most 86400000 ms (one day) old. Any other status does nothing.
        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Audio39430_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylistWithMaxAge(86400000L);
            }
        } // Otherwise playlist is static (not expandable).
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
    protected void onUserLeaveHint() {
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Stores the first fully visible row together with the playlist's player state and current
        // track before the screen may be killed.
        savePosition();
        // Cleared so that only a retain that happened since the last pause shows as retaining.
        retainingConfig = false;
    }

    @Override
    protected void onStop() {
        super.onStop();

        // Save the playlist if it's dynamic; a static playlist doesn't need to be saved.
        if (playlistExpandable && !Audio39430_PlaylistManager.isSavingOrExpanding(this))
            savePlaylist();

        // Cancelled before unbinding, so the cache scan stops working against a screen that is no
        // longer visible.
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        // Unbinding resets both flags so the next onStart binds again.
        if (serviceBound) {
            unbindService(playbackConnection);
            serviceBound = false;
            serviceBinding = false;
        }

        if (audioReceiver != null) {
            broadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }

        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // Reset these so they are looked up again.
        titleView = null;
        seekBar = null;
        // Collapses the refresh item and clears refreshWhenReady. The animation state does not
        // survive a stop; onRestart checks the manager's status instead.
        stopRefreshAnimation();
    }

    @Override
    protected void onDestroy() {
        // Cancels the info fetch so its callback has no running task behind it, and stops the
        // blinker so no more ticks toggle the time view.
        if (infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
        }
        pendingItem = null;
        if (timeBlinker != null) {
            timeBlinker.stop();
        }
        // Unbinding already happened in onStop, so only the reference is dropped.
        audioService = null;

        super.onDestroy();
    }

    /**
     * True between a configuration-change retain and the next onPause.
     */
    private boolean retainingConfig;
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingConfig = true;

        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(final Bundle outState) {
        super.onSaveInstanceState(outState);

        // Written only when set, so onCreate's getParcelable returns null and no fetch restarts
        // otherwise.
        if (pendingItem != null)
            outState.putParcelable("GettingTrackInfo", pendingItem);
        outState.putString("LastBad7Html", lastBadPage);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        // The scroll position is read only while the info dialog is showing. Otherwise the key is
        // absent and onCreate falls back to 0.
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }

        // These keys must match the ones onCreate reads; "StartProgressWhenActionReady" and
        // "NeedRefreshAction" carry the refresh-menu state.
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", refreshWhenReady);
        outState.putBoolean("NeedRefreshAction", refreshNeeded);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(final Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    private int lastRotation = -1;

    /**
     * Requests an asynchronous expansion. A skeleton playlist with the fixed id and the current
     * modes goes into the manager's static slot. The manager service then receives the resource
     * ids of files, titles, descriptions and types, and is told to save the result to
     * "Audio39430_playlist.json". Its PLAYLIST_EXPANDED reply swaps the result in and stops the
     * animation started here.
     */
    private void expandPlaylist() {
        Intent expandIntent = new Intent("com.dalvitix.dev10.englishaudiobiblecev.Audio39430.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio39430_PlaylistManager.class);
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.id = "Audio39430/playlist_341947_214224_39430";
        builder.loadMode = Playlist.LoadMode.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.ownerClassName = getClass().getName();
        // Stored before startService, so it is already in place when the service handles the
        // request.
        Audio39430_PlaylistManager.setLoadedPlaylist(builder.build());
        // Resource IDs of the playlist initializer data.
        expandIntent.putExtra("com.dalvitix.dev10.englishaudiobiblecev.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio39430_track_files);
        expandIntent.putExtra("com.dalvitix.dev10.englishaudiobiblecev.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio39430_track_titles);
        expandIntent.putExtra("com.dalvitix.dev10.englishaudiobiblecev.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio39430_track_descriptions);
        expandIntent.putExtra("com.dalvitix.dev10.englishaudiobiblecev.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio39430_track_types);
        expandIntent.putExtra("com.dalvitix.dev10.englishaudiobiblecev.PlaylistManager.extra.FILENAME",
                "Audio39430_playlist.json");
        expandIntent.putExtra("com.dalvitix.dev10.englishaudiobiblecev.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(expandIntent);
        startRefreshAnimation();
    }

    /**
     * Attaches or updates the adapter, restores the saved scroll position, then honors a pending
     * auto-play. A requested track plays only when the service is stopped, or paused on a
     * different list, so running playback is not interrupted; the index request is cleared either
     * way. Example: with the service paused on this same list and autoPlayIndex 2, nothing plays
     * and autoPlayIndex becomes -1.
     */
    private void refreshList() {
        if (recyclerView == null)
            return;

        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist,
                    R.layout.audio_list_row_audio39430));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
            if (adapter != null)
                adapter.setPlaylist(playlist);
        }

        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            // "listIndex" is the first fully visible row written by savePosition, or 0 when
            // nothing was stored.
            int index = prefs.getInt("listIndex", 0);
            if (layoutManager != null)
                layoutManager.scrollToPosition(index);
        }

        if (playlist != null && audioService != null) {
            if (autoPlayIndex >= 0) {
                boolean sameList = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped()
                        || (audioService.isPaused() && !sameList))
                    playTrack(autoPlayIndex);
                autoPlayIndex = -1;
            } else if (autoPlayPending) {
                boolean sameList = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped()
                        || (audioService.isPaused() && !sameList))
                    playTrack(0);
            } else
                return;
            // Reached only after one of the two requests above. With neither pending the method
            // has already returned, leaving autoPlayPending untouched.
            autoPlayPending = false;
        }
    }

    @Override
    public final void onItemClick(final int position) {
        // Negative positions such as RecyclerView.NO_POSITION (-1) are ignored.
        if (position < 0)
            return;

        playTrack(position);
        getEventName();
        getString(R.string.Audio39430_activity_title);
        Analytics.logEvent("Audio", "Play", "Audio39430");
    }

    /**
     * Plays the given track through the bound service.
     * @param trackIndex 0-based
     */
    private void playTrack(final int trackIndex) {
        // Moves the local selection first, so the playlist handed to the service below already
        // carries this index.
        if (playlist != null)
            playlist.setCurrentIndex(trackIndex);

        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        // When the adapter yields no item for the index, the service is not contacted.
        AudioItem item = (adapter != null ? (AudioItem)adapter.getItem(trackIndex) : null);
        if (item == null)
            return;

        // Playback needs a service instance. The whole list is handed over, retries and auto-play
        // are reset, and the play action with TRACK_INDEX is started as a service command.
        if (audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.retryCount = 0;
            audioService.setAutoPlay(false);
            Intent intent = new Intent(audioService.getPlayAction(),
                    null, this, audioService.getClass());
            intent.putExtra("com.dalvitix.dev10.englishaudiobiblecev.extra.TRACK_INDEX", trackIndex);
            startService(intent);

            // Nulling titleView makes the next setTitleText look the view up again.
            titleView = null;

            // If the connection had dropped, binding with the same play intent reconnects;
            // otherwise the UI is refreshed at once.
            if (!serviceBound) {
                serviceBinding = true;
                bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
            } else
                updatePlayerUi();
        }
    }

    /**
     * Preferences holding the shuffle and repeat modes.
     */
    private SharedPreferences getPlayerPrefs() {
        // Unlike getPreferences, this named file is not tied to the activity class, so the
        // "PLAYLIST_MODE" and "REPEAT_MODE" choices are readable by any code opening the same
        // name.
        return getSharedPreferences("com.dalvitix.dev10.englishaudiobiblecev.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Sets the repeat mode, updates the icon and saves the preference.
     */
    private void setRepeatMode(final Playlist.RepeatMode mode,
            final String message) {
        // The service and the local list take the mode first; commit then writes the preference
        // synchronously before any toast.
        if (audioService != null)
            audioService.setRepeatMode(mode);
        if (playlist != null)
            playlist.repeatMode = mode;
        updateRepeatIcon(mode);
        SharedPreferences prefs = getPlayerPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        // Menu selections pass null, so only the indicator button produces a toast.
        if (message != null && message.length() > 0)
            showToast(message);
    }

    /**
     * Sets the shuffle mode, updates the icon and saves the preference.
     */
    private void setShuffleMode(final Playlist.ShuffleMode mode,
            final String message) {
        // The local list is reshuffled every time SHUFFLE is set, even if it was already shuffled.
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE)
                playlist.shuffle();
        }
        // The service's queue is reshuffled only when its order differs from the local list's, so
        // the order the user sees and the order playback follows stay in step when they already
        // agree. Without a local list the queue is always reshuffled.
        Playlist queue = (audioService != null ?
                audioService.getPlaylist() : null);
        if (queue != null) {
            queue.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE
                    && (playlist != null ? !queue.hasSameOrder(playlist) : true))
                queue.shuffle();
        }
        updateShuffleIcon(mode);

        SharedPreferences prefs = getPlayerPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0)
            showToast(message);
    }

    /**
     * Gets the saved repeat mode; OFF if not set.
     */
    private Playlist.RepeatMode getRepeatMode() {
        // Reads "REPEAT_MODE" with OFF's name as the default; valueOf throws
        // IllegalArgumentException for an unknown stored name. The fallbacks below run only when
        // the preferences object is null: local playlist, then service, then OFF.
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences prefs = getPlayerPrefs();
        if (prefs != null)
            repeatMode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        if (repeatMode == null) {
            if (playlist != null)
                repeatMode = playlist.repeatMode;
            else if (audioService != null)
                repeatMode = audioService.getRepeatMode();
            else
                repeatMode = Playlist.RepeatMode.OFF;
        }

        return repeatMode;
    }

    /**
     * Gets the saved shuffle mode; SEQUENTIAL if not set.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        // Same lookup as getRepeatMode with "PLAYLIST_MODE" and SEQUENTIAL as the default.
        // Example: with nothing stored, SEQUENTIAL comes back and the indicator shows shuffle off.
        Playlist.ShuffleMode shuffleMode = null;
        SharedPreferences prefs = getPlayerPrefs();
        if (prefs != null) {
            String name = prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
            shuffleMode = Playlist.ShuffleMode.valueOf(name);
        }
        if (shuffleMode == null) {
            if (playlist != null)
                shuffleMode = playlist.shuffleMode;
            else if (audioService != null)
                shuffleMode = audioService.getShuffleMode();
            else
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        }

        return shuffleMode;
    }

    /**
     * Saves the list position and the playlist state.
     */
    private void savePosition() {
        // Nothing to save before the layout manager exists.
        if (layoutManager == null)
            return;
        // RecyclerView.NO_POSITION (-1) comes back when no row is fully visible, for example with
        // an empty list, and is stored as 0.
        int visiblePosition = layoutManager.findFirstCompletelyVisibleItemPosition();
        if (visiblePosition == RecyclerView.NO_POSITION)
            visiblePosition = 0;
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putInt("listIndex", visiblePosition);
                // Player state is stored by enum name and the current track as its index; the
                // share and go-to menu items treat -1 as no current track.
                if (playlist != null) {
                    editor.putString("playerState", playlist.playerState.name());
                    editor.putInt("currentTrack", playlist.getCurrentIndex());
                }
                editor.commit();
            }
        }
    }

    /**
     * Creates the options menu.
     */
    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        final int shareResId = R.id.share;
        // When sharing is enabled, the share item is pinned to the action bar with its icon;
        // otherwise it is removed from the inflated menu.
        if (shareMenuEnabled) {
            MenuItem shareItem = menu.findItem(shareResId);
            if (shareItem != null) {
                // Makes an icon appear in the Action Bar.
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else
            menu.removeItem(shareResId);

        // The refresh item is kept only when refreshNeeded is set. Its reference lets
        // startRefreshAnimation and stopRefreshAnimation expand or collapse it, and an animation
        // requested before the menu existed starts now.
        if (refreshNeeded) {
            refreshItem = menu.findItem(R.id.refresh);
            if (refreshWhenReady)
                startRefreshAnimation();
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        // The result comes from the base class's createOptionsMenu, which receives the same
        // inflater and menu.
        return super.createOptionsMenu(inflater, menu);
    }

    @Override
    public boolean onPrepareOptionsMenu(final Menu menu) {
        // Checks the radio entry matching the stored shuffle mode each time the menu opens, so a
        // change made with the indicator button shows here too.
        MenuItem modeItem = menu.findItem(R.id.shuffle_mode);
        if (modeItem != null) {
            SubMenu modeSubMenu = modeItem.getSubMenu();
            if (modeSubMenu != null) {
                int id = R.id.shuffle_mode_off;
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL)
                    id = R.id.shuffle_mode_off;
                else
                    id = R.id.shuffle_mode_on;
                MenuItem shuffleOption = modeSubMenu.findItem(id);
                if (shuffleOption != null)
                    shuffleOption.setChecked(true);
            }
        }

        // Repeat submenu: ONE_TRACK checks single, ALL_TRACKS checks all, and OFF or any other
        // mode checks off.
        modeItem = menu.findItem(R.id.repeat_mode);
        if (modeItem != null) {
            SubMenu modeSubMenu = modeItem.getSubMenu();
            if (modeSubMenu != null) {
                int id = R.id.repeat_mode_off;
                Playlist.RepeatMode repeatMode = getRepeatMode();
                if (repeatMode == Playlist.RepeatMode.ONE_TRACK)
                    id = R.id.repeat_mode_single;
                else if (repeatMode == Playlist.RepeatMode.ALL_TRACKS)
                    id = R.id.repeat_mode_all;
                MenuItem shuffleOption = modeSubMenu.findItem(id);
                if (shuffleOption != null)
                    shuffleOption.setChecked(true);
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * This is invoked when a user selects a menu option.
     */
    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        // handled stays true for items dealt with here; anything else falls through to the base
        // class.
        int id = item.getItemId();
        boolean handled = true;
        Intent intent = null;
        switch (id) {
            case R.id.share: {
                // Share text priority: first the service's now-playing text (unless it is the
                // no_track string) plus the current item's uri when shareable; then, without a
                // service track, the local current item via getNowPlayingText. Example: service
                // text "Psalm 23" with a shareable uri gives the listening_to text, a space, then
                // the uri.
                StringBuilder nowPlayingBuilder = new StringBuilder();
                if (audioService != null && audioService.hasTrack()) {
                    String nowPlaying = audioService.getNowPlayingText();
                    if (nowPlaying != null && nowPlaying.length() > 0
                            && !nowPlaying.equals(getString(R.string.no_track)))
                        nowPlayingBuilder.append(getString(R.string.listening_to, nowPlaying));
                    AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null && audioItem.hasShareableUri()) {
                        if (nowPlayingBuilder.length() > 0)
                            nowPlayingBuilder.append(" ");
                        nowPlayingBuilder.append(audioItem.uri);
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1)
                    nowPlayingBuilder.append(getNowPlayingText(playlist.getCurrentItem()));
                String nowPlaying = nowPlayingBuilder.toString();
                // When neither the service nor a local current item produced text, PlaybackLabels
                // supplies a label for the listening_to string.
                if (nowPlaying.length() == 0) {
                    String activityTitle = PlaybackLabels.getLabel(this, lastPlayedIndex);
                    nowPlaying = getString(R.string.listening_to, activityTitle);
                }
                intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
                startActivity(intent);
                break;
            }
            // Sent as a service command with an explicit class, so it reaches the service whether
            // or not this screen is bound.
            case R.id.stop: {
                if (audioService != null) {
                    intent = new Intent(audioService.getStopAction(),
                            null, this, audioService.getClass());
                    startService(intent);
                    intent = null;
                }
                break;
            }
            case R.id.refresh: {
                // The scroll position is saved before the expanded playlist replaces the list, and
                // refreshList restores it from preferences.
                savePosition();
                expandPlaylist();
                getEventName();
                getString(R.string.Audio39430_activity_title);
                Analytics.logEvent("Audio", "Refresh", "Audio39430");
                Analytics.logDetail("Audio", "Refresh", null);
                break;
            }
            // Repeat choices apply only with a playlist; without one the item counts as unhandled
            // and goes to the base class.
            case R.id.repeat_mode_off:
                if (playlist != null)
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                else
                    handled = false;
                break;
            case R.id.repeat_mode_all:
                if (playlist != null)
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                else
                    handled = false;
                break;
            case R.id.repeat_mode_single:
                if (playlist != null)
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                else
                    handled = false;
                break;
            // Shuffle choices are applied and then reported as unhandled, so the base class
            // receives the item as well.
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;
            case R.id.goto_current_track: {
                // isPlayingPlaylist ensures audioService is non-null before its queue is read. The
                // list scrolls to the service's current index, and the toast appears instead when
                // this list is not the one playing or no track is current.
                if (isPlayingPlaylist() && audioService.getPlaylist().getCurrentIndex() != -1) {
                    layoutManager.scrollToPosition(audioService.getPlaylist().getCurrentIndex());
                } else {
                    Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                }
                break;
            }
            default:
                handled = false;
                break;
        }

        return (handled || super.onOptionsItemSelected(item));
    }

    private boolean isPlayingPlaylist() {
        // True only when a service is attached and its queue is the same playlist as this
        // screen's. Only then does service state show in this UI.
        return (audioService != null && playlist != null
                && playlist.isSamePlaylist(audioService.getPlaylist()));
    }

    /**
     * Called when a user long-presses a track, to fill the context menu.
     */
    @Override
    public final void onCreateItemContextMenu(final ContextMenu menu, final int position) {
        // Invalid positions get no menu. Each entry's group id selects the action and its item id
        // carries the row position, which onContextItemSelected reads back: 6 track info, 1
        // ringtone, 2 notification sound, 3 alarm sound, 4 share.
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);

            // Set the header title.
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else
                menu.setHeaderTitle(R.string.audio_context_menu_title);

            // Ringtone is offered only when hasPhoneService reports telephony.
            if (ringtoneEnabled && hasPhoneService())
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            if (notificationEnabled)
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            if (alarmEnabled)
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);

            // Shares text only, not the audio file.
            if (shareEnabled)
                menu.add(4, position, 0, R.string.audio_context_menu_share);
        }
    }

    /**
     * This function handles clicks in the context menu.
     */
    @Override
    public boolean onContextItemSelected(final MenuItem item) {
        // The item id is the row position from onCreateItemContextMenu; -1 marks an entry not
        // created that way, which goes straight to the base class.
        int position = item.getItemId();
        if (position == -1)
            return super.onContextItemSelected(item);
        int groupId = item.getGroupId();
        boolean handled = true;
        Intent intent = null;

        switch (groupId) {
            // Track info: the item is stored as pendingItem and dialog 3 is shown. Its
            // onPrepareDialog starts the fetch, which later opens dialog 2.
            case 6:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        audioItem.type.isLiveStream();
                        pendingItem = audioItem;
                        showDialog(3);
                    }
                }

                break;
            // Sound entries first need permission to write system settings. With it,
            // checkRingtonePermission handles storage permission and sets the sound. Without it,
            // the user is sent to the settings screen and onActivityResult resumes. The group id
            // doubles as the request code, 1 to 3.
            case 1:
                if (ringtoneEnabled) {
                    if (canWriteSettings())
                        checkRingtonePermission(1, position);
                    else
                        checkWriteSettingsPermission(1, position);
                }
                break;
            case 2:
                if (notificationEnabled) {
                    if (canWriteSettings())
                        checkRingtonePermission(2, position);
                    else
                        checkWriteSettingsPermission(2, position);
                }
                break;
            case 3:
                if (alarmEnabled) {
                    if (canWriteSettings())
                        checkRingtonePermission(3, position);
                    else
                        checkWriteSettingsPermission(3, position);
                }
                break;
            // Builds text with getNowPlayingText and sends it as a text/plain ACTION_SEND; a
            // missing playlist or item gives an error toast instead.
            case 4:
                if (shareEnabled) {
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            String nowPlaying = getNowPlayingText(audioItem);
                            if (nowPlaying.length() == 0) {
                                String activityTitle = PlaybackLabels.getLabel(this, lastPlayedIndex);
                                nowPlaying = getString(R.string.listening_to, activityTitle);
                            }
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
                        } else
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                    } else
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    if (intent != null)
                        startActivity(intent);
                }
                break;
            // Download then play, only for downloadable items that are not live streams. The play
            // intent names the track, the playlist id, the manager prefix and the title, and
            // carries a PendingIntent that loads "Audio39430_playlist.json". The play intent is
            // itself wrapped in a PendingIntent handed to the cache.
            case 11:
            {
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        // Separate request codes from IdGenerator keep the two PendingIntents
                        // distinct, since PendingIntents that differ only in extras are otherwise
                        // matched as the same one.
                        int requestCode = IdGenerator.next();
                        Playlist intentPlaylist = playlist;
                        String audioTitle = audioItem.title;
                        Intent playIntent = new Intent("com.dalvitix.dev10.englishaudiobiblecev.audio.action.PLAY", null,
                                this, AudioService.class);
                        playIntent.putExtra("com.dalvitix.dev10.englishaudiobiblecev.extra.TRACK_INDEX", position);
                        playIntent.putExtra("com.dalvitix.dev10.englishaudiobiblecev.extra.PLAYER_TYPE", 0);
                        if (intentPlaylist != null)
                            playIntent.putExtra("com.dalvitix.dev10.englishaudiobiblecev.extra.PLAYLIST_ID", intentPlaylist.id);
                        playIntent.putExtra("com.dalvitix.dev10.englishaudiobiblecev.extra.PLAYLIST_MANAGER_PREFIX",
                                Audio39430_PlaylistManager.getActionPrefix());
                        if (audioTitle != null && !audioTitle.isEmpty()) {
                            playIntent.putExtra("com.dalvitix.dev10.englishaudiobiblecev.extra.TITLE", audioTitle);
                        }

                        Intent loadIntent = Audio39430_PlaylistManager.createLoadIntent(this,
                                "Audio39430_playlist.json");
                        playIntent.putExtra("com.dalvitix.dev10.englishaudiobiblecev.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));

                        // Played automatically once the download completes.
                        PendingIntent autoPlayIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                        if (autoPlayIntent != null) {
                            // With the cache service bound the download is requested directly.
                            // Otherwise a DOWNLOAD intent carries the uri, the auto-play flag and
                            // the PendingIntent.
                            if (audioCacheService != null) {
                                audioCacheService.downloadFile(audioItem.uri, false, true, autoPlayIntent);
                            } else {
                                Intent intent2 = new Intent("com.dalvitix.dev10.englishaudiobiblecev.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                intent2.putExtra("com.dalvitix.dev10.englishaudiobiblecev.extra.FROM_URI", audioItem.uri);
                                intent2.putExtra("com.dalvitix.dev10.englishaudiobiblecev.extra.AUTOPLAY", true);
                                intent2.putExtra("com.dalvitix.dev10.englishaudiobiblecev.extra.AUTOPLAY_INTENT", autoPlayIntent);
                                startService(intent2);
                            }
                            getEventName();
                            getString(R.string.Audio39430_activity_title);
                            Analytics.logEvent("Audio", "Play", "Audio39430");
                        } else
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                    }
                }
                break;
            }
            // Download only, with the same eligibility as above and no auto-play.
            case 12:
            {
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        if (audioCacheService != null)
                            audioCacheService.downloadFile(audioItem.uri);
                        else {
                            Intent intent2 = new Intent("com.dalvitix.dev10.englishaudiobiblecev.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                            intent2.putExtra("com.dalvitix.dev10.englishaudiobiblecev.extra.FROM_URI", audioItem.uri);
                            intent2.putExtra("com.dalvitix.dev10.englishaudiobiblecev.extra.AUTOPLAY", false);
                            startService(intent2);
                        }
                    }
                }
                break;
            }
            // Cancel needs the bound cache service; without it this entry does nothing.
            case 13:
            {
                if (playlist != null && audioCacheService != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null)
                        audioCacheService.cancelDownload(audioItem.uri);
                }
                break;
            }
            // Both groups play the row exactly as a tap does.
            case 14:
            {
                playTrack(position);
                getEventName();
                getString(R.string.Audio39430_activity_title);
                Analytics.logEvent("Audio", "Play", "Audio39430");
                break;
            }
            case 15:
            {
                playTrack(position);
                getEventName();
                getString(R.string.Audio39430_activity_title);
                Analytics.logEvent("Audio", "Play", "Audio39430");
                break;
            }
            // Pause and stop act only when this list is the one the service plays and the row is
            // its current track; a request for any other row does nothing.
            case 16:
            {
                if (audioService != null && playlist != null
                        && (playlist.isSamePlaylist(audioService.getPlaylist())
                        && playlist.isCurrentIndex(position))) {
                    audioService.retryCount = 0;
                    audioService.setAutoPlay(false);
                    startService(new Intent(audioService.getPauseAction(),
                            null, this, audioService.getClass()));
                }
                break;
            }
            case 17:
            {
                if (audioService != null && playlist != null
                        && (playlist.isSamePlaylist(audioService.getPlaylist())
                        && playlist.isCurrentIndex(position))) {
                    audioService.retryCount = 0;
                    audioService.setAutoPlay(false);
                    startService(new Intent(audioService.getStopAction(),
                            null, this, audioService.getClass()));
                }
                break;
            }
            // Restart from the beginning. For the current track the service seeks to 0 and, if the
            // cache service is bound, the saved progress is reset. For any other row only the
            // cache progress is reset, which needs the cache service. Rows are redrawn only when
            // something changed.
            case 18:
            {
                boolean updateUi = false;
                if (audioService != null && playlist != null) {
                    if (playlist.isSamePlaylist(audioService.getPlaylist())
                            && playlist.isCurrentIndex(position)) {
                        audioService.retryCount = 0;
                        audioService.setAutoPlay(false);
                        audioService.seekTo(0);
                        if (audioCacheService != null)
                            audioCacheService.setProgress(playlist.getUri(position), 0);
                        updateUi = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.setProgress(playlist.getUri(position), 0);
                        updateUi = true;
                    }
                    if (updateUi) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.notifyDataSetChanged();
                    }
                }
                break;
            }
            // Deletes the cached copy directly, or through a DELETE intent to AudioCacheService
            // when the cache service is not bound.
            case 19:
            {
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        if (audioCacheService != null)
                            audioCacheService.deleteFile(audioItem.uri);
                        else {
                            Intent intent2 = new Intent("com.dalvitix.dev10.englishaudiobiblecev.AudioCache.action.DELETE",
                                    null, getApplicationContext(), AudioCacheService.class);
                            intent2.putExtra("com.dalvitix.dev10.englishaudiobiblecev.extra.FROM_URI", audioItem.uri);
                            startService(intent2);
                        }
                    }
                }
                break;
            }
            default:
                handled = super.onContextItemSelected(item);
                break;
        }

        return handled;
    }

    /**
     * Records the pending request, then asks for storage permission. If it is already granted, the
     * sound is set at once and the pending state cleared. Otherwise, when a rationale is due, a
     * dialog explains first and OK triggers the system request, while Cancel or dismissal clears
     * the state. The request code, 1 to 3, comes back in onRequestPermissionsResult to pick the
     * sound type.
     */
    private void checkRingtonePermission(final int requestCode, final int position) {
        permissionRequestCode = requestCode;
        pendingTrackIndex = position;

        int permissionCheck = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showPermissionRationale(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(final DialogInterface dialog, final int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // Reads permissionRequestCode when OK is pressed; it still
                                        // holds this call's code unless another request replaced
                                        // it meanwhile.
                                        ActivityCompat.requestPermissions(Audio39430.this,
                                                new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                permissionRequestCode);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        permissionRequestCode = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(final DialogInterface dialog) {
                                permissionRequestCode = -1;
                                pendingTrackIndex = -1;
                            }
                        });
            } else
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
        } else {
            switch (requestCode) {
                case 1:
                    setAsSound(position, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setAsSound(position, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setAsSound(position, RingtoneManager.TYPE_ALARM);
                    break;
            }
            permissionRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * One click listener serves both buttons and tells them apart by its which argument.
     */
    private void showPermissionRationale(final String message,
            DialogInterface.OnClickListener clickListener,
            DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, clickListener)
                .setNegativeButton(android.R.string.cancel, clickListener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * An empty grantResults array, as for an interrupted request, counts as denied. The pending
     * request is cleared in every case, including codes passed to the base class.
     */
    @Override
    public void onRequestPermissionsResult(final int requestCode, final String[] permissions,
            final int[] grantResults) {
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        permissionRequestCode = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Explains why write-settings access is needed. OK opens the system screen for this package
     * with request code 50, and onActivityResult turns its result back into
     * checkRingtonePermission. Both other outcomes clear the pending request.
     */
    private void checkWriteSettingsPermission(final int requestCode, final int position) {
        permissionRequestCode = requestCode;
        pendingTrackIndex = position;

        showPermissionRationale(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(final DialogInterface dialog, final int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE: {
                                Intent goToIntent = new Intent(
                                        Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                goToIntent.setData(Uri.parse("package:com.dalvitix.dev10.englishaudiobiblecev"));
                                startActivityForResult(goToIntent, 50);
                                break;
                            }
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                permissionRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(final DialogInterface dialog) {
                        permissionRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                });
    }

    /**
     * Whether the app may write system settings (always true before Android 6.0).
     */
    private boolean canWriteSettings() {
        boolean canWrite = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true);

        return canWrite;
    }

    /**
     * Fills the track info fields from the item and the stream metadata and shows the track info dialog.
     */
    void showTrackInfo(final AudioItem item, final StreamMetadata metadata) {
        // Clears the fetch state first, so a state save after this point does not restart the
        // fetch. The view work is posted to handler so dialogs and fields change on the UI thread
        // whatever thread calls this.
        infoTask = null;
        pendingItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // Removing the progress dialog, not just dismissing it, makes the next
                    // showDialog(3) create and prepare a fresh one.
                    removeDialog(3);
                    // Stream metadata puts the song title after two line separators and adds a
                    // status block. Example: item "Radio" with song "Hymn" gives "Radio", two
                    // separators, then "Hymn". Status 0 shows offline and any other value online.
                    if (metadata != null && metadata != StreamMetadata.empty()) {
                        String separator = System.getProperty("line.separator");
                        if (metadata.getSongTitle().length() > 0)
                            trackInfoTitle = item.title + separator + separator + metadata.getSongTitle();
                        else
                            trackInfoTitle = item.title;
                        trackInfoShoutcast = getString(metadata.status != 0 ?
                                    R.string.metadata_status_online : R.string.metadata_status_offline)
                                + separator
                                + getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners)
                                + separator
                                + getString(R.string.metadata_peak_listeners, metadata.peakListeners)
                                + separator
                                + getString(R.string.metadata_max_listeners, metadata.maxListeners)
                                + separator
                                + getString(R.string.metadata_bitrate, metadata.bitrate);
                    } else {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }
                    // Artist, album and year are always blanked, so those sections are hidden; the
                    // description comes from the item.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    // The analytics label depends on whether the item's uri differs from
                    // lastBadPage.
                    if (isNewErrorPage(item.uri)) {
                        Analytics.logDetail("Audio", "Show Track Info", "Valid 7.html");
                    } else
                        Analytics.logDetail("Audio", "Show Track Info", "Invalid 7.html");
                }
            });
        }
    }

    /**
     * True for a non-null id different from lastBadPage; while lastBadPage is null, every non-null
     * id counts as new.
     */
    private boolean isNewErrorPage(final String sourceId) {
        return (sourceId != null && !sourceId.equals(lastBadPage));
    }

    /**
     * Creates the track info dialog (2) and the progress dialog (3).
     *
     * @param id The ID of the Dialog that will be shown
     */
    @Override
    protected Dialog onCreateDialog(final int id) {
        // Managed dialogs: 2 is the track-info dialog and 3 the indeterminate progress dialog
        // shown while info is fetched; other ids go to the base class.
        Dialog dialog = null;
        switch (id) {
            case 2: {
                // The inflated view is kept in trackInfoView so onPrepareDialog can fill it and
                // onSaveInstanceState can read its scroll position.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(final DialogInterface arg0, final int arg1) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(final DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;
            }
            case 3: {
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling the progress dialog stops the fetch and removes the dialog so it is
                // rebuilt next time; nothing happens if no fetch is running.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(final DialogInterface dialog2) {
                        if (infoTask != null) {
                            infoTask.cancel(true);
                            infoTask = null;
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

    @Override
    protected void onPrepareDialog(final int id, final Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        // Dialog 2 fills its texts from the trackInfo fields; dialog 3 starts the fetch for
        // pendingItem.
        switch (id) {
            case 2: {
                // Nothing is filled unless the dialog is meant to show and its view exists.
                if (!showingTrackInfo || trackInfoView == null)
                    return;
                // A missing or empty title falls back to the track_has_no_title string.
                TextView titleText = (TextView)trackInfoView.findViewById(R.id.title_text);
                if (titleText != null) {
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0)
                        titleText.setText(trackInfoTitle);
                    else
                        titleText.setText(getString(R.string.track_has_no_title));
                }
                // Each optional section (heading, divider and text) is shown only for a non-empty
                // value and hidden entirely otherwise; the same pattern repeats for album, year,
                // stream status and description.
                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView)trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (artistHeading != null)
                        artistHeading.setVisibility(View.VISIBLE);
                    if (artistLine != null)
                        artistLine.setVisibility(View.VISIBLE);
                    if (artistText != null) {
                        artistText.setText(trackInfoArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeading != null)
                        artistHeading.setVisibility(View.GONE);
                    if (artistLine != null)
                        artistLine.setVisibility(View.GONE);
                    if (artistText != null)
                        artistText.setVisibility(View.GONE);
                }
                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView albumText = (TextView)trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (albumHeading != null)
                        albumHeading.setVisibility(View.VISIBLE);
                    if (albumLine != null)
                        albumLine.setVisibility(View.VISIBLE);
                    if (albumText != null) {
                        albumText.setText(trackInfoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumHeading != null)
                        albumHeading.setVisibility(View.GONE);
                    if (albumLine != null)
                        albumLine.setVisibility(View.GONE);
                    if (albumText != null)
                        albumText.setVisibility(View.GONE);
                }
                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView yearText = (TextView)trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (yearHeading != null)
                        yearHeading.setVisibility(View.VISIBLE);
                    if (yearLine != null)
                        yearLine.setVisibility(View.VISIBLE);
                    if (yearText != null) {
                        yearText.setText(trackInfoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearHeading != null)
                        yearHeading.setVisibility(View.GONE);
                    if (yearLine != null)
                        yearLine.setVisibility(View.GONE);
                    if (yearText != null)
                        yearText.setVisibility(View.GONE);
                }
                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeading != null)
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    if (shoutcastLine != null)
                        shoutcastLine.setVisibility(View.VISIBLE);
                    if (shoutcastText != null) {
                        shoutcastText.setText(trackInfoShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastHeading != null)
                        shoutcastHeading.setVisibility(View.GONE);
                    if (shoutcastLine != null)
                        shoutcastLine.setVisibility(View.GONE);
                    if (shoutcastText != null)
                        shoutcastText.setVisibility(View.GONE);
                }
                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = (TextView)trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (descriptionHeading != null)
                        descriptionHeading.setVisibility(View.VISIBLE);
                    if (descriptionLine != null)
                        descriptionLine.setVisibility(View.VISIBLE);
                    if (descriptionText != null) {
                        descriptionText.setText(trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);
                        // The scroll is restored in a posted runnable, so it runs after the new
                        // text has been laid out and the ScrollView knows its content height.
                        final ScrollView scroll = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                        if (scroll != null) {
                            scroll.post(new Runnable() {
                                @Override
                                public void run() {
                                    scroll.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (descriptionHeading != null)
                        descriptionHeading.setVisibility(View.GONE);
                    if (descriptionLine != null)
                        descriptionLine.setVisibility(View.GONE);
                    if (descriptionText != null)
                        descriptionText.setVisibility(View.GONE);
                }
                break;
            }
            case 3: {
                // Live streams fetch a status page through MediaLoader, unless the uri equals
                // lastBadPage; then the info is shown at once with empty metadata. Other items are
                // read locally when they are assets and remotely otherwise, and both report
                // through Audio39430MetadataCallback.
                final AudioItem item = pendingItem;
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        if (isNewErrorPage(item.uri)) {
                            // Live stream: load the server's status page.
                            pendingItem = item;
                            MediaLoader task = new MediaLoader(new Audio39430ResultListener(this, item));
                            infoTask = task;
                            task.execute(new String[] {item.uri});
                            return;
                        }
                        showTrackInfo(item, StreamMetadata.empty());
                        return;
                    }
                    pendingItem = item;
                    MetadataCallback callback = new Audio39430MetadataCallback(this, item);
                    if (item.isAsset()) {
                        AssetTrackInfoTask task = new AssetTrackInfoTask(callback);
                        infoTask = task;
                        try {
                            String filePath = item.uri;
                            String folder = playlist != null ? playlist.folder : null;
                            // Example: folder "audio" and uri "psalm1.mp3" give
                            // "audio/psalm1.mp3"; a null or empty folder leaves the uri as the
                            // asset path.
                            String assetPath = (folder != null && !"".equals(folder)
                                    ? folder + "/" + filePath : filePath);
                            task.execute(new AssetFileDescriptor[] {getAssets().openFd(assetPath)});
                            return;
                        } catch (IOException ex) {
                            ex.printStackTrace();
                            infoTask = null;
                            pendingItem = null;
                            if (handler != null) {
                                handler.post(new Audio39430ErrorRunnable(this, item));
                            }
                            return;
                        }
                    }
                    RemoteMetadataTask task = new RemoteMetadataTask(callback);
                    infoTask = task;
                    task.execute(new String[] {item.uri});
                } else {
                    // With no pending item, for example after a restore that lost it, the progress
                    // dialog is dismissed with a toast and the failure is logged.
                    if (handler != null) {
                        handler.post(new Audio39430ToastRunnable(this));
                    }
                    Analytics.logDetail("Audio", "Show Track Info", "Error (AudioItem null)");
                }
                break;
            }
            default: {
                break;
            }
        }
    }

    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        // Request code 50 comes back from the write-settings screen. This method does not read the
        // result code and checks the permission again directly: if granted, the pending sound
        // request continues, otherwise it is dropped.
        switch (requestCode) {
            case 50:
                if (canWriteSettings()) {
                    if (permissionRequestCode != -1 && pendingTrackIndex != -1)
                        checkRingtonePermission(permissionRequestCode, pendingTrackIndex);
                } else {
                    permissionRequestCode = -1;
                    pendingTrackIndex = -1;
                }
                break;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Only an explicit PHONE_TYPE_NONE counts as no telephony; a missing TelephonyManager is
     * treated as having it.
     */
    private boolean hasPhoneService() {
        TelephonyManager telMgr = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
        if (telMgr != null && telMgr.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE)
            return false;

        return true;
    }

    /**
     * Checks in order that external storage is mounted, a playlist exists, the index is valid and
     * the item is not a live stream, and for a ringtone that telephony is present; each failure
     * shows its own toast. On success SetRingtoneService receives the item, the playlist folder
     * and the RingtoneManager type.
     */
    private void setAsSound(final int position, final int ringtoneType) {
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if (playlist != null) {
                AudioItem item = (playlist.isValidIndex(position) ? playlist.getItem(position) : null);
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
                                getSoundTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                    } else {
                        if (!hasPhoneService() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                            // Devices without telephony can't have a ringtone.
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                            return;
                        }

                        Intent ringtoneIntent = new Intent(this, SetRingtoneService.class);
                        ringtoneIntent.putExtra("com.dalvitix.dev10.englishaudiobiblecev.SetRingtoneService.AUDIO_ITEM", item);
                        ringtoneIntent.putExtra("com.dalvitix.dev10.englishaudiobiblecev.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        ringtoneIntent.putExtra("com.dalvitix.dev10.englishaudiobiblecev.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                        startService(ringtoneIntent);
                    }
                } else
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            } else
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        } else
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
                    getSoundTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
    }

    /**
     * Only the three RingtoneManager types used by this screen have names; any other value throws
     * IllegalArgumentException.
     */
    private String getSoundTypeName(final int ringtoneType) {
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                return getString(R.string.ringtone);
            case RingtoneManager.TYPE_NOTIFICATION:
                return getString(R.string.notification_sound);
            case RingtoneManager.TYPE_ALARM:
                return getString(R.string.alarm_sound);
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
    }

    /**
     * Builds the title plus optional details in parentheses, then the uri if shareable, all
     * wrapped in the listening_to string. Example: title "Genesis 1", album "Old Testament", no
     * artist, year "2010" gives "Genesis 1 (Old Testament, 2010)"; with only a year, "Genesis 1
     * (2010)". With no title the uri stands alone, and a null item yields listening_to with empty
     * text.
     */
    private String getNowPlayingText(final AudioItem item) {
        boolean hasAlbum, hasArtist, hasYear;
        String text = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String album = item.album;
                String artist = item.artist;
                String year = item.year;
                hasAlbum = (album != null && album.length() > 0);
                hasArtist = (artist != null && artist.length() > 0);
                hasYear = (year != null && year.length() > 0);
                if (hasAlbum || hasArtist || hasYear) {
                    title += " (";

                    if (hasAlbum) {
                        title += album;
                        if (hasArtist) {
                            title += ", " + artist;
                            if (hasYear)
                                title += ", " + year;
                        } else if (hasYear)
                            title += ", " + year;
                    } else {
                        if (hasArtist) {
                            title += artist;
                            if (hasYear)
                                title += ", " + year;
                        } else if (hasYear)
                            title += year;
                    }
                    title += ")";
                }
                text = title;
                if (item.hasShareableUri()) {
                    if (text.length() > 0)
                        text += " ";
                    text += item.uri;
                }
            } else {
                String url = item.uri;
                if (url != null && url.length() > 0)
                    text = item.uri;
                else
                    text = "";
            }
        }
        text = getString(R.string.listening_to, text);

        return text;
    }

    @Override
    public void onClick(final View view) {
        // All buttons registered in onCreate share this handler; ids not listed are ignored.
        if (view == null)
            return;

        int id = view.getId();
        switch (id) {
            case R.id.play:
                // Play hands over this list and starts the play action at the local current index,
                // or at 0 without a playlist.
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.retryCount = 0;
                    Intent intent = new Intent(audioService.getPlayAction(),
                            null, this, audioService.getClass());
                    intent.putExtra("com.dalvitix.dev10.englishaudiobiblecev.extra.TRACK_INDEX",
                            (playlist != null ? playlist.getCurrentIndex() : 0));
                    intent.putExtra("com.dalvitix.dev10.englishaudiobiblecev.extra.PLAYER_TYPE", 0);
                    startService(intent);
                    getEventName();
                    getString(R.string.Audio39430_activity_title);
                    Analytics.logEvent("Audio", "Play", "Audio39430");
                }
                break;
            case R.id.pause:
                if (audioService != null) {
                    startService(new Intent(audioService.getPauseAction(),
                            null, this, audioService.getClass()));
                }
                break;
            case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(),
                            null, this, audioService.getClass()));
                }
                break;
            // When the service plays this list, previous and next go to it. Otherwise only the
            // local selection moves and the rows are redrawn, without starting playback.
            case R.id.prev:
                if (isPlayingPlaylist()) {
                    startService(new Intent(audioService.getPreviousAction(),
                            null, this, audioService.getClass()));
                } else {
                    if (playlist != null) {
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.notifyDataSetChanged();
                    } else
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
                break;
            case R.id.next:
                if (isPlayingPlaylist()) {
                    startService(new Intent(audioService.getNextAction(),
                            null, this, audioService.getClass()));
                } else {
                    if (playlist != null) {
                        playlist.next(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.notifyDataSetChanged();
                    } else
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
                break;
            // Toggles between SEQUENTIAL and SHUFFLE with a toast naming the new state.
            case R.id.indicator_shuffle: {
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL)
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
                            getString(R.string.audio_shuffle_is_on));
                else
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
                            getString(R.string.audio_shuffle_is_off));
                break;
            }
            case R.id.indicator_repeat:
                // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, announcing each step.
                Playlist.RepeatMode repeatMode = getRepeatMode();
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
                        setRepeatMode(Playlist.RepeatMode.OFF,
                                getString(R.string.repeat_is_off));
                        break;
                }
                break;
            default:
                break;
        }
    }

    /**
     * True only with the cache service bound and a non-empty name whose resolved path exists on
     * disk.
     */
    private boolean cachedFileExists(final String fileName) {
        return audioCacheService != null && fileName != null && fileName.length() > 0
                && new File(audioCacheService.getFilePath(fileName)).exists();
    }

    /**
     * Hands the playlist to the service, keeping the current track when the service plays the same list.
     */
    private void syncServicePlaylist(final Playlist newPlaylist) {
        // Gives newPlaylist to the service, carrying over the current track when the service plays
        // the same playlist. Callers assign the field first, so playlist and newPlaylist are the
        // same object here. If the queue matches, only the player state is copied. If it is a
        // different playlist altogether, the method returns and the service keeps its queue.
        // Otherwise the queue's index is kept while it still points at the service's current item;
        // if not, that item is looked up in newPlaylist, first as an item and then by uri.
        if (audioService != null && newPlaylist != null) {
            Playlist queue = audioService.getPlaylist();
            if (queue != null) {
                Playlist.checkState();
                if (!queue.matches(playlist)) {
                    if (!queue.isSamePlaylist(newPlaylist))
                        return;
                    int index = queue.getCurrentIndex();
                    // Example: the queue's index 4 no longer holds the service's current item, and
                    // that item sits at 7 in the new list, so 7 is set. If it is not found the
                    // index is -1 and is not applied.
                    if (index == -1 || !AudioItem.areSame(queue.getItem(index), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1)
                                index = newPlaylist.indexOfUri(currentItem.uri);
                        } else
                            index = -1;
                    }
                    if (newPlaylist.isValidIndex(index))
                        newPlaylist.setCurrentIndex(index);
                }
                // Player state is copied so the new list shows whether playback is running or
                // paused.
                newPlaylist.playerState = audioService.getState();
            }
            // retryCount is reset here, but auto-play is left as it is.
            audioService.setPlaylist(newPlaylist);
            audioService.retryCount = 0;
        }
    }

    private void updateModeIcons() {
        updateShuffleIcon(getShuffleMode());
        updateRepeatIcon(getRepeatMode());
    }

    /**
     * Reconciles the cache service's records for each playlist item with the files on disk and
     * with current playback. It returns true when anything changed, so onPostExecute can redraw
     * the rows. Everything is read through activity, which must be set before execute.
     */
    final class CacheRefreshTask extends AsyncTask {
        Audio39430 activity;

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(final Object result) {
            boolean cacheUpdated = ((Boolean)result).booleanValue();

            if (isCancelled())
                return;

            if (cacheUpdated) {
                if (activity.recyclerView != null) {
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected final Object doInBackground(final Object[] params) {
            // With the playback service attached, the current item counts only when this list is
            // the service's; otherwise AudioItem.empty() is compared, which matches no row.
            boolean cacheUpdated = false;

            if (activity.playlist != null && activity.audioCacheService != null) {
                boolean keepCachedFiles = CacheSettings.isCacheEnabled();
                boolean autoDownload = CacheSettings.isAutoDownloadEnabled();
                String url;
                CacheItem cacheItem;

                if (activity.audioService != null) {
                    boolean isActivePlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    AudioItem currentItem = (isActivePlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty());
                    int playlistLength = activity.playlist.size();

                    // The loop checks isCancelled on every step, so onStop's cancel halts it
                    // between items.
                    for (int i = 0; i < playlistLength && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item == null)
                            continue;
                        url = item.uri;
                        boolean isPlayingItem = item.isSameAs(currentItem);

                        if (activity.audioCacheService.isKnown(url)) {
                            cacheItem = activity.audioCacheService.getCacheItem(url);

                            // The cached flag is dropped when caching is off or the file is gone.
                            // A DOWNLOADED item without the flag gets it when the file exists, or
                            // goes back to NONE.
                            if (cacheItem.cached) {
                                // Drop the cached flag when the file is gone or caching is off.
                                if (!(keepCachedFiles && activity.cachedFileExists(cacheItem.fileName))) {
                                    activity.audioCacheService.setFlag(url, false);
                                    cacheUpdated = true;
                                }
                            } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                if (keepCachedFiles && activity.cachedFileExists(cacheItem.fileName))
                                    activity.audioCacheService.setFlag(url, true);
                                else
                                    activity.audioCacheService.setState(url, CacheItem.CacheState.NONE);
                                cacheUpdated = true;
                            }

                            CacheItem.CacheState itemState = cacheItem.state;
                            // With auto-download on, queued items are downloaded. Items still
                            // marked PLAYING or STREAMING that are not this list's current track
                            // are marked STOPPED.
                            if (autoDownload && itemState == CacheItem.CacheState.QUEUED) {
                                if (item.isDownloadable() && !item.type.isLiveStream())
                                    activity.audioCacheService.downloadFile(item.uri);
                            } else if ((itemState == CacheItem.CacheState.PLAYING
                                    || itemState == CacheItem.CacheState.STREAMING)
                                    && (!isActivePlaylist || !isPlayingItem)) {
                                activity.audioCacheService.setState(url, CacheItem.CacheState.STOPPED);
                                cacheUpdated = true;
                            }
                        }

                        // The current item gets STREAMING, PLAYING or PAUSED from the service.
                        // When it is neither playing nor paused, it is skipped and no change is
                        // recorded for it.
                        if (isActivePlaylist && isPlayingItem) {
                            if (activity.audioService.isPlaying()) {
                                if (activity.audioService.isStreaming())
                                    activity.audioCacheService.setState(url, CacheItem.CacheState.STREAMING);
                                else
                                    activity.audioCacheService.setState(url, CacheItem.CacheState.PLAYING);
                            } else {
                                if (!activity.audioService.isPaused())
                                    continue;
                                activity.audioCacheService.setState(url, CacheItem.CacheState.PAUSED);
                            }
                            cacheUpdated = true;
                        }
                    }
                } else {
                    // Without the playback service only the file checks run; a cached item whose
                    // file is still present is skipped.
                    int playlistLength = activity.playlist.size();
                    for (int i = 0; i < playlistLength && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item == null)
                            continue;
                        url = item.uri;
                        if (activity.audioCacheService.isKnown(url)) {
                            cacheItem = activity.audioCacheService.getCacheItem(url);

                            if (cacheItem.cached) {
                                if (keepCachedFiles && activity.cachedFileExists(cacheItem.fileName))
                                    continue;
                                else
                                    activity.audioCacheService.setFlag(url, false);
                                cacheUpdated = true;
                            } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                if (keepCachedFiles && activity.cachedFileExists(cacheItem.fileName))
                                    activity.audioCacheService.setFlag(url, true);
                                else
                                    activity.audioCacheService.setState(url, CacheItem.CacheState.NONE);
                                cacheUpdated = true;
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService service = activity.audioCacheService;
            }

            return Boolean.valueOf(cacheUpdated);
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
        }
    }

    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // Ignores every broadcast unless the service is playing this screen's list, so
            // playback of another list never changes these controls.
            if (!isPlayingPlaylist())
                return;

            if ("com.dalvitix.dev10.englishaudiobiblecev.broadcast.STATE_CHANGED".equals(action)) {
                String stateValue = intent.getStringExtra("com.dalvitix.dev10.englishaudiobiblecev.extra.STATE");
                intent.getIntExtra("com.dalvitix.dev10.englishaudiobiblecev.extra.PLAYER_TYPE", 0);
                // valueOf requires the extra to be an exact PlaybackState name; a null or unknown
                // name throws.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateValue);
                switch (state) {
                    // Preparing shows the pause button and resets the seek bar and time to 0:00
                    // for the new track.
                    case Preparing:
                        if (audioService != null)
                            setTitleText(audioService.getNowPlayingText());
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        if (seekBar != null)
                            seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                        break;
                    // Paused blinks the current time. Playing redraws through updatePlayerUi,
                    // which restarts progress polling while the service reports playing.
                    case Paused:
                        updatePlayPauseButtons(false);
                        startBlinking();
                        break;
                    case Playing:
                        updatePlayerUi();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;
                    // Stopped clears the title unless it already shows the no_track text.
                    case Stopped:
                        resetSeekBar();
                        updatePlayPauseButtons(false);
                        stopBlinking();
                        if (statusText != null
                                && !statusText.equals(getString(R.string.no_track)))
                            setTitleText("");
                        break;
                    default:
                        break;
                }
                // Rows are redrawn after every state change so they can reflect the new state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            } else if ("com.dalvitix.dev10.englishaudiobiblecev.broadcast.POSITION_CHANGED".equals(action)) {
                // Position updates apply only once the seek bar has been looked up.
                if (seekBar != null) {
                    int seekPosition = intent.getIntExtra("com.dalvitix.dev10.englishaudiobiblecev.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    setCurrentTimeText(TimeFormatter.format(seekPosition));
                }
            } else if ("com.dalvitix.dev10.englishaudiobiblecev.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // Empty text becomes no_track. Example: with the service Stopped and the title
                // showing a track name, new text "Psalm 1" blanks the title instead, as the
                // Stopped state handling does.
                String text = intent.getStringExtra("com.dalvitix.dev10.englishaudiobiblecev.extra.NOW_PLAYING_TEXT");
                if (text == null || text.length() == 0)
                    text = getString(R.string.no_track);
                else if (audioService != null) {
                    if (audioService.getState() == AudioService.PlaybackState.Stopped
                            && statusText != null
                            && !statusText.equals(getString(R.string.no_track)))
                        text = "";
                }

                setTitleText(text);
            } else if ("com.dalvitix.dev10.englishaudiobiblecev.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.dalvitix.dev10.englishaudiobiblecev.broadcast.ERROR".equals(action)) {
                // An error message replaces the title; a missing message leaves the title
                // unchanged.
                String message = intent.getStringExtra("com.dalvitix.dev10.englishaudiobiblecev.extra.ERROR_MESSAGE");
                if (message != null)
                    setTitleText(message);
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.dalvitix.dev10.englishaudiobiblecev.SetRingtoneService.RINGTONE_SET".equals(action)) {

            } else if ("com.dalvitix.dev10.englishaudiobiblecev.SetRingtoneService.ERROR".equals(action)) {

            }
        }
    }

    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.dalvitix.dev10.englishaudiobiblecev.Audio39430.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // This is captured before the field is reassigned, because isSamePlaylist() must compare
                // against the old playlist. A null service playlist counts as "same" so the new
                // list is handed over.
                boolean sameListPlaying = (audioService != null
                        && (audioService.getPlaylist() == null
                            || audioService.getPlaylist().isSamePlaylist(playlist)));
                // Modes are read from preferences before the swap and applied to the loaded list,
                // so the stored choice overrides whatever the file held.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist newPlaylist = Audio39430_PlaylistManager.getLoadedPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // Order: hand the list to the service, rebuild the adapter, refresh the icons,
                    // then save the new list through the manager.
                    syncServicePlaylist(playlist);
                    refreshList();
                    updateModeIcons();
                    savePlaylist();
                    // When the service had no list or the old one, it is handed the new list again
                    // after syncing.
                    if (sameListPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.retryCount = 0;
                    }
                    updatePlayerUi();
                    if (audioService != null && isPlayingPlaylist()
                            && audioService.getState() == AudioService.PlaybackState.Paused)
                        startBlinking();
                }
            } else if ("com.dalvitix.dev10.englishaudiobiblecev.Audio39430.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No usable saved playlist, so it is built from resources instead; that request
                // answers with PLAYLIST_EXPANDED.
                expandPlaylist();
            } else if ("com.dalvitix.dev10.englishaudiobiblecev.Audio39430.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same swap as for a load, except that no save follows here, since expandPlaylist
                // already asked the manager to save after expanding. The animation stops even when
                // no playlist came back.
                boolean sameListPlaying = (audioService != null
                        && (audioService.getPlaylist() == null
                            || audioService.getPlaylist().isSamePlaylist(playlist)));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist newPlaylist = Audio39430_PlaylistManager.getLoadedPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshList();
                    updateModeIcons();
                    if (sameListPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.retryCount = 0;
                    }
                }
                stopRefreshAnimation();
            } else if ("com.dalvitix.dev10.englishaudiobiblecev.Audio39430.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                //
            } else if ("com.dalvitix.dev10.englishaudiobiblecev.Audio39430.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The status extra names a PlaylistStatus; only an expansion error gets a
                // response, which stops the refresh animation.
                String stateValue = intent.getStringExtra("com.dalvitix.dev10.englishaudiobiblecev.PlaylistManager.extra.STATUS");
                if (stateValue != null) {
                    PlaylistStatus errorState = PlaylistStatus.valueOf(stateValue);
                    switch (errorState) {
                        case ERROR_SAVING:
                            break;
                        case ERROR_LOADING:
                            break;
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

    /**
     * Expands the refresh item's action view when the menu exists; otherwise records the request
     * for onCreateOptionsMenu.
     */
    private void startRefreshAnimation() {
        if (refreshItem != null) {
            MenuItemCompat.expandActionView(refreshItem);
            refreshWhenReady = false;
        } else
            refreshWhenReady = true;
    }

    /**
     * Collapses the item if present and always drops any deferred request.
     */
    private void stopRefreshAnimation() {
        if (refreshItem != null)
            MenuItemCompat.collapseActionView(refreshItem);
        refreshWhenReady = false;
    }

    /**
     * Redraws the player area. When this list is playing, the seek bar range becomes the duration
     * and the times come from the service, with -1 shown as 0:00. The title is replaced only if
     * none is shown or it reads no_track, and progress polling starts after 1000 ms while playing.
     * Otherwise all controls return to the idle state and the rows are redrawn.
     */
    private void updatePlayerUi() {
        // Looked up on every call, because onStop nulls the field.
        seekBar = (SeekBar)findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isPlayingPlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());
                    if (titleView == null || statusText == null
                            || statusText.equals(getString(R.string.no_track)))
                        setTitleText(audioService.getNowPlayingText());
                    int seekPosition = audioService.getCurrentPosition();
                    if (seekPosition != -1) {
                        seekBar.setProgress(seekPosition);
                        setCurrentTimeText(TimeFormatter.format(seekPosition));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }
                    int totalTime = audioService.getDuration();
                    if (totalTime != -1)
                        setTotalTimeText(TimeFormatter.format(totalTime));
                    else
                        setTotalTimeText("0:00");
                    if (audioService.isPlaying()) {
                        int minimumRefreshInterval = 1000;
                        seekBar.postDelayed(progressUpdater, minimumRefreshInterval);
                    }
                } else
                    seekBar.setProgress(0);

                // A user drag seeks only while this list is playing; the time text follows the
                // thumb either way.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (fromUser && audioService != null) {
                            if (isPlayingPlaylist())
                                audioService.seekTo(progress);
                            setCurrentTimeText(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });
                // isPlayingPlaylist above ensures audioService is non-null here.
                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTitleText(getString(R.string.no_track));
                stopBlinking();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Asks the manager to load "Audio39430_playlist.json", passing maxAgeMillis as the allowed
     * cache age; the reply arrives at PlaylistManagerReceiver.
     */
    private void loadPlaylistWithMaxAge(final long maxAgeMillis) {
        Intent playlistIntent = new Intent("com.dalvitix.dev10.englishaudiobiblecev.Audio39430.PlaylistManager.action.LOAD",
                null, this, Audio39430_PlaylistManager.class);
        playlistIntent.putExtra("com.dalvitix.dev10.englishaudiobiblecev.PlaylistManager.extra.FILENAME",
                "Audio39430_playlist.json");
        playlistIntent.putExtra("com.dalvitix.dev10.englishaudiobiblecev.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(playlistIntent);
    }

    /**
     * The playlist goes into the manager's static slot before the SAVE request, so the service
     * works on this object; the file name matches the one loads use.
     */
    private void savePlaylist() {
        Intent saveIntent = new Intent("com.dalvitix.dev10.englishaudiobiblecev.Audio39430.PlaylistManager.action.SAVE",
                null, this, Audio39430_PlaylistManager.class);
        saveIntent.putExtra("com.dalvitix.dev10.englishaudiobiblecev.PlaylistManager.extra.FILENAME",
                "Audio39430_playlist.json");
        Audio39430_PlaylistManager.setLoadedPlaylist(playlist);
        startService(saveIntent);
    }

    /**
     * The pause button shows only while this list is playing and the play button otherwise, so
     * exactly one of them is visible.
     */
    private void updatePlayPauseButtons(final boolean playing) {
        boolean shouldShow = (playing && isPlayingPlaylist());
        if (playButton == null)
            playButton = (ImageButton)findViewById(R.id.play);
        if (playButton != null) {
            if (shouldShow)
                playButton.setVisibility(View.GONE);
            else
                playButton.setVisibility(View.VISIBLE);
        }
        if (pauseButton == null)
            pauseButton = (ImageButton)findViewById(R.id.pause);
        if (pauseButton != null) {
            if (shouldShow)
                pauseButton.setVisibility(View.VISIBLE);
            else
                pauseButton.setVisibility(View.GONE);
        }
    }

    /**
     * SHUFFLE keeps the current drawable and takes primaryColor; SEQUENTIAL and any other value
     * reset the shuffle drawable and use secondaryColor.
     */
    private void updateShuffleIcon(final Playlist.ShuffleMode mode) {
        ImageButton button = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (button != null) {
            switch (mode) {
                case SEQUENTIAL:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    button.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * OFF shows the plain repeat drawable in secondaryColor, ONE_TRACK the repeat-one drawable in
     * primaryColor, and ALL_TRACKS the plain drawable in primaryColor, so only the tint tells
     * ALL_TRACKS from OFF.
     */
    private void updateRepeatIcon(final Playlist.RepeatMode mode) {
        ImageView buttonIcon = (ImageView)findViewById(R.id.indicator_repeat);
        if (buttonIcon != null) {
            switch (mode) {
                case OFF:
                    buttonIcon.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_repeat_black_24dp));
                    buttonIcon.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    buttonIcon.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_repeat_one_black_24dp));
                    buttonIcon.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    buttonIcon.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_repeat_black_24dp));
                    buttonIcon.setColorFilter(
                            ThemeUtils.getAttributeColor(this, R.attr.colorPrimary));
                    buttonIcon.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    buttonIcon.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_repeat_black_24dp));
                    buttonIcon.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    private void showToast(final String message) {
        if (message != null && message.length() > 0) {
            // The Toast is created once, empty, and reused; later messages just replace its text.
            if (toast == null)
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * Cached views: onStop nulls titleView and seekBar, while the time views are kept.
     */
    private TextView titleView;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private SeekBar seekBar;
    // Toggles the current time view on each tick.
    private BlinkTimer timeBlinker = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            // Each tick applies the current flag and then inverts it, so visibility alternates;
            // nothing happens until the time view has been looked up.
            if (currentTimeView != null) {
                if (blinkVisible)
                    currentTimeView.setVisibility(View.VISIBLE);
                else
                    currentTimeView.setVisibility(View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });
    /**
     * Self-rescheduling poll that updates the seek bar and time every 1000 ms while the service is
     * playing. Once playback stops it is not posted again, until updatePlayerUi starts it anew.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int seekPosition = audioService.getCurrentPosition();
                    if (seekPosition != -1) {
                        seekBar.setProgress(seekPosition);
                        setCurrentTimeText(TimeFormatter.format(seekPosition));
                    } else {
                        seekBar.setProgress(seekPosition);
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        int minimumRefreshInterval = 1000;
                        seekBar.postDelayed(progressUpdater, minimumRefreshInterval);
                    }
                }
            }
        }
    };

    /**
     * Finds and caches the view on first use; a missing view is ignored.
     */
    private void setTotalTimeText(final String time) {
        if (totalTimeView == null)
            totalTimeView = (TextView)findViewById(R.id.time_total);
        if (totalTimeView != null)
            totalTimeView.setText(time);
    }

    private void setCurrentTimeText(final String time) {
        if (currentTimeView == null)
            currentTimeView = (TextView)findViewById(R.id.time_current);
        if (currentTimeView != null)
            currentTimeView.setText(time);
    }

    /**
     * Resets progress to zero and the time to 0:00, finding the seek bar first if needed.
     */
    private void resetSeekBar() {
        if (seekBar == null)
            seekBar = (SeekBar)findViewById(R.id.seekbar);
        if (seekBar != null)
            seekBar.setProgress(0);
        setCurrentTimeText("0:00");
    }

    private void setTitleText(final String text) {
        // Sets statusText regardless of whether or not the titleView exists yet.
        statusText = text;
        // statusText is compared with no_track elsewhere to decide whether a title may be
        // replaced.
        if (titleView == null)
            titleView = (TextView)findViewById(R.id.track_title);
        if (titleView != null)
            titleView.setText(text);
    }

    /**
     * Starts the blinker that alternately hides and shows the current time while paused.
     */
    private void startBlinking() {
        if (timeBlinker != null)
            timeBlinker.start();
    }

    /**
     * Restores visibility so the time is not left hidden halfway through a blink.
     */
    private void stopBlinking() {
        if (timeBlinker == null || currentTimeView == null)
            return;

        timeBlinker.stop();
        currentTimeView.setVisibility(View.VISIBLE);
    }
}

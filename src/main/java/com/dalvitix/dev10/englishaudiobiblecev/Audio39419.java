/*
 * Runs one audio playlist screen. It builds or requests a playlist, shows it in a RecyclerView,
 * and forwards play, pause, stop, seek, skip, shuffle and repeat actions to a bound AudioService
 * by starting that service with action intents. Expandable playlists are loaded, expanded and
 * saved through Audio39419_PlaylistManager, whose results come back as local broadcasts;
 * PlaylistManagerReceiver then hands the new playlist to the service and redraws the list.
 * AudioServiceReceiver keeps the title, seek bar, time labels and play/pause buttons in step with
 * service broadcasts, but only while the service is playing this activity's playlist. The binding
 * and the receivers are created in onStart and released in onStop, so service-dependent fields can
 * be null outside that window.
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
 * Serves as the click listener for every control button and as the adapter's context-menu creator
 * and item-click listener. PlaylistAdapter therefore routes row taps to onItemClick and long-press
 * menus to onCreateItemContextMenu, and the menu choices come back through onContextItemSelected.
 */
public class Audio39419 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ContextMenuCreator, PlaylistAdapter.ItemClickListener {

    private static boolean sFirstLaunch = true;

    /**
     * Static, so every instance of this activity shares one helper; isHelperEnabled queries it
     * with the key "none".
     */
    private static AndromoActivity.ActivityHelper dialogHelper = new AndromoActivity.ActivityHelper();

    // Configuration
    private int controlsBackgroundColor;
    /**
     * Holds a fixed initial ARGB value until applyColors replaces it, either with the color passed
     * in or with the foreground color of the toolbar theme.
     */
    private int activeColor = -536870913;       // Color of active controls
    /**
     * Starts equal to activeColor. applyColors re-derives it from activeColor through the theme's
     * secondary color whenever the toolbar theme attribute resolves; it tints the shuffle and
     * repeat indicators while they are off.
     */
    private int inactiveColor = -536870913;     // Color of inactive indicators
    /**
     * Holds the last text written by setTitleText. It is saved across recreation and compared with
     * the no-track string to decide whether the title should be overwritten or cleared.
     */
    private String statusText;
    /**
     * True when the configured track types and files let the playlist manager load or expand the
     * playlist. It decides whether onStop saves the playlist and whether onRestart reloads it.
     */
    private boolean playlistExpandable;
    /**
     * When true, the next adapter update or service connection starts track 0. onCreate sets it to
     * false, and each path that honours it resets it afterwards.
     */
    private boolean startPlayFirst;
    /**
     * Index passed to PlaybackLabels.getLabel when a share message has to fall back to default
     * text.
     */
    int currentIndex = -1;

    // Media player
    private boolean serviceBound = false;
    /**
     * Set just before bindService and cleared on unbind, so onStart does not issue a second bind
     * while a first connection is still pending.
     */
    private boolean bindRequested = false;
    /**
     * Taken from the binder in audioConnection. It is null until the connection arrives and is
     * dropped in onDestroy, so callers check it before use.
     */
    private AudioService audioService;
    /**
     * Created and registered in onStart and unregistered and nulled in onStop. The null check in
     * onStart keeps it from being registered twice.
     */
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * The playlist the adapter displays. It is replaced whole when the manager reports a loaded or
     * expanded playlist, or when the bound service already holds the same playlist.
     */
    private Playlist playlist;

    // Ringtones
    private boolean ringtoneEnabled = false;
    /**
     * Gates the notification-sound context entry and its handler. Like the ringtone and alarm
     * flags, it starts false.
     */
    private boolean notificationEnabled = false;
    /**
     * Gates the alarm-sound context entry and its handler in onContextItemSelected.
     */
    private boolean alarmEnabled = false;
    /**
     * Registered for the ringtone service's result and error broadcasts in onStart and released in
     * onStop.
     */
    private SetRingtoneReceiver ringtoneReceiver;

    // Permissions
    private int pendingType = -1;
    /**
     * Works with pendingType to remember which context action, and which row, is waiting for a
     * permission. Both return to -1, meaning nothing is pending, once the request is granted,
     * refused or cancelled.
     */
    private int pendingIndex = -1;

    // Media cache
    private boolean cacheBound;
    /**
     * Assigned only through cacheConnection. While it is null, the cache actions fall back to
     * starting AudioCacheService with a DOWNLOAD or DELETE intent.
     */
    private AudioCacheService cacheService;
    /**
     * Controls whether the share entry appears in each row's context menu and whether its handler
     * acts.
     */
    private boolean shareContextEnabled = true;
    /**
     * Decides in onCreateOptionsMenu whether the share action is pinned to the action bar or
     * removed from the menu.
     */
    private boolean shareMenuEnabled = true;

    // Playlist manager, adapter and view
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * Looked up in onCreateOptionsMenu when a refresh action is needed. It is null before the menu
     * exists, and in that case startRefreshing defers the animation through
     * startProgressWhenReady.
     */
    private MenuItem refreshMenuItem;
    /**
     * Remembers that a refresh animation was requested before the menu item existed.
     * onCreateOptionsMenu starts the animation once the item is found, and the flag survives
     * recreation through the saved state.
     */
    private boolean startProgressWhenReady;
    /**
     * True when the options menu should keep the refresh item. It is set whenever the playlist is
     * expandable and is saved and restored with the instance state.
     */
    private boolean needRefreshAction;
    /**
     * True while the track-info dialog is on screen. The dialog's OK and cancel listeners clear
     * it, and it is persisted so the dialog content can be rebuilt after rotation.
     */
    boolean showingTrackInfo;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private TrackInfoTask pendingTask;

    // Media controls
    private TextView titleView;
    /**
     * Found lazily by onCreate or setPlayButtonState. Only one of the play and pause buttons is
     * visible at a time.
     */
    private ImageButton playButton;
    private ImageButton pauseButton;

    // Toast
    private Toast toast = null;

    // Progress bar and blinker
    private SeekBar seekBar;
    /**
     * Cached on first use by setCurrentTime. progressBlinker and stopBlinking toggle its
     * visibility.
     */
    private TextView currentTimeView;
    private TextView totalTimeView;
    /**
     * Flips on every blink tick, so the current-time label alternates between visible and
     * invisible while playback is paused.
     */
    private boolean blinkOn = false;

    // Handler
    private final Handler handler = new Handler();

    // Display orientation
    private int displayRotation = -1;

    // Broadcast
    private LocalBroadcastManager broadcastManager;

    // Auto-play
    private int autoPlayTrack = -1;

    @Override
    public final String[] getActivityClasses()
    {
        // Returns the string-array resource that lists this activity's class names.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected final boolean isHelperEnabled()
    {
        // Asks the shared helper whether it is enabled for this activity under the key "none".
        return dialogHelper.isEnabled(this, "none");
    }

    /**
     * A background value of -1 means there is no override, so the controls keep their layout
     * background. The foreground value goes straight to applyColors, which also treats -1 as "take
     * the color from the theme".
     */
    @Override
    protected final void applyThemeColors(int bg, int fg)
    {
        // Background color
        if (bg != -1)
        {
            controlsBackgroundColor = bg;
            // The inflated control bar is looked up by its id. If the layout does not provide it,
            // the color is still stored but nothing is tinted.
            LinearLayout controlLayout = (LinearLayout) findViewById(R.id.music_controls);
            if (controlLayout != null) controlLayout.setBackgroundColor(controlsBackgroundColor);
        }

        // Foreground color
        applyColors(fg);
    }

    @Override
    protected final String getActivityTitle()
    {
        return getString(R.string.Audio39419_activity_title);
    }

    @Override
    protected final String getActivityType()
    {
        // Fixed type label reported to the superclass; analytics events also use it as their
        // category.
        return "Audio";
    }

    @Override
    protected final void setContentLayout()
    {
        setContentView(R.layout.audio_main);
    }

    /**
     * Sets up the screen in order. It inflates the control bar, wires the button listeners,
     * prepares the list, restores saved state, reads the launch intent, and then either builds the
     * playlist directly or hands loading to the playlist manager. The order matters: the restored
     * flags must be in place before deciding how to load, because the load age depends on them.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // Broadcast manager
        broadcastManager = LocalBroadcastManager.getInstance(this);

        // Give the activity a title
        setActivityTitle(R.string.Audio39419_activity_title);

        // Inflate the media controls
        ViewStub viewStub = (ViewStub) findViewById(R.id.music_controls);
        if (viewStub != null)
        {
            viewStub.setLayoutResource(R.layout.music_controls);
            // An inflated id of -1 (View.NO_ID) leaves the inflated root with the id defined in
            // its own layout instead of one assigned by the stub.
            viewStub.setInflatedId(-1);
            View viewStubView = viewStub.inflate();
            // If inflation produces no view, the stub is hidden so it takes no space.
            if (viewStubView == null)
            {
                viewStub.setVisibility(View.GONE);
            }
        }

        // Listen for play and pause clicks
        if (playButton == null) playButton = (ImageButton) findViewById(R.id.play);
        // Both the play and pause buttons report to onClick, which tells them apart by view id.
        if (playButton != null) playButton.setOnClickListener(this);
        if (pauseButton == null) pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null) pauseButton.setOnClickListener(this);

        // Listen for other clicks
        ImageButton prevBtn = (ImageButton) findViewById(R.id.prev);
        if (prevBtn != null) prevBtn.setOnClickListener(this);
        ImageButton nextBtn = (ImageButton) findViewById(R.id.next);
        if (nextBtn != null) nextBtn.setOnClickListener(this);
        ImageButton shuffleIndBtn = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleIndBtn != null) shuffleIndBtn.setOnClickListener(this);
        ImageButton repeatIndBtn = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatIndBtn != null) repeatIndBtn.setOnClickListener(this);

        // Recycler view for the playlist
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // The row count changing does not resize the RecyclerView itself, so layout passes can
        // skip measuring it.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // True if track info is being shown or fetched
        boolean trackInfoActive;

        // Restore instance state
        if (savedInstanceState != null)
        {
            // Showing track info?
            trackInfoActive = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = trackInfoActive;
            lastInvalidHtml = savedInstanceState.getString("LastBad7Html");
            // A non-null parcelable means a track-info request was still running at save time, so
            // the info flow counts as active even though the dialog was not showing yet.
            pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null) trackInfoActive = true;
            trackTitle = savedInstanceState.getString("TrackInfoTitle");
            trackAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackArtist = savedInstanceState.getString("TrackInfoArtist");
            trackYear = savedInstanceState.getString("TrackInfoYear");
            trackShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackDescription = savedInstanceState.getString("TrackInfoDescription");
            // Defaults to 0, the top, when no scroll offset was saved.
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            // Status text
            statusText = savedInstanceState.getString("StatusText");
            // Puts the last title text back immediately, so the control bar does not flash the
            // no-track text before the service reconnects.
            if (statusText != null) setTitleText(statusText);

            // Show progress on action bar when ready
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");

            // Action bar and refresh button
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        else
        {
            trackInfoActive = false;
        }

        // Initialize the intent
        Intent intent = getIntent();
        // Only a fresh launch reads the auto-play extra, so rotating the screen does not restart
        // the requested track.
        if (intent != null && savedInstanceState == null)
        {
            // Play specific track
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);

            intent.getBooleanExtra("fromNotification", false);
        }

        // Don't start playback with the first track
        startPlayFirst = false;

        // New playlist/expand?
        if (!Audio39419_PlaylistManager.isLoading(this))
        {
            // Can the playlist be expanded or refreshed?
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio39419_track_types, R.array.Audio39419_track_files);

            // Need a refresh action?
            if (playlistExpandable)
            {
                needRefreshAction = true;

                // Load from file
                loadPlaylist(!showingTrackInfo && !trackInfoActive ? 86400000L : 0L);
            }
            else
            {
                // Create the playlist directly
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                // Same path that expandPlaylist uses, so a built and an expanded playlist describe
                // the same source.
                builder.path = "Audio39419/playlist_341947_214224_39419";
                // The titles, descriptions and types arrays are read alongside the files array, so
                // each row pulls entries from all four arrays.
                builder = builder.addTracks(this, R.array.Audio39419_track_files, R.array.Audio39419_track_titles, R.array.Audio39419_track_descriptions, R.array.Audio39419_track_types);
                builder.loadMode = Playlist.LoadMode.AUTOMATIC;
                // Shuffle and repeat come from the shared preferences file, so the user's last
                // choice applies to a newly built playlist.
                builder.shuffleMode = getShuffleMode();
                builder.repeatMode = getRepeatMode();
                // Uses the class name as the playlist id. expandPlaylist sets the same id, so the
                // two construction paths produce comparable playlists.
                builder.id = getClass().getName();
                playlist = builder.build();

                // Update the adapter
                updateAdapter();
            }
        }
        else
        {
            // Determine if playlist can be expanded or refreshed
            if (savedInstanceState == null)
            {
                // Recomputed only on a fresh start; after recreation, the values restored from the
                // bundle are kept.
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this, R.array.Audio39419_track_types, R.array.Audio39419_track_files);
            }

            // Start refreshing if needed
            if (Audio39419_PlaylistManager.isExpanding(this))
            {
                startRefreshing();
            }
        }

        // Stream audio/control volume
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Display banner ad
        AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        // Get the display rotation
        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        // Stores the rotation at creation time; the value stays -1 when no default display is
        // available.
        if (display != null) displayRotation = display.getRotation();

        // Set initial colors
        applyColors(-1);
    }

    /**
     * Resolves the active and inactive colors, then tints each control. A color of -1 means "read
     * the theme's foreground". If the toolbar theme attribute resolves to 0, activeColor keeps its
     * previous value. For example, with color -1 and no toolbar theme, both colors stay at their
     * initial field values.
     */
    private void applyColors(int color)
    {
        // Get the accent color
        if (color == -1)
        {
            final int appThemeV7 = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            if (appThemeV7 != 0)
            {
                activeColor = ThemeUtils.getForegroundColor(ThemeUtils.getThemedContext(this, appThemeV7));
            }
        }
        else
        {
            activeColor = color;
        }

        // Active color set; deactivated color may differ
        inactiveColor = activeColor;
        final int appThemeV7 = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        if (appThemeV7 != 0)
        {
            inactiveColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, appThemeV7), activeColor);
        }

        // Apply the colors
        final ImageView play = (ImageView) findViewById(R.id.play);
        if (play != null) play.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        final ImageView pause = (ImageView) findViewById(R.id.pause);
        if (pause != null) pause.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        final TextView title = (TextView) findViewById(R.id.track_title);
        if (title != null) title.setTextColor(activeColor);
        final TextView timeCurrent = (TextView) findViewById(R.id.time_current);
        if (timeCurrent != null) timeCurrent.setTextColor(activeColor);
        final ImageView prevBtnImageView = (ImageView) findViewById(R.id.prev);
        if (prevBtnImageView != null) prevBtnImageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        final ImageView nextBtnImageView = (ImageView) findViewById(R.id.next);
        if (nextBtnImageView != null) nextBtnImageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        final ImageView shuffleIndView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffleIndView != null) shuffleIndView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        final ImageView repeatIndView = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatIndView != null) repeatIndView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        final TextView timeTotal = (TextView) findViewById(R.id.time_total);
        if (timeTotal != null) timeTotal.setTextColor(activeColor);
    }

    private static String getEventKey()
    {
        // Lower-cases the fixed type label and appends "_event", giving "audio_event".
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Rebinds the audio service and re-registers the three broadcast receivers that onStop
     * removed, then refreshes the controls from whatever state is already known.
     */
    @Override
    protected void onStart()
    {
        super.onStart();

        // Determine the type of player used
        playerType = PodcastPreferences.getPlayerType(this);

        // Bind to the media player
        if (!serviceBound && !bindRequested)
        {
            bindRequested = true;
            Intent playIntent = new Intent("com.dalvitix.dev10.englishaudiobiblecev.audio.action.START", null, this, AudioService.class);
            // Player type 0 is sent with every play request this class builds, including the ones
            // in onClick and the download auto-play intent.
            playIntent.putExtra("com.dalvitix.dev10.englishaudiobiblecev.extra.PLAYER_TYPE", 0);
            bindService(playIntent, audioConnection, Context.BIND_AUTO_CREATE);
        }

        // Broadcast receiver for interfacing with the audio service
        if (audioServiceReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.dalvitix.dev10.englishaudiobiblecev.broadcast.STATE_CHANGED");
            filter.addAction("com.dalvitix.dev10.englishaudiobiblecev.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.dalvitix.dev10.englishaudiobiblecev.broadcast.POSITION_CHANGED");
            filter.addAction("com.dalvitix.dev10.englishaudiobiblecev.broadcast.TRACK_CHANGED");
            filter.addAction("com.dalvitix.dev10.englishaudiobiblecev.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null)
            {
                broadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }

        // Broadcast receiver for ringtone operations
        if (ringtoneReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.dalvitix.dev10.englishaudiobiblecev.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.dalvitix.dev10.englishaudiobiblecev.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null)
            {
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }

        // Broadcast receiver for playlist loads and expands
        if (playlistReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.dalvitix.dev10.englishaudiobiblecev.Audio39419.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.dalvitix.dev10.englishaudiobiblecev.Audio39419.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.dalvitix.dev10.englishaudiobiblecev.Audio39419.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.dalvitix.dev10.englishaudiobiblecev.Audio39419.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.dalvitix.dev10.englishaudiobiblecev.Audio39419.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null)
            {
                broadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }

        // Set up the media controls
        updateControls();
    }

    /**
     * When the activity comes back from being stopped, it checks what the playlist manager
     * finished in the meantime. An EXPANDED status triggers a fresh expansion and stops there. A
     * SAVED status reloads the saved file if it is no older than one day. Non-expandable playlists
     * skip both checks.
     */
    @Override
    protected void onRestart()
    {
        super.onRestart();

        // Check for saved or expanded playlists when restarting
        if (playlistExpandable)
        {
            // Ads are refreshed only on this expandable-playlist path, not for directly built
            // playlists.
            AdManager.refresh();
            PlaylistStatus status = Audio39419_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED)
            {
                expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED)
            {
                loadPlaylist(86400000L);     // 24 hours
            }
        }
    }

    @Override
    protected void onResume()
    {
        super.onResume();
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    @Override
    protected void onPause()
    {
        // Runs on every pause, including before rotation, so the scroll position and current track
        // are stored before the list could be rebuilt.
        super.onPause();

        // Save the scroll position and the current track
        savePosition();

        // Clear the retained flag
        configRetained = false;
    }

    @Override
    public final void refreshAds()
    {
        // Reloads the banner into the same layout used by onCreate.
        super.refreshAds();

        // Reload the banner ad
        AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Releases everything onStart acquired. It also writes out an expandable playlist and cancels
     * any cache synchronisation, because the receivers are gone and results could not be
     * delivered.
     */
    @Override
    protected void onStop()
    {
        super.onStop();

        // Save the playlist
        if (playlistExpandable && !Audio39419_PlaylistManager.isSaving(this)) savePlaylist();

        // Stop cache sync
        if (cacheSyncTask != null)
        {
            // Passing true allows the running background thread to be interrupted. Nulling the
            // field lets a later start create a new task.
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Unbind from the media player
        if (serviceBound)
        {
            // All three flags are reset so that onStart performs a full bind on return;
            // audioService itself stays set until onDestroy.
            unbindService(audioConnection);
            serviceBound = false;
            bindRequested = false;
        }

        // Unregister broadcast receivers
        if (audioServiceReceiver != null)
        {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (ringtoneReceiver != null)
        {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null)
        {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        // Dropping these cached views forces setTitleText and updateControls to look them up
        // again, so they never write to views from an earlier layout.
        titleView = null;
        seekBar = null;

        // Stop reload
        stopRefreshing();
    }

    /**
     * Cancels a running metadata fetch, so its callback cannot show a dialog on a destroyed
     * activity. It also stops the blinker before the service reference is dropped.
     */
    @Override
    protected void onDestroy()
    {
        // Cancel the metadata task (if any)
        if (metadataTask != null)
        {
            metadataTask.cancel(true);
            metadataTask = null;
        }
        // Clearing the pending item means a later instance will not resume a track-info request
        // that belonged to this one.
        pendingItem = null;

        // Drop the audio service
        if (progressBlinker != null)
        {
            progressBlinker.stop();
        }
        audioService = null;

        super.onDestroy();
    }

    /**
     * Set to true only while the activity is being recreated for a configuration change; onPause
     * resets it to false.
     */
    private boolean configRetained;

    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        // The configuration is being retained
        configRetained = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Writes every value onCreate reads back, using the same keys. Renaming a key here without
     * changing onCreate would silently lose that piece of state.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState)
    {
        super.onSaveInstanceState(savedInstanceState);

        // Are we getting track info?
        if (pendingItem != null)
        {
            // Saved only when a track-info fetch is in flight; onCreate treats its presence as
            // "track info still active".
            savedInstanceState.putParcelable("GettingTrackInfo", pendingItem);
        }
        savedInstanceState.putString("LastBad7Html", lastInvalidHtml);
        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is taken from the live dialog view, so the description reopens at the
        // same place after rotation.
        if (showingTrackInfo && trackInfoView != null)
        {
            View v = trackInfoView.findViewById(R.id.scrollview);
            if (v != null)
            {
                trackInfoScrollY = v.getScrollY();
                savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        savedInstanceState.putString("TrackInfoTitle", trackTitle);
        savedInstanceState.putString("TrackInfoAlbum", trackAlbum);
        savedInstanceState.putString("TrackInfoArtist", trackArtist);
        savedInstanceState.putString("TrackInfoYear", trackYear);
        savedInstanceState.putString("TrackInfoShoutcast", trackShoutcast);
        savedInstanceState.putString("TrackInfoDescription", trackDescription);

        // Show progress on action bar when ready
        savedInstanceState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);

        // Action bar and refresh icon
        savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        // Status text
        savedInstanceState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Defaults to streaming until onStart reads the configured type from PodcastPreferences.
     */
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * Asks the playlist manager service to expand the playlist from the track resources. The
     * manager is first given a playlist that has the path, id and modes but no tracks, then
     * receives the four resource ids and the file name, and is told to save once done. The result
     * comes back as PLAYLIST_EXPANDED or an ERROR broadcast with an expanding status.
     */
    private void expandPlaylist()
    {
        // Expand the playlist
        Intent expand = new Intent("com.dalvitix.dev10.englishaudiobiblecev.Audio39419.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio39419_PlaylistManager.class);
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.path = "Audio39419/playlist_341947_214224_39419";
        builder.loadMode = Playlist.LoadMode.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.id = getClass().getName();
        // The manager reads this static current playlist as its starting point, so it must be set
        // before startService.
        Audio39419_PlaylistManager.setCurrentPlaylist(builder.build());
        expand.putExtra("com.dalvitix.dev10.englishaudiobiblecev.PlaylistManager.extra.FILES_RES_ID", R.array.Audio39419_track_files);
        expand.putExtra("com.dalvitix.dev10.englishaudiobiblecev.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio39419_track_titles);
        expand.putExtra("com.dalvitix.dev10.englishaudiobiblecev.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio39419_track_descriptions);
        expand.putExtra("com.dalvitix.dev10.englishaudiobiblecev.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio39419_track_types);
        expand.putExtra("com.dalvitix.dev10.englishaudiobiblecev.PlaylistManager.extra.FILENAME", "Audio39419_playlist.json");
        // Saving after expanding writes the new track list to the same JSON file that loadPlaylist
        // reads.
        expand.putExtra("com.dalvitix.dev10.englishaudiobiblecev.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(expand);

        // Start the refresh icon
        startRefreshing();
    }

    /**
     * Attaches or swaps the playlist in the list, restores the saved scroll row, and may start
     * playback once both the playlist and the service are available. An explicit auto-play track
     * wins over startPlayFirst. Either one only starts playback when the service is stopped, or is
     * paused on a different playlist. For example, with autoPlayTrack set to 3 and the service
     * paused on this same playlist, nothing plays, but autoPlayTrack is still reset to -1.
     */
    private void updateAdapter()
    {
        // Sanity check
        if (recyclerView == null) return;

        // Create the adapter
        if (recyclerView.getAdapter() == null)
        {
            // The first call creates the adapter with this activity as click listener and
            // context-menu creator; later calls reuse it.
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio39419));
        }
        else
        {
            // Replace the displayed items
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null)
            {
                adapter.setPlaylist(playlist);
            }
        }

        // Restore the scroll position
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null)
        {
            // Reads the row that savePosition stored; 0, the top, when nothing has been saved yet.
            int listIndex = prefs.getInt("listIndex", 0);

            if (layoutManager != null)
            {
                layoutManager.scrollToPosition(listIndex);
            }
        }

        // Auto-start the player
        if (playlist != null && audioService != null)
        {
            if (autoPlayTrack >= 0)
            {
                // Is the newly-loaded playlist the same as the one that is playing?
                boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                // A paused service on the same playlist is left alone, so reopening the screen
                // does not restart a track the user paused.
                if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist))
                {
                    // Start playback using the auto-play track
                    playTrack(autoPlayTrack);
                }

                // Reset auto-play track
                autoPlayTrack = -1;
            }
            else
            {
                // Without an explicit track or a request to play the first one, the method ends
                // without touching playback.
                if (!startPlayFirst) return;

                // Is the newly-loaded playlist the same as the one that is playing?
                boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist))
                {
                    // Start playback with the first track
                    playTrack(0);
                }
            }

            // Reset the start play flag
            startPlayFirst = false;
        }
    }

    /**
     * Called by the adapter when a row is tapped; the row position is used directly as the
     * playlist index.
     */
    @Override
    public final void onItemClick(int position)
    {
        // Sanity check
        if (position < 0) return;

        // Play the item
        playTrack(position);
        getEventKey();
        getString(R.string.Audio39419_activity_title);
        // Records a play event under the "Audio" category with this activity's label.
        Analytics.logEvent("Audio", "Play", "Audio39419");
    }

    /**
     * The running metadata loader, if any. It is cancelled when the progress dialog is cancelled
     * or the activity is destroyed, and cleared by the callbacks that show the result.
     */
    TrackInfoTask metadataTask;
    /**
     * Refreshes the seek bar and current-time label from the service's position once per second.
     * It reposts itself only while the service reports playing, so the loop ends by itself on
     * pause or stop. A position of -1 means there is no valid position and shows as 0:00.
     */
    private Runnable progressUpdater = new Runnable()
    {
        @Override
        public void run()
        {
            if (audioService != null)
            {
                if (seekBar != null)
                {
                    int position = audioService.getCurrentPosition();
                    if (position != -1)
                    {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.format(position));
                    }
                    else
                    {
                        // ProgressBar keeps progress inside its range, so -1 ends up at the start
                        // of the bar.
                        seekBar.setProgress(position);
                        setCurrentTime("0:00");
                    }
                    if (audioService.isPlaying())
                    {
                        // Posted through the seek bar, so the updates run on the UI thread.
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                    return;
                }
                debugEnabled();
            }
        }
    };

    // Plays the specified track
    private void playTrack(int index)
    {
        // Set the current track
        if (playlist != null) playlist.setCurrentIndex(index);

        // Don't do anything if the audio item is null
        AudioItem item = null;
        // The item comes from the adapter rather than the playlist, so the index must match the
        // adapter's rows.
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        if (adapter != null)
        {
            item = (AudioItem) adapter.getItem(index);
        }

        // Start playing the track
        if (item != null && audioService != null)
        {
            audioService.setPlaylist(playlist);
            // Each new user-started play begins with zero retries in the service.
            audioService.retryCount = 0;
            audioService.setAutoPlay(false);
            Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            playIntent.putExtra("com.dalvitix.dev10.englishaudiobiblecev.extra.TRACK_INDEX", index);
            startService(playIntent);

            // Rebind
            titleView = null;
            if (!serviceBound)
            {
                bindRequested = true;
                // Reuses the play intent as the bind intent; the connection callback refreshes the
                // controls once bound.
                bindService(playIntent, audioConnection, Context.BIND_AUTO_CREATE);
                return;
            }
            updateControls();   // update the control panel
        }
    }

    /**
     * Shared preferences file that stores the repeat and shuffle choices. It is separate from the
     * activity-private preferences that hold the list position.
     */
    private static final String PREFERENCES_FILE = "com.dalvitix.dev10.englishaudiobiblecev.AudioActivity";
    private static final String REPEAT_MODE = "REPEAT_MODE";
    private static final String PLAYLIST_MODE = "PLAYLIST_MODE";

    /**
     * Opens the shared modes file in private mode; the mode getters and setters all read and write
     * through it.
     */
    private SharedPreferences getPreferences4()
    {
        return getSharedPreferences(PREFERENCES_FILE, Context.MODE_PRIVATE);
    }

    // Sets repeat mode all/one/off
    private void setRepeatMode(Playlist.RepeatMode mode, String toastMessage)
    {
        // Set the repeat mode of the audio service
        if (audioService != null) audioService.setRepeatMode(mode);

        // Set the repeat mode of the playlist
        if (playlist != null) playlist.repeatMode = mode;

        // Update the repeat mode button
        updateRepeatIcon(mode);

        // Save repeat mode for the playlist
        SharedPreferences prefs = getPreferences4();
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                editor.putString(REPEAT_MODE, mode.name());
                // commit writes synchronously, so a following getRepeatMode, for example in
                // onPrepareOptionsMenu, already sees the new value.
                editor.commit();
            }
        }

        // Show a toast when the repeat mode changes
        if (toastMessage != null && toastMessage.length() > 0)
        {
            showToast(toastMessage);
        }
    }

    // Sets shuffle mode on/off
    private void setShuffleMode(Playlist.ShuffleMode mode, String toastMessage)
    {
        // Set the shuffle mode of this playlist
        if (playlist != null)
        {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE)
            {
                playlist.shuffle();
            }
        }

        // Set the shuffle mode of the service's playlist
        Playlist currentPlaylist;
        if (audioService != null)
        {
            currentPlaylist = audioService.getPlaylist();
        }
        else
        {
            currentPlaylist = null;
        }
        if (currentPlaylist != null)
        {
            currentPlaylist.shuffleMode = mode;

            // Shuffle the service's playlist unless it matches this playlist
            if (mode == Playlist.ShuffleMode.SHUFFLE && (playlist == null || !currentPlaylist.hasSameOrder(playlist)))
            {
                currentPlaylist.shuffle();
            }
        }

        // Update the shuffle mode button
        updateShuffleIcon(mode);

        // Save shuffle mode for the playlist
        SharedPreferences prefs = getPreferences4();
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                editor.putString(PLAYLIST_MODE, mode.name());
                // Stored under PLAYLIST_MODE as the enum name; getShuffleMode parses it back with
                // valueOf.
                editor.commit();
            }
        }

        // Show a toast to confirm that shuffle mode changed
        if (toastMessage != null && toastMessage.length() > 0)
        {
            showToast(toastMessage);
        }
    }

    // Returns the current repeat mode
    private Playlist.RepeatMode getRepeatMode()
    {
        Playlist.RepeatMode result = null;
        SharedPreferences prefs = getPreferences4();
        if (prefs != null)
        {
            result = Playlist.RepeatMode.valueOf(prefs.getString(REPEAT_MODE, Playlist.RepeatMode.OFF.name()));
        }
        if (result == null)
        {
            // In that fallback, the playlist's own mode is preferred, then the service's mode,
            // then OFF.
            if (playlist != null)
            {
                result = playlist.repeatMode;
            }
            else if (audioService != null)
            {
                result = audioService.getRepeatMode();
            }
            else
            {
                result = Playlist.RepeatMode.OFF;
            }
        }
        return result;
    }

    // Returns the current shuffle mode
    private Playlist.ShuffleMode getShuffleMode()
    {
        Playlist.ShuffleMode result = null;
        SharedPreferences prefs = getPreferences4();
        if (prefs != null)
        {
            result = Playlist.ShuffleMode.valueOf(prefs.getString(PLAYLIST_MODE, Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        if (result == null)
        {
            if (playlist != null)
            {
                result = playlist.shuffleMode;
            }
            else if (audioService != null)
            {
                result = audioService.getShuffleMode();
            }
            else
            {
                result = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return result;
    }

    // Updates position and currently playing track in the saved preferences
    private void savePosition()
    {
        if (layoutManager != null)
        {
            // Get the first fully visible item
            int firstViewable = layoutManager.findFirstCompletelyVisibleItemPosition();
            // The first completely visible position is -1 when no row is fully visible, for
            // example an empty list; 0 is stored in that case.
            if (firstViewable == -1) firstViewable = 0;

            // Save the scroll position and current index
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null)
            {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null)
                {
                    editor.putInt("listIndex", firstViewable);
                    if (playlist != null)
                    {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * Builds the options menu. The share item is pinned or removed, and the refresh item is kept
     * or removed. Keeping the refresh item also lets a refresh requested earlier start its
     * animation now that the item exists.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        // Show the share menu item
        if (shareMenuEnabled)
        {
            MenuItem menuItem = menu.findItem(R.id.share);
            if (menuItem != null)
            {
                menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (menuItem != null)
                {
                    menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    menuItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else
        {
            // Hide the share menu option
            menu.removeItem(R.id.share);
        }

        // Show refresh button if playlist can be loaded or refreshed
        if (needRefreshAction)
        {
            // Keeping a reference lets startRefreshing and stopRefreshing expand and collapse the
            // item's action view later.
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady)
            {
                // Starts the refresh animation that was requested before the menu item existed.
                startRefreshing();
            }
        }
        else
        {
            refreshMenuItem = null;
            // Non-expandable playlists have nothing to refresh, so the item is removed and the
            // reference cleared.
            menu.removeItem(R.id.refresh);
        }

        // Call the superclass
        return super.createOptionsMenu(inflater, menu);
    }

    /**
     * Checks the radio items in the shuffle and repeat submenus to match the stored modes. Any
     * shuffle mode other than SEQUENTIAL checks "on". The same local variable is reused for the
     * repeat menu item.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        MenuItem shuffleMenuItem;
        SubMenu subMenu;

        // Update the shuffle menu item
        shuffleMenuItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleMenuItem != null)
        {
            subMenu = shuffleMenuItem.getSubMenu();
            if (subMenu != null)
            {
                MenuItem radioItem = subMenu.findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (radioItem != null) radioItem.setChecked(true);
            }
        }

        // Update the repeat menu item
        shuffleMenuItem = menu.findItem(R.id.repeat_mode);
        if (shuffleMenuItem != null)
        {
            subMenu = shuffleMenuItem.getSubMenu();
            if (subMenu != null)
            {
                int radioItemID;
                Playlist.RepeatMode mode = getRepeatMode();
                switch (mode)
                {
                    // An unexpected repeat mode shows as off.
                    default:
                    case OFF:           radioItemID = R.id.repeat_mode_off;     break;
                    case ONE_TRACK:     radioItemID = R.id.repeat_mode_single;  break;
                    case ALL_TRACKS:    radioItemID = R.id.repeat_mode_all;     break;
                }
                MenuItem radioItem = subMenu.findItem(radioItemID);
                if (radioItem != null) radioItem.setChecked(true);
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Handles the action-bar and overflow items. handled stays false for the shuffle items and for
     * the repeat items when there is no playlist, so those items are also passed to the
     * superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        // Handle item selection
        boolean handled = false;
        switch (item.getItemId())
        {
            // Saves the scroll position first, then expands the playlist again; the expanded
            // playlist arrives by broadcast and restores the saved row.
            case R.id.refresh:
                // Save position
                savePosition();

                // Expand the playlist again
                expandPlaylist();

                // Record analytics event
                getEventKey();
                getString(R.string.Audio39419_activity_title);
                Analytics.logEvent("Audio", "Refresh", "Audio39419");
                Analytics.logDetail("Audio", "Refresh", null);

                handled = true;
                break;

            case R.id.goto_current_track:
                // isPlayingPlaylist also guards against a missing service, so the service's
                // playlist can be read here.
                if (isPlayingPlaylist() && audioService.getPlaylist().getCurrentIndex() != -1)
                {
                    layoutManager.scrollToPosition(audioService.getPlaylist().getCurrentIndex());
                }
                else
                {
                    Toast.makeText(Audio39419.this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                }
                handled = true;
                break;

            case R.id.shuffle_mode_off:
                // Set shuffle mode off
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;

            case R.id.shuffle_mode_on:
                // Set shuffle mode on
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;

            case R.id.repeat_mode_off:
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_all:
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;

            // Sends a stop action to the service when bound; the STATE_CHANGED broadcast then
            // resets the controls.
            case R.id.stop:
                // Stop the player
                if (audioService != null)
                {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }
                handled = true;
                break;

            // Builds share text in order of preference. While the service has a track, it uses the
            // service's now-playing text, ignoring the no-track string, plus the current item's
            // URI when that URI can be shared. Otherwise it describes the playlist's current item.
            // If both give an empty message, a default label built from currentIndex is used.
            case R.id.share:
                String shareMessage = "";

                // during playback
                if (audioService != null && audioService.hasTrack())
                {
                    // Use the now playing text of the service
                    String label = audioService.getNowPlayingText();
                    if (label != null && label.length() > 0 && !label.equals(getString(R.string.no_track)))
                    {
                        shareMessage = getString(R.string.listening_to, label);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.hasShareableUri())
                    {
                        // Add a space if there was a message
                        if (shareMessage.length() > 0) shareMessage += " ";

                        // Add the URL
                        shareMessage += currentItem.uri;
                    }
                }
                else if (playlist != null && playlist.getCurrentIndex() != -1)
                {
                    // Describe the current track of the playlist
                    shareMessage = describeItem(playlist.getCurrentItem());
                }

                // Create default text
                if (shareMessage.length() == 0)
                {
                    shareMessage = getString(R.string.listening_to, PlaybackLabels.getLabel(this, currentIndex));
                }

                // Send the share message
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, shareMessage);
                startActivity(shareIntent);

                handled = true;
                break;
        }

        // Items not handled here go to the superclass.
        return handled || super.onOptionsItemSelected(item);
    }

    // Returns true if this is the playlist that is currently playing
    private boolean isPlayingPlaylist()
    {
        return (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()));
    }

    /**
     * Fills a row's context menu. The action goes into the group id and the row position into the
     * item id, and onContextItemSelected decodes both. Nothing is added for an invalid position. A
     * null item still gets a generic header and the enabled sound and share entries, but no
     * track-info entry.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position)
    {
        // Create the context menu for the track
        if (playlist != null && playlist.isValidIndex(position))
        {
            AudioItem item = playlist.getItem(position);
            if (item != null)
            {
                menu.setHeaderTitle(item.title);
                menu.add(CM_TRACK_INFO, position, 0, R.string.audio_context_menu_track_info);
            }
            else
            {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // The ringtone entry also requires telephony, since setting a ringtone is refused
            // without it.
            if (ringtoneEnabled && hasTelephony()) menu.add(CM_RINGTONE, position, 0, R.string.audio_context_menu_ringtone);
            if (notificationEnabled) menu.add(CM_NOTIFICATION, position, 0, R.string.audio_context_menu_notification_sound);
            if (alarmEnabled) menu.add(CM_ALARM, position, 0, R.string.audio_context_menu_alarm_sound);
            if (shareContextEnabled) menu.add(CM_SHARE, position, 0, R.string.audio_context_menu_share);
        }
    }

    /**
     * Context-menu group ids. The ringtone, notification and alarm values are also used as
     * permission request codes, so they must stay distinct from the other request codes handled in
     * onRequestPermissionsResult.
     */
    private static final int CM_RINGTONE = 1;
    private static final int CM_NOTIFICATION = 2;
    private static final int CM_ALARM = 3;
    private static final int CM_SHARE = 4;
    private static final int CM_TRACK_INFO = 6;
    private static final int CM_PLAY = 11;
    private static final int CM_CACHE = 12;
    private static final int CM_CANCEL_DOWNLOAD = 13;
    private static final int CM_PLAY_STREAMING = 14;
    private static final int CM_PLAY_CACHED = 15;
    private static final int CM_PAUSE = 16;
    private static final int CM_STOP = 17;
    private static final int CM_REWIND = 18;
    private static final int CM_DELETE_FROM_CACHE = 19;

    /**
     * Dispatches a chosen context item by its group. The item id carries the row index, and -1
     * sends the item to the superclass. Handled groups return true, and unknown groups go to the
     * superclass.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        int index = item.getItemId();
        if (index != -1)
        {
            boolean cleared;

            switch (item.getGroupId())
            {
                // Sound actions need write-settings access first. Without it, the user is sent to
                // the system screen, and onActivityResult then continues with the storage check
                // for the same action and row.
                case CM_RINGTONE:
                {
                    // Sanity check
                    if (ringtoneEnabled)
                    {
                        if (canWriteSettings())
                        {
                            // Ensure permissions
                            ensureStoragePermission(CM_RINGTONE, index);
                        }
                        else
                        {
                            ensureWriteSettingsPermission(CM_RINGTONE, index);
                        }
                    }
                    break;
                }
                case CM_NOTIFICATION:
                {
                    // Sanity check
                    if (notificationEnabled)
                    {
                        if (canWriteSettings())
                        {
                            ensureStoragePermission(CM_NOTIFICATION, index);
                        }
                        else
                        {
                            ensureWriteSettingsPermission(CM_NOTIFICATION, index);
                        }
                    }
                    break;
                }
                case CM_ALARM:
                {
                    // Sanity check
                    if (alarmEnabled)
                    {
                        if (canWriteSettings())
                        {
                            ensureStoragePermission(CM_ALARM, index);
                        }
                        else
                        {
                            ensureWriteSettingsPermission(CM_ALARM, index);
                        }
                    }
                    break;
                }
                case CM_SHARE:
                {
                    // Sanity check
                    if (shareContextEnabled)
                    {
                        // The intent stays null when the playlist or item is missing; a toast
                        // explains which, and no chooser opens.
                        Intent shareIntent = null;
                        if (playlist != null)
                        {
                            AudioItem audioItem = playlist.getItem(index);
                            if (audioItem != null)
                            {
                                String shareMessage = describeItem(audioItem);
                                if (shareMessage.length() == 0)
                                {
                                    shareMessage = getString(R.string.listening_to, PlaybackLabels.getLabel(this, currentIndex));
                                }
                                shareIntent = new Intent(Intent.ACTION_SEND);
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra(Intent.EXTRA_TEXT, shareMessage);
                            }
                            else
                            {
                                Toast.makeText(Audio39419.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        }
                        else
                        {
                            Toast.makeText(Audio39419.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        if (shareIntent != null) startActivity(shareIntent);
                    }
                    break;
                }
                // Marks the item as pending and opens the progress dialog. onPrepareDialog then
                // starts the matching metadata fetch for it.
                case CM_TRACK_INFO:
                {
                    if (playlist != null)
                    {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null)
                        {
                            audioItem.type.isLiveStream();
                            pendingItem = audioItem;
                            showDialog(PROGRESS_DIALOG);
                        }
                    }
                    break;
                }
                // Downloads a downloadable, non-live item to the cache, with a PendingIntent that
                // plays it once the download finishes. Live streams and non-downloadable items are
                // ignored.
                case CM_PLAY:
                {
                    if (playlist != null)
                    {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null)
                        {
                            if (audioItem.isDownloadable() && !audioItem.type.isLiveStream())
                            {
                                // Get a unique ID for the auto-play request
                                int requestCode = IdGenerator.next();

                                // Set up an intent for playing the item after the download completes
                                Playlist currentList = playlist;
                                String title = audioItem.title;
                                Intent intent = new Intent("com.dalvitix.dev10.englishaudiobiblecev.audio.action.PLAY", null, Audio39419.this, AudioService.class);
                                intent.putExtra("com.dalvitix.dev10.englishaudiobiblecev.extra.TRACK_INDEX", index);
                                intent.putExtra("com.dalvitix.dev10.englishaudiobiblecev.extra.PLAYER_TYPE", 0);
                                if (currentList != null)
                                {
                                    // The playlist id, the manager prefix and a load PendingIntent
                                    // let the service reload the right playlist when the auto-play
                                    // intent fires.
                                    intent.putExtra("com.dalvitix.dev10.englishaudiobiblecev.extra.PLAYLIST_ID", currentList.id);
                                }
                                intent.putExtra("com.dalvitix.dev10.englishaudiobiblecev.extra.PLAYLIST_MANAGER_PREFIX", Audio39419_PlaylistManager.getActionPrefix());
                                if (title != null && !title.isEmpty()) intent.putExtra("com.dalvitix.dev10.englishaudiobiblecev.extra.TITLE", title);
                                Intent loadIntent = Audio39419_PlaylistManager.createLoadIntent(Audio39419.this, "Audio39419_playlist.json");
                                // Uses a second fresh id, so the load PendingIntent and the play
                                // PendingIntent stay separate.
                                intent.putExtra("com.dalvitix.dev10.englishaudiobiblecev.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(Audio39419.this, IdGenerator.next(), loadIntent, 0));
                                PendingIntent pendingIntent = PendingIntent.getService(Audio39419.this, requestCode, intent, 0);
                                if (pendingIntent != null)
                                {
                                    // With the cache service bound, the download is requested
                                    // directly; otherwise AudioCacheService is started with
                                    // equivalent extras, with AUTOPLAY true.
                                    if (cacheService != null)
                                    {
                                        // Request the download
                                        cacheService.downloadFile(audioItem.uri, false, true, pendingIntent);
                                    }
                                    else
                                    {
                                        // Start the download service directly
                                        Intent cacheIntent = new Intent("com.dalvitix.dev10.englishaudiobiblecev.AudioCache.action.DOWNLOAD", null, Audio39419.this.getApplicationContext(), AudioCacheService.class);
                                        cacheIntent.putExtra("com.dalvitix.dev10.englishaudiobiblecev.extra.FROM_URI", audioItem.uri);
                                        cacheIntent.putExtra("com.dalvitix.dev10.englishaudiobiblecev.extra.AUTOPLAY", true);
                                        cacheIntent.putExtra("com.dalvitix.dev10.englishaudiobiblecev.extra.AUTOPLAY_INTENT", pendingIntent);
                                        startService(cacheIntent);
                                    }

                                    // Record an event
                                    getEventKey();
                                    getString(R.string.Audio39419_activity_title);
                                    Analytics.logEvent("Audio", "Play", "Audio39419");
                                }
                                else
                                {
                                    Toast.makeText(Audio39419.this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                                }
                            }
                        }
                    }
                    break;
                }
                case CM_CACHE:
                {
                    if (playlist != null)
                    {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null)
                        {
                            // Only downloadable, non-live items are cached, matching the rule in
                            // the play branch.
                            if (audioItem.isDownloadable() && !audioItem.type.isLiveStream())
                            {
                                if (cacheService != null)
                                {
                                    cacheService.downloadFile(audioItem.uri);
                                }
                                else
                                {
                                    Intent cacheIntent = new Intent("com.dalvitix.dev10.englishaudiobiblecev.AudioCache.action.DOWNLOAD", null, Audio39419.this.getApplicationContext(), AudioCacheService.class);
                                    cacheIntent.putExtra("com.dalvitix.dev10.englishaudiobiblecev.extra.FROM_URI", audioItem.uri);
                                    cacheIntent.putExtra("com.dalvitix.dev10.englishaudiobiblecev.extra.AUTOPLAY", false);
                                    startService(cacheIntent);
                                }
                            }
                        }
                    }
                    break;
                }
                case CM_CANCEL_DOWNLOAD:
                {
                    // Cancelling a download requires the bound cache service; there is no intent
                    // fallback.
                    if (playlist != null && cacheService != null)
                    {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null)
                        {
                            cacheService.cancelDownload(audioItem.uri);
                        }
                    }
                    break;
                }
                // The streaming and cached variants both use the regular playTrack path.
                case CM_PLAY_STREAMING:
                {
                    // Play the track
                    playTrack(index);

                    // Record an event
                    getEventKey();
                    getString(R.string.Audio39419_activity_title);
                    Analytics.logEvent("Audio", "Play", "Audio39419");

                    break;
                }
                case CM_PLAY_CACHED:
                {
                    // Play the track
                    playTrack(index);

                    // Record an event
                    getEventKey();
                    getString(R.string.Audio39419_activity_title);
                    Analytics.logEvent("Audio", "Play", "Audio39419");

                    break;
                }
                // Pause acts only when the chosen row is the current track of the playlist the
                // service is playing; any other row is ignored.
                case CM_PAUSE:
                {
                    if (audioService != null && playlist != null)
                    {
                        boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                        if (samePlaylist && playlist.isCurrentIndex(index))
                        {
                            audioService.retryCount = 0;
                            audioService.setAutoPlay(false);
                            Intent pauseIntent = new Intent(audioService.getPauseAction(), null, Audio39419.this, audioService.getClass());
                            startService(pauseIntent);
                        }
                    }
                    break;
                }
                // Same guard as pause: only the current track of the playing playlist can be
                // stopped from its row.
                case CM_STOP:
                {
                    if (audioService != null && playlist != null)
                    {
                        boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                        if (samePlaylist && playlist.isCurrentIndex(index))
                        {
                            audioService.retryCount = 0;
                            audioService.setAutoPlay(false);
                            Intent stopIntent = new Intent(audioService.getStopAction(), null, Audio39419.this, audioService.getClass());
                            startService(stopIntent);
                        }
                    }
                    break;
                }
                // Restarts progress for a row. For the playing track it seeks the service to 0 and
                // clears any cached progress. For other rows it clears only the cached progress,
                // which needs the cache service. cleared records whether anything changed, so the
                // list is redrawn only then.
                case CM_REWIND:
                {
                    cleared = false;
                    if (audioService != null && playlist != null)
                    {
                        boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                        if (samePlaylist && playlist.isCurrentIndex(index))
                        {
                            audioService.retryCount = 0;
                            audioService.setAutoPlay(false);
                            audioService.seekTo(0);
                            if (cacheService != null) cacheService.setProgress(playlist.getUri(index), 0);
                            cleared = true;
                        }
                        else if (cacheService != null)
                        {
                            cacheService.setProgress(playlist.getUri(index), 0);
                            cleared = true;
                        }
                    }
                    if (cleared)
                    {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) adapter.notifyDataSetChanged();
                    }
                    break;
                }
                case CM_DELETE_FROM_CACHE:
                {
                    if (playlist != null)
                    {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null)
                        {
                            if (cacheService != null)
                            {
                                cacheService.deleteFile(audioItem.uri);
                            }
                            else
                            {
                                Intent cacheIntent = new Intent("com.dalvitix.dev10.englishaudiobiblecev.AudioCache.action.DELETE", null, Audio39419.this.getApplicationContext(), AudioCacheService.class);
                                cacheIntent.putExtra("com.dalvitix.dev10.englishaudiobiblecev.extra.FROM_URI", audioItem.uri);
                                startService(cacheIntent);
                            }
                        }
                    }
                    break;
                }
                default:
                    // Groups not handled here go to the superclass.
                    return super.onContextItemSelected(item);
            }

            return true;
        }

        return super.onContextItemSelected(item);
    }

    /**
     * Runs a ringtone, notification or alarm action once write-external-storage permission is
     * granted. The action and row are stored first so the permission callbacks can finish them. If
     * permission is already granted, the sound is set immediately and the pending values are
     * cleared. Otherwise a rationale dialog or a direct request follows, with the action code as
     * the request code.
     */
    private void ensureStoragePermission(int pendingRequest, int index)
    {
        // Store the pending ringtone item
        pendingType = pendingRequest;
        pendingIndex = index;

        // Ensure storage permission
        int permissionCheck = ContextCompat.checkSelfPermission(Audio39419.this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (permissionCheck != PackageManager.PERMISSION_GRANTED)
        {
            if (ActivityCompat.shouldShowRequestPermissionRationale(Audio39419.this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
                String message = getString(R.string.file_save_permission_request);
                showConfirmDialog(message,
                        new DialogInterface.OnClickListener()
                        {
                            @Override
                            public void onClick(DialogInterface dialog, int which)
                            {
                                switch (which)
                                {
                                    case DialogInterface.BUTTON_POSITIVE:
                                    {
                                        // The stored action code doubles as the request code, so
                                        // onRequestPermissionsResult can tell which sound type to
                                        // set.
                                        ActivityCompat.requestPermissions(Audio39419.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingType);
                                        break;
                                    }
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    {
                                        // Declining the rationale abandons the request, so nothing
                                        // is left pending.
                                        pendingType = -1;
                                        pendingIndex = -1;
                                        break;
                                    }
                                    default:
                                    {
                                        pendingType = -1;
                                        pendingIndex = -1;
                                        break;
                                    }
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener()
                        {
                            @Override
                            public void onCancel(DialogInterface dialog)
                            {
                                // Dismissing the dialog without a button counts as declining.
                                pendingType = -1;
                                pendingIndex = -1;
                            }
                        }
                );
            }
            else
            {
                // No rationale is needed, so the system permission prompt is shown directly.
                ActivityCompat.requestPermissions(Audio39419.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequest);
            }
        }
        else
        {
            switch (pendingRequest)
            {
                case CM_RINGTONE:
                    setAsSound(index, RingtoneManager.TYPE_RINGTONE);
                    break;
                case CM_NOTIFICATION:
                    setAsSound(index, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case CM_ALARM:
                    setAsSound(index, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }

            // Clear pending item
            pendingType = -1;
            pendingIndex = -1;
        }
    }

    /**
     * Shows an OK/Cancel dialog. Both buttons share one listener, which tells them apart by the
     * which argument; the cancel listener covers dismissal without a button.
     */
    private void showConfirmDialog(String message,
                                   DialogInterface.OnClickListener onYesNo,
                                   DialogInterface.OnCancelListener onCancel)
    {
        new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, onYesNo).setNegativeButton(android.R.string.cancel, onYesNo).setOnCancelListener(onCancel).create().show();
    }

    /**
     * Completes a storage request raised by ensureStoragePermission. The sound is set only when
     * the first result is a grant. An empty results array, as when the request is interrupted,
     * sets nothing. The pending values are cleared afterwards in every case, including unrelated
     * codes passed to the superclass.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        switch (requestCode)
        {
            case CM_RINGTONE:
            {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setAsSound(pendingIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case CM_NOTIFICATION:
            {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setAsSound(pendingIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case CM_ALARM:
            {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setAsSound(pendingIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default:
            {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }

        // Clear pending item
        pendingType = -1;
        pendingIndex = -1;
    }

    /**
     * Explains why write-settings access is needed, then opens the system screen for it. The
     * pending action and row are kept so onActivityResult, under request code 50, can continue
     * with the storage check. Cancel or dismissal clears them.
     */
    private void ensureWriteSettingsPermission(int pendingRequest, int index)
    {
        // Store the pending item
        pendingType = pendingRequest;
        pendingIndex = index;

        // Explain the need for write settings permission
        String message = getString(R.string.write_settings_permission_request);
        showConfirmDialog(message,
                new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        switch (which)
                        {
                            case DialogInterface.BUTTON_POSITIVE:
                            {
                                Intent writeSettingsIntent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                // The package URI makes the settings screen open directly on this
                                // app's toggle.
                                writeSettingsIntent.setData(Uri.parse("package:com.dalvitix.dev10.englishaudiobiblecev"));

                                // Request code 50 must match the case in onActivityResult.
                                startActivityForResult(writeSettingsIntent, 50);

                                break;
                            }
                            case DialogInterface.BUTTON_NEGATIVE:
                            {
                                pendingType = -1;
                                pendingIndex = -1;
                                break;
                            }
                            default:
                            {
                                pendingType = -1;
                                pendingIndex = -1;
                                break;
                            }
                        }
                    }
                },
                new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        pendingType = -1;
                        pendingIndex = -1;
                    }
                }
        );
    }

    // True if write settings permission has been granted/is not needed
    private boolean canWriteSettings()
    {
        boolean result = true;

        // Write settings permission exists from Android M
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
        {
            if (!Settings.System.canWrite(this))
            {
                result = false;
            }
        }

        return result;
    }

    /**
     * Fills the track-info fields from the item and the optional stream metadata, then shows the
     * info dialog. The task and pending item are cleared at once, so a cancel arriving later finds
     * nothing to stop. The UI work is posted to the handler, so a loader callback from another
     * thread still updates views on the main thread.
     */
    void showTrackInfo(final AudioItem item, final StreamMetadata metadata)
    {
        metadataTask = null;
        pendingItem = null;
        if (handler != null)
        {
            handler.post(new Runnable()
            {
                @Override
                public void run()
                {
                    // Dismiss the progress dialog
                    removeDialog(PROGRESS_DIALOG);

                    // Get the text
                    if (metadata != null && metadata != StreamMetadata.empty())
                    {
                        // Get line separator
                        String lineSeparator = System.getProperty("line.separator");

                        // Title
                        if (metadata.getSongTitle().length() > 0)
                        {
                            trackTitle = item.title + lineSeparator + lineSeparator + metadata.getSongTitle();
                        }
                        else
                        {
                            trackTitle = item.title;
                        }

                        // Shoutcast details
                        trackShoutcast =
                                    getString(metadata.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + lineSeparator +
                                    getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners) + lineSeparator +
                                    getString(R.string.metadata_peak_listeners, metadata.peakListeners) + lineSeparator +
                                    getString(R.string.metadata_max_listeners, metadata.maxListeners) + lineSeparator +
                                    getString(R.string.metadata_bitrate, metadata.bitrate);
                    }
                    else
                    {
                        // Create the title from the item
                        trackTitle = item.title;

                        // Shoutcast
                        trackShoutcast = "";
                    }

                    // Artist
                    trackArtist = "";

                    // Album
                    trackAlbum = "";

                    // Year
                    trackYear = "";

                    // Description (HTML)
                    trackDescription = item.description;

                    // Scroll position
                    trackInfoScrollY = 0;

                    // Show flag
                    showingTrackInfo = true;

                    // Show the dialog
                    showDialog(ITEM_INFO_DIALOG);

                    // Record analytics event
                    if (isNewHtml(item.uri))
                    {
                        Analytics.logDetail("Audio", "Show Track Info", "Valid 7.html");
                        return;
                    }
                    Analytics.logDetail("Audio", "Show Track Info", "Invalid 7.html");
                }
            });
        }
    }

    /**
     * True when the URL is not null and differs from lastInvalidHtml; a null URL always returns
     * false.
     */
    private boolean isNewHtml(String url)
    {
        return url != null && !url.equals(lastInvalidHtml);
    }

    /**
     * volatile, so a write from another thread is visible to isNewHtml on the UI thread. It is
     * saved in the instance state under LastBad7Html.
     */
    volatile String lastInvalidHtml;
    /**
     * The item whose info is being fetched. It is set before PROGRESS_DIALOG is shown and cleared
     * when a result, fallback or cancel ends the fetch.
     */
    AudioItem pendingItem;
    /**
     * Managed-dialog ids for showDialog and removeDialog; onCreateDialog and onPrepareDialog
     * branch on them.
     */
    private static final int ITEM_INFO_DIALOG = 2;
    private static final int PROGRESS_DIALOG = 3;
    /**
     * The info dialog's content view. It is kept so onPrepareDialog and onSaveInstanceState can
     * reach its child views.
     */
    private View trackInfoView;
    /**
     * These track fields are what the info dialog displays. Each is saved and restored by the
     * instance-state methods, and an empty or null value hides its section.
     */
    String trackTitle;
    String trackAlbum;
    String trackArtist;
    String trackYear;
    String trackShoutcast;
    String trackDescription;
    int trackInfoScrollY;

    /**
     * Builds a managed dialog on first use. The info dialog inflates its layout once and reuses it
     * until removed; OK or cancel clears showingTrackInfo. The progress dialog is indeterminate,
     * and cancelling it stops the running metadata task. Other ids go to the superclass.
     */
    @Override
    protected Dialog onCreateDialog(int id)
    {
        Dialog result;
        switch (id)
        {
            case ITEM_INFO_DIALOG:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                result = new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                        {
                            @Override
                            public void onClick(DialogInterface dialog, int which)
                            {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener()
                        {
                            @Override
                            public void onCancel(DialogInterface dialog)
                            {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;
            case PROGRESS_DIALOG:
                ProgressDialog progressDialog = new ProgressDialog(this);
                result = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        // A cancel with no task running leaves the dialog state unchanged.
                        if (metadataTask != null)
                        {
                            metadataTask.cancel(true);
                            metadataTask = null;
                            pendingItem = null;
                            removeDialog(PROGRESS_DIALOG);
                        }
                    }
                });
                break;
            default:
                result = super.onCreateDialog(id);
        }
        return result;
    }

    /**
     * Runs every time a managed dialog is shown. For the info dialog, it copies the track fields
     * into their views and hides empty sections. For the progress dialog, it starts the metadata
     * fetch that fits the pending item, so showing PROGRESS_DIALOG is what begins the work.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);

        // Title
        if (id == ITEM_INFO_DIALOG)
        {
            // Skipped unless the info is meant to be showing, so a dialog restored without data is
            // left untouched.
            if (showingTrackInfo && trackInfoView != null)
            {
                TextView titleView = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleView != null)
                {
                    if (trackTitle != null && trackTitle.length() > 0)
                    {
                        titleView.setText(trackTitle);
                    }
                    else
                    {
                        // A missing or empty title shows a placeholder instead of a blank line.
                        titleView.setText(getString(R.string.track_has_no_title));
                    }
                }

                // Artist
                View artistHeadingView = trackInfoView.findViewById(R.id.artist_heading);
                View artistLineView = trackInfoView.findViewById(R.id.artist_line);
                TextView artistView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackArtist != null && trackArtist.length() > 0)
                {
                    if (artistHeadingView != null) artistHeadingView.setVisibility(View.VISIBLE);
                    if (artistLineView != null) artistLineView.setVisibility(View.VISIBLE);
                    if (artistView != null)
                    {
                        artistView.setText(trackArtist);
                        artistView.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (artistHeadingView != null) artistHeadingView.setVisibility(View.GONE);
                    if (artistLineView != null) artistLineView.setVisibility(View.GONE);
                    if (artistView != null) artistView.setVisibility(View.GONE);
                }

                // Album
                View albumHeadingView = trackInfoView.findViewById(R.id.album_heading);
                View albumLineView = trackInfoView.findViewById(R.id.album_line);
                TextView albumView = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackAlbum != null && trackAlbum.length() > 0)
                {
                    if (albumHeadingView != null) albumHeadingView.setVisibility(View.VISIBLE);
                    if (albumLineView != null) albumLineView.setVisibility(View.VISIBLE);
                    if (albumView != null)
                    {
                        albumView.setText(trackAlbum);
                        albumView.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (albumHeadingView != null) albumHeadingView.setVisibility(View.GONE);
                    if (albumLineView != null) albumLineView.setVisibility(View.GONE);
                    if (albumView != null) albumView.setVisibility(View.GONE);
                }

                // Year
                View yearHeadingView = trackInfoView.findViewById(R.id.year_heading);
                View yearLineView = trackInfoView.findViewById(R.id.year_line);
                TextView yearView = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackYear != null && trackYear.length() > 0)
                {
                    if (yearHeadingView != null) yearHeadingView.setVisibility(View.VISIBLE);
                    if (yearLineView != null) yearLineView.setVisibility(View.VISIBLE);
                    if (yearView != null)
                    {
                        yearView.setText(trackYear);
                        yearView.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (yearHeadingView != null) yearHeadingView.setVisibility(View.GONE);
                    if (yearLineView != null) yearLineView.setVisibility(View.GONE);
                    if (yearView != null) yearView.setVisibility(View.GONE);
                }

                // Shoutcast
                View shoutcastHeadingView = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLineView = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackShoutcast != null && trackShoutcast.length() > 0)
                {
                    if (shoutcastHeadingView != null) shoutcastHeadingView.setVisibility(View.VISIBLE);
                    if (shoutcastLineView != null) shoutcastLineView.setVisibility(View.VISIBLE);
                    if (shoutcastView != null)
                    {
                        shoutcastView.setText(trackShoutcast);
                        shoutcastView.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (shoutcastHeadingView != null) shoutcastHeadingView.setVisibility(View.GONE);
                    if (shoutcastLineView != null) shoutcastLineView.setVisibility(View.GONE);
                    if (shoutcastView != null) shoutcastView.setVisibility(View.GONE);
                }

                // Description
                View descriptionHeadingView = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLineView = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionView = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackDescription != null && trackDescription.length() > 0)
                {
                    if (descriptionHeadingView != null) descriptionHeadingView.setVisibility(View.VISIBLE);
                    if (descriptionLineView != null) descriptionLineView.setVisibility(View.VISIBLE);

                    if (descriptionView != null)
                    {
                        descriptionView.setText(trackDescription);
                        descriptionView.setVisibility(View.VISIBLE);
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null)
                        {
                            // Posted, so the scroll runs after the new text has been laid out;
                            // scrolling earlier could be clamped to the old content height.
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                }
                else
                {
                    if (descriptionHeadingView != null) descriptionHeadingView.setVisibility(View.GONE);
                    if (descriptionLineView != null) descriptionLineView.setVisibility(View.GONE);
                    if (descriptionView != null) descriptionView.setVisibility(View.GONE);
                }
            }
        }
        else if (id == PROGRESS_DIALOG)
        {
            // Get the pending item
            final AudioItem item = pendingItem;
            if (item != null)
            {
                // Is this a live stream?
                if (item.type.isLiveStream())
                {
                    // Load the stream metadata if this is a new html file
                    if (isNewHtml(item.uri))
                    {
                        pendingItem = item;
                        MediaLoader loader = new MediaLoader(new TrackInfoLoadCallback(this, item));
                        metadataTask = loader;
                        loader.execute(new String[]{item.uri});
                        return;
                    }

                    // Show the track info without stream metadata
                    showTrackInfo(item, StreamMetadata.empty());
                    return;
                }

                pendingItem = item;

                // Get the track's tags
                MetadataCallback listener = new TrackMetadataCallback(this, item);
                // Bundled assets are read through an AssetFileDescriptor. The playlist's folder is
                // prefixed when it is not empty: folder "audio" and URI "a.mp3" open
                // "audio/a.mp3".
                if (item.isAsset())
                {
                    AssetTrackInfoTask assetTask = new AssetTrackInfoTask(listener);
                    metadataTask = assetTask;
                    try
                    {
                        String location = item.uri;
                        String dir = playlist != null ? playlist.folder : null;
                        if (dir != null && !"".equals(dir))
                        {
                            location = dir + "/" + location;
                        }
                        assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(location)});
                        return;
                    }
                    catch (IOException e)
                    {
                        // Error opening the file
                        e.printStackTrace();

                        metadataTask = null;
                        pendingItem = null;
                        if (handler != null)
                        {
                            handler.post(new TrackInfoFallbackRunnable(this, item));
                        }
                        return;
                    }
                }
                // Items that are neither live streams nor assets read their tags from the URI;
                // TrackMetadataCallback receives the result.
                RemoteMetadataTask remoteTask = new RemoteMetadataTask(listener);
                metadataTask = remoteTask;
                remoteTask.execute(new String[]{item.uri});
                return;
            }

            // Without an item, a toast is shown instead of the track info
            if (handler != null)
            {
                handler.post(new TrackInfoErrorRunnable(this));
            }
            Analytics.logDetail("Audio", "Show Track Info", "Error (AudioItem null)");
        }
    }

    /**
     * Handles the return from the write-settings screen under request code 50. If access is now
     * granted, the stored action continues with the storage permission check. If not, the pending
     * action is dropped. Other codes pass straight to the superclass.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        switch (requestCode)
        {
            case 50:
            {
                if (canWriteSettings())
                {
                    // Retry ensuring storage permission
                    if (pendingType != -1 && pendingIndex != -1)
                    {
                        ensureStoragePermission(pendingType, pendingIndex);
                    }
                }
                else
                {
                    // Clear pending ringtone request
                    pendingType = -1;
                    pendingIndex = -1;
                }
                break;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Reconciles the cache service's per-track state with the files on disk and with what the
     * audio service is playing. Its Boolean result is true when any state changed, and
     * onPostExecute then redraws the list. The activity field must be assigned before execute,
     * since doInBackground dereferences it.
     */
    final class CacheSyncTask extends AsyncTask
    {
        Audio39419 activity;

        @Override
        protected Object doInBackground(Object[] params)
        {
            // The activity's playlist and service references are read directly from the background
            // thread.
            final Playlist playlist = activity.playlist;

            boolean result = false;

            if (playlist != null && activity.cacheService != null)
            {
                // A disabled cache makes every cached-file check false, so entries marked as
                // cached lose their flag.
                boolean enableCache = CacheSettings.isCacheEnabled();
                boolean autoDownload = CacheSettings.isAutoDownloadEnabled();

                if (activity.audioService != null)
                {
                    boolean samePlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    // When the service plays another playlist, an empty item stands in as the
                    // current item, so no row is treated as current.
                    AudioItem currentItem = samePlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();

                    int trackCount = activity.playlist.size();
                    for (int i = 0; i < trackCount; ++i)
                    {
                        // Should the task be cancelled?
                        if (isCancelled()) break;

                        AudioItem trackItem = activity.playlist.getItem(i);
                        if (trackItem != null)
                        {
                            String key = trackItem.uri;
                            boolean isCurrentItem = trackItem.isSameAs(currentItem);

                            // Get the current state of the cache item
                            if (activity.cacheService.isKnown(key))
                            {
                                // Verify the cache state
                                CacheItem cacheItem = activity.cacheService.getCacheItem(key);
                                // An entry flagged as cached keeps the flag only if caching is
                                // enabled, the file name is not empty and the file exists;
                                // otherwise the flag is cleared.
                                if (cacheItem.cached)
                                {
                                    boolean cached = enableCache && (activity.cacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 && (new File(activity.cacheService.getFilePath(cacheItem.fileName)).exists()));
                                    if (!cached)
                                    {
                                        // The item is marked as cached but the file is missing
                                        activity.cacheService.setFlag(key, false);
                                        result = true;
                                    }
                                }
                                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                                {
                                    boolean cached = enableCache && (activity.cacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 && (new File(activity.cacheService.getFilePath(cacheItem.fileName)).exists()));
                                    if (cached)
                                    {
                                        // The item is cached
                                        activity.cacheService.setFlag(key, true);
                                    }
                                    else
                                    {
                                        // Un-cache the item
                                        activity.cacheService.setState(key, CacheItem.CacheState.NONE);
                                    }
                                    result = true;
                                }

                                // Queued or playing?
                                CacheItem.CacheState cacheState = cacheItem.state;
                                // With auto-download on, queued downloadable non-live tracks start
                                // downloading. Starting a download is not counted as a change.
                                if (autoDownload && cacheState == CacheItem.CacheState.QUEUED)
                                {
                                    if (trackItem.isDownloadable())
                                    {
                                        if (!trackItem.type.isLiveStream())
                                        {
                                            // Start the download
                                            activity.cacheService.downloadFile(trackItem.uri);
                                        }
                                    }
                                }
                                else if (cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING)
                                {
                                    // A row marked as playing or streaming that is not the
                                    // service's current item is set to STOPPED.
                                    if (!samePlaylist || !isCurrentItem)
                                    {
                                        activity.cacheService.setState(key, CacheItem.CacheState.STOPPED);
                                        result = true;
                                    }
                                }
                            }

                            // Playing?
                            if (samePlaylist && isCurrentItem)
                            {
                                if (activity.audioService.isPlaying())
                                {
                                    if (activity.audioService.isStreaming())
                                    {
                                        activity.cacheService.setState(key, CacheItem.CacheState.STREAMING);
                                    }
                                    else
                                    {
                                        activity.cacheService.setState(key, CacheItem.CacheState.PLAYING);
                                    }
                                    result = true;
                                }
                                else if (activity.audioService.isPaused())
                                {
                                    activity.cacheService.setState(key, CacheItem.CacheState.PAUSED);
                                    result = true;
                                }
                            }
                        }
                    }
                }
                else
                {
                    int trackCount = activity.playlist.size();
                    for (int i = 0; i < trackCount; ++i)
                    {
                        // Should the task be cancelled?
                        if (isCancelled()) break;

                        AudioItem trackItem = activity.playlist.getItem(i);
                        if (trackItem != null)
                        {
                            String key = trackItem.uri;

                            // Get the current state of the cache item
                            if (activity.cacheService.isKnown(key))
                            {
                                // Verify the cache state
                                CacheItem cacheItem = activity.cacheService.getCacheItem(key);
                                if (cacheItem.cached)
                                {
                                    boolean cached = enableCache && (activity.cacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 && (new File(activity.cacheService.getFilePath(cacheItem.fileName)).exists()));
                                    if (cached)
                                    {
                                        // A cached entry whose file is present needs no update, so
                                        // it skips the change flag.
                                        continue;
                                    }

                                    // The item is marked as cached but the file is missing
                                    activity.cacheService.setFlag(key, false);
                                }
                                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                                {
                                    boolean cached = enableCache && (activity.cacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 && (new File(activity.cacheService.getFilePath(cacheItem.fileName)).exists()));
                                    if (cached)
                                    {
                                        // The item is cached
                                        activity.cacheService.setFlag(key, true);
                                    }
                                    else
                                    {
                                        // Un-cache the item
                                        activity.cacheService.setState(key, CacheItem.CacheState.NONE);
                                    }
                                }
                                else
                                {
                                    continue;
                                }
                                result = true;
                            }
                        }
                    }
                }
            }
            else if (activity.playlist != null)
            {
                AudioCacheService service = activity.cacheService;
            }

            // The result is returned as a Boolean object, because the task's raw types pass it on
            // as an Object.
            return new Boolean(result);
        }

        @Override
        protected void onCancelled()
        {

        }

        /**
         * Skips the redraw when cancelled or when nothing changed.
         */
        @Override
        protected void onPostExecute(Object object)
        {
            Boolean b = (Boolean) object;
            if (!isCancelled() && b)
            {
                // Redraw the recycler view
                RecyclerView rv = activity.recyclerView;
                if (rv != null)
                {
                    RecyclerView.Adapter adapter = rv.getAdapter();
                    if (adapter != null) adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Holds the running cache synchronisation task; onStop cancels it and clears the field.
     */
    private CacheSyncTask cacheSyncTask;

    /**
     * Reports whether the device has a phone radio. If no TelephonyManager is available, it
     * assumes telephony is present.
     */
    private boolean hasTelephony()
    {
        boolean result = true;

        TelephonyManager manager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        if (manager != null)
        {
            result = (manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
        }

        return result;
    }

    // Set the specified sound
    private void setAsSound(int position, int soundType)
    {
        // Ensure the media is available for writing
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state))
        {
            if (playlist != null)
            {
                // Sanity check
                AudioItem audioItem = playlist.isValidIndex(position) ? playlist.getItem(position) : null;
                if (audioItem != null)
                {
                    // Live stream?
                    if (audioItem.type.isLiveStream())
                    {
                        Toast.makeText(Audio39419.this, getString(R.string.unable_to_set_live_stream, soundTypeName(soundType)), Toast.LENGTH_LONG).show();
                        return;
                    }

                    // Didn't find a telephony service?
                    if (!hasTelephony() && soundType == RingtoneManager.TYPE_RINGTONE)
                    {
                        Toast.makeText(Audio39419.this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }

                    // Let the ringtone service set the sound
                    Intent ringtoneIntent = new Intent(this, SetRingtoneService.class);
                    ringtoneIntent.putExtra("com.dalvitix.dev10.englishaudiobiblecev.SetRingtoneService.AUDIO_ITEM", audioItem);
                    ringtoneIntent.putExtra("com.dalvitix.dev10.englishaudiobiblecev.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    ringtoneIntent.putExtra("com.dalvitix.dev10.englishaudiobiblecev.SetRingtoneService.RINGTONE_TYPE", soundType);
                    startService(ringtoneIntent);
                }
                else
                {
                    Toast.makeText(Audio39419.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            }
            else
            {
                Toast.makeText(Audio39419.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else
        {
            Toast.makeText(Audio39419.this, getString(R.string.unable_to_set_no_external_storage, soundTypeName(soundType)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Maps a RingtoneManager type to its display string. Any type other than ringtone,
     * notification or alarm throws IllegalArgumentException.
     */
    private String soundTypeName(int soundType)
    {
        switch (soundType)
        {
            case RingtoneManager.TYPE_RINGTONE: return getString(R.string.ringtone);
            case RingtoneManager.TYPE_NOTIFICATION: return getString(R.string.notification_sound);
            case RingtoneManager.TYPE_ALARM: return getString(R.string.alarm_sound);
            default:
            {
                // Throw an exception if there is an invalid type
                throw new IllegalArgumentException("Invalid type: " + soundType);
            }
        }
    }

    /**
     * Builds a share sentence for an item. With a title, it appends any artist, album and year in
     * parentheses, separated by commas, then the URI if it can be shared. For example, title "T1"
     * with artist "A" and album "B" gives "T1 (A, B)". Without a title, it uses the URI. The
     * result is always wrapped in the listening_to string, even when the text inside is empty.
     */
    private String describeItem(AudioItem item)
    {
        String shareMessage = "";
        if (item != null)
        {
            // Use the title if there is one
            String title = item.title;
            if (title != null && title.length() > 0)
            {
                // Create description
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean artistAvailable = artist != null && artist.length() > 0;
                boolean albumAvailable = album != null && album.length() > 0;
                boolean yearAvailable = year != null && year.length() > 0;
                if (artistAvailable || albumAvailable || yearAvailable)
                {
                    title += " (";
                    if (artistAvailable)
                    {
                        // Combine the available metadata fields
                        title += artist;
                        if (albumAvailable)
                        {
                            title += ", " + album;
                        }
                        if (yearAvailable)
                        {
                            title += ", " + year;
                        }
                    }
                    else if (albumAvailable)
                    {
                        title += album;
                        if (yearAvailable)
                        {
                            title += ", " + year;
                        }
                    }
                    else if (yearAvailable)
                    {
                        title += year;
                    }
                    title += ")";
                }

                // Append the URI if it is an Internet stream
                if (item.hasShareableUri())
                {
                    if (title.length() > 0) title += " ";
                    title += item.uri;
                }

                // Return the title
                shareMessage = title;
            }
            else
            {
                // Use the item URL instead of the title
                String url = item.uri;
                if (url != null && url.length() > 0)
                {
                    shareMessage = item.uri;
                }
            }
        }
        return getString(R.string.listening_to, shareMessage);
    }

    /**
     * Handles the control-bar buttons by view id. Play, pause and stop send their action to the
     * service only when it is bound. Previous and next go through the service while it plays this
     * playlist, and otherwise just move this playlist's cursor. The shuffle and repeat indicators
     * cycle through their modes.
     */
    @Override
    public void onClick(View v)
    {
        if (v != null)
        {
            int id = v.getId();

            // Play button
            if (id == R.id.play)
            {
                if (audioService != null)
                {
                    audioService.setPlaylist(playlist);
                    audioService.retryCount = 0;
                    Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    // Resumes at the playlist's current index, or index 0 when there is no
                    // playlist.
                    playIntent.putExtra("com.dalvitix.dev10.englishaudiobiblecev.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                    playIntent.putExtra("com.dalvitix.dev10.englishaudiobiblecev.extra.PLAYER_TYPE", 0);
                    startService(playIntent);

                    // Record analytics for the specified action
                    getEventKey();
                    getString(R.string.Audio39419_activity_title);
                    Analytics.logEvent("Audio", "Play", "Audio39419");

                    return;
                }
            }
            // Pause button
            else if (id == R.id.pause)
            {
                if (audioService != null)
                {
                    Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(pauseIntent);
                    return;
                }
            }
            // Stop button
            else if (id == R.id.stop)
            {
                if (audioService != null)
                {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                    return;
                }
            }
            // Previous track
            else if (id == R.id.prev)
            {
                // When the service is playing something else, previous only moves this playlist's
                // cursor and redraws the list; nothing starts playing.
                if (isPlayingPlaylist())
                {
                    Intent prevIntent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(prevIntent);
                }
                else
                {
                    if (playlist != null)
                    {
                        playlist.previous();

                        // Update the adapter
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) adapter.notifyDataSetChanged();
                    }
                    else
                    {
                        Toast.makeText(Audio39419.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
                return;
            }
            // Next track
            else if (id == R.id.next)
            {
                if (isPlayingPlaylist())
                {
                    Intent nextIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(nextIntent);
                }
                else
                {
                    if (playlist != null)
                    {
                        // The advance reason is MANUAL, marking a user-requested skip rather than
                        // an automatic one.
                        playlist.next(Playlist.AdvanceReason.MANUAL);

                        // Update the adapter
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) adapter.notifyDataSetChanged();
                    }
                    else
                    {
                        Toast.makeText(Audio39419.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
                return;
            }
            // Shuffle indicator
            else if (id == R.id.indicator_shuffle)
            {
                // Shuffle is a two-way toggle between SEQUENTIAL and SHUFFLE, with a toast
                // confirming the new state.
                Playlist.ShuffleMode mode = getShuffleMode();
                if (mode == Playlist.ShuffleMode.SEQUENTIAL)
                {
                    // Turn shuffle mode on
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                }
                else
                {
                    // Turn shuffle mode off
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
                return;
            }
            // Repeat indicator
            else if (id == R.id.indicator_repeat)
            {
                // Repeat cycles OFF, then one track, then all tracks, then back to OFF, with a
                // toast naming each new mode.
                Playlist.RepeatMode mode = getRepeatMode();
                switch (mode)
                {
                    case OFF:
                        // Switch to single track repeat
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;

                    case ONE_TRACK:
                        // Switch to repeat all
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;

                    case ALL_TRACKS:
                        // Turn off repeat
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                }
                return;
            }
        }
    }

    /**
     * Expands the refresh item's action view when the menu item exists. Otherwise it sets
     * startProgressWhenReady, so onCreateOptionsMenu starts the animation later.
     */
    private void startRefreshing()
    {
        if (refreshMenuItem != null)
        {
            MenuItemCompat.expandActionView(refreshMenuItem);
            startProgressWhenReady = false;
        }
        else
        {
            startProgressWhenReady = true;
        }
    }

    /**
     * Collapses the action view if the item exists and always clears the deferred request, so a
     * rebuilt menu does not restart the animation.
     */
    private void stopRefreshing()
    {
        // Stop the refresh animation
        if (refreshMenuItem != null)
        {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        startProgressWhenReady = false;
    }

    /**
     * Receives the audio service binding. It refreshes the controls, starts the blinker if this
     * playlist is paused, and reconciles playlists: a non-empty service playlist that is the same
     * playlist replaces this one, and an empty or missing one receives this playlist. Any pending
     * auto-play is then started, and the mode icons are refreshed.
     */
    private ServiceConnection audioConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service)
        {
            // Get the audio service
            audioService = (AudioService) ((ServiceBinder) service).service.get();

            // Update flags
            serviceBound = true;

            // Configure the UI
            updateControls();
            debugEnabled();

            // Paused while playing?
            if (audioService != null && isPlayingPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused)
            {
                if (progressBlinker != null)
                {
                    progressBlinker.start();
                }
            }

            // Load the playlist
            if (playlist != null && audioService != null)
            {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0)
                {
                    // Adopting the service's playlist object keeps this screen's current index and
                    // state in step with what is actually playing.
                    if (playlist.isSamePlaylist(servicePlaylist))
                    {
                        playlist = servicePlaylist;
                        audioService.retryCount = 0;
                        audioService.setAutoPlay(cacheSyncEnabled());
                        cacheSyncEnabled();

                        // Replace the adapter items with the items from the service's playlist
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null)
                        {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                }
                else
                {
                    // A different, non-empty service playlist is left in place; only an empty or
                    // missing one is replaced with this playlist.
                    audioService.setPlaylist(playlist);
                    audioService.retryCount = 0;
                    audioService.setAutoPlay(cacheSyncEnabled());
                }
                cacheSyncEnabled();

                // Auto-play specific track
                if (autoPlayTrack >= 0)
                {
                    // Start playback using the auto-play track
                    playTrack(autoPlayTrack);

                    // Reset auto-play track and run flag
                    autoPlayTrack = -1;
                    startPlayFirst = false;
                }
                else if (startPlayFirst)
                {
                    // Start playback with the first track
                    playTrack(0);
                    startPlayFirst = false;
                }
            }

            // Show the shuffle and repeat modes
            updateShuffleIcon(getShuffleMode());
            updateRepeatIcon(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName name)
        {
            // Only serviceBound is cleared; audioService keeps its last reference until onDestroy.
            serviceBound = false;
        }
    };

    /**
     * Receives the cache service binding. It merges the shared cache data file first and then
     * selects this activity's own cache file, in that order.
     */
    private ServiceConnection cacheConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service)
        {
            // Get the cache service
            cacheService = (AudioCacheService) ((ServiceBinder) service).service.get();
            cacheBound = true;

            // Initialize the cache
            cacheService.loadAndMerge("audio_cache.dat");
            cacheService.selectCacheFile("Audio39419_cache.dat");
            cacheSyncEnabled();
        }

        @Override
        public void onServiceDisconnected(ComponentName name)
        {
            cacheBound = false;
            // Drops the pending track-info task along with the binding.
            pendingTask = null;
            cacheSyncEnabled();
        }
    };

    /**
     * Rebuilds the control bar from the service. When the service is playing this playlist, it
     * enables the seek bar, sets its range to the duration, shows position and duration, starts
     * the progress loop if playing, and installs the seek listener. Otherwise it resets everything
     * to the no-track state.
     */
    private void updateControls()
    {
        // Configure the UI
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null)
        {
            if (audioService != null && isPlayingPlaylist())
            {
                seekBar.setEnabled(true);

                if (audioService.hasTrack())
                {
                    // Set the seekbar range
                    seekBar.setMax(audioService.getDuration());

                    // Get the current position
                    if (titleView == null || statusText == null || statusText.equals(getString(R.string.no_track)))
                    {
                        setTitleText(audioService.getNowPlayingText());
                    }
                    int position = audioService.getCurrentPosition();
                    if (position != -1)
                    {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.format(position));
                    }
                    else
                    {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }

                    // Get total duration
                    int duration = audioService.getDuration();
                    // A duration of -1 means the length is unknown, and it shows as 0:00.
                    if (duration != -1)
                    {
                        setTotalTime(TimeFormatter.format(duration));
                    }
                    else
                    {
                        setTotalTime("0:00");
                    }
                    if (audioService.isPlaying())
                    {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                }
                else
                {
                    // Reset the progress bar
                    seekBar.setProgress(0);
                }

                // Listen for changes by user
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
                {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
                    {
                        // Only user drags seek the service; progress set by code also fires this
                        // callback and must not trigger a seek back.
                        if (fromUser)
                        {
                            if (audioService != null)
                            {
                                if (isPlayingPlaylist())
                                {
                                    audioService.seekTo(progress);
                                }
                                setCurrentTime(TimeFormatter.format(progress));
                            }
                            return;
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {}

                    @Override
                    public void onStopTrackingTouch(SeekBar SeekBar) {}
                });

                // Shows pause while playing and play otherwise; setPlayButtonState checks the
                // playlist again.
                setPlayButtonState(audioService.isPlaying());
            }
            else
            {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                setPlayButtonState(false);
                setCurrentTime("0:00");
                setTotalTime("0:00");
                setTitleText(getString(R.string.no_track));
                stopBlinking();
                // The list is redrawn so rows drop any playing highlight.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Asks the playlist manager to load the saved JSON playlist, accepting a file no older than
     * maxAge milliseconds. The result comes back as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, and
     * the latter triggers an expansion.
     */
    private void loadPlaylist(long maxAge)
    {
        Intent load = new Intent("com.dalvitix.dev10.englishaudiobiblecev.Audio39419.PlaylistManager.action.LOAD", null, this, Audio39419_PlaylistManager.class);
        load.putExtra("com.dalvitix.dev10.englishaudiobiblecev.PlaylistManager.extra.FILENAME", "Audio39419_playlist.json");
        load.putExtra("com.dalvitix.dev10.englishaudiobiblecev.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(load);
    }

    /**
     * Stores this playlist as the manager's current playlist, then starts a SAVE to the same JSON
     * file. The order matters, because the service saves whatever current playlist it finds.
     */
    private void savePlaylist()
    {
        Intent load = new Intent("com.dalvitix.dev10.englishaudiobiblecev.Audio39419.PlaylistManager.action.SAVE", null, this, Audio39419_PlaylistManager.class);
        load.putExtra("com.dalvitix.dev10.englishaudiobiblecev.PlaylistManager.extra.FILENAME", "Audio39419_playlist.json");
        Audio39419_PlaylistManager.setCurrentPlaylist(playlist);
        startService(load);
    }

    // Hands a newly loaded playlist to the audio service, keeping its current track and state
    private void syncServicePlaylist(Playlist newPlaylist)
    {
        if (audioService != null && newPlaylist != null)
        {
            Playlist currentPlaylist = audioService.getPlaylist();
            if (currentPlaylist != null)
            {
                Playlist.checkState();
                if (!currentPlaylist.matches(playlist))
                {
                    if (!currentPlaylist.isSamePlaylist(newPlaylist))
                    {
                        return;
                    }
                    int currentTrack = currentPlaylist.getCurrentIndex();
                    // Example: the service's playlist is at index 2, but its item there is no
                    // longer the one playing. The playing item is then searched for in the new
                    // playlist and, if found at 5, index 5 becomes current.
                    if (currentTrack == -1 || !AudioItem.areSame(currentPlaylist.getItem(currentTrack), audioService.getCurrentItem()))
                    {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null)
                        {
                            currentTrack = newPlaylist.indexOf(currentItem);
                            if (currentTrack == -1)
                            {
                                currentTrack = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        }
                        else
                        {
                            currentTrack = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(currentTrack))
                    {
                        newPlaylist.setCurrentIndex(currentTrack);
                    }
                }
                // The new playlist takes the service's live playback state, so the rows show the
                // right playing or paused status.
                newPlaylist.playerState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.retryCount = 0;
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            cacheSyncEnabled();
        }
    }

    /**
     * Receives SetRingtoneService results while started; neither the success branch nor the error
     * branch changes any state.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if ("com.dalvitix.dev10.englishaudiobiblecev.SetRingtoneService.RINGTONE_SET".equals(action))
            {
                // Ringtone has been set
            }
            else if ("com.dalvitix.dev10.englishaudiobiblecev.SetRingtoneService.ERROR".equals(action))
            {
                // Error
            }
        }
    }

    /**
     * Handles the playlist manager's broadcasts. A loaded or expanded playlist replaces this one,
     * keeps the stored repeat and shuffle modes, is handed to the service, and the list and icons
     * are refreshed. A failed load starts an expansion. An expansion result or expansion error
     * stops the refresh animation.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if ("com.dalvitix.dev10.englishaudiobiblecev.Audio39419.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                // Did audio service load the old playlist?
                boolean thisPlaylist = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));

                // Recover repeat and shuffle mode
                Playlist.RepeatMode repeat = getRepeatMode();
                Playlist.ShuffleMode shuffle = getShuffleMode();

                // Playlist loaded successfully
                Playlist loadedPlaylist = Audio39419_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null)
                {
                    playlist = loadedPlaylist;

                    // Recover the repeat and shuffle modes
                    playlist.repeatMode = repeat;
                    playlist.shuffleMode = shuffle;

                    // Hand the playlist to the audio service
                    syncServicePlaylist(playlist);

                    // Update the recycler view
                    updateAdapter();

                    // Update the controls
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());

                    // Save the playlist
                    savePlaylist();

                    // When the service was on the old playlist or had none, it is switched to the
                    // new object, which syncServicePlaylist may not have done.
                    if (thisPlaylist)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.retryCount = 0;
                    }

                    // Update and show the controls
                    controlsEnabled();
                    updateControls();
                    debugEnabled();

                    // Paused while playing?
                    if (audioService != null && isPlayingPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused)
                    {
                        if (progressBlinker != null)
                        {
                            progressBlinker.start();
                        }
                    }
                    cacheSyncEnabled();
                }
            }
            else if ("com.dalvitix.dev10.englishaudiobiblecev.Audio39419.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
                // Expand the playlist
                expandPlaylist();
            }
            else if ("com.dalvitix.dev10.englishaudiobiblecev.Audio39419.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                // Did audio service load this playlist?
                boolean thisPlaylist = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));

                // Recover repeat and shuffle mode
                Playlist.RepeatMode repeat = getRepeatMode();
                Playlist.ShuffleMode shuffle = getShuffleMode();

                // Playlist expanded successfully
                Playlist expandedPlaylist = Audio39419_PlaylistManager.getCurrentPlaylist();
                if (expandedPlaylist != null)
                {
                    playlist = expandedPlaylist;

                    // Recover the repeat and shuffle modes
                    playlist.repeatMode = repeat;
                    playlist.shuffleMode = shuffle;

                    // Hand the playlist to the audio service
                    syncServicePlaylist(playlist);

                    // Update the recycler view
                    updateAdapter();

                    // Update the controls
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());

                    if (thisPlaylist)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.retryCount = 0;
                    }
                    cacheSyncEnabled();
                }

                // Stop the refresh animation
                stopRefreshing();
            }
            else if ("com.dalvitix.dev10.englishaudiobiblecev.Audio39419.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
            {
                // Playlist was saved
            }
            else if ("com.dalvitix.dev10.englishaudiobiblecev.Audio39419.PlaylistManager.broadcast.ERROR".equals(action))
            {
                // Error
                String status = intent.getStringExtra("com.dalvitix.dev10.englishaudiobiblecev.PlaylistManager.extra.STATUS");
                if (status != null)
                {
                    // The status extra must be a PlaylistStatus name; an unknown value makes
                    // valueOf throw.
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
                    switch (playlistStatus)
                    {
                        case ERROR_LOADING: break;

                        case ERROR_SAVING: break;

                        case ERROR_EXPANDING:

                            // Only expansion errors need cleanup here, because only expansion
                            // shows the refresh animation.
                            stopRefreshing();
                            break;
                    }
                }
            }
        }
    }

    /**
     * Shows pause only when the service is playing and the playing playlist is this one; otherwise
     * play is shown. The buttons are looked up lazily and swap visibility, so exactly one of them
     * appears.
     */
    private void setPlayButtonState(boolean isPlaying)
    {
        final boolean showingPause = isPlaying && isPlayingPlaylist();

        // Hide the play button and show the pause button
        if (playButton == null) playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null)
        {
            if (showingPause)
            {
                playButton.setVisibility(View.GONE);
            }
            else
            {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null)
        {
            if (showingPause)
            {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else
            {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Tints the shuffle indicator: the active color in SHUFFLE mode, and the inactive color with
     * the default icon otherwise. SHUFFLE keeps whatever drawable is already set.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode mode)
    {
        // Configure the shuffle indicator
        ImageButton icon = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (icon != null)
        {
            switch (mode)
            {
                case SEQUENTIAL:
                    icon.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    icon.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;

                case SHUFFLE:
                    icon.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;

                default:
                {
                    // Show the inactive shuffle icon
                    icon.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    icon.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
            }
        }
    }

    /**
     * Picks the repeat drawable and tint for a mode: the one-track icon for ONE_TRACK, and the
     * plain repeat icon for off and all tracks. Off is drawn in the inactive color, and both
     * repeat modes in the active color.
     */
    private void updateRepeatIcon(Playlist.RepeatMode mode)
    {
        // Configure the repeat indicator
        ImageView icon = (ImageView) findViewById(R.id.indicator_repeat);
        if (icon != null)
        {
            switch (mode)
            {
                case OFF:
                    icon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    icon.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;

                case ONE_TRACK:
                    icon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    icon.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;

                case ALL_TRACKS:
                    icon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    icon.setColorFilter(ThemeUtils.getAttributeColor(this, R.attr.colorPrimary));
                    icon.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;

                default:
                    icon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    icon.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Reuses a single Toast, so toggling modes quickly replaces the text instead of queuing
     * several toasts; null or empty messages are ignored.
     */
    private void showToast(String message)
    {
        if (message != null && message.length() > 0)
        {
            if (toast == null) toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            if (toast != null)
            {
                toast.setText(message);
                toast.show();
            }
        }
    }

    private void setTotalTime(String message)
    {
        if (totalTimeView == null) totalTimeView = (TextView) findViewById(R.id.time_total);
        if (totalTimeView != null) totalTimeView.setText(message);
    }

    private void setCurrentTime(String message)
    {
        if (currentTimeView == null) currentTimeView = (TextView) findViewById(R.id.time_current);
        if (currentTimeView != null) currentTimeView.setText(message);
    }

    private void setTitleText(String text)
    {
        // The text is stored even when no title view exists, so it can be saved and compared
        // later.
        statusText = text;
        if (titleView == null) titleView = (TextView) findViewById(R.id.track_title);
        if (titleView != null) titleView.setText(text);
    }

    /**
     * Stops the pause blinker and forces the current-time label visible, so the label is not left
     * hidden mid-blink.
     */
    private void stopBlinking()
    {
        if (progressBlinker != null && currentTimeView != null)
        {
            progressBlinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Each tick flips the current-time label between visible and invisible. It is started in the
     * paused state and stopped by stopBlinking or onDestroy.
     */
    private BlinkTimer progressBlinker = new BlinkTimer(new Runnable()
    {
        @Override
        public void run()
        {
            if (currentTimeView != null)
            {
                if (blinkOn)
                {
                    currentTimeView.setVisibility(View.VISIBLE);
                }
                else
                {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                blinkOn = !blinkOn;
            }
        }
    });

    private static boolean controlsEnabled()
    {
        return true;
    }

    private static boolean debugEnabled()
    {
        return false;
    }

    private static boolean nowPlayingEnabled()
    {
        return true;
    }

    private static boolean cacheSyncEnabled()
    {
        return false;
    }

    /**
     * Applies audio service broadcasts to the control bar. Every broadcast is dropped unless the
     * service is playing this activity's playlist, so another screen's playback does not change
     * this one.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            // Ignore broadcasts for other playlists
            if (!isPlayingPlaylist()) return;

            // Check state broadcasts
            if ("com.dalvitix.dev10.englishaudiobiblecev.broadcast.STATE_CHANGED".equals(action))
            {
                String state = intent.getStringExtra("com.dalvitix.dev10.englishaudiobiblecev.extra.STATE");
                intent.getIntExtra("com.dalvitix.dev10.englishaudiobiblecev.extra.PLAYER_TYPE", 0);
                // The STATE extra must carry a PlaybackState name; a missing or unknown value
                // makes valueOf throw.
                switch (AudioService.PlaybackState.valueOf(state))
                {
                    // Show the pause button in the "preparing" state
                    case Preparing:
                        // While preparing, the pause button shows at once and progress resets, so
                        // the user sees the track is starting.
                        if (audioService != null) setTitleText(audioService.getNowPlayingText());
                        setPlayButtonState(true);

                        // Configure the progress bar
                        stopBlinking();
                        if (seekBar != null)
                        {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");

                        break;

                    // Restore the play button in the "stopped" state and reset the progress bar
                    case Stopped:
                        // The seek bar may have been cleared by onStop, so it is looked up again
                        // before being reset.
                        if (seekBar == null) seekBar = (SeekBar) findViewById(R.id.seekbar);
                        if (seekBar != null)
                        {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        setPlayButtonState(false);
                        stopBlinking();
                        // Any real title is cleared on stop, but the no-track placeholder is left
                        // as it is.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                        {
                            setTitleText("");
                        }
                        break;

                    // Show the pause button in the playing state and update the progress bar
                    case Playing:
                        controlsEnabled();
                        // Entering the playing state rebuilds the controls, which sets the range
                        // and starts the one-second progress loop.
                        updateControls();
                        setPlayButtonState(true);
                        stopBlinking();
                        break;

                    // Restore the play button in the paused state
                    case Paused:
                        setPlayButtonState(false);
                        if (progressBlinker != null)
                        {
                            // Pausing starts the blink of the current-time label; the next
                            // Preparing, Stopped or Playing state stops it.
                            progressBlinker.start();
                        }
                        break;

                    default:
                        break;
                }

                // Refresh the recycler view
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) adapter.notifyDataSetChanged();
            }
            // Update the progress bar
            else if ("com.dalvitix.dev10.englishaudiobiblecev.broadcast.POSITION_CHANGED".equals(action))
            {
                // Position broadcasts only move the seek bar while one is attached; between onStop
                // and the next update it is null.
                if (seekBar != null)
                {
                    int position = intent.getIntExtra("com.dalvitix.dev10.englishaudiobiblecev.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormatter.format(position));
                    return;
                }
                debugEnabled();
            }
            // The now playing text changed
            else if ("com.dalvitix.dev10.englishaudiobiblecev.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
                nowPlayingEnabled();

                // Replace the Now Playing text
                String nowPlaying = intent.getStringExtra("com.dalvitix.dev10.englishaudiobiblecev.extra.NOW_PLAYING_TEXT");
                // An empty now-playing text becomes the no-track placeholder. A non-empty one is
                // blanked while the service is stopped and a real title is showing; for example, a
                // stopped service sending "Track 2" over a title of "Track 1" leaves the title
                // empty.
                if (nowPlaying == null || nowPlaying.length() == 0)
                {
                    // Show the "no track" text
                    nowPlaying = getString(R.string.no_track);
                }
                else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped &&
                        statusText != null && !statusText.equals(getString(R.string.no_track)))
                {
                    // Clear the text unless this is the "no track" text
                    nowPlaying = "";
                }

                // Update the status bar
                setTitleText(nowPlaying);
            }
            // The current track changed
            else if ("com.dalvitix.dev10.englishaudiobiblecev.broadcast.TRACK_CHANGED".equals(action))
            {
            }
            // ERROR broadcast
            else if ("com.dalvitix.dev10.englishaudiobiblecev.broadcast.ERROR".equals(action))
            {
                // Show the error message as the title
                String message = intent.getStringExtra("com.dalvitix.dev10.englishaudiobiblecev.extra.ERROR_MESSAGE");
                // Error text replaces the title; a broadcast without a message leaves the title
                // unchanged.
                if (message != null)
                {
                    setTitleText(message);
                }
            }
        }
    }

    @Override
    protected void onUserLeaveHint()
    {
    }

    /**
     * Receives tag metadata for a non-live track, then closes the progress dialog, fills the
     * track-info fields and opens the info dialog. A null result leaves artist, album and year
     * empty. Shoutcast details are always blank on this path.
     */
    static final class TrackMetadataCallback implements MetadataCallback {
        final Audio39419 activity;
        final AudioItem item;

        TrackMetadataCallback(final Audio39419 activity, final AudioItem item) {
            this.activity = activity;
            this.item = item;
        }

        @Override
        public final void onMetadata(final MediaMetadata m) {
            activity.removeDialog(PROGRESS_DIALOG);
            activity.metadataTask = null;
            activity.pendingItem = null;
            activity.trackTitle = item.title;
            if (m != null) {
                activity.trackArtist = m.artist;
                activity.trackAlbum = m.album;
                activity.trackYear = m.year;
            } else {
                activity.trackArtist = "";
                activity.trackAlbum = "";
                activity.trackYear = "";
            }
            activity.trackShoutcast = "";
            activity.trackDescription = item.description;
            activity.trackInfoScrollY = 0;
            activity.showingTrackInfo = true;
            activity.showDialog(ITEM_INFO_DIALOG);
            Analytics.logDetail("Audio", "Show Track Info", "MediaMetadata");
        }
    }

    /**
     * Runs when an asset track's file could not be opened. It shows the info dialog using only the
     * item's title and description, with every tag field empty.
     */
    static final class TrackInfoFallbackRunnable implements Runnable {
        final Audio39419 activity;
        final AudioItem item;

        TrackInfoFallbackRunnable(final Audio39419 activity, final AudioItem item) {
            this.activity = activity;
            this.item = item;
        }

        @Override
        public final void run() {
            activity.removeDialog(PROGRESS_DIALOG);
            activity.metadataTask = null;
            activity.pendingItem = null;
            activity.trackTitle = item.title;
            activity.trackArtist = "";
            activity.trackAlbum = "";
            activity.trackYear = "";
            activity.trackShoutcast = "";
            activity.trackDescription = item.description;
            activity.trackInfoScrollY = 0;
            activity.showingTrackInfo = true;
            activity.showDialog(ITEM_INFO_DIALOG);
            Analytics.logDetail("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
        }
    }

    /**
     * Runs when the progress dialog opened with no pending item; it closes the dialog and shows an
     * error toast instead of track info.
     */
    static final class TrackInfoErrorRunnable implements Runnable {
        final Audio39419 activity;

        TrackInfoErrorRunnable(final Audio39419 activity) {
            this.activity = activity;
        }

        @Override
        public final void run() {
            activity.removeDialog(PROGRESS_DIALOG);
            Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
        }
    }
}

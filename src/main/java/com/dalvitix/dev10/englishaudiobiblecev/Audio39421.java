/*
 * Shows one audio playlist in a RecyclerView and controls playback through a bound AudioService,
 * with a music control bar, an options menu, per-track context and long-press menus, and a track
 * info dialog. onStart binds the player service and registers three local broadcast receivers.
 * onStop saves an expandable playlist, unbinds the service and unregisters the receivers. The
 * playlist is either built at once from resource arrays or loaded and expanded by
 * Audio39421_PlaylistManager, whose broadcasts make PlaylistManagerReceiver adopt the new list and
 * hand it to the service. Shuffle and repeat modes are stored in shared preferences and copied
 * into both the local and the service playlists.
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
import android.graphics.Color;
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
 * Serves three roles: click listener for the control bar buttons, and both the item-click and
 * context-menu callback for PlaylistAdapter. refreshPlaylistAdapter passes this same instance to
 * the adapter for all of them. Its state is split between the bound AudioService, the optional
 * AudioCacheService and the local playlist field, and most handlers check that the service is
 * playing this activity's playlist before they touch the UI.
 */
public class Audio39421
        extends AndromoActivity
        implements View.OnClickListener,
        PlaylistAdapter.ContextMenuCreator,
        PlaylistAdapter.ItemClickListener {
    /**
     * Static, so one helper is shared by every instance of this activity; isHelperEnabled asks it
     * whether it is enabled for this activity with the key "none".
     */
    private static AndromoActivity.ActivityHelper helper = new AndromoActivity.ActivityHelper();

    /**
     * Group ids for context menu entries. onContextItemSelected switches on the group id and reads
     * the playlist position back from the item id. These values and the LONGPRESS_MENU_* values
     * are cases of the same switch, so every value must stay distinct.
     */
    private static final int CONTEXT_RINGTONE = 1;
    private static final int CONTEXT_NOTIFICATION_SOUND = 2;
    private static final int CONTEXT_ALARM_SOUND = 3;
    private static final int CONTEXT_SHARE = 4;
    /**
     * Not private, so other classes in the package can build menu entries that use these group
     * ids; onContextItemSelected handles them the same way as the private ones.
     */
    static final int CONTEXT_TRACK_INFO = 6;
    static final int LONGPRESS_MENU_CACHE_NOW = 11;
    static final int LONGPRESS_MENU_CACHE_LATER = 12;
    static final int LONGPRESS_MENU_CACHE_CANCEL = 13;
    static final int LONGPRESS_MENU_PLAY = 14;
    static final int LONGPRESS_MENU_RESUME = 15;
    static final int LONGPRESS_MENU_PAUSE = 16;
    static final int LONGPRESS_MENU_STOP = 17;
    static final int LONGPRESS_MENU_RESET = 18;
    static final int LONGPRESS_MENU_CACHE_DELETE = 19;

    /**
     * Request code for the system write-settings screen opened by startActivityForResult.
     * onActivityResult checks for it and then continues to the storage permission step.
     */
    private static final int WRITE_SETTINGS_REQUEST_CODE = 50;

    /**
     * Request codes for the WRITE_EXTERNAL_STORAGE permission. Each code also records which sound
     * type to set, so requestStoragePermission and onRequestPermissionsResult can map it back to a
     * RingtoneManager type.
     */
    private static final int FILE_PERMISSION_FOR_RINGTONE_REQUEST_CODE = 1;
    private static final int FILE_PERMISSION_FOR_NOTIFICATION_REQUEST_CODE = 2;
    private static final int FILE_PERMISSION_FOR_ALARM_REQUEST_CODE = 3;
    /**
     * Remember which sound request and which playlist row are waiting on a permission or settings
     * round trip; -1 means none. Every path that ends the request, whether granted, refused or
     * cancelled, sets both back to -1.
     */
    private int pendingRequestType = -1;
    private int pendingItemIndex = -1;

    /**
     * Ids for the legacy showDialog/onCreateDialog/onPrepareDialog API. The progress dialog is
     * shown first and starts the metadata load; the info dialog shows the result.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_MEDIA_LOAD_PROGRESS = 3;

    private static boolean pendingFlag = true;

    /** The audio player will be controlled by this service. */
    private AudioService audioService;

    /** This broadcast receiver will receive notifications from AudioService, such as state change. */
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * Registered in onStart and unregistered and nulled in onStop; the null check in onStart keeps
     * it from being registered twice.
     */
    private SetRingtoneReceiver setRingtoneReceiver;
    /**
     * Set by cacheConnection. The cache handlers below use the service directly when
     * audioCacheService is non-null, and otherwise send intents to AudioCacheService.
     */
    private boolean cacheServiceBound;
    private AudioCacheService audioCacheService;

    private PlaylistManagerReceiver playlistManagerReceiver;

    /** Background color of the music controls. */
    private int toolbarBackgroundColor;

    /** The primary tint color for the player controls */
    private int primaryColor = 0xDFFFFFFF;
    /** The secondary tint color for the player controls */
    private int secondaryColor = 0xDFFFFFFF;

    /** Indicates that we are bound to and communicating with the player service. */
    private boolean serviceBound = false;
    /**
     * True from the bindService call in onStart or playTrack until onStop. It stops a second bind
     * from being started while the first connection is still pending.
     */
    private boolean serviceStarting = false;

    /** Set to true to enable the 'set ringtone' context menu item. */
    private boolean ringtoneAllowed = false;
    /** Set to true to enable the 'set notification sound' context menu item. */
    private boolean notificationAllowed = false;
    /** Set to true to enable the 'alarm sound' context menu item. */
    private boolean alarmAllowed = false;
    /** Set to true to enable sharing from the context menu. */
    private boolean shareContextAllowed = true;
    /** Set to true to enable sharing from the options menu. */
    private boolean shareMenuAllowed = true;

    /** Handler used to post work to the main thread. */
    private final Handler mainHandler = new Handler();

    /** Tells us what direction the screen is rotated. */
    private int displayRotation = -1;

    /**
     * The receivers registered through this manager only get broadcasts sent in-process through
     * LocalBroadcastManager, not system-wide ones.
     */
    private LocalBroadcastManager localBroadcastManager;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * Only read as the index passed to PlaybackLabels.getLabel when share text turns out empty.
     */
    int playingIndex = -1;

    /** Task that synchronizes the cache state of the playlist's tracks. */
    private PlaylistCacheSyncTask cacheSyncTask;

    /** Set to true in {@link #onRetainCustomNonConfigurationInstance} and false in {@link #onPause}. */
    private boolean retainingInstance;

    /**
     * Set when a refresh animation is requested before the refresh menu item exists.
     * onCreateOptionsMenu starts the animation once the item is available. The value is kept in
     * the saved instance state.
     */
    private boolean startProgressWhenReady;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item; it becomes true when the
     * playlist is expandable. The value is kept in the saved instance state.
     */
    private boolean needRefreshAction;
    /**
     * Null whenever the refresh item was removed or the menu has not been built yet;
     * startRefreshAnimation and stopRefreshAnimation check for this.
     */
    private MenuItem refreshMenuItem;

    /**
     * Result of Playlist.isExpandable over the track type and file arrays. When true, the playlist
     * comes from the playlist manager (load, expand, save); when false, it is built directly from
     * resources in onCreate.
     */
    private boolean playlistExpandable;

    /**
     * Replaced as a whole object. onServiceConnected swaps in the service's instance when it is
     * the same playlist, and PlaylistManagerReceiver swaps in the manager's loaded or expanded
     * list.
     */
    private Playlist playlist;

    private TrackInfoTask metadataLoader;

    /**
     * Read again from PodcastPreferences at every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;

    /** URL of the last invalid 7.html page. */
    volatile String lastInvalidPage;

    /** Toggles the visibility of the current time while blinking. */
    private boolean textBlinkOn;

    /**
     * Asks the shared static helper whether it is enabled for this activity, using the key "none".
     */
    @Override
    protected final boolean isHelperEnabled() {
        return helper.isEnabled(this, "none");
    }

    @Override
    public final String[] getActivityClasses() {
        // Reads the list of activity class names from the R.array.activity_000_classes resource.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected final String getActivityTitle() {
        return getString(R.string.Audio39421_activity_title);
    }

    @Override
    protected final void setContentLayout() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Steps run in order: inflate and wire the control bar, set up the list, restore saved state,
     * read the auto-play request, then choose where the playlist comes from. The playlist source
     * must come after state restore because the restored track info flags change the load's max
     * age.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Local flag that is separate from the field. It also becomes true when a track info load
        // was in progress, and that forces a fresh playlist load with max age 0.
        boolean showingTrackInfo = false;
        super.onCreate(savedInstanceState);
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setActivityTitle(R.string.Audio39421_activity_title);

        /*
         * Inflate the music controls included layout
         */
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        // -1 is View.NO_ID, so the inflated control bar keeps the id its own layout gives it
        // instead of taking one from the stub. If inflation returns null, the stub is hidden.
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(-1);

            View view = stub.inflate();
            if (view == null) {
                stub.setVisibility(View.GONE);
            }
        }
        // The play and pause buttons are cached in fields so updatePlayButtons can switch their
        // visibility later without looking them up again.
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

        ImageButton image = (ImageButton) findViewById(R.id.prev);
        if (image != null) {
            image.setOnClickListener(this);
        }
        image = (ImageButton) findViewById(R.id.next);
        if (image != null) {
            image.setOnClickListener(this);
        }
        image = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (image != null) {
            image.setOnClickListener(this);
        }
        image = (ImageButton) findViewById(R.id.indicator_repeat);
        if (image != null) {
            image.setOnClickListener(this);
        }

        // The layout must contain R.id.recycler; it is used without a null check. setHasFixedSize
        // tells RecyclerView that content changes do not change the view's own size.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        /*
         * Restore the saved state.
         */
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            this.showingTrackInfo = showingTrackInfo;
            lastInvalidPage = savedInstanceState.getString("LastBad7Html");
            // A saved in-flight item means the track info dialog must come back, so the local flag
            // is forced to true even if the dialog itself was not yet showing.
            pendingAudioItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingAudioItem != null) {
                showingTrackInfo = true;
            }

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            metadataText = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            // The restored status text is shown again at once, so the title bar does not go blank
            // until the service reconnects.
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();
        // The auto-play extra is read only on a fresh launch. After recreation, such as a
        // rotation, the saved state is non-null and the same track is not started again.
        if (intent != null && savedInstanceState == null) {
            autoPlayTrackIndex = intent.getIntExtra("AutoPlayTrack", -1);
            boolean fromNotification = intent.getBooleanExtra("fromNotification", false);
        }

        // Cleared on every create; only the track index from the launch intent can request
        // auto-play at this point.
        autoPlayPending = false;

        // If the manager is already loading or expanding, no new load is started; its broadcast
        // will deliver the result to PlaylistManagerReceiver. Expandability is only computed again
        // on a fresh launch, since after recreation it comes from the saved state.
        if (Audio39421_PlaylistManager.isLoadingOrExpanding(this)) {
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio39421_track_types, R.array.Audio39421_track_files);
                needRefreshAction = playlistExpandable;
            }
            if (Audio39421_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        } else {
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio39421_track_types, R.array.Audio39421_track_files);
            // Expandable playlists are loaded from the saved file with a maximum age. The age is 0
            // while track info is showing, which forces a refresh, and otherwise 86400000 ms,
            // which is 24 × 60 × 60 × 1000, or one day.
            if (playlistExpandable) {
                needRefreshAction = true;
                long maxAgeMillis;
                if (this.showingTrackInfo || showingTrackInfo) {
                    maxAgeMillis = 0L;
                } else {
                    maxAgeMillis = 86400000L;
                }
                loadPlaylist(maxAgeMillis);
            } else {
                // For a non-expandable playlist, the list is built from four parallel resource
                // arrays (files, titles, descriptions, types). It gets the same path and id used
                // by expandPlaylist and the stored shuffle and repeat modes, and goes straight
                // into the adapter.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.path = "Audio39421/playlist_341947_214224_39421";
                Playlist.PlaylistBuilder resourceBuilder = builder.addTracks(this,
                        R.array.Audio39421_track_files,
                        R.array.Audio39421_track_titles,
                        R.array.Audio39421_track_descriptions,
                        R.array.Audio39421_track_types);
                resourceBuilder.loadMode = Playlist.LoadMode.AUTOMATIC;
                resourceBuilder.shuffleMode = getPlaylistMode();
                resourceBuilder.repeatMode = getRepeatMode();
                resourceBuilder.id = getClass().getName();
                this.playlist = resourceBuilder.build();

                refreshPlaylistAdapter();
            }
        }

        // Hardware volume keys adjust the music stream while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout layout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadBanner(this, layout);

        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // White is the sentinel for "no theme color", so applyColorTheme takes its colors from the
        // toolbar theme.
        applyColorTheme(Color.WHITE);
    }

    /**
     * Color.WHITE means "use the toolbar theme's foreground color"; any other value becomes the
     * primary color directly. The secondary color is derived from the toolbar theme and the
     * primary color, or equals the primary color when there is no toolbar theme. Play, pause,
     * prev, next and the time and title text get the primary tint; the shuffle and repeat
     * indicators start with the secondary tint.
     */
    private void applyColorTheme(int themeColorOrTransparent) {
        if (themeColorOrTransparent != Color.WHITE) {
            primaryColor = themeColorOrTransparent;
        } else {
            // By default, use the color associated with the toolbar theme, if any.
            int toolbarThemeResId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            // getAttrResourceId returns 0 when no toolbar theme is set. In that case primaryColor
            // keeps its current value, either the field default or an earlier theme color.
            if (toolbarThemeResId != 0) {
                primaryColor = ThemeUtils.getForegroundColor(ThemeUtils.getThemedContext(this, toolbarThemeResId));
            }
        }
        // By default, use the secondary color associated with the toolbar theme, if any.
        secondaryColor = primaryColor;

        int toolbarThemeResId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        if (toolbarThemeResId != 0) {
            secondaryColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, toolbarThemeResId), primaryColor);
        }

        ImageView image;
        image = (ImageView) findViewById(R.id.play);
        if (image != null) {
            image.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        image = (ImageView) findViewById(R.id.pause);
        if (image != null) {
            image.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        TextView text = (TextView) findViewById(R.id.track_title);
        if (text != null) {
            text.setTextColor(primaryColor);
        }

        text = (TextView) findViewById(R.id.time_current);
        if (text != null) {
            text.setTextColor(primaryColor);
        }

        image = (ImageView) findViewById(R.id.prev);
        if (image != null) {
            image.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        image = (ImageView) findViewById(R.id.next);
        if (image != null) {
            image.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        // The shuffle and repeat indicators start with the secondary color. updateShuffleIndicator
        // and updateRepeatIndicator switch them to the primary color while their mode is active.
        image = (ImageView) findViewById(R.id.indicator_shuffle);
        if (image != null) {
            image.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }

        image = (ImageView) findViewById(R.id.indicator_repeat);
        if (image != null) {
            image.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }

        text = (TextView) findViewById(R.id.time_total);
        if (text != null) {
            text.setTextColor(primaryColor);
        }
    }

    /**
     * The control bar background is changed only when a real (non-white) theme color is supplied.
     * The text color is always forwarded, where white again means "take the toolbar theme
     * default".
     */
    @Override
    protected final void applyThemeColors(int themeColorOrTransparent, int textColorOrTransparent) {
        if (themeColorOrTransparent != Color.WHITE) {
            toolbarBackgroundColor = themeColorOrTransparent;
            LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(toolbarBackgroundColor);
            }
        }

        applyColorTheme(textColorOrTransparent);
    }

    private static String getEventName() {
        // Always returns "audio_event".
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Binds with BIND_AUTO_CREATE, so the player service is created if needed, and the START
     * action carries player type 0. Each receiver is registered only when its field is null, and
     * onStop nulls them, so onStart/onStop pairs never register a receiver twice.
     */
    @Override
    protected void onStart() {
        super.onStart(); // must be called first

        playerType = PodcastPreferences.getPlayerType(this);
        // Binding is skipped if already bound or a bind is already pending; onServiceConnected
        // sets serviceBound.
        if (!serviceBound && !serviceStarting) {
            serviceStarting = true;
            Intent playerIntent =
                    new Intent("com.dalvitix.dev10.englishaudiobiblecev.audio.action.START", null,
                            this, AudioService.class);
            playerIntent.putExtra("com.dalvitix.dev10.englishaudiobiblecev.extra.PLAYER_TYPE", 0);
            bindService(playerIntent, playerConnection, Context.BIND_AUTO_CREATE);
        }

        // AudioServiceReceiver listens for state, now-playing text, position, track and error
        // broadcasts. It ignores all of them unless the service is playing this activity's
        // playlist.
        if (audioServiceReceiver == null) {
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

        // These broadcasts report the results of the load, save and expand requests sent by
        // loadPlaylist, savePlaylist and expandPlaylist.
        if (playlistManagerReceiver == null) {
            IntentFilter intentFilter = new IntentFilter(
                    "com.dalvitix.dev10.englishaudiobiblecev.Audio39421.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.dalvitix.dev10.englishaudiobiblecev.Audio39421.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.dalvitix.dev10.englishaudiobiblecev.Audio39421.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.dalvitix.dev10.englishaudiobiblecev.Audio39421.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.dalvitix.dev10.englishaudiobiblecev.Audio39421.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, intentFilter);
            }
        }

        // Before the service connects, this shows the idle state with no track. onServiceConnected
        // calls it again with the real service.
        updatePlaybackUi();
    }

    /**
     * Only expandable playlists are refreshed on restart. EXPANDED status runs the expansion again
     * and SAVED status reloads the file with a one-day max age; any other status leaves the
     * current list in place.
     */
    @Override
    protected void onRestart() {
        super.onRestart(); // must be called first
        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Audio39421_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume(); // must be called first
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed(); // must be called first
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Saves the list scroll position, the current track and the player state whenever the activity
     * leaves the foreground, so refreshPlaylistAdapter can scroll back to the same row later.
     */
    @Override
    protected void onPause() {
        super.onPause(); // must be called first
        savePlaylistPosition();
        retainingInstance = false;
    }

    @Override
    public final void refreshAds() {
        super.refreshAds();
        LinearLayout layout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadBanner(this, layout);
    }

    /**
     * Teardown order matters. The playlist is saved first, unless the manager is already saving or
     * expanding, to avoid starting a second write. Then the cache sync is cancelled, the player is
     * unbound and the receivers are removed.
     */
    @Override
    protected void onStop() {
        super.onStop(); // must be called first

        if (playlistExpandable && !Audio39421_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        if (serviceBound) {
            unbindService(playerConnection);
            serviceBound = false;
            serviceStarting = false;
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

        // Dropping these cached views makes updatePlaybackUi and setTrackTitle look them up again.
        // With seekBar null, progressUpdater also stops rescheduling itself at its next tick.
        trackTitleView = null;
        seekBar = null;

        stopRefreshAnimation();
    }

    @Override
    protected void onDestroy() {
        // Cancels the in-flight metadata loader so its callback does not reach a destroyed
        // activity, and stops the blinker before super.onDestroy.
        if (pendingInfoTask != null) {
            pendingInfoTask.cancel(true);
            pendingInfoTask = null;
        }
        pendingAudioItem = null;

        audioService = null;
        blinker.stop();

        super.onDestroy(); // must be called last
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Writes the keys that onCreate reads back. The track info scroll offset is captured only
     * while the dialog is showing and its view exists; otherwise no offset is written and the
     * restore falls back to 0.
     */
    @Override
    public void onSaveInstanceState(Bundle state) {
        super.onSaveInstanceState(state);

        if (pendingAudioItem != null) {
            state.putParcelable("GettingTrackInfo", pendingAudioItem);
        }
        state.putString("LastBad7Html", lastInvalidPage);

        state.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo) {
            if (trackInfoView != null) {
                View view = trackInfoView.findViewById(R.id.scrollview);
                if (view != null) {
                    trackInfoScrollY = view.getScrollY();
                    state.putInt("TrackInfoScrollY", trackInfoScrollY);
                }
            }
        }
        state.putString("TrackInfoTitle", trackInfoTitle);
        state.putString("TrackInfoAlbum", trackInfoAlbum);
        state.putString("TrackInfoArtist", trackInfoArtist);
        state.putString("TrackInfoYear", trackInfoYear);
        state.putString("TrackInfoShoutcast", metadataText);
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
     * Asks the playlist manager to rebuild the playlist from the resource arrays. It first stores
     * an empty playlist that has the shared path, modes and id, then sends the four array ids, the
     * file name and a save-after-expanding flag. PlaylistManagerReceiver adopts the result when
     * PLAYLIST_EXPANDED arrives.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.dalvitix.dev10.englishaudiobiblecev.Audio39421.PlaylistManager.action.EXPAND",
                null,
                getApplicationContext(),
                Audio39421_PlaylistManager.class);

        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.path = "Audio39421/playlist_341947_214224_39421";
        builder.loadMode = Playlist.LoadMode.AUTOMATIC;
        builder.shuffleMode = getPlaylistMode();
        builder.repeatMode = getRepeatMode();
        builder.id = getClass().getName();
        // Set before the intent is sent, because the manager's static current playlist is the one
        // PlaylistManagerReceiver later reads back through getCurrentPlaylist.
        Audio39421_PlaylistManager.setCurrentPlaylist(builder.build());

        intent.putExtra("com.dalvitix.dev10.englishaudiobiblecev.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio39421_track_files);
        intent.putExtra("com.dalvitix.dev10.englishaudiobiblecev.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio39421_track_titles);
        intent.putExtra("com.dalvitix.dev10.englishaudiobiblecev.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio39421_track_descriptions);
        intent.putExtra("com.dalvitix.dev10.englishaudiobiblecev.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio39421_track_types);

        // This must match what is passed to loadPlaylist()!
        intent.putExtra("com.dalvitix.dev10.englishaudiobiblecev.PlaylistManager.extra.FILENAME",
                "Audio39421_playlist.json");
        intent.putExtra("com.dalvitix.dev10.englishaudiobiblecev.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        // The spinner stays on until PLAYLIST_EXPANDED, an ERROR_EXPANDING status, or onStop stops
        // it.
        startRefreshAnimation();
    }

    /**
     * On the first call it creates the adapter; later calls only swap the playlist into the
     * existing adapter. It then scrolls to the "listIndex" saved by savePlaylistPosition (default
     * 0), and, once both the playlist and the service exist, runs any pending auto-play request.
     */
    private void refreshPlaylistAdapter() {
        if (recyclerView == null) {
            return;
        }

        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio39421));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
        if (preferences != null) {
            int listIndex = preferences.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }

        if (playlist == null) {
            return;
        }
        // Without a bound service the auto-play request is kept; onServiceConnected runs the same
        // check once binding finishes.
        if (audioService == null) {
            return;
        }

        // An explicit auto-play index plays only if the service is stopped, or paused on a
        // different playlist, so a track the user paused on this same list is not restarted. For
        // example, with index 3 and the service paused on this playlist, nothing plays and the
        // index is still cleared to -1.
        if (autoPlayTrackIndex >= 0) {
            boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());

            if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
                playTrack(autoPlayTrackIndex);
            }
            autoPlayTrackIndex = -1;
        } else if (autoPlayPending) {
            boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());

            if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
                playTrack(0);
            }
        } else {
            return;
        }

        autoPlayPending = false;
    }

    /**
     * Negative indexes, such as RecyclerView.NO_POSITION, are ignored. Any valid tap starts that
     * track and logs a "Play" analytics event.
     */
    @Override
    public final void onItemClick(int index) {
        if (index < 0) {
            return;
        }

        playTrack(index);

        String action = getEventName();
        String label = getString(R.string.Audio39421_activity_title);
        Analytics.logEvent("Audio", "Play", "Audio39421");
    }

    /**
     * Moves the local playlist cursor first, then reads the item through the adapter. If the
     * adapter, the item or the service is missing, only the cursor moves. Otherwise the service is
     * given this playlist, its retry count and auto-play are reset, and it is started with the
     * play action and track index, so playback continues even after unbinding.
     */
    private void playTrack(int trackIndex) {
        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = adapter != null ? (AudioItem) adapter.getItem(trackIndex) : null;
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.retryCount = 0;
            audioService.setAutoPlay(false);

            Intent playIntent = new Intent(audioService.getPlayAction(),
                    null, this, audioService.getClass());
            playIntent.putExtra("com.dalvitix.dev10.englishaudiobiblecev.extra.TRACK_INDEX", trackIndex);
            startService(playIntent);

            // Clearing the cached title view makes updatePlaybackUi look it up again and set the
            // new track's title.
            trackTitleView = null;
            // If the activity is not bound yet, the same play intent is also used to bind, and the
            // UI refresh then comes from onServiceConnected.
            if (serviceBound) {
                updatePlaybackUi();
            } else {
                serviceStarting = true;
                bindService(playIntent, playerConnection, Context.BIND_AUTO_CREATE);
            }
        }
    }

    /**
     * Holds the repeat and shuffle modes. This is a separate file from the activity's
     * getPreferences store used for the scroll position and track.
     */
    private SharedPreferences getPlayerPreferences() {
        return getSharedPreferences("com.dalvitix.dev10.englishaudiobiblecev.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Applies the repeat mode to the service and the local playlist, updates the indicator, and
     * stores the mode name with a synchronous commit. A toast is shown only for a non-empty
     * message, which is how the indicator button confirms each change.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }

        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }

        updateRepeatIndicator(repeatMode);

        SharedPreferences preferences = getPlayerPreferences();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * The local playlist is reshuffled whenever SHUFFLE is chosen. The service's playlist gets the
     * same mode, but it is reshuffled only when hasSameOrder reports that it differs from the
     * local one; with no local playlist it is always reshuffled. The mode name is then stored and
     * the indicator refreshed.
     */
    private void setPlaylistMode(Playlist.ShuffleMode shuffleMode, String message) {
        Playlist playlist = this.playlist;
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                boolean isSameList = playlist != null ? servicePlaylist.hasSameOrder(playlist) : false;
                if (!isSameList) {
                    servicePlaylist.shuffle();
                }
            }
        }

        updateShuffleIndicator(shuffleMode);

        SharedPreferences preferences = getPlayerPreferences();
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
     * Because getString supplies the OFF name as its default, the fallbacks below apply only when
     * the preferences object is null. valueOf throws IllegalArgumentException if the stored text
     * is not a RepeatMode constant name.
     */
    private Playlist.RepeatMode getRepeatMode() {
        SharedPreferences preferences = getPlayerPreferences();
        Playlist.RepeatMode repeatMode = preferences != null ?
                Playlist.RepeatMode.valueOf(preferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name())) : null;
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

    /**
     * Same pattern as getRepeatMode: SEQUENTIAL is the stored default, the local playlist or
     * service is consulted only without preferences, and an unknown stored name makes valueOf
     * throw.
     */
    private Playlist.ShuffleMode getPlaylistMode() {
        SharedPreferences preferences = getPlayerPreferences();
        Playlist.ShuffleMode shuffleMode = preferences != null ?
                Playlist.ShuffleMode.valueOf(preferences.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name())) : null;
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
     * Saves the first fully visible row. NO_POSITION, returned for an empty list or when no row is
     * fully visible, is stored as 0. Player state and current track are added only when a playlist
     * exists, and everything is written with a synchronous commit.
     */
    private void savePlaylistPosition() {
        if (layoutManager == null) {
            return;
        }
        int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
        if (listIndex == RecyclerView.NO_POSITION) {
            listIndex = 0;
        }

        SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putInt("listIndex", listIndex);
                if (playlist != null) {
                    editor.putString("playerState", playlist.playerState.name());
                    editor.putInt("currentTrack", playlist.getCurrentIndex());
                }
                editor.commit();
            }
        }
    }

    /**
     * The share item, when allowed, is always shown in the action bar with its own icon; otherwise
     * it is removed. The refresh item is kept only when needRefreshAction is set, and an animation
     * requested before the menu existed starts now.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        MenuItem item = null;
        if (shareMenuAllowed) {
            item = menu.findItem(R.id.share);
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
                startRefreshAnimation();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.createOptionsMenu(inflater, menu);
    }

    /**
     * Checks the submenu entries that match the stored shuffle and repeat modes each time the menu
     * opens, so they reflect changes made with the indicator buttons.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {

        MenuItem menuItem = menu.findItem(R.id.shuffle_mode);
        if (menuItem != null) {
            SubMenu subMenu = menuItem.getSubMenu();
            if (subMenu != null) {
                int id = getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL
                        ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                menuItem = subMenu.findItem(id);
                if (menuItem != null) {
                    menuItem.setChecked(true);
                }
            }
        }

        menuItem = menu.findItem(R.id.repeat_mode);
        if (menuItem != null) {
            SubMenu subMenu = menuItem.getSubMenu();
            if (subMenu != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();

                int id;
                switch (repeatMode) {
                    case OFF:
                    // Any mode other than ONE_TRACK or ALL_TRACKS is shown as repeat off.
                    default: id = R.id.repeat_mode_off; break;

                    case ONE_TRACK: id = R.id.repeat_mode_single; break;

                    case ALL_TRACKS: id = R.id.repeat_mode_all; break;
                }
                menuItem = subMenu.findItem(id);
                if (menuItem != null) {
                    menuItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Returns true for handled items; anything else goes to the superclass. Refresh saves the
     * scroll position before expanding so the list returns to the same row. The shuffle cases
     * leave consumed false, so those items also reach super.onOptionsItemSelected.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean consumed = false;
        switch (item.getItemId()) {
            case R.id.refresh: {
                savePlaylistPosition();
                expandPlaylist();

                String action = getEventName();
                String label = getString(R.string.Audio39421_activity_title);
                Analytics.logEvent("Audio", "Refresh", "Audio39421");
                Analytics.logDetail("Audio", "Refresh", null);
                consumed = true;
            } break;

            case R.id.stop: {
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(),
                            null, this, audioService.getClass());
                    startService(stopIntent);
                }
                consumed = true;
            } break;

            case R.id.goto_current_track: {
                // Uses the service's playlist index, so it only scrolls when the service plays
                // this playlist and has a current track.
                if (isPlayingPlaylist() && audioService.getPlaylist().getCurrentIndex() != -1) {
                    layoutManager.scrollToPosition(audioService.getPlaylist().getCurrentIndex());
                } else {
                    Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG)
                            .show();
                }
                consumed = true;
            } break;

            case R.id.shuffle_mode_on:
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;

            case R.id.shuffle_mode_off:
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;

            // The repeat choices do nothing when there is no playlist, and then the item falls
            // through to the superclass.
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    consumed = true;
                }
                break;

            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    consumed = true;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    consumed = true;
                }
                break;

            // Share text comes from the service when it has a track: the listening_to string with
            // the now-playing text (skipped if empty or equal to the no_track string), then a
            // space and the item's URI if it is shareable. Without a service track, the local
            // playlist's current item is formatted by getShareText. If the text is still empty,
            // the PlaybackLabels label is used.
            case R.id.share: {
                String text = "";
                if (audioService != null && audioService.hasTrack()) {
                    String nowPlaying = audioService.getNowPlayingText();
                    if (nowPlaying != null && nowPlaying.length() > 0
                            && !nowPlaying.equals(getString(R.string.no_track))) {
                        text = getString(R.string.listening_to, nowPlaying);
                    }

                    AudioItem item2 = audioService.getCurrentItem();
                    if (item2 != null) {
                        if (item2.hasShareableUri()) {
                            if (text.length() > 0) {
                                text += " ";
                            }
                            text += item2.uri;
                        }
                    }
                } else if (playlist != null) {
                    int index = playlist.getCurrentIndex();
                    if (index != -1) {
                        text = getShareText(playlist.getCurrentItem());
                    }
                }

                if (text.length() == 0) {
                    text = PlaybackLabels.getLabel(this, playingIndex);
                    text = getString(R.string.listening_to, text);
                }

                Intent sendIntent = new Intent(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_TEXT, text);
                startActivity(sendIntent);
                consumed = true;
            } break;

            default:
                break;
        }
        return consumed || super.onOptionsItemSelected(item);
    }

    /**
     * True only when the service is bound, a local playlist exists, and the service holds the same
     * playlist. Most UI updates depend on this check.
     */
    private boolean isPlayingPlaylist() {
        return audioService != null
                && playlist != null
                && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * Each entry's group id names the action and its item id carries the playlist position, which
     * onContextItemSelected reads back. Invalid positions produce no menu. The track info entry is
     * added only when the item exists.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position) {
        if (playlist == null || !playlist.isValidIndex(position)) {
            return;
        }

        AudioItem item = playlist.getItem(position);
        if (item != null) {
            menu.setHeaderTitle(item.title);

            menu.add(CONTEXT_TRACK_INFO, position, 0, R.string.audio_context_menu_track_info);
        } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }

        if (ringtoneAllowed && isPhoneCapable()) {
            menu.add(CONTEXT_RINGTONE, position, 0, R.string.audio_context_menu_ringtone);
        }

        if (notificationAllowed) {
            menu.add(CONTEXT_NOTIFICATION_SOUND, position, 0, R.string.audio_context_menu_notification_sound);
        }

        if (alarmAllowed) {
            menu.add(CONTEXT_ALARM_SOUND, position, 0, R.string.audio_context_menu_alarm_sound);
        }

        if (shareContextAllowed) {
            menu.add(CONTEXT_SHARE, position, 0, R.string.audio_context_menu_share);
        }
    }

    /**
     * An item id of -1 cannot be a position, so it goes to the superclass. Every handled group
     * returns true, and unknown groups are passed on.
     */
    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        int position = menuItem.getItemId();
        if (position == -1) {
            return super.onContextItemSelected(menuItem);
        }

        Intent intent = null;
        switch (menuItem.getGroupId()) {
            // Loading starts in onPrepareDialog for the progress dialog, which reads
            // pendingAudioItem; that is why the item must be set before showDialog.
            case CONTEXT_TRACK_INFO: {
                if (playlist != null) {
                    AudioItem item = playlist.getItem(position);
                    if (item != null) {
                        item.type.isLiveStream();
                        pendingAudioItem = item;
                        showDialog(DIALOG_MEDIA_LOAD_PROGRESS);
                    }
                }
            } break;

            // Write-settings access is needed before the storage permission step. Without it, the
            // user is first sent to the system screen, and onActivityResult continues with
            // requestStoragePermission.
            case CONTEXT_RINGTONE:
                if (ringtoneAllowed) {
                    if (canWriteSettings()) {
                        requestStoragePermission(FILE_PERMISSION_FOR_RINGTONE_REQUEST_CODE, position);
                    } else {
                        requestWriteSettingsPermission(FILE_PERMISSION_FOR_RINGTONE_REQUEST_CODE, position);
                    }
                }
                break;

            case CONTEXT_NOTIFICATION_SOUND:
                if (notificationAllowed) {
                    if (canWriteSettings()) {
                        requestStoragePermission(FILE_PERMISSION_FOR_NOTIFICATION_REQUEST_CODE, position);
                    } else {
                        requestWriteSettingsPermission(FILE_PERMISSION_FOR_NOTIFICATION_REQUEST_CODE, position);
                    }
                }
                break;

            case CONTEXT_ALARM_SOUND:
                if (alarmAllowed) {
                    if (canWriteSettings()) {
                        requestStoragePermission(FILE_PERMISSION_FOR_ALARM_REQUEST_CODE, position);
                    } else {
                        requestWriteSettingsPermission(FILE_PERMISSION_FOR_ALARM_REQUEST_CODE, position);
                    }
                }
                break;

            // Share text comes from getShareText. If it is empty, the PlaybackLabels fallback is
            // used; a missing item or playlist shows an error toast instead.
            case CONTEXT_SHARE:
                if (shareContextAllowed) {
                    if (playlist != null) {
                        AudioItem item = playlist.getItem(position);
                        if (item != null) {
                            String text = getShareText(item);
                            if (text.length() == 0) {
                                text = PlaybackLabels.getLabel(this, playingIndex);
                                text = getString(R.string.listening_to, text);
                            }

                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, text);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG)
                                    .show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG)
                                .show();
                    }
                    if (intent != null) {
                        startActivity(intent);
                    }
                }
                break;

            case LONGPRESS_MENU_PLAY:
            case LONGPRESS_MENU_RESUME: {
                playTrack(position);

                String action = getEventName();
                String label = getString(R.string.Audio39421_activity_title);
                Analytics.logEvent("Audio", "Play", "Audio39421");
            } break;

            // Pause, stop and reset act only when the long-pressed row is the current item of the
            // playlist the service is playing, so pressing another row cannot change what is
            // playing.
            case LONGPRESS_MENU_PAUSE: {
                if (audioService != null && playlist != null) {
                    boolean isPlayingIndex = playlist.isSamePlaylist(audioService.getPlaylist())
                            && playlist.isCurrentIndex(position);
                    if (isPlayingIndex) {
                        audioService.retryCount = 0;
                        audioService.setAutoPlay(false);

                        Intent pauseIntent = new Intent(audioService.getPauseAction(),
                                null, this, audioService.getClass());
                        startService(pauseIntent);
                    }
                }
            } break;

            case LONGPRESS_MENU_STOP: {
                if (audioService != null && playlist != null) {
                    boolean isPlayingIndex = playlist.isSamePlaylist(audioService.getPlaylist())
                            && playlist.isCurrentIndex(position);
                    if (isPlayingIndex) {
                        audioService.retryCount = 0;
                        audioService.setAutoPlay(false);

                        Intent stopIntent = new Intent(audioService.getStopAction(),
                                null, this, audioService.getClass());
                        startService(stopIntent);
                    }
                }
            } break;

            // For the playing row, playback seeks to 0 and the stored cache progress is reset. For
            // any other row, only the cache progress is reset, which needs a bound cache service.
            // Rows are redrawn only if something changed.
            case LONGPRESS_MENU_RESET: {
                if (audioService != null && playlist != null) {
                    boolean cacheChanged = false;
                    boolean isPlayingIndex = playlist.isSamePlaylist(audioService.getPlaylist())
                            && playlist.isCurrentIndex(position);
                    if (isPlayingIndex) {
                        audioService.retryCount = 0;
                        audioService.setAutoPlay(false);
                        audioService.seekTo(0);

                        if (audioCacheService != null) {
                            audioCacheService.setProgress(playlist.getUri(position), 0);
                        }

                        cacheChanged = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.setProgress(playlist.getUri(position), 0);

                        cacheChanged = true;
                    }

                    if (cacheChanged) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
            } break;

            // Download now, then play. An AudioService PLAY intent for this position, with
            // playlist id, manager prefix, optional title and a PendingIntent that reloads the
            // playlist file, is wrapped in a PendingIntent and given to the cache download as its
            // completion action. Live streams and non-downloadable items are skipped.
            case LONGPRESS_MENU_CACHE_NOW: {
                if (playlist != null) {
                    AudioItem item = playlist.getItem(position);
                    if (item != null && item.isDownloadable()) {
                        if (!item.type.isLiveStream()) {
                            int playRequestId = IdGenerator.next();
                            Playlist playlist = this.playlist;
                            String title = item.title;

                            Intent audioIntent = new Intent("com.dalvitix.dev10.englishaudiobiblecev.audio.action.PLAY", null, this, AudioService.class);
                            audioIntent.putExtra("com.dalvitix.dev10.englishaudiobiblecev.extra.TRACK_INDEX", position);
                            audioIntent.putExtra("com.dalvitix.dev10.englishaudiobiblecev.extra.PLAYER_TYPE", 0);
                            if (playlist != null) {
                                audioIntent.putExtra("com.dalvitix.dev10.englishaudiobiblecev.extra.PLAYLIST_ID", playlist.id);
                            }
                            audioIntent.putExtra("com.dalvitix.dev10.englishaudiobiblecev.extra.PLAYLIST_MANAGER_PREFIX",
                                    Audio39421_PlaylistManager.getActionPrefix());
                            if (title != null && !title.isEmpty()) {
                                audioIntent.putExtra("com.dalvitix.dev10.englishaudiobiblecev.extra.TITLE", title);
                            }

                            Intent loadIntent = Audio39421_PlaylistManager.createLoadIntent(this,
                                    "Audio39421_playlist.json");
                            // Each PendingIntent gets a fresh request code from IdGenerator, so a
                            // new download cannot be matched to and replaced by an earlier
                            // PendingIntent with an equal intent.
                            PendingIntent pendingLoadIntent = PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0);
                            audioIntent.putExtra("com.dalvitix.dev10.englishaudiobiblecev.extra.PLAYLIST_LOAD_INTENT", pendingLoadIntent);

                            PendingIntent playIntent = PendingIntent.getService(this, playRequestId, audioIntent, 0);
                            if (playIntent != null) {
                                if (audioCacheService != null) {
                                    audioCacheService.downloadFile(item.uri, false, true, playIntent);
                                } else {
                                    Intent cacheIntent = new Intent("com.dalvitix.dev10.englishaudiobiblecev.AudioCache.action.DOWNLOAD",
                                            null,
                                            getApplicationContext(),
                                            AudioCacheService.class);
                                    cacheIntent.putExtra("com.dalvitix.dev10.englishaudiobiblecev.extra.FROM_URI", item.uri);
                                    cacheIntent.putExtra("com.dalvitix.dev10.englishaudiobiblecev.extra.AUTOPLAY", true);
                                    cacheIntent.putExtra("com.dalvitix.dev10.englishaudiobiblecev.extra.AUTOPLAY_INTENT", playIntent);
                                    startService(cacheIntent);
                                }

                                String action = getEventName();
                                String label = getString(R.string.Audio39421_activity_title);
                                Analytics.logEvent("Audio", "Play", "Audio39421");
                            } else {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG)
                                        .show();
                            }
                        }
                    }
                }
            } break;

            // Queues a download with no play action. It uses the bound service when available,
            // otherwise a DOWNLOAD intent with AUTOPLAY false; live streams are skipped.
            case LONGPRESS_MENU_CACHE_LATER: {
                if (playlist != null) {
                    AudioItem item = playlist.getItem(position);
                    if (item != null && item.isDownloadable()) {
                        if (!item.type.isLiveStream()) {
                            if (audioCacheService != null) {
                                audioCacheService.downloadFile(item.uri);
                            } else {
                                Intent cacheIntent = new Intent("com.dalvitix.dev10.englishaudiobiblecev.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                cacheIntent.putExtra("com.dalvitix.dev10.englishaudiobiblecev.extra.FROM_URI", item.uri);
                                cacheIntent.putExtra("com.dalvitix.dev10.englishaudiobiblecev.extra.AUTOPLAY", false);
                                startService(cacheIntent);
                            }
                        }
                    }
                }
            } break;

            // Cancelling needs the bound cache service; unlike download and delete, there is no
            // intent fallback.
            case LONGPRESS_MENU_CACHE_CANCEL: {
                if (playlist != null && audioCacheService != null) {
                    AudioItem item = playlist.getItem(position);
                    if (item != null) {
                        audioCacheService.cancelDownload(item.uri);
                    }
                }
            } break;

            case LONGPRESS_MENU_CACHE_DELETE: {
                if (playlist != null) {
                    AudioItem item = playlist.getItem(position);
                    if (item != null) {
                        if (audioCacheService != null) {
                            audioCacheService.deleteFile(item.uri);
                        } else {
                            Intent cacheIntent = new Intent("com.dalvitix.dev10.englishaudiobiblecev.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            cacheIntent.putExtra("com.dalvitix.dev10.englishaudiobiblecev.extra.FROM_URI", item.uri);
                            startService(cacheIntent);
                        }
                    }
                }
            } break;

            default:
                return super.onContextItemSelected(menuItem);
        }

        return true;
    }

    /**
     * Stores the request first, because the permission result and the rationale dialog arrive
     * later. If storage permission is already granted, the sound is set at once and the pending
     * state cleared. Otherwise the request code passed to requestPermissions is the
     * FILE_PERMISSION_* code itself, so onRequestPermissionsResult can tell the sound type from
     * it.
     */
    private void requestStoragePermission(final int requestType, final int position) {
        pendingRequestType = requestType;
        pendingItemIndex = position;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // A rationale is shown only when the platform says one is needed. Only its positive
            // button goes on to the system request; the negative button, any other button and
            // cancel all drop the pending request.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                String message = getString(R.string.file_save_permission_request);
                showPermissionRationale(message, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Audio39421.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingRequestType);
                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingRequestType = -1;
                                pendingItemIndex = -1;
                                break;

                            default:
                                pendingRequestType = -1;
                                pendingItemIndex = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        pendingRequestType = -1;
                        pendingItemIndex = -1;
                    }
                });
            } else {
                ActivityCompat.requestPermissions(Audio39421.this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestType);
            }
        } else {
            switch (requestType) {
                case FILE_PERMISSION_FOR_RINGTONE_REQUEST_CODE:
                    setAsSound(position, RingtoneManager.TYPE_RINGTONE);
                    break;

                case FILE_PERMISSION_FOR_NOTIFICATION_REQUEST_CODE:
                    setAsSound(position, RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case FILE_PERMISSION_FOR_ALARM_REQUEST_CODE:
                    setAsSound(position, RingtoneManager.TYPE_ALARM);
                    break;

                default:
                    break;
            }

            pendingRequestType = -1;
            pendingItemIndex = -1;
        }
    }

    /**
     * The same click listener is used for both buttons and tells them apart by the "which"
     * argument. Cancelling with back or by touching outside goes to the separate cancel listener.
     */
    private void showPermissionRationale(String message,
                                         DialogInterface.OnClickListener clickAction,
                                         DialogInterface.OnCancelListener cancelAction) {
        Dialog dialog = new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, clickAction)
                .setNegativeButton(android.R.string.cancel, clickAction)
                .setOnCancelListener(cancelAction)
                .create();
        dialog.show();
    }

    /**
     * The row comes from pendingItemIndex stored before the request, since the result carries only
     * the request code. An empty result array means the request was cancelled, and nothing is set.
     * The pending state is cleared for every request code, including ones passed to super.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode) {
            case FILE_PERMISSION_FOR_RINGTONE_REQUEST_CODE: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
                }
            } break;

            case FILE_PERMISSION_FOR_NOTIFICATION_REQUEST_CODE: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
            } break;

            case FILE_PERMISSION_FOR_ALARM_REQUEST_CODE: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingItemIndex, RingtoneManager.TYPE_ALARM);
                }
            } break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        pendingRequestType = -1;
        pendingItemIndex = -1;
    }

    /**
     * Always explains first. The positive button opens the system manage-write-settings screen for
     * this app's package, with WRITE_SETTINGS_REQUEST_CODE, and the pending request is kept until
     * onActivityResult.
     */
    private void requestWriteSettingsPermission(int requestType, int position) {
        pendingRequestType = requestType; // e.g., FILE_PERMISSION_FOR_NOTIFICATION_REQUEST_CODE
        pendingItemIndex = position;

        String message = getString(R.string.write_settings_permission_request);
        showPermissionRationale(message, new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE: {
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.dalvitix.dev10.englishaudiobiblecev"));
                        startActivityForResult(intent, WRITE_SETTINGS_REQUEST_CODE);
                    } break;

                    case DialogInterface.BUTTON_NEGATIVE:
                        pendingRequestType = -1;
                        pendingItemIndex = -1;
                        break;

                    default:
                        pendingRequestType = -1;
                        pendingItemIndex = -1;
                        break;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialog) {
                pendingRequestType = -1;
                pendingItemIndex = -1;
            }
        });
    }

    /**
     * Settings.System.canWrite exists only from API 23 (M). Earlier versions have no runtime
     * grant, so writing is treated as allowed.
     */
    private boolean canWriteSettings() {
        boolean canEdit;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            canEdit = Settings.System.canWrite(this);
        } else {
            canEdit = true;
        }
        return canEdit;
    }

    /**
     * Text shown by the track info dialog. showTrackInfo fills these fields, onSaveInstanceState
     * and onCreate carry them across recreation, and onPrepareDialog reads them.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String metadataText;
    String trackInfoDescription;
    private View trackInfoView;
    boolean showingTrackInfo;

    /**
     * The item whose info is loading and its cancellable loader. Both are cleared when the result
     * arrives, on cancel, on error and in onDestroy.
     */
    AudioItem pendingAudioItem;
    TrackInfoTask pendingInfoTask;

    /** Used to restore the scroller location after a device rotation. */
    int trackInfoScrollY;

    /**
     * Posts the work to mainHandler, so dialog and field updates run on the main thread whatever
     * thread the loader callback uses. The pending fields are cleared first so a later cancel does
     * nothing. Stream metadata adds a description after a blank line and a block of status,
     * listeners, peak, max and bitrate lines; without metadata only the title and description are
     * shown.
     */
    void showTrackInfo(final AudioItem item, final StreamMetadata metadata) {
        pendingInfoTask = null;
        pendingAudioItem = null;

        if (mainHandler != null) {
            mainHandler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(DIALOG_MEDIA_LOAD_PROGRESS);

                    // A reference comparison: showTrackInfo receives StreamMetadata.empty() itself
                    // when the stream page is not new, and that case takes the title-only branch.
                    if (metadata != null && metadata != StreamMetadata.empty()) {
                        String newLine = System.getProperty("line.separator");
                        if (metadata.getDescription().length() > 0) {
                            trackInfoTitle = item.title + newLine + newLine + metadata.getDescription();
                        } else {
                            trackInfoTitle = item.title;
                        }
                        metadataText = getString(metadata.status != 0
                                ? R.string.metadata_status_online
                                : R.string.metadata_status_offline)
                                + newLine
                                + getString(R.string.metadata_current_listeners,
                                metadata.currentListeners, metadata.uniqueListeners)
                                + newLine
                                + getString(R.string.metadata_peak_listeners,
                                metadata.peakListeners)
                                + newLine
                                + getString(R.string.metadata_max_listeners,
                                metadata.maxListeners)
                                + newLine
                                + getString(R.string.metadata_bitrate,
                                metadata.bitrate);
                    } else {
                        trackInfoTitle = item.title;
                        metadataText = "";
                    }

                    // These fields are always cleared here, so onPrepareDialog hides the artist,
                    // album and year sections for this dialog.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);

                    boolean isNewBad7Html = isNewInvalidPage(item.uri);
                    if (isNewBad7Html) {
                        Analytics.logDetail("Audio", "Show Track Info", "Valid 7.html");
                    } else {
                        Analytics.logDetail("Audio", "Show Track Info", "Invalid 7.html");
                    }
                }
            });
        }
    }

    /**
     * True when the URL is non-null and differs from lastInvalidPage. While lastInvalidPage is
     * null, any non-null URL counts as new.
     */
    private boolean isNewInvalidPage(String pageUrl) {
        boolean isNewInvalidPage = pageUrl != null && !pageUrl.equals(lastInvalidPage);
        return isNewInvalidPage;
    }

    /**
     * The info dialog's content view is inflated once and kept in trackInfoView for
     * onPrepareDialog and the scroll save. Both OK and cancel clear showingTrackInfo so the dialog
     * is not restored after rotation. The progress dialog's cancel stops the loader and uses
     * removeDialog so the next showDialog builds it again.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case DIALOG_TRACK_INFO: {
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this)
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
            } break;

            case DIALOG_MEDIA_LOAD_PROGRESS: {
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        if (pendingInfoTask != null) {
                            pendingInfoTask.cancel(true);
                            pendingInfoTask = null;
                            pendingAudioItem = null;
                            removeDialog(DIALOG_MEDIA_LOAD_PROGRESS);
                        }
                    }
                });
            } break;

            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    /**
     * Runs on every showDialog. For the info dialog, each section (artist, album, year, metadata,
     * description) shows its heading, divider and text only when its text is non-empty, and hides
     * all three otherwise. For the progress dialog it starts the right loader.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        switch (id) {
            case DIALOG_TRACK_INFO: {
                if (!showingTrackInfo) {
                    return;
                }

                if (trackInfoView != null) {
                    TextView titleView = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (titleView != null) {
                        if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                            titleView.setText(trackInfoTitle);
                        } else {
                            titleView.setText(getString(R.string.track_has_no_title));
                        }
                    }

                    View heading = trackInfoView.findViewById(R.id.artist_heading);
                    View line = trackInfoView.findViewById(R.id.artist_line);
                    TextView textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if(textView != null) {
                            textView.setText(trackInfoArtist);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if(heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if(line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if(textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    heading = trackInfoView.findViewById(R.id.album_heading);
                    line = trackInfoView.findViewById(R.id.album_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if(textView != null) {
                            textView.setText(trackInfoAlbum);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if(heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if(line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if(textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    heading = trackInfoView.findViewById(R.id.year_heading);
                    line = trackInfoView.findViewById(R.id.year_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if(textView != null) {
                            textView.setText(trackInfoYear);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if(textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    line = trackInfoView.findViewById(R.id.shoutcast_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (metadataText != null && metadataText.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if(textView != null) {
                            textView.setText(metadataText);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    heading = trackInfoView.findViewById(R.id.description_heading);
                    line = trackInfoView.findViewById(R.id.description_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if(textView != null) {
                            textView.setText(trackInfoDescription);
                            textView.setVisibility(View.VISIBLE);

                            final ScrollView scroll =
                                    (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scroll != null) {
                                // The scroll is posted so it runs after layout; before layout the
                                // ScrollView has no content height and scrollTo would stay at 0.
                                scroll.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        scroll.scrollTo(0, trackInfoScrollY);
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
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                }
            } break;

            // Chooses how to load info. For a live stream with a new page URL, MediaLoader fetches
            // the URI; for a live stream seen before, the dialog shows at once with empty
            // metadata. For a bundled asset, AssetTrackInfoTask reads a file descriptor; for
            // anything else, RemoteMetadataTask fetches the URI. Each loader is stored in
            // pendingInfoTask so it can be cancelled.
            case DIALOG_MEDIA_LOAD_PROGRESS: {
                final AudioItem item = pendingAudioItem;
                if (item != null) {
                    final boolean isStream = item.type.isLiveStream();
                    if (isStream) {
                        boolean isNewBad7Html = isNewInvalidPage(item.uri);
                        if (isNewBad7Html) {
                            pendingAudioItem = item;

                            MediaLoader.LoadCallback trackInfoTaskListener = new Audio39421ResultListener(this, item);
                            MediaLoader loader = new MediaLoader(trackInfoTaskListener);
                            this.pendingInfoTask = loader;

                            loader.execute(new String[]{item.uri});
                            return;
                        } else {
                            showTrackInfo(item, StreamMetadata.empty());
                            return;
                        }
                    } else {
                        pendingAudioItem = item;

                        MetadataCallback trackInfoTaskListener = new Audio39421MetadataCallback(this, item);

                        if (item.isAsset()) {
                            AssetTrackInfoTask loader = new AssetTrackInfoTask(trackInfoTaskListener);
                            this.pendingInfoTask = loader;
                            try {
                                // Asset paths are relative to the playlist folder when one is set;
                                // for example folder "audio" and URI "a.mp3" open "audio/a.mp3".
                                String assetPath = item.uri;
                                String folder = playlist != null ? playlist.folder : null;
                                if (folder != null && !"".equals(folder)) {
                                    assetPath = folder + "/" + assetPath;
                                }
                                AssetFileDescriptor afd = getAssets().openFd(assetPath);

                                loader.execute(new AssetFileDescriptor[]{afd});
                                return;
                            } catch (IOException e) {
                                e.printStackTrace();

                                pendingInfoTask = null;
                                pendingAudioItem = null;
                                if (mainHandler != null) {
                                    mainHandler.post(new Audio39421ErrorRunnable(this, item));
                                }
                                return;
                            }
                        } else {
                            RemoteMetadataTask loader = new RemoteMetadataTask(trackInfoTaskListener);
                            this.pendingInfoTask = loader;

                            loader.execute(new String[]{item.uri});
                            return;
                        }
                    }
                } else {
                    if (mainHandler != null) {
                        mainHandler.post(new Audio39421ToastRunnable(this));
                    }

                    Analytics.logDetail("Audio", "Show Track Info", "Error (AudioItem null)");
                }
            } break;

            default:
                break;
        }
    }

    /**
     * After the user returns from the settings screen, a granted write permission with a pending
     * request continues to the storage permission step. Otherwise the request is dropped.
     * super.onActivityResult is always called.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        boolean retry = false;

        switch (requestCode) {
            case WRITE_SETTINGS_REQUEST_CODE:
                if (canWriteSettings()) {
                    retry = pendingRequestType != -1 && pendingItemIndex != -1;
                } else {
                    pendingRequestType = -1;
                    pendingItemIndex = -1;
                }
                break;

            default:
                break;
        }

        if (retry) {
            requestStoragePermission(pendingRequestType, pendingItemIndex);
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * A null TelephonyManager counts as phone-capable; only an explicit PHONE_TYPE_NONE marks the
     * device as unable to take a ringtone.
     */
    private boolean isPhoneCapable() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        boolean isPhoneCapable = telephonyManager == null
                || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
        return isPhoneCapable;
    }

    /**
     * Set the item at index [position] in the playlist as the specified sound type.
     *
     * @param position index of the audio item in the playlist
     * @param soundType one of {@link android.media.RingtoneManager#TYPE_RINGTONE},
     *                  {@link android.media.RingtoneManager#TYPE_NOTIFICATION} or
     *                  {@link android.media.RingtoneManager#TYPE_ALARM}
     */
    private void setAsSound(int position, int soundType) {
        // External storage must be mounted; otherwise a toast names the sound type and nothing is
        // sent.
        boolean isSDMounted = Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
        if (isSDMounted) {
            AudioItem item = null;
            // An invalid index leaves item null, which ends in the "could not get selected item"
            // toast rather than a crash.
            if (playlist != null) {
                if (playlist.isValidIndex(position)) {
                    item = playlist.getItem(position);
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG)
                        .show();
                return;
            }

            if (item != null) {
                // Live streams cannot become sounds, so a toast naming the requested type is shown
                // instead.
                if (item.type.isLiveStream()) {
                    String message = getString(R.string.unable_to_set_live_stream, getMediaTypeLabel(soundType));
                    Toast.makeText(this, message, Toast.LENGTH_LONG)
                            .show();

                    return;
                }

                // Ringtones can only be set on devices with phone capability
                boolean isPhoneCapable = isPhoneCapable();
                if (!isPhoneCapable && soundType == RingtoneManager.TYPE_RINGTONE) {
                    Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG)
                            .show();

                    return;
                }

                // SetRingtoneService receives the item, the playlist folder (so it can resolve
                // asset paths) and the sound type. Its RINGTONE_SET and ERROR broadcasts reach
                // SetRingtoneReceiver.
                Intent intent = new Intent(this, SetRingtoneService.class);

                intent.putExtra("com.dalvitix.dev10.englishaudiobiblecev.SetRingtoneService.AUDIO_ITEM", item);
                intent.putExtra("com.dalvitix.dev10.englishaudiobiblecev.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                intent.putExtra("com.dalvitix.dev10.englishaudiobiblecev.SetRingtoneService.RINGTONE_TYPE", soundType);
                startService(intent);
            } else {
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG)
                        .show();
            }
        } else {
            String message = getString(R.string.unable_to_set_no_external_storage,
                    getMediaTypeLabel(soundType));
            Toast.makeText(this, message, Toast.LENGTH_LONG)
                    .show();
        }
    }

    /**
     * Returns the display name for one of the three RingtoneManager types and throws
     * IllegalArgumentException for any other value; setAsSound only passes those three.
     */
    private String getMediaTypeLabel(int soundType) {
        String label;
        switch (soundType) {
            case RingtoneManager.TYPE_RINGTONE:
                label = getString(R.string.ringtone);
                break;

            case RingtoneManager.TYPE_NOTIFICATION:
                label = getString(R.string.notification_sound);
                break;

            case RingtoneManager.TYPE_ALARM:
                label = getString(R.string.alarm_sound);
                break;

            default:
                throw new IllegalArgumentException("Invalid type: " + soundType);
        }
        return label;
    }

    /**
     * Builds "title (album, artist, year)", listing only the non-empty parts in that order; for
     * example title "T", artist "B" and year "Y" give "T (B, Y)". A shareable URI is added after a
     * space. With no title, the URI alone is used. The result is always wrapped in listening_to,
     * even when the inner text is empty.
     */
    private String getShareText(AudioItem item) {
        String text = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String album = item.album;
                String artist = item.artist;
                String year = item.year;

                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasYear = year != null && year.length() > 0;

                if (hasAlbum || hasArtist || hasYear) {
                    title += " (";

                    if (hasAlbum) {
                        title += album;

                        if (hasArtist) {
                            title += ", " + artist;
                        }

                        if (hasYear) {
                            title += ", " + year;
                        }
                    } else if (hasArtist) {
                        title += artist;

                        if (hasYear) {
                            title += ", " + year;
                        }
                    } else if (hasYear) {
                        title += year;
                    }

                    title += ")";
                }

                text = title;
                if (item.hasShareableUri()) {
                    if (text.length() > 0) {
                        text += " ";
                    }
                    text += item.uri;
                }
            } else {
                String path = item.uri;
                if (path != null && path.length() > 0) {
                    text = item.uri;
                }
            }
        }

        return getString(R.string.listening_to, text);
    }

    /**
     * Play hands the local playlist to the service and starts its current index, or 0 with no
     * playlist. Prev and next go through the service when it plays this playlist; otherwise they
     * only move the local cursor and redraw. Shuffle toggles between SEQUENTIAL and SHUFFLE, and
     * repeat cycles OFF → ONE_TRACK → ALL_TRACKS → OFF, each with a toast.
     */
    @Override
    public void onClick(View v) {
        if (v == null) {
            return;
        }

        int id = v.getId();
        if (id == R.id.play) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.retryCount = 0;

                Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                int trackIndex = playlist != null ? playlist.getCurrentIndex() : 0;
                playIntent.putExtra("com.dalvitix.dev10.englishaudiobiblecev.extra.TRACK_INDEX", trackIndex);
                playIntent.putExtra("com.dalvitix.dev10.englishaudiobiblecev.extra.PLAYER_TYPE", 0);
                startService(playIntent);

                String action = getEventName();
                String label = getString(R.string.Audio39421_activity_title);
                Analytics.logEvent("Audio", "Play", "Audio39421");
            }
        } else if (id == R.id.pause) {
            if (audioService != null) {
                Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                startService(pauseIntent);
            }
        } else if (id == R.id.stop) {
            if (audioService != null) {
                Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(stopIntent);
            }
        } else if (id == R.id.prev) {
            boolean isPlayingPlaylist = isPlayingPlaylist();
            if (isPlayingPlaylist) {
                Intent prevIntent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                startService(prevIntent);
            } else if (playlist != null) {
                playlist.previous();

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG)
                        .show();
            }
        } else if (id == R.id.next) {
            boolean isPlayingPlaylist = isPlayingPlaylist();
            if (isPlayingPlaylist) {
                Intent nextIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                startService(nextIntent);
            } else if (playlist != null) {
                playlist.next(Playlist.AdvanceReason.MANUAL);

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG)
                        .show();
            }
        } else if (id == R.id.indicator_shuffle) {
            Playlist.ShuffleMode shuffleMode = getPlaylistMode();
            if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                String message = getString(R.string.audio_shuffle_is_on);
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, message);
            } else {
                String message = getString(R.string.audio_shuffle_is_off);
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, message);
            }
        } else if (id == R.id.indicator_repeat) {
            Playlist.RepeatMode repeatMode = getRepeatMode();
            switch (repeatMode) {
                case OFF: {
                    String message = getString(R.string.repeating_current_song);
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, message);
                } break;

                case ONE_TRACK: {
                    String message =getString(R.string.repeating_all_songs);
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, message);
                } break;

                case ALL_TRACKS: {
                    String message = getString(R.string.repeat_is_off);
                    setRepeatMode(Playlist.RepeatMode.OFF, message);
                } break;

                default:
                    break;
            }
        }
    }

    /**
     * Expands the refresh item's action view to show progress. If the menu has not been built yet,
     * the request is kept in startProgressWhenReady and onCreateOptionsMenu runs it later.
     */
    private void startRefreshAnimation() {
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }

    /**
     * Collapses the progress view if there is one, and always clears any deferred start so a
     * rebuilt menu does not start spinning again.
     */
    private void stopRefreshAnimation() {
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        startProgressWhenReady = false;
    }

    /**
     * Defines callbacks for service binding, passed to bindService().
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            // We've bound to AudioService, cast the IBinder and get AudioService instance
            ServiceBinder binder = (ServiceBinder) service;
            audioService = (AudioService) binder.service.get();
            serviceBound = true;

            updatePlaybackUi();

            if (audioService != null && isPlayingPlaylist()) {
                if (audioService.getState() == AudioService.PlaybackState.Paused) {
                    if (blinker != null) {
                        blinker.start();
                    }
                }
            }

            // Restore playlist from service if possible
            if (playlist != null && audioService != null) {
                Playlist svcPlaylist = audioService.getPlaylist();
                // A null or empty service playlist is replaced by the local one. A different
                // non-empty playlist is left alone, so another screen's playback continues.
                if (svcPlaylist != null && svcPlaylist.size() != 0) {
                    if (playlist.isSamePlaylist(svcPlaylist)) {
                        playlist = svcPlaylist;
                        audioService.retryCount = 0;
                        audioService.setAutoPlay(false);

                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(svcPlaylist);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.retryCount = 0;
                    audioService.setAutoPlay(false);
                }

                if (autoPlayTrackIndex >= 0) {
                    playTrack(autoPlayTrackIndex);
                    autoPlayTrackIndex = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    playTrack(0);
                    autoPlayPending = false;
                }
            }

            // Refresh the shuffle and repeat indicators
            updateShuffleIndicator(getPlaylistMode());
            updateRepeatIndicator(getRepeatMode());
        }

        // Only the bound flag is cleared; audioService keeps its last reference until onDestroy.
        @Override
        public final void onServiceDisconnected(ComponentName arg0) {
            serviceBound = false;
        }
    };

    /**
     * The merge of the shared audio_cache.dat must come before selecting this activity's own cache
     * file, so the selected file is the one used after loading.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            // We've bound to AudioCacheService, cast the IBinder and get AudioCacheService instance
            ServiceBinder binder = (ServiceBinder) service;
            audioCacheService = (AudioCacheService) binder.service.get();
            cacheServiceBound = true;

            audioCacheService.loadAndMerge("audio_cache.dat");
            audioCacheService.selectCacheFile("Audio39421_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName arg0) {
            cacheServiceBound = false;
            metadataLoader = null;
        }
    };

    /**
     * UI views found lazily by the setter and update methods; onStop clears seekBar and
     * trackTitleView so they are looked up again.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private String statusText;
    private ImageButton playButton, pauseButton;

    /**
     * Each tick switches the current time text between visible and invisible. Playback in Paused
     * state starts it, and startTimeBlink stops it and leaves the text visible.
     */
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            if (currentTimeView != null) {
                if (textBlinkOn) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                textBlinkOn = !textBlinkOn;
            }
        }
    });

    /**
     * Reposts itself every 1000 ms only while the service is playing and seekBar is non-null. A
     * position of -1 means unknown and shows "0:00".
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getCurrentPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                }
            }
        }
    };

    /**
     * With autoPlayTrackIndex, holds the auto-play request that refreshPlaylistAdapter and
     * onServiceConnected carry out once both the playlist and the service exist; an index of -1
     * means no specific track.
     */
    private boolean autoPlayPending;

    private int autoPlayTrackIndex = -1;

    /** Returns true if the cached file with the given local path exists. */
    private boolean isCachedFileAvailable(String localPath) {
        // An empty or null path counts as not cached; otherwise the path is resolved to a full
        // file through the cache service before the existence check.
        return audioCacheService != null
                && localPath != null
                && localPath.length() > 0
                && new File(audioCacheService.getFilePath(localPath)).exists();
    }

    /** Synchronizes the cache state of the playlist's tracks with the cache service and the player. */
    final class PlaylistCacheSyncTask extends AsyncTask {
        /**
         * Must be set before execute; doInBackground reads the playlist and both services from
         * this activity off the main thread.
         */
        Audio39421 audio;

        /**
         * With a service, every item known to the cache is checked. A cached flag is cleared when
         * the file is gone or caching is off. A DOWNLOADED entry is marked cached if its file
         * exists and reset to NONE if not. QUEUED entries are downloaded when auto-download is on.
         * PLAYING or STREAMING entries that are not the current item become STOPPED. The current
         * item's state then follows the service. Without a service, only the file checks run.
         */
        @Override
        protected final Object doInBackground(Object[] params) {
            boolean result = false;
            Playlist playlist = audio.playlist;
            AudioCacheService cacheService = audio.audioCacheService;
            if (playlist != null && cacheService != null) {
                boolean useCache = CacheSettings.isCacheEnabled();
                boolean autoCache = CacheSettings.isAutoDownloadEnabled();

                AudioService service = audio.audioService;
                if (service != null) {
                    boolean isCurrentPlaylist = playlist.isSamePlaylist(service.getPlaylist());
                    AudioItem currentItem = isCurrentPlaylist
                            ? service.getCurrentItem() : AudioItem.empty();
                    int size = playlist.size();
                    // The loop checks isCancelled on every item, so onStop's cancel ends a long
                    // sync early.
                    for (int i = 0; i < size && !isCancelled(); i++) {
                        AudioItem item = playlist.getItem(i);
                        if (item != null) {
                            String url = item.uri;
                            boolean isCurrentItem = item.isSameAs(currentItem);
                            if (cacheService.isKnown(url)) {
                                CacheItem cacheItem = cacheService.getCacheItem(url);
                                if (cacheItem.cached) {
                                    boolean exists = useCache && audio.isCachedFileAvailable(cacheItem.fileName);
                                    if (!exists) {
                                        cacheService.setFlag(url, false);
                                        result = true;
                                    }
                                } else {
                                    if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                        boolean exists = useCache && audio.isCachedFileAvailable(cacheItem.fileName);
                                        if (exists) {
                                            cacheService.setFlag(url, true);
                                        } else {
                                            cacheService.setState(url, CacheItem.CacheState.NONE);
                                        }
                                        result = true;
                                    }
                                }

                                CacheItem.CacheState state = cacheItem.state;
                                if (autoCache && state == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        cacheService.downloadFile(item.uri);
                                    }
                                } else if (state == CacheItem.CacheState.PLAYING
                                        || state == CacheItem.CacheState.STREAMING) {
                                    if (!isCurrentPlaylist || !isCurrentItem) {
                                        cacheService.setState(url, CacheItem.CacheState.STOPPED);
                                        result = true;
                                    }
                                }
                            }

                            // The current item of the service's own playlist always takes its
                            // state from the player: STREAMING or PLAYING while playing, PAUSED
                            // while paused. A stopped player leaves it unchanged.
                            if (isCurrentPlaylist && isCurrentItem) {
                                if (service.isPlaying()) {
                                    if (service.isStreaming()) {
                                        cacheService.setState(url, CacheItem.CacheState.STREAMING);
                                    } else {
                                        cacheService.setState(url, CacheItem.CacheState.PLAYING);
                                    }
                                    result = true;
                                } else if (service.isPaused()) {
                                    cacheService.setState(url, CacheItem.CacheState.PAUSED);
                                    result = true;
                                }
                            }
                        }
                    }
                } else {
                    int size = playlist.size();
                    for (int i = 0; i < size && !isCancelled(); i++) {
                        AudioItem item = playlist.getItem(i);
                        if (item != null) {
                            String url = item.uri;
                            if (cacheService.isKnown(url)) {
                                CacheItem cacheItem = cacheService.getCacheItem(url);
                                if (cacheItem.cached) {
                                    boolean exists = useCache && audio.isCachedFileAvailable(cacheItem.fileName);
                                    if (!exists) {
                                        cacheService.setFlag(url, false);
                                    } else {
                                        continue;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean exists = useCache && audio.isCachedFileAvailable(cacheItem.fileName);
                                    if (exists) {
                                        cacheService.setFlag(url, true);
                                    } else {
                                        cacheService.setState(url, CacheItem.CacheState.NONE);
                                    }
                                } else {
                                    continue;
                                }
                                result = true;
                            }
                        }
                    }
                }
            }

            Boolean booleanResult = new Boolean(result);
            return booleanResult;
        }

        /**
         * The adapter is redrawn only when the sync changed something and was not cancelled.
         */
        @Override
        protected final void onPostExecute(Object obj) {
            Boolean value = (Boolean) obj;
            if (!isCancelled()) {
                if (value.booleanValue()) {
                    if (audio.recyclerView != null) {
                        RecyclerView.Adapter adapter = audio.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
            }
        }

        @Override
        protected final void onCancelled() {
        }
    }

    /**
     * Does nothing unless the service is playing this activity's playlist, so broadcasts about
     * other playlists do not change this screen. After any state change, all rows are redrawn so
     * their play state indicators update.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isPlayingPlaylist()) {
                return;
            }

            if ("com.dalvitix.dev10.englishaudiobiblecev.broadcast.STATE_CHANGED".equals(action)) {
                String stateText =
                        intent.getStringExtra("com.dalvitix.dev10.englishaudiobiblecev.extra.STATE");
                int playerType =
                        intent.getIntExtra("com.dalvitix.dev10.englishaudiobiblecev.extra.PLAYER_TYPE", 0);
                // valueOf throws if the state extra is missing or is not a PlaybackState constant
                // name.
                switch (AudioService.PlaybackState.valueOf(stateText)) {
                    case Preparing: {
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayButtons(true);
                        startTimeBlink();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                    } break;

                    case Playing: {
                        updatePlaybackUi();
                        updatePlayButtons(true);
                        startTimeBlink();
                    } break;

                    case Paused: {
                        updatePlayButtons(false);
                        if (blinker != null) {
                            blinker.start();
                        }
                    } break;

                    // On stop, progress and time reset. The title is blanked unless it already
                    // shows the no_track text, in which case it stays.
                    case Stopped: {
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        updatePlayButtons(false);
                        startTimeBlink();
                        if (statusText != null) {
                            String string = getString(R.string.no_track);
                            if (!statusText.equals(string)) {
                                setTrackTitle("");
                            }
                        }
                    } break;

                    default:
                        break;
                }

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.dalvitix.dev10.englishaudiobiblecev.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int position =
                            intent.getIntExtra("com.dalvitix.dev10.englishaudiobiblecev.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                }
            } else if ("com.dalvitix.dev10.englishaudiobiblecev.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // Empty now-playing text becomes the no_track string. While the player is stopped,
                // any other text is blanked unless the current status already shows no_track.
                String trackTitle =
                        intent.getStringExtra("com.dalvitix.dev10.englishaudiobiblecev.extra.NOW_PLAYING_TEXT");
                if (trackTitle == null || trackTitle.length() == 0) {
                    trackTitle = getString(R.string.no_track);
                } else if (audioService != null
                        && audioService.getState() == AudioService.PlaybackState.Stopped
                        && statusText != null) {
                    String string = getString(R.string.no_track);
                    if (!statusText.equals(string)) {
                        trackTitle = "";
                    }
                }
                setTrackTitle(trackTitle);
            } else if ("com.dalvitix.dev10.englishaudiobiblecev.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.dalvitix.dev10.englishaudiobiblecev.broadcast.ERROR".equals(action)) {
                String errorMessage =
                        intent.getStringExtra("com.dalvitix.dev10.englishaudiobiblecev.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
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

    /**
     * Carries the current track and playback state of the service's playlist over to a newly
     * loaded playlist, then hands the loaded playlist to the service.
     */
    private void syncServicePlaylist(Playlist loadedPlaylist) {
        // Returns without changes when either the service or the loaded list is missing. When the
        // service has no playlist, it simply gets the loaded one.
        if (audioService == null || loadedPlaylist == null) {
            return;
        }

        Playlist servicePlaylist = audioService.getPlaylist();
        if (servicePlaylist != null) {
            Playlist.checkState();
            // Callers assign the loaded list to playlist first, so this compares the service list
            // with the loaded one. The cursor is carried over only when the service list is the
            // same playlist: its index is kept if it still points at the service's current item,
            // otherwise the item is found by identity and then by URI. If neither is found (-1),
            // the cursor stays unset.
            if (!servicePlaylist.matches(playlist)) {
                if (!servicePlaylist.isSamePlaylist(loadedPlaylist)) {
                    return;
                }
                int currentIndex = servicePlaylist.getCurrentIndex();
                if (currentIndex == -1
                        || !AudioItem.areSame(servicePlaylist.getItem(currentIndex), audioService.getCurrentItem())) {
                    AudioItem serverItem = audioService.getCurrentItem();
                    if (serverItem != null) {
                        currentIndex = loadedPlaylist.indexOf(serverItem);
                        if (currentIndex == -1) {
                            currentIndex = loadedPlaylist.indexOfUri(serverItem.uri);
                        }
                    } else {
                        currentIndex = -1;
                    }
                }
                if (loadedPlaylist.isValidIndex(currentIndex)) {
                    loadedPlaylist.setCurrentIndex(currentIndex);
                }
            }
            // The loaded list takes over the service's playback state, so savePlaylistPosition
            // records it correctly.
            loadedPlaylist.playerState = audioService.getState();
        }
        audioService.setPlaylist(loadedPlaylist);
        audioService.retryCount = 0;
    }

    /**
     * LOADED and EXPANDED both adopt the manager's list, apply the stored modes, sync it into the
     * service and refresh the list and indicators. LOADED also saves the list back and refreshes
     * the playback UI. NOT_LOADED falls back to expanding. Errors only stop the spinner when
     * expanding failed.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.dalvitix.dev10.englishaudiobiblecev.Audio39421.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Worked out before playlist is replaced, since afterward the comparison would be
                // against the new list. It is true when the service has no playlist or holds the
                // old one.
                boolean isCurrentPlaylist = audioService != null
                        && (audioService.getPlaylist() == null
                        || audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();
                Playlist loadedPlaylist = Audio39421_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);

                    refreshPlaylistAdapter();
                    updateShuffleIndicator(getPlaylistMode());
                    updateRepeatIndicator(getRepeatMode());

                    savePlaylist();

                    if (isCurrentPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.retryCount = 0;
                    }

                    updatePlaybackUi();
                    if (audioService != null && isPlayingPlaylist()) {
                        if (audioService.getState() == AudioService.PlaybackState.Paused) {
                            if (blinker != null) {
                                blinker.start();
                            }
                        }
                    }
                }
            } else if ("com.dalvitix.dev10.englishaudiobiblecev.Audio39421.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();
            } else if ("com.dalvitix.dev10.englishaudiobiblecev.Audio39421.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean isCurrentPlaylist = audioService != null
                        && (audioService.getPlaylist() == null
                        || audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();
                Playlist loadedPlaylist = Audio39421_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);

                    refreshPlaylistAdapter();
                    updateShuffleIndicator(getPlaylistMode());
                    updateRepeatIndicator(getRepeatMode());

                    if (isCurrentPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.retryCount = 0;
                    }
                }

                stopRefreshAnimation();
            } else if ("com.dalvitix.dev10.englishaudiobiblecev.Audio39421.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusText = intent.getStringExtra("com.dalvitix.dev10.englishaudiobiblecev.PlaylistManager.extra.STATUS");
                if (statusText != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusText);
                    switch (status) {
                        case ERROR_SAVING:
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
     * Asks the manager to load the saved playlist file. The max age decides whether a stored copy
     * is recent enough, and a failed load comes back as PLAYLIST_NOT_LOADED, which triggers
     * expansion.
     */
    private void loadPlaylist(long maxRefreshAgeMillis) {
        Intent intent = new Intent("com.dalvitix.dev10.englishaudiobiblecev.Audio39421.PlaylistManager.action.LOAD", null, this, Audio39421_PlaylistManager.class);
        // This must match what is passed to expandPlaylist()!
        intent.putExtra("com.dalvitix.dev10.englishaudiobiblecev.PlaylistManager.extra.FILENAME", "Audio39421_playlist.json");
        intent.putExtra("com.dalvitix.dev10.englishaudiobiblecev.PlaylistManager.extra.MAX_AGE_MILLISECS", maxRefreshAgeMillis);
        startService(intent);
    }

    /**
     * Stores the playlist as the manager's static current playlist before sending SAVE, so the
     * save has a list to read.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.dalvitix.dev10.englishaudiobiblecev.Audio39421.PlaylistManager.action.SAVE", null, this, Audio39421_PlaylistManager.class);
        intent.putExtra("com.dalvitix.dev10.englishaudiobiblecev.PlaylistManager.extra.FILENAME", "Audio39421_playlist.json");
        Audio39421_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Finds the seek bar again on every call because onStop clears it. If this activity's playlist
     * is not playing, the controls reset to an idle, disabled state with no_track. Otherwise the
     * bar's max is the track duration, the title is refreshed only when it is missing or shows
     * no_track, positions are shown, and the once-a-second updater starts while playing.
     */
    private void updatePlaybackUi() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar == null) {
            return;
        }

        if (audioService == null || !isPlayingPlaylist()) {
            seekBar.setEnabled(false);
            seekBar.setProgress(0);
            updatePlayButtons(false);
            setCurrentTimeText("0:00");
            setTotalTimeText("0:00");
            setTrackTitle(getString(R.string.no_track));
            startTimeBlink();

            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }

            return;
        }
        seekBar.setEnabled(true);

        if (audioService.hasTrack()) {
            seekBar.setMax(audioService.getDuration());
            if (trackTitleView == null || statusText == null
                    || statusText.equals(getString(R.string.no_track))) {
                setTrackTitle(audioService.getNowPlayingText());
            }

            int position = audioService.getCurrentPosition();
            if (position != -1) {
                seekBar.setProgress(position);
                setCurrentTimeText(TimeFormatter.format(position));
            } else {
                seekBar.setProgress(0);
                setCurrentTimeText("0:00");
            }
            position = audioService.getDuration();
            if (position != -1) {
                setTotalTimeText(TimeFormatter.format(position));
            } else {
                setTotalTimeText("0:00");
            }
            if (audioService.isPlaying()) {
                seekBar.postDelayed(progressUpdater, 1000L);
            }
        } else {
            seekBar.setProgress(0);
        }

        // Only user drags seek, and only when the service plays this playlist; the time text
        // follows the drag either way.
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                if (fromUser && audioService != null) {
                    if (isPlayingPlaylist()) {
                        audioService.seekTo(progress);
                    }
                    setCurrentTimeText(TimeFormatter.format(progress));
                }
            }

            @Override
            public final void onStartTrackingTouch(SeekBar arg0) {
            }

            @Override
            public final void onStopTrackingTouch(SeekBar arg0) {
            }
        });

        updatePlayButtons(audioService.isPlaying());
    }

    /**
     * Exactly one of play and pause is visible. Pause shows only when playing is requested and the
     * service plays this playlist.
     */
    private void updatePlayButtons(boolean isPlaying) {
        isPlaying = isPlaying && isPlayingPlaylist();

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (isPlaying) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (isPlaying) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * An active shuffle switches to the primary tint and keeps the current drawable; sequential or
     * any other mode restores the shuffle icon with the secondary tint.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
        ImageButton button = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (button != null) {
            switch (shuffleMode) {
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
     * Off uses the secondary tint. ONE_TRACK switches to the repeat-one icon and ALL_TRACKS uses
     * the plain repeat icon, both with the primary tint, so the active state shows as color.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode RepeatMode) {
        final ImageView view = (ImageView) findViewById(R.id.indicator_repeat);
        if (view != null) {
            int bkColor;
            switch (RepeatMode) {
                case OFF:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;

                case ONE_TRACK:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    view.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;

                case ALL_TRACKS:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    bkColor = ThemeUtils.getAttributeColor(this, R.attr.colorPrimary);
                    view.setColorFilter(bkColor);
                    view.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;

                default:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * One Toast object is reused, so quick repeated toggles replace its text instead of queueing
     * one toast after another.
     */
    private Toast toast = null;
    private void showToast(String message) {
        if (message == null || message.length() <= 0) {
            return;
        }

        if (toast == null) {
            toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
        }

        if (toast != null) {
            toast.setText(message);
            toast.show();
        }
    }

    /**
     * Looks the view up lazily and skips the update when the layout has no total time view.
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
     * statusText is updated even when no title view exists, so onSaveInstanceState,
     * updatePlaybackUi and the receivers still compare against the latest title.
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

    private void startTimeBlink() {
        // The blinker is stopped only once the current time view exists, and the view is then made
        // visible.
        if (blinker != null && currentTimeView != null) {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    protected final String getActivityType() {
        return "Audio";
    }
}

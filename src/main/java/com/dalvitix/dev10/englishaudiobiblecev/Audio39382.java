/*
 * Shows one playlist in a RecyclerView with play, pause, seek, shuffle and repeat controls. An
 * expandable playlist is read from a saved JSON file by the playlist manager service, is expanded
 * when no file loads, and arrives by local broadcast; a fixed playlist is built at once from
 * resource arrays. Commands go to the bound AudioService as start intents, and its broadcasts
 * update the controls only while it plays a matching playlist. Context-menu items open track info
 * dialogs, share a track, manage cache downloads, or set a sound after a write-settings step and
 * then a storage permission step. Shuffle and repeat modes persist in shared preferences.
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
 * Screen for one audio playlist: binds to AudioService for playback, drives
 * Audio39382_PlaylistManager through intents for load, expand and save, and mirrors playback state
 * from local broadcasts into the controls and the list.
 */
public class Audio39382 extends AndromoActivity
	implements View.OnClickListener, 
        PlaylistAdapter.ContextMenuCreator,
        PlaylistAdapter.ItemClickListener
{
    /**
     * Vertical scroll offset of the track info dialog; it is saved in onSaveInstanceState and
     * re-applied after the dialog's description is laid out.
     */
    int trackInfoScrollY;
    /**
     * Only ever passed to PlaybackLabels.getLabel as the fallback share text; nothing in this
     * class changes it from -1.
     */
    int currentIndex = -1;
    /**
     * The three receivers are null while the screen is stopped. onStart creates and registers any
     * that are null, and onStop unregisters and nulls each one, so a receiver is never registered
     * twice with the local broadcast manager.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private LocalBroadcastManager broadcastManager;
    /**
     * Only onStop touches this task: it cancels it with interruption and drops the reference. The
     * background loops check isCancelled on every item, so they stop early after that.
     */
    private CacheUpdateTask loadTask;

    // request codes for setting ringtone, notification and alarm sounds
    private static final int REQUEST_SET_RINGTONE = 1;
    private static final int REQUEST_SET_NOTIFICATION = 2;
    private static final int REQUEST_SET_ALARM = 3;
    /**
     * Request code for the system write-settings screen opened with startActivityForResult. It
     * differs from the sound request codes 1 to 3, so onActivityResult can tell the settings
     * result apart from permission results.
     */
    private final static int PERMISSION_REQUEST_CODE = 50;
    /**
     * Request code and item index of a ringtone, notification or alarm request that is waiting on
     * a permission result; -1 means nothing is pending.
     */
    private int pendingRequestCode = -1;
    /**
     * Holds the track position chosen in the context menu. It pairs with pendingRequestCode, and
     * every exit path of the permission flow resets both to -1 together, so a stale item can never
     * be applied later.
     */
    private int pendingItemId = -1;

    /**
     * Root of the track info layout, created in onCreateDialog. It stays null until that dialog is
     * first built, so onSaveInstanceState and onPrepareDialog check it before they look up its
     * children.
     */
    private View trackInfoView;
    /**
     * Ids for the managed dialogs. showDialog passes them to onCreateDialog the first time a
     * dialog is needed and to onPrepareDialog each time it is shown, so content is filled in
     * onPrepareDialog rather than at creation.
     */
    protected static final int DIALOG_TRACK_INFO = 2;
    protected static final int DIALOG_PROGRESS = 3;
    /**
     * Track whose info is being fetched for the progress dialog; it is saved across recreation so
     * the fetch restarts when the dialog is restored.
     */
    AudioItem pendingItem;
    /**
     * The metadata fetch that onPrepareDialog started. onDestroy and the progress dialog's cancel
     * listener cancel it, and showTrackInfo clears it when a result arrives, so a non-null value
     * means a fetch is still in flight.
     */
    TrackInfoTask infoTask;
    /**
     * Dialog texts filled by showTrackInfo or a metadata callback, saved in the bundle under
     * TrackInfo keys, and read by onPrepareDialog. There, a null or empty value hides that
     * section's heading, divider and text instead of showing a blank row.
     */
    String infoTitle;
    String infoAlbum;
    String infoArtist;
    String infoYear;
    String infoShoutcast;
    String infoDescription;
    /**
     * URL of the last stream whose metadata came back empty; isNewInfoUrl skips refetching it. It
     * is volatile because the metadata callback writes it.
     */
    volatile String lastInvalidUrl;

    /**
     * Bundle keys shared by onSaveInstanceState and onCreate. The track-info prefix is joined with
     * a field name, so the title is stored under TrackInfoTitle and the scroll offset under
     * TrackInfoScrollY; renaming a key on one side only would lose that value on recreation.
     */
    private static final String BUNDLE_KEY_GETTING_TRACK_INFO = "GettingTrackInfo";
    private static final String BUNDLE_KEY_LAST_BAD_7_HTML = "LastBad7Html";
    private static final String BUNDLE_KEY_SHOWING_TRACK_INFO = "ShowingTrackInfo";
    private static final String BUNDLE_KEY_START_PROGRESS_WHEN_ACTION_READY = "StartProgressWhenActionReady";
    private static final String BUNDLE_KEY_NEED_REFRESH_ACTION = "NeedRefreshAction";
    private static final String BUNDLE_KEY_PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";
    private static final String BUNDLE_KEY_STATUS_TEXT = "StatusText";
    private static final String BUNDLE_KEY_TRACK_INFO_PREFIX = "TrackInfo";

    /**
     * Category sent with every Analytics event and detail logged from this screen, so all of its
     * events group together.
     */
    private static final String EVENT_CATEGORY = "Audio";

    protected static final String EXTRA_FROM_NOTIFICATION = "fromNotification";
    /**
     * Extra carrying the track number to play when the screen is launched. onCreate reads it only
     * when there is no saved state, so recreating the screen, for example on rotation, does not
     * start the track a second time.
     */
    private static final String EXTRA_AUTOPLAY_TRACK_NUMBER = "AutoPlayTrack";

    /**
     * Static, so one helper is shared by every instance of this screen for the life of the
     * process; isHelperEnabled passes it this activity and the key none on each call.
     */
    private static AndromoActivity.ActivityHelper helper = new AndromoActivity.ActivityHelper();

    @Override
    protected final boolean isHelperEnabled()
    {
        return helper.isEnabled(this, "none");
    }

    @Override
    public final String [] getActivityClasses()
    {
        // The class names are read from a string-array resource on each call, not cached, and the
        // array is returned as loaded.
        String [] classes = getResources().getStringArray(R.array.activity_000_classes);
        return classes;
    }

    @Override 
    protected final String getActivityTitle()
    {
        return getString(R.string.Audio39382_activity_title);
    }

    @Override
    protected final void setContentLayout()
    {
        setContentView(R.layout.audio_main);
    }

    /**
     * Bound playback service, set in onServiceConnected and nulled only in onDestroy. Every use
     * checks it for null, because the bind started in onStart completes some time later and the
     * screen can already be drawn and clicked before then.
     */
    private AudioService audioService;
    private boolean cacheBound;
    /**
     * Cache service from cacheConnection. When it is null, download and delete requests go out as
     * start intents to AudioCacheService instead of direct calls, while stop-download, and
     * progress reset for a track that is not playing, do nothing at all.
     */
    private AudioCacheService audioCacheService;

    /**
     * Written only when the cache service disconnects, where it is reset to null.
     */
    private TrackInfoTask pendingCacheRequest;
    /**
     * True from onServiceConnected until onStop unbinds or the connection drops. playTrackAt binds
     * again through its PLAY intent when it finds this false, so a track tapped before the first
     * bind completes still connects.
     */
    private boolean serviceBound = false;
    /**
     * True between bindService and onServiceConnected, so onStart does not bind a second time
     * while a bind is still in flight.
     */
    private boolean serviceBinding = false;

    /**
     * Looked up once in onCreate and then used without null checks in several handlers, so the
     * layout must provide R.id.recycler.
     */
    protected RecyclerView recyclerView; 
    protected LinearLayoutManager layoutManager;

    /**
     * Menu item whose action view is expanded as the refresh spinner. It is null until
     * onCreateOptionsMenu finds it, and while it is null, showRefreshItem can only record the
     * request.
     */
    private MenuItem refreshItem;
    /**
     * Set when the refresh spinner is wanted before the options menu exists; onCreateOptionsMenu
     * consumes it once refreshItem is found.
     */
    private boolean progressPending;
    /**
     * Whether the menu keeps its refresh item; it is true only for expandable playlists.
     */
    private boolean needRefresh;
    /**
     * True while the track info dialog is meant to be on screen. It is set just before
     * showDialog(DIALOG_TRACK_INFO), cleared by the OK button or cancel, and saved across
     * recreation so onPrepareDialog knows whether to fill the dialog.
     */
    boolean showingTrackInfo;

    /**
     * Playlist shown in the list and handed to the service. It is replaced whenever the manager
     * broadcasts a loaded or expanded playlist, and by the service's own instance in
     * onServiceConnected when the two match.
     */
    private Playlist playlist;

    /**
     * Control views are found lazily by the setters below and cached here. onStop nulls titleView
     * and seekBar, so they are looked up again after a restart instead of pointing at views from
     * before.
     */
    private TextView totalTimeView;
    private TextView currentTimeView;
    private TextView titleView;
    private SeekBar seekBar;
    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * Phase of the current-time blink; it flips on every BlinkTimer tick.
     */
    private boolean blinkVisible = false;
    /**
     * Created with the activity on the UI thread, so work that the metadata callbacks post through
     * it runs on the UI thread, where dialogs may be created and shown.
     */
    private final Handler handler = new Handler();
    /**
     * Last text passed to setTrackTitle. It is compared with the no_track string to tell the
     * placeholder from a real title, and it is saved in the bundle, so the title line survives
     * recreation.
     */
    private String statusText;

    private PlayerType playerType = PlayerType.STREAM;

	/**
	 * One Toast reused by showToast for every message; it is created on first use.
	 */
	private Toast toast = null;

    /**
     * Both colors start at the same packed ARGB value until applyThemeColors replaces them.
     */
    private int primaryColor = -536870913;
    private int secondaryColor = -536870913;
    /**
     * Background color of the controls bar, kept from the two-argument applyThemeColors when that
     * call passes a color other than -1.
     */
    private int toolbarColor;

    /**
     * Keys in the shared AudioActivity preference file. The values are stored as enum names, such
     * as SHUFFLE or ALL_TRACKS, and read back with valueOf, so renaming an enum constant would
     * make stored values unreadable.
     */
    private final static String DEFAULT_PLAYER_SHUFFLE_MODE_KEY = "PLAYLIST_MODE";
    private final static String DEFAULT_PLAYER_REPEAT_MODE_KEY = "REPEAT_MODE";

    /**
     * Whether the track arrays describe a playlist that the manager must expand. It chooses
     * between an asynchronous file load and a synchronous build in onCreate, and it gates the save
     * in onStop and the reload in onRestart.
     */
    private boolean playlistExpandable;
    /**
     * Track number from the launching intent's AutoPlayTrack extra; -1 means none. It is cleared
     * once the track has been played.
     */
    private int autoPlayIndex = -1;
    /**
     * When true, refreshList or onServiceConnected plays track 0 once both the playlist and the
     * service are present. onCreate sets it to false, so the path is idle unless something sets it
     * again.
     */
    private boolean autoPlayPending;
    /**
     * Set in onRetainCustomNonConfigurationInstance and cleared in onPause; nothing here reads it.
     */
    private boolean retained;
    /**
     * Display rotation read in onCreate; it stays -1 when the window manager returns no display.
     */
    private int rotation = -1;

    // options available in the track context menu
    private boolean ringtoneEnabled = false;
    private boolean notificationEnabled = false;
    private boolean alarmEnabled = false;
    /**
     * Ringtone, notification and alarm entries start off, so by default the track context menu
     * offers only track info and share; the ringtone entry also needs a phone device.
     */
    private boolean shareEnabled = true;
    private boolean shareActionEnabled = true;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        // The controls stub is inflated first, because the button lookups below depend on its
        // views being in the hierarchy.
        super.onCreate(savedInstanceState);	

        // Cached for onStart and onStop, which register and unregister the three receivers through
        // it.
        broadcastManager = LocalBroadcastManager.getInstance(this);

        setActivityTitle(R.string.Audio39382_activity_title);

        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null)
        {
            stub.setLayoutResource(R.layout.music_controls);
            // NO_ID keeps the inflated layout's own id, so later lookups of R.id.music_controls
            // find the LinearLayout rather than the stub.
            stub.setInflatedId(ViewStub.NO_ID);
            // inflate swaps the stub for the music_controls layout and returns its root; if the
            // root is null, the stub is hidden, so the buttons below are simply not found.
            View controlsView = stub.inflate();
            if (controlsView == null)
            {
                stub.setVisibility(View.GONE);
            }
        }

        // The button fields start null on a fresh create, so both lookups run. The same fields are
        // reused by setPlayButtonsVisible, which repeats the lookup only while a field is still
        // null.
        if (playButton == null)
        {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null)
        {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null)
        {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null)
        {
            pauseButton.setOnClickListener(this);
        }

        // Prev, next, shuffle and repeat are only wired to onClick here. Their views are looked up
        // again whenever they are tinted or their icons change, so they need no fields.
        ImageButton prevButton = (ImageButton)findViewById(R.id.prev);
        if (prevButton != null)
        {
            prevButton.setOnClickListener(this);
        }
        ImageButton nextButton = (ImageButton)findViewById(R.id.next);
        if (nextButton != null)
        {
            nextButton.setOnClickListener(this);
        }

        ImageButton shuffleButton = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null)
        {
            shuffleButton.setOnClickListener(this);
        }

        ImageButton repeatButton = (ImageButton)findViewById(R.id.indicator_repeat);
        if (repeatButton != null)
        {
            repeatButton.setOnClickListener(this);
        }

        // use a linear layout manager
        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        // Fixed size lets RecyclerView skip relayout of the list itself when the adapter reports
        // item changes.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Local copy that also turns true when a track-info fetch was interrupted; in that case
        // the playlist cache age below is forced to 0.
        boolean savedShowingTrackInfo = false;

        // Everything restored here was written by onSaveInstanceState. On a cold start this block
        // is skipped, and every field keeps its declared default.
        if (savedInstanceState != null)
        {
            // showingTrackInfo comes back so onPrepareDialog still fills the info dialog if it is
            // shown again, and so the playlist reload further down skips the one-day cache.
            savedShowingTrackInfo = savedInstanceState.getBoolean(BUNDLE_KEY_SHOWING_TRACK_INFO);
            showingTrackInfo = savedShowingTrackInfo;

            lastInvalidUrl = savedInstanceState.getString(BUNDLE_KEY_LAST_BAD_7_HTML);
            // A saved item means the progress dialog was up when the state was saved;
            // onPrepareDialog reads pendingItem to start the fetch again for that same track.
            pendingItem = (AudioItem) savedInstanceState.getParcelable(BUNDLE_KEY_GETTING_TRACK_INFO);
            // An interrupted fetch counts as showing track info, so the playlist is reloaded
            // without the one-day cache.
            if (pendingItem != null) savedShowingTrackInfo = true;

            // Missing keys read back as null, which onPrepareDialog treats like an empty value and
            // hides the section.
            infoTitle = savedInstanceState.getString(BUNDLE_KEY_TRACK_INFO_PREFIX + "Title");
            infoAlbum = savedInstanceState.getString(BUNDLE_KEY_TRACK_INFO_PREFIX + "Album");
            infoArtist = savedInstanceState.getString(BUNDLE_KEY_TRACK_INFO_PREFIX + "Artist");
            infoYear = savedInstanceState.getString(BUNDLE_KEY_TRACK_INFO_PREFIX + "Year");
            infoShoutcast = savedInstanceState.getString(BUNDLE_KEY_TRACK_INFO_PREFIX + "Shoutcast");
            infoDescription = savedInstanceState.getString(BUNDLE_KEY_TRACK_INFO_PREFIX + "Description");
            trackInfoScrollY = savedInstanceState.getInt(BUNDLE_KEY_TRACK_INFO_PREFIX + "ScrollY", 0);

            statusText = savedInstanceState.getString(BUNDLE_KEY_STATUS_TEXT);
            if (statusText != null)
            {
                setTrackTitle(statusText);
            }

            // progressPending carries a spinner request over to the new menu, while needRefresh
            // and playlistExpandable keep the refresh item and the reload choice the same as
            // before recreation.
            progressPending = savedInstanceState.getBoolean(BUNDLE_KEY_START_PROGRESS_WHEN_ACTION_READY);
            needRefresh = savedInstanceState.getBoolean(BUNDLE_KEY_NEED_REFRESH_ACTION);
            playlistExpandable = savedInstanceState.getBoolean(BUNDLE_KEY_PLAYLIST_IS_EXPANDABLE);
        }

        Intent intent = getIntent();
        if (intent != null && savedInstanceState == null)
        {
            // The default is -1, so a launch without the extra plays nothing by itself.
            autoPlayIndex = intent.getIntExtra(EXTRA_AUTOPLAY_TRACK_NUMBER, -1);
            // The value is read but discarded.
            intent.getBooleanExtra(EXTRA_FROM_NOTIFICATION, false);
        }
        // Auto-play is driven only by autoPlayIndex; the play-first-track path stays off unless
        // something else sets this flag.
        autoPlayPending = false;

        // If the manager service is already working (for example, after rotation), no second load
        // is started; the PLAYLIST_LOADED or PLAYLIST_EXPANDED broadcast will supply the playlist.
        if (Audio39382_PlaylistManager.isLoadingOrExpanding(this))
        {
            // On recreation the flags came from the bundle; they are recomputed only on a cold
            // start.
            if (savedInstanceState == null)
            {
                // isExpandable is given the track types and files arrays. needRefresh follows it,
                // so only an expandable playlist keeps the refresh item in the menu.
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio39382_track_types, R.array.Audio39382_track_files);
                needRefresh = playlistExpandable;
            }

            // While an expand is running, the spinner is requested again. Before the menu exists,
            // this only sets progressPending, which onCreateOptionsMenu later turns into a visible
            // spinner.
            if (Audio39382_PlaylistManager.isExpanding(this))
            {
                showRefreshItem();
            }
        }
        else
        {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio39382_track_types, R.array.Audio39382_track_files);
            if (playlistExpandable)
            {
                needRefresh = true;
                // 86400000 ms is 24 hours: a saved playlist file younger than a day is reused.
                // While track info is shown or pending, the age is 0, so the file is always
                // reloaded.
                long maxAgeMillis = !showingTrackInfo && !savedShowingTrackInfo ? 86400000L : 0L;
                // The playlist arrives later as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED
                // broadcast, and PLAYLIST_NOT_LOADED triggers an expand. Until then, playlist is
                // null and the list has no adapter at all.
                loadPlaylistFile(maxAgeMillis);
            }
            else
            {
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                // Non-expandable playlists are built synchronously from resource arrays, and the
                // adapter is set immediately.
                builder.path = "Audio39382/playlist_341947_214224_39382";
                // addTracks is given the four array resources for files, titles, descriptions and
                // types, and returns the builder that then receives the modes and id below.
                Playlist.PlaylistBuilder loadedBuilder = builder.addTracks(this,
                    R.array.Audio39382_track_files, 
                    R.array.Audio39382_track_titles, 
                    R.array.Audio39382_track_descriptions,
                    R.array.Audio39382_track_types);
                // Modes come from the stored preferences, so the fixed playlist starts in the
                // shuffle and repeat modes that were last chosen on this screen.
                loadedBuilder.loadMode = Playlist.LoadMode.AUTOMATIC;
                loadedBuilder.shuffleMode = getShuffleMode();
                loadedBuilder.repeatMode = getRepeatMode();
                // The id is this class's name, so every playlist built here carries the same id.
                // The download-and-play intent passes it on as PLAYLIST_ID.
                loadedBuilder.id = getClass().getName();
                playlist = loadedBuilder.build();
                // refreshList binds the adapter now. Its auto-play step waits, because
                // audioService is still null until onServiceConnected, which then plays any
                // requested track.
                refreshList();
            }
        }

        // The hardware volume keys control media volume, not ringer volume, while this screen is
        // in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // The banner goes into contentAdLayout; refreshAds loads it the same way when the base
        // class asks for fresh ads.
        AdManager.loadBanner(
            this, 
            (LinearLayout)findViewById(R.id.contentAdLayout));

        // get device rotation
        Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null)
        {
            rotation = display.getRotation();
        }

        // -1 makes applyThemeColors take the text color from the toolbar theme.
        applyThemeColors(-1);
    }

    /**
     * Tints the player controls. The argument is a packed color, or -1 to derive it from the
     * toolbar theme. The secondary color is then recomputed from the toolbar theme, with the
     * primary as fallback.
     */
    private void applyThemeColors(
        int primaryColor)
    {
        // -1 means take the color from the toolbar theme
        if (primaryColor == -1)
        {
            // Without a toolbar theme, the primary color keeps its current value, which on first
            // use is the field's initial color.
            int toolbarTheme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0)
            {
                this.primaryColor = ThemeUtils.getForegroundColor(ThemeUtils.getThemedContext(this, toolbarTheme));
            }
        }
        else
        {
            this.primaryColor = primaryColor;
        }

        // This is the fallback when no toolbar theme is set, so shuffle and repeat always get a
        // color.
        this.secondaryColor = this.primaryColor; 

        // The theme is looked up a second time. getSecondaryColor derives the secondary from the
        // themed context and is given the primary as its fallback argument.
        int toolbarTheme = ThemeUtils.getAttrResourceId(
            this, 
            R.attr.toolbar_theme);
        if (toolbarTheme != 0)
        {
            this.secondaryColor = ThemeUtils.getSecondaryColor(
                ThemeUtils.getThemedContext(
                    this, 
                    toolbarTheme),
                this.primaryColor);
        }

        // Play, pause, previous, next, the title and both time texts take the primary color; only
        // the shuffle and repeat indicators take the secondary color.
        ImageView playView = (ImageView)findViewById(R.id.play);
        if (playView != null)
        {
            playView.setColorFilter(
                this.primaryColor, 
                PorterDuff.Mode.SRC_IN);
        }

        ImageView pauseView = (ImageView)findViewById(R.id.pause);
        if (pauseView != null)
        {
            pauseView.setColorFilter(
                this.primaryColor, 
                PorterDuff.Mode.SRC_IN);
        }

        TextView trackTitleView = (TextView) findViewById(R.id.track_title);
        if (trackTitleView != null) 
        {
            trackTitleView.setTextColor(this.primaryColor);
        }

        TextView timeCurrentView = (TextView) findViewById(R.id.time_current);
        if (timeCurrentView != null) 
        {
            timeCurrentView.setTextColor(this.primaryColor);
        }

        ImageView prevView = (ImageView)findViewById(R.id.prev);
        if (prevView != null)
        {
            prevView.setColorFilter(
                this.primaryColor, 
                PorterDuff.Mode.SRC_IN);
        }

        ImageView nextView = (ImageView)findViewById(R.id.next);
        if (nextView != null)
        {
            nextView.setColorFilter(
                this.primaryColor,
                PorterDuff.Mode.SRC_IN);
        }

        // These tints are only the starting state. updateShuffleIndicator and
        // updateRepeatIndicator recolor the two indicators whenever a mode changes, so the active
        // mode shows in the primary color.
        ImageView shuffleView = (ImageView)findViewById(R.id.indicator_shuffle);
        if (shuffleView != null)
        {
            shuffleView.setColorFilter(this.secondaryColor,
                PorterDuff.Mode.SRC_IN);
        }

        ImageView repeatView = (ImageView)findViewById(R.id.indicator_repeat);
        if (repeatView != null)
        {
            repeatView.setColorFilter(
                this.secondaryColor, 
                PorterDuff.Mode.SRC_IN);
        }

        TextView timeTotalView = (TextView) findViewById(R.id.time_total);
        if (timeTotalView != null) 
        {
            timeTotalView.setTextColor(this.primaryColor);
        }
    }

    @Override
    protected final void applyThemeColors(
        int primaryColor, 
        int secondaryColor)
    {
        // -1 means no new toolbar color; only the control tint is then reapplied.
        if (primaryColor != -1)
        {
            // toolbarColor is kept only when a real color arrives, and the controls bar takes it
            // as its background so the bar matches the toolbar.
            toolbarColor = primaryColor;
            LinearLayout musicControls = (LinearLayout)findViewById(
                R.id.music_controls);
            if (musicControls != null)
            {
                musicControls.setBackgroundColor(toolbarColor);
            }
        }

        // The secondary color from the callback becomes this screen's primary tint.
        applyThemeColors(secondaryColor);
    }

    private static String getEventName()
    {
        // Gives audio_event: the category, lowercased, with _event appended.
        return "Audio".toLowerCase() + "_event";
    }

    @Override
    protected void onStart()
    {
        super.onStart();

        // Read on every start, so a player preference changed while the screen was away applies as
        // soon as it returns.
        playerType = PodcastPreferences.getPlayerType(this);

        // The bind is guarded by both flags, so a restart while a bind is pending does not leak a
        // second connection.
        if (!serviceBound && !serviceBinding)
        {
            serviceBinding = true;
            // The START intent binds with BIND_AUTO_CREATE, which creates the service if it is not
            // running. audioService is filled later in onServiceConnected, not here.
            Intent serviceIntent = new Intent(
                "com.dalvitix.dev10.englishaudiobiblecev.audio.action.START", 
                null, 
                this, 
                AudioService.class);
            // The player type extra is fixed at 0 on every intent this class sends.
            serviceIntent.putExtra(
                "com.dalvitix.dev10.englishaudiobiblecev.extra.PLAYER_TYPE", 
                0);
            bindService(
                serviceIntent, 
                playbackConnection, 
                Context.BIND_AUTO_CREATE);
        }

        // The three receivers are registered with the local broadcast manager, so they see only
        // in-process broadcasts. They are unregistered in onStop and recreated here.
        if (audioServiceReceiver == null)
        {
            // The filter covers the five actions that AudioServiceReceiver compares against. An
            // action added there also has to be added here, or it is never delivered.
            IntentFilter filter = new IntentFilter("com.dalvitix.dev10.englishaudiobiblecev.broadcast.STATE_CHANGED");
        	filter.addAction("com.dalvitix.dev10.englishaudiobiblecev.broadcast.NOW_PLAYING_TEXT_CHANGED");
        	filter.addAction("com.dalvitix.dev10.englishaudiobiblecev.broadcast.POSITION_CHANGED");
            filter.addAction("com.dalvitix.dev10.englishaudiobiblecev.broadcast.TRACK_CHANGED");
        	filter.addAction("com.dalvitix.dev10.englishaudiobiblecev.broadcast.ERROR");
        	filter.addCategory(Intent.CATEGORY_DEFAULT);
        	audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null)
            {
        		 broadcastManager.registerReceiver(
                    audioServiceReceiver, 
                    filter);
        	}
        }

        if (ringtoneReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.dalvitix.dev10.englishaudiobiblecev.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.dalvitix.dev10.englishaudiobiblecev.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null)
            {
                broadcastManager.registerReceiver(
                    ringtoneReceiver, 
                    filter);
            }
        }

        if (playlistManagerReceiver == null)
        {
            // These action names carry the Audio39382 PlaylistManager prefix, matching the intents
            // this class sends to Audio39382_PlaylistManager.
            IntentFilter filter = new IntentFilter("com.dalvitix.dev10.englishaudiobiblecev.Audio39382.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.dalvitix.dev10.englishaudiobiblecev.Audio39382.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.dalvitix.dev10.englishaudiobiblecev.Audio39382.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.dalvitix.dev10.englishaudiobiblecev.Audio39382.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.dalvitix.dev10.englishaudiobiblecev.Audio39382.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null)
            {
                broadcastManager.registerReceiver(
                    playlistManagerReceiver, 
                    filter);
            }
        }

        // Drawn once with the current state; the values are filled in again when the service
        // connects.
        refreshPlayerUi();
	}

    @Override
    protected void onRestart()
    {
        super.onRestart();

        // On return from the background, the playlist manager's last status decides what to
        // reload. EXPANDED re-expands, and SAVED reloads the file if it is under a day old.
        if (playlistExpandable)
        {
            // Ads are refreshed only on this path, and only for expandable playlists.
            AdManager.refresh();

            // Any other status starts no reload, and the playlist already in memory is kept as it
            // is.
            PlaylistStatus status = Audio39382_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED)
            {
                expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED)
            {
                loadPlaylistFile(86400000L);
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
        super.onPause();

        // The scroll position and track are persisted on every pause, because the process may be
        // killed afterwards.
        savePlaylistPosition();

        retained = false; 
    }

    @Override
    public final void refreshAds()
    {
        super.refreshAds();

        AdManager.loadBanner(
            this, 
            (LinearLayout)findViewById(R.id.contentAdLayout));
    }

    @Override
    protected void onStop()
    {
        super.onStop();

        // Save only when the manager is not already writing or expanding, so two writers never
        // target Audio39382_playlist.json at once.
        if (playlistExpandable && 
            !Audio39382_PlaylistManager.isSavingOrExpanding(this))
        {
            // savePlaylistFile hands the current playlist, with its shuffle and repeat modes, to
            // the manager to be written, so the next cold start can load it within the one-day
            // window.
            savePlaylistFile();
        }

        if (loadTask != null)
        {
            // cancel(true) may interrupt the background work, and a cancelled AsyncTask does not
            // run onPostExecute, so no stale list redraw reaches a stopped screen.
            loadTask.cancel(true);
            loadTask = null;
        }

        // Unbinding is tied to onStop to match the bind in onStart. Playback continues only if the
        // service was also started.
        if (serviceBound)
        {
            unbindService(playbackConnection);
            serviceBound = false;
            serviceBinding = false;
        }

        if (audioServiceReceiver != null)
        {
            // With the receivers gone, broadcasts sent while the screen is stopped are missed.
            // onServiceConnected redraws from the service's current state after the next start,
            // which makes up for them.
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (ringtoneReceiver != null)
        {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistManagerReceiver != null)
        {
            broadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // Cleared so the next refreshPlayerUi or setTrackTitle looks the views up again after
        // restart.
        titleView = null;
        seekBar = null;

        // The spinner is collapsed and progressPending is cleared, so a restart shows no leftover
        // progress unless a new expand request sets it again.
        hideRefreshItem();
    }

    @Override
    protected void onDestroy()
    {
        if (infoTask != null)
        {
            // Any running fetch is cancelled and the pending item dropped, since the dialogs and
            // handler work they would lead to belong to this activity.
            infoTask.cancel(true);
            infoTask = null;
        }

        pendingItem = null;
        audioService = null;

        // Stops the BlinkTimer so it no longer toggles the current-time view after the activity is
        // gone.
        stopTitleBlink();

        super.onDestroy();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        retained = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState)
    {
        super.onSaveInstanceState(savedInstanceState);

        // The parcelable is written only when non-null; onCreate treats its presence as an
        // interrupted track-info fetch.
        if (pendingItem != null)
        {
            savedInstanceState.putParcelable(
                BUNDLE_KEY_GETTING_TRACK_INFO, 
                pendingItem);
        }
        // lastInvalidUrl is written even when it is null, and onCreate then reads null back, so
        // isNewInfoUrl treats every non-null URL as new.
        savedInstanceState.putString(
            BUNDLE_KEY_LAST_BAD_7_HTML, 
            lastInvalidUrl);
        savedInstanceState.putBoolean(
            BUNDLE_KEY_SHOWING_TRACK_INFO, 
            showingTrackInfo);
        // The scroll offset is read from the live dialog; if the dialog is closed, the previous
        // value is kept.
        if (showingTrackInfo && 
            trackInfoView != null)
        {
            View scrollView = 
                trackInfoView.findViewById(
                    R.id.scrollview);
            if (scrollView != null)
            {
                trackInfoScrollY = scrollView.getScrollY();
                savedInstanceState.putInt(
                    BUNDLE_KEY_TRACK_INFO_PREFIX + "ScrollY", 
                    trackInfoScrollY);
            }
        }

        // The dialog texts are saved whether or not the dialog is open, so a dialog restored after
        // recreation shows the same values without a new fetch.
        savedInstanceState.putString(
            BUNDLE_KEY_TRACK_INFO_PREFIX + "Title", 
            infoTitle);
        savedInstanceState.putString(
            BUNDLE_KEY_TRACK_INFO_PREFIX + "Album", 
            infoAlbum);
        savedInstanceState.putString(
            BUNDLE_KEY_TRACK_INFO_PREFIX + "Artist", 
            infoArtist);
        savedInstanceState.putString(
            BUNDLE_KEY_TRACK_INFO_PREFIX + "Year", 
            infoYear);
        savedInstanceState.putString(
            BUNDLE_KEY_TRACK_INFO_PREFIX + "Shoutcast", 
            infoShoutcast);
        savedInstanceState.putString(
            BUNDLE_KEY_TRACK_INFO_PREFIX + "Description", 
            infoDescription);
        savedInstanceState.putBoolean(
            BUNDLE_KEY_START_PROGRESS_WHEN_ACTION_READY, 
            progressPending);
        savedInstanceState.putBoolean(
            BUNDLE_KEY_NEED_REFRESH_ACTION, 
            needRefresh);
        savedInstanceState.putBoolean(
            BUNDLE_KEY_PLAYLIST_IS_EXPANDABLE, 
            playlistExpandable);
        // statusText brings back the title line; onCreate shows it before the service reconnects,
        // so the screen does not flash the placeholder.
        savedInstanceState.putString(
            BUNDLE_KEY_STATUS_TEXT, 
            statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Asks the playlist manager to rebuild the playlist from the track arrays, then save it. The
     * base playlist is handed over through a static setter before the service starts, so the
     * service can find it.
     */
    private void expandPlaylist()
    {
        // The EXPAND action goes to the manager service, and its outcome returns as a
        // PLAYLIST_EXPANDED broadcast or an ERROR broadcast with the ERROR_EXPANDING status.
        Intent intent = new Intent(
            "com.dalvitix.dev10.englishaudiobiblecev.Audio39382.PlaylistManager.action.EXPAND", 
            null, 
            getApplicationContext(), 
            Audio39382_PlaylistManager.class);

        // The base playlist has the same path, modes and id as the fixed one built in onCreate,
        // but no tracks; the manager gets the track arrays by resource id in the extras below.
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.path = "Audio39382/playlist_341947_214224_39382";
        builder.loadMode = Playlist.LoadMode.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.id = getClass().getName();
        // Must come before startService below, or the service could run without the base playlist.
        Audio39382_PlaylistManager.setCurrentPlaylist(builder.build());

        // Only resource ids travel in these extras, not the array contents.
        intent.putExtra(
            "com.dalvitix.dev10.englishaudiobiblecev.PlaylistManager.extra.FILES_RES_ID",
            R.array.Audio39382_track_files);
        intent.putExtra(
            "com.dalvitix.dev10.englishaudiobiblecev.PlaylistManager.extra.TITLES_RES_ID",
            R.array.Audio39382_track_titles);
        intent.putExtra(
            "com.dalvitix.dev10.englishaudiobiblecev.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
            R.array.Audio39382_track_descriptions);
        intent.putExtra(
            "com.dalvitix.dev10.englishaudiobiblecev.PlaylistManager.extra.TRACK_TYPES_RES_ID",
            R.array.Audio39382_track_types);
        // The same file name is used by loadPlaylistFile, savePlaylistFile and the
        // download-and-play load intent, so all three refer to one saved playlist.
        intent.putExtra(
            "com.dalvitix.dev10.englishaudiobiblecev.PlaylistManager.extra.FILENAME",
            "Audio39382_playlist.json");
        intent.putExtra(
            "com.dalvitix.dev10.englishaudiobiblecev.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
            true);

        // startService hands the work off and returns at once, so this method ends long before the
        // expanded playlist is ready.
        startService(intent);

        // The spinner stays up until PLAYLIST_EXPANDED or an ERROR_EXPANDING broadcast hides it.
        showRefreshItem();
    }

    /**
     * Binds the playlist to the list, restores the saved scroll position, and then handles any
     * pending auto-play once both the playlist and the service are available.
     */
    private void refreshList()
    {
        // Returns early only when the layout has no list.
        if (recyclerView == null) return;

        // The adapter is created once; later calls only swap its playlist, so scroll state
        // survives.
        if (recyclerView.getAdapter() == null)
        {
            // This activity is passed three times, as the adapter's context and as its
            // context-menu and item-click handler, which is why the class implements both adapter
            // interfaces.
            PlaylistAdapter listAdapter = new PlaylistAdapter(
                this, 
                this, 
                this, 
                playlist,
                R.layout.audio_list_row_audio39382);
            recyclerView.setAdapter(listAdapter);
        }
        else
        {
            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
            if (adapter != null)
            {
                adapter.setPlaylist(playlist);
            }
        }

        // restore saved position
		SharedPreferences pref = getPreferences(MODE_PRIVATE);
        if (pref != null)
        {
            // Defaults to the top when nothing was saved by savePlaylistPosition.
            int index = pref.getInt("listIndex", 0);
            if (layoutManager != null)
            {
                // The row saved by savePlaylistPosition is brought into view, so a list left at
                // row 12 reopens at row 12.
                layoutManager.scrollToPosition(index);
            }
        }

        // attempt auto play if requested
        if (playlist != null &&
            audioService != null)
        {
            // An explicit track number from the intent takes priority over the play-first-track
            // flag.
            if (autoPlayIndex >= 0)
            {
                boolean isCurrentPlaylist = playlist.matches(audioService.getPlaylist());

                // Auto-play never interrupts running playback, and does not take over a paused
                // session of the same playlist. It only starts when stopped, or when paused on a
                // different playlist.
                if (audioService.isStopped() ||
                    (audioService.isPaused() && !isCurrentPlaylist))
                {
                    playTrackAt(autoPlayIndex);
                }
                // Cleared whether or not it played, so a later refresh never replays it.
                autoPlayIndex = -1;
            }
            else
            {
                // With neither an index nor the flag set, nothing plays, and the early return also
                // skips the flag reset below, which is already false in that case.
                if (!autoPlayPending)
                {
                    return;
                }
                boolean isCurrentPlaylist = playlist.matches(audioService.getPlaylist());

                if (audioService.isStopped() ||
                    (audioService.isPaused() && !isCurrentPlaylist))
                {
                    playTrackAt(0);
                }
            }
            autoPlayPending = false;
        }
    }

    @Override
    public final void onItemClick(
        int trackNumber)
    {
        // Negative positions come from rows without a track and are ignored.
        if (trackNumber < 0) return;

        // playTrackAt starts the tapped track from the beginning, even when it is the track
        // already playing.
        playTrackAt(trackNumber);

        // These two calls have no effect; their results are discarded.
        getEventName();
        getString(R.string.Audio39382_activity_title);
        // The event is logged with action Play and label Audio39382, the same as the play button
        // and the play items of the context menu, so all play starts count together.
        Analytics.logEvent(
            EVENT_CATEGORY,
            "Play",
            "Audio39382");
    }

    /**
     * Makes trackNumber current and starts it in the service with resume turned off, so it starts
     * from 0. If the service is not bound yet, it binds through the same intent, and
     * onServiceConnected draws the UI.
     */
    private void playTrackAt(
        int trackNumber)
    {
        if (playlist != null)
        {
            // The local index moves first, even if the item lookup below fails and nothing plays,
            // so the list selection still follows the request.
            playlist.setCurrentIndex(trackNumber);
        }
        // The item is looked up through the adapter, so the index must be an adapter position; an
        // out-of-range value depends on the adapter's getItem.
        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        // The adapter is read from recyclerView without a null check. A missing item or a missing
        // service makes the rest of the method do nothing.
        AudioItem item = adapter != null ? (AudioItem)adapter.getItem(trackNumber) : null;
        if (item != null &&
            audioService != null)
        {
            // The service receives this playlist before the PLAY intent, so TRACK_INDEX counts
            // positions in this playlist and not in whatever the service held before.
            audioService.setPlaylist(playlist);
            // Position 0 and resume off mean a click always starts the track from the beginning.
            audioService.retryCount = 0;
            audioService.setAutoPlay(false);
            // The action and the class both come from the service object, so the intent goes to
            // the service class that is actually bound.
            Intent intent = new Intent(
                audioService.getPlayAction(), 
                null, 
                this, 
                audioService.getClass());
            intent.putExtra(
                "com.dalvitix.dev10.englishaudiobiblecev.extra.TRACK_INDEX", 
                trackNumber);
            startService(intent);
            // Forces setTrackTitle to look up the title view again on the next refresh.
            titleView = null;

            if (!serviceBound)
            {
                serviceBinding = true;
                bindService(
                    intent, 
                    playbackConnection, 
                    Context.BIND_AUTO_CREATE);
                return;
            }
            // When already bound, the controls are redrawn now for the new track; the PLAYING
            // broadcast refreshes them again once playback really starts.
            refreshPlayerUi();
        }
    }

    private SharedPreferences getPlayerPrefs()
    {
        // One preference file serves every instance of this screen, so the stored shuffle and
        // repeat choices apply to whichever playlist is loaded.
        return getSharedPreferences(
            "com.dalvitix.dev10.englishaudiobiblecev.AudioActivity", 
            MODE_PRIVATE);
    }

    /**
     * Pushes the repeat mode to the service, the local playlist and the indicator, then stores it.
     * A null or empty message shows no toast.
     */
    private void setRepeatMode(
        Playlist.RepeatMode repeatMode, 
        String message)
    {
        if (audioService != null)
        {
            // The service, local playlist, indicator and preference are updated in that order; a
            // missing service skips only the first step, and the stored mode still reaches the
            // service later through the playlist.
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null)
        {
            playlist.repeatMode = repeatMode;
        }
        updateRepeatIndicator(repeatMode);
        SharedPreferences prefs = getPlayerPrefs();
        if (prefs != null)
        {
            final SharedPreferences.Editor prefsEditor = prefs.edit();
            if (prefsEditor != null)
            {
                prefsEditor.putString(
                    DEFAULT_PLAYER_REPEAT_MODE_KEY, 
                    repeatMode.name());
                // commit writes synchronously, so getRepeatMode reads the new value right away.
                prefsEditor.commit();
            }
        }

        if (message != null &&
            message.length() > 0)
        {
            showToast(message);
        }
    }

    /**
     * Applies the shuffle mode to the local playlist and to the service's playlist. When the two
     * are the same object's contents, the service copy is not shuffled a second time.
     */
    private void setShuffleMode(
        Playlist.ShuffleMode shuffleMode, 
        String message)
    {
        if (playlist != null)
        {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE)
            {
                // Choosing SEQUENTIAL only changes the mode; the track order produced by an
                // earlier shuffle stays as it is.
                playlist.shuffle();
            }
        }

        // When onServiceConnected adopted the service's instance, pl is this same object, so
        // hasSameOrder holds right after the shuffle above and it is not shuffled twice.
        Playlist pl = audioService != null ? audioService.getPlaylist() : null;

        if (pl != null)
        {
            pl.shuffleMode = shuffleMode;
            // hasSameOrder keeps the service's playlist from being shuffled again when it is the
            // local one just shuffled.
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE &&
                (playlist != null ? !pl.hasSameOrder(playlist) : true))
            {
                pl.shuffle();
            }
        }

        updateShuffleIndicator(shuffleMode);
        SharedPreferences prefs = getPlayerPrefs();
        if (prefs != null)
        {
            final SharedPreferences.Editor prefsEditor = prefs.edit();
            if (prefsEditor != null)
            {
                prefsEditor.putString(
                    DEFAULT_PLAYER_SHUFFLE_MODE_KEY, 
                    shuffleMode.name());
                // Stored by enum name; onPrepareOptionsMenu and onClick read it back through
                // getShuffleMode.
                prefsEditor.commit();
            }
        }

        if (message != null &&
            message.length() > 0)
        {
            showToast(message);
        }
    }

    /**
     * Reads the stored repeat mode, defaulting to OFF. A stored name that is not a RepeatMode
     * constant makes valueOf throw IllegalArgumentException. The null fallbacks run only when no
     * prefs are available.
     */
    private Playlist.RepeatMode getRepeatMode()
    {
        Playlist.RepeatMode repeatMode = null;

        SharedPreferences prefs = getPlayerPrefs();
        if (prefs != null)
        {
            repeatMode = Playlist.RepeatMode.valueOf(prefs.getString(
                DEFAULT_PLAYER_REPEAT_MODE_KEY,
                Playlist.RepeatMode.OFF.name()));
        }

        if (repeatMode == null)
        {
            // first try to use loaded playlist
            if (playlist != null)
            {
                repeatMode = playlist.repeatMode;
            }
            // next try to use current audio service
            else if (audioService != null)
            {
                repeatMode = audioService.getRepeatMode();
            }
            // reset to default
            else
            {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }

        return repeatMode;
    }

    /**
     * Same lookup as getRepeatMode, for the shuffle mode, with SEQUENTIAL as the default.
     */
    private Playlist.ShuffleMode getShuffleMode()
    {
        Playlist.ShuffleMode shuffleMode = null;

        SharedPreferences prefs = getPlayerPrefs();
        if (prefs != null)
        {
            shuffleMode = Playlist.ShuffleMode.valueOf(prefs.getString(
                DEFAULT_PLAYER_SHUFFLE_MODE_KEY, 
                Playlist.ShuffleMode.SEQUENTIAL.name()));
        }

        if (shuffleMode == null)
        {
            // first try to use loaded playlist
            if (playlist != null)
            {
                shuffleMode = playlist.shuffleMode;
            }
            // next try to use current audio service
            else if (audioService != null)
            {
                shuffleMode = audioService.getShuffleMode();
            }
            // reset to default
            else
            {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return shuffleMode;
    }

    /**
     * Stores the first fully visible row; it is 0 when none is fully visible (NO_POSITION, which
     * is -1). Also stores the playlist's state and current track.
     */
    private void savePlaylistPosition()
    {
        if (layoutManager == null) return;

        // Only a fully visible row counts, so a partly scrolled top row is skipped and the row
        // below it is stored.
        int previouslyViewedItem = layoutManager.findFirstCompletelyVisibleItemPosition();
        if (previouslyViewedItem == RecyclerView.NO_POSITION)
        {
            previouslyViewedItem = 0;
        }

        // store current position
        SharedPreferences pref = getPreferences(MODE_PRIVATE);
        if (pref != null)
        {
            SharedPreferences.Editor prefsEditor = pref.edit();
            if (prefsEditor != null)
            {
                prefsEditor.putInt("listIndex", previouslyViewedItem);

                if (playlist != null)
                {
                    // playerState is stored by enum name, and currentTrack as the playlist's
                    // index, which is -1 when there is no current track.
                    prefsEditor.putString("playerState", playlist.playerState.name());
                    prefsEditor.putInt("currentTrack", playlist.getCurrentIndex());
                }

                prefsEditor.commit();
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        // inflate the menu. this adds items to the action bar if it is present
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (shareActionEnabled)
        {
            MenuItem share = menu.findItem(R.id.share);
            if (share != null)
            {
                // The inner check repeats the outer one; it only adds the icon.
                share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                if (share != null)
                {
                    share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    share.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else
        {
            // With sharing off, the share item is removed from the menu rather than hidden.
            menu.removeItem(R.id.share);
        }

        // Without needRefresh the refresh item is removed and refreshItem is nulled, so show and
        // hide calls become flag-only.
        if (needRefresh)
        {
            // The item is found before the pending request is replayed, so showRefreshItem can
            // expand its action view instead of only setting the flag again.
            refreshItem = menu.findItem(R.id.refresh);
            if (progressPending)
            {
                showRefreshItem();
            }
        }
        else
        {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        // Ends with the base class's createOptionsMenu rather than super.onCreateOptionsMenu.
        return super.createOptionsMenu(inflater, menu);
    }

    @Override
    public boolean onPrepareOptionsMenu(
        Menu menu)
    {
        // onPrepareOptionsMenu runs before each display of the menu, so the checked items follow
        // modes that were changed through the indicator buttons in between.
        MenuItem item = menu.findItem(R.id.shuffle_mode);
        if (item != null)
        {
            SubMenu subMenu = item.getSubMenu();
            if (subMenu != null)
            {
                // Any mode other than SEQUENTIAL checks the "on" item.
                int currentlyCheckedId = getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ?
                    R.id.shuffle_mode_off :
                    R.id.shuffle_mode_on;
                MenuItem idItem = subMenu.findItem(currentlyCheckedId);
                if (idItem != null)
                {
                    idItem.setChecked(true);
                }
            }
        }

        item = menu.findItem(R.id.repeat_mode);
        if (item != null)
        {
            SubMenu subMenu = item.getSubMenu();
            if (subMenu != null)
            {
                // OFF and any other value fall through to the off item.
                int currentMode = R.id.repeat_mode_off;
                switch (getRepeatMode()) {
                    case ONE_TRACK:
                        currentMode = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        currentMode = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                MenuItem idItem = subMenu.findItem(currentMode);
                if (idItem != null)
                {
                    idItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(
        MenuItem item)
    {
        boolean handled = false;

        Intent intent;

        switch (item.getItemId())
        {
            case R.id.goto_current_track:
                // isPlaylistPlaying proves that audioService is set; an index of -1 means the
                // service has no current track, and a toast is shown instead of scrolling.
                if (isPlaylistPlaying() && audioService.getPlaylist().getCurrentIndex() != -1)
                {
                    layoutManager.scrollToPosition(audioService.getPlaylist().getCurrentIndex());
                }
                else
                {
                    Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                }
                handled = true;
                break;

            case R.id.refresh:
                // The scroll position is saved first, because the expanded playlist replaces the
                // adapter's data.
                savePlaylistPosition();

                expandPlaylist();

                getEventName();
                getString(R.string.Audio39382_activity_title);
                Analytics.logEvent(
                    EVENT_CATEGORY,
                    "Refresh",
                    "Audio39382");
                // The detail call passes null as its third argument.
                Analytics.logDetail(
                    EVENT_CATEGORY,
                    "Refresh",
                    null);

                handled = true;
                break;

            case R.id.repeat_mode_all:
                // Repeat changes from the menu are ignored until a playlist exists, and the click
                // is then passed to super.
                if (playlist != null)
                {
                    // No message is passed, so repeat changes from the menu show no toast, unlike
                    // taps on the repeat indicator.
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_off:
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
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

            case R.id.share:
                // The share text is built from the service's current track first, then from the
                // local current item, and finally from the label fallback.
                String nowPlayingText = "";
                if (audioService != null &&
                    audioService.hasTrack())
                {
                    // The no_track placeholder is never shared as if it were a title.
                    String title = audioService.getNowPlayingText();
                    if (title != null &&
                        title.length() > 0 &&
                        !title.equals(getString(R.string.no_track)))
                    {
                        nowPlayingText = getString(
                            R.string.listening_to, 
                            title);
                    }

                    AudioItem item2 = audioService.getCurrentItem();
                    if (item2 != null &&
                        item2.hasShareableUri())
                    {
                        // The title sentence and the URI are joined by a space; when there is no
                        // title text, the URI stands alone.
                        if (nowPlayingText.length() > 0) nowPlayingText += " ";
                        nowPlayingText += item2.uri;
                    }
                }
                else if (playlist != null &&
                    playlist.getCurrentIndex() != -1)
                {
                    // getNowPlayingText returns the whole listening_to sentence, so this branch
                    // yields wrapped text even for an item with no title or URI, and the fallback
                    // below does not run after it.
                    nowPlayingText = getNowPlayingText(playlist.getCurrentItem());
                }
                // Final fallback: label text for currentIndex.
                if (nowPlayingText.length() == 0)
                {
                    nowPlayingText = getString(
                        R.string.listening_to, 
                        PlaybackLabels.getLabel(
                            this, 
                            currentIndex));
                }

                // ACTION_SEND with text/plain lets the system offer every app that accepts shared
                // text.
                intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(
                    Intent.EXTRA_TEXT,
                    nowPlayingText);
                startActivity(intent);

                handled = true;
                break;

            // Shuffle items leave handled false, so super also receives the click after the mode
            // is set.
            case R.id.shuffle_mode_off:
                setShuffleMode(
                    Playlist.ShuffleMode.SEQUENTIAL, 
                    null);
                break;

            case R.id.shuffle_mode_on:
                setShuffleMode(
                    Playlist.ShuffleMode.SHUFFLE, 
                    null);
                break;

            case R.id.stop:
                if (audioService != null)
                {
                    // Stop goes to the service even when it plays another screen's playlist.
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                handled = true;
                break;

            default:
                break;
        }

        // Unhandled items, including the two shuffle choices, go on to the base class.
        return handled ? true : super.onOptionsItemSelected(item);
    }

    private ServiceConnection playbackConnection = new ServiceConnection()
    {
        @Override
        public final void onServiceConnected(
            ComponentName name, 
            IBinder service)
        {
            // The binder exposes the service through a reference; get() may return null, which the
            // later checks allow for.
            audioService = (AudioService)((ServiceBinder)service).service.get();
            serviceBound = true;
            // The controls are drawn before the playlist sync below, so they first show whatever
            // the service held at connect time.
            refreshPlayerUi();
            shouldPollProgress();

            if (audioService != null &&
                isPlaylistPlaying() && 
                audioService.getState() == AudioService.PlaybackState.Paused)
            {
                // A paused session of this playlist makes the current time blink, just as a Paused
                // broadcast would.
                titleBlinker.start();
            }

            // If the playlist has not loaded yet, this block is skipped; PLAYLIST_LOADED later
            // hands the playlist to the service through syncServicePlaylist.
            if (playlist != null &&
                audioService != null)
            {
                Playlist currentPlaylist = audioService.getPlaylist();
                if (currentPlaylist != null &&
                    currentPlaylist.size() != 0)
                {
                    // When the service already plays an equivalent playlist, its instance is
                    // adopted, so the list shows the live current index and state.
                    if (playlist.matches(currentPlaylist))
                    {
                        // From here on, shuffle and index changes made on playlist apply to the
                        // service's live copy directly.
                        playlist = currentPlaylist;

                        audioService.retryCount = 0;
                        // isCacheEnabled returns a constant false, so the service's auto-play is
                        // switched off here.
                        audioService.setAutoPlay(isCacheEnabled());
                        isCacheEnabled();

                        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                        if (adapter != null)
                        {
                            adapter.setPlaylist(currentPlaylist);
                        }
                    }
                }
                else
                {
                    // An empty or missing service playlist is replaced by this one, and the retry
                    // count is reset.
                    audioService.setPlaylist(playlist);
                    audioService.retryCount = 0;
                    audioService.setAutoPlay(isCacheEnabled());
                }
                isCacheEnabled();

                // Auto-play deferred from onCreate runs here, because it needs the service.
                if (autoPlayIndex >= 0)
                {
                    playTrackAt(autoPlayIndex);
                    autoPlayIndex = -1;
                    autoPlayPending = false;
                }
                else if (autoPlayPending)
                {
                    playTrackAt(0);
                    autoPlayPending = false;
                }
            }

            // The indicators are redrawn from the stored preferences once the service is known.
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(
            ComponentName name)
        {
            // Only the flag is cleared; audioService keeps its last value, and the next onStart
            // binds again because both flags are then false.
            serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection()
    {
        @Override
        public final void onServiceConnected(
            ComponentName name, 
            IBinder service)
        {
            // The binder's service reference is read the same way as for playback.
            audioCacheService = (AudioCacheService)((ServiceBinder)service).service.get();
            cacheBound = true;
            // Sets the shared cache file, then this screen's own file.
            audioCacheService.loadAndMerge("audio_cache.dat");
            audioCacheService.selectCacheFile("Audio39382_cache.dat");
            isCacheEnabled();
        }

        @Override
        public final void onServiceDisconnected(
            ComponentName name)
        {
            // A disconnect clears the bound flag and any pending request; audioCacheService keeps
            // its last value.
            cacheBound = false;
            pendingCacheRequest = null;
            isCacheEnabled();
        }
    };

    /**
     * Updates the seek bar once per second while playing. It stops rescheduling when playback
     * stops, and reposts itself on the seek bar, so the callback goes with the view.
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
                    // The position uses the same unit as getDuration, which refreshPlayerUi set as
                    // the seek bar's maximum, so the bar fills in proportion.
                    int position = audioService.getCurrentPosition();
                    // -1 means no position is known; the seek bar is set to -1 as well, and the
                    // time shows 0:00.
                    if (position != -1)
                    {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    }
                    else
                    {
                        seekBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }

                    if (audioService.isPlaying())
                    {
                        // Each tick schedules the next only while playing, so a pause or stop ends
                        // the loop after one last update.
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                    return;
                }
                shouldPollProgress();
            }
        }
    };

    /**
     * True only when the service's playlist matches this screen's playlist; controls and
     * broadcasts act only in that case.
     */
    private boolean isPlaylistPlaying()
    {
        return audioService != null && playlist != null && 
            playlist.matches(audioService.getPlaylist());
    }

    @Override
    public final void onCreateItemContextMenu(
        ContextMenu menu,
        int position)
    {
        // Menu group ids pick the handler in onContextItemSelected: 6 is info, 1 ringtone, 2
        // notification, 3 alarm, 4 share. The item id carries the track position.
        if (playlist != null && playlist.isValidIndex(position))
        {
            // A null item still gets the enabled entries, under a generic header and without the
            // track info entry.
            AudioItem item = playlist.getItem(position);
            if (item != null)
            {
                menu.setHeaderTitle(item.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            }
            else
            {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // Ringtone is offered only on devices with a phone type.
            if (ringtoneEnabled && isPhoneDevice())
            {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationEnabled)
            {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled)
            {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled)
            {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Builds "title (album, artist, year)" with the empty parts left out. For example, title A,
     * artist B and year 2 give "A (B, 2)". Ad hoc items get their URL appended. Without a title
     * the URL is used, and the result is wrapped in listening_to.
     */
    private String getNowPlayingText(AudioItem item)
    {
        String text = "";

        if (item != null)
        {
            String title = item.title;
            // A title always takes this branch, even without album, artist or year; only a missing
            // or empty title falls back to the URI.
            if (title != null && title.length() > 0)
            {
                boolean hasAlbum = false;
                boolean hasArtist = false;
                boolean hasYear = false;

                String album = item.album;
                if (album != null && album.length() > 0)
                {
                    hasAlbum = true;
                }

                String artist = item.artist;
                if (artist != null && artist.length() > 0)
                {
                    hasArtist = true;
                }

                String year = item.year;
                if (year != null && year.length() > 0)
                {
                    hasYear = true;
                }

                if (hasAlbum || hasArtist || hasYear)
                {
                    // The parts are joined with a comma and a space inside the parentheses, always
                    // in album, artist, year order: title T with album A and year 2 gives T (A,
                    // 2).
                    String fullName = title + " (";
                    if (hasAlbum)
                    {
                        fullName += album;
                        if (hasArtist)
                        {
                            fullName += ", " + artist;
                        }
                        if (hasYear)
                        {
                            fullName += ", " + year;
                        }
                    }
                    else if (hasArtist)
                    {
                        fullName += artist;
                        if (hasYear)
                        {
                            fullName += ", " + year;
                        }
                    }
                    else if (hasYear)
                    {
                        fullName += year;
                    }

                    fullName += ")";

                    title = fullName;
                }

                if (!item.hasShareableUri())
                {
                    text = title;
                }
                else // append the stream url
                {
                    if (title.length() > 0) title += " ";
                    title += item.uri;
                    text = title;
                }
            }
            else
            {
                String trackUrl = item.uri;
                if (trackUrl != null && trackUrl.length() > 0)
                {
                    text = item.uri;
                }
            }
        }

        // With neither title nor URI, text stays empty and listening_to is filled with an empty
        // string.
        return getString(R.string.listening_to, text);
    }

    @Override
    public void onClick(View view)
    {
        if (view == null) return;

        int id = view.getId();
        if (id == R.id.play)
        {
            if (audioService != null)
            {
                // Play gives the service this playlist and asks for its current index, or 0 when
                // there is no playlist, with the retry count reset first.
                audioService.setPlaylist(playlist);
                audioService.retryCount = 0;
                Intent intent = new Intent(
                    audioService.getPlayAction(), 
                    null, 
                    this, 
                    audioService.getClass());
                intent.putExtra(
                    "com.dalvitix.dev10.englishaudiobiblecev.extra.TRACK_INDEX", 
                    playlist != null ? playlist.getCurrentIndex() : 0);
                intent.putExtra(
                    "com.dalvitix.dev10.englishaudiobiblecev.extra.PLAYER_TYPE", 
                    0);
                startService(intent);

                getEventName();
                getString(R.string.Audio39382_activity_title);
                Analytics.logEvent(
                    EVENT_CATEGORY,
                    "Play",
                    "Audio39382");
            }
        }
        else if (id == R.id.pause)
        {
            if (audioService != null)
            {
                // Pause and stop go to the service whether or not it plays this playlist.
                startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
            }
        }
        else if (id == R.id.stop)
        {
            if (audioService != null)
            {
                startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
            }
        }
        else if (id == R.id.prev)
        {
            // With a matching live playlist, prev and next go to the service; otherwise they only
            // move the local selection, and the list is redrawn.
            if (isPlaylistPlaying())
            {
                startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
            }
            else if (playlist != null)
            {
                // Without a matching live playlist, previous and next only move the local index
                // and redraw the list; nothing plays until a track is started.
                playlist.previous();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
            else
            {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else if (id == R.id.next)
        {
            if (isPlaylistPlaying())
            {
                startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
            }
            else if (playlist != null)
            {
                playlist.next(Playlist.AdvanceReason.MANUAL);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
            else
            {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else if (id == R.id.indicator_shuffle)
        {
            // The current mode is read from the preferences, so the toggle follows the last stored
            // choice rather than the service's playlist.
            if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
            {
                setShuffleMode(
                    Playlist.ShuffleMode.SHUFFLE,
                    getString(R.string.audio_shuffle_is_on));
            }
            else
            {
                setShuffleMode(
                    Playlist.ShuffleMode.SEQUENTIAL,
                    getString(R.string.audio_shuffle_is_off));
            }
        }
        else if (id == R.id.indicator_repeat)
        {
            // Tapping the indicator cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF.
            switch (getRepeatMode())
            {
                case OFF:
                    setRepeatMode(
                        Playlist.RepeatMode.ONE_TRACK,
                        getString(R.string.repeating_current_song));
                    break;
                case ONE_TRACK:
                    setRepeatMode(
                        Playlist.RepeatMode.ALL_TRACKS,
                        getString(R.string.repeating_all_songs));
                    break;
                case ALL_TRACKS:
                    setRepeatMode(
                        Playlist.RepeatMode.OFF,
                        getString(R.string.repeat_is_off));
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Shows the refresh progress, or, if the menu is not built yet, records the request in
     * progressPending for onCreateOptionsMenu.
     */
    private void showRefreshItem()
    {
        if (refreshItem != null)
        {
            // expandActionView shows the spinner, and the pending flag is cleared because the
            // request is now served.
            MenuItemCompat.expandActionView(refreshItem);
            progressPending = false;
            return;
        }
        progressPending = true;
    }

    private void hideRefreshItem()
    {
        if (refreshItem != null)
        {
            // The flag is cleared even without a menu item, so a later onCreateOptionsMenu shows
            // no spinner.
            MenuItemCompat.collapseActionView(refreshItem);
        }
        progressPending = false;
    }

    /**
     * visible plus a matching live playlist shows pause and hides play; every other case shows
     * play.
     */
    private void setPlayButtonsVisible(
        boolean visible)
    {
        boolean isButtonPressed = visible && isPlaylistPlaying();

        if (playButton == null)
        {
            // The lookups are repeated while the fields are null, because the controls stub may
            // not have produced the buttons.
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null)
        {
            if (isButtonPressed)
            {
                playButton.setVisibility(View.GONE);
            }
            else
            {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        // get pause button and update visibility
        if (pauseButton == null)
        {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null)
        {
            if (isButtonPressed)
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
     * Redraws the seek bar, times, title and buttons from the service. Without a service or a
     * matching playlist it resets to the "no track" state with a steady time. This also
     * reattaches the seek listener.
     */
    private void refreshPlayerUi()
    {
        // The seek bar is looked up on every call, which refills the field that onStop cleared.
        seekBar = (SeekBar) findViewById(
            R.id.seekbar);

        if (seekBar == null)
        {
            return;
        }

        // A screen whose playlist is not the one playing shows the idle state, even while another
        // playlist plays.
        if (audioService == null ||
            !isPlaylistPlaying())
        {
            seekBar.setEnabled(false);
            seekBar.setProgress(0);

            setPlayButtonsVisible(false);
            setCurrentTimeText("0:00");
            setTotalTimeText("0:00");
            setTrackTitle(getString(R.string.no_track));
            startTitleBlink();

            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null)
            {
                // notifyDataSetChanged rebinds every row against the current playlist state.
                adapter.notifyDataSetChanged();
            }

            return;
        }

        seekBar.setEnabled(true);

        if (audioService.hasTrack())
        {
            // If getDuration returns -1, the maximum is set to -1 as well, and the total time
            // below shows 0:00.
            seekBar.setMax(audioService.getDuration());
            // Keeps the title that a broadcast set (such as an error message) and replaces it only
            // when missing or the placeholder.
            if (titleView == null || 
                statusText == null ||
                statusText.equals(getString(R.string.no_track)))
            {
                setTrackTitle(audioService.getNowPlayingText());
            }

            // -1 marks an unknown position, and the bar then rests at 0.
            int pos = audioService.getCurrentPosition();
            if (pos != -1)
            {
                seekBar.setProgress(pos);
                setCurrentTimeText(TimeFormatter.format(pos));
            }
            else
            {
                seekBar.setProgress(0);
                setCurrentTimeText("0:00");
            }

            int duration = audioService.getDuration();
            if (duration != -1)
            {
                setTotalTimeText(TimeFormatter.format(duration));
            }
            else
            {
                setTotalTimeText("0:00");
            }

            // Polling starts only while playing; a paused track keeps showing its static position.
            if (audioService.isPlaying())
            {
                seekBar.postDelayed(progressUpdater, 1000L);
            }
        }
        else
        {
            seekBar.setProgress(0);
        }

        // A new listener replaces the old one on every refresh. It reads audioService when it
        // fires, not when it is attached, so it follows a later rebind.
        seekBar.setOnSeekBarChangeListener(
            new SeekBar.OnSeekBarChangeListener()
            {
                @Override
                public void onProgressChanged(
                    SeekBar seekBar, 
                    int progress, 
                    boolean fromUser) 
                {
                    // Only user drags seek, and only on the playlist the service is playing; the
                    // time label follows the drag in any case.
                    if (fromUser && 
                        audioService != null)
                    {
                        // A drag on a screen whose playlist is not the one playing moves only the
                        // label; no seek is sent to the service.
                        if (isPlaylistPlaying())
                        {
                            audioService.seekTo(progress);
                        }
                        setCurrentTimeText(TimeFormatter.format(progress));
                    }
                }

                @Override
                public void onStartTrackingTouch(
                    SeekBar seekBar) 
                {
                }

                @Override
                public void onStopTrackingTouch(
                    SeekBar seekBar) 
                {
                }
            });

        // isPlaying decides the final button state, and the playlist match that
        // setPlayButtonsVisible also needs always holds on this path.
        setPlayButtonsVisible(audioService.isPlaying());
    }

    /**
     * Asks the playlist manager to load Audio39382_playlist.json, rejecting it if older than
     * maxAgeMillis (0 forces a rebuild). The result arrives as PLAYLIST_LOADED or
     * PLAYLIST_NOT_LOADED.
     */
    private void loadPlaylistFile(
        long maxAgeMillis)
    {
        Intent intent = new Intent(
            "com.dalvitix.dev10.englishaudiobiblecev.Audio39382.PlaylistManager.action.LOAD", 
            null,
            this,
            Audio39382_PlaylistManager.class);

        // The manager reads the file name and maximum age from the extras; 86400000 ms accepts a
        // file saved up to one day ago.
        intent.putExtra(
            "com.dalvitix.dev10.englishaudiobiblecev.PlaylistManager.extra.FILENAME",
            "Audio39382_playlist.json");
        intent.putExtra(
            "com.dalvitix.dev10.englishaudiobiblecev.PlaylistManager.extra.MAX_AGE_MILLISECS",
            maxAgeMillis);
        startService(intent);
    }

    /**
     * The playlist is handed over through the static setter before the service starts.
     */
    private void savePlaylistFile()
    {
        Intent intent = new Intent(
            "com.dalvitix.dev10.englishaudiobiblecev.Audio39382.PlaylistManager.action.SAVE",
            null,
            this,
            Audio39382_PlaylistManager.class);
        intent.putExtra(
            "com.dalvitix.dev10.englishaudiobiblecev.PlaylistManager.extra.FILENAME",
            "Audio39382_playlist.json");
        // If the load has not come back yet, playlist is still null, and null is what the manager
        // receives.
        Audio39382_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    private void updateShuffleIndicator(
        Playlist.ShuffleMode shuffleMode)
    {
        ImageButton indicator = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (indicator != null)
        {
            // The SHUFFLE case only retints; it keeps the drawable already present.
            switch (shuffleMode) {
                case SHUFFLE:
                    // SHUFFLE is tinted with the primary color and SEQUENTIAL with the secondary,
                    // so on and off differ by tint; SEQUENTIAL also sets the shuffle icon again.
                    indicator.setColorFilter(
                        this.primaryColor, 
                        PorterDuff.Mode.SRC_IN);
                    break;
                case SEQUENTIAL:
                default:
                    indicator.setImageDrawable(getResources().getDrawable(
                        R.drawable.ic_shuffle_black_24dp));
                    indicator.setColorFilter(
                        this.secondaryColor, 
                        PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    private void updateRepeatIndicator(
        Playlist.RepeatMode repeatMode)
    {
        ImageView indicator = (ImageView)findViewById(R.id.indicator_repeat);
        if (indicator != null)
        {
            switch (repeatMode) {
                case ALL_TRACKS:
                    // ALL_TRACKS and OFF share the repeat icon and differ only by tint; ONE_TRACK
                    // switches to the repeat-one icon.
                    indicator.setImageDrawable(getResources().getDrawable(
                        R.drawable.ic_repeat_black_24dp));
                    // Replaced by the colour filter set on the next line.
                    indicator.setColorFilter(ThemeUtils.getAttributeColor(
                        this, R.attr.colorPrimary));
                    indicator.setColorFilter(
                        this.primaryColor, 
                        PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    indicator.setImageDrawable(getResources().getDrawable(
                        R.drawable.ic_repeat_one_black_24dp));
                    indicator.setColorFilter(
                        this.primaryColor, 
                        PorterDuff.Mode.SRC_IN);
                    break;
                case OFF:
                default:
                    indicator.setImageDrawable(getResources().getDrawable(
                        R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(
                        this.secondaryColor, 
                        PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Reuses one Toast, so quick taps replace the message instead of queuing toasts.
     */
    private void showToast(
        String info)
    {
        if (info == null || info.length() <= 0) return;

        if (toast == null)
        {
            // Made with an empty text and LENGTH_SHORT; setText then reuses the same instance for
            // every message.
            toast = Toast.makeText(this, "", 
                    Toast.LENGTH_SHORT);
        }

        if (toast != null)
        {
            toast.setText(info);
            toast.show();
        }
    }

    private void setTotalTimeText(String text)
    {
        if (totalTimeView == null)
        {
            // Views are looked up on first use and cached, so a missing view costs one lookup per
            // call until it is found.
            totalTimeView = (TextView) findViewById(
                R.id.time_total);
        }
        if (totalTimeView != null)
        {
            totalTimeView.setText(text);
        }
    }

    private void setCurrentTimeText(String text)
    {
        if (currentTimeView == null)
        {
            currentTimeView = (TextView) findViewById(
                R.id.time_current);
        }
        if (currentTimeView != null)
        {
            currentTimeView.setText(text);
        }
    }

    /**
     * statusText is kept in step with the view, so it survives recreation through the bundle.
     */
    private void setTrackTitle(String text)
    {
        // statusText is updated even when the view is missing, so the saved state still holds the
        // latest text.
        statusText = text;
        if (titleView == null)
        {
            titleView = (TextView) findViewById(
                R.id.track_title);
        }
        if (titleView != null)
        {
            titleView.setText(text);
        }
    }

    // toggles the visibility of the current time text
    private BlinkTimer titleBlinker = new BlinkTimer(new Runnable()
    {
        @Override
        public void run()
        {
            // blinkVisible is read before it flips: starting from false, the first tick hides the
            // time and the second shows it again.
            if (currentTimeView != null)
            {
                if (blinkVisible) currentTimeView.setVisibility(View.VISIBLE);
                else currentTimeView.setVisibility(View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Blinking stops only once the current-time view has been looked up; the view is then forced
     * visible.
     */
    private void startTitleBlink()
    {
        if (titleBlinker != null &&
            currentTimeView != null)
        {
            titleBlinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    private void stopTitleBlink()
    {
        if (titleBlinker != null)
        {
            titleBlinker.stop();
        }
    }

    private boolean isCachedFileAvailable(String fileName)
    {
        // The name is resolved to a path through the cache service and checked on disk at call
        // time; a null or empty name is false without any lookup.
        return audioCacheService != null &&
            fileName != null &&
            fileName.length() > 0 &&
            new File(audioCacheService.getFilePath(fileName)).exists();
    }

    /**
     * Hands newPlaylist to the service. If the service held a matching but different playlist, its
     * current track is carried over by index, or by item or URL if the index is out of step. The
     * playback state is copied in either case.
     */
    private void syncServicePlaylist(Playlist newPlaylist)
    {
        if (audioService != null && newPlaylist != null)
        {
            // Both callers set playlist to newPlaylist first, so the match below compares the
            // service's playlist with newPlaylist itself.
            Playlist currentPlaylist = audioService.getPlaylist();
            if (currentPlaylist != null)
            {
                Playlist.checkState();
                if (!currentPlaylist.matches(playlist))
                {
                    // A different playlist in the service is left alone: the return skips
                    // setPlaylist, so this screen never takes over another playlist's playback.
                    if (!currentPlaylist.isSamePlaylist(newPlaylist))
                    {
                        return;
                    }
                    // For example, when the service is on index 3 and item 3 is what it plays, 3
                    // is kept; if that item moved, indexOf finds its new position, and indexOfUri
                    // is the last try.
                    int index = currentPlaylist.getCurrentIndex();
                    // If the index does not point at the item the service is playing, the item is
                    // looked up by identity, then by URL; -1 leaves the current index unchanged.
                    if (index == -1 ||
                        !AudioItem.areSame(currentPlaylist.getItem(index), audioService.getCurrentItem()))
                    {
                        AudioItem item = audioService.getCurrentItem();
                        if (item != null)
                        {
                            index = newPlaylist.indexOf(item);
                            if (index == -1)
                            {
                                index = newPlaylist.indexOfUri(item.uri);
                            }
                        }
                        else
                        {
                            index = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(index))
                    {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // Whenever the service had a playlist, its playback state is copied over, so the
                // list shows the same state as the service.
                newPlaylist.playerState = audioService.getState();
            }
            // With no service playlist at all, newPlaylist is installed as it is.
            audioService.setPlaylist(newPlaylist);
            audioService.retryCount = 0;
        }
    }

    /**
     * These four flags are constants, and every call site discards their results.
     */
    private static boolean shouldRefreshPlayer()
    {
        return true;
    }

    private static boolean shouldPollProgress()
    {
        return false;
    }

    private static boolean shouldShowNowPlaying()
    {
        return true;
    }

    private static boolean isCacheEnabled()
    {
        return false;
    }

    @Override
    public boolean onContextItemSelected(
        MenuItem item) 
    {
        int itemId = item.getItemId();
        // Items with id -1 do not belong to a track and go to the base class.
        if (itemId == -1)
        {
            return super.onContextItemSelected(item);
        }

        // The group id picks the action and itemId is the track position; groups 1 to 4 and 6
        // match the ones set up in onCreateItemContextMenu.
        switch (item.getGroupId()) {
            case 1: // set ringtone
                // Each enabled flag is checked again here, so a menu built earlier cannot run an
                // action that is switched off.
                if (ringtoneEnabled)
                {
                    // WRITE_SETTINGS is obtained before the storage permission; only then can the
                    // sound be written.
                    if (canWriteSettings())
                    {
                        requestStoragePermissionAndSet(
                            REQUEST_SET_RINGTONE,
                            itemId);
                    }
                    else
                    {
                        // requestWriteSettings sends the user to the system settings screen;
                        // onActivityResult then continues with the storage step for the same item.
                        requestWriteSettings(
                            REQUEST_SET_RINGTONE,
                            itemId);
                    }
                }
                break;

            case 2: // set notification sound
                if (notificationEnabled)
                {
                    if (canWriteSettings())
                    {
                        requestStoragePermissionAndSet(
                            REQUEST_SET_NOTIFICATION,
                            itemId);
                    }
                    else
                    {
                        requestWriteSettings(
                            REQUEST_SET_NOTIFICATION,
                            itemId);
                    }
                }
                break;

            case 3: // set alarm sound
                if (alarmEnabled)
                {
                    if (canWriteSettings())
                    {
                        requestStoragePermissionAndSet(
                            REQUEST_SET_ALARM,
                            itemId);
                    }
                    else
                    {
                        requestWriteSettings(
                            REQUEST_SET_ALARM,
                            itemId);
                    }
                }
                break;

            case 4: // share
                if (shareEnabled)
                {
                    Intent shareIntent = null;
                    if (playlist != null)
                    {
                        // itemId is the track position passed in onCreateTrackContextMenu.
                        AudioItem item2 = playlist.getItem(itemId);
                        if (item2 != null)
                        {
                            String nowPlayingText = getNowPlayingText(item2);
                            if (nowPlayingText.length() == 0)
                            {
                                nowPlayingText = getString(
                                    R.string.listening_to, 
                                    PlaybackLabels.getLabel(
                                        this, 
                                        currentIndex));
                            }
                            shareIntent = 
                                new Intent(
                                    Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(
                                Intent.EXTRA_TEXT,
                                nowPlayingText);
                        }
                        else
                        {
                            Toast.makeText(this, 
                                R.string.error_could_not_get_selected_item, 
                                Toast.LENGTH_LONG).
                                show();
                        }
                    }
                    else
                    {
                        Toast.makeText(this, 
                            R.string.error_no_playlist, 
                            Toast.LENGTH_LONG).
                            show();
                    }

                    if (shareIntent != null)
                    {
                        startActivity(shareIntent);
                    }
                }
                break;

            case 6: // track info
                if (playlist != null)
                {
                    AudioItem item2 = playlist.getItem(itemId);
                    if (item2 != null)
                    {
                        // The result is discarded; streams and files both go through
                        // DIALOG_PROGRESS, and the stream case is told apart in onPrepareDialog.
                        item2.type.isLiveStream();
                        // pendingItem is set before showDialog, because onPrepareDialog reads it
                        // to pick and start the right fetch.
                        pendingItem = item2;
                        showDialog(DIALOG_PROGRESS);
                    }
                }
                break;

            case 11: // download and play item
                if (playlist != null)
                {
                    AudioItem item2 = playlist.getItem(itemId);
                    // Only cacheable, non-stream items can be downloaded.
                    if (item2 != null &&
                        item2.isDownloadable() &&
                        !item2.type.isLiveStream())
                    {
                        // A fresh request code for each PendingIntent keeps the system from
                        // reusing an earlier intent with different extras.
                        int actionCode = IdGenerator.next();
                        Playlist playlist2 = playlist;
                        String itemName = item2.title;
                        // The PLAY intent is not started here; it is wrapped in a PendingIntent
                        // and handed to the download request.
                        Intent playIntent = new Intent(
                            "com.dalvitix.dev10.englishaudiobiblecev.audio.action.PLAY", 
                            null, 
                            this, 
                            AudioService.class);
                        playIntent.putExtra(
                            "com.dalvitix.dev10.englishaudiobiblecev.extra.TRACK_INDEX", 
                            itemId);
                        playIntent.putExtra(
                            "com.dalvitix.dev10.englishaudiobiblecev.extra.PLAYER_TYPE", 
                            0);
                        if (playlist2 != null)
                        {
                            playIntent.putExtra(
                                "com.dalvitix.dev10.englishaudiobiblecev.extra.PLAYLIST_ID", 
                                playlist2.id);
                        }
                        playIntent.putExtra(
                            "com.dalvitix.dev10.englishaudiobiblecev.extra.PLAYLIST_MANAGER_PREFIX", 
                            Audio39382_PlaylistManager.getActionPrefix());
                        if (itemName != null && !itemName.isEmpty())
                        {
                            playIntent.putExtra(
                                "com.dalvitix.dev10.englishaudiobiblecev.extra.TITLE", 
                                itemName);
                        }

                        // A playlist LOAD intent for the same file travels inside the PLAY intent
                        // as its own PendingIntent, with another fresh request code.
                        Intent loadIntent = 
                            Audio39382_PlaylistManager.createLoadIntent(
                                this, 
                                "Audio39382_playlist.json");
                        playIntent.putExtra(
                            "com.dalvitix.dev10.englishaudiobiblecev.extra.PLAYLIST_LOAD_INTENT",
                            PendingIntent.getService(
                                this, 
                                IdGenerator.next(), 
                                loadIntent, 
                                0));

                        PendingIntent action = PendingIntent.getService(
                            this, 
                            actionCode, 
                            playIntent, 
                            0);
                        if (action != null)
                        {
                            // With a bound cache service the call is direct; otherwise the same
                            // request goes out as an intent.
                            if (audioCacheService != null)
                            {
                                audioCacheService.downloadFile(
                                    item2.uri, 
                                    false, 
                                    true, 
                                    action);
                            }
                            else
                            {
                                Intent intent = new Intent(
                                    "com.dalvitix.dev10.englishaudiobiblecev.AudioCache.action.DOWNLOAD", 
                                    null,
                                    getApplicationContext(),
                                    AudioCacheService.class);
                                intent.putExtra(
                                    "com.dalvitix.dev10.englishaudiobiblecev.extra.FROM_URI",
                                    item2.uri);
                                intent.putExtra(
                                    "com.dalvitix.dev10.englishaudiobiblecev.extra.AUTOPLAY",
                                    true);
                                intent.putExtra(
                                    "com.dalvitix.dev10.englishaudiobiblecev.extra.AUTOPLAY_INTENT",
                                    action);
                                startService(intent);
                            }

                            getEventName();
                            getString(R.string.Audio39382_activity_title);
                            Analytics.logEvent(
                                EVENT_CATEGORY,
                                "Play",
                                "Audio39382");
                        }
                        else
                        {
                            Toast.makeText(this, 
                                R.string.error_unable_to_start_audio_service, 
                                Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;

            case 12: // download item
                if (playlist != null)
                {
                    AudioItem item2 = playlist.getItem(itemId);
                    if (item2 != null &&
                        item2.isDownloadable() &&
                        !item2.type.isLiveStream())
                    {
                        if (audioCacheService != null)
                        {
                            // A plain download with no play action; the intent path sends AUTOPLAY
                            // false to match.
                            audioCacheService.downloadFile(
                                item2.uri);
                        }
                        else
                        {
                            Intent intent = new Intent(
                                "com.dalvitix.dev10.englishaudiobiblecev.AudioCache.action.DOWNLOAD", 
                                null,
                                getApplicationContext(),
                                AudioCacheService.class);
                            intent.putExtra(
                                "com.dalvitix.dev10.englishaudiobiblecev.extra.FROM_URI",
                                item2.uri);
                            intent.putExtra(
                                "com.dalvitix.dev10.englishaudiobiblecev.extra.AUTOPLAY",
                                false);
                            startService(intent);
                        }
                    }
                }
                break;

            case 13: // stop download
                // Cancelling needs the bound cache service; there is no intent path for it.
                if (playlist != null &&
                    audioCacheService != null)
                {
                    AudioItem item2 = playlist.getItem(itemId);
                    if (item2 != null)
                    {
                        audioCacheService.cancelDownload(
                            item2.uri);
                    }
                }
                break;

            case 14: // play item
            {
                // Groups 14 and 15 take the same path as a tap on the row.
                playTrackAt(itemId);

                getEventName();
                getString(R.string.Audio39382_activity_title);
                Analytics.logEvent(
                    EVENT_CATEGORY,
                    "Play",
                    "Audio39382");
                break;
            }

            case 15: // play item
            {
                playTrackAt(itemId);

                getEventName();
                getString(R.string.Audio39382_activity_title);
                Analytics.logEvent(
                    EVENT_CATEGORY,
                    "Play",
                    "Audio39382");
                break;
            }

            // Pause and stop act only when the item is the current track of the playlist the
            // service is playing.
            case 16: // pause item
                if (audioService != null &&
                    playlist != null &&
                    playlist.matches(audioService.getPlaylist()) &&
                    playlist.isCurrentIndex(itemId))
                {
                    // The retry count and auto-play are reset before the pause is sent.
                    audioService.retryCount = 0;
                    audioService.setAutoPlay(false);
                    startService(new Intent(
                        audioService.getPauseAction(), 
                        null, 
                        this, 
                        audioService.getClass()));
                }
                break;

            case 17: // stop item
                if (audioService != null &&
                    playlist != null &&
                    playlist.matches(audioService.getPlaylist()) &&
                    playlist.isCurrentIndex(itemId))
                {
                    audioService.retryCount = 0;
                    audioService.setAutoPlay(false);
                    startService(new Intent(
                        audioService.getStopAction(), 
                        null, 
                        this, 
                        audioService.getClass()));
                }
                break;

            case 18: // reset item progress
                if (audioService != null &&
                    playlist != null)
                {
                    boolean changed = false;

                    // Resetting progress on the playing track also seeks to 0; otherwise only the
                    // stored progress is cleared, and that requires the cache service.
                    if (playlist.matches(audioService.getPlaylist()) &&
                        playlist.isCurrentIndex(itemId))
                    {
                        audioService.retryCount = 0;
                        audioService.setAutoPlay(false);
                        // seekTo(0) rewinds the live track right away.
                        audioService.seekTo(0);
                        if (audioCacheService != null)
                        {
                            audioCacheService.setProgress(
                                playlist.getUri(itemId), 
                                0);
                        }

                        changed = true;
                    }
                    else if (audioCacheService != null)
                    {
                        audioCacheService.setProgress(
                            playlist.getUri(itemId), 
                            0);
                        changed = true;
                    }

                    // The list is redrawn only when something was actually reset.
                    if (changed)
                    {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                        {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;

            case 19: // remove item from storage
                if (playlist != null) 
                {
                    AudioItem item2 = playlist.getItem(itemId);
                    if (item2 != null)
                    {
                        if (audioCacheService != null)
                        {
                            // Deletion is a direct call when the cache service is bound, and
                            // otherwise a DELETE intent with the same URI.
                            audioCacheService.deleteFile(
                                item2.uri);
                        }
                        else
                        {
                            Intent intent = new Intent(
                                "com.dalvitix.dev10.englishaudiobiblecev.AudioCache.action.DELETE", 
                                null,
                                getApplicationContext(),
                                AudioCacheService.class);
                            intent.putExtra(
                                "com.dalvitix.dev10.englishaudiobiblecev.extra.FROM_URI",
                                item2.uri);
                            startService(intent);
                        }
                    }
                }
                break;

            default:
                return super.onContextItemSelected(item);
        }

        // Every matched group returns true, even when its checks failed and nothing happened.
        return true;
    }

    /**
     * Runs the sound action at once if storage write is granted. Otherwise it asks, showing a
     * rationale dialog first when the system recommends one. The request code is the sound type,
     * so onRequestPermissionsResult can resume it with pendingItemId.
     */
    private void requestStoragePermissionAndSet(
        int requestCode,
        int itemId)
    {
        // store these fields so requests can be repeated after declined request
        pendingRequestCode = requestCode;
        pendingItemId = itemId;

        int permissionCheck = ContextCompat.checkSelfPermission(
            this, 
            Manifest.permission.WRITE_EXTERNAL_STORAGE);

        // if permission already granted, perform the action
        if (permissionCheck == PackageManager.PERMISSION_GRANTED)
        {
            // The request code maps to the RingtoneManager type; an unknown code does nothing here
            // but still clears the pending state below.
            switch(requestCode) {
                case REQUEST_SET_RINGTONE:
                    setAudioAsSound(itemId, RingtoneManager.TYPE_RINGTONE);
                    break;
                case REQUEST_SET_NOTIFICATION:
                    setAudioAsSound(itemId, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case REQUEST_SET_ALARM:
                    setAudioAsSound(itemId, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }
            // Cleared after a direct run, so a later settings result cannot repeat it.
            pendingRequestCode = -1;
            pendingItemId = -1;

            return;
        }
        // if should show rationale for requesting permission, show a dialog.
        else if (ActivityCompat.shouldShowRequestPermissionRationale(
            this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) 
        {
            showPermissionDialog(
                getString(R.string.file_save_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(
                        DialogInterface dialog, 
                        int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // pendingRequestCode is reused as the permission request code, so
                                // onRequestPermissionsResult picks the same sound type.
                                ActivityCompat.requestPermissions(Audio39382.this,
                                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                    pendingRequestCode);
                                break;

                            default: // cancel the action for this request
                                pendingRequestCode = -1;
                                pendingItemId = -1;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) 
                    {
                        pendingRequestCode = -1;
                        pendingItemId = -1;
                    }
                }
            );
            return;
        }

        // When no rationale is needed, the system prompt is shown directly, and its result arrives
        // in onRequestPermissionsResult under the sound's code.
        ActivityCompat.requestPermissions(this,
            new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
            requestCode);
    }

    private void showPermissionDialog(
        String message,
        DialogInterface.OnClickListener listener,
        DialogInterface.OnCancelListener cancelListener)
    {
        // Message, then the same listener for both buttons, then the cancel listener; the listener
        // tells the buttons apart by which.
        new AlertDialog.Builder(this)
            .setMessage(message)
            .setPositiveButton(android.R.string.ok, listener)
            .setNegativeButton(android.R.string.cancel, listener)
            .setOnCancelListener(cancelListener)
            .create()
            .show();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) 
    {
        switch (requestCode) 
        {
            case REQUEST_SET_RINGTONE: 
                // if request is cancelled, result arrays are empty.
                if (grantResults.length > 0 &&
                    grantResults[0] == PackageManager.PERMISSION_GRANTED) 
                {
                    // pendingItemId still holds the item chosen when the request began.
                    setAudioAsSound(pendingItemId, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case REQUEST_SET_NOTIFICATION: 
                if (grantResults.length > 0 &&
                    grantResults[0] == PackageManager.PERMISSION_GRANTED) 
                {
                    setAudioAsSound(pendingItemId, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case REQUEST_SET_ALARM: 
                if (grantResults.length > 0 &&
                    grantResults[0] == PackageManager.PERMISSION_GRANTED) 
                {
                    setAudioAsSound(pendingItemId, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
        // The pending request is always cleared after any result, whether granted or not.
        pendingRequestCode = -1;
        pendingItemId = -1;
    }

    private void requestWriteSettings(int requestCode, int itemId)
    {
        // store these fields so requests can be repeated after declined request
        pendingRequestCode = requestCode;
        pendingItemId = itemId;
        // show rationale before sending user to system settings
        showPermissionDialog(
            getString(R.string.write_settings_permission_request),
            new DialogInterface.OnClickListener() 
            {
                @Override
                public void onClick(
                    DialogInterface dialog, 
                    int which) 
                {
                    switch (which) 
                    {
                        case DialogInterface.BUTTON_POSITIVE: // open settings panel
                            Intent intent = 
                                new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                            // The package URI opens the write-settings page for this app.
                            intent.setData(Uri.parse("package:com.dalvitix.dev10.englishaudiobiblecev"));
                            // The result comes back in onActivityResult under
                            // PERMISSION_REQUEST_CODE.
                            startActivityForResult(intent, PERMISSION_REQUEST_CODE);
                            break;

                        default: // cancel the action for this request
                            pendingRequestCode = -1;
                            pendingItemId = -1;
                    }
                }
            },
            new DialogInterface.OnCancelListener() 
            {
                @Override
                public void onCancel(DialogInterface dialog) 
                {
                    pendingRequestCode = -1;
                    pendingItemId = -1;
                }
            }
        );
    }

    // returns true if the settings write permission has been granted
    // (always true below API 23)
    private boolean canWriteSettings() 
    {
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.M || 
            Settings.System.canWrite(this);
    }

    // handles the result from the opened settings panel
    @Override
    protected void onActivityResult(
        int requestCode, 
        int resultCode, 
        Intent data) 
    {
        if (requestCode == PERMISSION_REQUEST_CODE) 
        {
            // The result code is not checked; canWriteSettings reads the real grant state once the
            // user comes back.
            if (canWriteSettings()) 
            {
                // After write-settings is granted, the flow continues with the storage permission
                // for the same item.
                if (pendingRequestCode != -1 &&
                    pendingItemId != -1)
                {
                    // The stored code and item restart the flow, which now goes on to the storage
                    // branch.
                    requestStoragePermissionAndSet(
                        pendingRequestCode,
                        pendingItemId);
                }
            } 
            else 
            {
                pendingRequestCode = -1;
                pendingItemId = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    private boolean isPhoneDevice()
    {
        TelephonyManager manager =
            (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);

        // devices without telephony service are treated like phones
        if (manager == null) return true;

        int phoneType = manager.getPhoneType();
        // PHONE_TYPE_NONE (for example, a Wi-Fi-only tablet) blocks ringtone but not notification
        // or alarm sounds.
        return phoneType != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Sets the selected item as ringtone, notification or alarm sound.
     * Displays an error message if external storage is not available
     * or the audio item cannot be used for this type.
     *
     * @param itemId the index of the selected audio item.
     * @param type the RingtoneManager type.
     */
    private void setAudioAsSound(int itemId, int type) 
    {
        // check if external storage available
        if(Environment.MEDIA_MOUNTED.equals(
            Environment.getExternalStorageState()))
        {
            // get the selected item
            AudioItem item = null;
            if (playlist != null)
            {
                if (playlist.isValidIndex(itemId))
                {
                    item = playlist.getItem(itemId);
                }

                if (item != null)
                {
                    // live streams cannot be used as sounds
                    if (item.type.isLiveStream())
                    {
                        // getRingtoneTypeName puts the kind of sound into the message, such as the
                        // ringtone string.
                        Toast.makeText(this, 
                            getString(R.string.unable_to_set_live_stream, 
                                getRingtoneTypeName(type)), 
                            Toast.LENGTH_LONG).
                            show();
                    }
                    else if (isPhoneDevice() || type != RingtoneManager.TYPE_RINGTONE)
                    {
                        // start ringtone service to set the sound asynchronously
                        Intent intent = new Intent(
                            this,
                            SetRingtoneService.class);
                        // SetRingtoneService gets the item as a parcelable extra, plus the
                        // playlist folder and the RingtoneManager type.
                        intent.putExtra("com.dalvitix.dev10.englishaudiobiblecev.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.dalvitix.dev10.englishaudiobiblecev.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.dalvitix.dev10.englishaudiobiblecev.SetRingtoneService.RINGTONE_TYPE", type);
                        startService(intent);
                    }
                    else
                    {
                        Toast.makeText(this, 
                            R.string.unable_to_set_ringtone_on_wifi, 
                            Toast.LENGTH_LONG).
                            show();
                    }
                }
                else
                {
                    Toast.makeText(this, 
                        R.string.error_could_not_get_selected_item, 
                        Toast.LENGTH_LONG).
                        show();
                }
            }
            else
            {
                Toast.makeText(this, 
                    R.string.error_no_playlist, 
                    Toast.LENGTH_LONG).
                    show();
            }
        }
        // otherwise display error message that no external storage available
        else
        {
            Toast.makeText(this, 
                getString(R.string.unable_to_set_no_external_storage,
                    getRingtoneTypeName(type)), 
                Toast.LENGTH_LONG).
                show();
        }
    }

    /** Gets display name of the ringtone type. */
    private String getRingtoneTypeName(int type) 
    {
        // Only the three RingtoneManager types are valid; anything else throws.
        switch (type) 
        {
            case RingtoneManager.TYPE_RINGTONE:
                return getString(R.string.ringtone);

            case RingtoneManager.TYPE_NOTIFICATION:
                return getString(R.string.notification_sound);

            case RingtoneManager.TYPE_ALARM:
                return getString(R.string.alarm_sound);

            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
    }

    /**
     * Callback from the info tasks, possibly off the UI thread, so the dialog work is posted to
     * the handler. It clears the pending state first, so a restore will not restart the fetch.
     */
    void showTrackInfo(
        final AudioItem item, 
        final StreamMetadata result)
    {
        infoTask = null;
        pendingItem = null;
        if (handler != null)
        {
            handler.post(new Runnable() { 
                @Override
                public void run() 
                {
                    // The spinner is removed first, so the info dialog takes its place.
                    removeDialog(DIALOG_PROGRESS);
                    // StreamMetadata.empty() is compared by identity, so only that shared instance
                    // counts as no data.
                    if (result != null &&
                        result != StreamMetadata.empty())
                    {
                        String lineSeparator = System.getProperty("line.separator");

                        // The stream title from the metadata is placed below the item title after
                        // a blank line.
                        if (result.getSongTitle().length() > 0)
                        {
                            // For example, item title T and song S give T, a blank line, then S.
                            infoTitle = item.title + lineSeparator + lineSeparator + result.getSongTitle();
                        }
                        else
                        {
                            infoTitle = item.title;
                        }
                        // The stream block has five lines: online or offline status, current and
                        // unique listeners, peak, maximum and bitrate.
                        infoShoutcast = getString(
                            result.status != 0 ? 
                                R.string.metadata_status_online : 
                                R.string.metadata_status_offline) + lineSeparator +
                            getString(R.string.metadata_current_listeners, 
                                result.currentListeners, 
                                result.uniqueListeners) + lineSeparator + 
                            getString(R.string.metadata_peak_listeners, 
                                result.peakListeners) + lineSeparator + 
                            getString(R.string.metadata_max_listeners, 
                                result.maxListeners) + lineSeparator + 
                            getString(R.string.metadata_bitrate, 
                                result.bitrate);
                    }
                    else
                    {
                        infoTitle = item.title;
                        infoShoutcast = "";
                    }
                    // Artist, album and year are always blank for this dialog, so their rows stay
                    // hidden.
                    infoArtist = "";
                    infoAlbum = "";
                    infoYear = "";
                    infoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;

                    // showDialog builds the dialog once and afterwards only runs onPrepareDialog
                    // again, which reads the fields set above.
                    showDialog(DIALOG_TRACK_INFO);

                    // Logged as valid unless this URL just failed, in which case the callback has
                    // already set lastInvalidUrl.
                    if (isNewInfoUrl(item.uri))
                    {
                        Analytics.logDetail(
                            EVENT_CATEGORY, 
                            "Show Track Info",
                            "Valid 7.html");
                        return;
                    }
                    Analytics.logDetail(
                        EVENT_CATEGORY, 
                        "Show Track Info",
                        "Invalid 7.html");
                }
            });
        }
    }

    private boolean isNewInfoUrl(
        String url)
    {
        // A null URL counts as not new, so it is neither fetched nor logged as valid.
        return url != null && !url.equals(lastInvalidUrl);
    }

    @Override
    protected Dialog onCreateDialog(
        int id)
    {
        Dialog dialog;
        switch(id) 
        {
            // The view is kept in a field because onPrepareDialog and onSaveInstanceState read its
            // children later.
            case DIALOG_TRACK_INFO:
                // show track information
                trackInfoView = LayoutInflater.from(this).
                    inflate(R.layout.audio_track_info, 
                        null);
                dialog = new AlertDialog.Builder(this).
                    setTitle(R.string.track_info_dialog_title).
                    setView(trackInfoView).
                    setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(
                            DialogInterface dialog, 
                            int which) 
                        {
                            // OK and cancel both clear showingTrackInfo, so a later save does not
                            // mark the dialog as showing.
                            showingTrackInfo = false;
                        }
                    }).
                    setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(
                            DialogInterface dialog) {
                            showingTrackInfo = false;
                        }
                    }).
                    create();
                break;
            case DIALOG_PROGRESS:
                // The spinner is indeterminate, because the fetch reports no progress.
                ProgressDialog progress = new ProgressDialog(this);
                dialog = progress;
                progress.setMessage(getString(R.string.getting_track_info));
                progress.setIndeterminate(true);
                progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(
                        DialogInterface dialog)
                    {
                        // Cancelling the spinner cancels the fetch, so showTrackInfo never opens
                        // the info dialog afterwards.
                        if (infoTask != null)
                        {
                            infoTask.cancel(true);
                            infoTask = null;
                            pendingItem = null;
                            removeDialog(DIALOG_PROGRESS);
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

    @Override
    protected void onPrepareDialog(
        int id, 
        Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);
        if (id == DIALOG_TRACK_INFO)
        {
            // Each section below has a heading, a divider and a text view; empty values hide all
            // three.
            if (showingTrackInfo && trackInfoView != null)
            {
                TextView textView = 
                    (TextView)trackInfoView.findViewById(R.id.title_text);
                if (textView != null)
                {
                    // An empty title shows the track_has_no_title text rather than hiding the row.
                    if (infoTitle != null && infoTitle.length() > 0)
                    {
                        textView.setText(infoTitle);
                    }
                    else
                    {
                        textView.setText(getString(R.string.track_has_no_title));
                    }
                }

                // Artist, album, year, stream and description each repeat the same show-or-hide
                // pattern with their own view ids.
                View textLine = trackInfoView.findViewById(R.id.artist_heading);
                View lineView = trackInfoView.findViewById(R.id.artist_line);
                textView = (TextView)trackInfoView.findViewById(R.id.artist_text);
                if (infoArtist != null && infoArtist.length() > 0)
                {
                    if (textLine != null)
                    {
                        textLine.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null)
                    {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (textView != null)
                    {
                        textView.setText(infoArtist);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (textLine != null)
                    {
                        textLine.setVisibility(View.GONE);
                    }
                    if (lineView != null)
                    {
                        lineView.setVisibility(View.GONE);
                    }
                    if (textView != null)
                    {
                        textView.setVisibility(View.GONE);
                    }
                }

                textLine = trackInfoView.findViewById(R.id.album_heading);
                lineView = trackInfoView.findViewById(R.id.album_line);
                textView = (TextView)trackInfoView.findViewById(R.id.album_text);
                if (infoAlbum != null && infoAlbum.length() > 0)
                {
                    if (textLine != null)
                    {
                        textLine.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null)
                    {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (textView != null)
                    {
                        textView.setText(infoAlbum);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (textLine != null)
                    {
                        textLine.setVisibility(View.GONE);
                    }
                    if (lineView != null)
                    {
                        lineView.setVisibility(View.GONE);
                    }
                    if (textView != null)
                    {
                        textView.setVisibility(View.GONE);
                    }
                }

                textLine = trackInfoView.findViewById(R.id.year_heading);
                lineView = trackInfoView.findViewById(R.id.year_line);
                textView = (TextView)trackInfoView.findViewById(R.id.year_text);
                if (infoYear != null && infoYear.length() > 0)
                {
                    if (textLine != null)
                    {
                        textLine.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null)
                    {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (textView != null)
                    {
                        textView.setText(infoYear);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (textLine != null)
                    {
                        textLine.setVisibility(View.GONE);
                    }
                    if (lineView != null)
                    {
                        lineView.setVisibility(View.GONE);
                    }
                    if (textView != null)
                    {
                        textView.setVisibility(View.GONE);
                    }
                }

                textLine = trackInfoView.findViewById(R.id.shoutcast_heading);
                lineView = trackInfoView.findViewById(R.id.shoutcast_line);
                textView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                if (infoShoutcast != null && infoShoutcast.length() > 0)
                {
                    if (textLine != null)
                    {
                        textLine.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null)
                    {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (textView != null)
                    {
                        textView.setText(infoShoutcast);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (textLine != null)
                    {
                        textLine.setVisibility(View.GONE);
                    }
                    if (lineView != null)
                    {
                        lineView.setVisibility(View.GONE);
                    }
                    if (textView != null)
                    {
                        textView.setVisibility(View.GONE);
                    }
                }

                textLine = trackInfoView.findViewById(R.id.description_heading);
                lineView = trackInfoView.findViewById(R.id.description_line);
                textView = (TextView)trackInfoView.findViewById(R.id.description_text);
                if (infoDescription != null && infoDescription.length() > 0)
                {
                    if (textLine != null)
                    {
                        textLine.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null)
                    {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (textView != null)
                    {
                        textView.setText(infoDescription);
                        textView.setVisibility(View.VISIBLE);

                        final ScrollView scrollView = 
                            (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null)
                        {
                            // Posted, so the scroll is applied after layout; scrollTo before
                            // layout would be clamped to 0.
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
                    if (textLine != null)
                    {
                        textLine.setVisibility(View.GONE);
                    }
                    if (lineView != null)
                    {
                        lineView.setVisibility(View.GONE);
                    }
                    if (textView != null)
                    {
                        textView.setVisibility(View.GONE);
                    }
                }
            }
        }
        else if (id == DIALOG_PROGRESS)
        {
            // The progress dialog starts the fetch when it is prepared, so a restored dialog after
            // rotation restarts it.
            final AudioItem item = pendingItem;
            if (item != null)
            {
                // Live streams use MediaLoader on the stream URL; files and assets use the
                // metadata tasks further down.
                if (item.type.isLiveStream())
                {
                    // A stream whose metadata failed last time is not queried again; the info
                    // dialog opens without listener data.
                    if (isNewInfoUrl(item.uri))
                    {
                        // pendingItem is set again so a save during the fetch keeps the item.
                        pendingItem = item;
                        MediaLoader.LoadCallback callback =
                            new Audio39382ResultListener(this, item);

                        MediaLoader task = new MediaLoader(callback);
                        infoTask = task;
                        task.execute(new String[] { item.uri });
                        return;
                    }
                    // A URL that failed before goes straight to showTrackInfo with the empty
                    // result, which leaves the stream section blank.
                    showTrackInfo(item, StreamMetadata.empty());
                    return;
                }

                pendingItem = item;
                MetadataCallback callback =
                    new Audio39382MetadataCallback(this, item);

                // Assets are opened through getAssets; any other item goes to RemoteMetadataTask
                // with its URI.
                if (item.isAsset())
                {
                    AssetTrackInfoTask task = new AssetTrackInfoTask(callback);
                    infoTask = task;
                    try 
                    {
                        String assetName = item.uri;
                        // For example, folder f and asset name t.mp3 give f/t.mp3; a null or empty
                        // folder leaves t.mp3 as it is.
                        String assetDirectory = playlist != null ? playlist.folder : null;
                        // Asset names are relative to the playlist folder when one is set.
                        String assetPath = assetDirectory != null &&
                            !"".equals(assetDirectory) ?
                                assetDirectory + "/" + assetName :
                                assetName;
                        // openFd throws IOException when the asset cannot be opened, and the catch
                        // below reports it.
                        task.execute(new AssetFileDescriptor[] { getAssets().openFd(assetPath) });
                        return;
                    } 
                    catch (IOException error) 
                    {
                        error.printStackTrace();

                        // The pending state is cleared before the error is posted, so a restore
                        // does not retry the failing asset.
                        infoTask = null;
                        pendingItem = null;

                        if (handler != null)
                        {
                            handler.post(new Audio39382ErrorRunnable(this, item));
                        }
                        return;
                    }
                }

                RemoteMetadataTask task = new RemoteMetadataTask(callback);
                infoTask = task;
                task.execute(new String[] { item.uri });
                return;
            }

            // pendingItem is null here, as when the dialog was restored without a saved item: the
            // spinner is closed and an error toast is shown.
            if (handler != null)
            {
                handler.post(new Audio39382ToastRunnable(this));
            }
            // The failure is logged even when there is no handler to show the toast.
            Analytics.logDetail(
                EVENT_CATEGORY, 
                "Show Track Info",
                "Error (AudioItem null)");
        }
    }

    @Override
    protected final String getActivityType()
    {
        return "Audio";
    }

    @Override
    protected void onUserLeaveHint()
    {
    }

    // updates the cache state of the playlist items
    final class CacheUpdateTask extends AsyncTask<Void, Void, Boolean>
    {
        /**
         * Must be set before execute; doInBackground reads it without a null check.
         */
        Audio39382 activity;

        @Override
        protected Boolean doInBackground(
            Void... params) 
        {
            // Runs off the UI thread and reads the activity's fields directly.
            Playlist playlist2 = activity.playlist;
            boolean changed = false;
            if (playlist2 != null &&
                activity.audioCacheService != null)
            {
                // Both cache settings are read once per run and apply to every item.
                boolean allowImmediateCaching = CacheSettings.isCacheEnabled();
                boolean allowBackgroundCaching = CacheSettings.isAutoDownloadEnabled();
                if (activity.audioService != null)
                {
                    // get current track of service
                    boolean isPlaying = activity.playlist.matches(activity.audioService.getPlaylist());
                    // isCurrentItem counts only together with isPlaying, so the empty item never
                    // marks a row while another playlist plays.
                    AudioItem currentItem = isPlaying ? activity.audioService.getCurrentItem() : AudioItem.empty();

                    int count = activity.playlist.size();
                    // isCancelled is checked on each step, so the cancel in onStop ends the loop
                    // early.
                    for (int i = 0; i < count && !isCancelled(); i++)
                    {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null)
                        {
                            String url = item.uri;
                            boolean isCurrentItem = item.isSameAs(currentItem);

                            if (activity.audioCacheService.isKnown(url))
                            {
                                CacheItem cache = activity.audioCacheService.getCacheItem(url);

                                // A downloaded flag stays set only if caching is allowed and the
                                // file still exists.
                                if (cache.cached)
                                {
                                    if (!(allowImmediateCaching &&
                                        activity.isCachedFileAvailable(cache.fileName)))
                                    {
                                        activity.audioCacheService.setFlag(url, false);
                                        changed = true;
                                    }
                                }
                                else if (cache.state == CacheItem.CacheState.DOWNLOADED)
                                {
                                    if (allowImmediateCaching &&
                                        activity.isCachedFileAvailable(cache.fileName))
                                    {
                                        activity.audioCacheService.setFlag(url, true);
                                    }
                                    else
                                    {
                                        activity.audioCacheService.setState(url, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                CacheItem.CacheState state = cache.state;

                                // QUEUED items start downloading only while background caching is
                                // allowed and the item is downloadable and not a live stream.
                                if (allowBackgroundCaching &&
                                    state == CacheItem.CacheState.QUEUED)
                                {
                                    if (item.isDownloadable() &&
                                        !item.type.isLiveStream())
                                    {
                                        activity.audioCacheService.downloadFile(
                                            item.uri);
                                    }
                                }
                                else if ((state == CacheItem.CacheState.PLAYING ||
                                    state == CacheItem.CacheState.STREAMING) &&
                                    (!isPlaying || !isCurrentItem))
                                {
                                    activity.audioCacheService.setState(url, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }

                            // The current row follows the service: STREAMING or PLAYING while
                            // playing, PAUSED while paused.
                            if (isPlaying && isCurrentItem)
                            {
                                if (activity.audioService.isPlaying())
                                {
                                    if (activity.audioService.isStreaming())
                                    {
                                        activity.audioCacheService.setState(url, CacheItem.CacheState.STREAMING);
                                    }
                                    else
                                    {
                                        activity.audioCacheService.setState(url, CacheItem.CacheState.PLAYING);
                                    }
                                }
                                else
                                {
                                    // Neither playing nor paused (for example, preparing) leaves
                                    // the state unchanged.
                                    if (!activity.audioService.isPaused())
                                    {
                                        continue;
                                    }
                                    activity.audioCacheService.setState(url, CacheItem.CacheState.PAUSED);
                                }
                                changed = true;
                            }
                        }
                    }
                }
                else
                {
                    // Without a service, only the downloaded flags are checked, and playback marks
                    // are left as they are.
                    int count = activity.playlist.size();
                    for (int i = 0; i < count && !isCancelled(); i++)
                    {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null)
                        {
                            String url = item.uri;

                            if (activity.audioCacheService.isKnown(url))
                            {
                                CacheItem cache = activity.audioCacheService.getCacheItem(url);

                                if (cache.cached)
                                {
                                    if (allowImmediateCaching &&
                                        activity.isCachedFileAvailable(cache.fileName))
                                    {
                                        continue;
                                    }
                                    activity.audioCacheService.setFlag(url, false);
                                }
                                else
                                {
                                    if (cache.state != CacheItem.CacheState.DOWNLOADED)
                                    {
                                        continue;
                                    }
                                    if (allowImmediateCaching &&
                                        activity.isCachedFileAvailable(cache.fileName))
                                    {
                                        activity.audioCacheService.setFlag(url, true);
                                    }
                                    else
                                    {
                                        activity.audioCacheService.setState(url, CacheItem.CacheState.NONE);
                                    }
                                }
                                // Every known item that is not skipped by continue counts as a
                                // change.
                                changed = true;
                            }
                        }
                    }
                }
            }
            else if (activity.playlist != null)
            {
                AudioCacheService service = activity.audioCacheService;
            }

            // true tells onPostExecute to redraw the list.
            return changed;
        }

        @Override
        protected void onPostExecute(final Boolean result) 
        {
            // The redraw runs on the UI thread and is skipped if the task was cancelled in onStop.
            if (!isCancelled() && 
                result &&
                activity.recyclerView != null)
            {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected void onCancelled()
        {
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(
            final Context context, 
            final Intent intent)
        {
            isCacheEnabled();
        }
    }

    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(
            Context context, 
            Intent intent)
        {
            String action = intent.getAction();
            // All playback broadcasts are ignored unless the service plays this screen's playlist.
            if (!isPlaylistPlaying())
            {
                return;
            }
            else if ("com.dalvitix.dev10.englishaudiobiblecev.broadcast.STATE_CHANGED".equals(action))
        	{
                String stateName = intent.getStringExtra(
                    "com.dalvitix.dev10.englishaudiobiblecev.extra.STATE");
                intent.getIntExtra(
                    "com.dalvitix.dev10.englishaudiobiblecev.extra.PLAYER_TYPE",
                    0);

                // valueOf throws if STATE is missing or not a PlaybackState name.
                switch (AudioService.PlaybackState.valueOf(stateName))
                {
                    case Preparing:
                        if (audioService != null)
                        {
                            // Preparing shows the new title and the pause button, and resets the
                            // time to 0:00 while the track loads.
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        setPlayButtonsVisible(true);
                        startTitleBlink();
                        if (seekBar != null)
                        {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    case Stopped:
        				// The seek bar may be null after onStop cleared it, so it is looked up
        				// again here.
        				if (seekBar == null) seekBar = (SeekBar) findViewById(R.id.seekbar);
        				if (seekBar != null) seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
        				setPlayButtonsVisible(false);
                        startTitleBlink();
                        // After a stop, the title is blanked only if it was not already the
                        // placeholder.
                        if (statusText != null && 
                            !statusText.equals(getString(R.string.no_track)))
                        {
                            setTrackTitle("");
                        }
        				break;
                    case Playing:
                        shouldRefreshPlayer();
                        // Playing redraws everything from the service, which also restarts
                        // position polling.
                        refreshPlayerUi();
        				setPlayButtonsVisible(true);
                        startTitleBlink();
        				break;
                    case Paused:
        				setPlayButtonsVisible(false);
                        // Paused starts the time blink; Playing, Preparing and Stopped end it
                        // through startTitleBlink.
                        titleBlinker.start();
        				break;
                    default:
                        break;
                }

                // Every state change redraws the list, so the rows are rebound against the new
                // state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
        	}
        	else if ("com.dalvitix.dev10.englishaudiobiblecev.broadcast.POSITION_CHANGED".equals(action))
        	{
        		// A broadcast position is applied only while the seek bar is attached.
        		if (seekBar != null)
                {
                    // SEEK_POSITION defaults to 0 when the extra is missing.
                    int pos = intent.getIntExtra(
                        "com.dalvitix.dev10.englishaudiobiblecev.extra.SEEK_POSITION", 
                        0);
        			seekBar.setProgress(pos);
        			setCurrentTimeText(TimeFormatter.format(
                        pos));
                    return;
        		}
                shouldPollProgress();
        	}
        	else if ("com.dalvitix.dev10.englishaudiobiblecev.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
        	{
                shouldShowNowPlaying();
        		String nowPlayingText = intent.getStringExtra("com.dalvitix.dev10.englishaudiobiblecev.extra.NOW_PLAYING_TEXT");
        		if (nowPlayingText != null &&
                    nowPlayingText.length() != 0)
                {
                    // A late text update after a stop must not bring back the old title.
                    if (audioService != null &&
                        audioService.getState() == AudioService.PlaybackState.Stopped &&
                        statusText != null &&
                        !statusText.equals(getString(R.string.no_track)))
                    {
                        nowPlayingText = "";
                    }
                }
                else
                {
        			// A missing or empty text shows the no_track placeholder.
        			nowPlayingText = getString(R.string.no_track);
                }

                setTrackTitle(nowPlayingText);
        	}
        	else if (!"com.dalvitix.dev10.englishaudiobiblecev.broadcast.TRACK_CHANGED".equals(action) &&
                "com.dalvitix.dev10.englishaudiobiblecev.broadcast.ERROR".equals(action))
            {
        		String errorMessage = intent.getStringExtra(
                    "com.dalvitix.dev10.englishaudiobiblecev.extra.ERROR_MESSAGE");
        		if (errorMessage != null)
                {
                    // The error text stays as the title until a state or text broadcast replaces
                    // it.
                    setTrackTitle(errorMessage);
                }
        	}
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(
            Context context, 
            Intent intent)
        {
            String action = intent.getAction();
            if (!"com.dalvitix.dev10.englishaudiobiblecev.SetRingtoneService.RINGTONE_SET".equals(action))
        	{
                "com.dalvitix.dev10.englishaudiobiblecev.SetRingtoneService.ERROR".equals(action);
        	}
        }
    }

    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(
            Context context, 
            Intent intent)
        {
            String action = intent.getAction();
            if ("com.dalvitix.dev10.englishaudiobiblecev.Audio39382.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
        	{
                boolean replacePlaylist = true;
                // The new playlist replaces the service's copy only when the service has none or
                // already plays a matching one.
                if (audioService == null ||
                    (audioService.getPlaylist() != null &&
                    !audioService.getPlaylist().matches(playlist)))
                {
                    replacePlaylist = false;
                }

                // The modes are read before playlist is replaced, so any fallback inside the
                // getters still sees the old playlist.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                // The manager hands the playlist back through its static getter, not through the
                // intent.
                Playlist pl = Audio39382_PlaylistManager.getCurrentPlaylist();
                if (pl != null)
                {
                    playlist = pl;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // syncServicePlaylist runs before refreshList, so the index it carries over
                    // shows in the list.
                    syncServicePlaylist(playlist);

                    refreshList();

                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    // save the playlist now that the repeat / shuffle modes match
                    savePlaylistFile();

                    // replacePlaylist was decided against the old playlist, before the assignment
                    // above.
                    if (replacePlaylist)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.retryCount = 0;
                    }

                    shouldRefreshPlayer();
                    refreshPlayerUi();
                    shouldPollProgress();

                    if (audioService != null &&
                        isPlaylistPlaying() && 
                        audioService.getState() == AudioService.PlaybackState.Paused)
                    {
                        titleBlinker.start();
                    }
                    isCacheEnabled();
                }
        	}
        	else if ("com.dalvitix.dev10.englishaudiobiblecev.Audio39382.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
        	{
                // if there's no playlist file, build a new playlist
                expandPlaylist();
        	}
        	else if ("com.dalvitix.dev10.englishaudiobiblecev.Audio39382.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
        	{
                // The same steps as PLAYLIST_LOADED, without the save; the spinner is hidden even
                // if no playlist came back.
                boolean replacePlaylist = true;
                if (audioService == null ||
                    (audioService.getPlaylist() != null &&
                    !audioService.getPlaylist().matches(playlist)))
                {
                    replacePlaylist = false;
                }

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist pl = Audio39382_PlaylistManager.getCurrentPlaylist();
                if (pl != null)
                {
                    playlist = pl;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);

                    refreshList();

                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    if (replacePlaylist)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.retryCount = 0;
                    }
                    isCacheEnabled();
                }

                hideRefreshItem();
        	}
        	else if (!"com.dalvitix.dev10.englishaudiobiblecev.Audio39382.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action) &&
                "com.dalvitix.dev10.englishaudiobiblecev.Audio39382.PlaylistManager.broadcast.ERROR".equals(action))
            {
        		// PLAYLIST_SAVED is ignored; only ERROR carries the STATUS extra read here.
        		String playlistStatusName = intent.getStringExtra(
                    "com.dalvitix.dev10.englishaudiobiblecev.PlaylistManager.extra.STATUS");
        		if (playlistStatusName != null)
                {
                    // valueOf throws if STATUS is not a PlaylistStatus name.
                    PlaylistStatus status = PlaylistStatus.valueOf(playlistStatusName);
                    switch (status)
                    {
                        // Save and load failures return with no visible change.
                        case ERROR_SAVING:
                            return;
                        case ERROR_LOADING:
                            return;
                        case ERROR_EXPANDING:
                            // Only an expand failure clears the refresh spinner that
                            // expandPlaylist showed.
                            hideRefreshItem();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }
}

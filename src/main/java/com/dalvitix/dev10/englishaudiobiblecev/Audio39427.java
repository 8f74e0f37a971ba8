/*
 * Runs the playlist screen of an audio player: a track list, a control bar with play, pause,
 * previous, next, shuffle and repeat buttons, a seek bar, and options and context menus for
 * sharing, track info, sounds and cache actions. onCreate builds or requests a Playlist, onStart
 * binds AudioService and registers three local broadcast receivers, and onStop saves, unbinds and
 * unregisters them. The screen drives the service both by calling the bound instance directly and
 * by sending startService intents that carry an action and a track index. Expandable playlists are
 * loaded, expanded and saved by the playlist manager service, which hands results back through a
 * static loaded-playlist slot and PLAYLIST_LOADED or PLAYLIST_EXPANDED broadcasts. Shuffle and
 * repeat choices persist in a shared preferences file and are reapplied to each playlist adopted
 * from the manager.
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

import com.dalvitix.dev10.englishaudiobiblecev.AudioService.PlaybackState;
import com.dalvitix.dev10.englishaudiobiblecev.CacheItem.CacheState;

import java.io.File;
import java.io.IOException;

/**
 * One instance serves as button click listener, ContextMenuCreator and ItemClickListener;
 * refreshTrackList passes this for all three roles when it creates the PlaylistAdapter, so row
 * taps and row context menus arrive at onItemClick and onCreateItemContextMenu.
 */
public class Audio39427 extends AndromoActivity
        implements View.OnClickListener, PlaylistAdapter.ContextMenuCreator, PlaylistAdapter.ItemClickListener {

    ////////////////////////////////////////////////////////////////////
    // DEFINITIONS
    ////////////////////////////////////////////////////////////////////
    private static final int UNDEFINED_INDEX = -1;

    /**
     * Extra key under which the play intents built in this class (playTrack, the play button and
     * the download-and-play context item) carry the list position the service should start from.
     */
    private static final String KEY_TRACK_INDEX = "com.dalvitix.dev10.englishaudiobiblecev.extra.TRACK_INDEX";

    // Sections
    private static final String SECTION_TITLE = "Audio39427";

    /**
     * Shared preferences file for the shuffle and repeat choices, read by getShuffleMode and
     * getRepeatMode and written by applyShuffleMode and applyRepeatMode; it is separate from the
     * getPreferences file that savePlaybackState and refreshTrackList use for scroll position and
     * playback state.
     */
    private static final String PREF_FILENAME = "com.dalvitix.dev10.englishaudiobiblecev.AudioActivity";
    /**
     * Stores a ShuffleMode constant by its name(); getShuffleMode turns it back with valueOf,
     * which throws IllegalArgumentException for a stored name that no longer matches a constant.
     */
    private static final String PREF_PLAYLIST_MODE = "PLAYLIST_MODE";
    /**
     * Stores a RepeatMode constant by its name(); getRepeatMode reads it back with valueOf, so a
     * renamed constant would make an older stored value throw.
     */
    private static final String PREF_REPEAT_MODE = "REPEAT_MODE";

    /**
     * Save file name handed to the playlist manager for LOAD, SAVE and EXPAND requests and for the
     * load intent attached to download-and-play; all of them must use the same name to reach the
     * same saved playlist.
     */
    private static final String PLAYLIST_FILENAME = "Audio39427_playlist.json";

    /**
     * Launch intent extra with a track index to start once the service is bound; onCreate reads it
     * only on a fresh start, with -1 meaning no auto-play.
     */
    private static final String KEY_AUTOPLAY_TRACK = "AutoPlayTrack";

    /**
     * Instance-state key for refreshAnimationPending, so a refresh indicator requested before the
     * menu existed is still shown after recreation.
     */
    private static final String START_PROGRESS_WHEN_REFRESH_ACTION_READY = "StartProgressWhenActionReady";
    /**
     * Instance-state key for needRefreshAction, which decides whether onCreateOptionsMenu keeps
     * the refresh item.
     */
    private static final String NEED_REFRESH_ACTION = "NeedRefreshAction";

    // PLAYER DIALOGS
    private static final int TRACK_INFO_DIALOG = 2;
    /**
     * Managed dialog id whose onPrepareDialog starts the metadata fetch; showTrackInfo removes it
     * and shows TRACK_INFO_DIALOG once the fetch reports back.
     */
    private static final int TRACK_INFO_PROGRESS_DIALOG = 3;

    /**
     * Context menu group ids; requestStoragePermission also passes them as permission request
     * codes, and onRequestPermissionsResult switches on them, so ringtone, notification and alarm
     * must stay distinct from other request codes. Groups 11 to 19, handled in
     * onContextItemSelected, have no constant here and are not added by onCreateItemContextMenu.
     */
    private static final int CONTEXT_MENU_GROUP_RINGTONE            = 1;
    private static final int CONTEXT_MENU_GROUP_NOTIFICATION_SOUND  = 2;
    private static final int CONTEXT_MENU_GROUP_ALARM_SOUND         = 3;
    private static final int CONTEXT_MENU_GROUP_SHARE               = 4;
    private static final int CONTEXT_MENU_GROUP_TRACK_INFO          = 6;

    ////////////////////////////////////////////////////////////////////
    // STATIC PROPERTIES
    ////////////////////////////////////////////////////////////////////

    private static boolean autoPlayEnabled = true;

    /**
     * Static, so every instance of this screen shares one helper; isHelperEnabled asks it with the
     * key "none".
     */
    private static AndromoActivity.ActivityHelper adHelper = new AndromoActivity.ActivityHelper();

    ////////////////////////////////////////////////////////////////////
    // NON-STATIC PROPERTIES
    ////////////////////////////////////////////////////////////////////

    private int controlsBackgroundColor;

    /**
     * Last text passed to setTrackTitle, kept even when the title view is missing; it is saved in
     * instance state and compared with the no_track string to decide whether syncPlayerUi and the
     * receivers may overwrite the title.
     */
    private String statusText;

    /**
     * Bound service instance, set in onServiceConnected and cleared only in onDestroy; most
     * methods check it for null because clicks, menus and broadcasts can arrive before the bind
     * completes.
     */
    private AudioService audioService;

    ////////////////////////////////////////////////////////////////////
    // BROADCAST
    ////////////////////////////////////////////////////////////////////

    private AudioServiceReceiver audioServiceReceiver;

    /**
     * Set and cleared by cacheConnection; audioCacheService below is the instance that connection
     * receives, and code that uses the cache service falls back to startService intents when that
     * instance is null.
     */
    private boolean cacheServiceBound;

    // Cache Service
    private AudioCacheService audioCacheService;

    /**
     * Each receiver field is non-null exactly while it is registered: onStart creates and
     * registers it only when null, and onStop unregisters it and sets it back to null, so one
     * registration exists per start.
     */
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private LocalBroadcastManager broadcastManager;

    /**
     * A running cache refresh task, cancelled with interruption and cleared in onStop.
     */
    private CacheRefreshTask cacheTask;

    /**
     * Inflated in onCreateDialog for TRACK_INFO_DIALOG; onPrepareDialog fills its child views and
     * onSaveInstanceState reads its scroll position, both only after the dialog has been created.
     */
    private View trackInfoView;

    // Track info shown in the track info dialog
    int trackInfoScrollY;
    /**
     * Filled by setTrackInfo and written to and restored from instance state, so the info dialog
     * shows the same content after the activity is recreated.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;

    // An item chosen from the context menu, for which we try to get and show track info.
    AudioItem pendingTrackInfoItem;
    /**
     * Metadata task started from onPrepareDialog; cancelled when the progress dialog is cancelled
     * or the activity is destroyed, and cleared by showTrackInfo when a result arrives.
     */
    TrackInfoTask trackInfoTask;

    // URL of the last track whose 7.html could not be used.
    volatile String lastBadTrackUrl;

    /**
     * True when the track resources need expansion by the playlist manager; it gates the save in
     * onStop, the reload or re-expand in onRestart, and is restored from instance state.
     */
    private boolean playlistExpandable;
    /**
     * Asks for the first track to be played once the service and playlist are ready; onCreate sets
     * it to false, and onServiceConnected and refreshTrackList clear it after acting on it.
     */
    private boolean autoPlayFirst;
    /**
     * Set in onRetainCustomNonConfigurationInstance and reset in each onPause.
     */
    private boolean retainedForConfigChange;

    protected RecyclerView recycler;
    protected LinearLayoutManager layoutManager;

    /**
     * Only non-null while the options menu includes the refresh item; showRefreshItem and
     * hideRefreshItem expand or collapse its action view.
     */
    private MenuItem refreshMenuItem;
    /**
     * Records a request to show refresh activity made while refreshMenuItem was still null;
     * onCreateOptionsMenu replays it once the item exists.
     */
    private boolean refreshAnimationPending;
    /**
     * Set when the playlist is expandable; without it onCreateOptionsMenu removes the refresh item
     * from the menu.
     */
    private boolean needRefreshAction;

    /**
     * True from the moment showTrackInfo shows the info dialog until it is dismissed with OK or
     * cancelled; onCreate uses it to request a playlist load with a maximum age of zero.
     */
    boolean showingTrackInfo;

    // Holds all the audio tracks to be played
    private Playlist playlist;

    /**
     * Cleared when the cache service disconnects.
     */
    private TrackInfoTask activeSession;

    /**
     * View references resolved lazily with findViewById; onStop nulls seekBar and trackTitleView
     * so they are looked up again after the next start.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;

    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * Passed to PlaybackLabels.getLabel when no share text can be built; no code in this class
     * assigns it after this initializer.
     */
    int currentTrackIndex = UNDEFINED_INDEX;

    /**
     * Permission flow state: the context menu group and row index waiting for permission, with -1
     * meaning nothing pending. requestStoragePermission and requestWriteSettingsPermission set
     * them, and results, denials and cancellations reset them.
     */
    private int pendingGroupId = -1;
    private int pendingItemId = -1;

    /**
     * Refreshed from PodcastPreferences on every onStart.
     */
    private PlayerType playerMode = PlayerType.STREAM;

    /**
     * One reused Toast, so a new message replaces the text of the one on screen instead of
     * queueing another toast.
     */
    private Toast toast = null;

    /**
     * Replaced by applyColorTheme, which onCreate calls; when no theme color is passed and the
     * toolbar theme attribute does not resolve, the value is left as it was.
     */
    private int primaryColor = -536870913;
    private int secondaryColor = -536870913;

    /**
     * serviceBound is true between onServiceConnected and onStop or disconnection; bindRequested
     * marks a bindService call still waiting for its connection, so onStart does not issue a
     * second bind.
     */
    private boolean serviceBound = false;
    /**
     * Reset to false in onStop together with serviceBound, so the next onStart binds again.
     */
    private boolean bindRequested = false;

    /**
     * These flags gate the matching context menu entries and their handlers; the three sound flags
     * start false, so ringtone, notification and alarm entries are only added if they are set to
     * true.
     */
    private boolean canSetRingtone = false;
    private boolean canSetNotificationSound = false;
    private boolean canSetAlarmSound = false;
    /**
     * Sharing a single row from the context menu is offered while this is true.
     */
    private boolean canShare = true;

    private boolean shareMenuEnabled = true;

    /**
     * Visibility to apply on the next blink tick; the blink runnable flips it after each use.
     */
    private boolean blinkVisible = false;

    /**
     * Used by showTrackInfo and the metadata error path to run dialog and toast work on the main
     * thread, since task callbacks may report from elsewhere.
     */
    private final Handler handler = new Handler(); // Main thread's Handler.

    private int lastRotation = -1;

    /**
     * Index from the launch intent; onServiceConnected or refreshTrackList plays it once and
     * resets it to -1 so a reconnect does not start it again.
     */
    private int autoPlayTrack = -1;

    /**
     * Created in the instance initializer below so both connections exist before onStart first
     * binds.
     */
    private ServiceConnection playerConnection;
    private ServiceConnection cacheConnection;

    {

        // Reconciles the activity's playlist with whatever the service is already playing, then
        // applies any pending auto-play and updates the mode icons.
        playerConnection = new ServiceConnection() {

            @Override
            public final void onServiceConnected(ComponentName name, IBinder service) {

                // The binder is expected to be a ServiceBinder whose service reference yields this
                // AudioService; the checks that follow allow for get() returning null.
                audioService = (AudioService) ((ServiceBinder) service).service.get();
                serviceBound = true;
                // Runs before the playlist reconciliation below, so the controls first reflect the
                // playlist the activity held at bind time.
                syncPlayerUi();

                // A service paused on this playlist starts the current time blinking to signal the
                // pause.
                if (audioService != null && isPlayingCurrentPlaylist() && audioService.getState() == PlaybackState.Paused) {
                    // Blink the time display while paused.
                    startBlinking();
                }

                // Nothing is reconciled or auto-played until both the playlist and the service are
                // present.
                if (playlist != null && audioService != null) {
                    Playlist playerPlaylist = audioService.getPlaylist();
                    if (playerPlaylist != null && playerPlaylist.size() != 0) {
                        // When the service already plays this same playlist, the activity adopts
                        // the service's object, so both share one instance with the same current
                        // index, order and state.
                        if (playlist.isSamePlaylist(playerPlaylist)) {

                            // The adapter is then given the adopted instance so the rows read the
                            // shared object.
                            playlist = playerPlaylist;

                            // Retries and auto-advance are reset so the adoption itself does not
                            // trigger playback behaviour in the service.
                            audioService.retryCount = 0;
                            audioService.setAutoPlay(false);

                            PlaylistAdapter adapter = (PlaylistAdapter) recycler.getAdapter();
                            if ( adapter != null ) {
                                adapter.setPlaylist(playerPlaylist);
                            }

                        }
                    } else {
                        // A service with no playlist, or an empty one, receives the activity's
                        // playlist; a service playing a different non-empty playlist is left
                        // untouched.
                        audioService.setPlaylist(playlist);
                        audioService.retryCount = 0;
                        audioService.setAutoPlay(false);
                    }

                    // An explicit launch index wins over autoPlayFirst; unlike refreshTrackList
                    // this path plays without checking whether the service is busy. Both flags are
                    // cleared afterwards.
                    if (autoPlayTrack >= 0) {
                        playTrack(autoPlayTrack);
                        autoPlayTrack = UNDEFINED_INDEX;
                        autoPlayFirst = false;
                    } else if (autoPlayFirst) {
                        // Plays position 0 when only autoPlayFirst was requested.
                        playTrack(0);
                        autoPlayFirst = false;
                    }
                }

                // Set the playlist management icons to reflect their current states
                updateModeIndicators();
            }

            @Override
            public final void onServiceDisconnected(ComponentName name) {

                // Only the flag is cleared; audioService keeps its reference until onDestroy, and
                // bindRequested is left as it was.
                serviceBound = false;

            }

        };

        // Receives the cache service instance, used for downloads, deletions, progress resets and
        // file checks in the menus and in CacheRefreshTask.
        cacheConnection = new ServiceConnection() {

            @Override
            public final void onServiceConnected(ComponentName name, IBinder service) {

                // Same binder pattern as the player connection: the instance is read through
                // ServiceBinder's service reference.
                audioCacheService = (AudioCacheService) ((ServiceBinder) service).service.get();
                cacheServiceBound = true;

                // Merges the shared audio_cache.dat data first, then selects this screen's own
                // cache file name, in that order.
                audioCacheService.loadAndMerge("audio_cache.dat");
                audioCacheService.selectCacheFile("Audio39427_cache.dat");

            }

            @Override
            public final void onServiceDisconnected(ComponentName name) {

                cacheServiceBound = false;
                // activeSession is cleared here together with the bound flag.
                activeSession = null;

            }

        };

    }

    ////////////////////////////////////////////////////////////////////
    // Methods
    ////////////////////////////////////////////////////////////////////

    @Override
    protected final boolean isHelperEnabled() {
        // Delegates to the static adHelper with the key "none".
        return adHelper.isEnabled(this, "none");
    }

    @Override
    public final String[] getActivityClasses() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected final String getActivityTitle() {
        return getString(R.string.Audio39427_activity_title);
    }

    @Override
    protected final void setContentLayout() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected final void applyThemeColors(int controlsBackgroundColor, int toolbarTheme) {

        // -1 means no color was supplied, so the existing control bar background is kept;
        // otherwise the color is stored and applied to the music_controls layout when present.
        if (controlsBackgroundColor != -1 ) {
            this.controlsBackgroundColor = controlsBackgroundColor;

            LinearLayout linearLayout = (LinearLayout) findViewById(R.id.music_controls);
            if (linearLayout != null) {
                linearLayout.setBackgroundColor(this.controlsBackgroundColor);
            }
        }

        // Passes the toolbar theme through; applyColorTheme treats -1 as "derive colors from the
        // theme attribute".
        applyColorTheme(toolbarTheme);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {

        // The superclass runs first, so the content layout and toolbar exist before the views
        // below are looked up.
        super.onCreate(savedInstanceState);

        // Obtained before anything else so onStart can register the receivers with it.
        broadcastManager = LocalBroadcastManager.getInstance(this);

        setActivityTitle(R.string.Audio39427_activity_title);

        // The control bar is a ViewStub with this id that is replaced by the music_controls
        // layout.
        ViewStub v = (ViewStub) findViewById(R.id.music_controls);
        if (v != null) {
            v.setLayoutResource(R.layout.music_controls);
            // An inflated id of -1 (View.NO_ID) keeps whatever id the inflated layout's root
            // declares instead of assigning a new one.
            v.setInflatedId(-1);

            // Hides the stub if inflation produced no view.
            if (v.inflate() == null) {
                v.setVisibility(View.GONE);
            }
        }

        // Each button is looked up and wired only when present in the inflated layout, so layouts
        // without a button still work.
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

        ImageButton imageButton;

        // Previous, next, shuffle and repeat buttons all route to onClick, which dispatches on the
        // view id.
        imageButton = (ImageButton) findViewById(R.id.prev);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }

        imageButton = (ImageButton) findViewById(R.id.next);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }

        imageButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }

        imageButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }

        // Create the Track list and set its layout manager.
        recycler = (RecyclerView) findViewById(R.id.recycler);

        // Declares that row changes do not change the list's own size, letting RecyclerView skip a
        // full relayout on item updates.
        recycler.setHasFixedSize(true);

        // A vertical LinearLayoutManager; savePlaybackState and refreshTrackList use it to record
        // and restore the first visible row.
        layoutManager = new LinearLayoutManager(
                this // Context
        );
        recycler.setLayoutManager(layoutManager);


		////////////////////////////////////////////////////////////////////
		// Load Playlist
		////////////////////////////////////////////////////////////////////

        boolean activeLoad = false;

        // READ EXISTING MODEL
        if ( savedInstanceState != null ) {

            // Restores the info dialog and metadata state saved in onSaveInstanceState, under the
            // same keys.
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadTrackUrl = savedInstanceState.getString("LastBad7Html");

            // A saved item means a metadata fetch was running when the activity was destroyed;
            // activeLoad then forces a fresh playlist load below.
            pendingTrackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrackInfoItem != null) {
                activeLoad = true;
            }

            // Restored strings let onPrepareDialog refill the info dialog without fetching again.
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");

            // Defaults to 0 when the dialog was not showing at save time, because the scroll
            // offset is only saved while it is.
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            // The restored title is pushed back into the title view immediately.
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            // Restores the refresh indicator request and whether the menu should carry the refresh
            // item.
            refreshAnimationPending = savedInstanceState.getBoolean(START_PROGRESS_WHEN_REFRESH_ACTION_READY);
            needRefreshAction = savedInstanceState.getBoolean(NEED_REFRESH_ACTION);
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        // READ INTENT
        Intent intent = getIntent();
        // The launch intent is read only on a fresh start; after recreation the auto-play request
        // must not run again.
        if ( intent != null && savedInstanceState == null ) {

            // -1 leaves auto-play off.
            autoPlayTrack = intent.getIntExtra(KEY_AUTOPLAY_TRACK, -1);

            intent.getBooleanExtra("fromNotification", false);

        }


        // autoPlayFirst always starts false here; only the index from the launch intent can
        // trigger auto-play at creation.
        autoPlayFirst = false;

        // When the manager is neither loading nor expanding, this screen decides how to obtain its
        // playlist itself.
        if ( !Audio39427_PlaylistManager.isLoadingOrExpanding(this)) {

            // Expandability is decided from the track type and file arrays, not from saved state.
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio39427_track_types, R.array.Audio39427_track_files);

            if (playlistExpandable) {

                // An expandable playlist needs the refresh action and is loaded from its save file
                // with a maximum age of 0 when the info dialog was showing or a fetch was pending,
                // otherwise 1000 * 60 * 60 * 24 = 86,400,000 ms; the result arrives through
                // PlaylistManagerReceiver.
                needRefreshAction = true;

                // Load the saved playlist, passing the maximum accepted age.
                loadPlaylistWithin(
                        showingTrackInfo || activeLoad ? 0 : (1000 * 60 * 60 * 24)
                );

            } else {

                // A non-expandable playlist is built synchronously from the resource arrays, with
                // the persisted shuffle and repeat modes.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                // The same id string is used by startPlaylistExpand, so playlists built both ways
                // share one id.
                builder.id = "Audio39427/playlist_341947_214224_39427";
                Playlist.PlaylistBuilder trackBuilder = builder.addTracks(this,
                        R.array.Audio39427_track_files,
                        R.array.Audio39427_track_titles,
                        R.array.Audio39427_track_descriptions,
                        R.array.Audio39427_track_types
                );
                // Settings are made on the builder returned by addTracks, which is the one that
                // builds the playlist.
                trackBuilder.loadMode = Playlist.LoadMode.AUTOMATIC;
                trackBuilder.shuffleMode = getShuffleMode();
                trackBuilder.repeatMode = getRepeatMode();
                trackBuilder.ownerClassName = getClass().getName();
                // The built playlist is attached to the list right away, since no load broadcast
                // will follow.
                playlist = trackBuilder.build();

                // Creates or updates the adapter and restores the saved scroll position.
                refreshTrackList();
            }

        } else {
            // The playlist is already being loaded or expanded

            if ( savedInstanceState == null ) {
                // On a fresh start while the manager is busy, the flags are recomputed; after
                // recreation they already came from the bundle.
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio39427_track_types, R.array.Audio39427_track_files);
            }

            // A running expansion shows the refresh indicator, or marks it pending if the menu is
            // not built yet.
            if (Audio39427_PlaylistManager.isExpanding(this)) {
                showRefreshItem();
            }
        }

        // Set the app to control the music volume while it is running
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Loads the banner into contentAdLayout; refreshAds repeats the same call.
        AdManager.loadBanner(
                this,
                (LinearLayout) findViewById(R.id.contentAdLayout) // Defines where to place ad
        );

        // Records the display rotation at creation.
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if ( display != null ) {
            lastRotation = display.getRotation();
        }

        // -1 makes applyColorTheme derive its colors from the toolbar theme attribute.
        applyColorTheme(-1);
    }

    @Override
    public final void refreshAds() {
        super.refreshAds();
        AdManager.loadBanner(
                this,
                (LinearLayout) findViewById(R.id.contentAdLayout)
        );
    }

    @Override
    protected final String getActivityType() {
        return "Audio";
    }

    private void applyColorTheme(int theme) {

        // With -1 the primary color comes from the toolbar theme attribute; when that attribute
        // resolves to 0 the previous primaryColor is kept.
        if ( theme == -1) {
            int dynamicTheme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            if (dynamicTheme != 0) {
                primaryColor = ThemeUtils.getForegroundColor(ThemeUtils.getThemedContext(this, dynamicTheme));
            }
        } else {
            primaryColor = theme;
        }

        // The secondary color equals the primary unless the theme attribute resolves, in which
        // case ThemeUtils derives it from the primary.
        secondaryColor = primaryColor;
        int dynamicTheme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        if (dynamicTheme != 0) {
            secondaryColor = ThemeUtils.getSecondaryColor(
                    ThemeUtils.getThemedContext(this, dynamicTheme), primaryColor);
        }

        ImageView imageView;

        // Adjust the colors to match the current theme
        imageView = (ImageView) findViewById(R.id.play);
        if (imageView != null) {
            // SRC_IN paints the filter color only where the icon has pixels, so the icon shape
            // keeps its alpha and takes the theme color.
            imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView) findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        TextView textView;

        textView = (TextView) findViewById(R.id.track_title);
        if ( textView != null ) {
            textView.setTextColor(primaryColor);
        }

        textView = (TextView) findViewById(R.id.time_current);
        if ( textView != null ) {
            textView.setTextColor(primaryColor);
        }

        imageView = (ImageView) findViewById(R.id.prev);
        if (imageView != null) {
            imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView) findViewById(R.id.next);
        if (imageView != null) {
            imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        // Shuffle and repeat start in the secondary color; updateShuffleIcon and updateRepeatIcon
        // switch them to the primary color while their mode is active.
        imageView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (imageView != null) {
            imageView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            imageView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }

        textView = (TextView) findViewById(R.id.time_total);
        if ( textView != null ) {
            textView.setTextColor(primaryColor);
        }

    }

    private static String getEventCategory() {
        // Lower-cases the type name and appends "_event", giving "audio_event".
        return "Audio".toLowerCase() + "_event";
    }

    @Override
    protected void onStart() {
        super.onStart();

        // The player type is read again on every start so a changed preference takes effect.
        playerMode = PodcastPreferences.getPlayerType(this);

        // Binds only when not bound and no bind is pending, so repeated starts before the
        // connection arrives do not bind twice.
        if (!serviceBound) {
            if ( !bindRequested ) {

                // Set before bindService so the flag is in place even if the connection callback
                // runs immediately.
                bindRequested = true;

                // Binding uses an explicit intent with the START action; BIND_AUTO_CREATE creates
                // the service if it is not running.
                Intent i = new Intent(
                        "com.dalvitix.dev10.englishaudiobiblecev.audio.action.START",
                        null,
                        this,
                        AudioService.class
                );

                // Player type extra 0 is sent on every intent this screen sends to AudioService
                // that carries a player type.
                i.putExtra(
                        "com.dalvitix.dev10.englishaudiobiblecev.extra.PLAYER_TYPE",
                        0
                );

                // The result arrives in playerConnection.onServiceConnected.
                bindService(
                        i,
                        playerConnection,
                        Context.BIND_AUTO_CREATE
                );
            }
        }

        // STATE_CHANGED, NOW_PLAYING_TEXT_CHANGED, POSITION_CHANGED, TRACK_CHANGED and ERROR from
        // the service are all handled by AudioServiceReceiver.
        if (audioServiceReceiver == null) {
            IntentFilter intentFilter = new IntentFilter(
                    "com.dalvitix.dev10.englishaudiobiblecev.broadcast.STATE_CHANGED"
            );
            intentFilter.addAction("com.dalvitix.dev10.englishaudiobiblecev.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.dalvitix.dev10.englishaudiobiblecev.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.dalvitix.dev10.englishaudiobiblecev.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.dalvitix.dev10.englishaudiobiblecev.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
            }
        }

        // Listens for the ringtone service's result and error broadcasts.
        if (ringtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter(
                    "com.dalvitix.dev10.englishaudiobiblecev.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.dalvitix.dev10.englishaudiobiblecev.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, intentFilter);
            }
        }

        // Listens for loaded, not-loaded, saved, expanded and error broadcasts from this screen's
        // playlist manager.
        if ( playlistManagerReceiver == null ) {
            IntentFilter intentFilter = new IntentFilter(
                    "com.dalvitix.dev10.englishaudiobiblecev.Audio39427.PlaylistManager.broadcast.PLAYLIST_LOADED"
            );
            intentFilter.addAction("com.dalvitix.dev10.englishaudiobiblecev.Audio39427.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.dalvitix.dev10.englishaudiobiblecev.Audio39427.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.dalvitix.dev10.englishaudiobiblecev.Audio39427.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.dalvitix.dev10.englishaudiobiblecev.Audio39427.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if ( playlistManagerReceiver != null ) {
                broadcastManager.registerReceiver( playlistManagerReceiver, intentFilter );
            }
        }

        // Refreshes the controls; it also re-resolves seekBar, which onStop nulled.
        syncPlayerUi();
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // Only expandable playlists are refreshed on restart; a fixed playlist stays as built in
        // onCreate.
        if (playlistExpandable) {

            // Ads are refreshed only on this restart path.
            AdManager.refresh();

            PlaylistStatus status = Audio39427_PlaylistManager.getStatus(this);

            // An EXPANDED status triggers a new expansion; a SAVED status triggers a load with the
            // 86,400,000 ms maximum age also used by onCreate. Other statuses do nothing.
            if (status == PlaylistStatus.EXPANDED) {
                startPlaylistExpand();
            } else if (status == PlaylistStatus.SAVED) {
                // Load playlist if it is older than 24 hours
                loadPlaylistWithin(1000 * 60 * 60 * 24);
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
        // The scroll position and playback state are saved on every pause, so they survive even if
        // the activity is killed while stopped.
        super.onPause();

        // save the playlist position
        savePlaybackState();

        // Cleared here, so it only stays true between onRetainCustomNonConfigurationInstance and
        // the next pause.
        retainedForConfigChange = false;

    }

    @Override
    protected void onStop() {

        super.onStop();

        // Saves an expandable playlist unless the manager is already saving or expanding, which
        // avoids overlapping writes to the same file.
        if ( playlistExpandable && !Audio39427_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        // cancel(true) may interrupt the background loop, which also checks isCancelled between
        // items.
        if ( cacheTask != null ) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        // Unbinds only a completed bind; both flags are reset so the next onStart binds again.
        if (serviceBound) {
            unbindService(playerConnection);
            serviceBound = false;
            bindRequested = false;
        }

        // unregister the receiver if not already unregistered
        if ( audioServiceReceiver != null ) {
            // Each receiver is unregistered and nulled, matching the null-guarded registration in
            // onStart.
            broadcastManager.unregisterReceiver( audioServiceReceiver );
            audioServiceReceiver = null;
        }

        // unregister the receiver if not already unregistered
        if ( ringtoneReceiver != null ) {
            broadcastManager.unregisterReceiver( ringtoneReceiver );
            ringtoneReceiver = null;
        }

        if ( playlistManagerReceiver != null ) {
            broadcastManager.unregisterReceiver( playlistManagerReceiver );
            playlistManagerReceiver = null;
        }

        // Release references to views.
        trackTitleView = null;
        // Nulling seekBar also ends the progressUpdater chain, which reposts only while seekBar is
        // non-null.
        seekBar = null;

        // Collapses the refresh indicator and drops any pending request, so a stopped screen shows
        // no refresh activity.
        hideRefreshItem();
    }

    @Override
    protected void onDestroy() {
        // A running metadata task is cancelled so it does not report to a destroyed activity.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        // The pending item is dropped so nothing later treats the fetch as still running.
        pendingTrackInfoItem = null;
        // Stops the blink ticks before the activity goes away.
        if (blinkController != null) {
            blinkController.stop();
        }
        // Drops the service reference; the unbind itself happened in onStop.
        audioService = null;
        super.onDestroy();

    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {

        // indicate that the Activity is retained
        retainedForConfigChange = true;
        // Sets the flag, then returns whatever the superclass retains.
        return super.onRetainCustomNonConfigurationInstance();

    }

    @Override
    public void onSaveInstanceState( Bundle savedInstanceState ) {

        super.onSaveInstanceState(savedInstanceState);

        // The parcelable is written only while a fetch is pending; onCreate treats its presence as
        // "fetch was running".
        if (pendingTrackInfoItem != null) {
            savedInstanceState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
        }

        // Always written, even when null.
        savedInstanceState.putString("LastBad7Html", lastBadTrackUrl);

        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is captured only while the dialog is shown and inflated; otherwise no
        // offset is saved and onCreate falls back to 0.
        if (showingTrackInfo && trackInfoView != null) {
            View view = trackInfoView.findViewById(R.id.scrollview);
            if ( view != null ) {
                trackInfoScrollY = view.getScrollY();
                // The field is updated too, so a later onPrepareDialog in this same instance
                // restores the same offset.
                savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }

        // All six dialog strings are saved even when empty or null so onPrepareDialog can rebuild
        // the dialog after recreation.
        savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
        savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
        savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
        savedInstanceState.putString("TrackInfoYear", trackInfoYear);
        savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);

        // The remaining flags and the title text complete the state that onCreate reads back.
        savedInstanceState.putBoolean(START_PROGRESS_WHEN_REFRESH_ACTION_READY, refreshAnimationPending);
        savedInstanceState.putBoolean(NEED_REFRESH_ACTION, needRefreshAction);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        savedInstanceState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    private void startPlaylistExpand() {

        // An explicit intent to this screen's playlist manager with its EXPAND action.
        Intent intent = new Intent(
                "com.dalvitix.dev10.englishaudiobiblecev.Audio39427.PlaylistManager.action.EXPAND",
                null,
                getApplicationContext(),
                Audio39427_PlaylistManager.class
        );

        // Builds a trackless playlist shell with the shared id, automatic load mode, current modes
        // and owner class.
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.id = "Audio39427/playlist_341947_214224_39427";
        builder.loadMode = Playlist.LoadMode.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.ownerClassName = getClass().getName();
        // The shell is placed in the manager's static loaded-playlist slot before the service is
        // started.
        Audio39427_PlaylistManager.setLoadedPlaylist(
                builder.build()
        );

        // The manager receives resource array ids, not the arrays, for files, titles, descriptions
        // and types.
        intent.putExtra(
                "com.dalvitix.dev10.englishaudiobiblecev.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio39427_track_files
        );
        intent.putExtra(
                "com.dalvitix.dev10.englishaudiobiblecev.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio39427_track_titles
        );
        intent.putExtra(
                "com.dalvitix.dev10.englishaudiobiblecev.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio39427_track_descriptions
        );
        intent.putExtra(
                "com.dalvitix.dev10.englishaudiobiblecev.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio39427_track_types
        );
        // The playlist's save file name.
        intent.putExtra(
                "com.dalvitix.dev10.englishaudiobiblecev.PlaylistManager.extra.FILENAME",
                PLAYLIST_FILENAME
        );
        // Asks the manager to save the playlist once expansion finishes.
        intent.putExtra(
                "com.dalvitix.dev10.englishaudiobiblecev.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                true
        );
        // The outcome arrives as PLAYLIST_EXPANDED or ERROR through PlaylistManagerReceiver, which
        // hides the refresh indicator in both cases.
        startService(intent);

        // Shows refresh activity now, or marks it pending if the menu does not exist yet.
        showRefreshItem();
    }


    private void refreshTrackList() {

        // Does nothing before onCreate has found the list.
        if ( recycler == null ) {
            return;
        }

        // The adapter is created once with this activity as its menu creator and click listener;
        // later calls only swap in the current playlist.
        if ( recycler.getAdapter() == null ) {

            recycler.setAdapter(
                    new PlaylistAdapter(
                            this,
                            this, // ContextMenuCreator
                            this, // ItemClickListener
                            playlist,
                            R.layout.audio_list_row_audio39427
                    )
            );

        } else {

            // Gives the existing adapter the current playlist instance.
            PlaylistAdapter adapter = (PlaylistAdapter) recycler.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        // Restores the scroll position savePlaybackState stored under "listIndex", defaulting to
        // the top.
        SharedPreferences preferences = getPreferences(MODE_PRIVATE);
        if (preferences != null) {
            // A stored index larger than the list is passed to scrollToPosition unchanged.
            int position = preferences.getInt("listIndex", 0);
            if ( layoutManager != null ) {
                layoutManager.scrollToPosition(position);
            }
        }

        // Auto-play from here needs both a playlist and a bound service; otherwise the request is
        // kept for onServiceConnected.
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean isPlayerPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                // Plays only if the service is stopped, or paused on a different playlist, so it
                // never interrupts current playback. Example: with autoPlayTrack 3 and the service
                // paused on this playlist, nothing plays but the request is still consumed.
                if (audioService.isStopped() || (audioService.isPaused() && !isPlayerPlaylist)) {
                    playTrack(autoPlayTrack);
                }
                // Consumed whether or not it played.
                autoPlayTrack = -1;
            } else if (autoPlayFirst) {
                // Same guard as above for the first-track request.
                boolean isPlayerPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !isPlayerPlaylist)) {
                    playTrack(0);
                }
            } else {

                // Neither request is pending, so autoPlayFirst is left as it is.
                return;
            }
            // Reached after either request branch, so the first-track request is consumed too.
            autoPlayFirst = false;
        }

    }

    /**
     * Callback from user clicking on a track in the list.
     */
    @Override
    public final void onItemClick(int index) {

        // Negative positions are ignored, which covers a row with no adapter position (-1).
        if ( index < 0 ) return;

        // Plays the tapped row, then logs a Play event under this section's title.
        playTrack(index);

        getEventCategory();
        getString(R.string.Audio39427_activity_title);
        // The same Play event is logged from the play button, context menu play entries and
        // download-and-play.
        Analytics.logEvent(
                "Audio",
                "Play",
                SECTION_TITLE
        );

    }

    private void playTrack(final int index) {

        // The current index is set before the service receives the playlist, so setPlaylist hands
        // over a playlist already pointing at the chosen track.
        if (playlist != null ) {
            playlist.setCurrentIndex(index);
        }

        AudioItem audioItem;

        // The item is taken through the adapter; with no adapter, or no item at that index,
        // nothing is sent, although the playlist's current index has already changed.
        PlaylistAdapter adapter = (PlaylistAdapter) recycler.getAdapter();
        if ( adapter != null ) {
            audioItem = (AudioItem) adapter.getItem(index);
        } else {
            audioItem = null;
        }

        // Nothing is sent to the service unless both the item and the bound service exist.
        if (audioItem != null) {

            if (audioService != null) {

                // Hands over the playlist and resets retries and auto-advance before the play
                // request is sent.
                audioService.setPlaylist(playlist);
                audioService.retryCount = 0;
                audioService.setAutoPlay(false);

                // Uses the service's own play action and class, so the intent always targets the
                // running service.
                Intent i = new Intent(
                        audioService.getPlayAction(),
                        null,
                        this,
                        audioService.getClass()
                );
                i.putExtra(KEY_TRACK_INDEX, index);
                startService(i);
                // Nulling the title view makes syncPlayerUi treat the title as unset and replace
                // it with the service's now-playing text.
                trackTitleView = null;

                // If the connection dropped, the same play intent is also used to bind again;
                // otherwise the controls are refreshed right away.
                if ( !serviceBound ) {
                    bindRequested = true;
                    bindService(
                            i,
                            playerConnection,
                            Context.BIND_AUTO_CREATE);
                } else {
                    syncPlayerUi();
                }
            }
        }

    }

    private SharedPreferences getModePreferences() {
        return getSharedPreferences(PREF_FILENAME, MODE_PRIVATE);
    }

    /**
     * Applies a repeat mode to the service, the activity's playlist, the icon and the preferences
     * file, then shows the message if one was given.
     */
    private void applyRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        updateRepeatIcon(repeatMode);
        SharedPreferences preferences = getModePreferences();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                // Stores the constant's name, which getRepeatMode reads back with valueOf.
                editor.putString(PREF_REPEAT_MODE, repeatMode.name());
                // commit() writes synchronously on the calling thread, so the value is on disk
                // before the method returns.
                editor.commit();
            }
        }
        // Menu callers pass null, so only the repeat button shows a toast.
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Applies a shuffle mode to the activity's playlist and the service's playlist, updates the
     * icon and preferences, then shows the message if one was given.
     */
    private void applyShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            // Switching to SHUFFLE reshuffles the activity's playlist immediately; switching to
            // SEQUENTIAL only changes the mode field.
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist playerPlaylist;
        if (audioService != null) {
            playerPlaylist = audioService.getPlaylist();
        } else {
            playerPlaylist = null;
        }
        // The service's playlist gets the same mode even when it is a different playlist from the
        // activity's.
        if (playerPlaylist != null) {
            playerPlaylist.shuffleMode = shuffleMode;
            // The service's playlist is reshuffled only when there is no activity playlist or
            // hasSameOrder reports an order different from the activity's.
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE
                    && (playlist != null ? !playerPlaylist.hasSameOrder(playlist) : true)) {
                playerPlaylist.shuffle();
            }
        }
        // Icon and preference update happen whether or not either playlist existed.
        updateShuffleIcon(shuffleMode);
        SharedPreferences preferences = getModePreferences();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString(PREF_PLAYLIST_MODE, shuffleMode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Reads the persisted repeat mode; the fallbacks run only if the preferences object is null,
     * because getString with a valid default always yields a constant name.
     */
    private Playlist.RepeatMode getRepeatMode() {
        SharedPreferences preferences = getModePreferences();
        Playlist.RepeatMode repeatMode;
        if (preferences != null) {
            // An unknown stored name makes valueOf throw IllegalArgumentException.
            repeatMode = Playlist.RepeatMode.valueOf(
                    preferences.getString(PREF_REPEAT_MODE, Playlist.RepeatMode.OFF.name()));
        } else {
            repeatMode = null;
        }
        // Fallback order is the activity's playlist, then the service, then OFF.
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
     * Same pattern as getRepeatMode, with SEQUENTIAL as the stored default and the final fallback.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        SharedPreferences preferences = getModePreferences();
        Playlist.ShuffleMode shuffleMode;
        if (preferences != null) {
            // An unknown stored name makes valueOf throw IllegalArgumentException.
            shuffleMode = Playlist.ShuffleMode.valueOf(
                    preferences.getString(PREF_PLAYLIST_MODE, Playlist.ShuffleMode.SEQUENTIAL.name()));
        } else {
            shuffleMode = null;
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
     * Saves the first fully visible row plus the playlist's playback state and current index into
     * the activity's own preferences.
     */
    private void savePlaybackState() {
        if (layoutManager != null) {
            // -1 comes back when no row is completely visible, for example with an empty list; it
            // is stored as 0.
            int position = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (position == -1) {
                position = 0;
            }
            SharedPreferences preferences = getPreferences(MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putInt("listIndex", position);
                    if (playlist != null) {
                        // The state is stored by enum name and the track as an index.
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    // Synchronous commit, since this runs from onPause and from the refresh menu
                    // item.
                    editor.commit();
                }
            }
        }
    }

    @Override
    public void onClick(View view) {

        // Dispatches on the clicked view's id.
        if ( view == null ) return;
        int id = view.getId();

        if ( id == R.id.play ) {

            // Play hands the activity's playlist to the service and starts at the playlist's
            // current index, or 0 without a playlist; auto-advance is left unchanged here.
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.retryCount = 0;
                Intent i = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                i.putExtra(KEY_TRACK_INDEX, playlist != null ? playlist.getCurrentIndex() : 0);
                // Player type 0 matches the value sent when binding.
                i.putExtra("com.dalvitix.dev10.englishaudiobiblecev.extra.PLAYER_TYPE", 0);
                startService(i);

                getEventCategory();
                getString(R.string.Audio39427_activity_title);
                Analytics.logEvent(
                        "Audio",
                        "Play",
                        SECTION_TITLE
                );
            }

        } else if ( id == R.id.pause ) {

            // Pause and stop only send the service's own actions; without a bound service the tap
            // does nothing.
            if (audioService != null) {
                Intent i = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                startService(i);
            }

        } else if ( id == R.id.stop ) {

            if (audioService != null) {
                Intent i = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(i);
            }

        } else if ( id == R.id.prev ) {

            // When the service plays this playlist, previous and next go to the service;
            // isPlayingCurrentPlaylist already guarantees audioService is non-null.
            if ( isPlayingCurrentPlaylist() ) {
                Intent i = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                startService(i);
            } else {
                // Otherwise only the activity's playlist moves its current index and the rows are
                // redrawn; nothing starts playing.
                if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recycler.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }

        } else if ( id == R.id.next ) {
            if ( isPlayingCurrentPlaylist() ) {
                Intent i = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                startService(i);
            } else {
                if (playlist != null) {
                    playlist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recycler.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }

        } else if ( id == R.id.indicator_shuffle ) {

            // Toggles shuffle: SEQUENTIAL becomes SHUFFLE and any other mode becomes SEQUENTIAL.
            if ( getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ) {
                applyShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            } else {
                applyShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }

        } else if ( id == R.id.indicator_repeat ) {

            // Cycles repeat OFF to ONE_TRACK to ALL_TRACKS and back to OFF, announcing each new
            // mode with a toast.
            Playlist.RepeatMode repeatMode = getRepeatMode();
            switch ( repeatMode ) {
                case OFF:
                    applyRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                    break;
                case ONE_TRACK:
                    applyRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                    break;
                case ALL_TRACKS:
                    applyRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                    break;
                default:
                    break;
            }

        }

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        // Inflates the list menu, then removes or adjusts items according to the flags.
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        // The share item is kept on the toolbar with its icon; with sharing disabled it is
        // removed.
        if ( shareMenuEnabled ) {

            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    // Set icons
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // The refresh item is kept only for expandable playlists; keeping its reference lets
        // showRefreshItem expand its action view.
        if ( needRefreshAction ) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            // Replays a refresh indicator request made before the menu existed.
            if (refreshAnimationPending) {
                showRefreshItem();
            }
        } else {
            refreshMenuItem = null;
            // Removing the item and nulling the field keeps showRefreshItem from touching a
            // missing item.
            menu.removeItem(R.id.refresh);
        }

        // Hands the inflater and menu to the superclass for its own items.
        return super.createOptionsMenu(inflater, menu);

    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {

        // Checks the shuffle submenu entry that matches the persisted mode each time the menu
        // opens.
        MenuItem item = menu.findItem(R.id.shuffle_mode);
        if ( item != null ) {

            SubMenu subMenu = item.getSubMenu();
            if ( subMenu != null ) {

                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                // Anything other than SEQUENTIAL checks the shuffle-on entry.
                boolean shuffleOff = shuffleMode == Playlist.ShuffleMode.SEQUENTIAL;
                int shuffleModeMenuItemId = shuffleOff ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                item = subMenu.findItem(shuffleModeMenuItemId);
                if ( item != null ) {
                    item.setChecked(true);
                }

            }

        }


        item = menu.findItem(R.id.repeat_mode);
        if ( item != null ) {

            SubMenu subMenu = item.getSubMenu();
            if ( subMenu != null ) {

                int menuItemId;

                Playlist.RepeatMode repeatMode = getRepeatMode();
                // Checks the repeat submenu entry for the persisted mode.
                switch ( repeatMode ) {
                    case ONE_TRACK:
                        menuItemId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        menuItemId = R.id.repeat_mode_all;
                        break;
                    // OFF and any other value check the repeat-off entry.
                    default:
                        menuItemId = R.id.repeat_mode_off;
                }

                item = subMenu.findItem(menuItemId);
                if ( item != null ) {
                    item.setChecked(true);
                }

            }

        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        boolean handled = false;

        // handled stays false for unmatched ids and for the shuffle entries, so those also reach
        // the superclass below.
        switch ( item.getItemId() ) {

            case R.id.share: {

                String nowPlayingText = "";

                // With a track loaded in the service, the share text is built from the service's
                // now-playing text and current item; otherwise from the activity's current item.
                if (audioService != null && audioService.hasTrack()) {
                    String title = audioService.getNowPlayingText();
                    // The no_track placeholder is not shared as a title.
                    if ( title != null && title.length() > 0 && !title.equals( getString(R.string.no_track) )) {
                        nowPlayingText = getString(
                                R.string.listening_to,
                                title
                        );
                    }
                    // A shareable URI is appended after a space, or used alone when there was no
                    // title text.
                    AudioItem trackInfo = audioService.getCurrentItem();
                    if ( trackInfo != null && trackInfo.hasShareableUri() ) {
                        if ( nowPlayingText.length() > 0 ) {
                            nowPlayingText += " ";
                        }
                        nowPlayingText += trackInfo.uri;
                    }
                } else {
                    // Without a service track, the activity playlist's current item is described,
                    // if it has one.
                    if ( playlist != null && playlist.getCurrentIndex() != -1 ) {

                        AudioItem audioItem = playlist.getCurrentItem();
                        nowPlayingText = describeNowPlaying(audioItem);

                    }
                }

                // Falls back to a label for currentTrackIndex when nothing else produced text;
                // describeNowPlaying's result is already formatted, so this mainly covers the
                // service branch with no usable title or URI.
                if ( nowPlayingText.length() == 0 ) {
                    nowPlayingText = getString(
                            R.string.listening_to,
                            PlaybackLabels.getLabel(this, currentTrackIndex)
                    );
                }

                // A plain-text ACTION_SEND intent started directly, without a chooser.
                Intent sendIntent = new Intent();
                sendIntent.setAction(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
                startActivity(sendIntent);

                handled = true;
                break;
            }

            // Menu mode changes pass a null message, so no toast is shown.
            case R.id.shuffle_mode_on:
                applyShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;

            case R.id.shuffle_mode_off:
                applyShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;

            // Repeat entries apply only when a playlist exists; otherwise handled stays false and
            // the superclass sees the item.
            case R.id.repeat_mode_single:
                if ( playlist != null ) {
                    applyRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_all:
                if ( playlist != null ) {
                    applyRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_off:
                if ( playlist != null ) {
                    applyRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;

            // Stop is reported handled even when the service is not bound.
            case R.id.stop:
                if (audioService != null) {
                    Intent i = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(i);
                }
                handled = true;
                break;

            // Saves the scroll position, starts a new expansion and logs the refresh.
            case R.id.refresh:

                // Save the playlist position.
                savePlaybackState();

                // The manager's result arrives later through PlaylistManagerReceiver.
                startPlaylistExpand();

                getEventCategory();
                getString(R.string.Audio39427_activity_title);
                Analytics.logEvent(
                        "Audio",
                        "Refresh",
                        SECTION_TITLE
                );
                Analytics.logDetail(
                        "Audio",
                        "Refresh",
                        null
                );

                handled = true;
                break;

            case R.id.goto_current_track:
                {
                    // Scrolls to the service's current track only when the service plays this
                    // playlist and has a current index; otherwise a toast says there is none.
                    if ( isPlayingCurrentPlaylist() && audioService.getPlaylist().getCurrentIndex() != -1 ) {
                        layoutManager.scrollToPosition(audioService.getPlaylist().getCurrentIndex());
                    } else {
                        Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                    }
                    handled = true;

                }
                break;
        }

        // let the superclass process the event
        if ( !handled && super.onOptionsItemSelected(item) ) {
            // The superclass is asked only for items not handled above.
            handled = true;
        }

        return handled;

    }

    private boolean isPlayingCurrentPlaylist() {
        // True only when the service is bound, the activity has a playlist, and isSamePlaylist
        // matches it with the service's playlist; receivers and controls use this to ignore
        // playback of other playlists.
        return audioService != null && playlist != null &&
                playlist.isSamePlaylist(audioService.getPlaylist());
    }

    @Override // PlaylistAdapter.ContextMenuCreator
    public final void onCreateItemContextMenu(final ContextMenu contextMenu, final int index) {

        // An invalid row index adds nothing to the menu, not even a header.
        if ( playlist == null || !playlist.isValidIndex(index) ) return;

        AudioItem item = playlist.getItem(index);
        if (item != null) {
            contextMenu.setHeaderTitle(item.title);
            // The row index is stored as each entry's item id so onContextItemSelected can recover
            // the position.
            contextMenu.add(
                    CONTEXT_MENU_GROUP_TRACK_INFO,
                    index,
                    0,
                    R.string.audio_context_menu_track_info
            );
        } else {
            contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
        }
        // The ringtone entry also requires a device with telephony.
        if ( canSetRingtone && isPhoneCapable() ) {
            contextMenu.add(
                    CONTEXT_MENU_GROUP_RINGTONE,
                    index,
                    0,
                    R.string.audio_context_menu_ringtone
            );
        }
        if ( canSetNotificationSound ) {
            contextMenu.add(
                    CONTEXT_MENU_GROUP_NOTIFICATION_SOUND,
                    index,
                    0,
                    R.string.audio_context_menu_notification_sound
            );
        }
        if ( canSetAlarmSound ) {
            contextMenu.add(
                    CONTEXT_MENU_GROUP_ALARM_SOUND,
                    index,
                    0,
                    R.string.audio_context_menu_alarm_sound
            );
        }
        if ( canShare ) {
            contextMenu.add(
                    CONTEXT_MENU_GROUP_SHARE,
                    index,
                    0,
                    R.string.audio_context_menu_share
            );
        }

    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {

        boolean flag = true;

        final int itemId = item.getItemId();
        // An item id of -1 cannot name a row, so the superclass handles it.
        if (itemId != UNDEFINED_INDEX ) {

            switch ( item.getGroupId() ) {

                // Track info stores the row's item and shows the progress dialog; onPrepareDialog
                // then starts the fetch.
                case CONTEXT_MENU_GROUP_TRACK_INFO:
                    if ( playlist != null ) {
                        AudioItem audioItem = playlist.getItem(itemId);
                        if (audioItem != null) {

                            final boolean live = audioItem.type.isLiveStream();

                            // Must be set before showDialog, because onPrepareDialog reads it to
                            // choose the fetch.
                            pendingTrackInfoItem = audioItem;
                            showDialog(TRACK_INFO_PROGRESS_DIALOG);
                        }
                    }
                break;

                // Sound entries first need the system-settings write permission; with it the flow
                // goes straight to storage permission, without it requestWriteSettingsPermission
                // asks first and onActivityResult resumes.
                case CONTEXT_MENU_GROUP_RINGTONE:
                    if ( canSetRingtone ) {
                        // canWriteSystemSettings is always true below API 23.
                        if ( canWriteSystemSettings() ) {
                            requestStoragePermission(CONTEXT_MENU_GROUP_RINGTONE, itemId);
                        } else {
                            requestWriteSettingsPermission(CONTEXT_MENU_GROUP_RINGTONE, itemId);
                        }
                    }
                break;

                case CONTEXT_MENU_GROUP_NOTIFICATION_SOUND:
                    if ( canSetNotificationSound ) {
                        if ( canWriteSystemSettings() ) {
                            requestStoragePermission(CONTEXT_MENU_GROUP_NOTIFICATION_SOUND, itemId);
                        } else {
                            requestWriteSettingsPermission(CONTEXT_MENU_GROUP_NOTIFICATION_SOUND, itemId);
                        }
                    }
                break;

                case CONTEXT_MENU_GROUP_ALARM_SOUND:
                    if ( canSetAlarmSound) {
                        if ( canWriteSystemSettings() ) {
                            requestStoragePermission(CONTEXT_MENU_GROUP_ALARM_SOUND, itemId);
                        } else {
                            requestWriteSettingsPermission(CONTEXT_MENU_GROUP_ALARM_SOUND, itemId);
                        }
                    }
                break;

                case CONTEXT_MENU_GROUP_SHARE:
                    if ( canShare ) {
                        Intent intent = null;
                        if ( playlist != null ) {
                            AudioItem audioItem = playlist.getItem(itemId);
                            if (audioItem != null) {
                                String nowPlayingText = describeNowPlaying(audioItem);
                                if ( nowPlayingText.length() == 0 ) {
                                    nowPlayingText = getString(
                                            R.string.listening_to,
                                            PlaybackLabels.getLabel(
                                                    this,
                                                    currentTrackIndex
                                            )
                                    );
                                }

                                intent = new Intent();
                                intent.setAction(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);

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

                // Download and play: the PLAY intent is wrapped in a PendingIntent that the cache
                // service can fire when the download is ready, with autoplay requested.
                case 11: { // stream / download and play
                    if ( playlist != null ) {

                        AudioItem audioItem = playlist.getItem(itemId);
                        if ( audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream() ) {

                            // A fresh request code from IdGenerator keeps this PendingIntent from
                            // matching and reusing an earlier one with different extras.
                            int pendingIntentId = IdGenerator.next();

                            Playlist playlist = this.playlist;
                            String title = audioItem.title;

                            Intent i = new Intent(
                                    "com.dalvitix.dev10.englishaudiobiblecev.audio.action.PLAY",
                                    null,
                                    this,
                                    AudioService.class
                            );

                            // The play intent carries the row index, player type, playlist id, the
                            // manager's action prefix and the title when it is not empty.
                            i.putExtra(
                                    KEY_TRACK_INDEX,
                                    itemId
                            );
                            i.putExtra(
                                    "com.dalvitix.dev10.englishaudiobiblecev.extra.PLAYER_TYPE",
                                    0
                            );

                            if ( playlist != null ) {
                                i.putExtra(
                                        "com.dalvitix.dev10.englishaudiobiblecev.extra.PLAYLIST_ID",
                                        playlist.id
                                );
                            }

                            // Carries the manager's action prefix alongside the playlist id.
                            i.putExtra(
                                    "com.dalvitix.dev10.englishaudiobiblecev.extra.PLAYLIST_MANAGER_PREFIX",
                                    Audio39427_PlaylistManager.getActionPrefix()
                            );

                            if (title != null && !title.isEmpty()) {
                                i.putExtra(
                                        "com.dalvitix.dev10.englishaudiobiblecev.extra.TITLE",
                                        title
                                );
                            }
                            // The load intent for this screen's save file rides along as its own
                            // PendingIntent with a separate fresh request code.
                            Intent loadIntent = Audio39427_PlaylistManager.createLoadIntent(
                                    this,
                                    PLAYLIST_FILENAME
                            );
                            i.putExtra(
                                    "com.dalvitix.dev10.englishaudiobiblecev.extra.PLAYLIST_LOAD_INTENT",
                                    PendingIntent.getService(
                                            this,
                                            IdGenerator.next(),
                                            loadIntent,
                                            0
                                    )
                            );

                            // Flags 0 create or reuse a PendingIntent for the play intent under
                            // the fresh request code.
                            PendingIntent pendingIntent = PendingIntent.getService(
                                    this,
                                    pendingIntentId,
                                    i,
                                    0
                            );
                            if ( pendingIntent != null ) {
                                // A bound cache service receives the call directly; otherwise the
                                // DOWNLOAD intent carries the URI, the autoplay flag and the
                                // PendingIntent to start the cache service.
                                if (audioCacheService != null) {
                                    audioCacheService.downloadFile(
                                            audioItem.uri,
                                            false,
                                            true,
                                            pendingIntent
                                    );
                                } else {
                                    // Explicit intent to AudioCacheService with the application
                                    // context.
                                    Intent cacheIntent = new Intent(
                                            "com.dalvitix.dev10.englishaudiobiblecev.AudioCache.action.DOWNLOAD",
                                            null,
                                            getApplicationContext(),
                                            AudioCacheService.class
                                    );
                                    cacheIntent.putExtra("com.dalvitix.dev10.englishaudiobiblecev.extra.FROM_URI",
                                            audioItem.uri);
                                    cacheIntent.putExtra("com.dalvitix.dev10.englishaudiobiblecev.extra.AUTOPLAY",
                                            true);
                                    cacheIntent.putExtra("com.dalvitix.dev10.englishaudiobiblecev.extra.AUTOPLAY_INTENT",
                                            pendingIntent);
                                    startService(cacheIntent);
                                }

                                getEventCategory();
                                getString(R.string.Audio39427_activity_title);
                                Analytics.logEvent(
                                        "Audio",
                                        "Play",
                                        SECTION_TITLE
                                );

                            } else {
                                Toast.makeText(
                                        this,
                                        R.string.error_unable_to_start_audio_service,
                                        Toast.LENGTH_LONG
                                ).show();
                            }

                        }
                    }
                break;
                }

                // Queues a download without autoplay for downloadable, non-live items, through the
                // bound cache service or a DOWNLOAD intent.
                case 12: { // queue download
                    if ( playlist != null ) {

                        AudioItem audioItem = playlist.getItem(itemId);
                        if ( audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream() ) {
                            // The one-argument downloadFile is used for plain queueing.
                            if (audioCacheService != null) {
                                audioCacheService.downloadFile(audioItem.uri);
                            } else {
                                Intent cacheIntent = new Intent(
                                        "com.dalvitix.dev10.englishaudiobiblecev.AudioCache.action.DOWNLOAD",
                                        null,
                                        getApplicationContext(),
                                        AudioCacheService.class
                                );
                                cacheIntent.putExtra("com.dalvitix.dev10.englishaudiobiblecev.extra.FROM_URI",
                                        audioItem.uri);
                                cacheIntent.putExtra("com.dalvitix.dev10.englishaudiobiblecev.extra.AUTOPLAY",
                                        false);
                                startService(cacheIntent);
                            }

                        }
                    }
                    break;
                }

                // Cancelling a download needs the bound cache service; there is no intent
                // fallback.
                case 13: {
                    if ( playlist != null && audioCacheService != null ) {
                        AudioItem audioItem = playlist.getItem(itemId);
                        if ( audioItem != null ) {
                            audioCacheService.cancelDownload(audioItem.uri);
                        }
                    }
                    break;
                }

                // Both ids play the row through playTrack and log a Play event.
                case 14:
                case 15:
                    playTrack(itemId);

                    getEventCategory();
                    getString(R.string.Audio39427_activity_title);
                    Analytics.logEvent(
                            "Audio",
                            "Play",
                            SECTION_TITLE
                    );
                break;

                // Pause only applies when the row is the service's current track in this playlist;
                // other rows are ignored.
                case 16: // pause
                    if ( audioService != null && playlist != null
                            && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId) ) {

                        audioService.retryCount = 0;
                        audioService.setAutoPlay(false);

                        Intent i = new Intent(
                                audioService.getPauseAction(),
                                null,
                                this,
                                audioService.getClass()
                        );

                        startService(i);

                    }
                break;

                // Stop has the same guard as pause: the row must be the current track of the
                // playlist the service is playing.
                case 17: // stop
                    if ( audioService != null && playlist != null
                            && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId) ) {

                        audioService.retryCount = 0;
                        audioService.setAutoPlay(false);

                        Intent i = new Intent(
                                audioService.getStopAction(),
                                null,
                                this,
                                audioService.getClass()
                        );

                        startService(i);

                    }
                break;

                // Rewind resets the row's playback position, and the stored cache progress, to 0.
                case 18: { // rewind to the start of the track

                    if ( audioService != null && playlist != null) {

                        boolean notifyDataSetChanged = false;

                        // The playing row is sought to 0 in the service as well; its stored
                        // progress is reset when the cache service is bound.
                        if ( playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId) ) {

                            audioService.retryCount = 0;
                            audioService.setAutoPlay(false);
                            audioService.seekTo(0);

                            if ( audioCacheService != null ) {
                                audioCacheService.setProgress(playlist.getUri(itemId), 0);
                            }

                            notifyDataSetChanged = true;

                        } else if ( audioCacheService != null) {

                            // Any other row only has its stored progress reset, which needs the
                            // bound cache service.
                            audioCacheService.setProgress(playlist.getUri(itemId), 0);

                            notifyDataSetChanged = true;

                        }

                        // Rows are redrawn only when something was reset.
                        if ( notifyDataSetChanged ) {
                            RecyclerView.Adapter adapter = recycler.getAdapter();
                            if ( adapter != null ) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                }

                // Deletes the row's cached file through the bound cache service or a DELETE intent
                // carrying the URI.
                case 19: { // delete the cached file

                    if ( playlist != null ) {
                        AudioItem audioItem = playlist.getItem(itemId);
                        if ( audioItem != null ) {

                            if ( audioCacheService != null ) {
                                audioCacheService.deleteFile(audioItem.uri);
                            } else {
                                Intent cacheIntent = new Intent(
                                        "com.dalvitix.dev10.englishaudiobiblecev.AudioCache.action.DELETE",
                                        null,
                                        getApplicationContext(),
                                        AudioCacheService.class
                                );
                                cacheIntent.putExtra("com.dalvitix.dev10.englishaudiobiblecev.extra.FROM_URI",
                                        audioItem.uri);
                                startService(cacheIntent);
                            }

                        }
                    }
                break;
                }

                // Any unknown group goes to the superclass.
                default:
                    flag = super.onContextItemSelected(item);

            }

        } else {
            // Reached for item id -1.
            flag = super.onContextItemSelected(item);
        }

        return flag;

    }

    /**
     * Records the pending request, then either explains, asks for WRITE_EXTERNAL_STORAGE, or acts
     * at once when it is already granted.
     */
    private void requestStoragePermission(int groupId, int itemId) {
        pendingGroupId = groupId;
        pendingItemId = itemId;
        // 0 is PERMISSION_GRANTED, so any other result means the permission is still needed.
        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != 0) {
            // When the platform asks for a rationale, the dialog decides; the request code is the
            // group id stored in pendingGroupId.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                showPermissionRationale(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialogInterface, int which) {
                                // OK requests the permission; the negative button clears the
                                // pending request, as does cancelling the dialog.
                                if (which == DialogInterface.BUTTON_POSITIVE) {
                                    ActivityCompat.requestPermissions(Audio39427.this,
                                            new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, pendingGroupId);
                                } else {
                                    pendingGroupId = -1;
                                    pendingItemId = -1;
                                }
                            }
                        }, new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialogInterface) {
                                pendingGroupId = -1;
                                pendingItemId = -1;
                            }
                        });
                return;
            }
            // Without a rationale the permission is requested directly, and the result comes back
            // in onRequestPermissionsResult under the group id.
            ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, groupId);
            return;
        }
        // Maps the group to sound type codes 1, 2 and 4, the same codes getSoundTypeName names.
        switch (groupId) {
            case CONTEXT_MENU_GROUP_RINGTONE:
                setRingtoneOrSound(itemId, 1);
                break;
            case CONTEXT_MENU_GROUP_NOTIFICATION_SOUND:
                setRingtoneOrSound(itemId, 2);
                break;
            case CONTEXT_MENU_GROUP_ALARM_SOUND:
                setRingtoneOrSound(itemId, 4);
                break;
            default:
                break;
        }
        // Cleared after acting, so a later result callback finds nothing pending.
        pendingGroupId = -1;
        pendingItemId = -1;
    }

    private void showPermissionRationale(String message, DialogInterface.OnClickListener listener,
                                         DialogInterface.OnCancelListener cancelListener) {
        // One listener serves both buttons and tells them apart by the which argument.
        new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Request codes are the context menu group ids set in requestStoragePermission.
        switch (requestCode) {
            case CONTEXT_MENU_GROUP_RINGTONE:
                // Acts only when a result exists and the first one is granted; an empty result
                // array, as after an interrupted request, does nothing.
                if (grantResults.length > 0 && grantResults[0] == 0) {
                    setRingtoneOrSound(pendingItemId, 1);
                }
                break;
            case CONTEXT_MENU_GROUP_NOTIFICATION_SOUND:
                if (grantResults.length > 0 && grantResults[0] == 0) {
                    setRingtoneOrSound(pendingItemId, 2);
                }
                break;
            case CONTEXT_MENU_GROUP_ALARM_SOUND:
                if (grantResults.length > 0 && grantResults[0] == 0) {
                    setRingtoneOrSound(pendingItemId, 4);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        // Pending state is cleared for every result, granted or not.
        pendingGroupId = -1;
        pendingItemId = -1;
    }

    /**
     * Explains the need to modify system settings and, on OK, opens the system screen for this
     * package.
     */
    private void requestWriteSettingsPermission(int groupId, int itemId) {
        pendingGroupId = groupId;
        pendingItemId = itemId;
        showPermissionRationale(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialogInterface, int which) {
                        if (which == DialogInterface.BUTTON_POSITIVE) {
                            // Opens the system page for granting this package permission to modify
                            // system settings.
                            Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                            intent.setData(Uri.parse("package:com.dalvitix.dev10.englishaudiobiblecev"));
                            // Request code 50 is matched in onActivityResult, which continues to
                            // the storage permission if the setting was granted.
                            startActivityForResult(intent, 50);
                        } else {
                            pendingGroupId = -1;
                            pendingItemId = -1;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        pendingGroupId = -1;
                        pendingItemId = -1;
                    }
                });
    }

    private boolean canWriteSystemSettings() {
        // Below API 23 the write permission needs no runtime grant, so this returns true there.
        return Build.VERSION.SDK_INT >= 23 ? Settings.System.canWrite(this) : true;
    }

    /**
     * Callback target for the metadata tasks: it clears the fetch state at once and posts the
     * dialog changes to the main thread.
     */
    void showTrackInfo(final AudioItem audioItem, final StreamMetadata metadata) {
        trackInfoTask = null;
        pendingTrackInfoItem = null;
        // The dialog work runs on the main thread through the handler.
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    // Removing the progress dialog first keeps both dialogs from showing together.
                    removeDialog(TRACK_INFO_PROGRESS_DIALOG);
                    setTrackInfo(audioItem, metadata);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(TRACK_INFO_DIALOG);
                    // Logs one detail when isTrackInfoStale is true for the item's URL and another
                    // when it is false.
                    if (isTrackInfoStale(audioItem.uri)) {
                        Analytics.logDetail("Audio", "Show Track Info", "Valid 7.html");
                        return;
                    }
                    Analytics.logDetail("Audio", "Show Track Info", "Invalid 7.html");
                }
            });
        }
    }

    // True when the URL is not the one whose 7.html last failed.
    private boolean isTrackInfoStale(final String url) {
        // Example: url "a" with lastBadTrackUrl null or "b" gives true; url equal to
        // lastBadTrackUrl gives false, and a null url always gives false.
        return url != null && !url.equals(lastBadTrackUrl);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        // Managed dialogs created on the first showDialog for each id; onPrepareDialog refreshes
        // them on every show.
        switch (id) {
            case TRACK_INFO_DIALOG:
                // The view is kept in trackInfoView so onPrepareDialog and onSaveInstanceState can
                // reach its children.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialogInterface, int which) {
                                // Dismissing with OK or by cancelling clears showingTrackInfo, so
                                // the dialog is not reported as showing in saved state.
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialogInterface) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;
            case TRACK_INFO_PROGRESS_DIALOG: {
                // An indeterminate progress dialog that stays up until showTrackInfo removes it or
                // the user cancels it.
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        // Cancelling stops a running task and drops the pending item and dialog;
                        // with no task running, the cancel only dismisses the dialog.
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;
                            removeDialog(TRACK_INFO_PROGRESS_DIALOG);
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
        // The info dialog is filled only while showingTrackInfo is set and the view exists.
        if (id == TRACK_INFO_DIALOG) {
            // The info dialog is filled only while its view exists and it is meant to be showing.
            if (showingTrackInfo && trackInfoView != null) {
                TextView titleView = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleView != null) {
                    // An empty or missing title shows the track_has_no_title text instead.
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                        titleView.setText(trackInfoTitle);
                    } else {
                        titleView.setText(getString(R.string.track_has_no_title));
                    }
                }

                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
                // Each section's heading, divider and text are shown together when its value is
                // non-empty and all hidden otherwise; setTrackInfo sets artist, album and year to
                // empty strings, so those sections are hidden for fetched info.
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (artistText != null) {
                        artistText.setText(trackInfoArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.GONE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }
                    if (artistText != null) {
                        artistText.setVisibility(View.GONE);
                    }
                }

                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (albumText != null) {
                        albumText.setText(trackInfoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.GONE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.GONE);
                    }
                    if (albumText != null) {
                        albumText.setVisibility(View.GONE);
                    }
                }

                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
                // Year follows the same show-or-hide rule.
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (yearText != null) {
                        yearText.setText(trackInfoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.GONE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.GONE);
                    }
                    if (yearText != null) {
                        yearText.setVisibility(View.GONE);
                    }
                }

                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                // The stream status block built by setTrackInfo follows the same rule; it is empty
                // unless non-empty metadata arrived.
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setText(trackInfoShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.GONE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.GONE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setVisibility(View.GONE);
                    }
                }

                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
                // A description also restores the dialog's scroll offset.
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setText(trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);
                        // Restore the previous scroll position
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // The scroll is posted so it runs after layout, when the content
                            // height is known and the offset can take effect.
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                        // Nothing remains after the description section, so the method returns
                        // early here.
                        return;
                    }
                } else {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.GONE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.GONE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setVisibility(View.GONE);
                    }
                }
                // Ends the info-dialog branch after the sections are updated.
                return;
            }
        } else if (id == TRACK_INFO_PROGRESS_DIALOG) {
            // For the progress dialog, the pending item selects a fetch: live streams, assets, or
            // remote files.
            AudioItem audioItem = pendingTrackInfoItem;
            if (audioItem != null) {
                // Live streams fetch with a MediaLoader unless their URL is the one recorded in
                // lastBadTrackUrl.
                if (audioItem.type.isLiveStream()) {
                    // A live stream starts a MediaLoader only if its URL is not the last one
                    // that failed. For the failed URL, the dialog opens at once with empty
                    // metadata instead of repeating a request that already failed.
                    if (isTrackInfoStale(audioItem.uri)) {
                        // Keeps the item pending and the task in trackInfoTask so the cancel
                        // listener and onDestroy can stop it.
                        pendingTrackInfoItem = audioItem;
                        Audio39427ResultListener callback = new Audio39427ResultListener(this, audioItem);
                        MediaLoader task = new MediaLoader(callback);
                        trackInfoTask = task;
                        task.execute(new String[]{audioItem.uri});
                        return;
                    }
                    // The recorded URL gets no new request; showTrackInfo runs at once with empty
                    // metadata.
                    showTrackInfo(audioItem, StreamMetadata.empty());
                    return;
                }
                // Non-live items share one metadata callback for both task kinds.
                pendingTrackInfoItem = audioItem;
                Audio39427MetadataCallback callback = new Audio39427MetadataCallback(this, audioItem);
                // Asset items are read from the APK assets through a file descriptor.
                if (audioItem.isAsset()) {
                    AssetTrackInfoTask task = new AssetTrackInfoTask(callback);
                    trackInfoTask = task;
                    try {
                        String url = audioItem.uri;
                        String folder = playlist != null ? playlist.folder : null;
                        // The playlist's folder prefixes the asset path when set: folder "audio"
                        // and uri "a.mp3" open "audio/a.mp3"; with no or an empty folder, "a.mp3"
                        // is opened directly.
                        String path = folder != null && !"".equals(folder) ? folder + "/" + url : url;
                        // openFd throws IOException for a missing asset and also for one stored
                        // compressed.
                        task.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                        return;
                    } catch (IOException e) {
                        // On failure the fetch state is cleared and an error runnable is posted to
                        // the main thread.
                        e.printStackTrace();
                        trackInfoTask = null;
                        pendingTrackInfoItem = null;
                        if (handler != null) {
                            handler.post(new Audio39427ErrorRunnable(this, audioItem));
                        }
                        return;
                    }
                }
                // Other non-live items go to a remote metadata task given the item's URI.
                RemoteMetadataTask task = new RemoteMetadataTask(callback);
                trackInfoTask = task;
                task.execute(new String[]{audioItem.uri});
                return;
            }
            // With no pending item, a toast is posted and the failure is logged.
            if (handler != null) {
                handler.post(new Audio39427ToastRunnable(this));
            }
            Analytics.logDetail("Audio", "Show Track Info", "Error (AudioItem null)");
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Result of the write-settings screen opened with request code 50.
        if (requestCode == 50) {
            // The result code is ignored; the permission is checked again directly, and when
            // granted the stored request moves on to the storage permission.
            if (canWriteSystemSettings()) {
                if (pendingGroupId != -1 && pendingItemId != -1) {
                    requestStoragePermission(pendingGroupId, pendingItemId);
                }
            } else {
                // Still not allowed, so the pending request is dropped.
                pendingGroupId = -1;
                pendingItemId = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    private boolean isPhoneCapable() {
        // A missing TelephonyManager is treated as phone-capable; only PHONE_TYPE_NONE rules out
        // setting ringtones.
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    // Timer
    private BlinkTimer blinkController = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            // Each tick applies blinkVisible to the current time view and then flips it, so the
            // view alternates between visible and invisible; showCurrentTime stops the ticks and
            // forces it visible.
            if (currentTimeView != null) {
                if (blinkVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                // Flipped only when the view exists, so ticks before the view is found do not
                // change the phase.
                blinkVisible = !blinkVisible;
            }
        }
    });

    private Runnable progressUpdater = new Runnable() {

        @Override
        public void run() {

            // Updates the seek bar and current time, then reschedules itself one second later
            // while the service is playing.
            if ( audioService != null ) {
                if (seekBar != null) {
                    // Set seek bar position and current track time label
                    int currentSeekPosition = audioService.getCurrentPosition();
                    // -1 means no position is available; the bar is set to -1, which ProgressBar
                    // clamps to its minimum, and the time reads "0:00".
                    if (currentSeekPosition != -1) {
                        seekBar.setProgress( currentSeekPosition );
                        setCurrentTimeText(TimeFormatter.format(currentSeekPosition));
                    } else {
                        // Passes -1 through to setProgress, which the ProgressBar clamps to its
                        // minimum.
                        seekBar.setProgress(currentSeekPosition);
                        setCurrentTimeText("0:00");
                    }

                    // The chain stops once the service is not playing, or once onStop nulls
                    // seekBar.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    private void showCurrentTime() {
        // Stops blinking and leaves the time visible, used when playback starts, stops or is
        // absent.
        if (blinkController != null && currentTimeView != null) {
            blinkController.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    private void setCurrentTimeText(String playerTimeText) {
        // Looked up lazily, since the field is not set in onCreate.
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(playerTimeText);
        }
    }

    private void setTotalTimeText(String playerTimeText) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(playerTimeText);
        }
    }

    private void setTrackTitle(String trackTitle) {

        // Recorded before the view lookup, so statusText holds the title even when no title view
        // exists.
        statusText = trackTitle;

        if ( trackTitleView == null ) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(trackTitle);
        }

    }

    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            // The toast is created once with empty text and then reused for every message.
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    private void showRefreshItem() {
        // With the menu item present the action view is expanded and the pending flag cleared.
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            refreshAnimationPending = false;
            return;
        }
        // The menu item is not ready yet; start the animation once it is.
        refreshAnimationPending = true;
    }

    private void hideRefreshItem() {
        if (refreshMenuItem != null) {
            // Collapses the action view when present; the pending flag is cleared either way.
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        refreshAnimationPending = false;
    }

    private void syncPlayerUi() {

        // Found fresh on each call because onStop nulls it; layouts without a seek bar skip the
        // whole update.
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar == null) {
            return;
        }

        // Without the service, or while it plays another playlist, the controls show a disabled,
        // empty player with the no_track title.
        if( (audioService == null) || !isPlayingCurrentPlaylist() ) {
            seekBar.setEnabled(false);
            seekBar.setProgress(0);
            updatePlayPauseButtons(false);
            setCurrentTimeText("0:00");
            setTotalTimeText("0:00");
            setTrackTitle( getString(R.string.no_track) );
            showCurrentTime();
            RecyclerView.Adapter adapter = recycler.getAdapter();
            if ( adapter != null ) {
                adapter.notifyDataSetChanged();
            }
        } else {

            // The service plays this playlist, so the bar is enabled and filled from the service's
            // track.
            seekBar.setEnabled(true);

            if (audioService.hasTrack()) {

                // The bar's maximum is the track duration, so progress values are positions on the
                // same scale.
                seekBar.setMax(audioService.getDuration());

                // The title is replaced only when the title view was reset or the title is unset
                // or shows no_track, which keeps error or status text already on screen.
                if ( trackTitleView == null ||
                        statusText == null || statusText.equals( getString(R.string.no_track) )) {
                    setTrackTitle(audioService.getNowPlayingText());
                }

                // Set seek bar position and current track time label
                int currentSeekPosition = audioService.getCurrentPosition();
                // -1 means the service has no position yet, shown as 0 and "0:00".
                if (currentSeekPosition != -1) {
                    seekBar.setProgress( currentSeekPosition );
                    setCurrentTimeText(TimeFormatter.format(currentSeekPosition));
                } else {
                    seekBar.setProgress(0);
                    setCurrentTimeText("0:00");
                }

                int trackDuration = audioService.getDuration();
                if (trackDuration != -1) {
                    setTotalTimeText(TimeFormatter.format(trackDuration));
                } else {
                    setTotalTimeText("0:00");
                }

                // Starts the one-second progress chain while playing; each call that finds the
                // service playing posts another run.
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, 1000);
                }

            } else {
                seekBar.setProgress(0);
            }

            // Add the seek listener to the seek bar
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

                @Override
                public void onProgressChanged(
                        SeekBar seekBar,
                        int position,
                        boolean fromUser
                ) {
                    // Only user drags seek; progress set by code is ignored. The time label
                    // follows the drag even when the service plays another playlist.
                    if (fromUser) {
                        if (audioService != null) {
                            // Only the playlist the service is playing is sought.
                            if ( isPlayingCurrentPlaylist() ) {
                                audioService.seekTo(position);
                            }
                            setCurrentTimeText(TimeFormatter.format(position));
                        }
                    }
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {
                }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {
                }

            });

            // Shows pause while playing and play otherwise.
            updatePlayPauseButtons(audioService.isPlaying());
        }

    }

    private void loadPlaylistWithin(long maxAgeMillis) {
        // Asks this screen's playlist manager to load the save file; the receiver's
        // PLAYLIST_LOADED branch adopts the result and its PLAYLIST_NOT_LOADED branch falls back
        // to expansion.
        Intent intent = new Intent(
                "com.dalvitix.dev10.englishaudiobiblecev.Audio39427.PlaylistManager.action.LOAD",
                null,
                this,
                Audio39427_PlaylistManager.class
        );
        intent.putExtra("com.dalvitix.dev10.englishaudiobiblecev.PlaylistManager.extra.FILENAME",
                PLAYLIST_FILENAME);
        // The age limit in milliseconds travels with the request; onCreate passes 0 or 86,400,000.
        intent.putExtra("com.dalvitix.dev10.englishaudiobiblecev.PlaylistManager.extra.MAX_AGE_MILLISECS",
                maxAgeMillis);
        startService(intent);
    }

    private void savePlaylist() {
        Intent intent = new Intent(
                "com.dalvitix.dev10.englishaudiobiblecev.Audio39427.PlaylistManager.action.SAVE",
                null,
                this,
                Audio39427_PlaylistManager.class
        );
        intent.putExtra("com.dalvitix.dev10.englishaudiobiblecev.PlaylistManager.extra.FILENAME",
                PLAYLIST_FILENAME);
        // Puts the current playlist in the manager's static slot before starting the SAVE request.
        Audio39427_PlaylistManager.setLoadedPlaylist(playlist);
        startService(intent);
    }

    private void updatePlayPauseButtons(boolean playing) {
        // Pause appears only while the service is playing this screen's playlist; in every other
        // case play is visible.
        boolean showPause = playing && isPlayingCurrentPlaylist();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            // Exactly one of the two buttons is visible after this method.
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

    private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode) {
        ImageButton button = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (button != null) {
            // SEQUENTIAL and any unknown mode reset the icon in the secondary color; SHUFFLE keeps
            // the current drawable in the primary color.
            switch (shuffleMode) {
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

    private void updateRepeatIcon(Playlist.RepeatMode repeatMode) {
        ImageView view = (ImageView) findViewById(R.id.indicator_repeat);
        if (view != null) {
            // OFF uses the plain repeat icon in the secondary color.
            switch (repeatMode) {
                case OFF:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    return;
                // ONE_TRACK switches to the repeat-one icon in the primary color.
                case ONE_TRACK:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    view.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    return;
                // ALL_TRACKS uses the plain repeat icon, and the SRC_IN filter with the primary
                // color is the one left in effect.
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

    private boolean cacheFileExists(String fileName) {
        // False without a bound cache service or a file name; otherwise the path comes from the
        // cache service and is checked on disk.
        return audioCacheService != null && fileName != null && fileName.length() > 0
                && new File(audioCacheService.getFilePath(fileName)).exists();
    }

    private void setTrackInfo(AudioItem audioItem, StreamMetadata shoutcastMetadata) {
        // Identity check against the empty sentinel: only real stream metadata builds the status
        // block.
        if ( shoutcastMetadata != null && shoutcastMetadata != StreamMetadata.empty()) {

            final String lineSep = System.getProperty("line.separator");

            // A non-empty song title is added below the track title after a blank line, for
            // example "Psalm" and "Live" give "Psalm", two line separators, "Live".
            if ( shoutcastMetadata.getSongTitle().length() > 0 ) {
                trackInfoTitle = audioItem.title + lineSep + lineSep + shoutcastMetadata.getSongTitle();
            } else {
                trackInfoTitle = audioItem.title;
            }

            StringBuilder sb = new StringBuilder();
            // Builds online or offline status from a non-zero status field, then current and
            // unique listeners, peak, maximum and bitrate, one per line.
            sb.append(getString(
                    shoutcastMetadata.status != 0
                            ? R.string.metadata_status_online
                            : R.string.metadata_status_offline
            ))
                    .append(lineSep)
                    .append(getString(
                            R.string.metadata_current_listeners,
                            Integer.valueOf(shoutcastMetadata.currentListeners),
                            Integer.valueOf(shoutcastMetadata.uniqueListeners)
                    ))
                    .append(lineSep)
                    .append(getString(
                            R.string.metadata_peak_listeners,
                            Integer.valueOf(shoutcastMetadata.peakListeners)
                    ))
                    .append(lineSep)
                    .append(getString(
                            R.string.metadata_max_listeners,
                            Integer.valueOf(shoutcastMetadata.maxListeners)
                    ))
                    .append(lineSep)
                    .append(getString(
                            R.string.metadata_bitrate,
                            Integer.valueOf(shoutcastMetadata.bitrate)
                    ));
            trackInfoShoutcast = sb.toString();

        } else {
            // Without metadata the dialog shows only the track title and the status section is
            // hidden.
            trackInfoTitle = audioItem.title;
            trackInfoShoutcast = "";
        }

        // Artist, album and year are always set empty here, so onPrepareDialog hides those
        // sections.
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";

        // The description comes from the playlist item in either case.
        trackInfoDescription = audioItem.description;
    }

    private void resetSeekBar() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            // Resets only the bar and current time; the maximum and total time are left as they
            // were.
            seekBar.setProgress(0);
        }
        setCurrentTimeText("0:00");
    }

    private void startBlinking() {
        if (blinkController != null) {
            blinkController.start();
        }
    }

    // Hands the given playlist to the audio service, keeping the service's current track if possible.
    private void syncServicePlaylist(Playlist newPlaylist) {
        // Both the service and the new playlist must exist; otherwise nothing is handed over.
        if (audioService != null && newPlaylist != null) {
            Playlist playerPlaylist = audioService.getPlaylist();
            // A service without a playlist simply receives the new one with its default state.
            if (playerPlaylist != null) {
                Playlist.checkState();
                // Compares with the playlist field, which both receiver callers have already set
                // to newPlaylist before calling.
                if (!playerPlaylist.matches(playlist)) {
                    // A service playing some other playlist keeps it and nothing is handed over.
                    if (!playerPlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    // Tries to keep the service's current track: its current index is reused when
                    // that slot still holds the service's current item.
                    int index = playerPlaylist.getCurrentIndex();
                    // Otherwise the item is looked up in the new playlist, first by item and then
                    // by URL. Example: the service's index 4 holds a different item, and its
                    // current item is found at 6, so 6 becomes current.
                    if (index == -1 || !AudioItem.areSame(playerPlaylist.getItem(index), audioService.getCurrentItem())) {
                        // Look up the playing item in the new playlist, by item and then by URL.
                        AudioItem playerItem = audioService.getCurrentItem();
                        // With no current item the index becomes -1 and is not applied.
                        if (playerItem != null) {
                            index = newPlaylist.indexOf(playerItem);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(playerItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    // Only a valid index is applied; otherwise the new playlist keeps its own
                    // current index.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The new playlist takes the service's playback state so the rows show it.
                newPlaylist.playerState = audioService.getState();
            }
            // Handed over with retries reset.
            audioService.setPlaylist(newPlaylist);
            audioService.retryCount = 0;
        }
    }

    private void updateModeIndicators() {
        // Icons follow the persisted modes, not the playlist fields.
        updateShuffleIcon(getShuffleMode());
        updateRepeatIcon(getRepeatMode());
    }

    private void setRingtoneOrSound(int position, int soundType) {

        // The checks run in order: storage mounted, playlist present, valid row, not a live
        // stream, then telephony for ringtones; each failure shows a toast and stops.
        if ( !Environment.MEDIA_MOUNTED.equals( Environment.getExternalStorageState() ) ) {
            Toast.makeText(
                    this,
                    getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(soundType)),
                    Toast.LENGTH_LONG
            ).show();
            return;
        }

        if ( playlist == null ) {
            Toast.makeText(
                    this,
                    R.string.error_no_playlist,
                    Toast.LENGTH_LONG
            ).show();
            return;
        }

        // An out-of-range position yields no item and the selection error toast.
        AudioItem audioItem = playlist.isValidIndex(position) ? playlist.getItem(position) : null;
        if (audioItem == null) {
            Toast.makeText(
                    this,
                    R.string.error_could_not_get_selected_item,
                    Toast.LENGTH_LONG
            ).show();
            return;
        }

        // A live stream cannot become a sound.
        if ( audioItem.type.isLiveStream() ) {
            Toast.makeText(
                    this,
                    getString(R.string.unable_to_set_live_stream, getSoundTypeName(soundType)),
                    Toast.LENGTH_LONG
            ).show();
            return;

        }

        // Ringtones cannot be set on devices without telephony.
        if ( !isPhoneCapable() && soundType == 1 ) {
            // Sound type 1 is refused on devices without telephony; notification and alarm sounds
            // are still allowed.
            Toast.makeText(
                    this,
                    R.string.unable_to_set_ringtone_on_wifi,
                    Toast.LENGTH_LONG
            ).show();
            return;

        }

        // The service receives the item, the playlist folder and the sound type; its result
        // broadcasts reach SetRingtoneReceiver.
        Intent intent = new Intent(
                this,
                SetRingtoneService.class
        );
        intent.putExtra(
                "com.dalvitix.dev10.englishaudiobiblecev.SetRingtoneService.AUDIO_ITEM",
                audioItem
        );
        intent.putExtra(
                "com.dalvitix.dev10.englishaudiobiblecev.SetRingtoneService.AUDIO_FOLDER",
                playlist.folder
        );
        intent.putExtra(
                "com.dalvitix.dev10.englishaudiobiblecev.SetRingtoneService.RINGTONE_TYPE",
                soundType
        );
        startService(intent);

    }

    private String getSoundTypeName(int ringtoneType) {

        final String soundName;

        // Only codes 1, 2 and 4 have names; any other code throws, and every caller here passes
        // one of the three.
        switch ( ringtoneType ) {
            case 1:
                soundName = getString(R.string.ringtone);
                break;
            case 2:
                soundName = getString(R.string.notification_sound);
                break;
            case 4:
                soundName = getString(R.string.alarm_sound);
                break;
            default:
                // Thrown for any other code.
                throw new IllegalArgumentException(
                        "Invalid type: " + ringtoneType
                );
        }

        return soundName;

    }

    private String describeNowPlaying(AudioItem audioItem) {

        String title;

        // A null item gives the listening_to text formatted with an empty title.
        if ( audioItem == null ) {
            title = "";
        } else {
            title = audioItem.title;
            // An item without a title is described by its URI alone, or by an empty string when
            // that is missing too.
            if (title == null || title.length() == 0) {
                String url = audioItem.uri;
                if ( url == null || url.length() == 0) {
                    title = "";
                } else {
                    title = audioItem.uri;
                }
            } else {

                String album = audioItem.album;
                String artist = audioItem.artist;
                String year = audioItem.year;
                // Empty strings count as missing, just like null.
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                // Present details go in parentheses in the order album, artist, year, comma
                // separated; example: title "Track", album "A", artist "B" gives "Track (A, B)".
                if ( hasAlbum || hasArtist || hasYear ) {
                    title += " (";
                    if ( hasAlbum ) {
                        title += album;
                        if ( hasArtist ) {
                            title += ", " + artist;
                        }
                        if ( hasYear ) {
                            title += ", " + year;
                        }
                    } else if ( hasArtist ) {
                        title += artist;
                        if ( hasYear ) {
                            title += ", " + year;
                        }
                    } else if ( hasYear ) {
                        title += year;
                    }
                    title += ")";
                }

                // Add the URL when the item asks for it.
                if (audioItem.hasShareableUri()) {
                    // A shareable URI is appended after a space.
                    if (title.length() > 0) {
                        title += " ";
                    }
                    title += audioItem.uri;
                }

            }
        }

        // Always returns the listening_to string, so callers only get an empty result if that
        // resource itself formats to nothing.
        return getString(R.string.listening_to, title);

    }

    /**
     * The override has an empty body and does not call the superclass.
     */
    @Override
    protected void onUserLeaveHint() {
    }

    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            // Handles the service broadcasts registered in onStart; all of them are ignored while
            // the service plays another playlist.
            String action = intent.getAction();

            // Only handle broadcasts for this activity's playlist.
            if (!isPlayingCurrentPlaylist() ) {
                // Returning here also drops ERROR messages about other playlists.
                return;
            }

            if ( "com.dalvitix.dev10.englishaudiobiblecev.broadcast.STATE_CHANGED".equals(action) ) {

                // The state extra must be a PlaybackState name: valueOf throws
                // NullPointerException for a missing extra and IllegalArgumentException for an
                // unknown name.
                String stateString = intent.getStringExtra("com.dalvitix.dev10.englishaudiobiblecev.extra.STATE");
                intent.getIntExtra("com.dalvitix.dev10.englishaudiobiblecev.extra.PLAYER_TYPE", 0);
                // Converts the state name before switching on it.
                PlaybackState state = PlaybackState.valueOf(stateString);
                switch (state) {
                    // Preparing shows the new title and the pause button and resets the time,
                    // since playback is about to start from 0.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        showCurrentTime();

                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;

                    // Stopped resets the bar and buttons and blanks the title unless it already
                    // shows no_track.
                    case Stopped:

                        resetSeekBar();
                        updatePlayPauseButtons(false);
                        showCurrentTime();

                        // The no_track text is kept; any other title is blanked.
                        if (statusText != null && !statusText.equals( getString(R.string.no_track) )) {
                            setTrackTitle("");
                        }
                        break;

                    case Playing:
                        {
                            // Playing does a full sync, which also restarts the one-second
                            // progress updates.
                            syncPlayerUi();

                            updatePlayPauseButtons(true);
                            showCurrentTime();

                        }
                        break;

                    // Paused shows the play button and starts the blinking time.
                    case Paused:
                        updatePlayPauseButtons(false);
                        startBlinking();
                        break;

                    default:
                        break;

                }

                // Rows are redrawn for every state change so per-row state indicators follow.
                RecyclerView.Adapter adapter = recycler.getAdapter();
                if ( adapter != null ) {
                    adapter.notifyDataSetChanged();
                }

            } else if ( "com.dalvitix.dev10.englishaudiobiblecev.broadcast.POSITION_CHANGED".equals(action) ) {
                // Moves the bar and current time to the position the service reports, defaulting
                // to 0.
                if (seekBar != null) {
                    int newPosition = intent.getIntExtra(
                            "com.dalvitix.dev10.englishaudiobiblecev.extra.SEEK_POSITION",
                            0
                    );
                    seekBar.setProgress(newPosition);
                    setCurrentTimeText(TimeFormatter.format(newPosition));
                }

            } else if ( "com.dalvitix.dev10.englishaudiobiblecev.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action) ) {

                // Empty or missing text becomes the no_track placeholder.
                String nowPlayingText = intent.getStringExtra("com.dalvitix.dev10.englishaudiobiblecev.extra.NOW_PLAYING_TEXT");
                // An empty text shows the no_track placeholder.
                if ( nowPlayingText == null || nowPlayingText.length() == 0) {
                    nowPlayingText = getString(R.string.no_track);
                } else if (audioService != null && audioService.getState() == PlaybackState.Stopped) {
                    if (statusText != null && !statusText.equals( getString(R.string.no_track) )) {
                        nowPlayingText = "";
                    }
                }
                setTrackTitle(nowPlayingText);

            } else if ( "com.dalvitix.dev10.englishaudiobiblecev.broadcast.TRACK_CHANGED".equals(action) ) {

            } else if ( "com.dalvitix.dev10.englishaudiobiblecev.broadcast.ERROR".equals(action) ) {
                // Error messages replace the title; a missing message changes nothing.
                String error = intent.getStringExtra("com.dalvitix.dev10.englishaudiobiblecev.extra.ERROR_MESSAGE");
                if (error != null) {
                    setTrackTitle(error);
                }
            }

        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();

            if ( "com.dalvitix.dev10.englishaudiobiblecev.SetRingtoneService.RINGTONE_SET".equals(action) ) {
            } else if ( "com.dalvitix.dev10.englishaudiobiblecev.SetRingtoneService.ERROR".equals(action) ) {
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Adopts playlists produced by this screen's manager and reacts to its failures.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            // Dispatches on the manager broadcast's action.
            String action = intent.getAction();

            if ( "com.dalvitix.dev10.englishaudiobiblecev.Audio39427.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action) ) {

                // Hand the new playlist to the service only if it has none or already plays this one.
                boolean updateService = audioService != null
                        && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));

                // The persisted modes are read before the playlist is replaced and then applied to
                // the loaded one.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                // The loaded playlist is read from the manager's static slot; when it is null
                // nothing else in this branch runs.
                Playlist model = Audio39427_PlaylistManager.getLoadedPlaylist();
                if ( model != null ) {

                    // The new playlist replaces the old one, which updateService was computed
                    // against just above.
                    playlist = model;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // Hands the new playlist to the service when it plays the same playlist,
                    // keeping its current track where possible.
                    syncServicePlaylist(playlist);

                    refreshTrackList();

                    // Update the repeat and shuffle mode indicators.
                    updateModeIndicators();
                    // Saves the adopted playlist back through the manager right away.
                    savePlaylist();

                    // The service also receives it when it had no playlist or was playing the
                    // previous one.
                    if (updateService) {
                        audioService.setPlaylist(playlist);
                        audioService.retryCount = 0;
                    }

                    // Refreshes controls, and blinking resumes if the service is paused on this
                    // playlist.
                    syncPlayerUi();

                    if ( audioService != null && isPlayingCurrentPlaylist()
                            && audioService.getState() == PlaybackState.Paused ) {
                        startBlinking();
                    }

                }

            } else if ( "com.dalvitix.dev10.englishaudiobiblecev.Audio39427.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action) ) {

                // The playlist was not loaded, so expand it.
                startPlaylistExpand();

            } else if ( "com.dalvitix.dev10.englishaudiobiblecev.Audio39427.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action) ) {

                // Same adoption as PLAYLIST_LOADED, computed against the playlist held before the
                // expansion.
                boolean updateService = audioService != null
                        && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));

                // Save shuffle and repeat modes and apply to new playlist
                Playlist.RepeatMode repeatMode = getRepeatMode();
                // Modes are read before the playlist is replaced.
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                // Read from the same static slot startPlaylistExpand filled with the shell.
                Playlist model = Audio39427_PlaylistManager.getLoadedPlaylist();
                if (model != null) {

                    playlist = model;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // No savePlaylist here; the expand request already asked the manager to save
                    // afterwards.
                    syncServicePlaylist(playlist);

                    refreshTrackList();

                    // Update the repeat and shuffle mode indicators.
                    updateModeIndicators();

                    if ( updateService ) {
                        audioService.setPlaylist(playlist);
                        audioService.retryCount = 0;
                    }

                }

                // Hidden whether or not a playlist arrived.
                hideRefreshItem();

            } else if ( "com.dalvitix.dev10.englishaudiobiblecev.Audio39427.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action) ) {

            } else if ( "com.dalvitix.dev10.englishaudiobiblecev.Audio39427.PlaylistManager.broadcast.ERROR".equals(action) ) {

                // The status extra must be a PlaylistStatus name when present, or valueOf throws.
                String status = intent.getStringExtra("com.dalvitix.dev10.englishaudiobiblecev.PlaylistManager.extra.STATUS");
                if ( status != null ) {

                    // Converts the status name before switching on it.
                    switch ( PlaylistStatus.valueOf(status) ) {

                        case ERROR_SAVING:
                            break;

                        case ERROR_LOADING:
                            break;

                        case ERROR_EXPANDING:
                            // Only an expansion failure hides the refresh indicator; save and load
                            // errors change nothing on screen.
                            hideRefreshItem();
                            break;

                        default:
                            break;

                    }

                }

            }

        }

    }

    ////////////////////////////////////////////////////////////////////
    // CALLBACK METHODS
    ////////////////////////////////////////////////////////////////////

    final class CacheRefreshTask extends AsyncTask<Playlist, Void, Boolean> {

        /**
         * Must be set before execute; doInBackground and onPostExecute read every field through
         * it.
         */
        Audio39427 activity;

        /**
         * Walks the playlist and reconciles each cache record with the files on disk and with the
         * player's state, returning whether any record changed.
         */
        @Override
        protected Boolean doInBackground(Playlist... playlists) {

            // Becomes true on any record change, so onPostExecute knows whether to redraw.
            boolean modelChanged = false;

            // Needs both the playlist and a bound cache service; otherwise nothing is checked and
            // false is returned.
            if ( activity.playlist != null && activity.audioCacheService != null ) {

                // Read once per run, so the whole pass uses the same settings.
                final boolean cacheEnabled = CacheSettings.isCacheEnabled();
                final boolean useCacheQueue = CacheSettings.isAutoDownloadEnabled();

                // With the service bound, player state is also written into the records.
                if (activity.audioService != null) {

                    // playerPlaying is true when the service's playlist is this one; otherwise
                    // activeAudioItem is the empty item, and the marking step below also requires
                    // playerPlaying.
                    final boolean playerPlaying = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    // Uses the empty item, not null, when the service plays another playlist, so
                    // isSameAs always receives an item.
                    final AudioItem activeAudioItem = playerPlaying ? activity.audioService.getCurrentItem() : AudioItem.empty();

                    String url;
                    AudioItem audioItem;
                    CacheItem cacheItem;

                    // Loop all items in the playlist.
                    int count = activity.playlist.size();
                    // The loop also stops as soon as the task is cancelled.
                    for ( int i = 0; i < count && !isCancelled(); i++ ) {
                        audioItem = activity.playlist.getItem(i);
                        if ( audioItem == null ) {
                            continue;
                        }

                        url = audioItem.uri;
                        // Marks whether this row is the service's current item.
                        boolean isActiveItem = audioItem.isSameAs(activeAudioItem);

                        // Get the cache item.
                        if (activity.audioCacheService.isKnown(url)) {
                            // Only URLs the cache service already knows have records to check.
                            cacheItem = activity.audioCacheService.getCacheItem(url);

                            // A record flagged as cached loses the flag when caching is disabled
                            // or its file is gone.
                            if ( cacheItem.cached ) {

                                // Is the cached file still in the cache directory?
                                boolean foundInCache = cacheEnabled && activity.cacheFileExists(cacheItem.fileName);
                                // A missing or disabled-cache file clears the cached flag.
                                if (!foundInCache) {
                                    activity.audioCacheService.setFlag(url, false);
                                    modelChanged = true;
                                }

                            } else if ( cacheItem.state == CacheState.DOWNLOADED ) {

                                // A DOWNLOADED record without the flag gets the flag when its file
                                // exists, or drops to NONE when it does not; either way the record
                                // changed.
                                boolean foundInCache = cacheEnabled && activity.cacheFileExists(cacheItem.fileName);
                                if (foundInCache) {
                                    activity.audioCacheService.setFlag(url, true);
                                } else {
                                    activity.audioCacheService.setState(url, CacheState.NONE);
                                }
                                // Counts as a change in both outcomes.
                                modelChanged = true;
                            }

                            // Is it queued for download?
                            final CacheState downloadState = cacheItem.state;
                            // With auto-download on, a queued record is requested again for
                            // downloadable, non-live items.
                            if ( useCacheQueue && downloadState == CacheState.QUEUED ) {
                                // Only downloadable, non-live items are requested.
                                if ( audioItem.isDownloadable() && !audioItem.type.isLiveStream() ) {
                                    // Queue this file for download.
                                    activity.audioCacheService.downloadFile(audioItem.uri);
                                }

                            } else if ( (downloadState == CacheState.PLAYING ||
                                    downloadState == CacheState.STREAMING) && (!playerPlaying || !isActiveItem) ) {

                                // The player is no longer playing this file.
                                activity.audioCacheService.setState(url, CacheState.STOPPED);
                                // PLAYING or STREAMING records that are not the service's current
                                // item are set to STOPPED.
                                modelChanged = true;
                            }

                        }

                        // Mark the current track with the player's state.
                        if ( playerPlaying && isActiveItem ) {
                            // The current item gets STREAMING or PLAYING while playing, PAUSED
                            // while paused, and is left alone when stopped.
                            if ( activity.audioService.isPlaying() ) {
                                if ( activity.audioService.isStreaming() ) {
                                    activity.audioCacheService.setState(url, CacheState.STREAMING);
                                } else {
                                    activity.audioCacheService.setState(url, CacheState.PLAYING);
                                }
                                modelChanged = true;
                            } else if ( activity.audioService.isPaused() ) {
                                // A paused player marks the current item PAUSED.
                                activity.audioCacheService.setState(url, CacheState.PAUSED);
                                modelChanged = true;
                            }
                        }

                    } // end loop all audio items

                } else {
                    // There's no audioService therefore the player isn't playing.

                    String url;
                    AudioItem audioItem;
                    CacheItem cacheItem;

                    // Loop all items in the playlist.
                    int count = activity.playlist.size();
                    // Without a service only the file checks run; no player state is written.
                    for ( int i = 0; i < count && !isCancelled(); i++ ) {
                        audioItem = activity.playlist.getItem(i);
                        if ( audioItem == null ) {
                            continue;
                        }

                        url = audioItem.uri;

                        // Get the cache item.
                        if (activity.audioCacheService.isKnown(url)) {
                            cacheItem = activity.audioCacheService.getCacheItem(url);

                            // Same cached-flag check as above.
                            if ( cacheItem.cached ) {

                                boolean foundInCache = cacheEnabled && activity.cacheFileExists(cacheItem.fileName);
                                if (!foundInCache) {
                                    activity.audioCacheService.setFlag(url, false);
                                    modelChanged = true;
                                }

                            } else if ( cacheItem.state == CacheState.DOWNLOADED ) {

                                // Same DOWNLOADED reconciliation as above.
                                boolean foundInCache = cacheEnabled && activity.cacheFileExists(cacheItem.fileName);
                                if (foundInCache) {
                                    activity.audioCacheService.setFlag(url, true);
                                } else {
                                    activity.audioCacheService.setState(url, CacheState.NONE);
                                }
                                modelChanged = true;
                            }

                        }

                    } // end loop all audio items

                } // end if audioService exists

            } else if ( activity.playlist != null ) {

                AudioCacheService audioCacheService = activity.audioCacheService;

            }

            // Returned to onPostExecute on the main thread.
            return modelChanged;

        }

        @Override
        protected void onCancelled() {
        }

        @Override
        protected void onPostExecute(Boolean modelChanged) {

            // Rows are redrawn only if the task finished uncancelled, something changed and the
            // list still exists.
            if ( !isCancelled() && modelChanged && activity.recycler != null ) {
                RecyclerView.Adapter adapter = activity.recycler.getAdapter();
                if ( adapter != null ) {
                    adapter.notifyDataSetChanged();
                }
            }

        }
    }

}

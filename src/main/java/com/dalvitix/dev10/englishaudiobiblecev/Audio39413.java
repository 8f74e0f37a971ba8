/*
 * Shows one playlist of audio tracks in a RecyclerView with a bar of playback controls, and drives
 * playback by sending intents to AudioService while bound to it to read position, state and the
 * service's own playlist. The service reports back through local broadcasts, which
 * AudioServiceReceiver turns into title, seek bar, play/pause and blink updates, but only while
 * isPlaylistActive finds that the service holds the same playlist as this screen. The playlist is
 * either built at once from resource arrays or, when expandable, loaded, expanded and saved by
 * Audio39413_PlaylistManager, which hands results over through its static current playlist and
 * announces them to PlaylistManagerReceiver. Binding and receiver registration happen in onStart
 * and are undone in onStop. Shuffle and repeat modes persist in a private preferences file, and a
 * per-track context menu leads to track info dialogs, sharing, downloads and setting sounds behind
 * a two-step permission flow.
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
import android.support.v7.app.AlertDialog;

/**
 * Serves as the click listener for every control button and as the adapter's context menu creator
 * and item click listener, so rows and buttons all call back into this activity rather than into
 * separate objects.
 */
public class Audio39413 extends AndromoActivity implements
        View.OnClickListener, PlaylistAdapter.ContextMenuCreator, PlaylistAdapter.ItemClickListener {

    private static boolean firstLaunch = true;

    /**
     * Static, so one helper is shared by every instance of this activity across recreations;
     * isHelperEnabled asks it with the key "none" on each call.
     */
    private static AndromoActivity.ActivityHelper sharedHelper = new AndromoActivity.ActivityHelper();

    @Override
    protected final boolean isHelperEnabled() {
        return sharedHelper.isEnabled(this, "none");
    }

    @Override
    public final String[] getActivityClasses() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected final String getActivityTitle() {
        return getString(R.string.Audio39413_activity_title);
    }

    /**
     * onCreate's lookups assume this layout contains the controls stub, the recycler view and the
     * ad layout.
     */
    @Override
    protected final void setContentLayout() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Obtained in onCreate before onStart registers receivers on it; all three receivers go
     * through this manager, so they only hear broadcasts sent within this app through the same
     * local manager.
     */
    private LocalBroadcastManager broadcastManager;

    /* Broadcast receivers. */
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * Each receiver reference is null exactly while it is unregistered: onStart creates and
     * registers one only when the field is null, and onStop unregisters it and sets it back to
     * null, so repeated start and stop pairs never register a receiver twice.
     */
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;

    /* The status text shown as the track title. */
    private String statusText;

    /* The color of the play and pause buttons. */
    private int primaryColor = -536870913;

    /* The color of the shuffle and repeat buttons. */
    private int secondaryColor = -536870913;
    /**
     * Stays null until playerConnection receives the binder, and is reset in onDestroy; nearly
     * every use checks it for null first, because binding is asynchronous and the first onStart
     * pass runs before the connection arrives.
     */
    private AudioService audioService;

    /**
     * Set true by onServiceConnected and false by onServiceDisconnected or after onStop unbinds;
     * playTrackAt and onStop read it to decide whether to bind or unbind.
     */
    private boolean serviceBound = false;
    /**
     * Raised before each bindService call so that another onStart or playTrackAt does not issue a
     * second bind while the first is still waiting for its callback; onStop clears it together
     * with serviceBound.
     */
    private boolean bindRequested = false;
    /**
     * Filled in by cacheConnection; the context menu download, rewind and delete actions use it
     * when present and otherwise start AudioCacheService with an intent, while the cancel action
     * needs it and does nothing without it.
     */
    private AudioCacheService audioCacheService;
    private boolean cacheServiceBound;
    /**
     * Cancelled and cleared in onStop so its background pass stops with the screen; its loops
     * check isCancelled on each item.
     */
    private CacheSyncTask cacheTask;
    private TrackInfoTask pendingCacheItem;
    /**
     * Inflated once when dialog 2 is created, then read by onPrepareDialog to fill the fields and
     * by onSaveInstanceState to capture the scroll position of its scroll view.
     */
    private View trackInfoView;

    /** The scroll Y position for the track info dialog. */
    int trackInfoScrollY;

    /** The title for the track info dialog. */
    String trackInfoTitle;

    /** The album name for the track info dialog. */
    String trackInfoAlbum;

    /** The artist name for the track info dialog. */
    String trackInfoArtist;

    /** The year for the track info dialog. */
    String trackInfoYear;

    /** The Shoutcast text for the track info dialog. */
    String trackInfoShoutcast;

    /** The description for the track info dialog. */
    String trackInfoDescription;

    /** The item whose track info is being retrieved. */
    AudioItem pendingAudioItem;

    /** The async task that's retrieving an item's track info. */
    TrackInfoTask trackInfoTask;

    /** The last track info source that couldn't be processed. */
    volatile String lastBadHtml;

    /** Indicates whether the playlist can be expanded. */
    private boolean playlistExpandable;

    /**
     * Cached lazily here and in setPlayPauseVisibility, which makes exactly one of the two buttons
     * visible at a time, depending on whether our playlist is playing.
     */
    private ImageButton playButton;
    private ImageButton pauseButton;

    /** Index passed to the share label when there is nothing else to share. */
    int shareLabelIndex = -1;

    /** The track index to auto play when loading the list. */
    private int autoPlayIndex = -1;

    /** True if the first track should be played once the playlist is ready. */
    private boolean autoPlayPending;

    /** Set to true while the activity is retaining its instance for a configuration change. */
    private boolean retainingInstance;

    /** The RecyclerView that houses all the rows in the list. */
    protected RecyclerView recyclerView;

    /** The LinearLayoutManager that manages the RecyclerView. */
    protected LinearLayoutManager layoutManager;

    /** The handle to the refresh menu item. */
    private MenuItem refreshMenuItem;

    /** True if we should show the refresh progress indicator in the action bar. */
    private boolean refreshPending;

    /** True if we should show the refresh menu item. */
    private boolean needRefreshAction;

    /** True if we are currently displaying the track info dialog. */
    boolean showingTrackInfo;

    /** The current playlist. */
    private Playlist playlist;

    /** The context menu group of the pending permission request. */
    private int pendingRequestCode = -1;

    /** The track index associated with the pending request. */
    private int pendingRequestIndex = -1;

    /** Keeps track of which player is active. */
    private PlayerType playerMode = PlayerType.STREAM;

    /**
     * A single toast instance is reused by showToast, so quickly repeated shuffle or repeat
     * messages replace the text on screen instead of queueing several toasts.
     */
    private Toast toast = null;

    /**
     * Filled from the default display in onCreate; it stays -1 when no display is returned.
     */
    private int displayRotation = -1;

    /**
     * Sets up the controls and the list, restores the track info and refresh state from a saved
     * bundle, then obtains a playlist in one of three ways: waiting for a load already under way,
     * asking the manager to load the cached expandable list, or building the static list from
     * resource arrays at once. Binding to the service is left to onStart.
     */
    @Override
    public void onCreate(Bundle savedState) {
        super.onCreate(savedState);

        broadcastManager = LocalBroadcastManager.getInstance(this);

        final int titleResId = R.string.Audio39413_activity_title;
        setActivityTitle(titleResId);

        // Inflate the music controls.
        final ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        // The stub exists only in layouts that reserve a place for the controls; after inflate it
        // leaves the hierarchy and the controls layout takes its place. Passing NO_ID to
        // setInflatedId makes the inflated root keep the id from its own layout instead of taking
        // one from the stub.
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);
            final View inflated = stub.inflate();
            if (inflated == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // These lookups must follow the stub inflation, because before it the buttons are not in
        // the view hierarchy and findViewById would return null.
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
        // Every control button routes to onClick, which dispatches on the view id, so adding a
        // button only needs a listener here and a branch there.
        final ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }
        final ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }
        final ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }
        final ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }

        // Dereferenced on the next lines without a null check, so the content layout set by
        // setContentLayout must contain this id.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);

        // Changes in content do not change the layout size of the
        // RecyclerView.
        recyclerView.setHasFixedSize(true);

        // Use a linear layout manager.
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // True when the activity is recreated while the track info dialog is open or a track info
        // fetch was under way; the cached playlist is then loaded with a maximum age of 0 instead
        // of one day.
        boolean fastLoad;
        if (savedState != null) {

            fastLoad = savedState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = fastLoad;
            // Keys here must match the ones written in onSaveInstanceState exactly, including
            // "LastBad7Html" as it stands; a mismatch would silently read null.
            lastBadHtml = savedState.getString("LastBad7Html");
            // A non-null item means a fetch was running when the state was saved; it is kept so
            // dialog 3 can be prepared for it again, and it also forces fastLoad.
            pendingAudioItem = (AudioItem) savedState.getParcelable("GettingTrackInfo");
            if (pendingAudioItem != null) {
                fastLoad = true;
            }

            // Restore saved track info items.
            trackInfoTitle = savedState.getString("TrackInfoTitle");
            trackInfoAlbum = savedState.getString("TrackInfoAlbum");
            trackInfoArtist = savedState.getString("TrackInfoArtist");
            trackInfoYear = savedState.getString("TrackInfoYear");
            trackInfoShoutcast = savedState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedState.getString("TrackInfoDescription");

            // Defaults to 0 so a bundle saved while the dialog was closed starts the description
            // at the top.
            trackInfoScrollY = savedState.getInt("TrackInfoScrollY", 0);

            // Putting the saved title back on screen here keeps the title from jumping to the
            // no-track text while the service connection is still pending after a rotation.
            statusText = savedState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            refreshPending = savedState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedState.getBoolean("PlaylistIsExpandable");
        } else {
            fastLoad = false;
        }

        // Extras are read only on a fresh launch; on recreation savedState is non-null, so
        // autoPlayIndex stays -1 and a rotation does not start the requested track a second time.
        final Intent intent = getIntent();
        if (intent != null && savedState == null) {
            autoPlayIndex = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        autoPlayPending = false;

        // If already loading, the receiver will load the playlist. Otherwise...
        if (!Audio39413_PlaylistManager.isLoadingOrExpanding(this)) {

            // The resource arrays of track types and files decide whether this list can be
            // expanded; only an expandable list goes through the manager and gets the refresh menu
            // action.
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio39413_track_types,
                    R.array.Audio39413_track_files);
            if (playlistExpandable) {

                // An expandable playlist can be refreshed.
                needRefreshAction = true;

                // Load the cached playlist, with a one-day maximum age unless
                // track info is being shown or retrieved.
                loadPlaylist(!showingTrackInfo && !fastLoad ? 86400000L : 0L);

            } else {

                // This is the static playlist case.
                final Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                // The same path string is set in expandPlaylist, so the static list and the shell
                // list handed to the manager identify themselves with the same path.
                builder.path = "Audio39413/playlist_341947_214224_39413";
                final Playlist.PlaylistBuilder tracks = builder.addTracks(this, R.array.Audio39413_track_files,
                        R.array.Audio39413_track_titles, R.array.Audio39413_track_descriptions,
                        R.array.Audio39413_track_types);
                // Modes come from the saved preferences through getShuffleMode and getRepeatMode,
                // and the owner class name ties the list to this activity.
                tracks.loadMode = Playlist.LoadMode.AUTOMATIC;
                tracks.shuffleMode = getShuffleMode();
                tracks.repeatMode = getRepeatMode();
                tracks.ownerClassName = getClass().getName();
                // refreshAdapter runs immediately only in this static case; in the expandable case
                // it runs when the manager's broadcast arrives.
                playlist = tracks.build();
                refreshAdapter();
            }
        } else {

            // We're already in the process of loading the playlist.
            if (savedState == null) {
                // The chained assignment sets both flags from one call on a fresh launch; on
                // recreation both were already restored from the bundle above.
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio39413_track_types, R.array.Audio39413_track_files);
            }
            // showRefreshAction only sets refreshPending at this point, because the options menu
            // has not been created yet; onCreateOptionsMenu later sees the flag and shows the
            // progress.
            if (Audio39413_PlaylistManager.isExpanding(this)) {
                showRefreshAction();
            }
        }

        // Lets the hardware volume keys change the music stream while this screen is in front,
        // even when nothing is playing.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadBanner(this,
                (LinearLayout) findViewById(R.id.contentAdLayout));

        // Get the default rotation of the device.
        final Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        // getDefaultDisplay can return null, in which case displayRotation keeps its -1.
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // -1 tells applyToolbarColors to derive the colors from the toolbar theme instead of using
        // a supplied color.
        applyToolbarColors(-1);
    }

    /**
     * Chooses the primary and secondary colors and tints every playback control with them. A
     * toolbar color of -1 means derive primary from the foreground color of the toolbar theme; any
     * other value is used as primary directly. For example, passing 0xFF000000 makes primary
     * black, and secondary is then computed from the themed context with black as its base, or
     * stays black when the theme attribute is missing. When -1 is passed and no theme attribute
     * resolves, primary keeps its previous value.
     */
    private void applyToolbarColors(int toolbarBackColor) {

        // Load the primary color.
        if (toolbarBackColor == -1) {

            // Use the toolbar background color to determine the color.
            final int primaryColorkey = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            if (primaryColorkey != 0) {
                primaryColor = ThemeUtils.getForegroundColor(ThemeUtils
                        .getThemedContext(this, primaryColorkey));
            }
        } else {
            primaryColor = toolbarBackColor;
        }

        // Load the secondary colors (shuffle and repeat buttons).
        secondaryColor = primaryColor;
        // The theme attribute is looked up again because the branch above may have taken the
        // supplied color and never resolved it.
        final int primaryColorkey = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        if (primaryColorkey != 0) {
            secondaryColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, primaryColorkey),
                    primaryColor);
        }

        // Update the colors in the music controls.
        final ImageView playView = (ImageView) findViewById(R.id.play);
        // Play, pause, prev, next and the three text views take the primary color, while shuffle
        // and repeat start with the secondary color; updateShuffleIcon and updateRepeatIcon later
        // switch those two to primary when their mode is on.
        if (playView != null) {
            playView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        final ImageView pauseView = (ImageView) findViewById(R.id.pause);
        if (pauseView != null) {
            pauseView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        final TextView titleText = (TextView) findViewById(R.id.track_title);
        if (titleText != null) {
            titleText.setTextColor(primaryColor);
        }
        final TextView currentText = (TextView) findViewById(R.id.time_current);
        if (currentText != null) {
            currentText.setTextColor(primaryColor);
        }
        final ImageView prevView = (ImageView) findViewById(R.id.prev);
        if (prevView != null) {
            prevView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        final ImageView nextView = (ImageView) findViewById(R.id.next);
        if (nextView != null) {
            nextView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        final ImageView shuffleView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffleView != null) {
            shuffleView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }
        final ImageView repeatView = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatView != null) {
            repeatView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }
        final TextView totalText = (TextView) findViewById(R.id.time_total);
        if (totalText != null) {
            totalText.setTextColor(primaryColor);
        }
    }

    /** The color of the background of the music controls. */
    private int barColor;

    /**
     * Applies the given bar colors to the playback controls.
     */
    @Override
    protected final void applyThemeColors(int backColor, int toolbarBackColor) {

        // -1 leaves the current bar background and barColor unchanged; the toolbar colors are
        // reapplied either way.
        if (backColor != -1) {
            barColor = backColor;

            final LinearLayout controlsLayout = (LinearLayout) findViewById(R.id.music_controls);
            if (controlsLayout != null) {
                controlsLayout.setBackgroundColor(barColor);
            }
        }

        applyToolbarColors(toolbarBackColor);
    }

    /**
     * Lowercases the source type and appends "_event", giving "audio_event".
     */
    private static String getEventPrefix() {
        final String sourceType = "Audio";
        return sourceType.toLowerCase() + "_event";
    }

    /**
     * Binds to the playback service and registers the three local receivers, each step guarded so
     * it happens once per start and stop cycle. Because binding completes later, the closing
     * updateSeekBar call usually sees no service yet and shows the idle state; onServiceConnected
     * repeats the update once the service is known. That closing call also finds the seek bar
     * again after onStop released it.
     */
    @Override
    protected void onStart() {
        super.onStart();

        // Re-read on every start so a player type changed in preferences while this screen was
        // stopped takes effect on return.
        playerMode = PodcastPreferences.getPlayerType(this);

        // Bind to the playback service.
        if (!serviceBound && !bindRequested) {
            // Set before bindService so nothing binds again before onServiceConnected arrives.
            bindRequested = true;
            // An explicit component with the START action and no data URI; BIND_AUTO_CREATE
            // creates the service if it is not running, and the player type extra tells it which
            // player to use.
            final Intent service = new Intent(
                    "com.dalvitix.dev10.englishaudiobiblecev.audio.action.START", null, this,
                    AudioService.class);
            service.putExtra("com.dalvitix.dev10.englishaudiobiblecev.extra.PLAYER_TYPE", 0);
            bindService(service, playerConnection,
                    BIND_AUTO_CREATE);
        }

        // Register the receivers.
        if (audioServiceReceiver == null) {
            // Covers the five service actions; AudioServiceReceiver's onReceive decides which of
            // them change the screen.
            final IntentFilter filter = new IntentFilter(
                    "com.dalvitix.dev10.englishaudiobiblecev.broadcast.STATE_CHANGED");
            filter.addAction("com.dalvitix.dev10.englishaudiobiblecev.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.dalvitix.dev10.englishaudiobiblecev.broadcast.POSITION_CHANGED");
            filter.addAction("com.dalvitix.dev10.englishaudiobiblecev.broadcast.TRACK_CHANGED");
            filter.addAction("com.dalvitix.dev10.englishaudiobiblecev.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(audioServiceReceiver,
                        filter);
            }
        }
        if (setRingtoneReceiver == null) {
            // Listens for the ringtone service's success and error actions, which follow the
            // startService call in setAsSound.
            final IntentFilter filter = new IntentFilter(
                    "com.dalvitix.dev10.englishaudiobiblecev.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.dalvitix.dev10.englishaudiobiblecev.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                broadcastManager.registerReceiver(setRingtoneReceiver,
                        filter);
            }
        }
        if (playlistManagerReceiver == null) {
            // Covers the manager's load, not-loaded, saved, expanded and error actions, all under
            // this activity's own action prefix.
            final IntentFilter filter = new IntentFilter(
                    "com.dalvitix.dev10.englishaudiobiblecev.Audio39413.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.dalvitix.dev10.englishaudiobiblecev.Audio39413.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.dalvitix.dev10.englishaudiobiblecev.Audio39413.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.dalvitix.dev10.englishaudiobiblecev.Audio39413.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.dalvitix.dev10.englishaudiobiblecev.Audio39413.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                broadcastManager.registerReceiver(playlistManagerReceiver,
                        filter);
            }
        }

        // Hook up the progress UI components (seek and play-pause).
        updateSeekBar();
    }

    /**
     * Returning to a stopped screen re-checks an expandable playlist: when the manager reports
     * EXPANDED a new expansion is started, when it reports SAVED the saved file is loaded again
     * with a one-day maximum age, and any other status leaves things as they are.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {

            AdManager.refresh();

            // Depending on what the PlaylistManager's status is, do the
            // following...
            final PlaylistStatus status = Audio39413_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {

                // Refresh the playlist in the RecyclerView.
                expandPlaylist();

            } else if (status == PlaylistStatus.SAVED) {

                // 86400000 ms is 24 × 60 × 60 × 1000, one day, the same limit onCreate uses for a
                // normal launch.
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

    /**
     * Saves the list scroll position, player state and current track every time the screen leaves
     * the foreground, so refreshAdapter can scroll back to the same row later.
     */
    @Override
    protected void onPause() {
        super.onPause();

        savePlaylistState();
        retainingInstance = false;
    }

    /**
     * Reloads the banner into the same content layout that onCreate fills.
     */
    @Override
    public final void refreshAds() {
        super.refreshAds();

        AdManager.loadBanner(this,
                (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Undoes onStart step by step: saves an expandable list unless the manager is busy, cancels
     * the cache task, unbinds, unregisters receivers, drops cached views and collapses the refresh
     * progress.
     */
    @Override
    protected void onStop() {
        super.onStop();

        // Save the playlist to disk if it is expandable and we're not in the
        // midst of expanding.
        if (playlistExpandable && !Audio39413_PlaylistManager.isSavingOrExpanding(this)) {
            // Skipped while the manager is saving or expanding: its own work is already writing
            // the file, and expandPlaylist asks it to save after expanding, so a second save here
            // would only run alongside it.
            savePlaylistToDisk();
        }

        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        // Unbind from the playback service.
        if (serviceBound) {
            // Unbinding happens only when bound; clearing bindRequested together with serviceBound
            // lets the next onStart bind again.
            unbindService(playerConnection);
            serviceBound = false;
            bindRequested = false;
        }

        // Unregister the receivers.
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

        // Release view references.
        trackTitleView = null;
        // Releasing this and trackTitleView makes setTrackTitle and updateSeekBar look them up
        // again on the next start; progressUpdater also stops rescheduling itself once seekBar is
        // null.
        seekBar = null;

        // Also clears refreshPending, so the progress is not shown again when the menu is
        // recreated after a stop.
        hideRefreshAction();
    }

    /**
     * Cancels the track info fetch, stops the blink timer so its runnable no longer toggles views,
     * and drops the service reference before the base class tears down.
     */
    @Override
    protected void onDestroy() {
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingAudioItem = null;
        if (blinkHandler != null) {
            blinkHandler.stop();
        }
        audioService = null;

        super.onDestroy();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that the instance is being kept for a configuration change; onPause clears the
        // flag again.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Writes every key that onCreate reads back. The scroll position is captured only while the
     * track info dialog is showing and its scroll view exists; otherwise the TrackInfoScrollY key
     * is not written and onCreate falls back to 0.
     */
    @Override
    public void onSaveInstanceState(Bundle outstate) {
        super.onSaveInstanceState(outstate);

        // Save any pending AudioItem for track info.
        if (pendingAudioItem != null) {
            // Saved only while a fetch is pending; its presence on restore makes onCreate take the
            // fast load path.
            outstate.putParcelable("GettingTrackInfo", pendingAudioItem);
        }
        outstate.putString("LastBad7Html", lastBadHtml);
        outstate.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            final View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outstate.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outstate.putString("TrackInfoTitle", trackInfoTitle);
        outstate.putString("TrackInfoAlbum", trackInfoAlbum);
        outstate.putString("TrackInfoArtist", trackInfoArtist);
        outstate.putString("TrackInfoYear", trackInfoYear);
        outstate.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outstate.putString("TrackInfoDescription", trackInfoDescription);

        // refreshPending is saved under "StartProgressWhenActionReady" so a refresh that was in
        // progress reappears once the recreated menu exists.
        outstate.putBoolean("StartProgressWhenActionReady", refreshPending);
        outstate.putBoolean("NeedRefreshAction", needRefreshAction);
        outstate.putBoolean("PlaylistIsExpandable", playlistExpandable);

        outstate.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Launches the PlaylistManager intent to start expanding the playlist in
     * the back end.
     */
    private void expandPlaylist() {

        // Create the intent.
        final Intent intent = new Intent(
                "com.dalvitix.dev10.englishaudiobiblecev.Audio39413.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio39413_PlaylistManager.class);

        // The shell playlist carries only path, load mode, modes and owner; the manager fills in
        // the tracks from the resource arrays passed as extras below.
        final Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.path = "Audio39413/playlist_341947_214224_39413";
        builder.loadMode = Playlist.LoadMode.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.ownerClassName = getClass().getName();
        // Must be set before startService so the manager finds this shell when it handles the
        // EXPAND action.
        Audio39413_PlaylistManager.setCurrentPlaylist(builder.build());

        // Resource ids, not contents, are passed, so the manager reads the arrays itself.
        intent.putExtra(
                "com.dalvitix.dev10.englishaudiobiblecev.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio39413_track_files);
        intent.putExtra(
                "com.dalvitix.dev10.englishaudiobiblecev.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio39413_track_titles);
        intent.putExtra(
                "com.dalvitix.dev10.englishaudiobiblecev.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio39413_track_descriptions);
        intent.putExtra(
                "com.dalvitix.dev10.englishaudiobiblecev.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio39413_track_types);
        // The same file name is used by loadPlaylist and savePlaylistToDisk, so the expanded
        // result is what the next load reads.
        intent.putExtra("com.dalvitix.dev10.englishaudiobiblecev.PlaylistManager.extra.FILENAME",
                "Audio39413_playlist.json");

        // With this set the manager saves the expanded list itself, which is why onStop skips its
        // own save while the manager is expanding.
        intent.putExtra(
                "com.dalvitix.dev10.englishaudiobiblecev.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                true);

        startService(intent);

        // The progress stays up until PLAYLIST_EXPANDED or an ERROR_EXPANDING status reaches
        // PlaylistManagerReceiver.
        showRefreshAction();
    }

    /** Updates the list after a new playlist has been fully loaded. */
    private void refreshAdapter() {
        // Returns early when the list view is missing, before any adapter, scroll or auto play
        // work.
        if (recyclerView == null) {
            return;
        }
        // The first call creates the adapter with this activity as context, context menu creator
        // and click listener; later calls only swap in the new playlist, so the adapter instance
        // and the list's scroll state are kept.
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this,
                    this, this, playlist, R.layout.audio_list_row_audio39413));
        } else {
            final PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        // Reads the row index written by savePlaylistState from this activity's own preferences, 0
        // when nothing was saved, and scrolls there before any auto play.
        final SharedPreferences sharedPrefs = getPreferences(MODE_PRIVATE);
        if (sharedPrefs != null) {
            final int listIndex = sharedPrefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }

        // Auto play needs both a playlist and a connected service; otherwise it waits for
        // onServiceConnected, which checks autoPlayIndex again.
        if (playlist == null || audioService == null) {
            return;
        }

        if (autoPlayIndex >= 0) {

            // We need to auto play a specific track.
            final Playlist servicePlaylist = audioService.getPlaylist();
            final boolean playlistsMatch = playlist.isSamePlaylist(servicePlaylist);
            // && binds tighter than ||, so this reads stopped OR (paused AND playing another
            // list). For example, with the service paused on this same playlist nothing starts, so
            // returning to the screen does not override a pause; with it paused on another
            // screen's list, the requested track starts.
            if (audioService.isStopped() || audioService.isPaused() && !playlistsMatch) {
                playTrackAt(autoPlayIndex);
            }
            // Cleared whether or not the track was played, so a request is honoured at most once.
            autoPlayIndex = -1;
            autoPlayPending = false;

        } else if (autoPlayPending) {

            // We need to auto play the first track.
            final Playlist servicePlaylist = audioService.getPlaylist();
            final boolean playlistsMatch = playlist.isSamePlaylist(servicePlaylist);
            if (audioService.isStopped() || audioService.isPaused() && !playlistsMatch) {
                playTrackAt(0);
            }
            autoPlayPending = false;
        }
    }

    /**
     * Negative indexes are ignored, for example -1 when the adapter reports no position.
     */
    @Override
    public final void onItemClick(int trackIndex) {
        if (trackIndex < 0) {
            return;
        }

        // Play the track at the index.
        playTrackAt(trackIndex);

        getEventPrefix();
        getString(R.string.Audio39413_activity_title);
        Analytics.logEvent("Audio", "Play", "Audio39413");
    }

    /**
     * Moves our playlist's current index first, even when the service is not connected, so the row
     * highlight and a later play press use this track.
     */
    private void playTrackAt(int trackIndex) {
        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }

        // The item comes from the adapter rather than the playlist, so the index is the row
        // position shown on screen.
        final PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        final AudioItem audioItem = adapter != null ? (AudioItem) adapter.getItem(trackIndex) : null;

        // Handing our playlist to the service before the play intent makes its list the same as
        // ours, so isPlaylistActive turns true and the broadcasts that follow are not ignored. The
        // play action and class come from the service object itself, so the intent reaches
        // whichever player implementation is bound, and the title view reference is dropped so the
        // next title update looks it up again.
        if (audioItem != null && audioService != null) {

            // Assign the current list of audio items.
            audioService.setPlaylist(playlist);
            audioService.retryCount = 0;
            audioService.setAutoPlay(false);

            // Start playback of the given track.
            final Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.dalvitix.dev10.englishaudiobiblecev.extra.TRACK_INDEX", trackIndex);
            startService(intent);

            // Force a lookup of the track title view.
            trackTitleView = null;

            // When the service object is known but not bound, as after onServiceDisconnected, a
            // new bind is made with the same intent, and the seek bar update waits for
            // onServiceConnected.
            if (!serviceBound) {
                bindRequested = true;
                bindService(intent, playerConnection,
                        BIND_AUTO_CREATE);
                return;
            }
            updateSeekBar();
        }
    }

    /** Returns the player preferences for this activity class. */
    private SharedPreferences getPlayerPrefs() {
        // The file name is a fixed string, so any code opening the same name shares the
        // REPEAT_MODE and PLAYLIST_MODE values stored here.
        return getSharedPreferences(
                "com.dalvitix.dev10.englishaudiobiblecev.AudioActivity", MODE_PRIVATE);
    }

    /** The callback used when binding to the audio service. */
    private ServiceConnection playerConnection = new ServiceConnection() {
        // Runs on connection: stores the service, refreshes the controls, then reconciles
        // playlists. If the service holds a non-empty list that is the same playlist as ours, this
        // screen adopts the service's instance; if the service holds nothing, ours is handed over;
        // if it holds a different list, it is left alone. Pending auto play is then carried out
        // and the mode icons are refreshed.
        @Override
        public final void onServiceConnected(ComponentName name,
                IBinder service) {
            // The binder is expected to be a ServiceBinder; service.get() returns the AudioService
            // it refers to.
            audioService = (AudioService) ((ServiceBinder) service).service.get();
            serviceBound = true;
            updateSeekBar();
            afterSeekBarUpdate();

            // A paused track on our own list starts the current-time blink straight away, so the
            // paused state is visible without waiting for a state broadcast.
            if (audioService != null && isPlaylistActive()
                    && audioService.getState() == AudioService.PlaybackState.Paused) {
                startTitleBlink();
            }

            if (playlist != null && audioService != null) {

                final Playlist servicePlaylist = audioService.getPlaylist();

                if (servicePlaylist != null && servicePlaylist.size() != 0) {

                    // After adopting the service's list, playlist and the service's list are the
                    // same object, so index changes made by the service show up in the adapter
                    // directly.
                    if (playlist.isSamePlaylist(servicePlaylist)) {

                        // Use the service's equivalent playlist.
                        playlist = servicePlaylist;
                        audioService.retryCount = 0;
                        // The auto play flag is set from updateCacheStatus, which returns false,
                        // so auto play is turned off here.
                        audioService.setAutoPlay(updateCacheStatus());
                        updateCacheStatus();

                        final PlaylistAdapter adapter = (PlaylistAdapter) recyclerView
                                .getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {

                    // Populate the empty playlist.
                    audioService.setPlaylist(playlist);
                    audioService.retryCount = 0;
                    audioService.setAutoPlay(updateCacheStatus());
                }
                updateCacheStatus();

                // Determine how to proceed...
                if (autoPlayIndex >= 0) {
                    // Unlike refreshAdapter, this path plays without checking whether the service
                    // is stopped or paused. For example, a launch with AutoPlayTrack set to 2
                    // whose static list was built before the connection plays track 2 here and
                    // resets the index to -1.
                    playTrackAt(autoPlayIndex);
                    autoPlayIndex = -1;
                    autoPlayPending = false;

                } else if (autoPlayPending) {

                    // We need to auto play the first track.
                    playTrackAt(0);
                    autoPlayPending = false;
                }
            }

            // Update the shuffle and repeat mode UI.
            updateModeIcons();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared; audioService keeps the old reference, which playTrackAt
            // treats as a cue to bind again.
            serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {
        // Loads and merges the cache data from the shared file, then selects this screen's own
        // cache file, in that order.
        @Override
        public final void onServiceConnected(ComponentName name,
                IBinder service) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).service.get();
            cacheServiceBound = true;

            audioCacheService.loadAndMerge("audio_cache.dat");
            audioCacheService.selectCacheFile("Audio39413_cache.dat");
            updateCacheStatus();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Drops the pending cache item, since the service behind it is gone.
            cacheServiceBound = false;
            pendingCacheItem = null;
            updateCacheStatus();
        }
    };

    /** Sets the repeat mode and saves it to the service if it's available. */
    private void setRepeatMode(Playlist.RepeatMode mode,
            String toastMessage) {
        // The mode is applied to the service, to our playlist and to the icon, and stored in
        // preferences; getRepeatMode reads the stored name back with valueOf, so only enum names
        // may be written.
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }

        updateRepeatIcon(mode);

        // Save the repeat state to the preferences.
        final SharedPreferences prefs = getPlayerPrefs();
        if (prefs != null) {
            final SharedPreferences.Editor prefsEdit = prefs.edit();
            if (prefsEdit != null) {
                prefsEdit.putString("REPEAT_MODE", mode.name());
                // commit writes synchronously, so the next getRepeatMode call in the same click
                // already sees the new mode.
                prefsEdit.commit();
            }
        }

        // Menu actions pass null and stay silent; the control button passes text and shows a
        // toast.
        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    /**
     * Sets the shuffle mode and saves it to the service if it's available.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode,
            String toastMessage) {

        // Our list is reshuffled each time shuffle is switched on; switching it off only changes
        // the mode field.
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        Playlist servicePlaylist = null;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }

        // Shuffling the service's list only when its order differs from ours keeps a shared or
        // already matching list from being shuffled a second time; with no local playlist it is
        // shuffled whenever shuffle is turned on.
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;

            // Only shuffle the service's playlist if its order differs from ours.
            if (mode == Playlist.ShuffleMode.SHUFFLE && (playlist != null ? !servicePlaylist.hasSameOrder(playlist) : true)) {
                servicePlaylist.shuffle();
            }
        }

        updateShuffleIcon(mode);

        // Save the shuffle state to the preferences.
        final SharedPreferences prefs = getPlayerPrefs();
        if (prefs != null) {
            final SharedPreferences.Editor prefsEdit = prefs.edit();
            if (prefsEdit != null) {
                // Stored under "PLAYLIST_MODE" and read back by getShuffleMode with valueOf.
                prefsEdit.putString("PLAYLIST_MODE", mode.name());
                prefsEdit.commit();
            }
        }

        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    /**
     * Reads the stored repeat name, defaulting to OFF. valueOf either returns a constant or throws
     * IllegalArgumentException for an unknown name, so with preferences available mode is never
     * null, and the fallbacks to the playlist, the service and OFF are reached only when
     * getPlayerPrefs returns null.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode mode = null;
        final SharedPreferences prefs = getPlayerPrefs();
        if (prefs != null) {
            mode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE",
                    Playlist.RepeatMode.OFF.name()));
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
     * Same scheme as getRepeatMode with SEQUENTIAL as the default: a stored name that is not a
     * ShuffleMode constant makes valueOf throw, and the fallback chain runs only without
     * preferences.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode mode = null;
        final SharedPreferences prefs = getPlayerPrefs();
        if (prefs != null) {
            mode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE",
                    Playlist.ShuffleMode.SEQUENTIAL.name()));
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

    /**
     * Records the state of the playlist and current track, and saves the
     * scroll index of the list so it can be restored when the activity restarts.
     */
    private void savePlaylistState() {
        // Saves the first completely visible row, mapping -1 to 0. That -1 comes back when no row
        // is fully visible, for example an empty list or one row taller than the list, so
        // refreshAdapter then scrolls to the top. The player state name and current index are
        // added only when a playlist exists, all in the per-activity preferences file.
        if (layoutManager != null) {
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == -1) {
                listIndex = 0;
            }
            final SharedPreferences sharedPrefs = getPreferences(MODE_PRIVATE);
            if (sharedPrefs != null) {
                final SharedPreferences.Editor editor = sharedPrefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", listIndex);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    // One commit writes the row index and the playback state together.
                    editor.commit();
                }
            }
        }
    }

    /**
     * Inflates the options menu, keeps share as an always-visible icon or removes it, and keeps
     * refresh only for expandable lists. The refresh item is stored so showRefreshAction and
     * hideRefreshAction can expand and collapse it later.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        final MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (shareIconVisible) {
            final MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem
                        .setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem
                            .setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem
                            .setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // Hide the refresh action if we shouldn't have it.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);

            // Show the refresh action progress if it's still in progress.
            if (refreshPending) {
                // A refresh that started before the menu existed set refreshPending; calling
                // showRefreshAction now expands the item when it was found and clears the flag.
                showRefreshAction();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        // Finishes through the base class helper with the same inflater and menu.
        return super.createOptionsMenu(inflater, menu);
    }

    /**
     * Runs each time the menu opens, so the checked submenu items follow the stored modes. For
     * example, a stored repeat mode of ALL_TRACKS checks repeat_mode_all, while OFF and any other
     * value check repeat_mode_off through the default branch.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {

        // Update the shuffle mode selection to match the current mode.
        final MenuItem shuffle = menu.findItem(R.id.shuffle_mode);
        if (shuffle != null) {
            final SubMenu shuffleMenu = shuffle.getSubMenu();
            if (shuffleMenu != null) {
                final MenuItem shuffleSetting = shuffleMenu
                        .findItem(
                                getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off
                                        : R.id.shuffle_mode_on);
                if (shuffleSetting != null) {
                    shuffleSetting.setChecked(true);
                }
            }
        }

        final MenuItem repeat = menu.findItem(R.id.repeat_mode);
        if (repeat != null) {
            final SubMenu repeatMenu = repeat.getSubMenu();
            if (repeatMenu != null) {
                MenuItem repeatSetting;
                final Playlist.RepeatMode mode = getRepeatMode();
                switch (mode) {
                case ONE_TRACK:
                    repeatSetting = repeatMenu
                            .findItem(R.id.repeat_mode_single);
                    break;
                case ALL_TRACKS:
                    repeatSetting = repeatMenu.findItem(R.id.repeat_mode_all);
                    break;
                default:
                    repeatSetting = repeatMenu.findItem(R.id.repeat_mode_off);
                    break;
                }
                if (repeatSetting != null) {
                    repeatSetting.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Handles menu actions; a case that sets result to true ends here, while the shuffle items and
     * unknown ids leave it false and are also passed to the base class.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = false;

        switch (item.getItemId()) {
        case R.id.repeat_mode_off:
            // Repeat changes need a playlist; without one the selection is ignored and passed on
            // to the base class.
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.OFF, null);
                result = true;
            }
            break;
        case R.id.repeat_mode_single:
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                result = true;
            }
            break;
        case R.id.repeat_mode_all:
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                result = true;
            }
            break;
        case R.id.shuffle_mode_off:
            setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
            break;
        case R.id.shuffle_mode_on:
            setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
            break;
        case R.id.goto_current_track:
            // Scrolls to the service's current index only when the service holds our list and has
            // a current track; otherwise a toast says there is none.
            if (isPlaylistActive() && audioService.getPlaylist().getCurrentIndex() != -1) {
                layoutManager.scrollToPosition(audioService.getPlaylist().getCurrentIndex());
            } else {
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG)
                        .show();
            }
            result = true;
            break;
        case R.id.refresh:

            // Save the current playlist state before expanding.
            savePlaylistState();
            // The scroll row was saved just before, so refreshAdapter can return to it when the
            // expanded list arrives.
            expandPlaylist();

            getEventPrefix();
            getString(R.string.Audio39413_activity_title);
            Analytics.logEvent("Audio", "Refresh", "Audio39413");

            Analytics.logDetail("Audio", "Refresh", null);
            result = true;
            break;

        case R.id.share:
            // Builds the shared text in up to three steps. From the service: its now-playing text
            // unless that is the no-track text, then a space and the item's URI when shareable.
            // Failing that, the playlist's current item through getNowPlayingText. If the text is
            // still empty, the listening-to string with the label for shareLabelIndex. For
            // example, a title "Track A" with a shareable URI gives the listening-to text, a space
            // and the URI.
            String message = "";
            if (audioService != null && audioService.hasTrack()) {
                final String title = audioService.getNowPlayingText();
                if (title != null && title.length() > 0
                        && !title.equals(getString(R.string.no_track))) {
                    message = getString(
                            R.string.listening_to,
                            title);
                }
                final AudioItem current = audioService.getCurrentItem();
                if (current != null && current.hasShareableUri()) {
                    if (message.length() > 0) {
                        message += " ";
                    }
                    message += current.uri;
                }
            } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                message = getNowPlayingText(playlist.getCurrentItem());
            }
            if (message.length() == 0) {
                message = getString(R.string.listening_to,
                        PlaybackLabels.getLabel(this, shareLabelIndex));
            }
            // A plain text ACTION_SEND intent lets the user pick any app that accepts shared text.
            final Intent shareIntent = new Intent(Intent.ACTION_SEND);
            shareIntent.setType("text/plain");
            shareIntent.putExtra(Intent.EXTRA_TEXT, message);
            startActivity(shareIntent);
            result = true;
            break;

        case R.id.stop:
            if (audioService != null) {
                // Stop goes to the service as an intent with its own stop action; the state
                // broadcast that follows resets the controls.
                startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
            }
            result = true;
            break;
        default:
            break;
        }
        // Unhandled items fall through to the base class.
        return result || super.onOptionsItemSelected(item);
    }

    /**
     * True only when the service is known, we have a playlist, and the service's list is the same
     * playlist as ours; the receiver, the controls and the menu use it to ignore playback of
     * another screen's list.
     */
    private boolean isPlaylistActive() {
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * Builds the per-row menu; each entry's group id selects the action and its item id carries
     * the row index, which onContextItemSelected reads back. Group 6 is track info, 1 ringtone, 2
     * notification sound, 3 alarm sound and 4 share, each optional entry gated by its flag field.
     * An index outside the playlist adds nothing.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int menuIndex) {
        if (playlist != null && playlist.isValidIndex(menuIndex)) {
            final AudioItem item = playlist.getItem(menuIndex);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, menuIndex, 0,
                        R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // The ringtone entry is offered only on devices with a phone radio, the same check
            // setAsSound repeats.
            if (ringtoneAllowed && isPhoneDevice()) {
                menu.add(1, menuIndex, 0,
                        R.string.audio_context_menu_ringtone);
            }
            if (notificationAllowed) {
                menu.add(2, menuIndex, 0,
                        R.string.audio_context_menu_notification_sound);
            }
            if (alarmAllowed) {
                menu.add(3, menuIndex, 0,
                        R.string.audio_context_menu_alarm_sound);
            }
            if (shareAllowed) {
                menu.add(4, menuIndex, 0,
                        R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Handles track info, ringtone, notification, alarm, share, download and
     * playback context menu actions.
     */
    @SuppressWarnings("deprecation")
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The item id is the track index set when the menu was built; -1 goes to the base class.
        final int selectedIndex = item.getItemId();
        if (selectedIndex == -1) {
            return super.onContextItemSelected(item);
        }

        final int groupId = item.getGroupId();
        switch (groupId) {
        case 6:
            if (playlist != null) {
                final AudioItem audioItem = playlist.getItem(selectedIndex);
                if (audioItem != null) {
                    audioItem.type.isLiveStream();
                    // Must be set before showDialog(3), because onPrepareDialog for that dialog
                    // reads it to start the fetch.
                    pendingAudioItem = audioItem;
                    showDialog(3);
                }
            }
            break;
        case 1:
            if (ringtoneAllowed) {
                // Settings write access is checked first; without it the user is sent to the
                // system screen, and onActivityResult continues with the storage permission step
                // once it is granted.
                if (canWriteSettings()) {
                    requestRingtonePermission(1, selectedIndex);
                } else {
                    requestSettingsPermission(1, selectedIndex);
                }
            }
            break;
        case 2:
            if (notificationAllowed) {
                if (canWriteSettings()) {
                    requestRingtonePermission(2, selectedIndex);
                } else {
                    requestSettingsPermission(2, selectedIndex);
                }
            }
            break;
        case 3:
            if (alarmAllowed) {
                if (canWriteSettings()) {
                    requestRingtonePermission(3, selectedIndex);
                } else {
                    requestSettingsPermission(3, selectedIndex);
                }
            }
            break;
        // Shares the selected row's text, not the current track's, with toasts for a missing item
        // or playlist.
        case 4:
            if (shareAllowed) {
                Intent shareIntent = null;
                if (playlist != null) {
                    final AudioItem audioItem = playlist.getItem(selectedIndex);
                    if (audioItem != null) {
                        String message = getNowPlayingText(audioItem);
                        if (message.length() == 0) {
                            message = getString(R.string.listening_to,
                                    PlaybackLabels.getLabel(
                                            this, shareLabelIndex));
                        }
                        shareIntent = new Intent(Intent.ACTION_SEND);
                        shareIntent.setType("text/plain");
                        shareIntent.putExtra(Intent.EXTRA_TEXT, message);
                    } else {
                        Toast.makeText(
                                this,
                                R.string.error_could_not_get_selected_item,
                                Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist,
                            Toast.LENGTH_LONG).show();
                }
                if (shareIntent != null) {
                    startActivity(shareIntent);
                }
            }
            break;
        // Group 11 downloads the track and plays it when the download finishes. The play request
        // is packed into a PendingIntent for AudioService carrying the index, player type,
        // playlist id, manager prefix, title and a second PendingIntent that reloads the saved
        // playlist file, so the play request does not depend on this screen still existing when
        // the download completes.
        case 11:
            // Download the track and play it when the download completes.
            if (playlist != null) {
                final AudioItem audioItem = playlist.getItem(selectedIndex);
                if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                    // A fresh request code per request matters because PendingIntent identity
                    // ignores extras: two play intents for different tracks differ only in extras,
                    // so with the same code and flag 0 the second request would receive the first
                    // PendingIntent with its track index.
                    final int intentRequestCode = IdGenerator.next();
                    // A second reference to the same playlist object, read for its id.
                    final Playlist listCopy = playlist;
                    final String itemTitle = audioItem.title;

                    final Intent autoPlayIntent = new Intent(
                            "com.dalvitix.dev10.englishaudiobiblecev.audio.action.PLAY", null, this, AudioService.class);
                    autoPlayIntent.putExtra("com.dalvitix.dev10.englishaudiobiblecev.extra.TRACK_INDEX", selectedIndex);
                    autoPlayIntent.putExtra("com.dalvitix.dev10.englishaudiobiblecev.extra.PLAYER_TYPE", 0);
                    if (listCopy != null) {
                        autoPlayIntent.putExtra(
                                "com.dalvitix.dev10.englishaudiobiblecev.extra.PLAYLIST_ID", listCopy.id);
                    }
                    autoPlayIntent.putExtra(
                            "com.dalvitix.dev10.englishaudiobiblecev.extra.PLAYLIST_MANAGER_PREFIX",
                            Audio39413_PlaylistManager.getActionPrefix());
                    if (itemTitle != null && !itemTitle.isEmpty()) {
                        autoPlayIntent.putExtra("com.dalvitix.dev10.englishaudiobiblecev.extra.TITLE", itemTitle);
                    }
                    final Intent loadIntent = Audio39413_PlaylistManager.createLoadIntent(this, "Audio39413_playlist.json");
                    autoPlayIntent.putExtra(
                            "com.dalvitix.dev10.englishaudiobiblecev.extra.PLAYLIST_LOAD_INTENT",
                            PendingIntent.getService(this,
                                    IdGenerator.next(), loadIntent, 0));

                    // Played through a pending intent once the download is complete.
                    final PendingIntent pendingIntent = PendingIntent
                            .getService(this, intentRequestCode,
                            autoPlayIntent, 0);
                    if (pendingIntent != null) {
                        // When bound, the cache service is asked directly; otherwise a DOWNLOAD
                        // intent carries the same URI, the auto play flag and the PendingIntent.
                        if (audioCacheService != null) {
                            audioCacheService.downloadFile(
                                    audioItem.uri, false, true,
                                    pendingIntent);
                        } else {
                            // Not bound to the audio cache service, so start it directly.
                            final Intent i = new Intent(
                                    "com.dalvitix.dev10.englishaudiobiblecev.AudioCache.action.DOWNLOAD", null,
                                    getApplicationContext(), AudioCacheService.class);
                            i.putExtra(
                                    "com.dalvitix.dev10.englishaudiobiblecev.extra.FROM_URI",
                                    audioItem.uri);
                            i.putExtra(
                                    "com.dalvitix.dev10.englishaudiobiblecev.extra.AUTOPLAY",
                                    true);
                            i.putExtra(
                                    "com.dalvitix.dev10.englishaudiobiblecev.extra.AUTOPLAY_INTENT",
                                    pendingIntent);
                            startService(i);
                        }
                        getEventPrefix();
                        getString(R.string.Audio39413_activity_title);
                        Analytics.logEvent("Audio", "Play", "Audio39413");
                    } else {
                        Toast.makeText(
                                this,
                                R.string.error_unable_to_start_audio_service,
                                Toast.LENGTH_LONG).show();
                    }
                }
            }
            break;
        // Group 12 downloads without playing, through the bound cache service or a DOWNLOAD intent
        // with auto play false.
        case 12:
            // Download the track without playing it.
            if (playlist != null) {
                final AudioItem audioItem1 = playlist.getItem(selectedIndex);
                if (audioItem1 != null && audioItem1.isDownloadable() && !audioItem1.type.isLiveStream()) {
                    if (audioCacheService != null) {
                        audioCacheService.downloadFile(audioItem1.uri);
                    } else {
                        final Intent i = new Intent(
                                "com.dalvitix.dev10.englishaudiobiblecev.AudioCache.action.DOWNLOAD", null,
                                getApplicationContext(), AudioCacheService.class);
                        i.putExtra(
                                "com.dalvitix.dev10.englishaudiobiblecev.extra.FROM_URI",
                                audioItem1.uri);
                        i.putExtra(
                                "com.dalvitix.dev10.englishaudiobiblecev.extra.AUTOPLAY",
                                false);
                        startService(i);
                    }
                }
            }
            break;
        // Cancelling needs the bound cache service; there is no intent fallback.
        case 13:
            if (playlist != null && audioCacheService != null) {
                final AudioItem audioItem1 = playlist.getItem(selectedIndex);
                if (audioItem1 != null) {
                    audioCacheService.cancelDownload(audioItem1.uri);
                }
            }
            break;
        case 14:
        case 15:
            playTrackAt(selectedIndex);

            getEventPrefix();
            getString(R.string.Audio39413_activity_title);
            Analytics.logEvent("Audio", "Play", "Audio39413");
            break;
        // Pause and stop, groups 16 and 17, act only when the row is the current track of the
        // playlist the service holds, so a row cannot pause or stop unrelated playback.
        case 16:
            if (audioService != null && playlist != null
                    && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(selectedIndex)) {
                audioService.retryCount = 0;
                audioService.setAutoPlay(false);
                startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
            }
            break;
        case 17:
            if (audioService != null && playlist != null
                    && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(selectedIndex)) {
                audioService.retryCount = 0;
                audioService.setAutoPlay(false);
                startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
            }
            break;
        // Rewinds the selected row: when it is the current track of the active list, playback
        // seeks to 0 and its stored progress is reset; otherwise only the stored progress is
        // reset, which needs the cache service. Any change redraws the rows so their progress
        // marks update.
        case 18:
            // Rewind the track to its beginning.
            if (audioService != null && playlist != null) {
                boolean changed = false;
                if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(selectedIndex)) {
                    audioService.retryCount = 0;
                    audioService.setAutoPlay(false);
                    audioService.seekTo(0);
                    if (audioCacheService != null) {
                        audioCacheService.setProgress(playlist.getUri(selectedIndex), 0);
                    }
                    changed = true;
                } else if (audioCacheService != null) {
                    audioCacheService.setProgress(playlist.getUri(selectedIndex), 0);
                    changed = true;
                }
                if (changed) {
                    final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
            break;
        // Deletes the downloaded file through the bound cache service or, without it, a DELETE
        // intent.
        case 19:
            if (playlist != null) {
                final AudioItem audioItem1 = playlist.getItem(selectedIndex);
                if (audioItem1 != null) {
                    if (audioCacheService != null) {
                        audioCacheService.deleteFile(audioItem1.uri);
                    } else {
                        final Intent i = new Intent(
                                "com.dalvitix.dev10.englishaudiobiblecev.AudioCache.action.DELETE", null,
                                getApplicationContext(), AudioCacheService.class);
                        i.putExtra(
                                "com.dalvitix.dev10.englishaudiobiblecev.extra.FROM_URI",
                                audioItem1.uri);
                        startService(i);
                    }
                }
            }
            break;
        default:
            return super.onContextItemSelected(item);
        }
        // Every handled group consumes the selection.
        return true;
    }

    /**
     * Requests permission to write to external storage before setting a
     * track as a sound.
     * @param operation The ringtone, notification or alarm context menu group id.
     * @param selectedIndex The index of the track that is being acted upon.
     */
    private void requestRingtonePermission(int operation, int selectedIndex) {

        // Store the currently selected track.
        pendingRequestCode = operation;
        // Stored first so the dialog callbacks and onRequestPermissionsResult can find the
        // operation and track after the asynchronous request.
        pendingRequestIndex = selectedIndex;

        // Three outcomes: with storage permission already granted the sound is set at once; when a
        // rationale is due a dialog explains first; otherwise the system request is made directly,
        // as on a first request. The request code is the operation itself.
        if (ContextCompat.checkSelfPermission(this,
                android.Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {

            if (ActivityCompat.shouldShowRequestPermissionRationale(
                    this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

                // Explain why the permission is needed first.
                final String message = getString(
                        R.string.file_save_permission_request);
                showPermissionDialog(message, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The same listener serves both buttons, so which tells them apart: only
                        // OK asks the system, using pendingRequestCode as the request code, and
                        // any other button clears the pending request.
                        switch (which) {
                        case DialogInterface.BUTTON_POSITIVE:

                            // Initiate the permission request.
                            ActivityCompat.requestPermissions(
                                    Audio39413.this,
                                    new String[] {
                                        android.Manifest
                                            .permission.WRITE_EXTERNAL_STORAGE
                                    }, pendingRequestCode);
                            break;

                        default:

                            // Clear the pending request.
                            pendingRequestCode = -1;
                            pendingRequestIndex = -1;

                            break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Clear the pending request.
                        pendingRequestCode = -1;
                        pendingRequestIndex = -1;
                    }
                });

                return;
            }

            // Initiate the request for permission.
            ActivityCompat.requestPermissions(this, new String[] {
                android.Manifest.permission.WRITE_EXTERNAL_STORAGE },
                    operation);
            return;
        }

        // We have permission, so execute the pending request.
        switch (operation) {
        // Operations map to RingtoneManager types: 1 ringtone, 2 notification, 3 alarm; other
        // values set nothing.
        case 1:
            setAsSound(selectedIndex, RingtoneManager.TYPE_RINGTONE);
            break;
        case 2:
            setAsSound(selectedIndex, RingtoneManager.TYPE_NOTIFICATION);
            break;
        case 3:
            setAsSound(selectedIndex, RingtoneManager.TYPE_ALARM);
            break;
        default:
            break;
        }

        // Clear the pending request.
        pendingRequestCode = -1;
        // Cleared after the direct path too, so a stale index cannot be reused by a later
        // callback.
        pendingRequestIndex = -1;
    }

    /**
     * Shows a message with OK and Cancel, both routed to actionHandler; cancelHandler runs when
     * the dialog is dismissed with back or a touch outside.
     */
    private void showPermissionDialog(String message,
            DialogInterface.OnClickListener actionHandler,
            DialogInterface.OnCancelListener cancelHandler) {
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, actionHandler)
                .setNegativeButton(android.R.string.cancel, actionHandler)
                .setOnCancelListener(cancelHandler)
                .create().show();
    }

    /**
     * Called by the system when the user selects an option for a set of
     * permissions.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
            String[] permissions, int[] grantResults) {
        // The request code is the operation stored by requestRingtonePermission, so case 1 sets a
        // ringtone for pendingRequestIndex, 2 a notification sound and 3 an alarm sound, each only
        // when the first result is granted; an empty result array, as when the request is
        // interrupted, counts as denied. Other codes go to the base class, and the pending request
        // is cleared in every case.
        switch (requestCode) {
            case 1:
                if ((grantResults.length > 0) &&
                    (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setAsSound(pendingRequestIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if ((grantResults.length > 0) &&
                    (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setAsSound(pendingRequestIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if ((grantResults.length > 0) &&
                    (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setAsSound(pendingRequestIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        // Clear the pending request.
        pendingRequestCode = -1;
        pendingRequestIndex = -1;
    }

    /**
     * Asks the user to allow this app to modify system settings.
     * @param operation The ringtone, notification or alarm context menu group id.
     * @param selectedIndex The index of the track that is being acted upon.
     */
    private void requestSettingsPermission(int operation, int selectedIndex) {

        // Store the currently selected track.
        pendingRequestCode = operation;
        // Stored before the dialog because the answer arrives later through onActivityResult.
        pendingRequestIndex = selectedIndex;

        final String message = getString(
                R.string.write_settings_permission_request);
        showPermissionDialog(message, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                case DialogInterface.BUTTON_POSITIVE:

                    // Open the system screen for the settings permission.
                    final Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                    // The data URI names this app's package so the system screen opens on its own
                    // entry; request code 50 is what onActivityResult checks for.
                    intent.setData(Uri.parse("package:com.dalvitix.dev10.englishaudiobiblecev"));
                    startActivityForResult(intent, 50);
                    break;

                default:

                    // Clear the pending request.
                    pendingRequestCode = -1;
                    pendingRequestIndex = -1;

                    break;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                // Clear the pending request.
                pendingRequestCode = -1;
                pendingRequestIndex = -1;
            }
        });
    }

    /**
     * Returns true if this app is allowed to modify system settings.
     */
    private boolean canWriteSettings() {
        // Before API level 23 write access to system settings was granted at install time, so the
        // method returns true there; from 23 on it asks Settings.System.canWrite.
        boolean canWrite = true;
        if (Build.VERSION.SDK_INT >= 23) {
            canWrite = Settings.System.canWrite(this);
        }
        return canWrite;
    }

    /**
     * Called with the fetched metadata, possibly from a background task, so the UI work is posted
     * to handler, which belongs to the thread that created the activity. The task and pending item
     * are cleared at once so a later cancel or save sees no running fetch. On the UI thread the
     * progress dialog is removed, the fields are filled, the scroll resets to the top and dialog 2
     * is shown.
     */
    void showTrackInfo(final AudioItem item, final StreamMetadata metadata) {
        trackInfoTask = null;
        pendingAudioItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // Dismiss the progress indicator.
                    removeDialog(3);

                    fillTrackInfo(item, metadata);

                    // Always start at the top.
                    trackInfoScrollY = 0;

                    showingTrackInfo = true;
                    showDialog(2);
                    if (isNewTrackInfo(item.uri)) {
                        Analytics.logDetail("Audio", "Show Track Info",
                                "Valid 7.html");
                        return;
                    }
                    Analytics.logDetail("Audio", "Show Track Info",
                            "Invalid 7.html");
                }
            });
        }
    }

    /**
     * True when the URL is non-null and differs from lastBadHtml. For example, when lastBadHtml
     * holds this item's URL, a live stream skips the fetch and shows empty metadata.
     */
    private boolean isNewTrackInfo(final String fileUrl) {
        return fileUrl != null && ! fileUrl.equals(lastBadHtml);
    }

    /**
     * Managed dialogs are created once per id and then prepared before each showing. Dialog 2 is
     * the track info view with OK, and both OK and cancel clear showingTrackInfo so a later save
     * does not reopen it. Dialog 3 is an indeterminate progress dialog whose cancel stops the
     * running fetch.
     */
    @Override
    protected Dialog onCreateDialog(final int dialogId) {
        Dialog dialog;
        switch (dialogId) {
        case 2:
            trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
            dialog = new AlertDialog.Builder(this)
                    .setTitle(R.string.track_info_dialog_title)
                    .setView(trackInfoView)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(final DialogInterface dialogInterface,
                                final int whichButton) {
                            showingTrackInfo = false;
                        }
                    })
                    .setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(final DialogInterface dialogInterface) {
                            showingTrackInfo = false;
                        }
                    })
                    .create();
            break;
        case 3:
            final ProgressDialog pd = new ProgressDialog(this);
            dialog = pd;
            pd.setMessage(getString(R.string.getting_track_info));
            pd.setIndeterminate(true);
            pd.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(final DialogInterface dialogInterface) {
                    // Only a running fetch is cancelled and the dialog removed; removing rather
                    // than dismissing discards it, so the next showDialog(3) builds a fresh one.
                    if (trackInfoTask != null) {
                        trackInfoTask.cancel(true);
                        trackInfoTask = null;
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

    /**
     * Dialog 2 copies the saved track info fields into its views; dialog 3 starts fetching track
     * info for pendingAudioItem.
     */
    @Override
    protected void onPrepareDialog(final int dialogId, final Dialog dialog) {
        super.onPrepareDialog(dialogId, dialog);

        if (dialogId == 2) {

            // Fields are filled only while showingTrackInfo is true, which showTrackInfo sets
            // before showDialog(2).
            if (showingTrackInfo && trackInfoView != null) {

                final TextView titleView = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleView != null) {
                    // An empty or missing title shows the track-has-no-title text instead of a
                    // blank line.
                    if (trackInfoTitle != null &&
                        trackInfoTitle.length() > 0) {
                        titleView.setText(trackInfoTitle);

                    } else {
                        titleView.setText(getString(R.string.track_has_no_title));
                    }
                }

                // Each optional section has a heading, a divider line and a text view; all three
                // are shown when the field has text and set to GONE otherwise, so empty sections
                // take no space. The same pattern repeats for album, year, the stream status block
                // and the description.
                View headView = trackInfoView.findViewById(R.id.artist_heading);
                View lineView = trackInfoView.findViewById(R.id.artist_line);
                final TextView artistView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null &&
                    trackInfoArtist.length() > 0) {
                    if (headView != null) {
                        headView.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (artistView != null) {
                        artistView.setText(trackInfoArtist);
                        artistView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (headView != null) {
                        headView.setVisibility(View.GONE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }
                    if (artistView != null) {
                        artistView.setVisibility(View.GONE);
                    }
                }

                headView = trackInfoView.findViewById(R.id.album_heading);
                lineView = trackInfoView.findViewById(R.id.album_line);
                final TextView albumView = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null &&
                    trackInfoAlbum.length() > 0) {
                    if (headView != null) {
                        headView.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (albumView != null) {
                        albumView.setText(trackInfoAlbum);
                        albumView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (headView != null) {
                        headView.setVisibility(View.GONE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }
                    if (albumView != null) {
                        albumView.setVisibility(View.GONE);
                    }
                }

                headView = trackInfoView.findViewById(R.id.year_heading);
                lineView = trackInfoView.findViewById(R.id.year_line);
                final TextView yearView = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null &&
                    trackInfoYear.length() > 0) {
                    if (headView != null) {
                        headView.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (yearView != null) {
                        yearView.setText(trackInfoYear);
                        yearView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (headView != null) {
                        headView.setVisibility(View.GONE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }
                    if (yearView != null) {
                        yearView.setVisibility(View.GONE);
                    }
                }

                headView = trackInfoView.findViewById(R.id.shoutcast_heading);
                lineView = trackInfoView.findViewById(R.id.shoutcast_line);
                final TextView shoutcastView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null &&
                    trackInfoShoutcast.length() > 0) {
                    if (headView != null) {
                        headView.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastView != null) {
                        shoutcastView.setText(trackInfoShoutcast);
                        shoutcastView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (headView != null) {
                        headView.setVisibility(View.GONE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }
                    if (shoutcastView != null) {
                        shoutcastView.setVisibility(View.GONE);
                    }
                }

                headView = trackInfoView.findViewById(R.id.description_heading);
                lineView = trackInfoView.findViewById(R.id.description_line);
                final TextView descriptionView = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null &&
                    trackInfoDescription.length() > 0) {
                    if (headView != null) {
                        headView.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (descriptionView != null) {
                        descriptionView.setText(trackInfoDescription);
                        descriptionView.setVisibility(View.VISIBLE);

                        // Restore the scroll position once the view is laid out.
                        final ScrollView scrollView = (ScrollView) trackInfoView
                                .findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // Scrolling is posted so it runs after the new text is laid out;
                            // ScrollView clamps scrollTo to its content height, so scrolling
                            // before layout could land at 0.
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (headView != null) {
                        headView.setVisibility(View.GONE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }
                    if (descriptionView != null) {
                        descriptionView.setVisibility(View.GONE);
                    }
                }
            }
        } else if (dialogId == 3) {
            // Picks a fetch by item kind. Live streams use MediaLoader with the stream URL unless
            // that URL is the last bad one, in which case empty metadata is shown at once. Assets
            // are read through a file descriptor by AssetTrackInfoTask. Anything else goes to
            // RemoteMetadataTask with the item URI. Each task reports through a listener that
            // leads back to showTrackInfo.
            final AudioItem item = pendingAudioItem;
            if (item != null) {
                if (item.type.isLiveStream()) {
                    if (isNewTrackInfo(item.uri)) {
                        pendingAudioItem = item;
                        final MediaLoader task = new MediaLoader(
                                new Audio39413ResultListener(this, item));
                        trackInfoTask = task;
                        task.execute(new String[] { item.uri });
                        return;
                    }
                    showTrackInfo(item, StreamMetadata.empty());
                    return;
                }

                pendingAudioItem = item;
                final MetadataCallback listener = new Audio39413MetadataCallback(this, item);
                if (item.isAsset()) {
                    final AssetTrackInfoTask task = new AssetTrackInfoTask(listener);
                    trackInfoTask = task;
                    AssetFileDescriptor afd = null;
                    try {
                        // The playlist folder, when set, prefixes the asset name. For example,
                        // folder "audio" and URI "a.mp3" open "audio/a.mp3"; with a null or empty
                        // folder the URI is opened as is.
                        String assetPath = item.uri;
                        final String mediaFolder = playlist != null ? playlist.folder : null;
                        if (mediaFolder != null && !"".equals(mediaFolder)) {
                            assetPath = mediaFolder + "/" + assetPath;
                        }
                        afd = getAssets().openFd(assetPath);
                        task.execute(new AssetFileDescriptor[] { afd });
                        return;
                    } catch (final IOException e) {
                        e.printStackTrace();
                        trackInfoTask = null;
                        pendingAudioItem = null;

                        if (handler != null) {
                            handler.post(new Audio39413ErrorRunnable(this, item));
                        }
                        return;
                    }
                }
                final RemoteMetadataTask job = new RemoteMetadataTask(listener);
                trackInfoTask = job;
                job.execute(new String[] { item.uri });
                return;
            }
            // Without a pending item dialog 3 has nothing to fetch, so a toast runnable is posted
            // and the case is logged.
            if (handler != null) {
                handler.post(new Audio39413ToastRunnable(this));
            }
            Analytics.logDetail("Audio", "Show Track Info",
                    "Error (AudioItem null)");
        }
    }

    /**
     * Code 50 is the return from the write-settings screen, whose result code does not report the
     * grant, so canWriteSettings is checked again. If access is now allowed and a request is
     * pending, the flow continues with the storage permission step; otherwise the pending request
     * is dropped.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 && pendingRequestIndex != -1) {
                    requestRingtonePermission(pendingRequestCode, pendingRequestIndex);
                }
            } else {
                pendingRequestCode = -1;
                pendingRequestIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /** Returns true unless the device reports that it has no phone radio. */
    private boolean isPhoneDevice() {
        // A missing telephony service counts as a phone; only a reported PHONE_TYPE_NONE counts as
        // a device without one.
        final TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Checks in order that external storage is mounted, that a playlist exists, that the index is
     * valid, that the item is not a live stream and, for ringtones, that the device is a phone,
     * showing a toast and stopping at the first failure. Otherwise SetRingtoneService receives the
     * item, the playlist folder and the RingtoneManager type, and reports back through the actions
     * SetRingtoneReceiver listens for.
     */
    private void setAsSound(int index, int soundType) {
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if (playlist != null) {
                AudioItem item;
                if (playlist.isValidIndex(index)) {
                    item = playlist.getItem(index);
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
                    if (!isPhoneDevice() && soundType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG)
                                .show();
                        return;
                    }
                    final Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.dalvitix.dev10.englishaudiobiblecev.SetRingtoneService.AUDIO_ITEM", item);
                    intent.putExtra("com.dalvitix.dev10.englishaudiobiblecev.SetRingtoneService.AUDIO_FOLDER",
                            playlist.folder);
                    intent.putExtra("com.dalvitix.dev10.englishaudiobiblecev.SetRingtoneService.RINGTONE_TYPE",
                            soundType);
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
     * Maps the three RingtoneManager types to display names and throws IllegalArgumentException
     * for any other value; every caller in this class passes one of those three.
     */
    private String getSoundTypeName(int soundType) {
        switch (soundType) {
            case RingtoneManager.TYPE_RINGTONE:
                return getString(R.string.ringtone);
            case RingtoneManager.TYPE_NOTIFICATION:
                return getString(R.string.notification_sound);
            case RingtoneManager.TYPE_ALARM:
                return getString(R.string.alarm_sound);
            default:
                throw new IllegalArgumentException("Invalid type: " + soundType);
        }
    }

    /**
     * Builds the text placed inside the listening-to string. With a title, details in parentheses
     * list artist, album and year in that order, separated by commas and skipping empty ones; for
     * example, title "T", artist "A" and year "Y" give "T (A, Y)", and a shareable URI is appended
     * after a space. Without a title the URI alone is used, and with neither the listening-to
     * string receives an empty text.
     */
    private String getNowPlayingText(AudioItem item) {
        String text = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                final String artist = item.artist;
                final String album = item.album;
                final String year = item.year;
                final boolean hasArtist = artist != null && artist.length() > 0;
                final boolean hasAlbum = album != null && album.length() > 0;
                final boolean hasYear = year != null && year.length() > 0;
                if (hasArtist || hasAlbum || hasYear) {
                    String details = title + " (";
                    if (hasArtist) {
                        details = details + artist;
                        if (hasAlbum) {
                            details = details + ", " + album;
                        }
                        if (hasYear) {
                            details = details + ", " + year;
                        }
                    } else if (hasAlbum) {
                        details = details + album;
                        if (hasYear) {
                            details = details + ", " + year;
                        }
                    } else if (hasYear) {
                        details = details + year;
                    }
                    title = details + ")";
                }
                text = item.hasShareableUri() ? (title.length() > 0 ? title + " " : title) + item.uri : title;
            } else {
                final String uri = item.uri;
                if (uri != null && uri.length() > 0) {
                    text = item.uri;
                }
            }
        }
        return getString(R.string.listening_to, text);
    }

    /**
     * Dispatches on the view id. Play plays the playlist's current index, or 0 without a playlist;
     * pause and stop forward to the service. Prev and next go to the service only when it holds
     * our list; otherwise they just move our playlist's index and redraw the rows without playing.
     * Shuffle toggles, and repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, each with a
     * toast.
     */
    @Override
    public void onClick(View view) {
        if (view == null) {
            return;
        }
        final int id = view.getId();
        if (id == R.id.play) {
            if (audioService != null) {
                // Giving the service our list on every play press makes isPlaylistActive true even
                // if another screen's list was playing before.
                audioService.setPlaylist(playlist);
                audioService.retryCount = 0;
                final Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("com.dalvitix.dev10.englishaudiobiblecev.extra.TRACK_INDEX",
                        playlist != null ? playlist.getCurrentIndex() : 0);
                intent.putExtra("com.dalvitix.dev10.englishaudiobiblecev.extra.PLAYER_TYPE", 0);
                startService(intent);
                getEventPrefix();
                getString(R.string.Audio39413_activity_title);
                Analytics.logEvent("Audio", "Play", "Audio39413");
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
            // Going through the service keeps its playback and our shared list in step; with the
            // service on another list, only our selection moves.
            if (isPlaylistActive()) {
                startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
                return;
            }
            if (playlist != null) {
                playlist.previous();
                final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        } else if (id == R.id.next) {
            if (isPlaylistActive()) {
                startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                return;
            }
            if (playlist != null) {
                playlist.next(Playlist.AdvanceReason.MANUAL);
                final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        } else if (id == R.id.indicator_shuffle) {
            if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                return;
            }
            setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
        } else if (id == R.id.indicator_repeat) {
            switch (getRepeatMode()) {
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

    /**
     * Handles the service's broadcasts and returns at once unless the service's list is ours, so
     * another screen's playback never changes these controls.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            // Ignore broadcasts when the service is playing another playlist.
            if (!isPlaylistActive()) {
                return;
            }
            if ("com.dalvitix.dev10.englishaudiobiblecev.broadcast.STATE_CHANGED".equals(action)) {
                final String state = intent
                        .getStringExtra("com.dalvitix.dev10.englishaudiobiblecev.extra.STATE");
                intent.getIntExtra("com.dalvitix.dev10.englishaudiobiblecev.extra.PLAYER_TYPE", 0);
                // Preparing shows the pause button, stops the blink and zeroes the progress;
                // Stopped shows play and blanks the title unless it already shows the no-track
                // text; Playing restarts progress updates through updateSeekBar; Paused shows play
                // and starts the blink. Rows are redrawn afterwards so their playback marks follow
                // the state.
                switch (AudioService.PlaybackState.valueOf(state)) {
                case Preparing:
                    if (audioService != null) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    setPlayPauseVisibility(true);
                    resetTitleBlink();
                    if (seekBar != null) {
                        seekBar.setProgress(0);
                    }
                    setCurrentTime("0:00");
                    break;
                case Stopped:
                    resetProgress();
                    setPlayPauseVisibility(false);
                    resetTitleBlink();
                    if (statusText != null &&
                        ! statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle("");
                    }
                    break;
                case Playing:
                    beforeSeekBarUpdate();
                    updateSeekBar();
                    setPlayPauseVisibility(true);
                    resetTitleBlink();
                    break;
                case Paused:
                    setPlayPauseVisibility(false);
                    startTitleBlink();
                    break;
                default:
                    break;
                }
                final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.dalvitix.dev10.englishaudiobiblecev.broadcast.POSITION_CHANGED".equals(action)) {
                // The position extra defaults to 0 and drives both the bar and the current-time
                // text.
                if (seekBar != null) {
                    final int seekPos = intent.getIntExtra(
                            "com.dalvitix.dev10.englishaudiobiblecev.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPos);
                    setCurrentTime(formatTime(seekPos));
                    return;
                }
                afterSeekBarUpdate();
            } else if ("com.dalvitix.dev10.englishaudiobiblecev.broadcast.NOW_PLAYING_TEXT_CHANGED"
                    .equals(action)) {
                beforeNowPlayingUpdate();
                String trackTitle = intent
                        .getStringExtra("com.dalvitix.dev10.englishaudiobiblecev.extra.NOW_PLAYING_TEXT");
                // An empty text shows the no-track text; while the service is stopped, any other
                // text becomes an empty title unless the title already shows the no-track text.
                if (trackTitle == null || trackTitle.length() == 0) {
                    trackTitle = getString(R.string.no_track);

                } else if (audioService != null &&
                        audioService.getState() == AudioService.PlaybackState.Stopped &&
                        statusText != null &&
                        ! statusText.equals(getString(R.string.no_track))) {

                    // The player is stopped, so leave the title empty.
                    trackTitle = "";
                }
                setTrackTitle(trackTitle);

            } else if (!"com.dalvitix.dev10.englishaudiobiblecev.broadcast.TRACK_CHANGED".equals(action)
                    && "com.dalvitix.dev10.englishaudiobiblecev.broadcast.ERROR".equals(action)) {
                final String errorMessage = intent
                        .getStringExtra("com.dalvitix.dev10.englishaudiobiblecev.extra.ERROR_MESSAGE");
                // Error messages replace the title; a null message leaves it unchanged.
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    /**
     * Any broadcast it receives triggers updateCacheStatus.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            updateCacheStatus();
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if (!"com.dalvitix.dev10.englishaudiobiblecev.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.dalvitix.dev10.englishaudiobiblecev.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Handles the broadcasts sent by the playlist manager.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        /**
         * Receives the manager's outcomes. A loaded or expanded list becomes this screen's
         * playlist with the stored modes, is synced to the service and shown; a load that finds no
         * usable file starts an expansion; an expansion error hides the refresh progress, while
         * saving and loading errors are ignored.
         */
        @Override
        public void onReceive(Context context, Intent receiverIntent) {
            final String action = receiverIntent.getAction();

            if ("com.dalvitix.dev10.englishaudiobiblecev.Audio39413.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {

                // Repopulating is allowed only when the service exists and holds either no list or
                // the same playlist as ours before the swap. For example, with the service playing
                // another screen's list it is false, so loading this list does not replace what is
                // playing.
                boolean repopulateService = true;
                if (audioService == null || audioService.getPlaylist() != null
                        && !audioService.getPlaylist().isSamePlaylist(playlist)) {
                    repopulateService = false;
                }

                // Save off the repeat and shuffle modes so they can be
                // propagated to the newly loaded playlist.
                final Playlist.RepeatMode rMode = getRepeatMode();
                final Playlist.ShuffleMode sMode = getShuffleMode();

                final Playlist newList = Audio39413_PlaylistManager
                        .getCurrentPlaylist();
                if (newList != null) {

                    // Set the new playlist as ours.
                    playlist = newList;
                    // The modes read before the swap are copied onto the new list, because the
                    // list built by the manager carries its own mode values.
                    playlist.repeatMode = rMode;
                    playlist.shuffleMode = sMode;

                    // Syncs the service's current track and state onto the new list before the
                    // adapter shows it, so the highlighted row matches what the service is
                    // playing.
                    syncServicePlaylist(playlist);
                    refreshAdapter();
                    updateModeIcons();

                    // Save the playlist to disk.
                    savePlaylistToDisk();

                    // Set after saving the new list to disk, whose write also makes this list the
                    // manager's current playlist.
                    if (repopulateService) {
                        audioService.setPlaylist(playlist);
                        audioService.retryCount = 0;
                    }

                    // The seek bar is refreshed because isPlaylistActive may have changed with the
                    // new list.
                    beforeSeekBarUpdate();
                    updateSeekBar();
                    afterSeekBarUpdate();
                    if (audioService != null && isPlaylistActive()
                            && audioService.getState() == AudioService.PlaybackState.Paused) {
                        startTitleBlink();
                    }
                    updateCacheStatus();
                }

            } else if ("com.dalvitix.dev10.englishaudiobiblecev.Audio39413.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {

                // The playlist couldn't be loaded, so expand it.
                expandPlaylist();

            } else if ("com.dalvitix.dev10.englishaudiobiblecev.Audio39413.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {

                boolean repopulateService = true;
                if (audioService == null || audioService.getPlaylist() != null
                        && !audioService.getPlaylist().isSamePlaylist(playlist)) {
                    repopulateService = false;
                }

                // Get the repeat and shuffle modes so we can propagate
                // them to the new playlist.
                final Playlist.RepeatMode rMode = getRepeatMode();
                final Playlist.ShuffleMode sMode = getShuffleMode();

                final Playlist newList = Audio39413_PlaylistManager
                        .getCurrentPlaylist();
                // Same as the loaded case but without saving, since expandPlaylist asked the
                // manager to save after expanding.
                if (newList != null) {

                    // Set the new playlist as ours.
                    playlist = newList;
                    playlist.repeatMode = rMode;
                    playlist.shuffleMode = sMode;

                    syncServicePlaylist(playlist);
                    refreshAdapter();
                    updateModeIcons();

                    if (repopulateService) {
                        audioService.setPlaylist(playlist);
                        audioService.retryCount = 0;
                    }
                    updateCacheStatus();
                }

                // Hidden even when no list came back, so the progress does not stay up after an
                // expansion ends.
                hideRefreshAction();

            } else if (!"com.dalvitix.dev10.englishaudiobiblecev.Audio39413.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.dalvitix.dev10.englishaudiobiblecev.Audio39413.PlaylistManager.broadcast.ERROR".equals(action)) {
                final String extra = receiverIntent.getStringExtra(
                        "com.dalvitix.dev10.englishaudiobiblecev.PlaylistManager.extra.STATUS");
                if (extra != null) {
                    // valueOf throws IllegalArgumentException for a status name that is not a
                    // PlaylistStatus constant.
                    final PlaylistStatus exceptionType = PlaylistStatus.valueOf(extra);
                    switch (exceptionType) {
                    case ERROR_SAVING:
                        return;
                    case ERROR_LOADING:
                        return;
                    case ERROR_EXPANDING:
                        hideRefreshAction();
                        break;
                    default:
                        break;
                    }
                }
            }
        }
    }

    /**
     * Reconciles the cache records of each playlist item with the files on disk and the player's
     * state in the background, then redraws the list if anything changed. The activity field must
     * be set before execute, because doInBackground dereferences it without a check.
     */
    final class CacheSyncTask extends AsyncTask {

        Audio39413 activity;

        @Override
        protected final void onPostExecute(Object result) {
            final Boolean dirty = (Boolean) result;
            // Redraws only when the pass reported a change, was not cancelled and the list view
            // still exists.
            if ((! isCancelled()) && dirty &&
                    activity.recyclerView != null) {

                final RecyclerView.Adapter adapter = activity.recyclerView
                        .getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        /**
         * Returns Boolean.TRUE when any cache record was changed. It needs both a playlist and the
         * cache service; with the audio service bound it also tracks which item is playing,
         * otherwise it only reconciles the cached flags.
         */
        @Override
        protected final Object doInBackground(Object[] params) {
            final Playlist currentList = activity.playlist;
            boolean result = false;

            if (currentList != null && activity.audioCacheService != null) {

                final boolean cacheEnabled = CacheSettings.isCacheEnabled();
                final boolean processQueue = CacheSettings.isAutoDownloadEnabled();

                if (activity.audioService != null) {

                    final boolean playlistActive = activity.playlist
                            .isSamePlaylist(activity.audioService.getPlaylist());
                    // When our list is not active, a placeholder empty item stands in for the
                    // current one; each use of isCurrent below also checks playlistActive, so the
                    // placeholder never decides anything.
                    final AudioItem currentItem = playlistActive
                            ? activity.audioService.getCurrentItem() : AudioItem.empty();

                    final int count = activity.playlist.size();
                    result = false;
                    // Stops early when cancelled, keeping the records already updated.
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        final AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            final String key = item.uri;
                            final boolean isCurrent = item.isSameAs(currentItem);

                            if (activity.audioCacheService.isKnown(key)) {
                                final CacheItem cacheItem = activity.audioCacheService.getCacheItem(key);

                                // A cached item whose file is gone, or whose cache is disabled,
                                // loses its cached flag. A DOWNLOADED item that is not yet flagged
                                // gets the flag when its file exists, or is reset to NONE
                                // otherwise. For example, DOWNLOADED with the cache enabled and
                                // the file present gives setFlag(key, true) and result true.
                                if (cacheItem.cached) {
                                    // Clear the cached flag if the file is missing.
                                    if (!(cacheEnabled && activity.cacheFileExists(cacheItem.fileName))) {
                                        activity.audioCacheService.setFlag(key, false);
                                        result = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (cacheEnabled && activity.cacheFileExists(cacheItem.fileName)) {
                                        activity.audioCacheService.setFlag(key, true);
                                    } else {
                                        activity.audioCacheService.setState(key,
                                                CacheItem.CacheState.NONE);
                                    }
                                    result = true;
                                }

                                final CacheItem.CacheState tagType = cacheItem.state;
                                // Queued items are downloaded only when auto download is on and
                                // the item is downloadable and not a live stream; items still
                                // marked PLAYING or STREAMING that are no longer the current item
                                // of the active list become STOPPED.
                                if (processQueue && tagType == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        activity.audioCacheService.downloadFile(item.uri);
                                    }
                                } else if ((tagType == CacheItem.CacheState.PLAYING ||
                                        tagType == CacheItem.CacheState.STREAMING) &&
                                            (! playlistActive || ! isCurrent)) {

                                    // The item is no longer being played.
                                    activity.audioCacheService
                                            .setState(key, CacheItem.CacheState.STOPPED);
                                    result = true;
                                }
                            }

                            // Mark the current item with the player's state.
                            if (playlistActive && isCurrent) {
                                // The current item is marked STREAMING or PLAYING while playing
                                // and PAUSED while paused; a stopped player leaves it unchanged
                                // and does not count as a change.
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.audioCacheService
                                                .setState(key, CacheItem.CacheState.STREAMING);
                                    } else {
                                        activity.audioCacheService
                                                .setState(key, CacheItem.CacheState.PLAYING);
                                    }
                                } else {
                                    if (!activity.audioService.isPaused()) {
                                        continue;
                                    }
                                    activity.audioCacheService
                                            .setState(key, CacheItem.CacheState.PAUSED);
                                }
                                result = true;
                            }
                        }
                    }
                } else {

                    // Without the audio service no item is treated as playing, so only the cached
                    // flag and the DOWNLOADED state are reconciled; items already consistent are
                    // skipped with continue and do not set result.
                    final int count = activity.playlist.size();
                    result = false;
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        final AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            final String key = item.uri;
                            if (activity.audioCacheService.isKnown(key)) {
                                final CacheItem cacheItem = activity.audioCacheService.getCacheItem(key);

                                if (cacheItem.cached) {
                                    if (cacheEnabled && activity.cacheFileExists(cacheItem.fileName)) {
                                        continue;
                                    }
                                    // Clear the cached flag if the file is missing.
                                    activity.audioCacheService.setFlag(key, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (cacheEnabled && activity.cacheFileExists(cacheItem.fileName)) {
                                        activity.audioCacheService.setFlag(key, true);
                                    } else {
                                        activity.audioCacheService.setState(key,
                                                CacheItem.CacheState.NONE);
                                    }
                                }
                                result = true;
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                final AudioCacheService service = activity.audioCacheService;
            }
            return new Boolean(result);
        }

        @Override
        protected final void onCancelled() {
        }
    }

    /**
     * With the menu item available its action view is expanded as the progress indicator and
     * nothing stays pending; before the menu exists only refreshPending is set, which
     * onCreateOptionsMenu and the saved state carry forward.
     */
    private void showRefreshAction() {
        if (refreshMenuItem != null) {

            // Show the app bar progress indicator.
            MenuItemCompat.expandActionView(refreshMenuItem);

            refreshPending = false;
            return;
        }
        refreshPending = true;
    }

    /**
     * Collapses the progress when the menu item exists and clears refreshPending in either case.
     */
    private void hideRefreshAction() {

        // Release the app bar progress indicator.
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }

        refreshPending = false;
    }

    /**
     * Cached view lookups; trackTitleView and seekBar are cleared in onStop, while the two time
     * views stay cached for the activity's life.
     */
    private TextView trackTitleView;
    private TextView totalTimeView;
    private TextView currentTimeView;
    private SeekBar seekBar;

    /**
     * Created on the thread that constructs the activity, the main thread, so runnables posted
     * from background result listeners run where views may be touched.
     */
    private final Handler handler = new Handler();

    /** Updates the playback controls for the current track. */
    private void updateSeekBar() {

        // Looked up on every call so the bar is found again after onStop releases it.
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {

            // With no service, or with another list playing, the controls show an idle state: a
            // disabled bar at 0, the play button, 0:00 times, the no-track title, no blink, and
            // redrawn rows.
            if (audioService == null || !isPlaylistActive()) {

                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                setPlayPauseVisibility(false);
                setCurrentTime("0:00");
                setTotalTime("0:00");
                setTrackTitle(getString(R.string.no_track));

                resetTitleBlink();

                final RecyclerView.Adapter adapter = recyclerView
                        .getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }
            seekBar.setEnabled(true);

            if (audioService.hasTrack()) {

                // The bar's maximum is the duration, so positions in the same unit map straight
                // onto progress values.
                seekBar.setMax(audioService.getDuration());
                // The title is taken from the service only when none is shown yet or the no-track
                // text is showing, so an error message or a blank title from a stop is not
                // overwritten here.
                if (trackTitleView == null || statusText == null
                        || statusText.equals(getString(R.string.no_track))) {
                    setTrackTitle(audioService.getNowPlayingText());
                }

                // Update the progress.
                final int seekPos = audioService.getCurrentPosition();
                // A position or duration of -1 is treated as unknown and shown as 0:00.
                if (seekPos != -1) {
                    seekBar.setProgress(seekPos);
                    setCurrentTime(TimeFormatter.format(seekPos));
                } else {
                    seekBar.setProgress(0);
                    setCurrentTime("0:00");
                }

                // And the total time.
                final int duration = audioService.getDuration();
                if (duration != -1) {
                    setTotalTime(TimeFormatter.format(duration));
                } else {
                    setTotalTime("0:00");
                }

                // Starts the one-second updater only while playing; progressUpdater keeps
                // rescheduling itself from there.
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, 1000L);
                }
            } else {
                seekBar.setProgress(0);
            }

            // Only user drags seek the service, and only when it holds our list; the time text
            // follows the drag in either case while a service exists.
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(final SeekBar bar,
                        final int progress, final boolean fromUser) {
                    if (fromUser && audioService != null) {
                        if (isPlaylistActive()) {
                            audioService.seekTo(progress);
                        }
                        setCurrentTime(formatTime(progress));
                    }
                }

                @Override
                public void onStartTrackingTouch(final SeekBar bar) {
                }

                @Override
                public void onStopTrackingTouch(final SeekBar bar) {
                }
            });

            // The final play and pause visibility follows the service's playing flag, combined
            // with isPlaylistActive inside setPlayPauseVisibility.
            setPlayPauseVisibility(audioService.isPlaying());
        }
    }

    /**
     * Each tick flips the current-time view through progressToggle: starting from false the first
     * tick hides it, the second shows it, and so on. resetTitleBlink stops the timer and forces
     * VISIBLE so the time is never left hidden.
     */
    private BlinkTimer blinkHandler = new BlinkTimer(
            new Runnable() {
                @Override
                public final void run() {
                    // Toggle the current time between visible and invisible.
                    if (currentTimeView != null) {
                        if (progressToggle) {
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        else {
                            currentTimeView.setVisibility(View.INVISIBLE);
                        }
                        progressToggle = ! progressToggle;
                    }
                }
            }
    );

    private boolean progressToggle = false;

    /** Updates the seek bar and current time while playing. */
    private Runnable progressUpdater = new Runnable() {
        // Runs once a second while playing: copies the service position into the bar and time text
        // and posts itself again only if still playing, so the loop ends on its own after a pause
        // or stop. When seekBar is null, as after onStop, it stops rescheduling. A -1 position is
        // passed to setProgress, which clamps it to 0, and the text shows 0:00.
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {

                    final int seekPos = audioService
                            .getCurrentPosition();
                    if (seekPos != -1) {
                        seekBar.setProgress(seekPos);
                        setCurrentTime(formatTime(seekPos));
                    } else {
                        seekBar.setProgress(seekPos);
                        setCurrentTime("0:00");
                    }

                    // Reschedule the next update if still playing.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                    return;
                }
                afterSeekBarUpdate();
            }
        }
    };

    /**
     * Asks the manager to load the saved playlist file if it is no older than maxAge milliseconds;
     * the answer arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED in PlaylistManagerReceiver.
     */
    private void loadPlaylist(long maxAge) {
        final Intent intent = new Intent(
                "com.dalvitix.dev10.englishaudiobiblecev.Audio39413.PlaylistManager.action.LOAD", null, this,
                Audio39413_PlaylistManager.class);
        intent.putExtra("com.dalvitix.dev10.englishaudiobiblecev.PlaylistManager.extra.FILENAME",
                "Audio39413_playlist.json");
        intent.putExtra(
                "com.dalvitix.dev10.englishaudiobiblecev.PlaylistManager.extra.MAX_AGE_MILLISECS",
                maxAge);
        startService(intent);
    }

    /**
     * Sets the manager's current playlist to ours before starting the SAVE action, so the manager
     * writes this list to the shared file name.
     */
    private void savePlaylistToDisk() {
        final Intent intent = new Intent(
                "com.dalvitix.dev10.englishaudiobiblecev.Audio39413.PlaylistManager.action.SAVE", null, this,
                Audio39413_PlaylistManager.class);
        intent.putExtra("com.dalvitix.dev10.englishaudiobiblecev.PlaylistManager.extra.FILENAME",
                "Audio39413_playlist.json");
        Audio39413_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Pause is shown only when playing and the service holds our list; for example, while another
     * screen's list plays, this screen shows play. Both buttons are looked up lazily in case
     * onCreate did not find them.
     */
    private void setPlayPauseVisibility(boolean isPlaying) {

        // Determine whether pause should be visible.
        final boolean showPause = isPlaying && isPlaylistActive();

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
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Shuffle on keeps the drawable and switches to the primary tint; off and any other mode
     * restore the default drawable with the secondary tint.
     */
    private void updateShuffleIcon(final Playlist.ShuffleMode mode) {
        final ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            switch (mode) {
            case SEQUENTIAL:
                shuffleButton
                        .setImageDrawable(getResources()
                                .getDrawable(R.drawable.ic_shuffle_black_24dp));
                shuffleButton.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                break;
            case SHUFFLE:
                shuffleButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                break;
            default:
                shuffleButton
                        .setImageDrawable(getResources()
                                .getDrawable(R.drawable.ic_shuffle_black_24dp));
                shuffleButton.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                break;
            }
        }
    }

    /**
     * ONE_TRACK swaps to the repeat-one drawable and ALL_TRACKS keeps the plain drawable, both
     * ending in the primary tint; OFF and other modes use the plain drawable in the secondary
     * tint.
     */
    private void updateRepeatIcon(final Playlist.RepeatMode mode) {
        final ImageView repeatView = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatView != null) {
            switch (mode) {
            case OFF:
                repeatView.setImageDrawable(getResources().getDrawable(
                        R.drawable.ic_repeat_black_24dp));
                repeatView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                break;
            case ONE_TRACK:
                repeatView.setImageDrawable(getResources().getDrawable(
                        R.drawable.ic_repeat_one_black_24dp));
                repeatView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                break;
            case ALL_TRACKS:
                repeatView.setImageDrawable(getResources().getDrawable(
                        R.drawable.ic_repeat_black_24dp));
                repeatView.setColorFilter(ThemeUtils
                        .getAttributeColor(this, R.attr.colorPrimary));
                repeatView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                break;
            default:
                repeatView.setImageDrawable(getResources().getDrawable(
                        R.drawable.ic_repeat_black_24dp));
                repeatView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                break;
            }
        }
    }

    /**
     * Empty or null messages are ignored; otherwise the single cached toast gets the new text and
     * is shown again.
     */
    private void showToast(final String message) {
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
     * Looked up once and cached for later calls.
     */
    private void setTotalTime(final String time) {

        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(time);
        }
    }

    private void setCurrentTime(final String time) {

        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(time);
        }
    }

    /**
     * statusText is updated even when the view is missing, because onSaveInstanceState,
     * updateSeekBar and the receiver compare against it.
     */
    private void setTrackTitle(final String name) {

        statusText = name;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(name);
        }
    }

    /**
     * Acts only once currentTimeView has been looked up, since that is the view the blink hides.
     */
    private void resetTitleBlink() {
        if (blinkHandler != null && currentTimeView != null) {
            blinkHandler.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /** Returns true if the given file exists in the audio cache. */
    private boolean cacheFileExists(String fileName) {
        // Needs the bound cache service to resolve the file path; a null or empty name counts as
        // missing.
        return audioCacheService != null && fileName != null && fileName.length() > 0
                && new File(audioCacheService.getFilePath(fileName)).exists();
    }

    /** Fills the track info dialog fields from the item and its stream metadata. */
    private void fillTrackInfo(AudioItem item, StreamMetadata metadata) {
        // Metadata other than the shared empty instance, compared by reference, adds the song
        // title under the item title after a blank line and builds the stream status block. For
        // example, title "Station" and song "Song" give "Station", two line separators, then
        // "Song". Artist, album and year are set empty so their sections are hidden, and the
        // description comes from the item.
        if (metadata != null && metadata != StreamMetadata.empty()) {
            final String lineSeparator = System
                    .getProperty("line.separator");
            if (metadata.getSongTitle().length() > 0) {
                trackInfoTitle = item.title
                        + lineSeparator + lineSeparator
                        + metadata.getSongTitle();
            } else {
                trackInfoTitle = item.title;
            }
            // A status of 0 picks the offline text and any other value the online text, followed
            // by lines for current and unique listeners, peak, maximum and bitrate.
            trackInfoShoutcast = getString(
                    metadata.status != 0 ? R.string.metadata_status_online
                    : R.string.metadata_status_offline) + lineSeparator
                    + getString(
                            R.string.metadata_current_listeners,
                            metadata.currentListeners, metadata.uniqueListeners) + lineSeparator
                    + getString(R.string.metadata_peak_listeners,
                            metadata.peakListeners) + lineSeparator
                    + getString(R.string.metadata_max_listeners,
                            metadata.maxListeners) + lineSeparator
                    + getString(
                            R.string.metadata_bitrate,
                            metadata.bitrate);
        } else {
            trackInfoTitle = item.title;
            trackInfoShoutcast = "";
        }
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * Formats positions and durations in the unit the service reports, as the seek bar uses.
     */
    private static String formatTime(int millis) {
        return TimeFormatter.format(millis);
    }

    /**
     * Re-finds the bar if onStop released it.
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

    private void startTitleBlink() {
        if (blinkHandler != null) {
            blinkHandler.start();
        }
    }

    /**
     * Carries the service's current track and state over to a newly loaded
     * playlist and hands it to the service.
     */
    private void syncServicePlaylist(Playlist newList) {
        // Hands newList to the service while keeping its current track. Callers assign playlist =
        // newList first, so matches(playlist) compares the service's old list with the new one.
        // When they do not match and are not the same playlist, the service keeps its own list and
        // nothing changes. When they are the same playlist, the old index is kept if it still
        // points at the service's current item; otherwise that item is searched in the new list by
        // identity, then by URI. For example, old index -1 with the item at row 6 of the new list
        // makes row 6 current.
        if (audioService != null && newList != null) {
            final Playlist oldList = audioService.getPlaylist();
            if (oldList != null) {
                Playlist.checkState();
                if (!oldList.matches(playlist)) {
                    if (!oldList.isSamePlaylist(newList)) {
                        return;
                    }
                    int index = oldList.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(oldList.getItem(index), audioService.getCurrentItem())) {

                        // Look up the service's current item in the new list,
                        // first by reference and then by path.
                        final AudioItem item = audioService.getCurrentItem();
                        if (item != null) {
                            index = newList.indexOf(item);
                            if (index == -1) {
                                index = newList.indexOfUri(item.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    // An index of -1 or beyond the new list leaves the new list's current index
                    // unchanged.
                    if (newList.isValidIndex(index)) {
                        newList.setCurrentIndex(index);
                    }
                }
                // The player state is copied whenever the service had a list, even when a match
                // skipped the index search.
                newList.playerState = audioService.getState();
            }
            audioService.setPlaylist(newList);
            audioService.retryCount = 0;
        }
    }

    /**
     * Both icons follow the stored preference modes rather than the service's.
     */
    private void updateModeIcons() {
        updateShuffleIcon(getShuffleMode());
        updateRepeatIcon(getRepeatMode());
    }

    private static boolean beforeSeekBarUpdate() {
        return true;
    }

    private static boolean afterSeekBarUpdate() {
        return false;
    }

    private static boolean beforeNowPlayingUpdate() {
        return true;
    }

    private static boolean updateCacheStatus() {
        return false;
    }

    @Override
    protected final String getActivityType() {
        return "Audio";
    }

    /**
     * These flags gate the optional context menu entries; onCreateItemContextMenu adds an entry
     * and onContextItemSelected acts on it only when the matching flag is true.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    private boolean shareAllowed = true;
    /**
     * Decides in onCreateOptionsMenu whether share shows as an always-visible icon or is removed
     * from the menu.
     */
    private boolean shareIconVisible = true;

    @Override
    protected void onUserLeaveHint() {
    }

}

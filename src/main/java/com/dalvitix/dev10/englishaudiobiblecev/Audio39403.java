/*
 * Shows one audio playlist in a list above a music-control bar and drives playback by sending
 * start-service intents to AudioService, which it also binds to read position, state and the
 * service's own playlist. The playlist is built at once from resource arrays or, when
 * Playlist.isExpandable says so, loaded or expanded by Audio39403_PlaylistManager, which hands it
 * over through a static field and a local broadcast. onStart binds the service and registers the
 * receivers, and onStop saves, unbinds and unregisters, so service updates reach the screen only
 * in between. Context-menu actions cover downloads, track info, sharing and setting sounds behind
 * a two-step permission chain.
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
 * Passes itself to PlaylistAdapter three times, as context, context-menu creator and item-click
 * listener, so row taps reach onItemClick and long presses reach onCreateItemContextMenu; taps on
 * the control-bar buttons all arrive at onClick.
 */
public class Audio39403 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ContextMenuCreator, PlaylistAdapter.ItemClickListener {
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * Local broadcasts stay inside the app process; this one instance registers and unregisters
     * all three receivers, and each registration in onStart is paired with an unregistration in
     * onStop.
     */
    private LocalBroadcastManager broadcastManager;
    /**
     * serviceBound turns true in onServiceConnected, while bindingStarted turns true as soon as
     * bindService is called, so onStart does not bind a second time while an earlier connection is
     * still pending. onStop clears both.
     */
    private boolean serviceBound = false;
    private boolean bindingStarted = false;
    /**
     * Filled from the binder in onServiceConnected and cleared only in onDestroy, so after onStop
     * it still points at the last service instance; code paths that may run without a connection
     * check it for null first.
     */
    private AudioService audioService;
    /**
     * Filled by cacheConnection; when it is null the download and delete actions fall back to
     * sending AudioCacheService intents, while cancelling a download and resetting progress for a
     * non-current track do nothing.
     */
    private boolean cacheServiceBound;
    private AudioCacheService audioCacheService;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;

    private Playlist playlist;
    /**
     * Passed to PlaybackLabels.getLabel to build the fallback share text when no better text is
     * found; it starts at -1.
     */
    int nowPlayingIndex = -1;
    /**
     * Track index from the launching intent's AutoPlayTrack extra, read only on a fresh start; -1
     * means none. Whichever of refreshPlaylistAdapter or onServiceConnected first runs with both a
     * playlist and a service plays it once and resets it to -1.
     */
    private int autoPlayTrackIndex = -1;
    /**
     * When true, track 0 is played once both the playlist and the service are ready; onCreate
     * starts it as false and each autoplay path resets it.
     */
    private boolean pendingAutoPlay;
    /**
     * True while the track-info dialog is meant to be visible; it is saved across recreation and
     * cleared by the dialog's OK button or by cancelling it.
     */
    boolean showingTrackInfo;
    private TrackInfoTask trackInfoAdapter;
    /**
     * The item whose details are being fetched and the task doing it. showStreamInfo, the progress
     * dialog's cancel, an asset open failure and onDestroy clear them, and onSaveInstanceState
     * keeps pendingItem so a recreated activity knows a fetch was under way.
     */
    AudioItem pendingItem;
    TrackInfoTask pendingTask;
    /**
     * Carries the requested sound kind (1 ringtone, 2 notification, 3 alarm, as mapped in
     * requestRingtonePermission) and the track index across the confirm dialog, the system
     * settings screen and the permission callback; -1 in both means nothing is pending.
     */
    private int pendingPermissionType = -1;
    private int pendingItemIndex = -1;
    /**
     * Reloaded from PodcastPreferences in every onStart.
     */
    private PlayerType streamType = PlayerType.STREAM;
    private CacheSyncTask cacheSyncTask;
    private Toast toast = null;
    /**
     * Set in onRetainCustomNonConfigurationInstance, which the framework calls when the activity
     * is recreated for a configuration change, and reset in onPause.
     */
    private boolean configurationChanging;
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * The refresh options item, kept only when needRefreshAction is true; while it is null,
     * showRefreshProgress records the request in startProgressWhenReady instead of showing
     * progress.
     */
    private MenuItem refreshMenuItem;

    /**
     * Tint for the play, pause and skip buttons, the title and both times; applyColors replaces
     * the initial value when the toolbar theme attribute resolves or a color is passed in.
     * secondaryColor tints the shuffle and repeat indicators while their mode is off.
     */
    private int primaryColor = -536870913;
    private int secondaryColor = -536870913;
    private int musicControlsColor;
    /**
     * These flags decide which entries onCreateItemContextMenu adds and whether
     * onContextItemSelected acts on them; shareActionEnabled controls the share item in the
     * options menu.
     */
    private boolean ringtoneEnabled = false;
    private boolean notificationSoundEnabled = false;
    private boolean alarmSoundEnabled = false;
    private boolean shareEnabled = true;
    private boolean shareActionEnabled = true;
    /**
     * True when the resource arrays describe a playlist that the manager service must expand; it
     * selects the load or expand path in onCreate, the save in onStop and the reload in onRestart,
     * and it is saved across recreation.
     */
    private boolean playlistExpandable;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private TextView trackTitleView;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private SeekBar seekBar;
    /**
     * Remembers a request to show refresh progress made before the options menu existed;
     * onCreateOptionsMenu honours it, and it is saved across recreation.
     */
    private boolean startProgressWhenReady;
    /**
     * Keeps the refresh item in the options menu; it is set whenever the playlist turns out to be
     * expandable.
     */
    private boolean needRefreshAction;
    /**
     * Last text given to setTrackTitle, including an empty string; it is saved across recreation
     * and compared with the no_track string to decide whether the title needs replacing.
     */
    private String statusText;

    @Override
    protected final String getActivityType() {
        return "Audio";
    }

    /**
     * Asks the shared static helper whether the helper feature is enabled for this activity, using
     * the key "none".
     */
    @Override
    protected final boolean isHelperEnabled() {
        return sharedStatus.isEnabled(this, "none");
    }

    @Override
    public final String[] getActivityClasses() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected final String getActivityTitle() {
        return getString(R.string.Audio39403_activity_title);
    }

    @Override
    protected final void setContentLayout() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Builds the control bar and the list, restores saved UI state, then obtains the playlist; for
     * an expandable playlist this only starts a manager request and the list fills later in
     * PlaylistManagerReceiver, otherwise the playlist is built and shown here. The audio service
     * is bound later, in onStart.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);

        setActivityTitle(R.string.Audio39403_activity_title);

        // With setInflatedId(View.NO_ID) the inflated root keeps the id from its own layout
        // instead of taking one from the stub; a null result from inflate hides the stub.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);

            stub.setInflatedId(View.NO_ID);
            View inflated = stub.inflate();
            if (inflated == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // Only play and pause are kept in fields because setControlsVisible toggles them; the
        // other buttons are looked up once here and only routed to onClick.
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
        ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            shuffleIndicator.setOnClickListener(this);
        }
        ImageButton repeatIndicator = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            repeatIndicator.setOnClickListener(this);
        }

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // True when the track-info dialog was showing or a track-info fetch was in progress at
        // save time; it makes the playlist load below ignore any saved copy.
        boolean restoringTrackInfo;
        if (savedInstanceState != null) {
            restoringTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = restoringTrackInfo;
            // The keys read here must match those written in onSaveInstanceState; an absent string
            // key yields null and the scroll key defaults to 0.
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null) {
                restoringTrackInfo = true;
            }

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            // Shows the saved title at once so it survives rotation before the service reconnects
            // and updatePlaybackUi runs.
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            restoringTrackInfo = false;
        }

        Intent intent = getIntent();
        // Extras are read only on a fresh start; after recreation the saved state applies instead,
        // so the autoplay request is not repeated on rotation.
        if (intent != null && savedInstanceState == null) {
            autoPlayTrackIndex = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        pendingAutoPlay = false;

        // When the manager is idle, expandability is decided now. When it is busy, the restored
        // flags are kept and recomputed only on a fresh start, and the manager's pending broadcast
        // will deliver the playlist.
        if (!Audio39403_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio39403_track_types,
                    R.array.Audio39403_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // Skip the cached copy while track info is being restored
                long ageMillis = (!showingTrackInfo && !restoringTrackInfo) ? 86400000L : 0L;
                // Example: a fresh start passes 86400000 ms (24 hours) as the age limit, while
                // restoring with track info showing passes 0. loadPlaylist only sends the request;
                // the result arrives later as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
                loadPlaylist(ageMillis);
            } else {
                // Build the playlist from the resource arrays
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(
                        this);
                // The same path and id are set in requestPlaylistExpand, so both routes describe
                // this playlist the same way.
                builder.path = "Audio39403/playlist_341947_214224_39403";
                builder = builder.addTracks(this,
                        R.array.Audio39403_track_files,
                        R.array.Audio39403_track_titles,
                        R.array.Audio39403_track_descriptions,
                        R.array.Audio39403_track_types);
                // Shuffle and repeat come from the player preferences, so a fixed playlist starts
                // with the modes last chosen by the user.
                builder.loadMode = Playlist.LoadMode.AUTOMATIC;
                builder.shuffleMode = getShuffleMode();
                builder.repeatMode = getRepeatMode();
                builder.id = getClass().getName();
                playlist = builder.build();
                // Attaches the playlist to the adapter; on a new instance audioService is still
                // null here, so any autoplay is deferred to onServiceConnected.
                refreshPlaylistAdapter();
            }
        } else {
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio39403_track_types,
                        R.array.Audio39403_track_files);
                needRefreshAction = playlistExpandable;
            }
            // showRefreshProgress can only record the request at this point, because the options
            // menu is created later.
            if (Audio39403_PlaylistManager.isExpanding(this)) {
                showRefreshProgress();
            }
        }

        // Makes the hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout contentTop = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadBanner(this, contentTop);

        // Stores the rotation of the default display at creation; displayRotation stays -1 when no
        // display is returned.
        WindowManager w = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display d = w.getDefaultDisplay();
        if (d != null) {
            displayRotation = d.getRotation();
        }

        // -1 tells applyColors to take the control colors from the toolbar theme.
        applyColors(-1);
    }

    /**
     * Picks the primary color (the toolbar theme's foreground when the argument is -1, otherwise
     * the argument), derives secondaryColor from it through the same theme attribute, and tints
     * each control-bar view that exists. If the theme attribute resolves to 0, primaryColor keeps
     * its previous value and secondaryColor equals it.
     */
    private void applyColors(int newMusicControlsColor) {
        if (newMusicControlsColor == -1) {
            int toolbarTheme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                primaryColor = ThemeUtils.getForegroundColor(
                        ThemeUtils.getThemedContext(this, toolbarTheme));
            }
        } else {
            primaryColor = newMusicControlsColor;
        }

        secondaryColor = primaryColor;

        int highlightTheme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        if (highlightTheme != 0) {
            secondaryColor = ThemeUtils.getSecondaryColor(
                    ThemeUtils.getThemedContext(this, highlightTheme), primaryColor);
        }

        ImageView icon;
        icon = (ImageView) findViewById(R.id.play);
        if (icon != null) {
            icon.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        icon = (ImageView) findViewById(R.id.pause);
        if (icon != null) {
            icon.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        TextView view = (TextView) findViewById(R.id.track_title);
        if (view != null) {
            view.setTextColor(primaryColor);
        }

        view = (TextView) findViewById(R.id.time_current);
        if (view != null) {
            view.setTextColor(primaryColor);
        }

        icon = (ImageView) findViewById(R.id.prev);
        if (icon != null) {
            icon.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        icon = (ImageView) findViewById(R.id.next);
        if (icon != null) {
            icon.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        // The indicators start with secondaryColor here; updateShuffleIndicator and
        // updateRepeatIndicator later switch them to primaryColor when their mode is on.
        icon = (ImageView) findViewById(R.id.indicator_shuffle);
        if (icon != null) {
            icon.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }

        icon = (ImageView) findViewById(R.id.indicator_repeat);
        if (icon != null) {
            icon.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }

        view = (TextView) findViewById(R.id.time_total);
        if (view != null) {
            view.setTextColor(primaryColor);
        }
    }

    /**
     * A newColor of -1 leaves the control-bar background as it is; the control colors are always
     * recomputed, with -1 in newMusicControlsColor meaning use the theme.
     */
    @Override
    protected final void applyThemeColors(int newColor, int newMusicControlsColor) {
        if (newColor != -1) {
            musicControlsColor = newColor;
            LinearLayout musicControls =
                    (LinearLayout) findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(musicControlsColor);
            }
        }

        applyColors(newMusicControlsColor);
    }

    /**
     * Returns "audio_event".
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Binds AudioService with a START action and PLAYER_TYPE 0, then registers receivers for
     * player state, ringtone results and playlist-manager results; each receiver field is null
     * after onStop, so registration happens once per start. updatePlaybackUi runs before the new
     * connection completes and may use the audioService left from the previous connection;
     * onServiceConnected refreshes again.
     */
    @Override
    protected void onStart() {
        super.onStart();

        streamType = PodcastPreferences.getPlayerType(this);

        // Prevents a second bindService while an earlier bind has not connected yet; playTrack
        // sets bindingStarted too when it binds.
        if (!serviceBound && !bindingStarted) {
            bindingStarted = true;
            Intent playerIntent = new Intent("com.dalvitix.dev10.englishaudiobiblecev.audio.action.START", null,
                    this, AudioService.class);
            playerIntent.putExtra(
                    "com.dalvitix.dev10.englishaudiobiblecev.extra.PLAYER_TYPE", 0);
            bindService(playerIntent, playerConnection, BIND_AUTO_CREATE);
        }

        // AudioServiceReceiver acts on the state, position, now-playing text and error broadcasts,
        // and only while the service plays this playlist.
        if (audioServiceReceiver == null) {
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

        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.dalvitix.dev10.englishaudiobiblecev.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.dalvitix.dev10.englishaudiobiblecev.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }

        // PlaylistManagerReceiver handles the loaded, not-loaded, expanded and error broadcasts of
        // this activity's own manager prefix.
        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("com.dalvitix.dev10.englishaudiobiblecev.Audio39403.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.dalvitix.dev10.englishaudiobiblecev.Audio39403.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.dalvitix.dev10.englishaudiobiblecev.Audio39403.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.dalvitix.dev10.englishaudiobiblecev.Audio39403.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.dalvitix.dev10.englishaudiobiblecev.Audio39403.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }
        updatePlaybackUi();
    }

    /**
     * Runs when returning from the stopped state. For an expandable playlist it refreshes ads and
     * follows the manager's last status: EXPANDED re-expands from resources and SAVED reloads the
     * saved file with a 24-hour age limit; other statuses start nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdManager.refresh();

            PlaylistStatus status = Audio39403_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                requestPlaylistExpand();
            } else if (status == PlaylistStatus.SAVED) {
                long ageMillis = 86400000L;
                loadPlaylist(ageMillis);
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
     * Saves list scroll and playlist position on every pause, so refreshPlaylistAdapter can scroll
     * back to the same row later.
     */
    @Override
    protected void onPause() {
        super.onPause();

        savePlaybackState();

        configurationChanging = false;
    }

    @Override
    public final void refreshAds() {
        super.refreshAds();

        LinearLayout contentTop = (LinearLayout) findViewById(
                R.id.contentAdLayout);
        AdManager.loadBanner(this, contentTop);
    }

    /**
     * The playlist save is requested while playlist is still set, the cache task is cancelled
     * before the service is unbound, and view references are cleared so the next onStart looks
     * them up again. Clearing seekBar also ends the progressUpdater loop.
     */
    @Override
    protected void onStop() {
        super.onStop();

        // No save is requested while the manager is already saving or expanding.
        if (playlistExpandable && (!Audio39403_PlaylistManager.isSavingOrExpanding(this))) {
            savePlaylist();
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        if (serviceBound) {
            unbindService(playerConnection);
            serviceBound = false;
            bindingStarted = false;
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
        // hideRefreshProgress also clears startProgressWhenReady, so a spinner request is not
        // carried into the next start.
        trackTitleView = null;
        seekBar = null;
        hideRefreshProgress();
    }

    /**
     * Cancels any running track-info fetch and drops references before the base class tears down;
     * titleBlinker is stopped so no further visibility toggles run.
     */
    @Override
    protected void onDestroy() {
        if (pendingTask != null) {
            pendingTask.cancel(true);
            pendingTask = null;
        }
        pendingItem = null;
        audioService = null;
        titleBlinker.stop();

        super.onDestroy();
    }

    /**
     * The framework calls this when the activity is recreated for a configuration change; the flag
     * records that case until the next onPause.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        configurationChanging = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Writes the keys onCreate reads back. pendingItem is stored only while a fetch is running,
     * and the dialog's scroll offset only while the dialog is showing; otherwise onCreate falls
     * back to 0.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        if (pendingItem != null) {
            savedInstanceState.putParcelable("GettingTrackInfo", pendingItem);
        }
        savedInstanceState.putString("LastBad7Html", lastBadHtml);
        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo) {
            if (trackInfoView != null) {
                View scrollView = trackInfoView.findViewById(R.id.scrollview);
                if (scrollView != null) {
                    trackInfoScrollY = scrollView.getScrollY();
                    savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
                }
            }
        }
        savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
        savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
        savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
        savedInstanceState.putString("TrackInfoYear", trackInfoYear);
        savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);

        savedInstanceState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        savedInstanceState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Stores a playlist carrying only path, modes and id, with no tracks added, as the manager's
     * current playlist, then asks the manager to fill it from the four resource arrays and save it
     * as Audio39403_playlist.json. The filled playlist comes back through PLAYLIST_EXPANDED, where
     * the spinner started here is hidden.
     */
    private void requestPlaylistExpand() {
        Intent expandIntent = new Intent(
                "com.dalvitix.dev10.englishaudiobiblecev.Audio39403.PlaylistManager.action.EXPAND",
                null,
                getApplicationContext(),
                Audio39403_PlaylistManager.class);
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.path = "Audio39403/playlist_341947_214224_39403";
        builder.loadMode = Playlist.LoadMode.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.id = getClass().getName();
        Audio39403_PlaylistManager.setCurrentPlaylist(builder.build());
        expandIntent.putExtra("com.dalvitix.dev10.englishaudiobiblecev.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio39403_track_files);
        expandIntent.putExtra("com.dalvitix.dev10.englishaudiobiblecev.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio39403_track_titles);
        expandIntent.putExtra("com.dalvitix.dev10.englishaudiobiblecev.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio39403_track_descriptions);
        expandIntent.putExtra("com.dalvitix.dev10.englishaudiobiblecev.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio39403_track_types);
        expandIntent.putExtra("com.dalvitix.dev10.englishaudiobiblecev.PlaylistManager.extra.FILENAME",
                "Audio39403_playlist.json");
        expandIntent.putExtra("com.dalvitix.dev10.englishaudiobiblecev.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(expandIntent);

        showRefreshProgress();
    }

    /**
     * Installs the adapter on first use or swaps its playlist, scrolls to the row saved by
     * savePlaybackState, then handles pending autoplay. Autoplay needs both a playlist and
     * audioService; without the service it stays pending for onServiceConnected.
     */
    private void refreshPlaylistAdapter() {
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(
                    this, this, this,
                    playlist,
                    R.layout.audio_list_row_audio39403));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int savedListIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(savedListIndex);
            }
        }

        if (playlist != null && audioService != null) {
            boolean sameList;
            // Example: autoPlayTrackIndex 3 with the service stopped plays track 3, and so does a
            // service paused on another playlist; while the service plays or is paused on this
            // playlist nothing starts. In this branch the index is reset to -1 either way, so it
            // is used once.
            if (autoPlayTrackIndex >= 0) {
                sameList = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped()
                        || (audioService.isPaused() && (!sameList))) {
                    playTrack(autoPlayTrackIndex);
                }
                autoPlayTrackIndex = -1;
            } else {
                if (pendingAutoPlay) {
                    sameList = playlist.isSamePlaylist(audioService.getPlaylist());
                    if (audioService.isStopped()
                            || (audioService.isPaused() && (!sameList))) {
                        playTrack(0);
                    }
                } else {
                    // Returning here skips the reset below, which is not needed because
                    // pendingAutoPlay is already false on this path.
                    return;
                }
            }
            pendingAutoPlay = false;
        }
    }

    /**
     * Negative indexes are ignored; otherwise the tapped row is played and a Play event is logged.
     */
    @Override
    public final void onItemClick(int index) {
        if (index < 0) {
            return;
        }
        playTrack(index);

        getEventName();
        getString(R.string.Audio39403_activity_title);
        Analytics.logEvent("Audio", "Play", "Audio39403");
    }

    /**
     * Moves the local playlist's cursor, then plays only when the adapter returns an item and the
     * service exists: the service gets this playlist, a zero retry count, autoplay off and a play
     * intent with the index. trackTitleView is dropped so the next setTrackTitle finds the view
     * afresh. When not bound it binds with the play intent, otherwise it refreshes the control bar
     * at once.
     */
    private void playTrack(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }

        AudioItem item;
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        if (adapter != null) {
            item = (AudioItem) adapter.getItem(index);
        } else {
            item = null;
        }
        if (item != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.retryCount = 0;
                audioService.setAutoPlay(false);

                Intent playIntent = new Intent(audioService.getPlayAction(), null, this,
                        audioService.getClass());
                playIntent.putExtra("com.dalvitix.dev10.englishaudiobiblecev.extra.TRACK_INDEX", index);
                startService(playIntent);
                trackTitleView = null;

                if (!serviceBound) {
                    bindingStarted = true;
                    bindService(playIntent, playerConnection, BIND_AUTO_CREATE);
                } else {
                    updatePlaybackUi();
                }
            }
        }
    }

    /**
     * A named preferences file holding REPEAT_MODE and PLAYLIST_MODE, separate from
     * getPreferences, which holds the list row, player state and current track.
     */
    private SharedPreferences getPlayerPreferences() {
        return getSharedPreferences(
                "com.dalvitix.dev10.englishaudiobiblecev.AudioActivity",
                MODE_PRIVATE);
    }

    /**
     * Applies the mode to the service, the local playlist and the indicator, then stores it
     * synchronously with commit so getRepeatMode reads it back at once. A toast appears only for a
     * non-empty message; the options menu passes null and the indicator button passes text.
     */
    private void setRepeatMode(Playlist.RepeatMode newRepeatMode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(newRepeatMode);
        }

        if (playlist != null) {
            playlist.repeatMode = newRepeatMode;
        }

        updateRepeatIndicator(newRepeatMode);

        SharedPreferences prefs = getPlayerPreferences();
        if (prefs != null) {
            SharedPreferences.Editor prefsEditor = prefs.edit();
            if (prefsEditor != null) {
                prefsEditor.putString("REPEAT_MODE", newRepeatMode.name());
                prefsEditor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * The local playlist is reshuffled when SHUFFLE is chosen; the service's playlist gets the
     * same mode and is reshuffled only when its order differs from the local one, which avoids a
     * second shuffle when both refer to the object adopted in onServiceConnected. Choosing
     * SEQUENTIAL only sets the mode.
     */
    private void setShuffleMode(Playlist.ShuffleMode newShuffleMode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = newShuffleMode;
            if (newShuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist activePlaylist = null;
        if (audioService != null) {
            activePlaylist = audioService.getPlaylist();
        }
        if (activePlaylist != null) {
            activePlaylist.shuffleMode = newShuffleMode;
            if (newShuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                if ((playlist != null) ? (!activePlaylist.hasSameOrder(playlist)) : true) {
                    activePlaylist.shuffle();
                }
            }
        }

        updateShuffleIndicator(newShuffleMode);

        SharedPreferences prefs = getPlayerPreferences();
        if (prefs != null) {
            SharedPreferences.Editor prefsEditor = prefs.edit();
            if (prefsEditor != null) {
                prefsEditor.putString("PLAYLIST_MODE", newShuffleMode.name());
                prefsEditor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * When the preferences exist, the stored name (default OFF) is parsed with valueOf, which
     * throws IllegalArgumentException for a name that is not a RepeatMode constant; the fallbacks
     * to the playlist, the service and OFF run only when getPlayerPreferences returns null.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode result = null;
        SharedPreferences prefs = getPlayerPreferences();
        if (prefs != null) {
            String value = prefs.getString("REPEAT_MODE",
                    Playlist.RepeatMode.OFF.name());
            result = Playlist.RepeatMode.valueOf(value);
        }
        if (result == null) {
            if (playlist != null) {
                result = playlist.repeatMode;
            } else {
                if (audioService != null) {
                    result = audioService.getRepeatMode();
                } else {
                    result = Playlist.RepeatMode.OFF;
                }
            }
        }
        return result;
    }

    /**
     * Same scheme as getRepeatMode, with the key PLAYLIST_MODE and the default SEQUENTIAL.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode result = null;
        SharedPreferences prefs = getPlayerPreferences();
        if (prefs != null) {
            String value = prefs.getString("PLAYLIST_MODE",
                    Playlist.ShuffleMode.SEQUENTIAL.name());
            result = Playlist.ShuffleMode.valueOf(value);
        }
        if (result == null) {
            if (playlist != null) {
                result = playlist.shuffleMode;
            } else {
                if (audioService != null) {
                    result = audioService.getShuffleMode();
                } else {
                    result = Playlist.ShuffleMode.SEQUENTIAL;
                }
            }
        }
        return result;
    }

    /**
     * Stores the first fully visible row, or 0 when none is fully visible, and, when a playlist
     * exists, its player state name and current index; commit writes the file synchronously.
     */
    private void savePlaybackState() {
        if (layoutManager != null) {
            int firstCompletelyVisibleItem = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstCompletelyVisibleItem == RecyclerView.NO_POSITION) {
                firstCompletelyVisibleItem = 0;
            }
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor prefsEditor = prefs.edit();
                if (prefsEditor != null) {
                    prefsEditor.putInt("listIndex", firstCompletelyVisibleItem);
                    if (playlist != null) {
                        prefsEditor.putString("playerState", playlist.playerState.name());
                        prefsEditor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    prefsEditor.commit();
                }
            }
        }
    }

    /**
     * The share item is pinned to the action bar when shareActionEnabled and removed otherwise;
     * the refresh item is kept when needRefreshAction and, if a progress request was deferred, its
     * spinner starts now that the item exists.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        if (shareActionEnabled) {
            MenuItem share = menu.findItem(R.id.share);
            if (share != null) {
                share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (share != null) {
                    share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    share.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                showRefreshProgress();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        // Finishes through the base class's createOptionsMenu with the same inflater and menu.
        return super.createOptionsMenu(inflater, menu);
    }

    /**
     * Checks the sub-items that match the stored modes: any shuffle mode other than SEQUENTIAL
     * checks "on", and an unlisted repeat mode checks "off".
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null) {
            SubMenu shuffleMenu = shuffleItem.getSubMenu();
            if (shuffleMenu != null) {
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                int resId = (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL)
                        ? R.id.shuffle_mode_off
                        : R.id.shuffle_mode_on;
                MenuItem item = shuffleMenu.findItem(resId);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }
        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            SubMenu repeatMenu = repeatItem.getSubMenu();
            if (repeatMenu != null) {
                int resId;
                Playlist.RepeatMode repeatMode = getRepeatMode();
                switch (repeatMode) {
                    case OFF:
                        resId = R.id.repeat_mode_off;
                        break;
                    case ALL_TRACKS:
                        resId = R.id.repeat_mode_all;
                        break;
                    case ONE_TRACK:
                        resId = R.id.repeat_mode_single;
                        break;
                    default:
                        resId = R.id.repeat_mode_off;
                        break;
                }
                MenuItem item = repeatMenu.findItem(resId);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Items handled here return true; all others, and those whose branch leaves handled false, are
     * passed to the base class.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        int itemId = item.getItemId();
        switch (itemId) {
            // Scrolls to the current track only when the service plays this playlist and has a
            // current index; otherwise a toast says there is none.
            case R.id.goto_current_track:
                if (isPlayingCurrentPlaylist() && audioService.getPlaylist().getCurrentIndex() != -1) {
                    layoutManager.scrollToPosition(audioService.getPlaylist().getCurrentIndex());
                } else {
                    Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                }
                handled = true;
                break;
            // Text is chosen in order: the service's now-playing title unless empty or equal to
            // no_track, plus a shareable URI; else text built from the local current item; else a
            // PlaybackLabels label. Example: title "Genesis 1" and a shareable URI u give the
            // listening_to text for "Genesis 1", a space, then u.
            case R.id.share: {
                    String notesText;
                    String stateText = "";
                    if (audioService != null && audioService.hasTrack()) {
                        String title = audioService.getNowPlayingText();
                        if (title != null && title.length() > 0
                                && (!title.equals(getString(R.string.no_track)))) {
                            stateText = getString(
                                    R.string.listening_to,
                                    title);
                        }
                        AudioItem audioItem = audioService.getCurrentItem();
                        if (audioItem != null && audioItem.hasShareableUri()) {
                            if (stateText.length() > 0) {
                                stateText += " ";
                            }
                            stateText += audioItem.uri;
                        }
                    } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                        // Reached when the service is absent or has no track; buildShareText
                        // already wraps its text in listening_to.
                        stateText = buildShareText(playlist.getCurrentItem());
                    }
                    if (stateText.length() > 0) {
                        notesText = stateText;
                    } else {
                        notesText = getString(
                                R.string.listening_to,
                                PlaybackLabels.getLabel(this, nowPlayingIndex));
                    }

                    Intent shareIntent = new Intent(Intent.ACTION_SEND);
                    shareIntent.setType("text/plain");
                    shareIntent.putExtra(
                            Intent.EXTRA_TEXT,
                            notesText);
                    startActivity(shareIntent);
                    handled = true;
                }
                break;
            // handled stays false here, so after the mode changes the item is also passed to the
            // base class.
            case R.id.shuffle_mode_off:
            case R.id.shuffle_mode_on: {
                Playlist.ShuffleMode newShuffleMode =
                        (itemId == R.id.shuffle_mode_off)
                    ? Playlist.ShuffleMode.SEQUENTIAL
                    : Playlist.ShuffleMode.SHUFFLE;
                setShuffleMode(newShuffleMode, null);
            }
            break;
            // The repeat items act only when a playlist exists; without one they are passed to the
            // base class.
            case R.id.repeat_mode_off: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
            }
            break;
            case R.id.repeat_mode_single: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
            }
            break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            // Saves scroll and position first, then asks the manager to rebuild the playlist from
            // resources; the spinner stays until PLAYLIST_EXPANDED or an ERROR_EXPANDING status
            // arrives.
            case R.id.refresh: {
                savePlaybackState();
                requestPlaylistExpand();

                getEventName();
                getString(R.string.Audio39403_activity_title);
                Analytics.logEvent("Audio", "Refresh", "Audio39403");
                Analytics.logDetail("Audio", "Refresh", null);
                handled = true;
            }
            break;
            // Stops playback through a service intent; the item counts as handled even when no
            // service is bound.
            case R.id.stop:
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this,
                            audioService.getClass());
                    startService(stopIntent);
                }
                handled = true;
                break;
            default:
                break;
        }
        return (handled) ? true : super.onOptionsItemSelected(item);
    }

    /**
     * True only when both the service and a local playlist exist and the service's playlist is the
     * same by isSamePlaylist; the controls use it to choose between talking to the service and
     * changing the local list.
     */
    private boolean isPlayingCurrentPlaylist() {
        return (audioService != null)
                ? ((playlist != null)
                ? playlist.isSamePlaylist(audioService.getPlaylist())
                : false)
                : false;
    }

    /**
     * Builds the long-press menu for a valid row. The group id selects the action and the item id
     * carries the track index, which onContextItemSelected reads back; a null item gets a generic
     * header and no track-info entry.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int index) {
        if (playlist != null) {
            if (playlist.isValidIndex(index)) {
                AudioItem item = playlist.getItem(index);

                if (item != null) {
                    menu.setHeaderTitle(item.title);
                    menu.add(6, index, 0, R.string.audio_context_menu_track_info);
                } else {
                    menu.setHeaderTitle(R.string.audio_context_menu_title);
                }

                // The ringtone entry also requires a phone radio, checked through isPhoneCapable.
                if (ringtoneEnabled) {
                    if (isPhoneCapable()) {
                        menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
                    }
                }
                if (notificationSoundEnabled) {
                    menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
                }
                if (alarmSoundEnabled) {
                    menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
                }
                if (shareEnabled) {
                    menu.add(4, index, 0, R.string.audio_context_menu_share);
                }
            }
        }
    }

    /**
     * Dispatches on the group id with the item id as the track index. An item id of -1 or an
     * unhandled group goes to the base class; every handled group returns true, even when its
     * checks stopped it from doing anything.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        AudioItem target = null;
        int groupId = item.getGroupId();
        final int itemId = item.getItemId();
        if (itemId != -1) {
            switch (groupId) {
                case 14:
                    // Simply play the track that was requested
                    playTrack(itemId);
                    getEventName();
                    getString(R.string.Audio39403_activity_title);
                    Analytics.logEvent("Audio", "Play", "Audio39403");
                    break;
                case 15:
                    playTrack(itemId);
                    getEventName();
                    getString(R.string.Audio39403_activity_title);
                    Analytics.logEvent("Audio", "Play", "Audio39403");
                    break;
                // Downloads a downloadable, non-live track and plays it afterwards. The play
                // intent travels in a PendingIntent with a fresh IdGenerator request code, so
                // separate requests do not match as one PendingIntent. A bound cache service gets
                // the call directly; otherwise a DOWNLOAD intent with AUTOPLAY extras is sent.
                case 11:
                    if (playlist != null) {
                        target = playlist.getItem(itemId);
                        if (target != null && target.isDownloadable() && (!target.type.isLiveStream())) {
                            int playNowDownloadedRequestCode = IdGenerator.next();
                            Intent postDownloadIntent = playWhenDownloaded(
                                    playlist,
                                    itemId,
                                    target.title);
                            // A null PendingIntent shows the unable-to-start toast instead of
                            // starting a download.
                            PendingIntent pi = PendingIntent.getService(
                                    this,
                                    playNowDownloadedRequestCode,
                                    postDownloadIntent,
                                    0);
                            if (pi != null) {
                                if (audioCacheService != null) {
                                    audioCacheService.downloadFile(target.uri, false, true, pi);
                                } else {
                                    Intent intent = new Intent(
                                            "com.dalvitix.dev10.englishaudiobiblecev.AudioCache.action.DOWNLOAD",
                                            null,
                                            getApplicationContext(),
                                            AudioCacheService.class);
                                    intent.putExtra("com.dalvitix.dev10.englishaudiobiblecev.extra.FROM_URI", target.uri);
                                    intent.putExtra("com.dalvitix.dev10.englishaudiobiblecev.extra.AUTOPLAY", true);
                                    intent.putExtra(
                                            "com.dalvitix.dev10.englishaudiobiblecev.extra.AUTOPLAY_INTENT",
                                            pi);
                                    startService(intent);
                                }
                                getEventName();
                                getString(R.string.Audio39403_activity_title);
                                Analytics.logEvent("Audio", "Play", "Audio39403");
                            } else {
                                Toast.makeText(
                                        this,
                                        R.string.error_unable_to_start_audio_service,
                                        Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                    break;
                // Same checks as the download-and-play action, but without a PendingIntent and
                // with AUTOPLAY false.
                case 12:
                    if (playlist != null) {
                        target = playlist.getItem(itemId);
                        if (target != null && target.isDownloadable() && (!target.type.isLiveStream())) {
                            if (audioCacheService != null) {
                                audioCacheService.downloadFile(target.uri);
                            } else {
                                Intent intent = new Intent(
                                        "com.dalvitix.dev10.englishaudiobiblecev.AudioCache.action.DOWNLOAD",
                                        null,
                                        getApplicationContext(),
                                        AudioCacheService.class);
                                intent.putExtra("com.dalvitix.dev10.englishaudiobiblecev.extra.FROM_URI", target.uri);
                                intent.putExtra("com.dalvitix.dev10.englishaudiobiblecev.extra.AUTOPLAY", false);
                                startService(intent);
                            }
                        }
                    }
                    break;
                // Cancelling needs the bound cache service; without it the request has no effect.
                case 13:
                    if (playlist != null && audioCacheService != null) {
                        target = playlist.getItem(itemId);
                        if (target != null) {
                            audioCacheService.cancelDownload(target.uri);
                        }
                    }
                    break;
                // Pauses only when the long-pressed row is the current track of the playlist the
                // service is playing; other rows are ignored. Retries and autoplay are reset
                // before the pause intent.
                case 16:
                    if (audioService != null && playlist != null) {
                        boolean playingCurrentPlaylist =
                                playlist.isSamePlaylist(audioService.getPlaylist());
                        if (playingCurrentPlaylist) {
                            if (playlist.isCurrentIndex(itemId)) {
                                audioService.retryCount = 0;
                                audioService.setAutoPlay(false);

                                Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this,
                                        audioService.getClass());
                                startService(pauseIntent);
                            }
                        }
                    }
                    break;
                // Same rule as the pause action, sending the stop action instead.
                case 17:
                    if (audioService != null && playlist != null) {
                        boolean playingCurrentPlaylist =
                                playlist.isSamePlaylist(audioService.getPlaylist());
                        if (playingCurrentPlaylist) {
                            if (playlist.isCurrentIndex(itemId)) {
                                audioService.retryCount = 0;
                                audioService.setAutoPlay(false);

                                Intent stopIntent = new Intent(audioService.getStopAction(), null, this,
                                        audioService.getClass());
                                startService(stopIntent);
                            }
                        }
                    }
                    break;
                // Resets saved progress to 0. For the current track of the playing playlist it
                // also seeks the player to 0; for any other track it needs the cache service. The
                // list is redrawn only when something changed.
                case 18:
                    if (audioService != null && playlist != null) {
                        boolean updated = false;
                        boolean playingCurrentTrack =
                                playlist.isSamePlaylist(audioService.getPlaylist())
                                        && playlist.isCurrentIndex(itemId);
                        if (playingCurrentTrack) {
                            audioService.retryCount = 0;
                            audioService.setAutoPlay(false);

                            audioService.seekTo(0);
                            if (audioCacheService != null) {
                                audioCacheService.setProgress(
                                        playlist.getUri(itemId), 0);
                            }
                            updated = true;
                        } else if (audioCacheService != null) {
                            audioCacheService.setProgress(playlist
                                    .getUri(itemId), 0);
                            updated = true;
                        }
                        if (updated) {
                            RecyclerView.Adapter adapter =
                                    recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                // Deletes the cached file through the bound cache service or, when none is bound,
                // through a DELETE intent.
                case 19:
                    if (playlist != null) {
                        target = playlist.getItem(itemId);
                        if (target != null) {
                            if (audioCacheService != null) {
                                audioCacheService.deleteFile(target.uri);
                            } else {
                                Intent deleteIntent = new Intent(
                                        "com.dalvitix.dev10.englishaudiobiblecev.AudioCache.action.DELETE",
                                        null,
                                        getApplicationContext(),
                                        AudioCacheService.class);
                                deleteIntent.putExtra("com.dalvitix.dev10.englishaudiobiblecev.extra.FROM_URI", target.uri);
                                startService(deleteIntent);
                            }
                        }
                    }
                    break;
                // Write-settings access is checked first: with it, the storage-permission step
                // runs; without it, the user is sent to the system settings screen and
                // onActivityResult resumes the chain. The group id (1, 2 or 3) travels through
                // both steps as the sound kind.
                case 1:
                    if (ringtoneEnabled) {
                        boolean canWriteSettings = canWriteSettings();
                        if (canWriteSettings) {
                            requestRingtonePermission(1, itemId);
                        } else {
                            requestSettingsPermission(1, itemId);
                        }
                    }
                    break;
                case 2:
                    if (notificationSoundEnabled) {
                        boolean canWriteSettings = canWriteSettings();
                        if (canWriteSettings) {
                            requestRingtonePermission(2, itemId);
                        } else {
                            requestSettingsPermission(2, itemId);
                        }
                    }
                    break;
                case 3:
                    if (alarmSoundEnabled) {
                        boolean canWriteSettings = canWriteSettings();
                        if (canWriteSettings) {
                            requestRingtonePermission(3, itemId);
                        } else {
                            requestSettingsPermission(3, itemId);
                        }
                    }
                    break;
                // Shares the long-pressed track's text; a null item or absent playlist shows an
                // error toast, and nothing is started unless a share intent was built.
                case 4: {
                    Intent shareIntent = null;
                    if (shareEnabled) {
                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(itemId);
                            if (audioItem != null) {
                                String shareText = buildShareText(audioItem);
                                // buildShareText returns the listening_to text; the PlaybackLabels
                                // fallback is used only if that text is empty.
                                if (shareText.length() == 0) {
                                    String track = PlaybackLabels.getLabel(this, nowPlayingIndex);
                                    shareText = getString(
                                            R.string.listening_to,
                                            track);
                                }
                                shareIntent = new Intent(Intent.ACTION_SEND);
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                            } else {
                                Toast.makeText(this,
                                        R.string.error_could_not_get_selected_item,
                                        Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this,
                                    R.string.error_no_playlist,
                                    Toast.LENGTH_LONG).show();
                        }
                        if (shareIntent != null) {
                            startActivity(shareIntent);
                        }
                    }
                }
                break;
                // Stores the item and shows the progress dialog; onPrepareDialog for id 3 starts
                // the fetch from pendingItem.
                case 6:
                    if (playlist != null) {
                        target = playlist.getItem(itemId);
                        if (target != null) {
                            target.type.isLiveStream();
                            pendingItem = target;
                            showDialog(3);
                        }
                    }
                    break;
                default:
                    return super.onContextItemSelected(item);
            }
        } else {
            return super.onContextItemSelected(item);
        }
        // Returning true marks the context item as consumed.
        return true;
    }

    /**
     * Builds the intent that plays a track after its download: a PLAY action for AudioService with
     * the track index, player type 0, the playlist id when a playlist is given, the manager's
     * action prefix, the title when non-empty, and a PendingIntent that loads
     * Audio39403_playlist.json through the playlist manager.
     */
    private Intent playWhenDownloaded(Playlist playlist, int position, String title) {
        Intent intent = new Intent(
                "com.dalvitix.dev10.englishaudiobiblecev.audio.action.PLAY",
                null,
                this,
                AudioService.class);
        intent.putExtra("com.dalvitix.dev10.englishaudiobiblecev.extra.TRACK_INDEX", position);
        intent.putExtra("com.dalvitix.dev10.englishaudiobiblecev.extra.PLAYER_TYPE", 0);
        if (playlist != null) {
            intent.putExtra("com.dalvitix.dev10.englishaudiobiblecev.extra.PLAYLIST_ID", playlist.id);
        }
        intent.putExtra(
                "com.dalvitix.dev10.englishaudiobiblecev.extra.PLAYLIST_MANAGER_PREFIX",
                Audio39403_PlaylistManager.getActionPrefix());
        if (title != null && (!title.isEmpty())) {
            intent.putExtra("com.dalvitix.dev10.englishaudiobiblecev.extra.TITLE", title);
        }
        Intent playlistManagerIntent = Audio39403_PlaylistManager.createLoadIntent(this, "Audio39403_playlist.json");
        PendingIntent pendingPlaylistManagerIntent = PendingIntent.getService(this, IdGenerator.next(), playlistManagerIntent, 0);
        intent.putExtra("com.dalvitix.dev10.englishaudiobiblecev.extra.PLAYLIST_LOAD_INTENT", pendingPlaylistManagerIntent);
        return intent;
    }

    /**
     * The storage permission that must be granted before a track can be set as a sound.
     */
    private final static String FILE_MANAGEMENT_PERMISSION = Manifest.permission.WRITE_EXTERNAL_STORAGE;

    /**
     * Records the kind and track as pending, then applies the sound at once when the storage
     * permission is granted, or asks for it. The request code equals the kind (1, 2 or 3), which
     * onRequestPermissionsResult maps to a RingtoneManager type. Example: kind 2 with the
     * permission granted calls applyRingtoneOrSound with TYPE_NOTIFICATION and clears the pending
     * pair.
     */
    private void requestRingtonePermission(final int ringtoneType, int track) {
        pendingPermissionType = ringtoneType;
        pendingItemIndex = track;

        int permissionCheck = ContextCompat.checkSelfPermission(this, FILE_MANAGEMENT_PERMISSION);

        // Without the permission, ask for it and wait for the result callback
        if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
            // When the system says a rationale is due, a confirm dialog explains first; OK
            // requests the permission with the pending kind as request code, and cancel or
            // dismissal clears the pending pair.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    FILE_MANAGEMENT_PERMISSION)) {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(
                                                Audio39403.this,
                                                new String[]{
                                                        FILE_MANAGEMENT_PERMISSION },
                                                pendingPermissionType);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                        pendingPermissionType = -1;
                                        pendingItemIndex = -1;
                                        break;
                                    default:
                                        pendingPermissionType = -1;
                                        pendingItemIndex = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingPermissionType = -1;
                                pendingItemIndex = -1;
                            }
                        }
                );
            } else {
                // No rationale is needed, so the system dialog opens directly and the answer
                // arrives in onRequestPermissionsResult.
                ActivityCompat.requestPermissions(this,
                        new String[]{ FILE_MANAGEMENT_PERMISSION },
                        ringtoneType);
            }
        } else {
            // Kinds other than 1, 2 and 3 do nothing; the pending pair is cleared either way.
            switch (ringtoneType) {
                case 1: {
                    applyRingtoneOrSound(track, RingtoneManager.TYPE_RINGTONE);
                }
                break;
                case 2: {
                    applyRingtoneOrSound(track, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
                case 3: {
                    applyRingtoneOrSound(track, RingtoneManager.TYPE_ALARM);
                }
                break;
                default:
                    break;
            }
            pendingPermissionType = -1;
            pendingItemIndex = -1;
        }
    }

    /**
     * The same listener serves both buttons and tells them apart by the which argument;
     * cancelListener covers dismissal by back press or an outside touch.
     */
    private void showConfirmDialog(String message,
                                 final DialogInterface.OnClickListener positiveClickListener,
                                 final DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, positiveClickListener)
                .setNegativeButton(android.R.string.cancel, positiveClickListener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * The callback carries only the request code, so the track comes from pendingItemIndex; the
     * sound is applied only when the first result is granted. The pending pair is cleared
     * afterwards for every code, including codes passed to the base class.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    applyRingtoneOrSound(pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    applyRingtoneOrSound(pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    applyRingtoneOrSound(pendingItemIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingPermissionType = -1;
        pendingItemIndex = -1;
    }

    /**
     * Records the pending pair and, on OK, opens the system screen that grants write-settings
     * access to this package with request code 50, which onActivityResult handles; cancel or
     * dismissal clears the pair.
     */
    private void requestSettingsPermission(final int ringtoneType, int track) {
        pendingPermissionType = ringtoneType;
        pendingItemIndex = track;

        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.dalvitix.dev10.englishaudiobiblecev"));
                                startActivityForResult(intent, 50);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingPermissionType = -1;
                                pendingItemIndex = -1;
                                break;
                            default:
                                pendingPermissionType = -1;
                                pendingItemIndex = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingPermissionType = -1;
                        pendingItemIndex = -1;
                    }
                }
        );
    }

    /**
     * Before Android 6.0 (M) write-settings access is not checked at runtime, so true is returned.
     */
    private boolean canWriteSettings() {
        boolean result = false;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            result = Settings.System.canWrite(this);
        } else {
            result = true;
        }
        return result;
    }

    /**
     * Display rotation captured in onCreate; -1 until then or when no display is returned.
     */
    private int displayRotation = -1;

    /**
     * Created while the activity is constructed, so posted runnables run on the thread that
     * constructed it, which for activities is the main thread.
     */
    private final Handler uiHandler = new Handler();

    /**
     * Entry point for stream metadata results, which may arrive off the main thread, so the work
     * is posted to uiHandler. It clears the pending fetch, closes the progress dialog (id 3),
     * fills the track-info fields from the item and metadata, and opens the info dialog (id 2).
     * Artist, album and year are set empty, so those sections are hidden.
     */
    void showStreamInfo(final AudioItem audioItem, final StreamMetadata metadata) {
        pendingTask = null;
        pendingItem = null;
        if (uiHandler != null) {
            uiHandler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(3);
                    // The != test compares references with StreamMetadata.empty(); only other
                    // non-null metadata produces the stream block.
                    if (metadata != null && metadata != StreamMetadata.empty()) {
                        String newLine = System.getProperty("line.separator");
                        // Example: item title "Station" and song "Hymn" give "Station", two line
                        // separators, then "Hymn"; an empty song title leaves just "Station".
                        if (metadata.getSongTitle().length() > 0) {
                            trackInfoTitle = audioItem.title + newLine
                                    + newLine + metadata.getSongTitle();
                        } else {
                            trackInfoTitle = audioItem.title;
                        }
                        // One line each for the status (any non-zero status reads as online),
                        // current and unique listeners, peak, maximum and bitrate, joined with the
                        // platform line separator.
                        trackInfoShoutcast =
                                getString(
                                        metadata.status != 0
                                                ? R.string.metadata_status_online
                                                : R.string.metadata_status_offline)
                                        + newLine
                                        + getString(
                                        R.string.metadata_current_listeners,
                                        metadata.currentListeners,
                                        metadata.uniqueListeners)
                                        + newLine
                                        + getString(
                                        R.string.metadata_peak_listeners,
                                        metadata.peakListeners)
                                        + newLine
                                        + getString(
                                        R.string.metadata_max_listeners,
                                        metadata.maxListeners)
                                        + newLine
                                        + getString(
                                        R.string.metadata_bitrate,
                                        metadata.bitrate);
                    } else {
                        trackInfoTitle = audioItem.title;
                        trackInfoShoutcast = "";
                    }
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = audioItem.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    // Logs whether the item's URI differs from the one last recorded in
                    // lastBadHtml.
                    if (isValidHtml(audioItem.uri)) {
                        Analytics.logDetail("Audio",
                                "Show Track Info",
                                "Valid 7.html");
                    } else {
                        Analytics.logDetail("Audio",
                                "Show Track Info",
                                "Invalid 7.html");
                    }
                }
            });
        }
    }

    /**
     * View and content of the track-info dialog; the strings and scroll offset are saved across
     * recreation so a reopened dialog shows the same content and position.
     */
    private View trackInfoView;
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;

    /**
     * False for a null URL or the URL held in lastBadHtml; a live stream whose URL fails this
     * check skips the metadata fetch and shows empty metadata instead.
     */
    private boolean isValidHtml(String url) {
        return (url != null) && (!url.equals(lastBadHtml));
    }

    /**
     * Creates the managed dialogs: id 2 is the track-info dialog, whose view is kept in
     * trackInfoView for onPrepareDialog and onSaveInstanceState, and id 3 is the indeterminate
     * progress shown during a fetch. Other ids go to the base class.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        switch (id) {
            case 2: {
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Both closing paths clear showingTrackInfo, so the dialog is not
                                // restored after recreation.
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
            }
            break;
            case 3: {
                ProgressDialog pd = new ProgressDialog(this);
                pd.setMessage(getString(R.string.getting_track_info));
                pd.setIndeterminate(true);
                // Cancelling the progress also cancels the task and removes dialog 3, so a later
                // showDialog(3) builds a fresh one.
                pd.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (pendingTask != null) {
                            pendingTask.cancel(true);
                            pendingTask = null;
                            pendingItem = null;
                            removeDialog(3);
                        }
                    }
                });
                dialog = pd;
            }
            break;
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    /**
     * Runs each time showDialog is called. For id 2 it copies the saved fields into the view; for
     * id 3 it starts the fetch for pendingItem, so showing dialog 3 is what launches the work.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case 2:
                // Nothing is filled when showingTrackInfo is false or the view has not been
                // created.
                if (showingTrackInfo) {
                    if (trackInfoView != null) {
                        TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text);
                        if (textView != null) {
                            if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                                textView.setText(trackInfoTitle);
                            } else {
                                textView.setText(getString(R.string.track_has_no_title));
                            }
                        }
                        // Artist, album, year, stream and description follow one pattern: heading,
                        // divider and text are shown together when the text is non-empty and
                        // hidden together otherwise.
                        View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                        View artistLine = trackInfoView.findViewById(R.id.artist_line);
                        textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                        if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                            if (artistHeading != null) {
                                artistHeading.setVisibility(View.VISIBLE);
                            }
                            if (artistLine != null) {
                                artistLine.setVisibility(View.VISIBLE);
                            }
                            if (textView != null) {
                                textView.setText(trackInfoArtist);
                                textView.setVisibility(View.VISIBLE);
                            }
                        } else {
                            if (artistHeading != null) {
                                artistHeading.setVisibility(View.GONE);
                            }
                            if (artistLine != null) {
                                artistLine.setVisibility(View.GONE);
                            }
                            if (textView != null) {
                                textView.setVisibility(View.GONE);
                            }
                        }

                        View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                        View albumLine = trackInfoView.findViewById(R.id.album_line);
                        textView = (TextView) trackInfoView.findViewById(R.id.album_text);
                        if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                            if (albumHeading != null) {
                                albumHeading.setVisibility(View.VISIBLE);
                            }
                            if (albumLine != null) {
                                albumLine.setVisibility(View.VISIBLE);
                            }
                            if (textView != null) {
                                textView.setText(trackInfoAlbum);
                                textView.setVisibility(View.VISIBLE);
                            }
                        } else {
                            if (albumHeading != null) {
                                albumHeading.setVisibility(View.GONE);
                            }
                            if (albumLine != null) {
                                albumLine.setVisibility(View.GONE);
                            }
                            if (textView != null) {
                                textView.setVisibility(View.GONE);
                            }
                        }

                        View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                        View yearLine = trackInfoView.findViewById(R.id.year_line);
                        textView = (TextView) trackInfoView.findViewById(R.id.year_text);
                        if (trackInfoYear != null && trackInfoYear.length() > 0) {
                            if (yearHeading != null) {
                                yearHeading.setVisibility(View.VISIBLE);
                            }
                            if (yearLine != null) {
                                yearLine.setVisibility(View.VISIBLE);
                            }
                            if (textView != null) {
                                textView.setText(trackInfoYear);
                                textView.setVisibility(View.VISIBLE);
                            }
                        } else {
                            if (yearHeading != null) {
                                yearHeading.setVisibility(View.GONE);
                            }
                            if (yearLine != null) {
                                yearLine.setVisibility(View.GONE);
                            }
                            if (textView != null) {
                                textView.setVisibility(View.GONE);
                            }
                        }

                        View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                        View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                        textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                        if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                            if (shoutcastHeading != null) {
                                shoutcastHeading.setVisibility(View.VISIBLE);
                            }
                            if (shoutcastLine != null) {
                                shoutcastLine.setVisibility(View.VISIBLE);
                            }
                            if (textView != null) {
                                textView.setText(trackInfoShoutcast);
                                textView.setVisibility(View.VISIBLE);
                            }
                        } else {
                            if (shoutcastHeading != null) {
                                shoutcastHeading.setVisibility(View.GONE);
                            }
                            if (shoutcastLine != null) {
                                shoutcastLine.setVisibility(View.GONE);
                            }
                            if (textView != null) {
                                textView.setVisibility(View.GONE);
                            }
                        }

                        View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                        View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                        textView = (TextView) trackInfoView.findViewById(R.id.description_text);
                        if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                            if (descriptionHeading != null) {
                                descriptionHeading.setVisibility(View.VISIBLE);
                            }
                            if (descriptionLine != null) {
                                descriptionLine.setVisibility(View.VISIBLE);
                            }
                            if (textView != null) {
                                textView.setText(trackInfoDescription);
                                textView.setVisibility(View.VISIBLE);
                                // The scroll is posted so it runs after layout has measured the
                                // new text, restoring the saved offset against the final content.
                                final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                                if (scrollView != null) {
                                    scrollView.post(new Runnable() {
                                        @Override
                                        public void run() {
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
                            if (textView != null) {
                                textView.setVisibility(View.GONE);
                            }
                        }
                    }
                }
                break;
            case 3: {
                // Live streams fetch stream metadata by URI through MediaLoader unless the URI is
                // the last bad one; other tracks read tags from the asset file when the item is an
                // asset, or remotely otherwise. Each path stores its task in pendingTask so the
                // dialog's cancel can stop it.
                AudioItem taskItem = pendingItem;
                if (taskItem != null) {
                    boolean isLiveStream = taskItem.type.isLiveStream();
                    if (isLiveStream) {
                        if (isValidHtml(taskItem.uri)) {
                            pendingItem = taskItem;
                            Audio39403ResultListener onTrackInfoLoaded = new Audio39403ResultListener(
                                    this,
                                    taskItem);
                            MediaLoader streamTask = new MediaLoader(onTrackInfoLoaded);
                            pendingTask = streamTask;
                            streamTask.execute(taskItem.uri);
                        } else {
                            // A bad stream URL goes straight to showStreamInfo with empty
                            // metadata, which closes this dialog and opens the info dialog.
                            showStreamInfo(taskItem, StreamMetadata.empty());
                        }
                    } else {
                        pendingItem = taskItem;
                        Audio39403MetadataCallback onTrackLoad = new Audio39403MetadataCallback(
                                this,
                                taskItem);
                        boolean playlistLocal = taskItem.isAsset();
                        if (playlistLocal) {
                            AssetTrackInfoTask assetTask = new AssetTrackInfoTask(onTrackLoad);
                            pendingTask = assetTask;
                            try {
                                String assetFilename = taskItem.uri;
                                // Example: uri "track1.mp3" with playlist folder "Audio39403"
                                // opens asset "Audio39403/track1.mp3"; a null or empty folder
                                // leaves the uri unchanged.
                                String mediaFolder = (playlist != null) ? playlist.folder : null;
                                if (mediaFolder != null) {
                                    if (!"".equals(mediaFolder)) {
                                        assetFilename = mediaFolder
                                                + "/" + assetFilename;
                                    }
                                }
                                AssetFileDescriptor afd = getAssets().openFd(assetFilename);
                                assetTask.execute(afd);
                            } catch (IOException e) {
                                e.printStackTrace();
                                pendingTask = null;
                                pendingItem = null;
                                if (uiHandler != null) {
                                    uiHandler.post(new Audio39403ErrorRunnable(this, taskItem));
                                }
                            }
                        } else {
                            RemoteMetadataTask remoteTask =
                                    new RemoteMetadataTask(onTrackLoad);
                            pendingTask = remoteTask;
                            remoteTask.execute(taskItem.uri);
                        }
                    }
                } else {
                    // Without a pending item, a toast runnable is posted and the error is logged
                    // to analytics.
                    if (uiHandler != null) {
                        uiHandler.post(new Audio39403ToastRunnable(this));
                    }
                    Analytics.logDetail("Audio",
                            "Show Track Info",
                            "Error (AudioItem null)");
                }
            }
            break;
            default:
                break;
        }
    }

    /**
     * URL of the last track-info source recorded as bad; it is restored from saved state, compared
     * in isValidHtml, and volatile, so a write from any thread is seen by the next read.
     */
    volatile String lastBadHtml;

    /**
     * Request code 50 comes back from the write-settings screen. If access is now granted and a
     * request is pending, the chain continues with the storage-permission step; if access is still
     * denied, the pending pair is cleared.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50) {
            boolean canWriteSettings = canWriteSettings();
            if (canWriteSettings) {
                if (pendingPermissionType != -1 && pendingItemIndex != -1) {
                    requestRingtonePermission(pendingPermissionType, pendingItemIndex);
                }
            } else {
                pendingPermissionType = -1;
                pendingItemIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * An absent TelephonyManager counts as phone-capable; otherwise any phone type other than NONE
     * does.
     */
    private boolean isPhoneCapable() {
        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return (tm == null) ? true : (tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    /**
     * Checks in order that external storage is mounted, a playlist exists, the index is valid, the
     * track is not a live stream and, for ringtones only, that the device has a phone radio; each
     * failure shows its own toast. On success SetRingtoneService receives the item, the playlist
     * folder and the RingtoneManager type.
     */
    private void applyRingtoneOrSound(int track, final int ringtoneType) {
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if (playlist != null) {
                AudioItem target = null;
                if (playlist.isValidIndex(track)) {
                    target = playlist.getItem(track);
                }
                if (target != null) {
                    boolean isLiveStream = target.type.isLiveStream();
                    if (isLiveStream) {
                        String typeName = getTypeName(ringtoneType);
                        Toast.makeText(this,
                                getString(R.string.unable_to_set_live_stream,
                                        typeName),
                                Toast.LENGTH_LONG).show();
                    } else {
                        boolean phoneCapable = isPhoneCapable();
                        // Example: TYPE_NOTIFICATION proceeds on a device without a phone radio,
                        // while TYPE_RINGTONE there shows the unable-to-set-ringtone toast.
                        if (phoneCapable || ringtoneType != RingtoneManager.TYPE_RINGTONE) {
                            Intent intent = new Intent(this, SetRingtoneService.class);
                            intent.putExtra("com.dalvitix.dev10.englishaudiobiblecev.SetRingtoneService.AUDIO_ITEM", target);
                            intent.putExtra("com.dalvitix.dev10.englishaudiobiblecev.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            intent.putExtra("com.dalvitix.dev10.englishaudiobiblecev.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                            startService(intent);
                        } else {
                            Toast.makeText(
                                    this,
                                    R.string.unable_to_set_ringtone_on_wifi,
                                    Toast.LENGTH_LONG)
                                    .show();
                        }
                    }
                } else {
                    Toast.makeText(this,
                            R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            String typeName = getTypeName(ringtoneType);
            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage,
                            typeName),
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Maps the three RingtoneManager types to their display names and throws
     * IllegalArgumentException for any other value; callers here pass only those three.
     */
    private String getTypeName(int ringtoneType) {
        String result = null;
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                result = getString(R.string.ringtone);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                result = getString(R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_ALARM:
                result = getString(R.string.alarm_sound);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return result;
    }

    /**
     * Builds "title (album, artist, year)" from whichever of the three parts are non-empty, adds a
     * shareable URI after a space, and wraps the result in listening_to. Example: title "Psalm
     * 23", album "Psalms", no artist and year "2000" give "Psalm 23 (Psalms, 2000)". Without a
     * title the URI alone is used; with neither, listening_to gets an empty string.
     */
    private String buildShareText(AudioItem audioItem) {
        String notesText = "";
        if (audioItem != null) {
            String title = audioItem.title;
            if (title != null && title.length() > 0) {
                String album = audioItem.album;
                String artist = audioItem.artist;
                String year = audioItem.year;

                boolean validAlbum = album != null && album.length() > 0;
                boolean validArtist = artist != null && artist.length() > 0;
                boolean validYear = year != null && year.length() > 0;

                // Parentheses are added only when at least one extra part exists, so a bare title
                // stays as it is.
                boolean hasAdditionalInfo = validAlbum || validArtist || validYear;
                if (hasAdditionalInfo) {
                    notesText = title + " (";
                } else {
                    notesText = title;
                }

                if (validAlbum) {
                    notesText += album;
                    if (validArtist) {
                        notesText += ", " + artist;
                    }
                    if (validYear) {
                        notesText += ", " + year;
                    }
                } else {
                    if (validArtist) {
                        notesText += artist;
                        if (validYear) {
                            notesText += ", " + year;
                        }
                    } else {
                        if (validYear) {
                            notesText += year;
                        }
                    }
                }
                if (hasAdditionalInfo) {
                    notesText += ")";
                }

                if (audioItem.hasShareableUri()) {
                    if (notesText.length() > 0) {
                        notesText += " ";
                    }
                    notesText += audioItem.uri;
                }
            } else {    // Title is null or empty
                String trackUri = audioItem.uri;

                if (trackUri != null && trackUri.length() > 0) {
                    notesText = audioItem.uri;
                }
            }
        }
        return getString(R.string.listening_to, notesText);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Handles control-bar taps. Play sends the local playlist and its current index (0 without a
     * playlist) to the service, pause and stop send their actions, and shuffle and repeat change
     * modes with a toast; play, pause and stop do nothing without a service.
     */
    @Override
    public void onClick(final View view) {
        if (view != null) {
            int viewId = view.getId();
            if (viewId == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.retryCount = 0;
                    Intent playIntent = new Intent(
                            audioService.getPlayAction(),
                            null,
                            this,
                            audioService.getClass());
                    // Unlike playTrack, this path neither turns autoplay off nor binds the
                    // service.
                    playIntent.putExtra(
                            "com.dalvitix.dev10.englishaudiobiblecev.extra.TRACK_INDEX",
                            (playlist != null) ? playlist.getCurrentIndex() : 0);
                    playIntent.putExtra("com.dalvitix.dev10.englishaudiobiblecev.extra.PLAYER_TYPE", 0);
                    startService(playIntent);
                    getEventName();
                    getString(R.string.Audio39403_activity_title);
                    Analytics.logEvent("Audio", "Play", "Audio39403");
                }
            } else if (viewId == R.id.pause) {
                if (audioService != null) {
                    Intent pauseIntent = new Intent(
                            audioService.getPauseAction(),
                            null,
                            this,
                            audioService.getClass());
                    startService(pauseIntent);
                }
            } else if (viewId == R.id.stop) {
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this,
                            audioService.getClass());
                    startService(stopIntent);
                }
            } else if (viewId == R.id.prev) {
                // When the service plays this playlist, prev and next go to the service; otherwise
                // they only move the local cursor and redraw the list, so nothing starts playing.
                boolean playingCurrentPlaylist = isPlayingCurrentPlaylist();
                if (playingCurrentPlaylist) {
                    Intent prevIntent = new Intent(
                            audioService.getPreviousAction(),
                            null,
                            this,
                            audioService.getClass());
                    startService(prevIntent);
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
            } else if (viewId == R.id.next) {
                boolean playingCurrentPlaylist = isPlayingCurrentPlaylist();
                if (playingCurrentPlaylist) {
                    Intent nextIntent = new Intent(
                            audioService.getNextAction(),
                            null,
                            this,
                            audioService.getClass());
                    startService(nextIntent);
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
            } else if (viewId == R.id.indicator_shuffle) {
                // Shuffle toggles between SEQUENTIAL and SHUFFLE, with a toast naming the new
                // state.
                Playlist.ShuffleMode mode = getShuffleMode();
                if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
                            getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
                            getString(R.string.audio_shuffle_is_off));
                }
            } else if (viewId == R.id.indicator_repeat) {
                // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF.
                Playlist.RepeatMode mode = getRepeatMode();
                switch (mode) {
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
                    default:
                        break;

                }
            }
        }
    }

    /**
     * Expands the refresh item's action view to show progress; when the item does not exist yet,
     * the request is recorded and replayed by onCreateOptionsMenu.
     */
    private void showRefreshProgress() {
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }

    /**
     * Collapses the action view if there is one and always drops any deferred request.
     */
    private void hideRefreshProgress() {
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        startProgressWhenReady = false;
    }

    /**
     * Looks the seek bar up again and, when the service plays this playlist, syncs range, title,
     * times and play/pause buttons and starts the one-second progress loop while playing;
     * otherwise it disables and zeroes the bar and shows the no_track title. Without a seek bar in
     * the layout nothing is updated.
     */
    private void updatePlaybackUi() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            boolean playingCurrentPlaylist = ((audioService != null) && isPlayingCurrentPlaylist());
            if (playingCurrentPlaylist) {
                seekBar.setEnabled(true);
                boolean trackIsReady = audioService.hasTrack();
                if (trackIsReady) {
                    seekBar.setMax(audioService.getDuration());
                    // The title is taken from the service only when the view was dropped or no
                    // real title is shown, so a title set by a broadcast is kept.
                    if (trackTitleView == null
                            || statusText == null
                            || statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    int currentPosition = audioService.getCurrentPosition();
                    // -1 from the service means no position is known, and the time then shows
                    // 0:00.
                    if (currentPosition != -1) {
                        seekBar.setProgress(currentPosition);
                        setCurrentTime(TimeFormatter.format(currentPosition));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                    int totalTrackTime = audioService.getDuration();
                    if (totalTrackTime != -1) {
                        setTotalTime(TimeFormatter.format(totalTrackTime));
                    } else {
                        setTotalTime("0:00");
                    }
                    // The first tick is posted on the seek bar 1000 ms ahead; progressUpdater then
                    // reschedules itself.
                    if (audioService.isPlaying()) {
                        final long TICK_MILLISECS = 1000;
                        seekBar.postDelayed(progressUpdater, TICK_MILLISECS);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        // Only user drags seek, since progress set from code also fires this
                        // callback with fromUser false. The seek itself also requires the service
                        // to still play this playlist, while the time label follows the drag
                        // either way.
                        if (fromUser) {
                            if (audioService != null) {
                                if (isPlayingCurrentPlaylist()) {
                                    audioService.seekTo(progress);
                                }
                                setCurrentTime(TimeFormatter.format(progress));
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
                // Shows pause while the service is playing and play otherwise.
                boolean playing = audioService.isPlaying();
                setControlsVisible(playing);
            } else {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                setControlsVisible(false);
                setCurrentTime("0:00");
                setTotalTime("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopTitleBlink();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Asks the manager to load Audio39403_playlist.json, passing maxAgeMillis as the
     * MAX_AGE_MILLISECS extra; the answer arrives through PlaylistManagerReceiver.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent loadIntent = new Intent(
                "com.dalvitix.dev10.englishaudiobiblecev.Audio39403.PlaylistManager.action.LOAD",
                null,
                this,
                Audio39403_PlaylistManager.class);
        loadIntent.putExtra("com.dalvitix.dev10.englishaudiobiblecev.PlaylistManager.extra.FILENAME", "Audio39403_playlist.json");
        loadIntent.putExtra("com.dalvitix.dev10.englishaudiobiblecev.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(loadIntent);
    }

    /**
     * The playlist is set as the manager's current playlist before the SAVE intent is sent,
     * because the intent carries only the file name.
     */
    private void savePlaylist() {
        Intent saveIntent = new Intent(
                "com.dalvitix.dev10.englishaudiobiblecev.Audio39403.PlaylistManager.action.SAVE",
                null,
                this,
                Audio39403_PlaylistManager.class);
        saveIntent.putExtra("com.dalvitix.dev10.englishaudiobiblecev.PlaylistManager.extra.FILENAME", "Audio39403_playlist.json");
        Audio39403_PlaylistManager.setCurrentPlaylist(playlist);
        startService(saveIntent);
    }

    /**
     * Pause shows only while playing and the service plays this playlist, play shows otherwise, so
     * exactly one of the two is visible when both buttons exist.
     */
    private void setControlsVisible(boolean playing) {
        playing = playing && isPlayingCurrentPlaylist();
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
     * SHUFFLE keeps the current drawable and tints it primaryColor; SEQUENTIAL and any other value
     * restore the plain shuffle icon tinted secondaryColor.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
        ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            switch (mode) {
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
     * ONE_TRACK uses the repeat-one icon and ALL_TRACKS the plain icon, both ending with
     * primaryColor because the last setColorFilter call wins; OFF and other values use the plain
     * icon in secondaryColor.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode mode) {
        ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            switch (mode) {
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
                    repeatIndicator.setColorFilter(ThemeUtils.getAttributeColor(this, R.attr.colorPrimary));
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
     * Reuses a single Toast instance and changes its text, so repeated taps update one toast; null
     * or empty messages are ignored.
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
     * setTotalTime and setCurrentTime look their views up once and cache them; nothing is shown
     * when the layout lacks the view.
     */
    private void setTotalTime(final String total) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(total);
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
     * statusText is updated even when the view is absent, so saved state and later comparisons
     * reflect the last requested title.
     */
    private void setTrackTitle(final String title) {
        statusText = title;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    /**
     * Visibility phase for titleBlinker: true means the next tick shows the time, false means it
     * hides it.
     */
    private boolean titleBlinkOn = false;

    /**
     * Stops the blink and forces the time visible, but only once currentTimeView has been looked
     * up; before that nothing is done.
     */
    private void stopTitleBlink() {
        if (titleBlinker != null) {
            if (currentTimeView != null) {
                titleBlinker.stop();
                currentTimeView.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Each tick flips currentTimeView between visible and invisible; it is started while playback
     * is paused and stopped on play, stop or prepare.
     */
    private BlinkTimer titleBlinker = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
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
     * Updates position and time from the service and re-posts itself every 1000 ms while the
     * service is playing. The loop ends when playback stops, when audioService is null, or when
     * onStop has cleared seekBar.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int currentPosition = audioService.getCurrentPosition();
                    // A position of -1 is also written to the seek bar, while the label shows
                    // 0:00.
                    if (currentPosition != -1) {
                        seekBar.setProgress(currentPosition);
                        setCurrentTime(TimeFormatter.format(currentPosition));
                    } else {
                        seekBar.setProgress(currentPosition);
                        setCurrentTime("0:00");
                    }
                    if (audioService.isPlaying()) {
                        final long TICK_MILLISECS = 1000;
                        seekBar.postDelayed(progressUpdater, TICK_MILLISECS);
                    }
                }
            }
        }
    };

    /**
     * On connection it takes the service from the binder, refreshes the UI, starts the blink if
     * this playlist is paused, reconciles playlists, runs pending autoplay, and syncs both
     * indicators with the stored modes.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            audioService = (AudioService) binder.service.get();
            serviceBound = true;
            updatePlaybackUi();
            if (audioService != null) {
                if (isPlayingCurrentPlaylist()) {
                    if (audioService.getState() == AudioService.PlaybackState.Paused) {
                        if (titleBlinker != null) {
                            titleBlinker.start();
                        }
                    }
                }
            }
            // If the service already holds a non-empty copy of this same playlist, the activity
            // adopts the service's object so both share one cursor and order; if the service has
            // no playlist or an empty one, it gets the local one. A different non-empty playlist
            // in the service is left alone.
            if (playlist != null && audioService != null) {
                Playlist activePlaylist = audioService.getPlaylist();
                if (activePlaylist != null && activePlaylist.size() != 0) {
                    if (playlist.isSamePlaylist(activePlaylist)) {
                        playlist = activePlaylist;
                        audioService.retryCount = 0;
                        audioService.setAutoPlay(false);
                        PlaylistAdapter playlistAdapter =
                                (PlaylistAdapter) recyclerView.getAdapter();
                        if (playlistAdapter != null) {
                            playlistAdapter.setPlaylist(activePlaylist);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.retryCount = 0;
                    audioService.setAutoPlay(false);
                }
                // Autoplay that waited for the service runs here once and clears its flags.
                if (autoPlayTrackIndex >= 0) {
                    playTrack(autoPlayTrackIndex);
                    autoPlayTrackIndex = -1;
                    pendingAutoPlay = false;
                } else if (pendingAutoPlay) {
                    playTrack(0);
                    pendingAutoPlay = false;
                }
            }
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        // Only the bound flag is cleared; audioService keeps its reference until onDestroy.
        @Override
        public void onServiceDisconnected(ComponentName name) {
            serviceBound = false;
        }
    };

    /**
     * On connection the cache service is given "audio_cache.dat" through loadAndMerge and then
     * "Audio39403_cache.dat" through selectCacheFile, in that order.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            audioCacheService = (AudioCacheService) binder.service.get();
            cacheServiceBound = true;
            String path = "audio_cache.dat";
            audioCacheService.loadAndMerge(path);
            path = "Audio39403_cache.dat";
            audioCacheService.selectCacheFile(path);
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheServiceBound = false;
            trackInfoAdapter = null;
        }
    };

    /**
     * Static, so the helper status is shared by every instance of this activity in the process.
     */
    private static AndromoActivity.ActivityHelper sharedStatus = new AndromoActivity.ActivityHelper();
    private static boolean sharedPrefsDone = true;

    // Hands the loaded playlist to the service, keeping the track that is currently playing
    private void attachPlaylistToService(Playlist newPlaylist) {
        // Does nothing without a service or a new playlist. PlaylistManagerReceiver assigns
        // playlist before calling this, so the matches check compares the service's playlist with
        // the new one.
        if (audioService != null && newPlaylist != null) {
            Playlist activePlaylist = audioService.getPlaylist();
            if (activePlaylist != null) {
                Playlist.checkState();
                if (!activePlaylist.matches(playlist)) {
                    // A service playing some other playlist keeps it, and the method returns
                    // without handing over.
                    if (!activePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    // The service's cursor is reused when it still points at the item being
                    // played; otherwise the item is looked up in the new list, first as an item
                    // and then by URI. Example: with the service's cursor at -1 and its current
                    // item found at index 6 of the new list, the new list's cursor becomes 6.
                    int trackIndex = activePlaylist.getCurrentIndex();
                    if (trackIndex == -1
                            || !AudioItem.areSame(activePlaylist.getItem(trackIndex),
                            audioService.getCurrentItem())) {
                        AudioItem item = audioService.getCurrentItem();
                        if (item != null) {
                            trackIndex = newPlaylist.indexOf(item);
                            if (trackIndex == -1) {
                                trackIndex = newPlaylist.indexOfUri(item.uri);
                            }
                        } else {
                            trackIndex = -1;
                        }
                    }
                    // An index of -1 or out of range leaves the new list's cursor as it was.
                    if (newPlaylist.isValidIndex(trackIndex)) {
                        newPlaylist.setCurrentIndex(trackIndex);
                    }
                }
                // The new playlist takes the service's playback state even when its cursor was not
                // changed.
                newPlaylist.playerState = audioService.getState();
            }
            // The new playlist goes to the service with a fresh retry count, including when the
            // service had no playlist.
            audioService.setPlaylist(newPlaylist);
            audioService.retryCount = 0;
        }
    }

    /**
     * Background pass that brings cache entries for this playlist in line with files on disk and
     * with what the service plays. The activity field must be set before execute, and
     * doInBackground reads the activity's fields from a worker thread. onPostExecute redraws the
     * list only when a change was made and the task was not cancelled; onStop cancels it.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio39403 activity;

        @Override
        protected void onPostExecute(final Object o) {
            final Boolean result = (Boolean) o;
            if (!isCancelled()) {
                if (result) {
                    if (activity.recyclerView != null) {
                        RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
            }
        }

        @Override
        protected Object doInBackground(final Object[] params) {
            boolean refreshUiNeeded = false;
            if (activity.playlist != null) {
                if (activity.audioCacheService != null) {
                    // deleteOnExit holds CacheSettings.isAutoDownloadEnabled and gates the
                    // download of QUEUED entries below.
                    final boolean cachingEnabled = CacheSettings.isCacheEnabled();
                    final boolean deleteOnExit = CacheSettings.isAutoDownloadEnabled();
                    if (activity.audioService != null) {
                        boolean isPlayingCurrentPlaylist =
                                activity.playlist.isSamePlaylist(
                                        activity.audioService.getPlaylist());
                        // When the service plays a different playlist, nowPlayingItem is
                        // AudioItem.empty() and is compared with each track in the loop.
                        AudioItem nowPlayingItem = isPlayingCurrentPlaylist
                                ? activity.audioService.getCurrentItem()
                                : AudioItem.empty();
                        final int trackCount = activity.playlist.size();
                        // isCancelled is checked before each track, so cancellation stops the pass
                        // between tracks.
                        for (int trackNumber = 0; trackNumber < trackCount; trackNumber++) {
                            if (isCancelled()) {
                                break;
                            }
                            AudioItem item = activity.playlist.getItem(trackNumber);
                            if (item != null) {
                                String audioUri = item.uri;
                                boolean isAudioItemNowPlaying = item.isSameAs(nowPlayingItem);
                                if (activity.audioCacheService.isKnown(audioUri)) {
                                    CacheItem cacheItem = activity.audioCacheService.getCacheItem(audioUri);
                                    // An entry flagged as cached loses the flag when caching is
                                    // off, the file name is empty, or the file is gone; a
                                    // DOWNLOADED entry without the flag is flagged again if its
                                    // file exists and reset to NONE otherwise.
                                    if (cacheItem.cached) {
                                        boolean alterCacheEntry = true;
                                        if (cachingEnabled) {
                                            if (activity.audioCacheService != null) {
                                                if (cacheItem.fileName != null) {
                                                    if (cacheItem.fileName.length() > 0) {
                                                        File file = new File(activity.audioCacheService.getFilePath(cacheItem.fileName));
                                                        if (file.exists()) {
                                                            alterCacheEntry = false;
                                                        }
                                                    }
                                                }
                                            }
                                        }
                                        if (alterCacheEntry) {
                                            activity.audioCacheService.setFlag(audioUri, false);
                                            refreshUiNeeded = true;
                                        }
                                    } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                        boolean cachedFileStillExists = false;
                                        if (cachingEnabled) {
                                            if (activity.audioCacheService != null) {
                                                if (cacheItem.fileName != null) {
                                                    if (cacheItem.fileName.length() > 0) {
                                                        File file = new File(activity.audioCacheService.getFilePath(cacheItem.fileName));
                                                        if (file.exists()) {
                                                            cachedFileStillExists = true;
                                                        }
                                                    }
                                                }
                                            }
                                        }
                                        if (cachedFileStillExists) {
                                            activity.audioCacheService.setFlag(audioUri, true);
                                        } else {
                                            activity.audioCacheService.setState(audioUri, CacheItem.CacheState.NONE);
                                        }
                                        refreshUiNeeded = true;
                                    }
                                    CacheItem.CacheState state = cacheItem.state;
                                    // With auto-download on, QUEUED downloadable non-live tracks
                                    // are downloaded; PLAYING or STREAMING entries that are not
                                    // the current track become STOPPED.
                                    if (deleteOnExit && state == CacheItem.CacheState.QUEUED) {
                                        boolean canBeDownloaded = item.isDownloadable() && (!item.type.isLiveStream());
                                        if (canBeDownloaded) {
                                            activity.audioCacheService.downloadFile(item.uri);
                                        }
                                    } else if (state == CacheItem.CacheState.PLAYING
                                            || state == CacheItem.CacheState.STREAMING) {
                                        // Reset entries that are no longer the playing track
                                        if ((!isPlayingCurrentPlaylist) || (!isAudioItemNowPlaying)) {
                                            activity.audioCacheService.setState(audioUri, CacheItem.CacheState.STOPPED);
                                            refreshUiNeeded = true;
                                        }
                                    }
                                }
                                // The current track's entry mirrors the service: STREAMING or
                                // PLAYING while playing, PAUSED while paused; other service states
                                // leave it as it is.
                                if (isPlayingCurrentPlaylist) {
                                    if (isAudioItemNowPlaying) {
                                        if (activity.audioService.isPlaying()) {
                                            if (activity.audioService.isStreaming()) {
                                                activity.audioCacheService.setState(audioUri, CacheItem.CacheState.STREAMING);
                                            } else {
                                                activity.audioCacheService.setState(audioUri, CacheItem.CacheState.PLAYING);
                                            }
                                            refreshUiNeeded = true;
                                        } else if (activity.audioService.isPaused()) {
                                            activity.audioCacheService.setState(audioUri, CacheItem.CacheState.PAUSED);
                                            refreshUiNeeded = true;
                                        }
                                    }
                                }
                            }
                        }
                    } else {
                        // Without a service only the file checks run, and continue skips entries
                        // that need no change so they do not set refreshUiNeeded.
                        final int trackCount = activity.playlist.size();
                        for (int trackNumber = 0; trackNumber < trackCount; trackNumber++) {
                            if (isCancelled()) {
                                break;
                            }
                            AudioItem item = activity.playlist.getItem(trackNumber);
                            if (item != null) {
                                String audioUri = item.uri;
                                if (activity.audioCacheService.isKnown(audioUri)) {
                                    CacheItem cacheItem = activity.audioCacheService.getCacheItem(audioUri);
                                    if (cacheItem.cached) {
                                        boolean alterCacheEntry = true;
                                        if (cachingEnabled) {
                                            if (activity.audioCacheService != null) {
                                                if (cacheItem.fileName != null) {
                                                    if (cacheItem.fileName.length() > 0) {
                                                        File file = new File(activity.audioCacheService.getFilePath(cacheItem.fileName));
                                                        if (file.exists()) {
                                                            alterCacheEntry = false;
                                                        }
                                                    }
                                                }
                                            }
                                        }
                                        if (alterCacheEntry) {
                                            activity.audioCacheService.setFlag(audioUri, false);
                                        } else {
                                            continue;
                                        }
                                    } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                        boolean cachedFileStillExists = false;
                                        if (cachingEnabled) {
                                            if (activity.audioCacheService != null) {
                                                if (cacheItem.fileName != null) {
                                                    if (cacheItem.fileName.length() > 0) {
                                                        File file = new File(activity.audioCacheService.getFilePath(cacheItem.fileName));
                                                        if (file.exists()) {
                                                            cachedFileStillExists = true;
                                                        }
                                                    }
                                                }
                                            }
                                        }
                                        if (cachedFileStillExists) {
                                            activity.audioCacheService.setFlag(audioUri, true);
                                        } else {
                                            activity.audioCacheService.setState(audioUri, CacheItem.CacheState.NONE);
                                        }
                                    } else {
                                        continue;
                                    }
                                    refreshUiNeeded = true;
                                }
                            }
                        }
                    }
                }
            } else {
                if (activity.playlist != null) {
                    if (activity.audioCacheService != null) {
                    }
                }
            }
            // The Boolean result reaches onPostExecute, which unboxes it to decide on the redraw.
            return new Boolean(refreshUiNeeded);
        }

        @Override
        protected void onCancelled() {
        }
    }

    /**
     * Updates the control bar from service broadcasts, ignoring all of them unless the service
     * plays this playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            boolean playingCurrentPlaylist = isPlayingCurrentPlaylist();
            if (playingCurrentPlaylist) {
                if ("com.dalvitix.dev10.englishaudiobiblecev.broadcast.STATE_CHANGED".equals(action)) {
                    String intentState = intent.getStringExtra(
                            "com.dalvitix.dev10.englishaudiobiblecev.extra.STATE");
                    intent.getIntExtra(
                            "com.dalvitix.dev10.englishaudiobiblecev.extra.PLAYER_TYPE",
                            0);
                    // valueOf needs the STATE extra to be an exact PlaybackState name; a null or
                    // unknown name throws.
                    AudioService.PlaybackState playbackState =
                            AudioService.PlaybackState.valueOf(intentState);
                    switch (playbackState) {
                        // Playing does a full refresh and stops the blink; Paused shows play and
                        // starts the blink; Stopped zeroes bar and time and clears the title
                        // unless it already reads no_track; Preparing shows the service's
                        // now-playing text with zeroed progress.
                        case Playing: {
                            updatePlaybackUi();
                            setControlsVisible(true);
                            stopTitleBlink();
                        }
                            break;
                        case Paused:
                            setControlsVisible(false);
                            if (titleBlinker != null) {
                                titleBlinker.start();
                            }
                            break;
                        case Stopped:
                            if (seekBar == null) {
                                seekBar = (SeekBar) findViewById(R.id.seekbar);
                            }
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTime("0:00");
                            setControlsVisible(false);
                            stopTitleBlink();
                            if (statusText != null) {
                                if (!statusText.equals(getString(R.string.no_track))) {
                                    setTrackTitle("");
                                }
                            }
                            break;
                        case Preparing:
                            if (audioService != null) {
                                setTrackTitle(audioService.getNowPlayingText());
                            }
                            setControlsVisible(true);
                            stopTitleBlink();
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTime("0:00");
                            break;
                        default:
                    }
                    // The list is redrawn after every state broadcast, so the rows reflect the new
                    // playback state.
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else if ("com.dalvitix.dev10.englishaudiobiblecev.broadcast.POSITION_CHANGED".equals(action)) {
                    // Position broadcasts are ignored until updatePlaybackUi has found the seek
                    // bar.
                    if (seekBar != null) {
                        int progress = intent.getIntExtra(
                                "com.dalvitix.dev10.englishaudiobiblecev.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(progress);
                        setCurrentTime(TimeFormatter.format(progress));
                    }
                } else if ("com.dalvitix.dev10.englishaudiobiblecev.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    String title = intent.getStringExtra(
                            "com.dalvitix.dev10.englishaudiobiblecev.extra.NOW_PLAYING_TEXT");
                    // Example: an empty text shows no_track, while a real title arriving when the
                    // service is stopped becomes an empty title unless no_track is already shown.
                    if (title == null || title.length() == 0) {
                        title = getString(R.string.no_track);
                    } else {
                        if ((audioService != null) && (audioService.getState() == AudioService.PlaybackState.Stopped)) {
                            // Once stopped, clear the title unless it already shows "no track"
                            if (statusText != null) {
                                if (!statusText.equals(getString(R.string.no_track))) {
                                    title = "";
                                }
                            }
                        }
                    }
                    setTrackTitle(title);
                } else if ("com.dalvitix.dev10.englishaudiobiblecev.broadcast.ERROR".equals(action)) {
                    // An error message replaces the title; a broadcast without one leaves the
                    // title unchanged.
                    String message = intent.getStringExtra(
                            "com.dalvitix.dev10.englishaudiobiblecev.extra.ERROR_MESSAGE");
                    if (message != null) {
                        setTrackTitle(message);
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
     * Receives playlist-manager results. LOADED and EXPANDED install the manager's current
     * playlist with the stored modes, hand it to the service and refresh the list; NOT_LOADED
     * requests an expansion instead; ERROR hides the spinner only for ERROR_EXPANDING.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.dalvitix.dev10.englishaudiobiblecev.Audio39403.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before playlist is replaced: false without a service, true when the
                // service has no playlist, otherwise whether the service's playlist is the same as
                // the old local one.
                boolean updatePlaylist =
                        (audioService == null)
                                ? false
                                : (audioService.getPlaylist() == null)
                                ? true
                                : audioService.getPlaylist().isSamePlaylist(
                                        playlist);

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist loadedPlaylist = Audio39403_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    attachPlaylistToService(playlist);

                    refreshPlaylistAdapter();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    // Writes the loaded playlist back through the manager; the expanded branch
                    // below does not, and the expand request already carries SAVE_AFTER_EXPANDING.
                    savePlaylist();

                    // When flagged, the service receives the playlist again after
                    // attachPlaylistToService, with a reset retry count.
                    if (updatePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.retryCount = 0;
                    }

                    updatePlaybackUi();

                    if (audioService != null) {
                        if (isPlayingCurrentPlaylist()) {
                            if (audioService.getState() == AudioService.PlaybackState.Paused) {
                                if (titleBlinker != null) {
                                    titleBlinker.start();
                                }
                            }
                        }
                    }
                }
            } else if ("com.dalvitix.dev10.englishaudiobiblecev.Audio39403.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // When loading reports no playlist, an expansion from resources is requested,
                // which also shows the refresh spinner.
                requestPlaylistExpand();
            } else if ("com.dalvitix.dev10.englishaudiobiblecev.Audio39403.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean updatePlaylist =
                        (audioService == null)
                                ? false
                                : (audioService.getPlaylist() == null)
                                ? true
                                : audioService.getPlaylist().isSamePlaylist(
                                        playlist);

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist loadedPlaylist = Audio39403_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    attachPlaylistToService(playlist);

                    refreshPlaylistAdapter();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    if (updatePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.retryCount = 0;
                    }
                }
                // The spinner is hidden whether or not the manager supplied a playlist.
                hideRefreshProgress();
            } else if ("com.dalvitix.dev10.englishaudiobiblecev.Audio39403.PlaylistManager.broadcast.ERROR".equals(action)) {
                String status = intent.getStringExtra("com.dalvitix.dev10.englishaudiobiblecev.PlaylistManager.extra.STATUS");
                if (status != null) {
                    // valueOf throws for a status string that is not a PlaylistStatus name; among
                    // the statuses, only ERROR_EXPANDING changes the UI.
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
                    switch (playlistStatus) {
                        case ERROR_SAVING:
                            break;
                        case ERROR_LOADING:
                            break;
                        case ERROR_EXPANDING:
                            hideRefreshProgress();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }
}

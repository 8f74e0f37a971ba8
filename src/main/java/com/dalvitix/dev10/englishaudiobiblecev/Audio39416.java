/*
 * Drives a playlist screen: a RecyclerView of audio tracks, plus playback controls and a seek bar
 * that mirror a bound AudioService. It also offers dialogs and context actions for track info,
 * sharing, system sounds and cache downloads. The playlist is either built directly from resource
 * arrays or obtained through Audio39416_PlaylistManager, which loads, expands and saves a JSON
 * snapshot and replies with local broadcasts; the receiver then installs the new list and passes
 * it to the service. onStart binds the service and registers the receivers, and onStop saves the
 * snapshot, unbinds and unregisters, so every callback assumes it runs between those two. When the
 * service plays the same playlist, the activity adopts the service's list object so that both see
 * one current index and state, and most controls act only in that case.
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
 * The activity is its own click listener for the control buttons and also serves the adapter as
 * its context-menu creator and row-click listener, which is why the adapter is built with this
 * three times.
 */
public class Audio39416 extends AndromoActivity implements View.OnClickListener,
        PlaylistAdapter.ContextMenuCreator, PlaylistAdapter.ItemClickListener {
    /**
     * Protected so that CacheSyncTask can reach it through its activity reference to redraw rows
     * after the cache records change.
     */
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * Set in onCreateOptionsMenu only when the refresh item is kept. It is null before the menu
     * exists or when the item is removed, and showRefreshAction tests exactly this to decide
     * whether to defer the spinner.
     */
    private MenuItem refreshMenuItem;
    /**
     * Cached title view. playTrack and onStop null it, so the next setTrackTitle looks it up again
     * in the current layout.
     */
    private TextView titleView;
    private TextView currentTimeView;
    private TextView totalTimeView;
    /**
     * Looked up again by every refreshPlaybackUi and nulled in onStop. That null is what stops
     * progressUpdater from posting itself again after the activity stops.
     */
    private SeekBar seekBar;

    /**
     * Written only by the two-argument applyThemeColors, and only when a real color rather than -1
     * is passed.
     */
    private int controlsBackgroundColor;
    /**
     * Both colors start as -1 with bit 29 cleared, which is 0xDFFFFFFF. They are replaced by theme
     * colors in applyThemeColors.
     */
    private int accentColor = -1 ^ (1 << 29);
    private int secondaryColor = -1 ^ (1 << 29);

    /**
     * Play and pause are two separate buttons switched by visibility rather than one button with a
     * changing icon. When both exist, updatePlayPauseButtons shows exactly one of them.
     */
    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * Last text given to setTrackTitle, kept even when no view exists. It is saved as StatusText
     * and compared with the no_track string to decide whether the service's text may replace the
     * title.
     */
    private String statusText;

    /**
     * All three receivers go through this in-process manager, so they see only broadcasts sent
     * through LocalBroadcastManager within this app, and deliveries arrive on the main thread.
     */
    private LocalBroadcastManager localBroadcastManager;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;

    /**
     * The list the adapter shows. After binding it can be the very object the service holds
     * (adopted in onServiceConnected), so index and state changes made by either side are visible
     * to the other without copying.
     */
    private Playlist playlist;

    /**
     * Becomes true only in onServiceConnected and is cleared in onStop or on disconnect. It is
     * checked alongside bindingStarted so that onStart does not bind a second time while a
     * connection is still pending.
     */
    private boolean serviceBound = false;
    private boolean bindingStarted = false;

    /**
     * Never assigned after initialisation in this class. It is only passed to
     * PlaybackLabels.getLabel to build the fallback share text.
     */
    int nowPlayingIndex = -1;
    /**
     * These flags decide which context-menu entries exist and whether their handlers act. The
     * first three start false and share starts true, and no code in this class changes them.
     */
    private boolean ringtoneEnabled = false;
    private boolean notificationSoundEnabled = false;
    private boolean alarmSoundEnabled = false;
    private boolean shareEnabled = true;
    private boolean shareOptionsEnabled = true;
    /**
     * Records a spinner request made before the menu existed. It is saved across recreation so
     * that the new menu can start the spinner once onCreateOptionsMenu runs.
     */
    private boolean startProgressWhenReady;
    /**
     * Whether the options menu keeps the refresh item. It follows playlistExpandable on a fresh
     * start and is restored from the saved state otherwise.
     */
    private boolean needRefreshAction;
    /**
     * True when the resource arrays describe tracks that the manager must expand. It selects the
     * load, expand and save path over a direct build in onCreate, and gates the snapshot work in
     * onRestart and onStop.
     */
    private boolean playlistExpandable;

    private static boolean sharedPrefsDone = true;

    /**
     * Handler() binds to the looper of the creating thread, which for an activity is the main
     * thread. Runnables posted from showTrackInfo therefore run on the UI thread even when a
     * lookup task calls it from elsewhere.
     */
    private final Handler uiHandler = new Handler();
    /**
     * Set once in onCreate from the default display, and left at -1 when there is no display.
     */
    private int displayRotation = -1;

    /**
     * Static, so one helper is shared by every instance of this activity. isHelperEnabled asks it
     * with the key "none".
     */
    private static AndromoActivity.ActivityHelper activityHelper = new AndromoActivity.ActivityHelper();

    @Override
    protected final boolean isHelperEnabled() {
        return activityHelper.isEnabled(this, "none");
    }

    @Override
    public final String[] getActivityClasses() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected final String getActivityType() {
        return "Audio";
    }

    @Override
    protected final String getActivityTitle() {
        return getString(R.string.Audio39416_activity_title);
    }

    @Override
    protected final void setContentLayout() {
        setContentView(R.layout.audio_main);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Obtained before onStart registers any receiver, since every registration and
        // unregistration uses this instance.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setActivityTitle(R.string.Audio39416_activity_title);

        // The controls are inflated from a stub. An inflated id of -1 is passed here; if inflation
        // yields nothing, the stub is hidden so the empty space is not kept.
        ViewStub musicControlsStub = (ViewStub) findViewById(R.id.music_controls);
        if (musicControlsStub != null) {
            musicControlsStub.setLayoutResource(R.layout.music_controls);
            musicControlsStub.setInflatedId(-1);
            View inflated = musicControlsStub.inflate();
            if (inflated == null) {
                musicControlsStub.setVisibility(View.GONE);
            }
        }

        // The buttons are looked up only if not already cached, and each listener is attached only
        // when the view exists in the layout.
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

        // Prev, next, shuffle and repeat are not kept in fields. Later code such as
        // applyThemeColors and the indicator updates finds them again by id.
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

        // The list view is assumed to be present. setHasFixedSize and setLayoutManager below would
        // throw if the layout had no R.id.recycler.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // All rows share one size, so item changes do not trigger a full relayout of the list.
        recyclerView.setHasFixedSize(true);

        // A vertical linear manager. saveListState reads its first completely visible position,
        // and updateAdapter and goto_current_track scroll it to a stored or current row.
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Combined with the restored pending item to choose the snapshot age passed to
        // requestPlaylistLoad further down.
        boolean wasShowingTrackInfo = false;

        // State restored here must match the keys written in onSaveInstanceState. A parcelled
        // pending item means a track-info lookup was in progress, so it is treated like an open
        // dialog for the load-age decision below.
        if (savedInstanceState != null) {
            wasShowingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            // Restored before the base class rebuilds managed dialogs, because onPrepareDialog
            // fills the info view only while this flag is true.
            hasTrackInfo = wasShowingTrackInfo;

            // The last uri marked invalid survives recreation, so isNewHtml keeps skipping the
            // network lookup for it.
            lastErrorMessage = savedInstanceState.getString("LastBad7Html");

            pendingAudioItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingAudioItem != null) {
                wasShowingTrackInfo = true;
            }

            infoTitle = savedInstanceState.getString("TrackInfoTitle");
            infoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            infoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            infoDescription = savedInstanceState.getString("TrackInfoDescription");
            // Defaults to 0 when the key is absent, which is the case when the dialog was closed
            // at save time.
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                // Sets the title view directly from the saved text, so the last status shows
                // before the service reconnects.
                setTrackTitle(statusText);
            }

            // These three flags restore the menu and refresh state exactly as written by
            // onSaveInstanceState, so the recreated activity skips recomputing expandability.
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        // Intent extras are read only on a fresh start. After recreation savedInstanceState is
        // non-null, so a rotation does not request the same track again.
        Intent intent = getIntent();
        if (intent != null && savedInstanceState == null) {
            // -1 means no track was requested. pendingAutoPlay is cleared so that only an explicit
            // index can start playback from the intent.
            autoPlayTrackIndex = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        pendingAutoPlay = false;

        // If the manager is already loading or expanding, no new request is sent; the running
        // job's broadcast will deliver the list. Expandability is recomputed only on a fresh
        // start, because otherwise it comes from the saved state.
        boolean playlistLoadingOrExpanding = Audio39416_PlaylistManager.isLoadingOrExpanding(this);
        if (playlistLoadingOrExpanding) {
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio39416_track_types,
                        R.array.Audio39416_track_files);
                needRefreshAction = playlistExpandable;
            }
            // Only expansion shows the refresh spinner. A plain load does not.
            if (Audio39416_PlaylistManager.isExpanding(this)) {
                showRefreshAction();
            }
        }
        else {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio39416_track_types,
                    R.array.Audio39416_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // Cold start without a track-info dialog accepts a snapshot up to 86400000 ms old
                // (24 h × 3600 s × 1000 ms). When the dialog was showing before recreation, a max
                // age of 0 is passed instead.
                requestPlaylistLoad(!hasTrackInfo && !wasShowingTrackInfo ? 86400000L : 0L);
            }
            else {
                // A playlist that does not need expanding is built directly from the resource
                // arrays, and no manager round trip is made.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                // This id must match the one in expandPlaylist, because isSamePlaylist comparisons
                // with the service's list depend on it.
                builder.id = "Audio39416/playlist_341947_214224_39416";
                // The returned builder is the one kept. Files, titles, descriptions and types are
                // passed in the same arrays that expandPlaylist sends to the manager, so both
                // paths describe the same tracks.
                builder = builder.addTracks(this, R.array.Audio39416_track_files, R.array.Audio39416_track_titles,
                        R.array.Audio39416_track_descriptions, R.array.Audio39416_track_types);
                // AUTOMATIC load mode is used both here and in the template built by
                // expandPlaylist, so a direct build and an expansion produce lists in the same
                // mode.
                builder.loadMode = Playlist.LoadMode.AUTOMATIC;
                // Shuffle and repeat come from the stored preferences, so a rebuilt list starts in
                // the mode the user last chose.
                builder.shuffleMode = getShuffleMode();
                builder.repeatMode = getRepeatMode();
                // Records this activity's class as the owner, the same value expandPlaylist sets
                // on its template.
                builder.ownerClassName = getClass().getName();
                playlist = builder.build();

                // Since the list is already in hand, the adapter is filled now instead of waiting
                // for a manager broadcast; this call can also start an auto-play once the service
                // is bound.
                updateAdapter();
            }
        }

        // Makes the hardware volume keys adjust music volume while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // The banner goes into contentAdLayout; refreshAds repeats the same call for the same
        // layout.
        AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        // The rotation is recorded at creation time; it stays -1 if there is no default display.
        WindowManager manager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = manager.getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // -1 means take the accent from the toolbar theme rather than from a caller-supplied
        // color.
        applyThemeColors(-1);
    }

    @Override
    protected final void applyThemeColors(final int backgroundColor, final int accentTheme) {
        // -1 means keep the current background color; only the accent is reapplied.
        if (backgroundColor != -1) {
            this.controlsBackgroundColor = backgroundColor;
            final LinearLayout toolbarLayout = (LinearLayout) findViewById(R.id.music_controls);
            if (toolbarLayout != null) {
                toolbarLayout.setBackgroundColor(this.controlsBackgroundColor);
            }
        }
        // The accent is applied through the one-argument overload, which recolours every control,
        // whether or not the background changed.
        applyThemeColors(accentTheme);
    }

    /**
     * Colours play, pause, prev, next, the title and both time labels with the accent, and the
     * shuffle and repeat indicators with the secondary color. SRC_IN tints only the icon's opaque
     * pixels, so the shapes keep their outline.
     */
    private void applyThemeColors(final int accentTheme) {
        // The theme color is looked up only when no explicit accent is given. If the attribute
        // does not resolve (0), the previous accent stays.
        if (accentTheme == -1) {
            int theme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            if (theme != 0) {
                this.accentColor = ThemeUtils.getForegroundColor(ThemeUtils.getThemedContext(this, theme));
            }
        }
        else {
            this.accentColor = accentTheme;
        }

        // The secondary color defaults to the accent, so the indicators still get a color when the
        // toolbar theme does not resolve.
        this.secondaryColor = this.accentColor;
        // The theme attribute is looked up again here, independently of the branch above, so an
        // explicit accent still gets a secondary color derived from the toolbar theme.
        int theme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        if (theme != 0) {
            final Context textColor = ThemeUtils.getThemedContext(this, theme);
            this.secondaryColor = ThemeUtils.getSecondaryColor(textColor, this.accentColor);
        }

        final ImageView play = (ImageView) findViewById(R.id.play);
        if (play != null) {
            play.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        }
        final ImageView pause = (ImageView) findViewById(R.id.pause);
        if (pause != null) {
            pause.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        }
        final TextView title = (TextView) findViewById(R.id.track_title);
        if (title != null) {
            title.setTextColor(this.accentColor);
        }
        final TextView time = (TextView) findViewById(R.id.time_current);
        if (time != null) {
            time.setTextColor(this.accentColor);
        }

        final ImageView prev = (ImageView) findViewById(R.id.prev);
        if (prev != null) {
            prev.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        }
        final ImageView next = (ImageView) findViewById(R.id.next);
        if (next != null) {
            next.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        }

        final ImageView shuffle = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffle != null) {
            shuffle.setColorFilter(this.secondaryColor, PorterDuff.Mode.SRC_IN);
        }
        final ImageView repeat = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeat != null) {
            repeat.setColorFilter(this.secondaryColor, PorterDuff.Mode.SRC_IN);
        }

        final TextView totalTime = (TextView) findViewById(R.id.time_total);
        if (totalTime != null) {
            totalTime.setTextColor(this.accentColor);
        }
    }

    /**
     * Yields "audio_event" from the lower-cased type name.
     */
    private static String getEventName() {
        return ("Audio").toLowerCase() + "_event";
    }

    @Override
    protected void onStart() {
        super.onStart();

        // The player type preference is read again on each start, so a change made while this
        // screen was in the background applies on return.
        streamType = PodcastPreferences.getPlayerType(this);

        // Both flags are checked so that a bind already in flight from playTrack is not started a
        // second time. bindingStarted is reset only in onStop.
        if (!serviceBound && !bindingStarted) {
            bindingStarted = true;
            // The START intent is sent through bindService with BIND_AUTO_CREATE, which creates
            // the service if needed. The connection result arrives in serviceConnection, which
            // sets audioService and serviceBound.
            final Intent startedIntent = new Intent("com.dalvitix.dev10.englishaudiobiblecev.audio.action.START",
                    null, this, AudioService.class);
            startedIntent.putExtra("com.dalvitix.dev10.englishaudiobiblecev.extra.PLAYER_TYPE", 0);
            bindService(startedIntent, serviceConnection, Context.BIND_AUTO_CREATE);
        }

        // Receivers are registered only if not already present. onStop unregisters them and sets
        // them to null, so each start/stop pair registers exactly once.
        if (audioServiceReceiver == null) {
            // One receiver covers the state, now-playing text, position, track and error
            // broadcasts from the service, all in the default category.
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

        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.dalvitix.dev10.englishaudiobiblecev.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.dalvitix.dev10.englishaudiobiblecev.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }

        if (playlistManagerReceiver == null) {
            // Loaded, not loaded, saved, expanded and error results from this screen's playlist
            // manager all arrive at this receiver on the main thread.
            IntentFilter filter = new IntentFilter("com.dalvitix.dev10.englishaudiobiblecev.Audio39416.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.dalvitix.dev10.englishaudiobiblecev.Audio39416.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.dalvitix.dev10.englishaudiobiblecev.Audio39416.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.dalvitix.dev10.englishaudiobiblecev.Audio39416.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.dalvitix.dev10.englishaudiobiblecev.Audio39416.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }

        // Draws the controls from the current service state right away. This is a no-op for the
        // service part until the bind completes.
        refreshPlaybackUi();
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // On return from the background, an expandable playlist is refreshed from whatever the
        // manager last finished. An EXPANDED result is expanded again, and a SAVED one is reloaded
        // if it is under 24 hours old.
        if (playlistExpandable) {
            // AdManager.refresh runs only for expandable playlists, since the call sits inside
            // this branch.
            AdManager.refresh();
            // Any other status leaves the current list untouched. Only a finished expansion or a
            // saved snapshot leads to another request.
            PlaylistStatus status = Audio39416_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            }
            else if (status == PlaylistStatus.SAVED) {
                requestPlaylistLoad(86400000L);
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

        // The first visible row and the player state are saved on every pause, so updateAdapter
        // can scroll back to that row when a list arrives again.
        saveListState();

        configurationChanging = false;
    }

    @Override
    public final void refreshAds() {
        // The banner is reloaded into the same layout that onCreate used.
        super.refreshAds();
        AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    protected void onStop() {
        super.onStop();

        // The snapshot is saved only when the manager is not already saving or expanding, so that
        // two writes do not race on the same file.
        if (playlistExpandable && !Audio39416_PlaylistManager.isSavingOrExpanding(this)) {
            // Hands the current list to the manager's SAVE action, so the next start or onRestart
            // can load it within the 24-hour window.
            savePlaylistSnapshot();
        }

        // The background cache check holds the activity, so it is cancelled before the activity
        // stops.
        if (cacheSyncTask != null) {
            // cancel(true) may interrupt the worker, and its loops also stop at the next
            // isCancelled check. A cancelled AsyncTask skips onPostExecute, so no rows are redrawn
            // after the stop.
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Unbinding happens only when a connection was completed. Both flags are cleared so the
        // next onStart binds again.
        if (serviceBound) {
            unbindService(serviceConnection);
            serviceBound = false;
            bindingStarted = false;
        }

        // Each receiver is unregistered and nulled so that onStart registers a fresh one.
        // Broadcasts sent while the activity is stopped are not seen; onStart's refreshPlaybackUi
        // catches up instead.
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

        // Cached views are dropped, so the next refresh looks them up again in the current layout.
        titleView = null;
        seekBar = null;

        // Clears startProgressWhenReady as well, so a new menu after restart does not start the
        // spinner on its own.
        hideRefreshAction();
    }

    @Override
    protected void onDestroy() {
        // The running lookup is cancelled and the pending item dropped, so a late result does not
        // post a dialog to a destroyed activity.
        if (infoLoadTask != null) {
            infoLoadTask.cancel(true);
            infoLoadTask = null;
        }
        pendingAudioItem = null;

        if (titleBlinker != null) {
            // The blink timer is stopped, so it no longer toggles a view of an activity that is
            // going away.
            titleBlinker.stop();
        }
        // Drops the service reference. Any unbinding already happened in onStop.
        audioService = null;

        super.onDestroy();
    }

    /**
     * Set only while the activity is retained for a configuration change.
     */
    private boolean configurationChanging;

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that this stop belongs to a configuration change. onPause clears the flag again.
        configurationChanging = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        // Every key written here is read back in onCreate, so renaming a key means changing both
        // places.
        super.onSaveInstanceState(savedInstanceState);

        // A lookup in progress is saved, so the progress dialog can restart it after recreation.
        if (pendingAudioItem != null) {
            savedInstanceState.putParcelable("GettingTrackInfo", pendingAudioItem);
        }

        // putString stores a null as null, so a fresh activity with no invalid uri reads back null
        // and isNewHtml treats every non-null uri as new.
        savedInstanceState.putString("LastBad7Html", lastErrorMessage);

        savedInstanceState.putBoolean("ShowingTrackInfo", hasTrackInfo);
        // The scroll offset is read from the live dialog only while it shows; otherwise the last
        // stored offset is kept.
        if (hasTrackInfo && trackInfoView != null) {
            final View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }

        // All six info strings are saved whether or not the dialog is open, so the last lookup's
        // text survives recreation along with the flag.
        savedInstanceState.putString("TrackInfoTitle", infoTitle);
        savedInstanceState.putString("TrackInfoAlbum", infoAlbum);
        savedInstanceState.putString("TrackInfoArtist", infoArtist);
        savedInstanceState.putString("TrackInfoYear", trackInfoYear);
        savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        savedInstanceState.putString("TrackInfoDescription", infoDescription);

        savedInstanceState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        savedInstanceState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedState) {
        // Only the base behaviour runs here: it restores view and managed-dialog state. This
        // activity's own fields are already restored in onCreate.
        super.onRestoreInstanceState(savedState);
    }

    /**
     * Rebuilds the playlist from the resource arrays in the manager service. The empty builder
     * only carries id and modes; the manager fills in the tracks and saves the result to the JSON
     * file, which is then reported back as PLAYLIST_EXPANDED.
     */
    private void expandPlaylist() {
        Intent loadIntent = new Intent("com.dalvitix.dev10.englishaudiobiblecev.Audio39416.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Audio39416_PlaylistManager.class);

        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.id = "Audio39416/playlist_341947_214224_39416";
        builder.loadMode = Playlist.LoadMode.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.ownerClassName = getClass().getName();
        // The template must be set before the service starts, because the manager reads it when
        // the EXPAND intent runs.
        Audio39416_PlaylistManager.setCurrentPlaylist(builder.build());

        // The four resource ids tell the manager which arrays hold the files, titles, descriptions
        // and track types. They are the same arrays onCreate uses for a direct build.
        loadIntent.putExtra("com.dalvitix.dev10.englishaudiobiblecev.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio39416_track_files);
        loadIntent.putExtra("com.dalvitix.dev10.englishaudiobiblecev.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio39416_track_titles);
        loadIntent.putExtra("com.dalvitix.dev10.englishaudiobiblecev.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio39416_track_descriptions);
        loadIntent.putExtra("com.dalvitix.dev10.englishaudiobiblecev.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio39416_track_types);
        // requestPlaylistLoad, savePlaylistSnapshot and createLoadIntent use the same file name,
        // so expansion, loading and saving all share one snapshot.
        loadIntent.putExtra("com.dalvitix.dev10.englishaudiobiblecev.PlaylistManager.extra.FILENAME",
                "Audio39416_playlist.json");
        loadIntent.putExtra("com.dalvitix.dev10.englishaudiobiblecev.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                true);

        startService(loadIntent);

        // The spinner keeps running until PLAYLIST_EXPANDED or an ERROR_EXPANDING broadcast calls
        // hideRefreshAction.
        showRefreshAction();
    }

    /**
     * Attaches or updates the list adapter, restores the saved scroll row, and then handles a
     * pending auto-play once both the playlist and the service are present.
     */
    private void updateAdapter() {
        // Returns before any auto-play handling when the list view is missing.
        if (recyclerView == null) {
            return;
        }

        // The adapter is created only once; later calls swap its playlist, so every reload reuses
        // the same adapter instance.
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this,
                    playlist, R.layout.audio_list_row_audio39416));
        }
        else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        // Row 0 is the default when nothing was saved; saveListState writes this key on pause and
        // before a refresh.
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int index = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }

        // Auto-play needs both a list and a bound service. If the service is not connected yet,
        // onServiceConnected performs the same request instead.
        if (playlist != null && audioService != null) {
            if (autoPlayTrackIndex >= 0) {
                boolean thisPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                // Auto-play starts only when the service is idle, or when it is paused on some
                // other playlist. It never interrupts playback, and never resumes a paused track
                // of this list from a different index.
                if (audioService.isStopped() || (audioService.isPaused() && !thisPlaylist)) {
                    playTrack(autoPlayTrackIndex);
                }
                // The requested index is consumed once, whether or not playback started, so a
                // later adapter update does not replay it.
                autoPlayTrackIndex = -1;
            }
            else {
                // Without an explicit index, track 0 plays only when pendingAutoPlay was set. If
                // it was not set, the method returns here and the flag is left untouched.
                if (!pendingAutoPlay) {
                    return;
                }
                boolean thisPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !thisPlaylist)) {
                    playTrack(0);
                }
            }
            // Reached after either branch once a request has been considered, so the generic
            // request is spent together with any explicit index.
            pendingAutoPlay = false;
        }
    }

    /**
     * Track index from the AutoPlayTrack extra, or -1 when none was given. It is consumed by
     * whichever of updateAdapter and onServiceConnected first has both the list and the service.
     */
    private int autoPlayTrackIndex = -1;
    /**
     * Requests track 0 when no explicit index is pending. It is read in updateAdapter and
     * onServiceConnected and cleared once used.
     */
    private boolean pendingAutoPlay;

    /**
     * The sound type (1 to 3) and the row awaiting permission. Both are -1 when nothing is pending
     * and are reset together on every cancel, denial or completed result.
     */
    private int pendingPermissionType = -1;
    private int pendingPermissionValue = -1;

    private View trackInfoView;

    /**
     * onStart overwrites this with the stored player type; STREAM is only the value before the
     * first start.
     */
    private PlayerType streamType = PlayerType.STREAM;

    @Override
    public final void onItemClick(int position) {
        // A negative position is ignored, so a click with no adapter position starts nothing.
        if (position < 0) {
            return;
        }
        playTrack(position);
        Analytics.logEvent("Audio", "Play", "Audio39416");
    }

    /**
     * Sets the selection on the local list, then hands the whole list to the service and asks it
     * to play the index. If the service is not yet bound, it is bound with the same intent so the
     * UI attaches when it connects.
     */
    private void playTrack(final int position) {
        if (playlist != null) {
            // The local index moves even when nothing can play yet, so the list already shows the
            // selection.
            playlist.setCurrentIndex(position);
        }

        // recyclerView must be set here, since it is dereferenced without a check.
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        // Playback starts only if the adapter has an item at this index and the service is
        // connected; otherwise only the local selection changes.
        AudioItem item = adapter != null ? (AudioItem) adapter.getItem(position) : null;

        if (item != null && audioService != null) {
            // The whole local list goes to the service before the play request, so the TRACK_INDEX
            // extra refers to this list's order.
            audioService.setPlaylist(playlist);
            // Resets retry and resume state, so a fresh user request does not inherit an earlier
            // failure or a pending resume.
            audioService.retryCount = 0;
            audioService.setAutoPlay(false);

            // The intent targets the bound instance's runtime class with that instance's own play
            // action name.
            Intent intentNow = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intentNow.putExtra("com.dalvitix.dev10.englishaudiobiblecev.extra.TRACK_INDEX", position);

            // A started service keeps running after this activity unbinds, unlike a connection
            // made only by binding.
            startService(intentNow);

            // Forces a fresh title view lookup on the next title update.
            titleView = null;

            if (!serviceBound) {
                bindingStarted = true;
                bindService(intentNow, serviceConnection, Context.BIND_AUTO_CREATE);
            }
            else {
                refreshPlaybackUi();
            }
        }
    }

    /**
     * Shuffle and repeat choices live in this named preferences file, apart from getPreferences,
     * which holds the list position and player state.
     */
    private SharedPreferences getAudioPrefs() {
        return getSharedPreferences("com.dalvitix.dev10.englishaudiobiblecev.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Stored preference first; its default of OFF means the fallbacks below are reached only when
     * no preferences object exists. valueOf throws IllegalArgumentException if the stored name is
     * not a RepeatMode.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeat = null;
        SharedPreferences prefs = getAudioPrefs();
        if (prefs != null) {
            String repeatName = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            repeat = Playlist.RepeatMode.valueOf(repeatName);
        }

        // Fallback order: the local list, then the service, then OFF. For example, with no
        // preferences, no list and no service, OFF is returned.
        if (repeat == null) {
            if (playlist != null) {
                repeat = playlist.repeatMode;
            }
            else if (audioService != null) {
                repeat = audioService.getRepeatMode();
            }
            else {
                repeat = Playlist.RepeatMode.OFF;
            }
        }

        return repeat;
    }

    /**
     * Applies the mode to the service and the local list, updates the indicator and stores the
     * mode. commit writes synchronously, so the value is on disk before the toast.
     */
    private void setRepeatMode(Playlist.RepeatMode repeat, String msg) {
        if (audioService != null) {
            audioService.setRepeatMode(repeat);
        }
        if (playlist != null) {
            playlist.repeatMode = repeat;
        }
        updateRepeatIndicator(repeat);
        SharedPreferences prefs = getAudioPrefs();
        if (prefs != null) {
            SharedPreferences.Editor edit = prefs.edit();
            if (edit != null) {
                String repeatName = repeat.name();
                edit.putString("REPEAT_MODE", repeatName);
                edit.commit();
            }
        }

        if (msg != null && msg.length() > 0) {
            showToast(msg);
        }
    }

    /**
     * Same pattern as getRepeatMode, with SEQUENTIAL as the stored default.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffle = null;
        SharedPreferences prefs = getAudioPrefs();
        if (prefs != null) {
            String shuffleName = prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
            shuffle = Playlist.ShuffleMode.valueOf(shuffleName);
        }

        if (shuffle == null) {
            if (playlist != null) {
                shuffle = playlist.shuffleMode;
            }
            else if (audioService != null) {
                shuffle = audioService.getShuffleMode();
            }
            else {
                shuffle = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return shuffle;
    }

    /**
     * Reshuffles the local list, and the service list only when its order does not already match
     * the local one. This way a service that shares the local list, or mirrors its order, is not
     * shuffled twice.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffle, String msg) {
        if (playlist != null) {
            // Choosing SEQUENTIAL only changes the mode; the current order is not restored here.
            playlist.shuffleMode = shuffle;
            if (shuffle == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        Playlist svcPlaylist = audioService != null ? audioService.getPlaylist() : null;
        if (svcPlaylist != null) {
            svcPlaylist.shuffleMode = shuffle;
            if (shuffle == Playlist.ShuffleMode.SHUFFLE) {
                // With no local playlist there is nothing to compare against, so the service list
                // is always shuffled.
                boolean copyOrder = playlist != null ? !svcPlaylist.hasSameOrder(playlist) : true;
                if (copyOrder) {
                    svcPlaylist.shuffle();
                }
            }
        }

        updateShuffleIndicator(shuffle);
        SharedPreferences prefs = getAudioPrefs();
        if (prefs != null) {
            SharedPreferences.Editor edit = prefs.edit();
            if (edit != null) {
                String shuffleName = shuffle.name();
                edit.putString("PLAYLIST_MODE", shuffleName);
                edit.commit();
            }
        }

        if (msg != null && msg.length() > 0) {
            showToast(msg);
        }
    }

    /**
     * Records the first fully visible row, using 0 when none is fully visible, together with the
     * player state and current track.
     */
    private void saveListState() {
        if (layoutManager != null) {
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == RecyclerView.NO_POSITION) {
                index = 0;
            }
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor edit = prefs.edit();
                if (edit != null) {
                    edit.putInt("listIndex", index);
                    if (playlist != null) {
                        // playerState and currentTrack are written only when a list exists, while
                        // listIndex is always written.
                        edit.putString("playerState", playlist.playerState.name());
                        edit.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    // commit writes synchronously, so the row is stored before onPause returns.
                    edit.commit();
                }
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        // Inflation adds every item; the code below removes the ones this screen does not use.
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        // The share action is pinned to the toolbar when enabled, and removed completely when not.
        if (shareOptionsEnabled) {
            MenuItem shareMenuItem = menu.findItem(R.id.share);
            if (shareMenuItem != null) {
                shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareMenuItem != null) {
                    shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else {
            menu.removeItem(R.id.share);
        }

        // The refresh item is kept only for expandable playlists. If a refresh began before the
        // menu existed, the deferred spinner is started now.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                showRefreshAction();
            }
        }
        else {
            // Clearing the field makes showRefreshAction defer instead of expanding an item that
            // is about to be removed.
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        // The base class's createOptionsMenu receives the same inflater and menu and decides the
        // return value.
        return super.createOptionsMenu(inflater, menu);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem item;
        SubMenu subMenu;

        item = menu.findItem(R.id.shuffle_mode);
        if (item != null) {
            subMenu = item.getSubMenu();
            if (subMenu != null) {
                // Both submenus are checked from the stored preferences each time the menu opens,
                // so they reflect changes made with the indicator buttons.
                Playlist.ShuffleMode shuffle = getShuffleMode();
                // Any mode other than SEQUENTIAL checks the "on" item.
                int shuffleItemId = shuffle == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off :
                        R.id.shuffle_mode_on;
                MenuItem shuffleItem = subMenu.findItem(shuffleItemId);
                if (shuffleItem != null) {
                    shuffleItem.setChecked(true);
                }
            }
        }

        item = menu.findItem(R.id.repeat_mode);
        if (item != null) {
            subMenu = item.getSubMenu();
            if (subMenu != null) {
                Playlist.RepeatMode repeat = getRepeatMode();
                int repeatItemId;
                switch (repeat) {
                    // default falls through to OFF, so an unknown mode still checks a valid item.
                    default:
                    case OFF:
                        repeatItemId = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        repeatItemId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        repeatItemId = R.id.repeat_mode_all;
                        break;
                }
                MenuItem repeatItem = subMenu.findItem(repeatItemId);
                if (repeatItem != null) {
                    repeatItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = true;

        switch (item.getItemId()) {
            case R.id.goto_current_track:
                // Scrolls only when the service plays this playlist and has a current index.
                // Otherwise a toast reports that there is no current track.
                if (isCurrentPlaylistActive() && audioService.getPlaylist().getCurrentIndex() != -1) {
                    layoutManager.scrollToPosition(audioService.getPlaylist().getCurrentIndex());
                }
                else {
                    Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                }
                break;

            case R.id.refresh:
                // The scroll position is saved first, so the list returns to the same row after
                // the expanded playlist replaces the adapter contents.
                saveListState();

                expandPlaylist();
                Analytics.logEvent("Audio", "Refresh", "Audio39416");
                Analytics.logDetail("Audio", "Refresh", null);
                break;

            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                // The shuffle and the repeat-without-playlist cases return false here, so the item
                // is also passed to the superclass handler.
                handled = false;
                break;

            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;

            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                }
                else {
                    handled = false;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                }
                else {
                    handled = false;
                }
                break;

            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                }
                else {
                    handled = false;
                }
                break;

            case R.id.share: {
                String text = "";

                // Shares the service's now-playing text and a shareable uri when playback is
                // active. Otherwise it describes the local current item; if both give nothing, it
                // falls back to a label for nowPlayingIndex.
                if (audioService != null && audioService.hasTrack()) {
                    final String trackTitle = audioService.getNowPlayingText();
                    // The "no track" placeholder is not shared as a title.
                    if (trackTitle != null && trackTitle.length() > 0 && !trackTitle.equals(getString(R.string.no_track))) {
                        text = getString(R.string.listening_to, trackTitle);
                    }

                    AudioItem nowItem = audioService.getCurrentItem();
                    // The uri is appended only when the item allows sharing it. For example,
                    // listening_to filled with the title, then a space, then the item's uri.
                    if (nowItem != null && nowItem.hasShareableUri()) {
                        if (text.length() > 0) {
                            text += " ";
                        }
                        text += nowItem.uri;
                    }
                }
                else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    text = describeItem(playlist.getCurrentItem());
                }

                // Example: with no playing track and no local selection, text stays empty, and the
                // message becomes listening_to filled with the label for nowPlayingIndex.
                String msg = text.length() == 0
                        ? getString(R.string.listening_to, PlaybackLabels.getLabel(this, nowPlayingIndex)) : text;

                // ACTION_SEND with text/plain lets any app that accepts plain text receive the
                // message; no chooser is built here.
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, msg);
                startActivity(intent);
                break;
            }

            case R.id.stop:
                if (audioService != null) {
                    // The service stops through its own stop action, and the controls change when
                    // its STATE_CHANGED broadcast arrives.
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }
                break;

            default:
                handled = false;
                break;
        }

        // Items left unhandled, or marked false above, also reach the superclass handler.
        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * True only while the service is bound and a local list exists, and only when the service's
     * list is the same playlist by isSamePlaylist. Most controls and every service broadcast are
     * gated on this.
     */
    private boolean isCurrentPlaylistActive() {
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * The menu group id encodes the action (1 ringtone, 2 notification, 3 alarm, 4 share, 6 track
     * info) and the item id carries the row position; onContextItemSelected decodes both.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu contextMenu, int position) {
        // An invalid row gets no entries at all, so no menu content is built for it.
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                contextMenu.setHeaderTitle(item.title);
                // Track info is offered only when the row really has an item.
                contextMenu.add(6, position, 0, R.string.audio_context_menu_track_info);
            }
            else {
                contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // The ringtone entry needs both the flag and a device with telephony, as judged by
            // hasTelephony.
            if (ringtoneEnabled && hasTelephony()) {
                contextMenu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }

            if (notificationSoundEnabled) {
                contextMenu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }

            if (alarmSoundEnabled) {
                contextMenu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }

            if (shareEnabled) {
                contextMenu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        AudioItem clickedItem;
        Intent intent;
        String msg;

        // The row position comes back as the item id, as it was placed by onCreateItemContextMenu.
        int position = item.getItemId();
        // An item id of -1 carries no row, so it is not handled here.
        if (position == -1) {
            return super.onContextItemSelected(item);
        }

        // The group id selects the action, and each case checks its own enabling flag or service
        // before acting.
        switch (item.getGroupId()) {
            case 1:
                if (ringtoneEnabled) {
                    // Setting a sound needs the system-settings write permission first and then
                    // storage. The group number is kept as the pending type through both steps.
                    if (canWriteSettings()) {
                        checkStoragePermission(1, position);
                    }
                    else {
                        checkWriteSettingsPermission(1, position);
                    }
                }
                break;
            case 2:
                if (notificationSoundEnabled) {
                    if (canWriteSettings()) {
                        checkStoragePermission(2, position);
                    }
                    else {
                        checkWriteSettingsPermission(2, position);
                    }
                }
                break;
            case 3:
                if (alarmSoundEnabled) {
                    if (canWriteSettings()) {
                        checkStoragePermission(3, position);
                    }
                    else {
                        checkWriteSettingsPermission(3, position);
                    }
                }
                break;
            case 4:
                if (shareEnabled) {
                    // intent stays null on either failure, so only a toast appears and no share
                    // activity starts.
                    intent = null;
                    if (playlist != null) {
                        clickedItem = playlist.getItem(position);
                        if (clickedItem != null) {
                            msg = describeItem(clickedItem);
                            if (msg.length() == 0) {
                                msg = getString(R.string.listening_to, PlaybackLabels.getLabel(this, nowPlayingIndex));
                            }

                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, msg);
                        }
                        else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                    else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (intent != null) {
                        startActivity(intent);
                    }
                }
                break;
            case 6:
                if (playlist != null) {
                    clickedItem = playlist.getItem(position);
                    if (clickedItem != null) {
                        pendingAudioItem = clickedItem;
                        // The progress dialog starts the lookup in onPrepareDialog using
                        // pendingAudioItem, so the item must be set before showDialog.
                        showDialog(DIALOG_ID_TRACK_INFO_PROGRESS);
                    }
                }
                break;
            case 11:
                if (playlist != null) {
                    final AudioItem playItem = playlist.getItem(position);
                    // Only cacheable, non-live items can be downloaded and then played.
                    if (playItem != null && playItem.isDownloadable() && !playItem.type.isLiveStream()) {
                        // Separate request ids keep the two PendingIntents from replacing each
                        // other, since getService with flags 0 reuses a matching intent that has
                        // the same request code.
                        int autoPlayRequestId = IdGenerator.next();

                        // The PLAY intent carries the row, the playlist id, the manager prefix and
                        // the title, so the service can play the right track once the download
                        // completes.
                        Playlist currentPlaylist = this.playlist;
                        String title = playItem.title;

                        final Intent startIntent = new Intent("com.dalvitix.dev10.englishaudiobiblecev.audio.action.PLAY",
                                null, this, AudioService.class);
                        startIntent.putExtra("com.dalvitix.dev10.englishaudiobiblecev.extra.TRACK_INDEX", position);
                        startIntent.putExtra("com.dalvitix.dev10.englishaudiobiblecev.extra.PLAYER_TYPE", 0);
                        if (currentPlaylist != null) {
                            startIntent.putExtra("com.dalvitix.dev10.englishaudiobiblecev.extra.PLAYLIST_ID",
                                    currentPlaylist.id);
                        }
                        startIntent.putExtra("com.dalvitix.dev10.englishaudiobiblecev.extra.PLAYLIST_MANAGER_PREFIX",
                                Audio39416_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty()) {
                            startIntent.putExtra("com.dalvitix.dev10.englishaudiobiblecev.extra.TITLE", title);
                        }

                        // The load intent rides along, so the service can reload this playlist
                        // from its snapshot when the download finishes and the activity is gone.
                        Intent loadIntent = Audio39416_PlaylistManager.createLoadIntent(this, "Audio39416_playlist.json");
                        startIntent.putExtra("com.dalvitix.dev10.englishaudiobiblecev.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));

                        final PendingIntent pendingIntent = PendingIntent.getService(this,
                                autoPlayRequestId, startIntent, 0);
                        if (pendingIntent != null) {
                            // Uses the bound cache service when there is one, and otherwise hands
                            // the same request to it through an intent.
                            if (audioCacheService != null) {
                                // The bound cache service receives the play PendingIntent
                                // directly. The intent path below passes the same PendingIntent as
                                // AUTOPLAY_INTENT, with AUTOPLAY set to true.
                                audioCacheService.downloadFile(playItem.uri, false, true, pendingIntent);
                            }
                            else {
                                final Intent cacheIntent = new Intent("com.dalvitix.dev10.englishaudiobiblecev.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                cacheIntent.putExtra("com.dalvitix.dev10.englishaudiobiblecev.extra.FROM_URI",
                                        playItem.uri);
                                cacheIntent.putExtra("com.dalvitix.dev10.englishaudiobiblecev.extra.AUTOPLAY", true);
                                cacheIntent.putExtra("com.dalvitix.dev10.englishaudiobiblecev.extra.AUTOPLAY_INTENT",
                                        pendingIntent);
                                startService(cacheIntent);
                            }

                            Analytics.logEvent("Audio", "Play", "Audio39416");
                        }
                        else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            case 12:
                if (playlist != null) {
                    final AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        if (audioCacheService != null) {
                            // A plain download: no PendingIntent, and AUTOPLAY is false on the
                            // intent path, so nothing plays afterwards.
                            audioCacheService.downloadFile(audioItem.uri);
                        }
                        else {
                            final Intent cacheIntent = new Intent("com.dalvitix.dev10.englishaudiobiblecev.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                            cacheIntent.putExtra("com.dalvitix.dev10.englishaudiobiblecev.extra.FROM_URI",
                                    audioItem.uri);
                            cacheIntent.putExtra("com.dalvitix.dev10.englishaudiobiblecev.extra.AUTOPLAY", false);
                            startService(cacheIntent);
                        }
                    }
                }
                break;

            case 13:
                // Cancelling needs the bound cache service; unlike download and delete, it has no
                // intent fallback.
                if (playlist != null && audioCacheService != null) {
                    final AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        audioCacheService.cancelDownload(audioItem.uri);
                    }
                }
                break;

            case 14:
                // These groups play the row just as a tap on it does, including the same analytics
                // event.
                playTrack(position);
                Analytics.logEvent("Audio", "Play", "Audio39416");
                break;
            case 15:
                playTrack(position);
                Analytics.logEvent("Audio", "Play", "Audio39416");
                break;
            case 16:
                if (audioService != null && playlist != null) {
                    // Pause, stop and restart act only on the row the service is currently playing
                    // from this playlist; any other row is ignored.
                    if (!(playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position))) {
                        break;
                    }
                    // Retry count and auto-play are reset, as in playTrack, before the pause
                    // request goes out.
                    audioService.retryCount = 0;
                    audioService.setAutoPlay(false);

                    Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(pauseIntent);
                }
                break;
            case 17:
                if (audioService != null && playlist != null) {
                    if (!(playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position))) {
                        break;
                    }
                    audioService.retryCount = 0;
                    audioService.setAutoPlay(false);

                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }
                break;
            case 18:
                if (audioService != null && playlist != null) {
                    boolean changed = false;
                    // For the playing row, the playback is rewound and the saved position cleared.
                    // For any other row, only the saved position is cleared, which needs the cache
                    // service.
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                        audioService.retryCount = 0;
                        audioService.setAutoPlay(false);

                        audioService.seekTo(0);

                        if (audioCacheService != null) {
                            audioCacheService.setProgress(playlist.getUri(position), 0);
                        }
                        changed = true;
                    }
                    else {
                        if (audioCacheService != null) {
                            audioCacheService.setProgress(playlist.getUri(position), 0);
                            changed = true;
                        }
                    }

                    // Rows are redrawn only when a position was actually cleared, so progress
                    // marks update in the list.
                    if (changed) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            case 19:
                if (playlist != null) {
                    final AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        // Deletes the row's cached file through the bound service, or through a
                        // DELETE intent when the service is not bound.
                        if (audioCacheService != null) {
                            audioCacheService.deleteFile(audioItem.uri);
                        }
                        else {
                            final Intent cacheIntent = new Intent("com.dalvitix.dev10.englishaudiobiblecev.AudioCache.action.DELETE",
                                    null, getApplicationContext(), AudioCacheService.class);
                            cacheIntent.putExtra("com.dalvitix.dev10.englishaudiobiblecev.extra.FROM_URI",
                                    audioItem.uri);
                            startService(cacheIntent);
                        }
                    }
                }
                break;

            default:
                return super.onContextItemSelected(item);
        }

        // Every handled group reports the item as consumed, even when its checks skipped the
        // action.
        return true;
    }

    /**
     * Stores the request so that the permission callback can finish it. With storage already
     * granted, the item is set straight away. Type 3 (alarm) is mapped to 4, while 1 and 2 pass
     * through as the RingtoneManager type values.
     */
    private void checkStoragePermission(int type, int value) {
        pendingPermissionType = type;
        pendingPermissionValue = value;

        int writeStoragePermission = ContextCompat.checkSelfPermission(this,
                android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (writeStoragePermission != PackageManager.PERMISSION_GRANTED) {
            // The rationale dialog appears only when the system reports that the user declined
            // before; otherwise the system prompt appears straight away.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                String msg = getString(R.string.file_save_permission_request);

                showConfirmDialog(msg,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // The request code is the pending type (1 to 3), which
                                        // onRequestPermissionsResult maps back to a sound type.
                                        ActivityCompat.requestPermissions(Audio39416.this,
                                                new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingPermissionType);
                                        break;

                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        // Declining or cancelling drops the pending request, so a
                                        // later result cannot act on it.
                                        pendingPermissionType = -1;
                                        pendingPermissionValue = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingPermissionType = -1;
                                pendingPermissionValue = -1;
                            }
                        });
            }
            else {
                // The request code is the sound type, as in the rationale path, so
                // onRequestPermissionsResult can map it back.
                ActivityCompat.requestPermissions(this,
                        new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, type);
            }
        }
        else {
            // With permission already held, the sound is set at once and the pending pair is
            // cleared, since no permission callback will follow.
            switch (type) {
                case 1:
                    setAsRingtone(value, 1);
                    break;
                case 2:
                    setAsRingtone(value, 2);
                    break;
                case 3:
                    setAsRingtone(value, 4);
                    break;
            }
            pendingPermissionType = -1;
            pendingPermissionValue = -1;
        }
    }

    /**
     * Both buttons share one listener, which tells them apart by the which value. Dismissing with
     * back or an outside touch goes to the cancel listener instead.
     */
    private void showConfirmDialog(String msg, DialogInterface.OnClickListener listener,
                                   DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this)
                .setMessage(msg)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Codes 1 to 3 come from checkStoragePermission. Any other code goes to the superclass.
        // The pending request is cleared in every case.
        switch (requestCode) {
            case 1:
                // An empty result array means the request was interrupted, and it is treated as
                // denied.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingPermissionValue, 1);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingPermissionValue, 2);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingPermissionValue, 4);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingPermissionType = -1;
        pendingPermissionValue = -1;
    }

    /**
     * Sends the user to the system write-settings screen. onActivityResult resumes with the
     * storage check if access was then given.
     */
    private void checkWriteSettingsPermission(int type, int value) {
        // Stored before the dialog, so that onActivityResult can resume with the same type and row
        // after the settings screen returns.
        pendingPermissionType = type;
        pendingPermissionValue = value;

        String msg = getString(R.string.write_settings_permission_request);

        showConfirmDialog(msg,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // ACTION_MANAGE_WRITE_SETTINGS with a package: uri opens this
                                // app's own page for the system-settings write access.
                                Intent permIntent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                permIntent.setData(Uri.parse("package:com.dalvitix.dev10.englishaudiobiblecev"));
                                // The result returns to onActivityResult under
                                // REQUEST_CODE_WRITE_SETTINGS_PERMISSION (50).
                                startActivityForResult(permIntent, REQUEST_CODE_WRITE_SETTINGS_PERMISSION);
                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingPermissionType = -1;
                                pendingPermissionValue = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingPermissionType = -1;
                        pendingPermissionValue = -1;
                    }
                });
    }

    private boolean canWriteSettings() {
        // Before API 23 (M) this access is granted at install, so it always counts as allowed.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
    }

    /**
     * True while the info dialog is meant to be open. Its OK and cancel handlers clear it, and it
     * is saved as ShowingTrackInfo.
     */
    boolean hasTrackInfo;

    /**
     * Managed dialog ids: 2 shows the gathered info, and 3 is the indeterminate progress dialog
     * shown while a lookup runs.
     */
    private static final int DIALOG_ID_TRACK_INFO = 2;
    private static final int DIALOG_ID_TRACK_INFO_PROGRESS = 3;

    /**
     * The lookup in progress, if any. It is cancelled when the progress dialog is cancelled or the
     * activity is destroyed.
     */
    TrackInfoTask infoLoadTask;
    /**
     * Volatile, so a write made on another thread is seen by the next isNewHtml check on the UI
     * thread.
     */
    volatile String lastErrorMessage;

    private static final int REQUEST_CODE_WRITE_SETTINGS_PERMISSION = 50;

    /**
     * Runs on the lookup task's thread or the UI thread. The task and pending item are cleared at
     * once, and all view and dialog work is posted to the UI handler.
     */
    void showTrackInfo(final AudioItem item, final StreamMetadata metaData) {
        infoLoadTask = null;
        pendingAudioItem = null;

        if (uiHandler != null) {
            uiHandler.post(new Runnable() {
                @Override
                public void run() {
                    // The progress dialog is removed first, so the info dialog replaces it rather
                    // than sitting on top of it.
                    removeDialog(DIALOG_ID_TRACK_INFO_PROGRESS);

                    // Stream metadata text is built only for a real result. The shared empty
                    // result means nothing was found, so only the item's own title is used.
                    if (metaData != null && metaData != StreamMetadata.empty()) {
                        // line.separator is the platform line break, so each status line below
                        // starts on its own row.
                        String line = System.getProperty("line.separator");

                        if (metaData.getSongTitle().length() > 0) {
                            // Example: a title of "Psalm 23" with a song title "Live" gives "Psalm
                            // 23", a blank line, then "Live".
                            infoTitle = item.title + line + line + metaData.getSongTitle();
                        }
                        else {
                            infoTitle = item.title;
                        }

                        // A non-zero status reads as online. The listener counts and the bitrate
                        // fill the format arguments of their string resources, one per line.
                        trackInfoShoutcast = getString(metaData.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + line +
                                getString(R.string.metadata_current_listeners, metaData.currentListeners, metaData.uniqueListeners) + line +
                                getString(R.string.metadata_peak_listeners, metaData.peakListeners) + line +
                                getString(R.string.metadata_max_listeners, metaData.maxListeners) + line +
                                getString(R.string.metadata_bitrate, metaData.bitrate);
                    }
                    else {
                        infoTitle = item.title;
                        trackInfoShoutcast = "";
                    }
                    // Artist, album and year never come from stream metadata, so onPrepareDialog
                    // hides those sections.
                    infoArtist = "";
                    infoAlbum = "";
                    trackInfoYear = "";
                    infoDescription = item.description;
                    // A new result starts at the top; onPrepareDialog scrolls to this 0 once the
                    // description is laid out.
                    trackInfoScrollY = 0;

                    hasTrackInfo = true;
                    // showDialog creates the dialog once through onCreateDialog and calls
                    // onPrepareDialog on every showing, which copies these fields into the view.
                    showDialog(DIALOG_ID_TRACK_INFO);

                    // Logged as valid unless the item's uri equals the last uri recorded as
                    // invalid.
                    AnalyticsEventHolder.logShown(isNewHtml(item.uri));
                }
            });
        }
    }

    /** Reports whether the shown track info came from a page not previously marked invalid. */
    private static final class AnalyticsEventHolder {
        static void logShown(boolean validHtml) {
            Analytics.logDetail("Audio", "Show Track Info", validHtml ? "Valid 7.html" : "Invalid 7.html");
        }
    }

    /**
     * A null uri never counts as new, so no lookup is started for it.
     */
    private boolean isNewHtml(final String html) {
        return html != null && !html.equals(lastErrorMessage);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;

        switch (id) {
            case DIALOG_ID_TRACK_INFO:
                LayoutInflater inflater = LayoutInflater.from(this);
                // The view is kept in a field, because onPrepareDialog fills it and
                // onSaveInstanceState reads its scroll offset.
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);

                dialog = new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Closing with OK or back clears hasTrackInfo, so a later state
                                // save does not record the dialog as showing.
                                hasTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                hasTrackInfo = false;
                            }
                        })
                        .create();
                break;

            case DIALOG_ID_TRACK_INFO_PROGRESS:
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                // Indeterminate mode shows a spinner with no percentage.
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Cancelling the progress dialog also stops the lookup, so its result does
                        // not open the info dialog afterwards.
                        if (infoLoadTask != null) {
                            infoLoadTask.cancel(true);
                            infoLoadTask = null;
                            pendingAudioItem = null;
                            removeDialog(DIALOG_ID_TRACK_INFO_PROGRESS);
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
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        // Every section is shown only when its text is non-empty, and hidden with its heading and
        // line otherwise. This runs on each showing, because the dialog is reused.
        if (id == DIALOG_ID_TRACK_INFO) {
            if (hasTrackInfo && trackInfoView != null) {
                // An empty or null title shows the track_has_no_title text instead of hiding the
                // row, unlike every other section.
                TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleText != null) {
                    if (infoTitle != null && infoTitle.length() > 0) {
                        titleText.setText(infoTitle);
                    }
                    else {
                        titleText.setText(getString(R.string.track_has_no_title));
                    }
                }

                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (infoArtist != null && infoArtist.length() > 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (artistText != null) {
                        artistText.setText(infoArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                }
                else {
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
                if (infoAlbum != null && infoAlbum.length() > 0) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (albumText != null) {
                        albumText.setText(infoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                }
                else {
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
                }
                else {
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
                }
                else {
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
                if (infoDescription != null && infoDescription.length() > 0) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setText(infoDescription);
                        descriptionText.setVisibility(View.VISIBLE);

                        // Only the description section restores the scroll offset, so a dialog
                        // without a description opens without applying the saved offset.
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // Posted so the saved offset is applied after the new text has been
                            // laid out; scrolling earlier could be limited by the old content
                            // height.
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                }
                else {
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
            }
        }
        else if (id == DIALOG_ID_TRACK_INFO_PROGRESS) {
            // The field is read once into a local, so the item stays fixed while the branches
            // below set and clear pendingAudioItem.
            final AudioItem audioItem = pendingAudioItem;
            if (audioItem != null) {
                // A live stream is queried over the network only if its uri was not marked
                // invalid; otherwise the info is shown at once with no metadata.
                if (audioItem.type.isLiveStream()) {
                    if (isNewHtml(audioItem.uri)) {
                        // Set again so that onSaveInstanceState stores the item while the request
                        // runs.
                        pendingAudioItem = audioItem;
                        final MediaLoader.LoadCallback streamCallback = new Audio39416ResultListener(this, audioItem);
                        MediaLoader streamTask = new MediaLoader(streamCallback);
                        infoLoadTask = streamTask;
                        // MediaLoader fetches the stream uri and reports the result or an error
                        // code through Audio39416ResultListener.
                        streamTask.execute(new String[] {audioItem.uri});
                        return;
                    }
                    // For a uri already marked invalid, showTrackInfo gets the shared empty
                    // result, so only the item's title and description appear.
                    showTrackInfo(audioItem, StreamMetadata.empty());
                    return;
                }

                pendingAudioItem = audioItem;
                // Asset and remote lookups both report through this one MetadataCallback, bound to
                // the item.
                final MetadataCallback callback = new Audio39416MetadataCallback(this, audioItem);
                if (audioItem.isAsset()) {
                    AssetTrackInfoTask assetTask = new AssetTrackInfoTask(callback);
                    infoLoadTask = assetTask;
                    try {
                        String uri = audioItem.uri;
                        String folder = playlist != null ? playlist.folder : null;
                        // Asset paths are prefixed with the playlist folder when one is set. For
                        // example, folder "audio" and uri "a.mp3" open "audio/a.mp3".
                        String path = folder != null && !"".equals(folder) ? folder + "/" + uri : uri;
                        // openFd throws IOException when the asset is missing or cannot be opened
                        // as a descriptor, which leads to the catch below.
                        assetTask.execute(new AssetFileDescriptor[] {getAssets().openFd(path)});
                        return;
                    }
                    catch (IOException ex) {
                        // On failure the lookup state is cleared and Audio39416ErrorRunnable is
                        // posted for this item on the UI thread.
                        ex.printStackTrace();
                        infoLoadTask = null;
                        pendingAudioItem = null;

                        if (uiHandler != null) {
                            uiHandler.post(new Audio39416ErrorRunnable(this, audioItem));
                        }
                        return;
                    }
                }
                // Any item that is neither live nor an asset is read through RemoteMetadataTask
                // using its uri.
                RemoteMetadataTask metadataTask = new RemoteMetadataTask(callback);
                infoLoadTask = metadataTask;
                metadataTask.execute(new String[] {audioItem.uri});
                return;
            }

            // With no pending item there is nothing to look up, so the progress dialog is removed
            // at once.
            if (uiHandler != null) {
                uiHandler.post(new Audio39416ToastRunnable(this));
            }
            Analytics.logDetail("Audio", "Show Track Info", "Error (AudioItem null)");
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The resultCode is not consulted. Access is checked directly with canWriteSettings, which
        // tells whether the user granted it on that screen.
        if (requestCode == REQUEST_CODE_WRITE_SETTINGS_PERMISSION) {
            if (canWriteSettings()) {
                // Resumes only when a request is still pending; both values are -1 after any
                // cancel.
                if (pendingPermissionType != -1 && pendingPermissionValue != -1) {
                    checkStoragePermission(pendingPermissionType, pendingPermissionValue);
                }
            }
            else {
                pendingPermissionType = -1;
                pendingPermissionValue = -1;
            }
        }
        // The superclass always sees the result, including the write-settings code.
        super.onActivityResult(requestCode, resultCode, data);
    }

    private boolean hasTelephony() {
        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        // without a telephony service, assume a phone
        return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Needs mounted external storage, a valid row and a non-live item. A ringtone additionally
     * needs telephony, while notification and alarm sounds do not.
     */
    private void setAsRingtone(int position, int type) {
        // Checked first: without mounted external storage, the toast names the sound type through
        // getTypeName.
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            if (playlist != null) {
                AudioItem item = null;
                // An out-of-range position leaves item null and leads to the could-not-get-item
                // toast.
                if (playlist.isValidIndex(position)) {
                    item = playlist.getItem(position);
                }
                if (item != null) {
                    if (!item.type.isLiveStream()) {
                        // TYPE_RINGTONE is 1, so types 2 and 4 (notification and alarm) pass even
                        // on a device without telephony.
                        if (hasTelephony() || type != RingtoneManager.TYPE_RINGTONE) {
                            // The service receives the item, the playlist folder and the type as
                            // extras, so it can locate the file relative to that folder.
                            Intent intent = new Intent(this, SetRingtoneService.class);
                            intent.putExtra("com.dalvitix.dev10.englishaudiobiblecev.SetRingtoneService.AUDIO_ITEM", item);
                            intent.putExtra("com.dalvitix.dev10.englishaudiobiblecev.SetRingtoneService.AUDIO_FOLDER",
                                    playlist.folder);
                            intent.putExtra("com.dalvitix.dev10.englishaudiobiblecev.SetRingtoneService.RINGTONE_TYPE",
                                    type);
                            startService(intent);
                        }
                        else {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        }
                    }
                    else {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getTypeName(type)),
                                Toast.LENGTH_LONG).show();
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
            }
            else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
                    getTypeName(type)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Accepts only the three RingtoneManager types and throws for anything else, so callers must
     * pass 1, 2 or 4.
     */
    private String getTypeName(int type) {
        String name;
        switch (type) {
            // The default case being listed first does not change matching; only values other than
            // 1, 2 and 4 reach it.
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
            case RingtoneManager.TYPE_RINGTONE:
                name = getString(R.string.ringtone);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                name = getString(R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_ALARM:
                name = getString(R.string.alarm_sound);
                break;
        }
        return name;
    }

    /**
     * Builds "title (artist, album, year) uri", leaving out empty parts. For example, title "John
     * 1" with year "2001" and no artist or album gives "John 1 (2001)". Without a title it uses
     * the uri alone, and the result is always wrapped in the listening_to string.
     */
    private String describeItem(AudioItem item) {
        String msg = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                int artistLength = artist != null ? artist.length() : 0;
                int albumLength = album != null ? album.length() : 0;
                int yearLength = year != null ? year.length() : 0;
                // Example with all three parts: "Luke 2 (Choir, Carols, 1999)". With only album
                // and year: "Luke 2 (Carols, 1999)". With only artist: "Luke 2 (Choir)".
                if (artistLength > 0 || albumLength > 0 || yearLength > 0) {
                    title += " (";
                    if (artistLength > 0) {
                        title += artist;
                        if (albumLength > 0) {
                            title += ", " + album;
                        }
                        if (yearLength > 0) {
                            title += ", " + year;
                        }
                    }
                    else if (albumLength > 0) {
                        title += album;
                        if (yearLength > 0) {
                            title += ", " + year;
                        }
                    }
                    else if (yearLength > 0) {
                        title += year;
                    }
                    title += ")";
                }
                // A shareable uri is appended after a single space, after any parenthesised part.
                if (item.hasShareableUri()) {
                    if (title.length() > 0) {
                        title += " ";
                    }
                    title += item.uri;
                }
                msg = title;
            }
            else {
                // Without a title the message is the bare uri, or empty if the uri is empty too;
                // either way listening_to still wraps it.
                String url = item.uri;
                if (url != null && url.length() > 0) {
                    msg = item.uri;
                }
            }
        }

        return getString(R.string.listening_to, msg);
    }

    @Override
    public void onClick(View view) {
        if (view != null) {
            switch (view.getId()) {
                case R.id.play:
                    // Play requires a bound service. The service receives this list first, so the
                    // request applies to this screen's list even if the service held another one.
                    if (audioService != null) {
                        audioService.setPlaylist(playlist);
                        audioService.retryCount = 0;

                        Intent intentNow = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                        // Plays the list's current index, or 0 when there is no list.
                        intentNow.putExtra("com.dalvitix.dev10.englishaudiobiblecev.extra.TRACK_INDEX",
                                playlist != null ? playlist.getCurrentIndex() : 0);
                        // Unlike playTrack, setAutoPlay is not called here, and the PLAYER_TYPE
                        // extra is added to the intent.
                        intentNow.putExtra("com.dalvitix.dev10.englishaudiobiblecev.extra.PLAYER_TYPE", 0);
                        startService(intentNow);

                        Analytics.logEvent("Audio", "Play", "Audio39416");
                    }
                    break;

                case R.id.pause:
                    if (audioService != null) {
                        // Pause and stop are sent regardless of which playlist the service is on.
                        Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(pauseIntent);
                    }
                    break;

                case R.id.stop:
                    if (audioService != null) {
                        Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(stopIntent);
                    }
                    break;

                case R.id.prev:
                    // When the service plays this list, the service moves to the neighbouring
                    // track; otherwise only the local selection moves and the rows are redrawn.
                    if (isCurrentPlaylistActive()) {
                        Intent prevIntent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                        startService(prevIntent);
                    }
                    else if (playlist != null) {
                        // previous() and next(MANUAL) only move the local index and redraw the
                        // rows; nothing plays until the user presses play.
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                    else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    break;

                case R.id.next:
                    if (isCurrentPlaylistActive()) {
                        Intent nextIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                        startService(nextIntent);
                    }
                    else if (playlist != null) {
                        playlist.next(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                    else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    break;

                case R.id.indicator_shuffle:
                    // Toggles between the two modes with a toast. Any mode other than SEQUENTIAL
                    // counts as on and switches to SEQUENTIAL.
                    Playlist.ShuffleMode mode = getShuffleMode();
                    if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
                        setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
                                getString(R.string.audio_shuffle_is_on));
                    }
                    else {
                        setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
                                getString(R.string.audio_shuffle_is_off));
                    }
                    break;

                case R.id.indicator_repeat:
                    Playlist.RepeatMode nextRepeat;
                    Playlist.RepeatMode repeat = getRepeatMode();
                    // Cycles OFF, then ONE_TRACK, then ALL_TRACKS, then OFF again, with a toast
                    // naming the new mode.
                    switch (repeat) {
                        case OFF:
                            nextRepeat = Playlist.RepeatMode.ONE_TRACK;
                            setRepeatMode(nextRepeat, getString(R.string.repeating_current_song));
                            break;
                        case ONE_TRACK:
                            nextRepeat = Playlist.RepeatMode.ALL_TRACKS;
                            setRepeatMode(nextRepeat, getString(R.string.repeating_all_songs));
                            break;
                        case ALL_TRACKS:
                            nextRepeat = Playlist.RepeatMode.OFF;
                            setRepeatMode(nextRepeat, getString(R.string.repeat_is_off));
                            break;
                    }
                    break;
            }
        }
    }

    /**
     * If the menu is not built yet, the request is remembered and onCreateOptionsMenu starts the
     * spinner later.
     */
    private void showRefreshAction() {
        if (refreshMenuItem != null) {
            // Expanding the refresh item's action view displays the spinner, and hideRefreshAction
            // collapses it again.
            MenuItemCompat.expandActionView(refreshMenuItem);
            startProgressWhenReady = false;
        }
        else {
            startProgressWhenReady = true;
        }
    }

    /**
     * The deferred request is always cleared, even when no menu item exists yet.
     */
    private void hideRefreshAction() {
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        startProgressWhenReady = false;
    }

    /**
     * Looks up the seek bar again each time, because onStop drops it. The controls are live only
     * while the service plays this playlist; otherwise they are reset to zeros with the "no track"
     * title.
     */
    private void refreshPlaybackUi() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isCurrentPlaylistActive()) {
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    // The seek bar's range is the service's duration, and progress uses the same
                    // units from getCurrentPosition, so both can be passed straight to
                    // TimeFormatter.
                    seekBar.setMax(audioService.getDuration());
                    // The title is taken from the service when no view is cached, when no text is
                    // set, or when it still reads "no track", so a more specific text is not
                    // overwritten.
                    if (titleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    int pos = audioService.getCurrentPosition();
                    // A position of -1 means the service has no position yet, and it is shown as
                    // 0:00.
                    if (pos != -1) {
                        seekBar.setProgress(pos);
                        setCurrentTimeText(TimeFormatter.format(pos));
                    }
                    else {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }
                    // A duration of -1 shows 0:00 as the total.
                    int duration = audioService.getDuration();
                    if (duration != -1) {
                        setTotalTimeText(TimeFormatter.format(duration));
                    }
                    else {
                        setTotalTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        // Progress is polled once a second only while playing; progressUpdater
                        // reschedules itself under the same condition.
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                }
                else {
                    seekBar.setProgress(0);
                }
                // The listener is replaced on every refresh; only the most recent one is active.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
                        // Only user drags seek, and only the service's own playlist is moved;
                        // otherwise the time label alone follows the drag.
                        if (fromUser && audioService != null) {
                            if (isCurrentPlaylistActive()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTimeText(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar bar) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar bar) {
                    }
                });
                // audioService is non-null here, because this branch required it.
                updatePlayPauseButtons(audioService.isPlaying());
                return;
            }
            // When this list is not playing, the bar is disabled and reset, the title shows
            // no_track, and the rows are redrawn to clear their playing marks.
            seekBar.setEnabled(false);
            seekBar.setProgress(0);
            updatePlayPauseButtons(false);
            setCurrentTimeText("0:00");
            setTotalTimeText("0:00");
            setTrackTitle(getString(R.string.no_track));
            startTitleBlink();
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Stops rescheduling as soon as the service is no longer playing, or when the seek bar has
     * been dropped in onStop.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    // Unlike refreshPlaybackUi, -1 is passed straight to setProgress here; a
                    // SeekBar clamps negative progress to 0.
                    int pos = audioService.getCurrentPosition();
                    if (pos != -1) {
                        seekBar.setProgress(pos);
                        setCurrentTimeText(TimeFormatter.format(pos));
                    }
                    else {
                        seekBar.setProgress(pos);
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        // Posts itself again only while playing, so a pause or stop ends the chain
                        // until refreshPlaybackUi posts it anew.
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    /**
     * On connect, the service reference is taken from the binder and the UI refreshed. The service
     * and the activity are then brought onto one list: an empty service gets this list, and a
     * service already on this playlist lends its list object, so both share one instance.
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // The binder is cast to ServiceBinder, so this connection works only with services
            // that return that binder type.
            ServiceBinder binder = (ServiceBinder) service;
            audioService = (AudioService) binder.service.get();
            serviceBound = true;
            // The controls are redrawn before the lists are reconciled below, and the indicators
            // are updated after.
            refreshPlaybackUi();
            if (audioService != null && isCurrentPlaylistActive()) {
                // Paused playback of this list starts the time blink at once, as the Paused
                // broadcast would.
                if (audioService.getState() == AudioService.PlaybackState.Paused) {
                    if (titleBlinker != null) {
                        titleBlinker.start();
                    }
                }
            }

            if (playlist != null && audioService != null) {
                Playlist svcPlaylist = audioService.getPlaylist();
                // An empty service list is replaced, so the service has something to play when the
                // controls are used.
                if (svcPlaylist == null || svcPlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.retryCount = 0;
                    audioService.setAutoPlay(false);
                }
                else {
                    if (playlist.isSamePlaylist(svcPlaylist)) {
                        // Adopting the service's object keeps index and state changes made by the
                        // service visible here without copying.
                        playlist = svcPlaylist;
                        audioService.retryCount = 0;
                        audioService.setAutoPlay(false);

                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(svcPlaylist);
                        }
                    }
                }

                // A requested index takes priority over the generic auto-play of track 0, and both
                // are consumed here.
                if (autoPlayTrackIndex >= 0) {
                    // The play request goes through playTrack, which calls setPlaylist again with
                    // the reconciled list.
                    playTrack(autoPlayTrackIndex);
                    autoPlayTrackIndex = -1;
                    pendingAutoPlay = false;
                }
                else if (pendingAutoPlay) {
                    playTrack(0);
                    pendingAutoPlay = false;
                }
            }

            // The indicators read the stored preferences first, so they show the user's choice
            // rather than the service list's modes.
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Called when the service's process dies. The binding itself stays, and the system
            // calls onServiceConnected again if the service restarts; audioService keeps its old
            // reference until then.
            serviceBound = false;
        }
    };

    /**
     * Set from the binder; null until the first connection and again after onDestroy. Most methods
     * check it before use.
     */
    private AudioService audioService;

    private void requestPlaylistLoad(long maxAgeMilliseconds) {
        // The reply arrives as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast; the second
        // makes the receiver fall back to expandPlaylist.
        final Intent loadIntent = new Intent("com.dalvitix.dev10.englishaudiobiblecev.Audio39416.PlaylistManager.action.LOAD",
                null, this, Audio39416_PlaylistManager.class);
        loadIntent.putExtra("com.dalvitix.dev10.englishaudiobiblecev.PlaylistManager.extra.FILENAME",
                "Audio39416_playlist.json");
        loadIntent.putExtra("com.dalvitix.dev10.englishaudiobiblecev.PlaylistManager.extra.MAX_AGE_MILLISECS",
                maxAgeMilliseconds);
        startService(loadIntent);
    }

    private void savePlaylistSnapshot() {
        final Intent saveIntent = new Intent("com.dalvitix.dev10.englishaudiobiblecev.Audio39416.PlaylistManager.action.SAVE",
                null, this, Audio39416_PlaylistManager.class);
        saveIntent.putExtra("com.dalvitix.dev10.englishaudiobiblecev.PlaylistManager.extra.FILENAME",
                "Audio39416_playlist.json");
        // The list is handed over through the manager's static current playlist before the SAVE
        // intent is sent, so the manager finds it when the intent runs.
        Audio39416_PlaylistManager.setCurrentPlaylist(playlist);
        startService(saveIntent);
    }

    // Hands a freshly loaded playlist to the service, keeping the service's current track selected.
    private void syncServicePlaylist(Playlist newPlaylist) {
        // Only runs when both the service and the new list exist. When the service's list differs
        // from the activity's list but describes the same playlist, the track the service is on is
        // looked up again in the new list. It is matched first as an equal item and then by uri,
        // so that after a reload the selection follows the track and not a stale index.
        if (audioService != null && newPlaylist != null) {
            Playlist svcPlaylist = audioService.getPlaylist();
            if (svcPlaylist != null) {
                // Called before any comparison of the two lists; the order of this call and the
                // equality checks below is kept as it stands.
                Playlist.checkState();
                // When the service already holds a list equal to the activity's, no index
                // remapping is needed. Only the player state is copied over, and then the list is
                // handed on.
                if (!svcPlaylist.matches(playlist)) {
                    // A service list that belongs to a different playlist is left alone entirely.
                    // Returning here also skips setPlaylist, so a reload of this screen never
                    // replaces another screen's playback.
                    if (!svcPlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    int p = svcPlaylist.getCurrentIndex();
                    // The service's own index is trusted only when it is set and still points at
                    // the item the service reports as current. Otherwise the index is recomputed
                    // from that item, giving -1 when there is no current item.
                    if (p == -1 || !AudioItem.areSame(svcPlaylist.getItem(p), audioService.getCurrentItem())) {
                        AudioItem item = audioService.getCurrentItem();
                        if (item != null) {
                            p = newPlaylist.indexOf(item);
                            if (p == -1) {
                                // Falls back to a uri match, because a reloaded list may hold a
                                // fresh item object for the same file that does not compare equal
                                // by item.
                                p = newPlaylist.indexOfUri(item.uri);
                            }
                        }
                        else {
                            p = -1;
                        }
                    }

                    // An index of -1, or one past the end of the new list, leaves the new list's
                    // own current index unchanged.
                    if (newPlaylist.isValidIndex(p)) {
                        newPlaylist.setCurrentIndex(p);
                    }
                }
                // Carries over the live playback state so that the list handed to the service
                // reports the same Playing, Paused or Stopped state it had before.
                newPlaylist.playerState = audioService.getState();
            }
            // Also reached when the service had no list, in which case the new list is installed
            // with its own current index.
            audioService.setPlaylist(newPlaylist);
            audioService.retryCount = 0;
        }
    }

    private void updatePlayPauseButtons(boolean playing) {
        // The pause button shows only while this screen's playlist is the one playing.
        playing = playing && isCurrentPlaylistActive();

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (playing) {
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
            if (playing) {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
        ImageButton shuffle = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffle != null) {
            // SHUFFLE keeps the current drawable and only switches to the accent tint; the other
            // cases also reset the icon.
            switch (mode) {
                case SEQUENTIAL:
                    shuffle.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffle.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    shuffle.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    shuffle.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffle.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    private void updateRepeatIndicator(Playlist.RepeatMode mode) {
        ImageView repeat = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeat != null) {
            switch (mode) {
                case OFF:
                    repeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeat.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    // ONE_TRACK switches to the repeat-one icon, and the other cases put the plain
                    // repeat icon back.
                    repeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeat.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    repeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    // The accent filter on the next line is applied last, and that is the color
                    // that remains.
                    repeat.setColorFilter(ThemeUtils.getAttributeColor(this, R.attr.colorPrimary));
                    repeat.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    repeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeat.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    private Toast statusToast = null;

    /**
     * One toast is reused, so rapid mode changes replace the message instead of queueing many
     * toasts.
     */
    private void showToast(String msg) {
        if (msg != null && msg.length() > 0) {
            if (statusToast == null) {
                // Created once with empty text and LENGTH_SHORT; setText then changes the message
                // of that same toast.
                statusToast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (statusToast != null) {
                statusToast.setText(msg);
                statusToast.show();
            }
        }
    }

    private void setTotalTimeText(String timeText) {
        // The view is cached on first use; onStop does not clear this cache, unlike titleView.
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(timeText);
        }
    }

    private void setCurrentTimeText(String timeText) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(timeText);
        }
    }

    /**
     * The text is stored even if no view exists, so it survives into the saved state.
     */
    private void setTrackTitle(String title) {
        statusText = title;
        if (titleView == null) {
            titleView = (TextView) findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(title);
        }
    }

    /**
     * Stops the blinking and leaves the time visible.
     */
    private void startTitleBlink() {
        if (titleBlinker != null && currentTimeView != null) {
            titleBlinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Each tick alternates the current-time view between visible and invisible; it is started
     * while playback is paused.
     */
    private BlinkTimer titleBlinker = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            // Example: starting with titleBlinkOn false, the first tick hides the time, the second
            // shows it, and so on.
            if (currentTimeView != null) {
                if (titleBlinkOn) {
                    currentTimeView.setVisibility(View.VISIBLE);
                }
                else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                titleBlinkOn = !titleBlinkOn;
            }
        }
    });

    /**
     * Phase of the blink. startTitleBlink does not reset it, so the next blink resumes from the
     * last phase.
     */
    private boolean titleBlinkOn = false;

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.dalvitix.dev10.englishaudiobiblecev.SetRingtoneService.RINGTONE_SET".equals(action)) {
            }
            else if ("com.dalvitix.dev10.englishaudiobiblecev.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * Load and expand results become the new list, a failed load falls back to expansion, and an
     * expansion error stops the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.dalvitix.dev10.englishaudiobiblecev.Audio39416.PlaylistManager.broadcast.PLAYLIST_LOADED"
                    .equals(action)) {
                // Captured before playlist is reassigned below. The service is updated afterwards
                // only if it had no list, or if its list was this screen's playlist at the time
                // the broadcast arrived.
                boolean updateService = audioService != null && (audioService.getPlaylist() == null ||
                        audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                // The loaded list is read from the manager's static slot, not from the broadcast
                // intent.
                Playlist newPlaylist = Audio39416_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    // The repeat and shuffle modes are read before the swap and written onto the
                    // loaded list, so the stored user choice survives a reload rather than taking
                    // whatever the file held.
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // syncServicePlaylist runs before updateService is applied, so it can first
                    // map the service's current track into the new list.
                    syncServicePlaylist(playlist);

                    // updateAdapter also scrolls back to the saved row and may start a pending
                    // auto-play with the new list.
                    updateAdapter();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator((getRepeatMode()));

                    // A successful load is written straight back to the snapshot file, so the next
                    // start can load that file within the 24-hour window used by
                    // requestPlaylistLoad.
                    savePlaylistSnapshot();

                    if (updateService) {
                        audioService.setPlaylist(playlist);
                        audioService.retryCount = 0;
                    }

                    // The controls are redrawn against the new list, since isCurrentPlaylistActive
                    // now compares the service with it.
                    refreshPlaybackUi();
                    if (audioService != null && isCurrentPlaylistActive()) {
                        if (audioService.getState() == AudioService.PlaybackState.Paused) {
                            if (titleBlinker != null) {
                                titleBlinker.start();
                            }
                        }
                    }
                }
            }
            else if ("com.dalvitix.dev10.englishaudiobiblecev.Audio39416.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                    .equals(action)) {
                // When no usable snapshot could be loaded, the playlist is rebuilt from the
                // resource arrays instead. That path ends in PLAYLIST_EXPANDED.
                expandPlaylist();
            }
            else if ("com.dalvitix.dev10.englishaudiobiblecev.Audio39416.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
                    .equals(action)) {
                // Same capture-before-swap rule as PLAYLIST_LOADED. This branch does not save,
                // because expandPlaylist already asks the manager to save after expanding.
                boolean updateService = audioService != null && (audioService.getPlaylist() == null ||
                        audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist newPlaylist = Audio39416_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);

                    updateAdapter();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator((getRepeatMode()));

                    if (updateService) {
                        audioService.setPlaylist(playlist);
                        audioService.retryCount = 0;
                    }
                }
                // Stops the refresh progress indicator whether or not a new list was available, so
                // a failed handoff still ends the spinner.
                hideRefreshAction();
            }
            else if ("com.dalvitix.dev10.englishaudiobiblecev.Audio39416.PlaylistManager.broadcast.PLAYLIST_SAVED"
                    .equals(action)) {
            }
            else if ("com.dalvitix.dev10.englishaudiobiblecev.Audio39416.PlaylistManager.broadcast.ERROR"
                    .equals(action)) {
                // STATUS carries the name of a PlaylistStatus value.
                String status = intent.getStringExtra("com.dalvitix.dev10.englishaudiobiblecev.PlaylistManager.extra.STATUS");
                if (status != null) {
                    // valueOf throws IllegalArgumentException for a status name the enum does not
                    // contain, so the manager must send one of the PlaylistStatus names.
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
                    switch (playlistStatus) {
                        case ERROR_LOADING:
                            break;
                        case ERROR_EXPANDING:
                            // Only an expansion error ends the refresh indicator, since only
                            // expansion starts it through showRefreshAction.
                            hideRefreshAction();
                            break;
                        case ERROR_SAVING:
                            break;
                    }
                }
            }
        }
    }

    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            // Broadcasts are ignored unless the service is playing this screen's playlist. Without
            // this check, another screen's playback would drive these controls.
            if (!isCurrentPlaylistActive()) {
                return;
            }

            if ("com.dalvitix.dev10.englishaudiobiblecev.broadcast.STATE_CHANGED".equals(action)) {
                final String stateString = intent.getStringExtra("com.dalvitix.dev10.englishaudiobiblecev.extra.STATE");
                // valueOf throws IllegalArgumentException if the STATE extra is missing or is not
                // a PlaybackState name.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateString);
                switch (state) {
                    case Playing:
                        // Playing redraws everything, which also posts the one-second progress
                        // polling again.
                        refreshPlaybackUi();
                        updatePlayPauseButtons(true);
                        startTitleBlink();
                        break;
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (titleBlinker != null) {
                            titleBlinker.start();
                        }
                        break;
                    case Stopped:
                        // Looked up again if it is not cached, because this branch resets the bar
                        // itself.
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);
                        startTitleBlink();
                        // Once stopped, a real track title is blanked. The "no track" text is kept
                        // so that it does not flicker to empty.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    case Preparing:
                        // The pause button shows during preparation, just as it does for Playing.
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        startTitleBlink();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                }

                // Every state change redraws the list rows, so per-row playing and paused markers
                // follow the service.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("com.dalvitix.dev10.englishaudiobiblecev.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // When the extra is missing, the default 0 moves the bar to the start.
                    final int seekPosition = intent.getIntExtra("com.dalvitix.dev10.englishaudiobiblecev.extra.SEEK_POSITION",
                            0);
                    seekBar.setProgress(seekPosition);
                    setCurrentTimeText(TimeFormatter.format(seekPosition));
                }
            }
            else if ("com.dalvitix.dev10.englishaudiobiblecev.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlayingText = intent.getStringExtra("com.dalvitix.dev10.englishaudiobiblecev.extra.NOW_PLAYING_TEXT");
                // Empty text becomes no_track. Real text that arrives while the service is stopped
                // is blanked, unless the title already reads no_track.
                if (nowPlayingText == null || nowPlayingText.length() == 0) {
                    nowPlayingText = getString(R.string.no_track);
                }
                else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped &&
                        statusText != null && !statusText.equals(getString(R.string.no_track))) {
                    nowPlayingText = "";
                }
                setTrackTitle(nowPlayingText);
            }
            else if ("com.dalvitix.dev10.englishaudiobiblecev.broadcast.TRACK_CHANGED".equals(action)) {
            }
            else if ("com.dalvitix.dev10.englishaudiobiblecev.broadcast.ERROR".equals(action)) {
                // A service error message replaces the title, and nothing else changes.
                String errorMessage = intent.getStringExtra("com.dalvitix.dev10.englishaudiobiblecev.extra.ERROR_MESSAGE");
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

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Names the shared and per-playlist cache data files as soon as the cache service connects.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // The shared file is merged before the per-screen file is selected, and this order is
            // kept.
            ServiceBinder binder = (ServiceBinder) service;
            audioCacheService = (AudioCacheService) binder.service.get();
            cacheServiceBound = true;
            audioCacheService.loadAndMerge("audio_cache.dat");
            audioCacheService.selectCacheFile("Audio39416_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheServiceBound = false;
            trackInfoLoader = null;
        }
    };

    /**
     * The background cache check to cancel in onStop; null when none is held.
     */
    private CacheSyncTask cacheSyncTask;

    /**
     * Reconciles cache records with the files on disk and with the service's current track, away
     * from the UI thread. Rows are redrawn only if something changed and the task was not
     * cancelled.
     */
    final class CacheSyncTask extends AsyncTask {
        /**
         * Read by doInBackground and onPostExecute without a null check, so it must be set before
         * execute.
         */
        Audio39416 activity;

        @Override
        protected Object doInBackground(Object[] params) {
            boolean playlistUpdated = false;

            Playlist localPlaylist = activity.playlist;
            if (localPlaylist != null && activity.audioCacheService != null) {
                // Both settings are read once per run, so a change made during a run takes effect
                // on the next one.
                boolean useCache = CacheSettings.isCacheEnabled();
                boolean useQueue = CacheSettings.isAutoDownloadEnabled();

                if (activity.audioService != null) {
                    boolean thisPlaylist = localPlaylist.isSamePlaylist(activity.audioService.getPlaylist());
                    // An empty item stands in when another playlist is playing, so no item of this
                    // list matches as the current one.
                    AudioItem nowItem = thisPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();

                    int count = localPlaylist.size();
                    // isCancelled is checked for every item, so cancel(true) from onStop stops the
                    // loop between items.
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = localPlaylist.getItem(i);
                        if (item != null) {
                            String url = item.uri;
                            boolean thisItem = item.isSameAs(nowItem);
                            if (activity.audioCacheService.isKnown(url)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(url);
                                // A record marked cached whose file is gone, or with caching
                                // disabled, is unmarked. A DOWNLOADED record becomes cached if its
                                // file exists, and is reset to NONE otherwise.
                                if (cacheItem.cached) {
                                    // A cache file counts only if caching is on, a non-empty name
                                    // is recorded, and the path from getFilePath exists.
                                    boolean cacheFileExists = useCache && activity.audioCacheService != null && cacheItem.fileName != null &&
                                            cacheItem.fileName.length() > 0 && new File(activity.audioCacheService.getFilePath(cacheItem.fileName)).exists();
                                    if (!cacheFileExists) {
                                        activity.audioCacheService.setFlag(url, false);
                                        playlistUpdated = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean cacheFileExists = useCache && activity.audioCacheService != null && cacheItem.fileName != null &&
                                            cacheItem.fileName.length() > 0 && new File(activity.audioCacheService.getFilePath(cacheItem.fileName)).exists();
                                    if (cacheFileExists) {
                                        activity.audioCacheService.setFlag(url, true);
                                    } else {
                                        activity.audioCacheService.setState(url, CacheItem.CacheState.NONE);
                                    }
                                    playlistUpdated = true;
                                }

                                CacheItem.CacheState state = cacheItem.state;
                                // Queued items are downloaded only when queueing is enabled.
                                // Playing or streaming marks are cleared from every item that is
                                // not the service's current one.
                                if (useQueue && state == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        // Queued downloads are started straight from the
                                        // background thread through the bound service.
                                        activity.audioCacheService.downloadFile(item.uri);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
                                        && (!thisPlaylist || !thisItem)) {
                                    // STOPPED replaces a stale playing or streaming mark and flags
                                    // the rows for a redraw.
                                    activity.audioCacheService.setState(url, CacheItem.CacheState.STOPPED);
                                    playlistUpdated = true;
                                }
                            }

                            // The service's current item gets a STREAMING, PLAYING or PAUSED mark
                            // that matches the service.
                            if (thisPlaylist) {
                                if (thisItem) {
                                    if (activity.audioService.isPlaying()) {
                                        if (activity.audioService.isStreaming()) {
                                            activity.audioCacheService.setState(url, CacheItem.CacheState.STREAMING);
                                        } else {
                                            activity.audioCacheService.setState(url, CacheItem.CacheState.PLAYING);
                                        }
                                        playlistUpdated = true;
                                    } else if (activity.audioService.isPaused()) {
                                        activity.audioCacheService.setState(url, CacheItem.CacheState.PAUSED);
                                        playlistUpdated = true;
                                    }
                                }
                            }
                        }
                    }
                } else {
                    // Without a service, only the file checks run, because no item can be the
                    // current one.
                    int count = localPlaylist.size();
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = localPlaylist.getItem(i);
                        if (item == null) {
                            continue;
                        }
                        String url = item.uri;
                        if (activity.audioCacheService.isKnown(url)) {
                            CacheItem cacheItem = activity.audioCacheService.getCacheItem(url);
                            if (cacheItem.cached) {
                                boolean cacheFileExists = useCache && activity.audioCacheService != null && cacheItem.fileName != null &&
                                        cacheItem.fileName.length() > 0 && new File(activity.audioCacheService.getFilePath(cacheItem.fileName)).exists();
                                if (!cacheFileExists) {
                                    activity.audioCacheService.setFlag(url, false);
                                    playlistUpdated = true;
                                }
                            } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                boolean cacheFileExists = useCache && activity.audioCacheService != null && cacheItem.fileName != null &&
                                        cacheItem.fileName.length() > 0 && new File(activity.audioCacheService.getFilePath(cacheItem.fileName)).exists();
                                if (cacheFileExists) {
                                    activity.audioCacheService.setFlag(url, true);
                                } else {
                                    activity.audioCacheService.setState(url, CacheItem.CacheState.NONE);
                                }
                                playlistUpdated = true;
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService localCacheService = activity.audioCacheService;
            }

            // The boxed flag tells onPostExecute whether any record changed.
            return new Boolean(playlistUpdated);
        }

        @Override
        protected void onCancelled() {
        }

        @Override
        protected void onPostExecute(Object o) {
            Boolean b = (Boolean) o;
            // Only a true result from a task that was not cancelled redraws the rows; a false
            // result leaves them as they are.
            if (!isCancelled() && b && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Set when cacheServiceConnection connects. While it is null, the context-menu download and
     * delete actions fall back to intents.
     */
    private AudioCacheService audioCacheService;
    private boolean cacheServiceBound;

    private TrackInfoTask trackInfoLoader;
    /**
     * Text for the info dialog's sections, filled by showTrackInfo or the metadata callbacks and
     * saved in onSaveInstanceState. They are package-private, so other classes in this package can
     * set them directly.
     */
    String infoTitle;
    String infoAlbum;
    String infoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String infoDescription;
    int trackInfoScrollY;
    /**
     * The item whose lookup is running, or waiting for the progress dialog to start one; null
     * otherwise.
     */
    AudioItem pendingAudioItem;
}

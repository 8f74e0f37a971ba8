/*
 * Runs an audio playlist screen: a list of tracks plus play, pause, skip, seek, shuffle and repeat
 * controls, while the actual playback belongs to AudioService, which is bound in onStart and
 * unbound in onStop. The playlist is either built directly from resource arrays or, when
 * expandable, loaded and expanded by Audio39431_PlaylistManager, whose results return as local
 * broadcasts to PlaylistManagerReceiver; playback changes reach AudioServiceReceiver the same way.
 * Because the service may hold another playlist, most paths check isPlayingCurrentPlaylist before
 * driving the service or copying its state into the controls. Long-press menu actions cover track
 * info dialogs, sharing, caching through AudioCacheService and setting a track as a system sound
 * after a write-settings and storage permission chain. Shuffle and repeat modes persist in a named
 * preferences file, the list scroll position in the activity's own preferences.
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

/**
 * The activity is passed three times to the PlaylistAdapter constructor in refreshPlaylistView, so
 * row taps and long-press menu building both call back into this class; it also listens for clicks
 * on every control bar button.
 */
public class Audio39431 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ContextMenuCreator, PlaylistAdapter.ItemClickListener {
    /**
     * Last text handed to setTrackTitle, kept even when the title view is missing; saved in
     * instance state and compared with the no_track string to decide whether refreshPlayerState
     * must rewrite the title.
     */
    private String statusText;
    private TextView trackTitleView;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private SeekBar seekBar;
    private MenuItem refreshMenuItem;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private int musicControlsColor;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private static boolean sFirstLaunch = true;
    private static AndromoActivity.ActivityHelper helper = new AndromoActivity.ActivityHelper();
    /**
     * One Toast reused by showToast for every short message, created lazily on first use.
     */
    private Toast toast;
    private int accentColor;
    private int iconColor;
    private LocalBroadcastManager localBroadcastManager;
    /**
     * The playlist this screen shows. It can be replaced by the service's own object in
     * onServiceConnected or by one delivered through PlaylistManagerReceiver, so code reads the
     * field each time instead of holding on to an earlier value.
     */
    private Playlist playlist;
    /**
     * Starts at -1; passed to PlaybackLabels.getLabel only when a share message would otherwise be
     * empty.
     */
    int currentIndex;
    private boolean playlistExpandable;
    /**
     * Whether the options menu keeps its refresh item; set only for expandable playlists and saved
     * across recreation.
     */
    private boolean needRefreshAction;
    /**
     * Set when the refresh spinner is asked for before the menu item exists; onCreateOptionsMenu
     * starts the spinner once it finds the item, and the flag survives recreation through instance
     * state.
     */
    private boolean startProgressWhenReady;
    private AudioService audioService;
    private PlayerType playerType;
    private AudioCacheService audioCacheService;
    private boolean serviceBound;
    private boolean cacheBound;
    /**
     * Set when bindService is called and cleared in onStop with serviceBound; it keeps onStart
     * from binding a second time while the first connection is still pending.
     */
    private boolean bindingInProgress;
    private boolean configRetained;
    /**
     * When true and no explicit auto-play track is given, track 0 starts as soon as both playlist
     * and service are available; onCreate resets it to false.
     */
    private boolean pendingAutoPlay;
    private CacheSyncTask cacheSyncTask;
    private boolean ringtoneEnabled;
    private boolean notificationEnabled;
    private boolean alarmEnabled;
    private boolean shareEnabled;
    private boolean shareMenuEnabled;
    private TrackInfoTask loadingTask;
    private SetRingtoneReceiver setRingtoneReceiver;
    private AudioServiceReceiver audioServiceReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * Request type (1 ringtone, 2 notification sound, 3 alarm sound) and track index waiting on a
     * permission round-trip, -1 when nothing is pending. The grant arrives in a separate callback,
     * so onRequestPermissionsResult and onActivityResult read the request back from these two
     * fields.
     */
    private int pendingPermissionType;
    private int pendingTrackIndex;
    /**
     * True while the track info dialog (id 2) is showing; its OK button and cancel clear it, and
     * onSaveInstanceState stores it.
     */
    boolean showingTrackInfo;
    String trackTitle;
    String trackAlbum;
    String trackArtist;
    String trackYear;
    String trackShoutcast;
    String trackDescription;
    private View trackInfoView;
    /**
     * Vertical scroll offset of the track info text, captured from the dialog's ScrollView on save
     * and reapplied in onPrepareDialog.
     */
    int trackInfoScrollY;
    /**
     * Item whose metadata is being fetched; set when Track info is chosen and cleared by
     * showTrackInfo, by cancelling the progress dialog, by a failed asset open and in onDestroy.
     */
    AudioItem trackInfoItem;
    TrackInfoTask trackInfoTask;
    /**
     * Compared against a stream's uri by hasNewMetadata; volatile so every thread reading it sees
     * the latest write.
     */
    volatile String lastBadHtml;
    /**
     * Created in the constructor, so it is bound to the thread that builds the activity; runnables
     * posted here therefore run on the main thread where dialogs and views may be touched.
     */
    private final Handler handler;
    private BlinkTimer blinkHelper;
    private boolean blinkVisible;
    /**
     * Display rotation read at the end of onCreate; -1 until then.
     */
    private int initialRotation;
    /**
     * Track index from the launching intent's AutoPlayTrack extra. Whichever of
     * refreshPlaylistView and onServiceConnected first has both a playlist and a service consumes
     * it and resets it to -1, so the track starts once.
     */
    private int autoPlayTrack;

    /**
     * Sets -1 sentinels meaning "none" for indexes, pending requests, rotation and auto-play,
     * picks the stream player type and enables sharing; the accent and icon colours may be
     * replaced by applyColorScheme at the end of onCreate.
     */
    public Audio39431() {
        this.currentIndex = -1;
        this.toast = null;
        this.accentColor = -536870913;
        this.iconColor = -536870913;
        this.pendingPermissionType = -1;
        this.pendingTrackIndex = -1;
        this.playerType = PlayerType.STREAM;
        this.shareEnabled = true;
        this.shareMenuEnabled = true;
        this.blinkVisible = false;
        this.handler = new Handler();
        // Each tick flips currentTimeView between VISIBLE (0) and INVISIBLE (4), so the elapsed
        // time flashes while playback is paused; blinkVisible holds the state the next tick will
        // apply.
        this.blinkHelper = new BlinkTimer(new Runnable() {
            public final void run() {
                if(Audio39431.this.currentTimeView != null) {
                    if(Audio39431.this.blinkVisible) {
                        Audio39431.this.currentTimeView.setVisibility(0);
                    } else {
                        Audio39431.this.currentTimeView.setVisibility(4);
                    }

                    Audio39431.this.blinkVisible = !Audio39431.this.blinkVisible;
                }

            }
        });
        this.initialRotation = -1;
        this.autoPlayTrack = -1;

    }

    @Override
    protected final boolean isHelperEnabled() {
        return helper.isEnabled(this, "none");
    }

    @Override
    public final String[] getActivityClasses() {
        return this.getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected final String getActivityType() {
        return "Audio";
    }

    @Override
    protected final String getActivityTitle() {
        return this.getString(R.string.Audio39431_activity_title);
    }

    @Override
    protected final void setContentLayout() {
        this.setContentView(R.layout.audio_main);
    }

    /**
     * Builds the screen: inflates the control bar, wires the buttons, restores saved dialog and
     * status state, and then obtains the playlist in one of three ways: wait for a playlist
     * manager that is already busy, ask it to load an expandable playlist, or build a fixed
     * playlist from resource arrays and show it at once.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.localBroadcastManager = LocalBroadcastManager.getInstance(this);

        this.setActivityTitle(R.string.Audio39431_activity_title);

        // The control bar is a ViewStub; if inflating yields no view the stub is hidden. With
        // NO_ID as inflated id, the inflated root keeps whatever id its own layout gives it.
        ViewStub controlsStub = (ViewStub)findViewById(R.id.music_controls);
        if (null != controlsStub) {
            controlsStub.setLayoutResource(R.layout.music_controls);
            controlsStub.setInflatedId(View.NO_ID);
            View inflatedView = controlsStub.inflate();
            if (null == inflatedView) {
                controlsStub.setVisibility(View.GONE);
            }
        }

        // Buttons are looked up here and again lazily in setPlayPauseVisible; any button missing
        // from the layout is simply skipped, so every click wiring below is null-guarded.
        if(this.playButton == null) {
            this.playButton = (ImageButton)this.findViewById(R.id.play);
        }

        if(this.playButton != null) {
            this.playButton.setOnClickListener(this);
        }

        if(this.pauseButton == null) {
            this.pauseButton = (ImageButton)this.findViewById(R.id.pause);
        }

        if(this.pauseButton != null) {
            this.pauseButton.setOnClickListener(this);
        }

        ImageButton prevButton = (ImageButton)this.findViewById(R.id.prev);
        if(prevButton != null) {
            prevButton.setOnClickListener(this);
        }

        ImageButton nextButton = (ImageButton)this.findViewById(R.id.next);
        if(nextButton != null) {
            nextButton.setOnClickListener(this);
        }

        ImageButton shuffleButton = (ImageButton)this.findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }

        ImageButton repeatButton = (ImageButton)this.findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }

        this.recyclerView = (RecyclerView)this.findViewById(R.id.recycler);
        // Rows never change the RecyclerView's own size, which lets it skip a full relayout when
        // the adapter reports changes.
        this.recyclerView.setHasFixedSize(true);
        this.layoutManager = new LinearLayoutManager(this);
        this.recyclerView.setLayoutManager(this.layoutManager);

        // A local flag, separate from the field of the same name: it becomes true when a metadata
        // fetch was under way at save time (GettingTrackInfo present). Either flag makes the
        // playlist load below use a maximum age of 0.
        boolean showingTrackInfo = false;
        if(savedInstanceState != null) {
            this.showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            this.lastBadHtml = savedInstanceState.getString("LastBad7Html");
            this.trackInfoItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
            if(this.trackInfoItem != null) {
                showingTrackInfo = true;
            }

            this.trackTitle = savedInstanceState.getString("TrackInfoTitle");
            this.trackAlbum = savedInstanceState.getString("TrackInfoAlbum");
            this.trackArtist = savedInstanceState.getString("TrackInfoArtist");
            this.trackYear = savedInstanceState.getString("TrackInfoYear");
            this.trackShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            this.trackDescription = savedInstanceState.getString("TrackInfoDescription");
            this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            // Reapplies the title text the control bar showed before recreation.
            this.statusText = savedInstanceState.getString("StatusText");
            if(this.statusText != null) {
                this.setTrackTitle(this.statusText);
            }

            this.startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            this.needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = this.getIntent();
        // Launch extras are read only on a fresh start, so a recreated activity does not start the
        // requested track a second time.
        if(intent != null && savedInstanceState == null) {
            this.autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        this.pendingAutoPlay = false;
        // With the manager busy the playlist arrives later through PlaylistManagerReceiver; here
        // only the expandable and refresh flags are computed, and only when there is no saved copy
        // of them.
        if(Audio39431_PlaylistManager.isLoadingOrExpanding(this)) {
            if(savedInstanceState == null) {
                this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio39431_track_types, R.array.Audio39431_track_files);
                this.needRefreshAction = this.playlistExpandable;
            }

            // An expansion already running shows the refresh spinner; if the menu is not built
            // yet, startRefreshAnimation defers it through startProgressWhenReady.
            if(Audio39431_PlaylistManager.isExpanding(this)) {
                this.startRefreshAnimation();
            }
        } else {
            this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio39431_track_types, R.array.Audio39431_track_files);
            if(this.playlistExpandable) {
                this.needRefreshAction = true;
                // 86400000 ms is 24 hours, the maximum age passed with the load request; 0 is
                // passed instead when track info was showing or being fetched before recreation.
                long maxAge = 86400000L;
                if(this.showingTrackInfo || showingTrackInfo) {
                    maxAge = 0L;
                }

                this.loadPlaylist(maxAge);
            } else {
                // Fixed playlist: built from the four parallel resource arrays (files, titles,
                // descriptions, types) with the stored shuffle and repeat modes and this class as
                // owner, then shown immediately.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.name = "Audio39431/playlist_341947_214224_39431";
                Playlist.PlaylistBuilder trackBuilder = builder.addTracks(this, R.array.Audio39431_track_files, R.array.Audio39431_track_titles, R.array.Audio39431_track_descriptions, R.array.Audio39431_track_types);
                trackBuilder.loadMode = Playlist.LoadMode.AUTOMATIC;
                trackBuilder.shuffleMode = this.getShuffleMode();
                trackBuilder.repeatMode = this.getRepeatMode();
                trackBuilder.ownerClassName = this.getClass().getName();
                this.playlist = trackBuilder.build();
                this.refreshPlaylistView();
            }
        }

        // Makes the hardware volume keys adjust the music stream while this screen is in front.
        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.loadBanner(this, (LinearLayout)this.findViewById(R.id.contentAdLayout));
        Display display = ((WindowManager)this.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (null != display) {
            this.initialRotation = display.getRotation();
        }

        // -1 tells applyColorScheme to derive the accent from the toolbar theme.
        this.applyColorScheme(-1);
    }

    /**
     * Sets accentColor from the argument, or from the toolbar theme's foreground when the argument
     * is -1, and iconColor from the theme's secondary colour for that accent. Play, pause, prev,
     * next, the title and both time labels take the accent; the shuffle and repeat indicators take
     * the icon colour. When no toolbar theme attribute resolves, the accent keeps its earlier
     * value and iconColor equals it.
     */
    private void applyColorScheme(int accentColor) {
        if (-1 == accentColor) {
            int toolbarTheme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                this.accentColor = ThemeUtils.getForegroundColor(ThemeUtils.getThemedContext(this, toolbarTheme));
            }
        } else {
            this.accentColor = accentColor;
        }

        // iconColor starts equal to the accent so it still has a sensible value when no toolbar
        // theme exists.
        this.iconColor = this.accentColor;
        int toolbarTheme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            this.iconColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, toolbarTheme), this.accentColor);
        }

        ImageView controlImageView = (ImageView)this.findViewById(R.id.play);
        if (null != controlImageView) {
            // SRC_IN keeps the drawable's alpha shape and replaces its colour, so each icon shows
            // exactly the tint.
            controlImageView.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        }

        controlImageView = (ImageView)this.findViewById(R.id.pause);
        if (null != controlImageView) {
            controlImageView.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        }

        TextView trackTitleView = (TextView)this.findViewById(R.id.track_title);
        if (null != trackTitleView) {
            trackTitleView.setTextColor(this.accentColor);
        }

        trackTitleView = (TextView)this.findViewById(R.id.time_current);
        if (null != trackTitleView) {
            trackTitleView.setTextColor(this.accentColor);
        }

        controlImageView = (ImageView)this.findViewById(R.id.prev);
        if (null != controlImageView) {
            controlImageView.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        }

        controlImageView = (ImageView)this.findViewById(R.id.next);
        if (null != controlImageView) {
            controlImageView.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        }

        controlImageView = (ImageView)this.findViewById(R.id.indicator_shuffle);
        if (null != controlImageView) {
            controlImageView.setColorFilter(this.iconColor, PorterDuff.Mode.SRC_IN);
        }

        controlImageView = (ImageView)this.findViewById(R.id.indicator_repeat);
        if (null != controlImageView) {
            controlImageView.setColorFilter(this.iconColor, PorterDuff.Mode.SRC_IN);
        }

        trackTitleView = (TextView)this.findViewById(R.id.time_total);
        if (null != trackTitleView) {
            trackTitleView.setTextColor(this.accentColor);
        }

    }

    /**
     * A background of -1 leaves the control bar background unchanged; the foreground goes to
     * applyColorScheme, where -1 again means derive it from the toolbar theme.
     */
    @Override
    protected final void applyThemeColors(int backgroundColor, int foregroundColor) {
        if(backgroundColor != -1) {
            this.musicControlsColor = backgroundColor;
            LinearLayout controlsLayout = (LinearLayout)this.findViewById(R.id.music_controls);
            if(controlsLayout != null) {
                controlsLayout.setBackgroundColor(this.musicControlsColor);
            }
        }

        this.applyColorScheme(foregroundColor);
    }

    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Binds AudioService and registers the three local receivers, each only if not already done,
     * and then syncs the controls with the service; onStop undoes each of these steps.
     */
    @Override
    protected void onStart() {
        super.onStart();

        this.playerType = PodcastPreferences.getPlayerType(this);

        // BIND_AUTO_CREATE creates the service if it is not running; the bound instance arrives
        // later in audioConnection.onServiceConnected.
        if(!this.serviceBound && !this.bindingInProgress) {
            this.bindingInProgress = true;
            Intent startIntent = new Intent("com.dalvitix.dev10.englishaudiobiblecev.audio.action.START", null, this, AudioService.class);
            startIntent.putExtra("com.dalvitix.dev10.englishaudiobiblecev.extra.PLAYER_TYPE", 0);
            this.bindService(startIntent, this.audioConnection, Context.BIND_AUTO_CREATE);
        }

        // onStop unregisters and nulls each receiver, so a non-null receiver here means it is
        // still registered and must not be registered again.
        if(this.audioServiceReceiver == null) {
            IntentFilter audioFilter = new IntentFilter("com.dalvitix.dev10.englishaudiobiblecev.broadcast.STATE_CHANGED");
            audioFilter.addAction("com.dalvitix.dev10.englishaudiobiblecev.broadcast.NOW_PLAYING_TEXT_CHANGED");
            audioFilter.addAction("com.dalvitix.dev10.englishaudiobiblecev.broadcast.POSITION_CHANGED");
            audioFilter.addAction("com.dalvitix.dev10.englishaudiobiblecev.broadcast.TRACK_CHANGED");
            audioFilter.addAction("com.dalvitix.dev10.englishaudiobiblecev.broadcast.ERROR");
            audioFilter.addCategory("android.intent.category.DEFAULT");
            this.audioServiceReceiver = new Audio39431.AudioServiceReceiver();
            if(this.audioServiceReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.audioServiceReceiver, audioFilter);
            }
        }

        if(this.setRingtoneReceiver == null) {
            IntentFilter ringtoneFilter = new IntentFilter("com.dalvitix.dev10.englishaudiobiblecev.SetRingtoneService.RINGTONE_SET");
            ringtoneFilter.addAction("com.dalvitix.dev10.englishaudiobiblecev.SetRingtoneService.ERROR");
            ringtoneFilter.addCategory("android.intent.category.DEFAULT");
            this.setRingtoneReceiver = new Audio39431.SetRingtoneReceiver();
            if(this.setRingtoneReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.setRingtoneReceiver, ringtoneFilter);
            }
        }

        if(this.playlistManagerReceiver == null) {
            IntentFilter playlistFilter = new IntentFilter("com.dalvitix.dev10.englishaudiobiblecev.Audio39431.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistFilter.addAction("com.dalvitix.dev10.englishaudiobiblecev.Audio39431.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistFilter.addAction("com.dalvitix.dev10.englishaudiobiblecev.Audio39431.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistFilter.addAction("com.dalvitix.dev10.englishaudiobiblecev.Audio39431.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistFilter.addAction("com.dalvitix.dev10.englishaudiobiblecev.Audio39431.PlaylistManager.broadcast.ERROR");
            playlistFilter.addCategory("android.intent.category.DEFAULT");
            this.playlistManagerReceiver = new Audio39431.PlaylistManagerReceiver();
            if(this.playlistManagerReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.playlistManagerReceiver, playlistFilter);
            }
        }

        // Runs before the connection callback when the service is not yet bound; with audioService
        // null the controls show the stopped look until onServiceConnected refreshes them again.
        this.refreshPlayerState();
    }

    /**
     * Only for expandable playlists: refreshes ads, then reruns the expansion when the manager's
     * last status is EXPANDED or reloads with a 24-hour maximum age when it is SAVED; any other
     * status leaves the current playlist in place.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if(this.playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Audio39431_PlaylistManager.getStatus(this);
            if(status == PlaylistStatus.EXPANDED) {
                this.expandPlaylist();
            } else if(status == PlaylistStatus.SAVED) {
                this.loadPlaylist(86400000L);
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
     * Stores the list scroll position and a playback snapshot each time the screen loses focus, so
     * refreshPlaylistView can scroll back on the next build.
     */
    @Override
    protected void onPause() {
        super.onPause();
        this.savePosition();
        this.configRetained = false;
    }

    @Override
    public final void refreshAds() {
        super.refreshAds();
        AdManager.loadBanner(this, (LinearLayout)this.findViewById(R.id.contentAdLayout));
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Skipped while the manager is already saving or expanding; an expansion requested by this
        // screen asks it to save afterwards through SAVE_AFTER_EXPANDING.
        if(this.playlistExpandable && !Audio39431_PlaylistManager.isSavingOrExpanding(this)) {
            this.savePlaylist();
        }

        if(this.cacheSyncTask != null) {
            this.cacheSyncTask.cancel(true);
            this.cacheSyncTask = null;
        }

        // Both binding flags are cleared together so the next onStart binds afresh.
        if(this.serviceBound) {
            this.unbindService(this.audioConnection);
            this.serviceBound = false;
            this.bindingInProgress = false;
        }

        if(this.audioServiceReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.audioServiceReceiver);
            this.audioServiceReceiver = null;
        }

        if(this.setRingtoneReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.setRingtoneReceiver);
            this.setRingtoneReceiver = null;
        }

        if(this.playlistManagerReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.playlistManagerReceiver);
            this.playlistManagerReceiver = null;
        }

        // Dropping these views makes the next refreshPlayerState look them up again, and a null
        // trackTitleView also forces the title to be rewritten there.
        this.trackTitleView = null;
        this.seekBar = null;
        this.stopRefreshAnimation();
    }

    /**
     * Cancels any running metadata fetch and stops the blink timer so neither keeps working on
     * this activity after it is destroyed.
     */
    @Override
    protected void onDestroy() {
        if(this.trackInfoTask != null) {
            this.trackInfoTask.cancel(true);
            this.trackInfoTask = null;
        }

        this.trackInfoItem = null;
        if(this.blinkHelper != null) {
            this.blinkHelper.stop();
        }

        this.audioService = null;
        super.onDestroy();
    }

    /**
     * Marks that the activity is being recreated for a configuration change; onPause clears the
     * flag again.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        this.configRetained = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Saves the track info dialog's texts and scroll offset, the refresh and expansion flags and
     * the status text under the keys onCreate reads back.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        // Present only while a fetch is running; onCreate treats its presence as a reason to load
        // the playlist with maximum age 0.
        if(this.trackInfoItem != null) {
            savedInstanceState.putParcelable("GettingTrackInfo", this.trackInfoItem);
        }

        savedInstanceState.putString("LastBad7Html", this.lastBadHtml);
        savedInstanceState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
        // The scroll offset is read from the live view only while the dialog is showing; otherwise
        // the key is left out and onCreate falls back to 0.
        if(this.showingTrackInfo && this.trackInfoView != null) {
            View scrollView = this.trackInfoView.findViewById(R.id.scrollview);
            if(scrollView != null) {
                this.trackInfoScrollY = scrollView.getScrollY();
                savedInstanceState.putInt("TrackInfoScrollY", this.trackInfoScrollY);
            }
        }

        savedInstanceState.putString("TrackInfoTitle", this.trackTitle);
        savedInstanceState.putString("TrackInfoAlbum", this.trackAlbum);
        savedInstanceState.putString("TrackInfoArtist", this.trackArtist);
        savedInstanceState.putString("TrackInfoYear", this.trackYear);
        savedInstanceState.putString("TrackInfoShoutcast", this.trackShoutcast);
        savedInstanceState.putString("TrackInfoDescription", this.trackDescription);
        savedInstanceState.putBoolean("StartProgressWhenActionReady", this.startProgressWhenReady);
        savedInstanceState.putBoolean("NeedRefreshAction", this.needRefreshAction);
        savedInstanceState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
        savedInstanceState.putString("StatusText", this.statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Asks Audio39431_PlaylistManager to rebuild the playlist from the resource arrays and save it
     * to Audio39431_playlist.json afterwards. A playlist built without tracks but carrying the
     * name and current modes is handed over first through setLoadedPlaylist, then the service
     * starts with the array resource ids. PlaylistManagerReceiver handles the PLAYLIST_EXPANDED or
     * ERROR reply and stops the spinner started here.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.dalvitix.dev10.englishaudiobiblecev.Audio39431.PlaylistManager.action.EXPAND", null, this.getApplicationContext(), Audio39431_PlaylistManager.class);
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.name = "Audio39431/playlist_341947_214224_39431";
        builder.loadMode = Playlist.LoadMode.AUTOMATIC;
        builder.shuffleMode = this.getShuffleMode();
        builder.repeatMode = this.getRepeatMode();
        builder.ownerClassName = this.getClass().getName();
        Audio39431_PlaylistManager.setLoadedPlaylist(builder.build());
        intent.putExtra("com.dalvitix.dev10.englishaudiobiblecev.PlaylistManager.extra.FILES_RES_ID", R.array.Audio39431_track_files);
        intent.putExtra("com.dalvitix.dev10.englishaudiobiblecev.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio39431_track_titles);
        intent.putExtra("com.dalvitix.dev10.englishaudiobiblecev.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio39431_track_descriptions);
        intent.putExtra("com.dalvitix.dev10.englishaudiobiblecev.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio39431_track_types);
        intent.putExtra("com.dalvitix.dev10.englishaudiobiblecev.PlaylistManager.extra.FILENAME", "Audio39431_playlist.json");
        intent.putExtra("com.dalvitix.dev10.englishaudiobiblecev.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        this.startService(intent);
        this.startRefreshAnimation();
    }

    /**
     * Shows this.playlist in the list, scrolls back to the saved position and, when a service
     * instance is known, carries out any pending auto-play request.
     */
    private void refreshPlaylistView() {
        if(this.recyclerView == null) {
            return;
        }

        // The adapter is created once; later calls only swap its playlist, so the RecyclerView
        // keeps its scroll and view state.
        if(this.recyclerView.getAdapter() == null) {
            this.recyclerView.setAdapter(new PlaylistAdapter(this, this, this, this.playlist, R.layout.audio_list_row_audio39431));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter)this.recyclerView.getAdapter();
            if(adapter != null) {
                adapter.setPlaylist(this.playlist);
            }
        }

        SharedPreferences prefs = this.getPreferences(0);
        if(prefs != null) {
            // listIndex is written by savePosition; 0 when nothing has been saved yet.
            int listIndex = prefs.getInt("listIndex", 0);
            if(this.layoutManager != null) {
                this.layoutManager.scrollToPosition(listIndex);
            }
        }

        Playlist servicePlaylist;
        boolean isSame;
        // Auto-play needs both a playlist and a service; when either is missing the request stays
        // for onServiceConnected.
        if(this.playlist != null && this.audioService != null) {
            if(this.autoPlayTrack >= 0) {
                servicePlaylist = this.audioService.getPlaylist();
                isSame = this.playlist.isSamePlaylist(servicePlaylist);
                // Evaluates as isStopped() || (isPaused() && !isSame): the track starts when
                // nothing plays, or when the service is paused on another playlist. A service that
                // is playing, or paused on this same playlist, is left alone, and the request is
                // dropped either way.
                if(this.audioService.isStopped() || this.audioService.isPaused() && !isSame) {
                    this.playTrackAt(this.autoPlayTrack);
                }

                this.autoPlayTrack = -1;
            } else {
                // With neither an explicit track nor a pending auto-play there is nothing to
                // start, and pendingAutoPlay keeps its value.
                if(!this.pendingAutoPlay) {
                    return;
                }

                servicePlaylist = this.audioService.getPlaylist();
                isSame = this.playlist.isSamePlaylist(servicePlaylist);
                if(this.audioService.isStopped() || this.audioService.isPaused() && !isSame) {
                    this.playTrackAt(0);
                }
            }

            this.pendingAutoPlay = false;
        }

    }

    /**
     * Negative positions (RecyclerView.NO_POSITION is -1) are ignored; any other tap starts that
     * row's track and logs a Play event.
     */
    @Override
    public final void onItemClick(int position) {
        if(position >= 0) {
            this.playTrackAt(position);
            Audio39431.getEventName();
            this.getString(R.string.Audio39431_activity_title);
            Analytics.logEvent("Audio", "Play", "Audio39431");
        }
    }

    /**
     * Marks position current in the local playlist and, if the adapter has an item there and a
     * service instance is known, hands the service this playlist and starts it with the play
     * action and the track index. The retry counter and auto-play are reset first, and the title
     * view is dropped so the next refresh rewrites the title. Without a binding the same intent is
     * used to bind; otherwise the controls refresh at once.
     */
    private void playTrackAt(int position) {
        if (this.playlist != null) {
            this.playlist.setCurrentIndex(position);
        }

        AudioItem item = null;
        PlaylistAdapter adapter = (PlaylistAdapter)this.recyclerView.getAdapter();
        if(adapter != null) {
            item = (AudioItem)adapter.getItem(position);
        }

        if(item != null && this.audioService != null) {
            this.audioService.setPlaylist(this.playlist);
            this.audioService.retryCount = 0;
            this.audioService.setAutoPlay(false);
            Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
            intent.putExtra("com.dalvitix.dev10.englishaudiobiblecev.extra.TRACK_INDEX", position);
            this.startService(intent);
            this.trackTitleView = null;
            if(!this.serviceBound) {
                this.bindingInProgress = true;
                this.bindService(intent, this.audioConnection, 1);
            } else {
                this.refreshPlayerState();
            }

        }
    }

    /**
     * Named file shared by the shuffle and repeat settings, separate from getPreferences(0), which
     * holds this activity's list position.
     */
    private SharedPreferences getPrefs() {
        return this.getSharedPreferences("com.dalvitix.dev10.englishaudiobiblecev.AudioActivity", 0);
    }

    /**
     * Applies the mode to the service and the local playlist, updates the indicator, stores the
     * name under REPEAT_MODE with a synchronous commit and shows the message when one is given;
     * menu choices pass null, button taps pass text.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        if(this.audioService != null) {
            this.audioService.setRepeatMode(repeatMode);
        }

        if(this.playlist != null) {
            this.playlist.repeatMode = repeatMode;
        }

        this.updateRepeatIcon(repeatMode);
        SharedPreferences prefs = this.getPrefs();
        if(prefs != null) {
            SharedPreferences.Editor e = prefs.edit();
            if(e != null) {
                e.putString("REPEAT_MODE", repeatMode.name());
                e.commit();
            }
        }

        if(message != null && message.length() > 0) {
            this.showToast(message);
        }

    }

    /**
     * Sets the mode on both playlists and stores it under PLAYLIST_MODE. Turning shuffle on
     * reshuffles the local playlist, and the service playlist only when its order still differs
     * from the local one afterwards.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
        if(this.playlist != null) {
            this.playlist.shuffleMode = shuffleMode;
            if(shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                this.playlist.shuffle();
            }
        }

        Playlist service = null;
        if(this.audioService != null) {
            service = this.audioService.getPlaylist();
        }

        if(service != null) {
            service.shuffleMode = shuffleMode;
            // When both fields refer to the same Playlist object, as after onServiceConnected
            // adopts the service's copy, the orders already agree after the shuffle above, so the
            // list is not shuffled a second time.
            if(shuffleMode == Playlist.ShuffleMode.SHUFFLE && (this.playlist == null || !service.hasSameOrder(this.playlist))) {
                service.shuffle();
            }
        }

        this.updateShuffleIcon(shuffleMode);
        SharedPreferences prefs = this.getPrefs();
        if(prefs != null) {
            SharedPreferences.Editor e = prefs.edit();
            if(e != null) {
                e.putString("PLAYLIST_MODE", shuffleMode.name());
                e.commit();
            }
        }

        if(message != null && message.length() > 0) {
            this.showToast(message);
        }

    }

    /**
     * Reads the stored name, defaulting to OFF when none is stored. Enum.valueOf returns a
     * constant or throws IllegalArgumentException for an unknown name, so the fallback chain below
     * (local playlist, then service, then OFF) is reached only when getPrefs() returns null.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences prefs = this.getPrefs();
        if(prefs != null) {
            repeatMode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }

        if(repeatMode == null) {
            if(this.playlist != null) {
                repeatMode = this.playlist.repeatMode;
            } else if(this.audioService != null) {
                repeatMode = this.audioService.getRepeatMode();
            } else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }

        return repeatMode;
    }

    /**
     * Same scheme as getRepeatMode with key PLAYLIST_MODE and default SEQUENTIAL; the fallback
     * chain runs only when getPrefs() returns null.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;
        SharedPreferences prefs = this.getPrefs();
        if(prefs != null) {
            shuffleMode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        }

        if(shuffleMode == null) {
            if(this.playlist != null) {
                shuffleMode = this.playlist.shuffleMode;
            } else if(this.audioService != null) {
                shuffleMode = this.audioService.getShuffleMode();
            } else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return shuffleMode;
    }

    /**
     * findFirstCompletelyVisibleItemPosition returns -1 when no row is fully visible, for example
     * with an empty list, so 0 is stored instead. The player state name and current track index
     * are stored alongside when a playlist exists.
     */
    private void savePosition() {
        if(this.layoutManager != null) {
            int i = this.layoutManager.findFirstCompletelyVisibleItemPosition();
            if(i == -1) {
                i = 0;
            }

            SharedPreferences prefs = this.getPreferences(0);
            if(prefs != null) {
                SharedPreferences.Editor e = prefs.edit();
                if(e != null) {
                    e.putInt("listIndex", i);
                    if(this.playlist != null) {
                        e.putString("playerState", this.playlist.playerState.name());
                        e.putInt("currentTrack", this.playlist.getCurrentIndex());
                    }

                    e.commit();
                }
            }
        }

    }

    /**
     * Inflates the list menu, pins share to the action bar when enabled, and keeps the refresh
     * item only when needRefreshAction is set; a spinner requested before the menu existed starts
     * here.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = this.getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        if(this.shareMenuEnabled) {
            MenuItem shareMenuItem = menu.findItem(R.id.share);
            if(shareMenuItem != null) {
                // 2 is MenuItem.SHOW_AS_ACTION_ALWAYS.
                shareMenuItem.setShowAsAction(2);
                if(shareMenuItem != null) {
                    shareMenuItem.setShowAsAction(2);
                    shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        if(this.needRefreshAction) {
            // Keeping this reference lets startRefreshAnimation and stopRefreshAnimation expand
            // and collapse its action view later.
            this.refreshMenuItem = menu.findItem(R.id.refresh);
            if(this.startProgressWhenReady) {
                this.startRefreshAnimation();
            }
        } else {
            this.refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.createOptionsMenu(inflater, menu);
    }

    /**
     * Checks the radio items matching the stored modes each time the menu opens, so the submenus
     * reflect changes made with the indicator buttons; for example ONE_TRACK checks
     * repeat_mode_single and SHUFFLE checks shuffle_mode_on.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem menuItem = menu.findItem(R.id.shuffle_mode);
        SubMenu subMenu;
        if(menuItem != null) {
            subMenu = menuItem.getSubMenu();
            if(subMenu != null) {
                Playlist.ShuffleMode shuffleMode = this.getShuffleMode();
                int resourceId = shuffleMode == Playlist.ShuffleMode.SEQUENTIAL?R.id.shuffle_mode_off:R.id.shuffle_mode_on;
                MenuItem menuItem1 = subMenu.findItem(resourceId);
                if(menuItem1 != null) {
                    menuItem1.setChecked(true);
                }
            }
        }

        menuItem = menu.findItem(R.id.repeat_mode);
        if(menuItem != null) {
            subMenu = menuItem.getSubMenu();
            if(subMenu != null) {
                Playlist.RepeatMode repeatMode = this.getRepeatMode();
                int resourceId = R.id.repeat_mode_off;
                switch(repeatMode) {
                    case ONE_TRACK:
                        resourceId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        resourceId = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }

                MenuItem menuItem2 = subMenu.findItem(resourceId);
                if(menuItem2 != null) {
                    menuItem2.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * handled stays false for unknown ids, for the two shuffle items and for repeat items chosen
     * without a playlist; super.onOptionsItemSelected then receives the item as well.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        switch(item.getItemId()) {
            case R.id.goto_current_track:
                // Scrolls to the service's current index only when the service plays this playlist
                // and has a current track; otherwise a long toast says there is none.
                if(this.isPlayingCurrentPlaylist() && this.audioService.getPlaylist().getCurrentIndex() != -1) {
                    this.layoutManager.scrollToPosition(this.audioService.getPlaylist().getCurrentIndex());
                } else {
                    Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                }
                handled = true;
                break;
            case R.id.refresh:
                // The scroll position is saved before the expansion replaces the playlist, so
                // refreshPlaylistView can return to it afterwards.
                this.savePosition();
                this.expandPlaylist();
                Audio39431.getEventName();
                this.getString(R.string.Audio39431_activity_title);
                Analytics.logEvent("Audio", "Refresh", "Audio39431");
                Analytics.logDetail("Audio", "Refresh", null);
                handled = true;
                break;
            case R.id.shuffle_mode_off:
                this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.shuffle_mode_on:
                this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.repeat_mode_off:
                if(playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if(playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_all:
                if(playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            case R.id.share:
                // The message comes from the service's now-playing text and shareable uri when it
                // has a track, otherwise from the local current item, and if both give nothing
                // from a label for currentIndex. Example: now-playing text "Psalm 23" with a
                // shareable uri gives listening_to filled with "Psalm 23", then a space and the
                // uri.
                String sharedMessage = "";
                if(this.audioService != null && this.audioService.hasTrack()) {
                    String nowPlaying = this.audioService.getNowPlayingText();
                    // The no_track string is what the service reports without a real title, so it
                    // is not shared.
                    if(nowPlaying != null && nowPlaying.length() > 0 && !nowPlaying.equals(this.getString(R.string.no_track))) {
                        sharedMessage = this.getString(R.string.listening_to, nowPlaying);
                    }

                    AudioItem audioItem = this.audioService.getCurrentItem();
                    if(audioItem != null && audioItem.hasShareableUri()) {
                        if(sharedMessage.length() > 0) {
                            sharedMessage = sharedMessage + " ";
                        }

                        sharedMessage = sharedMessage + audioItem.uri;
                    }
                } else if(this.playlist != null && this.playlist.getCurrentIndex() != -1) {
                    sharedMessage = this.getNowPlayingText(this.playlist.getCurrentItem());
                }

                if(sharedMessage.length() == 0) {
                    sharedMessage = this.getString(R.string.listening_to, PlaybackLabels.getLabel(this, this.currentIndex));
                }

                // A plain-text ACTION_SEND lets the user pick any app that accepts shared text.
                Intent intent1 = new Intent("android.intent.action.SEND");
                intent1.setType("text/plain");
                intent1.putExtra("android.intent.extra.TEXT", sharedMessage);
                this.startActivity(intent1);
                handled = true;
                break;
            // The stop request goes to the service class as a start intent with its stop action.
            case R.id.stop:
                if(this.audioService != null) {
                    Intent intent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
                    this.startService(intent);
                }

                handled = true;
                break;
            default:
                break;
        }

        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * True only when a service instance is known, a local playlist exists and isSamePlaylist
     * reports that the service holds the same playlist; most updates that flow from the service to
     * the controls are gated on this.
     */
    private boolean isPlayingCurrentPlaylist() {
        return this.audioService != null && this.playlist != null? this.playlist.isSamePlaylist(this.audioService.getPlaylist()):false;
    }

    /**
     * Builds the long-press menu for a row. Each entry's group id names the action (1 ringtone, 2
     * notification sound, 3 alarm sound, 4 share, 6 track info) and its item id is the row
     * position, which onContextItemSelected reads back. The three sound flags start false and
     * share starts true.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position) {
        if(this.playlist != null && this.playlist.isValidIndex(position)) {
            AudioItem audioItem = this.playlist.getItem(position);
            if(audioItem != null) {
                menu.setHeaderTitle(audioItem.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // The ringtone entry appears only on devices with a phone radio, matching the check
            // setAsRingtone repeats later.
            if(this.ringtoneEnabled && hasCellular()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }

            if(this.notificationEnabled) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }

            if(this.alarmEnabled) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }

            if(this.shareEnabled) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }

    }

    /**
     * Dispatches on the group id chosen when the menu was built; the item id carries the track
     * position. Groups 1 to 3 start the permission chain for setting a sound, 4 shares, 6 fetches
     * track info, 11 to 19 drive download, playback and cache actions, and any other group goes to
     * super. Every group handled here returns true even when its preconditions fail.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int index = item.getItemId();
        if(index == -1) {
            return super.onContextItemSelected(item);
        }
        switch(item.getGroupId()) {
            case 1:
                if(this.ringtoneEnabled) {
                    // With write-settings access already granted only the storage permission
                    // remains; otherwise the settings screen comes first and onActivityResult
                    // continues with the storage step.
                    if (canWriteSettings()) {
                        requestStoragePermission(1, index);
                    } else {
                        requestWriteSettingsPermission(1, index);
                    }
                }
                break;
            case 2:
                if(this.notificationEnabled) {
                    if (canWriteSettings()) {
                        requestStoragePermission(2, index);
                    } else {
                        requestWriteSettingsPermission(2, index);
                    }
                }
                break;
            case 3:
                if(this.alarmEnabled) {
                    if (canWriteSettings()) {
                        requestStoragePermission(3, index);
                    } else {
                        requestWriteSettingsPermission(3, index);
                    }
                }
                break;
            case 4:
                if(this.shareEnabled) {
                    Intent intent = null;
                    if(this.playlist != null) {
                        AudioItem selectedItem = this.playlist.getItem(index);
                        if(selectedItem != null) {
                            String sharedMessage = this.getNowPlayingText(selectedItem);
                            if(sharedMessage.length() == 0) {
                                sharedMessage = this.getString(R.string.listening_to, PlaybackLabels.getLabel(this, this.currentIndex));
                            }

                            intent = new Intent("android.intent.action.SEND");
                            intent.setType("text/plain");
                            intent.putExtra("android.intent.extra.TEXT", sharedMessage);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }

                    if(intent != null) {
                        this.startActivity(intent);
                    }
                }
                break;
            case 5:
            case 7:
            case 8:
            case 9:
            case 10:
            default:
                return super.onContextItemSelected(item);
            case 6:
                if(this.playlist != null) {
                    AudioItem infoItem = this.playlist.getItem(index);
                    if(infoItem != null) {
                        infoItem.type.isLiveStream();
                        // trackInfoItem must be set before showDialog(3): onPrepareDialog reads it
                        // to start the fetch.
                        this.trackInfoItem = infoItem;
                        this.showDialog(3);
                    }
                }
                break;
            case 11:
                if(this.playlist != null) {
                    AudioItem playItem = this.playlist.getItem(index);
                    // Only downloadable, non-live items can be downloaded and then played.
                    if(playItem != null && playItem.isDownloadable() && !playItem.type.isLiveStream()) {
                        // Distinct request codes keep the two PendingIntents apart: with flags 0,
                        // a PendingIntent that differs from an existing one only in its extras
                        // would be matched to it and reuse the old extras.
                        int requestCode = IdGenerator.next();
                        Playlist pl = this.playlist;
                        String trackTitle = playItem.title;
                        // The play request is prepared now and handed to the cache service as the
                        // auto-play PendingIntent; it carries the track index, player type,
                        // playlist id, the manager's action prefix, the title when there is one
                        // and a PendingIntent that loads Audio39431_playlist.json.
                        Intent playIntent = new Intent("com.dalvitix.dev10.englishaudiobiblecev.audio.action.PLAY", null, this, AudioService.class);
                        playIntent.putExtra("com.dalvitix.dev10.englishaudiobiblecev.extra.TRACK_INDEX", index);
                        playIntent.putExtra("com.dalvitix.dev10.englishaudiobiblecev.extra.PLAYER_TYPE", 0);
                        if(pl != null) {
                            playIntent.putExtra("com.dalvitix.dev10.englishaudiobiblecev.extra.PLAYLIST_ID", pl.id);
                        }

                        playIntent.putExtra("com.dalvitix.dev10.englishaudiobiblecev.extra.PLAYLIST_MANAGER_PREFIX", Audio39431_PlaylistManager.getActionPrefix());
                        if(trackTitle != null && !trackTitle.isEmpty()) {
                            playIntent.putExtra("com.dalvitix.dev10.englishaudiobiblecev.extra.TITLE", trackTitle);
                        }

                        Intent intent1 = Audio39431_PlaylistManager.createLoadIntent(this, "Audio39431_playlist.json");
                        playIntent.putExtra("com.dalvitix.dev10.englishaudiobiblecev.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), intent1, 0));
                        PendingIntent playPendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                        if(playPendingIntent != null) {
                            // A known cache service instance is called directly; otherwise the
                            // same request is sent as a DOWNLOAD start intent with the same
                            // auto-play PendingIntent.
                            if(this.audioCacheService != null) {
                                this.audioCacheService.downloadFile(playItem.uri, false, true, playPendingIntent);
                            } else {
                                Intent intent = new Intent("com.dalvitix.dev10.englishaudiobiblecev.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.dalvitix.dev10.englishaudiobiblecev.extra.FROM_URI", playItem.uri);
                                intent.putExtra("com.dalvitix.dev10.englishaudiobiblecev.extra.AUTOPLAY", true);
                                intent.putExtra("com.dalvitix.dev10.englishaudiobiblecev.extra.AUTOPLAY_INTENT", playPendingIntent);
                                this.startService(intent);
                            }

                            Audio39431.getEventName();
                            this.getString(R.string.Audio39431_activity_title);
                            Analytics.logEvent("Audio", "Play", "Audio39431");
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            case 12:
                if(this.playlist != null) {
                    AudioItem downloadItem = this.playlist.getItem(index);
                    if(downloadItem != null && downloadItem.isDownloadable() && !downloadItem.type.isLiveStream()) {
                        if(this.audioCacheService != null) {
                            this.audioCacheService.downloadFile(downloadItem.uri);
                        } else {
                            Intent intent = new Intent("com.dalvitix.dev10.englishaudiobiblecev.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.dalvitix.dev10.englishaudiobiblecev.extra.FROM_URI", downloadItem.uri);
                            intent.putExtra("com.dalvitix.dev10.englishaudiobiblecev.extra.AUTOPLAY", false);
                            this.startService(intent);
                        }
                    }
                }
                break;
            case 13:
                if(this.playlist != null && this.audioCacheService != null) {
                    AudioItem cancelItem = this.playlist.getItem(index);
                    if(cancelItem != null) {
                        this.audioCacheService.cancelDownload(cancelItem.uri);
                    }
                }
                break;
            case 14:
                this.playTrackAt(index);
                Audio39431.getEventName();
                this.getString(R.string.Audio39431_activity_title);
                Analytics.logEvent("Audio", "Play", "Audio39431");
                break;
            case 15:
                this.playTrackAt(index);
                Audio39431.getEventName();
                this.getString(R.string.Audio39431_activity_title);
                Analytics.logEvent("Audio", "Play", "Audio39431");
                break;
            case 16:
                // Pause and stop act only when the row is the current track of this playlist in
                // the service; for any other row nothing is sent.
                boolean canPause = this.audioService != null && this.playlist != null && this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(index);
                if(canPause) {
                    this.audioService.retryCount = 0;
                    this.audioService.setAutoPlay(false);
                    Intent pauseIntent = new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass());
                    this.startService(pauseIntent);
                }
                break;
            case 17:
                boolean canStop = this.audioService != null && this.playlist != null && this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(index);
                if(canStop) {
                    this.audioService.retryCount = 0;
                    this.audioService.setAutoPlay(false);
                    Intent stopIntent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
                    this.startService(stopIntent);
                }
                break;
            case 18:
                // If the row is the service's current track, playback jumps to 0 and its stored
                // cache progress is reset; for any other row only the stored progress is reset,
                // which requires the cache service. The list redraws when either happened so
                // progress indicators follow.
                boolean rewound = false;
                if(this.audioService != null && this.playlist != null) {
                    rewound = this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(index);
                    if(rewound) {
                        this.audioService.retryCount = 0;
                        this.audioService.setAutoPlay(false);
                        this.audioService.seekTo(0);
                        if(this.audioCacheService != null) {
                            this.audioCacheService.setProgress(this.playlist.getUri(index), 0);
                        }

                        rewound = true;
                    } else if(this.audioCacheService != null) {
                        this.audioCacheService.setProgress(this.playlist.getUri(index), 0);
                        rewound = true;
                    }

                    if(rewound) {
                        RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                        if(adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            case 19:
                if(this.playlist != null) {
                    AudioItem deleteItem = this.playlist.getItem(index);
                    if(deleteItem != null) {
                        // A known cache service deletes the cached file directly; otherwise a
                        // DELETE start intent with the item's uri does it.
                        if(this.audioCacheService != null) {
                            this.audioCacheService.deleteFile(deleteItem.uri);
                        } else {
                            Intent intent = new Intent("com.dalvitix.dev10.englishaudiobiblecev.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.dalvitix.dev10.englishaudiobiblecev.extra.FROM_URI", deleteItem.uri);
                            this.startService(intent);
                        }
                    }
                }
                break;
        }
        return true;
    }

    /**
     * Second step of the sound chain. Remembers the request, then sets the sound at once if
     * WRITE_EXTERNAL_STORAGE is already granted (checkSelfPermission returns 0), explains first in
     * a dialog whose OK triggers the system request when Android suggests a rationale, or requests
     * directly otherwise. The request code equals type (1, 2 or 3) so onRequestPermissionsResult
     * knows which sound to set.
     */
    private void requestStoragePermission(int type, int index) {
        this.pendingPermissionType = type;
        this.pendingTrackIndex = index;
        if(android.support.v4.content.ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != 0) {
            if(ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                this.showConfirmDialog(this.getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    public final void onClick(DialogInterface dialog, int which) {
                        switch(which) {
                            // -1 is BUTTON_POSITIVE and -2 BUTTON_NEGATIVE; the pending request
                            // survives only an OK, every other outcome clears it.
                            case -1:
                                ActivityCompat.requestPermissions(Audio39431.this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, Audio39431.this.pendingPermissionType);
                                break;
                            default:
                                Audio39431.this.pendingPermissionType = -1;
                                Audio39431.this.pendingTrackIndex = -1;
                                return;
                            case -2:
                                Audio39431.this.pendingPermissionType = -1;
                                Audio39431.this.pendingTrackIndex = -1;
                        }

                    }
                }, new DialogInterface.OnCancelListener() {
                    public final void onCancel(DialogInterface dialog) {
                        Audio39431.this.pendingPermissionType = -1;
                        Audio39431.this.pendingTrackIndex = -1;
                    }
                });
                return;
            }

            ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, type);
        } else {
            // RingtoneManager types are 1 ringtone, 2 notification and 4 alarm, so request type 3
            // maps to TYPE_ALARM.
            switch(type) {
                case 1:
                    this.setAsRingtone(index, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    this.setAsRingtone(index, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    this.setAsRingtone(index, RingtoneManager.TYPE_ALARM);
            }

            this.pendingPermissionType = -1;
            this.pendingTrackIndex = -1;
        }

    }

    /**
     * Both buttons share clickListener, which tells them apart by its which argument; dismissing
     * by back or outside tap goes to cancelListener.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener) {
        (new android.support.v7.app.AlertDialog.Builder(this)).setMessage(message).setPositiveButton(android.R.string.ok, clickListener).setNegativeButton(android.R.string.cancel, clickListener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * grantResults is empty when the request was interrupted, and 0 is PERMISSION_GRANTED; on a
     * grant the stored track index gets the sound that matches the request code. The pending
     * fields are cleared afterwards whatever the outcome, including for codes passed to super.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch(requestCode) {
            case 1:
                if(grantResults.length > 0 && grantResults[0] == 0) {
                    this.setAsRingtone(this.pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if(grantResults.length > 0 && grantResults[0] == 0) {
                    this.setAsRingtone(this.pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if(grantResults.length > 0 && grantResults[0] == 0) {
                    this.setAsRingtone(this.pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }

        this.pendingPermissionType = -1;
        this.pendingTrackIndex = -1;
    }

    /**
     * First step when the app may not modify system settings: after the user agrees, opens the
     * system write-settings screen for this package with request code 50, and onActivityResult
     * checks the permission on return before moving to the storage step.
     */
    private void requestWriteSettingsPermission(final int type, int index) {
        this.pendingPermissionType = type;
        this.pendingTrackIndex = index;

        this.showConfirmDialog(this.getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener(){
            public final void onClick(DialogInterface dialog, int which) {
                switch(which) {
                    case -1:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.dalvitix.dev10.englishaudiobiblecev"));
                        Audio39431.this.startActivityForResult(intent, WRITE_SETTINGS_REQUEST_CODE);
                        return;
                    default:
                        Audio39431.this.pendingPermissionType = -1;
                        Audio39431.this.pendingTrackIndex = -1;
                        return;
                    case -2:
                        Audio39431.this.pendingPermissionType = -1;
                        Audio39431.this.pendingTrackIndex = -1;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            public final void onCancel(DialogInterface dialog) {
                Audio39431.this.pendingPermissionType = -1;
                Audio39431.this.pendingTrackIndex = -1;
            }
        });
    }

    /**
     * Settings.System.canWrite exists from API 23; below that the permission is granted at install
     * time, so true is returned.
     */
    private boolean canWriteSettings() {
        return Build.VERSION.SDK_INT >= 23? Settings.System.canWrite(this):true;
    }

    /**
     * Clears the fetch state, then on the main thread replaces the progress dialog (3) with the
     * info dialog (2). For a live stream with real metadata the song title follows the item title
     * after a blank line and the Shoutcast section lists status, listeners and bitrate; otherwise
     * only the item title is used and the Shoutcast section is empty. Artist, album and year are
     * emptied on every path, and the description comes from the item.
     */
    void showTrackInfo(final AudioItem item, final StreamMetadata streamMetadata) {
        this.trackInfoTask = null;
        this.trackInfoItem = null;
        if(this.handler != null) {
            this.handler.post(new Runnable() {
                public final void run() {
                    Audio39431.this.removeDialog(3);
                    // StreamMetadata.empty() is compared by reference, so only that shared
                    // instance counts as no metadata.
                    if(streamMetadata != null && StreamMetadata.empty() != streamMetadata) {
                        String lineSeparator = System.getProperty("line.separator");
                        if(streamMetadata.getSongTitle().length() > 0) {
                            // Example: item title "Radio One" and song "Hymn" give "Radio One",
                            // two line separators, then "Hymn".
                            Audio39431.this.trackTitle = item.title + lineSeparator + lineSeparator + streamMetadata.getSongTitle();
                        } else {
                            Audio39431.this.trackTitle = item.title;
                        }

                        Audio39431.this.trackShoutcast = Audio39431.this.getString(streamMetadata.status != 0?R.string.metadata_status_online:R.string.metadata_status_offline) + lineSeparator + Audio39431.this.getString(R.string.metadata_current_listeners, new Object[]{Integer.valueOf(streamMetadata.currentListeners), Integer.valueOf(streamMetadata.uniqueListeners)}) + lineSeparator + Audio39431.this.getString(R.string.metadata_peak_listeners, new Object[]{Integer.valueOf(streamMetadata.peakListeners)}) + lineSeparator + Audio39431.this.getString(R.string.metadata_max_listeners, new Object[]{Integer.valueOf(streamMetadata.maxListeners)}) + lineSeparator + Audio39431.this.getString(R.string.metadata_bitrate, new Object[]{Integer.valueOf(streamMetadata.bitrate)});
                    } else {
                        Audio39431.this.trackTitle = item.title;
                        Audio39431.this.trackShoutcast = "";
                    }

                    Audio39431.this.trackArtist = "";
                    Audio39431.this.trackAlbum = "";
                    Audio39431.this.trackYear = "";
                    Audio39431.this.trackDescription = item.description;
                    Audio39431.this.trackInfoScrollY = 0;
                    Audio39431.this.showingTrackInfo = true;
                    Audio39431.this.showDialog(2);
                    // Logs whether the item's uri differs from lastBadHtml, as hasNewMetadata
                    // decides.
                    if(Audio39431.this.hasNewMetadata(item.uri)) {
                        Analytics.logDetail("Audio", "Show Track Info", "Valid 7.html");
                    } else {
                        Analytics.logDetail("Audio", "Show Track Info", "Invalid 7.html");
                    }

                }
            });
        }

    }

    /**
     * False for a null path and for the path recorded in lastBadHtml; onPrepareDialog then skips
     * fetching such a live stream and shows its info with empty metadata.
     */
    private boolean hasNewMetadata(String path) {
        return path != null && !path.equals(this.lastBadHtml);
    }

    /**
     * Managed dialogs: 2 shows track info in the inflated audio_track_info view, kept in
     * trackInfoView for onPrepareDialog and onSaveInstanceState; 3 is an indeterminate progress
     * dialog whose cancel aborts the running fetch.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch(id) {
            case 2:
                this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = (new android.support.v7.app.AlertDialog.Builder(this)).setTitle(R.string.track_info_dialog_title).setView(this.trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    public final void onClick(DialogInterface dialog, int which) {
                        Audio39431.this.showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    public final void onCancel(DialogInterface dialog) {
                        Audio39431.this.showingTrackInfo = false;
                    }
                }).create();
                break;
            case 3:
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(this.getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    public final void onCancel(DialogInterface dialog) {
                        if(Audio39431.this.trackInfoTask != null) {
                            Audio39431.this.trackInfoTask.cancel(true);
                            Audio39431.this.trackInfoTask = null;
                            Audio39431.this.trackInfoItem = null;
                            // removeDialog discards the managed instance, so the next
                            // showDialog(3) builds a fresh one.
                            Audio39431.this.removeDialog(3);
                        }

                    }
                });
                break;
            default:
                dialog = super.onCreateDialog(id);
        }

        return dialog;
    }

    /**
     * Runs before each show. For 2 it fills each section (artist, album, year, Shoutcast,
     * description), hiding heading, divider line and text when the value is empty. For 3 it starts
     * the fetch that suits the item: MediaLoader for live streams with new metadata,
     * AssetTrackInfoTask for packaged assets, RemoteMetadataTask otherwise; the task is kept in
     * trackInfoTask so cancel and onDestroy can stop it.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        TextView titleView;
        TextView textView;
        if(id == 2) {
            if(this.showingTrackInfo && this.trackInfoView != null) {
                titleView = (TextView)this.trackInfoView.findViewById(R.id.title_text);
                if(titleView != null) {
                    if(this.trackTitle != null && this.trackTitle.length() > 0) {
                        titleView.setText(this.trackTitle);
                    } else {
                        titleView.setText(this.getString(R.string.track_has_no_title));
                    }
                }

                View headingView = this.trackInfoView.findViewById(R.id.artist_heading);
                View lineView = this.trackInfoView.findViewById(R.id.artist_line);
                textView = (TextView)this.trackInfoView.findViewById(R.id.artist_text);
                if(this.trackArtist != null && this.trackArtist.length() > 0) {
                    if(headingView != null) {
                        headingView.setVisibility(View.VISIBLE);
                    }

                    if(lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }

                    if(textView != null) {
                        textView.setText(this.trackArtist);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if(headingView != null) {
                        headingView.setVisibility(View.GONE);
                    }

                    if(lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }

                    if(textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                headingView = this.trackInfoView.findViewById(R.id.album_heading);
                lineView = this.trackInfoView.findViewById(R.id.album_line);
                textView = (TextView)this.trackInfoView.findViewById(R.id.album_text);
                if(this.trackAlbum != null && this.trackAlbum.length() > 0) {
                    if(headingView != null) {
                        headingView.setVisibility(View.VISIBLE);
                    }

                    if(lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }

                    if(textView != null) {
                        textView.setText(this.trackAlbum);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if(headingView != null) {
                        headingView.setVisibility(View.GONE);
                    }

                    if(lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }

                    if(textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                headingView = this.trackInfoView.findViewById(R.id.year_heading);
                lineView = this.trackInfoView.findViewById(R.id.year_line);
                textView = (TextView)this.trackInfoView.findViewById(R.id.year_text);
                if(this.trackYear != null && this.trackYear.length() > 0) {
                    if(headingView != null) {
                        headingView.setVisibility(View.VISIBLE);
                    }

                    if(lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }

                    if(textView != null) {
                        textView.setText(this.trackYear);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if(headingView != null) {
                        headingView.setVisibility(View.GONE);
                    }

                    if(lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }

                    if(textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                headingView = this.trackInfoView.findViewById(R.id.shoutcast_heading);
                lineView = this.trackInfoView.findViewById(R.id.shoutcast_line);
                textView = (TextView)this.trackInfoView.findViewById(R.id.shoutcast_text);
                if(this.trackShoutcast != null && this.trackShoutcast.length() > 0) {
                    if(headingView != null) {
                        headingView.setVisibility(View.VISIBLE);
                    }

                    if(lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }

                    if(textView != null) {
                        textView.setText(this.trackShoutcast);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if(headingView != null) {
                        headingView.setVisibility(View.GONE);
                    }

                    if(lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }

                    if(textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                headingView = this.trackInfoView.findViewById(R.id.description_heading);
                lineView = this.trackInfoView.findViewById(R.id.description_line);
                titleView = (TextView)this.trackInfoView.findViewById(R.id.description_text);
                if(this.trackDescription != null && this.trackDescription.length() > 0) {
                    if(headingView != null) {
                        headingView.setVisibility(View.VISIBLE);
                    }

                    if(lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }

                    if(titleView != null) {
                        titleView.setText(this.trackDescription);
                        titleView.setVisibility(View.VISIBLE);
                        final ScrollView scrollView = (ScrollView)this.trackInfoView.findViewById(R.id.scrollview);
                        if(scrollView != null) {
                            // Posted so the saved offset is applied after the dialog has laid out
                            // its text; scrolling earlier would be limited by a content height not
                            // yet measured.
                            scrollView.post(new Runnable() {
                                public final void run() {
                                    scrollView.scrollTo(0, Audio39431.this.trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if(headingView != null) {
                        headingView.setVisibility(View.GONE);
                    }

                    if(lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }

                    if(titleView != null) {
                        titleView.setVisibility(View.GONE);
                    }
                }
            }
        } else if(id == 3) {
            AudioItem infoItem = this.trackInfoItem;
            if(infoItem != null) {
                if(infoItem.type.isLiveStream()) {
                    if(this.hasNewMetadata(infoItem.uri)) {
                        this.trackInfoItem = infoItem;
                        Audio39431ResultListener streamCallback = new Audio39431ResultListener(this, infoItem);
                        MediaLoader streamTask = new MediaLoader(streamCallback);
                        this.trackInfoTask = streamTask;
                        streamTask.execute(new String[]{infoItem.uri});
                    } else {
                        this.showTrackInfo(infoItem, StreamMetadata.empty());
                    }
                } else {
                    this.trackInfoItem = infoItem;
                    Audio39431MetadataCallback infoCallback = new Audio39431MetadataCallback(this, infoItem);
                    if(infoItem.isAsset()) {
                        AssetTrackInfoTask assetTask = new AssetTrackInfoTask(infoCallback);
                        this.trackInfoTask = assetTask;

                        try {
                            // Asset uris are relative to the playlist folder: folder "audio" and
                            // uri "gen01.mp3" open "audio/gen01.mp3"; a null or empty folder uses
                            // the uri unchanged.
                            String assetPath = infoItem.uri;
                            String folder = this.playlist != null ? this.playlist.folder : null;
                            if(folder != null && !"".equals(folder)) {
                                assetPath = folder + "/" + assetPath;
                            }

                            AssetFileDescriptor descriptor = this.getAssets().openFd(assetPath);
                            assetTask.execute(new AssetFileDescriptor[]{descriptor});
                        } catch (IOException e) {
                            e.printStackTrace();
                            this.trackInfoTask = null;
                            this.trackInfoItem = null;
                            if(this.handler != null) {
                                this.handler.post(new Audio39431ErrorRunnable(this, infoItem));
                            }
                        }
                    } else {
                        RemoteMetadataTask task = new RemoteMetadataTask(infoCallback);
                        this.trackInfoTask = task;
                        task.execute(new String[]{infoItem.uri});
                    }
                }
            } else {
                // Without an item there is nothing to fetch; a toast runnable is posted and the
                // case is logged.
                if(this.handler != null) {
                    this.handler.post(new Audio39431ToastRunnable(this));
                }

                Analytics.logDetail("Audio", "Show Track Info", "Error (AudioItem null)");
            }
        }

    }

    /**
     * Back from the write-settings screen: if access is now granted and a request is pending,
     * continues with the storage permission step; if not, the pending request is dropped. Every
     * result also reaches super.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if(requestCode == WRITE_SETTINGS_REQUEST_CODE) {
            if(this.canWriteSettings()) {
                if(this.pendingPermissionType != -1 && this.pendingTrackIndex != -1) {
                    this.requestStoragePermission(this.pendingPermissionType, this.pendingTrackIndex);
                }
            } else {
                this.pendingPermissionType = -1;
                this.pendingTrackIndex = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * getPhoneType 0 is PHONE_TYPE_NONE, so devices without a phone radio return false; a missing
     * TelephonyManager counts as having one.
     */
    private boolean hasCellular() {
        TelephonyManager telephonyManager = (TelephonyManager)this.getSystemService(TELEPHONY_SERVICE);
        return telephonyManager == null || telephonyManager.getPhoneType() != 0;
    }

    /**
     * Checks in order that external storage is mounted, a playlist exists, the index gives an
     * item, the item is not a live stream and, for ringtones, the device has a phone radio; each
     * failure shows a long toast naming the problem. When all pass, SetRingtoneService receives
     * the item, the playlist folder and the RingtoneManager type.
     */
    private void setAsRingtone(int index, int ringtoneType) {
        String state = Environment.getExternalStorageState();
        if("mounted".equals(state)) {
            if(this.playlist != null) {
                AudioItem audioItem = null;
                if(this.playlist.isValidIndex(index)) {
                    audioItem = this.playlist.getItem(index);
                }

                if(audioItem != null) {
                    if(audioItem.type.isLiveStream()) {
                        Toast.makeText(this, this.getString(R.string.unable_to_set_live_stream, this.getTypeLabel(ringtoneType)), Toast.LENGTH_LONG).show();
                    } else if(!hasCellular() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    } else {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.dalvitix.dev10.englishaudiobiblecev.SetRingtoneService.AUDIO_ITEM", audioItem);
                        intent.putExtra("com.dalvitix.dev10.englishaudiobiblecev.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
                        intent.putExtra("com.dalvitix.dev10.englishaudiobiblecev.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                        this.startService(intent);
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, this.getString(R.string.unable_to_set_no_external_storage, new Object[]{this.getTypeLabel(ringtoneType)}), Toast.LENGTH_LONG).show();
        }

    }

    /**
     * Takes a RingtoneManager type (TYPE_RINGTONE 1, TYPE_NOTIFICATION 2, TYPE_ALARM 4); any other
     * value, 3 included, throws IllegalArgumentException.
     */
    private String getTypeLabel(int ringtoneType) {
        switch(ringtoneType) {
            case 1:
                return this.getString(R.string.ringtone);
            case 2:
                return this.getString(R.string.notification_sound);
            case 3:
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
            case 4:
                return this.getString(R.string.alarm_sound);
        }
    }

    /**
     * Returns listening_to filled with a description of item. Without a title the uri is used;
     * with one, any non-empty album, artist and year follow in parentheses, comma-separated in
     * that order. Example: title "Genesis 1", no album, artist "Narrator", year "2011" gives
     * "Genesis 1 (Narrator, 2011)". A null item, or one with neither title nor uri, fills the
     * format with an empty string.
     */
    private String getNowPlayingText(AudioItem item) {
        String nowPlayingText = "";
        String itemDetails;
        if(item != null) {
            String title = item.title;
            if(title == null || title.length() <= 0) {
                String url = item.uri;
                if(url != null && url.length() > 0) {
                    nowPlayingText = item.uri;
                }
            } else {
                itemDetails = item.album;
                String artist = item.artist;
                String year = item.year;
                boolean blnHasAlbum = itemDetails != null && itemDetails.length() > 0;
                boolean blnHasArtist = artist != null && artist.length() > 0;
                boolean blnHasYear = year != null && year.length() > 0;
                if(blnHasAlbum || blnHasArtist || blnHasYear) {
                    title = title + " (";
                    if(blnHasAlbum) {
                        title = title + itemDetails;
                        if(blnHasArtist) {
                            title = title + ", " + artist;
                        }

                        if(blnHasYear) {
                            title = title + ", " + year;
                        }
                    } else if(blnHasArtist) {
                        title = title + artist;
                        if(blnHasYear) {
                            title = title + ", " + year;
                        }
                    } else if(blnHasYear) {
                        title = title + year;
                    }

                    title = title + ")";
                }

                // A shareable uri is appended after a space; the space is skipped when the title
                // part is empty.
                String nowPlayingITemdetails = item.hasShareableUri() ? (title.length() > 0 ? title + " " : title) + item.uri : title;
                nowPlayingText = nowPlayingITemdetails;
            }
        }

        itemDetails = this.getString(R.string.listening_to, nowPlayingText);
        return itemDetails;
    }

    /**
     * Dispatches control bar taps by view id.
     */
    @Override
    public void onClick(View view) {
        if(view != null) {
            int viewId = view.getId();
            if(viewId == R.id.play) {
                if(this.audioService != null) {
                    this.audioService.setPlaylist(this.playlist);
                    this.audioService.retryCount = 0;
                    Intent intent = new Intent(this.audioService.getPlayAction(), null, this, audioService.getClass());
                    // Play starts the local playlist's current index, or 0 when there is no local
                    // playlist.
                    int i = this.playlist != null?this.playlist.getCurrentIndex():0;
                    intent.putExtra("com.dalvitix.dev10.englishaudiobiblecev.extra.TRACK_INDEX", i);
                    intent.putExtra("com.dalvitix.dev10.englishaudiobiblecev.extra.PLAYER_TYPE", 0);
                    this.startService(intent);
                    Audio39431.getEventName();
                    this.getString(R.string.Audio39431_activity_title);
                    Analytics.logEvent("Audio", "Play", "Audio39431");
                }
            } else if(viewId == R.id.pause) {
                if(this.audioService != null) {
                    Intent pauseIntent = new Intent(this.audioService.getPauseAction(), (Uri)null, this, this.audioService.getClass());
                    this.startService(pauseIntent);
                }
            } else if(viewId == R.id.stop) {
                if(this.audioService != null) {
                    Intent stopIntent = new Intent(this.audioService.getStopAction(), (Uri)null, this, this.audioService.getClass());
                    this.startService(stopIntent);
                }
            } else {
                Intent skipIntent;
                if(viewId == R.id.prev) {
                    // When the service plays this playlist the skip goes to the service; otherwise
                    // only the local selection moves and the list redraws, so the next play starts
                    // from there.
                    if(this.isPlayingCurrentPlaylist()) {
                        skipIntent = new Intent(this.audioService.getPreviousAction(), (Uri)null, this, this.audioService.getClass());
                        this.startService(skipIntent);
                    } else if(this.playlist != null) {
                        this.playlist.previous();
                        RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                        if(adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                } else if(viewId == R.id.next) {
                    if(this.isPlayingCurrentPlaylist()) {
                        skipIntent = new Intent(this.audioService.getNextAction(), (Uri)null, this, this.audioService.getClass());
                        this.startService(skipIntent);
                    } else if(this.playlist != null) {
                        this.playlist.next(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                        if(adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                } else if(viewId == R.id.indicator_shuffle) {
                    // Toggles between SEQUENTIAL and SHUFFLE and confirms the new state with a
                    // toast.
                    Playlist.ShuffleMode shuffleMode = this.getShuffleMode();
                    if(shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                        this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, this.getString(R.string.audio_shuffle_is_on));
                    } else {
                        this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, this.getString(R.string.audio_shuffle_is_off));
                    }
                } else if(viewId == R.id.indicator_repeat) {
                    // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast for each
                    // step.
                    Playlist.RepeatMode repeatMode = this.getRepeatMode();
                    switch(repeatMode) {
                        case OFF:
                            this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, this.getString(R.string.repeating_current_song));
                            break;
                        case ONE_TRACK:
                            this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, this.getString(R.string.repeating_all_songs));
                            break;
                        case ALL_TRACKS:
                            this.setRepeatMode(Playlist.RepeatMode.OFF, this.getString(R.string.repeat_is_off));
                            break;
                        default:
                            break;
                    }
                }
            }

        }
    }

    /**
     * Expanding the refresh item's action view shows the spinner. Without a menu item yet the
     * request is remembered in startProgressWhenReady, which onCreateOptionsMenu honours and
     * onSaveInstanceState keeps.
     */
    private void startRefreshAnimation() {
        if(this.refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(this.refreshMenuItem);
            this.startProgressWhenReady = false;
        } else {
            this.startProgressWhenReady = true;
        }
    }

    /**
     * Clears any deferred request too, so a later onCreateOptionsMenu does not restart the
     * spinner.
     */
    private void stopRefreshAnimation() {
        if(this.refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(this.refreshMenuItem);
        }

        this.startProgressWhenReady = false;
    }

    /**
     * Rebuilds the control bar from the service. When it plays this playlist: enables the seek bar
     * with the track duration as maximum, shows position and total time (0:00 when the service
     * returns -1), refreshes the title if needed, starts the one-second progress loop while
     * playing and installs the seek listener. Otherwise everything resets to the stopped look with
     * the no_track title, the blinking stops and the list redraws.
     */
    private void refreshPlayerState() {
        this.seekBar = (SeekBar)this.findViewById(R.id.seekbar);
        if(this.seekBar != null) {
            if(this.audioService != null && this.isPlayingCurrentPlaylist()) {
                this.seekBar.setEnabled(true);
                if(this.audioService.hasTrack()) {
                    this.seekBar.setMax(this.audioService.getDuration());
                    // The title is rewritten only when the view was just dropped, nothing was set,
                    // or it still shows no_track, so stream text or an error message set by the
                    // receiver survives routine refreshes.
                    if(this.trackTitleView == null || this.statusText == null || this.statusText.equals(this.getString(R.string.no_track))) {
                        this.setTrackTitle(this.audioService.getNowPlayingText());
                    }

                    int position = this.audioService.getCurrentPosition();
                    // -1 from the service means no position is known yet, so the bar and label
                    // show zero.
                    if(position != -1) {
                        this.seekBar.setProgress(position);
                        this.setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        this.seekBar.setProgress(0);
                        this.setCurrentTimeText("0:00");
                    }

                    int duration = this.audioService.getDuration();
                    if(duration != -1) {
                        this.setTotalTimeText(TimeFormatter.format(duration));
                    } else {
                        this.setTotalTimeText("0:00");
                    }

                    // progressUpdater reposts itself each second only while the service reports
                    // playing, so the loop ends on its own after a pause or stop.
                    if(this.audioService.isPlaying()) {
                        this.seekBar.postDelayed(this.progressUpdater, 1000L);
                    }
                } else {
                    this.seekBar.setProgress(0);
                }

                this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        // Only user drags seek; setProgress calls from the progress loop and the
                        // receiver also reach this listener and must not seek back.
                        if(fromUser) {
                            if(Audio39431.this.audioService != null) {
                                // With another playlist in the service the time label still
                                // follows the thumb but no seek is sent.
                                if(Audio39431.this.isPlayingCurrentPlaylist()) {
                                    Audio39431.this.audioService.seekTo(progress);
                                }

                                Audio39431.this.setCurrentTimeText(TimeFormatter.format(progress));
                            }
                        }

                    }

                    public final void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    public final void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });

                this.setPlayPauseVisible(this.audioService.isPlaying());
            } else {
                this.seekBar.setEnabled(false);
                this.seekBar.setProgress(0);
                this.setPlayPauseVisible(false);
                this.setCurrentTimeText("0:00");
                this.setTotalTimeText("0:00");
                this.setTrackTitle(this.getString(R.string.no_track));
                this.stopBlinking();
                RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                if(adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

    }

    /**
     * Asks the playlist manager to load Audio39431_playlist.json, passing milliseconds as the
     * maximum age; PlaylistManagerReceiver handles the LOADED or NOT_LOADED reply.
     */
    private void loadPlaylist(long milliseconds) {
        Intent intent = new Intent("com.dalvitix.dev10.englishaudiobiblecev.Audio39431.PlaylistManager.action.LOAD", null, this, Audio39431_PlaylistManager.class);
        intent.putExtra("com.dalvitix.dev10.englishaudiobiblecev.PlaylistManager.extra.FILENAME", "Audio39431_playlist.json");
        intent.putExtra("com.dalvitix.dev10.englishaudiobiblecev.PlaylistManager.extra.MAX_AGE_MILLISECS", milliseconds);
        this.startService(intent);
    }

    /**
     * The intent carries only the file name, so the playlist itself is handed over through
     * setLoadedPlaylist before the SAVE request starts.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.dalvitix.dev10.englishaudiobiblecev.Audio39431.PlaylistManager.action.SAVE", null, this, Audio39431_PlaylistManager.class);
        intent.putExtra("com.dalvitix.dev10.englishaudiobiblecev.PlaylistManager.extra.FILENAME", "Audio39431_playlist.json");
        Audio39431_PlaylistManager.setLoadedPlaylist(this.playlist);
        this.startService(intent);
    }

    /**
     * Exactly one of play and pause is visible: pause only when playing is true and the service
     * plays this playlist, play in every other case.
     */
    private void setPlayPauseVisible(boolean playing) {
        boolean blnPlaying = playing && this.isPlayingCurrentPlaylist();
        if(this.playButton == null) {
            this.playButton = (ImageButton)this.findViewById(R.id.play);
        }

        if(this.playButton != null) {
            if(blnPlaying) {
                this.playButton.setVisibility(View.GONE);
            } else {
                this.playButton.setVisibility(View.VISIBLE);
            }
        }

        if(this.pauseButton == null) {
            this.pauseButton = (ImageButton)this.findViewById(R.id.pause);
        }

        if(this.pauseButton != null) {
            if(blnPlaying) {
                this.pauseButton.setVisibility(View.VISIBLE);
            } else {
                this.pauseButton.setVisibility(View.GONE);
            }
        }

    }

    /**
     * Shuffle on tints the indicator with the accent; off, and any other value, restores the plain
     * shuffle drawable in the icon colour.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode mode) {
        ImageButton shuffleButton = (ImageButton)this.findViewById(R.id.indicator_shuffle);
        if(shuffleButton != null) {
            switch(mode) {
                case SEQUENTIAL:
                    shuffleButton.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(this.iconColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    shuffleButton.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    shuffleButton.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(this.iconColor, PorterDuff.Mode.SRC_IN);
            }
        }

    }

    /**
     * ONE_TRACK shows the repeat-one drawable, the others the plain repeat drawable; ONE_TRACK and
     * ALL_TRACKS end up tinted with the accent, OFF and any other value with the icon colour.
     */
    private void updateRepeatIcon(Playlist.RepeatMode mode) {
        ImageView repeatView = (ImageView)this.findViewById(R.id.indicator_repeat);
        if(repeatView != null) {
            switch(mode) {
                case OFF:
                    repeatView.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatView.setColorFilter(this.iconColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    repeatView.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatView.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    repeatView.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    int primaryColor = ThemeUtils.getAttributeColor(this, R.attr.colorPrimary);
                    repeatView.setColorFilter(primaryColor);
                    repeatView.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    repeatView.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatView.setColorFilter(this.iconColor, PorterDuff.Mode.SRC_IN);
            }
        }

    }

    /**
     * One Toast is reused, so rapid taps replace its text rather than queueing a toast per tap;
     * null or empty messages show nothing.
     */
    private void showToast(String message) {
        if(message != null && message.length() > 0) {
            if(this.toast == null) {
                this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }

            if(this.toast != null) {
                this.toast.setText(message);
                this.toast.show();
            }
        }

    }

    /**
     * The view is looked up on first use and cached; when the layout lacks it the call does
     * nothing.
     */
    private void setTotalTimeText(String totalTimeText) {
        if(this.totalTimeView == null) {
            this.totalTimeView = (TextView)this.findViewById(R.id.time_total);
        }

        if(this.totalTimeView != null) {
            this.totalTimeView.setText(totalTimeText);
        }

    }

    private void setCurrentTimeText(String currentTimeText) {
        if(this.currentTimeView == null) {
            this.currentTimeView = (TextView)this.findViewById(R.id.time_current);
        }

        if(this.currentTimeView != null) {
            this.currentTimeView.setText(currentTimeText);
        }

    }

    /**
     * Records title in statusText even when the view is missing, so refreshPlayerState and
     * onSaveInstanceState see the text that was meant to show.
     */
    private void setTrackTitle(String title) {
        this.statusText = title;
        if(this.trackTitleView == null) {
            this.trackTitleView = (TextView)this.findViewById(R.id.track_title);
        }

        if(this.trackTitleView != null) {
            this.trackTitleView.setText(title);
        }

    }

    // Stops the blinking of the current time and leaves it visible.
    private void stopBlinking() {
        // Does nothing until currentTimeView has been looked up, since the view must be made
        // visible again after the timer stops.
        if(this.blinkHelper != null && this.currentTimeView != null) {
            this.blinkHelper.stop();
            this.currentTimeView.setVisibility(0);
        }

    }

    private void startBlinking() {
        if(this.blinkHelper != null) {
            this.blinkHelper.start();
        }
    }

    /**
     * True only with a cache service instance, a non-empty name and an existing file at the path
     * the cache service resolves for that name.
     */
    private boolean cachedFileExists(String fileName) {
        return this.audioCacheService != null && fileName != null && fileName.length() > 0 && new File(this.audioCacheService.getFilePath(fileName)).exists();
    }

    // Hands the given playlist to the audio service, keeping the service's current track selected in it.
    private void syncServicePlaylist(Playlist newPlaylist) {
        // When the service's playlist neither matches this.playlist nor is the same playlist as
        // newPlaylist, the service is left untouched. Otherwise, unless it matches this.playlist,
        // the service's current track is located in newPlaylist, and in both cases the service's
        // player state is copied before the handover.
        if(this.audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = this.audioService.getPlaylist();
            if(servicePlaylist != null) {
                Playlist.checkState();
                if(!servicePlaylist.matches(this.playlist)) {
                    if(!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }

                    int index = servicePlaylist.getCurrentIndex();
                    // The service playlist's index is reused when it still points at the service's
                    // current item; else the item is searched by identity, then by uri. Example:
                    // index 4 pointing at the playing item keeps 4; pointing elsewhere with the
                    // item at 7 in newPlaylist gives 7; not found gives -1, which isValidIndex
                    // rejects, leaving newPlaylist's own selection.
                    if(index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), this.audioService.getCurrentItem())) {
                        AudioItem currentItem = this.audioService.getCurrentItem();
                        if(currentItem != null) {
                            index = newPlaylist.indexOf(currentItem);
                            if(index == -1) {
                                index = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }

                    if(newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }

                newPlaylist.playerState = this.audioService.getState();
            }

            this.audioService.setPlaylist(newPlaylist);
            this.audioService.retryCount = 0;
        }
    }

    /**
     * Polls the service position once a second and mirrors it on the seek bar and current time
     * label; each run schedules the next only while the service reports playing.
     */
    private Runnable progressUpdater = new Runnable() {
        public final void run() {
            if(Audio39431.this.audioService != null) {
                if(Audio39431.this.seekBar != null) {
                    int pos = Audio39431.this.audioService.getCurrentPosition();
                    if(pos != -1) {
                        Audio39431.this.seekBar.setProgress(pos);
                        Audio39431.this.setCurrentTimeText(TimeFormatter.format(pos));
                    } else {
                        Audio39431.this.seekBar.setProgress(pos);
                        Audio39431.this.setCurrentTimeText("0:00");
                    }

                    if(Audio39431.this.audioService.isPlaying()) {
                        Audio39431.this.seekBar.postDelayed(Audio39431.this.progressUpdater, 1000L);
                    }

                }
            }
        }
    };
    /**
     * On connect: takes the service from the binder, refreshes the controls, blinks the time if
     * paused on this playlist, then reconciles playlists, adopting the service's copy when it
     * holds the same non-empty playlist or giving the service this one when it has none. Any
     * auto-play request runs next, and the mode indicators are refreshed last.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        public final void onServiceConnected(ComponentName name, IBinder service) {
            // The null checks that follow allow for get() returning null.
            Audio39431.this.audioService = (AudioService) ((ServiceBinder) service).service.get();
            Audio39431.this.serviceBound = true;
            Audio39431.this.refreshPlayerState();
            if(Audio39431.this.audioService != null && Audio39431.this.isPlayingCurrentPlaylist() && Audio39431.this.audioService.getState() == AudioService.PlaybackState.Paused) {
                Audio39431.this.startBlinking();
            }

            if(Audio39431.this.playlist != null && Audio39431.this.audioService != null) {
                Playlist servicePlaylist = Audio39431.this.audioService.getPlaylist();
                boolean isSame;
                if(servicePlaylist != null && servicePlaylist.size() != 0) {
                    isSame = Audio39431.this.playlist.isSamePlaylist(servicePlaylist);
                    if(isSame) {
                        // Adopting the service's object means later mode changes and index moves
                        // act on the playlist the service actually plays.
                        Audio39431.this.playlist = servicePlaylist;
                        Audio39431.this.audioService.retryCount = 0;
                        Audio39431.this.audioService.setAutoPlay(false);
                        PlaylistAdapter adapter = (PlaylistAdapter)Audio39431.this.recyclerView.getAdapter();
                        if(adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    // A service with no playlist, or an empty one, receives the local playlist so
                    // its controls have something to play.
                    Audio39431.this.audioService.setPlaylist(Audio39431.this.playlist);
                    Audio39431.this.audioService.retryCount = 0;
                    Audio39431.this.audioService.setAutoPlay(false);
                }

                // An explicit track wins over pendingAutoPlay, and both are cleared so the request
                // runs once.
                if(Audio39431.this.autoPlayTrack >= 0) {
                    Audio39431.this.playTrackAt(Audio39431.this.autoPlayTrack);
                    Audio39431.this.autoPlayTrack = -1;
                    Audio39431.this.pendingAutoPlay = false;
                } else if(Audio39431.this.pendingAutoPlay) {
                    Audio39431.this.playTrackAt(0);
                    Audio39431.this.pendingAutoPlay = false;
                }
            }

            Playlist.ShuffleMode shuffleMode = Audio39431.this.getShuffleMode();
            Audio39431.this.updateShuffleIcon(shuffleMode);
            Playlist.RepeatMode repeatMode = Audio39431.this.getRepeatMode();
            Audio39431.this.updateRepeatIcon(repeatMode);
        }

        // Only the flag drops; audioService keeps its last value until onDestroy clears it.
        public final void onServiceDisconnected(ComponentName componentName) {
            Audio39431.this.serviceBound = false;
        }
    };
    /**
     * On connect merges the shared audio_cache.dat into the cache service and then selects this
     * screen's own Audio39431_cache.dat, in that order.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        public final void onServiceConnected(ComponentName name, IBinder service) {
            Audio39431.this.audioCacheService = (AudioCacheService) ((ServiceBinder) service).service.get();
            Audio39431.this.cacheBound = true;
            Audio39431.this.audioCacheService.loadAndMerge("audio_cache.dat");
            Audio39431.this.audioCacheService.selectCacheFile("Audio39431_cache.dat");
        }

        public final void onServiceDisconnected(ComponentName componentName) {
            Audio39431.this.cacheBound = false;
            // Forgets the loading task reference when the cache service goes away.
            Audio39431.this.loadingTask = null;
        }
    };

    /**
     * Turns service broadcasts into control bar updates for this playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Every broadcast is ignored while the service plays some other playlist, so this
            // screen's controls keep their stopped look.
            if(!isPlayingCurrentPlaylist()) {
                return;
            }
            if("com.dalvitix.dev10.englishaudiobiblecev.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("com.dalvitix.dev10.englishaudiobiblecev.extra.STATE");
                intent.getIntExtra("com.dalvitix.dev10.englishaudiobiblecev.extra.PLAYER_TYPE", 0);
                // PlaybackState.valueOf throws when the extra is missing or names no constant.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
                // Preparing shows pause and resets the time; Stopped shows play, resets the time
                // and blanks the title unless it reads no_track; Playing does a full refresh;
                // Paused shows play and blinks the time. The list redraws after each state so row
                // indicators follow.
                switch(state) {
                    case Preparing:
                        if(audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }

                        setPlayPauseVisible(true);
                        stopBlinking();
                        if(seekBar != null) {
                            seekBar.setProgress(0);
                        }

                        setCurrentTimeText("0:00");
                        break;
                    case Stopped:
                        if(seekBar == null) {
                            seekBar = (SeekBar)findViewById(R.id.seekbar);
                        }

                        if(seekBar != null) {
                            seekBar.setProgress(0);
                        }

                        setCurrentTimeText("0:00");
                        setPlayPauseVisible(false);
                        stopBlinking();
                        if(statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    case Playing:
                        refreshPlayerState();
                        setPlayPauseVisible(true);
                        stopBlinking();
                        break;
                    case Paused:
                        setPlayPauseVisible(false);
                        startBlinking();
                        break;
                    default:
                        break;
                }

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if(adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if("com.dalvitix.dev10.englishaudiobiblecev.broadcast.POSITION_CHANGED".equals(action)) {
                if(seekBar != null) {
                    int seekPosition = intent.getIntExtra("com.dalvitix.dev10.englishaudiobiblecev.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    setCurrentTimeText(TimeFormatter.format(seekPosition));
                }
            } else {
                if("com.dalvitix.dev10.englishaudiobiblecev.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    String text = intent.getStringExtra("com.dalvitix.dev10.englishaudiobiblecev.extra.NOW_PLAYING_TEXT");
                    // Empty text becomes no_track; text arriving while the service is stopped and
                    // a real title is shown clears the title instead.
                    if(text == null || text.length() == 0) {
                        text = getString(R.string.no_track);
                    } else if(audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        text = "";
                    }

                    setTrackTitle(text);
                    return;
                }

                // An ERROR broadcast puts its message in the title area when one is given.
                if(!"com.dalvitix.dev10.englishaudiobiblecev.broadcast.TRACK_CHANGED".equals(action) && "com.dalvitix.dev10.englishaudiobiblecev.broadcast.ERROR".equals(action)) {
                    String errorMessage = intent.getStringExtra("com.dalvitix.dev10.englishaudiobiblecev.extra.ERROR_MESSAGE");
                    if(errorMessage != null) {
                        setTrackTitle(errorMessage);
                    }
                }
            }

        }
    }

    /**
     * Applies results from Audio39431_PlaylistManager. LOADED and EXPANDED both adopt
     * getLoadedPlaylist() with the stored modes, sync it into the service and refresh the list and
     * indicators; LOADED also saves it and refreshes the player state, EXPANDED stops the spinner.
     * NOT_LOADED starts an expansion, and an ERROR carrying status ERROR_EXPANDING stops the
     * spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if("com.dalvitix.dev10.englishaudiobiblecev.Audio39431.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                boolean updateService = false;
                // Decided before playlist is replaced: the service also receives the new playlist
                // when it has none or holds the one being replaced.
                if(audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist))) {
                    updateService = true;
                }

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist loadedPlaylist = Audio39431_PlaylistManager.getLoadedPlaylist();
                if(loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshPlaylistView();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    savePlaylist();
                    if(updateService) {
                        audioService.setPlaylist(playlist);
                        audioService.retryCount = 0;
                    }

                    refreshPlayerState();
                    if(audioService != null && isPlayingCurrentPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
                        startBlinking();
                    }
                }
            } else {
                if("com.dalvitix.dev10.englishaudiobiblecev.Audio39431.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                    expandPlaylist();
                } else if("com.dalvitix.dev10.englishaudiobiblecev.Audio39431.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                    boolean updateService = false;
                    // The same rule as for LOADED, written as its negation: no handover without a
                    // service or when the service holds another playlist.
                    if(audioService == null || audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist)) {
                        updateService = false;
                    } else  {
                        updateService = true;
                    }

                    Playlist.RepeatMode repeatMode = getRepeatMode();
                    Playlist.ShuffleMode shuffleMode = getShuffleMode();

                    Playlist expandedPlaylist = Audio39431_PlaylistManager.getLoadedPlaylist();
                    if(expandedPlaylist != null) {
                        playlist = expandedPlaylist;
                        playlist.repeatMode = repeatMode;
                        playlist.shuffleMode = shuffleMode;
                        syncServicePlaylist(playlist);
                        refreshPlaylistView();
                        updateShuffleIcon(getShuffleMode());
                        updateRepeatIcon(getRepeatMode());
                        if(updateService) {
                            audioService.setPlaylist(playlist);
                            audioService.retryCount = 0;
                        }

                    }

                    stopRefreshAnimation();
                } else {
                    if("com.dalvitix.dev10.englishaudiobiblecev.Audio39431.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                    } else if("com.dalvitix.dev10.englishaudiobiblecev.Audio39431.PlaylistManager.broadcast.ERROR".equals(action)) {
                        String statusName = intent.getStringExtra("com.dalvitix.dev10.englishaudiobiblecev.PlaylistManager.extra.STATUS");
                        if(statusName != null) {
                            // PlaylistStatus.valueOf throws for a name that matches no constant.
                            PlaylistStatus playlistStatus = PlaylistStatus.valueOf(statusName);
                            switch(playlistStatus) {
                                case ERROR_EXPANDING:
                                    stopRefreshAnimation();
                                    break;
                                case ERROR_LOADING:
                                    break;
                                case ERROR_SAVING:
                                    break;
                                default:
                                    break;
                            }
                        }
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
     * Background pass that brings AudioCacheService's per-track records in line with the files on
     * disk and with what the service plays. The activity field must be set before execute, since
     * doInBackground reads the activity's fields from the worker thread. isCancelled is checked
     * before each track, so onStop's cancel(true) ends the loop early; onPostExecute redraws the
     * list only when something changed and the task was not cancelled.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio39431 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            Playlist currentPlaylist = this.activity.playlist;
            boolean changed = false;
            if(currentPlaylist != null && this.activity.audioCacheService != null) {
                boolean blnCacheEnabled = CacheSettings.isCacheEnabled();
                boolean blnAutoDownload = CacheSettings.isAutoDownloadEnabled();
                if(this.activity.audioService != null) {
                    // blnAudioServicePlaying means the service holds this playlist, not that audio
                    // is playing; with another playlist AudioItem.empty() is compared instead, so
                    // no track matches.
                    boolean blnAudioServicePlaying = this.activity.playlist.isSamePlaylist(this.activity.audioService.getPlaylist());
                    AudioItem audioServiceItem = blnAudioServicePlaying ? this.activity.audioService.getCurrentItem() : AudioItem.empty();
                    int totalTracks = this.activity.playlist.size();
                    changed = false;

                    for(int track = 0; track < totalTracks && !this.isCancelled(); ++track) {
                        AudioItem audioItem = this.activity.playlist.getItem(track);
                        if(audioItem != null) {
                            String path = audioItem.uri;
                            boolean blnIsPlaying = audioItem.isSameAs(audioServiceItem);
                            if(this.activity.audioCacheService.isKnown(path)) {
                                CacheItem cacheItem = this.activity.audioCacheService.getCacheItem(path);
                                // A record flagged as cached loses the flag when caching is off or
                                // its file is gone.
                                if(cacheItem.cached) {
                                    if(!(blnCacheEnabled && this.activity.cachedFileExists(cacheItem.fileName))) {
                                        this.activity.audioCacheService.setFlag(path, false);
                                        changed = true;
                                    }
                                } else if(cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if(blnCacheEnabled && this.activity.cachedFileExists(cacheItem.fileName)) {
                                        this.activity.audioCacheService.setFlag(path, true);
                                    } else {
                                        this.activity.audioCacheService.setState(path, CacheItem.CacheState.NONE);
                                    }

                                    changed = true;
                                }

                                CacheItem.CacheState state = cacheItem.state;
                                // With auto-download on, a QUEUED record of a downloadable,
                                // non-live item starts downloading.
                                if(blnAutoDownload && state == CacheItem.CacheState.QUEUED) {
                                    if(audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                                        this.activity.audioCacheService.downloadFile(audioItem.uri);
                                    }
                                } else if((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) && (!blnAudioServicePlaying || !blnIsPlaying)) {
                                    this.activity.audioCacheService.setState(path, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }

                            // The service's current track gets STREAMING or PLAYING while audio
                            // plays, or PAUSED while paused.
                            if(blnAudioServicePlaying && blnIsPlaying) {
                                if(this.activity.audioService.isPlaying()) {
                                    if(this.activity.audioService.isStreaming()) {
                                        this.activity.audioCacheService.setState(path, CacheItem.CacheState.STREAMING);
                                    } else {
                                        this.activity.audioCacheService.setState(path, CacheItem.CacheState.PLAYING);
                                    }
                                } else {
                                    // Neither playing nor paused, for example preparing or
                                    // stopped: the record is left as it is and this step does not
                                    // set changed.
                                    if(!this.activity.audioService.isPaused()) {
                                        continue;
                                    }

                                    this.activity.audioCacheService.setState(path, CacheItem.CacheState.PAUSED);
                                }

                                changed = true;
                            }
                        }
                    }
                } else {
                    // Without a service only the cached flag and DOWNLOADED records are
                    // reconciled; playback states are left untouched.
                    int totalTracks = this.activity.playlist.size();
                    changed = false;

                    for(int track = 0; track < totalTracks && !this.isCancelled(); ++track) {
                        AudioItem audioItem = this.activity.playlist.getItem(track);
                        if(audioItem != null) {
                            String path = audioItem.uri;
                            if(this.activity.audioCacheService.isKnown(path)) {
                                CacheItem cacheItem = this.activity.audioCacheService.getCacheItem(path);
                                if(cacheItem.cached) {
                                    if(blnCacheEnabled && this.activity.cachedFileExists(cacheItem.fileName)) {
                                        continue;
                                    }

                                    this.activity.audioCacheService.setFlag(path, false);
                                } else {
                                    if(cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }

                                    if(blnCacheEnabled && this.activity.cachedFileExists(cacheItem.fileName)) {
                                        this.activity.audioCacheService.setFlag(path, true);
                                    } else {
                                        this.activity.audioCacheService.setState(path, CacheItem.CacheState.NONE);
                                    }
                                }

                                changed = true;
                            }
                        }
                    }
                }
            } else if(this.activity.playlist != null) {
                AudioCacheService cacheService = this.activity.audioCacheService;
            }

            return new Boolean(changed);
        }

        @Override
        protected final void onPostExecute(Object resultObj) {
            Boolean result = (Boolean)resultObj;
            // A cancelled task or an unchanged cache leaves the list as it is.
            if(!this.isCancelled() && result && this.activity.recyclerView != null) {
                RecyclerView.Adapter adapter = this.activity.recyclerView.getAdapter();
                if(adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }

        }

        @Override
        protected final void onCancelled() {
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        public SetRingtoneReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if("com.dalvitix.dev10.englishaudiobiblecev.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if("com.dalvitix.dev10.englishaudiobiblecev.SetRingtoneService.ERROR".equals(action)) {
            }

        }
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Request code for the write-settings screen, matched in onActivityResult and distinct from
     * the permission request codes 1 to 3.
     */
    private static final int WRITE_SETTINGS_REQUEST_CODE = 50;
}

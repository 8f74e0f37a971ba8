/*
 * Runs an audio playlist screen. It builds or loads a playlist, shows it in a RecyclerView, and
 * drives a bound AudioService by sending it play, pause, stop, previous and next intents. onStart
 * binds the service and registers three local broadcast receivers, and onStop saves the playlist
 * file, unbinds the service and unregisters the receivers. Playlist data comes either from
 * resource arrays or from Audio39377_PlaylistManager broadcasts, and each new playlist then passes
 * through syncServicePlaylist, refreshTrackList and updatePlaybackUi so that the service, the list
 * and the controls agree. Shuffle and repeat modes are kept in a shared preferences file, while
 * list scroll position and player state go to the activity's own preferences, and context menu
 * choices lead into sound-setting, sharing, caching and track-info flows.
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
import android.graphics.Color;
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

import java.io.File;
import java.io.IOException;

/**
 * The activity listens for clicks on its own control buttons and, through the PlaylistAdapter
 * interfaces, for row clicks and row context menus, so the adapter built in refreshTrackList
 * receives this activity three times.
 */
public class Audio39377 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ContextMenuCreator,
        PlaylistAdapter.ItemClickListener {
    private static final String ACTIVITY_TITLE = "Audio39377";
    /**
     * Resolves to "Audio39377_playlist.json"; loadPlaylistFile, savePlaylistFile and
     * expandPlaylist all hand the manager this one name, so loading, saving and expanding work on
     * the same file.
     */
    private static final String PLAYLIST_FILENAME = ACTIVITY_TITLE + "_playlist.json";

    /**
     * Keys in the shared "AudioActivity" preferences file; setShuffleMode and setRepeatMode write
     * the literal strings "PLAYLIST_MODE" and "REPEAT_MODE", which equal these constants, so the
     * getters read back what the setters stored.
     */
    private static final String PREFS_PLAY_MODE = "PLAYLIST_MODE";
    private static final String PREFS_REPEAT_MODE = "REPEAT_MODE";

    /**
     * Keys in the activity-private preferences from getPreferences, written by savePlaybackState;
     * refreshTrackList reads only the list index back, to restore the scroll position.
     */
    private static final String PREFS_LIST_INDEX = "listIndex";
    private static final String PREFS_PLAYER_STATE = "playerState";
    private static final String PREFS_TRACK = "currentTrack";

    /**
     * Bundle keys that carry the refresh-spinner and expandable-playlist flags across a
     * configuration change, written in onSaveInstanceState and read in onCreate.
     */
    private static final String EXTRA_NEED_REFRESH_ACTION = "NeedRefreshAction";
    private static final String EXTRA_START_PROGRESS_WHEN_READY = "StartProgressWhenActionReady";
    private static final String EXTRA_PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";

    private final static int CONTENT_VIEW = R.layout.audio_main;
    private final static String LINE_SEPARATOR = System.getProperty("line.separator");
    /**
     * Dialog ids for the managed-dialog API; onCreateDialog builds the dialogs, and
     * onPrepareDialog fills in the info dialog or, for the loading dialog, starts the metadata
     * lookup.
     */
    private final static int TRACK_INFO_DIALOG = 2;
    private final static int LOADING_TRACK_INFO_DIALOG = 3;

    /**
     * Static, so one helper is shared by every instance of this activity; isHelperEnabled asks it
     * with the key "none".
     */
    private static AndromoActivity.ActivityHelper helper = new AndromoActivity.ActivityHelper();
    private static boolean initialized = true;

    /**
     * Set in onServiceConnected and cleared only in onDestroy, so it is null until the first
     * connection and may still point at the service after onStop has unbound it.
     */
    private AudioService audioService;
    private LocalBroadcastManager broadcastManager;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * Cancelled and cleared in onStop; while it is null there is nothing to cancel.
     */
    private CacheSyncTask loadTask;
    private View trackInfoView;
    /**
     * Vertical scroll offset of the track-info dialog, saved in onSaveInstanceState and reapplied
     * by a posted scrollTo in onPrepareDialog, so a rotation keeps the reader's place in a long
     * description.
     */
    int trackInfoScrollY;
    /**
     * Texts shown in the track-info dialog; each one left null or empty hides its heading, divider
     * and text view in onPrepareDialog.
     */
    String trackInfoTitle, trackInfoAlbum, trackInfoArtist, trackInfoYear, trackInfoShoutcast,
            trackInfoDescription;
    /**
     * The item whose info is being fetched; it is parcelled into the saved state, so a rotation
     * during loading restarts the lookup on the new instance.
     */
    AudioItem trackInfoItem;
    TrackInfoTask trackInfoLoader;
    /**
     * Compared against a track URI by isNewInfoUrl; a live stream whose URI equals this value
     * skips the remote metadata request and shows empty metadata instead.
     */
    volatile String lastInvalidInfoUrl;
    /**
     * True when the resource track list can be expanded by the playlist manager; this decides
     * whether the refresh action exists and whether onStop and onRestart save or reload the
     * playlist file.
     */
    private boolean playlistExpandable;
    /**
     * When set, the first track is played once the service and the playlist are both ready;
     * onServiceConnected and refreshTrackList both clear it after acting on it.
     */
    private boolean playFirstPending;
    private boolean retainingInstance;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private MenuItem refreshMenuItem;
    /**
     * Records a spinner request made before the refresh menu item existed; onCreateOptionsMenu
     * checks it and starts the animation once the item is found.
     */
    private boolean startProgressWhenReady;
    /**
     * Controls whether onCreateOptionsMenu keeps the refresh item; it is set only for expandable
     * playlists.
     */
    private boolean needRefreshAction;
    /**
     * True while the track-info dialog is open; the dialog's OK and cancel handlers clear it, and
     * it is saved so the dialog can be rebuilt after rotation.
     */
    boolean showingTrackInfo;
    private Playlist playlist;
    private TrackInfoTask pendingCacheTask;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Used only as the key for the fallback share label from PlaybackLabels.
     */
    int selectedTrack = -1;
    /**
     * Remembers the sound request (1 ringtone, 2 notification, 3 alarm) and track while a
     * permission prompt or the settings screen is open; -1 in both means nothing is pending.
     */
    private int pendingRequestCode = -1;
    private int pendingTrackIndex = -1;
    private PlayerType playerType = PlayerType.STREAM;
    private Toast toast = null;
    private String statusText;
    /**
     * Default colors for the playback controls, replaced by applyToolbarColor during onCreate;
     * primary marks active icons and text, secondary marks inactive shuffle and repeat icons.
     */
    private int primaryColor = 0xDFFFFFFF;
    private int secondaryColor = 0xDFFFFFFF;
    private int barColor;
    /**
     * serviceBound tracks an established connection, while bindRequested stops onStart from
     * issuing a second bindService while the first is still pending; onStop clears both after
     * unbinding.
     */
    private boolean serviceBound = false;
    private boolean bindRequested = false;
    /**
     * Decide which context menu entries onCreateItemContextMenu adds and which of them
     * onContextItemSelected honours; with these values only the share entry and the track-info
     * entry appear.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    private boolean shareAllowed = true;
    private boolean shareInActionBar = true;

    /**
     * Phase of the blinking current-time label; each tick of the blink timer shows or hides the
     * label and then flips this flag.
     */
    private boolean blinkVisible = false;
    private final Handler handler = new Handler();
    /**
     * Rotation of the default display captured in onCreate; -1 means the display was unavailable.
     */
    private int displayRotation = -1;
    /**
     * Track index requested by the launching intent's "AutoPlayTrack" extra; -1 means none, and
     * the index is consumed by whichever of onServiceConnected or refreshTrackList first finds
     * both the playlist and the service ready.
     */
    private int autoPlayTrack = -1;

    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder iBinder) {
            // The binder wraps the service behind a reference that get() resolves, so the cast
            // assumes the bound service is an AudioService.
            audioService = (AudioService) ((ServiceBinder) iBinder).service.get();
            serviceBound = true;

            // The UI is redrawn first so the seek bar, title and buttons reflect whatever the
            // service was already doing before this activity bound.
            updatePlaybackUi();

            // The blink timer is started only when the service is paused on this activity's
            // playlist. resetPlaybackUi calls stop and the Paused branch calls start, and this
            // line keeps that same pairing for a service that was already paused when binding
            // happened.
            if (audioService != null && isPlaylistPlaying() && audioService.getState() == AudioService.PlaybackState.Paused) {
                blinkHandler.start();
            }

            // Reconciles the two playlists: an empty service receives this activity's playlist,
            // and a service already holding the same playlist lends its instance to this activity
            // so both share one current index and player state.
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();

                // With nothing queued in the service, this activity's playlist becomes the
                // service's, and autoplay is disabled so the handover itself starts no playback.
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.retryCount = 0;
                    audioService.setAutoPlay(false);

                } else {
                    // Any other playlist in the service is left untouched, so playback started
                    // from a different screen keeps running.
                    if (playlist.isSamePlaylist(servicePlaylist)) {
                        playlist = servicePlaylist;
                        audioService.retryCount = 0;
                        audioService.setAutoPlay(false);
                        final PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();

                        // The adapter is pointed at the service's instance too, so row highlights
                        // follow the index the service advances.
                        if (adapter != null) adapter.setPlaylist(servicePlaylist);
                    }
                }

                // An explicit auto-play track takes priority over playFirstPending; both flags are
                // cleared, so a later connection does not replay the request.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    playFirstPending = false;

                } else if (playFirstPending) {
                    playTrack(0);
                    playFirstPending = false;
                }
            }

            // Icons are refreshed from the stored preferences rather than from the service, so
            // they match what getShuffleMode and getRepeatMode report elsewhere.
            updateShuffleIcon(getShuffleMode());
            updateRepeatIcon(getRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            // audioService is kept, so methods that check it for null can still reach the service
            // object after disconnection.
            serviceBound = false;
        }
    };


    ////////////////////////////////////////////////////////////////////////////////////////

    private boolean cacheServiceBound;

    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder iBinder) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) iBinder).service.get();
            cacheServiceBound = true;
            // The shared cache file is loaded and merged before this activity's own cache file is
            // selected; this order is kept on every connection.
            audioCacheService.loadAndMerge("audio_cache.dat");
            audioCacheService.selectCacheFile("Audio39377_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            // Any queued cache task is dropped, because it would need the service that has just
            // gone.
            cacheServiceBound = false;
            pendingCacheTask = null;
        }
    };

    private AudioCacheService audioCacheService;


    ////////////////////////////////////////////////////////////////////////////////////////

    private BlinkTimer blinkHandler = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            // Runs on each tick of the blink timer while playback is paused; without the time view
            // there is nothing to toggle, so the phase flag stays as it is.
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

    // Updates the seek bar and the current time once a second while audio is playing.
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int newPosition = audioService.getCurrentPosition();

                    // The service reports -1 when it has no position; the label then falls back to
                    // "0:00".
                    if (newPosition != -1) {
                        seekBar.setProgress(newPosition);
                        setCurrentTime(TimeFormatter.format(newPosition));

                    } else {
                        seekBar.setProgress(newPosition);
                        setCurrentTime("0:00");
                    }

                    // Rescheduling only while playing makes the loop stop by itself on pause or
                    // stop; updatePlaybackUi posts it again when playback resumes.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    @Override
    protected final boolean isHelperEnabled() {
        // Delegates to the shared static helper with the key "none".
        return helper.isEnabled(this, "none");
    }

    @Override
    public final String[] getActivityClasses() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected final String getActivityTitle() {
        return getString(R.string.Audio39377_activity_title);
    }

    @Override
    protected final void setContentLayout() {
        setContentView(CONTENT_VIEW);
    }


    /////////////////////////////////////////////////////////////////////////////
    // Activity lifecycle
    /////////////////////////////////////////////////////////////////////////////

    @Override
    public void onCreate(Bundle instanceState) {
        // The setup order matters: the controls stub is inflated before the buttons are looked up,
        // the RecyclerView is configured before any playlist can be shown, and saved state is
        // restored before deciding whether to load or build the playlist.
        super.onCreate(instanceState);
        // True when the saved state shows the track-info dialog was open or was loading; it
        // shortens the playlist file's allowed age below.
        boolean isShowingFullPlaylistDialog = false;

        // Local broadcasts keep the service and manager messages inside this app; onStart and
        // onStop register and unregister the receivers on this manager.
        broadcastManager = LocalBroadcastManager.getInstance(this);

        setActivityTitle(R.string.Audio39377_activity_title);

        // inflate the inlined play controls
        ViewStub stub = ((ViewStub) findViewById(R.id.music_controls));

        // The stub exists only before its first inflate; setting NO_ID leaves the inflated layout
        // with its own root id, so later lookups of that id still resolve.
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);
            View inflated = stub.inflate();

            if (inflated == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // Buttons may already be cached by setPlayButtonsVisible, so each lookup only fills a
        // missing reference.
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

        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);

        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }

        ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);

        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }

        // The recycler is required: unlike the buttons it is used without a null check here and in
        // many later methods.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // restore instance state
        if (instanceState != null) {
            // Track-info texts and the status line are restored so a rotation can rebuild the info
            // dialog and the title without fetching anything again.
            showingTrackInfo = instanceState.getBoolean("ShowingTrackInfo");
            lastInvalidInfoUrl = instanceState.getString("LastBad7Html");
            trackInfoItem = instanceState.getParcelable("GettingTrackInfo");
            // Either an open info dialog or an unfinished info lookup counts as a dialog in
            // progress.
            isShowingFullPlaylistDialog = showingTrackInfo || (trackInfoItem != null);
            trackInfoTitle = instanceState.getString("TrackInfoTitle");
            trackInfoAlbum = instanceState.getString("TrackInfoAlbum");
            trackInfoArtist = instanceState.getString("TrackInfoArtist");
            trackInfoYear = instanceState.getString("TrackInfoYear");
            trackInfoShoutcast = instanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = instanceState.getString("TrackInfoDescription");
            trackInfoScrollY = instanceState.getInt("TrackInfoScrollY", 0);
            statusText = instanceState.getString("StatusText");

            // The title view is updated at once so the restored status shows before the service
            // reconnects.
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            startProgressWhenReady = instanceState.getBoolean(EXTRA_START_PROGRESS_WHEN_READY);
            needRefreshAction = instanceState.getBoolean(EXTRA_NEED_REFRESH_ACTION);
            playlistExpandable = instanceState.getBoolean(EXTRA_PLAYLIST_IS_EXPANDABLE);
        }

        // Process any given intent extras.
        final Intent intent = getIntent();

        // Intent extras are read only on a fresh start; after a rotation the saved state already
        // reflects them, and reading them again would replay auto-play.
        if (intent != null && instanceState == null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        // Cleared before any playlist work so neither onServiceConnected nor refreshTrackList
        // starts the first track unless asked to later.
        playFirstPending = false;

        // When the manager is idle, the playlist is obtained here; when it is already loading or
        // expanding, its broadcast will deliver the playlist, so this instance only restores its
        // flags and the spinner.
        if (!Audio39377_PlaylistManager.isLoadingOrExpanding(this)) {
            // no data. Get initial playlist data.
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio39377_track_types, R.array.Audio39377_track_files);

            // An expandable playlist is loaded from its file through the manager, and the
            // PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast continues the flow.
            if (playlistExpandable) {
                needRefreshAction = true;

                // allow rotating, etc. without re-getting the playlist.
                long maxAgeNewSetup = (showingTrackInfo || isShowingFullPlaylistDialog) ? 0 : (24 * 60 * 60 * 1000);
                // The age limit is 0 when an info dialog is in progress, otherwise 24 * 60 * 60 *
                // 1000 = 86,400,000 ms, meaning a file saved within the last day is accepted.
                loadPlaylistFile(maxAgeNewSetup);

            } else {
                // A non-expandable playlist is built directly from the four parallel resource
                // arrays under a fixed id, which isSamePlaylist can later compare against the
                // service's playlist.
                final Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.id = "Audio39377/playlist_341947_214224_39377";

                final Playlist.PlaylistBuilder resourceBuilder = builder
                        .addTracks(this, R.array.Audio39377_track_files, R.array.Audio39377_track_titles, R.array
                                .Audio39377_track_descriptions, R.array.Audio39377_track_types);
                // The stored shuffle and repeat choices are copied into the new playlist so it
                // starts in the same modes that the icons show.
                resourceBuilder.loadMode = Playlist.LoadMode.AUTOMATIC;
                resourceBuilder.shuffleMode = getShuffleMode();
                resourceBuilder.repeatMode = getRepeatMode();
                resourceBuilder.ownerClassName = getClass().getName();
                playlist = resourceBuilder.build();

                refreshTrackList();
            }

        } else {
            // Only a fresh start recomputes these flags; after rotation they were already restored
            // from the bundle.
            if (instanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio39377_track_types, R.array.Audio39377_track_files);
                needRefreshAction = playlistExpandable;
            }

            if (Audio39377_PlaylistManager.isExpanding(this)) {
                // re-start progress spinner
                startRefreshAnimation();
            }
        }

        // Makes the hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        final WindowManager windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        final Display display = windowManager.getDefaultDisplay();

        // The default display can be null, in which case displayRotation keeps -1.
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // Passing white selects the theme-derived foreground colors in applyToolbarColor.
        applyToolbarColor(Color.WHITE);
    }

    /**
     * Works out the primary and secondary control colors and applies them: playback icons, title
     * and time texts use primary, while shuffle and repeat use secondary. White means the colors
     * come from the toolbar theme; any other value is used as the primary color itself.
     */
    private void applyToolbarColor(int toolbarColor) {
        if (toolbarColor == Color.WHITE) {
            //  action bar text etc. should be "contrast colors" of whatever is chosen as the toolbar color in the theme.
            final int toolbarThemeResId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);

            if (toolbarThemeResId != 0) {
                final Context actualColor = ThemeUtils.getThemedContext(this, toolbarThemeResId);
                primaryColor = ThemeUtils.getForegroundColor(actualColor);
            }

        } else {
            primaryColor = toolbarColor;
        }

        // The secondary color starts equal to the primary and is replaced only when a toolbar
        // theme is present, so without one both colors match.
        secondaryColor = primaryColor;
        final int toolbarThemeResId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);

        if (toolbarThemeResId != 0) {
            secondaryColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, toolbarThemeResId), primaryColor);
        }

        // Each control may be absent from the layout, so every view is checked before it is
        // tinted.
        ImageView playIcon = (ImageView) findViewById(R.id.play);
        if (playIcon != null) {
            playIcon.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView pauseIcon = (ImageView) findViewById(R.id.pause);
        if (pauseIcon != null) {
            pauseIcon.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        TextView titleText = (TextView) findViewById(R.id.track_title);
        if (titleText != null) {
            titleText.setTextColor(primaryColor);
        }

        TextView currentText = (TextView) findViewById(R.id.time_current);
        if (currentText != null) {
            currentText.setTextColor(primaryColor);
        }

        ImageView prevIcon = (ImageView) findViewById(R.id.prev);
        if (prevIcon != null) {
            prevIcon.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView nextIcon = (ImageView) findViewById(R.id.next);
        if (nextIcon != null) {
            nextIcon.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        // These two start in the secondary tint; updateShuffleIcon and updateRepeatIcon switch an
        // active mode to the primary tint.
        ImageView shuffleIcon = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffleIcon != null) {
            shuffleIcon.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView repeatIcon = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatIcon != null) {
            repeatIcon.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }

        TextView totalText = (TextView) findViewById(R.id.time_total);
        if (totalText != null) {
            totalText.setTextColor(primaryColor);
        }
    }

    @Override
    protected final void applyThemeColors(int oldColor, int newColor) {
        // A white old color leaves the controls background as it was; any other color is painted
        // behind the controls, after which the toolbar colors are recomputed from the new color.
        if (oldColor != Color.WHITE) {
            barColor = oldColor;

            // find the controls view, and recolor it.

            LinearLayout controlsView = (LinearLayout) findViewById(R.id.music_controls);

            if (controlsView != null) {
                controlsView.setBackgroundColor(barColor);
            }
        }

        applyToolbarColor(newColor);
    }

    /**
     * Evaluates to "audio_event".
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    @Override
    protected void onStart() {
        // playerType is refreshed from the podcast preferences on every start, and receivers are
        // registered only when absent, so repeated starts do not register twice.
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        // ensure that the audio service is bound
        if (!serviceBound) {
            // Both flags are checked because onStart can run again before onServiceConnected has
            // arrived; bindRequested prevents a second bind in that window.
            if (!bindRequested) {
                bindRequested = true;
                final Intent audioIntent = new Intent("com.dalvitix.dev10.englishaudiobiblecev.audio.action.START", null,
                        this, AudioService.class);
                audioIntent.putExtra("com.dalvitix.dev10.englishaudiobiblecev.extra.PLAYER_TYPE", 0);
                bindService(audioIntent, audioServiceConnection, BIND_AUTO_CREATE);
            }
        }

        // These are the service broadcasts AudioServiceReceiver handles; the receiver ignores them
        // unless the service is playing this activity's playlist.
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

        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.dalvitix.dev10.englishaudiobiblecev.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.dalvitix.dev10.englishaudiobiblecev.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();

            if (setRingtoneReceiver != null) {
                broadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }

        // Playlist manager results are received only between onStart and onStop; a result
        // broadcast while stopped is not seen by this activity.
        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "com.dalvitix.dev10.englishaudiobiblecev.Audio39377.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.dalvitix.dev10.englishaudiobiblecev.Audio39377.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.dalvitix.dev10.englishaudiobiblecev.Audio39377.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.dalvitix.dev10.englishaudiobiblecev.Audio39377.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.dalvitix.dev10.englishaudiobiblecev.Audio39377.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();

            if (playlistManagerReceiver != null) {
                broadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }

        // at this point, the audio service may be bound, but we will need to redraw the UI
        updatePlaybackUi();
    }

    @Override
    protected void onRestart() {
        // When the manager reports EXPANDED, expansion runs again; when it reports SAVED, the file
        // is reloaded with a one-day limit. Any other status triggers nothing here.
        super.onRestart();

        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Audio39377_PlaylistManager.getStatus(this);

            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                // 24 * 60 * 60 * 1000 = 86,400,000 ms, so the saved file is accepted if it is
                // under a day old.
                long maxAgeActivityRestarts = (24 * 60 * 60 * 1000);
                loadPlaylistFile(maxAgeActivityRestarts);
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
        // Scroll position and player state are written on every pause, so they survive even if the
        // process is later killed.
        super.onPause();

        // save state
        savePlaybackState();
        retainingInstance = false;
    }

    @Override
    public final void refreshAds() {
        super.refreshAds();
        AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    protected void onStop() {
        // The teardown order matters: the playlist is saved while this activity still holds it,
        // tasks are cancelled, and the service is unbound before the receivers go.
        super.onStop();

        // Saving is skipped while the manager is already saving or expanding, so two writes do not
        // run for the same file.
        if (playlistExpandable && !Audio39377_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylistFile();
        }

        // cancel update tasks
        if (loadTask != null) {
            loadTask.cancel(true);
            loadTask = null;
        }

        // unbind services, unregister receivers
        if (serviceBound) {
            // Clearing bindRequested together with serviceBound lets the next onStart bind again.
            unbindService(audioServiceConnection);
            serviceBound = false;
            bindRequested = false;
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

        // always null the views
        trackTitleView = null;
        // The title view and seek bar are dropped so the next updatePlaybackUi looks them up
        // again; a null trackTitleView also forces the title to be refreshed from the service.
        seekBar = null;
        stopRefreshAnimation();
    }

    @Override
    protected void onDestroy() {
        // A metadata lookup still running is cancelled so it cannot post into a destroyed
        // activity.
        if (trackInfoLoader != null) {
            trackInfoLoader.cancel(true);
            trackInfoLoader = null;
        }

        trackInfoItem = null;
        audioService = null;
        blinkHandler.stop();
        super.onDestroy();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks a configuration change in progress; onPause clears the flag again.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // The info item is parcelled only when present, because onCreate treats a non-null
        // restored item as a lookup to restart.
        super.onSaveInstanceState(outState);

        if (trackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", trackInfoItem);
        }

        // The scroll offset is read from the live dialog view only while the dialog is open;
        // otherwise the previously stored trackInfoScrollY is not written.
        outState.putString("LastBad7Html", lastInvalidInfoUrl);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);

            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }

        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        // These flags let the refresh spinner and action survive rotation; startProgressWhenReady
        // is picked up again by onCreateOptionsMenu.
        outState.putBoolean(EXTRA_START_PROGRESS_WHEN_READY, startProgressWhenReady);
        outState.putBoolean(EXTRA_NEED_REFRESH_ACTION, needRefreshAction);
        outState.putBoolean(EXTRA_PLAYLIST_IS_EXPANDABLE, playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected final String getActivityType() {
        return "Audio";
    }


    /////////////////////////////////////////////////////////////////////////////
    // Playlist-related
    /////////////////////////////////////////////////////////////////////////////

    private void expandPlaylist() {
        // Asks the playlist manager service to expand the resource arrays into a full playlist and
        // to save it afterwards. An empty playlist with this activity's id and modes is published
        // first as the manager's current playlist; the result arrives as a PLAYLIST_EXPANDED or
        // ERROR broadcast, both of which stop the spinner started here.
        Intent playlistIntent = new Intent("com.dalvitix.dev10.englishaudiobiblecev.Audio39377.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Audio39377_PlaylistManager.class);
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.id = "Audio39377/playlist_341947_214224_39377";
        builder.loadMode = Playlist.LoadMode.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.ownerClassName = getClass().getName();
        // The manager works on this shared current playlist, which is why the expanded result is
        // read back from getCurrentPlaylist in the receiver.
        Audio39377_PlaylistManager.setCurrentPlaylist(builder.build());
        playlistIntent.putExtra("com.dalvitix.dev10.englishaudiobiblecev.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio39377_track_files);
        playlistIntent.putExtra("com.dalvitix.dev10.englishaudiobiblecev.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio39377_track_titles);
        playlistIntent.putExtra("com.dalvitix.dev10.englishaudiobiblecev.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio39377_track_descriptions);
        playlistIntent.putExtra("com.dalvitix.dev10.englishaudiobiblecev.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio39377_track_types);
        playlistIntent.putExtra("com.dalvitix.dev10.englishaudiobiblecev.PlaylistManager.extra.FILENAME",
                PLAYLIST_FILENAME);
        // Because of this extra, the PLAYLIST_EXPANDED handler does not call savePlaylistFile
        // itself, unlike the PLAYLIST_LOADED handler.
        playlistIntent.putExtra("com.dalvitix.dev10.englishaudiobiblecev.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(playlistIntent);
        startRefreshAnimation();
    }

    /**
     * Binds the current playlist to the recycler, restores the saved scroll index, and then
     * carries out any pending auto-play. The adapter is created once and afterwards only given the
     * new playlist, so the list keeps its adapter across reloads.
     */
    private void refreshTrackList() {
        if (recyclerView == null) {
            return;
        }

        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist,
                    R.layout.audio_list_row_audio39377));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();

            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        // The index saved by savePlaybackState is restored here, so reloading or expanding the
        // playlist keeps the list's scroll position.
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);

        if (prefs != null) {
            int index = prefs.getInt(PREFS_LIST_INDEX, 0);

            if (layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }

        // kick off playback if indicated.
        if (playlist != null && audioService != null) {
            // Playback starts only when the service is stopped, or paused on a different playlist;
            // a paused session on this same playlist is left for the user to resume. Example:
            // service paused on this playlist and autoPlayTrack 5 means no play, but the request
            // is still consumed.
            if (autoPlayTrack >= 0) {
                boolean sameTracks = playlist.isSamePlaylist(audioService.getPlaylist());

                if (audioService.isStopped() || (audioService.isPaused() && !sameTracks)) {
                    playTrack(autoPlayTrack);
                }

                autoPlayTrack = -1;

            } else if (playFirstPending) {
                boolean sameTracks = playlist.isSamePlaylist(audioService.getPlaylist());

                if (audioService.isStopped() || (audioService.isPaused() && !sameTracks)) {
                    playTrack(0);
                }
            } else {
                // With no request pending, the method returns here; playFirstPending is already
                // false in that case.
                return;
            }

            playFirstPending = false;
        }
    }

    @Override
    public final void onItemClick(int index) {
        // Negative indexes, such as the RecyclerView's no-position value, are ignored.
        if (index >= 0) {
            playTrack(index);
            String eventName = getEventName();
            String activityTitle = getString(R.string.Audio39377_activity_title);
            Analytics.logEvent("Audio", "Play", "Audio39377");
        }
    }

    /**
     * Makes position current in this activity's playlist, then tells the service to play it. The
     * service receives the playlist object itself, so both share the index. The item is read
     * through the adapter, and with no adapter, no item or no service only the index changes.
     */
    private void playTrack(int position) {
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }

        // The recycler must already exist here; the adapter may still be missing, which the next
        // line covers.
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = (adapter != null) ? (AudioItem) adapter.getItem(position) : null;

        // Autoplay and the retry counter are reset before the play intent, so the request starts
        // fresh instead of resuming an earlier retry sequence.
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.retryCount = 0;
            audioService.setAutoPlay(false);
            final Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.dalvitix.dev10.englishaudiobiblecev.extra.TRACK_INDEX", position);
            startService(intent);

            // A null title view makes updatePlaybackUi take the new now-playing text from the
            // service instead of keeping the old title.
            trackTitleView = null;

            // When not yet bound, the play intent doubles as the bind intent, and
            // onServiceConnected redraws the UI once binding completes.
            if (!serviceBound) {
                bindRequested = true;
                bindService(intent, audioServiceConnection, BIND_AUTO_CREATE);
            } else {
                updatePlaybackUi();
            }
        }
    }

    /**
     * Shared preferences file holding the shuffle and repeat modes, separate from the per-activity
     * file used by savePlaybackState.
     */
    private SharedPreferences getAppPreferences() {
        return getSharedPreferences("com.dalvitix.dev10.englishaudiobiblecev.AudioActivity", MODE_PRIVATE);
    }

    /**
     * Applies a repeat mode to the service, to this playlist, to the icon and to storage, then
     * shows status as a toast if it is non-empty. Passing null keeps the change silent, which is
     * how the options menu uses it.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String status) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }

        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }

        updateRepeatIcon(repeatMode);
        SharedPreferences prefs = getAppPreferences();

        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();

            if (editor != null) {
                // Stored by enum name so getRepeatMode can convert it back with valueOf.
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        if (status != null && status.length() > 0) {
            showMessage(status);
        }
    }

    /**
     * Applies a shuffle mode to this playlist and to the service's playlist, updates the icon and
     * stores the mode. Choosing SHUFFLE reorders this playlist first.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String status) {
        if (playlist != null) {
            playlist.shuffleMode = mode;

            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        // The service playlist may be the same object as this.playlist, since onServiceConnected
        // can adopt it; when the orders already match it is not shuffled a second time, so the
        // list is not reordered twice.
        Playlist servicePlaylist = (audioService != null) ? audioService.getPlaylist() : null;

        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;

            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                if (playlist != null && servicePlaylist.hasSameOrder(playlist)) {
                    // the service playlist is the same order as the app's playlist
                } else {
                    servicePlaylist.shuffle();
                }
            }
        }

        updateShuffleIcon(mode);
        SharedPreferences prefs = getAppPreferences();

        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();

            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }

        if (status != null && status.length() > 0) {
            showMessage(status);
        }
    }

    /**
     * Reads the repeat mode stored by setRepeatMode, with OFF when nothing is stored. Enum.valueOf
     * throws if the stored string is not a RepeatMode constant name. The playlist, service and OFF
     * fallbacks apply only when the preferences object is null.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode mode = null;

        SharedPreferences prefs = getAppPreferences();

        if (prefs != null) {
            mode = Playlist.RepeatMode.valueOf(prefs.getString(PREFS_REPEAT_MODE, Playlist.RepeatMode.OFF.name()));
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
     * Same pattern as getRepeatMode for the shuffle mode, with SEQUENTIAL as the default when
     * nothing is stored.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode mode = null;

        SharedPreferences prefs = getAppPreferences();

        if (prefs != null) {
            mode = Playlist.ShuffleMode.valueOf(prefs.getString(PREFS_PLAY_MODE, Playlist.ShuffleMode.SEQUENTIAL.name()));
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
     * Writes the first fully visible row, the player state and the current track index into the
     * activity-private preferences. Nothing is written until the layout manager exists.
     */
    private void savePlaybackState() {
        int position = 0;

        if (layoutManager != null) {
            // When no row is fully visible, for example on an empty list, the saved index falls
            // back to 0.
            position = layoutManager.findFirstCompletelyVisibleItemPosition();

            if (position == RecyclerView.NO_POSITION) {
                position = 0;
            }

            // The player state and track are written only when a playlist exists; otherwise the
            // list index alone is saved.
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);

            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();

                if (editor != null) {
                    editor.putInt(PREFS_LIST_INDEX, position);

                    if (playlist != null) {
                        editor.putString(PREFS_PLAYER_STATE, playlist.playerState.name());
                        editor.putInt(PREFS_TRACK, playlist.getCurrentIndex());
                    }

                    editor.commit();
                }
            }
        }
    }

    /**
     * Hands the given playlist to the audio service, keeping the service's current track selected in it.
     */
    private void syncServicePlaylist(Playlist newPlaylist) {
        // With a null service or a null newPlaylist, nothing happens. A service with no playlist
        // simply receives newPlaylist. Otherwise the current item of the service is located in
        // newPlaylist so that replacing the playlist does not lose the track being played.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();

            if (servicePlaylist != null) {
                Playlist.checkState();

                // Compared against the field this.playlist; callers pass that same field, so in
                // practice newPlaylist is compared with itself under a different name.
                if (!servicePlaylist.matches(playlist)) {
                    // A playlist belonging to another list id is left in the service unchanged,
                    // and newPlaylist is not handed over.
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }

                    // The service's own index is trusted only when the item at that index is the
                    // item the service is actually playing.
                    int index = servicePlaylist.getCurrentIndex();

                    // When the index is -1 or points at a different item, the current item is
                    // searched in newPlaylist, first with indexOf and then by URI. Example: the
                    // service is on item "b" at index 3, the reloaded list has "b" at index 5, so
                    // newPlaylist's index becomes 5.
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();

                        if (currentItem != null) {
                            index = newPlaylist.indexOf(currentItem);

                            if (index == -1) {
                                index = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }

                    // An index that is still -1, or out of range, leaves newPlaylist's current
                    // index unchanged.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }

                // Copying the service state keeps the list's play and pause markers in step with
                // the service.
                newPlaylist.playerState = audioService.getState();
            }

            // The retry count is reset because the service now plays from a different playlist
            // object.
            audioService.setPlaylist(newPlaylist);
            audioService.retryCount = 0;
        }
    }


    /////////////////////////////////////////////////////////////////////////////
    // User interface
    /////////////////////////////////////////////////////////////////////////////

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The menu is inflated and then pruned: share stays pinned in the action bar, and refresh
        // remains only for expandable playlists.
        final MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        // When shareInActionBar is true, the share item is always shown in the bar with its own
        // icon; when false, it is removed entirely.
        if (shareInActionBar) {
            final MenuItem share = menu.findItem(R.id.share);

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

        // The refresh item reference is kept so startRefreshAnimation and stopRefreshAnimation can
        // expand and collapse its action view.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);

            // A spinner requested before the menu existed, or carried over from rotation, is
            // started now that its menu item is available.
            if (startProgressWhenReady) {
                startRefreshAnimation();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        // The parent class's createOptionsMenu receives the inflater and decides the final return
        // value.
        return super.createOptionsMenu(inflater, menu);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // The radio item matching the stored mode is ticked every time the menu is about to be
        // shown, so the menu follows changes made from the control buttons.
        final MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);

        if (shuffleItem != null) {
            final SubMenu subMenu = shuffleItem.getSubMenu();

            if (subMenu != null) {
                final MenuItem modeItem = subMenu.findItem((getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) ? R.id.shuffle_mode_off :
                        R.id.shuffle_mode_on);

                if (modeItem != null) {
                    modeItem.setChecked(true);
                }
            }
        }

        final MenuItem repeatItem = menu.findItem(R.id.repeat_mode);

        if (repeatItem != null) {
            final SubMenu subMenu = repeatItem.getSubMenu();

            if (subMenu != null) {
                final Playlist.RepeatMode repeatMode = getRepeatMode();
                // OFF keeps this default id; ONE_TRACK and ALL_TRACKS choose their own items.
                int id = R.id.repeat_mode_off;

                switch (repeatMode) {
                    case ONE_TRACK:
                        id = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        id = R.id.repeat_mode_all;
                }

                final MenuItem modeItem = subMenu.findItem(id);

                if (modeItem != null) {
                    modeItem.setChecked(true);
                }
            }
        }

        // The parent class decides whether the menu is displayed.
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // A case that leaves this false reports the item as handled without consulting the parent;
        // true hands the item to super.onOptionsItemSelected.
        boolean doDefault = false;

        switch (item.getItemId()) {
            // Scroll position is saved before expanding so refreshTrackList can restore it when
            // the expanded playlist arrives.
            case R.id.refresh:
                savePlaybackState();
                expandPlaylist();
                String eventName = getEventName();
                String activityTitle = getString(R.string.Audio39377_activity_title);
                Analytics.logEvent("Audio", "Refresh", "Audio39377");
                Analytics.logDetail("Audio", "Refresh", null);
                break;

            // Scrolling is possible only when the service is on this playlist and has a current
            // index; otherwise a toast explains that there is no current track.
            case R.id.goto_current_track:
                if (isPlaylistPlaying() && audioService.getPlaylist().getCurrentIndex() != -1) {
                    layoutManager.scrollToPosition(audioService.getPlaylist().getCurrentIndex());
                } else {
                    Toast toast = Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG);
                    toast.show();
                }
                break;

            // Shuffle changes are applied silently, with no toast, and are then passed to the
            // parent as well.
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                doDefault = true;
                break;

            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                doDefault = true;
                break;

            // Repeat changes need a playlist; without one the mode is left as it was and the item
            // goes to the parent.
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    doDefault = false;
                } else {
                    doDefault = true;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    doDefault = false;
                } else {
                    doDefault = true;
                }
                break;

            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    doDefault = false;
                } else {
                    doDefault = true;
                }
                break;

            // The share text is built from the service's now-playing text plus a shareable URI, or
            // else from this playlist's current item, or finally from a generic label.
            case R.id.share:
                String shareText = "";

                // if we have audio we can share it
                if (audioService != null && audioService.hasTrack()) {
                    String trackTitle = audioService.getNowPlayingText();

                    if (trackTitle != null && trackTitle.length() > 0 && !trackTitle.equals(getString(R.string.no_track))) {
                        shareText = getString(R.string.listening_to, trackTitle);
                    }

                    AudioItem track = audioService.getCurrentItem();

                    // The URI is added only when the item says it can be shared, separated from
                    // the title by one space.
                    if (track != null && track.hasShareableUri()) {
                        if (shareText.length() > 0) {
                            shareText += " ";
                        }

                        shareText += track.uri;
                    }

                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    shareText = getNowPlayingText(playlist.getCurrentItem());
                }

                // When neither source gave any text, the label for selectedTrack is used inside
                // the listening_to string.
                if (shareText.length() == 0) {
                    shareText = getString(R.string.listening_to, PlaybackLabels.getLabel(this, selectedTrack));
                }

                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                startActivity(shareIntent);
                break;
            // Sends the stop action as a service command and does not wait for a reply.
            case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                break;
            default:
                doDefault = true;
        }

        // Example: refresh leaves doDefault false, so this returns true; shuffle_mode_on sets it
        // true, so the parent's result is returned.
        return (!doDefault || super.onOptionsItemSelected(item));
    }

    /**
     * @return true if audioService exists, playlist exists, and the current playlist in service
     * is the same as the current app playlist. This method does not check for track index.
     */
    private boolean isPlaylistPlaying() {
        // Compares playlist identity only; a true result does not mean the service is currently
        // playing.
        return (audioService != null) && (playlist != null) && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int selectedIndex) {
        // Entries carry the row index as item id and the action as group id; onContextItemSelected
        // reads both back. Invalid indexes produce an empty menu.
        if (playlist != null && playlist.isValidIndex(selectedIndex)) {
            AudioItem item = playlist.getItem(selectedIndex);

            if (item != null) {
                menu.setHeaderTitle(item.title);
                // Group 6 opens the track-info flow; it is added only when the item exists,
                // because that flow needs the item.
                menu.add(6, selectedIndex, 0, R.string.audio_context_menu_track_info);

            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // Setting a ringtone is offered only on devices that report a phone type.
            if (ringtoneAllowed && isVoiceCapable()) {
                menu.add(1, selectedIndex, 0, R.string.audio_context_menu_ringtone);
            }

            if (notificationAllowed) {
                menu.add(2, selectedIndex, 0, R.string.audio_context_menu_notification_sound);
            }

            if (alarmAllowed) {
                menu.add(3, selectedIndex, 0, R.string.audio_context_menu_alarm_sound);
            }

            if (shareAllowed) {
                menu.add(4, selectedIndex, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The item id is the row index set when the menu was built; -1 is passed on to the parent.
        final int index = item.getItemId();

        if (index != -1) {
            // Group ids select the action: 1 to 3 set sounds, 4 shares, 6 shows info, 11 to 19
            // cover download, play, pause, stop, rewind and cache actions. Every handled group
            // returns true after its case.
            int type = item.getGroupId();

            switch (type) {
                // Sound groups check the system-settings write permission first; without it the
                // request is parked and the user is sent to grant it, after which onActivityResult
                // continues.
                case 1:    // ringtone
                    if (ringtoneAllowed) {
                        if (canWriteSettings()) {
                            setSoundWithStoragePermission(1, index);

                        } else {
                            requestWriteSettingsPermission(1, index);
                        }
                    }
                    break;

                case 2:    // notification sound
                    if (notificationAllowed) {
                        if (canWriteSettings()) {
                            setSoundWithStoragePermission(2, index);

                        } else {
                            requestWriteSettingsPermission(2, index);
                        }
                    }
                    break;

                case 3:    // alarm sound
                    if (alarmAllowed) {
                        if (canWriteSettings()) {
                            setSoundWithStoragePermission(3, index);

                        } else {
                            requestWriteSettingsPermission(3, index);
                        }
                    }
                    break;

                // Sharing a specific row builds its text with getNowPlayingText; a toast reports a
                // missing playlist or item instead of sharing.
                case 4:    // share
                    if (shareAllowed) {
                        Intent shareIntent = null;

                        if (playlist != null) {
                            AudioItem selectedItem = playlist.getItem(index);

                            if (selectedItem != null) {
                                String shareText = getNowPlayingText(selectedItem);

                                if (shareText.length() == 0) {
                                    shareText = getString(R.string.listening_to, PlaybackLabels.getLabel(this, selectedTrack));
                                }

                                shareIntent = new Intent(Intent.ACTION_SEND);
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);

                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }

                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }

                        if (shareIntent != null) {
                            startActivity(shareIntent);
                        }
                    }
                    break;

                // Download-and-play applies only to downloadable, non-live items. A pending play
                // intent is handed to the cache, so the service can start playback once the file
                // arrives, even if this activity has gone.
                case 11:    // download and play
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(index);

                        if (audioItem != null) {
                            if (audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                                // A fresh id keeps this pending intent distinct from others built
                                // for different tracks.
                                int notificationId = IdGenerator.next();
                                Playlist audioPlaylist = playlist;
                                String name = audioItem.title;
                                Intent playIntent = new Intent("com.dalvitix.dev10.englishaudiobiblecev.audio.action.PLAY",
                                        null, this, AudioService.class);
                                playIntent.putExtra("com.dalvitix.dev10.englishaudiobiblecev.extra.TRACK_INDEX", index);
                                playIntent.putExtra("com.dalvitix.dev10.englishaudiobiblecev.extra.PLAYER_TYPE", 0);

                                if (audioPlaylist != null) {
                                    playIntent.putExtra("com.dalvitix.dev10.englishaudiobiblecev.extra.PLAYLIST_ID",
                                            audioPlaylist.ownerClassName);
                                }

                                playIntent.putExtra("com.dalvitix.dev10.englishaudiobiblecev.extra.PLAYLIST_MANAGER_PREFIX",
                                        Audio39377_PlaylistManager.getActionPrefix());

                                if ((name != null) && !name.isEmpty()) {
                                    playIntent.putExtra("com.dalvitix.dev10.englishaudiobiblecev.extra.TITLE", name);
                                }

                                // The play intent also carries a pending playlist-load request, so
                                // the service can reload this playlist file before playing the
                                // downloaded track.
                                Intent playlistRequest = Audio39377_PlaylistManager.createLoadIntent(this, PLAYLIST_FILENAME);
                                playIntent.putExtra("com.dalvitix.dev10.englishaudiobiblecev.extra.PLAYLIST_LOAD_INTENT",
                                        PendingIntent.getService(this, IdGenerator.next(), playlistRequest, 0));
                                // PendingIntent.getService can return null, in which case a toast
                                // reports that the audio service could not be started.
                                PendingIntent playIntentPending = PendingIntent.getService(this, notificationId, playIntent, 0);

                                if (playIntentPending != null) {
                                    // A connected cache service is called directly; otherwise the
                                    // same download request is sent as a service intent with the
                                    // autoplay flag and pending intent.
                                    if (audioCacheService != null) {
                                        audioCacheService.downloadFile(audioItem.uri, false, true, playIntentPending);

                                    } else {
                                        final Intent cacheRequest = new Intent(
                                                "com.dalvitix.dev10.englishaudiobiblecev.AudioCache.action.DOWNLOAD", null,
                                                getApplicationContext(),
                                                AudioCacheService.class);
                                        cacheRequest.putExtra("com.dalvitix.dev10.englishaudiobiblecev.extra.FROM_URI",
                                                audioItem.uri);
                                        cacheRequest.putExtra("com.dalvitix.dev10.englishaudiobiblecev.extra.AUTOPLAY", true);
                                        cacheRequest.putExtra("com.dalvitix.dev10.englishaudiobiblecev.extra.AUTOPLAY_INTENT",
                                                playIntentPending);
                                        startService(cacheRequest);
                                    }

                                    String eventName = getEventName();
                                    String activityTitle = getString(R.string.Audio39377_activity_title);
                                    Analytics.logEvent("Audio", "Play", "Audio39377");

                                } else {
                                    Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                                }
                            }
                        }
                    }
                    break;

                // Download only: the same path as 11, without autoplay.
                case 12:    // download
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(index);

                        if (audioItem != null) {
                            if (audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {

                                if (audioCacheService != null) {
                                    audioCacheService.downloadFile(audioItem.uri);

                                } else {
                                    final Intent cacheRequest = new Intent(
                                            "com.dalvitix.dev10.englishaudiobiblecev.AudioCache.action.DOWNLOAD", null,
                                            getApplicationContext(),
                                            AudioCacheService.class);
                                    cacheRequest.putExtra("com.dalvitix.dev10.englishaudiobiblecev.extra.FROM_URI",
                                            audioItem.uri);
                                    cacheRequest.putExtra("com.dalvitix.dev10.englishaudiobiblecev.extra.AUTOPLAY", false);
                                    startService(cacheRequest);
                                }
                            }
                        }
                    }
                    break;

                // Cancelling needs the connected cache service; without it the request is ignored.
                case 13:    // cancel download
                    if (playlist != null && audioCacheService != null) {
                        AudioItem audioItem = playlist.getItem(index);

                        if (audioItem != null) {
                            audioCacheService.cancelDownload(audioItem.uri);
                        }
                    }
                    break;

                // Deletion goes directly to the connected cache service, otherwise through a
                // DELETE intent to it.
                case 19:    // delete cached file
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(index);

                        if (audioItem != null) {
                            if (audioCacheService != null) {
                                audioCacheService.deleteFile(audioItem.uri);

                            } else {
                                final Intent deleteRequest = new Intent(
                                        "com.dalvitix.dev10.englishaudiobiblecev.AudioCache.action.DELETE", null,
                                        getApplicationContext(), AudioCacheService.class);
                                deleteRequest.putExtra("com.dalvitix.dev10.englishaudiobiblecev.extra.FROM_URI",
                                        audioItem.uri);
                                startService(deleteRequest);
                            }
                        }
                    }
                    break;

                // Groups 14 and 15 both play the row and log the same event.
                case 14:
                    playTrack(index);
                    String eventName = getEventName();
                    String activityTitle = getString(R.string.Audio39377_activity_title);
                    Analytics.logEvent("Audio", "Play", "Audio39377");
                    break;

                case 15:
                    playTrack(index);
                    eventName = getEventName();
                    activityTitle = getString(R.string.Audio39377_activity_title);
                    Analytics.logEvent("Audio", "Play", "Audio39377");
                    break;

                // Pause and stop act only when the service is on this playlist and the row is its
                // current track, so a menu on another row cannot pause the playing one.
                case 16:    // pause
                    if (audioService != null && (playlist != null) && playlist.isSamePlaylist(audioService.getPlaylist())) {
                        if (playlist.isCurrentIndex(index)) {
                            audioService.retryCount = 0;
                            audioService.setAutoPlay(false);
                            startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                        }
                    }
                    break;

                case 17:    // stop
                    if (audioService != null && (playlist != null) && playlist.isSamePlaylist(audioService.getPlaylist())) {
                        if (playlist.isCurrentIndex(index)) {
                            audioService.retryCount = 0;
                            audioService.setAutoPlay(false);
                            startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                        }
                    }
                    break;

                // Rewinding the playing track seeks the service to 0 and clears its stored
                // progress; for any other row only the cached progress is cleared, which needs the
                // cache service.
                case 18:    // rewind
                    if (audioService != null && (playlist != null)) {
                        boolean changed = false;
                        // A row counts as the same track only when the service holds this playlist
                        // and the row is its current index.
                        boolean isSameTrack = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index);

                        if (isSameTrack) {
                            audioService.retryCount = 0;
                            audioService.setAutoPlay(false);
                            audioService.seekTo(0);

                            if (audioCacheService != null) {
                                audioCacheService.setProgress(playlist.getUri(index), 0);
                            }

                            changed = true;

                        } else if (audioCacheService != null) {
                            // Without the cache service a non-playing row has no stored progress
                            // to clear, so changed stays false and the list is not redrawn.
                            audioCacheService.setProgress(playlist.getUri(index), 0);
                            changed = true;
                        }

                        if (changed) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();

                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;

                // Sets the item and shows the loading dialog; onPrepareDialog then starts the
                // lookup that ends in showTrackInfo.
                case 6:    // track info
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(index);

                        if (audioItem != null) {
                            audioItem.type.isLiveStream();
                            trackInfoItem = audioItem;
                            showDialog(LOADING_TRACK_INFO_DIALOG);
                        }
                    }
                    break;

                default:
                    return super.onContextItemSelected(item);
            }

            return true;
        }

        return super.onContextItemSelected(item);
    }

    /**
     * Sets a ringtone, notification or alarm sound once storage write permission is held. type is
     * the menu group (1, 2 or 3) and is reused as the permission request code, so
     * onRequestPermissionsResult can tell which sound to apply.
     */
    private void setSoundWithStoragePermission(final int type, final int trackIndex) {
        pendingRequestCode = type;
        pendingTrackIndex = trackIndex;

        // The permission is checked at run time; without it the request stays pending in the two
        // fields.
        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE")
                != PackageManager.PERMISSION_GRANTED) {
            // When the platform says a rationale should be shown, a dialog explains first; its OK
            // button asks again, while cancel or dismiss clears the pending request.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                // Show permission dialog
                showPermissionDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // Retry
                                ActivityCompat.requestPermissions(Audio39377.this,
                                        new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, pendingRequestCode);
                                break;

                            default:
                                // Cancel
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                });

            } else {
                // Without a rationale, the system prompt is requested directly; the answer arrives
                // in onRequestPermissionsResult.
                ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, type);
            }

        } else {
            // Menu group numbers map to sound types: 1 to 1, 2 to 2, 3 to 4. getSoundTypeName
            // accepts exactly these three types, so this mapping must stay in step with it.
            switch (type) {
                case 1:    // ringtone
                    applySound(trackIndex, 1);
                    break;

                case 2:    // notification sound
                    applySound(trackIndex, 2);
                    break;

                case 3:    // alarm sound
                    applySound(trackIndex, 4);
                    break;
            }

            // clear pending request
            pendingRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Builds a two-button dialog in which both buttons share okListener, so a listener tells them
     * apart by the which argument: BUTTON_POSITIVE continues, anything else cancels.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener okListener,
                                      DialogInterface.OnCancelListener cancelListener) {
        // Dismissing by back or outside touch calls cancelListener rather than okListener.
        final AlertDialog dialog = new AlertDialog.Builder(this).setMessage(message)
                .setPositiveButton(android.R.string.ok, okListener).setNegativeButton(android.R.string.cancel, okListener).setOnCancelListener(cancelListener).create();
        dialog.show();
    }

    /**
     * The request code is the sound group 1, 2 or 3 passed to requestPermissions; the sound is
     * applied only when the first result is a grant. The pending fields are cleared in every case,
     * including codes handed to the parent.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Same group-to-type mapping as in setSoundWithStoragePermission: 3 becomes sound type 4.
        switch (requestCode) {
            case 1:    // ringtone
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    applySound(pendingTrackIndex, 1);
                }
                break;

            case 2:    // notification sound
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    applySound(pendingTrackIndex, 2);
                }
                break;

            case 3:    // alarm sound
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    applySound(pendingTrackIndex, 4);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        // clear pending request
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Shows an explanation and, on OK, opens the system screen for this app's write-settings
     * permission with request code 50; onActivityResult checks the permission again and resumes
     * the pending sound request.
     */
    private void requestWriteSettingsPermission(final int type, final int trackIndex) {
        pendingRequestCode = type;
        pendingTrackIndex = trackIndex;

        showPermissionDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        // Open settings screen
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        // The package URI opens the screen for this app directly rather than the
                        // full list of apps.
                        intent.setData(Uri.parse("package:com.dalvitix.dev10.englishaudiobiblecev"));
                        startActivityForResult(intent, 50);
                        break;

                    default:
                        // Cancel
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                        break;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        });
    }

    /**
     * Before Android 6.0 (API 23) the settings write permission is granted at install, so it is
     * treated as held.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);

        } else {
            return true;
        }
    }

    /**
     * Builds the info dialog texts from the item and, for live streams, the stream statistics,
     * then swaps the loading dialog for the info dialog. The two trackInfo fields are cleared at
     * once; the dialog work is posted to the main thread through handler.
     */
    void showTrackInfo(final AudioItem fromUrItem, final StreamMetadata metadata) {
        trackInfoLoader = null;
        trackInfoItem = null;

        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(LOADING_TRACK_INFO_DIALOG);

                    // Comparing against StreamMetadata.empty() by reference treats the empty
                    // placeholder as no metadata, so its statistics are not displayed.
                    if (metadata != null && metadata != StreamMetadata.empty()) {
                        if (metadata.getDescription().length() > 0) {
                            trackInfoTitle = fromUrItem.title + LINE_SEPARATOR + LINE_SEPARATOR + metadata.getDescription();
                        } else {
                            trackInfoTitle = fromUrItem.title;
                        }

                        // Online or offline status, listener counts, peak, maximum and bitrate are
                        // joined one per line with the system line separator.
                        trackInfoShoutcast = getString(metadata.status != 0 ? R.string.metadata_status_online : R
                                .string.metadata_status_offline) + LINE_SEPARATOR + getString(R.string
                                .metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners)
                                + LINE_SEPARATOR + getString(R.string
                                .metadata_peak_listeners, metadata.peakListeners) + LINE_SEPARATOR + getString(R.string
                                .metadata_max_listeners, metadata.maxListeners) + LINE_SEPARATOR + getString(R.string
                                .metadata_bitrate, metadata.bitrate);

                    } else {
                        trackInfoTitle = fromUrItem.title;
                        trackInfoShoutcast = "";
                    }

                    // Artist, album and year are blanked, which hides those sections in
                    // onPrepareDialog; the description comes from the item.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = fromUrItem.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(TRACK_INFO_DIALOG);

                    // The analytics detail is "Valid 7.html" when the URI differs from
                    // lastInvalidInfoUrl and "Invalid 7.html" otherwise.
                    String message = "Invalid 7.html";

                    if (isNewInfoUrl(fromUrItem.uri)) {
                        message = "Valid 7.html";
                    }

                    Analytics.logDetail("Audio", "Show Track Info", message);
                }
            });
        }
    }

    /**
     * A null URL is never new; any other URL is new unless it equals the last one recorded as
     * invalid.
     */
    private boolean isNewInfoUrl(String url) {
        return ((url != null) && !url.equals(lastInvalidInfoUrl));
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;

        // Dialogs are created once per id by the managed-dialog API; removeDialog discards one so
        // that a later showDialog creates it afresh.
        switch (id) {
            case TRACK_INFO_DIALOG:
                // The inflated view is kept in trackInfoView so onPrepareDialog and
                // onSaveInstanceState can reach its text and scroll views.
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
                break;

            // An indeterminate progress dialog shown while metadata loads; cancelling it stops the
            // lookup.
            case LOADING_TRACK_INFO_DIALOG:
                final ProgressDialog progress = new ProgressDialog(this);
                dialog = progress;
                progress.setMessage(getString(R.string.getting_track_info));
                progress.setIndeterminate(true);
                // Only when a loader exists are the loader and item cleared and the dialog
                // removed, so a cancelled dialog is built fresh on the next request.
                progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        // cancel all tasks and clear local references
                        if (trackInfoLoader != null) {
                            trackInfoLoader.cancel(true);
                            trackInfoLoader = null;
                            trackInfoItem = null;
                            removeDialog(LOADING_TRACK_INFO_DIALOG);
                        }
                    }
                });
                break;

            default:
                dialog = super.onCreateDialog(id);
        }

        return dialog;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        // Runs before each display of a managed dialog; the info dialog is filled from the
        // trackInfo fields, and the loading dialog starts the lookup.
        super.onPrepareDialog(id, dialog);

        // Filling happens only while showingTrackInfo is true and the view exists.
        if (id == TRACK_INFO_DIALOG) {
            if (showingTrackInfo && (trackInfoView != null)) {
                TextView text = (TextView) trackInfoView.findViewById(R.id.title_text);

                if (text != null) {
                    // An empty or null title shows the track_has_no_title string instead.
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                        text.setText(trackInfoTitle);
                    } else {
                        text.setText(getString(R.string.track_has_no_title));
                    }
                }

                // Artist, album, year, stream and description each follow one pattern: a non-empty
                // value shows its heading, divider and text, and an empty one hides all three.
                View view = trackInfoView.findViewById(R.id.artist_heading);
                View divider = trackInfoView.findViewById(R.id.artist_line);
                text = (TextView) trackInfoView.findViewById(R.id.artist_text);

                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (view != null) {
                        view.setVisibility(View.VISIBLE);
                    }

                    if (divider != null) {
                        divider.setVisibility(View.VISIBLE);
                    }

                    if (text != null) {
                        text.setText(trackInfoArtist);
                        text.setVisibility(View.VISIBLE);
                    }

                } else {
                    if (view != null) {
                        view.setVisibility(View.GONE);
                    }

                    if (divider != null) {
                        divider.setVisibility(View.GONE);
                    }

                    if (text != null) {
                        text.setVisibility(View.GONE);
                    }
                }

                view = trackInfoView.findViewById(R.id.album_heading);
                divider = trackInfoView.findViewById(R.id.album_line);
                text = (TextView) trackInfoView.findViewById(R.id.album_text);

                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (view != null) {
                        view.setVisibility(View.VISIBLE);
                    }

                    if (divider != null) {
                        divider.setVisibility(View.VISIBLE);
                    }

                    if (text != null) {
                        text.setText(trackInfoAlbum);
                        text.setVisibility(View.VISIBLE);
                    }

                } else {
                    if (view != null) {
                        view.setVisibility(View.GONE);
                    }

                    if (divider != null) {
                        divider.setVisibility(View.GONE);
                    }

                    if (text != null) {
                        text.setVisibility(View.GONE);
                    }
                }

                view = trackInfoView.findViewById(R.id.year_heading);
                divider = trackInfoView.findViewById(R.id.year_line);
                text = (TextView) trackInfoView.findViewById(R.id.year_text);

                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (view != null) {
                        view.setVisibility(View.VISIBLE);
                    }

                    if (divider != null) {
                        divider.setVisibility(View.VISIBLE);
                    }

                    if (text != null) {
                        text.setText(trackInfoYear);
                        text.setVisibility(View.VISIBLE);
                    }

                } else {
                    if (view != null) {
                        view.setVisibility(View.GONE);
                    }

                    if (divider != null) {
                        divider.setVisibility(View.GONE);
                    }

                    if (text != null) {
                        text.setVisibility(View.GONE);
                    }
                }

                view = trackInfoView.findViewById(R.id.shoutcast_heading);
                divider = trackInfoView.findViewById(R.id.shoutcast_line);
                text = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);

                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (view != null) {
                        view.setVisibility(View.VISIBLE);
                    }

                    if (divider != null) {
                        divider.setVisibility(View.VISIBLE);
                    }

                    if (text != null) {
                        text.setText(trackInfoShoutcast);
                        text.setVisibility(View.VISIBLE);
                    }

                } else {
                    if (view != null) {
                        view.setVisibility(View.GONE);
                    }

                    if (divider != null) {
                        divider.setVisibility(View.GONE);
                    }

                    if (text != null) {
                        text.setVisibility(View.GONE);
                    }
                }

                view = trackInfoView.findViewById(R.id.description_heading);
                divider = trackInfoView.findViewById(R.id.description_line);
                text = (TextView) trackInfoView.findViewById(R.id.description_text);

                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (view != null) {
                        view.setVisibility(View.VISIBLE);
                    }

                    if (divider != null) {
                        divider.setVisibility(View.VISIBLE);
                    }

                    if (text != null) {
                        text.setText(trackInfoDescription);
                        text.setVisibility(View.VISIBLE);

                        // The scroll is posted so it runs after layout; scrolling before the text
                        // has been measured would have no room to move into.
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);

                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }

                } else {
                    if (view != null) {
                        view.setVisibility(View.GONE);
                    }

                    if (divider != null) {
                        divider.setVisibility(View.GONE);
                    }

                    if (text != null) {
                        text.setVisibility(View.GONE);
                    }
                }


            }
        } else if (id == LOADING_TRACK_INFO_DIALOG) {
            // A null item means there is nothing to look up; a toast runnable is posted and the
            // failure is logged.
            if (trackInfoItem != null) {
                final AudioItem fromUrItem = trackInfoItem;

                // Live streams ask for stream metadata through MediaLoader; files and remote
                // tracks go through metadata tasks. The running task is kept in trackInfoLoader so
                // cancel and onDestroy can stop it.
                if (fromUrItem.type.isLiveStream()) {
                    // only request the stream metadata if the url has not failed before
                    if (isNewInfoUrl(fromUrItem.uri)) {
                        trackInfoItem = fromUrItem;
                        final MediaLoader.LoadCallback callback = new Audio39377ResultListener(this, fromUrItem);

                        final MediaLoader metadataTask = new MediaLoader(callback);
                        trackInfoLoader = metadataTask;
                        metadataTask.execute(new String[]{fromUrItem.uri});
                    } else {
                        // A URI that failed before skips the network request and shows the info
                        // dialog with empty metadata.
                        showTrackInfo(fromUrItem, StreamMetadata.empty());
                    }

                } else {
                    trackInfoItem = fromUrItem;
                    final MetadataCallback callback = new Audio39377MetadataCallback(this, fromUrItem);

                    // Asset tracks are opened from the APK's assets, with the playlist folder
                    // prefixed when it is set. Example: folder "audio" and uri "track1.mp3" open
                    // "audio/track1.mp3".
                    if (fromUrItem.isAsset()) {
                        final AssetTrackInfoTask infoTask = new AssetTrackInfoTask(callback);
                        trackInfoLoader = infoTask;

                        try {
                            String uri = fromUrItem.uri;
                            String folder = playlist != null ? playlist.folder : null;

                            if ((folder != null) && !"".equals(folder)) {
                                uri = folder + "/" + uri;
                            }

                            // openFd throws IOException for a missing asset or one that cannot be
                            // opened as a descriptor, which leads to the error path below.
                            AssetFileDescriptor afd = getAssets().openFd(uri);
                            infoTask.execute(new AssetFileDescriptor[]{afd});
                        } catch (IOException ex) {
                            // On failure the loader and item are cleared and an error runnable is
                            // posted rather than run inline.
                            ex.printStackTrace();
                            trackInfoLoader = null;
                            trackInfoItem = null;

                            if (handler != null) {
                                handler.post(new Audio39377ErrorRunnable(this, fromUrItem));
                            }
                        }

                    } else {
                        // Any track that is neither a live stream nor an asset is read remotely
                        // from its URI.
                        final RemoteMetadataTask infoTask = new RemoteMetadataTask(callback);
                        trackInfoLoader = infoTask;
                        infoTask.execute(new String[]{fromUrItem.uri});
                    }
                }

            } else {
                // The toast runnable is posted through the handler, so it runs after the current
                // dialog callback returns.
                if (handler != null) {
                    handler.post(new Audio39377ToastRunnable(this));
                }

                Analytics.logDetail("Audio", "Show Track Info", "Error (AudioItem null)");
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // Code 50 is the write-settings screen opened by requestWriteSettingsPermission. If the
        // permission is now held, the parked request resumes through the storage permission step;
        // otherwise it is dropped.
        if (requestCode == 50) {
            if (canWriteSettings()) {
                // try again
                if ((pendingRequestCode != -1) && (pendingTrackIndex != -1)) {
                    setSoundWithStoragePermission(pendingRequestCode, pendingTrackIndex);
                }

            } else {
                // clear pending request
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, intent);
    }

    /**
     * Returns true when there is no TelephonyManager, as well as when the phone type is anything
     * other than NONE.
     */
    private boolean isVoiceCapable() {
        final TelephonyManager manager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);

        // if no telephony service exists, we are probably on a tablet.
        return ((manager == null) || (manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE));
    }

    /**
     * Sends the track to SetRingtoneService as a ringtone (1), notification (2) or alarm (4)
     * sound. It needs mounted external storage, a playlist, a valid index and a non-live item;
     * each failure shows a toast naming the sound type.
     */
    private void applySound(int trackIndex, int type) {
        final String state = Environment.getExternalStorageState();
        AudioItem audioItem = null;

        // getSoundTypeName is also used in the failure messages, so type must be 1, 2 or 4 here or
        // the toast itself throws.
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            if (playlist != null) {
                audioItem = (playlist.isValidIndex(trackIndex)) ? playlist.getItem(trackIndex) : null;

                if (audioItem != null) {
                    // A live stream cannot be set as a ringtone, notification sound or alarm
                    if (audioItem.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)), Toast.LENGTH_LONG)
                                .show();
                    } else {
                        // A ringtone needs a voice-capable device; notification and alarm sounds
                        // do not.
                        if (!isVoiceCapable() && (type == 1)) {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        } else {
                            // The playlist folder goes with the item so the service can resolve a
                            // relative asset path.
                            Intent intent = new Intent(this, SetRingtoneService.class);
                            intent.putExtra("com.dalvitix.dev10.englishaudiobiblecev.SetRingtoneService.AUDIO_ITEM", audioItem);
                            intent.putExtra("com.dalvitix.dev10.englishaudiobiblecev.SetRingtoneService.AUDIO_FOLDER",
                                    playlist.folder);
                            intent.putExtra("com.dalvitix.dev10.englishaudiobiblecev.SetRingtoneService.RINGTONE_TYPE", type);
                            startService(intent);
                        }
                    }

                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }

            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }

        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Maps sound types 1, 2 and 4 to display names; any other value throws
     * IllegalArgumentException.
     */
    private String getSoundTypeName(int type) {
        switch (type) {
            case 1:
                return getString(R.string.ringtone);
            case 2:
                return getString(R.string.notification_sound);
            case 4:
                return getString(R.string.alarm_sound);
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
    }

    /**
     * Formats an item as "title (artist, album, year)", leaving out empty parts, appends a
     * shareable URI, and wraps the result in the listening_to string. Example: title "Chapter 1",
     * no artist, album "Book", year "1995" gives "Chapter 1 (Book, 1995)".
     */
    private String getNowPlayingText(AudioItem item) {
        String nowPlayingText = "";

        if (item != null) {
            String title = item.title;
            String artist = item.artist;
            String album = item.album;
            String year = item.year;

            // Without a title the URI is used instead, and with neither the listening_to string
            // receives an empty value.
            if (title != null && title.length() > 0) {
                boolean hasArtist = (artist != null && artist.length() > 0);
                boolean hasAlbum = (album != null && album.length() > 0);
                boolean hasYear = (year != null && year.length() > 0);

                // The parentheses appear only when at least one detail exists, and commas go only
                // between parts that are present.
                if (hasArtist || hasAlbum || hasYear) {
                    title += " (";

                    if (hasArtist) {
                        title += artist;
                        if (hasAlbum) {
                            title += ", " + album;
                        }

                        if (hasYear) {
                            title += ", " + year;
                        }

                    } else if (hasAlbum) {
                        title += album;
                        if (hasYear) {
                            title += ", " + year;
                        }

                    } else if (hasYear) {
                        title += year;
                    }

                    title += ")";
                }

                nowPlayingText = title;

                // The URI follows after a single space, only when the item allows sharing it.
                if (item.hasShareableUri()) {
                    if (nowPlayingText.length() > 0) {
                        nowPlayingText += " ";
                    }

                    nowPlayingText += item.uri;
                }

            } else {
                String url = item.uri;

                if (url != null && url.length() > 0) {
                    nowPlayingText = item.uri;
                }
            }
        }

        // Always returns a formatted string, even for a null item, so callers' length checks look
        // at the formatted text, not the raw title.
        return getString(R.string.listening_to, nowPlayingText);
    }


    /////////////////////////////////////////////////////////////////////////////
    // OnClickListener
    /////////////////////////////////////////////////////////////////////////////

    @Override
    public void onClick(View view) {
        // Dispatches on the view id; a null view is ignored.
        if (view != null) {
            final int id = view.getId();

            // Play hands this playlist to the service and starts its current index, or index 0
            // when there is no playlist; nothing happens until the service has connected.
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.retryCount = 0;
                    Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService
                            .getClass());
                    playIntent.putExtra("com.dalvitix.dev10.englishaudiobiblecev.extra.TRACK_INDEX", (playlist != null) ? playlist
                            .getCurrentIndex() : 0);
                    playIntent.putExtra("com.dalvitix.dev10.englishaudiobiblecev.extra.PLAYER_TYPE", 0);
                    startService(playIntent);
                    String eventName = getEventName();
                    String activityTitle = getString(R.string.Audio39377_activity_title);
                    Analytics.logEvent("Audio", "Play", "Audio39377");
                }

            } else if (id == R.id.pause) {
                if (audioService != null) {
                    Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(pauseIntent);
                }

            } else if (id == R.id.stop) {
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }

            } else if (id == R.id.prev) {
                // When the service is on this playlist, prev and next go to the service; otherwise
                // only the local selection moves and the list redraws, without starting playback.
                if (isPlaylistPlaying()) {
                    startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));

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

            } else if (id == R.id.next) {
                if (isPlaylistPlaying()) {
                    startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));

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

            } else if (id == R.id.indicator_shuffle) {
                // The button toggles between the two shuffle modes and shows a toast with the new
                // state.
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
                            getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
                            getString(R.string.audio_shuffle_is_off));
                }

            } else if (id == R.id.indicator_repeat) {
                // Each press advances the repeat mode one step: OFF to ONE_TRACK, ONE_TRACK to
                // ALL_TRACKS, ALL_TRACKS back to OFF.
                final Playlist.RepeatMode repeatMode = getRepeatMode();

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
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                }
            }
        }
    }

    /**
     * Without the refresh menu item the request is only remembered, and onCreateOptionsMenu starts
     * the spinner when the item appears.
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
     * The pending flag is cleared even without the menu item, so a spinner requested earlier does
     * not start later.
     */
    private void stopRefreshAnimation() {
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }

        startProgressWhenReady = false;
    }

    /////////////////////////////////////////////////////////////////////////////
    // UI
    /////////////////////////////////////////////////////////////////////////////

    /**
     * Ensures that the UI is consistent with the playback state of the service. This method may
     * be called during an activity initialization or when returning to the activity while
     * playback is likely occurring in the background.
     */
    private void updatePlaybackUi() {
        // Builds the playback controls from the service's state. Without a seek bar nothing is
        // updated; without the service on this playlist, everything is reset to the idle "no
        // track" state.
        seekBar = (SeekBar) findViewById(R.id.seekbar);

        if (seekBar != null) {
            // The seek bar is enabled only while the service holds this playlist, and its range is
            // the service's track duration.
            if ((audioService != null) && isPlaylistPlaying()) {
                seekBar.setEnabled(true);

                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());

                    // The title is replaced only when the view was dropped or the current text is
                    // empty or the no-track placeholder, so an error or status text already shown
                    // is kept.
                    if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }

                    // -1 from the service means no position yet; the bar and label then show zero.
                    int newPosition = audioService.getCurrentPosition();

                    if (newPosition != -1) {
                        seekBar.setProgress(newPosition);
                        setCurrentTime(TimeFormatter.format(newPosition));

                    } else {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }

                    int duration = audioService.getDuration();

                    if (duration != -1) {
                        setTotalTime(TimeFormatter.format(duration));

                    } else {
                        setTotalTime("0:00");
                    }

                    // Each call posts another update, so the loop is started again whenever the UI
                    // is rebuilt during playback.
                    if (audioService.isPlaying()) {
                        // resume progress updates
                        seekBar.postDelayed(progressUpdater, 1000);
                    }

                } else {
                    // show inactive track
                    seekBar.setProgress(0);
                }

                // A fresh listener is installed each time the UI is rebuilt, and it reads
                // audioService when invoked.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onStopTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public final void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromTouch) {
                        // Only user drags seek; programmatic setProgress calls from the updater
                        // and broadcasts arrive with fromTouch false and are ignored.
                        if (fromTouch) {
                            // user is searching
                            if (audioService != null) {
                                if (isPlaylistPlaying()) {
                                    audioService.seekTo(progress);
                                }

                                setCurrentTime(TimeFormatter.format(progress));
                            }
                        }
                    }
                });

                // Whether play or pause is shown follows the service's playing flag, filtered
                // again by playlist match inside setPlayButtonsVisible.
                setPlayButtonsVisible(audioService.isPlaying());

            } else {
                // no audio service is active
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                setPlayButtonsVisible(false);
                setCurrentTime("0:00");
                setTotalTime("0:00");
                setTrackTitle(getString(R.string.no_track));
                // Stops any blinking and redraws the rows so no row keeps a playing marker.
                resetPlaybackUi();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();

                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Asks the manager to load the playlist file if it is younger than the age limit; the answer
     * is a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast.
     */
    private void loadPlaylistFile(long maxRefreshAgeInMillis) {
        Intent playlistLoad = new Intent("com.dalvitix.dev10.englishaudiobiblecev.Audio39377.PlaylistManager.action.LOAD",
                null, this, Audio39377_PlaylistManager.class);
        playlistLoad.putExtra("com.dalvitix.dev10.englishaudiobiblecev.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        playlistLoad.putExtra("com.dalvitix.dev10.englishaudiobiblecev.PlaylistManager.extra.MAX_AGE_MILLISECS",
                maxRefreshAgeInMillis);
        startService(playlistLoad);
    }

    /**
     * The playlist is published to the manager before the save request is sent, so the manager
     * writes this activity's current list.
     */
    private void savePlaylistFile() {
        Intent playlistSave = new Intent("com.dalvitix.dev10.englishaudiobiblecev.Audio39377.PlaylistManager.action.SAVE",
                null, this, Audio39377_PlaylistManager.class);
        playlistSave.putExtra("com.dalvitix.dev10.englishaudiobiblecev.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        Audio39377_PlaylistManager.setCurrentPlaylist(playlist);
        startService(playlistSave);
    }

    /**
     * Exactly one of play and pause ends up visible when both buttons exist; pause shows only when
     * visible is true and the service is on this playlist.
     */
    private void setPlayButtonsVisible(boolean visible) {
        // Example: visible is true but the service is playing another screen's list, so play stays
        // visible and pause is hidden.
        boolean visibleAndPlaylistMatches = visible && isPlaylistPlaying();

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }

        if (playButton != null) {
            if (!visibleAndPlaylistMatches) {
                playButton.setVisibility(View.VISIBLE);
            } else {
                playButton.setVisibility(View.GONE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }

        if (pauseButton != null) {
            if (visibleAndPlaylistMatches) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * SEQUENTIAL, or any unknown mode, uses the secondary tint; SHUFFLE keeps the current drawable
     * and takes the primary tint.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode mode) {
        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);

        if (shuffleButton != null) {
            switch (mode) {
                case SEQUENTIAL:
                    shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    shuffleButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
            }
        }
    }

    /**
     * OFF uses the plain repeat icon in the secondary tint; ONE_TRACK uses the single-repeat icon
     * and ALL_TRACKS the plain icon, both ending in the primary tint.
     */
    private void updateRepeatIcon(Playlist.RepeatMode mode) {
        ImageView repeatView = (ImageView) findViewById(R.id.indicator_repeat);

        if (repeatView != null) {
            switch (mode) {
                case OFF:
                    repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatView.setColorFilter(ThemeUtils.getAttributeColor(this, R.attr.colorPrimary));
                    repeatView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
            }
        }
    }

    /**
     * A single Toast is created lazily and reused, so quick successive messages replace its text
     * instead of queuing several toasts.
     */
    private void showMessage(final String status) {
        if (status != null && status.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }

            if (toast != null) {
                toast.setText(status);
                toast.show();
            }
        }
    }

    /**
     * The view is looked up lazily and cached; the same pattern is used for the current time.
     */
    private void setTotalTime(String time) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }

        if (totalTimeView != null) {
            totalTimeView.setText(time);
        }
    }

    private void setCurrentTime(String time) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }

        if (currentTimeView != null) {
            currentTimeView.setText(time);
        }
    }

    /**
     * The text is stored in statusText before the view is touched, so it is saved in
     * onSaveInstanceState even when the view is missing.
     */
    private void setTrackTitle(String value) {
        statusText = value;

        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }

        if (trackTitleView != null) {
            trackTitleView.setText(value);
        }
    }

    /**
     * Cancels any running blink handler and causes the position text to show normally.
     */
    private void resetPlaybackUi() {
        // The timer is stopped only when the time view exists; the view is made visible again in
        // case a blink left it hidden.
        if (blinkHandler != null && currentTimeView != null) {
            blinkHandler.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * True only with a connected cache service, a non-empty path, and a file existing at the path
     * the service resolves.
     */
    private boolean cachedFileExists(String path) {
        return audioCacheService != null && path != null && path.length() > 0
                && new File(audioCacheService.getFilePath(path)).exists();
    }


    /////////////////////////////////////////////////////////////////////////////
    // Broadcast receivers
    /////////////////////////////////////////////////////////////////////////////

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        /**
         * Registered nowhere in this activity; its onReceive does nothing.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Broadcasts are ignored unless the service holds this activity's playlist, so playback from
     * other screens does not change these controls.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        // Receives broadcast messages from the audio service.
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // If the service is not playing this playlist then do nothing
            if (!isPlaylistPlaying()) {
                return;
            }

            if ("com.dalvitix.dev10.englishaudiobiblecev.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("com.dalvitix.dev10.englishaudiobiblecev.extra.STATE");
                int playerType = intent.getIntExtra("com.dalvitix.dev10.englishaudiobiblecev.extra.PLAYER_TYPE", 0);
                // Enum.valueOf throws for a missing or unknown state name, so the service must
                // send a PlaybackState constant name.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);

                switch (state) {
                    case Stopped:   // stopped, ready to play
                        // The seek bar may have been dropped in onStop, so it is looked up again
                        // before being reset.
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }

                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }

                        setCurrentTime("0:00");
                        setPlayButtonsVisible(false);
                        resetPlaybackUi();

                        // A stopped service clears the title to an empty string, unless the
                        // no-track placeholder is already shown.
                        if ((statusText != null) && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;

                    case Preparing:   // preparing for playback
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }

                        // During preparation the pause button is shown at once, so a second tap
                        // does not send another play.
                        setPlayButtonsVisible(true);
                        resetPlaybackUi();

                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }

                        setCurrentTime("0:00");
                        break;

                    case Playing:   // playing back (playback progress updates are handled separately)
                        // Playing rebuilds the whole UI, which also restarts the once-a-second
                        // progress loop.
                        updatePlaybackUi();
                        setPlayButtonsVisible(true);
                        resetPlaybackUi();
                        break;

                    case Paused:   // paused
                        setPlayButtonsVisible(false);
                        // While paused, this calls start on the blink timer. The Stopped, Preparing
                        // and Playing branches call resetPlaybackUi, which calls stop.
                        blinkHandler.start();
                        break;
                }

                // Every state change redraws the rows so their play, pause and cache markers
                // update.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();

                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }

            } else if ("com.dalvitix.dev10.englishaudiobiblecev.broadcast.POSITION_CHANGED".equals(action)) {
                // Position broadcasts update the bar and label only while the seek bar reference
                // is held.
                if (seekBar != null) {
                    int position = intent.getIntExtra("com.dalvitix.dev10.englishaudiobiblecev.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormatter.format(position));
                }

            } else if ("com.dalvitix.dev10.englishaudiobiblecev.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String text = intent.getStringExtra("com.dalvitix.dev10.englishaudiobiblecev.extra.NOW_PLAYING_TEXT");

                // An empty text becomes the no-track placeholder; when the service is stopped, any
                // real title is blanked instead, matching the Stopped branch above.
                if (text == null || text.length() == 0) {
                    text = getString(R.string.no_track);
                } else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped) {
                    // The placeholder itself is kept rather than blanked.
                    if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        text = "";
                    }
                }

                setTrackTitle(text);

            } else if ("com.dalvitix.dev10.englishaudiobiblecev.broadcast.TRACK_CHANGED".equals(action)) {
                // nothing to do

            } else if ("com.dalvitix.dev10.englishaudiobiblecev.broadcast.ERROR".equals(action)) {
                // A service error message replaces the title; a broadcast without a message
                // changes nothing.
                String errorMessage = intent.getStringExtra("com.dalvitix.dev10.englishaudiobiblecev.extra.ERROR_MESSAGE");

                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    /**
     * Registered in onStart for the ringtone service's success and error actions; it produces no
     * visible result.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        // Receives broadcast messages from the set ringtone service.
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (!"com.dalvitix.dev10.englishaudiobiblecev.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.dalvitix.dev10.englishaudiobiblecev.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Reacts to playlist manager results: loaded and expanded playlists replace the current one, a
     * missing file triggers expansion, and an expansion error stops the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        // Receives broadcast messages from the playlist manager.
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // Follows a LOAD request. The loaded list becomes this activity's playlist with the
            // stored modes applied, is reconciled with the service, shown, and saved again.
            if ("com.dalvitix.dev10.englishaudiobiblecev.Audio39377.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                boolean updateService = true;

                // Decided against the old playlist before it is replaced: the service is updated
                // when it has no playlist or already holds this activity's playlist, and not when
                // it is playing another list or has not connected.
                if (audioService == null
                        || audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist)) {
                    updateService = false;
                }

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                // The manager keeps its result as a shared current playlist; a null result leaves
                // everything unchanged.
                Playlist loadedPlaylist = Audio39377_PlaylistManager.getCurrentPlaylist();

                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // The service's current track is carried over into the new list before the
                    // list is displayed, so the highlighted row is the playing one.
                    syncServicePlaylist(playlist);
                    refreshTrackList();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    // The loaded list is written back so the file on disk matches what is now
                    // shown.
                    savePlaylistFile();

                    // This second handover also covers an empty service playlist, which
                    // syncServicePlaylist already handled, and resets the retry count again.
                    if (updateService) {
                        audioService.setPlaylist(playlist);
                        audioService.retryCount = 0;
                    }

                    updatePlaybackUi();

                    // Playback UI is rebuilt after the playlist is replaced, because
                    // isPlaylistPlaying compares against the new object. The blink timer is then
                    // started again in the same way as in onServiceConnected.
                    if (audioService != null && isPlaylistPlaying()
                            && audioService.getState() == AudioService.PlaybackState.Paused) {
                        blinkHandler.start();
                    }
                }

            } else if ("com.dalvitix.dev10.englishaudiobiblecev.Audio39377.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                    .equals(action)) {
                // A missing or expired file falls back to building the playlist by expansion.
                expandPlaylist();

            } else if ("com.dalvitix.dev10.englishaudiobiblecev.Audio39377.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
                    .equals(action)) {
                boolean updateService = true;

                // Same reconciliation as PLAYLIST_LOADED, without the extra save, since the
                // manager already saves after expanding.
                if (audioService == null
                        || audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist)) {
                    updateService = false;
                }

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist expandedPlaylist = Audio39377_PlaylistManager.getCurrentPlaylist();

                if (expandedPlaylist != null) {
                    playlist = expandedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshTrackList();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());

                    if (updateService) {
                        audioService.setPlaylist(playlist);
                        audioService.retryCount = 0;
                    }
                }

                // The spinner stops even when no expanded playlist was available.
                stopRefreshAnimation();

            } else if ("com.dalvitix.dev10.englishaudiobiblecev.Audio39377.PlaylistManager.broadcast.PLAYLIST_SAVED"
                    .equals(action)) {
                // nothing to do

            } else if ("com.dalvitix.dev10.englishaudiobiblecev.Audio39377.PlaylistManager.broadcast.ERROR".equals(action)) {
                // Only ERROR_EXPANDING stops the spinner; save and load errors leave the UI as it
                // is. Enum.valueOf throws on a name that is not a PlaylistStatus constant.
                String statusName = intent.getStringExtra("com.dalvitix.dev10.englishaudiobiblecev.PlaylistManager.extra.STATUS");

                if (statusName != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);

                    switch (status) {
                        case ERROR_SAVING:
                            return;
                        case ERROR_LOADING:
                            return;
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
     * Reconciles each playlist item's cache record with the files on disk and with the service's
     * playback, in the background. It returns whether anything changed, and onPostExecute redraws
     * the list only in that case.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio39377 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            // Any flag or state changed for at least one item sets this to true.
            boolean changes = false;

            if ((activity.playlist != null) && (activity.audioCacheService != null)) {
                // Both settings are read once per run, so a change during the loop takes effect on
                // the next run.
                boolean isAutoRemove = CacheSettings.isAutoDownloadEnabled();
                boolean isAutoDownload = CacheSettings.isAutoDownloadEnabled();

                if (activity.audioService != null) {
                    // When the service is on another playlist, no item counts as current: the
                    // comparison is made against AudioItem.empty().
                    boolean hasCurrentTrack = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    AudioItem currentTrack = (hasCurrentTrack ? activity.audioService.getCurrentItem() : AudioItem
                            .empty());
                    int count = activity.playlist.size();

                    for (int i = 0; (i < count) && !isCancelled(); i++) {
                        AudioItem audioItem = activity.playlist.getItem(i);

                        if (audioItem != null) {
                            String url = audioItem.uri;
                            boolean isCurrentTrack = audioItem.isSameAs(currentTrack);

                            // Only items already known to the cache are examined; unknown URLs are
                            // skipped.
                            if (activity.audioCacheService.isKnown(url)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(url);

                                // A cached flag is cleared when isAutoRemove is false or the file
                                // is gone.
                                if (cacheItem.cached) {
                                    if (!isAutoRemove
                                            || !activity.cachedFileExists(cacheItem.fileName)) {
                                        activity.audioCacheService.setFlag(url, false);
                                        changes = true;
                                    }

                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    // A downloaded item whose cached flag is unset gets it set
                                    // when isAutoRemove is true and the file exists; otherwise its
                                    // state returns to NONE.
                                    boolean exists = (isAutoRemove
                                            && activity.cachedFileExists(cacheItem.fileName));

                                    if (exists) {
                                        activity.audioCacheService.setFlag(url, true);
                                    } else {
                                        activity.audioCacheService.setState(url, CacheItem.CacheState.NONE);
                                    }

                                    changes = true;
                                }

                                // Queued items are downloaded when auto-download is on; items
                                // still marked as playing or streaming but not current are set to
                                // STOPPED.
                                CacheItem.CacheState state = cacheItem.state;

                                if (isAutoDownload && (state == CacheItem.CacheState.QUEUED)) {
                                    if (audioItem.isDownloadable()
                                            && !audioItem.type.isLiveStream()) {
                                        activity.audioCacheService.downloadFile(audioItem.uri);
                                    }

                                } else if ((state == CacheItem.CacheState.PLAYING)
                                        || (state == CacheItem.CacheState.STREAMING)) {
                                    // Example: item 4 is marked PLAYING but the service now plays
                                    // item 7, so item 4 becomes STOPPED.
                                    if (!hasCurrentTrack || !isCurrentTrack) {
                                        activity.audioCacheService.setState(url, CacheItem.CacheState.STOPPED);
                                        changes = true;
                                    }
                                }
                            }

                            // The current track's state is set from the service: STREAMING or
                            // PLAYING while playing, PAUSED when paused.
                            if (hasCurrentTrack && isCurrentTrack) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.audioCacheService.setState(url, CacheItem.CacheState.STREAMING);
                                    } else {
                                        activity.audioCacheService.setState(url, CacheItem.CacheState.PLAYING);
                                    }

                                } else if (activity.audioService.isPaused()) {
                                    activity.audioCacheService.setState(url, CacheItem.CacheState.PAUSED);

                                } else {
                                    // A current track that is neither playing nor paused is left
                                    // as it is and does not count as a change.
                                    continue;
                                }

                                changes = true;
                            }
                        }
                    }

                } else {
                    // Without the service, only the cached flag and downloaded state are
                    // reconciled; playback markers are left alone.
                    int count = activity.playlist.size();

                    for (int i = 0; (i < count) && !isCancelled(); i++) {
                        AudioItem audioItem = activity.playlist.getItem(i);

                        if (audioItem != null) {
                            String url = audioItem.uri;

                            if (activity.audioCacheService.isKnown(url)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(url);

                                // A cached item is kept only when isAutoRemove is true and its
                                // file exists; otherwise its flag is cleared.
                                if (cacheItem.cached) {
                                    if (isAutoRemove
                                            && activity.cachedFileExists(cacheItem.fileName)) {
                                        continue;
                                    }

                                    activity.audioCacheService.setFlag(url, false);

                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    // Same check as the service branch: set the flag when the file
                                    // exists, otherwise reset the state to NONE.
                                    boolean exists = (isAutoRemove
                                            && activity.cachedFileExists(cacheItem.fileName));

                                    if (exists) {
                                        activity.audioCacheService.setFlag(url, true);
                                    } else {
                                        activity.audioCacheService.setState(url, CacheItem.CacheState.NONE);
                                    }

                                } else {
                                    // Items in any other state are skipped and do not count as a
                                    // change.
                                    continue;
                                }

                                changes = true;
                            }
                        }
                    }
                }

            } else if (activity.playlist != null) {
                AudioCacheService audioCache = activity.audioCacheService;
            }

            // The Boolean result reaches onPostExecute, which unboxes it.
            return new Boolean(changes);
        }

        // Do not do anything if cancelled.

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            // The result is assumed to be the Boolean from doInBackground.
            Boolean changes = (Boolean) result;

            // A cancelled run or an unchanged cache leaves the list as it is, and a missing
            // recycler means there is nothing to redraw.
            if (!isCancelled() && changes && (activity.recyclerView != null)) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();

                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}

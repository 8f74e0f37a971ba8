/*
 * Runs a screen that lists audio tracks, plays them through a bound AudioService and mirrors the
 * service's state in the seek bar, time labels, play and pause buttons and mode indicators.
 * onCreate either builds the playlist from resource arrays or asks Audio39434_PlaylistManager to
 * load or expand it. The manager's answer arrives as a local broadcast, which
 * PlaylistManagerReceiver installs, syncs into the service and shows. onStart binds the service
 * and registers the receivers, and onStop undoes both, so service updates reach the UI only in
 * between. Ringtone actions pass through a write-settings and storage permission sequence held in
 * pendingPermissionType and pendingTrackIndex. Track info is fetched by async tasks behind
 * progress dialog 3, and info dialog 2 then shows it.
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
 * Passes itself for three of the PlaylistAdapter constructor arguments in showPlaylist, so the
 * adapter's item click and context menu callbacks land in onItemClick and onCreateItemContextMenu
 * here.
 */
public class Audio39434 extends AndromoActivity
        implements View.OnClickListener,
        PlaylistAdapter.ContextMenuCreator,
        PlaylistAdapter.ItemClickListener {
    /**
     * Each MENU_GROUP_ID value is a context menu group id that onContextItemSelected switches on,
     * while the menu item id carries the row position. The ringtone, notification and alarm values
     * double as permission request codes in setSoundWithStoragePermission and as the cases of
     * onRequestPermissionsResult. A duplicate value would not compile in those switches.
     */
    private static final int MENU_GROUP_ID_RINGTONE = 1;
    private static final int MENU_GROUP_ID_NOTIFICATION_SOUND = 2;
    private static final int MENU_GROUP_ID_ALARM_SOUND = 3;
    private static final int MENU_GROUP_ID_SHARE = 4;
    private static final int MENU_GROUP_ID_TRACK_INFO = 6;
    private static final int MENU_GROUP_ID_DOWNLOAD_TRACK = 11;
    private static final int MENU_GROUP_ID_DOWNLOAD_TRACK_ONLY = 12;
    private static final int MENU_GROUP_ID_REMOVE_FROM_CACHE = 13;
    private static final int MENU_GROUP_ID_GO_TO_TRACK = 14;
    private static final int MENU_GROUP_ID_PLAY_TRACK = 15;
    private static final int MENU_GROUP_ID_PAUSE = 16;
    private static final int MENU_GROUP_ID_STOP = 17;
    private static final int MENU_GROUP_ID_RESTART = 18;
    private static final int MENU_GROUP_ID_DELETE_FROM_CACHE = 19;
    /**
     * Request code for the system screen that grants permission to modify system settings;
     * onActivityResult matches it to resume the sound change held in pendingPermissionType and
     * pendingTrackIndex.
     */
    private static final int WRITE_SETTINGS_REQUEST_CODE = 50;

    private static boolean enabled = true;
    /**
     * Static, so every instance of this screen shares one helper; isHelperEnabled asks it with the
     * key "none".
     */
    private static AndromoActivity.ActivityHelper adHelper = new AndromoActivity.ActivityHelper();

    /**
     * Passed to PlaybackLabels.getLabel to build a fallback share text when the track-based text
     * comes out empty.
     */
    int currentTrackIndex = -1;

    /**
     * The activity's own playlist. It is null until onCreate builds it or a PLAYLIST_LOADED or
     * PLAYLIST_EXPANDED broadcast delivers one. onServiceConnected may swap it for the service's
     * instance when isSamePlaylist matches them, after which activity and service share one
     * object.
     */
    private Playlist playlist;
    /**
     * Set in onServiceConnected and cleared in onDestroy. Almost every use checks it for null,
     * since the screen builds its UI and can take clicks before the bind completes.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    private AudioCacheService cacheService;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private LocalBroadcastManager broadcastManager;
    private CacheSyncTask cacheSyncTask;
    private TrackInfoTask infoTask;
    private TextView trackTitle;
    private SeekBar seekBar;
    private TextView timeTotal;
    private TextView timeCurrent;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private boolean retainingInstance;
    private Toast statusToast = null;
    private int controlsBackgroundColor;
    /**
     * primaryColor paints play, pause, previous, next, the time labels, the title and an active
     * shuffle or repeat indicator; tintColor paints inactive indicators. applyControlColors
     * replaces both, from the theme or from a given color.
     */
    private int primaryColor = 0xdfffffff;
    private int tintColor = 0xdfffffff;
    /**
     * serviceBound is true from onServiceConnected until onServiceDisconnected or onStop.
     * serviceBindRequested marks a bind already asked for, so onStart does not issue a second
     * bindService while the first is pending. onStop clears both after unbinding.
     */
    private boolean serviceBound = false;
    private boolean serviceBindRequested = false;
    private boolean cacheBound;
    /**
     * Carry the chosen sound type (the ringtone, notification or alarm group id) and the row
     * position across the rationale dialog, the system permission prompt and the settings screen.
     * -1 in either means nothing is pending. Refusals, cancels and completed attempts reset both
     * to -1.
     */
    private int pendingPermissionType = -1;
    private int pendingTrackIndex = -1;
    /**
     * Gate the ringtone, notification and alarm menu entries and their handlers. With these
     * initial values, a row's context menu gets only the track info and share entries.
     */
    private boolean ringtoneEnabled = false;
    private boolean notificationSoundEnabled = false;
    private boolean alarmSoundEnabled = false;
    private boolean shareEnabled = true;
    private boolean shareMenuVisible = true;
    private boolean titleVisible = false;

    /**
     * playlistExpandable is true when Playlist.isExpandable says the track arrays must go through
     * the playlist manager service; it routes loading, saving in onStop and reloading in onRestart
     * to that service. needRefreshAction keeps the refresh item in the options menu. Both survive
     * restarts through the saved instance state.
     */
    private boolean playlistExpandable;
    private boolean needRefreshAction;
    /**
     * refreshMenuItem is captured in onCreateOptionsMenu and stays null while the menu does not
     * exist or lacks a refresh item. startProgressWhenReady records a showRefreshProgress call
     * made in that state, so onCreateOptionsMenu can show the progress once the item exists.
     */
    private MenuItem refreshMenuItem;
    private boolean startProgressWhenReady;
    /**
     * When true, the first track starts as soon as both a playlist and the service are available;
     * onServiceConnected and showPlaylist clear it after use.
     */
    private boolean playOnLoad;
    protected RecyclerView rv;
    protected LinearLayoutManager llm;
    private View trackInfoView;
    /**
     * Content of the track info dialog (id 2). It is filled by fillTrackInfo,
     * TrackInfoMetadataCallback or TrackInfoErrorRunnable and read by onPrepareDialog. The fields
     * are saved and restored with the instance state so the dialog can be refilled after a
     * configuration change; trackInfoScrollY brings back the description's scroll position.
     */
    boolean showingTrackInfo;
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    private String statusText;
    private PlayerType playerType = PlayerType.STREAM;

    // Posts track info results back to the UI thread.
    private final Handler handler = new Handler();
    private int displayRotation = -1;
    /**
     * Track position from the launching intent's AutoPlayTrack extra, read only on a fresh start;
     * -1 means none. Whichever of onServiceConnected and showPlaylist first has both a playlist
     * and the service consumes it and resets it to -1, so it plays at most once.
     */
    private int autoPlayTrack = -1;
    /**
     * Last stream url that TrackLoadCallback recorded for result code -3 or -1. isInfoUrlValid
     * rejects an item whose uri equals it, so that item gets empty stream info at once instead of
     * a new lookup. It is saved under the LastBad7Html key.
     */
    volatile String lastBadUrl;
    /**
     * Item whose track info is being fetched. It is set before showDialog(3) so onPrepareDialog
     * knows what to look up, and cleared when a result, error or cancel arrives. A non-null value
     * in the saved state marks track info as still needed in onCreate.
     */
    AudioItem pendingItem;
    /**
     * The running lookup behind the progress dialog. It is cancelled in onDestroy and when the
     * progress dialog is cancelled, and cleared when results arrive.
     */
    TrackInfoTask metadataTask;

    /**
     * Connection to AudioService, bound with BIND_AUTO_CREATE in onStart (or in playTrack when not
     * yet bound) and unbound in onStop.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            // Reads the service through the binder's service field; the result can be null, which
            // the checks below allow for.
            audioService = (AudioService) ((ServiceBinder) iBinder).service.get();
            serviceBound = true;
            updatePlayerStatus();
            // A paused service that holds this screen's playlist makes the current time blink, the
            // same cue AudioServiceReceiver gives on a Paused broadcast.
            if (audioService != null && isPlaylistInService()
                    && audioService.getState() == AudioService.PlaybackState.Paused) {
                startBlinking();
            }
            // If the service holds a non-empty playlist that isSamePlaylist matches, the activity
            // adopts the service's instance so both share one current index and order. If the
            // service has no playlist or an empty one, it receives the activity's. A non-empty
            // service playlist that does not match is left alone, and isPlaylistInService, which
            // runs the same comparison, then stays false for this screen.
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (playlist.isSamePlaylist(servicePlaylist)) {
                        playlist = servicePlaylist;
                        // Resets the retry count and disables auto play, as playTrack does before
                        // starting a track.
                        audioService.retryCount = 0;
                        audioService.setAutoPlay(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) rv.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.retryCount = 0;
                    audioService.setAutoPlay(false);
                }
                // A requested auto play track wins over playOnLoad. Both are cleared once used, so
                // a later reconnect, for example after onStop and onStart, does not start playback
                // again.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    playOnLoad = false;
                } else if (playOnLoad) {
                    playTrack(0);
                    playOnLoad = false;
                }
            }
            showPlaylistModes();
        }

        @Override
        public final void onServiceDisconnected(ComponentName componentName) {
            serviceBound = false;
        }
    };

    /**
     * Connection to AudioCacheService. While it is bound, the download, delete and restart actions
     * and CacheSyncTask call the service directly; the menu actions fall back to starting it with
     * intents when cacheService is null.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            cacheService = (AudioCacheService) ((ServiceBinder) iBinder).service.get();
            cacheBound = true;
            cacheService.selectCacheFile("audio_cache.dat");
            cacheService.selectCacheFile("Audio39434_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName componentName) {
            cacheBound = false;
            infoTask = null;
        }
    };

    // Blinks the current time while playback is paused.
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            // Each tick shows or hides timeCurrent by the current flag and then flips it, so
            // successive ticks alternate. stopBlinking and onStop set the label back to VISIBLE so
            // stopping does not leave it hidden.
            if (timeCurrent != null) {
                if (titleVisible) {
                    timeCurrent.setVisibility(View.VISIBLE);
                } else {
                    timeCurrent.setVisibility(View.INVISIBLE);
                }
                titleVisible = !titleVisible;
            }
        }
    });

    /**
     * Refreshes the seek bar and current time once. While the service reports playing, it
     * schedules itself again one second later on the seek bar. Playback stopping ends the chain,
     * and onStop nulls seekBar, which also stops it at the next tick.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getCurrentPosition();
                    // A position of -1 means the service has none. The bar is given -1 as well,
                    // which SeekBar clamps to its minimum, and the label shows 0:00.
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTime(formatTime(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTime("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                }
            }
        }
    };

    @Override
    protected final boolean isHelperEnabled() {
        return adHelper.isEnabled(this, "none");
    }

    @Override
    public final String[] getActivityClasses() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected final String getActivityTitle() {
        return getString(R.string.Audio39434_activity_title);
    }

    @Override
    protected final void setContentLayout() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Wires the controls, restores saved UI state and then gets the playlist one of three ways:
     * through the playlist manager, built here from resource arrays, or by waiting for a load
     * already in progress. The service bind itself happens later, in onStart.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);

        // Becomes true when the restored state shows the info dialog open or a lookup unfinished;
        // loadPlaylist then gets a max age of 0 instead of one day.
        boolean needTrackInfo = false;
        setActivityTitle(R.string.Audio39434_activity_title);

        // Inflates the player controls into the stub. An inflated id of NO_ID lets the inflated
        // root keep the id from its own layout. If inflation yields null, the stub is hidden.
        ViewStub controlsViewStub = (ViewStub) findViewById(R.id.music_controls);
        if (controlsViewStub != null) {
            controlsViewStub.setLayoutResource(R.layout.music_controls);
            controlsViewStub.setInflatedId(View.NO_ID);
            View inflatedView = controlsViewStub.inflate();
            if (inflatedView == null) {
                controlsViewStub.setVisibility(View.GONE);
            }
        }

        // Play and pause are kept in fields because showPlaying toggles their visibility often;
        // the other buttons only need their click listener.
        if (playButton == null) playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null) playButton.setOnClickListener(this);
        if (pauseButton == null) pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null) pauseButton.setOnClickListener(this);
        ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
        if (prevButton != null) prevButton.setOnClickListener(this);
        ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if (nextButton != null) nextButton.setOnClickListener(this);

        ImageButton buttonShuffle = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (buttonShuffle != null) {
            buttonShuffle.setOnClickListener(this);
        }
        ImageButton buttonRepeat = (ImageButton) findViewById(R.id.indicator_repeat);
        if (buttonRepeat != null) {
            buttonRepeat.setOnClickListener(this);
        }
        // rv is dereferenced without null checks here and in playTrack, updatePlayerStatus and
        // several handlers, so the layout must contain the recycler view.
        rv = (RecyclerView) findViewById(R.id.recycler);
        rv.setHasFixedSize(true);
        llm = new LinearLayoutManager(this);
        rv.setLayoutManager(llm);

        // Restores what onSaveInstanceState wrote, under the same keys. A restored status text is
        // shown at once, so the title is not blank before the service binds.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            needTrackInfo = showingTrackInfo;
            lastBadUrl = savedInstanceState.getString("LastBad7Html");
            pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null) {
                needTrackInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setStatusText(statusText);
            }
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        Intent intent = getIntent();
        // Only a fresh start reads AutoPlayTrack, so recreating the activity after a rotation does
        // not restart the track.
        if (intent != null && savedInstanceState == null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        playOnLoad = false;
        // While the manager is not loading, the playlist is either requested from the manager or
        // built here. While it is loading, no second request is made and the result is expected
        // through PlaylistManagerReceiver.
        if (!Audio39434_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio39434_track_types,
                    R.array.Audio39434_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // A saved playlist may be up to one day old.
                loadPlaylist(!showingTrackInfo && !needTrackInfo ? 86400000L : 0L);
            } else {
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                // expandPlaylist uses the same path string, so a playlist built here and one built
                // by expansion carry the same path.
                builder.path = "Audio39434/playlist_341947_214224_39434";
                builder = builder.addTracks(this,
                        R.array.Audio39434_track_files,
                        R.array.Audio39434_track_titles,
                        R.array.Audio39434_track_descriptions,
                        R.array.Audio39434_track_types);
                builder.loadMode = Playlist.LoadMode.AUTOMATIC;
                // Shuffle and repeat come from the saved preferences, so the choice made on a
                // previous visit carries over.
                builder.shuffleMode = getShuffleMode();
                builder.repeatMode = getRepeatMode();
                builder.ownerClassName = getClass().getName();
                playlist = builder.build();
                showPlaylist();
            }
        } else {
            // On a fresh start the expandable flag is recomputed from the resources; after a
            // restart it keeps the value restored above.
            if (savedInstanceState == null) {
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio39434_track_types,
                        R.array.Audio39434_track_files);
            }
            // The refresh item may not exist yet, in which case showRefreshProgress only sets
            // startProgressWhenReady for onCreateOptionsMenu.
            if (Audio39434_PlaylistManager.isExpanding(this)) showRefreshProgress();
        }
        // Hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        Display d = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (d != null) {
            displayRotation = d.getRotation();
        }
        // -1 asks applyControlColors to take the foreground color from the toolbar theme.
        applyControlColors(-1);
    }

    /**
     * A color of -1 takes the toolbar theme's foreground as primaryColor, and keeps the previous
     * primaryColor if the theme attribute is absent. Any other value is used directly; an explicit
     * -1, which is also the int for opaque white, is read as the theme request. tintColor is then
     * the theme's secondary color for primaryColor, or primaryColor itself without a theme.
     */
    private void applyControlColors(int color) {
        if (color == -1) {
            int themeId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            if (themeId != 0) {
                primaryColor = ThemeUtils.getForegroundColor(ThemeUtils.getThemedContext(this, themeId));
            }
        } else {
            primaryColor = color;
        }
        tintColor = primaryColor;
        int themeId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        if (themeId != 0) {
            tintColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, themeId), primaryColor);
        }
        // Views are looked up by id on every call, and controls absent from the layout are
        // skipped.
        ImageView imageView = (ImageView) findViewById(R.id.play);
        if (imageView != null) imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        imageView = (ImageView) findViewById(R.id.pause);
        if (imageView != null) imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null) textView.setTextColor(primaryColor);
        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null) textView.setTextColor(primaryColor);
        imageView = (ImageView) findViewById(R.id.prev);
        if (imageView != null) imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        imageView = (ImageView) findViewById(R.id.next);
        if (imageView != null) imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        imageView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (imageView != null) imageView.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        imageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageView != null) imageView.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        textView = (TextView) findViewById(R.id.time_total);
        if (textView != null) textView.setTextColor(primaryColor);
    }

    /**
     * A background of -1 leaves the controls' background as it is. The foreground goes to
     * applyControlColors, where -1 again means the theme color.
     */
    @Override
    protected final void applyThemeColors(int backgroundColor, int foregroundColor) {
        if (backgroundColor != -1) {
            controlsBackgroundColor = backgroundColor;
            LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(controlsBackgroundColor);
            }
        }
        applyControlColors(foregroundColor);
    }

    /**
     * Produces "audio_event" by lowercasing "Audio" and appending "_event".
     */
    static private String getEventName() {
        String s = "Audio";
        s = s.toLowerCase();
        s += "_event";
        return s;
    }

    /**
     * Binds the service if it is neither bound nor already requested, registers the three local
     * broadcast receivers if they are not registered, and refreshes the controls. onStop undoes
     * each of these steps, so the two methods must stay symmetric.
     */
    @Override
    protected void onStart() {
        super.onStart();
        playerType = PodcastPreferences.getPlayerType(this);
        if (!serviceBound && !serviceBindRequested) {
            serviceBindRequested = true;
            // The START action with player type 0 goes with the bind; BIND_AUTO_CREATE creates the
            // service if it is not running.
            final Intent intent = new Intent("com.dalvitix.dev10.englishaudiobiblecev.audio.action.START",
                    null,
                    this,
                    AudioService.class);
            intent.putExtra("com.dalvitix.dev10.englishaudiobiblecev.extra.PLAYER_TYPE", 0);
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        }
        // The null checks pair with onStop, which unregisters each receiver and nulls it, so each
        // receiver is registered at most once per start.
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
        if (playlistManagerReceiver == null) {
            // These broadcasts answer loadPlaylist, savePlaylist and expandPlaylist.
            IntentFilter filter = new IntentFilter("com.dalvitix.dev10.englishaudiobiblecev.Audio39434.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.dalvitix.dev10.englishaudiobiblecev.Audio39434.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.dalvitix.dev10.englishaudiobiblecev.Audio39434.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.dalvitix.dev10.englishaudiobiblecev.Audio39434.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.dalvitix.dev10.englishaudiobiblecev.Audio39434.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                broadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }
        // Runs before the bind completes, with whatever audioService holds; onServiceConnected
        // calls it again once the service arrives.
        updatePlayerStatus();
    }

    /**
     * For expandable playlists, coming back from the stopped state rechecks the manager. An
     * EXPANDED status triggers a fresh expansion, a SAVED status reloads the saved file if it is
     * at most one day old, and any other status changes nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Audio39434_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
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

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Stores the list position so showPlaylist can scroll back to it next time.
     */
    @Override
    protected void onPause() {
        super.onPause();
        saveListPosition();
        retainingInstance = false;
    }

    @Override
    public final void refreshAds() {
        super.refreshAds();
        AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Saves an expandable playlist unless a save is already running, cancels any cache sync,
     * unbinds the player and unregisters the receivers. trackTitle and seekBar are dropped so
     * updatePlayerStatus and setStatusText look the views up again. A null trackTitle also makes
     * the next updatePlayerStatus take the status text from the service.
     */
    @Override
    protected void onStop() {
        super.onStop();
        if (playlistExpandable && !Audio39434_PlaylistManager.isSaving(this)) {
            savePlaylist();
        }
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        if (serviceBound) {
            unbindService(playerConnection);
            serviceBound = false;
            serviceBindRequested = false;
        }
        if (audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistManagerReceiver != null) {
            broadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }
        // Stops blinking and forces the time label visible so it is not left hidden while paused.
        if (blinker != null) blinker.stop();
        if (timeCurrent != null) timeCurrent.setVisibility(View.VISIBLE);
        trackTitle = null;
        seekBar = null;
        hideRefreshProgress();
    }

    /**
     * Cancels a running track info lookup and drops the pending item and service references this
     * instance held.
     */
    @Override
    protected void onDestroy() {
        if (metadataTask != null) {
            metadataTask.cancel(true);
            metadataTask = null;
        }
        pendingItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Writes the keys that onCreate reads. The scroll position is read from the live dialog view
     * only while the info dialog is showing; otherwise no scroll position is saved and onCreate
     * restores 0.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        if (pendingItem != null) {
            savedInstanceState.putParcelable("GettingTrackInfo", pendingItem);
        }
        savedInstanceState.putString("LastBad7Html", lastBadUrl);
        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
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
     * Asks the manager service to rebuild the playlist from the four resource arrays and to save
     * it afterwards as Audio39434_playlist.json. The template playlist carries path, load mode,
     * modes and owner class but no tracks, and it goes through the manager's static setPlaylist
     * rather than the intent. The outcome comes back to PlaylistManagerReceiver as
     * PLAYLIST_EXPANDED or ERROR, and the refresh progress shows until then.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.dalvitix.dev10.englishaudiobiblecev.Audio39434.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Audio39434_PlaylistManager.class);
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.path = "Audio39434/playlist_341947_214224_39434";
        builder.loadMode = Playlist.LoadMode.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.ownerClassName = getClass().getName();
        Audio39434_PlaylistManager.setPlaylist(builder.build());
        intent.putExtra("com.dalvitix.dev10.englishaudiobiblecev.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio39434_track_files);
        intent.putExtra("com.dalvitix.dev10.englishaudiobiblecev.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio39434_track_titles);
        intent.putExtra("com.dalvitix.dev10.englishaudiobiblecev.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio39434_track_descriptions);
        intent.putExtra("com.dalvitix.dev10.englishaudiobiblecev.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio39434_track_types);
        intent.putExtra("com.dalvitix.dev10.englishaudiobiblecev.PlaylistManager.extra.FILENAME",
                "Audio39434_playlist.json");
        intent.putExtra("com.dalvitix.dev10.englishaudiobiblecev.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        showRefreshProgress();
    }

    /**
     * Shows the playlist in the list and starts a pending auto play.
     */
    private void showPlaylist() {
        // With no recycler there is nothing to show. The adapter is created once, and later calls
        // swap the playlist into it.
        if (rv == null) return;
        if (rv.getAdapter() == null) {
            rv.setAdapter(new PlaylistAdapter(this,
                    this,
                    this,
                    playlist,
                    R.layout.audio_list_row_audio39434));
        } else {
            PlaylistAdapter details = (PlaylistAdapter) rv.getAdapter();
            if (details != null) {
                details.setPlaylist(playlist);
            }
        }
        // Scrolls to the row stored by saveListPosition, or to the top when none is stored.
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int cellIndex = prefs.getInt("listIndex", 0);
            if (llm != null) llm.scrollToPosition(cellIndex);
        }
        // Auto play needs both playlist and service. The condition reads as "stopped, or paused on
        // a different playlist", so a service paused on this playlist keeps its pause. Example:
        // autoPlayTrack 3 while the service is stopped plays track 3, while the same request with
        // the service paused on this playlist plays nothing. In both cases autoPlayTrack becomes
        // -1.
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean isServicePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !isServicePlaylist) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else {
                if (!playOnLoad) {
                    return;
                }
                boolean isServicePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !isServicePlaylist) {
                    playTrack(0);
                }
            }
            playOnLoad = false;
        }
    }

    @Override
    public final void onItemClick(int i) {
        if (i < 0) return;
        playTrack(i);
        getEventName();
        getString(R.string.Audio39434_activity_title);
        Analytics.logEvent("Audio", "Play", "Audio39434");
    }

    /**
     * Moves the playlist's current index, then starts the track only if the adapter has an item at
     * i and the service is known. The service receives the playlist and a play intent carrying the
     * track index. trackTitle is nulled so updatePlayerStatus refreshes the status text. If the
     * service is not bound, the same intent is used to bind, and the status refresh is left to
     * onServiceConnected.
     */
    private void playTrack(int i) {
        if (playlist != null) {
            playlist.setCurrentIndex(i);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) rv.getAdapter();
        AudioItem item = adapter != null ? (AudioItem) adapter.getItem(i) : null;
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.retryCount = 0;
            audioService.setAutoPlay(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.dalvitix.dev10.englishaudiobiblecev.extra.TRACK_INDEX", i);
            startService(intent);
            trackTitle = null;
            if (!serviceBound) {
                serviceBindRequested = true;
                bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
                return;
            }
            updatePlayerStatus();
        }
    }

    /**
     * Named preferences file, shared by any component that opens this name, holding REPEAT_MODE
     * and PLAYLIST_MODE. The list position and player state go to this activity's own
     * getPreferences file instead.
     */
    private SharedPreferences getAudioPreferences() {
        return getSharedPreferences("com.dalvitix.dev10.englishaudiobiblecev.AudioActivity", MODE_PRIVATE);
    }

    /**
     * Applies the mode to the service and the playlist, redraws the indicator, persists the mode
     * with commit, and shows the toast when one is given. A null or empty toastString shows
     * nothing.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, final String toastString) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        showRepeatMode(repeatMode);
        SharedPreferences prefs = getAudioPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if (toastString != null && toastString.length() > 0) {
            showToast(toastString);
        }
    }

    /**
     * Switching to SHUFFLE reshuffles the activity playlist. It then reshuffles the service's
     * playlist only when there is no activity playlist or hasSameOrder reports a different order,
     * so a service playlist already in the activity's order is left as is. Switching to SEQUENTIAL
     * only records the mode on both. The mode is then drawn, saved as PLAYLIST_MODE and optionally
     * toasted.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, final String toastString) {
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
                boolean update = playlist != null ? !servicePlaylist.hasSameOrder(playlist) : true;
                if (update) {
                    servicePlaylist.shuffle();
                }
            }
        }
        showShuffleMode(shuffleMode);
        SharedPreferences prefs = getAudioPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }
        if (toastString != null && toastString.length() > 0) {
            showToast(toastString);
        }
    }

    /**
     * Reads REPEAT_MODE, defaulting to OFF. A stored name that is not a RepeatMode makes valueOf
     * throw IllegalArgumentException. The playlist, service and OFF fallbacks apply only when the
     * preferences object is null.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences prefs = getAudioPreferences();
        if (prefs != null) {
            String repeatName = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            repeatMode = Playlist.RepeatMode.valueOf(repeatName);
        }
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
     * Same scheme as getRepeatMode, for PLAYLIST_MODE with SEQUENTIAL as the default.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;
        SharedPreferences prefs = getAudioPreferences();
        if (prefs != null) {
            String modeName = prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
            shuffleMode = Playlist.ShuffleMode.valueOf(modeName);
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
     * Stores the first fully visible row; NO_POSITION, as when the list is empty or no row is
     * fully visible, becomes 0. With a playlist it also stores the player state name and the
     * current index.
     */
    private void saveListPosition() {
        if (llm != null) {
            int cellIndex = llm.findFirstCompletelyVisibleItemPosition();
            if (cellIndex == RecyclerView.NO_POSITION) cellIndex = 0;
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", cellIndex);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * Shows share as a permanent action or removes it, and keeps the refresh item only when
     * needRefreshAction is set. A progress request made before the menu existed
     * (startProgressWhenReady) is honored here once refreshMenuItem is known.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        final MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        if (shareMenuVisible) {
            MenuItem item = menu.findItem(R.id.share);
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
            if (startProgressWhenReady) showRefreshProgress();
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.createOptionsMenu(inflater, menu);
    }

    /**
     * Checks the radio entries from the saved modes. Any shuffle mode other than SEQUENTIAL checks
     * "on". ONE_TRACK and ALL_TRACKS check their own entries, and every other repeat mode checks
     * "off".
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem item = menu.findItem(R.id.shuffle_mode);
        if (item != null) {
            SubMenu submenu = item.getSubMenu();
            if (submenu != null) {
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                int id = R.id.shuffle_mode_off;
                if (shuffleMode != Playlist.ShuffleMode.SEQUENTIAL) id = R.id.shuffle_mode_on;
                MenuItem subItem = submenu.findItem(id);
                if (subItem != null) subItem.setChecked(true);
            }
        }
        item = menu.findItem(R.id.repeat_mode);
        if (item != null) {
            SubMenu submenu = item.getSubMenu();
            if (submenu != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                int id = R.id.repeat_mode_off;
                switch (repeatMode) {
                    case ONE_TRACK:
                        id = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        id = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                MenuItem subItem = submenu.findItem(id);
                if (subItem != null) subItem.setChecked(true);
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * handled decides whether the superclass is skipped. The shuffle entries leave it false, so
     * they also reach super. The repeat entries count as handled only when a playlist exists.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        switch (item.getItemId()) {
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;

            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;

            // Saves the list position before re-expanding, so showPlaylist returns to the same row
            // when the new playlist arrives.
            case R.id.refresh:
                saveListPosition();
                expandPlaylist();
                getEventName();
                getString(R.string.Audio39434_activity_title);
                Analytics.logEvent("Audio", "Refresh", "Audio39434");
                Analytics.logDetail("Audio", "Refresh", null);
                handled = true;
                break;

            case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(),
                            null,
                            this,
                            audioService.getClass()));
                }
                handled = true;
                break;

            // Builds the share text from the service first: the listening_to text with the now
            // playing title (unless that title is the no_track text), then the track's uri if
            // shareable, separated by a space. Without a service track it uses the playlist's
            // current item through getShareText. If the text is still empty, it falls back to a
            // label from PlaybackLabels.
            case R.id.share:
                String text = "";
                if (audioService != null && audioService.hasTrack()) {
                    String nowPlaying = audioService.getNowPlayingText();
                    if (nowPlaying != null && nowPlaying.length() > 0) {
                        if (!nowPlaying.equals(getString(R.string.no_track))) {
                            text = getString(R.string.listening_to, nowPlaying);
                        }
                    }
                    AudioItem track = audioService.getCurrentItem();
                    if (track != null && track.hasShareableUri()) {
                        if (text.length() > 0) {
                            text += " ";
                        }
                        text += track.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    text = getShareText(playlist.getCurrentItem());
                }
                if (text.length() == 0) {
                    text = getString(R.string.listening_to,
                            PlaybackLabels.getLabel(this, currentTrackIndex));
                }
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, text);
                startActivity(shareIntent);
                handled = true;
                break;

            // Scrolls to the service's current track only when the service holds this playlist and
            // has a current index; otherwise it toasts no_current_track.
            case R.id.goto_current_track:
                if (isPlaylistInService() && audioService.getPlaylist().getCurrentIndex() != -1) {
                    llm.scrollToPosition(audioService.getPlaylist().getCurrentIndex());
                } else {
                    Toast toast = Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG);
                    toast.show();
                }
                handled = true;
                break;
        }
        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * True only when the service and the activity hold playlists that isSamePlaylist matches. It
     * gates the seek bar, the play state, previous and next, and every AudioServiceReceiver
     * update.
     */
    private boolean isPlaylistInService() {
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * Each entry's item id is the row position and its group id is the action, which is how
     * onContextItemSelected recovers both. An invalid position leaves the menu empty, and a null
     * item gives a generic header and no track info entry. The ringtone entry also needs
     * telephony.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position) {
        if (playlist == null) return;
        if (playlist.isValidIndex(position)) {
            final AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(MENU_GROUP_ID_TRACK_INFO, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneEnabled && hasTelephony()) {
                menu.add(MENU_GROUP_ID_RINGTONE, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationSoundEnabled) {
                menu.add(MENU_GROUP_ID_NOTIFICATION_SOUND,
                        position,
                        0,
                        R.string.audio_context_menu_notification_sound);
            }
            if (alarmSoundEnabled) {
                menu.add(MENU_GROUP_ID_ALARM_SOUND, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled) {
                menu.add(MENU_GROUP_ID_SHARE, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * An item id of -1 goes to super. Otherwise the group chooses the action, and every listed
     * group returns true whether or not it acted.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int trackIndex = item.getItemId();

        if (trackIndex == -1) return super.onContextItemSelected(item);
        int groupId = item.getGroupId();
        switch (groupId) {
            // Sound entries first need permission to write system settings. With it they go on to
            // the storage permission step; without it the settings screen is offered and the
            // choice waits in the pending fields.
            case MENU_GROUP_ID_RINGTONE: {
                if (ringtoneEnabled) {
                    if (canWriteSettings()) {
                        setSoundWithStoragePermission(MENU_GROUP_ID_RINGTONE, trackIndex);
                    } else {
                        requestWriteSettings(MENU_GROUP_ID_RINGTONE, trackIndex);
                    }
                }
                break;
            }
            case MENU_GROUP_ID_NOTIFICATION_SOUND:
                if (notificationSoundEnabled) {
                    if (canWriteSettings()) {
                        setSoundWithStoragePermission(MENU_GROUP_ID_NOTIFICATION_SOUND, trackIndex);
                    } else {
                        requestWriteSettings(MENU_GROUP_ID_NOTIFICATION_SOUND, trackIndex);
                    }
                }
                break;
            case MENU_GROUP_ID_ALARM_SOUND:
                if (alarmSoundEnabled) {
                    if (canWriteSettings()) {
                        setSoundWithStoragePermission(MENU_GROUP_ID_ALARM_SOUND, trackIndex);
                    } else {
                        requestWriteSettings(MENU_GROUP_ID_ALARM_SOUND, trackIndex);
                    }
                }
                break;
            // Shares getShareText for the chosen item, or a PlaybackLabels label when that text is
            // empty. A missing item or playlist shows an error toast, and nothing is shared.
            case MENU_GROUP_ID_SHARE:
                if (shareEnabled) {
                    String trackString;
                    Intent shareIntent = null;
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(trackIndex);
                        if (audioItem != null) {
                            trackString = getShareText(audioItem);
                            if (trackString.length() == 0) {
                                trackString = getString(R.string.listening_to,
                                        PlaybackLabels.getLabel(this, currentTrackIndex));
                            }
                            shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, trackString);
                        } else {
                            Toast.makeText(this,
                                    R.string.error_could_not_get_selected_item,
                                    Toast.LENGTH_LONG).
                                    show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (shareIntent != null) startActivity(shareIntent);
                }
                break;
            // Remembers the item and opens the progress dialog; onPrepareDialog for id 3 then
            // starts the lookup that ends in the info dialog.
            case MENU_GROUP_ID_TRACK_INFO: {
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null) {
                        audioItem.type.isLiveStream();
                        pendingItem = audioItem;
                        showDialog(3);
                    }
                }
                break;
            }
            // Downloads a track and plays it once downloaded. A PLAY intent for AudioService,
            // carrying the track index, playlist id, manager prefix, optional title and a pending
            // playlist load intent, is wrapped in a PendingIntent and handed to the cache service.
            // Fresh IdGenerator request codes keep these PendingIntents from replacing one
            // another. Live streams and items that are not downloadable are skipped.
            case MENU_GROUP_ID_DOWNLOAD_TRACK:
            {
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        int requestCode = IdGenerator.next();
                        Playlist currentPlaylist = playlist;
                        String title = audioItem.title;
                        Intent intent = new Intent("com.dalvitix.dev10.englishaudiobiblecev.audio.action.PLAY",
                                null,
                                this,
                                AudioService.class);
                        intent.putExtra("com.dalvitix.dev10.englishaudiobiblecev.extra.TRACK_INDEX", trackIndex);
                        intent.putExtra("com.dalvitix.dev10.englishaudiobiblecev.extra.PLAYER_TYPE", 0);
                        if (currentPlaylist != null) {
                            intent.putExtra("com.dalvitix.dev10.englishaudiobiblecev.extra.PLAYLIST_ID",
                                    currentPlaylist.id);
                        }
                        intent.putExtra("com.dalvitix.dev10.englishaudiobiblecev.extra.PLAYLIST_MANAGER_PREFIX",
                                Audio39434_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty()) {
                            intent.putExtra("com.dalvitix.dev10.englishaudiobiblecev.extra.TITLE", title);
                        }
                        Intent loadIntent = Audio39434_PlaylistManager.createLoadIntent(this, "Audio39434_playlist.json");
                        intent.putExtra("com.dalvitix.dev10.englishaudiobiblecev.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                        PendingIntent pendingIntent = PendingIntent.getService(this, requestCode, intent, 0);
                        if (pendingIntent != null) {
                            // A bound cache service gets the request directly; otherwise a
                            // DOWNLOAD intent with autoplay on and the pending intent starts the
                            // cache service.
                            if (cacheService != null) {
                                cacheService.downloadFile(audioItem.uri, false, true, pendingIntent);
                            } else {
                                Intent cacheIntent = new Intent("com.dalvitix.dev10.englishaudiobiblecev.AudioCache.action.DOWNLOAD",
                                        null,
                                        getApplicationContext(),
                                        AudioCacheService.class);
                                cacheIntent.putExtra("com.dalvitix.dev10.englishaudiobiblecev.extra.FROM_URI",
                                        audioItem.uri);
                                cacheIntent.putExtra("com.dalvitix.dev10.englishaudiobiblecev.extra.AUTOPLAY", true);
                                cacheIntent.putExtra("com.dalvitix.dev10.englishaudiobiblecev.extra.AUTOPLAY_INTENT",
                                        pendingIntent);
                                startService(cacheIntent);
                            }
                            getEventName();
                            getString(R.string.Audio39434_activity_title);
                            Analytics.logEvent("Audio", "Play", "Audio39434");
                        } else {
                            Toast.makeText(this,
                                    R.string.error_unable_to_start_audio_service,
                                    Toast.LENGTH_LONG)
                                    .show();
                        }
                    }
                }
                break;
            }
            // Like the entry above but with no playback afterwards: downloadFile with the uri
            // only, or a DOWNLOAD intent with autoplay off.
            case MENU_GROUP_ID_DOWNLOAD_TRACK_ONLY:
            {
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        if (cacheService != null) {
                            cacheService.downloadFile(audioItem.uri);
                        } else {
                            Intent cacheIntent = new Intent("com.dalvitix.dev10.englishaudiobiblecev.AudioCache.action.DOWNLOAD",
                                    null,
                                    getApplicationContext(),
                                    AudioCacheService.class);
                            cacheIntent.putExtra("com.dalvitix.dev10.englishaudiobiblecev.extra.FROM_URI",
                                    audioItem.uri);
                            cacheIntent.putExtra("com.dalvitix.dev10.englishaudiobiblecev.extra.AUTOPLAY", false);
                            startService(cacheIntent);
                        }
                    }
                }
                break;
            }
            // Acts only through a bound cache service; unlike the delete entry below, it has no
            // intent fallback.
            case MENU_GROUP_ID_REMOVE_FROM_CACHE:
            {
                if (playlist != null && cacheService != null) {
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null) {
                        cacheService.deleteFile(audioItem.uri);
                    }
                }
                break;
            }
            case MENU_GROUP_ID_GO_TO_TRACK:
            {
                playTrack(trackIndex);
                getEventName();
                getString(R.string.Audio39434_activity_title);
                Analytics.logEvent("Audio", "Play", "Audio39434");
                break;
            }
            case MENU_GROUP_ID_PLAY_TRACK:
            {
                playTrack(trackIndex);
                getEventName();
                getString(R.string.Audio39434_activity_title);
                Analytics.logEvent("Audio", "Play", "Audio39434");
                break;
            }
            // Pause and stop act only when the service holds this playlist and trackIndex is its
            // current index, so the menu of another row does nothing.
            case MENU_GROUP_ID_PAUSE:
            {
                if (audioService != null && playlist != null) {
                    boolean ok = playlist.isSamePlaylist(audioService.getPlaylist());
                    ok = ok && playlist.isCurrentIndex(trackIndex);
                    if (ok) {
                        audioService.retryCount = 0;
                        audioService.setAutoPlay(false);
                        startService(new Intent(audioService.getPauseAction(),
                                null,
                                this,
                                audioService.getClass()));
                    }
                }
                break;
            }
            case MENU_GROUP_ID_STOP:
            {
                if (audioService != null && playlist != null) {
                    boolean ok = playlist.isSamePlaylist(audioService.getPlaylist());
                    ok = ok && playlist.isCurrentIndex(trackIndex);
                    if (ok) {
                        audioService.retryCount = 0;
                        audioService.setAutoPlay(false);
                        startService(new Intent(audioService.getStopAction(),
                                null,
                                this,
                                audioService.getClass()));
                    }
                }
                break;
            }
            // For the current track, the service seeks to 0 and the stored progress is reset. For
            // any other track, only the cache service's stored progress is reset, and without a
            // cache service nothing changes. The list is redrawn only after a change.
            case MENU_GROUP_ID_RESTART:
            {
                boolean changed = false;
                if (audioService != null && playlist != null) {
                    boolean isCurrent = playlist.isSamePlaylist(audioService.getPlaylist())
                            && playlist.isCurrentIndex(trackIndex);
                    if (isCurrent) {
                        audioService.retryCount = 0;
                        audioService.setAutoPlay(false);
                        audioService.seekTo(0);
                        if (cacheService != null) {
                            cacheService.setProgress(playlist.getUri(trackIndex), 0);
                        }
                        changed = true;
                    } else if (cacheService != null) {
                        cacheService.setProgress(playlist.getUri(trackIndex), 0);
                        changed = true;
                    }
                    if (changed) {
                        RecyclerView.Adapter adapter = rv.getAdapter();
                        if (adapter != null) adapter.notifyDataSetChanged();
                    }
                }
                break;
            }
            // Deletes through the bound cache service when present, and otherwise starts it with a
            // DELETE intent for the uri.
            case MENU_GROUP_ID_DELETE_FROM_CACHE:
            {
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null) {
                        if (cacheService != null) {
                            cacheService.deleteFile(audioItem.uri);
                        } else {
                            Intent cacheIntent = new Intent("com.dalvitix.dev10.englishaudiobiblecev.AudioCache.action.DELETE",
                                    null,
                                    getApplicationContext(),
                                    AudioCacheService.class);
                            cacheIntent.putExtra("com.dalvitix.dev10.englishaudiobiblecev.extra.FROM_URI",
                                    audioItem.uri);
                            startService(cacheIntent);
                        }
                    }
                }
                break;
            }
            default:
                return super.onContextItemSelected(item);
        }
        return true;
    }

    /**
     * With storage permission granted, sets the sound straight away. Otherwise it asks for the
     * permission with soundType as the request code, so onRequestPermissionsResult can tell the
     * sound type apart. A rationale dialog comes first when the system suggests one, and a cancel
     * or negative answer there clears the pending values.
     */
    private void setSoundWithStoragePermission(int soundType, int trackIndex) {
        pendingPermissionType = soundType;
        pendingTrackIndex = trackIndex;
        if (android.support.v4.content.ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showPermissionDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialogInterface, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // Reads pendingPermissionType at click time, which still
                                        // holds soundType unless another request replaced it.
                                        ActivityCompat.requestPermissions(Audio39434.this,
                                                new String[]{
                                                        Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingPermissionType);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                        pendingPermissionType = -1;
                                        pendingTrackIndex = -1;
                                        break;

                                    default:
                                        pendingPermissionType = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialogInterface) {
                                pendingPermissionType = -1;
                                pendingTrackIndex = -1;
                            }
                        });
            } else {
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        soundType);
            }
        } else {
            // Maps the menu group to the RingtoneManager type. Any other soundType sets nothing
            // and only clears the pending values.
            switch (soundType) {
                case MENU_GROUP_ID_RINGTONE:
                    setSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case MENU_GROUP_ID_NOTIFICATION_SOUND:
                    setSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case MENU_GROUP_ID_ALARM_SOUND:
                    setSound(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
            }
            pendingPermissionType = -1;

            pendingTrackIndex = -1;
        }
    }

    /**
     * One listener serves both buttons and tells them apart by the which argument; a back press or
     * outside touch reaches onCancelListener instead.
     */
    private void showPermissionDialog(final String message,
                                      final DialogInterface.OnClickListener okListener,
                                      final DialogInterface.OnCancelListener onCancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, okListener)
                .setNegativeButton(android.R.string.cancel, okListener)
                .setOnCancelListener(onCancelListener)
                .create()
                .show();
    }

    /**
     * The request code is the sound type passed to requestPermissions. A grant sets that sound for
     * pendingTrackIndex, while a denial or an empty result does nothing. Both pending fields are
     * cleared afterwards in every case, including the superclass case.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case MENU_GROUP_ID_RINGTONE:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case MENU_GROUP_ID_NOTIFICATION_SOUND:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case MENU_GROUP_ID_ALARM_SOUND:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
        pendingPermissionType = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Stores the pending choice and, on OK, opens the system screen where this package can be
     * allowed to modify settings; onActivityResult resumes from there. Cancel, back or any other
     * button clears the pending values.
     */
    private void requestWriteSettings(int soundType, int trackIndex) {
        pendingPermissionType = soundType;
        pendingTrackIndex = trackIndex;
        showPermissionDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialogInterface, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.dalvitix.dev10.englishaudiobiblecev"));
                                startActivityForResult(intent, WRITE_SETTINGS_REQUEST_CODE);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingPermissionType = -1;
                                pendingTrackIndex = -1;
                                break;
                            default:
                                pendingPermissionType = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        pendingPermissionType = -1;
                        pendingTrackIndex = -1;
                    }
                });
    }

    /**
     * Before API 23 this permission is granted at install time, so true is returned.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= 23) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    /**
     * Clears the task and the pending item immediately, then posts the UI work to the handler:
     * remove the progress dialog, fill the fields, reset the scroll and show the info dialog. The
     * analytics detail records whether the item's url passed isInfoUrlValid.
     */
    private void showStreamInfo(final AudioItem item, final StreamMetadata metadata) {
        metadataTask = null;
        pendingItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(3);
                    fillTrackInfo(item, metadata);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    if (isInfoUrlValid(item.uri)) {
                        Analytics.logDetail("Audio", "Show Track Info", "Valid 7.html");
                    } else {
                        Analytics.logDetail("Audio", "Show Track Info", "Invalid 7.html");
                    }
                }
            });
        }
    }

    /**
     * A track info url is valid unless it is the last one that failed.
     */
    private boolean isInfoUrlValid(final String url) {
        // A null url is also invalid; while lastBadUrl is null, every non-null url passes.
        return url != null && !url.equals(lastBadUrl);
    }

    /**
     * Dialog 2 is the info dialog and dialog 3 the progress dialog; any other id goes to the
     * superclass.
     */
    @Override
    protected Dialog onCreateDialog(final int id) {
        Dialog retVal;
        switch (id) {
            case 2:
            {
                // A new view is inflated each time the dialog is created; trackInfoView is what
                // onPrepareDialog fills and what onSaveInstanceState reads the scroll position
                // from.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                retVal = new android.support.v7.app.AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
                                // Dismissing by OK or by cancel clears showingTrackInfo, so a
                                // later restart does not refill the dialog.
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
            }
            case 3:
                ProgressDialog progressDialog = new ProgressDialog(this);
                retVal = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(final DialogInterface dialog) {
                        // A user cancel stops the lookup and removes the dialog, so the next
                        // showDialog(3) builds a fresh one; with no task running, the dialog is
                        // only dismissed.
                        if (metadataTask != null) {
                            metadataTask.cancel(true);
                            metadataTask = null;
                            pendingItem = null;
                            removeDialog(3);
                        }
                    }
                });
                break;
            default:
                retVal = super.onCreateDialog(id);
        }
        return retVal;
    }

    @Override
    protected void onPrepareDialog(final int id, final Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        // Fills only while showingTrackInfo is set and the view exists. Artist, album, year,
        // stream status and description each show their heading, divider and text when non-empty
        // and hide all three otherwise. An empty title shows track_has_no_title instead. For
        // example, an empty year hides the whole year block while the album block stays.
        if (id == 2) {
            if (!showingTrackInfo || trackInfoView == null) return;
            TextView title = (TextView) trackInfoView.findViewById(R.id.title_text);
            if (title != null) {
                String infoTitle = trackInfoTitle;
                if (infoTitle != null && infoTitle.length() > 0) {
                    title.setText(infoTitle);
                } else {
                    title.setText(getString(R.string.track_has_no_title));
                }
            }
            View heading = trackInfoView.findViewById(R.id.artist_heading);
            View line = trackInfoView.findViewById(R.id.artist_line);
            TextView artist = (TextView) trackInfoView.findViewById(R.id.artist_text);
            String artistTitle = trackInfoArtist;
            if (artistTitle != null && artistTitle.length() > 0) {
                if (heading != null) heading.setVisibility(View.VISIBLE);
                if (line != null) line.setVisibility(View.VISIBLE);
                if (artist != null) {
                    artist.setText(artistTitle);
                    artist.setVisibility(View.VISIBLE);
                }
            } else {
                if (heading != null) heading.setVisibility(View.GONE);
                if (line != null) line.setVisibility(View.GONE);
                if (artist != null) artist.setVisibility(View.GONE);
            }
            heading = trackInfoView.findViewById(R.id.album_heading);
            line = trackInfoView.findViewById(R.id.album_line);
            artist = (TextView) trackInfoView.findViewById(R.id.album_text);
            String albumTitle = trackInfoAlbum;
            if (albumTitle != null && albumTitle.length() > 0) {
                if (heading != null) heading.setVisibility(View.VISIBLE);
                if (line != null) line.setVisibility(View.VISIBLE);
                if (artist != null) {
                    artist.setText(albumTitle);
                    artist.setVisibility(View.VISIBLE);
                }
            } else {
                if (heading != null) heading.setVisibility(View.GONE);
                if (line != null) line.setVisibility(View.GONE);
                if (artist != null) artist.setVisibility(View.GONE);
            }
            heading = trackInfoView.findViewById(R.id.year_heading);
            line = trackInfoView.findViewById(R.id.year_line);
            artist = (TextView) trackInfoView.findViewById(R.id.year_text);
            String yearTitle = trackInfoYear;
            if (yearTitle != null && yearTitle.length() > 0) {
                if (heading != null) heading.setVisibility(View.VISIBLE);
                if (line != null) line.setVisibility(View.VISIBLE);
                if (artist != null) {
                    artist.setText(yearTitle);
                    artist.setVisibility(View.VISIBLE);
                }
            } else {
                if (heading != null) heading.setVisibility(View.GONE);
                if (line != null) line.setVisibility(View.GONE);
                if (artist != null) artist.setVisibility(View.GONE);
            }
            heading = trackInfoView.findViewById(R.id.shoutcast_heading);
            line = trackInfoView.findViewById(R.id.shoutcast_line);
            artist = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
            String shoutcastTitle = trackInfoShoutcast;
            if (shoutcastTitle != null && shoutcastTitle.length() > 0) {
                if (heading != null) heading.setVisibility(View.VISIBLE);
                if (line != null) line.setVisibility(View.VISIBLE);
                if (artist != null) {
                    artist.setText(shoutcastTitle);
                    artist.setVisibility(View.VISIBLE);
                }
            } else {
                if (heading != null) heading.setVisibility(View.GONE);
                if (line != null) line.setVisibility(View.GONE);
                if (artist != null) artist.setVisibility(View.GONE);
            }

            heading = trackInfoView.findViewById(R.id.description_heading);
            line = trackInfoView.findViewById(R.id.description_line);
            artist = (TextView) trackInfoView.findViewById(R.id.description_text);
            String descriptionTitle = trackInfoDescription;
            if (descriptionTitle != null && descriptionTitle.length() > 0) {
                if (heading != null) heading.setVisibility(View.VISIBLE);
                if (line != null) line.setVisibility(View.VISIBLE);
                if (artist != null) {
                    artist.setText(descriptionTitle);
                    artist.setVisibility(View.VISIBLE);
                    // The scroll is restored in a posted runnable so it runs after the dialog's
                    // views are laid out and the ScrollView knows its content height.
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
                if (heading != null) heading.setVisibility(View.GONE);
                if (line != null) line.setVisibility(View.GONE);
                if (artist != null) artist.setVisibility(View.GONE);
            }
        } else if (id == 3) {
            final AudioItem item = pendingItem;
            if (item != null) {
                if (item.type.isLiveStream()) {
                    if (isInfoUrlValid(item.uri)) {
                        pendingItem = item;
                        MediaLoader.LoadCallback callback = new TrackLoadCallback(this, item);
                        MediaLoader task = new MediaLoader(callback);
                        metadataTask = task;
                        task.execute(new String[]{item.uri});
                    } else {
                        showStreamInfo(item, StreamMetadata.empty());
                    }
                } else {
                    pendingItem = item;
                    MetadataCallback callback = new TrackInfoMetadataCallback(this, item);
                    if (item.isAsset()) {
                        AssetTrackInfoTask task = new AssetTrackInfoTask(callback);
                        metadataTask = task;
                        try {
                            // Asset paths get the playlist folder as a prefix when one is set:
                            // folder "music" with uri "a.mp3" opens "music/a.mp3".
                            String fn = item.uri;
                            String folder = playlist != null ? playlist.folder : null;
                            if (folder != null && !"".equals(folder)) {
                                fn = folder + "/" + fn;
                            }
                            task.execute(new AssetFileDescriptor[]{getAssets().openFd(fn)});
                        } catch (IOException e) {
                            e.printStackTrace();
                            metadataTask = null;
                            pendingItem = null;
                            if (handler != null) {
                                handler.post(new TrackInfoErrorRunnable(this, item));
                            }
                        }
                    } else {
                        RemoteMetadataTask task = new RemoteMetadataTask(callback);
                        metadataTask = task;
                        task.execute(new String[]{item.uri});
                    }
                }
            } else {
                // No pending item means there is nothing to look up; a posted runnable closes the
                // progress dialog and toasts the failure.
                if (handler != null) {
                    handler.post(new UnableToGetTrackInfoRunnable(this));
                }
                Analytics.logDetail("Audio", "Show Track Info", "Error (AudioItem null)");
            }
        }
    }

    /**
     * Back from the settings screen: if writing is now allowed and a choice is pending, the flow
     * continues with the storage permission step; if not, the pending choice is dropped.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        switch (requestCode) {
            case WRITE_SETTINGS_REQUEST_CODE:
                if (canWriteSettings()) {
                    if (pendingPermissionType != -1 && pendingTrackIndex != -1) {
                        setSoundWithStoragePermission(pendingPermissionType, pendingTrackIndex);
                    }
                } else {
                    pendingPermissionType = -1;
                    pendingTrackIndex = -1;
                }
                break;

            default:
                break;
        }
        super.onActivityResult(requestCode, resultCode, intent);
    }

    /**
     * A missing TelephonyManager counts as having telephony; only PHONE_TYPE_NONE counts as having
     * none.
     */
    private boolean hasTelephony() {
        TelephonyManager tm = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Checks, in order, that external storage is mounted, that a playlist exists, that the index
     * is valid with an item, that the item is not a live stream, and, for ringtones, that the
     * device is a phone. Each failure toasts its own message. Success starts SetRingtoneService
     * with the item, the playlist folder and the RingtoneManager type.
     */
    private void setSound(int trackIndex, int ringtoneType) {
        String storageState = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(storageState)) {
            if (playlist != null) {
                AudioItem audioItem = null;
                if (playlist.isValidIndex(trackIndex)) {
                    audioItem = playlist.getItem(trackIndex);
                }
                if (audioItem != null) {
                    if (audioItem.type.isLiveStream()) {
                        String ringtoneTypeString = getRingtoneTypeName(ringtoneType);
                        String trackString = getString(R.string.unable_to_set_live_stream, ringtoneTypeString);
                        Toast.makeText(this, trackString, Toast.LENGTH_LONG).show();
                    } else if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    } else {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.dalvitix.dev10.englishaudiobiblecev.SetRingtoneService.AUDIO_ITEM", audioItem);
                        intent.putExtra("com.dalvitix.dev10.englishaudiobiblecev.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.dalvitix.dev10.englishaudiobiblecev.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                        startService(intent);
                    }
                } else {
                    int statusTextId = R.string.error_could_not_get_selected_item;
                    Toast.makeText(this, statusTextId, Toast.LENGTH_LONG).show();
                }
            } else {
                int statusTextId = R.string.error_no_playlist;
                Toast.makeText(this, statusTextId, Toast.LENGTH_LONG).show();
            }
        } else {
            String ringtoneTypeString = getRingtoneTypeName(ringtoneType);
            String unableToSetString = getString(R.string.unable_to_set_no_external_storage,
                    ringtoneTypeString);
            Toast.makeText(this, unableToSetString, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Only the three RingtoneManager types used here are valid; any other value throws
     * IllegalArgumentException, so callers must pass one of them.
     */
    private String getRingtoneTypeName(int ringtoneType) {
        String ringtoneTypeString = "";
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                ringtoneTypeString = getString(R.string.ringtone);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                ringtoneTypeString = getString(R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_ALARM:
                ringtoneTypeString = getString(R.string.alarm_sound);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return ringtoneTypeString;
    }

    /**
     * With a title, the result is the title, then album, artist and year in parentheses (whichever
     * are non-empty, separated by commas), then the uri if shareable. Example: title T, album A,
     * no artist and year Y give "T (A, Y)". Without a title, the uri alone is used. The whole text
     * always passes through the listening_to format.
     */
    private String getShareText(AudioItem audioItem) {
        String trackTitle = "";
        if (audioItem != null) {
            String title = audioItem.title;
            if (title != null && title.length() > 0) {
                trackTitle = title;
                String albumTitle = audioItem.album;
                String artistName = audioItem.artist;
                String trackYear = audioItem.year;
                boolean hasAlbumTitle = albumTitle != null && albumTitle.length() > 0;
                boolean hasArtistName = artistName != null && artistName.length() > 0;
                boolean hasTrackYear = trackYear != null && trackYear.length() > 0;
                if (hasAlbumTitle || hasArtistName || hasTrackYear) {
                    trackTitle += " (";
                    if (hasAlbumTitle) {
                        trackTitle += albumTitle;
                        if (hasArtistName) {
                            trackTitle += ", ";
                            trackTitle += artistName;
                        }
                        if (hasTrackYear) {
                            trackTitle += ", ";
                            trackTitle += trackYear;
                        }
                    } else if (hasArtistName) {
                        trackTitle += artistName;
                        if (hasTrackYear) {
                            trackTitle += ", ";
                            trackTitle += trackYear;
                        }
                    } else if (hasTrackYear) {
                        trackTitle += trackYear;
                    }
                    trackTitle += ")";
                }
                if (audioItem.hasShareableUri()) {
                    if (trackTitle.length() > 0) {
                        trackTitle += " ";
                    }
                    trackTitle += audioItem.uri;
                }
            } else {
                String url = audioItem.uri;
                if (url != null && url.length() > 0) {
                    trackTitle = audioItem.uri;
                }
            }
        }
        trackTitle = getString(R.string.listening_to, trackTitle);
        return trackTitle;
    }

    /**
     * Play sends the playlist and its current index to the service, or index 0 without a playlist;
     * pause and stop send their actions. Previous and next go to the service when it holds this
     * playlist, and otherwise only move the local current index and redraw the list. The indicator
     * buttons toggle shuffle and cycle repeat through OFF, ONE_TRACK, ALL_TRACKS and back to OFF,
     * each change with a toast.
     */
    @Override
    public void onClick(View v) {
        if (v != null) {
            int id = v.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.retryCount = 0;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    int trackIndex = 0;
                    if (playlist != null) {
                        trackIndex = playlist.getCurrentIndex();
                    }
                    intent.putExtra("com.dalvitix.dev10.englishaudiobiblecev.extra.TRACK_INDEX", trackIndex);
                    intent.putExtra("com.dalvitix.dev10.englishaudiobiblecev.extra.PLAYER_TYPE", 0);
                    startService(intent);
                    getEventName();
                    getString(R.string.Audio39434_activity_title);
                    Analytics.logEvent("Audio", "Play", "Audio39434");
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    startService(new Intent(audioService.getPauseAction(),
                            null,
                            this,
                            audioService.getClass()));
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(),
                            null,
                            this,
                            audioService.getClass()));
                }
            } else if (id == R.id.prev) {
                if (isPlaylistInService()) {
                    startService(new Intent(audioService.getPreviousAction(),
                            null,
                            this,
                            audioService.getClass()));
                } else {
                    if (playlist != null) {
                        playlist.previous();
                        RecyclerView.Adapter adapter = rv.getAdapter();
                        if (adapter != null) adapter.notifyDataSetChanged();
                    } else {
                        int statusTextId = R.string.error_no_playlist;
                        Toast.makeText(this, statusTextId, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.next) {
                if (isPlaylistInService()) {
                    startService(new Intent(audioService.getNextAction(),
                            null,
                            this,
                            audioService.getClass()));
                } else {
                    if (playlist != null) {
                        playlist.next(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = rv.getAdapter();
                        if (adapter != null) adapter.notifyDataSetChanged();
                    } else {
                        int statusTextId = R.string.error_no_playlist;
                        Toast.makeText(this, statusTextId, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.indicator_shuffle) {
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                switch (repeatMode) {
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
    }

    /**
     * A single Toast is reused, so quick successive taps replace its text instead of queueing
     * several toasts; empty text shows nothing.
     */
    private void showToast(String toastString) {
        if (toastString != null && toastString.length() > 0) {
            if (statusToast == null) {
                statusToast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (statusToast != null) {
                statusToast.setText(toastString);
                statusToast.show();
            }
        }
    }

    /**
     * Expands the refresh action view when the item exists; otherwise sets startProgressWhenReady
     * for onCreateOptionsMenu.
     */
    private void showRefreshProgress() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }

    /**
     * Collapses the action view if present and drops any deferred request.
     */
    private void hideRefreshProgress() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        startProgressWhenReady = false;
    }

    /**
     * Looks up the seek bar anew on each call, and does nothing without one. When the service
     * holds this playlist, it enables the bar and sets its range to the duration. It refreshes the
     * status text if no title view is cached, no text is set, or the text is no_track. It then
     * shows position and duration (0:00 for -1) and starts the one-second updater while playing.
     * Otherwise it resets bar, times and buttons, shows no_track, stops blinking and redraws the
     * list.
     */
    private void updatePlayerStatus() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isPlaylistInService()) {
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());
                    if (trackTitle == null || statusText == null) {
                        setStatusText(audioService.getNowPlayingText());
                    } else if (statusText.equals(getString(R.string.no_track))) {
                        setStatusText(audioService.getNowPlayingText());
                    }
                    int position = audioService.getCurrentPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        String timeString = TimeFormatter.format(position);
                        setCurrentTime(timeString);
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                    int duration = audioService.getDuration();
                    if (duration != -1) {
                        String timeString = TimeFormatter.format(duration);
                        setTotalTime(timeString);
                    } else {
                        setTotalTime("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                // User drags seek the service only while it holds this playlist, and the time
                // label follows the thumb either way; programmatic progress changes are ignored.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
                        if (fromUser && audioService != null) {
                            if (isPlaylistInService()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTime(formatTime(progress));
                        }
                    }

                    @Override
                    public final void onStartTrackingTouch(SeekBar bar) {
                    }

                    @Override
                    public final void onStopTrackingTouch(SeekBar bar) {
                    }
                });
                showPlaying(audioService.isPlaying());
            } else {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                showPlaying(false);
                setCurrentTime("0:00");
                setTotalTime("0:00");
                String s = getString(R.string.no_track);
                setStatusText(s);
                stopBlinking();
                RecyclerView.Adapter adapter = rv.getAdapter();
                if (adapter != null) adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Asks the manager to load Audio39434_playlist.json if it is at most maxAge milliseconds old.
     * The answer arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, and the latter leads to
     * expandPlaylist.
     */
    private void loadPlaylist(long maxAge) {
        Intent intent = new Intent("com.dalvitix.dev10.englishaudiobiblecev.Audio39434.PlaylistManager.action.LOAD",
                null, this, Audio39434_PlaylistManager.class);
        intent.putExtra("com.dalvitix.dev10.englishaudiobiblecev.PlaylistManager.extra.FILENAME",
                "Audio39434_playlist.json");
        intent.putExtra("com.dalvitix.dev10.englishaudiobiblecev.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    /**
     * Hands the playlist to the manager through its static setter, then starts the SAVE action for
     * the same file name.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.dalvitix.dev10.englishaudiobiblecev.Audio39434.PlaylistManager.action.SAVE",
                null, this, Audio39434_PlaylistManager.class);
        intent.putExtra("com.dalvitix.dev10.englishaudiobiblecev.PlaylistManager.extra.FILENAME",
                "Audio39434_playlist.json");
        Audio39434_PlaylistManager.setPlaylist(playlist);
        startService(intent);
    }

    /**
     * Shows pause only when playing and the service holds this playlist, and shows play otherwise,
     * so exactly one of the two is visible when both exist.
     */
    private void showPlaying(boolean isPlaying) {
        isPlaying = isPlaying && isPlaylistInService();
        if (playButton == null) playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null) {
            if (isPlaying) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null) {
            if (isPlaying) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * SHUFFLE recolors the current icon with primaryColor; any other mode restores the shuffle
     * icon in tintColor.
     */
    private void showShuffleMode(Playlist.ShuffleMode shuffleMode) {
        ImageButton button = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (button != null) {
            switch (shuffleMode) {
                case SEQUENTIAL:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    button.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
            }
        }
    }

    /**
     * ONE_TRACK has its own icon. ALL_TRACKS reuses the OFF icon and differs only by being drawn
     * in primaryColor instead of tintColor.
     */
    private void showRepeatMode(Playlist.RepeatMode repeatMode) {
        ImageView view = (ImageView) findViewById(R.id.indicator_repeat);
        if (view != null) {
            switch (repeatMode) {
                case OFF:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    view.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(ThemeUtils.getAttributeColor(this, R.attr.colorPrimary));
                    view.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
            }
        }
    }

    /**
     * The time views are looked up lazily and kept; unlike seekBar and trackTitle, onStop does not
     * clear them.
     */
    private void setTotalTime(String s) {
        if (timeTotal == null) timeTotal = (TextView) findViewById(R.id.time_total);
        if (timeTotal != null) timeTotal.setText(s);
    }

    private void setCurrentTime(String s) {
        if (timeCurrent == null) timeCurrent = (TextView) findViewById(R.id.time_current);
        if (timeCurrent != null) timeCurrent.setText(s);
    }

    /**
     * statusText is kept even when the title view is missing; updatePlayerStatus and
     * AudioServiceReceiver compare it with the no_track text.
     */
    private void setStatusText(String s) {
        statusText = s;
        if (trackTitle == null) trackTitle = (TextView) findViewById(R.id.track_title);
        if (trackTitle != null) trackTitle.setText(s);
    }

    /**
     * Needs the time label to be known, since it also resets that label to VISIBLE.
     */
    private void stopBlinking() {
        if (blinker != null && timeCurrent != null) {
            blinker.stop();
            timeCurrent.setVisibility(View.VISIBLE);
        }
    }

    private void startBlinking() {
        if (blinker != null) {
            blinker.start();
        }
    }

    /**
     * False when the cache service is not bound or the name is null or empty; otherwise the file
     * at the path the service gives must exist.
     */
    private boolean cacheFileExists(String fileName) {
        return cacheService != null && fileName != null && fileName.length() > 0
                && new File(cacheService.getFilePath(fileName)).exists();
    }

    /**
     * Any stream metadata other than the shared empty instance (compared by identity) puts the
     * song title under the item title after a blank line and builds a block of status, listener,
     * peak, maximum and bitrate lines. Example: item title Radio and song title Tune give Radio,
     * an empty line, then Tune. A non-zero status reads as online. Artist, album and year are
     * always cleared, and the description comes from the item.
     */
    private void fillTrackInfo(AudioItem item, StreamMetadata metadata) {
        if (metadata != null && metadata != StreamMetadata.empty()) {
            String linefeed = System.getProperty("line.separator");
            if (metadata.getSongTitle().length() > 0) {
                trackInfoTitle = item.title + linefeed
                        + linefeed + metadata.getSongTitle();
            } else {
                trackInfoTitle = item.title;
            }
            String onlineStatus = getString(metadata.status != 0
                    ? R.string.metadata_status_online
                    : R.string.metadata_status_offline);
            trackInfoShoutcast = new StringBuilder()
                    .append(onlineStatus).append(linefeed)
                    .append(getString(R.string.metadata_current_listeners,
                            metadata.currentListeners, metadata.uniqueListeners)).append(linefeed)
                    .append(getString(R.string.metadata_peak_listeners, metadata.peakListeners)).append(linefeed)
                    .append(getString(R.string.metadata_max_listeners, metadata.maxListeners)).append(linefeed)
                    .append(getString(R.string.metadata_bitrate, metadata.bitrate))
                    .toString();
        } else {
            trackInfoTitle = item.title;
            trackInfoShoutcast = "";
        }
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    private static String formatTime(int millis) {
        return TimeFormatter.format(millis);
    }

    /**
     * Resets progress like updatePlayerStatus does but leaves the bar enabled;
     * AudioServiceReceiver uses it when the service reports Stopped.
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

    /**
     * Hands the loaded playlist to the service, keeping the track the service is on.
     */
    private void syncServicePlaylist(Playlist loadedPlaylist) {
        // Callers assign the loaded playlist to playlist first, so matches compares the service's
        // playlist with the loaded one. On a mismatch, the loaded playlist must still pass
        // isSamePlaylist, or the service is left untouched. The service's index is kept if its
        // item equals the service's current item; otherwise the current item is searched in the
        // loaded playlist by item, then by uri. Example: the service is on index 4 and the loaded
        // list holds that item at 7, so the loaded index becomes 7.
        if (audioService != null && loadedPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.checkState();
                if (!servicePlaylist.matches(playlist)) {
                    if (!servicePlaylist.isSamePlaylist(loadedPlaylist)) {
                        return;
                    }
                    int serviceTrackIndex = servicePlaylist.getCurrentIndex();
                    if (serviceTrackIndex == -1
                            || !AudioItem.areSame(servicePlaylist.getItem(serviceTrackIndex),
                            audioService.getCurrentItem())) {
                        AudioItem currentServiceTrack = audioService.getCurrentItem();
                        if (currentServiceTrack != null) {
                            serviceTrackIndex = loadedPlaylist.indexOf(currentServiceTrack);
                            if (serviceTrackIndex == -1) {
                                serviceTrackIndex = loadedPlaylist.indexOfUri(currentServiceTrack.uri);
                            }
                        } else {
                            serviceTrackIndex = -1;
                        }
                    }
                    if (loadedPlaylist.isValidIndex(serviceTrackIndex)) {
                        loadedPlaylist.setCurrentIndex(serviceTrackIndex);
                    }
                }
                // The loaded playlist takes the service's playback state before being handed over;
                // a service without a playlist simply receives it.
                loadedPlaylist.playerState = audioService.getState();
            }
            audioService.setPlaylist(loadedPlaylist);
            audioService.retryCount = 0;
        }
    }

    /**
     * Redraws both indicators from the saved modes.
     */
    private void showPlaylistModes() {
        showShuffleMode(getShuffleMode());
        showRepeatMode(getRepeatMode());
    }

    @Override
    protected final String getActivityType() {
        return "Audio";
    }

    /**
     * Registered in onStart for the ringtone service's RINGTONE_SET and ERROR actions, and
     * unregistered in onStop.
     */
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
     * Handles the manager's answers. LOADED and EXPANDED install the new playlist with the saved
     * modes, sync it into the service, show it and redraw the indicators. LOADED also saves it
     * back and refreshes the player, while EXPANDED hides the refresh progress. NOT_LOADED falls
     * back to expansion, SAVED needs nothing, and ERROR hides the progress only for
     * ERROR_EXPANDING.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.dalvitix.dev10.englishaudiobiblecev.Audio39434.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before playlist is replaced. The service counts as playing this
                // screen's list when it has no playlist or holds the one being replaced, and only
                // then is it handed the new one below.
                boolean wasPlaying = audioService != null
                        && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist loadedPlaylist = Audio39434_PlaylistManager.getPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    showPlaylist();
                    showPlaylistModes();
                    // Writes the file back from the playlist as it stands after syncing with the
                    // service and setting the modes.
                    savePlaylist();
                    if (wasPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.retryCount = 0;
                    }
                    updatePlayerStatus();
                    if (audioService != null && isPlaylistInService()
                            && audioService.getState() == AudioService.PlaybackState.Paused) {
                        startBlinking();
                    }
                }
            } else if ("com.dalvitix.dev10.englishaudiobiblecev.Audio39434.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();
            } else if ("com.dalvitix.dev10.englishaudiobiblecev.Audio39434.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean wasPlaying = audioService != null
                        && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist loadedPlaylist = Audio39434_PlaylistManager.getPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    showPlaylist();
                    showPlaylistModes();
                    if (wasPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.retryCount = 0;
                    }
                }
                hideRefreshProgress();
            } else if ("com.dalvitix.dev10.englishaudiobiblecev.Audio39434.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // Nothing to do once the playlist is saved.
            } else if ("com.dalvitix.dev10.englishaudiobiblecev.Audio39434.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusCodeString = intent.getStringExtra("com.dalvitix.dev10.englishaudiobiblecev.PlaylistManager.extra.STATUS");
                if (statusCodeString != null) {
                    // An unknown status name makes valueOf throw IllegalArgumentException.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusCodeString);
                    switch (status) {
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

    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Updates the controls from AudioService broadcasts, but only while the service holds this
     * screen's playlist; broadcasts about another playlist are dropped.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isPlaylistInService()) return;
            if ("com.dalvitix.dev10.englishaudiobiblecev.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("com.dalvitix.dev10.englishaudiobiblecev.extra.STATE");
                intent.getIntExtra("com.dalvitix.dev10.englishaudiobiblecev.extra.PLAYER_TYPE", 0);

                // The STATE extra must name an AudioService.PlaybackState; a missing or unknown
                // name makes valueOf throw. Preparing shows pause and zero progress. Stopped
                // resets progress and clears a status that is not no_track. Playing refreshes
                // everything, and Paused shows play and blinks the time. The list is redrawn
                // afterwards in every case.
                switch (AudioService.PlaybackState.valueOf(state)) {
                    case Preparing:
                        if (audioService != null) {
                            setStatusText(audioService.getNowPlayingText());
                        }
                        showPlaying(true);
                        stopBlinking();
                        if (seekBar != null) seekBar.setProgress(0);
                        setCurrentTime("0:00");
                        break;
                    case Stopped:
                        resetProgress();
                        showPlaying(false);
                        stopBlinking();
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setStatusText("");
                        }
                        break;
                    case Playing:
                        updatePlayerStatus();
                        showPlaying(true);
                        stopBlinking();
                        break;
                    case Paused:
                        showPlaying(false);
                        startBlinking();
                        break;
                    default:
                        break;
                }
                RecyclerView.Adapter adapter = rv.getAdapter();
                if (adapter != null) adapter.notifyDataSetChanged();
            } else if ("com.dalvitix.dev10.englishaudiobiblecev.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // The seek position arrives in the SEEK_POSITION extra, 0 if absent, and sets
                    // bar and label together.
                    int seekPosition = intent.getIntExtra("com.dalvitix.dev10.englishaudiobiblecev.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    setCurrentTime(formatTime(seekPosition));
                }
            } else if ("com.dalvitix.dev10.englishaudiobiblecev.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // An empty or missing text shows no_track. A real text is replaced by an empty one
                // while the service is stopped and the status is not no_track, matching what the
                // Stopped case shows.
                String text = intent.getStringExtra("com.dalvitix.dev10.englishaudiobiblecev.extra.NOW_PLAYING_TEXT");
                if (text != null && text.length() != 0) {
                    if (audioService != null
                            && audioService.getState() == AudioService.PlaybackState.Stopped
                            && statusText != null
                            && !statusText.equals(getString(R.string.no_track))) {
                        text = "";
                    }
                } else {
                    text = getString(R.string.no_track);
                }
                setStatusText(text);
            } else if ("com.dalvitix.dev10.englishaudiobiblecev.broadcast.ERROR".equals(action)) {
                // Shows the service's error message as the status; without a message the status
                // stays unchanged.
                String message = intent.getStringExtra("com.dalvitix.dev10.englishaudiobiblecev.extra.ERROR_MESSAGE");
                if (message != null) {
                    setStatusText(message);
                }
            }
        }
    }

    /**
     * Brings the cache states of the playlist's tracks in line with the cache files and the player.
     */
    final class CacheSyncTask extends AsyncTask {
        /**
         * Must be set before execute, since doInBackground and onPostExecute dereference it
         * without checks.
         */
        Audio39434 activity;

        @Override
        protected final void onPostExecute(Object result) {
            // Redraws the list only for a true result from a task that was not cancelled, and only
            // when a recycler is present.
            Boolean changed = (Boolean) result;
            if (!isCancelled() && changed && activity.rv != null) {
                RecyclerView.Adapter adapter = activity.rv.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected final Object doInBackground(Object[] params) {
            // Walks every track with a known cache entry, reconciles its flag and state with the
            // files and the player, and returns true when anything changed. The loop checks
            // isCancelled at each step, so cancelling in onStop ends it early. Without a playlist
            // or a cache service, nothing is done and false is returned.
            Playlist playlist = activity.playlist;
            boolean changed = false;
            if (playlist != null && activity.cacheService != null) {
                boolean cacheAvailable = CacheSettings.isCacheEnabled();
                boolean autoDownload = CacheSettings.isAutoDownloadEnabled();
                if (activity.audioService != null) {
                    boolean isServicePlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    // When the service is on another playlist, the current item is
                    // AudioItem.empty(), so each track's isSameAs check runs against that instead
                    // of a playing track.
                    AudioItem currentItem = isServicePlaylist
                            ? activity.audioService.getCurrentItem()
                            : AudioItem.empty();
                    int trackCount = activity.playlist.size();
                    for (int i = 0; i < trackCount && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String trackUrl = item.uri;
                            boolean isCurrentItem = item.isSameAs(currentItem);
                            if (activity.cacheService.isKnown(trackUrl)) {
                                CacheItem cacheItem = activity.cacheService.getCacheItem(trackUrl);
                                // A cached flag whose file is gone, or whose caching is off, is
                                // cleared. A DOWNLOADED entry without the flag is flagged if its
                                // file exists and otherwise reset to NONE. Example: cached is true
                                // but the file was deleted, so the flag goes false and the list is
                                // redrawn.
                                if (cacheItem.cached) {
                                    if (!(cacheAvailable && activity.cacheFileExists(cacheItem.fileName))) {
                                        activity.cacheService.setFlag(trackUrl, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (cacheAvailable && activity.cacheFileExists(cacheItem.fileName)) {
                                        activity.cacheService.setFlag(trackUrl, true);
                                    } else {
                                        activity.cacheService.setState(trackUrl, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                CacheItem.CacheState cacheState = cacheItem.state;
                                // QUEUED entries start downloading when auto download is on;
                                // PLAYING or STREAMING entries that are not the service's current
                                // track become STOPPED.
                                if (autoDownload && cacheState == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        activity.cacheService.downloadFile(item.uri);
                                    }
                                } else if ((cacheState == CacheItem.CacheState.PLAYING
                                        || cacheState == CacheItem.CacheState.STREAMING)
                                        && (!isServicePlaylist || !isCurrentItem)) {
                                    activity.cacheService.setState(trackUrl, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // The current track's state follows the service: STREAMING or PLAYING
                            // while playing, PAUSED while paused. In any other player state it is
                            // left untouched and does not count as a change.
                            if (isServicePlaylist && isCurrentItem) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.cacheService.setState(trackUrl, CacheItem.CacheState.STREAMING);
                                    } else {
                                        activity.cacheService.setState(trackUrl, CacheItem.CacheState.PLAYING);
                                    }
                                } else {
                                    if (!activity.audioService.isPaused()) {
                                        continue;
                                    }
                                    activity.cacheService.setState(trackUrl, CacheItem.CacheState.PAUSED);
                                }
                                changed = true;
                            }
                        }
                    }
                } else {
                    // Without a service, only cached flags and DOWNLOADED entries are reconciled;
                    // entries that already agree with their files are skipped and do not count as
                    // changes.
                    int trackCount = activity.playlist.size();
                    for (int i = 0; i < trackCount && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String trackUrl = item.uri;
                            if (activity.cacheService.isKnown(trackUrl)) {
                                CacheItem cacheItem = activity.cacheService.getCacheItem(trackUrl);
                                if (cacheItem.cached) {
                                    if (cacheAvailable && activity.cacheFileExists(cacheItem.fileName)) {
                                        continue;
                                    }
                                    activity.cacheService.setFlag(trackUrl, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (cacheAvailable && activity.cacheFileExists(cacheItem.fileName)) {
                                        activity.cacheService.setFlag(trackUrl, true);
                                    } else {
                                        activity.cacheService.setState(trackUrl, CacheItem.CacheState.NONE);
                                    }
                                }
                                changed = true;
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService service = activity.cacheService;
            }
            return new Boolean(changed);
        }

        @Override
        protected final void onCancelled() {
        }
    }

    /**
     * Static nested class that holds the activity explicitly; onPrepareDialog uses it for live
     * streams.
     */
    static final class TrackLoadCallback implements MediaLoader.LoadCallback {
      final Audio39434 outer;

      final AudioItem item;

      TrackLoadCallback(Audio39434 outer, AudioItem item) {
        this.outer = outer;
        this.item = item;
      }

      @Override
      public final void onError(final String resolvedUrl, final int resultCode) {
        // Result codes -3 and -1 record the resolved url as lastBadUrl, so isInfoUrlValid rejects
        // an item whose uri equals it; other codes record nothing.
        if (resultCode == -3 || resultCode == -1) {
          outer.lastBadUrl = resolvedUrl;
        }
      }

      @Override
      public final void onLoaded(StreamMetadata metadata) {
        // Passes the metadata to showStreamInfo, which does the UI work through the handler.
        outer.showStreamInfo(item, metadata);
      }
    }

    /**
     * Handles metadata for non-stream tracks: removes the progress dialog, clears the pending
     * state, and fills title, artist, album and year, with the last three blank when metadata is
     * null. It then clears the stream info, takes the item's description and shows dialog 2
     * scrolled to the top.
     */
    static final class TrackInfoMetadataCallback implements MetadataCallback {
      final Audio39434 outer;

      final AudioItem item;

      TrackInfoMetadataCallback(Audio39434 outer, AudioItem item) {
        this.outer = outer;
        this.item = item;
      }

      @Override
      public final void onMetadata(MediaMetadata metadata) {
        outer.removeDialog(3);

        outer.metadataTask = null;
        outer.pendingItem = null;

        outer.trackInfoTitle = item.title;

        if (metadata != null) {
          outer.trackInfoArtist = metadata.artist;
          outer.trackInfoAlbum = metadata.album;
          outer.trackInfoYear = metadata.year;
        } else {

          outer.trackInfoArtist = "";
          outer.trackInfoAlbum = "";
          outer.trackInfoYear = "";
        }

        outer.trackInfoShoutcast = "";

        outer.trackInfoDescription = item.description;

        outer.trackInfoScrollY = 0;

        outer.showingTrackInfo = true;

        outer.showDialog(2);

        Analytics.logDetail("Audio", "Show Track Info", "MediaMetadata");
      }
    }

    /**
     * Posted when the asset cannot be opened; shows dialog 2 with the item's title and description
     * and every other field blank.
     */
    static final class TrackInfoErrorRunnable implements Runnable {
      final Audio39434 outer;

      final AudioItem item;

      TrackInfoErrorRunnable(Audio39434 outer, AudioItem item) {
        this.outer = outer;
        this.item = item;
      }

      @Override
      public final void run() {
        outer.removeDialog(3);

        outer.metadataTask = null;
        outer.pendingItem = null;

        outer.trackInfoTitle = item.title;

        outer.trackInfoArtist = "";
        outer.trackInfoAlbum = "";
        outer.trackInfoYear = "";
        outer.trackInfoShoutcast = "";

        outer.trackInfoDescription = item.description;

        outer.trackInfoScrollY = 0;

        outer.showingTrackInfo = true;

        outer.showDialog(2);

        Analytics.logDetail("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
      }
    }

    /**
     * Posted when the progress dialog is prepared without a pending item.
     */
    static final class UnableToGetTrackInfoRunnable implements Runnable {
      final Audio39434 outer;

      UnableToGetTrackInfoRunnable(Audio39434 outer) {
        this.outer = outer;
      }

      @Override
      public final void run() {
        // Dismiss the progress dialog and report the failure
        outer.removeDialog(3);
        Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
      }
    }
}

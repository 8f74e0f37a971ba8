/*
 * Runs one playlist screen. The playlist is either built at once from resource arrays or obtained
 * through Audio39391_PlaylistManager, which loads or expands it and answers by local broadcast;
 * the screen then lists it in a RecyclerView and drives the player controls. Playback goes through
 * a bound AudioService: onStart binds it and registers three receivers, onStop undoes both, and
 * onServiceConnected and the playlist receiver both reconcile the local playlist with the
 * service's. Track info follows a fixed order: a context-menu choice stores pendingTrackInfoItem
 * and shows dialog 3, onPrepareDialog starts the matching fetch, and its callback fills the
 * trackInfo fields and shows dialog 2. Ringtone requests pass through write-settings and storage
 * permission steps before SetRingtoneService is started.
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

public class Audio39391 extends AndromoActivity
        implements View.OnClickListener, PlaylistAdapter.ContextMenuCreator, PlaylistAdapter.ItemClickListener
{
    private static boolean firstRun = true;
    /**
     * Static, so it is shared by every instance of this screen; isHelperEnabled asks it with the
     * key "none".
     */
    private static AndromoActivity.ActivityHelper adHelper = new AndromoActivity.ActivityHelper();
    /**
     * Background color last applied to the controls bar by applyThemeColors; a request of -1
     * leaves it unchanged.
     */
    private int controlsBackgroundColor;
    /**
     * Text last put on the track title view. It is saved in the bundle and compared with the
     * no-track string to decide whether service text may overwrite it.
     */
    private String statusText;
    /**
     * Set from the binder in onServiceConnected and cleared in onDestroy. Every use checks it for
     * null, since binding completes later than onStart.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    private boolean cacheBound;
    /**
     * Set only by cacheConnection. When it is null, downloads and deletes go to AudioCacheService
     * as startService intents instead of direct calls.
     */
    private AudioCacheService cacheService;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private LocalBroadcastManager broadcastManager;
    /**
     * Cancelled and dropped in onStop.
     */
    private UpdateCacheTask cacheUpdateTask;
    /**
     * Content view of dialog 2, inflated in onCreateDialog. onPrepareDialog fills it, and
     * onSaveInstanceState reads its scroll offset.
     */
    private View trackInfoView;
    /**
     * State shown by dialog 2. It is written by setTrackInfo and by the callback classes, saved to
     * and restored from the bundle, and read in onPrepareDialog, so the dialog can be rebuilt
     * after recreation without fetching again.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info is being fetched. It is set before showDialog(3) and parcelled on save, so
     * onPrepareDialog can start the fetch again after recreation.
     */
    AudioItem pendingTrackInfoItem;
    /**
     * Running fetch. It is cancelled when the progress dialog is cancelled or the activity is
     * destroyed, and cleared when a result arrives.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Written from the load listener's onError and read by isNewInfoUrl. volatile makes a write
     * from whichever thread runs the listener visible to the main thread.
     */
    volatile String lastBadInfoUrl;
    /**
     * True when the playlist comes through the playlist manager. It decides whether the playlist
     * is loaded, saved or expanded on create, stop and restart, and it is kept in the bundle.
     */
    private boolean playlistExpandable;
    private boolean autoPlayOnLoad;
    private boolean retainingInstance;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Refresh action item. It is null until the options menu is built, and stays null when the
     * playlist is not expandable.
     */
    private MenuItem refreshMenuItem;
    /**
     * A request to start the refresh animation that waits for refreshMenuItem to exist. It is
     * saved in the bundle so the request survives recreation.
     */
    private boolean refreshAnimationPending;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item or removes it.
     */
    private boolean needRefreshAction;
    /**
     * True while dialog 2 is meant to be visible. It is set by the code that opens the dialog,
     * cleared by its OK and cancel handlers, and saved so onCreate can pick the playlist max age.
     */
    boolean showingTrackInfo;
    private Playlist playlist;
    private TrackInfoTask infoRequest;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Stays -1 here. It is passed to PlaybackLabels.getLabel to build a share text when no track
     * gives one.
     */
    int selectedIndex = -1;
    /**
     * Ringtone dialog type (1, 2 or 3) and playlist index waiting on permissions; -1 in both means
     * no request. They outlive the settings round trip, so onActivityResult and
     * onRequestPermissionsResult can finish the request.
     */
    private int pendingPermissionType = -1;
    private int pendingPermissionItem = -1;
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * Single reused toast for mode messages; it is created on first use by showToast.
     */
    private Toast toast = null;
    /**
     * Control tints. activeColor goes on the play controls and on enabled modes, inactiveColor on
     * disabled modes. Both are replaced by applyControlColor in onCreate.
     */
    private int activeColor = 0xdfffffff;
    private int inactiveColor = 0xdfffffff;
    /**
     * serviceBound is true from onServiceConnected until unbind or disconnect. bindingRequested
     * stops onStart from binding again while a bind is still pending.
     */
    private boolean serviceBound = false;
    private boolean bindingRequested = false;
    /**
     * Switches for the context-menu entries. Ringtone, notification and alarm start off and share
     * starts on; each is checked again when its entry is chosen.
     */
    private boolean ringtoneMenuEnabled = false;
    private boolean notificationSoundEnabled = false;
    private boolean alarmSoundEnabled = false;
    private boolean shareEnabled = true;
    private boolean shareMenuVisible = true;
    /**
     * Phase of the pause blink; flipped on every timer tick.
     */
    private boolean blinkVisible = false;
    /**
     * Created while the activity is constructed on the main thread, so everything posted to it
     * runs on the main thread.
     */
    private final Handler handler = new Handler();
    private int lastRotation = -1;
    /**
     * Track index from the launching intent's AutoPlayTrack extra, or -1 when none. It is consumed
     * by onServiceConnected or showPlaylist, whichever first runs with both a playlist and a
     * service.
     */
    private int autoPlayTrack = -1;

    /**
     * Connection for AudioService. On connect it adopts the service's copy of the same playlist or
     * hands over its own, starts any pending auto-play, and redraws the controls.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {

        @Override
        public final void onServiceConnected(ComponentName componentname, IBinder ibinder)
        {
            // The binder holds the service through serviceReference. get() may return null, which
            // is why the checks below test audioService again.
            audioService = (AudioService)((ServiceBinder) ibinder).service.get();
            // The controls are redrawn before the playlist check, so they show the service state
            // even when no playlist has arrived yet.
            serviceBound = true;
            updatePlayerControls();
            if(audioService != null && isPlayingThisPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused)
                startBlinking();
            if(playlist != null && audioService != null)
            {
                Playlist servicePlaylist = audioService.getPlaylist();
                // A service with no tracks takes this screen's playlist. A non-empty one is
                // adopted only if it is the same playlist, so progress and index come from the
                // service.
                if(servicePlaylist != null && servicePlaylist.size() != 0)
                {
                    if(playlist.isSamePlaylist(servicePlaylist))
                    {
                        // The service's instance replaces the local one so both share the current
                        // index and state.
                        playlist = servicePlaylist;
                        audioService.retryCount = 0;
                        audioService.setAutoPlay(false);
                        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                        if(adapter != null)
                            adapter.setPlaylist(servicePlaylist);
                    }
                } else
                {
                    audioService.setPlaylist(playlist);
                    audioService.retryCount = 0;
                    audioService.setAutoPlay(false);
                }
                // An explicit AutoPlayTrack from the launching intent takes priority over
                // autoPlayOnLoad. Both are consumed, so playback starts at most once per launch.
                if(autoPlayTrack >= 0)
                {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayOnLoad = false;
                } else
                if(autoPlayOnLoad)
                {
                    playTrack(0);
                    autoPlayOnLoad = false;
                }
            }
            // Runs even without a playlist, so the shuffle and repeat icons show the stored modes
            // once connected.
            updateModeIndicators();
        }

        @Override
        public final void onServiceDisconnected(ComponentName componentname)
        {
            // Only serviceBound is cleared here; audioService keeps its last value.
            serviceBound = false;
        }

    };

    /**
     * Connection for AudioCacheService. On connect it merges the shared cache file and then picks
     * this screen's file.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {

        @Override
        public final void onServiceConnected(ComponentName componentname, IBinder ibinder)
        {
            cacheService = (AudioCacheService)((ServiceBinder) ibinder).service.get();
            cacheBound = true;
            // The global cache file is set before this screen's own cache file.
            cacheService.loadAndMerge("audio_cache.dat");
            cacheService.selectCacheFile("Audio39391_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName componentname)
        {
            // infoRequest is cleared on disconnect. cacheService keeps its stale reference, so
            // code that checks it must not rely on it being null.
            cacheBound = false;
            infoRequest = null;
        }

    };

    /**
     * Toggles the current-time text between VISIBLE and INVISIBLE on each tick to show a paused
     * state. INVISIBLE keeps the layout from shifting.
     */
    private BlinkTimer blinkController = new BlinkTimer(new Runnable() {

        @Override
        public final void run()
        {
            if(currentTimeView != null)
            {
                if(blinkVisible)
                    currentTimeView.setVisibility(0);
                else
                    currentTimeView.setVisibility(4);
                blinkVisible = !blinkVisible;
            }
        }

    });

    /**
     * Refreshes the seek bar about once a second and reschedules itself only while playing, so the
     * loop ends once playback stops.
     */
    private Runnable progressUpdater = new Runnable() {

        @Override
        public final void run()
        {
            if(audioService != null && seekBar != null)
            {
                int i = audioService.getCurrentPosition();
                // The service reports -1 when there is no position; the bar is still set to it,
                // but the text shows 0:00.
                if(i != -1)
                {
                    seekBar.setProgress(i);
                    setCurrentTime(formatTime(i));
                } else
                {
                    seekBar.setProgress(i);
                    setCurrentTime("0:00");
                }
                // The loop reposts itself through seekBar.postDelayed. Once onStop sets seekBar to
                // null, the next tick fails the check above and the loop ends without reposting.
                if(audioService.isPlaying())
                    seekBar.postDelayed(Audio39391.this.progressUpdater, 1000L);
            }
        }

    };

    @Override
    protected final boolean isHelperEnabled()
    {
        return adHelper.isEnabled(this, "none");
    }

    @Override
    public final String[] getActivityClasses()
    {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected final String getActivityTitle()
    {
        return getString(R.string.Audio39391_activity_title);
    }

    @Override
    protected final void setContentLayout()
    {
        setContentView(R.layout.audio_main);
    }

    /**
     * Setup runs in this order: views and list, then state from the bundle, then the playlist is
     * loaded or built, then ads, display rotation and control colors. The bundle must be read
     * before the playlist branch, because showingTrackInfo and flag choose the max age passed to
     * loadPlaylist.
     */
    @Override
    public void onCreate(Bundle bundle)
    {
        super.onCreate(bundle);
        broadcastManager = LocalBroadcastManager.getInstance(this);
        setActivityTitle(R.string.Audio39391_activity_title);
        // The controls bar is a ViewStub with its layout set here. If inflating yields nothing,
        // the stub is hidden (8 is View.GONE).
        ViewStub viewstub = (ViewStub)findViewById(R.id.music_controls);
        if(viewstub != null)
        {
            viewstub.setLayoutResource(R.layout.music_controls);
            // -1 is View.NO_ID, so the inflated layout keeps the id it declares. applyThemeColors
            // relies on R.id.music_controls being found.
            viewstub.setInflatedId(-1);
            if(viewstub.inflate() == null)
                viewstub.setVisibility(8);
        }
        // Buttons are looked up only when not yet held. updatePlayPauseButtons uses the same lazy
        // lookup, so the order of the first calls does not matter.
        if(playButton == null)
            playButton = (ImageButton)findViewById(R.id.play);
        if(playButton != null)
            playButton.setOnClickListener(this);
        if(pauseButton == null)
            pauseButton = (ImageButton)findViewById(R.id.pause);
        if(pauseButton != null)
            pauseButton.setOnClickListener(this);
        ImageButton prevButton = (ImageButton)findViewById(R.id.prev);
        if(prevButton != null)
            prevButton.setOnClickListener(this);
        ImageButton nextButton = (ImageButton)findViewById(R.id.next);
        if(nextButton != null)
            nextButton.setOnClickListener(this);
        ImageButton shuffleButton = (ImageButton)findViewById(R.id.indicator_shuffle);
        if(shuffleButton != null)
            shuffleButton.setOnClickListener(this);
        ImageButton repeatButton = (ImageButton)findViewById(R.id.indicator_repeat);
        if(repeatButton != null)
            repeatButton.setOnClickListener(this);
        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        // onCreate requires this view; without R.id.recycler it throws a NullPointerException
        // here.
        recyclerView.setHasFixedSize(true);
        // The layout manager is kept in a field because saveListState and showPlaylist read and
        // set its scroll position.
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        boolean flag;
        if(bundle != null)
        {
            // flag records that track info was showing or still being fetched before recreation.
            // In either case the cached playlist is loaded without a max age.
            flag = bundle.getBoolean("ShowingTrackInfo");
            showingTrackInfo = flag;
            // The keys must match those written in onSaveInstanceState exactly. A missing key
            // gives null, or the default stated in the call.
            lastBadInfoUrl = bundle.getString("LastBad7Html");
            pendingTrackInfoItem = (AudioItem)bundle.getParcelable("GettingTrackInfo");
            if(pendingTrackInfoItem != null)
                flag = true;
            trackInfoTitle = bundle.getString("TrackInfoTitle");
            trackInfoAlbum = bundle.getString("TrackInfoAlbum");
            trackInfoArtist = bundle.getString("TrackInfoArtist");
            trackInfoYear = bundle.getString("TrackInfoYear");
            trackInfoShoutcast = bundle.getString("TrackInfoShoutcast");
            trackInfoDescription = bundle.getString("TrackInfoDescription");
            trackInfoScrollY = bundle.getInt("TrackInfoScrollY", 0);
            statusText = bundle.getString("StatusText");
            // The restored status goes to the title view at once, so it shows before the service
            // reconnects.
            if(statusText != null)
                setStatusText(statusText);
            refreshAnimationPending = bundle.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = bundle.getBoolean("NeedRefreshAction");
            playlistExpandable = bundle.getBoolean("PlaylistIsExpandable");
        } else
        {
            flag = false;
        }
        Intent intent = getIntent();
        // Only a fresh launch reads the intent. On recreation autoPlayTrack stays -1, so a
        // rotation does not start playback again.
        if(intent != null && bundle == null)
        {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            // The fromNotification extra is read but not used.
            intent.getBooleanExtra("fromNotification", false);
        }
        // Cleared on every create, so auto-play from a load happens only if something sets it
        // later.
        autoPlayOnLoad = false;
        // With no saved playlist, an expandable one is loaded through the playlist manager, while
        // a fixed one is built straight from the resource arrays.
        if(!Audio39391_PlaylistManager.isBusy(this))
        {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio39391_track_types, R.array.Audio39391_track_files);
            if(playlistExpandable)
            {
                needRefreshAction = true;
                // 86400000 ms is 24 hours, the oldest saved playlist accepted on a normal start. 0
                // is passed while a dialog is being restored.
                loadPlaylist(!showingTrackInfo && !flag ? 86400000L : 0L);
            } else
            {
                // A fixed playlist is built synchronously and shown at once, so no
                // playlist-manager broadcast is awaited for it.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.path = "Audio39391/playlist_341947_214224_39391";
                Playlist.PlaylistBuilder resourceBuilder = builder.addTracks(this, R.array.Audio39391_track_files,
                        R.array.Audio39391_track_titles, R.array.Audio39391_track_descriptions,
                        R.array.Audio39391_track_types);
                resourceBuilder.loadMode = Playlist.LoadMode.AUTOMATIC;
                resourceBuilder.shuffleMode = getShuffleMode();
                resourceBuilder.repeatMode = getRepeatMode();
                resourceBuilder.ownerClassName = getClass().getName();
                playlist = resourceBuilder.build();
                showPlaylist();
            }
        } else
        {
            // While the manager is busy, its later broadcast delivers the playlist. Only the
            // expandable and refresh flags are derived here, and only on a fresh start, since a
            // restored bundle already holds them.
            if(bundle == null)
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this, R.array.Audio39391_track_types, R.array.Audio39391_track_files);
            // A refresh still running in the manager resumes the animation. The animation waits
            // for the menu item if none exists yet.
            if(Audio39391_PlaylistManager.isExpanding(this))
                startRefreshProgress();
        }
        // 3 is AudioManager.STREAM_MUSIC, so the volume keys control playback volume.
        setVolumeControlStream(3);
        AdManager.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));
        // The window service's default display gives the rotation; lastRotation keeps -1 when
        // there is no display.
        Display defaultDisplay = ((WindowManager)getSystemService("window")).getDefaultDisplay();
        if(defaultDisplay != null)
            lastRotation = defaultDisplay.getRotation();
        applyControlColor(-1);
    }

    /**
     * A color of -1 means take the primary color from the toolbar theme; any other value is used
     * directly. The shuffle and repeat indicators get the theme's secondary color, derived from
     * the active one, so their on and off states differ.
     */
    private void applyControlColor(int color)
    {
        if(color == -1)
        {
            int themeId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            if(themeId != 0)
                activeColor = ThemeUtils.getForegroundColor(ThemeUtils.getThemedContext(this, themeId));
        } else
        {
            activeColor = color;
        }
        // inactiveColor falls back to activeColor when the theme id is 0, so on and off states
        // then look the same.
        inactiveColor = activeColor;
        int themeId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        if(themeId != 0)
            inactiveColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, themeId), activeColor);
        // Each control view is optional, and missing ones are skipped, so layouts without some
        // buttons still work.
        ImageView playView = (ImageView)findViewById(R.id.play);
        if(playView != null)
            playView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        ImageView pauseView = (ImageView)findViewById(R.id.pause);
        if(pauseView != null)
            pauseView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        TextView titleView = (TextView)findViewById(R.id.track_title);
        if(titleView != null)
            titleView.setTextColor(activeColor);
        TextView currentView = (TextView)findViewById(R.id.time_current);
        if(currentView != null)
            currentView.setTextColor(activeColor);
        ImageView prevView = (ImageView)findViewById(R.id.prev);
        if(prevView != null)
            prevView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        ImageView nextView = (ImageView)findViewById(R.id.next);
        if(nextView != null)
            nextView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        ImageView shuffleView = (ImageView)findViewById(R.id.indicator_shuffle);
        if(shuffleView != null)
            shuffleView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        ImageView repeatView = (ImageView)findViewById(R.id.indicator_repeat);
        if(repeatView != null)
            repeatView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        TextView totalView = (TextView)findViewById(R.id.time_total);
        if(totalView != null)
            totalView.setTextColor(activeColor);
    }

    /**
     * i is the controls background color and j the foreground color passed on to
     * applyControlColor, where -1 means the color is taken from the theme.
     */
    @Override
    protected final void applyThemeColors(int i, int j)
    {
        // -1 leaves the controls background unchanged.
        if(i != -1)
        {
            controlsBackgroundColor = i;
            LinearLayout layout = (LinearLayout)findViewById(R.id.music_controls);
            if(layout != null)
                layout.setBackgroundColor(controlsBackgroundColor);
        }
        applyControlColor(j);
    }

    private static String getEventCategory()
    {
        // Always yields "audio_event". The callers discard the result.
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Pairs with onStop. It binds the audio service and registers three local receivers, each only
     * if not already present, and then redraws the controls.
     */
    @Override
    protected void onStart()
    {
        super.onStart();
        playerType = PodcastPreferences.getPlayerType(this);
        // bindingRequested stops a second bind while the first connection is still pending.
        if(!serviceBound && !bindingRequested)
        {
            bindingRequested = true;
            Intent intent = new Intent("com.dalvitix.dev10.englishaudiobiblecev.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.dalvitix.dev10.englishaudiobiblecev.extra.PLAYER_TYPE", 0);
            // Flag 1 is Context.BIND_AUTO_CREATE, so binding starts the service if needed.
            bindService(intent, audioConnection, 1);
        }
        if(audioServiceReceiver == null)
        {
            // All five service broadcasts go to one receiver, which tells them apart by action.
            IntentFilter intentfilter = new IntentFilter("com.dalvitix.dev10.englishaudiobiblecev.broadcast.STATE_CHANGED");
            intentfilter.addAction("com.dalvitix.dev10.englishaudiobiblecev.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentfilter.addAction("com.dalvitix.dev10.englishaudiobiblecev.broadcast.POSITION_CHANGED");
            intentfilter.addAction("com.dalvitix.dev10.englishaudiobiblecev.broadcast.TRACK_CHANGED");
            intentfilter.addAction("com.dalvitix.dev10.englishaudiobiblecev.broadcast.ERROR");
            intentfilter.addCategory("android.intent.category.DEFAULT");
            audioServiceReceiver = new AudioServiceReceiver();
            if(audioServiceReceiver != null)
                broadcastManager.registerReceiver(audioServiceReceiver, intentfilter);
        }
        if(ringtoneReceiver == null)
        {
            IntentFilter intentfilter1 = new IntentFilter("com.dalvitix.dev10.englishaudiobiblecev.SetRingtoneService.RINGTONE_SET");
            intentfilter1.addAction("com.dalvitix.dev10.englishaudiobiblecev.SetRingtoneService.ERROR");
            intentfilter1.addCategory("android.intent.category.DEFAULT");
            ringtoneReceiver = new SetRingtoneReceiver();
            if(ringtoneReceiver != null)
                broadcastManager.registerReceiver(ringtoneReceiver, intentfilter1);
        }
        if(playlistReceiver == null)
        {
            IntentFilter intentfilter2 = new IntentFilter("com.dalvitix.dev10.englishaudiobiblecev.Audio39391.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentfilter2.addAction("com.dalvitix.dev10.englishaudiobiblecev.Audio39391.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentfilter2.addAction("com.dalvitix.dev10.englishaudiobiblecev.Audio39391.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentfilter2.addAction("com.dalvitix.dev10.englishaudiobiblecev.Audio39391.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentfilter2.addAction("com.dalvitix.dev10.englishaudiobiblecev.Audio39391.PlaylistManager.broadcast.ERROR");
            intentfilter2.addCategory("android.intent.category.DEFAULT");
            playlistReceiver = new PlaylistManagerReceiver();
            if(playlistReceiver != null)
                broadcastManager.registerReceiver(playlistReceiver, intentfilter2);
        }
        // On the first start audioService is still null here, so the controls show the stopped
        // state until onServiceConnected redraws them.
        updatePlayerControls();
    }

    @Override
    protected void onRestart()
    {
        super.onRestart();
        // On return to the screen, an expanded playlist is processed again, or a saved one is
        // reloaded if less than 24 hours old.
        if(playlistExpandable)
        {
            AdManager.refresh();
            PlaylistStatus playliststatus = Audio39391_PlaylistManager.readStatus(this);
            if(playliststatus == PlaylistStatus.EXPANDED)
            {
                // The return skips the SAVED check, so an expanded status leads only to a new
                // expand.
                expandPlaylist();
                return;
            }
            if(playliststatus == PlaylistStatus.SAVED)
                loadPlaylist(86400000L);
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

    /**
     * Saves the list position and playback index on every pause, so showPlaylist can restore the
     * position later.
     */
    @Override
    protected void onPause()
    {
        super.onPause();
        saveListState();
        retainingInstance = false;
    }

    @Override
    public final void refreshAds()
    {
        super.refreshAds();
        AdManager.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }

    @Override
    protected void onStop()
    {
        super.onStop();
        // An expandable playlist that was never saved is written out before the screen goes to the
        // background.
        if(playlistExpandable && !Audio39391_PlaylistManager.isWorking(this))
            savePlaylist();
        // cancel(true) may interrupt the worker. AsyncTask then calls onCancelled instead of
        // onPostExecute, so the adapter is not touched.
        if(cacheUpdateTask != null)
        {
            cacheUpdateTask.cancel(true);
            cacheUpdateTask = null;
        }
        // Unbinding here pairs with the bind in onStart. Both flags are reset so the next onStart
        // binds again.
        if(serviceBound)
        {
            unbindService(audioConnection);
            serviceBound = false;
            bindingRequested = false;
        }
        // Each receiver is unregistered and nulled, so the null checks in onStart create and
        // register fresh ones.
        if(audioServiceReceiver != null)
        {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if(ringtoneReceiver != null)
        {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if(playlistReceiver != null)
        {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        // Cleared views are looked up again through findViewById, so no stale views are kept
        // across stops.
        trackTitleView = null;
        seekBar = null;
        // Besides collapsing the action view, this clears refreshAnimationPending, so a rebuilt
        // menu does not restart the animation.
        stopRefreshProgress();
    }

    /**
     * The running fetch is cancelled and the pending item dropped before super.onDestroy.
     * blinkController.stop ends the blink timer that would otherwise keep toggling the time text.
     */
    @Override
    protected void onDestroy()
    {
        if(trackInfoTask != null)
        {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackInfoItem = null;
        audioService = null;
        blinkController.stop();
        super.onDestroy();
    }

    /**
     * This marker is reset in onPause.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Saves every value onCreate reads back. GettingTrackInfo is written only while a fetch is
     * pending, so its absence restores as null.
     */
    @Override
    public void onSaveInstanceState(Bundle bundle)
    {
        super.onSaveInstanceState(bundle);
        if(pendingTrackInfoItem != null)
            bundle.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
        // The last uri with no stream info is kept across recreation, so the lookup is not retried
        // for it.
        bundle.putString("LastBad7Html", lastBadInfoUrl);
        bundle.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The dialog's scroll position is saved only while it is showing, and is restored in
        // onPrepareDialog.
        if(showingTrackInfo && trackInfoView != null)
        {
            View view = trackInfoView.findViewById(R.id.scrollview);
            if(view != null)
            {
                trackInfoScrollY = view.getScrollY();
                bundle.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        bundle.putString("TrackInfoTitle", trackInfoTitle);
        bundle.putString("TrackInfoAlbum", trackInfoAlbum);
        bundle.putString("TrackInfoArtist", trackInfoArtist);
        bundle.putString("TrackInfoYear", trackInfoYear);
        bundle.putString("TrackInfoShoutcast", trackInfoShoutcast);
        bundle.putString("TrackInfoDescription", trackInfoDescription);
        bundle.putBoolean("StartProgressWhenActionReady", refreshAnimationPending);
        bundle.putBoolean("NeedRefreshAction", needRefreshAction);
        bundle.putBoolean("PlaylistIsExpandable", playlistExpandable);
        bundle.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle bundle)
    {
        super.onRestoreInstanceState(bundle);
    }

    /**
     * The playlist shell is handed over through a static field before the service starts. The
     * manager fills it from the resource arrays and saves it to the JSON file, and
     * PLAYLIST_EXPANDED reports the result.
     */
    private void expandPlaylist()
    {
        Intent intent = new Intent("com.dalvitix.dev10.englishaudiobiblecev.Audio39391.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio39391_PlaylistManager.class);
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.path = "Audio39391/playlist_341947_214224_39391";
        builder.loadMode = Playlist.LoadMode.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.ownerClassName = getClass().getName();
        Audio39391_PlaylistManager.setLoadedPlaylist(builder.build());
        // The manager receives resource ids rather than the arrays, and reads the arrays itself.
        intent.putExtra("com.dalvitix.dev10.englishaudiobiblecev.PlaylistManager.extra.FILES_RES_ID", R.array.Audio39391_track_files);
        intent.putExtra("com.dalvitix.dev10.englishaudiobiblecev.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio39391_track_titles);
        intent.putExtra("com.dalvitix.dev10.englishaudiobiblecev.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio39391_track_descriptions);
        intent.putExtra("com.dalvitix.dev10.englishaudiobiblecev.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio39391_track_types);
        intent.putExtra("com.dalvitix.dev10.englishaudiobiblecev.PlaylistManager.extra.FILENAME", "Audio39391_playlist.json");
        intent.putExtra("com.dalvitix.dev10.englishaudiobiblecev.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        // The animation starts now and is stopped by PLAYLIST_EXPANDED or by an ERROR broadcast
        // with ERROR_EXPANDING status.
        startRefreshProgress();
    }

    /**
     * Attaches the adapter or gives it the new playlist, restores the saved scroll row, and then
     * starts any pending auto-play when both a playlist and a service exist. It is called after
     * the fixed build in onCreate and after each load or expand broadcast.
     */
    private void showPlaylist()
    {
        if(recyclerView == null)
            return;
        if(recyclerView.getAdapter() == null)
        {
            // The activity fills three constructor roles here, since it implements both adapter
            // interfaces.
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio39391));
        } else
        {
            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
            if(adapter != null)
                adapter.setPlaylist(playlist);
        }
        // Restores the list scroll position saved by saveListState. 0 is the default on first run.
        SharedPreferences sharedpreferences = getPreferences(0);
        if(sharedpreferences != null)
        {
            int i = sharedpreferences.getInt("listIndex", 0);
            if(layoutManager != null)
                layoutManager.scrollToPosition(i);
        }
        // This auto-play covers the case where the service connected before the playlist arrived;
        // onServiceConnected covers the opposite order.
        if(playlist != null && audioService != null)
        {
            if(autoPlayTrack >= 0)
            {
                boolean flag = playlist.isSamePlaylist(audioService.getPlaylist());
                // Auto-play starts only if nothing is playing, or if another playlist is paused.
                // It does not interrupt this playlist, and it does not restart a paused one.
                if(audioService.isStopped() || audioService.isPaused() && !flag)
                    playTrack(autoPlayTrack);
                autoPlayTrack = -1;
            } else
            {
                // This return skips the reset of autoPlayOnLoad below.
                if(!autoPlayOnLoad)
                    return;
                boolean flag1 = playlist.isSamePlaylist(audioService.getPlaylist());
                if(audioService.isStopped() || audioService.isPaused() && !flag1)
                    playTrack(0);
            }
            autoPlayOnLoad = false;
        }
    }

    @Override
    public final void onItemClick(int i)
    {
        // Negative positions come from clicks that have no adapter item and are ignored.
        if(i < 0)
            return;
        playTrack(i);
        getEventCategory();
        getString(R.string.Audio39391_activity_title);
        Analytics.logEvent("Audio", "Play", "Audio39391");
    }

    /**
     * Sets the local current index first, even when playback cannot start. Then, if row i exists
     * and the service is held, it hands the playlist to the service and sends a play intent for
     * index i.
     */
    private void playTrack(int i)
    {
        if(playlist != null)
            playlist.setCurrentIndex(i);
        // recyclerView is set in onCreate and never cleared, so it can be used here without a
        // check.
        PlaylistAdapter playlistadapter = (PlaylistAdapter)recyclerView.getAdapter();
        // Playback starts only if the adapter has an item at i and the service is bound. Otherwise
        // only the current index changes.
        if((playlistadapter != null ? (AudioItem)playlistadapter.getItem(i) : null) != null && audioService != null)
        {
            audioService.setPlaylist(playlist);
            audioService.retryCount = 0;
            audioService.setAutoPlay(false);
            // The action and class come from the service instance, so the intent targets the same
            // service the activity is bound to.
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.dalvitix.dev10.englishaudiobiblecev.extra.TRACK_INDEX", i);
            startService(intent);
            // trackTitleView is dropped so setStatusText looks the view up again. It also makes
            // the null test in updatePlayerControls true, so the service's now-playing text
            // replaces the status.
            trackTitleView = null;
            // If the service was unbound, this binds it again with the same intent, and
            // onServiceConnected updates the controls.
            if(!serviceBound)
            {
                bindingRequested = true;
                bindService(intent, audioConnection, 1);
                return;
            }
            updatePlayerControls();
        }
    }

    /**
     * Preferences under a fixed shared name, where the shuffle and repeat modes are stored; 0 is
     * MODE_PRIVATE.
     */
    private SharedPreferences getAudioPreferences()
    {
        return getSharedPreferences("com.dalvitix.dev10.englishaudiobiblecev.AudioActivity", 0);
    }

    /**
     * Applies the mode to the service, the local playlist, the indicator and the stored
     * preference, in that order, and then shows s if it is given. Menu choices pass null, so they
     * show no toast.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatmode, String s)
    {
        if(audioService != null)
            audioService.setRepeatMode(repeatmode);
        if(playlist != null)
            playlist.repeatMode = repeatmode;
        updateRepeatIndicator(repeatmode);
        SharedPreferences sharedpreferences = getAudioPreferences();
        if(sharedpreferences != null)
        {
            SharedPreferences.Editor editor = sharedpreferences.edit();
            if(editor != null)
            {
                editor.putString("REPEAT_MODE", repeatmode.name());
                editor.commit();
            }
        }
        if(s != null && s.length() > 0)
            showToast(s);
    }

    /**
     * Sets the mode on the local playlist and on the service's playlist, shuffling each where
     * needed, then redraws the icon and stores the mode.
     */
    private void setShuffleMode(Playlist.ShuffleMode shufflemode, String s)
    {
        if(playlist != null)
        {
            playlist.shuffleMode = shufflemode;
            // Switching to SEQUENTIAL only changes the mode field; no reordering is done here.
            if(shufflemode == Playlist.ShuffleMode.SHUFFLE)
                playlist.shuffle();
        }
        Playlist playlist1;
        if(audioService != null)
            playlist1 = audioService.getPlaylist();
        else
            playlist1 = null;
        if(playlist1 != null)
        {
            playlist1.shuffleMode = shufflemode;
            // The service's own copy is shuffled only when its order differs from the local one,
            // so an order shared with the service is not shuffled twice.
            if(shufflemode == Playlist.ShuffleMode.SHUFFLE && (playlist != null ? !playlist1.hasSameOrder(playlist) : true))
                playlist1.shuffle();
        }
        updateShuffleIndicator(shufflemode);
        SharedPreferences sharedpreferences = getAudioPreferences();
        if(sharedpreferences != null)
        {
            SharedPreferences.Editor editor = sharedpreferences.edit();
            if(editor != null)
            {
                editor.putString("PLAYLIST_MODE", shufflemode.name());
                editor.commit();
            }
        }
        if(s != null && s.length() > 0)
            showToast(s);
    }

    /**
     * The stored name is read with OFF as the default, and valueOf throws IllegalArgumentException
     * for an unknown name. Because valueOf never returns null, the playlist and the service are
     * consulted only when preferences are unavailable.
     */
    private Playlist.RepeatMode getRepeatMode()
    {
        SharedPreferences sharedpreferences = getAudioPreferences();
        Playlist.RepeatMode repeatmode;
        if(sharedpreferences != null)
            repeatmode = Playlist.RepeatMode.valueOf(sharedpreferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        else
            repeatmode = null;
        if(repeatmode == null)
            if(playlist != null)
                repeatmode = playlist.repeatMode;
            else
            if(audioService != null)
                repeatmode = audioService.getRepeatMode();
            else
                repeatmode = Playlist.RepeatMode.OFF;
        return repeatmode;
    }

    /**
     * Same scheme as getRepeatMode, with SEQUENTIAL as the default and the PLAYLIST_MODE key.
     */
    private Playlist.ShuffleMode getShuffleMode()
    {
        SharedPreferences sharedpreferences = getAudioPreferences();
        Playlist.ShuffleMode shufflemode;
        if(sharedpreferences != null)
            shufflemode = Playlist.ShuffleMode.valueOf(sharedpreferences.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        else
            shufflemode = null;
        if(shufflemode == null)
            if(playlist != null)
                shufflemode = playlist.shuffleMode;
            else
            if(audioService != null)
                shufflemode = audioService.getShuffleMode();
            else
                shufflemode = Playlist.ShuffleMode.SEQUENTIAL;
        return shufflemode;
    }

    private void saveListState()
    {
        if(layoutManager == null)
            return;
        // Writes the first fully visible row to this activity's private preferences, and with a
        // playlist also its player state and current index.
        int i = layoutManager.findFirstCompletelyVisibleItemPosition();
        // -1 means no row is fully visible, so the list position is saved as 0.
        if(i == -1)
            i = 0;
        SharedPreferences sharedpreferences = getPreferences(0);
        if(sharedpreferences != null)
        {
            SharedPreferences.Editor editor = sharedpreferences.edit();
            if(editor != null)
            {
                editor.putInt("listIndex", i);
                if(playlist != null)
                {
                    editor.putString("playerState", playlist.playerState.name());
                    editor.putInt("currentTrack", playlist.getCurrentIndex());
                }
                editor.commit();
            }
        }
    }

    /**
     * Inflates the menu and keeps or removes share and refresh. It captures refreshMenuItem, so
     * startRefreshProgress has a target from now on.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater menuinflater = getMenuInflater();
        menuinflater.inflate(R.menu.audio_list_options_menu, menu);
        if(shareMenuVisible)
        {
            MenuItem menuitem = menu.findItem(R.id.share);
            if(menuitem != null)
            {
                // 2 is MenuItem.SHOW_AS_ACTION_ALWAYS.
                menuitem.setShowAsAction(2);
                if(menuitem != null)
                {
                    menuitem.setShowAsAction(2);
                    menuitem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else
        {
            menu.removeItem(R.id.share);
        }
        // The refresh item exists only for expandable playlists. An animation requested before the
        // menu existed starts here.
        if(needRefreshAction)
        {
            // findItem may return null if the menu lacks the entry. startRefreshProgress then just
            // keeps the request pending.
            refreshMenuItem = menu.findItem(R.id.refresh);
            if(refreshAnimationPending)
                startRefreshProgress();
        } else
        {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.createOptionsMenu(menuinflater, menu);
    }

    /**
     * Checks the submenu entries that match the stored shuffle and repeat modes each time the menu
     * opens, so the menu follows changes made through the control buttons.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if(shuffleItem != null)
        {
            SubMenu submenu = shuffleItem.getSubMenu();
            if(submenu != null)
            {
                MenuItem checkedItem = submenu.findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL
                        ? R.id.shuffle_mode_off
                        : R.id.shuffle_mode_on);
                if(checkedItem != null)
                    checkedItem.setChecked(true);
            }
        }
        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if(repeatItem != null)
        {
            SubMenu submenu1 = repeatItem.getSubMenu();
            if(submenu1 != null)
            {
                Playlist.RepeatMode repeatmode = getRepeatMode();
                // repeat_mode_off is the starting value, so OFF and any unlisted mode check the
                // off entry.
                int id = R.id.repeat_mode_off;
                switch(repeatmode)
                {
                case ONE_TRACK:
                    id = R.id.repeat_mode_single;
                    break;

                case ALL_TRACKS:
                    id = R.id.repeat_mode_all;
                    break;

                default:
                    break;
                }
                MenuItem checkedItem1 = submenu1.findItem(id);
                if(checkedItem1 != null)
                    checkedItem1.setChecked(true);
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Items that are fully handled set handled to true; all others are also passed to the
     * superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem menuitem)
    {
        boolean handled;
        switch(menuitem.getItemId())
        {
        case R.id.goto_current_track:
            // isPlayingThisPlaylist guarantees audioService is non-null before getPlaylist is
            // called on it.
            if(isPlayingThisPlaylist() && audioService.getPlaylist().getCurrentIndex() != -1)
            {
                layoutManager.scrollToPosition(audioService.getPlaylist().getCurrentIndex());
            } else
            {
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            }
            handled = true;
            break;

        case R.id.refresh:
            // The list position is saved before expanding, so showPlaylist can scroll back after
            // PLAYLIST_EXPANDED.
            saveListState();
            expandPlaylist();
            getEventCategory();
            getString(R.string.Audio39391_activity_title);
            Analytics.logEvent("Audio", "Refresh", "Audio39391");
            Analytics.logDetail("Audio", "Refresh", null);
            handled = true;
            break;

        // Repeat choices need a playlist; without one they fall through to the superclass.
        case R.id.repeat_mode_all:
            if(playlist != null)
            {
                setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                handled = true;
                break;
            }
            handled = false;
            break;

        case R.id.repeat_mode_off:
            if(playlist != null)
            {
                setRepeatMode(Playlist.RepeatMode.OFF, null);
                handled = true;
                break;
            }
            handled = false;
            break;

        case R.id.repeat_mode_single:
            if(playlist != null)
            {
                setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                handled = true;
                break;
            }
            handled = false;
            break;

        case R.id.share:
            {
                String text = "";
                // A track in the service comes first: the now-playing text, unless it is empty or
                // the no-track string, and then the current item's uri after a space when the uri
                // is shareable.
                if(audioService != null && audioService.hasTrack())
                {
                    String nowPlaying = audioService.getNowPlayingText();
                    if(nowPlaying != null && nowPlaying.length() > 0 && !nowPlaying.equals(getString(R.string.no_track)))
                        text = getString(R.string.listening_to, nowPlaying);
                    AudioItem currentItem = audioService.getCurrentItem();
                    if(currentItem != null && currentItem.hasShareableUri())
                    {
                        if(text.length() > 0)
                            text = text + " ";
                        text = text + currentItem.uri;
                    }
                } else
                if(playlist != null && playlist.getCurrentIndex() != -1)
                {
                    // With nothing in the service, the local current item is described through
                    // getShareText.
                    text = getShareText(playlist.getCurrentItem());
                }
                // With nothing to share, the text falls back to a label for selectedIndex.
                String shareText = text.length() == 0
                        ? getString(R.string.listening_to, PlaybackLabels.getLabel(this, selectedIndex)) : text;
                Intent intent = new Intent("android.intent.action.SEND");
                intent.setType("text/plain");
                intent.putExtra("android.intent.extra.TEXT", shareText);
                startActivity(intent);
                handled = true;
                break;
            }

        case R.id.shuffle_mode_off:
            setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
            // Shuffle choices return false, so the superclass also receives the item.
            handled = false;
            break;

        case R.id.shuffle_mode_on:
            setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
            handled = false;
            break;

        case R.id.stop:
            if(audioService != null)
                startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
            handled = true;
            break;

        default:
            handled = false;
            break;
        }
        return handled || super.onOptionsItemSelected(menuitem);
    }

    /**
     * True only when the playlist and the service both exist and describe the same playlist.
     * Callers rely on it to know audioService is non-null.
     */
    private boolean isPlayingThisPlaylist()
    {
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * Builds the long-press menu for row i. The item id of every entry is i, so
     * onContextItemSelected knows the row from getItemId.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu contextmenu, int i)
    {
        if(playlist != null && playlist.isValidIndex(i))
        {
            AudioItem audioitem = playlist.getItem(i);
            if(audioitem != null)
            {
                contextmenu.setHeaderTitle(audioitem.title);
                // Group 6 is the track info entry. Groups 1–4 are ringtone, notification, alarm
                // and share, and the item id carries the playlist index.
                contextmenu.add(6, i, 0, R.string.audio_context_menu_track_info);
            } else
            {
                contextmenu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // The ringtone entry also needs telephony, since a Wi-Fi-only device has no ringtone
            // to set.
            if(ringtoneMenuEnabled && hasTelephony())
                contextmenu.add(1, i, 0, R.string.audio_context_menu_ringtone);
            if(notificationSoundEnabled)
                contextmenu.add(2, i, 0, R.string.audio_context_menu_notification_sound);
            if(alarmSoundEnabled)
                contextmenu.add(3, i, 0, R.string.audio_context_menu_alarm_sound);
            if(shareEnabled)
                contextmenu.add(4, i, 0, R.string.audio_context_menu_share);
        }
    }

    /**
     * Dispatches on group id, with the item id as the playlist index. Every handled branch ends in
     * true; unknown groups and id -1 go to the superclass.
     */
    @Override
    public boolean onContextItemSelected(MenuItem menuitem)
    {
        int itemId = menuitem.getItemId();
        if(itemId == -1)
            return super.onContextItemSelected(menuitem);
        int groupId = menuitem.getGroupId();
        // Any group other than 6 is an action on the track at itemId. Group 6 opens the track info
        // dialog below.
        if(groupId != 6)
        {
            Intent intent = null;
            boolean changed = false;
            switch(groupId)
            {
            case 1:
                if(ringtoneMenuEnabled)
                {
                    // On API 23+ the app must be able to write system settings before asking for
                    // storage. Without that right, the user is sent to grant it first.
                    if(canWriteSettings())
                    {
                        requestStoragePermission(1, itemId);
                        break;
                    }
                    requestWriteSettingsPermission(1, itemId);
                }
                break;

            case 2:
                if(notificationSoundEnabled)
                {
                    if(canWriteSettings())
                    {
                        requestStoragePermission(2, itemId);
                        break;
                    }
                    requestWriteSettingsPermission(2, itemId);
                }
                break;

            case 3:
                if(alarmSoundEnabled)
                {
                    if(canWriteSettings())
                    {
                        requestStoragePermission(3, itemId);
                        break;
                    }
                    requestWriteSettingsPermission(3, itemId);
                }
                break;

            case 4:
                if(shareEnabled)
                {
                    if(playlist != null)
                    {
                        AudioItem audioitem = playlist.getItem(itemId);
                        if(audioitem != null)
                        {
                            String s = getShareText(audioitem);
                            String shareText = s.length() == 0
                                    ? getString(R.string.listening_to, PlaybackLabels.getLabel(this, selectedIndex)) : s;
                            intent = new Intent("android.intent.action.SEND");
                            intent.setType("text/plain");
                            intent.putExtra("android.intent.extra.TEXT", shareText);
                        } else
                        {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else
                    {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if(intent != null)
                        startActivity(intent);
                }
                break;

            // Downloads the item and plays it afterwards. A PendingIntent for the PLAY action,
            // carrying the index, the playlist id and a reload PendingIntent, goes to the cache
            // service, or else rides on a DOWNLOAD intent.
            case 11:
                if(playlist != null)
                {
                    AudioItem audioitem = playlist.getItem(itemId);
                    if(audioitem != null && audioitem.isDownloadable() && !audioitem.type.isLiveStream())
                    {
                        // The two PendingIntents get separate request codes so they do not replace
                        // each other.
                        int requestCode = IdGenerator.next();
                        Playlist currentPlaylist = playlist;
                        String title = audioitem.title;
                        Intent playIntent = new Intent("com.dalvitix.dev10.englishaudiobiblecev.audio.action.PLAY", null, this, AudioService.class);
                        playIntent.putExtra("com.dalvitix.dev10.englishaudiobiblecev.extra.TRACK_INDEX", itemId);
                        playIntent.putExtra("com.dalvitix.dev10.englishaudiobiblecev.extra.PLAYER_TYPE", 0);
                        if(currentPlaylist != null)
                            playIntent.putExtra("com.dalvitix.dev10.englishaudiobiblecev.extra.PLAYLIST_ID", currentPlaylist.id);
                        playIntent.putExtra("com.dalvitix.dev10.englishaudiobiblecev.extra.PLAYLIST_MANAGER_PREFIX", Audio39391_PlaylistManager.getActionPrefix());
                        if(title != null && !title.isEmpty())
                            playIntent.putExtra("com.dalvitix.dev10.englishaudiobiblecev.extra.TITLE", title);
                        Intent loadIntent = Audio39391_PlaylistManager.createLoadIntent(this, "Audio39391_playlist.json");
                        // The load intent lets the service reload this playlist by file name when
                        // it plays after the download.
                        playIntent.putExtra("com.dalvitix.dev10.englishaudiobiblecev.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                        PendingIntent pendingintent = PendingIntent.getService(this, requestCode, playIntent, 0);
                        if(pendingintent != null)
                        {
                            // A held cache service is called directly; otherwise the DOWNLOAD
                            // action starts the service with the same data as extras.
                            if(cacheService != null)
                            {
                                cacheService.downloadFile(audioitem.uri, false, true, pendingintent);
                            } else
                            {
                                Intent downloadIntent = new Intent("com.dalvitix.dev10.englishaudiobiblecev.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.dalvitix.dev10.englishaudiobiblecev.extra.FROM_URI", audioitem.uri);
                                downloadIntent.putExtra("com.dalvitix.dev10.englishaudiobiblecev.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("com.dalvitix.dev10.englishaudiobiblecev.extra.AUTOPLAY_INTENT", pendingintent);
                                startService(downloadIntent);
                            }
                            getEventCategory();
                            getString(R.string.Audio39391_activity_title);
                            Analytics.logEvent("Audio", "Play", "Audio39391");
                        } else
                        {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;

            // Download without auto-play, routed the same way as group 11.
            case 12:
                if(playlist != null)
                {
                    AudioItem audioitem = playlist.getItem(itemId);
                    if(audioitem != null && audioitem.isDownloadable() && !audioitem.type.isLiveStream())
                    {
                        if(cacheService != null)
                        {
                            cacheService.downloadFile(audioitem.uri);
                        } else
                        {
                            Intent downloadIntent = new Intent("com.dalvitix.dev10.englishaudiobiblecev.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("com.dalvitix.dev10.englishaudiobiblecev.extra.FROM_URI", audioitem.uri);
                            downloadIntent.putExtra("com.dalvitix.dev10.englishaudiobiblecev.extra.AUTOPLAY", false);
                            startService(downloadIntent);
                        }
                    }
                }
                break;

            // Cancelling needs the cache service object; there is no intent fallback, so nothing
            // happens without it.
            case 13:
                if(playlist != null && cacheService != null)
                {
                    AudioItem audioitem = playlist.getItem(itemId);
                    if(audioitem != null)
                        cacheService.cancelDownload(audioitem.uri);
                }
                break;

            // Groups 14 and 15 both start the track and log the same Play event.
            case 14:
                playTrack(itemId);
                getEventCategory();
                getString(R.string.Audio39391_activity_title);
                Analytics.logEvent("Audio", "Play", "Audio39391");
                break;

            case 15:
                playTrack(itemId);
                getEventCategory();
                getString(R.string.Audio39391_activity_title);
                Analytics.logEvent("Audio", "Play", "Audio39391");
                break;

            // Pause acts only when this row is the service's current track in this playlist; for
            // any other row the choice does nothing.
            case 16:
                if(audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId))
                {
                    audioService.retryCount = 0;
                    audioService.setAutoPlay(false);
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
                break;

            case 17:
                if(audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId))
                {
                    audioService.retryCount = 0;
                    audioService.setAutoPlay(false);
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                break;

            case 18:
                // Resets the saved position to 0. The player also seeks when the item is the one
                // currently playing in the service.
                if(audioService != null && playlist != null)
                {
                    if(playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId))
                    {
                        audioService.retryCount = 0;
                        audioService.setAutoPlay(false);
                        audioService.seekTo(0);
                        if(cacheService != null)
                            cacheService.setProgress(playlist.getUri(itemId), 0);
                        changed = true;
                    } else
                    if(cacheService != null)
                    {
                        cacheService.setProgress(playlist.getUri(itemId), 0);
                        changed = true;
                    }
                    // The list is redrawn only when a progress reset happened, since only then can
                    // a row change.
                    if(changed)
                    {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if(adapter != null)
                            adapter.notifyDataSetChanged();
                    }
                }
                break;

            // Deletes the cached file, directly or through the DELETE action when no cache service
            // is held.
            case 19:
                if(playlist != null)
                {
                    AudioItem audioitem = playlist.getItem(itemId);
                    if(audioitem != null)
                    {
                        if(cacheService != null)
                        {
                            cacheService.deleteFile(audioitem.uri);
                        } else
                        {
                            Intent deleteIntent = new Intent("com.dalvitix.dev10.englishaudiobiblecev.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            deleteIntent.putExtra("com.dalvitix.dev10.englishaudiobiblecev.extra.FROM_URI", audioitem.uri);
                            startService(deleteIntent);
                        }
                    }
                }
                break;

            default:
                return super.onContextItemSelected(menuitem);
            }
        } else
        if(playlist != null)
        {
            AudioItem audioitem = playlist.getItem(itemId);
            if(audioitem != null)
            {
                // The result is unused; track info for live streams goes through the same dialog.
                audioitem.type.isLiveStream();
                // The item is stored before showDialog(3), because onPrepareDialog reads it to
                // start the fetch.
                pendingTrackInfoItem = audioitem;
                showDialog(3);
            }
        }
        // Returned for every handled group, including those where a check stopped the action.
        return true;
    }

    /**
     * Records the pending type and index. If storage permission is already held, the sound is set
     * at once. Otherwise permission is requested, with a rationale dialog first when Android says
     * one is due; the type is used as the request code.
     */
    private void requestStoragePermission(int type, int index)
    {
        pendingPermissionType = type;
        pendingPermissionItem = index;
        // 0 is PackageManager.PERMISSION_GRANTED. The type doubles as the permission request code,
        // which onRequestPermissionsResult maps back.
        if(ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != 0)
        {
            if(ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE"))
            {
                showPermissionDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {

                    @Override
                    public final void onClick(DialogInterface dialoginterface, int which)
                    {
                        switch(which)
                        {
                        // -1 is DialogInterface.BUTTON_POSITIVE. Any other button clears the
                        // pending request.
                        case -1:
                            ActivityCompat.requestPermissions(Audio39391.this, new String[] {
                                "android.permission.WRITE_EXTERNAL_STORAGE"
                            }, pendingPermissionType);
                            return;

                        default:
                            pendingPermissionType = -1;
                            pendingPermissionItem = -1;
                            return;
                        }
                    }

                }, new DialogInterface.OnCancelListener() {

                    @Override
                    public final void onCancel(DialogInterface dialoginterface)
                    {
                        pendingPermissionType = -1;
                        pendingPermissionItem = -1;
                    }

                });
                return;
            }
            ActivityCompat.requestPermissions(this, new String[] {
                "android.permission.WRITE_EXTERNAL_STORAGE"
            }, type);
            return;
        }
        // Dialog types 1, 2 and 3 map to the RingtoneManager types ringtone (1), notification (2)
        // and alarm (4).
        switch(type)
        {
        case 1:
            setAsRingtone(index, 1);
            break;

        case 2:
            setAsRingtone(index, 2);
            break;

        case 3:
            setAsRingtone(index, 4);
            break;

        default:
            break;
        }
        // Cleared only on the path that set the sound at once. The request paths keep them for
        // onRequestPermissionsResult or the rationale buttons.
        pendingPermissionType = -1;
        pendingPermissionItem = -1;
    }

    /**
     * The same listener serves OK and Cancel and tells them apart by the button value, while the
     * cancel listener covers back presses and outside taps.
     */
    private void showPermissionDialog(String s, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener)
    {
        new AlertDialog.Builder(this).setMessage(s).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * Request codes 1 to 3 are the dialog types used by requestStoragePermission. Any other code
     * is passed to super, yet the pending request is still cleared below.
     */
    @Override
    public void onRequestPermissionsResult(int i, String[] permissions, int[] grantResults)
    {
        switch(i)
        {
        case 1:
            if(grantResults.length > 0 && grantResults[0] == 0)
                setAsRingtone(pendingPermissionItem, 1);
            break;

        case 2:
            if(grantResults.length > 0 && grantResults[0] == 0)
                setAsRingtone(pendingPermissionItem, 2);
            break;

        case 3:
            if(grantResults.length > 0 && grantResults[0] == 0)
                setAsRingtone(pendingPermissionItem, 4);
            break;

        default:
            super.onRequestPermissionsResult(i, permissions, grantResults);
            break;
        }
        // The pending request is cleared whatever the result.
        pendingPermissionType = -1;
        pendingPermissionItem = -1;
    }

    /**
     * Keeps the type and index, explains the need, and on OK opens the system screen for this
     * package's write-settings right, so the flow can resume when that screen returns.
     */
    private void requestWriteSettingsPermission(int type, int index)
    {
        pendingPermissionType = type;
        pendingPermissionItem = index;
        showPermissionDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {

            @Override
            public final void onClick(DialogInterface dialoginterface, int which)
            {
                switch(which)
                {
                case -1:
                    // The package uri makes the settings screen open directly on this app.
                    Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                    intent.setData(Uri.parse("package:com.dalvitix.dev10.englishaudiobiblecev"));
                    // Request code 50 returns to onActivityResult, which continues with the
                    // storage permission if the setting was granted.
                    startActivityForResult(intent, 50);
                    return;

                default:
                    pendingPermissionType = -1;
                    pendingPermissionItem = -1;
                    return;
                }
            }

        }, new DialogInterface.OnCancelListener() {

            @Override
            public final void onCancel(DialogInterface dialoginterface)
            {
                pendingPermissionType = -1;
                pendingPermissionItem = -1;
            }

        });
    }

    /**
     * Before API 23 the right to write settings came from the manifest, so it is assumed granted.
     */
    private boolean canWriteSettings()
    {
        return Build.VERSION.SDK_INT >= 23 ? Settings.System.canWrite(this) : true;
    }

    /**
     * Runs on a worker callback. The dialog work is posted to the main thread.
     */
    void showTrackInfo(final AudioItem item, final StreamMetadata metadata)
    {
        // The fields are cleared at once, before the post, so a cancel of dialog 3 in between
        // finds no task to cancel.
        trackInfoTask = null;
        pendingTrackInfoItem = null;
        if(handler != null)
            handler.post(new Runnable() {

                @Override
                public final void run()
                {
                    // Dialog 3 is removed first, so the progress dialog does not stay over the
                    // info dialog.
                    removeDialog(3);
                    setTrackInfo(item, metadata);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    // A uri recorded as having no stream info is counted as invalid.
                    if(isNewInfoUrl(item.uri))
                    {
                        Analytics.logDetail("Audio", "Show Track Info", "Valid 7.html");
                        return;
                    }
                    Analytics.logDetail("Audio", "Show Track Info", "Invalid 7.html");
                }

            });
    }

    /**
     * A null uri counts as not new, so no lookup is made for it.
     */
    private boolean isNewInfoUrl(String s)
    {
        return s != null && !s.equals(lastBadInfoUrl);
    }

    /**
     * Creates dialog 2 (track info) and dialog 3 (progress). Their contents are filled in
     * onPrepareDialog each time they are shown.
     */
    @Override
    protected Dialog onCreateDialog(int i)
    {
        Dialog dialog;
        switch(i)
        {
        case 2:
            // trackInfoView is replaced whenever dialog 2 is created, so onPrepareDialog and
            // onSaveInstanceState always work on the current dialog's view.
            trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
            dialog = new AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

                @Override
                public final void onClick(DialogInterface dialoginterface, int j)
                {
                    // OK and cancel both clear the flag, so onSaveInstanceState no longer records
                    // the dialog as showing.
                    showingTrackInfo = false;
                }

            }).setOnCancelListener(new DialogInterface.OnCancelListener() {

                @Override
                public final void onCancel(DialogInterface dialoginterface)
                {
                    showingTrackInfo = false;
                }

            }).create();
            break;

        case 3:
            ProgressDialog progressdialog = new ProgressDialog(this);
            dialog = progressdialog;
            progressdialog.setMessage(getString(R.string.getting_track_info));
            progressdialog.setIndeterminate(true);
            progressdialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

                @Override
                public final void onCancel(DialogInterface dialoginterface)
                {
                    // Once a result has cleared the task, a cancel does nothing beyond the default
                    // dismissal.
                    if(trackInfoTask != null)
                    {
                        trackInfoTask.cancel(true);
                        trackInfoTask = null;
                        pendingTrackInfoItem = null;
                        removeDialog(3);
                    }
                }

            });
            break;

        default:
            dialog = super.onCreateDialog(i);
            break;
        }
        return dialog;
    }

    /**
     * The framework calls this each time a managed dialog is shown, including after recreation.
     * For 2 it renders the stored fields; for 3 it starts the fetch that matches the pending item.
     */
    @Override
    protected void onPrepareDialog(int i, Dialog dialog)
    {
        super.onPrepareDialog(i, dialog);
        if(i == 2)
        {
            // The dialog is filled from the trackInfo fields, which also survive recreation. Each
            // empty section hides its heading, rule and text.
            if(showingTrackInfo && trackInfoView != null)
            {
                TextView titleText = (TextView)trackInfoView.findViewById(R.id.title_text);
                if(titleText != null)
                {
                    // A null or empty title shows the no-title string instead, so the title line
                    // is never blank.
                    if(trackInfoTitle != null && trackInfoTitle.length() > 0)
                        titleText.setText(trackInfoTitle);
                    else
                        titleText.setText(getString(R.string.track_has_no_title));
                }
                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView)trackInfoView.findViewById(R.id.artist_text);
                // Each section uses 0 (View.VISIBLE) or 8 (View.GONE). Gone views take no space,
                // so empty sections leave no gap.
                if(trackInfoArtist != null && trackInfoArtist.length() > 0)
                {
                    if(artistHeading != null)
                        artistHeading.setVisibility(0);
                    if(artistLine != null)
                        artistLine.setVisibility(0);
                    if(artistText != null)
                    {
                        artistText.setText(trackInfoArtist);
                        artistText.setVisibility(0);
                    }
                } else
                {
                    if(artistHeading != null)
                        artistHeading.setVisibility(8);
                    if(artistLine != null)
                        artistLine.setVisibility(8);
                    if(artistText != null)
                        artistText.setVisibility(8);
                }
                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView albumText = (TextView)trackInfoView.findViewById(R.id.album_text);
                if(trackInfoAlbum != null && trackInfoAlbum.length() > 0)
                {
                    if(albumHeading != null)
                        albumHeading.setVisibility(0);
                    if(albumLine != null)
                        albumLine.setVisibility(0);
                    if(albumText != null)
                    {
                        albumText.setText(trackInfoAlbum);
                        albumText.setVisibility(0);
                    }
                } else
                {
                    if(albumHeading != null)
                        albumHeading.setVisibility(8);
                    if(albumLine != null)
                        albumLine.setVisibility(8);
                    if(albumText != null)
                        albumText.setVisibility(8);
                }
                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView yearText = (TextView)trackInfoView.findViewById(R.id.year_text);
                if(trackInfoYear != null && trackInfoYear.length() > 0)
                {
                    if(yearHeading != null)
                        yearHeading.setVisibility(0);
                    if(yearLine != null)
                        yearLine.setVisibility(0);
                    if(yearText != null)
                    {
                        yearText.setText(trackInfoYear);
                        yearText.setVisibility(0);
                    }
                } else
                {
                    if(yearHeading != null)
                        yearHeading.setVisibility(8);
                    if(yearLine != null)
                        yearLine.setVisibility(8);
                    if(yearText != null)
                        yearText.setVisibility(8);
                }
                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                if(trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
                {
                    if(shoutcastHeading != null)
                        shoutcastHeading.setVisibility(0);
                    if(shoutcastLine != null)
                        shoutcastLine.setVisibility(0);
                    if(shoutcastText != null)
                    {
                        shoutcastText.setText(trackInfoShoutcast);
                        shoutcastText.setVisibility(0);
                    }
                } else
                {
                    if(shoutcastHeading != null)
                        shoutcastHeading.setVisibility(8);
                    if(shoutcastLine != null)
                        shoutcastLine.setVisibility(8);
                    if(shoutcastText != null)
                        shoutcastText.setVisibility(8);
                }
                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = (TextView)trackInfoView.findViewById(R.id.description_text);
                if(trackInfoDescription != null && trackInfoDescription.length() > 0)
                {
                    if(descriptionHeading != null)
                        descriptionHeading.setVisibility(0);
                    if(descriptionLine != null)
                        descriptionLine.setVisibility(0);
                    if(descriptionText != null)
                    {
                        descriptionText.setText(trackInfoDescription);
                        descriptionText.setVisibility(0);
                        // The scroll is posted so it runs after layout, when the text height is
                        // known. The return below skips nothing, since this is the last section.
                        final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                        if(scrollView != null)
                            scrollView.post(new Runnable() {

                                @Override
                                public final void run()
                                {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }

                            });
                        return;
                    }
                } else
                {
                    // With no description, the saved scroll offset is not reapplied, because only
                    // the branch above posts the scroll.
                    if(descriptionHeading != null)
                        descriptionHeading.setVisibility(8);
                    if(descriptionLine != null)
                        descriptionLine.setVisibility(8);
                    if(descriptionText != null)
                        descriptionText.setVisibility(8);
                }
                return;
            }
        } else
        if(i == 3)
        {
            // The item is copied into a final local, so the callbacks and runnables keep it even
            // after the field is cleared.
            final AudioItem item = pendingTrackInfoItem;
            if(item != null)
            {
                if(item.type.isLiveStream())
                {
                    // Stream status is fetched once per uri. An invalid status page
                    // marks the uri bad, and later requests show empty info at once.
                    if(isNewInfoUrl(item.uri))
                    {
                        pendingTrackInfoItem = item;
                        // Stream status result; an invalid status page marks this url as bad
                        MediaLoader.LoadCallback streamCallback = new Audio39391ResultListener(this, item);
                        // The loader is kept in trackInfoTask, so cancelling dialog 3 or onDestroy
                        // can cancel it.
                        MediaLoader medialoader = new MediaLoader(streamCallback);
                        trackInfoTask = medialoader;
                        medialoader.execute(new String[] {
                            item.uri
                        });
                        return;
                    }
                    // A uri already marked bad goes straight to showTrackInfo with the shared
                    // empty metadata, so setTrackInfo shows only the title and description and
                    // leaves the status blank.
                    showTrackInfo(item, StreamMetadata.empty());
                    return;
                }
                // Files read their tags through the metadata callback, either from an asset
                // descriptor or from the uri.
                pendingTrackInfoItem = item;
                // Tags read from the file itself
                MetadataCallback tagsCallback = new Audio39391MetadataCallback(this, item);
                if(item.isAsset())
                {
                    AssetTrackInfoTask assettrackinfotask = new AssetTrackInfoTask(tagsCallback);
                    trackInfoTask = assettrackinfotask;
                    try
                    {
                        String uri = item.uri;
                        // Example: folder "x" and uri "y" open "x/y". A null or empty folder opens
                        // "y" as it is.
                        String folder = playlist != null ? playlist.folder : null;
                        // Asset paths are made relative to the playlist folder when one is set.
                        String path = folder != null && !"".equals(folder) ? folder + "/" + uri : uri;
                        // openFd runs before execute, so a missing asset throws here and reaches
                        // the catch without starting the task.
                        assettrackinfotask.execute(new AssetFileDescriptor[] {
                            getAssets().openFd(path)
                        });
                        return;
                    }
                    catch(IOException ioexception)
                    {
                        // On failure both fields are reset and the fallback runnable is posted. It
                        // shows dialog 2 with only the item's own text.
                        ioexception.printStackTrace();
                        trackInfoTask = null;
                        pendingTrackInfoItem = null;
                        if(handler != null)
                            handler.post(new Audio39391ErrorRunnable(this, item));
                        return;
                    }
                }
                // Remote items are read from their uri by RemoteMetadataTask with the same
                // callback.
                RemoteMetadataTask remotemetadatatask = new RemoteMetadataTask(tagsCallback);
                trackInfoTask = remotemetadatatask;
                remotemetadatatask.execute(new String[] {
                    item.uri
                });
                return;
            }
            // Reached when the dialog is shown with no pending item, for example after recreation
            // dropped it.
            if(handler != null)
                handler.post(new Audio39391ToastRunnable(this));
            // Logged even when the handler is missing, so the analytics record the failure either
            // way.
            Analytics.logDetail("Audio", "Show Track Info", "Error (AudioItem null)");
        }
    }

    /**
     * Resumes a ringtone request after the write-settings screen. With the right now granted it
     * moves on to the storage step; otherwise the pending request is dropped. super is called for
     * every request code.
     */
    @Override
    protected void onActivityResult(int i, int j, Intent intent)
    {
        if(i == 50)
            if(canWriteSettings())
            {
                if(pendingPermissionType != -1 && pendingPermissionItem != -1)
                    requestStoragePermission(pendingPermissionType, pendingPermissionItem);
            } else
            {
                pendingPermissionType = -1;
                pendingPermissionItem = -1;
            }
        super.onActivityResult(i, j, intent);
    }

    private boolean hasTelephony()
    {
        TelephonyManager telephonymanager = (TelephonyManager)getSystemService("phone");
        // A missing TelephonyManager counts as telephony present. PHONE_TYPE_NONE (0) marks a
        // Wi-Fi-only device.
        return telephonymanager == null || telephonymanager.getPhoneType() != 0;
    }

    /**
     * j is a RingtoneManager type: 1 ringtone, 2 notification, 4 alarm. The checks run in this
     * order so the first failing reason is the one shown.
     */
    private void setAsRingtone(int i, int j)
    {
        if(!"mounted".equals(Environment.getExternalStorageState()))
        {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(j)), Toast.LENGTH_LONG).show();
            return;
        }
        if(playlist == null)
        {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }
        AudioItem audioitem = null;
        if(playlist.isValidIndex(i))
            audioitem = playlist.getItem(i);
        if(audioitem == null)
        {
            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            return;
        }
        if(audioitem.type.isLiveStream())
        {
            Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(j)), Toast.LENGTH_LONG).show();
            return;
        }
        // Only type 1 needs telephony; notification and alarm sounds are allowed on devices
        // without a phone.
        if(!hasTelephony() && j == 1)
        {
            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
            return;
        }
        // The item, the playlist folder and the type go to SetRingtoneService, whose result
        // broadcasts SetRingtoneReceiver receives.
        Intent intent = new Intent(this, SetRingtoneService.class);
        intent.putExtra("com.dalvitix.dev10.englishaudiobiblecev.SetRingtoneService.AUDIO_ITEM", audioitem);
        intent.putExtra("com.dalvitix.dev10.englishaudiobiblecev.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
        intent.putExtra("com.dalvitix.dev10.englishaudiobiblecev.SetRingtoneService.RINGTONE_TYPE", j);
        startService(intent);
    }

    /**
     * Any type other than 1, 2 or 4 throws IllegalArgumentException.
     */
    private String getRingtoneTypeName(int i)
    {
        if(i != 4)
        {
            switch(i)
            {
            case 1:
                return getString(R.string.ringtone);

            case 2:
                return getString(R.string.notification_sound);

            default:
                throw new IllegalArgumentException("Invalid type: " + i);
            }
        }
        return getString(R.string.alarm_sound);
    }

    /**
     * Builds a share line such as "Title (Artist, Album, 1999)". Missing parts are left out with
     * their comma, and remote items also carry their uri. An item with no title falls back to its
     * uri, or to "" if there is none.
     */
    private String getShareText(AudioItem audioitem)
    {
        String s = "";
        if(audioitem != null)
        {
            String title = audioitem.title;
            if(title != null && title.length() > 0)
            {
                String artist = audioitem.artist;
                String album = audioitem.album;
                String year = audioitem.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                if(hasArtist || hasAlbum || hasYear)
                {
                    String details = title + " (";
                    if(hasArtist)
                    {
                        // Example: title "T", artist "A", no album and year "Y" give "T (A, Y)";
                        // only an album "B" would give "T (B)".
                        String withArtist = details + artist;
                        details = hasAlbum ? withArtist + ", " + album : withArtist;
                        if(hasYear)
                            details = details + ", " + year;
                    } else
                    if(hasAlbum)
                    {
                        details = details + album;
                        if(hasYear)
                            details = details + ", " + year;
                    } else
                    if(hasYear)
                    {
                        details = details + year;
                    }
                    title = details + ")";
                }
                s = audioitem.hasShareableUri() ? (title.length() > 0 ? title + " " : title) + audioitem.uri : title;
            } else
            {
                String uri = audioitem.uri;
                if(uri != null && uri.length() > 0)
                    s = audioitem.uri;
            }
        }
        // The result is always wrapped in listening_to, so an item with neither title nor uri
        // still yields that string with an empty argument.
        return getString(R.string.listening_to, s);
    }

    /**
     * Routes taps on the controls bar by view id. A null view or an unknown id does nothing.
     */
    @Override
    public void onClick(View view)
    {
        if(view == null)
            return;
        int id = view.getId();
        if(id == R.id.play)
        {
            if(audioService != null)
            {
                // Play hands the local playlist to the service every time, so the service plays
                // this screen's list even if it held another.
                audioService.setPlaylist(playlist);
                audioService.retryCount = 0;
                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                // Plays the current index, or 0 when there is no playlist.
                intent.putExtra("com.dalvitix.dev10.englishaudiobiblecev.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                intent.putExtra("com.dalvitix.dev10.englishaudiobiblecev.extra.PLAYER_TYPE", 0);
                startService(intent);
                getEventCategory();
                getString(R.string.Audio39391_activity_title);
                Analytics.logEvent("Audio", "Play", "Audio39391");
            }
        } else
        if(id == R.id.pause)
        {
            if(audioService != null)
                startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
        } else
        if(id == R.id.stop)
        {
            if(audioService != null)
                startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
        } else
        if(id == R.id.prev)
        {
            // If the service plays this list, the step goes to the service. Otherwise only the
            // local index moves and the list is redrawn.
            if(isPlayingThisPlaylist())
            {
                startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
            } else
            if(playlist != null)
            {
                playlist.previous();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if(adapter != null)
                    adapter.notifyDataSetChanged();
            } else
            {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else
        if(id == R.id.next)
        {
            if(isPlayingThisPlaylist())
            {
                startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
            } else
            if(playlist != null)
            {
                playlist.next(Playlist.AdvanceReason.MANUAL);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if(adapter != null)
                    adapter.notifyDataSetChanged();
            } else
            {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else
        if(id == R.id.indicator_shuffle)
        {
            // Toggles between two states; any mode other than SEQUENTIAL counts as on and switches
            // back to sequential.
            if(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            else
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
        } else
        if(id == R.id.indicator_repeat)
        {
            Playlist.RepeatMode repeatmode = getRepeatMode();
            // Each tap moves the repeat mode one step: OFF, then ONE_TRACK, then ALL_TRACKS, then
            // OFF again.
            switch(repeatmode)
            {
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
     * When the menu item does not exist yet, the request is stored in refreshAnimationPending and
     * onCreateOptionsMenu starts it.
     */
    private void startRefreshProgress()
    {
        if(refreshMenuItem != null)
        {
            MenuItemCompat.expandActionView(refreshMenuItem);
            refreshAnimationPending = false;
            return;
        }
        refreshAnimationPending = true;
    }

    /**
     * Works without a menu item too, and always clears the pending request, so a later menu build
     * does not start the animation.
     */
    private void stopRefreshProgress()
    {
        if(refreshMenuItem != null)
            MenuItemCompat.collapseActionView(refreshMenuItem);
        refreshAnimationPending = false;
    }

    /**
     * With this playlist playing in the service, it fills duration, position, status and buttons
     * and installs the seek listener. Otherwise it resets everything to the stopped look, stops
     * blinking and redraws the list.
     */
    private void updatePlayerControls()
    {
        // The seek bar is found again on every call because onStop sets it to null.
        seekBar = (SeekBar)findViewById(R.id.seekbar);
        if(seekBar != null)
            if(audioService != null && isPlayingThisPlaylist())
            {
                seekBar.setEnabled(true);
                if(audioService.hasTrack())
                {
                    // The bar's max is the track duration, so bar progress values and seekTo
                    // positions use the service's units.
                    seekBar.setMax(audioService.getDuration());
                    // The status is replaced only when there is no title view yet or the status
                    // shows no track, so a newer text set from a broadcast is kept.
                    if(trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track)))
                        setStatusText(audioService.getNowPlayingText());
                    int i = audioService.getCurrentPosition();
                    if(i != -1)
                    {
                        seekBar.setProgress(i);
                        // TimeFormatter.format is the same method formatTime wraps, so both paths
                        // print times alike.
                        setCurrentTime(TimeFormatter.format(i));
                    } else
                    {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                    int duration = audioService.getDuration();
                    if(duration != -1)
                        setTotalTime(TimeFormatter.format(duration));
                    else
                        setTotalTime("0:00");
                    // The progress loop is started only while playing; the loop itself stops once
                    // playback stops.
                    if(audioService.isPlaying())
                        seekBar.postDelayed(progressUpdater, 1000L);
                } else
                {
                    seekBar.setProgress(0);
                }
                // The bar reacts only to user drags. A seek goes to the service only while it
                // plays this playlist, though the time text updates either way.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

                    @Override
                    public final void onProgressChanged(SeekBar seekbar, int i, boolean fromUser)
                    {
                        if(fromUser && audioService != null)
                        {
                            if(isPlayingThisPlaylist())
                                audioService.seekTo(i);
                            setCurrentTime(formatTime(i));
                        }
                    }

                    @Override
                    public final void onStartTrackingTouch(SeekBar seekbar)
                    {
                    }

                    @Override
                    public final void onStopTrackingTouch(SeekBar seekbar)
                    {
                    }

                });
                updatePlayPauseButtons(audioService.isPlaying());
            } else
            {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTime("0:00");
                setTotalTime("0:00");
                setStatusText(getString(R.string.no_track));
                stopBlinking();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                // The list is redrawn so the row markers lose any playing state.
                if(adapter != null)
                    adapter.notifyDataSetChanged();
            }
    }

    /**
     * Asks the manager to read this screen's JSON file with the given max age. The answer arrives
     * at PlaylistManagerReceiver as PLAYLIST_LOADED, PLAYLIST_NOT_LOADED or ERROR.
     */
    private void loadPlaylist(long maxAge)
    {
        Intent intent = new Intent("com.dalvitix.dev10.englishaudiobiblecev.Audio39391.PlaylistManager.action.LOAD", null, this, Audio39391_PlaylistManager.class);
        intent.putExtra("com.dalvitix.dev10.englishaudiobiblecev.PlaylistManager.extra.FILENAME", "Audio39391_playlist.json");
        intent.putExtra("com.dalvitix.dev10.englishaudiobiblecev.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    /**
     * The playlist goes to the manager through the same static slot used for expanding, so the
     * slot is set before startService.
     */
    private void savePlaylist()
    {
        Intent intent = new Intent("com.dalvitix.dev10.englishaudiobiblecev.Audio39391.PlaylistManager.action.SAVE", null, this, Audio39391_PlaylistManager.class);
        intent.putExtra("com.dalvitix.dev10.englishaudiobiblecev.PlaylistManager.extra.FILENAME", "Audio39391_playlist.json");
        Audio39391_PlaylistManager.setLoadedPlaylist(playlist);
        startService(intent);
    }

    /**
     * When both views exist, exactly one of play and pause is visible after this call.
     */
    private void updatePlayPauseButtons(boolean playing)
    {
        // Pause is shown only while this screen's playlist is the one playing.
        boolean showPause = playing && isPlayingThisPlaylist();
        if(playButton == null)
            playButton = (ImageButton)findViewById(R.id.play);
        if(playButton != null)
        {
            if(showPause)
                playButton.setVisibility(8);
            else
                playButton.setVisibility(0);
        }
        if(pauseButton == null)
            pauseButton = (ImageButton)findViewById(R.id.pause);
        if(pauseButton != null)
        {
            if(showPause)
            {
                pauseButton.setVisibility(0);
                return;
            }
            pauseButton.setVisibility(8);
        }
    }

    /**
     * SHUFFLE keeps the current drawable and only tints it active; every other mode resets the
     * drawable and tints it inactive.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode shufflemode)
    {
        ImageButton button = (ImageButton)findViewById(R.id.indicator_shuffle);
        if(button != null)
        {
            switch(shufflemode)
            {
            case SEQUENTIAL:
                button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                button.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                return;

            case SHUFFLE:
                button.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                return;

            default:
                button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                button.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                break;
            }
        }
    }

    /**
     * ONE_TRACK swaps to the repeat-one icon; OFF and ALL_TRACKS share the plain icon and differ
     * only in tint.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatmode)
    {
        ImageView view = (ImageView)findViewById(R.id.indicator_repeat);
        if(view != null)
        {
            switch(repeatmode)
            {
            case OFF:
                view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                view.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                return;

            case ONE_TRACK:
                view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                view.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                return;

            case ALL_TRACKS:
                view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                // The colorPrimary filter is replaced at once by the next line.
                view.setColorFilter(ThemeUtils.getAttributeColor(this, R.attr.colorPrimary));
                view.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                return;

            default:
                view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                view.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                break;
            }
        }
    }

    private void showToast(String s)
    {
        if(s != null && s.length() > 0)
        {
            // A single Toast is reused so quick taps replace the message instead of queueing new
            // toasts.
            if(toast == null)
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            if(toast != null)
            {
                toast.setText(s);
                toast.show();
            }
        }
    }

    private void setTotalTime(String s)
    {
        if(totalTimeView == null)
            totalTimeView = (TextView)findViewById(R.id.time_total);
        if(totalTimeView != null)
            totalTimeView.setText(s);
    }

    private void setCurrentTime(String s)
    {
        if(currentTimeView == null)
            currentTimeView = (TextView)findViewById(R.id.time_current);
        if(currentTimeView != null)
            currentTimeView.setText(s);
    }

    /**
     * statusText is stored even when the view is missing, so the text is still saved and compared
     * later.
     */
    private void setStatusText(String s)
    {
        statusText = s;
        if(trackTitleView == null)
            trackTitleView = (TextView)findViewById(R.id.track_title);
        if(trackTitleView != null)
            trackTitleView.setText(s);
    }

    /**
     * Stops the timer and forces the time text back to visible, because the timer may have left it
     * invisible. Without currentTimeView nothing happens, not even stopping the timer.
     */
    private void stopBlinking()
    {
        if(blinkController != null && currentTimeView != null)
        {
            blinkController.stop();
            currentTimeView.setVisibility(0);
        }
    }

    /**
     * True only for a non-empty name whose path, as given by the cache service, exists on disk;
     * false whenever no cache service is held.
     */
    private boolean isCachedFileAvailable(String s)
    {
        return cacheService != null && s != null && s.length() > 0 && new File(cacheService.getFilePath(s)).exists();
    }

    /**
     * Fills the dialog fields for a stream: the title, plus the song title from the stream after
     * two line breaks, then the stream status lines and the item's description. Artist, album and
     * year are always blank on this path.
     */
    private void setTrackInfo(AudioItem item, StreamMetadata metadata)
    {
        // The shared empty instance, or null, means no stream data, so only the item title is
        // shown.
        if(metadata != null && metadata != StreamMetadata.empty())
        {
            // line.separator is the platform line break, which is "\n" on Android.
            String property = System.getProperty("line.separator");
            if(metadata.getSongTitle().length() > 0)
                trackInfoTitle = item.title + property + property + metadata.getSongTitle();
            else
                trackInfoTitle = item.title;
            // A status of 0 counts as offline and any other value as online. The listener counts
            // and the bitrate follow, one per line.
            trackInfoShoutcast = new StringBuilder()
                    .append(getString(metadata.status != 0
                    ? R.string.metadata_status_online
                    : R.string.metadata_status_offline)).append(property)
                    .append(getString(R.string.metadata_current_listeners,
                    Integer.valueOf(metadata.currentListeners), Integer.valueOf(metadata.uniqueListeners))).append(property)
                    .append(getString(R.string.metadata_peak_listeners,
                    Integer.valueOf(metadata.peakListeners))).append(property)
                    .append(getString(R.string.metadata_max_listeners,
                    Integer.valueOf(metadata.maxListeners))).append(property)
                    .append(getString(R.string.metadata_bitrate,
                    Integer.valueOf(metadata.bitrate))).toString();
        } else
        {
            trackInfoTitle = item.title;
            trackInfoShoutcast = "";
        }
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    private static String formatTime(int i)
    {
        return TimeFormatter.format(i);
    }

    /**
     * Looks the seek bar up again when onStop has cleared it, then shows position 0.
     */
    private void resetProgress()
    {
        if(seekBar == null)
            seekBar = (SeekBar)findViewById(R.id.seekbar);
        if(seekBar != null)
            seekBar.setProgress(0);
        setCurrentTime("0:00");
    }

    private void startBlinking()
    {
        if(blinkController != null)
            blinkController.start();
    }

    /**
     * Hands a freshly loaded or expanded playlist to the service without losing the track being
     * played. If the service holds a different object that describes the same playlist, its
     * current index is carried over. When that index no longer points at the playing item, the
     * index is looked up in the new list, first by item and then by uri. A different playlist in
     * the service leaves both untouched.
     */
    private void syncServicePlaylist(Playlist newPlaylist)
    {
        if(audioService != null && newPlaylist != null)
        {
            Playlist servicePlaylist = audioService.getPlaylist();
            if(servicePlaylist != null)
            {
                Playlist.checkState();
                if(!servicePlaylist.matches(playlist))
                {
                    if(!servicePlaylist.isSamePlaylist(newPlaylist))
                        return;
                    int index = servicePlaylist.getCurrentIndex();
                    // Index -1, or an index whose item differs from the one the service is
                    // playing, means the service list drifted. Example: a refresh inserts a track
                    // at the top, so the old index 3 now names the previous track and the search
                    // finds it at 4.
                    if(index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem()))
                    {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if(currentItem != null)
                        {
                            index = newPlaylist.indexOf(currentItem);
                            if(index == -1)
                                index = newPlaylist.indexOfUri(currentItem.uri);
                        } else
                        {
                            index = -1;
                        }
                    }
                    // An index of -1 (not found) is rejected here, so the new playlist keeps its
                    // own current index.
                    if(newPlaylist.isValidIndex(index))
                        newPlaylist.setCurrentIndex(index);
                }
                // Reached for any non-null service playlist, including the same object, so the
                // player state always mirrors the service before the hand-off.
                newPlaylist.playerState = audioService.getState();
            }
            // Runs even when the service playlist is null, so the first loaded playlist becomes
            // the service's playlist.
            audioService.setPlaylist(newPlaylist);
            audioService.retryCount = 0;
        }
    }

    /**
     * Reads both modes from preferences and redraws the two icons to match.
     */
    private void updateModeIndicators()
    {
        updateShuffleIndicator(getShuffleMode());
        updateRepeatIndicator(getRepeatMode());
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

    /**
     * Receives the ringtone service's result broadcasts; neither action changes anything on
     * screen.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver
    {

        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if(!"com.dalvitix.dev10.englishaudiobiblecev.SetRingtoneService.RINGTONE_SET".equals(action))
            {
                "com.dalvitix.dev10.englishaudiobiblecev.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Handles the playlist manager's answers. A loaded or expanded playlist replaces the local
     * one, keeps the stored modes and is synced to the service. A missing saved copy triggers an
     * expand, and errors only affect the refresh animation.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {

        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            boolean flag = true;
            if("com.dalvitix.dev10.englishaudiobiblecev.Audio39391.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                // flag stays true only when a service is bound and either has no playlist or
                // already plays this one. It is computed before playlist is replaced, so it
                // compares against the old list.
                if(audioService == null || audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist))
                    flag = false;
                // The modes are read from preferences before the replacement, so the new playlist
                // keeps the stored settings rather than what the file held.
                Playlist.RepeatMode repeatmode = getRepeatMode();
                Playlist.ShuffleMode shufflemode = getShuffleMode();
                Playlist loaded = Audio39391_PlaylistManager.getLoadedPlaylist();
                if(loaded != null)
                {
                    playlist = loaded;
                    playlist.repeatMode = repeatmode;
                    playlist.shuffleMode = shufflemode;
                    syncServicePlaylist(playlist);
                    showPlaylist();
                    updateModeIndicators();
                    // Saved right after loading so onStop's isSaved check finds a saved copy.
                    savePlaylist();
                    if(flag)
                    {
                        // Re-sets the playlist in the service after syncServicePlaylist, so the
                        // service ends on this object even when the sync returned early.
                        audioService.setPlaylist(playlist);
                        audioService.retryCount = 0;
                    }
                    updatePlayerControls();
                    if(audioService != null && isPlayingThisPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused)
                        startBlinking();
                }
                return;
            }
            if("com.dalvitix.dev10.englishaudiobiblecev.Audio39391.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
                // No saved copy could be loaded, so the playlist is built again from resources;
                // the result arrives as PLAYLIST_EXPANDED.
                expandPlaylist();
                return;
            }
            if("com.dalvitix.dev10.englishaudiobiblecev.Audio39391.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                // Same rule as for PLAYLIST_LOADED, checked against the playlist before it is
                // replaced.
                if(audioService == null || audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist))
                    flag = false;
                Playlist.RepeatMode repeatmode1 = getRepeatMode();
                Playlist.ShuffleMode shufflemode1 = getShuffleMode();
                Playlist expanded = Audio39391_PlaylistManager.getLoadedPlaylist();
                if(expanded != null)
                {
                    playlist = expanded;
                    playlist.repeatMode = repeatmode1;
                    playlist.shuffleMode = shufflemode1;
                    syncServicePlaylist(playlist);
                    showPlaylist();
                    updateModeIndicators();
                    // No save follows here, since the expand request asked the manager to save
                    // after expanding.
                    if(flag)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.retryCount = 0;
                    }
                }
                // Called even when the expanded playlist is null, so the refresh animation always
                // ends after an expand result.
                stopRefreshProgress();
                return;
            }
            // A PLAYLIST_SAVED action needs no UI work; only ERROR carries a status to act on.
            if(!"com.dalvitix.dev10.englishaudiobiblecev.Audio39391.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action) && "com.dalvitix.dev10.englishaudiobiblecev.Audio39391.PlaylistManager.broadcast.ERROR".equals(action))
            {
                String status = intent.getStringExtra("com.dalvitix.dev10.englishaudiobiblecev.PlaylistManager.extra.STATUS");
                if(status != null)
                {
                    // valueOf throws IllegalArgumentException if the status string is not a
                    // PlaylistStatus constant.
                    PlaylistStatus playliststatus = PlaylistStatus.valueOf(status);
                    switch(playliststatus)
                    {
                    case ERROR_SAVING:
                        return;

                    case ERROR_LOADING:
                        return;

                    case ERROR_EXPANDING:
                        // Only an expand error ends the refresh animation; load and save errors
                        // leave it as it is.
                        stopRefreshProgress();
                        break;

                    default:
                        break;
                    }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {

        @Override
        public void onReceive(Context context, Intent intent)
        {
        }
    }

    /**
     * Turns service broadcasts into control updates. State changes switch buttons, blinking and
     * the list; position updates move the seek bar; text updates set the status line; errors show
     * their message.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {

        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            // All service broadcasts are ignored while the service plays another playlist, so this
            // screen's controls never show a different list's state.
            if(!isPlayingThisPlaylist())
                return;
            if("com.dalvitix.dev10.englishaudiobiblecev.broadcast.STATE_CHANGED".equals(action))
            {
                String state = intent.getStringExtra("com.dalvitix.dev10.englishaudiobiblecev.extra.STATE");
                intent.getIntExtra("com.dalvitix.dev10.englishaudiobiblecev.extra.PLAYER_TYPE", 0);
                // valueOf throws if the state extra is missing or unknown, because a null name
                // raises NullPointerException.
                switch(AudioService.PlaybackState.valueOf(state))
                {
                case Preparing:
                    if(audioService != null)
                        setStatusText(audioService.getNowPlayingText());
                    // Preparing counts as playing for the buttons, so pause shows while a track
                    // loads.
                    updatePlayPauseButtons(true);
                    stopBlinking();
                    if(seekBar != null)
                        seekBar.setProgress(0);
                    setCurrentTime("0:00");
                    break;

                case Stopped:
                    resetProgress();
                    updatePlayPauseButtons(false);
                    stopBlinking();
                    // The status is cleared on stop unless it already shows the no-track text, so
                    // that text survives a stop.
                    if(statusText != null && !statusText.equals(getString(R.string.no_track)))
                        setStatusText("");
                    break;

                case Playing:
                    updatePlayerControls();
                    updatePlayPauseButtons(true);
                    stopBlinking();
                    break;

                case Paused:
                    updatePlayPauseButtons(false);
                    // Paused makes the current time blink until the next state change stops it.
                    startBlinking();
                    break;

                default:
                    break;
                }
                // Every state change redraws the list, so row markers follow the service.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if(adapter != null)
                    adapter.notifyDataSetChanged();
                return;
            }
            if("com.dalvitix.dev10.englishaudiobiblecev.broadcast.POSITION_CHANGED".equals(action))
            {
                if(seekBar != null)
                {
                    // A missing position extra gives 0, which puts the bar at the start.
                    int position = intent.getIntExtra("com.dalvitix.dev10.englishaudiobiblecev.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTime(formatTime(position));
                }
                return;
            }
            if("com.dalvitix.dev10.englishaudiobiblecev.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
                String text = intent.getStringExtra("com.dalvitix.dev10.englishaudiobiblecev.extra.NOW_PLAYING_TEXT");
                if(text != null && text.length() != 0)
                {
                    // A text that arrives while the service is stopped is replaced with "" unless
                    // the status shows the no-track text, which matches the Stopped branch above.
                    if(audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped && statusText != null && !statusText.equals(getString(R.string.no_track)))
                        text = "";
                } else
                {
                    // A null or empty now-playing text falls back to the no-track string.
                    text = getString(R.string.no_track);
                }
                setStatusText(text);
                return;
            }
            // TRACK_CHANGED needs no handling here; only ERROR updates the status line.
            if(!"com.dalvitix.dev10.englishaudiobiblecev.broadcast.TRACK_CHANGED".equals(action) && "com.dalvitix.dev10.englishaudiobiblecev.broadcast.ERROR".equals(action))
            {
                String message = intent.getStringExtra("com.dalvitix.dev10.englishaudiobiblecev.extra.ERROR_MESSAGE");
                if(message != null)
                    setStatusText(message);
            }
        }
    }

    /**
     * Reconciles cache entries with files on disk and with the current playback state, off the
     * main thread. It returns TRUE when any entry changed, so the list is redrawn only then. The
     * activity field must be set before execute.
     */
    final class UpdateCacheTask extends AsyncTask
    {
        Audio39391 activity;

        @Override
        protected final void onPostExecute(Object obj)
        {
            Boolean result = (Boolean)obj;
            // A cancelled task never touches the adapter, because onStop cancels it while the view
            // may be going away.
            if(!isCancelled() && result && activity.recyclerView != null)
            {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if(adapter != null)
                    adapter.notifyDataSetChanged();
            }
        }

        @Override
        protected final Object doInBackground(Object[] aobj)
        {
            // The playlist is read once into a local for the null check, but the loops below read
            // activity.playlist again.
            Playlist currentPlaylist = activity.playlist;
            boolean flag = false;
            if(currentPlaylist != null && activity.cacheService != null)
            {
                // Both settings are read once per run, so a change during the loop takes effect on
                // the next run.
                boolean cacheEnabled = CacheSettings.isCacheEnabled();
                boolean autoDownload = CacheSettings.isAutoDownloadEnabled();
                if(activity.audioService != null)
                {
                    boolean samePlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    // AudioItem.empty() stands in when another playlist is playing, so matches()
                    // is false for every item here.
                    AudioItem playingItem = samePlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = activity.playlist.size();
                    flag = false;
                    // isCancelled is checked on every item, so cancel(true) from onStop stops the
                    // loop between items.
                    for(int i = 0; i < count && !isCancelled(); i++)
                    {
                        AudioItem audioitem = activity.playlist.getItem(i);
                        if(audioitem != null)
                        {
                            String uri = audioitem.uri;
                            boolean isPlayingItem = audioitem.isSameAs(playingItem);
                            if(activity.cacheService.isKnown(uri))
                            {
                                CacheItem cacheitem = activity.cacheService.getCacheItem(uri);
                                if(cacheitem.cached)
                                {
                                    // An entry marked cached is unmarked when caching is off or
                                    // its file is gone from disk.
                                    if(!(cacheEnabled && activity.isCachedFileAvailable(cacheitem.fileName)))
                                    {
                                        activity.cacheService.setFlag(uri, false);
                                        flag = true;
                                    }
                                } else
                                if(cacheitem.state == CacheItem.CacheState.DOWNLOADED)
                                {
                                    // An entry that is DOWNLOADED but not marked cached is marked
                                    // cached if its file exists, or else reset to NONE; either way
                                    // the list changes.
                                    if(cacheEnabled && activity.isCachedFileAvailable(cacheitem.fileName))
                                        activity.cacheService.setFlag(uri, true);
                                    else
                                        activity.cacheService.setState(uri, CacheItem.CacheState.NONE);
                                    flag = true;
                                }
                                CacheItem.CacheState state = cacheitem.state;
                                // Queued entries are re-queued only with auto-download on, and
                                // never for live streams or items that cannot be downloaded.
                                if(autoDownload && state == CacheItem.CacheState.QUEUED)
                                {
                                    if(audioitem.isDownloadable() && !audioitem.type.isLiveStream())
                                        activity.cacheService.downloadFile(audioitem.uri);
                                } else
                                if((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) && (!samePlaylist || !isPlayingItem))
                                {
                                    // A PLAYING or STREAMING mark on any item other than the one
                                    // playing is set to STOPPED, so only one row shows as playing.
                                    activity.cacheService.setState(uri, CacheItem.CacheState.STOPPED);
                                    flag = true;
                                }
                            }
                            // The item the service is playing gets STREAMING, PLAYING or PAUSED
                            // from the live service state. A stopped service leaves it unchanged
                            // through the continue.
                            if(samePlaylist && isPlayingItem)
                            {
                                if(activity.audioService.isPlaying())
                                {
                                    if(activity.audioService.isStreaming())
                                        activity.cacheService.setState(uri, CacheItem.CacheState.STREAMING);
                                    else
                                        activity.cacheService.setState(uri, CacheItem.CacheState.PLAYING);
                                } else
                                {
                                    if(!activity.audioService.isPaused())
                                        continue;
                                    activity.cacheService.setState(uri, CacheItem.CacheState.PAUSED);
                                }
                                flag = true;
                            }
                        }
                    }
                } else
                {
                    // Without a bound audio service only file availability is reconciled; playback
                    // marks are left as they are.
                    int count = activity.playlist.size();
                    flag = false;
                    for(int i = 0; i < count && !isCancelled(); i++)
                    {
                        AudioItem audioitem = activity.playlist.getItem(i);
                        if(audioitem != null)
                        {
                            String uri = audioitem.uri;
                            if(activity.cacheService.isKnown(uri))
                            {
                                CacheItem cacheitem = activity.cacheService.getCacheItem(uri);
                                if(cacheitem.cached)
                                {
                                    if(cacheEnabled && activity.isCachedFileAvailable(cacheitem.fileName))
                                        continue;
                                    activity.cacheService.setFlag(uri, false);
                                } else
                                {
                                    if(cacheitem.state != CacheItem.CacheState.DOWNLOADED)
                                        continue;
                                    if(cacheEnabled && activity.isCachedFileAvailable(cacheitem.fileName))
                                        activity.cacheService.setFlag(uri, true);
                                    else
                                        activity.cacheService.setState(uri, CacheItem.CacheState.NONE);
                                }
                                flag = true;
                            }
                        }
                    }
                }
            } else
            if(activity.playlist != null)
            {
                AudioCacheService service = activity.cacheService;
            }
            // FALSE whenever there is no playlist or no cache service, since flag starts false.
            return new Boolean(flag);
        }

        @Override
        protected final void onCancelled()
        {
        }
    }
}

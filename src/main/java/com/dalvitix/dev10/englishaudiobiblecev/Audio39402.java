/*
 * Hosts the audio page: a RecyclerView track list, a play/pause/seek control bar and menus for
 * shuffle, repeat, share, refresh and per-track actions. The playlist comes from one of two
 * places. Fixed pages build it at once from four resource arrays. Expandable pages ask
 * Audio39402_PlaylistManager to load, expand or save it, and the result comes back as local
 * broadcasts that PlaylistManagerReceiver handles. Playback commands go to AudioService as
 * startService intents, while the bound service reference is used to read its state and to share
 * one Playlist object with it. AudioServiceReceiver copies service broadcasts into the controls,
 * and shuffle and repeat modes are kept in shared preferences. onStart binds the service and
 * registers the three receivers, and onStop undoes both, so the activity only listens while
 * visible.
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
 * Main activity for playing and managing an audio playlist.
 *
 * This activity provides the UI for loading a playlist, viewing and selecting tracks,
 * playing or pausing audio, and browsing track information such as title, artist, and listener statistics.
 */
public class Audio39402 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ContextMenuCreator, PlaylistAdapter.ItemClickListener
{
    /**
     * Local broadcast manager used to register and unregister the receivers of internal app broadcasts.
     */
    private LocalBroadcastManager localBroadcastManager;

    /**
     * Set from the binder in audioServiceConnection and cleared in onDestroy. Nearly every
     * playback path checks it for null, because clicks and broadcasts can arrive before binding
     * has finished.
     */
    private AudioService audioService;
    /**
     * Cache service taken from the binder in audioCacheServiceConnection. While it is null,
     * download, delete and progress requests either fall back to startService intents addressed to
     * AudioCacheService or are skipped.
     */
    private AudioCacheService audioCacheService;
    /**
     * Created and registered together in onStart, and unregistered and nulled together in onStop.
     * The null check in onStart therefore stops a second registration.
     */
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * Set on connect and cleared on disconnect of audioCacheServiceConnection.
     */
    private boolean audioCacheBound;
    /**
     * Background cache reconciliation task. onStop cancels it and drops the reference, so a
     * finished or cancelled task is never reused.
     */
    private CacheSyncTask cacheSyncTask;
    /**
     * Root view inflated for dialog 2. onPrepareDialog fills its rows, and onSaveInstanceState
     * reads the current scroll offset from its scroll view.
     */
    private View trackInfoView;
    /**
     * Vertical offset of the track-info scroll view. It is saved across recreation, reapplied by a
     * posted scrollTo once the description text is set, and reset to 0 whenever fresh info is
     * prepared.
     */
    int trackInfoScrollY;
    /**
     * Title shown in the track-info dialog.
     */
    String trackInfoTitle;
    /**
     * Album text prepared for the track-info dialog.
     */
    String trackInfoAlbum;
    /**
     * Artist text prepared for the track-info dialog.
     */
    String trackInfoArtist;
    /**
     * Release year text prepared for the track-info dialog.
     */
    String trackInfoYear;
    /**
     * Shoutcast summary text prepared for the track-info dialog.
     */
    String trackInfoShoutcast;
    /**
     * Description text prepared for the track-info dialog.
     */
    String trackInfoDescription;
    /**
     * Audio item currently being used to load track information.
     */
    AudioItem pendingAudioItem;
    /**
     * Active asynchronous task retrieving metadata for {@link #pendingAudioItem}.
     */
    TrackInfoTask pendingTask;
    /**
     * Stream uri whose 7.html status page was found invalid.
     */
    volatile String lastInvalidTrackInfoHtml;
    /**
     * Whether playback should start automatically once playlist data becomes available.
     */
    private boolean autoPlayPending;
    /**
     * Whether this audio page uses a playlist that can be expanded.
     */
    private boolean playlistExpandable;
    /**
     * Whether the activity is being temporarily recreated with a retained instance.
     */
    private boolean retainingInstance;
    /**
     * Main RecyclerView showing the track list.
     */
    protected RecyclerView recyclerView;
    /**
     * RecyclerView layout manager used to restore scroll position.
     */
    protected LinearLayoutManager layoutManager;
    /**
     * Refresh item found in onCreateOptionsMenu. It is null before the menu is built and whenever
     * the refresh action was removed, which is why showRefreshAction may have to defer through
     * startProgressWhenReady.
     */
    private MenuItem refreshMenuItem;
    /**
     * Whether the refresh action should start animating as soon as it is available.
     */
    private boolean startProgressWhenReady;
    /**
     * Whether the refresh action should be shown in the options menu.
     */
    private boolean needRefreshAction;
    /**
     * Indicates that the track-info dialog is currently displayed or being prepared.
     */
    boolean showingTrackInfo;
    /**
     * The activity's playlist. It is either built at once from resource arrays or replaced by the
     * manager's loaded or expanded playlist. When the bound service already holds the same
     * playlist, this field is switched to the service's instance so both act on one object.
     */
    private Playlist playlist;
    /**
     * Dropped when the cache service disconnects.
     */
    private TrackInfoTask pendingCacheRequest;
    /**
     * Looked up again by refreshPlaybackUi and nulled in onStop. The progress poller and the
     * position broadcast both check it, so they stop touching the view after the activity stops.
     */
    private SeekBar seekBar;
    /**
     * Play and pause occupy the same spot: setControlsPlaying makes one visible and the other
     * gone. Both are looked up lazily so that method and onCreate share the cached references.
     */
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Index passed to {@link PlaybackLabels#getLabel} for the default share text.
     */
    int currentTrackIndex = -1;
    /**
     * One Toast reused by showToast, so rapid shuffle or repeat taps replace the visible text
     * instead of queueing a toast per tap.
     */
    private Toast toast = null;
    /**
     * Keeps onStart from binding again while a bind is in flight. Binding happens only when
     * neither this nor serviceBound is set, and onStop clears both after unbinding.
     */
    private boolean bindRequested = false;
    /**
     * Blink phase. Each timer tick shows the current-time label when true, hides it when false,
     * then flips the value.
     */
    private boolean titleBlinkVisible = false;
    /**
     * Created on the thread that constructs the activity. Metadata callbacks post dialog and toast
     * work through it so that work runs on that thread.
     */
    private final Handler uiHandler = new Handler();
    /**
     * Track index from the AutoPlayTrack launch extra, or -1. It is consumed (reset to -1) by
     * whichever of the service connection or refreshPlaylistView first has both a playlist and a
     * service.
     */
    private int autoPlayTrack = -1;
    /**
     * Display rotation recorded once during onCreate.
     */
    private int lastRotation = -1;
    /**
     * Last text given to setTrackTitle. It is saved in the instance state and compared with the
     * no_track string to decide whether a later refresh or stop may overwrite the title.
     */
    private String statusText;


    /**
     * Completes setup once AudioService binding finishes. It captures the service, refreshes the
     * controls, reconciles the service's playlist with this activity's, runs any pending auto-play
     * and re-syncs the shuffle and repeat indicators.
     */
    private final ServiceConnection audioServiceConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected( ComponentName componentName, IBinder iBinder )
        {
            // The binder exposes the service through its service field's get(). The cast assumes
            // the binding came from AudioService, which is what onStart and playTrack bind to.
            audioService = ( AudioService ) ( ( ServiceBinder ) iBinder ).service.get();
            serviceBound = true;
            // Runs before the playlist reconciliation below, so the seek bar and title first show
            // the service exactly as it stands at bind time.
            refreshPlaybackUi();

            // A paused service on this playlist shows a blinking time, so the blinking is started.
            if ( audioService != null && isCurrentPlaylistPlaying() )
            {
                if ( audioService.getState()
                        == AudioService.PlaybackState.Paused )
                {
                    if ( titleBlinkHandler != null )
                    {
                        titleBlinkHandler.start();
                    }
                }
            }

            // Three cases. A service with no tracks adopts this playlist. A service already on the
            // same playlist lends its own instance, keeping its current index and state. A service
            // on a different playlist is left alone.
            if ( playlist != null && audioService != null )
            {
                Playlist existingPlaylist = audioService.getPlaylist();
                if ( existingPlaylist == null || existingPlaylist.size() == 0 )
                {
                    audioService.setPlaylist( playlist );
                    audioService.retryCount = 0;
                    audioService.setAutoPlay( false );
                }
                else if ( playlist.isSamePlaylist( existingPlaylist ) )
                {
                    // Swapping to the service's instance matters: later shuffle, setCurrentIndex
                    // and mode changes then act on the list the service is actually playing, not
                    // on a copy.
                    playlist = existingPlaylist;
                    audioService.retryCount = 0;
                    audioService.setAutoPlay( false );
                    PlaylistAdapter adapter = ( PlaylistAdapter ) recyclerView.getAdapter();
                    if ( adapter != null )
                    {
                        adapter.setPlaylist( existingPlaylist );
                    }
                }

                // A launch-intent track takes precedence over the generic pending flag, and both
                // are cleared afterwards so a later rebind does not restart playback. Example:
                // AutoPlayTrack 5 plays index 5 and sets autoPlayTrack back to -1.
                if ( autoPlayTrack >= 0 )
                {
                    playTrack( autoPlayTrack );
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                }
                else if ( autoPlayPending )
                {
                    playTrack( 0 );
                    autoPlayPending = false;
                }

            }

            // Both getters read preferences first, so the indicators show the saved modes even if
            // the service reports other ones.
            setShuffleIndicator( getShuffleMode() );
            setRepeatIndicator( getRepeatMode() );
        }

        @Override
        public void onServiceDisconnected( ComponentName componentName )
        {
            // Only the flag changes here; audioService keeps its last reference until onDestroy.
            serviceBound = false;
        }
    };

    /**
     * On connect, one cache data file is loaded and merged into the service, and then this page's
     * own cache file is selected. The two calls run in that order on every connection.
     */
    private final ServiceConnection audioCacheServiceConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected( ComponentName componentName, IBinder iBinder )
        {
            audioCacheService = ( AudioCacheService ) ( ( ServiceBinder ) iBinder ).service.get();
            audioCacheBound = true;
            audioCacheService.loadAndMerge( "audio_cache.dat" );
            audioCacheService.selectCacheFile( "Audio39402_cache.dat" );

        }

        @Override
        public void onServiceDisconnected( ComponentName componentName )
        {
            audioCacheBound = false;
            pendingCacheRequest = null;
        }
    };

    /**
     * Runnable ticked by BlinkTimer while playback is paused, alternating the current-time label
     * between visible and invisible. startTitleBlink stops the timer and forces the label visible
     * again.
     */
    private BlinkTimer titleBlinkHandler = new BlinkTimer( new Runnable()
    {
        @Override
        public void run()
        {
            // Does nothing until setCurrentTimeText has looked the label up at least once.
            if ( currentTimeView != null )
            {
                if ( titleBlinkVisible )
                {
                    currentTimeView.setVisibility( View.VISIBLE );
                }
                else
                {
                    currentTimeView.setVisibility( View.INVISIBLE );
                }

                titleBlinkVisible = !titleBlinkVisible;
            }
        }
    } );

    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    /**
     * Self-rescheduling poll. Each second while the service reports playing, it copies the service
     * position into the seek bar and the current-time label. It stops rescheduling once playback
     * is not playing, or once onStop has nulled the seek bar.
     */
    private Runnable progressUpdater = new Runnable()
    {
        @Override
        public void run()
        {
            if ( audioService != null )
            {
                if ( seekBar != null )
                {
                    int position = audioService.getCurrentPosition();
                    // The service returns -1 when it has no position, and the label then shows
                    // 0:00 instead of a formatted time.
                    if ( position != -1 )
                    {
                        seekBar.setProgress( position );
                        setCurrentTimeText( TimeFormatter.format( position ) );
                    }
                    else
                    {
                        seekBar.setProgress( position );
                        setCurrentTimeText( "0:00" );
                    }

                    if ( audioService.isPlaying() )
                    {
                        seekBar.postDelayed( progressUpdater, 1000 );
                    }
                }
            }
        }
    };

    /**
     * Pending sound type and track for a permission request.
     */
    private int pendingPermissionKind = -1;
    /**
     * Both pending values are -1 when no sound request is outstanding. The grant, deny, cancel and
     * dismiss paths reset both to -1.
     */
    private int pendingPermissionTrack = -1;

    private static boolean sHideTrackInfoOnStart = true;
    /**
     * Shared by every instance of this activity; isHelperEnabled queries it with the key "none".
     */
    private static AndromoActivity.ActivityHelper activityHelper = new AndromoActivity.ActivityHelper();


    @Override
    protected final boolean isHelperEnabled()
    {
        return activityHelper.isEnabled( this, "none" );
    }

    @Override
    public final String[] getActivityClasses()
    {
        return getResources().getStringArray( R.array.activity_000_classes );
    }

    @Override
    protected final String getActivityTitle()
    {
        return getString( R.string.Audio39402_activity_title );
    }

    @Override
    protected final void setContentLayout()
    {
        setContentView( R.layout.audio_main );
    }

    /**
     * Order matters here. Views are inflated and wired before saved state is read. The saved
     * track-info fields are restored before the playlist load is chosen, because they select its
     * age limit. Theme colors are applied last so they reach the freshly inflated controls.
     */
    @Override
    public void onCreate( Bundle savedInstanceState )
    {
        super.onCreate( savedInstanceState );

        localBroadcastManager = LocalBroadcastManager.getInstance( this );

        setActivityTitle( R.string.Audio39402_activity_title );

        // The control bar is inflated from a stub. If inflation yields no view, the stub is hidden
        // so it takes no space.
        ViewStub stub = ( ViewStub ) findViewById( R.id.music_controls );

        if ( stub != null )
        {

            stub.setLayoutResource( R.layout.music_controls );
            // -1 is View.NO_ID, so the inflated root keeps the id from its own layout instead of
            // taking the stub's id.
            stub.setInflatedId( -1 );
            if ( stub.inflate() == null )
            {
                stub.setVisibility( View.GONE );
            }
        }

        if ( playButton == null )
        {

            playButton = ( ImageButton ) findViewById( R.id.play );
        }

        if ( playButton != null )
        {
            playButton.setOnClickListener( this );
        }

        if ( pauseButton == null )
        {
            pauseButton = ( ImageButton ) findViewById( R.id.pause );
        }

        if ( pauseButton != null )
        {
            pauseButton.setOnClickListener( this );
        }

        ImageButton button;
        button = ( ImageButton ) findViewById( R.id.prev );
        if ( button != null )
        {
            button.setOnClickListener( this );
        }

        button = ( ImageButton ) findViewById( R.id.next );
        if ( button != null )
        {
            button.setOnClickListener( this );
        }

        button = ( ImageButton ) findViewById( R.id.indicator_shuffle );
        if ( button != null )
        {
            button.setOnClickListener( this );
        }

        button = ( ImageButton ) findViewById( R.id.indicator_repeat );
        if ( button != null )
        {
            button.setOnClickListener( this );
        }

        // Fixed size tells RecyclerView that adapter changes do not resize the list itself. The
        // layout manager is kept in a field so savePlaybackPosition and refreshPlaylistView can
        // read and set the scroll position.
        recyclerView = ( RecyclerView ) findViewById( R.id.recycler );
        recyclerView.setHasFixedSize( true );
        layoutManager = new LinearLayoutManager( this );
        recyclerView.setLayoutManager( layoutManager );

        // True when a track-info fetch was under way at recreation. Together with showingTrackInfo
        // it selects a maximum age of 0 instead of one day for the playlist load below.
        boolean restoringTrackInfo = false;

        if ( savedInstanceState != null )
        {
            showingTrackInfo = savedInstanceState.getBoolean( "ShowingTrackInfo" );
            lastInvalidTrackInfoHtml = savedInstanceState.getString( "LastBad7Html" );
            pendingAudioItem = savedInstanceState.getParcelable( "GettingTrackInfo" );
            if ( pendingAudioItem != null )
            {
                restoringTrackInfo = true;
            }

            trackInfoTitle = savedInstanceState.getString( "TrackInfoTitle" );
            trackInfoAlbum = savedInstanceState.getString( "TrackInfoAlbum" );
            trackInfoArtist = savedInstanceState.getString( "TrackInfoArtist" );
            trackInfoYear = savedInstanceState.getString( "TrackInfoYear" );
            trackInfoShoutcast = savedInstanceState.getString( "TrackInfoShoutcast" );
            trackInfoDescription = savedInstanceState.getString( "TrackInfoDescription" );
            trackInfoScrollY = savedInstanceState.getInt( "TrackInfoScrollY", 0 );
            statusText = savedInstanceState.getString( "StatusText" );
            // The last status text is shown again before any service is bound, so the title does
            // not flash empty during recreation.
            if ( statusText != null )
            {
                setTrackTitle( statusText );
            }

            startProgressWhenReady = savedInstanceState.getBoolean( "StartProgressWhenActionReady" );
            needRefreshAction = savedInstanceState.getBoolean( "NeedRefreshAction" );
            playlistExpandable = savedInstanceState.getBoolean( "PlaylistIsExpandable" );
        }

        Intent launchIntent = getIntent();
        // Only a fresh launch reads the auto-play extra, so a recreated activity does not act on
        // the same extra a second time.
        if ( launchIntent != null && savedInstanceState == null )
        {
            autoPlayTrack = launchIntent.getIntExtra( "AutoPlayTrack", -1 );
            launchIntent.getBooleanExtra( "fromNotification", false );

        }
        // Generic auto-play starts off; on launch, only an explicit AutoPlayTrack extra can
        // trigger playback.
        autoPlayPending = false;

        // When the manager service is idle, expandable pages request their playlist from it and
        // fixed pages build it at once from the four resource arrays. When the manager is already
        // working, the activity issues no second request and waits for its broadcast.
        if ( !Audio39402_PlaylistManager.isLoadingOrExpanding( this ) )
        {
            playlistExpandable = Playlist.isExpandable( this, R.array.Audio39402_track_types, R.array.Audio39402_track_files );

            if ( playlistExpandable )
            {
                needRefreshAction = true;
                // Example: on a normal start maxAgeMillis is 24*60*60*1000 = 86,400,000 ms, one
                // day; when track info is being restored or shown it is 0.
                loadPlaylist( restoringTrackInfo || showingTrackInfo ? 0 : 24 * 60 * 60 * 1000 );
            }
            else
            {
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder( this );
                builder.name = "Audio39402/playlist_341947_214224_39402";
                // addTracks returns the builder that carries the tracks. Load mode, the saved
                // shuffle and repeat modes and the class-name id are set on that builder so they
                // become part of the built playlist; expandPlaylist gives its playlist the same
                // id.
                Playlist.PlaylistBuilder trackBuilder = builder.addTracks( this, R.array.Audio39402_track_files, R.array.Audio39402_track_titles, R.array.Audio39402_track_descriptions, R.array.Audio39402_track_types );
                trackBuilder.loadMode = Playlist.LoadMode.AUTOMATIC;
                trackBuilder.shuffleMode = getShuffleMode();
                trackBuilder.repeatMode = getRepeatMode();
                trackBuilder.id = this.getClass().getName();
                playlist = trackBuilder.build();
                refreshPlaylistView();
            }
        }
        else
        {
            // Only a fresh start recomputes expandability here; after recreation the flags
            // restored from the bundle stay as they were.
            if ( savedInstanceState == null )
            {
                needRefreshAction = playlistExpandable = Playlist.isExpandable( this, R.array.Audio39402_track_types, R.array.Audio39402_track_files );
            }

            // If an expansion is still running, the refresh spinner is requested again so it
            // survives recreation.
            if ( Audio39402_PlaylistManager.isExpanding( this ) )
            {
                showRefreshAction();
            }
        }

        // The hardware volume keys then adjust the music stream while this activity is in front.
        setVolumeControlStream( AudioManager.STREAM_MUSIC );

        LinearLayout contentAdLayout = ( LinearLayout ) findViewById( R.id.contentAdLayout );
        AdManager.loadBanner( this, contentAdLayout );

        Display display = (( WindowManager ) getSystemService( Context.WINDOW_SERVICE )).getDefaultDisplay();
        if ( display != null )
        {
            lastRotation = display.getRotation();
        }

        // -1 tells applyColors to take the foreground color from the toolbar theme.
        applyColors( -1 );
    }

    /**
     * Initial tints. They stay in use only when applyColors receives -1 and no toolbar theme
     * attribute resolves.
     */
    private int colorPrimary = -536870913;
    private int colorSecondary = -536870913;

    /**
     * Picks the primary tint: the argument, or the toolbar theme's foreground color when the
     * argument is -1. It derives a secondary tint from the primary and then tints the controls.
     * Play, pause, prev, next, the title and both time labels get the primary tint; the shuffle
     * and repeat indicators get the secondary one.
     */
    private void applyColors( int secondaryColor )
    {
        // -1 means: take the color from the toolbar theme
        if ( secondaryColor == -1 )
        {
            int toolBarTheme = ThemeUtils.getAttrResourceId( this, R.attr.toolbar_theme );
            if ( toolBarTheme != 0 )
            {
                colorPrimary = ThemeUtils.getForegroundColor( ThemeUtils.getThemedContext( this, toolBarTheme ) );
            }
        }
        else
        {
            colorPrimary = secondaryColor;
        }

        // The secondary tint falls back to the primary color when no toolbar theme attribute is
        // set.
        colorSecondary = colorPrimary;

        int toolBarTheme = ThemeUtils.getAttrResourceId( this, R.attr.toolbar_theme );
        if ( toolBarTheme != 0 )
        {
            colorSecondary = ThemeUtils.getSecondaryColor( ThemeUtils.getThemedContext( this, toolBarTheme ), colorPrimary );
        }


        ImageView imageView;

        imageView = ( ImageView ) findViewById( R.id.play );
        if ( imageView != null )
        {
            imageView.setColorFilter( colorPrimary, PorterDuff.Mode.SRC_IN );
        }

        imageView = ( ImageView ) findViewById( R.id.pause );
        if ( imageView != null )
        {
            imageView.setColorFilter( colorPrimary, PorterDuff.Mode.SRC_IN );
        }

        TextView textView;

        textView = ( TextView ) findViewById( R.id.track_title );
        if ( textView != null )
        {
            textView.setTextColor( colorPrimary );
        }

        textView = ( TextView ) findViewById( R.id.time_current );
        if ( textView != null )
        {
            textView.setTextColor( colorPrimary );
        }
        imageView = ( ImageView ) findViewById( R.id.prev );
        if ( imageView != null )
        {
            imageView.setColorFilter( colorPrimary, PorterDuff.Mode.SRC_IN );
        }
        imageView = ( ImageView ) findViewById( R.id.next );
        if ( imageView != null )
        {
            imageView.setColorFilter( colorPrimary, PorterDuff.Mode.SRC_IN );
        }
        imageView = ( ImageView ) findViewById( R.id.indicator_shuffle );
        if ( imageView != null )
        {
            imageView.setColorFilter( colorSecondary, PorterDuff.Mode.SRC_IN );
        }
        imageView = ( ImageView ) findViewById( R.id.indicator_repeat );
        if ( imageView != null )
        {
            imageView.setColorFilter( colorSecondary, PorterDuff.Mode.SRC_IN );
        }
        textView = ( TextView ) findViewById( R.id.time_total );
        if ( textView != null )
        {
            textView.setTextColor( colorPrimary );
        }

    }

    /**
     * Background applied to the control bar when applyThemeColors gets a primary color other than
     * -1.
     */
    private int controlsBackgroundColor;

    /**
     * A primary color of -1 leaves the control bar background as it was. The secondary argument is
     * passed to applyColors, where -1 again means take the toolbar theme color.
     */
    @Override
    protected final void applyThemeColors( int primaryColor, int secondaryColor )
    {
        if ( primaryColor != -1 )
        {
            controlsBackgroundColor = primaryColor;
            LinearLayout llayout = ( LinearLayout ) findViewById( R.id.music_controls );
            if ( llayout != null )
            {
                llayout.setBackgroundColor( controlsBackgroundColor );
            }
        }

        applyColors( secondaryColor );
    }

    /**
     * Returns the analytics event name in lower case.
     */
    private static String getEventName()
    {
        // Yields "audio_event".
        return "Audio".toLowerCase() + "_event";
    }


    /**
     * Binding, the three local receivers and an initial UI refresh happen here, and onStop undoes
     * them. The activity therefore holds the service and listens only while it is visible.
     */
    @Override
    protected void onStart()
    {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType( this );

        // The START action and player type 0 travel on the bind intent. BIND_AUTO_CREATE creates
        // the service if it is not running, and audioServiceConnection finishes setup
        // asynchronously.
        if ( !serviceBound && !bindRequested )
        {
            bindRequested = true;
            Intent startIntent = new Intent( "com.dalvitix.dev10.englishaudiobiblecev.audio.action.START", null, this, AudioService.class );
            startIntent.putExtra( "com.dalvitix.dev10.englishaudiobiblecev.extra.PLAYER_TYPE", 0 );
            bindService( startIntent, audioServiceConnection, BIND_AUTO_CREATE );
        }

        // Each receiver field is non-null only while registered, so these checks prevent double
        // registration.
        if ( audioServiceReceiver == null )
        {
            // Five AudioService broadcasts are routed to AudioServiceReceiver. Local broadcasts
            // are delivered only within this app's process.
            IntentFilter intentFilter = new IntentFilter( "com.dalvitix.dev10.englishaudiobiblecev.broadcast.STATE_CHANGED" );
            intentFilter.addAction( "com.dalvitix.dev10.englishaudiobiblecev.broadcast.NOW_PLAYING_TEXT_CHANGED" );
            intentFilter.addAction( "com.dalvitix.dev10.englishaudiobiblecev.broadcast.POSITION_CHANGED" );
            intentFilter.addAction( "com.dalvitix.dev10.englishaudiobiblecev.broadcast.TRACK_CHANGED" );
            intentFilter.addAction( "com.dalvitix.dev10.englishaudiobiblecev.broadcast.ERROR" );
            intentFilter.addCategory( Intent.CATEGORY_DEFAULT );

            audioServiceReceiver = new AudioServiceReceiver();
            if ( audioServiceReceiver != null )
            {
                localBroadcastManager.registerReceiver( audioServiceReceiver, intentFilter );
            }
        }

        if ( setRingtoneReceiver == null )
        {
            // Success and error broadcasts from SetRingtoneService.
            IntentFilter intentFilter2 = new IntentFilter( "com.dalvitix.dev10.englishaudiobiblecev.SetRingtoneService.RINGTONE_SET" );
            intentFilter2.addAction( "com.dalvitix.dev10.englishaudiobiblecev.SetRingtoneService.ERROR" );
            intentFilter2.addCategory( Intent.CATEGORY_DEFAULT );

            setRingtoneReceiver = new SetRingtoneReceiver();
            if ( setRingtoneReceiver != null )
            {
                localBroadcastManager.registerReceiver( setRingtoneReceiver, intentFilter2 );
            }
        }

        if ( playlistManagerReceiver == null )
        {
            // Load, not-loaded, saved, expanded and error results from the playlist manager are
            // all routed to PlaylistManagerReceiver.
            IntentFilter intentFilter3 = new IntentFilter( "com.dalvitix.dev10.englishaudiobiblecev.Audio39402.PlaylistManager.broadcast.PLAYLIST_LOADED" );
            intentFilter3.addAction( "com.dalvitix.dev10.englishaudiobiblecev.Audio39402.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED" );
            intentFilter3.addAction( "com.dalvitix.dev10.englishaudiobiblecev.Audio39402.PlaylistManager.broadcast.PLAYLIST_SAVED" );
            intentFilter3.addAction( "com.dalvitix.dev10.englishaudiobiblecev.Audio39402.PlaylistManager.broadcast.PLAYLIST_EXPANDED" );
            intentFilter3.addAction( "com.dalvitix.dev10.englishaudiobiblecev.Audio39402.PlaylistManager.broadcast.ERROR" );
            intentFilter3.addCategory( Intent.CATEGORY_DEFAULT );

            playlistManagerReceiver = new PlaylistManagerReceiver();
            if ( playlistManagerReceiver != null )
            {
                localBroadcastManager.registerReceiver( playlistManagerReceiver, intentFilter3 );
            }
        }

        // Refreshes with whatever service reference is held now; the connection callback refreshes
        // again once binding completes.
        refreshPlaybackUi();
    }

    /**
     * Read from PodcastPreferences on every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;

    private boolean serviceBound = false;
    /**
     * Feature switches for the per-track context menu. An action is both offered and honored only
     * when its switch is true; shareMenuEnabled controls the toolbar share item instead.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    private boolean shareAllowed = true;
    private boolean shareMenuEnabled = true;
    private AudioServiceReceiver audioServiceReceiver;

    /**
     * Only expandable pages react. An EXPANDED status reruns the expansion, a SAVED status reloads
     * the saved file with a one-day limit, and any other status does nothing.
     */
    @Override
    protected void onRestart()
    {
        super.onRestart();

        if ( playlistExpandable )
        {
            AdManager.refresh();
            PlaylistStatus status = Audio39402_PlaylistManager.getStatus( this );

            if ( status == PlaylistStatus.EXPANDED )
            {
                expandPlaylist();
            }
            else if ( status == PlaylistStatus.SAVED )
            {
                // 24 * 60 * 60 * 1000 = 86,400,000 ms, one day.
                long threshold = ( 24 * 60 * 60 * 1000 );
                loadPlaylist( threshold );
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

    /**
     * Saving here, before onStop, records the list position and player state even if the process
     * is later killed.
     */
    @Override
    protected void onPause()
    {
        super.onPause();

        savePlaybackPosition();

        // Cleared on every pause; onRetainCustomNonConfigurationInstance sets it again only when
        // the activity is being recreated.
        retainingInstance = false;
    }

    @Override
    public final void refreshAds()
    {
        super.refreshAds();
        LinearLayout contentAdLayout = ( LinearLayout ) findViewById( R.id.contentAdLayout );
        AdManager.loadBanner( this, contentAdLayout );
    }

    /**
     * Saves an expandable playlist unless the manager is already saving or expanding, then
     * releases everything onStart acquired.
     */
    @Override
    protected void onStop()
    {
        super.onStop();

        // Skipped while the manager is busy, so a save cannot race an expansion or a save already
        // in progress.
        if ( playlistExpandable && !Audio39402_PlaylistManager.isSavingOrExpanding( this ) )
        {
            savePlaylist();
        }

        if ( cacheSyncTask != null )
        {
            // cancel(true) may interrupt the background pass; onPostExecute is then skipped, so no
            // list refresh follows.
            cacheSyncTask.cancel( true );
            cacheSyncTask = null;
        }

        // Unbinding clears both flags so the next onStart binds again.
        if ( serviceBound )
        {
            unbindService( audioServiceConnection );
            serviceBound = false;
            bindRequested = false;
        }

        if ( audioServiceReceiver != null )
        {
            localBroadcastManager.unregisterReceiver( audioServiceReceiver );
            audioServiceReceiver = null;
        }

        if ( setRingtoneReceiver != null )
        {
            localBroadcastManager.unregisterReceiver( setRingtoneReceiver );
            setRingtoneReceiver = null;
        }

        if ( playlistManagerReceiver != null )
        {
            localBroadcastManager.unregisterReceiver( playlistManagerReceiver );
            playlistManagerReceiver = null;
        }

        // Nulling the cached seek bar ends the progressUpdater loop, which checks it before
        // touching the view. The title view is looked up again by the next setTrackTitle.
        trackTitleView = null;
        seekBar = null;

        // Collapses the spinner and clears startProgressWhenReady, so a restarted activity shows
        // no stale refresh.
        hideRefreshAction();
    }

    /**
     * Cancels any metadata task still running for the track-info dialog and stops the blink timer
     * before the superclass tears the activity down.
     */
    @Override
    protected void onDestroy()
    {
        if ( pendingTask != null )
        {
            pendingTask.cancel( true );
            pendingTask = null;
        }

        pendingAudioItem = null;
        audioService = null;
        titleBlinkHandler.stop();

        super.onDestroy();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        // Marks that the activity is being recreated with a retained instance; onPause clears the
        // flag again.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Writes back every key onCreate reads. The scroll offset is written only while the info
     * dialog shows a view with a scroll view; onCreate falls back to 0 when the key is absent.
     */
    @Override
    public void onSaveInstanceState( Bundle outState )
    {
        super.onSaveInstanceState( outState );

        if ( pendingAudioItem != null )
        {
            outState.putParcelable( "GettingTrackInfo", pendingAudioItem );
        }

        outState.putString( "LastBad7Html", lastInvalidTrackInfoHtml );

        outState.putBoolean( "ShowingTrackInfo", showingTrackInfo );
        if ( showingTrackInfo && trackInfoView != null )
        {
            View scrollView = trackInfoView.findViewById( R.id.scrollview );
            if ( scrollView != null )
            {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt( "TrackInfoScrollY", trackInfoScrollY );
            }
        }

        outState.putString( "TrackInfoTitle", trackInfoTitle );
        outState.putString( "TrackInfoAlbum", trackInfoAlbum );
        outState.putString( "TrackInfoArtist", trackInfoArtist );
        outState.putString( "TrackInfoYear", trackInfoYear );
        outState.putString( "TrackInfoShoutcast", trackInfoShoutcast );
        outState.putString( "TrackInfoDescription", trackInfoDescription );
        outState.putBoolean( "StartProgressWhenActionReady", startProgressWhenReady );
        outState.putBoolean( "NeedRefreshAction", needRefreshAction );
        outState.putBoolean( "PlaylistIsExpandable", playlistExpandable );
        outState.putString( "StatusText", statusText );

    }

    @Override
    protected void onRestoreInstanceState( Bundle savedInstanceState )
    {
        super.onRestoreInstanceState( savedInstanceState );

    }

    /**
     * Hands the manager a playlist built with no tracks added but carrying this page's name, modes
     * and id. It also passes the four resource array ids and the save file name, and asks the
     * manager to expand and then save. The result arrives as a PLAYLIST_EXPANDED broadcast handled
     * by PlaylistManagerReceiver.
     */
    private void expandPlaylist()
    {
        Intent intent = new Intent( "com.dalvitix.dev10.englishaudiobiblecev.Audio39402.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio39402_PlaylistManager.class );

        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder( this );
        builder.name = "Audio39402/playlist_341947_214224_39402";
        builder.loadMode = Playlist.LoadMode.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.id = this.getClass().getName();
        // The playlist goes to the manager through its static setter, not through the intent
        // extras.
        Audio39402_PlaylistManager.setLoadedPlaylist( builder.build() );

        intent.putExtra( "com.dalvitix.dev10.englishaudiobiblecev.PlaylistManager.extra.FILES_RES_ID", R.array.Audio39402_track_files );
        intent.putExtra( "com.dalvitix.dev10.englishaudiobiblecev.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio39402_track_titles );
        intent.putExtra( "com.dalvitix.dev10.englishaudiobiblecev.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio39402_track_descriptions );
        intent.putExtra( "com.dalvitix.dev10.englishaudiobiblecev.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio39402_track_types );
        intent.putExtra( "com.dalvitix.dev10.englishaudiobiblecev.PlaylistManager.extra.FILENAME", "Audio39402_playlist.json" );
        intent.putExtra( "com.dalvitix.dev10.englishaudiobiblecev.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true );

        startService( intent );
        // Starts the refresh spinner now, or defers it until the menu exists.
        showRefreshAction();
    }

    /**
     * Attaches or updates the adapter, scrolls to the list position saved by savePlaybackPosition,
     * and then consumes any pending auto-play request.
     */
    private void refreshPlaylistView()
    {
        if ( recyclerView == null )
        {
            return;
        }

        PlaylistAdapter adapter = null;

        if ( recyclerView.getAdapter() == null )
        {
            adapter = new PlaylistAdapter( this, this, this, playlist, R.layout.audio_list_row_audio39402 );
            recyclerView.setAdapter( adapter );
        }
        else
        {
            adapter = ( PlaylistAdapter ) recyclerView.getAdapter();
            if ( adapter != null )
            {
                adapter.setPlaylist( playlist );
            }
        }

        SharedPreferences prefs = getPreferences( MODE_PRIVATE );
        if ( prefs != null )
        {
            // On first run the default of 0 scrolls to the top.
            int listIndex = prefs.getInt( "listIndex", 0 );
            if ( layoutManager != null )
            {
                layoutManager.scrollToPosition( listIndex );
            }
        }

        if ( playlist != null && audioService != null )
        {
            if ( autoPlayTrack >= 0 )
            {
                boolean playlistMatch = playlist.isSamePlaylist( audioService.getPlaylist() );
                // && binds tighter than ||. Playback therefore starts when the service is stopped,
                // or when it is paused on a different playlist; a service paused on this same
                // playlist keeps its track.
                if ( audioService.isStopped() || audioService.isPaused() && !playlistMatch )
                {
                    playTrack( autoPlayTrack );
                }
                // The request is consumed even when the service state prevented playback, so it
                // never fires later by surprise.
                autoPlayTrack = -1;
                autoPlayPending = false;
            }
            else if ( autoPlayPending )
            {
                boolean playlistMatch = playlist.isSamePlaylist( audioService.getPlaylist() );

                if ( audioService.isStopped() || audioService.isPaused() && !playlistMatch )
                {
                    playTrack( 0 );
                }

                autoPlayPending = false;
            }
        }
    }

    @Override
    public final void onItemClick( int position )
    {
        // Negative positions such as RecyclerView's NO_POSITION (-1) are ignored.
        if ( position < 0 )
        {
            return;
        }

        playTrack( position );

        getEventName();
        getString( R.string.Audio39402_activity_title );
        Analytics.logEvent( "Audio", "Play", "Audio39402" );
    }

    /**
     * Marks the position current, hands the whole playlist to the service and sends a play command
     * for that index. The command goes through startService, so the service stays started after
     * the activity unbinds. When not yet bound, the same intent is also used to bind.
     */
    private void playTrack( int position )
    {
        if ( playlist != null )
        {
            playlist.setCurrentIndex( position );
        }

        // The item comes from the adapter. With no adapter or item, nothing is sent to the service
        // even though the playlist index has already moved.
        PlaylistAdapter adapter = ( PlaylistAdapter ) recyclerView.getAdapter();
        AudioItem item = ( adapter != null ? ( AudioItem ) adapter.getItem( position ) : null );

        if ( item != null && audioService != null )
        {
            audioService.setPlaylist( playlist );
            audioService.retryCount = 0;
            audioService.setAutoPlay( false );

            Intent intent = new Intent( audioService.getPlayAction(), null, this, audioService.getClass() );
            intent.putExtra( "com.dalvitix.dev10.englishaudiobiblecev.extra.TRACK_INDEX", position );
            startService( intent );

            // Clearing the cached title view lets refreshPlaybackUi replace the title with the
            // service's now-playing text.
            trackTitleView = null;

            if ( !serviceBound )
            {
                bindRequested = true;
                bindService( intent, audioServiceConnection, BIND_AUTO_CREATE );
            }
            else
            {
                refreshPlaybackUi();
            }
        }
    }

    /**
     * Applies the mode to the service and to the local playlist, updates the indicator and stores
     * the mode name under REPEAT_MODE for getRepeatMode. The toast appears only for a non-empty
     * text, so menu selections, which pass null, change the mode silently.
     */
    private void applyRepeatMode( Playlist.RepeatMode repeatMode, String toastText )
    {
        if ( audioService != null )
        {
            audioService.setRepeatMode( repeatMode );
        }
        if ( playlist != null )
        {
            playlist.repeatMode = repeatMode;
        }

        setRepeatIndicator( repeatMode );

        SharedPreferences prefs = getAudioPreferences();
        if ( prefs != null )
        {
            SharedPreferences.Editor edit = prefs.edit();
            if ( edit != null )
            {
                edit.putString( "REPEAT_MODE", repeatMode.name() );
                // commit writes synchronously, so the new value is stored before getRepeatMode
                // next reads it.
                edit.commit();
            }
        }

        if ( toastText != null && toastText.length() > 0 )
        {
            showToast( toastText );
        }
    }

    /**
     * Sets the mode on both the local and the service playlist. On a switch to shuffle the local
     * list is reordered, and the service list is reordered separately only when its order differs
     * from the local list.
     */
    private void applyShuffleMode( Playlist.ShuffleMode shuffleMode, String toastText )
    {
        if ( playlist != null )
        {
            playlist.shuffleMode = shuffleMode;

            if ( shuffleMode == Playlist.ShuffleMode.SHUFFLE )
            {
                playlist.shuffle();
            }
        }

        Playlist servicePlaylist = ( audioService != null ? audioService.getPlaylist() : null );
        if ( servicePlaylist != null )
        {
            servicePlaylist.shuffleMode = shuffleMode;

            if ( shuffleMode == Playlist.ShuffleMode.SHUFFLE )
            {
                // The two lists have the same order, for instance when the activity adopted the
                // service's instance, so the shuffle above already applies and a second shuffle is
                // skipped.
                if ( playlist != null && servicePlaylist.hasSameOrder( playlist ) )
                {
                    // Leave the shared playlist's order unchanged
                }
                else
                {
                    servicePlaylist.shuffle();
                }
            }
        }

        setShuffleIndicator( shuffleMode );

        SharedPreferences prefs = getAudioPreferences();
        if ( prefs != null )
        {
            SharedPreferences.Editor edit = prefs.edit();
            if ( edit != null )
            {
                // Stored under PLAYLIST_MODE, the key getShuffleMode reads.
                edit.putString( "PLAYLIST_MODE", shuffleMode.name() );
                edit.commit();
            }
        }

        if ( toastText != null && toastText.length() > 0 )
        {
            showToast( toastText );
        }
    }

    /**
     * Preferences win: the name stored under REPEAT_MODE, defaulting to OFF, is parsed with
     * valueOf. The playlist, service and OFF fallbacks are reached only when no preferences object
     * is returned. A stored name the enum does not define makes valueOf throw
     * IllegalArgumentException.
     */
    private Playlist.RepeatMode getRepeatMode()
    {
        Playlist.RepeatMode repeatMode = null;

        SharedPreferences prefs = getAudioPreferences();
        if ( prefs != null )
        {
            repeatMode = Playlist.RepeatMode.valueOf( prefs.getString( "REPEAT_MODE", Playlist.RepeatMode.OFF.name() ) );
        }

        if ( repeatMode == null )
        {
            if ( playlist != null )
            {
                repeatMode = playlist.repeatMode;
            }
            else if ( audioService != null )
            {
                repeatMode = audioService.getRepeatMode();
            }
            else
            {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }

        return repeatMode;
    }

    /**
     * Same scheme as getRepeatMode with key PLAYLIST_MODE and default SEQUENTIAL; the playlist,
     * service and SEQUENTIAL fallbacks apply only without a preferences object.
     */
    private Playlist.ShuffleMode getShuffleMode()
    {
        Playlist.ShuffleMode shuffleMode = null;

        SharedPreferences prefs = getAudioPreferences();
        if ( prefs != null )
        {
            shuffleMode = Playlist.ShuffleMode.valueOf( prefs.getString( "PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name() ) );
        }

        if ( shuffleMode == null )
        {
            if ( playlist != null )
            {
                shuffleMode = playlist.shuffleMode;
            }
            else if ( audioService != null )
            {
                shuffleMode = audioService.getShuffleMode();
            }
            else
            {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return shuffleMode;
    }

    /**
     * Stores the first fully visible row in this activity's private preferences, together with the
     * playlist's player state name and current index; refreshPlaylistView reads listIndex back.
     */
    private void savePlaybackPosition()
    {
        if ( layoutManager != null )
        {
            int firstVisibleItemPos = layoutManager.findFirstCompletelyVisibleItemPosition();
            // The layout manager returns -1 when no row is fully visible, for example on an empty
            // list, and that is stored as 0.
            if ( firstVisibleItemPos == -1 )
            {
                firstVisibleItemPos = 0;
            }

            SharedPreferences prefs = getPreferences( MODE_PRIVATE );
            if ( prefs != null )
            {
                SharedPreferences.Editor edit = prefs.edit();
                if ( edit != null )
                {
                    edit.putInt( "listIndex", firstVisibleItemPos );

                    if ( playlist != null )
                    {
                        edit.putString( "playerState", playlist.playerState.name() );
                        edit.putInt( "currentTrack", playlist.getCurrentIndex() );
                    }

                    edit.commit();
                }
            }

        }
    }

    /**
     * A named preferences file for the shuffle and repeat modes, separate from the per-activity
     * file that getPreferences uses for the list position.
     */
    private SharedPreferences getAudioPreferences()
    {
        return getSharedPreferences( "com.dalvitix.dev10.englishaudiobiblecev.AudioActivity", MODE_PRIVATE );
    }

    /**
     * Shows or removes share and refresh according to the flags. When the refresh item exists and
     * a refresh was requested before the menu was built, it is expanded now.
     */
    @Override
    public boolean onCreateOptionsMenu( Menu menu )
    {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate( R.menu.audio_list_options_menu, menu );

        if ( shareMenuEnabled )
        {
            MenuItem shareItem = menu.findItem( R.id.share );
            if ( shareItem != null )
            {
                shareItem.setShowAsAction( MenuItem.SHOW_AS_ACTION_ALWAYS );
                if ( shareItem != null )
                {
                    shareItem.setShowAsAction( MenuItem.SHOW_AS_ACTION_ALWAYS );
                    shareItem.setIcon( R.drawable.ic_share_black_24dp );
                }
            }
        }
        else
        {
            menu.removeItem( R.id.share );
        }

        if ( !needRefreshAction )
        {
            // Keeps showRefreshAction from expanding an item that was removed from the menu.
            refreshMenuItem = null;
            menu.removeItem( R.id.refresh );
        }
        else
        {
            refreshMenuItem = menu.findItem( R.id.refresh );
            if ( startProgressWhenReady )
            {
                showRefreshAction();
            }
        }

        return super.createOptionsMenu( inflater, menu );
    }

    /**
     * Runs each time the menu opens and checks the submenu items that match the saved modes. Any
     * shuffle mode other than SEQUENTIAL checks the on item, and an unlisted repeat mode checks
     * off.
     */
    @Override
    public boolean onPrepareOptionsMenu( Menu menu )
    {
        MenuItem shuffleMenu;
        shuffleMenu = menu.findItem( R.id.shuffle_mode );
        if ( shuffleMenu != null )
        {
            SubMenu subMenu = shuffleMenu.getSubMenu();
            if ( subMenu != null )
            {
                int menuId;
                MenuItem menuItem;
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                if ( shuffleMode == Playlist.ShuffleMode.SEQUENTIAL )
                {
                    menuId = R.id.shuffle_mode_off;
                }
                else
                {
                    menuId = R.id.shuffle_mode_on;
                }

                menuItem = subMenu.findItem( menuId );
                if ( menuItem != null )
                {
                    menuItem.setChecked( true );
                }
            }
        }

        MenuItem repeatMenu;
        repeatMenu = menu.findItem( R.id.repeat_mode );
        if ( repeatMenu != null )
        {
            SubMenu subMenu = repeatMenu.getSubMenu();
            if ( subMenu != null )
            {
                int menuId;
                MenuItem menuItem;
                Playlist.RepeatMode repeatMode = getRepeatMode();

                switch ( repeatMode )
                {
                    case OFF:
                        menuId = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        menuId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        menuId = R.id.repeat_mode_all;
                        break;
                    default:
                        menuId = R.id.repeat_mode_off;
                        break;
                }

                menuItem = subMenu.findItem( menuId );
                if ( menuItem != null )
                {
                    menuItem.setChecked( true );
                }
            }
        }

        return super.onPrepareOptionsMenu( menu );
    }

    /**
     * handled stays false for the two shuffle items, so after the mode is applied the item is also
     * passed to the superclass. Repeat items count as handled only when a playlist exists.
     */
    @Override
    public boolean onOptionsItemSelected( MenuItem item )
    {
        boolean handled = false;

        switch ( item.getItemId() )
        {
            case R.id.goto_current_track:
            {
                // audioService is dereferenced only after isCurrentPlaylistPlaying has confirmed
                // it is non-null.
                if ( isCurrentPlaylistPlaying() && audioService.getPlaylist().getCurrentIndex() != -1 )
                {
                    layoutManager.scrollToPosition( audioService.getPlaylist().getCurrentIndex() );
                }
                else
                {
                    Toast.makeText( this, R.string.no_current_track, Toast.LENGTH_LONG ).show();
                }
                handled = true;
                break;
            }
            case R.id.refresh:
            {
                // The list position is saved before the reload so refreshPlaylistView can scroll
                // back to it when the expanded list arrives.
                savePlaybackPosition();
                expandPlaylist();
                handled = true;

                {
                    getEventName();
                    getString( R.string.Audio39402_activity_title );
                    Analytics.logEvent( "Audio", "Refresh", "Audio39402" );

                    Analytics.logDetail( "Audio", "Refresh", null );
                }

                break;
            }
            case R.id.shuffle_mode_off:
            {
                applyShuffleMode( Playlist.ShuffleMode.SEQUENTIAL, null );
                break;
            }
            case R.id.shuffle_mode_on:
            {
                applyShuffleMode( Playlist.ShuffleMode.SHUFFLE, null );
                break;
            }
            case R.id.repeat_mode_off:
            {
                if ( playlist != null )
                {
                    applyRepeatMode( Playlist.RepeatMode.OFF, null );
                    handled = true;
                }
                break;
            }
            case R.id.repeat_mode_all:
            {
                if ( playlist != null )
                {
                    applyRepeatMode( Playlist.RepeatMode.ALL_TRACKS, null );
                    handled = true;
                }
                break;
            }
            case R.id.repeat_mode_single:
            {
                if ( playlist != null )
                {
                    applyRepeatMode( Playlist.RepeatMode.ONE_TRACK, null );
                    handled = true;
                }
                break;
            }
            // Builds the share text in three tiers. First comes the service's now-playing text
            // plus its current item's uri when shareable. Failing that, a label for the playlist's
            // current item. Failing that, a generic label from PlaybackLabels. The no_track
            // placeholder is not used as a title.
            case R.id.share:
            {
                String message = "";
                String title;

                if ( audioService != null && audioService.hasTrack() )
                {
                    title = audioService.getNowPlayingText();
                    if ( title != null && title.length() > 0 && !title.equals( getString( R.string.no_track ) ) )
                    {
                        message = getString( R.string.listening_to, title );
                    }

                    AudioItem trackItem = audioService.getCurrentItem();
                    if ( trackItem != null && trackItem.hasShareableUri() )
                    {
                        if ( message.length() > 0 )
                        {
                            message += " ";
                        }
                        message += trackItem.uri;
                    }
                }
                else if ( playlist != null && playlist.getCurrentIndex() != -1 )
                {
                    // This branch takes buildTrackLabel's result, which is already wrapped in
                    // listening_to.
                    message = buildTrackLabel( playlist.getCurrentItem() );
                }

                if ( message.length() == 0 )
                {
                    message = getString( R.string.listening_to, PlaybackLabels.getLabel( this, currentTrackIndex ) );
                }

                Intent intent = new Intent( android.content.Intent.ACTION_SEND );
                intent.setType( "text/plain" );
                intent.putExtra( Intent.EXTRA_TEXT, message );
                startActivity( intent );

                handled = true;

                break;
            }
            case R.id.stop:
            {
                if ( audioService != null )
                {
                    // The stop action string comes from the service instance, and the intent
                    // addresses that service's class.
                    Intent intent = new Intent( audioService.getStopAction(), null, this, audioService.getClass() );
                    startService( intent );
                }
                handled = true;
            }
            break;
        }

        if ( !handled )
        {
            return super.onOptionsItemSelected( item );
        }

        return true;
    }

    /**
     * True whenever the service holds the same playlist as this activity, whether it is playing,
     * paused or stopped.
     */
    private boolean isCurrentPlaylistPlaying()
    {
        return audioService != null && playlist != null && playlist.isSamePlaylist( audioService.getPlaylist() );
    }

    /**
     * The group id encodes the action and the item id the track index, so onContextItemSelected
     * can recover both. An invalid index gives an empty menu.
     */
    @Override
    public final void onCreateItemContextMenu( ContextMenu menu, int trackIndex )
    {
        if ( playlist != null && playlist.isValidIndex( trackIndex ) )
        {
            AudioItem item = playlist.getItem( trackIndex );
            if ( item != null )
            {
                menu.setHeaderTitle( item.title );
                // Group 6 opens the track-info dialog; it is offered only when the item exists.
                menu.add( 6, trackIndex, 0, R.string.audio_context_menu_track_info );
            }
            else
            {
                menu.setHeaderTitle( R.string.audio_context_menu_title );
            }

            // Ringtone entries also require a device that hasTelephony accepts.
            if ( ringtoneAllowed && hasTelephony() )
            {
                menu.add( 1, trackIndex, 0, R.string.audio_context_menu_ringtone );
            }
            if ( notificationAllowed )
            {
                menu.add( 2, trackIndex, 0, R.string.audio_context_menu_notification_sound );
            }
            if ( alarmAllowed )
            {
                menu.add( 3, trackIndex, 0, R.string.audio_context_menu_alarm_sound );
            }
            if ( shareAllowed )
            {
                menu.add( 4, trackIndex, 0, R.string.audio_context_menu_share );
            }
        }
    }

    @Override
    public boolean onContextItemSelected( MenuItem item )
    {
        // The item id carries the track index set when the menu was built.
        int trackIndex = item.getItemId();

        if ( trackIndex != -1 )
        {
            Intent intent = null;
            boolean refreshAdapter = false;

            switch ( item.getGroupId() )
            {
                case 6: // track info
                {
                    if ( playlist != null )
                    {
                        AudioItem audioItem = playlist.getItem( trackIndex );
                        if ( audioItem != null )
                        {
                            audioItem.type.isLiveStream();
                            pendingAudioItem = audioItem;
                            // Dialog 3 is the progress dialog. Its onPrepareDialog starts the
                            // metadata fetch for pendingAudioItem.
                            showDialog( 3 );
                        }
                    }
                    break;
                }
                case 1: // ringtone
                {
                    if ( ringtoneAllowed )
                    {
                        // The system write-settings permission is checked first. If granted, the
                        // storage step runs at once. Otherwise the user goes through the
                        // write-settings screen, and onActivityResult resumes with the storage
                        // step.
                        if ( canWriteSettings() )
                        {
                            ensureStoragePermissionAndSet( 1, trackIndex );
                        }
                        else
                        {
                            ensureSettingsPermissionAndSet( 1, trackIndex );
                        }
                    }
                    break;
                }
                case 2: // notification sound
                {
                    if ( notificationAllowed )
                    {
                        if ( canWriteSettings() )
                        {
                            ensureStoragePermissionAndSet( 2, trackIndex );
                        }
                        else
                        {
                            ensureSettingsPermissionAndSet( 2, trackIndex );
                        }
                    }
                    break;
                }
                case 3: // alarm sound
                {
                    if ( alarmAllowed )
                    {
                        if ( canWriteSettings() )
                        {
                            ensureStoragePermissionAndSet( 3, trackIndex );
                        }
                        else
                        {
                            ensureSettingsPermissionAndSet( 3, trackIndex );
                        }
                    }
                    break;
                }
                case 4: // share
                {
                    if ( shareAllowed )
                    {
                        if ( playlist != null )
                        {
                            AudioItem audioItem = playlist.getItem( trackIndex );

                            if ( audioItem != null )
                            {
                                String message = buildTrackLabel( audioItem );
                                if ( message.length() == 0 )
                                {
                                    message = getString( R.string.listening_to, PlaybackLabels.getLabel( this, currentTrackIndex ) );
                                }

                                intent = new Intent( android.content.Intent.ACTION_SEND );
                                intent.setType( "text/plain" );
                                intent.putExtra( Intent.EXTRA_TEXT, message );
                            }
                            else
                            {
                                Toast.makeText( this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG ).show();
                            }
                        }
                        else
                        {
                            Toast.makeText( this, R.string.error_no_playlist, Toast.LENGTH_LONG ).show();
                        }

                        if ( intent != null )
                        {
                            startActivity( intent );
                        }
                    }
                    break;
                }
                // Prepares a PendingIntent that will start AudioService on this track with the
                // playlist id, manager prefix and title. It nests a second PendingIntent that
                // reloads the saved playlist file, then hands it to the cache service with the
                // download request.
                case 11: // play with download
                {
                    if ( playlist != null )
                    {
                        AudioItem audioItem = playlist.getItem( trackIndex );

                        if ( audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream() )
                        {
                            // Each PendingIntent gets its own request code from IdGenerator.
                            // PendingIntents with equal intents and equal request codes are
                            // reused, and extras do not count in that comparison.
                            int requestCode = IdGenerator.next();
                            Playlist requestPlaylist = playlist;
                            String requestTitle = audioItem.title;

                            Intent playIntent = new Intent( "com.dalvitix.dev10.englishaudiobiblecev.audio.action.PLAY", null, this, AudioService.class );
                            playIntent.putExtra( "com.dalvitix.dev10.englishaudiobiblecev.extra.TRACK_INDEX", trackIndex );
                            playIntent.putExtra( "com.dalvitix.dev10.englishaudiobiblecev.extra.PLAYER_TYPE", 0 );
                            if ( requestPlaylist != null )
                            {
                                playIntent.putExtra( "com.dalvitix.dev10.englishaudiobiblecev.extra.PLAYLIST_ID", requestPlaylist.id );
                            }
                            playIntent.putExtra( "com.dalvitix.dev10.englishaudiobiblecev.extra.PLAYLIST_MANAGER_PREFIX", Audio39402_PlaylistManager.getActionPrefix() );
                            if ( requestTitle != null && !requestTitle.isEmpty() )
                            {
                                playIntent.putExtra( "com.dalvitix.dev10.englishaudiobiblecev.extra.TITLE", requestTitle );
                            }

                            Intent loadIntent = Audio39402_PlaylistManager.createLoadIntent( this, "Audio39402_playlist.json" );
                            playIntent.putExtra( "com.dalvitix.dev10.englishaudiobiblecev.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService( this, IdGenerator.next(), loadIntent, 0 ) );

                            PendingIntent pendingIntent = PendingIntent.getService( this, requestCode, playIntent, 0 );
                            if ( pendingIntent != null )
                            {
                                if ( audioCacheService != null )
                                {
                                    // With a bound cache service the download is requested
                                    // directly; otherwise an intent carries the uri, the autoplay
                                    // flag and the PendingIntent.
                                    audioCacheService.downloadFile( audioItem.uri, false, true, pendingIntent );
                                }
                                else
                                {
                                    intent = new Intent( "com.dalvitix.dev10.englishaudiobiblecev.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class );
                                    intent.putExtra( "com.dalvitix.dev10.englishaudiobiblecev.extra.FROM_URI", audioItem.uri );
                                    intent.putExtra( "com.dalvitix.dev10.englishaudiobiblecev.extra.AUTOPLAY", true );
                                    intent.putExtra( "com.dalvitix.dev10.englishaudiobiblecev.extra.AUTOPLAY_INTENT", pendingIntent );

                                    startService( intent );
                                }

                                getEventName();
                                getString( R.string.Audio39402_activity_title );
                                Analytics.logEvent( "Audio", "Play", "Audio39402" );
                            }
                            else
                            {
                                Toast.makeText( this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG ).show();
                            }
                        }
                    }
                    break;
                }
                case 13: // cancel download
                {
                    // Cancelling requires a bound cache service; without one this action does
                    // nothing.
                    if ( playlist != null && audioCacheService != null )
                    {
                        AudioItem audioItem = playlist.getItem( trackIndex );
                        if ( audioItem != null )
                        {
                            audioCacheService.cancelDownload( audioItem.uri );
                        }
                    }
                    break;
                }
                case 12: // download
                {
                    if ( playlist != null )
                    {
                        AudioItem audioItem = playlist.getItem( trackIndex );

                        if ( audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream() )
                        {
                            if ( audioCacheService != null )
                            {
                                audioCacheService.downloadFile( audioItem.uri );
                            }
                            else
                            {
                                intent = new Intent( "com.dalvitix.dev10.englishaudiobiblecev.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class );
                                intent.putExtra( "com.dalvitix.dev10.englishaudiobiblecev.extra.FROM_URI", audioItem.uri );
                                intent.putExtra( "com.dalvitix.dev10.englishaudiobiblecev.extra.AUTOPLAY", false );

                                startService( intent );
                            }
                        }
                    }
                    break;
                }
                case 14: // select track
                {
                    playTrack( trackIndex );

                    getEventName();
                    getString( R.string.Audio39402_activity_title );
                    Analytics.logEvent( "Audio", "Play", "Audio39402" );
                    break;
                }
                case 15: // play track
                {
                    playTrack( trackIndex );

                    getEventName();
                    getString( R.string.Audio39402_activity_title );
                    Analytics.logEvent( "Audio", "Play", "Audio39402" );
                    break;
                }
                case 16: // pause track
                {
                    boolean isCurrentTrack;

                    // Pause acts only on the row the service is currently on, in this same
                    // playlist; other rows are ignored.
                    isCurrentTrack = (audioService != null && playlist != null && playlist.isSamePlaylist( audioService.getPlaylist() ) && playlist.isCurrentIndex( trackIndex ));

                    if ( isCurrentTrack )
                    {
                        audioService.retryCount = 0;
                        audioService.setAutoPlay( false );
                        intent = new Intent( audioService.getPauseAction(), null, this, audioService.getClass() );
                        startService( intent );
                    }
                    break;
                }
                case 17: // stop track
                {
                    boolean isCurrentTrack;

                    isCurrentTrack = (audioService != null && playlist != null && playlist.isSamePlaylist( audioService.getPlaylist() ) && playlist.isCurrentIndex( trackIndex ));

                    if ( isCurrentTrack )
                    {
                        audioService.retryCount = 0;
                        audioService.setAutoPlay( false );
                        intent = new Intent( audioService.getStopAction(), null, this, audioService.getClass() );
                        startService( intent );
                    }
                    break;
                }
                // For the track the service is currently on, the player seeks to 0 and the cached
                // progress is zeroed. For any other track only the cached progress is zeroed, and
                // only when the cache service is bound.
                case 18: // reset current position
                {
                    if ( audioService != null && playlist != null )
                    {
                        if ( playlist.isSamePlaylist( audioService.getPlaylist() ) && playlist.isCurrentIndex( trackIndex ) )
                        {
                            audioService.retryCount = 0;
                            audioService.setAutoPlay( false );
                            audioService.seekTo( 0 );
                            if ( audioCacheService != null )
                            {
                                audioCacheService.setProgress( playlist.getUri( trackIndex ), 0 );
                            }

                            refreshAdapter = true;
                        }
                        else
                        {
                            if ( audioCacheService != null )
                            {
                                audioCacheService.setProgress( playlist.getUri( trackIndex ), 0 );

                                refreshAdapter = true;
                            }
                        }

                        if ( refreshAdapter )
                        {
                            // A full redraw updates the progress shown in every row.
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if ( adapter != null )
                            {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }

                    break;
                }
                case 19: // delete download
                {
                    if ( playlist != null )
                    {
                        AudioItem audioItem = playlist.getItem( trackIndex );

                        if ( audioItem != null )
                        {
                            if ( audioCacheService != null )
                            {
                                audioCacheService.deleteFile( audioItem.uri );
                            }
                            else
                            {
                                intent = new Intent( "com.dalvitix.dev10.englishaudiobiblecev.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class );
                                intent.putExtra( "com.dalvitix.dev10.englishaudiobiblecev.extra.FROM_URI", audioItem.uri );
                                startService( intent );
                            }
                        }
                    }
                    break;
                }
                default:
                {
                    // Unknown groups go to the superclass.
                    return super.onContextItemSelected( item );
                }
            }

            return true;
        }

        return super.onContextItemSelected( item );
    }

    /**
     * Records the request, then either sets the sound at once when external storage write is
     * granted or asks for that permission. The sound kind (1, 2 or 3) serves as the request code
     * so onRequestPermissionsResult knows which sound to set.
     */
    private void ensureStoragePermissionAndSet( final int ringtoneType, final int trackIndex )
    {
        pendingPermissionKind = ringtoneType;
        pendingPermissionTrack = trackIndex;

        int hasWriteStoragePermission = ContextCompat.checkSelfPermission( this, Manifest.permission.WRITE_EXTERNAL_STORAGE );

        if ( hasWriteStoragePermission != PackageManager.PERMISSION_GRANTED )
        {
            if ( ActivityCompat.shouldShowRequestPermissionRationale( this, Manifest.permission.WRITE_EXTERNAL_STORAGE ) )
            {
                showPermissionRationale( getString( R.string.file_save_permission_request ), new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick( DialogInterface dialog, int which )
                    {
                        switch ( which )
                        {
                            case DialogInterface.BUTTON_POSITIVE:
                            {
                                // pendingPermissionKind is read when the button is pressed; it
                                // still holds the kind stored above unless a newer request
                                // replaced it.
                                ActivityCompat.requestPermissions( Audio39402.this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, pendingPermissionKind );
                                break;
                            }
                            case DialogInterface.BUTTON_NEGATIVE:
                            {
                                pendingPermissionKind = -1;
                                pendingPermissionTrack = -1;
                                break;
                            }

                            default:
                            {
                                pendingPermissionKind = -1;
                                pendingPermissionTrack = -1;
                                break;
                            }
                        }
                    }
                }, new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel( DialogInterface dialog )
                    {
                        pendingPermissionKind = -1;
                        pendingPermissionTrack = -1;
                    }
                } );
            }
            else
            {
                // No rationale is needed, so the request goes straight to the system dialog with
                // the kind as request code.
                ActivityCompat.requestPermissions( this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, ringtoneType );
            }
            return;
        }

        // Kinds 1, 2 and 3 become RingtoneManager.TYPE_RINGTONE (1), TYPE_NOTIFICATION (2) and
        // TYPE_ALARM (4).
        switch ( ringtoneType )
        {
            case 1:
                setAsSound( trackIndex, 1 );
                break;
            case 2:
                setAsSound( trackIndex, 2 );
                break;
            case 3:
                setAsSound( trackIndex, 4 );
                break;
        }

        pendingPermissionKind = -1;
        pendingPermissionTrack = -1;
    }

    /**
     * The same listener serves both buttons and tells them apart by its which argument;
     * cancelListener covers back presses and outside touches.
     */
    private void showPermissionRationale( String reason, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener )
    {
        new AlertDialog.Builder( this ).setMessage( reason ).setPositiveButton( android.R.string.ok, listener ).setNegativeButton( android.R.string.cancel, listener ).setOnCancelListener( cancelListener ).create().show();
    }

    /**
     * A denied or empty result sets nothing. Either way the pending request is cleared at the end,
     * including for request codes passed to the superclass.
     */
    @Override
    public void onRequestPermissionsResult( int requestCode, String[] permissions, int[] grantResults )
    {
        switch ( requestCode )
        {
            case 1:
            {
                if ( grantResults.length > 0 && grantResults[ 0 ] == PackageManager.PERMISSION_GRANTED )
                {
                    setAsSound( pendingPermissionTrack, RingtoneManager.TYPE_RINGTONE );
                }
                break;
            }
            case 2:
            {
                if ( grantResults.length > 0 && grantResults[ 0 ] == PackageManager.PERMISSION_GRANTED )
                {
                    setAsSound( pendingPermissionTrack, RingtoneManager.TYPE_NOTIFICATION );
                }
                break;
            }
            case 3:
            {
                if ( grantResults.length > 0 && grantResults[ 0 ] == PackageManager.PERMISSION_GRANTED )
                {
                    setAsSound( pendingPermissionTrack, RingtoneManager.TYPE_ALARM );
                }
                break;
            }
            default:
            {
                super.onRequestPermissionsResult( requestCode, permissions, grantResults );
            }

        }

        pendingPermissionKind = -1;
        pendingPermissionTrack = -1;
    }

    /**
     * On OK, the system write-settings screen for this package opens with request code 50.
     * onActivityResult checks canWrite again before continuing with the storage step.
     */
    private void ensureSettingsPermissionAndSet( final int ringtoneType, final int trackIndex )
    {
        pendingPermissionKind = ringtoneType;
        pendingPermissionTrack = trackIndex;

        showPermissionRationale( getString( R.string.write_settings_permission_request ), new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick( DialogInterface dialog, int which )
            {
                switch ( which )
                {
                    case DialogInterface.BUTTON_POSITIVE:
                    {
                        Intent intent = new Intent( android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS );
                        intent.setData( Uri.parse( "package:com.dalvitix.dev10.englishaudiobiblecev" ) );
                        startActivityForResult( intent, 50 );
                        break;
                    }
                    case DialogInterface.BUTTON_NEGATIVE:
                    {
                        pendingPermissionKind = -1;
                        pendingPermissionTrack = -1;
                        break;
                    }

                    default:
                    {
                        pendingPermissionKind = -1;
                        pendingPermissionTrack = -1;
                        break;
                    }
                }
            }
        }, new DialogInterface.OnCancelListener()
        {
            @Override
            public void onCancel( DialogInterface dialog )
            {
                pendingPermissionKind = -1;
                pendingPermissionTrack = -1;
            }
        } );
    }

    private boolean canWriteSettings()
    {
        // Settings.System.canWrite exists only from API 23; on older versions writing settings is
        // treated as allowed.
        return ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite( this ) : true );
    }

    /**
     * Called by the metadata callbacks. It clears the pending fetch at once, then on the UI thread
     * replaces the progress dialog with the info dialog. For metadata other than the empty
     * instance, the title gains the metadata description and a five-line status summary is built;
     * otherwise only the title and the track description are shown.
     */
    void showTrackInfo( final AudioItem track, final StreamMetadata metadata )
    {
        pendingTask = null;
        pendingAudioItem = null;
        if ( uiHandler != null )
        {
            uiHandler.post( new Runnable()
            {
                @Override
                public void run()
                {
                    removeDialog( 3 );
                    // The comparison with StreamMetadata.empty() is by reference.
                    if ( metadata != null && metadata != StreamMetadata.empty() )
                    {
                        String lineSep = System.getProperty( "line.separator" );

                        if ( metadata.getDescription().length() > 0 )
                        {
                            // Example: title "Intro" with description "Live" becomes "Intro", a
                            // blank line, then "Live".
                            trackInfoTitle = track.title + lineSep + lineSep + metadata.getDescription();
                        }
                        else
                        {
                            trackInfoTitle = track.title;
                        }

                        // One line each, joined by the platform line separator: online or offline
                        // status, current and unique listeners, peak listeners, maximum listeners,
                        // bitrate.
                        trackInfoShoutcast = getString( metadata.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline ) + lineSep + getString( R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners ) + lineSep + getString( R.string.metadata_peak_listeners, metadata.peakListeners ) + lineSep + getString( R.string.metadata_max_listeners, metadata.maxListeners ) + lineSep + getString( R.string.metadata_bitrate, metadata.bitrate );
                    }
                    else
                    {
                        trackInfoTitle = track.title;
                        trackInfoShoutcast = "";
                    }
                    // Artist, album and year are cleared, so onPrepareDialog hides their rows in
                    // this dialog.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = track.description;
                    trackInfoScrollY = 0;

                    showingTrackInfo = true;
                    showDialog( 2 );

                    // The analytics label records whether the uri differs from the last one marked
                    // invalid.
                    if ( isNewTrackInfo( track.uri ) )
                    {
                        Analytics.logDetail( "Audio", "Show Track Info", "Valid 7.html" );
                    }
                    else
                    {
                        Analytics.logDetail( "Audio", "Show Track Info", "Invalid 7.html" );
                    }

                }
            } );
        }
    }

    /**
     * A null uri counts as not new; any uri other than lastInvalidTrackInfoHtml counts as new.
     */
    private boolean isNewTrackInfo( String uri )
    {
        return uri != null && !uri.equals( lastInvalidTrackInfoHtml );
    }

    /**
     * Dialog 2 shows track info, and dialog 3 is the cancelable progress shown while metadata
     * loads. OK and cancel on dialog 2 both clear showingTrackInfo, so a recreated activity does
     * not load the playlist as if the dialog were open.
     */
    @Override
    protected Dialog onCreateDialog( int id )
    {
        Dialog dialog;

        switch ( id )
        {
            case 2:
            {
                LayoutInflater inflater = LayoutInflater.from( this );
                // Inflated without a parent because the AlertDialog hosts it; kept in
                // trackInfoView for onPrepareDialog and for saving the scroll offset.
                trackInfoView = inflater.inflate( R.layout.audio_track_info, null );

                dialog = new AlertDialog.Builder( this ).setTitle( R.string.track_info_dialog_title ).setView( trackInfoView ).setPositiveButton( android.R.string.ok, new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick( DialogInterface dialog, int which )
                    {
                        showingTrackInfo = false;
                    }
                } ).setOnCancelListener( new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel( DialogInterface dialog )
                    {
                        showingTrackInfo = false;
                    }
                } ).create();

                break;
            }
            case 3:
            {
                ProgressDialog progressDialog = new ProgressDialog( this );
                dialog = progressDialog;

                progressDialog.setMessage( getString( R.string.getting_track_info ) );
                progressDialog.setIndeterminate( true );
                progressDialog.setOnCancelListener( new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel( DialogInterface dialog )
                    {
                        // Cancelling the progress dialog cancels the running task and clears the
                        // item. removeDialog drops the managed dialog instead of keeping it for
                        // reuse.
                        if ( pendingTask != null )
                        {
                            pendingTask.cancel( true );
                            pendingTask = null;
                            pendingAudioItem = null;
                            removeDialog( 3 );
                        }
                    }
                } );

                break;
            }
            default:
                dialog = super.onCreateDialog( id );
        }

        return dialog;
    }

    /**
     * Runs on every showDialog. For dialog 2 it copies the prepared strings into the view, showing
     * each heading, divider line and text only when its string is non-empty. For dialog 3 it
     * starts the fetch for pendingAudioItem: stream metadata for live streams not marked invalid,
     * tag data from an asset file descriptor for asset tracks, and a remote read by uri otherwise.
     */
    @Override
    protected void onPrepareDialog( int id, Dialog dialog )
    {
        super.onPrepareDialog( id, dialog );

        switch ( id )
        {
            case 2:
            {
                if ( showingTrackInfo && trackInfoView != null )
                {
                    TextView textView;
                    View artistHeading;
                    View artistLine;
                    View albumHeading;
                    View albumLine;
                    View yearHeading;
                    View yearLine;
                    View shoutcastHeading;
                    View shoutcastLine;
                    View descriptionHeading;
                    View descriptionLine;

                    textView = ( TextView ) trackInfoView.findViewById( R.id.title_text );
                    if ( textView != null )
                    {
                        if ( trackInfoTitle != null && trackInfoTitle.length() > 0 )
                        {
                            textView.setText( trackInfoTitle );
                        }
                        else
                        {
                            // An empty title shows the track_has_no_title text instead of a blank
                            // line.
                            textView.setText( getString( R.string.track_has_no_title ) );
                        }
                    }

                    artistHeading = trackInfoView.findViewById( R.id.artist_heading );
                    artistLine = trackInfoView.findViewById( R.id.artist_line );
                    textView = ( TextView ) trackInfoView.findViewById( R.id.artist_text );
                    if ( trackInfoArtist != null && trackInfoArtist.length() > 0 )
                    {
                        if ( artistHeading != null )
                        {
                            artistHeading.setVisibility( View.VISIBLE );
                        }
                        if ( artistLine != null )
                        {
                            artistLine.setVisibility( View.VISIBLE );
                        }
                        if ( textView != null )
                        {
                            textView.setText( trackInfoArtist );
                            textView.setVisibility( View.VISIBLE );
                        }
                    }
                    else
                    {
                        if ( artistHeading != null )
                        {
                            artistHeading.setVisibility( View.GONE );
                        }
                        if ( artistLine != null )
                        {
                            artistLine.setVisibility( View.GONE );
                        }
                        if ( textView != null )
                        {
                            textView.setVisibility( View.GONE );
                        }
                    }

                    albumHeading = trackInfoView.findViewById( R.id.album_heading );
                    albumLine = trackInfoView.findViewById( R.id.album_line );
                    textView = ( TextView ) trackInfoView.findViewById( R.id.album_text );
                    if ( trackInfoAlbum != null && trackInfoAlbum.length() > 0 )
                    {
                        if ( albumHeading != null )
                        {
                            albumHeading.setVisibility( View.VISIBLE );
                        }
                        if ( albumLine != null )
                        {
                            albumLine.setVisibility( View.VISIBLE );
                        }
                        if ( textView != null )
                        {
                            textView.setText( trackInfoAlbum );
                            textView.setVisibility( View.VISIBLE );
                        }
                    }
                    else
                    {
                        if ( albumHeading != null )
                        {
                            albumHeading.setVisibility( View.GONE );
                        }
                        if ( albumLine != null )
                        {
                            albumLine.setVisibility( View.GONE );
                        }
                        if ( textView != null )
                        {
                            textView.setVisibility( View.GONE );
                        }
                    }

                    yearHeading = trackInfoView.findViewById( R.id.year_heading );
                    yearLine = trackInfoView.findViewById( R.id.year_line );
                    textView = ( TextView ) trackInfoView.findViewById( R.id.year_text );
                    if ( trackInfoYear != null && trackInfoYear.length() > 0 )
                    {
                        if ( yearHeading != null )
                        {
                            yearHeading.setVisibility( View.VISIBLE );
                        }
                        if ( yearLine != null )
                        {
                            yearLine.setVisibility( View.VISIBLE );
                        }
                        if ( textView != null )
                        {
                            textView.setText( trackInfoYear );
                            textView.setVisibility( View.VISIBLE );
                        }
                    }
                    else
                    {
                        if ( yearHeading != null )
                        {
                            yearHeading.setVisibility( View.GONE );
                        }
                        if ( yearLine != null )
                        {
                            yearLine.setVisibility( View.GONE );
                        }
                        if ( textView != null )
                        {
                            textView.setVisibility( View.GONE );
                        }
                    }

                    shoutcastHeading = trackInfoView.findViewById( R.id.shoutcast_heading );
                    shoutcastLine = trackInfoView.findViewById( R.id.shoutcast_line );
                    textView = ( TextView ) trackInfoView.findViewById( R.id.shoutcast_text );
                    if ( trackInfoShoutcast != null && trackInfoShoutcast.length() > 0 )
                    {
                        if ( shoutcastHeading != null )
                        {
                            shoutcastHeading.setVisibility( View.VISIBLE );
                        }
                        if ( shoutcastLine != null )
                        {
                            shoutcastLine.setVisibility( View.VISIBLE );
                        }
                        if ( textView != null )
                        {
                            textView.setText( trackInfoShoutcast );
                            textView.setVisibility( View.VISIBLE );
                        }
                    }
                    else
                    {
                        if ( shoutcastHeading != null )
                        {
                            shoutcastHeading.setVisibility( View.GONE );
                        }
                        if ( shoutcastLine != null )
                        {
                            shoutcastLine.setVisibility( View.GONE );
                        }
                        if ( textView != null )
                        {
                            textView.setVisibility( View.GONE );
                        }
                    }

                    descriptionHeading = trackInfoView.findViewById( R.id.description_heading );
                    descriptionLine = trackInfoView.findViewById( R.id.description_line );
                    textView = ( TextView ) trackInfoView.findViewById( R.id.description_text );
                    if ( trackInfoDescription != null && trackInfoDescription.length() > 0 )
                    {
                        if ( descriptionHeading != null )
                        {
                            descriptionHeading.setVisibility( View.VISIBLE );
                        }
                        if ( descriptionLine != null )
                        {
                            descriptionLine.setVisibility( View.VISIBLE );
                        }
                        if ( textView != null )
                        {
                            textView.setText( trackInfoDescription );
                            textView.setVisibility( View.VISIBLE );

                            // The scroll is posted so it runs after the new text is laid out;
                            // ScrollView clamps scrollTo to the content height known at the time
                            // of the call.
                            final ScrollView scrollView = ( ScrollView ) trackInfoView.findViewById( R.id.scrollview );
                            if ( scrollView != null )
                            {
                                scrollView.post( new Runnable()
                                {
                                    @Override
                                    public void run()
                                    {
                                        scrollView.scrollTo( 0, trackInfoScrollY );
                                    }
                                } );
                            }
                        }
                    }
                    else
                    {
                        if ( descriptionHeading != null )
                        {
                            descriptionHeading.setVisibility( View.GONE );
                        }
                        if ( descriptionLine != null )
                        {
                            descriptionLine.setVisibility( View.GONE );
                        }
                        if ( textView != null )
                        {
                            textView.setVisibility( View.GONE );
                        }
                    }
                }
                break;
            }
            case 3:
            {
                AudioItem track = pendingAudioItem;
                if ( track != null )
                {
                    // Live streams go through MediaLoader with a result listener; other tracks use
                    // a MetadataCallback with an asset or remote task.
                    if ( track.type.isLiveStream() )
                    {
                        if ( isNewTrackInfo( track.uri ) )
                        {
                            pendingAudioItem = track;
                            Audio39402ResultListener getTrackDataCallback = new Audio39402ResultListener( this, track );
                            MediaLoader shoutcastTask = new MediaLoader( getTrackDataCallback );
                            // pendingTask is set before execute so that cancelling the progress
                            // dialog, or onDestroy, can cancel the running task.
                            pendingTask = shoutcastTask;
                            shoutcastTask.execute( track.uri );
                        }
                        else
                        {
                            // A live stream whose uri was marked invalid skips the network fetch,
                            // and the dialog opens without a status section.
                            showTrackInfo( track, StreamMetadata.empty() );
                        }
                    }
                    else
                    {
                        pendingAudioItem = track;
                        MetadataCallback trackInfoCallback = new Audio39402MetadataCallback( this, track );
                        if ( track.isAsset() )
                        {
                            AssetTrackInfoTask task = new AssetTrackInfoTask( trackInfoCallback );
                            this.pendingTask = task;

                            try
                            {
                                String fileName = track.uri;

                                // Asset tracks sit under the playlist folder when one is set:
                                // folder "audio" and uri "a.mp3" open "audio/a.mp3", while a null
                                // or empty folder opens the uri as it is.
                                String albumUri = playlist != null ? playlist.folder : null;
                                if ( albumUri != null && !"".equals( albumUri ) )
                                {
                                    fileName = albumUri + "/" + fileName;
                                }
                                AssetFileDescriptor descriptor = getAssets().openFd( fileName );
                                task.execute( descriptor );

                            }
                            catch ( IOException exception )
                            {
                                // When the asset cannot be opened, the pending state is cleared
                                // and an error runnable is posted to the UI thread.
                                exception.printStackTrace();
                                pendingTask = null;
                                pendingAudioItem = null;
                                if ( uiHandler != null )
                                {
                                    uiHandler.post( new Audio39402ErrorRunnable( this, track ) );
                                }
                            }
                        }
                        else
                        {
                            RemoteMetadataTask task2 = new RemoteMetadataTask( trackInfoCallback );
                            this.pendingTask = task2;
                            task2.execute( track.uri );
                        }
                    }
                }
                else
                {
                    if ( uiHandler != null )
                    {
                        // With no pending item, a toast runnable is posted and the error is logged
                        // to analytics.
                        uiHandler.post( new Audio39402ToastRunnable( this ) );
                    }

                    Analytics.logDetail( "Audio", "Show Track Info", "Error (AudioItem null)" );
                }
                break;
            }
        }
    }

    /**
     * Only request code 50 is handled. If settings can now be written and a request is still
     * pending, the storage step continues; if they cannot be written, the request is dropped.
     */
    @Override
    protected void onActivityResult( int requestCode, int resultCode, Intent data )
    {
        switch ( requestCode )
        {
            case 50:
            {
                if ( canWriteSettings() )
                {
                    if ( pendingPermissionKind != -1 && pendingPermissionTrack != -1 )
                    {
                        ensureStoragePermissionAndSet( pendingPermissionKind, pendingPermissionTrack );
                    }
                }
                else
                {
                    pendingPermissionKind = -1;
                    pendingPermissionTrack = -1;
                }
                break;
            }
        }

        super.onActivityResult( requestCode, resultCode, data );
    }

    /**
     * A device counts as having telephony unless TelephonyManager reports PHONE_TYPE_NONE; a null
     * manager also counts as telephony.
     */
    private boolean hasTelephony()
    {
        TelephonyManager tm = ( TelephonyManager ) getSystemService( Context.TELEPHONY_SERVICE );
        if ( tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE )
        {
            return true;
        }

        return false;
    }

    /**
     * Checks, in order, that external storage is mounted, a playlist exists, the index is valid
     * and the item is not a live stream; each failure shows its own toast. SetRingtoneService does
     * the actual work and receives the item, the playlist folder and the RingtoneManager type.
     */
    private void setAsSound( int trackIndex, int ringtoneType )
    {
        AudioItem item = null;

        boolean ok = Environment.MEDIA_MOUNTED.equals( Environment.getExternalStorageState() );
        if ( ok )
        {
            if ( playlist != null )
            {
                if ( playlist.isValidIndex( trackIndex ) )
                {
                    item = playlist.getItem( trackIndex );
                }

                if ( item != null )
                {
                    if ( !item.type.isLiveStream() )
                    {
                        if ( hasTelephony() )
                        {
                            Intent service = new Intent( this, SetRingtoneService.class );
                            service.putExtra( "com.dalvitix.dev10.englishaudiobiblecev.SetRingtoneService.AUDIO_ITEM", item );
                            service.putExtra( "com.dalvitix.dev10.englishaudiobiblecev.SetRingtoneService.AUDIO_FOLDER", playlist.folder );
                            service.putExtra( "com.dalvitix.dev10.englishaudiobiblecev.SetRingtoneService.RINGTONE_TYPE", ringtoneType );
                            startService( service );
                        }
                        else
                        {
                            // Without telephony, ringtone requests are refused with a toast, while
                            // notification and alarm sounds are still set.
                            if ( ringtoneType == RingtoneManager.TYPE_RINGTONE )
                            {
                                Toast.makeText( this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG ).show();
                            }
                            else
                            {
                                Intent service = new Intent( this, SetRingtoneService.class );
                                service.putExtra( "com.dalvitix.dev10.englishaudiobiblecev.SetRingtoneService.AUDIO_ITEM", item );
                                service.putExtra( "com.dalvitix.dev10.englishaudiobiblecev.SetRingtoneService.AUDIO_FOLDER", playlist.folder );
                                service.putExtra( "com.dalvitix.dev10.englishaudiobiblecev.SetRingtoneService.RINGTONE_TYPE", ringtoneType );
                                startService( service );
                            }
                        }
                    }
                    else
                    {
                        Toast.makeText( this, getString( R.string.unable_to_set_live_stream, getSoundTypeName( ringtoneType ) ), Toast.LENGTH_LONG ).show();
                    }
                }
                else
                {
                    Toast.makeText( this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG ).show();
                }
            }
            else
            {
                Toast.makeText( this, R.string.error_no_playlist, Toast.LENGTH_LONG ).show();
            }
        }
        else
        {
            Toast.makeText( this, getString( R.string.unable_to_set_no_external_storage, getSoundTypeName( ringtoneType ) ), Toast.LENGTH_LONG ).show();
        }
    }

    /**
     * Accepts only the three RingtoneManager types used here. Any other code throws
     * IllegalArgumentException out of the toast calls in setAsSound.
     */
    private String getSoundTypeName( int code )
    {
        switch ( code )
        {
            case RingtoneManager.TYPE_RINGTONE:
                return getString( R.string.ringtone );
            case RingtoneManager.TYPE_NOTIFICATION:
                return getString( R.string.notification_sound );
            case RingtoneManager.TYPE_ALARM:
                return getString( R.string.alarm_sound );
            default:
                throw new IllegalArgumentException( "Invalid type: " + code );
        }
    }

    /**
     * Formats "title (album, artist, year)", leaving out missing parts, then appends the uri when
     * it is shareable. Example: title "Intro", artist "Choir", no album, year "2010" gives "Intro
     * (Choir, 2010)". Without a title only the uri is used, and the result is always wrapped in
     * listening_to, even when the label is empty.
     */
    private String buildTrackLabel( AudioItem item )
    {
        String message = "";
        if ( item != null )
        {
            String itemTitle = item.title;

            if ( itemTitle != null && itemTitle.length() > 0 )
            {
                String itemAlbum = item.album;
                String itemArtist = item.artist;
                String itemYear = item.year;

                boolean hasAlbum = ( itemAlbum != null && itemAlbum.length() > 0 );
                boolean hasArtist = ( itemArtist != null && itemArtist.length() > 0 );
                boolean hasYear = ( itemYear != null && itemYear.length() > 0 );

                if ( hasAlbum || hasArtist || hasYear )
                {
                    itemTitle += " ";

                    itemTitle += "(";
                    if ( hasAlbum )
                    {
                        itemTitle += itemAlbum;
                        if ( hasArtist )
                        {
                            itemTitle += ", " + itemArtist;
                        }
                        if ( hasYear )
                        {
                            itemTitle += ", " + itemYear;
                        }
                    }
                    else if ( hasArtist )
                    {
                        itemTitle += itemArtist;
                        if ( hasYear )
                        {
                            itemTitle += ", " + itemYear;
                        }
                    }
                    else if ( hasYear )
                    {
                        itemTitle += itemYear;
                    }
                    itemTitle += ")";
                }

                if ( item.hasShareableUri() )
                {
                    if ( itemTitle.length() > 0 )
                    {
                        itemTitle += " ";
                    }
                    itemTitle += item.uri;
                }

                message = itemTitle;
            }
            else
            {
                String itemUri = item.uri;

                if ( itemUri != null && itemUri.length() > 0 )
                {
                    message = item.uri;
                }
            }
        }

        return getString( R.string.listening_to, message );
    }

    /**
     * Play, pause and stop send the matching service action and return. Prev and next go to the
     * service only when it holds this playlist; otherwise they just move the local current index
     * and redraw the list. Shuffle toggles, and repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back
     * to OFF.
     */
    @Override
    public void onClick( View view )
    {
        if ( view != null )
        {
            Intent intent;

            switch ( view.getId() )
            {
                case R.id.play:
                    if ( audioService != null )
                    {
                        // Play hands the service this page's playlist first, so the play command
                        // always starts from this list even if the service held another one.
                        audioService.setPlaylist( playlist );
                        audioService.retryCount = 0;

                        intent = new Intent( audioService.getPlayAction(), null, this, audioService.getClass() );
                        // Without a playlist the play command targets index 0.
                        intent.putExtra( "com.dalvitix.dev10.englishaudiobiblecev.extra.TRACK_INDEX", ( playlist != null ? playlist.getCurrentIndex() : 0 ) );
                        intent.putExtra( "com.dalvitix.dev10.englishaudiobiblecev.extra.PLAYER_TYPE", 0 );
                        startService( intent );

                        getEventName();
                        getString( R.string.Audio39402_activity_title );
                        Analytics.logEvent( "Audio", "Play", "Audio39402" );
                        return;
                    }
                    break;
                case R.id.pause:
                    if ( audioService != null )
                    {
                        intent = new Intent( audioService.getPauseAction(), null, this, audioService.getClass() );
                        startService( intent );
                        return;
                    }
                    break;
                case R.id.stop:
                    if ( audioService != null )
                    {
                        intent = new Intent( audioService.getStopAction(), null, this, audioService.getClass() );
                        startService( intent );
                        return;
                    }
                    break;
                case R.id.prev:
                    if ( isCurrentPlaylistPlaying() )
                    {
                        intent = new Intent( audioService.getPreviousAction(), null, this, audioService.getClass() );
                        startService( intent );
                        return;
                    }
                    else if ( playlist != null )
                    {
                        playlist.previous();

                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if ( adapter != null )
                        {
                            adapter.notifyDataSetChanged();
                        }
                        return;
                    }
                    // Reached only with no playlist at all.
                    Toast.makeText( this, R.string.error_no_playlist, Toast.LENGTH_LONG ).show();
                    break;
                case R.id.next:
                    if ( isCurrentPlaylistPlaying() )
                    {
                        intent = new Intent( audioService.getNextAction(), null, this, audioService.getClass() );
                        startService( intent );
                        return;
                    }
                    else if ( playlist != null )
                    {
                        playlist.next( Playlist.AdvanceReason.MANUAL );

                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if ( adapter != null )
                        {
                            adapter.notifyDataSetChanged();
                        }
                        return;
                    }
                    Toast.makeText( this, R.string.error_no_playlist, Toast.LENGTH_LONG ).show();
                    break;
                case R.id.indicator_shuffle:
                {
                    if ( getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL )
                    {
                        applyShuffleMode( Playlist.ShuffleMode.SHUFFLE, getString( R.string.audio_shuffle_is_on ) );
                    }
                    else
                    {
                        applyShuffleMode( Playlist.ShuffleMode.SEQUENTIAL, getString( R.string.audio_shuffle_is_off ) );
                    }
                    break;
                }
                case R.id.indicator_repeat:
                {
                    Playlist.RepeatMode mode = getRepeatMode();

                    switch ( mode )
                    {
                        case OFF:
                        {
                            applyRepeatMode( Playlist.RepeatMode.ONE_TRACK, getString( R.string.repeating_current_song ) );
                            break;
                        }
                        case ONE_TRACK:
                        {
                            applyRepeatMode( Playlist.RepeatMode.ALL_TRACKS, getString( R.string.repeating_all_songs ) );
                            break;
                        }
                        case ALL_TRACKS:
                        {
                            applyRepeatMode( Playlist.RepeatMode.OFF, getString( R.string.repeat_is_off ) );
                            break;
                        }
                    }
                    break;
                }
            }
        }
    }

    /**
     * If the menu item does not exist yet, the flag makes onCreateOptionsMenu expand it once the
     * menu is built.
     */
    private void showRefreshAction()
    {
        if ( refreshMenuItem != null )
        {
            MenuItemCompat.expandActionView( refreshMenuItem );
            startProgressWhenReady = false;
        }
        else
        {
            startProgressWhenReady = true;
        }
    }

    /**
     * The deferred request is cleared even when no item exists, so a later menu build does not
     * start the spinner.
     */
    private void hideRefreshAction()
    {
        if ( refreshMenuItem != null )
        {
            MenuItemCompat.collapseActionView( refreshMenuItem );
        }

        startProgressWhenReady = false;
    }

    /**
     * Looks up the seek bar again. When the service holds this playlist, it syncs the maximum,
     * position, both times, the title and the play/pause buttons, and starts the one-second poller
     * while playing. Otherwise it disables seeking, resets everything to 0:00, shows no_track and
     * redraws the list.
     */
    private void refreshPlaybackUi()
    {
        seekBar = ( SeekBar ) findViewById( R.id.seekbar );
        if ( seekBar != null )
        {
            if ( audioService != null && isCurrentPlaylistPlaying() )
            {
                seekBar.setEnabled( true );

                if ( audioService.hasTrack() )
                {
                    seekBar.setMax( audioService.getDuration() );

                    // The title is overwritten only when no view is cached, no status was set, or
                    // the no_track placeholder is showing, so an error message set from a
                    // broadcast survives a refresh while the view stays cached.
                    if ( trackTitleView == null || statusText == null || statusText.equals( getString( R.string.no_track ) ) )
                    {
                        setTrackTitle( audioService.getNowPlayingText() );
                    }

                    int position = audioService.getCurrentPosition();
                    if ( position != -1 )
                    {
                        seekBar.setProgress( position );
                        setCurrentTimeText( TimeFormatter.format( position ) );
                    }
                    else
                    {
                        seekBar.setProgress( 0 );
                        setCurrentTimeText( "0:00" );
                    }

                    // A duration of -1 shows 0:00; otherwise the value in milliseconds is
                    // formatted, for example 125000 as 2:05 if TimeFormatter uses minutes and
                    // seconds.
                    int duration = audioService.getDuration();
                    if ( duration != -1 )
                    {
                        setTotalTimeText( TimeFormatter.format( duration ) );
                    }
                    else
                    {
                        setTotalTimeText( "0:00" );
                    }

                    if ( audioService.isPlaying() )
                    {
                        seekBar.postDelayed( progressUpdater, 1000 );
                    }
                }
                else
                {
                    seekBar.setProgress( 0 );
                }

                // A user drag seeks the service only when it holds this playlist, but the label
                // follows the thumb either way.
                seekBar.setOnSeekBarChangeListener( new SeekBar.OnSeekBarChangeListener()
                {
                    @Override
                    public void onProgressChanged( SeekBar seekBar, int progress, boolean fromUser )
                    {
                        if ( fromUser && audioService != null )
                        {
                            if ( isCurrentPlaylistPlaying() )
                            {
                                audioService.seekTo( progress );
                            }
                            setCurrentTimeText( TimeFormatter.format( progress ) );
                        }
                    }

                    @Override
                    public void onStartTrackingTouch( SeekBar seekBar )
                    {

                    }

                    @Override
                    public void onStopTrackingTouch( SeekBar seekBar )
                    {

                    }
                } );

                setControlsPlaying( audioService.isPlaying() );
            }
            else
            {
                seekBar.setEnabled( false );
                seekBar.setProgress( 0 );
                setControlsPlaying( false );
                setCurrentTimeText( "0:00" );
                setTotalTimeText( "0:00" );
                setTrackTitle( getString( R.string.no_track ) );

                startTitleBlink();

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if ( adapter != null )
                {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Asks the manager to read the saved JSON file, passing the maximum age. The outcome arrives
     * as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, and the second one triggers a full expansion.
     */
    private void loadPlaylist( long maxAgeMillis )
    {
        Intent loadIntent = new Intent( "com.dalvitix.dev10.englishaudiobiblecev.Audio39402.PlaylistManager.action.LOAD", null, this, Audio39402_PlaylistManager.class );
        loadIntent.putExtra( "com.dalvitix.dev10.englishaudiobiblecev.PlaylistManager.extra.FILENAME", "Audio39402_playlist.json" );
        loadIntent.putExtra( "com.dalvitix.dev10.englishaudiobiblecev.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis );
        startService( loadIntent );
    }

    /**
     * Background pass that reconciles each track's cache entry with the files on disk and with the
     * service's play state. It returns whether any row needs redrawing, and onPostExecute redraws
     * the list on the UI thread.
     */
    final class CacheSyncTask extends AsyncTask< Object, Object, Object >
    {
        /**
         * The owning activity; doInBackground reads its playlist and both service references.
         */
        Audio39402 activity;

        @Override
        protected Object doInBackground( Object... params )
        {
            boolean needsNotify = false;
            Playlist activityPlaylist = activity.playlist;

            if ( activityPlaylist != null && activity.audioCacheService != null )
            {
                boolean playOffline;
                boolean queueDownloads;

                String uri;
                boolean isCurrentPlaylist;
                AudioItem currentTrackItem;
                int trackCount;

                // Offline play gates every file-exists check below, so with it off no cached file
                // is counted as present.
                playOffline = CacheSettings.isCacheEnabled();
                queueDownloads = CacheSettings.isAutoDownloadEnabled();

                if ( activity.audioService != null )
                {
                    // With a service, the current item keeps the playing row marked, and PLAYING
                    // or STREAMING states left on other rows are demoted to STOPPED.
                    isCurrentPlaylist = activityPlaylist.isSamePlaylist( activity.audioService.getPlaylist() );

                    // AudioItem.empty() is used when the service holds another playlist, so
                    // isSameAs below matches no track.
                    currentTrackItem = AudioItem.empty();
                    if ( isCurrentPlaylist )
                    {
                        currentTrackItem = activity.audioService.getCurrentItem();
                    }

                    trackCount = activityPlaylist.size();

                    for ( int i = 0; i < trackCount; i++ )
                    {
                        // Checked on every track so cancel(true) from onStop ends the loop early.
                        if ( isCancelled() )
                        {
                            break;
                        }

                        AudioItem trackItem = activityPlaylist.getItem( i );
                        if ( trackItem != null )
                        {
                            String trackItemUri = trackItem.uri;
                            boolean isCurrentTrack = trackItem.isSameAs( currentTrackItem );

                            if ( activity.audioCacheService.isKnown( trackItemUri ) )
                            {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem( trackItemUri );

                                // A cached entry whose file is missing, or whose file is ignored
                                // because offline play is off, loses its cached flag. A DOWNLOADED
                                // entry is flagged cached if its file exists and otherwise reset
                                // to NONE.
                                if ( cacheItem.cached )
                                {
                                    boolean downloadExists;

                                    // Requires offline play enabled, a non-empty file name and an
                                    // existing file at the cache service's path for that name.
                                    downloadExists = ( playOffline && activity.audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 && ( new File( activity.audioCacheService.getFilePath( cacheItem.fileName ) ).exists() ) );

                                    if ( !downloadExists )
                                    {
                                        activity.audioCacheService.setFlag( trackItemUri, false );

                                        needsNotify = true;
                                    }
                                }
                                else if ( cacheItem.state == CacheItem.CacheState.DOWNLOADED )
                                {
                                    boolean downloadExists;
                                    downloadExists = ( playOffline && activity.audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 && ( new File( activity.audioCacheService.getFilePath( cacheItem.fileName ) ).exists() ) );

                                    if ( downloadExists )
                                    {
                                        activity.audioCacheService.setFlag( trackItemUri, true );
                                    }
                                    else
                                    {
                                        activity.audioCacheService.setState( trackItemUri, CacheItem.CacheState.NONE );
                                    }

                                    needsNotify = true;
                                }

                                // The state is read from the CacheItem fetched above, so changes
                                // made through the setters just before may not show here.
                                CacheItem.CacheState trackCacheState = cacheItem.state;

                                // Queued entries are downloaded only when auto-download is on and
                                // the track is downloadable and not a live stream.
                                if ( queueDownloads && trackCacheState == CacheItem.CacheState.QUEUED )
                                {
                                    if ( trackItem.isDownloadable() && !trackItem.type.isLiveStream() )
                                    {
                                        activity.audioCacheService.downloadFile( trackItem.uri );
                                    }
                                }
                                else if ( trackCacheState == CacheItem.CacheState.PLAYING || trackCacheState == CacheItem.CacheState.STREAMING )
                                {
                                    if ( !isCurrentPlaylist || !isCurrentTrack )
                                    {
                                        activity.audioCacheService.setState( trackItemUri, CacheItem.CacheState.STOPPED );

                                        needsNotify = true;
                                    }
                                }
                            }

                            // The service's current track gets STREAMING, PLAYING or PAUSED from
                            // the live player, set after the checks above.
                            if ( isCurrentPlaylist && isCurrentTrack )
                            {
                                if ( activity.audioService.isPlaying() )
                                {
                                    if ( activity.audioService.isStreaming() )
                                    {
                                        activity.audioCacheService.setState( trackItemUri, CacheItem.CacheState.STREAMING );
                                    }
                                    else
                                    {
                                        activity.audioCacheService.setState( trackItemUri, CacheItem.CacheState.PLAYING );
                                    }
                                    needsNotify = true;
                                }
                                else if ( activity.audioService.isPaused() )
                                {
                                    activity.audioCacheService.setState( trackItemUri, CacheItem.CacheState.PAUSED );

                                    needsNotify = true;
                                }
                            }
                        }
                    }
                }
                else
                {
                    // Without a service only the file checks run. continue skips the notify flag
                    // for entries that were consistent or in states other than cached or
                    // DOWNLOADED.
                    trackCount = activityPlaylist.size();

                    for ( int i = 0; i < trackCount; i++ )
                    {
                        if ( isCancelled() )
                        {
                            break;
                        }

                        AudioItem trackItem = activityPlaylist.getItem( i );
                        if ( trackItem != null )
                        {
                            uri = trackItem.uri;

                            if ( activity.audioCacheService.isKnown( uri ) )
                            {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem( uri );

                                if ( cacheItem.cached )
                                {
                                    boolean downloadExists;

                                    downloadExists = ( playOffline && activity.audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 && ( new File( activity.audioCacheService.getFilePath( cacheItem.fileName ) ).exists() ) );

                                    if ( !downloadExists )
                                    {
                                        activity.audioCacheService.setFlag( uri, false );
                                    }
                                    else
                                    {
                                        continue;
                                    }
                                }
                                else if ( cacheItem.state == CacheItem.CacheState.DOWNLOADED )
                                {
                                    boolean downloadExists;
                                    downloadExists = ( playOffline && activity.audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 && ( new File( activity.audioCacheService.getFilePath( cacheItem.fileName ) ).exists() ) );

                                    if ( downloadExists )
                                    {
                                        activity.audioCacheService.setFlag( uri, true );
                                    }
                                    else
                                    {
                                        activity.audioCacheService.setState( uri, CacheItem.CacheState.NONE );
                                    }
                                }
                                else
                                {
                                    continue;
                                }

                                needsNotify = true;
                            }
                        }
                    }
                }
            }
            else if ( activity.playlist != null )
            {
                AudioCacheService service = activity.audioCacheService;
            }

            return new Boolean( needsNotify );
        }

        @Override
        protected void onPostExecute( Object needsNotification )
        {
            // The adapter is redrawn only when something changed and the task was not cancelled.
            boolean found = ( ( Boolean ) needsNotification ).booleanValue();
            if ( !isCancelled() && found )
            {
                if ( activity.recyclerView != null )
                {
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                    if ( adapter != null )
                    {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }

        @Override
        protected void onCancelled()
        {
        }
    }

    /**
     * Passes the current playlist through the manager's static setter and asks it to write
     * Audio39402_playlist.json; the PLAYLIST_SAVED reply needs no handling here.
     */
    private void savePlaylist()
    {
        Intent saveIntent = new Intent( "com.dalvitix.dev10.englishaudiobiblecev.Audio39402.PlaylistManager.action.SAVE", null, this, Audio39402_PlaylistManager.class );

        saveIntent.putExtra( "com.dalvitix.dev10.englishaudiobiblecev.PlaylistManager.extra.FILENAME", "Audio39402_playlist.json" );
        Audio39402_PlaylistManager.setLoadedPlaylist( playlist );

        startService( saveIntent );
    }

    private void setControlsPlaying( boolean isPlaying )
    {

        // Playing is forced false when the service holds another playlist, so this page shows
        // pause only for audio from its own list.
        isPlaying = ( isPlaying && isCurrentPlaylistPlaying() );

        if ( playButton == null )
        {
            playButton = ( ImageButton ) findViewById( R.id.play );
        }

        if ( playButton != null )
        {
            if ( isPlaying )
            {
                playButton.setVisibility( View.GONE );
            }
            else
            {
                playButton.setVisibility( View.VISIBLE );
            }
        }
        if ( pauseButton == null )
        {
            pauseButton = ( ImageButton ) findViewById( R.id.pause );
        }

        if ( pauseButton != null )
        {
            if ( isPlaying )
            {
                pauseButton.setVisibility( View.VISIBLE );
            }
            else
            {
                pauseButton.setVisibility( View.GONE );
            }
        }
    }

    /**
     * Shuffle on is shown by tinting the icon with the primary color. SEQUENTIAL and any other
     * mode reset the icon and use the secondary tint.
     */
    private void setShuffleIndicator( Playlist.ShuffleMode shuffleMode )
    {
        ImageButton imageButton = ( ImageButton ) findViewById( R.id.indicator_shuffle );
        if ( imageButton != null )
        {
            switch ( shuffleMode )
            {
                case SEQUENTIAL:
                    imageButton.setImageDrawable( getResources().getDrawable( R.drawable.ic_shuffle_black_24dp ) );
                    imageButton.setColorFilter( colorSecondary, PorterDuff.Mode.SRC_IN );
                    break;
                case SHUFFLE:
                    imageButton.setColorFilter( colorPrimary, PorterDuff.Mode.SRC_IN );
                    break;
                default:
                    imageButton.setImageDrawable( getResources().getDrawable( R.drawable.ic_shuffle_black_24dp ) );
                    imageButton.setColorFilter( colorSecondary, PorterDuff.Mode.SRC_IN );
                    break;
            }
        }
    }

    /**
     * ONE_TRACK switches to the repeat-one icon. ONE_TRACK and ALL_TRACKS get the primary tint,
     * OFF the secondary. In ALL_TRACKS the second setColorFilter replaces the first.
     */
    private void setRepeatIndicator( Playlist.RepeatMode repeatMode )
    {
        ImageView imageView = ( ImageView ) findViewById( R.id.indicator_repeat );
        if ( imageView != null )
        {
            switch ( repeatMode )
            {
                case OFF:
                    imageView.setImageDrawable( getResources().getDrawable( R.drawable.ic_repeat_black_24dp ) );
                    imageView.setColorFilter( colorSecondary, PorterDuff.Mode.SRC_IN );
                    break;
                case ONE_TRACK:
                    imageView.setImageDrawable( getResources().getDrawable( R.drawable.ic_repeat_one_black_24dp ) );
                    imageView.setColorFilter( colorPrimary, PorterDuff.Mode.SRC_IN );
                    break;
                case ALL_TRACKS:
                    imageView.setImageDrawable( getResources().getDrawable( R.drawable.ic_repeat_black_24dp ) );
                    imageView.setColorFilter( ThemeUtils.getAttributeColor( this, R.attr.colorPrimary ) );
                    imageView.setColorFilter( colorPrimary, PorterDuff.Mode.SRC_IN );
                    break;
                default:
                    imageView.setImageDrawable( getResources().getDrawable( R.drawable.ic_repeat_black_24dp ) );
                    imageView.setColorFilter( colorSecondary, PorterDuff.Mode.SRC_IN );
                    break;
            }
        }
    }


    @Override
    protected final String getActivityType()
    {
        return "Audio";
    }

    /**
     * Null or empty messages show nothing.
     */
    private void showToast( String message )
    {
        if ( message != null && message.length() > 0 )
        {
            if ( toast == null )
            {
                toast = Toast.makeText( this, "", Toast.LENGTH_SHORT );
            }

            if ( toast != null )
            {
                toast.setText( message );
                toast.show();
            }
        }
    }

    /**
     * The label is looked up lazily and cached; the call does nothing if the layout has no such
     * view.
     */
    private void setTotalTimeText( String message )
    {
        if ( totalTimeView == null )
        {
            totalTimeView = ( TextView ) findViewById( R.id.time_total );
        }

        if ( totalTimeView != null )
        {
            totalTimeView.setText( message );
        }
    }

    private void setCurrentTimeText( String message )
    {
        if ( currentTimeView == null )
        {
            currentTimeView = ( TextView ) findViewById( R.id.time_current );
        }

        if ( currentTimeView != null )
        {
            currentTimeView.setText( message );
        }
    }

    /**
     * statusText is updated even when the view cannot be found, so the saved instance state holds
     * the last requested title.
     */
    private void setTrackTitle( String message )
    {
        statusText = message;

        if ( trackTitleView == null )
        {
            trackTitleView = ( TextView ) findViewById( R.id.track_title );
        }

        if ( trackTitleView != null )
        {
            trackTitleView.setText( message );
        }
    }

    /**
     * Stops the blink timer and makes the time label visible again. It does nothing until
     * currentTimeView has been looked up.
     */
    private void startTitleBlink()
    {
        if ( titleBlinkHandler != null && currentTimeView != null )
        {
            titleBlinkHandler.stop();
            currentTimeView.setVisibility( View.VISIBLE );
        }
    }


    @Override
    protected void onUserLeaveHint()
    {
    }

    /**
     * Handles the manager's results. A loaded or expanded playlist replaces the local one while
     * keeping the saved modes, is reconciled with the service, and redraws the list. A failed load
     * starts an expansion, and a failed expansion only stops the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive( Context context, Intent intent )
        {
            String what = intent.getAction();

            if ( "com.dalvitix.dev10.englishaudiobiblecev.Audio39402.PlaylistManager.broadcast.PLAYLIST_LOADED".equals( what ) )
            {
                // Evaluated before playlist is replaced, so it compares the service with the
                // page's previous list; the service is updated when it has no playlist or held
                // that previous list.
                boolean updateService = ( audioService != null && ( audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist( playlist ) ) );
                Playlist.RepeatMode repeat = getRepeatMode();
                Playlist.ShuffleMode shuffle = getShuffleMode();

                Playlist loaded = Audio39402_PlaylistManager.getLoadedPlaylist();
                if ( loaded != null )
                {
                    playlist = loaded;
                    playlist.repeatMode = repeat;
                    playlist.shuffleMode = shuffle;

                    adoptPlaylist( playlist );

                    refreshPlaylistView();
                    setShuffleIndicator( getShuffleMode() );
                    setRepeatIndicator( getRepeatMode() );
                    // A freshly loaded list is saved straight back through the manager; the
                    // expanded branch relies on SAVE_AFTER_EXPANDING instead.
                    savePlaylist();

                    if ( updateService )
                    {
                        audioService.setPlaylist( playlist );
                        audioService.retryCount = 0;
                    }

                    // Done after the service has the new list, so the controls reflect the
                    // reconciled state.
                    refreshPlaybackUi();

                    if ( audioService != null && isCurrentPlaylistPlaying() )
                    {

                        if ( audioService.getState()
                                == AudioService.PlaybackState.Paused )
                        {
                            if ( titleBlinkHandler != null )
                            {
                                titleBlinkHandler.start();
                            }
                        }
                    }
                }
            }
            else if ( "com.dalvitix.dev10.englishaudiobiblecev.Audio39402.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals( what ) )
            {
                // A missing or too old saved playlist falls back to a full expansion.
                expandPlaylist();
            }
            else if ( "com.dalvitix.dev10.englishaudiobiblecev.Audio39402.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals( what ) )
            {
                boolean updateService = ( audioService != null && ( audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist( playlist ) ) );
                Playlist.RepeatMode repeat = getRepeatMode();
                Playlist.ShuffleMode shuffle = getShuffleMode();

                Playlist loaded = Audio39402_PlaylistManager.getLoadedPlaylist();
                if ( loaded != null )
                {
                    playlist = loaded;
                    playlist.repeatMode = repeat;
                    playlist.shuffleMode = shuffle;

                    adoptPlaylist( playlist );

                    refreshPlaylistView();
                    setShuffleIndicator( getShuffleMode() );
                    setRepeatIndicator( getRepeatMode() );

                    if ( updateService )
                    {
                        audioService.setPlaylist( playlist );
                        audioService.retryCount = 0;
                    }
                }
                // Runs even when no playlist was handed over, so the spinner always stops on an
                // expanded broadcast.
                hideRefreshAction();
            }
            else if ( "com.dalvitix.dev10.englishaudiobiblecev.Audio39402.PlaylistManager.broadcast.PLAYLIST_SAVED".equals( what ) )
            {
            }
            else if ( "com.dalvitix.dev10.englishaudiobiblecev.Audio39402.PlaylistManager.broadcast.ERROR".equals( what ) )
            {
                String statusValue = intent.getStringExtra( "com.dalvitix.dev10.englishaudiobiblecev.PlaylistManager.extra.STATUS" );
                if ( statusValue != null )
                {
                    // valueOf throws when the extra holds a name that PlaylistStatus does not
                    // define.
                    PlaylistStatus status = PlaylistStatus.valueOf( statusValue );

                    switch ( status )
                    {
                        case ERROR_SAVING:
                        {
                            break;
                        }
                        case ERROR_LOADING:
                        {
                            break;
                        }
                        case ERROR_EXPANDING:
                        {
                            hideRefreshAction();
                            break;
                        }
                    }
                }
            }
        }

        /**
         * Moves the service onto the new playlist while keeping its place. When the service's list
         * does not match this page's list but is the same playlist, the current index carries
         * over. If that index no longer points at the playing item, it is found by item and then
         * by uri. A service on an unrelated playlist is left alone.
         */
        private void adoptPlaylist( Playlist newPlaylist )
        {
            Playlist currentPlaylist = newPlaylist;

            if ( audioService != null && currentPlaylist != null )
            {
                Playlist servicePlaylist = audioService.getPlaylist();
                int trackIndex = -1;
                if ( servicePlaylist != null )
                {
                    Playlist.checkState();

                    // Called from onReceive after the field is assigned, so playlist and
                    // newPlaylist are the same object here.
                    if ( !servicePlaylist.matches( playlist ) )
                    {
                        if ( !servicePlaylist.isSamePlaylist( currentPlaylist ) )
                        {
                            return;
                        }

                        trackIndex = servicePlaylist.getCurrentIndex();
                        if ( trackIndex == -1 || !AudioItem.areSame( servicePlaylist.getItem( trackIndex ), audioService.getCurrentItem() ) )
                        {
                            AudioItem currentItem = audioService.getCurrentItem();
                            if ( currentItem != null )
                            {
                                trackIndex = currentPlaylist.indexOf( currentItem );
                                if ( trackIndex == -1 )
                                {
                                    // Example: the playing item moved from index 3 to 5 in the
                                    // expanded list, so indexOf or indexOfUri returns 5 and that
                                    // index becomes current.
                                    trackIndex = currentPlaylist.indexOfUri( currentItem.uri );
                                }
                            }
                            else
                            {
                                trackIndex = -1;
                            }
                        }

                        if ( currentPlaylist.isValidIndex( trackIndex ) )
                        {
                            currentPlaylist.setCurrentIndex( trackIndex );
                        }
                    }

                    // The player state is copied whenever the service has a playlist, even when
                    // the index was not changed.
                    currentPlaylist.playerState = audioService.getState();
                }

                audioService.setPlaylist( currentPlaylist );
                audioService.retryCount = 0;
            }
        }

    }

    /**
     * Ignores every broadcast while the service holds another playlist. Otherwise it mirrors the
     * state, position, now-playing text and errors into the controls, and redraws the list after a
     * state change.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive( Context context, Intent intent )
        {
            String action = intent.getAction();
            boolean isCurrentPlaylist = isCurrentPlaylistPlaying();

            if ( !isCurrentPlaylist )
            {
                return;
            }

            if ( "com.dalvitix.dev10.englishaudiobiblecev.broadcast.STATE_CHANGED".equals( action ) )
            {
                String stateName = intent.getStringExtra( "com.dalvitix.dev10.englishaudiobiblecev.extra.STATE" );
                intent.getIntExtra( "com.dalvitix.dev10.englishaudiobiblecev.extra.PLAYER_TYPE", 0 );

                // valueOf throws IllegalArgumentException on an unknown state name and
                // NullPointerException when the extra is missing.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf( stateName );
                switch ( state )
                {
                    // Preparing shows pause right away and resets the position, before any audio
                    // has started.
                    case Preparing:
                    {
                        if ( audioService != null )
                        {
                            setTrackTitle( audioService.getNowPlayingText() );
                        }
                        setControlsPlaying( true );
                        startTitleBlink();

                        if ( seekBar != null )
                        {
                            seekBar.setProgress( 0 );
                        }
                        setCurrentTimeText( "0:00" );

                        break;
                    }
                    case Playing:
                    {
                        refreshPlaybackUi();
                        setControlsPlaying( true );
                        startTitleBlink();
                        break;
                    }
                    // Only Paused starts the blink; every other state stops it through
                    // startTitleBlink.
                    case Paused:
                    {
                        setControlsPlaying( false );

                        if ( titleBlinkHandler != null )
                        {
                            titleBlinkHandler.start();
                        }

                        break;
                    }
                    case Stopped:
                    {
                        if ( seekBar == null )
                        {
                            // The seek bar may have been nulled in onStop, so it is looked up
                            // again before reset.
                            seekBar = ( SeekBar ) findViewById( R.id.seekbar );
                        }
                        if ( seekBar != null )
                        {
                            seekBar.setProgress( 0 );
                        }

                        setCurrentTimeText( "0:00" );
                        setControlsPlaying( false );

                        startTitleBlink();

                        // On stop the title is blanked unless the no_track placeholder is showing.
                        if ( statusText != null && !statusText.equals( getString( R.string.no_track ) ) )
                        {
                            setTrackTitle( "" );
                        }
                        break;
                    }
                }

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if ( adapter != null )
                {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ( "com.dalvitix.dev10.englishaudiobiblecev.broadcast.POSITION_CHANGED".equals( action ) )
            {
                if ( seekBar != null )
                {
                    int position = intent.getIntExtra( "com.dalvitix.dev10.englishaudiobiblecev.extra.SEEK_POSITION", 0 );

                    // The broadcast position is in the same units as the service's
                    // getCurrentPosition, so the seek bar and the label stay consistent with the
                    // poller.
                    seekBar.setProgress( position );
                    setCurrentTimeText( TimeFormatter.format( position ) );
                }
            }
            else if ( "com.dalvitix.dev10.englishaudiobiblecev.broadcast.NOW_PLAYING_TEXT_CHANGED".equals( action ) )
            {
                String message = intent.getStringExtra( "com.dalvitix.dev10.englishaudiobiblecev.extra.NOW_PLAYING_TEXT" );

                // Empty text becomes no_track. While the service is stopped, new text is replaced
                // by an empty title unless no_track is currently shown.
                if ( message == null || message.length() == 0 )
                {
                    message = getString( R.string.no_track );
                }
                else if ( audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped )
                {
                    if ( statusText != null && !statusText.equals( getString( R.string.no_track ) ) )
                    {
                        message = "";
                    }
                }

                setTrackTitle( message );
            }
            else if ( "com.dalvitix.dev10.englishaudiobiblecev.broadcast.TRACK_CHANGED".equals( action ) )
            {
            }
            else if ( "com.dalvitix.dev10.englishaudiobiblecev.broadcast.ERROR".equals( action ) )
            {
                String message = intent.getStringExtra( "com.dalvitix.dev10.englishaudiobiblecev.extra.ERROR_MESSAGE" );

                if ( message != null )
                {
                    // An error replaces the title. A later refreshPlaybackUi keeps it while the
                    // title view stays cached, because the text is not no_track.
                    setTrackTitle( message );
                }
            }
        }
    }


    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive( Context context, Intent intent )
        {
        }
    }

    /**
     * Registered in onStart for the ringtone service's success and error broadcasts; both branches
     * take no action.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive( Context context, Intent intent )
        {
            String what = intent.getAction();

            if ( "com.dalvitix.dev10.englishaudiobiblecev.SetRingtoneService.RINGTONE_SET".equals( what ) )
            {
            }
            else if ( "com.dalvitix.dev10.englishaudiobiblecev.SetRingtoneService.ERROR".equals( what ) )
            {
            }
        }
    }
}

/*
 * Runs an audio playlist screen: it shows a playlist in a RecyclerView and turns the user's play,
 * pause, seek, skip, shuffle and repeat actions into intents for a bound AudioService. In onStart
 * it binds the service and registers three local broadcast receivers, and onStop undoes both.
 * Through those receivers the service reports playback state, position and now-playing text, and
 * Audio39389_PlaylistManager reports playlists it has loaded, expanded or failed to handle. When
 * the track resources describe an expandable playlist, loading, expanding and saving go through
 * that manager service. In every other case the playlist is built directly from array resources in
 * onCreate. Shuffle and repeat modes are stored in a named SharedPreferences file and the list
 * scroll position in the activity's own preferences, and menus, icons and new playlists all read
 * them back.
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
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.dalvitix.dev10.englishaudiobiblecev.Playlist.RepeatMode;
import com.dalvitix.dev10.englishaudiobiblecev.Playlist.ShuffleMode;

import java.io.File;
import java.io.IOException;

/**
 * Serves as the click listener for the transport buttons and as both adapter callbacks, so
 * updatePlaylistView passes this same instance to the PlaylistAdapter constructor three times.
 */
public class Audio39389 extends AndromoActivity  implements View.OnClickListener, PlaylistAdapter.ContextMenuCreator, PlaylistAdapter.ItemClickListener
{
    private static boolean enabled = true;
    /**
     * A single static instance shared by every instance of this activity; isHelperEnabled asks it
     * about this activity under the key "none".
     */
    private static ActivityHelper activityHelper = new ActivityHelper();

    /**
     * Passed to PlaybackLabels.getLabel to build fallback share text when neither the service nor
     * the playlist gives anything to share.
     */
    int selectedIndex = -1;

    /**
     * These two fields carry a permission request across dialogs, the system settings screen and
     * onRequestPermissionsResult. The type is 1 for ringtone, 2 for notification sound and 3 for
     * alarm sound, paired with the track index the request is for. -1 in both means nothing is
     * pending, and every exit from the flow resets both to -1.
     */
    private int pendingPermissionType = -1;
    private int pendingTrackIndex = -1;
    /**
     * Read again from PodcastPreferences on every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * Created once by showToast and reused afterwards, so quick taps on shuffle or repeat replace
     * the text of one toast instead of stacking several.
     */
    private Toast toast = null;
    /**
     * Background colour of the music controls bar, set only when applyThemeColors gets a value
     * other than -1.
     */
    private int musicControlsColor;
    /**
     * Until applyToolbarColors runs, these two fields hold the same starting value. When the
     * toolbar theme attribute cannot be resolved and no colour is passed in, activeColor keeps its
     * previous value.
     */
    private int activeColor = -536870913;
    private int inactiveColor = -536870913;
    /**
     * bindRequested stops onStart from binding a second time while a bind is still pending.
     * serviceBound turns true only in onServiceConnected. onStop unbinds only when serviceBound is
     * true, and then clears both flags.
     */
    private boolean serviceBound = false;
    private boolean bindRequested = false;
    /**
     * These flags gate both the context menu entries and their handlers. With the values given
     * here, only the share entries are offered.
     */
    private boolean ringtoneEnabled = false;
    private boolean notificationSoundEnabled = false;
    private boolean alarmSoundEnabled = false;
    private boolean shareEnabled = true;
    private boolean shareMenuEnabled = true;
    /**
     * Holds the last text passed to setTrackTitle and is saved across recreation. Other code
     * compares it with the no_track string to decide whether fresh now-playing text may replace
     * the title.
     */
    private String statusText;

    /**
     * Set from the binder in onServiceConnected and cleared in onDestroy. It can be null in
     * between, so each use either null-checks it or goes through isPlayingPlaylist.
     */
    private AudioService audioService;
    /**
     * A non-null receiver means it is registered with broadcastManager. onStop unregisters each
     * receiver and sets the field back to null, so the next onStart registers a fresh one.
     */
    private AudioServiceReceiver audioReceiver;
    private boolean cacheBound;
    /**
     * Null while the cache service is not connected. The download and delete actions then fall
     * back to starting AudioCacheService with explicit intents.
     */
    private AudioCacheService audioCacheService;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private LocalBroadcastManager broadcastManager;
    /**
     * Cancelled and released in onStop.
     */
    private CacheSyncTask cacheTask;
    /**
     * Inflated by onCreateDialog for dialog 2. onPrepareDialog fills it, and onSaveInstanceState
     * reads its scroll offset from it.
     */
    private View trackInfoView;
    /**
     * Together with the track info strings below, this holds the content of the track info dialog.
     * The fields are written to the saved state bundle so that a recreated activity can rebuild
     * the dialog with the same text and scroll position.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The item whose info is being fetched or is about to be. The context menu sets it before
     * showDialog(3), onPrepareDialog(3) reads it, and it is cleared when the result arrives or the
     * progress dialog is cancelled.
     */
    AudioItem pendingItem;
    /**
     * The fetch currently running. onDestroy cancels it, and so does cancelling the progress
     * dialog.
     */
    TrackInfoTask trackInfoTask;
    /**
     * volatile makes writes to this field visible to all threads. isNewTrackInfo compares a live
     * stream's URI with it to choose between fetching stream metadata and showing only the title.
     */
    volatile String lastInvalidHtml;
    /**
     * Flipped on every blink tick to alternate the current-time label between visible and
     * invisible.
     */
    private boolean titleBlinkOn = false;
    /**
     * Created with the looper of the thread that constructs the activity, which is the main
     * thread, so work posted from fetch callbacks runs where views and dialogs may be touched.
     */
    private final Handler handler = new Handler();
    /**
     * True when the track resources describe a playlist that must be loaded or expanded through
     * Audio39389_PlaylistManager. It decides whether onStop saves the playlist and whether
     * onRestart reloads it.
     */
    private boolean playlistExpandable;
    /**
     * Asks for playback of track 0 once both the playlist and the service are ready.
     * onServiceConnected and updatePlaylistView consume it, whichever first finds both present.
     */
    private boolean pendingAutoPlay;
    /**
     * Set in onRetainCustomNonConfigurationInstance and cleared again in onPause.
     */
    private boolean configurationChanging;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * Null until onCreateOptionsMenu runs, and also when the refresh action has been removed. In
     * that case startRefreshAnimation can only record the request in startProgressWhenReady.
     */
    private MenuItem refreshMenuItem;

    /**
     * Records that the refresh spinner was requested before the menu existed. onCreateOptionsMenu
     * then starts it, and the flag survives recreation through the saved state.
     */
    private boolean startProgressWhenReady;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item. It is true only for expandable
     * playlists.
     */
    private boolean needRefreshAction;
    /**
     * True while the track info dialog is open. Its OK button and cancel listener reset it, and it
     * is saved so a recreated activity knows to restore the dialog contents.
     */
    boolean showingTrackInfo;

    /**
     * The display rotation recorded at creation, or -1 when no display was available.
     */
    private int displayRotation = -1;

    /**
     * The list this screen shows. It can be a different object from the service's playlist.
     * isSamePlaylist decides whether the service is playing this list, and onServiceConnected and
     * the playlist receivers swap in the instance that both sides should share.
     */
    private Playlist playlist;
    /**
     * The track requested by the AutoPlayTrack extra on a fresh launch; -1 means none. It is
     * played and reset once both the playlist and the service are available.
     */
    private int pendingAutoPlayTrack = -1;
    /**
     * Cleared when the cache service disconnects.
     */
    private TrackInfoTask metadataLoader;
    /**
     * These views are looked up lazily and cached. onStop clears seekBar and trackTitleView so
     * they are looked up again on the next start.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * When the audio service connects, this connection decides which Playlist instance the service
     * and the activity will share. It then plays any pending autoplay request and syncs the
     * shuffle and repeat icons.
     */
    private ServiceConnection serviceConnection = new ServiceConnection()
    {
        @Override
        public final void onServiceConnected( final ComponentName name, final IBinder service )
        {
            // The value returned by get() may be null, which is why audioService is null-checked
            // before every use below.
            audioService = (AudioService)((ServiceBinder)service).service.get();
            serviceBound = true;

            // Runs before the playlist is shared so the controls first reflect whatever the
            // service was already doing. The seek bar is enabled only when the service is playing
            // this same list.
            updateControls();

            // When reconnecting to a service that is paused on this list, restarts the blinking
            // time label that onStop stopped.
            if( audioService != null && isPlayingPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused )
            {
                if( blinkHelper != null )
                    blinkHelper.start();
            }

            if( playlist != null && audioService != null )
            {
                Playlist playerPlaylist = audioService.getPlaylist();

                // A service with no list, or an empty one, takes this activity's list. Retries are
                // reset and autoplay is turned off, so binding alone never starts playback.
                if( playerPlaylist == null || playerPlaylist.size() == 0 )
                {
                    audioService.setPlaylist( playlist );
                    audioService.retryCount = 0;
                    audioService.setAutoPlay( false );
                }
                else if( playlist.isSamePlaylist( playerPlaylist ) )
                {
                    // Reached when the service already holds the same playlist. The activity
                    // adopts the service's instance and hands it to the adapter, so index and
                    // state changes made by the service show in the rows.
                    playlist = playerPlaylist;

                    audioService.retryCount = 0;
                    audioService.setAutoPlay( false );

                    PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();

                    if( adapter != null )
                        adapter.setPlaylist( playerPlaylist );
                }

                // A track named by the launch intent takes priority over plain autoplay of track
                // 0. Both requests are then cleared, so a later reconnect does not start playback
                // again. For example, AutoPlayTrack 3 calls playTrack(3) and leaves
                // pendingAutoPlayTrack at -1.
                if( pendingAutoPlayTrack >= 0 )
                {
                    playTrack( pendingAutoPlayTrack );
                    pendingAutoPlayTrack = -1;
                    pendingAutoPlay = false;
                }
                else if( pendingAutoPlay )
                {
                    playTrack( 0 );
                    pendingAutoPlay = false;
                }
            }

            // The icons come from the saved preferences rather than from the service, because
            // getPlaylistMode and getRepeatMode read the preferences first.
            updateShuffleIcon( getPlaylistMode() );
            updateRepeatIcon( getRepeatMode() );
        }

        @Override
        public final void onServiceDisconnected( ComponentName name )
        {
            // audioService is left as it is here; only the bound flag drops, so the next onStart
            // binds again.
            serviceBound = false;
        }
    };

    /**
     * On connect this merges entries from audio_cache.dat into the cache service, then selects
     * Audio39389_cache.dat, in that order.
     */
    private ServiceConnection cacheConnection = new ServiceConnection()
    {
        @Override
        public final void onServiceConnected( final ComponentName name, final IBinder service )
        {
            audioCacheService = (AudioCacheService)((ServiceBinder)service).service.get();
            cacheBound = true;

            audioCacheService.loadAndMerge( "audio_cache.dat" );
            audioCacheService.selectCacheFile( "Audio39389_cache.dat" );
        }

        @Override
        public final void onServiceDisconnected( ComponentName name )
        {
            // metadataLoader is dropped together with the connection.
            cacheBound = false;
            metadataLoader = null;
        }
    };

    /**
     * Each tick flips the current-time label between visible and invisible, so a paused track
     * shows a blinking position. stopBlink and onStop stop the timer and make the label visible
     * again.
     */
    private BlinkTimer blinkHelper = new BlinkTimer( new Runnable()
    {
        @Override
        public final void run()
        {
            if( currentTimeView != null )
            {
                // The first tick hides the label, because titleBlinkOn starts false; the next tick
                // shows it, and so on.
                if( titleBlinkOn )
                    currentTimeView.setVisibility( View.VISIBLE );
                else
                    currentTimeView.setVisibility( View.INVISIBLE );

                titleBlinkOn = !titleBlinkOn;
            }
        }
    } );

    /**
     * Updates the seek bar and the elapsed-time label from the service's position. It re-posts
     * itself after 1000 ms only while the service reports isPlaying, so pausing or stopping ends
     * the loop. updateControls posts it again when playback is running.
     */
    private Runnable progressRunnable = new Runnable()
    {
        @Override
        public final void run()
        {
            if( audioService != null )
            {
                if( seekBar != null )
                {
                    // getCurrentPosition returns -1 when there is no position. In that case the
                    // else branch labels the time 0:00 instead of formatting it.
                    int position = audioService.getCurrentPosition();

                    if( position != -1 )
                    {
                        seekBar.setProgress( position );
                        setCurrentTime( TimeFormatter.format( position ) );
                    }
                    else
                    {
                        seekBar.setProgress( position );
                        setCurrentTime( "0:00" );
                    }

                    if( audioService.isPlaying() )
                        seekBar.postDelayed( progressRunnable, 1000 );
                }
            }
        }
    };

    @Override
    protected final boolean isHelperEnabled()
    {
        // Passes this activity and the key "none" to the shared helper.
        return activityHelper.isEnabled( this, "none" );
    }

    @Override
    public final String[] getActivityClasses()
    {
        // The activity class names come from the activity_000_classes string array resource.
        return getResources().getStringArray( R.array.activity_000_classes );
    }

    @Override
    protected final String getActivityTitle()
    {
        return getString( R.string.Audio39389_activity_title );
    }

    @Override
    protected final void setContentLayout()
    {
        // audio_main must contain the music_controls stub, the recycler and contentAdLayout views
        // that onCreate looks up.
        setContentView( R.layout.audio_main );
    }

    @Override
    public void onCreate( Bundle savedInstanceState )
    {
        // Call up to the super class's behavior
        super.onCreate( savedInstanceState );

        // Obtained first because onStart, which runs after onCreate, registers all three receivers
        // with it.
        broadcastManager = LocalBroadcastManager.getInstance( this );

        // Set the title of the activity
        setActivityTitle( R.string.Audio39389_activity_title );

        // When the stub exists, it is inflated with the music_controls layout. With NO_ID the
        // inflated root keeps the id from its own layout rather than taking one from the stub.
        ViewStub musicControls = (ViewStub)findViewById( R.id.music_controls );

        if( musicControls != null )
        {
            musicControls.setLayoutResource( R.layout.music_controls );
            musicControls.setInflatedId( View.NO_ID );

            // If inflation produced no view, the stub is hidden so it takes no space.
            View inflatedView = musicControls.inflate();

            if( inflatedView == null )
            {
                musicControls.setVisibility( View.GONE );
            }
        }

        // The button fields are still null at this point. setPlayButtonState repeats the same lazy
        // lookup, so either path can find the buttons first.
        if( playButton == null )
            playButton = (ImageButton)findViewById( R.id.play );

        if( playButton != null )
            playButton.setOnClickListener( this );

        if( pauseButton == null )
            pauseButton = (ImageButton)findViewById( R.id.pause );

        if( pauseButton != null )
            pauseButton.setOnClickListener( this );

        ImageButton prevButton = (ImageButton)findViewById( R.id.prev );

        if( prevButton != null )
            prevButton.setOnClickListener( this );

        ImageButton nextButton = (ImageButton)findViewById( R.id.next );

        if( nextButton != null )
            nextButton.setOnClickListener( this );

        ImageButton shuffleButton = (ImageButton)findViewById( R.id.indicator_shuffle );

        if( shuffleButton != null )
            shuffleButton.setOnClickListener( this );

        ImageButton repeatButton = (ImageButton)findViewById( R.id.indicator_repeat );

        if( repeatButton != null )
            repeatButton.setOnClickListener( this );

        // The layout must contain the recycler. No null check is made here, and updatePlaylistView
        // and the receivers use it unchecked later.
        recyclerView = (RecyclerView)findViewById( R.id.recycler );
        recyclerView.setHasFixedSize( true );

        layoutManager = new LinearLayoutManager( this );
        recyclerView.setLayoutManager( layoutManager );

        // Whether track info was showing or being fetched before the activity was recreated
        boolean restoringTrackInfo = false;

        // Reads back every key that onSaveInstanceState writes. A fetch that was still running,
        // shown by a non-null pendingItem, counts as restoring track info too, which changes the
        // maximum age passed to loadPlaylist below.
        if( savedInstanceState != null )
        {
            showingTrackInfo = savedInstanceState.getBoolean( "ShowingTrackInfo" );
            restoringTrackInfo = showingTrackInfo;
            // The key "LastBad7Html" must match the one used in onSaveInstanceState.
            lastInvalidHtml = savedInstanceState.getString( "LastBad7Html" );
            pendingItem = savedInstanceState.getParcelable( "GettingTrackInfo" );
            trackInfoTitle = savedInstanceState.getString( "TrackInfoTitle" );
            trackInfoAlbum = savedInstanceState.getString( "TrackInfoAlbum" );
            trackInfoArtist = savedInstanceState.getString( "TrackInfoArtist" );
            trackInfoYear = savedInstanceState.getString( "TrackInfoYear" );
            trackInfoShoutcast = savedInstanceState.getString( "TrackInfoShoutcast" );
            trackInfoDescription = savedInstanceState.getString( "TrackInfoDescription" );
            trackInfoScrollY = savedInstanceState.getInt( "TrackInfoScrollY", 0 );

            // Putting the saved title back right away keeps the title area from going blank until
            // the service reconnects.
            statusText = savedInstanceState.getString( "StatusText" );

            if( statusText != null )
                setTrackTitle( statusText );

            startProgressWhenReady = savedInstanceState.getBoolean( "StartProgressWhenActionReady" );
            needRefreshAction = savedInstanceState.getBoolean( "NeedRefreshAction" );
            playlistExpandable = savedInstanceState.getBoolean( "PlaylistIsExpandable" );

            if( pendingItem != null )
                restoringTrackInfo = true;
        }

        Intent intent = getIntent();

        // The autoplay extra is read only on a fresh launch, so recreating the activity does not
        // request the same track again.
        if( intent != null && savedInstanceState == null )
        {
            pendingAutoPlayTrack = intent.getIntExtra( "AutoPlayTrack", -1 );

            final boolean fromNotification = intent.getBooleanExtra( "fromNotification", false );
        }

        // Cleared here, so in this file only onServiceConnected and updatePlaylistView act on it,
        // after something sets it again.
        pendingAutoPlay = false;

        // While the manager is still busy loading or expanding, no second load is started.
        // Expandability is recomputed only on a fresh launch, because after recreation it comes
        // from the saved state. The spinner is resumed if an expansion is running.
        if( Audio39389_PlaylistManager.isLoadingOrExpanding( this ) )
        {
            if( savedInstanceState == null )
            {
                playlistExpandable = Playlist.isExpandable( this, R.array.Audio39389_track_types, R.array.Audio39389_track_files );
                needRefreshAction = playlistExpandable;
            }

            if( Audio39389_PlaylistManager.isExpanding( this ) )
                startRefreshAnimation();
        }
        else
        {
            // Returns true when the track types and files mark this list as needing expansion,
            // which decides between the manager path and building the list directly below.
            final boolean shouldExpand = Playlist.isExpandable( this, R.array.Audio39389_track_types, R.array.Audio39389_track_files );

            this.playlistExpandable = shouldExpand;

            if( shouldExpand )
            {
                this.needRefreshAction = true;

                // Track info that is showing or being restored passes a maximum age of 0.
                // Otherwise 86400000 ms, which is 24 hours, is passed to the manager as the
                // accepted age of the saved playlist file.
                long maxAgeMillis;

                if( showingTrackInfo || restoringTrackInfo )
                    maxAgeMillis = 0;
                else
                    maxAgeMillis = 86400000L;

                loadPlaylist( maxAgeMillis );
            }
            else
            {
                // Builds a non-expandable playlist straight from the four array resources. Its id
                // is the same string that refreshPlaylist uses.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder( this );

                builder.id = "Audio39389/playlist_341947_214224_39389";

                Playlist.PlaylistBuilder tracksBuilder = builder.addTracks( this, R.array.Audio39389_track_files, R.array.Audio39389_track_titles, R.array.Audio39389_track_descriptions, R.array.Audio39389_track_types );
                tracksBuilder.loadMode = Playlist.LoadMode.AUTOMATIC;
                // New playlists start with the saved shuffle and repeat modes, so the list matches
                // the indicator icons.
                tracksBuilder.shuffleMode = getPlaylistMode();
                tracksBuilder.repeatMode = getRepeatMode();
                tracksBuilder.ownerClassName = getClass().getName();

                // playlist is non-null from here on for the non-expandable case. Expandable
                // playlists arrive later, through PlaylistManagerReceiver.
                this.playlist = tracksBuilder.build();
                updatePlaylistView();
            }
        }

        // Makes the hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream( AudioManager.STREAM_MUSIC );

        LinearLayout adContainer = (LinearLayout)findViewById( R.id.contentAdLayout );

        // Loads the banner into contentAdLayout; refreshAds repeats the same call.
        AdManager.loadBanner( this, adContainer );

        // The display can be null, which leaves displayRotation at -1.
        Display display = ((WindowManager)getSystemService( Context.WINDOW_SERVICE )).getDefaultDisplay();

        if( display != null )
            displayRotation = display.getRotation();

        // -1 takes the colours from the toolbar theme
        applyToolbarColors( -1 );
    }

    /**
     * Tints the transport controls and time labels with activeColor, and the shuffle and repeat
     * indicators with inactiveColor. updateShuffleIcon and updateRepeatIcon later recolour those
     * two indicators according to the current mode.
     */
    private void applyToolbarColors( int toolbarColor )
    {
        // -1 means take the foreground colour of the toolbar theme. If that theme attribute
        // resolves to 0, activeColor keeps its previous value.
        if( toolbarColor == -1 )
        {
            int resId = ThemeUtils.getAttrResourceId( this, R.attr.toolbar_theme );

            if( resId != 0 )
                activeColor = ThemeUtils.getForegroundColor( ThemeUtils.getThemedContext( this, resId ) );
        }
        else
            activeColor = toolbarColor;

        // When no toolbar theme is found, inactiveColor defaults to activeColor. Otherwise it is
        // replaced by the theme's secondary colour for activeColor.
        inactiveColor = activeColor;

        int resId = ThemeUtils.getAttrResourceId( this, R.attr.toolbar_theme );

        if( resId != 0 )
            inactiveColor = ThemeUtils.getSecondaryColor( ThemeUtils.getThemedContext( this, resId ), activeColor );

        // One local variable is reused for each control, and every lookup is null-checked because
        // the controls stub may not have inflated.
        ImageView playView = (ImageView)findViewById( R.id.play );

        if( playView != null )
            playView.setColorFilter( activeColor, PorterDuff.Mode.SRC_IN );

        playView = (ImageView)findViewById( R.id.pause );

        if( playView != null )
            playView.setColorFilter( activeColor, PorterDuff.Mode.SRC_IN );

        TextView textView = (TextView)findViewById( R.id.track_title );

        if( textView != null )
            textView.setTextColor( activeColor );

        textView = (TextView)findViewById( R.id.time_current );

        if( textView != null )
            textView.setTextColor( activeColor );

        playView = (ImageView)findViewById( R.id.prev );

        if( playView != null )
            playView.setColorFilter( activeColor, PorterDuff.Mode.SRC_IN );

        playView = (ImageView)findViewById( R.id.next );

        if( playView != null )
            playView.setColorFilter( activeColor, PorterDuff.Mode.SRC_IN );

        // Both indicators start tinted as inactive, whatever the current mode is. The icon updates
        // that follow connection or playlist loading set their real tint.
        playView = (ImageView)findViewById( R.id.indicator_shuffle );

        if( playView != null )
            playView.setColorFilter( inactiveColor, PorterDuff.Mode.SRC_IN );

        playView = (ImageView)findViewById( R.id.indicator_repeat );

        if( playView != null )
            playView.setColorFilter( inactiveColor, PorterDuff.Mode.SRC_IN );

        textView = (TextView)findViewById( R.id.time_total );

        if( textView != null )
            textView.setTextColor( activeColor );

        return;
    }

    @Override
    protected final void applyThemeColors( int controlsColor, int toolbarColor )
    {
        // -1 leaves the controls background untouched, but the toolbar colours are applied either
        // way.
        if( controlsColor != -1 )
        {
            musicControlsColor = controlsColor;

            LinearLayout view = (LinearLayout)findViewById( R.id.music_controls );

            if( view != null )
                view.setBackgroundColor( musicControlsColor );
        }

        applyToolbarColors( toolbarColor );

        return;
    }

    private static String getEventName()
    {
        // Evaluates to "audio_event".
        return ( "Audio" ).toLowerCase() + "_event";
    }

    @Override
    protected void onStart()
    {
        super.onStart();

        // The player type is read again on each start, so a changed preference takes effect after
        // returning to the screen.
        playerType = PodcastPreferences.getPlayerType( this );

        // Binding happens only when neither bound nor already requested, because onStart runs on
        // every return to the screen.
        if( !serviceBound && !bindRequested )
        {
            bindRequested = true;

            // The bind intent carries the START action and player type 0. BIND_AUTO_CREATE creates
            // the service if it is not running.
            Intent serviceIntent = new Intent( "com.dalvitix.dev10.englishaudiobiblecev.audio.action.START", null, this, AudioService.class );
            serviceIntent.putExtra( "com.dalvitix.dev10.englishaudiobiblecev.extra.PLAYER_TYPE", 0 );

            bindService( serviceIntent, serviceConnection, BIND_AUTO_CREATE );
        }

        // Each receiver is created and registered only when its field is null. Because onStop
        // unregisters and nulls all three, each start and stop pair registers a receiver exactly
        // once.
        if( audioReceiver == null )
        {
            // Construct our filter
            IntentFilter filter = new IntentFilter();
            // These five actions must match what AudioServiceReceiver.onReceive tests; other
            // actions never reach it.
            filter.addAction( "com.dalvitix.dev10.englishaudiobiblecev.broadcast.STATE_CHANGED" );
            filter.addAction( "com.dalvitix.dev10.englishaudiobiblecev.broadcast.NOW_PLAYING_TEXT_CHANGED" );
            filter.addAction( "com.dalvitix.dev10.englishaudiobiblecev.broadcast.POSITION_CHANGED" );
            filter.addAction( "com.dalvitix.dev10.englishaudiobiblecev.broadcast.TRACK_CHANGED" );
            filter.addAction( "com.dalvitix.dev10.englishaudiobiblecev.broadcast.ERROR" );
            filter.addCategory( Intent.CATEGORY_DEFAULT );

            // Instantiate the receiver
            audioReceiver = new AudioServiceReceiver();

            // Register the receiver with the Local Broadcast Manager
            if( audioReceiver != null )
                broadcastManager.registerReceiver( audioReceiver, filter );
        }

        // Listens for SetRingtoneService's results after setAsSound starts it.
        if( ringtoneReceiver == null )
        {
            // Construct our filter
            IntentFilter filter = new IntentFilter();
            filter.addAction( "com.dalvitix.dev10.englishaudiobiblecev.SetRingtoneService.RINGTONE_SET" );
            filter.addAction( "com.dalvitix.dev10.englishaudiobiblecev.SetRingtoneService.ERROR" );
            filter.addCategory( Intent.CATEGORY_DEFAULT );

            // Instantiate the receiver
            ringtoneReceiver = new SetRingtoneReceiver();

            // Register the receiver with the Local Broadcast Manager
            if( ringtoneReceiver != null )
                broadcastManager.registerReceiver( ringtoneReceiver, filter );
        }

        // The action names carry the Audio39389 manager prefix, so only this screen's playlist
        // manager broadcasts reach PlaylistManagerReceiver.
        if( playlistReceiver == null )
        {
            // Construct our filter
            IntentFilter filter = new IntentFilter();
            filter.addAction( "com.dalvitix.dev10.englishaudiobiblecev.Audio39389.PlaylistManager.broadcast.PLAYLIST_LOADED" );
            filter.addAction( "com.dalvitix.dev10.englishaudiobiblecev.Audio39389.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED" );
            filter.addAction( "com.dalvitix.dev10.englishaudiobiblecev.Audio39389.PlaylistManager.broadcast.PLAYLIST_SAVED" );
            filter.addAction( "com.dalvitix.dev10.englishaudiobiblecev.Audio39389.PlaylistManager.broadcast.PLAYLIST_EXPANDED" );
            filter.addAction( "com.dalvitix.dev10.englishaudiobiblecev.Audio39389.PlaylistManager.broadcast.ERROR" );
            filter.addCategory( Intent.CATEGORY_DEFAULT );

            // Instantiate the receiver
            playlistReceiver = new PlaylistManagerReceiver();

            // Register the receiver with the Local Broadcast Manager
            if( playlistReceiver != null )
                broadcastManager.registerReceiver( playlistReceiver, filter );
        }

        // Brings the controls in line with the service if it is already bound. Otherwise
        // updateControls disables the seek bar and shows no_track until onServiceConnected.
        updateControls();

        return;
    }

    @Override
    protected void onRestart()
    {
        super.onRestart();

        // Only expandable playlists are reloaded when returning from a stopped state. Playlists
        // built from resources in onCreate stay in memory.
        if( playlistExpandable )
        {
            // The ad refresh sits inside the expandable-playlist check, so a screen with a plain
            // resource playlist does not refresh ads on restart.
            AdManager.refresh();

            // EXPANDED starts a new expansion from the resources, and SAVED reloads the file,
            // accepting one up to 86400000 ms (24 hours) old. Any other status leaves the current
            // list in place.
            final PlaylistStatus status = Audio39389_PlaylistManager.readStatus( this );

            if( status == PlaylistStatus.EXPANDED )
            {
                refreshPlaylist();
            }
            else if( status == PlaylistStatus.SAVED )
            {
                final long maxAgeMillis = 86400000L;
                loadPlaylist( maxAgeMillis );
            }
        }
    }

    @Override
    protected void onResume()
    {
        super.onResume();

        return;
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

        // Saves the scroll position and playback index each time the screen loses focus.
        // updatePlaylistView restores the scroll position from the same preferences.
        savePlaybackState();

        // Reset here after onRetainCustomNonConfigurationInstance set it during a configuration
        // change.
        configurationChanging = false;
    }

    @Override
    public final void refreshAds()
    {
        super.refreshAds();

        // Reloads the banner into the same container that onCreate used.
        LinearLayout adContainer = (LinearLayout)findViewById( R.id.contentAdLayout );
        AdManager.loadBanner( this, adContainer );
    }

    @Override
    protected void onStop()
    {
        super.onStop();

        // Expandable playlists are written back to Audio39389_playlist.json when the screen stops.
        // The save is skipped while the manager is already saving or expanding.
        if( playlistExpandable )
        {
            if( !Audio39389_PlaylistManager.isSavingOrExpanding( this ) )
                savePlaylist();
        }

        // A cache pass still running is cancelled, so it does not post results to a stopped
        // activity.
        if( cacheTask != null )
        {
            cacheTask.cancel( true );
            cacheTask = null;
        }

        // After unbinding, bindRequested is cleared as well, so the next onStart binds again.
        if( serviceBound )
        {
            unbindService( serviceConnection );
            serviceBound = false;
            bindRequested = false;
        }

        if( audioReceiver != null )
        {
            broadcastManager.unregisterReceiver( audioReceiver );
            audioReceiver = null;
        }

        if( ringtoneReceiver != null )
        {
            broadcastManager.unregisterReceiver( ringtoneReceiver );
            ringtoneReceiver = null;
        }

        if( playlistReceiver != null )
        {
            broadcastManager.unregisterReceiver( playlistReceiver );
            playlistReceiver = null;
        }

        // Clearing trackTitleView makes the next updateControls refresh the title from the
        // service, because a null view is one of its conditions for doing so.
        trackTitleView = null;
        seekBar = null;

        // Collapses the refresh spinner and drops any pending start request.
        stopRefreshAnimation();

        // The blink timer stops with the activity; onServiceConnected starts it again after the
        // next bind if playback is still paused.
        if( blinkHelper != null )
            blinkHelper.stop();

        if( currentTimeView != null )
            currentTimeView.setVisibility( View.VISIBLE );
    }

    @Override
    protected void onDestroy()
    {
        // Cancels a running track info fetch so its result does not arrive after the activity is
        // gone.
        if( trackInfoTask != null )
        {
            trackInfoTask.cancel( true );
            trackInfoTask = null;
        }

        // pendingItem and the service reference are released before super.onDestroy.
        pendingItem = null;
        audioService = null;

        super.onDestroy();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        // Marks that the activity is being recreated for a configuration change rather than
        // finished.
        configurationChanging = true;

        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState( Bundle outState )
    {
        super.onSaveInstanceState( outState );

        // The in-flight item is saved only when present, and onCreate treats its presence as a
        // running fetch that needs restoring.
        if( pendingItem != null )
            outState.putParcelable( "GettingTrackInfo", pendingItem );

        outState.putString( "LastBad7Html", lastInvalidHtml );
        outState.putBoolean( "ShowingTrackInfo", showingTrackInfo );

        // The scroll offset is read from the live view only while the dialog is showing. Otherwise
        // the last known trackInfoScrollY value is not written again.
        if( showingTrackInfo && trackInfoView != null )
        {
            View trackInfoScrollView = trackInfoView.findViewById( R.id.scrollview );

            if( trackInfoScrollView != null )
            {
                trackInfoScrollY = trackInfoScrollView.getScrollY();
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
    protected void onRestoreInstanceState( Bundle state )
    {
        super.onRestoreInstanceState( state );

        return;
    }

    private void refreshPlaylist()
    {
        // Stores a playlist shell, built without addTracks, in the manager, then asks the manager
        // service to expand the resource tracks into it. The result is saved to
        // Audio39389_playlist.json and announced by the PLAYLIST_EXPANDED or ERROR broadcast.
        Intent intent = new Intent( "com.dalvitix.dev10.englishaudiobiblecev.Audio39389.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio39389_PlaylistManager.class );

        // Same id, modes and owner as the directly built list, so the expanded list can be matched
        // with the service's playlist.
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder( this );

        builder.id = "Audio39389/playlist_341947_214224_39389";
        builder.loadMode = Playlist.LoadMode.AUTOMATIC;
        builder.shuffleMode = getPlaylistMode();
        builder.repeatMode = getRepeatMode();
        builder.ownerClassName = getClass().getName();

        // The shell must be set before the service starts, because the manager works on the
        // current playlist it holds.
        Audio39389_PlaylistManager.setCurrentPlaylist( builder.build() );

        // The four resource ids name the arrays that describe the tracks.
        intent.putExtra( "com.dalvitix.dev10.englishaudiobiblecev.PlaylistManager.extra.FILES_RES_ID", R.array.Audio39389_track_files );
        intent.putExtra( "com.dalvitix.dev10.englishaudiobiblecev.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio39389_track_titles );
        intent.putExtra( "com.dalvitix.dev10.englishaudiobiblecev.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio39389_track_descriptions );
        intent.putExtra( "com.dalvitix.dev10.englishaudiobiblecev.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio39389_track_types );
        intent.putExtra( "com.dalvitix.dev10.englishaudiobiblecev.PlaylistManager.extra.FILENAME", "Audio39389_playlist.json" );
        // Asks the manager to save straight after expanding, so a later SAVED status lets
        // onRestart load the file instead of expanding again.
        intent.putExtra( "com.dalvitix.dev10.englishaudiobiblecev.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true );

        startService( intent );

        // The spinner is stopped by the PLAYLIST_EXPANDED receiver or by an ERROR_EXPANDING
        // status.
        startRefreshAnimation();
    }

    private void updatePlaylistView()
    {
        // Called from onCreate and from the playlist receivers. It needs the RecyclerView and does
        // nothing without it.
        if( recyclerView == null )
            return;

        // The first call creates the adapter. Later calls give the new playlist to the existing
        // adapter, which keeps the RecyclerView and its layout manager in place.
        if( recyclerView.getAdapter() == null )
            recyclerView.setAdapter( new PlaylistAdapter( this, this, this, playlist, R.layout.audio_list_row_audio39389 ) );
        else
        {
            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();

            if( adapter != null )
                adapter.setPlaylist( playlist );
        }

        // Restores the scroll position saved by savePlaybackState, using 0 on first use.
        SharedPreferences store = getPreferences( MODE_PRIVATE );

        if( store != null )
        {
            int listIndex = store.getInt( "listIndex", 0 );

            if( layoutManager != null )
                layoutManager.scrollToPosition( listIndex );
        }

        // Autoplay waits until both the playlist and the service exist. If the service connects
        // later, onServiceConnected handles the request instead.
        if( playlist != null && audioService != null )
        {
            if( pendingAutoPlayTrack >= 0 )
            {
                boolean playingPlaylist = playlist.isSamePlaylist( audioService.getPlaylist() );

                // Autoplay never interrupts this list's own paused playback. It plays when the
                // service is stopped, or is paused on a different playlist. The request is
                // consumed even when it does not play.
                if( audioService.isStopped() || ( audioService.isPaused() && !playingPlaylist ) )
                    playTrack( pendingAutoPlayTrack );

                pendingAutoPlayTrack = -1;
                pendingAutoPlay = false;
            }
            else if( pendingAutoPlay )
            {
                // Same rule as above, but starting from track 0.
                boolean playingPlaylist = playlist.isSamePlaylist( audioService.getPlaylist() );

                if( audioService.isStopped() || ( audioService.isPaused() && !playingPlaylist ) )
                    playTrack( 0 );

                pendingAutoPlay = false;
            }
        }
    }

    @Override
    public final void onItemClick( int position )
    {
        // The adapter can report a negative position, and such clicks are ignored.
        if( position < 0 )
            return;

        playTrack( position );

        String prefix = getEventName();

        String category = getString( R.string.Audio39389_activity_title );

        // Every play from a row click is logged under the same "Audio", "Play", "Audio39389"
        // event.
        Analytics.logEvent( "Audio", "Play", "Audio39389" );
    }

    private void playTrack( int trackIndex )
    {
        // Moves the local selection first, so the adapter highlights the new track even when no
        // service is bound yet.
        if( playlist != null )
            playlist.setCurrentIndex( trackIndex );

        // The adapter must resolve the index to an AudioItem. An index it cannot resolve stops
        // here, after the local current index has already moved.
        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();

        AudioItem item = null;

        if( adapter != null )
            item = (AudioItem)adapter.getItem( trackIndex );

        if( item == null )
            return;

        // Without a service object, nothing more happens; playback needs the service from
        // onServiceConnected.
        if( audioService != null )
        {
            // The service gets this activity's playlist each time, with retries reset and autoplay
            // off, before the play intent names the track index.
            audioService.setPlaylist( playlist );

            audioService.retryCount = 0;
            audioService.setAutoPlay( false );

            // The action and class come from the service instance, so the intent reaches the same
            // service that is bound.
            Intent intent = new Intent( audioService.getPlayAction(), null, this, audioService.getClass() );
            intent.putExtra( "com.dalvitix.dev10.englishaudiobiblecev.extra.TRACK_INDEX", trackIndex );

            startService( intent );

            // Cleared so updateControls replaces the title with the new now-playing text rather
            // than keeping the old one.
            trackTitleView = null;

            // If the connection has dropped, binding again with the play intent brings the
            // controls back through onServiceConnected. Otherwise the controls update right away.
            if( !serviceBound )
            {
                bindRequested = true;
                bindService( intent, serviceConnection, BIND_AUTO_CREATE );
            }
            else
                updateControls();
        }
    }

    private SharedPreferences getPrefs()
    {
        // A named preferences file, separate from getPreferences, which holds the scroll position.
        // It stores REPEAT_MODE and PLAYLIST_MODE.
        return getSharedPreferences( "com.dalvitix.dev10.englishaudiobiblecev.AudioActivity", MODE_PRIVATE );
    }

    private void setRepeatMode( RepeatMode mode, String label )
    {
        // The repeat mode goes to the service, the local playlist, the icon and the preferences,
        // so all four agree when read next.
        if( audioService != null )
            audioService.setRepeatMode( mode );

        if( playlist != null )
            playlist.repeatMode = mode;

        updateRepeatIcon( mode );

        SharedPreferences prefs = getPrefs();

        if( prefs != null )
        {
            SharedPreferences.Editor editor = prefs.edit();

            if( editor != null )
            {
                // The enum name is stored so getRepeatMode can read it back with valueOf.
                editor.putString( "REPEAT_MODE", mode.name() );
                // commit writes synchronously, so the preference is on disk before the toast
                // shows.
                editor.commit();
            }
        }

        // The option menu passes a null label and so shows no toast; button taps pass one.
        if( label != null && label.length() > 0 )
            showToast( label );

        return;
    }

    private void setPlaylistMode( ShuffleMode mode, String label )
    {
        boolean updated = false;

        // The local list takes the new mode and is reshuffled on every switch to SHUFFLE.
        // Switching to SEQUENTIAL here only changes the mode field.
        if( playlist != null )
        {
            playlist.shuffleMode = mode;

            if( mode == ShuffleMode.SHUFFLE )
                playlist.shuffle();
        }

        Playlist activePlaylist = null;

        // The service's playlist, which may be a different object, gets the same mode.
        if( audioService != null )
            activePlaylist = audioService.getPlaylist();

        if( activePlaylist != null )
        {
            activePlaylist.shuffleMode = mode;

            // In SHUFFLE mode the service's list is reshuffled only when its order differs from
            // the local list, or when there is no local list.
            if( mode == ShuffleMode.SHUFFLE )
            {
                if( playlist != null )
                    updated = !activePlaylist.hasSameOrder( playlist );
                else
                    updated = true;
            }

            if( updated )
                activePlaylist.shuffle();
        }

        // The icon and preference are updated whether or not either playlist exists.
        updateShuffleIcon( mode );

        SharedPreferences prefs = getPrefs();

        if( prefs != null )
        {
            SharedPreferences.Editor editor = prefs.edit();

            if( editor != null )
            {
                editor.putString( "PLAYLIST_MODE", mode.name() );
                editor.commit();
            }
        }

        if( label != null && label.length() > 0 )
            showToast( label );

        return;
    }

    private RepeatMode getRepeatMode()
    {
        RepeatMode mode = null;

        SharedPreferences prefs = getPrefs();

        // Defaults to OFF when nothing is stored. Enum.valueOf throws IllegalArgumentException for
        // a stored name that is not a RepeatMode constant.
        if( prefs != null )
            mode = RepeatMode.valueOf( prefs.getString( "REPEAT_MODE", RepeatMode.OFF.name() ) );

        // valueOf never returns null, so this fallback runs only when getPrefs returns null.
        if( mode == null )
        {
            if( playlist != null )
                mode = playlist.repeatMode;
            else if( audioService != null )
                mode = audioService.getRepeatMode();
            else
                mode = RepeatMode.OFF;
        }

        return mode;
    }

    private ShuffleMode getPlaylistMode()
    {
        ShuffleMode mode = null;

        SharedPreferences prefs = getPrefs();

        // Defaults to SEQUENTIAL when nothing is stored, with the same valueOf rules as
        // getRepeatMode.
        if( prefs != null )
            mode = ShuffleMode.valueOf( prefs.getString( "PLAYLIST_MODE", ShuffleMode.SEQUENTIAL.name() ) );

        if( mode == null )
        {
            if( playlist != null )
                mode = playlist.shuffleMode;
            else if( audioService != null )
                mode = audioService.getShuffleMode();
            else
                mode = ShuffleMode.SEQUENTIAL;
        }

        return mode;
    }

    /**
     * Brings each playlist item's cache record in line with the files on storage and with the
     * service's playback state. It runs in the background and returns whether any record changed,
     * so onPostExecute can redraw the list on the UI thread.
     */
    final class CacheSyncTask extends AsyncTask<Object, Object, Boolean>
    {
        /**
         * Must be set before execute, because doInBackground dereferences it with no null check.
         */
        Audio39389 activity;

        @Override
        protected final Boolean doInBackground( Object[] params )
        {
            boolean changed = false;

            // Nothing is checked without both a playlist and a cache service, and the result is
            // then false.
            if( activity.playlist != null && activity.audioCacheService != null )
            {
                // Both settings are read once per pass, so a change during the pass takes effect
                // on the next one.
                boolean soundCacheEnabled = CacheSettings.isCacheEnabled();
                boolean clearFailedDownloads = CacheSettings.isAutoDownloadEnabled();

                if( activity.audioService != null )
                {
                    // When the service is on another list, trackInfo is AudioItem.empty(), so
                    // isSameAs compares every item against an empty item.
                    boolean playingPlaylist = activity.playlist.isSamePlaylist( activity.audioService.getPlaylist() );

                    // The service's current item marks which row is the one playing right now.
                    AudioItem trackInfo = playingPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();

                    int count = activity.playlist.size();

                    for( int i = 0; i < count; ++i )
                    {
                        // Checked once per item, so cancellation stops the pass between items
                        // rather than partway through one.
                        if( isCancelled() )
                            break;

                        AudioItem item = activity.playlist.getItem( i );

                        if( item != null )
                        {
                            String key = item.uri;
                            boolean isStreamInfo = item.isSameAs( trackInfo );

                            // Only items the cache service already knows have records to fix;
                            // playback state is still applied below for the current item.
                            if( activity.audioCacheService.isKnown( key ) )
                            {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem( key );

                                // A cached item loses its flag when caching is disabled or its
                                // file no longer exists.
                                if( cacheItem.cached )
                                {
                                    // isCachedFileAvailable is false when the file name is null or
                                    // empty or the service is gone, so such items are unflagged
                                    // too.
                                    boolean tryDirect = soundCacheEnabled && activity.isCachedFileAvailable( cacheItem.fileName );

                                    if( !tryDirect )
                                    {
                                        activity.audioCacheService.setFlag( key, false );
                                        changed = true;
                                    }
                                }
                                else if( cacheItem.state == CacheItem.CacheState.DOWNLOADED )
                                {
                                    // A finished download without the cached flag gets the flag
                                    // back if its file is still present, or drops to NONE
                                    // otherwise. Either outcome counts as a change.
                                    boolean downloadRemoved = soundCacheEnabled && activity.isCachedFileAvailable( cacheItem.fileName );

                                    if( downloadRemoved )
                                        activity.audioCacheService.setFlag( key, true );
                                    else
                                        activity.audioCacheService.setState( key, CacheItem.CacheState.NONE );

                                    changed = true;
                                }

                                // Reads the state from the CacheItem fetched before the updates
                                // above, so changes made by setFlag or setState are not seen here.
                                CacheItem.CacheState cacheState = cacheItem.state;

                                // With auto download on, queued items are requested again.
                                // Non-downloadable items and live streams are skipped.
                                if( clearFailedDownloads && cacheState == CacheItem.CacheState.QUEUED )
                                {
                                    if( item.isDownloadable() && !item.type.isLiveStream() )
                                        activity.audioCacheService.downloadFile( item.uri );
                                }
                                else
                                {
                                    // A PLAYING or STREAMING record is reset to STOPPED unless it
                                    // belongs to the item the service is playing on this same
                                    // list.
                                    if( cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING )
                                    {
                                        if( !playingPlaylist || !isStreamInfo )
                                        {
                                            activity.audioCacheService.setState( key, CacheItem.CacheState.STOPPED );
                                            changed = true;
                                        }
                                    }
                                }
                            }

                            // The current item's record follows the service: STREAMING or PLAYING
                            // while it plays, PAUSED while paused. When the service is in neither
                            // state, the record is left alone.
                            if( playingPlaylist && isStreamInfo )
                            {
                                if( activity.audioService.isPlaying() )
                                {
                                    if( activity.audioService.isStreaming() )
                                        activity.audioCacheService.setState( key, CacheItem.CacheState.STREAMING );
                                    else
                                        activity.audioCacheService.setState( key, CacheItem.CacheState.PLAYING );

                                    changed = true;
                                }
                                else if( activity.audioService.isPaused() )
                                {
                                    activity.audioCacheService.setState( key, CacheItem.CacheState.PAUSED );
                                    changed = true;
                                }
                            }
                        }
                    }
                }
                else
                {
                    // Without a service, only the cached flag and download state are checked;
                    // playback states are left untouched.
                    int count = activity.playlist.size();

                    for( int i = 0; i < count; ++i )
                    {
                        if( isCancelled() )
                            break;

                        AudioItem item = activity.playlist.getItem( i );

                        if( item != null )
                        {
                            String key = item.uri;

                            if( activity.audioCacheService.isKnown( key ) )
                            {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem( key );

                                if( cacheItem.cached )
                                {
                                    boolean tryDirect = soundCacheEnabled && activity.isCachedFileAvailable( cacheItem.fileName );

                                    if( !tryDirect )
                                    {
                                        activity.audioCacheService.setFlag( key, false );
                                        changed = true;
                                    }
                                }
                                else if( cacheItem.state == CacheItem.CacheState.DOWNLOADED )
                                {
                                    boolean downloadRemoved = soundCacheEnabled && activity.isCachedFileAvailable( cacheItem.fileName );

                                    if( downloadRemoved )
                                        activity.audioCacheService.setFlag( key, true );
                                    else
                                        activity.audioCacheService.setState( key, CacheItem.CacheState.NONE );

                                    changed = true;
                                }
                            }
                        }
                    }
                }
            }

            // Boxed to match the AsyncTask result type.
            return (Boolean)new Boolean( changed );
        }

        @Override
        protected final void onPostExecute( Boolean changed )
        {
            // A cancelled task skips the redraw. Otherwise the list is redrawn only when something
            // changed and the RecyclerView still exists.
            if( !isCancelled() )
            {
                if( changed && activity.recyclerView != null )
                {
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();

                    if( adapter != null )
                        adapter.notifyDataSetChanged();
                }
            }

            return;
        }

        @Override
        protected final void onCancelled()
        {
            return;
        }
    }

    // Whether the cached copy of a download still exists on storage
    private boolean isCachedFileAvailable( String fileName )
    {
        // True only when the cache service is connected, the file name is non-empty, and the file
        // exists at the path the service gives for it.
        return audioCacheService != null && fileName != null && fileName.length() > 0 && new File( audioCacheService.getFilePath( fileName ) ).exists();
    }

    private void savePlaybackState()
    {
        // Does nothing before onCreate has created the layout manager.
        if( layoutManager == null )
            return;

        // The first fully visible row is stored, and NO_POSITION (no row fully visible) becomes 0.
        int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();

        if( listIndex == RecyclerView.NO_POSITION )
            listIndex = 0;

        SharedPreferences store = getPreferences( MODE_PRIVATE );

        if( store != null )
        {
            SharedPreferences.Editor editor = store.edit();

            if( editor != null )
            {
                // Read back by updatePlaylistView as the row to scroll to.
                editor.putInt( "listIndex", listIndex );

                if( playlist != null )
                {
                    // The player state name and current index are stored only when a playlist
                    // exists.
                    editor.putString( "playerState", playlist.playerState.name() );
                    editor.putInt( "currentTrack", playlist.getCurrentIndex() );
                }

                // Written synchronously with commit.
                editor.commit();
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu( Menu menu )
    {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate( R.menu.audio_list_options_menu, menu );

        // When sharing is on, the share item is always shown as an action with its icon; when off,
        // it is removed from the menu.
        if( shareMenuEnabled )
        {
            MenuItem shareItem = menu.findItem( R.id.share );

            if( shareItem != null )
            {
                shareItem.setShowAsAction( MenuItem.SHOW_AS_ACTION_ALWAYS );

                if( shareItem != null )
                {
                    shareItem.setShowAsAction( MenuItem.SHOW_AS_ACTION_ALWAYS );
                    shareItem.setIcon( R.drawable.ic_share_black_24dp );
                }
            }
        }
        else
            menu.removeItem( R.id.share );

        // The refresh item is kept only for expandable playlists. A spinner requested before the
        // menu existed starts now that refreshMenuItem is set.
        if( needRefreshAction )
        {
            refreshMenuItem = menu.findItem( R.id.refresh );

            // startRefreshAnimation clears startProgressWhenReady once the item exists.
            if( startProgressWhenReady )
                startRefreshAnimation();
        }
        else
        {
            // With no refresh action, later calls to startRefreshAnimation only set the pending
            // flag.
            refreshMenuItem = null;
            menu.removeItem( R.id.refresh );
        }

        // Finishes through the superclass's createOptionsMenu with the same inflater and menu.
        return super.createOptionsMenu( inflater, menu );
    }

    @Override
    public boolean onPrepareOptionsMenu( Menu menu )
    {
        int itemId;
        MenuItem item;

        // Adjust shuffle mode menu item
        item = menu.findItem( R.id.shuffle_mode );

        if( item != null )
        {
            SubMenu subMenu = item.getSubMenu();

            if( subMenu != null )
            {
                // Runs each time the menu opens, so the checked item follows changes made with the
                // buttons. Any mode other than SEQUENTIAL checks shuffle_mode_on.
                if( getPlaylistMode() == ShuffleMode.SEQUENTIAL )
                    itemId = R.id.shuffle_mode_off;
                else
                    itemId = R.id.shuffle_mode_on;

                MenuItem subMenuItem = subMenu.findItem( itemId );

                if( subMenuItem != null )
                    subMenuItem.setChecked( true );
            }
        }

        // Adjust repeat mode menu item
        item = menu.findItem( R.id.repeat_mode );

        if( item != null )
        {
            SubMenu subMenu = item.getSubMenu();

            if( subMenu != null )
            {
                // Read from the preferences, so the submenu matches the repeat icon.
                RepeatMode repeatMode = getRepeatMode();

                // Any mode not listed falls back to checking repeat_mode_off.
                switch( repeatMode )
                {
                    case OFF:
                        itemId = R.id.repeat_mode_off;
                        break;

                    case ONE_TRACK:
                        itemId = R.id.repeat_mode_single;
                        break;

                    case ALL_TRACKS:
                        itemId = R.id.repeat_mode_all;
                        break;

                    default:
                        itemId = R.id.repeat_mode_off;
                        break;
                }

                MenuItem subMenuItem = subMenu.findItem( itemId );

                if( subMenuItem != null )
                    subMenuItem.setChecked( true );
            }
        }

        return super.onPrepareOptionsMenu( menu );
    }

    @Override
    public boolean onOptionsItemSelected( MenuItem item )
    {
        boolean handled = false;

        // When handled stays false, the item goes on to the superclass at the end of the method.
        switch( item.getItemId() )
        {
            // The scroll position is saved before the list is reloaded, so the reloaded list
            // scrolls back to the same place.
            case R.id.refresh:
                // Save current playlist position
                savePlaybackState();

                // Reload playlist
                refreshPlaylist();

                String prefix = getEventName();

                String category = getString( R.string.Audio39389_activity_title );

                Analytics.logEvent( "Audio", "Refresh", "Audio39389" );
                Analytics.logDetail( "Audio", "Refresh", null );

                handled = true;
                break;

            case R.id.goto_current_track:
            {
                // Jumps only when the service is playing this list and has a current track;
                // otherwise a toast says there is none.
                if( isPlayingPlaylist() && audioService.getPlaylist().getCurrentIndex() != -1 )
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

            case R.id.stop:
            {
                // Stop is sent as an intent to the service's stop action, and is ignored without a
                // service.
                if( audioService != null )
                    startService( new Intent( audioService.getStopAction(), null, this, audioService.getClass() ) );

                handled = true;
                break;
            }

            // The shuffle cases leave handled false, so the item is also passed to the superclass.
            case R.id.shuffle_mode_on:
                setPlaylistMode( ShuffleMode.SHUFFLE, null );
                break;

            case R.id.shuffle_mode_off:
                setPlaylistMode( ShuffleMode.SEQUENTIAL, null );
                break;

            // The repeat cases act only when a playlist exists. Otherwise handled stays false and
            // the superclass gets the item.
            case R.id.repeat_mode_off:
                if( playlist != null )
                {
                    setRepeatMode( RepeatMode.OFF, null );
                    handled = true;
                }
                break;

            case R.id.repeat_mode_single:
                if( playlist != null )
                {
                    setRepeatMode( RepeatMode.ONE_TRACK, null );
                    handled = true;
                }
                break;

            case R.id.repeat_mode_all:
                if( playlist != null )
                {
                    setRepeatMode( RepeatMode.ALL_TRACKS, null );
                    handled = true;
                }
                break;

            case R.id.share:
            {
                // The share text is built in three tiers, each used only if the one before yields
                // nothing. First comes the service's now-playing text plus its shareable URI, then
                // the share text for the local current item, then a label for selectedIndex.
                String shareMessage = "";

                // Only a service that has a track supplies the text, and now-playing text equal to
                // no_track is skipped.
                if( audioService != null && audioService.hasTrack() )
                {
                    String trackName = audioService.getNowPlayingText();

                    // For now-playing text "T", shareMessage is listening_to formatted with "T". A
                    // shareable URI then adds a space and the URI.
                    if( trackName != null && trackName.length() > 0 && !trackName.equals( getString( R.string.no_track ) ) )
                        shareMessage = getString( R.string.listening_to, trackName );

                    AudioItem streamInfo = audioService.getCurrentItem();

                    // The URI alone is used when there was no now-playing text.
                    if( streamInfo != null && streamInfo.hasShareableUri() )
                    {
                        if( shareMessage.length() > 0 )
                            shareMessage += " ";

                        shareMessage += streamInfo.uri;
                    }
                }
                else if( playlist != null && playlist.getCurrentIndex() != -1 )
                    shareMessage = buildShareText( playlist.getCurrentItem() );

                // Reached when the service gave neither text nor a shareable URI and no local
                // current item applied.
                if( shareMessage.length() == 0 )
                    shareMessage = getString( R.string.listening_to, PlaybackLabels.getLabel( this, selectedIndex ) );

                // A plain-text ACTION_SEND lets the user choose any app that accepts shared text.
                Intent shareIntent = new Intent( android.content.Intent.ACTION_SEND );
                shareIntent.setType( "text/plain" );
                shareIntent.putExtra( android.content.Intent.EXTRA_TEXT, shareMessage );

                // Launch the share activity
                startActivity( shareIntent );

                handled = true;
                break;
            }

            default:
                break;
        }

        if( !handled )
            handled = super.onOptionsItemSelected( item );

        return handled;
    }

    private boolean isPlayingPlaylist()
    {
        // True only when the service and a local playlist both exist and isSamePlaylist matches
        // them. Many UI updates depend on this one check.
        boolean playingPlaylist = audioService != null && playlist != null && playlist.isSamePlaylist( audioService.getPlaylist() );
        return playingPlaylist;
    }

    @Override
    public final void onCreateItemContextMenu( ContextMenu menu, int index )
    {
        // No menu is built for an invalid index or a missing playlist.
        if( playlist == null || !playlist.isValidIndex( index ) )
            return;

        AudioItem item = playlist.getItem( index );

        // Each entry puts the action in its group id and the track index in its item id, and
        // onContextItemSelected decodes both. The info entry, group 6, is added only when the item
        // exists.
        if( item != null )
        {
            menu.setHeaderTitle( item.title );
            // Group 6 leads to the track info fetch.
            menu.add( 6, index, 0, R.string.audio_context_menu_track_info );
        }
        else
        {
            menu.setHeaderTitle( R.string.audio_context_menu_title );
        }

        // The ringtone entry also requires telephony. The notification and alarm entries do not.
        if( ringtoneEnabled && hasTelephony() )
            menu.add( 1, index, 0, R.string.audio_context_menu_ringtone );

        if( notificationSoundEnabled )
            menu.add( 2, index, 0, R.string.audio_context_menu_notification_sound );

        if( alarmSoundEnabled )
            menu.add( 3, index, 0, R.string.audio_context_menu_alarm_sound );

        if( shareEnabled )
            menu.add( 4, index, 0, R.string.audio_context_menu_share );
    }

    @Override
    public boolean onContextItemSelected( MenuItem item )
    {
        // The item id is the track index that onCreateItemContextMenu stored.
        int menuItemIndex = item.getItemId();

        // An INVALID_POSITION id is handed to the superclass.
        if( menuItemIndex == AdapterView.INVALID_POSITION )
            return super.onContextItemSelected( item );

        AudioItem trackInfo;

        // Groups 1 to 3 start the sound permission flow. Group 4 shares, 6 shows info, 11
        // downloads then plays, 12 downloads, and 13 cancels a download. Groups 14 and 15 play, 16
        // pauses, 17 stops, 18 restarts from zero and 19 deletes.
        switch( item.getGroupId() )
        {
            // Each sound type first needs permission to write system settings. Without it the
            // settings screen opens first, and onActivityResult resumes with the storage check.
            case 1:
                if( ringtoneEnabled )
                {
                    // The same type number, 1 here, is later used as the storage permission
                    // request code.
                    if( canWriteSettings() )
                        requestWriteStoragePermission( 1, menuItemIndex );
                    else
                        requestSettingsPermission( 1, menuItemIndex );
                }
                break;

            case 2:
                if( notificationSoundEnabled )
                {
                    if( canWriteSettings() )
                        requestWriteStoragePermission( 2, menuItemIndex );
                    else
                        requestSettingsPermission( 2, menuItemIndex );
                }
                break;

            case 3:
                if( alarmSoundEnabled )
                {
                    if( canWriteSettings() )
                        requestWriteStoragePermission( 3, menuItemIndex );
                    else
                        requestSettingsPermission( 3, menuItemIndex );
                }
                break;

            // Shares text for the chosen row rather than for the playing track. A missing playlist
            // or item shows an error toast instead.
            case 4:
                if( shareEnabled )
                {
                    Intent intent = null;

                    if( playlist != null )
                    {
                        trackInfo = playlist.getItem( menuItemIndex );

                        if( trackInfo != null )
                        {
                            String shareMessage = buildShareText( trackInfo );

                            // Used when buildShareText returns an empty string.
                            if( shareMessage.length() == 0 )
                                shareMessage = getString( R.string.listening_to, PlaybackLabels.getLabel( this, selectedIndex ) );

                            intent = new Intent( android.content.Intent.ACTION_SEND );
                            intent.setType( "text/plain" );
                            intent.putExtra( android.content.Intent.EXTRA_TEXT, shareMessage );
                        }
                        else
                            Toast.makeText( this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG ).show();
                    }
                    else
                        Toast.makeText( this, R.string.error_no_playlist, Toast.LENGTH_LONG ).show();

                    // Launch the share activity
                    if( intent != null )
                        startActivity( intent );
                }
                break;

            // Opens the progress dialog. Its onPrepareDialog starts the fetch that fits the item's
            // type.
            case 6:
                if( playlist != null )
                {
                    trackInfo = playlist.getItem( menuItemIndex );

                    if( trackInfo != null )
                    {
                        boolean isNew7 = trackInfo.type.isLiveStream();

                        // Must be set before showDialog(3), because onPrepareDialog reads it.
                        pendingItem = trackInfo;

                        showDialog( 3 );
                    }
                }
                break;

            // Downloads a track and plays it when the download completes, carrying the play
            // request as a PendingIntent.
            case 11:
            {
                if( playlist != null )
                {
                    trackInfo = playlist.getItem( menuItemIndex );

                    // Only downloadable items that are not live streams qualify; anything else
                    // falls through silently.
                    if( trackInfo != null && trackInfo.isDownloadable() && !trackInfo.type.isLiveStream() )
                    {
                        // Each PendingIntent below gets its own request code from IdGenerator, so
                        // neither matches an existing PendingIntent.
                        int pendingIntentId = IdGenerator.next();

                        String fileName = trackInfo.uri;

                        Playlist playlist = this.playlist;
                        String title = trackInfo.title;

                        // The play intent carries the track index, player type 0, the playlist id,
                        // the manager's action prefix, the title when there is one, and a
                        // PendingIntent that loads Audio39389_playlist.json.
                        Intent playIntent = new Intent( "com.dalvitix.dev10.englishaudiobiblecev.audio.action.PLAY", null, this, AudioService.class );
                        playIntent.putExtra( "com.dalvitix.dev10.englishaudiobiblecev.extra.TRACK_INDEX", menuItemIndex );
                        playIntent.putExtra( "com.dalvitix.dev10.englishaudiobiblecev.extra.PLAYER_TYPE", 0 );

                        // The local variable shadows the field but refers to the same list.
                        if( playlist != null )
                            playIntent.putExtra( "com.dalvitix.dev10.englishaudiobiblecev.extra.PLAYLIST_ID", playlist.id );

                        playIntent.putExtra( "com.dalvitix.dev10.englishaudiobiblecev.extra.PLAYLIST_MANAGER_PREFIX", Audio39389_PlaylistManager.getActionPrefix() );

                        if( title != null && !title.isEmpty() )
                            playIntent.putExtra( "com.dalvitix.dev10.englishaudiobiblecev.extra.TITLE", title );

                        // Wrapped as a service PendingIntent so it can run later, after this
                        // activity has gone.
                        Intent loadIntent = Audio39389_PlaylistManager.createLoadIntent( this, "Audio39389_playlist.json" );
                        PendingIntent loadPendingIntent = PendingIntent.getService( this, IdGenerator.next(), loadIntent, 0 );

                        playIntent.putExtra( "com.dalvitix.dev10.englishaudiobiblecev.extra.PLAYLIST_LOAD_INTENT", loadPendingIntent );

                        // With flags 0, an existing PendingIntent with an equal intent and request
                        // code would be returned as is; the fresh request code avoids that.
                        PendingIntent pendingIntent = PendingIntent.getService( this, pendingIntentId, playIntent, 0 );

                        if( pendingIntent != null )
                        {
                            // When connected, the cache service is called directly. Otherwise a
                            // DOWNLOAD intent with AUTOPLAY true and the play PendingIntent starts
                            // it.
                            if( audioCacheService != null )
                            {
                                audioCacheService.downloadFile( fileName, false, true, pendingIntent );
                            }
                            else
                            {
                                // The application context is used for the fallback service intent.
                                Intent downloadIntent = new Intent( "com.dalvitix.dev10.englishaudiobiblecev.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class );
                                downloadIntent.putExtra( "com.dalvitix.dev10.englishaudiobiblecev.extra.FROM_URI", fileName );

                                downloadIntent.putExtra( "com.dalvitix.dev10.englishaudiobiblecev.extra.AUTOPLAY", true );
                                downloadIntent.putExtra( "com.dalvitix.dev10.englishaudiobiblecev.extra.AUTOPLAY_INTENT", pendingIntent );

                                startService( downloadIntent );
                            }

                            String prefix = getEventName();

                            String category = getString( R.string.Audio39389_activity_title );

                            Analytics.logEvent( "Audio", "Play", "Audio39389" );
                        }
                        else
                            Toast.makeText( this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG ).show();
                    }
                }
                break;
            }

            // Same eligibility rules as group 11, but the download is requested without autoplay.
            case 12:
                if( playlist != null )
                {
                    trackInfo = playlist.getItem( menuItemIndex );

                    if( trackInfo != null && trackInfo.isDownloadable() && !trackInfo.type.isLiveStream() )
                    {
                        // Direct call when connected; otherwise a DOWNLOAD intent with AUTOPLAY
                        // false.
                        if( audioCacheService != null )
                        {
                            audioCacheService.downloadFile( trackInfo.uri );
                        }
                        else
                        {
                            Intent downloadIntent = new Intent( "com.dalvitix.dev10.englishaudiobiblecev.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class );
                            downloadIntent.putExtra( "com.dalvitix.dev10.englishaudiobiblecev.extra.FROM_URI", trackInfo.uri );

                            downloadIntent.putExtra( "com.dalvitix.dev10.englishaudiobiblecev.extra.AUTOPLAY", false );

                            startService( downloadIntent );
                        }
                    }
                }
                break;

            // Cancelling needs a connected cache service and does nothing without one.
            case 13:
                if( playlist != null && audioCacheService != null )
                {
                    trackInfo = playlist.getItem( menuItemIndex );

                    if( trackInfo != null )
                        audioCacheService.cancelDownload( trackInfo.uri );
                }
                break;

            // Groups 14 and 15 both play the chosen row and log a play event.
            case 14:
            {
                playTrack( menuItemIndex );

                String prefix = getEventName();

                String category = getString( R.string.Audio39389_activity_title );

                Analytics.logEvent( "Audio", "Play", "Audio39389" );
                break;
            }

            case 15:
            {
                playTrack( menuItemIndex );

                String prefix = getEventName();

                String category = getString( R.string.Audio39389_activity_title );

                Analytics.logEvent( "Audio", "Play", "Audio39389" );
                break;
            }

            // Pause applies only when the chosen row is the current track of the list the service
            // is playing.
            case 16:
            {
                boolean selectedCurrentTrack = false;

                if( audioService != null && playlist != null )
                {
                    Playlist currentPlaylist = audioService.getPlaylist();
                    // Both conditions must hold: the same playlist, and this index as its current
                    // one.
                    selectedCurrentTrack = playlist.isSamePlaylist( currentPlaylist ) && playlist.isCurrentIndex( menuItemIndex );
                }

                // Retries are reset and autoplay turned off before the pause intent goes out.
                if( selectedCurrentTrack )
                {
                    audioService.retryCount = 0;
                    audioService.setAutoPlay( false );
                    startService( new Intent( audioService.getPauseAction(), null, this, audioService.getClass() ) );
                }
                break;
            }

            case 17:
            {
                boolean selectedCurrentTrack = false;

                if( audioService != null && playlist != null )
                {
                    Playlist currentPlaylist = audioService.getPlaylist();
                    selectedCurrentTrack = playlist.isSamePlaylist( currentPlaylist ) && playlist.isCurrentIndex( menuItemIndex );
                }

                if( selectedCurrentTrack )
                {
                    audioService.retryCount = 0;
                    audioService.setAutoPlay( false );
                    startService( new Intent( audioService.getStopAction(), null, this, audioService.getClass() ) );
                }
                break;
            }

            // Restarts a track from zero. The playing track is sought to 0 and its saved progress
            // cleared; any other track only has its saved progress cleared.
            case 18:
            {
                if( audioService != null && playlist != null )
                {
                    boolean positionReset = false;

                    Playlist currentPlaylist = audioService.getPlaylist();
                    boolean selectedCurrentTrack = playlist.isSamePlaylist( currentPlaylist ) && playlist.isCurrentIndex( menuItemIndex );

                    // Playing track: seek, then reset cached progress if the cache service is
                    // connected.
                    if( selectedCurrentTrack )
                    {
                        audioService.retryCount = 0;
                        audioService.setAutoPlay( false );
                        audioService.seekTo( 0 );

                        if( audioCacheService != null )
                            audioCacheService.setProgress( playlist.getUri( menuItemIndex ), 0 );

                        positionReset = true;
                    }
                    else if( audioCacheService != null )
                    {
                        // For a track that is not current, the reset needs the cache service.
                        // Without it positionReset stays false and nothing changes.
                        audioCacheService.setProgress( playlist.getUri( menuItemIndex ), 0 );

                        positionReset = true;
                    }

                    // Rows are redrawn so the progress they show drops back to zero.
                    if( positionReset )
                    {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();

                        if( adapter != null )
                            adapter.notifyDataSetChanged();
                    }
                }
                break;
            }

            // Deletes the downloaded copy directly, or through a DELETE intent when the cache
            // service is not connected.
            case 19:
            {
                if( playlist != null )
                {
                    trackInfo = playlist.getItem( menuItemIndex );

                    if( trackInfo != null )
                    {
                        if( audioCacheService != null )
                        {
                            audioCacheService.deleteFile( trackInfo.uri );
                        }
                        else
                        {
                            Intent deleteIntent = new Intent( "com.dalvitix.dev10.englishaudiobiblecev.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class );
                            deleteIntent.putExtra( "com.dalvitix.dev10.englishaudiobiblecev.extra.FROM_URI", trackInfo.uri );

                            this.startService( deleteIntent );
                        }
                    }
                }
                break;
            }

            default:
                return super.onContextItemSelected( item );
        }

        // Every listed group returns true, even when its guard skipped the action.
        return true;
    }

    // Request permission to write to storage if it has not been granted yet
    private void requestWriteStoragePermission( int type, int trackIndex )
    {
        // The type and index are recorded first, because the rationale dialog and
        // onRequestPermissionsResult run later and read them from the fields.
        pendingPermissionType = type;
        pendingTrackIndex = trackIndex;

        // Check if we have write permission
        int permissionCheck = ContextCompat.checkSelfPermission( this, Manifest.permission.WRITE_EXTERNAL_STORAGE );

        // Without WRITE_EXTERNAL_STORAGE, it asks for the permission, using the type as request
        // code. A rationale dialog comes first when the system suggests one.
        if( permissionCheck != PackageManager.PERMISSION_GRANTED )
        {
            // In the rationale dialog, declining or dismissing clears the pending request, and OK
            // asks the system for the permission.
            if( ActivityCompat.shouldShowRequestPermissionRationale( this, Manifest.permission.WRITE_EXTERNAL_STORAGE ) )
            {
                DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener()
                {
                    @Override
                    public final void onClick( DialogInterface dialogInterface, int which )
                    {
                        switch( which )
                        {
                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingPermissionType = -1;
                                pendingTrackIndex = -1;
                                break;

                            case DialogInterface.BUTTON_POSITIVE:
                                // pendingPermissionType is read when the button is clicked, giving
                                // the request code 1, 2 or 3 that onRequestPermissionsResult maps
                                // back to a sound type.
                                ActivityCompat.requestPermissions( Audio39389.this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, pendingPermissionType );
                                break;

                            default:
                                pendingPermissionType = -1;
                                pendingTrackIndex = -1;
                                break;
                        }

                        return;
                    }
                };

                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener()
                {
                    @Override
                    public final void onCancel( DialogInterface dialogInterface )
                    {
                        pendingPermissionType = -1;
                        pendingTrackIndex = -1;
                    }
                };

                showConfirmDialog( getString( R.string.file_save_permission_request ), listener, cancelListener );
            }
            else
            {
                // No rationale is needed, so the system prompt opens straight away with type as
                // the request code.
                ActivityCompat.requestPermissions( this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, type );
            }
        }
        else
        {
            // With the permission already granted, the sound is set right away. For example, type
            // 2 calls setAsSound(trackIndex, TYPE_NOTIFICATION).
            switch( type )
            {
                case 1:
                    setAsSound( trackIndex, RingtoneManager.TYPE_RINGTONE );
                    break;

                case 2:
                    setAsSound( trackIndex, RingtoneManager.TYPE_NOTIFICATION );
                    break;

                case 3:
                    setAsSound( trackIndex, RingtoneManager.TYPE_ALARM );
                    break;
            }

            // Cleared only on this synchronous path. The asynchronous paths clear the fields in
            // their own callbacks.
            pendingPermissionType = -1;
            pendingTrackIndex = -1;
        }

        return;
    }

    private void showConfirmDialog( String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener )
    {
        AlertDialog dialog = null;

        // OK and Cancel share one listener, which tells them apart by the which argument; back or
        // outside-touch dismissal reaches the cancel listener.
        AlertDialog.Builder builder = new AlertDialog.Builder( this );

        builder.setMessage( message );
        builder.setPositiveButton( android.R.string.ok, listener );
        builder.setNegativeButton( android.R.string.cancel, listener );
        builder.setOnCancelListener( cancelListener );

        dialog = builder.create();
        dialog.show();

        return;
    }

    /**
     * The first parameter is the request code, the sound type passed to requestPermissions. It
     * shadows the field of the same name, so the reset at the end uses this. to reach the field.
     */
    @Override
    public void onRequestPermissionsResult( int pendingPermissionType, String[] permissions, int[] grantResults )
    {
        // An interrupted request gives an empty grantResults, so the length check keeps a
        // cancelled prompt from setting a sound.
        switch( pendingPermissionType )
        {
            case 1:
                // The track index comes from the field recorded before the prompt.
                if( grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED )
                    setAsSound( pendingTrackIndex, RingtoneManager.TYPE_RINGTONE );
                break;

            case 2:
                if( grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED )
                    setAsSound( pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION );
                break;

            case 3:
                if( grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED )
                    setAsSound( pendingTrackIndex, RingtoneManager.TYPE_ALARM );
                break;

            // Request codes other than 1 to 3 belong to the superclass.
            default:
                super.onRequestPermissionsResult( pendingPermissionType, permissions, grantResults );
                break;
        }

        // The pending request is cleared whatever the outcome, including after an unknown code.
        this.pendingPermissionType = -1;
        this.pendingTrackIndex = -1;

        return;
    }

    private void requestSettingsPermission( int type, int trackIndex )
    {
        // The fields are recorded before the dialog because onActivityResult needs them after the
        // settings screen returns.
        pendingPermissionType = type;
        pendingTrackIndex = trackIndex;

        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener()
        {
            @Override
            public final void onClick( DialogInterface dialogInterface, int which )
            {
                switch( which )
                {
                    case DialogInterface.BUTTON_NEGATIVE:
                        pendingPermissionType = -1;
                        pendingTrackIndex = -1;
                        break;

                    case DialogInterface.BUTTON_POSITIVE:
                    {
                        // Request permission to modify system settings.
                        Intent writeSettingsPermissionIntent = new Intent( android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS );
                        // The package: URI opens the write-settings page for this app rather than
                        // the general list.
                        writeSettingsPermissionIntent.setData( Uri.parse( "package:com.dalvitix.dev10.englishaudiobiblecev" ) );
                        // Request code 50 is what onActivityResult checks for.
                        startActivityForResult( writeSettingsPermissionIntent, 50 );
                        break;
                    }

                    default:
                        pendingPermissionType = -1;
                        pendingTrackIndex = -1;
                        break;
                }

                return;
            }
        };

        // Dismissing the dialog drops the pending request, just as Cancel does.
        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener()
        {
            @Override
            public final void onCancel( DialogInterface dialogInterface )
            {
                pendingPermissionType = -1;
                pendingTrackIndex = -1;
            }
        };

        showConfirmDialog( getString( R.string.write_settings_permission_request ), listener, cancelListener );

        return;
    }

    private boolean canWriteSettings()
    {
        boolean result = true;

        // Below Android M there is no per-app write-settings check, so true is returned.
        if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.M )
            result = Settings.System.canWrite( this );

        return result;
    }

    /**
     * Takes a fetch result, possibly empty, and shows it in dialog 2. The UI work is posted to
     * handler, so dialog and view calls run on the main thread whatever thread calls this.
     */
    void showTrackInfo( AudioItem item, StreamMetadata metadata )
    {
        // The in-flight fields are cleared at once, so a cancel arriving after this finds no task.
        trackInfoTask = null;
        pendingItem = null;

        // handler is final and set at construction, so this check always passes.
        if( handler != null )
        {
            handler.post( new Runnable()
            {
                @Override
                public final void run()
                {
                    // The progress dialog for id 3 is removed so the next showDialog(3) builds a
                    // fresh one.
                    removeDialog( 3 );

                    // No metadata, or the shared empty instance, gives a title-only dialog with
                    // the stream section hidden.
                    if( metadata == null || metadata == StreamMetadata.empty() )
                    {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }
                    else
                    {
                        // Joins the lines with the platform separator. A song title "S" gives the
                        // item title, two separators, then "S".
                        String lineSeparator = System.getProperty( "line.separator" );

                        // An empty song title leaves just the item title.
                        if( metadata.getSongTitle().length() > 0 )
                            trackInfoTitle = item.title + lineSeparator + lineSeparator + metadata.getSongTitle();
                        else
                            trackInfoTitle = item.title;

                        StringBuilder sb = new StringBuilder();

                        // Any non-zero status counts as online. The listener counts and bitrate
                        // follow, one per line.
                        sb.append( getString( metadata.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline ) );
                        sb.append( lineSeparator );
                        sb.append( getString( R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners ) );
                        sb.append( lineSeparator );
                        sb.append( getString( R.string.metadata_peak_listeners, metadata.peakListeners ) );
                        sb.append( lineSeparator );
                        sb.append( getString( R.string.metadata_max_listeners, metadata.maxListeners ) );
                        sb.append( lineSeparator );
                        sb.append( getString( R.string.metadata_bitrate, metadata.bitrate ) );

                        trackInfoShoutcast = sb.toString();
                    }

                    // Artist, album and year are blanked, so onPrepareDialog hides those sections
                    // for these results.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;

                    // Set before showDialog, because onPrepareDialog fills the view only while
                    // showingTrackInfo is true.
                    showingTrackInfo = true;

                    showDialog( 2 );

                    // The analytics detail records whether the URI differed from lastInvalidHtml.
                    String extension = Audio39389.this.isNewTrackInfo( item.uri ) ? "Valid 7.html" : "Invalid 7.html";
                    Analytics.logDetail( "Audio", "Show Track Info", extension );
                }
            } );
        }

        return;
    }

    private boolean isNewTrackInfo( String url )
    {
        // False for a null URI; true for any other URI that does not equal lastInvalidHtml.
        return url != null && !url.equals( lastInvalidHtml );
    }

    @Override
    protected Dialog onCreateDialog( int id )
    {
        Dialog dialog = null;

        switch( id )
        {
            // Dialog 2 is the track info dialog. The managed dialog is built once and kept, so the
            // view is stored in trackInfoView and refilled by onPrepareDialog on each show.
            case 2:
                // Inflated with no parent because the AlertDialog supplies the container.
                trackInfoView = LayoutInflater.from( this ).inflate( R.layout.audio_track_info, null );

                AlertDialog.Builder trackInfoBuilder = new AlertDialog.Builder( this );
                trackInfoBuilder.setTitle( R.string.track_info_dialog_title ).setView( trackInfoView ).setPositiveButton( android.R.string.ok, new DialogInterface.OnClickListener()
                {
                    @Override
                    public final void onClick( DialogInterface dialog, int which )
                    {
                        // Both OK and cancel clear showingTrackInfo, so a later save does not
                        // restore a closed dialog.
                        showingTrackInfo = false;
                    }
                } ).setOnCancelListener( new DialogInterface.OnCancelListener()
                {
                    @Override
                    public final void onCancel( DialogInterface dialogInterface )
                    {
                        showingTrackInfo = false;
                    }
                } );

                dialog = trackInfoBuilder.create();
                break;

            // Dialog 3 is an indeterminate progress dialog shown while a fetch runs.
            case 3:
            {
                ProgressDialog progressDialog = new ProgressDialog( this );
                progressDialog.setMessage( getString( R.string.getting_track_info ) );
                progressDialog.setIndeterminate( true );
                // Cancelling aborts the fetch and removes the dialog so the next request builds a
                // fresh one. Nothing is done if no task is recorded.
                progressDialog.setOnCancelListener( new DialogInterface.OnCancelListener()
                {
                    @Override
                    public final void onCancel( DialogInterface dialogInterface )
                    {
                        if( trackInfoTask != null )
                        {
                            trackInfoTask.cancel( true );
                            trackInfoTask = null;

                            pendingItem = null;

                            // Without removeDialog, the managed dialog would be reused with its
                            // old listener state.
                            removeDialog( 3 );
                        }
                    }
                } );

                dialog = progressDialog;
                break;
            }

            default:
                dialog = super.onCreateDialog( id );
                break;
        }

        return dialog;
    }

    @Override
    protected void onPrepareDialog( int id, Dialog dialog )
    {
        super.onPrepareDialog( id, dialog );

        // onPrepareDialog runs before every show. Dialog 2 is filled from the fields; dialog 3
        // starts the fetch.
        if( id == 2 )
        {
            // The view is filled only while showingTrackInfo is set, which showTrackInfo does
            // before calling showDialog(2).
            if( showingTrackInfo && trackInfoView != null )
            {
                TextView txv;
                View view;
                TextView text;

                // A null or empty title shows the track_has_no_title string.
                txv = (TextView)trackInfoView.findViewById( R.id.title_text );

                if( txv != null )
                {
                    if( trackInfoTitle != null && trackInfoTitle.length() > 0 )
                        txv.setText( trackInfoTitle );
                    else
                        txv.setText( getString( R.string.track_has_no_title ) );
                }

                {
                    // Each optional section, artist here and album, year, stream and description
                    // after it, shows its heading, divider and text only when its field is
                    // non-empty, and hides all three otherwise.
                    view = trackInfoView.findViewById( R.id.artist_heading );
                    View lineView = trackInfoView.findViewById( R.id.artist_line );

                    text = (TextView)trackInfoView.findViewById( R.id.artist_text );

                    if( trackInfoArtist != null && trackInfoArtist.length() > 0 )
                    {
                        if( view != null )
                            view.setVisibility( View.VISIBLE );

                        if( lineView != null )
                            lineView.setVisibility( View.VISIBLE );

                        if( text != null )
                        {
                            text.setText( trackInfoArtist );
                            text.setVisibility( View.VISIBLE );
                        }
                    }
                    else
                    {
                        if( view != null )
                            view.setVisibility( View.GONE );

                        if( lineView != null )
                            lineView.setVisibility( View.GONE );

                        if( text != null )
                            text.setVisibility( View.GONE );
                    }
                }

                {
                    View headingView = trackInfoView.findViewById( R.id.album_heading );
                    View lineView = trackInfoView.findViewById( R.id.album_line );

                    TextView contentView = (TextView)trackInfoView.findViewById( R.id.album_text );

                    if( trackInfoAlbum != null && trackInfoAlbum.length() > 0 )
                    {
                        if( headingView != null )
                            headingView.setVisibility( View.VISIBLE );

                        if( lineView != null )
                            lineView.setVisibility( View.VISIBLE );

                        if( contentView != null )
                        {
                            contentView.setText( trackInfoAlbum );
                            contentView.setVisibility( View.VISIBLE );
                        }
                    }
                    else
                    {
                        if( headingView != null )
                            headingView.setVisibility( View.GONE );

                        if( lineView != null )
                            lineView.setVisibility( View.GONE );

                        if( contentView != null )
                            contentView.setVisibility( View.GONE );
                    }
                }

                {
                    View headingView = trackInfoView.findViewById( R.id.year_heading );
                    View lineView = trackInfoView.findViewById( R.id.year_line );

                    TextView contentView = (TextView)trackInfoView.findViewById( R.id.year_text );

                    if( trackInfoYear != null && trackInfoYear.length() > 0 )
                    {
                        if( headingView != null )
                            headingView.setVisibility( View.VISIBLE );

                        if( lineView != null )
                            lineView.setVisibility( View.VISIBLE );

                        if( contentView != null )
                        {
                            contentView.setText( trackInfoYear );
                            contentView.setVisibility( View.VISIBLE );
                        }
                    }
                    else
                    {
                        if( headingView != null )
                            headingView.setVisibility( View.GONE );

                        if( lineView != null )
                            lineView.setVisibility( View.GONE );

                        if( contentView != null )
                            contentView.setVisibility( View.GONE );
                    }
                }

                {
                    View headingView = trackInfoView.findViewById( R.id.shoutcast_heading );
                    View lineView = trackInfoView.findViewById( R.id.shoutcast_line );

                    TextView contentView = (TextView)trackInfoView.findViewById( R.id.shoutcast_text );

                    if( trackInfoShoutcast != null && trackInfoShoutcast.length() > 0 )
                    {
                        if( headingView != null )
                            headingView.setVisibility( View.VISIBLE );

                        if( lineView != null )
                            lineView.setVisibility( View.VISIBLE );

                        if( contentView != null )
                        {
                            contentView.setText( trackInfoShoutcast );
                            contentView.setVisibility( View.VISIBLE );
                        }
                    }
                    else
                    {
                        if( headingView != null )
                            headingView.setVisibility( View.GONE );

                        if( lineView != null )
                            lineView.setVisibility( View.GONE );

                        if( contentView != null )
                            contentView.setVisibility( View.GONE );
                    }
                }

                {
                    View headingView = trackInfoView.findViewById( R.id.description_heading );
                    View lineView = trackInfoView.findViewById( R.id.description_line );

                    TextView contentView = (TextView)trackInfoView.findViewById( R.id.description_text );

                    if( trackInfoDescription != null && trackInfoDescription.length() > 0 )
                    {
                        if( headingView != null )
                            headingView.setVisibility( View.VISIBLE );

                        if( lineView != null )
                            lineView.setVisibility( View.VISIBLE );

                        if( contentView != null )
                        {
                            contentView.setText( trackInfoDescription );
                            contentView.setVisibility( View.VISIBLE );

                            // The scroll is posted rather than done now, so it runs after the new
                            // description text has been laid out.
                            final ScrollView scrollView = (ScrollView)trackInfoView.findViewById( R.id.scrollview );

                            if( scrollView != null )
                            {
                                // Uses the saved offset, which is 0 after a fresh showTrackInfo or
                                // the restored value after recreation.
                                scrollView.post( new Runnable()
                                {
                                    @Override
                                    public final void run()
                                    {
                                        scrollView.scrollTo( 0, trackInfoScrollY );
                                    }
                                } );
                            }
                        }
                    }
                    else
                    {
                        if( headingView != null )
                            headingView.setVisibility( View.GONE );

                        if( lineView != null )
                            lineView.setVisibility( View.GONE );

                        if( contentView != null )
                            contentView.setVisibility( View.GONE );
                    }
                }
            }
        }
        else if( id == 3 )
        {
            // Copied to a final local so the callbacks built below capture this item even if the
            // field changes.
            final AudioItem item = pendingItem;

            if( item != null )
            {
                // Live streams get stream metadata through MediaLoader unless their URI equals
                // lastInvalidHtml. In that case the title-only dialog is shown straight away.
                if( item.type.isLiveStream() )
                {
                    final String metadataUrl = item.uri;

                    // pendingItem is set again before the fetch starts, so a restore during the
                    // fetch knows what to re-request.
                    if( isNewTrackInfo( item.uri ) )
                    {
                        pendingItem = item;

                        // The callback holds both the activity and the item, so the result can be
                        // delivered with the item it belongs to.
                        MediaLoader.LoadCallback callback = new Audio39389ResultListener( this, item );

                        MediaLoader streamMetadataTask = new MediaLoader( callback );
                        trackInfoTask = streamMetadataTask;
                        streamMetadataTask.execute( new String[] { metadataUrl } );
                    }
                    else
                        showTrackInfo( item, StreamMetadata.empty() );
                }
                else
                {
                    // Items that are not live streams have their tags read by a metadata task:
                    // AssetTrackInfoTask for bundled assets, RemoteMetadataTask for everything
                    // else.
                    pendingItem = item;

                    MetadataCallback callback = new Audio39389MetadataCallback( this, item );

                    // The task is recorded before the asset is opened, so a cancel during setup
                    // can still find it.
                    if( item.isAsset() )
                    {
                        AssetTrackInfoTask assetMetadataTask = new AssetTrackInfoTask( callback );
                        trackInfoTask = assetMetadataTask;

                        try
                        {
                            String filename = item.uri;
                            String assetPath = playlist != null ? playlist.folder : null;

                            String fullPath;

                            // The asset path is the playlist folder plus "/" and the URI. A folder
                            // "audio" and URI "a.mp3" give "audio/a.mp3"; with no folder, the URI
                            // is used alone.
                            if( assetPath != null && !"".equals( assetPath ) )
                                fullPath = assetPath + "/" + filename;
                            else
                                fullPath = filename;

                            // openFd throws IOException for a missing asset or one that cannot be
                            // opened that way, such as a compressed asset.
                            AssetFileDescriptor afd = getAssets().openFd( fullPath );
                            assetMetadataTask.execute( afd );
                        }
                        catch( IOException e )
                        {
                            // If the asset cannot be opened, the dialog shows the item's title and
                            // description instead of hanging on the progress dialog.
                            e.printStackTrace();

                            // The in-flight state is cleared so the cancel listener and
                            // onSaveInstanceState see no running fetch.
                            trackInfoTask = null;
                            pendingItem = null;

                            if( handler != null )
                            {
                                handler.post( new Audio39389ErrorRunnable( this, item ) );
                            }
                        }
                    }
                    else
                    {
                        // Remote items are fetched by URI.
                        RemoteMetadataTask remoteMetadataTask = new RemoteMetadataTask( callback );
                        trackInfoTask = remoteMetadataTask;
                        remoteMetadataTask.execute( new String[] { item.uri } );
                    }
                }
            }
            else
            {
                // With no item to fetch, a toast is posted and the error is logged, and the
                // progress dialog is not dismissed here.
                if( handler != null )
                {
                    handler.post( new Audio39389ToastRunnable( this ) );
                }

                Analytics.logDetail( "Audio", "Show Track Info", "Error (AudioItem null)" );
            }
        }

        return;
    }

    @Override
    protected void onActivityResult( int requestCode, int resultCode, Intent data )
    {
        // 50 is the request code that requestSettingsPermission uses for the write-settings
        // screen.
        if( requestCode == 50 )
        {
            // The settings screen returns no useful result code, so permission is checked again
            // directly.
            if( canWriteSettings() )
            {
                // If the user granted it, the flow continues to the storage permission for the
                // recorded type and index.
                if( pendingPermissionType != -1 && pendingTrackIndex != -1 )
                    requestWriteStoragePermission( pendingPermissionType, pendingTrackIndex );
            }
            else
            {
                // Without the permission, the pending request is dropped.
                pendingPermissionType = -1;
                pendingTrackIndex = -1;
            }
        }

        // Other request codes go on to the superclass.
        super.onActivityResult( requestCode, resultCode, data );

        return;
    }

    // Indicates whether the device has telephony capability (i.e. can make phone calls)
    private boolean hasTelephony()
    {
        // A null TelephonyManager counts as telephony, so the ringtone option is still offered.
        TelephonyManager tm = (TelephonyManager)getSystemService( Context.TELEPHONY_SERVICE );

        // Only PHONE_TYPE_NONE rules out telephony.
        boolean telephony = ( tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE );

        return telephony;
    }

    /**
     * Checks run in order, each ending with its own toast: mounted external storage, a playlist, a
     * valid item, not a live stream, and telephony for ringtones. Only then is SetRingtoneService
     * started.
     */
    private void setAsSound( int trackIndex, int type )
    {
        // The sound type name is put into the message, and getSoundTypeName throws for a type
        // other than the three RingtoneManager constants.
        if( !Environment.MEDIA_MOUNTED.equals( Environment.getExternalStorageState() ) )
        {
            Toast.makeText( this, getString( R.string.unable_to_set_no_external_storage, getSoundTypeName( type ) ), Toast.LENGTH_LONG ).show();
            return;
        }

        // onRequestPermissionsResult and onActivityResult can reach this after the playlist
        // changed, so every input is checked again.
        if( playlist == null )
        {
            Toast.makeText( this, R.string.error_no_playlist, Toast.LENGTH_LONG ).show();
            return;
        }

        AudioItem item = null;

        // An index outside the playlist leaves item null and gives the could-not-get toast.
        if( playlist.isValidIndex( trackIndex ) )
            item = playlist.getItem( trackIndex );

        if( item == null )
        {
            Toast.makeText( this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG ).show();
            return;
        }

        // Live streams cannot be set as a sound.
        if( item.type.isLiveStream() )
        {
            Toast.makeText( this, getString( R.string.unable_to_set_live_stream, getSoundTypeName( type ) ), Toast.LENGTH_LONG ).show();
            return;
        }

        // Repeats the telephony check, because this method can be reached from the permission
        // callbacks without the menu's check.
        if( !hasTelephony() && type == RingtoneManager.TYPE_RINGTONE )
        {
            Toast.makeText( this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG ).show();
            return;
        }

        // The service receives the item itself, the playlist folder and the RingtoneManager type.
        Intent intent = new Intent( this, SetRingtoneService.class );

        intent.putExtra( "com.dalvitix.dev10.englishaudiobiblecev.SetRingtoneService.AUDIO_ITEM", item );
        intent.putExtra( "com.dalvitix.dev10.englishaudiobiblecev.SetRingtoneService.AUDIO_FOLDER", playlist.folder );
        intent.putExtra( "com.dalvitix.dev10.englishaudiobiblecev.SetRingtoneService.RINGTONE_TYPE", type );

        this.startService( intent );
    }

    /**
     * Maps the three RingtoneManager types to their display strings.
     */
    private String getSoundTypeName( int soundType )
    {
        String result;

        switch( soundType )
        {
            case RingtoneManager.TYPE_RINGTONE:
            {
                result = getString( R.string.ringtone );
                break;
            }

            case RingtoneManager.TYPE_NOTIFICATION:
            {
                result = getString( R.string.notification_sound );
                break;
            }

            case RingtoneManager.TYPE_ALARM:
            {
                result = getString( R.string.alarm_sound );
                break;
            }

            // Any other type throws IllegalArgumentException, so callers must pass one of the
            // three constants.
            default:
            {
                throw new IllegalArgumentException( "Invalid type: " + soundType );
            }
        }

        return result;
    }

    /**
     * Builds "title (artist, album, year) uri" leaving out empty parts, then formats it into
     * listening_to. For title "T", an empty artist, album "B" and year "Y", the text is "T (B, Y)"
     * plus a space and the URI when shareable.
     */
    private String buildShareText( AudioItem item )
    {
        String result = "";

        // A null item passes an empty string to listening_to.
        if( item != null )
        {
            String title = item.title;

            // Without a title the bare URI is used, or an empty string when the URI is empty too.
            if( title != null && title.length() > 0 )
            {
                String major = item.artist;
                String minor = item.album;
                String revision = item.year;

                boolean hasMajor = major != null && major.length() > 0;
                boolean hasMinor = minor != null && minor.length() > 0;
                boolean hasRevision = revision != null && revision.length() > 0;

                // The parentheses appear only when at least one of artist, album or year is
                // present. The parts after the first are each preceded by ", ".
                if( hasMajor || hasMinor || hasRevision )
                {
                    title += " (";

                    if( hasMajor )
                    {
                        title += major;

                        if( hasMinor )
                            title += ", " + minor;

                        if( hasRevision )
                            title += ", " + revision;
                    }
                    else if( hasMinor )
                    {
                        title += minor;

                        if( hasRevision )
                            title += ", " + revision;
                    }
                    else if( hasRevision )
                        title += revision;

                    title += ")";
                }

                // The URI is added only when the item reports it as shareable.
                if( item.hasShareableUri() )
                {
                    if( title.length() > 0 )
                        title += " ";

                    title += item.uri;
                }

                result = title;
            }
            else
            {
                String link = item.uri;

                if( link != null && link.length() > 0 )
                    result = item.uri;
            }
        }

        // Always formats into listening_to, so the result carries that string's text even when
        // nothing was collected.
        result = getString( R.string.listening_to, result );

        return result;
    }

    /**
     * Handles the transport and indicator buttons wired up in onCreate.
     */
    @Override
    public void onClick( View v )
    {
        if( v != null )
        {
            int id = v.getId();

            // Play hands the local playlist to the service and starts the current index, or index
            // 0 when there is no playlist. It needs a connected service.
            if( id == R.id.play )
            {
                if( audioService != null )
                {
                    // Unlike playTrack, autoplay is not turned off here.
                    audioService.setPlaylist( playlist );

                    audioService.retryCount = 0;

                    Intent intent = new Intent( audioService.getPlayAction(), null, this, audioService.getClass() );
                    // The current index can be -1 when no track is selected. It is passed on as
                    // is.
                    intent.putExtra( "com.dalvitix.dev10.englishaudiobiblecev.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0 );
                    intent.putExtra( "com.dalvitix.dev10.englishaudiobiblecev.extra.PLAYER_TYPE", 0 );

                    startService( intent );

                    String prefix = getEventName();

                    String category = getString( R.string.Audio39389_activity_title );

                    Analytics.logEvent( "Audio", "Play", "Audio39389" );
                }
            }
            else if( id == R.id.pause )
            {
                // Pause and stop are intents to the service's own actions, and are ignored without
                // a service.
                if( audioService != null )
                    startService( new Intent( audioService.getPauseAction(), null, this, audioService.getClass() ) );
            }
            else if( id == R.id.stop )
            {
                if( audioService != null )
                    startService( new Intent( audioService.getStopAction(), null, this, audioService.getClass() ) );
            }
            else if( id == R.id.prev )
            {
                // Previous and next: when the service is playing this list, the service moves the
                // track. Otherwise only the local selection moves and the rows redraw, with no
                // playback started.
                if( isPlayingPlaylist() )
                    startService( new Intent( audioService.getPreviousAction(), null, this, audioService.getClass() ) );
                else
                {
                    // With no playlist at all, a toast explains why nothing happened.
                    if( playlist != null )
                    {
                        playlist.previous();

                        RecyclerView.Adapter adapter = recyclerView.getAdapter();

                        if( adapter != null )
                            adapter.notifyDataSetChanged();
                    }
                    else
                        Toast.makeText( this, R.string.error_no_playlist, Toast.LENGTH_LONG ).show();
                }
            }
            else if( id == R.id.next )
            {
                if( isPlayingPlaylist() )
                    startService( new Intent( audioService.getNextAction(), null, this, audioService.getClass() ) );
                else
                {
                    if( playlist != null )
                    {
                        playlist.next( Playlist.AdvanceReason.MANUAL );

                        RecyclerView.Adapter adapter = recyclerView.getAdapter();

                        if( adapter != null )
                            adapter.notifyDataSetChanged();
                    }
                    else
                        Toast.makeText( this, R.string.error_no_playlist, Toast.LENGTH_LONG ).show();
                }
            }
            else if( id == R.id.indicator_shuffle )
            {
                // The button toggles between SEQUENTIAL and SHUFFLE, and any other stored mode
                // switches to SEQUENTIAL. A toast names the new state.
                if( getPlaylistMode() == ShuffleMode.SEQUENTIAL )
                    setPlaylistMode( ShuffleMode.SHUFFLE, getString( R.string.audio_shuffle_is_on ) );
                else
                    setPlaylistMode( ShuffleMode.SEQUENTIAL, getString( R.string.audio_shuffle_is_off ) );
            }
            else if( id == R.id.indicator_repeat )
            {
                RepeatMode repeatMode = getRepeatMode();

                // Repeat cycles OFF, then ONE_TRACK, then ALL_TRACKS, then OFF again, with a toast
                // for each step.
                switch( repeatMode )
                {
                    case OFF:
                        setRepeatMode( RepeatMode.ONE_TRACK, getString( R.string.repeating_current_song ) );
                        break;

                    case ONE_TRACK:
                        setRepeatMode( RepeatMode.ALL_TRACKS, getString( R.string.repeating_all_songs ) );
                        break;

                    case ALL_TRACKS:
                        setRepeatMode( RepeatMode.OFF, getString( R.string.repeat_is_off ) );
                        break;
                }
            }
        }
    }

    private void startRefreshAnimation()
    {
        // Expands the refresh item's action view when the menu exists. Otherwise it records the
        // request, and onCreateOptionsMenu starts the spinner once the item is created.
        if( refreshMenuItem != null )
        {
            MenuItemCompat.expandActionView( refreshMenuItem );
            startProgressWhenReady = false;
        }
        else
            startProgressWhenReady = true;
    }

    private void stopRefreshAnimation()
    {
        if( refreshMenuItem != null )
            MenuItemCompat.collapseActionView( refreshMenuItem );

        // The pending flag is cleared even when there is no menu item, so a stopped spinner is not
        // restarted when the menu is created.
        startProgressWhenReady = false;

        return;
    }

    // Hands a freshly loaded playlist to the audio service, keeping the service's current track selected
    private void syncServicePlaylist( Playlist newPlaylist )
    {
        // Without a service or a new playlist, nothing is synced.
        if( audioService != null && newPlaylist != null )
        {
            Playlist servicePlaylist = audioService.getPlaylist();

            // When the service has no list yet, the new one is simply handed over below.
            if( servicePlaylist != null )
            {
                Playlist.checkState();

                // When the service's list does not match the one shown before, the current track
                // is carried into the new list, but only if it is the same playlist.
                if( !servicePlaylist.matches( playlist ) )
                {
                    // A service playing some other playlist is left untouched, and the method
                    // returns without calling setPlaylist.
                    if( !servicePlaylist.isSamePlaylist( newPlaylist ) )
                        return;

                    // The service's own index is trusted only if its item is the one the service
                    // is actually playing.
                    int index = servicePlaylist.getCurrentIndex();

                    // Otherwise the playing item is searched for in the new list, first by
                    // identity and then by URI.
                    if( index == -1 || !AudioItem.areSame( servicePlaylist.getItem( index ), audioService.getCurrentItem() ) )
                    {
                        AudioItem currentItem = audioService.getCurrentItem();

                        if( currentItem != null )
                        {
                            // For example, if the service plays item A at index 4 and A sits at
                            // index 6 in the new list, the new current index becomes 6.
                            index = newPlaylist.indexOf( currentItem );

                            // The URI search catches items rebuilt as new objects with the same
                            // address.
                            if( index == -1 )
                                index = newPlaylist.indexOfUri( currentItem.uri );
                        }
                        else
                            index = -1;
                    }

                    // Only a valid index is applied, so -1 leaves the new list's own current
                    // index.
                    if( newPlaylist.isValidIndex( index ) )
                        newPlaylist.setCurrentIndex( index );
                }

                // The new list takes the service's current playback state so the rows show it
                // correctly.
                newPlaylist.playerState = audioService.getState();
            }

            // Retries are reset so the service starts counting again on the new list.
            audioService.setPlaylist( newPlaylist );
            audioService.retryCount = 0;
        }
    }

    /**
     * Registered in onStart for SetRingtoneService's RINGTONE_SET and ERROR broadcasts.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive( Context context, Intent intent )
        {
            final String action = intent.getAction();

            if( !"com.dalvitix.dev10.englishaudiobiblecev.SetRingtoneService.RINGTONE_SET".equals( action ) )
            {
                "com.dalvitix.dev10.englishaudiobiblecev.SetRingtoneService.ERROR".equals( action );
            }

            return;
        }
    }

    /**
     * Receives the manager's results and swaps in loaded or expanded playlists, keeping the
     * service, the list view, the icons and the spinner in step.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive( Context context, Intent intent )
        {
            PlaylistStatus status = null;

            final String action = intent.getAction();

            // PLAYLIST_LOADED means the saved file was read and the manager now holds the list.
            if( "com.dalvitix.dev10.englishaudiobiblecev.Audio39389.PlaylistManager.broadcast.PLAYLIST_LOADED".equals( action ) )
            {
                // Computed before playlist is replaced, so it tells whether the service was on the
                // old list. A service with no list counts as playing it.
                boolean playingPlaylist = audioService != null && ( audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist( playlist ) );

                RepeatMode repeatMode = getRepeatMode();
                ShuffleMode playlistMode = getPlaylistMode();

                Playlist newPlaylist = Audio39389_PlaylistManager.getCurrentPlaylist();

                // A missing playlist leaves everything as it was.
                if( newPlaylist != null )
                {
                    // The saved repeat and shuffle preferences override whatever modes the loaded
                    // list carries.
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = playlistMode;

                    // The service is synced before the view, so the current index found there is
                    // what updatePlaylistView and the rows show.
                    syncServicePlaylist( playlist );

                    updatePlaylistView();

                    updateShuffleIcon( getPlaylistMode() );
                    updateRepeatIcon( getRepeatMode() );

                    // The adopted list is written back through the manager straight after loading.
                    savePlaylist();

                    // A service that was on the old list, or had none, is switched to the new
                    // instance.
                    if( playingPlaylist )
                    {
                        audioService.setPlaylist( playlist );
                        audioService.retryCount = 0;
                    }

                    updateControls();

                    // Resumes the blinking time label if the service is paused on this list.
                    if( audioService != null && isPlayingPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused )
                    {
                        if( blinkHelper != null )
                            blinkHelper.start();
                    }
                }
            }
            else if( "com.dalvitix.dev10.englishaudiobiblecev.Audio39389.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals( action ) )
            {
                // When no saved list can be loaded, it is expanded from the resources instead.
                refreshPlaylist();
            }
            else if( "com.dalvitix.dev10.englishaudiobiblecev.Audio39389.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals( action ) )
            {
                // The expansion result is handled like a load, but without saving here, because
                // refreshPlaylist already asked the manager to save after expanding.
                boolean playingPlaylist = audioService != null && ( audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist( playlist ) );

                RepeatMode repeatMode = getRepeatMode();
                ShuffleMode playlistMode = getPlaylistMode();

                Playlist newPlaylist = Audio39389_PlaylistManager.getCurrentPlaylist();

                if( newPlaylist != null )
                {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = playlistMode;

                    syncServicePlaylist( playlist );

                    updatePlaylistView();

                    updateShuffleIcon( getPlaylistMode() );
                    updateRepeatIcon( getRepeatMode() );

                    if( playingPlaylist )
                    {
                        audioService.setPlaylist( playlist );
                        audioService.retryCount = 0;
                    }
                }

                // The spinner stops whether or not a playlist came back.
                stopRefreshAnimation();
            }
            else if( "com.dalvitix.dev10.englishaudiobiblecev.Audio39389.PlaylistManager.broadcast.PLAYLIST_SAVED".equals( action ) )
            {
            }
            else if( "com.dalvitix.dev10.englishaudiobiblecev.Audio39389.PlaylistManager.broadcast.ERROR".equals( action ) )
            {
                // The STATUS extra names a PlaylistStatus constant.
                String statusValue = intent.getStringExtra( "com.dalvitix.dev10.englishaudiobiblecev.PlaylistManager.extra.STATUS" );

                if( statusValue != null )
                {
                    // valueOf throws IllegalArgumentException for a name that is not a
                    // PlaylistStatus constant.
                    status = PlaylistStatus.valueOf( statusValue );

                    switch( status )
                    {
                        case ERROR_SAVING:
                            // There was an error attempting to save the playlist to disk.
                            break;

                        case ERROR_LOADING:
                            // There was an error attempting to load the playlist from disk.
                            break;

                        // Only a failed expansion changes the UI, by stopping the spinner started
                        // by refreshPlaylist.
                        case ERROR_EXPANDING:
                            // There was an error attempting to expand the playlist.
                            stopRefreshAnimation();
                            break;

                        default:
                            break;
                    }
                }
            }

            return;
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
     * Turns service broadcasts into updates of the seek bar, the time labels, the play and pause
     * buttons and the title.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive( Context context, Intent intent )
        {
            final String action = intent.getAction();

            // Every broadcast is ignored while the service is not playing this screen's list, so
            // another list's playback cannot change these controls.
            if( !isPlayingPlaylist() )
                return;

            if( "com.dalvitix.dev10.englishaudiobiblecev.broadcast.STATE_CHANGED".equals( action ) )
            {
                String stateName = intent.getStringExtra( "com.dalvitix.dev10.englishaudiobiblecev.extra.STATE" );
                int playerType = intent.getIntExtra( "com.dalvitix.dev10.englishaudiobiblecev.extra.PLAYER_TYPE", 0 );

                // The STATE extra must name a PlaybackState constant; a missing extra makes
                // valueOf throw.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf( stateName );

                switch( state )
                {
                    // Preparing shows the pause button, stops the blink and resets the position to
                    // 0:00 while the title takes the new now-playing text.
                    case Preparing:
                        if( audioService != null )
                            setTrackTitle( audioService.getNowPlayingText() );

                        setPlayButtonState( true );
                        stopBlink();

                        if( seekBar != null )
                            seekBar.setProgress( 0 );

                        Audio39389.this.setCurrentTime( "0:00" );

                        break;

                    // Stopped looks the seek bar up again, because onStop may have cleared it. The
                    // position resets, the play button shows and the blink stops.
                    case Stopped:
                        if( seekBar == null )
                            seekBar = (SeekBar)findViewById( R.id.seekbar );

                        if( seekBar != null )
                            seekBar.setProgress( 0 );

                        Audio39389.this.setCurrentTime( "0:00" );
                        setPlayButtonState( false );
                        stopBlink();

                        // The title is blanked unless it already shows no_track.
                        if( statusText != null && !statusText.equals( getString( R.string.no_track ) ) )
                            setTrackTitle( "" );

                        break;

                    // Playing runs a full updateControls, which also restarts the once-a-second
                    // progress loop.
                    case Playing:
                        updateControls();
                        setPlayButtonState( true );
                        stopBlink();
                        break;

                    // Paused keeps the position on screen and makes it blink.
                    case Paused:
                        setPlayButtonState( false );

                        if( blinkHelper != null )
                            blinkHelper.start();

                        break;

                    default:

                        break;
                }

                // Rows are redrawn after every state change so the playing marker follows the
                // service.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();

                if( adapter != null )
                    adapter.notifyDataSetChanged();

                return;
            }

            // Broadcast intent to update seek position of playback
            if( "com.dalvitix.dev10.englishaudiobiblecev.broadcast.POSITION_CHANGED".equals( action ) )
            {
                // POSITION_CHANGED is applied only when the seek bar is cached.
                if( seekBar != null )
                {
                    int seekPosition = intent.getIntExtra( "com.dalvitix.dev10.englishaudiobiblecev.extra.SEEK_POSITION", 0 );
                    seekBar.setProgress( seekPosition );
                    Audio39389.this.setCurrentTime( TimeFormatter.format( seekPosition ) );
                }

                return;
            }

            // Broadcast intent to update controls based on change of now playing text
            if( "com.dalvitix.dev10.englishaudiobiblecev.broadcast.NOW_PLAYING_TEXT_CHANGED".equals( action ) )
            {
                String nowPlayingText = intent.getStringExtra( "com.dalvitix.dev10.englishaudiobiblecev.extra.NOW_PLAYING_TEXT" );

                // Empty or missing text becomes no_track.
                if( nowPlayingText == null || nowPlayingText.length() == 0 )
                    nowPlayingText = getString( R.string.no_track );
                else
                {
                    // Text that arrives while the service is stopped is blanked, unless the title
                    // already shows no_track.
                    if( audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped && statusText != null && !statusText.equals( getString( R.string.no_track ) ) )
                        nowPlayingText = "";
                }

                setTrackTitle( nowPlayingText );
                return;
            }

            // Broadcast intent to track change in playback
            if( "com.dalvitix.dev10.englishaudiobiblecev.broadcast.TRACK_CHANGED".equals( action ) )
            {
                return;
            }

            // Broadcast intent to display an error
            if( "com.dalvitix.dev10.englishaudiobiblecev.broadcast.ERROR".equals( action ) )
            {
                // A missing message leaves the title unchanged.
                String errorMessage = intent.getStringExtra( "com.dalvitix.dev10.englishaudiobiblecev.extra.ERROR_MESSAGE" );

                if( errorMessage != null )
                    setTrackTitle( errorMessage );
            }

            return;
        }
    }

    /**
     * The manager answers with PLAYLIST_LOADED, PLAYLIST_NOT_LOADED or ERROR.
     */
    private void loadPlaylist( long maxAgeMillis )
    {
        // The manager reads Audio39389_playlist.json, the same file that refreshPlaylist and
        // savePlaylist use.
        Intent loadIntent = new Intent( "com.dalvitix.dev10.englishaudiobiblecev.Audio39389.PlaylistManager.action.LOAD", null, this, Audio39389_PlaylistManager.class );
        loadIntent.putExtra( "com.dalvitix.dev10.englishaudiobiblecev.PlaylistManager.extra.FILENAME", "Audio39389_playlist.json" );
        // The maximum age is in milliseconds: 0 from onCreate while track info is involved,
        // otherwise 86400000.
        loadIntent.putExtra( "com.dalvitix.dev10.englishaudiobiblecev.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis );
        startService( loadIntent );

        return;
    }

    /**
     * The current playlist must be set in the manager before the SAVE intent starts it, because
     * the intent carries only the file name.
     */
    private void savePlaylist()
    {
        Intent saveIntent = new Intent( "com.dalvitix.dev10.englishaudiobiblecev.Audio39389.PlaylistManager.action.SAVE", null, this, Audio39389_PlaylistManager.class );
        saveIntent.putExtra( "com.dalvitix.dev10.englishaudiobiblecev.PlaylistManager.extra.FILENAME", "Audio39389_playlist.json" );
        Audio39389_PlaylistManager.setCurrentPlaylist( playlist );
        startService( saveIntent );

        return;
    }

    /**
     * The pause button shows only when playback is reported and the service is on this list.
     * Otherwise the play button shows.
     */
    private void setPlayButtonState( boolean playing )
    {
        // Playback of another list counts as not playing here.
        playing = playing && isPlayingPlaylist();

        if( playButton == null )
            playButton = (ImageButton)findViewById( R.id.play );

        // Exactly one of the two buttons is visible after each call.
        if( playButton != null )
        {
            if( playing )
                playButton.setVisibility( View.GONE );
            else
                playButton.setVisibility( View.VISIBLE );
        }

        if( pauseButton == null )
            pauseButton = (ImageButton)findViewById( R.id.pause );

        if( pauseButton != null )
        {
            if( playing )
                pauseButton.setVisibility( View.VISIBLE );
            else
                pauseButton.setVisibility( View.GONE );
        }

        return;
    }

    /**
     * Rebuilds the controls from the service. The seek bar is looked up again on every call, so
     * the method works after onStop has cleared the field.
     */
    private void updateControls()
    {
        // Nothing changes when the layout has no seek bar.
        seekBar = (SeekBar)findViewById( R.id.seekbar );

        if( seekBar != null )
        {
            // Only a service playing this list enables seeking. Any other state resets the
            // controls to no_track in the else branch.
            if( audioService != null && isPlayingPlaylist() )
            {
                seekBar.setEnabled( true );

                if( audioService.hasTrack() )
                {
                    // If the service is already loaded into memory, restore the controls to the
                    // state they should be in given whether audioService is playing or paused
                    seekBar.setMax( audioService.getDuration() );

                    // The title is taken from the service when the view is not cached, no status
                    // exists, or the status is no_track, so a custom status such as an error
                    // stays.
                    if( trackTitleView == null || statusText == null || statusText.equals( getString( R.string.no_track ) ) )
                        setTrackTitle( audioService.getNowPlayingText() );

                    // A position of -1, meaning none, shows 0:00.
                    int seekPosition = audioService.getCurrentPosition();

                    if( seekPosition != -1 )
                    {
                        seekBar.setProgress( seekPosition );
                        Audio39389.this.setCurrentTime( TimeFormatter.format( seekPosition ) );
                    }
                    else
                    {
                        seekBar.setProgress( 0 );
                        setCurrentTime( "0:00" );
                    }

                    // A duration of -1 shows 0:00 as the total.
                    int maxValue = audioService.getDuration();

                    if( maxValue != -1 )
                        setTotalTime( TimeFormatter.format( maxValue ) );
                    else
                        setTotalTime( "0:00" );

                    // Periodically update current playback time position
                    if( audioService.isPlaying() )
                        seekBar.postDelayed( progressRunnable, 1000 );
                }
                else
                {
                    seekBar.setProgress( 0 );
                }

                // A new listener is set on each call. Only a user drag seeks, and only while the
                // service plays this list.
                seekBar.setOnSeekBarChangeListener( new SeekBar.OnSeekBarChangeListener()
                {
                    @Override
                    public final void onProgressChanged( SeekBar seekBar, int progress, boolean fromUser )
                    {
                        // Changes made by the code itself through setProgress are ignored via
                        // fromUser.
                        if( fromUser && audioService != null )
                        {
                            if( isPlayingPlaylist() )
                                audioService.seekTo( progress );

                            setCurrentTime( TimeFormatter.format( progress ) );
                        }

                        return;
                    }

                    @Override
                    public final void onStartTrackingTouch( SeekBar seekBar )
                    {

                    }

                    @Override
                    public final void onStopTrackingTouch( SeekBar seekBar )
                    {

                    }
                } );

                // The button state follows the service's playing flag, filtered again through
                // isPlayingPlaylist.
                setPlayButtonState( audioService.isPlaying() );
            }
            else
            {
                // Not this list: the seek bar is disabled and zeroed, both times read 0:00, the
                // title reads no_track, the blink stops and the rows redraw.
                seekBar.setEnabled( false );
                seekBar.setProgress( 0 );

                setPlayButtonState( false );

                setCurrentTime( "0:00" );
                setTotalTime( "0:00" );

                setTrackTitle( getString( R.string.no_track ) );
                stopBlink();

                RecyclerView.Adapter adapter = recyclerView.getAdapter();

                if( adapter != null )
                    adapter.notifyDataSetChanged();
            }
        }

        return;
    }

    /**
     * SEQUENTIAL, and any other mode not listed, gets the shuffle drawable tinted inactive.
     */
    private void updateShuffleIcon( ShuffleMode playlistMode )
    {
        ImageButton shuffleButton = (ImageButton)findViewById( R.id.indicator_shuffle );

        if( shuffleButton != null )
        {
            switch( playlistMode )
            {
                case SEQUENTIAL:
                {
                    shuffleButton.setImageDrawable( getResources().getDrawable( R.drawable.ic_shuffle_black_24dp ) );
                    shuffleButton.setColorFilter( inactiveColor, PorterDuff.Mode.SRC_IN );

                    break;
                }

                // SHUFFLE keeps whatever drawable is set and only changes the tint to activeColor.
                case SHUFFLE:
                {
                    shuffleButton.setColorFilter( activeColor, PorterDuff.Mode.SRC_IN );
                    break;
                }

                default:
                {
                    shuffleButton.setImageDrawable( getResources().getDrawable( R.drawable.ic_shuffle_black_24dp ) );
                    shuffleButton.setColorFilter( inactiveColor, PorterDuff.Mode.SRC_IN );

                    break;
                }
            }
        }

        return;
    }

    /**
     * OFF uses the plain repeat drawable in the inactive tint. ONE_TRACK uses the repeat-one
     * drawable and ALL_TRACKS the plain one, both ending tinted with activeColor.
     */
    private void updateRepeatIcon( RepeatMode repeatMode )
    {
        ImageView repeatButton = (ImageView)findViewById( R.id.indicator_repeat );

        if( repeatButton != null )
        {
            switch( repeatMode )
            {
                case OFF:
                {
                    repeatButton.setImageDrawable( getResources().getDrawable( R.drawable.ic_repeat_black_24dp ) );
                    repeatButton.setColorFilter( inactiveColor, PorterDuff.Mode.SRC_IN );

                    break;
                }

                case ONE_TRACK:
                {
                    repeatButton.setImageDrawable( getResources().getDrawable( R.drawable.ic_repeat_one_black_24dp ) );
                    repeatButton.setColorFilter( activeColor, PorterDuff.Mode.SRC_IN );

                    break;
                }

                // The call with PorterDuff.Mode.SRC_IN comes last, so it sets the final tint.
                case ALL_TRACKS:
                {
                    repeatButton.setImageDrawable( getResources().getDrawable( R.drawable.ic_repeat_black_24dp ) );
                    repeatButton.setColorFilter( ThemeUtils.getAttributeColor( this, R.attr.colorPrimary ) );

                    repeatButton.setColorFilter( activeColor, PorterDuff.Mode.SRC_IN );

                    break;
                }

                default:
                {
                    repeatButton.setImageDrawable( getResources().getDrawable( R.drawable.ic_repeat_black_24dp ) );
                    repeatButton.setColorFilter( inactiveColor, PorterDuff.Mode.SRC_IN );

                    break;
                }
            }
        }

        return;
    }

    private void showToast( String message )
    {
        if( message != null && message.length() > 0 )
        {
            // The toast is created lazily with empty text and reused after that; empty messages
            // are ignored.
            if( toast == null )
                toast = Toast.makeText( this, "", Toast.LENGTH_SHORT );

            if( toast != null )
            {
                toast.setText( message );
                toast.show();
            }
        }

        return;
    }

    private void setTotalTime( String totalTime )
    {
        // Looked up on first use and cached, since the controls come from the inflated stub.
        if( totalTimeView == null )
            totalTimeView = (TextView)findViewById( R.id.time_total );

        if( totalTimeView != null )
            totalTimeView.setText( totalTime );

        return;
    }

    private void setCurrentTime( String currentTime )
    {
        if( currentTimeView == null )
            currentTimeView = (TextView)findViewById( R.id.time_current );

        if( currentTimeView != null )
            currentTimeView.setText( currentTime );

        return;
    }

    private void setTrackTitle( String trackTitle )
    {
        // statusText changes even when the view is missing, so the saved state and the no_track
        // comparisons still see the latest title.
        statusText = trackTitle;

        if( trackTitleView == null )
            trackTitleView = (TextView)findViewById( R.id.track_title );

        if( trackTitleView != null )
            trackTitleView.setText( trackTitle );

        return;
    }

    private void stopBlink()
    {
        // The blink stops only when the label is cached, and the label is then left visible.
        if( blinkHelper != null && currentTimeView != null )
        {
            blinkHelper.stop();
            currentTimeView.setVisibility( View.VISIBLE );
        }

        return;
    }

    @Override
    protected final String getActivityType()
    {
        // Identifies the screen type to the superclass as "Audio".
        return "Audio";
    }

    /**
     * The empty body means the superclass's onUserLeaveHint does not run for this screen.
     */
    @Override
    protected void onUserLeaveHint()
    {
    }
}

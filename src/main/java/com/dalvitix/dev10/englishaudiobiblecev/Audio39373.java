/*
 * Shows one playlist of audio tracks in a RecyclerView and drives playback through an AudioService
 * that is bound in onStart and unbound in onStop, with a seek bar, time labels, play and pause
 * buttons and shuffle and repeat indicators. The playlist is either built here from resource
 * arrays or, when Playlist.isExpandable says so, loaded from or expanded into a JSON file by
 * Audio39373_PlaylistManager, whose results come back as local broadcasts to
 * PlaylistManagerReceiver. Player changes reach the screen through AudioServiceReceiver, the
 * one-second progressUpdater loop and updatePlayerUi, while user actions go to the service as
 * start-service intents. Row context menus fetch track information into managed dialogs, share
 * tracks, drive cache downloads and set tracks as system sounds after the settings and storage
 * permission steps. Shuffle and repeat choices are stored in a named SharedPreferences file and
 * copied into both the activity's and the service's Playlist.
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
import android.graphics.Color;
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
 * Activity that lists an audio playlist and controls its playback.
 */
public class Audio39373 extends AndromoActivity implements View.OnClickListener,
        PlaylistAdapter.ContextMenuCreator, PlaylistAdapter.ItemClickListener {
    private static boolean firstLaunch = true;
    /**
     * Static, so one helper object is shared by every instance of this activity; isHelperEnabled
     * asks it about this activity with the "none" argument.
     */
    private static AndromoActivity.ActivityHelper adHelper = new AndromoActivity.ActivityHelper();

    /**
     * Ids passed to showDialog, on which onCreateDialog and onPrepareDialog switch.
     * DIALOG_GET_TRACK_INFO is the progress dialog whose preparation starts the metadata fetch;
     * DIALOG_TRACK_INFO shows the result once showTrackInfo has filled the trackInfo fields.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_GET_TRACK_INFO = 3;

    /**
     * Set only when the two-argument applyThemeColors receives a colour other than Color.WHITE;
     * white there means the controls keep their current background.
     */
    private int controlsBackgroundColor;
    private String statusText;			    // Text currently displayed in trackTitleView.
    /**
     * Taken from the binder in playbackConnection and set to null only in onDestroy; a disconnect
     * clears serviceBound but leaves this reference, so serviceBound is the flag that tells
     * whether the connection is live. Callers test this field for null before use.
     */
    private AudioService audioService;
    /**
     * This receiver and the two below are created and registered in onStart only while their field
     * is null, and unregistered and nulled in onStop, so a null field means the receiver is not
     * registered.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private boolean cacheServiceBound;
    /**
     * Filled in by cacheConnection. While it is null, downloads and deletes are sent as intents to
     * AudioCacheService instead, cancelling a download does nothing, and CacheSyncTask makes no
     * changes.
     */
    private AudioCacheService audioCacheService;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * Obtained in onCreate; all three receiver registrations go through it, so the broadcasts they
     * handle stay inside this app's process.
     */
    private LocalBroadcastManager broadcastManager;
    /**
     * Cancelled with interruption and cleared in onStop.
     */
    private CacheSyncTask cacheSyncTask;
    private View trackInfoView;             // This is the dialog view for the Track Info dialog.
    int trackInfoScrollY;                       // The scroll position of the ScrollView in trackInfoView.
    String trackInfoTitle;				        // The text that goes in the Title field of the Track Info dialog.
    String trackInfoAlbum;				        // The text that goes in the Album field of the Track Info dialog.
    String trackInfoArtist;				        // The text that goes in the Artist field of the Track Info dialog.
    String trackInfoYear;				        // The text that goes in the Year field of the Track Info dialog.
    String trackInfoShoutcast;			        // The text that goes in the Shoutcast field of the Track Info dialog.
    String trackInfoDescription; 	            // The text that goes in the Description field of the Track Info dialog.
    /**
     * Saved as a Parcelable under "GettingTrackInfo"; a non-null value on restore tells onCreate
     * that a fetch was under way, which makes onCreate pass a maximum age of 0 instead of one day
     * when loading the playlist file.
     */
    AudioItem pendingItem;                      // This is the item that track info is currently being retrieved for.
    /**
     * Cancelled when the progress dialog is cancelled and in onDestroy; cleared by showTrackInfo
     * when a result is delivered and by onPrepareDialog when an asset cannot be opened.
     */
    TrackInfoTask pendingTask;                  // This is the task that is running to get the track info.
    /**
     * Compared with an item's URI by isTrackInfoChanged and kept across recreation under the
     * "LastBad7Html" key; volatile makes a write made on one thread visible to reads on another.
     */
    volatile String lastInvalidHtml;		    // The last URL whose metadata page was not valid.
    private boolean playlistExpandable;     // Set to true if this is a playlist we can automatically expand.
    private boolean autoPlayPending;
    private boolean retainingInstance;      // Set true when the current instance is being retained for a configuration change.
    /**
     * Its adapter is created in refreshPlaylistView and cast back to PlaylistAdapter in playTrack
     * and onServiceConnected; notifyDataSetChanged on that adapter is how playback and cache
     * changes reach the rows.
     */
    protected RecyclerView recyclerView;
    /**
     * Used to scroll to a stored row in refreshPlaylistView and the goto menu item, and by
     * saveListIndex to find the first fully visible row to store.
     */
    protected LinearLayoutManager layoutManager;
    private MenuItem refreshMenuItem;       // Needed to start and stop progress spinner.
    private boolean startProgressWhenReady; // Lets the next onCreateOptionsMenu() start the progress animation.
    private boolean needRefresh;            // Set false for playlists that do not support refreshing.
    boolean showingTrackInfo;               // Is the Track Info dialog currently displayed?
    /**
     * Replaced by another Playlist object on LOADED and EXPANDED broadcasts, and by the service's
     * own object when onServiceConnected finds both describe the same playlist; after each swap
     * the adapter is given the new object, by refreshPlaylistView or directly.
     */
    private Playlist currentPlaylist;
    private TrackInfoTask cacheObserver;
    private SeekBar seekBar;			    // Seek bar.
    private TextView currentTimeView;	    // View that shows the current position in the song.
    private TextView totalTimeView;		    // View that shows the length of the song.
    private TextView trackTitleView;	    // View that shows the current playing song.
    private ImageButton playButton;		    // Play button.
    private ImageButton pauseButton;	    // Pause button.
    /**
     * Passed to PlaybackLabels.getLabel to build the share text used when no track text is
     * available.
     */
    int selectedIndex = -1;
    /**
     * Hold the sound type (1 ringtone, 2 notification, 3 alarm) and the row while the permission
     * dialog or the system settings screen is open; -1 in both means nothing waits, and both are
     * reset to -1 when a request finishes or is abandoned.
     */
    private int pendingRequestType = -1;    // The request type we will try again when the permission is granted.
    private int pendingTrackIndex = -1;     // The track index we will try again when the permission is granted.
    /**
     * Refreshed from PodcastPreferences on every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * Created lazily by showToast and reused for each message.
     */
    private Toast toast = null;
    /**
     * Replaced by applyThemeColors during onCreate. The shuffle and repeat icons take accentColor
     * when their mode is active and secondaryColor when it is off; the transport buttons, title
     * and time labels are tinted with accentColor.
     */
    private int accentColor = -536870913;
    private int secondaryColor = -536870913;
    /**
     * serviceBinding is set before bindService so onStart does not bind a second time while a
     * connection is still pending; onStop clears both flags after unbinding.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    /**
     * These flags decide which entries onCreateItemContextMenu adds and whether
     * onContextItemSelected acts on groups 1 to 4; the ringtone entry also needs isPhoneCapable.
     */
    private boolean ringtoneEnabled = false;
    private boolean notificationEnabled = false;
    private boolean alarmEnabled = false;
    private boolean shareEnabled = true;
    private boolean shareMenuVisible = true;
    private boolean titleBlinkOn = false;   // Keep track of the blinker status (on/off).
    private final Handler handler = new Handler();
    /**
     * Rotation of the default display when onCreate ran; stays -1 when no display is returned.
     */
    private int initialRotation = -1;
    /**
     * Track index from the launching intent's "AutoPlayTrack" extra, or -1 for none. Whichever of
     * onServiceConnected and refreshPlaylistView first runs with both the playlist and the service
     * available consumes it and sets it back to -1, so it plays at most once.
     */
    private int autoPlayTrack = -1;
    /**
     * Binding callbacks for AudioService. Connecting brings the controls up to date, reconciles
     * the service's playlist with currentPlaylist and then runs any waiting autoplay request.
     */
    private ServiceConnection playbackConnection = new ServiceConnection()
    {
        @Override public final void onServiceConnected(ComponentName name, IBinder service) {
            // Get the AudioService instance.
            audioService = (AudioService) ((ServiceBinder) service).service.get();
            serviceBound = true;

            updatePlayerUi();

            // Was the app exited while it was paused, then came back later?
            if (audioService != null && isPlayingPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
                // A service left paused on this playlist makes the elapsed-time label blink, the
                // same cue AudioServiceReceiver gives on a Paused broadcast.
                startBlinking();
            }

            // Make sure the playlist in the service is current.
            if (currentPlaylist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                // A non-empty service list for the same playlist wins: its object replaces
                // currentPlaylist, so both sides share one instance and the service's current
                // index and order survive. An empty or missing service list is replaced by ours,
                // while a non-empty list for another playlist is left alone so that playback is
                // not disturbed.
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (currentPlaylist.isSamePlaylist(servicePlaylist)) {
                        currentPlaylist = servicePlaylist;
                        // Both branches reset retryCount and turn autoplay off on the service
                        // before anything is played from here.
                        audioService.retryCount = 0;
                        audioService.setAutoPlay(false);
                        // Update the adapter with the service's playlist.
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    // The service didn't have a playlist.
                    audioService.setPlaylist(currentPlaylist);
                    audioService.retryCount = 0;
                    audioService.setAutoPlay(false);
                }

                // Was an autoplay requested?
                if (autoPlayTrack >= 0) {
                    // An explicit autoPlayTrack beats autoPlayPending, which plays the first
                    // track; both requests are cleared so a later reconnect does not play again.
                    // Nothing here runs while currentPlaylist is null, so a request that arrives
                    // before the playlist is left for refreshPlaylistView.
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    playTrack(0);
                    autoPlayPending = false;
                }
            }

            // Make sure the icons always reflect our preferences.
            updateModeIcons();
        }

        // Only serviceBound is cleared; playTrack sees the cleared flag and binds again with its
        // play intent.
        @Override public final void onServiceDisconnected(ComponentName name) {
            serviceBound = false;
        }
    };
    /**
     * Binding callbacks for AudioCacheService. On each connection the data in "audio_cache.dat" is
     * merged first and "Audio39373_cache.dat" is selected after it, in that order.
     */
    private ServiceConnection cacheConnection = new ServiceConnection()
    {
        @Override public final void onServiceConnected(ComponentName name, IBinder service) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).service.get();
            cacheServiceBound = true;
            audioCacheService.loadAndMerge("audio_cache.dat");
            audioCacheService.selectCacheFile("Audio39373_cache.dat");
        }

        @Override public final void onServiceDisconnected(ComponentName name) {
            cacheServiceBound = false;
            // cacheObserver is dropped together with the connection.
            cacheObserver = null;
        }
    };
    /**
     * Each tick shows or hides currentTimeView from the flag's previous value and then flips it,
     * so the elapsed time alternates between visible and invisible. startBlinking starts it;
     * showCurrentTimeView and onDestroy stop it.
     */
    private BlinkTimer titleBlinker = new BlinkTimer(new Runnable() { @Override public final void run() {
        if (currentTimeView != null) {
            if (titleBlinkOn) { currentTimeView.setVisibility(View.VISIBLE); }
            else { currentTimeView.setVisibility(View.INVISIBLE); }
            titleBlinkOn = !titleBlinkOn;
        }
    }});
    /**
     * Self-rescheduling updater: each run copies the service position into the seek bar and the
     * elapsed-time label, then posts itself again one second later while the service is playing.
     */
    private Runnable progressUpdater = new Runnable()
    {
        @Override public final void run()
        {
            final int error = -1;

            if (audioService != null)
            {
                if (seekBar != null)
                {
                    // Get the current play time.
                    int position = audioService.getCurrentPosition();
                    // -1 from getCurrentPosition means no position is known; the label then reads
                    // "0:00" instead of a formatted time.
                    if (position != error)
                    {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    }
                    else
                    {
                        seekBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }

                    // Loop again if still playing.
                    if (audioService.isPlaying())
                    {
                        // The loop ends on its own once playback pauses or stops, and
                        // updatePlayerUi posts it again when playing resumes. onStop sets seekBar
                        // to null, so the next tick after onStop skips everything and does not
                        // re-post.
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                }
            }
        }
    };
    //---------------------------------------------------------------------------------------------

    @Override protected final boolean isHelperEnabled()
    {
        // Asks the static helper, with "none" as its argument, whether it is enabled for this
        // activity.
        return adHelper.isEnabled(this, "none");
    }

    @Override public final String[] getActivityClasses()
    {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override protected final String getActivityTitle()
    {
        return getString(R.string.Audio39373_activity_title);
    }

    @Override protected final void setContentLayout()
    {
        setContentView(R.layout.audio_main);
    }

    /**
     * Sets up in a fixed order: the controls are inflated before their buttons are looked up, the
     * list gets its layout manager before refreshPlaylistView can attach an adapter, saved flags
     * are read before the playlist-loading decision uses them, and colours are applied last, once
     * every control exists.
     */
    @Override public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);

        setActivityTitle(R.string.Audio39373_activity_title);

        // Inflate the music controls from their ViewStub.
        ViewStub musicControlsStub = (ViewStub) findViewById(R.id.music_controls);
        if (musicControlsStub != null)
        {
            musicControlsStub.setLayoutResource(R.layout.music_controls);
            // With View.NO_ID the inflated root keeps the id given in its own layout instead of
            // taking a new one; a null result from inflate hides the stub.
            musicControlsStub.setInflatedId(View.NO_ID);
            if (musicControlsStub.inflate() == null)
            {
                musicControlsStub.setVisibility(View.GONE);
            }
        }

        // Add the event listeners to the music control images.
        if (playButton == null) {
            // The play and pause buttons are cached in fields because setPlayPauseVisibility
            // toggles them often; the other buttons only need a click listener.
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
        ImageButton backButton = (ImageButton) findViewById(R.id.prev);
        if (backButton != null) {
            backButton.setOnClickListener(this);
        }
        ImageButton forwardButton = (ImageButton) findViewById(R.id.next);
        if (forwardButton != null) {
            forwardButton.setOnClickListener(this);
        }
        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }
        ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }

        // Set up the list view with a linear layout manager.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Restore the saved state.
        boolean gettingTrackInfo;
        // gettingTrackInfo ends up true when the info dialog was showing or a fetch was pending at
        // save time. Every key read here must match the string written in onSaveInstanceState.
        if (savedInstanceState != null)
        {
            gettingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = gettingTrackInfo;
            lastInvalidHtml = savedInstanceState.getString("LastBad7Html");
            pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null) {
                gettingTrackInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            // Putting the saved status text back at once keeps a title on screen before the
            // service reconnects and updatePlayerUi runs.
            if (statusText != null) {
                setTrackTitleText(statusText);
            }
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        else
        {
            gettingTrackInfo = false;
        }

        // Determine from our Intent whether we're auto-playing a track index.
        Intent startIntent = getIntent();
        // Extras are read only on a fresh start, not after recreation, so a rotation does not
        // replay the autoplay request.
        if (startIntent != null && savedInstanceState == null) {
            autoPlayTrack = startIntent.getIntExtra("AutoPlayTrack", -1);
            startIntent.getBooleanExtra("fromNotification", false);
        }
        autoPlayPending = false;

        // If we aren't loading or expanding right now, then load it.
        if (!Audio39373_PlaylistManager.isLoadingOrExpanding(this))
        {
            // While the manager service is loading or expanding, no new request is made here; its
            // broadcast will deliver the playlist. Otherwise an expandable playlist is loaded from
            // its JSON file, and any other is built right here from the resource arrays.
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio39373_track_types, R.array.Audio39373_track_files);
            if (playlistExpandable)
            {
                // In the usual case the load passes a maximum age of 86400000 ms, that is 24 × 60
                // × 60 × 1000, one day.
                needRefresh = true;
                // Don't accept a stale file while the track info dialog is being restored.
                loadPlaylistFile(!showingTrackInfo && !gettingTrackInfo ? 86400000L : 0L);
            }
            else
            {
                // Build the list from the resources.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                // The same name is given in expandPlaylist, so the list built here and the one the
                // manager expands carry one name.
                builder.name = "Audio39373/playlist_341947_214224_39373";
                Playlist.PlaylistBuilder trackBuilder = builder.addTracks(this, R.array.Audio39373_track_files,
                        R.array.Audio39373_track_titles, R.array.Audio39373_track_descriptions, R.array.Audio39373_track_types);
                // Shuffle and repeat come from the stored preferences, so a rebuilt list keeps the
                // user's last choices.
                trackBuilder.loadMode = Playlist.LoadMode.AUTOMATIC;
                trackBuilder.shuffleMode = getShuffleMode();
                trackBuilder.repeatMode = getRepeatMode();
                trackBuilder.ownerClassName = getClass().getName();
                currentPlaylist = trackBuilder.build();

                // The PlaylistManager is not involved. Start the adapter now.
                refreshPlaylistView();
            }
        }
        else
        {
            if (savedInstanceState == null)
            {
                // Expandability is recomputed only on a fresh start; after recreation the restored
                // needRefresh and playlistExpandable stand.
                needRefresh = playlistExpandable = Playlist.isExpandable(this, R.array.Audio39373_track_types, R.array.Audio39373_track_files);
            }

            if (Audio39373_PlaylistManager.isExpanding(this))
            {
                // When the menu does not exist yet, setRefreshing only sets
                // startProgressWhenReady, and onCreateOptionsMenu starts the spinner later.
                setRefreshing();
            }
        }

        // Let the volume keys control the music stream.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Place our ads in our layout (if we are using ads).
        AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        // Get the initial display rotation.
        Display defaultDisplay = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (defaultDisplay != null) {
            initialRotation = defaultDisplay.getRotation();
        }

        // Color.WHITE asks applyThemeColors to derive the accent from the toolbar theme.
        applyThemeColors(Color.WHITE);
    }

    /**
     * Resolves accentColor and secondaryColor, then tints the controls. Color.WHITE is a request
     * to derive the accent from the R.attr.toolbar_theme theme, so white itself cannot be chosen
     * as an accent; when that attribute is missing, accentColor keeps its previous value. Example:
     * white passed with no toolbar theme leaves accentColor unchanged and makes secondaryColor
     * equal to it.
     */
    private void applyThemeColors(int basePrimaryColor)
    {
        // Color.WHITE means: derive the accent color from the toolbar theme.
        if (basePrimaryColor == Color.WHITE) {
            int themeResId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            if (themeResId != 0) {
                accentColor = ThemeUtils.getForegroundColor(ThemeUtils.getThemedContext(this, themeResId));
            }
        }
        else
        {
            accentColor = basePrimaryColor;
        }

        // Compute the secondary color from the toolbar theme.
        secondaryColor = accentColor;
        // secondaryColor starts as accentColor and is replaced only when the toolbar theme
        // resolves; ThemeUtils.getSecondaryColor receives the accent as its base.
        int themeResId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        if (themeResId != 0) {
            secondaryColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, themeResId), accentColor);
        }

        // Update the media controls.
        ImageView buttonImage;
        TextView textView;
        buttonImage = (ImageView) findViewById(R.id.play);
        if (buttonImage != null) {
            // SRC_IN keeps each icon's shape from its alpha and replaces its colours with the
            // filter colour.
            buttonImage.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        buttonImage = (ImageView) findViewById(R.id.pause);
        if (buttonImage != null) {
            buttonImage.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        textView = (TextView) findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(accentColor);
        }
        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(accentColor);
        }
        buttonImage = (ImageView) findViewById(R.id.prev);
        if (buttonImage != null) {
            buttonImage.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        buttonImage = (ImageView) findViewById(R.id.next);
        if (buttonImage != null) {
            buttonImage.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        // Shuffle and repeat start with the inactive colour here; updateShuffleIcon and
        // updateRepeatIcon switch them to accentColor when their mode is on.
        buttonImage = (ImageView) findViewById(R.id.indicator_shuffle);
        if (buttonImage != null) {
            buttonImage.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }
        buttonImage = (ImageView) findViewById(R.id.indicator_repeat);
        if (buttonImage != null) {
            buttonImage.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }
        textView = (TextView) findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(accentColor);
        }
    }

    /**
     * Sets the background of the music controls and recolors them.
     */
    @Override protected final void applyThemeColors(int controlsColor, int basePrimaryColor) {
        // Any colour but Color.WHITE is stored and painted as the controls' background; the
        // one-argument version then recolours icons and text from basePrimaryColor in either case.
        if (controlsColor != Color.WHITE) {
            controlsBackgroundColor = controlsColor;
            LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
            if (controls != null) {
                controls.setBackgroundColor(controlsBackgroundColor);
            }
        }
        applyThemeColors(basePrimaryColor);
    }

    private static String eventName() {
        // The literal is lower-cased first, so the result is "audio_event".
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Starts the bind to AudioService, registers the three local receivers and refreshes the
     * controls. bindService completes later through playbackConnection, which refreshes them
     * again.
     */
    @Override protected void onStart()
    {
        super.onStart();

        // Update the player preferences.
        playerType = PodcastPreferences.getPlayerType(this);

        // Bind the service if it isn't already bound.
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            // BIND_AUTO_CREATE creates the service if it is not running; the intent names the
            // START action and player type 0.
            Intent bindIntent = new Intent("com.dalvitix.dev10.englishaudiobiblecev.audio.action.START", null, this, AudioService.class);
            bindIntent.putExtra("com.dalvitix.dev10.englishaudiobiblecev.extra.PLAYER_TYPE", 0);
            bindService(bindIntent, playbackConnection, Context.BIND_AUTO_CREATE);
        }

        // Listen for broadcasts from the audio playback service.
        if (audioServiceReceiver == null) {
            // The filter lists exactly the actions AudioServiceReceiver tests; an action left out
            // here never reaches it.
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

        // Listen for broadcasts from the ringtone service.
        if (ringtoneReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.dalvitix.dev10.englishaudiobiblecev.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.dalvitix.dev10.englishaudiobiblecev.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }

        // Listen for broadcasts from the playlist manager.
        if (playlistReceiver == null)
        {
            // These five actions are the ones PlaylistManagerReceiver branches on; PLAYLIST_SAVED
            // is received but leads to no work.
            IntentFilter filter = new IntentFilter("com.dalvitix.dev10.englishaudiobiblecev.Audio39373.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.dalvitix.dev10.englishaudiobiblecev.Audio39373.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.dalvitix.dev10.englishaudiobiblecev.Audio39373.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.dalvitix.dev10.englishaudiobiblecev.Audio39373.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.dalvitix.dev10.englishaudiobiblecev.Audio39373.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }

        // If the service is already bound the connection listener won't fire, so update the controls here.
        updatePlayerUi();
    }

    @Override protected void onRestart()
    {
        super.onRestart();

        // On return from the background only expandable playlists are rechecked: an EXPANDED
        // status starts a new expansion, a SAVED status reloads the file with the one-day maximum
        // age, and any other status leaves the current list in place.
        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Audio39373_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED) {
                loadPlaylistFile(86400000L);
            }
        }
    }

    @Override protected void onResume()
    {
        super.onResume();
    }

    @Override public void onBackPressed()
    {
        super.onBackPressed();
    }

    @Override protected void onPause()
    {
        super.onPause();

        // Stores the list position before the activity is hidden, so refreshPlaylistView can
        // scroll back to it later.
        saveListIndex();
        retainingInstance = false;
    }

    @Override public final void refreshAds()
    {
        super.refreshAds();

        // Place our ads in our layout (if we are using ads).
        AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override protected void onStop()
    {
        super.onStop();

        // Skipped while the manager is saving or expanding, so no second request is started while
        // one is running.
        if (playlistExpandable && !Audio39373_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylistFile();
        }

        // Stop the cache sync task.
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Unbind from the service.
        if (serviceBound) {
            unbindService(playbackConnection);
            serviceBound = false;
            serviceBinding = false;
        }

        // Stop watching service status broadcasts.
        if (audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        // Stop listening to the ringtone service.
        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        // Stop watching the playlist manager.
        if (playlistReceiver != null)
        {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // Nulling these forces fresh lookups after a restart and ends the progressUpdater loop,
        // which tests seekBar before each tick.
        trackTitleView = null;
        seekBar = null;

        stopRefreshing();
    }

    @Override protected void onDestroy()
    {
        // Make sure no background task ends after the activity is destroyed.
        if (pendingTask != null) {
            pendingTask.cancel(true);
            pendingTask = null;
        }

        // pendingItem is cleared so nothing restores the info dialog, the service reference is
        // dropped and the blinker is stopped.
        pendingItem = null;
        audioService = null;
        titleBlinker.stop();
        super.onDestroy();
    }

    @Override public Object onRetainCustomNonConfigurationInstance()
    {
        // Marks that this instance is handing state across a configuration change.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Writes every key that onCreate reads back; the key strings on both sides must stay
     * identical.
     */
    @Override public void onSaveInstanceState(Bundle savedInstanceState)
    {
        super.onSaveInstanceState(savedInstanceState);

        // Keep track of which item track info is being retrieved for.
        if (pendingItem != null) {
            savedInstanceState.putParcelable("GettingTrackInfo", pendingItem);
        }

        // Remember the last URL whose metadata page was not valid.
        savedInstanceState.putString("LastBad7Html", lastInvalidHtml);

        // Is the track info dialog showing?
        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read from the live dialog only while it shows; otherwise no
        // "TrackInfoScrollY" entry is written and onCreate falls back to 0.
        if (showingTrackInfo && trackInfoView != null) {
            // Remember the scroll position of the TrackInfo dialog.
            View sv = trackInfoView.findViewById(R.id.scrollview);
            if (sv != null) {
                trackInfoScrollY = sv.getScrollY();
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
        savedInstanceState.putBoolean("NeedRefreshAction", needRefresh);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        savedInstanceState.putString("StatusText", statusText);
    }

    @Override protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Asks the playlist manager service to expand the playlist and save it afterwards.
     */
    private void expandPlaylist()
    {
        // Expansion request: the manager receives a playlist built with only a name and the stored
        // modes, while the track resources travel as resource ids in the intent, together with the
        // JSON file name and a flag to save once expanded. The outcome comes back as a
        // PLAYLIST_EXPANDED or ERROR broadcast.
        Intent intent = new Intent("com.dalvitix.dev10.englishaudiobiblecev.Audio39373.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio39373_PlaylistManager.class);

        // Create the playlist to be expanded.
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.name = "Audio39373/playlist_341947_214224_39373";
        builder.loadMode = Playlist.LoadMode.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.ownerClassName = getClass().getName();
        // The playlist is handed to Audio39373_PlaylistManager.setCurrentPlaylist before
        // startService, so it is in place when the EXPAND action is handled.
        Audio39373_PlaylistManager.setCurrentPlaylist(builder.build());

        intent.putExtra("com.dalvitix.dev10.englishaudiobiblecev.PlaylistManager.extra.FILES_RES_ID", R.array.Audio39373_track_files);
        intent.putExtra("com.dalvitix.dev10.englishaudiobiblecev.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio39373_track_titles);
        intent.putExtra("com.dalvitix.dev10.englishaudiobiblecev.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio39373_track_descriptions);
        intent.putExtra("com.dalvitix.dev10.englishaudiobiblecev.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio39373_track_types);
        intent.putExtra("com.dalvitix.dev10.englishaudiobiblecev.PlaylistManager.extra.FILENAME", "Audio39373_playlist.json");
        intent.putExtra("com.dalvitix.dev10.englishaudiobiblecev.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);

        // The spinner runs until PlaylistManagerReceiver calls stopRefreshing on PLAYLIST_EXPANDED
        // or an ERROR_EXPANDING status.
        setRefreshing();
    }

    /**
     * Updates the PlaylistAdapter and handles a pending autoplay request.
     */
    private void refreshPlaylistView()
    {
        // onCreate can reach here before anything is set only if the RecyclerView lookup failed;
        // without it there is nothing to fill.
        if (recyclerView == null)
        {
            return;
        }

        if (recyclerView.getAdapter() == null)
        {
            // The first call creates the adapter, passing this activity as context, context-menu
            // creator and item-click listener; later calls only swap the playlist in.
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, currentPlaylist, R.layout.audio_list_row_audio39373));
        }
        else
        {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null)
            {
                adapter.setPlaylist(currentPlaylist);
            }
        }

        // Scroll to the saved list position.
        SharedPreferences prefs = getPreferences(0 /*MODE_PRIVATE*/);
        if (prefs != null)
        {
            // The row stored by saveListIndex, or 0 when none was stored.
            int listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null)
            {
                layoutManager.scrollToPosition(listIndex);
            }
        }

        // Was an autoplay requested?
        if (currentPlaylist != null && audioService != null)
        {
            if (autoPlayTrack >= 0)
            {
                boolean isServicePlaylist = currentPlaylist.isSamePlaylist(audioService.getPlaylist());
                // Autoplay runs only when the service is stopped, or paused on another playlist.
                // Example: the service paused on this same playlist skips the request, so the
                // user's paused place is kept. A null service leaves the request for
                // onServiceConnected.
                if (audioService.isStopped() || audioService.isPaused() && !isServicePlaylist)
                {
                    playTrack(autoPlayTrack);
                }

                // The request is cleared whether or not the track was started.
                autoPlayTrack = -1;
            }
            else
            {
                if (!autoPlayPending)
                {
                    return;
                }
                boolean isServicePlaylist = currentPlaylist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !isServicePlaylist)
                {
                    playTrack(0);
                }
            }

            autoPlayPending = false;
        }
    }

    //---------------------------------------------------------------------------------------------
    // PlaylistAdapter.ItemClickListener interface implementation.
    //
    @Override public final void onItemClick(int index)
    {
        // Negative indexes, such as RecyclerView.NO_POSITION (-1), are ignored.
        if (index < 0)
        {
            return;
        }

        playTrack(index);

        // log the event
        eventName();
        getString(R.string.Audio39373_activity_title);
        Analytics.logEvent("Audio", "Play", "Audio39373");
    }
    //---------------------------------------------------------------------------------------------
    /**
     * Starts playback of the designated track in this playlist.
     * @param index The track index.
     */
    private void playTrack(int index)
    {
        // Marks the track as current in the playlist, then, if both the adapter has that row and
        // the service reference exists, hands the whole playlist to the service and starts it with
        // the play action and the track index. With no service reference only the current index
        // changes.
        if (currentPlaylist != null) {
            currentPlaylist.setCurrentIndex(index);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = adapter != null ? (AudioItem) adapter.getItem(index) : null;
        if (item != null && audioService != null) {
            // Initialize the player with the current playlist.
            audioService.setPlaylist(currentPlaylist);
            audioService.retryCount = 0;
            audioService.setAutoPlay(false);

            // Play the track.
            Intent audioIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            audioIntent.putExtra("com.dalvitix.dev10.englishaudiobiblecev.extra.TRACK_INDEX", index);
            startService(audioIntent);

            // Nulling the title view makes updatePlayerUi treat the title as unset and write the
            // new track's text.
            trackTitleView = null;
            if (!serviceBound) {
                serviceBinding = true;
                // After a disconnect the same play intent is used to bind again;
                // onServiceConnected will then refresh the controls, so this path returns early.
                bindService(audioIntent, playbackConnection, Context.BIND_AUTO_CREATE);
                return;
            }
            updatePlayerUi();
        }
    }
    //---------------------------------------------------------------------------------------------
    private SharedPreferences getAudioPrefs()
    {
        // Unlike getPreferences, which is tied to this activity class, this file is opened by a
        // fixed name, so any code using that name reads the same shuffle and repeat modes.
        return getSharedPreferences("com.dalvitix.dev10.englishaudiobiblecev.AudioActivity", MODE_PRIVATE);
    }
    //---------------------------------------------------------------------------------------------
    private void setRepeatMode(Playlist.RepeatMode mode, String toastText)
    {
        // Update the player.
        if (audioService != null) {
            // The mode is applied to the service, the playlist, the indicator icon and the stored
            // preference, in that order; a null or empty toastText shows no message, which is how
            // menu choices stay silent.
            audioService.setRepeatMode(mode);
        }

        // Update the playlist.
        if (currentPlaylist != null) {
            currentPlaylist.repeatMode = mode;
        }

        // Update icon.
        updateRepeatIcon(mode);

        // Update the setting.
        SharedPreferences prefs = getAudioPrefs();
        if (prefs != null) {
            SharedPreferences.Editor ed = prefs.edit();
            if (ed != null) {
                // The enum's name() is stored, the exact text getRepeatMode passes to valueOf;
                // commit writes synchronously before the toast shows.
                ed.putString("REPEAT_MODE", mode.name());
                ed.commit();
            }
        }

        // Tell the user what happened.
        if (toastText != null && toastText.length() > 0) {
            showToast(toastText);
        }
    }
    //---------------------------------------------------------------------------------------------
    private void setShuffleMode(Playlist.ShuffleMode mode, String toastText)
    {
        // Choosing SHUFFLE reorders currentPlaylist at once; choosing SEQUENTIAL only sets the
        // mode field here, with no reordering call.
        if (currentPlaylist != null) {
            currentPlaylist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                currentPlaylist.shuffle();
            }
        }

        Playlist servicePlaylist;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        } else {
            servicePlaylist = null;
        }
        if (servicePlaylist != null) {
            // When the service holds the same object as currentPlaylist, it was just shuffled
            // above; the hasSameOrder test keeps a service list whose order already matches ours
            // from being shuffled a second time.
            servicePlaylist.shuffleMode = mode;
            // Don't reshuffle the service's list if it has the same order as the current one.
            if (mode == Playlist.ShuffleMode.SHUFFLE && (currentPlaylist == null || !servicePlaylist.hasSameOrder(currentPlaylist))) {
                servicePlaylist.shuffle();
            }
        }

        // Update icon.
        updateShuffleIcon(mode);

        // Update the setting.
        SharedPreferences prefs = getAudioPrefs();
        if (prefs != null) {
            SharedPreferences.Editor ed = prefs.edit();
            if (ed != null) {
                ed.putString("PLAYLIST_MODE", mode.name());
                ed.commit();
            }
        }

        // Tell the user what happened.
        if (toastText != null && toastText.length() > 0) {
            showToast(toastText);
        }
    }
    //---------------------------------------------------------------------------------------------
    private Playlist.RepeatMode getRepeatMode()
    {
        Playlist.RepeatMode mode;

        SharedPreferences prefs = getAudioPrefs();
        if (prefs != null) {
            // A missing key yields "OFF". The stored text must be a constant's name(), as
            // setRepeatMode writes it, because valueOf throws IllegalArgumentException for any
            // other text. The null fallback below is reached only when no preferences object is
            // returned.
            mode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        } else {
            mode = null;
        }

        // Make sure we have a default.
        if (mode == null) {
            if (currentPlaylist != null) {
                mode = currentPlaylist.repeatMode;
            } else if (audioService != null) {
                mode = audioService.getRepeatMode();
            } else {
                mode = Playlist.RepeatMode.OFF;
            }
        }

        return mode;
    }
    //---------------------------------------------------------------------------------------------
    private Playlist.ShuffleMode getShuffleMode()
    {
        Playlist.ShuffleMode mode;

        SharedPreferences prefs = getAudioPrefs();
        if (prefs != null) {
            // Same scheme as getRepeatMode, under "PLAYLIST_MODE" with SEQUENTIAL as the default.
            mode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        } else {
            mode = null;
        }

        // Make sure we have a default.
        if (mode == null) {
            if (currentPlaylist != null) {
                mode = currentPlaylist.shuffleMode;
            } else if (audioService != null) {
                mode = audioService.getShuffleMode();
            } else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return mode;
    }
    //---------------------------------------------------------------------------------------------
    /**
     * Saves the list position, player state and current track.
     */
    private void saveListIndex()
    {
        // The first fully visible row is stored; NO_POSITION, as with an empty list, becomes 0.
        // The playlist's player state name and current index are stored with it when a playlist
        // exists.
        if (layoutManager != null) {
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == RecyclerView.NO_POSITION) {
                index = 0;
            }

            SharedPreferences prefs = getPreferences(0 /*MODE_PRIVATE*/);
            if (prefs != null) {
                SharedPreferences.Editor ed = prefs.edit();
                if (ed != null) {
                    ed.putInt("listIndex", index);
                    if (currentPlaylist != null)
                    {
                        ed.putString("playerState", currentPlaylist.playerState.name());
                        ed.putInt("currentTrack", currentPlaylist.getCurrentIndex());
                    }
                    ed.commit();
                }
            }
        }
    }
    //---------------------------------------------------------------------------------------------
    // Options menu

    @Override public boolean onCreateOptionsMenu(Menu menu)
    {
        // Inflates the options menu, forces the share item into the action bar when it is wanted,
        // and keeps the refresh item only for playlists that can be refreshed.
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (shareMenuVisible) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // refreshMenuItem is the handle setRefreshing and stopRefreshing use; if a spinner was
        // requested before the menu existed, startProgressWhenReady is still true and the spinner
        // starts now.
        if (needRefresh) {
            refreshMenuItem = menu.findItem(R.id.refresh);

            // Start the spinner now if an earlier attempt had no menu item to use.
            if (startProgressWhenReady) {
                setRefreshing();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        // The superclass receives the same inflater and menu and decides the return value.
        return super.createOptionsMenu(inflater, menu);
    }

    /**
     * Runs each time the menu is shown, so the checked entries follow the stored modes even after
     * the indicator buttons changed them. SEQUENTIAL checks the off item and any other shuffle
     * mode the on item; ONE_TRACK and ALL_TRACKS check their items and every other repeat mode
     * checks off.
     */
    @Override public boolean onPrepareOptionsMenu(Menu menu)
    {
        // Check the Shuffle mode menu item that matches the current mode.
        MenuItem shuffleMenuItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleMenuItem != null) {
            SubMenu subMenu = shuffleMenuItem.getSubMenu();
            if (subMenu != null) {
                int id = getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                MenuItem item = subMenu.findItem(id);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        // Check the Repeat mode menu item that matches the current mode.
        MenuItem repeatMenuItem = menu.findItem(R.id.repeat_mode);
        if (repeatMenuItem != null) {
            SubMenu subMenu = repeatMenuItem.getSubMenu();
            if (subMenu != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                int id = R.id.repeat_mode_off;
                switch (repeatMode) {
                    case ONE_TRACK: id = R.id.repeat_mode_single; break;
                    case ALL_TRACKS: id = R.id.repeat_mode_all; break;
                    default: break;
                }
                MenuItem item = subMenu.findItem(id);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Each case sets handled; only unhandled items are passed on to the superclass.
     */
    @Override public boolean onOptionsItemSelected(final MenuItem item)
    {
        boolean handled;

        switch (item.getItemId()) {
            case R.id.goto_current_track: {
                // isPlayingPlaylist guarantees audioService is non-null before its playlist is
                // read; -1 means the service has no current track.
                if (isPlayingPlaylist() && audioService.getPlaylist().getCurrentIndex() != -1) {
                    layoutManager.scrollToPosition(audioService.getPlaylist().getCurrentIndex());
                } else {
                    Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                }
                handled = true;
                break;
            }
            case R.id.refresh: {
                // The list position is stored before expansion so refreshPlaylistView can scroll
                // back to it when the expanded list arrives.
                saveListIndex();
                expandPlaylist();

                // log the event
                eventName();
                getString(R.string.Audio39373_activity_title);
                Analytics.logEvent("Audio", "Refresh", "Audio39373");
                Analytics.logDetail("Audio", "Refresh", null);
                handled = true;
                break;
            }
            case R.id.repeat_mode_all: {
                // Repeat choices need a playlist; without one the item is reported unhandled and
                // reaches the superclass.
                if (currentPlaylist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            }
            case R.id.repeat_mode_off: {
                if (currentPlaylist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            }
            case R.id.repeat_mode_single: {
                if (currentPlaylist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            }
            case R.id.share: {
                String message = "";

                // With a loaded track, the message is the listening_to text for the now-playing
                // title (unless that title is the no-track text) followed by the item's URI when
                // it can be shared. Example: title "T" and shareable URI u give the formatted
                // title, a space, then u. Without a service track, the playlist's current item is
                // formatted by buildShareText.
                if (audioService != null && audioService.hasTrack()) {
                    String trackTitle = audioService.getNowPlayingText();
                    if (trackTitle != null && trackTitle.length() > 0 && !trackTitle.equals(getString(R.string.no_track))) {
                        message = getString(R.string.listening_to, trackTitle);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.hasShareableUri()) {
                        if (message.length() > 0) {
                            message += " ";
                        }
                        message += currentItem.uri;
                    }
                } else if (currentPlaylist != null && currentPlaylist.getCurrentIndex() != -1) {
                    message = buildShareText(currentPlaylist.getCurrentItem());
                }

                // Without a message, share the activity name.
                String shareText = message.length() == 0
                        ? getString(R.string.listening_to, PlaybackLabels.getLabel(this, selectedIndex)) : message;

                // Post a share Intent.
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                startActivity(shareIntent);
                handled = true;
                break;
            }
            case R.id.shuffle_mode_off: {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                // handled stays false for both shuffle choices, so the item also reaches
                // super.onOptionsItemSelected.
                handled = false;
                break;
            }
            case R.id.shuffle_mode_on: {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;
            }
            case R.id.stop: {
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                handled = true;
                break;
            }
            default: {
                handled = false;
                break;
            }
        }

        // Short-circuit: the superclass sees only items not handled above.
        return handled || super.onOptionsItemSelected(item);
    }
    //---------------------------------------------------------------------------------------------
    // Context menu.

    private boolean isPlayingPlaylist()
    {
        // True only when the service and a playlist both exist and the service holds this
        // playlist; callers rely on it to know audioService is non-null.
        return audioService != null && currentPlaylist != null && currentPlaylist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * Creates the context menu of a playlist item.
     */
    @Override public final void onCreateItemContextMenu(ContextMenu menu, int position)
    {
        // Each entry's item id is the row position and its group id selects the action, the pair
        // onContextItemSelected decodes: 6 track info, 1 ringtone, 2 notification sound, 3 alarm
        // sound, 4 share.
        if (currentPlaylist != null && currentPlaylist.isValidIndex(position)) {
            AudioItem audioItem = currentPlaylist.getItem(position);
            if (audioItem != null) {
                menu.setHeaderTitle(audioItem.title);
                // Track info is offered only for a row whose item exists; a missing item gets the
                // generic header.
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // Don't allow setting the ringtone on a device without a phone.
            if (ringtoneEnabled && isPhoneCapable()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }

            if (notificationEnabled) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }

            if (shareEnabled) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }
    //---------------------------------------------------------------------------------------------

    /**
     * Handles the context menu actions.
     */
    @Override public boolean onContextItemSelected(MenuItem item)
    {
        // The item id is the row position set in onCreateItemContextMenu; -1 goes straight to the
        // superclass.
        int position = item.getItemId();
        if (position != -1)
        {
            int groupId = item.getGroupId();
            if (groupId != 6)
            {
                switch (groupId) {
                    case 1: {   // R.string.audio_context_menu_ringtone
                        if (ringtoneEnabled) {
                            // Writing system settings is checked first. When allowed, the flow
                            // goes on to the storage permission; when not,
                            // requestSettingsPermission opens the settings screen and
                            // onActivityResult resumes the same request on return.
                            if (canWriteSettings()) {
                                requestStoragePermission(1, position);
                                break;
                            }
                            requestSettingsPermission(1, position);
                        }
                        break;
                    }
                    case 2: {   // R.string.audio_context_menu_notification_sound
                        if (notificationEnabled) {
                            if (canWriteSettings()) {
                                requestStoragePermission(2, position);
                                break;
                            }
                            requestSettingsPermission(2, position);
                        }
                        break;
                    }
                    case 3: {   // R.string.audio_context_menu_alarm_sound
                        if (alarmEnabled) {
                            if (canWriteSettings()) {
                                requestStoragePermission(3, position);
                                break;
                            }
                            requestSettingsPermission(3, position);
                        }
                        break;
                    }
                    case 4: {   // R.string.audio_context_menu_share
                        // The share text comes from buildShareText for the chosen row; a missing
                        // item or playlist shows an error toast and no share is started.
                        if (shareEnabled) {
                            Intent sendIntent = null;
                            if (currentPlaylist != null) {
                                AudioItem audioItem = currentPlaylist.getItem(position);
                                if (audioItem != null) {
                                    String message = buildShareText(audioItem);
                                    String shareText = message.length() == 0
                                            ? getString(R.string.listening_to, PlaybackLabels.getLabel(this, selectedIndex)) : message;

                                    // Post a share Intent.
                                    sendIntent = new Intent(Intent.ACTION_SEND);
                                    sendIntent.setType("text/plain");
                                    sendIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                                } else {
                                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                                }
                            } else {
                                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                            }
                            if (sendIntent != null) {
                                startActivity(sendIntent);
                            }
                        }
                        break;
                    }
                    default: {
                        switch (groupId) {
                            case 11: // Download, then play.
                            {
                                if (currentPlaylist != null) {
                                    AudioItem audioItem = currentPlaylist.getItem(position);
                                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                                        // Two request codes from IdGenerator keep the play
                                        // PendingIntent and the reload PendingIntent distinct,
                                        // since PendingIntents that differ only in extras would
                                        // otherwise be treated as one.
                                        int reqcode = IdGenerator.next();
                                        Playlist serviceList = currentPlaylist;
                                        String audioTitle = audioItem.title;

                                        // Auto-play the track after it's downloaded.
                                        Intent audioIntent = new Intent("com.dalvitix.dev10.englishaudiobiblecev.audio.action.PLAY", null, this, AudioService.class);
                                        audioIntent.putExtra("com.dalvitix.dev10.englishaudiobiblecev.extra.TRACK_INDEX", position);
                                        audioIntent.putExtra("com.dalvitix.dev10.englishaudiobiblecev.extra.PLAYER_TYPE", 0);
                                        if (serviceList != null)
                                        {
                                            audioIntent.putExtra("com.dalvitix.dev10.englishaudiobiblecev.extra.PLAYLIST_ID", serviceList.id);
                                        }
                                        audioIntent.putExtra("com.dalvitix.dev10.englishaudiobiblecev.extra.PLAYLIST_MANAGER_PREFIX", Audio39373_PlaylistManager.getActionPrefix());
                                        if (audioTitle != null && !audioTitle.isEmpty()) {
                                            audioIntent.putExtra("com.dalvitix.dev10.englishaudiobiblecev.extra.TITLE", audioTitle);
                                        }
                                        // The reload intent for the playlist file travels inside
                                        // the play intent as a PendingIntent, together with the
                                        // track index, player type, playlist id, the manager's
                                        // action prefix and the title when it has one.
                                        Intent callBackIntent = Audio39373_PlaylistManager.createLoadIntent(this, "Audio39373_playlist.json");
                                        audioIntent.putExtra("com.dalvitix.dev10.englishaudiobiblecev.extra.PLAYLIST_LOAD_INTENT",
                                                PendingIntent.getService(this, IdGenerator.next(), callBackIntent, 0));

                                        // The play intent is wrapped so the cache service can fire
                                        // it once the download finishes; with the cache service
                                        // bound it is called directly, otherwise a DOWNLOAD intent
                                        // with AUTOPLAY true carries it.
                                        PendingIntent playIntent = PendingIntent.getService(this, reqcode, audioIntent, 0);
                                        if (playIntent != null) {
                                            if (audioCacheService != null) {
                                                // Download the file and start playback after the download completes.
                                                audioCacheService.downloadFile(audioItem.uri, false, true, playIntent);
                                            } else {
                                                Intent downloadIntent = new Intent("com.dalvitix.dev10.englishaudiobiblecev.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                                downloadIntent.putExtra("com.dalvitix.dev10.englishaudiobiblecev.extra.FROM_URI", audioItem.uri);
                                                downloadIntent.putExtra("com.dalvitix.dev10.englishaudiobiblecev.extra.AUTOPLAY", true);
                                                downloadIntent.putExtra("com.dalvitix.dev10.englishaudiobiblecev.extra.AUTOPLAY_INTENT", playIntent);
                                                startService(downloadIntent);
                                            }

                                            eventName();
                                            getString(R.string.Audio39373_activity_title);
                                            Analytics.logEvent("Audio", "Play", "Audio39373");
                                        } else {
                                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                                        }
                                    }
                                }
                                break;
                            }
                            case 12: // Download.
                            {
                                if (currentPlaylist != null) {
                                    AudioItem audioItem = currentPlaylist.getItem(position);
                                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                                        // Live streams and items that are not downloadable are
                                        // skipped; without a bound cache service a DOWNLOAD intent
                                        // with AUTOPLAY false is sent instead.
                                        if (audioCacheService != null) {
                                            audioCacheService.downloadFile(audioItem.uri);
                                        } else {
                                            Intent downloadIntent = new Intent("com.dalvitix.dev10.englishaudiobiblecev.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                            downloadIntent.putExtra("com.dalvitix.dev10.englishaudiobiblecev.extra.FROM_URI", audioItem.uri);
                                            downloadIntent.putExtra("com.dalvitix.dev10.englishaudiobiblecev.extra.AUTOPLAY", false);
                                            startService(downloadIntent);
                                        }
                                    }
                                }
                                break;
                            }
                            case 13: // Cancel the download.
                            {
                                // Cancelling needs the bound cache service; there is no intent
                                // fallback, so nothing happens while it is unbound.
                                if (currentPlaylist != null && audioCacheService != null) {
                                    AudioItem audioItem = currentPlaylist.getItem(position);
                                    if (audioItem != null) {
                                        audioCacheService.cancelDownload(audioItem.uri);
                                    }
                                }
                                break;
                            }
                            case 14:
                            {
                                // Groups 14 and 15 both play the row and log a Play event.
                                playTrack(position);

                                // log the event
                                eventName();
                                getString(R.string.Audio39373_activity_title);
                                Analytics.logEvent("Audio", "Play", "Audio39373");
                                break;
                            }
                            case 15:
                            {
                                playTrack(position);

                                // log the event
                                eventName();
                                getString(R.string.Audio39373_activity_title);
                                Analytics.logEvent("Audio", "Play", "Audio39373");
                                break;
                            }
                            case 16: // Pause.
                            {
                                // Pause and stop act only when the row is the current track of the
                                // playlist the service is playing.
                                if (audioService != null && currentPlaylist != null && currentPlaylist.isSamePlaylist(audioService.getPlaylist()) && currentPlaylist.isCurrentIndex(position)) {
                                    audioService.retryCount = 0;
                                    audioService.setAutoPlay(false);
                                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                                }
                                break;
                            }
                            case 17: // Stop.
                            {
                                if (audioService != null && currentPlaylist != null && currentPlaylist.isSamePlaylist(audioService.getPlaylist()) && currentPlaylist.isCurrentIndex(position)) {
                                    audioService.retryCount = 0;
                                    audioService.setAutoPlay(false);
                                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                                }
                                break;
                            }
                            case 18: // Rewind.
                            {
                                if (audioService != null && currentPlaylist != null) {
                                    boolean refresh = false;
                                    // For the track now in the service, playback seeks to 0 and
                                    // the saved progress is reset; for any other row only the
                                    // saved progress is reset, which needs the cache service. Rows
                                    // are redrawn only if something was reset.
                                    if (currentPlaylist.isSamePlaylist(audioService.getPlaylist()) && currentPlaylist.isCurrentIndex(position)) {
                                        audioService.retryCount = 0;
                                        audioService.setAutoPlay(false);
                                        audioService.seekTo(0);
                                        if (audioCacheService != null) {
                                            audioCacheService.setProgress(currentPlaylist.getUri(position), 0);
                                        }
                                        refresh = true;
                                    } else if (audioCacheService != null) {
                                        audioCacheService.setProgress(currentPlaylist.getUri(position), 0);
                                        refresh = true;
                                    }

                                    if (refresh) {
                                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                                        if (adapter != null) {
                                            adapter.notifyDataSetChanged();
                                        }
                                    }
                                }
                                break;
                            }
                            case 19: // Delete the download.
                            {
                                if (currentPlaylist != null) {
                                    AudioItem audioItem = currentPlaylist.getItem(position);
                                    if (audioItem != null) {
                                        if (audioCacheService != null) {
                                            audioCacheService.deleteFile(audioItem.uri);
                                        } else {
                                            Intent deleteIntent = new Intent("com.dalvitix.dev10.englishaudiobiblecev.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                            deleteIntent.putExtra("com.dalvitix.dev10.englishaudiobiblecev.extra.FROM_URI", audioItem.uri);
                                            startService(deleteIntent);
                                        }
                                    }
                                }
                                break;
                            }
                            default:
                                return super.onContextItemSelected(item);
                        }
                        break;
                    }
                }
            }
            else if (currentPlaylist != null)
            {
                // R.string.audio_context_menu_track_info
                AudioItem audioItem = currentPlaylist.getItem(position);
                if (audioItem != null) {
                    audioItem.type.isLiveStream();
                    // The item is parked in pendingItem before showDialog, because onPrepareDialog
                    // reads it from there to start the fetch.
                    pendingItem = audioItem;
                    showDialog(DIALOG_GET_TRACK_INFO);
                }
            }
            // Any item with an id other than -1 that reaches here is reported handled, even when a
            // disabled flag or a null playlist meant nothing was done.
            return true;
        }

        return super.onContextItemSelected(item);
    }
    //---------------------------------------------------------------------------------------------
    /**
     * Sets a sound once the storage permission is granted, asking for it first if needed.
     */
    private void requestStoragePermission(int type, int position)
    {
        // Records the request first so the rationale dialog, the permission callback and
        // onActivityResult can all find it. Without WRITE_EXTERNAL_STORAGE the request goes to the
        // system, with the type (1, 2 or 3) as its request code; with it, the sound is set at once
        // and the pending fields are cleared.
        pendingRequestType = type;
        pendingTrackIndex = position;

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
        {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
                // Explain why we need the permission.
                showPermissionRationale(
                    getString(R.string.file_save_permission_request),
                    new DialogInterface.OnClickListener()
                    {
                        @Override public final void onClick(DialogInterface dlg, int btn)
                        {
                            switch (btn)
                            {
                                case DialogInterface.BUTTON_NEGATIVE:
                                {
                                    pendingRequestType = -1;
                                    pendingTrackIndex = -1;
                                    return;
                                }
                                case DialogInterface.BUTTON_POSITIVE:
                                {
                                    // pendingRequestType equals type here, so the request code is
                                    // the same one onRequestPermissionsResult switches on.
                                    ActivityCompat.requestPermissions(Audio39373.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestType);
                                    return;
                                }
                                default:
                                {
                                    pendingRequestType = -1;
                                    pendingTrackIndex = -1;
                                    return;
                                }
                            }
                        }
                    },
                    new DialogInterface.OnCancelListener()
                    {
                        @Override public final void onCancel(DialogInterface dialog)
                        {
                            pendingRequestType = -1;
                            pendingTrackIndex = -1;
                        }
                    });
                return;
            }

            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, type);
            return;
        }

        // We already have permission.
        switch (type)
        {
            case 1: {
                // Types map to RingtoneManager.TYPE_RINGTONE, TYPE_NOTIFICATION and TYPE_ALARM in
                // that order; any other type does nothing.
                setAsSound(position, RingtoneManager.TYPE_RINGTONE);
                break;
            }
            case 2: {
                setAsSound(position, RingtoneManager.TYPE_NOTIFICATION);
                break;
            }
            case 3: {
                setAsSound(position, RingtoneManager.TYPE_ALARM);
                break;
            }
            default:
                break;
        }

        pendingRequestType = -1;
        pendingTrackIndex = -1;
    }
    //---------------------------------------------------------------------------------------------
    /**
     * Helper to create an alert dialog.
     */
    private void showPermissionRationale(String message, DialogInterface.OnClickListener onClickListener,
        DialogInterface.OnCancelListener onCancelListener)
    {
        // Both buttons share one click listener, told apart by the button constant; the cancel
        // listener covers dismissal with Back or by touching outside.
        new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, onClickListener).
        setNegativeButton(android.R.string.cancel, onClickListener).setOnCancelListener(onCancelListener).create().show();
    }
    //---------------------------------------------------------------------------------------------
    /**
     * The callback for requestStoragePermission().
     * @param requestCode The request code passed in: the request type
     * @param permissions The requested permissions.
     * @param grantResults The grant results for the corresponding permissions.
     */
    @Override public void onRequestPermissionsResult(final int requestCode,
                                                     String permissions[], int[] grantResults) {
        // Request codes 1 to 3 are the sound types sent by requestStoragePermission; the row comes
        // from pendingTrackIndex, stored before the request.
        switch (requestCode)
        {
            case 1:
            {
                // An empty grantResults array, as with an interrupted request, counts as a
                // refusal.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }

                break;
            }
            case 2:
            {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }

                break;
            }
            case 3:
            {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }

                break;
            }
            default:
            {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }

        // Cleared after every code, including those passed to the superclass.
        pendingRequestType = -1;
        pendingTrackIndex = -1;
    }
    //---------------------------------------------------------------------------------------------
    private void requestSettingsPermission(int type, int position)
    {
        // Asks the user to allow writing system settings; OK opens this package's
        // ACTION_MANAGE_WRITE_SETTINGS screen with request code 50, which onActivityResult
        // matches.
        pendingRequestType = type;
        pendingTrackIndex = position;

        showPermissionRationale(
            getString(R.string.write_settings_permission_request),
            new DialogInterface.OnClickListener()
            {
                @Override public final void onClick(DialogInterface dlg, int btn)
                {
                    switch (btn)
                    {
                        case DialogInterface.BUTTON_NEGATIVE:
                        {
                            pendingRequestType = -1;
                            pendingTrackIndex = -1;
                            return;
                        }
                        case DialogInterface.BUTTON_POSITIVE:
                        {
                            // Open the app's system settings screen.
                            Intent settingsIntent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                            settingsIntent.setData(Uri.parse("package:com.dalvitix.dev10.englishaudiobiblecev"));
                            // The request stays pending while the settings screen is open.
                            startActivityForResult(settingsIntent, 50);
                            return;
                        }
                        default:
                        {
                            pendingRequestType = -1;
                            pendingTrackIndex = -1;
                            return;
                        }
                    }
                }
            },
            new DialogInterface.OnCancelListener()
            {
                @Override public final void onCancel(DialogInterface dialog)
                {
                    pendingRequestType = -1;
                    pendingTrackIndex = -1;
                }
            });
    }
    //---------------------------------------------------------------------------------------------
    private boolean canWriteSettings()
    {
        // Before API level 23 the permission is granted at install time and
        // Settings.System.canWrite does not exist, so true is returned.
        return Build.VERSION.SDK_INT >= 23 ? Settings.System.canWrite(this) : true;
    }
    //---------------------------------------------------------------------------------------------
    void showTrackInfo(final AudioItem item, final StreamMetadata meta)
    {
        // The pending fields are cleared at once, before the posted work runs.
        pendingTask = null;
        pendingItem = null;     // Clear this or the dialog would be restored again after a rotation.
        if (handler != null) {
            // handler was created with the activity, so the posted dialog work runs on the main
            // thread whichever thread called showTrackInfo.
            handler.post(new Runnable() { @Override public final void run() {
                // Dismiss the progress dialog.
                removeDialog(DIALOG_GET_TRACK_INFO);

                // A null result or the object from StreamMetadata.empty() counts as no metadata:
                // the title is the item's own and the stream-statistics text is empty.
                if (meta != null && meta != StreamMetadata.empty()) {
                    String newline = System.getProperty("line.separator");
                    if (meta.getSongTitle().length() > 0) {
                        // Example: item title "Station" and song title "Song" give "Station", two
                        // line separators, then "Song".
                        trackInfoTitle = item.title + newline + newline + meta.getSongTitle();
                    } else {
                        trackInfoTitle = item.title;
                    }
                    StringBuilder builder = new StringBuilder();
                    // Five lines joined by the line separator, with none after the last: online or
                    // offline, current and unique listeners, peak listeners, maximum listeners and
                    // bitrate.
                    builder.append(getString(meta.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline));
                    builder.append(newline);
                    builder.append(getString(R.string.metadata_current_listeners, Integer.valueOf(meta.currentListeners), Integer.valueOf(meta.uniqueListeners)));
                    builder.append(newline);
                    builder.append(getString(R.string.metadata_peak_listeners, Integer.valueOf(meta.peakListeners)));
                    builder.append(newline);
                    builder.append(getString(R.string.metadata_max_listeners, Integer.valueOf(meta.maxListeners)));
                    builder.append(newline);
                    builder.append(getString(R.string.metadata_bitrate, Integer.valueOf(meta.bitrate)));
                    trackInfoShoutcast = builder.toString();
                } else {
                    trackInfoTitle = item.title;
                    trackInfoShoutcast = "";
                }
                // Artist, album and year are emptied, so onPrepareDialog hides those rows.
                trackInfoArtist = "";
                trackInfoAlbum = "";
                trackInfoYear = "";
                trackInfoDescription = item.description;
                // A new result always opens scrolled to the top.
                trackInfoScrollY = 0;

                // showingTrackInfo must be true before showDialog, because onPrepareDialog fills
                // the view only when it is set.
                showingTrackInfo = true;
                showDialog(DIALOG_TRACK_INFO);

                // Log the event.
                if (isTrackInfoChanged(item.uri))
                {
                    // The logged label tells whether the item's URI differed from lastInvalidHtml.
                    Analytics.logDetail("Audio", "Show Track Info", "Valid 7.html");
                    return;
                }
                Analytics.logDetail("Audio", "Show Track Info", "Invalid 7.html");
            }});
        }
    }
    //---------------------------------------------------------------------------------------------
    /**
     * @param url The URL to check; may be null.
     * @return True if the URL is not null and differs from the last invalid metadata page.
     */
    private boolean isTrackInfoChanged(String url)
    {
        // Example: lastInvalidHtml null and url "x" give true; url equal to lastInvalidHtml, or
        // null, gives false.
        return url != null && !url.equals(lastInvalidHtml);
    }
    //---------------------------------------------------------------------------------------------
    //region DIALOGS
    @Override protected Dialog onCreateDialog(int id)
    {
        // Managed dialogs: each id is created once and reused until removeDialog, while
        // onPrepareDialog runs on every showing.
        Dialog dialog;

        switch (id)
        {
            case DIALOG_TRACK_INFO:
            {
                // Inflate the view.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

                // The inflated view is kept in trackInfoView, which onPrepareDialog fills and
                // onSaveInstanceState reads the scroll offset from; OK and cancel both clear
                // showingTrackInfo.
                dialog = new AlertDialog.Builder(this)
                    .setTitle(R.string.track_info_dialog_title)
                    .setView(trackInfoView)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                    {
                        @Override public final void onClick(DialogInterface d, int which)
                        {
                            showingTrackInfo = false;
                        }
                    })
                    .setOnCancelListener(new DialogInterface.OnCancelListener()
                    {
                        @Override public final void onCancel(DialogInterface d)
                        {
                            showingTrackInfo = false;
                        }
                    }).create();

                break;
            }
            case DIALOG_GET_TRACK_INFO:
            {
                // Indeterminate progress dialog. Cancelling it stops the running fetch, clears the
                // pending fields and removes the dialog so the next request creates a fresh one;
                // with no task running, cancelling leaves them alone.
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() { @Override public final void onCancel(DialogInterface d)
                {
                    if (pendingTask != null)
                    {
                        // Cancel the metadata retrieval.
                        pendingTask.cancel(true);
                        pendingTask = null;
                        pendingItem = null;
                        removeDialog(DIALOG_GET_TRACK_INFO);
                    }
                }});
                break;
            }
            default:
            {
                dialog = super.onCreateDialog(id);
                break;
            }
        }

        return dialog;
    }
    //---------------------------------------------------------------------------------------------
    @Override protected void onPrepareDialog(int id, final Dialog dialog)
    {
        // For the info dialog, fills each section from the trackInfo fields and hides heading,
        // divider line and text together when a field is null or empty. For the progress dialog,
        // starts the fetch chosen by the item's kind.
        super.onPrepareDialog(id, dialog);

        if (id == DIALOG_TRACK_INFO)
        {
            if (showingTrackInfo && trackInfoView != null)
            {
                TextView tv;
                View heading;
                View footer;

                // Set the track title.
                tv = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (tv != null)
                {
                    // An empty title shows the track_has_no_title text rather than a blank line.
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0)
                    {
                        tv.setText(trackInfoTitle);
                    }
                    else
                    {
                        tv.setText(getString(R.string.track_has_no_title));
                    }
                }

                // Set the artist, if we have one.
                heading = trackInfoView.findViewById(R.id.artist_heading);
                footer = trackInfoView.findViewById(R.id.artist_line);
                tv = (TextView) trackInfoView.findViewById(R.id.artist_text);
                // Artist, album, year and the stream-statistics block follow one pattern: all
                // three views are shown with text, or all three gone.
                if (trackInfoArtist != null && trackInfoArtist.length() > 0)
                {
                    if (heading != null) heading.setVisibility(View.VISIBLE);
                    if (footer != null) footer.setVisibility(View.VISIBLE);
                    if (tv != null)
                    {
                        tv.setText(trackInfoArtist);
                        tv.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (heading != null) heading.setVisibility(View.GONE);
                    if (footer != null) footer.setVisibility(View.GONE);
                    if (tv != null) tv.setVisibility(View.GONE);
                }

                // Set the album, if we have one.
                heading = trackInfoView.findViewById(R.id.album_heading);
                footer = trackInfoView.findViewById(R.id.album_line);
                tv = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
                {
                    if (heading != null) heading.setVisibility(View.VISIBLE);
                    if (footer != null) footer.setVisibility(View.VISIBLE);
                    if (tv != null)
                    {
                        tv.setText(trackInfoAlbum);
                        tv.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (heading != null) heading.setVisibility(View.GONE);
                    if (footer != null) footer.setVisibility(View.GONE);
                    if (tv != null) tv.setVisibility(View.GONE);
                }

                // Set the year, if we have one.
                heading = trackInfoView.findViewById(R.id.year_heading);
                footer = trackInfoView.findViewById(R.id.year_line);
                tv = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0)
                {
                    if (heading != null) heading.setVisibility(View.VISIBLE);
                    if (footer != null) footer.setVisibility(View.VISIBLE);
                    if (tv != null)
                    {
                        tv.setText(trackInfoYear);
                        tv.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (heading != null) heading.setVisibility(View.GONE);
                    if (footer != null) footer.setVisibility(View.GONE);
                    if (tv != null) tv.setVisibility(View.GONE);
                }

                // Set the shoutcast info, if we have it.
                heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                footer = trackInfoView.findViewById(R.id.shoutcast_line);
                tv = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
                {
                    if (heading != null) heading.setVisibility(View.VISIBLE);
                    if (footer != null) footer.setVisibility(View.VISIBLE);
                    if (tv != null)
                    {
                        tv.setText(trackInfoShoutcast);
                        tv.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (heading != null) heading.setVisibility(View.GONE);
                    if (footer != null) footer.setVisibility(View.GONE);
                    if (tv != null) tv.setVisibility(View.GONE);
                }

                // Set the description, if we have one.
                heading = trackInfoView.findViewById(R.id.description_heading);
                footer = trackInfoView.findViewById(R.id.description_line);
                final TextView description = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0)
                {
                    if (heading != null) heading.setVisibility(View.VISIBLE);
                    if (footer != null) footer.setVisibility(View.VISIBLE);
                    if (description != null)
                    {
                        description.setText(trackInfoDescription);
                        description.setVisibility(View.VISIBLE);

                        // Restore the scroll position once the view has been laid out.
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // The scroll is posted so it runs after the dialog is laid out;
                            // scrolling earlier would have no content to move.
                            scrollView.post(new Runnable() { @Override public final void run() { scrollView.scrollTo(0, trackInfoScrollY); }});
                        }
                        // Both branches end the method here; nothing else is prepared for this
                        // dialog.
                        return;
                    }
                }
                else
                {
                    if (heading != null) heading.setVisibility(View.GONE);
                    if (footer != null) footer.setVisibility(View.GONE);
                    if (description != null) description.setVisibility(View.GONE);
                }
                return;
            }
        }
        else if (id == DIALOG_GET_TRACK_INFO)
        {
            // Start getting the track information.
            final AudioItem item = pendingItem;
            // The item comes from pendingItem, set by onContextItemSelected or restored in
            // onCreate.
            if (item != null)
            {
                // Live streams go to MediaLoader with the URI, unless the URI equals
                // lastInvalidHtml; in that case the dialog opens at once with empty metadata.
                if (item.type.isLiveStream())
                {
                    // Read the metadata of the stream.
                    if (isTrackInfoChanged(item.uri))
                    {
                        // pendingItem and pendingTask stay set while the fetch runs, so
                        // onSaveInstanceState can keep the item and cancellation can stop the
                        // task.
                        pendingItem = item;
                        MediaLoader.LoadCallback listener = new Audio39373ResultListener(this, item);
                        MediaLoader task = new MediaLoader(listener);
                        pendingTask = task;
                        task.execute(item.uri);
                        return;
                    }
                    showTrackInfo(item, StreamMetadata.empty());
                    return;
                }

                // Other items go through a MetadataCallback: assets are read from an
                // AssetFileDescriptor, anything else from its URI by RemoteMetadataTask.
                pendingItem = item;
                MetadataCallback listener = new Audio39373MetadataCallback(this, item);
                if (item.isAsset()) {
                    // The track is an asset, so open it from the assets folder.
                    AssetTrackInfoTask task = new AssetTrackInfoTask(listener);
                    pendingTask = task;
                    try {
                        String fragment = item.uri;
                        String folder = currentPlaylist != null ? currentPlaylist.folder : null;
                        // Example: folder "audio" and URI "a.mp3" give "audio/a.mp3"; a null or
                        // empty folder gives "a.mp3".
                        String path = folder != null && !"".equals(folder) ? folder + "/" + fragment : fragment;
                        // openFd() throws IOException for missing or compressed assets; the dialog
                        // then shows the item's own title and description.
                        task.execute(getAssets().openFd(path));
                        return;
                    } catch (IOException ioe) {
                        // The pending fields are cleared before the error runnable is posted, so
                        // no later step sees a fetch that never started.
                        ioe.printStackTrace();
                        pendingTask = null;
                        pendingItem = null;
                        if (handler != null) {
                            handler.post(new Audio39373ErrorRunnable(this, item));
                        }
                        return;
                    }
                }
                RemoteMetadataTask task = new RemoteMetadataTask(listener);
                pendingTask = task;
                task.execute(item.uri);
                return;
            }

            // Reached when the progress dialog is prepared with no item waiting; a toast runnable
            // is posted instead of a fetch.
            if (handler != null) {
                handler.post(new Audio39373ToastRunnable(this));
            }

            // Log the event.
            Analytics.logDetail("Audio", "Show Track Info", "Error (AudioItem null)");
        }
    }
    //---------------------------------------------------------------------------------------------
    @Override protected void onActivityResult(int requestCode, int resultCode, Intent intent)
    {
        // Code 50 is the system settings screen opened by requestSettingsPermission; resultCode is
        // not used, canWriteSettings is checked again instead.
        if (requestCode == 50)
        {
            // The retry runs only when both pending values survived; otherwise the request is
            // dropped by clearing them.
            if (canWriteSettings())
            {
                // The user returned from granting the setting; retry the pending request.
                if (pendingRequestType != -1 && pendingTrackIndex != -1)
                {
                    requestStoragePermission(pendingRequestType, pendingTrackIndex);
                }
            }
            else
            {
                pendingRequestType = -1;
                pendingTrackIndex = -1;
            }
        }
        // The superclass receives every result, including code 50.
        super.onActivityResult(requestCode, resultCode, intent);
    }
    //---------------------------------------------------------------------------------------------

    /**
     * Returns false if the device has no phone.
     */
    private boolean isPhoneCapable()
    {
        // A null TelephonyManager counts as phone-capable; only PHONE_TYPE_NONE, as on a device
        // without telephony, returns false.
        TelephonyManager telephoneManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);

        // If it failed, just assume true.
        return telephoneManager == null || telephoneManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }
    //---------------------------------------------------------------------------------------------
    private void setAsSound(final int index, final int soundType)
    {
        // Checks in order: external storage mounted, a playlist, a valid index with an item, not a
        // live stream, and a phone for a ringtone. Each failure shows its own toast; success hands
        // the item, the playlist folder and the sound type to SetRingtoneService.
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()))
        {
            if (currentPlaylist != null) {
                AudioItem item;
                if (currentPlaylist.isValidIndex(index)) {
                    item = currentPlaylist.getItem(index);
                } else {
                    item = null;
                }
                if (item != null) {
                    if (item.type.isLiveStream())
                    {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, soundTypeName(soundType)), Toast.LENGTH_LONG).show();
                        return;
                    }
                    // A ringtone needs telephony, but notification and alarm sounds are allowed on
                    // any device.
                    if (!isPhoneCapable() && soundType == RingtoneManager.TYPE_RINGTONE)
                    {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }

                    Intent ringIntent = new Intent(this, SetRingtoneService.class);
                    ringIntent.putExtra("com.dalvitix.dev10.englishaudiobiblecev.SetRingtoneService.AUDIO_ITEM", item);
                    ringIntent.putExtra("com.dalvitix.dev10.englishaudiobiblecev.SetRingtoneService.AUDIO_FOLDER", currentPlaylist.folder);
                    ringIntent.putExtra("com.dalvitix.dev10.englishaudiobiblecev.SetRingtoneService.RINGTONE_TYPE", soundType);
                    startService(ringIntent);
                    return;
                }
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                return;
            }
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }
        Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, soundTypeName(soundType)), Toast.LENGTH_LONG).show();
    }
    //---------------------------------------------------------------------------------------------
    private String soundTypeName(int ringtoneType)
    {
        // Maps a RingtoneManager type to its display name for toast messages.
        String type;
        switch (ringtoneType)
        {
            case RingtoneManager.TYPE_RINGTONE:
            {
                type = getString(R.string.ringtone);
                break;
            }
            case RingtoneManager.TYPE_NOTIFICATION:
            {
                type = getString(R.string.notification_sound);
                break;
            }
            case RingtoneManager.TYPE_ALARM:
            {
                type = getString(R.string.alarm_sound);
                break;
            }
            default:
            {
                // Only the three RingtoneManager constants have names; the callers in this class
                // pass only those.
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
            }
        }

        return type;
    }
    //---------------------------------------------------------------------------------------------
    /**
     * Crafts the text that would be sent in a share.
     */
    private String buildShareText(AudioItem audioItem)
    {
        // Builds "title (artist, album, year)" leaving out empty parts and the parentheses when
        // all three are empty, then appends the URI when it can be shared. Examples: "T", "A", no
        // album, "Y" give "T (A, Y)"; album "B" alone gives "T (B)"; with shareable URI u, "T (B)
        // u". An item without a title shares its URI alone.
        String shareText = "";

        if (audioItem != null) {
            String trackTitle = audioItem.title;
            if (trackTitle != null && trackTitle.length() > 0) {
                String artist = audioItem.artist;
                String album = audioItem.album;
                String year = audioItem.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                // Within the parentheses the first present part has no leading comma and later
                // ones get ", ".
                if (hasArtist || hasAlbum || hasYear) {
                    String tags = trackTitle + " (";
                    if (hasArtist) {
                        tags += artist;
                        if (hasAlbum) {
                            tags += ", " + album;
                        }
                        if (hasYear) {
                            tags += ", " + year;
                        }
                    } else if (hasAlbum) {
                        tags += album;
                        if (hasYear) {
                            tags += ", " + year;
                        }
                    } else if (hasYear) {
                        tags += year;
                    }
                    trackTitle = tags + ")";
                }

                // If the item is a URL, append it.
                if (audioItem.hasShareableUri()) {
                    // The URI is separated from the title by one space.
                    shareText = (trackTitle.length() > 0 ? trackTitle + " " : trackTitle) + audioItem.uri;
                } else {
                    shareText = trackTitle;
                }
            } else {
                // Without a title, an empty or null URI leaves shareText empty.
                String uri = audioItem.uri;
                if (uri != null && uri.length() > 0) {
                    shareText = audioItem.uri;
                }
            }
        }

        // The assembled text is formatted into R.string.listening_to before it is returned.
        return getString(R.string.listening_to, shareText);
    }
    //---------------------------------------------------------------------------------------------
    @Override public void onClick(View v)
    {
        // Dispatches the control buttons. Play, pause and stop go to the service as intents;
        // previous and next go to the service while it plays this playlist, and otherwise only
        // move the current index in the local list and redraw it.
        if (v != null)
        {
            int id = v.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(currentPlaylist);
                    audioService.retryCount = 0;
                    Intent audioIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    // The track sent is the playlist's current index, or 0 when there is no
                    // playlist; player type 0 matches the binding intent in onStart.
                    audioIntent.putExtra("com.dalvitix.dev10.englishaudiobiblecev.extra.TRACK_INDEX", currentPlaylist != null ? currentPlaylist.getCurrentIndex() : 0);
                    audioIntent.putExtra("com.dalvitix.dev10.englishaudiobiblecev.extra.PLAYER_TYPE", 0);
                    startService(audioIntent);

                    // log the event
                    eventName();
                    getString(R.string.Audio39373_activity_title);
                    Analytics.logEvent("Audio", "Play", "Audio39373");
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
                // Without this playlist in the service, previous and next leave playback untouched
                // and just move the highlighted track.
                if (isPlayingPlaylist()) {
                    startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
                } else if (currentPlaylist != null) {
                    currentPlaylist.previous();

                    // Make sure the adapter notifies the view.
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next) {
                if (isPlayingPlaylist()) {
                    startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                } else if (currentPlaylist != null) {
                    currentPlaylist.next(Playlist.AdvanceReason.MANUAL);

                    // Make sure the adapter notifies the view.
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle) {
                // The shuffle button toggles between SEQUENTIAL and SHUFFLE and shows a toast for
                // the new mode.
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                // The repeat button cycles OFF → ONE_TRACK → ALL_TRACKS → OFF, with a toast for
                // each step.
                switch (repeatMode)
                {
                    case OFF:
                    {
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    }
                    case ONE_TRACK:
                    {
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                    }
                    case ALL_TRACKS:
                    {
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                    }
                    default:
                        break;
                }
            }
        }
    }
    //---------------------------------------------------------------------------------------------
    private void setRefreshing()
    {
        // The spinner is the refresh item's expanded action view. Without the menu item the
        // request is remembered in startProgressWhenReady for onCreateOptionsMenu.
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            startProgressWhenReady = false;
            return;
        }
        startProgressWhenReady = true;
    }
    //---------------------------------------------------------------------------------------------
    private void stopRefreshing()
    {
        // The pending flag is cleared either way, so a later menu creation does not start a stale
        // spinner.
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        startProgressWhenReady = false;
    }
    //---------------------------------------------------------------------------------------------
    private void updatePlayerUi()
    {
        // The seek bar is looked up again on every call because onStop nulls it. With the service
        // on this playlist the controls follow the service; otherwise they are reset to an empty,
        // disabled state.
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null)
        {
            int error = -1;
            if (audioService != null && isPlayingPlaylist())
            {
                seekBar.setEnabled(true);
                // The maximum is the service's duration, the same unit as the positions written
                // below.
                if (audioService.hasTrack())
                {
                    seekBar.setMax(audioService.getDuration());

                    // Set the track title.
                    if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track)))
                    {
                        // A title already shown is overwritten only when the view has not been
                        // looked up, no status was recorded, or it reads the no-track text;
                        // playTrack and onStop null the view to force the update.
                        setTrackTitleText(audioService.getNowPlayingText());
                    }

                    // Set the seek position.
                    int position = audioService.getCurrentPosition();
                    // -1 from the service means unknown, shown as 0 and "0:00"; the duration below
                    // uses the same rule.
                    if (position != error)
                    {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    }
                    else
                    {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }

                    // Set the track length.
                    int duration = audioService.getDuration();
                    if (duration != error)
                    {
                        setTotalTimeText(TimeFormatter.format(duration));
                    }
                    else
                    {
                        setTotalTimeText("0:00");
                    }

                    // Keep the progress bar updated while playing.
                    if (audioService.isPlaying())
                    {
                        // Restarts the one-second progress loop while playing.
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                }
                else
                {
                    seekBar.setProgress(0);
                }

                // A new listener replaces the previous one on each pass.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
                {
                    @Override public final void onProgressChanged(SeekBar bar, int progress, boolean fromUser)
                    {
                        if (fromUser && audioService != null)
                        {
                            // User drags seek the service only while it plays this playlist; the
                            // elapsed label follows the thumb either way.
                            if (isPlayingPlaylist()) {
                                // Request a seek.
                                audioService.seekTo(progress);
                            }
                            setCurrentTimeText(TimeFormatter.format(progress));
                        }
                    }
                    @Override public final void onStartTrackingTouch(SeekBar bar)
                    {
                    }
                    @Override public final void onStopTrackingTouch(SeekBar bar)
                    {
                    }
                });

                // audioService is non-null here because the outer test required it.
                setPlayPauseVisibility(audioService.isPlaying());
                return;
            }

            // Reset state: seek bar disabled at 0, play button shown, both times "0:00", no-track
            // title, blinker stopped and rows redrawn.
            seekBar.setEnabled(false);
            seekBar.setProgress(0);

            setPlayPauseVisibility(false);
            setCurrentTimeText("0:00");
            setTotalTimeText("0:00");
            setTrackTitleText(getString(R.string.no_track));
            showCurrentTimeView();
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null)
            {
                adapter.notifyDataSetChanged();
            }
        }
    }
    //---------------------------------------------------------------------------------------------
    private void loadPlaylistFile(long maxAge)
    {
        // The maximum age is in milliseconds; the manager answers with PLAYLIST_LOADED or
        // PLAYLIST_NOT_LOADED, and the latter makes PlaylistManagerReceiver start an expansion.
        Intent intent = new Intent("com.dalvitix.dev10.englishaudiobiblecev.Audio39373.PlaylistManager.action.LOAD", null, this, Audio39373_PlaylistManager.class);
        intent.putExtra("com.dalvitix.dev10.englishaudiobiblecev.PlaylistManager.extra.FILENAME", "Audio39373_playlist.json");
        intent.putExtra("com.dalvitix.dev10.englishaudiobiblecev.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }
    //---------------------------------------------------------------------------------------------
    private void savePlaylistFile()
    {
        Intent intent = new Intent("com.dalvitix.dev10.englishaudiobiblecev.Audio39373.PlaylistManager.action.SAVE", null, this, Audio39373_PlaylistManager.class);
        intent.putExtra("com.dalvitix.dev10.englishaudiobiblecev.PlaylistManager.extra.FILENAME", "Audio39373_playlist.json");
        // The playlist is handed to the manager before the SAVE intent is started, so it is in
        // place when the action is handled.
        Audio39373_PlaylistManager.setCurrentPlaylist(currentPlaylist);
        startService(intent);
    }
    //---------------------------------------------------------------------------------------------
    private void setPlayPauseVisibility(boolean isPlaying)
    {
        // When both buttons exist exactly one is visible: pause only when isPlaying is true and
        // the service holds this playlist. Example: the service playing another playlist passes
        // true, yet the play button shows.
        final boolean showPause = isPlaying && isPlayingPlaylist();

        // Hide the Play button while playing.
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

        // Show the Pause button while playing.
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
    //---------------------------------------------------------------------------------------------
    private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode)
    {
        final ImageButton shuffleIcon = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleIcon != null)
        {
            // SHUFFLE only retints the current drawable with accentColor; SEQUENTIAL and any other
            // mode reset the plain shuffle drawable tinted with secondaryColor.
            switch (shuffleMode)
            {
                case SEQUENTIAL:
                {
                    shuffleIcon.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIcon.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                case SHUFFLE:
                {
                    shuffleIcon.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                default:
                {
                    shuffleIcon.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIcon.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
            }
        }
    }
    //---------------------------------------------------------------------------------------------
    private void updateRepeatIcon(Playlist.RepeatMode repeatMode)
    {
        final ImageView repeatIcon = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatIcon != null)
        {
            // ONE_TRACK swaps in the repeat-one drawable; OFF and ALL_TRACKS use the plain repeat
            // drawable, with secondaryColor for off and accentColor for the two active modes.
            switch (repeatMode)
            {
                case OFF:
                {
                    repeatIcon.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIcon.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                case ONE_TRACK:
                {
                    repeatIcon.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatIcon.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                case ALL_TRACKS:
                {
                    repeatIcon.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIcon.setColorFilter(ThemeUtils.getAttributeColor(this, R.attr.colorPrimary));
                    // This second setColorFilter call replaces the one above, so the icon ends up
                    // tinted with accentColor.
                    repeatIcon.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                default:
                {
                    repeatIcon.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIcon.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
            }
        }
    }
    //---------------------------------------------------------------------------------------------
    private void showToast(String message)
    {
        if (message != null && message.length() > 0) {
            // One Toast object is reused, so a new message replaces the text of the one on screen.
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }
    //---------------------------------------------------------------------------------------------
    private void setTotalTimeText(String totalTimeText)
    {
        // Show the duration of this track.
        if (totalTimeView == null) {
            // The view is looked up once and cached; setCurrentTimeText does the same with
            // currentTimeView.
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(totalTimeText);
        }
    }
    //---------------------------------------------------------------------------------------------
    private void setCurrentTimeText(String currentTimeText)
    {
        // Show the current position in this track.
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(currentTimeText);
        }
    }
    //---------------------------------------------------------------------------------------------
    private void setTrackTitleText(String trackTitle)
    {
        // statusText is recorded even when no view is found, so it is saved with the instance and
        // compared by updatePlayerUi and AudioServiceReceiver.
        statusText = trackTitle;

        // Update the media control track title.
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(trackTitle);
        }
    }
    //---------------------------------------------------------------------------------------------
    private void showCurrentTimeView()
    {
        // Stop the blinker and show the time text.
        if (titleBlinker != null && currentTimeView != null) {
            // The blinker may have left the label invisible, so it is made visible after stopping.
            titleBlinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }
    //---------------------------------------------------------------------------------------------
    /**
     * Returns true if the cache service has a file for the given local name.
     */
    private boolean cachedFileExists(String localFile)
    {
        // False for a null or empty name or when no cache service is bound; otherwise the file at
        // the cache service's path must exist.
        return audioCacheService != null && localFile != null && localFile.length() > 0
                && new File(audioCacheService.getFilePath(localFile)).exists();
    }
    //---------------------------------------------------------------------------------------------
    private void resetSeekBar()
    {
        // Looks the seek bar up again when onStop has cleared it.
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTimeText("0:00");
    }
    //---------------------------------------------------------------------------------------------
    private void startBlinking()
    {
        if (titleBlinker != null) {
            titleBlinker.start();
        }
    }
    //---------------------------------------------------------------------------------------------
    /**
     * Moves the service's current track into the given playlist and hands the playlist to the service.
     */
    private void syncServicePlaylist(Playlist playlist)
    {
        // Moves the service's current track into the incoming playlist, copies the player state
        // and hands the list to the service. A service list for another playlist ends the method
        // early, so the service keeps its list.
        if (audioService != null && playlist != null)
        {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null)
            {
                Playlist.checkState();
                // Index matching runs only when the service list does not match currentPlaylist
                // yet belongs to the same playlist as the incoming one.
                if (!servicePlaylist.matches(currentPlaylist))
                {
                    if (!servicePlaylist.isSamePlaylist(playlist))
                    {
                        return;
                    }

                    // Find the index of the service's current track.
                    int newIndex = servicePlaylist.getCurrentIndex();
                    // The service list's own index is used only while its item still equals the
                    // service's current item; otherwise the current item is searched in the new
                    // list, first as an item and then by URI.
                    if (newIndex == -1 || !AudioItem.areSame(servicePlaylist.getItem(newIndex), audioService.getCurrentItem()))
                    {
                        AudioItem serviceItem = audioService.getCurrentItem();
                        if (serviceItem != null)
                        {
                            // Example: the service list has index -1 while its current item's URI
                            // sits at row 4 of the new list; the searches return 4 and row 4
                            // becomes current.
                            newIndex = playlist.indexOf(serviceItem);
                            if (newIndex == -1)
                            {
                                newIndex = playlist.indexOfUri(serviceItem.uri);
                            }
                        }
                        else
                        {
                            newIndex = -1;
                        }
                    }

                    // A search that found nothing leaves -1, and the current index is then left
                    // unchanged.
                    if (playlist.isValidIndex(newIndex))
                    {
                        playlist.setCurrentIndex(newIndex);
                    }
                }
                // The player state is copied whenever the service has a playlist, even when no
                // index was matched.
                playlist.playerState = audioService.getState();
            }

            // Also reached when the service has no playlist, which then receives the incoming
            // list.
            audioService.setPlaylist(playlist);
            audioService.retryCount = 0;
        }
    }
    //---------------------------------------------------------------------------------------------
    private void updateModeIcons()
    {
        // Both icons are drawn from the stored preferences, not from the playlist's fields.
        updateShuffleIcon(getShuffleMode());
        updateRepeatIcon(getRepeatMode());
    }
    //---------------------------------------------------------------------------------------------

    @Override protected final String getActivityType()
    {
        return "Audio";
    }

    /**
     * Overridden with an empty body, so the superclass version does not run when the user leaves.
     */
    @Override protected void onUserLeaveHint()
    {
    }

    //---------------------------------------------------------------------------------------------
    /**
     * Receives the results of the ringtone service.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if (!"com.dalvitix.dev10.englishaudiobiblecev.SetRingtoneService.RINGTONE_SET".equals(action))
            {
                "com.dalvitix.dev10.englishaudiobiblecev.SetRingtoneService.ERROR".equals(action);
            }
        }
    }
    //---------------------------------------------------------------------------------------------
    /**
     * This is called when the status of the automatic playlist gets updated (playlist is loaded,
     * expanded, saved, etc.).
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        /**
         * Handles the manager's results: a loaded or expanded list replaces currentPlaylist, a
         * failed load starts an expansion, and an expansion error stops the spinner.
         */
        @Override public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            boolean updateService = true;
            // updateService is decided before currentPlaylist is swapped, so the test compares the
            // service's list with the previous one. It stays true only with a service that has no
            // playlist or holds this one; a service playing another playlist keeps it.
            if ("com.dalvitix.dev10.englishaudiobiblecev.Audio39373.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                // Only update the service if it is playing this playlist or none at all.
                if (audioService == null || audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(currentPlaylist))
                {
                    updateService = false;
                }

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist loadedPlaylist = Audio39373_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null)
                {
                    // The stored modes are applied to the new object, since it is replacing the
                    // list that carried them.
                    currentPlaylist = loadedPlaylist;
                    currentPlaylist.repeatMode = repeatMode;
                    currentPlaylist.shuffleMode = shuffleMode;
                    syncServicePlaylist(currentPlaylist);

                    // Make sure the adapter notifies the view.
                    refreshPlaylistView();

                    // Make sure the icons always reflect our preferences.
                    updateModeIcons();

                    // Save the playlist since the current index may have changed.
                    savePlaylistFile();

                    // audioService is non-null whenever updateService stayed true, because a null
                    // service set it false above.
                    if (updateService)
                    {
                        audioService.setPlaylist(currentPlaylist);
                        audioService.retryCount = 0;
                    }

                    updatePlayerUi();

                    if (audioService != null && isPlayingPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
                        startBlinking();
                    }
                }
                return;
            }
            // A failed load is answered with an expansion, whose PLAYLIST_EXPANDED broadcast then
            // fills the list.
            if ("com.dalvitix.dev10.englishaudiobiblecev.Audio39373.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
                // When the playlist could not be loaded, expand it.
                expandPlaylist();
                return;
            }
            // Follows the loaded steps except that no save is requested, since the expansion asked
            // the manager to save, and the spinner stops whether or not a playlist came back.
            if ("com.dalvitix.dev10.englishaudiobiblecev.Audio39373.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                if (audioService == null || audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(currentPlaylist))
                {
                    updateService = false;
                }

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist expandedPlaylist = Audio39373_PlaylistManager.getCurrentPlaylist();
                if (expandedPlaylist != null)
                {
                    currentPlaylist = expandedPlaylist;
                    currentPlaylist.repeatMode = repeatMode;
                    currentPlaylist.shuffleMode = shuffleMode;
                    syncServicePlaylist(currentPlaylist);

                    // Make sure the adapter notifies the view.
                    refreshPlaylistView();

                    // Make sure the icons always reflect our preferences.
                    updateModeIcons();

                    if (updateService)
                    {
                        audioService.setPlaylist(currentPlaylist);
                        audioService.retryCount = 0;
                    }
                }

                stopRefreshing();
                return;
            }
            // True only for the ERROR action; PLAYLIST_SAVED and any other action fall through
            // with nothing done.
            if (!"com.dalvitix.dev10.englishaudiobiblecev.Audio39373.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.dalvitix.dev10.englishaudiobiblecev.Audio39373.PlaylistManager.broadcast.ERROR".equals(action))
            {
                String status = intent.getStringExtra("com.dalvitix.dev10.englishaudiobiblecev.PlaylistManager.extra.STATUS");
                if (status != null)
                {
                    // The STATUS extra must be a PlaylistStatus name; only ERROR_EXPANDING stops
                    // the spinner, while the loading and saving errors return quietly.
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
                    switch (playlistStatus)
                    {
                        case ERROR_SAVING:
                            return;
                        case ERROR_LOADING:
                            return;
                        case ERROR_EXPANDING:
                        {
                            stopRefreshing();
                            break;
                        }
                        default:
                            break;
                    }
                }
            }
        }
    }
    //---------------------------------------------------------------------------------------------
    /**
     * Receiver for the cache service broadcasts.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override public void onReceive(Context context, Intent intent)
        {
        }
    }
    //---------------------------------------------------------------------------------------------
    /**
     * Monitors the player state and updates the controls and track info.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        /**
         * Updates the controls from the service's broadcasts: state changes, seek positions,
         * now-playing text and errors.
         */
        @Override public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            // Broadcasts are ignored unless the service plays this playlist, so another playlist's
            // playback does not show on these controls.
            if (!isPlayingPlaylist()) { return; }

            if ("com.dalvitix.dev10.englishaudiobiblecev.broadcast.STATE_CHANGED".equals(action)) {
                // Get the current player state.
                String stateString = intent.getStringExtra("com.dalvitix.dev10.englishaudiobiblecev.extra.STATE");
                intent.getIntExtra("com.dalvitix.dev10.englishaudiobiblecev.extra.PLAYER_TYPE", 0);
                // The state extra must be a PlaybackState name.
                switch (AudioService.PlaybackState.valueOf(stateString)) {
                    case Preparing: {
                        if (audioService != null) {
                            setTrackTitleText(audioService.getNowPlayingText());
                        }
                        // While preparing, the pause button shows before audio starts, and the
                        // elapsed time resets to "0:00".
                        setPlayPauseVisibility(true);
                        showCurrentTimeView();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    }
                    case Stopped: {
                        resetSeekBar();
                        setPlayPauseVisibility(false);
                        showCurrentTimeView();
                        // On stop the title is blanked unless it already reads the no-track text.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitleText("");
                        }
                        break;
                    }
                    case Playing: {
                        // Playing runs a full refresh, which also restarts the progress loop.
                        updatePlayerUi();
                        setPlayPauseVisibility(true);
                        showCurrentTimeView();
                        break;
                    }
                    case Paused: {
                        setPlayPauseVisibility(false);
                        startBlinking();
                        break;
                    }
                    default:
                        break;
                }

                // Rows are redrawn after every state change, whatever the state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }
            if ("com.dalvitix.dev10.englishaudiobiblecev.broadcast.POSITION_CHANGED".equals(action)) {
                // The current playback position changed.
                if (seekBar != null) {
                    // A missing position extra counts as 0.
                    int position = intent.getIntExtra("com.dalvitix.dev10.englishaudiobiblecev.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                }
                return;
            }
            if ("com.dalvitix.dev10.englishaudiobiblecev.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String trackTitle = intent.getStringExtra("com.dalvitix.dev10.englishaudiobiblecev.extra.NOW_PLAYING_TEXT");
                // Null or empty text becomes the no-track text. Non-empty text arriving while the
                // service is stopped, with a title other than the no-track text already recorded,
                // is replaced by an empty title.
                if (trackTitle != null && trackTitle.length() != 0) {
                    if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped
                            && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        trackTitle = "";
                    }
                } else {
                    trackTitle = getString(R.string.no_track);
                }
                setTrackTitleText(trackTitle);
                return;
            }
            // True only for the ERROR action; TRACK_CHANGED and other actions change nothing here.
            if (!"com.dalvitix.dev10.englishaudiobiblecev.broadcast.TRACK_CHANGED".equals(action)
                    && "com.dalvitix.dev10.englishaudiobiblecev.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra("com.dalvitix.dev10.englishaudiobiblecev.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitleText(errorMessage);
                }
            }
        }
    }
    //---------------------------------------------------------------------------------------------
    /**
     * Brings the cache states of the playlist items in line with the files and the player.
     */
    final class CacheSyncTask extends AsyncTask
    {
        /**
         * Background pass over currentPlaylist that brings each item's cache flag and state in
         * line with the files on disk and with the player, returning whether anything changed. The
         * activity field must point at the owning activity before execute is called, since every
         * step reads through it.
         */
        Audio39373 activity;

        /**
         * Runs on the main thread after doInBackground; rows are redrawn only for a task that was
         * not cancelled and reported a change.
         */
        @Override protected final void onPostExecute(Object result)
        {
            Boolean somethingChanged = (Boolean) result;
            if (!isCancelled() && somethingChanged && activity.recyclerView != null)
            {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        /**
         * With a service, the pass also restarts queued downloads and tracks playing, streaming
         * and paused states; without one, it only reconciles cache flags with files.
         */
        @Override protected final Object doInBackground(Object[] params)
        {
            Playlist playlist = activity.currentPlaylist;
            boolean somethingChanged = false;
            if (playlist != null && activity.audioCacheService != null)
            {
                // Both settings are read once per pass, so a change during the pass takes effect
                // on the next one.
                boolean cachingEnabled = CacheSettings.isCacheEnabled();
                boolean queuingEnabled = CacheSettings.isAutoDownloadEnabled();

                if (activity.audioService != null)
                {
                    // Playback states apply only when the service holds this playlist.
                    boolean currentIsServicePlaylist = activity.currentPlaylist.isSamePlaylist(activity.audioService.getPlaylist());
                    AudioItem serviceItem = currentIsServicePlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = activity.currentPlaylist.size();
                    somethingChanged = false;
                    for (int i = 0; i < count && !isCancelled(); i++)
                    {
                        AudioItem item = activity.currentPlaylist.getItem(i);
                        if (item != null)
                        {
                            String uri = item.uri;
                            // currentIsItem marks the row that is the service's current item.
                            boolean currentIsItem = item.isSameAs(serviceItem);
                            if (activity.audioCacheService.isKnown(uri))
                            {
                                CacheItem cacheState = activity.audioCacheService.getCacheItem(uri);
                                if (cacheState.cached)
                                {
                                    // Unmark the item if its file is gone.
                                    if (!(cachingEnabled && activity.cachedFileExists(cacheState.fileName)))
                                    {
                                        // Example: an item flagged as cached whose file was
                                        // deleted, or with caching turned off, loses its flag, and
                                        // the pass reports a change.
                                        activity.audioCacheService.setFlag(uri, false);
                                        somethingChanged = true;
                                    }
                                }
                                else if (cacheState.state == CacheItem.CacheState.DOWNLOADED)
                                {
                                    // A DOWNLOADED item without the flag gets it when the file
                                    // exists and caching is on; otherwise it returns to NONE.
                                    // Either way the pass reports a change.
                                    if (cachingEnabled && activity.cachedFileExists(cacheState.fileName))
                                    {
                                        activity.audioCacheService.setFlag(uri, true);
                                    }
                                    else
                                    {
                                        activity.audioCacheService.setState(uri, CacheItem.CacheState.NONE);
                                    }
                                    somethingChanged = true;
                                }

                                CacheItem.CacheState state = cacheState.state;
                                if (queuingEnabled && state == CacheItem.CacheState.QUEUED)
                                {
                                    // Restart the queued download.
                                    if (item.isDownloadable() && !item.type.isLiveStream())
                                    {
                                        // Only QUEUED items are restarted, and only with
                                        // auto-download on, a downloadable item and not a live
                                        // stream; a restart alone does not mark the list changed.
                                        activity.audioCacheService.downloadFile(item.uri);
                                    }
                                }
                                else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
                                        && (!currentIsServicePlaylist || !currentIsItem))
                                {
                                    // The item is no longer playing.
                                    activity.audioCacheService.setState(uri, CacheItem.CacheState.STOPPED);
                                    // PLAYING or STREAMING on a row that is no longer the
                                    // service's current item becomes STOPPED.
                                    somethingChanged = true;
                                }
                            }

                            // Reflect the player state on the current item.
                            if (currentIsServicePlaylist && currentIsItem)
                            {
                                // The current row takes STREAMING or PLAYING while the service
                                // plays and PAUSED while it is paused.
                                if (activity.audioService.isPlaying())
                                {
                                    if (activity.audioService.isStreaming())
                                    {
                                        activity.audioCacheService.setState(uri, CacheItem.CacheState.STREAMING);
                                    }
                                    else
                                    {
                                        activity.audioCacheService.setState(uri, CacheItem.CacheState.PLAYING);
                                    }
                                }
                                else
                                {
                                    // A service neither playing nor paused, such as one that is
                                    // stopped, leaves the row's state as it is and does not count
                                    // as a change.
                                    if (!activity.audioService.isPaused())
                                    {
                                        continue;
                                    }
                                    activity.audioCacheService.setState(uri, CacheItem.CacheState.PAUSED);
                                }
                                somethingChanged = true;
                            }
                        }
                    }
                }
                else
                {
                    // Without a service only the file checks run: a cached flag whose file is gone
                    // is cleared, and a DOWNLOADED item gets its flag or returns to NONE.
                    int count = activity.currentPlaylist.size();
                    somethingChanged = false;
                    for (int i = 0; i < count && !isCancelled(); i++)
                    {
                        AudioItem item = activity.currentPlaylist.getItem(i);
                        if (item != null)
                        {
                            String uri = item.uri;
                            if (activity.audioCacheService.isKnown(uri))
                            {
                                CacheItem cacheState = activity.audioCacheService.getCacheItem(uri);
                                if (cacheState.cached)
                                {
                                    // A cached item with its file present and caching on is
                                    // already correct and is skipped without counting a change.
                                    if (cachingEnabled && activity.cachedFileExists(cacheState.fileName))
                                    {
                                        continue;
                                    }
                                    activity.audioCacheService.setFlag(uri, false);
                                }
                                else
                                {
                                    // Items in any state other than DOWNLOADED need no file check
                                    // here.
                                    if (cacheState.state != CacheItem.CacheState.DOWNLOADED)
                                    {
                                        continue;
                                    }
                                    if (cachingEnabled && activity.cachedFileExists(cacheState.fileName))
                                    {
                                        activity.audioCacheService.setFlag(uri, true);
                                    }
                                    else
                                    {
                                        activity.audioCacheService.setState(uri, CacheItem.CacheState.NONE);
                                    }
                                }
                                somethingChanged = true;
                            }
                        }
                    }
                }
            }
            else if (activity.currentPlaylist != null)
            {
                AudioCacheService cacheService = activity.audioCacheService;
            }

            // The result is boxed, and onPostExecute unboxes it.
            return new Boolean(somethingChanged);
        }

        /**
         * Once the task is cancelled AsyncTask calls this instead of onPostExecute; its empty body
         * means a cancelled pass redraws nothing.
         */
        @Override protected final void onCancelled()
        {
        }
    }
}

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
import android.content.res.Resources;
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

import com.dalvitix.dev10.englishaudiobiblecev.Playlist.LoadMode;
import com.dalvitix.dev10.englishaudiobiblecev.Playlist.PlaylistBuilder;
import com.dalvitix.dev10.englishaudiobiblecev.Playlist.RepeatMode;
import com.dalvitix.dev10.englishaudiobiblecev.Playlist.ShuffleMode;

import java.io.File;
import java.io.IOException;

/**
 * Serves as the click listener for the control buttons and, through the two PlaylistAdapter
 * interfaces, as the adapter's context-menu creator and item-click listener. refreshPlaylistView
 * passes this object three times to the adapter constructor, so row taps arrive in onItemClick and
 * long presses in onCreateItemContextMenu.
 */
public class Audio39435 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ContextMenuCreator, PlaylistAdapter.ItemClickListener {
	// Constants
    private static final int TRACK_INFO_DIALOG_ID = 2;
    /**
     * Managed-dialog ids for showDialog, onCreateDialog and onPrepareDialog. Preparing the
     * "getting track info" dialog is what starts the metadata lookup, and the lookup's callback
     * later shows the track info dialog.
     */
    private static final int GETTING_TRACK_INFO_DIALOG_ID = 3;
    /**
     * Request code for the system write-settings screen, matched in onActivityResult to resume the
     * ringtone flow.
     */
    private static final int REQUEST_WRITE_SETTINGS = 50;

    // Playlist options
    private static boolean playlistSyncEnabled = true;

    /**
     * Static, so every instance of this screen shares one helper; isHelperEnabled asks it with the
     * fixed key "none".
     */
    private static AndromoActivity.ActivityHelper adsHelper = new AndromoActivity.ActivityHelper();

	// Variables
	private Playlist playlist;
	/**
	 * True only between onServiceConnected and either onServiceDisconnected or the unbind in
	 * onStop; onStop unbinds only when it is true.
	 */
	private boolean serviceBound = false;
    /**
     * Set as soon as bindService is called, so a second onStart before the connection arrives does
     * not bind again; onStop clears it together with serviceBound.
     */
    private boolean bindRequested = false;
    /**
     * True while the track info dialog is meant to be visible. It is saved in the bundle and
     * cleared by the dialog's OK and cancel handlers.
     */
    boolean showingTrackInfo;
    /**
     * Root view of the inflated track info dialog, kept so onPrepareDialog can fill it and
     * onSaveInstanceState can read its scroll position.
     */
    private View trackInfoView;
    /**
     * Set in onRetainCustomNonConfigurationInstance and reset in onPause; nothing else in this
     * class reads it.
     */
    private boolean retainingInstance;
    /**
     * Visibility the blinker applies on its next tick; it flips after every tick.
     */
    private boolean titleBlinkVisible = false;
    /**
     * Request to start the first track once both the playlist and the service are ready. onCreate
     * resets it to false, and each consumer clears it after acting.
     */
    private boolean autoPlayFirstTrack;
    /**
     * Track index from the launching intent's "AutoPlayTrack" extra, or -1 for none. It is
     * consumed once, either in onServiceConnected or in refreshPlaylistView, and then reset to -1.
     */
    private int autoPlayTrackIndex = -1;
    /**
     * Records that a refresh spinner was asked for before the refresh menu item existed.
     * onCreateOptionsMenu starts the spinner once the item is available, and the flag is also kept
     * in the saved state.
     */
    private boolean startProgressWhenReady;
    /**
     * Whether the options menu keeps the refresh item. It becomes true when the playlist is
     * expandable and survives recreation through the bundle.
     */
    private boolean needRefreshAction;
    /**
     * Last text passed to setTrackTitle. It is compared with the no_track string to decide whether
     * a real title is showing, and it is restored into the title view after recreation.
     */
    private String statusText;
    /**
     * Pending ringtone type for the permission flow: 1 ringtone, 2 notification, 3 alarm, or -1
     * when no request is in progress. It doubles as the permission request code.
     */
    private int permissionRequestCode = -1;
    /**
     * Track index that waits alongside permissionRequestCode; both are reset to -1 whenever the
     * flow ends, is cancelled or completes.
     */
    private int permissionItemIndex = -1;
    /**
     * Colour for active controls. applyThemeColors replaces this initial value from the theme or
     * from the caller.
     */
    private int accentColor = 0xDFFFFFFF;
    /**
     * Colour for the shuffle and repeat indicators when they are off. It is derived from the
     * accent colour in applyThemeColors.
     */
    private int inactiveColor = 0xDFFFFFFF;
    /**
     * This flag and the next four gate both the adding of the matching context-menu entries and
     * the handling of their selection in onContextItemSelected.
     */
    private boolean ringtoneMenuEnabled = false;
    private boolean notificationSoundEnabled = false;
    private boolean alarmSoundEnabled = false;
    /**
     * Controls the share entry in the per-track context menu.
     */
    private boolean shareMenuEnabled = true;
    /**
     * Controls whether the share item stays in the options menu; when it is false,
     * onCreateOptionsMenu removes the item.
     */
    private boolean shareOptionEnabled = true;
    /**
     * Whether the track resources describe a playlist that the manager must expand. It decides
     * whether onStop saves and onRestart reloads, and it is kept across recreation.
     */
    private boolean playlistIsExpandable;
    /**
     * A single Toast reused by showToast, so a new message replaces the one on screen instead of
     * queuing behind it.
     */
    private Toast toast = null;
    /**
     * Refreshed from PodcastPreferences on every onStart.
     */
    private PlayerType playbackType = PlayerType.STREAM;
    /**
     * Rotation of the default display, captured once in onCreate; it stays -1 when no display is
     * returned.
     */
    private int displayRotation = -1;
    /**
     * Null until onCreateOptionsMenu finds the refresh item, and null again when the menu has no
     * refresh item. startRefreshing and stopRefreshing only touch the action view while it is set.
     */
    private MenuItem refreshMenuItem;
	
	// Controls
    private int controlsBackgroundColor;
	/**
	 * The control views below are looked up lazily and cached. trackTitleView and seekBar are
	 * cleared in onStop, so they are found again after a restart.
	 */
	private ImageButton playButton;
	private ImageButton pauseButton;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private SeekBar seekBar;
	
	// RecyclerView elements
	protected RecyclerView recyclerView;
	/**
	 * Linear layout for the recycler. It is also used to restore the saved scroll position and to
	 * read the first fully visible row when saving.
	 */
	protected LinearLayoutManager layoutManager;
    /**
     * Passed to PlaybackLabels.getLabel when no track text is available for sharing.
     */
    int selectedTrackIndex = -1;

    // Media Player
    private final Handler handler = new Handler();
    /**
     * Track whose info is being fetched. It is saved as a Parcelable, so a lookup in progress
     * during recreation is restarted when the progress dialog is prepared again.
     */
    AudioItem pendingAudioItem;
    /**
     * This string and the other trackInfo* fields are filled by showTrackInfo, read by
     * onPrepareDialog, and saved and restored through the bundle under keys of the same names.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Vertical scroll of the track info dialog, reapplied after the dialog is laid out.
     * showTrackInfo resets it to 0 for a new track.
     */
    int trackInfoScrollY;
    /**
     * Uri that isNewTrackInfoUrl compares against; a uri equal to it skips the live-stream lookup.
     * It is volatile because background lookups may write it, and it is saved under
     * "LastBad7Html".
     */
    volatile String lastInvalidTrackInfoUrl;
    /**
     * The running metadata lookup. It is cancelled in onDestroy and when the progress dialog is
     * cancelled, and cleared by showTrackInfo when the lookup finishes.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Cleared when the cache service disconnects.
     */
    private TrackInfoTask trackInfoLoader;
    /**
     * Cancelled and dropped in onStop so that no sync outlives the visible screen.
     */
    private CacheSyncTask cacheSyncTask;

    // Services
    private AudioService audioService;
    /**
     * Set when the cache connection is made. The context-menu cache actions call it directly while
     * it is set and fall back to starting AudioCacheService with an intent otherwise.
     */
    private AudioCacheService audioCacheService;
    /**
     * Tracks the cache connection; the disconnect callback clears it.
     */
    private boolean cacheServiceBound;
    /**
     * Obtained in onCreate; onStart and onStop register and unregister all three receivers through
     * it.
     */
    private LocalBroadcastManager localBroadcastManager;
    /**
     * The three receivers below are created and registered in onStart only while null, then
     * unregistered and nulled in onStop, so each start/stop pair registers each receiver exactly
     * once.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;

    // Handle service binding
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        // Reconciles the activity's playlist with the one the service already holds, then plays
        // any track requested at launch.
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // The binder's service holder may yield null, which is why every use below checks
            // audioService first.
            audioService = (AudioService) ((ServiceBinder) service).service.get();
            serviceBound = true;

            // Refreshes the seek bar, times and title first; after that, the blinking shows a
            // paused state for our playlist.
            updatePlayerControls();
            // The current time blinks only when the service is paused on this screen's playlist.
            if (audioService != null && isPlayingPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
                if (titleBlinker != null) {
                    titleBlinker.start();
                }
            }

            // Without a playlist there is nothing to reconcile. When the service already plays a
            // different non-empty playlist, it is left alone.
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                // An empty or absent service playlist means the service is free, so the activity's
                // playlist is handed over in the else branch.
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    // Use the service playlist when it matches the activity playlist
                    if (playlist.isSamePlaylist(servicePlaylist)) {
                        // Adopts the service's instance, so the activity and the service share one
                        // current index and player state instead of two copies that could drift
                        // apart.
                        playlist = servicePlaylist;
                        // Resets retries and auto-play whenever the service's queue is confirmed
                        // or replaced from here, as playTrack and the reload branches also do.
                        audioService.retryCount = 0;
                        audioService.setAutoPlay(false);

                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        // Points the adapter at the adopted instance so the rows reflect the
                        // service's current track.
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    // Initialize the service playlist
                    audioService.setPlaylist(playlist);
                    // Same reset as in the matching branch, applied after handing over the
                    // activity's playlist.
                    audioService.retryCount = 0;
                    audioService.setAutoPlay(false);
                }

                // The launch index takes precedence over autoPlayFirstTrack; both flags are
                // cleared so that refreshPlaylistView does not start the track a second time.
                if (autoPlayTrackIndex >= 0) {
                    // Startup requested to play the given track index
                    playTrack(autoPlayTrackIndex);
                    // Clearing the index here makes the launch request one-shot: a later reconnect
                    // or playlist refresh will not replay it.
                    autoPlayTrackIndex = -1;
                    autoPlayFirstTrack = false;
                } else if (autoPlayFirstTrack) {
                    // Startup requested to play the first track
                    playTrack(0);
                    autoPlayFirstTrack = false;
                }
            }

            // Sync the active controls with the playlist
            updateShuffleIndicator(getShuffleMode());
            // The indicators are redrawn from the persisted preferences, which getShuffleMode and
            // getRepeatMode read first.
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            // Only the flag changes; the audioService reference stays, so later code may still
            // call the old object.
            serviceBound = false;
        }
    };

    // Handle cache service binding
    private ServiceConnection audioCacheServiceConnection = new ServiceConnection() {
            // Stores the cache service and selects its cache files as soon as it connects.
            @Override
            public void onServiceConnected(ComponentName className, IBinder service) {
                audioCacheService = (AudioCacheService) ((ServiceBinder) service).service.get();
                cacheServiceBound = true;
                // Selects the shared cache file name first and then this screen's own file name,
                // in that order.
                audioCacheService.selectCacheFile("audio_cache.dat");
                audioCacheService.selectCacheFile("Audio39435_cache.dat");
            }

            @Override
            public void onServiceDisconnected(ComponentName className) {
                // The disconnect also drops trackInfoLoader.
                cacheServiceBound = false;
                trackInfoLoader = null;
            }
    };

    // Blink the current time while paused
    private BlinkTimer titleBlinker = new BlinkTimer(new Runnable() {
        // Each tick flips the current-time view between shown and hidden, which produces the
        // paused blink. Ticks do nothing until the view has been looked up.
        @Override
        public void run() {
            if (currentTimeView != null) {
                if (titleBlinkVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                // The flag flips after the view update, so successive ticks alternate VISIBLE,
                // INVISIBLE, VISIBLE and so on.
                titleBlinkVisible = !titleBlinkVisible;
            }
        }
    });

    // Update the seekbar progress every second
    private Runnable progressUpdater = new Runnable() {

        // Copies the service position into the seek bar and time text, then reposts itself one
        // second later for as long as the service reports that it is playing.
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int progress = audioService.getCurrentPosition();
                    // A position of -1 resets the time text to "0:00" instead of formatting it.
                    // For example, 75 would be passed to TimeFormatter.format.
                    if (progress != -1) {
                        seekBar.setProgress(progress);
                        setCurrentTimeText(TimeFormatter.format(progress));
                    } else {
                        seekBar.setProgress(progress);
                        setCurrentTimeText("0:00");
                    }

                    // Auto schedule next update
                    if (audioService.isPlaying()) {
                        // No repost happens once playback stops, so the updater dies out by itself
                        // and updatePlayerControls or the broadcasts have to restart it.
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    // Receive broadcasts from the media service
    public class AudioServiceReceiver extends BroadcastReceiver {
        /**
         * Broadcasts from the audio service update the controls only while the service plays this
         * screen's playlist.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            // The service can be playing another screen's playlist, and its broadcasts must not
            // overwrite this screen's controls.
            if (!isPlayingPlaylist()) {
                return;
            }

            // STATE_CHANGED carries a PlaybackState constant name as a string.
            if ("com.dalvitix.dev10.englishaudiobiblecev.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("com.dalvitix.dev10.englishaudiobiblecev.extra.STATE");
                intent.getIntExtra("com.dalvitix.dev10.englishaudiobiblecev.extra.PLAYER_TYPE", 0);
                // Enum.valueOf returns the matching constant and throws for a name that is not a
                // PlaybackState constant or for a null name.
                AudioService.PlaybackState stateEnum = AudioService.PlaybackState.valueOf(state);
                switch (stateEnum) {
                    // A new track is starting: show its title and the pause button, stop any
                    // blinking, and zero the seek bar and time.
                    case Preparing: {
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        // Despite its name, startTitleBlink stops the blinker and leaves the time
                        // visible.
                        startTitleBlink();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    }

                    // Playing re-runs updatePlayerControls, which also sets the seek bar maximum
                    // and starts the progress updater.
                    case Playing: {
                        updatePlayerControls();
                        updatePlayPauseButtons(true);
                        startTitleBlink();
                        break;
                    }

                    // Paused shows the play button and starts blinking the current time.
                    case Paused: {
                        updatePlayPauseButtons(false);
                        if (titleBlinker != null) {
                            titleBlinker.start();
                        }
                        break;
                    }

                    // seekBar may have been cleared in onStop, so it is looked up again before it
                    // is reset.
                    case Stopped: {
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);
                        startTitleBlink();
                        // A stopped track loses its title unless the title already shows the
                        // no_track text, which is kept.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    }

                    default:
                        break;
                }

                // Update the playlist adapter to show the new play controls for this track (play, pause, stop, etc.)
                RecyclerView.Adapter recyclerAdapter = recyclerView.getAdapter();
                // The rows draw per-track play controls that depend on the playback state, so the
                // whole list is rebound after any state change.
                if (recyclerAdapter != null) {
                    recyclerAdapter.notifyDataSetChanged();
                }
            } else if ("com.dalvitix.dev10.englishaudiobiblecev.broadcast.POSITION_CHANGED".equals(action)) {
                // POSITION_CHANGED moves the seek bar and time to the reported position, which
                // defaults to 0 when the extra is absent.
                if (seekBar != null) {
                    int position = intent.getIntExtra("com.dalvitix.dev10.englishaudiobiblecev.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                }
            } else if ("com.dalvitix.dev10.englishaudiobiblecev.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // A null or empty now-playing text becomes the no_track string. A non-empty text
                // is blanked when the service is stopped and a real title is showing.
                String trackTitle = intent.getStringExtra("com.dalvitix.dev10.englishaudiobiblecev.extra.NOW_PLAYING_TEXT");
                if ((trackTitle != null) && (trackTitle.length() != 0)) {
                    // Clear the title of a stopped track
                    if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped
                            && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        // Keeps a stopped player from displaying a stale track name.
                        trackTitle = "";
                    }
                } else {
                    trackTitle = getString(R.string.no_track);
                }
                // setTrackTitle also records the text in statusText.
                setTrackTitle(trackTitle);
            } else if (!"com.dalvitix.dev10.englishaudiobiblecev.broadcast.TRACK_CHANGED".equals(action)) {
                // A non-null error message replaces the track title.
                if ("com.dalvitix.dev10.englishaudiobiblecev.broadcast.ERROR".equals(action)) {
                    final String errorMessage = intent.getStringExtra("com.dalvitix.dev10.englishaudiobiblecev.extra.ERROR_MESSAGE");
                    if (errorMessage != null) {
                        setTrackTitle(errorMessage);
                    }
                }
            }
        }
    }

    // SetRingtone Receiver
    public class SetRingtoneReceiver extends BroadcastReceiver {
        /**
         * Receives the ringtone service's success and error actions; neither branch changes the
         * screen.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.dalvitix.dev10.englishaudiobiblecev.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.dalvitix.dev10.englishaudiobiblecev.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    // PlaylistManager Receiver
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        /**
         * Handles the manager's results. A loaded or expanded playlist replaces the activity's
         * playlist and is pushed to the service, and a failed load falls back to expanding.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.dalvitix.dev10.englishaudiobiblecev.Audio39435.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the playlist field is replaced. It is true when the service has
                // no playlist yet or holds the one that is about to be replaced, so the reloaded
                // list can take over the service queue.
                boolean audioServiceInitialized = (audioService != null) && ((audioService.getPlaylist() == null) || audioService.getPlaylist().isSamePlaylist(playlist));
                // The modes are read before the swap so that the user's shuffle and repeat choices
                // carry over into the reloaded playlist.
                RepeatMode repeatMode = getRepeatMode();
                ShuffleMode shuffleMode = getShuffleMode();
                // The manager exposes its result through a static field; a null result leaves
                // everything unchanged.
                Playlist reloadedPlaylist = Audio39435_PlaylistManager.getCurrentPlaylist();
                if (reloadedPlaylist != null) {
                    playlist = reloadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // Keep the service playing the current track of the loaded playlist
                    syncServicePlaylist(playlist);

                    // Display the playlist items
                    refreshPlaylistView();

                    // Update the controls
                    updateShuffleIndicator(getShuffleMode());
                    // Redraws the indicators with the modes just copied into the new playlist.
                    updateRepeatIndicator(getRepeatMode());

                    // Save the playlist to the persistent store
                    savePlaylist();

                    // Update the queue
                    if (audioServiceInitialized) {
                        // Replaces the service queue only when it was free or already on this
                        // playlist, leaving another screen's playback untouched.
                        audioService.setPlaylist(playlist);
                        audioService.retryCount = 0;
                    }

                    // After the swap, the seek bar, times and title are refreshed against the new
                    // playlist object.
                    updatePlayerControls();

                    // As in onServiceConnected, a paused service playing this playlist restarts
                    // the blink.
                    if (audioService != null && isPlayingPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
                        if (titleBlinker != null) {
                            titleBlinker.start();
                        }
                    }
                }
            } else if ("com.dalvitix.dev10.englishaudiobiblecev.Audio39435.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // A saved copy could not be loaded, for instance because it was missing or too
                // old, so the playlist is built from resources and expanded instead.
                expandPlaylist();
            } else if ("com.dalvitix.dev10.englishaudiobiblecev.Audio39435.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same carry-over as the loaded branch. Here no savePlaylist follows, because the
                // expand request was sent with SAVE_AFTER_EXPANDING set.
                boolean audioServiceInitialized = (audioService != null) && ((audioService.getPlaylist() == null) || audioService.getPlaylist().isSamePlaylist(playlist));
                RepeatMode repeatMode = getRepeatMode();
                ShuffleMode shuffleMode = getShuffleMode();
                Playlist reloadedPlaylist = Audio39435_PlaylistManager.getCurrentPlaylist();
                if (reloadedPlaylist != null) {
                    playlist = reloadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // Keep the service playing the current track of the expanded playlist
                    syncServicePlaylist(playlist);

                    // Display the playlist items
                    refreshPlaylistView();

                    // Update the controls
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    // Update the queue
                    if (audioServiceInitialized) {
                        audioService.setPlaylist(playlist);
                        audioService.retryCount = 0;
                    }
                }
                // The spinner is stopped even when no playlist came back, so it never stays on
                // after an expansion result.
                stopRefreshing();
            } else if ("com.dalvitix.dev10.englishaudiobiblecev.Audio39435.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.dalvitix.dev10.englishaudiobiblecev.Audio39435.PlaylistManager.broadcast.ERROR".equals(action)) {
                // Only an ERROR_EXPANDING status affects the screen, by stopping the refresh
                // spinner; loading and saving errors are ignored.
                String statusString = intent.getStringExtra("com.dalvitix.dev10.englishaudiobiblecev.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    // The status string has to name a PlaylistStatus constant, or valueOf throws.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);
                    switch (status) {
                        case ERROR_LOADING: {
                            break;
                        }

                        case ERROR_EXPANDING: {
                            stopRefreshing();
                            break;
                        }

                        case ERROR_SAVING: {
                            break;
                        }

                        default:
                            break;
                    }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        /**
         * Empty receive handler.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

	/**
	 * Ad helper check for this screen, queried with the fixed "none" key.
	 */
	@Override
    protected final boolean isHelperEnabled() { return adsHelper.isEnabled(this, "none"); }

    /**
     * Reads the list of activity class names from the activity_000_classes string array.
     */
    @Override
    public final String[] getActivityClasses() {
        Resources resources = getResources();
        String[] classNames = resources.getStringArray(R.array.activity_000_classes);
        return classNames;
    }

    @Override
    protected final String getActivityType() { return "Audio"; }

    @Override
    protected final String getActivityTitle() { return getString(R.string.Audio39435_activity_title); }

    /**
     * The layout installed here must hold the music_controls stub, the recycler, the seek bar and
     * the contentAdLayout that onCreate and the control methods look up. recyclerView is used
     * without a null check.
     */
    @Override
    protected final void setContentLayout() { setContentView(R.layout.audio_main); }

	/**
	 * Wires the controls, restores saved state, then either builds the playlist from resources or
	 * asks the manager to load it, unless the manager is already busy with it.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The local broadcast manager must exist before onStart registers the receivers.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setActivityTitle(R.string.Audio39435_activity_title);

		// Create controls view
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        // The controls stub is inflated only once; after inflation findViewById no longer returns
        // the stub.
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            // -1 is View.NO_ID, so the inflated controls keep the id from their own layout instead
            // of one taken from the stub.
            stub.setInflatedId(-1);
            if (stub.inflate() == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // Play button
        if (playButton == null) {
            // The play and pause buttons are cached in fields because updatePlayPauseButtons
            // toggles them often; the other buttons only need listeners.
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }

        // Pause button
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }

        // Prev button
        ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }

        // Next button
        ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }

		// Shuffle indicator
        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }

		// Repeat indicator
        ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }

		// Build recycler view
		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		// Rows do not change the recycler's own size, which lets RecyclerView skip relayout when
		// the adapter changes.
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(Audio39435.this);
		recyclerView.setLayoutManager(layoutManager);
        // True when the track info dialog or a pending lookup is being restored. In that case a
        // reload accepts only a fresh copy instead of a day-old one.
        boolean restoringTrackInfo;
        if (savedInstanceState != null) {
            // Restore state
            restoringTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            // All keys read here match the ones written in onSaveInstanceState.
            showingTrackInfo = restoringTrackInfo;
            lastInvalidTrackInfoUrl = savedInstanceState.getString("LastBad7Html");
            pendingAudioItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            // A lookup that was still running counts as restoring track info, because its progress
            // dialog will be shown again.
            if (pendingAudioItem != null) {
                restoringTrackInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            // Puts the previous title back on screen at once, before the service reconnects.
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            // A spinner requested before recreation is started again once the menu exists.
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistIsExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            // New state
            restoringTrackInfo = false;
        }

        final Intent intent = getIntent();
        // The launch extras are read only on a fresh start, so a rotation does not start the track
        // again.
        if (intent != null && savedInstanceState == null) {
            autoPlayTrackIndex = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        // No path in onCreate asks for the first track to play automatically.
        autoPlayFirstTrack = false;

        // When the manager is idle, this screen decides how to obtain the playlist. When it is
        // busy, its result will arrive through PlaylistManagerReceiver.
        if (!Audio39435_PlaylistManager.isLoadingOrExpanding(this)) {
            // Expandability is judged from the track types and files arrays.
            playlistIsExpandable = Playlist.isExpandable(this, R.array.Audio39435_track_types, R.array.Audio39435_track_files);
            if (playlistIsExpandable) {
                // Load the playlist expansions; a saved copy up to a day old is accepted unless track info is being restored
                needRefreshAction = true;
                // 86400000 ms is 24 × 60 × 60 × 1000, one day. Passing 0 instead demands a fresh
                // copy when track info is shown or being restored.
                loadPlaylist(!showingTrackInfo && !restoringTrackInfo ? 86400000L : 0L);
            } else {
                // Build the main playlist from the resource files
                PlaylistBuilder builder = new PlaylistBuilder(this);
                // The same path, load mode and id are used in expandPlaylist, so both kinds of
                // playlist compare as the same list.
                builder.path = "Audio39435/playlist_341947_214224_39435";
                PlaylistBuilder trackBuilder = builder.addTracks(this, R.array.Audio39435_track_files, R.array.Audio39435_track_titles, R.array.Audio39435_track_descriptions, R.array.Audio39435_track_types);
                // The builder returned by addTracks is the one configured and built, and it
                // receives the persisted shuffle and repeat modes.
                trackBuilder.loadMode = LoadMode.AUTOMATIC;
                trackBuilder.shuffleMode = getShuffleMode();
                trackBuilder.repeatMode = getRepeatMode();
                // The class name serves as the playlist id.
                trackBuilder.id = getClass().getName();
                playlist = trackBuilder.build();

                // Attaches the adapter and applies any auto-play request at once, since no manager
                // round trip is needed.
                refreshPlaylistView();
            }
        } else {
            // After recreation, playlistIsExpandable and needRefreshAction already came from the
            // bundle, so they are recomputed only on a fresh start.
            if (savedInstanceState == null) {
                // This activity is being created with the playlist manager running
                needRefreshAction = playlistIsExpandable = Playlist.isExpandable(this, R.array.Audio39435_track_types, R.array.Audio39435_track_files);
            }

            // Playlist manager is loading the playlist
            if (Audio39435_PlaylistManager.isExpanding(this)) {
                // Bring up the progress icon on the title bar
                startRefreshing();
            }
        }

		// Hardware volume keys adjust the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        // Get display rotation
        Display d = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        // getDefaultDisplay can return null, in which case displayRotation keeps -1.
        if (d != null) {
            displayRotation = d.getRotation();
        }

        // -1 means no accent colour was given, so the accent is taken from the toolbar theme.
        applyThemeColors(-1);
   }

    /**
     * A backgroundColor of -1 leaves the controls background alone; the accent colour is always
     * applied.
     */
    @Override
    protected final void applyThemeColors(int backgroundColor, int accentColor) {
        if (backgroundColor != -1) {
            this.controlsBackgroundColor = backgroundColor;
            LinearLayout controlsView = (LinearLayout) findViewById(R.id.music_controls);
            if (controlsView != null) {
                controlsView.setBackgroundColor(this.controlsBackgroundColor);
            }
        }
        applyThemeColors(accentColor);
    }

    /**
     * Picks the accent colour, derives the inactive colour from it, and tints every control. Only
     * the shuffle and repeat indicators start inactive, and updateShuffleIndicator and
     * updateRepeatIndicator recolour them later.
     */
    private void applyThemeColors(int accentColor) {
        // When the toolbar theme attribute is missing, themeResId is 0 and the previous accent
        // colour stays.
        if (accentColor == -1) {
            int themeResId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            if (themeResId != 0) {
                this.accentColor = ThemeUtils.getForegroundColor(ThemeUtils.getThemedContext(this, themeResId));
            }
        } else {
            this.accentColor = accentColor;
        }

        // The inactive colour defaults to the accent colour and is replaced by the theme's
        // secondary colour whenever a toolbar theme exists.
        inactiveColor = this.accentColor;
        int toolbarThemeResId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        if (toolbarThemeResId != 0) {
            inactiveColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, toolbarThemeResId), this.accentColor);
        }

        // Colorize the controls based on configured theme
        ImageView playIcon = (ImageView) findViewById(R.id.play);
        if (playIcon != null) {
            playIcon.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView pauseIcon = (ImageView) findViewById(R.id.pause);
        if (pauseIcon != null) {
            pauseIcon.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        }

        TextView trackTitleView = (TextView) findViewById(R.id.track_title);
        if (trackTitleView != null) {
            trackTitleView.setTextColor(this.accentColor);
        }

        TextView currentTimeView = (TextView) findViewById(R.id.time_current);
        if (currentTimeView != null) {
            currentTimeView.setTextColor(this.accentColor);
        }

        ImageView prevIcon = (ImageView) findViewById(R.id.prev);
        if (prevIcon != null) {
            prevIcon.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView nextIcon = (ImageView) findViewById(R.id.next);
        if (nextIcon != null) {
            nextIcon.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView shuffleIndicator = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            shuffleIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            repeatIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        TextView totalTimeView = (TextView) findViewById(R.id.time_total);
        if (totalTimeView != null) {
            totalTimeView.setTextColor(this.accentColor);
        }

    }

    /**
     * Builds the event key: "Audio".toLowerCase() gives "audio", so the result is "audio_event".
     */
    private static String buildEventKey() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Reads the player type, binds the audio service if needed, registers the three receivers,
     * then refreshes the controls.
     */
    @Override
    protected void onStart() {
        super.onStart();

        playbackType = PodcastPreferences.getPlayerType(this);

        // Start and bind the media service
        if (!serviceBound && !bindRequested) {
            // bindRequested is set before the call so that a repeated onStart during the binding
            // does not bind twice.
            bindRequested = true;
            // The bind intent carries the START action and player type 0.
            Intent bindIntent = new Intent("com.dalvitix.dev10.englishaudiobiblecev.audio.action.START", null, this, AudioService.class);
            bindIntent.putExtra("com.dalvitix.dev10.englishaudiobiblecev.extra.PLAYER_TYPE", 0);
            // BIND_AUTO_CREATE creates the service if it is not running, so the connection arrives
            // even when nothing is playing.
            bindService(bindIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }

        // Listen for broadcasts from the audio service
        if (audioServiceReceiver == null) {
            // Each filter lists every action its receiver handles. A broadcast whose action is
            // missing here never reaches onReceive.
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
        // The manager's actions are prefixed with this screen's name, so results for other
        // playlist screens do not arrive here.
        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("com.dalvitix.dev10.englishaudiobiblecev.Audio39435.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.dalvitix.dev10.englishaudiobiblecev.Audio39435.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.dalvitix.dev10.englishaudiobiblecev.Audio39435.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.dalvitix.dev10.englishaudiobiblecev.Audio39435.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.dalvitix.dev10.englishaudiobiblecev.Audio39435.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }

        // On a first start audioService is still null, so the controls show the idle no-track
        // state until onServiceConnected calls this again.
        updatePlayerControls();
	}

	@Override
	protected void onRestart() {
		// Only expandable playlists are re-checked on restart, after the ads are refreshed.
		super.onRestart();

        if (playlistIsExpandable) {
            AdManager.refresh();

            // Check the status of the playlist
            PlaylistStatus status = Audio39435_PlaylistManager.getStatus(this);
            // An EXPANDED status restarts the expansion. SAVED reloads the saved copy up to a day
            // old. Any other status leaves the current list as it is.
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED) {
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
     * Saves the scroll position, player state and current track before the screen goes to the
     * background.
     */
    @Override
    protected void onPause() {
        super.onPause();

        // Save the playback state
        savePlaybackState();

        // Cleared on every pause; it is set again only when a configuration change retains the
        // instance.
        retainingInstance = false;
    }

    @Override
    public final void refreshAds() {
        super.refreshAds();
        // Reloads the banner after the base class refreshes ads, into the same container onCreate
        // used.
        AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Saves, cancels background work, unbinds and unregisters in turn, so a stopped screen
     * receives no broadcasts and holds no binding.
     */
    @Override
	protected void onStop() {
		super.onStop();

        // Save the playlist to the cache
        if (playlistIsExpandable && !Audio39435_PlaylistManager.isSavingOrExpanding(this)) {
            // An expandable playlist is saved here unless the manager is already saving or
            // expanding, which would start a second write.
            savePlaylist();
        }

		// cancel(true) may interrupt the sync's background thread; the task also checks
		// isCancelled in its loops.
		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}

		// Unbinding resets both flags, so the next onStart binds again.
		if (serviceBound) {
			unbindService(audioServiceConnection);
            serviceBound = false;
            bindRequested = false;
		}

        // Unregister broadcast receiver
        if (audioServiceReceiver != null) {
            // Each receiver is nulled after unregistering so the next onStart registers a new one.
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        // Unregister SetRingtone broadcast receiver
        if (setRingtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }

        // Unregister PlaylistManager broadcast receiver
        if (playlistManagerReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // The cached title view and seek bar are dropped so they are looked up again after a
        // restart.
        trackTitleView = null;
        seekBar = null;

        // Collapses the refresh spinner and drops any pending request to show it.
        stopRefreshing();
	}

	@Override
	protected void onDestroy() {
        // Cancels any running metadata lookup so that its callback does not post into a destroyed
        // screen.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingAudioItem = null;
        // Stops the blinker so that its runnable no longer touches the views.
        if (titleBlinker != null) {
            titleBlinker.stop();
        }
        // The service reference is dropped before super.onDestroy; the binding itself was already
        // released in onStop.
        audioService = null;

        super.onDestroy();
	}

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that the instance is being kept over a configuration change; onPause clears it
        // again.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Writes the state that onCreate reads back: the pending lookup, the track info, the refresh
     * flags and the title text.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Only a lookup still in progress is saved, so onCreate can show its progress dialog
        // again.
        if (pendingAudioItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingAudioItem);
        }
        outState.putString("LastBad7Html", lastInvalidTrackInfoUrl);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is measured only while the dialog is open; otherwise the last stored
        // value is written.
        if (showingTrackInfo && trackInfoView != null) {
            View scrollview = trackInfoView.findViewById(R.id.scrollview);
            if (scrollview != null) {
                trackInfoScrollY = scrollview.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistIsExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

	/*********************************
	 *** Private utility methods ***
	 *********************************/

    // Expand playlist
    private void expandPlaylist() {
        // Build a playlist to pass in to the expand intent
        Intent intent = new Intent("com.dalvitix.dev10.englishaudiobiblecev.Audio39435.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio39435_PlaylistManager.class);

        // Builds an empty playlist that carries only the path, load mode, modes and id. The
        // manager fills it from the resource arrays sent with the intent, and replies with
        // PLAYLIST_EXPANDED or an ERROR status.
        PlaylistBuilder builder = new PlaylistBuilder(this);
        builder.path = "Audio39435/playlist_341947_214224_39435";
        builder.loadMode = LoadMode.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.id = getClass().getName();

        // The playlist is handed over through the manager's static field before startService, so
        // it is in place when the request is handled.
        Audio39435_PlaylistManager.setCurrentPlaylist(builder.build());
        intent.putExtra("com.dalvitix.dev10.englishaudiobiblecev.PlaylistManager.extra.FILES_RES_ID", R.array.Audio39435_track_files);
        intent.putExtra("com.dalvitix.dev10.englishaudiobiblecev.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio39435_track_titles);
        intent.putExtra("com.dalvitix.dev10.englishaudiobiblecev.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio39435_track_descriptions);
        intent.putExtra("com.dalvitix.dev10.englishaudiobiblecev.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio39435_track_types);
        intent.putExtra("com.dalvitix.dev10.englishaudiobiblecev.PlaylistManager.extra.FILENAME", "Audio39435_playlist.json");
        // Asks the manager to save after expanding, which is why the EXPANDED branch of the
        // receiver does not call savePlaylist.
        intent.putExtra("com.dalvitix.dev10.englishaudiobiblecev.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        // The expansion runs in the manager service; this method returns immediately after
        // starting it.
        startService(intent);

        // Turn on the refresh progress bar
        startRefreshing();
    }

    // Show the playlist in the recycler view
    private void refreshPlaylistView() {
        // Attaches or updates the adapter, restores the saved scroll position, then applies any
        // pending auto-play request.
        if (recyclerView == null) {
            return;
        }

        // The first call creates the adapter and passes this activity as context, context-menu
        // creator and click listener. Later calls only swap the playlist.
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio39435));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

		// Restores the row saved by savePlaybackState under "listIndex", or row 0 when nothing was
		// saved.
		SharedPreferences settings = getPreferences(MODE_PRIVATE);
		if (settings != null) {
			int index = settings.getInt("listIndex", 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(index);
			}
		}

        // Check play state
        if (playlist != null) {
            // Auto-play waits until the service is connected; onServiceConnected handles the
            // request otherwise.
            if (audioService != null) {
                if (autoPlayTrackIndex >= 0) {
                    // A launch request starts playback only when the service is stopped, or paused
                    // on another playlist, so it never interrupts this playlist's own playback.
                    boolean isPlayingPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                    if (audioService.isStopped()
                            || (audioService.isPaused() && !isPlayingPlaylist)) {
                        playTrack(autoPlayTrackIndex);
                    }
                    // The request is consumed whether or not it started playback.
                    autoPlayTrackIndex = -1;
                    autoPlayFirstTrack = false;
                } else if (autoPlayFirstTrack) {
                    boolean isPlayingPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                    if (audioService.isStopped()
                            || (audioService.isPaused() && !isPlayingPlaylist)) {
                        playTrack(0);
                    }
                    autoPlayFirstTrack = false;
                }
            }
        }
    }

    // Play audio
    @Override
    public final void onItemClick(final int trackIndex) {
        // Negative indexes are ignored. A valid index starts playback and logs a play event.
        if (trackIndex >= 0) {
            playTrack(trackIndex);

            buildEventKey();
            getString(R.string.Audio39435_activity_title);
            Analytics.logEvent("Audio", "Play", "Audio39435");
        }
    }

    /**
     * Marks the track as current in the playlist, then asks the service to play it by index. When
     * no service or no adapter item is available, only the index changes.
     */
    private void playTrack(int index) {
        if (playlist != null) {
            // The index is set even when playback cannot start, so the row selection and the play
            // button still point at this track.
            playlist.setCurrentIndex(index);
        }

        AudioItem audioItem = null;
        // The item comes from the adapter, which shows the same playlist object after
        // refreshPlaylistView.
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        if (adapter != null) {
            audioItem = (AudioItem) adapter.getItem(index);
        }

        if (audioItem != null && audioService != null) {
            // Set the playlist
            audioService.setPlaylist(playlist);
            // The service queue is replaced with this playlist before the play request is sent, so
            // the index in the intent refers to this list.
            audioService.retryCount = 0;
            audioService.setAutoPlay(false);

            // Start playing
            Intent startIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            // The service receives the track by its index in the playlist that was just set.
            startIntent.putExtra("com.dalvitix.dev10.englishaudiobiblecev.extra.TRACK_INDEX", index);
            startService(startIntent);

            // Cause the title to be looked up again
            trackTitleView = null;

            // When the screen is not bound, for example after onServiceDisconnected, the start
            // intent is also used to bind so that the controls reconnect.
            if (!serviceBound) {
                bindRequested = true;
                bindService(startIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
            } else {
                // Update the titles
                updatePlayerControls();
            }
        }
    }

    /**
     * One preferences file holds the shuffle and repeat modes under "PLAYLIST_MODE" and
     * "REPEAT_MODE".
     */
    private SharedPreferences getPlayerPreferences() {
        return getSharedPreferences("com.dalvitix.dev10.englishaudiobiblecev.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Applies a repeat mode to the service, the playlist, the indicator and the preferences, then
     * shows the message if it is non-empty. A null or empty message shows nothing.
     */
    private void setRepeatMode(RepeatMode repeatMode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        updateRepeatIndicator(repeatMode);
        SharedPreferences preferences = getPlayerPreferences();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                // commit writes synchronously, so a getRepeatMode call right after reads the new
                // value.
                editor.commit();
            }
        }

        if ((message != null) && (message.length() > 0)) {
            showToast(message);
        }
    }

    /**
     * Applies a shuffle mode to both playlists, redraws the indicator, persists the choice and
     * optionally shows a toast.
     */
    private void setShuffleMode(ShuffleMode shuffleMode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            // Switching to SHUFFLE reorders the activity's playlist at once; SEQUENTIAL only
            // changes the mode field.
            if (shuffleMode == ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        Playlist servicePlaylist = null;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == ShuffleMode.SHUFFLE) {
                // The service's copy is shuffled only when it does not already have the activity
                // playlist's order, so the two are not reordered independently when they agree.
                if ((playlist == null) || !servicePlaylist.hasSameOrder(playlist)) {
                    servicePlaylist.shuffle();
                }
            }
        }

        updateShuffleIndicator(shuffleMode);
        SharedPreferences preferences = getPlayerPreferences();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                // The shuffle mode is stored under "PLAYLIST_MODE".
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }

        if ((message != null) && (message.length() > 0)) {
            showToast(message);
        }
    }

    /**
     * Reads the persisted repeat mode, with OFF as the stored default.
     */
    private RepeatMode getRepeatMode() {
        RepeatMode result = null;
        SharedPreferences preferences = getPlayerPreferences();
        if (preferences != null) {
            // Enum.valueOf either returns a constant or throws for an unknown stored name, so the
            // fallbacks below run only when getPlayerPreferences returns null.
            result = RepeatMode.valueOf(preferences.getString("REPEAT_MODE", RepeatMode.OFF.name()));
        }
        if (result == null) {
            // Defaults
            if (playlist != null) {
                result = playlist.repeatMode;
            } else {
                if (audioService != null) {
                    result = audioService.getRepeatMode();
                } else {
                    result = RepeatMode.OFF;
                }
            }
        }
        return result;
    }

    /**
     * Reads the persisted shuffle mode, with SEQUENTIAL as the stored default; the fallbacks
     * follow the same rule as getRepeatMode.
     */
    private ShuffleMode getShuffleMode() {
        ShuffleMode result = null;
        SharedPreferences preferences = getPlayerPreferences();
        if (preferences != null) {
            result = ShuffleMode.valueOf(preferences.getString("PLAYLIST_MODE", ShuffleMode.SEQUENTIAL.name()));
        }
        if (result == null) {
            // Defaults
            if (playlist != null) {
                result = playlist.shuffleMode;
            } else {
                if (audioService != null) {
                    result = audioService.getShuffleMode();
                } else {
                    result = ShuffleMode.SEQUENTIAL;
                }
            }
        }
        return result;
    }

    /**
     * Saves the scroll row plus the playlist's player state and current track to this activity's
     * own preferences.
     */
    private void savePlaybackState() {
		if (layoutManager != null) {
			// Save the list position
			int index = layoutManager.findFirstCompletelyVisibleItemPosition();
			// findFirstCompletelyVisibleItemPosition returns -1 when no row is fully visible, and
			// -1 is stored as 0 so the restore always gets a valid row.
			if (index == -1) index = 0;

			SharedPreferences settings = getPreferences(MODE_PRIVATE);
			if (settings != null) {
				SharedPreferences.Editor editor = settings.edit();
				if (editor != null) {
					editor.putInt("listIndex", index);

                    // The player state is stored by its enum name, and the current index as
                    // returned by the playlist, including -1.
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
	 * Hands the playlist to the manager through its static field, then asks it to write
	 * "Audio39435_playlist.json". The PLAYLIST_SAVED reply needs no handling.
	 */
	private void savePlaylist() {
        Intent intent = new Intent("com.dalvitix.dev10.englishaudiobiblecev.Audio39435.PlaylistManager.action.SAVE", null, this, Audio39435_PlaylistManager.class);
        intent.putExtra("com.dalvitix.dev10.englishaudiobiblecev.PlaylistManager.extra.FILENAME", "Audio39435_playlist.json");
        Audio39435_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Asks the manager to read the saved playlist, accepting a copy at most maxAgeMillis old. It
     * replies with PLAYLIST_LOADED, PLAYLIST_NOT_LOADED or an ERROR status.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent intent = new Intent("com.dalvitix.dev10.englishaudiobiblecev.Audio39435.PlaylistManager.action.LOAD", null, this, Audio39435_PlaylistManager.class);
        intent.putExtra("com.dalvitix.dev10.englishaudiobiblecev.PlaylistManager.extra.FILENAME", "Audio39435_playlist.json");
        intent.putExtra("com.dalvitix.dev10.englishaudiobiblecev.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);

        startService(intent);
    }

    // Hand the playlist to the service, keeping the index of the track it is playing
    private void syncServicePlaylist(Playlist newPlaylist) {
        // Gives the service the new playlist while keeping the track it is playing. When the
        // service holds an unrelated playlist, nothing changes.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.checkState();
                // Both callers pass the playlist field, so playlist and newPlaylist are the same
                // object here. A service playlist that already matches needs no index repair.
                if (!servicePlaylist.matches(playlist)) {
                    // A service busy with another playlist is left untouched, and the method
                    // returns before calling setPlaylist.
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    // The service's own index is trusted only when it is valid and still points at
                    // the item the service is playing.
                    int serviceTrackIndex = servicePlaylist.getCurrentIndex();
                    if (serviceTrackIndex == -1 || !AudioItem.areSame(servicePlaylist.getItem(serviceTrackIndex), audioService.getCurrentItem())) {
                        AudioItem serviceAudioItem = audioService.getCurrentItem();
                        if (serviceAudioItem != null) {
                            // The playing item is searched in the new list first by item and then
                            // by uri. For example, if expansion inserted two tracks before it, a
                            // track at index 5 is found at index 7.
                            serviceTrackIndex = newPlaylist.indexOf(serviceAudioItem);
                            if (serviceTrackIndex == -1) {
                                serviceTrackIndex = newPlaylist.indexOfUri(serviceAudioItem.uri);
                            }
                        } else {
                            // With no playing item there is nothing to follow, so the new list
                            // keeps its own index.
                            serviceTrackIndex = -1;
                        }
                    }
                    // An index not found in the new list, -1 included, leaves the new list's
                    // current index unchanged.
                    if (newPlaylist.isValidIndex(serviceTrackIndex)) {
                        newPlaylist.setCurrentIndex(serviceTrackIndex);
                    }
                }
                // Copies the live player state into the new playlist so the rows draw the right
                // controls.
                newPlaylist.playerState = audioService.getState();
            }
            // The new playlist replaces the service queue, and the retry count starts over.
            audioService.setPlaylist(newPlaylist);
            audioService.retryCount = 0;
        }
    }

	/*********************************
	 *** Options Menu ***
	 *********************************/

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {

		// Inflates the menu, keeps or removes the share and refresh items, then delegates to the
		// base class's createOptionsMenu.
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);

        // The share item is always shown as an action with the share icon.
        if (shareOptionEnabled) {
            MenuItem shareMenuItem = menu.findItem(R.id.share);
            if (shareMenuItem != null) {
                shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareMenuItem != null) {
                    shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // The refresh item exists only for expandable playlists. Its reference is kept so that
        // startRefreshing can turn it into a progress view.
        if (needRefreshAction) {
            // Playlist can expand - show the progress bar when the playlist is refreshing
            refreshMenuItem = menu.findItem(R.id.refresh);
            // A refresh requested before the menu existed is started now, and startRefreshing
            // clears the flag.
            if (startProgressWhenReady) {
                // Start the refresh progress bar once the refresh action is available
                startRefreshing();
            }
        } else {
            // Without a refresh action the reference is cleared, so startRefreshing only records
            // the request.
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

		return super.createOptionsMenu(inflater, menu);
    }

    /**
     * Ticks the submenu entries that match the persisted shuffle and repeat modes each time the
     * menu opens.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleMenuItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleMenuItem != null) {
            SubMenu submenu = shuffleMenuItem.getSubMenu();
            if (submenu != null) {
                ShuffleMode shuffleMode = getShuffleMode();
                // Any mode other than SEQUENTIAL ticks the shuffle-on entry.
                int targetId = shuffleMode == ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                MenuItem item = submenu.findItem(targetId);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }
        MenuItem repeatMenuItem = menu.findItem(R.id.repeat_mode);
        if (repeatMenuItem != null) {
            SubMenu submenu = repeatMenuItem.getSubMenu();
            if (submenu != null) {
                // Repeat modes other than ONE_TRACK and ALL_TRACKS tick the repeat-off entry.
                int targetId = R.id.repeat_mode_off;
                RepeatMode repeatMode = getRepeatMode();
                switch (repeatMode) {
                    case ONE_TRACK: {
                        targetId = R.id.repeat_mode_single;
                        break;
                    }
                    case ALL_TRACKS: {
                        targetId = R.id.repeat_mode_all;
                        break;
                    }
                    default:
                        break;
                }
                MenuItem item = submenu.findItem(targetId);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    // Handle menu item clicks
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// handled stays false for items not handled here, and those go to
		// super.onOptionsItemSelected.
		boolean handled = false;

		int id = item.getItemId();
		switch (id) {
            case R.id.goto_current_track: {
                // isPlayingPlaylist guarantees that audioService is non-null. The service's index
                // is used because its list is the one being played.
                if (isPlayingPlaylist() && audioService.getPlaylist().getCurrentIndex() != -1) {
                    layoutManager.scrollToPosition(audioService.getPlaylist().getCurrentIndex());
                } else {
                    Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                }
                handled = true;
                break;
            }

            // Stop is sent to the service as an intent. Without a service the item is still
            // reported as handled.
            case R.id.stop: {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                handled = true;
                break;
            }

            case R.id.refresh: {
                // The scroll position is saved before the expansion so that refreshPlaylistView
                // can restore it when the result arrives.
                savePlaybackState();
                expandPlaylist();
                buildEventKey();
                getString(R.string.Audio39435_activity_title);
                Analytics.logEvent("Audio", "Refresh", "Audio39435");
                Analytics.logDetail("Audio", "Refresh", null);
                handled = true;
                break;
            }

            // The shuffle entries leave handled false, so super.onOptionsItemSelected also sees
            // them.
            case R.id.shuffle_mode_off: {
                setShuffleMode(ShuffleMode.SEQUENTIAL, null);
                break;
            }

            case R.id.shuffle_mode_on: {
                setShuffleMode(ShuffleMode.SHUFFLE, null);
                break;
            }

            // Repeat entries act and count as handled only when a playlist exists.
            case R.id.repeat_mode_off: {
                if (playlist != null) {
                    setRepeatMode(RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            }

            case R.id.repeat_mode_single: {
                if (playlist != null) {
                    setRepeatMode(RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            }

            case R.id.repeat_mode_all: {
                if (playlist != null) {
                    setRepeatMode(RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            }

            // Builds share text from the service's track when one is loaded, otherwise from the
            // playlist's current track, and otherwise from a playlist label.
            case R.id.share: {
                String nowPlaying = "";
                // With a title T and a shareable uri U, the text becomes the listening_to string
                // for T, a space, and U. A title equal to no_track is skipped, leaving only U.
                if (audioService != null && audioService.hasTrack()) {
                    // Use the playing track
                    String title = audioService.getNowPlayingText();
                    if ((title != null) && (title.length() > 0) && !title.equals(getString(R.string.no_track))) {
                        nowPlaying = getString(R.string.listening_to, title);
                    }
                    AudioItem item1 = audioService.getCurrentItem();
                    if (item1 != null && item1.hasShareableUri()) {
                        if (nowPlaying.length() > 0) {
                            nowPlaying = nowPlaying + " ";
                        }
                        nowPlaying = nowPlaying + item1.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    // Send the selected track name
                    nowPlaying = getNowPlayingText(playlist.getCurrentItem());
                }
                // Empty text falls back to the label for selectedTrackIndex inside the
                // listening_to string.
                if (nowPlaying.length() == 0) {
                    // Nothing was playing - send the playlist name
                    nowPlaying = getString(R.string.listening_to, PlaybackLabels.getLabel(this, selectedTrackIndex));
                }

                // Plain-text ACTION_SEND is started directly, without a chooser.
                Intent sendIntent = new Intent("android.intent.action.SEND");
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
                startActivity(sendIntent);

                handled = true;
                break;
            }

            default:
                break;
        }

        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * True only when the service is connected and its playlist is the same list as this screen's;
     * most broadcast and control logic depends on it.
     */
    private boolean isPlayingPlaylist() {
        return (audioService != null) && (playlist != null) && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /*********************************
     *** RecyclerView context menu handlers ***
     *********************************/

    private static final int RINGTONE_MENU_GROUP                =  1;
    /**
     * Context-menu group ids. onContextItemSelected switches on the group, while each item's id
     * carries the track index.
     */
    private static final int NOTIFICATION_SOUND_MENU_GROUP      =  2;
    private static final int ALARM_SOUND_MENU_GROUP             =  3;
    private static final int SHARE_MENU_GROUP                   =  4;
    private static final int TRACK_INFO_CONTEXT_MENU_GROUP      =  6;
    private static final int PLAY_CONTEXT_MENU_GROUP            = 11;
    private static final int CACHE_CONTEXT_MENU_GROUP           = 12;
    private static final int UNCACHE_CONTEXT_MENU_GROUP         = 13;
    private static final int PLAY_ACTION_CONTEXT_MENU_GROUP     = 14;
    private static final int PLAY_TO_MENU_GROUP                 = 15;
    private static final int PAUSE_CONTEXT_MENU_GROUP           = 16;
    private static final int STOP_CONTEXT_MENU_GROUP            = 17;
    private static final int RESTART_CONTEXT_MENU_GROUP         = 18;
    private static final int DELETE_CONTEXT_MENU_GROUP          = 19;

    /**
     * Fills a row's context menu. An invalid index adds nothing, and a null item gets a generic
     * header without the track info entry.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu contextMenu, int trackIndex) {
        if (playlist != null && playlist.isValidIndex(trackIndex)) {
            AudioItem audioItem = playlist.getItem(trackIndex);
            // The header shows the track title, and a track info entry is added under
            // TRACK_INFO_CONTEXT_MENU_GROUP.
            if (audioItem != null) {
                contextMenu.setHeaderTitle(audioItem.title);
                contextMenu.add(TRACK_INFO_CONTEXT_MENU_GROUP, trackIndex, 0, R.string.audio_context_menu_track_info);
            } else {
                contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // The ringtone entry also requires a phone radio, as checked by hasPhoneService.
            if (ringtoneMenuEnabled && hasPhoneService()) {
                contextMenu.add(RINGTONE_MENU_GROUP, trackIndex, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationSoundEnabled) {
                contextMenu.add(NOTIFICATION_SOUND_MENU_GROUP, trackIndex, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmSoundEnabled) {
                contextMenu.add(ALARM_SOUND_MENU_GROUP, trackIndex, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareMenuEnabled) {
                contextMenu.add(SHARE_MENU_GROUP, trackIndex, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Dispatches a context-menu choice by group, with the item id as the track index. Unknown
     * groups and an id of -1 go to the base class.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int itemIndex = item.getItemId();
        if (itemIndex != -1) {
            switch (item.getGroupId()) {
                case RINGTONE_MENU_GROUP: {
                    if (ringtoneMenuEnabled) {
                        // Setting a system sound first needs write-settings access. With it, the
                        // storage check follows; without it, the user is sent to the settings
                        // screen and onActivityResult resumes the flow. The types 1, 2 and 3 map
                        // to ringtone, notification and alarm.
                        if (canWriteSettings()) {
                            requestStoragePermissionThenSet(1, itemIndex);
                        } else {
                            requestWriteSettingsPermission(1, itemIndex);
                        }
                    }
                    break;
                }

                case NOTIFICATION_SOUND_MENU_GROUP: {
                    if (notificationSoundEnabled) {
                        if (canWriteSettings()) {
                            requestStoragePermissionThenSet(2, itemIndex);
                        } else {
                            requestWriteSettingsPermission(2, itemIndex);
                        }
                    }
                    break;
                }

                case ALARM_SOUND_MENU_GROUP: {
                    if (alarmSoundEnabled) {
                        if (canWriteSettings()) {
                            requestStoragePermissionThenSet(3, itemIndex);
                        } else {
                            requestWriteSettingsPermission(3, itemIndex);
                        }
                    }
                    break;
                }

                // Shares one track's text, built by getNowPlayingText, falling back to the
                // playlist label. A missing item or playlist shows an error toast instead.
                case SHARE_MENU_GROUP: {
                    Intent linkClickIntent = null;
                    if (shareMenuEnabled) {
                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(itemIndex);
                            if (audioItem != null) {
                                String nowPlaying = getNowPlayingText(audioItem);
                                if (nowPlaying.length() == 0) {
                                    // Nothing was playing - send the playlist name
                                    nowPlaying = getString(R.string.listening_to, PlaybackLabels.getLabel(this, selectedTrackIndex));
                                }
                                linkClickIntent = new Intent("android.intent.action.SEND");
                                linkClickIntent.setType("text/plain");
                                linkClickIntent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }

                        if (linkClickIntent != null) {
                            startActivity(linkClickIntent);
                        }
                    }
                    break;
                }

                // Stores the item and shows the progress dialog; onPrepareDialog starts the actual
                // lookup and showTrackInfo ends it.
                case TRACK_INFO_CONTEXT_MENU_GROUP: {
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(itemIndex);
                        if (audioItem != null) {
                            audioItem.type.isLiveStream();
                            pendingAudioItem = audioItem;
                            showDialog(GETTING_TRACK_INFO_DIALOG_ID);
                        }
                    }
                    break;
                }

                case PLAY_CONTEXT_MENU_GROUP: {
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(itemIndex);
                        // Only downloadable tracks that are not live streams are downloaded and
                        // then played.
                        if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                            // Download the track and play it once it is cached
                            int requestCode = IdGenerator.next();
                            // The local copy shadows the field, so the checks below use one
                            // snapshot of the playlist.
                            Playlist playlist = this.playlist;
                            String title = audioItem.title;

                            // This intent is wrapped in a PendingIntent that the cache fires once
                            // the download finishes. It names the track index, the playlist id and
                            // the manager's action prefix.
                            Intent playIntent = new Intent("com.dalvitix.dev10.englishaudiobiblecev.audio.action.PLAY", null, this, AudioService.class);
                            playIntent.putExtra("com.dalvitix.dev10.englishaudiobiblecev.extra.TRACK_INDEX", itemIndex);
                            playIntent.putExtra("com.dalvitix.dev10.englishaudiobiblecev.extra.PLAYER_TYPE", 0);

                            if (playlist != null) {
                                playIntent.putExtra("com.dalvitix.dev10.englishaudiobiblecev.extra.PLAYLIST_ID", playlist.id);
                            }

                            playIntent.putExtra("com.dalvitix.dev10.englishaudiobiblecev.extra.PLAYLIST_MANAGER_PREFIX", Audio39435_PlaylistManager.getActionPrefix());
                            if ((title != null) && !title.isEmpty()) {
                                playIntent.putExtra("com.dalvitix.dev10.englishaudiobiblecev.extra.TITLE", title);
                            }

                            // The load request travels as a PendingIntent, so the playlist can be
                            // reloaded from "Audio39435_playlist.json" when the play action runs.
                            // It uses its own request code from IdGenerator.
                            Intent loadIntent = Audio39435_PlaylistManager.createLoadIntent(this, "Audio39435_playlist.json");
                            playIntent.putExtra("com.dalvitix.dev10.englishaudiobiblecev.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));

                            // PendingIntents that differ only in extras are treated as the same
                            // one, so a separate request code is what keeps each play action's
                            // extras.
                            PendingIntent playAction = PendingIntent.getService(this, requestCode, playIntent, 0);
                            if (playAction != null) {
                                // A bound cache service takes the download request directly;
                                // otherwise the DOWNLOAD intent carries the same uri and play
                                // action with AUTOPLAY set.
                                if (audioCacheService != null) {
                                    audioCacheService.downloadFile(audioItem.uri, false, true, playAction);
                                } else {
                                    final Intent cacheIntent = new Intent("com.dalvitix.dev10.englishaudiobiblecev.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                    cacheIntent.putExtra("com.dalvitix.dev10.englishaudiobiblecev.extra.FROM_URI", audioItem.uri);
                                    cacheIntent.putExtra("com.dalvitix.dev10.englishaudiobiblecev.extra.AUTOPLAY", true);
                                    cacheIntent.putExtra("com.dalvitix.dev10.englishaudiobiblecev.extra.AUTOPLAY_INTENT", playAction);
                                    startService(cacheIntent);
                                }

                                buildEventKey();
                                getString(R.string.Audio39435_activity_title);
                                Analytics.logEvent("Audio", "Play", "Audio39435");
                            } else {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                    break;
                }

                // Queues a download without playback; the rules on downloadable, non-live tracks
                // match the play-after-download case.
                case CACHE_CONTEXT_MENU_GROUP: {
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(itemIndex);
                        if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                            // Cache the selection for playing
                            if (audioCacheService != null) {
                                audioCacheService.downloadFile(audioItem.uri);
                            } else {
                                final Intent cacheIntent = new Intent("com.dalvitix.dev10.englishaudiobiblecev.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                cacheIntent.putExtra("com.dalvitix.dev10.englishaudiobiblecev.extra.FROM_URI", audioItem.uri);
                                cacheIntent.putExtra("com.dalvitix.dev10.englishaudiobiblecev.extra.AUTOPLAY", false);
                                startService(cacheIntent);
                            }
                        }
                    }
                    break;
                }

                case UNCACHE_CONTEXT_MENU_GROUP: {
                    // Cancelling a download works only through a bound cache service; without one
                    // this entry does nothing.
                    if (playlist != null && audioCacheService != null) {
                        AudioItem audioItem = playlist.getItem(itemIndex);
                        if (audioItem != null) {
                            audioCacheService.cancelDownload(audioItem.uri);
                        }
                    }
                    break;
                }

                // Play and play-to both start the track in the service and log a play event.
                case PLAY_ACTION_CONTEXT_MENU_GROUP: {
                    playTrack(itemIndex);

                    buildEventKey();
                    getString(R.string.Audio39435_activity_title);
                    Analytics.logEvent("Audio", "Play", "Audio39435");
                    break;
                }

                case PLAY_TO_MENU_GROUP: {
                    playTrack(itemIndex);

                    buildEventKey();
                    getString(R.string.Audio39435_activity_title);
                    Analytics.logEvent("Audio", "Play", "Audio39435");
                    break;
                }

                // Pause acts only on the current track of the playlist the service is playing; the
                // request for any other row is ignored.
                case PAUSE_CONTEXT_MENU_GROUP: {
                    if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemIndex)) {
                        audioService.retryCount = 0;
                        audioService.setAutoPlay(false);
                        startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                    }
                    break;
                }

                case STOP_CONTEXT_MENU_GROUP: {
                    if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemIndex)) {
                        audioService.retryCount = 0;
                        audioService.setAutoPlay(false);
                        startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                    }
                    break;
                }

                // Restart rewinds the playing track and clears its saved progress. For a track
                // that is not playing, it only clears the saved progress, which needs the cache
                // service.
                case RESTART_CONTEXT_MENU_GROUP: {
                    if (audioService != null && playlist != null) {
                        boolean changed = false;
                        if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemIndex)) {
                            // Rewind the playing track
                            audioService.retryCount = 0;
                            audioService.setAutoPlay(false);
                            // seekTo(0) restarts the track in place rather than replaying it
                            // through playTrack.
                            audioService.seekTo(0);
                            if (audioCacheService != null) {
                                audioCacheService.setProgress(playlist.getUri(itemIndex), 0);
                            }
                            changed = true;
                        } else if (audioCacheService != null) {
                            audioCacheService.setProgress(playlist.getUri(itemIndex), 0);
                            changed = true;
                        }
                        // Rows are rebound only when something was reset, so progress indicators
                        // redraw.
                        if (changed) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                }

                // Deletes a track's cached file, through the bound service or with a DELETE
                // intent.
                case DELETE_CONTEXT_MENU_GROUP: {
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(itemIndex);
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

                default: {
                    return super.onContextItemSelected(item);
                }
            }

            // Every handled group returns true, even when its conditions prevented any action.
            return true;
        }

        return super.onContextItemSelected(item);
    }

    /**
     * Remembers the type and track, then either sets the sound at once when storage access is
     * granted, or asks for it; the answer arrives in onRequestPermissionsResult, keyed by the type
     * used as request code.
     */
    private void requestStoragePermissionThenSet(int ringtoneType, int itemIndex) {
        permissionRequestCode = ringtoneType;
        permissionItemIndex = itemIndex;

        // Without the storage permission, the rationale dialog or the system prompt runs first.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // Permission is not granted
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // Show an explanation first
                DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // permissionRequestCode holds the ringtone type here, so it
                                // doubles as the request code matched in
                                // onRequestPermissionsResult.
                                ActivityCompat.requestPermissions(Audio39435.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, permissionRequestCode);
                                break;

                            // Negative and any other button reset the pending request, so a later
                            // permission result does nothing.
                            case DialogInterface.BUTTON_NEGATIVE:
                            default: {
                                // Cancelled - reset handler values
                                permissionRequestCode = -1;
                                permissionItemIndex = -1;
                                break;
                            }
                        }
                    }
                };
                // Dismissing the dialog without a button resets the pending request as well.
                DialogInterface.OnCancelListener onCancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Cancelled - reset handler values
                        permissionRequestCode = -1;
                        permissionItemIndex = -1;
                    }
                };
                showConfirmation(getString(R.string.file_save_permission_request), onClickListener, onCancelListener);
            } else {
                // No explanation needed, request the permission
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, ringtoneType);
            }
        } else {
            // Permission is already granted, so the sound is set at once and the pending values
            // are reset.
            switch (ringtoneType) {
                case 1: {
                    setAsSound(itemIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                }

                case 2: {
                    setAsSound(itemIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                }

                case 3: {
                    setAsSound(itemIndex, RingtoneManager.TYPE_ALARM);
                    break;
                }

                default:
                    break;
            }

            permissionRequestCode = -1;
            permissionItemIndex = -1;
        }
    }

    /**
     * Both buttons share one click listener, which tells them apart by the which argument; back or
     * outside taps go to the cancel listener.
     */
    private void showConfirmation(String message, DialogInterface.OnClickListener onClickListener, DialogInterface.OnCancelListener onCancelListener) {
        new AlertDialog.Builder(this).setMessage(message)
                .setPositiveButton(android.R.string.ok, onClickListener)
                .setNegativeButton(android.R.string.cancel, onClickListener)
                .setOnCancelListener(onCancelListener)
                .create()
                .show();
    }

    // Handle permission response
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        // An empty grantResults array counts as denied.
        boolean permissionGranted = (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED);

        // Codes 1 to 3 are this screen's ringtone requests; other codes go to the base class.
        switch (requestCode) {
            case 1:
                if (permissionGranted) {
                    setAsSound(permissionItemIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;

            case 2:
                if (permissionGranted) {
                    setAsSound(permissionItemIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;

            case 3:
                if (permissionGranted) {
                    setAsSound(permissionItemIndex, RingtoneManager.TYPE_ALARM);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        // Reset handler values
        permissionRequestCode = -1;
        // The pending values are reset whatever the outcome, including codes handled by super.
        permissionItemIndex = -1;
    }

    /**
     * Stores the pending request and asks the user to open the system write-settings page for this
     * package; onActivityResult continues from there.
     */
    private void requestWriteSettingsPermission(int ringtoneType, int itemIndex) {
        permissionRequestCode = ringtoneType;
        permissionItemIndex = itemIndex;

        DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        // ACTION_MANAGE_WRITE_SETTINGS with a package: uri opens the page for this
                        // app only.
                        Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.dalvitix.dev10.englishaudiobiblecev"));
                        // The result comes back under REQUEST_WRITE_SETTINGS.
                        startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
                        break;

                    case DialogInterface.BUTTON_NEGATIVE:
                    default: {
                        // Cancelled - reset handler values
                        permissionRequestCode = -1;
                        permissionItemIndex = -1;
                        break;
                    }
                }
            }
        };
        DialogInterface.OnCancelListener onCancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                // Cancelled - reset handler values
                permissionRequestCode = -1;
                permissionItemIndex = -1;
            }
        };
        showConfirmation(getString(R.string.write_settings_permission_request), onClickListener, onCancelListener);
    }

    /**
     * Before API level 23 (M), Settings.System.canWrite does not exist and no runtime grant is
     * needed, so true is returned.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

	/**
	 * Treats any device whose phone type is not PHONE_TYPE_NONE as having phone service; a null
	 * TelephonyManager also counts as true.
	 */
	private boolean hasPhoneService() {
		TelephonyManager telephonyManager =
        (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE); 
		if (telephonyManager != null) {
			return telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
		}
		return true;
	}

    /**
     * Checks in order: external storage mounted, playlist present, valid index, not a live stream,
     * and phone service for ringtones. Only then is the item, the playlist folder and the sound
     * type sent to SetRingtoneService; each failed check shows its own toast.
     */
    private void setAsSound(int trackIndex, int audioType) {
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            Playlist playlist = this.playlist;
            if (playlist != null) {
                // Get the audio item
                AudioItem audioItem = null;
                // An out-of-range index leaves audioItem null and gives the could-not-get-item
                // toast.
                if (playlist.isValidIndex(trackIndex)) {
                    audioItem = playlist.getItem(trackIndex);
                }
                if (audioItem != null) {
                    if (audioItem.type.isLiveStream()) {
                        // Can't set live stream as ringtone
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(audioType)), Toast.LENGTH_LONG).show();
                    } else {
                        // Notification and alarm sounds do not need phone service; only ringtones
                        // do.
                        if (!hasPhoneService() && (audioType == RingtoneManager.TYPE_RINGTONE)) {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        } else {
                            Intent intent = new Intent(this, SetRingtoneService.class);
                            intent.putExtra("com.dalvitix.dev10.englishaudiobiblecev.SetRingtoneService.AUDIO_ITEM", audioItem);
                            intent.putExtra("com.dalvitix.dev10.englishaudiobiblecev.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            intent.putExtra("com.dalvitix.dev10.englishaudiobiblecev.SetRingtoneService.RINGTONE_TYPE", audioType);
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
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(audioType)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Turns a RingtoneManager type into its display name for toasts; any type other than ringtone,
     * notification or alarm throws IllegalArgumentException.
     */
    private String getSoundTypeName(int audioType) {
        switch (audioType) {
            case RingtoneManager.TYPE_RINGTONE: return getString(R.string.ringtone);
            case RingtoneManager.TYPE_NOTIFICATION: return getString(R.string.notification_sound);
            case RingtoneManager.TYPE_ALARM: return getString(R.string.alarm_sound);
            default: throw new IllegalArgumentException("Invalid type: " + audioType);
        }
    }

    /**
     * A null uri counts as not new. A uri equal to the last one recorded as invalid also does.
     */
    private boolean isNewTrackInfoUrl(final String uri) {
        return (uri != null) && !uri.equals(lastInvalidTrackInfoUrl);
    }

    /**
     * Called by the lookup callbacks. It clears the lookup state at once, then posts the dialog
     * work to the handler.
     */
    void showTrackInfo(final AudioItem audioItem, final StreamMetadata metadata) {
        trackInfoTask = null;
        pendingAudioItem = null;

        if (handler != null) {
            // Posting moves the dialog calls onto the handler's thread, which is needed when the
            // callback arrives from a background task.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // The progress dialog is removed rather than dismissed, so its next showDialog
                    // creates and prepares it again.
                    removeDialog(GETTING_TRACK_INFO_DIALOG_ID);

                    String streamTitle;
                    String shoutcastInfo;
                    // Stream metadata, when present and not the empty instance, adds the song
                    // title and a listener summary; otherwise only the item's title and
                    // description are shown.
                    if (metadata != null && metadata != StreamMetadata.empty()) {
                        String separator = System.getProperty("line.separator");

                        // Set title
                        if (metadata.getSongTitle().length() > 0) {
                            // With title "A", song "B" and a newline separator, the title becomes
                            // "A", two newlines, then "B".
                            streamTitle = audioItem.title + separator + separator + metadata.getSongTitle();
                        } else {
                            streamTitle = audioItem.title;
                        }

                        // Set shoutcast status info
                        shoutcastInfo = getString(metadata.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + separator;
                        // The listener lines are joined with the line separator: status, current
                        // and unique listeners, peak, maximum and bitrate. A status of 0 reads as
                        // offline.
                        shoutcastInfo += getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners) + separator;
                        shoutcastInfo += getString(R.string.metadata_peak_listeners, metadata.peakListeners) + separator;
                        shoutcastInfo += getString(R.string.metadata_max_listeners, metadata.maxListeners) + separator;
                        shoutcastInfo += getString(R.string.metadata_bitrate, metadata.bitrate);
                    } else {
                        streamTitle = audioItem.title;
                        shoutcastInfo = "";
                    }

                    trackInfoTitle = streamTitle;
                    trackInfoShoutcast = shoutcastInfo;
                    // Artist, album and year are always blank on this path, so onPrepareDialog
                    // hides their sections.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = audioItem.description;

                    // A new track info dialog always opens scrolled to the top.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(TRACK_INFO_DIALOG_ID);

                    // Logs whether the item's uri differs from the last one recorded as invalid.
                    if (isNewTrackInfoUrl(audioItem.uri)) {
                        Analytics.logDetail("Audio", "Show Track Info", "Valid 7.html");
                    } else {
                        Analytics.logDetail("Audio", "Show Track Info", "Invalid 7.html");
                    }
                }
            });
        }
    }

    /**
     * Background pass that reconciles the cache service's records with the files on disk and with
     * what the audio service is playing, then rebinds the rows if anything changed.
     */
    final class CacheSyncTask extends AsyncTask {
        /**
         * Must be assigned before execute; doInBackground reads every field through it.
         */
        Audio39435 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            // Set whenever a record is changed, and passed to onPostExecute to decide on a rebind.
            boolean changed = false;
            Playlist playlist = activity.playlist;
            // Without a playlist or a bound cache service nothing is reconciled, and the task
            // reports no change.
            if (playlist != null && activity.audioCacheService != null) {
                // Cache and auto-download settings are read once per pass.
                boolean cacheEnabled = CacheSettings.isCacheEnabled();
                boolean wifiCacheSyncEnabled = CacheSettings.isAutoDownloadEnabled();

                // Get the audio cache state
                if (activity.audioService != null) {
                    // Service state is mirrored only for the service's own playlist; for another
                    // playlist the empty item matches no track.
                    boolean matchingPlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    AudioItem audioItem = matchingPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int trackCount = activity.playlist.size();
                    // Each loop stops early once the task is cancelled.
                    for (int i = 0; i < trackCount && !isCancelled(); ++i) {
                        // Get the track info
                        AudioItem trackAudioItem = activity.playlist.getItem(i);
                        if (trackAudioItem != null) {
                            final String trackMediaUri = trackAudioItem.uri;
                            boolean matchingTrack = trackAudioItem.isSameAs(audioItem);
                            // Tracks unknown to the cache service are skipped for the record
                            // checks but still take part in the mirroring below.
                            if (activity.audioCacheService.isKnown(trackMediaUri)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(trackMediaUri);
                                // A record flagged as cached loses the flag when caching is off,
                                // the file name is empty, or the file no longer exists.
                                if (cacheItem.cached) {
                                    if (!(cacheEnabled && activity.audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 && new File(activity.audioCacheService.getFilePath(cacheItem.fileName)).exists())) {
                                        activity.audioCacheService.setFlag(trackMediaUri, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (cacheEnabled && activity.audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 && new File(activity.audioCacheService.getFilePath(cacheItem.fileName)).exists()) {
                                        // Cached file is present
                                        activity.audioCacheService.setFlag(trackMediaUri, true);
                                    } else {
                                        // Cached item is missing
                                        activity.audioCacheService.setState(trackMediaUri, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }

                                CacheItem.CacheState trackState = cacheItem.state;
                                // Queued tracks start downloading only when auto-download is
                                // enabled and the track is downloadable and not live.
                                if (wifiCacheSyncEnabled && trackState == CacheItem.CacheState.QUEUED) {
                                    // Queue the download of the track
                                    if (trackAudioItem.isDownloadable() && !trackAudioItem.type.isLiveStream()) {
                                        activity.audioCacheService.downloadFile(trackAudioItem.uri);
                                    }
                                } else if ((trackState == CacheItem.CacheState.PLAYING || trackState == CacheItem.CacheState.STREAMING) && (!matchingPlaylist || !matchingTrack)) {
                                    // The track is no longer playing in the service
                                    activity.audioCacheService.setState(trackMediaUri, CacheItem.CacheState.STOPPED);
                                    // A record still marked as playing or streaming is set to
                                    // STOPPED once the service no longer plays that track from
                                    // this playlist.
                                    changed = true;
                                }
                            }

                            // Mirror the state of the track playing in the audio service
                            if (matchingPlaylist && matchingTrack) {
                                // The service's current track is marked STREAMING or PLAYING, or
                                // PAUSED.
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.audioCacheService.setState(trackMediaUri, CacheItem.CacheState.STREAMING);
                                    } else {
                                        activity.audioCacheService.setState(trackMediaUri, CacheItem.CacheState.PLAYING);
                                    }
                                } else if (activity.audioService.isPaused()) {
                                    activity.audioCacheService.setState(trackMediaUri, CacheItem.CacheState.PAUSED);
                                } else {
                                    // A stopped service leaves the record as it is and does not
                                    // count as a change.
                                    continue;
                                }
                                // Reached only after one of the three states was written.
                                changed = true;
                            }
                        }
                    }
                } else {
                    // Without the audio service, only file consistency is checked, with the same
                    // rules as above.
                    int trackCount = activity.playlist.size();
                    for (int i = 0; i < trackCount && !isCancelled(); ++i) {
                        // Get the track info
                        AudioItem trackAudioItem = activity.playlist.getItem(i);
                        if (trackAudioItem != null) {
                            final String trackMediaUri = trackAudioItem.uri;
                            if (activity.audioCacheService.isKnown(trackMediaUri)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(trackMediaUri);
                                if (cacheItem.cached) {
                                    if (cacheEnabled && activity.audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 && new File(activity.audioCacheService.getFilePath(cacheItem.fileName)).exists()) {
                                        // A flagged record whose file is still present is left
                                        // alone and does not count as a change.
                                        continue;
                                    }
                                    activity.audioCacheService.setFlag(trackMediaUri, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        // Records that are neither flagged nor DOWNLOADED are
                                        // skipped.
                                        continue;
                                    }
                                    if (cacheEnabled && activity.audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 && new File(activity.audioCacheService.getFilePath(cacheItem.fileName)).exists()) {
                                        // Cached file is present
                                        activity.audioCacheService.setFlag(trackMediaUri, true);
                                    } else {
                                        // Cached item is missing
                                        activity.audioCacheService.setState(trackMediaUri, CacheItem.CacheState.NONE);
                                    }
                                }
                                changed = true;
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService audioCacheService = activity.audioCacheService;
            }
            // The result is boxed for the untyped AsyncTask.
            return new Boolean(changed);
        }

        @Override
        protected final void onPostExecute(Object o) {
            Boolean result = (Boolean) o;
            // Rows are rebound only when the pass changed something and was not cancelled.
            if (!isCancelled() && result && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected final void onCancelled() {
        }
    }

    /*********************************
     *** Event Handlers ***
     *********************************/

    // Handle onclick events
    @Override
    public void onClick(View v) {
        // Handles the transport buttons and the two indicators. The prev and next buttons drive
        // the service only while it plays this playlist, and otherwise only move the local
        // selection.
        if (v != null) {
            int id = v.getId();
            // Play always replaces the service queue with this playlist before starting it.
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.retryCount = 0;

                    Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    // Plays the playlist's current index, or index 0 when there is no playlist.
                    playIntent.putExtra("com.dalvitix.dev10.englishaudiobiblecev.extra.TRACK_INDEX", (playlist != null) ? playlist.getCurrentIndex() : 0);
                    playIntent.putExtra("com.dalvitix.dev10.englishaudiobiblecev.extra.PLAYER_TYPE", 0);
                    startService(playIntent);

                    buildEventKey();
                    getString(R.string.Audio39435_activity_title);
                    Analytics.logEvent("Audio", "Play", "Audio39435");
                }
                return;
            } else if (id == R.id.pause) {
                // Pause goes to the service as an intent and does nothing without a service.
                if (audioService != null) {
                    Intent playIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(playIntent);
                }
                return;
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent playIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(playIntent);
                }
                return;
            } else if (id == R.id.prev) {
                // When the service plays this list, it is told to go back; otherwise only the
                // local current index moves and the rows are rebound.
                if (isPlayingPlaylist()) {
                    // Move the running service back
                    Intent playIntent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(playIntent);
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
                return;
            } else if (id == R.id.next) {
                // Same split for next; a local move is recorded as a manual advance.
                if (isPlayingPlaylist()) {
                    // Advance running service
                    Intent playIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(playIntent);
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
                return;
            } else if (id == R.id.indicator_shuffle) {
                // The shuffle button toggles between SEQUENTIAL and SHUFFLE and announces the new
                // state.
                ShuffleMode shuffleMode = getShuffleMode();
                if (shuffleMode == ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
                return;
            } else if (id == R.id.indicator_repeat) {
                RepeatMode repeatMode = getRepeatMode();
                // The repeat button cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF.
                switch (repeatMode) {
                    case OFF: {
                        setRepeatMode(RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    }

                    case ONE_TRACK: {
                        setRepeatMode(RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                    }

                    case ALL_TRACKS: {
                        setRepeatMode(RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                    }

                    default:
                        break;
                }
                return;
            }
        }
    }

    /**
     * Shows progress by expanding the refresh item's action view. Without the item, it records the
     * request for onCreateOptionsMenu.
     */
    private void startRefreshing() {
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }

    /**
     * Collapses the action view if present, and always drops any deferred start.
     */
    private void stopRefreshing() {
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        startProgressWhenReady = false;
    }

    /**
     * Brings the seek bar, times, title and buttons in line with the service. Controls are live
     * only while the service plays this playlist; otherwise they reset to the idle no-track state.
     */
    private void updatePlayerControls() {
        // Enable and set up the seekbar
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        // Nothing is updated when the layout has no seek bar.
        if (seekBar != null) {
            // Seeking is enabled only for this screen's own playback.
            if (audioService != null && isPlayingPlaylist()) {
                seekBar.setEnabled(true);

                // Check whether a track is selected
                if (audioService.hasTrack()) {
                    // Track is selected
                    seekBar.setMax(audioService.getDuration());

                    // Show the track title
                    if ((trackTitleView == null) || (statusText == null) || statusText.equals(getString(R.string.no_track))) {
                        // The service's title is used only when no real title is on screen, so an
                        // error message or other text set by a broadcast is not overwritten.
                        setTrackTitle(audioService.getNowPlayingText());
                    }

                    // Update the current elapsed time
                    int progress = audioService.getCurrentPosition();
                    // -1 from the service shows as 0 progress and "0:00", as it does for streams.
                    if (progress != -1) {
                        seekBar.setProgress(progress);
                        setCurrentTimeText(TimeFormatter.format(progress));
                    } else {
                        // Progress is blank for streaming tracks
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }
                    int duration = audioService.getDuration();
                    // A duration of -1 shows as "0:00" in the total-time view.
                    if (duration != -1) {
                        setTotalTimeText(TimeFormatter.format(duration));
                    } else {
                        // Duration is blank for streaming tracks
                        setTotalTimeText("0:00");
                    }

                    // Auto schedule next update
                    if (audioService.isPlaying()) {
                        // Starts the one-second progress loop while playback runs.
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    // With no track loaded, only the progress is zeroed.
                    seekBar.setProgress(0);
                }

                // Set the seek event handler
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    // A new listener is installed on each call. Only user drags seek, and only
                    // while this playlist plays; the time text follows the drag either way.
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int position, boolean fromUser) {
                        if (fromUser) {
                            if (audioService != null) {
                                if (isPlayingPlaylist()) {
                                    audioService.seekTo(position);
                                }
                                setCurrentTimeText(TimeFormatter.format(position));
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
                // The pause button shows while the service is playing.
                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                // Idle state: disabled seek bar, zero times, the no_track title, no blink, and
                // rebound rows.
                seekBar.setEnabled(false);
                seekBar.setProgress(0);

                updatePlayPauseButtons(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTrackTitle(getString(R.string.no_track));
                startTitleBlink();

                // Update the playlist adapter to show the new play controls for this track (play, pause, stop, etc.)
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }

            }
        }
    }

    /**
     * Passing false always shows the play button. Passing true shows pause only when the service
     * plays this playlist.
     */
    private void updatePlayPauseButtons(boolean updateService) {
        boolean playing = updateService && isPlayingPlaylist();

        // Show the play button when not playing, the pause button when playing
        if (playButton == null) {
            // The buttons are looked up again when missing, for example when this runs before
            // onCreate has cached them.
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
     * Off uses the plain shuffle icon in the inactive colour. On keeps the current drawable and
     * only tints it with the accent colour.
     */
    private void updateShuffleIndicator(ShuffleMode shuffleMode) {
        ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            switch (shuffleMode) {
                case SEQUENTIAL: {
                    shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                }

                case SHUFFLE: {
                    shuffleIndicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                }

                default: {
                    shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
            }
        }
    }

    /**
     * OFF is the plain repeat icon, inactive. ONE_TRACK uses the repeat-one icon and ALL_TRACKS
     * the plain icon, both in the accent colour. Unknown modes look like OFF.
     */
    private void updateRepeatIndicator(RepeatMode repeatMode) {
        ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            switch (repeatMode) {
                case OFF: {
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                }

                case ONE_TRACK: {
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatIndicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                }

                case ALL_TRACKS: {
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(ThemeUtils.getAttributeColor(this, R.attr.colorPrimary));
                    // The last setColorFilter call wins, so ALL_TRACKS ends up tinted with the
                    // accent colour.
                    repeatIndicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                }

                default: {
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
            }
        }
    }

    /**
     * Null or empty messages are ignored. Otherwise the single Toast is created once with empty
     * text and then retexted and shown again.
     */
    private void showToast(String message) {
        if ((message != null) && (message.length() > 0)) {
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
     * The total-time view is looked up lazily and cached; without it the text is dropped.
     */
    private void setTotalTimeText(String text) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    /**
     * Same lazy lookup for the current-time view, which the blinker also uses.
     */
    private void setCurrentTimeText(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    private void setTrackTitle(String title) {
        // statusText is recorded even when the title view cannot be found, so the text is saved
        // and restored after recreation.
        statusText = title;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    // Stops the blinking and leaves the current time visible
    private void startTitleBlink() {
        // Does nothing, the blinker included, until the current-time view has been looked up.
        if (titleBlinker != null) {
            if (currentTimeView != null) {
                titleBlinker.stop();
                currentTimeView.setVisibility(View.VISIBLE);
            }
        }
    }

    // Build the track info dialogs
    @Override
    protected Dialog onCreateDialog(int id) {
        // Creates each managed dialog once; onPrepareDialog fills it on every showDialog until
        // removeDialog discards it.
        Dialog dialog = null;
        switch (id) {
            case TRACK_INFO_DIALOG_ID:
                LayoutInflater inflater = LayoutInflater.from(this);
                // The inflated view is kept in trackInfoView for onPrepareDialog and
                // onSaveInstanceState.
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                AlertDialog.Builder builder = new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Closing with OK or cancel clears showingTrackInfo, so recreation
                                // does not reopen the dialog.
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                ;
                dialog = builder.create();
                break;

            // Indeterminate progress dialog shown while a lookup runs; cancelling it stops the
            // lookup.
            case GETTING_TRACK_INFO_DIALOG_ID:
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Only a running lookup is cancelled; the dialog is then removed so the
                        // next request builds a fresh one.
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingAudioItem = null;
                            removeDialog(GETTING_TRACK_INFO_DIALOG_ID);
                        }
                    }
                });
                break;

            default:
                // Other ids go to the base class.
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    /**
     * For the track info dialog, fills each section and hides its heading, divider and text when
     * the value is empty. For the progress dialog, starts the lookup that suits the item.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        if (id == TRACK_INFO_DIALOG_ID) {
            // Nothing is filled unless the dialog is meant to be showing and its view exists.
            if (showingTrackInfo && (trackInfoView != null)) {
                TextView titleTextView = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleTextView != null) {
                    // An empty title shows the track_has_no_title text.
                    if ((trackInfoTitle != null) && (trackInfoTitle.length() > 0)) {
                        titleTextView.setText(trackInfoTitle);
                    } else {
                        titleTextView.setText(getString(R.string.track_has_no_title));
                    }
                }

                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistTextView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                // Artist, album, year, stream info and description follow the same pattern: all
                // three views are shown with the text, or all three are hidden.
                if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (artistTextView != null) {
                        artistTextView.setText(trackInfoArtist);
                        artistTextView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.GONE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }
                    if (artistTextView != null) {
                        artistTextView.setVisibility(View.GONE);
                    }
                }

                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView albumTextView = (TextView) trackInfoView.findViewById(R.id.album_text);
                if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (albumTextView != null) {
                        albumTextView.setText(trackInfoAlbum);
                        albumTextView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.GONE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.GONE);
                    }
                    if (albumTextView != null) {
                        albumTextView.setVisibility(View.GONE);
                    }
                }

                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView yearTextView = (TextView) trackInfoView.findViewById(R.id.year_text);
                if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (yearTextView != null) {
                        yearTextView.setText(trackInfoYear);
                        yearTextView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.GONE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.GONE);
                    }
                    if (yearTextView != null) {
                        yearTextView.setVisibility(View.GONE);
                    }
                }

                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastTextView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastTextView != null) {
                        shoutcastTextView.setText(trackInfoShoutcast);
                        shoutcastTextView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.GONE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.GONE);
                    }
                    if (shoutcastTextView != null) {
                        shoutcastTextView.setVisibility(View.GONE);
                    }
                }

                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionTextView = (TextView) trackInfoView.findViewById(R.id.description_text);
                if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (descriptionTextView != null) {
                        descriptionTextView.setText(trackInfoDescription);
                        descriptionTextView.setVisibility(View.VISIBLE);
                        // The saved scroll offset is reapplied only when a description is shown.
                        final ScrollView scrollview = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollview != null) {
                            // Posting delays the scroll until after layout, when the content
                            // height is known.
                            scrollview.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollview.scrollTo(0, trackInfoScrollY);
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
                    if (descriptionTextView != null) {
                        descriptionTextView.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == GETTING_TRACK_INFO_DIALOG_ID) {
            // Starts the lookup for the pending item. A null item gives a toast and an error log
            // instead.
            final AudioItem audioItem = pendingAudioItem;
            if (audioItem != null) {
                // Live streams whose uri is not recorded as invalid are queried with MediaLoader;
                // a recorded uri shows the default info at once.
                if (audioItem.type.isLiveStream()) {
                    if (isNewTrackInfoUrl(audioItem.uri)) {
                        pendingAudioItem = audioItem;

                        // Retrieve Shoutcast info from the stream source
                        MediaLoader.LoadCallback callback = new Audio39435ResultListener(this, audioItem);
                        MediaLoader loader = new MediaLoader(callback);
                        trackInfoTask = loader;
                        loader.execute(new String[]{audioItem.uri});
                        return;
                    }
                    // Show the default track info from the audio item
                    showTrackInfo(audioItem, StreamMetadata.empty());
                    // Empty metadata makes showTrackInfo use only the item's title and
                    // description.
                    return;
                }

                // Other tracks read their tags either from a bundled asset or from the remote uri.
                pendingAudioItem = audioItem;
                MetadataCallback callback = new Audio39435MetadataCallback(this, audioItem);
                if (audioItem.isAsset()) {
                    AssetTrackInfoTask assetTask = new AssetTrackInfoTask(callback);
                    trackInfoTask = assetTask;
                    try {
                        // Read the track metadata from the asset file
                        String sourceAddress = audioItem.uri;
                        String audioFilePathString = (playlist != null) ? playlist.folder : null;
                        boolean audioFilePathBlank = (audioFilePathString == null) || "".equals(audioFilePathString);
                        String filename = audioFilePathBlank ? sourceAddress : audioFilePathString + "/" + sourceAddress;
                        // openFd throws IOException when the asset is missing, for example if it
                        // is stored compressed.
                        AssetFileDescriptor descriptor = getAssets().openFd(filename);
                        assetTask.execute(new AssetFileDescriptor[]{descriptor});
                    } catch (IOException e) {
                        e.printStackTrace();
                        // On failure the lookup state is cleared and an error runnable is posted,
                        // so the progress dialog can be closed from the handler.
                        trackInfoTask = null;
                        pendingAudioItem = null;
                        if (handler != null) {
                            handler.post(new Audio39435ErrorRunnable(this, audioItem));
                        }
                    }
                    return;
                }
                // Anything that is neither a live stream nor an asset is read from its uri by
                // RemoteMetadataTask.
                RemoteMetadataTask remoteTask = new RemoteMetadataTask(callback);
                trackInfoTask = remoteTask;
                remoteTask.execute(new String[]{audioItem.uri});
            } else {
                // The toast is posted to the handler, as the other lookup results are, and the
                // failure is logged.
                if (handler != null) {
                    handler.post(new Audio39435ToastRunnable(this));
                }
                Analytics.logDetail("Audio", "Show Track Info", "Error (AudioItem null)");
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // Returning from the write-settings screen resumes the ringtone flow at the storage check,
        // provided both the access and a pending request exist.
        switch (requestCode) {
            case REQUEST_WRITE_SETTINGS: {
                if (canWriteSettings()) {
                    if (permissionRequestCode != -1 && permissionItemIndex != -1) {
                        requestStoragePermissionThenSet(permissionRequestCode, permissionItemIndex);
                    }
                } else {
                    // When access is still missing, the pending request is dropped.
                    permissionRequestCode = -1;
                    permissionItemIndex = -1;
                }
                break;
            }

            default:
                break;
        }
        super.onActivityResult(requestCode, resultCode, intent);
    }

    /**
     * Builds share text for one track: the title plus any album, artist and year in parentheses,
     * then the uri if shareable. Without a title the uri alone is used.
     */
    private String getNowPlayingText(AudioItem audioItem) {
        String nowPlayingText = "";
        if (audioItem != null) {
            // Assemble the track info
            String audioTitle = audioItem.title;
            // An empty or null title skips the details and uses the uri branch instead.
            if (audioTitle != null && audioTitle.length() > 0) {
                String album = audioItem.album;
                String artist = audioItem.artist;
                String year = audioItem.year;
                boolean albumFound = album != null && album.length() > 0;
                boolean artistFound = artist != null && artist.length() > 0;
                boolean yearFound = year != null && year.length() > 0;
                // With title "T", album "A" and year "Y" but no artist, the text becomes "T (A,
                // Y)". With only an artist "R", it becomes "T (R)".
                if (albumFound || artistFound || yearFound) {
                    audioTitle += " (";
                    if (albumFound) {
                        audioTitle += album;
                        if (artistFound) {
                            audioTitle += ", " + artist;
                        }
                        if (yearFound) {
                            audioTitle += ", " + year;
                        }
                    } else if (artistFound) {
                        audioTitle += artist;
                        if (yearFound) {
                            audioTitle += ", " + year;
                        }
                    } else if (yearFound) {
                        audioTitle += year;
                    }
                    audioTitle += ")";
                }
                // A shareable uri is appended after a space.
                nowPlayingText = audioTitle;
                if (audioItem.hasShareableUri()) {
                    if (nowPlayingText.length() > 0) {
                        nowPlayingText += " ";
                    }
                    nowPlayingText += audioItem.uri;
                }
            } else {
                // Use the media location
                String uriString = audioItem.uri;
                // A track without a title falls back to its uri; with neither, the inner text
                // stays empty.
                if (uriString != null && uriString.length() > 0) {
                    nowPlayingText = audioItem.uri;
                }
            }
        }
        // The result always goes through the listening_to format, even when the inner text is
        // empty.
        return getString(R.string.listening_to, nowPlayingText);
    }

    @Override
    protected void onUserLeaveHint() {
    }
}

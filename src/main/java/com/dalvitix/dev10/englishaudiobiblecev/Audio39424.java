/*
 * Runs an audio playlist screen: a track list in a RecyclerView, a control bar with play, pause,
 * previous, next, shuffle, repeat and a seek bar, and menus for sharing, track info and setting a
 * track as a ringtone. The screen binds to AudioService in onStart and unbinds in onStop. It
 * follows the service through local broadcasts, and all control bar updates go through
 * updateControls, updatePlayButtons and the setter helpers. The playlist is either built directly
 * from resource arrays or loaded, expanded and saved by the Audio39424_PlaylistManager service,
 * whose results arrive as broadcasts and are handed over through that manager's static loaded
 * playlist. Repeat and shuffle modes live in shared preferences and are copied onto the activity's
 * playlist and the service's playlist whenever either one changes. Permission requests, dialogs
 * and metadata fetches keep their in-progress state in fields so that they survive callbacks and
 * activity recreation.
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
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.dalvitix.dev10.englishaudiobiblecev.Playlist.RepeatMode;
import com.dalvitix.dev10.englishaudiobiblecev.Playlist.ShuffleMode;

import java.io.File;
import java.io.IOException;

/**
 * The activity is its own click listener for the control buttons. It also serves as both the
 * context-menu creator and the item-click listener for PlaylistAdapter, so updateAdapter passes
 * `this` to the adapter three times.
 */
public class Audio39424 extends AndromoActivity
        implements View.OnClickListener,
        PlaylistAdapter.ContextMenuCreator,
        PlaylistAdapter.ItemClickListener
{
    /**
     * Dialog id for the track details dialog. It is built in onCreateDialog and filled from the
     * trackInfo* fields in onPrepareDialog each time it is shown.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    /**
     * Dialog id for the indeterminate progress dialog. Showing it makes onPrepareDialog start the
     * metadata fetch for trackInfoItem, so the dialog doubles as the trigger for that work.
     */
    private static final int DIALOG_PROGRESS = 3;
    /**
     * Request code for the system write-settings screen. onActivityResult matches it to resume a
     * pending ringtone, notification or alarm request.
     */
    private static final int REQUEST_CODE_SETTINGS = 50;

    private static boolean sEnabled = true;

    /**
     * Static, so every instance of this activity shares one helper. isHelperEnabled asks it with
     * the key "none".
     */
    private static AndromoActivity.ActivityHelper helper = new AndromoActivity.ActivityHelper();

    @Override
    protected final boolean isHelperEnabled()
    {
        return helper.isEnabled(this, "none");
    }
    @Override
    public final String[] getActivityClasses() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }
    @Override
    protected final String getActivityTitle()
    {
        return getString(R.string.Audio39424_activity_title);
    }

    @Override
    protected final void setContentLayout()
    {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected final String getActivityType()
    {
        return "Audio";
    }

    /**
     * The body is empty and super is not called, so the base class's handling of the user-leave
     * hint never runs for this screen.
     */
    @Override
    protected void onUserLeaveHint() {
    }

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Background color of the control bar. It is only assigned when applyThemeColors receives a
     * color other than the 0xFFFFFFFF sentinel.
     */
    private int controlsBackgroundColor;
    /**
     * The last text passed to setTrackTitle. Several places compare it with the no_track string to
     * decide whether the title may be overwritten. It is saved and restored under "StatusText".
     */
    private String statusText;
    /**
     * Obtained first thing in onCreate. All three receivers are registered with it in onStart and
     * unregistered in onStop, so broadcasts only reach this screen while it is started.
     */
    private LocalBroadcastManager broadcastManager;
    /**
     * Non-null exactly while the receiver is registered. onStart checks it to avoid registering
     * twice, and onStop nulls it after unregistering.
     */
    private AudioServiceReceiver audioReceiver;
    /**
     * The activity's own playlist. onServiceConnected may replace it with the service's instance
     * when the two match, after which both sides share one object.
     */
    private Playlist playlist;
    private TextView trackTitleView;
    /**
     * onStop clears this and updateControls fetches it again every time, so handlers that run
     * between those calls must null-check it.
     */
    private SeekBar seekBar;
    private TextView totalTimeView;
    private TextView currentTimeView;
    /**
     * Play and pause occupy the same slot. updatePlayButtons makes exactly one of them visible.
     */
    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * Passed to PlaybackLabels.getLabel as the fallback label when the share text comes out empty.
     */
    int contextTrackIndex = -1;
    /**
     * Holds the request kind (1 ringtone, 2 notification, 3 alarm) while the rationale dialog, the
     * settings screen or the runtime permission prompt is pending. It is reset to -1 on every
     * outcome.
     */
    private int pendingPermissionType = -1;
    /**
     * The list position that the pending permission request applies to. It is reset to -1 together
     * with pendingPermissionType.
     */
    private int pendingTrackIndex = -1;

    /**
     * Refreshed from PodcastPreferences in each onStart because the setting can change while the
     * screen is stopped.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * A single Toast instance is reused by showToast, so rapid shuffle or repeat toggles replace
     * the message instead of queueing several toasts.
     */
    private Toast toast = null;

    /**
     * True when Playlist.isExpandable reports that the track arrays need expanding. This routes
     * the playlist through the manager service, enables the refresh action and the save in onStop,
     * and is saved across recreation.
     */
    private boolean playlistExpandable;
    private MenuItem refreshItem; // refresh action, once the options menu exists
    private boolean progressPending;    // start refresh progress
                                        // when onCreateOptionsMenu is called
    private boolean needRefreshAction;

    /**
     * True between onServiceConnected and the unbind in onStop or onServiceDisconnected. Unbinding
     * is only attempted while it is set.
     */
    private boolean serviceBound = false;
    /**
     * Set when bindService is called and cleared on unbind. Together with serviceBound it stops
     * onStart from binding a second time while a connection is still pending.
     */
    private boolean bindRequested = false;
    /**
     * These flags gate the context-menu entries and their handlers. The ringtone entry
     * additionally needs isPhone().
     */
    private boolean ringtoneEnabled = false;
    private boolean notificationEnabled = false;
    private boolean alarmEnabled = false;
    private boolean shareEnabled = true;
    /**
     * Read only in onCreateOptionsMenu. When false, the share action is removed from the menu.
     */
    private boolean showShareItem = true;

    /**
     * Set on connection and cleared in onDestroy. Broadcasts, clicks and menu handlers can run
     * before binding completes, so every use is null-checked.
     */
    private AudioService audioService;
    private PlaylistManagerReceiver playlistReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    /**
     * Connection for AudioService. On connect it reconciles the activity's playlist with the one
     * the service already holds and then carries out any pending auto-play.
     */
    private ServiceConnection audioConnection = new ServiceConnection()
    {
        @Override
        public final void onServiceConnected(ComponentName className,
                                       IBinder service)
        {
            // The binder exposes the service through a reference whose get() may return null, so
            // audioService is checked before it is used below.
            ServiceBinder binder = (ServiceBinder)service;
            audioService = (AudioService)binder.service.get();
            serviceBound = true;
            // Runs before the playlist sync so that the control bar immediately reflects the
            // service's state and track.
            updateControls();

            // Sync with service
            if (audioService != null)
            {
                // If the service is paused on this playlist when the screen reconnects, the time
                // display starts blinking again.
                boolean isPlayingCurrentPlaylist = isPlayingCurrentPlaylist();
                if (isPlayingCurrentPlaylist &&
                        audioService.getState() == AudioService.PlaybackState.Paused)
                {
                    if (blinker != null) blinker.start();
                }
            }

            if (playlist != null)
            {
                if (audioService != null)
                {
                    Playlist servicePlaylist = audioService.getPlaylist();
                    // The service has nothing queued, so it takes this playlist. Auto-play is
                    // switched off so the service does not start on its own.
                    if (servicePlaylist == null ||
                            servicePlaylist.size() == 0)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.retryCount = 0;
                        audioService.setAutoPlay(false);
                    }
                    else if (playlist.matches(servicePlaylist))
                    {
                        // Same playlist on both sides: the activity adopts the service's instance,
                        // so current index and player state are shared, and the adapter is pointed
                        // at it.
                        playlist = servicePlaylist;
                        audioService.retryCount = 0;
                        audioService.setAutoPlay(false);

                        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                        if (adapter != null)
                        {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }

                    // An AutoPlayTrack index from the launch intent takes precedence over
                    // needsAutoPlay. Both are cleared after use, so a later reconnect does not
                    // restart playback.
                    if (pendingAutoPlayIndex >= 0)
                    {
                        playTrack(pendingAutoPlayIndex);
                        pendingAutoPlayIndex = -1;
                        needsAutoPlay = false;
                    }
                    else if (needsAutoPlay)
                    {
                        playTrack(0);
                        needsAutoPlay = false;
                    }
                }
            }
            // Icons are refreshed from the stored modes, which may differ from the defaults drawn
            // before binding.
            updateShuffleIcon(getShuffleMode());
            updateRepeatIcon(getRepeatMode());
        }
        @Override
        public final void onServiceDisconnected(ComponentName arg0)
        {
            // Only the flag is cleared. audioService keeps its last reference until onDestroy.
            serviceBound = false;
        }
    };

    private AudioCacheService cacheService;
    private boolean cacheConnected;
    /**
     * Connection for AudioCacheService. It exposes the cache service's methods to the context-menu
     * actions and to CacheSyncTask.
     */
    private ServiceConnection cacheConnection = new ServiceConnection()
    {
        @Override
        public final void onServiceConnected(ComponentName className,
                                       IBinder service)
        {
            ServiceBinder binder = (ServiceBinder)service;
            cacheService = (AudioCacheService)binder.service.get();
            cacheConnected = true;

            // The shared cache data is merged before this screen's own cache file is selected.
            // Later cache calls then work against Audio39424_cache.dat.
            cacheService.loadAndMerge("audio_cache.dat");
            cacheService.selectCacheFile("Audio39424_cache.dat");
        }
        @Override
        public final void onServiceDisconnected(ComponentName arg0)
        {
            cacheConnected = false;

            // A lost cache connection also drops any pending metadata request.
            metadataRequest = null;
        }
    };

    /**
     * Reacts to playback broadcasts from AudioService: state changes, position ticks, now-playing
     * text and errors. It updates the control bar and list rows from them.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            // Every broadcast is ignored unless the service is playing this activity's playlist,
            // so events for another playlist never touch this screen's controls.
            if (!isPlayingCurrentPlaylist()) return;

            if ("com.dalvitix.dev10.englishaudiobiblecev.broadcast.STATE_CHANGED".equals(action))
            {
                String stateName = intent.getStringExtra(
                        "com.dalvitix.dev10.englishaudiobiblecev.extra.STATE");
                intent.getIntExtra(
                        "com.dalvitix.dev10.englishaudiobiblecev.extra.PLAYER_TYPE", 0);
                // stateName must be the name of a PlaybackState constant. Enum valueOf throws on
                // any other value, including null.
                switch(AudioService.PlaybackState.valueOf(stateName))
                {
                    case Preparing:
                    {
                        // Preparing counts as playing for the buttons: pause is shown, any
                        // blinking stops, and the position resets to 0:00.
                        if (audioService != null)
                            setTrackTitle(audioService.getNowPlayingText());
                        updatePlayButtons(true);
                        stopBlinking();
                        if (seekBar != null)
                            seekBar.setProgress(0);
                        setCurrentTime("0:00");
                        break;
                    }
                    case Stopped:
                    {
                        // onStop nulls seekBar, so it is looked up again here before being reset.
                        if (seekBar == null)
                            seekBar = (SeekBar)
                                    findViewById(R.id.seekbar);
                        if (seekBar != null)
                            seekBar.setProgress(0);
                        setCurrentTime("0:00");
                        updatePlayButtons(false);
                        stopBlinking();
                        // A stopped track's title is blanked unless the title already shows the
                        // no_track text, which is left as it is.
                        if (statusText != null && !statusText.equals(
                                getString(R.string.no_track)))
                        {
                            setTrackTitle("");
                        }
                        break;
                    }
                    case Playing:
                    {
                        updateControls();
                        updatePlayButtons(true);
                        stopBlinking();
                        break;
                    }
                    case Paused:
                    {
                        // Paused shows the play button and starts blinking the current time.
                        // Playing and Preparing stop the blinking.
                        updatePlayButtons(false);
                        if (blinker != null)
                            blinker.start();
                        break;
                    }
                    default:
                        break;
                }
                // Rows are redrawn after every state change so that per-track playing or paused
                // indicators follow the service.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) adapter.notifyDataSetChanged();
            }
            else if ("com.dalvitix.dev10.englishaudiobiblecev.broadcast.POSITION_CHANGED".equals(action))
            {
                if (seekBar != null)
                {
                    // The same integer feeds the seek bar progress and TimeFormatter, so position
                    // and duration (setMax in updateControls) must use the same unit.
                    int position = intent.getIntExtra(
                            "com.dalvitix.dev10.englishaudiobiblecev.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormatter.format(position));
                }
            }
            else if ("com.dalvitix.dev10.englishaudiobiblecev.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(
                    action))
            {
                String text = intent.getStringExtra(
                        "com.dalvitix.dev10.englishaudiobiblecev.extra.NOW_PLAYING_TEXT");
                // An empty text becomes no_track. A non-empty text is blanked while the service is
                // stopped and the title is not already no_track. For example, "Track 3" arriving
                // after a stop yields "".
                if (text == null || text.length() == 0)
                {
                    text = getString(R.string.no_track);
                }
                else if (audioService != null &&
                        audioService.getState() ==
                                AudioService.PlaybackState.Stopped &&
                        statusText != null &&
                        !statusText.equals(getString(R.string.no_track)))
                {
                    text = "";
                }
                setTrackTitle(text);
            }
            else if ("com.dalvitix.dev10.englishaudiobiblecev.broadcast.TRACK_CHANGED".equals(action))
            {
            }
            else if ("com.dalvitix.dev10.englishaudiobiblecev.broadcast.ERROR".equals(action))
            {
                // Error messages replace the track title, and setTrackTitle also records them in
                // statusText. A null message is ignored.
                String message = intent.getStringExtra(
                        "com.dalvitix.dev10.englishaudiobiblecev.extra.ERROR_MESSAGE");
                if (message != null)
                    setTrackTitle(message);
            }
        }
    }

    /**
     * Handles no actions and is not registered in onStart.
     */
    public class AudioCacheServiceReceiver
            extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
        }
    }

    /**
     * Registered in onStart for the ringtone-set and ringtone-error actions. Neither branch
     * changes any state.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if ("com.dalvitix.dev10.englishaudiobiblecev.SetRingtoneService.RINGTONE_SET".equals(action))
            {
            }
            else if ("com.dalvitix.dev10.englishaudiobiblecev.SetRingtoneService.ERROR".equals(action))
            {
            }
        }
    }

    /**
     * Receives the outcome of load, expand, save and error operations from
     * Audio39424_PlaylistManager. On success it installs the manager's loaded playlist as the
     * activity's playlist.
     */
    public class PlaylistManagerReceiver
            extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if ("com.dalvitix.dev10.englishaudiobiblecev.Audio39424.PlaylistManager.broadcast.PLAYLIST_LOADED"
                    .equals(action))
            {
                // Computed before the playlist field is replaced, so the comparison is made
                // against the old playlist. A service with no playlist also counts as playing
                // ours.
                boolean isPlayingCurrentPlaylist = false;
                if (audioService != null)
                {
                    Playlist servicePlaylist = audioService.getPlaylist();
                    if (servicePlaylist == null ||
                            servicePlaylist.matches(playlist))
                    {
                        isPlayingCurrentPlaylist = true;
                    }
                }

                // The stored repeat and shuffle modes are carried onto the newly loaded playlist,
                // because the saved file may hold older modes.
                RepeatMode repeatMode = getRepeatMode();
                ShuffleMode shuffleMode = getShuffleMode();
                // The manager hands the result over through a static slot, not through the intent.
                Playlist newPlaylist = Audio39424_PlaylistManager.
                        getLoadedPlaylist();
                if (newPlaylist != null)
                {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    updateAdapter();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    // Writing back straight after loading persists the modes just applied.
                    savePlaylist();

                    // Sync audio service with playlist, if the
                    // current service playlist is not set or
                    // the current playlist is the same as the service
                    // playlist
                    if (isPlayingCurrentPlaylist)
                    {
                        // isPlayingCurrentPlaylist can only be true when audioService is non-null,
                        // so this call does not need its own null check.
                        audioService.setPlaylist(playlist);
                        audioService.retryCount = 0;
                    }
                    updateControls();
                    if (audioService != null &&
                            isPlayingCurrentPlaylist())
                    {
                        if (audioService.getState() ==
                                AudioService.PlaybackState.Paused)
                        {
                            if (blinker != null) blinker.start();
                        }
                    }
                }
            }
            else if ("com.dalvitix.dev10.englishaudiobiblecev.Audio39424.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                    .equals(action))
            {
                // No saved playlist was usable, so the playlist is rebuilt from the resource
                // arrays through expandPlaylist.
                expandPlaylist();
            }
            else if ("com.dalvitix.dev10.englishaudiobiblecev.Audio39424.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
                    .equals(action))
            {
                // Same installation as PLAYLIST_LOADED, but without savePlaylist here, because
                // expandPlaylist already asks the manager to save after expanding. The refresh
                // spinner is stopped afterwards.
                boolean isPlayingCurrentPlaylist = false;
                if (audioService != null)
                {
                    Playlist servicePlaylist = audioService.getPlaylist();
                    if (servicePlaylist == null ||
                            servicePlaylist.matches(playlist))
                    {
                        isPlayingCurrentPlaylist = true;
                    }
                }

                RepeatMode repeatMode = getRepeatMode();
                ShuffleMode shuffleMode = getShuffleMode();
                Playlist newPlaylist = Audio39424_PlaylistManager.
                        getLoadedPlaylist();
                if (newPlaylist != null)
                {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    updateAdapter();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    if (isPlayingCurrentPlaylist)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.retryCount = 0;
                    }
                }
                // Runs even when getLoadedPlaylist returns null, so the spinner never stays on
                // after an expand broadcast.
                stopRefreshing();
            }
            else if ("com.dalvitix.dev10.englishaudiobiblecev.Audio39424.PlaylistManager.broadcast.PLAYLIST_SAVED"
                    .equals(action))
            {
            }
            else if ("com.dalvitix.dev10.englishaudiobiblecev.Audio39424.PlaylistManager.broadcast.ERROR"
                    .equals(action))
            {
                String statusString = intent.getStringExtra(
                        "com.dalvitix.dev10.englishaudiobiblecev.PlaylistManager.extra.STATUS");
                if (statusString != null)
                {
                    // The status extra must name a PlaylistStatus constant, or valueOf throws.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);
                    switch (status)
                    {
                        case ERROR_EXPANDING:
                        {
                            // Only a failed expand ends the refresh spinner. Load and save
                            // failures leave the UI as it is.
                            stopRefreshing();
                            break;
                        }
                        case ERROR_LOADING:
                        {
                            break;
                        }
                        case ERROR_SAVING:
                        {
                            break;
                        }
                        default:
                        {
                            break;
                        }
                    }
                }
            }
        }
    }

    // Brings the service's playlist in line with a newly loaded one
    private void syncServicePlaylist(Playlist newPlaylist)
    {
        // Nothing happens without a service or a new playlist. When the service holds no playlist,
        // the new one is simply handed over at the end.
        if (audioService != null && newPlaylist != null)
        {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null)
            {
                Playlist.checkState();
                // This compares with the playlist field. The PlaylistManagerReceiver callers
                // assign newPlaylist to that field first, so in practice the new playlist is
                // compared with the service's.
                if (!servicePlaylist.matches(playlist))
                {
                    // When the service is playing some other playlist, the method returns early,
                    // so the service is not switched away from what it plays.
                    if (!servicePlaylist.isSamePlaylist(newPlaylist))
                        return;

                    // Re-finds the playing track in the new list. For example, if the service's
                    // index is 4 but item 4 is not the item actually playing, the index is looked
                    // up by item and then by uri, giving 2 if the track is now third, or -1.
                    int trackIndex = servicePlaylist.getCurrentIndex();
                    if (trackIndex == -1 ||
                            !AudioItem.areSame(servicePlaylist.getItem(trackIndex),
                                    audioService.getCurrentItem()))
                    {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null)
                        {
                            trackIndex = newPlaylist.indexOf(currentItem);
                            if (trackIndex == -1)
                                trackIndex = newPlaylist.indexOfUri(currentItem.uri);
                        }
                        else
                        {
                            trackIndex = -1;
                        }
                    }
                    // Invalid results such as -1 leave the new playlist's current index unchanged.
                    if (newPlaylist.isValidIndex(trackIndex))
                        newPlaylist.setCurrentIndex(trackIndex);
                }
                // Copies the service's playback state onto the new playlist, so savePreferences
                // stores the real state.
                newPlaylist.playerState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.retryCount = 0;
        }
    }

    /**
     * Each tick flips the current-time view between visible and invisible, which makes the time
     * blink while playback is paused. BlinkTimer drives the ticks.
     */
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        @Override
        public final void run()
        {
            if (currentTimeView == null) return;

            // Blink the current time while paused
            if (blinkState)
            {
                currentTimeView.setVisibility(View.VISIBLE);
            }
            else
            {
                currentTimeView.setVisibility(View.INVISIBLE);
            }
            blinkState = !blinkState;
        }
    });
    private boolean blinkState = false;
    /**
     * The no-argument Handler binds to the looper of the thread that creates the activity.
     * showTrackInfo and onPrepareDialog post UI work through it.
     */
    private final Handler handler = new Handler();

    /**
     * Stops the timer and forces the time view visible. Without this, stopping during an invisible
     * phase would leave the time hidden.
     */
    private void stopBlinking()
    {
        if (blinker == null) return;

        if (currentTimeView == null) return;

        blinker.stop();
        currentTimeView.setVisibility(View.VISIBLE);
    }

    /**
     * Refreshes the seek bar and elapsed time once, then re-posts itself after 1000 ms on the seek
     * bar only while the service reports playing. The loop ends on its own once playback stops.
     */
    private Runnable progressUpdater = new Runnable()
    {
        @Override
        public final void run()
        {
            // Reads the field once into a local, so a concurrent clear in onDestroy cannot cause a
            // null dereference partway through.
            AudioService audioService =
                    Audio39424.this.audioService;
            if (audioService == null) return;

            if (seekBar == null) return;

            int position = audioService.getCurrentPosition();
            // A position of -1 means the service has none, so the text is reset to 0:00 instead of
            // being formatted.
            if (position != -1)
            {
                seekBar.setProgress(position);
                setCurrentTime(TimeFormatter.format(position));
            }
            else
            {
                seekBar.setProgress(position);
                setCurrentTime("0:00");
            }
            if (audioService.isPlaying())
            {
                seekBar.postDelayed(progressUpdater, 1000);
            }
        }
    };

    /**
     * Inflated in onCreateDialog. onSaveInstanceState reads its scroll view so that the
     * description scroll position survives recreation.
     */
    private View trackInfoView;

    /**
     * Vertical scroll of the track info text. It is restored with a posted scrollTo in
     * onPrepareDialog and reset to 0 for each new item.
     */
    int trackInfoScrollY;

    /**
     * Display strings for the track info dialog. showTrackInfo fills them, the instance state
     * keeps them, and onPrepareDialog hides each section whose string is null or empty.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;

    /**
     * The item whose info is being fetched. If it is non-null in saved state, the restored
     * activity treats track info as pending.
     */
    AudioItem trackInfoItem;
    /**
     * The running metadata fetch. It is cancelled by the progress dialog's cancel listener and in
     * onDestroy.
     */
    TrackInfoTask metadataTask;
    /**
     * Compared by hasNewSource with an item's uri. It is saved under "LastBad7Html". volatile
     * makes writes from any thread visible to the thread that reads it.
     */
    volatile String lastBadHtml;
    /**
     * True from the moment showTrackInfo fills the fields until the dialog's OK or cancel. It
     * makes onCreate skip the saved-playlist age limit.
     */
    boolean showingTrackInfo;

    private int displayRotation = -1;

    /**
     * Forced to false in onCreate. Only onServiceConnected and updateAdapter read it.
     */
    private boolean needsAutoPlay;
    /**
     * The AutoPlayTrack extra from the first launch intent. It is consumed by whichever of
     * onServiceConnected or updateAdapter runs first with a service, and then reset to -1.
     */
    private int pendingAutoPlayIndex = -1;
    /**
     * True between onRetainCustomNonConfigurationInstance and the next onPause.
     */
    private boolean retainingInstance;

    private TrackInfoTask metadataRequest;
    private int accentColor = 0xDFFFFFFF;    // theme color that stands out above background
    private int inactiveColor = 0xDFFFFFFF;  // theme color that contrasts with background

    /**
     * onStop cancels it so no background sync outlives the visible screen.
     */
    private CacheSyncTask cacheTask;

    /**
     * Repeat and shuffle modes live in this named, app-private preferences file. The scroll index
     * and current track use getPreferences, which is a separate per-activity file.
     */
    private SharedPreferences getPrefs()
    {
        return getSharedPreferences("com.dalvitix.dev10.englishaudiobiblecev.AudioActivity",
                Context.MODE_PRIVATE);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Needed before onStart registers receivers and before any code below triggers broadcasts.
        broadcastManager = LocalBroadcastManager.getInstance(this);

        setActivityTitle(R.string.Audio39424_activity_title);

        ViewStub controls = (ViewStub) findViewById(R.id.music_controls);
        if (controls != null) {
            // NO_ID makes the inflated controls keep the id from the music_controls layout instead
            // of taking the stub's id.
            controls.setLayoutResource(R.layout.music_controls);
            controls.setInflatedId(ViewStub.NO_ID);
            View inflated = controls.inflate();
            if (inflated == null) {
                controls.setVisibility(View.GONE);
            }
        }

        // Each button is optional. A missing view just leaves that control without a listener.
        if (playButton == null)
            playButton = (ImageButton)findViewById(R.id.play);
        if (playButton != null)
            playButton.setOnClickListener(this);

        if (pauseButton == null)
            pauseButton = (ImageButton)findViewById(R.id.pause);
        if (pauseButton != null)
            pauseButton.setOnClickListener(this);

        ImageButton prevButton = (ImageButton)findViewById(R.id.prev);
        if (prevButton != null)
            prevButton.setOnClickListener(this);

        ImageButton nextButton = (ImageButton)findViewById(R.id.next);
        if (nextButton != null)
            nextButton.setOnClickListener(this);

        ImageButton shuffleButton = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null)
            shuffleButton.setOnClickListener(this);

        ImageButton repeatButton = (ImageButton)findViewById(R.id.indicator_repeat);
        if (repeatButton != null)
            repeatButton.setOnClickListener(this);

        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        // The list's size does not depend on its contents, so RecyclerView can skip a relayout on
        // adapter changes.
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Restore instance state
        boolean trackInfoPending;
        // Restores dialog, status and refresh state saved in onSaveInstanceState. The keys must
        // match those written there.
        if (savedInstanceState != null)
        {
            trackInfoPending =
                    savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = trackInfoPending;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");

            trackInfoItem = savedInstanceState.getParcelable(
                    "GettingTrackInfo");
            // A fetch that was still running when the activity was torn down also counts as
            // pending track info.
            if (trackInfoItem != null) trackInfoPending = true;
            trackInfoTitle =
                    savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum =
                    savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist =
                    savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear =
                    savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast =
                    savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription =
                    savedInstanceState.getString("TrackInfoDescription");

            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY",
                    0);

            statusText = savedInstanceState.getString("StatusText");
            // setTrackTitle stores the text back into statusText and shows it.
            if (statusText != null) setTrackTitle(statusText);

            progressPending = savedInstanceState.getBoolean(
                    "StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean(
                    "NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean(
                    "PlaylistIsExpandable");
        }
        else
        {
            trackInfoPending = false;
        }

        Intent intent = getIntent();
        // The extras are read only on a fresh start, so a rotation does not repeat the auto-play
        // request.
        if (intent != null && savedInstanceState == null)
        {
            pendingAutoPlayIndex = intent.getIntExtra("AutoPlayTrack",
                    -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        needsAutoPlay = false;

        // While the manager is already loading or expanding, a new request is not issued. Its
        // result arrives later through PlaylistManagerReceiver.
        if (!Audio39424_PlaylistManager.isLoadingOrExpanding(this))
        {
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio39424_track_types,
                    R.array.Audio39424_track_files);
            // For expandable playlists, a saved copy up to 86,400,000 ms (24 hours) old is loaded;
            // while track info is showing or pending, 0 is passed instead. The result arrives as
            // PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
            if (playlistExpandable)
            {
                needRefreshAction = true;
                // Load a saved playlist up to one day old
                loadPlaylist(!showingTrackInfo && !trackInfoPending ?
                        86400000L : 0L);
            }
            else
            {
                // A plain playlist is built synchronously from the four resource arrays, carrying
                // the stored modes and the class name as id, and is shown at once.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.path = "Audio39424/playlist_341947_214224_39424";
                Playlist.PlaylistBuilder trackBuilder = builder.addTracks(this,
                        R.array.Audio39424_track_files,
                        R.array.Audio39424_track_titles,
                        R.array.Audio39424_track_descriptions,
                        R.array.Audio39424_track_types);
                trackBuilder.loadMode = Playlist.LoadMode.AUTOMATIC;
                trackBuilder.shuffleMode = getShuffleMode();
                trackBuilder.repeatMode = getRepeatMode();
                trackBuilder.id = getClass().getName();
                playlist = trackBuilder.build();
                updateAdapter();
            }
        }
        else
        {
            // On a fresh start while the manager is busy, expandability is recomputed so that the
            // refresh action matches. After recreation the saved flags already hold it.
            if (savedInstanceState == null)
            {
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio39424_track_types,
                        R.array.Audio39424_track_files);
                needRefreshAction = playlistExpandable;
            }
            // If the menu does not exist yet, startRefreshing only sets progressPending, and
            // onCreateOptionsMenu starts the spinner later.
            if (Audio39424_PlaylistManager.isExpanding(this))
            {
                startRefreshing();
            }
        }

        // Hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadBanner(this,
                (LinearLayout)findViewById(R.id.contentAdLayout));

        WindowManager windowManager = (WindowManager)getSystemService(
                Context.WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();
        if (display != null) displayRotation = display.getRotation();

        // 0xFFFFFFFF is the sentinel for "use the toolbar theme's colors" rather than a literal
        // white.
        applyToolbarColors(0xFFFFFFFF);
    }
    /**
     * Works out the accent color and a derived inactive color, then tints the control bar. Play,
     * pause, previous, next and the time and title texts get the accent color. Shuffle and repeat
     * get the inactive color until the mode icons retint them.
     */
    private void applyToolbarColors(int toolbarColor)
    {
        // Any real color is used as the accent. The 0xFFFFFFFF sentinel takes the foreground color
        // of R.attr.toolbar_theme instead. If that attribute resolves to 0, the accent keeps its
        // previous value, which is 0xDFFFFFFF on first use.
        if (toolbarColor != 0xFFFFFFFF)
            accentColor = toolbarColor;
        else
        {
            int themeId =
                    ThemeUtils.getAttrResourceId(this,
                            R.attr.toolbar_theme);
            if (themeId != 0)
            {
                accentColor = ThemeUtils.getForegroundColor(
                        ThemeUtils.getThemedContext(this, themeId));
            }
        }
        // The inactive color starts equal to the accent and is replaced by the theme's secondary
        // color for that accent when a toolbar theme exists.
        inactiveColor = accentColor;
        int themeId =
                ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        if (themeId != 0)
        {
            inactiveColor = ThemeUtils.getSecondaryColor(
                    ThemeUtils.getThemedContext(this, themeId),
                    accentColor);
        }
        ImageView playButton = (ImageView)findViewById(R.id.play);
        if (playButton != null)
        {
            playButton.setColorFilter(
                    accentColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseButton = (ImageView)findViewById(R.id.pause);
        if (pauseButton != null)
        {
            pauseButton.setColorFilter(accentColor,
                    PorterDuff.Mode.SRC_IN);
        }
        TextView track_title = (TextView)findViewById(R.id.track_title);
        if (track_title != null)
        {
            track_title.setTextColor(accentColor);
        }
        TextView time_current = (TextView)findViewById(R.id.time_current);
        if (time_current != null)
        {
            time_current.setTextColor(accentColor);
        }
        ImageView prev = (ImageView)findViewById(R.id.prev);
        if (prev != null)
        {
            prev.setColorFilter(accentColor,
                    PorterDuff.Mode.SRC_IN);
        }
        ImageView next = (ImageView)findViewById(R.id.next);
        if (next != null)
        {
            next.setColorFilter(accentColor,
                    PorterDuff.Mode.SRC_IN);
        }
        ImageView shuffle = (ImageView)findViewById(R.id.indicator_shuffle);
        if (shuffle != null)
        {
            shuffle.setColorFilter(inactiveColor,
                    PorterDuff.Mode.SRC_IN);
        }
        ImageView repeat = (ImageView)findViewById(R.id.indicator_repeat);
        if (repeat != null)
        {
            repeat.setColorFilter(inactiveColor,
                    PorterDuff.Mode.SRC_IN);
        }
        TextView time_total = (TextView)findViewById(R.id.time_total);
        if (time_total != null)
        {
            time_total.setTextColor(accentColor);
        }
    }

    /**
     * Colors the control bar background unless metadataColor is the 0xFFFFFFFF sentinel, then
     * always re-applies the toolbar colors. The cast requires the inflated music_controls root to
     * be a LinearLayout.
     */
    @Override
    protected final void applyThemeColors(int metadataColor, int toolbarColor)
    {
        if (metadataColor != 0xFFFFFFFF)
        {
            controlsBackgroundColor = metadataColor;
            LinearLayout bar = (LinearLayout)findViewById(R.id.music_controls);
            if (bar != null)
            {
                bar.setBackgroundColor(controlsBackgroundColor);
            }
        }
        applyToolbarColors(toolbarColor);
    }

    /**
     * Returns "audio_event". The call sites in this class discard the result.
     */
    private static String getEventName()
    {
        return "Audio".toLowerCase() + "_event";
    }

    @Override
    protected void onStart()
    {
        super.onStart();

        // The player type might have changed in settings
        playerType = PodcastPreferences.getPlayerType(this);

        // Binds with the START action and player type 0. BIND_AUTO_CREATE creates the service if
        // it is not running. The connection result arrives later in onServiceConnected.
        if (!serviceBound && !bindRequested)
        {
            bindRequested = true;
            Intent intent = new Intent(
                    "com.dalvitix.dev10.englishaudiobiblecev.audio.action.START", null,
                    this, AudioService.class);
            intent.putExtra("com.dalvitix.dev10.englishaudiobiblecev.extra.PLAYER_TYPE", 0);
            bindService(intent, audioConnection,
                    Context.BIND_AUTO_CREATE);
        }

        // Each receiver is registered only when its field is null, so repeated onStart calls never
        // register twice.
        if (audioReceiver == null)
        {
            // Build audio service intent filter
            IntentFilter filter = new IntentFilter(
                    "com.dalvitix.dev10.englishaudiobiblecev.broadcast.STATE_CHANGED");
            filter.addAction("com.dalvitix.dev10.englishaudiobiblecev.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.dalvitix.dev10.englishaudiobiblecev.broadcast.POSITION_CHANGED");
            filter.addAction("com.dalvitix.dev10.englishaudiobiblecev.broadcast.TRACK_CHANGED");
            filter.addAction("com.dalvitix.dev10.englishaudiobiblecev.broadcast.ERROR");

            filter.addCategory(Intent.CATEGORY_DEFAULT);

            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null)
            {
                broadcastManager.registerReceiver(audioReceiver,
                        filter);
            }
        }

        if (ringtoneReceiver == null)
        {
            IntentFilter filter = new IntentFilter(
                    "com.dalvitix.dev10.englishaudiobiblecev.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.dalvitix.dev10.englishaudiobiblecev.SetRingtoneService.ERROR");

            filter.addCategory(Intent.CATEGORY_DEFAULT);

            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null)
            {
                broadcastManager.registerReceiver(ringtoneReceiver,
                        filter);
            }
        }

        if (playlistReceiver == null)
        {
            IntentFilter filter = new IntentFilter(
                    "com.dalvitix.dev10.englishaudiobiblecev.Audio39424.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction(
                    "com.dalvitix.dev10.englishaudiobiblecev.Audio39424.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction(
                    "com.dalvitix.dev10.englishaudiobiblecev.Audio39424.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction(
                    "com.dalvitix.dev10.englishaudiobiblecev.Audio39424.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction(
                    "com.dalvitix.dev10.englishaudiobiblecev.Audio39424.PlaylistManager.broadcast.ERROR");

            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null)
            {
                broadcastManager.registerReceiver(playlistReceiver,
                        filter);
            }
        }

        // Draws the controls from whatever is known now. onServiceConnected calls it again once
        // the service is available.
        updateControls();
    }
    @Override
    protected void onRestart()
    {
        super.onRestart();

        // Only expandable playlists resync on restart. A finished expand repeats the expand, and a
        // saved playlist is reloaded with the 24-hour limit.
        if (playlistExpandable)
        {
            AdManager.refresh();
            PlaylistStatus status = Audio39424_PlaylistManager.
                    getStatus(this);
            if (status == PlaylistStatus.EXPANDED)
            {
                expandPlaylist();
            }
            else if (status == PlaylistStatus.SAVED)
            {
                loadPlaylist(86400000L);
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
    @Override
    protected void onPause()
    {
        // The scroll position and current track are persisted on every pause, because onStop and
        // onDestroy may not follow.
        super.onPause();

        // Persist the state of the list
        savePreferences();

        retainingInstance = false;
    }
    @Override
    public final void refreshAds()
    {
        super.refreshAds();

        AdManager.loadBanner(this,
                (LinearLayout)findViewById(R.id.contentAdLayout));
    }

    @Override
    protected void onStop()
    {
        super.onStop();

        // The playlist is saved on stop unless the manager reports a save or expand in progress.
        if (playlistExpandable)
        {
            if (!Audio39424_PlaylistManager.isSavingOrExpanding(this))
            {
                savePlaylist();
            }
        }

        if (cacheTask != null)
        {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        // Unbinding clears both flags, so the next onStart binds again.
        if (serviceBound)
        {
            unbindService(audioConnection);
            serviceBound = false;
            bindRequested = false;
        }

        if (audioReceiver != null)
        {
            broadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }

        if (ringtoneReceiver != null)
        {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistReceiver != null)
        {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // Cached views are dropped so that the next lookups refetch them. A null trackTitleView
        // also lets updateControls replace the title.
        trackTitleView = null;
        seekBar = null;

        // Any refresh spinner is stopped because the receiver that would end it is now
        // unregistered.
        stopRefreshing();
    }

    @Override
    protected void onDestroy()
    {
        // The fetch is cancelled before teardown so it does not report into a destroyed activity.
        if (metadataTask != null)
        {
            metadataTask.cancel(true);
            metadataTask = null;
        }

        trackInfoItem = null;

        if (blinker != null)
        {
            blinker.stop();
        }
        // The service reference is dropped. The binding itself was already released in onStop.
        audioService = null;

        super.onDestroy();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        // Flags a configuration-change teardown. onPause resets the flag.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }
    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);

        if (trackInfoItem != null)
            outState.putParcelable("GettingTrackInfo", trackInfoItem);
        outState.putString("LastBad7Html", lastBadHtml);

        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is captured only while the track info dialog is showing. Otherwise the
        // previous trackInfoScrollY is not saved.
        if (showingTrackInfo && trackInfoView != null)
        {
            View scrollView =
                    trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null)
            {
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

        outState.putBoolean("StartProgressWhenActionReady",
                progressPending);
        outState.putBoolean("NeedRefreshAction",
                needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable",
                playlistExpandable);
        outState.putString("StatusText", statusText);
    }
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Seeds the manager's loaded playlist with a trackless playlist that carries the path, modes
     * and id, then asks the manager service to expand it from the resource arrays and save it to
     * Audio39424_playlist.json. The result arrives as PLAYLIST_EXPANDED or ERROR.
     */
    private void expandPlaylist()
    {
        Intent intent = new Intent(
                "com.dalvitix.dev10.englishaudiobiblecev.Audio39424.PlaylistManager.action.EXPAND",
                null, getApplicationContext(),
                Audio39424_PlaylistManager.class);

        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.path = "Audio39424/playlist_341947_214224_39424";
        builder.loadMode = Playlist.LoadMode.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.id = getClass().getName();
        // Must happen before startService, because the manager picks this playlist up from its
        // static slot.
        Audio39424_PlaylistManager.setLoadedPlaylist(builder.build());

        intent.putExtra(
                "com.dalvitix.dev10.englishaudiobiblecev.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio39424_track_files);
        intent.putExtra(
                "com.dalvitix.dev10.englishaudiobiblecev.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio39424_track_titles);
        intent.putExtra(
                "com.dalvitix.dev10.englishaudiobiblecev.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio39424_track_descriptions);
        intent.putExtra(
                "com.dalvitix.dev10.englishaudiobiblecev.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio39424_track_types);
        intent.putExtra(
                "com.dalvitix.dev10.englishaudiobiblecev.PlaylistManager.extra.FILENAME",
                "Audio39424_playlist.json");
        intent.putExtra(
                "com.dalvitix.dev10.englishaudiobiblecev.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                true);

        startService(intent);

        startRefreshing();
    }
    /**
     * Creates the adapter on first use and afterwards swaps in the current playlist. It then
     * restores the list scroll position and runs any pending auto-play.
     */
    private void updateAdapter()
    {
        if (recyclerView == null) return;

        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter == null)
        {
            recyclerView.setAdapter(new PlaylistAdapter(
                    this, this, this,
                    playlist, R.layout.audio_list_row_audio39424));
        }
        else
        {
            PlaylistAdapter playlistAdapter =
                    (PlaylistAdapter)recyclerView.getAdapter();
            if (playlistAdapter != null)
                playlistAdapter.setPlaylist(playlist);
        }

        // Restore prior index position in list
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null)
        {
            int listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null)
                layoutManager.scrollToPosition(listIndex);
        }

        if (playlist != null && audioService != null)
        {
            if (pendingAutoPlayIndex >= 0)
            {
                boolean isPlayingCurrentPlaylist =
                        playlist.matches(audioService.getPlaylist());
                // && binds tighter than ||, so this reads: stopped, or paused on a different
                // playlist. A service playing or paused on this playlist is left alone.
                if (audioService.isStopped() ||
                        audioService.isPaused() && !isPlayingCurrentPlaylist)
                {
                    playTrack(pendingAutoPlayIndex);
                }
                // The pending index is consumed even when playback was not started, so it is never
                // retried.
                pendingAutoPlayIndex = -1;
            }
            else if (needsAutoPlay)
            {
                boolean isPlayingCurrentPlaylist =
                        playlist.matches(audioService.getPlaylist());
                if (audioService.isStopped() ||
                        audioService.isPaused() && !isPlayingCurrentPlaylist)
                {
                    playTrack(0);
                }
            }
            else
            {
                return;
            }
            needsAutoPlay = false;
        }
    }

    /**
     * Applies the mode to the service, the playlist, the icon and the preferences, then shows the
     * optional toast. commit() writes synchronously, so getRepeatMode sees the new value
     * immediately.
     */
    private void setRepeatMode(RepeatMode mode, String toastMessage)
    {
        if (audioService != null) audioService.setRepeatMode(mode);
        if (playlist != null)
            playlist.repeatMode = mode;
        updateRepeatIcon(mode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        if (toastMessage != null && toastMessage.length() > 0)
            showToast(toastMessage);
    }
    /**
     * Sets the mode on the activity's playlist and, separately, on the service's playlist. It
     * shuffles each only when switching to SHUFFLE.
     */
    private void setShuffleMode(ShuffleMode mode, String toastMessage)
    {
        Playlist servicePlaylist = null;
        if (playlist != null)
        {
            playlist.shuffleMode = mode;
            if (mode == ShuffleMode.SHUFFLE)
                playlist.shuffle();
        }
        if (audioService != null)
            servicePlaylist = audioService.getPlaylist();
        if (servicePlaylist != null)
        {
            servicePlaylist.shuffleMode = mode;
            // The service's list is shuffled only if its order differs from the activity's
            // playlist, or if there is no activity playlist.
            if (mode == ShuffleMode.SHUFFLE &&
                    (playlist == null || !servicePlaylist.hasSameOrder(playlist)))
                servicePlaylist.shuffle();
        }
        updateShuffleIcon(mode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }
        if (toastMessage != null && toastMessage.length() > 0)
            showToast(toastMessage);
    }
    /**
     * The stored name wins, defaulting to OFF. valueOf throws if the stored text is not a
     * RepeatMode name. The playlist, service and OFF fallbacks below run only when getPrefs
     * returns null.
     */
    private RepeatMode getRepeatMode()
    {
        RepeatMode repeatMode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null)
        {
            repeatMode = RepeatMode.valueOf(prefs.getString("REPEAT_MODE",
                    RepeatMode.OFF.name()));
        }
        if (repeatMode == null)
        {
            if (playlist != null)
                repeatMode = playlist.repeatMode;
            else if (audioService != null)
                repeatMode = audioService.getRepeatMode();
            else
                repeatMode = RepeatMode.OFF;
        }
        return repeatMode;
    }
    /**
     * Same lookup as getRepeatMode, for the PLAYLIST_MODE key with SEQUENTIAL as the default.
     */
    private ShuffleMode getShuffleMode()
    {
        ShuffleMode shuffleMode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null)
        {
            shuffleMode = ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE",
                    ShuffleMode.SEQUENTIAL.name()));
        }
        if (shuffleMode == null)
        {
            if (playlist != null)
                shuffleMode = playlist.shuffleMode;
            else if (audioService != null)
                shuffleMode = audioService.getShuffleMode();
            else
                shuffleMode = ShuffleMode.SEQUENTIAL;
        }
        return shuffleMode;
    }

    private void savePreferences()
    {
        int listIndex;
        if (layoutManager != null)
        {
            // If no row is fully visible, NO_POSITION is stored as 0 so that restoring scrolls to
            // the top.
            listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == RecyclerView.NO_POSITION)
                listIndex = 0;

            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null)
            {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null)
                {
                    editor.putInt("listIndex", listIndex);
                    if (playlist != null)
                    {
                        // Assumes the playlist's playerState is non-null, since name() is called
                        // on it.
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        // The share item is always shown as an action with its icon when sharing is on, and
        // removed otherwise.
        if (showShareItem)
        {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null)
            {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null)
                {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else
        {
            menu.removeItem(R.id.share);
        }

        // refreshItem is captured only when the refresh action is needed. A spinner requested
        // before the menu existed (progressPending) is started now.
        if (needRefreshAction)
        {
            refreshItem = menu.findItem(R.id.refresh);
            if (progressPending)
                startRefreshing();
        }
        else
        {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        // The result comes from the base class's createOptionsMenu with the same inflater and
        // menu.
        return super.createOptionsMenu(inflater, menu);
    }
    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        MenuItem shuffleModeItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleModeItem != null)
        {
            SubMenu subMenu = shuffleModeItem.getSubMenu();
            if (subMenu != null)
            {
                ShuffleMode shuffleMode = getShuffleMode();
                // Any mode other than SEQUENTIAL checks the "on" item.
                int shuffleModeId = shuffleMode ==
                        ShuffleMode.SEQUENTIAL ?
                        R.id.shuffle_mode_off :
                        R.id.shuffle_mode_on;
                MenuItem curShuffleModeItem = subMenu.findItem(shuffleModeId);
                if (curShuffleModeItem != null)
                    curShuffleModeItem.setChecked(true);
            }
        }
        MenuItem repeatModeItem = menu.findItem(R.id.repeat_mode);
        if (repeatModeItem != null)
        {
            SubMenu subMenu = repeatModeItem.getSubMenu();
            if (subMenu != null)
            {
                RepeatMode repeatMode = getRepeatMode();
                int repeatModeId;
                // ALL_TRACKS and ONE_TRACK map to their own items, and every other mode checks
                // "off".
                switch (repeatMode)
                {
                    case ALL_TRACKS:
                    {
                        repeatModeId = R.id.repeat_mode_all;
                        break;
                    }
                    case ONE_TRACK:
                    {
                        repeatModeId = R.id.repeat_mode_single;
                        break;
                    }
                    default:
                    {
                        repeatModeId = R.id.repeat_mode_off;
                        break;
                    }
                }
                MenuItem curRepeatModeItem = subMenu.findItem(repeatModeId);
                if (curRepeatModeItem != null)
                    curRepeatModeItem.setChecked(true);
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        int itemId = item.getItemId();
        boolean handled = false;
        switch (itemId)
        {
            // Repeat items are handled only when a playlist exists. Otherwise handled stays false
            // and the item goes to the superclass.
            case R.id.repeat_mode_off:
            {
                if (playlist != null)
                {
                    setRepeatMode(RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            }
            case R.id.repeat_mode_single:
            {
                if (playlist != null)
                {
                    setRepeatMode(RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            }
            case R.id.repeat_mode_all:
            {
                if (playlist != null)
                {
                    setRepeatMode(RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            }
            case R.id.shuffle_mode_off:
            {
                // Shuffle items leave handled false, so super.onOptionsItemSelected also receives
                // them.
                setShuffleMode(ShuffleMode.SEQUENTIAL, null);
                break;
            }
            case R.id.shuffle_mode_on:
            {
                setShuffleMode(ShuffleMode.SHUFFLE, null);
                break;
            }
            case R.id.goto_current_track:
            {
                handled = true;
                // isPlayingCurrentPlaylist guarantees audioService is non-null before its
                // playlist's current index is used for scrolling.
                if (isPlayingCurrentPlaylist() && audioService.getPlaylist().getCurrentIndex() != -1)
                {
                    layoutManager.scrollToPosition(audioService.getPlaylist().getCurrentIndex());
                }
                else
                {
                    Toast.makeText(this, R.string.no_current_track,
                            Toast.LENGTH_LONG).show();
                }
                break;
            }
            case R.id.stop:
            {
                // Stop is requested by sending the service its own stop action through
                // startService, not by calling it directly.
                if (audioService != null)
                {
                    Intent i = new Intent(
                            audioService.getStopAction(),
                            null, this,
                            audioService.getClass());
                    startService(i);
                }
                handled = true;
                break;
            }
            case R.id.refresh:
            {
                // The scroll position is saved before expanding, so updateAdapter can restore it
                // when the expanded list arrives.
                savePreferences();
                expandPlaylist();

                handled = true;
                final String eventAction = "Refresh";
                getEventName();
                getString(R.string.Audio39424_activity_title);
                Analytics.logEvent("Audio", eventAction, "Audio39424");
                Analytics.logDetail("Audio",
                        eventAction, null);
                break;
            }
            case R.id.share:
            {
                String text = "";
                // The share text is built in order of preference. First comes the service's
                // now-playing title plus the item's uri when shareable. Next is the description of
                // the playlist's current track. Last is a listening_to line with the
                // PlaybackLabels label.
                if (audioService != null &&
                        audioService.hasTrack())
                {
                    String title = audioService.getNowPlayingText();
                    if (title != null &&
                            title.length() > 0 &&
                            !title.equals(
                                    getString(R.string.no_track)))
                    {
                        text = getString(R.string.listening_to, title);
                    }
                    AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null && audioItem.hasShareableUri())
                    {
                        // The uri is separated from the title by one space, and appended without a
                        // space when there is no title.
                        if (text.length() > 0)
                        {
                            text = text + " ";
                        }
                        text = text + audioItem.uri;
                    }
                }
                else if (playlist != null &&
                        playlist.getCurrentIndex() != -1)
                {
                    text = describeTrack(playlist.getCurrentItem());
                }
                if (text.length() == 0)
                {
                    text = getString(
                            R.string.listening_to,
                            PlaybackLabels.getLabel(this,
                                    contextTrackIndex));
                }

                Intent share = new Intent(Intent.ACTION_SEND);
                share.setType("text/plain");
                share.putExtra(Intent.EXTRA_TEXT, text);
                startActivity(share);
                handled = true;
                break;
            }
            default:
            {
                break;
            }
        }
        return handled || super.onOptionsItemSelected(item);
    }

    private boolean isPlayingCurrentPlaylist()
    {
        if (audioService == null) return false;
        if (playlist == null) return false;
        Playlist servicePlaylist = audioService.getPlaylist();
        return playlist.matches(servicePlaylist);
    }

    /**
     * Each entry stores the list position as its item id and the action in its group id: FIRST+5
     * info, FIRST ringtone, FIRST+1 notification, FIRST+2 alarm, FIRST+3 share.
     * onContextItemSelected reads both back.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position)
    {
        if (playlist != null && playlist.isValidIndex(position))
        {
            AudioItem track = playlist.getItem(position);
            if (track != null)
            {
                menu.setHeaderTitle(track.title);
                menu.add(Menu.FIRST + 5,
                        position, Menu.NONE,
                        R.string.audio_context_menu_track_info);
            }
            else
            {
                menu.setHeaderTitle(
                        R.string.audio_context_menu_title);
            }
            // The ringtone entry needs both the flag and a device with telephony.
            if (ringtoneEnabled && isPhone())
            {
                menu.add(Menu.FIRST, position, Menu.NONE,
                        R.string.audio_context_menu_ringtone);
            }
            if (notificationEnabled)
            {
                menu.add(Menu.FIRST + 1, position, Menu.NONE,
                        R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled)
            {
                menu.add(Menu.FIRST + 2, position, Menu.NONE,
                        R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled)
            {
                menu.add(Menu.FIRST + 3, position, Menu.NONE,
                        R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        boolean handled = false;

        // The item id carries the list position. An id of INVALID_POSITION (-1) is passed straight
        // to the superclass.
        int position = item.getItemId();
        if (position != ListView.INVALID_POSITION)
            handled = true;
        else
            return super.onContextItemSelected(item);
        switch (item.getGroupId())
        {
            case Menu.FIRST + 0: // Set as ringtone
            {
                if (ringtoneEnabled)
                {
                    // The write-settings permission is secured first, then storage.
                    // requestSettingsPermission returns here through onActivityResult, which calls
                    // requestStoragePermission.
                    if (canWriteSettings())
                        requestStoragePermission(1, position);
                    else
                        requestSettingsPermission(1, position);
                }
                break;
            }
            case Menu.FIRST + 1: // Set as notification
            {
                if (notificationEnabled)
                {
                    if (canWriteSettings())
                        requestStoragePermission(2, position);
                    else
                        requestSettingsPermission(2, position);
                }
                break;
            }
            case Menu.FIRST + 2: // Set as alarm
            {
                if (alarmEnabled)
                {
                    if (canWriteSettings())
                        requestStoragePermission(3, position);
                    else
                        requestSettingsPermission(3, position);
                }
                break;
            }
            case Menu.FIRST + 3: // Share...
            {
                if (shareEnabled)
                {
                    String text = "";
                    if (playlist != null)
                    {
                        AudioItem track = playlist.getItem(position);
                        if (track != null)
                        {
                            // Share from the menu uses the tapped row, not the playing track. The
                            // listening_to fallback applies only if describeTrack returns an empty
                            // string.
                            text = describeTrack(track);
                            if (text.length() == 0)
                                text = getString(R.string.listening_to,
                                        PlaybackLabels.getLabel(this,
                                                contextTrackIndex));

                            Intent share = new Intent(Intent.ACTION_SEND);
                            share.setType("text/plain");
                            share.putExtra(Intent.EXTRA_TEXT, text);
                            startActivity(share);
                        }
                        else
                        {
                            Toast.makeText(this,
                                    R.string.error_could_not_get_selected_item,
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                    else
                    {
                        Toast.makeText(this, R.string.error_no_playlist,
                                Toast.LENGTH_LONG).show();
                    }
                }
                break;
            }
            case Menu.FIRST + 5: // get track info...
            {
                if (playlist != null)
                {
                    AudioItem track = playlist.getItem(position);
                    if (track != null)
                    {
                        track.type.isLiveStream();

                        // Storing the item and showing the progress dialog is what starts the
                        // fetch, because onPrepareDialog reads trackInfoItem.
                        trackInfoItem = track;
                        showDialog(DIALOG_PROGRESS);
                    }
                }
                break;
            }
            case Menu.FIRST + 10: // play & cache
            {
                if (playlist != null)
                {
                    AudioItem track = playlist.getItem(position);
                    // Play-and-cache applies only to downloadable, non-live items.
                    if (track != null && track.isDownloadable() && !track.type.isLiveStream())
                    {
                        // Each PendingIntent gets its own request code from IdGenerator.
                        // PendingIntents that differ only in extras would otherwise match the same
                        // existing intent.
                        int requestCode = IdGenerator.next();
                        Playlist trackPlaylist = playlist;
                        String trackTitle = track.title;
                        Intent playIntent = new Intent(
                                "com.dalvitix.dev10.englishaudiobiblecev.audio.action.PLAY", null,
                                this, AudioService.class);
                        playIntent.putExtra(
                                "com.dalvitix.dev10.englishaudiobiblecev.extra.TRACK_INDEX",
                                position);
                        playIntent.putExtra(
                                "com.dalvitix.dev10.englishaudiobiblecev.extra.PLAYER_TYPE",
                                0);
                        if (trackPlaylist != null)
                        {
                            playIntent.putExtra(
                                    "com.dalvitix.dev10.englishaudiobiblecev.extra.PLAYLIST_ID",
                                    trackPlaylist.id);
                        }
                        playIntent.putExtra(
                                "com.dalvitix.dev10.englishaudiobiblecev.extra.PLAYLIST_MANAGER_PREFIX",
                                Audio39424_PlaylistManager.
                                        getActionPrefix());
                        if (trackTitle != null && !trackTitle.isEmpty())
                        {
                            playIntent.putExtra(
                                    "com.dalvitix.dev10.englishaudiobiblecev.extra.TITLE",
                                    trackTitle);
                        }
                        // A nested PendingIntent that reloads Audio39424_playlist.json travels
                        // with the play intent, so the service can rebuild the playlist when it
                        // fires.
                        Intent loadIntent = Audio39424_PlaylistManager.
                                createLoadIntent(this, "Audio39424_playlist.json");
                        playIntent.putExtra(
                                "com.dalvitix.dev10.englishaudiobiblecev.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this,
                                        IdGenerator.next(),
                                        loadIntent,
                                        0));
                        PendingIntent pendingIntent = PendingIntent.getService(
                                this, requestCode,
                                playIntent, 0);
                        if (pendingIntent != null)
                        {
                            // With the cache service bound, the download is requested directly.
                            // Otherwise a DOWNLOAD intent carries the uri, an autoplay flag and
                            // the play PendingIntent to fire when done.
                            if (cacheService != null)
                            {
                                cacheService.downloadFile(
                                        track.uri, false,
                                        true, pendingIntent);
                            }
                            else
                            {
                                Intent intent = new Intent(
                                        "com.dalvitix.dev10.englishaudiobiblecev.AudioCache.action.DOWNLOAD", null,
                                        getApplicationContext(),
                                        AudioCacheService.class);
                                intent.putExtra(
                                        "com.dalvitix.dev10.englishaudiobiblecev.extra.FROM_URI",
                                        track.uri);
                                intent.putExtra(
                                        "com.dalvitix.dev10.englishaudiobiblecev.extra.AUTOPLAY",
                                        true);
                                intent.putExtra(
                                        "com.dalvitix.dev10.englishaudiobiblecev.extra.AUTOPLAY_INTENT",
                                        pendingIntent);
                                startService(intent);
                            }

                            getEventName();
                            getString(R.string.Audio39424_activity_title);
                            Analytics.logEvent("Audio", "Play", "Audio39424");
                        }
                        else
                        {
                            Toast.makeText(this,
                                    R.string.error_unable_to_start_audio_service,
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            }
            case Menu.FIRST + 11: // Queue to cache
            {
                if (playlist != null)
                {
                    AudioItem track = playlist.getItem(position);
                    if (track != null && track.isDownloadable() && !track.type.isLiveStream())
                    {
                        // Queues the download without autoplay, either through the bound service
                        // or a DOWNLOAD intent with AUTOPLAY false.
                        if (cacheService != null)
                        {
                            cacheService.downloadFile(track.uri);
                        }
                        else
                        {
                            Intent intent = new Intent(
                                    "com.dalvitix.dev10.englishaudiobiblecev.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(),
                                    AudioCacheService.class);
                            intent.putExtra(
                                    "com.dalvitix.dev10.englishaudiobiblecev.extra.FROM_URI",
                                    track.uri);
                            intent.putExtra(
                                    "com.dalvitix.dev10.englishaudiobiblecev.extra.AUTOPLAY",
                                    false);
                            startService(intent);
                        }
                    }
                }
                break;
            }
            case Menu.FIRST + 12: // remove from cache
            {
                // Removing from the cache only works while the cache service is bound. There is no
                // intent fallback here.
                if (playlist != null && cacheService != null)
                {
                    AudioItem track = playlist.getItem(position);
                    if (track != null)
                    {
                        cacheService.deleteFile(track.uri);
                    }
                }
                break;
            }
            case Menu.FIRST + 13: // Play
            case Menu.FIRST + 14:
            {
                playTrack(position);
                getEventName();
                getString(R.string.Audio39424_activity_title);
                Analytics.logEvent("Audio", "Play", "Audio39424");
                break;
            }
            case Menu.FIRST + 15: // pause
            {
                if (audioService != null &&
                        playlist != null)
                {
                    // Pause and stop only act when this row is the current track of the playlist
                    // that the service is playing.
                    if (isPlayingCurrentPlaylist() &&
                            playlist.isCurrentIndex(position))
                    {
                        audioService.retryCount = 0;
                        audioService.setAutoPlay(false);
                        Intent intent = new Intent(
                                audioService.getPauseAction(),
                                null, this,
                                audioService.getClass());
                        startService(intent);
                    }
                }
                break;
            }
            case Menu.FIRST + 16: // stop
            {
                if (audioService != null &&
                        playlist != null)
                {
                    if (isPlayingCurrentPlaylist() &&
                            playlist.isCurrentIndex(position))
                    {
                        audioService.retryCount = 0;
                        audioService.setAutoPlay(false);
                        Intent intent = new Intent(
                                audioService.getStopAction(),
                                null, this,
                                audioService.getClass());
                        startService(intent);
                    }
                }
                break;
            }
            case Menu.FIRST + 17: // reset saved position
            {
                if (audioService != null &&
                        playlist != null)
                {
                    boolean changed = false;
                    // For the current track, playback seeks to 0 and the stored progress is
                    // cleared. For any other track, only the stored progress is cleared, which
                    // needs the cache service.
                    if (isPlayingCurrentPlaylist() &&
                            playlist.isCurrentIndex(position))
                    {
                        audioService.retryCount = 0;
                        audioService.setAutoPlay(false);
                        audioService.seekTo(0);
                        if (cacheService != null)
                            cacheService.setProgress(
                                    playlist.getUri(position),
                                    0);
                        changed = true;
                    }
                    else if (cacheService != null)
                    {
                        cacheService.setProgress(
                                playlist.getUri(position),
                                0);
                        changed = true;
                    }
                    if (changed)
                    {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.notifyDataSetChanged();
                    }
                }
                break;
            }
            case Menu.FIRST + 18: // delete downloaded file
            {
                if (playlist != null)
                {
                    AudioItem track = playlist.getItem(position);
                    if (track != null)
                    {
                        // Deletes through the bound cache service, or falls back to a DELETE
                        // intent with the track's uri.
                        if (cacheService != null)
                        {
                            cacheService.deleteFile(track.uri);
                        }
                        else
                        {
                            Intent intent = new Intent(
                                    "com.dalvitix.dev10.englishaudiobiblecev.AudioCache.action.DELETE",
                                    null, getApplicationContext(),
                                    AudioCacheService.class);
                            intent.putExtra("com.dalvitix.dev10.englishaudiobiblecev.extra.FROM_URI",
                                    track.uri);
                            startService(intent);
                        }
                    }
                }
                break;
            }
            default:
            {
                handled = super.onContextItemSelected(item);
                break;
            }
        }
        return handled;
    }

    /**
     * Requests storage permission for setting a track as ringtone (1), notification (2) or alarm
     * (3), using the type as the request code. If permission is already granted, it calls
     * setTrackAs at once. Type 3 maps to setTrackAs type 4, so the alarm request on row 5 becomes
     * setTrackAs(5, 4).
     */
    private void requestStoragePermission(int type, int position)
    {
        pendingPermissionType = type;
        pendingTrackIndex = position;

        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
                PackageManager.PERMISSION_GRANTED)
        {
            // After an earlier denial, an explanation is shown first. Only its positive button
            // issues the request. Negative or cancel clears the pending fields.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
                // Show an explanation first; the permission is requested
                // once the user confirms
                String message = getString(
                        R.string.file_save_permission_request);
                showPermissionRationale(message,
                        new DialogInterface.OnClickListener()
                        {
                            @Override
                            public final void onClick(DialogInterface dialog,
                                                int whichButton)
                            {
                                switch (whichButton)
                                {
                                    case DialogInterface.BUTTON_POSITIVE:
                                    {
                                        ActivityCompat.requestPermissions(Audio39424.this,
                                            new String[]{
                                                Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                            pendingPermissionType);
                                        break;
                                    }
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                    {
                                        pendingPermissionType = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                    }
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener()
                        {
                            @Override
                            public final void onCancel(DialogInterface dialog)
                            {
                                pendingPermissionType = -1;
                                pendingTrackIndex = -1;
                            }
                        });
            }
            else
            {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        type);
            }
        }
        else
        {
            // The mapping here must match onRequestPermissionsResult, where 3 also becomes 4.
            switch (type)
            {
                case 1:
                {
                    setTrackAs(position, 1);
                    break;
                }
                case 2:
                {
                    setTrackAs(position, 2);
                    break;
                }
                case 3:
                {
                    setTrackAs(position, 4);
                    break;
                }
                default:
                {
                    break;
                }
            }
            pendingPermissionType = -1;
            pendingTrackIndex = -1;
        }
    }
    /**
     * The same listener serves both buttons and tells them apart by whichButton. Back or an
     * outside tap goes to the cancel listener.
     */
    private void showPermissionRationale(String message,
                                         DialogInterface.OnClickListener
                                                 listener,
                                         DialogInterface.OnCancelListener
                                                 cancelListener)
    {
        new android.support.v7.app.AlertDialog.Builder(this).
                setMessage(message).
                setPositiveButton(android.R.string.ok, listener).
                setNegativeButton(android.R.string.cancel, listener).
                setOnCancelListener(cancelListener).
                create().show();
    }
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[],
                                           int[] grantResults)
    {
        // The request code is the type chosen in the context menu. An empty grantResults means the
        // prompt was dismissed, so nothing is set.
        switch (requestCode)
        {
            case 1:
            {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 &&
                        grantResults[0] ==
                                PackageManager.PERMISSION_GRANTED) {
                    setTrackAs(pendingTrackIndex, 1);
                }
                break;
            }
            case 2:
            {
                if (grantResults.length > 0 &&
                        grantResults[0] ==
                                PackageManager.PERMISSION_GRANTED) {
                    setTrackAs(pendingTrackIndex, 2);
                }
                break;
            }
            case 3:
            {
                if (grantResults.length > 0 &&
                        grantResults[0] ==
                                PackageManager.PERMISSION_GRANTED) {
                    setTrackAs(pendingTrackIndex, 4);
                }
                break;
            }
            default:
            {
                super.onRequestPermissionsResult(requestCode, permissions,
                        grantResults);
            }
        }
        // The pending fields are cleared after every result, including codes handled by the
        // superclass.
        pendingPermissionType = -1;
        pendingTrackIndex = -1;
    }
    /**
     * Explains why the write-settings permission is needed, then opens the system screen for this
     * package. The outcome comes back in onActivityResult under REQUEST_CODE_SETTINGS.
     */
    private void requestSettingsPermission(int type, int position)
    {
        pendingPermissionType = type;
        pendingTrackIndex = position;

        String message = getString(R.string.write_settings_permission_request);
        showPermissionRationale(message,
                new DialogInterface.OnClickListener()
                {
                    @Override
                    public final void onClick(DialogInterface dialog,
                                        int whichButton)
                    {
                        switch (whichButton)
                        {
                            case DialogInterface.BUTTON_POSITIVE:
                            {
                                Intent intent = new Intent(
                                Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:" +
                                        Audio39424.class.getPackage().getName()));
                                startActivityForResult(intent, REQUEST_CODE_SETTINGS);
                                break;
                            }
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                            {
                                pendingPermissionType = -1;
                                pendingTrackIndex = -1;
                                break;
                            }
                        }
                    }
                },
                new DialogInterface.OnCancelListener()
                {
                    @Override
                    public final void onCancel(DialogInterface dialog)
                    {
                        pendingPermissionType = -1;
                        pendingTrackIndex = -1;
                    }
                });
    }
    /**
     * Below API 23 there is no runtime write-settings permission, so it reports true.
     */
    private boolean canWriteSettings()
    {
        boolean canWriteSettings = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
        {
            if (Settings.System.canWrite(this))
            {
                canWriteSettings = true;
            }
            else
            {
                canWriteSettings = false;
            }
        }
        return canWriteSettings;
    }

    /**
     * Null counts as not new. Otherwise any uri different from lastBadHtml counts as new.
     */
    private boolean hasNewSource(String html)
    {
        return html != null &&
                !html.equals(lastBadHtml);
    }

    /**
     * Turns a fetch result into the dialog's display strings and shows the track info dialog. The
     * fields are cleared at once, and the UI work is posted to the handler so it runs on the
     * handler's thread after the current call returns.
     */
    void showTrackInfo(final AudioItem item,
                               final StreamMetadata info)
    {
        metadataTask = null;
        trackInfoItem = null;
        if (handler != null)
        {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(DIALOG_PROGRESS);
                    // The empty metadata is detected by identity, so only the exact
                    // StreamMetadata.empty() instance is treated as empty.
                    if (info != null && info != StreamMetadata.empty())
                    {
                        String lineSeparator = System.
                                getProperty("line.separator");

                        // A stream song title is placed after the item title, separated by a blank
                        // line. For example, "Radio" and "Song" become "Radio", an empty line,
                        // then "Song".
                        if (info.getSongTitle().length() > 0)
                        {
                            trackInfoTitle =
                                    item.title + lineSeparator + lineSeparator +
                                            info.getSongTitle();
                        }
                        else
                        {
                            trackInfoTitle = item.title;
                        }

                        // A non-zero status reads as online. The listener counts and bitrate
                        // follow, one per line.
                        if (info.status != 0)
                            trackInfoShoutcast = getString(R.string.metadata_status_online);
                        else
                            trackInfoShoutcast = getString(R.string.metadata_status_offline);
                        trackInfoShoutcast = trackInfoShoutcast +
                                lineSeparator +
                                getString(R.string.metadata_current_listeners,
                                        info.currentListeners, info.uniqueListeners) +
                                lineSeparator +
                                getString(R.string.metadata_peak_listeners, info.peakListeners) +
                                lineSeparator +
                                getString(R.string.metadata_max_listeners, info.maxListeners) +
                                lineSeparator +
                                getString(R.string.metadata_bitrate, info.bitrate);
                    }
                    else
                    {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }
                    // Artist, album and year stay empty here, so onPrepareDialog hides those
                    // sections for this path.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);

                    // Analytics
                    if (hasNewSource(item.uri))
                    {
                        String category = "Audio";
                        String eventAction = "Show Track Info";
                        String eventLabel = "Valid 7.html";
                        Analytics.logDetail(category, eventAction,
                                eventLabel);
                    }
                    else
                    {
                        String category = "Audio";
                        String eventAction = "Show Track Info";
                        String eventLabel = "Invalid 7.html";
                        Analytics.logDetail(category, eventAction,
                                eventLabel);
                    }
                }
            });
        }
    }

    /**
     * The framework calls this once per id until removeDialog. Later shows only run
     * onPrepareDialog, which fills the views.
     */
    @Override protected Dialog onCreateDialog(int id)
    {
        Dialog dialog;
        switch (id)
        {
            case DIALOG_TRACK_INFO:
            {
                LayoutInflater inflater = LayoutInflater.from(this);
                trackInfoView = inflater.inflate(
                        R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this).
                        setTitle(R.string.track_info_dialog_title).
                        setView(trackInfoView).
                        setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                                {
                                    @Override public final void onClick(
                                            DialogInterface dialog,
                                            int which)
                                    {
                                        // OK and cancel both clear showingTrackInfo, so a
                                        // recreation does not reopen the dialog.
                                        showingTrackInfo = false;
                                    }
                                }).
                        setOnCancelListener(new DialogInterface.OnCancelListener()
                        {
                            @Override
                            public final void onCancel(DialogInterface dialog)
                            {
                                showingTrackInfo = false;
                            }
                        }).
                        create();
                break;
            }
            case DIALOG_PROGRESS:
            {
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override public final void onCancel(DialogInterface dialog)
                    {
                        // Cancelling the progress dialog cancels the running fetch and removes the
                        // dialog, so the next show is created afresh and starts a new fetch.
                        if (metadataTask != null)
                        {
                            metadataTask.cancel(true);
                            metadataTask = null;
                            trackInfoItem = null;
                            removeDialog(DIALOG_PROGRESS);
                        }
                    }
                });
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
    @Override protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);
        switch (id)
        {
            case DIALOG_PROGRESS:
            {
                // Chooses the fetch by item kind: MediaLoader for live streams with a new source,
                // AssetTrackInfoTask for bundled assets, and RemoteMetadataTask otherwise. A live
                // stream without a new source gets empty metadata immediately.
                final AudioItem item = trackInfoItem;
                if (item != null)
                {
                    if (item.type.isLiveStream())
                    {
                        if (hasNewSource(item.uri))
                        {
                            trackInfoItem = item;
                            MediaLoader streamTask =
                                    new MediaLoader(
                                            new Audio39424ResultListener(this, item));
                            metadataTask = streamTask;
                            streamTask.execute(new String[]{item.uri});
                            break;
                        }
                        // showTrackInfo posts its work, so removing the progress dialog happens
                        // after this prepare call finishes.
                        showTrackInfo(item, StreamMetadata.empty());
                        break;
                    }

                    trackInfoItem = item;
                    MetadataCallback listener = new Audio39424MetadataCallback(this, item);
                    if (item.isAsset())
                    {
                        AssetTrackInfoTask assetTask =
                                new AssetTrackInfoTask(listener);
                        metadataTask = assetTask;
                        try
                        {
                            String assetFilePath = item.uri;
                            // Asset uris are relative to the playlist's folder. For example,
                            // folder "Audio39424" and uri "a.mp3" open "Audio39424/a.mp3".
                            String dataPath = playlist != null ?
                                    playlist.folder : null;
                            if (dataPath != null &&
                                    !"".equals(dataPath))
                            {
                                assetFilePath = dataPath + "/" +
                                        assetFilePath;
                            }
                            AssetFileDescriptor afd =
                                    getAssets().
                                            openFd(assetFilePath);
                            assetTask.execute(new AssetFileDescriptor[]{afd});
                        }
                        catch (IOException e)
                        {
                            e.printStackTrace();
                            metadataTask = null;
                            trackInfoItem = null;
                            if (handler != null)
                            {
                                handler.post(new Audio39424ErrorRunnable(this, item));
                            }
                        }
                        break;
                    }
                    RemoteMetadataTask remoteTask =
                            new RemoteMetadataTask(listener);
                    metadataTask = remoteTask;
                    remoteTask.execute(new String[]{item.uri});
                    break;
                }
                // Reached only when no item was set. A toast runnable is posted and the case is
                // logged.
                if (handler != null)
                {
                    handler.post(new Audio39424ToastRunnable(this));
                }
                Analytics.logDetail("Audio", "Show Track Info",
                        "Error (AudioItem null)");
                break;
            }
            case DIALOG_TRACK_INFO:
            {
                // Each section (artist, album, year, stream status, description) shows its
                // heading, divider and text only when its string is non-empty, and is gone
                // otherwise.
                if (showingTrackInfo && trackInfoView != null)
                {
                    TextView textView = (TextView)trackInfoView.
                            findViewById(R.id.title_text);
                    if (textView != null)
                    {
                        if (trackInfoTitle != null &&
                                trackInfoTitle.length() > 0)
                            textView.setText(trackInfoTitle);
                        else
                            textView.setText(getString(
                                    R.string.track_has_no_title));
                    }
                    View header = trackInfoView.
                            findViewById(R.id.artist_heading);
                    View separator = trackInfoView.
                            findViewById(R.id.artist_line);
                    textView = (TextView)trackInfoView.
                            findViewById(R.id.artist_text);
                    if (trackInfoArtist != null &&
                            trackInfoArtist.length() > 0)
                    {
                        if (header != null)
                            header.setVisibility(View.VISIBLE);
                        if (separator != null)
                            separator.setVisibility(View.VISIBLE);
                        if (textView != null)
                        {
                            textView.setText(trackInfoArtist);
                            textView.setVisibility(
                                    View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (header != null)
                            header.setVisibility(View.GONE);
                        if (separator != null)
                            separator.setVisibility(View.GONE);
                        if (textView != null)
                            textView.setVisibility(View.GONE);
                    }
                    header = trackInfoView.
                            findViewById(R.id.album_heading);
                    separator = trackInfoView.
                            findViewById(R.id.album_line);
                    textView = (TextView)trackInfoView.
                            findViewById(R.id.album_text);
                    if (trackInfoAlbum != null &&
                            trackInfoAlbum.length() > 0)
                    {
                        if (header != null)
                            header.setVisibility(View.VISIBLE);
                        if (separator != null)
                            separator.setVisibility(View.VISIBLE);
                        if (textView != null)
                        {
                            textView.setText(trackInfoAlbum);
                            textView.setVisibility(
                                    View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (header != null)
                            header.setVisibility(View.GONE);
                        if (separator != null)
                            separator.setVisibility(View.GONE);
                        if (textView != null)
                            textView.setVisibility(View.GONE);
                    }
                    header = trackInfoView.
                            findViewById(R.id.year_heading);
                    separator = trackInfoView.
                            findViewById(R.id.year_line);
                    textView = (TextView)trackInfoView.
                            findViewById(R.id.year_text);
                    if (trackInfoYear != null &&
                            trackInfoYear.length() > 0)
                    {
                        if (header != null)
                            header.setVisibility(View.VISIBLE);
                        if (separator != null)
                            separator.setVisibility(View.VISIBLE);
                        if (textView != null)
                        {
                            textView.setText(trackInfoYear);
                            textView.setVisibility(
                                    View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (header != null)
                            header.setVisibility(View.GONE);
                        if (separator != null)
                            separator.setVisibility(View.GONE);
                        if (textView != null)
                            textView.setVisibility(View.GONE);
                    }
                    header = trackInfoView.
                            findViewById(R.id.shoutcast_heading);
                    separator = trackInfoView.
                            findViewById(R.id.shoutcast_line);
                    textView = (TextView)trackInfoView.
                            findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null &&
                            trackInfoShoutcast.length() > 0)
                    {
                        if (header != null)
                            header.setVisibility(View.VISIBLE);
                        if (separator != null)
                            separator.setVisibility(View.VISIBLE);
                        if (textView != null)
                        {
                            textView.setText(trackInfoShoutcast);
                            textView.setVisibility(
                                    View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (header != null)
                            header.setVisibility(View.GONE);
                        if (separator != null)
                            separator.setVisibility(View.GONE);
                        if (textView != null)
                            textView.setVisibility(View.GONE);
                    }
                    header = trackInfoView.
                            findViewById(R.id.description_heading);
                    separator = trackInfoView.
                            findViewById(R.id.description_line);
                    textView = (TextView)trackInfoView.
                            findViewById(R.id.description_text);
                    if (trackInfoDescription != null &&
                            trackInfoDescription.length() > 0)
                    {
                        if (header != null)
                            header.setVisibility(View.VISIBLE);
                        if (separator != null)
                            separator.setVisibility(View.VISIBLE);
                        if (textView != null)
                        {
                            textView.setText(trackInfoDescription);
                            textView.setVisibility(
                                    View.VISIBLE);

                            final ScrollView scrollView =
                                    (ScrollView)trackInfoView.
                                            findViewById(R.id.scrollview);
                            if (scrollView != null)
                            {
                                // The scroll is posted so it runs after the dialog has laid out
                                // the text. An immediate scrollTo would have no content height to
                                // scroll within.
                                scrollView.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    }
                    else
                    {
                        if (header != null)
                            header.setVisibility(View.GONE);
                        if (separator != null)
                            separator.setVisibility(View.GONE);
                        if (textView != null)
                            textView.setVisibility(View.GONE);
                    }
                }
                break;
            }
        }
    }

    @Override protected void onActivityResult(
            int requestCode, int resultCode, Intent dataIntent)
    {
        // Returning from the settings screen resumes the original request when the permission is
        // now held and both pending values are set. Otherwise the pending state is dropped.
        if (requestCode == REQUEST_CODE_SETTINGS)
        {
            if (canWriteSettings())
            {
                if (pendingPermissionType != -1)
                {
                    if (pendingTrackIndex != -1)
                    {
                        requestStoragePermission(pendingPermissionType,
                                pendingTrackIndex);
                    }
                }
            }
            else
            {
                pendingPermissionType = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, dataIntent);
    }

    private boolean isPhone()
    {
        TelephonyManager tm =
            (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
        // A missing TelephonyManager counts as a phone. Only an explicit PHONE_TYPE_NONE means no
        // telephony.
        return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    // type: 1 = ringtone, 2 = notification sound, 4 = alarm sound
    private void setTrackAs(final int position, final int type)
    {
        boolean externalStorage = Environment.MEDIA_MOUNTED.
                equals(Environment.getExternalStorageState());
        if (externalStorage)
        {
            if (playlist != null)
            {
                AudioItem item =
                        playlist.isValidIndex(position) ?
                                playlist.getItem(position) :
                                null;
                if (item != null)
                {
                    if (item.type.isLiveStream())
                    {
                        Toast.makeText(this,
                                getString(R.string.unable_to_set_live_stream,
                                        getTypeLabel(type)),
                                Toast.LENGTH_LONG).show();
                    }
                    else
                    {
                        if (!isPhone() &&
                                type == 1)
                        {
                            Toast.makeText(this,
                                    R.string.unable_to_set_ringtone_on_wifi,
                                    Toast.LENGTH_LONG).show();
                        }
                        else
                        {
                            final String audioFolder = playlist.folder;
                            Intent intent = new Intent(this,
                                    SetRingtoneService.class);
                            intent.putExtra("com.dalvitix.dev10.englishaudiobiblecev.SetRingtoneService.AUDIO_ITEM",
                                    item);
                            intent.putExtra("com.dalvitix.dev10.englishaudiobiblecev.SetRingtoneService.AUDIO_FOLDER",
                                    audioFolder);
                            intent.putExtra("com.dalvitix.dev10.englishaudiobiblecev.SetRingtoneService.RINGTONE_TYPE",
                                    type);
                            startService(intent);
                        }
                    }
                }
                else
                {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
            }
            else
            {
                Toast.makeText(this, R.string.error_no_playlist,
                        Toast.LENGTH_LONG).show();
            }
        }
        else
        {
            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage,
                            getTypeLabel(type)),
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Only 1, 2 and 4 have labels. Any other value, including the context-menu type 3, throws, so
     * callers must pass the mapped type.
     */
    private String getTypeLabel(int type)
    {
        String typeName;
        switch (type)
        {
            case 1:
                typeName = getString(R.string.ringtone);
                break;
            case 2:
                typeName = getString(R.string.notification_sound);
                break;
            case 4:
                typeName = getString(R.string.alarm_sound);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return typeName;
    }

    /**
     * Builds "title (album, artist, year)" with only the parts that are present, then appends the
     * uri when it is shareable. For example, title "Psalm", album "A" and year "2000" give "Psalm
     * (A, 2000)". A track without a title falls back to its uri.
     */
    private String describeTrack(AudioItem track)
    {
        String trackInfo = "";
        if (track != null)
        {
            String trackTitle = track.title;
            if (trackTitle != null && trackTitle.length() > 0)
            {
                String albumTitle = track.album;
                String artistTitle = track.artist;
                String yearTitle = track.year;

                boolean hasAlbum = albumTitle != null &&
                        albumTitle.length() > 0;
                boolean hasArtist = artistTitle != null &&
                        artistTitle.length() > 0;
                boolean hasYear = yearTitle != null &&
                        yearTitle.length() > 0;
                if (hasAlbum || hasArtist || hasYear)
                {
                    StringBuilder sb = new StringBuilder();
                    sb.append(trackTitle).append(" (");
                    if (hasAlbum)
                    {
                        sb.append(albumTitle);
                        if (hasArtist)
                        {
                            sb.append(", ").append(artistTitle);
                        }
                        if (hasYear)
                        {
                            sb.append(", ").append(yearTitle);
                        }
                    }
                    else if (hasArtist)
                    {
                        sb.append(artistTitle);
                        if (hasYear)
                        {
                            sb.append(", ").append(yearTitle);
                        }
                    }
                    else if (hasYear)
                    {
                        sb.append(yearTitle);
                    }
                    sb.append(')');
                    trackTitle = sb.toString();
                }
                if (track.hasShareableUri())
                {
                    if (trackTitle.length() > 0)
                    {
                        trackTitle = trackTitle + " ";
                    }
                    trackTitle = trackTitle + track.uri;
                }
                trackInfo = trackTitle;
            }
            else
            {
                String url = track.uri;
                if (url != null && url.length() > 0)
                {
                    trackInfo = track.uri;
                }
            }
        }
        // The result is always formatted through listening_to, even when trackInfo is empty.
        return getString(R.string.listening_to, trackInfo);
    }

    @Override
    public final void onItemClick(int position)
    {
        // Negative positions, such as a click with no adapter position, are ignored.
        if (position < 0) return;

        playTrack(position);
        getEventName();
        getString(R.string.Audio39424_activity_title);
        Analytics.logEvent("Audio", "Play",
                "Audio39424");
    }
    /**
     * Sets the playlist's current index, gives the service this playlist, and starts the PLAY
     * action for the position. The track itself is read through the adapter.
     */
    private void playTrack(int position)
    {
        if (playlist != null)
        {
            playlist.setCurrentIndex(position);
        }

        AudioItem track = null;
        PlaylistAdapter playlistAdapter = (PlaylistAdapter)recyclerView.getAdapter();
        if (playlistAdapter != null)
        {
            track = (AudioItem)playlistAdapter.getItem(position);
        }
        if (track != null && audioService != null)
        {
            audioService.setPlaylist(playlist);
            audioService.retryCount = 0;
            audioService.setAutoPlay(false);
            Intent intent = new Intent(
                    audioService.getPlayAction(),
                    null, this,
                    audioService.getClass());
            intent.putExtra("com.dalvitix.dev10.englishaudiobiblecev.extra.TRACK_INDEX", position);
            startService(intent);
            // Clearing the title view makes the next updateControls refetch it and show the new
            // now-playing text.
            trackTitleView = null;
            // If not yet bound, the same play intent is used to bind, and onServiceConnected
            // refreshes the controls. Otherwise they are refreshed now.
            if (!serviceBound)
            {
                bindRequested = true;
                bindService(intent, audioConnection,
                        Context.BIND_AUTO_CREATE);
            }
            else
            {
                updateControls();
            }
        }
    }
    @Override
    public void onClick(View v)
    {
        if (v == null) return;

        int id = v.getId();
        if (id == R.id.play)
        {
            if (audioService != null)
            {
                audioService.setPlaylist(playlist);
                audioService.retryCount = 0;
                Intent intent = new Intent(
                        audioService.getPlayAction(),
                        null, this,
                        audioService.getClass());
                // Plays the playlist's current index, or 0 when there is no playlist.
                intent.putExtra("com.dalvitix.dev10.englishaudiobiblecev.extra.TRACK_INDEX",
                        playlist != null ?
                                playlist.getCurrentIndex() :
                                0);
                intent.putExtra("com.dalvitix.dev10.englishaudiobiblecev.extra.PLAYER_TYPE",
                        0);
                startService(intent);
                getEventName();
                getString(R.string.Audio39424_activity_title);
                Analytics.logEvent("Audio", "Play",
                        "Audio39424");
            }
        }
        else if (id == R.id.pause)
        {
            if (audioService != null)
            {
                Intent i = new Intent(
                        audioService.getPauseAction(),
                        null, this,
                        audioService.getClass());
                startService(i);
            }
        }
        else if (id == R.id.stop)
        {
            if (audioService != null)
            {
                Intent i = new Intent(
                        audioService.getStopAction(),
                        null, this,
                        audioService.getClass());
                startService(i);
            }
        }
        else if (id == R.id.prev)
        {
            // Previous and next go to the service when it is playing this playlist. Otherwise only
            // the local current index moves and the rows are redrawn.
            if (isPlayingCurrentPlaylist())
            {
                Intent i = new Intent(
                        audioService.getPreviousAction(),
                        null, this,
                        audioService.getClass());
                startService(i);
            }
            else
            {
                if (playlist != null)
                {
                    playlist.previous();

                    RecyclerView.Adapter adapter =
                            recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                }
                else
                {
                    Toast.makeText(this,
                            R.string.error_no_playlist,
                            Toast.LENGTH_LONG).show();
                }
            }
        }
        else if (id == R.id.next)
        {
            if (isPlayingCurrentPlaylist())
            {
                Intent i = new Intent(
                        audioService.getNextAction(),
                        null, this,
                        audioService.getClass());
                startService(i);
            }
            else
            {
                if (playlist != null)
                {
                    playlist.next(Playlist.AdvanceReason.MANUAL);

                    RecyclerView.Adapter adapter =
                            recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                }
                else
                {
                    Toast.makeText(this,
                            R.string.error_no_playlist,
                            Toast.LENGTH_LONG).show();
                }
            }
        }
        else if (id == R.id.indicator_shuffle)
        {
            // Shuffle toggles between SEQUENTIAL and SHUFFLE, with a toast naming the new state.
            if (getShuffleMode() == ShuffleMode.SEQUENTIAL)
            {
                setShuffleMode(ShuffleMode.SHUFFLE,
                        getString(R.string.audio_shuffle_is_on));
            }
            else
            {
                setShuffleMode(ShuffleMode.SEQUENTIAL,
                        getString(R.string.audio_shuffle_is_off));
            }
        }
        else if (id == R.id.indicator_repeat)
        {
            // Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF.
            RepeatMode repeatMode = getRepeatMode();
            switch (repeatMode)
            {
                case OFF:
                {
                    setRepeatMode(RepeatMode.ONE_TRACK,
                            getString(R.string.repeating_current_song));
                    break;
                }
                case ONE_TRACK:
                {
                    setRepeatMode(RepeatMode.ALL_TRACKS,
                            getString(R.string.repeating_all_songs));
                    break;
                }
                case ALL_TRACKS:
                {
                    setRepeatMode(RepeatMode.OFF,
                            getString(R.string.repeat_is_off));
                    break;
                }
                default:
                    break;
            }
        }
    }

    /**
     * Expands the refresh item's action view as the busy indicator. Before the menu exists, it
     * only records progressPending so that onCreateOptionsMenu can start it.
     */
    private void startRefreshing()
    {
        if (refreshItem != null)
        {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
            progressPending = false;
        }
        else
        {
            progressPending = true;
        }
    }
    /**
     * Collapses the indicator if the item exists and always clears progressPending, so a later
     * menu creation does not restart it.
     */
    private void stopRefreshing()
    {
        if (refreshItem != null)
        {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
        }
        progressPending = false;
    }

    /**
     * Brings the control bar in line with the service. If the service is missing or plays another
     * playlist, everything resets to no_track and 0:00. Otherwise it shows duration, position and
     * title, and starts the progress loop while playing.
     */
    private void updateControls()
    {
        seekBar = (SeekBar)findViewById(R.id.seekbar);
        if (seekBar != null)
        {
            if (audioService == null || !isPlayingCurrentPlaylist())
            {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayButtons(false);
                setCurrentTime("0:00");
                setTotalTime("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopBlinking();

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) adapter.notifyDataSetChanged();
            }
            else
            {
                seekBar.setEnabled(true);
                if (audioService.hasTrack())
                {
                    seekBar.setMax(audioService.getDuration());

                    // The title is replaced only when no title view is cached, no status is known,
                    // or it still shows no_track, so an error message stays visible.
                    if (trackTitleView == null || statusText == null ||
                            statusText.equals(getString(R.string.no_track)))
                    {
                        setTrackTitle(audioService.getNowPlayingText());
                    }

                    int currentPosition = audioService.getCurrentPosition();
                    if (currentPosition != -1)
                    {
                        seekBar.setProgress(currentPosition);
                        setCurrentTime(TimeFormatter.
                                format(currentPosition));
                    }
                    else
                    {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }

                    // A duration of -1 shows 0:00 instead of being formatted.
                    int duration = audioService.getDuration();
                    if (duration != -1)
                    {
                        setTotalTime(TimeFormatter.
                                format(duration));
                    }
                    else
                    {
                        setTotalTime("0:00");
                    }

                    if (audioService.isPlaying())
                    {
                        seekBar.postDelayed(progressUpdater,
                                1000);
                    }
                }
                else
                {
                    seekBar.setProgress(0);
                }
                // A new listener is installed on each call. Only user drags seek, and only while
                // the service plays this playlist. The time text follows the thumb either way.
                seekBar.setOnSeekBarChangeListener(
                        new SeekBar.OnSeekBarChangeListener()
                        {
                            @Override
                            public final void onProgressChanged(SeekBar seekBar,
                                                          int progress,
                                                          boolean fromUser)
                            {
                                if (!fromUser || Audio39424.this.audioService == null) return;

                                if (isPlayingCurrentPlaylist())
                                {
                                    Audio39424.this.audioService.seekTo(progress);
                                }
                                setCurrentTime(TimeFormatter.format(progress));
                            }
                            @Override
                            public final void onStartTrackingTouch(SeekBar seekBar)
                            {
                            }
                            @Override
                            public final void onStopTrackingTouch(SeekBar seekBar)
                            {
                            }
                        });
                // The button state is taken from the service's playing flag at the end of the
                // refresh.
                updatePlayButtons(audioService.isPlaying());
            }
        }
    }
    /**
     * Asks the manager to load Audio39424_playlist.json if it is no older than maxAgeMillis. The
     * answer arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
     */
    private void loadPlaylist(long maxAgeMillis)
    {
        Intent intent = new Intent(
                "com.dalvitix.dev10.englishaudiobiblecev.Audio39424.PlaylistManager.action.LOAD", null, this,
                Audio39424_PlaylistManager.class);
        intent.putExtra("com.dalvitix.dev10.englishaudiobiblecev.PlaylistManager.extra.FILENAME",
                "Audio39424_playlist.json");
        intent.putExtra("com.dalvitix.dev10.englishaudiobiblecev.PlaylistManager.extra.MAX_AGE_MILLISECS",
                maxAgeMillis);
        startService(intent);
    }
    private void savePlaylist()
    {
        Intent intent = new Intent(
                "com.dalvitix.dev10.englishaudiobiblecev.Audio39424.PlaylistManager.action.SAVE", null, this,
                Audio39424_PlaylistManager.class);
        intent.putExtra("com.dalvitix.dev10.englishaudiobiblecev.PlaylistManager.extra.FILENAME",
                "Audio39424_playlist.json");
        // The playlist must be placed in the manager's static slot before the SAVE intent starts,
        // because the manager saves whatever that slot holds.
        Audio39424_PlaylistManager.setLoadedPlaylist(playlist);
        startService(intent);
    }
    private void updatePlayButtons(boolean playing)
    {
        // Pause is shown only when playing applies to this activity's playlist. Playing another
        // playlist still shows play.
        playing = playing && isPlayingCurrentPlaylist();
        if (playButton == null)
            playButton = (ImageButton)findViewById(R.id.play);
        if (playButton != null)
        {
            if (playing)
            {
                playButton.setVisibility(View.GONE);
            }
            else
            {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null)
            pauseButton = (ImageButton)findViewById(R.id.pause);
        if (pauseButton != null)
        {
            if (playing)
            {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else
            {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }
    /**
     * SHUFFLE keeps the current drawable and uses the accent tint. SEQUENTIAL and any other mode
     * reset the drawable and use the inactive tint.
     */
    private void updateShuffleIcon(ShuffleMode shuffleMode)
    {
        ImageButton button = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (button != null)
        {
            switch (shuffleMode)
            {
                case SEQUENTIAL:
                {
                    button.setImageDrawable(getResources().
                            getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(inactiveColor,
                            PorterDuff.Mode.SRC_IN);
                    break;
                }
                case SHUFFLE:
                {
                    button.setColorFilter(accentColor,
                            PorterDuff.Mode.SRC_IN);
                    break;
                }
                default:
                {
                    button.setImageDrawable(getResources().
                            getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(inactiveColor,
                            PorterDuff.Mode.SRC_IN);
                    break;
                }
            }
        }
    }
    private void updateRepeatIcon(RepeatMode repeatMode)
    {
        ImageView repeatModeIndicator = (ImageView)findViewById(
                R.id.indicator_repeat);
        if (repeatModeIndicator != null)
        {
            switch (repeatMode)
            {
                case OFF:
                {
                    repeatModeIndicator.setImageDrawable(getResources().
                            getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatModeIndicator.setColorFilter(inactiveColor,
                            PorterDuff.Mode.SRC_IN);
                    break;
                }
                case ONE_TRACK:
                {
                    repeatModeIndicator.setImageDrawable(getResources().
                            getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatModeIndicator.setColorFilter(accentColor,
                            PorterDuff.Mode.SRC_IN);
                    break;
                }
                case ALL_TRACKS:
                {
                    repeatModeIndicator.setImageDrawable(getResources().
                            getDrawable(R.drawable.ic_repeat_black_24dp));
                    // An ImageView keeps one color filter, so the accent SRC_IN filter set next is
                    // the one in effect.
                    repeatModeIndicator.setColorFilter(ThemeUtils.getAttributeColor(this,
                            R.attr.colorPrimary));
                    repeatModeIndicator.setColorFilter(accentColor,
                            PorterDuff.Mode.SRC_IN);
                    break;
                }
                default:
                {
                    repeatModeIndicator.setImageDrawable(getResources().
                            getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatModeIndicator.setColorFilter(inactiveColor,
                            PorterDuff.Mode.SRC_IN);
                    break;
                }
            }
        }
    }

    /**
     * Empty messages are skipped. The shared Toast is created once and its text replaced on each
     * call.
     */
    private void showToast(String message)
    {
        if (message == null || message.length() == 0) return;
        if (toast == null)
        {
            toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
        }
        if (toast != null)
        {
            toast.setText(message);
            toast.show();
        }
    }
    /**
     * Text views are found lazily and cached. onStop does not clear these two fields.
     */
    private void setTotalTime(String time)
    {
        if (totalTimeView == null)
            totalTimeView = (TextView)findViewById(R.id.time_total);
        if (totalTimeView != null)
        {
            totalTimeView.setText(time);
        }
    }
    private void setCurrentTime(String time)
    {
        if (currentTimeView == null)
            currentTimeView = (TextView)findViewById(R.id.time_current);
        if (currentTimeView != null)
        {
            currentTimeView.setText(time);
        }
    }
    /**
     * statusText is recorded even when the title view is missing, so later comparisons and saved
     * state still see it.
     */
    private void setTrackTitle(String title)
    {
        statusText = title;
        if (trackTitleView == null)
            trackTitleView = (TextView)findViewById(R.id.track_title);
        if (trackTitleView != null)
        {
            trackTitleView.setText(title);
        }
    }

    /**
     * True only with a bound cache service and a non-empty name whose resolved path exists on
     * disk.
     */
    private boolean isCachedFileOnStorage(String fileName)
    {
        return cacheService != null && fileName != null &&
                fileName.length() > 0 &&
                new File(cacheService.getFilePath(fileName)).exists();
    }

    // Brings the cache states of the playlist's items in line with playback
    final class CacheSyncTask extends AsyncTask
    {
        /**
         * Must be set before execute. doInBackground reads the activity's fields from the
         * background thread.
         */
        Audio39424 activity;

        /**
         * Redraws rows only when something changed and the task was not cancelled in the meantime.
         */
        @Override
        protected final void onPostExecute(Object o)
        {
            Boolean changed = (Boolean) o;
            if (!isCancelled() && changed && activity.recyclerView != null)
            {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected final Object doInBackground(Object[] params)
        {
            // Compares each track's cache record with the files on disk and the service's
            // playback. It updates flags and states through the cache service and reports whether
            // any record changed.
            Playlist playlist = activity.playlist;
            boolean changed = false;
            if (playlist != null && activity.cacheService != null)
            {
                boolean storageCache = CacheSettings.isCacheEnabled();
                boolean autoDownload = CacheSettings.isAutoDownloadEnabled();
                if (activity.audioService != null)
                {
                    boolean playingThisPlaylist =
                            activity.playlist.matches(activity.audioService.getPlaylist());
                    // When another playlist is playing, currentItem is AudioItem.empty(), so
                    // isSameAs matches no track.
                    AudioItem currentItem = playingThisPlaylist ?
                            activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = activity.playlist.size();
                    changed = false;
                    for (int i = 0; i < count && !isCancelled(); i++)
                    {
                        AudioItem track = activity.playlist.getItem(i);
                        if (track != null)
                        {
                            String uri = track.uri;
                            boolean isCurrent = track.isSameAs(currentItem);
                            if (activity.cacheService.isKnown(uri))
                            {
                                CacheItem cacheItem = activity.cacheService.getCacheItem(uri);
                                // A cached flag is cleared when caching is off or the file is
                                // gone.
                                if (cacheItem.cached)
                                {
                                    if (!(storageCache &&
                                            activity.isCachedFileOnStorage(cacheItem.fileName)))
                                    {
                                        activity.cacheService.setFlag(uri, false);
                                        changed = true;
                                    }
                                }
                                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                                {
                                    if (storageCache &&
                                            activity.isCachedFileOnStorage(cacheItem.fileName))
                                    {
                                        activity.cacheService.setFlag(uri, true);
                                    }
                                    else
                                    {
                                        activity.cacheService.setState(uri, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                CacheItem.CacheState state = cacheItem.state;
                                // Queued downloads start only with auto-download enabled and only
                                // for downloadable, non-live tracks.
                                if (autoDownload && state == CacheItem.CacheState.QUEUED)
                                {
                                    if (track.isDownloadable() && !track.type.isLiveStream())
                                    {
                                        activity.cacheService.downloadFile(track.uri);
                                    }
                                }
                                else if ((state == CacheItem.CacheState.PLAYING ||
                                        state == CacheItem.CacheState.STREAMING) &&
                                        (!playingThisPlaylist || !isCurrent))
                                {
                                    activity.cacheService.setState(uri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // The current track gets STREAMING or PLAYING while the service plays,
                            // and PAUSED while paused. In any other state it is skipped without
                            // counting as a change.
                            if (playingThisPlaylist && isCurrent)
                            {
                                if (activity.audioService.isPlaying())
                                {
                                    if (activity.audioService.isStreaming())
                                    {
                                        activity.cacheService.setState(uri, CacheItem.CacheState.STREAMING);
                                    }
                                    else
                                    {
                                        activity.cacheService.setState(uri, CacheItem.CacheState.PLAYING);
                                    }
                                }
                                else
                                {
                                    if (!activity.audioService.isPaused())
                                    {
                                        continue;
                                    }
                                    activity.cacheService.setState(uri, CacheItem.CacheState.PAUSED);
                                }
                                changed = true;
                            }
                        }
                    }
                }
                else
                {
                    // Without a service only the cached flags are reconciled. No playback states
                    // are touched.
                    int count = activity.playlist.size();
                    changed = false;
                    for (int i = 0; i < count && !isCancelled(); i++)
                    {
                        AudioItem track = activity.playlist.getItem(i);
                        if (track != null)
                        {
                            String uri = track.uri;
                            if (activity.cacheService.isKnown(uri))
                            {
                                CacheItem cacheItem = activity.cacheService.getCacheItem(uri);
                                if (cacheItem.cached)
                                {
                                    // A cached file that is still present needs no change and is
                                    // skipped.
                                    if (storageCache &&
                                            activity.isCachedFileOnStorage(cacheItem.fileName))
                                    {
                                        continue;
                                    }
                                    activity.cacheService.setFlag(uri, false);
                                }
                                else
                                {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED)
                                    {
                                        continue;
                                    }
                                    if (storageCache &&
                                            activity.isCachedFileOnStorage(cacheItem.fileName))
                                    {
                                        activity.cacheService.setFlag(uri, true);
                                    }
                                    else
                                    {
                                        activity.cacheService.setState(uri, CacheItem.CacheState.NONE);
                                    }
                                }
                                changed = true;
                            }
                        }
                    }
                }
            }
            else if (activity.playlist != null)
            {
                AudioCacheService service = activity.cacheService;
            }
            // The boolean is boxed into the Boolean that onPostExecute unboxes.
            return changed;
        }

        /**
         * AsyncTask calls this instead of onPostExecute after cancellation, so a cancelled sync
         * never redraws the list.
         */
        @Override
        protected final void onCancelled()
        {
        }
    }
}

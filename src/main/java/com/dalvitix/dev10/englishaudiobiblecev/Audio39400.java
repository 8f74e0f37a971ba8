/*
 * Presents one playlist of audio tracks as a scrolling list with transport controls, a seek bar
 * and shuffle and repeat indicators, and drives playback by binding to AudioService and sending it
 * action intents. The playlist is either built at once from four resource arrays or, when those
 * arrays make it expandable, loaded, expanded and saved by Audio39400_PlaylistManager, whose
 * results come back as local broadcasts to PlaylistManagerReceiver. AudioServiceReceiver and the
 * bound-service callback keep the seek bar, times, title and play/pause buttons in step with the
 * service, but only while the service holds the same playlist as this screen. Binding and receiver
 * registration happen in onStart and are undone in onStop, and shuffle and repeat choices persist
 * in shared preferences and are pushed to both this screen's playlist and the service's. Row
 * context menus lead to a track-info dialog, sharing, cache actions, and a chain of write-settings
 * and storage permission steps that ends in setSound.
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
 * Serves as the click listener for the control buttons and as the PlaylistAdapter's row-click and
 * context-menu callback, so the adapter reports a row index and this class maps it onto the
 * playlist.
 */
public class Audio39400 extends AndromoActivity
        implements
        View.OnClickListener,
        PlaylistAdapter.ContextMenuCreator,
        PlaylistAdapter.ItemClickListener {

    /**
     * Resource-driven hooks that the AndromoActivity base class calls to obtain its activity list,
     * title and content layout.
     */
    @Override
    public final String[] getActivityClasses() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected final String getActivityTitle() {
        return getString(R.string.Audio39400_activity_title);
    }

    @Override
    protected final void setContentLayout() {
        setContentView(R.layout.audio_main);
    }

    // Receivers

    private LocalBroadcastManager localBroadcastManager;
    /**
     * These receivers are non-null only between onStart and onStop; onStart registers one only
     * when its field is null, and onStop unregisters and clears it, so registrations do not pile
     * up across start and stop cycles.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * Cancelled with interruption and cleared in onStop, so a background pass over the playlist
     * does not outlive the visible screen.
     */
    private CacheSyncTask cacheSyncTask;

    // use this broadcaster to receive events from AudioService
    public class AudioServiceReceiver
            extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            // State, position and title broadcasts are dropped when the service holds a playlist
            // other than this screen's, so playback started elsewhere leaves this seek bar and
            // title alone.
            if (!isPlaylistActive())
                return;

            if ("com.dalvitix.dev10.englishaudiobiblecev.broadcast.STATE_CHANGED".equals(action)) {
                final String stateName = intent.getStringExtra("com.dalvitix.dev10.englishaudiobiblecev.extra.STATE");
                intent.getIntExtra("com.dalvitix.dev10.englishaudiobiblecev.extra.PLAYER_TYPE", 0);
                // valueOf throws IllegalArgumentException when the extra does not name a
                // PlaybackState constant and NullPointerException when the extra is absent, so the
                // service must send an exact constant name.
                final AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(
                        stateName);
                switch (state) {
                    // While buffering, the service's now-playing text is shown, the pause button
                    // replaces play and the seek bar reads zero; startTitleBlink here stops any
                    // blinking and makes the current-time label visible.
                    case Preparing:
                        if (audioService != null)
                            setTrackTitle(audioService.getNowPlayingText());
                        updatePlayPauseButtons(true);
                        startTitleBlink();
                        // show 0:00 while buffering
                        if (seekBar != null)
                            seekBar.setProgress(0);
                        setCurrentTime("0:00");

                        break;
                    case Playing:
                        // refreshPlaybackViews re-reads duration and position and schedules
                        // progressUpdater, which then moves the seek bar once a second while the
                        // service keeps playing.
                        refreshPlaybackViews();
                        updatePlayPauseButtons(true);
                        startTitleBlink();
                        break;
                    case Paused:
                        updatePlayPauseButtons(false);
                        // Of the states handled in this switch, only Paused starts the blinker,
                        // which flashes the current-time label until a later state calls
                        // startTitleBlink to stop it.
                        if (titleBlinker != null)
                            titleBlinker.start();
                        break;
                    case Stopped:
                        resetSeekBar();
                        updatePlayPauseButtons(false);
                        startTitleBlink();
                        // On stop the title is blanked unless it already shows the no-track text;
                        // statusText mirrors the title view, so the comparison keeps that
                        // placeholder from being wiped.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                            setTrackTitle("");   // make sure player title is reset
                        break;
                    default:
                        break;
                }
                // Row appearance depends on playback state, so every state change redraws the
                // whole list; recyclerView is read without a null check and is assigned in
                // onCreate.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();

            } else if ("com.dalvitix.dev10.englishaudiobiblecev.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // The position goes straight into the seek bar, so it has to be in the same
                    // unit as the maximum that refreshPlaybackViews sets from getDuration.
                    int pos = intent.getIntExtra("com.dalvitix.dev10.englishaudiobiblecev.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(pos);
                    setCurrentTime(TimeFormatter.format(pos));
                }
            } else if ("com.dalvitix.dev10.englishaudiobiblecev.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String title = intent.getStringExtra("com.dalvitix.dev10.englishaudiobiblecev.extra.NOW_PLAYING_TEXT");
                // A missing or empty title becomes the no-track text. A real title is replaced by
                // an empty string when the service reports Stopped and the current title is not
                // the no-track text, so a stopped player does not keep showing a stale track name.
                if (title == null || title.length() == 0) {
                    title = getString(R.string.no_track);
                } else {
                    if (audioService != null)
                        if (audioService.getState() == AudioService.PlaybackState.Stopped)
                            if (statusText != null && !statusText.equals(
                                    getString(R.string.no_track)))
                                title = "";
                }
                setTrackTitle(title);
            } else if ("com.dalvitix.dev10.englishaudiobiblecev.broadcast.ERROR".equals(action)) {
                final String error = intent.getStringExtra("com.dalvitix.dev10.englishaudiobiblecev.extra.ERROR_MESSAGE");
                // The error text goes through setTrackTitle, so statusText holds it;
                // refreshPlaybackViews later replaces it only when titleView is null, statusText
                // is null, or statusText equals the no-track text.
                if (error != null)
                    setTrackTitle(error);
            }
        }
    }

    // receives results from SetRingtoneService
    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            if ("com.dalvitix.dev10.englishaudiobiblecev.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.dalvitix.dev10.englishaudiobiblecev.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * Handles the manager's replies: a loaded or expanded playlist replaces this screen's playlist
     * and is handed to the service, a not-loaded reply falls back to expanding from resources, and
     * an expansion error stops the refresh spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            // Has to be decided before the playlist field is replaced below, because it compares
            // the service's playlist with the playlist this screen showed before the reply
            // arrived; a service with no playlist also counts as current.
            boolean isPlaylistCurrent = false;

            if ("com.dalvitix.dev10.englishaudiobiblecev.Audio39400.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                if (audioService != null) {
                    Playlist oldPlaylist = audioService.getPlaylist();
                    if (oldPlaylist == null || oldPlaylist.isSamePlaylist(
                            Audio39400.this.playlist))
                        isPlaylistCurrent = true;
                }
                // The loaded playlist carries whatever modes it was saved with; reading the modes
                // from preferences first and writing them onto it makes the user's latest shuffle
                // and repeat choices win.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                // The manager publishes its result through this static holder rather than through
                // the intent, so the broadcast only signals that a playlist is ready; null here
                // leaves the current playlist in place and skips every step below.
                Playlist currentlyLoadedPlaylist = Audio39400_PlaylistManager.getCurrentPlaylist();
                if (currentlyLoadedPlaylist != null) {
                    Audio39400.this.playlist = currentlyLoadedPlaylist;
                    Audio39400.this.playlist.repeatMode = repeatMode;
                    Audio39400.this.playlist.shuffleMode = shuffleMode;
                    // syncServicePlaylist copies the service's current track index and player
                    // state into the new playlist before the adapter and icons are refreshed from
                    // it.
                    syncServicePlaylist(Audio39400.this.playlist);
                    refreshAdapter();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    // Persisting right after a load writes the playlist back with the modes just
                    // applied to it.
                    savePlaylist();
                    // isPlaylistCurrent can become true only when audioService was non-null above,
                    // which is what lets this call go without its own null check.
                    if (isPlaylistCurrent) {
                        audioService.setPlaylist(playlist);
                        audioService.retryCount = 0;
                    }
                    refreshPlaybackViews();
                    // A paused session of this playlist restarts the blinker here, because
                    // refreshPlaybackViews does not start it.
                    if (audioService != null && isPlaylistActive()) {
                        AudioService.PlaybackState state = audioService.getState();
                        if (state == AudioService.PlaybackState.Paused) {
                            if (titleBlinker != null)
                                titleBlinker.start();
                        }
                    }
                }
            } else if ("com.dalvitix.dev10.englishaudiobiblecev.Audio39400.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No saved playlist could be used, so one is rebuilt from the resource arrays;
                // that expansion ends in a PLAYLIST_EXPANDED broadcast handled below.
                expandPlaylist();
            } else {
                // Same replacement steps as PLAYLIST_LOADED but without a save, since
                // expandPlaylist already asks the manager to save after expanding; the spinner
                // stops whether or not a playlist was published.
                if ("com.dalvitix.dev10.englishaudiobiblecev.Audio39400.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                    if (audioService != null) {
                        Playlist oldPlaylist = audioService.getPlaylist();
                        if (oldPlaylist == null || oldPlaylist.isSamePlaylist(
                                Audio39400.this.playlist))
                            isPlaylistCurrent = true;
                    }
                    Playlist.RepeatMode repeatMode = getRepeatMode();
                    Playlist.ShuffleMode shuffleMode = getShuffleMode();
                    Playlist currentlyLoadedPlaylist = Audio39400_PlaylistManager.getCurrentPlaylist();
                    if (currentlyLoadedPlaylist != null) {
                        Audio39400.this.playlist = currentlyLoadedPlaylist;
                        Audio39400.this.playlist.repeatMode = repeatMode;
                        Audio39400.this.playlist.shuffleMode = shuffleMode;
                        syncServicePlaylist(Audio39400.this.playlist);
                        refreshAdapter();
                        updateShuffleIcon(getShuffleMode());
                        updateRepeatIcon(getRepeatMode());
                        if (isPlaylistCurrent) {
                            audioService.setPlaylist(playlist);
                            audioService.retryCount = 0;
                        }
                    }
                    stopRefreshAnimation();
                } else if ("com.dalvitix.dev10.englishaudiobiblecev.Audio39400.PlaylistManager.broadcast.ERROR".equals(action)) {
                    // This local shadows the statusText field that holds the player title; the
                    // field is not touched here.
                    String statusText = intent.getStringExtra(
                            "com.dalvitix.dev10.englishaudiobiblecev.PlaylistManager.extra.STATUS");
                    if (statusText != null) {
                        // Only ERROR_EXPANDING does anything, because expansion is the one manager
                        // operation that starts the spinner; a status string naming no
                        // PlaylistStatus constant makes valueOf throw.
                        PlaylistStatus status = PlaylistStatus.valueOf(statusText);
                        switch (status) {
                            case ERROR_LOADING:
                                break;
                            case ERROR_EXPANDING:
                                stopRefreshAnimation();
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

    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Reconciles the cache service's record for each playlist item with the files on disk and with
     * what the audio service is doing, off the UI thread. The result is a Boolean meaning some
     * record was changed, and onPostExecute redraws the list when it is true. owner is not set by
     * a constructor and must be assigned before execute, since doInBackground dereferences it at
     * once.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio39400 owner;

        @Override
        protected final Object doInBackground(Object[] params) {
            Playlist playlist = owner.playlist;
            int count;
            boolean hasMissingFiles = false;

            // Nothing is checked unless both a playlist and a bound cache service exist; the task
            // then returns false.
            if (playlist != null && owner.audioCacheService != null) {
                boolean isCacheEnabled = CacheSettings.isCacheEnabled();
                boolean isQueueEnabled = CacheSettings.isAutoDownloadEnabled();
                if (owner.audioService != null) {
                    // The service's current item matters only when the service plays this same
                    // playlist; otherwise AudioItem.empty() is the item each row is compared
                    // against.
                    boolean audioServiceActive = owner.playlist.isSamePlaylist(
                            owner.audioService.getPlaylist());
                    AudioItem currentItem;
                    if (audioServiceActive)
                        currentItem = owner.audioService.getCurrentItem();
                    else
                        currentItem = AudioItem.empty();
                    count = owner.playlist.size();
                    for (int i = 0; i < count; ++i) {
                        // Checked once per item, so cancel(true) from onStop ends the pass between
                        // items.
                        if (isCancelled())
                            break;
                        AudioItem audioItem = owner.playlist.getItem(i);
                        if (audioItem != null) {
                            String itemUrl = audioItem.uri;
                            boolean isCurrentItem = audioItem.isSameAs(currentItem);

                            if (owner.audioCacheService.isKnown(itemUrl)) {
                                CacheItem cacheItem = owner.audioCacheService.getCacheItem(itemUrl);
                                // An entry flagged as cached loses the flag when caching is off in
                                // CacheSettings or its file is gone; with caching disabled, for
                                // example, every known entry flagged as cached is cleared on the
                                // next pass.
                                if (cacheItem.cached) {
                                    boolean fileMissing = true;
                                    if (isCacheEnabled && owner.isCachedFile(cacheItem.fileName))
                                        fileMissing = false;
                                    if (fileMissing) {
                                        hasMissingFiles = true;
                                        owner.audioCacheService.setFlag(itemUrl, false);
                                    }
                                } else {
                                    // An unflagged entry in DOWNLOADED state is reset to NONE when
                                    // its file is unavailable, or flagged as cached when the file
                                    // exists; both branches mark the result as changed.
                                    if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                        boolean fileMissing = true;
                                        if (isCacheEnabled && owner.isCachedFile(cacheItem.fileName))
                                            fileMissing = false;
                                        if (fileMissing) {
                                            hasMissingFiles = true;
                                            owner.audioCacheService.setState(itemUrl,
                                                    CacheItem.CacheState.NONE);
                                        } else {
                                            hasMissingFiles = true;
                                            owner.audioCacheService.setFlag(itemUrl, true);
                                        }
                                    }
                                }
                                CacheItem.CacheState state = cacheItem.state;
                                // With auto-download enabled in CacheSettings, queued entries
                                // start downloading here, except items that are not downloadable
                                // and live streams.
                                if (isQueueEnabled && state == CacheItem.CacheState.QUEUED) {
                                    if (audioItem.isDownloadable()) {
                                        if (!audioItem.type.isLiveStream())
                                            owner.audioCacheService.downloadFile(audioItem.uri);
                                    }
                                } else if (state == CacheItem.CacheState.PLAYING
                                        || state == CacheItem.CacheState.STREAMING) {
                                    if (!isCurrentItem || !audioServiceActive) {
                                        hasMissingFiles = true;
                                        owner.audioCacheService.setState(itemUrl,
                                                CacheItem.CacheState.STOPPED);
                                    }
                                }
                            }
                            // The service's current item then receives STREAMING, PLAYING or
                            // PAUSED to match the service; a stopped current item keeps whatever
                            // state the earlier steps left.
                            if (audioServiceActive) {
                                if (isCurrentItem) {
                                    if (owner.audioService.isPlaying()) {
                                        if (owner.audioService.isStreaming())
                                            owner.audioCacheService.setState(itemUrl,
                                                    CacheItem.CacheState.STREAMING);
                                        else
                                            owner.audioCacheService.setState(itemUrl,
                                                    CacheItem.CacheState.PLAYING);
                                        hasMissingFiles = true;
                                    } else if (owner.audioService.isPaused()) {
                                        owner.audioCacheService.setState(itemUrl,
                                                CacheItem.CacheState.PAUSED);
                                        hasMissingFiles = true;
                                    }
                                }
                            }
                        }
                    }
                } else {
                    // no audio service
                    count = owner.playlist.size();
                    for (int i = 0; i < count; ++i) {
                        if (isCancelled())
                            break;
                        AudioItem audioItem = owner.playlist.getItem(i);
                        if (audioItem != null) {
                            String itemUrl = audioItem.uri;
                            if (owner.audioCacheService.isKnown(itemUrl)) {
                                CacheItem cacheItem = owner.audioCacheService.getCacheItem(itemUrl);
                                if (cacheItem.cached) {
                                    boolean fileMissing = true;
                                    if (isCacheEnabled && owner.isCachedFile(cacheItem.fileName))
                                        fileMissing = false;
                                    if (fileMissing) {
                                        hasMissingFiles = true;
                                        owner.audioCacheService.setFlag(itemUrl, false);
                                    }
                                } else {
                                    if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                        boolean fileMissing = true;
                                        if (isCacheEnabled && owner.isCachedFile(cacheItem.fileName))
                                            fileMissing = false;
                                        if (fileMissing) {
                                            hasMissingFiles = true;
                                            owner.audioCacheService.setState(itemUrl,
                                                    CacheItem.CacheState.NONE);
                                        } else {
                                            hasMissingFiles = true;
                                            owner.audioCacheService.setFlag(itemUrl, true);
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            } else if (owner.playlist != null) {
                AudioCacheService audioCacheService = owner.audioCacheService; // no cache service
            }
            return new Boolean(hasMissingFiles);
        }

        @Override
        protected final void onCancelled() {

        }

        @Override
        protected final void onPostExecute(Object result) {
            // Unboxes the Boolean returned by doInBackground; the result of a cancelled task is
            // ignored so a stopped screen is not redrawn.
            final boolean hasMissingFiles = (Boolean)result;
            if (!isCancelled()) {
                if (hasMissingFiles) {
                    // if some cache entries were changed, refresh the UI
                    if (owner.recyclerView != null) {
                        RecyclerView.Adapter adapter = owner.recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }

    protected LinearLayoutManager layoutManager;
    private Playlist playlist;
    private String statusText;
    /**
     * Passed to PlaybackLabels.getLabel to build the fallback share text when no track text is
     * available.
     */
    int nowPlayingIndex = -1;
    private View trackInfoView;
    /**
     * Set in onRetainCustomNonConfigurationInstance and reset in onPause.
     */
    private boolean configurationChanging;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView titleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    protected RecyclerView recyclerView;
    /**
     * Hold the sound type (1 ringtone, 2 notification, 3 alarm) and the row index across the
     * write-settings screen and the permission request; -1 in either means nothing is pending.
     */
    private int pendingPermissionType = -1;
    private int pendingPermissionItem = -1;
    /**
     * Re-read from PodcastPreferences on every onStart.
     */
    private PlayerType streamType = PlayerType.STREAM;
    private int controlsBackgroundColor;
    private Toast statusToast = null;
    /**
     * Replaced in applyColors once a toolbar theme resolves or applyThemeColors supplies a color;
     * the shuffle and repeat indicators use secondaryColor and the other controls accentColor.
     */
    private int accentColor = -536870913;
    private int secondaryColor = -536870913;
    private AudioService audioService;
    /**
     * serviceBound turns true in onServiceConnected, while bindingStarted is set as soon as
     * bindService is called, so onStart does not bind again in the gap before the connection
     * arrives; onStop resets both after unbinding.
     */
    private boolean serviceBound = false;
    private boolean bindingStarted = false;
    /**
     * These switches decide which entries onCreateItemContextMenu adds and which selections
     * onContextItemSelected acts on.
     */
    private boolean ringtoneEnabled = false;
    private boolean notificationSoundEnabled = false;
    private boolean alarmSoundEnabled = false;
    private boolean shareEnabled = true;
    private boolean shareInActionBar = true;
    private MenuItem refreshMenuItem;
    /**
     * Records a refresh spinner requested before the refresh menu item existed;
     * onCreateOptionsMenu starts the spinner once it has found the item.
     */
    private boolean startProgressWhenReady;
    /**
     * Keeps the refresh entry in the options menu; saved in the instance state so a recreated
     * screen keeps it.
     */
    private boolean needRefreshAction;
    boolean showingTrackInfo;
    /**
     * True when the resource arrays describe a playlist that the manager must expand; it selects
     * the load, expand and save paths in onCreate, onRestart and onStop.
     */
    private boolean playlistExpandable;
    private boolean titleBlinkOn = false;
    /**
     * Created with the activity on the main thread, so runnables posted to it run there.
     */
    private final Handler uiHandler = new Handler();
    private int displayRotation = -1;
    /**
     * Requests to start playback once the service is available: autoPlayTrackIndex comes from the
     * launching intent's AutoPlayTrack extra and pendingAutoPlay asks for track 0; whichever path
     * acts first clears both.
     */
    private boolean pendingAutoPlay;
    private int autoPlayTrackIndex = -1;
    private TrackInfoTask trackInfoLoader;

    private static boolean sharedPrefsDone = true;
    /**
     * Static, so shared by every instance of this screen; isHelperEnabled consults it with the key
     * "none".
     */
    private static AndromoActivity.ActivityHelper adManager = new AndromoActivity.ActivityHelper();

    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            // The binder exposes the service through a reference read with get(); the null checks
            // below allow for it returning null.
            ServiceBinder binder = (ServiceBinder) service;
            audioService = (AudioService) binder.service.get();
            serviceBound = true;
            // Views are refreshed before the playlist handoff, so isPlaylistActive inside it sees
            // the service's playlist as it was before this connection.
            refreshPlaybackViews();
            if (audioService != null) {
                if (isPlaylistActive()) {
                    if (audioService.getState() == AudioService.PlaybackState.Paused) {
                        if (titleBlinker != null)
                            titleBlinker.start();
                    }
                }
            }
            if (playlist != null && audioService != null) {
                Playlist currentPlaylist = audioService.getPlaylist();
                // A service with no playlist or an empty one receives this one with auto-play off;
                // if it already holds the same playlist, this screen adopts the service's instance
                // and hands it to the adapter so both share one current index and order.
                if (currentPlaylist == null || currentPlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.retryCount = 0;
                    audioService.setAutoPlay(false);
                } else if (playlist.isSamePlaylist(currentPlaylist)) {
                    // take over the service's copy of the playlist
                    playlist = currentPlaylist;
                    audioService.retryCount = 0;
                    audioService.setAutoPlay(false);
                    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.setPlaylist(currentPlaylist);
                }
                // Auto-play waits for the connection because playTrack sends nothing without
                // audioService; an index from the intent wins over pendingAutoPlay, and both are
                // cleared once used.
                if (autoPlayTrackIndex >= 0) {
                    playTrack(autoPlayTrackIndex);
                    autoPlayTrackIndex = -1;
                    pendingAutoPlay = false;
                } else {
                    if (pendingAutoPlay) {
                        playTrack(0);
                        pendingAutoPlay = false;
                    }
                }
            }
            updateShuffleIcon(getShuffleMode());
            updateRepeatIcon(getRepeatMode());
        }
        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared; audioService keeps its reference until onDestroy.
            serviceBound = false;
        }
    };

    private boolean cacheServiceBound;

    private AudioCacheService audioCacheService;

    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            audioCacheService = (AudioCacheService) binder.service.get();
            cacheServiceBound = true;

            audioCacheService.loadAndMerge("audio_cache.dat");
            audioCacheService.selectCacheFile("Audio39400_cache.dat");
        }
        @Override
        public final void onServiceDisconnected(ComponentName name) {
            cacheServiceBound = false;
            // trackInfoLoader is cleared together with the cache binding.
            trackInfoLoader = null;
        }
    };

    /**
     * Each tick flips the current-time label between visible and invisible; startTitleBlink stops
     * the timer and leaves the label visible, and the null check covers ticks before the label has
     * been looked up.
     */
    private BlinkTimer titleBlinker = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView == null)
                return;
            if (titleBlinkOn)
                currentTimeView.setVisibility(View.VISIBLE);
            else
                currentTimeView.setVisibility(View.INVISIBLE);
            titleBlinkOn = !titleBlinkOn;
        }
    });

    /**
     * Reschedules itself one second later only while the service reports playing, so it ends by
     * itself after pause or stop; a position of -1 sets the time label back to 0:00.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService == null)
                return;
            if (seekBar == null)
                return;
            int pos = audioService.getCurrentPosition();
            if (pos != -1) {
                seekBar.setProgress(pos);
                setCurrentTime(TimeFormatter.format(pos));
            } else {
                seekBar.setProgress(pos);
                setCurrentTime("0:00");
            }
            if (audioService.isPlaying())
                seekBar.postDelayed(this, 1000);
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        Intent intent;
        ViewStub stub;
        View view;
        boolean mustShowTrackInfo;

        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setActivityTitle(R.string.Audio39400_activity_title);

        // setInflatedId(View.NO_ID) lets the inflated controls keep the id given in their own
        // layout instead of taking a new one; an inflation that returns null hides the stub.
        stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);
            view = stub.inflate();
            if (view == null)
                stub.setVisibility(View.GONE);
        }
        // Play and pause are cached in fields so updatePlayPauseButtons can toggle them later; the
        // other controls only need their click listener.
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null)
            playButton.setOnClickListener(this);
        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null)
            pauseButton.setOnClickListener(this);
        ImageButton button = (ImageButton) findViewById(R.id.prev);
        if (button != null)
            button.setOnClickListener(this);
        ImageButton button1 = (ImageButton) findViewById(R.id.next);
        if (button1 != null)
            button1.setOnClickListener(this);
        ImageButton button2 = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (button2 != null)
            button2.setOnClickListener(this);
        ImageButton button3 = (ImageButton) findViewById(R.id.indicator_repeat);
        if (button3 != null)
            button3.setOnClickListener(this);

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        // use a linear layout manager
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // load saved values if available
        if (savedInstanceState != null) {
            // Restored values take over after recreation; a pending track-info request forces
            // mustShowTrackInfo so the playlist below is reloaded regardless of its age.
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            mustShowTrackInfo = showingTrackInfo;
            lastInvalidHtml = savedInstanceState.getString("LastBad7Html");
            pendingAudioItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingAudioItem != null)
                mustShowTrackInfo = true;
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            // Restoring statusText through setTrackTitle puts a title or error message back on
            // screen before the service reconnects.
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            mustShowTrackInfo = false;
        }

        // to start playing a playlist item, the track index is passed via intent
        intent = getIntent();
        // Read only on first creation, so a rotation does not start the requested track again.
        if (intent != null && savedInstanceState == null) {
            autoPlayTrackIndex = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        pendingAutoPlay = false;

        // While the manager is idle, expandable playlists are requested from it and others are
        // built at once; if it is busy, its broadcast delivers the playlist once onStart has
        // registered the receiver.
        if (!Audio39400_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio39400_track_types,
                    R.array.Audio39400_track_files);
            if (playlistExpandable) {
                // 1000 * 60 * 60 * 24 = 86,400,000 ms is passed to the manager as the age limit
                // for the saved playlist; it drops to 0 below while track info is being shown.
                long maxAgeMillis = 1000 * 60 * 60 * 24; // 24 hours
                // An already pending refresh action is kept; otherwise the flag follows
                // expandability.
                if (needRefreshAction)
                    ; // already pending
                else
                    needRefreshAction = playlistExpandable;
                // reload regardless of age while track info is being shown
                if (showingTrackInfo || mustShowTrackInfo)
                    maxAgeMillis = 0;
                loadPlaylist(maxAgeMillis);
            } else {
                // A non-expandable playlist comes straight from the four resource arrays with the
                // user's saved modes and this class's name as owner, and refreshAdapter shows it
                // immediately.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.name = "Audio39400/playlist_341947_214224_39400";
                Playlist.PlaylistBuilder resourceBuilder = builder
                        .addTracks(this,
                                R.array.Audio39400_track_files,
                                R.array.Audio39400_track_titles,
                                R.array.Audio39400_track_descriptions,
                                R.array.Audio39400_track_types);
                resourceBuilder.loadMode = Playlist.LoadMode.AUTOMATIC;
                resourceBuilder.shuffleMode = getShuffleMode();
                resourceBuilder.repeatMode = getRepeatMode();
                resourceBuilder.ownerClassName = getClass().getName();
                playlist = resourceBuilder.build();
                refreshAdapter();
            }
        } else {
            // Only a fresh start recomputes expandability, because after recreation the saved flag
            // already stands; the spinner shows an expansion that is still running.
            if (savedInstanceState == null)
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio39400_track_types,
                        R.array.Audio39400_track_files);
            // show progress while the PlaylistManager is expanding the playlist
            if (Audio39400_PlaylistManager.isExpanding(this))
                startRefreshAnimation();
        }

        // Hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        Display disp = ((WindowManager) getSystemService(Context.WINDOW_SERVICE))
                .getDefaultDisplay();
        if (disp != null)
            displayRotation = disp.getRotation();

        // -1 means no explicit color, so applyColors derives the accent from the toolbar theme.
        applyColors(-1);
    }

    /**
     * Takes accentColor from the given color or, for -1, from the toolbar theme's foreground, then
     * derives secondaryColor from it through the same theme. With -1 and no toolbar theme, the
     * previous accentColor is kept. Play, pause, previous, next and the time and title texts take
     * the accent; the shuffle and repeat indicators take the secondary color.
     */
    private void applyColors(int primaryColor) {
        Context context;

        if (primaryColor == -1) {   // check if the color is set
            int toolbarThemeResId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            if (toolbarThemeResId != 0) {
                context = ThemeUtils.getThemedContext(this, toolbarThemeResId);
                accentColor = ThemeUtils.getForegroundColor(context);
            }
        } else
            accentColor = primaryColor;

        secondaryColor = accentColor;
        int toolbarThemeResId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        if (toolbarThemeResId != 0) {
            context = ThemeUtils.getThemedContext(this, toolbarThemeResId);
            secondaryColor = ThemeUtils.getSecondaryColor(context, accentColor);
        }

        ImageView imageView = (ImageView) findViewById(R.id.play);
        if (imageView != null)
            imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        imageView = (ImageView) findViewById(R.id.pause);
        if (imageView != null)
            imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null)
            textView.setTextColor(accentColor);
        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null)
            textView.setTextColor(accentColor);
        imageView = (ImageView) findViewById(R.id.prev);
        if (imageView != null)
            imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        imageView = (ImageView) findViewById(R.id.next);
        if (imageView != null)
            imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        imageView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (imageView != null)
            imageView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        imageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageView != null)
            imageView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        textView = (TextView) findViewById(R.id.time_total);
        if (textView != null)
            textView.setTextColor(accentColor);
    }

    /**
     * An activityColor of -1 leaves the controls' background unchanged; the primary color is
     * always passed on to applyColors.
     */
    @Override
    protected final void applyThemeColors(int activityColor, int primaryColor) {
        if (activityColor != -1) {
            controlsBackgroundColor = activityColor;
            LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
            if (layout != null)
                layout.setBackgroundColor(controlsBackgroundColor);
        }
        applyColors(primaryColor);
    }

    @Override
    protected final String getActivityType() {
        return "Audio";
    }

    /**
     * Yields "audio_event", the lowercased activity type with a suffix.
     */
    private String getEventName() {
        return getActivityType().toLowerCase() + "_event";
    }

    @Override
    protected final boolean isHelperEnabled() {
        return adManager.isEnabled(this, "none");
    }

    @Override
    protected void onStart() {
        super.onStart();

        IntentFilter filter;

        // The player type preference is read again on each start.
        streamType = PodcastPreferences.getPlayerType(this);

        // bind service here - unbind in onStop
        if (!serviceBound && !bindingStarted) {
            bindingStarted = true;
            Intent intent = new Intent("com.dalvitix.dev10.englishaudiobiblecev.audio.action.START", null, this,
                    AudioService.class);
            intent.putExtra("com.dalvitix.dev10.englishaudiobiblecev.extra.PLAYER_TYPE", 0);
            bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
        }

        // create audio event receiver to get updates from audio service
        if (audioServiceReceiver == null) {
            filter = new IntentFilter("com.dalvitix.dev10.englishaudiobiblecev.broadcast.STATE_CHANGED");
            filter.addAction("com.dalvitix.dev10.englishaudiobiblecev.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.dalvitix.dev10.englishaudiobiblecev.broadcast.POSITION_CHANGED");
            filter.addAction("com.dalvitix.dev10.englishaudiobiblecev.broadcast.TRACK_CHANGED");
            filter.addAction("com.dalvitix.dev10.englishaudiobiblecev.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null)
                localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
        }

        if (setRingtoneReceiver == null) {
            filter = new IntentFilter("com.dalvitix.dev10.englishaudiobiblecev.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.dalvitix.dev10.englishaudiobiblecev.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null)
                localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
        }

        if (playlistManagerReceiver == null) {
            filter = new IntentFilter("com.dalvitix.dev10.englishaudiobiblecev.Audio39400.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.dalvitix.dev10.englishaudiobiblecev.Audio39400.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.dalvitix.dev10.englishaudiobiblecev.Audio39400.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.dalvitix.dev10.englishaudiobiblecev.Audio39400.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.dalvitix.dev10.englishaudiobiblecev.Audio39400.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null)
                localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
        }

        // initialize playback views in case service is already running
        refreshPlaybackViews();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // A restarted screen with an expandable playlist re-reads the manager's status: EXPANDED
        // triggers a fresh expansion and SAVED a load with a 24-hour (86,400,000 ms) limit, while
        // other statuses leave the playlist as it is.
        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus playlistStatus = Audio39400_PlaylistManager.readStatus(this);
            if (playlistStatus == PlaylistStatus.EXPANDED)
                expandPlaylist();
            else if (playlistStatus == PlaylistStatus.SAVED)
                loadPlaylist(86400000); // 24 hours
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
        // leaving app, e.g., because home pressed
    }

    @Override
    protected void onPause() {
        super.onPause();
        // The list position is saved on each pause so refreshAdapter can scroll back to it.
        saveListPosition();
        configurationChanging = false;
    }

    @Override
    public final void refreshAds() {
        super.refreshAds();
        AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    protected void onStop() {
        super.onStop();

        // if the list is expandable, save the playlist
        if (playlistExpandable) {
            // Saving is skipped while the manager reports a save or an expansion in progress.
            if (Audio39400_PlaylistManager.isSavingOrExpanding(this))
                ; // do not save if an operation is currently active
            else
                savePlaylist();
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // unbind audio service
        if (serviceBound) {
            unbindService(serviceConnection);
            serviceBound = false;
            bindingStarted = false;
        }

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

        // Dropping these cached views makes refreshPlaybackViews and setTrackTitle look them up
        // afresh after a restart.
        titleView = null;
        seekBar = null;

        stopRefreshAnimation();
    }

    @Override
    protected void onDestroy() {

        // Cancels a running track-info load and clears the references the dialog code reads; the
        // blinker is stopped together with the activity.
        if (infoLoadTask != null) {
            infoLoadTask.cancel(true);
            infoLoadTask = null;
        }

        pendingAudioItem = null;

        audioService = null;
        titleBlinker.stop();

        super.onDestroy();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        configurationChanging = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);

        // The pending item is saved so a recreated activity still knows which track's info was
        // requested; the scroll offset is read from the live dialog only while it is showing.
        if (pendingAudioItem != null)
            savedInstanceState.putParcelable("GettingTrackInfo", pendingAudioItem);

        savedInstanceState.putString("LastBad7Html", lastInvalidHtml);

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
    protected void onRestoreInstanceState(Bundle saved) {
        super.onRestoreInstanceState(saved);
    }

    /**
     * Seeds the manager's static holder with a playlist built without tracks but carrying the
     * name, modes and owner, then asks the manager service to fill it from the four resource
     * arrays and save it to Audio39400_playlist.json. The reply comes as a PLAYLIST_EXPANDED or
     * ERROR broadcast, and the spinner started here runs until one of them stops it.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.dalvitix.dev10.englishaudiobiblecev.Audio39400.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Audio39400_PlaylistManager.class);

        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.name = "Audio39400/playlist_341947_214224_39400";
        builder.loadMode = Playlist.LoadMode.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.ownerClassName = getClass().getName();

        Audio39400_PlaylistManager.setCurrentPlaylist(builder.build());
        intent.putExtra("com.dalvitix.dev10.englishaudiobiblecev.PlaylistManager.extra.FILES_RES_ID", R.array.Audio39400_track_files);
        intent.putExtra("com.dalvitix.dev10.englishaudiobiblecev.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio39400_track_titles);
        intent.putExtra("com.dalvitix.dev10.englishaudiobiblecev.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio39400_track_descriptions);
        intent.putExtra("com.dalvitix.dev10.englishaudiobiblecev.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio39400_track_types);

        intent.putExtra("com.dalvitix.dev10.englishaudiobiblecev.PlaylistManager.extra.FILENAME", "Audio39400_playlist.json");
        intent.putExtra("com.dalvitix.dev10.englishaudiobiblecev.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);
        startRefreshAnimation();
    }

    /**
     * Creates the adapter once and afterwards only swaps its playlist, then scrolls to the
     * listIndex stored by saveListPosition. When the service is bound, a pending auto-play starts
     * only if the service is stopped, or paused on a different playlist, so a session already
     * running this playlist continues; in that branch the request is consumed whether or not
     * playback starts.
     */
    private void refreshAdapter() {
        if (recyclerView == null)
            return;
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist,
                    R.layout.audio_list_row_audio39400));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null)
                adapter.setPlaylist(playlist);
        }
        // set initial list position if there is a saved position
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null)
                layoutManager.scrollToPosition(listIndex);
        }

        if (playlist != null && audioService != null) {
            if (autoPlayTrackIndex >= 0) {
                boolean isSamePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !isSamePlaylist)) {
                    playTrack(autoPlayTrackIndex);
                }
                autoPlayTrackIndex = -1;
                pendingAutoPlay = false;
            } else if (pendingAutoPlay) {
                boolean isSamePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !isSamePlaylist)) {
                    playTrack(0);
                }
                pendingAutoPlay = false;
            }
        }
    }

    // PlaylistAdapter.ItemClickListener implementation:

    @Override
    public final void onItemClick(int index) {
        // Negative indexes are ignored before anything changes.
        if (index < 0) {
            return;
        }
        playTrack(index);

        getEventName();
        getString(R.string.Audio39400_activity_title);
        Analytics.logEvent(getActivityType(), "Play", "Audio39400");
    }

    /**
     * Marks the track current in this screen's playlist, then asks the service to play it by
     * index. The item is looked up through the adapter only to confirm the row exists. Without a
     * bound service nothing is sent, although the playlist's current index has already changed.
     */
    private void playTrack(int trackIndex) {

        if (playlist != null)
            playlist.setCurrentIndex(trackIndex);

        AudioItem audioItem;
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter != null)
            audioItem = (AudioItem) ((PlaylistAdapter) adapter).getItem(trackIndex);
        else
            audioItem = null;
        if (audioItem == null)
            return;

        if (audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.retryCount = 0;
            audioService.setAutoPlay(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this,
                    audioService.getClass());
            intent.putExtra("com.dalvitix.dev10.englishaudiobiblecev.extra.TRACK_INDEX", trackIndex);

            startService(intent);

            // titleView is cleared so the next title update looks the view up again; if the
            // binding was lost, the play intent doubles as the bind intent and onServiceConnected
            // refreshes the views.
            titleView = null;
            if (!serviceBound) {
                bindingStarted = true;
                bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
            } else {
                refreshPlaybackViews();
            }

        }
    }

    /**
     * Shuffle and repeat modes live in this named preferences file, separate from getPreferences,
     * which holds the list position and player state.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.dalvitix.dev10.englishaudiobiblecev.AudioActivity",
                MODE_PRIVATE);
    }

    /**
     * Applies the mode to the service and to this playlist, updates the icon and commits the
     * preference synchronously, then shows msg when it is non-empty; menu selections pass null and
     * stay silent.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode,
                             String msg) {
        if (audioService != null)
            audioService.setRepeatMode(repeatMode);
        if (playlist != null)
            playlist.repeatMode = repeatMode;
        updateRepeatIcon(repeatMode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if (msg != null && msg.length() > 0)
            showToast(msg);
    }

    /**
     * Reshuffles this playlist when SHUFFLE is chosen. The service's playlist is reshuffled as
     * well only when its order differs from this one, so a service list that already has this
     * order is left as shuffled above.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode,
                              String msg) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE)
                playlist.shuffle();
        }
        Playlist servicePlaylist;
        if (audioService != null)
            servicePlaylist = audioService.getPlaylist();
        else
            servicePlaylist = null;
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                boolean isDifferentPlaylist = true;
                if (playlist != null)   // only shuffle service playlist if different from this one
                    isDifferentPlaylist = !servicePlaylist.hasSameOrder(playlist);
                if (isDifferentPlaylist)
                    servicePlaylist.shuffle();
            }
        }
        updateShuffleIcon(shuffleMode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }
        if (msg != null && msg.length() > 0)
            showToast(msg);
    }

    /**
     * Reads the stored name with OFF as default; valueOf throws if the stored text names no
     * constant. The playlist, service and OFF fallbacks apply only when no preferences object is
     * returned.
     */
    private Playlist.RepeatMode getRepeatMode() {
        SharedPreferences prefs = getPrefs();
        Playlist.RepeatMode repeat = null;
        if (prefs != null) {
            String value = prefs.getString("REPEAT_MODE",
                    Playlist.RepeatMode.OFF.name());
            repeat = Playlist.RepeatMode.valueOf(value);
        }
        if (repeat == null) {
            if (playlist != null)
                repeat = playlist.repeatMode;
            else if (audioService != null)
                repeat = audioService.getRepeatMode();
            else
                repeat = Playlist.RepeatMode.OFF;
        }
        return repeat;
    }

    /**
     * Same pattern as getRepeatMode, with SEQUENTIAL as the default.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        SharedPreferences prefs = getPrefs();
        Playlist.ShuffleMode shuffle = null;
        if (prefs != null) {
            String value = prefs.getString("PLAYLIST_MODE",
                    Playlist.ShuffleMode.SEQUENTIAL.name());
            shuffle = Playlist.ShuffleMode.valueOf(value);
        }
        if (shuffle == null) {
            if (playlist != null)
                shuffle = playlist.shuffleMode;
            else if (audioService != null)
                shuffle = audioService.getShuffleMode();
            else
                shuffle = Playlist.ShuffleMode.SEQUENTIAL;
        }
        return shuffle;
    }

    private void saveListPosition() {
        if (layoutManager != null) {
            // -1 from findFirstCompletelyVisibleItemPosition, as when no row fits fully or the
            // list is empty, is stored as 0; the playlist's player state and current index go into
            // the same commit.
            int firstVisibleItem = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVisibleItem == -1)
                firstVisibleItem = 0;

            // store list position so it can be restored
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", firstVisibleItem);

                    // update playlist/player state
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    // Options menu

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The share action goes into the action bar when shareInActionBar is set and is removed
        // otherwise. The refresh item is kept only when needRefreshAction is true, and a spinner
        // requested earlier starts now that refreshMenuItem exists.
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (shareInActionBar) {
            MenuItem menuItem = menu.findItem(R.id.share);
            if (menuItem != null) {
                menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (menuItem != null) { // set icon
                    menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    menuItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else
            menu.removeItem(R.id.share);

        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                startRefreshAnimation();
            }
        } else {
            refreshMenuItem = null;

            // set as not refreshable
            menu.removeItem(R.id.refresh);
        }
        return super.createOptionsMenu(inflater, menu);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        Playlist.ShuffleMode shuffleMode;
        MenuItem item;
        SubMenu subMenu;

        // Checks the submenu entries that match the stored modes, so the menu reflects preferences
        // rather than the service's current modes.
        item = menu.findItem(R.id.shuffle_mode);
        if (item != null) {
            subMenu = item.getSubMenu();
            if (subMenu != null) {
                shuffleMode = getShuffleMode();
                item = subMenu.findItem(shuffleMode == Playlist.ShuffleMode.SEQUENTIAL ?
                        R.id.shuffle_mode_off
                        :R.id.shuffle_mode_on);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        item = menu.findItem(R.id.repeat_mode);
        if (item != null) {
            subMenu = item.getSubMenu();
            if (subMenu != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                int id;
                switch (repeatMode) {
                    // default shares the OFF branch, so an unexpected mode still checks an entry.
                    default:
                    case OFF:
                        id = R.id.repeat_mode_off;
                        break;
                    case ALL_TRACKS:
                        id = R.id.repeat_mode_all;
                        break;
                    case ONE_TRACK:
                        id = R.id.repeat_mode_single;
                        break;
                }
                item = subMenu.findItem(id);
                if (item != null)
                    item.setChecked(true);
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;

        switch (item.getItemId()) {
            case R.id.share:
                // Prefers the service's now-playing text, formatted with listening_to unless it is
                // the no-track text, plus the item's URI when shareable. Without a service track
                // it uses this playlist's current item, and if the text is still empty it falls
                // back to a label chosen by nowPlayingIndex.
                String shareText = "";
                if (audioService != null && audioService.hasTrack()) {
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0) {
                        if (!title.equals(getString(R.string.no_track)))
                            shareText = getString(R.string.listening_to, title);
                    }
                    AudioItem item1 = audioService.getCurrentItem();
                    if (item1 != null) {
                        if (item1.hasShareableUri()) {
                            if (shareText.length() > 0)
                                shareText += " ";
                            shareText += item1.uri;
                        }
                    }
                } else if (playlist != null) {
                    int trackIndex = playlist.getCurrentIndex();
                    if (trackIndex != -1) {
                        AudioItem item1 = playlist.getCurrentItem();
                        shareText = getListeningText(item1);
                    }
                }
                if (shareText.length() == 0)
                    shareText = getString(R.string.listening_to,
                            PlaybackLabels.getLabel(this, nowPlayingIndex));
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, shareText);
                startActivity(intent);
                handled = true;
                break;
            case R.id.refresh:
                // Saves the scroll position before the playlist is rebuilt so refreshAdapter can
                // restore it afterwards.
                saveListPosition();
                expandPlaylist();
                getEventName();
                getString(R.string.Audio39400_activity_title);
                Analytics.logEvent(getActivityType(), "Refresh", "Audio39400");
                Analytics.logDetail(getActivityType(), "Refresh", null);
                handled = true;
                break;
            case R.id.stop:
                if (audioService != null)
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                handled = true;
                break;
            case R.id.repeat_mode_off:
            case R.id.repeat_mode_single:
            case R.id.repeat_mode_all:
                Playlist.RepeatMode repeatMode;
                switch (item.getItemId()) {
                    case R.id.repeat_mode_single:
                        repeatMode = Playlist.RepeatMode.ONE_TRACK;
                        break;
                    case R.id.repeat_mode_all:
                        repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                        break;
                    case R.id.repeat_mode_off:
                    default:
                        repeatMode = Playlist.RepeatMode.OFF;
                        break;
                }
                // Repeat choices count as handled only when a playlist exists; otherwise the base
                // class also receives the item.
                if (playlist != null) {
                    setRepeatMode(repeatMode, null);
                    handled = true;
                }
                break;
            case R.id.shuffle_mode_on:
                // Shuffle choices leave handled false, so the base class receives them too.
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.goto_current_track:
                // isPlaylistActive guarantees a bound service holding this playlist, so its
                // current index is used for scrolling; -1 there means no current track and shows a
                // toast.
                if (isPlaylistActive() && audioService.getPlaylist().getCurrentIndex() != -1) {
                    layoutManager.scrollToPosition(audioService.getPlaylist().getCurrentIndex());
                } else {
                    Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                }
                handled = true;
                break;
        }
        return handled || super.onOptionsItemSelected(item);
    }

    private boolean isPlaylistActive() {
        // True only when a service is bound, this screen has a playlist and the service holds the
        // same playlist according to isSamePlaylist; seek, skip, pause-button and receiver logic
        // all depend on it.
        return audioService != null && playlist != null && playlist.isSamePlaylist(
                audioService.getPlaylist());
    }

    // Context menu

    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int index) {
        // Each entry's item id is the row index and its group id selects the action that
        // onContextItemSelected switches on: 6 track info, 1 ringtone, 2 notification sound, 3
        // alarm, 4 share. The ringtone entry also requires canSetRingtone.
        AudioItem item;

        if (playlist != null && playlist.isValidIndex(index)) {
            item = playlist.getItem(index);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, index, 0,
                        R.string.audio_context_menu_track_info);
            } else
                menu.setHeaderTitle(R.string.audio_context_menu_title);

            if (ringtoneEnabled && canSetRingtone())
                menu.add(1, index, 0,
                        R.string.audio_context_menu_ringtone);
            if (notificationSoundEnabled)
                menu.add(2, index, 0,
                        R.string.audio_context_menu_notification_sound);
            if (alarmSoundEnabled)
                menu.add(3, index, 0,
                        R.string.audio_context_menu_alarm_sound);
            if (shareEnabled)
                menu.add(4, index, 0,
                        R.string.audio_context_menu_share);
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        AudioItem audioItem = null;

        // Item ids are row indexes and group ids pick the action; groups 11 to 19 are handled here
        // alongside the groups that onCreateItemContextMenu adds. Unknown groups and an id of -1
        // go to the base class.
        int id = item.getItemId();
        if (id != -1) {
            int groupId = item.getGroupId();
            switch (groupId) {
                case 6:
                    // track info
                    if (playlist != null) {
                        audioItem = playlist.getItem(id);
                        if (audioItem != null) {
                            audioItem.type.isLiveStream();

                            // Dialog 3 is the progress dialog; its onPrepareDialog case starts
                            // loading info for pendingAudioItem, and showTrackInfo later swaps it
                            // for dialog 2.
                            pendingAudioItem = audioItem;
                            showDialog(3);
                        }
                    }

                    break;
                case 1:
                    // Sound requests first need write-settings access; requestWriteSettings sends
                    // the user to the system screen, and onActivityResult then continues with
                    // requestStoragePermission, which ends in setSound.
                    if (ringtoneEnabled) {
                        if (canWriteSettings()) {
                            requestStoragePermission(1, id);
                        } else {
                            requestWriteSettings(1, id);
                        }
                    }
                    break;
                case 2:
                    if (notificationSoundEnabled) {
                        if (canWriteSettings())
                            requestStoragePermission(2, id);
                        else
                            requestWriteSettings(2, id);
                    }
                    break;
                case 3:
                    if (alarmSoundEnabled) {
                        if (canWriteSettings())
                            requestStoragePermission(3, id);
                        else
                            requestWriteSettings(3, id);
                    }
                    break;
                case 4:
                    Intent intent = null;
                    if (shareEnabled) {
                        if (playlist != null) {
                            audioItem = playlist.getItem(id);
                            if (audioItem != null) {
                                String shareText = getListeningText(audioItem);
                                if (shareText.length() == 0)
                                    shareText = getString(R.string.listening_to,
                                            PlaybackLabels.getLabel(this, nowPlayingIndex));
                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, shareText);
                            } else
                                Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                        Toast.LENGTH_LONG).show();

                        } else {
                            Toast.makeText(this, R.string.error_no_playlist,
                                    Toast.LENGTH_LONG).show();
                        }
                        if (intent != null)
                            startActivity(intent);
                    }
                    break;
                case 11:
                    // play from cache
                    if (playlist != null) {
                        audioItem = playlist.getItem(id);
                        if (audioItem != null && audioItem.isDownloadable()) {
                            if (!audioItem.type.isLiveStream()) {
                                // The inner PendingIntent reloads Audio39400_playlist.json through
                                // the manager; the outer one asks AudioService to play row id and
                                // carries the inner one, this playlist's owner class name and the
                                // manager prefix. Each gets its own request code from IdGenerator.
                                int requestCode = IdGenerator.next();

                                Playlist tmpPlaylist = playlist;

                                String trackTitle = audioItem.title;
                                Intent intent1 = new Intent("com.dalvitix.dev10.englishaudiobiblecev.audio.action.PLAY", null,
                                        this, AudioService.class);
                                intent1.putExtra("com.dalvitix.dev10.englishaudiobiblecev.extra.TRACK_INDEX", id);
                                intent1.putExtra("com.dalvitix.dev10.englishaudiobiblecev.extra.PLAYER_TYPE", 0);
                                if (tmpPlaylist != null)
                                    intent1.putExtra("com.dalvitix.dev10.englishaudiobiblecev.extra.PLAYLIST_ID",
                                            tmpPlaylist.ownerClassName);
                                intent1.putExtra("com.dalvitix.dev10.englishaudiobiblecev.extra.PLAYLIST_MANAGER_PREFIX",
                                        Audio39400_PlaylistManager.getIntentPrefix());
                                if (trackTitle != null && !trackTitle.isEmpty())
                                    intent1.putExtra("com.dalvitix.dev10.englishaudiobiblecev.extra.TITLE", trackTitle);
                                Intent intent0 = Audio39400_PlaylistManager.createLoadIntent(
                                        this, "Audio39400_playlist.json");
                                intent1.putExtra("com.dalvitix.dev10.englishaudiobiblecev.extra.PLAYLIST_LOAD_INTENT",
                                        PendingIntent.getService(this, IdGenerator.next(),
                                                intent0, 0));
                                PendingIntent playIntent = PendingIntent.getService(this,
                                        requestCode, intent1, 0);
                                // A bound cache service takes the play intent directly with the
                                // download; without it the same request travels as a DOWNLOAD
                                // intent carrying FROM_URI, AUTOPLAY and the play intent.
                                if (playIntent != null) {
                                    if (audioCacheService != null) {
                                        audioCacheService.downloadFile(audioItem.uri,
                                                false, true, playIntent);
                                    } else {
                                        Intent enqueueIntent = new Intent(
                                                "com.dalvitix.dev10.englishaudiobiblecev.AudioCache.action.DOWNLOAD",
                                                null, getApplicationContext(),
                                                AudioCacheService.class);
                                        enqueueIntent.putExtra("com.dalvitix.dev10.englishaudiobiblecev.extra.FROM_URI",
                                                audioItem.uri);
                                        enqueueIntent.putExtra("com.dalvitix.dev10.englishaudiobiblecev.extra.AUTOPLAY",
                                                true);
                                        enqueueIntent.putExtra(
                                                "com.dalvitix.dev10.englishaudiobiblecev.extra.AUTOPLAY_INTENT",
                                                playIntent);
                                        startService(enqueueIntent);
                                    }
                                    getEventName();
                                    getString(R.string.Audio39400_activity_title);
                                    Analytics.logEvent(getActivityType(), "Play",
                                            "Audio39400");
                                } else {
                                    Toast.makeText(this,
                                            R.string.error_unable_to_start_audio_service,
                                            Toast.LENGTH_LONG).show();
                                }
                            }
                        }
                    }
                    break;
                case 12:
                    // download
                    if (playlist != null) {
                        audioItem = playlist.getItem(id);
                        // Live streams and non-downloadable items are skipped; a DOWNLOAD intent
                        // with AUTOPLAY false is the fallback when the cache service is not bound.
                        if (audioItem != null && audioItem.isDownloadable()) {
                            if (!audioItem.type.isLiveStream()) {
                                if (audioCacheService != null) {
                                    audioCacheService.downloadFile(audioItem.uri);
                                } else {
                                    Intent downloadIntent = new Intent(
                                            "com.dalvitix.dev10.englishaudiobiblecev.AudioCache.action.DOWNLOAD", null,
                                            getApplicationContext(), AudioCacheService.class);
                                    downloadIntent.putExtra("com.dalvitix.dev10.englishaudiobiblecev.extra.FROM_URI",
                                            audioItem.uri);
                                    downloadIntent.putExtra("com.dalvitix.dev10.englishaudiobiblecev.extra.AUTOPLAY",
                                            false);
                                    startService(downloadIntent);
                                }
                            }
                        }
                    }
                    break;
                case 13:
                    // cancel download
                    if (playlist != null && audioCacheService != null) {
                        audioItem = playlist.getItem(id);
                        if (audioItem != null) {
                            audioCacheService.cancelDownload(audioItem.uri);
                        }
                    }
                    break;
                case 14:
                case 15:
                    // Both groups play the row through playTrack and log a Play event.
                    playTrack(id);
                    getEventName();
                    getString(R.string.Audio39400_activity_title);
                    Analytics.logEvent(getActivityType(), "Play", "Audio39400");
                    break;
                case 16:
                    // pause
                    boolean paused = false;
                    // Pause and stop act only when the row is the current track of the playlist
                    // the service holds; any other row does nothing.
                    if (audioService != null && playlist != null)
                        if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(id))
                            paused = true;
                    if (paused) {
                        audioService.retryCount = 0;
                        audioService.setAutoPlay(false);
                        startService(new Intent(audioService.getPauseAction(),
                                null, this, audioService.getClass()));
                    }
                    break;
                case 17:
                    // stop
                    boolean stopped = false;
                    if (audioService != null && playlist != null)
                        if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(id))
                            stopped = true;
                    if (stopped) {
                        audioService.retryCount = 0;
                        audioService.setAutoPlay(false);
                        startService(new Intent(audioService.getStopAction(),
                                null, this, audioService.getClass()));
                    }
                    break;
                case 18:
                    // restart
                    if (audioService != null && playlist != null) {
                        // For the current track the service seeks to 0 and the cached progress is
                        // reset; for other rows only the cached progress is reset, which needs the
                        // cache service. The list is redrawn when either happened.
                        boolean restarted = false;
                        if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(id)) {
                            audioService.retryCount = 0;
                            audioService.setAutoPlay(false);
                            audioService.seekTo(0);
                            if (audioCacheService != null)
                                audioCacheService.setProgress(playlist.getUri(id), 0);
                            restarted = true;
                        } else if (audioCacheService != null) {
                            audioCacheService.setProgress(playlist.getUri(id), 0);
                            restarted = true;
                        }
                        if (restarted) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null)
                                adapter.notifyDataSetChanged();
                        }
                    }
                    break;
                case 19:
                    // delete cached file
                    if (playlist != null) {
                        // Deletion goes through the bound cache service or, when it is not bound,
                        // a DELETE intent carrying the item's URI.
                        audioItem = playlist.getItem(id);
                        if (audioItem != null) {
                            if (audioCacheService != null) {
                                audioCacheService.deleteFile(audioItem.uri);
                            } else {
                                Intent deleteIntent = new Intent(
                                        "com.dalvitix.dev10.englishaudiobiblecev.AudioCache.action.DELETE", null,
                                        getApplicationContext(), AudioCacheService.class);
                                deleteIntent.putExtra("com.dalvitix.dev10.englishaudiobiblecev.extra.FROM_URI",
                                        audioItem.uri);
                                startService(deleteIntent);
                            }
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

    private boolean canSetRingtone() {
        // Allows ringtones when no TelephonyManager is available or the device reports a phone
        // type other than none, so devices without a phone radio are excluded.
        TelephonyManager manager =
                (TelephonyManager) getSystemService(android.content.Context.TELEPHONY_SERVICE);
        return (manager == null) || (manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    private void requestStoragePermission(int type, int id) {
        // Remembers the pending type and row, then either asks for the storage permission, showing
        // a rationale first when the platform advises it, or, if it is already granted, calls
        // setSound at once and clears the pending values. The type doubles as the permission
        // request code, which onRequestPermissionsResult maps back to a ringtone type.
        pendingPermissionType = type;
        pendingPermissionItem = id;
        // ask for WRITE_EXTERNAL_STORAGE permission first
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
                PackageManager.PERMISSION_GRANTED) {
            // ask permission
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // provide an additional rationale to the user
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {

                                // One listener serves both buttons, so it branches on which;
                                // anything but OK clears the pending request.
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        String[] permissionArray = {Manifest.permission.WRITE_EXTERNAL_STORAGE};
                                        ActivityCompat.requestPermissions(Audio39400.this,
                                                permissionArray,
                                                pendingPermissionType);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        pendingPermissionType = -1;
                                        pendingPermissionItem = -1;
                                        break;
                                }
                            }
                        }, new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingPermissionType = -1;
                                pendingPermissionItem = -1;
                            }
                        });
            } else {
                String[] permissionArray = {Manifest.permission.WRITE_EXTERNAL_STORAGE};
                ActivityCompat.requestPermissions(Audio39400.this,
                        permissionArray,
                        type);
            }
        } else {
            switch (type) {
                case 1:
                    setSound(id, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setSound(id, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setSound(id, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }
            pendingPermissionType = -1;
            pendingPermissionItem = -1;
        }
    }

    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener,
                                   DialogInterface.OnCancelListener cancelListener) {
        // OK and Cancel share one listener, while dismissal by back or an outside touch goes to
        // the separate cancel listener.
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener);
        AlertDialog dialog = builder.create();
        dialog.show();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions,
                                           int[] grantResults) {
        // Request codes 1, 2 and 3 are the types passed by requestStoragePermission, and the
        // pending row recorded there feeds setSound. The pending values are cleared after every
        // result, including ones passed to the base class.
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // permission granted
                    setSound(pendingPermissionItem, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // permission granted
                    setSound(pendingPermissionItem, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // permission granted
                    setSound(pendingPermissionItem, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingPermissionType = -1;
        pendingPermissionItem = -1;
    }

    private void requestWriteSettings(int type, int id) {
        // Request code 50 brings the user back to onActivityResult, which resumes the chain if
        // write access was granted; declining or cancelling the dialog clears the pending request.
        pendingPermissionType = type;
        pendingPermissionItem = id;
        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        switch (i) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(
                                        Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.dalvitix.dev10.englishaudiobiblecev"));
                                startActivityForResult(intent, 50);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingPermissionType = -1;
                                pendingPermissionItem = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingPermissionType = -1;
                        pendingPermissionItem = -1;
                    }
                });
    }

    private boolean canWriteSettings() {
        // Before API 23 there is no runtime check, so write access is taken as granted.
        boolean canWrite = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            canWrite = Settings.System.canWrite(this);
        }
        return canWrite;
    }

    /**
     * The item whose info is being fetched; saved and restored with the instance state and cleared
     * once info is shown, on cancel, or on failure.
     */
    AudioItem pendingAudioItem;

    void showTrackInfo(final AudioItem audioItem, final StreamMetadata metadata) {
        // Clears the loader and pending item, then on the UI thread swaps the progress dialog for
        // the info dialog with the scroll offset back at the top. The analytics detail depends on
        // whether the item's URI equals lastInvalidHtml.
        infoLoadTask = null;
        pendingAudioItem = null;

        if (uiHandler != null) {
            uiHandler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(3);

                    setTrackInfo(audioItem, metadata);
                    trackInfoScrollY = 0;

                    showingTrackInfo = true;
                    showDialog(2);

                    if (isNewHtml(audioItem.uri))
                        Analytics.logDetail(getActivityType(),
                            "Show Track Info", "Valid 7.html");
                    else
                        Analytics.logDetail(getActivityType(), "Show Track Info",
                                "Invalid 7.html");
                }
            });
        }
    }

    private void setTrackInfo(AudioItem audioItem, StreamMetadata metadata) {
        // No metadata, or the StreamMetadata.empty() instance compared by identity, leaves only
        // the item title and an empty stream section.
        if (metadata == null || metadata == StreamMetadata.empty()) {
            trackInfoTitle = audioItem.title;
            trackInfoShoutcast = "";
        } else {
            // With metadata, a song title is appended after a blank line, so "Track" and "Song"
            // become "Track", an empty line, then "Song". The stream section joins status, current
            // and unique listeners, peak, maximum and bitrate lines with the platform line
            // separator.
            final String newline = System.getProperty("line.separator");
            if (metadata.getSongTitle().length() > 0)
                trackInfoTitle = audioItem.title + newline + newline + metadata.getSongTitle();
            else
                trackInfoTitle = audioItem.title;
            trackInfoShoutcast = getString(
                    metadata.status != 0 ?
                            R.string.metadata_status_online
                            : R.string.metadata_status_offline) + newline
                    + getString(R.string.metadata_current_listeners,
                    metadata.currentListeners,
                    metadata.uniqueListeners) + newline
                    + getString(R.string.metadata_peak_listeners,
                    metadata.peakListeners) + newline
                    + getString(R.string.metadata_max_listeners,
                    metadata.maxListeners) + newline
                    + getString(R.string.metadata_bitrate,
                    metadata.bitrate);
        }
        // Artist, album and year are cleared, so onPrepareDialog hides those sections.
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";

        trackInfoDescription = audioItem.description;
    }

    // Task to fetch Shoutcast metadata:

    TrackInfoTask infoLoadTask;
    /**
     * Text for the info dialog, kept in fields so onSaveInstanceState can carry it across
     * recreation; trackInfoScrollY restores the description's scroll offset.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    int trackInfoScrollY;
    /**
     * volatile makes a write from one thread visible to reads on another; isNewHtml compares URIs
     * against it, and it is saved and restored with the instance state.
     */
    volatile String lastInvalidHtml;

    private boolean isNewHtml(String url) {
        // A null URL counts as not new; any other URL is new unless it equals lastInvalidHtml.
        if (url != null)
            if (!url.equals(lastInvalidHtml))
                return true;
        return false;
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        // Dialog 2 is built once around trackInfoView, which onPrepareDialog fills and
        // onSaveInstanceState reads the scroll offset from; dismissing it either way clears
        // showingTrackInfo. Dialog 3 is an indeterminate progress dialog whose cancel stops the
        // running loader.
        switch (id) {
            case 2:
                LayoutInflater inflater = LayoutInflater.from(this);
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int id) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        });
                dialog = builder.create();
                break;

            case 3:
                dialog = new ProgressDialog(this);
                ((ProgressDialog) dialog).setMessage(getString(R.string.getting_track_info));
                ((ProgressDialog) dialog).setIndeterminate(true);
                ((ProgressDialog) dialog).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // When no loader is running, cancelling just dismisses the dialog and
                        // leaves pendingAudioItem as it was.
                        if (infoLoadTask != null) {
                            infoLoadTask.cancel(true);
                            infoLoadTask = null;
                            pendingAudioItem = null;
                            removeDialog(3);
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
        switch (id) {
            case 2:
                // Runs each time dialog 2 is shown; each section's heading, divider and text are
                // shown or hidden together depending on whether its value is empty, and a missing
                // title shows the no-title text.
                if (showingTrackInfo)
                    if (trackInfoView != null) {
                        TextView textView1 = (TextView) trackInfoView.findViewById(R.id.title_text);
                        if (textView1 != null) {
                            if (trackInfoTitle != null && trackInfoTitle.length() > 0)
                                textView1.setText(trackInfoTitle);
                            else
                                textView1.setText(getString(R.string.track_has_no_title));
                        }

                        View heading = trackInfoView.findViewById(R.id.artist_heading);
                        View line = trackInfoView.findViewById(R.id.artist_line);
                        TextView text = (TextView) trackInfoView.findViewById(R.id.artist_text);
                        if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                            if (heading != null)
                                heading.setVisibility(View.VISIBLE);
                            if (line != null)
                                line.setVisibility(View.VISIBLE);
                            if (text != null) {
                                text.setText(trackInfoArtist);
                                text.setVisibility(View.VISIBLE);
                            }
                        } else {
                            if (heading != null)
                                heading.setVisibility(View.GONE);
                            if (line != null)
                                line.setVisibility(View.GONE);
                            if (text != null)
                                text.setVisibility(View.GONE);
                        }
                        heading = trackInfoView.findViewById(R.id.album_heading);
                        line = trackInfoView.findViewById(R.id.album_line);
                        text = (TextView) trackInfoView.findViewById(R.id.album_text);
                        if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                            if (heading != null)
                                heading.setVisibility(View.VISIBLE);
                            if (line != null)
                                line.setVisibility(View.VISIBLE);
                            if (text != null) {
                                text.setText(trackInfoAlbum);
                                text.setVisibility(View.VISIBLE);
                            }
                        } else {
                            if (heading != null)
                                heading.setVisibility(View.GONE);
                            if (line != null)
                                line.setVisibility(View.GONE);
                            if (text != null)
                                text.setVisibility(View.GONE);
                        }

                        heading = trackInfoView.findViewById(R.id.year_heading);
                        line = trackInfoView.findViewById(R.id.year_line);
                        text = (TextView) trackInfoView.findViewById(R.id.year_text);
                        if (trackInfoYear != null && trackInfoYear.length() > 0) {
                            if (heading != null)
                                heading.setVisibility(View.VISIBLE);
                            if (line != null)
                                line.setVisibility(View.VISIBLE);
                            if (text != null) {
                                text.setText(trackInfoYear);
                                text.setVisibility(View.VISIBLE);
                            }
                        } else {
                            if (heading != null)
                                heading.setVisibility(View.GONE);
                            if (line != null)
                                line.setVisibility(View.GONE);
                            if (text != null)
                                text.setVisibility(View.GONE);
                        }

                        heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                        line = trackInfoView.findViewById(R.id.shoutcast_line);
                        text = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                        if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                            if (heading != null)
                                heading.setVisibility(View.VISIBLE);
                            if (line != null)
                                line.setVisibility(View.VISIBLE);
                            if (text != null) {
                                text.setText(trackInfoShoutcast);
                                text.setVisibility(View.VISIBLE);
                            }
                        } else {
                            if (heading != null)
                                heading.setVisibility(View.GONE);
                            if (line != null)
                                line.setVisibility(View.GONE);
                            if (text != null)
                                text.setVisibility(View.GONE);
                        }

                        heading = trackInfoView.findViewById(R.id.description_heading);
                        line = trackInfoView.findViewById(R.id.description_line);
                        text = (TextView) trackInfoView.findViewById(R.id.description_text);
                        if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                            if (heading != null)
                                heading.setVisibility(View.VISIBLE);
                            if (line != null)
                                line.setVisibility(View.VISIBLE);
                            if (text != null) {
                                text.setText(trackInfoDescription);
                                text.setVisibility(View.VISIBLE);

                                // The scroll is posted so it runs after the description has been
                                // laid out; scrolling before layout has no content height to move
                                // into.
                                final ScrollView a = (ScrollView) trackInfoView.findViewById(
                                        R.id.scrollview);
                                if (a != null) {
                                    a.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            a.scrollTo(0, trackInfoScrollY);
                                        }
                                    });
                                }
                            }
                        } else {
                            if (heading != null)
                                heading.setVisibility(View.GONE);
                            if (line != null)
                                line.setVisibility(View.GONE);
                            if (text != null)
                                text.setVisibility(View.GONE);
                        }
                    }
                break;
            case 3:
                // Starts the loader that matches the item: live streams use MediaLoader unless
                // their URI equals lastInvalidHtml, in which case empty metadata is shown at once;
                // other items read an asset descriptor or fetch remote metadata. Each loader is
                // kept in infoLoadTask so the progress dialog's cancel can stop it.
                final AudioItem audioItem = pendingAudioItem;
                if (audioItem != null) {
                    if (audioItem.type.isLiveStream()) {
                        if (isNewHtml(audioItem.uri)) {
                            pendingAudioItem = audioItem;
                            MediaLoader.LoadCallback listener = new Audio39400ResultListener(this, audioItem);
                            MediaLoader metadataTask = new MediaLoader(listener);
                            infoLoadTask = metadataTask;
                            metadataTask.execute(new String[]{audioItem.uri});
                        } else {
                            showTrackInfo(audioItem, StreamMetadata.empty());
                        }
                    } else {
                        pendingAudioItem = audioItem;
                        MetadataCallback listener = new Audio39400MetadataCallback(this, audioItem);

                        if (audioItem.isAsset()) {
                            AssetTrackInfoTask assetLoadTask = new AssetTrackInfoTask(listener);
                            infoLoadTask = assetLoadTask;
                            try {
                                String filename = audioItem.uri;
                                // The asset path joins the playlist folder and the URI, e.g.
                                // folder "audio" and "01.mp3" give "audio/01.mp3"; a null or empty
                                // folder uses the URI alone.
                                String path = playlist != null ? playlist.folder : null;
                                String assetName;
                                if (path == null || "".equals(path))
                                    assetName = filename;
                                else
                                    assetName = path + "/" + filename;
                                AssetFileDescriptor descriptor = getAssets().openFd(assetName);
                                assetLoadTask.execute(new AssetFileDescriptor[]{descriptor});
                            } catch (IOException e) {
                                // If the asset cannot be opened, the pending state is cleared and
                                // an error runnable is posted to the UI thread instead of starting
                                // a loader.
                                e.printStackTrace();

                                infoLoadTask = null;
                                pendingAudioItem = null;
                                if (uiHandler != null) {
                                    uiHandler.post(new Audio39400ErrorRunnable(this, audioItem));
                                }
                            }
                        } else {
                            RemoteMetadataTask remoteLoadTask = new RemoteMetadataTask(listener);
                            infoLoadTask = remoteLoadTask;
                            remoteLoadTask.execute(new String[]{audioItem.uri});
                        }
                    }
                } else { // null item
                    // A null pending item posts a toast runnable and logs the error as an
                    // analytics detail.
                    if (uiHandler != null)
                        uiHandler.post(new Audio39400ToastRunnable(this));
                    Analytics.logDetail(getActivityType(), "Show Track Info",
                            "Error (AudioItem null)");
                }
                break;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // The settings screen's result code is not used; canWriteSettings is checked directly, and
        // with access granted and a request still pending the chain moves on to the storage
        // permission.
        switch (requestCode) {
            case 50:
                if (canWriteSettings()) {
                    if (pendingPermissionType != -1 && pendingPermissionItem != -1) {
                        requestStoragePermission(pendingPermissionType, pendingPermissionItem);
                    }
                } else {
                    pendingPermissionType = -1;
                    pendingPermissionItem = -1;
                }
                break;
        }
        super.onActivityResult(requestCode, resultCode, intent);
    }

    private void setSound(int position, int ringtoneType) {

        // Rejects with a toast when external storage is not mounted, there is no playlist, the row
        // is invalid, the item is a live stream, or a ringtone is requested on a device without
        // phone support. Otherwise SetRingtoneService receives the item, the playlist folder and
        // the ringtone type, and its result broadcasts are what SetRingtoneReceiver is registered
        // for.
        String state = Environment.getExternalStorageState();
        boolean mediaMounted = Environment.MEDIA_MOUNTED.equals(state);
        if (mediaMounted) {
            if (playlist != null) {
                AudioItem audioItem;
                if (playlist.isValidIndex(position))
                    audioItem = playlist.getItem(position);
                else
                    audioItem = null;
                if (audioItem != null) {
                    if (audioItem.type.isLiveStream()) {
                        Toast.makeText(this,
                                getString(R.string.unable_to_set_live_stream,
                                        soundTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                    } else {
                        if (!canSetRingtone() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                            Toast.makeText(this,
                                    R.string.unable_to_set_ringtone_on_wifi,
                                    Toast.LENGTH_LONG).show();
                        } else {
                            Intent intent = new Intent(this, SetRingtoneService.class);
                            intent.putExtra("com.dalvitix.dev10.englishaudiobiblecev.SetRingtoneService.AUDIO_ITEM", audioItem);
                            intent.putExtra("com.dalvitix.dev10.englishaudiobiblecev.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            intent.putExtra("com.dalvitix.dev10.englishaudiobiblecev.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                            startService(intent);
                        }
                    }
                } else
                    Toast.makeText(this, R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
            } else
                Toast.makeText(this, R.string.error_no_playlist,
                        Toast.LENGTH_LONG).show();
        } else {
            Toast.makeText(this,
                    getString(
                            R.string.unable_to_set_no_external_storage, soundTypeName(ringtoneType)),
                    Toast.LENGTH_LONG).show();
        }
    }

    private String soundTypeName(int ringtoneType) {
        // Any type other than the three RingtoneManager types throws IllegalArgumentException,
        // which is also reached from setSound's error toasts.
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                return getString(R.string.ringtone);
            case RingtoneManager.TYPE_NOTIFICATION:
                return getString(R.string.notification_sound);
            case RingtoneManager.TYPE_ALARM:
                return getString(R.string.alarm_sound);
            default:
                throw new IllegalArgumentException(
                        "Invalid type: " + ringtoneType);
        }
    }

    private String getListeningText(AudioItem item) {
        // Builds "title (album, artist, year)" from whichever parts are present and then appends
        // the URI when shareable; title "Track", album "Album" and year "Year" give "Track (Album,
        // Year)". Without a title the URI alone is used, a null item gives an empty text, and the
        // result is always wrapped in listening_to.
        String trackText = "";
        if (item != null) {
            String oldTitle = item.title;
            if (oldTitle != null && oldTitle.length() > 0) { // has title
                String album = item.album;
                String artist = item.artist;
                String year = item.year;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                if (hasAlbum || hasArtist || hasYear) {
                    String newTitle = oldTitle + " (";
                    if (hasAlbum) {
                        newTitle += album;
                        if (hasArtist) {
                            newTitle += ", " + artist;
                            if (hasYear)
                                newTitle += ", " + year;
                        } else {
                            if (hasYear) {
                                newTitle += ", " + year;
                            }
                        }
                    } else {
                        if (hasArtist) {
                            newTitle += artist;
                            if (hasYear)
                                newTitle += ", " + year;
                        } else if (hasYear) {
                            newTitle += year;
                        }
                    }
                    newTitle += ")";
                    oldTitle = newTitle;
                }
                trackText = oldTitle;
                if (item.hasShareableUri()) {
                    if (trackText.length() > 0)
                        trackText += " ";
                    trackText += item.uri;
                }
            } else {
                String url = item.uri;
                if (url != null && url.length() > 0)
                    trackText = item.uri;
            }
        }
        String shareText = getString(R.string.listening_to, trackText);
        return shareText;
    }

    /**
     * Handles clicks on the player control buttons.
     */
    @Override
    public void onClick(View v) {
        if (v != null) {
            int id = v.getId();
            if (id == R.id.play) {
                // Play hands this playlist to the service and resumes at its current index, or at
                // 0 when there is no playlist.
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.retryCount = 0;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    intent.putExtra("com.dalvitix.dev10.englishaudiobiblecev.extra.TRACK_INDEX", (playlist != null) ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.dalvitix.dev10.englishaudiobiblecev.extra.PLAYER_TYPE", 0);
                    startService(intent);
                    getEventName();
                    getString(R.string.Audio39400_activity_title);
                    Analytics.logEvent(getActivityType(), "Play", "Audio39400");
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
                // With the service on this playlist, skip commands go to the service; otherwise
                // only this playlist's current index moves and the list redraws, without starting
                // playback.
                if (isPlaylistActive())
                    startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
                else {
                    if (playlist != null) {
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.notifyDataSetChanged();
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist,
                                Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.next) {
                if (isPlaylistActive())
                    startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                else {
                    if (playlist != null) {
                        playlist.next(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.notifyDataSetChanged();
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist,
                                Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.indicator_shuffle) {
                // Toggles between SEQUENTIAL and SHUFFLE and shows a toast naming the new mode.
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast naming the
                // new mode.
                switch (repeatMode) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                }
            }
        }
    }

    // Action views

    private void startRefreshAnimation() {
        // Without a refresh item yet, the request is recorded in startProgressWhenReady and
        // onCreateOptionsMenu starts the spinner later.
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            startProgressWhenReady = false;
        } else
            startProgressWhenReady = true;
    }

    private void stopRefreshAnimation() {
        // Clearing startProgressWhenReady also cancels a spinner that was requested but never
        // shown.
        MenuItem item = refreshMenuItem;
        if (item != null) {
            MenuItemCompat.collapseActionView(item);
        }
        startProgressWhenReady = false;
    }

    // Playback views

    private void refreshPlaybackViews() {

        // The seek bar is looked up on each call because onStop clears it, and its absence stops
        // the whole refresh. With this playlist active, the seek bar gets the duration as maximum
        // and the current position, the title is replaced only when no title is known or it is the
        // no-track text, and progressUpdater is scheduled a second later while playing. Otherwise
        // every control is reset to the no-track state.
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar == null)
            return;
        if (audioService != null && isPlaylistActive()) {
            seekBar.setEnabled(true);

            if (audioService.hasTrack()) {
                seekBar.setMax(audioService.getDuration());

                if (titleView == null || statusText == null || statusText.equals(
                        getString(R.string.no_track)))
                    setTrackTitle(audioService.getNowPlayingText());

                int pos = audioService.getCurrentPosition();
                if (pos != -1) {
                    seekBar.setProgress(pos);
                    setCurrentTime(TimeFormatter.format(pos));
                } else {
                    seekBar.setProgress(0);
                    setCurrentTime("0:00");
                }

                int duration = audioService.getDuration();
                if (duration != -1)
                    setTotalTime(TimeFormatter.format(duration));
                else
                    setTotalTime("0:00");

                if (audioService.isPlaying())
                    seekBar.postDelayed(progressUpdater, 1000);
            } else {
                seekBar.setProgress(0);
            }
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
                    // Only user drags seek, and only when the service holds this playlist; the
                    // time label follows the drag either way.
                    if (fromUser && audioService != null) {
                        // change the audio service position
                        if (isPlaylistActive())
                            audioService.seekTo(progress);
                        setCurrentTime(TimeFormatter.format(progress));
                    }
                }

                @Override
                public void onStartTrackingTouch(SeekBar bar) {
                }

                @Override
                public void onStopTrackingTouch(SeekBar bar) {
                }
            });
            updatePlayPauseButtons(audioService.isPlaying());
        } else {
            seekBar.setEnabled(false);
            seekBar.setProgress(0);
            updatePlayPauseButtons(false);
            setCurrentTime("0:00");
            setTotalTime("0:00");
            setTrackTitle(getString(R.string.no_track));
            startTitleBlink();

            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null)
                adapter.notifyDataSetChanged();
        }
    }

    private void loadPlaylist(long maxCacheAgeMillis) {
        // The manager replies with PLAYLIST_LOADED or PLAYLIST_NOT_LOADED; maxCacheAgeMillis is
        // passed through as the age limit, 0 from onCreate while track info is shown.
        Intent intent = new Intent("com.dalvitix.dev10.englishaudiobiblecev.Audio39400.PlaylistManager.action.LOAD",
                null, this, Audio39400_PlaylistManager.class);
        intent.putExtra("com.dalvitix.dev10.englishaudiobiblecev.PlaylistManager.extra.FILENAME",
                "Audio39400_playlist.json");
        intent.putExtra("com.dalvitix.dev10.englishaudiobiblecev.PlaylistManager.extra.MAX_AGE_MILLISECS", maxCacheAgeMillis);
        startService(intent);
    }

    private void savePlaylist() {
        // The playlist goes into the manager's static holder before SAVE is sent, since the intent
        // itself only names the file.
        Intent intent = new Intent("com.dalvitix.dev10.englishaudiobiblecev.Audio39400.PlaylistManager.action.SAVE",
                null, this, Audio39400_PlaylistManager.class);
        intent.putExtra("com.dalvitix.dev10.englishaudiobiblecev.PlaylistManager.extra.FILENAME",
                "Audio39400_playlist.json");
        Audio39400_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    private void updatePlayPauseButtons(boolean playing) {
        // Pause shows instead of play only when the caller says playing and this screen's playlist
        // is the one the service holds.
        boolean visible = playing && isPlaylistActive();
        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null) {
            if (visible)
                playButton.setVisibility(View.GONE);
            else
                playButton.setVisibility(View.VISIBLE);
        }
        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null) {
            if (visible)
                pauseButton.setVisibility(View.VISIBLE);
            else
                pauseButton.setVisibility(View.GONE);
        }
    }

    private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode) {
        // SHUFFLE only recolors the button with the accent color and keeps its current drawable;
        // the other modes reset the drawable and use the secondary color.
        ImageButton button = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (button != null) {
            switch (shuffleMode) {
                case SEQUENTIAL:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    button.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    private void updateRepeatIcon(Playlist.RepeatMode repeatMode) {
        // ONE_TRACK switches to the repeat-one drawable; ONE_TRACK and ALL_TRACKS end with the
        // accent color and OFF with the secondary color.
        ImageView imageView = (ImageView)findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            switch (repeatMode) {
                case OFF:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(ThemeUtils.getAttributeColor(this, R.attr.colorPrimary));
                    imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    private void showToast(String s) {
        // One Toast is reused with its text replaced, so quick successive toggles update the shown
        // message instead of queueing new toasts.
        if (s != null && s.length() > 0) {
            if (statusToast == null) {
                statusToast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (statusToast != null) {
                statusToast.setText(s);
                statusToast.show();
            }
        }
    }

    private void setTotalTime(String text) {
        if (totalTimeView == null)
            totalTimeView = (TextView) findViewById(R.id.time_total);
        if (totalTimeView != null)
            totalTimeView.setText(text);
    }

    private void setCurrentTime(String text) {
        if (currentTimeView == null)
            currentTimeView = (TextView) findViewById(R.id.time_current);
        if (currentTimeView != null)
            currentTimeView.setText(text);
    }

    private void setTrackTitle(String title) {
        // statusText is updated even when no title view exists, because the receivers compare
        // against it and onSaveInstanceState keeps it.
        statusText = title;
        if (titleView == null)
            titleView = (TextView) findViewById(R.id.track_title);
        if (titleView != null)
            titleView.setText(title);
    }

    private void startTitleBlink() {
        // Stops the blinker and leaves the current-time label visible; the title text itself is
        // not touched.
        if (titleBlinker == null)
            return;
        if (currentTimeView == null)
            return;
        titleBlinker.stop();
        currentTimeView.setVisibility(View.VISIBLE);
    }

    private void resetSeekBar() {
        if (seekBar == null)
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null)
            seekBar.setProgress(0);
        setCurrentTime("0:00");
    }

    private boolean isCachedFile(String path) {
        // True only with a bound cache service and a non-empty name whose path from getFilePath
        // exists on disk.
        return audioCacheService != null && path != null && path.length() > 0
                && new File(audioCacheService.getFilePath(path)).exists();
    }

    // hands the given playlist to the audio service, keeping the service's current track selected
    private void syncServicePlaylist(Playlist newPlaylist) {
        // The guard compares the service's playlist with this screen's playlist field, which the
        // receivers set to newPlaylist just before calling. A match skips the index search.
        // Otherwise, if the service's playlist is not the same playlist as newPlaylist, the method
        // returns and the service keeps its own list; if it is, the index comes from the service's
        // playlist when it still points at the service's current item, else from newPlaylist by
        // item and then by URI. For example, index 4 holding a different item than the one
        // playing, with that item at 6 in newPlaylist, gives 6.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.checkState();
                if (!servicePlaylist.matches(playlist)) {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist))
                        return;
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index),
                            audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1)
                                index = newPlaylist.indexOfUri(currentItem.uri);
                        } else {
                            index = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(index))
                        newPlaylist.setCurrentIndex(index);
                }
                // The new playlist takes the service's playback state before it is handed over
                // with the retry count reset.
                newPlaylist.playerState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.retryCount = 0;
        }
    }

}

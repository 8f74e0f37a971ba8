/*
 * Drives an audio playlist screen: the playlist is built from resource arrays or loaded and
 * expanded by Audio39423_PlaylistManager, shown in a RecyclerView, and played through a bound
 * AudioService. The playlist and audioService fields are the shared state. onServiceConnected, the
 * playlist-manager broadcasts and item clicks each reconcile the two, so the activity and the
 * service work on one playlist and one current index. onStart binds the service and registers
 * local broadcast receivers, and onStop saves, unbinds and unregisters, so the receivers react
 * only while the activity is started. Context-menu actions cover sharing, caching, setting sounds
 * through a permission chain, and a track-info dialog filled by background loaders.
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
import android.support.v4.view.MenuItemCompat;

/**
 * The activity is its own click listener for the player buttons, and also the item-click listener
 * and the context-menu creator that refreshPlaylistView passes to the PlaylistAdapter as three
 * separate arguments, so row taps and long presses end up in onItemClick and
 * onCreateItemContextMenu below.
 */
public class Audio39423 extends AndromoActivity implements View.OnClickListener,
        PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuCreator {

    /**
     * A single static checker is shared by every instance of this activity; isHelperEnabled asks
     * it with the key "none" instead of keeping per-instance state.
     */
    private static AndromoActivity.ActivityHelper optionChecker = new AndromoActivity.ActivityHelper();

    //============================================================================================
    // Cache status synchronisation
    //============================================================================================
    final class PlaylistCacheSyncTask extends AsyncTask {
        /**
         * The task reads and writes everything through this reference, and doInBackground
         * dereferences it without a null check, so it has to be assigned before the task is
         * executed.
         */
        Audio39423 activity;

        /**
         * Cancellation needs no cleanup. Under AsyncTask rules a cancelled task gets onCancelled
         * instead of onPostExecute, so the adapter is not refreshed after onStop cancels the task.
         */
        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            // The result is the Boolean returned by doInBackground. The list is redrawn only when
            // at least one cache record changed, the task was not cancelled in the meantime, and
            // the RecyclerView still exists.
            Boolean updated = (Boolean) result;
            if (!isCancelled() && updated && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected final Object doInBackground(Object[] params) {
            // Reconciles each playlist item's cache record with the files on disk and, when the
            // audio service is bound, with live playback, and returns whether any record was
            // changed. With no bound cache service or no playlist, nothing is touched and false is
            // returned.
            boolean updated = false;

            Playlist playlist = activity.playlist;
            if (playlist != null && activity.audioCacheService != null) {
                // Both settings are read once, so a single pass works from consistent values even
                // if the user changes them while it runs.
                boolean cachingEnabled = CacheSettings.isCacheEnabled();
                boolean autoDownload = CacheSettings.isAutoDownloadEnabled();

                if (activity.audioService != null) {
                    // The service's current item counts only when the service plays this same
                    // playlist; otherwise AudioItem.empty() is what each row is compared with.
                    boolean serviceHasCurrentPlaylist =
                            activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    AudioItem serviceCurrentItem = serviceHasCurrentPlaylist ?
                            activity.audioService.getCurrentItem() : AudioItem.empty();

                    int size = activity.playlist.size();
                    // isCancelled is checked before each item, so a cancel(true) from onStop ends
                    // the pass between items rather than after the whole list.
                    for (int i = 0; i < size && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            boolean isServiceCurrentItem = item.isSameAs(serviceCurrentItem);
                            // Only URIs the cache service already tracks are reconciled here;
                            // unknown URIs go straight to the playback-state step below.
                            if (activity.audioCacheService.isKnown(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);
                                if (cacheItem.cached) {
                                    // Cached file is gone or caching was switched off
                                    if (!(cachingEnabled && activity.cachedFileExists(cacheItem.fileName))) {
                                        activity.audioCacheService.setFlag(uri, false);
                                        updated = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    // A finished download that is not yet flagged becomes cached
                                    // when caching is on and the file exists; otherwise its state
                                    // drops back to NONE. Either outcome counts as a change.
                                    if (cachingEnabled && activity.cachedFileExists(cacheItem.fileName)) {
                                        activity.audioCacheService.setFlag(uri, true);
                                    } else {
                                        activity.audioCacheService.setState(uri, CacheItem.CacheState.NONE);
                                    }
                                    updated = true;
                                }

                                // The state used below is read from the CacheItem fetched at the
                                // top of this item's step.
                                CacheItem.CacheState state = cacheItem.state;
                                // With auto-download on, queued items start downloading, except
                                // live streams and items that are not downloadable. Starting a
                                // download does not set updated.
                                if (autoDownload && state == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        activity.audioCacheService.downloadFile(item.uri);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
                                        && (!serviceHasCurrentPlaylist || !isServiceCurrentItem)) {
                                    activity.audioCacheService.setState(uri, CacheItem.CacheState.STOPPED);
                                    updated = true;
                                }
                            }

                            // The service's current item takes its state from the live service:
                            // STREAMING or PLAYING while playing, depending on isStreaming, and
                            // PAUSED while paused. A stopped service leaves the record as it is.
                            if (serviceHasCurrentPlaylist && isServiceCurrentItem) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.audioCacheService.setState(uri, CacheItem.CacheState.STREAMING);
                                    } else {
                                        activity.audioCacheService.setState(uri, CacheItem.CacheState.PLAYING);
                                    }
                                    updated = true;
                                } else if (activity.audioService.isPaused()) {
                                    activity.audioCacheService.setState(uri, CacheItem.CacheState.PAUSED);
                                    updated = true;
                                }
                            }
                        }
                    }
                } else {
                    // With no bound audio service, only the file checks run. The continue
                    // statements skip items that need no change, so updated becomes true only
                    // after a setFlag or setState call.
                    int size = activity.playlist.size();
                    for (int i = 0; i < size && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            if (activity.audioCacheService.isKnown(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);
                                if (cacheItem.cached) {
                                    if (cachingEnabled && activity.cachedFileExists(cacheItem.fileName)) {
                                        continue;
                                    }
                                    activity.audioCacheService.setFlag(uri, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (cachingEnabled && activity.cachedFileExists(cacheItem.fileName)) {
                                        activity.audioCacheService.setFlag(uri, true);
                                    } else {
                                        activity.audioCacheService.setState(uri, CacheItem.CacheState.NONE);
                                    }
                                }
                                updated = true;
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService cacheService = activity.audioCacheService;
            }

            // The raw AsyncTask type returns Object, so the flag is boxed here and cast back in
            // onPostExecute.
            return new Boolean(updated);
        }
    }

    //============================================================================================
    @Override
    protected final boolean isHelperEnabled() {
        // Whether the base class's helper features are on is delegated to the shared static
        // checker.
        return optionChecker.isEnabled(this, "none");
    }

    @Override
    public final String[] getActivityClasses() {
        // The activity class names come from a string-array resource rather than from code.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected final String getActivityTitle() {
        return getString(R.string.Audio39423_activity_title);
    }

    @Override
    protected final void setContentLayout() {
        // The audio_main layout has to provide the views looked up later by id, such as the
        // music_controls stub, the recycler list and the contentAdLayout banner container.
        setContentView(R.layout.audio_main);
    }

    //============================================================================================
    // SERVICES
    //============================================================================================

    private LocalBroadcastManager broadcastManager;
    // Service Control
    private boolean serviceBound = false;
    /**
     * Set when a bind is requested and cleared in onStop. It keeps onStart from issuing a second
     * bindService while the first connection is still pending.
     */
    private boolean serviceStarting = false;
    /**
     * Null until onServiceConnected and cleared again in onDestroy. Nearly every control path
     * checks it first, because the activity can draw and take clicks before the service connects.
     */
    private AudioService audioService;
    // Cache
    private boolean cacheBound;
    /**
     * Null until the cache service connection delivers it. The context-menu cache actions fall
     * back to starting AudioCacheService by intent while it is null.
     */
    private AudioCacheService audioCacheService;
    // Service Connections
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            // The service instance is read from the ServiceBinder's service holder; the binder has
            // to be a ServiceBinder or this cast throws.
            audioService = (AudioService) ((ServiceBinder) binder).service.get();
            serviceBound = true;

            // Controls are refreshed as soon as the service is available, so the seek bar, times
            // and title show playback that was already running before the activity started.
            updatePlayerControls();

            // If the service is paused on this playlist, the current-time blink is resumed so the
            // paused state stays visible after recreation.
            if (audioService != null && isPlayingPlaylist()
                    && audioService.getState() == AudioService.PlaybackState.Paused) {
                if (blinkHandler != null) {
                    blinkHandler.start();
                }
            }

            // When the service holds a non-empty playlist describing the same list, the activity
            // adopts the service's instance so both share one current index and shuffle order.
            // When the service has no playlist or an empty one, the activity's playlist is handed
            // over. A service busy with a different playlist is left alone.
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    // Share the service's playlist instance when both describe the same playlist
                    if (playlist.isSamePlaylist(servicePlaylist)) {
                        playlist = servicePlaylist;
                        // The retry counter is reset and auto-play is switched off wherever this
                        // class hands a playlist over, so the service does not resume an old retry
                        // or auto-play sequence.
                        audioService.retryCount = 0;
                        audioService.setAutoPlay(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.retryCount = 0;
                    audioService.setAutoPlay(false);
                }

                // A track index from the launching intent takes precedence over autoPlayPending,
                // which starts track 0. Both are cleared after use so the playback starts once.
                // This runs only when the playlist already exists; otherwise refreshPlaylistView
                // handles it after the playlist arrives.
                if (autoPlayTrack >= 0) {
                    playTrackAt(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    playTrackAt(0);
                    autoPlayPending = false;
                }
            }

            // Update shuffle and repeat icons
            updateShuffleIcon(getShuffleMode());
            // Both indicators are drawn from the stored preferences, not from the service's own
            // modes.
            updateRepeatIcon(getRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared; the audioService reference itself stays until onDestroy.
            serviceBound = false;
        }
    };
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            // The cache service instance is read from the same ServiceBinder holder as the audio
            // service.
            audioCacheService = (AudioCacheService) ((ServiceBinder) binder).service.get();
            cacheBound = true;

            // The shared cache data file is merged in first, and only then is this activity's own
            // cache file selected, so the selected file works on top of the merged records.
            audioCacheService.loadAndMerge("audio_cache.dat");
            audioCacheService.selectCacheFile("Audio39423_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            // A disconnect also drops the playlistCallback task reference.
            playlistCallback = null;
        }
    };
    //============================================================================================
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    //============================================================================================
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * Cancelled with interruption and cleared in onStop.
     */
    private PlaylistCacheSyncTask cacheSyncTask;
    private TrackInfoTask playlistCallback;
    //============================================================================================
    // TRACK METADATA
    //============================================================================================
    // Dialog Control
    private View trackInfoView;
    /**
     * Vertical scroll offset of the track-info description. It is saved in the instance state and
     * reapplied when dialog 2 is prepared.
     */
    int trackInfoScrollY;
    /**
     * These strings are what dialog 2 shows. Each section is hidden when its string is null or
     * empty, and all of them survive recreation through the saved instance state.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * True while the track-info dialog is open; its OK button and cancel listener clear it. The
     * value is saved so a recreated activity knows the dialog was up.
     */
    boolean showingTrackInfo;
    // Async Task control
    TrackInfoTask trackInfoTask;
    /**
     * The item picked for track info. onPrepareDialog(3) reads it to start the lookup, and it is
     * saved as a Parcelable so a recreated activity can start that lookup again.
     */
    AudioItem pendingTrackItem;
    // Stream address whose metadata could not be read
    volatile String lastBadHtml;
    //============================================================================================
    // PLAYLIST
    //============================================================================================
    private boolean playlistExpandable;
    /**
     * When true, track 0 starts once both the playlist and the service are ready;
     * onServiceConnected and refreshPlaylistView clear it after use.
     */
    private boolean autoPlayPending;
    /**
     * Set in onRetainCustomNonConfigurationInstance and cleared in onPause.
     */
    private boolean retainingConfig;
    // Layout
    protected RecyclerView recyclerView;
    /**
     * Used both for scrolling to a saved row and for reading the first fully visible row in
     * savePlaylistIndex.
     */
    protected LinearLayoutManager layoutManager;
    // Refresh Menu Item
    private MenuItem refreshMenuItem;
    /**
     * Records a refresh indicator requested before the options menu existed; onCreateOptionsMenu
     * replays it. It is also saved in the instance state.
     */
    private boolean progressWhenReady;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item; it is set for expandable
     * playlists.
     */
    private boolean needRefreshAction;
    boolean unusedFlag;
    /**
     * The activity's playlist. It can be replaced by the service's instance in onServiceConnected
     * or by a loaded one from the playlist manager, so code compares playlists with isSamePlaylist
     * rather than by reference.
     */
    private Playlist playlist;
    //============================================================================================
    // PLAYBACK CONTROLS
    //============================================================================================
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    /**
     * Cached title view. It is set to null after playTrackAt and in onStop; updatePlayerControls
     * reads null as a sign that the title needs rewriting, and setTrackTitle looks the view up
     * again.
     */
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Reloaded from PodcastPreferences on every onStart.
     */
    private PlayerType playerSource = PlayerType.STREAM;
    //============================================================================================
    // MISC
    //============================================================================================
    private Toast toast = null;
    /**
     * Both colours are replaced by applyThemeColors. themeColor is used for active controls,
     * secondaryColor for inactive shuffle and repeat indicators.
     */
    private int themeColor = 0xDFFFFFFF;
    private int secondaryColor = 0xDFFFFFFF;
    private int accentColor;
    /**
     * These flags decide which context-menu entries onCreateItemContextMenu adds and which groups
     * onContextItemSelected acts on. With the values set here, only the share entry passes its
     * check.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    private boolean shareAllowed = true;
    private boolean showShareAction = true;
    /**
     * The last text given to setTrackTitle. It is saved in the instance state and compared with
     * the no_track placeholder to decide whether the title needs rewriting.
     */
    private String statusText;
    /**
     * The visibility the blink runnable applies on its next tick; it is flipped after each tick.
     */
    private boolean blinkVisible = false;
    /**
     * Created with the activity, on the thread that constructs it, so posted work such as the
     * track-info dialogs runs on that same thread.
     */
    private final Handler handler = new Handler();
    private int displayRotation = -1;
    /**
     * Updates the seek bar and current time from the service and reposts itself on the seek bar
     * every 1000 ms while the service is playing. It stops on its own once playback stops or the
     * seek bar or service is gone. A position of -1 means unknown and shows "0:00".
     */
    private Runnable progressRunnable = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getCurrentPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTime("0:00");
                    }

                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressRunnable, 1000L);
                    }
                }
            }
        }
    };
    // Makes the current time blink while playback is paused
    private BlinkTimer blinkHandler =
            new BlinkTimer(new Runnable() {
                @Override
                public final void run() {
                    // Each blink tick shows or hides the current-time text and then inverts
                    // blinkVisible; with no current-time view the tick does nothing. BlinkTimer
                    // decides the tick timing.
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
    /**
     * Index requested through the AutoPlayTrack intent extra; -1 means no request.
     */
    private int autoPlayTrack = -1;
    //============================================================================================
    int playingIndex = -1;
    //============================================================================================
    private int pendingPermissionRequest = -1;
    private int pendingPermissionCode = -1;

    /**
     * Builds the string "audio_event"; the result is discarded at every call site in this class.
     */
    private static String logPlayEvent() {
        return "Audio".toLowerCase() + "_event";
    }

    //============================================================================================
    // ACTIVITY LIFE CYCLE
    //============================================================================================
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The broadcast manager has to exist before onStart registers the receivers.
        broadcastManager = LocalBroadcastManager.getInstance(this);

        setActivityTitle(R.string.Audio39423_activity_title);

        // The playback-controls stub is inflated here. Using NO_ID as the inflated id lets the
        // inflated root keep its own id instead of taking one from the stub.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);
            if (stub.inflate() == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // Play control
        if (playButton == null) {
            // The play and pause buttons are kept in fields so setPlayPauseVisibility can toggle
            // them later without new lookups.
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

        // Previous button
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

        // This lookup has no null check, so the layout has to contain the recycler view.
        // setHasFixedSize tells the list that row content changes do not resize it.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        //----------------------------------------------------------------------------------------
        // PLAYLIST
        //----------------------------------------------------------------------------------------
        boolean showTrackInfo;
        if (savedInstanceState != null) {
            // On recreation, the track-info state, the last failed stream address and the pending
            // lookup item are restored before the playlist is chosen, because they affect the
            // maximum age passed to loadPlaylist.
            showTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = showTrackInfo;

            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrackItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            // A lookup still pending when the state was saved counts as showing track info, so the
            // saved playlist is requested with a maximum age of 0.
            if (pendingTrackItem != null) {
                showTrackInfo = true;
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
                // The restored status text is written back into the title view right away.
                setTrackTitle(statusText);
            }

            progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            showTrackInfo = false;
        }

        Intent intent = getIntent();
        // Intent extras are read only on first creation, so a rotation does not start auto-play
        // again.
        if (intent != null && savedInstanceState == null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        autoPlayPending = false;

        // When the playlist manager is already loading or expanding, no new request is sent; the
        // result arrives later through PlaylistManagerReceiver. Otherwise the playlist is either
        // loaded from the saved file or built directly from resources.
        if (!Audio39423_PlaylistManager.isLoadingOrExpanding(this)) {
            // If playlist expandable, show refresh action
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio39423_track_types,
                    R.array.Audio39423_track_files);
            // 86400000 ms is 24 × 60 × 60 × 1000, one day. It is passed to the manager as the
            // maximum age of the saved playlist file.
            if (playlistExpandable) {
                needRefreshAction = true;
                // Accept a saved playlist up to one day old, unless track info is being restored
                loadPlaylist(!showingTrackInfo && !showTrackInfo ? 86400000L : 0L);
            } else {
                // Static playlists are built in place from four parallel resource arrays, with
                // modes from the stored preferences, and shown at once through
                // refreshPlaylistView.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.path = "Audio39423/playlist_341947_214224_39423";
                Playlist.PlaylistBuilder trackBuilder = builder.addTracks(this,
                        R.array.Audio39423_track_files,
                        R.array.Audio39423_track_titles,
                        R.array.Audio39423_track_descriptions,
                        R.array.Audio39423_track_types);
                trackBuilder.loadMode = Playlist.LoadMode.AUTOMATIC;
                trackBuilder.shuffleMode = getShuffleMode();
                trackBuilder.repeatMode = getRepeatMode();
                trackBuilder.ownerClassName = getClass().getName();
                playlist = trackBuilder.build();
                refreshPlaylistView();
            }
        } else {
            // On first creation while the manager is busy, the expandable flags are computed here;
            // on recreation they come from the saved state.
            if (savedInstanceState == null) {
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio39423_track_types,
                        R.array.Audio39423_track_files);
            }

            if (Audio39423_PlaylistManager.isExpanding(this)) {
                // An expansion in progress shows the refresh indicator, or defers it until the
                // options menu exists.
                showRefreshing();
            }
        }

        //----------------------------------------------------------------------------------------
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // -1 asks applyThemeColors to derive the control colour from the toolbar theme.
        applyThemeColors(-1);
    }

    private void applyThemeColors(int themeColor2) {
        // -1 means no colour was supplied: themeColor becomes the foreground colour of the toolbar
        // theme when that theme attribute is set, and otherwise keeps its previous value.
        if (themeColor2 == -1) {
            int theme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            if (theme != 0) {
                themeColor = ThemeUtils.getForegroundColor(ThemeUtils.getThemedContext(this, theme));
            }
        } else {
            themeColor = themeColor2;
        }

        // secondaryColor starts as themeColor and is replaced by the theme's secondary colour when
        // a toolbar theme is set.
        secondaryColor = themeColor;
        int theme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        if (theme != 0) {
            secondaryColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, theme), themeColor);
        }

        // Play, pause, previous, next, title and both time labels take themeColor; the shuffle and
        // repeat indicators take secondaryColor, and updateShuffleIcon and updateRepeatIcon switch
        // them to themeColor when active.
        ImageView imageView = (ImageView) findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView) findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }

        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(themeColor);
        }

        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(themeColor);
        }

        imageView = (ImageView) findViewById(R.id.prev);
        if (imageView != null) {
            imageView.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView) findViewById(R.id.next);
        if (imageView != null) {
            imageView.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (imageView != null) {
            imageView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            imageView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }

        textView = (TextView) findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(themeColor);
        }
    }

    /**
     * A supplied theme colour becomes the accent used as the controls' background. The toolbar
     * colour is then forwarded to the single-argument overload, where -1 again means derive it
     * from the theme.
     */
    @Override
    protected final void applyThemeColors(int themeColor, int toolbarThemeColor) {
        if (themeColor != -1) {
            accentColor = themeColor;
            LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(accentColor);
            }
        }

        applyThemeColors(toolbarThemeColor);
    }

    /**
     * Each start reloads the player type, binds AudioService with BIND_AUTO_CREATE so the service
     * is created if needed, registers the three local receivers and refreshes the controls. onStop
     * undoes each of these steps.
     */
    @Override
    protected void onStart() {
        super.onStart();

        // Choose audio player
        playerSource = PodcastPreferences.getPlayerType(this);

        //----------------------------------------------------------------------------------------
        // SERVICES
        //----------------------------------------------------------------------------------------
        if (!serviceBound && !serviceStarting) {
            // The flag is raised before bindService so a second onStart before the connection
            // arrives does not bind again.
            serviceStarting = true;
            Intent intent = new Intent("com.dalvitix.dev10.englishaudiobiblecev.audio.action.START", null,
                    this, AudioService.class);
            intent.putExtra("com.dalvitix.dev10.englishaudiobiblecev.extra.PLAYER_TYPE", 0);
            bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }

        // The audio service receiver listens for state, now-playing text, position, track change
        // and error broadcasts; AudioServiceReceiver ignores them unless the service is playing
        // this playlist.
        if (audioServiceReceiver == null) {
            // Register audioService broadcast receiver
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
            // Register setRingtone broadcast receiver
            IntentFilter filter = new IntentFilter("com.dalvitix.dev10.englishaudiobiblecev.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.dalvitix.dev10.englishaudiobiblecev.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                broadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }

        // Playlist-manager results (loaded, not loaded, saved, expanded, error) are delivered
        // here; this is how load and expand requests send their playlist back.
        if (playlistManagerReceiver == null) {
            // Register playlistManager broadcast receiver
            IntentFilter filter = new IntentFilter("com.dalvitix.dev10.englishaudiobiblecev.Audio39423.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.dalvitix.dev10.englishaudiobiblecev.Audio39423.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.dalvitix.dev10.englishaudiobiblecev.Audio39423.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.dalvitix.dev10.englishaudiobiblecev.Audio39423.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.dalvitix.dev10.englishaudiobiblecev.Audio39423.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                broadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }

        // Controls are refreshed even before the service connects; with no service they are reset
        // to the no-track state.
        updatePlayerControls();
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // Only expandable playlists are checked on restart. An expanded status triggers a fresh
        // expansion, and a saved status reloads the file with the one-day age limit.
        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus playlistStatus = Audio39423_PlaylistManager.getStatus(this);
            if (playlistStatus == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (playlistStatus == PlaylistStatus.SAVED) {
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
    protected void onPause() {
        super.onPause();

        // Remember the list position so it can be restored later
        savePlaylistIndex();

        retainingConfig = false;
    }

    @Override
    public final void refreshAds() {
        super.refreshAds();

        AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    protected void onStop() {
        super.onStop();
        // The playlist is saved before teardown, and only while the manager is not already saving
        // or expanding, so two writes to the file do not overlap.
        if (playlistExpandable && !Audio39423_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        // Kill cache status update task
        if (cacheSyncTask != null) {
            // cancel(true) interrupts the task, and the doInBackground loop also checks
            // isCancelled between items.
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Unbind from service
        if (serviceBound) {
            // Unbinding resets both flags so the next onStart binds again.
            unbindService(audioServiceConnection);
            serviceBound = false;
            serviceStarting = false;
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

        // Views are dropped so code running after the stop looks them up again instead of using
        // stale references.
        trackTitleView = null;
        seekBar = null;

        // The refresh indicator is collapsed and any deferred request is cleared.
        hideRefreshing();
    }

    @Override
    protected void onDestroy() {
        // A running track-info lookup is cancelled and the pending item cleared so no dialog
        // callback arrives after destruction.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackItem = null;
        if (blinkHandler != null) {
            blinkHandler.stop();
        }
        // The service reference is dropped before super.onDestroy.
        audioService = null;

        super.onDestroy();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that the activity is being kept across a configuration change; onPause clears the
        // mark.
        retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // The pending item is saved only when present; onCreate treats its presence as a lookup to
        // restart.
        if (pendingTrackItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrackItem);
        }
        // The keys written here have to match the ones onCreate reads, including "LastBad7Html"
        // and "GettingTrackInfo".
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        // The scroll offset is read from the live dialog only while it is shown; otherwise the
        // stored field keeps its last value and is not written here.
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

        outState.putBoolean("StartProgressWhenActionReady", progressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    //============================================================================================
    // PLAYLIST
    //============================================================================================
    private void expandPlaylist() {
        // Asks the playlist manager to expand the playlist from the resource arrays. The intent
        // targets the application context so the service is not tied to this activity.
        Intent intent = new Intent("com.dalvitix.dev10.englishaudiobiblecev.Audio39423.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio39423_PlaylistManager.class);

        // A template playlist carrying the path, modes and owner class is handed over through a
        // static setter, because only resource ids and names travel in the intent extras.
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.path = "Audio39423/playlist_341947_214224_39423";
        builder.loadMode = Playlist.LoadMode.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.ownerClassName = getClass().getName();
        Audio39423_PlaylistManager.setCurrentPlaylist(builder.build());

        intent.putExtra("com.dalvitix.dev10.englishaudiobiblecev.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio39423_track_files);
        intent.putExtra("com.dalvitix.dev10.englishaudiobiblecev.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio39423_track_titles);
        intent.putExtra("com.dalvitix.dev10.englishaudiobiblecev.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio39423_track_descriptions);
        intent.putExtra("com.dalvitix.dev10.englishaudiobiblecev.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio39423_track_types);
        intent.putExtra("com.dalvitix.dev10.englishaudiobiblecev.PlaylistManager.extra.FILENAME",
                "Audio39423_playlist.json");
        // SAVE_AFTER_EXPANDING has the manager write the result to the same file that loadPlaylist
        // reads later.
        intent.putExtra("com.dalvitix.dev10.englishaudiobiblecev.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);

        // The result comes back as a PLAYLIST_EXPANDED broadcast, which hides this indicator
        // again.
        showRefreshing();
    }

    /**
     * Creates the adapter the first time, with the activity as its three listeners, or hands the
     * current playlist to the existing one, then scrolls to the stored row. Afterwards it runs any
     * pending auto-play once the playlist and the service both exist.
     */
    private void refreshPlaylistView() {
        if (recyclerView == null) {
            return;
        }

        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist,
                    R.layout.audio_list_row_audio39423));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        // listIndex comes from the per-activity preferences that savePlaylistIndex writes, with 0
        // as default for first use.
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            int index = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }

        // Start any pending automatic playback
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean serviceHasPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                // && binds tighter than ||, so auto-play runs when the service is stopped, or when
                // it is paused on a different playlist. A service paused on this playlist keeps
                // its track instead of having it replaced.
                if (audioService.isStopped() || audioService.isPaused() && !serviceHasPlaylist) {
                    playTrackAt(autoPlayTrack);
                }
                // The requested index is cleared whether or not it was played, so it is not
                // retried later.
                autoPlayTrack = -1;
            } else {
                if (!autoPlayPending) {
                    // Nothing is pending, so the reset below is not needed.
                    return;
                }
                boolean serviceHasPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !serviceHasPlaylist) {
                    playTrackAt(0);
                }
            }
            autoPlayPending = false;
        }
    }

    @Override
    public final void onItemClick(int position) {
        // Negative positions are ignored.
        if (position < 0) {
            return;
        }

        playTrackAt(position);

        logPlayEvent();
        getString(R.string.Audio39423_activity_title);
        // Records an analytics event with category "Audio", action "Play" and label "Audio39423".
        Analytics.logEvent("Audio", "Play", "Audio39423");
    }

    /**
     * Sets the playlist's current index first, then takes the item from the adapter. With a valid
     * item and a service, it hands the playlist to the service and sends the service's play action
     * with TRACK_INDEX. If the service is not bound, the same intent is used to bind, and
     * onServiceConnected refreshes the controls.
     */
    private void playTrackAt(int position) {
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        // The adapter is read without checking recyclerView. With no adapter or no item at that
        // position, nothing is sent to the service, although the playlist index was already
        // changed.
        AudioItem item = adapter != null ? (AudioItem) adapter.getItem(position) : null;
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.retryCount = 0;
            audioService.setAutoPlay(false);

            Intent intent = new Intent(audioService.getPlayAction(), null,
                    this, audioService.getClass());
            intent.putExtra("com.dalvitix.dev10.englishaudiobiblecev.extra.TRACK_INDEX", position);
            startService(intent);

            // Look up the title view again on the next update
            trackTitleView = null;

            if (!serviceBound) {
                serviceStarting = true;
                // The bind uses the play intent itself; startService above has already delivered
                // the play action.
                bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
                return;
            }
            updatePlayerControls();
        }
    }

    //----------------------------------------------------------------------------------------
    // SHUFFLE AND REPEAT
    //----------------------------------------------------------------------------------------
    private SharedPreferences getPrefs() {
        // A preference file shared under one fixed name, unlike getPreferences, which is private
        // to this activity and holds the list position.
        return getSharedPreferences("com.dalvitix.dev10.englishaudiobiblecev.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Pushes the repeat mode to the service, the playlist, the indicator and the shared
     * preferences, in that order. commit writes synchronously, so getRepeatMode reads the new
     * value right away. Menu items pass a null message and show no toast; the indicator button
     * passes one.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String msg) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }

        if (playlist != null) {
            playlist.repeatMode = mode;
        }

        updateRepeatIcon(mode);

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        if (msg != null && msg.length() > 0) {
            showToast(msg);
        }
    }

    /**
     * Sets the shuffle mode on the activity's playlist and the service's playlist, redraws the
     * indicator and stores the mode. Switching to SHUFFLE reshuffles the activity's playlist at
     * once.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String msg) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        Playlist servicePlaylist;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        } else {
            servicePlaylist = null;
        }

        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
            // The service's playlist is reshuffled only when its order differs from the activity's
            // or there is no activity playlist. When both fields refer to one instance, as after
            // onServiceConnected adopts the service's playlist, this check skips a second shuffle.
            if (mode == Playlist.ShuffleMode.SHUFFLE
                    && (playlist == null || !servicePlaylist.hasSameOrder(playlist))) {
                servicePlaylist.shuffle();
            }
        }

        updateShuffleIcon(mode);

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }

        if (msg != null && msg.length() > 0) {
            showToast(msg);
        }
    }

    /**
     * Reads REPEAT_MODE from the shared preferences, defaulting to OFF. Enum.valueOf throws
     * IllegalArgumentException if the stored name does not match a constant. The playlist, then
     * the service, then OFF are used only when the preferences object is null.
     */
    private Playlist.RepeatMode getRepeatMode() {
        SharedPreferences prefs = getPrefs();
        Playlist.RepeatMode mode;
        if (prefs != null) {
            mode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        } else {
            mode = null;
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
     * Same lookup for PLAYLIST_MODE, defaulting to SEQUENTIAL, with the same fallback order when
     * the preferences object is null.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        SharedPreferences prefs = getPrefs();
        Playlist.ShuffleMode mode;
        if (prefs != null) {
            mode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        } else {
            mode = null;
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
     * Stores the first fully visible row as listIndex, together with the playlist's player state
     * and current track. -1, which happens when no row is fully visible, is stored as 0. Runs from
     * onPause and before a manual refresh.
     */
    private void savePlaylistIndex() {
        if (layoutManager != null) {
            int itemIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (itemIndex == -1) {
                itemIndex = 0;
            }

            // Retain the index of the first visible list row
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", itemIndex);

                    if (playlist != null) {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }

                    editor.commit();
                }
            }
        }
    }

    //--------------------------------------------------------------------------------------------
    // OPTIONS MENU
    //--------------------------------------------------------------------------------------------
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Share is forced into the action bar with its icon, or removed when disabled. Refresh
        // stays only for expandable playlists, and a refresh indicator requested before the menu
        // existed is shown now.
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (showShareAction) {
            // Share action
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

        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressWhenReady) {
                showRefreshing();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        // The base class finishes the menu through createOptionsMenu with the same inflater.
        return super.createOptionsMenu(inflater, menu);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Shuffle mode
        MenuItem modeItem = menu.findItem(R.id.shuffle_mode);
        // Runs each time the menu opens, so the checked radio items always follow the stored
        // modes. Example: ONE_TRACK checks repeat_mode_single, and OFF or any other value checks
        // repeat_mode_off.
        if (modeItem != null) {
            SubMenu subMenu = modeItem.getSubMenu();
            if (subMenu != null) {
                MenuItem modeMenuItem = subMenu.findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ?
                        R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (modeMenuItem != null) {
                    modeMenuItem.setChecked(true);
                }
            }
        }

        // Repeat mode
        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            SubMenu subMenu = repeatItem.getSubMenu();
            if (subMenu != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                int modeMenuItemId = R.id.repeat_mode_off;
                switch (repeatMode) {
                    case ONE_TRACK:
                        modeMenuItemId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        modeMenuItemId = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                MenuItem modeMenuItem = subMenu.findItem(modeMenuItemId);
                if (modeMenuItem != null) {
                    modeMenuItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Items this switch does not mark as handled fall through to the base implementation.
        boolean handled = false;
        switch (item.getItemId()) {
            case R.id.goto_current_track:
                // The current index is read from the service's playlist, and only while the
                // service plays this playlist; otherwise a toast says there is no current track.
                if (isPlayingPlaylist() && audioService.getPlaylist().getCurrentIndex() != -1) {
                    layoutManager.scrollToPosition(audioService.getPlaylist().getCurrentIndex());
                } else {
                    Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                }
                handled = true;
                break;

            case R.id.refresh:
                // The row position is saved first, so the list returns to the same row when the
                // expanded playlist arrives and refreshPlaylistView scrolls to listIndex.
                savePlaylistIndex();
                expandPlaylist();

                logPlayEvent();
                getString(R.string.Audio39423_activity_title);
                Analytics.logEvent("Audio", "Refresh", "Audio39423");
                Analytics.logDetail("Audio", "Refresh", null);
                handled = true;
                break;

            case R.id.repeat_mode_all:
                // With no playlist the repeat item is not marked handled and goes to the base
                // class.
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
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

            case R.id.share: {
                String text = "";
                // With a current track, the text is the listening_to string around the now-playing
                // text, unless that text is empty or the no_track placeholder, followed by the
                // shareable URI. Example: now-playing text "Track A" plus a shareable URI gives
                // the listening_to text for "Track A", a space, then the URI.
                if (audioService != null && audioService.hasTrack()) {
                    String trackTitle = audioService.getNowPlayingText();
                    if (trackTitle != null && trackTitle.length() > 0
                            && !trackTitle.equals(getString(R.string.no_track))) {
                        text = getString(R.string.listening_to, trackTitle);
                    }

                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.hasShareableUri()) {
                        if (text.length() > 0) {
                            text = text + " ";
                        }
                        text = text + currentItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    // Without a service track, the activity playlist's current item is described
                    // through buildShareText.
                    text = buildShareText(playlist.getCurrentItem());
                }

                // An empty result falls back to a label for playingIndex from PlaybackLabels.
                String shareText = text.length() == 0
                        ? getString(R.string.listening_to, PlaybackLabels.getLabel(this, playingIndex)) : text;

                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, shareText);
                startActivity(intent);
                handled = true;
                break;
            }

            case R.id.shuffle_mode_off:
                // handled stays false for both shuffle items, so the item is also passed to the
                // base class.
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;

            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;

            case R.id.stop:
                if (audioService != null) {
                    // Stop is sent as a service action rather than a direct call.
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                handled = true;
                break;

            default:
                break;
        }

        return handled || super.onOptionsItemSelected(item);
    }

    //============================================================================================
    // Playlist Adapter context menu
    //============================================================================================
    private boolean isPlayingPlaylist() {
        // True only when the service is bound and its playlist is the same as the activity's; this
        // gates seeking, next and previous, and every AudioServiceReceiver update.
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position) {
        // The group id encodes the action (6 track info, 1 ringtone, 2 notification, 3 alarm, 4
        // share) and the item id carries the row position, which onContextItemSelected decodes.
        // Example: a long press on row 5 with sharing allowed adds group 4, id 5.
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // The ringtone entry also needs a device with a phone radio.
            if (ringtoneAllowed && isPhoneCapable()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }

            if (notificationAllowed) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }

            if (alarmAllowed) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }

            if (shareAllowed) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The item id holds the row position; -1 marks an item that did not come from the playlist
        // rows and is handed to the base class.
        int position = item.getItemId();
        if (position == -1) {
            return super.onContextItemSelected(item);
        }

        int groupId = item.getGroupId();
        switch (groupId) {
            case 1: // SET AS RINGTONE
                // The ringtone, notification and alarm groups first need write-settings access,
                // which goes through the system screen, and then storage permission in
                // requestRingtonePermission, which ends in setAsSound.
                if (ringtoneAllowed) {
                    if (canWriteSettings()) {
                        requestRingtonePermission(1, position);
                    } else {
                        requestWriteSettingsPermission(1, position);
                    }
                }
                break;

            case 2: // SET AS NOTIFICATION SOUND
                if (notificationAllowed) {
                    if (canWriteSettings()) {
                        requestRingtonePermission(2, position);
                    } else {
                        requestWriteSettingsPermission(2, position);
                    }
                }
                break;

            case 3: // SET AS ALARM SOUND
                if (alarmAllowed) {
                    if (canWriteSettings()) {
                        requestRingtonePermission(3, position);
                    } else {
                        requestWriteSettingsPermission(3, position);
                    }
                }
                break;

            case 4: // SHARE
                if (shareAllowed) {
                    Intent intent = null;
                    if (playlist != null) {
                        // The share text comes from buildShareText, with the same PlaybackLabels
                        // fallback as the options-menu share.
                        AudioItem selectedItem = playlist.getItem(position);
                        if (selectedItem != null) {
                            String text = buildShareText(selectedItem);
                            String shareText = text.length() == 0
                                    ? getString(R.string.listening_to, PlaybackLabels.getLabel(this, playingIndex))
                                    : text;

                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, shareText);
                        } else {
                            Toast.makeText(this,
                                    R.string.error_could_not_get_selected_item,
                                    Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (intent != null) {
                        startActivity(intent);
                    }
                }
                break;

            case 6: // TRACK INFO
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        audioItem.type.isLiveStream();
                        // The item is kept, and showing progress dialog 3 makes onPrepareDialog
                        // start the lookup for it.
                        pendingTrackItem = audioItem;
                        showDialog(3);
                    }
                }
                break;

            case 11: // PLAY AND CACHE
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    // Play-and-cache applies only to downloadable, non-live items.
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        // Separate request codes from IdGenerator keep the two PendingIntents
                        // distinct, since PendingIntents with matching intents and request codes
                        // would otherwise be treated as one and their extras replaced.
                        int playRequestCode = IdGenerator.next();

                        Playlist currentPlaylist = playlist;
                        String trackTitle = audioItem.title;
                        // The play intent carries everything AudioService needs without this
                        // activity: track index, player type, playlist id, manager prefix, title,
                        // and a PendingIntent that loads the saved playlist file.
                        Intent intent = new Intent("com.dalvitix.dev10.englishaudiobiblecev.audio.action.PLAY", null,
                                this, AudioService.class);
                        intent.putExtra("com.dalvitix.dev10.englishaudiobiblecev.extra.TRACK_INDEX", position);
                        intent.putExtra("com.dalvitix.dev10.englishaudiobiblecev.extra.PLAYER_TYPE", 0);
                        if (currentPlaylist != null) {
                            intent.putExtra("com.dalvitix.dev10.englishaudiobiblecev.extra.PLAYLIST_ID", currentPlaylist.id);
                        }
                        intent.putExtra("com.dalvitix.dev10.englishaudiobiblecev.extra.PLAYLIST_MANAGER_PREFIX",
                                Audio39423_PlaylistManager.getActionPrefix());
                        if (trackTitle != null && !trackTitle.isEmpty()) {
                            intent.putExtra("com.dalvitix.dev10.englishaudiobiblecev.extra.TITLE", trackTitle);
                        }

                        Intent loadIntent = Audio39423_PlaylistManager.createLoadIntent(this,
                                "Audio39423_playlist.json");
                        intent.putExtra("com.dalvitix.dev10.englishaudiobiblecev.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));

                        PendingIntent playIntent = PendingIntent.getService(this, playRequestCode,
                                intent, 0);
                        if (playIntent != null) {
                            // The download is started through the bound cache service when
                            // available; otherwise a DOWNLOAD intent with the AUTOPLAY extras asks
                            // AudioCacheService to run the play intent once the file is
                            // downloaded.
                            if (audioCacheService != null) {
                                audioCacheService.downloadFile(audioItem.uri, false, true, playIntent);
                            } else {
                                Intent downloadIntent = new Intent("com.dalvitix.dev10.englishaudiobiblecev.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.dalvitix.dev10.englishaudiobiblecev.extra.FROM_URI", audioItem.uri);
                                downloadIntent.putExtra("com.dalvitix.dev10.englishaudiobiblecev.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("com.dalvitix.dev10.englishaudiobiblecev.extra.AUTOPLAY_INTENT", playIntent);
                                startService(downloadIntent);
                            }

                            logPlayEvent();
                            getString(R.string.Audio39423_activity_title);
                            Analytics.logEvent("Audio", "Play", "Audio39423");
                        } else {
                            Toast.makeText(this,
                                    R.string.error_unable_to_start_audio_service,
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;

            case 12: // CACHE
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    // Cache-only download for downloadable, non-live items, with AUTOPLAY false
                    // when sent by intent.
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        if (audioCacheService != null) {
                            audioCacheService.downloadFile(audioItem.uri);
                        } else {
                            Intent intent = new Intent("com.dalvitix.dev10.englishaudiobiblecev.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.dalvitix.dev10.englishaudiobiblecev.extra.FROM_URI", audioItem.uri);
                            intent.putExtra("com.dalvitix.dev10.englishaudiobiblecev.extra.AUTOPLAY", false);
                            startService(intent);
                        }
                    }
                }
                break;

            case 13: // DEQUEUE OR CANCEL
                // Cancelling a queued or running download needs the bound cache service; without
                // it nothing happens.
                if (playlist != null && audioCacheService != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        audioCacheService.cancelDownload(audioItem.uri);
                    }
                }
                break;

            case 14:
            case 15:
                // Groups 14 and 15 both play the row, with the same analytics event as a tap.
                playTrackAt(position);

                logPlayEvent();
                getString(R.string.Audio39423_activity_title);
                Analytics.logEvent("Audio", "Play", "Audio39423");
                break;

            case 16:
                // Pause applies only when the row is the service's current track in this same
                // playlist.
                if (audioService != null && playlist != null
                        && playlist.isSamePlaylist(audioService.getPlaylist())
                        && playlist.isCurrentIndex(position)) {
                    audioService.retryCount = 0;
                    audioService.setAutoPlay(false);
                    startService(new Intent(audioService.getPauseAction(), null,
                            this, audioService.getClass()));
                }
                break;

            case 17:
                // Stop follows the same rule as pause: same playlist and same current row.
                if (audioService != null && playlist != null
                        && playlist.isSamePlaylist(audioService.getPlaylist())
                        && playlist.isCurrentIndex(position)) {
                    audioService.retryCount = 0;
                    audioService.setAutoPlay(false);
                    startService(new Intent(audioService.getStopAction(), null,
                            this, audioService.getClass()));
                }
                break;

            case 18:
                if (audioService != null && playlist != null) {
                    boolean update = false;

                    // For the service's current track, playback also seeks to 0 along with the
                    // stored progress; for other rows only the stored progress is reset, which
                    // needs the cache service.
                    if (playlist.isSamePlaylist(audioService.getPlaylist())
                            && playlist.isCurrentIndex(position)) {
                        audioService.retryCount = 0;
                        audioService.setAutoPlay(false);
                        audioService.seekTo(0);
                        if (audioCacheService != null) {
                            audioCacheService.setProgress(playlist.getUri(position), 0);
                        }
                        update = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.setProgress(playlist.getUri(position), 0);
                        update = true;
                    }

                    if (update) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;

            case 19: // UNCACHE
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        if (audioCacheService != null) {
                            // The cached file is deleted through the bound service or, without
                            // one, through a DELETE intent.
                            audioCacheService.deleteFile(audioItem.uri);
                        } else {
                            Intent intent = new Intent("com.dalvitix.dev10.englishaudiobiblecev.AudioCache.action.DELETE",
                                    null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.dalvitix.dev10.englishaudiobiblecev.extra.FROM_URI", audioItem.uri);
                            startService(intent);
                        }
                    }
                }
                break;

            default:
                return super.onContextItemSelected(item);
        }
        // Every recognised group reports the item as consumed, even when its flag kept it from
        // acting.
        return true;
    }

    /**
     * Stores the request, then checks storage permission. If it is missing, a rationale dialog or
     * a direct system request follows, using the request code so onRequestPermissionsResult can
     * map it back. If it is granted, the sound is set at once and the pending state cleared.
     */
    private void requestRingtonePermission(int requestCode, int position) {
        pendingPermissionRequest = requestCode;
        pendingPermissionCode = position;

        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showPermissionDialog(
                        getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // The stored request code is used here, which equals the
                                        // requestCode argument unless another request replaced it
                                        // while the dialog was open.
                                        ActivityCompat.requestPermissions(Audio39423.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingPermissionRequest);
                                        break;

                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        // Declining the rationale drops the pending request.
                                        pendingPermissionRequest = -1;
                                        pendingPermissionCode = -1;
                                        break;
                                }
                            }
                        }, new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                pendingPermissionRequest = -1;
                                pendingPermissionCode = -1;
                            }
                        });
                return;
            }
            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    requestCode);
            return;
        }

        // Request codes 1-3 map to ringtone types 1, 2 and 4
        switch (requestCode) {
            case 1:
                setAsSound(position, 1);
                break;

            case 2:
                setAsSound(position, 2);
                break;

            case 3:
                // Alarm requests use type 4, which getRingtoneTypeName and SetRingtoneService
                // receive unchanged.
                setAsSound(position, 4);
                break;

            default:
                break;
        }

        pendingPermissionRequest = -1;
        pendingPermissionCode = -1;
    }

    /**
     * One listener handles both buttons and switches on which; dismissing by back or outside touch
     * goes to the cancel listener instead.
     */
    private void showPermissionDialog(String requestMessage,
                                      DialogInterface.OnClickListener permissionRequestListener,
                                      DialogInterface.OnCancelListener permissionCancelListener) {
        new AlertDialog.Builder(this)
                .setMessage(requestMessage)
                .setPositiveButton(android.R.string.ok, permissionRequestListener)
                .setNegativeButton(android.R.string.cancel, permissionRequestListener)
                .setOnCancelListener(permissionCancelListener)
                .create().show();
    }

    /**
     * Codes 1 to 3 are the ringtone flow's requests. An empty grantResults array, which happens
     * when the request is interrupted, counts as a denial. The pending state is cleared after
     * every result, including codes passed to the base class.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                           int[] grantResults) {
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingPermissionCode, 1);
                }
                break;

            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingPermissionCode, 2);
                }
                break;

            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingPermissionCode, 4);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        pendingPermissionRequest = -1;
        pendingPermissionCode = -1;
    }

    /**
     * Explains the need for write-settings access, then opens the system screen for this package
     * with request code 50; onActivityResult continues the flow from the stored request.
     */
    private void requestWriteSettingsPermission(int requestCode, int position) {
        pendingPermissionRequest = requestCode;
        pendingPermissionCode = position;

        showPermissionDialog(
                getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:" + getPackageName()));
                                startActivityForResult(intent, 50);
                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingPermissionRequest = -1;
                                pendingPermissionCode = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        pendingPermissionRequest = -1;
                        pendingPermissionCode = -1;
                    }
                });
    }

    private boolean canWriteSettings() {
        // Before Android 6.0 the permission is granted at install, so only later versions ask
        // Settings.System.canWrite.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Returning from the write settings screen
        if (requestCode == 50) {
            if (canWriteSettings()) {
                // Access is checked again because the user can return from the settings screen
                // without granting it; when granted, the stored request continues to the
                // storage-permission step.
                if (pendingPermissionRequest != -1 && pendingPermissionCode != -1) {
                    requestRingtonePermission(pendingPermissionRequest, pendingPermissionCode);
                }
            } else {
                pendingPermissionRequest = -1;
                pendingPermissionCode = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    //============================================================================================
    // ACTIVITY DIALOGS
    //============================================================================================
    private void showTrackInfo(final AudioItem item, final StreamMetadata streamData) {
        // Task references are cleared at once. The dialog work is posted to the handler so it runs
        // on the thread that owns the activity's views.
        trackInfoTask = null;
        pendingTrackItem = null;

        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    // The progress dialog is removed before the info dialog is shown.
                    removeDialog(3);

                    // For a stream with metadata, the song title is appended to the item title
                    // after a blank line, and the stream block lists online or offline status,
                    // current and unique listeners, peak, maximum and bitrate, one per line.
                    // Example: a non-zero status selects the online string.
                    if (streamData != null && streamData != StreamMetadata.empty()) {
                        String lineEnding = System.getProperty("line.separator");

                        if (streamData.getSongTitle().length() > 0) {
                            trackInfoTitle = item.title + lineEnding + lineEnding + streamData.getSongTitle();
                        } else {
                            trackInfoTitle = item.title;
                        }

                        trackInfoShoutcast = getString(streamData.status != 0
                                ? R.string.metadata_status_online : R.string.metadata_status_offline)
                                + lineEnding
                                + getString(R.string.metadata_current_listeners,
                                Integer.valueOf(streamData.currentListeners),
                                Integer.valueOf(streamData.uniqueListeners))
                                + lineEnding
                                + getString(R.string.metadata_peak_listeners,
                                Integer.valueOf(streamData.peakListeners))
                                + lineEnding
                                + getString(R.string.metadata_max_listeners,
                                Integer.valueOf(streamData.maxListeners))
                                + lineEnding
                                + getString(R.string.metadata_bitrate,
                                Integer.valueOf(streamData.bitrate));
                    } else {
                        // Without metadata only the title is shown, and the empty stream string
                        // hides that section in onPrepareDialog.
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }

                    // Artist, album and year are cleared so values from an earlier file lookup do
                    // not show for a stream.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;

                    showingTrackInfo = true;
                    showDialog(2);
                    // The analytics detail records whether the address differs from the last one
                    // that failed.
                    if (isNewTrackInfo(item.uri)) {
                        Analytics.logDetail("Audio", "Show Track Info", "Valid 7.html");
                    } else {
                        Analytics.logDetail("Audio", "Show Track Info", "Invalid 7.html");
                    }
                }
            });
        }
    }

    /**
     * True for a non-null address that differs from the last failed one; while lastBadHtml is
     * null, every non-null address counts as new.
     */
    private boolean isNewTrackInfo(String uriString) {
        return uriString != null && !uriString.equals(lastBadHtml);
    }

    /**
     * Managed dialogs: 2 is the track-info view and 3 the progress shown during a lookup. The
     * activity caches a created dialog until removeDialog, while onPrepareDialog runs on every
     * showDialog.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case 2: {
                // A new view is inflated each time dialog 2 is created, replacing trackInfoView.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
                                // Closing the dialog clears the flag so a saved state does not
                                // report it as open.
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
            }
            break;

            case 3: {
                // Indeterminate progress. Cancelling it stops the running lookup and removes the
                // dialog, but only while a task exists.
                ProgressDialog pdialog = new ProgressDialog(this);
                dialog = pdialog;
                pdialog.setMessage(getString(R.string.getting_track_info));
                pdialog.setIndeterminate(true);
                pdialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackItem = null;
                            removeDialog(3);
                        }
                    }
                });
            }
            break;

            default:
                dialog = super.onCreateDialog(id);
                break;
        }

        return dialog;
    }

    /**
     * For dialog 2, the stored strings are written into the view: each section's heading, divider
     * and text are shown when the value is non-empty and all three set to GONE otherwise. For
     * dialog 3, the lookup that fits the pending item is started.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        if (id == 2) {
            // If the dialog is not marked as showing or its view is missing, it is left unfilled.
            if (!showingTrackInfo || trackInfoView == null) {
                return;
            }

            TextView contentTextView;
            View mainView;
            View lineView;

            TextView titleTextView = (TextView) trackInfoView.findViewById(R.id.title_text);
            if (titleTextView != null) {
                // An empty title falls back to the track_has_no_title string.
                if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                    titleTextView.setText(trackInfoTitle);
                } else {
                    titleTextView.setText(getString(R.string.track_has_no_title));
                }
            }

            // The artist, album, year, stream and description sections all follow the same
            // show-or-hide pattern.
            mainView = trackInfoView.findViewById(R.id.artist_heading);
            lineView = trackInfoView.findViewById(R.id.artist_line);
            contentTextView = (TextView) trackInfoView.findViewById(R.id.artist_text);
            if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                if (mainView != null) {
                    mainView.setVisibility(View.VISIBLE);
                }
                if (lineView != null) {
                    lineView.setVisibility(View.VISIBLE);
                }
                if (contentTextView != null) {
                    contentTextView.setText(trackInfoArtist);
                    contentTextView.setVisibility(View.VISIBLE);
                }
            } else {
                if (mainView != null) {
                    mainView.setVisibility(View.GONE);
                }
                if (lineView != null) {
                    lineView.setVisibility(View.GONE);
                }
                if (contentTextView != null) {
                    contentTextView.setVisibility(View.GONE);
                }
            }

            mainView = trackInfoView.findViewById(R.id.album_heading);
            lineView = trackInfoView.findViewById(R.id.album_line);
            contentTextView = (TextView) trackInfoView.findViewById(R.id.album_text);
            if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                if (mainView != null) {
                    mainView.setVisibility(View.VISIBLE);
                }
                if (lineView != null) {
                    lineView.setVisibility(View.VISIBLE);
                }
                if (contentTextView != null) {
                    contentTextView.setText(trackInfoAlbum);
                    contentTextView.setVisibility(View.VISIBLE);
                }
            } else {
                if (mainView != null) {
                    mainView.setVisibility(View.GONE);
                }
                if (lineView != null) {
                    lineView.setVisibility(View.GONE);
                }
                if (contentTextView != null) {
                    contentTextView.setVisibility(View.GONE);
                }
            }

            mainView = trackInfoView.findViewById(R.id.year_heading);
            lineView = trackInfoView.findViewById(R.id.year_line);
            contentTextView = (TextView) trackInfoView.findViewById(R.id.year_text);
            if (trackInfoYear != null && trackInfoYear.length() > 0) {
                if (mainView != null) {
                    mainView.setVisibility(View.VISIBLE);
                }
                if (lineView != null) {
                    lineView.setVisibility(View.VISIBLE);
                }
                if (contentTextView != null) {
                    contentTextView.setText(trackInfoYear);
                    contentTextView.setVisibility(View.VISIBLE);
                }
            } else {
                if (mainView != null) {
                    mainView.setVisibility(View.GONE);
                }
                if (lineView != null) {
                    lineView.setVisibility(View.GONE);
                }
                if (contentTextView != null) {
                    contentTextView.setVisibility(View.GONE);
                }
            }

            mainView = trackInfoView.findViewById(R.id.shoutcast_heading);
            lineView = trackInfoView.findViewById(R.id.shoutcast_line);
            contentTextView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
            if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                if (mainView != null) {
                    mainView.setVisibility(View.VISIBLE);
                }
                if (lineView != null) {
                    lineView.setVisibility(View.VISIBLE);
                }
                if (contentTextView != null) {
                    contentTextView.setText(trackInfoShoutcast);
                    contentTextView.setVisibility(View.VISIBLE);
                }
            } else {
                if (mainView != null) {
                    mainView.setVisibility(View.GONE);
                }
                if (lineView != null) {
                    lineView.setVisibility(View.GONE);
                }
                if (contentTextView != null) {
                    contentTextView.setVisibility(View.GONE);
                }
            }

            mainView = trackInfoView.findViewById(R.id.description_heading);
            lineView = trackInfoView.findViewById(R.id.description_line);
            contentTextView = (TextView) trackInfoView.findViewById(R.id.description_text);
            if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                if (mainView != null) {
                    mainView.setVisibility(View.VISIBLE);
                }
                if (lineView != null) {
                    lineView.setVisibility(View.VISIBLE);
                }
                if (contentTextView != null) {
                    contentTextView.setText(trackInfoDescription);
                    contentTextView.setVisibility(View.VISIBLE);

                    // Restore the previous scroll position of the description
                    final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                    if (scrollView != null) {
                        // The scroll is posted so it runs after the dialog is laid out; before
                        // layout the text has no height and scrollTo would have nothing to scroll.
                        scrollView.post(new Runnable() {
                            @Override
                            public final void run() {
                                scrollView.scrollTo(0, trackInfoScrollY);
                            }
                        });
                    }
                }
            } else {
                if (mainView != null) {
                    mainView.setVisibility(View.GONE);
                }
                if (lineView != null) {
                    lineView.setVisibility(View.GONE);
                }
                if (contentTextView != null) {
                    contentTextView.setVisibility(View.GONE);
                }
            }
        } else if (id == 3) {
            // For live streams, stream metadata is fetched unless the address last failed, in
            // which case the dialog opens at once with empty metadata. Assets are read through a
            // file descriptor, and other items through RemoteMetadataTask on their URI.
            final AudioItem item = pendingTrackItem;
            if (item != null) {
                if (item.type.isLiveStream()) {
                    if (isNewTrackInfo(item.uri)) {
                        pendingTrackItem = item;
                        // The loader's callback keeps the item so the result can be matched to it.
                        MediaLoader task = new MediaLoader(new TrackInfoLoadCallback(this, item));
                        trackInfoTask = task;
                        task.execute(new String[]{item.uri});
                        return;
                    }
                    showTrackInfo(item, StreamMetadata.empty());
                    return;
                }

                pendingTrackItem = item;
                MetadataCallback listener = new TrackInfoMetadataCallback(this, item);

                if (item.isAsset()) {
                    AssetTrackInfoTask task = new AssetTrackInfoTask(listener);
                    trackInfoTask = task;
                    try {
                        String filename = item.uri;
                        String assetFolder = playlist != null ? playlist.folder : null;
                        // Example: folder "audio" and file "a.mp3" give "audio/a.mp3"; a null or
                        // empty folder leaves the file name unchanged.
                        String path = assetFolder != null && !"".equals(assetFolder)
                                ? assetFolder + "/" + filename : filename;
                        // openFd throws IOException when the asset is missing or stored
                        // compressed; the catch below then shows the basic info dialog.
                        task.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                        return;
                    } catch (IOException e) {
                        e.printStackTrace();
                        trackInfoTask = null;
                        pendingTrackItem = null;

                        if (handler != null) {
                            handler.post(new TrackInfoErrorRunnable(this, item));
                        }
                        return;
                    }
                }

                RemoteMetadataTask task = new RemoteMetadataTask(listener);
                trackInfoTask = task;
                task.execute(new String[]{item.uri});
                return;
            }

            // A missing pending item, for example after a restore, closes the progress dialog
            // with a toast.
            if (handler != null) {
                handler.post(new TrackInfoFailedRunnable(this));
            }
            // The failure is also logged as an analytics detail.
            Analytics.logDetail("Audio", "Show Track Info", "Error (AudioItem null)");
        }
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * A device without a TelephonyManager is treated as phone-capable; PHONE_TYPE_NONE, as on
     * Wi-Fi-only devices, makes it false, which hides the ringtone entry and rejects ringtone type
     * 1.
     */
    private boolean isPhoneCapable() {
        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Requires mounted external storage and a valid row, refuses live streams, and refuses
     * ringtones on devices without a phone. Otherwise SetRingtoneService gets the item, the
     * playlist folder and the type. Each refusal shows a toast naming the sound type.
     */
    private void setAsSound(int position, int type) {
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if (playlist != null) {
                AudioItem selectedItem = playlist.isValidIndex(position) ? playlist.getItem(position) : null;

                if (selectedItem != null) {
                    if (selectedItem.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
                                getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
                        return;
                    }

                    if (!isPhoneCapable() && type == 1) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).show();
                        return;
                    }

                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.dalvitix.dev10.englishaudiobiblecev.SetRingtoneService.AUDIO_ITEM", selectedItem);
                    intent.putExtra("com.dalvitix.dev10.englishaudiobiblecev.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("com.dalvitix.dev10.englishaudiobiblecev.SetRingtoneService.RINGTONE_TYPE", type);
                    startService(intent);
                    return;
                }
                Toast.makeText(this, R.string.error_could_not_get_selected_item,
                        Toast.LENGTH_LONG).show();
                return;
            }
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }
        Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
                getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
    }

    /**
     * Types 1, 2 and 4 map to ringtone, notification and alarm names; any other type throws. The
     * calls in this class pass only those three.
     */
    private String getRingtoneTypeName(int type) {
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
     * Builds the title with an optional bracket of album, artist and year in that order, joined by
     * ", ", then adds the URI when it is shareable. An untitled item shares its URI alone.
     * Example: title T, album A, no artist, year Y gives "T (A, Y)". The result is wrapped in
     * listening_to.
     */
    private String buildShareText(AudioItem selectedItem) {
        String text = "";
        if (selectedItem != null) {
            String trackTitle = selectedItem.title;
            if (trackTitle != null && trackTitle.length() > 0) {
                String trackAlbum = selectedItem.album;
                String trackArtist = selectedItem.artist;
                String trackYear = selectedItem.year;
                boolean hasAlbum = trackAlbum != null && trackAlbum.length() > 0;
                boolean hasArtist = trackArtist != null && trackArtist.length() > 0;
                boolean hasYear = trackYear != null && trackYear.length() > 0;

                if (hasAlbum || hasArtist || hasYear) {
                    String details = trackTitle + " (";
                    if (hasAlbum) {
                        details += trackAlbum;
                        if (hasArtist) {
                            details += ", " + trackArtist;
                        }
                        if (hasYear) {
                            details += ", " + trackYear;
                        }
                    } else if (hasArtist) {
                        details += trackArtist;
                        if (hasYear) {
                            details += ", " + trackYear;
                        }
                    } else if (hasYear) {
                        details += trackYear;
                    }
                    trackTitle = details + ")";
                }

                if (selectedItem.hasShareableUri()) {
                    text = (trackTitle.length() > 0 ? trackTitle + " " : trackTitle) + selectedItem.uri;
                } else {
                    text = trackTitle;
                }
            } else {
                String uri = selectedItem.uri;
                if (uri != null && uri.length() > 0) {
                    text = selectedItem.uri;
                }
            }
        }
        return getString(R.string.listening_to, text);
    }

    //============================================================================================
    // PLAYBACK CONTROLS
    //============================================================================================
    @Override
    public void onClick(View view) {
        // Dispatches on the clicked view's id; a null view is ignored.
        if (view != null) {
            int id = view.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    // Play hands the playlist to the service and asks it to play the current
                    // index, or 0 without a playlist.
                    audioService.setPlaylist(playlist);
                    audioService.retryCount = 0;
                    Intent intent = new Intent(audioService.getPlayAction(), null,
                            this, audioService.getClass());
                    intent.putExtra("com.dalvitix.dev10.englishaudiobiblecev.extra.TRACK_INDEX",
                            playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.dalvitix.dev10.englishaudiobiblecev.extra.PLAYER_TYPE", 0);
                    startService(intent);
                    logPlayEvent();
                    getString(R.string.Audio39423_activity_title);
                    Analytics.logEvent("Audio", "Play", "Audio39423");
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    startService(new Intent(audioService.getPauseAction(), null,
                            this, audioService.getClass()));
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null,
                            this, audioService.getClass()));
                }
            } else if (id == R.id.prev) {
                // While the service plays this playlist, it moves to the previous track. Otherwise
                // only the activity's index moves, and the list redraws to show the new position
                // without starting playback.
                if (isPlayingPlaylist()) {
                    startService(new Intent(audioService.getPreviousAction(), null,
                            this, audioService.getClass()));
                } else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next) {
                if (isPlayingPlaylist()) {
                    startService(new Intent(audioService.getNextAction(), null,
                            this, audioService.getClass()));
                } else if (playlist != null) {
                    // Same as previous, but advancing with the MANUAL reason.
                    playlist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle) {
                // Shuffle toggles between its two modes and shows a toast naming the new state.
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
                            getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
                            getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, with a toast for each.
                Playlist.RepeatMode mode = getRepeatMode();
                switch (mode) {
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

                    default:
                        break;
                }
            }
        }
    }

    //--------------------------------------------------------------------------------------------
    // REFRESHING INDICATOR
    //--------------------------------------------------------------------------------------------
    private void showRefreshing() {
        // The refresh item's action view is expanded while work is in progress.
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            progressWhenReady = false;
            return;
        }
        // Menu not created yet; show progress once it is
        progressWhenReady = true;
    }

    /**
     * Collapses the indicator and clears any deferred request so a menu created later does not
     * show it again.
     */
    private void hideRefreshing() {
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        progressWhenReady = false;
    }

    //--------------------------------------------------------------------------------------------
    // PLAYER CONTROLS
    //--------------------------------------------------------------------------------------------
    private void updatePlayerControls() {
        // The seek bar is looked up on each call; without it the method does nothing. While the
        // service plays this playlist, the bar is enabled, sized to the duration, moved to the
        // position and kept moving by progressRunnable. Otherwise everything is reset to the
        // no-track state and the list redrawn.
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isPlayingPlaylist()) {
                seekBar.setEnabled(true);

                if (audioService.hasTrack()) {
                    // The maximum uses the same units as getCurrentPosition, so positions map
                    // directly onto the bar.
                    seekBar.setMax(audioService.getDuration());

                    // The title is rewritten when no title view is cached or the current text is
                    // missing or the no_track placeholder, so text from the service does not
                    // overwrite a newer title on every refresh.
                    if (trackTitleView == null || statusText == null
                            || statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }

                    int position = audioService.getCurrentPosition();
                    // -1 means the position is unknown, shown as 0 and "0:00"; the duration uses
                    // the same convention.
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.format(position));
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

                    if (audioService.isPlaying()) {
                        // The first progress tick is scheduled one second out; progressRunnable
                        // keeps rescheduling itself while playing.
                        seekBar.postDelayed(progressRunnable, 1000L);
                    }
                } else {
                    seekBar.setProgress(0);
                }

                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
                        // Only user drags seek the service. Programmatic setProgress calls from
                        // progressRunnable and the position broadcast have fromUser false, so they
                        // do not seek back into the service.
                        if (fromUser && audioService != null) {
                            if (isPlayingPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTime(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public final void onStartTrackingTouch(SeekBar bar) {
                    }

                    @Override
                    public final void onStopTrackingTouch(SeekBar bar) {
                    }
                });

                setPlayPauseVisibility(audioService.isPlaying());
                return;
            }

            seekBar.setEnabled(false);
            seekBar.setProgress(0);
            setPlayPauseVisibility(false);
            setCurrentTime("0:00");
            setTotalTime("0:00");
            setTrackTitle(getString(R.string.no_track));
            // Stops the current-time blink and leaves the time visible; the title itself is not
            // hidden.
            hideTrackTitle();

            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Asks the playlist manager to load the saved playlist file if it is no older than
     * timeoutMillis, 0 meaning that only a file with no age passes. The answer arrives as a
     * PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast.
     */
    private void loadPlaylist(long timeoutMillis) {
        Intent intent = new Intent("com.dalvitix.dev10.englishaudiobiblecev.Audio39423.PlaylistManager.action.LOAD", null,
                this, Audio39423_PlaylistManager.class);
        intent.putExtra("com.dalvitix.dev10.englishaudiobiblecev.PlaylistManager.extra.FILENAME",
                "Audio39423_playlist.json");
        intent.putExtra("com.dalvitix.dev10.englishaudiobiblecev.PlaylistManager.extra.MAX_AGE_MILLISECS", timeoutMillis);
        startService(intent);
    }

    /**
     * The playlist is handed over through the static setter before the SAVE intent is sent,
     * because the intent carries only the file name.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.dalvitix.dev10.englishaudiobiblecev.Audio39423.PlaylistManager.action.SAVE", null,
                this, Audio39423_PlaylistManager.class);
        intent.putExtra("com.dalvitix.dev10.englishaudiobiblecev.PlaylistManager.extra.FILENAME",
                "Audio39423_playlist.json");
        Audio39423_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * The pause button shows only when playing is true and the service plays this playlist;
     * otherwise play shows. Example: playing true on another playlist still shows play.
     */
    private void setPlayPauseVisibility(boolean playing) {
        boolean messUp = playing && isPlayingPlaylist();

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (messUp) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (messUp) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * SHUFFLE keeps the current drawable and uses themeColor; SEQUENTIAL and any other mode
     * restore the shuffle drawable in the dimmer secondaryColor.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode) {
        ImageButton imageButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (imageButton != null) {
            switch (shuffleMode) {
                case SEQUENTIAL:
                    imageButton.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    imageButton.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;

                case SHUFFLE:
                    imageButton.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
                    break;

                default:
                    imageButton.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    imageButton.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * ONE_TRACK switches to the repeat-one drawable. For ALL_TRACKS the second setColorFilter
     * replaces the first, so themeColor is the filter that remains.
     */
    private void updateRepeatIcon(Playlist.RepeatMode repeatMode) {
        ImageView imageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            switch (repeatMode) {
                case OFF:
                    imageView.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;

                case ONE_TRACK:
                    imageView.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    imageView.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
                    break;

                case ALL_TRACKS:
                    imageView.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(ThemeUtils.getAttributeColor(this, R.attr.colorPrimary));
                    imageView.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
                    break;

                default:
                    imageView.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Empty or null messages are skipped. Reusing one Toast with setText replaces the visible
     * message instead of queueing another.
     */
    private void showToast(String msg) {
        if (msg != null && msg.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }

            if (toast != null) {
                toast.setText(msg);
                toast.show();
            }
        }
    }

    /**
     * The view is looked up once and cached.
     */
    private void setTotalTime(String formattedTime) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(formattedTime);
        }
    }

    /**
     * Looked up once and cached; the blink runnable and hideTrackTitle also use this field.
     */
    private void setCurrentTime(String formattedTime) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(formattedTime);
        }
    }

    /**
     * statusText is updated even when the view is missing, so saved state and the placeholder
     * checks still see the latest text.
     */
    private void setTrackTitle(String trackTitle) {
        statusText = trackTitle;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(trackTitle);
        }
    }

    // Stops the blinking of the current time and leaves it visible
    private void hideTrackTitle() {
        // The blink is stopped only once the current-time view has been found, and the view is
        // then left visible.
        if (blinkHandler != null && currentTimeView != null) {
            blinkHandler.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * False without a cache service or with an empty name; otherwise the file is checked at the
     * path the cache service builds for it.
     */
    private boolean cachedFileExists(String fileName) {
        return audioCacheService != null && fileName != null && fileName.length() > 0
                && new File(audioCacheService.getFilePath(fileName)).exists();
    }

    // Hands the newly loaded playlist to the service, keeping its current track where possible
    private void syncServicePlaylist(Playlist loaded) {
        // When the service has no playlist, the loaded one is simply handed over. When the
        // service's playlist differs from the loaded list and is a different playlist, the service
        // is left alone.
        if (audioService != null && loaded != null) {
            Playlist previous = audioService.getPlaylist();
            if (previous != null) {
                Playlist.checkState();
                // The caller has already set playlist to the loaded list, so this compares the
                // service's playlist with it; a match skips the index transfer.
                if (!previous.matches(playlist)) {
                    if (!previous.isSamePlaylist(loaded)) {
                        return;
                    }
                    // If the previous index still names the service's current item, that index is
                    // reused. Otherwise the item is searched in the loaded list, first by exact
                    // match and then by URI. Example: a current item found at 7 in the loaded list
                    // sets its index to 7.
                    int previousIndex = previous.getCurrentIndex();
                    if (previousIndex == -1 || !AudioItem.areSame(previous.getItem(previousIndex),
                            audioService.getCurrentItem())) {
                        AudioItem item = audioService.getCurrentItem();
                        if (item != null) {
                            // Look for an exact match first, then by address
                            previousIndex = loaded.indexOf(item);
                            if (previousIndex == -1) {
                                previousIndex = loaded.indexOfUri(item.uri);
                            }
                        } else {
                            previousIndex = -1;
                        }
                    }
                    // An index not found, -1, leaves the loaded list's own current index in place.
                    if (loaded.isValidIndex(previousIndex)) {
                        loaded.setCurrentIndex(previousIndex);
                    }
                }
                // The service's playback state is copied onto the loaded playlist before it is
                // handed over.
                loaded.playerState = audioService.getState();
            }
            audioService.setPlaylist(loaded);
            audioService.retryCount = 0;
        }
    }

    @Override
    protected final String getActivityType() {
        return "Audio";
    }

    /**
     * Registered for the ringtone-set and error broadcasts; onReceive compares the action with
     * them, and neither comparison changes any state.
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
     * Handles playlist-manager results: loaded and expanded playlists replace the activity's
     * playlist, a missing saved playlist triggers expansion, and an expansion error hides the
     * refresh indicator.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.dalvitix.dev10.englishaudiobiblecev.Audio39423.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Service follows this activity's playlist
                boolean serviceUsesPlaylist = !(audioService == null
                        || audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist));

                // The stored modes are read before replacement and applied to the loaded list, so
                // the user's choice overrides the modes stored in the file.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist loaded = Audio39423_PlaylistManager.getCurrentPlaylist();
                if (loaded != null) {
                    playlist = loaded;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);
                    refreshPlaylistView();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    // The loaded playlist is written back through the manager right after loading.
                    savePlaylist();

                    if (serviceUsesPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.retryCount = 0;
                    }

                    // Controls are refreshed, and a service paused on this playlist starts the
                    // current-time blink again.
                    updatePlayerControls();
                    if (audioService != null && isPlayingPlaylist()
                            && audioService.getState() == AudioService.PlaybackState.Paused) {
                        if (blinkHandler != null) {
                            blinkHandler.start();
                        }
                    }
                }
                return;
            }

            if ("com.dalvitix.dev10.englishaudiobiblecev.Audio39423.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // A missing or too-old saved playlist is rebuilt by expanding from resources.
                expandPlaylist();
                return;
            }

            if ("com.dalvitix.dev10.englishaudiobiblecev.Audio39423.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same handling as a load, without the save, since the expand request already
                // asked the manager to save; the refresh indicator is hidden afterwards.
                boolean serviceUsesPlaylist = !(audioService == null
                        || audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist));

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist loaded = Audio39423_PlaylistManager.getCurrentPlaylist();
                if (loaded != null) {
                    playlist = loaded;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);
                    refreshPlaylistView();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());

                    if (serviceUsesPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.retryCount = 0;
                    }
                }

                hideRefreshing();
                return;
            }

            if (!"com.dalvitix.dev10.englishaudiobiblecev.Audio39423.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.dalvitix.dev10.englishaudiobiblecev.Audio39423.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusCodeName =
                        intent.getStringExtra("com.dalvitix.dev10.englishaudiobiblecev.PlaylistManager.extra.STATUS");
                if (statusCodeName != null) {
                    // The status name goes through PlaylistStatus.valueOf. Saving and loading
                    // errors return, and an expansion error hides the refresh indicator.
                    PlaylistStatus statusCode = PlaylistStatus.valueOf(statusCodeName);
                    switch (statusCode) {
                        case ERROR_SAVING:
                            return;

                        case ERROR_LOADING:
                            return;

                        case ERROR_EXPANDING:
                            hideRefreshing();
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
     * Every service broadcast is ignored unless the service plays this playlist. State changes
     * update the buttons, title and blink; position changes move the seek bar; now-playing text
     * updates the title; errors replace the title with the message.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (!isPlayingPlaylist()) {
                return;
            }

            if ("com.dalvitix.dev10.englishaudiobiblecev.broadcast.STATE_CHANGED".equals(action)) {
                String stateString = intent.getStringExtra("com.dalvitix.dev10.englishaudiobiblecev.extra.STATE");
                intent.getIntExtra("com.dalvitix.dev10.englishaudiobiblecev.extra.PLAYER_TYPE", 0);
                // Enum.valueOf throws for a null or unknown state name, so the broadcast has to
                // carry a valid STATE extra.
                switch (AudioService.PlaybackState.valueOf(stateString)) {
                    case Preparing:
                        // While preparing, the pause button shows, the blink stops and the time is
                        // reset to 0.
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        setPlayPauseVisibility(true);
                        hideTrackTitle();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;

                    case Stopped:
                        // After a stop the seek bar is looked up again because onStop may have
                        // cleared it.
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        setPlayPauseVisibility(false);
                        hideTrackTitle();
                        // The title is blanked after a stop unless it already shows the no_track
                        // placeholder.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;

                    case Playing:
                        // updatePlayerControls also schedules progressRunnable again, so the seek
                        // bar resumes moving.
                        updatePlayerControls();
                        setPlayPauseVisibility(true);
                        hideTrackTitle();
                        break;

                    case Paused:
                        // A pause swaps in the play button and starts the current-time blink.
                        setPlayPauseVisibility(false);
                        if (blinkHandler != null) {
                            blinkHandler.start();
                        }
                        break;

                    default:
                        break;
                }

                // The list is redrawn after every state change so rows can show the new playback
                // state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }

            if ("com.dalvitix.dev10.englishaudiobiblecev.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int seekPosition = intent.getIntExtra("com.dalvitix.dev10.englishaudiobiblecev.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    setCurrentTime(TimeFormatter.format(seekPosition));
                }
                return;
            }

            if ("com.dalvitix.dev10.englishaudiobiblecev.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String trackTitle = intent.getStringExtra("com.dalvitix.dev10.englishaudiobiblecev.extra.NOW_PLAYING_TEXT");
                // Non-empty text is blanked while the service is stopped, unless the title already
                // shows the placeholder; empty or missing text becomes the no_track placeholder.
                if (trackTitle != null && trackTitle.length() != 0) {
                    if (audioService != null
                            && audioService.getState() == AudioService.PlaybackState.Stopped
                            && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        trackTitle = "";
                    }
                } else {
                    trackTitle = getString(R.string.no_track);
                }
                setTrackTitle(trackTitle);
                return;
            }

            // Track changes get no handling here; errors show their message in the title.
            if (!"com.dalvitix.dev10.englishaudiobiblecev.broadcast.TRACK_CHANGED".equals(action)
                    && "com.dalvitix.dev10.englishaudiobiblecev.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra("com.dalvitix.dev10.englishaudiobiblecev.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    /**
     * A static class with an explicit activity reference. A successful load goes to showTrackInfo,
     * which posts the dialog work. Errors with codes -3 or -1 record the address as lastBadHtml so
     * the next lookup for it opens the dialog without loading; other codes leave it unchanged.
     */
    static final class TrackInfoLoadCallback implements MediaLoader.LoadCallback {
        final AudioItem item;

        TrackInfoLoadCallback(Audio39423 audio, AudioItem audioItem) {
            super();
            this.audio = audio;
            item = audioItem;
        }

        @Override
        public final void onLoaded(StreamMetadata metadata) {
            audio.showTrackInfo(item, metadata);
        }

        @Override
        public final void onError(String str, int code) {
            if (code == -3 || code == -1) {
                audio.lastBadHtml = str;
            }
        }

        final Audio39423 audio;
    }

    /**
     * Calls removeDialog and showDialog directly, without the handler, so it is meant to run on
     * the activity's main thread. Null metadata gives empty artist, album and year; the stream
     * section is cleared for file tracks.
     */
    static final class TrackInfoMetadataCallback implements MetadataCallback {
        final AudioItem item;

        TrackInfoMetadataCallback(Audio39423 audio, AudioItem audioItem) {
            super();
            this.audio = audio;
            item = audioItem;
        }

        @Override
        public final void onMetadata(MediaMetadata metadata) {
            audio.removeDialog(3);
            audio.trackInfoTask = null;
            audio.pendingTrackItem = null;
            audio.trackInfoTitle = item.title;
            if (metadata != null) {
                audio.trackInfoArtist = metadata.artist;
                audio.trackInfoAlbum = metadata.album;
                audio.trackInfoYear = metadata.year;
            } else {
                audio.trackInfoArtist = "";
                audio.trackInfoAlbum = "";
                audio.trackInfoYear = "";
            }

            audio.trackInfoShoutcast = "";
            audio.trackInfoDescription = item.description;
            audio.trackInfoScrollY = 0;
            audio.showingTrackInfo = true;
            audio.showDialog(2);
            Analytics.logDetail("Audio", "Show Track Info", "MediaMetadata");
        }

        final Audio39423 audio;
    }

    /**
     * Posted through the handler when an asset cannot be opened; it closes the progress dialog and
     * shows the track info with only the title and description.
     */
    static final class TrackInfoErrorRunnable implements Runnable {
        final AudioItem item;

        TrackInfoErrorRunnable(Audio39423 audio, AudioItem audioItem) {
            super();
            this.audio = audio;
            item = audioItem;
        }

        @Override
        public final void run() {
            audio.removeDialog(3);
            audio.trackInfoTask = null;
            audio.pendingTrackItem = null;
            audio.trackInfoTitle = item.title;
            audio.trackInfoArtist = "";
            audio.trackInfoAlbum = "";
            audio.trackInfoYear = "";
            audio.trackInfoShoutcast = "";
            audio.trackInfoDescription = item.description;
            audio.trackInfoScrollY = 0;
            audio.showingTrackInfo = true;
            audio.showDialog(2);
            Analytics.logDetail("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
        }

        final Audio39423 audio;
    }
}

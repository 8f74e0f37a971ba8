/*
 * Shows an audio playlist in a RecyclerView and controls playback through a bound AudioService,
 * with play, pause, previous, next, shuffle and repeat buttons, a seek bar and time labels.
 * onCreate either builds the playlist straight from resource arrays or, when those arrays call for
 * expansion, asks the Audio39433_PlaylistManager service to load or expand it; the result comes
 * back as a local broadcast that PlaylistManagerReceiver takes in. onStart binds the service and
 * registers three receivers, and onStop unbinds and unregisters them, so code that uses
 * audioService has to handle it being null. Shuffle and repeat modes are stored in shared
 * preferences and pushed to both the local playlist and the service queue. Context-menu entries
 * lead to track-info dialogs, sharing, cache actions and a settings-then-storage permission chain
 * that ends in SetRingtoneService.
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
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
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
 * Serves three listener roles: click listener for the control buttons, context-menu creator for
 * rows, and item-click listener for PlaylistAdapter. The adapter therefore calls back into
 * onItemClick and onCreateItemContextMenu, and both read the same playlist field that the adapter
 * shows.
 */
public class Audio39433 extends AndromoActivity implements View.OnClickListener,
        PlaylistAdapter.ContextMenuCreator, PlaylistAdapter.ItemClickListener {
    
    /**
     * Set in onServiceConnected and cleared only in onDestroy. It is null until the first binding
     * completes, so every use is guarded or runs after a connection.
     */
    private AudioService audioService;
    /**
     * Registered in onStart and set back to null in onStop. The null check in onStart keeps the
     * receiver from being registered twice.
     */
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * Set by cacheServiceConnection. When cacheService is null, the cache actions start
     * AudioCacheService with an explicit intent instead of calling it directly.
     */
    private boolean cacheServiceBound;
    private AudioCacheService cacheService;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private LocalBroadcastManager broadcastManager;
    /**
     * Cancelled and dropped in onStop, so its onPostExecute cannot redraw rows after the activity
     * has stopped.
     */
    private CacheSyncTask cacheSyncTask;
       
    /**
     * Inflated when dialog 2 is created. onPrepareDialog fills it, and onSaveInstanceState reads
     * its scroll offset.
     */
    private View trackInfoView;
    /**
     * Vertical scroll offset of the track-info text. It is saved in the bundle while the dialog
     * shows and reapplied after the description has been laid out.
     */
    int trackInfoScrollY;
    /**
     * Text sections of the track-info dialog. They are kept in the bundle across recreation, and
     * onPrepareDialog hides any section whose string is null or empty.
     */
    String trackInfoTitle, trackInfoAlbum, trackInfoArtist, trackInfoYear, trackInfoShoutcast, trackInfoDescription;
    /**
     * Item whose info is being fetched. While it is non-null the progress dialog 3 is meant to be
     * up, and onCreate reads a restored value as a request still in flight.
     */
    AudioItem pendingItem;
    /**
     * Fetch task currently running for pendingItem. It is cancelled when the progress dialog is
     * cancelled and in onDestroy.
     */
    TrackInfoTask infoTask;
    /**
     * The one stream URI remembered as having given no usable info, checked by isNewTrackInfo.
     * Because it is volatile, a write from any thread is visible to readers on the main thread.
     */
    volatile String lastBadHtml;
    /**
     * True when the playlist comes from the manager service and gets loaded, expanded and saved.
     * False when onCreate builds it directly from the arrays.
     */
    private boolean playlistExpandable;
    /**
     * Asks for track 0 to be played once both the playlist and the service are ready. Each
     * consumer clears it after acting.
     */
    private boolean autoPlayPending;
    /**
     * Set when the activity is being kept across a configuration change and cleared again in
     * onPause.
     */
    private boolean retainedInstance;
    
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Refresh action item. It is null until the menu is built, and also null when the menu drops
     * the refresh entry because needRefresh is false.
     */
    private MenuItem refreshMenuItem;
    /**
     * Remembers that refresh progress was asked for before the menu item existed;
     * onCreateOptionsMenu starts the progress once the item is there.
     */
    private boolean startProgressWhenReady;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh entry. It is set for expandable
     * playlists and saved across recreation.
     */
    private boolean needRefresh;
    
    /**
     * True from the moment showTrackInfo shows dialog 2 until the dialog's OK button or cancel
     * clears it. onCreate uses it to skip the stale-playlist reload while info is on screen.
     */
    boolean showingTrackInfo;
    /**
     * The list the adapter shows. It may be swapped for the service's own copy or for a playlist
     * handed over by the manager, so other objects can share the same instance.
     */
    private Playlist playlist;
    private TrackInfoTask pendingRequest;
       
    private SeekBar seekBar;
    /**
     * Looked up lazily by the setters below. onStop nulls trackTitleView so that the next
     * updateControls writes the title again.
     */
    private TextView currentTimeView, totalTimeView, trackTitleView;
    private ImageButton playButton, pauseButton; 
    /**
     * Index passed to PlaybackLabels when no other share text can be built. It stays at -1 because
     * nothing in this class assigns it.
     */
    int nowPlayingIndex = -1;
    
    /**
     * Pending permission flow: the type (1 ringtone, 2 notification, 3 alarm) and the row
     * position, both -1 when no flow is pending. They outlive the asynchronous dialogs, the
     * permission prompt and the system settings screen.
     */
    private int permissionRequestType = -1, permissionItemId = -1;
    /**
     * Read from PodcastPreferences on every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * Reused for every status message, so quick taps change the text of one toast instead of
     * queueing new toasts.
     */
    private Toast statusToast = null;
    private String statusText;
    
    /**
     * Initial tints only. applyToolbarColor overwrites them whenever a toolbar theme attribute
     * resolves.
     */
    private int activeColor = 0xDFFFFFFF, inactiveColor = 0xDFFFFFFF;
    /**
     * serviceBinding is set before bindService is called and guards against a second bind while
     * the first connection is still pending; serviceBound becomes true once onServiceConnected
     * runs.
     */
    private boolean serviceBound = false, serviceBinding = false;
    
    /**
     * Feature switches for the context menu. Ringtone, notification and alarm entries are off
     * here, and sharing is on.
     */
    private boolean ringtoneEnabled = false;
    private boolean notificationEnabled = false;
    private boolean alarmEnabled = false;
    private boolean shareEnabled = true;
    private boolean shareOptionVisible = true;
    
    private int backgroundColor;
    /**
     * Phase of the time-label blink; it flips on every titleBlinker tick.
     */
    private boolean titleBlinkState = false;
    /**
     * Created with the activity, so posted runnables run on the thread that created it, which the
     * dialog code relies on.
     */
    private final Handler handler = new Handler();
    private int lastRotation = -1;
    /**
     * Track index from the launching intent, or -1 for none. It is consumed once, either by
     * refreshPlaylistView or by onServiceConnected.
     */
    private int autoPlayTrack = -1;
    
    private static AndromoActivity.ActivityHelper helper = new AndromoActivity.ActivityHelper();
    private static boolean initialized = true;
    
    @Override
    protected final boolean isHelperEnabled() {
        // Delegates to the shared static helper with the key "none".
        return helper.isEnabled(this, "none");
    }
    
    @Override
    public final String[] getActivityClasses() {
        // Activity class names come from a string-array resource, not from code.
        return getResources().getStringArray(R.array.activity_000_classes);
    }
  
    @Override
    protected final String getActivityTitle() {
        return getString(R.string.Audio39433_activity_title);
    }
    
    @Override
    protected final void setContentLayout() {
        setContentView(R.layout.audio_main);
    }
    
    /**
     * Builds the screen and works out where the playlist comes from. The order matters:
     * super.onCreate sets the content layout, the control stub is inflated before the buttons are
     * looked up, and saved state is read before the load decision, because showingTrackInfo and
     * pendingItem change the reload age.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
    	super.onCreate(savedInstanceState);

		broadcastManager = LocalBroadcastManager.getInstance(this);
    
        setActivityTitle(R.string.Audio39433_activity_title);
        
        // The control bar is a ViewStub that is swapped in with the music_controls layout. If
        // inflation yields no view, the stub is hidden.
        ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
        if(stub != null) {
        	stub.setLayoutResource(R.layout.music_controls);
        	// -1 is View.NO_ID, so the inflated control layout keeps the id declared in its own
        	// layout instead of taking a new one.
        	stub.setInflatedId(-1);
    		if(stub.inflate() == null) {
    			stub.setVisibility(View.GONE);
    		}
        }
               
        // Each button is looked up only if it is not already cached and is wired only if found, so
        // a layout without a given button still works.
        if(playButton == null) {
			playButton = (ImageButton)findViewById(R.id.play);
        }
		if(playButton != null) {
			playButton.setOnClickListener(this);
		}
		if(pauseButton == null) {
			pauseButton = (ImageButton)findViewById(R.id.pause);
        }
		if(pauseButton != null) {
			pauseButton.setOnClickListener(this);
		}
		
		final ImageButton prevButton = (ImageButton)findViewById(R.id.prev);
		if(prevButton != null) {
			prevButton.setOnClickListener(this);
		}
		final ImageButton nextButton = (ImageButton)findViewById(R.id.next);
		if(nextButton != null) {
			nextButton.setOnClickListener(this);
		}
		final ImageButton shuffleButton = (ImageButton)findViewById(R.id.indicator_shuffle);
		if(shuffleButton != null) {
			shuffleButton.setOnClickListener(this);
		}
		final ImageButton repeatButton = (ImageButton)findViewById(R.id.indicator_repeat);
		if(repeatButton != null) {
			repeatButton.setOnClickListener(this);
		}
		
    	// Not null-checked, so the audio_main layout must contain R.id.recycler. A vertical
    	// LinearLayoutManager gives a simple list, and fixed size skips relayout of the
    	// RecyclerView itself when item contents change.
    	recyclerView = (RecyclerView)findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this); 
        recyclerView.setLayoutManager(layoutManager);
    
        boolean restoreDialog = false;
        // Keys here match those written in onSaveInstanceState. Restored values win over the
        // defaults set below.
        if(savedInstanceState != null) {
        	    
        	showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
        	lastBadHtml = savedInstanceState.getString("LastBad7Html");
        	pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
            // A restored pendingItem means a track-info request was running when the activity was
            // destroyed. It is later used to pass a zero age to loadPlaylist.
            if(pendingItem != null) {
            	restoreDialog = true;
            }
        	trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
        	trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
        	trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
        	trackInfoYear = savedInstanceState.getString("TrackInfoYear");
        	trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
        	trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
        	trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
        	statusText = savedInstanceState.getString("StatusText");
            // Puts back the last status line at once, before the service reconnects and
            // updateControls runs.
            if(statusText != null) {
            	setTrackTitle(statusText);
            }
        	
        	startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
        	needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
        	playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        
        Intent intent = getIntent();
        // Only a fresh launch reads AutoPlayTrack, so recreating after rotation does not start the
        // requested track again.
        if (intent != null && savedInstanceState == null) {
        	autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
        	intent.getBooleanExtra("fromNotification", false);
        }
              
        autoPlayPending = false; 
        // When the manager is not already loading, this activity starts the work itself. Otherwise
        // a load is already running and its PLAYLIST_LOADED broadcast will deliver the playlist.
        if(!Audio39433_PlaylistManager.isLoading(this)) {    
        	playlistExpandable = Playlist.isExpandable(this,
        			R.array.Audio39433_track_types, R.array.Audio39433_track_files);
            // With an expandable playlist the list itself arrives later through
            // PlaylistManagerReceiver, and needRefresh keeps the menu's refresh entry. 86400000 ms
            // is 24 × 60 × 60 × 1000, which is the one-day limit.
            if(playlistExpandable) {
        	    needRefresh = true;
        	    
            	// A day-old playlist is reloaded, unless track info is being shown or restored.
            	loadPlaylist(!showingTrackInfo && !restoreDialog ? 86400000L : 0L);
            } else {
                // Static case: the playlist is built synchronously from the four parallel resource
                // arrays (files, titles, descriptions, types). The id is the class name, the same
                // id that expandPlaylist sets.
                final Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.path = "Audio39433/playlist_341947_214224_39433";
                final Playlist.PlaylistBuilder tracksBuilder = builder.addTracks(this,
                        R.array.Audio39433_track_files, R.array.Audio39433_track_titles,
                        R.array.Audio39433_track_descriptions, R.array.Audio39433_track_types);
                tracksBuilder.loadMode = Playlist.LoadMode.AUTOMATIC;
                // Shuffle and repeat modes come from the saved preferences.
                tracksBuilder.shuffleMode = getShuffleMode();
                tracksBuilder.repeatMode = getRepeatMode();
                tracksBuilder.id = getClass().getName();
                playlist = tracksBuilder.build();
                
            	// audioService is normally still null here, so this call only attaches the adapter
            	// and scrolls. Autoplay then waits for onServiceConnected.
            	refreshPlaylistView();
            }
            
        } else {
        	// With no saved state, expandability is recomputed. After recreation the restored
        	// playlistExpandable and needRefresh are kept.
        	if(savedInstanceState == null) {
        		playlistExpandable = Playlist.isExpandable(this,
        				R.array.Audio39433_track_types, R.array.Audio39433_track_files);
        		needRefresh = playlistExpandable;
        	}
        	// An expansion already running shows its progress again. If the menu is not built yet,
        	// startRefreshing defers this through startProgressWhenReady.
        	if(Audio39433_PlaylistManager.isExpanding(this)) {
        		startRefreshing();
        	}
        }
    
        // Hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        
	    AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        
	    // The current display rotation is stored in lastRotation.
	    WindowManager wm = (WindowManager)getSystemService(Context.WINDOW_SERVICE);
    	Display display = wm.getDefaultDisplay();
    	if(display != null) {
    		lastRotation = display.getRotation();
    	}
    	
    	// -1 makes applyToolbarColor derive the tint from the toolbar theme.
    	applyToolbarColor(-1);
    }
    
    /**
     * Tints the control bar. Play, pause, previous, next and the time and title texts get
     * activeColor. Shuffle and repeat get inactiveColor as their off state, and updateShuffleIcon
     * and updateRepeatIcon later switch them to activeColor when a mode is on.
     */
    private void applyToolbarColor(int color) {
    	// -1 means: derive the active color from the toolbar theme.
    	if(color == -1) {
    		int toolbarTheme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
    		if(toolbarTheme != 0) {
    			activeColor = ThemeUtils.getForegroundColor(ThemeUtils.getThemedContext(this, toolbarTheme));
    		}
    	} else {
    		activeColor = color;
    	}
	    
		// inactiveColor starts equal to activeColor and is replaced by a secondary color only when
		// the toolbar theme attribute resolves to a non-zero resource.
		inactiveColor = activeColor;
		int toolbarTheme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
	    if(toolbarTheme != 0) {
 		    inactiveColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, toolbarTheme), activeColor);
	    }
	    
        final ImageView playIcon = (ImageView)findViewById(R.id.play);
        if(playIcon != null) {
    		playIcon.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        final ImageView pauseIcon = (ImageView)findViewById(R.id.pause);
        if(pauseIcon != null) {
    		pauseIcon.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        final TextView trackTitle = (TextView)findViewById(R.id.track_title);
	  	if(trackTitle != null) {
	  		trackTitle.setTextColor(activeColor);
	  	}
	  	final TextView currentTime = (TextView)findViewById(R.id.time_current);
	  	if(currentTime != null) {
	  		currentTime.setTextColor(activeColor);
	  	}
    	final ImageView prevIcon = (ImageView)findViewById(R.id.prev);
        if(prevIcon != null) {
    		prevIcon.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
    	final ImageView nextIcon = (ImageView)findViewById(R.id.next);
        if(nextIcon != null) {
    		nextIcon.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
    	final ImageView shuffleIcon = (ImageView)findViewById(R.id.indicator_shuffle);
        if(shuffleIcon != null) {
    		shuffleIcon.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
    	final ImageView repeatIcon = (ImageView)findViewById(R.id.indicator_repeat);
        if(repeatIcon != null) {
    		repeatIcon.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
	  	final TextView totalTime = (TextView)findViewById(R.id.time_total);
	  	if(totalTime != null) {
	  		totalTime.setTextColor(activeColor);
	  	}
    }
    
    /**
     * Theme hook from the base class. A controlsColor of -1 leaves the bar background as it is;
     * activeColor is passed on, where -1 again means derive from the theme.
     */
    @Override
    protected final void applyThemeColors(final int controlsColor, final int activeColor) {
	    if (controlsColor != -1) {
		    backgroundColor = controlsColor;
	    	final LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
		    if (controls != null) {
				controls.setBackgroundColor(backgroundColor);
		    }
	    }
		applyToolbarColor(activeColor);
    }
    
    private static String getEventName() {
    	// Gives "audio_event"; the lower-casing is applied to a literal.
    	return ("Audio".toLowerCase() + "_event");
    }
    
    /**
     * Binds the playback service and registers the local receivers. Receivers go through
     * LocalBroadcastManager, so only broadcasts sent inside this process reach them.
     */
    @Override
    protected void onStart() {
        
        super.onStart();
        
        // Refreshed on every start, so a change made in preferences while the activity was away
        // takes effect.
        playerType = PodcastPreferences.getPlayerType(this);
        // serviceBinding is raised before bindService so that playTrack does not start a second
        // bind while this one is pending. BIND_AUTO_CREATE creates the service if it is not
        // running.
        if(!serviceBound && !serviceBinding) {
			serviceBinding = true;
		
			final Intent playIntent = new Intent("com.dalvitix.dev10.englishaudiobiblecev.audio.action.START",
					null, this, AudioService.class);
            playIntent.putExtra("com.dalvitix.dev10.englishaudiobiblecev.extra.PLAYER_TYPE", 0);
            bindService(playIntent, audioServiceConnection, BIND_AUTO_CREATE);
        }
        
       // Service broadcasts cover state, now-playing text, seek position, track change and errors,
       // all handled by AudioServiceReceiver.
       if(audioServiceReceiver == null) {
        	final IntentFilter filter = new IntentFilter("com.dalvitix.dev10.englishaudiobiblecev.broadcast.STATE_CHANGED");
            filter.addAction("com.dalvitix.dev10.englishaudiobiblecev.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.dalvitix.dev10.englishaudiobiblecev.broadcast.POSITION_CHANGED");
            filter.addAction("com.dalvitix.dev10.englishaudiobiblecev.broadcast.TRACK_CHANGED");
            filter.addAction("com.dalvitix.dev10.englishaudiobiblecev.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if(audioServiceReceiver != null) {
           		broadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }
       
        // Results from SetRingtoneService, both success and error.
        if(ringtoneReceiver == null) {
        	final IntentFilter filter = new IntentFilter("com.dalvitix.dev10.englishaudiobiblecev.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.dalvitix.dev10.englishaudiobiblecev.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if(ringtoneReceiver != null) {
           		broadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }
        
        // Replies from the playlist manager: loaded, not loaded, saved, expanded and error.
        if(playlistReceiver == null) {
        	IntentFilter filter = new IntentFilter("com.dalvitix.dev10.englishaudiobiblecev.Audio39433.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.dalvitix.dev10.englishaudiobiblecev.Audio39433.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.dalvitix.dev10.englishaudiobiblecev.Audio39433.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.dalvitix.dev10.englishaudiobiblecev.Audio39433.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.dalvitix.dev10.englishaudiobiblecev.Audio39433.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
        	playlistReceiver = new PlaylistManagerReceiver();
            if(playlistReceiver != null) {
           		broadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }
        
        // Usually runs before the connection exists. With audioService null it resets the seek
        // bar, times and title to the no-track state.
        updateControls();
        
    }
        
    /**
     * Only expandable playlists re-sync on return. If the manager reports EXPANDED, a fresh
     * expansion is started and nothing else is done. SAVED triggers a load that only accepts a
     * file younger than one day. Any other status leaves the list as it is.
     */
    @Override
    protected void onRestart() {
        
        super.onRestart();
        
        if(playlistExpandable) {
        	
            AdManager.refresh();
            
            PlaylistStatus status = Audio39433_PlaylistManager.getStatus(this);
            if(status == PlaylistStatus.EXPANDED) {
            	expandPlaylist();
            	return;
            }
            if(status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }
        
    }
    
    @Override
    protected void onResume() {
        
        super.onResume();
        
    }
        
    @Override
    public void onBackPressed () {
    	super.onBackPressed();
    }
      
    /**
     * The top visible row and the player state are saved on every pause, so refreshPlaylistView
     * can scroll back to the same place later.
     */
    @Override
    protected void onPause() {
        
        super.onPause();
        
        savePlaybackState();
        
    	// Cleared here and set again by onRetainCustomNonConfigurationInstance when a
    	// configuration change follows.
    	retainedInstance = false;
    }
    
    @Override
	public final void refreshAds() {
    	super.refreshAds();
	    AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}
    
    /**
     * Releases what onStart took. The expandable playlist is saved unless the manager is already
     * saving or expanding.
     */
    @Override
    protected void onStop() {
        
        super.onStop();
        
        if(playlistExpandable && !Audio39433_PlaylistManager.isSavingOrExpanding(this)) {
        	savePlaylist();
        }
        
        // Cancelled before the service connections go away, so its background loop does not keep
        // working with stale services.
        if(cacheSyncTask != null) {
        	cacheSyncTask.cancel(true);
        	cacheSyncTask = null;
        }
        
        // Unbinding clears both flags, so the next onStart binds again.
        if(serviceBound) {
        	unbindService(audioServiceConnection);
        	serviceBound = false;
        	serviceBinding = false;
        }
        
        if (audioServiceReceiver != null) {
        	broadcastManager.unregisterReceiver(audioServiceReceiver);
        	audioServiceReceiver = null;
        }
      if (ringtoneReceiver != null) {
        	broadcastManager.unregisterReceiver(ringtoneReceiver);
        	ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
        	broadcastManager.unregisterReceiver(playlistReceiver);
        	playlistReceiver = null;
        }
             
        // Nulling these views makes updateControls look them up again and makes it write the title
        // again on the next start.
        trackTitleView = null;
        seekBar = null;
            
        // Collapses the refresh action view and clears any deferred progress request.
        stopRefreshing();
        
    }
    
    @Override
    protected void onDestroy() {
	    // Cancels a running info fetch and stops the blinker, so no callback or timer runs against
	    // a destroyed activity.
	    if(infoTask != null) {
			infoTask.cancel(true);
			infoTask = null;
	    }
        pendingItem = null;
	    if(titleBlinker != null) {
			titleBlinker.stop();
	    }
		audioService = null;
        super.onDestroy();	    
    }
    
    /**
     * Called just before a configuration change. The flag it sets is cleared in the next onPause.
     */
    @Override
	public Object onRetainCustomNonConfigurationInstance() {
	    retainedInstance = true;
    	return super.onRetainCustomNonConfigurationInstance();
    }
    
    /**
     * Keys match those read back in onCreate. The scroll offset is read from the live view only
     * while the info dialog is open; otherwise onCreate falls back to 0.
     */
    @Override
    public void onSaveInstanceState(Bundle bundle) {
        
        super.onSaveInstanceState(bundle);
        
        // Only written when a request is in flight; onCreate reads a present value as "restore the
        // progress dialog".
        if (pendingItem != null) {
        	bundle.putParcelable("GettingTrackInfo", pendingItem);
        }
        
        bundle.putString("LastBad7Html", lastBadHtml);
        
        bundle.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if(showingTrackInfo && trackInfoView != null) {
        	View scrollView = trackInfoView.findViewById(R.id.scrollview);
        	if(scrollView != null) {
        		trackInfoScrollY = scrollView.getScrollY();
        	    bundle.putInt("TrackInfoScrollY", trackInfoScrollY);
        	}
        }
	    
	    bundle.putString("TrackInfoTitle", trackInfoTitle);
        bundle.putString("TrackInfoAlbum", trackInfoAlbum);
        bundle.putString("TrackInfoArtist", trackInfoArtist);
        bundle.putString("TrackInfoYear", trackInfoYear);
        bundle.putString("TrackInfoShoutcast", trackInfoShoutcast);
        bundle.putString("TrackInfoDescription", trackInfoDescription);
       	
        bundle.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        bundle.putBoolean("NeedRefreshAction", needRefresh);
        bundle.putBoolean("PlaylistIsExpandable", playlistExpandable);
        bundle.putString("StatusText", statusText);
    }
    
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);

    }
    
    /**
     * Asks the manager service to rebuild the playlist from the resource arrays. A template
     * playlist carrying path, load mode, modes and id is published through the manager's static
     * setter before the intent is sent. The four extras carry the array resource ids, not their
     * contents. SAVE_AFTER_EXPANDING makes the manager also write the JSON file. The result
     * arrives as PLAYLIST_EXPANDED, which PlaylistManagerReceiver handles.
     */
    private void expandPlaylist() {
        
        final Intent intent = new Intent("com.dalvitix.dev10.englishaudiobiblecev.Audio39433.PlaylistManager.action.EXPAND",
            null, getApplicationContext(), Audio39433_PlaylistManager.class);
        final Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.path = "Audio39433/playlist_341947_214224_39433";
        builder.loadMode = Playlist.LoadMode.AUTOMATIC;
        // Shuffle and repeat modes come from the saved preferences.
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.id = this.getClass().getName();
        // Must happen before startService, because the manager picks up this template when it
        // handles the EXPAND action.
        Audio39433_PlaylistManager.setCurrentPlaylist(builder.build());
        // Put the list of track file names into the intent using array resIds.
        intent.putExtra("com.dalvitix.dev10.englishaudiobiblecev.PlaylistManager.extra.FILES_RES_ID",
            R.array.Audio39433_track_files);
        intent.putExtra("com.dalvitix.dev10.englishaudiobiblecev.PlaylistManager.extra.TITLES_RES_ID",
            R.array.Audio39433_track_titles);
        intent.putExtra("com.dalvitix.dev10.englishaudiobiblecev.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
	        R.array.Audio39433_track_descriptions);
        intent.putExtra("com.dalvitix.dev10.englishaudiobiblecev.PlaylistManager.extra.TRACK_TYPES_RES_ID",
	        R.array.Audio39433_track_types);
        // Name of the file the expanded playlist is saved to.
        intent.putExtra("com.dalvitix.dev10.englishaudiobiblecev.PlaylistManager.extra.FILENAME",
            "Audio39433_playlist.json");
        intent.putExtra("com.dalvitix.dev10.englishaudiobiblecev.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        // Shows the refresh progress until PLAYLIST_EXPANDED or ERROR_EXPANDING stops it.
        startRefreshing();
    }
    
    /**
     * Binds the current playlist to the list, restores the scroll position and handles one pending
     * autoplay. It returns early if the list view is missing.
     */
    private void refreshPlaylistView() {
        
    	if(recyclerView == null) {
    		return;
    	}
    	
        // The adapter is created once; later calls only swap its playlist, so the RecyclerView
        // keeps its adapter instance.
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(
            	this, this, this, playlist, R.layout.audio_list_row_audio39433));

        } else {
        	PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
            if(adapter != null) {
            	adapter.setPlaylist(playlist);
            }
        }
        
        // Scroll back to the saved list position.
        final SharedPreferences prefs = this.getPreferences(MODE_PRIVATE);
        // Uses getPreferences, the activity's own preferences file, which is separate from the
        // named file used by getPrefs; savePlaybackState writes listIndex to that same file.
        if(prefs != null) {
        	final int listIndex = prefs.getInt("listIndex", 0);
            if(layoutManager != null) {
        		layoutManager.scrollToPosition(listIndex);
        	}
        }
        
        // Autoplay runs only when a playlist and a service both exist; otherwise the pending
        // values wait for onServiceConnected. An explicit autoPlayTrack takes priority over
        // autoPlayPending.
        if (playlist != null && audioService != null) {
        	if(autoPlayTrack >= 0) {
				boolean match = playlist.isSamePlaylist(audioService.getPlaylist());
				// Playing starts only if the service is stopped, or is paused on a different
				// playlist, so an active session is not cut off. Example: autoPlayTrack 3 with the
				// service paused on this same playlist plays nothing, yet autoPlayTrack is still
				// reset to -1.
				if (audioService.isStopped() || (audioService.isPaused() && !match)) {
					playTrack(autoPlayTrack);
				}  
			    autoPlayTrack = -1;
        	} else if(autoPlayPending) {
        		boolean match = playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !match)) {
					playTrack(0);
				}       
	        } else {
	        	// Nothing was pending, so autoPlayPending is left as it is.
	        	return;
	        }
	        
	        autoPlayPending = false;
        }
    }
    
    /**
     * Row tap from PlaylistAdapter. A negative position (for example RecyclerView's -1 for "no
     * position") is ignored before playTrack is reached.
     */
    @Override
    public final void onItemClick(final int position) {
        if (position < 0) return;
        playTrack(position);
        getEventName();
        getString(R.string.Audio39433_activity_title);
       	Analytics.logEvent("Audio", "Play", "Audio39433");
    }
    
    /**
     * Moves the local cursor to index and sends the service a play intent for that index. The item
     * is checked through the adapter, so nothing is sent when the adapter has no item there or the
     * service is missing. recyclerView must already exist when this is called.
     */
    private void playTrack(int index) {
        
        if(playlist != null) {
            playlist.setCurrentIndex(index);
        }
        
        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        AudioItem item = adapter != null ? (AudioItem) adapter.getItem(index) : null;
        if(item != null && audioService != null) {
     		// The service gets this playlist before the intent arrives, so TRACK_INDEX is read
     		// against the right list. The retry count and autoplay are also reset for a track the
     		// user picked.
     		audioService.setPlaylist(playlist);
     		audioService.retryCount = 0;
        	audioService.setAutoPlay(false);
        	Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
        	intent.putExtra("com.dalvitix.dev10.englishaudiobiblecev.extra.TRACK_INDEX", index);
        	startService(intent);
        	// Makes updateControls() refresh the track title.
        	trackTitleView = null;
        		
        	// When bound, the controls update at once. Otherwise the same play intent is reused to
        	// bind, and onServiceConnected updates the controls.
        	if(serviceBound) {
        		updateControls();
        	} else {
        		serviceBinding = true;
    			bindService(intent, audioServiceConnection, BIND_AUTO_CREATE);
        	}
        }
    }
    
    /**
     * Named preferences file that holds REPEAT_MODE and PLAYLIST_MODE. getRepeatMode,
     * getShuffleMode and the setters all read and write this file.
     */
    private SharedPreferences getPrefs() {
    	return getSharedPreferences("com.dalvitix.dev10.englishaudiobiblecev.AudioActivity", MODE_PRIVATE);
    }
    
    /**
     * Applies a repeat mode everywhere: service, local playlist and icon, then stores its enum
     * name. commit writes synchronously, so a following getRepeatMode reads the new value. The
     * toast only appears for non-empty text, so menu selections, which pass null, stay silent.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String text) {
    	
    	if(audioService != null) {
    		audioService.setRepeatMode(mode);
    	}
    	if(playlist != null) {
    	    playlist.repeatMode = mode;
    	}
    	updateRepeatIcon(mode);
    	
        final SharedPreferences prefs = getPrefs();
        if(prefs != null) {
        	SharedPreferences.Editor editor = prefs.edit();
        	if(editor != null) {
        	    editor.putString("REPEAT_MODE", mode.name());
        	    editor.commit();
        	}
        }
       	if(text != null && text.length() > 0) {
       		showToast(text);
       	}
    }
    
    /**
     * Applies a shuffle mode to the local list and to the service queue, updates the icon and
     * stores it under PLAYLIST_MODE. Switching to SHUFFLE reorders the local list right away.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String text) {
    	    	
    	if(playlist != null) {
		    playlist.shuffleMode = mode;
		    if(mode == Playlist.ShuffleMode.SHUFFLE) {
        		playlist.shuffle();
		    }
    	}
    	Playlist serviceQueue = null;
    	if(audioService != null) {
    		serviceQueue = audioService.getPlaylist();
    	}
    	if(serviceQueue != null) {
    		serviceQueue.shuffleMode = mode;
            // The service queue is reshuffled only when hasSameOrder says it does not already
            // match the freshly shuffled local list (or there is no local list), which keeps the
            // two orders aligned when they line up.
            if (mode == Playlist.ShuffleMode.SHUFFLE &&
            		(playlist == null || !serviceQueue.hasSameOrder(playlist))) {
                serviceQueue.shuffle();
            }
    	}
    	
    	updateShuffleIcon(mode);
    	
        final SharedPreferences prefs = getPrefs();
        if(prefs != null) {
        	SharedPreferences.Editor editor = prefs.edit();
        	if(editor != null) {
        	    editor.putString("PLAYLIST_MODE", mode.name());
        	    editor.commit();
        	}
        }
       	if(text != null && text.length() > 0) {
       		showToast(text);
       	}
    }
    
    /**
     * Reads the stored repeat mode, defaulting to OFF when the key is absent. Enum valueOf throws
     * IllegalArgumentException for a stored name that is not a RepeatMode. The fallbacks below
     * only run if getPrefs returned null.
     */
    private Playlist.RepeatMode getRepeatMode() {
        
    	Playlist.RepeatMode mode = null;
    	final SharedPreferences prefs = getPrefs();
        if(prefs != null) {
        	mode = Playlist.RepeatMode.valueOf(
        		prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }
        
        if(mode == null) {
        	if(playlist != null) {
        		mode = playlist.repeatMode;
        	} else if(audioService != null) {
        		mode = audioService.getRepeatMode();
        	} else {
        		mode = Playlist.RepeatMode.OFF;
        	}
        }
        
        return mode;
    }
    
    /**
     * Same pattern for shuffle: the stored PLAYLIST_MODE name, SEQUENTIAL when absent, and an
     * IllegalArgumentException for an unknown name.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        
    	Playlist.ShuffleMode mode = null;
    	final SharedPreferences prefs = getPrefs();
        if(prefs != null) {
        	mode = Playlist.ShuffleMode.valueOf(prefs.getString(
        		"PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        
        if(mode == null) {
        	if(playlist != null) {
        		mode = playlist.shuffleMode;
        	} else if(audioService != null) {
        		mode = audioService.getShuffleMode();
        	} else {
        		mode = Playlist.ShuffleMode.SEQUENTIAL;
        	}
        }
             
        return mode;
    }
    
    /**
     * Writes the scroll position, and when a playlist exists also its player state and current
     * index, into the activity's own preferences file. refreshPlaylistView reads listIndex back.
     */
    private void savePlaybackState() {
        
        // Save the index of the top visible item.
    	if(layoutManager != null) {
   			final int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
			// No item is completely visible; fall back to the top.
			final int theIndex = listIndex != -1 ? listIndex : 0;
        	final SharedPreferences prefs = this.getPreferences(MODE_PRIVATE);
        	if(prefs != null) {
        		final SharedPreferences.Editor editor = prefs.edit();
        		if(editor != null) {
        			editor.putInt("listIndex", theIndex);
        			if(playlist != null) {
        				// The enum name of playerState is stored, so reading it back means parsing
        				// with valueOf.
        				editor.putString("playerState", playlist.playerState.name());
    					editor.putInt("currentTrack", playlist.getCurrentIndex());
        			}
        	    	editor.commit();
    			}
    		}
    	}
    }
      
    /**
     * Builds the options menu. The share entry is forced onto the action bar with its icon. The
     * refresh entry survives only when needRefresh is set, and a progress request made before the
     * menu existed starts now.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        
    	final MenuInflater inflater = getMenuInflater();
    	inflater.inflate(R.menu.audio_list_options_menu, menu);
        
        if(shareOptionVisible) {
        	MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            	if(shareItem != null) {
            	    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            	    shareItem.setIcon(R.drawable.ic_share_black_24dp);
            	}
            }
        } else {
        	menu.removeItem(R.id.share);
        }
        
        if(needRefresh) {
        	refreshMenuItem = menu.findItem(R.id.refresh);
        	if(startProgressWhenReady) {
        		startRefreshing();
        	}
        } else {
        	refreshMenuItem = null;
        	menu.removeItem(R.id.refresh);
        }
        
        // Returns the base class's createOptionsMenu result rather than true, so the base class
        // can add its own items and decide whether the menu is shown.
        return super.createOptionsMenu(inflater, menu);
    }
    
    /**
     * Runs each time the menu opens. It checks the submenu entries that match the stored modes, so
     * the ticks follow changes made with the control buttons.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        
    	MenuItem item = menu.findItem(R.id.shuffle_mode);
    	if(item != null) {
    		final SubMenu shuffleMenu = item.getSubMenu();
    	    if(shuffleMenu != null) {
    	    	final MenuItem shuffleItem = shuffleMenu.findItem(
            		getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if(shuffleItem != null) {
            	    shuffleItem.setChecked(true);
                }
    	    }
    	}
        
        item = menu.findItem(R.id.repeat_mode);
        if(item != null) {
    	    final SubMenu repeatMenu = item.getSubMenu();
    	    if(repeatMenu != null) {
    	        final Playlist.RepeatMode mode = getRepeatMode();
    	        int menuId;
            	// Any mode outside the three named ones falls back to the "off" entry.
            	switch(mode) {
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
            	final MenuItem repeatItem = repeatMenu.findItem(menuId);
                if(repeatItem != null) {
            	    repeatItem.setChecked(true);
                }
    	    }
        }
        
        return super.onPrepareOptionsMenu(menu);
    }
    
    /**
     * Handles the toolbar actions. The shuffle entries leave handled false, so
     * super.onOptionsItemSelected also sees them. The repeat entries count as handled only when a
     * playlist exists.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
    
    	boolean handled = false;
    	Intent intent;
    	
    	switch(item.getItemId()) {
        	case R.id.goto_current_track:
        		// Scrolls to the service's current index, and only when the service is playing
        		// this same playlist. An index of -1 or a different playlist gives the "no current
        		// track" toast.
        		if(isPlayingPlaylist() && audioService.getPlaylist().getCurrentIndex() != -1) {
        			layoutManager.scrollToPosition(audioService.getPlaylist().getCurrentIndex());
        		} else {
        			Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
        		}
        		handled = true;
        		break;
        	// Saves the scroll position first, then rebuilds the list through the manager; the new
        	// list arrives as PLAYLIST_EXPANDED.
        	case R.id.refresh:
        	    
        		savePlaybackState();
        		expandPlaylist();
        		
        	    getEventName();
        	    getString(R.string.Audio39433_activity_title);
    	       	Analytics.logEvent("Audio", "Refresh", "Audio39433");
    	       	Analytics.logDetail("Audio", "Refresh", null);
 	       	
        		handled = true;
        		break;
        	// Share text is tried in this order: the service's now-playing text plus the item's
        	// shareable URI, then the local current item, then a label from nowPlayingIndex.
        	// Example: now-playing text "Psalm 23" with a shareable URI gives the listening_to
        	// string with "Psalm 23" followed by a space and the URI.
        	case R.id.share:
        	    String nowPlayingText = "";
        	    if(audioService != null && audioService.hasTrack()) {
        	    	String text = audioService.getNowPlayingText();
        	    	// Text equal to the no-track placeholder is not shared as if it were a title.
        	    	if(text != null && text.length() > 0 && !text.equals(getString(R.string.no_track))) {
            	               nowPlayingText = getString(R.string.listening_to, text);	       	 
        	    	}
        	    	AudioItem item2 = audioService.getCurrentItem();
        	    	if(item2 != null && item2.hasShareableUri()) {
        	    		if(nowPlayingText.length() > 0) {
        	    			nowPlayingText = nowPlayingText + " ";
        	    		}
        	            nowPlayingText = nowPlayingText + item2.uri;
        	    	}
        	    } else if(playlist != null && playlist.getCurrentIndex() != -1) {
                    nowPlayingText = getNowPlayingText(playlist.getCurrentItem());
        	    }
        	    if(nowPlayingText.length() == 0) {
        		    nowPlayingText = getString(R.string.listening_to, 
        		        PlaybackLabels.getLabel(this, nowPlayingIndex));
        	    }
        	    intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
                startActivity(intent);
                        	    
        	    handled = true;
        		break;
        	// The stop action goes to the service as an intent, not as a direct call.
        	case R.id.stop:
        	    if(audioService != null) {
        	        intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
        	    	startService(intent);
        	    }
        	    
        	    handled = true;
        	    break;
        	case R.id.shuffle_mode_on:
        		setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
        	    break;
        	case R.id.shuffle_mode_off:
        		setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
        		break;
        	case R.id.repeat_mode_off:
        		if(playlist != null) {
        			setRepeatMode(Playlist.RepeatMode.OFF, null);
        			handled = true;
        		}
        		break;
        	case R.id.repeat_mode_all:
        		if(playlist != null) {
        		    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
        		    handled = true;
        		}
        		break;
        	case R.id.repeat_mode_single:
        		if(playlist != null) {
        		    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
        		    handled = true;
        		}
        		break;
    	}
    	
    	return handled || super.onOptionsItemSelected(item);
    	
    }

    /**
     * True only when a service is bound, a local playlist exists, and the service is playing the
     * same playlist. Controls and broadcasts are gated on this.
     */
    private boolean isPlayingPlaylist() {
    	return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }
    
    /**
     * Builds the long-press menu for one row. Each entry's item id is the row position, and its
     * group id encodes the action, which onContextItemSelected switches on: 6 info, 1 ringtone, 2
     * notification sound, 3 alarm, 4 share. Invalid positions give no entries.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position) {
        
        if(playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if(item != null) {
            	menu.setHeaderTitle(item.title);
            	// The info entry is only offered when the row resolves to an item; otherwise just
            	// a generic header is set.
            	menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            	
            } else {
            	menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // A ringtone needs telephony; isPhoneCapable also counts a missing telephony manager
            // as capable.
            if(ringtoneEnabled) {
            	if(isPhoneCapable()) {
            	    menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            	}
            }
            if(notificationEnabled) {
    	        menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if(alarmEnabled) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if(shareEnabled) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }
    
    /**
     * Dispatches a context action. The row position comes from the item id, and the action comes
     * from the group id. Any group not listed goes to the base class, and every listed group
     * returns true.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
    
    	final int position = item.getItemId();
    	if(position == -1) {
    		return super.onContextItemSelected(item);
    	}
    	
    	Intent intent = null;
    	
    	switch(item.getGroupId()) {
    		// Stores the item and shows progress dialog 3. onPrepareDialog then starts the fetch
    		// that fits the item's type.
    		case 6:
    			if(playlist != null) {
    		    	final AudioItem pendingItem = playlist.getItem(position);
    		    	if(pendingItem != null) {
    		    		pendingItem.type.isLiveStream();
    		    		Audio39433.this.pendingItem = pendingItem;
    		    		showDialog(3);
    		    	}
    			}
    			break;
    		// Groups 1 to 3 need WRITE_SETTINGS first and storage access second. The group number
    		// is carried as the permission type all the way to setRingtone.
    		case 1:
    			if(ringtoneEnabled) {
    				if(canWriteSettings()) {
    				    checkStoragePermission(1, position);
    				} else {
    					checkSettingsPermission(1, position);
    				}
    			}
    			break;
    		case 2:
    			if(notificationEnabled) {
    				if(canWriteSettings()) {
    				    checkStoragePermission(2, position);
    				} else {
    					checkSettingsPermission(2, position);
    				}
    			}
    			break;
    		case 3:
    			if(alarmEnabled) {
    				if(canWriteSettings()) {
    				    checkStoragePermission(3, position);
    				} else {
    					checkSettingsPermission(3, position);
    				}
    			}
    			break;
    		case 4:
    			if(shareEnabled) {
    				// Builds a plain-text share intent for the long-pressed row, not for the
    				// current track.
    				intent = null;
    				if(playlist != null) {
    					final AudioItem item2 = playlist.getItem(position);
            	        if(item2 != null) {
            	            final String text = getNowPlayingText(item2);
            	            String nowPlayingText = text;
            	            if(nowPlayingText.length() == 0) {
    		                    nowPlayingText = getString(R.string.listening_to, 
    		                    	PlaybackLabels.getLabel(this, nowPlayingIndex));
            	            }
            	    	    intent = new Intent(Intent.ACTION_SEND);
            	            intent.setType("text/plain");
            	            intent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
            	        } else {
            		        Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            	        }
            	    } else {
            		    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            	    }
            	    if(intent != null) {
    				    startActivity(intent);
            	    }
    			}
    			break;
    		// Download-then-play. Two PendingIntents are made: one wraps a manager LOAD intent for
    		// the playlist file, and it is embedded in a play intent that is then wrapped as the
    		// autoplay callback. Request codes come from IdGenerator, so each PendingIntent gets
    		// its own request code. Live streams and items that are not downloadable are skipped.
    		case 11:
    		    if(playlist != null) {
    		    	final AudioItem item2 = playlist.getItem(position);
            	    if(item2 != null && item2.isDownloadable() && !item2.type.isLiveStream()) {
                		final int requestCode = IdGenerator.next();
                			    
                		final Playlist currentPlaylist = playlist;
                		final String itemTitle = item2.title;
                		intent = new Intent("com.dalvitix.dev10.englishaudiobiblecev.audio.action.PLAY",
                				null, this, AudioService.class);
                    	intent.putExtra("com.dalvitix.dev10.englishaudiobiblecev.extra.TRACK_INDEX", position);
                    	intent.putExtra("com.dalvitix.dev10.englishaudiobiblecev.extra.PLAYER_TYPE", 0);
                    		    
                    	if(currentPlaylist != null) {
                    		intent.putExtra("com.dalvitix.dev10.englishaudiobiblecev.extra.PLAYLIST_ID",
                    				currentPlaylist.id);
                    	}
                    	intent.putExtra("com.dalvitix.dev10.englishaudiobiblecev.extra.PLAYLIST_MANAGER_PREFIX",
                    		Audio39433_PlaylistManager.getActionPrefix());
                    	if(itemTitle != null && !itemTitle.isEmpty()) {
                    		intent.putExtra("com.dalvitix.dev10.englishaudiobiblecev.extra.TITLE", itemTitle);
                    	}
                    	// The embedded load intent gives the receiver of the play intent a way to
                    	// reload the saved playlist file.
                    	final Intent loadIntent = Audio39433_PlaylistManager.createLoadIntent(
                    		this, "Audio39433_playlist.json");
                    	intent.putExtra("com.dalvitix.dev10.englishaudiobiblecev.extra.PLAYLIST_LOAD_INTENT",
                    		PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                    			
                    	final PendingIntent autoPlayIntent = PendingIntent.getService(this, requestCode, intent, 0);
                    		    
                    	if(autoPlayIntent != null) {
                    		// With the cache service bound the download is started directly;
                    		// otherwise the same request goes out as a DOWNLOAD intent carrying
                    		// the autoplay PendingIntent.
                    		if(cacheService != null) {
                    			cacheService.downloadFile(item2.uri, false, true, autoPlayIntent);
                    		} else {
                    			intent = new Intent("com.dalvitix.dev10.englishaudiobiblecev.AudioCache.action.DOWNLOAD",
                    					null, getApplicationContext(), AudioCacheService.class);
                    			intent.putExtra("com.dalvitix.dev10.englishaudiobiblecev.extra.FROM_URI", item2.uri);
                    			intent.putExtra("com.dalvitix.dev10.englishaudiobiblecev.extra.AUTOPLAY", true);
                    			intent.putExtra("com.dalvitix.dev10.englishaudiobiblecev.extra.AUTOPLAY_INTENT",
                    					autoPlayIntent);
                    			startService(intent);
                    		}
                                
                            getEventName();
                            getString(R.string.Audio39433_activity_title);
                	       	Analytics.logEvent("Audio", "Play", "Audio39433");
                    	} else {
                    		Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();              		        
                    	}
            	    }
    		    }
    			break;
    		// Plain download with no autoplay, with the same bound-or-intent fallback and the same
    		// live-stream and downloadability checks.
    		case 12:
    			if(playlist != null) {
    				final AudioItem item2 = playlist.getItem(position);
            	    if(item2 != null && item2.isDownloadable() && !item2.type.isLiveStream()) {
            			if(cacheService != null) {
            				cacheService.downloadFile(item2.uri);           					
            			} else {
            				intent = new Intent("com.dalvitix.dev10.englishaudiobiblecev.AudioCache.action.DOWNLOAD",
            						null, getApplicationContext(), AudioCacheService.class);
            				intent.putExtra("com.dalvitix.dev10.englishaudiobiblecev.extra.FROM_URI", item2.uri);
            				intent.putExtra("com.dalvitix.dev10.englishaudiobiblecev.extra.AUTOPLAY", false);
            				startService(intent);
            			}
            	    }
            	}
    			break;
    		// Cancelling needs a bound cache service; without one this group does nothing.
    		case 13:
    			if(playlist != null && cacheService != null) {
    				final AudioItem item2 = playlist.getItem(position);
            	    if(item2 != null) {
            		    cacheService.cancelDownload(item2.uri);
            	    }
    			}
    			break;
    		case 14:
    		    playTrack(position);
    		    getEventName();
    		    getString(R.string.Audio39433_activity_title);
    	       	Analytics.logEvent("Audio", "Play", "Audio39433");
 	       	
    			break;
    		case 15:
    		    playTrack(position);
    		    getEventName();
    		    getString(R.string.Audio39433_activity_title);
    	       	Analytics.logEvent("Audio", "Play", "Audio39433");
 	       	
    			break;
    		// Pause only applies when the row is the service's current track on this same
    		// playlist, so pausing another row does nothing.
    		case 16:
    			if(audioService != null && playlist != null &&
    				playlist.isSamePlaylist(audioService.getPlaylist()) && 
    				playlist.isCurrentIndex(position)) {
    				audioService.retryCount = 0;
                    audioService.setAutoPlay(false);
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
    			}
  			    break;
    		case 17:
    			if(audioService != null && playlist != null &&
    				playlist.isSamePlaylist(audioService.getPlaylist()) && 
    				playlist.isCurrentIndex(position)) {
    				audioService.retryCount = 0;
                    audioService.setAutoPlay(false);
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
    			}
  			    break;
    		// Restarts a track from zero. On the current track it seeks the service to 0 and
    		// clears the stored cache progress; on any other row it only clears stored progress,
    		// which needs a bound cache service.
    		case 18:
                if(audioService != null && playlist != null) {
                	boolean match = false;
                	if(playlist.isSamePlaylist(audioService.getPlaylist())) {
                	    match = playlist.isCurrentIndex(position);
                	}
                	boolean changed = false;
                	if(match) {
                		audioService.retryCount = 0;
                        audioService.setAutoPlay(false);
            			audioService.seekTo(0);
        			    if(cacheService != null) {
        				    cacheService.setProgress(playlist.getUri(position), 0);
        			    }
            			changed = true;
                	} else {
                		if(cacheService != null) {
    				        cacheService.setProgress(playlist.getUri(position), 0);
                		    changed = true;
    			        }
                	}
                	// Rows are redrawn only if a position was actually reset.
                	if(changed) {
                	    final RecyclerView.Adapter adapter = recyclerView.getAdapter();
        			    if(adapter != null) {
        				   adapter.notifyDataSetChanged();
        			    }
                	}
                }
  			    break;
    		// Deletes the cached file, through the bound cache service or else a DELETE intent.
    		case 19:
    			if(playlist != null) {
    				final AudioItem item2 = playlist.getItem(position);
            	    if(item2 != null) {
            	    	if(cacheService != null) {
            				cacheService.deleteFile(item2.uri);           					
            			} else {
            				intent = new Intent("com.dalvitix.dev10.englishaudiobiblecev.AudioCache.action.DELETE",
            						null, getApplicationContext(), AudioCacheService.class);
            				intent.putExtra("com.dalvitix.dev10.englishaudiobiblecev.extra.FROM_URI", item2.uri);
            				startService(intent);
            			}
            	    }
    			}
    			break;
    		default:
    			return super.onContextItemSelected(item);
    	}
    	
    	return true;
    }
    
    /**
     * Second step of the permission chain. Type and position are stored in fields first, because
     * the answer comes back asynchronously. The type (1, 2 or 3) doubles as the permission request
     * code, which onRequestPermissionsResult switches on.
     */
    private void checkStoragePermission(int type, int position) {

    	permissionRequestType = type;
    	permissionItemId = position;
    	
    	if (android.support.v4.content.ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
  		    PackageManager.PERMISSION_GRANTED) {
    		// Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
            	Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            	// When a rationale is due, the explanation dialog comes first; only its OK button
            	// sends the system request, and any other button or a cancel clears the pending
            	// state.
            	showPermissionDialog(
            		getString(R.string.file_save_permission_request),
                	new DialogInterface.OnClickListener() {

	    				@Override
		    			public final void onClick(final DialogInterface dialog, final int which) {
		    				switch (which) {
		    				case DialogInterface.BUTTON_POSITIVE:
		    					ActivityCompat.requestPermissions(Audio39433.this,
		    						new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
			    		    	    	permissionRequestType);
		                        break;
	    		            default:
	    		            	permissionRequestType = -1;
	    		            	permissionItemId = -1;
	    		            	break;
	    		            }
			            }
                	}, 
                	new DialogInterface.OnCancelListener() {

	    				@Override
		    			public final void onCancel(final DialogInterface dialog) {
		    				permissionRequestType = -1;
		    				permissionItemId = -1;
		    			}
                	}
                );
            	
            } else {
            	// No rationale needed, so the system prompt appears straight away with the type as
            	// request code.
            	ActivityCompat.requestPermissions(this,
            		new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
            		type);
            }        
        } else {
        	// Already granted: the action runs at once. Context types map to ringtone types 1→1,
        	// 2→2 and 3→4, so an alarm request reaches setRingtone as 4.
        	switch(type) {
            	case 1:
            		setRingtone(position, 1);
            		break;
            	case 2:
            		setRingtone(position, 2);
            		break;
            	case 3:
            		setRingtone(position, 4);
            		break;
    		}
            permissionRequestType = -1;
        	permissionItemId = -1;
        }
    }
    
    /**
     * The same click listener serves both buttons, and it tells them apart by the which argument.
     * The cancel listener covers back-press and outside taps.
     */
    private void showPermissionDialog (String message,
        final DialogInterface.OnClickListener listener,
        final DialogInterface.OnCancelListener  cistener) {
		new android.support.v7.app.AlertDialog.Builder(this)
		    .setMessage(message)
		    .setPositiveButton(android.R.string.ok, listener)
		    .setNegativeButton(android.R.string.cancel, listener)
		    .setOnCancelListener(cistener)
            .create()
            .show();
      
    }
    
    /**
     * The request code carries only the type, so the row comes from permissionItemId. A denied or
     * empty result does nothing, and the pending state is cleared in every case, including codes
     * handled by the base class.
     */
    @Override
    public void onRequestPermissionsResult (int requestCode, String[] permissions,
		int[] grantResults) {
    	switch(requestCode) {
    	    case 1:
    		    // An empty grantResults array, which the platform gives when the request is
    		    // interrupted, counts as not granted.
    		    if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setRingtone(permissionItemId, 1);
                }
                break;
    	    case 2:
    		    if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setRingtone(permissionItemId, 2);
                }
                break;
    	    case 3:
    		    if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setRingtone(permissionItemId, 4);
                }
                break;
            default:
    	        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    	    	break;
        }
        permissionRequestType = -1;
        permissionItemId = -1;
    }
    
    /**
     * First step of the permission chain. OK opens the system screen for modifying settings for
     * this package with request code 50, and onActivityResult continues with
     * checkStoragePermission. Any other button or a cancel clears the pending state.
     */
    private void checkSettingsPermission(int type, int position) {

    	permissionRequestType = type;
    	permissionItemId = position;
    	
		showPermissionDialog(getString(R.string.write_settings_permission_request),
            	new DialogInterface.OnClickListener() {

	    			@Override
		    		public final void onClick(final DialogInterface dialog, final int which) {
		    			switch (which) {
		    				case DialogInterface.BUTTON_POSITIVE:
		    					final Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
			                    intent.setData(Uri.parse("package:com.dalvitix.dev10.englishaudiobiblecev"));
			                    startActivityForResult(intent, 50);
		                        break;
		    				case DialogInterface.BUTTON_NEGATIVE:
	    		            default:
	    		            	permissionRequestType = -1;
	    		            	permissionItemId = -1;
	    		            	break;
	    		            }
			            }
                }, 
                new DialogInterface.OnCancelListener() {

					@Override
					public final void onCancel(DialogInterface dialog) {
						permissionRequestType = -1;
	    		        permissionItemId = -1;
					}
                }
        );
       
    }
    
    /**
     * Before API 23 (M) WRITE_SETTINGS is granted at install, so no runtime check is needed.
     */
    private boolean canWriteSettings() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
        	return Settings.System.canWrite(this);
        } else {
        	return true;
        }
    }
    
    /**
     * Turns fetched metadata into dialog text. The result may come from a worker callback, so all
     * view and dialog work is posted to the handler. The progress dialog is removed first, then
     * the info dialog is shown. The fetch task and pendingItem are cleared right away, so the
     * progress dialog's cancel listener no longer finds a task to cancel.
     */
    void showTrackInfo(final AudioItem item, final StreamMetadata metadata) {
	    infoTask = null;
		pendingItem = null;
	    if(handler != null) {
		    handler.post(new Runnable() {

    			@Override
			    public final void run() {
			   	    removeDialog(3);
			
			        // StreamMetadata.empty() is compared by reference, so only that exact instance
			        // counts as having no metadata.
			        if(metadata != null && metadata != StreamMetadata.empty()) {
			   	        // Example: item title "Genesis 1" and song title "Chapter 1" give "Genesis
			   	        // 1", two line separators, then "Chapter 1". An empty song title leaves
			   	        // just the item title.
			   	        final String crlf = System.getProperty("line.separator");
			   	        String temp = metadata.getSongTitle();
			   	        if(temp.length() > 0) {
			       	        trackInfoTitle = item.title + crlf + crlf + temp;
			   	        } else {
			       		    trackInfoTitle = item.title;
			   	        }
			   	        
			   	        // A non-zero status selects the online text. The listener, peak, maximum
			   	        // and bitrate lines follow, each after a line separator.
			   	        temp = getString(metadata.status != 0 ?
				            R.string.metadata_status_online : R.string.metadata_status_offline);
			   	        temp += crlf;
			   	        temp += getString(R.string.metadata_current_listeners,
				            metadata.currentListeners, metadata.uniqueListeners);
			   	        temp += crlf;
			   	        temp += getString(R.string.metadata_peak_listeners,
				            metadata.peakListeners);
			   	        temp += crlf;
			   	        temp += getString(R.string.metadata_max_listeners,
				            metadata.maxListeners);
			   	        temp += crlf;
			   	        temp += getString(R.string.metadata_bitrate,
				            metadata.bitrate);
			   	        trackInfoShoutcast = temp;
			        } else {
			   		    trackInfoTitle = item.title;
			            trackInfoShoutcast = "";
			        }
			        
			        // Artist, album and year are always blank here, so onPrepareDialog hides those
			        // sections for this dialog.
			        trackInfoArtist = "";
			        trackInfoAlbum = "";
			        trackInfoYear = "";
			        trackInfoDescription = item.description;
			        
			        trackInfoScrollY = 0;
					
			        showingTrackInfo = true;
			        showDialog(2);
			        
			        // Only logs whether the URI is other than the last bad one; the dialog text
			        // does not depend on it.
			        final String htmlUrl = item.uri;
			        final boolean newInfo = isNewTrackInfo(htmlUrl);
				    if(newInfo) {
				        Analytics.logDetail("Audio", "Show Track Info", "Valid 7.html");
				    } else {
				    	Analytics.logDetail("Audio", "Show Track Info", "Invalid 7.html");
				    }

			    }
		    });
	    }
    }
    
    /**
	 * Whether the specified Shoutcast HTML URL is new, meaning it should be
	 * tried. URLs that did not produce valid information are not tried again.
	 * @param html a Shoutcast HTML URL
	 * @return true if the URL is new; false if it has already been tried
	 */
	private boolean isNewTrackInfo(final String html) {
		// Only the last bad HTML is remembered.
		return (html != null) && (!html.equals(lastBadHtml));
	}
   
    /**
     * Managed dialogs: 2 is the track-info view, 3 is the indeterminate fetch progress. Each is
     * created once and refilled in onPrepareDialog every time it is shown.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        
		Dialog dialog = null;
		
		android.support.v7.app.AlertDialog.Builder builder;
		final ProgressDialog progressDialog;
		switch(id) {
			// Both the OK button and a cancel clear showingTrackInfo, so a later save does not
			// restore a closed dialog.
			case 2:
				trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
				
			    builder = new android.support.v7.app.AlertDialog.Builder(this)
				    .setTitle(R.string.track_info_dialog_title)
				    .setView(trackInfoView)
				    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					    
					    @Override
					    public final void onClick(final DialogInterface dialog, final int whichButton) {
					        showingTrackInfo = false;
					    }
				    })
				    .setOnCancelListener(new DialogInterface.OnCancelListener() {
					    
					    @Override
					    public final void onCancel(final DialogInterface dialog) {
						    showingTrackInfo = false;
					    }
				    }); 
							
				dialog = builder.create();
				break;
				
			
			case 3:
                progressDialog = new ProgressDialog(this);
			    progressDialog.setMessage(getString(R.string.getting_track_info));
			    progressDialog.setIndeterminate(true);
			    // Cancelling the progress dialog also cancels the fetch and forgets pendingItem.
			    // It only acts while a task is recorded.
			    progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					
					@Override
					public final void onCancel(DialogInterface dialog) {
						if(infoTask != null) {
							infoTask.cancel(true);
							infoTask = null;
							pendingItem = null;
						    removeDialog(3);
						}
					}
				});
				    
			    dialog = progressDialog;
			    break;
			    
			default:
				dialog = super.onCreateDialog(id);   
				break;
		}
		
		return dialog;
    }
    
    /**
     * Dialog 2 is filled from the trackInfo fields. Dialog 3 starts the fetch for pendingItem, so
     * showing the progress dialog is what starts the work.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
		
		super.onPrepareDialog(id, dialog);
		
		// Each of the five sections (title, artist, album, stream statistics, description) follows
		// one rule: heading, divider and text are shown when the string is non-empty and set to
		// GONE otherwise. The title always shows, with a placeholder when empty.
		if (id == 2) {
			if(showingTrackInfo) {
				if(trackInfoView != null) {
				    TextView textView = (TextView)trackInfoView.findViewById(R.id.title_text);
				    if(textView != null) {
				        if(trackInfoTitle != null && trackInfoTitle.length() > 0) {
		                    textView.setText(trackInfoTitle);
				        } else {
					        textView.setText(getString(R.string.track_has_no_title));
				        }
				    }
				
				    View labelView = trackInfoView.findViewById(R.id.artist_heading);
				    View lineView = trackInfoView.findViewById(R.id.artist_line);
				    textView = (TextView)trackInfoView.findViewById(R.id.artist_text);
				    if(trackInfoArtist != null && trackInfoArtist.length() > 0) {
				    	if(labelView != null) {
				    		labelView.setVisibility(View.VISIBLE);
				    	}
				    	if(lineView != null) {
				    		lineView.setVisibility(View.VISIBLE);
				    	}
				        if(textView != null) {
		                    textView.setText(trackInfoArtist);
		                    textView.setVisibility(View.VISIBLE);
				        }
				    } else {
				    	if(labelView != null) {
				    		labelView.setVisibility(View.GONE);
				    	}
				    	if(lineView != null) {
				    		lineView.setVisibility(View.GONE);
				    	}
				    	if(textView != null) {
		                    textView.setVisibility(View.GONE);
		                }
				    }
				    labelView = trackInfoView.findViewById(R.id.album_heading);
				    lineView = trackInfoView.findViewById(R.id.album_line);
				    textView = (TextView)trackInfoView.findViewById(R.id.album_text);
				    if(trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
				    	if(labelView != null) {
				    		labelView.setVisibility(View.VISIBLE);
				    	}
				    	if(lineView != null) {
				    		lineView.setVisibility(View.VISIBLE);
				    	}
				        if(textView != null) {
		                    textView.setText(trackInfoAlbum);
		                    textView.setVisibility(View.VISIBLE);
				        }
				    } else {
				    	if(labelView != null) {
				    		labelView.setVisibility(View.GONE);
				    	}
				    	if(lineView != null) {
				    		lineView.setVisibility(View.GONE);
				    	}
				    	if(textView != null) {
		                    textView.setVisibility(View.GONE);
		                }
				    }
				    labelView = trackInfoView.findViewById(R.id.year_heading);
				    lineView = trackInfoView.findViewById(R.id.year_line);
				    textView = (TextView)trackInfoView.findViewById(R.id.year_text);
				    if(trackInfoYear != null && trackInfoYear.length() > 0) {
				    	if(labelView != null) {
				    		labelView.setVisibility(View.VISIBLE);
				    	}
				    	if(lineView != null) {
				    		lineView.setVisibility(View.VISIBLE);
				    	}
				        if(textView != null) {
		                    textView.setText(trackInfoYear);
		                    textView.setVisibility(View.VISIBLE);
				        }
				    } else {
				    	if(labelView != null) {
				    		labelView.setVisibility(View.GONE);
				    	}
				    	if(lineView != null) {
				    		lineView.setVisibility(View.GONE);
				    	}
				    	if(textView != null) {
		                    textView.setVisibility(View.GONE);
		                }
				    }
				    labelView = trackInfoView.findViewById(R.id.shoutcast_heading);
				    lineView = trackInfoView.findViewById(R.id.shoutcast_line);
				    textView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
				    if(trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
				    	if(labelView != null) {
				    		labelView.setVisibility(View.VISIBLE);
				    	}
				    	if(lineView != null) {
				    		lineView.setVisibility(View.VISIBLE);
				    	}
				        if(textView != null) {
		                    textView.setText(trackInfoShoutcast);
		                    textView.setVisibility(View.VISIBLE);
				        }
				    } else {
				    	if(labelView != null) {
				    		labelView.setVisibility(View.GONE);
				    	}
				    	if(lineView != null) {
				    		lineView.setVisibility(View.GONE);
				    	}
				    	if(textView != null) {
		                    textView.setVisibility(View.GONE);
		                }
				    }
				    labelView = trackInfoView.findViewById(R.id.description_heading);
				    lineView = trackInfoView.findViewById(R.id.description_line);
				    textView = (TextView)trackInfoView.findViewById(R.id.description_text);
				    if(trackInfoDescription != null && trackInfoDescription.length() > 0) {
				    	if(labelView != null) {
				    		labelView.setVisibility(View.VISIBLE);
				    	}
				    	if(lineView != null) {
				    		lineView.setVisibility(View.VISIBLE);
				    	}
				        if(textView != null) {
		                    textView.setText(trackInfoDescription);
		                    textView.setVisibility(View.VISIBLE);
		                    // The scroll is posted so it runs after the new description text has
		                    // been laid out; scrolling earlier would be clamped to the old content
		                    // height.
		                    final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
	    				    if(scrollView != null) {
	    					    scrollView.post(new Runnable() {

	    				            @Override
	    							public final void run() {
	    				               scrollView.scrollTo(0, trackInfoScrollY);
	    				            }
	    				        });
	    				    }
		                }
				    } else {
				    	if(labelView != null) {
				    		labelView.setVisibility(View.GONE);
				    	}
				    	if(lineView != null) {
				    		lineView.setVisibility(View.GONE);
				    	}
				    	if(textView != null) {
		                    textView.setVisibility(View.GONE);
		                }
		            }
				}
			}
	    } else if(id == 3) {
	    	// Reads the field into a local so the task setup below uses one consistent item.
	    	final AudioItem pendingItem = this.pendingItem;
	    	if(pendingItem != null) {
        		// Live streams go to MediaLoader unless their URI was the last one that gave
        		// nothing; in that case the info dialog opens at once with empty metadata.
        		if(pendingItem.type.isLiveStream()) {
        			if(isNewTrackInfo(pendingItem.uri)) {
        				Audio39433.this.pendingItem = pendingItem;
        				final MediaLoader.LoadCallback callback = new Audio39433ResultListener(this, pendingItem);
				     
				        MediaLoader loader = new MediaLoader(callback);
				        infoTask = loader;
				        loader.execute(new String[]{pendingItem.uri});
        			} else {
        				showTrackInfo(pendingItem, StreamMetadata.empty());
        			}
        		} else {
        			Audio39433.this.pendingItem = pendingItem;
	
	                // Files use a metadata callback: assets go to AssetTrackInfoTask, and anything
	                // else goes to RemoteMetadataTask with the URI.
	                final MetadataCallback callback = new Audio39433MetadataCallback(this, pendingItem);
				
		        	if (pendingItem.isAsset()) {
		        		AssetTrackInfoTask assetTask = new AssetTrackInfoTask(callback);
		        		infoTask = assetTask;
		        		try {
		        			String fileName = pendingItem.uri;
		        			String directory = playlist != null ? playlist.folder : null;
		        			 
		        		    String params;
		        		    // The asset path is the playlist folder joined with the file name; for
		        		    // example folder "audio" and uri "gen01.mp3" give "audio/gen01.mp3".
		        		    // With no folder the bare name is used.
		        		    if(directory != null && !"".equals(directory)) {
		        		        params = directory + "/" + fileName;
		        		    } else {
		        			    params = fileName;
		        		    }
		        		    
		        		    assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(params)});
		        	    } catch (IOException e) {
		        		    // openFd failed, so the task never starts. The state is cleared and
		        		    // the error runnable is posted for this item.
		        		    e.printStackTrace();
		        		    infoTask = null;
		        			Audio39433.this.pendingItem = null;
		        			if(handler != null) {
		        		        handler.post(new Audio39433ErrorRunnable(this, pendingItem));
		        		    }
		        	    }
    		        } else {
    		        	RemoteMetadataTask remoteTask = new RemoteMetadataTask(callback);
    		        	infoTask = remoteTask;
    		        	remoteTask.execute(new String[]{pendingItem.uri});
    		        }
        		}
        	
        	} else {	
    			// Reached when dialog 3 is shown with no pendingItem; a toast runnable is posted
    			// and the case is logged.
    			if(handler != null) {
    		        handler.post(new Audio39433ToastRunnable(this));
        		}
        		Analytics.logDetail("Audio", "Show Track Info", "Error (AudioItem null)");                 		
        	}
		}
    }
    
    /**
     * Request code 50 is the return from the system settings screen. The chain goes on to the
     * storage check only if writing settings is now allowed and a request is still pending;
     * otherwise the pending state is dropped. The base class always sees the result too.
     */
    @Override
	protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
	    if (requestCode == 50) {
	    	if (canWriteSettings()) {
    	    	if (permissionRequestType != -1 && permissionItemId != -1) {
    	        	checkStoragePermission(permissionRequestType, permissionItemId);
    	        }
    	    } else {
    	    	permissionRequestType = -1;
		        permissionItemId = -1;
    	    }
	    }
	    super.onActivityResult(requestCode, resultCode, data);
	}
    
    /**
     * A missing TelephonyManager counts as capable; only a reported phone type of none blocks
     * ringtone actions.
     */
    private boolean isPhoneCapable() {
    	TelephonyManager manager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        return manager == null || manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }
    
    /**
     * Last step of the chain, with type 1 ringtone, 2 notification or 4 alarm. It needs mounted
     * external storage, refuses live streams, and refuses the ringtone type on a device without
     * telephony. The actual work goes to SetRingtoneService with the item, the playlist folder and
     * the type.
     */
    private void setRingtone(int position, int type) {
    	final String state = Environment.getExternalStorageState();
    	if(Environment.MEDIA_MOUNTED.equals(state)) {
            if(playlist != null) {
            	AudioItem item = playlist.isValidIndex(position) ? playlist.getItem(position) : null;
            	if(item != null) {
            		if(item.type.isLiveStream()) {
            			Toast.makeText(this,
            			    getString(R.string.unable_to_set_live_stream, getSetTypeName(type)),
            			    Toast.LENGTH_LONG).show();
            		    
            		} else if (!isPhoneCapable() && type == 1) {
            			Toast.makeText(this,
            				R.string.unable_to_set_ringtone_on_wifi,
            				Toast.LENGTH_LONG).show();
            				
            		} else {
            			Intent intent = new Intent(this, SetRingtoneService.class);
                    	intent.putExtra("com.dalvitix.dev10.englishaudiobiblecev.SetRingtoneService.AUDIO_ITEM", item);
                    	intent.putExtra("com.dalvitix.dev10.englishaudiobiblecev.SetRingtoneService.AUDIO_FOLDER",
                    			playlist.folder);
                    	intent.putExtra("com.dalvitix.dev10.englishaudiobiblecev.SetRingtoneService.RINGTONE_TYPE", type);
                    	startService(intent);
            		}
            		        	    		        	
            	} else {
            		Toast.makeText(this, R.string.error_could_not_get_selected_item,
        					Toast.LENGTH_LONG).show();
            	}
            } else {
            	Toast.makeText(this, R.string.error_no_playlist,
    					Toast.LENGTH_LONG).show();
            }
    	} else {
    	       Toast.makeText(this,
	    		  getString(R.string.unable_to_set_no_external_storage, getSetTypeName(type)),
	    		      Toast.LENGTH_LONG).show();
    	}
    }
    
    /**
     * Accepts only 1, 2 and 4, the values callers pass after mapping alarm to 4; any other value
     * throws IllegalArgumentException.
     */
    private String getSetTypeName(int type) {      
        switch(type) {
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
     * Builds share text for one item. Example: title "Psalm 23", empty album, artist "Reader",
     * year "2010" gives "Psalm 23 (Reader, 2010)". A shareable URI is appended after a space. With
     * no title the URI is used alone. The result is always put through the listening_to format
     * string.
     */
    private String getNowPlayingText(AudioItem item) {
	    String nowPlayingText = "";
	    if(item != null) {
	    	String temp = item.title;
	    	if(temp != null && temp.length() > 0) {
	   	        String albumText = item.album;
	   	        boolean hasAlbum = albumText != null && albumText.length() > 0;
	   	        String artistText = item.artist;
	   	        boolean hasArtist = artistText != null && artistText.length() > 0;
	   	        String yearText = item.year;
	   	        boolean hasYear = yearText != null && yearText.length() > 0;
	                   		      	        
	   	        // The parentheses appear only if at least one of album, artist and year is
	   	        // non-empty. The parts are joined with ", " in the order album, artist, year.
	   	        if(hasAlbum || hasArtist || hasYear) {
	   		        temp = temp + " (";
	   		        if(hasAlbum) {
	   			        temp = temp + albumText;
	   			        if(hasArtist) {
	   				        temp = temp + ", " + artistText;
	   			        }
	   			        if(hasYear) {
	   				        temp = temp + ", " + yearText;
	   			        }
	   		        } else {
	   		        	if(hasArtist) {
	   				        temp = temp + artistText;
	   				        if(hasYear) {
	   					        temp = temp + ", " + yearText;
	   				        }
	   			        } else if(hasYear) {
	   				        temp = temp + yearText;
	   				    }
	   		        }
	   		        temp = temp + ")";
	   	        }
	   		    if(item.hasShareableUri()) {
	    	        if(temp.length() > 0) {
	    		        temp = temp + " ";
	    	        }
	    	        temp = temp + item.uri;
	    	    }
	   	        nowPlayingText = temp;
	    	} else {
	    		final String fileName = item.uri;
    	        if(fileName != null && fileName.length() > 0) {
    		        nowPlayingText = item.uri;
    	        }
	    	}
	    }
	    
	    nowPlayingText = getString(R.string.listening_to, nowPlayingText);
	    
	    return nowPlayingText;
    }
    
    /**
     * Handles the control-bar buttons. Play, pause and stop go to the service as intents. Previous
     * and next go to the service when it is playing this playlist, and otherwise just move the
     * local cursor. Shuffle toggles, and repeat cycles.
     */
    @Override
    public void onClick(View v) {
	  
	    if (v != null) {
	        final int viewId = v.getId();
		    // Play hands the service this playlist and starts at the local current index, or 0
		    // when there is no playlist.
		    if (viewId == R.id.play) {
                if(audioService != null) {
            	    audioService.setPlaylist(playlist);
            	    audioService.retryCount = 0;
            	    Intent intent = new Intent(audioService.getPlayAction(),
					    null, this, audioService.getClass());
				    intent.putExtra("com.dalvitix.dev10.englishaudiobiblecev.extra.TRACK_INDEX",
				    	playlist != null ? playlist.getCurrentIndex() : 0);
				    intent.putExtra("com.dalvitix.dev10.englishaudiobiblecev.extra.PLAYER_TYPE", 0);
				    startService(intent);
				    
				    getEventName();
				    getString(R.string.Audio39433_activity_title);
    	       	    Analytics.logEvent("Audio", "Play", "Audio39433");
                }
		
	        } else if (viewId == R.id.pause) {
		        if(audioService != null) {
        		    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
            	    startService(intent);
		        }
		
	        } else if (viewId == R.id.stop) {
                if(audioService != null) {
            	    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
            	    startService(intent);
                }

		    } else if (viewId == R.id.prev) {
			    if(isPlayingPlaylist()) {
                    Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(intent);
                } else if(playlist != null) {
                	// With no service session on this list, only the local cursor moves and the
                	// rows are redrawn to show the new current row.
                	playlist.previous();
                	RecyclerView.Adapter adapter = recyclerView.getAdapter();
			        if(adapter != null) {
			        	adapter.notifyDataSetChanged();
			        }  	
                } else {
        	        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }

		    } else if (viewId == R.id.next) {
			    if(isPlayingPlaylist()) {
                    Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(intent);
                } else if(playlist != null) {
                	playlist.next(Playlist.AdvanceReason.MANUAL);
                	RecyclerView.Adapter adapter = recyclerView.getAdapter();
			        if(adapter != null) {
			        	adapter.notifyDataSetChanged();
			        }  	
                } else {
        	        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }

		    } else if (viewId == R.id.indicator_shuffle) {	
        	    // Shuffle flips between SEQUENTIAL and SHUFFLE based on the stored mode, and the
        	    // toast shows the new state.
        	    if(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
        		    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, 
        			    getString(R.string.audio_shuffle_is_on));
            	} else {
            		setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, 
            			getString(R.string.audio_shuffle_is_off));
            	}
		    
	        } else if (viewId == R.id.indicator_repeat) {
		        // Repeat cycles OFF → ONE_TRACK → ALL_TRACKS → OFF, with a toast for each step.
		        final Playlist.RepeatMode mode = getRepeatMode();
        	    switch(mode) {
    	            case OFF:
    	                setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
    		                getString(R.string.repeating_current_song));
    	                break;
    	            case ONE_TRACK:
    	                setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
    		                getString(R.string.repeating_all_songs));
    	                break;
    	            case ALL_TRACKS:
    	            	setRepeatMode(Playlist.RepeatMode.OFF,
    		                getString(R.string.repeat_is_off));
    	                break;
        	    }
            }
        }
    }
    
    /**
     * If the refresh item is not built yet, the request is remembered, and onCreateOptionsMenu
     * starts the progress later.
     */
    private void startRefreshing() {
	   
	    if(refreshMenuItem != null) {
			MenuItemCompat.expandActionView(refreshMenuItem);
			startProgressWhenReady = false;
	    } else {
	        startProgressWhenReady = true;
	    }
    }
    
    private void stopRefreshing() {
		if(refreshMenuItem != null) {
			MenuItemCompat.collapseActionView(refreshMenuItem);
		}
	    startProgressWhenReady = false;
    }
    
    /**
     * Syncs the seek bar, times, title and play button with the service. It looks the seek bar up
     * again on each call because onStop nulls it. The controls come alive only while the service
     * plays this playlist; otherwise everything is reset to the no-track state and the rows are
     * redrawn.
     */
    private void updateControls() {
    	seekBar = (SeekBar)findViewById(R.id.seekbar);
    	if(seekBar != null) {
    		if(audioService != null && isPlayingPlaylist()) {
    			seekBar.setEnabled(true);
    			// The seek bar's max is the track duration, so progress and seekTo share the same
    			// position units.
    			if(audioService.hasTrack()) {
    				seekBar.setMax(audioService.getDuration());
    				// The title is replaced only when its view has not been bound, nothing is
    				// recorded, or it shows the no-track placeholder, so a message already shown
    				// stays.
    				if(trackTitleView == null || statusText == null ||
    						statusText.equals(getString(R.string.no_track))) {
    					setTrackTitle(audioService.getNowPlayingText());
    				}
    				int currentPosition = audioService.getCurrentPosition();
    				// A position or duration of -1 is shown as 0:00.
    				if(currentPosition != -1) {
    					seekBar.setProgress(currentPosition);
    					setCurrentTime(TimeFormatter.format(currentPosition));
    				} else {
    					seekBar.setProgress(0);
    					setCurrentTime("0:00");
    				}
    				int duration = audioService.getDuration();
    				if(duration != -1) {
    					setTotalTime(TimeFormatter.format(duration));
    				} else {
    					setTotalTime("0:00");
    				}
    				// Starts the once-a-second progress loop, which goes on rescheduling itself
    				// while playback continues.
    				if(audioService.isPlaying()) {
    					seekBar.postDelayed(progressUpdater, 1000L);
    				}
    			} else {
    				seekBar.setProgress(0);
    			}
    			// A new listener is set on every call. Only user drags seek, and only while the
    			// service plays this playlist; the time label follows the drag either way.
    			seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

    				@Override
    				public final void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
    					if(fromUser && audioService != null) {
    						if(isPlayingPlaylist()) {
    							audioService.seekTo(progress);
    						}
    						setCurrentTime(TimeFormatter.format(progress));
    					}
    				}

    				@Override
    				public final void onStartTrackingTouch(SeekBar bar) {}

    				@Override
    				public final void onStopTrackingTouch(SeekBar bar) {}
    			});
    			updatePlayButtons(audioService.isPlaying());
    			return;
    		}
    		seekBar.setEnabled(false);
    		seekBar.setProgress(0);
    		updatePlayButtons(false);
    		setCurrentTime("0:00");
    		setTotalTime("0:00");
    		setTrackTitle(getString(R.string.no_track));
    		showTitleIndicator();
    		RecyclerView.Adapter adapter = recyclerView.getAdapter();
    		if(adapter != null) {
    			adapter.notifyDataSetChanged();
    		}
    	}
    }
    
    /**
     * Asks the manager to load the saved JSON file. maxAge is passed through as MAX_AGE_MILLISECS.
     * The reply is PLAYLIST_LOADED, or PLAYLIST_NOT_LOADED, which leads to an expansion.
     */
    private void loadPlaylist(long maxAge) {
    	Intent intent = new Intent("com.dalvitix.dev10.englishaudiobiblecev.Audio39433.PlaylistManager.action.LOAD",
    			null, this, Audio39433_PlaylistManager.class);
    	intent.putExtra("com.dalvitix.dev10.englishaudiobiblecev.PlaylistManager.extra.FILENAME",
    			"Audio39433_playlist.json");
    	intent.putExtra("com.dalvitix.dev10.englishaudiobiblecev.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
    	startService(intent);
    }
    
    /**
     * The playlist is handed over through the manager's static setter before the SAVE intent
     * starts, because the intent itself names only the file.
     */
    private void savePlaylist() {
    	Intent intent = new Intent("com.dalvitix.dev10.englishaudiobiblecev.Audio39433.PlaylistManager.action.SAVE",
    			null, this, Audio39433_PlaylistManager.class);
    	intent.putExtra("com.dalvitix.dev10.englishaudiobiblecev.PlaylistManager.extra.FILENAME",
    			"Audio39433_playlist.json");
    	Audio39433_PlaylistManager.setCurrentPlaylist(playlist);
    	startService(intent);
    }
    
    /**
     * Shows play or pause. Pause appears only when playing is true and the service is playing this
     * playlist, so a broadcast about another list shows play.
     */
    private void updatePlayButtons(boolean playing) {
    	final boolean showPause = playing && isPlayingPlaylist();
    	if(playButton == null) {
    		playButton = (ImageButton)findViewById(R.id.play);
    	}
    	if(playButton != null) {
    		if(showPause) {
    			playButton.setVisibility(View.GONE);
    		} else {
    			playButton.setVisibility(View.VISIBLE);
    		}
    	}
    	if(pauseButton == null) {
    		pauseButton = (ImageButton)findViewById(R.id.pause);
    	}
    	if(pauseButton != null) {
    		if(showPause) {
    			pauseButton.setVisibility(View.VISIBLE);
    			return;
    		}
    		pauseButton.setVisibility(View.GONE);
    	}
    }
    
    /**
     * SEQUENTIAL, or any other value, sets the plain shuffle drawable with the inactive tint.
     * SHUFFLE keeps the current drawable and only switches to the active tint.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode mode) {
    	ImageButton button = (ImageButton)findViewById(R.id.indicator_shuffle);
    	if(button != null) {
    		switch(mode) {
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
     * OFF gets the plain repeat drawable with the inactive tint, ONE_TRACK the repeat-one drawable
     * with the active tint, and ALL_TRACKS the plain drawable with the active tint.
     */
    private void updateRepeatIcon(Playlist.RepeatMode mode) {
    	ImageView view = (ImageView)findViewById(R.id.indicator_repeat);
    	if(view != null) {
    		switch(mode) {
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
    
    /**
     * Empty or null text shows nothing. The single toast is created on first use and then only has
     * its text changed.
     */
    private void showToast(String text) {
    	if(text != null && text.length() > 0) {
    		if(statusToast == null) {
    			statusToast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
    		}
    		if(statusToast != null) {
    			statusToast.setText(text);
    			statusToast.show();
    		}
    	}
    }
    
    private void setTotalTime(String text) {
    	if(totalTimeView == null) {
    		totalTimeView = (TextView)findViewById(R.id.time_total);
    	}
    	if(totalTimeView != null) {
    		totalTimeView.setText(text);
    	}
    }
    
    private void setCurrentTime(String text) {
    	if(currentTimeView == null) {
    		currentTimeView = (TextView)findViewById(R.id.time_current);
    	}
    	if(currentTimeView != null) {
    		currentTimeView.setText(text);
    	}
    }
    
    /**
     * statusText is recorded even when the view cannot be found, so it is still saved in the
     * bundle and checked by updateControls.
     */
    private void setTrackTitle(String text) {
    	statusText = text;
    	if(trackTitleView == null) {
    		trackTitleView = (TextView)findViewById(R.id.track_title);
    	}
    	if(trackTitleView != null) {
    		trackTitleView.setText(text);
    	}
    }
    
    // Stops the blinking of the current time and leaves it visible.
    private void showTitleIndicator() {
    	// Needs both the blinker and the time view; with no time view bound yet, the blinker keeps
    	// running.
    	if(titleBlinker != null && currentTimeView != null) {
    		titleBlinker.stop();
    		currentTimeView.setVisibility(View.VISIBLE);
    	}
    }
    
    // Hands the given playlist to the service, carrying over the track the service is on.
    private void syncServicePlaylist(Playlist newPlaylist) {
    	// If the service queue neither matches the local list nor has the same playlist identity
    	// as the new one, the service is left on its own queue and untouched.
    	if(audioService != null && newPlaylist != null) {
    		Playlist serviceQueue = audioService.getPlaylist();
    		if(serviceQueue != null) {
    			Playlist.checkState();
    			if(!serviceQueue.matches(playlist)) {
    				if(!serviceQueue.isSamePlaylist(newPlaylist)) {
    					return;
    				}
    				// The service's index is trusted only if the item there is still the item
    				// being played. Otherwise the played item is searched for in the new list,
    				// first as an item and then by URI. Example: the service plays the item at
    				// index 5, which sits at index 7 in the reloaded list, so the new list's index
    				// becomes 7.
    				int selectedTrackIndex = serviceQueue.getCurrentIndex();
    				if(selectedTrackIndex == -1 ||
    						!AudioItem.areSame(serviceQueue.getItem(selectedTrackIndex), audioService.getCurrentItem())) {
    					AudioItem serviceCurrentItem = audioService.getCurrentItem();
    					if(serviceCurrentItem != null) {
    						selectedTrackIndex = newPlaylist.indexOf(serviceCurrentItem);
    						if(selectedTrackIndex == -1) {
    							// Not found as an item; look it up by URI.
    							selectedTrackIndex = newPlaylist.indexOfUri(serviceCurrentItem.uri);
    						}
    					} else {
    						selectedTrackIndex = -1;
    					}
    				}
    				// An index of -1, or one out of range, leaves the new list's own current index
    				// as it was.
    				if(newPlaylist.isValidIndex(selectedTrackIndex)) {
    					newPlaylist.setCurrentIndex(selectedTrackIndex);
    				}
    			}
    			// The new list takes over the service's playback state before it replaces the
    			// service queue.
    			newPlaylist.playerState = audioService.getState();
    		}
    		audioService.setPlaylist(newPlaylist);
    		audioService.retryCount = 0;
    	}
    }
    
    @Override
    protected final String getActivityType() {
    	return "Audio";
    }
    
    @Override
    protected void onUserLeaveHint() {}

    /**
     * Runs when the bind completes. It takes the service from the binder, refreshes the controls,
     * resumes the blink if paused, lines up the playlists and then runs any pending autoplay.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {

        @Override
        public final void onServiceConnected(final ComponentName name,
                final IBinder service) {
    	    
    	    // The binder is this app's ServiceBinder; the service instance is taken from its
    	    // service field through get().
    	    audioService = (AudioService) ((ServiceBinder) service).service.get();
    	    serviceBound = true;
   
    	    updateControls();
    	    
            // Resume blinking the time while paused.
            if (audioService != null && isPlayingPlaylist()) {
            	if (audioService.getState()
                        == AudioService.PlaybackState.Paused) {
		            if(titleBlinker != null) {
                        titleBlinker.start();
		            }
                }
            }
    	    
            // If the service holds the same non-empty playlist, the activity adopts the service's
            // copy. If the service holds a different playlist, neither side changes.
            if(playlist != null && audioService != null) {
            	Playlist playlist = audioService.getPlaylist();
    		    if(playlist != null && playlist.size() != 0) {
    			    boolean match = Audio39433.this.playlist.isSamePlaylist(playlist);
    				if(match) {
    					// Take over the service's copy so its shuffle order, repeat mode
    					// and current index carry over.
    					Audio39433.this.playlist = playlist;
    					audioService.retryCount = 0;
                    	audioService.setAutoPlay(false);
    					
    					PlaylistAdapter adapter = ((PlaylistAdapter)recyclerView.getAdapter());
        			    if(adapter != null) {
        				    adapter.setPlaylist(playlist);
        			    }
    				}
    			} else {
    				// The service has no playlist yet; give it this one.
    				audioService.setPlaylist(Audio39433.this.playlist);
    				// Reached when the service queue is null or has no items.
    				audioService.retryCount = 0;
                    audioService.setAutoPlay(false);
    	        }	
    		
    		    // Pending autoplay is consumed here when the service connects after
    		    // refreshPlaylistView has run. playTrack finds serviceBound already true, so it
    		    // only updates the controls.
    		    if(autoPlayTrack >= 0) {
    			    Audio39433.this.playTrack(autoPlayTrack);
    			    autoPlayTrack = -1;
    			    autoPlayPending = false;
    		    } else if(autoPlayPending) {
    		    	Audio39433.this.playTrack(0);
				    autoPlayPending = false;
    		    }
    		
            }
    	
    	    updateShuffleIcon(getShuffleMode());
    	    updateRepeatIcon(getRepeatMode()); 	
    	    
        }

        // Only the bound flag is cleared; audioService keeps its reference until onDestroy.
        @Override
        public final void onServiceDisconnected(final ComponentName name) {
    	    serviceBound = false;
    	    
        }
    };
    
    public class AudioCacheServiceReceiver extends BroadcastReceiver {

	    @Override
	    public void onReceive(Context context, Intent intent) {

	    }
    }
    
    /**
     * Keeps the cache service instance once bound. Two cache files are selected one after the
     * other, so the second, this activity's own file, is the last selection.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {

        @Override
        public final void onServiceConnected(final ComponentName name,
                final IBinder service) {
            cacheService = (AudioCacheService) ((ServiceBinder) service).service.get();
            cacheServiceBound = true;
            cacheService.selectCacheFile("audio_cache.dat");
            cacheService.selectCacheFile("Audio39433_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(final ComponentName name) {
    	    cacheServiceBound = false;
    	    pendingRequest = null;
        }
    };
    
    /**
     * Each tick flips the current-time label between visible and invisible. It is started while
     * playback is paused and stopped by showTitleIndicator, which leaves the label visible.
     */
    private BlinkTimer titleBlinker = new BlinkTimer(new Runnable() {
	    
        @Override
	    public final void run() {
	    	if(currentTimeView != null) {
	    	    if(titleBlinkState) {
	    	    	currentTimeView.setVisibility(View.VISIBLE);
	    	    } else {
	    		    currentTimeView.setVisibility(View.INVISIBLE);
	    	    }
	    	    titleBlinkState = !titleBlinkState;
	    	}
        }
    });
    
    /**
     * Updates the seek bar and current time from the service, then posts itself again one second
     * later while the service is playing, so the loop ends once playback stops.
     */
    private Runnable progressUpdater = new Runnable() {

	    @Override
	    public final void run() {
	    	if(audioService != null) {
	    		if(seekBar != null) {
	    	        int currentPosition = audioService.getCurrentPosition();
	    	        // A position of -1 is still passed to the seek bar, but the time label shows
	    	        // 0:00.
	    	        if(currentPosition != -1) {
    	                seekBar.setProgress(currentPosition);
                        setCurrentTime(TimeFormatter.format(currentPosition));
    	        	} else {
    	        		seekBar.setProgress(currentPosition);
    	        		setCurrentTime("0:00");
    	        	}
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
	    		}
	    	}
        }
    };
    
    /**
     * Background pass that reconciles cache records with files on disk and with the service's
     * playback state. It returns whether any record changed, and onPostExecute then redraws the
     * rows. Each loop checks isCancelled, so onStop can end it between items.
     */
    final class CacheSyncTask extends AsyncTask {

		@Override
		protected final Object doInBackground(Object[] params) {
			
			boolean changed = false;
			if(playlist != null && cacheService != null) {
				// Both switches come from the same auto-download setting, so copying and queueing
				// are enabled or disabled together.
				final boolean copyEnabled = CacheSettings.isAutoDownloadEnabled();
				boolean queueEnabled = CacheSettings.isAutoDownloadEnabled();

				if(audioService != null) {
					// The current item is matched against each row to find the one the service is
					// playing.
					boolean playingPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
			        // AudioItem.empty() stands in when another playlist is playing, so no row
			        // matches the current track.
			        AudioItem currentItem = playingPlaylist ? audioService.getCurrentItem() : AudioItem.empty();
			    
					final int count = playlist.size();
					for (int i = 0; i < count && !isCancelled(); i++) {
					    final AudioItem item = playlist.getItem(i);
					    if(item != null) {
					    	final String uri = item.uri;		    	
					    	boolean match = item.isSameAs(currentItem);
					    	if(cacheService.isKnown(uri)) {	    
						    	final CacheItem cacheItem = cacheService.getCacheItem(uri);
						    	// A record flagged as cached loses the flag when copying is off or
						    	// its file name is empty or missing on disk.
						    	if(cacheItem.cached) {
							    	if(!copyEnabled || cacheService == null || cacheItem.fileName == null || cacheItem.fileName.length() <= 0 || 
		        						!(new File(cacheService.getFilePath(cacheItem.fileName)).exists())) {
								    	cacheService.setFlag(uri, false);
								    	changed = true;
								    }
						    	} else if(cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
							    	// A record in DOWNLOADED state that is not yet flagged gains
							    	// the cached flag if its file exists; otherwise it goes back
							    	// to NONE.
							    	if(copyEnabled && cacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 && 
		        						new File(cacheService.getFilePath(cacheItem.fileName)).exists()) {
								    	cacheService.setFlag(uri, true);
								    } else {
								    	cacheService.setState(uri, CacheItem.CacheState.NONE);
								    }
							    	changed = true;
							    }
						    	
						    	final CacheItem.CacheState state = cacheItem.state;
						    	// Queued downloads are started again, and only for downloadable
						    	// items that are not live streams.
						    	if(queueEnabled && state == CacheItem.CacheState.QUEUED) {
						        	if(item.isDownloadable() && !item.type.isLiveStream()) {
						        		cacheService.downloadFile(uri);					
						    	    }
						    	} else if(state == CacheItem.CacheState.PLAYING ||
						    			state == CacheItem.CacheState.STREAMING) {
							    	// A PLAYING or STREAMING record that is not the service's
							    	// current item on this playlist is moved to STOPPED.
							    	if(!playingPlaylist || !match) {					    		
							            cacheService.setState(uri, CacheItem.CacheState.STOPPED);
							            changed = true;
							        }
						    	}
					        }
					
					        // The current row's record follows the service: STREAMING or PLAYING
					        // while playing, PAUSED while paused, and unchanged when stopped.
					        if(playingPlaylist && match) {  
				    	        if(audioService.isPlaying()) {
				    	        	if(audioService.isStreaming()) {
				    	        	    cacheService.setState(uri, CacheItem.CacheState.STREAMING);
					    	        } else {
					    	        	cacheService.setState(uri, CacheItem.CacheState.PLAYING);
					    		    }   	
				    	            changed = true;
				    	        } else if(audioService.isPaused()) {
					    	        cacheService.setState(uri, CacheItem.CacheState.PAUSED);
					    	        changed = true;
						        }   
						    }
					    }
					}
				} else {
			    	// With no service bound, only the file checks run and no playback states are
			    	// touched.
			    	final int count = playlist.size();
					for (int i = 0; i < count && !isCancelled(); i++) {
					    final AudioItem item = playlist.getItem(i);
					    if(item != null) {
					    	final String uri = item.uri;		    	
					    	if(cacheService.isKnown(uri)) {		    		
						    	final CacheItem cacheItem = cacheService.getCacheItem(uri);
						    	if(cacheItem.cached) {
						    		if(!copyEnabled || cacheService == null || cacheItem.fileName == null || cacheItem.fileName.length() <= 0 || 
		        					!(new File(cacheService.getFilePath(cacheItem.fileName)).exists())) {
							    	    cacheService.setFlag(uri, false);
								    	changed = true;
							        }
						    	} else {
						    		if(cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
							    	    if(copyEnabled && cacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 &&
		        						new File(cacheService.getFilePath(cacheItem.fileName)).exists()) {
								    	    cacheService.setFlag(uri, true);
								        } else {
									        cacheService.setState(uri, CacheItem.CacheState.NONE);
								        }
								        changed = true;
							        }   
						    	}
					        }
					    }
					}
				}
			} else if(playlist != null) {
				AudioCacheService cache = cacheService;
			}
		    return new Boolean(changed);
        }
        
        @Override
        protected final void onPostExecute(Object result) {
        	boolean changed = ((Boolean)result).booleanValue();
        	// Redraws only if the task was not cancelled and something changed.
        	if(!isCancelled() && changed) {
        		if(recyclerView != null) {
		            RecyclerView.Adapter adapter = recyclerView.getAdapter();
				    if(adapter != null) {
					   adapter.notifyDataSetChanged();
				    } 		
        		}
        	}
	    }
        
        @Override
        protected final void onCancelled() {
        }
	}
    
    /**
     * Mirrors service broadcasts onto the controls. Everything is ignored unless the service is
     * playing this playlist, so another playlist's events never touch this screen.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
    	
    	    String action = intent.getAction();
    	    if (!isPlayingPlaylist()) {
    		    // If the playlist is not the one playing on the service, ignore the action.
    		    return;
    	    }
    	
    	    if ("com.dalvitix.dev10.englishaudiobiblecev.broadcast.STATE_CHANGED".equals(action)) {

    		    // The state extra is parsed with PlaybackState.valueOf, so it must be a constant
    		    // name of that enum.
    		    String state = intent.getStringExtra(
	    			"com.dalvitix.dev10.englishaudiobiblecev.extra.STATE");
		        intent.getIntExtra("com.dalvitix.dev10.englishaudiobiblecev.extra.PLAYER_TYPE", 0);
		    
                // Playing refreshes the controls, which restarts the progress loop. Paused starts
                // the blink. Stopped clears progress and time and blanks a real title. Preparing
                // shows the service's text and the pause button. The rows are redrawn afterwards
                // so the current-row marker follows.
                switch (AudioService.PlaybackState.valueOf(state)) {
                	case Playing:
                		updateControls();
				        updatePlayButtons(true);
				    	showTitleIndicator();
           			    break;
				
                	case Paused:
                		updatePlayButtons(false);
				    	if(titleBlinker != null) {
				    	    titleBlinker.start();
				    	}
				    	break;
				
                	case Stopped:
				        if(seekBar == null) {
				        	seekBar = (SeekBar)findViewById(R.id.seekbar);
				        }
				    	if(seekBar != null) {
				    	    seekBar.setProgress(0);
				    	}
				    	setCurrentTime("0:00");
				    	updatePlayButtons(false);
				    	showTitleIndicator();
				    	// The no-track placeholder is kept, while any other title is blanked on
				    	// stop.
				    	if(statusText != null && !statusText.equals(getString(R.string.no_track))) {
				    	    setTrackTitle("");
				        }
           			    break;
				
                	case Preparing:
				        if(audioService != null) {
				    	    setTrackTitle(audioService.getNowPlayingText());
				        }
				        updatePlayButtons(true);
				    	showTitleIndicator();
				        if(seekBar != null) {
				    	    seekBar.setProgress(0);
				        }
				    	setCurrentTime("0:00");
           			    break;

                	default:
                		break;
    		    }
    		    RecyclerView.Adapter adapter = recyclerView.getAdapter();
	            if(adapter != null) {
		            adapter.notifyDataSetChanged();
	            }         			    
           			
        	} else if("com.dalvitix.dev10.englishaudiobiblecev.broadcast.POSITION_CHANGED".equals(action)) {
        		
        		// The position comes from the intent, and nothing happens until updateControls has
        		// bound the seek bar.
        		if(seekBar != null) {
           			final int progress = intent.getIntExtra(
	                    "com.dalvitix.dev10.englishaudiobiblecev.extra.SEEK_POSITION", 0);
           			if(seekBar != null) {
           			    seekBar.setProgress(progress);
       				    setCurrentTime(TimeFormatter.format(progress));
           			}
    		    }
    		
        	} else if("com.dalvitix.dev10.englishaudiobiblecev.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
        		// Empty text shows the no-track placeholder. A new text that arrives while the
        		// service is stopped and the title shows more than the placeholder blanks the
        		// title instead.
        		String text = intent.getStringExtra("com.dalvitix.dev10.englishaudiobiblecev.extra.NOW_PLAYING_TEXT");
        		if(text == null || text.length() == 0) {
        			text = getString(R.string.no_track);
        		} else if(audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped &&
        			    statusText != null && !statusText.equals(getString(R.string.no_track))) {
        			text = "";
        	    }	
    		    setTrackTitle(text);
    		    
        	} else if("com.dalvitix.dev10.englishaudiobiblecev.broadcast.TRACK_CHANGED".equals(action)) {
        		// Nothing to update.
        		
        	} else if("com.dalvitix.dev10.englishaudiobiblecev.broadcast.ERROR".equals(action)) {
        		// An error message replaces the title line; a missing message leaves it as it was.
        		String error = intent.getStringExtra("com.dalvitix.dev10.englishaudiobiblecev.extra.ERROR_MESSAGE");
        		if(error != null) {
        		    setTrackTitle(error);
        	    }
    	    }
    	
        }
    }
    
	public class SetRingtoneReceiver extends BroadcastReceiver {
	    
	    @Override
        public void onReceive(Context context, Intent intent) {
		    String action = intent.getAction();
		    // The result is not reported to the user.
		    if(!"com.dalvitix.dev10.englishaudiobiblecev.SetRingtoneService.RINGTONE_SET".equals(action)) {
		    	"com.dalvitix.dev10.englishaudiobiblecev.SetRingtoneService.ERROR".equals(action);
		    }
        }
    }
	
	/**
	 * Handles the manager's replies. LOADED and EXPANDED adopt the manager's playlist: the stored
	 * modes are applied, the service is synced, the list and icons are refreshed, and the service
	 * gets the new list if it had none or was on the old one. NOT_LOADED starts an expansion. An
	 * ERROR status of ERROR_EXPANDING stops the progress.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
	    
	    @Override
        public void onReceive(Context context, Intent intent) {
		    String action = intent.getAction();
		    if("com.dalvitix.dev10.englishaudiobiblecev.Audio39433.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
		    	
		    	// Worked out before the playlist field is replaced, since it compares the service
		    	// queue with the old list.
		    	boolean currentPlaylistWasInService = false;
		    	if(audioService != null) {
		    		Playlist audioServicePlaylist = audioService.getPlaylist();
		    		if(audioServicePlaylist != null) {
		    			currentPlaylistWasInService = audioServicePlaylist.isSamePlaylist(playlist);
		    		} else {
		    			// A service with no queue yet counts as "in service", so it receives the
		    			// new list below.
		    			currentPlaylistWasInService = true;
		    		}
		        }
		    	Playlist.RepeatMode repeatMode = getRepeatMode();
		        Playlist.ShuffleMode shuffleMode = getShuffleMode();
		        // The manager publishes its result through a static getter; the broadcast itself
		        // carries no playlist.
		        Playlist newPlaylist = Audio39433_PlaylistManager.getCurrentPlaylist();
		    	if(newPlaylist != null) {
			    	playlist = newPlaylist;
			    	playlist.repeatMode = repeatMode;
			    	playlist.shuffleMode = shuffleMode;

			    	syncServicePlaylist(playlist);
			    	
	        		refreshPlaylistView();
         		    updateShuffleIcon(getShuffleMode());
        		    updateRepeatIcon(getRepeatMode());			
	        	
		            // A freshly loaded list is saved straight back through the manager.
		            savePlaylist();
		    	
		    	    // This flag can only be true when audioService was non-null above, which
		    	    // guards the calls below.
		    	    if(currentPlaylistWasInService) {
		    		    audioService.setPlaylist(playlist);
                        audioService.retryCount = 0;
               	    }
               	    updateControls();
            	
               	    // Resume blinking the time while paused.
                    if (audioService != null && isPlayingPlaylist()) {
                	    if (audioService.getState()
                                == AudioService.PlaybackState.Paused) {
    		                if(titleBlinker != null) {
                                titleBlinker.start();
    		                }
                        }
                    }
			    }
		    	
            } else if("com.dalvitix.dev10.englishaudiobiblecev.Audio39433.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
            	// No usable saved file, so the list is rebuilt from the resource arrays.
            	expandPlaylist();
            	
            } else if("com.dalvitix.dev10.englishaudiobiblecev.Audio39433.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
            	// Same adoption as for a loaded list, without saving, since the expand request
            	// already asked the manager to save, and ending with stopRefreshing.
            	boolean currentPlaylistWasInService = false;
            	if(audioService != null) {
            		Playlist audioServicePlaylist = audioService.getPlaylist();
		    		if(audioServicePlaylist != null) {
		    			currentPlaylistWasInService = audioServicePlaylist.isSamePlaylist(playlist);
		    		} else {
		    			currentPlaylistWasInService = true;
		    		}
            	}
		    	Playlist.RepeatMode repeatMode = getRepeatMode();
		        Playlist.ShuffleMode shuffleMode = getShuffleMode();
		        Playlist newPlaylist = Audio39433_PlaylistManager.getCurrentPlaylist();
		    	if(newPlaylist != null) {
			    	playlist = newPlaylist;
			    	playlist.repeatMode = repeatMode;
			    	playlist.shuffleMode = shuffleMode;
			    	
			    	syncServicePlaylist(playlist);
			    	
	        		refreshPlaylistView();
         		    updateShuffleIcon(getShuffleMode());
        		    updateRepeatIcon(getRepeatMode());			
               	    if(currentPlaylistWasInService) {
               		    audioService.setPlaylist(playlist);
                        audioService.retryCount = 0;
               	    }
	        	} 	
            	
                // Stops the progress even when the manager returned no playlist.
                stopRefreshing();
            	
            } else if("com.dalvitix.dev10.englishaudiobiblecev.Audio39433.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            	// Nothing to update.
            } else if("com.dalvitix.dev10.englishaudiobiblecev.Audio39433.PlaylistManager.broadcast.ERROR".equals(action)) {
            	
            	// The status extra is parsed with PlaylistStatus.valueOf. Only ERROR_EXPANDING
            	// changes the screen, by stopping the refresh progress.
            	String statusString =
                    intent.getStringExtra("com.dalvitix.dev10.englishaudiobiblecev.PlaylistManager.extra.STATUS");
            	if(statusString != null) {
            		PlaylistStatus status =
                        PlaylistStatus.valueOf(statusString);

            		switch(status) {
            	        case ERROR_EXPANDING:
            		        stopRefreshing();
            		        break;
			            case ERROR_SAVING:
			            	break;
			            case ERROR_LOADING:
			            	break;
			            default:
			            	break;
            		}
            	}	
            }
        }
	}

}

/*
 * Drives an Android audio player screen: it lists a playlist's tracks in a RecyclerView, binds to
 * AudioService for playback, and keeps the play/pause buttons, seek bar, times, title and
 * shuffle/repeat indicators in step with that service. A playlist is either built at once from
 * string-array resources or, when those resources call for expansion, loaded or expanded by
 * Audio39383_PlaylistManager. The manager hands results back through its static loaded-playlist
 * slot plus a local broadcast. onStart binds the service and registers three local receivers;
 * onStop unbinds and unregisters them. Once both the service and the playlist exist,
 * onServiceConnected or refreshPlaylistAdapter reconciles the two playlists and starts any
 * requested autoplay. Row context menus lead to track-info dialogs, ringtone/notification/alarm
 * setting behind permission checks, sharing, and download actions.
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
 * Acts as its own click listener for the transport buttons. It also receives PlaylistAdapter's row
 * callbacks: onItemClick for taps and onCreateItemContextMenu for long presses. The playlist field
 * is shared by the adapter, the audio service and the playlist manager, and many methods replace
 * or reassign it, so code touching it must expect the instance to change.
 */
public class Audio39383 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ContextMenuCreator, PlaylistAdapter.ItemClickListener {

	private static boolean firstLaunch = true;
	/**
	 * Static, so every instance of this activity shares one helper; isHelperEnabled asks it with
	 * the fixed key "none".
	 */
	private static AndromoActivity.ActivityHelper activityHelper = new AndromoActivity.ActivityHelper();
	/**
	 * Only written when applyThemeColors(int, int) receives a background other than -1; it is then
	 * applied to the controls layout.
	 */
	private int controlsBackgroundColor;
	private LocalBroadcastManager localBroadcastManager;
	/**
	 * Null until onServiceConnected runs and set back to null in onDestroy, so nearly every use is
	 * guarded by a null check or by isPlaylistPlaying.
	 */
	private AudioService audioService;
	/**
	 * Set only by cacheConnection. Download, delete and rewind actions call it directly when
	 * present, and otherwise fall back to starting AudioCacheService with an intent.
	 */
	private AudioCacheService audioCacheService;
	private boolean cacheServiceBound;
	/**
	 * Each receiver is non-null exactly while it is registered: onStart creates and registers it
	 * only when null, and onStop unregisters it and nulls it, so a later onStart registers a fresh
	 * one.
	 */
	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver setRingtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;
	/**
	 * Inflated by onCreateDialog for dialog 2. onPrepareDialog fills its text views, and
	 * onSaveInstanceState reads its scroll position.
	 */
	private View trackInfoView;
	private CacheSyncTask cacheSyncTask;
	/**
	 * Mirrors the last text passed to setTitleText and survives recreation. Other code compares it
	 * with the no_track string to decide whether the title still shows a placeholder and may be
	 * overwritten.
	 */
	private String statusText;
	/**
	 * Vertical scroll of the track-info description. It is saved only while that dialog shows and
	 * is reapplied by a post in onPrepareDialog once layout has happened.
	 */
	int trackInfoScrollY;
	/**
	 * These strings hold the track-info dialog's contents. showTrackInfo or TrackMetadataCallback
	 * write them, onPrepareDialog reads them, and they are saved and restored so a recreated
	 * activity can redraw the dialog.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Track whose info is being fetched while progress dialog 3 shows. The context menu sets it
	 * before showDialog(3), onPrepareDialog(3) reads it to start the fetch, and it is cleared once
	 * results arrive or the fetch is cancelled.
	 */
	AudioItem pendingTrack;
	/**
	 * The running info fetch. It is cancelled when progress dialog 3 is cancelled or the activity
	 * is destroyed.
	 */
	TrackInfoTask trackInfoTask;
	/**
	 * volatile, so a value written by TrackLoadCallback.onError is seen by whichever thread later
	 * calls isNewTrackInfo. A stream URL equal to this value is treated as already failed and is
	 * not fetched again.
	 */
	volatile String lastInvalidHtml;

	/**
	 * Records a spinner request made before the refresh menu item existed. showRefreshSpinner sets
	 * it when refreshMenuItem is null, and onCreateOptionsMenu then starts the spinner once the
	 * item is found.
	 */
	private boolean startProgressWhenReady;
	/**
	 * When false, onCreateOptionsMenu removes the refresh item and no spinner can be shown.
	 */
	private boolean needRefreshAction;
	private MenuItem refreshMenuItem;
	/**
	 * True when the track resources must be expanded by the playlist manager. It chooses between
	 * manager loading and a static build, and it gates the save in onStop and the reload in
	 * onRestart.
	 */
	private boolean playlistExpandable;
	/**
	 * Set true in onRetainCustomNonConfigurationInstance and reset in onPause.
	 */
	private boolean retainingConfig;

	/**
	 * When true and no specific track is requested, track 0 is played as soon as both playlist and
	 * service are available; it is cleared after that attempt.
	 */
	private boolean autoPlayPending;
	/**
	 * Index from the launching intent's "AutoPlayTrack" extra; -1 means none. Whichever of
	 * onServiceConnected or refreshPlaylistAdapter first sees both a playlist and the service
	 * consumes it and resets it to -1.
	 */
	private int autoPlayTrack = -1;

	// Whether the "Show Track Info" dialog is showing.
	boolean showingTrackInfo;

	// The playlist shown by this activity.
	private Playlist playlist;

	/**
	 * Passed to PlaybackLabels.getLabel to build the generic share text when no track-specific
	 * message can be made.
	 */
	int playingIndex = -1;
	
	/**
	 * Remembers which sound action (1 ringtone, 2 notification, 3 alarm) and which row wait on a
	 * permission grant; -1 means nothing pending. The type doubles as the requestPermissions
	 * request code, so onRequestPermissionsResult can switch on it. Every grant, denial or cancel
	 * resets both fields to -1.
	 */
	private int pendingPermissionType = -1;
	private int pendingPermissionIndex = -1;

	/**
	 * Cleared when the cache service disconnects.
	 */
	private TrackInfoTask metadataTask;

	/**
	 * Read from PodcastPreferences each time onStart runs.
	 */
	private PlayerType playerType = PlayerType.STREAM;

	private TextView currentTimeView, totalTimeView, titleView;
	private ImageButton playButton, pauseButton;
	
	private Toast toast = null;

	/**
	 * Defaults that applyThemeColors replaces with colors taken from the toolbar theme. Active
	 * tints the transport controls and enabled modes; inactive tints shuffle and repeat while they
	 * are off.
	 */
	private int activeColor = 0xDFFFFFFF;
	private int inactiveColor = 0xDFFFFFFF;
	private SeekBar seekBar;
	
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	
	/**
	 * Together these guard against binding twice. serviceBinding is set before bindService and
	 * stays true after connecting; onStop resets both after unbinding.
	 */
	private boolean serviceBound = false;
	private boolean serviceBinding = false;
	
	/**
	 * These gate which context-menu entries onCreateItemContextMenu adds and which groups
	 * onContextItemSelected acts on. The ringtone entry also requires hasTelephony.
	 */
	private boolean ringtoneMenuEnabled = false;
	private boolean notificationMenuEnabled = false;
	private boolean alarmMenuEnabled = false;
	private boolean shareMenuEnabled = true;
	/**
	 * Decides whether the share action stays in the options menu as an always-shown icon or is
	 * removed.
	 */
	private boolean shareInMenu = true;

	/**
	 * Current phase of the blink; each titleBlinker tick shows or hides the current-time text by
	 * this flag and then flips it.
	 */
	private boolean titleBlinkOn = false;
	
	/**
	 * Created with the no-argument constructor on the thread that builds the activity, so
	 * runnables posted from showTrackInfo and onPrepareDialog run on that thread's looper.
	 */
	private final Handler handler = new Handler();
	/**
	 * Display rotation captured in onCreate; -1 if no display was available.
	 */
	private int rotation = -1;
	
	// Manages the connection to the service
	private ServiceConnection audioConnection = new ServiceConnection() {
		// Runs after bindService connects. It records the service, redraws the controls and
		// resumes the blink if this playlist is paused. It then reconciles playlists: if the
		// service holds a non-empty playlist that isSamePlaylist as ours, this activity adopts the
		// service's instance. If the service's playlist is null or empty, ours is handed over; a
		// different non-empty playlist is left alone. Autoplay runs only after this
		// reconciliation, and the indicators are refreshed from the stored modes.
		@Override
		public final void onServiceConnected(final ComponentName name, final IBinder service) {

			// The binder must be a ServiceBinder; any other IBinder makes this cast throw
			// ClassCastException.
			audioService = (AudioService) ((ServiceBinder) service).service.get();

			serviceBound = true;
			updatePlaybackControls();

			if (audioService != null && isPlaylistPlaying()) {
				if (audioService.getState() == AudioService.PlaybackState.Paused) {
					if (titleBlinker != null) {
						titleBlinker.start();
					}
				}
			}

			// Sync up the locally playing playlist with what the audio service is playing.
			if (playlist != null && audioService != null) {
				Playlist audioPlaylist = audioService.getPlaylist();
				if (audioPlaylist != null && audioPlaylist.size() != 0) {
					if (playlist.isSamePlaylist(audioPlaylist)) {
						// After this both sides share one Playlist object, so index and state
						// changes made by the service show directly in the list.
						playlist = audioPlaylist;
						audioService.retryCount = 0;
						audioService.setAutoPlay(false);

						PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
						if (adapter != null) {
							adapter.setPlaylist(audioPlaylist);
						}
					}
				}
				else {
					// Reached when the service has no playlist or an empty one, so it can take
					// ours without dropping another list.
					audioService.setPlaylist(playlist);
					audioService.retryCount = 0;
					audioService.setAutoPlay(false);
				}
				// A specific track wins over the generic flag; both flags are cleared so a later
				// reconnect does not replay. For example, AutoPlayTrack=3 plays index 3 once and
				// then leaves autoPlayTrack at -1.
				if (autoPlayTrack >= 0) {
					playTrackAt(autoPlayTrack);
					autoPlayTrack = -1;
					autoPlayPending = false;
				}
				else if (autoPlayPending) {
					playTrackAt(0);
					autoPlayPending = false;
				}
			}
			updateShuffleIndicator(getShuffleMode());
			updateRepeatIndicator(getRepeatMode());
		}
		
		@Override
		public final void onServiceDisconnected(final ComponentName name) {
			// Only the flag changes; audioService keeps its last value until onDestroy.
			serviceBound = false;
		}
	};
	
	/**
	 * On connect it merges the shared "audio_cache.dat" data first and only then selects this
	 * activity's own cache file; the calls keep that order.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(final ComponentName name, final IBinder service) {
			audioCacheService = (AudioCacheService) ((ServiceBinder) service).service.get();
			cacheServiceBound = true;

			audioCacheService.loadAndMerge("audio_cache.dat");
			audioCacheService.selectCacheFile("Audio39383_cache.dat");
		}
		
		@Override
		public final void onServiceDisconnected(final ComponentName name) {
			cacheServiceBound = false;
			metadataTask = null;
		}
	};
	
	// Toggles the visibility of the current time text.
	private BlinkTimer titleBlinker = new BlinkTimer(new Runnable() {
		@Override
		public final void run() {
			if (currentTimeView != null) {
				if (titleBlinkOn) {
					currentTimeView.setVisibility(View.VISIBLE);
				}
				else {
					currentTimeView.setVisibility(View.INVISIBLE);
				}
				titleBlinkOn = !titleBlinkOn;
			}
		}
	});

	/**
	 * A self-rescheduling one-second tick. It copies the service position into the seek bar and
	 * time text, and it reposts itself only while the service reports playing, so the loop ends by
	 * itself when playback pauses or stops. A position of -1 means unknown and shows "0:00";
	 * ProgressBar clamps the -1 passed to setProgress to its minimum of 0.
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public void run() {
			if (audioService != null) {
				if (seekBar != null) {
					int position = audioService.getCurrentPosition();
					if (position != -1) {
						seekBar.setProgress(position);
						setCurrentTimeText(TimeFormatter.format(position));
					}
					else {
						seekBar.setProgress(position);
						setCurrentTimeText("0:00");
					}
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000);
					}
				}
			}
		}
	};

	@Override
	protected final boolean isHelperEnabled() {
		return activityHelper.isEnabled(this, "none");
	}

	@Override
	public final String[] getActivityClasses() {

		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected final String getActivityTitle() {

		return getString(R.string.Audio39383_activity_title);
	}
	
	@Override
	protected final void setContentLayout() {
		setContentView(R.layout.audio_main);
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Must exist before onStart registers the receivers with it.
		localBroadcastManager = LocalBroadcastManager.getInstance(this);

		setActivityTitle(R.string.Audio39383_activity_title);
		
		// Inflate the music controls from their ViewStub.
		ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
		// When the stub is absent, the buttons below are still looked up directly; each lookup is
		// null-checked.
		if (stub != null) {
			stub.setLayoutResource(R.layout.music_controls);
			// NO_ID keeps the inflated root's own id. This matters because applyThemeColors
			// later finds the controls by R.id.music_controls.
			stub.setInflatedId(View.NO_ID);
			View inflated = stub.inflate();
			if (inflated == null) {
				stub.setVisibility(View.GONE);
			}
		}
		// Set up the play button.
		if (playButton == null) {
			// The lazy lookup matches setPlayPauseVisible, which repeats it whenever the field is
			// still null.
			playButton = (ImageButton)findViewById(R.id.play);
		}
		if (playButton != null) {
			playButton.setOnClickListener(this);
		}
		
		// Set up the pause button.
		if (pauseButton == null) {
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			pauseButton.setOnClickListener(this);
		}
		
		// Set up the previous button.
		ImageButton prevButton = (ImageButton)findViewById(R.id.prev);
		if (prevButton != null) {
			prevButton.setOnClickListener(this);
		}
		
		// Set up the next button.
		ImageButton nextButton = (ImageButton)findViewById(R.id.next);
		if (nextButton != null) {
			nextButton.setOnClickListener(this);
		}

		// Both indicators route through onClick, which toggles shuffle or cycles the repeat mode.
		ImageButton shuffleIndicator = (ImageButton)findViewById(R.id.indicator_shuffle);
		if (shuffleIndicator != null) {
			shuffleIndicator.setOnClickListener(this);
		}

		ImageButton repeatIndicator = (ImageButton)findViewById(R.id.indicator_repeat);
		if (repeatIndicator != null) {
			repeatIndicator.setOnClickListener(this);
		}
		
		// Assumed present: recyclerView is dereferenced here and in later methods without a null
		// check.
		recyclerView = (RecyclerView)findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);

		// Kept in a field so savePlaylistState can read the first fully visible row and
		// refreshPlaylistAdapter can scroll back to it.
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		// Check whether we're recreating a previously destroyed instance.
		boolean needToGetTrackInfo = false;
		// Every key read here is written under the same name in onSaveInstanceState.
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			lastInvalidHtml = savedInstanceState.getString("LastBad7Html");

			// Check whether there's a pending track from the "show track info" dialog.
			pendingTrack = savedInstanceState.getParcelable("GettingTrackInfo");
			// A restored pending track means a fetch was cut off by recreation; needToGetTrackInfo
			// then shortens the load below to an immediate reload.
			if (pendingTrack != null) {
				needToGetTrackInfo = true;
			}

			// Restore the values used to show track information.
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

			// Restore the title text.
			statusText = savedInstanceState.getString("StatusText");
			// setTitleText stores the text back into statusText and shows it if the title view is
			// found.
			if (statusText != null) {
				setTitleText(statusText);
			}

			startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		// We may be requested to automatically start audio playback. If so, get the index of the track.
		Intent intent = getIntent();
		// Read only on a fresh launch, so a rotation or other recreation never restarts playback
		// from the same intent.
		if (intent != null && savedInstanceState == null) {
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}

		autoPlayPending = false;

		// If the playlist manager isn't loading or expanding a playlist, load or build the playlist here.
		if (!Audio39383_PlaylistManager.isLoadingOrExpanding(this)) {
			// Decided from the track types and files arrays together.
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio39383_track_types, R.array.Audio39383_track_files);
			if (playlistExpandable) {
				needRefreshAction = true;

				// Accept a saved playlist up to a day old.
				long interval = 60 * 60 * 24 * 1000;

				// Reload right away if track info is being shown or fetched.
				if (showingTrackInfo || needToGetTrackInfo) {
					interval = 0;
				}
				// 60 * 60 * 24 * 1000 = 86,400,000 ms is the maximum age sent with the load; with
				// track info in play it is 0.
				requestPlaylistLoad(interval);
			}
			else {
				// Load the static playlist
				Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
				// The same path, modes and id are used by expandPlaylist. The id is the class
				// name, so every instance of this activity builds playlists with one shared id.
				builder.path = "Audio39383/playlist_341947_214224_39383";
				builder = builder.addTracks(this, R.array.Audio39383_track_files, R.array.Audio39383_track_titles, R.array.Audio39383_track_descriptions, R.array.Audio39383_track_types);
				builder.loadMode = Playlist.LoadMode.AUTOMATIC;
				builder.shuffleMode = getShuffleMode();
				builder.repeatMode = getRepeatMode();
				builder.id = getClass().getName();

				// refreshPlaylistAdapter installs the list here but stops before any autoplay,
				// since audioService is still null; autoplay is left to onServiceConnected.
				playlist = builder.build();
				refreshPlaylistAdapter();
			}
		}
		else {
			// The playlist manager is busy; it broadcasts when it's done.
			if (savedInstanceState == null) {
				// On a fresh launch the flags are computed here; after recreation they already
				// came from the bundle.
				needRefreshAction = Playlist.isExpandable(this, R.array.Audio39383_track_types, R.array.Audio39383_track_files);
				playlistExpandable = needRefreshAction;
			}
			// Only an expansion shows the spinner. The menu does not exist yet in onCreate, so
			// showRefreshSpinner just sets startProgressWhenReady for onCreateOptionsMenu.
			if (Audio39383_PlaylistManager.isExpanding(this)) {
				showRefreshSpinner();
			}
		}

		// Makes the hardware volume keys adjust the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		// Refresh ad.
		AdManager.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));

		Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) {
			rotation = display.getRotation();
		}

		// -1 asks applyThemeColors to read the foreground color from the toolbar theme.
		applyThemeColors(-1);
	}
	
	/**
	 * newToolbarColor == -1 means derive the active color from the toolbar theme; any other value
	 * is used as given. As an int, -1 is also opaque white (0xFFFFFFFF), so that exact color
	 * cannot be passed explicitly. The inactive color falls back to the active one when the theme
	 * attribute is 0. Shuffle and repeat get the inactive tint here, and updateShuffleIndicator
	 * and updateRepeatIndicator retint them according to their modes.
	 */
	private void applyThemeColors(int newToolbarColor) {
		if (newToolbarColor == -1) {
			// Get the toolbar color
			int themeId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
			if (themeId != 0) {
				activeColor = ThemeUtils.getForegroundColor(ThemeUtils.getThemedContext(this, themeId));
			}
		}
		else {
			activeColor = newToolbarColor;
		}

		inactiveColor = activeColor;
		int themeId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
		if (themeId != 0) {
			inactiveColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, themeId), activeColor);
		}
		
		// Tint the controls.
		ImageView playIndicator = (ImageView) findViewById(R.id.play);
		if (playIndicator != null) {
			playIndicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		
		ImageView pauseIndicator = (ImageView) findViewById(R.id.pause);
		if (pauseIndicator != null) {
			pauseIndicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		
		TextView trackTitleIndicator = (TextView) findViewById(R.id.track_title);
		if (trackTitleIndicator != null) {
			trackTitleIndicator.setTextColor(activeColor);
		}
		
		TextView timeCurrentIndicator = (TextView) findViewById(R.id.time_current);
		if (timeCurrentIndicator != null) {
			timeCurrentIndicator.setTextColor(activeColor);
		}
		
		ImageView prevIndicator = (ImageView) findViewById(R.id.prev);
		if (prevIndicator != null) {
			prevIndicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		
		ImageView nextIndicator = (ImageView) findViewById(R.id.next);
		if (nextIndicator != null) {
			nextIndicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		
		ImageView shuffleIndicator = (ImageView) findViewById(R.id.indicator_shuffle);
		if (shuffleIndicator != null) {
			shuffleIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		}
		
		ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);
		if (repeatIndicator != null) {
			repeatIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		}

		TextView timeTotalIndicator = (TextView) findViewById(R.id.time_total);
		if (timeTotalIndicator != null) {
			timeTotalIndicator.setTextColor(activeColor);
		}
	}

	@Override
	protected final void applyThemeColors(int backgroundColor, int foregroundColor) {
		if (backgroundColor != -1) {
			controlsBackgroundColor = backgroundColor;

			LinearLayout controlsParentLayout = (LinearLayout)findViewById(R.id.music_controls);
			if (controlsParentLayout != null) {
				controlsParentLayout.setBackgroundColor(controlsBackgroundColor);
			}
		}

		applyThemeColors(foregroundColor);
	}

	private static String getEventName() {
		// Always yields "audio_event".
		return "Audio".toLowerCase() + "_event";
	}

	@Override
	protected void onStart() {
		super.onStart();

		playerType = PodcastPreferences.getPlayerType(this);

		if (!serviceBound && !serviceBinding) {
			serviceBinding = true;
			Intent intent = new Intent("com.dalvitix.dev10.englishaudiobiblecev.audio.action.START", null, this, AudioService.class);
			intent.putExtra("com.dalvitix.dev10.englishaudiobiblecev.extra.PLAYER_TYPE", 0);
			bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
		}
		
		// Register AudioServiceReceiver so it can receive broadcasts.
		if (audioServiceReceiver == null) {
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

		// Register SetRingtoneReceiver so it can receive broadcasts.
		if (setRingtoneReceiver == null) {
			IntentFilter filter = new IntentFilter("com.dalvitix.dev10.englishaudiobiblecev.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.dalvitix.dev10.englishaudiobiblecev.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			setRingtoneReceiver = new SetRingtoneReceiver();
			if (setRingtoneReceiver != null) {
				localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
			}
		}

		// Register PlaylistManagerReceiver so it can receive broadcasts.
		if (playlistManagerReceiver == null) {
			IntentFilter filter = new IntentFilter("com.dalvitix.dev10.englishaudiobiblecev.Audio39383.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.dalvitix.dev10.englishaudiobiblecev.Audio39383.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.dalvitix.dev10.englishaudiobiblecev.Audio39383.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.dalvitix.dev10.englishaudiobiblecev.Audio39383.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.dalvitix.dev10.englishaudiobiblecev.Audio39383.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null) {
				localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
			}
		}

		updatePlaybackControls();
	}

	@Override
	protected void onRestart() {
		super.onRestart();

		if (playlistExpandable) {
			AdManager.refresh();

			// Expand the playlist again if it was expanded, or reload it if it was saved.
			PlaylistStatus playlistStatus = Audio39383_PlaylistManager.getStatus(this);
			if (playlistStatus == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			}
			else if (playlistStatus == PlaylistStatus.SAVED) {
				requestPlaylistLoad(60 * 60 * 24 * 1000);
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
		// Persists the scroll position and current track before the activity may be stopped or
		// killed.
		super.onPause();
		savePlaylistState();

		retainingConfig = false;
	}

	@Override
	public final void refreshAds() {
		super.refreshAds();
		AdManager.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));
	}

	@Override
	protected void onStop() {
		super.onStop();

		// No save is requested while the manager is saving or expanding; expandPlaylist already
		// asks it to save after expanding.
		if (playlistExpandable && !Audio39383_PlaylistManager.isSavingOrExpanding(this)) {
			requestPlaylistSave();
		}

		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}

		// Both flags are reset only when the connection had been established.
		if (serviceBound) {
			unbindService(audioConnection);
			serviceBound = false;
			serviceBinding = false;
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
		
		// Clear the references to the title view and the seekbar.
		titleView = null;
		seekBar = null;

		hideRefreshSpinner();
	}

	@Override
	protected void onDestroy() {
		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		pendingTrack = null;

		audioService = null;
		titleBlinker.stop();
		super.onDestroy();
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		retainingConfig = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);

		if (pendingTrack != null) {
			savedInstanceState.putParcelable("GettingTrackInfo", pendingTrack);
		}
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
	protected void onRestoreInstanceState(Bundle savedInstanceState)
	{
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	protected void onUserLeaveHint() {
		return;
	}
	
	/**
	 * Asks the playlist manager to build the full playlist from the track resources. It places an
	 * empty playlist, built with the same path, modes and id as in onCreate, in the manager's
	 * static slot. The intent carries the four resource-array ids and the JSON file name, with
	 * SAVE_AFTER_EXPANDING set. The outcome arrives as PLAYLIST_EXPANDED or ERROR in
	 * PlaylistManagerReceiver, which hides the spinner started here.
	 */
	private void expandPlaylist() {
		Intent intent = new Intent("com.dalvitix.dev10.englishaudiobiblecev.Audio39383.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio39383_PlaylistManager.class);

		// Hand the unexpanded playlist to the playlist manager
		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
		builder.path = "Audio39383/playlist_341947_214224_39383";
		builder.loadMode = Playlist.LoadMode.AUTOMATIC;
		builder.shuffleMode = getShuffleMode();
		builder.repeatMode = getRepeatMode();
		builder.id = getClass().getName();
		Playlist unexpandedPlaylist = builder.build();
		// The playlist is placed in the manager's slot before the start request is sent below.
		Audio39383_PlaylistManager.setLoadedPlaylist(unexpandedPlaylist);

		// Tell the playlist manager to expand the list
		intent.putExtra("com.dalvitix.dev10.englishaudiobiblecev.PlaylistManager.extra.FILES_RES_ID", R.array.Audio39383_track_files);
		intent.putExtra("com.dalvitix.dev10.englishaudiobiblecev.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio39383_track_titles);		
		intent.putExtra("com.dalvitix.dev10.englishaudiobiblecev.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio39383_track_descriptions);
		intent.putExtra("com.dalvitix.dev10.englishaudiobiblecev.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio39383_track_types);
		intent.putExtra("com.dalvitix.dev10.englishaudiobiblecev.PlaylistManager.extra.FILENAME", "Audio39383_playlist.json");
		intent.putExtra("com.dalvitix.dev10.englishaudiobiblecev.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

		startService(intent);

		showRefreshSpinner();
	}
	
	/**
	 * The first call creates the adapter, passing this activity as context, click listener and
	 * context-menu creator; later calls only swap in the current playlist. The list is scrolled to
	 * the "listIndex" that savePlaylistState stored. Autoplay is then attempted only when both
	 * playlist and service exist. Both autoplay paths fall through to clear autoPlayPending, while
	 * the early return leaves the flags untouched.
	 */
	private void refreshPlaylistAdapter() {
		if (recyclerView == null) {
			return;
		}
		
		if (recyclerView.getAdapter() == null) {
			recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio39383));
		}
		else {
			PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}

		SharedPreferences stateStore = getPreferences(Context.MODE_PRIVATE);
		if (stateStore != null) {
			int listIndex = stateStore.getInt("listIndex", 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(listIndex);
			}
		}

		if (playlist == null || audioService == null) {
			return;
		}

		// If an individual track is specified as the track to automatically play,
		// play it when the service is stopped, or paused on another playlist.
		if (autoPlayTrack >= 0) {
			boolean playingCurrentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
			// Plays only when the service is idle, or paused on some other playlist. For example,
			// with autoPlayTrack=2 and the service actively playing another list, nothing starts,
			// yet autoPlayTrack still becomes -1.
			boolean shouldPlay = audioService.isStopped() || (audioService.isPaused() && !playingCurrentPlaylist);
			if (shouldPlay) {
				playTrackAt(autoPlayTrack);
			}

			// Whether we started playing or not, the autoplay task is finished.
			autoPlayTrack = -1;
		}
		else if (autoPlayPending) {
			boolean playingCurrentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
			boolean shouldPlay = audioService.isStopped() || (audioService.isPaused() && !playingCurrentPlaylist);
			if (shouldPlay) {
				playTrackAt(0);
			}
		}
		else {
			return;
		}

		// Whether we started playing or not, clear the "play when loaded" flag
		autoPlayPending = false;
	}
	
	@Override
	public final void onItemClick(int position) {
		if (position < 0) {
			return;
		}
		
		playTrackAt(position);
		getEventName();
		getString(R.string.Audio39383_activity_title);
		Analytics.logEvent("Audio", "Play", "Audio39383");
	}
	
	/**
	 * Selects the row in the local playlist even when nothing can be played. The item is looked up
	 * through the adapter, so position must be an adapter position. The service gets this playlist
	 * and a play intent carrying TRACK_INDEX. If the service is not bound, the same intent is used
	 * to bind, and the controls update once it connects; otherwise they update at once.
	 */
	private void playTrackAt(int position) {
		if (playlist != null) {
			playlist.setCurrentIndex(position);
		}
		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		AudioItem audioItem = adapter != null ? (AudioItem) adapter.getItem(position) : null;
		if (audioItem != null) {
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.retryCount = 0;
				audioService.setAutoPlay(false);

				Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				intent.putExtra("com.dalvitix.dev10.englishaudiobiblecev.extra.TRACK_INDEX", position);
				startService(intent);

				// Reset the title field so that the TextView is looked up again.
				titleView = null;

				// Bind to the service again if it isn't bound.
				if (!serviceBound) {
					serviceBinding = true;
					bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
				}
				else {
					updatePlaybackControls();
				}
			}
		}
	}

	/**
	 * A named preferences file, separate from the per-activity getPreferences store that
	 * savePlaylistState uses; the shuffle and repeat modes live here.
	 */
	private SharedPreferences getAudioPrefs() {

		return getSharedPreferences("com.dalvitix.dev10.englishaudiobiblecev.AudioActivity", Context.MODE_PRIVATE);
	}
	
	/**
	 * Applies a repeat mode everywhere it is kept: service, local playlist, indicator, and the
	 * REPEAT_MODE preference, written with commit so it is stored before returning. A null or
	 * empty message, as passed from the options menu, shows no toast.
	 */
	private void applyRepeatMode(Playlist.RepeatMode repeat, String message) {
		if (audioService != null) {
			audioService.setRepeatMode(repeat);
		}
		if (playlist != null) {
			playlist.repeatMode = repeat;
		}
		updateRepeatIndicator(repeat);
		SharedPreferences prefs = getAudioPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", repeat.name());
				editor.commit();
			}
		}
		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}	
	
	/**
	 * SHUFFLE reorders the local playlist; SEQUENTIAL only changes the mode field here. The
	 * service's playlist gets the same mode. It is reshuffled only when its order differs from
	 * ours, which avoids shuffling twice when both hold one instance since onServiceConnected. The
	 * mode is stored under PLAYLIST_MODE.
	 */
	private void applyShuffleMode(Playlist.ShuffleMode shuffle, String message) {
		if (playlist != null) {
			playlist.shuffleMode = shuffle;
			if (shuffle == Playlist.ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}
		}
		Playlist audioPlaylist = audioService != null ? audioService.getPlaylist() : null;
		if (audioPlaylist != null) {
			audioPlaylist.shuffleMode = shuffle;
			if (shuffle == Playlist.ShuffleMode.SHUFFLE) {
				// Don't shuffle the same playlist instance twice.
				if (playlist == null || !audioPlaylist.hasSameOrder(playlist)) {
					audioPlaylist.shuffle();
				}
			}
		}
		updateShuffleIndicator(shuffle);
		SharedPreferences prefs = getAudioPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", shuffle.name());
				editor.commit();
			}
		}
		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}
	
	/**
	 * Returns the stored mode, defaulting to OFF. Enum.valueOf never returns null, so the
	 * fallbacks below are reached only when the preferences lookup yields null. A stored name that
	 * is not a RepeatMode constant makes valueOf throw IllegalArgumentException.
	 */
	private Playlist.RepeatMode getRepeatMode() {
		Playlist.RepeatMode repeatMode = null;
		SharedPreferences prefs = getAudioPrefs();
		if (prefs != null) {
			String repeatModeName = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
			repeatMode = Playlist.RepeatMode.valueOf(repeatModeName);
		}

		if (repeatMode == null) {
			if (playlist != null) {
				repeatMode = playlist.repeatMode;
			}
			else if (audioService != null) {
				repeatMode = audioService.getRepeatMode();
			}
			else {
				repeatMode = Playlist.RepeatMode.OFF;
			}
		}
		return repeatMode;
	}	
	
	/**
	 * Same pattern as getRepeatMode, with SEQUENTIAL as the default and PLAYLIST_MODE as the key.
	 */
	private Playlist.ShuffleMode getShuffleMode() {
		Playlist.ShuffleMode shuffleMode = null;
		SharedPreferences prefs = getAudioPrefs();
		if (prefs != null) {
			String shuffleModeName = prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
			shuffleMode = Playlist.ShuffleMode.valueOf(shuffleModeName);
		}
		if (shuffleMode == null) {
			if (playlist != null) {
				shuffleMode = playlist.shuffleMode;
			}
			else if (audioService != null) {
				shuffleMode = audioService.getShuffleMode();
			}
			else {
				shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}
		return shuffleMode;
	}

	/**
	 * Writes the first fully visible row, the player state and the current track to this
	 * activity's private preferences. findFirstCompletelyVisibleItemPosition returns -1 when no
	 * row is fully visible, for example with one tall row, and that is stored as 0. Nothing is
	 * written without a layout manager.
	 */
	private void savePlaylistState() {
		if (layoutManager != null) {
			int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (listIndex == -1) {
				listIndex = 0;
			}

			SharedPreferences stateStore = getPreferences(Context.MODE_PRIVATE);
			if (stateStore != null) {
				SharedPreferences.Editor editor = stateStore.edit();
				if (editor != null) {
					editor.putInt("listIndex", listIndex);
					if (playlist != null) {
						editor.putString("playerState", playlist.playerState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);
		if (shareInMenu) {
			MenuItem shareItem = menu.findItem(R.id.share);
			if (shareItem != null) {
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
			}
			if (shareItem != null) {
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				shareItem.setIcon(R.drawable.ic_share_black_24dp);
			}
		}
		else {
			menu.removeItem(R.id.share);
		}

		if (needRefreshAction) {
			refreshMenuItem = menu.findItem(R.id.refresh);

			if (startProgressWhenReady) {
				showRefreshSpinner();
			}
		}
		else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.createOptionsMenu(inflater, menu);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		
		MenuItem menuItem = menu.findItem(R.id.shuffle_mode);
		if (menuItem != null) {
			SubMenu subMenu = menuItem.getSubMenu();
			if (subMenu != null) {
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				int menuItemId = shuffleMode == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
				MenuItem subMenuItem = subMenu.findItem(menuItemId);
				if (subMenuItem != null) {
					subMenuItem.setChecked(true);
				}
			}
		}
		menuItem = menu.findItem(R.id.repeat_mode);
		if (menuItem != null) {
			SubMenu subMenu = menuItem.getSubMenu();
			if (subMenu != null) {
				Playlist.RepeatMode repeatMode = getRepeatMode();
				int menuItemId = R.id.repeat_mode_off;
				switch (repeatMode) {
					case OFF: { menuItemId = R.id.repeat_mode_off; break; }
					case ALL_TRACKS: { menuItemId = R.id.repeat_mode_all; break; }
					case ONE_TRACK: { menuItemId = R.id.repeat_mode_single; break; }
				}
				MenuItem subMenuItem = subMenu.findItem(menuItemId);
				if (subMenuItem != null) {
					subMenuItem.setChecked(true);
				}
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}	

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = false;
		switch (item.getItemId()) {
			case R.id.goto_current_track: {
				// Scrolls to the service's current index, valid only while the service plays this
				// playlist and has a track selected.
				if (isPlaylistPlaying() && audioService.getPlaylist().getCurrentIndex() != -1) {
					layoutManager.scrollToPosition(audioService.getPlaylist().getCurrentIndex());
				}
				else {
					CharSequence text = getResources().getString(R.string.no_current_track);
					Toast toast = Toast.makeText(this, text, Toast.LENGTH_LONG);
					toast.show();
				}
				handled = true;
				break;
			}
			case R.id.repeat_mode_off:{
				if (playlist != null) {
					applyRepeatMode(Playlist.RepeatMode.OFF, null);
					handled = true;
				}
				break;
			}
			case R.id.repeat_mode_all: {
				if (playlist != null) {
					applyRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					handled = true;
				}
				break;
			}
			case R.id.repeat_mode_single: {
				if (playlist != null) {
					applyRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					handled = true;
				}
				break;
			}
			case R.id.shuffle_mode_off: {
				applyShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				break;
			}
			case R.id.shuffle_mode_on: {
				applyShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				break;
			}
			case R.id.share: {
				// Builds share text from the service's now-playing text unless that is the
				// no_track placeholder, then appends a shareable URI after a space. Without a
				// service track it describes the local current item. An empty result falls back to
				// the generic label. For example, text "Track A" with a shareable uri "u" becomes
				// the listening_to string for "Track A" followed by " u".
				String message = "";
				if (audioService != null && audioService.hasTrack()) {
					String nowPlaying = audioService.getNowPlayingText();
					if (nowPlaying != null && nowPlaying.length() > 0 && !nowPlaying.equals(getString(R.string.no_track))) {
						message = getString(R.string.listening_to, nowPlaying);
					}
					AudioItem currentItem = audioService.getCurrentItem();
					if (currentItem != null && currentItem.hasShareableUri()) {
						if (message.length() > 0) {
							message = message + " ";
						}
						message = message + currentItem.uri;
					}
				}
				else if (playlist != null && playlist.getCurrentIndex() != -1) {
					message = getNowPlayingText(playlist.getCurrentItem());
				}

				// If a message could not be obtained, get a generic one
				if (message == null || message.length() == 0) {
					message = getString(R.string.listening_to, PlaybackLabels.getLabel(this, playingIndex));
				}

				// Share a message about what is currently playing.
				Intent intent = new Intent(Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(Intent.EXTRA_TEXT, message);
				startActivity(intent);
				handled = true;
				break;
			}
			case R.id.refresh: {
				// Scroll and track are saved first, so refreshPlaylistAdapter can restore the
				// position once the expanded playlist arrives.
				savePlaylistState();

				expandPlaylist();
				getEventName();
				getString(R.string.Audio39383_activity_title);
				Analytics.logEvent("Audio", "Refresh", "Audio39383");
				Analytics.logDetail("Audio", "Refresh", null);
				handled = true;
				break;
			}
			case R.id.stop: {				
				// The stop intent is sent only when the service is bound, but the item always
				// counts as handled.
				if (audioService != null) {
					Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
				}
				handled = true;
				break;
			}
		}

		return handled || super.onOptionsItemSelected(item);
	}

	/**
	 * @return Whether the audio service is playing the playlist shown by this activity.
	 */
	private boolean isPlaylistPlaying() {

		return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
	}

	@Override
	public final void onCreateItemContextMenu(ContextMenu menu, int position) {
		if (playlist !=  null) {
			if (!playlist.isValidIndex(position)) {
				return;
			}

			AudioItem track = playlist.getItem(position);
			if (track != null) {
				// Add a menu item for showing track info at GROUP=6, ITEM=index, ORDER=0
				menu.setHeaderTitle(track.title);
				menu.add(6, position, 0, R.string.audio_context_menu_track_info);
			}
			else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			if (ringtoneMenuEnabled && hasTelephony()) {
				menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
			}
			if (notificationMenuEnabled) {
				menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
			}
			if (alarmMenuEnabled) {
				menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
			}
			if (shareMenuEnabled) {
				menu.add(4, position, 0, R.string.audio_context_menu_share);
			}
		}
	}
	
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		int position = item.getItemId();
		if (position == -1) {
			return super.onContextItemSelected(item);
		}
		
		switch (item.getGroupId()) {

			case 1: {	// Set as ringtone
				if (ringtoneMenuEnabled) {
					if (canWriteSettings()) {
						checkStoragePermission(1, position);
					}
					else {
						checkWriteSettingsPermission(1, position);
					}
				}
				break;
			}
			case 2: {	// Set as notification sound
				if (notificationMenuEnabled) {
					if (canWriteSettings()) {
						checkStoragePermission(2, position);
					}
					else {
						checkWriteSettingsPermission(2, position);
					}
				}
				break;
			}
			case 3: {	// Set as alarm sound
				if (alarmMenuEnabled) {
					if (canWriteSettings()) {
						checkStoragePermission(3, position);
					}
					else {
						checkWriteSettingsPermission(3, position);
					}
				}
				break;
			}
			case 4: {	// Share
				if (shareMenuEnabled) {
					Intent shareIntent = null;
					if (playlist != null) {
						AudioItem track = playlist.getItem(position);
						if (track != null) {
							String message = getNowPlayingText(track);

							// If a message could not be obtained, get a generic one
							if (message == null || message.length() == 0) {
								message = getString(R.string.listening_to, PlaybackLabels.getLabel(this, playingIndex));
							}

							// Share a message about the selected track.
							shareIntent = new Intent(Intent.ACTION_SEND);
							shareIntent.setType("text/plain");
							shareIntent.putExtra(Intent.EXTRA_TEXT, message);
						}
						else {
							Toast toast = Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG);
							toast.show();
						}
					}
					else {
						Toast toast = Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG);
						toast.show();
					}
					if (shareIntent != null) {
						startActivity(shareIntent);
					}
				}
				break;
			}
			case 6: {	// Show track info
				if (playlist != null) {
					AudioItem track = playlist.getItem(position);
					if (track != null) {
						track.type.isLiveStream();
						// Set before showDialog(3) because onPrepareDialog(3) reads it to start
						// the fetch.
						pendingTrack = track;

						// Show the "Getting track info..." dialog.
						showDialog(3);
					}
				}
				
				break;
			}
			case 11: {	// Download, then play
				// Download-then-play applies only to downloadable, non-live tracks. A play intent,
				// carrying the track index, playlist id, manager prefix, title, and a
				// PendingIntent that reloads the saved playlist, is wrapped in its own
				// PendingIntent. The cache service fires it once the download completes. Both
				// request codes come from IdGenerator.next, so these PendingIntents are not
				// matched to earlier ones with other extras.
				if (playlist != null) {
					AudioItem track = playlist.getItem(position);
					if (track != null) {
						if (track.isDownloadable()) {
							boolean isStreaming = track.type.isLiveStream();
							if (!isStreaming) {
								final int INDIVIDUALLY_REQUEST_CODE = IdGenerator.next();
								Playlist currentPlaylist = playlist;
								final String selectedTrackName = track.title;
								Intent intent = new Intent("com.dalvitix.dev10.englishaudiobiblecev.audio.action.PLAY", null, this, AudioService.class);
								intent.putExtra("com.dalvitix.dev10.englishaudiobiblecev.extra.TRACK_INDEX", position);
								intent.putExtra("com.dalvitix.dev10.englishaudiobiblecev.extra.PLAYER_TYPE", 0);
								if (currentPlaylist != null) {
									intent.putExtra("com.dalvitix.dev10.englishaudiobiblecev.extra.PLAYLIST_ID", currentPlaylist.id);
								}
								intent.putExtra("com.dalvitix.dev10.englishaudiobiblecev.extra.PLAYLIST_MANAGER_PREFIX", Audio39383_PlaylistManager.getActionPrefix());
								if (selectedTrackName != null && !selectedTrackName.isEmpty()) {
									intent.putExtra("com.dalvitix.dev10.englishaudiobiblecev.extra.TITLE", selectedTrackName);
								}
								Intent loadIntent = Audio39383_PlaylistManager.createLoadIntent(this, "Audio39383_playlist.json");
								intent.putExtra("com.dalvitix.dev10.englishaudiobiblecev.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
								PendingIntent pendingIntent = PendingIntent.getService(this, INDIVIDUALLY_REQUEST_CODE, intent, 0);
								if (pendingIntent != null) {
									// A bound cache service is called directly; otherwise the same
									// request goes out as a DOWNLOAD intent with AUTOPLAY set.
									if (audioCacheService != null) {
										audioCacheService.downloadFile(track.uri, false, true, pendingIntent);
									}
									else {
										intent = new Intent("com.dalvitix.dev10.englishaudiobiblecev.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
										intent.putExtra("com.dalvitix.dev10.englishaudiobiblecev.extra.FROM_URI", track.uri);
										intent.putExtra("com.dalvitix.dev10.englishaudiobiblecev.extra.AUTOPLAY", true);
										intent.putExtra("com.dalvitix.dev10.englishaudiobiblecev.extra.AUTOPLAY_INTENT", pendingIntent);
										startService(intent);
									}								
									
									getEventName();
									getString(R.string.Audio39383_activity_title);
									Analytics.logEvent("Audio", "Play", "Audio39383");
								}
								else {
									Toast toast = Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG);
									toast.show();
								}
							}
						}
					}
				}
				break;
			}
			case 12: {	// Download/Queue
				// Queues a download without autoplay, using the same bound-or-intent fallback.
				if (playlist != null) {
					AudioItem track = playlist.getItem(position);
					if (track != null) {
						if (track.isDownloadable()) {
							boolean isStreaming = track.type.isLiveStream();
							if (!isStreaming) {
								if (audioCacheService != null) {
									audioCacheService.downloadFile(track.uri);
								}
								else {
									Intent intent = new Intent("com.dalvitix.dev10.englishaudiobiblecev.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
									intent.putExtra("com.dalvitix.dev10.englishaudiobiblecev.extra.FROM_URI", track.uri);
									intent.putExtra("com.dalvitix.dev10.englishaudiobiblecev.extra.AUTOPLAY", false);
									startService(intent);
								}
							}
						}
					}
				}
			break;
			}
			case 13: {	// Stop/Cancel download
				// Cancelling needs the bound cache service; there is no intent fallback.
				if (playlist != null) {
					if (audioCacheService != null) {
						AudioItem track = playlist.getItem(position);
						if (track != null) {
							audioCacheService.cancelDownload(track.uri);
						}
					}
				}
			break;
			}
			case 14: {
				playTrackAt(position);
				getEventName();
				getString(R.string.Audio39383_activity_title);
				Analytics.logEvent("Audio", "Play", "Audio39383");
				break;
			}
			case 15: {
				playTrackAt(position);
				getEventName();
				getString(R.string.Audio39383_activity_title);
				Analytics.logEvent("Audio", "Play", "Audio39383");
				break;
			}
			case 16: {	// Pause
				// Pauses only when the row is the current track of the playlist the service plays;
				// other rows are ignored.
				if (audioService != null && playlist != null) {
					if (playlist.isSamePlaylist(audioService.getPlaylist())) {
						// If the selected item is the current one
						if (playlist.isCurrentIndex(position)) {
							audioService.retryCount = 0;
							audioService.setAutoPlay(false);
							Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
							startService(intent);
						}
					}
				}
				break;
			}
			case 17: {	// Stop
				if (audioService != null && playlist != null) {
					if (playlist.isSamePlaylist(audioService.getPlaylist())) {
						// If the selected item is the current one
						if (playlist.isCurrentIndex(position)) {
							audioService.retryCount = 0;
							audioService.setAutoPlay(false);
							Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
							startService(intent);
						}
					}
				}
				break;
			}
			case 18: {	// Rewind
				// Rewinds to zero when the row is the one playing. Otherwise it only resets the
				// stored progress, which needs the cache service. The rows redraw when either path
				// changed something.
				if (audioService != null && playlist != null) {
					boolean cacheChanged = false;
					// If the selected item is the current one on the playing list
					if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
						audioService.retryCount = 0;
						audioService.setAutoPlay(false);
						audioService.seekTo(0);
						if (audioCacheService != null) {
							audioCacheService.setProgress(playlist.getUri(position), 0);
						}
						cacheChanged = true;
					}
					else if (audioCacheService != null) {
						audioCacheService.setProgress(playlist.getUri(position), 0);
						cacheChanged = true;
					}
					if (cacheChanged) {
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
				}
				break;
			}
			case 19: {	// Delete
				// Deletes the cached file, directly or through a DELETE intent.
				if (playlist != null) {
					AudioItem track = playlist.getItem(position);
					if (track != null) {
						if (audioCacheService != null) {
							audioCacheService.deleteFile(track.uri);
						}
						else {
							Intent intent = new Intent("com.dalvitix.dev10.englishaudiobiblecev.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.dalvitix.dev10.englishaudiobiblecev.extra.FROM_URI", track.uri);
							startService(intent);
						}
					}
				}
				break;
			}
			default: {
				return super.onContextItemSelected(item);
			}
		}
		return true;
	}

	/**
	 * Check if we have permission to write to the filesystem, and if not, request it.
	 */
	private void checkStoragePermission(final int type, int index) {
		pendingPermissionType = type;
		pendingPermissionIndex = index;
		
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {

			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

				DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch (which){
							case DialogInterface.BUTTON_POSITIVE: {
								// Send the actual request.
								ActivityCompat.requestPermissions(Audio39383.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingPermissionType);
								break;
							}

							case DialogInterface.BUTTON_NEGATIVE: {
								pendingPermissionType = -1;
								pendingPermissionIndex = -1;
								break;
							}
							default: {
								pendingPermissionType = -1;
								pendingPermissionIndex = -1;
								break;
							}
						}
					}
				};

				DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						pendingPermissionType = -1;
						pendingPermissionIndex = -1;
					}
				};

				// Explain first.
				String message = getString(R.string.file_save_permission_request);
				showConfirmDialog(message, dialogClickListener, cancelListener);
			}
			else {
				// No explanation needed - send the request up front.
				ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, type);
			}
		}
		else {
			switch (type) {
				case 1: {
					setAsSound(pendingPermissionIndex, RingtoneManager.TYPE_RINGTONE);
					break;
				}
				case 2: {
					setAsSound(pendingPermissionIndex, RingtoneManager.TYPE_NOTIFICATION);
					break;
				}
				case 3: {
					setAsSound(pendingPermissionIndex, RingtoneManager.TYPE_ALARM);
					break;
				}
			}
			pendingPermissionType = -1;
			pendingPermissionIndex = -1;
		}
	}

	/**
	 * Both buttons share one listener, which tells them apart by the which argument; dismissing
	 * the dialog another way runs cancelListener.
	 */
	private void showConfirmDialog(String message, DialogInterface.OnClickListener dialogClickListener, DialogInterface.OnCancelListener cancelListener) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);

		builder.setMessage(message)
				.setPositiveButton(android.R.string.ok, dialogClickListener).setNegativeButton(android.R.string.cancel, dialogClickListener)
				.setOnCancelListener(cancelListener);
		builder.create().show();
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
		switch (requestCode) {
			case 1: {
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsSound(pendingPermissionIndex, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			}
			case 2: {
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsSound(pendingPermissionIndex, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			}
			case 3: {
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsSound(pendingPermissionIndex, RingtoneManager.TYPE_ALARM);
				}
				break;
			}
			default: {
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
			}
		}
		pendingPermissionType = -1;
		pendingPermissionIndex = -1;
	}

	/**
	 * Explains the need first, then opens the system write-settings screen for this package with
	 * request code 50. onActivityResult resumes the pending action from there.
	 */
	private void checkWriteSettingsPermission(final int type, int index) {
		pendingPermissionType = type;
		pendingPermissionIndex = index;

		DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				switch (which){
					case DialogInterface.BUTTON_POSITIVE:
						// Open the system screen for granting the write settings permission.
						Intent manageIntent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
						manageIntent.setData(Uri.parse("package:com.dalvitix.dev10.englishaudiobiblecev"));
						startActivityForResult(manageIntent, 50);
						break;
					case DialogInterface.BUTTON_NEGATIVE:
						pendingPermissionType = -1;
						pendingPermissionIndex = -1;
						break;
					default:
						pendingPermissionType = -1;
						pendingPermissionIndex = -1;
						break;
				}
			}
		};

		DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				pendingPermissionType = -1;
				pendingPermissionIndex = -1;
			}
		};

		String message = getString(R.string.write_settings_permission_request);
		showConfirmDialog(message, dialogClickListener, cancelListener);
	}

	private boolean canWriteSettings() {
		// Android 6.0 (API 23) made write-settings a per-app grant checked at runtime; older
		// versions need no check.
		if (Build.VERSION.SDK_INT >= 23) {
			return Settings.System.canWrite(this);
		}
		return true;
	}

	/**
	 * The fetch fields are cleared on the calling thread, and the dialog work is posted to
	 * handler. Stream metadata, unless it is the empty sentinel, adds the current song to the
	 * title and builds status, listener, peak, max and bitrate lines. Artist, album and year are
	 * emptied because streams give none here. Analytics records whether the track URL differs from
	 * the last failed one.
	 */
	private void showTrackInfo(final AudioItem track, final StreamMetadata shoutcastMetadata) {
		trackInfoTask = null;
		pendingTrack = null;

		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public final void run() {

					// Close the "Getting track info..." dialog.
					removeDialog(3);

					String nl = System.getProperty("line.separator");
					String description = "";

					// StreamMetadata.empty() is a sentinel compared by reference, meaning "no
					// stream data". It takes the plain-title branch.
					if (shoutcastMetadata != null && shoutcastMetadata != StreamMetadata.empty()) {
						if (shoutcastMetadata.getSongTitle().length() > 0) {
							trackInfoTitle = track.title + nl + nl + shoutcastMetadata.getSongTitle();
						}
						else {
							trackInfoTitle = track.title;
						}

						// A nonzero status reads as online; zero reads as offline.
						description += getString(shoutcastMetadata.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline);
						description += nl + getString(R.string.metadata_current_listeners, shoutcastMetadata.currentListeners, shoutcastMetadata.uniqueListeners);
						description += nl + getString(R.string.metadata_peak_listeners, shoutcastMetadata.peakListeners);
						description += nl + getString(R.string.metadata_max_listeners, shoutcastMetadata.maxListeners);
						description += nl + getString(R.string.metadata_bitrate, shoutcastMetadata.bitrate);

						trackInfoShoutcast = description;
					}
					else {
						trackInfoTitle = track.title;
						trackInfoShoutcast = "";
					}
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = track.description;
					trackInfoScrollY = 0;

					// Update the field that specifies whether the dialog is displayed or not
					showingTrackInfo = true;

					// Display the dialog.
					showDialog(2);

					if (isNewTrackInfo(track.uri)) {
						Analytics.logDetail("Audio", "Show Track Info", "Valid 7.html");
					}
					else {
						Analytics.logDetail("Audio", "Show Track Info", "Invalid 7.html");
					}				
				}
			});
		}	
	}
	
	/**
	 * False for a null URL or one equal to the last failed URL. For example, with lastInvalidHtml
	 * "x" and uri "x", onPrepareDialog shows empty metadata instead of fetching again.
	 */
	private boolean isNewTrackInfo(String trackUrl) {
		return trackUrl != null && ! trackUrl.equals(lastInvalidHtml);
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;

		switch (id) {
			case 2: {
				LayoutInflater layoutInflater = LayoutInflater.from(this);
				trackInfoView = layoutInflater.inflate(R.layout.audio_track_info, null);

				AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
				alertDialogBuilder.setTitle(R.string.track_info_dialog_title);
				alertDialogBuilder.setView(trackInfoView);
				alertDialogBuilder.setPositiveButton(android.R.string.ok,
					new DialogInterface.OnClickListener() {

						@Override
						public final void onClick(final DialogInterface dialog, final int id) {
							showingTrackInfo = false;
						}
					});

				alertDialogBuilder.setOnCancelListener(
					new DialogInterface.OnCancelListener() {
						@Override
						public final void onCancel(final DialogInterface dialog) {
							showingTrackInfo = false;
						}
					});

				dialog = alertDialogBuilder.create();
				break;
			}
			case 3: {
				ProgressDialog retrieveDialog = new ProgressDialog(this);
				dialog = retrieveDialog;

				// Set the message of the Dialog window
				retrieveDialog.setMessage(getString(R.string.getting_track_info));
				retrieveDialog.setIndeterminate(true);

				// Cancel the track info task when the dialog is cancelled.
				retrieveDialog.setOnCancelListener(
					new DialogInterface.OnCancelListener() {
						@Override
						public final void onCancel(final DialogInterface dialog) {

							// Nothing happens on cancel unless a fetch is running. Otherwise
							// removeDialog discards the instance so the next showDialog(3) builds
							// a fresh one.
							if (trackInfoTask != null) {
								trackInfoTask.cancel(true);
								trackInfoTask = null;
								pendingTrack = null;
								removeDialog(3);
							}
						}
					}
				);
				break;
			}
			default: {
				dialog = super.onCreateDialog(id);
				break;
			}
		}
		return dialog;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dlg) {

		super.onPrepareDialog(id, dlg);

		if (id == 2) {
			if (showingTrackInfo == true && trackInfoView != null) {

				// Set title text.
				TextView titleText = (TextView)trackInfoView.findViewById(R.id.title_text);
				if (titleText != null) {
					if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
						titleText.setText(trackInfoTitle);
					}
					else {
						titleText.setText(getString(R.string.track_has_no_title));
					}
				}
				// Set artist text. If there is no artist text, hide the artist header.
				View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
				View artistLine = trackInfoView.findViewById(R.id.artist_line);
				TextView artistText = (TextView)trackInfoView.findViewById(R.id.artist_text);		
				if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
					if (artistHeading != null) {
						artistHeading.setVisibility(View.VISIBLE);
					}
					if (artistLine != null) {
						artistLine.setVisibility(View.VISIBLE);
					}
					if (artistText != null) {
						artistText.setText(trackInfoArtist);
						artistText.setVisibility(View.VISIBLE);
					}
				}
				else {
					if (artistHeading != null) {
						artistHeading.setVisibility(View.GONE);
					}
					if (artistLine != null) {
						artistLine.setVisibility(View.GONE);
					}
					if (artistText != null) {
						artistText.setVisibility(View.GONE);
					}
				}
				// Set album text. If there is no album text, hide the album header.
				View albumHeading = trackInfoView.findViewById(R.id.album_heading);
				View albumLine = trackInfoView.findViewById(R.id.album_line);
				TextView albumText = (TextView)trackInfoView.findViewById(R.id.album_text);
				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
					if (albumHeading != null) {
						albumHeading.setVisibility(View.VISIBLE);
					}
					if (albumLine != null) {
						albumLine.setVisibility(View.VISIBLE);
					}
					if (albumText != null) {
						albumText.setText(trackInfoAlbum);
						albumText.setVisibility(View.VISIBLE);
					}
				}
				else {
					if (albumHeading != null) {
						albumHeading.setVisibility(View.GONE);
					}
					if (albumLine != null) {
						albumLine.setVisibility(View.GONE);
					}
					if (albumText != null) {
						albumText.setVisibility(View.GONE);
					}
				}
				// Set year text. If there is no year text, hide the year header.
				View yearHeading = trackInfoView.findViewById(R.id.year_heading);
				View yearLine = trackInfoView.findViewById(R.id.year_line);
				TextView yearText = (TextView)trackInfoView.findViewById(R.id.year_text);
				if (trackInfoYear != null && trackInfoYear.length() > 0) {
					if (yearHeading != null) {
						yearHeading.setVisibility(View.VISIBLE);
					}
					if (yearLine != null) {
						yearLine.setVisibility(View.VISIBLE);
					}
					if (yearText != null) {
						yearText.setText(trackInfoYear);
						yearText.setVisibility(View.VISIBLE);
					}
				}
				else {
					if (yearHeading != null) {
						yearHeading.setVisibility(View.GONE);
					}
					if (yearLine != null) {
						yearLine.setVisibility(View.GONE);
					}
					if (yearText != null) {
						yearText.setVisibility(View.GONE);
					}
				}

				// Set shoutcast text. If there is no shoutcast text, hide the shoutcast header.
				View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
				View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
				TextView shoutcastText = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
					if (shoutcastHeading != null) {
						shoutcastHeading.setVisibility(View.VISIBLE);
					}
					if (shoutcastLine != null) {
						shoutcastLine.setVisibility(View.VISIBLE);
					}
					if (shoutcastText != null) {
						shoutcastText.setText(trackInfoShoutcast);
						shoutcastText.setVisibility(View.VISIBLE);
					}
				}
				else {
					if (shoutcastHeading != null) {
						shoutcastHeading.setVisibility(View.GONE);
					}
					if (shoutcastLine != null) {
						shoutcastLine.setVisibility(View.GONE);
					}
					if (shoutcastText != null) {
						shoutcastText.setVisibility(View.GONE);
					}
				}

				// Set description text. If there is no description text, hide the description header.
				View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
				View descriptionLine = trackInfoView.findViewById(R.id.description_line);
				TextView descriptionText = (TextView)trackInfoView.findViewById(R.id.description_text);
				if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
					if (descriptionHeading != null) {
						descriptionHeading.setVisibility(View.VISIBLE);
					}
					if (descriptionLine != null) {
						descriptionLine.setVisibility(View.VISIBLE);
					}
					if (descriptionText != null) {
						descriptionText.setText(trackInfoDescription);
						descriptionText.setVisibility(View.VISIBLE);

						// Restore the scroll position once the view has been laid out.
						final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null) {
							scrollView.post(new Runnable() {
								@Override
								public void run() {
									scrollView.scrollTo(0, trackInfoScrollY);
								}
							});
						}
					}
				}
				else {
					if (descriptionHeading != null) {
						descriptionHeading.setVisibility(View.GONE);
					}
					if (descriptionLine != null) {
						descriptionLine.setVisibility(View.GONE);
					}
					if (descriptionText != null) {
						descriptionText.setVisibility(View.GONE);
					}
				}
			}
		}
		else if (id == 3) {
			// Chooses the fetch. A new live stream goes to MediaLoader. A stream whose URL last
			// failed shows empty metadata at once. An asset is read through an
			// AssetFileDescriptor, and other tracks go to RemoteMetadataTask. With no pending
			// track an error runnable is posted instead.
			final AudioItem track = pendingTrack;
			if (track != null) {
				final boolean isStreaming = track.type.isLiveStream();
				if (isStreaming) {
					if (isNewTrackInfo(track.uri)) {
						pendingTrack = track;

						final MediaLoader.LoadCallback trackInfoListener = new TrackLoadCallback(this, track);
						MediaLoader task = new MediaLoader(trackInfoListener);

						trackInfoTask = task;
						task.execute(track.uri);
					}
					else {
						showTrackInfo(track, StreamMetadata.empty());
					}
				}
				else {
					pendingTrack = track;

					final MetadataCallback trackInfoListener = new TrackMetadataCallback(this, track);

					if (track.isAsset()) {
						AssetTrackInfoTask task = new AssetTrackInfoTask(trackInfoListener);
						trackInfoTask = task;

						try {

							// The asset path gets the playlist folder prepended when set. For
							// example, folder "audio" and uri "a.mp3" open "audio/a.mp3".
							String fileName  = track.uri;

							// If a folder is specified, prepend it to the filename to produce an asset path.
							String assetFolder = playlist != null ? playlist.folder : null;
							if (assetFolder != null && ! "".equals(assetFolder)) {
								fileName = assetFolder + "/" + fileName;
							}

							AssetFileDescriptor fd = getAssets().openFd(fileName);

							task.execute(fd);
						}
						catch (IOException e) {
							e.printStackTrace();

							// When opening the asset fails, the fetch state is cleared and an
							// empty-info runnable is posted in place of metadata.
							trackInfoTask = null;
							pendingTrack = null;

							if (handler != null) {
								handler.post(
									new EmptyTrackInfoRunnable(this, track)
								);
							}
						}
					}
					else {
						RemoteMetadataTask task = new RemoteMetadataTask(trackInfoListener);
						trackInfoTask = task;
						task.execute(track.uri);
					}
				}
			}
			else {
				// Without a pending track, for example after the process was restored without it,
				// the progress dialog is closed and a toast says so.
				if (handler != null) {
					handler.post(
						new TrackInfoErrorRunnable(this)
					);
				}

				Analytics.logDetail("Audio", "Show Track Info", "Error (AudioItem null)");
			}
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
			case 50: {
				if (canWriteSettings()) {
					if (pendingPermissionType != -1 && pendingPermissionIndex != -1) {
						checkStoragePermission(pendingPermissionType, pendingPermissionIndex);
					}
				}
				else {
					pendingPermissionType = -1;
					pendingPermissionIndex = -1;
				}
				break;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * With no TelephonyManager the device is assumed to have telephony. Otherwise the phone type
	 * must not be PHONE_TYPE_NONE, which rules out, for example, a Wi-Fi-only tablet.
	 */
	private boolean hasTelephony() {
		TelephonyManager telephonyManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
		int phoneType = telephonyManager != null ? telephonyManager.getPhoneType() : TelephonyManager.PHONE_TYPE_NONE;
		return telephonyManager == null || phoneType != TelephonyManager.PHONE_TYPE_NONE;
	}
	
	/**
	 * Starts SetRingtoneService with the item, playlist folder and sound type only when external
	 * storage is mounted and the index is valid. The track must not be a live stream, and a
	 * ringtone also needs telephony. Each failed check shows its own toast instead.
	 */
	private void setAsSound(int position, int ringtoneType) {
		String ringtoneLocation = Environment.getExternalStorageState();

		// Queue up a set ringtone task.
		if (Environment.MEDIA_MOUNTED.equals(ringtoneLocation)) {
			if (playlist != null) {
				AudioItem item = playlist.isValidIndex(position) ? (AudioItem) playlist.getItem(position) : null;
				if (item != null) {
					boolean isStreaming = item.type.isLiveStream();
					if (!isStreaming) {
						if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
							Toast toast = Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG);
							toast.show();
						}
						else {
							Intent intent = new Intent(this, SetRingtoneService.class);
							intent.putExtra("com.dalvitix.dev10.englishaudiobiblecev.SetRingtoneService.AUDIO_ITEM", item);
							intent.putExtra("com.dalvitix.dev10.englishaudiobiblecev.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
							intent.putExtra("com.dalvitix.dev10.englishaudiobiblecev.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
							startService(intent);
						}
					}
					else {
						String message = getString(R.string.unable_to_set_live_stream, getSoundTypeName(ringtoneType));
						Toast toast = Toast.makeText(this, message, Toast.LENGTH_LONG);
						toast.show();
					}
				}
				else {
					Toast toast = Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG);
					toast.show();			
				}
			}
			else {
				Toast toast = Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG);
				toast.show();
			}
		}
		else {
			String message = getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(ringtoneType));
			Toast toast = Toast.makeText(this, message, Toast.LENGTH_LONG);
			toast.show();
		}		
	}
	
	/**
	 * Only the three RingtoneManager types handled here are accepted; any other value throws
	 * IllegalArgumentException.
	 */
	private String getSoundTypeName(int ringtoneType) {
		switch (ringtoneType) {
			case RingtoneManager.TYPE_RINGTONE: {
				return getString(R.string.ringtone);
			}
			case RingtoneManager.TYPE_NOTIFICATION: {
				return getString(R.string.notification_sound);
			}
			case RingtoneManager.TYPE_ALARM: {
				return getString(R.string.alarm_sound);
			}
		}
		throw new IllegalArgumentException("Invalid type: " + ringtoneType);
	}
	
	/**
	 * Uses the title, or the URI when the title is empty. Detail text is added only after a real
	 * title: album, artist and year in that order, joined by ", " and wrapped in parentheses, then
	 * a shareable URI after a single space. For example, title "T", artist "B" and year "Y" give
	 * "T (B, Y)". A null track yields listening_to with an empty name.
	 */
	private String getNowPlayingText(AudioItem track) {
		String messageTrackName = "";
		if (track != null) {
			messageTrackName = track.title;
			if (messageTrackName == null || messageTrackName.length() == 0) {
				messageTrackName = track.uri;
				if (messageTrackName == null || messageTrackName.length() == 0) {
					messageTrackName = "";
				}
				else {
					messageTrackName = track.uri;
				}
			}
			else {
				final String NEW_LINE = " ";
				String album = track.album;
				String artist = track.artist;
				String year = track.year;
				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasYear = year != null && year.length() > 0;
				if (hasAlbum || hasArtist || hasYear) {
					messageTrackName += " (";
					if (hasAlbum) {
						messageTrackName += album;
						if (hasArtist) {
							messageTrackName += ", " + artist;
						}
						if (hasYear) {
							messageTrackName += ", " + year;
						}
					}
					else if (hasArtist) {
						messageTrackName += artist;
						if (hasYear) {
							messageTrackName += ", " + year;
						}
					}
					else if (hasYear) {
						messageTrackName += year;
					}
					messageTrackName += ")";
				}

				// Append the URL if the item's address should be shared.
				if (track.hasShareableUri()) {
					if (messageTrackName.length() > 0) {
						messageTrackName += NEW_LINE;
					}
					messageTrackName += track.uri;
				}

			}
		}

		return getString(R.string.listening_to, messageTrackName);
	}
	
	@Override
	public void onClick(View view) {
		if (view == null) {
			return;
		}
		
		final int id = view.getId();
		
		// Respond to a user click by starting the audio service.
		if (id == R.id.play) {
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.retryCount = 0;
				Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				intent.putExtra("com.dalvitix.dev10.englishaudiobiblecev.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
				intent.putExtra("com.dalvitix.dev10.englishaudiobiblecev.extra.PLAYER_TYPE", 0);
				startService(intent);
				getEventName();
				getString(R.string.Audio39383_activity_title);
				Analytics.logEvent("Audio", "Play", "Audio39383");
			}
		}
		else if (id == R.id.pause) {
			if (audioService != null) {
				Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
				startService(intent);
			}
		}
		else if (id == R.id.stop) {
			if (audioService != null) {
				Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
				startService(intent);
			}
		}
		else if (id == R.id.prev) {
			if (isPlaylistPlaying()) {
				Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
				startService(intent);
			}
			else {
				if (playlist != null) {
					playlist.previous();
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
				else {
					Toast toast = Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG);
					toast.show();
				}
			}
		}
		else if (id == R.id.next) {
			if (isPlaylistPlaying()) {
				Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
				startService(intent);
			}
			else {
				if (playlist != null) {
					playlist.next(Playlist.AdvanceReason.MANUAL);
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
				else {
					Toast toast = Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG);
					toast.show();
				}
			}
		}

		else if (id == R.id.indicator_shuffle) {
			// Toggle shuffle mode
			Playlist.ShuffleMode shuffleMode = getShuffleMode();
			if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
				applyShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
			}
			else {
				applyShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
			}
		}
		else if (id == R.id.indicator_repeat) {
			// Cycle through the repeat modes
			Playlist.RepeatMode repeatMode = getRepeatMode();
			switch (repeatMode) {
				case OFF: { applyRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song)); break; }
				case ONE_TRACK: { applyRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs)); break; }
				case ALL_TRACKS: { applyRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off)); break; }
			}
		}
	}

	/**
	 * Expands the refresh item's action view when the menu exists; otherwise it leaves a request
	 * that onCreateOptionsMenu fulfills.
	 */
	private void showRefreshSpinner() {
		if (refreshMenuItem != null) {
			MenuItemCompat.expandActionView(refreshMenuItem);
			startProgressWhenReady = false;
		}
		else {
			startProgressWhenReady = true;
		}
	}

	/**
	 * Always clears the deferred request, even when no menu item exists yet.
	 */
	private void hideRefreshSpinner() {
		if (refreshMenuItem != null) {
			MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		startProgressWhenReady = false;
	}

	/**
	 * The seek bar is looked up on every call because onStop nulls it. Without the service playing
	 * this playlist, the controls reset to an idle placeholder state and the rows redraw.
	 * Otherwise the bar's max is the duration, the position and times come from the service, and
	 * the one-second progress loop starts while playing. The change listener is reattached on each
	 * call, and user drags seek only when this playlist is playing.
	 */
	private void updatePlaybackControls() {
		// Disable or enable controls based on whether this playlist is playing.

		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar == null) {
			return;
		}

		if (audioService == null || !isPlaylistPlaying()) {
			seekBar.setEnabled(false);
			seekBar.setProgress(0);
			setPlayPauseVisible(false);
			setCurrentTimeText("0:00");
			setTotalTimeText("0:00");

			setTitleText(getString(R.string.no_track));
			startTitleBlink();

			RecyclerView.Adapter adapter = recyclerView.getAdapter();
			if (adapter != null) {
				adapter.notifyDataSetChanged();
			}

			return;
		}

		seekBar.setEnabled(true);

		if (audioService.hasTrack()) {

			seekBar.setMax(audioService.getDuration());

			// The title is replaced only when no view is cached or it shows nothing or the
			// no_track placeholder, so newer text from NOW_PLAYING_TEXT_CHANGED is kept.
			if (titleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
				setTitleText(audioService.getNowPlayingText());
			}

			int position = audioService.getCurrentPosition();
			if (position != -1) {
				seekBar.setProgress(position);
				setCurrentTimeText(TimeFormatter.format(position));
			}
			else {
				seekBar.setProgress(0);
				setCurrentTimeText("0:00");
			}

			int duration = audioService.getDuration();
			// A duration of -1 means unknown and shows "0:00".
			if (duration != -1) {
				setTotalTimeText(TimeFormatter.format(duration));
			}
			else {
				setTotalTimeText("0:00");
			}

			// Keep the progress updated while playing.
			if (audioService.isPlaying()) {
				seekBar.postDelayed(progressUpdater, 1000);	
			}
		}
		else {
			seekBar.setProgress(0);
		}
		seekBar.setOnSeekBarChangeListener(
			new SeekBar.OnSeekBarChangeListener() {

				@Override
				public final void onProgressChanged(final SeekBar seekBar, final int progress, final boolean fromUser) {
					if (fromUser && audioService != null) {
						// Only seek the player if it's playing this playlist
						boolean audioIsOn = isPlaylistPlaying();
						if (audioIsOn) {
							audioService.seekTo(progress);
						}
						setCurrentTimeText(TimeFormatter.format(progress));
					}
				}

				@Override
				public final void onStartTrackingTouch(final SeekBar seekBar) {}

				@Override
				public final void onStopTrackingTouch(final SeekBar seekBar) {}			
			}
		);
		setPlayPauseVisible(audioService.isPlaying());
	}
	
	/**
	 * maxAge is in milliseconds; the manager replies with PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
	 */
	private void requestPlaylistLoad(long maxAge) {
		// Tell the playlist manager to load a playlist
		Intent intent = new Intent("com.dalvitix.dev10.englishaudiobiblecev.Audio39383.PlaylistManager.action.LOAD", null, this, Audio39383_PlaylistManager.class);
		intent.putExtra("com.dalvitix.dev10.englishaudiobiblecev.PlaylistManager.extra.FILENAME", "Audio39383_playlist.json");
		intent.putExtra("com.dalvitix.dev10.englishaudiobiblecev.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
		startService(intent);
	}

	/**
	 * The current playlist goes into the manager's static slot before the SAVE request starts, and
	 * PLAYLIST_SAVED acknowledges it.
	 */
	private void requestPlaylistSave() {
		// Tell the playlist manager to save the playlist
		Intent cacheIntent = new Intent("com.dalvitix.dev10.englishaudiobiblecev.Audio39383.PlaylistManager.action.SAVE", null, this, Audio39383_PlaylistManager.class);
		cacheIntent.putExtra("com.dalvitix.dev10.englishaudiobiblecev.PlaylistManager.extra.FILENAME", "Audio39383_playlist.json");
		Audio39383_PlaylistManager.setLoadedPlaylist(playlist);
		startService(cacheIntent);
	}
	
	/**
	 * @param show Whether to show the pause button instead of the play button, if this playlist is playing.
	 */
	private void setPlayPauseVisible(boolean show) {

		boolean modalPlayVisible = false;
		if (show && isPlaylistPlaying()) {
			modalPlayVisible = true;
		}
		if (playButton == null) {
			playButton = (ImageButton)findViewById(R.id.play);
		}
		if (playButton != null) {
			if (modalPlayVisible) {
				playButton.setVisibility(View.GONE);
			}
			else {
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (modalPlayVisible) {
				pauseButton.setVisibility(View.VISIBLE);
			}
			else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * SHUFFLE only retints the icon and keeps whichever drawable is set; other modes reset the
	 * default drawable with the inactive tint.
	 */
	private void updateShuffleIndicator(Playlist.ShuffleMode shuffleIndicatorMode) {
		ImageButton shuffleIndicator = (ImageButton)findViewById(R.id.indicator_shuffle);
		if (shuffleIndicator != null) {
			switch (shuffleIndicatorMode) {
				case SEQUENTIAL: {
					// Shuffle is off. Show the default drawable, but tint it inactive.
					shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					shuffleIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					break;
				}
				case SHUFFLE: {
					// Shuffle is on. Tint it active.
					shuffleIndicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
					break;
				}
				default: {
					shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					shuffleIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
				}
			}
		}
	}
	
	/**
	 * ONE_TRACK swaps in a different drawable. For ALL_TRACKS, the later setColorFilter replaces
	 * the colorPrimary filter, so the icon ends tinted with activeColor.
	 */
	private void updateRepeatIndicator(Playlist.RepeatMode repeatIndicatorMode) {
		ImageView repeatIndicator = (ImageView)findViewById(R.id.indicator_repeat);
		if (repeatIndicator != null) {
			switch (repeatIndicatorMode) {
				case OFF: {
					// Get the default drawable, and tint it inactive.
					repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					break;
				}
				case ONE_TRACK: {
					// Swap the image and tint the drawable to be active.
					repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					repeatIndicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
					break;
				}
				case ALL_TRACKS: {
					repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatIndicator.setColorFilter(ThemeUtils.getAttributeColor(this, R.attr.colorPrimary));
					repeatIndicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
					break;
				}
				default: {
					repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
				}
			}
		}
	}

	/**
	 * Reuses one Toast, so quick toggles replace the shown text instead of queuing many toasts.
	 */
	private void showToast(String text) {
		if (text != null && text.length() > 0) {
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null) {
				toast.setText(text);
				toast.show();
			}
		}
	}
	
	/**
	 * These setters cache their view on first lookup. setTitleText records statusText even when
	 * the view is missing, so the text can be saved and shown later.
	 */
	private void setTotalTimeText(String timeText) {
		if (totalTimeView == null) {
			totalTimeView = (TextView)findViewById(R.id.time_total);
		}
		if (totalTimeView != null) {
			totalTimeView.setText(timeText);
		}		
	}
	
	private void setCurrentTimeText(String timeText) {
		if (currentTimeView == null) {
			currentTimeView = (TextView)findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(timeText);
		}		
	}
	
	private void setTitleText(String titleText) {
		statusText = titleText;
		if (titleView == null) {
			titleView = (TextView)findViewById(R.id.track_title);
		}
		if (titleView != null) {
			titleView.setText(titleText);
		}		
	}

	// Stops the blinking and leaves the current time visible.
	private void startTitleBlink() {
		if (titleBlinker != null) {
			if (currentTimeView != null) {
				titleBlinker.stop();
				currentTimeView.setVisibility(View.VISIBLE);
			}
		}
	}

	// Hands a newly loaded playlist to the audio service, keeping the playing track selected where possible.
	private void syncServicePlaylist(Playlist loadedPlaylist) {
		if (audioService != null && loadedPlaylist != null) {
			Playlist audioPlaylist = audioService.getPlaylist();
			if (audioPlaylist != null) {
				Playlist.checkState();
				if (!audioPlaylist.matches(playlist)) {
					if (!audioPlaylist.isSamePlaylist(loadedPlaylist)) {
						return;
					}
					int trackIndex = audioPlaylist.getCurrentIndex();
					if (trackIndex == -1 || !AudioItem.areSame(audioPlaylist.getItem(trackIndex), audioService.getCurrentItem())) {
						// Look for the playing item in the loaded playlist.
						AudioItem currentItem = audioService.getCurrentItem();
						if (currentItem != null) {
							trackIndex = loadedPlaylist.indexOf(currentItem);
							if (trackIndex == -1) {
								trackIndex = loadedPlaylist.indexOfUri(currentItem.uri);
							}
						}
						else {
							trackIndex = -1;
						}
					}
					if (loadedPlaylist.isValidIndex(trackIndex)) {
						loadedPlaylist.setCurrentIndex(trackIndex);
					}
				}
				loadedPlaylist.playerState = audioService.getState();
			}
			audioService.setPlaylist(loadedPlaylist);
			audioService.retryCount = 0;
		}
	}
	
	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {

			final String action = intent.getAction();
			if ("com.dalvitix.dev10.englishaudiobiblecev.SetRingtoneService.RINGTONE_SET".equals(action)) {
			}
			else if ("com.dalvitix.dev10.englishaudiobiblecev.SetRingtoneService.ERROR".equals(action)) {
			}	
		}
	}

	/**
	 * Handles playlist-manager results. A load or expansion reapplies the stored repeat and
	 * shuffle modes so the file's modes do not override the user's choice. The result is synced to
	 * the service and shown, and the service is given the new playlist when it was playing this
	 * one or none. A failed load falls back to expansion. For errors, only ERROR_EXPANDING hides
	 * the spinner.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			if ("com.dalvitix.dev10.englishaudiobiblecev.Audio39383.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Whether the service is playing this activity's playlist, or none.
				boolean wasPlaying = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));

				// Save the current repeat and shuffle mode.
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();

				// wasPlaying is computed before playlist is replaced, because afterwards the
				// comparison would be against the new object. A null slot leaves everything as it
				// was.
				Playlist loadedPlaylist = Audio39383_PlaylistManager.getLoadedPlaylist();
				if (loadedPlaylist != null) {
					playlist = loadedPlaylist;

					// Apply the saved repeat and shuffle modes to the loaded playlist.
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					syncServicePlaylist(playlist);
					refreshPlaylistAdapter();
					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());

					// A freshly loaded playlist is saved back; the expanded branch skips this
					// because the manager saves after expanding.
					requestPlaylistSave();

					if (wasPlaying) {
						audioService.setPlaylist(playlist);
						audioService.retryCount = 0;
					}

					updatePlaybackControls();

					// If the playlist is playing and paused, blink the current time.
					if (audioService != null && isPlaylistPlaying()) {
						if (audioService.getState() == AudioService.PlaybackState.Paused) {
							if (titleBlinker != null) {
								titleBlinker.start();
							}
						}
					}					
				}
			}
			else if ("com.dalvitix.dev10.englishaudiobiblecev.Audio39383.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				expandPlaylist();
			}
			else if ("com.dalvitix.dev10.englishaudiobiblecev.Audio39383.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {

				// Whether the service is playing this activity's playlist, or none.
				boolean wasPlaying = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));

				// Save the current repeat and shuffle mode.
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();

				Playlist loadedPlaylist = Audio39383_PlaylistManager.getLoadedPlaylist();
				if (loadedPlaylist != null) {
					playlist = loadedPlaylist;

					// Apply the saved repeat and shuffle modes to the expanded playlist.
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					syncServicePlaylist(playlist);
					refreshPlaylistAdapter();
					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());

					if (wasPlaying) {
						audioService.setPlaylist(playlist);
						audioService.retryCount = 0;
					}
				}
				hideRefreshSpinner();
			}
			else if ("com.dalvitix.dev10.englishaudiobiblecev.Audio39383.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
				// Nothing to do
			}
			else if ("com.dalvitix.dev10.englishaudiobiblecev.Audio39383.PlaylistManager.broadcast.ERROR".equals(action)) {
				String statusString = intent.getStringExtra("com.dalvitix.dev10.englishaudiobiblecev.PlaylistManager.extra.STATUS");
				if (statusString != null) {
					// The STATUS extra must name a PlaylistStatus constant; valueOf throws
					// otherwise.
					PlaylistStatus status = PlaylistStatus.valueOf(statusString);

					// Hide the refresh spinner if expanding failed.
					switch (status) {
						case ERROR_SAVING:
							break;
						case ERROR_LOADING:
							break;
						case ERROR_EXPANDING:
							hideRefreshSpinner();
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
	 * Drops every broadcast unless the service plays this activity's playlist. STATE_CHANGED sets
	 * buttons, blinking, title and time by state, then redraws rows. The STATE extra must name a
	 * PlaybackState, since valueOf throws on null or unknown names. POSITION_CHANGED moves the
	 * seek bar. NOW_PLAYING_TEXT_CHANGED and ERROR update the title.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();

			// Ignore broadcasts unless the service is playing this activity's playlist.
			if (!isPlaylistPlaying()) {
				return;
			}

			if ("com.dalvitix.dev10.englishaudiobiblecev.broadcast.STATE_CHANGED".equals(action)) {
				final String playbackState = intent.getStringExtra("com.dalvitix.dev10.englishaudiobiblecev.extra.STATE");
				intent.getIntExtra("com.dalvitix.dev10.englishaudiobiblecev.extra.PLAYER_TYPE", 0);
				// Handle changes based on the state.
				AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(playbackState);
				switch (state) {
					case Playing:
						updatePlaybackControls();
						setPlayPauseVisible(true);
						startTitleBlink();
						break;

					case Paused:
						setPlayPauseVisible(false);

						if (titleBlinker != null) {
							titleBlinker.start();
						}
						break;

					case Preparing:
						if (audioService != null) {
							setTitleText(audioService.getNowPlayingText());
						}

						setPlayPauseVisible(true);
						startTitleBlink();
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTimeText("0:00");
						break;

					case Stopped:
						if (seekBar == null) {
							seekBar = (SeekBar) findViewById(R.id.seekbar);
						}
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTimeText("0:00");
						setPlayPauseVisible(false);
						startTitleBlink();
						if (statusText != null && ! statusText.equals(getString(R.string.no_track))) {
							// A real title is cleared to empty on stop; the no_track placeholder
							// is kept.
							setTitleText("");
						}
						break;
				}
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
			else if ("com.dalvitix.dev10.englishaudiobiblecev.broadcast.POSITION_CHANGED".equals(action)) {
				if (seekBar != null) {
					int seekPosition = intent.getIntExtra("com.dalvitix.dev10.englishaudiobiblecev.extra.SEEK_POSITION", 0);
					seekBar.setProgress(seekPosition);
					setCurrentTimeText(TimeFormatter.format(seekPosition));
				}
			}
			else if ("com.dalvitix.dev10.englishaudiobiblecev.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String nowPlayingText = intent.getStringExtra("com.dalvitix.dev10.englishaudiobiblecev.extra.NOW_PLAYING_TEXT");

				// Empty text becomes the placeholder. If the service is stopped and the title
				// shows real text, the new text is replaced by empty, so a late name update does
				// not revive a stopped track.
				if (nowPlayingText == null || nowPlayingText.length() == 0) {
					nowPlayingText = getString(R.string.no_track);
				}
				else {
					// Clear the text when the service is stopped.
					if (audioService != null) {
						AudioService.PlaybackState state = audioService.getState();
						if (state == AudioService.PlaybackState.Stopped) {
							if (Audio39383.this.statusText != null && ! Audio39383.this.statusText.equals(getString(R.string.no_track))) {
								nowPlayingText = "";
							}
						}
					}
				}
				setTitleText(nowPlayingText);
			}
			else if ("com.dalvitix.dev10.englishaudiobiblecev.broadcast.ERROR".equals(action)) {
				String errorText = intent.getStringExtra("com.dalvitix.dev10.englishaudiobiblecev.extra.ERROR_MESSAGE");

				if (errorText != null) {
					setTitleText(errorText);
				}
			}
			else if ("com.dalvitix.dev10.englishaudiobiblecev.broadcast.TRACK_CHANGED".equals(action)) {
				// Nothing to do
			}
		}
	}

	/**
	 * Reconciles each playlist item's cache record with the files on disk and with what the
	 * service is playing, off the UI thread. The activity field must be set before execute because
	 * the work reads the activity's fields. Rows redraw only when something changed and the task
	 * was not cancelled.
	 */
	final class CacheSyncTask extends AsyncTask<Void, Void, Boolean>	{
		Audio39383 activity;

		@Override
		protected final void onCancelled() {
		}

		@Override
		protected final void onPostExecute(Boolean adapterChanged) {
			// If the task wasn't cancelled and the view needs to be updated, update it.
			if (! isCancelled()) {
				if (adapterChanged && activity.recyclerView != null) {
					RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
			}
		}

		@Override
		protected final Boolean doInBackground(Void... voids) {

			// Bring the cache states of the playlist's items up to date.
			Playlist playlist = activity.playlist;
			AudioCacheService cacheService = activity.audioCacheService;
			boolean adapterChanged = false;
			if (playlist != null && cacheService != null) {
				// Both flags come from one setting. isCacheFileOK can be true only when it is on,
				// so with it off every cached flag is cleared and each DOWNLOADED record is reset
				// to NONE.
				boolean cleanCacheAtStartup = CacheSettings.isAutoDownloadEnabled();
				boolean cancelQueuedItems = CacheSettings.isAutoDownloadEnabled();

				if (activity.audioService != null) {
					// Whether the service is playing this activity's playlist.
					boolean isServicePlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
					// Selection matters only when isServicePlaylist holds; otherwise every PLAYING
					// or STREAMING record below is downgraded regardless of isSelectedItem.
					AudioItem selectedAudioItem = isServicePlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();

					int arraySize = activity.playlist.size();
					for (int index = 0; index < arraySize; index++) {
						// Checked before each item so cancel(true) from onStop ends the loop
						// early.
						if (isCancelled()) {
							break;
						}

						AudioItem item = activity.playlist.getItem(index);
						if (item == null) {
							continue;
						}

						String url = item.uri;
						boolean isSelectedItem = item.isSameAs(selectedAudioItem);

						if (cacheService.isKnown(url)) {
							CacheItem cacheItem = cacheService.getCacheItem(url);

							// Check whether the cached file still exists.
							if (cacheItem.cached) {
								boolean isCacheFileOK = cleanCacheAtStartup && cacheItem.fileName != null && cacheItem.fileName.length() > 0 && new File(cacheService.getFilePath(cacheItem.fileName)).exists();
								if (! isCacheFileOK) {
									cacheService.setFlag(url, false);
									adapterChanged = true;
								}
							}
							else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
								boolean isCacheFileOK = cleanCacheAtStartup && cacheItem.fileName != null && cacheItem.fileName.length() > 0 && new File(cacheService.getFilePath(cacheItem.fileName)).exists();
								if (! isCacheFileOK) {
									cacheService.setState(url, CacheItem.CacheState.NONE);
								}
								else {
									cacheService.setFlag(url, true);
								}
								adapterChanged = true;
							}

							CacheItem.CacheState cacheState = cacheItem.state;
							// With the setting on, QUEUED items that are downloadable and not live
							// are requested again. Otherwise PLAYING or STREAMING records not
							// matching the service's current item become STOPPED.
							if (cancelQueuedItems && cacheState == CacheItem.CacheState.QUEUED) {
								if (item.isDownloadable() && ! item.type.isLiveStream()) {
									cacheService.downloadFile(item.uri);
								}
							}
							else if ((cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING) && (! isServicePlaylist || ! isSelectedItem)) {
								// The item is marked as playing but isn't.
								cacheService.setState(url, CacheItem.CacheState.STOPPED);
								adapterChanged = true;
							}
						}

						// The service's current item gets STREAMING or PLAYING while playing, or
						// PAUSED when paused; a stopped service changes nothing here.
						if (isServicePlaylist && isSelectedItem) {
							if (activity.audioService.isPlaying()) {
								if (activity.audioService.isStreaming()) {
									cacheService.setState(url, CacheItem.CacheState.STREAMING);
								}
								else {
									cacheService.setState(url, CacheItem.CacheState.PLAYING);
								}
								adapterChanged = true;
							}
							else if (activity.audioService.isPaused()) {
								cacheService.setState(url, CacheItem.CacheState.PAUSED);
								adapterChanged = true;
							}
						}
					}
				}
				else {
					// The audio service isn't bound.
					int arraySize = activity.playlist.size();
					for (int index = 0; index < arraySize; index++) {
						if (isCancelled()) {
							break;
						}

						AudioItem item = activity.playlist.getItem(index);
						if (item == null) {
							continue;
						}

						String url = item.uri;
						if (cacheService.isKnown(url)) {
							CacheItem cacheItem = cacheService.getCacheItem(url);

							// Check whether the cached file still exists.
							if (cacheItem.cached) {
								boolean isCacheFileOK = cleanCacheAtStartup && cacheItem.fileName != null && cacheItem.fileName.length() > 0 && new File(cacheService.getFilePath(cacheItem.fileName)).exists();
								if (! isCacheFileOK) {
									cacheService.setFlag(url, false);
									adapterChanged = true;
								}
							}
							else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
								boolean isCacheFileOK = cleanCacheAtStartup && cacheItem.fileName != null && cacheItem.fileName.length() > 0 && new File(cacheService.getFilePath(cacheItem.fileName)).exists();
								if (! isCacheFileOK) {
									cacheService.setState(url, CacheItem.CacheState.NONE);
								}
								else {
									cacheService.setFlag(url, true);
								}
								adapterChanged = true;
							}
						}
					}
				}
			}
			else if (activity.playlist != null) {
				if (cacheService == null) {
				}
			}

			return adapterChanged;
		}
	}

	/**
	 * Adapter from MediaLoader results to the activity. A load hands the stream metadata to
	 * showTrackInfo, which posts to the handler. An error records the message as the last failed
	 * URL only for the two codes checked.
	 */
	static final class TrackLoadCallback implements MediaLoader.LoadCallback
	{
		TrackLoadCallback (final Audio39383 audio, final AudioItem item) {
			this.audio = audio;
			this.item = item;
		}

		@Override
		public final void onLoaded (StreamMetadata metadata) {
			audio.showTrackInfo(item, metadata);
		}

		@Override
		public final void onError (String error_message, int previously_invalid_urls_count) {
			if ( previously_invalid_urls_count == -3
					|| previously_invalid_urls_count == -1 )
			{
				audio.lastInvalidHtml = error_message;
			}
		}

		private final Audio39383 audio;
		private final AudioItem item;
	}

	/**
	 * Takes file metadata and shows dialog 2 in place of progress dialog 3, filling artist, album
	 * and year when metadata is present and blanks otherwise. It touches dialogs directly instead
	 * of posting through the handler, so it must be invoked on the UI thread.
	 */
	static final class TrackMetadataCallback implements MetadataCallback
	{
		TrackMetadataCallback(Audio39383 audio, AudioItem item)
		{
			this.audio = audio;
			this.item = item;
		}

		@Override
		public final void onMetadata(MediaMetadata metadata)
		{
			audio.removeDialog(3);
			audio.trackInfoTask = null;
			audio.pendingTrack = null;

			audio.trackInfoTitle = item.title;
			if ( metadata != null ) {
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

		private final Audio39383 audio;
		private final AudioItem item;
	}
}

/*
 * An Android screen that lists the tracks of one audio playlist, drives playback through a bound
 * AudioService and mirrors the service's state in a control bar with play/pause, previous/next,
 * shuffle, repeat, a seek bar and time labels. The playlist is either built at once from four
 * parallel resource arrays or, when expandable, loaded, expanded and saved by
 * Audio39398_PlaylistManager; the results come back as local broadcasts to
 * PlaylistManagerReceiver. Playback events from the service arrive the same way at
 * AudioServiceReceiver, but only while the service holds this screen's playlist. A per-row context
 * menu opens a track-info dialog filled by background loaders, offers sharing, and can set a track
 * as ringtone, notification or alarm sound. That last step first checks two permissions,
 * write-settings and external storage, and carries the pending choice through fields between the
 * dialogs and the permission callbacks.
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
import android.text.format.DateUtils;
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

import com.dalvitix.dev10.englishaudiobiblecev.Playlist.RepeatMode;
import com.dalvitix.dev10.englishaudiobiblecev.Playlist.ShuffleMode;

import java.io.File;
import java.io.IOException;

/**
 * Each control button is wired to onClick. The adapter calls back into onCreateItemContextMenu to
 * build each row's long-press menu, and into onItemClick when a row is tapped.
 */
public class Audio39398 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ContextMenuCreator, PlaylistAdapter.ItemClickListener {
	private int toolbarColor;
	private LocalBroadcastManager broadcastManager;
	private String statusText;

	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver setRingtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;
	/**
	 * Passed to PlaybackLabels.getLabel to build fallback share text when no track description is
	 * available.
	 */
	int selectedPosition = -1;
	/**
	 * Track index taken from the launching intent's AutoPlayTrack extra, -1 meaning none. It is
	 * used by whichever of refreshList or onServiceConnected first runs with both a playlist and a
	 * bound service, and then reset to -1 so it plays once.
	 */
	private int autoPlayTrack = -1;

	/**
	 * Tint for active controls and for shuffle/repeat when their mode is on. The start value is
	 * replaced by applyColors, which onCreate calls.
	 */
	private int activeColor = -536870913;
	/**
	 * Tint for the shuffle and repeat indicators while their mode is off.
	 */
	private int inactiveColor = -536870913;

	// Media player
	private AudioService audioService;
	/**
	 * True between onServiceConnected and onStop or onServiceDisconnected. onStop unbinds only
	 * when this is set.
	 */
	private boolean serviceBound = false;
	/**
	 * Set as soon as bindService is called, so a second onStart does not bind again before the
	 * first connection callback arrives. Cleared in onStop together with serviceBound.
	 */
	private boolean bindingStarted = false;
	/**
	 * Set and cleared only by cacheConnection's callbacks.
	 */
	private boolean cacheBound;
	private AudioCacheService audioCacheService;

	private TrackInfoTask metadataLoader;
	private CacheStateTask cacheStateTask;

	/**
	 * Which sound the pending permission flow is for: 1 ringtone, 2 notification, 3 alarm, -1
	 * none. It is also the request code given to requestPermissions, so onRequestPermissionsResult
	 * can map the answer back.
	 */
	private int permissionRequestType = -1;
	/**
	 * Playlist position the pending ringtone/notification/alarm request applies to, -1 when none
	 * is pending. It keeps its value across the permission dialog and the system settings screen.
	 */
	private int permissionItemId = -1;
	/**
	 * Refreshed from PodcastPreferences on every onStart.
	 */
	private PlayerType streamType = PlayerType.STREAM;

	// Track metadata
	private View trackInfoView;
	/**
	 * Track-info dialog texts. They are filled by showTrackInfo, written to the dialog by
	 * onPrepareDialog and saved in the bundle so the dialog can be rebuilt after recreation.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Item whose info is being fetched while progress dialog 3 is showing; null when no fetch is
	 * running. It is saved as a parcelable, and onCreate treats a restored value as an interrupted
	 * fetch.
	 */
	AudioItem pendingTrackItem;
	/**
	 * The running info loader. It is kept so the progress dialog's cancel listener and onDestroy
	 * can cancel it.
	 */
	TrackInfoTask trackInfoLoader;
	/**
	 * A uri equal to this makes isNewTrackInfo false. A live stream then gets an empty metadata
	 * result instead of a network fetch.
	 */
	volatile String lastBadHtml;
	/**
	 * True from showTrackInfo until the info dialog is confirmed or cancelled. onPrepareDialog
	 * fills the dialog only while it is set, and it is saved across recreation.
	 */
	boolean showingTrackInfo;

	// UI
	private TextView titleView;
	/**
	 * View lookups below are lazy. titleView and seekBar are set to null in onStop and playItem so
	 * that the next use finds them again in the current layout.
	 */
	private TextView currentTimeView;
	private Toast statusToast = null;
	private SeekBar seekBar;
	private TextView totalTimeView;
	private ImageButton playButton;
	private ImageButton pauseButton;

	// Playlist
	private boolean playlistExpandable;
	/**
	 * Request to start at index 0 once both the playlist and the service are available. onCreate
	 * clears it, and refreshList and onServiceConnected reset it after acting.
	 */
	private boolean pendingPlayFromStart;
	private Playlist playlist;
	/**
	 * Set when a configuration-change retain happens and cleared again in onPause.
	 */
	private boolean configChanging;

	/**
	 * Current phase of the paused-time blink. It flips on each progressBlinker tick.
	 */
	private boolean blinkOn = false;

	// List
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;

	// Refresh
	private MenuItem refreshMenuItem;
	/**
	 * Records a spinner request made before the options menu existed. onCreateOptionsMenu honours
	 * it, and it survives recreation through the bundle.
	 */
	private boolean startProgressWhenReady;
	/**
	 * Whether the refresh item stays in the menu. It is true for expandable playlists.
	 */
	private boolean needRefreshAction;

	/**
	 * These flags decide which entries onCreateItemContextMenu adds and whether
	 * onContextItemSelected acts on them. With the values below only info and share appear.
	 */
	private boolean ringtoneAllowed = false;
	private boolean notificationAllowed = false;
	private boolean alarmAllowed = false;
	private boolean shareAllowed = true;
	private boolean showShareAction = true;
	private static boolean firstLaunch = true;
	/**
	 * Static helper asked by isHelperEnabled with the key "none".
	 */
	private static AndromoActivity.ActivityHelper defaultColors = new AndromoActivity.ActivityHelper();
	/**
	 * A no-argument Handler binds to the looper of the thread that creates it; this field is
	 * created with the activity on the main thread. Loader callbacks post through it so that
	 * dialog and view work runs on the main thread.
	 */
	private final Handler handler = new Handler();
	/**
	 * Display rotation recorded at creation; -1 until onCreate reads it.
	 */
	private int displayRotation = -1;

	@Override
	protected final boolean isHelperEnabled() {
		return defaultColors.isEnabled(this, "none");
	}

	@Override
	public final String[] getActivityClasses() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected final String getActivityTitle() {
		return getString(R.string.Audio39398_activity_title);
	}

	@Override
	protected final void setContentLayout() {
		setContentView(R.layout.audio_main);
	}

	/**
	 * Builds the controls and list, restores saved state, then either builds the playlist at once
	 * or asks the manager service for it. The playback service is bound later, in onStart, so
	 * neither the playlist nor audioService can be assumed ready here.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		broadcastManager = LocalBroadcastManager.getInstance(this);
		setActivityTitle(R.string.Audio39398_activity_title);
		boolean loadedTrackInfo = false;

		// The control bar is a ViewStub inflated into the music_controls layout. Views found
		// afterwards, such as play and pause, live inside it.
		ViewStub controlStub = (ViewStub) findViewById(R.id.music_controls);
		if (controlStub != null) {
			controlStub.setLayoutResource(R.layout.music_controls);
			// An inflated id of -1 keeps the stub's own id, music_controls, on the inflated
			// layout. applyThemeColors finds the layout by that id.
			controlStub.setInflatedId(-1);
			View controlLayout = controlStub.inflate();
			// When inflation yields nothing, the stub is hidden so it takes no space.
			if (controlLayout == null) {
				controlStub.setVisibility(View.GONE);
			}
		}
		// The null checks let these fields keep a value that was set earlier. setPlayButtons uses
		// the same lazy lookup.
		if (playButton == null) {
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
		ImageButton btnPrev = (ImageButton) findViewById(R.id.prev);
		if (btnPrev != null) {
			btnPrev.setOnClickListener(this);
		}
		ImageButton btnNext = (ImageButton) findViewById(R.id.next);
		if (btnNext != null) {
			btnNext.setOnClickListener(this);
		}
		ImageButton shuffle = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (shuffle != null) {
			shuffle.setOnClickListener(this);
		}
		ImageButton repeat = (ImageButton) findViewById(R.id.indicator_repeat);
		if (repeat != null) {
			repeat.setOnClickListener(this);
		}
		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		// Item changes never change the RecyclerView's own size, so it can skip re-measuring when
		// the adapter notifies changes.
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);
		// The saved bundle is only present on recreation, for example after rotation. The keys
		// match those written in onSaveInstanceState.
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			pendingTrackItem = savedInstanceState.getParcelable("GettingTrackInfo");
			// A saved pendingTrackItem means a track-info fetch was interrupted. loadedTrackInfo
			// then makes the playlist load below use a max age of 0.
			if (pendingTrackItem != null) {
				loadedTrackInfo = true;
			}
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
			// Restores the last title text before the service reconnects, so the bar does not
			// flash the default title.
			if (statusText != null) {
				setTrackTitle(statusText);
			}
			startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}
		Intent startingIntent = getIntent();
		// The auto-play extra is honoured only on a fresh start. After recreation the track is not
		// started again.
		if (startingIntent != null && savedInstanceState == null) {
			autoPlayTrack = startingIntent.getIntExtra("AutoPlayTrack", -1);
			startingIntent.getBooleanExtra("fromNotification", false);
		}
		pendingPlayFromStart = false;
		// When the manager is idle, this decides between a managed playlist and an inline one. An
		// expandable playlist is requested with a one-day max age (DateUtils.DAY_IN_MILLIS =
		// 86,400,000 ms), or 0 when the track-info dialog or an info fetch was active before
		// recreation.
		if (!Audio39398_PlaylistManager.isLoadingOrExpanding(this)) {
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio39398_track_types, R.array.Audio39398_track_files);
			if (playlistExpandable) {
				needRefreshAction = true;
				long maxAge = DateUtils.DAY_IN_MILLIS;
				if (showingTrackInfo || loadedTrackInfo) {
					maxAge = 0;
				}
				loadPlaylist(maxAge);
			} else {
				// Inline playlist: the four resource arrays are read in parallel, index by index,
				// and the stored shuffle and repeat modes are applied before building.
				Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
				builder.path = "Audio39398/playlist_341947_214224_39398";
				builder = builder.addTracks(this, R.array.Audio39398_track_files, R.array.Audio39398_track_titles, R.array.Audio39398_track_descriptions, R.array.Audio39398_track_types);
				builder.loadMode = Playlist.LoadMode.AUTOMATIC;
				builder.shuffleMode = getShuffleMode();
				builder.repeatMode = getRepeatMode();
				builder.ownerClassName = getClass().getName();
				playlist = builder.build();
				// Attaches or updates the adapter now, because no manager broadcast will follow
				// for an inline playlist.
				refreshList();
			}
		} else {
			// A load or expansion is already running. Its result arrives through
			// PlaylistManagerReceiver, registered in onStart. After recreation the restored flags
			// are kept; only a fresh start recomputes them.
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(this, R.array.Audio39398_track_types, R.array.Audio39398_track_files);
				needRefreshAction = playlistExpandable;
			}
			if (Audio39398_PlaylistManager.isExpanding(this)) {
				// Shows the refresh spinner. If the menu does not exist yet, the request is
				// remembered and started in onCreateOptionsMenu.
				expandRefreshLoader();
			}
		}
		// Hardware volume keys then adjust the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
		AdManager.loadBanner(this, adLayout);
		Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) {
			displayRotation = display.getRotation();
		}
		// Passing -1 takes the foreground color from the toolbar theme.
		applyColors(-1);
	}

	// -1 takes the colors from the toolbar theme
	private void applyColors(int primaryColor) {
		if (primaryColor == -1) {
			int themeId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
			// With no toolbar theme attribute, activeColor keeps its previous value.
			if (themeId != 0) {
				Context color = ThemeUtils.getThemedContext(this, themeId);
				activeColor = ThemeUtils.getForegroundColor(color);
			}
		} else {
			activeColor = primaryColor;
		}
		// Inactive starts equal to active and is replaced by the theme's secondary color when a
		// toolbar theme exists.
		inactiveColor = activeColor;
		int themeId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
		if (themeId != 0) {
			Context color = ThemeUtils.getThemedContext(this, themeId);
			inactiveColor = ThemeUtils.getSecondaryColor(color, activeColor);
		}
		// Transport buttons and time labels always use the active color.
		ImageView playImage = (ImageView) findViewById(R.id.play);
		if (playImage != null) {
			playImage.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView pauseImage = (ImageView) findViewById(R.id.pause);
		if (pauseImage != null) {
			pauseImage.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		TextView titleText = (TextView) findViewById(R.id.track_title);
		if (titleText != null) {
			titleText.setTextColor(activeColor);
		}
		TextView currentTimeText = (TextView) findViewById(R.id.time_current);
		if (currentTimeText != null) {
			currentTimeText.setTextColor(activeColor);
		}
		ImageView prevImage = (ImageView) findViewById(R.id.prev);
		if (prevImage != null) {
			prevImage.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView nextImage = (ImageView) findViewById(R.id.next);
		if (nextImage != null) {
			nextImage.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		// Shuffle and repeat start dimmed. updateShuffleButton and updateRepeatButton switch them
		// to the active color when their mode is on.
		ImageView shuffleImage = (ImageView) findViewById(R.id.indicator_shuffle);
		if (shuffleImage != null) {
			shuffleImage.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView repeatImage = (ImageView) findViewById(R.id.indicator_repeat);
		if (repeatImage != null) {
			repeatImage.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		}
		TextView totalTimeText = (TextView) findViewById(R.id.time_total);
		if (totalTimeText != null) {
			totalTimeText.setTextColor(activeColor);
		}
	}

	/**
	 * A dark color of -1 leaves the control bar background unchanged. The primary color is passed
	 * on to applyColors, where -1 again means the theme color.
	 */
	@Override
	protected final void applyThemeColors(int primaryDarkColor, int primaryColor) {
		if (primaryDarkColor != -1) {
			toolbarColor = primaryDarkColor;
			LinearLayout controlLayout = (LinearLayout) findViewById(R.id.music_controls);
			if (controlLayout != null) {
				controlLayout.setBackgroundColor(toolbarColor);
			}
		}
		applyColors(primaryColor);
	}

	/**
	 * Lowercases "Audio" and appends a suffix, so the result is "audio_event".
	 */
	private static String getEventPrefix() {
		String eventPrefix = "Audio";
		eventPrefix = eventPrefix.toLowerCase() + "_event";
		return eventPrefix;
	}

	/**
	 * Binds the playback service once, registers three local receivers (playback events, ringtone
	 * results, playlist manager results), then draws the control bar. onStop undoes each
	 * registration, and the null checks keep a receiver from being registered twice.
	 */
	@Override
	protected void onStart() {
		super.onStart();
		streamType = PodcastPreferences.getPlayerType(this);
		if (!serviceBound && !bindingStarted) {
			bindingStarted = true;
			// Binds with BIND_AUTO_CREATE, so the service is created if it is not running.
			// PLAYER_TYPE 0 is the same value playItem and onClick send.
			Intent player = new Intent("com.dalvitix.dev10.englishaudiobiblecev.audio.action.START", null, this, AudioService.class);
			player.putExtra("com.dalvitix.dev10.englishaudiobiblecev.extra.PLAYER_TYPE", 0);
			bindService(player, audioConnection, BIND_AUTO_CREATE);
		}
		if (audioServiceReceiver == null) {
			IntentFilter audioServiceFilter = new IntentFilter("com.dalvitix.dev10.englishaudiobiblecev.broadcast.STATE_CHANGED");
			audioServiceFilter.addAction("com.dalvitix.dev10.englishaudiobiblecev.broadcast.NOW_PLAYING_TEXT_CHANGED");
			audioServiceFilter.addAction("com.dalvitix.dev10.englishaudiobiblecev.broadcast.POSITION_CHANGED");
			audioServiceFilter.addAction("com.dalvitix.dev10.englishaudiobiblecev.broadcast.TRACK_CHANGED");
			audioServiceFilter.addAction("com.dalvitix.dev10.englishaudiobiblecev.broadcast.ERROR");
			audioServiceFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) {
				broadcastManager.registerReceiver(audioServiceReceiver, audioServiceFilter);
			}
		}
		if (setRingtoneReceiver == null) {
			IntentFilter ringtoneServiceFilter = new IntentFilter("com.dalvitix.dev10.englishaudiobiblecev.SetRingtoneService.RINGTONE_SET");
			ringtoneServiceFilter.addAction("com.dalvitix.dev10.englishaudiobiblecev.SetRingtoneService.ERROR");
			ringtoneServiceFilter.addCategory(Intent.CATEGORY_DEFAULT);
			setRingtoneReceiver = new SetRingtoneReceiver();
			if (setRingtoneReceiver != null) {
				broadcastManager.registerReceiver(setRingtoneReceiver, ringtoneServiceFilter);
			}
		}
		if (playlistManagerReceiver == null) {
			IntentFilter playlistManagerFilter = new IntentFilter("com.dalvitix.dev10.englishaudiobiblecev.Audio39398.PlaylistManager.broadcast.PLAYLIST_LOADED");
			playlistManagerFilter.addAction("com.dalvitix.dev10.englishaudiobiblecev.Audio39398.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			playlistManagerFilter.addAction("com.dalvitix.dev10.englishaudiobiblecev.Audio39398.PlaylistManager.broadcast.PLAYLIST_SAVED");
			playlistManagerFilter.addAction("com.dalvitix.dev10.englishaudiobiblecev.Audio39398.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			playlistManagerFilter.addAction("com.dalvitix.dev10.englishaudiobiblecev.Audio39398.PlaylistManager.broadcast.ERROR");
			playlistManagerFilter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null) {
				broadcastManager.registerReceiver(playlistManagerReceiver, playlistManagerFilter);
			}
		}
		// audioService is cleared only in onDestroy, so after a restart the bar shows the old
		// service's state at once. Without a service it shows the stopped layout until
		// onServiceConnected refreshes it.
		updatePlaybackUi();
	}

	/**
	 * For a managed playlist, re-syncs with the manager after the screen was stopped. An EXPANDED
	 * status reruns expansion, SAVED reloads with a one-day max age, and any other status changes
	 * nothing.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();
		if (playlistExpandable) {
			AdManager.refresh();
			PlaylistStatus playlistStatus = Audio39398_PlaylistManager.getStatus(this);
			if (playlistStatus == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (playlistStatus == PlaylistStatus.SAVED) {
				long maxAge = DateUtils.DAY_IN_MILLIS;
				loadPlaylist(maxAge);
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
	 * Saves scroll position, player state and current track index to this activity's preferences
	 * each time the screen loses focus.
	 */
	@Override
	protected void onPause() {
		super.onPause();
		saveListState();
		configChanging = false;
	}

	@Override
	public final void refreshAds() {
		super.refreshAds();
		LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
		AdManager.loadBanner(this, adLayout);
	}

	/**
	 * Tears down in reverse of onStart. A managed playlist is first handed to the manager for
	 * saving, unless it is already saving or expanding. Then the cache task is cancelled, the
	 * service is unbound, receivers are unregistered and cached views are dropped.
	 */
	@Override
	protected void onStop() {
		super.onStop();
		if (playlistExpandable) {
			if (!Audio39398_PlaylistManager.isSavingOrExpanding(this)) {
				requestSavePlaylist();
			}
		}
		if (cacheStateTask != null) {
			cacheStateTask.cancel(true);
			cacheStateTask = null;
		}
		// Unbinding does not stop playback that was started with startService. Both binding flags
		// are cleared so the next onStart binds again.
		if (serviceBound) {
			unbindService(audioConnection);
			serviceBound = false;
			bindingStarted = false;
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
		// These views are looked up again on the next use, which keeps references to a stopped
		// layout from being reused.
		titleView = null;
		seekBar = null;
		// Also clears startProgressWhenReady, so a spinner request does not outlive the stop.
		collapseRefreshLoader();
	}

	/**
	 * Cancels a running info loader so its callback no longer targets this screen, and stops the
	 * blink timer.
	 */
	@Override
	protected void onDestroy() {
		// Stop checking for track info
		if (trackInfoLoader != null) {
			trackInfoLoader.cancel(true);
			trackInfoLoader = null;
		}
		pendingTrackItem = null;
		audioService = null;
		progressBlinker.stop();
		super.onDestroy();
	}

	/**
	 * Called when a configuration change retains state. The flag stays set until the next onPause.
	 */
	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		configChanging = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * Writes every key that onCreate reads back. The info dialog's scroll offset is read from the
	 * live scroll view only while that dialog is shown.
	 */
	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);
		if (pendingTrackItem != null) {
			savedInstanceState.putParcelable("GettingTrackInfo", pendingTrackItem);
		}
		savedInstanceState.putString("LastBad7Html", lastBadHtml);
		savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		if (showingTrackInfo) {
			if (trackInfoView != null) {
				View scrollView = trackInfoView.findViewById(R.id.scrollview);
				if (scrollView != null) {
					trackInfoScrollY = scrollView.getScrollY();
					savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
				}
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
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	/**
	 * Starts a full rebuild of the managed playlist. A new, empty playlist with the stored modes
	 * is placed in the manager's static slot, then an EXPAND request is sent carrying the four
	 * array resource ids, the JSON file name and a save-after-expanding flag. The answer comes
	 * back as PLAYLIST_EXPANDED or ERROR, and the spinner shows until then.
	 */
	private void expandPlaylist() {
		Intent playlistManager = new Intent("com.dalvitix.dev10.englishaudiobiblecev.Audio39398.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio39398_PlaylistManager.class);
		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
		builder.path = "Audio39398/playlist_341947_214224_39398";
		builder.loadMode = Playlist.LoadMode.AUTOMATIC;
		builder.shuffleMode = getShuffleMode();
		builder.repeatMode = getRepeatMode();
		builder.ownerClassName = getClass().getName();
		Playlist newPlaylist = builder.build();
		Audio39398_PlaylistManager.setCurrentPlaylist(newPlaylist);
		playlistManager.putExtra("com.dalvitix.dev10.englishaudiobiblecev.PlaylistManager.extra.FILES_RES_ID", R.array.Audio39398_track_files);
		playlistManager.putExtra("com.dalvitix.dev10.englishaudiobiblecev.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio39398_track_titles);
		playlistManager.putExtra("com.dalvitix.dev10.englishaudiobiblecev.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio39398_track_descriptions);
		playlistManager.putExtra("com.dalvitix.dev10.englishaudiobiblecev.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio39398_track_types);
		String filename = "Audio39398_playlist.json";
		playlistManager.putExtra("com.dalvitix.dev10.englishaudiobiblecev.PlaylistManager.extra.FILENAME", filename);
		boolean shouldSave = true;
		playlistManager.putExtra("com.dalvitix.dev10.englishaudiobiblecev.PlaylistManager.extra.SAVE_AFTER_EXPANDING", shouldSave);
		startService(playlistManager);
		expandRefreshLoader();
	}

	/**
	 * Attaches an adapter on first use or swaps in the current playlist, then scrolls to the saved
	 * first-visible row. A pending auto-play runs only once both playlist and service exist;
	 * otherwise onServiceConnected handles it.
	 */
	private void refreshList() {
		if (recyclerView == null) {
			return;
		}
		if (recyclerView.getAdapter() == null) {
			PlaylistAdapter adapter = new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio39398);
			recyclerView.setAdapter(adapter);
		} else {
			PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}
		SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		if (prefs != null) {
			int visibleFirst = prefs.getInt("listIndex", 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(visibleFirst);
			}
		}
		if (playlist != null) {
			if (audioService != null) {
				if (autoPlayTrack >= 0) {
					boolean playingPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
					// && binds tighter than ||. Playback starts when the service is stopped, or
					// when it is paused on a different playlist. If it is paused on this same
					// playlist, nothing starts, which keeps the listener's place.
					if (audioService.isStopped() || audioService.isPaused() && !playingPlaylist) {
						playItem(autoPlayTrack);
					}
					autoPlayTrack = -1;
					pendingPlayFromStart = false;
				} else if (pendingPlayFromStart) {
					boolean playingPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
					if (audioService.isStopped() || audioService.isPaused() && !playingPlaylist) {
						playItem(0);
					}
					pendingPlayFromStart = false;
				}
			}
		}
	}

	/**
	 * Positions below 0 are ignored. Other positions start playback and log a Play event.
	 */
	@Override
	public final void onItemClick(int position) {
		if (position < 0) {
			return;
		}
		playItem(position);
		String tag = getEventPrefix();
		String eventName = getString(R.string.Audio39398_activity_title);
		Analytics.logEvent("Audio", "Play", "Audio39398");
	}

	/**
	 * Marks the position current, then sends the service a PLAY action with the track index.
	 * startService keeps playback running after the screen unbinds. Nothing happens without a
	 * bound service or when the adapter has no item at the position.
	 */
	private void playItem(int position) {
		if (playlist != null) {
			playlist.setCurrentIndex(position);
		}
		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		AudioItem item = adapter != null ? (AudioItem) adapter.getItem(position) : null;
		if (item != null) {
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				// Resets the retry counter and turns off auto-play, so playback starts only from
				// the explicit track index.
				audioService.retryCount = 0;
				audioService.setAutoPlay(false);
				Intent start = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				start.putExtra("com.dalvitix.dev10.englishaudiobiblecev.extra.TRACK_INDEX", position);
				startService(start);
				// Clearing titleView makes updatePlaybackUi replace the title with the new track's
				// now-playing text.
				titleView = null;
				// After a disconnect, the same PLAY intent is used to bind again. Otherwise the
				// bar is refreshed at once.
				if (!serviceBound) {
					bindingStarted = true;
					bindService(start, audioConnection, BIND_AUTO_CREATE);
				} else {
					updatePlaybackUi();
				}
			}
		}
	}

	/**
	 * Named preferences file holding the shuffle and repeat modes. It is separate from
	 * getPreferences, which holds list state.
	 */
	private SharedPreferences getPrefs() {
		SharedPreferences prefs = getSharedPreferences("com.dalvitix.dev10.englishaudiobiblecev.AudioActivity", MODE_PRIVATE);
		return prefs;
	}

	/**
	 * Applies the mode to the service and the local playlist, updates the indicator and stores the
	 * mode's name under REPEAT_MODE. commit writes synchronously. A toast is shown only for a
	 * non-empty message, so menu selections, which pass null, stay silent.
	 */
	private void setRepeatMode(RepeatMode repeatMode, String message) {
		if (audioService != null) {
			audioService.setRepeatMode(repeatMode);
		}
		if (playlist != null) {
			playlist.repeatMode = repeatMode;
		}
		updateRepeatButton(repeatMode);
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				String newValue = repeatMode.name();
				editor.putString("REPEAT_MODE", newValue);
				editor.commit();
			}
		}
		if (message != null) {
			if (message.length() > 0) {
				showToast(message);
			}
		}
	}

	/**
	 * Shuffles the local playlist when turning shuffle on. The service's playlist is shuffled only
	 * when its order differs from the local one. If the service holds the same object, it is
	 * already shuffled once, hasSameOrder is true, and it is not reshuffled.
	 */
	private void setShuffleMode(ShuffleMode shuffleMode, String message) {
		if (playlist != null) {
			playlist.shuffleMode = shuffleMode;
			if (shuffleMode == ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}
		}
		Playlist currentPlaylist = null;
		if (audioService != null) {
			currentPlaylist = audioService.getPlaylist();
		}
		if (currentPlaylist != null) {
			currentPlaylist.shuffleMode = shuffleMode;
			if (shuffleMode == ShuffleMode.SHUFFLE) {
				boolean samePlaylist = (playlist != null ? currentPlaylist.hasSameOrder(playlist) : false);
				if (!samePlaylist) {
					currentPlaylist.shuffle();
				}
			}
		}
		updateShuffleButton(shuffleMode);
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				String newValue = shuffleMode.name();
				editor.putString("PLAYLIST_MODE", newValue);
				editor.commit();
			}
		}
		if (message != null) {
			if (message.length() > 0) {
				showToast(message);
			}
		}
	}

	/**
	 * Reads the stored mode name, defaulting to OFF. RepeatMode.valueOf throws
	 * IllegalArgumentException for a name that is not one of its constants. The fallbacks to the
	 * playlist, the service and OFF apply only when the preferences file is unavailable.
	 */
	private RepeatMode getRepeatMode() {
		RepeatMode repeatMode = null;
		SharedPreferences prefs = getPrefs();
		String oldMode = null;
		if (prefs != null) {
			String defaultValue = RepeatMode.OFF.name();
			oldMode = prefs.getString("REPEAT_MODE", defaultValue);
			repeatMode = RepeatMode.valueOf(oldMode);
		}
		if (repeatMode == null) {
			if (playlist != null) {
				repeatMode = playlist.repeatMode;
			} else {
				if (audioService != null) {
					repeatMode = audioService.getRepeatMode();
				} else {
					repeatMode = RepeatMode.OFF;
				}
			}
		}
		return repeatMode;
	}

	/**
	 * Same lookup as getRepeatMode, for shuffle, with SEQUENTIAL as the default under
	 * PLAYLIST_MODE.
	 */
	private ShuffleMode getShuffleMode() {
		ShuffleMode shuffleMode = null;
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			String defaultValue = ShuffleMode.SEQUENTIAL.name();
			String modeName = prefs.getString("PLAYLIST_MODE", defaultValue);
			shuffleMode = ShuffleMode.valueOf(modeName);
		}
		if (shuffleMode == null) {
			if (playlist != null) {
				shuffleMode = playlist.shuffleMode;
			} else {
				if (audioService != null) {
					shuffleMode = audioService.getShuffleMode();
				} else {
					shuffleMode = ShuffleMode.SEQUENTIAL;
				}
			}
		}
		return shuffleMode;
	}

	/**
	 * Stores the first fully visible row, so refreshList can scroll back to it. When no row is
	 * fully visible, NO_POSITION (-1) is stored as 0. The playlist's player state and current
	 * index are stored alongside it.
	 */
	private void saveListState() {
		if (layoutManager != null) {
			int visibleFirst = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (visibleFirst == RecyclerView.NO_POSITION) {
				visibleFirst = 0;
			}
			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null) {
					editor.putInt("listIndex", visibleFirst);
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
	 * Keeps the share action and tints its icon. The refresh item is kept only when
	 * needRefreshAction is set, and a spinner requested before the menu existed starts now.
	 * Without refresh, refreshMenuItem is cleared so the spinner calls become no-ops.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);
		if (showShareAction) {
			MenuItem shareItem = menu.findItem(R.id.share);
			if (shareItem != null) {
				int showAsAction = MenuItem.SHOW_AS_ACTION_IF_ROOM;
				shareItem.setShowAsAction(showAsAction);
				if (shareItem != null) {
					shareItem.setShowAsAction(showAsAction);
					int shareIconResId = R.drawable.ic_share_black_24dp;
					shareItem.setIcon(shareIconResId);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}
		if (needRefreshAction) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (startProgressWhenReady) {
				expandRefreshLoader();
			}
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.createOptionsMenu(inflater, menu);
	}

	/**
	 * Checks the radio item that matches each stored mode each time the menu opens. An unknown
	 * repeat mode falls through to OFF.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem shuffleMenuItem = menu.findItem(R.id.shuffle_mode);
		if (shuffleMenuItem != null) {
			SubMenu shuffleSubMenu = shuffleMenuItem.getSubMenu();
			if (shuffleSubMenu != null) {
				ShuffleMode currentMode = getShuffleMode();
				int shuffleModeItemId = (currentMode == ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
				MenuItem shuffleModeItem = shuffleSubMenu.findItem(shuffleModeItemId);
				if (shuffleModeItem != null) {
					shuffleModeItem.setChecked(true);
				}
			}
		}
		MenuItem repeatMenuItem = menu.findItem(R.id.repeat_mode);
		if (repeatMenuItem != null) {
			SubMenu repeatSubMenu = repeatMenuItem.getSubMenu();
			if (repeatSubMenu != null) {
				RepeatMode currentMode = getRepeatMode();
				int repeatModeItemId;
				switch (currentMode) {
					default:
					case OFF:
						repeatModeItemId = R.id.repeat_mode_off;
						break;
					case ONE_TRACK:
						repeatModeItemId = R.id.repeat_mode_single;
						break;
					case ALL_TRACKS:
						repeatModeItemId = R.id.repeat_mode_all;
						break;
				}
				MenuItem repeatModeItem = repeatSubMenu.findItem(repeatModeItemId);
				if (repeatModeItem != null) {
					repeatModeItem.setChecked(true);
				}
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Handles menu actions. Stop and share work only when a service is bound. Share text comes
	 * from the service's current track when it has one, otherwise from the playlist's current
	 * item, and finally from a generic label. Items not handled here go to the base activity.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int itemId = item.getItemId();
		String message = null;
		boolean handled = false;
		switch (itemId) {
			case R.id.refresh: {
				// Saves the scroll position before expanding so the rebuilt list can return to it.
				saveListState();
				expandPlaylist();
				String tag = getEventPrefix();
				String eventName = getString(R.string.Audio39398_activity_title);
				Analytics.logEvent("Audio", "Refresh", "Audio39398");
				Analytics.logDetail("Audio", "Refresh", null);
				handled = true;
			}
			break;
			case R.id.stop:
				if (audioService != null) {
					Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(stopIntent);
				}
				handled = true;
				break;
			case R.id.goto_current_track:
				// isPlayingPlaylist guarantees audioService is non-null before its playlist is
				// read.
				if (isPlayingPlaylist() && audioService.getPlaylist().getCurrentIndex() != -1) {
					layoutManager.scrollToPosition(audioService.getPlaylist().getCurrentIndex());
				} else {
					Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				}
				handled = true;
				break;
			case R.id.shuffle_mode_on:
				setShuffleMode(ShuffleMode.SHUFFLE, message);
				break;
			case R.id.shuffle_mode_off:
				setShuffleMode(ShuffleMode.SEQUENTIAL, message);
				break;
			case R.id.repeat_mode_all:
				if (playlist != null) {
					setRepeatMode(RepeatMode.ALL_TRACKS, message);
					handled = true;
				}
				break;
			case R.id.repeat_mode_single:
				if (playlist != null) {
					setRepeatMode(RepeatMode.ONE_TRACK, message);
					handled = true;
				}
				break;
			case R.id.repeat_mode_off:
				if (playlist != null) {
					setRepeatMode(RepeatMode.OFF, message);
					handled = true;
				}
				break;
			case R.id.share: {
				String body = "";
				// Example: now-playing text "Track 1" and a shareable uri give the listening_to
				// string formatted with "Track 1", then a space, then the uri.
				if (audioService != null && audioService.hasTrack()) {
					String title = audioService.getNowPlayingText();
					if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
						body = getString(R.string.listening_to, title);
					}
					AudioItem currentItem = audioService.getCurrentItem();
					if (currentItem != null && currentItem.hasShareableUri()) {
						if (body.length() > 0) {
							body = body + " ";
						}
						body = body + currentItem.uri;
					}
				} else {
					if (playlist != null && playlist.getCurrentIndex() != -1) {
						AudioItem currentItem = playlist.getCurrentItem();
						body = describeTrack(currentItem);
					}
				}
				if (body.length() == 0) {
					body = getString(R.string.listening_to, PlaybackLabels.getLabel(this, selectedPosition));
				}
				Intent intent = new Intent(Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(Intent.EXTRA_TEXT, body);
				startActivity(intent);
			}
			handled = true;
			break;
		}
		boolean retVal = false;
		if (handled) {
			retVal = true;
		} else {
			retVal = super.onOptionsItemSelected(item);
		}
		return retVal;
	}

	/**
	 * True only when a service is bound and its playlist is the same playlist as the one shown
	 * here.
	 */
	private boolean isPlayingPlaylist() {
		boolean playing = (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()));
		return playing;
	}

	/**
	 * The group id encodes the action (6 info, 1 ringtone, 2 notification, 3 alarm, 4 share) and
	 * the item id carries the row position. onContextItemSelected reads both. Ringtone also
	 * requires a phone radio.
	 */
	@Override
	public final void onCreateItemContextMenu(ContextMenu menu, int position) {
		if (playlist != null && playlist.isValidIndex(position)) {
			AudioItem item = playlist.getItem(position);
			if (item != null) {
				menu.setHeaderTitle(item.title);
				menu.add(6, position, 0, R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			if (ringtoneAllowed && hasPhoneService()) {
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

	/**
	 * Dispatches on the group id, using the item id as the playlist position. An item id of -1
	 * goes straight to the base class, and any group not listed falls through to it as well.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		int itemId = item.getItemId();
		if (itemId == -1) {
			return super.onContextItemSelected(item);
		}
		boolean handled = true;
		int groupId = item.getGroupId();
		Intent intent = null;
		switch (groupId) {
			case 1:
				// Groups 1 to 3 first need permission to write system settings. When that is
				// missing, the system settings screen is opened, and onActivityResult continues
				// with the storage permission step.
				if (ringtoneAllowed) {
					if (canWriteSettings()) {
						int permssionRequest = 1;
						requestRingtonePermission(permssionRequest, itemId);
					} else {
						int permissionRequest = 1;
						requestWriteSettingsPermission(permissionRequest, itemId);
					}
				}
				break;
			case 2:
				if (notificationAllowed) {
					if (canWriteSettings()) {
						int permssionRequest = 2;
						requestRingtonePermission(permssionRequest, itemId);
					} else {
						int permissionRequest = 2;
						requestWriteSettingsPermission(permissionRequest, itemId);
					}
				}
				break;
			case 3:
				if (alarmAllowed) {
					if (canWriteSettings()) {
						int permssionRequest = 3;
						requestRingtonePermission(permssionRequest, itemId);
					} else {
						int permissionRequest = 3;
						requestWriteSettingsPermission(permissionRequest, itemId);
					}
				}
				break;
			case 4:
				if (shareAllowed) {
					if (playlist != null) {
						AudioItem item2 = playlist.getItem(itemId);
						if (item2 != null) {
							String body = describeTrack(item2);
							if (body.length() == 0) {
								body = getString(R.string.listening_to, PlaybackLabels.getLabel(this, selectedPosition));
							}
							intent = new Intent(Intent.ACTION_SEND);
							intent.setType("text/plain");
							intent.putExtra(Intent.EXTRA_TEXT, body);
						} else {
							Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
					if (intent != null) {
						startActivity(intent);
					}
				}
				break;
			case 6:
				if (playlist != null) {
					AudioItem item2 = playlist.getItem(itemId);
					if (item2 != null) {
						item2.type.isLiveStream();
						pendingTrackItem = item2;
						// Showing dialog 3 makes onPrepareDialog start the info fetch for
						// pendingTrackItem.
						showDialog(3);
					}
				}
				break;
			case 11:
				// Downloads a non-live item and plays it when the download finishes. The PLAY
				// intent carries the track, playlist id, manager prefix, title and a pending LOAD
				// intent. It goes to the cache service either directly when bound or through a
				// DOWNLOAD service intent.
				if (playlist != null) {
					AudioItem item2 = playlist.getItem(itemId);
					if (item2 != null && item2.isDownloadable()) {
						boolean isLive = item2.type.isLiveStream();
						if (!isLive) {
							PendingIntent autoPlayIntent = null;
							// PendingIntents with equal intents and the same request code are
							// merged by the system. A fresh code from IdGenerator keeps each one
							// separate.
							int requestCode = IdGenerator.next();
							Playlist notificationPlaylist = playlist;
							String title = item2.title;
							Intent playIntent = new Intent("com.dalvitix.dev10.englishaudiobiblecev.audio.action.PLAY", null, this, AudioService.class);
							playIntent.putExtra("com.dalvitix.dev10.englishaudiobiblecev.extra.TRACK_INDEX", itemId);
							int playerType = 0;
							playIntent.putExtra("com.dalvitix.dev10.englishaudiobiblecev.extra.PLAYER_TYPE", playerType);
							if (notificationPlaylist != null) {
								playIntent.putExtra("com.dalvitix.dev10.englishaudiobiblecev.extra.PLAYLIST_ID", notificationPlaylist.id);
							}
							String playlistManagerPrefix = Audio39398_PlaylistManager.getActionPrefix();
							playIntent.putExtra("com.dalvitix.dev10.englishaudiobiblecev.extra.PLAYLIST_MANAGER_PREFIX", playlistManagerPrefix);
							if (title != null && !title.isEmpty()) {
								String key = "com.dalvitix.dev10.englishaudiobiblecev.extra.TITLE";
								playIntent.putExtra(key, title);
							}
							Intent loadIntent = Audio39398_PlaylistManager.createLoadIntent(this, "Audio39398_playlist.json");
							String key = "com.dalvitix.dev10.englishaudiobiblecev.extra.PLAYLIST_LOAD_INTENT";
							PendingIntent pendingLoadIntent = PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0);
							playIntent.putExtra(key, pendingLoadIntent);
							autoPlayIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
							if (autoPlayIntent != null) {
								if (audioCacheService != null) {
									String mediaUrl = item2.uri;
									boolean queueUpdate = false;
									boolean autoPlay = true;
									PendingIntent intent1 = autoPlayIntent;
									audioCacheService.downloadFile(mediaUrl, queueUpdate, autoPlay, intent1);
								} else {
									Intent cacheDownload = new Intent("com.dalvitix.dev10.englishaudiobiblecev.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
									String key1 = "com.dalvitix.dev10.englishaudiobiblecev.extra.FROM_URI";
									String from = item2.uri;
									cacheDownload.putExtra(key1, from);
									String key2 = "com.dalvitix.dev10.englishaudiobiblecev.extra.AUTOPLAY";
									boolean autoPlay = true;
									cacheDownload.putExtra(key2, autoPlay);
									String key3 = "com.dalvitix.dev10.englishaudiobiblecev.extra.AUTOPLAY_INTENT";
									PendingIntent autoPlayIntent1 = autoPlayIntent;
									cacheDownload.putExtra(key3, autoPlayIntent1);
									startService(cacheDownload);
								}
								String tag3 = getEventPrefix();
								String eventName3 = getString(R.string.Audio39398_activity_title);
								Analytics.logEvent("Audio", "Play", "Audio39398");
							} else {
								Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
							}
						}
					}
				}
				break;
			case 12:
				// Same as the download above, but without auto-play.
				if (playlist != null) {
					AudioItem item2 = playlist.getItem(itemId);
					if (item2 != null && item2.isDownloadable()) {
						boolean isLive = item2.type.isLiveStream();
						if (!isLive) {
							if (audioCacheService != null) {
								audioCacheService.downloadFile(item2.uri);
							} else {
								Intent cacheDownload = new Intent("com.dalvitix.dev10.englishaudiobiblecev.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
								String from = item2.uri;
								cacheDownload.putExtra("com.dalvitix.dev10.englishaudiobiblecev.extra.FROM_URI", from);
								boolean autoPlay = false;
								cacheDownload.putExtra("com.dalvitix.dev10.englishaudiobiblecev.extra.AUTOPLAY", autoPlay);
								startService(cacheDownload);
							}
						}
					}
				}
				break;
			case 13:
				if (playlist != null) {
					if (audioCacheService != null) {
						AudioItem item2 = playlist.getItem(itemId);
						if (item2 != null) {
							audioCacheService.cancelDownload(item2.uri);
						}
					}
				}
				break;
			case 14:
				playItem(itemId);
				String tag2 = getEventPrefix();
				String eventName2 = getString(R.string.Audio39398_activity_title);
				Analytics.logEvent("Audio", "Play", "Audio39398");
				break;
			case 15:
				playItem(itemId);
				String tag1 = getEventPrefix();
				String eventName1 = getString(R.string.Audio39398_activity_title);
				Analytics.logEvent("Audio", "Play", "Audio39398");
				break;
			case 16:
				// Pause and stop act only on the row that is current in the service's playlist,
				// and only when the service holds this screen's playlist.
				if (audioService != null && playlist != null) {
					boolean shouldPause = playlist.isSamePlaylist(audioService.getPlaylist());
					if (shouldPause && playlist.isCurrentIndex(itemId)) {
						audioService.retryCount = 0;
						audioService.setAutoPlay(false);
						Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
						startService(pauseIntent);
					}
				}
				break;
			case 17:
				if (audioService != null && playlist != null) {
					boolean shouldStop = playlist.isSamePlaylist(audioService.getPlaylist());
					if (shouldStop && playlist.isCurrentIndex(itemId)) {
						audioService.retryCount = 0;
						audioService.setAutoPlay(false);
						Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
						startService(stopIntent);
					}
				}
				break;
			case 18:
				// Resets the saved position to 0. For the current track the player also seeks to
				// 0. For any other row only the cache service's stored progress is reset, which
				// needs a bound cache service. The list is redrawn only when something was reset.
				if (audioService != null && playlist != null) {
					boolean reset = false;
					boolean shouldReset = playlist.isSamePlaylist(audioService.getPlaylist());
					if (shouldReset && playlist.isCurrentIndex(itemId)) {
						audioService.retryCount = 0;
						audioService.setAutoPlay(false);
						int seekPos = 0;
						audioService.seekTo(seekPos);
						if (audioCacheService != null) {
							String mediaUri = playlist.getUri(itemId);
							int pos = 0;
							audioCacheService.setProgress(mediaUri, pos);
						}
						reset = true;
					} else {
						if (audioCacheService != null) {
							String mediaUri = playlist.getUri(itemId);
							int pos = 0;
							audioCacheService.setProgress(mediaUri, pos);
							reset = true;
						}
					}
					if (reset) {
						RecyclerView.Adapter listAdapter = recyclerView.getAdapter();
						if (listAdapter != null) {
							listAdapter.notifyDataSetChanged();
						}
					}
				}
				break;
			case 19:
				// Deletes the cached copy through the bound cache service, or through a DELETE
				// service intent when none is bound.
				if (playlist != null) {
					AudioItem item2 = playlist.getItem(itemId);
					if (item2 != null) {
						if (audioCacheService != null) {
							audioCacheService.deleteFile(item2.uri);
						} else {
							Intent cacheDelete = new Intent("com.dalvitix.dev10.englishaudiobiblecev.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
							cacheDelete.putExtra("com.dalvitix.dev10.englishaudiobiblecev.extra.FROM_URI", item2.uri);
							startService(cacheDelete);
						}
					}
				}
				break;
			default:
				handled = false;
				break;
		}
		if (handled) {
			return true;
		}
		return super.onContextItemSelected(item);
	}

	/**
	 * Records the pending request and then needs WRITE_EXTERNAL_STORAGE. Without it, either a
	 * rationale dialog is shown or the permission is requested with type as the request code, and
	 * the work resumes in onRequestPermissionsResult. With it, the sound is set now and the
	 * pending state is cleared.
	 */
	private void requestRingtonePermission(int type, int position) {
		permissionRequestType = type;
		permissionItemId = position;
		int permissionCheck = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
		if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				String message = getString(R.string.file_save_permission_request);
				DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
					@Override
					public final void onClick(DialogInterface dialog, int which) {
						// Only the positive button continues to the system request. Negative or
						// any other button clears the pending request.
						switch (which) {
							case DialogInterface.BUTTON_POSITIVE:
								String permission = Manifest.permission.WRITE_EXTERNAL_STORAGE;
								ActivityCompat.requestPermissions(Audio39398.this, new String[]{permission}, permissionRequestType);
								break;
							case DialogInterface.BUTTON_NEGATIVE:
							default:
								permissionRequestType = -1;
								permissionItemId = -1;
								break;
						}
					}
				};
				DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface dialog) {
						permissionRequestType = -1;
						permissionItemId = -1;
					}
				};
				showPermissionDialog(message, listener, cancelListener);
			} else {
				String permission = Manifest.permission.WRITE_EXTERNAL_STORAGE;
				ActivityCompat.requestPermissions(this, new String[]{permission}, type);
			}
			return;
		}
		switch (type) {
			// Maps the request type to the RingtoneManager sound type: 1 ringtone, 2 notification,
			// 3 alarm.
			case 1:
				setRingtoneOrSoundForItem(position, RingtoneManager.TYPE_RINGTONE);
				break;
			case 2:
				setRingtoneOrSoundForItem(position, RingtoneManager.TYPE_NOTIFICATION);
				break;
			case 3:
				setRingtoneOrSoundForItem(position, RingtoneManager.TYPE_ALARM);
				break;
		}
		permissionRequestType = -1;
		permissionItemId = -1;
	}

	/**
	 * The same listener serves both buttons and tells them apart by the button code it receives.
	 * Dismissing the dialog runs cancelListener.
	 */
	private void showPermissionDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
		new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
	}

	/**
	 * The request code is the pending type 1, 2 or 3. An empty grantResults array means the
	 * request was interrupted and is treated as a denial. The pending state is cleared in every
	 * case.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
		switch (requestCode) {
			case 1: {
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtoneOrSoundForItem(permissionItemId, RingtoneManager.TYPE_RINGTONE);
				}
			}
			break;
			case 2: {
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtoneOrSoundForItem(permissionItemId, RingtoneManager.TYPE_NOTIFICATION);
				}
			}
			break;
			case 3: {
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtoneOrSoundForItem(permissionItemId, RingtoneManager.TYPE_ALARM);
				}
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
	 * Explains the need and, on OK, opens the system screen that lets this package modify system
	 * settings. Request code 50 returns to onActivityResult with the pending type and item still
	 * stored.
	 */
	private void requestWriteSettingsPermission(int type, int position) {
		permissionRequestType = type;
		permissionItemId = position;
		String message = getString(R.string.write_settings_permission_request);
		DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
			@Override
			public final void onClick(DialogInterface dialog, int which) {
				switch (which) {
					case DialogInterface.BUTTON_POSITIVE:
						Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
						String uri = "package:com.dalvitix.dev10.englishaudiobiblecev";
						intent.setData(Uri.parse(uri));
						startActivityForResult(intent, 50);
						break;
					case DialogInterface.BUTTON_NEGATIVE:
					default:
						permissionRequestType = -1;
						permissionItemId = -1;
						break;
				}
			}
		};
		DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
			@Override
			public final void onCancel(DialogInterface dialog) {
				permissionRequestType = -1;
				permissionItemId = -1;
			}
		};
		showPermissionDialog(message, listener, cancelListener);
	}

	/**
	 * Before Android 6.0 (M) no runtime check exists, so this is true.
	 */
	private boolean canWriteSettings() {
		boolean result = true;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			result = Settings.System.canWrite(this);
		}
		return result;
	}

	/**
	 * Called by the info loaders with their result. Both fields are cleared at once so a cancel
	 * does not act on a finished fetch. The UI work is posted to the main thread, where the
	 * progress dialog is removed, the texts are filled and the info dialog is shown.
	 */
	void showTrackInfo(final AudioItem item, final StreamMetadata metadata) {
		trackInfoLoader = null;
		pendingTrackItem = null;
		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public final void run() {
					removeDialog(3);
					// Metadata counts as stream data only when it is non-null and not the shared
					// empty instance.
					boolean stream = (metadata != null && metadata != StreamMetadata.empty());
					if (stream) {
						String newLine = System.getProperty("line.separator");
						StringBuilder builder = null;
						String itemTitle = "";
						// Example: item title "Radio One" and song title "News" give "Radio One",
						// two line separators, then "News".
						if (metadata.getSongTitle().length() > 0) {
							itemTitle = item.title + newLine + newLine + metadata.getSongTitle();
						} else {
							itemTitle = item.title;
						}
						trackInfoTitle = itemTitle;
						// A non-zero status selects the online text. The block then lists current
						// and unique listeners, peak, maximum and bitrate, one per line.
						String shoutcastData = getString(metadata.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline);
						builder = new StringBuilder();
						builder.append(shoutcastData);
						builder.append(newLine);
						String listeners = getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners);
						builder.append(listeners);
						builder.append(newLine);
						listeners = getString(R.string.metadata_peak_listeners, metadata.peakListeners);
						builder.append(listeners);
						builder.append(newLine);
						listeners = getString(R.string.metadata_max_listeners, metadata.maxListeners);
						builder.append(listeners);
						builder.append(newLine);
						int bitrate = metadata.bitrate;
						String bitrateInfo = getString(R.string.metadata_bitrate, bitrate);
						builder.append(bitrateInfo);
						shoutcastData = builder.toString();
						trackInfoShoutcast = shoutcastData;
					} else {
						String itemTitle = item.title;
						trackInfoTitle = itemTitle;
						trackInfoShoutcast = "";
					}
					// Artist, album and year are always empty here, so onPrepareDialog hides those
					// sections.
					String metadataInfo = "";
					trackInfoArtist = metadataInfo;
					metadataInfo = "";
					trackInfoAlbum = metadataInfo;
					metadataInfo = "";
					trackInfoYear = metadataInfo;
					String metadataInfo2 = item.description;
					trackInfoDescription = metadataInfo2;
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(2);
					// The analytics status depends on whether the uri differs from lastBadHtml.
					if (isNewTrackInfo(item.uri)) {
						String status = "Valid 7.html";
						Analytics.logDetail("Audio", "Show Track Info", status);
					} else {
						String status = "Invalid 7.html";
						Analytics.logDetail("Audio", "Show Track Info", status);
					}
				}
			});
		}
	}

	/**
	 * A null uri counts as not new.
	 */
	private boolean isNewTrackInfo(String url) {
		return (url != null && !url.equals(lastBadHtml));
	}

	/**
	 * Managed dialogs are created once per id and prepared again on every showDialog. Dialog 2's
	 * view is kept in trackInfoView so onPrepareDialog and onSaveInstanceState can reach it.
	 * Dismissing dialog 2 in either way clears showingTrackInfo.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		switch (id) {
			case 2:
				int layoutId = R.layout.audio_track_info;
				trackInfoView = LayoutInflater.from(this).inflate(layoutId, null);
				dialog = new AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public final void onClick(DialogInterface dialog, int which) {
						showingTrackInfo = false;
					}
				}).setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface dialog) {
						showingTrackInfo = false;
					}
				}).create();
				break;
			case 3: {
				ProgressDialog progress = new ProgressDialog(this);
				dialog = progress;
				String msg = getString(R.string.getting_track_info);
				progress.setMessage(msg);
				boolean indeterminate = true;
				progress.setIndeterminate(indeterminate);
				// Cancelling the progress dialog stops a running loader and removes the dialog, so
				// the next showDialog(3) builds it fresh.
				progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface dialog) {
						if (trackInfoLoader != null) {
							trackInfoLoader.cancel(true);
							trackInfoLoader = null;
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
	 * For dialog 3 this starts the fetch that matches the item type. For dialog 2 it copies the
	 * stored texts into the view.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		if (id != 2) {
			if (id == 3) {
				if (pendingTrackItem != null) {
					final AudioItem item = pendingTrackItem;
					// A live stream with a new uri gets a MediaLoader fetch. A stream whose uri
					// equals lastBadHtml skips the network and is shown with empty metadata.
					if (item.type.isLiveStream()) {
						boolean isNew = isNewTrackInfo(item.uri);
						if (isNew) {
							pendingTrackItem = item;
							MediaLoader.LoadCallback listener = new Audio39398ResultListener(this, item);
							MediaLoader.LoadCallback metadataListener = listener;
							MediaLoader cachedTrackInfoTask = new MediaLoader(metadataListener);
							trackInfoLoader = cachedTrackInfoTask;
							String url = item.uri;
							cachedTrackInfoTask.execute(url);
						} else {
							StreamMetadata metadata = StreamMetadata.empty();
							showTrackInfo(item, metadata);
						}
					} else {
						pendingTrackItem = item;
						MetadataCallback listener = new Audio39398MetadataCallback(this, item);
						MetadataCallback infoListener = listener;
						// A bundled asset is read through an AssetFileDescriptor. A remote file
						// gets a RemoteMetadataTask on its uri.
						if (item.isAsset()) {
							AssetTrackInfoTask assetTrackInfoTask = new AssetTrackInfoTask(infoListener);
							trackInfoLoader = assetTrackInfoTask;
							try {
								String fileName = item.uri;
								String audioFolder = "";
								// The playlist folder is used as a path prefix. Example: folder
								// "audio" and uri "a.mp3" give "audio/a.mp3". A null or empty
								// folder leaves "a.mp3".
								audioFolder = playlist != null ? playlist.folder : null;
								if (audioFolder == null || "".equals(audioFolder)) {
									audioFolder = "";
								} else {
									audioFolder = audioFolder + "/";
								}
								fileName = audioFolder + fileName;
								AssetFileDescriptor assetFd = getAssets().openFd(fileName);
								assetTrackInfoTask.execute(assetFd);
							} catch (IOException e) {
								e.printStackTrace();
								trackInfoLoader = null;
								pendingTrackItem = null;
								if (handler != null) {
									handler.post(new Audio39398ErrorRunnable(this, item));
								}
							}
						} else {
							RemoteMetadataTask remoteMetadataTask = new RemoteMetadataTask(infoListener);
							trackInfoLoader = remoteMetadataTask;
							String url = item.uri;
							remoteMetadataTask.execute(url);
						}
					}
				} else {
					// With no pending item, for example after recreation without one, a toast
					// runnable is posted and the case is logged.
					if (handler != null) {
						handler.post(new Audio39398ToastRunnable(this));
					}
					String status = "Error (AudioItem null)";
					Analytics.logDetail("Audio", "Show Track Info", status);
				}
			}
		} else {
			// Each section's heading, divider and text are shown only when its text is non-empty.
			// An empty title uses the track_has_no_title text.
			if (showingTrackInfo) {
				if (trackInfoView != null) {
					TextView title = (TextView) trackInfoView.findViewById(R.id.title_text);
					String text = "";
					if (title != null) {
						text = trackInfoTitle;
						if (text != null && text.length() > 0) {
							title.setText(text);
						} else {
							int resId = R.string.track_has_no_title;
							text = getString(resId);
							title.setText(text);
						}
					}
					View artistLabel = trackInfoView.findViewById(R.id.artist_heading);
					View artistDivider = trackInfoView.findViewById(R.id.artist_line);
					TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
					text = trackInfoArtist;
					if (text != null && text.length() > 0) {
						if (artistLabel != null) {
							artistLabel.setVisibility(View.VISIBLE);
						}
						if (artistDivider != null) {
							artistDivider.setVisibility(View.VISIBLE);
						}
						if (artistText != null) {
							artistText.setText(text);
							artistText.setVisibility(View.VISIBLE);
						}
					} else {
						if (artistLabel != null) {
							artistLabel.setVisibility(View.GONE);
						}
						if (artistDivider != null) {
							artistDivider.setVisibility(View.GONE);
						}
						if (artistText != null) {
							artistText.setVisibility(View.GONE);
						}
					}
					View albumLabel = trackInfoView.findViewById(R.id.album_heading);
					View albumDivider = trackInfoView.findViewById(R.id.album_line);
					TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
					text = trackInfoAlbum;
					if (text != null && text.length() > 0) {
						if (albumLabel != null) {
							albumLabel.setVisibility(View.VISIBLE);
						}
						if (albumDivider != null) {
							albumDivider.setVisibility(View.VISIBLE);
						}
						if (albumText != null) {
							albumText.setText(text);
							albumText.setVisibility(View.VISIBLE);
						}
					} else {
						if (albumLabel != null) {
							albumLabel.setVisibility(View.GONE);
						}
						if (albumDivider != null) {
							albumDivider.setVisibility(View.GONE);
						}
						if (albumText != null) {
							albumText.setVisibility(View.GONE);
						}
					}
					View yearLabel = trackInfoView.findViewById(R.id.year_heading);
					View yearDivider = trackInfoView.findViewById(R.id.year_line);
					TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
					text = trackInfoYear;
					if (text != null && text.length() > 0) {
						if (yearLabel != null) {
							yearLabel.setVisibility(View.VISIBLE);
						}
						if (yearDivider != null) {
							yearDivider.setVisibility(View.VISIBLE);
						}
						if (yearText != null) {
							yearText.setText(text);
							yearText.setVisibility(View.VISIBLE);
						}
					} else {
						if (yearLabel != null) {
							yearLabel.setVisibility(View.GONE);
						}
						if (yearDivider != null) {
							yearDivider.setVisibility(View.GONE);
						}
						if (yearText != null) {
							yearText.setVisibility(View.GONE);
						}
					}
					View shoutcastLabel = trackInfoView.findViewById(R.id.shoutcast_heading);
					View shoutcastDivider = trackInfoView.findViewById(R.id.shoutcast_line);
					TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
					text = trackInfoShoutcast;
					if (text != null && text.length() > 0) {
						if (shoutcastLabel != null) {
							shoutcastLabel.setVisibility(View.VISIBLE);
						}
						if (shoutcastDivider != null) {
							shoutcastDivider.setVisibility(View.VISIBLE);
						}
						if (shoutcastText != null) {
							shoutcastText.setText(text);
							shoutcastText.setVisibility(View.VISIBLE);
						}
					} else {
						if (shoutcastLabel != null) {
							shoutcastLabel.setVisibility(View.GONE);
						}
						if (shoutcastDivider != null) {
							shoutcastDivider.setVisibility(View.GONE);
						}
						if (shoutcastText != null) {
							shoutcastText.setVisibility(View.GONE);
						}
					}
					View descriptionLabel = trackInfoView.findViewById(R.id.description_heading);
					View descriptionDivider = trackInfoView.findViewById(R.id.description_line);
					TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
					text = trackInfoDescription;
					if (text != null && text.length() > 0) {
						if (descriptionLabel != null) {
							descriptionLabel.setVisibility(View.VISIBLE);
						}
						if (descriptionDivider != null) {
							descriptionDivider.setVisibility(View.VISIBLE);
						}
						if (descriptionText != null) {
							descriptionText.setText(text);
							descriptionText.setVisibility(View.VISIBLE);
							final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
							if (scrollView != null) {
								// Scrolling is posted so it runs after the view has been laid out
								// with the new text. Scrolling before layout would be clamped to
								// 0.
								scrollView.post(new Runnable() {
									@Override
									public final void run() {
										scrollView.scrollTo(0, trackInfoScrollY);
									}
								});
							}
						}
					} else {
						if (descriptionLabel != null) {
							descriptionLabel.setVisibility(View.GONE);
						}
						if (descriptionDivider != null) {
							descriptionDivider.setVisibility(View.GONE);
						}
						if (descriptionText != null) {
							descriptionText.setVisibility(View.GONE);
						}
					}
				}
			}
		}
	}

	/**
	 * Code 50 returns from the write-settings screen. When the permission is now granted and a
	 * request is pending, the flow continues to the storage permission step; otherwise the pending
	 * request is dropped.
	 */
	@Override
	protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
		switch (requestCode) {
			case 50: {
				if (canWriteSettings()) {
					if (permissionRequestType != -1 && permissionItemId != -1) {
						requestRingtonePermission(permissionRequestType, permissionItemId);
					}
				} else {
					permissionRequestType = -1;
					permissionItemId = -1;
				}
			}
			break;
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * A phone type of 0 means there is no phone radio. If the telephony service is unavailable, a
	 * phone is assumed.
	 */
	private boolean hasPhoneService() {
		boolean hasService = true;
		TelephonyManager phoneService = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
		if (phoneService != null) {
			hasService = phoneService.getPhoneType() != 0;
		}
		return hasService;
	}

	/**
	 * Needs mounted external storage, a playlist, a valid position and a non-live item. A ringtone
	 * also needs a phone radio. The item, playlist folder and sound type are passed to
	 * SetRingtoneService, which does the work outside this screen; each failed check shows a toast
	 * instead.
	 */
	private void setRingtoneOrSoundForItem(int position, int type) {
		String state = Environment.getExternalStorageState();
		String mediaMounted = Environment.MEDIA_MOUNTED;
		boolean externalStorageMounted = mediaMounted.equals(state);
		if (externalStorageMounted) {
			if (playlist != null) {
				AudioItem item = null;
				if (playlist.isValidIndex(position)) {
					item = playlist.getItem(position);
				}
				if (item != null) {
					boolean isLive = item.type.isLiveStream();
					if (isLive) {
						String alertMessage = getString(R.string.unable_to_set_live_stream, typeLabel(type));
						Toast.makeText(this, alertMessage, Toast.LENGTH_LONG).show();
					} else {
						boolean setRingtone = hasPhoneService();
						if (setRingtone || type != RingtoneManager.TYPE_RINGTONE) {
							Intent setRingtoneService = new Intent(this, SetRingtoneService.class);
							String key = "com.dalvitix.dev10.englishaudiobiblecev.SetRingtoneService.AUDIO_ITEM";
							setRingtoneService.putExtra(key, item);
							String audioFolder = playlist.folder;
							key = "com.dalvitix.dev10.englishaudiobiblecev.SetRingtoneService.AUDIO_FOLDER";
							setRingtoneService.putExtra(key, audioFolder);
							key = "com.dalvitix.dev10.englishaudiobiblecev.SetRingtoneService.RINGTONE_TYPE";
							setRingtoneService.putExtra(key, type);
							startService(setRingtoneService);
						} else {
							String alertMessage = getString(R.string.unable_to_set_ringtone_on_wifi);
							Toast.makeText(this, alertMessage, Toast.LENGTH_LONG).show();
						}
					}
				} else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else {
			String alertMessage = getString(R.string.unable_to_set_no_external_storage, typeLabel(type));
			Toast.makeText(this, alertMessage, Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Only the three RingtoneManager types used above are accepted; any other value throws
	 * IllegalArgumentException.
	 */
	private String typeLabel(int type) {
		String label;
		switch (type) {
			case RingtoneManager.TYPE_RINGTONE:
				label = getString(R.string.ringtone);
				break;
			case RingtoneManager.TYPE_NOTIFICATION:
				label = getString(R.string.notification_sound);
				break;
			case RingtoneManager.TYPE_ALARM:
				label = getString(R.string.alarm_sound);
				break;
			default:
				throw new IllegalArgumentException("Invalid type: " + type);
		}
		return label;
	}

	/**
	 * Builds the share text for an item. Example: title "Psalm 1", artist "A", no album, year "Y"
	 * gives "Psalm 1 (A, Y)", then a shareable uri is appended after a space. With no title the
	 * uri alone is used. The label is always passed through listening_to, even when empty.
	 */
	private String describeTrack(AudioItem item) {
		String label = "";
		if (item != null) {
			String itemTitle = item.title;
			if (itemTitle != null && itemTitle.length() > 0) {
				String author = item.artist;
				String book = item.album;
				String location = item.year;
				boolean hasAuthor = (author != null && author.length() > 0);
				boolean hasBook = (book != null && book.length() > 0);
				boolean hasLocation = (location != null && location.length() > 0);
				if (hasAuthor || hasBook || hasLocation) {
					itemTitle = itemTitle + " (";
					if (hasAuthor) {
						itemTitle = itemTitle + author;
						if (hasBook) {
							itemTitle = itemTitle + ", " + book;
						}
						if (hasLocation) {
							itemTitle = itemTitle + ", " + location;
						}
					} else if (hasBook) {
						itemTitle = itemTitle + book;
						if (hasLocation) {
							itemTitle = itemTitle + ", " + location;
						}
					} else if (hasLocation) {
						itemTitle = itemTitle + location;
					}
					itemTitle = itemTitle + ")";
				}
				if (item.hasShareableUri()) {
					if (itemTitle.length() > 0) {
						itemTitle = itemTitle + " ";
					}
					itemTitle = itemTitle + item.uri;
				}
				label = itemTitle;
			} else {
				String location = item.uri;
				if (location != null && location.length() > 0) {
					label = item.uri;
				}
			}
		}
		int resId = R.string.listening_to;
		String message = getString(resId, label);
		return message;
	}

	@Override
	public void onClick(View view) {
		if (view == null) {
			return;
		}
		int viewId = view.getId();
		int currentTrackIndex;
		String key;
		// Play sends the playlist's current index with PLAY. Pause and stop only forward their
		// action to the service.
		if (viewId == R.id.play) {
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.retryCount = 0;
				Intent bindIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				currentTrackIndex = 0;
				if (playlist != null) {
					currentTrackIndex = playlist.getCurrentIndex();
				}
				bindIntent.putExtra("com.dalvitix.dev10.englishaudiobiblecev.extra.TRACK_INDEX", currentTrackIndex);
				key = "com.dalvitix.dev10.englishaudiobiblecev.extra.PLAYER_TYPE";
				bindIntent.putExtra(key, 0);
				startService(bindIntent);
				String tag = getEventPrefix();
				String eventName = getString(R.string.Audio39398_activity_title);
				Analytics.logEvent("Audio", "Play", "Audio39398");
			}
		} else if (viewId == R.id.pause) {
			if (audioService != null) {
				Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
				startService(pauseIntent);
			}
		} else if (viewId == R.id.stop) {
			if (audioService != null) {
				Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
				startService(stopIntent);
			}
		} else if (viewId == R.id.prev) {
			// While the service plays this playlist, previous and next go to the service.
			// Otherwise only the local selection moves and the list is redrawn, without starting
			// playback.
			if (isPlayingPlaylist()) {
				Intent previousIntent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
				startService(previousIntent);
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
		} else if (viewId == R.id.next) {
			if (isPlayingPlaylist()) {
				Intent nextIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
				startService(nextIntent);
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
		} else if (viewId == R.id.indicator_shuffle) {
			// Toggles between the two shuffle modes and shows a toast naming the new state.
			if (getShuffleMode() == ShuffleMode.SEQUENTIAL) {
				int resId = R.string.audio_shuffle_is_on;
				String message = getString(resId);
				setShuffleMode(ShuffleMode.SHUFFLE, message);
			} else {
				int resId = R.string.audio_shuffle_is_off;
				String message = getString(resId);
				setShuffleMode(ShuffleMode.SEQUENTIAL, message);
			}
		} else if (viewId == R.id.indicator_repeat) {
			// Cycles repeat OFF → ONE_TRACK → ALL_TRACKS → OFF, with a toast for each step.
			RepeatMode repeatMode = getRepeatMode();
			switch (repeatMode) {
				case OFF:
					int resId = R.string.repeating_current_song;
					String message = getString(resId);
					setRepeatMode(RepeatMode.ONE_TRACK, message);
					break;
				case ONE_TRACK:
					resId = R.string.repeating_all_songs;
					message = getString(resId);
					setRepeatMode(RepeatMode.ALL_TRACKS, message);
					break;
				case ALL_TRACKS:
					resId = R.string.repeat_is_off;
					message = getString(resId);
					setRepeatMode(RepeatMode.OFF, message);
					break;
				default:
					break;
			}
		}
	}

	/**
	 * Shows the refresh spinner now if the menu item exists, or otherwise records the request for
	 * onCreateOptionsMenu.
	 */
	private void expandRefreshLoader() {
		if (refreshMenuItem != null) {
			MenuItemCompat.expandActionView(refreshMenuItem);
			startProgressWhenReady = false;
		} else {
			startProgressWhenReady = true;
		}
	}

	/**
	 * Hides the spinner if shown and drops any recorded request.
	 */
	private void collapseRefreshLoader() {
		if (refreshMenuItem != null) {
			MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		startProgressWhenReady = false;
	}

	/**
	 * Redraws the control bar from the service. The seek bar is active only while the service
	 * holds this playlist. Then the bar's maximum is the track duration, the times come from the
	 * current position, and a progress tick is queued every 1000 ms while playing. In every other
	 * case the bar is reset to 0:00 with the default title.
	 */
	private void updatePlaybackUi() {
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar != null) {
			if (audioService != null && isPlayingPlaylist()) {
				seekBar.setEnabled(true);
				if (audioService.hasTrack()) {
					int max = audioService.getDuration();
					seekBar.setMax(max);
					// The title is replaced only when its view was dropped, there is no status
					// text, or it still shows the no_track text. A title already set by a
					// broadcast stays as it is.
					if (titleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
						setTrackTitle(audioService.getNowPlayingText());
					}
					int position = audioService.getCurrentPosition();
					int progress = 0;
					String time = "0:00";
					// The service reports -1 when it has no position. The bar then shows 0 and
					// "0:00".
					if (position != -1) {
						progress = position;
						seekBar.setProgress(progress);
						time = TimeFormatter.format(progress);
						setCurrentTime(time);
					} else {
						progress = 0;
						seekBar.setProgress(progress);
						setCurrentTime(time);
					}
					int duration = audioService.getDuration();
					if (duration != -1) {
						time = TimeFormatter.format(duration);
						setTotalTime(time);
					} else {
						time = "0:00";
						setTotalTime(time);
					}
					if (audioService.isPlaying()) {
						int delay = 1000;
						seekBar.postDelayed(progressUpdater, delay);
					}
				} else {
					int progress = 0;
					seekBar.setProgress(progress);
				}
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					@Override
					public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
						// Only user drags seek, and only while this playlist is active.
						// Programmatic setProgress calls pass fromUser as false.
						if (fromUser && audioService != null) {
							if (isPlayingPlaylist()) {
								audioService.seekTo(progress);
							}
							String time = TimeFormatter.format(progress);
							setCurrentTime(time);
						}
					}

					@Override
					public final void onStartTrackingTouch(SeekBar seekBar) {

					}

					@Override
					public final void onStopTrackingTouch(SeekBar seekBar) {

					}
				});
				boolean playing = audioService.isPlaying();
				setPlayButtons(playing);
			} else {
				seekBar.setEnabled(false);
				int progress = 0;
				seekBar.setProgress(progress);
				boolean playing = false;
				setPlayButtons(playing);
				String time = "0:00";
				setCurrentTime(time);
				time = "0:00";
				setTotalTime(time);
				String defaultTitle = getString(R.string.no_track);
				setTrackTitle(defaultTitle);
				hideTrackProgress();
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

	/**
	 * On connect, takes the service from the binder, marks it bound and redraws. If the service
	 * already has a non-empty playlist that is the same playlist, that instance replaces the local
	 * one, so both share one selection and state. If the service has none, it is given the local
	 * playlist. Pending auto-play runs after that.
	 */
	private ServiceConnection audioConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName name, IBinder service) {
			ServiceBinder selected = (ServiceBinder) service;
			audioService = (AudioService) selected.service.get();
			serviceBound = true;
			updatePlaybackUi();
			if (audioService != null && isPlayingPlaylist()) {
				AudioService.PlaybackState currentState = audioService.getState();
				if (currentState == AudioService.PlaybackState.Paused) {
					// A paused track shows a blinking current time.
					startProgressBlink();
				}
			}
			if (playlist != null && audioService != null) {
				Playlist currentPlaylist = audioService.getPlaylist();
				// When the service holds a non-empty playlist that is not this screen's, both keep
				// their own and the service's playback is left alone.
				if (currentPlaylist != null && currentPlaylist.size() != 0) {
					boolean replaceActive = playlist.isSamePlaylist(currentPlaylist);
					if (replaceActive) {
						playlist = currentPlaylist;
						audioService.retryCount = 0;
						audioService.setAutoPlay(false);
						PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
						if (adapter != null) {
							adapter.setPlaylist(currentPlaylist);
						}
					}
				} else {
					audioService.setPlaylist(playlist);
					audioService.retryCount = 0;
					audioService.setAutoPlay(false);
				}
				if (autoPlayTrack >= 0) {
					playItem(autoPlayTrack);
					autoPlayTrack = -1;
					pendingPlayFromStart = false;
				} else if (pendingPlayFromStart) {
					playItem(0);
					pendingPlayFromStart = false;
				}
			}
			ShuffleMode shuffleMode = getShuffleMode();
			updateShuffleButton(shuffleMode);
			RepeatMode repeatMode = getRepeatMode();
			updateRepeatButton(repeatMode);
		}

		@Override
		public final void onServiceDisconnected(ComponentName name) {
			// Only the flag changes. audioService keeps its reference until onDestroy.
			serviceBound = false;
		}
	};

	/**
	 * On connect, loads and merges the shared cache index and then selects this screen's own cache
	 * file.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName name, IBinder service) {
			ServiceBinder selected = (ServiceBinder) service;
			audioCacheService = (AudioCacheService) selected.service.get();
			cacheBound = true;
			String cacheIndex = "audio_cache.dat";
			audioCacheService.loadAndMerge(cacheIndex);
			String defaultFolder = "Audio39398_cache.dat";
			audioCacheService.selectCacheFile(defaultFolder);
		}

		@Override
		public final void onServiceDisconnected(ComponentName name) {
			cacheBound = false;
			metadataLoader = null;
		}
	};

	/**
	 * Each tick toggles the current-time label, making it blink while paused. hideTrackProgress
	 * stops it and leaves the label visible.
	 */
	private BlinkTimer progressBlinker = new BlinkTimer(new Runnable() {
		@Override
		public final void run() {
			if (currentTimeView != null) {
				if (blinkOn) {
					currentTimeView.setVisibility(View.VISIBLE);
				} else {
					currentTimeView.setVisibility(View.INVISIBLE);
				}
				blinkOn = !blinkOn;
			}
		}
	});

	/**
	 * Asks the manager to load the saved JSON playlist no older than maxAge. It answers with
	 * PLAYLIST_LOADED, or with PLAYLIST_NOT_LOADED, which triggers an expansion.
	 */
	private void loadPlaylist(long maxAge) {
		Intent loadIntent = new Intent("com.dalvitix.dev10.englishaudiobiblecev.Audio39398.PlaylistManager.action.LOAD", null, this, Audio39398_PlaylistManager.class);
		String key = "com.dalvitix.dev10.englishaudiobiblecev.PlaylistManager.extra.FILENAME";
		String filename = "Audio39398_playlist.json";
		loadIntent.putExtra(key, filename);
		key = "com.dalvitix.dev10.englishaudiobiblecev.PlaylistManager.extra.MAX_AGE_MILLISECS";
		loadIntent.putExtra(key, maxAge);
		startService(loadIntent);
	}

	/**
	 * Places the current playlist in the manager's static slot, then sends SAVE for the same JSON
	 * file.
	 */
	private void requestSavePlaylist() {
		Intent saveIntent = new Intent("com.dalvitix.dev10.englishaudiobiblecev.Audio39398.PlaylistManager.action.SAVE", null, this, Audio39398_PlaylistManager.class);
		String key = "com.dalvitix.dev10.englishaudiobiblecev.PlaylistManager.extra.FILENAME";
		String filename = "Audio39398_playlist.json";
		saveIntent.putExtra(key, filename);
		Audio39398_PlaylistManager.setCurrentPlaylist(playlist);
		startService(saveIntent);
	}

	/**
	 * Exactly one of play and pause is visible. Pause shows only when playing is true and the
	 * service holds this playlist.
	 */
	private void setPlayButtons(boolean playing) {
		boolean showPause = false;
		if (!(playing && isPlayingPlaylist())) {
		} else {
			showPause = true;
		}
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

	/**
	 * Sequential resets the icon and dims it. Shuffle only tints it with the active color.
	 */
	private void updateShuffleButton(ShuffleMode shuffleMode) {
		ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (shuffleButton != null) {
			switch (shuffleMode) {
				default:
				case SEQUENTIAL:
					shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					shuffleButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					break;
				case SHUFFLE:
					shuffleButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	/**
	 * One-track repeat swaps in the repeat-one icon. Off and all-tracks use the plain icon, dimmed
	 * for off and active for all.
	 */
	private void updateRepeatButton(RepeatMode repeatMode) {
		ImageView repeatButton = (ImageView) findViewById(R.id.indicator_repeat);
		if (repeatButton != null) {
			switch (repeatMode) {
				default:
				case OFF:
					repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					break;
				case ONE_TRACK:
					repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					repeatButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
					break;
				case ALL_TRACKS:
					repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatButton.setColorFilter(ThemeUtils.getAttributeColor(this, R.attr.colorPrimary));
					repeatButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	/**
	 * One Toast is reused, so quick toggles replace its text instead of queueing several toasts.
	 */
	private void showToast(String text) {
		if (text != null) {
			if (text.length() > 0) {
				String useText = text;
				if (statusToast == null) {
					String emptyText = "";
					int duration = Toast.LENGTH_SHORT;
					statusToast = Toast.makeText(this, emptyText, duration);
				}
				if (statusToast != null) {
					statusToast.setText(useText);
					statusToast.show();
				}
			}
		}
	}

	private void setTotalTime(String totalText) {
		if (totalTimeView == null) {
			totalTimeView = (TextView) findViewById(R.id.time_total);
		}
		if (totalTimeView != null) {
			totalTimeView.setText(totalText);
		}
	}

	private void setCurrentTime(String currentText) {
		if (currentTimeView == null) {
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(currentText);
		}
	}

	/**
	 * statusText is stored even when the view is missing, so the text is still saved and restored.
	 */
	private void setTrackTitle(String title) {
		statusText = title;
		if (titleView == null) {
			titleView = (TextView) findViewById(R.id.track_title);
		}
		if (titleView != null) {
			titleView.setText(title);
		}
	}

	private void hideTrackProgress() {
		if (progressBlinker != null && currentTimeView != null) {
			progressBlinker.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	private void startProgressBlink() {
		if (progressBlinker != null) {
			progressBlinker.start();
		}
	}

	/**
	 * False without a cache service or with a null or empty name. Otherwise it checks the file at
	 * the cache service's path.
	 */
	private boolean cachedFileExists(String fileName) {
		return audioCacheService != null && fileName != null && fileName.length() > 0 && new File(audioCacheService.getFilePath(fileName)).exists();
	}

	// Hands the loaded playlist to the service, keeping the track that is currently playing selected
	private void syncWithServicePlaylist(Playlist newPlaylist) {
		// With no service playlist, the new one is handed over as is. If the service's playlist
		// differs and is not the same playlist, the method returns without handing anything over.
		// If it is the same playlist, the service's current item is located again in the new list,
		// first by item and then by uri. Example: "b.mp3" at index 1 before and index 3 after
		// makes index 3 current.
		if (audioService != null && newPlaylist != null) {
			Playlist currentPlaylist = audioService.getPlaylist();
			if (currentPlaylist != null) {
				Playlist.checkState();
				if (!currentPlaylist.matches(playlist)) {
					if (!currentPlaylist.isSamePlaylist(newPlaylist)) {
						return;
					}
					int index = currentPlaylist.getCurrentIndex();
					if (index == -1 || !AudioItem.areSame(currentPlaylist.getItem(index), audioService.getCurrentItem())) {
						AudioItem currentItem = audioService.getCurrentItem();
						if (currentItem != null) {
							index = newPlaylist.indexOf(currentItem);
							if (index == -1) {
								index = newPlaylist.indexOfUri(currentItem.uri);
							}
						} else {
							index = -1;
						}
					}
					if (newPlaylist.isValidIndex(index)) {
						newPlaylist.setCurrentIndex(index);
					}
				}
				// Copies the service's playback state into the new playlist before handing it
				// over.
				newPlaylist.playerState = audioService.getState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.retryCount = 0;
		}
	}

	/**
	 * Moves the seek bar and time label to the service's position and re-posts itself every 1000
	 * ms while playing. It stops once playback stops or seekBar is cleared in onStop.
	 */
	private Runnable progressUpdater = new Runnable() {

		@Override
		public final void run() {
			if (audioService != null) {
				if (seekBar != null) {
					int position = audioService.getCurrentPosition();
					if (position != -1) {
						int progress = position;
						seekBar.setProgress(progress);
						String time = TimeFormatter.format(progress);
						setCurrentTime(time);
					} else {
						seekBar.setProgress(position);
						String time = "0:00";
						setCurrentTime(time);
					}
					boolean isPlaying = audioService.isPlaying();
					if (isPlaying) {
						int delay = 1000;
						seekBar.postDelayed(progressUpdater, delay);
					}
				}
			}
		}
	};

	/**
	 * Applies playback broadcasts to the control bar, ignoring them while the service holds a
	 * different playlist. STATE_CHANGED carries a PlaybackState name. Preparing and Playing show
	 * pause, Paused starts the blink, and Stopped resets the bar. The list is then redrawn so the
	 * rows reflect the new state.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (!isPlayingPlaylist()) {
				return;
			}
			if ("com.dalvitix.dev10.englishaudiobiblecev.broadcast.STATE_CHANGED".equals(action)) {
				String stateName = intent.getStringExtra("com.dalvitix.dev10.englishaudiobiblecev.extra.STATE");
				intent.getIntExtra("com.dalvitix.dev10.englishaudiobiblecev.extra.PLAYER_TYPE", 0);
				AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
				switch (state) {
					case Preparing:
						if (audioService != null) {
							String title = audioService.getNowPlayingText();
							setTrackTitle(title);
						}
						boolean playing = true;
						setPlayButtons(playing);
						hideTrackProgress();
						if (seekBar != null) {
							int progress = 0;
							seekBar.setProgress(progress);
						}
						String livePlayText = "0:00";
						setCurrentTime(livePlayText);
						break;
					case Playing:
						playing = true;
						updatePlaybackUi();
						setPlayButtons(playing);
						hideTrackProgress();
						break;
					case Paused:
						playing = false;
						setPlayButtons(playing);
						startProgressBlink();
						break;
					case Stopped:
						if (seekBar == null) {
							seekBar = (SeekBar) findViewById(R.id.seekbar);
						}
						if (seekBar != null) {
							int progress = 0;
							seekBar.setProgress(progress);
						}
						String time = "0:00";
						setCurrentTime(time);
						String title = null;
						playing = false;
						setPlayButtons(playing);
						hideTrackProgress();
						// When stopped, the title is blanked unless it already shows the no_track
						// text.
						if (statusText != null) {
							if (!statusText.equals(getString(R.string.no_track))) {
								title = "";
								setTrackTitle(title);
							}
						}
						break;
					default:
						break;
				}
				RecyclerView.Adapter listAdapter = recyclerView.getAdapter();
				if (listAdapter != null) {
					listAdapter.notifyDataSetChanged();
				}
			} else if ("com.dalvitix.dev10.englishaudiobiblecev.broadcast.POSITION_CHANGED".equals(action)) {
				// SEEK_POSITION defaults to 0 when the extra is missing.
				if (seekBar != null) {
					String key = "com.dalvitix.dev10.englishaudiobiblecev.extra.SEEK_POSITION";
					int position = 0;
					position = intent.getIntExtra(key, 0);
					int progress = 0;
					progress = position;
					seekBar.setProgress(progress);
					String time = TimeFormatter.format(progress);
					setCurrentTime(time);
				}
			} else if ("com.dalvitix.dev10.englishaudiobiblecev.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				// A null or empty text shows the no_track string. While stopped, any new text
				// becomes "" unless the title already shows no_track, which keeps a stopped bar
				// from showing a track name.
				String title = null;
				title = intent.getStringExtra("com.dalvitix.dev10.englishaudiobiblecev.extra.NOW_PLAYING_TEXT");
				if (title != null) {
					if (title.length() != 0) {
						if (audioService != null) {
							AudioService.PlaybackState playbackState = audioService.getState();
							AudioService.PlaybackState stoppedState = AudioService.PlaybackState.Stopped;
							if (playbackState == stoppedState) {
								if (statusText != null) {
									String defaultTitle = getString(R.string.no_track);
									if (!statusText.equals(defaultTitle)) {
										title = "";
									}
								}
							}
						}
					} else {
						title = getString(R.string.no_track);
					}
				} else {
					title = getString(R.string.no_track);
				}
				setTrackTitle(title);
			} else if ("com.dalvitix.dev10.englishaudiobiblecev.broadcast.TRACK_CHANGED".equals(action)) {
			} else if ("com.dalvitix.dev10.englishaudiobiblecev.broadcast.ERROR".equals(action)) {
				String errorMessage = intent.getStringExtra("com.dalvitix.dev10.englishaudiobiblecev.extra.ERROR_MESSAGE");
				if (errorMessage != null) {
					setTrackTitle(errorMessage);
				}
			}
		}
	}

	@Override
	protected void onUserLeaveHint() {
	}

	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (!"com.dalvitix.dev10.englishaudiobiblecev.SetRingtoneService.RINGTONE_SET".equals(action)) {
				"com.dalvitix.dev10.englishaudiobiblecev.SetRingtoneService.ERROR".equals(action);
			}
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}

	/**
	 * Applies manager results. LOADED and EXPANDED both adopt the manager's playlist with the
	 * stored modes, sync it with the service, redraw the list and indicators, and hand it to the
	 * service when the service had none or the same playlist. LOADED also saves it back and
	 * refreshes the bar. EXPANDED hides the spinner. NOT_LOADED starts an expansion.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			Playlist loadedItems;
			boolean playingPlaylist = false;
			if ("com.dalvitix.dev10.englishaudiobiblecev.Audio39398.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				if (audioService != null) {
					// Checked against the old playlist before it is replaced below. Comparing
					// afterwards would test the newly loaded one instead.
					if (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist)) {
						playingPlaylist = true;
					}
				}
				RepeatMode expected = getRepeatMode();
				ShuffleMode expectedShuffleMode = getShuffleMode();
				loadedItems = Audio39398_PlaylistManager.getCurrentPlaylist();
				if (loadedItems != null) {
					playlist = loadedItems;
					playlist.repeatMode = expected;
					playlist.shuffleMode = expectedShuffleMode;
					syncWithServicePlaylist(playlist);
					refreshList();
					ShuffleMode shuffleMode = getShuffleMode();
					updateShuffleButton(shuffleMode);
					RepeatMode repeatMode = getRepeatMode();
					updateRepeatButton(repeatMode);
					requestSavePlaylist();
					if (playingPlaylist) {
						audioService.setPlaylist(playlist);
						audioService.retryCount = 0;
					}
					updatePlaybackUi();
					if (audioService != null && isPlayingPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
						startProgressBlink();
					}
				}
			} else if ("com.dalvitix.dev10.englishaudiobiblecev.Audio39398.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				expandPlaylist();
			} else if ("com.dalvitix.dev10.englishaudiobiblecev.Audio39398.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				if (audioService != null) {
					if (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist)) {
						playingPlaylist = true;
					}
				}
				RepeatMode expected = getRepeatMode();
				ShuffleMode expectedShuffleMode = getShuffleMode();
				loadedItems = Audio39398_PlaylistManager.getCurrentPlaylist();
				if (loadedItems != null) {
					playlist = loadedItems;
					playlist.repeatMode = expected;
					playlist.shuffleMode = expectedShuffleMode;
					syncWithServicePlaylist(playlist);
					refreshList();
					ShuffleMode shuffleMode = getShuffleMode();
					updateShuffleButton(shuffleMode);
					RepeatMode repeatMode = getRepeatMode();
					updateRepeatButton(repeatMode);
					if (playingPlaylist) {
						audioService.setPlaylist(playlist);
						audioService.retryCount = 0;
					}
				}
				collapseRefreshLoader();
			} else if ("com.dalvitix.dev10.englishaudiobiblecev.Audio39398.PlaylistManager.broadcast.ERROR".equals(action)) {
				// Only an expansion error hides the spinner. Load and save errors leave the screen
				// unchanged.
				String status = intent.getStringExtra("com.dalvitix.dev10.englishaudiobiblecev.PlaylistManager.extra.STATUS");
				if (status != null) {
					PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
					switch (playlistStatus) {
						case ERROR_LOADING:
							break;
						case ERROR_EXPANDING:
							collapseRefreshLoader();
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

	@Override
	protected final String getActivityType() {
		return "Audio";
	}

	/**
	 * Reconciles the cache service's per-track flags and states with the files on disk and with
	 * the current playback, in the background. It returns true when any entry changed, and
	 * onPostExecute then redraws the list unless the task was cancelled. The activity field must
	 * be set before execute, since doInBackground reads it without a check.
	 */
	final class CacheStateTask extends AsyncTask {
		Audio39398 activity;

		@Override
		protected final void onPostExecute(Object boolResult) {
			if (!this.isCancelled()) {
				Boolean changed = (Boolean) boolResult;
				if (changed) {
					if (activity.recyclerView != null) {
						RecyclerView.Adapter listAdapter = activity.recyclerView.getAdapter();
						if (listAdapter != null) {
							listAdapter.notifyDataSetChanged();
						}
					}
				}
			}
		}

		@Override
		protected final void onCancelled() {
		}

		@Override
		protected final Object doInBackground(Object[] unused) {
			boolean changed = false;
			if (activity.playlist != null && activity.audioCacheService != null) {
				boolean cacheEnabled = CacheSettings.isCacheEnabled();
				boolean autoDownload = CacheSettings.isAutoDownloadEnabled();
				if (activity.audioService != null) {
					boolean isPlayingMedia = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
					AudioItem currentItem = isPlayingMedia ? activity.audioService.getCurrentItem() : AudioItem.empty();
					int trackCount = activity.playlist.size();
					changed = false;
					// isCancelled is checked on every track, so the cancel in onStop ends the loop
					// early.
					for (int i = 0; i < trackCount && !this.isCancelled(); i++) {
						AudioItem item = activity.playlist.getItem(i);
						if (item != null) {
							String url = item.uri;
							boolean isCurrent = item.isSameAs(currentItem);
							if (activity.audioCacheService.isKnown(url)) {
								CacheItem cacheItem = activity.audioCacheService.getCacheItem(url);
								// A track flagged as cached loses the flag when caching is off or
								// its file is gone. A track marked DOWNLOADED but not flagged is
								// flagged if its file exists, or reset to NONE if it does not.
								if (cacheItem.cached) {
									if (!(cacheEnabled && activity.cachedFileExists(cacheItem.fileName))) {
										activity.audioCacheService.setFlag(url, false);
										changed = true;
									}
								} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
									if (cacheEnabled && activity.cachedFileExists(cacheItem.fileName)) {
										activity.audioCacheService.setFlag(url, true);
									} else {
										CacheItem.CacheState newState = CacheItem.CacheState.NONE;
										activity.audioCacheService.setState(url, newState);
									}
									changed = true;
								}
								CacheItem.CacheState cacheState = cacheItem.state;
								// With auto-download on, QUEUED downloadable non-live tracks start
								// downloading. PLAYING or STREAMING marks on tracks that are not
								// the service's current one become STOPPED.
								if (autoDownload && cacheState == CacheItem.CacheState.QUEUED) {
									if (item.isDownloadable() && !item.type.isLiveStream()) {
										activity.audioCacheService.downloadFile(item.uri);
									}
								} else if ((cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING) && (!isPlayingMedia || !isCurrent)) {
									activity.audioCacheService.setState(url, CacheItem.CacheState.STOPPED);
									changed = true;
								}
							}
							// The current track's state follows the service: STREAMING or PLAYING
							// while playing, PAUSED while paused.
							if (isPlayingMedia && isCurrent) {
								if (activity.audioService.isPlaying()) {
									if (activity.audioService.isStreaming()) {
										activity.audioCacheService.setState(url, CacheItem.CacheState.STREAMING);
									} else {
										activity.audioCacheService.setState(url, CacheItem.CacheState.PLAYING);
									}
									changed = true;
								} else if (activity.audioService.isPaused()) {
									activity.audioCacheService.setState(url, CacheItem.CacheState.PAUSED);
									changed = true;
								}
							}
						}
					}
				} else {
					// Without a bound audio service, only the cached flags are reconciled and no
					// playback states are touched.
					int trackCount = activity.playlist.size();
					changed = false;
					for (int i = 0; i < trackCount && !this.isCancelled(); i++) {
						AudioItem item = activity.playlist.getItem(i);
						if (item != null) {
							String url = item.uri;
							if (activity.audioCacheService.isKnown(url)) {
								CacheItem cacheItem = activity.audioCacheService.getCacheItem(url);
								if (cacheItem.cached) {
									if (!(cacheEnabled && activity.cachedFileExists(cacheItem.fileName))) {
										activity.audioCacheService.setFlag(url, false);
										changed = true;
									}
								} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
									if (cacheEnabled && activity.cachedFileExists(cacheItem.fileName)) {
										activity.audioCacheService.setFlag(url, true);
									} else {
										CacheItem.CacheState newState = CacheItem.CacheState.NONE;
										activity.audioCacheService.setState(url, newState);
									}
									changed = true;
								}
							}
						}
					}
				}
			} else if (activity.playlist != null) {
				AudioCacheService manager = activity.audioCacheService;
			}
			Boolean result = new Boolean(changed);
			return result;
		}
	}

	/**
	 * Vertical scroll offset of the info dialog. It is saved in the bundle and reapplied after
	 * layout by onPrepareDialog.
	 */
	int trackInfoScrollY;
}

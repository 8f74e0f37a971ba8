/*
 * Shows one fixed audio playlist as a scrolling list with transport controls and drives playback
 * through a bound AudioService. onCreate either builds the playlist at once from resource arrays
 * or, for an expandable one, asks Audio39372_PlaylistManager to load or expand it, and the result
 * comes back as a local broadcast. onStart binds the audio service and registers three local
 * receivers. Those receivers and the service connection then update the shared playlist field, the
 * seek bar, the title, the play/pause buttons and the list, and onStop undoes the binding and
 * registrations. Shuffle and repeat modes persist in shared preferences, and track context menus
 * lead to caching, sharing, a track info dialog, or a permission chain that ends in setting a
 * ringtone.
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

import com.dalvitix.dev10.englishaudiobiblecev.Playlist.AdvanceReason;
import com.dalvitix.dev10.englishaudiobiblecev.Playlist.RepeatMode;
import com.dalvitix.dev10.englishaudiobiblecev.Playlist.ShuffleMode;

import java.io.File;
import java.io.IOException;

/**
 * Listens to the control buttons itself and serves the playlist adapter as both its row click
 * listener and its context menu builder, so taps on list rows arrive in onItemClick and long
 * presses arrive in onCreateItemContextMenu.
 */
public class Audio39372 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ContextMenuCreator, PlaylistAdapter.ItemClickListener {

	private static boolean firstRun = true;
	/**
	 * Static, so a single helper instance is shared by every instance of this activity;
	 * isHelperEnabled asks it with the key "none".
	 */
	private static AndromoActivity.ActivityHelper adHelper = new AndromoActivity.ActivityHelper();
	private TrackInfoTask playlistLoader;
	private LocalBroadcastManager broadcastManager;
	private AudioService audioService;
	private AudioCacheService cacheService;
	private Toast statusToast = null;
	/**
	 * The three binding flags work together: bindRequested stops onStart from issuing a second
	 * bindService while a connection is still pending, serviceBound turns true only in
	 * onServiceConnected, and onStop clears both after unbinding so the next onStart binds again.
	 */
	private boolean cacheBound;
	private boolean serviceBound = false;
	private boolean bindRequested = false;
	private boolean ringtoneEnabled = false;
	private boolean notificationSoundEnabled = false;
	private boolean alarmSoundEnabled = false;
	private boolean shareEnabled = true;
	private boolean optionsShareEnabled = true;
	private AudioServiceReceiver audioReceiver;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	/**
	 * Flipped on each tick of the blink runnable to alternate the current-time view between
	 * visible and invisible.
	 */
	private boolean blinkState = false;
	/**
	 * Mirrors the last text passed to setTrackTitle; it is saved across recreation and compared
	 * with the no_track string to decide whether a real title is currently showing.
	 */
	private String statusText;
	/**
	 * Created while the activity is constructed with no explicit Looper, so it posts to the main
	 * thread; the metadata callbacks use it to touch dialogs and fields from the UI thread.
	 */
	private final Handler handler = new Handler();
	/**
	 * Stays -1 until onCreate reads the default display's rotation.
	 */
	private int displayRotation = -1;
	/**
	 * Holds the message from the last stream loader error with code -3 or -1; isNewInfoHtml treats
	 * a uri equal to it as already checked. It is volatile because the loader callback writes it
	 * and the UI path reads it.
	 */
	volatile String lastInfoHtml;
	private View trackInfoView;
	/**
	 * The metadata task currently running for the track info dialog, or null; the progress
	 * dialog's cancel listener and onDestroy cancel it.
	 */
	TrackInfoTask infoTask;
	/**
	 * The item whose information is being fetched. It is saved in the instance state, and opening
	 * dialog 3 uses it to start the lookup.
	 */
	AudioItem pendingItem;
	/**
	 * Scroll offset of the info dialog's scroll view. It is captured in onSaveInstanceState and
	 * reapplied after the description text is set.
	 */
	int trackInfoScrollY;
	/**
	 * The trackInfo strings feed dialog 2 in onPrepareDialog; a null or empty value hides that
	 * row's heading, divider and text.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Set when showRefreshItem runs before the options menu exists; onCreateOptionsMenu reads it
	 * to start the refresh progress late.
	 */
	private boolean startProgressPending;
	/**
	 * Keeps the refresh menu item in the menu; it is set only for expandable playlists.
	 */
	private boolean needRefresh;
	/**
	 * True while dialog 2 is meant to be visible. The dialog's OK and cancel handlers clear it,
	 * and onCreate uses it to force a fresh playlist load.
	 */
	boolean showingTrackInfo;
	/**
	 * True when the track resources describe a playlist that the manager service must load or
	 * expand, rather than one built locally.
	 */
	private boolean playlistExpandable;
	/**
	 * Set when the framework retains a non-configuration instance and cleared again in onPause.
	 */
	private boolean retainingInstance;
	/**
	 * Track index from the AutoPlayTrack intent extra, read only on a fresh launch; -1 means none.
	 * It is reset after its first use, whether or not playback started.
	 */
	private int autoPlayTrack = -1;
	/**
	 * Asks for track 0 to start once both the playlist and the service are available; it is
	 * cleared after it has been acted on.
	 */
	private boolean autoPlayPending;

	// UI components
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	private MenuItem refreshItem;
	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private ImageButton playButton;
	private ImageButton pauseButton;

	// Playlist state
	private Playlist playlist;

	/**
	 * Passed to PlaybackLabels.getLabel as the fallback share label when no other share text could
	 * be built.
	 */
	int currentIndex = -1;

	/**
	 * The pending pair carries the sound type (1 ringtone, 2 notification, 3 alarm) and the track
	 * index across the permission dialogs, the settings screen and the permission callback. Both
	 * are -1 when nothing is pending.
	 */
	private int pendingRequestCode = -1;
	private int pendingTypeArg = -1;
	private int controlsColor;
	/**
	 * Refreshed from PodcastPreferences in every onStart.
	 */
	private PlayerType streamType = PlayerType.STREAM;

	// Color configurable attributes
	private int primaryColor = -536870913;
	/**
	 * Overwritten in applyThemeColors, where it defaults to primaryColor unless the toolbar theme
	 * supplies a secondary color.
	 */
	private int secondaryColor = -536870913;

	/**
	 * Gates the base activity's helper on the shared static adHelper.
	 */
	@Override
	protected final boolean isHelperEnabled() {
		return adHelper.isEnabled(this, "none");
	}


	@Override
	public final String[] getActivityClasses() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected final String getActivityType() {
		return "Audio";
	}

	@Override
	protected final String getActivityTitle() {
		return getString(R.string.Audio39372_activity_title);
	}

	@Override
	protected final void setContentLayout() {
		setContentView(R.layout.audio_main);
	}

	/**
	 * Order matters here: the controls stub is inflated before the buttons are looked up, and the
	 * list is set up before the playlist is built, because refreshPlaylistAdapter returns early
	 * when recyclerView is null.
	 */
	@Override
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		broadcastManager = LocalBroadcastManager.getInstance(this);

		setActivityTitle(R.string.Audio39372_activity_title);

		// Set up buttons
		final ViewStub musicControls = (ViewStub) findViewById(R.id.music_controls);
		// The stub is only present on the first inflation. With NO_ID as the inflated id, the
		// inflated root keeps the id from its own layout.
		if (musicControls != null) {
			musicControls.setLayoutResource(R.layout.music_controls);
			musicControls.setInflatedId(View.NO_ID);
			View inflatedView = musicControls.inflate();
			if (inflatedView == null) {
				musicControls.setVisibility(View.GONE);
			}
		}

		// The button fields are null on a fresh instance; the same lazy lookup is repeated in
		// updatePlayPauseButtons.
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
		final ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
		if (prevButton != null) {
			prevButton.setOnClickListener(this);
		}
		final ImageButton nextButton = (ImageButton) findViewById(R.id.next);
		if (nextButton != null) {
			nextButton.setOnClickListener(this);
		}
		final ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (shuffleButton != null) {
			shuffleButton.setOnClickListener(this);
		}
		final ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
		if (repeatButton != null) {
			repeatButton.setOnClickListener(this);
		}

		// Set up list
		recyclerView = (RecyclerView)findViewById(R.id.recycler);
		// Nothing here guards against a missing recycler view, so the layout must contain
		// R.id.recycler.
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		boolean playlistIsLoadingOrExpanding;

		// When state is restored with the info dialog open or a lookup in progress, the flag built
		// here makes the later load use a max age of 0, which forces a fresh playlist.
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			playlistIsLoadingOrExpanding = showingTrackInfo;

			lastInfoHtml = savedInstanceState.getString("LastBad7Html");
			pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
			if (pendingItem != null) {
				playlistIsLoadingOrExpanding = true;
			}
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
			// Restores the title text before the service reconnects, so the last status stays
			// visible meanwhile.
			if (statusText != null) {
				setTrackTitle(statusText);
			}
			startProgressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		} else {
			playlistIsLoadingOrExpanding = false;
		}

		// Check for intent extras
		Intent startingIntent = getIntent();
		// Reading the auto-play extra only when there is no saved state keeps a rotation from
		// restarting the requested track.
		if (startingIntent != null && savedInstanceState == null) {
			autoPlayTrack = startingIntent.getIntExtra("AutoPlayTrack", -1);
			startingIntent.getBooleanExtra("fromNotification", false);
		}

		autoPlayPending = false;

		// Load the playlist
		if (!Audio39372_PlaylistManager.isLoadingOrExpanding(this)) {
			// Decided from the track types and track files arrays together.
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio39372_track_types, R.array.Audio39372_track_files);
			if (playlistExpandable) {
				// Remote playlist
				needRefresh = true;
				// The max age is 0 when dialog state was restored, otherwise 24 * 60 * 60 * 1000 =
				// 86,400,000 ms; the manager gets this value with the LOAD request.
				loadPlaylist(showingTrackInfo || playlistIsLoadingOrExpanding ? 0 : 24 * 60 * 60 * 1000);
			} else {
				// Local playlist
				Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
				builder.path = "Audio39372/playlist_341947_214224_39372";
				builder = builder.addTracks(this, R.array.Audio39372_track_files, R.array.Audio39372_track_titles, R.array.Audio39372_track_descriptions, R.array.Audio39372_track_types);
				builder.loadMode = Playlist.LoadMode.AUTOMATIC;
				builder.shuffleMode = loadShuffleMode();
				builder.repeatMode = loadRepeatMode();
				// ownerClassName travels with the playlist and is later sent as the PLAYLIST_ID
				// extra for play-after-cache.
				builder.ownerClassName = getClass().getName();
				playlist = builder.build();

				// At this point the service is normally not bound yet, so the auto-play branch
				// inside is skipped; onServiceConnected handles auto-play later.
				refreshPlaylistAdapter();
			}
		} else {
			if (savedInstanceState == null) {
				// On a fresh launch that finds the manager busy, the flags are derived again here,
				// because no saved state supplied them.
				needRefresh = playlistExpandable = Playlist.isExpandable(this, R.array.Audio39372_track_types, R.array.Audio39372_track_files);
			}
			// The menu does not exist yet, so this only sets startProgressPending for
			// onCreateOptionsMenu.
			if (Audio39372_PlaylistManager.isExpanding(this)) {
				showRefreshItem();
			}
		}

		// Set volume controls
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		// Initialize ads
		LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
		AdManager.loadBanner(this, adLayout);

		// Get the display rotation for later comparison
		final WindowManager windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
		final Display display = windowManager.getDefaultDisplay();
		if (display != null) {
			displayRotation = display.getRotation();
		}

		// Set configurable colors
		applyThemeColors(-1);
	}

	/**
	 * With -1, primaryColor comes from the toolbar theme's foreground; if that attribute resolves
	 * to 0, primaryColor keeps its current value. Since -1 is also the int for opaque white, white
	 * cannot be passed as an override. Transport buttons, title and times get the primary color;
	 * the shuffle and repeat indicators get the secondary color.
	 */
	private void applyThemeColors(int primaryColorOverride) {

		if (primaryColorOverride == -1) {
			// Use the default theme toolbar primary color
			final int resId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
			if (resId != 0) {
				primaryColor = ThemeUtils.getForegroundColor(ThemeUtils.getThemedContext(this, resId));
			}
		} else {
			// Use the colors passed in
			primaryColor = primaryColorOverride;
		}

		// Secondary color defaults to the primary color
		secondaryColor = primaryColor;
		// Check if secondary accent color is defined in theme
		final int resId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
		if (resId != 0) {
			secondaryColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, resId), primaryColor);
		}

		final ImageView playImageView = (ImageView) findViewById(R.id.play);
		if (playImageView != null) {
			playImageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}
		final ImageView pauseImageView = (ImageView) findViewById(R.id.pause);
		if (pauseImageView != null) {
			pauseImageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}
		final TextView titleView = (TextView) findViewById(R.id.track_title);
		if (titleView != null) {
			titleView.setTextColor(primaryColor);
		}
		final TextView currentTimeTextView = (TextView) findViewById(R.id.time_current);
		if (currentTimeTextView != null) {
			currentTimeTextView.setTextColor(primaryColor);
		}
		final ImageView prevImageView = (ImageView) findViewById(R.id.prev);
		if (prevImageView != null) {
			prevImageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}
		final ImageView nextImageView = (ImageView) findViewById(R.id.next);
		if (nextImageView != null) {
			nextImageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}

		final ImageView shuffleImageView = (ImageView) findViewById(R.id.indicator_shuffle);
		if (shuffleImageView != null) {
			shuffleImageView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
		}
		final ImageView repeatImageView = (ImageView) findViewById(R.id.indicator_repeat);
		if (repeatImageView != null) {
			repeatImageView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
		}
		final TextView totalTimeTextView = (TextView) findViewById(R.id.time_total);
		if (totalTimeTextView != null) {
			totalTimeTextView.setTextColor(primaryColor);
		}
	}

	/**
	 * A menuItemColor of -1 leaves the controls background unchanged; otherwise the color is kept
	 * in controlsColor and painted on the controls container before the foreground colors are
	 * reapplied.
	 */
	@Override
	protected final void applyThemeColors(final int menuItemColor, final int primaryColorOverride) {
		// Apply controls background color (may be -1)
		if (menuItemColor != -1) {
			controlsColor = menuItemColor;
			final LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
			if (musicControls != null) {
				musicControls.setBackgroundColor(controlsColor);
			}
		}

		applyThemeColors(primaryColorOverride);
	}

	/**
	 * Builds "audio" + "_event" = "audio_event"; the callers discard the result.
	 */
	private static String getEventName() {
		return "Audio".toLowerCase() + "_event";
	}

	/**
	 * The bind intent carries the START action and player type 0; BIND_AUTO_CREATE creates the
	 * service if it is not running. Each receiver is registered only while its field is null,
	 * which pairs with onStop unregistering it and setting it back to null.
	 */
	@Override
	protected void onStart() {
		// Call super
		super.onStart();

		streamType = PodcastPreferences.getPlayerType(this);

		if (!serviceBound) {
			if (!bindRequested) {
				bindRequested = true;

				Intent intent = new Intent("com.dalvitix.dev10.englishaudiobiblecev.audio.action.START", null, this, AudioService.class);
				intent.putExtra("com.dalvitix.dev10.englishaudiobiblecev.extra.PLAYER_TYPE", 0);
				bindService(intent, playlistConnection, Context.BIND_AUTO_CREATE);
			}
		}

		if (audioReceiver == null) {
			final IntentFilter filter = new IntentFilter("com.dalvitix.dev10.englishaudiobiblecev.broadcast.STATE_CHANGED");
			filter.addAction("com.dalvitix.dev10.englishaudiobiblecev.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.dalvitix.dev10.englishaudiobiblecev.broadcast.POSITION_CHANGED");
			filter.addAction("com.dalvitix.dev10.englishaudiobiblecev.broadcast.TRACK_CHANGED");
			filter.addAction("com.dalvitix.dev10.englishaudiobiblecev.broadcast.ERROR");
			// Matches broadcasts that carry the default category.
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioReceiver = new AudioServiceReceiver();
			if (audioReceiver != null) {
				broadcastManager.registerReceiver(audioReceiver, filter);
			}
		}

		if (ringtoneReceiver == null) {
			final IntentFilter filter = new IntentFilter("com.dalvitix.dev10.englishaudiobiblecev.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.dalvitix.dev10.englishaudiobiblecev.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null) {
				broadcastManager.registerReceiver(ringtoneReceiver, filter);
			}
		}

		if (playlistReceiver == null) {
			final IntentFilter filter = new IntentFilter("com.dalvitix.dev10.englishaudiobiblecev.Audio39372.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.dalvitix.dev10.englishaudiobiblecev.Audio39372.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.dalvitix.dev10.englishaudiobiblecev.Audio39372.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.dalvitix.dev10.englishaudiobiblecev.Audio39372.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.dalvitix.dev10.englishaudiobiblecev.Audio39372.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null) {
				broadcastManager.registerReceiver(playlistReceiver, filter);
			}
		}

		// This draws the idle no-track state whenever audioService is still null;
		// onServiceConnected calls it again once the binding is up.
		updatePlaybackUi();
	}

	/**
	 * Applies only to expandable playlists. A manager status of EXPANDED re-runs the expansion,
	 * SAVED reloads the file with a one-day max age, and any other status leaves the playlist as
	 * it is.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();

		if (playlistExpandable) {
			AdManager.refresh();

			// Check playlist status when returning from another activity
			final PlaylistStatus status = Audio39372_PlaylistManager.getStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				// Reexpand the currently loaded playlist
				expandPlaylist();
			} else if (status == PlaylistStatus.SAVED) {
				// Reload the playlist
				loadPlaylist(24 * 60 * 60 * 1000);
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
	protected void onUserLeaveHint() {
	}

	/**
	 * Runs on every pause, so the list position and player state are stored even if the process is
	 * later killed.
	 */
	@Override
	protected void onPause() {
		super.onPause();

		savePlaybackState();
		retainingInstance = false;
	}

	/**
	 * Loads the banner again into the same layout used in onCreate.
	 */
	@Override public final void refreshAds() {
		super.refreshAds();
		LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
		AdManager.loadBanner(this, adLayout);
	}

	/**
	 * The playlist is saved unless the manager is already saving or expanding. Unbinding resets
	 * both binding flags so onStart binds again, and each receiver is unregistered and set to null
	 * so onStart registers a new one. titleView and seekBar are cleared so the next UI update
	 * looks them up again.
	 */
	@Override
	protected void onStop() {
		super.onStop();

		// Save playlist unless already saving or expanding
		if (playlistExpandable && !Audio39372_PlaylistManager.isSavingOrExpanding(this)) {
			savePlaylist();
		}

		// A sync task still running is interrupted and dropped here.
		if (cacheTask != null) {
			cacheTask.cancel(true);
			cacheTask = null;
		}

		if (serviceBound) {
			unbindService(playlistConnection);
			serviceBound = false;
			bindRequested = false;
		}

		if (audioReceiver != null) {
			broadcastManager.unregisterReceiver(audioReceiver);
			audioReceiver = null;
		}

		if (ringtoneReceiver != null) {
			broadcastManager.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}

		if (playlistReceiver != null) {
			broadcastManager.unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}

		titleView = null;
		seekBar = null;
		hideRefreshItem();
	}

	/**
	 * The info task is cancelled before super so its callback no longer targets a live lookup, and
	 * the blink timer is stopped so it stops toggling the time view.
	 */
	@Override
	protected void onDestroy() {
		if (infoTask != null) {
			infoTask.cancel(true);
			infoTask = null;
		}

		pendingItem = null;
		audioService = null;

		if (blinkHelper != null) {
			blinkHelper.stop();
		}

		super.onDestroy();
	}

	/**
	 * Only sets the flag; onPause clears it again.
	 */
	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		retainingInstance = true;

		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * The scroll offset is read from the live dialog view only while dialog 2 is showing;
	 * otherwise no offset is written and onCreate restores 0.
	 */
	@Override
	public void onSaveInstanceState(final Bundle outState) {
		// Call super
		super.onSaveInstanceState(outState);

		if (pendingItem != null) {
			outState.putParcelable("GettingTrackInfo", pendingItem);
		}
		outState.putString("LastBad7Html", lastInfoHtml);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		if (showingTrackInfo && trackInfoView != null) {
			final View trackInfoScrollView = trackInfoView.findViewById(R.id.scrollview);
			if (trackInfoScrollView != null) {
				trackInfoScrollY = trackInfoScrollView.getScrollY();
				outState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		outState.putString("TrackInfoTitle", trackInfoTitle);
		outState.putString("TrackInfoAlbum", trackInfoAlbum);
		outState.putString("TrackInfoArtist", trackInfoArtist);
		outState.putString("TrackInfoYear", trackInfoYear);
		outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		outState.putString("TrackInfoDescription", trackInfoDescription);
		outState.putBoolean("StartProgressWhenActionReady", startProgressPending);
		outState.putBoolean("NeedRefreshAction", needRefresh);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}

	@Override
	protected void onRestoreInstanceState(final Bundle savedInstanceState) {
		// Call super
		super.onRestoreInstanceState(savedInstanceState);
	}

	/**
	 * Gives the manager a playlist with only the path, modes and owner set, then sends the four
	 * resource array ids so the manager can fill it. SAVE_AFTER_EXPANDING asks it to write the
	 * result to the JSON file. The result comes back as PLAYLIST_EXPANDED, and the refresh item
	 * shows progress until then.
	 */
	private void expandPlaylist() {
		Intent intent = new Intent("com.dalvitix.dev10.englishaudiobiblecev.Audio39372.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio39372_PlaylistManager.class);
		// Set the playlist to be expanded
		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
		builder.path = "Audio39372/playlist_341947_214224_39372";
		builder.loadMode = Playlist.LoadMode.AUTOMATIC;
		builder.shuffleMode = loadShuffleMode();
		builder.repeatMode = loadRepeatMode();
		builder.ownerClassName = getClass().getName();
		Audio39372_PlaylistManager.setCurrentPlaylist(builder.build());
		intent.putExtra("com.dalvitix.dev10.englishaudiobiblecev.PlaylistManager.extra.FILES_RES_ID", R.array.Audio39372_track_files);
		intent.putExtra("com.dalvitix.dev10.englishaudiobiblecev.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio39372_track_titles);
		intent.putExtra("com.dalvitix.dev10.englishaudiobiblecev.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio39372_track_descriptions);
		intent.putExtra("com.dalvitix.dev10.englishaudiobiblecev.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio39372_track_types);
		intent.putExtra("com.dalvitix.dev10.englishaudiobiblecev.PlaylistManager.extra.FILENAME", "Audio39372_playlist.json");
		intent.putExtra("com.dalvitix.dev10.englishaudiobiblecev.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);

		showRefreshItem();
	}

	/**
	 * Creates the adapter on the first call and later only swaps its playlist, then scrolls to the
	 * "listIndex" saved by savePlaybackState. Auto-play needs both a playlist and a service. A
	 * requested track plays only when the service is stopped, or is paused on a different
	 * playlist; for example, with AutoPlayTrack 3 and the service paused on this same playlist,
	 * nothing plays and the request is dropped.
	 */
	private void refreshPlaylistAdapter() {
		if (recyclerView == null) {
			return;
		}

		if (recyclerView.getAdapter() == null) {
			recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio39372));
		} else {
			PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}
		SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		if (prefs != null) {
			int listIndex = prefs.getInt("listIndex", 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(listIndex);
			}
		}

		// Play specified track or resume playback if process killed while playing
		if (playlist != null && audioService != null) {
			if (autoPlayTrack >= 0) {
				boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
					playTrack(autoPlayTrack);
				}
				autoPlayTrack = -1;
			} else if (autoPlayPending) {
				boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
					playTrack(0);
				}
			} else {
				// With nothing to auto-play, the method returns here and autoPlayPending keeps its
				// value.
				return;
			}
			autoPlayPending = false;
		}
	}

	/**
	 * Negative positions, such as RecyclerView.NO_POSITION (-1), are ignored.
	 */
	@Override
	public final void onItemClick(int position) {
		if (position < 0) {
			return;
		}
		playTrack(position);

		// Log Analytics event
		getEventName();
		getString(R.string.Audio39372_activity_title);
		Analytics.logEvent("Audio", "Play", "Audio39372");
	}

	/**
	 * The playlist index is moved first, even when the method later returns early because the
	 * adapter has no item or the service is not bound. The service gets the playlist, a zero retry
	 * count and auto-play off, then a PLAY intent with the index; using startService keeps the
	 * service running apart from the binding.
	 */
	private void playTrack(final int index) {
		// Set the current track index in the playlist
		if (playlist != null) {
			playlist.setCurrentIndex(index);
		}

		// Get the audio item being clicked from the list adapter
		AudioItem item = null;
		PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
		if (adapter != null) {
			item = (AudioItem) adapter.getItem(index);
		}
		if (item == null) {
			return;
		}

		if (audioService == null) {
			return;
		}

		// Set playlist for audio service
		audioService.setPlaylist(playlist);

		// Set queue for audio service
		audioService.retryCount = 0;

		// Reset playback
		audioService.setAutoPlay(false);

		// Send intent to service to play the file
		Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
		playIntent.putExtra("com.dalvitix.dev10.englishaudiobiblecev.extra.TRACK_INDEX", index);
		startService(playIntent);

		// Clearing titleView makes the next updatePlaybackUi write the now-playing text again.
		titleView = null;

		// If not yet bound, the same play intent is used to bind, and onServiceConnected then
		// refreshes the UI.
		if (!serviceBound) {
			bindRequested = true;
			bindService(playIntent, playlistConnection, Context.BIND_AUTO_CREATE);
		} else {
			updatePlaybackUi();
		}
	}

	/**
	 * Holds the shuffle and repeat modes; it is a different store from
	 * getPreferences(MODE_PRIVATE), which holds the list position and player state.
	 */
	private SharedPreferences getPrefs() {
		return getSharedPreferences("com.dalvitix.dev10.englishaudiobiblecev.AudioActivity", MODE_PRIVATE);
	}

	/**
	 * Keeps the service, the local playlist, the icon and the stored preference in step. commit
	 * writes synchronously, so loadRepeatMode sees the new value at once. A null or empty
	 * toastText shows nothing, which is how the menu path stays silent.
	 */
	private void setRepeatMode(final RepeatMode mode, final String toastText) {
		// Update audio service
		if (audioService != null) {
			audioService.setRepeatMode(mode);
		}

		// Update playlist
		if (playlist != null) {
			playlist.repeatMode = mode;
		}

		// Update icon in collapsed ui
		updateRepeatIcon(mode);

		// Persist the repeat mode
		final SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			final SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", mode.name());
				editor.commit();
			}
		}

		if (toastText != null && toastText.length() > 0) {
			showToast(toastText);
		}
	}

	/**
	 * Turning shuffle on shuffles the local playlist. The service's playlist is shuffled as well
	 * unless it already has the same order as the local one, which happens when both are the same
	 * instance that was just shuffled; with no local playlist it is always shuffled. Turning
	 * shuffle off only changes the mode field.
	 */
	private void setShuffleMode(final ShuffleMode mode, final String toastText) {
		if (playlist != null) {
			playlist.shuffleMode = mode;
			if (mode == ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}
		}

		final Playlist playbackPlaylist = audioService != null ? audioService.getPlaylist() : null;
		if (playbackPlaylist != null) {
			playbackPlaylist.shuffleMode = mode;
			if (mode == ShuffleMode.SHUFFLE && (playlist != null ? !playbackPlaylist.hasSameOrder(playlist) : true)) {
				playbackPlaylist.shuffle();
			}
		}

		updateShuffleIcon(mode);

		// Persist the shuffle mode
		final SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			final SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", mode.name());
				editor.commit();
			}
		}

		if (toastText != null && toastText.length() > 0) {
			showToast(toastText);
		}
	}

	/**
	 * Preferences default to OFF, so the fallbacks to the playlist, the service and finally OFF
	 * run only when getPrefs returns null. A stored string that is not a RepeatMode name makes
	 * valueOf throw IllegalArgumentException.
	 */
	private RepeatMode loadRepeatMode() {
		RepeatMode mode = null;
		final SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			final String modeStr = prefs.getString("REPEAT_MODE", RepeatMode.OFF.name());
			mode = RepeatMode.valueOf(modeStr);
		}
		if (mode == null) {
			if (playlist != null) {
				mode = playlist.repeatMode;
			} else {
				if (audioService != null) {
					mode = audioService.getRepeatMode();
				} else {
					mode = Playlist.RepeatMode.OFF;
				}
			}
		}
		return mode;
	}

	/**
	 * Same lookup as loadRepeatMode, with SEQUENTIAL as both the stored default and the last
	 * fallback.
	 */
	private ShuffleMode loadShuffleMode() {
		ShuffleMode mode = null;
		final SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			final String modeStr = prefs.getString("PLAYLIST_MODE", ShuffleMode.SEQUENTIAL.name());
			mode = ShuffleMode.valueOf(modeStr);
		}
		if (mode == null) {
			if (playlist != null) {
				mode = playlist.shuffleMode;
			} else {
				if (audioService != null) {
					mode = audioService.getShuffleMode();
				} else {
					mode = ShuffleMode.SEQUENTIAL;
				}
			}
		}
		return mode;
	}

	/**
	 * findFirstCompletelyVisibleItemPosition returns NO_POSITION (-1) when no row fits fully on
	 * screen, and then 0 is stored. The player state name and current index are written only when
	 * a playlist exists.
	 */
	private void savePlaybackState() {
		if (layoutManager != null) {
			// Save location in list
			int index = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (index == RecyclerView.NO_POSITION) {
				index = 0;
			}
			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null) {
					editor.putInt("listIndex", index);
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
	 * The share item is shown as an action with its icon, or removed when sharing is off.
	 * refreshItem is captured only when needRefresh is set, so that showRefreshItem can expand it,
	 * and any progress requested before the menu existed starts here.
	 */
	@Override
	public boolean onCreateOptionsMenu(final Menu menu) {
		// Inflate the menu items for use in the action bar
		final MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);

		if (optionsShareEnabled) {
			final MenuItem shareItem = menu.findItem(R.id.share);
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

		if (needRefresh) {
			refreshItem = menu.findItem(R.id.refresh);
			// Show the refresh progress if still loading or expanding
			if (startProgressPending) {
				showRefreshItem();
			}
		} else {
			refreshItem = null;
			menu.removeItem(R.id.refresh);
		}

		// Call super and return
		return super.createOptionsMenu(inflater, menu);
	}

	/**
	 * Runs each time the menu opens, so the checked radio items always follow the stored modes
	 * rather than a cached menu state.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// Check the current shuffle mode
		final MenuItem shuffleMenuItem = menu.findItem(R.id.shuffle_mode);
		if (shuffleMenuItem != null) {

			SubMenu shuffleSubMenu = shuffleMenuItem.getSubMenu();
			if (shuffleSubMenu != null) {

				MenuItem itemToCheck;

				// Check whether “Shuffle” is “ON” or “OFF”
				final ShuffleMode shuffleMode = loadShuffleMode();
				// Any shuffle mode other than SEQUENTIAL checks the "on" item.
				if (shuffleMode == ShuffleMode.SEQUENTIAL) {
					itemToCheck = shuffleSubMenu.findItem(R.id.shuffle_mode_off);
				} else {
					itemToCheck = shuffleSubMenu.findItem(R.id.shuffle_mode_on);
				}
				if (itemToCheck != null) {
					itemToCheck.setChecked(true);
				}
			}
		}

		// Check the current repeat mode
		final MenuItem repeatMenuItem = menu.findItem(R.id.repeat_mode);
		if (repeatMenuItem != null) {
			SubMenu repeatSubMenu = repeatMenuItem.getSubMenu();
			if (repeatSubMenu != null) {

				// OFF, and any value without its own case, checks the off item.
				int repeatModeToCheck = R.id.repeat_mode_off;

				final Playlist.RepeatMode repeatMode = loadRepeatMode();
				switch (repeatMode) {

				case ONE_TRACK: {
					repeatModeToCheck = R.id.repeat_mode_single;
					break;
				}

				case ALL_TRACKS: {
					repeatModeToCheck = R.id.repeat_mode_all;
					break;
				}

				default:
					break;
				}

				final MenuItem itemToCheck = repeatSubMenu.findItem(repeatModeToCheck);
				if (itemToCheck != null) {
					itemToCheck.setChecked(true);
				}
			}
		}

		// Call super and return
		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * The shuffle cases leave itemPressed false, so super still receives those items and its
	 * result is returned. The repeat cases act only when a playlist exists.
	 */
	@Override
	public boolean onOptionsItemSelected(final MenuItem item) {
		// Determine which button was pressed
		boolean itemPressed = false;
		switch (item.getItemId()) {
		// Shuffle Mode MenuItem.OFF (disable shuffle)
		case R.id.shuffle_mode_off:
			setShuffleMode(ShuffleMode.SEQUENTIAL, null);
			break;

			// Shuffle Mode MenuItem.ON (enable shuffle)
		case R.id.shuffle_mode_on:
			setShuffleMode(ShuffleMode.SHUFFLE, null);
			break;

			// Repeat Mode MenuItem.OFF (disable repeat)
		case R.id.repeat_mode_off:
			if (playlist != null) {
				setRepeatMode(RepeatMode.OFF, null);
				itemPressed = true;
			}
			break;

			// Repeat Mode MenuItem.SINGLE (repeat the same track)
		case R.id.repeat_mode_single:
			if (playlist != null) {
				setRepeatMode(RepeatMode.ONE_TRACK, null);
				itemPressed = true;
			}
			break;

			// Repeat Mode MenuItem.ALL (repeat the entire list)
		case R.id.repeat_mode_all:
			if (playlist != null) {
				setRepeatMode(RepeatMode.ALL_TRACKS, null);
				itemPressed = true;
			}
			break;

			// Stop playback
		case R.id.stop:
			if (audioService != null) {
				final Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
				startService(stopIntent);
			}
			itemPressed = true;
			break;

			// Scroll to the item for the current track
		case R.id.goto_current_track:
			// The index comes from the service's playlist, which isPlayingThisPlaylist has just
			// confirmed is the one shown here, so it is a valid list position.
			if (isPlayingThisPlaylist() && audioService.getPlaylist().getCurrentIndex() != -1) {
				layoutManager.scrollToPosition(audioService.getPlaylist().getCurrentIndex());
			} else {
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
			}
			itemPressed = true;
			break;

			// Save the list state and expand the playlist again
		case R.id.refresh:
			// Save current state
			savePlaybackState();

			// Reload the playlist
			expandPlaylist();

			// Log Analytics event
			getEventName();
			getString(R.string.Audio39372_activity_title);
			Analytics.logEvent("Audio", "Refresh", "Audio39372");
			Analytics.logDetail("Audio", "Refresh", null);
			itemPressed = true;
			break;

		case R.id.share:
			String message = "";
			// Share text is chosen in order: the service's now-playing text plus the item's
			// shareable uri, then buildShareText for the local current item, then a fallback
			// label. A title equal to the no_track string is skipped.
			if (audioService != null && audioService.hasTrack()) {
				final String title = audioService.getNowPlayingText();
				if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
					message = getString(R.string.listening_to, title);
				}
				// Add the url to the track if it’s remote
				AudioItem audioItem = audioService.getCurrentItem();
				if (audioItem != null && audioItem.hasShareableUri()) {
					if (message.length() > 0) {
						message += " ";
					}
					message += audioItem.uri;
				}
			} else if (playlist != null && playlist.getCurrentIndex() != -1){
				message = buildShareText(playlist.getCurrentItem());
			}
			if (message.length() == 0) {
				// Fallback when no other source produced text: the label for currentIndex,
				// formatted with listening_to.
				String title = PlaybackLabels.getLabel(this, currentIndex);
				message = getString(R.string.listening_to, title);
			}
			final Intent intent = new Intent(Intent.ACTION_SEND);
			intent.setType("text/plain");
			intent.putExtra(Intent.EXTRA_TEXT, message);
			startActivity(intent);
			itemPressed = true;
			break;
		}

		// Call super and return
		return itemPressed ? true : super.onOptionsItemSelected(item);
	}

	/**
	 * True only with a bound service reference, a local playlist, and the service holding the same
	 * playlist.
	 */
	private boolean isPlayingThisPlaylist() {
		return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
	}

	/**
	 * Group ids encode the action and the item id carries the track index: 6 track info (only when
	 * the item exists), 1 ringtone (also needs a voice-capable phone), 2 notification sound, 3
	 * alarm sound, 4 share. Nothing is added for an invalid index.
	 */
	@Override
	public final void onCreateItemContextMenu(final ContextMenu contextMenu, final int adapterContextMenuInfo) {
		AudioItem item = null;
		if (playlist != null && playlist.isValidIndex(adapterContextMenuInfo)) {
			item = playlist.getItem(adapterContextMenuInfo);
			if (item != null) {
				contextMenu.setHeaderTitle(item.title);
				contextMenu.add(6, adapterContextMenuInfo, 0, R.string.audio_context_menu_track_info);
			} else {
				contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			if (ringtoneEnabled && hasVoiceService()) {
				contextMenu.add(1, adapterContextMenuInfo, 0, R.string.audio_context_menu_ringtone);
			}
			if (notificationSoundEnabled) {
				contextMenu.add(2, adapterContextMenuInfo, 0, R.string.audio_context_menu_notification_sound);
			}
			if (alarmSoundEnabled) {
				contextMenu.add(3, adapterContextMenuInfo, 0, R.string.audio_context_menu_alarm_sound);
			}
			if (shareEnabled) {
				contextMenu.add(4, adapterContextMenuInfo, 0, R.string.audio_context_menu_share);
			}
		}
	}

	/**
	 * Dispatches on the group id, with the item id taken as the track index; a handled group
	 * returns true, while an unknown group or id -1 goes to super. Groups 11 to 19 cover caching
	 * and playback actions.
	 */
	@Override
	public boolean onContextItemSelected(final MenuItem contextMenuItem) {
		// Get the id of the item
		final int id = contextMenuItem.getItemId();

		if (id != -1) {
			AudioItem item;
			switch (contextMenuItem.getGroupId()) {
			case 6: // Track Information
				if (playlist != null) {
					item = playlist.getItem(id);
					if (item != null) {
						// Both branches only store the item and open dialog 3; onPrepareDialog
						// decides between stream metadata and file tags.
						if (item.type.isLiveStream()) {
							// Show dialog with track info and listener metadata
							pendingItem = item;
							showDialog(3);
						} else {
							// Show dialog with track info from the file tags
							pendingItem = item;
							showDialog(3);
						}
					}
				}
				break;
			case 1: // Create Ringtone
				if (ringtoneEnabled) {
					// The permission chain is write-settings first (API 23 and up), then storage,
					// then setRingtone. The group id is reused as the request code that selects
					// the sound type.
					if (canWriteSettings()) {
						requestStoragePermission(1, id);
					} else {
						requestWriteSettingsPermission(1, id);
					}
				}
				break;
			case 2: // Create Notification Sound
				if (notificationSoundEnabled) {
					if (canWriteSettings()) {
						requestStoragePermission(2, id);
					} else {
						requestWriteSettingsPermission(2, id);
					}
				}
				break;
			case 3: // Create Alarm Sound
				if (alarmSoundEnabled) {
					if (canWriteSettings()) {
						requestStoragePermission(3, id);
					} else {
						requestWriteSettingsPermission(3, id);
					}
				}
				break;
			case 4: // Share
				if (shareEnabled) {
					Intent intent = null;
					if (playlist != null) {
						item = playlist.getItem(id);
						if (item != null) {
							String message = buildShareText(item);
							if (message.length() == 0) {
								String title = PlaybackLabels.getLabel(this, currentIndex);
								message = getString(R.string.listening_to, title);
							}
							intent = new Intent(Intent.ACTION_SEND);
							intent.setType("text/plain");
							intent.putExtra(Intent.EXTRA_TEXT, message);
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
			case 11: // Play and Cache
				if (playlist != null) {
					item = playlist.getItem(id);
					if (item != null) {
						// Only downloadable items that are not live streams are cached.
						if (item.isDownloadable() && !item.type.isLiveStream()) {
							// Two separate ids from IdGenerator give the load intent and the play
							// intent distinct PendingIntents, so neither replaces the other.
							int requestCode = IdGenerator.next();
							final Playlist selectedPlaylist = playlist;

							// Create the play intent for playback after caching
							String message = item.title;
							// This intent lets the audio service start playback on its own after
							// the download finishes: it carries the track index, the playlist
							// owner, the manager's action prefix, the title and a pending intent
							// that reloads the saved playlist file.
							final Intent playAfterCacheIntent = new Intent("com.dalvitix.dev10.englishaudiobiblecev.audio.action.PLAY", null, this, AudioService.class);
							playAfterCacheIntent.putExtra("com.dalvitix.dev10.englishaudiobiblecev.extra.TRACK_INDEX", id);
							playAfterCacheIntent.putExtra("com.dalvitix.dev10.englishaudiobiblecev.extra.PLAYER_TYPE", 0);

							if (selectedPlaylist != null) {
								playAfterCacheIntent.putExtra("com.dalvitix.dev10.englishaudiobiblecev.extra.PLAYLIST_ID", selectedPlaylist.ownerClassName);
							}

							playAfterCacheIntent.putExtra("com.dalvitix.dev10.englishaudiobiblecev.extra.PLAYLIST_MANAGER_PREFIX",
									Audio39372_PlaylistManager.getActionPrefix());

							if (message != null && !message.isEmpty()) {
								playAfterCacheIntent.putExtra("com.dalvitix.dev10.englishaudiobiblecev.extra.TITLE", message);
							}

							final Intent loadPlaylistIntent = Audio39372_PlaylistManager.createLoadIntent(this, "Audio39372_playlist.json");
							playAfterCacheIntent.putExtra("com.dalvitix.dev10.englishaudiobiblecev.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(),
									loadPlaylistIntent, 0));

							// Pending intent that starts playback once the download is done
							final PendingIntent activityNotifyIntent = PendingIntent.getService(this, requestCode, playAfterCacheIntent, 0);

							if (activityNotifyIntent != null) {
								// When the cache service is bound the download is queued directly
								// with auto-play; otherwise the cache service is started with the
								// DOWNLOAD action and the same auto-play pending intent.
								if (cacheService != null) {
									// Create the cache download request and enqueue it
									cacheService.downloadFile(item.uri, false, true, activityNotifyIntent);
								} else {
									// Create the cache download intent and start cache download service
									final Intent intentDownload = new Intent("com.dalvitix.dev10.englishaudiobiblecev.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
									intentDownload.putExtra("com.dalvitix.dev10.englishaudiobiblecev.extra.FROM_URI", item.uri);
									intentDownload.putExtra("com.dalvitix.dev10.englishaudiobiblecev.extra.AUTOPLAY", true);
									intentDownload.putExtra("com.dalvitix.dev10.englishaudiobiblecev.extra.AUTOPLAY_INTENT", activityNotifyIntent);
									startService(intentDownload);
								}

								// Log Analytics event
								getEventName();
								getString(R.string.Audio39372_activity_title);
								Analytics.logEvent("Audio", "Play", "Audio39372");
							} else {
								Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
							}
						}

					}
				}
				break;
			case 12: // Cache
				if (playlist != null) {
					item = playlist.getItem(id);
					if (item != null) {
						if (item.isDownloadable() && !item.type.isLiveStream()) {
							// Same two routes as play-and-cache, but with no auto-play intent.
							if (cacheService != null) {
								// Create the cache download request and enqueue it
								cacheService.downloadFile(item.uri);
							} else {
								// Create the cache download intent and start cache download service
								final Intent intentDownload = new Intent("com.dalvitix.dev10.englishaudiobiblecev.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
								intentDownload.putExtra("com.dalvitix.dev10.englishaudiobiblecev.extra.FROM_URI", item.uri);
								intentDownload.putExtra("com.dalvitix.dev10.englishaudiobiblecev.extra.AUTOPLAY", false);
								startService(intentDownload);
							}
						}
					}
				}
				break;
			case 13: // Cancel Download
				// Cancelling needs the bound cache service; without it the choice does nothing.
				if (playlist != null && cacheService != null) {
					item = playlist.getItem(id);
					if (item != null) {
						cacheService.cancelDownload(item.uri);
					}
				}
				break;
			// Groups 14 and 15 behave the same.
			case 14: // Play Track
				playTrack(id);

				// Log Analytics event
				getEventName();
				getString(R.string.Audio39372_activity_title);
				Analytics.logEvent("Audio", "Play", "Audio39372");
				break;
			case 15: // Play Track
				playTrack(id);

				// Log Analytics event
				getEventName();
				getString(R.string.Audio39372_activity_title);
				Analytics.logEvent("Audio", "Play", "Audio39372");
				break;
			case 16: // Pause the active track
				// "Active" here means the service holds this playlist and the id is a valid index;
				// it does not check that the id is the track actually playing.
				boolean isActiveTrack = false;
				if (audioService != null && playlist != null) {
					if (playlist.isSamePlaylist(audioService.getPlaylist())) {
						if (playlist.isValidIndex(id)) {
							isActiveTrack = true;
						}
					}
				}
				if (isActiveTrack) {
					// Set queue for audio service
					audioService.retryCount = 0;

					// Reset playback
					audioService.setAutoPlay(false);

					final Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(pauseIntent);
				}
				break;
			case 17: // Stop the player
				isActiveTrack = false;
				if (audioService != null && playlist != null) {
					if (playlist.isSamePlaylist(audioService.getPlaylist())) {
						if (playlist.isValidIndex(id)) {
							isActiveTrack = true;
						}
					}
				}
				// Stop the active track
				if (isActiveTrack) {
					// Set queue for audio service
					audioService.retryCount = 0;

					// Reset playback
					audioService.setAutoPlay(false);

					final Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(stopIntent);
				}
				break;
			// For an active track the service seeks to 0 and the cached progress for its uri is
			// reset; when it is not active, only the cached progress is reset, and only if the
			// cache service is bound. The list is redrawn when either happened.
			case 18: // Restart the track from the beginning
				if (audioService != null && playlist != null) {
					isActiveTrack = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isValidIndex(id);

					boolean restartStarted = false;
					if (isActiveTrack) {
						// Set queue for audio service
						audioService.retryCount = 0;

						// Reset playback
						audioService.setAutoPlay(false);

						// Seek to the start
						audioService.seekTo(0);

						if (cacheService != null) {
							cacheService.setProgress(playlist.getUri(id), 0);
						}

						restartStarted = true;
					} else if (cacheService != null) {
						cacheService.setProgress(playlist.getUri(id), 0);
						restartStarted = true;
					}

					if (restartStarted) {
						final RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
				}
				break;
			// Deletes through the bound cache service, or starts it with the DELETE action when it
			// is not bound.
			case 19: // Delete Cache File
				if (playlist != null) {
					item = playlist.getItem(id);
					if (item != null) {
						if (cacheService != null) {
							cacheService.deleteFile(item.uri);
						} else {
							final Intent intentDelete = new Intent("com.dalvitix.dev10.englishaudiobiblecev.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
							intentDelete.putExtra("com.dalvitix.dev10.englishaudiobiblecev.extra.FROM_URI", item.uri);
							startService(intentDelete);
						}
					}
				}
				break;
			default:
				return super.onContextItemSelected(contextMenuItem);
			}
			return true;
		}
		return super.onContextItemSelected(contextMenuItem);
	}

	/**
	 * The pending pair is stored first because onRequestPermissionsResult, which runs later, takes
	 * the track index from pendingTypeArg. If storage access is already granted, the ringtone is
	 * set at once and the pair is cleared.
	 */
	private void requestStoragePermission(int requestCode, int trackIndex) {
		pendingRequestCode = requestCode;
		pendingTypeArg = trackIndex;

		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			// External storage permission not granted, so request the permission
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				// Explain why we need the permission
				showConfirmDialog(getString(R.string.file_save_permission_request),
					new DialogInterface.OnClickListener() {
						@Override
						public final void onClick(final DialogInterface dialog, final int whichButton) {
							switch (whichButton) {
							case DialogInterface.BUTTON_POSITIVE:
								// Uses pendingRequestCode rather than the parameter, so the
								// request still carries the sound type after the dialog round
								// trip.
								ActivityCompat.requestPermissions(Audio39372.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestCode);
								break;
							// The negative button lands here and drops the pending request.
							default:
								pendingRequestCode = -1;
								pendingTypeArg = -1;
								break;
							}
						}
					},
					new DialogInterface.OnCancelListener() {
						@Override
						public final void onCancel(final DialogInterface dialog) {
							pendingRequestCode = -1;
							pendingTypeArg = -1;
						}
					}
				);
			} else {
				// Request the permission directly
				ActivityCompat.requestPermissions(Audio39372.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
			}
		} else {
			// Permission is already granted, so call to create/save file
			switch (requestCode) {
			case 1: {// Ringtone
				setRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
				break;
			}
			case 2: {// Notification Sound
				setRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
				break;
			}
			case 3: {// Alarm Sound
				setRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
				break;
			}
			}
			// Clear pending request code and type argument
			pendingRequestCode = -1;
			pendingTypeArg = -1;
		}
	}

	/**
	 * The same listener serves both buttons and tells them apart by whichButton; the cancel
	 * listener covers back and outside touches, which press neither button.
	 */
	private void showConfirmDialog(final String message, final DialogInterface.OnClickListener buttonListener, final DialogInterface.OnCancelListener cancelListener) {
		new AlertDialog.Builder(this)
		.setMessage(message)
		.setPositiveButton(android.R.string.ok, buttonListener)
		.setNegativeButton(android.R.string.cancel, buttonListener)
		.setOnCancelListener(cancelListener)
		.create()
		.show();
	}

	/**
	 * Request codes 1 to 3 map to TYPE_RINGTONE, TYPE_NOTIFICATION and TYPE_ALARM, and only the
	 * first grant result is checked. The pending pair is cleared afterwards in every case,
	 * including codes passed to super.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		switch (requestCode) {
		case 1: {//Ringtone
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setRingtone(pendingTypeArg, RingtoneManager.TYPE_RINGTONE);
			}
			break;
		}
		case 2: {//Notification Sound
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setRingtone(pendingTypeArg, RingtoneManager.TYPE_NOTIFICATION);
			}
			break;
		}
		case 3: {//Alarm Sound
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setRingtone(pendingTypeArg, RingtoneManager.TYPE_ALARM);
			}
			break;
		}
		default: {
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		}
		}
		// Clear pending request code and type argument
		pendingRequestCode = -1;
		pendingTypeArg = -1;
	}

	/**
	 * A positive answer opens the system write-settings screen for this package with request code
	 * 50; onActivityResult continues the chain from there.
	 */
	private void requestWriteSettingsPermission(int requestCode, int trackIndex) {
		pendingRequestCode = requestCode;
		pendingTypeArg = trackIndex;

		showConfirmDialog(getString(R.string.write_settings_permission_request),
			new DialogInterface.OnClickListener() {
				@Override
				public final void onClick(final DialogInterface dialog, final int whichButton) {
					switch (whichButton) {
					case DialogInterface.BUTTON_POSITIVE:{
						Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
						intent.setData(Uri.parse("package:com.dalvitix.dev10.englishaudiobiblecev"));
						startActivityForResult(intent, 50);
						break;
					}
					default:
						pendingRequestCode = -1;
						pendingTypeArg = -1;
						break;
					}
				}
			},
			new DialogInterface.OnCancelListener() {
				@Override
				public final void onCancel(final DialogInterface dialog) {
					pendingRequestCode = -1;
					pendingTypeArg = -1;
				}
			}
		);
	}

	/**
	 * Below API 23 (M) the check is skipped and returns true.
	 */
	private boolean canWriteSettings() {
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
			return Settings.System.canWrite(this);
		} else {
			return true;
		}
	}

	/**
	 * Can be called from a loader callback, so the dialog work is posted to the handler to run on
	 * the main thread. It closes progress dialog 3, fills the trackInfo fields and opens dialog 2.
	 * Artist, album and year are always blanked here, and the description comes from the item.
	 */
	private void showTrackInfo(final AudioItem item, final StreamMetadata streamMetadata) {
		// Clear tasks in progress
		infoTask = null;
		pendingItem = null;
		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public final void run() {
					removeDialog(3 /*TRACK_INFO_IN_PROGRESS*/);

					// The empty metadata object is compared by reference; in that case only the
					// item title is shown and the stream status row stays hidden.
					if (streamMetadata == null || streamMetadata == StreamMetadata.empty()) {
						trackInfoTitle = item.title;
						trackInfoShoutcast = "";
					} else {
						final String eol = System.getProperty("line.separator");

						if (streamMetadata.getDescription().length() > 0) {
							// Example: title T and description D give "T", two line separators,
							// then "D".
							trackInfoTitle = item.title  + eol + eol + streamMetadata.getDescription();
						} else {
							trackInfoTitle = item.title;
						}

						// A non-zero status selects the online text; listener counts and the
						// bitrate follow, one per line.
						trackInfoShoutcast = getString(streamMetadata.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)
							+ eol
							+ getString(R.string.metadata_current_listeners, streamMetadata.currentListeners, streamMetadata.uniqueListeners)
							+ eol
							+ getString(R.string.metadata_peak_listeners, streamMetadata.peakListeners)
							+ eol
							+ getString(R.string.metadata_max_listeners, streamMetadata.maxListeners)
							+ eol
							+ getString(R.string.metadata_bitrate, streamMetadata.bitrate);
					}
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = item.description;
					trackInfoScrollY = 0;
					// Show dialog with new metadata
					showingTrackInfo = true;
					showDialog(2);
					// Log Analytics event
					if (isNewInfoHtml(item.uri)) {
						Analytics.logDetail("Audio", "Show Track Info", "Valid 7.html");
					} else {
						Analytics.logDetail("Audio", "Show Track Info", "Invalid 7.html");
					}
				}
			});
		}
	}

	/**
	 * False for a null uri; otherwise true unless the uri equals the last stored loader error
	 * text.
	 */
	private boolean isNewInfoHtml(final String urlString) {
		return  urlString != null && !urlString.equals(lastInfoHtml);
	}

	/**
	 * Id 2 is the info dialog and id 3 is the progress dialog. The info view is kept in a field so
	 * onPrepareDialog and onSaveInstanceState can reach its children, and both OK and cancel clear
	 * showingTrackInfo.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		switch (id) {
		case 2: { // TRACK_INFO
			trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
			dialog = new AlertDialog.Builder(this)
			.setTitle(R.string.track_info_dialog_title)
			.setView(trackInfoView)
			.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					showingTrackInfo = false;
				}
			})
			.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					showingTrackInfo = false;
				}
			})
			.create();
			break;
		}
		case 3: { // TRACK_INFO_IN_PROGRESS
			final ProgressDialog progressDialog = new ProgressDialog(this);
			dialog = progressDialog;
			// Show visual indicator that an information request is in progress
			progressDialog.setMessage(getString(R.string.getting_track_info));
			progressDialog.setIndeterminate(true);
			// Cancelling stops the lookup only while a task exists; with no task the dialog is
			// simply dismissed.
			progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public final void onCancel(final DialogInterface dialog) {
					// Stop getting the track info
					if (infoTask != null) {
						infoTask.cancel(true);
						infoTask = null;
						pendingItem = null;
						// Remove the progress dialog
						removeDialog(3);
					}
				}
			});
			break;
		}
		default: {
			dialog = super.onCreateDialog(id);
			break;
		}
		}
		return dialog;
	}

	/**
	 * Runs on every showDialog call. For id 2 it fills each row or hides it when its value is
	 * empty; for id 3 it starts the metadata lookup for pendingItem, so opening the progress
	 * dialog is what starts the work.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		// Prepare the dialog box for use
		super.onPrepareDialog(id, dialog);

		if (id == 2 /*TRACK_INFO*/) {
			if (showingTrackInfo && trackInfoView != null) {
				TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text);
				if (textView != null) {
					if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
						textView.setText(trackInfoTitle);
					} else {
						textView.setText(getString(R.string.track_has_no_title));
					}
				}

				// Artist
				final View artistGroup = trackInfoView.findViewById(R.id.artist_heading);
				final View artistLine = trackInfoView.findViewById(R.id.artist_line);
				final TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
				if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
					if (artistGroup != null) {
						artistGroup.setVisibility(View.VISIBLE);
					}
					if (artistLine != null) {
						artistLine.setVisibility(View.VISIBLE);
					}
					if (artistText != null) {
						artistText.setText(trackInfoArtist);
						artistText.setVisibility(View.VISIBLE);
					}
				} else {
					if (artistGroup != null) {
						artistGroup.setVisibility(View.GONE);
					}
					if (artistLine != null) {
						artistLine.setVisibility(View.GONE);
					}
					if (artistText != null) {
						artistText.setVisibility(View.GONE);
					}
				}

				// Album
				final View albumGroup = trackInfoView.findViewById(R.id.album_heading);
				final View albumLine = trackInfoView.findViewById(R.id.album_line);
				final TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
					if (albumGroup != null) {
						albumGroup.setVisibility(View.VISIBLE);
					}
					if (albumLine != null) {
						albumLine.setVisibility(View.VISIBLE);
					}
					if (albumText != null) {
						albumText.setText(trackInfoAlbum);
						albumText.setVisibility(View.VISIBLE);
					}
				} else {
					if (albumGroup != null) {
						albumGroup.setVisibility(View.GONE);
					}
					if (albumLine != null) {
						albumLine.setVisibility(View.GONE);
					}
					if (albumText != null) {
						albumText.setVisibility(View.GONE);
					}
				}

				// Year
				final View yearGroup = trackInfoView.findViewById(R.id.year_heading);
				final View yearLine = trackInfoView.findViewById(R.id.year_line);
				final TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
				if (trackInfoYear != null && trackInfoYear.length() > 0) {
					if (yearGroup != null) {
						yearGroup.setVisibility(View.VISIBLE);
					}
					if (yearLine != null) {
						yearLine.setVisibility(View.VISIBLE);
					}
					if (yearText != null) {
						yearText.setText(trackInfoYear);
						yearText.setVisibility(View.VISIBLE);
					}
				} else {
					if (yearGroup != null) {
						yearGroup.setVisibility(View.GONE);
					}
					if (yearLine != null) {
						yearLine.setVisibility(View.GONE);
					}
					if (yearText != null) {
						yearText.setVisibility(View.GONE);
					}
				}

				// Shoutcast description
				final View shoutcastGroup = trackInfoView.findViewById(R.id.shoutcast_heading);
				final View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
				final TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
					if (shoutcastGroup != null) {
						shoutcastGroup.setVisibility(View.VISIBLE);
					}
					if (shoutcastLine != null) {
						shoutcastLine.setVisibility(View.VISIBLE);
					}
					if (shoutcastText != null) {
						shoutcastText.setText(trackInfoShoutcast);
						shoutcastText.setVisibility(View.VISIBLE);
					}
				} else {
					if (shoutcastGroup != null) {
						shoutcastGroup.setVisibility(View.GONE);
					}
					if (shoutcastLine != null) {
						shoutcastLine.setVisibility(View.GONE);
					}
					if (shoutcastText != null) {
						shoutcastText.setVisibility(View.GONE);
					}
				}

				// Description
				final View descriptionHostView = trackInfoView.findViewById(R.id.description_heading);
				final View descriptionLineView = trackInfoView.findViewById(R.id.description_line);
				final TextView descriptionTextView = (TextView) trackInfoView.findViewById(R.id.description_text);

				if (trackInfoDescription != null && trackInfoDescription.length() > 0) {

					if (descriptionHostView != null) {
						descriptionHostView.setVisibility(View.VISIBLE);
					}
					if (descriptionLineView != null) {
						descriptionLineView.setVisibility(View.VISIBLE);
					}
					if (descriptionTextView != null) {
						descriptionTextView.setText(trackInfoDescription);
						descriptionTextView.setVisibility(View.VISIBLE);
						// Restore the scroll position of the information dialog box
						final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null) {
							scrollView.post(new Runnable() {
								@Override
								public final void run() {
									scrollView.scrollTo(0, trackInfoScrollY);
								}
							});
						}
					}
				} else {
					if (descriptionHostView != null) {
						descriptionHostView.setVisibility(View.GONE);
					}
					if (descriptionLineView != null) {
						descriptionLineView.setVisibility(View.GONE);
					}
					if (descriptionTextView != null) {
						descriptionTextView.setVisibility(View.GONE);
					}
				}
			}
		} else if (id == 3 /*TRACK_INFO_IN_PROGRESS*/) {
			// Captured in a final local so the callbacks below still have the item after
			// pendingItem is cleared.
			final AudioItem item = pendingItem;
			if (item != null) {
				if (item.type.isLiveStream()) {
					// Show dialog with metadata from radio station
					if (isNewInfoHtml(item.uri)) {
						pendingItem = item;
						final MediaLoader.LoadCallback taskCallback = new MediaLoader.LoadCallback() {
							@Override
							public void onLoaded(final StreamMetadata streamMetadata) {
								showTrackInfo(item, streamMetadata);
							}

							@Override
							public void onError(final String message, final int code) {
								// Only codes -3 and -1 (invalid status page) store the message; other errors are ignored.
								if (code == -3 || code == -1) {
									lastInfoHtml = message;
								}
							}
						};

						MediaLoader streamTask = new MediaLoader(taskCallback);
						infoTask = streamTask;
						streamTask.execute(new String[]{item.uri});
					} else {
						// Don't need to recheck if metadata has been retrieved before
						showTrackInfo(item, StreamMetadata.empty());
					}
				} else {
					// Show dialog with metadata from the audio file
					pendingItem = item;
					// The callback clears the task state and posts the dialog switch to the main
					// thread; a null result falls back to the item title with blank tags.
					final MetadataCallback taskCallback = new MetadataCallback() {
						@Override
						public void onMetadata(final MediaMetadata result) {

							infoTask = null;
							pendingItem = null;
							if (handler != null) {
								handler.post(new Runnable() {
									@Override
									public final void run() {
										removeDialog(3 /*TRACK_INFO_IN_PROGRESS*/);

										if (result != null) {
											trackInfoTitle = result.title;
											trackInfoArtist = result.artist;
											trackInfoAlbum = result.album;
											trackInfoYear = result.year;
										} else {
											trackInfoTitle = item.title;
											trackInfoArtist = "";
											trackInfoAlbum = "";
											trackInfoYear = "";
										}
										trackInfoShoutcast = "";
										trackInfoDescription = item.description;
										trackInfoScrollY = 0;
										showingTrackInfo = true;
										showDialog(2 /*TRACK_INFO*/);
									}
								});
							}
						}
					};

					// Asset names are prefixed with the playlist folder when it is non-empty:
					// folder "f" and uri "a.mp3" open "f/a.mp3".
					if (item.isAsset()) {
						AssetTrackInfoTask assetTask = new AssetTrackInfoTask(taskCallback);
						infoTask = assetTask;

						try {
							// Create the asset name (include the folder if there is one)
							final String url = item.uri;
							final String folder = playlist != null ? playlist.folder : null;
							final String assetName = folder != null && !"".equals(folder) ? folder + "/" + url : url;

							assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(assetName)});
						} catch (IOException e) {
							e.printStackTrace();

							// Reset current task
							infoTask = null;
							pendingItem = null;

							if (handler != null) {
								handler.post(new Runnable() {
									@Override
									public final void run() {
										removeDialog(3 /*TRACK_INFO_IN_PROGRESS*/);
										showTrackInfo(item, StreamMetadata.empty());
									}
								});
							}
						}

					} else {
						// Any item that is not an asset is read by uri with RemoteMetadataTask.
						RemoteMetadataTask remoteTask = new RemoteMetadataTask(taskCallback);
						infoTask = remoteTask;
						remoteTask.execute(new String[]{item.uri});
					}
				}
			} else {
				// Pending item is null - close the progress dialog
				if (handler != null) {
					handler.post(new Runnable() {
						@Override
						public final void run() {
							removeDialog(3 /*TRACK_INFO_IN_PROGRESS*/);
						}
					});
				}

				// Log Analytics event
				Analytics.logDetail("Audio", "Show Track Info", "Error (AudioItem null)");
			}
		}
	}

	/**
	 * Code 50 is the write-settings screen. If the permission is now granted and both pending
	 * values are set, the chain moves on to the storage step; otherwise the pending request is
	 * dropped.
	 */
	@Override protected void onActivityResult(final int requestCode, final int resultCode, final Intent intent) {
		if (requestCode == 50) {
			if (canWriteSettings()) {
				if (pendingRequestCode != -1 && pendingTypeArg != -1) {
					requestStoragePermission(pendingRequestCode, pendingTypeArg);
				}
			} else {
				pendingRequestCode = -1;
				pendingTypeArg = -1;
			}
		}

		super.onActivityResult(requestCode, resultCode, intent);
	}

	/**
	 * Counts as voice-capable unless the phone type is PHONE_TYPE_NONE; a null TelephonyManager
	 * also counts as voice-capable.
	 */
	private boolean hasVoiceService() {
		final TelephonyManager tm = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
		return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	/**
	 * Requires mounted external storage, a playlist, a valid index and an item that is not a live
	 * stream; a ringtone also needs a voice-capable phone. The work is handed to
	 * SetRingtoneService along with the playlist folder, and its outcome returns as a RINGTONE_SET
	 * or ERROR broadcast.
	 */
	private void setRingtone(final int trackIndex, final int type) {

		// Assure external storage is available
		final String storageState = Environment.getExternalStorageState();
		if (Environment.MEDIA_MOUNTED.equals(storageState)) {
			AudioItem item = null;
			if (playlist != null) {
				if (playlist.isValidIndex(trackIndex)) {
					item = playlist.getItem(trackIndex);
				}
				if (item != null) {
					// Exit if the audio item is a live stream
					if (item.type.isLiveStream()) {
						// Show an error message
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
						return;
					}

					// Check if it’s a Wifi device
					if (!hasVoiceService() && type == RingtoneManager.TYPE_RINGTONE) {
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
						return;
					}

					// Start service to set track as ringtone
					Intent intent = new Intent(this, SetRingtoneService.class);
					intent.putExtra("com.dalvitix.dev10.englishaudiobiblecev.SetRingtoneService.AUDIO_ITEM", item);
					intent.putExtra("com.dalvitix.dev10.englishaudiobiblecev.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
					intent.putExtra("com.dalvitix.dev10.englishaudiobiblecev.SetRingtoneService.RINGTONE_TYPE", type);

					startService(intent);
				} else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else {
			// Show an error message
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Only the three RingtoneManager types used in this activity are named; any other value throws
	 * IllegalArgumentException.
	 */
	private String getSoundTypeName(final int soundType) {
		switch (soundType) {
		case RingtoneManager.TYPE_RINGTONE:{
			return getString(R.string.ringtone);
		}
		case RingtoneManager.TYPE_NOTIFICATION:{
			return getString(R.string.notification_sound);
		}
		case RingtoneManager.TYPE_ALARM:{
			return getString(R.string.alarm_sound);
		}
		default:
			throw new IllegalArgumentException("Invalid type: " + soundType);
		}
	}

	/**
	 * Builds "title (album, artist, year) uri", leaving out each empty part together with its
	 * comma. For example, title T, album A, no artist and year Y give "T (A, Y)", and the uri is
	 * appended only when it is shareable. With no title the uri alone is used. Every result, even
	 * an empty one, is wrapped in the listening_to string.
	 */
	private String buildShareText(final AudioItem item) {
		String message = "";
		if (item != null) {
			// Build message from track title
			final String title = item.title;
			if (title != null && title.length() > 0) {
				message = title;
				// Add album, artist, and year if defined
				String album = item.album;
				String artist = item.artist;
				String year = item.year;

				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasYear = year != null && year.length() > 0;

				// Add metadata to the title if there is metadata
				if (hasAlbum || hasArtist || hasYear) {
					// Add open parentheses
					message += " (";
					if (hasAlbum) {
						// Add album
						message += album;

						if (hasArtist) {
							// Add artist
							message += ", " + artist;
						}

						if (hasYear) {
							// Add year
							message += ", " + year;
						}
					} else {
						if (hasArtist) {
							// Add artist
							message += artist;

							if (hasYear) {
								// Add year
								message += ", " + year;
							}
						} else {
							if (hasYear) {
								// Add year
								message += year;
							}
						}
					}
					// Add closing parentheses
					message += ")";
				}

				// Add the url to the track if it’s remote
				if (item.hasShareableUri()) {
					if (message.length() > 0) {
						message += " ";
					}
					message += item.uri;
				}
			} else {
				// If no title, use the url
				String url = item.uri;
				if (url != null && url.length() > 0) {
					message = item.uri;
				}
			}
		}

		return getString(R.string.listening_to, message);
	}

	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(final Context context, final Intent intent) {
			// Get the action of the broadcast intent
			final String action = intent.getAction();

			if (!"com.dalvitix.dev10.englishaudiobiblecev.SetRingtoneService.RINGTONE_SET".equals(action)) {
				"com.dalvitix.dev10.englishaudiobiblecev.SetRingtoneService.ERROR".equals(action);
			}
		}
	}

	/**
	 * Runs in the background to reconcile the cache service's records with the files on disk and
	 * with what the audio service is playing, returning whether anything changed. onPostExecute
	 * then redraws the list once. It reads everything through its activity field.
	 */
	final class CacheSyncTask extends AsyncTask<Object, Object, Boolean> {
		Audio39372 activity;

		@Override
		protected final Boolean doInBackground(Object... args) {
			boolean updatedView = false;
			if (activity.playlist != null && activity.cacheService != null) {
				// Determine if caching is enabled
				final boolean cachingEnabled = CacheSettings.isCacheEnabled();
				final boolean autoDownload = CacheSettings.isAutoDownloadEnabled();

				// Sync pinned state with cache file state in case a cache file was deleted
				if (activity.audioService != null) {
					final boolean samePlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());

					// Get the current track (only used if samePlaylist is true)
					final AudioItem currentItem = samePlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();

					final int size = activity.playlist.size();
					for (int i = 0; i < size && !isCancelled(); i++) {
						// Get the item
						final AudioItem item = activity.playlist.getItem(i);
						if (item != null) {
							final String url = item.uri;
							final boolean isCurrentItem = item.isSameAs(currentItem);
							if (activity.cacheService.isKnown(url)) {

								final CacheItem cacheItem = activity.cacheService.getCacheItem(url);

								// A pinned entry whose file is missing, or whose caching is
								// disabled, loses its pin.
								if (cacheItem.cached) {
									// Pinned state assumes the cache file still exists
									boolean cacheFileExists = cachingEnabled && activity.cacheFileExists(cacheItem.fileName);
									if (!cacheFileExists) {
										// Clear the pin immediately
										activity.cacheService.setFlag(url, false);

										updatedView = true;
									}
								} else {
									// Search for the downloaded state since it won't be pinned
									if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
										// Check for the file if the cache file exists
										boolean cacheFileExists = cachingEnabled && activity.cacheFileExists(cacheItem.fileName);
										if (cacheFileExists) {
											// Update as pinned
											activity.cacheService.setFlag(url, true);
										} else {
											// Update as no cache
											activity.cacheService.setState(url, CacheItem.CacheState.NONE);
										}

										updatedView = true;
									}
								}

								// Get the cache item state
								final CacheItem.CacheState state = cacheItem.state;
								// Check if any cache items have been queued
								if (autoDownload && state == CacheItem.CacheState.QUEUED) {
									// Only download cacheable items
									if (item.isDownloadable() && !item.type.isLiveStream()) {
										// Restart the download
										activity.cacheService.downloadFile(item.uri);
									}
								} else if (state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) { // Check if any cached tracks are no longer playing
									// An entry still marked PLAYING or STREAMING that is no longer
									// the service's current item is marked STOPPED.
									if (!samePlaylist || !isCurrentItem) {
										activity.cacheService.setState(url, CacheItem.CacheState.STOPPED);

										updatedView = true;
									}
								}
							}

							// The current item's state is set from the live service, STREAMING or
							// PLAYING while playing and PAUSED while paused, even if the cache
							// service did not know its url before.
							if (samePlaylist) {
								if (isCurrentItem) {
									if (activity.audioService.isPlaying()) {
										if (activity.audioService.isStreaming()) {
											activity.cacheService.setState(url, CacheItem.CacheState.STREAMING);
										} else {
											activity.cacheService.setState(url, CacheItem.CacheState.PLAYING);
										}
										updatedView = true;
									} else if (activity.audioService.isPaused()) {
										activity.cacheService.setState(url, CacheItem.CacheState.PAUSED);
										updatedView = true;
									}
								}
							}
						}
					}
				} else {
					// Only sync the pinned state since there is no audio service
					final int size = activity.playlist.size();
					for (int i = 0; i < size && !isCancelled(); i++) {
						// Get the item
						final AudioItem item = activity.playlist.getItem(i);
						if (item != null) {
							final String url = item.uri;
							if (activity.cacheService.isKnown(url)) {

								final CacheItem cacheItem = activity.cacheService.getCacheItem(url);

								if (cacheItem.cached) {
									// Pinned state assumes the cache file still exists
									boolean cacheFileExists = cachingEnabled && activity.cacheFileExists(cacheItem.fileName);
									if (!cacheFileExists) {
										// Clear the pin immediately
										activity.cacheService.setFlag(url, false);

										updatedView = true;
									}
								} else {
									// Search for the downloaded state since it won't be pinned
									if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
										// Check for the file if the cache file exists
										boolean cacheFileExists = cachingEnabled && activity.cacheFileExists(cacheItem.fileName);
										if (cacheFileExists) {
											// Update as pinned
											activity.cacheService.setFlag(url, true);
										} else {
											// Update as no cache
											activity.cacheService.setState(url, CacheItem.CacheState.NONE);
										}

										updatedView = true;
									}
								}

							}
						}
					}
				}
			} else if (activity.playlist != null) {
				AudioCacheService service = activity.cacheService;
			}

			return new Boolean(updatedView);
		}

		@Override
		protected final void onPostExecute(final Boolean updatedView) {
			// The list is redrawn only when the task was not cancelled and at least one entry
			// changed.
			if (!isCancelled()) {
				if (updatedView) {
					// Still active, so refresh view
					if (activity.recyclerView != null) {
						final RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
				}
			}
		}

		@Override
		protected final void onCancelled() {
		}
	}

	private CacheSyncTask cacheTask;

	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(final Context context, final Intent intent) {
		}
	}

	/**
	 * Every broadcast is ignored unless the service is playing this activity's playlist. The state
	 * extra must be a PlaybackState name, because valueOf throws for any other value.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(final Context context, final Intent intent) {
			// Get the action of the broadcast intent
			final String action = intent.getAction();

			if (!isPlayingThisPlaylist()) {
				return;
			}
			if ("com.dalvitix.dev10.englishaudiobiblecev.broadcast.STATE_CHANGED".equals(action)) { // State change during audio service control
				final String playbackStateString = intent.getStringExtra("com.dalvitix.dev10.englishaudiobiblecev.extra.STATE");
				intent.getIntExtra("com.dalvitix.dev10.englishaudiobiblecev.extra.PLAYER_TYPE", 0);
				switch (AudioService.PlaybackState.valueOf(playbackStateString)) {
				// Preparing shows the title and the pause button, stops blinking and resets the
				// bar and time to zero.
				case Preparing: {
					if (audioService != null) {
						setTrackTitle(audioService.getNowPlayingText());
					}
					// Set visibility of play and pause buttons
					updatePlayPauseButtons(true);
					startBlinking();
					// Set slider and time above slider to 0
					if (seekBar != null) {
						seekBar.setProgress(0);
					}
					setCurrentTimeText("0:00");
					break;
				}
				case Playing: {
					// Update the playback UI
					updatePlaybackUi();
					// Set visibility of play and pause buttons
					updatePlayPauseButtons(true);
					startBlinking();
					break;
				}
				// Paused starts the blink so the current time flashes.
				case Paused: {
					// Set visibility of play and pause buttons
					updatePlayPauseButtons(false);
					if (blinkHelper != null) {
						blinkHelper.start();
					}
					break;
				}
				case Stopped: {
					// Set slider and time above slider to 0
					if (seekBar == null) {
						seekBar = (SeekBar) findViewById(R.id.seekbar);
					}
					if (seekBar != null) {
						seekBar.setProgress(0);
					}
					setCurrentTimeText("0:00");
					// Set visibility of play and pause buttons
					updatePlayPauseButtons(false);
					startBlinking();
					// The title is blanked unless it is null or already shows the no_track text.
					if (!(statusText == null || statusText.equals(getString(R.string.no_track)))) {
						setTrackTitle("");
					}
					break;
				}
				default:
					break;
				}
				// Refresh the track indicators
				final RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else if ("com.dalvitix.dev10.englishaudiobiblecev.broadcast.POSITION_CHANGED".equals(action)) { // Position change during audio service control
				if (seekBar != null) {
					// Missing position extras count as 0.
					final int position = intent.getIntExtra("com.dalvitix.dev10.englishaudiobiblecev.extra.SEEK_POSITION", 0);
					seekBar.setProgress(position);
					setCurrentTimeText(TimeFormatter.format(position));
				}
			} else if ("com.dalvitix.dev10.englishaudiobiblecev.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) { // Now playing text change
				String nowPlayingText = intent.getStringExtra("com.dalvitix.dev10.englishaudiobiblecev.extra.NOW_PLAYING_TEXT");
				// Empty text becomes no_track. A real title is blanked when the service is stopped
				// and a real title is already showing.
				if (nowPlayingText == null || nowPlayingText.length() == 0) {
					nowPlayingText = getString(R.string.no_track);
				} else {
					// Check if the service is not playing
					if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped && statusText != null && !statusText.equals(getString(R.string.no_track))) {
						nowPlayingText = "";
					}
				}
				setTrackTitle(nowPlayingText);
			} else if ("com.dalvitix.dev10.englishaudiobiblecev.broadcast.TRACK_CHANGED".equals(action)) { // Track change
			} else if ("com.dalvitix.dev10.englishaudiobiblecev.broadcast.ERROR".equals(action)) { // An audio service error occurred
				final String errorMessage = intent.getStringExtra("com.dalvitix.dev10.englishaudiobiblecev.extra.ERROR_MESSAGE");
				if (errorMessage != null) {
					setTrackTitle(errorMessage);
				}
			}
		}
	}

	/**
	 * LOADED and EXPANDED both swap in the manager's playlist, reapply the stored modes, sync the
	 * service, rebind the adapter and refresh the icons. activePlaylist is computed before the
	 * swap and is true when the service has no playlist or holds the old one. LOADED also saves,
	 * and EXPANDED also ends the refresh progress.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Get the action of the broadcast intent
			final String action = intent.getAction();

			if ("com.dalvitix.dev10.englishaudiobiblecev.Audio39372.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Whether the service is playing this playlist (checked before replacing the current playlist)
				boolean activePlaylist = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));

				// Get player settings from current playlist
				final RepeatMode repeatMode = loadRepeatMode();
				final ShuffleMode shuffleMode = loadShuffleMode();

				final Playlist loadedPlaylist = Audio39372_PlaylistManager.getCurrentPlaylist();
				if (loadedPlaylist != null) {
					playlist = loadedPlaylist;
					// Configure new playlist with previous repeat and shuffle settings
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					// Passes the new playlist to the service, keeping its current track where
					// possible, before the adapter is rebound.
					syncServicePlaylist(playlist);

					refreshPlaylistAdapter();

					updateShuffleIcon(loadShuffleMode());
					updateRepeatIcon(loadRepeatMode());

					// Writes the newly loaded playlist back to the JSON file through the manager.
					savePlaylist();

					// Set the playlist again if the updated playlist is being played
					if (activePlaylist) {
						// Set playlist for audio service
						audioService.setPlaylist(playlist);

						// Set queue for audio service
						audioService.retryCount = 0;
					}

					// Update ui to display correct track data
					updatePlaybackUi();

					// A paused track blinks, but updatePlaybackUi above may have stopped
					// the blink timer, so it is started here.
					if (audioService != null && isPlayingThisPlaylist()) {
						if (audioService.getState() == AudioService.PlaybackState.Paused) {

							if (blinkHelper != null) {
								blinkHelper.start();
							}
						}
					}
				}
			} else if ("com.dalvitix.dev10.englishaudiobiblecev.Audio39372.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// Nothing usable was loaded, so the playlist is expanded from the resource arrays.
				expandPlaylist();
			} else if ("com.dalvitix.dev10.englishaudiobiblecev.Audio39372.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				boolean activePlaylist = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));

				// Get player settings from current playlist
				final RepeatMode repeatMode = loadRepeatMode();
				final ShuffleMode shuffleMode = loadShuffleMode();

				final Playlist expandedPlaylist = Audio39372_PlaylistManager.getCurrentPlaylist();

				if (expandedPlaylist != null) {
					playlist = expandedPlaylist;
					// Configure new playlist with previous repeat and shuffle settings
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					syncServicePlaylist(playlist);

					refreshPlaylistAdapter();

					updateShuffleIcon(loadShuffleMode());
					updateRepeatIcon(loadRepeatMode());

					if (activePlaylist) {
						// Set playlist for audio service
						audioService.setPlaylist(playlist);

						// Set queue for audio service
						audioService.retryCount = 0;
					}
				}
				hideRefreshItem();
			} else if ("com.dalvitix.dev10.englishaudiobiblecev.Audio39372.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {

			} else if ("com.dalvitix.dev10.englishaudiobiblecev.Audio39372.PlaylistManager.broadcast.ERROR".equals(action)) {
				// Only ERROR_EXPANDING has an effect, ending the refresh progress; a status extra
				// that is not a PlaylistStatus name makes valueOf throw.
				String statusString = intent.getStringExtra("com.dalvitix.dev10.englishaudiobiblecev.PlaylistManager.extra.STATUS");
				if (statusString != null) {
					PlaylistStatus status = PlaylistStatus.valueOf(statusString);
					switch (status) {
					case ERROR_EXPANDING:
						hideRefreshItem();
						break;

					case ERROR_LOADING:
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

	// Hands the new playlist to the service, keeping the service's current track where possible
	private void syncServicePlaylist(final Playlist newPlaylist) {
		// Both callers assign the field before calling, so playlist and newPlaylist are the same
		// object here. If the service's playlist matches it, only the player state is copied. If
		// the service holds a different playlist, nothing changes. Otherwise the service's index
		// is kept while it still points at the service's current item; if not, that item is
		// searched for in the new list, first as an item and then by uri.
		if (audioService != null && newPlaylist != null) {
			final Playlist playbackPlaylist = audioService.getPlaylist();
			if (playbackPlaylist != null) {
				Playlist.checkState();
				if (!playbackPlaylist.matches(playlist)) {
					// Leave the service alone if it plays another playlist
					if (!playbackPlaylist.isSamePlaylist(newPlaylist)) {
						return;
					}
					int currentIndex = playbackPlaylist.getCurrentIndex();
					if (currentIndex == -1 || !AudioItem.areSame(playbackPlaylist.getItem(currentIndex), audioService.getCurrentItem())) {
						final AudioItem item = audioService.getCurrentItem();
						if (item != null) {
							// First look the item up directly, then by url
							currentIndex = newPlaylist.indexOf(item);
							if (currentIndex == -1) {
								currentIndex = newPlaylist.indexOfUri(item.uri);
							}
						} else {
							currentIndex = -1;
						}
					}
					// An index of -1 or one out of range leaves the new playlist's index
					// unchanged.
					if (newPlaylist.isValidIndex(currentIndex)) {
						newPlaylist.setCurrentIndex(currentIndex);
					}
				}
				// Carries the service's live state into the new playlist, so savePlaybackState
				// stores the real state.
				newPlaylist.playerState = audioService.getState();
			}

			// Set the playlist and queue index for playback
			audioService.setPlaylist(newPlaylist);
			audioService.retryCount = 0;
		}
	}

	/**
	 * If the menu already exists its refresh item is expanded; otherwise the request is remembered
	 * in startProgressPending for onCreateOptionsMenu.
	 */
	private void showRefreshItem() {
		if (refreshItem != null) {
			MenuItemCompat.expandActionView(refreshItem);
			startProgressPending = false;
		} else {
			startProgressPending = true;
		}
	}

	/**
	 * Clears the pending flag even without a menu, so a finished load does not show progress
	 * later.
	 */
	private void hideRefreshItem() {
		if (refreshItem != null) {
			MenuItemCompat.collapseActionView(refreshItem);
		}
		startProgressPending = false;
	}

	/**
	 * Looks up the seek bar on every call. In the active path, a duration or position of -1 shows
	 * as "0:00", the title is rewritten only when titleView was cleared or no real title is
	 * showing, and progressUpdater is scheduled 1000 ms ahead while playing. The inactive path
	 * disables the bar, shows no_track and redraws the list.
	 */
	private void updatePlaybackUi() {
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar != null) {
			if (audioService != null && isPlayingThisPlaylist()) {
				seekBar.setEnabled(true);
				if (audioService.hasTrack()) {
					// Set maximum time
					seekBar.setMax(audioService.getDuration());
					// Set now playing text if it isn’t already set
					if (titleView == null || (statusText == null || statusText.equals(getString(R.string.no_track)))) {
						setTrackTitle(audioService.getNowPlayingText());
					}
					// Set current time
					final int position = audioService.getCurrentPosition();
					if (position != -1) {
						seekBar.setProgress(position);
						setCurrentTimeText(TimeFormatter.format(position));
					} else {
						seekBar.setProgress(0);
						setCurrentTimeText("0:00");
					}
					// Set total time
					final int duration = audioService.getDuration();
					if (duration != -1) {
						setTotalTimeText(TimeFormatter.format(duration));
					} else {
						setTotalTimeText("0:00");
					}

					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000);
					}
				} else {
					seekBar.setProgress(0);
				}
				// A new listener is attached on every call. Only user drags seek, and only while
				// this playlist is playing; otherwise just the time text follows the thumb.
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					@Override
					public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
						if (fromUser && audioService != null) {
							if (isPlayingThisPlaylist()) {
								audioService.seekTo(progress);
							}
							// Update time displays
							setCurrentTimeText(TimeFormatter.format(progress));
						}
					}

					@Override
					public void onStartTrackingTouch(SeekBar seekBar) {
					}

					@Override
					public void onStopTrackingTouch(SeekBar seekBar) {
					}
				});

				// Set visibility of play and pause buttons
				updatePlayPauseButtons(audioService.isPlaying());
			} else {
				seekBar.setEnabled(false);
				seekBar.setProgress(0);
				updatePlayPauseButtons(false);
				setCurrentTimeText("0:00");
				setTotalTimeText("0:00");
				setTrackTitle(getString(R.string.no_track));
				startBlinking();
				final RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

	/**
	 * The manager answers with PLAYLIST_LOADED, or with PLAYLIST_NOT_LOADED, which triggers an
	 * expansion.
	 */
	private void loadPlaylist(final long maxAgeInMilliseconds) {
		// Load the playlist (expanding if needed).
		Intent intent = new Intent("com.dalvitix.dev10.englishaudiobiblecev.Audio39372.PlaylistManager.action.LOAD", null, this, Audio39372_PlaylistManager.class);
		intent.putExtra("com.dalvitix.dev10.englishaudiobiblecev.PlaylistManager.extra.FILENAME", "Audio39372_playlist.json");
		intent.putExtra("com.dalvitix.dev10.englishaudiobiblecev.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeInMilliseconds);

		startService(intent);
	}

	/**
	 * The playlist is handed to the manager through its static setter before the service starts,
	 * so the SAVE request has something to write.
	 */
	private void savePlaylist() {
		// Save the playlist.
		Intent intent = new Intent("com.dalvitix.dev10.englishaudiobiblecev.Audio39372.PlaylistManager.action.SAVE", null, this, Audio39372_PlaylistManager.class);
		intent.putExtra("com.dalvitix.dev10.englishaudiobiblecev.PlaylistManager.extra.FILENAME", "Audio39372_playlist.json");
		// Set the playlist
		Audio39372_PlaylistManager.setCurrentPlaylist(playlist);

		startService(intent);
	}

	/**
	 * Reschedules itself every 1000 ms while the service plays; the chain ends when playback
	 * stops, the seek bar has been cleared, or no service is bound.
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public final void run() {

			if (audioService != null) {
				if (seekBar != null) {
					int position = audioService.getCurrentPosition();
					if (position != -1) {
						seekBar.setProgress(position);
						setCurrentTimeText(TimeFormatter.format(position));
					} else {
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

	/**
	 * Play, pause and stop go to the service whenever it is bound. Prev and next go to the service
	 * only while it plays this playlist; otherwise they just move the local index and redraw the
	 * list without starting playback. The repeat button cycles OFF, ONE_TRACK, ALL_TRACKS and back
	 * to OFF.
	 */
	@Override
	public void onClick(View buttonClicked) {
		if (buttonClicked != null) {
			final int id = buttonClicked.getId();
			if (id == R.id.play) {
				if (audioService != null) {
					// Set playlist for audio service
					audioService.setPlaylist(playlist);

					// Set queue for audio service
					audioService.retryCount = 0;

					// Send intent to service to play the file
					Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					// Plays from the playlist's current index, or index 0 when there is no
					// playlist.
					playIntent.putExtra("com.dalvitix.dev10.englishaudiobiblecev.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
					playIntent.putExtra("com.dalvitix.dev10.englishaudiobiblecev.extra.PLAYER_TYPE", 0);

					startService(playIntent);

					// Log Analytics event
					getEventName();
					getString(R.string.Audio39372_activity_title);
					Analytics.logEvent("Audio", "Play", "Audio39372");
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
				if (isPlayingThisPlaylist()) {
					startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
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
			} else if (id == R.id.next) {
				if (isPlayingThisPlaylist()) {
					startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
				} else {
					if (playlist != null) {
						playlist.next(AdvanceReason.MANUAL);
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				}
			} else if (id == R.id.indicator_shuffle) {
				// Toggle between sequential and shuffled playback
				if (loadShuffleMode() == ShuffleMode.SEQUENTIAL) {
					setShuffleMode(ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				} else {
					setShuffleMode(ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				}
			} else if (id == R.id.indicator_repeat) {
				// Toggle repeat mode "Off", "This song", "All songs"
				RepeatMode repeatMode = loadRepeatMode();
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
			}
		}
	}

	/**
	 * The pause button shows, and the play button hides, only when isPlaying is true and the
	 * service is playing this playlist; every other combination shows play.
	 */
	private void updatePlayPauseButtons(boolean isPlaying) {
		// Show the pause button instead of the play button while this playlist is playing
		boolean hideButtons = isPlaying && isPlayingThisPlaylist();

		// Set play button visibility
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			if (hideButtons) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}
		// Set pause button visibility
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (hideButtons) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * SHUFFLE keeps the current drawable and tints it with the primary color; every other mode
	 * resets the drawable and tints it with the secondary color.
	 */
	private void updateShuffleIcon(final ShuffleMode shuffleMode) {
		final ImageButton shuffleIcon = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (shuffleIcon != null) {
			switch (shuffleMode) {

			case SEQUENTIAL: {
				shuffleIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
				shuffleIcon.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
				break;
			}

			case SHUFFLE: {
				shuffleIcon.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
				break;
			}

			default: {
				shuffleIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
				shuffleIcon.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
				break;
			}
			}
		}
	}

	/**
	 * ONE_TRACK switches to the repeat-one drawable. ONE_TRACK and ALL_TRACKS use the primary
	 * tint, while OFF and any other mode use the secondary tint.
	 */
	private void updateRepeatIcon(final RepeatMode repeatMode){
		final ImageView repeatIcon = (ImageView) findViewById(R.id.indicator_repeat);
		if (repeatIcon != null) {
			switch (repeatMode) {

			case OFF: {
				repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				repeatIcon.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
				break;
			}

			case ONE_TRACK: {
				repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
				repeatIcon.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
				break;
			}

			case ALL_TRACKS: {
				repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				int repeatAllColor = ThemeUtils.getAttributeColor(this, R.attr.colorPrimary);
				repeatIcon.setColorFilter(repeatAllColor);
				repeatIcon.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
				break;
			}

			default: {
				repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				repeatIcon.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
				break;
			}
			}
		}
	}

	/**
	 * One Toast is reused, so quick toggles replace its text instead of stacking new toasts.
	 */
	private void showToast(final String statusText) {
		if (statusText != null && statusText.length() > 0) {
			if (statusToast == null) {
				statusToast = Toast.makeText(Audio39372.this, "", Toast.LENGTH_SHORT);
			}
			if (statusToast != null) {
				statusToast.setText(statusText);
				statusToast.show();
			}
		}
	}

	/**
	 * Both time setters look their view up lazily and keep it for later calls.
	 */
	private void setTotalTimeText(final String text) {
		if (totalTimeView == null) {
			totalTimeView = (TextView) findViewById(R.id.time_total);
		}
		if (totalTimeView != null) {
			totalTimeView.setText(text);
		}
	}

	private void setCurrentTimeText(final String text) {
		if (currentTimeView == null) {
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(text);
		}
	}

	/**
	 * Set to null in onStop and playTrack so updatePlaybackUi looks it up and rewrites the title.
	 */
	private TextView titleView;

	/**
	 * Records the text in statusText even when the title view cannot be found.
	 */
	private void setTrackTitle(final String text) {
		statusText = text;
		if (titleView == null) {
			titleView = (TextView) findViewById(R.id.track_title);
		}
		if (titleView != null) {
			titleView.setText(text);
		}
	}

	/**
	 * Stops the blink and leaves the time visible. It is used for every playback state except
	 * Paused, which starts the blink instead.
	 */
	private void startBlinking() {
		// The blink timer stops only once the current-time view has been looked up.
		if (blinkHelper != null) {
			if (currentTimeView != null) {
				blinkHelper.stop();
				currentTimeView.setVisibility(View.VISIBLE);
			}
		}
	}

	/**
	 * Each tick flips the current time between visible and invisible; the tick interval is left to
	 * BlinkTimer.
	 */
	private BlinkTimer blinkHelper = new BlinkTimer(new Runnable() {
		@Override
		public final void run() {
			if (currentTimeView != null) {
				if (blinkState) {
					currentTimeView.setVisibility(View.VISIBLE);
				} else {
					currentTimeView.setVisibility(View.INVISIBLE);
				}
				blinkState = !blinkState;
			}
		}
	});

	/**
	 * Once connected, the UI is refreshed and a paused track starts blinking. A non-empty service
	 * playlist equal to this one replaces the local instance, so both sides share one index and
	 * state; an empty or missing one is replaced with the local playlist; a different non-empty
	 * playlist is left alone. Any pending auto-play runs after that.
	 */
	private ServiceConnection playlistConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(final ComponentName className, final IBinder binder) {

			audioService = (AudioService) ((ServiceBinder) binder).service.get();
			serviceBound = true;

			// Update for the playing track
			updatePlaybackUi();

			if (audioService != null) {
				if (isPlayingThisPlaylist()) {
					if (audioService.getState() == AudioService.PlaybackState.Paused) {
						if (blinkHelper != null) {
							blinkHelper.start();
						}
					}
				}
			}

			if (playlist != null && audioService != null) {
				Playlist servicePlaylist = audioService.getPlaylist();
				if (servicePlaylist != null && servicePlaylist.size() != 0) {
					if (playlist.isSamePlaylist(servicePlaylist)) {
						// Update control playlist reference to the playlist being played
						playlist = servicePlaylist;

						// Set queue for audio service
						audioService.retryCount = 0;

						// Reset playback
						audioService.setAutoPlay(false);

						PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
						if (adapter != null) {
							adapter.setPlaylist(servicePlaylist);
						}
					}
				} else {
					// No playlist set in the service yet, so hand it this one
					audioService.setPlaylist(playlist);
					// Set queue for audio service
					audioService.retryCount = 0;
					// Reset playback
					audioService.setAutoPlay(false);
				}

				// Auto-play uses playTrack here without checking the service state, unlike the
				// checks in refreshPlaylistAdapter.
				if (autoPlayTrack >= 0) {
					playTrack(autoPlayTrack);
					autoPlayTrack = -1;
					autoPlayPending = false;
				} else if (autoPlayPending) {
					playTrack(0);
					autoPlayPending = false;
				}
			}

			updateShuffleIcon(loadShuffleMode());
			updateRepeatIcon(loadRepeatMode());
		}

		// Only the flag is cleared; audioService keeps its reference until onDestroy.
		@Override
		public final void onServiceDisconnected(final ComponentName className) {
			serviceBound = false;
		}
	};

	/**
	 * On connect, the shared cache records are merged first and then this activity's own cache
	 * file is selected.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(final ComponentName className, final IBinder binder) {

			cacheService = (AudioCacheService) ((ServiceBinder) binder).service.get();
			cacheBound = true;

			cacheService.loadAndMerge("audio_cache.dat");
			cacheService.selectCacheFile("Audio39372_cache.dat");
		}

		@Override
		public final void onServiceDisconnected(final ComponentName className) {
			cacheBound = false;
			playlistLoader = null;
		}
	};

	/**
	 * Needs a bound cache service and a non-empty file name; the full path comes from the service.
	 */
	private boolean cacheFileExists(final String filename) {
		return cacheService != null && filename != null && filename.length() > 0 && new File(cacheService.getFilePath(filename)).exists();
	}

}

/*
 * Shows one playlist of audio tracks in a RecyclerView and drives playback through a bound
 * AudioService. Play, pause, stop and skip go to the service as intents, and the seek bar, buttons
 * and title are updated from the service's local broadcasts. The playlist is either built directly
 * from resource arrays or, when expandable, loaded, expanded and saved by
 * Audio39411_PlaylistManager, whose result broadcasts install it locally and hand it to the
 * service. onStart binds the service and registers the receivers, and onStop saves, unbinds and
 * unregisters them. Per-track context menus set sounds through a permission chain, share text and
 * fetch track info in background tasks.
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
 * Plays the tracks of a playlist through AudioService, listing them in a RecyclerView with playback controls.
 */
public class Audio39411 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ContextMenuCreator,
		PlaylistAdapter.ItemClickListener
{
	private static boolean sharedPrefsDone = true;

	/**
	 * Shared by every instance of this screen; isHelperEnabled asks it whether its helper is on,
	 * passing the literal "none".
	 */
	private static AndromoActivity.ActivityHelper activityHelper = new AndromoActivity.ActivityHelper();

	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;

	/**
	 * The list shown on screen. It can be a separate object from the service's playlist, or the
	 * very same instance once onServiceConnected adopts the service's copy, in which case index
	 * and mode changes are seen by both.
	 */
	private Playlist playlist;
	/**
	 * Passed to PlaybackLabels.getLabel only to build fallback share text when no other text could
	 * be made.
	 */
	int nowPlayingIndex = -1;

	/**
	 * Context-menu group ids. The three sound ids also serve as permission request codes, so
	 * onRequestPermissionsResult can tell which sound was pending.
	 */
	private static final int CONTEXT_MENU_TRACK_INFO = 6;
	private static final int CONTEXT_MENU_RESET_POSITION = 18;
	private static final int CONTEXT_MENU_DELETE = 19;
	private static final int CONTEXT_MENU_SET_RINGTONE = 1;
	private static final int CONTEXT_MENU_SET_NOTIFICATION_SOUND = 2;
	private static final int CONTEXT_MENU_SET_ALARM_SOUND = 3;
	private static final int CONTEXT_MENU_SEND_TEXT = 4;
	private static final int CONTEXT_MENU_DOWNLOAD_AND_PLAY = 11;
	private static final int CONTEXT_MENU_DOWNLOAD = 12;
	private static final int CONTEXT_MENU_CANCEL_DOWNLOAD = 13;
	private static final int CONTEXT_MENU_PLAY = 14;
	private static final int CONTEXT_MENU_PLAY_LIVE = 15;
	private static final int CONTEXT_MENU_PAUSE = 16;
	private static final int CONTEXT_MENU_STOP = 17;

	/**
	 * Sound action (one of the context-menu ids) and list position waiting on a permission grant;
	 * -1 in both means nothing is pending. A grant, denial or dialog cancel resets them.
	 */
	private int pendingPermissionType = -1;
	private int pendingPermissionValue = -1;

	/**
	 * Set from the binder in onServiceConnected and cleared in onDestroy; many methods test it for
	 * null because commands cannot be sent before the first connection.
	 */
	private AudioService audioService;
	private AudioServiceReceiver audioServiceReceiver;
	/**
	 * Filled only through cacheServiceConnection; its uses fall back to AudioCacheService intents,
	 * or skip the action, when it is null.
	 */
	private AudioCacheService audioCacheService;
	private PlaylistManagerReceiver playlistManagerReceiver;
	private SetRingtoneReceiver setRingtoneReceiver;
	private LocalBroadcastManager localBroadcastManager;

	/**
	 * Refreshed from PodcastPreferences on each onStart.
	 */
	private PlayerType streamType = PlayerType.STREAM;
	private SeekBar seekBar;

	/**
	 * Cancelled in onStop; a cancelled AsyncTask reports to onCancelled instead of onPostExecute,
	 * so the list is not redrawn by it after the screen stops.
	 */
	private CacheSyncTask cacheSyncTask;

	/**
	 * Track info dialog state. These fields go into the saved-instance bundle so the dialog's text
	 * and scroll position survive recreation of the activity.
	 */
	boolean showingTrackInfo;
	private View trackInfoView;
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Item whose info is being fetched. A non-null value restored in onCreate means a fetch was
	 * underway, which makes the playlist load there use a max age of 0.
	 */
	AudioItem pendingAudioItem;
	/**
	 * Compared with a stream URL by isNewTrackHtml; a match means the stream's status page is not
	 * read again and empty metadata is shown instead.
	 */
	volatile String lastInvalidHtml;
	/**
	 * Running metadata task for the dialog; cancelled when the progress dialog is cancelled or the
	 * activity is destroyed.
	 */
	TrackInfoTask infoLoadTask;
	private TrackInfoTask trackInfoLoader;

	private Toast statusToast = null;
	/**
	 * Refresh action item, held only when the menu keeps it; startRefresh and stopRefresh expand
	 * or collapse its action view to show progress.
	 */
	private MenuItem refreshMenuItem;
	/**
	 * Records a refresh request made before the menu existed; onCreateOptionsMenu starts the
	 * progress once refreshMenuItem is available.
	 */
	private boolean startProgressWhenReady;
	/**
	 * Whether the options menu keeps its refresh item; set for expandable playlists.
	 */
	private boolean needRefreshAction;
	private boolean playlistExpandable;
	/**
	 * Request to start track 0 once both the service and the playlist are present; updateAdapter
	 * or onServiceConnected consumes it, whichever sees both first.
	 */
	private boolean pendingAutoPlay;
	/**
	 * Track to start taken from the launching intent's "AutoPlayTrack" extra, -1 for none; reset
	 * to -1 once acted on.
	 */
	private int autoPlayTrackIndex = -1;
	/**
	 * True from onRetainCustomNonConfigurationInstance until the next onPause, marking a
	 * configuration change in progress.
	 */
	private boolean configurationChanging;

	/**
	 * Background of the controls bar, set through applyThemeColors.
	 */
	private int controlsBackgroundColor;
	/**
	 * Tint for primary controls and labels; applyAccentColor replaces the initial value when a
	 * color is given or the toolbar theme supplies one.
	 */
	private int accentColor = -536870913;
	private int secondaryColor = -536870913;

	/**
	 * serviceBound tracks a live connection; bindingStarted stops onStart from calling bindService
	 * again while a bind is still pending. onStop clears both after unbinding.
	 */
	private boolean serviceBound = false;
	private boolean cacheServiceBound;
	private boolean bindingStarted = false;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private TextView totalTimeView;
	private TextView currentTimeView;
	private TextView titleView;

	/**
	 * Feature switches: each sound and share context-menu entry, and its handler, is honoured only
	 * while its flag is true.
	 */
	private boolean ringtoneEnabled = false;
	private boolean notificationSoundEnabled = false;
	private boolean alarmSoundEnabled = false;
	private boolean shareEnabled = true;

	/**
	 * Chooses between pinning the share item as a toolbar action and removing it from the options
	 * menu.
	 */
	private boolean shareActionEnabled = true;

	private boolean titleBlinkOn = false;
	/**
	 * showTrackInfo and the metadata error path post their UI work through this main-thread
	 * handler.
	 */
	private final Handler uiHandler = new Handler();
	/**
	 * Last text put in the title view; saved with the instance state and compared with the "no
	 * track" string to decide when the title may be replaced or cleared.
	 */
	private String statusText;
	/**
	 * Display rotation captured in onCreate.
	 */
	private int displayRotation = -1;

	/**
	 * Each tick flips the current-time label between visible and invisible, giving a blinking time
	 * while playback is paused. It is started on pause and stopped through stopTitleBlink or
	 * onDestroy.
	 */
	private BlinkTimer titleBlinker = new BlinkTimer(new Runnable()
		{
			@Override
			public void run()
			{
				// The label is looked up lazily by setCurrentTime, so it can still be null when a
				// tick runs.
				if (currentTimeView != null)
				{
					if (titleBlinkOn)
					{
						currentTimeView.setVisibility(View.VISIBLE);
					}
					else
					{
						currentTimeView.setVisibility(View.INVISIBLE);
					}

					titleBlinkOn = !titleBlinkOn;
				}
			}
		});

	@Override
	protected final boolean isHelperEnabled()
	{
		return activityHelper.isEnabled(this, "none");
	}

	@Override
	public final String[] getActivityClasses()
	{
		return getResources().getStringArray(R.array.activity_000_classes);
	}


	@Override
	protected final String getActivityTitle()
	{
		return getString(R.string.Audio39411_activity_title);
	}

	@Override
	protected final String getActivityType()
	{
		return "Audio";
	}

	@Override
	protected final void setContentLayout()
	{
		setContentView(R.layout.audio_main);
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		// The receivers registered in onStart use this in-process manager, so only broadcasts sent
		// inside the app reach them.
		localBroadcastManager = LocalBroadcastManager.getInstance(this);

		// Set when a track info fetch was running before recreation; it forces the playlist load
		// below to use a max age of 0.
		boolean gettingTrackInfo = false;
		setActivityTitle(R.string.Audio39411_activity_title);

		// The controls bar comes from a stub; passing -1 as the inflated id leaves the inflated
		// root with the id from its own layout.
		ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
		if (stub != null)
		{
			stub.setLayoutResource(R.layout.music_controls);
			stub.setInflatedId(-1);

			View inflated = stub.inflate();

			if (inflated == null)
			{
				stub.setVisibility(View.GONE);
			}
		}

		// Buttons are cached in fields and each lookup is null-checked, so a layout without a
		// given button still works.
		if (playButton == null)
		{
			playButton = (ImageButton)findViewById(R.id.play);
		}
		if (playButton != null)
		{
			playButton.setOnClickListener(this);
		}

		if (pauseButton == null)
		{
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}
		if (pauseButton != null)
		{
			pauseButton.setOnClickListener(this);
		}

		ImageButton button = (ImageButton)findViewById(R.id.prev);
		if (button != null)
		{
			button.setOnClickListener(this);
		}

		button = (ImageButton)findViewById(R.id.next);
		if (button != null)
		{
			button.setOnClickListener(this);
		}

		button = (ImageButton)findViewById(R.id.indicator_shuffle);
		if (button != null)
		{
			button.setOnClickListener(this);
		}

		button = (ImageButton)findViewById(R.id.indicator_repeat);
		if (button != null)
		{
			button.setOnClickListener(this);
		}

		// Fixed size tells the list that adapter changes do not alter its own dimensions, so it
		// can skip re-measuring itself.
		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);

		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		// Restores track info dialog state, title text and refresh flags written by
		// onSaveInstanceState.
		if (savedInstanceState != null)
		{
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			lastInvalidHtml = savedInstanceState.getString("LastBad7Html");
			pendingAudioItem = savedInstanceState.getParcelable("GettingTrackInfo");
			if (pendingAudioItem != null)
			{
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
			if (statusText != null)
			{
				setTitleText(statusText);
			}

			startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");

			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");

			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		Intent intent = getIntent();
		// The auto-play extra is read only on a fresh launch, so a rotation does not start the
		// track again.
		if (intent != null && savedInstanceState == null)
		{
			autoPlayTrackIndex = intent.getIntExtra("AutoPlayTrack", -1);

			intent.getBooleanExtra("fromNotification", false);
		}

		pendingAutoPlay = false;
		// When the manager is idle, an expandable playlist is requested from it, with results
		// arriving in PlaylistManagerReceiver; a fixed playlist is built here from the resource
		// arrays and shown at once.
		if (!Audio39411_PlaylistManager.isLoadingOrExpanding(this))
		{
			// First try to load local playlist
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio39411_track_types, R.array.Audio39411_track_files);
			if (playlistExpandable)
			{
				needRefreshAction = true;

				// 86,400,000 ms is 24 hours; it is sent as the manager's MAX_AGE_MILLISECS extra,
				// and 0 is sent instead when track info was on screen or being fetched.
				long maxAge = 86400000L;
				if (showingTrackInfo || gettingTrackInfo) maxAge = 0;
				requestPlaylistLoad(maxAge);
			}
			else
			{
				// Path, load mode, shuffle and repeat modes and owner class match those that
				// expandPlaylist sets for the expandable case.
				Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
				builder.path = "Audio39411/playlist_341947_214224_39411";
				Playlist.PlaylistBuilder resourceBuilder = builder.addTracks(this, R.array.Audio39411_track_files,
						R.array.Audio39411_track_titles, R.array.Audio39411_track_descriptions,
						R.array.Audio39411_track_types);
				resourceBuilder.loadMode = Playlist.LoadMode.AUTOMATIC;
				resourceBuilder.shuffleMode = getShuffleMode();
				resourceBuilder.repeatMode = getRepeatMode();
				resourceBuilder.ownerClassName = getClass().getName();
				playlist = resourceBuilder.build();

				updateAdapter();
			}
		}
		else
		{
			if (savedInstanceState == null)
			{
				playlistExpandable = Playlist.isExpandable(this, R.array.Audio39411_track_types, R.array.Audio39411_track_files);
				needRefreshAction = playlistExpandable;
			}
			if (Audio39411_PlaylistManager.isExpanding(this))
			{
				startRefresh();
			}
		}

		// Ensure hardware volume keys control music in this app
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		// The banner goes into the content ad slot; refreshAds reloads it the same way.
		LinearLayout contentAdLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
		AdManager.loadBanner(this, contentAdLayout);

		// Save the current orientation
		WindowManager windowManager = (WindowManager)getSystemService(Context.WINDOW_SERVICE);
		Display display = windowManager.getDefaultDisplay();
		if (display != null)
		{
			displayRotation = display.getRotation();
		}

		// -1 makes applyAccentColor take the foreground color of the toolbar theme.
		applyAccentColor(-1);
	}

	/**
	 * A color of -1 means derive the accent from the toolbar theme; any other value is used as is,
	 * and without the theme attribute the previous accent stays. The secondary color starts as the
	 * accent and is replaced by the theme's secondary color when the theme exists. It tints only
	 * the shuffle and repeat indicators, while the accent tints play, pause, prev, next, the title
	 * and both time labels.
	 */
	private void applyAccentColor(int color)
	{
		if (color == -1)
		{
			int id = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
			if (id != 0)
			{
				accentColor = ThemeUtils.getForegroundColor(ThemeUtils.getThemedContext(this, id));
			}
		}
		else
		{
			accentColor = color;
		}

		secondaryColor = accentColor;
		int id = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
		if (id != 0)
		{
			secondaryColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, id), accentColor);
		}

		ImageView imageView;

		imageView = (ImageView)findViewById(R.id.play);
		if (imageView != null)
		{
			imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}

		imageView = (ImageView)findViewById(R.id.pause);
		if (imageView != null)
		{
			imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}

		TextView textView = (TextView)findViewById(R.id.track_title);
		if (textView != null)
		{
			textView.setTextColor(accentColor);
		}

		textView = (TextView)findViewById(R.id.time_current);
		if (textView != null)
		{
			textView.setTextColor(accentColor);
		}

		imageView = (ImageView)findViewById(R.id.prev);
		if (imageView != null)
		{
			imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}

		imageView = (ImageView)findViewById(R.id.next);
		if (imageView != null)
		{
			imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}

		imageView = (ImageView)findViewById(R.id.indicator_shuffle);
		if (imageView != null)
		{
			imageView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
		}

		imageView = (ImageView)findViewById(R.id.indicator_repeat);
		if (imageView != null)
		{
			imageView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
		}

		textView = (TextView)findViewById(R.id.time_total);
		if (textView != null)
		{
			textView.setTextColor(accentColor);
		}
	}

	/**
	 * A controls color of -1 leaves the bar background unchanged; the icon color goes to
	 * applyAccentColor, where -1 again means use the toolbar theme.
	 */
	@Override
	protected final void applyThemeColors(int controlsColor, int iconColor)
	{
		if (controlsColor != -1)
		{
			controlsBackgroundColor = controlsColor;

			LinearLayout controlsBackground = (LinearLayout)findViewById(R.id.music_controls);
			if (controlsBackground != null)
			{
				controlsBackground.setBackgroundColor(controlsBackgroundColor);
			}
		}
		applyAccentColor(iconColor);
	}

	/**
	 * Binds AudioService and registers the three receivers. The receiver fields are non-null only
	 * between here and onStop, which guards against registering the same receiver twice.
	 */
	@Override
	protected void onStart()
	{
		super.onStart();

		streamType = PodcastPreferences.getPlayerType(this);

		// The bind intent carries the START action and player type 0; serviceConnection finishes
		// the setup once the service answers.
		if (!serviceBound && !bindingStarted)
		{
			bindingStarted = true;
			Intent serviceIntent = new Intent("com.dalvitix.dev10.englishaudiobiblecev.audio.action.START", null, this,
					AudioService.class);
			serviceIntent.putExtra("com.dalvitix.dev10.englishaudiobiblecev.extra.PLAYER_TYPE", 0);
			bindService(serviceIntent, serviceConnection, Context.BIND_AUTO_CREATE);
		}
		if (audioServiceReceiver == null)
		{
			// State, position, now-playing text, track and error broadcasts go to
			// AudioServiceReceiver, which ignores them unless the service is playing this
			// playlist.
			IntentFilter filter = new IntentFilter("com.dalvitix.dev10.englishaudiobiblecev.broadcast.STATE_CHANGED");
			filter.addAction("com.dalvitix.dev10.englishaudiobiblecev.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.dalvitix.dev10.englishaudiobiblecev.broadcast.POSITION_CHANGED");
			filter.addAction("com.dalvitix.dev10.englishaudiobiblecev.broadcast.TRACK_CHANGED");
			filter.addAction("com.dalvitix.dev10.englishaudiobiblecev.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null)
			{
				localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
			}
		}

		if (setRingtoneReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.dalvitix.dev10.englishaudiobiblecev.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.dalvitix.dev10.englishaudiobiblecev.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			setRingtoneReceiver = new SetRingtoneReceiver();
			if (setRingtoneReceiver != null)
			{
				localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
			}
		}

		// Loaded, not-loaded, saved, expanded and error results from the playlist manager.
		if (playlistManagerReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.dalvitix.dev10.englishaudiobiblecev.Audio39411.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.dalvitix.dev10.englishaudiobiblecev.Audio39411.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.dalvitix.dev10.englishaudiobiblecev.Audio39411.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.dalvitix.dev10.englishaudiobiblecev.Audio39411.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.dalvitix.dev10.englishaudiobiblecev.Audio39411.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null)
			{
				localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
			}
		}

		// Until the service connects this shows the stopped "no track" state.
		refreshPlaybackUi();
	}

	/**
	 * Returning from the background: an expandable playlist is expanded again if the manager last
	 * expanded it, or reloaded with a one-day max age if it was last saved; other statuses leave
	 * it as is.
	 */
	@Override
	protected void onRestart()
	{
		super.onRestart();

		if (playlistExpandable)
		{
			AdManager.refresh();

			PlaylistStatus status = Audio39411_PlaylistManager.getStatus(this);
			if (status == PlaylistStatus.EXPANDED)
			{
				expandPlaylist();
			}
			else if (status == PlaylistStatus.SAVED)
			{
				requestPlaylistLoad(86400000L);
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
	protected void onUserLeaveHint()
	{
	}

	/**
	 * Stores the scroll position and current track while the screen goes out of the foreground.
	 */
	@Override
	protected void onPause()
	{
		super.onPause();

		saveListIndex();

		configurationChanging = false;
	}

	@Override
	public final void refreshAds()
	{
		super.refreshAds();

		LinearLayout contentAdLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
		AdManager.loadBanner(this, contentAdLayout);
	}

	/**
	 * Saves the expandable playlist unless the manager is already saving or expanding, then
	 * cancels cache sync, unbinds and unregisters everything onStart set up. titleView and seekBar
	 * are cleared so the next refresh looks them up again, which also halts progressUpdater's
	 * rescheduling.
	 */
	@Override
	protected void onStop()
	{
		super.onStop();

		if (playlistExpandable)
		{
			if (!Audio39411_PlaylistManager.isSavingOrExpanding(this))
			{
				requestPlaylistSave();
			}
		}

		if (cacheSyncTask != null)
		{
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}

		if (serviceBound)
		{
			unbindService(serviceConnection);
			serviceBound = false;
			bindingStarted = false;
		}

		if (audioServiceReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}

		if (setRingtoneReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
			setRingtoneReceiver = null;
		}

		if (playlistManagerReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}

		titleView = null;
		seekBar = null;

		stopRefresh();
	}

	/**
	 * Cancels any metadata task, drops the pending item and stops the blinker before the activity
	 * goes away.
	 */
	@Override
	protected void onDestroy()
	{
		if (infoLoadTask != null)
		{
			infoLoadTask.cancel(true);
			infoLoadTask = null;
		}
		pendingAudioItem = null;

		if (titleBlinker != null)
		{
			titleBlinker.stop();
		}
		audioService = null;

		super.onDestroy();
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance()
	{
		configurationChanging = true;

		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * The track info scroll offset is read from the live dialog view only while that dialog is
	 * shown; otherwise no offset is written and onCreate falls back to 0.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);

		if (pendingAudioItem != null)
		{
			outState.putParcelable("GettingTrackInfo", pendingAudioItem);
		}
		outState.putString("LastBad7Html", lastInvalidHtml);

		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		if (showingTrackInfo && trackInfoView != null)
		{
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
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

		outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
		outState.putBoolean("NeedRefreshAction", needRefreshAction);

		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

		outState.putString("StatusText", statusText);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState)
	{
		super.onRestoreInstanceState(savedInstanceState);
	}

	/**
	 * Publishes a playlist built with path, load mode, modes and owner but no tracks through
	 * setCurrentPlaylist, then asks the manager to fill it from the four resource arrays and save
	 * it to the JSON file afterwards. The answer comes back as PLAYLIST_EXPANDED or ERROR in
	 * PlaylistManagerReceiver, and the refresh progress runs until then.
	 */
	private void expandPlaylist()
	{
		Intent playlistIntent = new Intent("com.dalvitix.dev10.englishaudiobiblecev.Audio39411.PlaylistManager.action.EXPAND",
				null, getApplicationContext(), Audio39411_PlaylistManager.class);

		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
		builder.path = "Audio39411/playlist_341947_214224_39411";
		builder.loadMode = Playlist.LoadMode.AUTOMATIC;
		builder.shuffleMode = getShuffleMode();
		builder.repeatMode = getRepeatMode();
		builder.ownerClassName = getClass().getName();
		Audio39411_PlaylistManager.setCurrentPlaylist(builder.build());

		playlistIntent.putExtra("com.dalvitix.dev10.englishaudiobiblecev.PlaylistManager.extra.FILES_RES_ID",
				R.array.Audio39411_track_files);
		playlistIntent.putExtra("com.dalvitix.dev10.englishaudiobiblecev.PlaylistManager.extra.TITLES_RES_ID",
				R.array.Audio39411_track_titles);
		playlistIntent.putExtra("com.dalvitix.dev10.englishaudiobiblecev.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
				R.array.Audio39411_track_descriptions);
		playlistIntent.putExtra("com.dalvitix.dev10.englishaudiobiblecev.PlaylistManager.extra.TRACK_TYPES_RES_ID",
				R.array.Audio39411_track_types);

		playlistIntent.putExtra("com.dalvitix.dev10.englishaudiobiblecev.PlaylistManager.extra.FILENAME",
				"Audio39411_playlist.json");
		playlistIntent.putExtra("com.dalvitix.dev10.englishaudiobiblecev.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

		startService(playlistIntent);

		startRefresh();
	}

	/**
	 * Creates the adapter on first use, otherwise swaps in the current playlist, and scrolls to
	 * the row saved by saveListIndex. With the service connected it then consumes a pending
	 * auto-play: the track starts when the service is stopped, or when it is paused on a different
	 * playlist. For example autoPlayTrackIndex 3 with the service paused on this playlist starts
	 * nothing, yet the index is still reset to -1.
	 */
	private void updateAdapter()
	{
		if (recyclerView == null) return;

		if (recyclerView.getAdapter() == null)
		{
			recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio39411));
		}
		else
		{
			PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
			if (adapter != null)
			{
				adapter.setPlaylist(playlist);
			}
		}

		SharedPreferences p = getPreferences(MODE_PRIVATE);
		if (p != null)
		{
			int listIndex = p.getInt("listIndex", 0);
			if (layoutManager != null)
			{
				layoutManager.scrollToPosition(listIndex);
			}
		}

		if (playlist != null)
		{
			if (audioService != null)
			{
				if (autoPlayTrackIndex >= 0)
				{
					boolean playingCurrentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());

					if (audioService.isStopped())
					{
						playTrack(autoPlayTrackIndex);
					}
					else if (audioService.isPaused())
					{
						if (!playingCurrentPlaylist)
						{
							playTrack(autoPlayTrackIndex);
						}
					}

					autoPlayTrackIndex = -1;
				}
				else if (pendingAutoPlay)
				{
					boolean playingCurrentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());

					if (audioService.isStopped())
					{
						playTrack(0);
					}
					else if (audioService.isPaused())
					{
						if (!playingCurrentPlaylist)
						{
							playTrack(0);
						}
					}
				}
				else
				{
					// No auto-play was requested, so there is nothing to clear.
					return;
				}

				pendingAutoPlay = false;
			}
		}
	}

	/**
	 * Starts the tapped row and logs a play event; negative indexes are ignored.
	 */
	@Override
	public final void onItemClick(int index)
	{
		if (index < 0) return;

		playTrack(index);

		getEventName();
		getString(R.string.Audio39411_activity_title);
		Analytics.logEvent("Audio", "Play", "Audio39411");
	}

	/**
	 * Moves the playlist cursor, then resolves the item through the adapter and stops if there is
	 * none. With a service it hands over the playlist, resets the retry count, turns off service
	 * auto-play and sends a play intent carrying the index. Without a connected service only the
	 * cursor moves.
	 */
	private void playTrack(int index)
	{
		if (playlist != null)
		{
			playlist.setCurrentIndex(index);
		}

		PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
		AudioItem audioItem = null;
		if (adapter != null)
		{
			audioItem = (AudioItem)adapter.getItem(index);
		}
		if (audioItem == null) return;

		if (audioService != null)
		{
			audioService.setPlaylist(playlist);
			audioService.retryCount = 0;
			audioService.setAutoPlay(false);

			Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			intent.putExtra("com.dalvitix.dev10.englishaudiobiblecev.extra.TRACK_INDEX", index);
			startService(intent);

			// Forces setTitleText to look the title view up again.
			titleView = null;

			// Rebinding uses the play intent itself; onServiceConnected then refreshes the UI.
			if (!serviceBound)
			{
				bindingStarted = true;
				bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
			}
			else
			{
				refreshPlaybackUi();
			}
		}
	}

	/**
	 * On connection the activity takes the service instance from the binder, refreshes the UI and
	 * reconciles playlists: an empty service list receives this one, while a service holding the
	 * same playlist has its instance adopted so both sides share one object. A pending auto-play
	 * then starts regardless of the service's state, unlike the checks in updateAdapter.
	 */
	private ServiceConnection serviceConnection = new ServiceConnection()
	{
		@Override
		public void onServiceConnected(ComponentName className, IBinder service)
		{
			// We've bound to service, cast the IBinder and get AudioService instance
			ServiceBinder binder = (ServiceBinder)service;
			audioService = (AudioService)binder.service.get();
			serviceBound = true;

			refreshPlaybackUi();

			if (audioService != null)
			{
				// Restores the blinking time label when the service was left paused on this
				// playlist.
				if (isPlayingPlaylist())
				{
					AudioService.PlaybackState state = audioService.getState();
					if (state == AudioService.PlaybackState.Paused)
					{
						if (titleBlinker != null)
						{
							titleBlinker.start();
						}
					}
				}
			}

			if (playlist != null)
			{
				if (audioService != null)
				{
					Playlist audioPlaylist = audioService.getPlaylist();
					if (audioPlaylist == null || audioPlaylist.size() == 0)
					{
						// Copy to audio service.
						audioService.setPlaylist(playlist);
						audioService.retryCount = 0;
						audioService.setAutoPlay(false);
					}
					else
					{
						// Adopt the service's copy when it holds the same playlist
						if (playlist.isSamePlaylist(audioPlaylist))
						{
							playlist = audioPlaylist;
							audioService.retryCount = 0;
							audioService.setAutoPlay(false);

							PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
							if (adapter != null)
							{
								adapter.setPlaylist(audioPlaylist);
							}
						}
					}

					if (autoPlayTrackIndex >= 0)
					{
						playTrack(autoPlayTrackIndex);

						autoPlayTrackIndex = -1;
						pendingAutoPlay = false;
					}
					else if (pendingAutoPlay)
					{
						playTrack(0);

						pendingAutoPlay = false;
					}
				}
			}

			updateShuffleIndicator(getShuffleMode());
			updateRepeatIndicator(getRepeatMode());
		}

		// Only the flag is cleared; audioService keeps its last reference.
		@Override
		public void onServiceDisconnected(ComponentName arg0)
		{
			serviceBound = false;
		}
	};

	/**
	 * Connection for AudioCacheService: on connect the shared audio_cache.dat is merged in before
	 * Audio39411_cache.dat is selected. Losing the connection also drops trackInfoLoader.
	 */
	private ServiceConnection cacheServiceConnection = new ServiceConnection()
	{
		@Override
		public void onServiceConnected(ComponentName className, IBinder service)
		{
			// We've bound to service, cast the IBinder and get AudioCacheService instance
			ServiceBinder binder = (ServiceBinder) service;
			audioCacheService = (AudioCacheService) binder.service.get();
			cacheServiceBound = true;
			audioCacheService.loadAndMerge("audio_cache.dat");
			audioCacheService.selectCacheFile("Audio39411_cache.dat");
		}

		@Override
		public void onServiceDisconnected(ComponentName arg0)
		{
			cacheServiceBound = false;
			trackInfoLoader = null;
		}
	};

	/**
	 * Builds "audio_event" by lowercasing the category.
	 */
	private static String getEventName()
	{
		String eventCategory = "Audio";
		return eventCategory.toLowerCase() + "_event";
	}

	/**
	 * Named preferences holding REPEAT_MODE and PLAYLIST_MODE, kept apart from getPreferences,
	 * which stores the list position for this activity alone.
	 */
	private SharedPreferences getPrefs()
	{
		return getSharedPreferences("com.dalvitix.dev10.englishaudiobiblecev.AudioActivity", MODE_PRIVATE);
	}

	/**
	 * Applies the mode to the service and the local playlist, updates the indicator and persists
	 * the enum name with a synchronous commit; a null or empty message shows no toast.
	 */
	private void setRepeatMode(Playlist.RepeatMode mode, String toastMessage)
	{
		if (audioService != null)
		{
			audioService.setRepeatMode(mode);
		}

		if (playlist != null)
		{
			playlist.repeatMode = mode;
		}

		updateRepeatIndicator(mode);

		SharedPreferences p = getPrefs();
		if (p != null)
		{
			SharedPreferences.Editor e = p.edit();
			if (e != null)
			{
				e.putString("REPEAT_MODE", mode.name());
				e.commit();
			}
		}

		if (toastMessage != null && toastMessage.length() > 0)
		{
			showStatusToast(toastMessage);
		}
	}

	/**
	 * Sets the mode on both playlists. Choosing SHUFFLE reorders the local list, and reorders the
	 * service's list only when its order differs from the local one or there is no local list, so
	 * a list already in the new local order is not shuffled a second time. The name is stored
	 * under PLAYLIST_MODE.
	 */
	private void setShuffleMode(Playlist.ShuffleMode mode, String toastMessage)
	{
		if (playlist != null)
		{
			playlist.shuffleMode = mode;

			if (mode == Playlist.ShuffleMode.SHUFFLE)
			{
				playlist.shuffle();
			}
		}

		if (audioService != null)
		{
			Playlist audioPlaylist = audioService.getPlaylist();
			if (audioPlaylist != null)
			{
				audioPlaylist.shuffleMode = mode;

				if (mode == Playlist.ShuffleMode.SHUFFLE && (playlist != null ? !audioPlaylist.hasSameOrder(playlist) : true))
				{
					audioPlaylist.shuffle();
				}
			}
		}

		updateShuffleIndicator(mode);

		SharedPreferences p = getPrefs();
		if (p != null)
		{
			SharedPreferences.Editor e = p.edit();
			if (e != null)
			{
				e.putString("PLAYLIST_MODE", mode.name());
				e.commit();
			}
		}

		if (toastMessage != null && toastMessage.length() > 0)
		{
			showStatusToast(toastMessage);
		}
	}

	/**
	 * Reads REPEAT_MODE, defaulting to OFF's name. Enum.valueOf throws on an unknown name rather
	 * than returning null, so the playlist, service and OFF fallbacks apply only when no
	 * preferences object is returned.
	 */
	private Playlist.RepeatMode getRepeatMode()
	{
		Playlist.RepeatMode mode = null;
		SharedPreferences p = getPrefs();
		if (p != null)
		{
			mode = Playlist.RepeatMode.valueOf(p.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
		}
		if (mode == null)
		{
			if (playlist != null)
			{
				mode = playlist.repeatMode;
			}
			else if (audioService != null)
			{
				mode = audioService.getRepeatMode();
			}
			else
			{
				mode = Playlist.RepeatMode.OFF;
			}
		}

		return mode;
	}

	/**
	 * Same lookup as getRepeatMode, for PLAYLIST_MODE with SEQUENTIAL as the default.
	 */
	private Playlist.ShuffleMode getShuffleMode()
	{
		Playlist.ShuffleMode mode = null;
		SharedPreferences p = getPrefs();
		if (p != null)
		{
			mode = Playlist.ShuffleMode.valueOf(p.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
		}
		if (mode == null)
		{
			if (playlist != null)
			{
				mode = playlist.shuffleMode;
			}
			else if (audioService != null)
			{
				mode = audioService.getShuffleMode();
			}
			else
			{
				mode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}

		return mode;
	}

	/**
	 * Stores the first fully visible row, or 0 when no row is fully visible (NO_POSITION), plus
	 * the playlist's player state name and current index, in this activity's private preferences;
	 * updateAdapter scrolls back to that row.
	 */
	private void saveListIndex()
	{
		if (layoutManager != null)
		{
			int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (listIndex == RecyclerView.NO_POSITION) listIndex = 0;

			SharedPreferences p = getPreferences(MODE_PRIVATE);
			if (p != null)
			{
				SharedPreferences.Editor e = p.edit();
				if (e != null)
				{
					e.putInt("listIndex", listIndex);

					if (playlist != null)
					{
						e.putString("playerState", playlist.playerState.name());
						e.putInt("currentTrack", playlist.getCurrentIndex());
					}

					e.commit();
				}
			}
		}
	}

	/**
	 * The share item is either pinned as a toolbar action or removed. The refresh item is kept
	 * only when needRefreshAction is set, and a refresh requested before the menu existed starts
	 * now.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);

		if (shareActionEnabled)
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
		if (needRefreshAction)
		{
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (startProgressWhenReady)
			{
				startRefresh();
			}
		}
		else
		{
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.createOptionsMenu(inflater, menu);
	}

	/**
	 * Checks the submenu entry for the stored shuffle and repeat modes each time the menu opens;
	 * any repeat mode other than ONE_TRACK or ALL_TRACKS checks "off".
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		MenuItem shuffleMenuItem = menu.findItem(R.id.shuffle_mode);
		if (shuffleMenuItem != null)
		{
			SubMenu shuffleSubMenu = shuffleMenuItem.getSubMenu();
			if (shuffleSubMenu != null)
			{
				Playlist.ShuffleMode mode = getShuffleMode();
				int shuffleMenuItemId = mode == Playlist.ShuffleMode.SEQUENTIAL ?
						R.id.shuffle_mode_off : R.id.shuffle_mode_on;
				MenuItem item = shuffleSubMenu.findItem(shuffleMenuItemId);
				if (item != null)
				{
					item.setChecked(true);
				}
			}
		}

		MenuItem repeatMenuItem = menu.findItem(R.id.repeat_mode);
		if (repeatMenuItem != null)
		{
			SubMenu repeatSubMenu = repeatMenuItem.getSubMenu();
			if (repeatSubMenu != null)
			{
				Playlist.RepeatMode mode = getRepeatMode();
				int repeatMenuItemId;
				switch (mode)
				{
					case ONE_TRACK:
						repeatMenuItemId = R.id.repeat_mode_single;
						break;
					case ALL_TRACKS:
						repeatMenuItemId = R.id.repeat_mode_all;
						break;
					default:
						repeatMenuItemId = R.id.repeat_mode_off;
						break;
				}
				MenuItem item = repeatSubMenu.findItem(repeatMenuItemId);
				if (item != null)
				{
					item.setChecked(true);
				}
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		boolean handled = false;

		int id = item.getItemId();
		switch (id)
		{
			// Scrolls to the service's current track only when it is playing this playlist and has
			// a current index; otherwise a toast says there is none.
			case R.id.goto_current_track:
				if (isPlayingPlaylist() && audioService.getPlaylist().getCurrentIndex() != -1)
				{
					layoutManager.scrollToPosition(audioService.getPlaylist().getCurrentIndex());
				}
				else
				{
					Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				}
				handled = true;
				break;

			// Saves the scroll position first so updateAdapter can return to it once the expanded
			// playlist is installed.
			case R.id.refresh:
				saveListIndex();

				expandPlaylist();

				getEventName();
				getString(R.string.Audio39411_activity_title);
				Analytics.logEvent("Audio", "Refresh", "Audio39411");
				Analytics.logDetail("Audio", "Refresh", null);

				handled = true;
				break;

			case R.id.stop:
				if (audioService != null)
				{
					Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
				}

				handled = true;
				break;

			// Shuffle choices leave handled false, so super also receives the item.
			case R.id.shuffle_mode_off:
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				handled = false;
				break;

			case R.id.shuffle_mode_on:
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				handled = false;
				break;

			// Repeat choices are applied only when a playlist exists; otherwise the item falls
			// through to super.
			case R.id.repeat_mode_off:
				if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					handled = true;
				}
				break;

			case R.id.repeat_mode_single:
				if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					handled = true;
				}
				break;

			case R.id.repeat_mode_all:
				if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					handled = true;
				}
				break;

			// Share text prefers the service's now-playing text, skipped when it equals the "no
			// track" string, followed by the current item's URL when shareable. Without a service
			// track it is built from the local playlist's current item. Example: title "T" with
			// shareable URL u gives the listening_to string for "T", then a space and u.
			case R.id.share:
				String shareText = "";

				if (audioService != null && audioService.hasTrack())
				{
					String title = audioService.getNowPlayingText();
					if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track)))
					{
						shareText = getString(R.string.listening_to, title);
					}

					AudioItem item2 = audioService.getCurrentItem();
					if (item2 != null && item2.hasShareableUri())
					{
						if (shareText.length() > 0)
						{
							shareText += " ";
						}
						shareText += item2.uri;
					}
				}
				else
				{
					Playlist currentPlaylist = playlist;
					if (currentPlaylist != null)
					{
						if (currentPlaylist.getCurrentIndex() != -1)
						{
							shareText = buildNowPlayingText(currentPlaylist.getCurrentItem());
						}
					}
				}

				// Last resort when no text could be built.
				if (shareText.length() == 0)
				{
					shareText = getString(R.string.listening_to, PlaybackLabels.getLabel(this, nowPlayingIndex));
				}

				Intent intentShare = new Intent(Intent.ACTION_SEND);
				intentShare.setType("text/plain");
				intentShare.putExtra(Intent.EXTRA_TEXT, shareText);
				startActivity(intentShare);

				handled = true;
				break;
		}

		return handled ? handled : super.onOptionsItemSelected(item);
	}

	/**
	 * True only when the service is connected and holds the same playlist as this screen; most UI
	 * updates from the service are gated on it.
	 */
	private boolean isPlayingPlaylist()
	{
		return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
	}

	/**
	 * Each entry uses an action constant as its group id and the row position as its item id, and
	 * onContextItemSelected reads them back in those roles. The ringtone entry also requires a
	 * device with telephony.
	 */
	@Override
	public final void onCreateItemContextMenu(ContextMenu menu, int index)
	{
		Playlist currentPlaylist = playlist;

		if (currentPlaylist == null || !currentPlaylist.isValidIndex(index))
		{
			return;
		}

		AudioItem audioItem = currentPlaylist.getItem(index);

		if (audioItem != null)
		{
			menu.setHeaderTitle(audioItem.title);
			menu.add(CONTEXT_MENU_TRACK_INFO, index, 0, R.string.audio_context_menu_track_info);
		}
		else
		{
			menu.setHeaderTitle(R.string.audio_context_menu_title);
		}
		if (ringtoneEnabled && isPhoneCapable())
		{
			menu.add(CONTEXT_MENU_SET_RINGTONE, index, 0, R.string.audio_context_menu_ringtone);
		}
		if (notificationSoundEnabled)
		{
			menu.add(CONTEXT_MENU_SET_NOTIFICATION_SOUND, index, 0, R.string.audio_context_menu_notification_sound);
		}
		if (alarmSoundEnabled)
		{
			menu.add(CONTEXT_MENU_SET_ALARM_SOUND, index, 0, R.string.audio_context_menu_alarm_sound);
		}
		if (shareEnabled)
		{
			menu.add(CONTEXT_MENU_SEND_TEXT, index, 0, R.string.audio_context_menu_share);
		}
	}

	/**
	 * Decodes the group id as the action and the item id as the row; -1 as item id goes to super.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		int position = item.getItemId();
		if (position == -1)
		{
			return super.onContextItemSelected(item);
		}

		int menuId = item.getGroupId();
		switch (menuId)
		{
			// Sound entries first make sure system settings may be written, through the settings
			// screen if needed, then check storage permission before setSound runs.
			case CONTEXT_MENU_SET_RINGTONE:
				if (ringtoneEnabled)
				{
					if (canWriteSettings())
					{
						checkStoragePermission(CONTEXT_MENU_SET_RINGTONE, position);
					}
					else
					{
						checkWriteSettingsPermission(CONTEXT_MENU_SET_RINGTONE, position);
					}
				}
				break;
			case CONTEXT_MENU_SET_NOTIFICATION_SOUND:
				if (notificationSoundEnabled)
				{
					if (canWriteSettings())
					{
						checkStoragePermission(CONTEXT_MENU_SET_NOTIFICATION_SOUND, position);
					}
					else
					{
						checkWriteSettingsPermission(CONTEXT_MENU_SET_NOTIFICATION_SOUND, position);
					}
				}
				break;
			case CONTEXT_MENU_SET_ALARM_SOUND:
				if (alarmSoundEnabled)
				{
					if (canWriteSettings())
					{
						checkStoragePermission(CONTEXT_MENU_SET_ALARM_SOUND, position);
					}
					else
					{
						checkWriteSettingsPermission(CONTEXT_MENU_SET_ALARM_SOUND, position);
					}
				}
				break;
			// Shares the row's text from buildNowPlayingText; a missing item or playlist is
			// reported by toast instead.
			case CONTEXT_MENU_SEND_TEXT:
				if (shareEnabled)
				{
					Intent intent = null;

					if (playlist != null)
					{
						AudioItem audioItem = playlist.getItem(position);
						if (audioItem != null)
						{
							String text = buildNowPlayingText(audioItem);
							if (text.length() == 0)
							{
								text = getString(R.string.listening_to, PlaybackLabels.getLabel(this, nowPlayingIndex));
							}

							intent = new Intent(Intent.ACTION_SEND);
							intent.setType("text/plain");
							intent.putExtra(Intent.EXTRA_TEXT, text);
						}
						else
						{
							Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
						}
					}
					else
					{
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}

					if (intent != null)
					{
						startActivity(intent);
					}
				}
				break;

			// Builds a PendingIntent that will tell AudioService to play this row, carrying the
			// playlist id, manager action prefix, title and a second PendingIntent that reloads
			// the saved playlist JSON. It goes to the cache service's download, or to a DOWNLOAD
			// intent with AUTOPLAY when that service is not bound. Each PendingIntent takes a
			// fresh request code from IdGenerator, so one does not replace another.
			case CONTEXT_MENU_DOWNLOAD_AND_PLAY:
				Playlist playlist1 = playlist;
				if (playlist1 != null)
				{
					AudioItem audioItem = playlist1.getItem(position);
					if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream())
					{
						int newId = IdGenerator.next();
						PendingIntent pendingIntent = null;
						Playlist currentPlaylist = playlist;
						String trackTitle = audioItem.title;
						Intent newProgressBarIntent = new Intent("com.dalvitix.dev10.englishaudiobiblecev.audio.action.PLAY",
								null, this, AudioService.class);
						newProgressBarIntent.putExtra("com.dalvitix.dev10.englishaudiobiblecev.extra.TRACK_INDEX", position);
						newProgressBarIntent.putExtra("com.dalvitix.dev10.englishaudiobiblecev.extra.PLAYER_TYPE", 0);
						if (currentPlaylist != null)
						{
							newProgressBarIntent.putExtra("com.dalvitix.dev10.englishaudiobiblecev.extra.PLAYLIST_ID",
									currentPlaylist.id);
						}
						String prefix = Audio39411_PlaylistManager.getActionPrefix();
						newProgressBarIntent.putExtra("com.dalvitix.dev10.englishaudiobiblecev.extra.PLAYLIST_MANAGER_PREFIX",
								prefix);
						if (trackTitle != null && !trackTitle.isEmpty())
						{
							newProgressBarIntent.putExtra("com.dalvitix.dev10.englishaudiobiblecev.extra.TITLE", trackTitle);
						}
						Intent loadIntent = Audio39411_PlaylistManager.createLoadIntent(this, "Audio39411_playlist.json");
						PendingIntent reloadIntent = PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0);
						newProgressBarIntent.putExtra("com.dalvitix.dev10.englishaudiobiblecev.extra.PLAYLIST_LOAD_INTENT",
								reloadIntent);
						pendingIntent = PendingIntent.getService(this, newId, newProgressBarIntent, 0);
						if (pendingIntent != null)
						{
							if (audioCacheService != null)
							{
								String source = audioItem.uri;
								audioCacheService.downloadFile(source, false, true, pendingIntent);
							}
							else
							{
								Intent downLoadIntent = new Intent("com.dalvitix.dev10.englishaudiobiblecev.AudioCache.action.DOWNLOAD",
										null, getApplicationContext(), AudioCacheService.class);
								downLoadIntent.putExtra("com.dalvitix.dev10.englishaudiobiblecev.extra.FROM_URI", audioItem.uri);
								downLoadIntent.putExtra("com.dalvitix.dev10.englishaudiobiblecev.extra.AUTOPLAY", true);
								downLoadIntent.putExtra("com.dalvitix.dev10.englishaudiobiblecev.extra.AUTOPLAY_INTENT",
										pendingIntent);
								startService(downLoadIntent);
							}

							getEventName();
							getString(R.string.Audio39411_activity_title);
							Analytics.logEvent("Audio", "Play", "Audio39411");
						}
						else
						{
							Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
						}
					}
				}
				break;

			// Plain download without auto-play; live streams and non-downloadable items are
			// skipped.
			case CONTEXT_MENU_DOWNLOAD:
				Playlist playlist2 = playlist;
				if (playlist2 != null)
				{
					AudioItem audioItem = playlist2.getItem(position);
					if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream())
					{
						if (audioCacheService != null)
						{
							audioCacheService.downloadFile(audioItem.uri);
						}
						else
						{
							Intent downLoadIntent = new Intent("com.dalvitix.dev10.englishaudiobiblecev.AudioCache.action.DOWNLOAD",
									null, getApplicationContext(), AudioCacheService.class);
							downLoadIntent.putExtra("com.dalvitix.dev10.englishaudiobiblecev.extra.FROM_URI", audioItem.uri);
							downLoadIntent.putExtra("com.dalvitix.dev10.englishaudiobiblecev.extra.AUTOPLAY", false);
							startService(downLoadIntent);
						}
					}
				}
				break;

			case CONTEXT_MENU_CANCEL_DOWNLOAD:
				if (playlist != null)
				{
					if (audioCacheService != null)
					{
						AudioItem audioItem = playlist.getItem(position);
						if (audioItem != null) audioCacheService.cancelDownload(audioItem.uri);
					}
				}
				break;

			// Both play entries start the row the same way and log a play event.
			case CONTEXT_MENU_PLAY:
			case CONTEXT_MENU_PLAY_LIVE:
				playTrack(position);

				getEventName();
				getString(R.string.Audio39411_activity_title);
				Analytics.logEvent("Audio", "Play", "Audio39411");
				break;

			// Pause and stop act only when the row is the current track of the playlist the
			// service is playing.
			case CONTEXT_MENU_PAUSE:
				if (audioService != null && playlist != null)
				{
					boolean playingContextMenuItem = playlist.isSamePlaylist(audioService.getPlaylist())
							&& playlist.isCurrentIndex(position);
					if (playingContextMenuItem)
					{
						audioService.retryCount = 0;
						audioService.setAutoPlay(false);

						Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
						startService(intent);
					}
				}
				break;

			case CONTEXT_MENU_STOP:
				if (audioService != null && playlist != null)
				{
					boolean playingContextMenuItem = playlist.isSamePlaylist(audioService.getPlaylist())
							&& playlist.isCurrentIndex(position);
					if (playingContextMenuItem)
					{
						audioService.retryCount = 0;
						audioService.setAutoPlay(false);
						Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
						startService(intent);
					}
				}
				break;

			// Resets the row's saved progress to 0 in the cache; if it is the service's current
			// track the player also seeks to 0. The list is redrawn so the cleared progress shows.
			case CONTEXT_MENU_RESET_POSITION:
				if (audioService != null && playlist != null)
				{
					boolean playingContextMenuItem = playlist.isSamePlaylist(audioService.getPlaylist())
							&& playlist.isCurrentIndex(position);
					if (playingContextMenuItem)
					{
						audioService.retryCount = 0;
						audioService.setAutoPlay(false);

						audioService.seekTo(0);

						if (audioCacheService != null)
						{
							audioCacheService.setProgress(playlist.getUri(position), 0);
						}

						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null)
						{
							adapter.notifyDataSetChanged();
						}
					}
					else
					{
						if (audioCacheService != null)
						{
							audioCacheService.setProgress(playlist.getUri(position), 0);

							RecyclerView.Adapter adapter = recyclerView.getAdapter();
							if (adapter != null)
							{
								adapter.notifyDataSetChanged();
							}
						}
					}
				}
				break;

			// Deletes the cached file directly, or through a DELETE intent to AudioCacheService
			// when that service is not bound.
			case CONTEXT_MENU_DELETE:
				if (playlist != null)
				{
					AudioItem audioItem = playlist.getItem(position);
					if (audioItem != null)
					{
						if (audioCacheService != null)
						{
							audioCacheService.deleteFile(audioItem.uri);
						}
						else
						{
							Intent deleteIntent = new Intent("com.dalvitix.dev10.englishaudiobiblecev.AudioCache.action.DELETE",
									null, getApplicationContext(), AudioCacheService.class);
							deleteIntent.putExtra("com.dalvitix.dev10.englishaudiobiblecev.extra.FROM_URI", audioItem.uri);
							startService(deleteIntent);
						}
					}
				}
				break;

			// Only records the item and opens the progress dialog; onPrepareDialog starts the
			// actual fetch.
			case CONTEXT_MENU_TRACK_INFO:
				Playlist playlist3 = playlist;
				if (playlist3 != null)
				{
					AudioItem audioItem = playlist3.getItem(position);
					if (audioItem != null)
					{
						audioItem.type.isLiveStream();
						pendingAudioItem = audioItem;
						showDialog(DIALOG_TRACK_INFO_PROGRESS);
					}
				}
				break;

			default:
				return super.onContextItemSelected(item);
		}

		// Any handled group consumes the selection.
		return true;
	}

	/**
	 * Records the pending action, then asks for storage permission, showing a rationale dialog
	 * first when the platform advises it. The action constant doubles as the request code. When
	 * the permission is already held the sound is set at once and the pending state is cleared.
	 */
	private void checkStoragePermission(int code, int position)
	{
		pendingPermissionType = code;
		pendingPermissionValue = position;

		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
				PackageManager.PERMISSION_GRANTED)
		{
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
			{
				showPermissionDialog(getString(R.string.file_save_permission_request),
					new DialogInterface.OnClickListener()
					{
						@Override
						public void onClick(DialogInterface dialogInterface, int which)
						{
							switch (which)
							{
								case DialogInterface.BUTTON_POSITIVE:
									ActivityCompat.requestPermissions(Audio39411.this,
										new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingPermissionType);
									break;

								case DialogInterface.BUTTON_NEGATIVE:
								default:
									pendingPermissionType = -1;
									pendingPermissionValue = -1;
									break;
							}
						}
					},
					new DialogInterface.OnCancelListener()
					{
						@Override
						public void onCancel(DialogInterface dialogInterface)
						{
							pendingPermissionType = -1;
							pendingPermissionValue = -1;
						}
					});
			}
			else
			{
				ActivityCompat.requestPermissions(Audio39411.this,
					new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, code);
			}
		}
		else
		{
			switch (code)
			{
				case CONTEXT_MENU_SET_RINGTONE:
					setSound(position, RingtoneManager.TYPE_RINGTONE);
					break;

				case CONTEXT_MENU_SET_NOTIFICATION_SOUND:
					setSound(position, RingtoneManager.TYPE_NOTIFICATION);
					break;

				case CONTEXT_MENU_SET_ALARM_SOUND:
					setSound(position, RingtoneManager.TYPE_ALARM);
					break;
			}

			pendingPermissionType = -1;
			pendingPermissionValue = -1;
		}
	}

	/**
	 * OK and Cancel share one click listener, which tells them apart by its which argument.
	 */
	private void showPermissionDialog(String message, DialogInterface.OnClickListener onClickListener,
	                                  DialogInterface.OnCancelListener onCancelListener)
	{
		new AlertDialog.Builder(this)
			.setMessage(message)
			.setPositiveButton(android.R.string.ok, onClickListener)
			.setNegativeButton(android.R.string.cancel, onClickListener)
			.setOnCancelListener(onCancelListener)
			.create()
			.show();
	}

	/**
	 * Grants map back to the sound type through the request code, and the row comes from
	 * pendingPermissionValue. The pending state is cleared afterwards, whatever the result.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
	{
		switch (requestCode)
		{
			case CONTEXT_MENU_SET_RINGTONE:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					setSound(pendingPermissionValue, RingtoneManager.TYPE_RINGTONE);
				}
				break;

			case CONTEXT_MENU_SET_NOTIFICATION_SOUND:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					setSound(pendingPermissionValue, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;

			case CONTEXT_MENU_SET_ALARM_SOUND:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					setSound(pendingPermissionValue, RingtoneManager.TYPE_ALARM);
				}
				break;

			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}

		pendingPermissionType = -1;
		pendingPermissionValue = -1;
	}

	/**
	 * Explains the need, then opens the system screen for this package's write-settings access
	 * with request code 50, which onActivityResult picks up. Refusing or cancelling clears the
	 * pending action.
	 */
	private void checkWriteSettingsPermission(int code, int position)
	{
		pendingPermissionType = code;
		pendingPermissionValue = position;

		showPermissionDialog(getString(R.string.write_settings_permission_request),
			new DialogInterface.OnClickListener()
			{
				@Override
				public void onClick(DialogInterface dialogInterface, int which)
				{
					switch (which)
					{
						case DialogInterface.BUTTON_POSITIVE:
							Intent settingsIntent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
							settingsIntent.setData(Uri.parse("package:com.dalvitix.dev10.englishaudiobiblecev"));
							startActivityForResult(settingsIntent, 50);
							break;

						case DialogInterface.BUTTON_NEGATIVE:
						default:
							pendingPermissionType = -1;
							pendingPermissionValue = -1;
							break;
					}
				}
			},
			new DialogInterface.OnCancelListener()
			{
				@Override
				public void onCancel(DialogInterface dialogInterface)
				{
					pendingPermissionType = -1;
					pendingPermissionValue = -1;
				}
			});
	}

	/**
	 * Before API level 23 (M) there is no runtime write-settings check, so true is returned.
	 */
	private boolean canWriteSettings()
	{
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
		{
			return Settings.System.canWrite(this);
		}
		else
		{
			return true;
		}
	}

	/**
	 * Managed dialog ids used with showDialog and removeDialog.
	 */
	private static final int DIALOG_TRACK_INFO = 2;
	private static final int DIALOG_TRACK_INFO_PROGRESS = 3;

	/**
	 * Clears the task and pending item right away, then builds the dialog text on the main thread
	 * through uiHandler. With stream metadata the title gains the song title after a blank line,
	 * for example "Item" and "Song" give "Item", an empty line, then "Song", and a status block
	 * lists online state, listeners, peak, maximum and bitrate. Artist, album and year are set
	 * empty, so onPrepareDialog hides those sections.
	 */
	void showTrackInfo(final AudioItem audioItem, final StreamMetadata streamData)
	{
		// No longer need the task.
		infoLoadTask = null;

		pendingAudioItem = null;

		if (uiHandler == null) return;

		uiHandler.post(new Runnable()
		{
			@Override
			public void run()
			{
				removeDialog(DIALOG_TRACK_INFO_PROGRESS);

				if (streamData != null && streamData != StreamMetadata.empty())
				{
					String crlf = System.getProperty("line.separator");

					if (streamData.getSongTitle().length() > 0)
					{
						trackInfoTitle = audioItem.title + crlf + crlf + streamData.getSongTitle();
					}
					else
					{
						trackInfoTitle = audioItem.title;
					}

					int listeners = streamData.currentListeners;
					int listenerLimit = streamData.uniqueListeners;
					int maxListeners = streamData.maxListeners;
					int peakListeners = streamData.peakListeners;
					int bitrate = streamData.bitrate;

					// A nonzero status counts as online.
					int idStatus = streamData.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline;
					int idListeners = R.string.metadata_current_listeners;
					int idPeakListeners = R.string.metadata_peak_listeners;
					int idMaxListeners = R.string.metadata_max_listeners;
					int idBitrate = R.string.metadata_bitrate;

					trackInfoShoutcast = getString(idStatus) + crlf +
							getString(idListeners, listeners, listenerLimit) + crlf +
							getString(idPeakListeners, peakListeners) + crlf +
							getString(idMaxListeners, maxListeners) + crlf +
							getString(idBitrate, bitrate);
				}
				else
				{
					trackInfoTitle = audioItem.title;
					trackInfoShoutcast = "";
				}

				trackInfoArtist = "";
				trackInfoAlbum = "";
				trackInfoYear = "";
				trackInfoDescription = audioItem.description;

				trackInfoScrollY = 0;

				showingTrackInfo = true;

				showDialog(DIALOG_TRACK_INFO);

				// Analytics records whether the URL differs from lastInvalidHtml.
				if (isNewTrackHtml(audioItem.uri))
				{
					Analytics.logDetail("Audio", "Show Track Info", "Valid 7.html");
				}
				else
				{
					Analytics.logDetail("Audio", "Show Track Info", "Invalid 7.html");
				}
			}
		});
	}

	/**
	 * Null URLs and the URL stored in lastInvalidHtml count as not new.
	 */
	private boolean isNewTrackHtml(String url)
	{
		return url != null && !url.equals(lastInvalidHtml);
	}

	/**
	 * The progress dialog can be cancelled, which kills the running task. The info dialog inflates
	 * audio_track_info into trackInfoView for onPrepareDialog to fill, and closing it either way
	 * clears showingTrackInfo so it is not restored.
	 */
	@Override
	protected Dialog onCreateDialog(int id)
	{
		Dialog dialog;

		switch (id)
		{
			default:
				dialog = super.onCreateDialog(id);
				break;

			case DIALOG_TRACK_INFO_PROGRESS:
				{
					ProgressDialog progressDialog = new ProgressDialog(this);
					dialog = progressDialog;

					progressDialog.setMessage(getString(R.string.getting_track_info));
					progressDialog.setIndeterminate(true);
					progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
					{
						@Override
						public void onCancel(DialogInterface dialog)
						{
							// Acts only while a task exists; a finished task was already cleared
							// by showTrackInfo.
							if (infoLoadTask != null)
							{
								infoLoadTask.cancel(true);
								infoLoadTask = null;

								pendingAudioItem = null;

								removeDialog(DIALOG_TRACK_INFO_PROGRESS);
							}
						}
					});

					break;
				}

			case DIALOG_TRACK_INFO:
				LayoutInflater inflater = LayoutInflater.from(this);
				trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
				dialog = new AlertDialog.Builder(this)
					.setTitle(R.string.track_info_dialog_title)
					.setView(trackInfoView)
					.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
						{
							@Override
							public void onClick(DialogInterface dialog, int which)
							{
								showingTrackInfo = false;
							}
						})
					.setOnCancelListener(new DialogInterface.OnCancelListener()
						{
							@Override
							public void onCancel(DialogInterface dialog)
							{
								showingTrackInfo = false;
							}
						})
					.create();
				break;
		}

		return dialog;
	}

	/**
	 * For the info dialog each section (title, artist, album, year, stream status, description) is
	 * shown with its text, or hidden with its heading and divider when empty. For the progress
	 * dialog the fetch for pendingAudioItem starts here, so each showDialog call for it with an
	 * item pending starts a new fetch.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog)
	{
		super.onPrepareDialog(id, dialog);

		if (id == DIALOG_TRACK_INFO)
		{
			// Skipped when the dialog was dismissed or its view was not inflated.
			if (showingTrackInfo && trackInfoView != null)
			{
				TextView textView = (TextView)trackInfoView.findViewById(R.id.title_text);
				if (textView != null)
				{
					if (trackInfoTitle != null && trackInfoTitle.length() > 0)
					{
						textView.setText(trackInfoTitle);
					}
					else
					{
						// An empty title still gets a placeholder rather than being hidden.
						textView.setText(getString(R.string.track_has_no_title));
					}
				}

				View headingView = trackInfoView.findViewById(R.id.artist_heading);
				View lineView = trackInfoView.findViewById(R.id.artist_line);
				textView = (TextView)trackInfoView.findViewById(R.id.artist_text);
				if (trackInfoArtist != null && trackInfoArtist.length() > 0)
				{
					if (headingView != null)
					{
						headingView.setVisibility(View.VISIBLE);
					}
					if (lineView != null)
					{
						lineView.setVisibility(View.VISIBLE);
					}
					if (textView != null)
					{
						textView.setText(trackInfoArtist);
						textView.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (headingView != null)
					{
						headingView.setVisibility(View.GONE);
					}
					if (lineView != null)
					{
						lineView.setVisibility(View.GONE);
					}
					if (textView != null)
					{
						textView.setVisibility(View.GONE);
					}
				}

				headingView = trackInfoView.findViewById(R.id.album_heading);
				lineView = trackInfoView.findViewById(R.id.album_line);
				textView = (TextView)trackInfoView.findViewById(R.id.album_text);
				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
				{
					if (headingView != null)
					{
						headingView.setVisibility(View.VISIBLE);
					}
					if (lineView != null)
					{
						lineView.setVisibility(View.VISIBLE);
					}
					if (textView != null)
					{
						textView.setText(trackInfoAlbum);
						textView.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (headingView != null)
					{
						headingView.setVisibility(View.GONE);
					}
					if (lineView != null)
					{
						lineView.setVisibility(View.GONE);
					}
					if (textView != null)
					{
						textView.setVisibility(View.GONE);
					}
				}

				headingView = trackInfoView.findViewById(R.id.year_heading);
				lineView = trackInfoView.findViewById(R.id.year_line);
				textView = (TextView)trackInfoView.findViewById(R.id.year_text);
				if (trackInfoYear != null && trackInfoYear.length() > 0)
				{
					if (headingView != null)
					{
						headingView.setVisibility(View.VISIBLE);
					}
					if (lineView != null)
					{
						lineView.setVisibility(View.VISIBLE);
					}
					if (textView != null)
					{
						textView.setText(trackInfoYear);
						textView.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (headingView != null)
					{
						headingView.setVisibility(View.GONE);
					}
					if (lineView != null)
					{
						lineView.setVisibility(View.GONE);
					}
					if (textView != null)
					{
						textView.setVisibility(View.GONE);
					}
				}

				headingView = trackInfoView.findViewById(R.id.shoutcast_heading);
				lineView = trackInfoView.findViewById(R.id.shoutcast_line);
				textView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
				{
					if (headingView != null)
					{
						headingView.setVisibility(View.VISIBLE);
					}
					if (lineView != null)
					{
						lineView.setVisibility(View.VISIBLE);
					}
					if (textView != null)
					{
						textView.setText(trackInfoShoutcast);
						textView.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (headingView != null)
					{
						headingView.setVisibility(View.GONE);
					}
					if (lineView != null)
					{
						lineView.setVisibility(View.GONE);
					}
					if (textView != null)
					{
						textView.setVisibility(View.GONE);
					}
				}

				headingView = trackInfoView.findViewById(R.id.description_heading);
				lineView = trackInfoView.findViewById(R.id.description_line);
				textView = (TextView)trackInfoView.findViewById(R.id.description_text);
				if (trackInfoDescription != null && trackInfoDescription.length() > 0)
				{
					if (headingView != null)
					{
						headingView.setVisibility(View.VISIBLE);
					}
					if (lineView != null)
					{
						lineView.setVisibility(View.VISIBLE);
					}
					if (textView != null)
					{
						textView.setText(trackInfoDescription);
						textView.setVisibility(View.VISIBLE);

						final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null)
						{
							// The scroll is posted so it runs after the new text has been laid
							// out.
							scrollView.post(new Runnable()
							{
								@Override
								public void run()
								{
									scrollView.scrollTo(0, trackInfoScrollY);
								}
							});
						}
					}
				}
				else
				{
					if (headingView != null)
					{
						headingView.setVisibility(View.GONE);
					}
					if (lineView != null)
					{
						lineView.setVisibility(View.GONE);
					}
					if (textView != null)
					{
						textView.setVisibility(View.GONE);
					}
				}
			}
		}
		else if (id == DIALOG_TRACK_INFO_PROGRESS)
		{
			// Live streams read the stream status page, unless this URL matches lastInvalidHtml,
			// in which case empty metadata is shown at once. Other items are read from the bundled
			// asset or from the remote URL.
			final AudioItem audioItem = pendingAudioItem;
			if (audioItem != null)
			{
				if (audioItem.type.isLiveStream())
				{
					if (isNewTrackHtml(audioItem.uri))
					{
						pendingAudioItem = audioItem;

						// Read the stream's status page and show its metadata
						MediaLoader.LoadCallback infoListener = new Audio39411ResultListener(this, audioItem);

						MediaLoader infoLoader = new MediaLoader(infoListener);
						infoLoadTask = infoLoader;
						infoLoader.execute(new String[] {audioItem.uri});
					}
					else
					{
						showTrackInfo(audioItem, StreamMetadata.empty());
					}
				}
				else
				{
					pendingAudioItem = audioItem;

					MetadataCallback infoListener = new Audio39411MetadataCallback(this, audioItem);

					if (audioItem.isAsset())
					{
						AssetTrackInfoTask infoLoader = new AssetTrackInfoTask(infoListener);
						infoLoadTask = infoLoader;
						try
						{
							// Assets sit under the playlist folder when one is set: folder "audio"
							// and URI "t1.mp3" open "audio/t1.mp3".
							String assetFilepath = audioItem.uri;
							String audioFolder = playlist != null ? playlist.folder : null;
							if (audioFolder != null && !"".equals(audioFolder))
							{
								assetFilepath = audioFolder + "/" + assetFilepath;
							}

							AssetFileDescriptor afd = getAssets().openFd(assetFilepath);
							infoLoader.execute(new AssetFileDescriptor[] {afd});
						}
						catch (IOException e)
						{
							// When the asset cannot be opened the fetch state is cleared and the
							// error is reported on the main thread.
							e.printStackTrace();

							infoLoadTask = null;
							pendingAudioItem = null;

							if (uiHandler != null)
							{
								uiHandler.post(new Audio39411ErrorRunnable(this, audioItem));
							}
						}
					}
					else
					{
						RemoteMetadataTask infoLoader = new RemoteMetadataTask(infoListener);
						infoLoadTask = infoLoader;
						infoLoader.execute(new String[] {audioItem.uri});
					}
				}
			}
			else
			{
				// No item to inspect: a toast is posted and the failure logged.
				if (uiHandler != null)
				{
					uiHandler.post(new Audio39411ToastRunnable(this));
				}
				Analytics.logDetail("Audio", "Show Track Info", "Error (AudioItem null)");
			}
		}
	}

	/**
	 * Returning from the write-settings screen (code 50): with access granted, the pending sound
	 * action continues into the storage check; otherwise it is dropped.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		switch (requestCode)
		{
			case 50:
				{
					if (canWriteSettings())
					{
						if (pendingPermissionType != -1 && pendingPermissionValue != -1)
						{
							checkStoragePermission(pendingPermissionType, pendingPermissionValue);
						}
					}
					else
					{
						pendingPermissionType = -1;
						pendingPermissionValue = -1;
					}
				}
				break;
		}

		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * A device without a TelephonyManager still counts as phone-capable; only PHONE_TYPE_NONE
	 * rules out ringtones.
	 */
	private boolean isPhoneCapable()
	{
		TelephonyManager telephonyManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
		return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	/**
	 * Requires mounted external storage and a valid row. Live streams cannot become sounds and
	 * ringtones are refused on devices without telephony; otherwise SetRingtoneService receives
	 * the item, the playlist folder and the RingtoneManager type, and SetRingtoneReceiver is
	 * registered for its RINGTONE_SET and ERROR actions.
	 */
	private void setSound(int position, int type)
	{
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()))
		{
			if (playlist != null)
			{
				AudioItem audioItem = null;
				if (playlist.isValidIndex(position))
				{
					audioItem = playlist.getItem(position);
				}
				if (audioItem != null)
				{
					if (audioItem.type.isLiveStream())
					{
						String soundType = getSoundTypeName(type);
						Toast.makeText(Audio39411.this, getString(R.string.unable_to_set_live_stream, soundType), Toast.LENGTH_LONG).show();
					}
					else
					{
						if (!isPhoneCapable() && type == RingtoneManager.TYPE_RINGTONE)
						{
							Toast.makeText(Audio39411.this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
						}
						else
						{
							// Run in background service.
							Intent intent = new Intent(this, SetRingtoneService.class);
							intent.putExtra("com.dalvitix.dev10.englishaudiobiblecev.SetRingtoneService.AUDIO_ITEM", audioItem);
							intent.putExtra("com.dalvitix.dev10.englishaudiobiblecev.SetRingtoneService.AUDIO_FOLDER",
									playlist.folder);
							intent.putExtra("com.dalvitix.dev10.englishaudiobiblecev.SetRingtoneService.RINGTONE_TYPE", type);
							startService(intent);
						}
					}
				}
				else
				{
					Toast.makeText(Audio39411.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			}
			else
			{
				Toast.makeText(Audio39411.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		}
		else
		{
			String soundType = getSoundTypeName(type);
			Toast.makeText(Audio39411.this, getString(R.string.unable_to_set_no_external_storage, soundType), Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Localised name of a RingtoneManager type for messages; any other type throws
	 * IllegalArgumentException.
	 */
	private String getSoundTypeName(int type)
	{
		String soundType;
		switch (type)
		{
			case RingtoneManager.TYPE_RINGTONE:
				soundType = getString(R.string.ringtone);
				break;
			case RingtoneManager.TYPE_NOTIFICATION:
				soundType = getString(R.string.notification_sound);
				break;
			case RingtoneManager.TYPE_ALARM:
				soundType = getString(R.string.alarm_sound);
				break;
			default:
				throw new IllegalArgumentException("Invalid type: " + type);
		}
		return soundType;
	}

	/**
	 * Formats the title followed by whichever of album, artist and year are present, in that
	 * order, comma separated inside parentheses, then a space and the URL when shareable, all
	 * wrapped in the listening_to string. Example: title "T", album "A", year "Y", no artist gives
	 * "T (A, Y)". Without a title the URL alone is used; a null item formats an empty string into
	 * listening_to.
	 */
	private String buildNowPlayingText(AudioItem audioItem)
	{
		String nowPlayingText = "";
		if (audioItem != null)
		{
			String title = audioItem.title;
			if (title != null && title.length() > 0)
			{
				String album = audioItem.album;
				String artist = audioItem.artist;
				String year = audioItem.year;

				boolean showAlbum = album != null && album.length() > 0;
				boolean showArtist = artist != null && artist.length() > 0;
				boolean showYear = year != null && year.length() > 0;

				if (showAlbum || showArtist || showYear)
				{
					nowPlayingText = title + " (";

					if (showAlbum)
					{
						nowPlayingText += album;

						if (showArtist)
						{
							nowPlayingText += ", " + artist;
						}
						if (showYear)
						{
							nowPlayingText += ", " + year;
						}
					}
					else if (showArtist)
					{
						nowPlayingText += artist;

						if (showYear)
						{
							nowPlayingText += ", " + year;
						}
					}
					else if (showYear)
					{
						nowPlayingText += year;
					}

					nowPlayingText += ")";
				}
				else
				{
					nowPlayingText = title;
				}

				if (audioItem.hasShareableUri())
				{
					if (nowPlayingText.length() > 0)
					{
						nowPlayingText += " ";
					}
					nowPlayingText += audioItem.uri;
				}
			}
			else
			{
				String url = audioItem.uri;
				if (url != null && url.length() > 0)
				{
					nowPlayingText = audioItem.uri;
				}
			}
		}
		nowPlayingText = getString(R.string.listening_to, nowPlayingText);
		return nowPlayingText;
	}

	@Override
	public void onClick(View v)
	{
		if (v == null) return;

		int id = v.getId();
		// Play hands the playlist to the service and restarts the local playlist's current track,
		// or track 0 when there is no playlist.
		if (id == R.id.play)
		{
			if (audioService != null)
			{
				audioService.setPlaylist(playlist);
				audioService.retryCount = 0;

				Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				int index = playlist != null ? playlist.getCurrentIndex() : 0;
				intent.putExtra("com.dalvitix.dev10.englishaudiobiblecev.extra.TRACK_INDEX", index);
				intent.putExtra("com.dalvitix.dev10.englishaudiobiblecev.extra.PLAYER_TYPE", 0);
				startService(intent);

				getEventName();
				getString(R.string.Audio39411_activity_title);
				Analytics.logEvent("Audio", "Play", "Audio39411");
			}
		}
		else if (id == R.id.pause)
		{
			if (audioService != null)
			{
				Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
				startService(intent);
			}
		}
		else if (id == R.id.stop)
		{
			if (audioService != null)
			{
				Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
				startService(intent);
			}
		}
		else if (id == R.id.prev)
		{
			// With the service on this playlist, skipping is done by the service; otherwise only
			// the local cursor moves and the list is redrawn, and nothing plays.
			if (isPlayingPlaylist())
			{
				Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
				startService(intent);
			}
			else
			{
				if (playlist != null)
				{
					playlist.previous();

					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null)
					{
						adapter.notifyDataSetChanged();
					}
				}
				else
				{
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
		}
		else if (id == R.id.next)
		{
			if (isPlayingPlaylist())
			{
				Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
				startService(intent);
			}
			else
			{
				if (playlist != null)
				{
					playlist.next(Playlist.AdvanceReason.MANUAL);

					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null)
					{
						adapter.notifyDataSetChanged();
					}
				}
				else
				{
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
		}
		else if (id == R.id.indicator_shuffle)
		{
			// The shuffle button toggles between the two modes with a confirming toast.
			Playlist.ShuffleMode mode = getShuffleMode();
			if (mode == Playlist.ShuffleMode.SEQUENTIAL)
			{
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
			}
			else
			{
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
			}
		}
		else if (id == R.id.indicator_repeat)
		{
			// The repeat button cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF.
			Playlist.RepeatMode mode = getRepeatMode();
			switch (mode)
			{
				case OFF:
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
					break;

				case ONE_TRACK:
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
					break;

				case ALL_TRACKS:
					setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
					break;

				default:
					break;
			}
		}
	}

	/**
	 * Shows progress in the refresh action when the menu item exists; otherwise remembers the
	 * request for onCreateOptionsMenu.
	 */
	private void startRefresh()
	{
		boolean referencesMenu = refreshMenuItem != null;
		if (referencesMenu)
		{
			MenuItemCompat.expandActionView(refreshMenuItem);
			startProgressWhenReady = false;
		}
		else
		{
			startProgressWhenReady = true;
		}
	}

	/**
	 * Collapses the progress and drops any deferred request.
	 */
	private void stopRefresh()
	{
		if (refreshMenuItem != null)
		{
			MenuItemCompat.collapseActionView(refreshMenuItem);
		}

		startProgressWhenReady = false;
	}

	/**
	 * Looks the seek bar up again each time, since onStop clears it, and stops when the layout has
	 * none. When the service is not playing this playlist everything resets to a disabled zero
	 * state with the "no track" title. Otherwise the bar's maximum is the track duration,
	 * positions of -1 show as 0:00, and a one-second progress poll starts while playing.
	 */
	private void refreshPlaybackUi()
	{
		seekBar = (SeekBar)findViewById(R.id.seekbar);
		if (seekBar == null) return;

		if (audioService == null || !isPlayingPlaylist())
		{
			seekBar.setEnabled(false);
			seekBar.setProgress(0);

			updatePlayButtons(false);
			setCurrentTime("0:00");
			setTotalTime("0:00");

			setTitleText(getString(R.string.no_track));

			stopTitleBlink();

			RecyclerView.Adapter adapter = recyclerView.getAdapter();
			if (adapter != null)
			{
				adapter.notifyDataSetChanged();
			}

			return;
		}

		seekBar.setEnabled(true);

		if (audioService.hasTrack())
		{
			seekBar.setMax(audioService.getDuration());

			// Keeps a status or error title already shown, replacing it only when the view was
			// reset or still shows "no track".
			if (titleView == null || statusText == null || statusText.equals(getString(R.string.no_track)))
			{
				setTitleText(audioService.getNowPlayingText());
			}

			int seek = audioService.getCurrentPosition();
			if (seek != -1)
			{
				seekBar.setProgress(seek);
				setCurrentTime(TimeFormatter.format(seek));
			}
			else
			{
				seekBar.setProgress(0);
				setCurrentTime("0:00");
			}

			int duration = audioService.getDuration();
			if (duration != -1)
			{
				setTotalTime(TimeFormatter.format(duration));
			}
			else
			{
				setTotalTime("0:00");
			}

			if (audioService.isPlaying())
			{
				seekBar.postDelayed(progressUpdater, 1000);
			}
		}
		else
		{
			seekBar.setProgress(0);
		}

		// Only touches by the user seek, and only while this playlist is playing; setProgress
		// calls from the code do not seek back.
		seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
		{
			@Override
			public void onStartTrackingTouch(SeekBar bar)
			{
			}

			@Override
			public void onStopTrackingTouch(SeekBar bar)
			{
			}

			@Override
			public void onProgressChanged(SeekBar bar, int progress, boolean fromTouch)
			{
				if (fromTouch && audioService != null)
				{
					if (isPlayingPlaylist())
					{
						audioService.seekTo(progress);
					}

					setCurrentTime(TimeFormatter.format(progress));
				}
			}
		});

		updatePlayButtons(audioService.isPlaying());
	}

	/**
	 * Asks the manager to load the saved JSON playlist, passing the allowed age in milliseconds;
	 * the result arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
	 */
	private void requestPlaylistLoad(long maxAgeMillis)
	{
		Intent playlistIntent = new Intent("com.dalvitix.dev10.englishaudiobiblecev.Audio39411.PlaylistManager.action.LOAD",
				null, this, Audio39411_PlaylistManager.class);
		playlistIntent.putExtra("com.dalvitix.dev10.englishaudiobiblecev.PlaylistManager.extra.FILENAME",
				"Audio39411_playlist.json");
		playlistIntent.putExtra("com.dalvitix.dev10.englishaudiobiblecev.PlaylistManager.extra.MAX_AGE_MILLISECS",
				maxAgeMillis);
		startService(playlistIntent);
	}

	/**
	 * The playlist to save is handed over through setCurrentPlaylist before the SAVE intent is
	 * sent, so the manager reads this activity's list.
	 */
	private void requestPlaylistSave()
	{
		Intent playlistIntent = new Intent("com.dalvitix.dev10.englishaudiobiblecev.Audio39411.PlaylistManager.action.SAVE",
				null, this, Audio39411_PlaylistManager.class);
		playlistIntent.putExtra("com.dalvitix.dev10.englishaudiobiblecev.PlaylistManager.extra.FILENAME",
				"Audio39411_playlist.json");
		Audio39411_PlaylistManager.setCurrentPlaylist(playlist);

		startService(playlistIntent);
	}

	/**
	 * Polls the service once a second while it plays, updating the bar and time label; it stops
	 * rescheduling itself when playback stops or the seek bar has been cleared in onStop. A
	 * position of -1 is written to the bar as is but shown as 0:00.
	 */
	private Runnable progressUpdater = new Runnable()
	{
		@Override
		public void run()
		{
			if (audioService != null)
			{
				if (seekBar != null)
				{
					int seek = audioService.getCurrentPosition();
					if (seek != -1)
					{
						seekBar.setProgress(seek);

						String text = TimeFormatter.format(seek);
						setCurrentTime(text);
					}
					else
					{
						seekBar.setProgress(seek);
						setCurrentTime("0:00");
					}

					if (audioService.isPlaying())
					{
						seekBar.postDelayed(progressUpdater, 1000);
					}
				}
			}
		}
	};

	/**
	 * Play is hidden, and pause shown, only while the service is playing this playlist; playing
	 * another playlist still shows play.
	 */
	private void updatePlayButtons(boolean playing)
	{
		boolean isCurrentlyPlaying = playing && isPlayingPlaylist();

		if (playButton == null)
		{
			playButton = (ImageButton)findViewById(R.id.play);
		}
		if (playButton != null)
		{
			if (isCurrentlyPlaying)
			{
				playButton.setVisibility(View.GONE);
			}
			else
			{
				playButton.setVisibility(View.VISIBLE);
			}
		}

		if (pauseButton == null)
		{
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}
		if (pauseButton != null)
		{
			if (isCurrentlyPlaying)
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
	 * SHUFFLE only changes the tint to the accent; every other mode restores the shuffle icon with
	 * the secondary tint.
	 */
	private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode)
	{
		ImageButton imageButton = (ImageButton)findViewById(R.id.indicator_shuffle);
		if (imageButton != null)
		{
			switch (shuffleMode)
			{
				case SEQUENTIAL:
					imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					imageButton.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
					break;

				case SHUFFLE:
					imageButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
					break;

				default:
					imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					imageButton.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	/**
	 * ONE_TRACK swaps in the repeat-one icon; ONE_TRACK and ALL_TRACKS end with the accent tint,
	 * OFF and anything else with the secondary tint.
	 */
	private void updateRepeatIndicator(Playlist.RepeatMode repeatMode)
	{
		ImageView imageView = (ImageView)findViewById(R.id.indicator_repeat);
		if (imageView != null)
		{
			switch (repeatMode)
			{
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

	/**
	 * Reuses one Toast so quick repeated taps replace its text instead of queueing several toasts.
	 */
	private void showStatusToast(String message)
	{
		if (message == null || message.length() <= 0) return;

		if (statusToast == null)
		{
			statusToast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
		}
		if (statusToast != null)
		{
			statusToast.setText(message);
			statusToast.show();
		}
	}

	/**
	 * The time label views are found once and cached; a layout without them makes these setters do
	 * nothing.
	 */
	private void setTotalTime(String totalTime)
	{
		if (totalTimeView == null)
		{
			totalTimeView = (TextView)findViewById(R.id.time_total);
		}
		if (totalTimeView != null)
		{
			totalTimeView.setText(totalTime);
		}
	}

	private void setCurrentTime(String curTime)
	{
		if (currentTimeView == null)
		{
			currentTimeView = (TextView)findViewById(R.id.time_current);
		}
		if (currentTimeView != null)
		{
			currentTimeView.setText(curTime);
		}
	}

	/**
	 * Stores the text in statusText before the view update, so the saved state and the "no track"
	 * checks see it even when the view is missing.
	 */
	private void setTitleText(String text)
	{
		statusText = text;

		if (titleView == null)
		{
			titleView = (TextView)findViewById(R.id.track_title);
		}
		if (titleView != null)
		{
			titleView.setText(text);
		}
	}

	/**
	 * Makes the time label visible again so it is not left hidden mid-blink.
	 */
	private void stopTitleBlink()
	{
		if (titleBlinker != null && currentTimeView != null)
		{
			titleBlinker.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * True only when the cache service is bound and the file named in its cache record exists at
	 * the path it reports.
	 */
	private boolean isCachedFilePresent(String fileName)
	{
		return audioCacheService != null && fileName != null && fileName.length() > 0
				&& new File(audioCacheService.getFilePath(fileName)).exists();
	}

	// Hands the newly loaded playlist to the service, keeping its current track when it plays the same list
	private void syncServicePlaylist(Playlist newPlaylist)
	{
		// Callers assign the new list to playlist before calling, so playlist and newPlaylist are
		// the same object here.
		if (audioService != null && newPlaylist != null)
		{
			Playlist serviceList = audioService.getPlaylist();
			if (serviceList != null)
			{
				Playlist.checkState();
				// When the service list already matches the new one no index work is needed;
				// otherwise a different playlist is left untouched in the service.
				if (!serviceList.matches(playlist))
				{
					if (!serviceList.isSamePlaylist(newPlaylist))
					{
						return;
					}

					// Starts from the service's own current index, but searches the new list when
					// that index is -1 or no longer points at the item the service is playing,
					// first by item and then by URI. Example: the service plays item X at index 4
					// of its old list; if X sits at 6 in the new list, 6 becomes the new current
					// index.
					int trackIndex = serviceList.getCurrentIndex();
					if (trackIndex == -1 || !AudioItem.areSame(serviceList.getItem(trackIndex), audioService.getCurrentItem()))
					{
						AudioItem item = audioService.getCurrentItem();
						if (item != null)
						{
							trackIndex = newPlaylist.indexOf(item);
							if (trackIndex == -1)
							{
								trackIndex = newPlaylist.indexOfUri(item.uri);
							}
						}
						else
						{
							trackIndex = -1;
						}
					}

					if (newPlaylist.isValidIndex(trackIndex))
					{
						newPlaylist.setCurrentIndex(trackIndex);
					}
				}

				// The new list takes the service's playback state before the service adopts it
				// with a fresh retry count.
				newPlaylist.playerState = audioService.getState();
			}

			audioService.setPlaylist(newPlaylist);
			audioService.retryCount = 0;
		}
	}

	/**
	 * Turns service broadcasts into UI updates, but only while the service is playing this
	 * playlist; broadcasts about another playlist are dropped.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			boolean isPlayingPlaylist = isPlayingPlaylist();
			if (!isPlayingPlaylist)
			{
				return;
			}

			if ("com.dalvitix.dev10.englishaudiobiblecev.broadcast.STATE_CHANGED".equals(action))
			{
				String stateText = intent.getStringExtra("com.dalvitix.dev10.englishaudiobiblecev.extra.STATE");
				intent.getIntExtra("com.dalvitix.dev10.englishaudiobiblecev.extra.PLAYER_TYPE", 0);

				// The state arrives as an enum name; each state sets the buttons, blink and seek
				// bar, and the list is redrawn afterwards so its rows follow.
				AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateText);
				switch (state)
				{
					case Stopped:
						if (seekBar == null)
						{
							seekBar = (SeekBar)findViewById(R.id.seekbar);
						}
						if (seekBar != null)
						{
							seekBar.setProgress(0);
						}
						setCurrentTime("0:00");
						updatePlayButtons(false);
						stopTitleBlink();
						// On stop the title is blanked unless it already says "no track".
						if (statusText != null && !statusText.equals(getString(R.string.no_track)))
						{
							setTitleText("");
						}
						break;

					case Preparing:
						if (audioService != null)
						{
							setTitleText(audioService.getNowPlayingText());
						}
						updatePlayButtons(true);
						stopTitleBlink();
						if (seekBar != null)
						{
							seekBar.setProgress(0);
						}
						setCurrentTime("0:00");
						break;

					case Playing:
						// Playing rebuilds the whole UI, which also restarts the progress poll.
						refreshPlaybackUi();
						updatePlayButtons(true);
						stopTitleBlink();
						break;

					// Pause shows the play button and starts the blinking time label.
					case Paused:
						updatePlayButtons(false);
						if (titleBlinker != null)
						{
							titleBlinker.start();
						}
						break;

					default:
						break;
				}

				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
				{
					adapter.notifyDataSetChanged();
				}
			}
			else if ("com.dalvitix.dev10.englishaudiobiblecev.broadcast.POSITION_CHANGED".equals(action))
			{
				// Moves the bar and label to the position the service reports.
				if (seekBar != null)
				{
					int newPosition = intent.getIntExtra("com.dalvitix.dev10.englishaudiobiblecev.extra.SEEK_POSITION", 0);
					seekBar.setProgress(newPosition);
					setCurrentTime(TimeFormatter.format(newPosition));
				}
			}
			else if ("com.dalvitix.dev10.englishaudiobiblecev.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
			{
				// Empty text becomes "no track"; while the service is stopped any other text
				// becomes an empty title unless "no track" is already shown.
				String nowPlayingText = intent.getStringExtra("com.dalvitix.dev10.englishaudiobiblecev.extra.NOW_PLAYING_TEXT");
				if (nowPlayingText == null || nowPlayingText.length() == 0)
				{
					nowPlayingText = getString(R.string.no_track);
				}
				else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped)
				{
					// Clear the title when the service is stopped.
					if (statusText != null && !statusText.equals(getString(R.string.no_track)))
					{
						nowPlayingText = "";
					}
				}

				setTitleText(nowPlayingText);
			}
			else if ("com.dalvitix.dev10.englishaudiobiblecev.broadcast.ERROR".equals(action))
			{
				// Errors replace the title text.
				String errorMessage = intent.getStringExtra("com.dalvitix.dev10.englishaudiobiblecev.extra.ERROR_MESSAGE");
				if (errorMessage != null)
				{
					setTitleText(errorMessage);
				}
			}
		}
	}

	/**
	 * Installs playlists produced by Audio39411_PlaylistManager. Loaded and expanded lists take
	 * the stored repeat and shuffle modes, go to the service through syncServicePlaylist and then
	 * fill the adapter. A failed load falls back to expansion, and only an expansion error stops
	 * the refresh progress.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			if ("com.dalvitix.dev10.englishaudiobiblecev.Audio39411.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
			{
				// Worked out before playlist is replaced, so it reflects the service's list
				// against the previous local one.
				boolean serviceUsesPlaylist = !(audioService == null || audioService.getPlaylist() != null &&
						!audioService.getPlaylist().isSamePlaylist(playlist));

				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();

				Playlist currentPlaylist = Audio39411_PlaylistManager.getCurrentPlaylist();
				if (currentPlaylist != null)
				{
					playlist = currentPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					syncServicePlaylist(playlist);

					updateAdapter();
					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());

					// A freshly loaded list is saved straight back; the expanded branch has no
					// save because expandPlaylist already asked the manager to save after
					// expanding.
					requestPlaylistSave();

					if (serviceUsesPlaylist)
					{
						audioService.setPlaylist(playlist);
						audioService.retryCount = 0;
					}

					// Redraws the controls and restarts the blinking label if the service sits
					// paused on this playlist.
					refreshPlaybackUi();

					if (audioService != null)
					{
						if (isPlayingPlaylist())
						{
							AudioService.PlaybackState state = audioService.getState();
							if (state == AudioService.PlaybackState.Paused)
							{
								if (titleBlinker != null)
								{
									titleBlinker.start();
								}
							}
						}
					}
				}
			}
			else if ("com.dalvitix.dev10.englishaudiobiblecev.Audio39411.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
			{
				expandPlaylist();
			}
			else if ("com.dalvitix.dev10.englishaudiobiblecev.Audio39411.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
			{
				boolean serviceUsesPlaylist = !(audioService == null || audioService.getPlaylist() != null &&
						!audioService.getPlaylist().isSamePlaylist(playlist));

				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();

				Playlist currentPlaylist = Audio39411_PlaylistManager.getCurrentPlaylist();
				if (currentPlaylist != null)
				{
					playlist = currentPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					syncServicePlaylist(playlist);

					updateAdapter();
					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());

					if (serviceUsesPlaylist)
					{
						audioService.setPlaylist(playlist);
						audioService.retryCount = 0;
					}
				}

				stopRefresh();
			}
			else if ("com.dalvitix.dev10.englishaudiobiblecev.Audio39411.PlaylistManager.broadcast.ERROR".equals(action))
			{
				String statusString = intent.getStringExtra("com.dalvitix.dev10.englishaudiobiblecev.PlaylistManager.extra.STATUS");
				if (statusString != null)
				{
					// The status arrives as a PlaylistStatus name.
					PlaylistStatus status = PlaylistStatus.valueOf(statusString);
					switch (status)
					{
						case ERROR_LOADING:
							break;

						case ERROR_SAVING:
							break;

						case ERROR_EXPANDING:
							stopRefresh();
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

	public class SetRingtoneReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			intent.getAction();
		}
	}

	/**
	 * Background pass that reconciles the cache service's per-track records with files on disk and
	 * with playback; the activity field must be set before execute. A cached flag is cleared when
	 * caching is off or the file is gone, and a downloaded record gains the flag when its file is
	 * present or is reset to NONE. With a service bound it also starts queued auto-downloads and
	 * marks the current track PLAYING, STREAMING or PAUSED while clearing stale PLAYING or
	 * STREAMING marks. Any change redraws the list.
	 */
	final class CacheSyncTask extends AsyncTask<Object, Object, Object>
	{
		Audio39411 activity;

		@Override
		protected final Object doInBackground(Object[] arg0)
		{
			boolean changed = false;

			Playlist currentPlaylist = activity.playlist;
			// Nothing to reconcile without both a playlist and the cache service.
			if (currentPlaylist == null || activity.audioCacheService == null)
			{
				if (activity.playlist != null)
				{
					AudioCacheService service = activity.audioCacheService;
				}

				return new Boolean(changed);
			}

			boolean cachingEnabled = CacheSettings.isCacheEnabled();
			boolean queueEnabled = CacheSettings.isAutoDownloadEnabled();

			// Without a playback service only file presence is reconciled.
			if (activity.audioService == null)
			{
				int count = activity.playlist.size();
				for (int i = 0; i < count; i++)
				{
					// Cancellation is checked each iteration, so the cancel from onStop ends the
					// loop early.
					if (isCancelled()) break;

					AudioItem audioItem = activity.playlist.getItem(i);
					if (audioItem == null) continue;

					String source = audioItem.uri;

					// Tracks the cache service has no record of are skipped.
					if (!activity.audioCacheService.isKnown(source)) continue;

					CacheItem item = activity.audioCacheService.getCacheItem(source);
					if (item.cached)
					{
						if (cachingEnabled && activity.isCachedFilePresent(item.fileName)) continue;

						activity.audioCacheService.setFlag(source, false);
					}
					else
					{
						if (item.state != CacheItem.CacheState.DOWNLOADED) continue;

						if (cachingEnabled && activity.isCachedFilePresent(item.fileName))
						{
							activity.audioCacheService.setFlag(source, true);
						}
						else
						{
							activity.audioCacheService.setState(source, CacheItem.CacheState.NONE);
						}
					}
					changed = true;
				}
			}
			else
			{
				// The current track counts only when the service plays this same playlist;
				// otherwise AudioItem.empty() is compared against each row.
				boolean playingThisAlbum = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
				AudioItem currentEquivalentTrack = playingThisAlbum ? activity.audioService.getCurrentItem() : AudioItem.empty();
				int count = activity.playlist.size();
				for (int i = 0; i < count; i++)
				{
					if (isCancelled()) break;

					AudioItem audioItem = activity.playlist.getItem(i);
					if (audioItem == null) continue;

					String source = audioItem.uri;
					boolean currentEquivalent = audioItem.isSameAs(currentEquivalentTrack);

					if (activity.audioCacheService.isKnown(source))
					{
						CacheItem item = activity.audioCacheService.getCacheItem(source);
						if (item.cached)
						{
							if (!(cachingEnabled && activity.isCachedFilePresent(item.fileName)))
							{
								activity.audioCacheService.setFlag(source, false);
								changed = true;
							}
						}
						else if (item.state == CacheItem.CacheState.DOWNLOADED)
						{
							if (cachingEnabled && activity.isCachedFilePresent(item.fileName))
							{
								activity.audioCacheService.setFlag(source, true);
							}
							else
							{
								activity.audioCacheService.setState(source, CacheItem.CacheState.NONE);
							}
							changed = true;
						}

						CacheItem.CacheState state = item.state;

						switch (state)
						{
							case QUEUED:
								// Queued items start downloading only when auto-download is
								// enabled and the item is a downloadable, non-live track.
								if (queueEnabled)
								{
									if (audioItem.isDownloadable() && !audioItem.type.isLiveStream())
									{
										activity.audioCacheService.downloadFile(audioItem.uri);
									}
								}
								break;

							case PLAYING:
							case STREAMING:
								// A row marked as playing or streaming that is not the service's
								// current track is reset to STOPPED.
								if (!playingThisAlbum || !currentEquivalent)
								{
									activity.audioCacheService.setState(source, CacheItem.CacheState.STOPPED);
									changed = true;
								}
								break;

							default:
								break;
						}
					}

					// The rest of the loop marks only the service's current track.
					if (!playingThisAlbum || !currentEquivalent) continue;

					if (activity.audioService.isPlaying())
					{
						if (activity.audioService.isStreaming())
						{
							activity.audioCacheService.setState(source, CacheItem.CacheState.STREAMING);
						}
						else
						{
							activity.audioCacheService.setState(source, CacheItem.CacheState.PLAYING);
						}
					}
					else if (activity.audioService.isPaused())
					{
						activity.audioCacheService.setState(source, CacheItem.CacheState.PAUSED);
					}
					else
					{
						// Neither playing nor paused: the record is left as is.
						continue;
					}
					changed = true;
				}
			}

			return new Boolean(changed);
		}

		@Override
		protected final void onCancelled()
		{
		}

		@Override
		protected final void onPostExecute(Object result)
		{
			Boolean changed = (Boolean) result;
			// The list is redrawn only when a record changed and the task was not cancelled.
			if (!isCancelled() && changed && activity.recyclerView != null)
			{
				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				if (adapter != null)
				{
					adapter.notifyDataSetChanged();
				}
			}
		}
	}
}

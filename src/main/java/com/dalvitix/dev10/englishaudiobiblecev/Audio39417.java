/*
 * Shows one playlist of audio tracks, drives playback through a bound AudioService, and turns
 * button, menu and context-menu actions into service intents. The playlist is either built
 * directly from the track resource arrays or obtained from Audio39417_PlaylistManager through
 * load, expand and save requests. That service answers with local broadcasts that
 * PlaylistManagerReceiver turns into a new playlist, which is then synced to the audio service.
 * Playback state comes back through AudioServiceReceiver broadcasts and a one-second progress poll
 * that update the seek bar, times and title. onStart binds and registers receivers and onStop
 * saves, unbinds and unregisters, so most handlers first check serviceHasOurPlaylist. Track info
 * goes through managed dialog 3, a progress dialog that starts the fetch, and then dialog 2, which
 * shows the result.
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
 * Acts as its own click listener for the control buttons and as the adapter's callback for row
 * clicks and per-row context menus, so the adapter built in refreshPlaylistView receives this
 * activity in three roles.
 */
public class Audio39417 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ContextMenuCreator, PlaylistAdapter.ItemClickListener
{
	private static boolean firstRun = true;

	/**
	 * Static, so one helper is shared by every instance of this activity; isHelperEnabled asks it
	 * with the key "none".
	 */
	private static AndromoActivity.ActivityHelper activityHelper = new AndromoActivity.ActivityHelper();

	/**
	 * Set only by applyThemeColors(int, int) when a real background colour (not -1) arrives, and
	 * applied to the music controls layout.
	 */
	private int backgroundColor;
	@Override protected final boolean isHelperEnabled() { return activityHelper.isEnabled(this, "none"); }
	@Override public final String[] getActivityClasses() { return getResources().getStringArray(R.array.activity_000_classes); }
	@Override protected final String getActivityTitle() { return getString(R.string.Audio39417_activity_title); }
	@Override protected final void setContentLayout() { setContentView(R.layout.audio_main); }

	private LocalBroadcastManager broadcastManager;
	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;
	private AudioService audioService;
	private AudioCacheService audioCacheService;
	/**
	 * Set and cleared by cacheConnection; audioCacheService stays null until that connection
	 * reports in, and the cache actions fall back to starting AudioCacheService with intents.
	 */
	private boolean cacheBound;

	/**
	 * Yields "audio_event": "Audio" lowercased plus the "_event" suffix.
	 */
	private static String getEventKey() { return "Audio".toLowerCase() + "_event"; }

	// Track info
	View trackInfoView;
	/**
	 * Scroll offset of the info dialog's scroll view, captured in onSaveInstanceState while the
	 * dialog is open and reapplied by a posted scrollTo in onPrepareDialog.
	 */
	int trackInfoScrollY;
	/**
	 * These strings are filled by showTrackInfo, written to and read from the saved-state bundle,
	 * and read by onPrepareDialog for dialog 2, where each non-empty one makes its section
	 * visible.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;

	/**
	 * Item whose info is being fetched; set before showDialog(3) and cleared once the result or an
	 * error is handled. It is saved as a parcelable, so after recreation onCreate treats it as a
	 * restore in progress.
	 */
	AudioItem pendingItem;
	/**
	 * Running fetch task, kept so cancelling the progress dialog can cancel it; showTrackInfo
	 * clears it when a result arrives.
	 */
	TrackInfoTask trackInfoTask;
	/**
	 * Compared with an item's uri by isNewTrackInfo and carried across recreation under
	 * "LastBad7Html"; volatile so a read on one thread sees the latest write from another.
	 */
	volatile String lastBadInfoHtml;

	/**
	 * True when the track types and files describe an expandable playlist. It decides whether the
	 * list goes through the manager service (load, expand, save) or is built directly from
	 * resources in onCreate.
	 */
	private boolean playlistExpandable;
	/**
	 * When true, refreshPlaylistView or onServiceConnected starts track 0 on a stopped service and
	 * then clears the flag; onCreate resets it to false.
	 */
	private boolean playOnLoad;
	/**
	 * Set in onRetainCustomNonConfigurationInstance and cleared in onPause.
	 */
	private boolean retainingConfig;

	// Playlist UI
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	private MenuItem refreshMenuItem;
	/**
	 * Records that the refresh animation was requested before the refresh menu item existed;
	 * onCreateOptionsMenu starts the animation once the item is found.
	 */
	private boolean progressWhenReady;
	/**
	 * Whether the refresh menu item stays in the options menu; saved across recreation along with
	 * playlistExpandable.
	 */
	private boolean needRefreshAction;

	/**
	 * True while the info dialog (id 2) is open; both its OK button and a cancel clear it, and it
	 * is saved so the dialog's contents can be restored.
	 */
	boolean showingTrackInfo;
	/**
	 * Replaced by the service's own playlist in onServiceConnected when both describe the same
	 * list, so the activity and the service then work on one object.
	 */
	private Playlist playlist;

	private TrackInfoTask trackInfoLoader;
	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private TextView titleView;
	private ImageButton playButton;
	private ImageButton pauseButton;

	/**
	 * Stays -1 in the shown code and is passed to PlaybackLabels.getLabel as the fallback share
	 * text.
	 */
	int currentIndex = -1;

	/**
	 * Remember which sound type and row a ringtone request is for while permission dialogs or the
	 * system settings screen are up; -1 means nothing pending. The type also serves as the
	 * permission request code.
	 */
	private int pendingRingtoneType = -1;
	private int pendingTrackIndex = -1;

	/**
	 * Refreshed from PodcastPreferences on every onStart.
	 */
	private PlayerType streamType = PlayerType.STREAM;

	/**
	 * Created lazily by showToast and reused, so each new message replaces the text of the same
	 * Toast.
	 */
	private Toast toast = null;

	/**
	 * Starting tint until applyThemeColors replaces it from the toolbar theme or a passed colour;
	 * inactiveColor is first made equal to it and then given the theme's secondary colour.
	 */
	private int activeColor = 0xdfffffff;
	private int inactiveColor = 0xdfffffff;

	// Service state
	private boolean serviceBound = false;
	/**
	 * True from the bindService call until onStop unbinds; together with serviceBound it keeps
	 * onStart from binding a second time.
	 */
	private boolean serviceStarting = false;

	// Features
	private boolean ringtoneEnabled = false;
	/**
	 * These flags gate both the context-menu entries and the matching branches in
	 * onContextItemSelected.
	 */
	private boolean notificationEnabled = false;
	private boolean alarmEnabled = false;
	private boolean shareEnabled = true;
	private boolean shareMenuEnabled = true;
	private boolean blinkState = false;

	/**
	 * Created on the thread that builds the activity, so posted runnables (track info results,
	 * error toasts) run on the main thread even when posted from a task callback.
	 */
	private final Handler handler = new Handler();

	private int displayRotation = -1;
	/**
	 * Read from the launching intent only on a fresh start; consumed once by refreshPlaylistView
	 * or onServiceConnected and then set back to -1.
	 */
	private int autoPlayTrack = -1;

	/**
	 * Request code for the system write-settings screen, matched in onActivityResult.
	 */
	private static final int SETTINGS_REQ_CODE = 50;

	/**
	 * Inflates the controls, wires the buttons, restores saved state, and then either builds the
	 * playlist directly or hands loading to the manager service; ends with theme colours and the
	 * display rotation.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		broadcastManager = LocalBroadcastManager.getInstance(this);
		setActivityTitle(R.string.Audio39417_activity_title);

		// The controls arrive through a ViewStub. NO_ID as the inflated id leaves the inflated
		// root with the id from its own layout, and the stub is hidden if inflation yields
		// nothing.
		ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
		if (stub != null)
		{
			stub.setLayoutResource(R.layout.music_controls);
			stub.setInflatedId(View.NO_ID);
			View controls = stub.inflate();
			if (controls == null)
				stub.setVisibility(View.GONE);
		}

		// Each lookup is null-guarded because the inflated layout may lack any given control; a
		// missing button just gets no listener.
		if (playButton == null)
			playButton = (ImageButton) findViewById(R.id.play);
		if (playButton != null)
			playButton.setOnClickListener(this);
		if (pauseButton == null)
			pauseButton = (ImageButton) findViewById(R.id.pause);
		if (pauseButton != null)
			pauseButton.setOnClickListener(this);

		final ImageButton prev = (ImageButton) findViewById(R.id.prev);
		if (prev != null)
			prev.setOnClickListener(this);

		final ImageButton next = (ImageButton) findViewById(R.id.next);
		if (next != null)
			next.setOnClickListener(this);

		final ImageButton shuffle = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (shuffle != null)
			shuffle.setOnClickListener(this);
		final ImageButton repeat = (ImageButton) findViewById(R.id.indicator_repeat);
		if (repeat != null)
			repeat.setOnClickListener(this);

		// The recycler view is used without a null check here and in many handlers, so the
		// audio_main layout must provide it.
		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);

		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		boolean restoringTrackInfo;
		// A restored bundle that still holds a pendingItem counts as restoring track info even if
		// the dialog flag was false, which changes the max age passed to loadPlaylist below.
		if (savedInstanceState != null)
		{
			restoringTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			showingTrackInfo = restoringTrackInfo;
			lastBadInfoHtml = savedInstanceState.getString("LastBad7Html");
			pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
			if (pendingItem != null)
				restoringTrackInfo = true;
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			// Restored status text is pushed to the title view at once so the controls show it
			// before the service reconnects.
			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null)
				setStatusText(statusText);
			progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}
		else
		{
			restoringTrackInfo = false;
		}

		Intent intent = getIntent();
		// Only a fresh launch reads AutoPlayTrack, so a rotation does not start the requested
		// track again.
		if (intent != null && savedInstanceState == null)
		{
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}

		playOnLoad = false;

		// If the manager service is already loading (for example it was started before
		// recreation), its broadcast will deliver the playlist and nothing is built here.
		if (!Audio39417_PlaylistManager.isLoading(this))
		{
			// Not loading the playlist, so handle ourselves
			playlistExpandable = Playlist.isExpandable(this
					, R.array.Audio39417_track_types
					, R.array.Audio39417_track_files);

			if (playlistExpandable)
			{
				needRefreshAction = true;

				// Max age is 86,400,000 ms, which is 24 hours, on a normal start, and 0 when track
				// info was showing or being fetched before recreation.
				loadPlaylist(!showingTrackInfo && !restoringTrackInfo ? 86400000L : 0L);
			}
			else
			{
				// Non-expandable path: the playlist is built synchronously from the four resource
				// arrays with the saved shuffle and repeat modes, and the owner name is this
				// class's name.
				Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
				builder.path = "Audio39417/playlist_341947_214224_39417";
				Playlist.PlaylistBuilder resourceBuilder = builder.addTracks(this
							, R.array.Audio39417_track_files
							, R.array.Audio39417_track_titles
							, R.array.Audio39417_track_descriptions
							, R.array.Audio39417_track_types);
				resourceBuilder.loadMode = Playlist.LoadMode.AUTOMATIC;
				resourceBuilder.shuffleMode = getShuffleMode();
				resourceBuilder.repeatMode = getRepeatMode();
				resourceBuilder.ownerClassName = this.getClass().getName();
				playlist = resourceBuilder.build();
				refreshPlaylistView();

			}
		}
		else
		{
			// Only a fresh start recomputes expandability here; after recreation the values
			// restored from the bundle are kept while the manager finishes.
			if (savedInstanceState == null)
			{
				playlistExpandable = Playlist.isExpandable(this
						, R.array.Audio39417_track_types
						, R.array.Audio39417_track_files);
				needRefreshAction = playlistExpandable;
			}

			// The options menu does not exist yet at this point, so this only sets
			// progressWhenReady for onCreateOptionsMenu to act on.
			if (Audio39417_PlaylistManager.isExpanding(this))
				startRefreshAnimation();
		}

		// Allows hardware volume keys to affect audio stream
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));

		{
			// The default display may be null, in which case displayRotation stays -1.
			WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
			Display d = wm.getDefaultDisplay();
			if (d != null)
				displayRotation = d.getRotation();
		}

		// -1 selects the toolbar theme's foreground colour as the active tint.
		applyThemeColors(-1);
	}

	/**
	 * Derives activeColor (the passed colour, or the toolbar theme foreground for -1) and
	 * inactiveColor (the theme's secondary colour), then tints each control that exists. Because
	 * -1 is the sentinel, a colour value of 0xFFFFFFFF also takes the theme path.
	 */
	private void applyThemeColors(int color)
	{
		// When the theme has no toolbar_theme attribute (resId 0), activeColor keeps its previous
		// value.
		if (color == -1)
		{
			// Use the theme toolbar color
			int resId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
			if (resId != 0)
			{
				Context colors = ThemeUtils.getThemedContext(this, resId);
				activeColor = ThemeUtils.getForegroundColor(colors);
			}
		}
		else
		{
			activeColor = color;
		}

		// Without a toolbar theme the inactive tint stays equal to the active one.
		inactiveColor = activeColor;

		{
			int resId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
			if (resId != 0)
			{
				Context colors = ThemeUtils.getThemedContext(this, resId);
				inactiveColor = ThemeUtils.getSecondaryColor(colors, activeColor);
			}
		}

		ImageView playIcon = (ImageView) findViewById(R.id.play);
		if (playIcon != null)
			playIcon.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);

		ImageView pauseIcon = (ImageView) findViewById(R.id.pause);
		if (pauseIcon != null)
			pauseIcon.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);

		TextView title = (TextView) findViewById(R.id.track_title);
		if (title != null)
		{
			title.setTextColor(activeColor);
		}

		TextView current = (TextView) findViewById(R.id.time_current);
		if (current != null)
		{
			current.setTextColor(activeColor);
		}

		ImageView prev = (ImageView) findViewById(R.id.prev);
		if (prev != null)
			prev.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);

		ImageView next = (ImageView) findViewById(R.id.next);
		if (next != null)
			next.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);

		// Shuffle and repeat start in the inactive tint; updateShuffleIcon and updateRepeatIcon
		// retint them once a mode is known.
		ImageView shuffle = (ImageView) findViewById(R.id.indicator_shuffle);
		if (shuffle != null)
			shuffle.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);

		ImageView repeat = (ImageView) findViewById(R.id.indicator_repeat);
		if (repeat != null)
			repeat.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);

		TextView total = (TextView) findViewById(R.id.time_total);
		if (total != null)
		{
			total.setTextColor(activeColor);
		}
	}

	/**
	 * Background and text are handled separately: a -1 background leaves the layout untouched, and
	 * a -1 text colour is forwarded and falls back to the theme colour.
	 */
	@Override
	protected final void applyThemeColors(int backgroundColor, int textColor)
	{
		// The colour is stored in the field before use so it is kept even when the music_controls
		// layout is absent.
		if (backgroundColor != -1)
		{
			this.backgroundColor = backgroundColor;

			LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
			if (layout != null)
				layout.setBackgroundColor(this.backgroundColor);
		}

		applyThemeColors(textColor);
	}

	@Override protected final String getActivityType() { return "Audio"; }

	/**
	 * Binds the audio service once, registers the three local receivers, and calls
	 * updateServiceState at once so the controls show the no-track state until the connection
	 * arrives.
	 */
	@Override
	protected void onStart()
	{
		super.onStart();

		streamType = PodcastPreferences.getPlayerType(this);

		// onStop clears both flags after unbinding, so each start cycle binds exactly once.
		if (!serviceBound && !serviceStarting)
		{
			serviceStarting = true;

			Intent intent = new Intent("com.dalvitix.dev10.englishaudiobiblecev.audio.action.START"
					, null
					, this
					, AudioService.class);
			intent.putExtra("com.dalvitix.dev10.englishaudiobiblecev.extra.PLAYER_TYPE", 0);

			// BIND_AUTO_CREATE creates the service if needed; audioService is filled
			// asynchronously in playerConnection.onServiceConnected, so it can still be null right
			// after this.
			bindService(intent, playerConnection, BIND_AUTO_CREATE);
		}

		// Each receiver is registered only if its field is null; onStop unregisters and nulls
		// them, so every start registers a fresh set.
		if (audioServiceReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.dalvitix.dev10.englishaudiobiblecev.broadcast.STATE_CHANGED");
			filter.addAction("com.dalvitix.dev10.englishaudiobiblecev.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.dalvitix.dev10.englishaudiobiblecev.broadcast.POSITION_CHANGED");
			filter.addAction("com.dalvitix.dev10.englishaudiobiblecev.broadcast.TRACK_CHANGED");
			filter.addAction("com.dalvitix.dev10.englishaudiobiblecev.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null)
				broadcastManager.registerReceiver(audioServiceReceiver, filter);
		}

		if (ringtoneReceiver == null)
		{
			IntentFilter rtFilter = new IntentFilter("com.dalvitix.dev10.englishaudiobiblecev.SetRingtoneService.RINGTONE_SET");
			rtFilter.addAction("com.dalvitix.dev10.englishaudiobiblecev.SetRingtoneService.ERROR");
			rtFilter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null)
				broadcastManager.registerReceiver(ringtoneReceiver, rtFilter);
		}

		if (playlistManagerReceiver == null)
		{
			IntentFilter mgrFilter = new IntentFilter("com.dalvitix.dev10.englishaudiobiblecev.Audio39417.PlaylistManager.broadcast.PLAYLIST_LOADED");
			mgrFilter.addAction("com.dalvitix.dev10.englishaudiobiblecev.Audio39417.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			mgrFilter.addAction("com.dalvitix.dev10.englishaudiobiblecev.Audio39417.PlaylistManager.broadcast.PLAYLIST_SAVED");
			mgrFilter.addAction("com.dalvitix.dev10.englishaudiobiblecev.Audio39417.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			mgrFilter.addAction("com.dalvitix.dev10.englishaudiobiblecev.Audio39417.PlaylistManager.broadcast.ERROR");
			mgrFilter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null)
				broadcastManager.registerReceiver(playlistManagerReceiver, mgrFilter);
		}

		// Runs before the binding completes, so with no service yet this takes the reset branch.
		updateServiceState();
	}

	/**
	 * For expandable playlists, picks up work the manager finished while the activity was stopped:
	 * an EXPANDED status triggers a new expansion, a SAVED one a reload with a 24-hour max age,
	 * and any other status does nothing.
	 */
	@Override
	protected void onRestart()
	{
		super.onRestart();

		if (playlistExpandable)
		{
			AdManager.refresh();

			PlaylistStatus status = Audio39417_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED)
			{
				expandPlaylist();
			}
			else if (status == PlaylistStatus.SAVED)
			{
				loadPlaylist(86400000);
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

	/**
	 * Persists the list scroll position and player state each time the activity leaves the
	 * foreground.
	 */
	@Override
	protected void onPause()
	{
		super.onPause();

		// Runs on every pause, including rotation, so refreshPlaylistView can scroll back to the
		// same row.
		savePlaylistPosition();

		retainingConfig = false;
	}

	@Override
	protected void onUserLeaveHint()
	{
	}

	@Override
	public final void refreshAds()
	{
		super.refreshAds();

		AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}

	/**
	 * Saves an expandable playlist unless a save is already running, stops the cache sync,
	 * unbinds, and unregisters every receiver.
	 */
	@Override
	protected void onStop()
	{
		super.onStop();

		if (playlistExpandable && !Audio39417_PlaylistManager.isSaving(this))
			savePlaylist();

		if (cacheSyncTask != null)
		{
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}

		// audioService itself is not cleared here, only in onDestroy, so code running between
		// onStop and the next onStart still sees the old reference.
		if (serviceBound)
		{
			unbindService(playerConnection);
			serviceBound = false;
			serviceStarting = false;
		}

		if (audioServiceReceiver != null)
		{
			broadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}

		if (ringtoneReceiver != null)
		{
			broadcastManager.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}

		if (playlistManagerReceiver != null)
		{
			broadcastManager.unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}

		// Dropping the cached views makes setStatusText and the progress poll look them up again;
		// with seekBar null, the one-second poll stops rescheduling itself.
		titleView = null;
		seekBar = null;

		stopRefreshAnimation();
	}

	/**
	 * Cancels any track-info fetch and stops the time blinker before the activity goes away.
	 */
	@Override
	protected void onDestroy()
	{
		if (trackInfoTask != null)
		{
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		pendingItem = null;

		audioService = null;
		blinker.stop();

		super.onDestroy();
	}

	/**
	 * Marks that a configuration change is retaining state; onPause clears the mark again.
	 */
	@Override
	public Object onRetainCustomNonConfigurationInstance()
	{
		retainingConfig = true;

		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * Writes everything onCreate reads back, under the same keys; the scroll offset is stored only
	 * while the info dialog is open and its scroll view exists.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);

		if (pendingItem != null)
			outState.putParcelable("GettingTrackInfo", pendingItem);
		outState.putString("LastBad7Html", lastBadInfoHtml);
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
		outState.putBoolean("StartProgressWhenActionReady", progressWhenReady);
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
	 * Asks the manager service to rebuild the playlist from the resource arrays and save it
	 * afterwards; the result comes back as a PLAYLIST_EXPANDED or ERROR broadcast.
	 */
	private void expandPlaylist()
	{
		Intent expandIntent = new Intent("com.dalvitix.dev10.englishaudiobiblecev.Audio39417.PlaylistManager.action.EXPAND"
				, null
				, getApplicationContext()
				, Audio39417_PlaylistManager.class);

		// A playlist with only path, modes and owner name is set as the manager's current playlist
		// before the service starts, so the service finds it when it handles EXPAND.
		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
		builder.path = "Audio39417/playlist_341947_214224_39417";
		builder.loadMode = Playlist.LoadMode.AUTOMATIC;
		builder.shuffleMode = getShuffleMode();
		builder.repeatMode = getRepeatMode();
		builder.ownerClassName = this.getClass().getName();

		Audio39417_PlaylistManager.setCurrentPlaylist(builder.build());

		expandIntent.putExtra("com.dalvitix.dev10.englishaudiobiblecev.PlaylistManager.extra.FILES_RES_ID", R.array.Audio39417_track_files);
		expandIntent.putExtra("com.dalvitix.dev10.englishaudiobiblecev.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio39417_track_titles);
		expandIntent.putExtra("com.dalvitix.dev10.englishaudiobiblecev.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio39417_track_descriptions);
		expandIntent.putExtra("com.dalvitix.dev10.englishaudiobiblecev.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio39417_track_types);
		expandIntent.putExtra("com.dalvitix.dev10.englishaudiobiblecev.PlaylistManager.extra.FILENAME", "Audio39417_playlist.json");
		// With SAVE_AFTER_EXPANDING set, the EXPANDED handler in PlaylistManagerReceiver does not
		// save again, unlike the LOADED handler.
		expandIntent.putExtra("com.dalvitix.dev10.englishaudiobiblecev.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

		startService(expandIntent);

		startRefreshAnimation();
	}

	/**
	 * Installs the current playlist in the adapter, restores the saved scroll row, and then
	 * consumes any pending auto-play request.
	 */
	private void refreshPlaylistView()
	{
		if (recyclerView == null)
			return;

		PlaylistAdapter adapter;

		// The first call creates the adapter; later calls only swap the playlist into the existing
		// one.
		if (recyclerView.getAdapter() == null)
		{
			recyclerView.setAdapter(new PlaylistAdapter(
					this
					, this
					, this
					, playlist
					, R.layout.audio_list_row_audio39417));
		}
		else
		{
			adapter = (PlaylistAdapter) recyclerView.getAdapter();
			if (adapter != null)
				adapter.setPlaylist(playlist);
		}

		// Restore list scroll position
		SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		// The listIndex read here is the first fully visible row written by savePlaylistPosition.
		if (prefs != null)
		{
			int listIndex = prefs.getInt("listIndex", 0);
			if (layoutManager != null)
				layoutManager.scrollToPosition(listIndex);
		}


		// Example: with autoPlayTrack 3, a stopped service plays track 3, and a service paused on
		// another playlist does too; if the service is paused on this same playlist nothing plays,
		// but the request is still cleared. With no service yet, autoPlayTrack is kept for
		// onServiceConnected.
		if (playlist != null && audioService != null)
		{
			// Returns before playOnLoad is reset, which is harmless because it is already false on
			// this branch.
			if (autoPlayTrack >= 0)
			{
				boolean matches = playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped()
						|| (audioService.isPaused() && !matches))
				{
					playTrack(autoPlayTrack);
				}
				autoPlayTrack = -1;
			}
			else if (!playOnLoad)
				return;
			else
			{
				boolean matches = playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped()
						|| (audioService.isPaused() && !matches))
				{
					playTrack(0);
				}
			}
			playOnLoad = false;
		}
	}

	/**
	 * Negative positions are ignored; a valid click plays the row and logs a Play event.
	 */
	@Override
	public final void onItemClick(int position)
	{
		if (position < 0)
			return;
		playTrack(position);
		{
			String key = getEventKey();
			String label = getString(R.string.Audio39417_activity_title);
			Analytics.logEvent("Audio", "Play"
					, "Audio39417");
		}
	}

	/**
	 * Moves the playlist to the index, then sends the play action for that index to the service.
	 * It needs both the adapter's item and a connected service, otherwise only the index changes.
	 */
	private void playTrack(int index)
	{
		if (playlist != null)
			playlist.setCurrentIndex(index);

		// The item is read from the adapter, so an index outside its range yields null and no play
		// request is sent.
		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		AudioItem item = adapter != null ? (AudioItem) adapter.getItem(index) : null;

		if (item != null && audioService != null)
		{
			audioService.setPlaylist(playlist);
			audioService.retryCount = 0;
			audioService.setAutoPlay(false);

			// Play is sent through startService even while bound, so the service keeps running
			// after the activity unbinds.
			Intent intent = new Intent(audioService.getPlayAction()
					, null
					, this
					, audioService.getClass());
			intent.putExtra("com.dalvitix.dev10.englishaudiobiblecev.extra.TRACK_INDEX", index);
			startService(intent);
			// Forces the next status update to look up the title view and refresh its text.
			titleView = null;

			// After onStop has unbound, this rebinds with the same intent so the state updates
			// once the connection arrives.
			if (!serviceBound)
			{
				serviceStarting = true;
				bindService(intent, playerConnection, BIND_AUTO_CREATE);
			}
			else
			{
				updateServiceState();
			}
		}
	}

	// ========
	// Preference helpers
	// ========

	private SharedPreferences getPlaybackPreferences()
	{
		// Separate preferences file holding REPEAT_MODE and PLAYLIST_MODE as enum names;
		// getRepeatMode and getShuffleMode read them back.
		return getSharedPreferences("com.dalvitix.dev10.englishaudiobiblecev.AudioActivity", Context.MODE_PRIVATE);
	}

	/**
	 * Applies the mode to the service, the local playlist and the icon, persists it with a
	 * synchronous commit, and shows the optional message.
	 */
	private void setRepeatMode(Playlist.RepeatMode mode, String toastMessage)
	{
		if (audioService != null)
			audioService.setRepeatMode(mode);

		if (playlist != null)
			playlist.repeatMode = mode;

		updateRepeatIcon(mode);

		SharedPreferences prefs = getPlaybackPreferences();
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
	 * Sets the mode on the local playlist and on the service's playlist, shuffling each when the
	 * mode is SHUFFLE, then updates the icon, persists the mode and shows the optional message.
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

		Playlist svcPlaylist = null;
		if (audioService != null)
			svcPlaylist = audioService.getPlaylist();

		if (svcPlaylist != null)
		{
			svcPlaylist.shuffleMode = mode;
			if (mode == Playlist.ShuffleMode.SHUFFLE)
			{
				// The service's list is shuffled only when its order differs from the local list,
				// so a list already in the local order is not shuffled a second time; with no
				// local playlist it is always shuffled.
				boolean differentTracks = playlist != null ? !svcPlaylist.hasSameOrder(playlist) : true;
				if (differentTracks)
					svcPlaylist.shuffle();
			}
		}

		updateShuffleIcon(mode);

		SharedPreferences prefs = getPlaybackPreferences();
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
	 * Reads the stored name with OFF as the default. Enum.valueOf never returns null and throws
	 * IllegalArgumentException for an unknown name, so the fallback chain below runs only when the
	 * preferences object is null.
	 */
	private Playlist.RepeatMode getRepeatMode()
	{
		SharedPreferences prefs = getPlaybackPreferences();
		Playlist.RepeatMode mode = null;
		if (prefs != null)
		{
			mode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE"
					, Playlist.RepeatMode.OFF.name()));
		}

		// Fallback order is the local playlist, then the service, then OFF.
		if (mode == null)
		{
			if (playlist != null)
				mode = playlist.repeatMode;
			else if (audioService != null)
				mode = audioService.getRepeatMode();
			else
				mode = Playlist.RepeatMode.OFF;
		}

		return mode;
	}

	/**
	 * Same scheme as getRepeatMode, with SEQUENTIAL as the default and PLAYLIST_MODE as the key.
	 */
	private Playlist.ShuffleMode getShuffleMode()
	{
		SharedPreferences prefs = getPlaybackPreferences();
		Playlist.ShuffleMode mode = null;
		if (prefs != null)
		{
			mode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE"
					, Playlist.ShuffleMode.SEQUENTIAL.name()));
		}

		if (mode == null)
		{
			if (playlist != null)
				mode = playlist.shuffleMode;
			else if (audioService != null)
				mode = audioService.getShuffleMode();
			else
				mode = Playlist.ShuffleMode.SEQUENTIAL;
		}

		return mode;
	}

	/**
	 * Stores the first fully visible row (0 when none is fully visible), plus the playlist's
	 * player state and current index when a playlist exists.
	 */
	private void savePlaylistPosition()
	{
		if (layoutManager == null)
			return;

		// NO_POSITION comes back when no row is completely visible, for example in an empty list.
		int firstVisible = layoutManager.findFirstCompletelyVisibleItemPosition();
		if (firstVisible == RecyclerView.NO_POSITION)
			firstVisible = 0;

		SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		if (prefs != null)
		{
			SharedPreferences.Editor edit = prefs.edit();
			if (edit != null)
			{
				edit.putInt("listIndex", firstVisible);

				if (playlist != null)
				{
					// The state is stored by enum name under playerState.
					edit.putString("playerState", playlist.playerState.name());
					edit.putInt("currentTrack", playlist.getCurrentIndex());
				}

				edit.commit();
			}
		}
	}

	// ========
	// Options menus
	// ========

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		// Share is forced into the action bar with its icon, or removed when disabled; refresh is
		// kept only when needRefreshAction is set.
		MenuInflater mi = getMenuInflater();
		mi.inflate(R.menu.audio_list_options_menu, menu);

		// When share is enabled, the share item is set to always show as an action with the share
		// icon.
		if (shareMenuEnabled)
		{
			MenuItem mi2 = menu.findItem(R.id.share);
			if (mi2 != null)
			{
				mi2.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
			}
			if (mi2 != null)
			{
				mi2.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				mi2.setIcon(R.drawable.ic_share_black_24dp);
			}
		}
		else
		{
			menu.removeItem(R.id.share);
		}

		// If expansion began before the menu existed, progressWhenReady is still set and the
		// animation starts now that refreshMenuItem is known.
		if (needRefreshAction)
		{
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (progressWhenReady)
			{
				startRefreshAnimation();
			}
		}
		else
		{
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.createOptionsMenu(mi, menu);
	}

	/**
	 * Checks the submenu entries that match the stored modes. For example, a stored ONE_TRACK
	 * checks repeat_mode_single, and any mode other than SEQUENTIAL checks shuffle_mode_on.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		MenuItem mi = menu.findItem(R.id.shuffle_mode);
		if (mi != null)
		{
			SubMenu sub = mi.getSubMenu();
			if (sub != null)
			{
				int id = getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
				mi = sub.findItem(id);
				if (mi != null)
					mi.setChecked(true);
			}
		}

		mi = menu.findItem(R.id.repeat_mode);
		if (mi != null)
		{
			SubMenu sub = mi.getSubMenu();
			if (sub != null)
			{
				int id;
				// Any mode other than the two named cases, OFF included, checks repeat_mode_off.
				switch (getRepeatMode())
				{
				case ALL_TRACKS:
					id = R.id.repeat_mode_all;
					break;
				case ONE_TRACK:
					id = R.id.repeat_mode_single;
					break;
				default:
					id = R.id.repeat_mode_off;
					break;
				}

				mi = sub.findItem(id);
				if (mi != null)
					mi.setChecked(true);
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Handles the action-bar and overflow commands. The shuffle cases leave handled false, so the
	 * superclass also sees them; the repeat cases count as handled only when a playlist exists.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		boolean handled = false;

		switch (item.getItemId())
		{
		// The scroll position is saved first, so the list can return to the same row once the
		// expanded playlist is installed.
		case R.id.refresh:
			savePlaylistPosition();
			expandPlaylist();
			{
				String key = getEventKey();
				String label = getString(R.string.Audio39417_activity_title);
				Analytics.logEvent("Audio", "Refresh", "Audio39417");

				Analytics.logDetail("Audio", "Refresh", null);
			}
			handled = true;
			break;
		case R.id.stop:
			if (audioService != null)
			{
				startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
			}
			handled = true;
			break;
		// Scrolls only when the service holds this playlist and has a current track; otherwise a
		// toast says there is none.
		case R.id.goto_current_track:
			if (serviceHasOurPlaylist() && audioService.getPlaylist().getCurrentIndex() != -1)
			{
				layoutManager.scrollToPosition(audioService.getPlaylist().getCurrentIndex());
			}
			else
			{
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
			}
			handled = true;
			break;
		// Builds share text in order of preference: the service's now-playing text plus the
		// current item's shareable uri, then a description of the local current item, then a label
		// fallback.
		case R.id.share:
			String text = "";
			// Now-playing text equal to the no_track string is skipped so it is not shared.
			if (audioService != null && audioService.hasTrack())
			{
				{
					String title = audioService.getNowPlayingText();
					if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track)))
						text = getString(R.string.listening_to, title);
				}
				{
					AudioItem curItem = audioService.getCurrentItem();
					if (curItem != null && curItem.hasShareableUri())
					{
						if (text.length() > 0)
							text += " ";
						text += curItem.uri;
					}
				}
			}
			else if (playlist != null && playlist.getCurrentIndex() != -1)
			{
				AudioItem item2 = playlist.getCurrentItem();
				text = describeTrack(item2);
			}
			// An empty text falls back to the label for currentIndex.
			if (text.length() == 0)
				text = getString(R.string.listening_to, PlaybackLabels.getLabel(this, currentIndex));
			Intent sendIntent = new Intent();
			sendIntent.setAction(Intent.ACTION_SEND);
			sendIntent.putExtra(Intent.EXTRA_TEXT, text);
			sendIntent.setType("text/plain");
			startActivity(sendIntent);
			handled = true;
			break;
		case R.id.shuffle_mode_off:
			setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
			break;
		case R.id.shuffle_mode_on:
			setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
			break;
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
		}

		return handled || super.onOptionsItemSelected(item);
	}

	// ========
	// Context menu
	// ========

	// Menu groups
	private static final int CONTEXT_MENU_RINGTONE = 1;
	/**
	 * The group id of each context-menu item carries the action and the item id carries the row
	 * position; the ringtone, notification and alarm values also serve as permission request
	 * codes.
	 */
	private static final int CONTEXT_MENU_NOTIFICATION = 2;
	private static final int CONTEXT_MENU_ALARM = 3;
	private static final int CONTEXT_MENU_SHARE = 4;
	private static final int CONTEXT_MENU_TRACK_INFO = 6;
	private static final int CONTEXT_MENU_DOWNLOAD_AND_PLAY = 11;
	private static final int CONTEXT_MENU_DOWNLOAD = 12;
	private static final int CONTEXT_MENU_STOP_CACHING = 13;
	private static final int CONTEXT_MENU_PLAY = 14;
	private static final int CONTEXT_MENU_PLAY_CACHED = 15;
	private static final int CONTEXT_MENU_PAUSE = 16;
	private static final int CONTEXT_MENU_STOP = 17;
	private static final int CONTEXT_MENU_RESET_PLAYBACK = 18;
	private static final int CONTEXT_MENU_DELETE_CACHE = 19;

	// True when the audio service is working with this activity's playlist
	private boolean serviceHasOurPlaylist()
	{
		// False when either side is missing; otherwise Playlist.isSamePlaylist decides.
		if (audioService == null || playlist == null)
			return false;
		return playlist.isSamePlaylist(audioService.getPlaylist());
	}

	/**
	 * Builds the long-press menu for one row, ignoring invalid positions. Track info is added only
	 * for a real item, and the ringtone entry also needs telephony.
	 */
	@Override
	public final void onCreateItemContextMenu(ContextMenu menu, int position)
	{
		if (playlist == null)
			return;
		if (!playlist.isValidIndex(position))
			return;
		AudioItem item = playlist.getItem(position);
		if (item != null)
		{
			menu.setHeaderTitle(item.title);
			menu.add(CONTEXT_MENU_TRACK_INFO, position, Menu.NONE, R.string.audio_context_menu_track_info);
		}
		else
			menu.setHeaderTitle(R.string.audio_context_menu_title);
		// hasTelephony counts a missing TelephonyManager as telephony being present.
		if (ringtoneEnabled && hasTelephony())
			menu.add(CONTEXT_MENU_RINGTONE, position, Menu.NONE, R.string.audio_context_menu_ringtone);
		if (notificationEnabled)
			menu.add(CONTEXT_MENU_NOTIFICATION, position, Menu.NONE, R.string.audio_context_menu_notification_sound);
		if (alarmEnabled)
			menu.add(CONTEXT_MENU_ALARM, position, Menu.NONE, R.string.audio_context_menu_alarm_sound);
		if (shareEnabled)
			menu.add(CONTEXT_MENU_SHARE, position, Menu.NONE, R.string.audio_context_menu_share);
	}

	/**
	 * Dispatches on the group id, with the item id as row position. Handled groups return true; an
	 * item id of -1 or an unknown group goes to the superclass.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		// The row position was stored as the item id when the menu was built.
		int position = item.getItemId();
		if (position == -1)
			return super.onContextItemSelected(item);

		AudioItem clickedItem;

		switch (item.getGroupId())
		{
		case CONTEXT_MENU_RINGTONE:
			if (ringtoneEnabled)
			{
				// Sound types need write-settings access first and storage second;
				// requestWriteSettingsThenSet returns here through onActivityResult.
				if (canWriteSettings())
					requestStorageThenSetRingtone(CONTEXT_MENU_RINGTONE, position);
				else
					requestWriteSettingsThenSet(CONTEXT_MENU_RINGTONE, position);
			}
			break;
		case CONTEXT_MENU_NOTIFICATION:
			if (notificationEnabled)
			{
				if (canWriteSettings())
					requestStorageThenSetRingtone(CONTEXT_MENU_NOTIFICATION, position);
				else
					requestWriteSettingsThenSet(CONTEXT_MENU_NOTIFICATION, position);
			}
			break;
		case CONTEXT_MENU_ALARM:
			if (alarmEnabled)
			{
				if (canWriteSettings())
					requestStorageThenSetRingtone(CONTEXT_MENU_ALARM, position);
				else
					requestWriteSettingsThenSet(CONTEXT_MENU_ALARM, position);
			}
			break;
		case CONTEXT_MENU_SHARE:
			if (shareEnabled)
			{
				Intent sendIntent = null;
				if (playlist != null)
				{
					clickedItem = playlist.getItem(position);
					if (clickedItem != null)
					{
						String text = describeTrack(clickedItem);
						if (text.length() == 0)
							text = getString(R.string.listening_to, PlaybackLabels.getLabel(this, currentIndex));
						sendIntent = new Intent();
						sendIntent.setAction(Intent.ACTION_SEND);
						sendIntent.putExtra(Intent.EXTRA_TEXT, text);
						sendIntent.setType("text/plain");
					}
					else
						Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
				else
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				if (sendIntent != null)
					startActivity(sendIntent);
			}
			break;
		// Sets the pending item and shows the progress dialog; onPrepareDialog for id 3 then
		// starts the fetch.
		case CONTEXT_MENU_TRACK_INFO:
			if (playlist != null)
			{
				clickedItem = playlist.getItem(position);
				if (clickedItem != null)
				{
					clickedItem.type.isLiveStream();

					// Stored before showDialog because onPrepareDialog reads pendingItem, not the
					// clicked item.
					pendingItem = clickedItem;
					showDialog(3);
				}
			}
			break;
		case CONTEXT_MENU_PAUSE:
			if (serviceHasOurPlaylist() && playlist.isCurrentIndex(position))
			{
				audioService.retryCount = 0;
				audioService.setAutoPlay(false);
				Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
				startService(intent);
			}
			break;
		case CONTEXT_MENU_STOP:
			if (serviceHasOurPlaylist() && playlist.isCurrentIndex(position))
			{
				audioService.retryCount = 0;
				audioService.setAutoPlay(false);
				Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
				startService(intent);
			}
			break;
		// For the service's current track this seeks to 0 and clears stored progress; for any
		// other row only the cache's stored progress is cleared. Rows refresh only if something
		// changed.
		case CONTEXT_MENU_RESET_PLAYBACK:
			if (audioService != null && playlist != null)
			{
				boolean changed = false;
				// Without a bound cache service a non-current row has nothing to reset, so changed
				// stays false.
				if (serviceHasOurPlaylist() && playlist.isCurrentIndex(position))
				{
					audioService.retryCount = 0;
					audioService.setAutoPlay(false);
					audioService.seekTo(0);
					if (audioCacheService != null)
						audioCacheService.setProgress(playlist.getUri(position), 0);
					changed = true;
				}
				else
				{
					if (audioCacheService != null)
					{
						audioCacheService.setProgress(playlist.getUri(position), 0);
						changed = true;
					}
				}
				if (changed)
				{
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null)
						adapter.notifyDataSetChanged();
				}
			}
			break;
		case CONTEXT_MENU_PLAY:
		case CONTEXT_MENU_PLAY_CACHED:
			playTrack(position);
			{
				String key = getEventKey();
				String label = getString(R.string.Audio39417_activity_title);
				Analytics.logEvent("Audio", "Play", "Audio39417");
			}
			break;
		// Downloads a non-live, downloadable track and plays it afterwards: a PLAY intent for this
		// row is wrapped in a PendingIntent that the cache download fires when it completes.
		case CONTEXT_MENU_DOWNLOAD_AND_PLAY:
			if (playlist != null)
			{
				clickedItem = playlist.getItem(position);
				if (clickedItem != null
						&& clickedItem.isDownloadable()
						&& !clickedItem.type.isLiveStream())
				{
					// Each PendingIntent gets a fresh request code; PendingIntents with equal
					// intents and request codes are treated as one, and their extras are not part
					// of that comparison, so distinct codes keep each track's extras.
					int notificationId = IdGenerator.next();
					final Playlist currentPl = playlist;
					String name = clickedItem.title;

					Intent playIntent = new Intent("com.dalvitix.dev10.englishaudiobiblecev.audio.action.PLAY"
							, null
							, this
							, AudioService.class);
					playIntent.putExtra("com.dalvitix.dev10.englishaudiobiblecev.extra.TRACK_INDEX", position);
					playIntent.putExtra("com.dalvitix.dev10.englishaudiobiblecev.extra.PLAYER_TYPE", 0);
					if (currentPl != null)
						playIntent.putExtra("com.dalvitix.dev10.englishaudiobiblecev.extra.PLAYLIST_ID", currentPl.ownerClassName);
					playIntent.putExtra("com.dalvitix.dev10.englishaudiobiblecev.extra.PLAYLIST_MANAGER_PREFIX", Audio39417_PlaylistManager.getActionPrefix());

					if (name != null && !name.isEmpty())
						playIntent.putExtra("com.dalvitix.dev10.englishaudiobiblecev.extra.TITLE", name);

					Intent loadIntent = Audio39417_PlaylistManager.createLoadIntent(this, "Audio39417_playlist.json");
					// A nested PendingIntent that loads the saved playlist file rides along, so
					// the service can load the playlist before playing.
					playIntent.putExtra("com.dalvitix.dev10.englishaudiobiblecev.extra.PLAYLIST_LOAD_INTENT"
							, PendingIntent.getService(this
									, IdGenerator.next()
									, loadIntent
									, 0));

					// Flags 0 means an existing PendingIntent with the same intent and code is
					// returned unchanged.
					PendingIntent pendingIntent = PendingIntent.getService(this
							, notificationId
							, playIntent
							, 0);

					if (pendingIntent != null)
					{
						if (audioCacheService != null)
						{
							// The bound cache service is called directly; otherwise the same
							// request goes out as a DOWNLOAD intent with AUTOPLAY set.
							audioCacheService.downloadFile(clickedItem.uri, false, true, pendingIntent);
						}
						else
						{
							Intent intent = new Intent("com.dalvitix.dev10.englishaudiobiblecev.AudioCache.action.DOWNLOAD"
									, null
									, getApplicationContext()
									, AudioCacheService.class);
							intent.putExtra("com.dalvitix.dev10.englishaudiobiblecev.extra.FROM_URI", clickedItem.uri);
							intent.putExtra("com.dalvitix.dev10.englishaudiobiblecev.extra.AUTOPLAY", true);
							intent.putExtra("com.dalvitix.dev10.englishaudiobiblecev.extra.AUTOPLAY_INTENT", pendingIntent);
							startService(intent);
						}

						{
							String key = getEventKey();
							String label = getString(R.string.Audio39417_activity_title);
							Analytics.logEvent("Audio", "Play", "Audio39417");
						}
					}
					else
					{
						Toast.makeText(this
								, R.string.error_unable_to_start_audio_service
								, Toast.LENGTH_LONG).show();
					}
				}
			}
			break;
		// Deletes the cached copy through the bound service, or by a DELETE intent when the
		// service is not bound.
		case CONTEXT_MENU_DELETE_CACHE:
			if (playlist != null)
			{
				clickedItem = playlist.getItem(position);
				if (clickedItem != null)
				{
					if (audioCacheService != null)
					{
						audioCacheService.deleteFile(clickedItem.uri);
					}
					else
					{
						Intent intent = new Intent("com.dalvitix.dev10.englishaudiobiblecev.AudioCache.action.DELETE"
								, null
								, getApplicationContext()
								, AudioCacheService.class);
						intent.putExtra("com.dalvitix.dev10.englishaudiobiblecev.extra.FROM_URI", clickedItem.uri);
						startService(intent);
					}
				}
			}
			break;
		// Plain download, with AUTOPLAY false on the intent path.
		case CONTEXT_MENU_DOWNLOAD:
			if (playlist != null)
			{
				clickedItem = playlist.getItem(position);
				if (clickedItem != null
						&& clickedItem.isDownloadable()
						&& !clickedItem.type.isLiveStream())
				{
					if (audioCacheService != null)
					{
						audioCacheService.downloadFile(clickedItem.uri);
					}
					else
					{
						Intent intent = new Intent("com.dalvitix.dev10.englishaudiobiblecev.AudioCache.action.DOWNLOAD"
								, null
								, getApplicationContext()
								, AudioCacheService.class);
						intent.putExtra("com.dalvitix.dev10.englishaudiobiblecev.extra.FROM_URI", clickedItem.uri);
						intent.putExtra("com.dalvitix.dev10.englishaudiobiblecev.extra.AUTOPLAY", false);
						startService(intent);
					}
				}
			}
			break;
		// Cancelling needs the bound cache service; there is no intent fallback.
		case CONTEXT_MENU_STOP_CACHING:
			if (playlist != null && audioCacheService != null)
			{
				clickedItem = playlist.getItem(position);
				if (clickedItem != null)
				{
					audioCacheService.cancelDownload(clickedItem.uri);
				}
			}
			break;
		default:
			return super.onContextItemSelected(item);
		}

		// Every group above counts as handled even when its guard skipped the action.
		return true;
	}

	/**
	 * Stores the request, then checks storage permission. If it is missing, it asks with the sound
	 * type as request code, after a rationale when Android suggests one; if it is granted, it sets
	 * the sound now and clears the pending state.
	 */
	private void requestStorageThenSetRingtone(final int type, int position)
	{
		pendingRingtoneType = type;
		pendingTrackIndex = position;

		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
		{
			if (ActivityCompat.shouldShowRequestPermissionRationale(this
					, Manifest.permission.WRITE_EXTERNAL_STORAGE))
			{
				showPermissionRationale(getString(R.string.file_save_permission_request)
						, new DialogInterface.OnClickListener()
						{
							@Override
							public void onClick(DialogInterface dialog, int which)
							{
								switch (which)
								{
								case DialogInterface.BUTTON_POSITIVE:
									// Uses the pending field, which still holds type because it
									// was set above.
									ActivityCompat.requestPermissions(Audio39417.this
											, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }
											, pendingRingtoneType);
									break;
								case DialogInterface.BUTTON_NEGATIVE:
								default:
									pendingRingtoneType = -1;
									pendingTrackIndex = -1;
									break;
								}
							}
						}
						, new DialogInterface.OnCancelListener()
						{
							@Override
							public void onCancel(DialogInterface dialog)
							{
								pendingRingtoneType = -1;
								pendingTrackIndex = -1;
							}
						});
			}
			else
			{
				// The reply arrives in onRequestPermissionsResult, keyed by this type.
				ActivityCompat.requestPermissions(Audio39417.this
						, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }
						, type);
			}
		}
		else
		{
			// Maps the menu group to the RingtoneManager type; other values do nothing.
			switch (type)
			{
			case CONTEXT_MENU_RINGTONE:
				setRingtone(position, RingtoneManager.TYPE_RINGTONE);
				break;
			case CONTEXT_MENU_NOTIFICATION:
				setRingtone(position, RingtoneManager.TYPE_NOTIFICATION);
				break;
			case CONTEXT_MENU_ALARM:
				setRingtone(position, RingtoneManager.TYPE_ALARM);
				break;
			}

			pendingRingtoneType = -1;
			pendingTrackIndex = -1;
		}
	}

	/**
	 * Both buttons share one listener, which tells them apart by the which argument; a cancel goes
	 * to the separate listener.
	 */
	private void showPermissionRationale(String message
			, DialogInterface.OnClickListener listener
			, DialogInterface.OnCancelListener cancelListener)
	{
		new AlertDialog.Builder(this)
				.setMessage(message)
				.setPositiveButton(android.R.string.ok, listener)
				.setNegativeButton(android.R.string.cancel, listener)
				.setOnCancelListener(cancelListener)
				.create()
				.show();
	}

	/**
	 * Sets the sound for the pending row only if the first permission was granted. An empty result
	 * array (an interrupted request) does nothing, and the pending state is cleared on every path.
	 */
	@Override
	@SuppressWarnings("NullableProblems")
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
	{
		switch (requestCode)
		{
		case CONTEXT_MENU_RINGTONE:
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
			{
				setRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
			}
			break;
		case CONTEXT_MENU_NOTIFICATION:
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
			{
				setRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
			}
			break;
		case CONTEXT_MENU_ALARM:
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
			{
				setRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
			}
			break;
		default:
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
			break;
		}

		pendingRingtoneType = -1;
		pendingTrackIndex = -1;
	}

	/**
	 * Shows a rationale and, on OK, opens the system screen where the user can let this package
	 * write settings; the result comes back to onActivityResult under SETTINGS_REQ_CODE, with the
	 * pending row still stored.
	 */
	private void requestWriteSettingsThenSet(final int type, final int position)
	{
		pendingRingtoneType = type;
		pendingTrackIndex = position;

		showPermissionRationale(
				getString(R.string.write_settings_permission_request)
				, new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						switch (which)
						{
						case DialogInterface.BUTTON_POSITIVE:
							// The package uri names this app, so the settings screen opens on its
							// own entry.
							Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
							Uri uri = Uri.parse("package:com.dalvitix.dev10.englishaudiobiblecev");
							intent.setData(uri);
							startActivityForResult(intent, SETTINGS_REQ_CODE);
							break;
						case DialogInterface.BUTTON_NEGATIVE:
						default:
							pendingRingtoneType = -1;
							pendingTrackIndex = -1;
							break;
						}
					}
				},
				new DialogInterface.OnCancelListener()
				{
					@Override
					public void onCancel(DialogInterface dialog)
					{
						pendingRingtoneType = -1;
						pendingTrackIndex = -1;
					}
				});
	}

	/**
	 * Below API 23 no runtime grant exists, so writing is treated as allowed.
	 */
	private boolean canWriteSettings()
	{
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
			return Settings.System.canWrite(this);
		return true;
	}

	/**
	 * Callback target for the fetch tasks. It clears the fetch state, then on the handler thread
	 * removes the progress dialog, fills the info fields and shows dialog 2.
	 */
	void showTrackInfo(final AudioItem item, final StreamMetadata info)
	{
		trackInfoTask = null;
		pendingItem = null;

		// Posting keeps dialog and field work on the main thread even when the task calls back
		// from elsewhere.
		if (handler != null)
		{
			handler.post(new Runnable()
			{
				@Override
				public void run()
				{
					// Removing, not just dismissing, makes the next showDialog(3) build a fresh
					// dialog and run onPrepareDialog again.
					removeDialog(3);

					// Metadata counts as absent when null or the very object
					// StreamMetadata.empty() returns, compared by reference.
					if (info == null || info == StreamMetadata.empty())
					{
						trackInfoTitle = item.title;
						trackInfoShoutcast = "";
					}
					else
					{
						// Example: title "A" with description "B" becomes "A", a blank line, then
						// "B"; an empty description leaves just "A".
						String newLineChar = System.getProperty("line.separator");

						if (info.getDescription().length() > 0)
							trackInfoTitle = item.title + newLineChar + newLineChar + info.getDescription();
						else
							trackInfoTitle = item.title;

						// Any non-zero status selects the online string.
						int onlineStrResId = info.status != 0
								? R.string.metadata_status_online
								: R.string.metadata_status_offline;

						trackInfoShoutcast = getString(onlineStrResId)
								+ newLineChar
								+ getString(
								R.string.metadata_current_listeners
								, info.currentListeners
								, info.uniqueListeners)
								+ newLineChar
								+ getString(
								R.string.metadata_peak_listeners
								, info.peakListeners)
								+ newLineChar
								+ getString(
								R.string.metadata_max_listeners
								, info.maxListeners)
								+ newLineChar
								+ getString(
								R.string.metadata_bitrate
								, info.bitrate);
					}

					// Artist, album and year are cleared, so onPrepareDialog hides those sections.
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = item.description;
					trackInfoScrollY = 0;

					// Set before showDialog so onPrepareDialog fills the view.
					showingTrackInfo = true;
					showDialog(2);

					// Only logs which kind of result was shown; it does not affect the dialog.
					if (isNewTrackInfo(item.uri))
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
	}

	/**
	 * False for a null url and for a url equal to lastBadInfoHtml.
	 */
	private boolean isNewTrackInfo(String url)
	{
		return url != null && !url.equals(lastBadInfoHtml);
	}

	/**
	 * Managed dialogs are built once per id and reused until removeDialog. Id 2 is the info dialog
	 * and id 3 is the progress dialog whose preparation starts the fetch.
	 */
	@Override
	protected Dialog onCreateDialog(int id)
	{
		Dialog dialog;

		switch (id)
		{
		case 2:
			LayoutInflater inflater = LayoutInflater.from(this);
			// The inflated view is kept in a field so onPrepareDialog and onSaveInstanceState can
			// reach its child views.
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
		// Cancelling stops and forgets the task and removes the dialog, so the next request starts
		// from scratch.
		case 3:
			ProgressDialog progress = new ProgressDialog(this);
			dialog = progress;

			progress.setMessage(getString(R.string.getting_track_info));
			progress.setIndeterminate(true);
			// Does nothing when no task is running, leaving the pending item in place.
			progress.setOnCancelListener(new DialogInterface.OnCancelListener()
			{
				@Override
				public void onCancel(DialogInterface dialog)
				{
					if (trackInfoTask != null)
					{
						trackInfoTask.cancel(true);
						trackInfoTask = null;

						pendingItem = null;
						removeDialog(3);
					}
				}
			});
			break;
		default:
			dialog = super.onCreateDialog(id);
		}

		return dialog;
	}

	/**
	 * Runs on every showDialog. For id 2 it fills the info view; for id 3 it starts the fetch for
	 * pendingItem.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog)
	{
		super.onPrepareDialog(id, dialog);

		TextView titleView;
		View dividerView;
		View headingView;
		TextView contentView;

		switch (id)
		{
		// Each section (artist, album, year, stream status, description) shows its heading,
		// divider and text only when its string is non-empty, and otherwise all three are GONE.
		case 2:
			if (showingTrackInfo && trackInfoView != null)
			{
				titleView = (TextView) trackInfoView.findViewById(R.id.title_text);
				if (titleView != null)
				{
					if (trackInfoTitle != null && trackInfoTitle.length() > 0)
						titleView.setText(trackInfoTitle);
					else
						titleView.setText(getString(R.string.track_has_no_title));
				}

				headingView = trackInfoView.findViewById(R.id.artist_heading);
				dividerView = trackInfoView.findViewById(R.id.artist_line);
				contentView = (TextView) trackInfoView.findViewById(R.id.artist_text);
				// Missing views are skipped individually, so the layout may leave out any part of
				// a section.
				if (trackInfoArtist != null && trackInfoArtist.length() > 0)
				{
					if (headingView != null)
						headingView.setVisibility(View.VISIBLE);
					if (dividerView != null)
						dividerView.setVisibility(View.VISIBLE);
					if (contentView != null)
					{
						contentView.setText(trackInfoArtist);
						contentView.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (headingView != null)
						headingView.setVisibility(View.GONE);
					if (dividerView != null)
						dividerView.setVisibility(View.GONE);
					if (contentView != null)
						contentView.setVisibility(View.GONE);
				}

				headingView = trackInfoView.findViewById(R.id.album_heading);
				dividerView = trackInfoView.findViewById(R.id.album_line);
				contentView = (TextView) trackInfoView.findViewById(R.id.album_text);
				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
				{
					if (headingView != null)
						headingView.setVisibility(View.VISIBLE);
					if (dividerView != null)
						dividerView.setVisibility(View.VISIBLE);
					if (contentView != null)
					{
						contentView.setText(trackInfoAlbum);
						contentView.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (headingView != null)
						headingView.setVisibility(View.GONE);
					if (dividerView != null)
						dividerView.setVisibility(View.GONE);
					if (contentView != null)
						contentView.setVisibility(View.GONE);
				}

				headingView = trackInfoView.findViewById(R.id.year_heading);
				dividerView = trackInfoView.findViewById(R.id.year_line);
				contentView = (TextView) trackInfoView.findViewById(R.id.year_text);
				if (trackInfoYear != null && trackInfoYear.length() > 0)
				{
					if (headingView != null)
						headingView.setVisibility(View.VISIBLE);
					if (dividerView != null)
						dividerView.setVisibility(View.VISIBLE);
					if (contentView != null)
					{
						contentView.setText(trackInfoYear);
						contentView.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (headingView != null)
						headingView.setVisibility(View.GONE);
					if (dividerView != null)
						dividerView.setVisibility(View.GONE);
					if (contentView != null)
						contentView.setVisibility(View.GONE);
				}

				headingView = trackInfoView.findViewById(R.id.shoutcast_heading);
				dividerView = trackInfoView.findViewById(R.id.shoutcast_line);
				contentView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
				{
					if (headingView != null)
						headingView.setVisibility(View.VISIBLE);
					if (dividerView != null)
						dividerView.setVisibility(View.VISIBLE);
					if (contentView != null)
					{
						contentView.setText(trackInfoShoutcast);
						contentView.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (headingView != null)
						headingView.setVisibility(View.GONE);
					if (dividerView != null)
						dividerView.setVisibility(View.GONE);
					if (contentView != null)
						contentView.setVisibility(View.GONE);
				}

				headingView = trackInfoView.findViewById(R.id.description_heading);
				dividerView = trackInfoView.findViewById(R.id.description_line);
				contentView = (TextView) trackInfoView.findViewById(R.id.description_text);
				if (trackInfoDescription != null && trackInfoDescription.length() > 0)
				{
					if (headingView != null)
						headingView.setVisibility(View.VISIBLE);
					if (dividerView != null)
						dividerView.setVisibility(View.VISIBLE);
					if (contentView != null)
					{
						contentView.setText(trackInfoDescription);
						contentView.setVisibility(View.VISIBLE);

						// The scroll is posted so it runs after layout; scrolling before the text
						// is measured would have no room to move.
						final ScrollView scroll = (ScrollView)
								trackInfoView.findViewById(R.id.scrollview);
						if (scroll != null)
						{
							scroll.post(new Runnable()
							{
								@Override
								public void run()
								{
									scroll.scrollTo(0, trackInfoScrollY);
								}
							});
						}
					}
				}
				else
				{
					if (headingView != null)
						headingView.setVisibility(View.GONE);
					if (dividerView != null)
						dividerView.setVisibility(View.GONE);
					if (contentView != null)
						contentView.setVisibility(View.GONE);
				}
			}
			break;
		// Reads pendingItem into a local and dispatches by item kind: live stream, packaged asset,
		// or remote file.
		case 3:
			final AudioItem item = pendingItem;
			if (item != null)
			{
				// Live streams are queried with MediaLoader unless their uri matches
				// lastBadInfoHtml; in that case the dialog shows with empty metadata at once.
				if (item.type.isLiveStream())
				{
					if (isNewTrackInfo(item.uri))
					{
						pendingItem = item;
						MediaLoader.LoadCallback listener = new Audio39417ResultListener(this, item);
						MediaLoader task = new MediaLoader(listener);
						trackInfoTask = task;
						task.execute(item.uri);
					}
					else
					{
						// The return skips the rest of preparation because showTrackInfo removes
						// this dialog.
						showTrackInfo(item, StreamMetadata.empty());
						return;
					}
				}
				else
				{
					// Non-live items read their tags from a local asset file or from the remote
					// uri.
					pendingItem = item;

					MetadataCallback listener = new Audio39417MetadataCallback(this, item);

					if (item.isAsset())
					{
						AssetTrackInfoTask task = new AssetTrackInfoTask(listener);
						trackInfoTask = task;

						try
						{
							// Asset paths are relative to the playlist folder: folder "audio" and
							// uri "a.mp3" open "audio/a.mp3", and an empty or null folder uses the
							// uri as is.
							String url = item.uri;
							String folder = playlist != null ? playlist.folder : null;
							if (folder != null && !"".equals(folder))
								url = folder + "/" + url;
							AssetFileDescriptor afd = getAssets().openFd(url);
							task.execute(afd);
						}
						catch (IOException e)
						{
							// On a failed open the fetch state is cleared and an error runnable is
							// posted to the main thread.
							e.printStackTrace();
							trackInfoTask = null;
							pendingItem = null;
							if (handler != null)
							{
								handler.post(new Audio39417ErrorRunnable(this, item));
							}
						}
					}
					else
					{
						// Remote items are fetched by uri; the callback ends in showTrackInfo
						// through the metadata callback.
						RemoteMetadataTask task = new RemoteMetadataTask(listener);
						trackInfoTask = task;

						task.execute(item.uri);
					}
				}
			}
			else
			{
				// With no pending item (for example after a cancel), a toast is posted and the
				// failure is logged.
				if (handler != null)
				{
					handler.post(new Audio39417ToastRunnable(this));
				}
				Analytics.logDetail("Audio", "Show Track Info", "Error (AudioItem null)");
			}
			break;
		}
	}

	/**
	 * Returning from the write-settings screen resumes the ringtone flow at the storage step if
	 * access was granted, and otherwise drops the pending request.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		switch (requestCode)
		{
		case SETTINGS_REQ_CODE:
			if (canWriteSettings())
			{
				// Both pending values must still be set; a cancel in between would have cleared
				// them.
				if (pendingRingtoneType != -1 && pendingTrackIndex != -1)
					requestStorageThenSetRingtone(pendingRingtoneType, pendingTrackIndex);
			}
			else
			{
				pendingRingtoneType = -1;
				pendingTrackIndex = -1;
			}
			break;
		}

		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Telephony counts as present unless the manager exists and reports PHONE_TYPE_NONE.
	 */
	private boolean hasTelephony()
	{
		TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	/**
	 * Checks for mounted external storage, a playlist, a valid row, a non-live item and, for
	 * ringtones, telephony. Then SetRingtoneService does the work, and its outcome is broadcast to
	 * SetRingtoneReceiver.
	 */
	private void setRingtone(int position, int type)
	{
		String state = Environment.getExternalStorageState();
		if (Environment.MEDIA_MOUNTED.equals(state))
		{
			if (playlist != null)
			{
				AudioItem item = playlist.isValidIndex(position) ? playlist.getItem(position) : null;
				if (item != null)
				{
					// Each refusal shows a toast naming the sound type through typeName.
					if (item.type.isLiveStream())
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream, typeName(type)), Toast.LENGTH_LONG).show();
					else if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE)
					{
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
					}
					else
					{
						// The playlist folder goes along so the service can resolve the item's
						// relative path.
						Intent service = new Intent(this, SetRingtoneService.class);
						service.putExtra("com.dalvitix.dev10.englishaudiobiblecev.SetRingtoneService.AUDIO_ITEM", item);
						service.putExtra("com.dalvitix.dev10.englishaudiobiblecev.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
						service.putExtra("com.dalvitix.dev10.englishaudiobiblecev.SetRingtoneService.RINGTONE_TYPE", type);
						startService(service);
					}
				}
				else
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
			}
			else
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
		}
		else
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, typeName(type)), Toast.LENGTH_LONG).show();
	}

	/**
	 * Throws for any type but the three RingtoneManager constants; every caller in this class
	 * passes one of them.
	 */
	private String typeName(int type)
	{
		switch (type)
		{
		case RingtoneManager.TYPE_RINGTONE:
			return getString(R.string.ringtone);
		case RingtoneManager.TYPE_NOTIFICATION:
			return getString(R.string.notification_sound);
		case RingtoneManager.TYPE_ALARM:
			return getString(R.string.alarm_sound);
		default:
			throw new IllegalArgumentException("Invalid type: " + type);
		}
	}

	/**
	 * Builds share text from the item. Example: title "T", album "A", no artist, year "Y" gives "T
	 * (A, Y)", followed by a space and the uri when it is shareable; without a title the uri alone
	 * is used.
	 */
	private String describeTrack(AudioItem item)
	{
		String text = "";

		if (item != null)
		{
			String title = item.title;
			if (title != null && title.length() > 0)
			{
				String album = item.album;
				String artist = item.artist;
				String year = item.year;
				boolean ha = album != null && album.length() > 0;
				boolean ht = artist != null && artist.length() > 0;
				boolean hy = year != null && year.length() > 0;

				// Album, artist and year are joined with ", " in that order, and only the present
				// ones appear inside the parentheses.
				if (ha || ht || hy)
				{
					title += " (";
					if (ha)
					{
						title += album;
						if (ht)
						{
							title += ", ";
							title += artist;
						}
						if (hy)
						{
							title += ", ";
							title += year;
						}
					}
					else if (ht)
					{
						title += artist;
						if (hy)
						{
							title += ", ";
							title += year;
						}
					}
					else if (hy)
					{
						title += year;
					}
					title += ")";
				}

				text = title;

				if (item.hasShareableUri())
				{
					if (text.length() > 0)
						text += " ";
					text += item.uri;
				}
			}
			else
			{
				String url = item.uri;
				if (url != null && url.length() > 0)
					text = item.uri;
			}
		}

		// The result is always wrapped in the listening_to format, even when it is empty.
		text = getString(R.string.listening_to, text);

		return text;
	}

	/**
	 * Handles the control buttons. Play, pause and stop go to the service; previous and next go to
	 * the service only when it holds this playlist.
	 */
	@Override
	public void onClick(View v)
	{
		if (v == null)
			return;

		switch (v.getId())
		{
		// Play re-hands the local playlist to the service and resumes at its current index, or 0
		// with no playlist.
		case R.id.play:
			if (audioService != null)
			{
				audioService.setPlaylist(playlist);
				audioService.retryCount = 0;
				Intent intent = new Intent(audioService.getPlayAction()
						, null
						, this
						, audioService.getClass());
				intent.putExtra("com.dalvitix.dev10.englishaudiobiblecev.extra.TRACK_INDEX"
						, playlist != null ? playlist.getCurrentIndex() : 0);
				intent.putExtra("com.dalvitix.dev10.englishaudiobiblecev.extra.PLAYER_TYPE", 0);
				startService(intent);

				{
					String key = getEventKey();
					String label = getString(R.string.Audio39417_activity_title);
					Analytics.logEvent("Audio", "Play", "Audio39417");
				}
			}
			break;
		case R.id.pause:
			if (audioService != null)
			{
				startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
			}
			break;
		case R.id.stop:
			if (audioService != null)
			{
				startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
			}
			break;
		// Without the service on this playlist, previous and next only move the local index and
		// redraw rows; nothing plays.
		case R.id.prev:
			if (serviceHasOurPlaylist())
			{
				startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
			}
			else if (playlist != null)
			{
				playlist.previous();
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
			}
			else
			{
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
			break;
		case R.id.next:
			if (serviceHasOurPlaylist())
			{
				startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
			}
			else if (playlist != null)
			{
				playlist.next(Playlist.AdvanceReason.MANUAL);
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
			}
			else
			{
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
			break;
		// Shuffle toggles between SEQUENTIAL and SHUFFLE and toasts the new state.
		case R.id.indicator_shuffle:
			if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE
						, getString(R.string.audio_shuffle_is_on));
			else
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL
						, getString(R.string.audio_shuffle_is_off));
			break;
		// Repeat cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF.
		case R.id.indicator_repeat:
			switch (getRepeatMode())
			{
			case OFF:
				setRepeatMode(Playlist.RepeatMode.ONE_TRACK
						, getString(R.string.repeating_current_song));
				break;
			case ONE_TRACK:
				setRepeatMode(Playlist.RepeatMode.ALL_TRACKS
						, getString(R.string.repeating_all_songs));
				break;
			case ALL_TRACKS:
				setRepeatMode(Playlist.RepeatMode.OFF
						, getString(R.string.repeat_is_off));
				break;
			}
			break;
		}
	}

	/**
	 * Expands the refresh item's action view if the menu exists; otherwise it sets
	 * progressWhenReady so onCreateOptionsMenu can start it.
	 */
	private void startRefreshAnimation()
	{
		if (refreshMenuItem != null)
		{
			MenuItemCompat.expandActionView(refreshMenuItem);
			progressWhenReady = false;
		}
		else
		{
			progressWhenReady = true;
		}
	}

	/**
	 * Also clears progressWhenReady, so a menu created later will not start the animation.
	 */
	private void stopRefreshAnimation()
	{
		if (refreshMenuItem != null)
			MenuItemCompat.collapseActionView(refreshMenuItem);
		progressWhenReady = false;
	}

	// ========
	// Media service
	// ========

	private CacheSyncTask cacheSyncTask;

	/**
	 * Updates the controls from service broadcasts. Every action is ignored unless the service
	 * holds this playlist.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			String url;
			// Checked first so broadcasts about another activity's playlist leave these controls
			// alone.
			if (!serviceHasOurPlaylist())
				return;

			if ("com.dalvitix.dev10.englishaudiobiblecev.broadcast.STATE_CHANGED".equals(action))
			{
				String stateName = intent.getStringExtra("com.dalvitix.dev10.englishaudiobiblecev.extra.STATE");
				intent.getIntExtra("com.dalvitix.dev10.englishaudiobiblecev.extra.PLAYER_TYPE", 0);
				// Enum.valueOf throws if the state extra is missing or unknown.
				AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);

				switch (state)
				{
				// Preparing shows the pause button, resets the position to 0:00 and shows the
				// now-playing text.
				case Preparing:
					if (audioService != null)
						setStatusText(audioService.getNowPlayingText());
					setPlayButtonsVisible(true);
					startTimeBlink();
					if (seekBar != null)
						seekBar.setProgress(0);
					showCurrentTime("0:00");
					break;
				// Playing refreshes the full state, which sets the seek bar range and starts the
				// one-second poll.
				case Playing:
					updateServiceState();
					setPlayButtonsVisible(true);
					startTimeBlink();
					break;
				// Paused shows the play button and starts blinking the current time.
				case Paused:
					setPlayButtonsVisible(false);
					if (blinker != null)
						blinker.start();
					break;
				// Stopped re-finds the seek bar if onStop dropped it, resets the position, and
				// clears the title unless it already shows the no_track text.
				case Stopped:
					if (seekBar == null)
						seekBar = (SeekBar) findViewById(R.id.seekbar);
					if (seekBar != null)
						seekBar.setProgress(0);
					showCurrentTime("0:00");
					setPlayButtonsVisible(false);
					startTimeBlink();
					if (statusText != null
							&& !statusText.equals(getString(R.string.no_track)))
					{
						setStatusText("");
					}
					break;
				}

				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
			}
			else if ("com.dalvitix.dev10.englishaudiobiblecev.broadcast.POSITION_CHANGED".equals(action))
			{
				if (seekBar != null)
				{
					// The position goes straight to the seek bar, whose range was set from
					// getDuration in updateServiceState.
					int position = intent.getIntExtra("com.dalvitix.dev10.englishaudiobiblecev.extra.SEEK_POSITION", 0);

					seekBar.setProgress(position);
					showCurrentTime(TimeFormatter.format(position));
				}
			}
			else if ("com.dalvitix.dev10.englishaudiobiblecev.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
			{
				url = intent.getStringExtra("com.dalvitix.dev10.englishaudiobiblecev.extra.NOW_PLAYING_TEXT");
				// Empty text becomes no_track. When the service is stopped and the title already
				// shows something else, it is blanked instead.
				if (url == null || url.length() == 0)
					url = getString(R.string.no_track);
				else if (audioService != null
						&& audioService.getState() == AudioService.PlaybackState.Stopped
						&& statusText != null && !statusText.equals(getString(R.string.no_track)))
				{
					url = "";
				}
				setStatusText(url);
			}
			else if ("com.dalvitix.dev10.englishaudiobiblecev.broadcast.TRACK_CHANGED".equals(action))
			{
			}
			else if ("com.dalvitix.dev10.englishaudiobiblecev.broadcast.ERROR".equals(action))
			{
				// Error messages replace the title text; a missing message changes nothing.
				url = intent.getStringExtra("com.dalvitix.dev10.englishaudiobiblecev.extra.ERROR_MESSAGE");
				if (url != null)
					setStatusText(url);
			}
		}
	}

	// ========
	// AudioCacheService
	// ========

	public class AudioCacheServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
		}
	}

	// ========
	// SetRingtoneService
	// ========

	public class SetRingtoneReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(final Context context, Intent intent)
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

	// ========
	// PlaylistManager
	// ========

	public class PlaylistManagerReceiver extends BroadcastReceiver
	{
		/**
		 * Installs playlists produced by the manager service. LOADED and EXPANDED replace the
		 * local playlist, keep the saved modes and sync the service; NOT_LOADED starts an
		 * expansion from resources.
		 */
		@Override
		public void onReceive(Context context, Intent intent)
		{
			boolean updateService;
			Playlist.RepeatMode repeatMode;
			Playlist.ShuffleMode shuffleMode;
			Playlist newPlaylist;

			String action = intent.getAction();

			if ("com.dalvitix.dev10.englishaudiobiblecev.Audio39417.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
			{
				// Computed before the playlist is replaced, so it compares the service's list with
				// the old local one: the service takes the new list when it had none or had the
				// same playlist.
				updateService = audioService != null
						&& (audioService.getPlaylist() == null
						|| audioService.getPlaylist().isSamePlaylist(playlist));
				repeatMode = getRepeatMode();
				shuffleMode = getShuffleMode();

				// The manager publishes its result as its current playlist; a null here leaves the
				// old one in place.
				newPlaylist = Audio39417_PlaylistManager.getCurrentPlaylist();
				if (newPlaylist != null)
				{
					playlist = newPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					syncServicePlaylist(playlist);

					refreshPlaylistView();

					updateShuffleIcon(getShuffleMode());
					updateRepeatIcon(getRepeatMode());

					// Only the LOADED path saves here; the expand request already asked the
					// service to save after expanding.
					savePlaylist();
					if (updateService)
					{
						audioService.setPlaylist(playlist);
						audioService.retryCount = 0;
					}
					updateServiceState();

					// updateServiceState may have stopped the blinker, so a paused service needs
					// it restarted.
					if (audioService != null && serviceHasOurPlaylist())
					{
						if (audioService.getState() == AudioService.PlaybackState.Paused)
						{
							if (blinker != null)
								blinker.start();
						}
					}
				}
			}
			else if ("com.dalvitix.dev10.englishaudiobiblecev.Audio39417.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
			{
				// A missing or unusable saved file falls back to expanding from the resource
				// arrays.
				expandPlaylist();
			}
			else if ("com.dalvitix.dev10.englishaudiobiblecev.Audio39417.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
			{
				// Same handover as LOADED, without the save but with the refresh animation
				// stopped.
				updateService = audioService != null
						&& (audioService.getPlaylist() == null
						|| audioService.getPlaylist().isSamePlaylist(playlist));
				repeatMode = getRepeatMode();
				shuffleMode = getShuffleMode();

				newPlaylist = Audio39417_PlaylistManager.getCurrentPlaylist();
				if (newPlaylist != null)
				{
					playlist = newPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					syncServicePlaylist(playlist);

					refreshPlaylistView();

					updateShuffleIcon(getShuffleMode());
					updateRepeatIcon(getRepeatMode());

					if (updateService)
					{
						audioService.setPlaylist(playlist);
						audioService.retryCount = 0;
					}
				}

				// Stops the animation even when no playlist came back.
				stopRefreshAnimation();
			}
			else if ("com.dalvitix.dev10.englishaudiobiblecev.Audio39417.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
			{
			}
			else if ("com.dalvitix.dev10.englishaudiobiblecev.Audio39417.PlaylistManager.broadcast.ERROR".equals(action))
			{
				String status = intent.getStringExtra("com.dalvitix.dev10.englishaudiobiblecev.PlaylistManager.extra.STATUS");
				if (status != null)
				{
					// Only ERROR_EXPANDING changes anything, by stopping the refresh animation;
					// valueOf throws for an unknown status.
					PlaylistStatus ps = PlaylistStatus.valueOf(status);
					switch (ps)
					{
					case ERROR_SAVING:
						break;
					case ERROR_EXPANDING:
						stopRefreshAnimation();

						break;
					case ERROR_LOADING:
						break;
					}
				}
			}
		}
	}

	// Hands a newly loaded playlist to the audio service, keeping the track it is on
	private void syncServicePlaylist(Playlist newPlaylist)
	{
		// Both callers assign playlist = newPlaylist first, so the matches check below compares
		// the service's list with the new one.
		if (audioService == null || newPlaylist == null)
			return;

		Playlist servicePlaylist = audioService.getPlaylist();
		if (servicePlaylist != null)
		{
			Playlist.checkState();

			// A service list that matches is handed over as is. Otherwise a list for a different
			// playlist is left alone, and for the same playlist the service's current item is
			// located in the new list.
			if (!servicePlaylist.matches(playlist))
			{
				if (!servicePlaylist.isSamePlaylist(newPlaylist))
					return;

				// Service has correct playlist, update index if track has changed
				int currentIndex = servicePlaylist.getCurrentIndex();
				// Example: the service's current item was at index 4 and sits at 6 in the new
				// list, so the new list's index becomes 6; lookup tries the item itself, then its
				// uri, and an item not found leaves the index unchanged.
				if (currentIndex == -1 || !AudioItem.areSame(servicePlaylist.getItem(currentIndex), audioService.getCurrentItem()))
				{
					AudioItem currentItem = audioService.getCurrentItem();
					if (currentItem != null)
					{
						currentIndex = newPlaylist.indexOf(currentItem);
						if (currentIndex == -1)
							currentIndex = newPlaylist.indexOfUri(currentItem.uri);
					}
					else
						currentIndex = -1;
				}
				if (newPlaylist.isValidIndex(currentIndex))
					newPlaylist.setCurrentIndex(currentIndex);
			}

			// The new list inherits the service's playback state, so the adapter shows the right
			// play or pause marker.
			newPlaylist.playerState = audioService.getState();
		}
		// Reached also when the service had no playlist at all.
		audioService.setPlaylist(newPlaylist);
		audioService.retryCount = 0;
	}

	private ServiceConnection playerConnection = new ServiceConnection()
	{
		// Grabs the service from the binder, refreshes the controls, and then reconciles
		// playlists: an empty service gets ours, and a service with the same playlist lends us its
		// instance. Pending auto-play runs last.
		@Override
		public void onServiceConnected(ComponentName name, IBinder service)
		{
			ServiceBinder binder = (ServiceBinder) service;
			// The service is reached through the binder's service reference, which only works for
			// an in-process binder.
			audioService = (AudioService) binder.service.get();

			serviceBound = true;

			updateServiceState();

			// A paused player shows a blinking time. The blinker is started here
			// because updateServiceState may have stopped it.
			if (audioService != null && serviceHasOurPlaylist()
					&& audioService.getState() == AudioService.PlaybackState.Paused)
			{
				if (blinker != null)
					blinker.start();
			}

			if (playlist != null && audioService != null)
			{
				Playlist serviceList = audioService.getPlaylist();

				// A service with no tracks gets this activity's playlist without starting
				// playback.
				if (serviceList == null || serviceList.size() == 0)
				{
					audioService.setPlaylist(playlist);
					audioService.retryCount = 0;
					audioService.setAutoPlay(false);
				}
				else
				{
					// Adopting the service's instance means later index changes made by either
					// side are seen by both.
					if (playlist.isSamePlaylist(serviceList))
					{
						playlist = serviceList;

						// Activity and audioService share the same, in-memory playlist
						audioService.retryCount = 0;
						audioService.setAutoPlay(false);

						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null)
							((PlaylistAdapter) adapter).setPlaylist(serviceList);
					}
				}

				// autoPlayTrack takes priority over playOnLoad; both are cleared once used.
				if (autoPlayTrack >= 0)
				{
					playTrack(autoPlayTrack);
					autoPlayTrack = -1;
					playOnLoad = false;
				}
				else if (playOnLoad)
				{
					playTrack(0);
					playOnLoad = false;
				}
			}

			updateShuffleIcon(getShuffleMode());
			updateRepeatIcon(getRepeatMode());
		}

		// Only the bound flag is cleared; audioService keeps its reference until onDestroy.
		@Override
		public void onServiceDisconnected(ComponentName name)
		{
			serviceBound = false;
		}
	};

	private ServiceConnection cacheConnection = new ServiceConnection()
	{
		// Stores the cache service, then merges the shared cache file before selecting this
		// activity's own file; the order matters because selectCacheFile picks the file used
		// afterwards.
		@Override
		public void onServiceConnected(ComponentName name, IBinder service)
		{
			ServiceBinder binder = (ServiceBinder) service;
			audioCacheService = (AudioCacheService) binder.service.get();

			cacheBound = true;

			audioCacheService.loadAndMerge("audio_cache.dat");
			audioCacheService.selectCacheFile("Audio39417_cache.dat");
		}

		@Override
		public void onServiceDisconnected(ComponentName name)
		{
			cacheBound = false;
			trackInfoLoader = null;
		}
	};

	private void loadPlaylist(long maxAgeMillis)
	{
		// The manager answers with PLAYLIST_LOADED or PLAYLIST_NOT_LOADED on the local broadcast
		// channel registered in onStart.
		Intent loadIntent = new Intent("com.dalvitix.dev10.englishaudiobiblecev.Audio39417.PlaylistManager.action.LOAD"
				, null
				, this
				, Audio39417_PlaylistManager.class);

		loadIntent.putExtra("com.dalvitix.dev10.englishaudiobiblecev.PlaylistManager.extra.FILENAME", "Audio39417_playlist.json");

		// The manager uses this age limit when it decides whether the saved file is used.
		loadIntent.putExtra("com.dalvitix.dev10.englishaudiobiblecev.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);

		startService(loadIntent);
	}

	/**
	 * Asks the manager service to write the current playlist to the JSON file.
	 */
	private void savePlaylist()
	{
		Intent saveIntent = new Intent("com.dalvitix.dev10.englishaudiobiblecev.Audio39417.PlaylistManager.action.SAVE"
				, null
				, this
				, Audio39417_PlaylistManager.class);

		saveIntent.putExtra("com.dalvitix.dev10.englishaudiobiblecev.PlaylistManager.extra.FILENAME", "Audio39417_playlist.json");

		// The playlist must be handed to the manager before the service starts, since the SAVE
		// intent itself carries only the filename.
		Audio39417_PlaylistManager.setCurrentPlaylist(playlist);

		startService(saveIntent);
	}

	/**
	 * Shows pause and hides play when playing is true and the service holds this playlist; in
	 * every other case it shows play and hides pause.
	 */
	private void setPlayButtonsVisible(boolean playing)
	{
		boolean state = playing;
		// Playback of another activity's playlist shows the play button here.
		if (state)
			state = serviceHasOurPlaylist();

		if (playButton == null)
			playButton = (ImageButton) findViewById(R.id.play);
		if (playButton != null)
		{
			if (state)
				playButton.setVisibility(View.GONE);
			else
				playButton.setVisibility(View.VISIBLE);
		}

		if (pauseButton == null)
			pauseButton = (ImageButton) findViewById(R.id.pause);
		if (pauseButton != null)
		{
			if (state)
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
	 * Re-finds the seek bar, then either mirrors the service (range, position, times, title,
	 * one-second poll and seek listener) or, when the service lacks this playlist, resets
	 * everything to 0:00 and no_track.
	 */
	private void updateServiceState()
	{
		// Looked up on every call because onStop drops the field; a layout without a seek bar
		// makes this a no-op.
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar == null)
			return;

		if (audioService != null && serviceHasOurPlaylist())
		{
			seekBar.setEnabled(true);
			if (audioService.hasTrack())
			{
				seekBar.setMax(audioService.getDuration());

				// Status text is refreshed only when the title view was dropped or the status is
				// empty or no_track, so error text set by a broadcast is kept.
				if ((titleView == null || statusText == null || statusText.equals(getString(R.string.no_track))))
					setStatusText(audioService.getNowPlayingText());

				int currentPosition = audioService.getCurrentPosition();
				// -1 from the service means no position, shown as 0:00; the same rule applies to
				// the duration below.
				if (currentPosition != -1)
				{
					seekBar.setProgress(currentPosition);
					showCurrentTime(TimeFormatter.format(currentPosition));
				}
				else
				{
					seekBar.setProgress(0);
					showCurrentTime("0:00");
				}

				int duration = audioService.getDuration();
				if (duration != -1)
				{
					showTotalTime(TimeFormatter.format(duration));
				}
				else
				{
					showTotalTime("0:00");
				}

				// Starts the poll only while playing; progressRunnable keeps rescheduling itself
				// from then on.
				if (audioService.isPlaying())
					seekBar.postDelayed(progressRunnable, 1000);
			}
			else
			{
				seekBar.setProgress(0);
			}

			// User drags seek the service only while it holds this playlist, but the shown time
			// follows the drag either way.
			seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
			{
				@Override
				public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
				{
					if (fromUser && audioService != null)
					{
						if (serviceHasOurPlaylist())
						{
							audioService.seekTo(progress);
						}

						showCurrentTime(TimeFormatter.format(progress));
					}
				}

				@Override
				public void onStartTrackingTouch(SeekBar seekBar)
				{
				}

				@Override
				public void onStopTrackingTouch(SeekBar seekBar)
				{
				}
			});

			setPlayButtonsVisible(audioService.isPlaying());
		}
		else
		{
			seekBar.setEnabled(false);
			seekBar.setProgress(0);
			setPlayButtonsVisible(false);

			showCurrentTime("0:00");
			showTotalTime("0:00");

			setStatusText(getString(R.string.no_track));

			startTimeBlink();

			RecyclerView.Adapter adapter = recyclerView.getAdapter();
			if (adapter != null)
				adapter.notifyDataSetChanged();
		}
	}

	/**
	 * Last text given to setStatusText, kept even when no title view exists so onSaveInstanceState
	 * can store it.
	 */
	private String statusText;
	/**
	 * Each tick flips the current-time view between visible and invisible; nothing happens until
	 * showCurrentTime has found that view.
	 */
	private BlinkTimer blinker = new BlinkTimer(new Runnable()
	{
		@Override
		public void run()
		{
			if (currentTimeView != null)
			{
				if (blinkState)
					currentTimeView.setVisibility(View.VISIBLE);
				else
					currentTimeView.setVisibility(View.INVISIBLE);

				blinkState = !blinkState;
			}
		}
	});

	/**
	 * Polls the service's position every 1000 ms while it plays, and stops rescheduling when
	 * playback stops or the service or seek bar reference is gone.
	 */
	private Runnable progressRunnable = new Runnable()
	{
		@Override
		public void run()
		{
			if (audioService != null)
			{
				if (seekBar != null)
				{
					int currentPosition = audioService.getCurrentPosition();
					if (currentPosition != -1)
					{
						seekBar.setProgress(currentPosition);
						showCurrentTime(TimeFormatter.format(currentPosition));
					}
					else
					{
						// SeekBar clamps the -1 to its minimum, so the bar sits at the start.
						seekBar.setProgress(currentPosition);
						showCurrentTime("0:00");
					}

					// Rescheduling on the seek bar ties each tick to the same view.
					if (audioService.isPlaying())
						seekBar.postDelayed(progressRunnable, 1000);

				}
			}
		}
	};

	/**
	 * SHUFFLE keeps the current drawable and uses the active tint; SEQUENTIAL and any other value
	 * show the shuffle icon in the inactive tint.
	 */
	private void updateShuffleIcon(Playlist.ShuffleMode mode)
	{
		ImageButton button = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (button == null)
			return;

		switch (mode)
		{
		case SEQUENTIAL:
			button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
			button.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
			break;
		// Shuffle on only changes the tint.
		case SHUFFLE:
			button.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
			break;
		default:
			button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
			button.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
			break;
		}
	}

	/**
	 * ONE_TRACK shows the repeat-one icon; ALL_TRACKS and OFF show the plain repeat icon, active
	 * and inactive respectively.
	 */
	private void updateRepeatIcon(Playlist.RepeatMode mode)
	{
		ImageView view = (ImageView) findViewById(R.id.indicator_repeat);
		if (view == null)
			return;

		switch (mode)
		{
		case OFF:
			view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
			view.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
			break;
		case ONE_TRACK:
			view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
			view.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
			break;
		case ALL_TRACKS:
			view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
			// The second setColorFilter replaces this one, so ALL_TRACKS ends in activeColor.
			view.setColorFilter(ThemeUtils.getAttributeColor(this, R.attr.colorPrimary));
			view.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
			break;
		default:
			view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
			view.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
			break;
		}
	}

	/**
	 * Ignores null or empty text.
	 */
	private void showToast(String msg)
	{
		if (msg == null || msg.length() == 0)
			return;

		// Built once with empty text; later calls only change the text and show it again.
		if (toast == null)
			toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);

		if (toast != null)
		{
			toast.setText(msg);
			toast.show();
		}
	}

	/**
	 * These two helpers look up their views lazily and keep them, skipping silently when the
	 * layout has no such view.
	 */
	private void showTotalTime(String text)
	{
		if (totalTimeView == null)
			totalTimeView = (TextView) findViewById(R.id.time_total);
		if (totalTimeView != null)
			totalTimeView.setText(text);
	}

	private void showCurrentTime(String text)
	{
		if (currentTimeView == null)
			currentTimeView = (TextView) findViewById(R.id.time_current);
		if (currentTimeView != null)
			currentTimeView.setText(text);
	}

	/**
	 * The text is stored before the view lookup so it survives a layout without a title view.
	 */
	private void setStatusText(String text)
	{
		statusText = text;

		if (titleView == null)
			titleView = (TextView) findViewById(R.id.track_title);
		if (titleView != null)
		{
			titleView.setText(text);
		}
	}

	/**
	 * Stops the blinker and leaves the current time visible; used for every state except Paused.
	 */
	private void startTimeBlink()
	{
		if (blinker == null || currentTimeView == null)
			return;

		blinker.stop();
		currentTimeView.setVisibility(View.VISIBLE);
	}

	// True when the cached file for the given path exists on disk
	private boolean isCachedFilePresent(String path)
	{
		// getFilePath turns the cache entry's file name into a path; an empty name or no cache
		// service counts as absent.
		return audioCacheService != null && path != null && path.length() > 0
				&& new File(audioCacheService.getFilePath(path)).exists();
	}

	/**
	 * Reconciles cache entries for each playlist row with what is on disk and what the service
	 * plays, then refreshes rows if anything changed. It runs in the background and reads
	 * everything through its activity field, which must be set before execute.
	 */
	final class CacheSyncTask extends AsyncTask
	{
		/**
		 * The background pass reads the playlist and both services through this reference.
		 */
		Audio39417 activity;

		@Override
		protected Object doInBackground(Object[] objects)
		{
			boolean changed = false;

			if (activity.playlist != null && activity.audioCacheService != null)
			{
				// pinEnabled governs whether cached files are kept flagged; queueEnabled governs
				// whether queued entries are downloaded here.
				boolean pinEnabled = CacheSettings.isCacheEnabled();
				boolean queueEnabled = CacheSettings.isAutoDownloadEnabled();

				// Check cache state for all items
				if (activity.audioService != null)
				{
					boolean matches = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());

					// When the service plays another playlist, an empty item is the comparison
					// target, so no row counts as the current track.
					AudioItem serviceItem = matches ? activity.audioService.getCurrentItem() : AudioItem.empty();

					int count = activity.playlist.size();
					for (int i = 0; i < count && !isCancelled(); i++)
					{
						AudioItem item = activity.playlist.getItem(i);
						if (item == null)
							continue;

						String key = item.uri;
						boolean isSameTrack = item.isSameAs(serviceItem);
						if (activity.audioCacheService.isKnown(key))
						{
							CacheItem cacheItem = activity.audioCacheService.getCacheItem(key);
							if (cacheItem.cached)
							{
								// A cached flag is dropped when caching is off or the file is
								// gone.
								if (!(pinEnabled && activity.isCachedFilePresent(cacheItem.fileName)))
								{
									activity.audioCacheService.setFlag(key, false);
									changed = true;
								}
							}
							else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
							{
								// A downloaded entry becomes cached if its file is present with
								// caching on, and otherwise is reset to NONE.
								if (pinEnabled && activity.isCachedFilePresent(cacheItem.fileName))
									activity.audioCacheService.setFlag(key, true);
								else
									activity.audioCacheService.setState(key, CacheItem.CacheState.NONE);
								changed = true;
							}

							CacheItem.CacheState currentState = cacheItem.state;

							// Queued entries start downloading when auto-download is on and the
							// item can be downloaded; entries marked PLAYING or STREAMING that are
							// not the service's current track become STOPPED.
							if (queueEnabled && currentState == CacheItem.CacheState.QUEUED)
							{
								// Queued item needs to be downloaded
								if (item.isDownloadable() && !item.type.isLiveStream())
								{
									activity.audioCacheService.downloadFile(item.uri);
								}
							}
							else if ((currentState == CacheItem.CacheState.PLAYING || currentState == CacheItem.CacheState.STREAMING)
									&& (!matches || !isSameTrack))
							{
								// State says its currently playing, but its not the service's current track
								activity.audioCacheService.setState(key, CacheItem.CacheState.STOPPED);
								changed = true;
							}
						}

						// The service's current track is marked STREAMING or PLAYING while it
						// plays and PAUSED while paused.
						if (matches && isSameTrack)
						{
							if (activity.audioService.isPlaying())
							{
								if (activity.audioService.isStreaming())
								{
									activity.audioCacheService.setState(key, CacheItem.CacheState.STREAMING);
								}
								else
								{
									activity.audioCacheService.setState(key, CacheItem.CacheState.PLAYING);
								}
							}
							else
							{
								// A current track that is neither playing nor paused is left as is
								// and does not count as a change.
								if (!activity.audioService.isPaused())
									continue;
								activity.audioCacheService.setState(key, CacheItem.CacheState.PAUSED);
							}
							changed = true;
						}
					}
				}
				else
				{
					// Without a service, only the cached and downloaded flags are reconciled; play
					// states are left untouched.
					int count = activity.playlist.size();
					for (int i = 0; i < count && !isCancelled(); i++)
					{
						AudioItem item = activity.playlist.getItem(i);
						if (item == null)
							continue;

						String key = item.uri;
						if (activity.audioCacheService.isKnown(key))
						{
							CacheItem cacheItem = activity.audioCacheService.getCacheItem(key);
							if (cacheItem.cached)
							{
								// A cached entry whose file is still present with caching on needs
								// nothing.
								if (pinEnabled && activity.isCachedFilePresent(cacheItem.fileName))
									continue;
								activity.audioCacheService.setFlag(key, false);
							}
							else
							{
								// Entries in any state other than DOWNLOADED are skipped.
								if (cacheItem.state != CacheItem.CacheState.DOWNLOADED)
									continue;
								if (pinEnabled && activity.isCachedFilePresent(cacheItem.fileName))
									activity.audioCacheService.setFlag(key, true);
								else
									activity.audioCacheService.setState(key, CacheItem.CacheState.NONE);
							}
							changed = true;
						}
					}
				}
			}
			else if (activity.playlist != null)
			{
				AudioCacheService service = activity.audioCacheService;
			}

			return changed;
		}

		@Override
		protected void onPostExecute(Object result)
		{
			// The background pass returns a Boolean, and rows are redrawn only if the task was not
			// cancelled and the recycler view still exists.
			boolean changed = (Boolean) result;
			if (!isCancelled() && changed && activity.recyclerView != null)
			{
				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
			}
		}

		@Override
		protected void onCancelled()
		{
		}
	}
}

/*
 * Runs an audio player screen that lists a playlist in a RecyclerView and drives a bound
 * AudioService by sending it start-service intents, then reflects the service's playback state
 * through local broadcasts. The playlist is either built at once from resource arrays or, when
 * those arrays make it expandable, loaded or expanded by Audio39407_PlaylistManager, whose results
 * arrive as broadcasts and are handed to the service by syncServicePlaylist. The shared state is
 * the playlist and audioService fields: onStart binds the service and registers the receivers, and
 * onStop saves the playlist, unbinds and unregisters them. Long-press menus lead to a track-info
 * flow (progress dialog 3, then info dialog 2), to setting a track as a system sound through a
 * chain of permission steps, to sharing and to cache actions. Shuffle and repeat modes are kept in
 * shared preferences, which win over the playlist's own values.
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
import android.content.res.AssetManager;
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

public class Audio39407
	extends AndromoActivity
	implements View.OnClickListener, PlaylistAdapter.ContextMenuCreator, PlaylistAdapter.ItemClickListener
{
	/**
	 * A single static helper serves every instance of this activity; isHelperEnabled only asks it
	 * with the key "none".
	 */
	private static AndromoActivity.ActivityHelper activityHelper = new AndromoActivity.ActivityHelper();

	@Override
	protected final boolean isHelperEnabled()
	{
		return activityHelper.isEnabled(this, "none");
	}

	@Override
	protected final String getActivityType()
	{
		return "Audio";
	}

	@Override
	public final String[] getActivityClasses()
	{
		return getResources().getStringArray(com.dalvitix.dev10.englishaudiobiblecev.R.array.activity_000_classes);
	}

	@Override
	protected final String getActivityTitle()
	{
		return getString(com.dalvitix.dev10.englishaudiobiblecev.R.string.Audio39407_activity_title);
	}

	@Override
	protected final void setContentLayout()
	{
		setContentView(com.dalvitix.dev10.englishaudiobiblecev.R.layout.audio_main);
	}

	/**
	 * Set only when the two-argument applyThemeColors receives a background other than -1;
	 * otherwise the controls keep their layout background.
	 */
	private int controlsBackgroundColor;
	/**
	 * The last text passed to setTrackTitle, kept even when the title view is missing. It is saved
	 * under "StatusText", and updateServiceState and AudioServiceReceiver compare it with the
	 * no_track string to decide whether to replace or clear the title.
	 */
	private String statusText;
	/**
	 * Passed to PlaybackLabels.getLabel to build the fallback share text when no item description
	 * is available.
	 */
	int nowPlayingIndex = -1;

	/**
	 * Set in onServiceConnected and cleared in onDestroy. Binding completes asynchronously, so
	 * every user of this field must handle null.
	 */
	private AudioService audioService;
	/**
	 * Set by cacheConnection. While audioCacheService is null, the cache actions in
	 * onContextItemSelected fall back to starting AudioCacheService with explicit intents.
	 */
	private boolean cacheBound;
	private AudioCacheService audioCacheService;
	/**
	 * Cancelled and dropped in onStop, so a reconciliation pass never outlives the visible
	 * activity.
	 */
	private CacheSyncTask cacheSyncTask;
	/**
	 * The three receivers are non-null only between onStart and onStop; the null checks in onStart
	 * keep them from being registered twice.
	 */
	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver setRingtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;
	private LocalBroadcastManager localBroadcastManager;

	/**
	 * Vertical scroll of the info dialog's scroll view. It is captured in onSaveInstanceState,
	 * reapplied in onPrepareDialog, and reset to 0 each time fresh info is shown.
	 */
	int trackInfoScrollY;
	/**
	 * The trackInfo strings are filled by fillTrackInfo and rendered by onPrepareDialog for dialog
	 * 2; a null or empty value hides that section's heading, line and text.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;

	/**
	 * Does not call super, so any base-class handling of the leave hint is skipped.
	 */
	@Override
	protected void onUserLeaveHint()
	{
	}

	/** The track that is currently being requested for track info, or null
	 * if not requesting track info. */
	AudioItem pendingItem;
	/** The AsyncTask that is fetching the track info, or null if not active. */
	TrackInfoTask trackInfoTask;

	/** URL of the last file for which 7.html came back empty, or was invalid. */
	volatile String lastInvalidInfoUrl;

	/**
	 * True when the playlist comes from the playlist manager rather than straight from resources.
	 * It decides whether onStop saves the list and onRestart reloads it, and it survives
	 * recreation through the bundle.
	 */
	private boolean playlistExpandable;
	private boolean startPlaybackPending;
	/**
	 * Set true in onRetainCustomNonConfigurationInstance and false again in onPause.
	 */
	private boolean configChanging;

	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;

	/**
	 * Non-null only after onCreateOptionsMenu kept the refresh item; showRefreshAction and
	 * hideRefreshAction need it to expand or collapse the action view.
	 */
	private MenuItem refreshMenuItem;
	/**
	 * Records a request to show refresh progress made before the menu existed; onCreateOptionsMenu
	 * replays it. It is saved in the bundle so the request survives rotation.
	 */
	private boolean startProgressWhenReady;
	/**
	 * Decides whether the refresh item stays in the options menu; it is set for expandable
	 * playlists.
	 */
	private boolean needRefreshAction;

	/**
	 * True while info dialog 2 is meant to be visible; the dialog's OK and cancel handlers clear
	 * it. While it is set, onCreate reloads the playlist with a max age of zero.
	 */
	boolean showingTrackInfo;

	/**
	 * The activity's own playlist. The manager's loaded or expanded list replaces it, and
	 * isPlayingCurrentPlaylist compares it with the service's playlist to decide whether service
	 * broadcasts concern this screen.
	 */
	private Playlist playlist;
	private TrackInfoTask trackInfoLoader;

	/**
	 * Looked up again in updateServiceState and nulled in onStop, which makes progressUpdater
	 * return without rescheduling.
	 */
	private SeekBar seekBar;

	/**
	 * These views are found lazily by the setter methods; playTrack nulls trackTitleView to force
	 * a fresh lookup and title refresh.
	 */
	private TextView timeCurrentView, timeTotalView, trackTitleView;
	private ImageButton playButton, pauseButton;
	private View trackInfoView;

	/**
	 * Together these remember which sound type (1 ringtone, 2 notification, 3 alarm) and which
	 * list position a request is for, across the explanation dialog, the system permission prompt
	 * and the write-settings screen. -1 means nothing is pending; every outcome resets both.
	 */
	private int pendingPermissionType = -1;
	private int pendingPermissionItem = -1;

	/**
	 * Refreshed from PodcastPreferences on every onStart.
	 */
	private PlayerType streamType = PlayerType.STREAM;

	/**
	 * One Toast is reused, so quickly toggling shuffle or repeat replaces the message instead of
	 * queuing several toasts.
	 */
	private Toast toast = null;

	/**
	 * These initial colours stay in effect until applyThemeColors finds a toolbar theme to derive
	 * colours from.
	 */
	private int primaryColor = -536870913;
	private int secondaryColor = -536870913;

	/**
	 * Builds the controls and list, restores saved state, then chooses how to obtain the playlist.
	 * Binding to the service is left to onStart.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		localBroadcastManager = LocalBroadcastManager.getInstance(this);

		setActivityTitle(com.dalvitix.dev10.englishaudiobiblecev.R.string.Audio39407_activity_title);

		// The controls come from a ViewStub. Setting the inflated id to NO_ID lets the inflated
		// root keep the id from its own layout, which applyThemeColors later looks up as
		// music_controls.
		ViewStub stub = (ViewStub) findViewById(com.dalvitix.dev10.englishaudiobiblecev.R.id.music_controls);
		if (stub != null)
		{
			stub.setLayoutResource(com.dalvitix.dev10.englishaudiobiblecev.R.layout.music_controls);
			stub.setInflatedId(View.NO_ID);
			View inflated = stub.inflate();
			if (inflated == null)
			{
				stub.setVisibility(View.GONE);
			}
		}

		// The activity is the click listener for every transport and mode button; onClick
		// dispatches on the view id, and each lookup tolerates a layout that lacks the button.
		if (playButton == null)
		{
			playButton = (ImageButton) findViewById(com.dalvitix.dev10.englishaudiobiblecev.R.id.play);
		}
		if (playButton != null)
		{
			playButton.setOnClickListener(this);
		}
		if (pauseButton == null)
		{
			pauseButton = (ImageButton) findViewById(com.dalvitix.dev10.englishaudiobiblecev.R.id.pause);
		}
		if (pauseButton != null)
		{
			pauseButton.setOnClickListener(this);
		}

		ImageButton button = (ImageButton) findViewById(com.dalvitix.dev10.englishaudiobiblecev.R.id.prev);
		if (button != null)
		{
			button.setOnClickListener(this);
		}

		button = (ImageButton) findViewById(com.dalvitix.dev10.englishaudiobiblecev.R.id.next);
		if (button != null)
		{
			button.setOnClickListener(this);
		}

		button = (ImageButton) findViewById(com.dalvitix.dev10.englishaudiobiblecev.R.id.indicator_shuffle);
		if (button != null)
		{
			button.setOnClickListener(this);
		}

		button = (ImageButton) findViewById(com.dalvitix.dev10.englishaudiobiblecev.R.id.indicator_repeat);
		if (button != null)
		{
			button.setOnClickListener(this);
		}

		// The recycler is used without a null check here and in later methods, so the layout must
		// contain it.
		recyclerView = (RecyclerView) findViewById(com.dalvitix.dev10.englishaudiobiblecev.R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		boolean playlistLoadRequired = false;
		// A non-null pending track-info item means a lookup was running when the activity was
		// destroyed, so the playlist must be reloaded fresh (playlistLoadRequired) before the item
		// can be resolved again.
		if (savedInstanceState != null)
		{
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			lastInvalidInfoUrl = savedInstanceState.getString("LastBad7Html");
			pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
			if (pendingItem != null)
			{
				playlistLoadRequired = true;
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
				// Restores the title through setTrackTitle, which also looks up the title view for
				// the first time.
				setTrackTitle(statusText);
			}
			startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		Intent startIntent = getIntent();
		// The auto-play index is read only on a fresh start, so rotating the screen does not
		// restart the track.
		if (startIntent != null && savedInstanceState == null)
		{
			autoPlayTrack = startIntent.getIntExtra("AutoPlayTrack", -1);
			startIntent.getBooleanExtra("fromNotification", false);
		}

		startPlaybackPending = false;

		// Three cases follow. If the manager is idle and the list is not expandable, the list is
		// built from resources now. If the manager is idle and the list is expandable, a load is
		// requested. If the manager is busy, no second request is made, and refresh progress is
		// shown only if it is expanding.
		if (!Audio39407_PlaylistManager.isLoadingOrExpanding(this))
		{
			playlistExpandable = Playlist.isExpandable(this, com.dalvitix.dev10.englishaudiobiblecev.R.array.Audio39407_track_types, com.dalvitix.dev10.englishaudiobiblecev.R.array.Audio39407_track_files);
			// When the list is expandable, loadPlaylist accepts a saved copy no older than
			// 24L*60*60*1000 = 86,400,000 ms (one day), or 0 while track info is shown or being
			// looked up, which forces a fresh copy.
			if (!playlistExpandable)
			{
				// The playlist is not expandable, so build it from the resources now.

				Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
				builder.path = "Audio39407/playlist_341947_214224_39407";
				// addTracks pairs the files, titles, descriptions and types arrays index by index;
				// the modes come from preferences so the new list matches the user's last choices.
				Playlist.PlaylistBuilder resourceBuilder = builder.addTracks(this, com.dalvitix.dev10.englishaudiobiblecev.R.array.Audio39407_track_files, com.dalvitix.dev10.englishaudiobiblecev.R.array.Audio39407_track_titles, com.dalvitix.dev10.englishaudiobiblecev.R.array.Audio39407_track_descriptions, com.dalvitix.dev10.englishaudiobiblecev.R.array.Audio39407_track_types);
				resourceBuilder.loadMode = Playlist.LoadMode.AUTOMATIC;
				resourceBuilder.shuffleMode = getShuffleMode();
				resourceBuilder.repeatMode = getRepeatMode();
				resourceBuilder.ownerClassName = getClass().getName();
				playlist = resourceBuilder.build();

				refreshList();
			}
			else
			{
				// Playlist is expandable.
				needRefreshAction = true;

				// Use a max age of zero while track info is shown or being looked up.
				loadPlaylist(showingTrackInfo || playlistLoadRequired ? 0L : 24L * 60L * 60L * 1000L);
			}
		}
		else
		{
			// PlaylistManager is busy loading or expanding.

			if (savedInstanceState == null)
			{
				// Only a fresh start recomputes these; after recreation the bundle values restored
				// above stand.
				playlistExpandable = Playlist.isExpandable(this, com.dalvitix.dev10.englishaudiobiblecev.R.array.Audio39407_track_types, com.dalvitix.dev10.englishaudiobiblecev.R.array.Audio39407_track_files);
				needRefreshAction = playlistExpandable;
			}

			// While an expansion is already running, the spinner is shown (or queued until the
			// menu exists) without starting another.
			if (Audio39407_PlaylistManager.isExpanding(this))
			{
				showRefreshAction();
			}
		}

		// Makes the volume keys adjust media volume on this screen.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		AdManager.loadBanner(this, (LinearLayout) findViewById(com.dalvitix.dev10.englishaudiobiblecev.R.id.contentAdLayout));

		Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null)
		{
			displayRotation = display.getRotation();
		}

		// -1 asks applyThemeColors to derive the primary colour from the toolbar theme.
		applyThemeColors(-1);
	}

	/**
	 * A primary of -1 means reading the foreground colour from the toolbar theme; if no theme
	 * attribute resolves, the previous primaryColor is kept. secondaryColor starts equal to
	 * primary and is replaced by the theme's secondary variant when a theme exists. Play, pause,
	 * previous, next and the text views get the primary tint; the shuffle and repeat indicators
	 * get the secondary tint, which updateShuffleIndicator and updateRepeatIndicator later swap
	 * for primary when a mode is active.
	 */
	private void applyThemeColors(int primary)
	{
		if (primary == -1)
		{
			int themeResId = ThemeUtils.getAttrResourceId(this, com.dalvitix.dev10.englishaudiobiblecev.R.attr.toolbar_theme);
			if (themeResId != 0)
			{
				primaryColor = ThemeUtils.getForegroundColor(ThemeUtils.getThemedContext(this, themeResId));
			}
		}
		else
		{
			primaryColor = primary;
		}
		secondaryColor = primaryColor;

		int themeResId = ThemeUtils.getAttrResourceId(this, com.dalvitix.dev10.englishaudiobiblecev.R.attr.toolbar_theme);
		if (themeResId != 0)
		{
			secondaryColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, themeResId), primaryColor);
		}

		ImageView imageView = (ImageView) findViewById(com.dalvitix.dev10.englishaudiobiblecev.R.id.play);
		if (imageView != null)
		{
			imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}

		imageView = (ImageView) findViewById(com.dalvitix.dev10.englishaudiobiblecev.R.id.pause);
		if (imageView != null)
		{
			imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}

		TextView textView = (TextView) findViewById(com.dalvitix.dev10.englishaudiobiblecev.R.id.track_title);
		if (textView != null)
		{
			textView.setTextColor(primaryColor);
		}

		textView = (TextView) findViewById(com.dalvitix.dev10.englishaudiobiblecev.R.id.time_current);
		if (textView != null)
		{
			textView.setTextColor(primaryColor);
		}

		imageView = (ImageView) findViewById(com.dalvitix.dev10.englishaudiobiblecev.R.id.prev);
		if (imageView != null)
		{
			imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}

		imageView = (ImageView) findViewById(com.dalvitix.dev10.englishaudiobiblecev.R.id.next);
		if (imageView != null)
		{
			imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}

		imageView = (ImageView) findViewById(com.dalvitix.dev10.englishaudiobiblecev.R.id.indicator_shuffle);
		if (imageView != null)
		{
			imageView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
		}

		imageView = (ImageView) findViewById(com.dalvitix.dev10.englishaudiobiblecev.R.id.indicator_repeat);
		if (imageView != null)
		{
			imageView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
		}

		textView = (TextView) findViewById(com.dalvitix.dev10.englishaudiobiblecev.R.id.time_total);
		if (textView != null)
		{
			textView.setTextColor(primaryColor);
		}
	}

	/**
	 * A background of -1 leaves the controls bar unchanged; the primary colour is always
	 * forwarded, and -1 there again means taking it from the theme.
	 */
	@Override
	protected final void applyThemeColors(int backgroundColor, int primaryColor)
	{
		if (backgroundColor != -1)
		{
			controlsBackgroundColor = backgroundColor;

			LinearLayout linearLayout = (LinearLayout) findViewById(com.dalvitix.dev10.englishaudiobiblecev.R.id.music_controls);
			if (linearLayout != null)
			{
				linearLayout.setBackgroundColor(controlsBackgroundColor);
			}
		}

		applyThemeColors(primaryColor);
	}

	/**
	 * Produces "audio_event": "Audio" lower-cased, followed by "_event".
	 */
	private static String getEventPrefix()
	{
		return "Audio".toLowerCase() + "_event";
	}

	private static boolean sharedPrefsDone = true;

	/**
	 * serviceBinding is set as soon as bindService is called, so a second onStart before the
	 * connection arrives does not bind again; onStop clears both flags after unbinding.
	 */
	private boolean serviceBound = false;
	private boolean serviceBinding = false;

	/**
	 * A list index from the launch intent. It is consumed once both the playlist and the service
	 * are available, in onServiceConnected or refreshList, and then reset to -1.
	 */
	private int autoPlayTrack = -1;

	/** Handler for anything to do in the Activity UI thread. */
	private final Handler handler = new Handler();

	/** Callbacks for anything to do with the AudioService. */
	private ServiceConnection playlistConnection = new ServiceConnection()
	{
		// Order matters: controls are synced first, then the service's playlist is reconciled with
		// ours, then any requested playback starts, and finally the mode indicators are redrawn.
		@Override
		public final void onServiceConnected(ComponentName service, IBinder binder)
		{
			audioService = (AudioService) ((ServiceBinder) binder).service.get();
			serviceBound = true;

			updateServiceState();

			// A service paused on this playlist makes the current-time view blink, the same as a
			// Paused broadcast would.
			if (audioService != null && isPlayingCurrentPlaylist())
			{
				if (audioService.getState() == AudioService.PlaybackState.Paused)
				{
					startBlinking();
				}
			}

			// If the service holds no playlist, it gets ours. If it holds the same playlist, this
			// activity adopts the service's instance so the adapter shows the service's current
			// index and state. A different playlist that is playing is left untouched.
			if (playlist != null && audioService != null)
			{
				Playlist tempPlaylist = audioService.getPlaylist();
				if (tempPlaylist == null || tempPlaylist.size() == 0)
				{
					audioService.setPlaylist(playlist);
					audioService.retryCount = 0;
					audioService.setAutoPlay(false);
				}
				else
				{
					if (playlist.isSamePlaylist(tempPlaylist))
					{
						playlist = tempPlaylist;
						audioService.retryCount = 0;
						audioService.setAutoPlay(false);

						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null)
						{
							((PlaylistAdapter) adapter).setPlaylist(tempPlaylist);
						}
					}
				}

				// An explicit auto-play index takes priority over a pending start, which would
				// otherwise begin at track 0; both are cleared once used.
				if (autoPlayTrack >= 0)
				{
					playTrack(autoPlayTrack);
					autoPlayTrack = -1;
					startPlaybackPending = false;
				}
				else if (startPlaybackPending)
				{
					playTrack(0);
					startPlaybackPending = false;
				}
			}

			updateModeIndicators();
		}

		// Only the bound flag is cleared; audioService keeps its reference until onDestroy.
		@Override
		public final void onServiceDisconnected(ComponentName service)
		{
			serviceBound = false;
		}
	};

	private ServiceConnection cacheConnection = new ServiceConnection()
	{
		// The shared cache index "audio_cache.dat" is loaded and merged before this screen's own
		// cache file is selected; the selection relies on the merged data being present.
		@Override
		public final void onServiceConnected(ComponentName service, IBinder binder)
		{
			audioCacheService = (AudioCacheService) ((ServiceBinder) binder).service.get();
			cacheBound = true;

			audioCacheService.loadAndMerge("audio_cache.dat");
			audioCacheService.selectCacheFile("Audio39407_cache.dat");
		}

		@Override
		public final void onServiceDisconnected(ComponentName service)
		{
			// A lost cache connection also drops trackInfoLoader.
			cacheBound = false;
			trackInfoLoader = null;
		}
	};

	private BlinkTimer titleBlinker = new BlinkTimer(new Runnable()
	{
		// Each tick shows or hides the current-time view and then flips titleBlinkOn, so the view
		// alternates between visible and invisible on successive ticks. startBlinking runs it
		// while paused and showNoTrackState stops it.
		@Override
		public final void run()
		{
			if (timeCurrentView != null)
			{
				if (titleBlinkOn)
				{
					timeCurrentView.setVisibility(View.VISIBLE);
				}
				else
				{
					timeCurrentView.setVisibility(View.INVISIBLE);
				}
				titleBlinkOn = !titleBlinkOn;
			}
		}
	});

	private boolean titleBlinkOn = false;

	private Runnable progressUpdater = new Runnable()
	{
		// Copies the service position into the seek bar and time label, then reposts itself after
		// 1000 ms only while the service is playing. A pause, or onStop nulling seekBar, ends the
		// cycle; updateServiceState starts it again.
		@Override
		public final void run()
		{
			if (audioService == null)
			{
				// have not connected to audio service yet.
				return;
			}

			if (seekBar == null)
			{
				return;
			}

			int position = audioService.getCurrentPosition();
			// A position of -1 from the service is shown as "0:00" instead of being formatted.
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
				seekBar.postDelayed(this, 1000);
			}
		}
	};

	/**
	 * Binds with the START action and player type 0, registers the three local receivers, then
	 * syncs the controls with whatever state is already known.
	 */
	@Override
	protected void onStart()
	{
		super.onStart();

		streamType = PodcastPreferences.getPlayerType(this);

		if (!serviceBound && !serviceBinding)
		{
			serviceBinding = true;
			Intent intent = new Intent("com.dalvitix.dev10.englishaudiobiblecev.audio.action.START", null,
				this, AudioService.class);
			intent.putExtra("com.dalvitix.dev10.englishaudiobiblecev.extra.PLAYER_TYPE", 0);
			bindService(intent, playlistConnection, BIND_AUTO_CREATE);
		}

		if (audioServiceReceiver == null)
		{
			// The filter covers all five service broadcasts; AudioServiceReceiver then drops any
			// that arrive while the service plays a different playlist.
			IntentFilter filter = new IntentFilter("com.dalvitix.dev10.englishaudiobiblecev.broadcast.STATE_CHANGED");
			filter.addAction("com.dalvitix.dev10.englishaudiobiblecev.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.dalvitix.dev10.englishaudiobiblecev.broadcast.POSITION_CHANGED");
			filter.addAction("com.dalvitix.dev10.englishaudiobiblecev.broadcast.TRACK_CHANGED");
			filter.addAction("com.dalvitix.dev10.englishaudiobiblecev.broadcast.ERROR");
			filter.addCategory("android.intent.category.DEFAULT");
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
			filter.addCategory("android.intent.category.DEFAULT");
			setRingtoneReceiver = new SetRingtoneReceiver();
			if (setRingtoneReceiver != null)
			{
				localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
			}
		}

		if (playlistManagerReceiver == null)
		{
			// The manager's load, save, expand and error outcomes for this screen all arrive
			// through this receiver.
			IntentFilter filter = new IntentFilter("com.dalvitix.dev10.englishaudiobiblecev.Audio39407.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.dalvitix.dev10.englishaudiobiblecev.Audio39407.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.dalvitix.dev10.englishaudiobiblecev.Audio39407.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.dalvitix.dev10.englishaudiobiblecev.Audio39407.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.dalvitix.dev10.englishaudiobiblecev.Audio39407.PlaylistManager.broadcast.ERROR");
			filter.addCategory("android.intent.category.DEFAULT");
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null)
			{
				localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
			}
		}

		updateServiceState();
	}

	/**
	 * Applies only to expandable playlists. An EXPANDED status from the manager triggers a new
	 * expansion, and a SAVED status triggers a reload that accepts a saved copy up to one day old.
	 */
	@Override
	protected void onRestart()
	{
		super.onRestart();

		if (playlistExpandable)
		{
			AdManager.refresh();
			PlaylistStatus status = Audio39407_PlaylistManager.getStatus(this);
			if (status == PlaylistStatus.EXPANDED)
			{
				expandPlaylist();
				return;
			}
			if (status == PlaylistStatus.SAVED)
			{
				loadPlaylist(24L * 60L * 60L * 1000L);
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
	 * Stores the scroll position and track state on every pause, not only when leaving the screen.
	 */
	@Override
	protected void onPause()
	{
		super.onPause();
		savePlaylistPosition();
		configChanging = false;
	}

	@Override
	public final void refreshAds()
	{
		super.refreshAds();
		AdManager.loadBanner(this, (LinearLayout) findViewById(com.dalvitix.dev10.englishaudiobiblecev.R.id.contentAdLayout));
	}

	/**
	 * Saves the playlist unless the manager is already saving or expanding, cancels cache
	 * reconciliation, unbinds the service and unregisters all three receivers.
	 */
	@Override
	protected void onStop()
	{
		super.onStop();

		if (playlistExpandable && !Audio39407_PlaylistManager.isSavingOrExpanding(this))
		{
			savePlaylist();
		}

		if (cacheSyncTask != null)
		{
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}

		if (serviceBound)
		{
			unbindService(playlistConnection);
			serviceBound = false;
			serviceBinding = false;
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

		// Nulling seekBar stops progressUpdater on its next run; nulling trackTitleView forces a
		// fresh lookup after the activity is started again.
		trackTitleView = null;
		seekBar = null;
		hideRefreshAction();
	}

	/**
	 * A running track-info lookup is cancelled before teardown so its callback finds no pending
	 * item.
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
		// Marks the teardown as a configuration change; onPause clears the flag again.
		configChanging = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * The scroll offset is read from the live dialog only while track info is showing; otherwise
	 * no offset is written and onCreate restores 0.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);

		if (pendingItem != null)
		{
			outState.putParcelable("GettingTrackInfo", pendingItem);
		}
		outState.putString("LastBad7Html", lastInvalidInfoUrl);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

		if (showingTrackInfo && trackInfoView != null)
		{
			View scrollView = trackInfoView.findViewById(com.dalvitix.dev10.englishaudiobiblecev.R.id.scrollview);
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
	 * Builds an empty playlist carrying the same path, modes and owner, and hands it to the
	 * manager as its current playlist. It then sends the resource array ids the manager expands
	 * into that list, with SAVE_AFTER_EXPANDING so the result is also written to the JSON file.
	 * The outcome returns as PLAYLIST_EXPANDED or ERROR, and refresh progress is shown meanwhile.
	 */
	private void expandPlaylist()
	{
		Intent intent = new Intent("com.dalvitix.dev10.englishaudiobiblecev.Audio39407.PlaylistManager.action.EXPAND", null,
			getApplicationContext(), Audio39407_PlaylistManager.class);

		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
		builder.path = "Audio39407/playlist_341947_214224_39407";
		builder.loadMode = Playlist.LoadMode.AUTOMATIC;
		builder.shuffleMode = getShuffleMode();
		builder.repeatMode = getRepeatMode();
		builder.ownerClassName = getClass().getName();
		Playlist tempPlaylist = builder.build();

		Audio39407_PlaylistManager.setCurrentPlaylist(tempPlaylist);

		intent.putExtra("com.dalvitix.dev10.englishaudiobiblecev.PlaylistManager.extra.FILES_RES_ID",
			com.dalvitix.dev10.englishaudiobiblecev.R.array.Audio39407_track_files);
		intent.putExtra("com.dalvitix.dev10.englishaudiobiblecev.PlaylistManager.extra.TITLES_RES_ID",
			com.dalvitix.dev10.englishaudiobiblecev.R.array.Audio39407_track_titles);
		intent.putExtra("com.dalvitix.dev10.englishaudiobiblecev.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
			com.dalvitix.dev10.englishaudiobiblecev.R.array.Audio39407_track_descriptions);
		intent.putExtra("com.dalvitix.dev10.englishaudiobiblecev.PlaylistManager.extra.TRACK_TYPES_RES_ID",
			com.dalvitix.dev10.englishaudiobiblecev.R.array.Audio39407_track_types);

		intent.putExtra("com.dalvitix.dev10.englishaudiobiblecev.PlaylistManager.extra.FILENAME", "Audio39407_playlist.json");
		intent.putExtra("com.dalvitix.dev10.englishaudiobiblecev.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);

		showRefreshAction();
	}

	/**
	 * Creates the adapter on the first call and swaps the playlist into it afterwards, then
	 * scrolls to the saved "listIndex" (default 0). After that, it starts any auto-play request
	 * once the service is known.
	 */
	private void refreshList()
	{
		if (recyclerView == null)
		{
			return;
		}

		RecyclerView.Adapter adapter = recyclerView.getAdapter();
		if (adapter == null)
		{
			adapter = new PlaylistAdapter(this, this, this, playlist, com.dalvitix.dev10.englishaudiobiblecev.R.layout.audio_list_row_audio39407);
			recyclerView.setAdapter(adapter);
		}
		else
		{
			PlaylistAdapter pAdapter = (PlaylistAdapter) recyclerView.getAdapter();
			if (pAdapter != null)
			{
				pAdapter.setPlaylist(playlist);
			}

		}

		SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		if (prefs != null)
		{
			int pos = prefs.getInt("listIndex", 0);

			if (layoutManager != null)
			{
				layoutManager.scrollToPosition(pos);
			}
		}

		if (playlist != null && audioService != null)
		{
			if (autoPlayTrack >= 0)
			{
				Playlist tempPlaylist = audioService.getPlaylist();
				boolean sameList = playlist.isSamePlaylist(tempPlaylist);
				// Playback starts only if the service is stopped, or paused on a different
				// playlist. For example, with the service paused on this same list and
				// autoPlayTrack 3, nothing plays and the index is still reset to -1, so the user's
				// paused track is not restarted.
				if (audioService.isStopped() || (audioService.isPaused() && !sameList))
				{
					playTrack(autoPlayTrack);
				}
				autoPlayTrack = -1;
			}
			else
			{
				if (!startPlaybackPending)
				{
					// With no auto-play index and no pending start there is nothing more to do.
					return;
				}

				Playlist tempPlaylist = audioService.getPlaylist();
				boolean sameList = playlist.isSamePlaylist(tempPlaylist);
				if (audioService.isStopped() || (audioService.isPaused() && !sameList))
				{
					playTrack(0);
				}
			}

			startPlaybackPending = false;
		}
	}

	@Override
	public final void onItemClick(int position)
	{
		// Negative positions, such as RecyclerView.NO_POSITION, are ignored.
		if (position < 0)
		{
			return;
		}

		playTrack(position);

		String eventPrefix = Audio39407.getEventPrefix();
		String activityTitle = getString(com.dalvitix.dev10.englishaudiobiblecev.R.string.Audio39407_activity_title);
		Analytics.logEvent("Audio", "Play", "Audio39407");
	}

	/**
	 * The playlist index is set first, so the service receives the list already pointing at the
	 * chosen track. If the adapter has no item at that position, or the service is not yet bound,
	 * the method returns after only moving the index. Otherwise the service gets the list with
	 * retries reset, and a play intent carrying TRACK_INDEX is started; the same intent is used to
	 * bind when no binding exists.
	 */
	private void playTrack(int position)
	{
		if (playlist != null)
		{
			playlist.setCurrentIndex(position);
		}

		RecyclerView.Adapter adapter = recyclerView.getAdapter();
		AudioItem item = null;
		if (adapter != null)
		{
			item = (AudioItem) ((PlaylistAdapter) adapter).getItem(position);
		}
		if (item == null)
		{
			return;
		}

		if (audioService == null)
		{
			return;
		}

		audioService.setPlaylist(playlist);
		audioService.retryCount = 0;
		audioService.setAutoPlay(false);

		Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
		intent.putExtra("com.dalvitix.dev10.englishaudiobiblecev.extra.TRACK_INDEX", position);
		startService(intent);

		// Force the title view to be looked up again.
		trackTitleView = null;

		if (!serviceBound)
		{
			serviceBinding = true;
			bindService(intent, playlistConnection, BIND_AUTO_CREATE);
		}
		else
		{
			updateServiceState();
		}
	}

	/**
	 * A named preferences file holds the shuffle and repeat modes. The list scroll position and
	 * player state go to this activity's own getPreferences file instead.
	 */
	private SharedPreferences getPrefs()
	{
		SharedPreferences prefs = getSharedPreferences("com.dalvitix.dev10.englishaudiobiblecev.AudioActivity", MODE_PRIVATE);
		return prefs;
	}

	/**
	 * Applies the mode to the service and to the playlist, redraws the indicator, persists the
	 * mode name with a synchronous commit, and shows a toast only when a non-empty message is
	 * given.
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
		{
			showToast(toastMessage);
		}
	}

	/**
	 * Shuffling reorders our playlist first. The service's list is shuffled only if its order
	 * differs from ours, so a list that already matches the freshly shuffled order is not shuffled
	 * a second time.
	 */
	private void setShuffleMode(Playlist.ShuffleMode shuffle, String toastMessage)
	{
		if (playlist != null)
		{
			playlist.shuffleMode = shuffle;

			if (shuffle == Playlist.ShuffleMode.SHUFFLE)
			{
				playlist.shuffle();
			}
		}

		Playlist tempPlaylist = null;
		if (audioService != null)
		{
			tempPlaylist = audioService.getPlaylist();
		}

		if (tempPlaylist != null)
		{
			tempPlaylist.shuffleMode = shuffle;

			if (shuffle == Playlist.ShuffleMode.SHUFFLE)
			{
				if (playlist == null || !tempPlaylist.hasSameOrder(playlist))
				{
					tempPlaylist.shuffle();
				}
			}
		}

		updateShuffleIndicator(shuffle);

		SharedPreferences prefs = getPrefs();
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				editor.putString("PLAYLIST_MODE", shuffle.name());
				editor.commit();
			}
		}

		if (toastMessage != null && toastMessage.length() > 0)
		{
			showToast(toastMessage);
		}
	}

	/**
	 * The stored preference wins and defaults to OFF. The playlist, service and OFF fallbacks are
	 * reached only if getPrefs returns null.
	 */
	private Playlist.RepeatMode getRepeatMode()
	{
		Playlist.RepeatMode mode = null;
		SharedPreferences prefs = getPrefs();
		if (prefs != null)
		{
			mode = Playlist.RepeatMode.valueOf(
				prefs.getString("REPEAT_MODE",
					Playlist.RepeatMode.OFF.name()));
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
	 * Same precedence as getRepeatMode: the stored preference, defaulting to SEQUENTIAL, comes
	 * before the playlist or service values.
	 */
	private Playlist.ShuffleMode getShuffleMode()
	{
		Playlist.ShuffleMode mode = null;
		SharedPreferences prefs = getPrefs();
		if (prefs != null)
		{
			mode = Playlist.ShuffleMode.valueOf(
				prefs.getString("PLAYLIST_MODE",
					Playlist.ShuffleMode.SEQUENTIAL.name()));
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
	 * Stores the first fully visible row; NO_POSITION, for example an empty list, is stored as 0.
	 * When a playlist exists, its player state name and current index are stored too.
	 */
	private void savePlaylistPosition()
	{
		if (layoutManager == null)
		{
			return;
		}

		int first = layoutManager.findFirstCompletelyVisibleItemPosition();
		if (first == RecyclerView.NO_POSITION)
		{
			first = 0;
		}

		SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				editor.putInt("listIndex", first);

				if (playlist != null)
				{
					editor.putString("playerState",
						playlist.playerState.name());
					editor.putInt("currentTrack", playlist.getCurrentIndex());
				}

				editor.commit();
			}
		}
	}

	/**
	 * The share item is pinned to the action bar when enabled and removed otherwise. The refresh
	 * item is kept only when needRefreshAction is set, and a progress request made before the menu
	 * existed is replayed now that refreshMenuItem is known.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(com.dalvitix.dev10.englishaudiobiblecev.R.menu.audio_list_options_menu, menu);

		if (shareMenuEnabled)
		{
			MenuItem shareItem = menu.findItem(com.dalvitix.dev10.englishaudiobiblecev.R.id.share);
			if (shareItem != null)
			{
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (shareItem != null)
				{
					shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareItem.setIcon(com.dalvitix.dev10.englishaudiobiblecev.R.drawable.ic_share_black_24dp);
				}
			}
		}
		else
		{
			menu.removeItem(com.dalvitix.dev10.englishaudiobiblecev.R.id.share);
		}

		if (needRefreshAction)
		{
			refreshMenuItem = menu.findItem(com.dalvitix.dev10.englishaudiobiblecev.R.id.refresh);
			if (startProgressWhenReady)
			{
				showRefreshAction();
			}
		}
		else
		{
			refreshMenuItem = null;
			menu.removeItem(com.dalvitix.dev10.englishaudiobiblecev.R.id.refresh);
		}

		return super.createOptionsMenu(inflater, menu);
	}

	/**
	 * Runs before each display of the menu, so the checked shuffle and repeat entries always match
	 * the stored modes.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		MenuItem item = menu.findItem(com.dalvitix.dev10.englishaudiobiblecev.R.id.shuffle_mode);
		if (item != null)
		{
			SubMenu subMenu = item.getSubMenu();
			if (subMenu != null)
			{
				MenuItem itemSelected = subMenu.findItem(
					getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ?
						com.dalvitix.dev10.englishaudiobiblecev.R.id.shuffle_mode_off : com.dalvitix.dev10.englishaudiobiblecev.R.id.shuffle_mode_on);
				if (itemSelected != null)
				{
					itemSelected.setChecked(true);
				}
			}
		}

		item = menu.findItem(com.dalvitix.dev10.englishaudiobiblecev.R.id.repeat_mode);
		if (item != null)
		{
			SubMenu subMenu = item.getSubMenu();
			if (subMenu != null)
			{
				int itemId = com.dalvitix.dev10.englishaudiobiblecev.R.id.repeat_mode_off;
				switch (getRepeatMode())
				{
					case OFF:
						itemId = com.dalvitix.dev10.englishaudiobiblecev.R.id.repeat_mode_off;
						break;
					case ONE_TRACK:
						itemId = com.dalvitix.dev10.englishaudiobiblecev.R.id.repeat_mode_single;
						break;
					case ALL_TRACKS:
						itemId = com.dalvitix.dev10.englishaudiobiblecev.R.id.repeat_mode_all;
						break;
				}
				MenuItem itemSelected = subMenu.findItem(itemId);
				if (itemSelected != null)
				{
					itemSelected.setChecked(true);
				}
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		boolean handled = false;

		switch (item.getItemId())
		{
			// The scroll position is saved before the expansion so the list can return to it when
			// refreshList runs on the result.
			case com.dalvitix.dev10.englishaudiobiblecev.R.id.refresh:
			{
				savePlaylistPosition();
				expandPlaylist();

				String eventPrefix = Audio39407.getEventPrefix();
				String activityTitle = getString(com.dalvitix.dev10.englishaudiobiblecev.R.string.Audio39407_activity_title);
				Analytics.logEvent("Audio", "Refresh", "Audio39407");
				Analytics.logDetail("Audio", "Refresh", null);

				handled = true;
			}
			break;

			case com.dalvitix.dev10.englishaudiobiblecev.R.id.goto_current_track:
			{
				// isPlayingCurrentPlaylist returns true only with a bound service, so the service
				// is non-null in the rest of the condition.
				if (isPlayingCurrentPlaylist() && audioService.getPlaylist().getCurrentIndex() != -1)
				{
					layoutManager.scrollToPosition(audioService.getPlaylist().getCurrentIndex());
				}
				else
				{
					Toast.makeText(this, com.dalvitix.dev10.englishaudiobiblecev.R.string.no_current_track, Toast.LENGTH_LONG).show();
				}
				handled = true;
			}
			break;

			case com.dalvitix.dev10.englishaudiobiblecev.R.id.share:
			{
				// Prefers what the service is playing: its now-playing text, unless that is the
				// no_track string, followed by the item's URI if it can be shared. Without a
				// track, the playlist's current item is described instead.
				String message = "";
				if (audioService != null && audioService.hasTrack())
				{
					// If something is currently playing, use it.

					String track = audioService.getNowPlayingText();
					if (track != null && track.length() > 0 &&
						!track.equals(getString(com.dalvitix.dev10.englishaudiobiblecev.R.string.no_track)))
					{
						message = getString(com.dalvitix.dev10.englishaudiobiblecev.R.string.listening_to, track);
					}

					AudioItem item2 = audioService.getCurrentItem();
					if (item2 != null && item2.hasShareableUri())
					{
						if (message.length() > 0)
						{
							message += " ";
						}
						message += item2.uri;
					}
				}
				else
				{
					// Currently not playing anything,
					// use current playlist track.
					AudioItem item2 = null;
					if (playlist != null && playlist.getCurrentIndex() != -1)
					{
						item2 = playlist.getCurrentItem();
						message = describeItem(item2);
					}
				}

				// An empty message falls back to the playback label for nowPlayingIndex wrapped in
				// the listening_to format.
				if (message.length() == 0)
				{
					// Fall back to the default label.
					message = PlaybackLabels.getLabel(this,
						nowPlayingIndex);
					message = getString(com.dalvitix.dev10.englishaudiobiblecev.R.string.listening_to, message);
				}

				Intent intent = new Intent(Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(Intent.EXTRA_TEXT, message);
				startActivity(intent);

				handled = true;
			}
			break;

			// The shuffle cases leave handled false, so the base class also receives the item; the
			// repeat cases count as handled only when a playlist exists.
			case com.dalvitix.dev10.englishaudiobiblecev.R.id.shuffle_mode_off:
			{
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
			}
			break;

			case com.dalvitix.dev10.englishaudiobiblecev.R.id.shuffle_mode_on:
			{
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
			}
			break;

			case com.dalvitix.dev10.englishaudiobiblecev.R.id.repeat_mode_off:
			{
				if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					handled = true;
				}
			}
			break;

			case com.dalvitix.dev10.englishaudiobiblecev.R.id.repeat_mode_single:
			{
				if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					handled = true;
				}
			}
			break;

			case com.dalvitix.dev10.englishaudiobiblecev.R.id.repeat_mode_all:
			{
				if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					handled = true;
				}
			}
			break;

			case com.dalvitix.dev10.englishaudiobiblecev.R.id.stop:
			{
				if (audioService != null)
				{
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
				}
				handled = true;
			}
			break;
		}

		return handled || super.onOptionsItemSelected(item);
	}

	/** is the current playlist the one set on the AudioService? */
	private boolean isPlayingCurrentPlaylist()
	{
		// False whenever the service is unbound or no playlist exists yet, so callers may use
		// audioService after a true result.
		return (audioService == null) || (playlist == null) ? false : playlist.isSamePlaylist(audioService.getPlaylist());
	}

	/** Fills in the context menu for a long-pressed list item.
	 *
	 * @param menu the context menu to fill in.
	 * @param position the List index of the long-pressed item.
	 */
	@Override
	public final void onCreateItemContextMenu(ContextMenu menu, int position)
	{
		// The group id encodes the action and the item id carries the list position;
		// onContextItemSelected reads both back. The track-info entry appears only for an existing
		// item, the ringtone entry only on a device with telephony, and the other entries follow
		// their enable flags.
		if (playlist == null || !playlist.isValidIndex(position))
		{
			return;
		}

		AudioItem item = playlist.getItem(position);
		if (item != null)
		{
			menu.setHeaderTitle(item.title);

			menu.add(6, position, 0,
				com.dalvitix.dev10.englishaudiobiblecev.R.string.audio_context_menu_track_info);
		}
		else
		{
			menu.setHeaderTitle(com.dalvitix.dev10.englishaudiobiblecev.R.string.audio_context_menu_title);
		}

		if (ringtoneEnabled && isPhone())
		{
			menu.add(1, position, 0,
				com.dalvitix.dev10.englishaudiobiblecev.R.string.audio_context_menu_ringtone);
		}
		if (notificationSoundEnabled)
		{
			menu.add(2, position, 0,
				com.dalvitix.dev10.englishaudiobiblecev.R.string.audio_context_menu_notification_sound);
		}
		if (alarmSoundEnabled)
		{
			menu.add(3, position, 0,
				com.dalvitix.dev10.englishaudiobiblecev.R.string.audio_context_menu_alarm_sound);
		}
		if (shareEnabled)
		{
			menu.add(4, position, 0,
					com.dalvitix.dev10.englishaudiobiblecev.R.string.audio_context_menu_share);
		}
	}

	@Override
	public boolean onContextItemSelected(android.view.MenuItem item)
	{
		Intent intent = null;

		// The menu item id is the list position; -1 goes straight to the base class.
		int position = item.getItemId();
		if (position == -1)
		{
			return super.onContextItemSelected(item);
		}

		switch (item.getGroupId())
		{
			case 6:
			{
				// track info
				if (playlist != null)
				{
					AudioItem audioItem = playlist.getItem(position);
					if (audioItem != null)
					{
						audioItem.type.isLiveStream();

						// Storing the item before showing dialog 3 is required: onPrepareDialog
						// reads pendingItem to start the lookup.
						pendingItem = audioItem;
						showDialog(3);
					}
				}
			}
			break;

			case 1:
			{
				if (ringtoneEnabled)
				{
					// Setting a system sound takes two gates. Without write-settings access the
					// settings screen is requested first; onActivityResult then resumes with the
					// storage-permission step.
					if (canWriteSettings())
					{
						requestRingtonePermission(1, position);
					}
					else
					{
						requestSettingsPermission(1, position);
					}
				}
			}
			break;

			case 2:
			{
				if (notificationSoundEnabled)
				{
					if (canWriteSettings())
					{
						requestRingtonePermission(2, position);
					}
					else
					{
						requestSettingsPermission(2, position);
					}
				}
			}
			break;

			case 3:
			{
				if (alarmSoundEnabled)
				{
					if (canWriteSettings())
					{
						requestRingtonePermission(3, position);
					}
					else
					{
						requestSettingsPermission(3, position);
					}
				}
			}
			break;

			case 4:
			{
				if (shareEnabled)
				{
					if (playlist != null)
					{
						AudioItem item2 = playlist.getItem(position);
						if (item2 != null)
						{
							String message = describeItem(item2);
							if (message.length() == 0)
							{
								message = PlaybackLabels.getLabel(this, nowPlayingIndex);
								message = getString(com.dalvitix.dev10.englishaudiobiblecev.R.string.listening_to, message);
							}

							intent = new Intent(Intent.ACTION_SEND);
							intent.setType("text/plain");
							intent.putExtra(Intent.EXTRA_TEXT, message);
						}
						else
						{
							Toast.makeText(this, com.dalvitix.dev10.englishaudiobiblecev.R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
						}
					}
					else
					{
						Toast.makeText(this, com.dalvitix.dev10.englishaudiobiblecev.R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}

					if (intent != null)
					{
						startActivity(intent);
					}
				}
			}
			break;

			// Builds a PendingIntent that makes AudioService play this position once the cache
			// service finishes downloading. It carries the playlist id, the manager prefix, the
			// title if non-empty, and a nested PendingIntent that reloads the playlist file. Each
			// PendingIntent gets its own IdGenerator request code, so they are not merged with
			// earlier ones.
			case 11:
			{
				// cache and play
				if (playlist != null)
				{
					AudioItem audioItem = playlist.getItem(position);
					if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream())
					{
						int taskToken = IdGenerator.next();
						Playlist currentPlaylist = playlist;
						String title = audioItem.title;
						Intent playIntent = new Intent("com.dalvitix.dev10.englishaudiobiblecev.audio.action.PLAY",
							null, this, AudioService.class);
						playIntent.putExtra("com.dalvitix.dev10.englishaudiobiblecev.extra.TRACK_INDEX", position);
						playIntent.putExtra("com.dalvitix.dev10.englishaudiobiblecev.extra.PLAYER_TYPE", 0);
						if (currentPlaylist != null)
						{
							playIntent.putExtra("com.dalvitix.dev10.englishaudiobiblecev.extra.PLAYLIST_ID",
								currentPlaylist.id);
						}
						playIntent.putExtra("com.dalvitix.dev10.englishaudiobiblecev.extra.PLAYLIST_MANAGER_PREFIX",
							Audio39407_PlaylistManager.getActionPrefix());
						if (title != null && !title.isEmpty())
						{
							playIntent.putExtra("com.dalvitix.dev10.englishaudiobiblecev.extra.TITLE", title);
						}
						Intent loadIntent = Audio39407_PlaylistManager.createLoadIntent(this, "Audio39407_playlist.json");
						playIntent.putExtra("com.dalvitix.dev10.englishaudiobiblecev.extra.PLAYLIST_LOAD_INTENT",
							PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));

						PendingIntent intent2 = PendingIntent.getService(
							this, taskToken, playIntent, 0);
						if (intent2 != null)
						{
							// While the cache service is not bound, the same download is requested
							// by starting AudioCacheService with an intent carrying the URI and
							// the auto-play PendingIntent.
							if (audioCacheService != null)
							{
								audioCacheService.downloadFile(audioItem.uri, false, true, intent2);
							}
							else
							{
								intent = new Intent("com.dalvitix.dev10.englishaudiobiblecev.AudioCache.action.DOWNLOAD", null,
									getApplicationContext(), AudioCacheService.class);
								intent.putExtra(
									"com.dalvitix.dev10.englishaudiobiblecev.extra.FROM_URI",
									audioItem.uri);
								intent.putExtra(
									"com.dalvitix.dev10.englishaudiobiblecev.extra.AUTOPLAY",
									true);
								intent.putExtra(
									"com.dalvitix.dev10.englishaudiobiblecev.extra.AUTOPLAY_INTENT",
									intent2);
								startService(intent);
							}

							String eventPrefix = Audio39407.getEventPrefix();
							String activityTitle = getString(com.dalvitix.dev10.englishaudiobiblecev.R.string.Audio39407_activity_title);
							Analytics.logEvent("Audio", "Play", "Audio39407");
						}
						else
						{
							Toast.makeText(this, com.dalvitix.dev10.englishaudiobiblecev.R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
						}
					}
				}
			}
			break;

			// Queues a download without playback. Live streams and items that are not downloadable
			// are skipped.
			case 12:
			{
				// cache queue
				if (playlist != null)
				{
					AudioItem audioItem = playlist.getItem(position);
					if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream())
					{
						if (audioCacheService != null)
						{
							audioCacheService.downloadFile(audioItem.uri);
						}
						else
						{
							intent = new Intent("com.dalvitix.dev10.englishaudiobiblecev.AudioCache.action.DOWNLOAD", null,
								getApplicationContext(), AudioCacheService.class);
							intent.putExtra(
								"com.dalvitix.dev10.englishaudiobiblecev.extra.FROM_URI",
								audioItem.uri);
							intent.putExtra(
								"com.dalvitix.dev10.englishaudiobiblecev.extra.AUTOPLAY",
								false);
							startService(intent);
						}
					}
				}
			}
			break;

			case 13:
			{
				// Cancelling needs the bound cache service; there is no intent fallback here.
				if (playlist != null && audioCacheService != null)
				{
					AudioItem audioItem = playlist.getItem(position);
					if (audioItem != null)
					{
						audioCacheService.cancelDownload(audioItem.uri);
					}
				}
			}
			break;

			// Groups 14 and 15 behave exactly like tapping the row.
			case 14:
			case 15:
			{
				playTrack(position);

				String eventPrefix = Audio39407.getEventPrefix();
				String activityTitle = getString(com.dalvitix.dev10.englishaudiobiblecev.R.string.Audio39407_activity_title);
				Analytics.logEvent("Audio", "Play", "Audio39407");
			}
			break;

			// Pause (16) and stop (17) act only when the long-pressed row is the current track of
			// the playlist the service is playing; other rows are ignored.
			case 16:
			{
				// pause the current track
				if (audioService != null && playlist != null
					&& playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position))
				{
					audioService.retryCount = 0;
					audioService.setAutoPlay(false);
					intent = new Intent(audioService.getPauseAction(), null,
						this, audioService.getClass());
					startService(intent);
				}
			}
			break;

			case 17:
			{
				// stop the current track
				if (audioService != null && playlist != null
					&& playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position))
				{
					audioService.retryCount = 0;
					audioService.setAutoPlay(false);
					intent = new Intent(audioService.getStopAction(), null,
						this, audioService.getClass());
					startService(intent);
				}
			}
			break;

			// For the track that is playing, this seeks to 0 and resets stored progress; for any
			// other row, only the stored progress is reset, which needs the cache service. The
			// list is redrawn only when something changed.
			case 18:
			{
				// rewind the track to the start
				if (audioService != null && playlist != null)
				{
					boolean changed = false;
					if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position))
					{
						audioService.retryCount = 0;
						audioService.setAutoPlay(false);
						audioService.seekTo(0);
						if (audioCacheService != null)
						{
							audioCacheService.setProgress(playlist.getUri(position), 0);
						}
						changed = true;
					}
					else if (audioCacheService != null)
					{
						audioCacheService.setProgress(playlist.getUri(position), 0);
						changed = true;
					}

					if (changed)
					{
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null)
						{
							adapter.notifyDataSetChanged();
						}
					}
				}
			}
			break;

			case 19:
			{
				// delete the cached file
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
							intent = new Intent("com.dalvitix.dev10.englishaudiobiblecev.AudioCache.action.DELETE", null,
								getApplicationContext(), AudioCacheService.class);
							intent.putExtra(
								"com.dalvitix.dev10.englishaudiobiblecev.extra.FROM_URI",
								audioItem.uri);
							startService(intent);
						}
					}
				}
			}
			break;

			default:
			{
				return super.onContextItemSelected(item);
			}
		}
		// Every handled group returns true, even when its guards let nothing happen.
		return true;
	}

	/**
	 * Records the pending request, then checks storage permission. If it is missing, either an
	 * explanation dialog comes first or the request is made directly, using the sound type as the
	 * request code so onRequestPermissionsResult can map it back. If it is already granted, the
	 * sound is set at once and the pending state cleared.
	 */
	private void requestRingtonePermission(int type, int position)
	{
		pendingPermissionType = type;
		pendingPermissionItem = position;

		if (!(ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED))
		{
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
			{
				showPermissionDialog(getString(com.dalvitix.dev10.englishaudiobiblecev.R.string.file_save_permission_request),
					new DialogInterface.OnClickListener()
					{
						@Override
						public final void onClick(DialogInterface dialog, int which)
						{
							switch (which)
							{
								case DialogInterface.BUTTON_POSITIVE:
								{
									ActivityCompat.requestPermissions(Audio39407.this,
										new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, pendingPermissionType);
								}
								break;

								case DialogInterface.BUTTON_NEGATIVE:
								default:
								{
									pendingPermissionType = -1;
									pendingPermissionItem = -1;
								}
								break;
							}
						}
					},
					new DialogInterface.OnCancelListener()
					{
						@Override
						public final void onCancel(DialogInterface dialog)
						{
							pendingPermissionType = -1;
							pendingPermissionItem = -1;
						}
					});
			}
			else
			{
				// permission is not granted and does not need to be explained.
				ActivityCompat.requestPermissions(this,
					new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, type);
			}
		}
		else
		{
			// permission is granted
			switch (type)
			{
				// Sound types map to RingtoneManager constants: 1 ringtone, 2 notification, 3
				// alarm.
				case 1:
				{
					setAsSound(position, RingtoneManager.TYPE_RINGTONE);
				}
				break;

				case 2:
				{
					setAsSound(position, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;

				case 3:
				{
					setAsSound(position, RingtoneManager.TYPE_ALARM);
				}
				break;
			}

			pendingPermissionType = -1;
			pendingPermissionItem = -1;
		}
	}


	/**
	 * The same listener serves both buttons and tells them apart by the which argument; dismissing
	 * the dialog goes to the cancel listener.
	 */
	private void showPermissionDialog(String message,
		DialogInterface.OnClickListener listener,
		DialogInterface.OnCancelListener cancelListener)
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
	 * Request codes 1 to 3 are the sound types sent by requestRingtonePermission. An empty result
	 * array means the request was cancelled. The pending values are cleared after every outcome,
	 * including codes handled by the base class.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode,
		String [] permissions, int[] grantResults)
	{
		switch (requestCode)
		{
			case 1:
			{
				// If request is cancelled, the result arrays are empty.
				if (grantResults.length > 0 &&
					grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					setAsSound(pendingPermissionItem, RingtoneManager.TYPE_RINGTONE);
				}
			}
			break;

			case 2:
			{
				// If request is cancelled, the result arrays are empty.
				if (grantResults.length > 0 &&
					grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					setAsSound(pendingPermissionItem, RingtoneManager.TYPE_NOTIFICATION);
				}
			}
			break;

			case 3:
			{
				// If request is cancelled, the result arrays are empty.
				if (grantResults.length > 0 &&
					grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					setAsSound(pendingPermissionItem, RingtoneManager.TYPE_ALARM);
				}
			}
			break;

			default:
			{
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
			}
			break;
		}

		pendingPermissionType = -1;
		pendingPermissionItem = -1;
	}

	/**
	 * On OK the system write-settings screen opens for this package with request code 50;
	 * onActivityResult continues from there. Any other choice clears the pending request.
	 */
	private void requestSettingsPermission(int type, int position)
	{
		pendingPermissionType = type;
		pendingPermissionItem = position;

		showPermissionDialog(getString(com.dalvitix.dev10.englishaudiobiblecev.R.string.write_settings_permission_request),
			new DialogInterface.OnClickListener()
			{
				@Override
				public final void onClick(DialogInterface dialog, int which)
				{
					switch (which)
					{
						case DialogInterface.BUTTON_POSITIVE:
						{
							Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
							intent.setData(Uri.parse("package:com.dalvitix.dev10.englishaudiobiblecev"));
							startActivityForResult(intent, 50);
						}
						break;

						case DialogInterface.BUTTON_NEGATIVE:
						default:
						{
							pendingPermissionType = -1;
							pendingPermissionItem = -1;
						}
						break;
					}
				}
			},
			new DialogInterface.OnCancelListener()
			{
				@Override
				public final void onCancel(DialogInterface dialog)
				{
					pendingPermissionType = -1;
					pendingPermissionItem = -1;
				}
			});
	}

	private boolean canWriteSettings()
	{
		// Before API 23 the write-settings permission was granted at install time, so no check is
		// needed.
		if (Build.VERSION.SDK_INT >= 23)
		{
			return Settings.System.canWrite(this);
		}
		return true;
	}

	/**
	 * Clears the lookup state right away, then posts the UI work to the handler, which was created
	 * on the main thread; it can therefore be called from a background callback. The posted work
	 * closes progress dialog 3, fills the fields, resets the scroll and shows info dialog 2.
	 */
	void showTrackInfo(final AudioItem item, final StreamMetadata streamMetadata)
	{
		trackInfoTask = null;
		pendingItem = null;

		if (handler == null)
		{
			return;
		}

		handler.post(new Runnable()
		{
			@Override
			public final void run()
			{
				removeDialog(3);

				fillTrackInfo(item, streamMetadata);
				trackInfoScrollY = 0;

				showingTrackInfo = true;
				showDialog(2);

				// Logs whether the item's URL differs from the last one recorded as giving invalid
				// info.
				if (isNewInfoUrl(item.uri))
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
	 * True for a non-null URL that differs from lastInvalidInfoUrl; for example, any URL counts as
	 * new while lastInvalidInfoUrl is still null.
	 */
	private boolean isNewInfoUrl(String url)
	{
		return url != null && !url.equals(lastInvalidInfoUrl);
	}

	/**
	 * Dialog 2 inflates trackInfoView, which stays in a field so onPrepareDialog and
	 * onSaveInstanceState can reach it. Dialog 3 is an indeterminate progress dialog whose cancel
	 * also cancels a running lookup.
	 */
	@Override
	protected Dialog onCreateDialog(int id)
	{
		Dialog dialog;

		switch (id)
		{
			case 2: /* Show Track Info */
			{
				LayoutInflater inflater = LayoutInflater.from(this);
				trackInfoView = inflater.inflate(
					com.dalvitix.dev10.englishaudiobiblecev.R.layout.audio_track_info, null);
				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				dialog = builder
					.setTitle(com.dalvitix.dev10.englishaudiobiblecev.R.string.track_info_dialog_title)
					.setView(trackInfoView)
					.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
					{
						@Override
						public final void onClick(DialogInterface dialog, int which)
						{
							showingTrackInfo = false;
						}
					})
					.setOnCancelListener(new DialogInterface.OnCancelListener()
					{
						@Override
						public final void onCancel(DialogInterface dialog)
						{
							showingTrackInfo = false;
						}
					})
					.create();
			}
			break;

			case 3: /* Get Track Info */
			{
				dialog = new ProgressDialog(this);
				ProgressDialog progressDialog = (ProgressDialog) dialog;
				progressDialog.setMessage(getString(
					com.dalvitix.dev10.englishaudiobiblecev.R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
				{
					@Override
					public final void onCancel(DialogInterface dialog)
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
			}
			break;

			default:
			{
				dialog = super.onCreateDialog(id);
			}
			break;
		}

		return dialog;
	}

	/**
	 * Runs on every showDialog call. For dialog 2 it writes each section so that heading, divider
	 * and text are visible only for a non-empty value; for dialog 3 it starts the lookup for
	 * pendingItem.
	 */
	@Override
	protected void onPrepareDialog(int id, final Dialog dialog)
	{
		super.onPrepareDialog(id, dialog);
		if (id == 2)
		{
			if (showingTrackInfo && trackInfoView != null)
			{
				TextView textView;
				View headerView, lineView;

				textView = (TextView) trackInfoView.findViewById(com.dalvitix.dev10.englishaudiobiblecev.R.id.title_text);
				if (textView != null)
				{
					if (trackInfoTitle != null && trackInfoTitle.length() > 0)
					{
						textView.setText(trackInfoTitle);
					}
					else
					{
						textView.setText(getString(com.dalvitix.dev10.englishaudiobiblecev.R.string.track_has_no_title));
					}
				}

				headerView = trackInfoView.findViewById(com.dalvitix.dev10.englishaudiobiblecev.R.id.artist_heading);
				lineView = trackInfoView.findViewById(com.dalvitix.dev10.englishaudiobiblecev.R.id.artist_line);
				textView = (TextView) trackInfoView.findViewById(com.dalvitix.dev10.englishaudiobiblecev.R.id.artist_text);
				if (trackInfoArtist != null && trackInfoArtist.length() > 0)
				{
					if (headerView != null)
					{
						headerView.setVisibility(View.VISIBLE);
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
					if (headerView != null)
					{
						headerView.setVisibility(View.GONE);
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

				headerView = trackInfoView.findViewById(com.dalvitix.dev10.englishaudiobiblecev.R.id.album_heading);
				lineView = trackInfoView.findViewById(com.dalvitix.dev10.englishaudiobiblecev.R.id.album_line);
				textView = (TextView) trackInfoView.findViewById(com.dalvitix.dev10.englishaudiobiblecev.R.id.album_text);
				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
				{
					if (headerView != null)
					{
						headerView.setVisibility(View.VISIBLE);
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
					if (headerView != null)
					{
						headerView.setVisibility(View.GONE);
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

				headerView = trackInfoView.findViewById(com.dalvitix.dev10.englishaudiobiblecev.R.id.year_heading);
				lineView = trackInfoView.findViewById(com.dalvitix.dev10.englishaudiobiblecev.R.id.year_line);
				textView = (TextView) trackInfoView.findViewById(com.dalvitix.dev10.englishaudiobiblecev.R.id.year_text);
				if (trackInfoYear != null && trackInfoYear.length() > 0)
				{
					if (headerView != null)
					{
						headerView.setVisibility(View.VISIBLE);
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
					if (headerView != null)
					{
						headerView.setVisibility(View.GONE);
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

				headerView = trackInfoView.findViewById(com.dalvitix.dev10.englishaudiobiblecev.R.id.shoutcast_heading);
				lineView = trackInfoView.findViewById(com.dalvitix.dev10.englishaudiobiblecev.R.id.shoutcast_line);
				textView = (TextView) trackInfoView.findViewById(com.dalvitix.dev10.englishaudiobiblecev.R.id.shoutcast_text);
				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
				{
					if (headerView != null)
					{
						headerView.setVisibility(View.VISIBLE);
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
					if (headerView != null)
					{
						headerView.setVisibility(View.GONE);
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

				headerView = trackInfoView.findViewById(com.dalvitix.dev10.englishaudiobiblecev.R.id.description_heading);
				lineView = trackInfoView.findViewById(com.dalvitix.dev10.englishaudiobiblecev.R.id.description_line);
				textView = (TextView) trackInfoView.findViewById(com.dalvitix.dev10.englishaudiobiblecev.R.id.description_text);
				if (trackInfoDescription != null && trackInfoDescription.length() > 0)
				{
					if (headerView != null)
					{
						headerView.setVisibility(View.VISIBLE);
					}
					if (lineView != null)
					{
						lineView.setVisibility(View.VISIBLE);
					}
					if (textView != null)
					{
						textView.setText(trackInfoDescription);
						textView.setVisibility(View.VISIBLE);

						// The scroll is restored in a post so it runs after the dialog's layout;
						// it is restored only when a description section is shown.
						final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(com.dalvitix.dev10.englishaudiobiblecev.R.id.scrollview);
						if (scrollView != null)
						{
							scrollView.post(new Runnable() {
								@Override
								public void run() {
									scrollView.scrollTo(0, trackInfoScrollY);
								}
							});
						}
					}
				}
				else
				{
					if (headerView != null)
					{
						headerView.setVisibility(View.GONE);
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
		else if (id == 3)
		{
			final AudioItem item = pendingItem;
			if (item != null)
			{
				// For a live stream, MediaLoader fetches stream metadata unless this URL was
				// already recorded as invalid; in that case empty metadata is shown at once.
				if (item.type.isLiveStream())
				{
					if (isNewInfoUrl(item.uri))
					{
						pendingItem = item;

						MediaLoader.LoadCallback listener = new Audio39407ResultListener(this, item);

						MediaLoader loader = new MediaLoader(listener);
						trackInfoTask = loader;
						loader.execute(new String[] { item.uri });
					}
					else
					{
						showTrackInfo(item, StreamMetadata.empty());
					}
				}
				else
				{
					pendingItem = item;

					MetadataCallback listener = new Audio39407MetadataCallback(this, item);

					// Asset items are opened through AssetManager, with the playlist folder as a
					// prefix when one is set; for example, folder "audio" and uri "a.mp3" give
					// "audio/a.mp3". Other items go to RemoteMetadataTask.
					if (item.isAsset())
					{
						AssetTrackInfoTask trackInfoTask2 = new AssetTrackInfoTask(listener);
						trackInfoTask = trackInfoTask2;

						try
						{
							String folder = playlist != null ? playlist.folder : null;
							String file = item.uri;
							if (folder != null && !"".equals(folder))
							{
								file = folder + "/" + file;
							}

							AssetManager assets = getAssets();

							AssetFileDescriptor assetInfo = assets.openFd(file);
							trackInfoTask2.execute(new AssetFileDescriptor[] { assetInfo });
						}
						catch (IOException ioe)
						{
							ioe.printStackTrace();

							// If the asset cannot be opened, the lookup state is cleared and an
							// error runnable is posted instead of leaving the progress dialog
							// waiting.
							trackInfoTask = null;
							pendingItem = null;

							if (handler != null)
							{
								handler.post(new Audio39407ErrorRunnable(this, item));
							}
						}
					}
					else
					{
						RemoteMetadataTask trackInfoTask2 = new RemoteMetadataTask(listener);
						trackInfoTask = trackInfoTask2;
						trackInfoTask2.execute(new String[] { item.uri });
					}
				}
			}
			else
			{
				// Without a pending item, a toast is posted and the failure logged.
				if (handler != null)
				{
					handler.post(new Audio39407ToastRunnable(this));
				}

				Analytics.logDetail("Audio", "Show Track Info", "Error (AudioItem null)");
			}
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent)
	{
		// Request code 50 is the return from the write-settings screen. If access is now granted,
		// the stored request continues to the storage-permission step; otherwise it is dropped.
		if (requestCode == 50)
		{
			// Check if WRITE_SETTINGS is denied or allowed.
			if (canWriteSettings())
			{
				if (pendingPermissionType != -1 && pendingPermissionItem != -1)
				{
					requestRingtonePermission(pendingPermissionType, pendingPermissionItem);
				}
			}
			else
			{
				// still not turned on.
				pendingPermissionType = -1;
				pendingPermissionItem = -1;
			}
		}

		super.onActivityResult(requestCode, resultCode, intent);
	}

	/** @return false for devices without telephony. */
	private boolean isPhone()
	{
		// Treated as a phone unless the telephony service reports PHONE_TYPE_NONE; a missing
		// TelephonyManager also counts as a phone.
		boolean phone = true;

		TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);

		if (telephonyManager != null &&
			telephonyManager.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE)
		{
			phone = false;
		}

		return phone;
	}

	/**
	 * Checks, in this order, that external storage is mounted, a playlist exists, the position
	 * gives an item, the item is not a live stream, and that a ringtone is requested only on a
	 * phone. Each failure shows a toast; on success SetRingtoneService receives the item, the
	 * playlist folder and the RingtoneManager type.
	 */
	private void setAsSound(int position, int type)
	{
		String state = Environment.getExternalStorageState();

		if (!Environment.MEDIA_MOUNTED.equals(state))
		{
			Toast.makeText(this,
				getString(com.dalvitix.dev10.englishaudiobiblecev.R.string.unable_to_set_no_external_storage, getTypeName(type)),
				Toast.LENGTH_LONG).show();
			return;
		}

		if (playlist == null)
		{
			Toast.makeText(this, com.dalvitix.dev10.englishaudiobiblecev.R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			return;
		}

		AudioItem item = null;
		if (playlist.isValidIndex(position))
		{
			item = playlist.getItem(position);
		}
		if (item == null)
		{
			Toast.makeText(this, com.dalvitix.dev10.englishaudiobiblecev.R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
			return;
		}

		if (item.type.isLiveStream())
		{
			Toast.makeText(this,
				getString(com.dalvitix.dev10.englishaudiobiblecev.R.string.unable_to_set_live_stream, getTypeName(type)), Toast.LENGTH_LONG).show();
			return;
		}

		if (!isPhone())
		{
			// not a phone, setting the phone ringtone doesn't make sense.
			if (type == RingtoneManager.TYPE_RINGTONE)
			{
				Toast.makeText(this, com.dalvitix.dev10.englishaudiobiblecev.R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
				return;
			}
		}

		Intent intent = new Intent(this, SetRingtoneService.class);
		intent.putExtra("com.dalvitix.dev10.englishaudiobiblecev.SetRingtoneService.AUDIO_ITEM", item);
		intent.putExtra("com.dalvitix.dev10.englishaudiobiblecev.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
		intent.putExtra("com.dalvitix.dev10.englishaudiobiblecev.SetRingtoneService.RINGTONE_TYPE", type);
		startService(intent);
	}

	/**
	 * Only the three RingtoneManager types used here have names; any other value throws
	 * IllegalArgumentException.
	 */
	private String getTypeName(int type)
	{
		String name = "";
		switch (type)
		{
			case RingtoneManager.TYPE_RINGTONE:
			{
				name = getString(com.dalvitix.dev10.englishaudiobiblecev.R.string.ringtone);
			}
			break;

			case RingtoneManager.TYPE_NOTIFICATION:
			{
				name = getString(com.dalvitix.dev10.englishaudiobiblecev.R.string.notification_sound);
			}
			break;

			case RingtoneManager.TYPE_ALARM:
			{
				name = getString(com.dalvitix.dev10.englishaudiobiblecev.R.string.alarm_sound);
			}
			break;

			default:
			{
				throw new IllegalArgumentException("Invalid type: " + type);
			}
		}
		return name;
	}

	/**
	 * Appends album, artist and year in parentheses after the title. For example, title "Track 1"
	 * with album "Vol 2" and artist "Narrator" gives "Track 1 (Vol 2, Narrator)". A shareable URI
	 * follows after a space. Without a title only the URI is used, and the result is always
	 * wrapped in the listening_to format.
	 */
	private String describeItem(AudioItem item)
	{
		String message = "";
		if (item != null)
		{
			String title = item.title;
			if (title != null && title.length() > 0)
			{
				// Append the album, artist and/or year
				// to the title, if present.

				String album = item.album;
				String artist = item.artist;
				String year = item.year;
				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasYear = year != null && year.length() > 0;

				if (hasAlbum || hasArtist || hasYear)
				{
					title += " ";
					title += "(";
					if (hasAlbum)
					{
						title += album;
						if (hasArtist)
						{
							title += ", ";
							title += artist;
						}
						if (hasYear)
						{
							title += ", ";
							title += year;
						}
					}
					else if (hasArtist)
					{
						title += artist;
						if (hasYear)
						{
							title += ", ";
							title += year;
						}
					}
					else if (hasYear)
					{
						title += year;
					}
					title += ")";
				}
				message = title;

				// Append the URL if the item is remote.
				if (item.hasShareableUri())
				{
					if (message.length() > 0)
					{
						message = message + " ";
					}
					message = message + item.uri;
				}

			}
			else
			{
				String itemURL = item.uri;
				if (itemURL != null && itemURL.length() > 0)
				{
					message = item.uri;
				}
			}
		}

		String nowListeningTo = getString(com.dalvitix.dev10.englishaudiobiblecev.R.string.listening_to, message);
		return nowListeningTo;
	}

	/**
	 * Play sends the playlist's current index, or 0 without a playlist. Previous and next go
	 * through the service only when it plays this playlist; otherwise they just move our
	 * playlist's index and redraw the list. Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to
	 * OFF.
	 */
	@Override
	public void onClick(View view)
	{
		if (view == null)
		{
			return;
		}

		int id = view.getId();

		if (id == com.dalvitix.dev10.englishaudiobiblecev.R.id.play)
		{
			if (audioService == null)
			{
				return;
			}

			audioService.setPlaylist(playlist);
			audioService.retryCount = 0;
			Intent intent = new Intent(audioService.getPlayAction(), null,
				this, audioService.getClass());
			intent.putExtra("com.dalvitix.dev10.englishaudiobiblecev.extra.TRACK_INDEX",
				(playlist != null) ? playlist.getCurrentIndex() : 0);
			intent.putExtra("com.dalvitix.dev10.englishaudiobiblecev.extra.PLAYER_TYPE", 0);
			startService(intent);

			String eventPrefix = Audio39407.getEventPrefix();
			String activityTitle = getString(com.dalvitix.dev10.englishaudiobiblecev.R.string.Audio39407_activity_title);
			Analytics.logEvent("Audio", "Play", "Audio39407");
		}
		else if (id == com.dalvitix.dev10.englishaudiobiblecev.R.id.pause)
		{
			if (audioService != null)
			{
				startService(new Intent(audioService.getPauseAction(), null,
					this, audioService.getClass()));
			}
		}
		else if (id == com.dalvitix.dev10.englishaudiobiblecev.R.id.stop)
		{
			if (audioService != null)
			{
				startService(new Intent(audioService.getStopAction(), null,
					this, audioService.getClass()));
			}
		}
		else if (id == com.dalvitix.dev10.englishaudiobiblecev.R.id.prev)
		{
			if (isPlayingCurrentPlaylist())
			{
				startService(new Intent(audioService.getPreviousAction(), null,
					this, audioService.getClass()));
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
					Toast.makeText(this, com.dalvitix.dev10.englishaudiobiblecev.R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
		}
		else if (id == com.dalvitix.dev10.englishaudiobiblecev.R.id.next)
		{
			if (isPlayingCurrentPlaylist())
			{
				startService(new Intent(audioService.getNextAction(), null,
					this, audioService.getClass()));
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
					Toast.makeText(this, com.dalvitix.dev10.englishaudiobiblecev.R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
		}
		else if (id == com.dalvitix.dev10.englishaudiobiblecev.R.id.indicator_shuffle)
		{
			// Shuffle toggles between the two modes, with a toast naming the new state.
			if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
			{
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
					getString(com.dalvitix.dev10.englishaudiobiblecev.R.string.audio_shuffle_is_on));
			}
			else
			{
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
					getString(com.dalvitix.dev10.englishaudiobiblecev.R.string.audio_shuffle_is_off));
			}
		}
		else if (id == com.dalvitix.dev10.englishaudiobiblecev.R.id.indicator_repeat)
		{
			switch (getRepeatMode())
			{
				case OFF:
				{
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
						getString(com.dalvitix.dev10.englishaudiobiblecev.R.string.repeating_current_song));
				}
				break;

				case ONE_TRACK:
				{
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
						getString(com.dalvitix.dev10.englishaudiobiblecev.R.string.repeating_all_songs));
				}
				break;

				case ALL_TRACKS:
				{
					setRepeatMode(Playlist.RepeatMode.OFF,
						getString(com.dalvitix.dev10.englishaudiobiblecev.R.string.repeat_is_off));
				}
				break;
			}
		}
	}

	/**
	 * Shows progress by expanding the refresh item's action view. Before the menu exists, it only
	 * records the request in startProgressWhenReady.
	 */
	private void showRefreshAction()
	{
		if (refreshMenuItem != null)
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
	 * Always clears the recorded request, even when there is no menu item to collapse.
	 */
	private void hideRefreshAction()
	{
		if (refreshMenuItem != null)
		{
			MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		startProgressWhenReady = false;
	}

	private int displayRotation = -1;

	/**
	 * Central sync of the controls with the service. Without a seek bar in the layout it does
	 * nothing. When the service is unbound or plays another playlist, the controls are reset to
	 * the no_track state and the list is redrawn. Otherwise the seek bar range becomes the track
	 * duration, times and title are refreshed, and progress updates start while playing.
	 */
	private void updateServiceState()
	{
		seekBar = (SeekBar) findViewById(com.dalvitix.dev10.englishaudiobiblecev.R.id.seekbar);
		if (seekBar == null)
		{
			return;
		}

		if (audioService == null || !isPlayingCurrentPlaylist())
		{
			seekBar.setEnabled(false);
			seekBar.setProgress(0);
			updatePlayPauseButtons(false);
			setCurrentTime("0:00");
			setTotalTime("0:00");
			setTrackTitle(getString(
				com.dalvitix.dev10.englishaudiobiblecev.R.string.no_track));
			showNoTrackState();
			RecyclerView.Adapter adapter = recyclerView.getAdapter();
			if (adapter != null)
			{
				adapter.notifyDataSetChanged();
			}
		}
		else
		{
			seekBar.setEnabled(true);
			if (audioService.hasTrack())
			{
				seekBar.setMax(audioService.getDuration());

				// The title is replaced only when it was never shown, when the view was dropped
				// (as playTrack does), or when it still reads no_track, so an error text set by a
				// broadcast is not overwritten here.
				if (trackTitleView == null || statusText == null ||
					statusText.equals(getString(
						com.dalvitix.dev10.englishaudiobiblecev.R.string.no_track)))
				{
					setTrackTitle(audioService.getNowPlayingText());
				}

				int position = audioService.getCurrentPosition();
				if (position != -1)
				{
					seekBar.setProgress(position);
					setCurrentTime(TimeFormatter.format(position));
				}
				else
				{
					seekBar.setProgress(0);
					setCurrentTime("0:00");
				}

				int duration = audioService.getDuration();
				// A duration of -1 is shown as "0:00".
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
			// User drags seek the service only while it plays this playlist, but the time label
			// follows the drag either way; changes made by code are ignored.
			seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
			{
				@Override
				public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
				{
					if (!fromUser)
					{
						return;
					}

					if (audioService == null)
					{
						return;
					}

					if (isPlayingCurrentPlaylist())
					{
						audioService.seekTo(progress);
					}
					setCurrentTime(TimeFormatter.format(progress));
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

			updatePlayPauseButtons(audioService.isPlaying());
		}
	}

	/**
	 * Asks the manager to load this screen's JSON file, accepting a saved copy no older than
	 * maxAgeMillis; the answer arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
	 */
	private void loadPlaylist(long maxAgeMillis)
	{
		Intent intent = new Intent("com.dalvitix.dev10.englishaudiobiblecev.Audio39407.PlaylistManager.action.LOAD", null,
			this, Audio39407_PlaylistManager.class);
		intent.putExtra("com.dalvitix.dev10.englishaudiobiblecev.PlaylistManager.extra.FILENAME", "Audio39407_playlist.json");
		intent.putExtra("com.dalvitix.dev10.englishaudiobiblecev.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
		startService(intent);
	}

	private void savePlaylist()
	{
		Intent intent = new Intent("com.dalvitix.dev10.englishaudiobiblecev.Audio39407.PlaylistManager.action.SAVE", null,
			this, Audio39407_PlaylistManager.class);
		intent.putExtra("com.dalvitix.dev10.englishaudiobiblecev.PlaylistManager.extra.FILENAME", "Audio39407_playlist.json");
		// The manager saves whatever playlist it holds as current, so it must be set before the
		// service is started.
		Audio39407_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	/** Hands the newly loaded playlist to the AudioService, keeping its current track. */
	private void syncServicePlaylist(Playlist newPlaylist)
	{
		// Both callers assign the new list to the playlist field first, so the match check below
		// compares the service's list against the new one.
		if (audioService == null || newPlaylist == null)
		{
			return;
		}

		Playlist servicePlaylist = audioService.getPlaylist();
		if (servicePlaylist != null)
		{
			Playlist.checkState();
			// When the lists do not match but represent the same playlist, the new list's current
			// index is chosen to follow what the service is actually playing. A different playlist
			// leaves the service untouched.
			if (!servicePlaylist.matches(playlist))
			{
				if (!servicePlaylist.isSamePlaylist(newPlaylist))
				{
					return;
				}

				int index = servicePlaylist.getCurrentIndex();
				// The service's own index is kept unless it is -1 or the item there is not the one
				// playing. In that case the playing item is searched in the new list, first as an
				// item and then by URI, and -1 results when nothing is playing.
				if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem()))
				{
					AudioItem current = audioService.getCurrentItem();
					if (current != null)
					{
						index = newPlaylist.indexOf(current);
						if (index == -1)
						{
							index = newPlaylist.indexOfUri(current.uri);
						}
					}
					else
					{
						index = -1;
					}
				}

				if (newPlaylist.isValidIndex(index))
				{
					newPlaylist.setCurrentIndex(index);
				}
			}
			// Copying the service state lets the adapter show playing or paused on the new list.
			newPlaylist.playerState = audioService.getState();
		}

		audioService.setPlaylist(newPlaylist);
		audioService.retryCount = 0;
	}

	private void updateModeIndicators()
	{
		updateShuffleIndicator(getShuffleMode());
		updateRepeatIndicator(getRepeatMode());
	}

	/**
	 * LOADED adopts the manager's playlist with the stored modes, syncs the service, redraws, and
	 * saves the list back. NOT_LOADED falls back to an expansion. EXPANDED does the same adoption
	 * without saving, since the expansion is requested with save-after-expanding, and ends the
	 * refresh progress. Among errors, only an expansion failure changes the UI.
	 */
	public class PlaylistManagerReceiver
		extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			if ("com.dalvitix.dev10.englishaudiobiblecev.Audio39407.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
			{
				// Computed before the playlist field is replaced, so the comparison uses the old
				// list. It is true when the service has no playlist or holds the same playlist,
				// and false without a service.
				boolean listChanged = (audioService != null) &&
					(audioService.getPlaylist() == null ||
					audioService.getPlaylist().isSamePlaylist(playlist));

				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();

				Playlist tempPlaylist = Audio39407_PlaylistManager.getCurrentPlaylist();
				if (tempPlaylist != null)
				{
					playlist = tempPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					syncServicePlaylist(playlist);
					refreshList();
					updateModeIndicators();

					savePlaylist();

					// If we had already been playing our playlist,
					// switch playback to the newly loaded playlist

					if (listChanged)
					{
						audioService.setPlaylist(playlist);
						audioService.retryCount = 0;
					}

					updateServiceState();

					if (audioService != null && isPlayingCurrentPlaylist())
					{
						if (audioService.getState() == AudioService.PlaybackState.Paused)
						{
							startBlinking();
						}
					}
				}
			}
			else if ("com.dalvitix.dev10.englishaudiobiblecev.Audio39407.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
			{
				expandPlaylist();
			}
			else if ("com.dalvitix.dev10.englishaudiobiblecev.Audio39407.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
			{
				boolean listChanged = (audioService != null) &&
					(audioService.getPlaylist() == null ||
					audioService.getPlaylist().isSamePlaylist(playlist));

				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();

				Playlist tempPlaylist = Audio39407_PlaylistManager.getCurrentPlaylist();
				if (tempPlaylist != null)
				{
					playlist = tempPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					syncServicePlaylist(playlist);
					refreshList();
					updateModeIndicators();

					// If we had already been playing our playlist,
					// switch playback to the newly expanded playlist

					if (listChanged)
					{
						audioService.setPlaylist(playlist);
						audioService.retryCount = 0;
					}
				}

				hideRefreshAction();
			}
			else if ("com.dalvitix.dev10.englishaudiobiblecev.Audio39407.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
			{
			}
			else if ("com.dalvitix.dev10.englishaudiobiblecev.Audio39407.PlaylistManager.broadcast.ERROR".equals(action))
			{
				String statusString = intent.getStringExtra("com.dalvitix.dev10.englishaudiobiblecev.PlaylistManager.extra.STATUS");
				if (statusString != null)
				{
					// The status extra is an enum name; ERROR_LOADING and ERROR_SAVING are
					// accepted with no UI change.
					final PlaylistStatus status = PlaylistStatus.valueOf(statusString);
					switch (status)
					{
						case ERROR_LOADING:
						case ERROR_SAVING:
						{
						}
						break;

						case ERROR_EXPANDING:
						{
							hideRefreshAction();
						}
						break;
					}
				}
			}
		}
	}

	/** @return true if the given cache file path names an existing file. */
	boolean cacheFileExists(String path)
	{
		// False when the cache service is unbound or the path is null or empty; otherwise the path
		// is resolved through the cache service and checked on disk.
		return audioCacheService != null && path != null && path.length() > 0
			&& new File(audioCacheService.getFilePath(path)).exists();
	}

	/**
	 * Reconciles each playlist item with the cache records on a background thread. Cached flags
	 * are cleared when caching is off or the file is gone, DOWNLOADED records become cached or
	 * revert to NONE, and queued items are downloaded when the auto-download setting is on. Stale
	 * PLAYING or STREAMING marks become STOPPED, and the service's current track is marked
	 * STREAMING, PLAYING or PAUSED. The result says whether anything changed, and onPostExecute
	 * redraws the list only then.
	 */
	final class CacheSyncTask extends AsyncTask<Object, Integer, Boolean>
	{
		/**
		 * Must be assigned before execute; doInBackground dereferences it without a check.
		 */
		Audio39407 activity;

		@Override
		protected final Boolean doInBackground(Object[] params)
		{
			boolean listChanged = false;

			if (activity.playlist == null || activity.audioCacheService == null)
			{
				// Without a playlist or a bound cache service there is nothing to reconcile, so
				// false is returned.
				return new Boolean(listChanged);
			}

			boolean cachingEnabled = CacheSettings.isCacheEnabled();
			boolean autoCleanCache = CacheSettings.isAutoDownloadEnabled();

			if (activity.audioService != null)
			{
				// If the current playlist is playing,
				// put the current track into STREAMING or PLAYING mode.

				boolean playingCurrent = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
				// When the service plays another playlist, items are compared against
				// AudioItem.empty() instead of the service's item.
				AudioItem currentTrack = playingCurrent ? activity.audioService.getCurrentItem() : AudioItem.empty();

				int count = activity.playlist.size();
				for (int i = 0; i < count && !isCancelled(); i++)
				{
					AudioItem item = activity.playlist.getItem(i);
					if (item == null)
					{
						continue;
					}
					String address = item.uri;
					boolean isCurrentTrack = item.isSameAs(currentTrack);

					if (activity.audioCacheService.isKnown(address))
					{
						CacheItem cacheItem = activity.audioCacheService.getCacheItem(address);
						if (cacheItem.cached)
						{
							// With caching disabled the file counts as missing, so every cached
							// flag is cleared.
							boolean cacheFileExists = cachingEnabled
								&& activity.cacheFileExists(cacheItem.fileName) ?
								true : false;
							if (!cacheFileExists)
							{
								activity.audioCacheService.setFlag(address, false);
								listChanged = true;
							}
						}
						else
						{
							if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
							{
								boolean cacheFileExists = cachingEnabled
									&& activity.cacheFileExists(cacheItem.fileName) ?
									true : false;
								if (cacheFileExists)
								{
									activity.audioCacheService.setFlag(address, true);
								}
								else
								{
									activity.audioCacheService.setState(address, CacheItem.CacheState.NONE);
								}
								listChanged = true;
							}
						}

						CacheItem.CacheState state = cacheItem.state;

						// Queued items are downloaded only when the auto-download setting is on,
						// and only if they are downloadable and not live streams.
						if (autoCleanCache &&
							state == CacheItem.CacheState.QUEUED)
						{
							if (item.isDownloadable())
							{
								if (!item.type.isLiveStream())
								{
									activity.audioCacheService.downloadFile(item.uri);
								}
							}
						}
						else if (state == CacheItem.CacheState.PLAYING ||
							state == CacheItem.CacheState.STREAMING)
						{
							if (!playingCurrent || !isCurrentTrack)
							{
								activity.audioCacheService.setState(address, CacheItem.CacheState.STOPPED);
								listChanged = true;
							}
						}
					}

					// The current track's mark is set after the stale-state reset above, so the
					// track that is really playing keeps or regains its live state.
					if (playingCurrent && isCurrentTrack)
					{
						if (activity.audioService.isPlaying())
						{
							if (activity.audioService.isStreaming())
							{
								activity.audioCacheService.setState(address, CacheItem.CacheState.STREAMING);
							}
							else
							{
								activity.audioCacheService.setState(address, CacheItem.CacheState.PLAYING);
							}
							listChanged = true;
						}
						else if (activity.audioService.isPaused())
						{
							activity.audioCacheService.setState(address, CacheItem.CacheState.PAUSED);
							listChanged = true;
						}
					}
				}
			}
			else
			{
				// With no service bound, only the file and flag checks run; playback marks are
				// left as they are.
				int count = activity.playlist.size();
				for (int i = 0; i < count && !isCancelled(); i++)
				{
					AudioItem item = activity.playlist.getItem(i);
					if (item == null)
					{
						continue;
					}
					String address = item.uri;
					if (activity.audioCacheService.isKnown(address))
					{
						CacheItem cacheItem = activity.audioCacheService.getCacheItem(address);
						if (cacheItem.cached)
						{
							boolean cacheFileExists = cachingEnabled
								&& activity.cacheFileExists(cacheItem.fileName) ?
								true : false;
							if (!cacheFileExists)
							{
								activity.audioCacheService.setFlag(address, false);
								listChanged = true;
							}
						}
						else
						{
							if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
							{
								boolean cacheFileExists = cachingEnabled
									&& activity.cacheFileExists(cacheItem.fileName) ?
									true : false;
								if (cacheFileExists)
								{
									activity.audioCacheService.setFlag(address, true);
								}
								else
								{
									activity.audioCacheService.setState(address, CacheItem.CacheState.NONE);
								}
								listChanged = true;
							}
						}
					}
				}
			}

			return new Boolean(listChanged);
		}

		@Override
		protected final void onPostExecute(Boolean listChanged)
		{
			// A cancelled task does not touch the list.
			if (isCancelled())
			{
				return;
			}

			if (listChanged && activity.recyclerView != null)
			{
				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				if (adapter != null)
				{
					adapter.notifyDataSetChanged();
				}
			}
		}

		@Override
		protected final void onCancelled()
		{
		}
	}

	/**
	 * Exactly one of the two buttons is visible; pause shows only when running and the service
	 * plays this playlist.
	 */
	private void updatePlayPauseButtons(boolean isRunning)
	{
		boolean isPlaying = (isRunning && isPlayingCurrentPlaylist());

		if (playButton == null)
		{
			playButton = (ImageButton) findViewById(com.dalvitix.dev10.englishaudiobiblecev.R.id.play);
		}

		if (playButton != null)
		{
			if (isPlaying)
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
			pauseButton = (ImageButton) findViewById(com.dalvitix.dev10.englishaudiobiblecev.R.id.pause);
		}

		if (pauseButton != null)
		{
			if (isPlaying)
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
	 * SHUFFLE keeps the current drawable and applies the primary tint; every other mode resets the
	 * shuffle drawable with the secondary tint.
	 */
	private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode)
	{
		ImageButton indicatorView = (ImageButton) findViewById(com.dalvitix.dev10.englishaudiobiblecev.R.id.indicator_shuffle);
		if (indicatorView != null)
		{
			switch (shuffleMode)
			{
				case SEQUENTIAL:
				{
					indicatorView.setImageDrawable(getResources().getDrawable(com.dalvitix.dev10.englishaudiobiblecev.R.drawable.ic_shuffle_black_24dp));
					indicatorView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
				}
				break;

				case SHUFFLE:
				{
					indicatorView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
				}
				break;

				default:
				{
					indicatorView.setImageDrawable(getResources().getDrawable(com.dalvitix.dev10.englishaudiobiblecev.R.drawable.ic_shuffle_black_24dp));
					indicatorView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
				}
				break;
			}
		}
	}

	/**
	 * ONE_TRACK switches to the repeat-one icon and ALL_TRACKS to the plain repeat icon, both
	 * tinted with the primary colour; the later setColorFilter call replaces the earlier one. OFF
	 * and any other mode use the secondary tint.
	 */
	private void updateRepeatIndicator(Playlist.RepeatMode repeatMode)
	{
		ImageView indicatorView = (ImageView) findViewById(com.dalvitix.dev10.englishaudiobiblecev.R.id.indicator_repeat);
		if (indicatorView != null)
		{
			switch (repeatMode)
			{
				case ONE_TRACK:
				{
					indicatorView.setImageDrawable(getResources().getDrawable(com.dalvitix.dev10.englishaudiobiblecev.R.drawable.ic_repeat_one_black_24dp));
					indicatorView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
				}
				break;

				case ALL_TRACKS:
				{
					indicatorView.setImageDrawable(getResources().getDrawable(com.dalvitix.dev10.englishaudiobiblecev.R.drawable.ic_repeat_black_24dp));
					indicatorView.setColorFilter(ThemeUtils.getAttributeColor(this, com.dalvitix.dev10.englishaudiobiblecev.R.attr.colorPrimary));
					indicatorView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
				}
				break;

				case OFF:
				default:
				{
					indicatorView.setImageDrawable(getResources().getDrawable(com.dalvitix.dev10.englishaudiobiblecev.R.drawable.ic_repeat_black_24dp));
					indicatorView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
				}
				break;
			}
		}
	}

	private void showToast(String message)
	{
		// Null or empty messages are ignored; otherwise the single Toast has its text replaced and
		// is shown again.
		if (message != null && message.length() > 0)
		{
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
	}

	private void setTotalTime(String text)
	{
		// The view is looked up only on first use; a layout without it makes the call a no-op.
		if (timeTotalView == null)
		{
			timeTotalView = (TextView) findViewById(com.dalvitix.dev10.englishaudiobiblecev.R.id.time_total);
		}
		if (timeTotalView != null)
		{
			timeTotalView.setText(text);
		}
	}

	private void setCurrentTime(String text)
	{
		if (timeCurrentView == null)
		{
			timeCurrentView = (TextView) findViewById(com.dalvitix.dev10.englishaudiobiblecev.R.id.time_current);
		}
		if (timeCurrentView != null)
		{
			timeCurrentView.setText(text);
		}
	}

	private void setTrackTitle(String text)
	{
		// statusText is updated even when the title view cannot be found, so saved state and later
		// comparisons still see the latest text.
		statusText = text;

		if (trackTitleView == null)
		{
			trackTitleView = (TextView) findViewById(com.dalvitix.dev10.englishaudiobiblecev.R.id.track_title);
		}
		if (trackTitleView != null)
		{
			trackTitleView.setText(text);
		}
	}

	private void showNoTrackState()
	{
		// Blinking stops only once the time view has been looked up; the view is then forced
		// visible, since the blinker may have left it hidden.
		if (titleBlinker != null && timeCurrentView != null)
		{
			titleBlinker.stop();
			timeCurrentView.setVisibility(View.VISIBLE);
		}
	}

	private void startBlinking()
	{
		if (titleBlinker != null)
		{
			titleBlinker.start();
		}
	}

	/**
	 * Looks up the seek bar again if onStop dropped it, then clears the position and time.
	 */
	private void resetProgress()
	{
		if (seekBar == null)
		{
			seekBar = (SeekBar) findViewById(com.dalvitix.dev10.englishaudiobiblecev.R.id.seekbar);
		}
		if (seekBar != null)
		{
			seekBar.setProgress(0);
		}
		setCurrentTime("0:00");
	}

	/** Fills in the track info fields from the item and its stream metadata. */
	private void fillTrackInfo(AudioItem item, StreamMetadata metadata)
	{
		// Metadata counts only when it is not the StreamMetadata.empty() instance. Its song title
		// then follows the item title after a blank line, and the stream text lists online status
		// (status non-zero means online), current and unique listeners, peak, max and bitrate, one
		// per line. Artist, album and year are always cleared, and the description comes from the
		// item.
		if (metadata != null && metadata != StreamMetadata.empty())
		{
			String property = System.getProperty("line.separator");
			if (metadata.getSongTitle().length() > 0)
			{
				trackInfoTitle = item.title + property + property + metadata.getSongTitle();
			}
			else
			{
				trackInfoTitle = item.title;
			}
			trackInfoShoutcast = new StringBuilder()
				.append(getString(metadata.status != 0
					? com.dalvitix.dev10.englishaudiobiblecev.R.string.metadata_status_online
					: com.dalvitix.dev10.englishaudiobiblecev.R.string.metadata_status_offline)).append(property)
				.append(getString(com.dalvitix.dev10.englishaudiobiblecev.R.string.metadata_current_listeners,
					Integer.valueOf(metadata.currentListeners), Integer.valueOf(metadata.uniqueListeners))).append(property)
				.append(getString(com.dalvitix.dev10.englishaudiobiblecev.R.string.metadata_peak_listeners,
					Integer.valueOf(metadata.peakListeners))).append(property)
				.append(getString(com.dalvitix.dev10.englishaudiobiblecev.R.string.metadata_max_listeners,
					Integer.valueOf(metadata.maxListeners))).append(property)
				.append(getString(com.dalvitix.dev10.englishaudiobiblecev.R.string.metadata_bitrate,
					Integer.valueOf(metadata.bitrate))).toString();
		}
		else
		{
			trackInfoTitle = item.title;
			trackInfoShoutcast = "";
		}
		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		trackInfoDescription = item.description;
	}

	public class AudioCacheServiceReceiver
		extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
		}
	}

	/**
	 * Every broadcast is dropped unless the service plays this playlist. Preparing shows the pause
	 * button and the new title ahead of playback, Stopped resets progress and clears a real title,
	 * Playing runs a full sync, and Paused shows play and starts blinking. The list is redrawn
	 * after each state change.
	 */
	public class AudioServiceReceiver
		extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			if (!isPlayingCurrentPlaylist())
			{
				// ignore these notifications for playlists we're not playing.
				return;
			}

			if ("com.dalvitix.dev10.englishaudiobiblecev.broadcast.STATE_CHANGED".equals(action))
			{
				String playbackStateString = intent.getStringExtra("com.dalvitix.dev10.englishaudiobiblecev.extra.STATE");
				int playerType = intent.getIntExtra("com.dalvitix.dev10.englishaudiobiblecev.extra.PLAYER_TYPE", 0);

				// The state extra is an enum name converted with valueOf.
				AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(playbackStateString);
				switch (state)
				{
					case Preparing:
					{
						if (audioService != null)
						{
							setTrackTitle(audioService.getNowPlayingText());
						}
						updatePlayPauseButtons(true);
						showNoTrackState();
						if (seekBar != null)
						{
							seekBar.setProgress(0);
						}
						setCurrentTime("0:00");
					}
					break;

					case Stopped:
					{
						resetProgress();
						updatePlayPauseButtons(false);
						showNoTrackState();
						if (statusText != null &&
							!statusText.equals(getString(
								com.dalvitix.dev10.englishaudiobiblecev.R.string.no_track)))
						{
							setTrackTitle("");
						}
					}
					break;

					case Playing:
					{
						updateServiceState();
						updatePlayPauseButtons(true);
						showNoTrackState();
					}
					break;

					case Paused:
					{
						updatePlayPauseButtons(false);
						startBlinking();
					}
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
				if (seekBar != null)
				{
					int position = intent.getIntExtra("com.dalvitix.dev10.englishaudiobiblecev.extra.SEEK_POSITION", 0);
					seekBar.setProgress(position);
					setCurrentTime(TimeFormatter.format(position));
				}
			}
			else if ("com.dalvitix.dev10.englishaudiobiblecev.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
			{
				// A null or empty text shows no_track. A real text is cleared while the service is
				// stopped, unless the title already reads no_track.
				String nowPlaying = intent.getStringExtra("com.dalvitix.dev10.englishaudiobiblecev.extra.NOW_PLAYING_TEXT");
				if (nowPlaying == null || nowPlaying.length() == 0)
				{
					nowPlaying = getString(com.dalvitix.dev10.englishaudiobiblecev.R.string.no_track);
				}
				else
				{
					if (audioService != null &&
						audioService.getState() == AudioService.PlaybackState.Stopped
						&& statusText != null &&
							!statusText.equals(getString(
								com.dalvitix.dev10.englishaudiobiblecev.R.string.no_track)))
					{
						// Playback is stopped, so clear the title.
						nowPlaying = "";
					}
				}
				setTrackTitle(nowPlaying);
			}
			else if ("com.dalvitix.dev10.englishaudiobiblecev.broadcast.TRACK_CHANGED".equals(action))
			{
			}
			else if ("com.dalvitix.dev10.englishaudiobiblecev.broadcast.ERROR".equals(action))
			{
				// A service error message replaces the title; a null message leaves it unchanged.
				final String msg = intent.getStringExtra("com.dalvitix.dev10.englishaudiobiblecev.extra.ERROR_MESSAGE");
				if (msg != null)
				{
					setTrackTitle(msg);
				}
			}
		}
	}

	public class SetRingtoneReceiver
		extends BroadcastReceiver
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
	 * These flags gate the context-menu entries and their handlers; shareMenuEnabled decides
	 * whether the share action stays in the options menu.
	 */
	private boolean ringtoneEnabled = false;
	private boolean notificationSoundEnabled = false;
	private boolean alarmSoundEnabled = false;
	private boolean shareEnabled = true;
	private boolean shareMenuEnabled = true;
}

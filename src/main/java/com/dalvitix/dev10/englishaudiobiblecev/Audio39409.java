/*
 * Shows a playlist of audio tracks in a RecyclerView and drives a bound AudioService through
 * intents, mirroring its state in the seek bar, time labels, title and play/pause buttons. A fixed
 * playlist is built directly from resource arrays. An expandable one is requested from
 * Audio39409_PlaylistManager, whose local broadcasts PlaylistManagerReceiver turns into the shared
 * playlist field and pushes to the service. onStart binds the service and registers the receivers;
 * onStop saves, unbinds and unregisters them, so broadcasts are handled only in between.
 * Context-menu actions, permission prompts and the track-info dialogs share the pending* fields as
 * state across callbacks.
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

public class Audio39409 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ContextMenuCreator, PlaylistAdapter.ItemClickListener {

	static private boolean firstRun = true;
	/**
	 * Helper shared by every instance of this screen through the static field; isHelperEnabled
	 * asks it whether the base activity's helper features apply here.
	 */
	private static AndromoActivity.ActivityHelper andromoHelper = new AndromoActivity.ActivityHelper();
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	/**
	 * Index passed to PlaybackLabels.getLabel for the fallback share text when no now-playing text
	 * could be built; starts at -1.
	 */
	int selectedIndex = -1;
	/**
	 * Refresh action captured in onCreateOptionsMenu. It stays null until the menu exists, or when
	 * the refresh action was removed; in either case startRefreshAnimation only records
	 * startProgressWhenReady.
	 */
	private MenuItem refreshMenuItem;
	/**
	 * Set when the refresh animation was requested before refreshMenuItem existed;
	 * onCreateOptionsMenu starts the animation once the item is found. It is saved in the instance
	 * state, so a rotation during expansion keeps the request.
	 */
	private boolean startProgressWhenReady;
	/**
	 * Whether the options menu keeps its refresh action; true only for expandable playlists, and
	 * saved across rotation.
	 */
	private boolean needRefreshAction;
	/**
	 * Last text given to setTrackTitle, kept even when the title view is missing. It is compared
	 * with the no_track string to decide whether a new title may overwrite it.
	 */
	private String statusText;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	/**
	 * True when Playlist.isExpandable reports that the track arrays need the playlist manager;
	 * loading, saving and refresh then go through the manager service instead of a direct build.
	 */
	private boolean playlistExpandable;
	/**
	 * Sound target (1 ringtone, 2 notification, 3 alarm) waiting on a permission dialog, the
	 * system settings screen or a permission result; -1 when nothing is pending. It doubles as the
	 * requestCode for requestPermissions.
	 */
	private int pendingRequestType = -1;
	/**
	 * Playlist index of the item the pending sound request applies to; reset to -1 together with
	 * pendingRequestType.
	 */
	private int pendingItemId = -1;
	private Playlist playlist;
	/**
	 * Background cache reconciliation task; onStop cancels and drops it so it cannot redraw a
	 * stopped screen.
	 */
	private CacheUpdateTask cacheUpdateTask;
	private PlayerType playerType = PlayerType.STREAM;
	/**
	 * Asks for track 0 once the service and playlist are both ready; cleared after the first
	 * attempt in playerConnection or refreshAdapter, so it triggers at most once.
	 */
	private boolean startPlaybackOnLoad;
	/**
	 * True between onRetainCustomNonConfigurationInstance and the next onPause, marking a teardown
	 * caused by a configuration change.
	 */
	private boolean retainedForConfigChange;
	/**
	 * Set by cacheConnection when the cache service binds. While it is null, cache actions fall
	 * back to starting AudioCacheService with an intent.
	 */
	private AudioCacheService cacheService;
	private TrackInfoTask metadataLoader;
	private Toast toast = null;
	private TextView totalTimeView;
	private TextView currentTimeView;
	private TextView titleView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private SeekBar seekBar;
	/**
	 * Tint for the play, pause, prev and next buttons and the time labels; applyThemeColors
	 * replaces it with the toolbar theme's foreground colour.
	 */
	private int accentColor = 0xdfffffff;
	/**
	 * Tint for the shuffle and repeat indicators in their inactive state, derived from
	 * accentColor.
	 */
	private int secondaryColor = 0xdfffffff;
	private int controlsBackgroundColor;

	/**
	 * True while the track-info dialog (id 2) is open. It is saved so that onCreate, when
	 * recreated with the dialog up, passes a zero grace to loadPlaylist; the dialog's OK and
	 * cancel handlers clear it.
	 */
	boolean showingTrackInfo;
	private View trackInfoView;
	/**
	 * The trackInfo* strings are the content of dialog 2: showTrackInfo fills them,
	 * onPrepareDialog reads them, and they are saved across rotation. An empty or null string
	 * hides its section.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Vertical scroll of the dialog's description, captured in onSaveInstanceState and re-applied
	 * after layout in onPrepareDialog; reset to 0 for each new item.
	 */
	int trackInfoScrollY;
	/**
	 * Metadata task started by onPrepareDialog for dialog 3; cancelled when that progress dialog
	 * is cancelled or the activity is destroyed.
	 */
	TrackInfoTask infoTask;
	/**
	 * Item whose track info is being fetched. It is set before showDialog(3), parcelled into the
	 * instance state, and cleared once showTrackInfo delivers a result or the fetch fails.
	 */
	AudioItem pendingItem;
	/**
	 * These four flags decide which context-menu entries onCreateItemContextMenu adds and which
	 * groups onContextItemSelected acts on. Only sharing starts enabled, and this class never
	 * changes them.
	 */
	private boolean ringtoneEnabled = false;
	private boolean notificationEnabled = false;
	private boolean alarmEnabled = false;
	private boolean shareEnabled = true;
	/**
	 * Keeps the share action in the options menu as an always-visible icon instead of removing it.
	 */
	private boolean shareMenuVisible = true;

	/**
	 * Asks the shared static helper whether helper features are on for this activity, passing
	 * "none" as the key argument.
	 */
	@Override
	protected final boolean isHelperEnabled() {
		return andromoHelper.isEnabled(Audio39409.this, "none");
	}

	/**
	 * Returns the activity class names from a string-array resource, for the base activity to use.
	 */
	@Override
	public final String[] getActivityClasses() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected final String getActivityTitle() {
		return getString(R.string.Audio39409_activity_title);
	}

	/**
	 * Base-class hook that sets the audio_main layout, which holds the music_controls stub, the
	 * recycler and the ad container that onCreate looks up.
	 */
	@Override
	protected final void setContentLayout() {
		setContentView(R.layout.audio_main);
	}

	/**
	 * Builds the screen in a fixed order: layout through the base class, control stub and
	 * listeners, recycler, restored state, then the playlist. Restored flags such as
	 * showingTrackInfo are therefore known before the playlist load is chosen.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Local broadcast manager used to register and unregister the three receivers in onStart
		// and onStop.
		broadcastManager = LocalBroadcastManager.getInstance(this);

		setActivityTitle(R.string.Audio39409_activity_title);

		// load controls
		ViewStub stub;
		// The player controls come from a ViewStub. setInflatedId(-1) leaves the inflated root
		// with the id from its own layout, and a failed inflate hides the stub.
		stub = (ViewStub) findViewById(R.id.music_controls);
		if (null != stub) {
			stub.setLayoutResource(R.layout.music_controls);
			stub.setInflatedId(-1);
			View inflated = stub.inflate();
			if (null == inflated) {
				stub.setVisibility(View.GONE);
			}
		}

		// Buttons are cached once found. Each control uses this activity as its listener, and
		// onClick dispatches on the view id.
		if (null == playButton) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (null != playButton) {
			playButton.setOnClickListener(Audio39409.this);
		}

		if (null == pauseButton) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (null != pauseButton) {
			pauseButton.setOnClickListener(Audio39409.this);
		}

		ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
		if (null != prevButton) {
			prevButton.setOnClickListener(Audio39409.this);
		}

		ImageButton nextButton = (ImageButton) findViewById(R.id.next);
		if (null != nextButton) {
			nextButton.setOnClickListener(Audio39409.this);
		}

		ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (null != shuffleButton) {
			shuffleButton.setOnClickListener(Audio39409.this);
		}

		ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
		if (null != repeatButton) {
			repeatButton.setOnClickListener(Audio39409.this);
		}

		// The recycler must exist in audio_main, because it is dereferenced without a null check
		// here and in several handlers.
		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		// Adapter content changes do not alter the recycler's own size, so updates need not
		// re-measure it.
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		boolean haveTrackInfo = false;
		// Restores the flags and dialog content saved by onSaveInstanceState; a non-null
		// pendingItem means a track-info fetch was interrupted by the restart.
		if (null != savedInstanceState) {
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			lastInvalidPage = savedInstanceState.getString("LastBad7Html");
			pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
			haveTrackInfo = (pendingItem != null);

			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

			// Re-applies the saved title so it survives rotation; setTrackTitle stores it again in
			// statusText.
			statusText = savedInstanceState.getString("StatusText");
			if (null != statusText) {
				setTrackTitle(statusText);
			}

			startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		Intent startIntent = getIntent();
		// AutoPlayTrack is read only on a fresh launch, not on recreation, so a rotation does not
		// restart playback. The index is consumed when the service connects or when the playlist
		// reaches refreshAdapter.
		if (null != startIntent && null == savedInstanceState) {
			autoPlayTrack = startIntent.getIntExtra("AutoPlayTrack", -1);
			startIntent.getBooleanExtra("fromNotification", false);
		}

		startPlaybackOnLoad = false;
		// When the manager is idle, chooses between an asynchronous load (expandable playlist) and
		// an immediate build from the resource arrays.
		if (!Audio39409_PlaylistManager.isBusyLoading(this)) {
			playlistExpandable = Playlist.isExpandable(Audio39409.this, R.array.Audio39409_track_types, R.array.Audio39409_track_files);
			if (playlistExpandable) {
				// since playlist build is deferred, set the flag to refresh
				needRefreshAction = true;

				// a fresh copy is loaded unless track info is being shown; otherwise
				// a copy up to one day old is accepted
				boolean rotating = (showingTrackInfo || haveTrackInfo);
				// Maximum age of the saved JSON copy, passed to the manager as MAX_AGE_MILLISECS:
				// 1000*60*60*24 = 86,400,000 ms, which fits in an int before the cast, or 0 when
				// recreated with track info.
				long grace = (rotating ? 0 : (long) (1000 * 60 * 60 * 24)); // MILLISECONDS
				loadPlaylist(grace);
			} else {
				// Fixed playlist: built synchronously from the file, title, description and type
				// arrays, with shuffle and repeat taken from the player preferences so the saved
				// modes apply at once.
				Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
				builder.name = "Audio39409/playlist_341947_214224_39409";

				builder = builder.addTracks(
						this
						, R.array.Audio39409_track_files, R.array.Audio39409_track_titles, R.array.Audio39409_track_descriptions
						, R.array.Audio39409_track_types);
				builder.loadMode = Playlist.LoadMode.AUTOMATIC;
				builder.shuffleMode = getShuffleMode();
				builder.repeatMode = getRepeatMode();
				builder.ownerClassName = getClass().getName();
				// The built playlist is held locally only. It reaches the service when
				// playerConnection connects or when playTrack or the play button pushes it.
				playlist = builder.build();

				refreshAdapter();
			}
		} else {
			// manual playlist expansion
			if (null == savedInstanceState) {
				// Expandability is recomputed here only on a fresh launch; after recreation the
				// restored playlistExpandable and needRefreshAction are kept. Until the manager's
				// broadcast arrives, playlist stays null.
				playlistExpandable = Playlist.isExpandable(Audio39409.this, R.array.Audio39409_track_types, R.array.Audio39409_track_files);
				needRefreshAction = playlistExpandable;
			}

			// If the manager is mid-expansion, the refresh animation is started; the
			// PLAYLIST_EXPANDED or ERROR_EXPANDING broadcast stops it.
			if (Audio39409_PlaylistManager.isExpanding(this)) {
				startRefreshAnimation();
			}
		}

		// Set the hardware buttons to control the music
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		// Show the ad view
		com.dalvitix.dev10.englishaudiobiblecev.AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));

		// Records the display rotation at creation in lastRotation.
		Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();

		if (null != display) {
			lastRotation = display.getRotation();
		}

		// -1 tells applyThemeColors to derive colours from the toolbar theme rather than use a
		// given accent.
		applyThemeColors(-1);
	}

	/**
	 * With -1, the accent becomes the toolbar theme's foreground colour, or stays at the current
	 * accentColor if the theme attribute is missing; any other value is used as the accent itself.
	 * The secondary colour is then derived from the same theme and the accent. Both are applied as
	 * SRC_IN tints: the accent to the transport buttons and labels, the secondary colour to the
	 * two indicators.
	 */
	private void applyThemeColors(int toolbarTheme) {
		int otc;
		if (toolbarTheme == -1) {
			otc = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
			if (otc != 0) {
				accentColor = ThemeUtils.getForegroundColor(ThemeUtils.getThemedContext(this, otc));
			}
		} else {
			accentColor = toolbarTheme;
		}
		// Secondary falls back to the accent when the toolbar theme attribute resolves to 0.
		secondaryColor = accentColor;
		otc = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
		if (otc != 0) {
			secondaryColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, otc), accentColor);
		}

		ImageView v;

		v = (ImageView) findViewById(R.id.play);
		if (null != v) v.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);

		v = (ImageView) findViewById(R.id.pause);
		if (null != v) v.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);

		TextView tv;
		tv = (TextView) findViewById(R.id.track_title);
		if (null != tv) tv.setTextColor(accentColor);

		tv = (TextView) findViewById(R.id.time_current);
		if (null != tv) tv.setTextColor(accentColor);

		v = (ImageView) findViewById(R.id.prev);
		if (null != v) v.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);

		v = (ImageView) findViewById(R.id.next);
		if (null != v) v.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);

		// Indicators get the inactive tint here; updateShuffleIndicator and updateRepeatIndicator
		// re-tint them with the accent when a mode is on.
		v = (ImageView) findViewById(R.id.indicator_shuffle);
		if (null != v) v.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);

		v = (ImageView) findViewById(R.id.indicator_repeat);
		if (null != v) v.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);

		tv = (TextView) findViewById(R.id.time_total);
		if (null != tv) tv.setTextColor(accentColor);
	}

	/**
	 * Base-class theme hook. A background of -1 keeps the current controls background, and the
	 * accent is forwarded to the single-argument overload, where -1 again means use the theme.
	 */
	@Override
	protected final void applyThemeColors(int backgroundColor, int accentColor) {
		if (backgroundColor != -1) {
			controlsBackgroundColor = backgroundColor;

			LinearLayout controlsLayout = (LinearLayout) findViewById(R.id.music_controls);
			if (null != controlsLayout) {
				controlsLayout.setBackgroundColor(controlsBackgroundColor);
			}
		}
		applyThemeColors(accentColor);
	}

	/**
	 * Lower-cases the fixed prefix and appends _event, giving audio_event.
	 */
	private static String getEventName() {
		return "Audio".toLowerCase() + "_event";
	}

	/**
	 * Runs when bindService connects. The order matters: controls are refreshed first, then the
	 * playlist is reconciled with the service, and only then is auto-play attempted, so playTrack
	 * finds a service that already holds this playlist.
	 */
	private ServiceConnection playerConnection = new ServiceConnection() {
		public void onServiceConnected(ComponentName className, IBinder binder) {
			// get service
			ServiceBinder sb = (ServiceBinder) binder;
			// The binder exposes the running service through ServiceBinder's service reference.
			audioService = (AudioService) sb.service.get();

			serviceBound = true;
			updateControls();
			isSeekBarMissing();

			// if the service is already paused on this playlist, show it
			if ((null != audioService) && isPlayingPlaylist()
					&& audioService.getState() == AudioService.PlaybackState.Paused) {
				// When the service is paused on this playlist, the blink timer flashes the current
				// time to mark the pause.
				if (null != blinkTimer) {
					blinkTimer.start();
				}
			}

			// Reconciliation: a non-empty service playlist is adopted only when isSamePlaylist
			// says it is this one, which keeps the service's current index and order; an empty or
			// missing one is replaced by the local playlist.
			if ((null != playlist) && (null != audioService)) {
				Playlist existing = audioService.getPlaylist();

				if ((null != existing) && (existing.size() != 0)) {
					// the service already plays this playlist; adopt its copy
					if (playlist.isSamePlaylist(existing)) {
						// The adapter switches to the service's copy too, so row highlights follow
						// the index the service advances.
						playlist = existing;
						audioService.retryCount = 0;
						audioService.setAutoPlay(isCacheEnabled());
						isCacheEnabled();

						PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
						if (null != adapter) {
							adapter.setPlaylist(existing);
						}
					}
				} else {
					// The service had nothing loaded, so it is handed the local playlist; its
					// retry counter is reset and auto-play is set from isCacheEnabled.
					audioService.setPlaylist(playlist);
					audioService.retryCount = 0;
					audioService.setAutoPlay(isCacheEnabled());
				}
				isCacheEnabled();

				// A launch-supplied track wins over startPlaybackOnLoad, and both are reset so the
				// play request is sent once. Example: AutoPlayTrack=4 in the intent plays index 4,
				// then autoPlayTrack returns to -1.
				if (autoPlayTrack >= 0) {
					playTrack(autoPlayTrack);
					autoPlayTrack = -1;
					startPlaybackOnLoad = false;
				} else if (startPlaybackOnLoad) {
					playTrack(0);
					startPlaybackOnLoad = false;
				}
			}

			// Once the service is known, the indicators show the saved preference modes, not the
			// service's own.
			updateShuffleIndicator(getShuffleMode());
			updateRepeatIndicator(getRepeatMode());
		}

		// Marks the binding gone; the audioService reference itself is dropped in onDestroy.
		public void onServiceDisconnected(ComponentName arg0) {
			serviceBound = false;
		}
	};

	/**
	 * Connection for the cache service. On connect it merges entries from the shared cache file,
	 * then switches the service to this screen's own cache file, in that order.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection() {
		public void onServiceConnected(ComponentName className, IBinder binder) {
			// get service
			ServiceBinder sb = (ServiceBinder) binder;
			cacheService = (AudioCacheService) sb.service.get();

			cacheServiceBound = true;

			String current = "audio_cache.dat";
			cacheService.loadAndMerge(current);
			cacheService.selectCacheFile("Audio39409_cache.dat");
			isCacheEnabled();
		}

		public void onServiceDisconnected(ComponentName arg0) {
			// On disconnect the bound flag and the metadata loader are dropped; cacheService keeps
			// its last value.
			cacheServiceBound = false;
			metadataLoader = null;
			isCacheEnabled();
		}
	};

	/**
	 * True while cacheConnection is connected.
	 */
	private boolean cacheServiceBound;

	/**
	 * Binds the player service once and registers the three local receivers. Each step has its own
	 * null or flag guard, so a repeated onStart without an onStop neither binds twice nor
	 * registers a receiver twice.
	 */
	@Override
	protected void onStart() {
		super.onStart();

		// The player type is re-read from preferences on each start, so a change made elsewhere
		// takes effect on return.
		playerType = PodcastPreferences.getPlayerType(this);

		// bindRequested covers the gap between bindService and onServiceConnected, while
		// serviceBound is still false, so a second bind is not issued.
		if (!serviceBound && !bindRequested) {
			bindRequested = true;
			// The START action with player type 0 is the bind intent; BIND_AUTO_CREATE creates the
			// service if it is not running.
			Intent intent = new Intent("com.dalvitix.dev10.englishaudiobiblecev.audio.action.START", null, Audio39409.this, AudioService.class);
			intent.putExtra("com.dalvitix.dev10.englishaudiobiblecev.extra.PLAYER_TYPE", 0);
			bindService(intent, playerConnection, (Context.BIND_AUTO_CREATE));
		}

		if (audioServiceReceiver == null) {
			// AudioServiceReceiver listens for the state, now-playing text, position, track and
			// error broadcasts from the player service.
			IntentFilter intentFilter = new IntentFilter("com.dalvitix.dev10.englishaudiobiblecev.broadcast.STATE_CHANGED");
			intentFilter.addAction("com.dalvitix.dev10.englishaudiobiblecev.broadcast.NOW_PLAYING_TEXT_CHANGED");
			intentFilter.addAction("com.dalvitix.dev10.englishaudiobiblecev.broadcast.POSITION_CHANGED");
			intentFilter.addAction("com.dalvitix.dev10.englishaudiobiblecev.broadcast.TRACK_CHANGED");
			intentFilter.addAction("com.dalvitix.dev10.englishaudiobiblecev.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (null != audioServiceReceiver) {
				broadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
			}
		}

		if (null == ringtoneReceiver) {
			// SetRingtoneReceiver gets the result of the request made by setAsSound: success or
			// error.
			IntentFilter intentFilter = new IntentFilter("com.dalvitix.dev10.englishaudiobiblecev.SetRingtoneService.RINGTONE_SET");
			intentFilter.addAction("com.dalvitix.dev10.englishaudiobiblecev.SetRingtoneService.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if (null != ringtoneReceiver) {
				broadcastManager.registerReceiver(ringtoneReceiver, intentFilter);
			}
		}

		if (null == playlistReceiver) {
			// PlaylistManagerReceiver gets the manager's load, not-loaded, save, expand and error
			// outcomes for this screen's playlist.
			IntentFilter intentFilter = new IntentFilter("com.dalvitix.dev10.englishaudiobiblecev.Audio39409.PlaylistManager.broadcast.PLAYLIST_LOADED");
			intentFilter.addAction("com.dalvitix.dev10.englishaudiobiblecev.Audio39409.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			intentFilter.addAction("com.dalvitix.dev10.englishaudiobiblecev.Audio39409.PlaylistManager.broadcast.PLAYLIST_SAVED");
			intentFilter.addAction("com.dalvitix.dev10.englishaudiobiblecev.Audio39409.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			intentFilter.addAction("com.dalvitix.dev10.englishaudiobiblecev.Audio39409.PlaylistManager.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			if (null != playlistReceiver) {
				broadcastManager.registerReceiver(playlistReceiver, intentFilter);
			}
		}

		// Draws the controls now. Before the service connects this shows the no-track state, and
		// playerConnection redraws them on connect.
		updateControls();

	}

	/**
	 * Set when bindService is called and cleared with the unbind in onStop; see onStart.
	 */
	private boolean bindRequested;

	/**
	 * Returning from the background, for expandable playlists only: an EXPANDED status re-expands
	 * from the resource arrays, and a SAVED status reloads the saved copy if it is under a day
	 * old, to pick up changes written meanwhile. The ad banner is refreshed too.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();
		if (playlistExpandable) {
			com.dalvitix.dev10.englishaudiobiblecev.AdManager.refresh();

			PlaylistStatus status = Audio39409_PlaylistManager.getStatus(this);
			// The SAVED branch uses the same one-day maximum age (86,400,000 ms) as onCreate.
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (status == PlaylistStatus.SAVED) {
				// get any recent changes
				loadPlaylist(1000 * 60 * 60 * 24); // MILLISECONDS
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
	 * Records the list scroll position and player state on every pause so refreshAdapter can
	 * scroll back later, and clears retainedForConfigChange.
	 */
	@Override
	protected void onPause() {
		super.onPause();
		savePlaylistPosition();
		retainedForConfigChange = false;
	}

	@Override
	public final void refreshAds() {
		super.refreshAds();
		com.dalvitix.dev10.englishaudiobiblecev.AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}

	/**
	 * Teardown mirrors onStart: an expandable playlist is saved unless a save is already running,
	 * the cache task is cancelled, the service is unbound and the receivers are unregistered.
	 * Dropping titleView and seekBar forces fresh lookups next time, and stopping the refresh
	 * animation also clears startProgressWhenReady.
	 */
	@Override
	protected void onStop() {
		super.onStop();
		if (playlistExpandable) {
			if (!Audio39409_PlaylistManager.isBusySaving(this)) {
				savePlaylist();
			}
		}

		if (null != cacheUpdateTask) {
			cacheUpdateTask.cancel(true);
			cacheUpdateTask = null;
		}

		// bindRequested is reset with the unbind so the next onStart binds again.
		if (serviceBound) {
			unbindService(playerConnection);
			serviceBound = false;
			bindRequested = false;
		}

		if (null != audioServiceReceiver) {
			broadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}

		if (null != ringtoneReceiver) {
			broadcastManager.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}

		if (null != playlistReceiver) {
			broadcastManager.unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}

		// free resources
		titleView = null;
		// A cleared seekBar also ends the progressUpdater loop, which returns early when seekBar
		// is null.
		seekBar = null;

		// free refresh animation info
		stopRefreshAnimation();
	}

	/**
	 * Every second while the service reports isPlaying, moves the seek bar and current-time label
	 * to the service position and reposts itself on the seek bar. Once playback stops, the loop
	 * ends until updateControls posts it again. A position of -1 is shown as 0:00.
	 */
	private Runnable progressUpdater = new Runnable() {

		@Override
		public void run() {
			if (null == audioService) {
				return;
			}

			if (null == seekBar) {
				isSeekBarMissing();
				return;
			}

			int position = audioService.getCurrentPosition();
			if (position != -1) {
				seekBar.setProgress(position);
				setCurrentTimeText(com.dalvitix.dev10.englishaudiobiblecev.TimeFormatter.format(position));
			} else {
				seekBar.setProgress(position);
				setCurrentTimeText("0:00");
			}

			// only re-post if the player is preparing or playing
			if (audioService.isPlaying()) {
				seekBar.postDelayed(progressUpdater, 1000);
			}
		}
	};

	/**
	 * Cancels any metadata fetch and the blinking before the base teardown, and drops the service
	 * reference so later callbacks see it as missing.
	 */
	@Override
	protected void onDestroy() {
		if (null != infoTask) {
			infoTask.cancel(true);
			infoTask = null;
		}
		pendingItem = null;
		if (null != blinkTimer) {
			blinkTimer.stop();
		}
		audioService = null;
		super.onDestroy();
	}

	/**
	 * Called only when the activity is recreated for a configuration change; sets the flag before
	 * returning the base class's retained object.
	 */
	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		retainedForConfigChange = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * Uri compared with an item's uri by isDifferentPage; when they are equal, live-stream info
	 * skips the network fetch. It is saved and restored with the instance state, and volatile so a
	 * write from another thread is seen on the main thread.
	 */
	volatile String lastInvalidPage;

	/**
	 * Saves everything onCreate restores. The description scroll offset is read live from the
	 * dialog's scroll view and written only while the dialog is showing; otherwise onCreate falls
	 * back to 0.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		if (null != pendingItem) {
			outState.putParcelable("GettingTrackInfo", pendingItem);
		}

		outState.putString("LastBad7Html", lastInvalidPage);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		if ((showingTrackInfo) && (null != trackInfoView)) {
			View scrollView = trackInfoView
					.findViewById(R.id.scrollview);
			if (null != scrollView) {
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
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	/**
	 * Asks the manager to rebuild the playlist from the resource arrays. The manager first gets an
	 * empty playlist carrying this screen's name, modes and owner class, then the EXPAND intent
	 * with the array ids and JSON file name; SAVE_AFTER_EXPANDING makes it save the result. The
	 * outcome arrives as PLAYLIST_EXPANDED or ERROR in PlaylistManagerReceiver, which stops the
	 * animation started here.
	 */
	private void expandPlaylist() {
		Intent intent = new Intent(
				"com.dalvitix.dev10.englishaudiobiblecev.Audio39409.PlaylistManager.action.EXPAND", null, getApplicationContext(),
				Audio39409_PlaylistManager.class);
		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
		builder.name = "Audio39409/playlist_341947_214224_39409";
		builder.loadMode = Playlist.LoadMode.AUTOMATIC;
		builder.shuffleMode = getShuffleMode();
		builder.repeatMode = getRepeatMode();
		builder.ownerClassName = getClass().getName();
		Audio39409_PlaylistManager.setCurrentPlaylist(builder.build());

		intent.putExtra(
				"com.dalvitix.dev10.englishaudiobiblecev.PlaylistManager.extra.FILES_RES_ID",
				R.array.Audio39409_track_files);
		intent.putExtra(
				"com.dalvitix.dev10.englishaudiobiblecev.PlaylistManager.extra.TITLES_RES_ID",
				R.array.Audio39409_track_titles);
		intent.putExtra(
				"com.dalvitix.dev10.englishaudiobiblecev.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
				R.array.Audio39409_track_descriptions);
		intent.putExtra(
				"com.dalvitix.dev10.englishaudiobiblecev.PlaylistManager.extra.TRACK_TYPES_RES_ID",
				R.array.Audio39409_track_types);
		intent.putExtra(
				"com.dalvitix.dev10.englishaudiobiblecev.PlaylistManager.extra.FILENAME",
				"Audio39409_playlist.json");
		intent.putExtra(
				"com.dalvitix.dev10.englishaudiobiblecev.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
				true);
		startService(intent);
		startRefreshAnimation();
	}

	/**
	 * Installs the adapter on first use and afterwards only swaps its playlist. It then scrolls to
	 * the saved listIndex (default 0) and handles any pending auto-play.
	 */
	private void refreshAdapter() {
		if (null == recyclerView) {
			return;
		}

		PlaylistAdapter adapter = null;
		if (null == (adapter = (PlaylistAdapter) recyclerView.getAdapter())) {
			recyclerView.setAdapter(new PlaylistAdapter(this, this, this,
					playlist, R.layout.audio_list_row_audio39409));
		} else {
			adapter = (PlaylistAdapter) recyclerView.getAdapter();
			if (null != adapter) {
				adapter.setPlaylist(playlist);
			}
		}

		SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
		if (null != prefs) {
			int position = prefs.getInt("listIndex", 0);

			if (null != layoutManager) {
				layoutManager.scrollToPosition(position);
			}
		}

		// Auto-play starts only when the service is stopped, or paused on a different playlist, so
		// it does not interrupt playback. Example: autoPlayTrack=2 while the service is paused on
		// this same playlist starts nothing, but autoPlayTrack still returns to -1.
		if ((null != playlist) && (null != audioService)) {
			if (autoPlayTrack >= 0) {
				Playlist serviceList = audioService.getPlaylist();
				boolean playingPlaylist = playlist.isSamePlaylist(serviceList);

				if (audioService.isStopped() || (audioService.isPaused() && !playingPlaylist)) {
					playTrack(autoPlayTrack);
				}

				autoPlayTrack = -1;
			} else {
				// Without autoPlayTrack or startPlaybackOnLoad there is nothing to start.
				if (!startPlaybackOnLoad) {
					return;
				}

				Playlist serviceList = audioService.getPlaylist();
				boolean playingPlaylist = playlist.isSamePlaylist(serviceList);

				if (audioService.isStopped() || (audioService.isPaused() && !playingPlaylist)) {
					playTrack(0);
				}
			}
			// Cleared whenever a service was available, whether or not playback started.
			startPlaybackOnLoad = false;
		}
	}

	/**
	 * Adapter row tap: a negative index (no row) is ignored; otherwise the track plays and a Play
	 * analytics event is logged.
	 */
	@Override
	public final void onItemClick(int index) {
		if (index < 0) {
			return;
		}

		playTrack(index);

		// event code block
		getEventName();
		getString(R.string.Audio39409_activity_title);
		Analytics.logEvent("Audio", "Play", "Audio39409");
	}

	/**
	 * Marks the index as current in the local playlist. Only when the adapter has an item there
	 * and the service is known does it push the playlist to the service, reset retries, switch
	 * auto-play off and send a PLAY intent carrying the index.
	 */
	private void playTrack(final int index) {
		if (null != playlist) {
			playlist.setCurrentIndex(index);
		}

		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView
				.getAdapter();

		AudioItem item = null;
		if (null != adapter) {
			item = (AudioItem) adapter.getItem(index);
		}

		if ((null != item) && (null != audioService)) {
			audioService.setPlaylist(playlist);
			audioService.retryCount = 0;
			audioService.setAutoPlay(false);

			Intent newIntent = new Intent(audioService.getPlayAction(), null,
					Audio39409.this, audioService.getClass());
			newIntent.putExtra("com.dalvitix.dev10.englishaudiobiblecev.extra.TRACK_INDEX", index);
			startService(newIntent);

			// Dropping titleView makes the next setTrackTitle look the view up again.
			titleView = null;

			// If unbound, the same PLAY intent is used to bind and playerConnection then updates
			// the controls; otherwise they are updated now.
			if (!serviceBound) {
				bindRequested = true;
				bindService(newIntent, playerConnection, Context.BIND_AUTO_CREATE);
			} else {
				updateControls();
			}
		}
	}

	/**
	 * Named preference file holding REPEAT_MODE and PLAYLIST_MODE, separate from the
	 * activity-private getPreferences file used for listIndex.
	 */
	private SharedPreferences getPlayerPreferences() {
		return getSharedPreferences("com.dalvitix.dev10.englishaudiobiblecev.AudioActivity",
				Context.MODE_PRIVATE);
	}

	/**
	 * Applies a repeat mode to the service, the local playlist and the indicator, then commits it
	 * to the player preferences so getRepeatMode returns it. A toast appears only for a non-empty
	 * message: the indicator button passes one, the options menu passes null.
	 */
	private void setRepeatMode(Playlist.RepeatMode mode, String message) {
		if (null != audioService) {
			audioService.setRepeatMode(mode);
		}

		if (null != playlist) {
			playlist.repeatMode = mode;
		}

		updateRepeatIndicator(mode);

		SharedPreferences prefs = getPlayerPreferences();
		if (null != prefs) {
			SharedPreferences.Editor editor = prefs.edit();
			if (null != editor) {
				editor.putString(REPEAT_MODE, mode.name());
				editor.commit();
			}
		}

		if ((null != message) && (message.length() > 0)) {
			showToast(message);
		}
	}

	/**
	 * Applies a shuffle mode to the local playlist and to the service's playlist, updates the
	 * indicator and persists the mode. Turning shuffle on reorders the local list. The service
	 * list is reshuffled only when hasSameOrder says it differs from the local one, so a service
	 * list already in the local order keeps that order.
	 */
	private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
		if (null != playlist) {
			playlist.shuffleMode = mode;

			if (mode == Playlist.ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}
		}

		Playlist srvList = null;
		if (null != audioService) {
			srvList = audioService.getPlaylist();
		}

		if (null != srvList) {
			srvList.shuffleMode = mode;

			if (mode == Playlist.ShuffleMode.SHUFFLE) {
				boolean reshuffle = true;
				if (null != playlist) {
					reshuffle = !srvList.hasSameOrder(playlist);
				}

				if (reshuffle) {
					srvList.shuffle();
				}
			}
		}

		updateShuffleIndicator(mode);

		SharedPreferences prefs = getPlayerPreferences();
		if (null != prefs) {
			SharedPreferences.Editor editor = prefs.edit();
			if (null != editor) {
				editor.putString(PLAYLIST_MODE, mode.name());
				editor.commit();
			}
		}

		if ((null != message) && (message.length() > 0)) {
			showToast(message);
		}
	}

	/**
	 * Preference keys in the player preferences file; the stored values are enum constant names.
	 */
	private static final String REPEAT_MODE = "REPEAT_MODE";
	private static final String PLAYLIST_MODE = "PLAYLIST_MODE";

	/**
	 * Reads the stored repeat mode name, defaulting to OFF. valueOf throws
	 * IllegalArgumentException for a name that is not a RepeatMode constant. Because valueOf never
	 * returns null, the fallbacks to the playlist, the service and OFF apply only when no
	 * preferences object is returned.
	 */
	private Playlist.RepeatMode getRepeatMode() {
		Playlist.RepeatMode mode = null;
		SharedPreferences prefs = getPlayerPreferences();

		if (null != prefs) {
			mode = Playlist.RepeatMode.valueOf(prefs.getString(REPEAT_MODE,
					Playlist.RepeatMode.OFF.name()));
		}

		if (null == mode) {
			if (null != playlist) {
				mode = playlist.repeatMode;
			} else if (null != audioService) {
				mode = audioService.getRepeatMode();
			} else {
				mode = Playlist.RepeatMode.OFF;
			}
		}

		return mode;
	}

	/**
	 * Same scheme as getRepeatMode for the shuffle mode, defaulting to SEQUENTIAL.
	 */
	private Playlist.ShuffleMode getShuffleMode() {
		Playlist.ShuffleMode mode = null;
		SharedPreferences prefs = getPlayerPreferences();

		if (null != prefs) {
			mode = Playlist.ShuffleMode.valueOf(prefs.getString(PLAYLIST_MODE,
					Playlist.ShuffleMode.SEQUENTIAL.name()));
		}

		if (null == mode) {
			if (null != playlist) {
				mode = playlist.shuffleMode;
			} else if (null != audioService) {
				mode = audioService.getShuffleMode();
			} else {
				mode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}

		return mode;
	}

	/**
	 * Stores the first fully visible row, or 0 when none is
	 * (findFirstCompletelyVisibleItemPosition gives -1, e.g. for an empty list). The playlist's
	 * player state and current index go into the same activity-private preferences.
	 */
	private void savePlaylistPosition() {
		if (null == layoutManager) {
			return;
		}

		int index = layoutManager.findFirstCompletelyVisibleItemPosition();
		if (index == -1) {
			index = 0;
		}

		SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
		if (null != prefs) {
			SharedPreferences.Editor editor = prefs.edit();
			if (null != editor) {
				editor.putInt("listIndex", index);
				if (null != playlist) {
					editor.putString("playerState", playlist.playerState.name());
					editor.putInt("currentTrack", playlist.getCurrentIndex());
				}
				editor.commit();
			}
		}
	}

	// action bar menu
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflates the menu, keeps or removes share and refresh, and starts a refresh animation
		// requested before the menu existed. The result comes from the base class's
		// createOptionsMenu helper.
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);

		if (shareMenuVisible) {
			MenuItem shareMenuItem = menu.findItem(R.id.share);
			if (null != shareMenuItem) {
				shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (null != shareMenuItem) {
					shareMenuItem
							.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareMenuItem
							.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}

		// refreshMenuItem is captured only here, so startRefreshAnimation can act only once the
		// menu is built.
		if (needRefreshAction) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (startProgressWhenReady) {
				startRefreshAnimation();
			}
		} else {
			// discard the menu action
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.createOptionsMenu(inflater, menu);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// Each time the menu opens, ticks the submenu entries matching the saved shuffle and
		// repeat modes; an unmatched repeat mode leaves the off entry ticked.
		int subItemIdToCheck = R.id.shuffle_mode_off;

		MenuItem shuffleMode = menu.findItem(R.id.shuffle_mode);
		if (null != shuffleMode) {
			SubMenu subMenu = shuffleMode.getSubMenu();
			if (null != subMenu) {
				subItemIdToCheck = (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) ? R.id.shuffle_mode_off
						: R.id.shuffle_mode_on;
				MenuItem subItemToCheck = subMenu.findItem(subItemIdToCheck);
				if (null != subItemToCheck) {
					subItemToCheck.setChecked(true);
				}
			}
		}

		subItemIdToCheck = R.id.repeat_mode_off;
		MenuItem repeatMode = menu.findItem(R.id.repeat_mode);
		if (null != repeatMode) {
			SubMenu subMenu = repeatMode.getSubMenu();
			if (null != subMenu) {
				Playlist.RepeatMode mode = getRepeatMode();
				switch (mode) {
				case ONE_TRACK:
					subItemIdToCheck = R.id.repeat_mode_single;
					break;
				case ALL_TRACKS:
					subItemIdToCheck = R.id.repeat_mode_all;
					break;
				default:
					break;
				}

				MenuItem subItemToCheck = subMenu.findItem(subItemIdToCheck);
				if (null != subItemToCheck) {
					subItemToCheck.setChecked(true);
				}
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handle item selection
		boolean handled = false;
		// handled stays false for unmatched items and for the shuffle entries, so those also reach
		// the base class.
		switch (item.getItemId()) {
		// action bar menu
		case R.id.goto_current_track:
			// isPlayingPlaylist guarantees audioService is non-null before its playlist is read. A
			// current index of -1 means no current track, which shows a toast instead.
			if (isPlayingPlaylist() && audioService.getPlaylist().getCurrentIndex() != -1) {
				layoutManager.scrollToPosition(audioService.getPlaylist().getCurrentIndex());
			} else {
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
			}
			handled = true;
			break;

		case R.id.refresh:
			// The scroll position is saved before expanding so refreshAdapter can return to it
			// when the expanded playlist arrives.
			savePlaylistPosition();
			expandPlaylist();
			// event code block
			getEventName();
			getString(R.string.Audio39409_activity_title);
			Analytics.logEvent("Audio", "Refresh", "Audio39409");
			Analytics.logDetail("Audio", "Refresh", null);
			handled = true;
			break;

		case R.id.shuffle_mode_off:
			setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
			break;
		case R.id.shuffle_mode_on:
			setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
			break;
		case R.id.repeat_mode_off:
			// Repeat changes need a local playlist; without one the item is passed on to the base
			// class.
			if (null != playlist) {
				setRepeatMode(Playlist.RepeatMode.OFF, null);
				handled = true;
			}
			break;
		case R.id.repeat_mode_single:
			if (null != playlist) {
				setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
				handled = true;
			}
			break;
		case R.id.repeat_mode_all:
			if (null != playlist) {
				setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
				handled = true;
			}
			break;
		case R.id.stop:
			if (null != audioService) {
				Intent stopIntent = new Intent(audioService.getStopAction(),
						null, Audio39409.this, audioService.getClass());
				startService(stopIntent);
			}
			handled = true;
			break;
		// Share text comes from the first source that yields text. First is the service's
		// now-playing text, ignored when empty or equal to no_track, plus a shareable uri. Next is
		// the local current item through buildNowPlayingText. Last is listening_to with
		// PlaybackLabels' label for selectedIndex.
		case R.id.share:
			String text = "";
			if ((null != audioService) && audioService.hasTrack()) {
				String title = audioService.getNowPlayingText();
				if (null != title) {
					if ((title.length() > 0)
							&& (!title
									.equals(getString(R.string.no_track)))) {
						text = getString(R.string.listening_to, title);
					}
				}

				AudioItem currentItem = audioService.getCurrentItem();
				if ((null != currentItem) && currentItem.hasShareableUri()) {
					if (text.length() > 0) {
						text += " ";
					}
					text += currentItem.uri;
				}
			} else if ((null != playlist) && (playlist.getCurrentIndex() != -1)) {
				text = buildNowPlayingText(playlist.getCurrentItem());
			}

			if (0 == text.length()) {
				text = getString(R.string.listening_to,
						PlaybackLabels.getLabel(this, selectedIndex));
			}

			// Plain-text ACTION_SEND, started directly without a chooser.
			Intent sendIntent = new Intent();
			sendIntent.setAction(Intent.ACTION_SEND);
			sendIntent.setType("text/plain");
			sendIntent.putExtra(Intent.EXTRA_TEXT, text);
			startActivity(sendIntent);
			handled = true;
			break;
		}

		return handled ? handled : super.onOptionsItemSelected(item);
	}

	/**
	 * True only when both the service and the local playlist exist and isSamePlaylist matches the
	 * service's playlist. Most controls act on the service only when this holds.
	 */
	private boolean isPlayingPlaylist() {
		boolean isPlaying = false;

		if ((null != audioService) && (null != playlist)) {
			Playlist serviceList = audioService.getPlaylist();
			if (playlist.isSamePlaylist(serviceList)) {
				isPlaying = true;
			}
		}

		return isPlaying;
	}

	/**
	 * Builds a row's context menu. Every entry's item id is the playlist index, and its group id
	 * names the action (6 info, 1 ringtone, 2 notification, 3 alarm, 4 share) that
	 * onContextItemSelected dispatches on. An invalid index produces an empty menu.
	 */
	@Override
	public final void onCreateItemContextMenu(ContextMenu menu, int itemId) {
		if (null == playlist) {
			return;
		}

		if (!playlist.isValidIndex(itemId)) {
			return;
		}

		AudioItem item = playlist.getItem(itemId);
		if (item != null) {
			menu.setHeaderTitle(item.title);
			menu.add(6, itemId, 0,
					R.string.audio_context_menu_track_info);
		} else {
			menu.setHeaderTitle(R.string.audio_context_menu_title);
		}
		// The ringtone entry also needs telephony, as reported by isPhone.
		if (ringtoneEnabled && isPhone()) {
			menu.add(1, itemId, 0,
					R.string.audio_context_menu_ringtone);
		}
		if (notificationEnabled) {
			menu.add(2, itemId, 0,
					R.string.audio_context_menu_notification_sound);
		}
		if (alarmEnabled) {
			menu
					.add(3, itemId, 0,	R.string.audio_context_menu_alarm_sound);
		}
		if (shareEnabled) {
			menu.add(4, itemId, 0, R.string.audio_context_menu_share);
		}
	}

	/**
	 * Dispatches on the group id, with the playlist index taken from the item id. An id of -1 and
	 * unknown groups go to the base class; every handled group returns true.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		int index = item.getItemId();
		if (index == -1) {
			return super.onContextItemSelected(item);
		}

		int groupId = item.getGroupId();
		switch (groupId) {
		// Track info: stores the item and shows progress dialog 3, whose onPrepareDialog starts
		// the metadata fetch.
		case 6: {
			if (null == playlist) {
				break;
			}

			AudioItem item2 = playlist.getItem(index);
			if (null != item2) {
				item2.type.isLiveStream();
				pendingItem = item2;
				showDialog(3); // progress dialog
			}
			break;
		}
		// Sound entries need write-settings access first, granted through the system screen and
		// onActivityResult, and then storage permission, before setAsSound runs.
		case 1:
			if (ringtoneEnabled) {
				if (canWriteSettings()) {
					// check external storage permissions
					requestStoragePermission(1, index);
				} else {
					requestWriteSettingsPermission(1, index);
				}
			}
			break;
		case 2:
			if (notificationEnabled) {
				if (canWriteSettings()) {
					requestStoragePermission(2, index);
				} else {
					requestWriteSettingsPermission(2, index);
				}
			}
			break;
		case 3:
			if (alarmEnabled) {
				if (canWriteSettings()) {
					requestStoragePermission(3, index);
				} else {
					requestWriteSettingsPermission(3, index);
				}
			}
			break;
		case 4:
			if (shareEnabled) {
				Intent sendIntent = null;
				if (null != playlist) {
					AudioItem item2 = playlist.getItem(index);
					if (null != item2) {
						String text = buildNowPlayingText(item2);
						if (0 == text.length()) {
							text = getString(R.string.listening_to,
									PlaybackLabels.getLabel(this, selectedIndex));
						}

						sendIntent = new Intent();
						sendIntent.setAction(Intent.ACTION_SEND);
						sendIntent.setType("text/plain");
						sendIntent.putExtra(Intent.EXTRA_TEXT, text);
					} else {
						Toast.makeText(Audio39409.this,
								R.string.error_could_not_get_selected_item,
								Toast.LENGTH_LONG).show();
					}
				} else {
					Toast.makeText(Audio39409.this,
							R.string.error_no_playlist, Toast.LENGTH_LONG)
							.show();
				}

				if (null != sendIntent) {
					startActivity(sendIntent);
				}
			}
			break;
		// Download then play: builds a PLAY intent for this track with its index, playlist id,
		// manager prefix, title, and a pending intent that reloads the playlist JSON. That intent
		// is wrapped in a PendingIntent and handed to the download. Each PendingIntent uses a
		// fresh IdGenerator request code so it does not replace another outstanding one.
		case 11: // download
			if (playlist != null) {
				final AudioItem item2 = playlist.getItem(index);
				if ((null != item2) && item2.isDownloadable()
						&& (item2.type.isLiveStream() == false)) {
					int requestCode = IdGenerator.next();
					Playlist loadedPlaylist = playlist;
					String onRestoreTitle = item2.title;

					Intent playIntent = new Intent(
							"com.dalvitix.dev10.englishaudiobiblecev.audio.action.PLAY", null, Audio39409.this,
							AudioService.class);
					playIntent.putExtra(
							"com.dalvitix.dev10.englishaudiobiblecev.extra.TRACK_INDEX",
							index);
					playIntent.putExtra(
							"com.dalvitix.dev10.englishaudiobiblecev.extra.PLAYER_TYPE",
							0);

					if (null != loadedPlaylist) {
						playIntent.putExtra("com.dalvitix.dev10.englishaudiobiblecev.extra.PLAYLIST_ID",
								loadedPlaylist.id);
					}

					playIntent.putExtra(
							"com.dalvitix.dev10.englishaudiobiblecev.extra.PLAYLIST_MANAGER_PREFIX",
							Audio39409_PlaylistManager.getActionPrefix());

					if ((null != onRestoreTitle) && (!onRestoreTitle.isEmpty())) {
						playIntent.putExtra("com.dalvitix.dev10.englishaudiobiblecev.extra.TITLE",
								onRestoreTitle);
					}

					Intent managerIntent = Audio39409_PlaylistManager
							.loadIntent(this, "Audio39409_playlist.json");
					playIntent
							.putExtra(
									"com.dalvitix.dev10.englishaudiobiblecev.extra.PLAYLIST_LOAD_INTENT",
									PendingIntent.getService(Audio39409.this,
											IdGenerator.next(), managerIntent, 0));

					PendingIntent autoQueuePlayPendingIntent = PendingIntent
							.getService(this, requestCode, playIntent, 0);

					if (null != autoQueuePlayPendingIntent) {
						// A bound cache service takes the download directly; otherwise the
						// DOWNLOAD action starts the service with the same uri and autoplay
						// intent.
						if (null != cacheService) {
							cacheService.downloadFile(item2.uri,
									false, true, autoQueuePlayPendingIntent);
						} else {
							Intent intent = new Intent(
									"com.dalvitix.dev10.englishaudiobiblecev.AudioCache.action.DOWNLOAD", null,
									getApplicationContext(), AudioCacheService.class);
							intent.putExtra(
									"com.dalvitix.dev10.englishaudiobiblecev.extra.FROM_URI",
									item2.uri);
							intent.putExtra(
									"com.dalvitix.dev10.englishaudiobiblecev.extra.AUTOPLAY", true);
							intent.putExtra(
									"com.dalvitix.dev10.englishaudiobiblecev.extra.AUTOPLAY_INTENT",
									autoQueuePlayPendingIntent);
							startService(intent);
						}

						// event code block
						getEventName();
						getString(R.string.Audio39409_activity_title);
						Analytics.logEvent("Audio", "Play", "Audio39409");
					} else {
						Toast.makeText(
								Audio39409.this,
								R.string.error_unable_to_start_audio_service,
								Toast.LENGTH_LONG).show();
					}
				}
			}
			break;
		// Background download: the same checks as group 11, but without an autoplay intent.
		case 12: // background download
			if (playlist != null) {
				AudioItem item2 = playlist.getItem(index);
				if ((null != item2) && item2.isDownloadable()
						&& (item2.type.isLiveStream() == false)) {
					if (null != cacheService) {
						cacheService.downloadFile(item2.uri);
					} else {
						Intent intent = new Intent(
								"com.dalvitix.dev10.englishaudiobiblecev.AudioCache.action.DOWNLOAD", null,
								getApplicationContext(), AudioCacheService.class);
						intent.putExtra(
								"com.dalvitix.dev10.englishaudiobiblecev.extra.FROM_URI", item2.uri);
						intent.putExtra(
								"com.dalvitix.dev10.englishaudiobiblecev.extra.AUTOPLAY", false);
						startService(intent);
					}
				}
			}
			break;
		// Keep: acts only with a bound cache service, which downloads the item's uri.
		case 13: // keep
			if ((playlist != null) && (null != cacheService)) {
				AudioItem item2 = playlist.getItem(index);
				if (null != item2) {
					cacheService.downloadFile(item2.uri);
				}
			}
			break;
		case 14: // play
		{
			playTrack(index);

			// event code block
			getEventName();
			getString(R.string.Audio39409_activity_title);
			Analytics.logEvent("Audio", "Play", "Audio39409");
			break;
		}
		// Restart: if the service is playing this playlist at this index, it seeks to 0 and the
		// stored progress is reset. Otherwise only the stored progress is reset, which needs the
		// cache service. The list is redrawn when anything changed.
		case 18: {
			if (null == audioService) {
				break;
			}

			if (null == playlist) {
				break;
			}

			boolean playingCurrentTrack = playlist
					.isSamePlaylist(audioService.getPlaylist())
					&& playlist.isCurrentIndex(index);
			boolean updateIndicators = false;
			if (playingCurrentTrack) {
				audioService.retryCount = 0;
				audioService.setAutoPlay(false);
				audioService.seekTo(0);

				if (null != cacheService) {
					cacheService.setProgress(playlist.getUri(index), 0);
				}
				updateIndicators = true;
			} else {
				if (null != cacheService) {
					cacheService.setProgress(playlist.getUri(index), 0);
					updateIndicators = true;
				}
			}

			if (updateIndicators) {
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (null != adapter) {
					adapter.notifyDataSetChanged();
				}
			}
			break;
		}
		// Deletes the cached copy, either directly or through the DELETE action when the cache
		// service is not bound.
		case 19: // delete cached file
			if (playlist != null) {
				final AudioItem item2 = playlist.getItem(index);
				if (null != item2) {
					if (null != cacheService) {
						cacheService.deleteFile(item2.uri);
					} else {
						Intent intent = new Intent(
								"com.dalvitix.dev10.englishaudiobiblecev.AudioCache.action.DELETE", null,
								getApplicationContext(), AudioCacheService.class);
						intent.putExtra(
								"com.dalvitix.dev10.englishaudiobiblecev.extra.FROM_URI", item2.uri);
						startService(intent);
					}
				}
			}
			break;
		case 15: // stream
		{
			playTrack(index);

			// event code block
			getEventName();
			getString(R.string.Audio39409_activity_title);
			Analytics.logEvent("Audio", "Play", "Audio39409");
			break;
		}
		// Pause and stop act only when the service is on this playlist and the row is its current
		// track.
		case 16: // pause
			if (null == audioService) {
				break;
			}

			if (null == playlist) {
				break;
			}

			if (playlist.isSamePlaylist(audioService.getPlaylist())
					&& playlist.isCurrentIndex(index)) {
				audioService.retryCount = 0;
				audioService.setAutoPlay(false);
				Intent pauseIntent = new Intent(
						audioService.getPauseAction(),
						null, Audio39409.this, audioService.getClass());
				startService(pauseIntent);
			}
			break;
		case 17: // stop
			if (null == audioService) {
				break;
			}

			if (null == playlist) {
				break;
			}

			if (playlist.isSamePlaylist(audioService.getPlaylist())
					&& playlist.isCurrentIndex(index)) {
				audioService.retryCount = 0;
				audioService.setAutoPlay(false);
				Intent stopIntent = new Intent(
						audioService.getStopAction(),
						null, Audio39409.this, audioService.getClass());
				startService(stopIntent);
			}
			break;
		default:
			return super.onContextItemSelected(item);
		}

		return true;
	}

	/**
	 * Records type and index as pending, then does one of three things. If the permission is
	 * already held, setAsSound runs at once. Otherwise a rationale dialog is shown, or the
	 * permission is requested with the type as requestCode, so onRequestPermissionsResult can map
	 * 1, 2 and 3 back to ringtone, notification and alarm.
	 */
	private void requestStoragePermission(final int type, final int index) {

		pendingRequestType = type;
		pendingItemId = index;

		if (ContextCompat.checkSelfPermission(this,
				Manifest.permission.WRITE_EXTERNAL_STORAGE)
				!= PackageManager.PERMISSION_GRANTED) {
			// Should we show an explanation?
			if (ActivityCompat
					.shouldShowRequestPermissionRationale(this,
							Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				// On OK the request uses pendingRequestType as its code; cancel, dismissal and any
				// other button clear the pending fields.
				showPermissionDialog(getString(R.string.file_save_permission_request),
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								switch (which) {
									case DialogInterface.BUTTON_POSITIVE:
										ActivityCompat
												.requestPermissions(
														Audio39409.this,
														new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
														pendingRequestType);
										break;
									case DialogInterface.BUTTON_NEGATIVE:
										pendingRequestType = -1;
										pendingItemId = -1;
										break;
									default:
										pendingRequestType = -1;
										pendingItemId = -1;
										break;
								}
							}
						},
						new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialog) {
								pendingRequestType = -1;
								pendingItemId = -1;
							}
						});
			} else {
				// No explanation needed, we can request the permission.
				ActivityCompat
						.requestPermissions(this,
								new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
								type);
			}
		} else {
			// Permission has already been granted
			switch (type) {
				case 1:
					setAsSound(index, RingtoneManager.TYPE_RINGTONE);
					break;
				case 2:
					setAsSound(index, RingtoneManager.TYPE_NOTIFICATION);
					break;
				case 3:
					setAsSound(index, RingtoneManager.TYPE_ALARM);
					break;
			}
			// Types other than 1 to 3 set nothing, and the pending fields are cleared either way.
			pendingRequestType = -1;
			pendingItemId = -1;
		}
	}

	/**
	 * One click listener serves both buttons and decides by the which argument; dismissing with
	 * back goes to the cancel listener.
	 */
	private void showPermissionDialog(String message,
	                                  DialogInterface.OnClickListener clickListener,
	                                  DialogInterface.OnCancelListener cancelListener) {
		new AlertDialog.Builder(this)
				.setMessage(message)
				.setPositiveButton(android.R.string.ok, clickListener)
				.setNegativeButton(android.R.string.cancel, clickListener)
				.setOnCancelListener(cancelListener)
				.create()
				.show();
	}

	/**
	 * Maps the requestCode back to a sound type and calls setAsSound with the stored
	 * pendingItemId, but only when the first result is granted. The pending fields are cleared for
	 * every code, including ones passed to the base class.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode,
	                                       String permissions[], int[] grantResults) {
		switch (requestCode) {
			case 1:
				// If request is cancelled, the result arrays are empty.
				if ((grantResults.length > 0)
						&& (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
					setAsSound(pendingItemId, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			case 2:
				if ((grantResults.length > 0)
						&& (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
					setAsSound(pendingItemId, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			case 3:
				if ((grantResults.length > 0)
						&& (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
					setAsSound(pendingItemId, RingtoneManager.TYPE_ALARM);
				}
				break;
			default:
				super.onRequestPermissionsResult(requestCode, permissions,
						grantResults);
				break;
		}

		pendingRequestType = -1;
		pendingItemId = -1;
	}

	/**
	 * Stores the pending request and asks the user to open the system write-settings screen for
	 * this app. The return arrives in onActivityResult under REQUEST_WRITE_SETTINGS.
	 */
	private void requestWriteSettingsPermission(final int type, final int index) {

		pendingRequestType = type;
		pendingItemId = index;

		showPermissionDialog(getString(R.string.write_settings_permission_request),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
							case DialogInterface.BUTTON_POSITIVE:
								Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
								intent.setData(Uri.parse("package:com.dalvitix.dev10.englishaudiobiblecev"));
								startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
								break;
							case DialogInterface.BUTTON_NEGATIVE:
								pendingRequestType = -1;
								pendingItemId = -1;
								break;
							default:
								pendingRequestType = -1;
								pendingItemId = -1;
								break;
						}
					}
				},
				new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						pendingRequestType = -1;
						pendingItemId = -1;
					}
				});
	}

	/**
	 * Write-settings is a special permission from API 23 (M); earlier versions have no such check,
	 * so access is assumed.
	 */
	private boolean canWriteSettings() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			return Settings.System.canWrite(this);
		}

		return true;
	}

	/**
	 * Called by the metadata callbacks when a fetch finishes. It clears the task and the pending
	 * item, then posts to the main-thread handler, which removes progress dialog 3, fills the
	 * trackInfo* fields and shows dialog 2. Artist, album and year are blanked, so those sections
	 * are hidden.
	 */
	void showTrackInfo(final AudioItem item, final StreamMetadata metadata) {
		infoTask = null;
		pendingItem = null;
		if (null != handler) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					removeDialog(3);

					// Without metadata, only the title is set and the stream-status section is
					// empty. With metadata whose song title is non-empty, the title becomes item
					// title, two line separators, then song title; titles A and B give A, a blank
					// line, then B.
					if ((null == metadata) || (metadata == StreamMetadata.empty())) {
						trackInfoTitle = item.title;
						trackInfoShoutcast = "";
					} else {
						String line = System.getProperty("line.separator");

						if (metadata.getSongTitle().length() > 0) {
							trackInfoTitle = item.title
									+ line
									+ line
									+ metadata.getSongTitle();
						} else {
							trackInfoTitle = item.title;
						}

						// Five lines joined with the platform line separator: online or offline by
						// a non-zero status, current and unique listeners, peak, max, and bitrate.
						trackInfoShoutcast = getString(metadata.status != 0 ? R.string.metadata_status_online
								: R.string.metadata_status_offline)
								+ line
								+ getString(R.string.metadata_current_listeners,
								metadata.currentListeners, metadata.uniqueListeners)
								+ line
								+ getString(R.string.metadata_peak_listeners,
								metadata.peakListeners)
								+ line
								+ getString(R.string.metadata_max_listeners,
								metadata.maxListeners)
								+ line
								+ getString(R.string.metadata_bitrate,
								metadata.bitrate);
					}

					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = item.description;
					trackInfoScrollY = 0;

					showingTrackInfo = true;
					showDialog(2);// track info dialog

					// Logs one of two details, depending on whether the uri differs from
					// lastInvalidPage.
					if (isDifferentPage(item.uri)) {
						Analytics.logDetail("Audio", "Show Track Info", "Valid 7.html");
					} else {
						Analytics.logDetail("Audio", "Show Track Info", "Invalid 7.html");
					}
				}
			});
		}
	}

	/**
	 * True for a non-null uri that is not lastInvalidPage; a null uri gives false.
	 */
	private boolean isDifferentPage(String current) {
		return ((null != current) && (!current.equals(lastInvalidPage)));
	}

	/**
	 * Managed dialogs. Dialog 2 is the track-info alert, whose inflated view is kept in
	 * trackInfoView for onPrepareDialog and onSaveInstanceState. Dialog 3 is the indeterminate
	 * progress dialog shown while metadata loads.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;

		switch (id) {
		case 2: {
			trackInfoView = LayoutInflater.from(this).inflate(
					R.layout.audio_track_info, null);

			dialog = new AlertDialog.Builder(this)
					.setTitle(R.string.track_info_dialog_title)
					.setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							showingTrackInfo = false;
						}
					}).setOnCancelListener(new DialogInterface.OnCancelListener() {
						@Override
						public void onCancel(DialogInterface dialog) {
							showingTrackInfo = false;
						}
					}).create();
			break;
		}

		case 3: {
			ProgressDialog progressDialog = new ProgressDialog(this);

			dialog = progressDialog;

			String message = getString(R.string.getting_track_info);

			progressDialog.setMessage(message);
			progressDialog.setIndeterminate(true);
			// Cancelling the progress dialog aborts the fetch and removes the dialog, so the next
			// showDialog(3) builds a fresh one. Nothing happens if no task is running.
			progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

				@Override
				public void onCancel(DialogInterface dialog) {
					if (null != infoTask) {
						infoTask.cancel(true);
						infoTask = null;
						pendingItem = null;
						removeDialog(3);
					}
				}

			});
			break;
		}

		default:
			dialog = super.onCreateDialog(id);
			break;
		}
		return dialog;
	}

	/**
	 * Runs each time a dialog is shown. For dialog 2 it copies the trackInfo* fields into the
	 * view; for dialog 3 it starts the metadata fetch for pendingItem.
	 */
	@Override
	protected void onPrepareDialog(int id, final Dialog dialog) {
		super.onPrepareDialog(id, dialog);

		switch (id) {
		case 2:
			// Each section (heading, divider line, text) is visible only when its string is
			// non-empty; otherwise all three are GONE.
			if (showingTrackInfo) {
				if (null != trackInfoView) {
					TextView textView = (TextView) trackInfoView
							.findViewById(R.id.title_text);
					if (null != textView) {
						if ((null != trackInfoTitle)
								&& (trackInfoTitle.length() > 0)) {
							textView.setText(trackInfoTitle);
						} else {
							textView.setText(getString(R.string.track_has_no_title));
						}
					}

					View headingView;
					View lineView;
					headingView = trackInfoView
							.findViewById(R.id.artist_heading);
					lineView = trackInfoView.findViewById(R.id.artist_line);
					textView = (TextView) trackInfoView
							.findViewById(R.id.artist_text);
					if ((null != trackInfoArtist)
							&& (trackInfoArtist.length() > 0)) {
						if (null != headingView) {
							headingView.setVisibility(View.VISIBLE);
						}
						if (null != lineView) {
							lineView.setVisibility(View.VISIBLE);
						}
						if (null != textView) {
							textView.setText(trackInfoArtist);
							textView.setVisibility(View.VISIBLE);
						}
					} else {
						if (null != headingView) {
							headingView.setVisibility(View.GONE);
						}
						if (null != lineView) {
							lineView.setVisibility(View.GONE);
						}
						if (null != textView) {
							textView.setVisibility(View.GONE);
						}
					}

					headingView = trackInfoView
							.findViewById(R.id.album_heading);
					lineView = trackInfoView.findViewById(R.id.album_line);
					textView = (TextView) trackInfoView
							.findViewById(R.id.album_text);
					if ((null != trackInfoAlbum)
							&& (trackInfoAlbum.length() > 0)) {
						if (null != headingView) {
							headingView.setVisibility(View.VISIBLE);
						}
						if (null != lineView) {
							lineView.setVisibility(View.VISIBLE);
						}
						if (null != textView) {
							textView.setText(trackInfoAlbum);
							textView.setVisibility(View.VISIBLE);
						}
					} else {
						if (null != headingView) {
							headingView.setVisibility(View.GONE);
						}
						if (null != lineView) {
							lineView.setVisibility(View.GONE);
						}
						if (null != textView) {
							textView.setVisibility(View.GONE);
						}
					}

					headingView = trackInfoView.findViewById(R.id.year_heading);
					lineView = trackInfoView.findViewById(R.id.year_line);
					textView = (TextView) trackInfoView
							.findViewById(R.id.year_text);
					if ((null != trackInfoYear) && (trackInfoYear.length() > 0)) {
						if (null != headingView) {
							headingView.setVisibility(View.VISIBLE);
						}
						if (null != lineView) {
							lineView.setVisibility(View.VISIBLE);
						}
						if (null != textView) {
							textView.setText(trackInfoYear);
							textView.setVisibility(View.VISIBLE);
						}
					} else {
						if (null != headingView) {
							headingView.setVisibility(View.GONE);
						}
						if (null != lineView) {
							lineView.setVisibility(View.GONE);
						}
						if (null != textView) {
							textView.setVisibility(View.GONE);
						}
					}

					headingView = trackInfoView
							.findViewById(R.id.shoutcast_heading);
					lineView = trackInfoView.findViewById(R.id.shoutcast_line);
					textView = (TextView) trackInfoView
							.findViewById(R.id.shoutcast_text);
					if ((null != trackInfoShoutcast)
							&& (trackInfoShoutcast.length() > 0)) {
						if (null != headingView) {
							headingView.setVisibility(View.VISIBLE);
						}
						if (null != lineView) {
							lineView.setVisibility(View.VISIBLE);
						}
						if (null != textView) {
							textView.setText(trackInfoShoutcast);
							textView.setVisibility(View.VISIBLE);
						}
					} else {
						if (null != headingView) {
							headingView.setVisibility(View.GONE);
						}
						if (null != lineView) {
							lineView.setVisibility(View.GONE);
						}
						if (null != textView) {
							textView.setVisibility(View.GONE);
						}
					}

					headingView = trackInfoView
							.findViewById(R.id.description_heading);
					lineView = trackInfoView.findViewById(R.id.description_line);
					textView = (TextView) trackInfoView
							.findViewById(R.id.description_text);
					if ((null != trackInfoDescription)
							&& (trackInfoDescription.length() > 0)) {
						if (null != headingView) {
							headingView.setVisibility(View.VISIBLE);
						}
						if (null != lineView) {
							lineView.setVisibility(View.VISIBLE);
						}
						if (null != textView) {
							textView.setText(trackInfoDescription);
							textView.setVisibility(View.VISIBLE);

							// restore the saved scroll position
							final ScrollView scrollView = (ScrollView) trackInfoView
									.findViewById(R.id.scrollview);
							// The scroll is posted so it runs after the text has been laid out;
							// before layout the scroll view has nothing to scroll within.
							if (null != scrollView) {
								scrollView.post(new Runnable() {
									@Override
									public void run() {
										scrollView.scrollTo(0, trackInfoScrollY);
									}
								});
							}
						}
					} else {
						if (null != headingView) {
							headingView.setVisibility(View.GONE);
						}
						if (null != lineView) {
							lineView.setVisibility(View.GONE);
						}
						if (null != textView) {
							textView.setVisibility(View.GONE);
						}
					}
				}
			}
			break;
		case 3:
			final AudioItem item = pendingItem;
			if (null != item) {
				// Live streams: stream metadata is fetched unless the uri equals lastInvalidPage,
				// in which case empty metadata is shown at once.
				if (item.type.isLiveStream()) {
					if (isDifferentPage(item.uri)) {
						pendingItem = item;

						Audio39409ResultListener callback = new Audio39409ResultListener(
								Audio39409.this, item);

						MediaLoader loader = new MediaLoader(callback);
						infoTask = loader;
						loader.execute(new String[]{item.uri});
					} else {
						showTrackInfo(item, StreamMetadata.empty());
					}
				} else {
					pendingItem = item;

					MetadataCallback callback = new Audio39409MetadataCallback(Audio39409.this, item);

					// Asset tracks are opened from the app's assets, prefixed by the playlist
					// folder when one is set: folder audio and uri a.mp3 give audio/a.mp3. Other
					// tracks use RemoteMetadataTask on the uri.
					if (item.isAsset()) {
						AssetTrackInfoTask trackInfo = new AssetTrackInfoTask(
								callback);
						infoTask = trackInfo;
						try {
							String result = item.uri;
							String rootFolder = (null != playlist) ? playlist.folder : null;
							if ((null != rootFolder) && (!"".equals(rootFolder))) {
								result = rootFolder + "/" + result;
							}
							AssetFileDescriptor fd = getAssets().openFd(result);
							trackInfo.execute(new AssetFileDescriptor[]{fd});
						} catch (IOException e) {
							e.printStackTrace();
							infoTask = null;
							pendingItem = null;
							if (null != handler) {
								handler.post(new Audio39409ErrorRunnable(Audio39409.this, item));
							}
						}
					} else {
						RemoteMetadataTask trackInfo = new RemoteMetadataTask(
								callback);
						infoTask = trackInfo;
						trackInfo.execute(new String[]{item.uri});
					}
				}
			} else {
				// No pending item: a toast runnable is posted and the error is logged.
				if (null != handler) {
					handler.post(new Audio39409ToastRunnable(Audio39409.this));
				}

				Analytics.logDetail("Audio", "Show Track Info", "Error (AudioItem null)");
			}
			break;
		default:
			break;
		}
	}

	/**
	 * Request code for the write-settings screen, distinct from the permission codes 1 to 3.
	 */
	private static final int REQUEST_WRITE_SETTINGS = 50;

	/**
	 * After the write-settings screen, the result code is ignored and the permission is
	 * re-checked. If it is now granted, the pending request continues to the storage-permission
	 * step; otherwise it is dropped.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == REQUEST_WRITE_SETTINGS) {
			if (canWriteSettings()) {
				if ((pendingRequestType != -1) && (pendingItemId != -1)) {
					requestStoragePermission(pendingRequestType, pendingItemId);
				}
			} else {
				pendingRequestType = -1;
				pendingItemId = -1;
			}
		}

		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Treats a missing TelephonyManager as a phone; only PHONE_TYPE_NONE, a device without
	 * telephony, returns false.
	 */
	private boolean isPhone() {
		TelephonyManager manager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		return (manager == null) || (manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
	}

	/**
	 * Hands the item to SetRingtoneService as a ringtone, notification or alarm sound. External
	 * storage must be mounted, the index valid and the item not a live stream, and a ringtone also
	 * needs telephony; each failure shows a toast naming the sound type. The service reports back
	 * through SetRingtoneReceiver's actions.
	 */
	private void setAsSound(final int itemId, final int soundType) {
		String storageState = Environment.getExternalStorageState();
		if (Environment.MEDIA_MOUNTED.equals(storageState)) {
			if (null == playlist) {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG)
						.show();
				return;
			}

			AudioItem item;
			if (playlist.isValidIndex(itemId)) {
				item = playlist.getItem(itemId);
			} else {
				item = null;
			}

			if (null != item) {
				if (item.type.isLiveStream()) {
					Toast.makeText(
							Audio39409.this,
							getString(
									R.string.unable_to_set_live_stream,
									getSetTypeName(soundType)),
							Toast.LENGTH_LONG).show();
				} else if (!isPhone() && (soundType == RingtoneManager.TYPE_RINGTONE)) {
					Toast.makeText(Audio39409.this,
							R.string.unable_to_set_ringtone_on_wifi,
							Toast.LENGTH_LONG).show();
				} else {
					Intent ringtoneIntent = new Intent(Audio39409.this,
							SetRingtoneService.class);
					ringtoneIntent.putExtra(
							"com.dalvitix.dev10.englishaudiobiblecev.SetRingtoneService.AUDIO_ITEM",
							item);
					ringtoneIntent.putExtra(
							"com.dalvitix.dev10.englishaudiobiblecev.SetRingtoneService.AUDIO_FOLDER",
							playlist.folder);
					ringtoneIntent.putExtra(
							"com.dalvitix.dev10.englishaudiobiblecev.SetRingtoneService.RINGTONE_TYPE",
							soundType);
					startService(ringtoneIntent);
				}
			} else {
				Toast.makeText(Audio39409.this,
						R.string.error_could_not_get_selected_item,
						Toast.LENGTH_LONG).show();
			}
		} else {
			Toast.makeText(
					Audio39409.this,
					getString(
							R.string.unable_to_set_no_external_storage,
							getSetTypeName(soundType)),
					Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Maps a RingtoneManager type to its display name. Any other value throws
	 * IllegalArgumentException, so callers pass only the three types used here.
	 */
	private String getSetTypeName(int soundType) {
		String name;
		switch (soundType) {
		case RingtoneManager.TYPE_RINGTONE:
			name = getString(R.string.ringtone);
			break;
		case RingtoneManager.TYPE_NOTIFICATION:
			name = getString(R.string.notification_sound);
			break;
		case RingtoneManager.TYPE_ALARM:
			name = getString(R.string.alarm_sound);
			break;
		default:
			throw new IllegalArgumentException("Invalid type: " + soundType);
		}

		return name;
	}

	/**
	 * Formats the title plus an optional (artist, year, duration) part and a shareable uri, then
	 * wraps it in listening_to. Example: title T, artist A, no year, duration 3:00 gives T (A,
	 * 3:00). With no title the uri alone is used, and a null item yields listening_to with an
	 * empty string.
	 */
	private String buildNowPlayingText(AudioItem item) {
		String text = "";
		if (null != item) {
			String title = item.title;
			if ((null != title) && (title.length() > 0)) {
				String author = item.artist;
				String date = item.year;
				String duration = item.duration;

				boolean hasAuthor = ((null != author)
						&& (author.length() > 0));

				boolean hasDate = ((null != date) && (date.length() > 0));

				boolean hasDuration = ((null != duration) && (duration
						.length() > 0));

				// The parenthesis is added only if at least one of the three parts exists, and
				// commas separate only the parts present.
				if (hasAuthor || hasDate || hasDuration) {
					title += " (";
					if (hasAuthor) {
						title += author;
						if (hasDate) {
							title += ", " + date;
						}
						if (hasDuration) {
							title += ", " + duration;
						}
					} else if (hasDate) {
						title += date;
						if (hasDuration) {
							title += ", " + duration;
						}
					} else if (hasDuration) {
						title += duration;
					}
					title += ")";
				}

				if (item.hasShareableUri()) {
					if (title.length() > 0) {
						title += " ";
					}
					title += item.uri;
				}

				text = title;
			} else if ((null != item.uri) && (item.uri.length() > 0)) {
				text = item.uri;
			} else {
				text = "";
			}
		}

		return getString(R.string.listening_to, text);
	}

	/**
	 * Dispatches the control buttons by view id. Play, pause and stop go to the service by intent.
	 * Prev and next go to the service only when it is on this playlist; otherwise they move the
	 * local index and redraw. Shuffle toggles, and repeat cycles OFF, ONE_TRACK, ALL_TRACKS, then
	 * back to OFF.
	 */
	@Override
	public void onClick(final View view) {
		if (null != view) {
			int viewId = view.getId();
			if (viewId == R.id.play) {
				if (null != audioService) {
					// Play pushes the local playlist first, so the service plays this list at its
					// current index, or at 0 without a playlist.
					audioService.setPlaylist(playlist);
					audioService.retryCount = 0;

					Intent playIntent = new Intent(
							audioService.getPlayAction(),
							null, Audio39409.this, audioService.getClass());
					playIntent
							.putExtra(
									"com.dalvitix.dev10.englishaudiobiblecev.extra.TRACK_INDEX",
									(null != playlist) ? playlist.getCurrentIndex() : 0);
					playIntent.putExtra("com.dalvitix.dev10.englishaudiobiblecev.extra.PLAYER_TYPE",
							0);
					startService(playIntent);

					// event code block
					getEventName();
					getString(R.string.Audio39409_activity_title);
					Analytics.logEvent("Audio", "Play", "Audio39409");
				}
			} else if (viewId == R.id.pause) {
				if (null != audioService) {
					Intent pauseIntent = new Intent(
							audioService.getPauseAction(),
							null, Audio39409.this, audioService.getClass());
					startService(pauseIntent);
				}
			} else if (viewId == R.id.stop) {
				if (null != audioService) {
					Intent stopIntent = new Intent(audioService.getStopAction(),
							null, Audio39409.this, audioService.getClass());
					startService(stopIntent);
				}
			} else if (viewId == R.id.prev) {
				if (isPlayingPlaylist()) {
					Intent prevIntent = new Intent(audioService.getPreviousAction(),
							null, Audio39409.this, audioService.getClass());
					startService(prevIntent);
				} else if (null != playlist){
					playlist.previous();
					RecyclerView.Adapter adapter = recyclerView
							.getAdapter();
					if (null != adapter) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist,
							Toast.LENGTH_LONG).show();
				}
			} else if (viewId == R.id.next) {
				if (isPlayingPlaylist()) {
					Intent nextIntent = new Intent(audioService.getNextAction(),
							null, Audio39409.this, audioService.getClass());
					startService(nextIntent);
				} else if (null != playlist){
					playlist.next(Playlist.AdvanceReason.MANUAL);
					RecyclerView.Adapter adapter = recyclerView
							.getAdapter();
					if (null != adapter) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist,
							Toast.LENGTH_LONG).show();
				}
			} else if (viewId == R.id.indicator_shuffle) {
				if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
					setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
							getString(R.string.audio_shuffle_is_on));
				} else {
					setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
							getString(R.string.audio_shuffle_is_off));
				}
			} else if (viewId == R.id.indicator_repeat) {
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
					setRepeatMode(Playlist.RepeatMode.OFF,
							getString(R.string.repeat_is_off));
					break;
				default:
					break;
				}
			}
		}
	}

	/**
	 * Expands the refresh item's action view when the menu exists; otherwise records
	 * startProgressWhenReady so onCreateOptionsMenu starts it later.
	 */
	private void startRefreshAnimation() {
		if (refreshMenuItem != null) {
			MenuItemCompat.expandActionView(refreshMenuItem);
			startProgressWhenReady = false;
		} else {
			startProgressWhenReady = true;
		}
	}

	/**
	 * Collapses the action view if present and always clears the deferred request.
	 */
	private void stopRefreshAnimation() {
		if (refreshMenuItem != null) {
			MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		startProgressWhenReady = false;
	}

	// applies the service's current playlist state to a newly loaded playlist
	private void syncServicePlaylist(Playlist newPlaylist) {
		// Carries the service's playback position into a newly loaded playlist before handing it
		// over. When the service list no longer matches the activity's playlist, it must be the
		// same playlist as newPlaylist, or nothing is done. Its current index is reused if it
		// still points at the service's current item; otherwise that item is searched by identity,
		// then by uri. Example: index 5 now holds another item and the item is found at 7, so
		// newPlaylist's current index becomes 7.
		if ((null == audioService) || (null == newPlaylist)) {
			return;
		}

		Playlist current = audioService.getPlaylist();
		if (null != current) {
			Playlist.checkState();
			if (!current.matches(playlist)) {
				if (!current.isSamePlaylist(newPlaylist)) {
					return;
				}

				int index = current.getCurrentIndex();
				if ((index == -1) || !AudioItem.areSame(current.getItem(index), audioService.getCurrentItem())) {
					AudioItem item = audioService.getCurrentItem();
					if (null != item) {
						index = newPlaylist.indexOf(item);
						if (index == -1) {
							index = newPlaylist.indexOfUri(item.uri);
						}
					} else {
						index = -1;
					}
				}

				if (newPlaylist.isValidIndex(index)) {
					newPlaylist.setCurrentIndex(index);
				}
			}
			// The service's playback state is copied whenever the service has a playlist; the new
			// list is then pushed and retries are reset.
			newPlaylist.playerState = audioService.getState();
		}

		audioService.setPlaylist(newPlaylist);
		audioService.retryCount = 0;
	}

	/**
	 * True only when the cache service is bound, the name is non-empty and a file exists at the
	 * service's path for that name. It is static and takes the activity so that CacheUpdateTask
	 * can call it.
	 */
	static boolean cachedFileExists(Audio39409 activity, String fileName) {
		return (activity.cacheService != null)
				&& (null != fileName)
				&& (fileName.length() > 0)
				&& (new File(activity.cacheService.getFilePath(fileName))).exists();
	}

	private static boolean isPlaybackStarted() {
		return true;
	}

	private static boolean isSeekBarMissing() {
		return false;
	}

	private static boolean isNowPlayingTextChanged() {
		return true;
	}

	private static boolean isCacheEnabled() {
		return false;
	}

	/**
	 * Background pass over the playlist that reconciles cache entries with files on disk and with
	 * the service's playback state, returning whether the list needs redrawing. activity must be
	 * assigned before execute. The loop stops early when cancelled, and onPostExecute redraws on
	 * the main thread.
	 */
	final class CacheUpdateTask extends AsyncTask<Object, Object, Object> {
		Audio39409 activity;

		@Override
		protected void onCancelled() {

		}

		@Override
		protected Object doInBackground(Object... params) {
			boolean update = false;
			if ((null != activity.playlist)
					&& (null != activity.cacheService)) {
				boolean cacheCleanup = CacheSettings
						.isAutoDownloadEnabled();
				boolean autoDownloading = CacheSettings
						.isAutoDownloadEnabled();

				if (null != activity.audioService) {
					boolean playingPlaylist = activity.playlist
							.isSamePlaylist(activity.audioService.getPlaylist());
					// Outside this playlist the current item is the empty item, and rows are
					// compared against that.
					AudioItem currentItem = playingPlaylist ? activity.audioService
							.getCurrentItem() : AudioItem
							.empty();

					int size = activity.playlist.size();
					for (int i = 0; !isCancelled() && (i < size); i++) {
						AudioItem item = activity.playlist.getItem(i);
						if (null != item) {
							String itemUri = item.uri;
							boolean isCurrentItem = item
									.isSameAs(currentItem);
							if (activity.cacheService
									.isKnown(itemUri)) {
								CacheItem cacheItem = activity.cacheService
										.getCacheItem(itemUri);
								boolean isFavorite = cacheItem
										.cached;
								// Flagged entries lose the flag when their file is missing;
								// unflagged DOWNLOADED entries are flagged if the file exists, and
								// reset to NONE otherwise.
								if (isFavorite) {
									if (!(cacheCleanup && cachedFileExists(activity, cacheItem.fileName))) {
										activity.cacheService
												.setFlag(itemUri, false);
										update = true;
									}
								} else {
									if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
										boolean hasCachedFile = cacheCleanup
												&& cachedFileExists(activity, cacheItem.fileName);

										if (hasCachedFile) {
											activity.cacheService
													.setFlag(itemUri, true);
										} else {
											activity.cacheService
													.setState(itemUri,
															CacheItem.CacheState.NONE);
										}

										update = true;
									}
								}

								CacheItem.CacheState state = cacheItem.state;
								// QUEUED entries are downloaded when auto-download is on and the
								// item is downloadable and not live. PLAYING or STREAMING entries
								// that are not the service's current track become STOPPED.
								if (autoDownloading
										&& (state == CacheItem.CacheState.QUEUED)) {
									if (item.isDownloadable()
											&& (item.type.isLiveStream() == false)) {
										activity.cacheService
												.downloadFile(item.uri);
									}
								} else if (((state == CacheItem.CacheState.PLAYING) || (state == CacheItem.CacheState.STREAMING))
										&& (!playingPlaylist || !isCurrentItem)) {
									activity.cacheService
											.setState(itemUri,
													CacheItem.CacheState.STOPPED);
									update = true;
								}
							}

							// The current track's entry mirrors the service: STREAMING or PLAYING
							// while playing, PAUSED when paused.
							if (playingPlaylist && isCurrentItem) {
								if (activity.audioService.isPlaying()) {
									if (activity.audioService.isStreaming()) {
										activity.cacheService
												.setState(itemUri,
														CacheItem.CacheState.STREAMING);
									} else {
										activity.cacheService
												.setState(itemUri,
														CacheItem.CacheState.PLAYING);
									}
									update = true;
								} else if (activity.audioService.isPaused()) {
									activity.cacheService
											.setState(itemUri,
													CacheItem.CacheState.PAUSED);
									update = true;
								}
							}
						}
					}
				} else {
					// Without a service only the file checks apply, and playback states are left
					// as they are.
					int size = activity.playlist.size();
					for (int i = 0; !isCancelled() && (i < size); i++) {
						AudioItem item = activity.playlist.getItem(i);
						if (null != item) {
							String itemUri = item.uri;
							if (activity.cacheService
									.isKnown(itemUri)) {
								CacheItem cacheItem = activity.cacheService
										.getCacheItem(itemUri);
								boolean isFavorite = cacheItem
										.cached;
								if (isFavorite) {
									if (!(cacheCleanup && cachedFileExists(activity, cacheItem.fileName))) {
										activity.cacheService
												.setFlag(itemUri, false);
										update = true;
									}
								} else {
									if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
										boolean hasCachedFile = cacheCleanup
												&& cachedFileExists(activity, cacheItem.fileName);

										if (hasCachedFile) {
											activity.cacheService
													.setFlag(itemUri, true);
										} else {
											activity.cacheService
													.setState(itemUri,
															CacheItem.CacheState.NONE);
										}

										update = true;
									}
								}
							}
						}
					}
				}
			}

			return new Boolean(update);
		}

		@Override
		protected void onPostExecute(Object result) {
			// Runs on the main thread; a cancelled task does not redraw.
			boolean refreshNeeded = ((Boolean) result).booleanValue();

			if (!isCancelled() && refreshNeeded) {
				if (null != activity.recyclerView) {
					RecyclerView.Adapter adapter = activity.recyclerView
							.getAdapter();
					if (null != adapter) {
						adapter.notifyDataSetChanged();
					}
				}
			}
		}
	}

	/**
	 * Handles player-service broadcasts only while the service is on this playlist, so playback of
	 * another playlist does not change these controls.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if (!isPlayingPlaylist()) {
				return;
			}

			if ("com.dalvitix.dev10.englishaudiobiblecev.broadcast.STATE_CHANGED".equals(action)) {
				String stateName = intent
						.getStringExtra("com.dalvitix.dev10.englishaudiobiblecev.extra.STATE");
				intent.getIntExtra(
						"com.dalvitix.dev10.englishaudiobiblecev.extra.PLAYER_TYPE", 0);
				// valueOf needs the STATE extra to be a PlaybackState name; a null or unknown name
				// throws.
				switch (AudioService.PlaybackState.valueOf(stateName)) {
				// Stopped: position and time are reset, play is shown, blinking stops, and the
				// title is cleared unless it already shows no_track.
				case Stopped:
					if (null == seekBar) {
						seekBar = (SeekBar) findViewById(R.id.seekbar);
					}
					if (null != seekBar) {
						seekBar.setProgress(0);
					}
					setCurrentTimeText("0:00");
					updatePlayPauseButtons(false);
					startTitleBlink();
					if ((null != statusText)
							&& (!statusText
									.equals(getString(R.string.no_track)))) {
						setTrackTitle("");
					}
					break;

				// Preparing already shows pause and the service's now-playing text, with the
				// position at zero.
				case Preparing:
					if (null != audioService) {
						setTrackTitle(audioService.getNowPlayingText());
					}
					updatePlayPauseButtons(true);
					startTitleBlink();
					if (null != seekBar) {
						seekBar.setProgress(0);
					}
					setCurrentTimeText("0:00");
					break;

				// Playing: updateControls sets the duration and restarts the one-second progress
				// loop.
				case Playing:
					isPlaybackStarted();
					updateControls();
					updatePlayPauseButtons(true);
					startTitleBlink();
					break;

				// Paused: play is shown and the current time blinks.
				case Paused:
					updatePlayPauseButtons(false);
					if (null != blinkTimer) {
						blinkTimer.start();
					}
					break;

				default:
					break;
				}

				// Rows are redrawn after every state change so their indicators follow the
				// service.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (null != adapter) {
					adapter.notifyDataSetChanged();
				}

				return;
			} else if ("com.dalvitix.dev10.englishaudiobiblecev.broadcast.POSITION_CHANGED".equals(action)) {
				if (null != seekBar) {
					int position = intent.getIntExtra(
							"com.dalvitix.dev10.englishaudiobiblecev.extra.SEEK_POSITION", 0);
					seekBar.setProgress(position);
					setCurrentTimeText(com.dalvitix.dev10.englishaudiobiblecev.TimeFormatter
							.format(position));
				} else {
					isSeekBarMissing();
				}
			} else if ("com.dalvitix.dev10.englishaudiobiblecev.broadcast.NOW_PLAYING_TEXT_CHANGED"
					.equals(action)) {
				isNowPlayingTextChanged();
				String text = intent
						.getStringExtra("com.dalvitix.dev10.englishaudiobiblecev.extra.NOW_PLAYING_TEXT");
				// Empty text becomes no_track. While the service is stopped, a title other than
				// no_track is blanked instead.
				if ((null == text) || (text.length() == 0)) {
					text = getString(R.string.no_track);
				} else if ((null != audioService)
						&& (audioService.getState() == AudioService.PlaybackState.Stopped)) {
					if ((null != statusText)
							&& (!statusText
									.equals(getString(R.string.no_track)))) {
						text = "";
					}
				}

				setTrackTitle(text);
			} else if ("com.dalvitix.dev10.englishaudiobiblecev.broadcast.TRACK_CHANGED".equals(action)) {
			} else if ("com.dalvitix.dev10.englishaudiobiblecev.broadcast.ERROR".equals(action)) {
				String error = intent
						.getStringExtra("com.dalvitix.dev10.englishaudiobiblecev.extra.ERROR_MESSAGE");
				if (null != error) {
					setTrackTitle(error);
				}
			}
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			isCacheEnabled();
		}
	}

	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if ("com.dalvitix.dev10.englishaudiobiblecev.SetRingtoneService.RINGTONE_SET".equals(action)) {

			} else if ("com.dalvitix.dev10.englishaudiobiblecev.SetRingtoneService.ERROR".equals(action)) {
			}
		}
	}

	/**
	 * Turns the playlist manager's broadcasts into screen state. LOADED and EXPANDED replace the
	 * playlist with the manager's copy, keep the saved modes, sync the service and redraw.
	 * NOT_LOADED starts an expansion, and ERROR_EXPANDING stops the refresh animation.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if ("com.dalvitix.dev10.englishaudiobiblecev.Audio39409.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Decided before playlist is replaced, so it compares the service with the
				// previous playlist: the service is updated only if it had no list or was on this
				// one.
				boolean updateService = (null != audioService)
						&& ((null == audioService.getPlaylist())
						|| audioService.getPlaylist().isSamePlaylist(playlist));
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();

				Playlist listCopy = Audio39409_PlaylistManager.getCurrentPlaylist();
				// If the manager has no copy, the current playlist is kept.
				if (null == listCopy) {
					return;
				}

				playlist = listCopy;
				// The saved preference modes override those stored in the file.
				playlist.repeatMode = repeatMode;
				playlist.shuffleMode = shuffleMode;

				syncServicePlaylist(playlist);

				refreshAdapter();
				updateShuffleIndicator(getShuffleMode());
				updateRepeatIndicator(getRepeatMode());

				// Writes the loaded list back, including the modes just applied.
				savePlaylist();

				if (updateService) {
					audioService.setPlaylist(playlist);
					audioService.retryCount = 0;
				}

				isPlaybackStarted();
				updateControls();
				isSeekBarMissing();
				if ((audioService != null)
						&& isPlayingPlaylist()
						&& (audioService.getState() == AudioService.PlaybackState.Paused)) {
					if (null != blinkTimer) {
						blinkTimer.start();
					}
				}
				isCacheEnabled();
			} else if ("com.dalvitix.dev10.englishaudiobiblecev.Audio39409.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// No usable saved copy, so one is built from the resource arrays.
				expandPlaylist();
			} else if ("com.dalvitix.dev10.englishaudiobiblecev.Audio39409.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				boolean updateService = (null != audioService)
						&& ((null == audioService.getPlaylist())
						|| audioService.getPlaylist().isSamePlaylist(playlist));

				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();

				Playlist listCopy = Audio39409_PlaylistManager.getCurrentPlaylist();

				if (null != listCopy) {
					playlist = listCopy;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					syncServicePlaylist(playlist);

					refreshAdapter();
					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());

					if (updateService) {
						audioService.setPlaylist(playlist);
						audioService.retryCount = 0;
					}
					isCacheEnabled();
				}

				// The refresh animation stops even when the manager returned no copy.
				stopRefreshAnimation();
			} else if ("com.dalvitix.dev10.englishaudiobiblecev.Audio39409.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
			} else if ("com.dalvitix.dev10.englishaudiobiblecev.Audio39409.PlaylistManager.broadcast.ERROR".equals(action)) {
				String statusName = intent.getStringExtra("com.dalvitix.dev10.englishaudiobiblecev.PlaylistManager.extra.STATUS");
				if (null != statusName) {
					// valueOf throws for a STATUS extra that is not a PlaylistStatus name.
					PlaylistStatus status = PlaylistStatus
							.valueOf(statusName);
					switch (status) {
					case ERROR_EXPANDING:
						stopRefreshAnimation();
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

	/**
	 * Asks the manager to load the saved JSON copy if it is no older than grace milliseconds; the
	 * answer arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED. Callers pass 0 or 86,400,000.
	 */
	private void loadPlaylist(final long grace) {
		Intent i = new Intent("com.dalvitix.dev10.englishaudiobiblecev.Audio39409.PlaylistManager.action.LOAD", null, this,
				Audio39409_PlaylistManager.class);
		i.putExtra("com.dalvitix.dev10.englishaudiobiblecev.PlaylistManager.extra.FILENAME", "Audio39409_playlist.json");
		i.putExtra("com.dalvitix.dev10.englishaudiobiblecev.PlaylistManager.extra.MAX_AGE_MILLISECS", grace);
		startService(i);
	}

	/**
	 * The intent carries only the file name, so the playlist is handed over through the manager's
	 * static setter before the SAVE action starts.
	 */
	private void savePlaylist() {
		Intent i = new Intent("com.dalvitix.dev10.englishaudiobiblecev.Audio39409.PlaylistManager.action.SAVE", null, this,
				Audio39409_PlaylistManager.class);
		i.putExtra("com.dalvitix.dev10.englishaudiobiblecev.PlaylistManager.extra.FILENAME", "Audio39409_playlist.json");
		Audio39409_PlaylistManager.setCurrentPlaylist(playlist);
		startService(i);
	}

	/**
	 * Track index from the launch intent, -1 when there is none; consumed once by playerConnection
	 * or refreshAdapter.
	 */
	int autoPlayTrack = -1;
	/**
	 * Redraws the seek bar, times, title and buttons from the service. Without a service, or with
	 * the service on another playlist, everything resets to the no-track state. Otherwise the bar
	 * gets the duration as its max and the current position as progress, and the progress loop is
	 * posted while playing.
	 */
	private void updateControls() {
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (null == seekBar) {
			return;
		}

		if (null == audioService || !isPlayingPlaylist()) {
			seekBar.setEnabled(false);
			seekBar.setProgress(0);
			updatePlayPauseButtons(false);
			setCurrentTimeText("0:00");
			setTotalTimeText("0:00");
			setTrackTitle(getString(R.string.no_track));
			startTitleBlink();

			RecyclerView.Adapter adapter = recyclerView.getAdapter();
			if (null != adapter) {
				adapter.notifyDataSetChanged();
			}
		} else {
			seekBar.setEnabled(true);

			if (audioService.hasTrack()) {
				int duration = audioService.getDuration();
				seekBar.setMax(duration);

				// The title is replaced only when none was set or it shows no_track, so an error
				// or other title stays.
				if ((null == titleView)
						|| (null == statusText)
						|| (statusText.equals(getString(R.string.no_track)))) {
					setTrackTitle(audioService.getNowPlayingText());
				}

				int position = audioService.getCurrentPosition();
				if (position != -1) {
					seekBar.setProgress(position);
					setCurrentTimeText(com.dalvitix.dev10.englishaudiobiblecev.TimeFormatter
							.format(position));
				} else {
					seekBar.setProgress(0);
					setCurrentTimeText("0:00");
				}

				duration = audioService.getDuration();
				if (duration != -1) {
					setTotalTimeText(com.dalvitix.dev10.englishaudiobiblecev.TimeFormatter
							.format(duration));
				} else {
					setTotalTimeText("0:00");
				}

				// only re-post if the player is preparing or playing
				if (audioService.isPlaying()) {
					// progressUpdater reposts itself only while isPlaying holds, so the loop stops
					// on its own after playback ends.
					seekBar.postDelayed(progressUpdater, 1000);
				}
			} else {
				seekBar.setProgress(0);
			}

			// A new listener is set on each update. It seeks only for user drags, and only when
			// the service is on this playlist.
			seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

				@Override
				public void onProgressChanged(SeekBar seekBar, int progress,
						boolean fromUser) {
					// fromUser filters out the setProgress calls made by the progress loop, which
					// would otherwise seek the player to its own position.
					if (fromUser && (null != audioService)) {
						if (isPlayingPlaylist()) {
							audioService.seekTo(progress);
						}

						setCurrentTimeText(TimeFormatter
								.format(progress));
					}
				}

				@Override
				public void onStartTrackingTouch(SeekBar seekBar) {
				}

				@Override
				public void onStopTrackingTouch(SeekBar seekBar) {
				}

			});

			updatePlayPauseButtons(audioService.isPlaying());
		}
	}

	/**
	 * Shows exactly one of play and pause: pause only when playing is true and the service is on
	 * this playlist.
	 */
	private void updatePlayPauseButtons(boolean playing) {
		boolean shouldPlay = playing && isPlayingPlaylist();
		if (null == playButton) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (null != playButton) {
			if (shouldPlay) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}

		if (null == pauseButton) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (null != pauseButton) {
			if (shouldPlay) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Shuffle on tints the indicator with the accent colour; sequential and other modes reset the
	 * icon and use the secondary colour.
	 */
	private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
		ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (null != shuffleIndicator) {
			switch (mode) {
			case SEQUENTIAL:
				shuffleIndicator.setImageDrawable(getResources().getDrawable(
						R.drawable.ic_shuffle_black_24dp));
				shuffleIndicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
				break;

			case SHUFFLE:
				shuffleIndicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
				break;

			default:
				shuffleIndicator.setImageDrawable(getResources().getDrawable(
						R.drawable.ic_shuffle_black_24dp));
				shuffleIndicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
				break;
			}
		}
	}

	/**
	 * OFF uses the plain icon in the secondary colour, ONE_TRACK the repeat-one icon in the accent
	 * colour, and ALL_TRACKS the plain icon in the accent colour.
	 */
	private void updateRepeatIndicator(Playlist.RepeatMode mode) {
		ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);
		if (null != repeatIndicator) {
			switch (mode) {
			case OFF:
				repeatIndicator.setImageDrawable(getResources().getDrawable(
						R.drawable.ic_repeat_black_24dp));
				repeatIndicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
				break;
			case ONE_TRACK:
				repeatIndicator
						.setImageDrawable(getResources().getDrawable(
								R.drawable.ic_repeat_one_black_24dp));
				repeatIndicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
				break;
			case ALL_TRACKS:
				repeatIndicator.setImageDrawable(getResources().getDrawable(
						R.drawable.ic_repeat_black_24dp));
				repeatIndicator.setColorFilter(ThemeUtils.getAttributeColor(this, R.attr.colorPrimary));
				repeatIndicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
				break;
			default:
				repeatIndicator.setImageDrawable(getResources().getDrawable(
						R.drawable.ic_repeat_black_24dp));
				repeatIndicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
				break;
			}
		}
	}

	/**
	 * One Toast is created lazily and reused, with its text replaced on each call; an empty or
	 * null message shows nothing.
	 */
	private void showToast(String message) {
		if ((null != message) && (message.length() > 0)) {
			if (null == toast) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (null != toast) {
				toast.setText(message);
				toast.show();
			}
		}
	}

	/**
	 * The view is looked up lazily and cached; a missing view makes the call do nothing.
	 */
	private void setTotalTimeText(String timeString) {
		if (null == totalTimeView) {
			totalTimeView = (TextView) findViewById(R.id.time_total);
		}
		if (null != totalTimeView) {
			totalTimeView.setText(timeString);
		}
	}

	private void setCurrentTimeText(String timeString) {
		if (null == currentTimeView) {
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}
		if (null != currentTimeView) {
			currentTimeView.setText(timeString);
		}
	}

	/**
	 * statusText is updated even when the title view is missing, so the text still reaches the
	 * instance state.
	 */
	private void setTrackTitle(String title) {
		// cache the last status text
		statusText = title;

		if (null == titleView) {
			titleView = (TextView) findViewById(R.id.track_title);
		}
		if (null != titleView) {
			titleView.setText(title);
		}
	}

	/**
	 * Visibility applied on the next blink tick; flipped on every tick.
	 */
	private boolean titleBlinkVisible = false;
	/**
	 * Created with the activity on the main thread, so posted runnables run there; used by
	 * showTrackInfo and the dialog error paths.
	 */
	private final Handler handler = new Handler();

	// stops the blinking and leaves the current time visible
	private void startTitleBlink() {
		// Needs both the timer and a cached currentTimeView; without the view the timer keeps
		// running.
		if ((null != blinkTimer) && (null != currentTimeView)) {
			blinkTimer.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Each tick of BlinkTimer toggles the current-time label between visible and invisible. It is
	 * started when playback pauses and stopped by startTitleBlink or onDestroy.
	 */
	private BlinkTimer blinkTimer = new BlinkTimer(
			new Runnable() {
				@Override
				public void run() {
					if (null != currentTimeView) {
						if (titleBlinkVisible) {
							currentTimeView.setVisibility(View.VISIBLE);
						} else {
							currentTimeView.setVisibility(View.INVISIBLE);
						}

						titleBlinkVisible = !titleBlinkVisible;
					}
				}
			});

	/**
	 * Activity type reported to the base class.
	 */
	@Override
	protected final String getActivityType() {
		return "Audio";
	}

	/**
	 * Overrides the base hook with an empty body that does not call super.
	 */
	@Override
	protected void onUserLeaveHint() {
	}

	/**
	 * True from onServiceConnected until onServiceDisconnected or the unbind in onStop.
	 */
	private boolean serviceBound = false;
	private LocalBroadcastManager broadcastManager;
	private AudioServiceReceiver audioServiceReceiver;
	/**
	 * Player service instance from playerConnection; checked for null before most uses.
	 */
	private AudioService audioService;

	/**
	 * Display rotation recorded in onCreate; -1 until then.
	 */
	private int lastRotation = -1;

}

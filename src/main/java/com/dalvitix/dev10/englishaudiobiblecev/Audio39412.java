/*
 * Audio player screen that lists one playlist in a RecyclerView and drives a bound AudioService
 * for playback, with AudioCacheService for downloads and resume positions. A fixed list is built
 * at once from resource arrays; an expandable one is loaded, expanded and saved through
 * Audio39412_PlaylistManager, which answers with local broadcasts. Services are bound and
 * receivers registered in onStart and released in onStop. Track info is looked up when dialog 3 is
 * prepared and shown in dialog 2. Ringtone, notification and alarm requests pass through
 * permission steps first.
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
 * Besides the activity lifecycle, the class serves as the adapter's row-click and context-menu
 * callback and as the click listener for every transport control, so all these paths share one set
 * of fields.
 */
public class Audio39412
	extends AndromoActivity
	implements View.OnClickListener, PlaylistAdapter.ContextMenuCreator, PlaylistAdapter.ItemClickListener {
	private static boolean sEnabled = true;
	/**
	 * The helper is static, so one instance serves every activity; isHelperEnabled queries it with
	 * the key none.
	 */
	private static AndromoActivity.ActivityHelper dialogHelper = new AndromoActivity.ActivityHelper();
	/**
	 * Set only by applyThemeColors(int, int) when its first argument is not -1, and then painted
	 * on the music_controls layout.
	 */
	private int controlsBackgroundColor;
	/**
	 * Last text given to setTrackTitle. It is saved as StatusText and reapplied in onCreate. It is
	 * compared with the no_track string to decide whether new now-playing text may replace it.
	 */
	private String statusText;

	@Override
	protected final boolean isHelperEnabled() {
		return dialogHelper.isEnabled(this, "none");
	}
	@Override
	public final String[] getActivityClasses() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}
	@Override
	protected final String getActivityTitle() {
		return getString(R.string.Audio39412_activity_title);
	}
	@Override
	protected final void setContentLayout() {
		setContentView(R.layout.audio_main);
	}
	@Override
	protected final String getActivityType() {
		return "Audio";
	}
	/**
	 * Not reassigned in this class; it is read only as the index passed to PlaybackLabels.getLabel
	 * for the fallback share text.
	 */
	int currentTrackIndex = -1;

	private LocalBroadcastManager broadcastManager;
	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver setRingtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;
	private Audio39412.CacheUpdateTask cacheUpdateTask;
	/**
	 * Null until dialog 2 is first created, which is why onPrepareDialog and onSaveInstanceState
	 * check it before use.
	 */
	private View trackInfoView;
	/**
	 * Vertical offset of the info dialog's scroll view. Each new lookup sets it to 0 and
	 * onSaveInstanceState reads the live value. After a recreation, onPrepareDialog scrolls back
	 * to it.
	 */
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	/**
	 * Holds the year text; it is saved and restored under the TrackInfoYear key.
	 */
	String trackInfoDate;
	/**
	 * Multi-line stream status text built by showTrackInfo and saved under TrackInfoShoutcast. It
	 * fills the shoutcast section of dialog 2, and an empty value hides that section.
	 */
	String trackInfoDetails;
	String trackInfoDescription;

	/**
	 * Item whose info is being fetched. It is set when the track-info entry is chosen and cleared
	 * when the lookup ends or is cancelled. It is saved as GettingTrackInfo so a recreated
	 * activity repeats the request.
	 */
	AudioItem pendingTrackItem;
	/**
	 * The running lookup, kept so that cancelling the progress dialog or destroying the activity
	 * can stop it; null when no lookup runs.
	 */
	TrackInfoTask trackInfoTask;
	/**
	 * Declared volatile so a write from another thread is visible on the main thread. isNewPage
	 * compares item URIs with it, and it survives recreation under the LastBad7Html key.
	 */
	volatile String loadErrorMessage;

	/**
	 * True when the track arrays need the playlist manager. It decides whether the refresh action
	 * appears, whether onRestart reloads and whether onStop saves, and it is saved as
	 * PlaylistIsExpandable.
	 */
	private boolean playlistExpandable;
	private boolean pendingPlaylistSync;
	private boolean configChanging;
	protected RecyclerView playlistView;
	protected LinearLayoutManager layoutManager;
	/**
	 * Refresh menu item; null before onCreateOptionsMenu runs and for a fixed list. While it is
	 * null, showRefreshButton falls back to setting progressStartPending.
	 */
	private MenuItem refreshItem;
	/**
	 * Set when refresh progress was requested before the menu existed; saved as
	 * StartProgressWhenActionReady so the request also survives recreation.
	 */
	private boolean progressStartPending;
	/**
	 * Tells onCreateOptionsMenu whether to keep the refresh item; it is only ever set from
	 * playlistExpandable or from the saved bundle.
	 */
	private boolean refreshActionNeeded;
	/**
	 * True while the info in dialog 2 should be on screen. It is saved as ShowingTrackInfo, and
	 * onCreate uses it to force a fresh playlist load.
	 */
	boolean showingTrackInfo;

	/**
	 * One file name is used for loading, saving and expanding, and for the reload intent attached
	 * to download-and-play, so all of them refer to the same stored list.
	 */
	private static final String playlistFilename = "Audio39412_playlist.json";

	/**
	 * The list the adapter shows. It can be null until a load or expansion finishes, and loaded or
	 * expanded lists replace it outright, so code checks it before use.
	 */
	private Playlist currentPlaylist;
	private TrackInfoTask serviceStateListener;
	private SeekBar seekBar;
	private TextView currentTimeText;
	private TextView totalTimeText;
	private TextView trackTitleText;
	private ImageButton playButton;
	private ImageButton pauseButton;

	/**
	 * Action type (1 ringtone, 2 notification, 3 alarm) and row waiting for a permission step; -1
	 * in both means nothing is waiting.
	 */
	private int pendingPermissionType = -1;
	private int pendingPlaylistPosition = -1;

	/**
	 * Read from PodcastPreferences on every onStart; STREAM is only the value before the first
	 * start.
	 */
	private PlayerType playerMode = PlayerType.STREAM;

	private Toast infoToast = null;
	/**
	 * Starting tint for the controls; applyThemeColors replaces both colors from its argument or
	 * from the toolbar theme.
	 */
	private int primaryThemeColor = 0xdfffffff;
	private int secondaryThemeColor = 0xdfffffff;

	private boolean serviceBound = false;
	private boolean serviceBindRequested = false;
	private boolean cacheServiceBound;
	/**
	 * Switches for the context-menu entries: ringtone, notification and alarm start off and share
	 * starts on. The ringtone entry also needs a phone radio, which isPhoneCapable checks.
	 */
	private boolean ringtoneEnabled = false;
	private boolean notificationSoundEnabled = false;
	private boolean alarmSoundEnabled = false;
	private boolean shareEnabled = true;
	private boolean shareMenuEnabled = true;
	/**
	 * Taken from the binder on connect and cleared in onDestroy. Most methods null-check it before
	 * sending intents built from its actions.
	 */
	private AudioService audioService;
	private AudioCacheService audioCacheService;
	/**
	 * Flipped by the blink runnable: true means the next tick makes the time label visible, and
	 * false means it hides the label.
	 */
	private boolean blinkOn = false;

	/**
	 * Created during construction on the main thread, so runnables posted to it, such as the
	 * track-info result, run on that thread.
	 */
	private final Handler mainHandler = new Handler();

	/**
	 * Rotation recorded in onCreate; -1 when no default display was returned.
	 */
	private int lastRotation = -1;
	/**
	 * Index from the launch intent's AutoPlayTrack extra, -1 when absent. It is used once, by
	 * whichever of the bind callback and refreshPlaylistView first has both a list and a service.
	 */
	private int autoPlayTrackIndex = -1;
	/**
	 * Binding to AudioService. On connect it keeps the service reference, refreshes the controls,
	 * shares or hands over the playlist and starts any autoplay. On disconnect only the bound flag
	 * drops.
	 */
	private ServiceConnection playbackConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName className, IBinder service) {
			ServiceBinder b = (ServiceBinder)service;
			audioService = (AudioService)b.service.get();
			serviceBound = true;

			// Controls are refreshed before the playlist handoff, so they first reflect whatever
			// list the service already holds.
			updateControls();

			// A bound service that is paused on this activity's list starts the time blink at
			// once, so the paused look survives reconnecting.
			if (audioService != null && isPlaylistPlaying() && audioService.getState() == AudioService.PlaybackState.Paused) {
				if (blinkTimer != null) {
					blinkTimer.start();
				}
			}

			// An empty service takes over this activity's list; a service already holding the same
			// tracks gives its list to the activity, so both share the service's current index and
			// state.
			if (currentPlaylist != null && audioService != null) {
				Playlist p = audioService.getPlaylist();
				if (p == null || p.size() == 0) {
					audioService.setPlaylist(currentPlaylist);
					// retryCount is set to 0 and autoplay turned off whenever this activity gives
					// the service a list, here and in the play paths below.
					audioService.retryCount = 0;
					audioService.setAutoPlay(false);
				} else if (currentPlaylist.isSamePlaylist(p)) {
					currentPlaylist = p;
					audioService.retryCount = 0;
					audioService.setAutoPlay(false);

					// Rows are rebound to the service's own list, so the adapter, the activity and
					// the service all use one object.
					PlaylistAdapter a = (PlaylistAdapter) playlistView.getAdapter();
					if (a != null) {
						a.setPlaylist(p);
					}
				}
				// A track index from the launching intent wins over a pending sync; both are
				// consumed here so they run only once.
				if (autoPlayTrackIndex >= 0) {
					playTrackAt(autoPlayTrackIndex);
					autoPlayTrackIndex = -1;
					pendingPlaylistSync = false;
				} else if (pendingPlaylistSync) {
					playTrackAt(0);
					pendingPlaylistSync = false;
				}
			}
			// The indicators follow the stored modes, so they are refreshed even when no list was
			// available.
			updateShuffleIndicator(getShuffleMode());
			updateRepeatIndicator(getRepeatMode());
		}
		@Override
		public final void onServiceDisconnected(ComponentName className) {
			// Only the flag drops; the audioService reference itself is cleared in onDestroy.
			serviceBound = false;
		}
	};

	/**
	 * Connection object for AudioCacheService; on connect it keeps the service and merges the
	 * stored cache indexes into it.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName className, IBinder service) {
			ServiceBinder b = (ServiceBinder)service;
			audioCacheService = (AudioCacheService)b.service.get();
			cacheServiceBound = true;

			// The shared cache index is loaded first and this activity's own index after it.
			audioCacheService.loadAndMerge("audio_cache.dat");
			audioCacheService.loadAndMerge("Audio39412_cache.dat");
		}
		@Override
		public final void onServiceDisconnected(ComponentName className) {
			// cacheServiceBound only tracks the connection; audioCacheService keeps its last
			// value.
			cacheServiceBound = false;
			// The listener is dropped with the cache service because it cannot be used without it.
			serviceStateListener = null;
		}
	};

	/**
	 * Blinks the current-time label while playback is paused by flipping its visibility on each
	 * tick. stopTimeBlink stops it and leaves the label visible.
	 */
	private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
		@Override
		public final void run() {
			if (currentTimeText != null) {
				if (blinkOn) {
					currentTimeText.setVisibility(View.VISIBLE);
				} else {
					currentTimeText.setVisibility(View.INVISIBLE);
				}
				blinkOn = !blinkOn;
			}
		}});

	/**
	 * First posted by updateControls while the service plays; each run copies the service position
	 * into the seek bar and the time label.
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public final void run() {

			// Without a service or a seek bar nothing is updated and the runnable is not posted
			// again, so the updates stop.
			if (audioService != null) {
				if (seekBar != null) {
					// A position of -1 means the player is not active yet, which can happen while
					// a stream is still buffering.
					int currentPos = audioService.getCurrentPosition(); // -1 if not active
					if (currentPos != -1) {
						seekBar.setProgress(currentPos);
						setCurrentTime(TimeFormatter.format(currentPos));
					} else {
						// could be streaming, just not buffered up yet
						seekBar.setProgress(currentPos);
						setCurrentTime("0:00");
					}
					if (audioService.isPlaying()) {
						// The updater reposts itself every 1000 ms only while playing, so it stops
						// by itself when playback pauses or stops.
						seekBar.postDelayed(progressUpdater, 1000);
					}
				}
			}
		}
	};


	// Called when the Activity is first created.
	@Override public void onCreate(Bundle savedInstanceState) {
		// Order matters: the controls and the list view must exist before saved state is applied
		// and the playlist is built, because both write into them.
		super.onCreate(savedInstanceState);
		// Service and playlist-manager events arrive as local broadcasts. Only the manager is
		// fetched here; the receivers are registered in onStart.
		broadcastManager = LocalBroadcastManager.getInstance(this);

		setActivityTitle(R.string.Audio39412_activity_title);
			// Get control buttons
		ViewStub vs = (ViewStub)findViewById(R.id.music_controls);
		if (vs != null) {
			vs.setLayoutResource(R.layout.music_controls);
			vs.setInflatedId(View.NO_ID);
			View inflated = vs.inflate();
			if (inflated == null) {
				vs.setVisibility(View.GONE);
			}
		}

		// Play and pause are kept in fields because setPlayButtonVisible toggles them on every
		// state change; the other buttons only need the click listener.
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

		ImageButton button = (ImageButton) findViewById(R.id.prev);
		if (button != null) {
			button.setOnClickListener(this);
		}
		button = (ImageButton) findViewById(R.id.next);
		if (button != null) {
			button.setOnClickListener(this);
		}
		button = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (button != null) {
			button.setOnClickListener(this);
		}
		button = (ImageButton) findViewById(R.id.indicator_repeat);
		if (button != null) {
			button.setOnClickListener(this);
		}

		playlistView = (RecyclerView) findViewById(R.id.recycler);
		// use this setting to improve performance if you know that changes
		// in content do not change the layout size of the RecyclerView
		playlistView.setHasFixedSize(true);
		// use a linear layout manager
		layoutManager = new LinearLayoutManager(this);
		playlistView.setLayoutManager(layoutManager);

		// Becomes true when a track-info request was in progress before the activity was
		// recreated; the dialog then reruns it.
		boolean gettingTrackInfo = false;
		if (savedInstanceState != null) {
			// dialog will be recreated automatically
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			// The keys read here must match those written in onSaveInstanceState; a missing key
			// gives null, false or the supplied default.
			loadErrorMessage = savedInstanceState.getString("LastBad7Html");
			pendingTrackItem = savedInstanceState.getParcelable("GettingTrackInfo");
			if (pendingTrackItem != null) {
				gettingTrackInfo = true;
			}
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			// trackInfoDate and trackInfoDetails come back from the TrackInfoYear and
			// TrackInfoShoutcast keys.
			trackInfoDate = savedInstanceState.getString("TrackInfoYear");
			trackInfoDetails = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
			// A saved status text is written to the title view at once, before any service has
			// connected.
			if (statusText != null) {
				setTrackTitle(statusText);
			}
			progressStartPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			refreshActionNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}
		Intent intent = getIntent();
		// The autoplay index is read only on a fresh start, so a recreated activity does not start
		// the track again.
		if (intent != null && savedInstanceState == null) {
			autoPlayTrackIndex = intent.getIntExtra("AutoPlayTrack", -1);
			// The value read here is not used.
			intent.getBooleanExtra("fromNotification", false);
		}

		// A sync to track 0 is requested only later, by the playlist paths that set this flag.
		pendingPlaylistSync = false;

		// With no stored playlist, an expandable list is loaded (or expanded) through the playlist
		// manager service; a fixed list is built here from the resource arrays.
		if (!Audio39412_PlaylistManager.isLoadingOrExpanding(this)) {
			playlistExpandable = Playlist.isExpandable(this,
				R.array.Audio39412_track_types,
				R.array.Audio39412_track_files);
			if (playlistExpandable) {
				refreshActionNeeded = true;
				// A zero max age forces a fresh load when the activity is being rebuilt around a
				// track-info dialog; otherwise a saved playlist up to 86400000 ms (24 hours) old
				// is accepted.
				loadPlaylist(gettingTrackInfo || showingTrackInfo ? 0L : 86400000L);
			} else {
				// A fixed list gets the same path, load mode, modes and owner class that
				// expandPlaylist gives an expandable one.
				Playlist.PlaylistBuilder playlistBuilder = new Playlist.PlaylistBuilder(this);
				playlistBuilder.path = "Audio39412/playlist_341947_214224_39412";
				playlistBuilder = playlistBuilder.addTracks(this,
					R.array.Audio39412_track_files,
					R.array.Audio39412_track_titles,
					R.array.Audio39412_track_descriptions,
					R.array.Audio39412_track_types);
				playlistBuilder.loadMode = Playlist.LoadMode.AUTOMATIC;
				playlistBuilder.shuffleMode = getShuffleMode();
				playlistBuilder.repeatMode = getRepeatMode();
				playlistBuilder.ownerClassName = getClass().getName();
				currentPlaylist = playlistBuilder.build();

				// A fresh instance has no service bound yet, so this call only sets the adapter
				// and restores the scroll row; the bind callback handles playback later.
				refreshPlaylistView();
			}
		} else {
			// On a fresh start the expandable flag is worked out again; on recreation the value
			// restored from the bundle is kept.
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(this,
					R.array.Audio39412_track_types,
					R.array.Audio39412_track_files);
				refreshActionNeeded = playlistExpandable;
			}

			// An expansion still running keeps the refresh action showing progress.
			if (Audio39412_PlaylistManager.isExpanding(this)) {
				showRefreshButton();
			}
		}

		// Hardware volume keys control the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		// The banner goes into contentAdLayout; refreshAds loads it into the same container.
		AdManager.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));

		WindowManager wmgr = (WindowManager)getSystemService(WINDOW_SERVICE);
		Display display = wmgr.getDefaultDisplay();
		if (display != null) {
			// The rotation is kept to compare with later display states.
			lastRotation = display.getRotation();
		}

		applyThemeColors(-1);
	}
	// -1 takes the text color from the toolbar theme
	private void applyThemeColors(int c) {
		// -1 is used both here and in applyThemeColors to mean that no explicit colour was given.
		if (c == -1) {
			// Without a toolbar theme attribute the primary color keeps its previous value, which
			// on first use is the field default.
			int themeId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
			if (themeId != 0) {
				primaryThemeColor = ThemeUtils.getForegroundColor(ThemeUtils.getThemedContext(this, themeId));
			}
		} else {
			primaryThemeColor = c;
		}

		// use primary color for secondary theme color by default
		secondaryThemeColor = primaryThemeColor;
		// The secondary color is derived from the primary one, so it is computed only after the
		// primary is settled.
		int themeId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
		if (themeId != 0) {
			secondaryThemeColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, themeId), primaryThemeColor);
		}

		// Each control is looked up by id and skipped when absent, so tinting works with layouts
		// that lack some controls.
		ImageView imageView = (ImageView) findViewById(R.id.play);
		if (imageView != null) {
			imageView.setColorFilter(primaryThemeColor, PorterDuff.Mode.SRC_IN);
		}

		imageView = (ImageView) findViewById(R.id.pause);
		if (imageView != null) {
			imageView.setColorFilter(primaryThemeColor, PorterDuff.Mode.SRC_IN);
		}

		TextView textView = (TextView)findViewById(R.id.track_title);
		if (textView != null) {
			textView.setTextColor(primaryThemeColor);
		}

		textView = (TextView)findViewById(R.id.time_current);
		if (textView != null) {
			textView.setTextColor(primaryThemeColor);
		}

		imageView = (ImageView) findViewById(R.id.prev);
		if (imageView != null) {
			imageView.setColorFilter(primaryThemeColor, PorterDuff.Mode.SRC_IN);
		}

		imageView = (ImageView) findViewById(R.id.next);
		if (imageView != null) {
			imageView.setColorFilter(primaryThemeColor, PorterDuff.Mode.SRC_IN);
		}

		imageView = (ImageView) findViewById(R.id.indicator_shuffle);
		if (imageView != null) {
			// will be updated later when actual state is known
			imageView.setColorFilter(secondaryThemeColor, PorterDuff.Mode.SRC_IN);
		}

		imageView = (ImageView) findViewById(R.id.indicator_repeat);
		if (imageView != null) {
			// will be updated later when actual state is known
			imageView.setColorFilter(secondaryThemeColor, PorterDuff.Mode.SRC_IN);
		}

		textView = (TextView)findViewById(R.id.time_total);
		if (textView != null) {
			textView.setTextColor(primaryThemeColor);
		}
	}
	/**
	 * Superclass hook: c tints the controls background, and c2 goes to applyThemeColors(int) as
	 * the foreground color, where -1 means the toolbar theme color.
	 */
	@Override
	protected final void applyThemeColors(int c, int c2) {
		// -1 leaves the controls background as it is.
		if (c != -1) {
			controlsBackgroundColor = c;
			LinearLayout m = (LinearLayout)findViewById(R.id.music_controls);
			if (m != null) {
				m.setBackgroundColor(controlsBackgroundColor);
			}
		}

		applyThemeColors(c2);
	}


	/**
	 * Returns the lower-cased activity type followed by _event, for example audio_event.
	 */
	private static String buildEventName() {
		return ("Audio").toLowerCase() + "_event";
	}

	/**
	 * Binds the playback service, registers the three receivers and refreshes the controls. Each
	 * step is guarded so a repeated start does not do it twice.
	 */
	@Override
	protected void onStart() {
		super.onStart();
		playerMode = PodcastPreferences.getPlayerType(this);
		// serviceBindRequested stops a second bind while the first is still connecting; both flags
		// are reset in onStop.
		if (!serviceBound && !serviceBindRequested) {
			serviceBindRequested = true;
			// Player type 0 is also what play requests from this screen send.
			Intent i = new Intent("com.dalvitix.dev10.englishaudiobiblecev.audio.action.START", null, this, AudioService.class);
			i.putExtra("com.dalvitix.dev10.englishaudiobiblecev.extra.PLAYER_TYPE", 0);
			bindService(i, playbackConnection, Context.BIND_AUTO_CREATE);
		}

		if (audioServiceReceiver == null) {
			// The filter lists exactly the five service broadcasts that AudioServiceReceiver
			// handles.
			IntentFilter i = new IntentFilter("com.dalvitix.dev10.englishaudiobiblecev.broadcast.STATE_CHANGED");
			i.addAction("com.dalvitix.dev10.englishaudiobiblecev.broadcast.NOW_PLAYING_TEXT_CHANGED");
			i.addAction("com.dalvitix.dev10.englishaudiobiblecev.broadcast.POSITION_CHANGED");
			i.addAction("com.dalvitix.dev10.englishaudiobiblecev.broadcast.TRACK_CHANGED");
			i.addAction("com.dalvitix.dev10.englishaudiobiblecev.broadcast.ERROR");
			i.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) {
				broadcastManager.registerReceiver(audioServiceReceiver, i);
			}
		}

		if (setRingtoneReceiver == null) {
			IntentFilter i = new IntentFilter("com.dalvitix.dev10.englishaudiobiblecev.SetRingtoneService.RINGTONE_SET");
			i.addAction("com.dalvitix.dev10.englishaudiobiblecev.SetRingtoneService.ERROR");
			i.addCategory(Intent.CATEGORY_DEFAULT);
			setRingtoneReceiver = new SetRingtoneReceiver();
			if (setRingtoneReceiver != null) {
				broadcastManager.registerReceiver(setRingtoneReceiver, i);
			}
		}

		if (playlistManagerReceiver == null) {
			// These action names carry this activity's name, which keeps them apart from other
			// screens' manager broadcasts.
			IntentFilter i = new IntentFilter("com.dalvitix.dev10.englishaudiobiblecev.Audio39412.PlaylistManager.broadcast.PLAYLIST_LOADED");
			i.addAction("com.dalvitix.dev10.englishaudiobiblecev.Audio39412.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			i.addAction("com.dalvitix.dev10.englishaudiobiblecev.Audio39412.PlaylistManager.broadcast.PLAYLIST_SAVED");
			i.addAction("com.dalvitix.dev10.englishaudiobiblecev.Audio39412.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			i.addAction("com.dalvitix.dev10.englishaudiobiblecev.Audio39412.PlaylistManager.broadcast.ERROR");
			i.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null) {
				broadcastManager.registerReceiver(playlistManagerReceiver, i);
			}
		}


		// Controls are refreshed at once from the current service reference, and again when the
		// binding connects.
		updateControls();
	}
	@Override
	protected void onRestart() {
		super.onRestart();
		// After returning, a list that finished expanding in the background is expanded again, and
		// a saved list is reloaded if it is under 24 hours old.
		if (playlistExpandable) {
			AdManager.refresh();

			// readStatus returns the manager's last recorded outcome; any status other than
			// EXPANDED or SAVED leaves the current list alone.
			PlaylistStatus status = Audio39412_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (status == PlaylistStatus.SAVED) {
				loadPlaylist(86400000L);
			}
		}
	}
	@Override
	protected void onResume() {
		super.onResume();
	}
	@Override
	protected void onUserLeaveHint(){
	}
	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}
	@Override
	protected void onPause() {
		super.onPause();
		// The scroll position and current track are stored on every pause so they survive the
		// activity being killed.
		savePlaylistPosition();
		// Set in onRetainCustomNonConfigurationInstance during a configuration change and cleared
		// here on the next pause.
		configChanging = false;
	}

	/**
	 * Reloads the banner into the same container as in onCreate after the superclass refresh.
	 */
	@Override
	public final void refreshAds() {
		super.refreshAds();
		AdManager.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));
	}

	@Override
	protected void onStop() {
		super.onStop();

		if (playlistExpandable) {
			// Skips a second save while the manager is already writing the list.
			if (!Audio39412_PlaylistManager.isSavingOrExpanding(this)) {
				savePlaylist();
			}
		}

		if (cacheUpdateTask != null) {
			// The cache task reads this activity's fields, so it is cancelled before the services
			// are released.
			cacheUpdateTask.cancel(true);
			cacheUpdateTask = null;
		}

		if (serviceBound) {
			// Unbinding here pairs with the bind in onStart; resetting the request flag lets the
			// next onStart bind again.
			unbindService(playbackConnection);
			serviceBound = false;
			serviceBindRequested = false;
		}

		// Receivers are registered in onStart and must be removed here, or the next onStart would
		// register a second copy.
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

		// clean up views
		trackTitleText = null;
		// With trackTitleText null, the next updateControls writes the now-playing text again
		// instead of keeping an old one.
		seekBar = null;
		// The refresh progress is dropped while stopped; onCreateOptionsMenu shows it again if
		// progressStartPending is set.
		hideRefreshButton();
	}
	@Override
	protected void onDestroy() {
		// A running track-info task is cancelled so its callback does not show a dialog for a
		// destroyed activity.
		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}

		// The item is dropped too, so nothing is left to restart the lookup.
		pendingTrackItem = null;

		if (blinkTimer != null) {
			// Stopping the timer keeps its runnable from touching views after the activity is
			// gone.
			blinkTimer.stop();
		}
		audioService = null;
		super.onDestroy();
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		configChanging = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	// Called when the Activity is about to be destroyed because of device orientation change,
	// or needs to save to a Bundle simply for re-creation when it goes back in memory.
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		// The item whose info was being fetched is saved so onCreate can rerun the request after
		// recreation.
		if (pendingTrackItem != null) {
			outState.putParcelable("GettingTrackInfo", pendingTrackItem);
		}
		// Null values are stored as they are and read back as null in onCreate.
		outState.putString("LastBad7Html", loadErrorMessage);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// The scroll offset is read only while the info dialog is showing; otherwise the earlier
		// value is saved.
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
		// The year and stream status fields use the TrackInfoYear and TrackInfoShoutcast keys that
		// onCreate reads.
		outState.putString("TrackInfoYear", trackInfoDate);
		outState.putString("TrackInfoShoutcast", trackInfoDetails);
		outState.putString("TrackInfoDescription", trackInfoDescription);
		outState.putBoolean("StartProgressWhenActionReady", progressStartPending);
		outState.putBoolean("NeedRefreshAction", refreshActionNeeded);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}


	/**
	 * The manager receives an empty list with the current modes and fills it from the resource
	 * arrays; SAVE_AFTER_EXPANDING makes it store the result under playlistFilename.
	 */
	private void expandPlaylist() {
		String intentAction = "com.dalvitix.dev10.englishaudiobiblecev.Audio39412.PlaylistManager.action.EXPAND";
		Intent i = new Intent(intentAction, null, getApplicationContext(), Audio39412_PlaylistManager.class);
		Playlist.PlaylistBuilder playlistBuilder = new Playlist.PlaylistBuilder(this);
		playlistBuilder.path = "Audio39412/playlist_341947_214224_39412";
		playlistBuilder.loadMode = Playlist.LoadMode.AUTOMATIC;
		playlistBuilder.shuffleMode = getShuffleMode();
		playlistBuilder.repeatMode = getRepeatMode();
		playlistBuilder.ownerClassName = getClass().getName();
		// The empty list is given to the manager before the service is started, so it is in place
		// when the EXPAND intent is handled.
		Audio39412_PlaylistManager.setLoadedPlaylist(playlistBuilder.build());

		// Only resource ids are sent; the manager reads the track arrays itself.
		i.putExtra("com.dalvitix.dev10.englishaudiobiblecev.PlaylistManager.extra.FILES_RES_ID", R.array.Audio39412_track_files);
		i.putExtra("com.dalvitix.dev10.englishaudiobiblecev.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio39412_track_titles);
		i.putExtra("com.dalvitix.dev10.englishaudiobiblecev.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio39412_track_descriptions);
		i.putExtra("com.dalvitix.dev10.englishaudiobiblecev.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio39412_track_types);
		i.putExtra("com.dalvitix.dev10.englishaudiobiblecev.PlaylistManager.extra.FILENAME", playlistFilename);
		i.putExtra("com.dalvitix.dev10.englishaudiobiblecev.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(i);
		// Progress shows until PLAYLIST_EXPANDED or ERROR_EXPANDING hides it.
		showRefreshButton();
	}
	private void refreshPlaylistView() {
		if (playlistView == null) {
			return;
		}
		// The adapter is created once and later only gets the new list, so the RecyclerView keeps
		// its state.
		if (playlistView.getAdapter() == null) {
			// The row layout is specific to this activity. The activity itself is passed as the
			// context and as both row callbacks.
			playlistView.setAdapter(new PlaylistAdapter(this, this, this, currentPlaylist, R.layout.audio_list_row_audio39412));
		} else {
			PlaylistAdapter a = (PlaylistAdapter) playlistView.getAdapter();
			if (a != null) {
				a.setPlaylist(currentPlaylist);
			}
		}

		// getPreferences uses a file private to this activity, so the stored row does not mix with
		// other screens' values.
		SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		if (prefs != null) {
			// Restores the first fully visible row stored by savePlaylistPosition; 0 when nothing
			// was stored.
			int firstVisible = prefs.getInt("listIndex", 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(firstVisible);
			}
		}

		if (currentPlaylist != null && audioService != null) {
			// An autoplay index is tried before a pending sync to track 0.
			if (autoPlayTrackIndex >= 0) {
				boolean sameList = currentPlaylist.isSamePlaylist(audioService.getPlaylist());
				// Playback starts only if the service is stopped, or paused on a different list,
				// so a track already playing is not restarted.
				if (audioService.isStopped() || (audioService.isPaused() && !sameList)) {
					playTrackAt(autoPlayTrackIndex);
				}
				// The index is used up even when playback did not start, so it never applies
				// twice.
				autoPlayTrackIndex = -1;
			} else if (pendingPlaylistSync) {
				boolean sameList = currentPlaylist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !sameList)) {
					playTrackAt(0);
				}
			} else {
				// Returns early so pendingPlaylistSync is cleared only when one of the branches
				// above handled it.
				return;
			}
			pendingPlaylistSync = false;
		}
	}
	@Override
	public final void onItemClick(int position) {
		// Negative positions come from rows no longer bound to an item and are ignored.
		if (position < 0) {
			return;
		}
		// A tap sends a play request for the row even when it is already the current track.
		playTrackAt(position);

		buildEventName();
		getString(R.string.Audio39412_activity_title);
		Analytics.logEvent("Audio", "Play", "Audio39412");
	}
	private void playTrackAt(int position) {
		// The local selection moves even when no service is bound or the row has no item, so the
		// list still shows the choice.
		if (currentPlaylist != null) {
			currentPlaylist.setCurrentIndex(position);
		}

		// The item is taken from the adapter, so nothing plays before the adapter has been set.
		PlaylistAdapter a = (PlaylistAdapter) playlistView.getAdapter();
		AudioItem item = null;
		if (a != null) {
			item = (AudioItem) a.getItem(position);
		}
		if (item != null && audioService != null) {
			audioService.setPlaylist(currentPlaylist);
			audioService.retryCount = 0;
			audioService.setAutoPlay(false);

			// The action and the class come from the bound service, so the intent goes to the same
			// service class that is bound.
			Intent i = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			i.putExtra("com.dalvitix.dev10.englishaudiobiblecev.extra.TRACK_INDEX", position);
			startService(i);

			// Cleared so updateControls writes the new now-playing text.
			trackTitleText = null;

			// Starting the service with this intent keeps it alive; binding again with the same
			// intent reconnects a lost binding.
			if (!serviceBound) {
				serviceBindRequested = true;
				bindService(i, playbackConnection, Context.BIND_AUTO_CREATE);
			} else {
				updateControls();
			}
		}
	}

	/**
	 * A named file rather than the per-activity one, so the repeat and shuffle modes are shared
	 * with any code that opens the same name.
	 */
	private SharedPreferences getAudioPreferences() {
		return getSharedPreferences("com.dalvitix.dev10.englishaudiobiblecev.AudioActivity", MODE_PRIVATE);
	}

	/**
	 * Applies a repeat mode to the service and the local list and updates the indicator. It stores
	 * the mode under REPEAT_MODE and shows the message only if it is non-empty.
	 */
	private void setRepeatMode(Playlist.RepeatMode mode, String toastMessage) {
		if (audioService != null) {
			audioService.setRepeatMode(mode);
		}
		if (currentPlaylist != null) {
			currentPlaylist.repeatMode = mode;
		}
		updateRepeatIndicator(mode);
		SharedPreferences prefs = getAudioPreferences();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", mode.name());
				// commit blocks until the write finishes, so the stored mode is in place before
				// the toast appears.
				editor.commit();
			}
		}
		if (toastMessage != null && toastMessage.length() > 0) {
			showToast(toastMessage);
		}
	}
	/**
	 * Sets the shuffle mode on the local list and on the service's list and updates the indicator.
	 * It stores the mode under PLAYLIST_MODE and shows the message only if it is non-empty.
	 */
	private void setShuffleMode(Playlist.ShuffleMode mode, String toastMessage) {
		if (currentPlaylist != null) {
			// A shuffled local list is reordered at once; switching back to sequential keeps the
			// current order.
			currentPlaylist.shuffleMode = mode;
			if (mode == Playlist.ShuffleMode.SHUFFLE) {
				currentPlaylist.shuffle();
			}
		}

		Playlist p = null;
		if (audioService != null) {
			p = audioService.getPlaylist();
		}
		if (p != null) {
			p.shuffleMode = mode;

			if (mode == Playlist.ShuffleMode.SHUFFLE) {
				// currentPlaylist might be null, but we still need to sync up
				// with the service
				if (currentPlaylist == null || !p.hasSameOrder(currentPlaylist)) {
					p.shuffle();
				}
			}
		}

		updateShuffleIndicator(mode);
		SharedPreferences prefs = getAudioPreferences();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", mode.name());
				editor.commit();
			}
		}
		if (toastMessage != null && toastMessage.length() > 0) {
			showToast(toastMessage);
		}
	}
	/**
	 * With nothing stored the default name is OFF, so a fresh install starts with repeat off.
	 */
	private Playlist.RepeatMode getRepeatMode() {
		Playlist.RepeatMode mode = null;
		SharedPreferences prefs = getAudioPreferences();
		if (prefs != null) {
			// valueOf returns a constant or throws for an unknown stored name, so the fallbacks
			// below run only when no preferences are available.
			mode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
		}
		if (mode == null) {
			if (currentPlaylist != null) {
				mode = currentPlaylist.repeatMode;
			} else if (audioService != null) {
				mode = audioService.getRepeatMode();
			} else {
				mode = Playlist.RepeatMode.OFF;
			}
		}
		return mode;
	}
	/**
	 * With nothing stored the default name is SEQUENTIAL, so shuffle starts off.
	 */
	private Playlist.ShuffleMode getShuffleMode() {
		Playlist.ShuffleMode mode = null;
		SharedPreferences prefs = getAudioPreferences();
		if (prefs != null) {
			// Same as the repeat mode: a stored name that is not a constant throws here.
			mode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
		}
		if (mode == null) {
			if (currentPlaylist != null) {
				mode = currentPlaylist.shuffleMode;
			} else if (audioService != null) {
				mode = audioService.getShuffleMode();
			} else {
				mode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}
		return mode;
	}

	/**
	 * Stores the first fully visible row in this activity's private preferences, and, when a list
	 * exists, its player state name and current index. refreshPlaylistView reads the row back.
	 */
	private void savePlaylistPosition() {
		if (layoutManager != null) {
			int firstVisible = layoutManager.findFirstCompletelyVisibleItemPosition();
			// -1 means no row is fully visible, for example in an empty list; 0 is stored instead.
			if (firstVisible == -1) {
				firstVisible = 0;
			}
			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null) {
					editor.putInt("listIndex", firstVisible);
					if (currentPlaylist != null) {
						editor.putString("playerState", currentPlaylist.playerState.name());
						editor.putInt("currentTrack", currentPlaylist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		// The full menu is inflated first; items this screen does not use are removed afterwards.
		inflater.inflate(R.menu.audio_list_options_menu, menu);

		// The share action is forced into the toolbar with its own icon.
		if (shareMenuEnabled) {
			MenuItem item = menu.findItem(R.id.share);
			if (item != null) {
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (item != null) {
					item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					item.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}
		// The refresh item is kept only for expandable lists; a progress start requested before
		// the menu existed is replayed here.
		if (refreshActionNeeded) {
			refreshItem = menu.findItem(R.id.refresh);
			if (progressStartPending) {
				showRefreshButton();
			}
		} else {
			refreshItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.createOptionsMenu(inflater, menu);
	}
	/**
	 * Checks the submenu entries for the stored modes each time the menu opens, so they match
	 * changes made with the control buttons.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// update according to state
		MenuItem item = menu.findItem(R.id.shuffle_mode);
		if (item != null) {
			SubMenu submenu = item.getSubMenu();
			if (submenu != null) {
				Playlist.ShuffleMode mode = getShuffleMode();
				// Anything other than SEQUENTIAL checks the shuffle-on entry.
				int checkedId = mode == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
				MenuItem shuffleItem = submenu.findItem(checkedId);
				if (shuffleItem != null) {
					shuffleItem.setChecked(true);
				}
			}
		}
		item = menu.findItem(R.id.repeat_mode);
		if (item != null) {
			SubMenu submenu = item.getSubMenu();
			if (submenu != null) {
				// OFF and any mode not listed check repeat_mode_off.
				int checkedId = R.id.repeat_mode_off;
				Playlist.RepeatMode mode = getRepeatMode();
				switch(mode) {
					case ONE_TRACK:
						checkedId = R.id.repeat_mode_single;
						break;
					case ALL_TRACKS:
						checkedId = R.id.repeat_mode_all;
						break;
					default:
						break;
				}
				MenuItem repeatItem = submenu.findItem(checkedId);
				if (repeatItem != null) {
					repeatItem.setChecked(true);
				}
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean processed = false;
		switch (item.getItemId()) {
			// Refresh stores the scroll row first, then rebuilds the list by expansion; the
			// progress shows until the manager answers.
			case R.id.refresh:
				savePlaylistPosition();
				expandPlaylist();

				buildEventName();
				getString(R.string.Audio39412_activity_title);
				Analytics.logEvent("Audio", "Refresh", "Audio39412");
				Analytics.logDetail("Audio", "Refresh", null);
				processed = true;
				break;
			case R.id.goto_current_track:
				// The current track comes from the service's list, and only while this list is the
				// service's; otherwise a toast says there is none.
				if (isPlaylistPlaying() && audioService.getPlaylist().getCurrentIndex() != -1) {
					layoutManager.scrollToPosition(audioService.getPlaylist().getCurrentIndex());
				} else {
					Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				}
				processed = true;
				break;
			case R.id.shuffle_mode_on:
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				break;
			case R.id.shuffle_mode_off:
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				break;
			case R.id.repeat_mode_off:
				// Repeat entries need a local list; without one, processed stays false and the
				// superclass gets the item.
				if (currentPlaylist != null) {
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					processed = true;
				}
				break;
			case R.id.repeat_mode_single:
				if (currentPlaylist != null) {
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					processed = true;
				}
				break;
			case R.id.repeat_mode_all:
				if (currentPlaylist != null) {
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					processed = true;
				}
				break;
			case R.id.share:
				// Share text tries the service's now-playing text and shareable URI first, then
				// the local current item, then the label fallback. Example: now-playing text Song
				// A with a shareable URI gives the listening_to text for Song A, a space, then the
				// URI.
				String message = "";
				if (audioService != null && audioService.hasTrack()) {
					String nowPlaying = audioService.getNowPlayingText();
					// The service's placeholder text for no track is not shared as if it were a
					// title.
					if (nowPlaying != null && nowPlaying.length() > 0 && !nowPlaying.equals(getString(R.string.no_track))) {
						message = getString(R.string.listening_to, nowPlaying);
					}
					AudioItem item1 = audioService.getCurrentItem();
					if (item1 != null && item1.hasShareableUri()) {
						if (message.length() > 0) {
							message += " ";
						}
						message += item1.uri;
					}
				} else if (currentPlaylist != null && currentPlaylist.getCurrentIndex() != -1) {
					message = getNowPlayingText(currentPlaylist.getCurrentItem());
				}
				// When nothing gives a message, the share text falls back to the label for
				// currentTrackIndex.
				if (message.length() == 0) {
					message = getString(R.string.listening_to, PlaybackLabels.getLabel(this, currentTrackIndex));
				}

				// A plain-text ACTION_SEND is started directly, with no chooser.
				Intent intent = new Intent(Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(Intent.EXTRA_TEXT, message);

				startActivity(intent);

				processed = true;
				break;
			case R.id.stop:
				// Stop goes to the service whether or not it is playing this list.
				if (audioService != null) {
					Intent i = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(i);
				}
				processed = true;
				break;
			default:
				break;
		}
		// Shuffle entries leave processed false, so the superclass still receives them.
		return processed || super.onOptionsItemSelected(item);
	}
	/**
	 * Only compares the lists, so a paused or stopped service on this list also counts as playing.
	 */
	private boolean isPlaylistPlaying() {
		return (audioService != null && currentPlaylist != null && currentPlaylist.isSamePlaylist(audioService.getPlaylist()));
	}

	/**
	 * Builds the long-press menu for one row. Only groups 1 to 4 and 6 are added here, and the
	 * header uses a generic title when the row has no item.
	 */
	@Override
	public final void onCreateItemContextMenu(ContextMenu menu, int position) {
		// Positions outside the list get no menu at all.
		if (currentPlaylist != null && currentPlaylist.isValidIndex(position)) {
			AudioItem item = currentPlaylist.getItem(position);
			if (item != null) {
				menu.setHeaderTitle(item.title);
				menu.add(6, position, 0, R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			// The ringtone entry appears only on devices with a phone radio.
			if (ringtoneEnabled && isPhoneCapable()) {
				menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
			}

			if (notificationSoundEnabled) {
				menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
			}

			if (alarmSoundEnabled) {
				menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
			}

			if (shareEnabled) {
				menu.add(4, position, 0, R.string.audio_context_menu_share);
			}
		}
	}

	/**
	 * Dispatches long-press entries for a row. Ringtone-type actions go through permission steps.
	 * Other groups share, download, play, pause, stop, reset or delete, and group 6 starts the
	 * track-info lookup.
	 */
	@SuppressWarnings("deprecation")
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// Context menu items carry the playlist position as their item id and the action as their
		// group id, so one handler serves every row.
		int position = item.getItemId();
		// -1 is not a row position, so such items go straight to the superclass.
		if (position != -1) {
			int groupId = item.getGroupId();
			// Group 6 is the track-info entry added in onCreateTrackContextMenu and is handled in
			// the else branch below; every other group is an action code.
			if (groupId != 6) {
				Intent intent = null;
				boolean changed = false;
				switch (groupId) {
					case 1:
						if (ringtoneEnabled) {
							// WRITE_SETTINGS is checked first; only once it is granted does the
							// flow move on to the storage permission, and onActivityResult resumes
							// it after the settings screen.
							if (canWriteSettings()) {
								requestStoragePermission(1, position);
							} else {
								requestWriteSettingsPermission(1, position);
							}
						}
						break;
					case 2:
						if (notificationSoundEnabled) {
							if (canWriteSettings()) {
								requestStoragePermission(2, position);
							} else {
								requestWriteSettingsPermission(2, position);
							}
						}
						break;
					case 3:
						if (alarmSoundEnabled) {
							if (canWriteSettings()) {
								requestStoragePermission(3, position);
							} else {
								requestWriteSettingsPermission(3, position);
							}
						}
						break;
					case 4:
						if (shareEnabled) {
							// Sharing a row builds its text with getNowPlayingText; a missing list
							// or item gives an error toast instead.
							if (currentPlaylist != null) {
								AudioItem currentItem = currentPlaylist.getItem(position);
								if (currentItem != null) {
									String message = getNowPlayingText(currentItem);
									if (message.length() == 0) {
										message = getString(R.string.listening_to, PlaybackLabels.getLabel(this, currentTrackIndex));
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
					// Download and play: the cache service plays the track through the pending
					// intent when the download ends, and that intent also carries a way to reload
					// the playlist if the service needs it.
					case 11: { // download and play
						if (currentPlaylist != null) {
							AudioItem listItem = currentPlaylist.getItem(position);
							if (listItem != null && listItem.isDownloadable() && !listItem.type.isLiveStream()) {
								// Distinct request codes keep the two PendingIntents from matching
								// and replacing each other.
								int requestCode = IdGenerator.next();
								Playlist playlist = currentPlaylist;
								String currentItemTitle = listItem.title;
								Intent intent1 = new Intent("com.dalvitix.dev10.englishaudiobiblecev.audio.action.PLAY", null, this, AudioService.class);
								intent1.putExtra("com.dalvitix.dev10.englishaudiobiblecev.extra.TRACK_INDEX", position);
								intent1.putExtra("com.dalvitix.dev10.englishaudiobiblecev.extra.PLAYER_TYPE", 0);
								if (playlist != null) {
									intent1.putExtra("com.dalvitix.dev10.englishaudiobiblecev.extra.PLAYLIST_ID", playlist.id);
								}
								intent1.putExtra("com.dalvitix.dev10.englishaudiobiblecev.extra.PLAYLIST_MANAGER_PREFIX", Audio39412_PlaylistManager.getActionPrefix());
								if (currentItemTitle != null && !currentItemTitle.isEmpty()) {
									intent1.putExtra("com.dalvitix.dev10.englishaudiobiblecev.extra.TITLE", currentItemTitle);
								}
								Intent playlistLoadIntent = Audio39412_PlaylistManager.createLoadIntent(this, playlistFilename);
								intent1.putExtra("com.dalvitix.dev10.englishaudiobiblecev.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), playlistLoadIntent, 0));
								PendingIntent autoplayPendingIntent = PendingIntent.getService(this, requestCode, intent1, 0);
								if (autoplayPendingIntent != null) {
									// A bound cache service takes the call directly. Otherwise an
									// intent starts the service with the same URI, autoplay flag
									// and PendingIntent.
									if (audioCacheService != null) {
										audioCacheService.downloadFile(listItem.uri, false, true, autoplayPendingIntent);
									} else {
										Intent downloadIntent = new Intent("com.dalvitix.dev10.englishaudiobiblecev.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
										downloadIntent.putExtra("com.dalvitix.dev10.englishaudiobiblecev.extra.FROM_URI", listItem.uri);
										downloadIntent.putExtra("com.dalvitix.dev10.englishaudiobiblecev.extra.AUTOPLAY", true);
										downloadIntent.putExtra("com.dalvitix.dev10.englishaudiobiblecev.extra.AUTOPLAY_INTENT", autoplayPendingIntent);
										startService(downloadIntent);
									}

									buildEventName();
									getString(R.string.Audio39412_activity_title);
									Analytics.logEvent("Audio", "Play", "Audio39412");
								} else {
									Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
								}
							}
						}
						break;
					}
					case 12: // download but don't play
						if (currentPlaylist != null) {
							AudioItem listItem = currentPlaylist.getItem(position);
							// Live streams and items that are not downloadable are skipped without
							// a message.
							if (listItem != null && listItem.isDownloadable() && !listItem.type.isLiveStream()) {
								if (audioCacheService != null) {
									audioCacheService.downloadFile(listItem.uri);
								} else {
									Intent downloadIntent = new Intent("com.dalvitix.dev10.englishaudiobiblecev.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
									downloadIntent.putExtra("com.dalvitix.dev10.englishaudiobiblecev.extra.FROM_URI", listItem.uri);
									downloadIntent.putExtra("com.dalvitix.dev10.englishaudiobiblecev.extra.AUTOPLAY", false);
									startService(downloadIntent);
								}
							}
						}
						break;
					case 13: // cancel download
						// Cancelling needs the bound cache service; without it the request is
						// dropped.
						if (currentPlaylist != null && audioCacheService != null) {
							AudioItem listItem = currentPlaylist.getItem(position);
							if (listItem != null) {
								audioCacheService.cancelDownload(listItem.uri);
							}
						}
						break;
					case 14:
					// Groups 14 and 15 both play the row and log a play event.
					case 15: // start
						playTrackAt(position);

						buildEventName();
						getString(R.string.Audio39412_activity_title);
						Analytics.logEvent("Audio", "Play", "Audio39412");
						break;
					case 16: // pause
						// Pause and stop act only when the row is this list's current track in the
						// service, so an entry on another row cannot affect playback.
						if (audioService != null && currentPlaylist != null
								&& currentPlaylist.isSamePlaylist(audioService.getPlaylist()) && currentPlaylist.isCurrentIndex(position)) {
							audioService.retryCount = 0;
							audioService.setAutoPlay(false);
							Intent i = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
							startService(i);
						}
						break;
					case 17: // stop
						if (audioService != null && currentPlaylist != null
								&& currentPlaylist.isSamePlaylist(audioService.getPlaylist()) && currentPlaylist.isCurrentIndex(position)) {
							audioService.retryCount = 0;
							audioService.setAutoPlay(false);
							Intent i = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
							startService(i);
						}
						break;
					case 18: // start from the beginning of the track
						if (audioService != null && currentPlaylist != null) {
							// Only the track currently playing from this list is seeked; for any
							// other track only the stored resume position is reset to 0.
							if (currentPlaylist.isSamePlaylist(audioService.getPlaylist()) && currentPlaylist.isCurrentIndex(position)) {
								audioService.retryCount = 0;
								audioService.setAutoPlay(false);
								audioService.seekTo(0);
								if (audioCacheService != null) {
									audioCacheService.setProgress(currentPlaylist.getUri(position), 0);
								}
								changed = true;
							} else if (audioCacheService != null) {
								audioCacheService.setProgress(currentPlaylist.getUri(position), 0);
								changed = true;
							}
							// Rows are redrawn so the reset position shows at once.
							if (changed) {
								RecyclerView.Adapter a = playlistView.getAdapter();
								if (a != null) {
									a.notifyDataSetChanged();
								}
							}
						}
						break;
					case 19: // remove anything in the cache
						if (currentPlaylist != null) {
							AudioItem listItem = currentPlaylist.getItem(position);
							if (listItem != null) {
								// Deleting falls back to a started service intent when the cache
								// service is not bound.
								if (audioCacheService != null) {
									audioCacheService.deleteFile(listItem.uri);
								} else {
									Intent deleteIntent = new Intent("com.dalvitix.dev10.englishaudiobiblecev.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
									deleteIntent.putExtra("com.dalvitix.dev10.englishaudiobiblecev.extra.FROM_URI", listItem.uri);
									startService(deleteIntent);
								}
							}
						}
						break;
					default:
						// Unknown groups return the superclass result and skip the return true
						// below.
						return super.onContextItemSelected(item);
				}
			} else if (currentPlaylist != null) { // track info
				AudioItem trackItem = currentPlaylist.getItem(position);
				if (trackItem != null) {
					trackItem.type.isLiveStream();
					pendingTrackItem = trackItem;
					// Dialog 3 is the progress dialog; onPrepareDialog starts the lookup for
					// pendingTrackItem.
					showDialog(3);
				}
			}
			// Every known group counts as handled, even when its checks skipped the action.
			return true;
		}
		return super.onContextItemSelected(item);
	}
	/**
	 * The action type (1 ringtone, 2 notification, 3 alarm) doubles as the permission request
	 * code, so onRequestPermissionsResult can map the result back to the same RingtoneManager
	 * type.
	 */
	private void requestStoragePermission(int actionType, int position) {
		// we need to save this info in member variables, since the grantResults handler can't take additional parameters
		pendingPermissionType = actionType;
		pendingPlaylistPosition = position;
		// When the permission is already held the action runs at once and the pending fields are
		// cleared; otherwise they are kept until the result or the dialog resolves.
		if (android.support.v4.content.ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			// When the system asks for a rationale, the explanation dialog comes first and only
			// its OK button sends the request. Otherwise the request goes out at once.
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				// Show an explanation to the user *asynchronously* -- don't block
				// this thread waiting for the user's response! After the user
				// sees the explanation, try again to request the permission.
				DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
					@Override
					public final void onClick(DialogInterface dialogInterface, int which) {
						switch (which) {
							case DialogInterface.BUTTON_POSITIVE:
								// Uses the stored pendingPermissionType rather than the parameter
								// because this runs later, after the dialog closes.
								ActivityCompat.requestPermissions(Audio39412.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingPermissionType);
								break;
							case DialogInterface.BUTTON_NEGATIVE:
								pendingPermissionType = -1;
								pendingPlaylistPosition = -1;
								break;
							default:
								pendingPermissionType = -1;
								pendingPlaylistPosition = -1;
								break;
						}
					}};
				DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface dialog) {
						pendingPermissionType = -1;
						pendingPlaylistPosition = -1;
					}
				};

				showPermissionDialog(getString(R.string.file_save_permission_request), listener, cancelListener);
			} else {
				// No explanation needed, we can request the permission.
				ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, actionType);
			}
		} else {
			// permission already granted
			switch (actionType) {
				case 1:
					setAsRingtone(position, RingtoneManager.TYPE_RINGTONE);
					break;
				case 2:
					setAsRingtone(position, RingtoneManager.TYPE_NOTIFICATION);
					break;
				case 3:
					setAsRingtone(position, RingtoneManager.TYPE_ALARM);
					break;
				default:
					break;
			}

			// Cleared here because no permission result follows on this path.
			pendingPermissionType = -1;
			pendingPlaylistPosition = -1;
		}
	}
	/**
	 * Both buttons share one listener that switches on which; a back press or an outside tap goes
	 * to the cancel listener instead.
	 */
	private void showPermissionDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
		new AlertDialog.Builder(this)
			.setMessage(message)
			.setPositiveButton(android.R.string.ok, listener)
			.setNegativeButton(android.R.string.cancel, listener)
			.setOnCancelListener(cancelListener)
			.create().show();
	}
	/**
	 * Request codes 1 to 3 are the action types passed to requestPermissions; any other code goes
	 * to the superclass.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		switch (requestCode) {
			case 1:
				// An empty result array, as after an interrupted request, counts as denied.
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsRingtone(pendingPlaylistPosition, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			case 2:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsRingtone(pendingPlaylistPosition, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			case 3:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsRingtone(pendingPlaylistPosition, RingtoneManager.TYPE_ALARM);
				}
				break;
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}
		// The pending action is cleared whether or not the grant succeeded, so a later result
		// cannot replay a stale position.
		pendingPermissionType = -1;
		pendingPlaylistPosition = -1;
	}
	/**
	 * Explains the need first. OK opens the system screen where the user can let this app change
	 * system settings, and the flow resumes in onActivityResult.
	 */
	private void requestWriteSettingsPermission(int actionType, int position) {
		// we need to save this info in member variables, since the onActivityResult handler can't use parameters
		pendingPermissionType = actionType;
		pendingPlaylistPosition = position;

		// notify user and request authorization
		DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
			@Override
			public final void onClick(DialogInterface dialog, int which) {
				switch (which) {
					case DialogInterface.BUTTON_POSITIVE:
						Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
						// The package URI opens this app's page directly instead of the full app
						// list.
						intent.setData(Uri.parse("package:com.dalvitix.dev10.englishaudiobiblecev"));
						// Request code 50 is matched in onActivityResult to continue with the
						// storage step once the user returns from the system settings screen.
						startActivityForResult(intent, 50);
						break;
					case DialogInterface.BUTTON_NEGATIVE:
						pendingPermissionType = -1;
						pendingPlaylistPosition = -1;
						break;
					default:
						pendingPermissionType = -1;
						pendingPlaylistPosition = -1;
						break;
				}
			}};
		DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
			@Override
			public final void onCancel(DialogInterface dialog) {
				pendingPermissionType = -1;
				pendingPlaylistPosition = -1;
			}
		};

		showPermissionDialog(getString(R.string.write_settings_permission_request), listener, cancelListener);
	}
	/**
	 * Below API 23 there is no separate grant to check, so writing settings counts as allowed.
	 */
	private boolean canWriteSettings() {
		// API 23
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			return Settings.System.canWrite(this);
		} else {
			return true;
		}
	}
	/**
	 * Result path for stream lookups and repeated URIs. It clears the request fields, then posts
	 * the dialog switch to the main handler, so it can be called from any thread.
	 */
	void showTrackInfo(final AudioItem item, final StreamMetadata metadata) {
		// The task is done, so the fields are cleared before the dialog switches.
		trackInfoTask = null;
		pendingTrackItem = null;

		if (mainHandler != null) {
			mainHandler.post(new Runnable() {
				@Override
				public final void run() {
					// removeDialog drops the progress dialog entirely, so a later request creates
					// a fresh one.
					removeDialog(3);
					// empty() is compared by reference as the marker for no stream data.
					if (metadata != null && metadata != StreamMetadata.empty()) {
						// Only a real result adds stream details; the empty marker or null shows
						// just the item's title.
						String lineSeparator = System.getProperty("line.separator");
						// Example: item title "Station" and song "Song A" give "Station", two line
						// breaks, then "Song A".
						if (metadata.getSongTitle().length() > 0) {
							trackInfoTitle = item.title + lineSeparator + lineSeparator + metadata.getSongTitle();
						} else {
							trackInfoTitle = item.title;
						}
						// A nonzero status reads as online. The five lines are status, current and
						// unique listeners, peak, maximum and bitrate, joined with the platform
						// line separator.
						trackInfoDetails = getString(metadata.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + lineSeparator
							+ getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners) + lineSeparator
							+ getString(R.string.metadata_peak_listeners, metadata.peakListeners) + lineSeparator
							+ getString(R.string.metadata_max_listeners, metadata.maxListeners) + lineSeparator
							+ getString(R.string.metadata_bitrate, metadata.bitrate);
					} else {
						trackInfoTitle = item.title;
						trackInfoDetails = "";
					}
					// Stream info has no artist, album or year, so those sections of dialog 2 are
					// hidden.
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoDate = "";
					trackInfoDescription = item.description;
					trackInfoScrollY = 0;

					showingTrackInfo = true;
					// showDialog(2) creates the dialog only once; onPrepareDialog fills it from
					// these fields on every show.
					showDialog(2);

					// Compares the item URI against loadErrorMessage; a null URI counts as not
					// new.
					if (isNewPage(item.uri)) {
						Analytics.logDetail("Audio", "Show Track Info", "Valid 7.html");
					} else {
						Analytics.logDetail("Audio", "Show Track Info", "Invalid 7.html");
					}
				}
			});
		}
	}
	/**
	 * Example: with loadErrorMessage holding U, isNewPage(U) is false and every other non-null URL
	 * gives true.
	 */
	private boolean isNewPage(String url) {
		// True only for a non-null URL that differs from the last one stored.
		return url != null && !url.equals(loadErrorMessage);
	}
	/**
	 * Creates dialog 2, the track-info alert with its own view, and dialog 3, an indeterminate
	 * progress dialog; other ids go to the superclass.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		switch (id) {
			case 2: {
				// The view is kept so onPrepareDialog can fill it and onSaveInstanceState can read
				// its scroll offset.
				trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
				dialog = new AlertDialog.Builder(this)
					.setTitle(R.string.track_info_dialog_title)
					.setView(trackInfoView)
					.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
						@Override
						public final void onClick(DialogInterface dialogInterface, int i) {
							// Both closing paths clear the flag, so a recreated activity does not
							// reopen the dialog.
							showingTrackInfo = false;
						}
					})
					.setOnCancelListener(new DialogInterface.OnCancelListener() {
						@Override
						public final void onCancel(DialogInterface dialogInterface) {
							showingTrackInfo = false;
						}
					})
					.create();
				break;
			}
			case 3: {
				// Dialog 3 is removed after each request, so every request gets a new instance and
				// listener.
				ProgressDialog pd = new ProgressDialog(this);
				dialog = pd;
				pd.setMessage(getString(R.string.getting_track_info));
				pd.setIndeterminate(true);
				pd.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface dialogInterface) {
						// Cancelling the progress dialog also cancels the lookup so its result is
						// not shown later.
						if (trackInfoTask != null) {
							trackInfoTask.cancel(true);
							trackInfoTask = null;
							pendingTrackItem = null;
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
	 * Runs on every showDialog. For 2 it fills the info view from the stored fields; for 3 it
	 * starts the lookup for pendingTrackItem.
	 */
	@Override
	protected void onPrepareDialog(int id, final Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		// Dialog 2 shows the stored fields; each section with an empty value hides its heading,
		// divider and text.
		if (id == 2) {
			if (showingTrackInfo && trackInfoView != null) {
				TextView tv = (TextView) trackInfoView.findViewById(R.id.title_text);
				if (tv != null) {
					// An empty title shows the track_has_no_title string rather than a blank line.
					if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
						tv.setText(trackInfoTitle);
					} else {
						tv.setText(getString(R.string.track_has_no_title));
					}
				}
				View headerView = trackInfoView.findViewById(R.id.artist_heading);
				View lineView = trackInfoView.findViewById(R.id.artist_line);
				tv = (TextView) trackInfoView.findViewById(R.id.artist_text);
				if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
					if (headerView != null) {
						headerView.setVisibility(View.VISIBLE);
					}
					if (lineView != null) {
						lineView.setVisibility(View.VISIBLE);
					}
					if (tv != null) {
						tv.setText(trackInfoArtist);
						tv.setVisibility(View.VISIBLE);
					}
				} else {
					if (headerView != null) {
						headerView.setVisibility(View.GONE);
					}
					if (lineView != null) {
						lineView.setVisibility(View.GONE);
					}
					if (tv != null) {
						tv.setVisibility(View.GONE);
					}
				}
				headerView = trackInfoView.findViewById(R.id.album_heading);
				lineView = trackInfoView.findViewById(R.id.album_line);
				tv = (TextView) trackInfoView.findViewById(R.id.album_text);
				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
					if (headerView != null) {
						headerView.setVisibility(View.VISIBLE);
					}
					if (lineView != null) {
						lineView.setVisibility(View.VISIBLE);
					}
					if (tv != null) {
						tv.setText(trackInfoAlbum);
						tv.setVisibility(View.VISIBLE);
					}
				} else {
					if (headerView != null) {
						headerView.setVisibility(View.GONE);
					}
					if (lineView != null) {
						lineView.setVisibility(View.GONE);
					}
					if (tv != null) {
						tv.setVisibility(View.GONE);
					}
				}
				headerView = trackInfoView.findViewById(R.id.year_heading);
				lineView = trackInfoView.findViewById(R.id.year_line);
				tv = (TextView) trackInfoView.findViewById(R.id.year_text);
				if (trackInfoDate != null && trackInfoDate.length() > 0) {
					if (headerView != null) {
						headerView.setVisibility(View.VISIBLE);
					}
					if (lineView != null) {
						lineView.setVisibility(View.VISIBLE);
					}
					if (tv != null) {
						tv.setText(trackInfoDate);
						tv.setVisibility(View.VISIBLE);
					}
				} else {
					if (headerView != null) {
						headerView.setVisibility(View.GONE);
					}
					if (lineView != null) {
						lineView.setVisibility(View.GONE);
					}
					if (tv != null) {
						tv.setVisibility(View.GONE);
					}
				}
				headerView = trackInfoView.findViewById(R.id.shoutcast_heading);
				lineView = trackInfoView.findViewById(R.id.shoutcast_line);
				tv = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
				// Only the stream path in showTrackInfo puts text in trackInfoDetails, so this
				// section stays hidden for files.
				if (trackInfoDetails != null && trackInfoDetails.length() > 0) {
					if (headerView != null) {
						headerView.setVisibility(View.VISIBLE);
					}
					if (lineView != null) {
						lineView.setVisibility(View.VISIBLE);
					}
					if (tv != null) {
						tv.setText(trackInfoDetails);
						tv.setVisibility(View.VISIBLE);
					}
				} else {
					if (headerView != null) {
						headerView.setVisibility(View.GONE);
					}
					if (lineView != null) {
						lineView.setVisibility(View.GONE);
					}
					if (tv != null) {
						tv.setVisibility(View.GONE);
					}
				}
				headerView = trackInfoView.findViewById(R.id.description_heading);
				lineView = trackInfoView.findViewById(R.id.description_line);
				tv = (TextView) trackInfoView.findViewById(R.id.description_text);
				if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
					if (headerView != null) {
						headerView.setVisibility(View.VISIBLE);
					}
					if (lineView != null) {
						lineView.setVisibility(View.VISIBLE);
					}
					if (tv != null) {
						tv.setText(trackInfoDescription);
						tv.setVisibility(View.VISIBLE);
						// Must wait until all views are "Measured" before you can call scrollBy() on a ScrollView.
						final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null) {
							// Posted so the scroll happens after layout; scrolling before the
							// views are measured has no effect.
							scrollView.post(new Runnable() {
								@Override
								public final void run() {
									// Restores the saved offset, which is 0 for freshly fetched
									// info.
									scrollView.scrollTo(0, trackInfoScrollY);
								}
							});
						}
					}
				} else {
					if (headerView != null) {
						headerView.setVisibility(View.GONE);
					}
					if (lineView != null) {
						lineView.setVisibility(View.GONE);
					}
					if (tv != null) {
						tv.setVisibility(View.GONE);
					}
				}
			}
		} else if (id == 3) {
			// The item is read once. A null item, as when a recreated activity had no saved
			// GettingTrackInfo entry, takes the failure branch below.
			final AudioItem item = pendingTrackItem;
			if (item != null) {
				if (item.type.isLiveStream()) {
					// A live stream with a new URI is queried over the network; one matching the
					// last URI is shown with empty stream data.
					if (isNewPage(item.uri)) {
						pendingTrackItem = item;
						MediaLoader.LoadCallback cb = new Audio39412ResultListener(this, item);
						MediaLoader ml = new MediaLoader(cb);
						// The task is stored before execute so the progress dialog's cancel can
						// stop it.
						trackInfoTask = ml;
						ml.execute(item.uri);
					} else {
						StreamMetadata metadata = StreamMetadata.empty();
						showTrackInfo(item, metadata);
					}
				} else {
					pendingTrackItem = item;
					MetadataCallback cb = new Audio39412MetadataCallback(this, item);
					// Assets are read through an AssetFileDescriptor; any other item is read
					// remotely from its URI.
					if (item.isAsset()) {
						AssetTrackInfoTask t = new AssetTrackInfoTask(cb);
						trackInfoTask = t;
						try {
							String uri = item.uri;
							// Assets in a playlist folder are opened under that folder, for
							// example folder "audio" and uri "a.mp3" give "audio/a.mp3".
							String folder = currentPlaylist != null ? currentPlaylist.folder : null;
							if (folder != null && !"".equals(folder)) {
								uri = folder + "/" + uri;
							}
							// openFd throws IOException when the asset is missing or stored
							// compressed, and that takes the error path.
							AssetFileDescriptor afd = getAssets().openFd(uri);
							t.execute(afd);
						} catch (IOException e) {
							e.printStackTrace();
							// The request fields are cleared before the error runnable is posted,
							// and return skips the rest of the method.
							trackInfoTask = null;
							pendingTrackItem = null;
							if (mainHandler != null) {
								mainHandler.post(new Audio39412ErrorRunnable(this, item));
							}
							return;
						}
					} else {
						RemoteMetadataTask t = new RemoteMetadataTask(cb);
						trackInfoTask = t;
						t.execute(item.uri);
					}
				}

			} else {
				if (mainHandler != null) {
					mainHandler.post(new Audio39412ToastRunnable(this));
				}

				// A missing item is logged under its own label, apart from lookup failures.
				String eventLabel = "Error (AudioItem null)";
				Analytics.logDetail("Audio", "Show Track Info", eventLabel);
			}
		}
	}
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Request 50 is the return from the write-settings screen opened by
		// requestWriteSettingsPermission.
		if (requestCode == 50) {
			if (canWriteSettings()) {
				// Both pending fields must still be set; a cancelled dialog resets them to -1 and
				// nothing is resumed.
				if (pendingPermissionType != -1 && pendingPlaylistPosition != -1) {
					requestStoragePermission(pendingPermissionType, pendingPlaylistPosition);
				}
			} else {
				// Without the grant the waiting action is dropped.
				pendingPermissionType = -1;
				pendingPlaylistPosition = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}
	private boolean isPhoneCapable() {
		boolean capable = true;
		TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		// Devices reporting PHONE_TYPE_NONE cannot ring, so ringtones are refused there; a missing
		// TelephonyManager counts as capable.
		if (tm != null && tm.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) {
			capable = false;
		}
		return capable;
	}
	/**
	 * Checks storage, list, item and device, then hands the item, the list folder and the
	 * RingtoneManager type to SetRingtoneService.
	 */
	private void setAsRingtone(int position, int type) {
		String state = Environment.getExternalStorageState();
		// Setting a sound is attempted only while external storage is mounted.
		if (Environment.MEDIA_MOUNTED.equals(state)) {
			// Get sound URI
			if (currentPlaylist != null) {
				AudioItem item = null;

				// An invalid position leaves item null and gives the could-not-get-item toast.
				if (currentPlaylist.isValidIndex(position)) {
					item = currentPlaylist.getItem(position);
				}
				if (item != null) {
					// Live streams cannot become a ringtone, notification or alarm sound.
					if (item.type.isLiveStream()) {
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
					} else if (!isPhoneCapable() && type == RingtoneManager.TYPE_RINGTONE) {
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
					} else {
						Intent i = new Intent(this, SetRingtoneService.class);
						i.putExtra("com.dalvitix.dev10.englishaudiobiblecev.SetRingtoneService.AUDIO_ITEM", item);
						i.putExtra("com.dalvitix.dev10.englishaudiobiblecev.SetRingtoneService.AUDIO_FOLDER", currentPlaylist.folder);
						i.putExtra("com.dalvitix.dev10.englishaudiobiblecev.SetRingtoneService.RINGTONE_TYPE", type);
						startService(i);
					}
				} else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else {
			// show error message
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
		}
	}
	private String getRingtoneTypeName(int type) {
		String name = "";
		switch (type) {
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
				// Only the three RingtoneManager types above are accepted; any other value throws.
				throw new IllegalArgumentException("Invalid type: " + type);
		}
		return name;
	}
	/**
	 * Example: title "T", album "A", date "D" gives "T (A, D)"; a remote item adds " " and its
	 * URI; with no title the URI alone is used.
	 */
	private String getNowPlayingText(AudioItem item) {
		String nowPlayingText = "";
		if (item != null) {
			String currentTitle = item.title;
			if (currentTitle != null && currentTitle.length() > 0) {
				String album = item.album;
				String artist = item.artist;
				String date = item.year;

				boolean hasAdditionalInfo = false;

				// Any one of album, artist or date is enough to add the parentheses.
				if (album != null && album.length() > 0) {
					hasAdditionalInfo = true;
				}
				if (artist != null && artist.length() > 0) {
					hasAdditionalInfo = true;
				}
				if (date != null && date.length() > 0) {
					hasAdditionalInfo = true;
				}

				String text = currentTitle;
				if (hasAdditionalInfo) {
					text += " ";
					text += "(";

					// Parts keep the order album, artist, date, joined with a comma and a space.
					// Example: artist B and date D with no album give (B, D).
					if (album != null && album.length() > 0) {
						text += album;
						if (artist != null && artist.length() > 0) {
							text += ", ";
							text += artist;
						}
						if (date != null && date.length() > 0) {
							text += ", ";
							text += date;
						}
					} else if (artist != null && artist.length() > 0) {
						text += artist;
						if (date != null && date.length() > 0) {
							text += ", ";
							text += date;
						}
					} else if (date != null && date.length() > 0) {
						text += date;
					}

					text += ")";
				}

				if (item.hasShareableUri()) {
					if (text.length() > 0) {
						text += " ";
					}
					text += item.uri;
				}

				nowPlayingText = text;
			} else {
				// With neither a title nor a URI, the text stays empty before it is wrapped.
				String url = item.uri;
				if (url != null && url.length() > 0) {
					nowPlayingText = item.uri;
				}
			}
		}
		// The text is always wrapped in the listening_to string, even when it is empty.
		nowPlayingText = getString(R.string.listening_to, nowPlayingText);
		return nowPlayingText;
	}

	/**
	 * Handles the transport controls. Play, pause and stop go to the service as intents built from
	 * its actions; prev and next may move only the local list.
	 */
	@Override
	public void onClick(View view) {
		if (view != null) {
			int id = view.getId();
			if (id == R.id.play) {
				if (audioService != null) {
					// The service gets this screen's list first, so the index in the play intent
					// refers to that list.
					audioService.setPlaylist(currentPlaylist);
					audioService.retryCount = 0;

					Intent i = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					// With no list the service is asked for track 0.
					i.putExtra("com.dalvitix.dev10.englishaudiobiblecev.extra.TRACK_INDEX", currentPlaylist != null ? currentPlaylist.getCurrentIndex() : 0);
					// Player type 0 is sent, as in onStart.
					i.putExtra("com.dalvitix.dev10.englishaudiobiblecev.extra.PLAYER_TYPE", 0);
					startService(i);

					buildEventName();
					getString(R.string.Audio39412_activity_title);
					Analytics.logEvent("Audio", "Play", "Audio39412");
				}
			} else if (id == R.id.pause) {
				if (audioService != null) {
					Intent i = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(i);
				}
			} else if (id == R.id.stop) {
				if (audioService != null) {
					Intent i = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(i);
				}
			} else if (id == R.id.prev) {
				// When the service is playing this list, prev and next go to the service;
				// otherwise only the local selection moves and the rows are redrawn.
				if (isPlaylistPlaying()) {
					Intent i = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
					startService(i);
				} else if (currentPlaylist != null) {
					currentPlaylist.previous();
					// The selection moves in the local list only; nothing is sent to the service.
					RecyclerView.Adapter a = playlistView.getAdapter();
					if (a != null) {
						a.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			} else if (id == R.id.next) {
				if (isPlaylistPlaying()) {
					Intent i = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
					startService(i);
				} else if (currentPlaylist != null) {
					// MANUAL is passed as the advance reason when only the local selection moves.
					currentPlaylist.next(Playlist.AdvanceReason.MANUAL);
					RecyclerView.Adapter a = playlistView.getAdapter();
					if (a != null) {
						a.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			} else if (id == R.id.indicator_shuffle) {
				// The shuffle control toggles between SEQUENTIAL and SHUFFLE and names the new
				// state in a toast.
				Playlist.ShuffleMode mode = getShuffleMode();
				if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
					setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				} else {
					setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				}
			} else if (id == R.id.indicator_repeat) {
				Playlist.RepeatMode m = getRepeatMode();
				// Tapping the repeat control cycles OFF, ONE_TRACK, ALL_TRACKS, then OFF again.
				switch (m) {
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
	}
	/**
	 * Expands the refresh item's action view as the progress indicator for a load or expansion.
	 */
	private void showRefreshButton() {
		// Without a menu item the request is remembered and onCreateOptionsMenu shows the progress
		// later.
		if (refreshItem != null) {
			MenuItemCompat.expandActionView(refreshItem);
			progressStartPending = false;
		} else {
			progressStartPending = true;
		}
	}
	/**
	 * Collapses the progress view and also clears any request still waiting for the menu.
	 */
	private void hideRefreshButton() {
		if (refreshItem != null) {
			MenuItemCompat.collapseActionView(refreshItem);
		}
		progressStartPending = false;
	}
	/**
	 * Brings the seek bar, time labels, title, play and pause buttons and seek listener in line
	 * with the service for this screen's list.
	 */
	private void updateControls() {
		// The seek bar is looked up on every call because onStop clears the field.
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar != null) {
			// With no service, or a service playing another list, the controls are reset and
			// disabled.
			if (audioService == null || !isPlaylistPlaying()) {
				seekBar.setEnabled(false);
				seekBar.setProgress(0);
				setPlayButtonVisible(false);
				setCurrentTime("0:00");
				setTotalTime("0:00");
				setTrackTitle(getString(R.string.no_track));
				stopTimeBlink();
				RecyclerView.Adapter a = playlistView.getAdapter();
				if (a != null) {
					a.notifyDataSetChanged();
				}
				return;
			}
			seekBar.setEnabled(true);

			// Without a track the seek bar is reset but stays enabled, and the times and title are
			// left as they were.
			if (audioService.hasTrack()) {
				// The seek bar uses the same units as getCurrentPosition and seekTo, so its
				// progress maps straight to a seek.
				seekBar.setMax(audioService.getDuration());

				// set "now playing" text for the currently playing track (if
				// any)
				if (trackTitleText == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
					setTrackTitle(audioService.getNowPlayingText());
				}

				int currentPos = audioService.getCurrentPosition(); // -1 if not active
				if (currentPos != -1) {
					seekBar.setProgress(currentPos);
					setCurrentTime(TimeFormatter.format(currentPos));
				} else {
					// could be streaming, just not buffered up yet
					seekBar.setProgress(0);
					setCurrentTime("0:00");
				}
				// A duration of -1 shows 0:00 as the total.
				int totalLength = audioService.getDuration();
				if (totalLength != -1) {
					setTotalTime(TimeFormatter.format(totalLength));
				} else {
					setTotalTime("0:00");
				}
				if (audioService.isPlaying()) {
					seekBar.postDelayed(progressUpdater, 1000);
				}
			} else {
				seekBar.setProgress(0);
			}

			// A new listener replaces the previous one on every call, so only one is attached.
			seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
				@Override
				public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
					if (fromUser && audioService != null) {
						// Dragging seeks only the list the service is playing; otherwise only the
						// time label moves.
						if (isPlaylistPlaying()) {
							audioService.seekTo(progress);
						}
						setCurrentTime(TimeFormatter.format(progress));
					}
				}

				@Override
				public final void onStartTrackingTouch(SeekBar seekBar) {}

				@Override
				public final void onStopTrackingTouch(SeekBar bar) {}
			});

			// Play or pause shows according to whether the service is playing this list.
			setPlayButtonVisible(audioService.isPlaying());
		}
	}
	/**
	 * Asks the playlist manager to load the saved list no older than maxAge milliseconds. The
	 * answer arrives as PLAYLIST_LOADED, or as PLAYLIST_NOT_LOADED, which starts expansion.
	 */
	private void loadPlaylist(long maxAge) {
		Intent i = new Intent("com.dalvitix.dev10.englishaudiobiblecev.Audio39412.PlaylistManager.action.LOAD", null, this, Audio39412_PlaylistManager.class);
		i.putExtra("com.dalvitix.dev10.englishaudiobiblecev.PlaylistManager.extra.FILENAME", playlistFilename);
		i.putExtra("com.dalvitix.dev10.englishaudiobiblecev.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
		startService(i);
	}
	/**
	 * The current list is handed to the manager before the SAVE intent starts, so that list is the
	 * one saved; PLAYLIST_SAVED needs no handling here.
	 */
	private void savePlaylist() {
		Intent i = new Intent("com.dalvitix.dev10.englishaudiobiblecev.Audio39412.PlaylistManager.action.SAVE", null, this, Audio39412_PlaylistManager.class);
		i.putExtra("com.dalvitix.dev10.englishaudiobiblecev.PlaylistManager.extra.FILENAME", playlistFilename);
		Audio39412_PlaylistManager.setLoadedPlaylist(currentPlaylist);
		startService(i);
	}
	private void setPlayButtonVisible(boolean visible) {
		// When true the pause button shows and play hides; it is never true unless this list is
		// the service's.
		boolean showPlay = visible && isPlaylistPlaying();
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			if (showPlay) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (showPlay) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}
	/**
	 * SHUFFLE keeps the present drawable with the primary tint; SEQUENTIAL and any other mode
	 * reset the shuffle icon with the secondary tint.
	 */
	private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
		ImageButton button = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (button != null) {
			switch (mode) {
				case SEQUENTIAL:
					button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					button.setColorFilter(secondaryThemeColor, PorterDuff.Mode.SRC_IN);
					break;
				case SHUFFLE:
					button.setColorFilter(primaryThemeColor, PorterDuff.Mode.SRC_IN);
					break;
				default:
					button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					button.setColorFilter(secondaryThemeColor, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}
	/**
	 * ONE_TRACK uses the repeat-one icon with the primary tint, and ALL_TRACKS the plain icon with
	 * the primary tint. OFF and any other mode use the plain icon with the secondary tint.
	 */
	private void updateRepeatIndicator(Playlist.RepeatMode mode) {
		ImageView indicator = (ImageView) findViewById(R.id.indicator_repeat);
		if (indicator != null) {
			switch (mode) {
				case OFF:
					indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					indicator.setColorFilter(secondaryThemeColor, PorterDuff.Mode.SRC_IN);
					break;
				case ONE_TRACK:
					indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					indicator.setColorFilter(primaryThemeColor, PorterDuff.Mode.SRC_IN);
					break;
				case ALL_TRACKS:
					indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					int tintColor = ThemeUtils.getAttributeColor(this, R.attr.colorPrimary);
					indicator.setColorFilter(tintColor);
					indicator.setColorFilter(primaryThemeColor, PorterDuff.Mode.SRC_IN);
					break;
				default:
					indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					indicator.setColorFilter(secondaryThemeColor, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}
	private void showToast(String s) {
		if (s != null && s.length() > 0) {
			// A single toast is reused so quick taps replace its text instead of stacking toasts.
			if (infoToast == null) {
				infoToast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (infoToast != null) {
				infoToast.setText(s);
				infoToast.show();
			}
		}
	}
	/**
	 * Looks the label up on first use; if the layout has no such label, the call does nothing.
	 */
	private void setTotalTime(String time) {
		if (totalTimeText == null) {
			totalTimeText = (TextView) findViewById(R.id.time_total);
		}
		if (totalTimeText != null) {
			totalTimeText.setText(time);
		}
	}
	private void setCurrentTime(String time) {
		if (currentTimeText == null) {
			currentTimeText = (TextView) findViewById(R.id.time_current);
		}
		if (currentTimeText != null) {
			currentTimeText.setText(time);
		}
	}
	/**
	 * statusText is updated even when the title view is missing, so saved state and comparisons
	 * see the latest text.
	 */
	private void setTrackTitle(String title) {
			statusText = title;

		if (trackTitleText == null) {
			trackTitleText = (TextView) findViewById(R.id.track_title);
		}
		if (trackTitleText != null) {
			trackTitleText.setText(title);
		}
	}
	/**
	 * Acts only once the time label has been found, and leaves the label visible after stopping
	 * the timer.
	 */
	private void stopTimeBlink() {
		if (blinkTimer != null && currentTimeText != null) {
			blinkTimer.stop();
			currentTimeText.setVisibility(View.VISIBLE);
		}
	}
	private boolean isCachedFilePresent(String fileName) {
		// False when there is no cache service or no file name; otherwise the cached file must
		// exist on disk.
		return audioCacheService != null && fileName != null && fileName.length() > 0
			&& new File(audioCacheService.getFilePath(fileName)).exists();
	}
	// Hands the given playlist to the service, keeping the playing track selected when the lists match
	private void syncServicePlaylist(Playlist playlist) {
		// With no service or no list nothing happens; a service without a list gets the new one
		// with no index mapping.
		if (audioService != null && playlist != null) {
			Playlist p = audioService.getPlaylist();
			if (p != null) {
				// The comparison state is reset before isIdentical so an earlier comparison cannot
				// affect this one.
				Playlist.checkState();
				// An identical list keeps the service's current index as it is; only a different
				// list with the same tracks needs its index remapped.
				if (!p.matches(currentPlaylist)) {
					if (!p.isSamePlaylist(playlist)) {
						return;
					}
					// Example: the service is on index 4, but that slot now holds a different
					// item. Its playing item is found at index 6 of the new list, and 6 becomes
					// the new list's current index.
					int position = p.getCurrentIndex();
					// If the service's index no longer points at the item it is playing, the
					// playing item is looked up in the new list, first by item and then by URI; an
					// unknown item leaves the index at -1.
					if (position == -1 || !AudioItem.areSame(p.getItem(position), audioService.getCurrentItem())) {
						AudioItem playingItem = audioService.getCurrentItem();
						if (playingItem != null) {
							position = playlist.indexOf(playingItem);
							if (position == -1) {
								position = playlist.indexOfUri(playingItem.uri);
							}
						} else {
							position = -1;
						}
					}
					// An index that is not valid in the new list is not applied, so the list keeps
					// its own current index.
					if (playlist.isValidIndex(position)) {
						playlist.setCurrentIndex(position);
					}
				}
				// The new list takes over the service's playback state so the rows show the same
				// state the service reports.
				playlist.playerState = audioService.getState();
			}
			// The service takes the new list in every case that reaches this point, even when its
			// index could not be mapped.
			audioService.setPlaylist(playlist);
			audioService.retryCount = 0;
		}
	}

	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String intentAction = intent.getAction();
			if (!"com.dalvitix.dev10.englishaudiobiblecev.SetRingtoneService.RINGTONE_SET".equals(intentAction)) {
				"com.dalvitix.dev10.englishaudiobiblecev.SetRingtoneService.ERROR".equals(intentAction);
			}
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}

	/**
	 * Mirrors service broadcasts in this screen's controls. LocalBroadcastManager delivers them on
	 * the main thread, so views can be changed directly.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String intentAction = intent.getAction();
			// Broadcasts about another list are ignored so they do not change this screen's
			// controls.
			if (!isPlaylistPlaying()) {
				return;
			}
			if ("com.dalvitix.dev10.englishaudiobiblecev.broadcast.STATE_CHANGED".equals(intentAction)) {
				String state = intent.getStringExtra("com.dalvitix.dev10.englishaudiobiblecev.extra.STATE");
				intent.getIntExtra("com.dalvitix.dev10.englishaudiobiblecev.extra.PLAYER_TYPE", 0);
				// valueOf throws if the state extra is missing or not a PlaybackState name.
				switch (AudioService.PlaybackState.valueOf(state)) {
					// Preparing already shows the pause button, stops any blink and resets the
					// time to 0:00.
					case Preparing:
						if (audioService != null) {
							setTrackTitle(audioService.getNowPlayingText());
						}
						setPlayButtonVisible(true);
						stopTimeBlink();
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTime("0:00");
						break;
					case Stopped:
						// The seek bar is looked up again if onStop cleared it.
						if (seekBar == null) {
							seekBar = (SeekBar) findViewById(R.id.seekbar);
						}
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTime("0:00");
						setPlayButtonVisible(false);
						stopTimeBlink();
						// A stopped track clears its title unless the no-track placeholder is
						// already shown.
						if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
							setTrackTitle("");
						}
						break;
					case Playing:
						// Playing rereads everything through updateControls, which also posts the
						// progress updater.
						updateControls();
						setPlayButtonVisible(true);
						stopTimeBlink();
						break;
					case Paused:
						// Paused shows the play button and starts the time blink.
						setPlayButtonVisible(false);
						if (blinkTimer != null) {
							blinkTimer.start();
						}
						break;
					default:
						break;
				}

				// Rows are redrawn after every state broadcast so each row reflects the new state.
				RecyclerView.Adapter a = playlistView.getAdapter();
				if (a != null) {
					a.notifyDataSetChanged();
				}
			} else if ("com.dalvitix.dev10.englishaudiobiblecev.broadcast.POSITION_CHANGED".equals(intentAction)) {
				// Position updates are dropped while seekBar is null, for example after onStop.
				if (seekBar != null) {
					int position = intent.getIntExtra("com.dalvitix.dev10.englishaudiobiblecev.extra.SEEK_POSITION", 0);
					seekBar.setProgress(position);
					setCurrentTime(TimeFormatter.format(position));
				}
			} else if ("com.dalvitix.dev10.englishaudiobiblecev.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(intentAction)) {
				String nowPlayingText = intent.getStringExtra("com.dalvitix.dev10.englishaudiobiblecev.extra.NOW_PLAYING_TEXT");
				// An empty or missing text falls back to the no_track placeholder.
				if (nowPlayingText == null || nowPlayingText.length() == 0) {
					nowPlayingText = getString(R.string.no_track);
				} else {
					// While stopped, new now-playing text is blanked unless the placeholder is
					// showing.
					if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped) {
						if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
							nowPlayingText = "";
						}
					}
				}
				setTrackTitle(nowPlayingText);
			} else if ("com.dalvitix.dev10.englishaudiobiblecev.broadcast.TRACK_CHANGED".equals(intentAction)) {
				// track changes need no handling here
			} else if ("com.dalvitix.dev10.englishaudiobiblecev.broadcast.ERROR".equals(intentAction)) {
				String errorMessage = intent.getStringExtra("com.dalvitix.dev10.englishaudiobiblecev.extra.ERROR_MESSAGE");
				// A missing message leaves the title as it was.
				if (errorMessage != null) {
					setTrackTitle(errorMessage);
				}
			}
		}
	}

	/**
	 * Applies the manager's results. A loaded or expanded list becomes currentPlaylist with the
	 * stored modes, is synced with the service and shown; a failed load starts expansion.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			final String intentAction = intent.getAction();
			if ("com.dalvitix.dev10.englishaudiobiblecev.Audio39412.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(intentAction)) {
				// Computed before currentPlaylist is replaced, because it compares the service's
				// list against the list that was showing until now.
				boolean playlistShowing = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(currentPlaylist));

				// The stored modes override whatever the loaded file carried.
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist loadedPlaylist = Audio39412_PlaylistManager.getLoadedPlaylist();
				if (loadedPlaylist != null) {
					currentPlaylist = loadedPlaylist;
					currentPlaylist.repeatMode = repeatMode;
					currentPlaylist.shuffleMode = shuffleMode;

					// Syncing comes before refreshPlaylistView so the adapter sees the index
					// mapped from the service.
					syncServicePlaylist(currentPlaylist);

					refreshPlaylistView();
					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());

					// The loaded list is saved again after its modes were applied.
					savePlaylist();

					// The service adopts the new list only if it had no list or was already
					// playing this one; a service playing some other list is left alone.
					if (playlistShowing) {
						audioService.setPlaylist(currentPlaylist);
						audioService.retryCount = 0;
					}

					// The controls and the paused blink are brought up to date for the new list.
					updateControls();
					if (audioService != null && isPlaylistPlaying() && audioService.getState() == AudioService.PlaybackState.Paused) {
						if (blinkTimer != null) {
							blinkTimer.start();
						}
					}
				}
			} else if ("com.dalvitix.dev10.englishaudiobiblecev.Audio39412.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(intentAction)) {
		 		// A list that could not be loaded is built again by expansion.
		 		expandPlaylist();
			} else if ("com.dalvitix.dev10.englishaudiobiblecev.Audio39412.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(intentAction)) {
				// Same check as for a loaded list, taken before the expanded list replaces
				// currentPlaylist.
				boolean playlistShowing = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(currentPlaylist));

				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist updatedPlaylist = Audio39412_PlaylistManager.getLoadedPlaylist();
				// Unlike a loaded list, an expanded list is not saved here, because expandPlaylist
				// already asked the manager to save after expanding.
				if (updatedPlaylist != null) {
					currentPlaylist = updatedPlaylist;
					currentPlaylist.repeatMode = repeatMode;
					currentPlaylist.shuffleMode = shuffleMode;

					syncServicePlaylist(currentPlaylist);

					refreshPlaylistView();
					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());

					if (playlistShowing) {
						audioService.setPlaylist(currentPlaylist);
						audioService.retryCount = 0;
					}
				}

				// Progress stops whether or not an expanded list came back.
				hideRefreshButton();
			} else if ("com.dalvitix.dev10.englishaudiobiblecev.Audio39412.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(intentAction)) {
				// nothing to do
			} else if ("com.dalvitix.dev10.englishaudiobiblecev.Audio39412.PlaylistManager.broadcast.ERROR".equals(intentAction)) {
				String statusString = intent.getStringExtra("com.dalvitix.dev10.englishaudiobiblecev.PlaylistManager.extra.STATUS");
				if (statusString != null) {
					// valueOf throws if the status is not a PlaylistStatus name.
					PlaylistStatus status = PlaylistStatus.valueOf(statusString);
					switch(status) {
						case ERROR_EXPANDING:
							// Only an expansion error stops the refresh progress; load and save
							// errors change nothing here.
							hideRefreshButton();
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
	/**
	 * Runs off the main thread and reads the owner's fields directly; owner must be set before
	 * execute, and the work stops early once the task is cancelled.
	 */
	final class CacheUpdateTask extends AsyncTask<Object, Object, Boolean> {
		Audio39412 owner;
		@Override
		protected final Boolean doInBackground(Object... params) {
			Playlist playlist = owner.currentPlaylist;
			boolean changed = false;
			if (playlist != null && owner.audioCacheService != null) {
				boolean useAutomaticCache = CacheSettings.isAutoDownloadEnabled();
				boolean automaticallyQueueNextTrack = CacheSettings.isAutoDownloadEnabled();

				if (owner.audioService != null) {
					// currentIsPlaylist is computed once per run, so a list change during the loop
					// is not seen until the next run.
					boolean currentIsPlaylist = owner.currentPlaylist.isSamePlaylist(owner.audioService.getPlaylist());
					// When the service is playing a different list, no item here counts as
					// current, so an empty item is used for the match.
					AudioItem currentItem = currentIsPlaylist ? owner.audioService.getCurrentItem() : AudioItem.empty();
					int itemCount = owner.currentPlaylist.size();
					for (int i = 0; i < itemCount && !isCancelled(); ++i) {
						AudioItem playlistItem = owner.currentPlaylist.getItem(i);
						if (playlistItem != null) {
							String url = playlistItem.uri;
							boolean isCurrent = playlistItem.isSameAs(currentItem);

							if (owner.audioCacheService.isKnown(url)) {
								CacheItem c = owner.audioCacheService.getCacheItem(url);
								// Example: a cached entry whose file is gone loses its flag. A
								// DOWNLOADED entry whose file exists is flagged cached, and one
								// whose file is gone drops back to NONE.
								if (c.cached) {
									// A cached flag stays only while automatic caching is on and
									// the cached file still exists on disk.
									if (!(useAutomaticCache && owner.isCachedFilePresent(c.fileName))) {
										owner.audioCacheService.setFlag(url, false);
										changed = true;
									}
								} else if (c.state == CacheItem.CacheState.DOWNLOADED) {
									if (useAutomaticCache && owner.isCachedFilePresent(c.fileName)) {
										owner.audioCacheService.setFlag(url, true);
									} else {
										owner.audioCacheService.setState(url, CacheItem.CacheState.NONE);
									}
									changed = true;
								}
								CacheItem.CacheState state = c.state;
								// A QUEUED entry starts downloading only when automatic download
								// is on and the item is downloadable and not live.
								if (automaticallyQueueNextTrack && state == CacheItem.CacheState.QUEUED) {
									if (playlistItem.isDownloadable() && !playlistItem.type.isLiveStream()) {
										owner.audioCacheService.downloadFile(playlistItem.uri);
									}
								} else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) && (!currentIsPlaylist || !isCurrent)) {
									owner.audioCacheService.setState(url, CacheItem.CacheState.STOPPED);
									changed = true;
								}
							}
							// The current track's row follows the service: STREAMING or PLAYING
							// while playing, PAUSED while paused.
							if (currentIsPlaylist && isCurrent) {
								if (owner.audioService.isPlaying()) {
									if (owner.audioService.isStreaming()) {
										owner.audioCacheService.setState(url, CacheItem.CacheState.STREAMING);
									} else {
										owner.audioCacheService.setState(url, CacheItem.CacheState.PLAYING);
									}
								} else {
									if (!owner.audioService.isPaused()) {
										// A current track that is neither playing nor paused keeps
										// its state and does not count as a change.
										continue;
									}
									owner.audioCacheService.setState(url, CacheItem.CacheState.PAUSED);
								}
								changed = true;
							}
						}
					}
				} else {
					// Without a bound playback service only the cached and downloaded flags are
					// reconciled; play states are left as they are.
					int itemCount = owner.currentPlaylist.size();
					for (int i = 0; i < itemCount && !isCancelled(); ++i) {
						AudioItem playlistItem = owner.currentPlaylist.getItem(i);
						if (playlistItem != null) {
							String url = playlistItem.uri;
							if (owner.audioCacheService.isKnown(url)) {
								CacheItem c = owner.audioCacheService.getCacheItem(url);
								// The cached and downloaded checks match the branch above; entries
								// that need no change are skipped with continue, so they do not
								// count as changed.
								if (c.cached) {
									if (useAutomaticCache && owner.isCachedFilePresent(c.fileName)) {
										continue;
									}
									owner.audioCacheService.setFlag(url, false);
								} else {
									if (c.state != CacheItem.CacheState.DOWNLOADED) {
										continue;
									}
									if (useAutomaticCache && owner.isCachedFilePresent(c.fileName)) {
										owner.audioCacheService.setFlag(url, true);
									} else {
										owner.audioCacheService.setState(url, CacheItem.CacheState.NONE);
									}
								}
								changed = true;
							}
						}
					}
				}
			} else if (owner.currentPlaylist != null) {
				AudioCacheService service = owner.audioCacheService;
			}
			// The result is boxed for AsyncTask and read in onPostExecute.
			return new Boolean(changed);
		}
		@Override
		protected final void onCancelled() {}
		@Override
		protected final void onPostExecute(Boolean result) {
			// The list is redrawn only when something changed and the task was not cancelled in
			// the meantime.
			if (!isCancelled() && result && owner.playlistView != null) {
				RecyclerView.Adapter a = owner.playlistView.getAdapter();
				if (a != null) {
					a.notifyDataSetChanged();
				}
			}
		}
	}
}

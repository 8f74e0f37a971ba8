/*
 * Shows one audio playlist as a scrolling list with player controls and drives playback through a
 * bound AudioService. The playlist is either built directly from resource arrays or, when it is
 * expandable, loaded and expanded by Audio39422_PlaylistManager, which replies through local
 * broadcasts. onStart binds the service and registers the receivers, and onStop unbinds and
 * unregisters them. In between, the `playlist` field and the `audioService` reference are the
 * shared state that the receivers, click handlers and menus read, and isPlayingPlaylist decides
 * whether the service is currently playing this screen's list. Context-menu actions add ringtone
 * setting, which first walks a write-settings and storage permission chain, plus downloads through
 * AudioCacheService and a track-info dialog filled by background metadata loaders.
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
 * Audio list activity.
 */
public class Audio39422 extends AndromoActivity implements View.OnClickListener,
		PlaylistAdapter.ContextMenuCreator, PlaylistAdapter.ItemClickListener {
	/**
	 * Group ids for the per-track context menu built in onCreateItemContextMenu.
	 * onContextItemSelected switches on the group id and reads the track position back from the
	 * item id.
	 */
	private static final int MENU_RT = 1;
	private static final int MENU_NS = 2;
	private static final int MENU_AS = 3;
	private static final int MENU_SHARE = 4;
	protected static final int MENU_TITLE_INFO = 6;

	/**
	 * Further group ids that the inner switch of onContextItemSelected matches, again with the
	 * item id holding the playlist position. Their values, 11 to 19, do not overlap the 1 to 6
	 * range of the groups above, so both switches can share the same group id space.
	 */
	private static final int CTX_MENU_PLAY_DOWNLOAD = 11;
	private static final int CTX_MENU_DOWNLOAD = 12;
	private static final int CTX_MENU_CANCEL_DOWNLOAD = 13;
	private static final int CTX_MENU_PLAY = 14;
	private static final int CTX_MENU_RESUME = 15;
	private static final int CTX_MENU_PAUSE = 16;
	private static final int CTX_MENU_STOP = 17;
	private static final int CTX_MENU_FROM_START = 18;
	private static final int CTX_MENU_CLEAR_DOWNLOAD = 19;

	/**
	 * Ids passed to showDialog and handled in onCreateDialog and onPrepareDialog. The loading
	 * dialog is shown first, and showTrackInfo later replaces it with the info dialog.
	 */
	private static final int DIALOG_TRACK_INFO = 2;
	private static final int DIALOG_TRACK_INFO_LOADING = 3;

	/**
	 * Request code for the system write-settings screen, checked in onActivityResult. It stays
	 * apart from the permission request codes 1 to 3 that requestStoragePermission passes.
	 */
	private static final int SETTINGS_REQUEST_CODE = 50;

	/**
	 * Index handed to PlaybackLabels.getLabel to build a fallback share text when no track
	 * description is available.
	 */
	int nowPlayingIndex = -1;

	/**
	 * Remember which sound action (MENU_RT, MENU_NS or MENU_AS) and which track position are
	 * waiting on a permission or settings screen; -1 means nothing is pending. Every outcome path
	 * resets both to -1.
	 */
	private int pendingPermissionType = -1;
	private int pendingPermissionItem = -1;

	/**
	 * bindingStarted stops onStart from calling bindService a second time while a bind is still in
	 * flight. serviceBound only becomes true once onServiceConnected has run.
	 */
	private boolean bindingStarted = false;
	private boolean serviceBound = false;
	private boolean cacheServiceBound;
	/**
	 * Set true when the activity retains its instance across a configuration change, and reset to
	 * false in onPause.
	 */
	private boolean configurationChanging;

	/**
	 * Refreshed from PodcastPreferences on every onStart.
	 */
	private PlayerType streamType = PlayerType.STREAM;

	/**
	 * Static, so every instance of this activity shares one helper; isHelperEnabled queries it.
	 */
	private static AndromoActivity.ActivityHelper activityHelper = new AndromoActivity.ActivityHelper();

	/**
	 * The activity's own playlist. It is compared with the service's list through isSamePlaylist,
	 * and onServiceConnected swaps it for the service's instance when both describe the same list,
	 * so that index and state are shared.
	 */
	private Playlist playlist;
	protected LinearLayoutManager layoutManager;
	protected RecyclerView recyclerView;
	private AudioService audioService;
	private AudioCacheService audioCacheService;
	private LocalBroadcastManager localBroadcastManager;
	private AudioServiceReceiver audioServiceReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;
	private SetRingtoneReceiver setRingtoneReceiver;
	private TextView titleView;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private SeekBar seekBar;
	private ImageButton playButton;
	private ImageButton pauseButton;
	/**
	 * A single toast is reused, so a quick run of mode changes replaces the text instead of
	 * queuing several toasts.
	 */
	private Toast statusToast = null;
	/**
	 * Null until onCreateOptionsMenu keeps the refresh item. While it is null, beginRefresh can
	 * only record the request in startProgressWhenReady.
	 */
	private MenuItem refreshMenuItem;

	private int controlsBackgroundColor;
	private int accentColor = -536870913;
	private int secondaryColor = -536870913;

	/**
	 * Cancelled and dropped in onStop.
	 */
	private CacheSyncTask cacheSyncTask;

	private static boolean serviceBinding = true;
	/**
	 * playlistExpandable marks a playlist that comes from the playlist manager service rather than
	 * straight from resources. needRefreshAction decides whether the refresh menu item is kept.
	 * startProgressWhenReady records a refresh started before the menu existed. All three are
	 * saved in the instance state.
	 */
	private boolean playlistExpandable;
	private boolean pendingAutoPlay;
	private boolean startProgressWhenReady;
	private boolean needRefreshAction;
	/**
	 * Feature switches for the context menu. With these values only the share entry is offered,
	 * besides track info.
	 */
	private boolean ringtoneEnabled = false;
	private boolean notificationSoundEnabled = false;
	private boolean alarmSoundEnabled = false;
	private boolean shareEnabled = true;
	private boolean shareMenuEnabled = true;

	/**
	 * Mirrors the last text given to setTitleText, even when no title view was found. Several
	 * handlers compare it with the no_track string to decide whether the title may be overwritten.
	 */
	private String statusText;

	/** Blink timer. */
	private boolean titleBlinkOn = false;
	/**
	 * Each tick flips the elapsed-time view between visible and invisible, so the time blinks
	 * while playback is paused. The blinker is started on the Paused state and stopped by
	 * resetTitleBlink, which also leaves the view visible.
	 */
	private BlinkTimer titleBlinker = new BlinkTimer(new Runnable() {
		@Override
		public void run() {
			if (currentTimeView != null) {
				if (titleBlinkOn) {
					currentTimeView.setVisibility(View.VISIBLE);
				} else {
					currentTimeView.setVisibility(View.INVISIBLE);
				}
				titleBlinkOn = !titleBlinkOn;
			}
		}
	});

	private final Handler uiHandler = new Handler();
	/**
	 * Re-posts itself on the seek bar every 1000 ms only while the service reports isPlaying, so
	 * the polling stops by itself after a pause or stop. updatePlayerUi restarts it.
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public void run() {
			// update the progress bar and time fields once per second.
			if (audioService != null) {
				if (seekBar != null) {
					int playerPosition = audioService.getCurrentPosition();
					// A position of -1 means the player has no position yet, so the time text
					// falls back to 0:00.
					if (playerPosition != -1) {
						seekBar.setProgress(playerPosition);
						setCurrentTimeText(TimeFormatter.format(playerPosition));
					} else {
						seekBar.setProgress(playerPosition);
						setCurrentTimeText("0:00");
					}
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000L);
					}
				}
			}
		}
	};

	/**
	 * Text and scroll offset of the track-info dialog. They are written to the saved instance
	 * state and read back in onCreate so that an open dialog survives recreation.
	 */
	int trackInfoScrollY;
	private int displayRotation = -1;
	private int autoPlayTrackIndex = -1;

	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;

	/**
	 * pendingAudioItem is the track whose info is being loaded, parcelled under
	 * "GettingTrackInfo". lastInvalidHtml holds a URI that isNewInfoHtml treats as already failed;
	 * it is volatile so writes from another thread stay visible.
	 */
	AudioItem pendingAudioItem;
	volatile String lastInvalidHtml;
	boolean showingTrackInfo;
	View trackInfoView;
	/**
	 * The running info loader, cancelled in onDestroy or when the loading dialog is cancelled.
	 */
	TrackInfoTask infoLoadTask;
	private TrackInfoTask trackInfoLoader;

	/******************************* Receivers *******************************/

	/**
	 * Broadcast receiver for player service updates.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		public AudioServiceReceiver() {
			super();
		}

		@Override
		public void onReceive(Context context, Intent intent) {
			// Handles the player service's local broadcasts: state changes, position ticks,
			// now-playing text and errors.
			String intentAction = intent.getAction();
			// Broadcasts about a playlist other than this one are ignored, so another screen's
			// playback never repaints these controls.
			if (!isPlayingPlaylist()) {
				return;
			}
			if ("com.dalvitix.dev10.englishaudiobiblecev.broadcast.STATE_CHANGED".equals(intentAction)) {
				String stateName = intent.getStringExtra("com.dalvitix.dev10.englishaudiobiblecev.extra.STATE");
				intent.getIntExtra("com.dalvitix.dev10.englishaudiobiblecev.extra.PLAYER_TYPE", 0);
				// valueOf throws IllegalArgumentException for an unknown name and
				// NullPointerException when the STATE extra is missing.
				AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
				switch (state) {
					// A new track is loading, so the title takes the service's text, the pause
					// button shows and the position resets to zero before any audio plays.
					case Preparing: {
						if (audioService != null) {
							setTitleText(audioService.getNowPlayingText());
						}
						setPlayPauseVisible(true);
						resetTitleBlink();
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTimeText("0:00");
						break;
					}
					case Playing: {
						updatePlayerUi();
						setPlayPauseVisible(true);
						resetTitleBlink();
						break;
					}
					// Shows the play button and starts blinking the elapsed time as the paused
					// indicator.
					case Paused: {
						setPlayPauseVisible(false);
						if (titleBlinker != null) {
							titleBlinker.start();
						}
						break;
					}
					// onStop nulls seekBar, so the view is looked up again before it is reset.
					case Stopped: {
						if (seekBar == null) {
							seekBar = (SeekBar) findViewById(R.id.seekbar);
						}
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTimeText("0:00");
						setPlayPauseVisible(false);
						resetTitleBlink();
						// After a stop, a title that shows a track name is blanked. For example,
						// "Track 3" becomes "", while the no_track text stays as it is.
						if (statusText != null && !statusText.equals(
								getString(R.string.no_track))) {
							setTitleText("");
						}
						break;
					}
					default:
						break;
				}
				// Every state change redraws all rows, so per-track play and pause markers in the
				// adapter follow the player.
				RecyclerView.Adapter a = recyclerView.getAdapter();
				if (a != null) {
					a.notifyDataSetChanged();
				}
			} else if ("com.dalvitix.dev10.englishaudiobiblecev.broadcast.POSITION_CHANGED".equals(intentAction)) {
				// The seek bar max was set from the duration in updatePlayerUi, so the position in
				// milliseconds maps directly to progress.
				if (seekBar != null) {
					int position = intent.getIntExtra(
							"com.dalvitix.dev10.englishaudiobiblecev.extra.SEEK_POSITION", 0);
					seekBar.setProgress(position);
					setCurrentTimeText(TimeFormatter.format(position));
				}
			} else if ("com.dalvitix.dev10.englishaudiobiblecev.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(intentAction)) {
				String nowPlayingText = intent.getStringExtra(
						"com.dalvitix.dev10.englishaudiobiblecev.extra.NOW_PLAYING_TEXT");
				// An empty text becomes the no_track string. A real track name is suppressed while
				// the player is stopped and the title already shows something other than no_track.
				if (nowPlayingText == null || nowPlayingText.length() == 0) {
					nowPlayingText = getString(R.string.no_track);
				} else if (audioService != null &&
						audioService.getState() == AudioService.PlaybackState.Stopped &&
						statusText != null && !statusText.equals(getString(R.string.no_track))) {
					nowPlayingText = "";
				}
				setTitleText(nowPlayingText);
			} else if ("com.dalvitix.dev10.englishaudiobiblecev.broadcast.TRACK_CHANGED".equals(intentAction)) {
			} else if ("com.dalvitix.dev10.englishaudiobiblecev.broadcast.ERROR".equals(intentAction)) {
				// Player errors replace the title text; a missing message leaves the title
				// unchanged.
				String errorMessage = intent.getStringExtra(
						"com.dalvitix.dev10.englishaudiobiblecev.extra.ERROR_MESSAGE");
				if (errorMessage != null) {
					setTitleText(errorMessage);
				}
			}
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		public AudioCacheServiceReceiver() {
			super();
		}

		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}

	public class SetRingtoneReceiver extends BroadcastReceiver {
		public SetRingtoneReceiver() {
			super();
		}

		@Override
		public void onReceive(Context context, Intent intent) {
			String intentAction = intent.getAction();
			if ("com.dalvitix.dev10.englishaudiobiblecev.SetRingtoneService.RINGTONE_SET".equals(intentAction)) {
			} else if ("com.dalvitix.dev10.englishaudiobiblecev.SetRingtoneService.ERROR".equals(intentAction)) {
			}
		}
	}

	public class PlaylistManagerReceiver extends BroadcastReceiver {
		public PlaylistManagerReceiver() {
			super();
		}

		@Override
		public void onReceive(Context context, Intent intent) {
			// Reacts to the playlist manager's results for load, expand, save and error.
			String intentAction = intent.getAction();
			if ("com.dalvitix.dev10.englishaudiobiblecev.Audio39422.PlaylistManager.broadcast.PLAYLIST_LOADED"
					.equals(intentAction)) {
				// Computed before `playlist` is replaced. It is false when no service is bound or
				// when the service holds a different list. A service with a null playlist leaves
				// it true, because the && binds tighter than the ||.
				boolean sameList = true;
				if (audioService == null || audioService.getPlaylist() != null
						&& !audioService.getPlaylist().isSamePlaylist(playlist)) {
					sameList = false;
				}

				// preserve the repeat and shuffle modes
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();

				// The manager passes the loaded list through its static current-playlist slot
				// rather than through the intent.
				Playlist loadedPlaylist = Audio39422_PlaylistManager.getCurrentPlaylist();
				if (loadedPlaylist != null) {
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					// syncServicePlaylist keeps the service's current track selected in the new
					// list. When sameList holds, the service is also handed the list directly and
					// its retry count is reset.
					syncServicePlaylist(playlist);
					refreshPlaylistView();
					updateModeIcons();
					// Writes the reloaded list, with the preserved modes, back through the
					// manager.
					savePlaylist();
					if (sameList) {
						audioService.setPlaylist(playlist);
						audioService.retryCount = 0;
					}

					updatePlayerUi();

					// The service may already have been paused before the reload, so the blinking
					// pause indicator is restored.
					if (audioService != null && isPlayingPlaylist() &&
							audioService.getState() == AudioService.PlaybackState.Paused) {
						if (titleBlinker != null) {
							titleBlinker.start();
						}
					}
				}
			} else if ("com.dalvitix.dev10.englishaudiobiblecev.Audio39422.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
					.equals(intentAction)) {
				// No saved copy could be loaded, so the list is rebuilt by expansion, and that
				// reply arrives as PLAYLIST_EXPANDED.
				expandPlaylist();
			} else if ("com.dalvitix.dev10.englishaudiobiblecev.Audio39422.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
					.equals(intentAction)) {
				// Same adoption steps as PLAYLIST_LOADED, without a save here, because
				// expandPlaylist already asked the manager to save after expanding. The refresh
				// indicator is ended in every case, even when no list came back.
				boolean sameList = true;
				if (audioService == null || audioService.getPlaylist() != null
						&& !audioService.getPlaylist().isSamePlaylist(playlist)) {
					sameList = false;
				}

				// preserve the repeat and shuffle modes
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();

				Playlist loadedPlaylist = Audio39422_PlaylistManager.getCurrentPlaylist();
				if (loadedPlaylist != null) {
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);
					refreshPlaylistView();
					updateModeIcons();
					if (sameList) {
						audioService.setPlaylist(playlist);
						audioService.retryCount = 0;
					}
				}
				endRefresh();
			} else if ("com.dalvitix.dev10.englishaudiobiblecev.Audio39422.PlaylistManager.broadcast.PLAYLIST_SAVED"
					.equals(intentAction)) {
			} else if ("com.dalvitix.dev10.englishaudiobiblecev.Audio39422.PlaylistManager.broadcast.ERROR"
					.equals(intentAction)) {
				// The STATUS extra names a PlaylistStatus constant. Only an expansion failure
				// changes the UI, by stopping the refresh indicator.
				String playlistStatusString = intent.getStringExtra(
						"com.dalvitix.dev10.englishaudiobiblecev.PlaylistManager.extra.STATUS");
				if (playlistStatusString != null) {
					PlaylistStatus playlistStatus = PlaylistStatus.valueOf(playlistStatusString);
					switch (playlistStatus) {
						case ERROR_EXPANDING: {
							endRefresh();
							break;
						}
						case ERROR_LOADING: {
							break;
						}
						case ERROR_SAVING: {
							break;
						}
						default:
							break;
					}
				}
			}
		}
	}

	/******************************* Service Connections *******************************/

	private ServiceConnection serviceConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName className, IBinder binder) {
			// The binder is expected to be a ServiceBinder whose service field yields the
			// AudioService instance, which may be null.
			ServiceBinder serviceBinder = (ServiceBinder) binder;
			audioService = (AudioService) serviceBinder.service.get();
			serviceBound = true;
			updatePlayerUi();
			if (audioService != null && isPlayingPlaylist() &&
					audioService.getState() == AudioService.PlaybackState.Paused) {
				if (titleBlinker != null) {
					titleBlinker.start();
				}
			}
			if (playlist != null && audioService != null) {
				Playlist servicePlaylist = audioService.getPlaylist();
				// Three cases. A service with no tracks receives this list. A service holding the
				// same list is adopted, so activity and service share one object. A service
				// playing a different list is left untouched.
				if (servicePlaylist == null || servicePlaylist.size() == 0) {
					// the service doesn't have a playlist
					audioService.setPlaylist(playlist);
					audioService.retryCount = 0;
					audioService.setAutoPlay(false);
				} else if (playlist.isSamePlaylist(servicePlaylist)) {
					// From here on the adapter shows the service's instance, so current-index
					// changes made by the service appear in the rows.
					playlist = servicePlaylist;
					audioService.retryCount = 0;
					audioService.setAutoPlay(false);
					PlaylistAdapter a = (PlaylistAdapter) recyclerView.getAdapter();
					if (a != null) {
						a.setPlaylist(servicePlaylist);
					}
				}
				// A track index from the launching intent takes priority over the generic
				// auto-play flag. Both are cleared so the auto-play happens only once.
				if (autoPlayTrackIndex >= 0) {
					playTrack(autoPlayTrackIndex);
					autoPlayTrackIndex = -1;
					pendingAutoPlay = false;
				} else if (pendingAutoPlay) {
					playTrack(0);
					pendingAutoPlay = false;
				}
			}
			updateModeIcons();
		}

		@Override
		public final void onServiceDisconnected(ComponentName className) {
			// Only the flag is cleared. audioService keeps its last reference until onDestroy.
			serviceBound = false;
		}
	};

	private ServiceConnection cacheServiceConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName className, IBinder binder) {
			ServiceBinder serviceBinder = (ServiceBinder) binder;
			// Merges the shared "audio_cache.dat" data, then switches the service to this
			// activity's own cache file.
			audioCacheService = (AudioCacheService) serviceBinder.service.get();
			cacheServiceBound = true;
			audioCacheService.loadAndMerge("audio_cache.dat");
			audioCacheService.selectCacheFile("Audio39422_cache.dat");
		}

		@Override
		public final void onServiceDisconnected(ComponentName className) {
			cacheServiceBound = false;
			trackInfoLoader = null;
		}
	};

	/*********************************** Overrides ****************************************/

	@Override
	protected final boolean isHelperEnabled() {
		// Asks the shared static helper, with the key "none", whether the base-class helper
		// applies to this screen.
		return activityHelper.isEnabled(this, "none");
	}

	@Override
	public final String[] getActivityClasses() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected final String getActivityTitle() {
		return getString(R.string.Audio39422_activity_title);
	}

	@Override
	protected final String getActivityType() {
		return "Audio";
	}

	@Override
	protected final void setContentLayout() {
		setContentView(R.layout.audio_main);
	}

	@Override
	protected final void applyThemeColors(int primaryColor, int accentColor) {
		// -1 means no primary color was supplied, so the controls bar keeps its layout background.
		if (primaryColor != -1) {
			controlsBackgroundColor = primaryColor;
			LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
			if (layout != null) {
				layout.setBackgroundColor(controlsBackgroundColor);
			}
		}
		applyToolbarColors(accentColor);
	}

	private void applyToolbarColors(int accentColor) {
		// -1 asks for the toolbar theme's foreground color. If the theme attribute does not
		// resolve (id 0), the field keeps its initial value.
		if (accentColor == -1) {
			int themeResId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
			if (themeResId != 0) {
				this.accentColor = ThemeUtils.getForegroundColor(ThemeUtils.getThemedContext(this, themeResId));
			}
		} else {
			this.accentColor = accentColor;
		}
		// The secondary tint starts equal to the accent and is refined from the toolbar theme when
		// that resolves. Shuffle and repeat start with this inactive tint, and the icon updaters
		// switch them to accentColor when a mode is on.
		secondaryColor = this.accentColor;
		int themeResId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
		if (themeResId != 0) {
			secondaryColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, themeResId),
					this.accentColor);
		}
		ImageView imageView = (ImageView) findViewById(R.id.play);
		if (imageView != null) {
			imageView.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
		}
		imageView = (ImageView) findViewById(R.id.pause);
		if (imageView != null) {
			imageView.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
		}
		TextView textView = (TextView) findViewById(R.id.track_title);
		if (textView != null) {
			textView.setTextColor(this.accentColor);
		}
		textView = (TextView) findViewById(R.id.time_current);
		if (textView != null) {
			textView.setTextColor(this.accentColor);
		}
		imageView = (ImageView) findViewById(R.id.prev);
		if (imageView != null) {
			imageView.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
		}
		imageView = (ImageView) findViewById(R.id.next);
		if (imageView != null) {
			imageView.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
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
			textView.setTextColor(this.accentColor);
		}
	}

	private static String getEventName() {
		// Always yields "audio_event".
		return "Audio".toLowerCase() + "_event";
	}

	/************************************* Core ****************************************/

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Sets up controls and the list, restores dialog and refresh state, then either builds the
		// playlist from resources or asks the playlist manager for it.
		super.onCreate(savedInstanceState);

		localBroadcastManager = LocalBroadcastManager.getInstance(this);

		setActivityTitle(R.string.Audio39422_activity_title);

		// With NO_ID as the inflated id, the inflated controls keep the id from their own layout
		// instead of taking the stub's id.
		ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
		if (stub != null) {
			stub.setLayoutResource(R.layout.music_controls);
			stub.setInflatedId(View.NO_ID);
			View inflated = stub.inflate();
			if (inflated == null) {
				stub.setVisibility(View.GONE);
			}
		}

		// The activity is the single click listener for play, pause, prev, next, shuffle and
		// repeat, and onClick tells them apart by view id.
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

		recyclerView = (RecyclerView) findViewById(R.id.recycler);

		// Rows never change the RecyclerView's own size, so adapter changes skip a full relayout.
		recyclerView.setHasFixedSize(true);

		// use a linear layout manager
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		boolean restoringTrackInfo;
		// A saved pending info item also counts as restoring the track-info dialog. That choice
		// later selects a load max age of 0 instead of one day.
		if (savedInstanceState != null) {
			restoringTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			showingTrackInfo = restoringTrackInfo;
			lastInvalidHtml = savedInstanceState.getString("LastBad7Html");
			pendingAudioItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
			if (pendingAudioItem != null) {
				restoringTrackInfo = true;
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
				setTitleText(statusText);
			}
			startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		} else {
			restoringTrackInfo = false;
		}

		Intent intent = getIntent();
		// The auto-play extra is read only on a fresh launch, so a rotation does not start the
		// track again.
		if (intent != null && savedInstanceState == null) {
			autoPlayTrackIndex = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}

		pendingAutoPlay = false;
		// While the manager is still loading or expanding, no new request is sent, and the result
		// arrives through PlaylistManagerReceiver.
		if (!Audio39422_PlaylistManager.isLoadingOrExpanding(this)) {
			playlistExpandable = Playlist.isExpandable(this,
					R.array.Audio39422_track_types,
					R.array.Audio39422_track_files);
			if (playlistExpandable) {
				needRefreshAction = true;
				// 86,400,000 ms is 24 hours. A saved playlist file younger than that may be
				// reused; when a track-info dialog is being restored, 0 is passed instead.
				requestPlaylistLoad(!showingTrackInfo && !restoringTrackInfo ? 86400000L : 0L);
			} else {
				// A non-expandable list is built synchronously from the four parallel resource
				// arrays (files, titles, descriptions, types), with the modes taken from stored
				// preferences.
				Playlist.PlaylistBuilder playlistBuilder = new Playlist.PlaylistBuilder(this);
				playlistBuilder.path = "Audio39422/playlist_341947_214224_39422";
				Playlist.PlaylistBuilder resourceBuilder = playlistBuilder.addTracks(this,
						R.array.Audio39422_track_files,
						R.array.Audio39422_track_titles,
						R.array.Audio39422_track_descriptions,
						R.array.Audio39422_track_types);
				resourceBuilder.loadMode = Playlist.LoadMode.AUTOMATIC;
				resourceBuilder.shuffleMode = getShuffleMode();
				resourceBuilder.repeatMode = getRepeatMode();
				resourceBuilder.ownerClassName = getClass().getName();
				playlist = resourceBuilder.build();
				refreshPlaylistView();
			}
		} else {
			if (savedInstanceState == null) {
				// On a fresh launch during a manager operation, both flags are set from the same
				// expandability check. After recreation, the restored values stand.
				needRefreshAction = playlistExpandable = Playlist.isExpandable(this,
						R.array.Audio39422_track_types,
						R.array.Audio39422_track_files);
			}
			if (Audio39422_PlaylistManager.isExpanding(this)) {
				beginRefresh();
			}
		}

		// hint to Android that the volume buttons should control music,
		// not the ringer.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		LinearLayout contentAdLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
		AdManager.loadBanner(this, contentAdLayout);

		// Determine display rotation.
		WindowManager windowManager = (WindowManager) getSystemService(
				Context.WINDOW_SERVICE);
		// The current rotation is recorded, for example Surface.ROTATION_90 in landscape.
		Display display = windowManager.getDefaultDisplay();
		if (display != null) {
			displayRotation = display.getRotation();
		}

		// Run last, so the inflated controls already exist when their tints are applied.
		applyToolbarColors(-1);
	}

	@Override
	public final void refreshAds() {
		super.refreshAds();
		LinearLayout contentAdLayout = (LinearLayout) findViewById(
				R.id.contentAdLayout);
		AdManager.loadBanner(this, contentAdLayout);
	}

	/**
	 * Binds to the player service and registers the three local receivers. onStop undoes each
	 * step, so the receivers are registered at most once per start.
	 */
	@Override
	protected void onStart() {
		super.onStart();

		streamType = PodcastPreferences.getPlayerType(this);

		// The START intent with player type 0 and BIND_AUTO_CREATE creates the service if it is
		// not running. bindingStarted blocks a second bind until the connection arrives or onStop
		// resets it.
		if (!serviceBound && !bindingStarted) {
			bindingStarted = true;
			Intent intent = new Intent("com.dalvitix.dev10.englishaudiobiblecev.audio.action.START", null,
					Audio39422.this, AudioService.class);
			intent.putExtra("com.dalvitix.dev10.englishaudiobiblecev.extra.PLAYER_TYPE", 0);
			bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
		}

		// LocalBroadcastManager delivers only broadcasts sent inside this app's process. The null
		// check keeps one registration per receiver.
		if (audioServiceReceiver == null) {
			IntentFilter filter = new IntentFilter(
					"com.dalvitix.dev10.englishaudiobiblecev.broadcast.STATE_CHANGED");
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
		if (setRingtoneReceiver == null) {
			IntentFilter filter = new IntentFilter(
					"com.dalvitix.dev10.englishaudiobiblecev.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.dalvitix.dev10.englishaudiobiblecev.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			setRingtoneReceiver = new SetRingtoneReceiver();
			if (setRingtoneReceiver != null) {
				localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
			}
		}
		if (playlistManagerReceiver == null) {
			IntentFilter filter = new IntentFilter(
					"com.dalvitix.dev10.englishaudiobiblecev.Audio39422.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.dalvitix.dev10.englishaudiobiblecev.Audio39422.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.dalvitix.dev10.englishaudiobiblecev.Audio39422.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.dalvitix.dev10.englishaudiobiblecev.Audio39422.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.dalvitix.dev10.englishaudiobiblecev.Audio39422.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null) {
				localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
			}
		}

		// Draws the controls at once from whatever state is known, even before the service
		// connects.
		updatePlayerUi();
	}

	/**
	 * When an expandable list returns from the background, an EXPANDED status triggers a fresh
	 * expansion, and a SAVED status triggers a reload accepting a copy up to one day old.
	 */
	@Override
	protected void onRestart() {
		super.onRestart(); // Always call the superclass method first

		// Activity being restarted from stopped state
		if (playlistExpandable) {
			AdManager.refresh();
			PlaylistStatus status = Audio39422_PlaylistManager.getStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (status == PlaylistStatus.SAVED) {
				requestPlaylistLoad(86400000L);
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
	 * Stores the scroll position and playback state on every pause, so refreshPlaylistView can
	 * restore the scroll later.
	 */
	@Override
	protected void onPause() {
		super.onPause();
		savePlaylistState();
		configurationChanging = false;
	}

	@Override
	protected void onUserLeaveHint() {
	}

	/**
	 * Saves an expandable list, cancels cache syncing, unbinds and unregisters everything that
	 * onStart set up.
	 */
	@Override
	protected void onStop() {
		super.onStop();

		// No save is started while the manager reports a save or expansion in progress.
		if (playlistExpandable && !Audio39422_PlaylistManager.isSavingOrExpanding(this)) {
			savePlaylist();
		}

		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}

		// Both flags are reset so the next onStart binds again.
		if (serviceBound) {
			unbindService(serviceConnection);
			serviceBound = false;
			bindingStarted = false;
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

		// Cached views are dropped; setTitleText and updatePlayerUi look them up again on demand.
		titleView = null;
		seekBar = null;

		endRefresh();
	}

	@Override
	protected void onDestroy() {
		// Stops the info loader and the blinker so neither touches views after destruction.
		if (infoLoadTask != null) {
			infoLoadTask.cancel(true);
			infoLoadTask = null;
		}
		pendingAudioItem = null;
		if (titleBlinker != null) {
			titleBlinker.stop();
		}
		audioService = null;
		super.onDestroy();
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		// Marks a configuration change; onPause resets the flag.
		configurationChanging = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * Saves the dialog, refresh and title state that onCreate reads back under the same keys.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		if (pendingAudioItem != null) {
			outState.putParcelable("GettingTrackInfo", pendingAudioItem);
		}
		outState.putString("LastBad7Html", lastInvalidHtml);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// The scroll offset is read from the live dialog only while it is shown; otherwise the
		// value stays out of the bundle.
		if (showingTrackInfo && trackInfoView != null) {
			View scroll = trackInfoView.findViewById(R.id.scrollview);
			if (scroll != null) {
				trackInfoScrollY = scroll.getScrollY();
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

	/******************************* Initialization *********************************/

	private void expandPlaylist() {
		// Asks the manager to rebuild the playlist from the resource arrays and to save the
		// result.
		Intent intent = new Intent(
				"com.dalvitix.dev10.englishaudiobiblecev.Audio39422.PlaylistManager.action.EXPAND", null,
				getApplicationContext(),
				Audio39422_PlaylistManager.class);
		Playlist.PlaylistBuilder playlistBuilder = new Playlist.PlaylistBuilder(this);
		playlistBuilder.path = "Audio39422/playlist_341947_214224_39422";
		playlistBuilder.loadMode = Playlist.LoadMode.AUTOMATIC;
		playlistBuilder.shuffleMode = getShuffleMode();
		playlistBuilder.repeatMode = getRepeatMode();
		playlistBuilder.ownerClassName = getClass().getName();
		// The manager receives an empty list carrying path, modes and owner through its static
		// slot, and fills it from the resource ids in the intent.
		Audio39422_PlaylistManager.setCurrentPlaylist(playlistBuilder.build());
		intent.putExtra("com.dalvitix.dev10.englishaudiobiblecev.PlaylistManager.extra.FILES_RES_ID",
				R.array.Audio39422_track_files);
		intent.putExtra("com.dalvitix.dev10.englishaudiobiblecev.PlaylistManager.extra.TITLES_RES_ID",
				R.array.Audio39422_track_titles);
		intent.putExtra("com.dalvitix.dev10.englishaudiobiblecev.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
				R.array.Audio39422_track_descriptions);
		intent.putExtra("com.dalvitix.dev10.englishaudiobiblecev.PlaylistManager.extra.TRACK_TYPES_RES_ID",
				R.array.Audio39422_track_types);
		intent.putExtra("com.dalvitix.dev10.englishaudiobiblecev.PlaylistManager.extra.FILENAME",
				"Audio39422_playlist.json");
		intent.putExtra("com.dalvitix.dev10.englishaudiobiblecev.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
				true);
		// The result comes back as PLAYLIST_EXPANDED or ERROR, and the refresh indicator runs
		// until then.
		startService(intent);
		beginRefresh();
	}

	private void refreshPlaylistView() {
		// Shows `playlist` in the list, restores the last scroll position and handles any pending
		// auto-play.
		if (recyclerView == null) {
			return;
		}

		// The adapter is created once with this activity as click, context-menu and item listener.
		// Later calls only swap its playlist.
		if (recyclerView.getAdapter() == null) {
			RecyclerView.Adapter adapter = new PlaylistAdapter(this,
					this,
					this,
					playlist,
					R.layout.audio_list_row_audio39422);
			recyclerView.setAdapter(adapter);
		} else {
			PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}

		// "listIndex" lives in this activity's private preferences, written by savePlaylistState.
		SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		if (prefs != null) {
			int position = prefs.getInt("listIndex", 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(position);
			}
		}

		// Auto-play fires only if the service is stopped, or paused on a different list, so a
		// paused track of this same list is not restarted. Either way the request is cleared.
		if (playlist != null && audioService != null) {
			if (autoPlayTrackIndex >= 0) {
				boolean sameList = playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped() ||
						(audioService.isPaused() && !sameList)) {
					playTrack(autoPlayTrackIndex);
				}
				autoPlayTrackIndex = -1;
				pendingAutoPlay = false;
			} else if (pendingAutoPlay) {
				boolean sameList = playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped() ||
						(audioService.isPaused() && !sameList)) {
					playTrack(0);
				}
				pendingAutoPlay = false;
			}
		}
	}

	/**
	 * Hands the given playlist to the audio service, keeping the service's current track
	 * selected when the lists match.
	 */
	private void syncServicePlaylist(Playlist newPlaylist) {
		// Does nothing when the service or the new list is missing. A service without a list
		// simply receives the new one.
		if (audioService != null && newPlaylist != null) {
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null) {
				// Called before any comparison is made.
				Playlist.checkState();
				// The match is tested against the activity's current `playlist`, not the incoming
				// one. When it matches, no index is copied.
				if (!servicePlaylist.matches(playlist)) {
					// Returns without handing over when the service is playing an unrelated list,
					// so that playback continues undisturbed.
					if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
						return;
					}
					// The service's index is kept only if the item at that index is still the item
					// it is playing. Otherwise the playing item is searched in the new list, first
					// by item and then by URI. With no playing item the position is -1.
					int position = servicePlaylist.getCurrentIndex();
					if (position == -1 || !AudioItem.areSame(
							servicePlaylist.getItem(position),
							audioService.getCurrentItem())) {
						AudioItem audioItem = audioService.getCurrentItem();
						if (audioItem != null) {
							position = newPlaylist.indexOf(audioItem);
							if (position == -1) {
								position = newPlaylist.indexOfUri(audioItem.uri);
							}
						} else {
							position = -1;
						}
					}
					// Only a valid index is applied, so a track missing from the new list (-1)
					// leaves the new list's own index unchanged.
					if (newPlaylist.isValidIndex(position)) {
						newPlaylist.setCurrentIndex(position);
					}
				}
				// copy back the player state
				newPlaylist.playerState = audioService.getState();
			}
			// The retry counter is reset each time a list is handed over.
			audioService.setPlaylist(newPlaylist);
			audioService.retryCount = 0;
		}
	}

	/**************************************** Click Handling ****************************************/

	@Override
	public final void onItemClick(int position) {
		// Negative positions, such as -1 for a row that is no longer bound, are ignored.
		if (position < 0) {
			return;
		}

		playTrack(position);

		getEventName();
		getString(R.string.Audio39422_activity_title);
		Analytics.logEvent("Audio", "Play", "Audio39422");
	}

	private void playTrack(int index) {
		if (playlist != null) {
			// The list index moves even when the service is not yet bound.
			playlist.setCurrentIndex(index);
		}
		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		// The item is taken from the adapter. Without an adapter item or a bound service, nothing
		// is sent to the service.
		AudioItem item = adapter != null ? (AudioItem) adapter.getItem(index) : null;
		if (item != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.retryCount = 0;
			audioService.setAutoPlay(false);
			// startService delivers the play request with the track index and keeps the service
			// running after this activity unbinds.
			Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			intent.putExtra("com.dalvitix.dev10.englishaudiobiblecev.extra.TRACK_INDEX", index);
			startService(intent);

			// Forces setTitleText to look up the title view again.
			titleView = null;
			// If the service is not bound yet, binding with the same intent lets
			// onServiceConnected refresh the UI.
			if (!serviceBound) {
				bindingStarted = true;
				bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
			} else {
				updatePlayerUi();
			}
		}
	}

	/**************************************** Options, Preferences, and their Menus ****************************************/

	private SharedPreferences getAudioPrefs() {
		// A named preferences file holds the repeat and shuffle modes, separate from the
		// activity-private preferences used for the list position.
		SharedPreferences prefs = getSharedPreferences("com.dalvitix.dev10.englishaudiobiblecev.AudioActivity",
				Context.MODE_PRIVATE);
		return prefs;
	}

	/**
	 * Applies a repeat mode to the service, the list and the icon, then persists it. The toast
	 * shows only for non-empty text.
	 */
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String showToast) {
		if (audioService != null) {
			audioService.setRepeatMode(repeatMode);
		}
		if (playlist != null) {
			playlist.repeatMode = repeatMode;
		}
		updateRepeatIcon(repeatMode);
		SharedPreferences prefs = getAudioPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", repeatMode.name());
				// commit writes synchronously, so getRepeatMode returns the new value right away.
				editor.commit();
			}
		}
		if (showToast != null && showToast.length() > 0) {
			showToast(showToast);
		}
	}

	/**
	 * The list is reshuffled each time SHUFFLE is chosen; SEQUENTIAL only records the mode.
	 */
	private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String showToast) {
		if (playlist != null) {
			playlist.shuffleMode = shuffleMode;
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}
		}
		// When the service's list is the same object as `playlist`, it was already shuffled above
		// and hasSameOrder is true, so it is not shuffled a second time.
		Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
		if (servicePlaylist != null) {
			servicePlaylist.shuffleMode = shuffleMode;
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
				if (playlist == null || !servicePlaylist.hasSameOrder(playlist)) {
					servicePlaylist.shuffle();
				}
			}
		}
		updateShuffleIcon(shuffleMode);
		SharedPreferences prefs = getAudioPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", shuffleMode.name());
				editor.commit();
			}
		}
		if (showToast != null && showToast.length() > 0) {
			showToast(showToast);
		}
	}

	/**
	 * Reads the stored repeat mode, defaulting to OFF.
	 */
	private Playlist.RepeatMode getRepeatMode() {
		SharedPreferences prefs = getAudioPrefs();
		Playlist.RepeatMode repeatMode = null;
		if (prefs != null) {
			// valueOf never returns null and throws on an unknown stored name, so the fallbacks
			// below apply only when no preferences object is returned.
			repeatMode = Playlist.RepeatMode.valueOf(
					prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
		}
		if (repeatMode == null) {
			if (playlist != null) {
				repeatMode = playlist.repeatMode;
			} else if (audioService != null) {
				repeatMode = audioService.getRepeatMode();
			} else {
				repeatMode = Playlist.RepeatMode.OFF;
			}
		}
		return repeatMode;
	}

	private Playlist.ShuffleMode getShuffleMode() {
		SharedPreferences prefs = getAudioPrefs();
		Playlist.ShuffleMode shuffleMode = null;
		if (prefs != null) {
			shuffleMode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE",
					Playlist.ShuffleMode.SEQUENTIAL.name()));
		}
		if (shuffleMode == null) {
			if (playlist != null) {
				shuffleMode = playlist.shuffleMode;
			} else if (audioService != null) {
				shuffleMode = audioService.getShuffleMode();
			} else {
				shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}
		return shuffleMode;
	}

	private void updateModeIcons() {
		updateShuffleIcon(getShuffleMode());
		updateRepeatIcon(getRepeatMode());
	}

	/**
	 * Stores the first fully visible row and, when a list exists, its player state and current
	 * index.
	 */
	private void savePlaylistState() {
		int position = 0;
		if (layoutManager != null) {
			// This returns -1 when no row is completely visible, for example when a single row is
			// taller than the screen.
			position = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (position == -1) {
				// no item fully visible; fall back to the top.
				position = 0;
			}
			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null) {
					editor.putInt("listIndex", position);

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
	 * Builds the action bar: share is pinned or removed, and refresh is kept only for lists that
	 * can be refreshed.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu items for use in the action bar
		final MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);

		if (shareMenuEnabled) {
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
		// A refresh begun before the menu existed (startProgressWhenReady) is started now that
		// refreshMenuItem is available.
		if (needRefreshAction) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (startProgressWhenReady) {
				beginRefresh();
			}
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}
		// Menu creation is finished by the base class's createOptionsMenu.
		return super.createOptionsMenu(inflater, menu);
	}

	/**
	 * Checks the submenu entries that match the stored shuffle and repeat modes each time the menu
	 * opens.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem item;
		SubMenu subMenu;
		item = menu.findItem(R.id.shuffle_mode);
		if (item != null) {
			subMenu = item.getSubMenu();
			if (subMenu != null) {
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				MenuItem itemToCheck;
				if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
					itemToCheck = subMenu.findItem(R.id.shuffle_mode_off);
				} else {
					itemToCheck = subMenu.findItem(R.id.shuffle_mode_on);
				}
				if (itemToCheck != null) {
					itemToCheck.setChecked(true);
				}
			}
		}
		item = menu.findItem(R.id.repeat_mode);
		if (item != null) {
			subMenu = item.getSubMenu();
			if (subMenu != null) {
				Playlist.RepeatMode repeatMode = getRepeatMode();
				int idToCheck = R.id.repeat_mode_off;
				switch (repeatMode) {
					case OFF:
						idToCheck = R.id.repeat_mode_off;
						break;
					case ALL_TRACKS:
						idToCheck = R.id.repeat_mode_all;
						break;
					case ONE_TRACK:
						idToCheck = R.id.repeat_mode_single;
						break;
					default:
						break;
				}
				MenuItem itemToCheck = subMenu.findItem(idToCheck);
				if (itemToCheck != null) {
					itemToCheck.setChecked(true);
				}
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Handles action-bar items. Handled cases return true, and a share intent is started only
	 * after the switch.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = false;
		Intent intent = null;
		switch (item.getItemId()) {
			case R.id.goto_current_track: {
				// isPlayingPlaylist already guarantees a non-null audioService here, so
				// getPlaylist is safe to call.
				if (isPlayingPlaylist() && audioService.getPlaylist().getCurrentIndex() != -1) {
					layoutManager.scrollToPosition(audioService.getPlaylist().getCurrentIndex());
				} else {
					Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				}
				handled = true;
				break;
			}
			case R.id.refresh: {
				savePlaylistState();
				expandPlaylist();

				getEventName();
				getString(R.string.Audio39422_activity_title);
				Analytics.logEvent("Audio", "Refresh", "Audio39422");
				Analytics.logDetail("Audio", "Refresh", null);
				handled = true;
				break;
			}
			case R.id.share: {
				// The share text prefers the service's now-playing text plus a shareable URI, then
				// a description of this list's current item, then a label built from
				// nowPlayingIndex.
				String showString = "";
				if (audioService != null && audioService.hasTrack()) {
					String trackString = audioService.getNowPlayingText();
					if (trackString != null && trackString.length() > 0 &&
							!trackString.equals(getString(R.string.no_track))) {
						showString = getString(R.string.listening_to, trackString);
					}
					AudioItem serviceItem = audioService.getCurrentItem();
					if (serviceItem != null && serviceItem.hasShareableUri()) {
						if (showString.length() > 0) {
							showString += " ";
						}
						showString += serviceItem.uri;
					}
				} else if (playlist != null &&
						playlist.getCurrentIndex() != -1) {
					showString = describeItem(playlist.getCurrentItem());
				}
				if (showString.length() == 0) {
					showString = getString(R.string.listening_to,
							PlaybackLabels.getLabel(this, nowPlayingIndex));
				}
				intent = new Intent(Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(Intent.EXTRA_TEXT, showString);
				handled = true;
				break;
			}
			// The shuffle cases leave handled false, so the selection also reaches the base class.
			case R.id.shuffle_mode_off: {
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				break;
			}
			case R.id.shuffle_mode_on: {
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				break;
			}
			// Repeat changes are accepted only when a playlist exists.
			case R.id.repeat_mode_off: {
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					handled = true;
				}
				break;
			}
			case R.id.repeat_mode_all: {
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					handled = true;
				}
				break;
			}
			case R.id.repeat_mode_single: {
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					handled = true;
				}
				break;
			}
			case R.id.stop: {
				if (audioService != null) {
					startService(new Intent(audioService.getStopAction(), null,
							this, audioService.getClass()));
				}
				handled = true;
				break;
			}
			default:
				break;
		}
		if (handled) {
			if (intent != null) {
				startActivity(intent);
			}
			return true;
		}

		return super.onOptionsItemSelected(item);
	}

	/**
	 * The central guard: true only when a service is bound and it holds this same playlist.
	 */
	private boolean isPlayingPlaylist() {
		return audioService != null && playlist != null &&
				playlist.isSamePlaylist(audioService.getPlaylist());
	}

	/**************************************** Context Menu ****************************************/

	@Override
	public final void onCreateItemContextMenu(ContextMenu menu, int position) {
		// Each entry's item id is the track position, so onContextItemSelected can find the track
		// again from the selected item alone.
		if (playlist != null && playlist.isValidIndex(position)) {
			AudioItem audioitem = playlist.getItem(position);
			if (audioitem != null) {
				menu.setHeaderTitle(audioitem.title);
				menu.add(MENU_TITLE_INFO, position, 0, R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			if (ringtoneEnabled && isPhoneAvailable()) {
				menu.add(MENU_RT, position, 0, R.string.audio_context_menu_ringtone);
			}
			if (notificationSoundEnabled) {
				menu.add(MENU_NS, position, 0, R.string.audio_context_menu_notification_sound);
			}
			if (alarmSoundEnabled) {
				menu.add(MENU_AS, position, 0, R.string.audio_context_menu_alarm_sound);
			}
			if (shareEnabled) {
				menu.add(MENU_SHARE, position, 0, R.string.audio_context_menu_share);
			}
		}
	}

	/**
	 * Dispatches context actions by group id, with the item id as the track position.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		boolean handled = false;
		int mid = item.getItemId();
		// An item id of -1 carries no position and goes straight to the base class.
		if (mid == -1) {
			return super.onContextItemSelected(item);
		}
		int groupId = item.getGroupId();
		switch (groupId) {
			// Only records the item and shows the loading dialog. onPrepareDialog starts the
			// actual loader.
			case MENU_TITLE_INFO: {
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(mid);
					if (audioItem != null) {
						audioItem.type.isLiveStream();
						pendingAudioItem = audioItem;
						showDialog(DIALOG_TRACK_INFO_LOADING);
					}
				}
				break;
			}
			// Write-settings access is checked first. When it is missing, the settings screen is
			// opened and the storage step resumes from onActivityResult.
			case MENU_RT: {
				if (ringtoneEnabled) {
					if (canWriteSettings()) {
						requestStoragePermission(MENU_RT, mid);
					} else {
						requestWriteSettings(MENU_RT, mid);
					}
				}
				break;
			}
			case MENU_NS: {
				if (notificationSoundEnabled) {
					if (canWriteSettings()) {
						requestStoragePermission(MENU_NS, mid);
					} else {
						requestWriteSettings(MENU_NS, mid);
					}
				}
				break;
			}
			case MENU_AS: {
				if (alarmSoundEnabled) {
					if (canWriteSettings()) {
						requestStoragePermission(MENU_AS, mid);
					} else {
						requestWriteSettings(MENU_AS, mid);
					}
				}
				break;
			}
			// Builds the share text with describeItem, falling back to the label text if that is
			// empty.
			case MENU_SHARE: {
				if (shareEnabled) {
					Intent shareIntent = null;
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(mid);
						if (audioItem != null) {
							String showString = describeItem(audioItem);
							if (showString.length() == 0) {
								showString = getString(R.string.listening_to,
										PlaybackLabels.getLabel(this, nowPlayingIndex));
							}
							shareIntent = new Intent(Intent.ACTION_SEND);
							shareIntent.setType("text/plain");
							shareIntent.putExtra(Intent.EXTRA_TEXT, showString);
						} else {
							Toast.makeText(this, R.string.error_could_not_get_selected_item,
									Toast.LENGTH_LONG).show();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
					if (shareIntent != null) {
						startActivity(shareIntent);
					}
				}
				break;
			}
			default: {
				switch (groupId) {
					// For downloadable, non-live items, a play intent is wrapped in a
					// PendingIntent that the cache service fires once the download completes.
					case CTX_MENU_PLAY_DOWNLOAD: {
						if (playlist != null) {
							AudioItem audioItem = playlist.getItem(mid);
							if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
								// A fresh request code from IdGenerator.next keeps each
								// PendingIntent distinct. Equal intents with the same code would
								// otherwise resolve to one shared token.
								int playerCode = IdGenerator.next();
								Playlist currentPlaylist = playlist;
								String title = audioItem.title;
								Intent intent = new Intent(
										"com.dalvitix.dev10.englishaudiobiblecev.audio.action.PLAY", null, this,
										AudioService.class);
								intent.putExtra("com.dalvitix.dev10.englishaudiobiblecev.extra.TRACK_INDEX", mid);
								intent.putExtra("com.dalvitix.dev10.englishaudiobiblecev.extra.PLAYER_TYPE", 0);
								if (currentPlaylist != null) {
									intent.putExtra("com.dalvitix.dev10.englishaudiobiblecev.extra.PLAYLIST_ID",
											currentPlaylist.id);
								}
								intent.putExtra(
										"com.dalvitix.dev10.englishaudiobiblecev.extra.PLAYLIST_MANAGER_PREFIX",
										Audio39422_PlaylistManager.getActionPrefix());
								if (title != null && !title.isEmpty()) {
									intent.putExtra("com.dalvitix.dev10.englishaudiobiblecev.extra.TITLE", title);
								}
								// A second PendingIntent lets the receiver reload this playlist
								// from "Audio39422_playlist.json" when it needs it.
								Intent loadIntent = Audio39422_PlaylistManager.createLoadIntent(this,
										"Audio39422_playlist.json");
								intent.putExtra("com.dalvitix.dev10.englishaudiobiblecev.extra.PLAYLIST_LOAD_INTENT",
										PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
								PendingIntent pi = PendingIntent.getService(this, playerCode, intent, 0);
								if (pi != null) {
									// A bound cache service is called directly. Otherwise a
									// DOWNLOAD intent with AUTOPLAY true carries the same
									// PendingIntent.
									if (audioCacheService != null) {
										audioCacheService.downloadFile(
												audioItem.uri,
												false,
												true,
												pi);
									} else {
										Intent cacheIntent = new Intent(
												"com.dalvitix.dev10.englishaudiobiblecev.AudioCache.action.DOWNLOAD",
												null, getApplicationContext(), AudioCacheService.class);
										cacheIntent.putExtra("com.dalvitix.dev10.englishaudiobiblecev.extra.FROM_URI",
												audioItem.uri);
										cacheIntent.putExtra("com.dalvitix.dev10.englishaudiobiblecev.extra.AUTOPLAY",
												true);
										cacheIntent.putExtra(
												"com.dalvitix.dev10.englishaudiobiblecev.extra.AUTOPLAY_INTENT", pi);
										startService(cacheIntent);
									}
									getEventName();
									getString(R.string.Audio39422_activity_title);
									Analytics.logEvent("Audio", "Play", "Audio39422");
								} else {
									Toast.makeText(this,
											R.string.error_unable_to_start_audio_service,
											Toast.LENGTH_LONG).show();
								}
							}
						}
						break;
					}
					// Same download path with AUTOPLAY false, so the file is only cached.
					case CTX_MENU_DOWNLOAD: {
						if (playlist != null) {
							AudioItem audioItem = playlist.getItem(mid);
							if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
								if (audioCacheService != null) {
									audioCacheService.downloadFile(audioItem.uri);
								} else {
									Intent cacheIntent = new Intent(
											"com.dalvitix.dev10.englishaudiobiblecev.AudioCache.action.DOWNLOAD",
											null, getApplicationContext(), AudioCacheService.class);
									cacheIntent.putExtra("com.dalvitix.dev10.englishaudiobiblecev.extra.FROM_URI",
											audioItem.uri);
									cacheIntent.putExtra("com.dalvitix.dev10.englishaudiobiblecev.extra.AUTOPLAY",
											false);
									startService(cacheIntent);
								}
							}
						}
						break;
					}
					// Cancelling needs the bound cache service; without it the request is dropped.
					case CTX_MENU_CANCEL_DOWNLOAD: {
						if (playlist != null && audioCacheService != null) {
							AudioItem audioItem = playlist.getItem(mid);
							if (audioItem != null) {
								audioCacheService.cancelDownload(audioItem.uri);
							}
						}
						break;
					}
					// Play and resume both go through playTrack, which lets the service decide
					// whether to start or continue.
					case CTX_MENU_PLAY: {
						playTrack(mid);

						getEventName();
						getString(R.string.Audio39422_activity_title);
						Analytics.logEvent("Audio", "Play", "Audio39422");
						break;
					}
					case CTX_MENU_RESUME: {
						playTrack(mid);

						getEventName();
						getString(R.string.Audio39422_activity_title);
						Analytics.logEvent("Audio", "Play", "Audio39422");
						break;
					}
					// Pause and stop act only when the row is the service's current track in this
					// same list, so a tap on another row cannot interrupt playback.
					case CTX_MENU_PAUSE: {
						if (audioService != null &&
								playlist != null &&
								playlist.isSamePlaylist(audioService.getPlaylist()) &&
								playlist.isCurrentIndex(mid)) {
							audioService.retryCount = 0;
							audioService.setAutoPlay(false);
							startService(new Intent(audioService.getPauseAction(), null, this,
									audioService.getClass()));
						}
						break;
					}
					case CTX_MENU_STOP: {
						if (audioService != null &&
								playlist != null &&
								playlist.isSamePlaylist(audioService.getPlaylist()) &&
								playlist.isCurrentIndex(mid)) {
							audioService.retryCount = 0;
							audioService.setAutoPlay(false);
							startService(new Intent(audioService.getStopAction(), null, this,
									audioService.getClass()));
						}
						break;
					}
					// For the current track, playback seeks to 0 and the stored progress resets.
					// For any other track, only the stored progress resets, and that needs the
					// cache service.
					case CTX_MENU_FROM_START: {
						if (audioService != null &&
								playlist != null) {
							if (playlist.isSamePlaylist(audioService.getPlaylist()) &&
									playlist.isCurrentIndex(mid)) {
								audioService.retryCount = 0;
								audioService.setAutoPlay(false);
								audioService.seekTo(0);
								if (audioCacheService != null) {
									audioCacheService.setProgress(
											playlist.getUri(mid),
											0);
								}
								handled = true;
							} else if (audioCacheService != null) {
								audioCacheService.setProgress(
										playlist.getUri(mid),
										0);
								handled = true;
							}
							if (handled) {
								final RecyclerView.Adapter a = recyclerView.getAdapter();
								if (a != null) {
									a.notifyDataSetChanged();
								}
							}
						}
						break;
					}
					case CTX_MENU_CLEAR_DOWNLOAD: {
						if (playlist != null) {
							AudioItem audioItem = playlist.getItem(mid);
							if (audioItem != null) {
								if (audioCacheService != null) {
									audioCacheService.deleteFile(audioItem.uri);
								} else {
									Intent clearIntent = new Intent(
											"com.dalvitix.dev10.englishaudiobiblecev.AudioCache.action.DELETE",
											null, getApplicationContext(),
											AudioCacheService.class);
									clearIntent.putExtra("com.dalvitix.dev10.englishaudiobiblecev.extra.FROM_URI",
											audioItem.uri);
									startService(clearIntent);
								}
							}
						}
						break;
					}
					default:
						// Group ids matched by neither switch go to the base class.
						return super.onContextItemSelected(item);
				}
				break;
			}
		}
		// Every matched group reports the selection as handled, even when its preconditions
		// failed.
		return true;
	}

	/**************************************** Permissions and Confirm Dialogs ****************************************/

	private void requestStoragePermission(int type, int item) {
		// Records the pending action so the permission callbacks know which track and sound type
		// to set.
		pendingPermissionType = type;
		pendingPermissionItem = item;

		// The sound type (1, 2 or 3) doubles as the permission request code, and
		// onRequestPermissionsResult switches on it.
		int hasStoragePermission = ContextCompat.checkSelfPermission(
				this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
		if (hasStoragePermission != PackageManager.PERMISSION_GRANTED) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(
					this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				showPermissionRationale(getString(R.string.file_save_permission_request),
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								switch (which) {
									case DialogInterface.BUTTON_POSITIVE:
										ActivityCompat.requestPermissions(
												Audio39422.this,
												new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
												pendingPermissionType);
										break;
									default:
										pendingPermissionType = -1;
										pendingPermissionItem = -1;
								}
							}
						}, new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialog) {
								pendingPermissionType = -1;
								pendingPermissionItem = -1;
							}
						});
			} else {
				ActivityCompat.requestPermissions(
						this,
						new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
						type);
			}
		} else {
			// With the permission already granted, the sound is set at once and the pending state
			// is cleared.
			switch (type) {
				case MENU_RT: {
					setAudioAs(item, RingtoneManager.TYPE_RINGTONE);
					break;
				}
				case MENU_NS: {
					setAudioAs(item, RingtoneManager.TYPE_NOTIFICATION);
					break;
				}
				case MENU_AS: {
					setAudioAs(item, RingtoneManager.TYPE_ALARM);
					break;
				}
				default:
					break;
			}
			pendingPermissionType = -1;
			pendingPermissionItem = -1;
		}
	}

	/**
	 * Both buttons call okAction, which tells them apart by the button value (BUTTON_POSITIVE or
	 * not). Dismissing by back or outside touch calls cancelAction.
	 */
	private void showPermissionRationale(String message,
			DialogInterface.OnClickListener okAction,
			DialogInterface.OnCancelListener cancelAction) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this)
				.setMessage(message)
				.setPositiveButton(android.R.string.ok, okAction)
				.setNegativeButton(android.R.string.cancel, okAction)
				.setOnCancelListener(cancelAction);
		Dialog dialog = builder.create();
		dialog.show();
	}

	/**
	 * On a grant, sets the pending track as ringtone, notification or alarm sound. Any result
	 * clears the pending action.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions,
			int[] grantResults) {
		switch (requestCode) {
			case MENU_RT: {
				// If request is cancelled, the result arrays are empty.
				if (grantResults.length > 0 &&
						grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAudioAs(pendingPermissionItem, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			}
			case MENU_NS: {
				// If request is cancelled, the result arrays are empty.
				if (grantResults.length > 0 &&
						grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAudioAs(pendingPermissionItem, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			}
			case MENU_AS: {
				// If request is cancelled, the result arrays are empty.
				if (grantResults.length > 0 &&
						grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAudioAs(pendingPermissionItem, RingtoneManager.TYPE_ALARM);
				}
				break;
			}
			default: {
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
			}
		}
		pendingPermissionType = -1;
		pendingPermissionItem = -1;
	}

	/**
	 * Explains, then opens the system screen that grants this package write-settings access.
	 */
	private void requestWriteSettings(int type, int item) {
		pendingPermissionType = type;
		pendingPermissionItem = item;

		showPermissionRationale(getString(R.string.write_settings_permission_request),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
							case DialogInterface.BUTTON_POSITIVE:
								Intent intent = new Intent(
										Settings.ACTION_MANAGE_WRITE_SETTINGS);
								// The data URI names this app's package, so the system screen
								// opens directly on it.
								intent.setData(Uri.parse(
										"package:com.dalvitix.dev10.englishaudiobiblecev"));
								startActivityForResult(
										intent,
										SETTINGS_REQUEST_CODE);
								// the ringtone set process resumes in onActivityResult.
								break;
							default:
								pendingPermissionType = -1;
								pendingPermissionItem = -1;
						}
					}
				}, new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						pendingPermissionType = -1;
						pendingPermissionItem = -1;
					}
				});
	}

	/**
	 * Before API 23, WRITE_SETTINGS is granted at install; from 23 it needs the user's toggle.
	 */
	private boolean canWriteSettings() {
		if (Build.VERSION.SDK_INT < 23) {
			return true;
		} else {
			return Settings.System.canWrite(this);
		}
	}

	/************************************************ Dialogs/Toasts *****************************************************/

	void showTrackInfo(final AudioItem audioItem,
			final StreamMetadata metadata) {
		// Clears the loader and pending item first so a late cancel of the loading dialog finds
		// nothing to stop.
		infoLoadTask = null;
		pendingAudioItem = null;
		// The handler belongs to the thread that built the activity, so the dialog work runs on
		// the UI thread even when a loader calls from a worker.
		if (uiHandler != null) {
			uiHandler.post(new Runnable() {
				@Override
				public void run() {
					removeDialog(DIALOG_TRACK_INFO_LOADING);

					// StreamMetadata.empty() is compared by reference, so only that shared
					// instance counts as having no stream data.
					if (metadata != null && metadata != StreamMetadata.empty()) {
						String lineBreak = System.getProperty("line.separator");
						// A known song title is placed below the track title after two line
						// breaks, for example "Track\n\nSong".
						if (metadata.getSongTitle().length() > 0) {
							trackInfoTitle = audioItem.title + lineBreak + lineBreak +
									metadata.getSongTitle();
						} else {
							trackInfoTitle = audioItem.title;
						}
						// trackInfoShoutcast becomes five lines: the online or offline status
						// (non-zero status means online), then current and unique listeners, peak,
						// maximum and bitrate.
						trackInfoShoutcast =
								getString(metadata.status != 0 ?
										R.string.metadata_status_online :
										R.string.metadata_status_offline) +
								lineBreak +
								getString(R.string.metadata_current_listeners,
										metadata.currentListeners,
										metadata.uniqueListeners) +
								lineBreak +
								getString(R.string.metadata_peak_listeners,
										metadata.peakListeners) +
								lineBreak +
								getString(R.string.metadata_max_listeners,
										metadata.maxListeners) +
								lineBreak +
								getString(R.string.metadata_bitrate,
										metadata.bitrate);
					} else {
						trackInfoTitle = audioItem.title;
						trackInfoShoutcast = "";
					}
					// Artist, album and year stay empty, so onPrepareDialog hides those sections.
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = audioItem.description;
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(DIALOG_TRACK_INFO);

					// Only the outcome is logged: whether this URI differs from the one stored in
					// lastInvalidHtml.
					if (isNewInfoHtml(audioItem.uri)) {
						Analytics.logDetail("Audio",
								"Show Track Info", "Valid 7.html");
					} else {
						Analytics.logDetail("Audio",
								"Show Track Info", "Invalid 7.html");
					}
				}
			});
		}
	}

	/**
	 * True for any non-null URI other than the last recorded failure, so that URI is not fetched
	 * again.
	 */
	private boolean isNewInfoHtml(String htmlUri) {
		return htmlUri != null && !htmlUri.equals(lastInvalidHtml);
	}

	/**
	 * Builds the two track-info dialogs; other ids go to the base class.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		AlertDialog.Builder builder;
		switch (id) {
			case DIALOG_TRACK_INFO: {
				LayoutInflater inflater = LayoutInflater.from(this);
				// The inflated view is kept so onPrepareDialog can fill it and onSaveInstanceState
				// can read its scroll offset.
				trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
				builder = new AlertDialog.Builder(this)
						.setTitle(R.string.track_info_dialog_title)
						.setView(trackInfoView)
						.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								// Closing the dialog clears showingTrackInfo, so a later
								// recreation does not reopen it.
								showingTrackInfo = false;
							}
						})
						.setOnCancelListener(new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialog) {
								showingTrackInfo = false;
							}
						});
				dialog = builder.create();
				break;
			}
			case DIALOG_TRACK_INFO_LOADING: {
				ProgressDialog progress = new ProgressDialog(this);
				dialog = progress;
				progress.setMessage(getString(R.string.getting_track_info));
				progress.setIndeterminate(true);
				progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						// Cancelling the progress dialog stops the loader and forgets the pending
						// item.
						if (infoLoadTask != null) {
							infoLoadTask.cancel(true);
							infoLoadTask = null;
							pendingAudioItem = null;
							removeDialog(DIALOG_TRACK_INFO_LOADING);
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
	 * Fills the info dialog from the trackInfo fields, or starts the loader for the loading
	 * dialog.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		TextView titleText;
		View heading;
		View line;
		TextView textView;
		switch (id) {
			case DIALOG_TRACK_INFO: {
				// Each section's heading, divider and text are shown only when that field is
				// non-empty, and hidden (GONE) otherwise.
				if (showingTrackInfo) {
					if (trackInfoView != null) {
						titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
						if (titleText != null) {
							if (trackInfoTitle != null &&
									trackInfoTitle.length() > 0) {
								titleText.setText(trackInfoTitle);
							} else {
								titleText.setText(getString(
										R.string.track_has_no_title));
							}
						}
						heading = trackInfoView.findViewById(R.id.artist_heading);
						line = trackInfoView.findViewById(R.id.artist_line);
						textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
						if (trackInfoArtist != null &&
								trackInfoArtist.length() > 0) {
							if (heading != null) {
								heading.setVisibility(View.VISIBLE);
							}
							if (line != null) {
								line.setVisibility(View.VISIBLE);
							}
							if (textView != null) {
								textView.setText(trackInfoArtist);
								textView.setVisibility(View.VISIBLE);
							}
						} else {
							if (heading != null) {
								heading.setVisibility(View.GONE);
							}
							if (line != null) {
								line.setVisibility(View.GONE);
							}
							if (textView != null) {
								textView.setVisibility(View.GONE);
							}
						}
						heading = trackInfoView.findViewById(R.id.album_heading);
						line = trackInfoView.findViewById(R.id.album_line);
						textView = (TextView) trackInfoView.findViewById(R.id.album_text);
						if (trackInfoAlbum != null &&
								trackInfoAlbum.length() > 0) {
							if (heading != null) {
								heading.setVisibility(View.VISIBLE);
							}
							if (line != null) {
								line.setVisibility(View.VISIBLE);
							}
							if (textView != null) {
								textView.setText(trackInfoAlbum);
								textView.setVisibility(View.VISIBLE);
							}
						} else {
							if (heading != null) {
								heading.setVisibility(View.GONE);
							}
							if (line != null) {
								line.setVisibility(View.GONE);
							}
							if (textView != null) {
								textView.setVisibility(View.GONE);
							}
						}
						heading = trackInfoView.findViewById(R.id.year_heading);
						line = trackInfoView.findViewById(R.id.year_line);
						textView = (TextView) trackInfoView.findViewById(R.id.year_text);
						if (trackInfoYear != null &&
								trackInfoYear.length() > 0) {
							if (heading != null) {
								heading.setVisibility(View.VISIBLE);
							}
							if (line != null) {
								line.setVisibility(View.VISIBLE);
							}
							if (textView != null) {
								textView.setText(trackInfoYear);
								textView.setVisibility(View.VISIBLE);
							}
						} else {
							if (heading != null) {
								heading.setVisibility(View.GONE);
							}
							if (line != null) {
								line.setVisibility(View.GONE);
							}
							if (textView != null) {
								textView.setVisibility(View.GONE);
							}
						}
						heading = trackInfoView.findViewById(R.id.shoutcast_heading);
						line = trackInfoView.findViewById(R.id.shoutcast_line);
						textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
						if (trackInfoShoutcast != null &&
								trackInfoShoutcast.length() > 0) {
							if (heading != null) {
								heading.setVisibility(View.VISIBLE);
							}
							if (line != null) {
								line.setVisibility(View.VISIBLE);
							}
							if (textView != null) {
								textView.setText(trackInfoShoutcast);
								textView.setVisibility(View.VISIBLE);
							}
						} else {
							if (heading != null) {
								heading.setVisibility(View.GONE);
							}
							if (line != null) {
								line.setVisibility(View.GONE);
							}
							if (textView != null) {
								textView.setVisibility(View.GONE);
							}
						}
						heading = trackInfoView.findViewById(R.id.description_heading);
						line = trackInfoView.findViewById(R.id.description_line);
						textView = (TextView) trackInfoView.findViewById(R.id.description_text);
						if (trackInfoDescription != null &&
								trackInfoDescription.length() > 0) {
							if (heading != null) {
								heading.setVisibility(View.VISIBLE);
							}
							if (line != null) {
								line.setVisibility(View.VISIBLE);
							}
							if (textView != null) {
								textView.setText(trackInfoDescription);
								textView.setVisibility(View.VISIBLE);
								// The scroll is restored in a posted runnable, because the
								// description must be laid out before scrollTo can reach the saved
								// offset.
								final ScrollView scroll = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
								if (scroll != null) {
									scroll.post(new Runnable() {
										@Override
										public void run() {
											scroll.scrollTo(0, trackInfoScrollY);
										}
									});
								}
							}
						} else {
							if (heading != null) {
								heading.setVisibility(View.GONE);
							}
							if (line != null) {
								line.setVisibility(View.GONE);
							}
							if (textView != null) {
								textView.setVisibility(View.GONE);
							}
						}
					}
				}
				break;
			}
			case DIALOG_TRACK_INFO_LOADING: {
				// The track is read from pendingAudioItem, which the context menu or the restored
				// instance state set.
				final AudioItem currentAudioItem = pendingAudioItem;
				if (currentAudioItem != null) {
					// Live streams go to MediaLoader unless their URI is the last recorded
					// failure, in which case the dialog opens straight away with empty metadata.
					if (currentAudioItem.type.isLiveStream()) {
						if (isNewInfoHtml(currentAudioItem.uri)) {
							pendingAudioItem = currentAudioItem;
							MediaLoader.LoadCallback listener = new Audio39422ResultListener(this, currentAudioItem);
							MediaLoader task = new MediaLoader(listener);
							infoLoadTask = task;
							task.execute(new String[] {
									currentAudioItem.uri
							});
						} else {
							showTrackInfo(currentAudioItem,
									StreamMetadata.empty());
						}
					} else {
						pendingAudioItem = currentAudioItem;
						MetadataCallback listener = new Audio39422MetadataCallback(this, currentAudioItem);
						// Bundled assets are opened from the app's assets, under the playlist
						// folder when one is set. For example, folder "f" and URI "a.mp3" give
						// "f/a.mp3".
						if (currentAudioItem.isAsset()) {
							AssetTrackInfoTask task = new AssetTrackInfoTask(listener);
							infoLoadTask = task;
							try {
								String mediaPath;
								String currentAudioUri = currentAudioItem.uri;
								String folderPath = playlist != null ? playlist.folder : null;
								if (folderPath != null &&
										!"".equals(folderPath)) {
									mediaPath = folderPath + "/" + currentAudioUri;
								} else {
									mediaPath = currentAudioUri;
								}
								task.execute(new AssetFileDescriptor[] {getAssets().openFd(mediaPath)});
							} catch (IOException e) {
								e.printStackTrace();
								// If the asset cannot be opened, the loader and item are cleared
								// and an error runnable is posted instead of a dialog.
								infoLoadTask = null;
								pendingAudioItem = null;
								if (uiHandler != null) {
									uiHandler.post(new Audio39422ErrorRunnable(this, currentAudioItem));
								}
							}
						} else {
							// Any other track is read remotely from its URI.
							RemoteMetadataTask task = new RemoteMetadataTask(listener);
							infoLoadTask = task;
							task.execute(new String[] {
									currentAudioItem.uri
							});
						}
					}
				} else {
					// No pending item means there is nothing to load, so only a toast and an
					// analytics entry follow.
					if (uiHandler != null) {
						uiHandler.post(new Audio39422ToastRunnable(this));
					}
					Analytics.logDetail("Audio",
							"Show Track Info", "Error (AudioItem null)");
				}
				break;
			}
			default:
				break;
		}
	}

	/**************************************** Set Audio Dialogs ****************************************/

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
		// Back from the write-settings screen, the storage permission step resumes only if access
		// is now granted and an action is still pending; otherwise the pending action is dropped.
		switch (requestCode) {
			case SETTINGS_REQUEST_CODE: {
				if (canWriteSettings()) {
					if (pendingPermissionType != -1 &&
							pendingPermissionItem != -1) {
						requestStoragePermission(pendingPermissionType, pendingPermissionItem);
					}
				} else {
					pendingPermissionType = -1;
					pendingPermissionItem = -1;
				}
				break;
			}
			default:
				break;
		}

		super.onActivityResult(requestCode, resultCode, intent);
	}

	/**
	 * A missing telephony manager counts as available. Only PHONE_TYPE_NONE, as on Wi-Fi-only
	 * tablets, reports false.
	 */
	private boolean isPhoneAvailable() {
		TelephonyManager telephonyManager = (TelephonyManager) getSystemService(
				Context.TELEPHONY_SERVICE);
		boolean telephonyAvailable = telephonyManager == null ||
				(telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);	// anything other than none (e.g. GSM or CDMA) can take a ringtone.
		return telephonyAvailable;
	}

	/**
	 * index is the track position and itemId a RingtoneManager type. The work is handed to
	 * SetRingtoneService, whose results the receiver registered in onStart listens for.
	 */
	private void setAudioAs(int index, int itemId) {
		String extStorageState = Environment.getExternalStorageState();
		// External storage must be mounted; otherwise a toast names the sound type that could not
		// be set.
		if (Environment.MEDIA_MOUNTED.equals(extStorageState)) {
			if (playlist != null) {
				AudioItem audioItem = playlist.isValidIndex(index) ? playlist.getItem(index) : null;
				if (audioItem != null) {
					// Live streams cannot become a sound, so they are refused with the type name.
					if (audioItem.type.isLiveStream()) {
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
								getAudioTypeName(itemId)), Toast.LENGTH_LONG).show();
					} else {
						// Only ringtones need telephony; notification and alarm sounds are allowed
						// without it.
						if (!isPhoneAvailable() && itemId == RingtoneManager.TYPE_RINGTONE) {
							Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
									Toast.LENGTH_LONG).show();
						} else {
							Intent setAudioIntent = new Intent(this, SetRingtoneService.class);
							setAudioIntent.putExtra(
									"com.dalvitix.dev10.englishaudiobiblecev.SetRingtoneService.AUDIO_ITEM",
									audioItem);
							setAudioIntent.putExtra(
									"com.dalvitix.dev10.englishaudiobiblecev.SetRingtoneService.AUDIO_FOLDER",
									playlist.folder);
							setAudioIntent.putExtra(
									"com.dalvitix.dev10.englishaudiobiblecev.SetRingtoneService.RINGTONE_TYPE",
									itemId);
							startService(setAudioIntent);
						}
					}
				} else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item,
							Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else {
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
					this.getAudioTypeName(itemId)), Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Maps the three RingtoneManager types to display names and throws IllegalArgumentException
	 * for any other value.
	 */
	private String getAudioTypeName(int itemId) {
		String itemName;
		switch (itemId) {
			case RingtoneManager.TYPE_RINGTONE: {
				itemName = getString(R.string.ringtone);
				break;
			}
			case RingtoneManager.TYPE_NOTIFICATION: {
				itemName = getString(R.string.notification_sound);
				break;
			}
			case RingtoneManager.TYPE_ALARM: {
				itemName = getString(R.string.alarm_sound);
				break;
			}
			default: throw new IllegalArgumentException("Invalid type: " + itemId);
		}
		return itemName;
	}

	/**************************************** Helper Methods ****************************************/

	private String describeItem(AudioItem item) {
		// With a title, the result is the title followed by whichever of artist, album and chapter
		// exist in parentheses, comma-separated. For example, "Psalm 1", artist "A" and chapter
		// "3" give "Psalm 1 (A, 3)".
		String showString = "";
		if (item != null) {
			String title = item.title;
			if (title != null && title.length() > 0) {
				String authorName = item.artist;
				String bookTitle = item.album;
				String chapter = item.chapter;
				boolean haveAuthor = authorName != null && authorName.length() > 0;
				boolean haveBook = bookTitle != null && bookTitle.length() > 0;
				boolean haveChapter = chapter != null && chapter.length() > 0;
				if (haveAuthor || haveBook || haveChapter) {
					String showString1 = title + " (";
					if (haveAuthor) {
						showString = showString1 + authorName;
						if (haveBook) {
							showString = showString + ", " + bookTitle;
						}
						if (haveChapter) {
							showString = showString + ", " + chapter;
						}
					} else if (haveBook) {
						showString = showString1 + bookTitle;
						if (haveChapter) {
							showString = showString + ", " + chapter;
						}
					} else if (haveChapter) {
						showString = showString1 + chapter;
					}
					showString = showString + ")";
				} else {
					showString = title;
				}
				// A shareable URI is appended after a space.
				if (item.hasShareableUri()) {
					if (showString.length() > 0) {
						showString += " ";
					}
					showString += item.uri;
				}
			} else {
				// Without a title, the URI alone is used.
				String fileName = item.uri;
				if (fileName != null && fileName.length() > 0) {
					showString = item.uri;
				}
			}
		}
		// The result is always wrapped in the listening_to format string.
		return getString(R.string.listening_to, showString);
	}

	/**
	 * True only when the cache service is bound, the name is non-empty and the cache service's
	 * path for it exists as a file.
	 */
	private boolean isCachedFileAvailable(String path) {
		return audioCacheService != null && path != null && path.length() > 0
				&& new File(audioCacheService.getFilePath(path)).exists();
	}

	/**
	 * Handles the control buttons by view id.
	 */
	@Override
	public void onClick(View view) {
		if (view == null) {
			return;
		}

		int id = view.getId();
		// Play hands this list to the service and starts the current index, or 0 when there is no
		// playlist.
		if (id == R.id.play) {
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.retryCount = 0;
				Intent audioServiceIntent = new Intent(audioService.getPlayAction(), null,
						this, audioService.getClass());
				audioServiceIntent.putExtra("com.dalvitix.dev10.englishaudiobiblecev.extra.TRACK_INDEX",
						playlist != null ? playlist.getCurrentIndex() : 0);
				audioServiceIntent.putExtra("com.dalvitix.dev10.englishaudiobiblecev.extra.PLAYER_TYPE", 0);
				startService(audioServiceIntent);

				getEventName();
				getString(R.string.Audio39422_activity_title);
				Analytics.logEvent("Audio", "Play", "Audio39422");
			}
		} else if (id == R.id.pause) {
			if (audioService != null) {
				startService(new Intent(audioService.getPauseAction(), null, this,
						audioService.getClass()));
			}
		} else if (id == R.id.stop) {
			if (audioService != null) {
				startService(new Intent(audioService.getStopAction(), null, this,
						audioService.getClass()));
			}
		} else if (id == R.id.prev) {
			// When the service is playing another list, or none, prev and next only move this
			// list's index and redraw the rows, without starting playback.
			if (isPlayingPlaylist()) {
				startService(new Intent(audioService.getPreviousAction(), null,
						this, audioService.getClass()));
			} else {
				if (playlist != null) {
					playlist.previous();

					final RecyclerView.Adapter a = recyclerView.getAdapter();
					if (a != null) {
						a.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
		} else if (id == R.id.next) {
			if (isPlayingPlaylist()) {
				startService(new Intent(audioService.getNextAction(), null, this,
						audioService.getClass()));
			} else {
				if (playlist != null) {
					playlist.next(Playlist.AdvanceReason.MANUAL);

					final RecyclerView.Adapter a = recyclerView.getAdapter();
					if (a != null) {
						a.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
		} else if (id == R.id.indicator_shuffle) {
			// The shuffle button toggles between SEQUENTIAL and SHUFFLE.
			Playlist.ShuffleMode shuffle = getShuffleMode();
			if (shuffle == Playlist.ShuffleMode.SEQUENTIAL) {
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
						getString(R.string.audio_shuffle_is_on));
			} else {
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
						getString(R.string.audio_shuffle_is_off));
			}
		} else if (id == R.id.indicator_repeat) {
			// The repeat button cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a
			// toast at each step.
			Playlist.RepeatMode repeat = getRepeatMode();
			switch (repeat) {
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

	/**
	 * Expands the refresh item's action view. Before the menu exists, it records the request so
	 * onCreateOptionsMenu can start it.
	 */
	private void beginRefresh() {
		if (refreshMenuItem != null) {
			MenuItemCompat.expandActionView(refreshMenuItem);
			startProgressWhenReady = false;
		} else {
			startProgressWhenReady = true;
		}
	}

	/**
	 * Collapses the refresh view if present and always clears the deferred request.
	 */
	private void endRefresh() {
		if (refreshMenuItem != null) {
			MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		startProgressWhenReady = false;
	}

	/**
	 * Redraws the seek bar, times, title and play/pause from the service, or resets them when this
	 * list is not the one playing.
	 */
	private void updatePlayerUi() {
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar != null) {
			// Not this list: the slider is disabled at 0, both times read 0:00 and the title shows
			// no_track.
			if (audioService == null || !isPlayingPlaylist()) {
				// disable the slider, set the play button visible and the title
				seekBar.setEnabled(false);
				seekBar.setProgress(0);
				setPlayPauseVisible(false);
				setCurrentTimeText("0:00");
				setTotalTimeText("0:00");
				setTitleText(getString(R.string.no_track));
				resetTitleBlink();
				final RecyclerView.Adapter a = recyclerView.getAdapter();
				if (a != null) {
					a.notifyDataSetChanged();
				}
			} else {
				// The seek bar max equals the service duration, so progress values are
				// milliseconds.
				seekBar.setEnabled(true);
				if (audioService.hasTrack()) {
					seekBar.setMax(audioService.getDuration());
					// The service's text is taken only if no title view is cached yet, no status
					// text exists, or the no_track text is showing. A title set elsewhere stays.
					if (titleView == null || statusText == null ||
							statusText.equals(getString(R.string.no_track))) {
						setTitleText(audioService.getNowPlayingText());
					}
					int position = audioService.getCurrentPosition();
					if (position != -1) {
						seekBar.setProgress(position);
						setCurrentTimeText(TimeFormatter.format(position));
					} else {
						seekBar.setProgress(0);
						setCurrentTimeText("0:00");
					}
					int duration = audioService.getDuration();
					if (duration != -1) {
						setTotalTimeText(TimeFormatter.format(duration));
					} else {
						setTotalTimeText("0:00");
					}
					// The once-per-second updater starts only while playing, and it reschedules
					// itself for as long as playback continues.
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000L);
					}
				} else {
					seekBar.setProgress(0);
				}
				// A new listener is installed on every refresh and replaces the previous one.
				seekBar.setOnSeekBarChangeListener(
						new SeekBar.OnSeekBarChangeListener() {
					@Override
					public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
						// Only user drags seek, and only when this list is the one playing. The
						// elapsed time updates even if the seek is skipped.
						if (fromUser) {
							if (audioService != null) {
								if (isPlayingPlaylist()) {
									audioService.seekTo(progress);
								}
								setCurrentTimeText(TimeFormatter.format(progress));
							}
						}
					}

					@Override
					public void onStartTrackingTouch(SeekBar seekBar) {
					}

					@Override
					public void onStopTrackingTouch(SeekBar seekBar) {
					}
				});
				// Same visibility rule as setPlayPauseVisible: the pause button shows only while
				// the service plays this list.
				setPlayPauseVisible(audioService.isPlaying());
			}
		}
	}

	/**
	 * Asks the manager to load "Audio39422_playlist.json", accepting a saved copy up to
	 * maxAgeMillis old; the reply arrives as PLAYLIST_LOADED, NOT_LOADED or ERROR.
	 */
	private void requestPlaylistLoad(long maxAgeMillis) {
		Intent intent = new Intent(
				"com.dalvitix.dev10.englishaudiobiblecev.Audio39422.PlaylistManager.action.LOAD", null, this,
				Audio39422_PlaylistManager.class);
		intent.putExtra("com.dalvitix.dev10.englishaudiobiblecev.PlaylistManager.extra.FILENAME",
				"Audio39422_playlist.json");
		intent.putExtra("com.dalvitix.dev10.englishaudiobiblecev.PlaylistManager.extra.MAX_AGE_MILLISECS",
				maxAgeMillis);
		startService(intent);
	}

	private void savePlaylist() {
		Intent intent = new Intent(
				"com.dalvitix.dev10.englishaudiobiblecev.Audio39422.PlaylistManager.action.SAVE", null, this,
				Audio39422_PlaylistManager.class);
		intent.putExtra("com.dalvitix.dev10.englishaudiobiblecev.PlaylistManager.extra.FILENAME",
				"Audio39422_playlist.json");

		// The list must sit in the manager's static slot before the SAVE intent runs, because the
		// service reads it from there.
		Audio39422_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	private void setPlayPauseVisible(boolean newState) {
		// Exactly one of play and pause is visible. Pause appears only when newState is true and
		// the service holds this list.
		boolean isPlaying = newState && isPlayingPlaylist();
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			if (isPlaying) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (isPlaying) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode) {
		ImageButton imageButton = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (imageButton != null) {
			switch (shuffleMode) {
				// SHUFFLE keeps the current drawable and only changes the tint to accentColor.
				case SHUFFLE:
					imageButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
					break;
				case SEQUENTIAL:
				default:
					imageButton.setImageDrawable(getResources().getDrawable(
							R.drawable.ic_shuffle_black_24dp));
					imageButton.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	private void updateRepeatIcon(Playlist.RepeatMode repeatMode) {
		ImageView imageView = (ImageView) findViewById(R.id.indicator_repeat);
		if (imageView != null) {
			switch (repeatMode) {
				case OFF:
					imageView.setImageDrawable(getResources().getDrawable(
							R.drawable.ic_repeat_black_24dp));
					imageView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
					break;
				// ONE_TRACK uses the repeat-one drawable. ALL_TRACKS uses the plain repeat
				// drawable, and the last filter set, accentColor, is the one shown.
				case ONE_TRACK:
					imageView.setImageDrawable(getResources().getDrawable(
							R.drawable.ic_repeat_one_black_24dp));
					imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
					break;
				case ALL_TRACKS:
					imageView.setImageDrawable(getResources().getDrawable(
							R.drawable.ic_repeat_black_24dp));
					imageView.setColorFilter(
							ThemeUtils.getAttributeColor(
									this,
									R.attr.colorPrimary));
					imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
					break;
				default:
					imageView.setImageDrawable(getResources().getDrawable(
							R.drawable.ic_repeat_black_24dp));
					imageView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	/**
	 * Does nothing for null or empty text.
	 */
	private void showToast(String toastMessage) {
		if (toastMessage != null && toastMessage.length() > 0) {
			if (statusToast == null) {
				statusToast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (statusToast != null) {
				statusToast.setText(toastMessage);
				statusToast.show();
			}
		}
	}

	private void setTotalTimeText(String timeText) {
		if (totalTimeView == null) {
			totalTimeView = (TextView) findViewById(R.id.time_total);
		}
		if (totalTimeView != null) {
			totalTimeView.setText(timeText);
		}
	}

	private void setCurrentTimeText(String timeText) {
		if (currentTimeView == null) {
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(timeText);
		}
	}

	/**
	 * statusText is set first, so the text is kept for saved state even when the view is not
	 * available.
	 */
	private void setTitleText(String title) {
		this.statusText = title;
		if (titleView == null) {
			titleView = (TextView) findViewById(R.id.track_title);
		}
		if (titleView != null) {
			titleView.setText(title);
		}
	}

	/**
	 * Acts only when the time view is cached, stopping the blinker and leaving the time visible.
	 */
	private void resetTitleBlink() {
		if (titleBlinker != null && currentTimeView != null) {
			titleBlinker.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Brings the cache state of every playlist item in line with the files on disk
	 * and the player's current track.
	 */
	final class CacheSyncTask extends AsyncTask {
		/**
		 * Every method reads this reference, so it must be set before execute.
		 */
		Audio39422 activity;

		/**
		 * Redraws all rows once, unless the task was cancelled or nothing changed.
		 */
		@Override
		protected final void onPostExecute(Object result) {
			Boolean changed = (Boolean) result;
			if (!isCancelled() && changed && activity.recyclerView != null) {
				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}

		@Override
		protected final Object doInBackground(Object[] params) {
			// Returns whether any cache flag or state was changed.
			Playlist currentPlaylist = activity.playlist;
			boolean changed = false;
			if (currentPlaylist != null && activity.audioCacheService != null) {
				// The storage and auto-download settings are read once for the whole pass.
				boolean storageReady = CacheSettings.isStorageAvailable();
				boolean downloadAllowed = CacheSettings.isAutoDownloadEnabled();
				if (activity.audioService != null) {
					boolean samePlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
					// For a different list, the empty item matches no row, so no row is treated as
					// the playing track.
					AudioItem currentItem = samePlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
					int count = activity.playlist.size();
					changed = false;
					// The loop tests isCancelled on each item, so onStop's cancel(true) ends it
					// early.
					for (int i = 0; i < count && !isCancelled(); i++) {
						AudioItem audioItem = activity.playlist.getItem(i);
						if (audioItem != null) {
							String uri = audioItem.uri;
							boolean isCurrent = audioItem.isSameAs(currentItem);
							// Only items known to the cache service are checked against the disk.
							// The playing-row update below runs for every item.
							if (activity.audioCacheService.isKnown(uri)) {
								CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);
								// A cached flag whose file is gone or unreadable is cleared. A
								// DOWNLOADED state is flagged when its file exists and reset to
								// NONE when it does not.
								if (cacheItem.cached) {
									if (!(storageReady && activity.isCachedFileAvailable(cacheItem.fileName))) {
										activity.audioCacheService.setFlag(uri, false);
										changed = true;
									}
								} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
									if (storageReady && activity.isCachedFileAvailable(cacheItem.fileName)) {
										activity.audioCacheService.setFlag(uri, true);
									} else {
										activity.audioCacheService.setState(uri, CacheItem.CacheState.NONE);
									}
									changed = true;
								}
								CacheItem.CacheState state = cacheItem.state;
								// Queued items are downloaded during the sync only when
								// auto-download is enabled and the item can be downloaded and is
								// not a live stream.
								if (downloadAllowed && state == CacheItem.CacheState.QUEUED) {
									if (audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
										activity.audioCacheService.downloadFile(audioItem.uri);
									}
								} else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
										&& (!samePlaylist || !isCurrent)) {
									// A PLAYING or STREAMING marker left on a row that is no
									// longer the current track is reset to STOPPED.
									activity.audioCacheService.setState(uri, CacheItem.CacheState.STOPPED);
									changed = true;
								}
							}
							// The current track's state mirrors the service: STREAMING or PLAYING
							// while playing, PAUSED when paused. A stopped player leaves it
							// untouched and does not count as a change.
							if (samePlaylist && isCurrent) {
								if (activity.audioService.isPlaying()) {
									if (activity.audioService.isStreaming()) {
										activity.audioCacheService.setState(uri, CacheItem.CacheState.STREAMING);
									} else {
										activity.audioCacheService.setState(uri, CacheItem.CacheState.PLAYING);
									}
								} else {
									if (!activity.audioService.isPaused()) {
										continue;
									}
									activity.audioCacheService.setState(uri, CacheItem.CacheState.PAUSED);
								}
								changed = true;
							}
						}
					}
				} else {
					// Without a bound player, only the file checks run.
					int count = activity.playlist.size();
					changed = false;
					for (int i = 0; i < count && !isCancelled(); i++) {
						AudioItem audioItem = activity.playlist.getItem(i);
						if (audioItem != null) {
							String uri = audioItem.uri;
							if (activity.audioCacheService.isKnown(uri)) {
								CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);
								if (cacheItem.cached) {
									if (storageReady && activity.isCachedFileAvailable(cacheItem.fileName)) {
										continue;
									}
									activity.audioCacheService.setFlag(uri, false);
								} else {
									if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
										continue;
									}
									if (storageReady && activity.isCachedFileAvailable(cacheItem.fileName)) {
										activity.audioCacheService.setFlag(uri, true);
									} else {
										activity.audioCacheService.setState(uri, CacheItem.CacheState.NONE);
									}
								}
								changed = true;
							}
						}
					}
				}
			} else if (activity.playlist != null) {
				AudioCacheService cacheService = activity.audioCacheService;
			}
			// Boxed so onPostExecute can unbox it as the Boolean result.
			return new Boolean(changed);
		}

		@Override
		protected final void onCancelled() {
		}
	}
}

/*
 * Shows a playlist of audio tracks in a RecyclerView with a control bar (play, pause, previous,
 * next, shuffle, repeat, seek bar) and drives playback by binding to AudioService and sending it
 * intents. The playlist is either built at once from resource arrays or, when it is expandable,
 * obtained through the Audio39438_PlaylistManager service with load, expand and save intents whose
 * results come back as local broadcasts. AudioServiceReceiver copies player state, position and
 * now-playing text onto the controls, but only while the service holds this screen's playlist.
 * Shuffle and repeat modes are kept in a shared preferences file and pushed into both the local
 * and the service playlists. Context-menu actions open a track info dialog, manage downloads
 * through AudioCacheService, or set a track as ringtone, notification or alarm sound after
 * write-settings and storage permission steps. The binding and receivers set up in onStart are
 * torn down in onStop, and the next onStart sets them up again.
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

public class Audio39438 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ContextMenuCreator, PlaylistAdapter.ItemClickListener
{
	private static boolean initialized = true;
	
	/**
	 * Static, so it is shared by every instance of this activity; isHelperEnabled asks it with the
	 * fixed key "none".
	 */
	private static AndromoActivity.ActivityHelper adHelper = new AndromoActivity.ActivityHelper();
	
	@Override
	protected final boolean isHelperEnabled()
	{
		return Audio39438.adHelper.isEnabled(this, "none");
	}
	
	private static final String ANALYTICS_CATEGORY = "Audio";
	
	/**
	 * Builds the name from the category: "Audio" lower-cased is "audio", plus "_event" gives
	 * "audio_event".
	 */
	private static String analyticsEventName()
	{
		return ANALYTICS_CATEGORY.toLowerCase() + "_event";
	}
	
	@Override
	public final String[] getActivityClasses()
	{
		return getResources().getStringArray(R.array.activity_000_classes);
	}
	
	@Override
	protected final String getActivityType()
	{
		return ANALYTICS_CATEGORY;
	}
	
	@Override
	protected final String getActivityTitle()
	{
		return getString(R.string.Audio39438_activity_title);
	}
	
	/**
	 * Set in onServiceConnected and cleared in onDestroy; it can be null at any moment, so every
	 * use below checks it first.
	 */
	private AudioService audioService;
	private boolean serviceBound = false;
	/**
	 * Keeps onStart from calling bindService a second time while a bind is already pending; onStop
	 * resets it after unbinding.
	 */
	private boolean bindRequested = false;
	/**
	 * Read from PodcastPreferences on each onStart.
	 */
	private PlayerType playerType = PlayerType.STREAM;
	
	private AudioCacheService cacheService;
	private boolean cacheBound;
	
	/**
	 * This screen's playlist. onServiceConnected may replace it with the service's own instance
	 * when both describe the same playlist, after which both sides share one object.
	 */
	private Playlist playlist;
	
	/**
	 * Last text passed to setTitleText. It is saved in the instance state, and comparing it with
	 * the no_track string decides whether the title may be overwritten.
	 */
	private String statusText;
	
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	
	/**
	 * Cancelled and cleared in onStop so no result reaches a stopped screen.
	 */
	private PlaylistCacheTask cacheTask;
	
	int lastTrackIndex = -1;
	/**
	 * Pending sound request while permissions are being asked for: group 1 ringtone, 2
	 * notification, 3 alarm, with the track position in pendingItemId. Both are -1 when nothing is
	 * pending and are reset after every outcome.
	 */
	private int pendingGroupId = -1;
	private int pendingItemId = -1;
	
	private LocalBroadcastManager broadcastManager;
	private AudioServiceReceiver audioReceiver;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private TextView titleView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private Toast toast = null;
	
	/**
	 * Starting colour only; applyThemeColor replaces it from the toolbar theme or from an overlay
	 * colour passed in.
	 */
	private int primaryColor = 0xDFFFFFFF;
	
	private int secondaryColor = 0xDFFFFFFF;
	
	/**
	 * Changed only when applyThemeColors receives a value other than -1.
	 */
	private int controlsColor;
	
	private TrackInfoTask metadataTask;
	
	private boolean ringtoneAllowed = false;
	private boolean notificationSoundAllowed = false;
	private boolean alarmSoundAllowed = false;
	private boolean shareAllowed = true;
	private boolean shareInMenu = true;
	/**
	 * Visibility that the next blink tick applies; it flips on every tick.
	 */
	private boolean titleBlinkOn = false;
	private final Handler handler = new Handler();
	/**
	 * Display rotation recorded in onCreate.
	 */
	private int displayRotation = -1;
	
	/**
	 * Track index from the "AutoPlayTrack" intent extra, -1 for none. It is consumed once, by
	 * onServiceConnected or updateAdapter, and reset to -1.
	 */
	private int autoPlayTrack = -1;
	
	/**
	 * True when the track arrays must be expanded by the playlist manager. This picks the load or
	 * expand path in onCreate and onRestart and whether the refresh action appears.
	 */
	private boolean playlistExpandable;
	/**
	 * Request to start track 0 once both the service and the playlist are ready. Cleared after it
	 * is acted on, and onCreate sets it false.
	 */
	private boolean pendingAutoPlay;
	
	private MenuItem refreshItem;
	/**
	 * Whether the options menu keeps the refresh item. It is saved in the instance state so a
	 * rotated screen keeps or drops the item the same way.
	 */
	private boolean needRefreshAction;
	/**
	 * Records that the refresh animation was asked for before the menu item existed;
	 * onCreateOptionsMenu starts it later.
	 */
	private boolean startProgressWhenReady;
	
	// Blinks the current time while playback is paused
	private BlinkTimer blinkTimer = new BlinkTimer(new Runnable()
	{
		@Override
		public void run()
		{
			if (currentTimeView != null)
			{
				// Alternates visible and invisible on each tick, so two ticks make one full blink.
				// showTitleBlink stops the timer and forces the view visible again.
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
	protected final void setContentLayout()
	{
		setContentView(R.layout.audio_main);
	}
	
	/**
	 * -1 means the colour is taken from the toolbar theme's foreground; any other value is used as
	 * the primary colour as given. The secondary colour is derived from the primary one through
	 * the same theme, and falls back to the primary colour when the theme attribute is missing.
	 */
	private void applyThemeColor(int color)
	{
		if (color == -1)
		{
			int toolbarTheme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
			if (toolbarTheme != 0)
			{
				primaryColor = ThemeUtils.getForegroundColor(ThemeUtils.getThemedContext(this,
						toolbarTheme));
			}
		}
		else
		{
			primaryColor = color;
		}
		
		// Fallback used when there is no toolbar theme: shuffle and repeat then get the same tint
		// as the other controls.
		secondaryColor = primaryColor;
		int theme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
		if (theme != 0)
		{
			secondaryColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, theme),
					primaryColor);
		}
		
		// Every control is looked up and null-checked, because the inflated controls layout may
		// lack any of them.
		ImageView playView = (ImageView) findViewById(R.id.play);
		if (playView != null)
		{
			playView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView pauseView = (ImageView) findViewById(R.id.pause);
		if (pauseView != null)
		{
			pauseView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}
		TextView titleView = (TextView) findViewById(R.id.track_title);
		if (titleView != null)
		{
			titleView.setTextColor(primaryColor);
		}
		TextView currentTimeView = (TextView) findViewById(R.id.time_current);
		if (currentTimeView != null)
		{
			currentTimeView.setTextColor(primaryColor);
		}
		
		ImageView prev = (ImageView) findViewById(R.id.prev);
		if (prev != null)
		{
			prev.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}
		
		ImageView next = (ImageView) findViewById(R.id.next);
		if (next != null)
		{
			next.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}
		
		// Shuffle and repeat start with the secondary tint, the inactive look; updateShuffleIcon
		// and updateRepeatIcon switch them to primary while their mode is on.
		ImageView shuffle = (ImageView) findViewById(R.id.indicator_shuffle);
		if (shuffle != null)
		{
			shuffle.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
		}
		
		ImageView repeat = (ImageView) findViewById(R.id.indicator_repeat);
		if (repeat != null)
		{
			repeat.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
		}
		
		TextView totalTimeView = (TextView) findViewById(R.id.time_total);
		if (totalTimeView != null)
		{
			totalTimeView.setTextColor(primaryColor);
		}
	}
	
	/**
	 * -1 for controlsColor leaves the bar background as it is. overlayColor goes on to
	 * applyThemeColor, where -1 means a theme-derived colour.
	 */
	@Override
	protected final void applyThemeColors(int controlsColor, int overlayColor)
	{
		if (controlsColor != -1)
		{
			this.controlsColor = controlsColor;
			
			LinearLayout controlsLayout = (LinearLayout) findViewById(R.id.music_controls);
			if (controlsLayout != null)
			{
				controlsLayout.setBackgroundColor(this.controlsColor);
			}
		}
		
		applyThemeColor(overlayColor);
	}
	
	/**
	 * Receives the two result actions of SetRingtoneService; it is registered in onStart and
	 * removed in onStop.
	 */
	public class SetRingtoneReceiver extends BroadcastReceiver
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
	 * Mirrors AudioService broadcasts onto the control bar and the list.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			// Broadcasts sent while the service holds a different playlist are dropped, so this
			// screen's controls keep showing their idle state.
			if (!isCurrentPlaylistPlaying()) return;
			
			if ("com.dalvitix.dev10.englishaudiobiblecev.broadcast.STATE_CHANGED".equals(action))
			{
				String strState = intent.getStringExtra("com.dalvitix.dev10.englishaudiobiblecev.extra.STATE");
				intent.getIntExtra("com.dalvitix.dev10.englishaudiobiblecev.extra.PLAYER_TYPE", 0);
				// Enum.valueOf throws IllegalArgumentException for a name that is not a constant,
				// and NullPointerException when the STATE extra is missing.
				switch (AudioService.PlaybackState.valueOf(strState))
				{
					// A new track is starting: show its title, the pause button and a zeroed
					// position, and stop any blinking.
					case Preparing:
						if (Audio39438.this.audioService != null)
						{
							setTitleText(Audio39438.this.audioService.getNowPlayingText());
						}
						updatePlayPauseButtons(true);
						showTitleBlink();
						if (seekBar != null) seekBar.setProgress(0);
						setCurrentTimeText("0:00");
						break;
					case Playing:
						refreshPlayerState();
						updatePlayPauseButtons(true);
						showTitleBlink();
						break;
					// Blinking the current time is the paused indicator; Playing and Stopped end
					// it through showTitleBlink.
					case Paused:
						updatePlayPauseButtons(false);
						if (blinkTimer != null) blinkTimer.start();
						break;
					case Stopped:
						// onStop nulls seekBar, so it is looked up again here before being reset.
						if (seekBar == null) seekBar = (SeekBar) findViewById(R.id.seekbar);
						if (seekBar != null) seekBar.setProgress(0);
						setCurrentTimeText("0:00");
						updatePlayPauseButtons(false);
						showTitleBlink();
						// The title is blanked when stopped, unless it already reads no_track, so
						// that label stays.
						if (statusText != null
								&& !statusText.equals(getString(R.string.no_track)))
						{
							setTitleText("");
						}
						break;
					default:
						break;
				}
				
				// Redraws every row after any state change so the playing row shows its new state;
				// recyclerView is set in onCreate.
				RecyclerView.Adapter adapter = Audio39438.this.recyclerView.getAdapter();
				if (adapter != null)
				{
					adapter.notifyDataSetChanged();
				}
			}
			else if ("com.dalvitix.dev10.englishaudiobiblecev.broadcast.POSITION_CHANGED".equals(action))
			{
				if (seekBar != null)
				{
					// The same value drives both the seek bar progress and the formatted current
					// time, so the two stay in step.
					int position = intent.getIntExtra("com.dalvitix.dev10.englishaudiobiblecev.extra.SEEK_POSITION", 0);
					seekBar.setProgress(position);
					setCurrentTimeText(TimeFormatter.format(position));
				}
			}
			else if ("com.dalvitix.dev10.englishaudiobiblecev.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
			{
				String nowPlaying = intent.getStringExtra("com.dalvitix.dev10.englishaudiobiblecev.extra.NOW_PLAYING_TEXT");
				// Empty or missing text becomes the no_track label. Non-empty text is blanked when
				// the service is stopped and the title is not no_track; for example, a late "Track
				// 3" arriving after a stop yields "".
				if (nowPlaying != null && nowPlaying.length() != 0)
				{
					if (audioService != null
							&& audioService.getState() == AudioService.PlaybackState.Stopped && statusText != null)
					{
						if (!statusText.equals(getString(R.string.no_track)))
						{
							nowPlaying = "";
						}
					}
				}
				else
				{
					nowPlaying = getString(R.string.no_track);
				}
				setTitleText(nowPlaying);
			}
			else if ("com.dalvitix.dev10.englishaudiobiblecev.broadcast.TRACK_CHANGED".equals(action))
			{
				
			}
			else if ("com.dalvitix.dev10.englishaudiobiblecev.broadcast.ERROR".equals(action))
			{
				// Service error messages replace the title text; a broadcast without a message
				// leaves the title unchanged.
				String msg = intent.getStringExtra("com.dalvitix.dev10.englishaudiobiblecev.extra.ERROR_MESSAGE");
				if (msg != null)
				{
					setTitleText(msg);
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
	 * Handles results from Audio39438_PlaylistManager: a loaded or expanded playlist replaces the
	 * local one, and a failed load falls back to expanding from resources.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if ("com.dalvitix.dev10.englishaudiobiblecev.Audio39438.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
			{
				// Worked out before playlist is replaced, because isSamePlaylist must compare the
				// service's playlist with the old local one. It is also true when the service has
				// no playlist yet.
				boolean wasPlaying = audioService != null
						&& (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
				// Repeat and shuffle come from preferences and override whatever the loaded
				// playlist carried.
				Playlist.RepeatMode repeat = getSavedRepeatMode();
				Playlist.ShuffleMode shuffle = getSavedShuffleMode();
				
				Playlist loadedPlaylist = Audio39438_PlaylistManager.getCurrentPlaylist();
				if (loadedPlaylist != null)
				{
					playlist = loadedPlaylist;
					playlist.repeatMode = repeat;
					playlist.shuffleMode = shuffle;
					
					// Carries the playing position into the new playlist before the adapter and
					// the service see it.
					syncServicePlaylist(playlist);
					
					updateAdapter();
					updateShuffleIcon(getSavedShuffleMode());
					updateRepeatIcon(getSavedRepeatMode());
					
					// On the load path the freshly loaded playlist is written back through the
					// manager at once.
					savePlaylist();
					
					// When the service was on this playlist, or had none, it is pointed at the new
					// instance again and its retry count is reset.
					if (wasPlaying)
					{
						audioService.setPlaylist(playlist);
						audioService.retryCount = 0;
					}
					
					refreshPlayerState();
					
					// Restarts the paused blink, which refreshPlayerState may have stopped.
					if (audioService != null)
					{
						if (isCurrentPlaylistPlaying()
								&& audioService.getState() == AudioService.PlaybackState.Paused)
						{
							if (blinkTimer != null) blinkTimer.start();
						}
					}
				}
			}
			else if ("com.dalvitix.dev10.englishaudiobiblecev.Audio39438.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
			{
				// Nothing could be loaded, so the playlist is rebuilt from the resource arrays;
				// that also starts the refresh animation.
				expandPlaylist();
			}
			else if ("com.dalvitix.dev10.englishaudiobiblecev.Audio39438.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
			{
				boolean wasPlaying = audioService != null
						&& (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
				Playlist.RepeatMode repeat = getSavedRepeatMode();
				Playlist.ShuffleMode shuffle = getSavedShuffleMode();
				
				Playlist expandedPlaylist = Audio39438_PlaylistManager.getCurrentPlaylist();
				if (expandedPlaylist != null)
				{
					playlist = expandedPlaylist;
					playlist.repeatMode = repeat;
					playlist.shuffleMode = shuffle;
					
					syncServicePlaylist(playlist);
					
					updateAdapter();
					updateShuffleIcon(getSavedShuffleMode());
					updateRepeatIcon(getSavedRepeatMode());
					
					if (wasPlaying)
					{
						audioService.setPlaylist(playlist);
						audioService.retryCount = 0;
					}
				}
				
				// Runs whether or not a playlist arrived, so the animation never stays on after an
				// expand finishes.
				stopRefreshAnimation();
			}
			else if ("com.dalvitix.dev10.englishaudiobiblecev.Audio39438.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
			{
				
			}
			else if ("com.dalvitix.dev10.englishaudiobiblecev.Audio39438.PlaylistManager.broadcast.ERROR".equals(action))
			{
				String strStatus = intent
						.getStringExtra("com.dalvitix.dev10.englishaudiobiblecev.PlaylistManager.extra.STATUS");
				if (strStatus != null)
				{
					// Enum.valueOf throws on a status name it does not know. Only ERROR_EXPANDING
					// changes anything on screen, by ending the refresh animation.
					PlaylistStatus status = PlaylistStatus.valueOf(strStatus);
					switch (status)
					{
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
	
	// Hands a freshly loaded playlist to the service, keeping the track that is currently playing
	private void syncServicePlaylist(Playlist newPlaylist)
	{
		if (audioService != null && newPlaylist != null)
		{
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null)
			{
				Playlist.checkState();
				// If the service's playlist already matches the local one, the new playlist's
				// index is left as it is. Otherwise the service must hold the same playlist
				// identity, or the method returns without handing anything over.
				if (!servicePlaylist.matches(playlist))
				{
					if (!servicePlaylist.isSamePlaylist(newPlaylist))
					{
						return;
					}
					int playIndex = servicePlaylist.getCurrentIndex();
					// The service's own index is trusted only while the item at it is the item
					// actually playing. Otherwise the playing item is searched for in the new
					// list, first as an item and then by uri. Example: service index 4 but its
					// item 4 is not the current item; the item is found at 7 in the new list, so
					// the new list's current index becomes 7.
					if (playIndex == -1
							|| !AudioItem.areSame(servicePlaylist.getItem(playIndex),
									audioService.getCurrentItem()))
					{
						AudioItem playItem = audioService.getCurrentItem();
						if (playItem != null)
						{
							playIndex = newPlaylist.indexOf(playItem);
							if (playIndex == -1)
							{
								playIndex = newPlaylist.indexOfUri(playItem.uri);
							}
						}
						else
						{
							playIndex = -1;
						}
					}
					// An index of -1 or one out of range leaves the new playlist's own current
					// index unchanged.
					if (newPlaylist.isValidIndex(playIndex))
					{
						newPlaylist.setCurrentIndex(playIndex);
					}
				}
				// Carries the service's playback state across so the list rows can show it.
				newPlaylist.playerState = audioService.getState();
			}
			
			// Reached also when the service has no playlist at all; the new one is then given to
			// it as it is.
			audioService.setPlaylist(newPlaylist);
			audioService.retryCount = 0;
		}
	}
	
	/**
	 * False without a bound cache service or for a null or empty name; otherwise it checks that
	 * the file exists at the path the service builds for that name.
	 */
	private boolean cacheFileExists(String fileName)
	{
		return cacheService != null && fileName != null && fileName.length() > 0
				&& new File(cacheService.getFilePath(fileName)).exists();
	}
	
	/**
	 * Background pass that reconciles each playlist item's cache record with files on disk and
	 * with what the service is playing. The activity field must be set before execute, since
	 * doInBackground reads it without a check.
	 */
	final class PlaylistCacheTask extends AsyncTask<Object, Object, Boolean>
	{
		Audio39438 activity;
		
		@Override
		protected Boolean doInBackground(Object[] args)
		{
			// Result is true when any record was changed, which tells onPostExecute to redraw the
			// list.
			boolean cacheModified = false;
			
			if (activity.playlist != null && activity.cacheService != null)
			{
				// Both flags follow the auto-download setting: when it is off, cached flags are
				// cleared and queued items are not downloaded.
				boolean keepCacheFile = CacheSettings.isAutoDownloadEnabled();
				boolean cacheQueued = CacheSettings.isAutoDownloadEnabled();
				
				if (activity.audioService != null)
				{
					// Playing states apply only when this playlist is the service's; otherwise the
					// placeholder item gives the comparison below a non-null item to check
					// against.
					boolean itemIsPlaying = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
					AudioItem playItem = itemIsPlaying ? activity.audioService.getCurrentItem()
							: AudioItem.empty();
					
					int count = activity.playlist.size();
					for (int i = 0; i < count && !isCancelled(); i++)
					{
						AudioItem item = activity.playlist.getItem(i);
						if (item == null) continue;
						
						String url = item.uri;
						boolean isPlaying = item.isSameAs(playItem);
						
						if (activity.cacheService.isKnown(url))
						{
							CacheItem cacheItem = activity.cacheService.getCacheItem(url);
							// A record flagged as cached loses the flag when auto-download is off
							// or the file is gone.
							if (cacheItem.cached)
							{
								if (!(keepCacheFile && activity.cacheFileExists(cacheItem.fileName)))
								{
									activity.cacheService.setFlag(url, false);
									cacheModified = true;
								}
							}
							else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
							{
								if (keepCacheFile && activity.cacheFileExists(cacheItem.fileName))
								{
									activity.cacheService.setFlag(url, true);
								}
								else
								{
									activity.cacheService.setState(url, CacheItem.CacheState.NONE);
								}
								cacheModified = true;
							}
							
							CacheItem.CacheState cacheState = cacheItem.state;
							// Queued items start downloading only when auto-download is on and the
							// item is downloadable and not a live stream.
							if (cacheQueued && cacheState == CacheItem.CacheState.QUEUED)
							{
								if (item.isDownloadable() && !item.type.isLiveStream())
								{
									activity.cacheService.downloadFile(item.uri);
								}
							}
							else if ((cacheState == CacheItem.CacheState.PLAYING
									|| cacheState == CacheItem.CacheState.STREAMING)
									&& (!itemIsPlaying || !isPlaying))
							{
								activity.cacheService.setState(url, CacheItem.CacheState.STOPPED);
								cacheModified = true;
							}
						}
						
						// The playing item's record follows the service: STREAMING or PLAYING
						// while it plays, PAUSED while paused; a stopped service leaves it as it
						// is.
						if (itemIsPlaying && isPlaying)
						{
							if (activity.audioService.isPlaying())
							{
								if (activity.audioService.isStreaming())
								{
									activity.cacheService.setState(url, CacheItem.CacheState.STREAMING);
								}
								else
								{
									activity.cacheService.setState(url, CacheItem.CacheState.PLAYING);
								}
								cacheModified = true;
							}
							else if (activity.audioService.isPaused())
							{
								activity.cacheService.setState(url, CacheItem.CacheState.PAUSED);
								cacheModified = true;
							}
						}
					}
				}
				else
				{
					int count = activity.playlist.size();
					for (int i = 0; i < count && !isCancelled(); i++)
					{
						AudioItem item = activity.playlist.getItem(i);
						if (item == null) continue;
						
						String url = item.uri;
						if (activity.cacheService.isKnown(url))
						{
							CacheItem cacheItem = activity.cacheService.getCacheItem(url);
							if (cacheItem.cached)
							{
								// A record that is already consistent is skipped, so cacheModified
								// stays false for it.
								if (keepCacheFile && activity.cacheFileExists(cacheItem.fileName))
								{
									continue;
								}
								activity.cacheService.setFlag(url, false);
							}
							else
							{
								if (cacheItem.state != CacheItem.CacheState.DOWNLOADED)
								{
									continue;
								}
								if (keepCacheFile && activity.cacheFileExists(cacheItem.fileName))
								{
									activity.cacheService.setFlag(url, true);
								}
								else
								{
									activity.cacheService.setState(url, CacheItem.CacheState.NONE);
								}
							}
							cacheModified = true;
						}
					}
				}
			}
			
			return cacheModified;
		}
		
		@Override
		protected void onCancelled()
		{
		}
		
		@Override
		protected void onPostExecute(Boolean cacheModified)
		{
			// A cancelled task (onStop cancels it) never touches the list.
			if (!isCancelled() && cacheModified && activity.recyclerView != null)
			{
				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				if (adapter != null)
				{
					adapter.notifyDataSetChanged();
				}
			}
		}
	}
	
	private ServiceConnection playerConnection = new ServiceConnection()
	{
		@Override
		public void onServiceConnected(ComponentName className, IBinder service)
		{
			// The binder holds the service through its service reference, so audioService may come back null
			// and every use below checks it.
			audioService = (AudioService) ((ServiceBinder) service).service.get();
			serviceBound = true;
			
			// Fills the controls from the service right away; this runs before the playlist checks
			// below.
			refreshPlayerState();
			
			if (audioService != null)
			{
				if (isCurrentPlaylistPlaying()
						&& audioService.getState() == AudioService.PlaybackState.Paused)
				{
					if (blinkTimer != null) blinkTimer.start();
				}
			}
			
			if (playlist != null && audioService != null)
			{
				Playlist servicePlaylist = audioService.getPlaylist();
				// A service with no tracks gets this playlist without starting playback, since
				// autoplay is off.
				if (servicePlaylist == null || servicePlaylist.size() == 0)
				{
					audioService.setPlaylist(playlist);
					audioService.retryCount = 0;
					audioService.setAutoPlay(false);
				}
				else if (playlist.isSamePlaylist(servicePlaylist))
				{
					playlist = servicePlaylist;
					audioService.retryCount = 0;
					audioService.setAutoPlay(false);
					PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
					if (adapter != null)
					{
						adapter.setPlaylist(servicePlaylist);
					}
				}
				
				// An explicit track from the launching intent wins over pendingAutoPlay. Both are
				// cleared so playback starts only once.
				if (autoPlayTrack >= 0)
				{
					playTrack(autoPlayTrack);
					autoPlayTrack = -1;
					pendingAutoPlay = false;
				}
				else
				{
					if (pendingAutoPlay)
					{
						playTrack(0);
						pendingAutoPlay = false;
					}
				}
			}
			
			// Icons follow the saved preferences rather than the service's playlist.
			Audio39438.this.updateShuffleIcon(getSavedShuffleMode());
			Audio39438.this.updateRepeatIcon(getSavedRepeatMode());
		}
		
		@Override
		public void onServiceDisconnected(ComponentName arg0)
		{
			serviceBound = false;
		}
	};
	
	/**
	 * Connection to AudioCacheService; cacheService is null until it connects, and the code that
	 * uses it checks for that.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection()
	{
		@Override
		public void onServiceConnected(ComponentName className, IBinder service)
		{
			cacheService = (AudioCacheService) ((ServiceBinder) service).service.get();
			cacheBound = true;
			
			// Merges the shared cache index first and then this screen's own index file.
			cacheService.loadAndMerge("audio_cache.dat");
			cacheService.loadAndMerge("Audio39438_cache.dat");
		}
		
		@Override
		public void onServiceDisconnected(ComponentName arg0)
		{
			cacheBound = false;
			// The metadata task is dropped together with the cache connection.
			metadataTask = null;
		}
	};
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		broadcastManager = LocalBroadcastManager.getInstance(this);
		
		setActivityTitle(R.string.Audio39438_activity_title);
		
		ViewStub controlsStub = (ViewStub) findViewById(R.id.music_controls);
		if (controlsStub != null)
		{
			controlsStub.setLayoutResource(R.layout.music_controls);
			// With NO_ID the inflated controls keep the id set in their own layout, which
			// applyThemeColors later looks up as a LinearLayout.
			controlsStub.setInflatedId(ViewStub.NO_ID);
			if (controlsStub.inflate() == null)
			{
				controlsStub.setVisibility(View.GONE);
			}
		}
		
		if (playButton == null) playButton = (ImageButton) findViewById(R.id.play);
		if (playButton != null) playButton.setOnClickListener(this);
		
		if (pauseButton == null) pauseButton = (ImageButton) findViewById(R.id.pause);
		if (pauseButton != null) pauseButton.setOnClickListener(this);
		
		ImageButton prev = (ImageButton) findViewById(R.id.prev);
		if (prev != null) prev.setOnClickListener(this);
		
		ImageButton next = (ImageButton) findViewById(R.id.next);
		if (next != null) next.setOnClickListener(this);
		
		ImageButton shuffle = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (shuffle != null) shuffle.setOnClickListener(this);
		
		ImageButton repeat = (ImageButton) findViewById(R.id.indicator_repeat);
		if (repeat != null) repeat.setOnClickListener(this);
		
		// setHasFixedSize tells the RecyclerView that item changes do not resize it, so
		// notifyDataSetChanged does not trigger a full relayout of the view itself.
		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);
		
		boolean showingTrack = false;
		// Restores track info and title state after recreation. A restored pendingItem means a
		// fetch was in progress, so it counts as showing a track.
		if (savedInstanceState != null)
		{
			showingTrack = savedInstanceState.getBoolean(STATE_TRACKINFO_SHOWING);
			showingTrackInfo = showingTrack;
			
			invalidTrackInfoUrl = savedInstanceState.getString("LastBad7Html");
			
			pendingItem = (AudioItem) savedInstanceState.getParcelable(STATE_TRACKINFO_ITEM);
			if (pendingItem != null)
			{
				showingTrack = true;
			}
			
			trackInfoTitle = savedInstanceState.getString(STATE_TRACKINFO_TITLE);
			trackInfoAlbum = savedInstanceState.getString(STATE_TRACKINFO_ALBUM);
			trackInfoArtist = savedInstanceState.getString(STATE_TRACKINFO_ARTIST);
			trackInfoYear = savedInstanceState.getString(STATE_TRACKINFO_YEAR);
			trackInfoShoutcast = savedInstanceState.getString(STATE_TRACKINFO_SHOUTCAST);
			trackInfoDescription = savedInstanceState
					.getString(STATE_TRACKINFO_DESCRIPTION);
			trackInfoScrollY = savedInstanceState.getInt(STATE_TRACKINFO_SCROLL_Y, 0);
			
			statusText = savedInstanceState.getString(STATE_STATUS_TEXT);
			if (statusText != null)
			{
				// Puts the saved title back before the service connects.
				setTitleText(statusText);
			}
			
			startProgressWhenReady = savedInstanceState
					.getBoolean(STATE_START_PROGRESS_WHEN_ACTION_MENU_READY);
			needRefreshAction = savedInstanceState.getBoolean(STATE_NEED_REFRESH_ACTION);
			playlistExpandable = savedInstanceState.getBoolean(STATE_PLAYLIST_EXPANDABLE);
		}
		
		Intent intent = getIntent();
		// Extras are read only on a fresh start, so a rotation does not play the requested track
		// again.
		if (intent != null && savedInstanceState == null)
		{
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			
			intent.getBooleanExtra("fromNotification", false);
		}
		
		pendingAutoPlay = false;
		// While the manager is busy no new request is sent; the else branch only recomputes the
		// flags and shows the animation if an expand is running.
		if (!Audio39438_PlaylistManager.isLoadingOrExpanding(this))
		{
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio39438_track_types,
					R.array.Audio39438_track_files);
			
			if (playlistExpandable)
			{
				needRefreshAction = true;
				
				// Sent to the manager as the maximum age in milliseconds: 24 * 60 * 60 * 1000 =
				// 86,400,000, one day, or 0 while a track info dialog is being restored.
				long maxAge;
				if (showingTrackInfo || showingTrack)
				{
					maxAge = 0;
				}
				else
				{
					maxAge = 24 * 60 * 60 * 1000;
				}
				loadPlaylist(maxAge);
			}
			else
			{
				// Non-expandable playlists are built synchronously from the resource arrays with
				// the saved modes, so the list appears at once.
				Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
				builder.path = "Audio39438/playlist_341947_214224_39438";
				Playlist.PlaylistBuilder resourceBuilder = builder.addTracks(this, R.array.Audio39438_track_files,
						R.array.Audio39438_track_titles, R.array.Audio39438_track_descriptions,
						R.array.Audio39438_track_types);
				resourceBuilder.loadMode = Playlist.LoadMode.AUTOMATIC;
				resourceBuilder.shuffleMode = getSavedShuffleMode();
				resourceBuilder.repeatMode = getSavedRepeatMode();
				resourceBuilder.ownerClassName = getClass().getName();
				playlist = resourceBuilder.build();
				
				updateAdapter();
			}
		}
		else
		{
			// After recreation the restored flags are kept; on a fresh start they are computed
			// from the arrays.
			if (savedInstanceState == null)
			{
				needRefreshAction = playlistExpandable = Playlist.isExpandable(this,
						R.array.Audio39438_track_types, R.array.Audio39438_track_files);
			}
			
			if (Audio39438_PlaylistManager.isExpanding(this))
			{
				startRefreshAnimation();
			}
		}
		
		// Hardware volume keys adjust the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		
		AdManager.loadBanner(this,
				(LinearLayout) findViewById(R.id.contentAdLayout));
		
		Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE))
				.getDefaultDisplay();
		if (display != null)
		{
			displayRotation = display.getRotation();
		}
		
		// -1 asks for colours derived from the toolbar theme.
		applyThemeColor(-1);
	}
	
	/**
	 * Binds to the player once per start and registers the three local receivers. onStop nulls
	 * them, so each start registers exactly one of each again.
	 */
	@Override
	protected void onStart()
	{
		super.onStart();
		
		playerType = PodcastPreferences.getPlayerType(this);
		
		if (!serviceBound)
		{
			if (!bindRequested)
			{
				bindRequested = true;
				Intent intent = new Intent("com.dalvitix.dev10.englishaudiobiblecev.audio.action.START", null, this,
						AudioService.class);
				// Player type 0 is sent here whatever value playerType holds.
				intent.putExtra("com.dalvitix.dev10.englishaudiobiblecev.extra.PLAYER_TYPE", 0);
				bindService(intent, playerConnection, BIND_AUTO_CREATE);
			}
		}
		
		if (audioReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.dalvitix.dev10.englishaudiobiblecev.broadcast.STATE_CHANGED");
			filter.addAction("com.dalvitix.dev10.englishaudiobiblecev.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.dalvitix.dev10.englishaudiobiblecev.broadcast.POSITION_CHANGED");
			filter.addAction("com.dalvitix.dev10.englishaudiobiblecev.broadcast.TRACK_CHANGED");
			filter.addAction("com.dalvitix.dev10.englishaudiobiblecev.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioReceiver = new AudioServiceReceiver();
			if (audioReceiver != null)
			{
				broadcastManager.registerReceiver(audioReceiver, filter);
			}
		}
		
		if (ringtoneReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.dalvitix.dev10.englishaudiobiblecev.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.dalvitix.dev10.englishaudiobiblecev.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null)
			{
				broadcastManager.registerReceiver(ringtoneReceiver, filter);
			}
		}
		
		if (playlistReceiver == null)
		{
			IntentFilter filter = new IntentFilter(
					"com.dalvitix.dev10.englishaudiobiblecev.Audio39438.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.dalvitix.dev10.englishaudiobiblecev.Audio39438.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.dalvitix.dev10.englishaudiobiblecev.Audio39438.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.dalvitix.dev10.englishaudiobiblecev.Audio39438.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.dalvitix.dev10.englishaudiobiblecev.Audio39438.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null)
			{
				broadcastManager.registerReceiver(playlistReceiver, filter);
			}
		}
		
		// Before the service connects this shows the idle state (no_track, 0:00);
		// onServiceConnected then refreshes it again.
		refreshPlayerState();
	}
	
	/**
	 * For expandable playlists, refreshes ads and checks the manager's stored status: EXPANDED
	 * triggers a new expand, and SAVED reloads with a one-day maximum age.
	 */
	@Override
	protected void onRestart()
	{
		super.onRestart();
		
		if (playlistExpandable)
		{
			AdManager.refresh();
			
			PlaylistStatus status = Audio39438_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED)
			{
				expandPlaylist();
			}
			else if (status == PlaylistStatus.SAVED)
			{
				loadPlaylist(24 * 60 * 60 * 1000);
			}
		}
	}
	
	@Override
	protected void onResume()
	{
		super.onResume();
	}
	
	@Override
	protected void onUserLeaveHint()
	{
	}
	
	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}
	
	/**
	 * Saves the list position, player state and current track to preferences; retainingInstance is
	 * cleared here.
	 */
	@Override
	protected void onPause()
	{
		super.onPause();
		
		savePosition();
		
		retainingInstance = false;
	}
	
	@Override
	public final void refreshAds()
	{
		super.refreshAds();
		
		AdManager.loadBanner(this,
				(LinearLayout) findViewById(R.id.contentAdLayout));
	}
	
	/**
	 * Saves the playlist unless the manager is already saving or expanding, then cancels
	 * background work, unbinds and unregisters the receivers.
	 */
	@Override
	protected void onStop()
	{
		super.onStop();
		
		if (playlistExpandable)
		{
			if (!Audio39438_PlaylistManager.isSavingOrExpanding(this))
			{
				savePlaylist();
			}
		}
		
		if (cacheTask != null)
		{
			cacheTask.cancel(true);
			cacheTask = null;
		}
		
		if (serviceBound)
		{
			unbindService(playerConnection);
			serviceBound = false;
			// Allows the next onStart to bind again.
			bindRequested = false;
		}
		
		if (audioReceiver != null)
		{
			broadcastManager.unregisterReceiver(audioReceiver);
			audioReceiver = null;
		}
		
		if (ringtoneReceiver != null)
		{
			broadcastManager.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}
		
		if (playlistReceiver != null)
		{
			broadcastManager.unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}
		
		// With seekBar null, progressUpdater returns early, which ends its one-second loop while
		// the screen is stopped. Both views are looked up again on the next refresh.
		seekBar = null;
		titleView = null;
		
		stopRefreshAnimation();
	}
	
	/**
	 * Cancels any track info fetch and the blink timer before the superclass tears the activity
	 * down.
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
		if (blinkTimer != null)
		{
			blinkTimer.stop();
		}
		audioService = null;
		
		super.onDestroy();
	}
	
	/**
	 * Creates the adapter on first use or hands it the current playlist, then restores the saved
	 * scroll row from "listIndex".
	 */
	private void updateAdapter()
	{
		if (recyclerView == null) return;
		
		if (recyclerView.getAdapter() == null)
		{
			recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist,
					R.layout.audio_list_row_audio39438));
		}
		else
		{
			PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
			if (adapter != null)
			{
				adapter.setPlaylist(playlist);
			}
		}
		
		SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
		if (prefs != null)
		{
			int listIndex = prefs.getInt("listIndex", 0);
			if (layoutManager != null)
			{
				layoutManager.scrollToPosition(listIndex);
			}
		}
		
		if (playlist != null && audioService != null)
		{
			// Autoplay starts only when the service is stopped, or paused on another playlist.
			// Example: autoPlayTrack 3 with a stopped service plays track 3; if the service is
			// playing something else, nothing starts, but autoPlayTrack is still cleared.
			if (autoPlayTrack >= 0)
			{
				boolean isCurrentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped()
						|| (audioService.isPaused() && !isCurrentPlaylist))
				{
					playTrack(autoPlayTrack);
				}
				autoPlayTrack = -1;
			}
			else
			{
				// pendingAutoPlay is already false on this path, so returning early skips nothing.
				if (!pendingAutoPlay)
				{
					return;
				}
				boolean isCurrentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped()
						|| (audioService.isPaused() && !isCurrentPlaylist))
				{
					playTrack(0);
				}
			}
			
			pendingAutoPlay = false;
		}
	}
	
	@Override
	public final void onItemClick(int position)
	{
		// Negative positions, such as RecyclerView.NO_POSITION, are ignored.
		if (position < 0) return;
		
		playTrack(position);
		
		analyticsEventName();
		getString(R.string.Audio39438_activity_title);
		Analytics.logEvent("Audio", "Play", "Audio39438");
	}
	
	/**
	 * Moves the playlist cursor, then asks the service to play that index. Nothing happens when
	 * the adapter has no item at the index or the service is not connected.
	 */
	private void playTrack(int index)
	{
		if (playlist != null) playlist.setCurrentIndex(index);
		
		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		AudioItem audioItem = adapter == null ? null : (AudioItem) adapter.getItem(index);
		if (audioItem == null) return;
		
		if (audioService != null)
		{
			audioService.setPlaylist(playlist);
			audioService.retryCount = 0;
			audioService.setAutoPlay(false);
			
			Intent intent = new Intent(audioService.getPlayAction(), null, this,
					audioService.getClass());
			intent.putExtra("com.dalvitix.dev10.englishaudiobiblecev.extra.TRACK_INDEX", index);
			startService(intent);
			
			// Clearing titleView makes refreshPlayerState treat the title as stale and rewrite it
			// from the service's now-playing text.
			titleView = null;
			// When the binding was lost, the same play intent is reused to bind again;
			// onServiceConnected then refreshes the controls.
			if (!serviceBound)
			{
				bindRequested = true;
				bindService(intent, playerConnection, BIND_AUTO_CREATE);
			}
			else
			{
				refreshPlayerState();
			}
		}
	}
	
	/**
	 * Bundle keys for the state saved in onSaveInstanceState and read back in onCreate.
	 */
	private static final String STATE_TRACKINFO_ITEM = "GettingTrackInfo";
	private static final String STATE_TRACKINFO_TITLE = "TrackInfoTitle";
	private static final String STATE_TRACKINFO_ALBUM = "TrackInfoAlbum";
	private static final String STATE_TRACKINFO_ARTIST = "TrackInfoArtist";
	private static final String STATE_TRACKINFO_YEAR = "TrackInfoYear";
	private static final String STATE_TRACKINFO_SHOUTCAST = "TrackInfoShoutcast";
	private static final String STATE_TRACKINFO_DESCRIPTION = "TrackInfoDescription";
	private static final String STATE_TRACKINFO_SCROLL_Y = "TrackInfoScrollY";
	private static final String STATE_STATUS_TEXT = "StatusText";
	private static final String STATE_TRACKINFO_SHOWING = "ShowingTrackInfo";
	private static final String STATE_START_PROGRESS_WHEN_ACTION_MENU_READY = "StartProgressWhenActionReady";
	private static final String STATE_NEED_REFRESH_ACTION = "NeedRefreshAction";
	private static final String STATE_PLAYLIST_EXPANDABLE = "PlaylistIsExpandable";
	
	/**
	 * Set to true when a non-configuration instance is retained and cleared again in onPause.
	 */
	private boolean retainingInstance;
	
	int trackInfoScrollY;
	
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	
	AudioItem pendingItem;
	TrackInfoTask trackInfoTask;
	
	/**
	 * Uri whose track info fetch is recorded as failed; live-stream fetches are skipped for it.
	 * Volatile, so a value written on another thread is seen by the main thread.
	 */
	volatile String invalidTrackInfoUrl;
	
	/**
	 * False for a null uri, and also for the uri already recorded as failed.
	 */
	private boolean isNewInvalidUrl(String url)
	{
		return url != null && !url.equals(invalidTrackInfoUrl);
	}
	
	/**
	 * May be called from any thread. It clears the fetch state at once, then builds the dialog
	 * text on the handler's thread, which is the main thread because the handler was created there
	 * with the activity.
	 */
	void showTrackInfo(final AudioItem item, final StreamMetadata metadata)
	{
		trackInfoTask = null;
		pendingItem = null;
		
		if (handler != null)
		{
			handler.post(new Runnable()
			{
				@Override
				public void run()
				{
					removeDialog(GETTING_DESCRIPTION_DIALOG);
					
					StringBuilder buf;
					
					// The comparison with the shared empty instance is by identity, so only a real
					// metadata result fills in the listener figures.
					if (metadata != null && metadata != StreamMetadata.empty())
					{
						String lineSep = System.getProperty("line.separator");
						
						buf = new StringBuilder();
						
						// With a song title, the dialog title is the item title, a blank line,
						// then the song, for example "Station\n\nSong"; without one it is just the
						// item title.
						if (metadata.getSongTitle().length() > 0)
						{
							buf.append(item.title);
							buf.append(lineSep);
							buf.append(lineSep);
							buf.append(metadata.getSongTitle());
							trackInfoTitle = buf.toString();
						}
						else
						{
							trackInfoTitle = item.title;
						}
						
						buf = new StringBuilder();
						// A status of 0 reads as offline and any other value as online.
						buf.append(getString((metadata.status == 0 ? R.string.metadata_status_offline
								: R.string.metadata_status_online))).append(lineSep);
						buf.append(
								getString(R.string.metadata_current_listeners,
										metadata.currentListeners, metadata.uniqueListeners)).append(lineSep);
						buf.append(getString(R.string.metadata_peak_listeners, metadata.peakListeners))
								.append(lineSep);
						buf.append(getString(R.string.metadata_max_listeners, metadata.maxListeners))
								.append(lineSep);
						buf.append(getString(R.string.metadata_bitrate, metadata.bitrate));
						trackInfoShoutcast = buf.toString();
					}
					else
					{
						trackInfoTitle = item.title;
						trackInfoShoutcast = "";
					}
					
					// Artist, album and year are blanked, so onPrepareDialog hides those sections
					// for this dialog.
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = item.description;
					
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(DESCRIPTION_DIALOG);
					
					// Analytics records whether the item's uri is one already noted as failed.
					if (isNewInvalidUrl(item.uri))
					{
						Analytics.logDetail(getActivityType(), "Show Track Info", "Valid 7.html");
					}
					else
					{
						Analytics.logDetail(getActivityType(), "Show Track Info", "Invalid 7.html");
					}
				}
			});
		}
	}
	
	private static final int DESCRIPTION_DIALOG = 2;
	private static final int GETTING_DESCRIPTION_DIALOG = 3;
	
	boolean showingTrackInfo;
	
	/**
	 * Builds the two managed dialogs. The description dialog keeps its inflated view in
	 * trackInfoView for onPrepareDialog; closing it either way clears showingTrackInfo.
	 */
	@Override
	protected Dialog onCreateDialog(int id)
	{
		Dialog dialog;
		switch (id)
		{
			case DESCRIPTION_DIALOG:
				trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info,
						null);
				dialog = new android.support.v7.app.AlertDialog.Builder(this)
						.setTitle(R.string.track_info_dialog_title).setView(trackInfoView)
						.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
						{
							@Override
							public void onClick(DialogInterface dialog, int which)
							{
								showingTrackInfo = false;
							}
						}).setOnCancelListener(new DialogInterface.OnCancelListener()
						{
							@Override
							public void onCancel(DialogInterface dialog)
							{
								showingTrackInfo = false;
							}
						}).create();
				break;
			case GETTING_DESCRIPTION_DIALOG:
				ProgressDialog progressDialog = new ProgressDialog(this);
				dialog = progressDialog;
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				// Cancelling the spinner stops the fetch and removes the dialog, so a later show
				// creates it fresh and starts a new fetch.
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
				{
					@Override
					public void onCancel(DialogInterface dialog)
					{
						if (trackInfoTask != null)
						{
							trackInfoTask.cancel(true);
							trackInfoTask = null;
							pendingItem = null;
							removeDialog(GETTING_DESCRIPTION_DIALOG);
						}
					}
				});
				break;
			default:
				dialog = super.onCreateDialog(id);
				break;
		}
		return dialog;
	}
	
	private View trackInfoView;
	
	/**
	 * Called on every showDialog. For the description dialog it fills each section and hides any
	 * whose text is empty; for the progress dialog it starts the fetch for pendingItem.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog)
	{
		super.onPrepareDialog(id, dialog);
		
		if (id == DESCRIPTION_DIALOG)
		{
			// A dialog restored without active track info, or before its view exists, is left as
			// it is.
			if (!showingTrackInfo || trackInfoView == null) return;
			
			TextView textView;
			View headingView;
			View lineView;
			
			TextView titleView = (TextView) trackInfoView.findViewById(R.id.title_text);
			if (titleView != null)
			{
				if (trackInfoTitle != null && trackInfoTitle.length() > 0)
				{
					titleView.setText(trackInfoTitle);
				}
				else
				{
					titleView.setText(getString(R.string.track_has_no_title));
				}
			}
			
			headingView = trackInfoView.findViewById(R.id.artist_heading);
			lineView = trackInfoView.findViewById(R.id.artist_line);
			textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
			if (trackInfoArtist != null && trackInfoArtist.length() > 0)
			{
				if (headingView != null) headingView.setVisibility(View.VISIBLE);
				if (lineView != null) lineView.setVisibility(View.VISIBLE);
				if (textView != null)
				{
					textView.setText(trackInfoArtist);
					textView.setVisibility(View.VISIBLE);
				}
			}
			else
			{
				if (headingView != null) headingView.setVisibility(View.GONE);
				if (lineView != null) lineView.setVisibility(View.GONE);
				if (textView != null) textView.setVisibility(View.GONE);
			}
			
			headingView = trackInfoView.findViewById(R.id.album_heading);
			lineView = trackInfoView.findViewById(R.id.album_line);
			textView = (TextView) trackInfoView.findViewById(R.id.album_text);
			if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
			{
				if (headingView != null) headingView.setVisibility(View.VISIBLE);
				if (lineView != null) lineView.setVisibility(View.VISIBLE);
				if (textView != null)
				{
					textView.setText(trackInfoAlbum);
					textView.setVisibility(View.VISIBLE);
				}
			}
			else
			{
				if (headingView != null) headingView.setVisibility(View.GONE);
				if (lineView != null) lineView.setVisibility(View.GONE);
				if (textView != null) textView.setVisibility(View.GONE);
			}
			
			headingView = trackInfoView.findViewById(R.id.year_heading);
			lineView = trackInfoView.findViewById(R.id.year_line);
			textView = (TextView) trackInfoView.findViewById(R.id.year_text);
			if (trackInfoYear != null && trackInfoYear.length() > 0)
			{
				if (headingView != null) headingView.setVisibility(View.VISIBLE);
				if (lineView != null) lineView.setVisibility(View.VISIBLE);
				if (textView != null)
				{
					textView.setText(trackInfoYear);
					textView.setVisibility(View.VISIBLE);
				}
			}
			else
			{
				if (headingView != null) headingView.setVisibility(View.GONE);
				if (lineView != null) lineView.setVisibility(View.GONE);
				if (textView != null) textView.setVisibility(View.GONE);
			}
			
			headingView = trackInfoView.findViewById(R.id.shoutcast_heading);
			lineView = trackInfoView.findViewById(R.id.shoutcast_line);
			textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
			if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
			{
				if (headingView != null) headingView.setVisibility(View.VISIBLE);
				if (lineView != null) lineView.setVisibility(View.VISIBLE);
				if (textView != null)
				{
					textView.setText(trackInfoShoutcast);
					textView.setVisibility(View.VISIBLE);
				}
			}
			else
			{
				if (headingView != null) headingView.setVisibility(View.GONE);
				if (lineView != null) lineView.setVisibility(View.GONE);
				if (textView != null) textView.setVisibility(View.GONE);
			}
			
			headingView = trackInfoView.findViewById(R.id.description_heading);
			lineView = trackInfoView.findViewById(R.id.description_line);
			textView = (TextView) trackInfoView.findViewById(R.id.description_text);
			if (trackInfoDescription != null && trackInfoDescription.length() > 0)
			{
				if (headingView != null) headingView.setVisibility(View.VISIBLE);
				if (lineView != null) lineView.setVisibility(View.VISIBLE);
				if (textView != null)
				{
					textView.setText(trackInfoDescription);
					textView.setVisibility(View.VISIBLE);
					
					final ScrollView scrollView = (ScrollView) trackInfoView
							.findViewById(R.id.scrollview);
					if (scrollView != null)
					{
						// The scroll is posted so it runs after the text has been laid out;
						// scrolling earlier would have no height to scroll within.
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
				if (headingView != null) headingView.setVisibility(View.GONE);
				if (lineView != null) lineView.setVisibility(View.GONE);
				if (textView != null) textView.setVisibility(View.GONE);
			}
		}
		else if (id == GETTING_DESCRIPTION_DIALOG)
		{
			final AudioItem item = pendingItem;
			if (item != null)
			{
				// Live streams fetch stream metadata unless their uri is recorded as failed, in
				// which case the dialog opens at once with empty metadata.
				if (item.type.isLiveStream())
				{
					if (isNewInvalidUrl(item.uri))
					{
						pendingItem = item;
						
						MediaLoader metadataLoader = new MediaLoader(new Audio39438ResultListener(this, item));
						trackInfoTask = metadataLoader;
						metadataLoader.execute(new String[] { item.uri });
						return;
					}
					
					showTrackInfo(item, StreamMetadata.empty());
					return;
				}
				
				pendingItem = item;
				
				MetadataCallback listener = new Audio39438MetadataCallback(this, item);
				
				// Asset tracks are opened from the APK assets under the playlist folder: folder
				// "audio" and uri "a.mp3" give "audio/a.mp3", while an empty or null folder uses
				// the uri alone.
				if (item.isAsset())
				{
					AssetTrackInfoTask assetTask = new AssetTrackInfoTask(listener);
					trackInfoTask = assetTask;
					try
					{
						String descriptionUrl = item.uri;
						String folder = playlist != null ? playlist.folder : null;
						String assetPath = folder != null && !"".equals(folder) ? folder + "/"
								+ descriptionUrl : descriptionUrl;
						assetTask.execute(new AssetFileDescriptor[] { getAssets().openFd(assetPath) });
						return;
					}
					catch (IOException ex)
					{
						ex.printStackTrace();
						trackInfoTask = null;
						pendingItem = null;
						if (handler != null)
						{
							handler.post(new Audio39438ErrorRunnable(this, item));
						}
						return;
					}
				}
				
				// Any other item has its metadata fetched remotely from its uri.
				RemoteMetadataTask remoteTask = new RemoteMetadataTask(listener);
				trackInfoTask = remoteTask;
				remoteTask.execute(new String[] { item.uri });
				return;
			}
			
			// Reached only when no pending item survived; the dialog is closed with a toast so
			// the spinner does not stay up.
			if (handler != null)
			{
				handler.post(new Audio39438ToastRunnable(this));
			}
			Analytics.logDetail("Audio", "Show Track Info", "Error (AudioItem null)");
		}
	}
	
	/**
	 * The scroll offset is read from the live view only while the dialog is showing; otherwise it
	 * is not written at all, and onCreate reads 0.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
		
		if (pendingItem != null)
		{
			outState.putParcelable(STATE_TRACKINFO_ITEM, pendingItem);
		}
		
		outState.putString("LastBad7Html", invalidTrackInfoUrl);
		
		outState.putBoolean(STATE_TRACKINFO_SHOWING, showingTrackInfo);
		
		if (showingTrackInfo && trackInfoView != null)
		{
			View scroll = trackInfoView.findViewById(R.id.scrollview);
			if (scroll != null)
			{
				trackInfoScrollY = scroll.getScrollY();
				outState.putInt(STATE_TRACKINFO_SCROLL_Y, trackInfoScrollY);
			}
		}
		
		outState.putString(STATE_TRACKINFO_TITLE, trackInfoTitle);
		outState.putString(STATE_TRACKINFO_ALBUM, trackInfoAlbum);
		outState.putString(STATE_TRACKINFO_ARTIST, trackInfoArtist);
		outState.putString(STATE_TRACKINFO_YEAR, trackInfoYear);
		outState.putString(STATE_TRACKINFO_SHOUTCAST, trackInfoShoutcast);
		outState.putString(STATE_TRACKINFO_DESCRIPTION, trackInfoDescription);
		
		outState.putBoolean(STATE_START_PROGRESS_WHEN_ACTION_MENU_READY,
				startProgressWhenReady);
		outState.putBoolean(STATE_NEED_REFRESH_ACTION, needRefreshAction);
		outState.putBoolean(STATE_PLAYLIST_EXPANDABLE, playlistExpandable);
		
		outState.putString(STATE_STATUS_TEXT, statusText);
	}
	
	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState)
	{
		super.onRestoreInstanceState(savedInstanceState);
	}
	
	@Override
	public Object onRetainCustomNonConfigurationInstance()
	{
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}
	
	/**
	 * Asks the playlist manager to read "Audio39438_playlist.json"; the result arrives as a
	 * PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast.
	 */
	private void loadPlaylist(long maxAgeMillis)
	{
		Intent intent = new Intent("com.dalvitix.dev10.englishaudiobiblecev.Audio39438.PlaylistManager.action.LOAD", null, this,
				Audio39438_PlaylistManager.class);
		intent.putExtra("com.dalvitix.dev10.englishaudiobiblecev.PlaylistManager.extra.FILENAME",
				"Audio39438_playlist.json");
		intent.putExtra("com.dalvitix.dev10.englishaudiobiblecev.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
		startService(intent);
	}
	
	/**
	 * The playlist is placed in the manager's static slot before the save intent is sent.
	 */
	private void savePlaylist()
	{
		Intent intent = new Intent("com.dalvitix.dev10.englishaudiobiblecev.Audio39438.PlaylistManager.action.SAVE", null, this,
				Audio39438_PlaylistManager.class);
		intent.putExtra("com.dalvitix.dev10.englishaudiobiblecev.PlaylistManager.extra.FILENAME",
				"Audio39438_playlist.json");
		Audio39438_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}
	
	/**
	 * Hands the manager an empty playlist carrying the path and saved modes, together with the
	 * resource array ids to expand into it; SAVE_AFTER_EXPANDING makes it save the result as well.
	 * The application context is used for the intent.
	 */
	private void expandPlaylist()
	{
		Intent intent = new Intent("com.dalvitix.dev10.englishaudiobiblecev.Audio39438.PlaylistManager.action.EXPAND", null,
				getApplicationContext(), Audio39438_PlaylistManager.class);
		
		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
		builder.path = "Audio39438/playlist_341947_214224_39438";
		builder.loadMode = Playlist.LoadMode.AUTOMATIC;
		builder.shuffleMode = getSavedShuffleMode();
		builder.repeatMode = getSavedRepeatMode();
		builder.ownerClassName = getClass().getName();
		
		Audio39438_PlaylistManager.setCurrentPlaylist(builder.build());
		intent.putExtra("com.dalvitix.dev10.englishaudiobiblecev.PlaylistManager.extra.FILES_RES_ID",
				R.array.Audio39438_track_files);
		intent.putExtra("com.dalvitix.dev10.englishaudiobiblecev.PlaylistManager.extra.TITLES_RES_ID",
				R.array.Audio39438_track_titles);
		intent.putExtra("com.dalvitix.dev10.englishaudiobiblecev.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
				R.array.Audio39438_track_descriptions);
		intent.putExtra("com.dalvitix.dev10.englishaudiobiblecev.PlaylistManager.extra.TRACK_TYPES_RES_ID",
				R.array.Audio39438_track_types);
		intent.putExtra("com.dalvitix.dev10.englishaudiobiblecev.PlaylistManager.extra.FILENAME",
				"Audio39438_playlist.json");
		
		intent.putExtra("com.dalvitix.dev10.englishaudiobiblecev.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		
		startService(intent);
		
		startRefreshAnimation();
	}
	
	/**
	 * Saves the first fully visible row (-1 becomes 0) and, when there is a playlist, its player
	 * state and current index.
	 */
	private void savePosition()
	{
		if (layoutManager == null) return;
		
		int position = layoutManager.findFirstCompletelyVisibleItemPosition();
		if (position == -1) position = 0;
		
		SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				editor.putInt("listIndex", position);
				if (playlist != null)
				{
					editor.putString("playerState", playlist.playerState.name());
					editor.putInt("currentTrack", playlist.getCurrentIndex());
				}
				editor.commit();
			}
		}
	}
	
	/**
	 * True whenever the service holds this playlist, whether or not it is actually playing.
	 */
	private boolean isCurrentPlaylistPlaying()
	{
		return audioService != null
				&& (playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()));
	}
	
	/**
	 * The share item is pinned to the action bar or removed; the refresh item is kept only while
	 * needRefreshAction is set, and a deferred refresh animation is started here.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);
		
		MenuItem shareIcon;
		
		if (shareInMenu)
		{
			shareIcon = menu.findItem(R.id.share);
			if (shareIcon != null)
			{
				shareIcon.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (shareIcon != null)
				{
					shareIcon.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareIcon.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}
		else
		{
			menu.removeItem(R.id.share);
		}
		
		if (needRefreshAction)
		{
			refreshItem = menu.findItem(R.id.refresh);
			if (startProgressWhenReady)
			{
				startRefreshAnimation();
			}
		}
		else
		{
			refreshItem = null;
			menu.removeItem(R.id.refresh);
		}
		
		return super.createOptionsMenu(inflater, menu);
	}
	
	/**
	 * Checks the submenu entries that match the saved shuffle and repeat modes each time the menu
	 * opens.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		MenuItem shuffleMode = menu.findItem(R.id.shuffle_mode);
		if (shuffleMode != null)
		{
			SubMenu submenu = shuffleMode.getSubMenu();
			if (submenu != null)
			{
				Playlist.ShuffleMode mode = getSavedShuffleMode();
				MenuItem item = submenu.findItem(mode == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off
						: R.id.shuffle_mode_on);
				if (item != null) item.setChecked(true);
			}
		}
		
		MenuItem repeatMode = menu.findItem(R.id.repeat_mode);
		if (repeatMode != null)
		{
			SubMenu submenu = repeatMode.getSubMenu();
			if (submenu != null)
			{
				int id;
				Playlist.RepeatMode mode = getSavedRepeatMode();
				switch (mode)
				{
					case ONE_TRACK:
						id = R.id.repeat_mode_single;
						break;
					case ALL_TRACKS:
						id = R.id.repeat_mode_all;
						break;
					default:
						id = R.id.repeat_mode_off;
						break;
				}
				MenuItem item = submenu.findItem(id);
				if (item != null) item.setChecked(true);
			}
		}
		
		return super.onPrepareOptionsMenu(menu);
	}
	
	/**
	 * The shuffle entries leave processed false, so they are also passed to the superclass; the
	 * repeat entries count as handled only when a playlist exists.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		boolean processed = false;
		
		switch (item.getItemId())
		{
			case R.id.goto_current_track:
				if (isCurrentPlaylistPlaying() && audioService.getPlaylist().getCurrentIndex() != -1)
				{
					layoutManager.scrollToPosition(audioService.getPlaylist().getCurrentIndex());
				}
				else
				{
					Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				}
				processed = true;
				break;
			case R.id.refresh:
				savePosition();
				expandPlaylist();
				
				analyticsEventName();
				getString(R.string.Audio39438_activity_title);
				Analytics.logEvent("Audio", "Refresh", "Audio39438");
				Analytics.logDetail("Audio", "Refresh", null);
				
				processed = true;
				break;
			case R.id.shuffle_mode_on:
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				break;
			case R.id.shuffle_mode_off:
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				break;
			case R.id.repeat_mode_off:
				if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					processed = true;
				}
				break;
			case R.id.repeat_mode_single:
				if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					processed = true;
				}
				break;
			case R.id.repeat_mode_all:
				if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					processed = true;
				}
				break;
			// Prefers "listening to" the service's now-playing text plus a shareable uri; without
			// a service track it describes the playlist's current item. Example: "Track A" with a
			// shareable uri gives the listening_to text followed by a space and the uri.
			case R.id.share:
				String message = "";
				String title;
				if (audioService != null && audioService.hasTrack())
				{
					title = audioService.getNowPlayingText();
					if (title != null && title.length() > 0
							&& !title.equals(getString(R.string.no_track)))
					{
						message = getString(R.string.listening_to, title);
					}
					
					AudioItem item2 = audioService.getCurrentItem();
					if (item2 != null && item2.hasShareableUri())
					{
						if (message.length() > 0) message += " ";
						message += item2.uri;
					}
				}
				else if (playlist != null)
				{
					if (playlist.getCurrentIndex() != -1)
					{
						message = describeTrack(playlist.getCurrentItem());
					}
				}
				// With no message, a label looked up from lastTrackIndex is used instead.
				if (message.length() == 0)
				{
					message = getString(R.string.listening_to,
							PlaybackLabels.getLabel(this, lastTrackIndex));
				}
				Intent share = new Intent(Intent.ACTION_SEND);
				share.setType("text/plain");
				share.putExtra(Intent.EXTRA_TEXT, message);
				startActivity(share);
				processed = true;
				break;
			case R.id.stop:
				if (audioService != null)
				{
					startService(new Intent(audioService.getStopAction(), null, this,
							audioService.getClass()));
				}
				processed = true;
				break;
			default:
				break;
		}
		return processed ? processed : super.onOptionsItemSelected(item);
	}
	
	/**
	 * Each entry's item id is the row position, so onContextItemSelected recovers the row from
	 * getItemId. Group ids are 6 track info, 1 ringtone, 2 notification, 3 alarm and 4 share.
	 */
	@Override
	public final void onCreateItemContextMenu(ContextMenu menu, int position)
	{
		if (playlist == null) return;
		
		if (!playlist.isValidIndex(position)) return;
		
		AudioItem item = playlist.getItem(position);
		if (item != null)
		{
			menu.setHeaderTitle(item.title);
			menu.add(6, position, 0, R.string.audio_context_menu_track_info);
		}
		else
		{
			menu.setHeaderTitle(R.string.audio_context_menu_title);
		}
		
		if (ringtoneAllowed)
		{
			if (hasTelephony())
			{
				menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
			}
		}
		if (notificationSoundAllowed)
		{
			menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
		}
		if (alarmSoundAllowed)
		{
			menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
		}
		
		if (shareAllowed)
		{
			menu.add(4, position, 0, R.string.audio_context_menu_share);
		}
	}
	
	/**
	 * Dispatches on the group id, with the row position taken from the item id; an id of -1 goes
	 * straight to the superclass.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		int index = item.getItemId();
		if (index == -1) return super.onContextItemSelected(item);
		
		AudioItem audioItem;
		Intent intent;
		String shareMessage;
		int groupId = item.getGroupId();
		
		switch (groupId)
		{
			case 11:
				if (playlist != null)
				{
					audioItem = playlist.getItem(index);
					if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream())
					{
						// Two separate request codes from IdGenerator keep the play and reload
						// PendingIntents apart, since PendingIntent.getService returns an existing
						// intent when the request code and intent match.
						int requestId = IdGenerator.next();
						
						Playlist currentPlaylist = playlist;
						String title = audioItem.title;
						
						Intent startIntent = new Intent("com.dalvitix.dev10.englishaudiobiblecev.audio.action.PLAY", null, this,
								AudioService.class);
						startIntent.putExtra("com.dalvitix.dev10.englishaudiobiblecev.extra.TRACK_INDEX", index);
						startIntent.putExtra("com.dalvitix.dev10.englishaudiobiblecev.extra.PLAYER_TYPE", 0);
						if (currentPlaylist != null)
						{
							startIntent.putExtra("com.dalvitix.dev10.englishaudiobiblecev.extra.PLAYLIST_ID",
									currentPlaylist.id);
						}
						startIntent.putExtra("com.dalvitix.dev10.englishaudiobiblecev.extra.PLAYLIST_MANAGER_PREFIX",
								Audio39438_PlaylistManager.getPrefix());
						if (title != null && !title.isEmpty())
						{
							startIntent.putExtra("com.dalvitix.dev10.englishaudiobiblecev.extra.TITLE", title);
						}
						
						Intent playlistLoadIntent = Audio39438_PlaylistManager.createLoadIntent(this,
								"Audio39438_playlist.json");
						startIntent.putExtra("com.dalvitix.dev10.englishaudiobiblecev.extra.PLAYLIST_LOAD_INTENT",
								PendingIntent.getService(this, IdGenerator.next(),
										playlistLoadIntent, 0));
						
						PendingIntent intentAfterDownloading = PendingIntent.getService(this,
								requestId, startIntent, 0);
						if (intentAfterDownloading != null)
						{
							// With the cache service bound, the download is queued directly;
							// otherwise a DOWNLOAD intent starts the service with the same
							// PendingIntent to run after the download.
							if (cacheService != null)
							{
								cacheService.downloadFile(audioItem.uri, false, true,
										intentAfterDownloading);
							}
							else
							{
								intent = new Intent("com.dalvitix.dev10.englishaudiobiblecev.AudioCache.action.DOWNLOAD", null,
										getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.dalvitix.dev10.englishaudiobiblecev.extra.FROM_URI", audioItem.uri);
								intent.putExtra("com.dalvitix.dev10.englishaudiobiblecev.extra.AUTOPLAY", true);
								intent.putExtra(
										"com.dalvitix.dev10.englishaudiobiblecev.extra.AUTOPLAY_INTENT",
										intentAfterDownloading);
								startService(intent);
							}
							
							analyticsEventName();
							getString(R.string.Audio39438_activity_title);
							Analytics.logEvent("Audio", "Play", "Audio39438");
						}
						else
						{
							Toast.makeText(this, R.string.error_unable_to_start_audio_service,
									Toast.LENGTH_LONG).show();
						}
					}
				}
				break;
			case 6:
				if (playlist != null)
				{
					audioItem = playlist.getItem(index);
					if (audioItem != null)
					{
						audioItem.type.isLiveStream();
						// The dialog's onPrepareDialog starts the fetch for this pending item.
						pendingItem = audioItem;
						showDialog(GETTING_DESCRIPTION_DIALOG);
					}
				}
				break;
			default:
				switch (groupId)
				{
					case 1:
						// Write-settings access is asked for first; when it is already granted,
						// the storage permission step follows.
						if (ringtoneAllowed)
						{
							if (!canWriteSettings())
							{
								requestWriteSettingsPermission(1, index);
							}
							else
							{
								requestStoragePermission(1, index);
							}
						}
						break;
					case 2:
						if (notificationSoundAllowed)
						{
							if (!canWriteSettings())
							{
								requestWriteSettingsPermission(2, index);
							}
							else
							{
								requestStoragePermission(2, index);
							}
						}
						break;
					case 3:
						if (alarmSoundAllowed)
						{
							if (!canWriteSettings())
							{
								requestWriteSettingsPermission(3, index);
							}
							else
							{
								requestStoragePermission(3, index);
							}
						}
						break;
					case 16:
						// Pause applies only when the row is the service's current track on this
						// playlist.
						if (audioService != null && playlist != null)
						{
							if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index))
							{
								audioService.retryCount = 0;
								audioService.setAutoPlay(false);
								intent = new Intent(audioService.getPauseAction(), null, this,
										audioService.getClass());
								startService(intent);
							}
						}
						break;
					case 17:
						if (audioService != null && playlist != null)
						{
							if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index))
							{
								audioService.retryCount = 0;
								audioService.setAutoPlay(false);
								intent = new Intent(audioService.getStopAction(), null, this,
										audioService.getClass());
								startService(intent);
							}
						}
						break;
					case 14:
						playTrack(index);
						
						analyticsEventName();
						getString(R.string.Audio39438_activity_title);
						Analytics.logEvent("Audio", "Play", "Audio39438");
						break;
					case 15:
						playTrack(index);
						
						analyticsEventName();
						getString(R.string.Audio39438_activity_title);
						Analytics.logEvent("Audio", "Play", "Audio39438");
						break;
					case 4:
						if (shareAllowed)
						{
							if (playlist != null)
							{
								audioItem = playlist.getItem(index);
								if (audioItem != null)
								{
									shareMessage = describeTrack(audioItem);
									if (shareMessage.length() == 0)
									{
										shareMessage = getString(R.string.listening_to,
												PlaybackLabels.getLabel(this, lastTrackIndex));
									}
									intent = new Intent(Intent.ACTION_SEND);
									intent.setType("text/plain");
									intent.putExtra(Intent.EXTRA_TEXT, shareMessage);
								}
								else
								{
									intent = null;
									Toast.makeText(
											this,
											R.string.error_could_not_get_selected_item,
											Toast.LENGTH_LONG).show();
								}
							}
							else
							{
								intent = null;
								Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG)
										.show();
							}
							
							if (intent != null)
							{
								startActivity(intent);
							}
						}
						break;
					case 18:
						// Rewinds the playing track to 0 and resets its saved progress; for other
						// rows only the saved progress is reset. The list redraws only if
						// something was reset.
						if (audioService != null && playlist != null)
						{
							boolean cacheReset = false;
							if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index))
							{
								audioService.retryCount = 0;
								audioService.setAutoPlay(false);
								audioService.seekTo(0);
								if (cacheService != null)
								{
									cacheService.setProgress(playlist.getUri(index), 0);
								}
								cacheReset = true;
							}
							else if (cacheService != null)
							{
								cacheService.setProgress(playlist.getUri(index), 0);
								cacheReset = true;
							}
							if (cacheReset)
							{
								RecyclerView.Adapter adapter = recyclerView.getAdapter();
								if (adapter != null)
								{
									adapter.notifyDataSetChanged();
								}
							}
						}
						break;
					case 12:
						// Download without autoplay; live streams and non-downloadable items are
						// ignored.
						if (playlist != null)
						{
							audioItem = playlist.getItem(index);
							if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream())
							{
								if (cacheService != null)
								{
									cacheService.downloadFile(audioItem.uri);
								}
								else
								{
									intent = new Intent("com.dalvitix.dev10.englishaudiobiblecev.AudioCache.action.DOWNLOAD", null,
											getApplicationContext(), AudioCacheService.class);
									intent.putExtra("com.dalvitix.dev10.englishaudiobiblecev.extra.FROM_URI", audioItem.uri);
									intent.putExtra("com.dalvitix.dev10.englishaudiobiblecev.extra.AUTOPLAY", false);
									startService(intent);
								}
							}
						}
						break;
					case 13:
						if (playlist != null && cacheService != null)
						{
							audioItem = playlist.getItem(index);
							if (audioItem != null)
							{
								cacheService.cancelDownload(audioItem.uri);
							}
						}
						break;
					case 19:
						if (playlist != null)
						{
							audioItem = playlist.getItem(index);
							if (audioItem != null)
							{
								if (cacheService != null)
								{
									cacheService.deleteFile(audioItem.uri);
								}
								else
								{
									intent = new Intent("com.dalvitix.dev10.englishaudiobiblecev.AudioCache.action.DELETE", null,
											getApplicationContext(), AudioCacheService.class);
									intent.putExtra("com.dalvitix.dev10.englishaudiobiblecev.extra.FROM_URI", audioItem.uri);
									startService(intent);
								}
							}
						}
						break;
					default:
						return super.onContextItemSelected(item);
				}
				break;
		}
		
		return true;
	}
	
	/**
	 * The request code is the sound type, so onRequestPermissionsResult maps codes 1, 2 and 3 back
	 * to the right sound. When the permission is already held, the sound is set at once and the
	 * pending ids are cleared.
	 */
	private void requestStoragePermission(int type, int position)
	{
		pendingGroupId = type;
		pendingItemId = position;
		
		if (ContextCompat.checkSelfPermission(this,
				Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
		{
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
					Manifest.permission.WRITE_EXTERNAL_STORAGE))
			{
				// The rationale dialog reuses pendingGroupId as the request code; declining or
				// cancelling clears both pending ids.
				showPermissionDialog(getString(R.string.file_save_permission_request),
						new DialogInterface.OnClickListener()
						{
							@Override
							public void onClick(DialogInterface dialog, int which)
							{
								switch (which)
								{
									case Dialog.BUTTON_POSITIVE:
										
										ActivityCompat.requestPermissions(Audio39438.this,
												new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
												pendingGroupId);
										break;
									case Dialog.BUTTON_NEGATIVE:
										pendingGroupId = -1;
										pendingItemId = -1;
										break;
									default:
										pendingGroupId = -1;
										pendingItemId = -1;
										break;
								}
							}
						}, new DialogInterface.OnCancelListener()
						{
							@Override
							public void onCancel(DialogInterface dialog)
							{
								pendingGroupId = -1;
								pendingItemId = -1;
							}
						});
			}
			else
			{
				ActivityCompat.requestPermissions(Audio39438.this,
						new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, type);
			}
		}
		else
		{
			switch (type)
			{
				case 1:
					setAsSound(position, RingtoneManager.TYPE_RINGTONE);
					break;
				case 2:
					setAsSound(position, RingtoneManager.TYPE_NOTIFICATION);
					break;
				case 3:
					setAsSound(position, RingtoneManager.TYPE_ALARM);
					break;
				default:
					break;
			}
			pendingGroupId = -1;
			pendingItemId = -1;
		}
	}
	
	private void showPermissionDialog(String message, DialogInterface.OnClickListener listener,
			DialogInterface.OnCancelListener cancelListener)
	{
		new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener)
				.setOnCancelListener(cancelListener).create().show();
	}
	
	/**
	 * Uses the position stored before the request; the pending ids are cleared whatever the
	 * result.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions,
			int[] grantResults)
	{
		switch (requestCode)
		{
			case 1:
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					setAsSound(pendingItemId, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			case 2:
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					setAsSound(pendingItemId, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			case 3:
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					setAsSound(pendingItemId, RingtoneManager.TYPE_ALARM);
				}
				break;
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}
		
		pendingGroupId = -1;
		pendingItemId = -1;
	}
	
	/**
	 * Sends the user to the system write-settings screen for this package with request code 50;
	 * onActivityResult continues from there.
	 */
	private void requestWriteSettingsPermission(int type, int position)
	{
		pendingGroupId = type;
		pendingItemId = position;
		
		showPermissionDialog(getString(R.string.write_settings_permission_request),
				new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						switch (which)
						{
							case Dialog.BUTTON_POSITIVE:
								
								Intent intent = new Intent(
										Settings.ACTION_MANAGE_WRITE_SETTINGS);
								intent.setData(Uri
										.parse("package:com.dalvitix.dev10.englishaudiobiblecev"));
								startActivityForResult(intent, 50);
								break;
							case Dialog.BUTTON_NEGATIVE:
								pendingGroupId = -1;
								pendingItemId = -1;
								break;
							default:
								pendingGroupId = -1;
								pendingItemId = -1;
								break;
						}
					}
				}, new DialogInterface.OnCancelListener()
				{
					@Override
					public void onCancel(DialogInterface dialog)
					{
						pendingGroupId = -1;
						pendingItemId = -1;
					}
				});
	}
	
	private boolean canWriteSettings()
	{
		// Settings.System.canWrite exists from API 23; earlier versions grant the permission at
		// install time, so true is returned.
		if (Build.VERSION.SDK_INT >= 23)
		{
			return Settings.System.canWrite(this);
		}
		else
		{
			return true;
		}
	}
	
	/**
	 * Back from the settings screen: if access is now granted and a request is pending, it goes on
	 * to the storage permission step; otherwise the pending request is dropped.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		if (requestCode == 50)
		{
			if (canWriteSettings())
			{
				if (pendingGroupId != -1 && pendingItemId != -1)
				{
					requestStoragePermission(pendingGroupId, pendingItemId);
				}
			}
			else
			{
				pendingGroupId = -1;
				pendingItemId = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}
	
	/**
	 * A missing TelephonyManager counts as having telephony; only PHONE_TYPE_NONE counts as no
	 * phone.
	 */
	private boolean hasTelephony()
	{
		TelephonyManager tm = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
		return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}
	
	/**
	 * Needs mounted external storage, a playlist and a valid row. Live streams are refused, and so
	 * are ringtones on devices without telephony; otherwise SetRingtoneService does the work with
	 * the item, the folder and the sound type.
	 */
	private void setAsSound(int position, int type)
	{
		String state = Environment.getExternalStorageState();
		if (Environment.MEDIA_MOUNTED.equals(state))
		{
			if (playlist != null)
			{
				AudioItem item = playlist.isValidIndex(position) ? playlist.getItem(position) : null;
				
				if (item != null)
				{
					if (item.type.isLiveStream())
					{
						Toast.makeText(
								this,
								getString(R.string.unable_to_set_live_stream,
										soundTypeName(type)), Toast.LENGTH_LONG).show();
					}
					else if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE)
					{
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
								Toast.LENGTH_LONG).show();
					}
					else
					{
						Intent intent = new Intent(this, SetRingtoneService.class);
						intent.putExtra("com.dalvitix.dev10.englishaudiobiblecev.SetRingtoneService.AUDIO_ITEM", item);
						intent.putExtra("com.dalvitix.dev10.englishaudiobiblecev.SetRingtoneService.AUDIO_FOLDER",
								playlist.folder);
						intent.putExtra("com.dalvitix.dev10.englishaudiobiblecev.SetRingtoneService.RINGTONE_TYPE", type);
						startService(intent);
					}
				}
				else
				{
					Toast.makeText(this, R.string.error_could_not_get_selected_item,
							Toast.LENGTH_LONG).show();
				}
			}
			else
			{
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		}
		else
		{
			Toast.makeText(
					this,
					getString(R.string.unable_to_set_no_external_storage,
							soundTypeName(type)), Toast.LENGTH_LONG).show();
		}
	}
	
	/**
	 * Throws IllegalArgumentException for any type other than the three RingtoneManager sound
	 * types.
	 */
	private String soundTypeName(int type)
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
	 * Formats "title (album, artist, year)", leaving out empty parts, then adds the uri when it is
	 * shareable. Example: title "T", album "A", year "Y" and no artist give "T (A, Y)". Without a
	 * title, the uri alone is used, and the result is always wrapped in the listening_to string.
	 */
	private String describeTrack(AudioItem item)
	{
		String info = "";
		if (item != null)
		{
			String trackInfo = item.title;
			if (trackInfo != null && trackInfo.length() > 0)
			{
				String album = item.album;
				String artist = item.artist;
				String year = item.year;
				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasYear = year != null && year.length() > 0;
				
				if (hasAlbum || hasArtist || hasYear)
				{
					trackInfo += " (";
					if (hasAlbum)
					{
						trackInfo += album;
						if (hasArtist)
						{
							trackInfo += ", " + artist;
							if (hasYear)
							{
								trackInfo += ", " + year;
							}
						}
						else
						{
							if (hasYear)
							{
								trackInfo += ", " + year;
							}
						}
					}
					else if (hasArtist)
					{
						trackInfo += artist;
						if (hasYear)
						{
							trackInfo += ", " + year;
						}
					}
					else
					{
						if (hasYear)
						{
							trackInfo += year;
						}
					}
					trackInfo += ")";
				}
				
				if (item.hasShareableUri())
				{
					if (trackInfo.length() > 0) trackInfo += " ";
					trackInfo += item.uri;
				}
				info = trackInfo;
			}
			else
			{
				String uri = item.uri;
				if (uri != null && uri.length() > 0)
				{
					info = item.uri;
				}
			}
		}
		return getString(R.string.listening_to, info);
	}
	
	@Override
	public void onClick(View view)
	{
		if (view == null) return;
		int id = view.getId();
		
		if (id == R.id.play)
		{
			if (audioService != null)
			{
				audioService.setPlaylist(playlist);
				audioService.retryCount = 0;
				
				Intent intent = new Intent(audioService.getPlayAction(), null, this,
						audioService.getClass());
				// Plays the playlist's current index, or index 0 when there is no playlist, with
				// player type 0.
				intent.putExtra("com.dalvitix.dev10.englishaudiobiblecev.extra.TRACK_INDEX",
						playlist == null ? 0 : playlist.getCurrentIndex());
				intent.putExtra("com.dalvitix.dev10.englishaudiobiblecev.extra.PLAYER_TYPE", 0);
				startService(intent);
				
				analyticsEventName();
				getString(R.string.Audio39438_activity_title);
				Analytics.logEvent("Audio", "Play", "Audio39438");
				return;
			}
		}
		else if (id == R.id.pause)
		{
			if (audioService != null)
			{
				Intent intent = new Intent(audioService.getPauseAction(), null, this,
						audioService.getClass());
				startService(intent);
				return;
			}
		}
		else if (id == R.id.stop)
		{
			if (audioService != null)
			{
				Intent intent = new Intent(audioService.getStopAction(), null, this,
						audioService.getClass());
				startService(intent);
				return;
			}
		}
		else if (id == R.id.prev)
		{
			// When the service holds this playlist, previous is sent to it; otherwise only the
			// local cursor moves and the list redraws, without playing.
			if (isCurrentPlaylistPlaying())
			{
				Intent intent = new Intent(audioService.getPreviousAction(), null, this,
						audioService.getClass());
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
				return;
			}
		}
		else if (id == R.id.next)
		{
			if (isCurrentPlaylistPlaying())
			{
				Intent intent = new Intent(audioService.getNextAction(), null, this,
						audioService.getClass());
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
				return;
			}
		}
		else if (id == R.id.indicator_shuffle)
		{
			Playlist.ShuffleMode mode = getSavedShuffleMode();
			if (mode == Playlist.ShuffleMode.SEQUENTIAL)
			{
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
						getString(R.string.audio_shuffle_is_on));
			}
			else
			{
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
						getString(R.string.audio_shuffle_is_off));
			}
		}
		else if (id == R.id.indicator_repeat)
		{
			// Tapping cycles the repeat mode OFF to ONE_TRACK to ALL_TRACKS and back to OFF.
			Playlist.RepeatMode mode = getSavedRepeatMode();
			switch (mode)
			{
				case OFF:
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
							getString(R.string.repeating_current_song));
					break;
				case ONE_TRACK:
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
							getString(R.string.repeating_all_songs));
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
	 * Without a menu item yet, the request is remembered in startProgressWhenReady and carried out
	 * by onCreateOptionsMenu.
	 */
	private void startRefreshAnimation()
	{
		if (refreshItem != null)
		{
			android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
			
			startProgressWhenReady = false;
		}
		else
		{
			startProgressWhenReady = true;
		}
	}
	
	private void stopRefreshAnimation()
	{
		if (refreshItem != null)
		{
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
		}
		startProgressWhenReady = false;
	}
	
	/**
	 * Looks the seek bar up again on each call. With this playlist in the service, it fills
	 * duration, position and title from the service and starts the one-second updater while
	 * playing; otherwise it shows the disabled idle state.
	 */
	private void refreshPlayerState()
	{
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar == null) return;
		
		if (audioService != null && isCurrentPlaylistPlaying())
		{
			seekBar.setEnabled(true);
			if (audioService.hasTrack())
			{
				seekBar.setMax(audioService.getDuration());
				// The title is replaced only when the view has not been looked up yet, nothing has
				// been shown, or it reads no_track, so error messages from the service stay
				// visible.
				if (titleView == null || statusText == null
						|| statusText.equals(getString(R.string.no_track)))
				{
					setTitleText(audioService.getNowPlayingText());
				}
				
				int position = audioService.getCurrentPosition();
				if (position != -1)
				{
					seekBar.setProgress(position);
					setCurrentTimeText(TimeFormatter.format(position));
				}
				else
				{
					seekBar.setProgress(0);
					setCurrentTimeText("0:00");
				}
				
				int duration = audioService.getDuration();
				if (duration != -1)
				{
					setTotalTimeText(TimeFormatter.format(duration));
				}
				else
				{
					setTotalTimeText("0:00");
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
			
			seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
			{
				@Override
				public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
				{
					// Only user drags seek, and only while the service holds this playlist; the
					// time label follows the drag either way.
					if (fromUser && Audio39438.this.audioService != null)
					{
						if (isCurrentPlaylistPlaying())
						{
							Audio39438.this.audioService.seekTo(progress);
						}
						setCurrentTimeText(TimeFormatter.format(progress));
					}
				}
				
				@Override
				public void onStartTrackingTouch(SeekBar arg0)
				{
				}
				
				@Override
				public void onStopTrackingTouch(SeekBar arg0)
				{
				}
			});
			
			updatePlayPauseButtons(audioService.isPlaying());
		}
		else
		{
			seekBar.setEnabled(false);
			seekBar.setProgress(0);
			updatePlayPauseButtons(false);
			setCurrentTimeText("0:00");
			setTotalTimeText("0:00");
			
			setTitleText(getString(R.string.no_track));
			showTitleBlink();
			
			RecyclerView.Adapter adapter = recyclerView.getAdapter();
			if (adapter != null)
			{
				adapter.notifyDataSetChanged();
			}
		}
	}
	
	/**
	 * Reschedules itself every 1000 ms while the service is playing; pausing or a null seekBar
	 * ends the loop.
	 */
	private Runnable progressUpdater = new Runnable()
	{
		@Override
		public void run()
		{
			if (audioService != null)
			{
				if (seekBar == null) return;
				
				int position = audioService.getCurrentPosition();
				if (position != -1)
				{
					seekBar.setProgress(position);
					setCurrentTimeText(TimeFormatter.format(position));
				}
				else
				{
					// A position of -1 is passed to the seek bar as it is, while the label shows
					// 0:00.
					seekBar.setProgress(position);
					setCurrentTimeText("0:00");
				}
				
				if (audioService.isPlaying())
				{
					seekBar.postDelayed(progressUpdater, 1000);
				}
			}
		}
	};
	
	/**
	 * Pause is shown instead of play only when asked for and this playlist is the service's, so
	 * another playlist's playback never shows pause here.
	 */
	private void updatePlayPauseButtons(boolean showPause)
	{
		boolean showPauseFlag = showPause && isCurrentPlaylistPlaying();
		
		if (playButton == null) playButton = (ImageButton) findViewById(R.id.play);
		if (playButton != null)
		{
			if (showPauseFlag)
			{
				playButton.setVisibility(View.GONE);
			}
			else
			{
				playButton.setVisibility(View.VISIBLE);
			}
		}
		
		if (pauseButton == null) pauseButton = (ImageButton) findViewById(R.id.pause);
		if (pauseButton != null)
		{
			if (showPauseFlag)
			{
				pauseButton.setVisibility(View.VISIBLE);
			}
			else
			{
				pauseButton.setVisibility(View.GONE);
			}
		}
	}
	
	private SharedPreferences getPlayerPreferences()
	{
		return getSharedPreferences(
				"com.dalvitix.dev10.englishaudiobiblecev.AudioActivity",
				Context.MODE_PRIVATE);
	}
	
	/**
	 * Preferences default to SEQUENTIAL, and Enum.valueOf throws if the stored name is not a
	 * constant. The playlist, service and default fallbacks apply only when there are no
	 * preferences.
	 */
	private Playlist.ShuffleMode getSavedShuffleMode()
	{
		Playlist.ShuffleMode mode = null;
		SharedPreferences prefs = getPlayerPreferences();
		if (prefs != null)
		{
			mode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE",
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
	
	private Playlist.RepeatMode getSavedRepeatMode()
	{
		Playlist.RepeatMode mode = null;
		SharedPreferences prefs = getPlayerPreferences();
		if (prefs != null)
		{
			mode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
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
	 * Shuffles the local playlist, then the service's one only if its order differs from the local
	 * order, so a list already in that order is not shuffled away from it. The mode is saved under
	 * "PLAYLIST_MODE".
	 */
	private void setShuffleMode(Playlist.ShuffleMode mode, String message)
	{
		if (playlist != null)
		{
			playlist.shuffleMode = mode;
			if (mode == Playlist.ShuffleMode.SHUFFLE)
			{
				playlist.shuffle();
			}
		}
		
		Playlist servicePlaylist = audioService == null ? null : audioService.getPlaylist();
		if (servicePlaylist != null)
		{
			servicePlaylist.shuffleMode = mode;
			if (mode == Playlist.ShuffleMode.SHUFFLE)
			{
				if (playlist == null || !servicePlaylist.hasSameOrder(playlist))
				{
					servicePlaylist.shuffle();
				}
			}
		}
		
		updateShuffleIcon(mode);
		
		SharedPreferences prefs = getPlayerPreferences();
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				editor.putString("PLAYLIST_MODE", mode.name());
				editor.commit();
			}
		}
		
		if (message != null && message.length() > 0)
		{
			showToast(message);
		}
	}
	
	/**
	 * The service is updated through its setter and the local playlist by its field; the mode is
	 * saved under "REPEAT_MODE".
	 */
	private void setRepeatMode(Playlist.RepeatMode mode, String message)
	{
		if (audioService != null)
		{
			audioService.setRepeatMode(mode);
		}
		
		if (playlist != null)
		{
			playlist.repeatMode = mode;
		}
		
		updateRepeatIcon(mode);
		
		SharedPreferences prefs = getPlayerPreferences();
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				editor.putString("REPEAT_MODE", mode.name());
				editor.commit();
			}
		}
		
		if (message != null && message.length() > 0)
		{
			showToast(message);
		}
	}
	
	/**
	 * SHUFFLE keeps the current drawable and tints it primary; every other mode resets the
	 * drawable and tints it secondary.
	 */
	private void updateShuffleIcon(Playlist.ShuffleMode mode)
	{
		ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (shuffleButton != null)
		{
			switch (mode)
			{
				case SEQUENTIAL:
					shuffleButton.setImageDrawable(getResources().getDrawable(
							R.drawable.ic_shuffle_black_24dp));
					shuffleButton.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
					break;
				case SHUFFLE:
					shuffleButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
					break;
				default:
					shuffleButton.setImageDrawable(getResources().getDrawable(
							R.drawable.ic_shuffle_black_24dp));
					shuffleButton.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}
	
	/**
	 * ONE_TRACK uses the repeat-one drawable; ALL_TRACKS and OFF share the plain repeat drawable
	 * and differ only in tint.
	 */
	private void updateRepeatIcon(Playlist.RepeatMode mode)
	{
		ImageView repeatButton = (ImageView) findViewById(R.id.indicator_repeat);
		if (repeatButton != null)
		{
			switch (mode)
			{
				case ALL_TRACKS:
					repeatButton.setImageDrawable(getResources().getDrawable(
							R.drawable.ic_repeat_black_24dp));
					repeatButton.setColorFilter(ThemeUtils.getAttributeColor(this,
							R.attr.colorPrimary));
					repeatButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
					break;
				case ONE_TRACK:
					repeatButton.setImageDrawable(getResources().getDrawable(
							R.drawable.ic_repeat_one_black_24dp));
					repeatButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
					break;
				case OFF:
					repeatButton.setImageDrawable(getResources().getDrawable(
							R.drawable.ic_repeat_black_24dp));
					repeatButton.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
					break;
				default:
					repeatButton.setImageDrawable(getResources().getDrawable(
							R.drawable.ic_repeat_black_24dp));
					repeatButton.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}
	
	/**
	 * One Toast is reused, so quick repeated taps replace its text instead of queueing several
	 * toasts.
	 */
	private void showToast(String msg)
	{
		if (msg == null || msg.length() == 0) return;
		
		if (toast == null) toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
		if (toast != null)
		{
			toast.setText(msg);
			toast.show();
		}
	}
	
	private void setTotalTimeText(String text)
	{
		if (totalTimeView == null)
			totalTimeView = (TextView) findViewById(R.id.time_total);
		if (totalTimeView != null)
		{
			totalTimeView.setText(text);
		}
	}
	
	private void setCurrentTimeText(String text)
	{
		if (currentTimeView == null)
			currentTimeView = (TextView) findViewById(R.id.time_current);
		if (currentTimeView != null)
		{
			currentTimeView.setText(text);
		}
	}
	
	/**
	 * statusText is recorded even when the title view cannot be found, so later checks and the
	 * saved state still see it.
	 */
	private void setTitleText(String text)
	{
		statusText = text;
		
		if (titleView == null) titleView = (TextView) findViewById(R.id.track_title);
		if (titleView != null)
		{
			titleView.setText(text);
		}
	}
	
	/**
	 * Ends blinking and leaves the current time visible; the view must already have been looked
	 * up.
	 */
	private void showTitleBlink()
	{
		if (blinkTimer != null && currentTimeView != null)
		{
			blinkTimer.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}
}

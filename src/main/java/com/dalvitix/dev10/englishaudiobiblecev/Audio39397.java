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

import com.dalvitix.dev10.englishaudiobiblecev.AudioService.PlaybackState;
import com.dalvitix.dev10.englishaudiobiblecev.CacheItem.CacheState;
import com.dalvitix.dev10.englishaudiobiblecev.Playlist.AdvanceReason;
import com.dalvitix.dev10.englishaudiobiblecev.Playlist.LoadMode;
import com.dalvitix.dev10.englishaudiobiblecev.Playlist.RepeatMode;
import com.dalvitix.dev10.englishaudiobiblecev.Playlist.ShuffleMode;

import java.io.File;
import java.io.IOException;

/**
 * The activity is its own click listener for the transport buttons and the adapter's context-menu
 * creator and row-click listener, so PlaylistAdapter calls back into onCreateItemContextMenu and
 * onItemClick below.
 */
public class Audio39397 extends AndromoActivity
		implements View.OnClickListener, PlaylistAdapter.ContextMenuCreator, PlaylistAdapter.ItemClickListener {
	/**
	 * Registered in onStart for the two result actions that the ringtone service broadcasts after
	 * setAsRingtone starts it.
	 */
	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if ("com.dalvitix.dev10.englishaudiobiblecev.SetRingtoneService.RINGTONE_SET".equals(action)) {
			} else if ("com.dalvitix.dev10.englishaudiobiblecev.SetRingtoneService.ERROR".equals(action)) {
			}
		}
	}
	
	/**
	 * Receives the outcome of the load, expand, save and error requests that loadPlaylist,
	 * expandPlaylist and savePlaylist send to the playlist manager; the new list itself is read
	 * from the manager's static getLoadedPlaylist, not from the intent.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if ("com.dalvitix.dev10.englishaudiobiblecev.Audio39397.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Both checks run before the playlist field is replaced, because isSamePlaylist() must
				// compare the service queue with the playlist shown until now. The service is
				// re-pointed only if it held no queue or was already playing this list.
				boolean syncWithService = audioService != null
						&& (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));

				// Modes come from the stored preferences (falling back to the playlist shown until
				// now) and are forced onto the loaded list, so a reload keeps the user's current
				// shuffle and repeat choice instead of whatever the saved file held.
				RepeatMode repeatMode = getRepeatMode();
				ShuffleMode shuffleMode = getShuffleMode();
				
				Playlist loadedPlaylist = Audio39397_PlaylistManager.getLoadedPlaylist();
				
				if (loadedPlaylist != null) {
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					
					// Runs before the view refresh so the new list already carries the service's
					// current track index and player state when the adapter redraws it.
					syncQueueWithService(playlist);
					
					refreshPlaylistView();
					updateShuffleIcon(getShuffleMode());
					updateRepeatIcon(getRepeatMode());

					// Only the LOADED path writes the list back here; the expand request asks the
					// manager to save after expanding, so the EXPANDED branch skips this.
					savePlaylist();

					if (syncWithService) {
						audioService.setPlaylist(playlist);
						audioService.retryCount = 0;
					}
					
					updatePlayerControls();

					// A paused track of this list gets its time label blinking again, because the
					// new playlist object was just shown without any STATE_CHANGED broadcast to
					// trigger it.
					if (audioService != null) {
						if (isPlayingPlaylist()) {
							if (audioService.getState() == PlaybackState.Paused) {
								if (blinkTimer != null) {
									blinkTimer.start();
								}
							}
						}
					}
				}
			} else if ("com.dalvitix.dev10.englishaudiobiblecev.Audio39397.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// When the manager reports that no stored list could be loaded, the list is
				// rebuilt from the track resources instead; the answer comes back as
				// PLAYLIST_EXPANDED or ERROR.
				expandPlaylist();
			} else if ("com.dalvitix.dev10.englishaudiobiblecev.Audio39397.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				// Same hand-over as the LOADED branch, without the save and without restarting the
				// blink; the refresh animation stops whether or not a list came back.
				boolean syncWithService = audioService != null
						&& (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));

				RepeatMode repeatMode = getRepeatMode();
				ShuffleMode shuffleMode = getShuffleMode();
				
				Playlist loadedPlaylist = Audio39397_PlaylistManager.getLoadedPlaylist();				
				
				if (loadedPlaylist != null) {
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					
					syncQueueWithService(playlist);
					
					refreshPlaylistView();
					updateShuffleIcon(getShuffleMode());
					updateRepeatIcon(getRepeatMode());

					if (syncWithService) {
						audioService.setPlaylist(playlist);
						audioService.retryCount = 0;
					}
				}

				stopRefreshAnimation();
			} else if ("com.dalvitix.dev10.englishaudiobiblecev.Audio39397.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
			} else if ("com.dalvitix.dev10.englishaudiobiblecev.Audio39397.PlaylistManager.broadcast.ERROR".equals(action)) {
				// The status extra holds a PlaylistStatus constant name; valueOf throws
				// IllegalArgumentException on any other string. Only an expansion error stops the
				// refresh spinner, since only expansion starts it.
				String statusString = intent.getStringExtra("com.dalvitix.dev10.englishaudiobiblecev.PlaylistManager.extra.STATUS");
				
				if (statusString != null) {
					PlaylistStatus status = PlaylistStatus.valueOf(statusString);
					
					switch (status) {
					case ERROR_SAVING:
						break;
					case ERROR_LOADING:
						break;
					case ERROR_EXPANDING:
						stopRefreshAnimation();
						break;
					}
				}
			}
		}
	}
	
	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override public void onReceive(Context context, Intent intent) {
		}
	}

	/**
	 * Reacts to the playback broadcasts registered in onStart and updates the transport controls,
	 * title and time labels.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			
			// Every broadcast is dropped unless the service's queue is this activity's playlist,
			// so playback started from another list never drives these controls.
			if (!isPlayingPlaylist()) {
				return;
			}

			if ("com.dalvitix.dev10.englishaudiobiblecev.broadcast.STATE_CHANGED".equals(action)) {
				String stateName = intent.getStringExtra("com.dalvitix.dev10.englishaudiobiblecev.extra.STATE");
				int type = intent.getIntExtra("com.dalvitix.dev10.englishaudiobiblecev.extra.PLAYER_TYPE", 0);
				// valueOf throws if the STATE extra is missing or is not a PlaybackState name.
				PlaybackState state = PlaybackState.valueOf(stateName);
				
				switch (state) {
				// Preparing counts as playing for the buttons (pause shown), and the seek bar and
				// time reset to zero for the new track.
				case Preparing:
					if (audioService != null) {
						setTrackTitle(audioService.getNowPlayingText());
					}
					setPlayButtonVisible(true);
					stopBlinking();
                    if (seekBar != null) seekBar.setProgress(0);
                    setCurrentTime("0:00");
					break;
				// seekBar is nulled in onStop, so a broadcast after a restart may need to find it
				// again before resetting it. The title is cleared unless it already shows the "no
				// track" text.
				case Stopped:
                    if (seekBar == null) {
                        seekBar = (SeekBar)findViewById(R.id.seekbar);
                    }
                    if (seekBar != null) {
                        seekBar.setProgress(0);
                    }
                    setCurrentTime("0:00");
                    setPlayButtonVisible(false);
                    stopBlinking();
                    if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle("");
                    }

					break;
					
				// updatePlayerControls re-reads duration and position and, while playing,
				// schedules progressUpdater.
				case Playing:
					updatePlayerControls();
					setPlayButtonVisible(true);
					stopBlinking();
					break;
					
				// The time label blinks while paused; stopBlinking in the other states ends it and
				// leaves the label visible.
				case Paused:
					setPlayButtonVisible(false);
					if (blinkTimer != null) {
						blinkTimer.start();
					}
					break;
				}

				// Rows show per-track playback state, so every state change redraws the list.
				// recyclerView is dereferenced without a check and must exist from onCreate.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
					
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}

			} else if ("com.dalvitix.dev10.englishaudiobiblecev.broadcast.POSITION_CHANGED".equals(action)) {
				// The same integer feeds the seek bar progress and, formatted by TimeFormatter,
				// the current-time label, so both stay in the unit the service reports.
				if (seekBar != null) {
					int seekPosition = intent.getIntExtra("com.dalvitix.dev10.englishaudiobiblecev.extra.SEEK_POSITION", 0);
					
					seekBar.setProgress(seekPosition);
					setCurrentTime(TimeFormatter.format(seekPosition));
				}
			} else if ("com.dalvitix.dev10.englishaudiobiblecev.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				// Empty or missing text becomes the "no track" string. When the service is
				// stopped, any other text is blanked unless the label already shows "no track", so
				// a stopped player does not keep a stale title.
				String text = intent.getStringExtra("com.dalvitix.dev10.englishaudiobiblecev.extra.NOW_PLAYING_TEXT");
				
				if (text == null || text.length() == 0) {
					text = getString(R.string.no_track);
				} else if (audioService != null && audioService.getState() == PlaybackState.Stopped) {
					if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
						text = "";
					}
				}
				
				setTrackTitle(text);
			} else if ("com.dalvitix.dev10.englishaudiobiblecev.broadcast.TRACK_CHANGED".equals(action)) {
			} else if ("com.dalvitix.dev10.englishaudiobiblecev.broadcast.ERROR".equals(action)) {
				// A missing message leaves the title as it was.
				String text = intent.getStringExtra("com.dalvitix.dev10.englishaudiobiblecev.extra.ERROR_MESSAGE");
				
				if (text != null) {
					setTrackTitle(text);
				}
			}
		}
	}
	
	/**
	 * Reconciles the cache service's entries for each playlist item with the files on disk and the
	 * service's playback state, off the main thread. The `activity` field must be set before
	 * execute, because doInBackground dereferences it without a check.
	 */
	final class PlaylistCacheTask extends AsyncTask<Object, Object, Object> {
		Audio39397 activity;

		@Override protected final void onCancelled() { }

		@Override protected final void onPostExecute(Object result) {
			// doInBackground returns a Boolean in every path, so this cast and unboxing hold; a
			// cancelled task skips the redraw.
			boolean anythingChanged = ((Boolean)result).booleanValue();
			boolean cancelled = isCancelled();

			if (cancelled) {
				return;
			}
			
			if (anythingChanged) {
				if (activity.recyclerView != null) {
					RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
					
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
			}
		}

		@Override protected final Object doInBackground(Object[] params) {
			boolean anythingChanged = false;
			
			// Without both a playlist and a bound cache service there is nothing to reconcile, and
			// the task reports no change.
			if (activity.playlist == null || activity.audioCacheService == null) {
				if (activity.playlist == null) {
				} else if (activity.audioCacheService == null) {
				}
			} else {
				// With caching disabled, hasFile stays false below, so every cached flag is
				// cleared and every DOWNLOADED entry falls back to NONE.
				boolean keepFiles = CacheSettings.isCacheEnabled();
				boolean continueQueued = CacheSettings.isAutoDownloadEnabled();
				
				if (activity.audioService != null) {
					AudioItem currentItem;
					// When the service plays a different list, AudioItem.empty() stands in as the
					// current item so that no item of this list is treated as current.
					boolean playingSameList = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());

					if (playingSameList) {
						currentItem = activity.audioService.getCurrentItem();
					} else {
						currentItem = AudioItem.empty();
					}
					
					int len = activity.playlist.size();
					
					// The cancel check in the loop condition lets onStop's cancel(true) end the
					// scan early; onPostExecute then ignores the result.
					for (int i = 0; i < len && !isCancelled(); i++) {
						AudioItem item = activity.playlist.getItem(i);
						
						if (item == null) {
							continue;
						}

						String uriString = item.uri;
						boolean thisCurrent = item.isSameAs(currentItem);

						if (activity.audioCacheService.isKnown(uriString)) {
							CacheItem cacheItem = activity.audioCacheService.getCacheItem(uriString);
							
							// A cached flag survives only while its file exists at the path the
							// cache service builds from the stored file name.
							if (cacheItem.cached) {
								boolean hasFile = false;

								if (keepFiles) {
									if (activity.audioCacheService != null) {
										if (cacheItem.fileName != null && cacheItem.fileName.length() > 0) {
											String path = activity.audioCacheService.getFilePath(cacheItem.fileName);

											hasFile = (new File(path)).exists();
										}
									}
								}

								if (!hasFile) {
									activity.audioCacheService.setFlag(uriString, false);
									anythingChanged = true;
								}
							} else if (cacheItem.state == CacheState.DOWNLOADED) {
								anythingChanged = true;
								
								boolean hasFile = false;

								if (keepFiles) {
									if (activity.audioCacheService != null) {
										if (cacheItem.fileName != null && cacheItem.fileName.length() > 0) {
											String path = activity.audioCacheService.getFilePath(cacheItem.fileName);

											hasFile = (new File(path)).exists();
										}
									}
								}

								if (hasFile) {
									activity.audioCacheService.setFlag(uriString, true);
								} else {
									activity.audioCacheService.setState(uriString, CacheState.NONE);
								}
								
								anythingChanged = true;
							}

							CacheState state = cacheItem.state;
							
							// With auto-download on, queued entries are started, except for items
							// that are not downloadable or are live streams. Entries left PLAYING
							// or STREAMING are marked STOPPED unless they are the current track of
							// the list the service is playing.
							if (continueQueued && state == CacheState.QUEUED) {
								if (item.isDownloadable() && !(item.type.isLiveStream())) {
									activity.audioCacheService.downloadFile(item.uri);
								}
							} else if (state == CacheState.PLAYING || state == CacheState.STREAMING) {
								boolean stopped = true;
								
								if (playingSameList) {
									if (thisCurrent) {
										stopped = false;
									}
								}
								
								if (stopped) {
									activity.audioCacheService.setState(uriString, CacheState.STOPPED);
									anythingChanged = true;
								}
							}
						}

						// The current track of the playing list takes its state from the service:
						// STREAMING or PLAYING while playing, PAUSED while paused, and otherwise
						// it is left as it is.
						if (playingSameList) {
							if (thisCurrent) {
								if (activity.audioService.isPlaying()) {
									if (activity.audioService.isStreaming()) {
										activity.audioCacheService.setState(uriString, CacheState.STREAMING);
									} else {
										activity.audioCacheService.setState(uriString, CacheState.PLAYING);
									}

									anythingChanged = true;
								} else if (activity.audioService.isPaused()) {
									activity.audioCacheService.setState(uriString, CacheState.PAUSED);
									anythingChanged = true;
								}
							}
						}
					}
				} else {
					// Without a bound audio service, only the file checks run; playback states are
					// not touched.
					int len = activity.playlist.size();
					
					for (int i = 0; i < len && !isCancelled(); i++) {
						AudioItem item = activity.playlist.getItem(i);
						
						if (item == null) {
							continue;
						}

						String uriString = item.uri;
						
						if (!activity.audioCacheService.isKnown(uriString)) {
							continue;
						}

						CacheItem cacheItem = activity.audioCacheService.getCacheItem(uriString);
						
						if (cacheItem.cached) {
							boolean hasFile = false;

							if (keepFiles && activity.audioCacheService != null && cacheItem.fileName != null) {
								if (cacheItem.fileName.length() > 0) {
									String path = activity.audioCacheService.getFilePath(cacheItem.fileName);

									hasFile = (new File(path)).exists();
								}
							}

							if (!hasFile) {
								activity.audioCacheService.setFlag(uriString, false);
								anythingChanged = true;								
							}							
						} else if (cacheItem.state == CacheState.DOWNLOADED) {
							anythingChanged = true;
							
							boolean hasFile = false;

							if (keepFiles) {
								if (activity.audioCacheService != null) {
									if (cacheItem.fileName != null && cacheItem.fileName.length() > 0) {
										String path = activity.audioCacheService.getFilePath(cacheItem.fileName);

										hasFile = (new File(path)).exists();
									}
								}
							}

							if (hasFile) {
								activity.audioCacheService.setFlag(uriString, true);
							} else {
								activity.audioCacheService.setState(uriString, CacheState.NONE);
							}
						}
					}
				}
			}

			return new Boolean(anythingChanged);
		}		
	}

	/**
	 * Last text passed to setTrackTitle, kept even while the title view is missing. Other code
	 * compares it with the "no track" string to decide whether to blank or replace the title, and
	 * it survives recreation through the saved state.
	 */
	private String statusText;
	
	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver setRingtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;

	private LocalBroadcastManager localBroadcastManager;

	private boolean cacheServiceBound;
	
	private static boolean idleFlag = true;
	private PlaylistCacheTask playlistCacheTask;

	private View trackInfoView;
	/**
	 * These values fill the track-info dialog (id 2); fetchTrackInfo sets them and
	 * onSaveInstanceState and onCreate carry them across recreation.
	 */
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Item whose info is being fetched while the progress dialog (id 3) is up; a restored non-null
	 * value marks a fetch in progress in onCreate.
	 */
	AudioItem pendingItem;
	/**
	 * Running metadata fetch; cancelled when the progress dialog is cancelled or the activity is
	 * destroyed.
	 */
	TrackInfoTask metadataTask;
	/**
	 * A URI equal to this value is not fetched as a live stream again; isNewTrackInfo compares
	 * against it, and it is kept across recreation under its own key.
	 */
	volatile String lastInvalidInfoUrl;
	/**
	 * True when the track resources must be expanded by the playlist manager; it gates the load,
	 * expand and save calls in onCreate, onRestart and onStop.
	 */
	private boolean playlistExpandable;
	/**
	 * When set and no auto-play track is pending, track 0 is played once the service and playlist
	 * are both ready, provided nothing else is playing.
	 */
	private boolean pendingScrollToCurrent;

	private boolean retainingInstance;
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;

	/**
	 * Menu item whose action view is expanded as a progress indicator during expansion; null
	 * before the menu exists or when the refresh action was removed.
	 */
	private MenuItem refreshItem;
	/**
	 * Records a request to show the refresh animation made before refreshItem existed;
	 * onCreateOptionsMenu starts it then.
	 */
	private boolean startProgressWhenReady;
	private boolean needRefreshAction;
	boolean showingTrackInfo;
	private Playlist playlist;
	private TrackInfoTask infoRequest;

	/**
	 * One helper shared by every instance of this activity.
	 */
	private static AndromoActivity.ActivityHelper sHelper =
			new AndromoActivity.ActivityHelper();

	@Override protected final boolean isHelperEnabled() {
		return sHelper.isEnabled(this, "none");		
	}

	@Override public final String[] getActivityClasses() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private TextView titleView;

	private ImageButton playButton;
	private ImageButton pauseButton;

	/**
	 * Row index passed to PlaybackLabels.getLabel for the share text when no better description
	 * exists.
	 */
	int lastSelectedTrack = -1;
	/**
	 * Pending ringtone request across the permission dialogs and the settings screen: type 1
	 * ringtone, 2 notification, 3 alarm, and -1 for none; the track index is -1 when nothing is
	 * pending.
	 */
	private int pendingPermissionType = -1;
	private int pendingTrackIndex = -1;
	private int musicControlsColor;
    private PlayerType playerType = PlayerType.STREAM;
    private Toast toast = null;
    /**
     * Starts as a fixed colour and is replaced in applyThemeColors when a toolbar theme is found
     * or a controls colour is passed.
     */
    private int primaryColor = -536870913;
    private int secondaryColor = -536870913;
	
	@Override protected final String getActivityTitle() {
		return getString(R.string.Audio39397_activity_title);
	}

	@Override protected final String getActivityType() { return "Audio"; }
	@Override protected final void setContentLayout() { setContentView(R.layout.audio_main); }

	/**
	 * serviceStarted is set as soon as bindService is requested, so a second onStart or playTrack
	 * does not bind again before onServiceConnected sets serviceBound.
	 */
	private boolean serviceBound = false;
	private boolean serviceStarted = false;
	
	private boolean ringtoneEnabled = false;
	private boolean notificationEnabled = false;
	private boolean alarmEnabled = false;
	private boolean shareEnabled = true;
	private boolean shareMenuEnabled = true;

	/**
	 * Toggled on each blink tick; its value decides whether the next tick shows or hides the time
	 * label.
	 */
	private boolean blinkState = false;

	/**
	 * Created with the activity on the main thread; fetch results and error runnables are posted
	 * through it so dialogs and fields change on that thread.
	 */
	private final Handler handler = new Handler();

	/**
	 * Each tick flips the current-time label between visible and invisible; stopBlinking stops the
	 * timer and forces the label back to visible.
	 */
	private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
		@Override public final void run() {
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

	private int lastRotation = -1;
	/**
	 * Track index from the launching intent's AutoPlayTrack extra, -1 for none; it is consumed
	 * once by refreshPlaylistView or onServiceConnected, whichever finds both service and playlist
	 * ready.
	 */
	private int autoPlayTrack = -1;

	@Override public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		boolean gettingDetails = false;
		Intent intent;

		localBroadcastManager = LocalBroadcastManager.getInstance(this);

		setActivityTitle(R.string.Audio39397_activity_title);

		// The controls layout replaces the stub; NO_ID makes the inflated root keep the id from
		// its own layout instead of taking one from the stub.
		ViewStub viewStub = (ViewStub)findViewById(R.id.music_controls);

		if (viewStub != null) {
			viewStub.setLayoutResource(R.layout.music_controls);
			viewStub.setInflatedId(View.NO_ID);
			
			View stubView = viewStub.inflate();

			if (stubView == null) {
				viewStub.setVisibility(View.GONE);
			}
		}

        // Buttons are cached here, and setPlayButtonVisible looks them up again lazily if they are
        // still null.
        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }

        ImageButton imageButton;

        imageButton = (ImageButton)findViewById(R.id.prev);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }
        imageButton = (ImageButton)findViewById(R.id.next);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }

        imageButton = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }

        imageButton = (ImageButton)findViewById(R.id.indicator_repeat);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }

		// recyclerView must exist in audio_main: several methods call getAdapter on it without a
		// null check.
		recyclerView = (RecyclerView)findViewById(R.id.recycler);
		
        recyclerView.setHasFixedSize(true);

        // use a linear layout manager
        layoutManager = new LinearLayoutManager(this);
        
        recyclerView.setLayoutManager(layoutManager);

		// gettingDetails is true when the info dialog was showing or a fetch was pending, and it
		// makes the playlist load below pass a max age of 0 instead of one day.
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			gettingDetails = showingTrackInfo;
            lastInvalidInfoUrl = savedInstanceState.getString("LastBad7Html");

			pendingItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");

			if (pendingItem != null) {
				gettingDetails = true;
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
				setTrackTitle(statusText);
			}
			startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		intent = getIntent();
		// The auto-play extra is read only on a fresh launch, so recreation after rotation does
		// not start the track again.
		if (intent != null && savedInstanceState == null) {
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			boolean fromNotification = intent.getBooleanExtra("fromNotification", false);
		}

		pendingScrollToCurrent = false;
		
		// If the manager is idle, expandable lists are loaded from the saved JSON (accepting a
		// file up to 24*60*60*1000 = 86,400,000 ms old) and other lists are built at once from the
		// resource arrays. If it is busy, only the flags are set and the spinner shown; the list
		// arrives later through PlaylistManagerReceiver.
		if (!Audio39397_PlaylistManager.isLoadingOrExpanding(this)) {
			playlistExpandable = Playlist.isExpandable(this,
					R.array.Audio39397_track_types, R.array.Audio39397_track_files);

			if (playlistExpandable) {
				needRefreshAction = true;
				loadPlaylist(!showingTrackInfo && !gettingDetails ? 24 * 60 * 60 * 1000 : 0);
			} else {
				Playlist.PlaylistBuilder playlistBuilder = new Playlist.PlaylistBuilder(this);
				
				playlistBuilder.id = "Audio39397/playlist_341947_214224_39397";

				Playlist.PlaylistBuilder tracksBuilder = playlistBuilder
						.addTracks(this, R.array.Audio39397_track_files,
								R.array.Audio39397_track_titles,
								R.array.Audio39397_track_descriptions,
								R.array.Audio39397_track_types);

				// The id set last on the builder is the class name, which replaces the id assigned
				// above.
				tracksBuilder.loadMode = LoadMode.AUTOMATIC;
				tracksBuilder.shuffleMode = getShuffleMode();
				tracksBuilder.repeatMode = getRepeatMode();
				tracksBuilder.id = getClass().getName();
				playlist = tracksBuilder.build();

				refreshPlaylistView();
			}
		} else {
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(this,
						R.array.Audio39397_track_types, R.array.Audio39397_track_files);
		
				needRefreshAction = playlistExpandable;
			}

			if (Audio39397_PlaylistManager.isExpanding(this)) {
				startRefreshAnimation();
			}
		}
		
		// Hardware volume keys adjust the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		/* ad layout */
		
		AdManager.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));

		/* setup UI based on theme settings */
		
		Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();

		if (display != null) {
			lastRotation = display.getRotation();
		}

		// -1 asks applyThemeColors to take the colours from the toolbar theme.
		applyThemeColors(-1);
	}

	/**
	 * -1 derives the primary colour from the toolbar theme's foreground; any other value is used
	 * as is. The secondary colour starts equal to the primary and is derived from it when a
	 * toolbar theme exists. Transport buttons and time and title texts take the primary colour;
	 * shuffle and repeat take the secondary, and updateShuffleIcon and updateRepeatIcon switch
	 * them to primary when active.
	 */
	private void applyThemeColors(int themeControlsColor) {
		if (themeControlsColor == -1) {
			int theme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
			
			if (theme != 0) {
				primaryColor = ThemeUtils.getForegroundColor(ThemeUtils.getThemedContext(this, theme));
			}
		} else {
			primaryColor = themeControlsColor;
		}

        secondaryColor = primaryColor;

        int theme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);

        if (theme != 0) {
            secondaryColor = ThemeUtils.getSecondaryColor(
            		ThemeUtils.getThemedContext(this, theme), primaryColor);
        }

        ImageView imageView;

		imageView = (ImageView)findViewById(R.id.play);
		if (imageView != null) {
            imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}

		imageView = (ImageView)findViewById(R.id.pause);
		if (imageView != null) {
            imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}

		TextView textView;

		textView = (TextView)findViewById(R.id.track_title);
		if (textView != null) {
			textView.setTextColor(primaryColor);
		}

		textView = (TextView)findViewById(R.id.time_current);
		if (textView != null) {
			textView.setTextColor(primaryColor);
		}

		imageView = (ImageView)findViewById(R.id.prev);
		if (imageView != null) {
            imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}

		imageView = (ImageView)findViewById(R.id.next);
		if (imageView != null) {
            imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}

		imageView = (ImageView)findViewById(R.id.indicator_shuffle);
		if (imageView != null) {
            imageView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
		}

		imageView = (ImageView)findViewById(R.id.indicator_repeat);
		if (imageView != null) {
            imageView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
		}

		textView = (TextView)findViewById(R.id.time_total);
		if (textView != null) {
			textView.setTextColor(primaryColor);
		}
	}
	
	/**
	 * A controls colour of -1 leaves the controls background unchanged; the toolbar colour is
	 * passed on and decides the icon and text colours.
	 */
	@Override protected final void applyThemeColors(int themeControlsColor, int themeToolbarColor) {
		if (themeControlsColor != -1) {
			musicControlsColor = themeControlsColor;

			LinearLayout layout = (LinearLayout)findViewById(R.id.music_controls);

			if (layout != null) {
				layout.setBackgroundColor(musicControlsColor);
			}
		}

		applyThemeColors(themeToolbarColor);
	}
	
	/**
	 * Returns "audio_event".
	 */
	private static String eventName() {
		return ("Audio").toLowerCase() + "_event";
	}

	@Override protected void onStart() {
		super.onStart();

		Intent intent;

		playerType = PodcastPreferences.getPlayerType(this);

		// The service is bound with the START action and player type 0. Because onStop unbinds and
		// clears both flags, each visible period binds once.
		if (!serviceBound && !serviceStarted) {
			serviceStarted = true;
			intent = new Intent("com.dalvitix.dev10.englishaudiobiblecev.audio.action.START", null, this, AudioService.class);
			intent.putExtra("com.dalvitix.dev10.englishaudiobiblecev.extra.PLAYER_TYPE", 0);
			bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
		}

		// Each receiver is registered only while its field is null, and onStop unregisters and
		// nulls it, so a start/stop pair never registers a receiver twice.
		if (audioServiceReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.dalvitix.dev10.englishaudiobiblecev.broadcast.STATE_CHANGED");
			
			intentFilter.addAction("com.dalvitix.dev10.englishaudiobiblecev.broadcast.NOW_PLAYING_TEXT_CHANGED");
			intentFilter.addAction("com.dalvitix.dev10.englishaudiobiblecev.broadcast.POSITION_CHANGED");
			intentFilter.addAction("com.dalvitix.dev10.englishaudiobiblecev.broadcast.TRACK_CHANGED");
			intentFilter.addAction("com.dalvitix.dev10.englishaudiobiblecev.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

			audioServiceReceiver = new AudioServiceReceiver();

			if (audioServiceReceiver != null) {
				localBroadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
			}
		}
		
		if (setRingtoneReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.dalvitix.dev10.englishaudiobiblecev.SetRingtoneService.RINGTONE_SET");
		
			intentFilter.addAction("com.dalvitix.dev10.englishaudiobiblecev.SetRingtoneService.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

			setRingtoneReceiver = new SetRingtoneReceiver();

			if (setRingtoneReceiver != null) {
				localBroadcastManager.registerReceiver(setRingtoneReceiver, intentFilter);
			}
		}

		if (playlistManagerReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.dalvitix.dev10.englishaudiobiblecev.Audio39397.PlaylistManager.broadcast.PLAYLIST_LOADED");
			
			intentFilter.addAction("com.dalvitix.dev10.englishaudiobiblecev.Audio39397.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			intentFilter.addAction("com.dalvitix.dev10.englishaudiobiblecev.Audio39397.PlaylistManager.broadcast.PLAYLIST_SAVED");
			intentFilter.addAction("com.dalvitix.dev10.englishaudiobiblecev.Audio39397.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			intentFilter.addAction("com.dalvitix.dev10.englishaudiobiblecev.Audio39397.PlaylistManager.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

			playlistManagerReceiver = new PlaylistManagerReceiver();

			if (playlistManagerReceiver != null) {
				localBroadcastManager.registerReceiver(playlistManagerReceiver, intentFilter);
			}
		}

		// If no service reference exists yet, this shows the idle state; onServiceConnected runs
		// it again once the binding arrives.
		updatePlayerControls();
	}

	@Override protected void onRestart() {
		super.onRestart();

		// On return to the screen, an expanded list is expanded again and a saved one is reloaded
		// with a one-day max age; other statuses leave the current list in place.
		if (playlistExpandable) {
			AdManager.refresh();
	
			final PlaylistStatus status = Audio39397_PlaylistManager.getStatus(this);
			
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (status == PlaylistStatus.SAVED) {
				loadPlaylist(24 * 60 * 60 * 1000);
			}
		}
	}
	
	@Override protected void onResume() {
		super.onResume();
	}

	@Override protected void onUserLeaveHint() {
	}

	@Override public void onBackPressed() {
		super.onBackPressed();
	}
	
	@Override protected void onPause() {
		super.onPause();
		
		// Saves scroll position and playback state each time the screen leaves the foreground, so
		// refreshPlaylistView can restore the scroll later.
		savePlaylistState();
		retainingInstance = false;
	}

	@Override public final void refreshAds() {
		super.refreshAds();

		AdManager.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));
	}
	
	@Override protected void onStop() {
		super.onStop();

		if (playlistExpandable) {
			// The list is not saved while the manager is saving or expanding, so a half-finished
			// result is not written over.
			if (!Audio39397_PlaylistManager.isSavingOrExpanding(this)) {
				savePlaylist();
			}
		}

		if (playlistCacheTask != null) {
			playlistCacheTask.cancel(true);
			playlistCacheTask = null;
		}

		// Clearing both flags lets the next onStart bind again. The audioService reference is
		// kept, so code running after onStop may still use it.
		if (serviceBound) {
			unbindService(playerConnection);
			serviceBound = false;
			serviceStarted = false;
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

        // Cleared so the next lookups find fresh views; setTrackTitle and the Stopped broadcast
        // handling search for them again.
        titleView = null;
        seekBar = null;

        stopRefreshAnimation();
	}

	@Override protected void onDestroy() {
		// The fetch is cancelled and the blink timer stopped before super, so no callback or tick
		// touches views of a destroyed activity.
		if (metadataTask != null) {
			metadataTask.cancel(true);
			metadataTask = null;
		}
		
		pendingItem = null;
		audioService = null;
		blinkTimer.stop();
		
		super.onDestroy();
	}

	@Override public Object onRetainCustomNonConfigurationInstance() {
		retainingInstance = true;

		return super.onRetainCustomNonConfigurationInstance();
	}
		
	@Override public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		
		if (pendingItem != null) {
			outState.putParcelable("GettingTrackInfo", pendingItem);
		}

        outState.putString("LastBad7Html", lastInvalidInfoUrl);
		
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// The dialog's scroll position is read from the live view only while it is showing;
		// otherwise the key is absent and onCreate reads 0.
		if (showingTrackInfo && trackInfoView != null) {
			View view = trackInfoView.findViewById(R.id.scrollview);
			
			if (view != null) {
				trackInfoScrollY = view.getScrollY();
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
	
	@Override protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	/**
	 * The manager's loaded playlist is seeded with a list built without addTracks, carrying the id
	 * and current modes, and the intent sends the resource array ids so the manager can build the
	 * tracks. The result comes back as PLAYLIST_EXPANDED or ERROR, and both stop the spinner
	 * started here.
	 */
	private void expandPlaylist() {
		Intent intent = new Intent("com.dalvitix.dev10.englishaudiobiblecev.Audio39397.PlaylistManager.action.EXPAND",
				null, getApplicationContext(), Audio39397_PlaylistManager.class);

		Playlist.PlaylistBuilder playlistBuilder = new Playlist.PlaylistBuilder(this);

		playlistBuilder.id = "Audio39397/playlist_341947_214224_39397";
		playlistBuilder.loadMode = LoadMode.AUTOMATIC;
		playlistBuilder.shuffleMode = getShuffleMode();
		playlistBuilder.repeatMode = getRepeatMode();
		playlistBuilder.id = getClass().getName();

		Audio39397_PlaylistManager.setLoadedPlaylist(playlistBuilder.build());
		
		intent.putExtra("com.dalvitix.dev10.englishaudiobiblecev.PlaylistManager.extra.FILES_RES_ID",
				R.array.Audio39397_track_files);
		intent.putExtra("com.dalvitix.dev10.englishaudiobiblecev.PlaylistManager.extra.TITLES_RES_ID",
				R.array.Audio39397_track_titles);
		intent.putExtra("com.dalvitix.dev10.englishaudiobiblecev.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
				R.array.Audio39397_track_descriptions);
		intent.putExtra("com.dalvitix.dev10.englishaudiobiblecev.PlaylistManager.extra.TRACK_TYPES_RES_ID",
				R.array.Audio39397_track_types);
		
		intent.putExtra("com.dalvitix.dev10.englishaudiobiblecev.PlaylistManager.extra.FILENAME",
				"Audio39397_playlist.json");
		intent.putExtra("com.dalvitix.dev10.englishaudiobiblecev.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

		startService(intent);

		startRefreshAnimation();
	}

	/**
	 * The adapter is created on the first call and only re-pointed at the new playlist later. The
	 * scroll position saved by savePlaylistState under listIndex is restored, defaulting to 0.
	 */
	private void refreshPlaylistView() {
		if (recyclerView == null) {
			return;
		}

        if (recyclerView.getAdapter() == null) {
            RecyclerView.Adapter adapter = new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio39397);

            recyclerView.setAdapter(adapter);
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();

            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

		SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);

		if (prefs != null) {
			int pos = prefs.getInt("listIndex", 0);
			
			if (layoutManager != null) {
				layoutManager.scrollToPosition(pos);
			}
		}

		// An auto-play or scroll request starts playback only when the service is stopped, or
		// paused on another list, so playback in progress is not interrupted. The request is
		// cleared even when nothing played; with no service or playlist yet it stays pending for
		// onServiceConnected.
		if (playlist != null && audioService != null) {
			if (autoPlayTrack >= 0) {
				boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());

				if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
					playTrack(autoPlayTrack);
				}

				autoPlayTrack = -1;
			} else if (pendingScrollToCurrent) {
				boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
				
				if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
					playTrack(0);
				}
			} else {
				return;
			}
			
			pendingScrollToCurrent = false;
		}
	}

	@Override public final void onItemClick(int position) {
		// Negative positions (RecyclerView.NO_POSITION is -1) are ignored.
		if (position < 0) {
			return;
		}
		
		playTrack(position);

		String event = eventName();
		String eventLabel = getString(R.string.Audio39397_activity_title);

		Analytics.logEvent("Audio", "Play", "Audio39397");
	}
	
	/**
	 * The local index moves first so the adapter highlights the row, then the whole playlist goes
	 * to the service and the play action carries the index. With no service reference only the
	 * local index changes. titleView is cleared so the next setTrackTitle finds the view again.
	 */
	private void playTrack(int index) {
		if (playlist != null) {
			playlist.setCurrentIndex(index);
		}

		AudioItem item;

		PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();

		item = (adapter != null) ? (AudioItem)adapter.getItem(index) : null;

		if (item != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.retryCount = 0;
			audioService.setAutoPlay(false);

			Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());

			intent.putExtra("com.dalvitix.dev10.englishaudiobiblecev.extra.TRACK_INDEX", index);

			startService(intent);

			titleView = null;
			
			if (!serviceBound) {
				serviceStarted = true;
				bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
			} else {
				updatePlayerControls();
			}
		}		
	}

	/**
	 * A named file shared under one name, holding the shuffle and repeat modes, separate from the
	 * activity-private preferences used for scroll and player state.
	 */
	private SharedPreferences getPrefs() {
		return getSharedPreferences("com.dalvitix.dev10.englishaudiobiblecev.AudioActivity", Context.MODE_PRIVATE);
	}
	
	/**
	 * Applies the mode to the service, the local list and the icon, then stores its name with a
	 * synchronous commit so getRepeatMode reads it back at once.
	 */
	private void setRepeatMode(RepeatMode mode, String toastMessage) {
		if (audioService != null) {
			audioService.setRepeatMode(mode);
		}

		if (playlist != null) {
			playlist.repeatMode = mode;
		}

		updateRepeatIcon(mode);

		SharedPreferences prefs = getPrefs();
		
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			
			if (editor != null) {
				editor.putString("REPEAT_MODE", mode.name());
				editor.commit();
			}
		}

		if (toastMessage != null && toastMessage.length() > 0) {
			showToast(toastMessage);
		}
	}
	/**
	 * The local list is shuffled first. The service's queue is shuffled only if its order then
	 * differs from the local list: when onServiceConnected has made both the same object,
	 * hasSameOrder is true and the list is not shuffled a second time.
	 */
	private void setShuffleMode(ShuffleMode mode, String toastMessage) {
		if (playlist != null) {
			playlist.shuffleMode = mode;

			if (mode == ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}
		}
		
		Playlist audioQueue = audioService != null ? audioService.getPlaylist() : null;
		
		if (audioQueue != null) {
			audioQueue.shuffleMode = mode;
			
			if (mode == ShuffleMode.SHUFFLE && (playlist == null || !audioQueue.hasSameOrder(playlist))) {
				audioQueue.shuffle();
			}
		}
		
		updateShuffleIcon(mode);
		
		SharedPreferences prefs = getPrefs();
		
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
	 * The stored name defaults to OFF; valueOf throws if the file holds an unknown name. The
	 * playlist, service and OFF fallbacks apply only when the preferences object is null.
	 */
	private RepeatMode getRepeatMode() {
		RepeatMode mode = null;
		
		SharedPreferences prefs = getPrefs();

		if (prefs != null) {
			String string = prefs.getString("REPEAT_MODE", RepeatMode.OFF.name());

			mode = RepeatMode.valueOf(string);
		}

		if (mode == null) {
			if (playlist != null) {
				mode = playlist.repeatMode;
			} else if (audioService != null) {
				mode = audioService.getRepeatMode();
			} else {
				mode = RepeatMode.OFF;
			}
		}

		return mode;
	}

	/**
	 * Same lookup as getRepeatMode, for the shuffle mode stored under PLAYLIST_MODE and defaulting
	 * to SEQUENTIAL.
	 */
	private ShuffleMode getShuffleMode() {
		ShuffleMode mode = null;
		
		SharedPreferences prefs = getPrefs();

		if (prefs != null) {
			String string = prefs.getString("PLAYLIST_MODE", ShuffleMode.SEQUENTIAL.name());

			mode = ShuffleMode.valueOf(string);
		}

		if (mode == null) {
			if (playlist != null) {
				mode = playlist.shuffleMode;
			} else if (audioService != null) {
				mode = audioService.getShuffleMode();
			} else {
				mode = ShuffleMode.SEQUENTIAL;
			}
		}
		
		return mode;
	}

	private void savePlaylistState() {
		if (layoutManager != null) {
			// The first fully visible row is saved; with none fully visible (NO_POSITION) it saves
			// 0.
			int pos = layoutManager.findFirstCompletelyVisibleItemPosition();
			int value = pos != RecyclerView.NO_POSITION ? pos : 0;
				
			SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);

			if (prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();

				if (editor != null) {
					editor.putInt("listIndex", value);
					
					if (playlist != null) {
						editor.putString("playerState", playlist.playerState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}

					editor.commit();
				}
			}
		}
	}

	@Override public boolean onCreateOptionsMenu(Menu menu) {
		/* Inflate the menu; this adds items to the action bar if it is present. */
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu,  menu);

		// The share action shows in the bar when enabled and is removed otherwise.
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

		// The refresh item is kept only for expandable lists; a spinner requested before the menu
		// existed starts now.
		if (needRefreshAction) {
            refreshItem = menu.findItem(R.id.refresh);

            if (startProgressWhenReady) {
                startRefreshAnimation();
            }
		} else {
			refreshItem = null;
			menu.removeItem(R.id.refresh);
		}
		
		return super.createOptionsMenu(inflater, menu);
	}
	
	@Override public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem menuItem = menu.findItem(R.id.shuffle_mode);

		if (menuItem != null) {
			SubMenu subMenu;

			subMenu = menuItem.getSubMenu();

			if (subMenu != null) {
				MenuItem subMenuItem;
				
				// Exactly one shuffle and one repeat submenu entry is checked, matching the stored
				// modes; an unknown repeat mode checks "off".
				subMenuItem = subMenu.findItem(getShuffleMode() == ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
			
				if (subMenuItem != null) {
					subMenuItem.setChecked(true);
				}
			}
		}

		menuItem = menu.findItem(R.id.repeat_mode);

		if (menuItem != null) {
			SubMenu subMenu = menuItem.getSubMenu();

			if (subMenu != null) {
				MenuItem subMenuItem;

				subMenuItem = null;

				switch (getRepeatMode()) {
				case OFF:
					subMenuItem = subMenu.findItem(R.id.repeat_mode_off);
					break;
				case ONE_TRACK:
					subMenuItem = subMenu.findItem(R.id.repeat_mode_single);
					break;
				case ALL_TRACKS:
					subMenuItem = subMenu.findItem(R.id.repeat_mode_all);
					break;
				default:
					subMenuItem = subMenu.findItem(R.id.repeat_mode_off);
					break;
				}

				if (subMenuItem != null) {
					subMenuItem.setChecked(true);
				}
			}				
		}
		
		return super.onPrepareOptionsMenu(menu);
	}

	@Override public boolean onOptionsItemSelected(MenuItem item) {
		// Handle item selection
		
		boolean handled = false;
		
		switch (item.getItemId()) {
		case R.id.repeat_mode_off:
			if (playlist != null) {
				setRepeatMode(RepeatMode.OFF, null);
				handled = true;
			}
			break;
		case R.id.repeat_mode_single:
			if (playlist != null) {
				setRepeatMode(RepeatMode.ONE_TRACK, null);
				handled = true;
			}
			break;
		case R.id.repeat_mode_all:
			if (playlist != null) {
				setRepeatMode(RepeatMode.ALL_TRACKS, null);
				handled = true;
			}
			break;
		case R.id.goto_current_track:
			// isPlayingPlaylist already guarantees a service reference; index -1 means the service
			// has no current track, which shows the toast instead.
			if (isPlayingPlaylist() && audioService.getPlaylist().getCurrentIndex() != -1) {
				layoutManager.scrollToPosition(audioService.getPlaylist().getCurrentIndex());
			} else {
				Toast.makeText(this, 
				      R.string.no_current_track, 
				      Toast.LENGTH_LONG).show();
			}
			handled = true;
			break;
		// Scroll state is saved before expanding so the rebuilt list can restore it in
		// refreshPlaylistView.
		case R.id.refresh:
			{
				savePlaylistState();
				expandPlaylist();

				String event = eventName();
				String eventLabel = getString(R.string.Audio39397_activity_title);

				Analytics.logEvent("Audio", "Refresh", "Audio39397");
				Analytics.logDetail("Audio", "Refresh", null);

				handled = true;
			}
			break;
		case R.id.share:
			{
				// Share text priority: the service's now-playing text, wrapped in listening_to and
				// followed by the current URI when shareable; else describeTrack of the local
				// current item; else listening_to with PlaybackLabels' label for
				// lastSelectedTrack. Now-playing text equal to "no track" counts as empty.
				String shareString = "";
				
				if (audioService != null && audioService.hasTrack()) {
					shareString = audioService.getNowPlayingText();

					if (shareString != null && shareString.length() > 0) {
						if (!shareString.equals(getString(R.string.no_track))) {
							shareString = getString(R.string.listening_to, shareString);
						} else {
							shareString = "";
						}
					} else {
						shareString = "";
					}

					AudioItem currentItem = audioService.getCurrentItem();
					
					if (currentItem != null && currentItem.hasShareableUri()) {
						if (shareString.length() > 0) {
							shareString += " ";
						}
						shareString = shareString + currentItem.uri;
					}
				} else if (playlist != null && playlist.getCurrentIndex() != -1) {
					shareString = describeTrack(playlist.getCurrentItem());
				}

				if (shareString.length() == 0) {
					shareString = getString(R.string.listening_to, 
							PlaybackLabels.getLabel(this, lastSelectedTrack));
				}

				Intent intent = new Intent(Intent.ACTION_SEND);

				intent.setType("text/plain");
				intent.putExtra(Intent.EXTRA_TEXT, shareString);
				startActivity(intent);

				handled = true;
				break;
			}
		// The shuffle entries leave `handled` false, so super also receives them after the mode
		// changes.
		case R.id.shuffle_mode_off:
			setShuffleMode(ShuffleMode.SEQUENTIAL, null);
			break;
		case R.id.shuffle_mode_on:
			setShuffleMode(ShuffleMode.SHUFFLE, null);
			break;
		case R.id.stop:
			if (audioService != null) {			
		        Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());

				startService(intent);
			}
			handled = true;
		}

		return handled || super.onOptionsItemSelected(item);
	}

	/**
	 * True only when both exist and the service's queue is the same playlist as the one shown
	 * here.
	 */
	private boolean isPlayingPlaylist() {
		return (audioService != null && playlist != null) ? playlist.isSamePlaylist(audioService.getPlaylist()) : false;
	}
	
	/**
	 * The row position is used as each menu item's id, so onContextItemSelected can recover the
	 * row; group numbers select the action (6 info, 1 ringtone, 2 notification, 3 alarm, 4 share).
	 */
	@Override public final void onCreateItemContextMenu(ContextMenu menu, int position) {
		if (playlist == null || !playlist.isValidIndex(position)) {
			return;
		}

		AudioItem item = playlist.getItem(position);

		if (item != null) {
			menu.setHeaderTitle(item.title);
			menu.add(6, position, Menu.NONE, R.string.audio_context_menu_track_info);
		} else {
			menu.setHeaderTitle(R.string.audio_context_menu_title);
		}

		if (ringtoneEnabled) {
			// Ringtone is offered only on devices that hasPhone reports as having a phone.
			if (hasPhone()) {
				menu.add(1, position, Menu.NONE, R.string.audio_context_menu_ringtone);
			}
		}
		
		if (notificationEnabled) {
			menu.add(2, position, Menu.NONE, R.string.audio_context_menu_notification_sound);
		}

		if (alarmEnabled) {
			menu.add(3, position, Menu.NONE, R.string.audio_context_menu_alarm_sound);
		}

		if (shareEnabled) {
			menu.add(4, position, Menu.NONE, R.string.audio_context_menu_share);
		}
	}
	
	@Override public boolean onContextItemSelected(MenuItem item) {
		// The item id is the row position set in onCreateItemContextMenu; -1 belongs to other
		// menus and goes to super.
		int position = item.getItemId();

		if (position == -1) {
			return super.onContextItemSelected(item);
		}
		
		switch (item.getGroupId()) {
		case 1:
			// ringtone
			if (ringtoneEnabled) {
				// When system settings are writable, only storage permission is needed; otherwise
				// the write-settings screen comes first, and onActivityResult continues to the
				// storage step.
				if (canWriteSettings()) {
					requestStoragePermission(1, position);
				} else {
					requestWriteSettingsPermission(1, position);
				}
			}
			break;

		case 2:
			// notification sound
			if (notificationEnabled) {
				if (canWriteSettings()) {
					requestStoragePermission(2, position);
				} else {
					requestWriteSettingsPermission(2, position);
				}
			}
			break;

		case 3:
			// alarm sound
			if (alarmEnabled) {
				if (canWriteSettings()) {
					requestStoragePermission(3, position);
				} else {
					requestWriteSettingsPermission(3, position);
				}
			}
			break;

		case 4:
			if (shareEnabled) {
				Intent intent = null;
				
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(position);

					if (audioItem != null) {
						String shareString = describeTrack(audioItem);

						if (shareString.length() == 0) {
							shareString = getString(R.string.listening_to, 
									PlaybackLabels.getLabel(this, lastSelectedTrack));
						}

						intent = new Intent(Intent.ACTION_SEND);
	
						intent.setType("text/plain");
						intent.putExtra(Intent.EXTRA_TEXT, shareString);
					} else {
						Toast.makeText(this, R.string.error_could_not_get_selected_item,
								Toast.LENGTH_LONG).show();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}

				if (intent != null) {
					startActivity(intent);
				}
			}
			break;

		default:
			// Groups 6 and 11 to 19 are handled here; any other group goes to super.
			switch (item.getGroupId()) {	
			case 6:
				if (playlist == null) {
					break;
				}

				AudioItem audioItem = playlist.getItem(position);
				
				if (audioItem != null) {
					audioItem.type.isLiveStream();

					pendingItem = audioItem;
					
					// Dialog 3 is the progress dialog; its onPrepareDialog starts the fetch for
					// pendingItem.
					showDialog(3);
				}
				break;

			// Download, then auto-play. The PLAY pending intent carries the index, playlist id,
			// manager prefix, title, and a pending load intent so the playlist can be reloaded
			// when the download finishes. Each pending intent gets its own IdGenerator request
			// code, because PendingIntent matching ignores extras and two requests with the same
			// code would share one intent.
			case 11:
				if (playlist == null) {
					break;
				}

				audioItem = playlist.getItem(position);
			
				if (audioItem != null) {
					if (audioItem.isDownloadable() && !(audioItem.type.isLiveStream())) {
						int requestCode = IdGenerator.next();
						
						Playlist queue = playlist;
						String title = audioItem.title;
						Intent autoPlayIntent = new Intent("com.dalvitix.dev10.englishaudiobiblecev.audio.action.PLAY",
								null, this, AudioService.class);
						autoPlayIntent.putExtra("com.dalvitix.dev10.englishaudiobiblecev.extra.TRACK_INDEX", position);
						autoPlayIntent.putExtra("com.dalvitix.dev10.englishaudiobiblecev.extra.PLAYER_TYPE", 0);
						if (queue != null) {
							autoPlayIntent.putExtra("com.dalvitix.dev10.englishaudiobiblecev.extra.PLAYLIST_ID", queue.id);
						}
						autoPlayIntent.putExtra("com.dalvitix.dev10.englishaudiobiblecev.extra.PLAYLIST_MANAGER_PREFIX",
								Audio39397_PlaylistManager.getActionPrefix());
						if (title != null && !title.isEmpty()) {
							autoPlayIntent.putExtra("com.dalvitix.dev10.englishaudiobiblecev.extra.TITLE", title);
						}

						Intent loadIntent = Audio39397_PlaylistManager.createLoadIntent(this, "Audio39397_playlist.json");

						autoPlayIntent.putExtra("com.dalvitix.dev10.englishaudiobiblecev.extra.PLAYLIST_LOAD_INTENT",
								PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));

						PendingIntent pendingIntent = PendingIntent.getService(this, requestCode,
								autoPlayIntent, 0);

						if (pendingIntent != null) {
							// With the cache service bound the download is requested directly;
							// otherwise a DOWNLOAD intent carrying the same auto-play pending
							// intent starts the cache service.
							if (audioCacheService != null) {
								audioCacheService.downloadFile(audioItem.uri, false, true, pendingIntent);
							} else {
								Intent intent = new Intent("com.dalvitix.dev10.englishaudiobiblecev.AudioCache.action.DOWNLOAD", null, 
								        getApplicationContext(), AudioCacheService.class);

								intent.putExtra("com.dalvitix.dev10.englishaudiobiblecev.extra.FROM_URI", audioItem.uri);
								intent.putExtra("com.dalvitix.dev10.englishaudiobiblecev.extra.AUTOPLAY", true);
								intent.putExtra("com.dalvitix.dev10.englishaudiobiblecev.extra.AUTOPLAY_INTENT", pendingIntent);
								startService(intent);
							}

							String event = eventName();
							String eventLabel = getString(R.string.Audio39397_activity_title);

							Analytics.logEvent("Audio", "Play", "Audio39397");
						} else {
							Toast.makeText(this, R.string.error_unable_to_start_audio_service,
								Toast.LENGTH_LONG).show();
						}
					}
				}
				break;
				
			// Download only, with no auto-play; items that are not downloadable or are live
			// streams are skipped.
			case 12:
				if (playlist == null) {
					break;
				}

				audioItem = playlist.getItem(position);
			
				if (audioItem != null) {
					if (audioItem.isDownloadable() && !(audioItem.type.isLiveStream())) {
						if (audioCacheService != null) {
							audioCacheService.downloadFile(audioItem.uri);
						} else {
							Intent intent = new Intent("com.dalvitix.dev10.englishaudiobiblecev.AudioCache.action.DOWNLOAD", null,
									getApplicationContext(), AudioCacheService.class);
						
							intent.putExtra("com.dalvitix.dev10.englishaudiobiblecev.extra.FROM_URI", audioItem.uri);
							intent.putExtra("com.dalvitix.dev10.englishaudiobiblecev.extra.AUTOPLAY", false);
							startService(intent);
						}
					}
				}
				break;					
				
			/* cancel download */
			case 13:
				// Cancelling needs the bound cache service. There is no intent fallback here.
				if (playlist == null || audioCacheService == null) {
					break;
				}

				audioItem = playlist.getItem(position);

				if (audioItem != null) {
					audioCacheService.cancelDownload(audioItem.uri);
				}
				break;

			case 14:
			case 15:
				playTrack(position);

				String event = eventName();
				String eventLabel = getString(R.string.Audio39397_activity_title);

				Analytics.logEvent("Audio", "Play", "Audio39397");
				break;

			// Pause and stop act only when the row is the current track of the list the service is
			// playing.
			case 16:
				// pause
				if (audioService != null && playlist != null) {
					if (playlist.isSamePlaylist(audioService.getPlaylist())) {
						if (playlist.isCurrentIndex(position)) {
							audioService.retryCount = 0;
							audioService.setAutoPlay(false);
							
							Intent intent = new Intent(audioService.getPauseAction(), null,
									this, audioService.getClass());
							
							startService(intent);
						}
					}
				}
				break;
				
			case 17:
				// stop
				if (audioService != null && playlist != null) {
					if (playlist.isSamePlaylist(audioService.getPlaylist())) {
						if (playlist.isCurrentIndex(position)) {
							audioService.retryCount = 0;
							audioService.setAutoPlay(false);
							
							Intent intent = new Intent(audioService.getStopAction(), null,
									this, audioService.getClass());
							
							startService(intent);
						}
					}
				}
				break;

			case 18:
				// restart
				boolean restarted = false;
				
				// The current track of the playing list seeks to 0 and its stored progress resets;
				// any other row only has its stored progress reset, and only with the cache
				// service bound. Rows redraw only when one of these happened.
				if (audioService != null && playlist != null) {
					if (playlist.isSamePlaylist(audioService.getPlaylist())) {
						if (playlist.isCurrentIndex(position)) {
							audioService.retryCount = 0;
							audioService.setAutoPlay(false);
							audioService.seekTo(0);
							
							if (audioCacheService != null) {
								audioCacheService.setProgress(playlist.getUri(position), 0);
							}
							
							restarted = true;
						}
					}
					
					if (!restarted) {
						if (audioCacheService != null) {
							audioCacheService.setProgress(playlist.getUri(position), 0);
							restarted = true;
						}
					}
				}
				
				if (restarted) {
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
				break;

			// Deletes through the bound cache service, or with a DELETE intent when it is not
			// bound.
			case 19:
				/* delete cached file */
				if (playlist == null) {
					break;
				}

				audioItem = playlist.getItem(position);
			
				if (audioItem != null) {
					if (audioCacheService != null) {
						audioCacheService.deleteFile(audioItem.uri);
					} else {
						Intent intent = new Intent("com.dalvitix.dev10.englishaudiobiblecev.AudioCache.action.DELETE", null,
								getApplicationContext(), AudioCacheService.class);
					
						intent.putExtra("com.dalvitix.dev10.englishaudiobiblecev.extra.FROM_URI", audioItem.uri);
						startService(intent);
					}
				}					
				break;
				
			default:
				return super.onContextItemSelected(item);
			}
			break;
		}

		// Every group that reached this point counts as handled, even when a null check made it do
		// nothing.
		return true;
	}

	/**
	 * Records the pending request, then either asks for storage permission (behind a rationale
	 * dialog when Android suggests one) with the ringtone type as request code, or, if already
	 * granted, acts at once and clears the pending state.
	 */
	private void requestStoragePermission(final int requestCode, int position) {
		pendingPermissionType = requestCode;
		pendingTrackIndex = position;
		
		if (ContextCompat.checkSelfPermission(this,
				Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
					Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				showPermissionDialog(getString(R.string.file_save_permission_request),
					new DialogInterface.OnClickListener() {
						@Override public void onClick(DialogInterface dialog, int which) {
							switch (which) {
							case DialogInterface.BUTTON_NEGATIVE:
								pendingPermissionType = -1;
								pendingTrackIndex = -1;
								break;
								
							case DialogInterface.BUTTON_POSITIVE:
								ActivityCompat.requestPermissions(Audio39397.this,
										new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
										pendingPermissionType);
								break;

							default:
								pendingPermissionType = -1;
								pendingTrackIndex = -1;
								break;
							}
						}
					},
					new DialogInterface.OnCancelListener() {
						@Override public void onCancel(DialogInterface dialog) {
							pendingPermissionType = -1;
							pendingTrackIndex = -1;
						}
					});
			} else {
				ActivityCompat.requestPermissions(this,
						new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, requestCode);
			}
		} else {
			switch (requestCode) {
			case 1:
				setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
				break;
			case 2:
				setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
				break;
			case 3:
				setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
				break;
			}

			pendingPermissionType = -1;
			pendingTrackIndex = -1;
		}
	}
	
	/**
	 * Both buttons share one listener, which tells them apart by `which`; dismissing with back
	 * goes to the cancel listener.
	 */
	private void showPermissionDialog(String message,
			DialogInterface.OnClickListener clickListener,
			DialogInterface.OnCancelListener cancelListener) {
		new AlertDialog.Builder(this)
			.setMessage(message)
			.setPositiveButton(android.R.string.ok, clickListener)
			.setNegativeButton(android.R.string.cancel, clickListener)
			.setOnCancelListener(cancelListener)
			.create().show();
	}

	@Override
	public void onRequestPermissionsResult(int requestCode,
		String[] permissions, int[] grantResults) {
		// Request codes 1 to 3 map to ringtone, notification and alarm; a denial or empty result
		// does nothing. The pending state is cleared in every case.
		switch (requestCode) {
		case 1:		// set as ringtone
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
			}
			break;

		case 2:		// set as notification sound
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
			}
			break;

		case 3:		// set as alarm sound
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
			}
			break;

		default:
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
			break;
		}

		pendingPermissionType = -1;
		pendingTrackIndex = -1;
	}
	
	/**
	 * Kept apart from the permission request codes 1 to 3 because it arrives through
	 * onActivityResult instead.
	 */
	private static final int WRITE_SETTINGS_REQUEST_CODE = 50;
	
	private void requestWriteSettingsPermission(final int requestCode, int position) {
		pendingPermissionType = requestCode;
		pendingTrackIndex = position;
		
		showPermissionDialog(getString(R.string.write_settings_permission_request),
				new DialogInterface.OnClickListener() {
					@Override public void onClick(DialogInterface dialog, int which) {
						switch (which) {
						case DialogInterface.BUTTON_NEGATIVE:
							pendingPermissionType = -1;
							pendingTrackIndex = -1;
							break;
							
						case DialogInterface.BUTTON_POSITIVE:
							// Opens the system screen where the user can let this package write
							// settings.
							Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
							intent.setData(Uri.parse("package:" + 
									"com.dalvitix.dev10.englishaudiobiblecev"));
							startActivityForResult(intent, WRITE_SETTINGS_REQUEST_CODE);
							break;

						default:
							pendingPermissionType = -1;
							pendingTrackIndex = -1;
							break;
						}
					}
				},
				new DialogInterface.OnCancelListener() {
					@Override public void onCancel(DialogInterface dialog) {
						pendingPermissionType = -1;
						pendingTrackIndex = -1;
					}
				});
	}
	
	/**
	 * Before API 23 (M) this permission cannot be withheld at runtime, so the method returns true
	 * there.
	 */
	private boolean canWriteSettings() {
		boolean canWriteSettings = true;

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			canWriteSettings = Settings.System.canWrite(this);
		}
		
		return canWriteSettings;
	}
	
	/**
	 * Posted to the main thread, because it closes the progress dialog and opens the info dialog.
	 * A song title from stream metadata goes on its own paragraph: title "A" and song "B" give
	 * "A", two line separators, then "B". Null or empty metadata leaves only the item title and an
	 * empty stream section. Artist, album and year are cleared, and the scroll position reset to
	 * the top.
	 */
	void fetchTrackInfo(final AudioItem item, final StreamMetadata metadata) {
		metadataTask = null;
		pendingItem = null;

		Runnable r = new Runnable() {
			@Override public final void run() {
				removeDialog(3);
				
				if (metadata == null || metadata == StreamMetadata.empty()) {
					trackInfoTitle = item.title;
					trackInfoShoutcast = "";
				} else {
					String nl = System.getProperty("line.separator");

					if (metadata.getSongTitle().length() > 0) {
						trackInfoTitle = item.title + nl + nl + metadata.getSongTitle();
					} else {
						trackInfoTitle = item.title;
					}

					trackInfoShoutcast = 
							getString(metadata.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + nl +
							getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners) + nl +
							getString(R.string.metadata_peak_listeners, metadata.peakListeners) + nl +
							getString(R.string.metadata_max_listeners, metadata.maxListeners) + nl +
							getString(R.string.metadata_bitrate, metadata.bitrate);
				}

				trackInfoArtist = "";
				trackInfoAlbum = "";
				trackInfoYear = "";
				trackInfoDescription = item.description;
				trackInfoScrollY = 0;
				showingTrackInfo = true;
				showDialog(2);

				boolean validSite = isNewTrackInfo(item.uri);
				String eventLabel = validSite ? "Valid 7.html" : "Invalid 7.html";

				Analytics.logDetail("Audio", "Show Track Info", eventLabel);
			}			
		};

		if (handler != null) {
			handler.post(r);
		}
	}

	/**
	 * Null URIs and the last URI recorded as invalid both count as not new.
	 */
	private boolean isNewTrackInfo(String urlString) {
		if (urlString == null || urlString.equals(lastInvalidInfoUrl)) {
			return false;
		}

		return true;
	}

	@Override 
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		
        switch(id) {
        case 2:
    		// The inflated view is kept in a field so onPrepareDialog can fill it and
    		// onSaveInstanceState can read its scroll position. OK and cancel both clear
    		// showingTrackInfo.
    		trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
    		dialog = new AlertDialog.Builder(this)
    			.setTitle(R.string.track_info_dialog_title)
    			.setView(trackInfoView)
    			.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					@Override public final void onClick(DialogInterface dialog, int which) {
						showingTrackInfo = false;
					}
    			})
    			.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override public final void onCancel(DialogInterface dialog) {
						showingTrackInfo = false;
					}
    			})
    			.create();
    		break;

        case 3:
        	ProgressDialog progressDialog = new ProgressDialog(this);

        	progressDialog.setMessage(getString(R.string.getting_track_info));
        	progressDialog.setIndeterminate(true);
        	progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override public final void onCancel(DialogInterface dialog) {
					// Cancelling the progress dialog cancels the fetch only if one is running.
					if (metadataTask != null) {
						metadataTask.cancel(true);
						metadataTask = null;
						pendingItem = null;
						removeDialog(3);						
					}
				}
        	});

        	dialog = progressDialog;
            break;

        default:
            dialog = super.onCreateDialog(id);
        }

        return dialog;
	}

	@Override 
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		
		if (id == 2) {
			// Each optional section (artist, album, year, stream, description) shows its heading,
			// divider and text only when its value is non-empty, and hides all three otherwise; an
			// empty title shows the track_has_no_title string.
			if (showingTrackInfo && trackInfoView != null) {
				TextView textView;

				textView = (TextView)trackInfoView.findViewById(R.id.title_text);
				if (textView != null) {
					if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
						textView.setText(trackInfoTitle);
					} else {
						textView.setText(getString(R.string.track_has_no_title));
					}
				}

				View heading = trackInfoView.findViewById(R.id.artist_heading);
				View line = trackInfoView.findViewById(R.id.artist_line);

				textView = (TextView)trackInfoView.findViewById(R.id.artist_text);
				if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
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

				textView = (TextView)trackInfoView.findViewById(R.id.album_text);
				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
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

				textView = (TextView)trackInfoView.findViewById(R.id.year_text);
				if (trackInfoYear != null && trackInfoYear.length() > 0) {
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

				textView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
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

				textView = (TextView)trackInfoView.findViewById(R.id.description_text);
				if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}
					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
						textView.setText(trackInfoDescription);
						textView.setVisibility(View.VISIBLE);

						final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);

						if (scrollView != null) {
							// Scrolling is posted so it runs after the dialog has laid out the
							// text; an immediate scrollTo could be clamped to the smaller height
							// before layout.
							scrollView.post(new Runnable() {
								public void run() {
									scrollView.scrollTo(0, trackInfoScrollY);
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
		} else if (id == 3) {
			final AudioItem item = pendingItem;

			if (item != null) {
				// Live streams are queried with MediaLoader unless the URI matches the last
				// invalid one, in which case the dialog opens at once with empty stream metadata.
				if (item.type.isLiveStream()) {
					/* use stream */
					if (isNewTrackInfo(item.uri)) {
						pendingItem = item;

						MediaLoader.LoadCallback callback = new Audio39397ResultListener(this, item);
						MediaLoader task = new MediaLoader(callback);

						metadataTask = task;

						task.execute(item.uri);
					} else {
						StreamMetadata metadata = StreamMetadata.empty();

						fetchTrackInfo(item, metadata);
					}
				} else {
					/* use file handle or remote URL */
					pendingItem = item;
					final MetadataCallback callback = new Audio39397MetadataCallback(this, item);
					
					if (item.isAsset()) {
						AssetTrackInfoTask task = new AssetTrackInfoTask(callback);

						metadataTask = task;

						try {
							String path = item.uri;
							String subfolder = playlist != null ? playlist.folder : null;
							
							// Asset paths are prefixed with the playlist's folder when it has one:
							// folder "audio" and URI "a.mp3" give "audio/a.mp3".
							if (subfolder != null && !("".equals(subfolder))) {
								path = subfolder + "/" + path;
							}

							AssetFileDescriptor fileDesc = getAssets().openFd(path);

							task.execute(fileDesc);
						} catch (IOException e) {
							e.printStackTrace();
							
							metadataTask = null;
							pendingItem = null;

							if (handler != null) {
								handler.post(new Audio39397ErrorRunnable(this, item));
							}
						}
					} else {
						// Anything that is neither a live stream nor an asset is read from its URI
						// by RemoteMetadataTask.
						RemoteMetadataTask task = new RemoteMetadataTask(callback);

						metadataTask = task;

						task.execute(item.uri);
					}
				}
			} else {
				// No pending item (for example a recreation that lost it) posts a toast and logs
				// the case.
				if (handler != null) {
					handler.post(new Audio39397ToastRunnable(this));
				}
				
				Analytics.logDetail("Audio", "Show Track Info", "Error (AudioItem null)");
			}
		}
	}

	@Override protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
		// On return from the settings screen the flow continues to the storage step only if
		// writing is now allowed and a request is still pending; otherwise it is dropped.
		case WRITE_SETTINGS_REQUEST_CODE:
			if (canWriteSettings()) {
				if (pendingPermissionType != -1 && pendingTrackIndex != -1) {
					requestStoragePermission(pendingPermissionType, pendingTrackIndex);
				}
			} else {
				pendingPermissionType = -1;
				pendingTrackIndex = -1;
			}
			break;
		}

		super.onActivityResult(requestCode, resultCode, data);
	}

	private boolean hasPhone() {
		TelephonyManager telephonyManager = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
		boolean phone;
		
		// Without a TelephonyManager the device is treated as having a phone.
		if (telephonyManager != null) {
			phone = telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
		} else {
			phone = true;
		}

		return phone;
	}
	
	private void setAsRingtone(int index, int ringtoneType) {
		String state = Environment.getExternalStorageState();
		
		// External storage must be mounted. Live streams are refused for every type and ringtones
		// are refused on devices without a phone; anything else is handed to SetRingtoneService
		// with the item, the playlist folder and the type.
		if (Environment.MEDIA_MOUNTED.equals(state)) {
			AudioItem item = null;

			if (playlist != null) {
				if (playlist.isValidIndex(index)) {
					item = playlist.getItem(index);
				}
				
				if (item != null) {
					if (item.type.isLiveStream()) {
						Toast
							.makeText(this,
								getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)),
								Toast.LENGTH_LONG)
							.show();
					} else if (!hasPhone() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
						Toast
							.makeText(this,
								R.string.unable_to_set_ringtone_on_wifi,
								Toast.LENGTH_LONG)
							.show();
					} else {
						Intent intent = new Intent(this, SetRingtoneService.class);
						
						intent.putExtra("com.dalvitix.dev10.englishaudiobiblecev.SetRingtoneService.AUDIO_ITEM", item);
						intent.putExtra("com.dalvitix.dev10.englishaudiobiblecev.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
						intent.putExtra("com.dalvitix.dev10.englishaudiobiblecev.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
						startService(intent);						
					}
				} else {					
					Toast
						.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG)
						.show();
				}
			} else {
				Toast
					.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG)
					.show();
			}
		} else {
			Toast
				.makeText(this, 
					getString(R.string.unable_to_set_no_external_storage, 
						getRingtoneTypeName(ringtoneType)),
					Toast.LENGTH_LONG)
				.show();
		}
	}

	/**
	 * Only the three RingtoneManager types used in this activity are accepted; any other value
	 * throws IllegalArgumentException.
	 */
	private String getRingtoneTypeName(int ringtoneType) {
		String typeName;

		switch (ringtoneType) {
		case RingtoneManager.TYPE_ALARM:
			typeName = getString(R.string.alarm_sound);
			break;

		case RingtoneManager.TYPE_NOTIFICATION:
			typeName = getString(R.string.notification_sound);
			break;

		case RingtoneManager.TYPE_RINGTONE:
			typeName = getString(R.string.ringtone);
			break;

		default:
			throw new IllegalArgumentException("Invalid type: " + ringtoneType);
		}

		return typeName;
	}

	/**
	 * Builds "title (artist, album, year)" from the non-empty parts: title "T" with only album "B"
	 * and year "2" gives "T (B, 2)". A shareable URI is appended after a space; without a title
	 * the URI alone is used. The result is wrapped in listening_to.
	 */
	private String describeTrack(AudioItem item) {
		String shareString = "";

		if (item != null) {
			String title = item.title;

			if (title != null && title.length() > 0) {
				String suffix1 = item.artist;
				String suffix2 = item.album;
				String suffix3 = item.year;
				boolean hasSuffix1 = (suffix1 != null && suffix1.length() > 0);
				boolean hasSuffix2 = (suffix2 != null && suffix2.length() > 0);
				boolean hasSuffix3 = (suffix3 != null && suffix3.length() > 0);
				
				if (hasSuffix1 || hasSuffix2 || hasSuffix3) {
					shareString = title + " (";
					if (hasSuffix1) {
						shareString += suffix1;
						if (hasSuffix2) {
							shareString += ", " + suffix2;
						}
						if (hasSuffix3) {
							shareString += ", " + suffix3;
						}
					} else if (hasSuffix2) {
						shareString += suffix2;
						if (hasSuffix3) {
							shareString += ", " + suffix3;
						}
					} else if (hasSuffix3) {
						shareString += suffix3;
					}					
					shareString += ")";
				} else {
					shareString = title;
				}

				if (item.hasShareableUri()) {
					if (shareString.length() > 0) {
						shareString += " ";
					}

					shareString = shareString + item.uri;
				}
			} else {
				String uri = item != null ? item.uri : null;

				if (uri != null && uri.length() > 0) {
					shareString = item.uri;
				}
			}
		}

		return getString(R.string.listening_to, shareString);
	}

	@Override public void onClick(View v) {
		if (v == null) {
			return;
		}

		int id = v.getId();
		
		// Play sends the playlist's current index, or 0 with no playlist, and gives the whole
		// playlist to the service first so that index refers to this list.
		if (id == R.id.play) {
			if (audioService != null) {
		        audioService.setPlaylist(playlist);
				audioService.retryCount = 0;

				Intent intent = new Intent(audioService.getPlayAction(), null,
						this, audioService.getClass());

				intent.putExtra("com.dalvitix.dev10.englishaudiobiblecev.extra.TRACK_INDEX", 
						playlist != null ? playlist.getCurrentIndex() : 0);
				intent.putExtra("com.dalvitix.dev10.englishaudiobiblecev.extra.PLAYER_TYPE", 0);

				startService(intent);
				
				String event = eventName();
				String eventLabel = getString(R.string.Audio39397_activity_title);

				Analytics.logEvent("Audio", "Play", "Audio39397");
			}
		} else if (id == R.id.pause) {
			if (audioService != null) {
		        Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());

				startService(intent);			
			}
		} else if (id == R.id.stop) {
			if (audioService != null) {
		        Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
	
				startService(intent);
			}
		} else if (id == R.id.prev) {
			// Previous and next go to the service only while it plays this list; otherwise they
			// just move the local index and redraw the rows.
			if (isPlayingPlaylist()) {
		        Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());

				startService(intent);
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
			if (isPlayingPlaylist()) {
		        Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());

				startService(intent);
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
			if (getShuffleMode() == ShuffleMode.SEQUENTIAL) {
				setShuffleMode(ShuffleMode.SHUFFLE,
						getString(R.string.audio_shuffle_is_on));
			} else {
				setShuffleMode(ShuffleMode.SEQUENTIAL,
						getString(R.string.audio_shuffle_is_off));
			}
		} else if (id == R.id.indicator_repeat) {
			// Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast for each
			// step.
			switch (getRepeatMode()) {
			case OFF:
				setRepeatMode(RepeatMode.ONE_TRACK,
						getString(R.string.repeating_current_song));
				break;
			case ONE_TRACK:
				setRepeatMode(RepeatMode.ALL_TRACKS,
						getString(R.string.repeating_all_songs));
				break;
			case ALL_TRACKS:
				setRepeatMode(RepeatMode.OFF,
						getString(R.string.repeat_is_off));
				break;
			}
		}
	}

	/**
	 * Without the menu item the request is remembered and onCreateOptionsMenu starts it later.
	 */
	private void startRefreshAnimation() {
		if (refreshItem != null) {
			MenuItemCompat.expandActionView(refreshItem);
			startProgressWhenReady = false;
		} else {
			startProgressWhenReady = true;
		}
	}
	
	private void stopRefreshAnimation() {
		if (refreshItem != null) {
			MenuItemCompat.collapseActionView(refreshItem);
		}
		startProgressWhenReady = false;
	}
	
	private void updatePlayerControls() {
		// The seek bar is looked up on every call because onStop clears the field.
		seekBar = (SeekBar)findViewById(R.id.seekbar);

		if (seekBar != null) {
			// While this list is playing, the bar takes the service's duration as its maximum and
			// shows the position, and a position of -1 shows 0:00. The title is replaced only when
			// no view or text is known yet or it reads "no track". Otherwise every control resets
			// to the idle state.
			if (audioService != null && isPlayingPlaylist()) {
				seekBar.setEnabled(true);

				if (audioService.hasTrack()) {
					seekBar.setMax(audioService.getDuration());

					if (titleView == null || statusText == null) {
						setTrackTitle(audioService.getNowPlayingText());
					} else if (statusText.equals(getString(R.string.no_track))) {
						setTrackTitle(audioService.getNowPlayingText());
					}
					
					int pos = audioService.getCurrentPosition();

					if (pos != -1) {
						seekBar.setProgress(pos);
						setCurrentTime(TimeFormatter.format(pos));
					} else {
						seekBar.setProgress(0);
						setCurrentTime("0:00");
					}
					
					int totalTime = audioService.getDuration();

					if (totalTime != -1) {
						setTotalTime(TimeFormatter.format(totalTime));
					} else {
						setTotalTime("0:00");
					}

					if (audioService.isPlaying()) {
						// Starts the once-per-second position loop, which progressUpdater keeps
						// going while playing.
						seekBar.postDelayed(progressUpdater, 1000);
					}
				} else {
					seekBar.setProgress(0);
				}

				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					@Override public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
						// Only user drags seek, and only while the service still plays this list;
						// the label follows the drag either way.
						if (fromUser && audioService != null) {
							if (isPlayingPlaylist()) {
								audioService.seekTo(progress);
							}
							setCurrentTime(TimeFormatter.format(progress));
						}
					}

					@Override public final void onStartTrackingTouch(SeekBar seekBar) { }
					@Override public final void onStopTrackingTouch(SeekBar seekBar) { }
				});

				setPlayButtonVisible(audioService.isPlaying());
			} else {
				seekBar.setEnabled(false);
				seekBar.setProgress(0);
				setPlayButtonVisible(false);
				setCurrentTime("0:00");
				setTotalTime("0:00");
				setTrackTitle(getString(R.string.no_track));
				stopBlinking();

				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}				
			}
		}
	}
	
	/**
	 * Reads the position and reschedules itself 1000 ms later while the service is playing; once
	 * playback stops the loop ends until updatePlayerControls starts it again.
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override public void run() {
			if (audioService != null) {
				if (seekBar != null) {
					int pos = audioService.getCurrentPosition();

					if (pos != -1) {
						seekBar.setProgress(pos);
						setCurrentTime(TimeFormatter.format(pos));
					} else {
						seekBar.setProgress(pos);
						setCurrentTime("0:00");
					}

					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000);	
					}
				}
			}
		}
	};

	/////////////////////////////////////////////////////////////////
	//
	// 		Audio Service Connection
	//
	/////////////////////////////////////////////////////////////////

	private AudioService audioService;
	private AudioCacheService audioCacheService;
	
	private ServiceConnection playerConnection = new ServiceConnection() {
		@Override public final void onServiceConnected(ComponentName className, IBinder iBinder) {
			ServiceBinder binder = (ServiceBinder)iBinder;
			// On connection, the controls are refreshed and a paused track of this list starts
			// blinking.
			audioService = (AudioService)binder.service.get();
			serviceBound = true;
			updatePlayerControls();

			if (audioService != null && isPlayingPlaylist()) {
				if (audioService.getState() == PlaybackState.Paused) {
					if (blinkTimer != null) {
						blinkTimer.start();
					}
				}
			}

			if (playlist != null && audioService != null) {
				Playlist audioQueue = audioService.getPlaylist();
				
				// An empty service queue receives this playlist. If the service already plays the
				// same list, its queue object replaces the local one (adapter included), so both
				// share one current index.
				if (audioQueue == null || audioQueue.size() == 0) {
					audioService.setPlaylist(playlist);
					audioService.retryCount = 0;
					audioService.setAutoPlay(false);
				} else if (playlist.isSamePlaylist(audioQueue)) {
					playlist = audioQueue;
					audioService.retryCount = 0;
					audioService.setAutoPlay(false);

					PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();

					if (adapter != null) {
						adapter.setPlaylist(audioQueue);
					}
				}

				// Consumes a pending auto-play or scroll request now that both service and
				// playlist exist.
				if (autoPlayTrack >= 0) {
					playTrack(autoPlayTrack);

					autoPlayTrack = -1;
					pendingScrollToCurrent = false;
				} else if (pendingScrollToCurrent) {
					playTrack(0);
					pendingScrollToCurrent = false;
				}
			}
			
			updateShuffleIcon(getShuffleMode());
			updateRepeatIcon(getRepeatMode());
		}

		@Override public final void onServiceDisconnected(ComponentName className) {
			// Only the flag is cleared; the audioService reference stays until onDestroy.
			serviceBound = false;
		}
	};
	
	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override public final void onServiceConnected(ComponentName className, IBinder iBinder) {
			ServiceBinder binder = (ServiceBinder)iBinder;

			// The shared cache file is merged in before the per-activity file is selected.
			audioCacheService = (AudioCacheService)binder.service.get();
			cacheServiceBound = true;
			audioCacheService.loadAndMerge("audio_cache.dat");
			audioCacheService.selectCacheFile("Audio39397_cache.dat");
		}

		@Override public final void onServiceDisconnected(ComponentName className) {
			cacheServiceBound = false;
			infoRequest = null;
		}
	};

	/**
	 * maxAge is in milliseconds and is sent as the MAX_AGE_MILLISECS extra; the result comes back
	 * to PlaylistManagerReceiver.
	 */
	private void loadPlaylist(long maxAge) {
		Intent intent = new Intent("com.dalvitix.dev10.englishaudiobiblecev.Audio39397.PlaylistManager.action.LOAD", null,
				this, Audio39397_PlaylistManager.class);

		intent.putExtra("com.dalvitix.dev10.englishaudiobiblecev.PlaylistManager.extra.FILENAME",
				"Audio39397_playlist.json");
		intent.putExtra("com.dalvitix.dev10.englishaudiobiblecev.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
		startService(intent);
	}
	
	private void savePlaylist() {
		Intent intent = new Intent("com.dalvitix.dev10.englishaudiobiblecev.Audio39397.PlaylistManager.action.SAVE", null,
				this, Audio39397_PlaylistManager.class);

		intent.putExtra("com.dalvitix.dev10.englishaudiobiblecev.PlaylistManager.extra.FILENAME",
				"Audio39397_playlist.json");

		// The intent carries only the file name, so the list to save is handed over through the
		// manager's static loaded playlist before the service starts.
		Audio39397_PlaylistManager.setLoadedPlaylist(playlist);
		startService(intent);
	}

	// Hands a freshly loaded playlist to the service, keeping the service's current track selected in it.
	private void syncQueueWithService(Playlist newPlaylist) {
		// If the service's queue matches neither the playlist field nor the new list, the method
		// returns and the service keeps its own queue.
		if (audioService != null && newPlaylist != null) {
			Playlist audioQueue = audioService.getPlaylist();

			if (audioQueue != null) {
				Playlist.checkState();

				if (!audioQueue.matches(playlist)) {
					if (!audioQueue.isSamePlaylist(newPlaylist)) {
						return;
					}

					int index = audioQueue.getCurrentIndex();

					// When the queue's index is -1 or no longer points at the service's current
					// item, the item is looked up in the new list by identity, then by URI; with
					// no current item the index stays -1 and the new list's index is left
					// unchanged.
					if (index == -1 || !AudioItem.areSame(audioQueue.getItem(index), audioService.getCurrentItem())) {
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

				// The service's playback state is copied onto the new list, so savePlaylistState
				// stores the right state.
				newPlaylist.playerState = audioService.getState();
			}

			audioService.setPlaylist(newPlaylist);
			audioService.retryCount = 0;
		}
	}

    /**
     * `visible` means playing: true shows pause and hides play. It is forced false when the
     * service is not playing this list.
     */
    private void setPlayButtonVisible(boolean visible) {
		visible = (visible && isPlayingPlaylist());
		
        if (playButton == null) {
        	playButton = (ImageButton)findViewById(R.id.play);
		}
        if (playButton != null) {
        	if (visible) {
        		playButton.setVisibility(View.GONE);
        	} else {
        		playButton.setVisibility(View.VISIBLE);
        	}
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
		}
        if (pauseButton != null) {
        	if (visible) {
        		pauseButton.setVisibility(View.VISIBLE);
        	} else {
        		pauseButton.setVisibility(View.GONE);
        	}
        }
    }
	
    /**
     * Sequential (or unknown) shows the shuffle icon in the secondary colour; shuffle tints it
     * with the primary colour.
     */
    private void updateShuffleIcon(ShuffleMode mode) {
		ImageButton button = (ImageButton)findViewById(R.id.indicator_shuffle);

		if (button != null) {
			switch (mode) {
			case SEQUENTIAL:
				button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
				button.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
				break;
				
			case SHUFFLE:
				button.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
				break;

			default:
				button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
				button.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
				break;
			}
		}
	}

	/**
	 * Off shows the repeat icon in the secondary colour; one-track swaps to the repeat-one icon
	 * and all-tracks keeps the repeat icon, both tinted with the primary colour by the last
	 * setColorFilter call.
	 */
	private void updateRepeatIcon(RepeatMode mode) {
		ImageView repeatIcon = (ImageView)findViewById(R.id.indicator_repeat);

		if (repeatIcon != null) {
			switch (mode) {
			case OFF:
				repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				repeatIcon.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
				break;
				
			case ONE_TRACK:
				repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
				repeatIcon.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
				break;

			case ALL_TRACKS:
				repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				repeatIcon.setColorFilter(ThemeUtils.getAttributeColor(this, R.attr.colorPrimary));
				repeatIcon.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
				break;

			default:
				repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				repeatIcon.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
				break;
			}
		}
	}
	
	/**
	 * One Toast is reused, so quick taps on shuffle or repeat replace its text instead of queuing
	 * several toasts.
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

	private void setTotalTime(String time) {
		if (totalTimeView == null) {
			totalTimeView = (TextView)findViewById(R.id.time_total);
		}
		if (totalTimeView != null) {
			totalTimeView.setText(time);
		}
	}

	private void setCurrentTime(String time) {
		if (currentTimeView == null) {
			currentTimeView = (TextView)findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(time);
		}
	}

	/**
	 * statusText is updated even when the view cannot be found, so the text is saved and restored
	 * with the instance state.
	 */
	private void setTrackTitle(String title) {
		statusText = title;
		
		if (titleView == null) {
			titleView = (TextView)findViewById(R.id.track_title);
		}
		
		if (titleView != null) {
			titleView.setText(title);
		}
	}

	/**
	 * Leaves the label visible after stopping, so it is not stuck hidden mid-blink; nothing
	 * happens until the time view has been looked up once.
	 */
	private void stopBlinking() {
		if (blinkTimer != null && currentTimeView != null) {
			blinkTimer.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}
}

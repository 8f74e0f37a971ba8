/*
 * Plays a playlist, or a single URL, through one MediaPlayerAdapter at a time. Action intents from
 * onStartCommand, player callbacks and focus callbacks drive it. Each track goes through playItem,
 * which releases the old player, sets the source and prepares it asynchronously; onPrepared then
 * starts playback and onCompletion moves through the playlist. playbackState is copied into the
 * playlist and broadcast on each change, and while playing a main-thread handler posts the
 * position every second. A static running instance lets playlist managers swap in fresh playlists,
 * and a parked play request starts once its playlist arrives.
 */
package com.dalvitix.dev10.englishaudiobiblecev;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.media.AudioAttributes;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.util.Objects;

/**
 * Bound and started service that plays the current playlist with a MediaPlayer. Commands arrive as intents
 * (getPlayAction() and the other actions); state, position, now-playing text, track changes and errors go
 * out as local broadcasts.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener,
		MediaPlayer.OnErrorListener {

	/**
	 * Stopped is set only by stop(), right after the player is released. Preparing covers the time
	 * from prepareAsync to onPrepared. Paused keeps the player, so a later play resumes it.
	 */
	public enum PlaybackState { Stopped, Preparing, Playing, Paused }

	/**
	 * Focused is set only after a granted request or a focus gain. NoFocusCanDuck marks a player
	 * ducked to 0.2 volume.
	 */
	protected enum FocusState { NoFocus, NoFocusCanDuck, Focused }

	public static final String ACTION_START = "com.dalvitix.dev10.englishaudiobiblecev.audio.action.START";
	public static final String ACTION_PLAY = "com.dalvitix.dev10.englishaudiobiblecev.audio.action.PLAY";
	public static final String ACTION_PAUSE = "com.dalvitix.dev10.englishaudiobiblecev.audio.action.PAUSE";
	public static final String ACTION_STOP = "com.dalvitix.dev10.englishaudiobiblecev.audio.action.STOP";
	public static final String ACTION_NEXT = "com.dalvitix.dev10.englishaudiobiblecev.audio.action.NEXT";
	public static final String ACTION_PREVIOUS = "com.dalvitix.dev10.englishaudiobiblecev.audio.action.PREVIOUS";

	public static final String EXTRA_TRACK_INDEX = "com.dalvitix.dev10.englishaudiobiblecev.extra.TRACK_INDEX";
	public static final String EXTRA_PLAYER_TYPE = "com.dalvitix.dev10.englishaudiobiblecev.extra.PLAYER_TYPE";
	public static final String EXTRA_PLAYLIST_ID = "com.dalvitix.dev10.englishaudiobiblecev.extra.PLAYLIST_ID";
	public static final String EXTRA_TITLE = "com.dalvitix.dev10.englishaudiobiblecev.extra.TITLE";
	public static final String EXTRA_PLAYLIST_LOAD_INTENT = "com.dalvitix.dev10.englishaudiobiblecev.extra.PLAYLIST_LOAD_INTENT";
	public static final String EXTRA_STATE = "com.dalvitix.dev10.englishaudiobiblecev.extra.STATE";
	public static final String EXTRA_SEEK_POSITION = "com.dalvitix.dev10.englishaudiobiblecev.extra.SEEK_POSITION";
	public static final String EXTRA_NOW_PLAYING_TEXT = "com.dalvitix.dev10.englishaudiobiblecev.extra.NOW_PLAYING_TEXT";
	public static final String EXTRA_ERROR_MESSAGE = "com.dalvitix.dev10.englishaudiobiblecev.extra.ERROR_MESSAGE";

	public static final String BROADCAST_STATE_CHANGED = "com.dalvitix.dev10.englishaudiobiblecev.broadcast.STATE_CHANGED";
	public static final String BROADCAST_POSITION_CHANGED = "com.dalvitix.dev10.englishaudiobiblecev.broadcast.POSITION_CHANGED";
	public static final String BROADCAST_NOW_PLAYING_TEXT_CHANGED = "com.dalvitix.dev10.englishaudiobiblecev.broadcast.NOW_PLAYING_TEXT_CHANGED";
	public static final String BROADCAST_TRACK_CHANGED = "com.dalvitix.dev10.englishaudiobiblecev.broadcast.TRACK_CHANGED";
	public static final String BROADCAST_ERROR = "com.dalvitix.dev10.englishaudiobiblecev.broadcast.ERROR";

	private static final String CHANNEL_ID = "com.dalvitix.dev10.englishaudiobiblecev.audio.PLAYBACK";
	/**
	 * The same id serves the foreground notification, updateNotification, the cancel in stop and
	 * the content PendingIntent's request code, so all of them act on one notification.
	 */
	private static final int NOTIFICATION_ID = 4711;
	private static final int POSITION_INTERVAL_MS = 1000;
	/** Times a failing remote track is prepared again before the error is reported. */
	private static final int MAX_RETRIES = 1;

	/** The running service, for the playlist managers' static hooks. */
	private static AudioService runningInstance;

	/** Set to 0 by the screens before each play request: the retries spent on the current track. */
	public int retryCount;

	/**
	 * Null whenever no track is loaded. hasTrack, isLoaded and most commands test it before they
	 * touch the player.
	 */
	protected MediaPlayerAdapter playerAdapter;
	protected AudioFocusHelper audioFocusHelper;
	protected FocusState focusState = FocusState.NoFocus;
	protected PlaybackState playbackState = PlaybackState.Stopped;

	/**
	 * Main-looper handler: positionUpdater and the playlist swaps from onPlaylistLoaded run on the
	 * main thread through it.
	 */
	private final Handler handler = new Handler(Looper.getMainLooper());
	private Playlist playlist;
	private Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
	/**
	 * The track last given to playItem. stop does not clear it, so getCurrentTitle, getCurrentItem
	 * and the retry in onError still see it.
	 */
	private AudioItem currentItem;
	private String currentFolder = "";
	/**
	 * Id of the playlist that was current when the track was loaded. isLoaded uses it to tell the
	 * same uri in another playlist apart.
	 */
	private String currentPlaylistId;
	private String nowPlayingText = "";
	private AudioAttributes audioAttributes;
	/**
	 * A play request for a playlist that is not here yet. swapPlaylist plays autoPlayIndex of the
	 * playlist matching autoPlayPlaylistId once it arrives. An index the playlist rejects keeps
	 * its own current track.
	 */
	private boolean autoPlay;
	private int autoPlayIndex = -1;
	private String autoPlayPlaylistId;
	/**
	 * Set only when a transient focus loss paused playback; a focus gain resumes playback only in
	 * that case. A user pause, stop or start clears it.
	 */
	private boolean pausedByFocusLoss;

	/**
	 * Reposts itself each second while the state is Playing. Once the state leaves Playing, the
	 * next run returns without reposting, and pause and releasePlayer also remove it.
	 */
	private final Runnable positionUpdater = new Runnable() {
		@Override
		public void run() {
			if (playbackState == PlaybackState.Playing && playerAdapter != null) {
				onProgress(currentItem != null ? currentItem.uri : null, playerAdapter.getCurrentPosition());
				handler.postDelayed(this, POSITION_INTERVAL_MS);
			}
		}
	};

	static AudioService getRunningInstance() {
		return runningInstance;
	}

	/** A playlist manager loaded a playlist: the running service swaps in the fresh copy of the one it plays. */
	public static void onPlaylistLoaded(final Playlist playlist) {
		final AudioService service = runningInstance;
		if (service != null && playlist != null) {
			// Posting to the main handler makes the swap run on the main thread, whichever thread
			// loaded the playlist.
			service.handler.post(() -> service.swapPlaylist(playlist));
		}
	}

	/** A playlist manager expanded a playlist: as onPlaylistLoaded. */
	public static void onPlaylistExpanded(final Playlist playlist) {
		onPlaylistLoaded(playlist);
	}

	/**
	 * There are two cases. A parked autoplay for this playlist takes it and starts the wanted
	 * track. Otherwise a fresh copy of the playlist being played replaces it, keeping its current
	 * index and player state. Any other playlist is ignored.
	 */
	private void swapPlaylist(Playlist fresh) {
		if (autoPlay && isPlaylist(fresh, autoPlayPlaylistId)) {
			// The playlist asked for by a play request that came while the service had none
			autoPlay = false;
			playlist = fresh;
			if (fresh.isValidIndex(autoPlayIndex)) {
				fresh.setCurrentIndex(autoPlayIndex);
			}
			if (fresh.getCurrentItem() != null) {
				playItem(fresh.getCurrentItem(), fresh.folder);
			}
		} else if (this.playlist != null && this.playlist.isSamePlaylist(fresh)) {
			// The current index is copied over only when the fresh copy accepts it as valid.
			final int index = this.playlist.getCurrentIndex();
			if (fresh.isValidIndex(index)) {
				fresh.setCurrentIndex(index);
			}
			fresh.playerState = playbackState;
			this.playlist = fresh;
		}
	}

	/**
	 * Matches by playlist id or by the owning screen's class name, so a request can name a
	 * playlist by its screen.
	 */
	private static boolean isPlaylist(Playlist playlist, String id) {
		return playlist != null && id != null && (id.equals(playlist.id) || id.equals(playlist.ownerClassName));
	}

	@Override
	public void onCreate() {
		super.onCreate();
		runningInstance = this;
		audioFocusHelper = new AudioFocusHelper(this, this);
	}

	@Override
	public void onDestroy() {
		releasePlayer();
		abandonFocus();
		stopForeground(true);
		// The static field is cleared only while it still points here, so an instance created
		// later is not wiped out.
		if (runningInstance == this) {
			runningInstance = null;
		}
		super.onDestroy();
	}

	@Override
	public IBinder onBind(Intent intent) { return new ServiceBinder(this); }

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_PLAY.equals(action)) {
				play(intent);
			} else if (ACTION_PAUSE.equals(action)) {
				pause(true);
			} else if (ACTION_STOP.equals(action)) {
				stop();
			} else if (ACTION_NEXT.equals(action)) {
				skip();
			} else if (ACTION_PREVIOUS.equals(action)) {
				rewind();
			}
		}
		// With START_NOT_STICKY, the system does not restart a killed service on its own; commands
		// must be sent again.
		return START_NOT_STICKY;
	}

	// ---- commands

	/** Plays the track at the intent's TRACK_INDEX (or the current one); a paused track resumes. */
	void play(Intent intent) {
		final int index = intent.getIntExtra(EXTRA_TRACK_INDEX, -1);
		final String playlistId = intent.getStringExtra(EXTRA_PLAYLIST_ID);
		final PendingIntent loadIntent = intent.getParcelableExtra(EXTRA_PLAYLIST_LOAD_INTENT);
		// A load intent plus a playlist id that differs from the current playlist parks the
		// request in the autoplay fields and fires the load intent. Nothing plays until
		// swapPlaylist receives that playlist.
		if (loadIntent != null && playlistId != null && !isPlaylist(playlist, playlistId)) {
			// No such playlist here: have it loaded, onPlaylistLoaded plays it
			autoPlay = true;
			autoPlayIndex = index;
			autoPlayPlaylistId = playlistId;
			try {
				loadIntent.send();
			} catch (PendingIntent.CanceledException e) {
				autoPlay = false;
				sendError(getString(R.string.error_no_playlist));
			}
			return;
		}
		// A valid index whose track is not loaded yet starts that track. An index pointing at the
		// loaded track falls through, because the adapter exists, and a paused player resumes
		// below.
		if (playlist != null && playlist.isValidIndex(index) && !isLoaded(playlist.getItem(index))) {
			playlist.setCurrentIndex(index);
			playItem(playlist.getItem(index), playlist.folder);
		} else if (playerAdapter == null) {
			if (playlist != null && playlist.getCurrentItem() == null && playlist.size() > 0) {
				// Play with no track chosen yet starts at the first one
				playlist.setCurrentIndex(0);
			}
			if (playlist != null && playlist.getCurrentItem() != null) {
				playItem(playlist.getCurrentItem(), playlist.folder);
			} else {
				sendError(getString(R.string.error_no_playlist));
			}
		} else if (playbackState == PlaybackState.Paused) {
			startPlayback();
		}
	}

	/** Plays the intent's data URL as a single track titled by the TITLE extra. */
	protected void playFromUrl(Intent intent) {
		final String url = intent.getDataString();
		if (url == null) {
			sendError(getString(R.string.error_unable_to_read_url));
			return;
		}
		final AudioItem item = new AudioItem();
		item.uri = url;
		item.title = intent.getStringExtra(EXTRA_TITLE);
		item.type = AudioItem.Type.REMOTE;
		// Clearing the playlist makes currentPlaylistId null, and after this track onCompletion or
		// skip stops playback.
		playlist = null;
		playItem(item, "");
	}

	protected void playIfPaused(Intent intent) {
		if (playbackState == PlaybackState.Paused) {
			play(intent);
		}
	}

	protected void pauseIfPlaying() {
		if (playbackState == PlaybackState.Playing) {
			pause(true);
		}
	}

	/** Pauses playback; a user's pause (releaseFocus) also gives up audio focus, a transient focus loss keeps it. */
	protected void pause(boolean releaseFocus) {
		// Only a Playing player pauses. A pause while Preparing does nothing, so onPrepared still
		// starts playback.
		if (playbackState != PlaybackState.Playing || playerAdapter == null) {
			return;
		}
		playerAdapter.pause();
		handler.removeCallbacks(positionUpdater);
		if (releaseFocus) {
			pausedByFocusLoss = false;
			abandonFocus();
		}
		setPlaybackState(PlaybackState.Paused);
		// The service leaves the foreground state but keeps the notification, which is then
		// rewritten as paused.
		stopForeground(false);
		updateNotification(getCurrentTitle() + " (" + getString(R.string.audio_notification_paused) + ")");
		onPlayPaused();
	}

	/** Next track under the playlist's repeat and shuffle modes, else stops. */
	protected void skip() {
		if (playlist != null && playlist.next(Playlist.AdvanceReason.MANUAL)) {
			playItem(playlist.getCurrentItem(), playlist.folder);
		} else {
			stop();
		}
	}

	/** Previous track; at the first track the current one starts again. */
	protected void rewind() {
		// When there is no earlier track and the player cannot seek, nothing happens.
		if (playlist != null && playlist.previous()) {
			playItem(playlist.getCurrentItem(), playlist.folder);
		} else if (playerAdapter != null && playerAdapter.supportsCommand(MediaPlayerAdapter.SoundboardCommand.SEEK_TO)) {
			seekTo(0);
		}
	}

	protected void stop() {
		// Read before releasePlayer clears the adapter. A stop with nothing loaded and state
		// already Stopped sends no broadcast and does not call stopSelf.
		final boolean wasActive = playerAdapter != null || playbackState != PlaybackState.Stopped;
		releasePlayer();
		abandonFocus();
		pausedByFocusLoss = false;
		nowPlayingText = "";
		if (wasActive) {
			setPlaybackState(PlaybackState.Stopped);
			stopForeground(true);
			((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).cancel(NOTIFICATION_ID);
			onPlayStopped();
			// onPlayReleased calls stopSelf, so it comes last, after the state broadcast.
			onPlayReleased();
		}
	}

	public void seekTo(int positionMs) {
		if (playerAdapter != null && playerAdapter.supportsCommand(MediaPlayerAdapter.SoundboardCommand.SEEK_TO)) {
			playerAdapter.seekTo(positionMs);
			// The position is broadcast at once rather than at the next one-second tick.
			onProgress(currentItem != null ? currentItem.uri : null, positionMs);
		}
	}

	// ---- player

	private boolean isLoaded(AudioItem item) {
		// True for the same object, or for an equal uri loaded while the playlist with the same id
		// was current. A null adapter means nothing is loaded.
		return playerAdapter != null && item != null && currentItem != null
				&& (item == currentItem || (Objects.equals(item.uri, currentItem.uri)
				&& Objects.equals(currentPlaylistId, playlist != null ? playlist.id : null)));
	}

	private void playItem(AudioItem item, String folder) {
		// The old player is released first, even for a null item, so two players never exist at
		// once.
		releasePlayer();
		if (item == null) {
			stop();
			return;
		}
		currentItem = item;
		currentFolder = folder != null ? folder : "";
		currentPlaylistId = playlist != null ? playlist.id : null;
		nowPlayingText = item.title != null ? item.title : "";
		playerAdapter = new MediaPlayerAdapter(getAudioAttributes(), this, this, this);
		try {
			if (item.isAsset()) {
				// Asset uris are relative to the playlist folder: uri track1.mp3 in folder audio
				// opens audio/track1.mp3, and with an empty folder it opens track1.mp3.
				playerAdapter.setDataSource(getAssets().openFd(currentFolder.isEmpty() ? item.uri : currentFolder + "/" + item.uri));
			} else {
				// Remote files and live streams are opened by uri, with a flag telling the adapter
				// whether the track is a live stream.
				playerAdapter.setDataSource(item.uri, item.type != null && item.type.isLiveStream());
			}
		} catch (Exception e) {
			// A source that cannot be set stops the service and broadcasts the error; only onError
			// retries.
			fail(e.getMessage());
			return;
		}
		onSourceChanged(item.uri);
		// The state turns Preparing before prepareAsync, so screens see it while onPrepared is
		// pending.
		setPlaybackState(PlaybackState.Preparing);
		playerAdapter.prepareAsync();
	}

	private void releasePlayer() {
		handler.removeCallbacks(positionUpdater);
		if (playerAdapter != null) {
			playerAdapter.release();
			playerAdapter = null;
		}
	}

	private void fail(String detail) {
		final String name = currentItem != null && currentItem.title != null ? currentItem.title : "";
		// The title is read before stop. For example, detail error 1, -1004 from onError yields
		// the unable-to-open text, then the title, then (error 1, -1004).
		stop();
		sendError(getString(R.string.error_unable_to_open) + " " + name + (detail != null ? " (" + detail + ")" : ""));
	}

	/** Starts (or resumes) the prepared player. */
	protected void startPlayback() {
		if (playerAdapter == null) {
			return;
		}
		// Focus is asked for on each start, but the player starts even when the request is
		// refused.
		requestFocus();
		pausedByFocusLoss = false;
		playerAdapter.start();
		// A start from Preparing or a resume from Paused broadcasts the new state; a start while
		// already Playing does not.
		if (playbackState != PlaybackState.Playing) {
			setPlaybackState(PlaybackState.Playing);
		}
		onPlayStarted();
		// Removing before posting keeps only one position loop running.
		handler.removeCallbacks(positionUpdater);
		handler.post(positionUpdater);
	}

	@Override
	public void onPrepared(MediaPlayer mp) {
		// A successful prepare resets the retry budget for the next failure.
		retryCount = 0;
		startPlayback();
	}

	@Override
	public void onCompletion(MediaPlayer mp) {
		// When the playlist has no next track, or there is no playlist, playback stops and the
		// service stops itself.
		if (playlist != null && playlist.next(Playlist.AdvanceReason.AUTOMATIC)) {
			playItem(playlist.getCurrentItem(), playlist.folder);
		} else {
			stop();
		}
	}

	@Override
	public boolean onError(MediaPlayer mp, int what, int extra) {
		// Remote tracks and live streams get MAX_RETRIES fresh prepares; assets fail at once. With
		// MAX_RETRIES 1, the first error sets retryCount to 1 and replays the track, and the
		// second error reports.
		if (retryCount < MAX_RETRIES && currentItem != null && !currentItem.isAsset()) {
			retryCount++;
			playItem(currentItem, currentFolder);
		} else {
			fail("error " + what + ", " + extra);
		}
		// Returning true marks the error as handled, so MediaPlayer does not also call
		// onCompletion.
		return true;
	}

	// ---- audio focus

	protected AudioAttributes getAudioAttributes() {
		// Built once and reused, so the player and the focus request share the same attributes.
		if (audioAttributes == null) {
			audioAttributes = new AudioAttributes.Builder()
					.setUsage(AudioAttributes.USAGE_MEDIA)
					.setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
					.build();
		}
		return audioAttributes;
	}

	private AudioFocusRequest audioFocusRequest;

	AudioFocusRequest getAudioFocusRequest() {
		if (audioFocusRequest == null) {
			// Kept in a field so that abandoning focus passes the same request that was granted.
			audioFocusRequest = new AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN)
					.setAudioAttributes(getAudioAttributes())
					.setOnAudioFocusChangeListener(audioFocusHelper)
					.build();
		}
		return audioFocusRequest;
	}

	void requestFocus() {
		// Asks only when not already Focused: API 26 and up use the request object, older ones the
		// stream call. A refusal leaves focusState as it was.
		if (focusState != FocusState.Focused && audioFocusHelper != null
				&& (Build.VERSION.SDK_INT >= 26 ? audioFocusHelper.requestAudioFocus(getAudioFocusRequest())
				: audioFocusHelper.requestAudioFocus(AudioManager.STREAM_MUSIC))) {
			focusState = FocusState.Focused;
		}
	}

	void abandonFocus() {
		// Only a Focused service gives focus up, and focusState changes only when the platform
		// confirms the release.
		if (focusState == FocusState.Focused && audioFocusHelper != null
				&& (Build.VERSION.SDK_INT >= 26 ? audioFocusHelper.abandonAudioFocus(getAudioFocusRequest())
				: audioFocusHelper.abandonAudioFocus())) {
			focusState = FocusState.NoFocus;
		}
	}

	/** Called by the focus helper. */
	void onAudioFocusChange(int focusChange) {
		// A gain restores full volume and resumes only a playback that a transient loss paused.
		if (focusChange == AudioManager.AUDIOFOCUS_GAIN) {
			focusState = FocusState.Focused;
			if (playerAdapter != null) {
				playerAdapter.setVolume(1f);
			}
			if (pausedByFocusLoss) {
				startPlayback();
			}
		} else if (focusChange == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK) {
			// Ducking lowers the volume to 0.2 and keeps playing.
			focusState = FocusState.NoFocusCanDuck;
			if (playerAdapter != null) {
				playerAdapter.setVolume(0.2f);
			}
		} else if (focusChange == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT) {
			focusState = FocusState.NoFocus;
			if (playbackState == PlaybackState.Playing) {
				pause(false);
				// Set after pause(false), which does not clear the flag, so the next gain resumes
				// playback.
				pausedByFocusLoss = true;
			}
		} else if (focusChange == AudioManager.AUDIOFOCUS_LOSS) {
			focusState = FocusState.NoFocus;
			// A lasting loss pauses a playing track as a user pause does, clearing
			// pausedByFocusLoss, so a later gain does not resume it.
			pause(true);
		}
	}

	// ---- state, broadcasts and notification

	void setPlaybackState(PlaybackState state) {
		// Each call broadcasts, even when the state is unchanged. The player type is
		// getAlternateMode while a live stream is loaded, else getDefaultMode.
		playbackState = state;
		if (playlist != null) {
			playlist.playerState = state;
		}
		final Intent intent = new Intent(BROADCAST_STATE_CHANGED);
		intent.putExtra(EXTRA_STATE, state.name());
		intent.putExtra(EXTRA_PLAYER_TYPE, isStreaming() ? getAlternateMode() : getDefaultMode());
		sendLocal(intent);
	}

	/** The player type sent with state broadcasts. */
	int getDefaultMode() {
		return 0;
	}

	/** The player type sent with state broadcasts while a live stream plays. */
	int getAlternateMode() {
		return 1;
	}

	/** A new track was loaded: the screens hear of the track and its now-playing text. */
	protected void onSourceChanged(String newSource) {
		sendLocal(new Intent(BROADCAST_TRACK_CHANGED));
		sendLocal(new Intent(BROADCAST_NOW_PLAYING_TEXT_CHANGED).putExtra(EXTRA_NOW_PLAYING_TEXT, nowPlayingText));
	}

	/** The play position moved (each second while playing, and on seeks). */
	protected void onProgress(String source, long position) {
		// The position extra is cut to int milliseconds.
		sendLocal(new Intent(BROADCAST_POSITION_CHANGED).putExtra(EXTRA_SEEK_POSITION, (int) position));
	}

	protected void onPlayStarted() {
		// Each start posts the foreground notification again, marked as playing.
		startForeground(NOTIFICATION_ID, buildNotification(getCurrentTitle() + " (" + getString(R.string.audio_notification_playing) + ")"));
	}

	/** Paused: pause() has updated the notification (a subclass's hook). */
	protected void onPlayPaused() {
	}

	/** Stopped: stop() has removed the notification (a subclass's hook). */
	protected void onPlayStopped() {
	}

	/** The player is gone after a stop: the started service is done (bound screens keep it alive). */
	protected void onPlayReleased() {
		stopSelf();
	}

	void updateNotification(String text) {
		((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).notify(NOTIFICATION_ID, buildNotification(text));
	}

	private Notification buildNotification(String text) {
		final NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
		// On API 26 and up the channel is created the first time it is needed, since a
		// notification there needs a channel.
		if (Build.VERSION.SDK_INT >= 26 && manager.getNotificationChannel(CHANNEL_ID) == null) {
			manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID, getString(R.string.audio_playback_channel),
					NotificationManager.IMPORTANCE_LOW));
		}
		// Ongoing only while playing, so a paused notification can be swiped away.
		final NotificationCompat.Builder builder = new NotificationCompat.Builder(this, CHANNEL_ID)
				.setSmallIcon(playbackState == PlaybackState.Playing ? R.drawable.ic_play : R.drawable.ic_pause)
				.setContentTitle(getCurrentTitle())
				.setContentText(text)
				.setOnlyAlertOnce(true)
				.setOngoing(playbackState == PlaybackState.Playing);
		Intent open = null;
		// With an owner screen, a tap reopens it at the current track through AutoPlayTrack and
		// fromNotification. Otherwise the app's launch intent is used, and with neither the
		// notification gets no tap action.
		if (playlist != null && playlist.ownerClassName != null) {
			open = new Intent().setClassName(this, playlist.ownerClassName);
			open.putExtra("AutoPlayTrack", playlist.getCurrentIndex());
			open.putExtra("fromNotification", true);
		} else {
			open = getPackageManager().getLaunchIntentForPackage(getPackageName());
		}
		if (open != null) {
			// SINGLE_TOP reuses the screen when it is already on top instead of stacking a copy.
			open.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
			// FLAG_UPDATE_CURRENT replaces the extras of the existing PendingIntent that shares
			// this request code.
			builder.setContentIntent(PendingIntent.getActivity(this, NOTIFICATION_ID, open,
					PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
		}
		return builder.build();
	}

	private void sendLocal(Intent intent) {
		LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
	}

	private void sendError(String message) {
		sendLocal(new Intent(BROADCAST_ERROR).putExtra(EXTRA_ERROR_MESSAGE, message));
	}

	// ---- getters and settings used by the screens

	protected String getCurrentTitle() {
		return currentItem != null && currentItem.title != null ? currentItem.title : "";
	}

	public Playlist getPlaylist() { return playlist; }

	/**
	 * Swaps the playlist without touching the player, so the loaded track keeps playing.
	 */
	public void setPlaylist(Playlist playlist) {
		this.playlist = playlist;
	}

	public AudioItem getCurrentItem() {
		// Before any track is loaded, this falls back to the playlist's current track.
		return currentItem != null ? currentItem : playlist != null ? playlist.getCurrentItem() : null;
	}

	public PlaybackState getState() { return playbackState; }
	public boolean isPlaying() { return playbackState == PlaybackState.Playing; }
	public boolean isPaused() { return playbackState == PlaybackState.Paused; }
	public boolean isStopped() { return playbackState == PlaybackState.Stopped; }

	/** A live stream is loaded. */
	public boolean isStreaming() {
		return playerAdapter != null && currentItem != null && currentItem.type != null && currentItem.type.isLiveStream();
	}

	public boolean hasTrack() { return playerAdapter != null; }

	/** Play position in ms, -1 before the track is prepared. */
	public int getCurrentPosition() {
		return playerAdapter != null && playerAdapter.isPrepared() ? playerAdapter.getCurrentPosition() : -1;
	}

	/** Track length in ms, -1 when unknown (not prepared, or a live stream). */
	public int getDuration() {
		return playerAdapter != null ? playerAdapter.getDuration() : -1;
	}

	public String getNowPlayingText() { return nowPlayingText; }

	public void setRepeatMode(Playlist.RepeatMode mode) {
		// The mode is also kept in the service, so it holds while there is no playlist;
		// getRepeatMode prefers the playlist's own mode.
		repeatMode = mode;
		if (playlist != null) {
			playlist.repeatMode = mode;
		}
	}

	public Playlist.RepeatMode getRepeatMode() { return playlist != null ? playlist.repeatMode : repeatMode; }
	/**
	 * Without a playlist, shuffle reads as SEQUENTIAL.
	 */
	public Playlist.ShuffleMode getShuffleMode() { return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL; }

	/** Set to false by the screens before each play request: cancels a pending play of a playlist being loaded. */
	public void setAutoPlay(boolean autoPlay) { this.autoPlay = autoPlay; }

	public String getPlayAction() { return ACTION_PLAY; }
	public String getPauseAction() { return ACTION_PAUSE; }
	public String getStopAction() { return ACTION_STOP; }
	public String getNextAction() { return ACTION_NEXT; }
	public String getPreviousAction() { return ACTION_PREVIOUS; }
	/**
	 * Skip and rewind use the same actions as next and previous.
	 */
	public String getSkipAction() { return ACTION_NEXT; }
	public String getRewindAction() { return ACTION_PREVIOUS; }
}

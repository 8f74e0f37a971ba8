/*
 * A soundboard playback service built on AudioService. onStartCommand maps intent actions to play,
 * pause, skip, stop, rewind, URL and conditional play or pause calls. Audio focus uses a cached
 * AudioFocusRequest on API 26 and later and the stream-based call before that, tracked in the
 * inherited focusState field. onCreate registers a receiver for the becoming-noisy broadcast, such
 * as headphones being unplugged, and onDestroy unregisters it. That receiver pauses playback by
 * feeding a pause intent back through onStartCommand.
 */
package com.dalvitix.dev10.englishaudiobiblecev;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.IBinder;

public class SoundboardService extends AudioService {

    // Audio focus request, only used from API level 26
    protected AudioFocusRequest audioFocusRequest = null;
    /**
     * The pause intent goes straight into onStartCommand on this instance, not through
     * startService, so the pause runs synchronously; onStartCommand reads only its action, so the
     * result is pause(true).
     */
    private BroadcastReceiver becomingNoisyReceiver = new BroadcastReceiver() {
        @Override
        public final void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action.equals(android.media.AudioManager.ACTION_AUDIO_BECOMING_NOISY)) {
                Intent pauseIntent = new Intent(getPauseAction(), null, context, AudioService.class);
                pauseIntent.putExtra("com.dalvitix.dev10.englishaudiobiblecev.extra.IGNORE_PAUSE_IF_STOPPED", true);
                onStartCommand(pauseIntent, 0, 0);
            }
        }
    };

    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder(this);
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Registration failures are swallowed, so the service still starts but will not pause on
        // noisy-audio events.
        try {
            getApplicationContext().registerReceiver(becomingNoisyReceiver, new IntentFilter(android.media.AudioManager.ACTION_AUDIO_BECOMING_NOISY));
        } catch (Exception e) {
        }
    }

    public void onDestroy() {
        super.onDestroy();

        // Unregistering a receiver that is not registered throws IllegalArgumentException;
        // swallowing it keeps teardown going when registration failed in onCreate.
        try {
            getApplicationContext().unregisterReceiver(becomingNoisyReceiver);
        } catch (Exception e) {
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent performs no action, and unknown actions are likewise ignored.
        if (intent != null) {
            String action = intent.getAction();
            if ("com.dalvitix.dev10.englishaudiobiblecev.soundboard.action.PLAY".equals(action)) {
                play(intent);
            } else if ("com.dalvitix.dev10.englishaudiobiblecev.soundboard.action.PAUSE".equals(action)) {
                pause(true);
            } else if ("com.dalvitix.dev10.englishaudiobiblecev.soundboard.action.SKIP".equals(action)) {
                skip();
            } else if ("com.dalvitix.dev10.englishaudiobiblecev.soundboard.action.STOP".equals(action)) {
                stop();
            } else if ("com.dalvitix.dev10.englishaudiobiblecev.soundboard.action.REWIND".equals(action)) {
                rewind();
            } else if ("com.dalvitix.dev10.englishaudiobiblecev.soundboard.action.URL".equals(action)) {
                playFromUrl(intent);
            } else if ("com.dalvitix.dev10.englishaudiobiblecev.soundboard.action.PAUSE_IF_PLAYING".equals(action)) {
                pauseIfPlaying();
            } else if ("com.dalvitix.dev10.englishaudiobiblecev.soundboard.action.PLAY_IF_PAUSED".equals(action)) {
                playIfPaused(intent);
            }
        }
        // START_NOT_STICKY tells the system not to recreate the service after it is killed unless
        // start intents are still pending.
        return START_NOT_STICKY;
    }

    @Override
    protected final void onSourceChanged(String newSource) {

    }

    @Override
    protected final void onProgress(String source, long position) {
        // does nothing
    }

    @Override
    final int getDefaultMode() {
        return 1;
    }

    @Override
    final int getAlternateMode() {
        return 2;
    }

    @Override
    final void play(Intent intent) {
        // When already playing and the adapter supports SEEK_TO, it first seeks to 0, so a
        // repeated play restarts the sound from the beginning before the base class handles the
        // intent.
        if (playbackState == SoundboardService.PlaybackState.Playing && playerAdapter != null
                && playerAdapter.supportsCommand(MediaPlayerAdapter.SoundboardCommand.SEEK_TO))
            playerAdapter.seekTo(0);
        super.play(intent);
    }

    @Override
    final AudioFocusRequest getAudioFocusRequest() {
        // Built once and cached, so abandonAudioFocus receives the same request object that was
        // used to gain focus, as AudioManager requires. Delayed gain is accepted, and
        // setWillPauseWhenDucked routes ducking to audioFocusHelper instead of letting the system
        // lower the volume.
        if (audioFocusRequest == null) {
            audioFocusRequest = new AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN)
                    .setAudioAttributes(getAudioAttributes())
                    .setAcceptsDelayedFocusGain(true)
                    .setWillPauseWhenDucked(true)
                    .setOnAudioFocusChangeListener(audioFocusHelper)
                    .build();
        }
        return audioFocusRequest;
    }

    @Override
    final void requestFocus() {
        // Focus is requested only when not already held and a helper exists; focusState changes
        // only on success, so a failed request leaves the state as it was and the next call tries
        // again.
        if (Build.VERSION.SDK_INT >= 26) {
            // Request audio focus for playback
            if (focusState != FocusState.Focused && audioFocusHelper != null
                    && audioFocusHelper.requestAudioFocus(getAudioFocusRequest())) {
                focusState = FocusState.Focused;
            }
        } else {
            if (focusState != FocusState.Focused && audioFocusHelper != null
                    && audioFocusHelper.requestAudioFocus(AudioManager.STREAM_MUSIC)) {
                focusState = FocusState.Focused;
            }
        }
    }

    @Override
    final void abandonFocus() {
        // Mirrors requestFocus: focusState drops to NoFocus only when the helper reports the
        // abandon succeeded.
        if (Build.VERSION.SDK_INT >= 26) {
            if (focusState == FocusState.Focused && audioFocusHelper != null) {
                if (audioFocusHelper.abandonAudioFocus(getAudioFocusRequest())) {
                    focusState = SoundboardService.FocusState.NoFocus;
                }
            }
        } else {
            if (focusState == FocusState.Focused && audioFocusHelper != null) {
                if (audioFocusHelper.abandonAudioFocus()) {
                    focusState = FocusState.NoFocus;
                }
            }
        }
    }

    /**
     * These action strings must match the ones compared in onStartCommand, or intents built from
     * them will be ignored.
     */
    @Override
    public final String getPlayAction() {
        return "com.dalvitix.dev10.englishaudiobiblecev.soundboard.action.PLAY";
    }

    @Override
    public final String getPauseAction() {
        return "com.dalvitix.dev10.englishaudiobiblecev.soundboard.action.PAUSE";
    }

    @Override
    public final String getStopAction() {
        return "com.dalvitix.dev10.englishaudiobiblecev.soundboard.action.STOP";
    }

    @Override
    public final String getSkipAction() {
        return "com.dalvitix.dev10.englishaudiobiblecev.soundboard.action.SKIP";
    }

    @Override
    public final String getRewindAction() {
        return "com.dalvitix.dev10.englishaudiobiblecev.soundboard.action.REWIND";
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        // The state is set to Playing before the notification update and startPlayback; the
        // notification text is the current title followed by the localized playing string in
        // parentheses.
        setPlaybackState(PlaybackState.Playing);
        updateNotification(getCurrentTitle() + " (" + getString(R.string.audio_notification_playing) + ")");
        startPlayback();
    }

    @Override
    protected final void onPlayStarted() {

    }

    @Override
    protected final void onPlayPaused() {

    }

    @Override
    protected final void onPlayStopped() {

    }

    @Override
    protected final void onPlayReleased() {

    }
}

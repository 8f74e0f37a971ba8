/*
 * Drives AudioService and SoundboardService under Robolectric by calling onStartCommand directly
 * with action intents and then running the main looper, so every state change, position tick and
 * notification update the service posts has happened before the assertions. A local broadcast
 * receiver registered in setUp records every service broadcast in arrival order. states() drains
 * that record and last() reads the newest matching intent, so a test must read last() before it
 * calls states(). Playlists are built in memory with numbered titles over asset files whose shadow
 * players all report the same fixed duration, and simulated time is moved forward with idleFor to
 * reach track ends.
 */
package com.dalvitix.dev10.englishaudiobiblecev;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowNotificationManager;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {
	/**
	 * Length in milliseconds that every shadowed data source reports; the end-of-track tests wait
	 * DURATION + 100 = 5100 ms so that exactly one track end is crossed per wait.
	 */
	private static final int DURATION = 5000;
	/**
	 * Action prefix for SoundboardService commands; tests append PLAY, PAUSE or STOP to it rather
	 * than using the action getters that AudioService offers.
	 */
	private static final String SOUNDBOARD = "com.dalvitix.dev10.englishaudiobiblecev.soundboard.action.";

	private final Application context = RuntimeEnvironment.getApplication();
	/**
	 * Every broadcast received since the last states() call, in arrival order; it is shared by
	 * states() and last().
	 */
	private final List<Intent> broadcasts = new ArrayList<>();

	/**
	 * Runs before each test: every data source becomes a 5000 ms track with a zero preparation
	 * delay, so preparation finishes on the next looper pass, and the receiver starts recording
	 * the service's broadcasts.
	 */
	@Before
	public void setUp() {
		// The host's part: the shadow MediaPlayer knows every data source as a 5 s track
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(DURATION, 0));
		IntentFilter filter = new IntentFilter();
		// Only these five broadcast actions are recorded; any other local broadcast never reaches
		// the list.
		for (String name : new String[] { "STATE_CHANGED", "POSITION_CHANGED", "NOW_PLAYING_TEXT_CHANGED", "TRACK_CHANGED", "ERROR" }) {
			filter.addAction("com.dalvitix.dev10.englishaudiobiblecev.broadcast." + name);
		}
		LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context c, Intent intent) {
				broadcasts.add(intent);
			}
		}, filter);
	}

	/**
	 * Builds a playlist owned by Audio39372 where file i gets the title "Track i+1" and the type
	 * "asset", with an empty descriptions array; for example, two files give "Track 1" and "Track
	 * 2". The owner class name is what the notification's content intent later targets.
	 */
	private static Playlist playlist(Playlist.RepeatMode mode, String... files) {
		String[] titles = new String[files.length];
		String[] types = new String[files.length];
		for (int i = 0; i < files.length; i++) {
			titles[i] = "Track " + (i + 1);
			types[i] = "asset";
		}
		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder("Audio39372", "Test");
		builder.ownerClassName = "com.dalvitix.dev10.englishaudiobiblecev.Audio39372";
		builder.repeatMode = mode;
		return builder.addTracks(files, titles, new String[0], types).build();
	}

	/**
	 * Creates the service through onCreate only, without onStartCommand, and then hands it the
	 * playlist, so nothing plays until command() is called.
	 */
	private <T extends AudioService> T start(Class<T> type, Playlist playlist) {
		T service = Robolectric.buildService(type).create().get();
		service.setPlaylist(playlist);
		return service;
	}

	/**
	 * Sends one action straight to onStartCommand with start id 1, then idles the main looper so
	 * posted work has run before the caller asserts. An index below zero leaves out the
	 * TRACK_INDEX extra, which is how the default of starting at the first track is checked.
	 */
	private void command(AudioService service, String action, int index) {
		Intent intent = new Intent(action, null, context, service.getClass());
		if (index >= 0) {
			intent.putExtra("com.dalvitix.dev10.englishaudiobiblecev.extra.TRACK_INDEX", index);
		}
		service.onStartCommand(intent, 0, 1);
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The STATE extras broadcast since the last call. */
	private List<String> states() {
		List<String> states = new ArrayList<>();
		for (Intent intent : broadcasts) {
			if (intent.getAction().endsWith("STATE_CHANGED")) {
				states.add(intent.getStringExtra("com.dalvitix.dev10.englishaudiobiblecev.extra.STATE"));
			}
		}
		// Clearing here means each call returns only the states since the previous call, and it
		// also drops every other recorded broadcast, so last() cannot see anything from before it.
		broadcasts.clear();
		return states;
	}

	/**
	 * Returns the most recent recorded broadcast whose action ends with the given suffix, or null
	 * when none has arrived since the last states() call.
	 */
	private Intent last(String action) {
		Intent found = null;
		for (Intent intent : broadcasts) {
			if (intent.getAction().endsWith(action)) {
				found = intent;
			}
		}
		return found;
	}

	@Test
	public void playWithNoTrackChosenStartsAtTheFirst() {
		AudioService service = start(AudioService.class, playlist(Playlist.RepeatMode.OFF, "track1.wav", "track2.wav"));
		command(service, service.getPlayAction(), -1);
		assertTrue(service.isPlaying());
		assertEquals("Track 1", service.getNowPlayingText());
	}

	@Test
	public void playPauseResumeSeekStop() {
		AudioService service = start(AudioService.class, playlist(Playlist.RepeatMode.OFF, "track1.wav", "track2.wav"));
		command(service, service.getPlayAction(), 1);
		// last() is read before states() is called below, because states() clears the record.
		assertEquals("Track 2", last("NOW_PLAYING_TEXT_CHANGED").getStringExtra("com.dalvitix.dev10.englishaudiobiblecev.extra.NOW_PLAYING_TEXT"));
		assertNotNull(last("TRACK_CHANGED"));
		assertEquals(List.of("Preparing", "Playing"), states());
		assertTrue(service.isPlaying());
		assertEquals(DURATION, service.getDuration());
		assertEquals("Track 2", service.getNowPlayingText());
		assertEquals("Track 2", PlaybackLabels.getLabel(context, 1));

		// Playing in the foreground; the notification reopens the playlist's screen at the track
		Notification notification = shadowOf(service).getLastForegroundNotification();
		// The saved intent targets the playlist's ownerClassName and carries the track index under
		// AutoPlayTrack, here 1 for the second track.
		Intent open = shadowOf(notification.contentIntent).getSavedIntent();
		assertEquals("com.dalvitix.dev10.englishaudiobiblecev.Audio39372", open.getComponent().getClassName());
		assertEquals(1, open.getIntExtra("AutoPlayTrack", -1));
		assertTrue(open.getBooleanExtra("fromNotification", false));

		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
		// After 1.5 s of playback the newest position broadcast must carry 1000 ms rather than
		// 1500, so the service reports positions in steps rather than continuously.
		assertEquals(1000, last("POSITION_CHANGED").getIntExtra("com.dalvitix.dev10.englishaudiobiblecev.extra.SEEK_POSITION", -1));

		command(service, service.getPauseAction(), -1);
		assertEquals(List.of("Paused"), states());
		assertTrue(service.isPaused());

		// Play on the paused track resumes it where it was
		service.retryCount = 0;
		service.setAutoPlay(false);
		command(service, service.getPlayAction(), 1);
		assertEquals(List.of("Playing"), states());

		// seekTo is called directly rather than through an intent, so the looper is idled by hand
		// to let the position broadcast arrive.
		service.seekTo(3000);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(3000, service.getCurrentPosition());
		assertEquals(3000, last("POSITION_CHANGED").getIntExtra("com.dalvitix.dev10.englishaudiobiblecev.extra.SEEK_POSITION", -1));

		// After Stop no track is held and the position reads -1; the service also leaves the
		// foreground and stops itself.
		command(service, service.getStopAction(), -1);
		assertEquals(List.of("Stopped"), states());
		assertFalse(service.hasTrack());
		assertEquals(-1, service.getCurrentPosition());
		assertTrue(shadowOf(service).isForegroundStopped());
		assertTrue(shadowOf(service).isStoppedBySelf());
	}

	@Test
	public void trackEndFollowsRepeatMode() {
		// OFF: the last track's end stops
		AudioService service = start(AudioService.class, playlist(Playlist.RepeatMode.OFF, "track1.wav", "track2.wav"));
		// Each wait of DURATION + 100 ms crosses one track end: the first moves on to index 1, and
		// the second ends the last track, which stops playback under OFF.
		command(service, service.getPlayAction(), 0);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(DURATION + 100));
		assertEquals(1, service.getPlaylist().getCurrentIndex());
		assertEquals("Track 2", service.getNowPlayingText());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(DURATION + 100));
		assertTrue(service.isStopped());
		assertEquals(List.of("Preparing", "Playing", "Preparing", "Playing", "Stopped"), states());

		// ALL_TRACKS: it wraps to the first track
		service.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
		// Starting at index 1 of 2 under ALL_TRACKS, the end of the track wraps the index to 0 and
		// playback goes on.
		command(service, service.getPlayAction(), 1);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(DURATION + 100));
		assertEquals(0, service.getPlaylist().getCurrentIndex());
		assertTrue(service.isPlaying());

		// ONE_TRACK: the same track plays again
		service.setRepeatMode(Playlist.RepeatMode.ONE_TRACK);
		// Drains the states so far, so the next assertion sees only what the end of the track
		// produces under ONE_TRACK: the same index prepared and played again.
		states();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(DURATION + 100));
		assertEquals(0, service.getPlaylist().getCurrentIndex());
		assertEquals(List.of("Preparing", "Playing"), states());
	}

	@Test
	public void nextAndPrevious() {
		AudioService service = start(AudioService.class, playlist(Playlist.RepeatMode.OFF, "track1.wav", "track2.wav"));
		command(service, service.getPlayAction(), 0);
		command(service, service.getNextAction(), -1);
		assertEquals("Track 2", service.getNowPlayingText());
		assertTrue(service.isPlaying());
		// Next at the last track without repeat stops
		command(service, service.getNextAction(), -1);
		assertTrue(service.isStopped());

		// Plays the second track again so that Previous has a track to go back from.
		command(service, service.getPlayAction(), 1);
		command(service, service.getPreviousAction(), -1);
		assertEquals(0, service.getPlaylist().getCurrentIndex());
		assertEquals("Track 1", service.getNowPlayingText());
		// Previous at the first track starts it again
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2000));
		// The 2 s wait puts the position well past zero, so reading 0 afterwards shows that
		// Previous restarted the track.
		command(service, service.getPreviousAction(), -1);
		assertEquals(0, service.getCurrentPosition());
		assertTrue(service.isPlaying());
	}

	@Test
	public void badDataSourceBroadcastsError() {
		// missing.wav is expected to fail to start; the ERROR broadcast must name the failing
		// track by its title, and the service must end up stopped.
		AudioService service = start(AudioService.class, playlist(Playlist.RepeatMode.OFF, "missing.wav"));
		command(service, service.getPlayAction(), 0);
		Intent error = last("ERROR");
		assertNotNull(error);
		assertTrue(error.getStringExtra("com.dalvitix.dev10.englishaudiobiblecev.extra.ERROR_MESSAGE").contains("Track 1"));
		assertTrue(service.isStopped());
	}

	@Test
	public void freshPlaylistIsSwappedInKeepingTheTrack() {
		AudioService service = start(AudioService.class, playlist(Playlist.RepeatMode.OFF, "track1.wav", "track2.wav"));
		command(service, service.getPlayAction(), 1);
		Playlist fresh = playlist(Playlist.RepeatMode.OFF, "track1.wav", "track2.wav", "track1.wav");
		// The expansion is announced through a static method, so it reaches the running service
		// without a reference to it; the fresh three-track playlist replaces the old one, keeps
		// the current index 1, and playback goes on.
		AudioService.onPlaylistExpanded(fresh);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(fresh, service.getPlaylist());
		assertEquals(1, fresh.getCurrentIndex());
		assertTrue(service.isPlaying());
	}

	@Test
	public void soundboardCommands() {
		SoundboardService service = start(SoundboardService.class, playlist(Playlist.RepeatMode.OFF, "track1.wav", "track2.wav"));
		// Playing requests full audio focus (AUDIOFOCUS_GAIN), which is checked through the last
		// focus request the shadow AudioManager recorded.
		command(service, SOUNDBOARD + "PLAY", 0);
		assertTrue(service.isPlaying());
		assertEquals(AudioManager.AUDIOFOCUS_GAIN, shadowOf((AudioManager) context.getSystemService(Context.AUDIO_SERVICE))
				.getLastAudioFocusRequest().audioFocusRequest.getFocusGain());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2000));
		// Play again while playing starts the sound from the beginning
		command(service, SOUNDBOARD + "PLAY", 0);
		// A replay after 2 s brings the position back to 0 without new states, since the final
		// state list holds only one Preparing and one Playing.
		assertEquals(0, service.getCurrentPosition());
		command(service, SOUNDBOARD + "PAUSE", -1);
		assertTrue(service.isPaused());
		command(service, SOUNDBOARD + "STOP", -1);
		assertTrue(service.isStopped());
		assertEquals(List.of("Preparing", "Playing", "Paused", "Stopped"), states());
	}

	@Test
	public void soundboardNotificationFollowsPauseAndStop() {
		SoundboardService service = start(SoundboardService.class, playlist(Playlist.RepeatMode.OFF, "track1.wav"));
		ShadowNotificationManager manager = shadowOf((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE));
		command(service, SOUNDBOARD + "PLAY", 0);
		// The soundboard keeps a single notification whose text is the title followed by the state
		// in parentheses; Stop removes it entirely.
		assertEquals("Track 1 (Playing)", manager.getAllNotifications().get(0).extras.getString(Notification.EXTRA_TEXT));
		command(service, SOUNDBOARD + "PAUSE", -1);
		assertEquals("Track 1 (Paused)", manager.getAllNotifications().get(0).extras.getString(Notification.EXTRA_TEXT));
		command(service, SOUNDBOARD + "STOP", -1);
		assertEquals(0, manager.getAllNotifications().size());
	}

	@Test
	public void timeFormats() {
		// Input is in milliseconds: negatives clamp to 0:00, 59999 truncates to 59 s, 725000 is 12
		// min 5 s, hours appear from 3600000 on, and 36123000 is 10 h 2 min 3 s, with minutes
		// padded to two digits once hours show.
		assertEquals("0:00", TimeFormatter.format(-5));
		assertEquals("0:59", TimeFormatter.format(59999));
		assertEquals("12:05", TimeFormatter.format(725000));
		assertEquals("1:00:00", TimeFormatter.format(3600000));
		assertEquals("10:02:03", TimeFormatter.format(36123000));
	}
}

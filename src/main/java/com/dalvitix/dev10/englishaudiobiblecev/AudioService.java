package com.dalvitix.dev10.englishaudiobiblecev;

// CONTRACT SKELETON (owner: audio-service helper). Signatures are shared; bodies get replaced.

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class AudioService extends Service {

	public enum PlaybackState { Stopped, Preparing, Playing, Paused }

	public static final String ACTION_START = "com.dalvitix.dev10.englishaudiobiblecev.audio.action.START";
	public static final String ACTION_PLAY = "com.dalvitix.dev10.englishaudiobiblecev.audio.action.PLAY";
	public static final String ACTION_PAUSE = "com.dalvitix.dev10.englishaudiobiblecev.audio.action.PAUSE";
	public static final String ACTION_STOP = "com.dalvitix.dev10.englishaudiobiblecev.audio.action.STOP";
	public static final String ACTION_NEXT = "com.dalvitix.dev10.englishaudiobiblecev.audio.action.NEXT";
	public static final String ACTION_PREVIOUS = "com.dalvitix.dev10.englishaudiobiblecev.audio.action.PREVIOUS";

	/** Set to 0 by the screens before each play request. */
	public int retryCount;

	public static void onPlaylistLoaded(Playlist playlist) { }
	public static void onPlaylistExpanded(Playlist playlist) { }

	public Playlist getPlaylist() { return null; }
	public void setPlaylist(Playlist playlist) { }
	public AudioItem getCurrentItem() { return null; }
	public PlaybackState getState() { return PlaybackState.Stopped; }
	public boolean isPlaying() { return false; }
	public boolean isPaused() { return false; }
	public boolean isStopped() { return true; }
	public boolean isStreaming() { return false; }
	public boolean hasTrack() { return false; }
	public int getCurrentPosition() { return -1; }
	public int getDuration() { return -1; }
	public void seekTo(int positionMs) { }
	public String getNowPlayingText() { return ""; }
	public void setRepeatMode(Playlist.RepeatMode mode) { }
	public Playlist.RepeatMode getRepeatMode() { return Playlist.RepeatMode.OFF; }
	public Playlist.ShuffleMode getShuffleMode() { return Playlist.ShuffleMode.SEQUENTIAL; }
	/** Set to false by the screens before each play request. */
	public void setAutoPlay(boolean autoPlay) { }
	public String getPlayAction() { return ACTION_PLAY; }
	public String getPauseAction() { return ACTION_PAUSE; }
	public String getStopAction() { return ACTION_STOP; }
	public String getNextAction() { return ACTION_NEXT; }
	public String getPreviousAction() { return ACTION_PREVIOUS; }

	@Override
	public IBinder onBind(Intent intent) { return new ServiceBinder(this); }
}

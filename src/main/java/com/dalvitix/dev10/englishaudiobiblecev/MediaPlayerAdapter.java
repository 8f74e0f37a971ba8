/*
 * Wraps a MediaPlayer and keeps two flags: prepared, set once the prepared callback fires, and
 * liveStream, set by the string setDataSource. Until prepared, pause does nothing, position reads
 * 0 and duration -1.
 */
package com.dalvitix.dev10.englishaudiobiblecev;

import android.content.res.AssetFileDescriptor;
import android.media.AudioAttributes;
import android.media.MediaPlayer;
import android.os.Build;

import java.io.IOException;

/** Wraps one android.media.MediaPlayer for the audio services; a live stream cannot seek. */
public class MediaPlayerAdapter {

	public enum SoundboardCommand { SEEK_TO }

	private final MediaPlayer player = new MediaPlayer();
	private boolean prepared;
	private boolean liveStream;

	public MediaPlayerAdapter(AudioAttributes attributes, MediaPlayer.OnPreparedListener preparedListener,
			MediaPlayer.OnCompletionListener completionListener, MediaPlayer.OnErrorListener errorListener) {
		player.setAudioAttributes(attributes);
		// prepared is set before the caller's listener runs, so that listener can already read the
		// position and duration.
		player.setOnPreparedListener(mp -> {
			prepared = true;
			preparedListener.onPrepared(mp);
		});
		player.setOnCompletionListener(completionListener);
		player.setOnErrorListener(errorListener);
	}

	public void setDataSource(AssetFileDescriptor fd) throws IOException {
		try {
			// setDataSource(AssetFileDescriptor) exists from API 24; older versions need the
			// descriptor, offset and length passed separately.
			if (Build.VERSION.SDK_INT >= 24) {
				player.setDataSource(fd);
			} else {
				player.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
			}
		} finally {
			// Runs whether or not setDataSource throws.
			fd.close();
		}
	}

	public void setDataSource(String pathOrUrl, boolean liveStream) throws IOException {
		this.liveStream = liveStream;
		player.setDataSource(pathOrUrl);
	}

	public void prepareAsync() {
		player.prepareAsync();
	}

	public boolean isPrepared() {
		return prepared;
	}

	public boolean supportsCommand(SoundboardCommand command) {
		// The command is not checked: seeking is offered only on a prepared source that is not
		// live.
		return prepared && !liveStream;
	}

	public void start() {
		player.start();
	}

	public void pause() {
		if (prepared && player.isPlaying()) {
			player.pause();
		}
	}

	public void seekTo(int positionMs) {
		player.seekTo(positionMs);
	}

	public void setVolume(float volume) {
		player.setVolume(volume, volume);
	}

	public int getCurrentPosition() {
		return prepared ? player.getCurrentPosition() : 0;
	}

	public int getDuration() {
		// -1 stands for an unknown length, both for live streams and before preparation.
		return prepared && !liveStream ? player.getDuration() : -1;
	}

	public void release() {
		// Cleared first, so later queries return their defaults instead of calling the released
		// player.
		prepared = false;
		player.release();
	}
}

/*
 * Wraps AudioManager's focus calls in both API styles: the request-object pair for newer platforms
 * and the listener-based pair for older ones. Each call returns true only when the platform grants
 * it. As the registered listener, it passes every focus change on to the AudioService given at
 * construction.
 */
package com.dalvitix.dev10.englishaudiobiblecev;

import android.content.Context;
import android.media.AudioFocusRequest;
import android.media.AudioManager;

/** Asks AudioManager for audio focus and passes focus changes to its service. */
public class AudioFocusHelper implements AudioManager.OnAudioFocusChangeListener {

	private final AudioManager audioManager;
	private final AudioService service;

	public AudioFocusHelper(Context context, AudioService service) {
		this.audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
		this.service = service;
	}

	public boolean requestAudioFocus(AudioFocusRequest request) {
		return audioManager.requestAudioFocus(request) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
	}

	@SuppressWarnings("deprecation")
	public boolean requestAudioFocus(int streamType) {
		// Asks for full, lasting focus (AUDIOFOCUS_GAIN) on the given stream, with this object as
		// the listener.
		return audioManager.requestAudioFocus(this, streamType, AudioManager.AUDIOFOCUS_GAIN) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
	}

	public boolean abandonAudioFocus(AudioFocusRequest request) {
		return audioManager.abandonAudioFocusRequest(request) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
	}

	@SuppressWarnings("deprecation")
	public boolean abandonAudioFocus() {
		return audioManager.abandonAudioFocus(this) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
	}

	@Override
	public void onAudioFocusChange(int focusChange) {
		service.onAudioFocusChange(focusChange);
	}
}

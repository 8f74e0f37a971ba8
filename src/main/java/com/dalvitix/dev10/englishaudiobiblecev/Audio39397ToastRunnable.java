/*
 * Closes dialog 3 and shows a long toast, with Audio39397 as its Context, saying the track info
 * could not be obtained.
 */
package com.dalvitix.dev10.englishaudiobiblecev;

import android.widget.Toast;

final class Audio39397ToastRunnable implements Runnable {
	final Audio39397 audio;
	Audio39397ToastRunnable(
		final Audio39397 audio
	) {
		this.audio = audio;
	}
	@Override
	public final void run() {
		audio.removeDialog(3);
		Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}

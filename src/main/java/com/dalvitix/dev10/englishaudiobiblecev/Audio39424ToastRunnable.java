/*
 * Runnable that, when run, removes managed dialog 3 from the held Audio39424 activity and then
 * shows a long toast saying the track info could not be obtained.
 */
package com.dalvitix.dev10.englishaudiobiblecev;

import android.widget.Toast;

/**
 * Dismisses dialog 3 and tells the user the track info could not be obtained.
 */
final class Audio39424ToastRunnable implements Runnable {
	final Audio39424 audio;

	Audio39424ToastRunnable(Audio39424 playActivity) {
		this.audio = playActivity;
	}

	@Override
	public final void run() {
		audio.removeDialog(3);
		// The activity acts as the Context for the toast, so this must run on the UI thread.
		Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}

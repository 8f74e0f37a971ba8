/*
 * Runnable that closes dialog 3 on an Audio39437 and shows the unable_to_get_track_info message as
 * a long toast.
 */
package com.dalvitix.dev10.englishaudiobiblecev;

import android.widget.Toast;

final class Audio39437ToastRunnable implements Runnable {
	final Audio39437 owner;

	Audio39437ToastRunnable(Audio39437 audio) {
		this.owner = audio;
	}

	@Override
	public void run() {
		this.owner.removeDialog(3);
		Toast.makeText(this.owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}

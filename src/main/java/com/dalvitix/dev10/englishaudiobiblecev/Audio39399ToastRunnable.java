/*
 * Closes the owner's progress dialog (id 3) and shows a long toast saying the track info could not
 * be fetched.
 */
package com.dalvitix.dev10.englishaudiobiblecev;

import android.widget.Toast;

final class Audio39399ToastRunnable implements Runnable {
	final Audio39399 owner;

	Audio39399ToastRunnable(final Audio39399 audio39399) {
		super();
		owner = audio39399;
	}

	@Override
	public final void run() {
		owner.removeDialog(3);
		Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}

/*
 * Failure runnable: it removes dialog 3 and shows a long toast, leaving infoTask, pendingItem and
 * the track-info fields as they are.
 */
package com.dalvitix.dev10.englishaudiobiblecev;

import android.widget.Toast;

/**
 * Closes dialog 3 and shows a toast when track info cannot be had at all.
 */
final class Audio39378ToastRunnable implements Runnable {
	final Audio39378 owner;

	Audio39378ToastRunnable(Audio39378 activity) {
		this.owner = activity;
	}

	@Override
	public final void run() {
		owner.removeDialog(3);
		Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}

}

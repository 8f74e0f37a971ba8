/*
 * Runnable that lets an Audio39435 drop dialog 3 and show the unable_to_get_track_info message as
 * a long toast.
 */
package com.dalvitix.dev10.englishaudiobiblecev;

import android.widget.Toast;

final class Audio39435ToastRunnable implements Runnable {

	final Audio39435 owner;

	Audio39435ToastRunnable(Audio39435 audio39435) {
		owner = audio39435;
	}
	
	@Override
	public final void run() {
		// Dialog 3 is dismissed and a toast is shown instead; the track info fields are left
		// unchanged.
		owner.removeDialog(3);
		Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
 }

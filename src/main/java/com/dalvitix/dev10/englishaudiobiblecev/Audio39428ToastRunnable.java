/*
 * Runnable bound to an Audio39428 activity, which it also uses as the toast's Context. It writes
 * no track info field.
 */
package com.dalvitix.dev10.englishaudiobiblecev;

import android.widget.Toast;

final class Audio39428ToastRunnable implements Runnable {
	
	Audio39428ToastRunnable(Audio39428 activity) {
		this.activity = activity;
	}

	Audio39428 activity;
	
	@Override
	public final void run() {
		// When no track info is available, dialog 3 is dismissed and only a toast is shown, with
		// no info dialog.
		activity.removeDialog(3);
		
		Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}

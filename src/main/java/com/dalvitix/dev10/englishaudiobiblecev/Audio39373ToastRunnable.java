/*
 * Runnable for a failed track info request: it removes progress dialog 3 from the outer activity
 * and shows a long toast saying the info could not be obtained.
 */
package com.dalvitix.dev10.englishaudiobiblecev;

import android.widget.Toast;

/**
 * Closes dialog 3 and shows a toast when track info cannot be obtained.
 */
final class Audio39373ToastRunnable implements Runnable {
	final Audio39373 outer;

	Audio39373ToastRunnable(Audio39373 audio39373) {
		super();
		outer = audio39373;
	}

	@Override
	public final void run() {
		outer.removeDialog(3);
		// 1 is Toast.LENGTH_LONG.
		Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}

package com.dalvitix.dev10.englishaudiobiblecev;

import android.widget.Toast;

/**
 * Closes dialog 3 and shows a toast when track info cannot be had at all.
 */
final class Audio39378ToastRunnable implements Runnable {
	final Audio39378 this$0;

	Audio39378ToastRunnable(Audio39378 activity) {
		this.this$0 = activity;
	}

	@Override
	public final void run() {
		this$0.removeDialog(3);
		Toast.makeText(this$0, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}

}

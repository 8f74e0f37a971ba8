package com.dalvitix.dev10.englishaudiobiblecev;

import android.widget.Toast;

/**
 * Closes dialog 3 and tells the user track info could not be read.
 */
final class TrackInfoErrorRunnable implements Runnable {
	final Audio39419 activity;

	TrackInfoErrorRunnable(final Audio39419 activity) {
		this.activity = activity;
	}

	@Override
	public final void run() {
		activity.removeDialog(3);
		Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}

package com.dalvitix.dev10.englishaudiobiblecev;

import android.widget.Toast;

/**
 * Closes dialog 3 and shows a long toast instead of the track info dialog.
 */
final class UnableToGetInfoRunnable implements Runnable {
	final Audio39406 outer;
	UnableToGetInfoRunnable(Audio39406 outer) { this.outer = outer; }
	
	@Override
	public final void run() {
		outer.removeDialog(3);
		Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}

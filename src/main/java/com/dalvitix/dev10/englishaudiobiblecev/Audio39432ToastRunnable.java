/*
 * Runnable bound to an Audio39432 activity, which also serves as the toast's Context. Unlike the
 * error and metadata paths, it writes no track info field and opens no dialog.
 */
package com.dalvitix.dev10.englishaudiobiblecev;

import android.widget.Toast;

final class Audio39432ToastRunnable implements Runnable {

	final Audio39432 outer;


	Audio39432ToastRunnable(final Audio39432 audio39432) {
		outer = audio39432;
	}


	/**
	 * Used when no track info can be shown: closes dialog 3 and reports the failure with a toast
	 * instead.
	 */
	@Override
	public final void run() {
		outer.removeDialog(3);
		Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}

}

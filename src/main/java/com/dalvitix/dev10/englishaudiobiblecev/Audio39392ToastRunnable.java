/*
 * Posted when an Audio39392 track-info request cannot go ahead. Unlike the error runnable, it
 * shows no info dialog and leaves the owner's track-info fields unchanged.
 */
package com.dalvitix.dev10.englishaudiobiblecev;

import android.widget.Toast;

/**
 * Closes dialog 3 and tells the user the track info could not be loaded.
 */
final class Audio39392ToastRunnable implements Runnable {

	final Audio39392 owner;
	
	Audio39392ToastRunnable(Audio39392 audio39392) {
		
		owner = audio39392;
	
	}

	@Override
	public final void run() {
		
		owner.removeDialog(3);
		// Duration 1 is Toast.LENGTH_LONG.
		Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	
	}

}

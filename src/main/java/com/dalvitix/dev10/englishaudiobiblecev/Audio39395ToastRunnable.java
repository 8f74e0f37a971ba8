/*
 * Runnable posted when track info cannot be fetched: it closes the owner's dialog 3 and then shows
 * a long toast with the unable-to-get-track-info message.
 */
package com.dalvitix.dev10.englishaudiobiblecev;

import android.widget.Toast;

final class Audio39395ToastRunnable implements Runnable
{
	final Audio39395 owner;
	
	Audio39395ToastRunnable(Audio39395 audio39395)
	{
		owner = audio39395;
	}

	@Override
	public final void run()
	{
		// Dialog 3 is closed before the toast is shown so it does not stay on screen after the
		// failure.
		owner.removeDialog(3);
		// The duration value 1 is Toast.LENGTH_LONG.
		Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}

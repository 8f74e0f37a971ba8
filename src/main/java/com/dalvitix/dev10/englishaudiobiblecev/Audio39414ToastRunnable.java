/*
 * Ends a failed track info lookup on the Audio39414 activity by removing dialog 3 and showing the
 * unable_to_get_track_info message. Dialog 2 is not opened and no fields change.
 */
package com.dalvitix.dev10.englishaudiobiblecev;

import android.widget.Toast;

/**
 * Closes dialog 3 and tells the user track info could not be found; a toast length of 1 is the
 * long duration.
 */
final class Audio39414ToastRunnable implements Runnable
{
	final Audio39414 owner;

	Audio39414ToastRunnable(final Audio39414 owner)
	{
		this.owner = owner;
	}

	@Override
	public final void run()
	{
		owner.removeDialog(3);
		Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}

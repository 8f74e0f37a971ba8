package com.dalvitix.dev10.englishaudiobiblecev;

import android.widget.Toast;

/**
 * Closes dialog 3 and tells the user track info could not be found; a toast length of 1 is the
 * long duration.
 */
final class Audio39414ToastRunnable implements Runnable
{
	final Audio39414 BA;

	Audio39414ToastRunnable(final Audio39414 ba)
	{
		BA = ba;
	}

	@Override
	public final void run()
	{
		BA.removeDialog(3);
		Toast.makeText(BA, R.string.unable_to_get_track_info, 1).show();
	}
}

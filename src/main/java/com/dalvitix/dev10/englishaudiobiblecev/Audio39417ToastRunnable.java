/*
 * Keeps just the owner activity, used both to remove dialog 3 and as the Context of the long
 * toast.
 */
package com.dalvitix.dev10.englishaudiobiblecev;

import android.widget.Toast;

final class Audio39417ToastRunnable
	implements Runnable
{
	final Audio39417 owner;

	Audio39417ToastRunnable(Audio39417 audio39417)
	{
		owner = audio39417;
	}

	/**
	 * Closes dialog 3 and tells the user track info is unavailable.
	 */
	@Override
    public final void run()
    {
		owner.removeDialog(3);
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}

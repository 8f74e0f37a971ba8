package com.dalvitix.dev10.englishaudiobiblecev;

import android.widget.Toast;

final class Audio39417ToastRunnable
	implements Runnable
{
	final Audio39417 this$0;

	Audio39417ToastRunnable(Audio39417 audio39417)
	{
		this$0 = audio39417;
	}

	/**
	 * Closes dialog 3 and tells the user track info is unavailable.
	 */
	@Override
    public final void run()
    {
		this$0.removeDialog(3);
        Toast.makeText(this$0, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}

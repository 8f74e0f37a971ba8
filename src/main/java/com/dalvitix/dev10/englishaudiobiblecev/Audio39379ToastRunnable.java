/*
 * A Runnable for a handler that ends a failed track info lookup on an Audio39379 activity; run
 * touches dialogs and toasts, so it must run on the UI thread.
 */
package com.dalvitix.dev10.englishaudiobiblecev;

import android.widget.Toast;

final class Audio39379ToastRunnable implements Runnable
{
	final Audio39379 audio;
	
	Audio39379ToastRunnable(final Audio39379 audio)
	{
		super();
		this.audio = audio;
	}
	
	@Override
	public final void run()
	{
		// Dismisses the loading dialog and shows a long toast, since no track info can be
		// displayed.
		audio.removeDialog(3);
		Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}

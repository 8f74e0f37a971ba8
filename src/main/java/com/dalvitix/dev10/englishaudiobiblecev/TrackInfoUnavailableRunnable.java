/*
 * Runnable that removes dialog 3 from the given Audio39376 and shows a long toast saying track
 * info could not be obtained.
 */
package com.dalvitix.dev10.englishaudiobiblecev;

import android.widget.Toast;

final class TrackInfoUnavailableRunnable implements Runnable
{
	final Audio39376 audio;

	TrackInfoUnavailableRunnable(Audio39376 audio)
	{
		this.audio = audio;
	}

	@Override
	public final void run()
	{
		audio.removeDialog(3);
		Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}

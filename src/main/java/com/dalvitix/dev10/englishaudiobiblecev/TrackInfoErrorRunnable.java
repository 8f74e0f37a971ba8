/*
 * Removes dialog 3 from an Audio39383 and shows the unable_to_get_track_info string as a long
 * toast, using audio as the Context.
 */
package com.dalvitix.dev10.englishaudiobiblecev;

import android.widget.Toast;

final class TrackInfoErrorRunnable implements Runnable
{
	TrackInfoErrorRunnable (final Audio39383 audio) {
		this.audio = audio;
	}

	@Override
	public final void run () {
		audio.removeDialog(3);
		Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG)
				.show()
		;
	}

	private final Audio39383 audio;
}

/*
 * A Runnable that removes dialog 3 from the given Audio39423 and shows a long toast saying the
 * track info could not be obtained.
 */
package com.dalvitix.dev10.englishaudiobiblecev;

import android.widget.Toast;

final class TrackInfoFailedRunnable implements Runnable {
    TrackInfoFailedRunnable(Audio39423 audio) {
        super();
        this.audio = audio;
    }

    @Override
    public final void run() {
        audio.removeDialog(3);
        Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

    final Audio39423 audio;
}

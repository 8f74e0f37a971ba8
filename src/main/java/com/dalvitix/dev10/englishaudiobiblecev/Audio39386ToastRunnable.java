/*
 * Closes dialog 3 and shows a long toast saying the track info could not be retrieved.
 */
package com.dalvitix.dev10.englishaudiobiblecev;

import android.widget.Toast;

final class Audio39386ToastRunnable implements Runnable {
    final Audio39386 audio;

    Audio39386ToastRunnable(Audio39386 audio) {
        super();
        this.audio = audio;
    }

    @Override
    public final void run() {
        audio.removeDialog(3);
        Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}

/*
 * Ends the track-info flow without any dialog. It removes dialog 3 and shows the
 * unable_to_get_track_info message as a long toast, leaving the activity's track-info fields as
 * they were.
 */
package com.dalvitix.dev10.englishaudiobiblecev;

import android.widget.Toast;

/**
 * Used when no track info can be shown at all: closes dialog 3 and shows a toast instead of the
 * info dialog.
 */
final class Audio39415ToastRunnable implements Runnable {
    Audio39415ToastRunnable(Audio39415 audio) {
        this.audio = audio;
    }
    final Audio39415 audio;

    @Override
    public final void run () {
        audio.removeDialog(3);

        Toast.makeText(
            audio,
            R.string.unable_to_get_track_info,
            Toast.LENGTH_LONG
        ).show();
    }
}

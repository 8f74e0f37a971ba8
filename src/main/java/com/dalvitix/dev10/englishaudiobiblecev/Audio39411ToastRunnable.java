/*
 * Failure runnable for a track-info request. It closes dialog 3, shows the
 * unable_to_get_track_info string as a long toast, and changes no owner fields.
 */
package com.dalvitix.dev10.englishaudiobiblecev;

import android.widget.Toast;

final class Audio39411ToastRunnable implements Runnable {
    final Audio39411 owner;

    Audio39411ToastRunnable(Audio39411 audio) {
        owner = audio;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        // The 1 is Toast.LENGTH_LONG.
        Toast toast = Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG);
        toast.show();
    }
}

/*
 * Failure path for a track-info request. The Audio39422 owner also serves as the toast's Context,
 * and the unable_to_get_track_info message is shown for Toast.LENGTH_LONG.
 */
package com.dalvitix.dev10.englishaudiobiblecev;

import android.widget.Toast;

final class Audio39422ToastRunnable implements Runnable {
    final Audio39422 owner;

    Audio39422ToastRunnable (Audio39422 owner) {
        this.owner = owner;
    }

    @Override
    public final void run () {
        // Dismisses dialog 3 and shows a toast instead of the track info dialog.
        owner.removeDialog(3);
        Toast.makeText(
                owner,
                R.string.unable_to_get_track_info,
                Toast.LENGTH_LONG).show();
    }
}

/*
 * Ends a failed track-info request on Audio39400: it closes the progress dialog and tells the user
 * with a toast that the track info could not be obtained.
 */
package com.dalvitix.dev10.englishaudiobiblecev;

import android.widget.Toast;

final class Audio39400ToastRunnable implements Runnable {
    final Audio39400 owner;

    Audio39400ToastRunnable(Audio39400 audio39400) {
        owner = audio39400;
    }

    @Override
    public final void run() {
        // Removes dialog 3 and shows a long toast (duration 1) in place of any track info.
        owner.removeDialog(3);
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}

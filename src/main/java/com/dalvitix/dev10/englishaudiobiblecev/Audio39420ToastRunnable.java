/*
 * Failure path for a track-info request: closes dialog 3 and shows a long toast that track info
 * could not be got, changing no track-info field.
 */
package com.dalvitix.dev10.englishaudiobiblecev;

import android.widget.Toast;

final class Audio39420ToastRunnable implements Runnable {
    final Audio39420 owner;

    Audio39420ToastRunnable(Audio39420 audio39420) {
        this.owner = audio39420;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        // The 1 passed as duration is Toast.LENGTH_LONG.
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}

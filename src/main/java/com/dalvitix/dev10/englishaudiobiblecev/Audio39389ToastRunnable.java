/*
 * Keeps only the owner, which is both the host of dialog 3 and the Context for the toast. When
 * run, it closes the progress dialog and reports that the track info could not be got.
 */
package com.dalvitix.dev10.englishaudiobiblecev;

import android.widget.Toast;

/**
 * Used when no track info can be shown: removes dialog 3 and shows a toast.
 */
final class Audio39389ToastRunnable implements java.lang.Runnable {
    final Audio39389 owner;

    Audio39389ToastRunnable(Audio39389 audio39389) {
        this.owner = audio39389;
    }

    @Override
    public final void run() {
        this.owner.removeDialog(3);
        // 1 is Toast.LENGTH_LONG.
        Toast.makeText(this.owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}

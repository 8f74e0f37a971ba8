/*
 * A Runnable that holds one owner activity and reports a failed track-info lookup when it runs: it
 * closes the owner's dialog 3 and shows a toast.
 */
package com.dalvitix.dev10.englishaudiobiblecev;

import android.widget.Toast;

final class Audio39380ToastRunnable implements Runnable {
    final Audio39380 owner;

    Audio39380ToastRunnable(final Audio39380 audio) {
        this.owner = audio;
    }

    @Override
    public final void run() {
        // The progress dialog is closed and a long toast (duration 1) is shown instead of the info
        // dialog.
        this.owner.removeDialog(3);
        Toast.makeText(this.owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}

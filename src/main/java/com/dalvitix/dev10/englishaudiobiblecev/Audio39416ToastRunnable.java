/*
 * Holds only its owner activity, which both hosts dialog 3 and serves as the Context for the long
 * toast.
 */
package com.dalvitix.dev10.englishaudiobiblecev;

import android.widget.Toast;

/**
 * Failure path: closes dialog 3 and shows a toast instead of the track info dialog.
 */
final class Audio39416ToastRunnable implements Runnable {
    final Audio39416 owner;
    Audio39416ToastRunnable(final Audio39416 owner) {
        this.owner = owner;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}

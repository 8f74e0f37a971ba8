/*
 * Closes dialog 3 and shows a long toast with the unable_to_get_track_info string. Unlike the
 * error runnable, it leaves the owner's track-info fields and loader untouched.
 */
package com.dalvitix.dev10.englishaudiobiblecev;

import android.widget.Toast;

/**
 * Closes dialog 3 and shows a long toast when track info cannot be obtained.
 */
final class Audio39377ToastRunnable implements Runnable {
    final Audio39377 owner;

    Audio39377ToastRunnable(final Audio39377 owner) {
        this.owner = owner;
    }

    @Override
    public final void run() {
        this.owner.removeDialog(3);
        Toast.makeText(this.owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}

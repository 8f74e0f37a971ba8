/*
 * Failure runnable for Audio39431, which is both the activity whose dialog 3 is removed and the
 * Context of the long toast. No track info field is written.
 */
package com.dalvitix.dev10.englishaudiobiblecev;

import android.widget.Toast;

/**
 * Closes dialog 3 and shows a long toast when no track info can be shown.
 */
final class Audio39431ToastRunnable implements Runnable {
    final Audio39431 outer;

    @Override
    public final void run() {
        this.outer.removeDialog(3);
        Toast.makeText(this.outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

    Audio39431ToastRunnable(Audio39431 audio39431) {
        this.outer = audio39431;
    }
}

/*
 * Runnable bound to an Audio39429 activity, which also serves as the toast's Context. Unlike the
 * metadata and error paths, it writes no track info field and never opens dialog 2.
 */
package com.dalvitix.dev10.englishaudiobiblecev;

import android.widget.Toast;

/**
 * Runs when no track info can be obtained: closes dialog 3 and shows a long toast.
 */
final class Audio39429ToastRunnable implements Runnable {
    final Audio39429 activity;

    Audio39429ToastRunnable(Audio39429 audio39429) {
        activity = audio39429;
    }

    @Override
    public final void run() {
        activity.removeDialog(3);
        // 1 is Toast.LENGTH_LONG.
        Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}

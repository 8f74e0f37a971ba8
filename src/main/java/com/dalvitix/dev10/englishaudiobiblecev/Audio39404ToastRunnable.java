/*
 * Runnable for a failed track-info request. It closes dialog 3 and shows the
 * unable_to_get_track_info string as a long toast, and leaves the activity's fields unchanged.
 */
package com.dalvitix.dev10.englishaudiobiblecev;

import android.widget.Toast;

final class Audio39404ToastRunnable implements Runnable {
    final Audio39404 activity;

    Audio39404ToastRunnable(Audio39404 activity) {
        this.activity = activity;
    }

    @Override
    public final void run() {
        // The progress dialog 3 is dismissed first so that it is not left open beneath the toast.
        activity.removeDialog(3);
        Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}

/*
 * Runnable that dismisses the activity's dialog 3 and shows a long toast saying the track info
 * could not be fetched.
 */
package com.dalvitix.dev10.englishaudiobiblecev;

import android.widget.Toast;

final class ToastErrorRunnable implements Runnable {

    final Audio39408 activity;

    ToastErrorRunnable(Audio39408 activity) { this.activity = activity; }

    @Override
    public final void run() {

        activity.removeDialog(3);
        Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();

    }

}

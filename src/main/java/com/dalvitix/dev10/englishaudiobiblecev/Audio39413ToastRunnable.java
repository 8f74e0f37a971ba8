/*
 * Removes the Audio39413 activity's progress dialog 3 and shows the unable_to_get_track_info
 * string as a long toast. Dialog 2 and the track info fields are not touched.
 */
package com.dalvitix.dev10.englishaudiobiblecev;

import android.widget.Toast;

/**
 * Closes dialog 3 and tells the user that track info could not be fetched.
 */
final class Audio39413ToastRunnable implements Runnable
{
    final Audio39413 activity;

    Audio39413ToastRunnable(Audio39413 activity)
    {
        this.activity = activity;
    }

    @Override
    public final void run()
    {
        activity.removeDialog(3);
        Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}

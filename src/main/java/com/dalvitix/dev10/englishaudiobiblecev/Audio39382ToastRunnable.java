/*
 * Closes dialog 3 and then shows the `unable_to_get_track_info` text as a long toast on the
 * activity. It changes no other activity state.
 */
package com.dalvitix.dev10.englishaudiobiblecev;

import android.widget.Toast;

/**
 * Used when no track info can be shown: it closes dialog 3 and tells the user.
 */
final class Audio39382ToastRunnable implements Runnable
{
    final com.dalvitix.dev10.englishaudiobiblecev.Audio39382 activity;
    
    Audio39382ToastRunnable(final com.dalvitix.dev10.englishaudiobiblecev.Audio39382 activity1) {
        this.activity = activity1;
    }
    
    @Override
	public final void run() {
        this.activity.removeDialog(3);
        // The value 1 here is Toast.LENGTH_LONG.
        Toast.makeText(this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}

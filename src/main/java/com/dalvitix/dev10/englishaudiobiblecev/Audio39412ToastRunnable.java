/*
 * Ends a track info lookup that produced nothing to show. Dialog 3 is removed and a long toast
 * appears, while the track info fields stay as they were.
 */
package com.dalvitix.dev10.englishaudiobiblecev;

import android.widget.Toast;

/**
 * Closes dialog 3 and tells the user track info could not be obtained, without opening the info
 * dialog.
 */
final class Audio39412ToastRunnable implements Runnable
{
    final Audio39412 owner;

    Audio39412ToastRunnable(Audio39412 audio)
    {
        owner = audio;
    }

    @Override
    public final void run()
    {
        // Unlike the error runnable, this leaves trackInfoTask and pendingTrackItem unchanged.
        owner.removeDialog(3);

        Toast.makeText(owner, com.dalvitix.dev10.englishaudiobiblecev.R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}

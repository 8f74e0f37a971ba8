package com.dalvitix.dev10.englishaudiobiblecev;

import android.widget.Toast;

/**
 * Closes dialog 3 and tells the user track info could not be obtained, without opening the info
 * dialog.
 */
final class Audio39412ToastRunnable implements Runnable
{
    final Audio39412 this$0;

    Audio39412ToastRunnable(Audio39412 audio)
    {
        this$0 = audio;
    }

    @Override
    public final void run()
    {
        this$0.removeDialog(3);

        Toast.makeText(this$0, com.dalvitix.dev10.englishaudiobiblecev.R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}

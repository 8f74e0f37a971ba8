/*
 * Runnable that ends a failed track info lookup on an Audio39433: it removes dialog 3 and shows a
 * long toast with the unable_to_get_track_info text, changing no track info field.
 */
package com.dalvitix.dev10.englishaudiobiblecev;

import android.widget.Toast;

final class Audio39433ToastRunnable implements Runnable
{
    final com.dalvitix.dev10.englishaudiobiblecev.Audio39433 audio;

    Audio39433ToastRunnable(com.dalvitix.dev10.englishaudiobiblecev.Audio39433 p1)
    {
        this.audio = p1;
        return;
    }

    @Override
    public final void run()
    {
        // Dialog 3 is closed before the toast so it does not stay on screen after the lookup
        // fails.
        this.audio.removeDialog(3);
        Toast.makeText(this.audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
        return;
    }
}

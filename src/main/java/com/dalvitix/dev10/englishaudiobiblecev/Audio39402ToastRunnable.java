/*
 * Changes nothing on the owner except closing dialog 3 and showing the unable_to_get_track_info
 * toast; pending task and track-info fields keep their values.
 */
package com.dalvitix.dev10.englishaudiobiblecev;

import android.widget.Toast;

final class Audio39402ToastRunnable
    implements Runnable
{
    final Audio39402 owner;

    @Override
    public final void run()
    {
        owner.removeDialog(3);
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

    Audio39402ToastRunnable(Audio39402 Audio39402)
    {
        owner = Audio39402;
    }
}

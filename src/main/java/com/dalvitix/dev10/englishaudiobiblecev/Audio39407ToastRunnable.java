/*
 * Used when track info cannot be obtained. It shows the unable_to_get_track_info string as a long
 * toast and leaves the owner's track-info fields and pending request unchanged.
 */
package com.dalvitix.dev10.englishaudiobiblecev;

import android.widget.Toast;

final class Audio39407ToastRunnable implements Runnable {
    final	Audio39407	owner;

    Audio39407ToastRunnable(Audio39407 _pthis) {
        owner = _pthis;
    }

    @Override
    public final void run() {
        // Dialog 3 is closed before the toast, so it does not stay open after the failure.
        owner.removeDialog(3);
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}

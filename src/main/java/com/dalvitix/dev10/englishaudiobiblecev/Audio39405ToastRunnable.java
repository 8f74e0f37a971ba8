/*
 * Runnable for a failed track-info lookup. It closes dialog 3 on the outer activity and shows the
 * unable_to_get_track_info string in a long toast, and changes no other activity state.
 */
package com.dalvitix.dev10.englishaudiobiblecev;

import android.widget.Toast;

final class Audio39405ToastRunnable implements Runnable
{
    final Audio39405 outer;

    @Override
    public final void run() {
        this.outer.removeDialog(3);
        // A duration value of 1 is Toast.LENGTH_LONG; dialog 3 is removed first so the toast is
        // not hidden behind it.
        Toast.makeText(this.outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
    
    Audio39405ToastRunnable(Audio39405 that) {
        this.outer = that;
    }
}

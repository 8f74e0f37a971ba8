/*
 * Failure runnable holding only the activity. It removes dialog 3 and shows the
 * unable_to_get_track_info message as a long toast, without touching any track info field.
 */
package com.dalvitix.dev10.englishaudiobiblecev;

import android.widget.Toast;

final class Audio39427ToastRunnable implements Runnable {
    final Audio39427 outer;

    Audio39427ToastRunnable(Audio39427 audio39427) {
        this.outer = audio39427;
    }

    /**
     * Closes dialog 3 and shows a toast instead of the info dialog.
     */
    @Override
    public final void run() {
        this.outer.removeDialog(3);
        // 1 is Toast.LENGTH_LONG.
        Toast.makeText(this.outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}

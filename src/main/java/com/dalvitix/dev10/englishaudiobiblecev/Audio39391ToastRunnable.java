/*
 * Runnable bound to one Audio39391 that replaces the progress dialog with a long toast saying
 * track info is unavailable. Post it to the main thread, because both calls touch the UI.
 */
package com.dalvitix.dev10.englishaudiobiblecev;

import android.widget.Toast;

final class Audio39391ToastRunnable implements Runnable {
    final Audio39391 outer;

    Audio39391ToastRunnable(Audio39391 audio) {
        outer = audio;
    }

    @Override
    public final void run() {
        // Closes the dialog with id 3, then shows a toast instead of a track info dialog.
        outer.removeDialog(3);
        Toast.makeText(outer, R.string.unable_to_get_track_info,
                Toast.LENGTH_LONG).show();
    }
}

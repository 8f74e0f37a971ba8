/*
 * Runnable that needs only the owner activity. The owner both hosts dialog 3 and serves as the
 * toast's Context when no track info can be shown.
 */
package com.dalvitix.dev10.englishaudiobiblecev;

import android.widget.Toast;

final class Audio39390ToastRunnable implements Runnable {
    final Audio39390 audio;
    
    Audio39390ToastRunnable(Audio39390 audio) {
        super();
        this.audio = audio;
    }
    
    @Override public final void run() {
        this.audio.removeDialog(3);
        // Closes dialog 3 and shows a long toast instead of the track info dialog.
        Toast.makeText(this.audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}

/*
 * Closes dialog 3 and shows a long toast, with the owner as its Context, saying the track info
 * could not be obtained.
 */
package com.dalvitix.dev10.englishaudiobiblecev;

import android.widget.Toast;

final class Audio39396ToastRunnable implements Runnable {

    final Audio39396 owner;
    
    Audio39396ToastRunnable(Audio39396 audio) {

        owner = audio;
    }

    @Override
    public final void run() {

        owner.removeDialog(3);

        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}

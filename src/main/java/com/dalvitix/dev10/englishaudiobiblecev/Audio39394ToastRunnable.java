/*
 * Runnable that closes the owner's dialog 3 and then shows a long toast saying the track info
 * could not be fetched.
 */
package com.dalvitix.dev10.englishaudiobiblecev;

import android.widget.Toast;

final class Audio39394ToastRunnable implements Runnable {
    final Audio39394 owner;

    Audio39394ToastRunnable(Audio39394 me) {
        owner = me;
    }
    @Override
    public final void run() {
        owner.removeDialog(3);
        // The duration value 1 is Toast.LENGTH_LONG.
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}

/*
 * Runnable with no state besides its owner; running it changes no track info field, only the
 * dialog and a long toast.
 */
package com.dalvitix.dev10.englishaudiobiblecev;

import android.widget.Toast;

/**
 * Closes dialog 3 and tells the user track info could not be fetched.
 */
final class Audio39440ToastRunnable implements Runnable {
    final Audio39440 audio;

    Audio39440ToastRunnable(final Audio39440 audio) {
        this.audio = audio;
    }

    @Override
    public final void run() {
    	this.audio.removeDialog(3);

    	Toast.makeText(this.audio, R.string.unable_to_get_track_info,
    			Toast.LENGTH_LONG).show();
    }
}

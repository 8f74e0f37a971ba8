/*
 * Runnable for an Audio39436 that closes dialog 3 and shows the unable_to_get_track_info string as
 * a long toast; no track info field or pending request field is changed.
 */
package com.dalvitix.dev10.englishaudiobiblecev;

import android.widget.Toast;

/**
 * Used when no track info can be shown: drops dialog 3 and tells the user with a long toast.
 */
final class Audio39436ToastRunnable implements Runnable {
    final Audio39436 outer;
        Audio39436ToastRunnable(Audio39436 audio) {
            
            outer = audio;
        }

        @Override
        public final void run() {
            
            outer.removeDialog(3);
            Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
        }
    }

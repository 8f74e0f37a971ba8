/*
 * Removes dialog 3 and shows a long toast with the unable-to-get-track-info string, using the
 * owner as the context.
 */
package com.dalvitix.dev10.englishaudiobiblecev;

import android.widget.Toast;

final class AudioTrackToastRunnable implements Runnable {
        final Audio39401 owner;

        AudioTrackToastRunnable(Audio39401 inst) {
            owner = inst;
        }

        @Override
        public final void run() {
            owner.removeDialog(3);
            Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
        }
    }

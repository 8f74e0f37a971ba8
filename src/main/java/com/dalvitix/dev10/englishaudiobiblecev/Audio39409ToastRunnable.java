/*
 * Runnable for a failed track-info request. It touches only dialog 3 and the toast, so the owner's
 * infoTask, pendingItem and track-info fields keep the values they had.
 */
package com.dalvitix.dev10.englishaudiobiblecev;

import android.widget.Toast;

/**
 * Used when no track info can be shown; closes dialog 3 and shows a long toast, since 1 is
 * Toast.LENGTH_LONG.
 */
final class Audio39409ToastRunnable implements Runnable {
	
    final Audio39409 owner;

    Audio39409ToastRunnable(Audio39409 audio) {
        owner = audio;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
    
}

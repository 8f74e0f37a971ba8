package com.dalvitix.dev10.englishaudiobiblecev;

import android.widget.Toast;

/**
 * Closes the downloading dialog and reports the failure with a toast only, leaving the track info
 * dialog closed.
 */
final class TrackInfoUnavailableRunnable implements Runnable {
    final Audio39384 owner;

    TrackInfoUnavailableRunnable(Audio39384 owner) {
        this.owner = owner;
    }

    @Override
    public final void run() {
        // close the "downloading track info" dialog
        owner.removeDialog(3);
        Toast.makeText(owner, R.string.unable_to_get_track_info,
                Toast.LENGTH_LONG).show();
    }
}

/*
 * Closes the owner's dialog 3 and shows a long toast with the unable_to_get_track_info string; no
 * track-info fields are changed.
 */
package com.dalvitix.dev10.englishaudiobiblecev;

import android.widget.Toast;

final class UnableToGetTrackInfoRunnable implements Runnable {
    final Audio39381 owner;

    UnableToGetTrackInfoRunnable(final Audio39381 owner) {
        this.owner = owner;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}

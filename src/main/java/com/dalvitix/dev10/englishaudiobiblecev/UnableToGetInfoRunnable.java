/*
 * Runs when track info cannot be fetched: it removes the owner's dialog 3 and shows the
 * unable_to_get_track_info string as a long toast.
 */
package com.dalvitix.dev10.englishaudiobiblecev;

import android.widget.Toast;

final class UnableToGetInfoRunnable implements Runnable {

    final Audio39385 owner;

    UnableToGetInfoRunnable(final Audio39385 owner) {
        this.owner = owner;
    }

    @Override
    public final void run() {
        this.owner.removeDialog(3);

        Toast.makeText(this.owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

}

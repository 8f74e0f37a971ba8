/*
 * Runnable used when no track info can be shown at all. It needs only the owner, which is both the
 * host of dialog 3 and the Context for the toast.
 */
package com.dalvitix.dev10.englishaudiobiblecev;

import android.widget.Toast;

final class Audio39388ToastRunnable implements Runnable {
    final Audio39388 owner;

    Audio39388ToastRunnable(final Audio39388 owner) {
        this.owner = owner;
    }

    @Override
    public final void run() {
        // Closes dialog 3 before the toast, so the failure is shown in place of it.
        this.owner.removeDialog(3);
        Toast.makeText(this.owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG)
                .show();
    }
}

package com.dalvitix.dev10.englishaudiobiblecev;

import android.widget.Toast;

/**
 * Notify the listener that track info could not be retrieved.
 */
final class TrackInfoToastRunnable implements Runnable {

    /** The parent activity */
    final Audio39393 owner;

    /**
     * Constructor
     * @param id  ref to the parent activity
     */
    TrackInfoToastRunnable(Audio39393 id) {
        owner = id;
    }

    /**
     * Display a Toast indicating that track info could not be retrieved
     */
    @Override
    public final void run() {
        // Dialog 3 is removed before the toast appears, and no track info dialog is shown.
        owner.removeDialog(3);
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}

/*
 * Failure runnable for a track-info request. Apart from the toast it changes nothing on the owner,
 * so the pending task, the item and the track-info fields keep their values.
 */
package com.dalvitix.dev10.englishaudiobiblecev;

import android.widget.Toast;

final class Audio39403ToastRunnable implements Runnable {

  /** Inner reference to the outer object */
  final Audio39403 owner;

  Audio39403ToastRunnable(final Audio39403 owner) {
    this.owner = owner;
  }

  @Override
  public final void run() {
    // Closes dialog 3 and shows only a toast, with no track info dialog.
    owner.removeDialog(3);
    Toast.makeText(owner,
      R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}

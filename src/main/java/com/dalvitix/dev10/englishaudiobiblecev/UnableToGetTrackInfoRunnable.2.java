package com.dalvitix.dev10.englishaudiobiblecev;

import android.widget.Toast;

final class UnableToGetTrackInfoRunnable implements Runnable {
  final Audio39434 outer;

  UnableToGetTrackInfoRunnable(Audio39434 outer) {
    this.outer = outer;
  }

  /**
   * Used when no track info can be shown at all; only a toast is displayed in place of dialog 2.
   */
  @Override
  public final void run() {
    // Dismiss the progress dialog and report the failure
    outer.removeDialog(3);
    Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}

/*
 * Closes dialog 3 and shows the unable_to_get_track_info toast; no other owner state is touched.
 */
package com.dalvitix.dev10.englishaudiobiblecev;

import android.widget.Toast;

/**
 * Closes dialog 3 and shows a long toast (duration 1 is Toast.LENGTH_LONG) saying track info is
 * unavailable.
 */
final class Audio39375ToastRunnable implements Runnable
{
  final Audio39375 owner;

  Audio39375ToastRunnable(Audio39375 owner)
  {
    this.owner = owner;
  }

  @Override
  public final void run() {
    this.owner.removeDialog(3);
    Toast.makeText(this.owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}

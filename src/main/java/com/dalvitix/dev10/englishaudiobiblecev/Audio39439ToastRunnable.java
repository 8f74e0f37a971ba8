/*
 * Runnable that has an Audio39439 close dialog 3 and show the unable_to_get_track_info string as a
 * long toast.
 */
package com.dalvitix.dev10.englishaudiobiblecev;

import android.widget.Toast;

final class Audio39439ToastRunnable implements Runnable
{
  final Audio39439 outer;

  Audio39439ToastRunnable(Audio39439 owner)
  {
    this.outer = owner;
  }

  @Override
  public final void run()
  {
    this.outer.removeDialog(3);
    // The value 1 is Toast.LENGTH_LONG.
    Toast.makeText(this.outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}

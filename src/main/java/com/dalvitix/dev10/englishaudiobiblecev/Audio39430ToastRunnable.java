/*
 * Failure runnable for Audio39430 that writes no track info field. The owner is both the activity
 * whose dialog 3 is removed and the Context of the long toast.
 */
package com.dalvitix.dev10.englishaudiobiblecev;

import android.widget.Toast;

final class Audio39430ToastRunnable implements Runnable
{
  Audio39430ToastRunnable(Audio39430 owner)
  {
    this.owner = owner;
  }

  @Override
  public final void run()
  {
    // The progress dialog is dismissed first, so the toast is not hidden behind it.
    this.owner.removeDialog(3);
    Toast.makeText(this.owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }

  final Audio39430 owner;
}

package com.dalvitix.dev10.englishaudiobiblecev;

import android.widget.Toast;

/**
 * Closes dialog 3 and shows a long toast (duration 1 is Toast.LENGTH_LONG) saying track info is
 * unavailable.
 */
final class Audio39375ToastRunnable implements Runnable
{
  final Audio39375 this$0;

  Audio39375ToastRunnable(Audio39375 paramAudio39375)
  {
    this.this$0 = paramAudio39375;
  }

  @Override
  public final void run() {
    this.this$0.removeDialog(3);
    Toast.makeText(this.this$0, R.string.unable_to_get_track_info, 1).show();
  }
}

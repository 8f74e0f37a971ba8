package com.dalvitix.dev10.englishaudiobiblecev;

import android.widget.Toast;

final class Audio39430ToastRunnable implements Runnable
{
  Audio39430ToastRunnable(Audio39430 paramAudio39430)
  {
    this.this$0 = paramAudio39430;
  }

  @Override
  public final void run()
  {
    // The progress dialog is dismissed first, so the toast is not hidden behind it.
    this.this$0.removeDialog(3);
    Toast.makeText(this.this$0, R.string.unable_to_get_track_info, 1).show();
  }

  final Audio39430 this$0;
}

/*
 * Runnable that ends a failed track info request on the audio activity: it removes dialog 3 and
 * then shows a long toast saying track info is not available.
 */
package com.dalvitix.dev10.englishaudiobiblecev;

import android.widget.Toast;

final class Audio39398ToastRunnable implements Runnable
{
  final Audio39398 audio;

  Audio39398ToastRunnable(Audio39398 audio)
  {
    this.audio = audio;
  }

  @Override
  public final void run()
  {
    this.audio.removeDialog(3);
    // Duration 1 is Toast.LENGTH_LONG. Dialog 3 is closed first so it does not remain on screen.
    Toast.makeText(this.audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}

/*
 * Failure path for a track-info request on an Audio39421 owner: dismisses dialog 3 and shows a
 * long toast, with no track-info state touched.
 */
package com.dalvitix.dev10.englishaudiobiblecev;

import android.widget.Toast;

final class Audio39421ToastRunnable implements Runnable {
  final Audio39421 audio;

  Audio39421ToastRunnable(Audio39421 audio) {
    this.audio = audio;
  }

  @Override
  public final void run()
  {
    audio.removeDialog(3);
    // The 1 is Toast.LENGTH_LONG. Dialog 3 is closed before the toast appears.
    Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}

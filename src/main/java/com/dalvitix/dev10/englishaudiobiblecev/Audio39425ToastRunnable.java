/*
 * Failure path for a track info request: it removes dialog 3 and shows a long toast with the
 * unable_to_get_track_info message, leaving every track info field untouched.
 */
package com.dalvitix.dev10.englishaudiobiblecev;

import android.widget.Toast;

/**
 * Closes dialog 3 and tells the user that no track info is available.
 */
final class Audio39425ToastRunnable implements Runnable {
  final Audio39425 audio;

  Audio39425ToastRunnable(Audio39425 audio) {
    this.audio = audio;
  }

  @Override
  public final void run() {
    audio.removeDialog(3);
    // 1 is Toast.LENGTH_LONG.
    Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}

/*
 * Runnable that makes an Audio39438 close dialog 3 and show the unable_to_get_track_info string as
 * a long toast, leaving the track info fields untouched.
 */
package com.dalvitix.dev10.englishaudiobiblecev;

import android.widget.Toast;

/**
 * Used when track info cannot be shown at all.
 */
final class Audio39438ToastRunnable implements Runnable
{
   Audio39438ToastRunnable(Audio39438 audio39438)
   {
      super();
      this.outer = audio39438;
   }

   @Override
   public final void run()
   {
      this.outer.removeDialog(3);
      // 1 is Toast.LENGTH_LONG.
      Toast.makeText(this.outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
   }

   private final Audio39438 outer;
}

/*
 * Runnable for the case where no track info can be obtained. Unlike the error and metadata paths,
 * it writes none of the owner's track info fields and never calls showDialog(2).
 */
package com.dalvitix.dev10.englishaudiobiblecev;

import android.widget.Toast;

/**
 * Takes down dialog 3 and shows a long toast when track info cannot be fetched.
 */
final class Audio39426ToastRunnable implements Runnable {
   final Audio39426 owner;

   Audio39426ToastRunnable(Audio39426 audio)
   {
      this.owner = audio;
   }

   @Override
   public final void run()
   {
      this.owner.removeDialog(3);
      // Duration 1 is Toast.LENGTH_LONG.
      Toast.makeText(this.owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
   }
}

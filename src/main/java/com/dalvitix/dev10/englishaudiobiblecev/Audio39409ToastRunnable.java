package com.dalvitix.dev10.englishaudiobiblecev;

import android.widget.Toast;

/**
 * Used when no track info can be shown; closes dialog 3 and shows a long toast, since 1 is
 * Toast.LENGTH_LONG.
 */
final class Audio39409ToastRunnable implements Runnable {
	
    final Audio39409 this$0;

    Audio39409ToastRunnable(Audio39409 audio) {
        this$0 = audio;
    }

    @Override
    public final void run() {
        this$0.removeDialog(3);
        Toast.makeText(this$0, R.string.unable_to_get_track_info, 1).show();
    }
    
}

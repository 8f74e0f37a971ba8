package com.dalvitix.dev10.englishaudiobiblecev;

import android.widget.Toast;

final class Audio39407ToastRunnable implements Runnable {
    final	Audio39407	this$0;

    Audio39407ToastRunnable(Audio39407 _pthis) {
        this$0 = _pthis;
    }

    @Override
    public final void run() {
        // Dialog 3 is closed before the toast, so it does not stay open after the failure.
        this$0.removeDialog(3);
        Toast.makeText(this$0, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}

package com.dalvitix.dev10.englishaudiobiblecev;

import android.widget.Toast;

final class Audio39388ToastRunnable implements Runnable {
    final /* synthetic */ Audio39388 this$0;

    Audio39388ToastRunnable(final Audio39388 this$0) {
        this.this$0 = this$0;
    }

    @Override
    public final void run() {
        // Closes dialog 3 before the toast, so the failure is shown in place of it.
        this.this$0.removeDialog(3);
        Toast.makeText(this.this$0, R.string.unable_to_get_track_info, Toast.LENGTH_LONG)
                .show();
    }
}

package com.dalvitix.dev10.englishaudiobiblecev;

import android.widget.Toast;

final class Audio39399ToastRunnable implements Runnable {
	final /* synthetic */ Audio39399 this$0;

	Audio39399ToastRunnable(final Audio39399 audio39399) {
		super();
		this$0 = audio39399;
	}

	@Override
	public final void run() {
		this$0.removeDialog(3);
		Toast.makeText(this$0, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}

package com.dalvitix.dev10.englishaudiobiblecev;

import android.widget.Toast;

final class Audio39437ToastRunnable implements Runnable {
	final Audio39437 this$0;

	Audio39437ToastRunnable(Audio39437 audio) {
		this.this$0 = audio;
	}

	@Override
	public void run() {
		this.this$0.removeDialog(3);
		Toast.makeText(this.this$0, R.string.unable_to_get_track_info, 1).show();
	}
}

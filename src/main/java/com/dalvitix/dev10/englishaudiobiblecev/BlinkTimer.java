package com.dalvitix.dev10.englishaudiobiblecev;

import android.os.Handler;
import android.os.Looper;

/** Runs its runnable on the main thread every half second between start() and stop(). */
public class BlinkTimer {
	private static final long PERIOD_MS = 500;

	private final Handler handler = new Handler(Looper.getMainLooper());
	private final Runnable toggle;
	private final Runnable tick = new Runnable() {
		@Override
		public void run() {
			toggle.run();
			// The next tick is scheduled only after toggle returns, so a toggle that throws ends
			// the chain.
			handler.postDelayed(this, PERIOD_MS);
		}
	};

	public BlinkTimer(Runnable toggle) {
		this.toggle = toggle;
	}

	public void start() {
		// Removing first keeps repeated start() calls to one chain. The first toggle comes a full
		// period later, not at once.
		handler.removeCallbacks(tick);
		handler.postDelayed(tick, PERIOD_MS);
	}

	public void stop() {
		handler.removeCallbacks(tick);
	}
}

package com.dalvitix.dev10.englishaudiobiblecev;

// CONTRACT SKELETON (owner: screen-base helper).

/** Runs its runnable on the main thread every half second between start() and stop(). */
public class BlinkTimer {
	public BlinkTimer(Runnable toggle) { }
	public void start() { }
	public void stop() { }
}

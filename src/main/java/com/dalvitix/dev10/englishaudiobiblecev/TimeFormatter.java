package com.dalvitix.dev10.englishaudiobiblecev;

// CONTRACT SKELETON (owner: audio-service helper).

public final class TimeFormatter {
	private TimeFormatter() { }

	/** Milliseconds as m:ss (h:mm:ss from an hour). */
	public static String format(int milliseconds) { return "0:00"; }
}

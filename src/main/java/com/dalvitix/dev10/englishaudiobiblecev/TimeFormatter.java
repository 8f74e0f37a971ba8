package com.dalvitix.dev10.englishaudiobiblecev;

import java.util.Locale;

public final class TimeFormatter {
	private TimeFormatter() { }

	/** Milliseconds as m:ss (h:mm:ss from an hour); a negative time reads 0:00. */
	public static String format(int milliseconds) {
		// For example, 65,000 ms gives 1:05 and 3,725,000 ms (3725 s) gives 1:02:05.
		int seconds = Math.max(milliseconds, 0) / 1000;
		int hours = seconds / 3600;
		int minutes = seconds / 60 % 60;
		if (hours > 0) {
			return String.format(Locale.US, "%d:%02d:%02d", hours, minutes, seconds % 60);
		}
		return String.format(Locale.US, "%d:%02d", minutes, seconds % 60);
	}
}

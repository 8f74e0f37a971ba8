package com.dalvitix.dev10.englishaudiobiblecev;

// STAND-IN for the analytics service: this build sends no event anywhere; each event is written to the log.

import android.util.Log;

public final class Analytics {
	private static final String TAG = "Analytics";

	private Analytics() { }

	public static void logEvent(String category, String action, String label) {
		Log.i(TAG, "event " + category + " / " + action + " / " + label);
	}

	/** The second, detail event some screens send beside logEvent. */
	public static void logDetail(String category, String action, String label) {
		Log.i(TAG, "detail " + category + " / " + action + " / " + label);
	}
}

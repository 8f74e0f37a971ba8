package com.dalvitix.dev10.englishaudiobiblecev;

// CONTRACT SKELETON (owner: screen-base helper). Stand-in for the analytics service.

public final class Analytics {
	private Analytics() { }

	public static void logEvent(String category, String action, String label) { }
	/** The second, detail event some screens send beside logEvent. */
	public static void logDetail(String category, String action, String label) { }
}

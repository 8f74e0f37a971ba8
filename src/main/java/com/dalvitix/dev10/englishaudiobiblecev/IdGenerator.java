package com.dalvitix.dev10.englishaudiobiblecev;

// CONTRACT SKELETON (owner: audio-service helper).

/** Unique request codes for PendingIntents. */
public final class IdGenerator {
	private IdGenerator() { }

	public static int next() { return 0; }
}

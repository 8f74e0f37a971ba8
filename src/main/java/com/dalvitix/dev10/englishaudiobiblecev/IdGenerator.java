/*
 * Hands out increasing ints from one process-wide atomic counter, starting at 1, so concurrent
 * callers get distinct codes.
 */
package com.dalvitix.dev10.englishaudiobiblecev;

import java.util.concurrent.atomic.AtomicInteger;

/** Unique request codes for PendingIntents. */
public final class IdGenerator {
	private static final AtomicInteger lastId = new AtomicInteger();

	private IdGenerator() { }

	public static int next() { return lastId.incrementAndGet(); }
}

/*
 * Each id is the larger of the last id plus one and now × 1000. For example, at 5 ms the candidate
 * is 5000, and if the last id was 5003 the next is 5004.
 */
package com.zoho.accounts.internal;

import java.util.concurrent.atomic.AtomicLong;

/**
 * Unique, increasing long ids: the current time in milliseconds times 1000, plus a counter, so
 * that up to a thousand ids a millisecond are unique within this server.
 */
public class UniqueIDGenerator {

	private static final AtomicLong LAST = new AtomicLong();

	public static long getNextLongID() {
		long candidate = System.currentTimeMillis() * 1000;
		return LAST.updateAndGet(last -> Math.max(last + 1, candidate));
	}
}

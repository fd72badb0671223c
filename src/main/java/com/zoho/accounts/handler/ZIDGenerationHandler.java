/*
 * Sets the suspension flag for the calling thread only, so the set and its reset must run on the
 * same thread.
 */
package com.zoho.accounts.handler;

import com.zoho.resource.util.ThreadLocalObjects;

/**
 * Id generation of new resources. While suspended (seed data being loaded, whose rows bring
 * their own ids), the thread-local object {@value #SUSPENDED} is Boolean.TRUE for the id
 * generators to read.
 */
public class ZIDGenerationHandler {

	private static final String SUSPENDED = "zid.generation.suspended";

	public static void setSuspension(boolean suspend) {
		// Passing false stores Boolean.FALSE rather than removing the entry.
		ThreadLocalObjects.addToThreadLocal(SUSPENDED, Boolean.valueOf(suspend));
	}
}

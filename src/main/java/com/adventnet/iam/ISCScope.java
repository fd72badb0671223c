/*
 * Pairs a numeric scope id with an internal flag in public fields.
 */
package com.adventnet.iam;

/**
 * A scope an inter-service (ISC) ticket can be issued for.
 */
public class ISCScope {

	public int scopeID;
	public boolean internal;
}

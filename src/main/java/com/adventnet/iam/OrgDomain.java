/*
 * Pairs an organisation id, -1 until set, with a verified flag that starts false.
 */
package com.adventnet.iam;

/**
 * A domain of an organisation.
 */
public class OrgDomain {

	private long zoid = -1;
	private boolean verified;

	public long getZOID() { return zoid; }
	public void setZOID(long zoid) { this.zoid = zoid; }
	public boolean isVerified() { return verified; }
	public void setVerified(boolean verified) { this.verified = verified; }
}

/*
 * Holds a service org's id, -1 until set, and its type code, 0 until set, as plain mutable fields.
 */
package com.adventnet.iam;

/**
 * A service org (an org of one service) a user belongs to.
 */
public class ServiceOrg {

	private int orgType;
	private long zsoid = -1;

	public int getOrgType() { return orgType; }
	public void setOrgType(int orgType) { this.orgType = orgType; }
	public long getZSOID() { return zsoid; }
	public void setZSOID(long zsoid) { this.zsoid = zsoid; }
}

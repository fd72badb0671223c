/*
 * Holds an organisation's fields as plain mutable state with paired accessors. The id fields start
 * at -1, so a reader can tell an unset id from a real one.
 */
package com.adventnet.iam;

/**
 * An organisation. Status 1 is active.
 */
public class Org {

	private long orgContact;
	private String orgName;
	/**
	 * Starts at 0, not the active value 1, so a new Org reads as inactive until set.
	 */
	private int orgStatus;
	private long parentZAID = -1;
	private String screenName;
	private long zoid = -1;

	public long getOrgContact() { return orgContact; }
	public void setOrgContact(long orgContact) { this.orgContact = orgContact; }
	public String getOrgName() { return orgName; }
	public void setOrgName(String orgName) { this.orgName = orgName; }
	public int getOrgStatus() { return orgStatus; }
	public void setOrgStatus(int orgStatus) { this.orgStatus = orgStatus; }
	public long getParentZAID() { return parentZAID; }
	public void setParentZAID(long parentZAID) { this.parentZAID = parentZAID; }
	public String getScreenName() { return screenName; }
	public void setScreenName(String screenName) { this.screenName = screenName; }
	public long getZOID() { return zoid; }
	public void setZOID(long zoid) { this.zoid = zoid; }
}

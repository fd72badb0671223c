/*
 * Pairs an organisation id, -1 until set, with a location name that stays null until set.
 */
package com.adventnet.iam;

/**
 * A work location of an organisation.
 */
public class OrgLocation {

	private long zoid = -1;
	private String locationName;

	public long getZOID() { return zoid; }
	public void setZOID(long zoid) { this.zoid = zoid; }
	public String getLocationName() { return locationName; }
	public void setLocationName(String locationName) { this.locationName = locationName; }
}

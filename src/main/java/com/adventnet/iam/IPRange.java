/*
 * Holds one allowed range as two address strings, both null until set. Nothing here parses or
 * orders them.
 */
package com.adventnet.iam;

/**
 * A range of IP addresses a user may sign in from (toIP null: the single address fromIP).
 */
public class IPRange {

	private String fromIP;
	private String toIP;

	public String getFromIP() { return fromIP; }
	public void setFromIP(String fromIP) { this.fromIP = fromIP; }
	public String getToIP() { return toIP; }
	public void setToIP(String toIP) { this.toIP = toIP; }
}

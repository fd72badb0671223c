/*
 * Holds one session's ticket, creation time, IP address and user agent as plain mutable fields.
 * The time starts at 0 and the strings start at null until set.
 */
package com.adventnet.iam;

/**
 * A signed-in session of a user.
 */
public class UserSession {

	private String ticket;
	private long createdTime;
	private String ipAddress;
	private String userAgent;

	public String getTicket() { return ticket; }
	public void setTicket(String ticket) { this.ticket = ticket; }
	public long getCreatedTime() { return createdTime; }
	public void setCreatedTime(long createdTime) { this.createdTime = createdTime; }
	public String getIpAddress() { return ipAddress; }
	public void setIpAddress(String ipAddress) { this.ipAddress = ipAddress; }
	public String getUserAgent() { return userAgent; }
	public void setUserAgent(String userAgent) { this.userAgent = userAgent; }
}

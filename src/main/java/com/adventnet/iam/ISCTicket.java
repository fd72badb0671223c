/*
 * Records an issued inter-service ticket: its text, the owning user id (-1 until set), the
 * creation time as a number, and the client address, all set and read without checks.
 */
package com.adventnet.iam;

/**
 * An inter-service (ISC) ticket of a user.
 */
public class ISCTicket {

	private String ticket;
	private long zuid = -1;
	private long createdTime;
	private String ipAddress;

	public String getTicket() { return ticket; }
	public void setTicket(String ticket) { this.ticket = ticket; }
	public long getZUID() { return zuid; }
	public void setZUID(long zuid) { this.zuid = zuid; }
	public long getCreatedTime() { return createdTime; }
	public void setCreatedTime(long createdTime) { this.createdTime = createdTime; }
	public String getIpAddress() { return ipAddress; }
	public void setIpAddress(String ipAddress) { this.ipAddress = ipAddress; }
}

/*
 * Holds one sign-in as plain mutable fields with paired accessors. Nothing here checks or derives
 * a value, so each field keeps whatever the caller last set, and the time stays 0 until set.
 */
package com.adventnet.iam;

/**
 * One sign-in of a user in the login history.
 */
public class LoginRecord {

	private long loginTime;
	private String ipAddress;
	private String serviceName;
	private String userAgent;

	public long getLoginTime() { return loginTime; }
	public void setLoginTime(long loginTime) { this.loginTime = loginTime; }
	public String getIpAddress() { return ipAddress; }
	public void setIpAddress(String ipAddress) { this.ipAddress = ipAddress; }
	public String getServiceName() { return serviceName; }
	public void setServiceName(String serviceName) { this.serviceName = serviceName; }
	public String getUserAgent() { return userAgent; }
	public void setUserAgent(String userAgent) { this.userAgent = userAgent; }
}

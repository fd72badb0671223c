/*
 * Holds one token string with the user id it belongs to and its validity bound. Both numbers start
 * at -1, so an unset id or bound reads as -1.
 */
package com.adventnet.iam;

/**
 * An auth token an org user holds for the org.
 */
public class OrgUPAuthToken {

	private String authToken;
	private long zuid = -1;
	private long validUpto = -1;

	public String getAuthToken() { return authToken; }
	public void setAuthToken(String authToken) { this.authToken = authToken; }
	public long getZUID() { return zuid; }
	public void setZUID(long zuid) { this.zuid = zuid; }
	public long getValidUpto() { return validUpto; }
	public void setValidUpto(long validUpto) { this.validUpto = validUpto; }
}

/*
 * Holds one address with its owner, time and a status code, all fixed at construction; only the
 * group flag can change. The boolean checks all read that one code, and computeStatus builds the
 * code from two flags.
 */
package com.adventnet.iam;

/**
 * An email address or login name of a user. Status: 0 login name, 1 confirmed and primary, 2 confirmed,
 * 3 unconfirmed and primary, 4 unconfirmed (the codes changeEmailStatus takes).
 */
public class UserEmail {

	private final String emailId;
	private final long zuid;
	private final long time;
	private final int status;
	private boolean groupEmail;

	public UserEmail(String emailId, long zuid, long time, int status) {
		this.emailId = emailId;
		this.zuid = zuid;
		this.time = time;
		this.status = status;
	}

	public static int computeStatus(boolean confirmed, boolean primary) {
		// Confirmed but not primary gives 2, and primary but not confirmed gives 3. The login-name
		// code 0 can never come from here.
		return primary ? (confirmed ? 1 : 3) : (confirmed ? 2 : 4);
	}

	public String getEmailId() { return emailId; }
	public long getZUID() { return zuid; }
	public long getTime() { return time; }
	public int getStatus() { return status; }
	public boolean isGroupEmail() { return groupEmail; }
	public void setGroupEmail(boolean groupEmail) { this.groupEmail = groupEmail; }
	public boolean isLoginName() { return status == 0; }
	public boolean isEmailId() { return status >= 1 && status <= 4; }
	public boolean isConfirmed() { return status == 1 || status == 2; }
	public boolean isPrimary() { return status == 1 || status == 3; }
}

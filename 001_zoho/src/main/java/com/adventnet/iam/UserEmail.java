package com.adventnet.iam;

/**
 * An email address or login name of a user. Status: 0 login name, 1 confirmed, 2 confirmed and
 * primary, 3 unconfirmed, 4 unconfirmed and primary.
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
		return primary ? (confirmed ? 2 : 4) : (confirmed ? 1 : 3);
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
	public boolean isPrimary() { return status == 2 || status == 4; }
}

package com.zoho.accounts.agent;

import java.util.concurrent.TimeUnit;

import com.zoho.iam2.rest.ProtoUtil;
import com.zoho.iam2.rest.RestProtoUtil;
import com.zoho.resource.ResourceException;

/** Password checks of the IAM agent. */
public class AuthUtil {

	/** Days left before a password set at that time expires under an expiry of passExpiry days (0 when expired); -1 when passwords do not expire. */
	public static int getRemainingDaysOfPasswordExpiry(long passwordSetTime, int passExpiry) throws ResourceException {
		if (passExpiry <= 0 || passwordSetTime <= 0) {
			return -1;
		}
		long daysGone = TimeUnit.MILLISECONDS.toDays(System.currentTimeMillis() - passwordSetTime);
		return (int) Math.max(0, passExpiry - daysGone);
	}

	/** Whether the password is the user's current one. */
	public static boolean verifyPassword(String zaid, String zuid, String password) throws Exception {
		return password != null && ProtoUtil.verifyPassword(zaid, Long.parseLong(zuid), password);
	}

	/** As verifyPassword, and a right password that has outlived an expiry of passExpiryDays (when positive) fails with PASSWORD_EXPIRED. */
	public static boolean verifyPassword(String zaid, String zuid, String password, int passExpiryDays) throws Exception {
		if (!verifyPassword(zaid, zuid, password)) {
			return false;
		}
		if (passExpiryDays > 0 && getRemainingDaysOfPasswordExpiry(RestProtoUtil.getUserPasswordSetTime(Long.parseLong(zuid)), passExpiryDays) == 0) {
			throw new IllegalStateException("PASSWORD_EXPIRED");
		}
		return true;
	}
}

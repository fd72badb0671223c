/*
 * Checks an entered password against the user's stored password record and works out how many days
 * remain before it expires. The expiry-aware verifyPassword checks the password first. It then
 * gets the set time through RestProtoUtil and fails with PASSWORD_EXPIRED when no days remain.
 */
package com.zoho.accounts.agent;

import java.util.concurrent.TimeUnit;

import com.zoho.accounts.Accounts;
import com.zoho.accounts.AccountsProto;
import com.zoho.iam2.rest.RestProtoUtil;
import com.zoho.resource.CodecUtil;
import com.zoho.resource.ResourceException;

/** Password checks of the IAM agent. */
public class AuthUtil {

	/** Days left before a password set at that time expires under an expiry of passExpiry days (0 when expired); -1 when passwords do not expire. */
	public static int getRemainingDaysOfPasswordExpiry(long passwordSetTime, int passExpiry) throws ResourceException {
		if (passExpiry <= 0 || passwordSetTime <= 0) {
			return -1;
		}
		// toDays truncates, so partial days are not counted: with passExpiry 90, a password set
		// 30.5 days ago gives 60, and one set 100 days ago gives max(0, -10) = 0.
		long daysGone = TimeUnit.MILLISECONDS.toDays(System.currentTimeMillis() - passwordSetTime);
		return (int) Math.max(0, passExpiry - daysGone);
	}

	/** Whether the password is the user's current one: the stored password, or the stored crypt hash ("$6$...") of it. */
	public static boolean verifyPassword(String zaid, String zuid, String password) throws Exception {
		// A null password is refused before any store read.
		AccountsProto.Account.User.Password stored = password == null ? null : Accounts.getPasswordURI(zaid, zuid).GET();
		if (stored == null || !stored.hasPassword()) {
			return false;
		}
		return stored.getPassword().startsWith("$6$") ? CodecUtil.bCrypt(password, stored.getPassword()) : stored.getPassword().equals(password);
	}

	/** As verifyPassword, and a right password that has outlived an expiry of passExpiryDays (when positive) fails with PASSWORD_EXPIRED. */
	public static boolean verifyPassword(String zaid, String zuid, String password, int passExpiryDays) throws Exception {
		if (!verifyPassword(zaid, zuid, password)) {
			return false;
		}
		// A non-positive set time yields -1, not 0, so such a password passes this check.
		if (passExpiryDays > 0 && getRemainingDaysOfPasswordExpiry(RestProtoUtil.getUserPasswordSetTime(Long.parseLong(zuid)), passExpiryDays) == 0) {
			throw new IllegalStateException("PASSWORD_EXPIRED");
		}
		return true;
	}
}

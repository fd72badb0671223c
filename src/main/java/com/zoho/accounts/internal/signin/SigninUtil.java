/*
 * Sends at most one alert mail per user, IP and client agent. The keys already alerted are kept in
 * a bounded in-memory map shared by all threads. The put into that map both checks and records a
 * key, so only the call that first inserted it sends the mail.
 */
package com.zoho.accounts.internal.signin;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import com.adventnet.iam.User;
import com.adventnet.zoho.SendMail;
import com.zoho.accounts.AccountsConfiguration;

/**
 * Sign-in alerts. A mail client that signs in from a new address and agent gets the user an alert
 * mail, once per user, address and agent while the server runs (the last 10000 are remembered).
 * Setting mailfetch.alert.enabled ("true" by default).
 */
public class SigninUtil {

	private static final Logger LOGGER = Logger.getLogger(SigninUtil.class.getName());

	private static final int REMEMBERED = 10000;

	/**
	 * Insertion order is kept, and removeEldestEntry drops the oldest key when the 10001st
	 * arrives, after which that first triple can be alerted again. Putting a key that is already
	 * present does not move it, so eviction follows the first alert, not the latest sign-in.
	 */
	private static final Map<String, Boolean> ALERTED = Collections.synchronizedMap(new LinkedHashMap<String, Boolean>() {
		@Override
		protected boolean removeEldestEntry(Map.Entry<String, Boolean> eldest) {
			return size() > REMEMBERED;
		}
	});

	public static void sendAlertMailForMailFetch(String email, User user, String ip, String userAgent, String service, boolean isAppPassword) {
		if (user == null || !"true".equalsIgnoreCase(AccountsConfiguration.getConfiguration("mailfetch.alert.enabled", "true"))) {
			return;
		}
		// The key is recorded before the mail goes out, so a failed send is not retried for the
		// same triple. A null ip or agent becomes the text null in the key.
		if (ALERTED.put(user.getZUID() + "|" + ip + "|" + userAgent, Boolean.TRUE) != null) {
			return;
		}
		String to = user.getPrimaryEmail() != null ? user.getPrimaryEmail() : email;
		String message = "Your account " + email + " was accessed by a mail client" + (service == null ? "" : " of " + service)
				+ " using " + (isAppPassword ? "an application-specific password" : "your password") + ".\n"
				+ "IP address: " + ip + "\nClient: " + (userAgent == null ? "unknown" : userAgent) + "\n"
				+ "If this was not you, change your password.";
		if (!SendMail.DO(AccountsConfiguration.ADMIN_EMAIL_ID.toStringValue(), to, "New sign-in from a mail client", message, "UTF-8")) {
			LOGGER.log(Level.WARNING, "Sign-in alert for {0} not sent", user.getZUID());
		}
	}
}

/*
 * Keeps the sign-up block list of client addresses, rebuilt from configuration on each refresh.
 */
package com.zoho.accounts.actions.unauth;

import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import com.zoho.accounts.AccountsConfiguration;

/** Sign-up: the client addresses from which new accounts may not be registered. */
public class SignUp {

	private static final Logger LOGGER = Logger.getLogger(SignUp.class.getName());
	private static volatile Set<String> blockedRegistrationIPs = Collections.emptySet();

	/** Reads again the addresses blocked for sign-up, from the setting signup.blocked.ips (comma list). */
	public static void refreshRegistrationIPS() {
		Set<String> ips = new LinkedHashSet<>();
		// Entries are trimmed and blanks dropped; for example "ip1, ,ip2,ip1" yields ip1 and ip2
		// in that order, and an empty setting yields an empty set.
		for (String ip : AccountsConfiguration.getConfiguration("signup.blocked.ips", "").split(",")) {
			if (!ip.trim().isEmpty()) {
				ips.add(ip.trim());
			}
		}
		// The new unmodifiable set replaces the old one in a single volatile write, so readers
		// never see a partly built list.
		blockedRegistrationIPs = Collections.unmodifiableSet(ips);
		LOGGER.log(Level.INFO, "{0} addresses blocked for sign-up", ips.size());
	}
}

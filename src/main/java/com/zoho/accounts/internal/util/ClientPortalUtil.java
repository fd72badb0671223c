/*
 * Reads two boolean settings that switch this server into client-portal modes, and checks through
 * the Accounts REST client whether a domain is registered to a client account. Any failure of the
 * remote lookups is logged and answered with false.
 */
package com.zoho.accounts.internal.util;

import java.util.logging.Level;
import java.util.logging.Logger;

import com.zoho.accounts.Accounts;
import com.zoho.accounts.AccountsConfiguration;
import com.zoho.accounts.AccountsProto;
import com.zoho.iam2.rest.RestProtoUtil;

/**
 * Client-portal mode of this server. Settings (system property first, then the configuration):
 * iam.client.server and iam.shared.client.server, both "false" by default.
 */
public class ClientPortalUtil {

	private static final Logger LOGGER = Logger.getLogger(ClientPortalUtil.class.getName());

	public static boolean isClientServer() {
		return Boolean.parseBoolean(setting("iam.client.server"));
	}

	public static boolean isSharedClientServer() {
		return Boolean.parseBoolean(setting("iam.shared.client.server"));
	}

	/**
	 * True when the user belongs to the client account zaid and the domain, or one of its parent
	 * domains, is registered to that account; with verifiedOnly the registration must be verified.
	 */
	public static boolean isClientDomain(boolean isClientPortal, String zaid, String zuid, String domain, boolean verifiedOnly) {
		if (!isClientPortal || zaid == null || zuid == null || domain == null || domain.isEmpty()) {
			return false;
		}
		try {
			// The user's account is resolved from zuid and compared case-insensitively with zaid,
			// so a user of another account is refused before any domain lookup.
			if (!zaid.equalsIgnoreCase(RestProtoUtil.getZAIDFromZUID(zuid))) {
				return false;
			}
			// Walks up the labels: x.y.z looks up x.y.z, then y.z, and stops at z, so a bare
			// top-level label is never looked up. A domain that starts with a dot runs no lookup.
			// The first registered name decides the result.
			for (String d = domain.toLowerCase(); d.indexOf('.') > 0; d = d.substring(d.indexOf('.') + 1)) {
				AccountsProto.Account.Domain registered = Accounts.getDomainURI(zaid, d).GET();
				if (registered != null) {
					return !verifiedOnly || registered.getIsVerified();
				}
			}
		} catch (Exception e) {
			LOGGER.log(Level.WARNING, "Client domain check failed for " + domain, e);
		}
		return false;
	}

	private static String setting(String key) {
		String value = System.getProperty(key);
		// Boolean.parseBoolean in the callers turns any value other than true, in any case, into
		// false.
		return value != null ? value : AccountsConfiguration.getConfiguration(key, "false");
	}
}

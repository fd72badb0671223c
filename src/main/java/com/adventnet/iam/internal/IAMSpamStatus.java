/*
 * Parses a spam-check status string into the list of blocked service names that follow its first
 * colon; the status part before the colon is not kept.
 */
package com.adventnet.iam.internal;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * A user's spam-check status as stored in UserSystemProperties.spam_check_status: the status,
 * optionally followed by ':' and the comma list of services blocked for the user, for example
 * "SPAM:mail,crm".
 */
public class IAMSpamStatus {

	private final List<String> blockedServices = new ArrayList<>();

	/** ignoreCase: the service names are kept lower-cased (callers look them up lower-cased). */
	public IAMSpamStatus(String status, boolean ignoreCase) {
		String value = status == null ? "" : status.trim();
		// Only the first ':' splits the value. With ignoreCase, "SPAM: mail, ,CRM" gives [mail,
		// crm], with the blank entry skipped. A value with no colon, or null, gives an empty list.
		int sep = value.indexOf(':');
		if (sep >= 0) {
			for (String service : value.substring(sep + 1).split(",")) {
				if (!service.trim().isEmpty()) {
					blockedServices.add(ignoreCase ? service.trim().toLowerCase(Locale.ROOT) : service.trim());
				}
			}
		}
	}

	public List<String> getBlockedServicesAsList() {
		// Returns null rather than an empty list when nothing is blocked, and otherwise a copy, so
		// callers cannot change the parsed list.
		return blockedServices.isEmpty() ? null : new ArrayList<>(blockedServices);
	}
}

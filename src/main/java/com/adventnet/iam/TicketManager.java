/*
 * Evicts cached data from the TICKET cache pool, either for a given ticket or for the one the
 * current request carries. Both the ticket key and its BDT domains key are cleared in one call.
 */
package com.adventnet.iam;

import com.adventnet.iam.internal.MemCacheInternalUtil;
import com.zoho.accounts.cache.MemCacheConstants;
import com.zoho.accounts.cache.MemCacheKey;
import java.util.Arrays;

/**
 * Drops what the ticket cache holds for a ticket.
 */
public class TicketManager {

	/** Clears the ticket's entries (the ticket and its BDT domains) in the TICKET cache pool. */
	public static void clearCache(String ticket) {
		// Nothing is cleared when IAMUtil.isValid rejects the ticket.
		if (IAMUtil.isValid(ticket)) {
			MemCacheInternalUtil.clear(MemCacheConstants.TICKET, Arrays.asList(new MemCacheKey(ticket), MemCacheConstants.getIAMTicketBDTDomainsKey(ticket)));
		}
	}

	/** Clears the cache of the ticket the current request runs with. */
	public static void clearCurrentUserCache() {
		clearCache(IAMUtil.getCurrentTicket());
	}
}

/*
 * Stores the current time in the TICKET memcache as the last access time of a session, keyed by
 * its raw ticket.
 */
package com.zoho.iam2.rest;

import com.adventnet.iam.internal.MemCacheInternalUtil;
import com.zoho.accounts.cache.MemCacheConstants;
import com.zoho.accounts.cache.MemCacheKey;

/**
 * Session bookkeeping of the resource transfers of this server.
 */
public class IAMTransferer {

	/** Records now as the last access time of the session (cache TICKET, key "&lt;rawAdt&gt;_lat"). */
	public static void updateLastAccessTime(String rawAdt) {
		// A null ticket writes nothing. Otherwise each call overwrites the previous value with the
		// current epoch milliseconds.
		if (rawAdt != null) {
			MemCacheInternalUtil.putString(MemCacheConstants.TICKET, new MemCacheKey(rawAdt + "_lat"), String.valueOf(System.currentTimeMillis()));
		}
	}
}

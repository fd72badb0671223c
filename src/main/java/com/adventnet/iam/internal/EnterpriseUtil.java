/*
 * Resolves enterprise domains from the persistence layer, either by domain name or by API key, and
 * remembers each hit in one of two static concurrent maps. Misses are never cached, so an unknown
 * name or key goes to the store on every call. clearEnterpriseCache empties both maps together.
 */
package com.adventnet.iam.internal;

import com.adventnet.iam.EnterpriseDomain;
import com.adventnet.iam.IAMException;
import com.zoho.iam2.rest.CSPersistenceAPIImpl;

import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Enterprise (ED) domains, looked up in the store by domain name or API key and kept in an
 * in-process cache until clearEnterpriseCache.
 */
public class EnterpriseUtil {

	private static final Logger LOGGER = Logger.getLogger(EnterpriseUtil.class.getName());

	private static final Map<String, EnterpriseDomain> BY_DOMAIN = new ConcurrentHashMap<>();
	private static final Map<String, EnterpriseDomain> BY_API_KEY = new ConcurrentHashMap<>();

	public static void clearEnterpriseCache() {
		BY_DOMAIN.clear();
		BY_API_KEY.clear();
	}

	public static EnterpriseDomain getEnterpriseDomain(String domain) throws IAMException {
		if (!Util.isValid(domain)) {
			return null;
		}
		// The cache key is trimmed and lower-cased, so "Example.COM " and "example.com" share one
		// entry. The store itself is queried with the trimmed name in its original case.
		String key = domain.trim().toLowerCase(Locale.ROOT);
		EnterpriseDomain ed = BY_DOMAIN.get(key);
		if (ed == null && (ed = CSPersistenceAPIImpl.getEnterpriseDomain(domain.trim(), false)) != null) {
			BY_DOMAIN.put(key, ed);
		}
		return ed;
	}

	public static EnterpriseDomain getEnterpriseDomainByApikey(String apiKey) {
		if (!Util.isValid(apiKey)) {
			return null;
		}
		EnterpriseDomain ed = BY_API_KEY.get(apiKey);
		if (ed == null) {
			try {
				// A failed read is logged and treated like a miss, so this variant never throws.
				// The key is cached exactly as given, without trimming.
				ed = CSPersistenceAPIImpl.getEnterpriseDomain(apiKey, true);
			} catch (IAMException e) {
				LOGGER.log(Level.WARNING, "Enterprise domain of an API key not read", e);
			}
			if (ed != null) {
				BY_API_KEY.put(apiKey, ed);
			}
		}
		return ed;
	}
}

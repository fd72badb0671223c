/*
 * Names the cache pools and builds cache key text for tickets, photos, favicons and enterprise and
 * partner lookups. Most builders wrap the text in a MemCacheKey; getFederatedSigninTokenKey and
 * getPartnerAccountKey return plain strings. Domains and emails pass through lower(), so those
 * keys ignore case. Tickets, ids, API keys and tokens are used as given.
 */
package com.zoho.accounts.cache;

import java.util.Locale;

/** Cache pools (sections) and the keys kept in them. */
public class MemCacheConstants {

	public static final String APPACCOUNT = "appaccount";
	public static final String ENTERPRISE = "enterprise";
	public static final String OPTIONAL_POOL = "optional";
	public static final String ORG = "org";
	public static final String PHOTO = "photo";
	public static final String SERVICEORG = "serviceorg";
	public static final String TICKET = "ticket";

	public static MemCacheKey getAppAccountFavIconKey(long zaaid) {
		return new MemCacheKey("appaccount_favicon_" + zaaid);
	}

	public static MemCacheKey getEnterpriseApiKey(String apiKey) {
		return new MemCacheKey("enterprise_apikey_" + apiKey);
	}

	public static MemCacheKey getEnterpriseDomainKey(String domain) {
		return new MemCacheKey("enterprise_domain_" + lower(domain));
	}

	public static MemCacheKey getFavKeyForLastModifiedTime(String id) {
		return new MemCacheKey(id + "_favicon_lmt");
	}

	public static String getFederatedSigninTokenKey(String zuid, String email, int idp) {
		return zuid + "_" + lower(email) + "_" + idp + "_fstoken";
	}

	public static MemCacheKey getIAMTicketBDTDomainsKey(String ticket) {
		return new MemCacheKey(ticket + "_bdtdomains");
	}

	public static MemCacheKey getISCTicketLastAccessedTimeKey(String ticket) {
		return new MemCacheKey(ticket + "_isc_lat");
	}

	public static MemCacheKey getISCTicketUsageInfokey(String ticket) {
		return new MemCacheKey(ticket + "_isc_usage");
	}

	public static MemCacheKey getMfaAuditId(String id) {
		return new MemCacheKey(id + "_mfa_audit");
	}

	public static String getPartnerAccountKey(String domain) {
		return "partner_" + lower(domain);
	}

	/**
	 * fileSizeType is the size text, such as PhotoUtil.Size.NORMAL's, so id 1001 with normal gives
	 * 1001_photo_normal.
	 */
	public static MemCacheKey getPhotoKey(String id, String fileSizeType) {
		return new MemCacheKey(id + "_photo_" + fileSizeType);
	}

	public static MemCacheKey getPhotoKeyForLastModifiedTime(String id) {
		return new MemCacheKey(id + "_photo_lmt");
	}

	public static MemCacheKey getServiceOrgFavIconKey(int orgType, long zid) {
		return new MemCacheKey("serviceorg_favicon_" + orgType + "_" + zid);
	}

	/**
	 * The token type comes first, so equal tokens of different types get separate keys.
	 */
	public static MemCacheKey getTempTokenKey(String token, String tokenType) {
		return new MemCacheKey(tokenType + "_" + token);
	}

	private static String lower(String value) {
		// A null domain or email becomes the empty string instead of throwing; Locale.ROOT keeps
		// the lower-casing independent of the default locale.
		return value == null ? "" : value.toLowerCase(Locale.ROOT);
	}
}

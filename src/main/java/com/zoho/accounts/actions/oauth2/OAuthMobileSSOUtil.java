/*
 * Keeps the mobile SSO audience set, rebuilding it from configuration whenever the cache is
 * cleared.
 */
package com.zoho.accounts.actions.oauth2;

import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;

import com.zoho.accounts.AccountsConfiguration;

/** Mobile single sign-on: the OAuth client ids (audiences) whose mobile tokens are accepted. */
public class OAuthMobileSSOUtil {

	/**
	 * Volatile and replaced whole, so a reader sees either the old set or the complete new one; it
	 * stays empty until the first clear.
	 */
	private static volatile Set<String> mobileAudiences = Collections.emptySet();

	/** Drops the cached audiences and reads them again from the setting oauth.mobile.sso.audiences (comma list). */
	public static void clearMobileAudienceCache() {
		Set<String> audiences = new LinkedHashSet<>();
		for (String audience : AccountsConfiguration.getConfiguration("oauth.mobile.sso.audiences", "").split(",")) {
			if (!audience.trim().isEmpty()) {
				audiences.add(audience.trim());
			}
		}
		mobileAudiences = Collections.unmodifiableSet(audiences);
	}
}

/*
 * Holds the OAuth state and helpers shared across this package: the scope cache that OAuthScope
 * reads and fills and that clearscopeCache empties, the id of each OAuth app group, and deletion
 * of a user's API tokens through the REST layer. The cache is the only shared mutable state here.
 * It is a concurrent map, so lookups, stores and clears may run from any thread.
 */
package com.zoho.accounts.internal.oauth2;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import com.adventnet.iam.IAMException;
import com.adventnet.iam.User;
import com.zoho.accounts.Accounts;
import com.zoho.accounts.AccountsConfiguration;
import com.zoho.accounts.internal.util.AccountsInternalConst;
import com.zoho.iam2.rest.RestProtoUtil;
import com.zoho.resource.Criteria;

public class OAuth2Util {

	private static final Logger LOGGER = Logger.getLogger(OAuth2Util.class.getName());

	/** OAuth scopes read by OAuthScope, keyed by scope id and by app/type/name. */
	static final Map<String, OAuthScope> SCOPE_CACHE = new ConcurrentHashMap<>();

	/** OAuth app groups; the id is the setting oauth.appgroup.&lt;name&gt;.id (default the lower-cased name). */
	public enum OAuthAppGroup {
		SYSTEM;

		public String getOAuthAppGroupID() {
			// For SYSTEM the key is oauth.appgroup.system.id and the fallback id is system.
			String key = "oauth.appgroup." + name().toLowerCase() + ".id";
			// The configuration lookup is a method argument, so it is evaluated even when the
			// system property is set and wins.
			return System.getProperty(key, AccountsConfiguration.getConfiguration(key, name().toLowerCase()));
		}
	}

	public static void clearscopeCache() {
		// Empties both key forms that OAuthScope stores, the scope id and app/isApiKey/scope, so
		// every next lookup goes back to the server.
		SCOPE_CACHE.clear();
	}

	/** Deletes every API token of the user (token-pair auth tokens of type API, in all its sessions). */
	public static void removeAllApiSessions(User user) throws IAMException {
		if (user == null) {
			return;
		}
		// One criteria request does the whole deletion. Only tokens whose type equals API's int
		// value match, so the user's TEMPORARY token-pair tokens are kept.
		RestProtoUtil.DELETE(Accounts.getTokenPairAuthTokenURI(user.getZaid(), user.getZUID(), "_@DOUBLE_SLASH@", "_@DOUBLE_SLASH@").getQueryString()
				.setCriteria(new Criteria(Accounts.RESOURCE.TOKENPAIRAUTHTOKEN.TYPE, AccountsInternalConst.TokenPairAuthoTokenType.API.getIntValue())).build());
		LOGGER.log(Level.FINE, "API sessions of {0} removed", user.getZUID());
	}
}

/*
 * Looks up OAuth scopes through the AppResource REST client and wraps the id of the scope found in
 * an immutable OAuthScope. Both lookups check OAuth2Util.SCOPE_CACHE first and store only scopes
 * that were found, so a missing scope or a failed read is asked for again on every call. Read
 * errors are logged and become null instead of reaching the caller.
 */
package com.zoho.accounts.internal.oauth2;

import java.util.logging.Level;
import java.util.logging.Logger;

import com.zoho.accounts.AppResource;
import com.zoho.accounts.AppResourceProto;
import com.zoho.accounts.internal.util.AccountsInternalConst;
import com.zoho.resource.Criteria;

/**
 * An OAuth scope of an app (an AppResource Scope whose internal field holds the scope type). Read
 * scopes are cached until OAuth2Util.clearscopeCache().
 */
public class OAuthScope {

	private static final Logger LOGGER = Logger.getLogger(OAuthScope.class.getName());

	private final String scopeId;

	private OAuthScope(String scopeId) {
		this.scopeId = scopeId;
	}

	/** The scope's id, which addresses it under its app. */
	public String getGroupID() {
		return scopeId;
	}

	/** The scope with this id in any app, or null. */
	public static OAuthScope getOAuthScope(String scopeId) {
		if (scopeId == null || scopeId.isEmpty()) {
			return null;
		}
		OAuthScope cached = OAuth2Util.SCOPE_CACHE.get(scopeId);
		if (cached != null) {
			return cached;
		}
		try {
			AppResourceProto.App.Scope scope = AppResource.getScopeURI("_@DOUBLE_SLASH@", scopeId).GET();
			// The result is cached under the id the caller asked for, not under the id the server
			// returned.
			return scope == null ? null : cache(scopeId, new OAuthScope(scope.getScopeId()));
		} catch (Exception e) {
			LOGGER.log(Level.WARNING, "Unable to read scope " + scopeId, e);
			return null;
		}
	}

	/** The app's scope of this name that is (isApiKey) or is not an API-key scope, or null. */
	public static OAuthScope getOAuthScope(AppResourceProto.App app, String scope, boolean isApiKey) {
		if (app == null || scope == null) {
			return null;
		}
		int apiKey = AccountsInternalConst.ScopeType.APIKEY.getScopeAsInt();
		// Example: app A, scope S and isApiKey true give the key A/true/S. The false variant is a
		// separate entry, so the API-key scope and the ordinary scope of one name are cached
		// apart.
		String key = app.getAppName() + "/" + isApiKey + "/" + scope;
		OAuthScope cached = OAuth2Util.SCOPE_CACHE.get(key);
		if (cached != null) {
			return cached;
		}
		try {
			AppResourceProto.App.Scope[] scopes = AppResource.getScopeURI(app.getAppName()).getQueryString()
					.setCriteria(new Criteria(AppResource.RESOURCE.SCOPE.SCOPE, scope)).build().GETS();
			if (scopes != null) {
				for (AppResourceProto.App.Scope s : scopes) {
					// A scope counts as API-key when its internal field equals APIKEY's int. The
					// comparison keeps a scope only when that result matches isApiKey, and the
					// first match in server order wins.
					if ((s.getInternal() == apiKey) == isApiKey) {
						return cache(key, new OAuthScope(s.getScopeId()));
					}
				}
			}
		} catch (Exception e) {
			LOGGER.log(Level.WARNING, "Unable to read scope " + key, e);
		}
		// Reached when the list was null, no scope matched or the read failed; none of these
		// outcomes is cached.
		return null;
	}

	private static OAuthScope cache(String key, OAuthScope scope) {
		OAuth2Util.SCOPE_CACHE.put(key, scope);
		return scope;
	}
}

/*
 * Gathers enums and constant lists. Most of their values are read through setting or
 * qualifiedSetting, so a deployment can override the built-in defaults per key, and per service
 * where a qualifier is passed. Every getter reads its setting again on each call. The only cache
 * is the ZAID lookup of OrgTypeDetails, which uses the map held in CSUtil.
 */
package com.zoho.accounts.internal.util;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import com.zoho.accounts.AccountsConfiguration;
import com.zoho.accounts.AccountsConstants;

/**
 * Internal constants. Provider URLs, client ids and secrets are settings: a system property of
 * the key wins, then the configuration, then the default written here. Keys, with p = the
 * lower-cased constant name: p.oauth2.authorize.url, p.oauth2.token.url, p.oauth2.scopes
 * (p.oauth2.scopes.&lt;service&gt;), p.client.id and p.client.secret (each first tried as
 * p.client.id.&lt;service&gt;), p.oauth1.requesttoken.url, p.oauth1.authorize.url,
 * p.oauth1.accesstoken.url, p.oauth1.data.url, p.consumer.key and p.consumer.secret (first tried
 * as p.consumer.key.&lt;service&gt;), p.oauth.protocol, p.oauth.impl.class.
 */
public class AccountsInternalConst {

	private static final Logger LOGGER = Logger.getLogger(AccountsInternalConst.class.getName());

	private static String setting(String key, String defaultValue) {
		// A system property that is set, even to an empty value, is returned as is. Only an absent
		// property falls through to the configuration.
		String value = System.getProperty(key);
		return value != null ? value : AccountsConfiguration.getConfiguration(key, defaultValue);
	}

	/** The first set value among key.&lt;qualifier&gt; for each non-empty qualifier, then key. */
	private static String qualifiedSetting(String key, String defaultValue, String... qualifiers) {
		// Qualifiers are tried in the given order and lower-cased, and a qualified value that is
		// set but empty is skipped. Example: key gapps.client.id with qualifiers S1 and null tries
		// gapps.client.id.s1, skips the null, then returns gapps.client.id or the default.
		for (String qualifier : qualifiers) {
			if (qualifier != null && !qualifier.isEmpty()) {
				String value = setting(key + "." + qualifier.toLowerCase(), null);
				if (value != null && !value.isEmpty()) {
					return value;
				}
			}
		}
		// Unlike the qualified keys, the plain key's value is returned even when it is empty.
		return setting(key, defaultValue);
	}

	/** Configuration names handed to every agent with getSystemConfiguration. */
	public static class AgentSpecificConfigurations {
		public static List<String> getAllConfigurations() {
			// A new mutable list is built on each call, so a caller may change it without
			// affecting other callers.
			return new ArrayList<>(Arrays.asList("agentcache.defaultstatus", "iam3.agentcache.defaultstatus", "agentcache.exclude.methods",
					"redis.exclude.resources.comma", "redis.exclude.resourcespace", "ticket.expiry.days", "is.development.mode"));
		}
	}

	/** Per-service App Configuration names handed to that service's agent. */
	public static class ServiceSpecificConfigurations {
		public static List<String> getAllConfigurations() {
			return new ArrayList<>(Arrays.asList("iam.internal.server", "use.iam.login", "enable.tokenpair", "enable.tokenpair.api"));
		}
	}

	/**
	 * The account of each service-org type (one constant per AccountsConstants.ServiceOrgType, by
	 * its code): its zaid (setting serviceorg.&lt;code&gt;.zaid, default as written) and whether its
	 * orgs are children of another org.
	 */
	public enum OrgTypeDetails {
		;

		private final int serviceOrgType;
		private final String zaid;
		private final boolean childOrg;

		OrgTypeDetails(int serviceOrgType, String zaid, boolean childOrg) {
			this.serviceOrgType = serviceOrgType;
			this.zaid = zaid;
			this.childOrg = childOrg;
		}

		public String getZaid() {
			// Read again on every call, so a changed setting applies at once here, but not to a
			// ZAID that getServiceOrgTypeByZAID has already cached.
			return setting("serviceorg." + serviceOrgType + ".zaid", zaid);
		}

		public boolean isChildorg() {
			return childOrg;
		}

		public static OrgTypeDetails getOrgTypeDetailsbyServiceOrgType(AccountsConstants.ServiceOrgType type) {
			for (OrgTypeDetails details : values()) {
				// A null type matches no constant, so the result is null.
				if (type != null && details.serviceOrgType == type.getType()) {
					return details;
				}
			}
			return null;
		}

		/** The service-org type whose account is zaid, or null. */
		public static AccountsConstants.ServiceOrgType getServiceOrgTypeByZAID(String zaid) {
			if (zaid == null) {
				return null;
			}
			// The cache in CSUtil is checked first. On a miss, every constant's getZaid is
			// compared, which reads each setting. Only found types are cached, so an unknown zaid
			// is scanned again on each call, and a cached entry stays until
			// CSUtil.clearSoidTypeCache runs.
			AccountsConstants.ServiceOrgType type = CSUtil.SOID_TYPE_CACHE.get(zaid);
			for (int i = 0; type == null && i < values().length; i++) {
				if (zaid.equals(values()[i].getZaid())) {
					type = AccountsConstants.ServiceOrgType.valueOf(values()[i].serviceOrgType, false);
				}
			}
			if (type != null) {
				CSUtil.SOID_TYPE_CACHE.put(zaid, type);
			}
			return type;
		}
	}

	public enum Protocol {
		OAUTH1, OAUTH2
	}

	/** Federated sign-in providers and the protocol each speaks. */
	public enum ExternalOAuthConstants {
		GOOGLE(Protocol.OAUTH2), GAPPS(Protocol.OAUTH2), AZURE(Protocol.OAUTH2), WECHAT(Protocol.OAUTH2), TWITTER(Protocol.OAUTH1), YAHOO(Protocol.OAUTH1);

		private final Protocol protocol;

		ExternalOAuthConstants(Protocol protocol) {
			this.protocol = protocol;
		}

		public Protocol getProtocol() {
			// Example: setting twitter.oauth.protocol to OAUTH2 switches that provider to OAuth 2.
			// valueOf is case-sensitive, so oauth2 is logged as unknown and the built-in protocol
			// is kept.
			String value = setting(name().toLowerCase() + ".oauth.protocol", protocol.name());
			try {
				return Protocol.valueOf(value);
			} catch (IllegalArgumentException e) {
				LOGGER.log(Level.WARNING, "Unknown protocol {0} for {1}", new Object[] { value, name() });
				return protocol;
			}
		}
	}

	public enum OAuth1ProviderConstants {
		TWITTER("https://api.twitter.com/oauth/request_token", "https://api.twitter.com/oauth/authenticate",
				"https://api.twitter.com/oauth/access_token", "https://api.twitter.com/1.1/account/verify_credentials.json"),
		YAHOO("https://api.login.yahoo.com/oauth/v2/get_request_token", "https://api.login.yahoo.com/oauth/v2/request_auth",
				"https://api.login.yahoo.com/oauth/v2/get_token", "https://social.yahooapis.com/v1/user/{guid}/profile");

		private final String requestTokenUrl;
		private final String authorizeUrl;
		private final String accessTokenUrl;
		private final String dataUrl;

		OAuth1ProviderConstants(String requestTokenUrl, String authorizeUrl, String accessTokenUrl, String dataUrl) {
			this.requestTokenUrl = requestTokenUrl;
			this.authorizeUrl = authorizeUrl;
			this.accessTokenUrl = accessTokenUrl;
			this.dataUrl = dataUrl;
		}

		/**
		 * The key prefix is the lower-cased constant name, as in yahoo.oauth1.data.url.
		 */
		private String key(String suffix) {
			return name().toLowerCase() + "." + suffix;
		}

		public String getRequestTokenUrl() {
			return setting(key("oauth1.requesttoken.url"), requestTokenUrl);
		}

		public String getOAuthorizeUrl() {
			return setting(key("oauth1.authorize.url"), authorizeUrl);
		}

		public String getAccessTokenUrl() {
			return setting(key("oauth1.accesstoken.url"), accessTokenUrl);
		}

		public String getDataUrl() {
			return setting(key("oauth1.data.url"), dataUrl);
		}

		public String getSignMethod() {
			return "HMAC-SHA1";
		}

		public String getConsumerKey() {
			return getConsumerKey(null);
		}

		public String getConsumerKey(String serviceName) {
			// A null serviceName is skipped as a qualifier, so the no-argument form reads only the
			// plain key.
			return qualifiedSetting(key("consumer.key"), "", serviceName);
		}

		public String getConsumerSecret() {
			return getConsumerSecret(null);
		}

		public String getConsumerSecret(String serviceName) {
			return qualifiedSetting(key("consumer.secret"), "", serviceName);
		}

		/** HTTP method of an operation (req_token, access_token, fetch_data). */
		public String getMethod(String operation) {
			// Only fetch_data, in any case, is GET; every other value, null included, is POST.
			return "fetch_data".equalsIgnoreCase(operation) ? "GET" : "POST";
		}

		/** URL that the signature of an operation covers. */
		public String getRequestUrl(String operation) {
			if ("req_token".equalsIgnoreCase(operation)) {
				return getRequestTokenUrl();
			}
			// Any operation other than req_token or access_token, null included, falls through to
			// the data URL.
			return "access_token".equalsIgnoreCase(operation) ? getAccessTokenUrl() : getDataUrl();
		}
	}

	public enum OAuth2ProviderConstants {
		GOOGLE("https://accounts.google.com/o/oauth2/v2/auth", "https://oauth2.googleapis.com/token", "openid+email+profile"),
		GAPPS("https://accounts.google.com/o/oauth2/v2/auth", "https://oauth2.googleapis.com/token", "openid+email+profile"),
		AZURE("https://login.microsoftonline.com/common/oauth2/v2.0/authorize", "https://login.microsoftonline.com/common/oauth2/v2.0/token", "openid+email+profile+offline_access"),
		WECHAT("https://open.weixin.qq.com/connect/qrconnect", "https://api.weixin.qq.com/sns/oauth2/access_token", "snsapi_login");

		private final String providerUrl;
		private final String accessTokenUrl;
		private final String scopes;

		OAuth2ProviderConstants(String providerUrl, String accessTokenUrl, String scopes) {
			this.providerUrl = providerUrl;
			this.accessTokenUrl = accessTokenUrl;
			this.scopes = scopes;
		}

		private String key(String suffix) {
			return name().toLowerCase() + "." + suffix;
		}

		public String getProviderUrl() {
			return setting(key("oauth2.authorize.url"), providerUrl);
		}

		public String getAccessTokenUrl() {
			return setting(key("oauth2.token.url"), accessTokenUrl);
		}

		public String getScopes() {
			return getScopes(null);
		}

		public String getScopes(String serviceName) {
			// The built-in scope lists are joined with + and read through the same qualified
			// lookup, so a service-specific list replaces the whole list.
			return qualifiedSetting(key("oauth2.scopes"), scopes, serviceName);
		}

		/** Client id for the calling service (ZSService) or else the service name. */
		public String getClientID(String service, String serviceName) {
			// service is tried before serviceName, so a client id set for the calling service
			// beats one set for the service name.
			return qualifiedSetting(key("client.id"), "", service, serviceName);
		}

		public String getClientSecret(String service, String serviceName) {
			return qualifiedSetting(key("client.secret"), "", service, serviceName);
		}
	}

	/** Consumer plug-in class of each provider, looked up by the lower-cased provider name. */
	public enum OAuthProvider {
		google("Google"), gapps("GApps"), azure("Azure"), wechat("WeChat"), twitter("Twitter"), yahoo("Yahoo");

		private final String implementation;

		OAuthProvider(String implementation) {
			// The class name is in binary form, with $ before the nested class name.
			this.implementation = "com.zoho.accounts.internal.fs.OAuthConsumerImpl$" + implementation;
		}

		public String getImplementationClass() {
			// name() is already lower case, so the key is, for example, google.oauth.impl.class.
			return setting(name() + ".oauth.impl.class", implementation);
		}
	}

	public enum MobileSMSUseCase {
		blockunconfirmed_update, recovery, signup_update, tfa_setup_resend_call, userapi_addmobile, userapi_send_code
	}

	public enum ScopeType {
		/**
		 * OAuthScope compares an app scope's internal field with this value to tell API-key scopes
		 * from the others.
		 */
		APIKEY(2);

		private final int scope;

		ScopeType(int scope) {
			this.scope = scope;
		}

		public int getScopeAsInt() {
			return scope;
		}
	}

	/** Service families an app can belong to (stored in the app's service field). */
	public enum Services {
		ACCOUNTS(1), MAIL(2), CRM(3), PROJECTS(4), DOCS(5);

		private final int value;

		Services(int value) {
			this.value = value;
		}

		/**
		 * An id that matches no family gives null.
		 */
		public static Services getService(int serviceId) {
			for (Services s : values()) {
				if (s.value == serviceId) {
					return s;
				}
			}
			return null;
		}
	}

	public enum TokenPairAuthoTokenType {
		/**
		 * OAuth2Util.removeAllApiSessions deletes the tokens whose type equals API's value.
		 */
		TEMPORARY(1), API(2);

		private final int value;

		TokenPairAuthoTokenType(int value) {
			this.value = value;
		}

		public int getIntValue() {
			return value;
		}
	}

	public enum UserDetailsSyncUseCases {
		/**
		 * HandlerUtil posts to CRM for both use cases, but to Campaigns only for
		 * CLOSE_USER_ACCOUNT.
		 */
		CLOSE_USER_ACCOUNT, ONLY_CRM_CLOSE_USER_ACCOUNT
	}

	public enum UserMobileMode {
		RECOVERY_NUMBER(0), TFA_NUMBER(1);

		private final int value;

		UserMobileMode(int value) {
			this.value = value;
		}

		public int getValue() {
			return value;
		}
	}
}

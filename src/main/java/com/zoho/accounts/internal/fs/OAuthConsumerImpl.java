/*
 * Implements the provider contract once for OAuth2, and lets each provider subclass change the
 * user id, the profile call or the extra fields. getResponseFromProvider posts the token request,
 * refuses error replies through parse, merges the id_token claims into the reply and then calls
 * addProfile. getDataMap later reads that merged JSON into the OAUTH_* keys, skipping null and
 * empty values. Twitter replaces the call with a GET, and Yahoo copies a map already built
 * elsewhere.
 */
package com.zoho.accounts.internal.fs;

import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONException;
import org.json.JSONObject;

import com.adventnet.iam.IAMException;
import com.adventnet.iam.IAMUtil;
import com.zoho.accounts.AccountsConfiguration;
import com.zoho.accounts.AccountsConstants;
import com.zoho.accounts.internal.util.CSUtil;

/**
 * Consumer plug-ins of the federated sign-in providers (named by AccountsInternalConst.OAuthProvider).
 * An OAuth2 provider's token reply is returned as JSON, with the claims of its id_token added at
 * the top level; the user's details are read from that JSON.
 */
public abstract class OAuthConsumerImpl implements FSConsumerInterface {

	private static final Logger LOGGER = Logger.getLogger(OAuthConsumerImpl.class.getName());

	/**
	 * Reported by getIdentityProvider and written as the OAUTH_PROVIDER value.
	 */
	private final AccountsConstants.IdentityProvider idp;

	OAuthConsumerImpl(AccountsConstants.IdentityProvider idp) {
		this.idp = idp;
	}

	@Override
	public AccountsConstants.IdentityProvider getIdentityProvider() {
		return idp;
	}

	@Override
	public String getResponseFromProvider(String tokenUrl, String requestParams, int timeout, HttpServletRequest request, HttpServletResponse response) throws IAMException {
		Map<String, String> headers = new HashMap<>();
		headers.put("Accept", "application/json");
		// The caller's IP is passed only when a request is given.
		String reply = CSUtil.connectAndPost(tokenUrl, timeout, requestParams, request == null ? null : IAMUtil.getRemoteUserIPAddress(request), headers, true);
		JSONObject json = parse(reply);
		try {
			if (json.has("id_token")) {
				String[] parts = json.getString("id_token").split("\\.");
				JSONObject claims = new JSONObject(new String(Base64.getUrlDecoder().decode(parts[1]), StandardCharsets.UTF_8));
				for (String key : claims.keySet()) {
					// Claims never replace keys of the token reply itself, so an id token's email
					// is used only if the reply had none.
					if (!json.has(key)) {
						json.put(key, claims.get(key));
					}
				}
			}
			// Runs after the claims merge. An IAMException from the profile call passes through
			// uncaught.
			addProfile(json, timeout);
		} catch (JSONException | IllegalArgumentException | ArrayIndexOutOfBoundsException e) {
			LOGGER.log(Level.WARNING, "Unreadable reply of " + idp, e);
			throw new IAMException(IAMException.IAMErrorCode.OA102);
		}
		return json.toString();
	}

	/** Adds what the token reply lacks from the provider's profile call; none by default. */
	void addProfile(JSONObject tokenReply, int timeout) throws IAMException {
	}

	@Override
	public Map<String, String> getDataMap(String providerResponse) {
		Map<String, String> data = new HashMap<>();
		if (providerResponse == null || providerResponse.isEmpty()) {
			return data;
		}
		JSONObject json = new JSONObject(providerResponse);
		put(data, FSConsumerUtil.OAUTH_USER_ID, userId(json));
		// preferred_username stands in when there is no email claim.
		put(data, FSConsumerUtil.OAUTH_EMAIL_ID, json.optString("email", json.optString("preferred_username", null)));
		put(data, FSConsumerUtil.OAUTH_FIRST_NAME, json.optString("given_name", null));
		put(data, FSConsumerUtil.OAUTH_LAST_NAME, json.optString("family_name", null));
		put(data, FSConsumerUtil.OAUTH_NAME, json.optString("name", null));
		put(data, FSConsumerUtil.OAUTH_PIC_URL, json.optString("picture", null));
		put(data, FSConsumerUtil.OAUTH_LANGUAGE, json.optString("locale", null));
		// Kept as text, so a boolean claim gives "true" or "false".
		put(data, FSConsumerUtil.OAUTH_USER_VERIFIED, json.has("email_verified") ? String.valueOf(json.get("email_verified")) : null);
		put(data, FSConsumerUtil.OAUTH_TENANT_ID, json.optString("tid", null));
		put(data, FSConsumerUtil.OAUTH_OFFLINE_CREDENTIALS, json.optString("refresh_token", null));
		// GApps also writes GOOGLE here, because its idp field is set by the Google constructor;
		// it reports GAPPS only through getIdentityProvider.
		put(data, FSConsumerUtil.OAUTH_PROVIDER, idp.name());
		return data;
	}

	String userId(JSONObject json) {
		return json.optString("sub", null);
	}

	static void put(Map<String, String> data, String key, String value) {
		// Null and empty values are left out, so callers test for a missing key rather than an
		// empty string.
		if (value != null && !value.isEmpty()) {
			data.put(key, value);
		}
	}

	static JSONObject parse(String reply) throws IAMException {
		if (reply == null || reply.isEmpty()) {
			throw new IAMException(IAMException.IAMErrorCode.OA102);
		}
		try {
			JSONObject json = new JSONObject(reply);
			// A reply carrying error or errcode is refused with OA103 and the raw reply; text that
			// is not JSON gives OA102.
			if (json.has("error") || json.has("errcode")) {
				throw new IAMException(IAMException.IAMErrorCode.OA103, reply);
			}
			return json;
		} catch (JSONException e) {
			throw new IAMException(IAMException.IAMErrorCode.OA102, reply);
		}
	}

	/** Google: the open id is "Google-" and the subject, as the Google callback stores it. */
	public static class Google extends OAuthConsumerImpl {
		public Google() {
			super(AccountsConstants.IdentityProvider.GOOGLE);
		}

		@Override
		String userId(JSONObject json) {
			// For sub "123" the id is "Google-123"; with no sub there is no user id.
			return json.has("sub") ? "Google-" + json.getString("sub") : null;
		}
	}

	/** Google for a hosted domain. */
	public static class GApps extends Google {
		public GApps() {
			super();
		}

		@Override
		public AccountsConstants.IdentityProvider getIdentityProvider() {
			return AccountsConstants.IdentityProvider.GAPPS;
		}
	}

	/** Azure: the object id names the user; the tenant id comes as tid. */
	public static class Azure extends OAuthConsumerImpl {
		public Azure() {
			super(AccountsConstants.IdentityProvider.AZURE);
		}

		@Override
		String userId(JSONObject json) {
			// Falls back to sub when the reply has no oid.
			return json.optString("oid", json.optString("sub", null));
		}
	}

	/**
	 * WeChat: the token reply holds openid and access_token; the profile (setting
	 * wechat.userinfo.url) adds unionid, nickname and headimgurl. The union id names the user and
	 * the open id is kept as oid.
	 */
	public static class WeChat extends OAuthConsumerImpl {
		public WeChat() {
			super(AccountsConstants.IdentityProvider.WECHAT);
		}

		@Override
		void addProfile(JSONObject reply, int timeout) throws IAMException {
			String url = AccountsConfiguration.getConfiguration("wechat.userinfo.url", "https://api.weixin.qq.com/sns/userinfo");
			// The token reply's access_token and openid are sent as query parameters. An error in
			// the profile reply stops the sign-in with OA103.
			JSONObject profile = parse(CSUtil.connectAndGet(url + "?access_token=" + reply.optString("access_token") + "&openid=" + reply.optString("openid"), timeout, true));
			for (String key : profile.keySet()) {
				// Unlike the id_token claims, profile fields overwrite keys of the same name in
				// the token reply.
				reply.put(key, profile.get(key));
			}
		}

		@Override
		public Map<String, String> getDataMap(String providerResponse) {
			Map<String, String> data = super.getDataMap(providerResponse);
			if (providerResponse != null && !providerResponse.isEmpty()) {
				JSONObject json = new JSONObject(providerResponse);
				// These values replace any the base map set, since a later put wins.
				put(data, FSConsumerUtil.OAUTH_OPEN_ID, json.optString("openid", null));
				put(data, FSConsumerUtil.OAUTH_NAME, json.optString("nickname", null));
				put(data, FSConsumerUtil.OAUTH_PIC_URL, json.optString("headimgurl", null));
			}
			return data;
		}

		@Override
		String userId(JSONObject json) {
			// Falls back to openid when the profile has no unionid.
			return json.optString("unionid", json.optString("openid", null));
		}
	}

	/**
	 * Twitter (OAuth1): the caller signs the profile request; it is sent as a GET with the given
	 * parameters, and its JSON reply names the user.
	 */
	public static class Twitter extends OAuthConsumerImpl {
		public Twitter() {
			super(AccountsConstants.IdentityProvider.TWITTER);
		}

		@Override
		public String getResponseFromProvider(String dataUrl, String requestParams, int timeout, HttpServletRequest request, HttpServletResponse response) throws IAMException {
			// Parameters are appended after "&" when the URL already has a query, and after "?"
			// otherwise.
			String url = requestParams == null || requestParams.isEmpty() ? dataUrl : dataUrl + (dataUrl.contains("?") ? "&" : "?") + requestParams;
			// No id_token or profile merge here; the JSON is only checked for error keys.
			return parse(CSUtil.connectAndGet(url, timeout, true)).toString();
		}

		@Override
		public Map<String, String> getDataMap(String providerResponse) {
			Map<String, String> data = super.getDataMap(providerResponse);
			if (providerResponse != null && !providerResponse.isEmpty()) {
				JSONObject json = new JSONObject(providerResponse);
				put(data, FSConsumerUtil.OAUTH_USERNAME, json.optString("screen_name", null));
				put(data, FSConsumerUtil.OAUTH_PIC_URL, json.optString("profile_image_url_https", null));
			}
			return data;
		}

		@Override
		String userId(JSONObject json) {
			// id_str is the text form of Twitter's numeric user id.
			return json.optString("id_str", null);
		}
	}

	/**
	 * Yahoo (OAuth1): FSConsumerUtil.getOAuthUserDetails fetches the profile into a data map, kept
	 * by the sign-in as a JSON object of the same keys; that object is the response read here.
	 */
	public static class Yahoo extends OAuthConsumerImpl {
		public Yahoo() {
			super(AccountsConstants.IdentityProvider.YAHOO);
		}

		@Override
		public Map<String, String> getDataMap(String providerResponse) {
			Map<String, String> data = new HashMap<>();
			// Every key of the stored object is copied as is, with its value as text; an empty
			// response gives an empty map.
			JSONObject json = providerResponse == null || providerResponse.isEmpty() ? new JSONObject() : new JSONObject(providerResponse);
			for (String key : json.keySet()) {
				put(data, key, json.optString(key));
			}
			return data;
		}
	}
}

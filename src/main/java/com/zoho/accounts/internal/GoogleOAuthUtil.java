/*
 * Carries out the server side of a Google sign-in callback. It recovers the sign-in state from the
 * session and request, trades the authorization code for tokens at Google's token endpoint, reads
 * the claims of an id token and fetches the user's profile with an access token and its type. The
 * methods share no state. Each network call opens its own connection with the same configured
 * timeout.
 */
package com.zoho.accounts.internal;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import org.json.JSONException;
import org.json.JSONObject;

import com.adventnet.iam.IAMException;
import com.adventnet.iam.internal.Util;
import com.zoho.accounts.AccountsConfiguration;
import com.zoho.accounts.internal.util.AccountsInternalConst;
import com.zoho.accounts.internal.util.CSUtil;

/**
 * The Google sign-in exchange of the cross-DC callback. The token endpoint and the client of the
 * calling service are those of AccountsInternalConst.OAuth2ProviderConstants.GOOGLE; the profile
 * URL is the setting google.profile.url; the call timeout is connection.timeout.
 */
public class GoogleOAuthUtil {

	private static final Logger LOGGER = Logger.getLogger(GoogleOAuthUtil.class.getName());

	/**
	 * Service parameters kept in the state. A request value wins over the session copy, and a name
	 * absent from both is left out of the JSON.
	 */
	private static final String[] STATE_PARAMS = { "ZSService", "servicename", "serviceurl", "hide_signup" };

	/**
	 * The sign-in state of this callback: the secret issued when the sign-in started (session
	 * attribute secret) with the service parameters, each read from the request or else from the
	 * session. Null when the session holds no secret.
	 */
	public static JSONObject getParamAsMap(HttpServletRequest request) throws IAMException {
		// getSession(false) never creates a session, so a callback without one yields null rather
		// than an empty state.
		HttpSession session = request.getSession(false);
		Object secret = session == null ? null : session.getAttribute("secret");
		if (secret == null) {
			return null;
		}
		try {
			JSONObject json = new JSONObject();
			json.put("secret", secret.toString());
			for (String name : STATE_PARAMS) {
				Object value = request.getParameter(name);
				if (value == null) {
					value = session.getAttribute(name);
				}
				if (value != null) {
					json.put(name, value.toString());
				}
			}
			return json;
		} catch (JSONException e) {
			throw new IAMException(IAMException.IAMErrorCode.OA100, e);
		}
	}

	/** The token reply (JSON text), or a JSON error object when the call fails. */
	public static String getTokenFromGoogle(String service, String code, String redirectUri) {
		AccountsInternalConst.OAuth2ProviderConstants google = AccountsInternalConst.OAuth2ProviderConstants.GOOGLE;
		// Form-encoded authorization-code grant, with the client id and secret looked up for the
		// calling service.
		String body = "code=" + Util.encode(code) + "&client_id=" + Util.encode(google.getClientID(service, null))
				+ "&client_secret=" + Util.encode(google.getClientSecret(service, null)) + "&redirect_uri=" + Util.encode(redirectUri)
				+ "&grant_type=authorization_code";
		Map<String, String> headers = new HashMap<>();
		headers.put("Accept", "application/json");
		String reply = CSUtil.connectAndPost(google.getAccessTokenUrl(), timeout(), body, null, headers, true);
		// A null reply becomes {"error":"no_reply"}, so callers always get JSON text and can test
		// the error key the same way as for an OAuth2 error reply.
		return reply != null ? reply : new JSONObject().put("error", "no_reply").toString();
	}

	/** The claims of a JWT (its payload part), or null when it cannot be read. */
	public static JSONObject getJsonFromJWT(String idToken) {
		try {
			// Only the middle, base64url part is read. With no second part an
			// ArrayIndexOutOfBoundsException is thrown, and bad base64 throws
			// IllegalArgumentException; both are RuntimeExceptions and are caught below, as is
			// org.json's JSONException.
			String[] parts = idToken.split("\\.");
			return new JSONObject(new String(Base64.getUrlDecoder().decode(parts[1]), StandardCharsets.UTF_8));
		} catch (RuntimeException e) {
			LOGGER.log(Level.WARNING, "Unreadable id token", e);
			return null;
		}
	}

	/** The profile of the token's user, or null when the call fails. */
	public static JSONObject getUserDetails(String accessToken, String tokenType) {
		String url = AccountsConfiguration.getConfiguration("google.profile.url", "https://www.googleapis.com/plus/v1/people/me");
		try {
			HttpURLConnection con = (HttpURLConnection) new URL(url).openConnection();
			try {
				con.setConnectTimeout(timeout());
				con.setReadTimeout(timeout());
				con.setRequestProperty("Authorization", tokenType + " " + accessToken);
				// Any status other than 200 is logged and becomes null, as does any I/O or parse
				// failure below.
				if (con.getResponseCode() != 200) {
					LOGGER.log(Level.WARNING, "Profile call answered {0}", con.getResponseCode());
					return null;
				}
				try (InputStream in = con.getInputStream()) {
					return new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
				}
			} finally {
				// Runs on every path, including the early null return.
				con.disconnect();
			}
		} catch (Exception e) {
			LOGGER.log(Level.WARNING, "Profile call failed", e);
			return null;
		}
	}

	private static int timeout() {
		// Milliseconds, 3000 by default. A non-numeric setting throws NumberFormatException;
		// getUserDetails catches it, getTokenFromGoogle does not.
		return Integer.parseInt(AccountsConfiguration.getConfiguration("connection.timeout", "3000"));
	}
}

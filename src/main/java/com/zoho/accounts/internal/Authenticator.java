/*
 * Creates and checks sign-in sessions and the service tokens under them, working only through
 * store URIs. generateAccountsTokenPair writes the session records and builds the cookie value.
 * validateTokenPairAndGetAuthToken checks a browser pair by recomputing its BDT digest, then gets
 * or makes an API token through checkAndGenerateTokenPairAuthToken. validateTokenPairAuthToken
 * checks such a token directly. The store keeps only the ADT and BDT digests; the raw BDT exists
 * only in the returned cookie.
 */
package com.zoho.accounts.internal;

import java.security.SecureRandom;
import java.util.HexFormat;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

import org.json.JSONObject;

import com.adventnet.iam.CryptoUtil;
import com.adventnet.iam.internal.Util;
import com.zoho.accounts.Accounts;
import com.zoho.accounts.AccountsProto.Account.User.UserAccountsProperties;
import com.zoho.accounts.AccountsProto.Account.User.UserAllDomainsToken;
import com.zoho.accounts.TokenPairManager;
import com.zoho.accounts.internal.util.AccountsInternalConst;
import com.zoho.resource.Criteria;

/**
 * Sign-in sessions as token pairs (see TokenPairManager): a new session is an all-domains token
 * (ADT) of the user, with a base-domain token (BDT) for the domain signed in to and the session
 * details; the services get auth tokens ("&lt;zuid&gt;.&lt;random&gt;") under the ADT, temporary ones
 * being valid for tokenpair.temp.token.validity seconds.
 */
public class Authenticator {

	private static final Logger LOGGER = Logger.getLogger(Authenticator.class.getName());

	/**
	 * One shared generator for session tokens and auth-token characters.
	 */
	private static final SecureRandom RANDOM = new SecureRandom();

	/**
	 * Used in validateTokenPairAuthToken for the zaid when the header has none, and for the
	 * session token of the lookup.
	 */
	private static final String ANY = "_@DOUBLE_SLASH@";

	/**
	 * The 62 characters that auth tokens are built from.
	 */
	private static final String ALNUM = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789";

	/**
	 * Starts a session of the user, recorded as the user's last sign-in time (UserAccountsProperties
	 * last_login_time), and returns its token-pair header (null on failure). A positive
	 * idleTimeout (minutes) signs the session out when idle; extra, when given, is kept with the
	 * session details.
	 */
	public static TokenPairManager.TokenPairAuthHeader generateAccountsTokenPair(HttpServletRequest request, String zaid, String zuid, Object extra, AuthenticationParams params, int idleTimeout) {
		try {
			// 32 random bytes as hex, giving 64 characters each.
			String digestAdt = HexFormat.of().formatHex(randomBytes(32));
			String rawBdt = HexFormat.of().formatHex(randomBytes(32));
			UserAllDomainsToken.Builder adt = UserAllDomainsToken.newBuilder().setToken(digestAdt).setZaid(zaid).setZuid(zuid);
			// The sign-in mode is recorded only when the request carried one.
			if (params.signinInfo != null) {
				adt.setSigninInfo(params.signinInfo);
			}
			// The ADT is written first; the details and the BDT below are addressed under its
			// token.
			Accounts.getUserAllDomainsTokenURI(zaid, zuid).POST(adt.build());
			JSONObject details = new JSONObject().put("ip", params.ip).put("user_agent", params.userAgent).put("domain", params.domain)
					.put("created_time", System.currentTimeMillis());
			if (extra != null) {
				details.put("extra", extra.toString());
			}
			// -1: no idle sign-out, as the validated ticket reports it
			UserAllDomainsToken.UserTokenPairDetails.Builder tpd = UserAllDomainsToken.UserTokenPairDetails.newBuilder().setDetails(details.toString())
					.setIdleSessionTimeout(idleTimeout > 0 ? idleTimeout : -1);
			Accounts.getUserTokenPairDetailsURI(zaid, Long.parseLong(zuid), digestAdt).POSTONPUT(tpd.build());
			UserAllDomainsToken.UserBaseDomainToken.Builder bdt = UserAllDomainsToken.UserBaseDomainToken.newBuilder()
					.setBaseDomainToken(com.zoho.accounts.internal.util.Util.getDigestBDTFromTokenPair(digestAdt, rawBdt));
			if (params.domain != null) {
				bdt.setCreatedDomain(params.domain);
			}
			Accounts.getUserBaseDomainTokenURI(zaid, zuid, digestAdt).POST(bdt.build());
			Accounts.getUserAccountsPropertiesURI(zaid, zuid).POSTONPUT(UserAccountsProperties.newBuilder().setLastLoginTime(System.currentTimeMillis()).build());
			// Cookie layout is zaid:zuid:<encrypted "zuid-digestAdt">#<raw BDT>.
			String cookie = zaid + ":" + zuid + ":" + CryptoUtil.encrypt("iamsecret", zuid + "-" + digestAdt) + "#" + rawBdt;
			return TokenPairManager.TokenPairAuthHeader.getInstance(cookie, params.domain, false);
		} catch (Exception e) {
			LOGGER.log(Level.WARNING, "Unable to start a session of " + zuid, e);
			return null;
		}
	}

	/**
	 * An auth token of the type for the domain under the session digestAdt: an API token already
	 * made for the domain is reused, a temporary one is always new. Null when the session does
	 * not exist or on failure.
	 */
	public static String checkAndGenerateTokenPairAuthToken(String zaid, String zuid, String digestAdt, AccountsInternalConst.TokenPairAuthoTokenType type, String domain) {
		try {
			// A missing digest or an unknown session gives null before any token is made.
			if (digestAdt == null || Accounts.getUserAllDomainsTokenURI(zaid, zuid, digestAdt).GET() == null) {
				return null;
			}
			// Only an API token with a domain is reused, found by type and created domain;
			// temporary tokens and API tokens without a domain are always new.
			if (type == AccountsInternalConst.TokenPairAuthoTokenType.API && domain != null) {
				UserAllDomainsToken.TokenPairAuthToken existing = Accounts.getTokenPairAuthTokenURI(zaid, zuid, digestAdt).getQueryString()
						.setCriteria(new Criteria(Accounts.RESOURCE.TOKENPAIRAUTHTOKEN.TYPE, type.getIntValue()).and(Accounts.RESOURCE.TOKENPAIRAUTHTOKEN.CREATED_DOMAIN, domain)).build().GET();
				if (existing != null) {
					return existing.getAuthToken();
				}
			}
			StringBuilder token = new StringBuilder(zuid).append('.');
			for (byte b : randomBytes(40)) {
				// Each random byte, 0 to 255, is taken mod 62; for example, byte -1 is 255, and
				// 255 % 62 = 7 gives 'H'. With zuid 42 the token is "42." followed by 40
				// characters.
				token.append(ALNUM.charAt((b & 0xff) % ALNUM.length()));
			}
			UserAllDomainsToken.TokenPairAuthToken.Builder authToken = UserAllDomainsToken.TokenPairAuthToken.newBuilder().setAuthToken(token.toString())
					.setCreatedTime(System.currentTimeMillis()).setType(type.getIntValue());
			if (domain != null) {
				authToken.setCreatedDomain(domain);
			}
			Accounts.getTokenPairAuthTokenURI(zaid, zuid, digestAdt).POST(authToken.build());
			return token.toString();
		} catch (Exception e) {
			LOGGER.log(Level.WARNING, "Unable to make an auth token for " + zuid, e);
			return null;
		}
	}

	/**
	 * The stored auth token of an API (or temporary) token-pair header, with its session as parent;
	 * null when unknown or when a temporary token has expired (it is then deleted).
	 */
	public static UserAllDomainsToken.TokenPairAuthToken validateTokenPairAuthToken(TokenPairManager.TokenPairAuthHeader header) throws Exception {
		if (header == null || header.getZuid() == null || header.getAuthtoken() == null) {
			return null;
		}
		// A header without a zaid is looked up with ANY, and the session slot of the lookup is
		// always ANY.
		String zaid = header.getZaid() != null ? header.getZaid() : ANY;
		UserAllDomainsToken.TokenPairAuthToken token = Accounts.getTokenPairAuthTokenURI(zaid, header.getZuid(), ANY, header.getAuthtoken()).GET();
		// Only temporary tokens expire here; Util.isTokenPairTempTokenValid judges their age from
		// the created time.
		if (token != null && token.getType() == AccountsInternalConst.TokenPairAuthoTokenType.TEMPORARY.getIntValue() && !Util.isTokenPairTempTokenValid(token.getCreatedTime())) {
			// The delete uses the real zaid, zuid and session token of the found record's parent.
			Accounts.getTokenPairAuthTokenURI(token.getParent().getZaid(), token.getParent().getZuid(), token.getParent().getToken(), token.getAuthToken()).DELETE();
			return null;
		}
		return token;
	}

	/**
	 * Checks a browser token pair (its ADT and the BDT of its domain) and returns the session's API
	 * auth token for that domain, made when missing; null when the pair is not valid.
	 */
	public static UserAllDomainsToken.TokenPairAuthToken validateTokenPairAndGetAuthToken(TokenPairManager.TokenPairAuthHeader header) throws Exception {
		String digestAdt = com.zoho.accounts.internal.util.Util.getDigestADTFromTokenPair(header);
		if (digestAdt == null) {
			return null;
		}
		// The BDT digest is recomputed from the raw BDT the header presents, so it can be matched
		// against the stored digest.
		String digestBdt = com.zoho.accounts.internal.util.Util.getDigestBDTFromTokenPair(digestAdt, header.getBdtToken());
		UserAllDomainsToken adt = Accounts.getUserAllDomainsTokenURI(header.getZaid(), header.getZuid(), digestAdt)
				.addSubResource(Accounts.RESOURCE.USERBASEDOMAINTOKEN.table(), new Criteria(Accounts.RESOURCE.USERBASEDOMAINTOKEN.BASE_DOMAIN_TOKEN, digestBdt)).GET();
		// Sub-resources are filtered by that digest, so no BDT means the presented BDT does not
		// belong to this session.
		if (adt == null || adt.getUserBaseDomainTokenCount() == 0) {
			return null;
		}
		// The token is bound to the domain the BDT was created for, or to no domain when none was
		// recorded.
		String domain = adt.getUserBaseDomainToken(0).hasCreatedDomain() ? adt.getUserBaseDomainToken(0).getCreatedDomain() : null;
		String authToken = checkAndGenerateTokenPairAuthToken(header.getZaid(), header.getZuid(), digestAdt, AccountsInternalConst.TokenPairAuthoTokenType.API, domain);
		// Read again to return the full stored record rather than only the token string.
		return authToken == null ? null : Accounts.getTokenPairAuthTokenURI(header.getZaid(), header.getZuid(), digestAdt, authToken).GET();
	}

	private static byte[] randomBytes(int n) {
		byte[] bytes = new byte[n];
		RANDOM.nextBytes(bytes);
		return bytes;
	}
}

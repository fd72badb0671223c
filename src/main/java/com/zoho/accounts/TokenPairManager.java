/*
 * Parses token pairs into an auth header for store calls. getInstance splits a browser cookie on
 * '#' and on an optional 'zaid:zuid:' prefix. getInstanceForAPIToken takes the zuid from the text
 * before the first dot. Both keep the whole token as the ticket along with the given domain. The
 * zaid can be set later with setZaid, once the ADT has been decoded.
 */
package com.zoho.accounts;

import com.adventnet.iam.IAMException;
import com.zoho.resource.AuthHeader;

/**
 * Token pairs: a session is an all-domains token (ADT, kept per user) and a base-domain token
 * (BDT, one per domain the user signed in to).
 *
 * A browser token pair (cookie) is {@code [<zaid>:<zuid>:]<encrypted ADT>#<raw BDT>[#<client flag>]},
 * where the encrypted ADT is CryptoUtil.encrypt("iamsecret", "<zuid>-<ADT digest>"); the zaid and
 * zuid come from the optional prefix, or are set after decoding the ADT. An API (or temporary)
 * token-pair token is {@code <zuid>.<random letters and digits>}, stored whole as the
 * TokenPairAuthToken's auth_token.
 */
public class TokenPairManager {

	/** The parts of a token pair, used as the auth header of store calls. */
	public static class TokenPairAuthHeader extends AuthHeader {

		private final String authtoken;
		private String adtToken;
		private String bdtToken;
		private String zaid;

		private TokenPairAuthHeader(String authtoken) {
			this.authtoken = authtoken;
			// ticket, and below domain and zuid, are fields of AuthHeader, so store calls send the
			// whole token as their ticket.
			this.ticket = authtoken;
		}

		/** The header of a browser token pair; null when the token is not one. */
		public static TokenPairAuthHeader getInstance(String token, String domain, boolean isClientUser) {
			if (!AccountsUtil.isTokenPairCookie(token)) {
				return null;
			}
			// Example: "11:22:enc#raw#true" splits into "11:22:enc", "raw" and "true"; the first
			// part then splits on ':' into zaid 11, zuid 22 and ADT enc.
			String[] parts = token.split("#");
			TokenPairAuthHeader header = new TokenPairAuthHeader(token);
			header.domain = domain;
			String adt = parts[0];
			String[] prefix = adt.split(":");
			// Only exactly three ':' parts are read as a prefix; an empty zaid or zuid, as in
			// "::enc", becomes null, and any other count leaves the first part whole as the ADT.
			if (prefix.length == 3) {
				header.zaid = prefix[0].isEmpty() ? null : prefix[0];
				header.zuid = prefix[1].isEmpty() ? null : prefix[1];
				adt = prefix[2];
			}
			// A pair without a client flag (two parts) is accepted for client users; parseBoolean
			// reads anything but a case-insensitive true as false.
			if (isClientUser && parts.length == 3 && !Boolean.parseBoolean(parts[2])) {
				// a pair issued to a non-client user is no client user's pair
				return null;
			}
			header.adtToken = adt;
			header.bdtToken = parts[1];
			return header;
		}

		/** The header of an API (or temporary) token-pair token, with its zuid. */
		public static TokenPairAuthHeader getInstanceForAPIToken(String apiToken, String domain, boolean isClientUser) throws IAMException {
			if (!AccountsUtil.isTokenPairAPI(apiToken)) {
				throw new IAMException(IAMException.IAMErrorCode.Z101, "INVALID_TICKET");
			}
			TokenPairAuthHeader header = new TokenPairAuthHeader(apiToken);
			header.domain = domain;
			// Example: API token "1001.Ab3" gives zuid 1001; no ADT or BDT is set for API tokens.
			header.zuid = apiToken.substring(0, apiToken.indexOf('.'));
			return header;
		}

		public String getAdtToken() {
			return adtToken;
		}

		/** The token as presented: the whole cookie value or API token. */
		public String getAuthtoken() {
			return authtoken;
		}

		public String getBdtToken() {
			return bdtToken;
		}

		public String getZaid() {
			return zaid;
		}

		public String getZuid() {
			return zuid;
		}

		public void setZaid(String zaid) {
			this.zaid = zaid;
		}
	}
}

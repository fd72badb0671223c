/*
 * Stateless string helpers: a link-safe slug maker, URL encoding, building an app's address from
 * its App record, and recognising which session form a token has. The token checks only test the
 * shape of the string and look nothing up.
 */
package com.zoho.accounts;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.regex.Pattern;

import com.zoho.resource.URI;

/**
 * Small helpers of the IAM server: URL building and encoding, and the forms of tickets.
 *
 * Token-pair forms (see TokenPairManager): a browser token pair is
 * {@code [<zaid>:<zuid>:]<encrypted ADT>#<raw BDT>[#<client flag>]}; an API (or temporary)
 * token-pair token is {@code <zuid>.<random letters and digits>}. Old-model tickets are neither.
 */
public class AccountsUtil {

	/**
	 * The API form is digits, one dot, then one or more letters or digits: "123.ab9" matches,
	 * while "123." and "a.b" do not.
	 */
	private static final Pattern API_TOKEN = Pattern.compile("\\d+\\.[A-Za-z0-9]+");
	private static final Pattern NOT_LINK_CHARS = Pattern.compile("[^\\p{Alnum}._@-]+");

	/** A link-safe form of a name or id: trimmed, with each run of other characters (spaces, slashes ...) turned into one '-'. */
	public static String computeAutoPermaLink(String value) {
		if (value == null) {
			return null;
		}
		// '-' is itself a link character and is kept. "My Org / Sales" becomes "My-Org-Sales"
		// because " / " is a single run.
		String link = NOT_LINK_CHARS.matcher(value.trim()).replaceAll("-");
		int start = 0, end = link.length();
		// Dashes are stripped from both ends, including dashes that were in the input, so "#team#"
		// goes from "-team-" to "team". An input made only of symbols gives "".
		while (start < end && link.charAt(start) == '-') {
			start++;
		}
		while (end > start && link.charAt(end - 1) == '-') {
			end--;
		}
		return link.substring(start, end);
	}

	public static String encode(String value) {
		return value == null ? null : URLEncoder.encode(value, StandardCharsets.UTF_8);
	}

	/**
	 * The app's web address: its home page when that is a URL, else its URL (default_sub_domain;
	 * a bare host gets https when flag, else http) followed by the home page path.
	 */
	public static String getAppURL(AppResourceProto.App app, boolean flag) {
		if (app == null) {
			return null;
		}
		String home = app.hasHomePage() ? app.getHomePage().trim() : "";
		// A home page that is already a full URL wins. With no sub domain, a relative home page is
		// returned as it is, and an empty one gives null.
		if (startsWithHttp(home) || !app.hasDefaultSubDomain()) {
			return home.isEmpty() ? null : home;
		}
		String base = URI.trim_slash(app.getDefaultSubDomain().trim());
		base = startsWithHttp(base) ? base : (flag ? "https://" : "http://") + base;
		return home.isEmpty() ? base : base + (home.startsWith("/") ? home : "/" + home);
	}

	/** A path of the app: the origin of its web address followed by the redirect path. */
	public static String getAppURL(AppResourceProto.App app, boolean flag, String redirectUrl) {
		String url = getAppURL(app, flag);
		if (url == null || redirectUrl == null || redirectUrl.isEmpty()) {
			return url;
		}
		if (startsWithHttp(url)) {
			int slash = url.indexOf('/', url.indexOf("://") + 3);
			url = slash == -1 ? url : url.substring(0, slash);
		}
		return url + (redirectUrl.startsWith("/") ? redirectUrl : "/" + redirectUrl);
	}

	/** Whether sessions are token pairs only (no old-model user tickets): setting disable.iamticket.model, default true. */
	public static boolean isIAMTicketModelDisabled() {
		return "true".equalsIgnoreCase(AccountsConfiguration.getConfiguration("disable.iamticket.model", "true"));
	}

	public static boolean isTokenPair(String token) {
		return isTokenPairAPI(token) || isTokenPairCookie(token);
	}

	public static boolean isTokenPairAPI(String token) {
		return token != null && API_TOKEN.matcher(token).matches();
	}

	public static boolean isTokenPairCookie(String cookie) {
		if (cookie == null) {
			return false;
		}
		// split drops trailing empty parts, so "a#b#" counts as two parts and passes. "a##c" fails
		// because its middle part is empty, and four or more parts also fail.
		String[] parts = cookie.split("#");
		return parts.length >= 2 && parts.length <= 3 && !parts[0].isEmpty() && !parts[1].isEmpty();
	}

	public static boolean startsWithHttp(String url) {
		if (url == null) {
			return false;
		}
		String lower = url.trim().toLowerCase();
		return lower.startsWith("http://") || lower.startsWith("https://");
	}
}

/*
 * Binds the user, ticket, org and token type of the request being served to the current thread,
 * and provides checks built on them. Org policy checks compare the user's role with the lowest
 * role an operation needs. IP checks gather allowed ranges from the user and, for org users, from
 * their auth domains. The other methods are stateless helpers for cookies, URL hosts, trusted
 * domains, format checks of addresses and names, and Base64, hex and AES codecs. The thread-bound
 * values are seen by all code running on the thread and are cleared only when set to null.
 */
package com.adventnet.iam;

import com.adventnet.iam.internal.Util;
import com.adventnet.iam.security.IPUtil;
import com.adventnet.iam.security.SecurityUtil;
import com.google.common.net.InetAddresses;
import com.zoho.accounts.Accounts;
import com.zoho.accounts.AccountsConfiguration;
import com.zoho.accounts.AccountsConstants;
import com.zoho.accounts.AccountsProto;
import com.zoho.iam2.rest.RestProtoUtil;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Pattern;
import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import org.apache.commons.codec.binary.Base64;
import org.apache.commons.codec.binary.Hex;
import org.apache.commons.codec.digest.DigestUtils;

/**
 * Helpers of the server: the request's current user, ticket, org and token type (bound to the
 * thread), org-policy and IP checks, cookies, validation of names and addresses, and codecs.
 */
public class IAMUtil {

	private static final Logger LOGGER = Logger.getLogger(IAMUtil.class.getName());

	/** The kind of credential the current request was authenticated with. */
	public enum TokenType {
	}

	/**
	 * Each thread sees only its own values, and they persist on that thread until bind replaces or
	 * clears them.
	 */
	private static final ThreadLocal<User> CURRENT_USER = new ThreadLocal<>();
	private static final ThreadLocal<String> CURRENT_TICKET = new ThreadLocal<>();
	private static final ThreadLocal<Org> CURRENT_ORG = new ThreadLocal<>();
	private static final ThreadLocal<TokenType> CURRENT_TOKEN_TYPE = new ThreadLocal<>();

	private static final Pattern EMAIL = Pattern.compile("^[\\w.!#$%&'*+/=?^`{|}~-]+@[A-Za-z0-9](?:[A-Za-z0-9-]*[A-Za-z0-9])?(?:\\.[A-Za-z0-9](?:[A-Za-z0-9-]*[A-Za-z0-9])?)+$");
	/**
	 * The whole name must be 1 to 253 characters, and each label 1 to 63 characters with no
	 * leading or trailing hyphen. A single label such as localhost is accepted.
	 */
	private static final Pattern DOMAIN = Pattern.compile("^(?=.{1,253}$)[A-Za-z0-9](?:[A-Za-z0-9-]{0,61}[A-Za-z0-9])?(?:\\.[A-Za-z0-9](?:[A-Za-z0-9-]{0,61}[A-Za-z0-9])?)*$");
	/**
	 * An optional plus followed by 5 to 15 digits, checked after isValidPhoneNumber removes
	 * separators.
	 */
	private static final Pattern PHONE = Pattern.compile("^\\+?\\d{5,15}$");

	public static HttpServletRequest getCurrentRequest() {
		return SecurityUtil.getCurrentRequest();
	}

	public static User getCurrentUser() {
		return CURRENT_USER.get();
	}

	public static String getCurrentTicket() {
		return CURRENT_TICKET.get();
	}

	public static void setCurrentUser(User user) {
		bind(CURRENT_USER, user);
	}

	public static void setCurrentTicket(String ticket) {
		bind(CURRENT_TICKET, ticket);
	}

	public static void setCurrentOrg(Org org) {
		bind(CURRENT_ORG, org);
	}

	public static void setCurrentTokenType(TokenType type) {
		bind(CURRENT_TOKEN_TYPE, type);
	}

	private static <T> void bind(ThreadLocal<T> local, T value) {
		// Passing null removes the entry instead of storing null, so the thread holds nothing for
		// that value afterwards.
		if (value == null) {
			local.remove();
		} else {
			local.set(value);
		}
	}

	public static boolean isValid(String value) {
		// Whitespace-only text counts as missing, as does null.
		return value != null && !value.trim().isEmpty();
	}

	public static boolean isValid(Object value) {
		// Text must be non-blank, while any other non-null object counts as valid whatever its
		// content.
		return value instanceof String ? isValid((String) value) : value != null;
	}

	/** The number, or -1 when the text is none. */
	public static int getInt(String value) {
		return (int) getLong(value);
	}

	public static long getLong(String value) {
		return VO.getLong(value);
	}

	public static int getIteratorThreshold() {
		// Read from configuration on every call, falling back to 1000 when the key is not set.
		return getInt(AccountsConfiguration.getConfiguration("iam.iterator.threshold", "1000"));
	}

	// ---- org policies: OrgPolicy maps an operation to the lowest user role allowed to do it

	/** Whether the user may do the operation under the policy of the user's org; users outside orgs may. */
	public static boolean checkOrgPolicy(User user, String operation) {
		if (user == null) {
			return false;
		}
		if (!user.isOrgUser()) {
			return true;
		}
		try {
			// Passing no org to checkPolicy skips its org-contact and outside-user branches, so
			// only the role comparison decides. A failed policy read answers false.
			return checkPolicy(user, null, Util.ORGAPI.getOrgPolicy(user.getZOID()), operation);
		} catch (IAMException e) {
			LOGGER.log(Level.WARNING, "Cannot read the org policy of " + user.getZUID(), e);
			return false;
		}
	}

	/**
	 * Whether user may do policyName in org. The org contact, and a user acting from outside the org
	 * (a partner or IAM admin, checked by the caller), always may.
	 */
	public static boolean checkPolicy(User user, Org org, OrgPolicy policy, String policyName) {
		if (user == null) {
			return false;
		}
		// A user of another org, or the org contact, gets true before the policy is looked at.
		if (org != null && (user.getZOID() != org.getZOID() || user.getZUID() == org.getOrgContact())) {
			return true;
		}
		// With no policy, no map or no entry for the name, role stays null and the operation is
		// allowed. Otherwise the user's role must be at least the mapped one: a mapping of 2 lets
		// roles 2 and up pass and stops role 1.
		Integer role = policy == null || policy.getPolicies() == null ? null : policy.getPolicies().get(policyName);
		return role == null || user.getUserRole() >= role;
	}

	/** Whether the current user may do the operation; a call without a current user (the server itself) may. */
	public static boolean isCurrentUserAllowed(String operation) {
		User user = getCurrentUser();
		return user == null || checkOrgPolicy(user, operation);
	}

	// ---- auth domains: a user's own domains first, the org's default domain last

	public static ArrayList<AccountsProto.Account.AuthDomain> getUserAuthDomainsInOrder(User user) {
		try {
			List<AccountsProto.Account.AuthDomain> domains = Util.authDomainAPI.getUserAuthDomains(user.getZUID());
			// Returns null both when the lookup gives no list and when the read fails.
			return domains == null ? null : defaultDomainLast(domains, AccountsProto.Account.AuthDomain::getDomainName);
		} catch (IAMException e) {
			LOGGER.log(Level.WARNING, "Cannot read the auth domains of " + user.getZUID(), e);
			return null;
		}
	}

	/** The values of map (keyed by auth domain name) in the order of the org's auth domains. */
	public static <T> ArrayList<T> getDataInAuthDomainNamesOrder(long zoid, Map<String, T> map) {
		ArrayList<T> result = new ArrayList<>(map.size());
		List<String> names = new ArrayList<>();
		try {
			// If the org's domains cannot be read, the order falls back to the map's own key
			// order, still with the default domain moved last.
			AccountsProto.Account.AuthDomain[] domains = Accounts.getAuthDomainURI(String.valueOf(zoid)).GETS();
			for (AccountsProto.Account.AuthDomain ad : domains != null ? domains : new AccountsProto.Account.AuthDomain[0]) {
				names.add(ad.getDomainName());
			}
		} catch (Exception e) {
			LOGGER.log(Level.WARNING, "Cannot read the auth domains of org " + zoid, e);
		}
		// Map keys the org does not list are appended after the org's names, in the map's
		// iteration order, so no entry is dropped for lack of a domain record.
		for (String name : map.keySet()) {
			if (!names.contains(name)) {
				names.add(name);
			}
		}
		for (String name : defaultDomainLast(names, Function.identity())) {
			// Names with no value or a null value add nothing, so the result can be shorter than
			// the name list.
			if (map.get(name) != null) {
				result.add(map.get(name));
			}
		}
		return result;
	}

	/**
	 * Makes two stable passes: first every item not named as the default domain, then those that
	 * are. For example, [default, a, b] becomes [a, b, default].
	 */
	private static <T> ArrayList<T> defaultDomainLast(List<T> items, Function<T, String> name) {
		ArrayList<T> ordered = new ArrayList<>(items.size());
		for (T item : items) {
			if (!AccountsConstants.DEFAULT_AUTH_DOMAIN_NAME.equals(name.apply(item))) {
				ordered.add(item);
			}
		}
		for (T item : items) {
			if (AccountsConstants.DEFAULT_AUTH_DOMAIN_NAME.equals(name.apply(item))) {
				ordered.add(item);
			}
		}
		return ordered;
	}

	// ---- IP addresses

	public static boolean isIP(String value) {
		return value != null && InetAddresses.isInetAddress(value.trim());
	}

	public static boolean isPrivateIP(String ip) {
		if (!isIP(ip)) {
			return false;
		}
		InetAddress address = InetAddresses.forString(ip.trim());
		// Besides the standard address-class checks, a 16-byte address whose first byte masked
		// with 0xfe equals 0xfc lies in fc00::/7. For example, fd12::1 passes because 0xfd & 0xfe
		// = 0xfc.
		return address.isSiteLocalAddress() || address.isLoopbackAddress() || address.isLinkLocalAddress()
				|| address.isAnyLocalAddress() || (address.getAddress().length == 16 && (address.getAddress()[0] & 0xfe) == 0xfc);
	}

	/** from..to inclusive; to -1 is the single address from; from -1 matches nothing. */
	public static boolean isIPWithinRange(long ip, long from, long to) throws Exception {
		// A negative ip or from stands for an address that could not be converted, so it never
		// matches.
		if (ip < 0 || from < 0) {
			return false;
		}
		// For example, ip 10 with from 5 and to 20 is inside. With to -1, only ip 5 would match.
		return to < 0 ? ip == from : ip >= from && ip <= to;
	}

	/**
	 * Whether the user may come from ip: with no allowed ranges (the user's own and, for org users,
	 * those of their auth domains) every address may; else ip must fall in one.
	 */
	public static boolean isIPAllowed(User user, String ip) {
		try {
			List<String[]> ranges = new ArrayList<>();
			// Only org users add their auth domains' ranges for the current service; every user
			// then adds their own ranges.
			if (user.isOrgUser()) {
				List<AccountsProto.Account.AuthDomain.AuthorizedIp> ips = Util.authDomainAPI.getAllAuthorizedIPsOfUser(user.getZOID(), IAMProxy.getInstance().getCurrentServiceName(), user.getZUID());
				if (ips != null) {
					for (AccountsProto.Account.AuthDomain.AuthorizedIp aip : ips) {
						ranges.add(new String[] {aip.getFromIp(), aip.getToIp()});
					}
				}
			}
			AccountsProto.Account.User.UserAuthorizedIp[] own = Accounts.getUserAuthorizedIpURI(user.getZaid(), user.getZUID()).GETS();
			if (own != null) {
				for (AccountsProto.Account.User.UserAuthorizedIp uip : own) {
					ranges.add(new String[] {uip.getFromIp(), uip.getToIp()});
				}
			}
			// No ranges from either source means no restriction.
			if (ranges.isEmpty()) {
				return true;
			}
			// An ip that is not an address becomes -1, which no range accepts, so it is refused
			// once any range exists. A range end that is not an address also becomes -1: a bad to
			// bound acts as a single address and a bad from bound matches nothing.
			long ipLong = isIP(ip) ? IPUtil.IP_LONG(ip.trim()) : -1;
			for (String[] range : ranges) {
				if (isIPWithinRange(ipLong, isIP(range[0]) ? IPUtil.IP_LONG(range[0]) : -1, isIP(range[1]) ? IPUtil.IP_LONG(range[1]) : -1)) {
					return true;
				}
			}
			return false;
		} catch (Exception e) {
			LOGGER.log(Level.WARNING, "IP check failed for " + user.getZUID(), e);
			return false;
		}
	}

	public static String getRemoteUserIPAddress(HttpServletRequest request) {
		// Returns the peer address of the connection as the container reports it, without reading
		// forwarding headers.
		return request.getRemoteAddr();
	}

	// ---- URLs and domains

	/** The host of url (lower case), or null; a url without scheme is taken as starting with its host. */
	public static String getDomain(String url) {
		if (!isValid(url)) {
			return null;
		}
		try {
			String host = new java.net.URI(url.contains("://") ? url.trim() : "http://" + url.trim()).getHost();
			return host == null ? null : host.toLowerCase();
		} catch (Exception e) {
			return null;
		}
	}

	/** Appends name=value as given: callers encode a value that needs it (Util.getOAuthorizeUrl passes an encoded state). */
	public static String appendParam(String url, String name, String value) {
		// The separator is ? unless the url already has one, so appendParam("/x?a=1", "b", "2")
		// gives /x?a=1&b=2. A null value gives an empty one, b=.
		return url + (url.indexOf('?') == -1 ? '?' : '&') + name + "=" + (value == null ? "" : value);
	}

	/** Whether the domain (or a parent of it) is one of the user's trusted domains. */
	public static boolean isUserTrustedDomain(long zuid, String domain) {
		if (!isValid(domain)) {
			return false;
		}
		try {
			List<String> trusted = Util.USERAPI.getTrustedDomains(zuid);
			if (trusted != null) {
				for (String td : trusted) {
					// Matches the trusted domain itself or any subdomain, ignoring case. With
					// trusted example.com, mail.example.com matches but badexample.com does not,
					// because of the leading dot.
					if (domain.equalsIgnoreCase(td) || domain.toLowerCase().endsWith("." + td.toLowerCase())) {
						return true;
					}
				}
			}
		} catch (IAMException e) {
			LOGGER.log(Level.WARNING, "Cannot read the trusted domains of " + zuid, e);
		}
		return false;
	}

	public static boolean isTrustedDomain(long zuid, String serviceUrl) {
		return isUserTrustedDomain(zuid, getDomain(serviceUrl));
	}

	/** Whether cookies for serviceUrl are to be secure: an https URL, or a user (zuid, -1 none) who chose always-secure access. */
	public static boolean isSecure(long zuid, String serviceUrl) {
		// The scheme test ignores case and surrounding spaces.
		if (isValid(serviceUrl) && serviceUrl.trim().toLowerCase().startsWith("https://")) {
			return true;
		}
		if (zuid == -1) {
			return false;
		}
		try {
			String zaid = RestProtoUtil.getZAIDFromZUID(zuid);
			// The preference is read only when the user's account id can be found. Otherwise, or
			// on any failure, the answer is false.
			AccountsProto.Account.User.Preference pref = zaid == null ? null : Accounts.getPreferenceURI(zaid, zuid).GET();
			return pref != null && pref.getAlwaysSecure();
		} catch (Exception e) {
			LOGGER.log(Level.WARNING, "Cannot read the preference of " + zuid, e);
			return false;
		}
	}

	// ---- cookies

	public static String getCookie(HttpServletRequest request, String name) {
		Cookie[] cookies = request.getCookies();
		if (cookies != null) {
			for (Cookie cookie : cookies) {
				// Returns the first cookie with the exact, case-sensitive name. Returns null when
				// the request has no cookies or none matches.
				if (cookie.getName().equals(name)) {
					return cookie.getValue();
				}
			}
		}
		return null;
	}

	/** maxAge in seconds (-1: for the browser session); flag makes the cookie HttpOnly. */
	public static void addCookie(HttpServletResponse response, String name, String value, long maxAge, boolean flag) {
		// The long maxAge is narrowed to int. The cookie has no Domain and is never Secure.
		setCookie(response, name, value, null, (int) maxAge, false, flag, null);
	}

	public static void addCookie(HttpServletResponse response, String name, String value, String domain, int maxAge, boolean secure, boolean httpOnly) {
		setCookie(response, name, value, domain, maxAge, secure, httpOnly, null);
	}

	/** sameSite: the cookie goes only with requests from this site and top-level navigations (SameSite=Lax). */
	public static void addCookie(HttpServletResponse response, String name, String value, String domain, int maxAge, boolean secure, boolean httpOnly, boolean sameSite) {
		setCookie(response, name, value, domain, maxAge, secure, httpOnly, sameSite ? "Lax" : null);
	}

	public static void removeCookie(HttpServletResponse response, String name) {
		// Clears the value and sets Max-Age=0 without a Domain, which replaces only a cookie that
		// was set without Domain and with Path=/.
		setCookie(response, name, "", null, 0, false, false, null);
	}

	/** Removes the cookie set for the cookie domain (COOKIE_DOMAIN, else the request's host). */
	public static void removeCookie(HttpServletRequest request, HttpServletResponse response, String name) {
		String domain = AccountsConfiguration.COOKIE_DOMAIN.toStringValue();
		// This Domain must match the one the cookie was set with, or the browser keeps the old
		// cookie.
		setCookie(response, name, "", isValid(domain) ? domain : request.getServerName(), 0, false, false, null);
	}

	private static void setCookie(HttpServletResponse response, String name, String value, String domain, int maxAge, boolean secure, boolean httpOnly, String sameSite) {
		// Path is always /, so cookies set here cover the whole site. For example, name sid, value
		// abc, maxAge 3600, secure, HttpOnly and sameSite give "sid=abc; Path=/; Max-Age=3600;
		// Secure; HttpOnly; SameSite=Lax".
		StringBuilder sb = new StringBuilder(name).append('=').append(value == null ? "" : value).append("; Path=/");
		if (isValid(domain)) {
			sb.append("; Domain=").append(domain);
		}
		// A negative maxAge leaves out Max-Age, which makes a browser-session cookie; 0 asks the
		// browser to delete the cookie.
		if (maxAge >= 0) {
			sb.append("; Max-Age=").append(maxAge);
		}
		if (secure) {
			sb.append("; Secure");
		}
		if (httpOnly) {
			sb.append("; HttpOnly");
		}
		if (sameSite != null) {
			sb.append("; SameSite=").append(sameSite);
		}
		response.addHeader("Set-Cookie", sb.toString());
	}

	// ---- names, addresses and numbers

	public static boolean isValidEmailId(String email) {
		return email != null && EMAIL.matcher(email.trim()).matches();
	}

	public static boolean isValidDomainName(String domain) {
		return domain != null && DOMAIN.matcher(domain.trim()).matches();
	}

	public static boolean isValidPhoneNumber(String phone) {
		// Spaces, parentheses and hyphens are stripped first, so "+1 (555) 123-4567" becomes
		// "+15551234567", which has 11 digits and passes.
		return phone != null && PHONE.matcher(phone.replaceAll("[\\s()-]", "")).matches();
	}

	/** "<ISD code>-<number>", see UserPhone. */
	public static boolean isValidIAMMobileFormat(String mobile) {
		return mobile != null && UserPhone.IAM_MOBILE.matcher(mobile.trim()).matches();
	}

	public static boolean isValidUserName(String userName) {
		return com.zoho.accounts.internal.util.Util.isValidUserName(userName);
	}

	/** flag: whether the length limits apply. */
	public static boolean isValidUserName(String userName, boolean flag) {
		return com.zoho.accounts.internal.util.Util.isValidUserName(userName, flag);
	}

	public static boolean isValidScreenName(String screenName) {
		// Blank names fail before the shared user-name check, which runs here without the length
		// limits.
		return isValid(screenName) && isValidUserName(screenName, false);
	}

	// ---- the blocked email domain: addresses of this server's own mail domain (Util.getBlockedEmailDomain(), "@domain")

	public static boolean isEmailHavingBlockedEmailDomain(String email) {
		String domain = Util.getBlockedEmailDomain();
		// Both sides are compared lower-cased after trimming the address, so letter case in the
		// address does not matter.
		return isValid(email) && isValid(domain) && email.trim().toLowerCase().endsWith(domain.toLowerCase());
	}

	public static String getBlockedEmailDomainsPattern() {
		// The domain text prefixed with a * wildcard.
		return "*" + Util.getBlockedEmailDomain();
	}

	/** The user name an address of the blocked domain is made of, or null. */
	public static String getUserNameFromBlockedEmail(String email) {
		if (!isEmailHavingBlockedEmailDomain(email)) {
			return null;
		}
		String e = email.trim();
		return e.substring(0, e.length() - Util.getBlockedEmailDomain().length());
	}

	// ---- codecs

	public static String sha512Hex(String... parts) {
		// Parts are joined with no separator, so ("ab", "c") and ("a", "bc") hash alike.
		return DigestUtils.sha512Hex(String.join("", parts));
	}

	public static byte[] BASE64_DECODE(String data) throws Exception {
		// Accepts both the standard and the URL-safe alphabet, and skips characters outside them.
		return Base64.decodeBase64(data);
	}

	/** flag: on one line (else in MIME lines of 76 characters). */
	public static String BASE64_ENCODE(byte[] data, boolean flag) throws Exception {
		// The bytes are ASCII. When chunked, each line ends with CRLF.
		return new String(Base64.encodeBase64(data, !flag), StandardCharsets.US_ASCII);
	}

	/** AES-GCM encryption of data with a key derived from key (SHA-256); hex of IV and cipher text. */
	public static String encrypt(String data, String key) throws IAMException {
		try {
			byte[] iv = new byte[12];
			// A fresh random IV per call means the same data and key give a different result each
			// time, unlike CryptoUtil.encrypt.
			new SecureRandom().nextBytes(iv);
			// The first 16 bytes of the SHA-256 of the key text form an AES-128 key, so key text
			// of any length is accepted.
			byte[] k = Arrays.copyOf(MessageDigest.getInstance("SHA-256").digest(key.getBytes(StandardCharsets.UTF_8)), 16);
			Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
			cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(k, "AES"), new GCMParameterSpec(128, iv));
			// The first 24 hex characters are the IV, and the rest is the cipher text with its
			// 16-byte GCM tag. For example, 5 bytes of data give 24 + 2 × 21 = 66 characters.
			return Hex.encodeHexString(iv) + Hex.encodeHexString(cipher.doFinal(data.getBytes(StandardCharsets.UTF_8)));
		} catch (Exception e) {
			// Any failure, including null data or a null key, is rethrown as Z101 carrying the
			// cause's message.
			throw new IAMException(IAMException.IAMErrorCode.Z101, e);
		}
	}
}

/*
 * Holds the internal API handles and the helpers those APIs share. Most helpers read a setting
 * through AccountsConfiguration with a built-in default, or fetch a proto resource through
 * RestProtoUtil. On an IAMException they log at WARNING and answer false or null instead of
 * throwing. Two maps are built lazily and shared across threads through volatile fields:
 * roleCache, which clearCache and clearRoleCache drop, and countryZones. The temp-token helpers
 * read the request's _iamtt cookie or parameter, look the one-time token up in the store, and keep
 * it in a thread-local for the rest of the request.
 */
package com.adventnet.iam.internal;

import com.adventnet.iam.AuditAPI;
import com.adventnet.iam.CryptoUtil;
import com.adventnet.iam.IAMException;
import com.adventnet.iam.IAMUtil;
import com.adventnet.iam.Role;
import com.adventnet.iam.Service;
import com.adventnet.iam.TicketManager;
import com.adventnet.iam.User;
import com.adventnet.iam.UserAccount;
import com.adventnet.iam.UserPreference;
import com.adventnet.iam.VO;
import com.adventnet.iam.api.AppAccountInternalAPI;
import com.adventnet.iam.api.AuthDomainInternalAPI;
import com.adventnet.iam.api.AuthInternalAPI;
import com.adventnet.iam.api.GroupInternalAPI;
import com.adventnet.iam.api.OrgInternalAPI;
import com.adventnet.iam.api.ServiceInternalAPI;
import com.adventnet.iam.api.ServiceOrgInternalAPI;
import com.adventnet.iam.api.UserInternalAPI;
import com.adventnet.iam.security.IPUtil;
import com.adventnet.iam.servlet.PasswordValidator;
import com.zoho.accounts.Accounts;
import com.zoho.accounts.AccountsConfiguration;
import com.zoho.accounts.AccountsConstants;
import com.zoho.accounts.AccountsProto;
import com.zoho.accounts.AgentResource;
import com.zoho.accounts.AgentResourceProto;
import com.zoho.accounts.AppConfiguration;
import com.zoho.accounts.AppResource;
import com.zoho.accounts.AppResourceProto;
import com.zoho.accounts.internal.util.IPInfo;
import com.zoho.accounts.messaging.RedisMessageInterface;
import com.zoho.iam2.rest.CSPersistenceAPIImpl;
import com.zoho.iam2.rest.ProtoToZliteUtil;
import com.zoho.iam2.rest.ProtoUtil;
import com.zoho.iam2.rest.RestProtoUtil;
import com.zoho.resource.Criteria;
import com.zoho.resource.ResourceException;
import com.zoho.resource.util.ThreadLocalObjects;

import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.MissingResourceException;
import java.util.Properties;
import java.util.ResourceBundle;
import java.util.TimeZone;
import java.util.TreeMap;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The internal API handles (set once at startup by the start listener) and the helpers the
 * internal APIs share: settings-backed limits, temp tokens of the current request, TFA checks,
 * mails' links, geo lists and plain value checks.
 */
public class Util {

	private static final Logger LOGGER = Logger.getLogger(Util.class.getName());

	/**
	 * These handles are public static fields assigned from outside. isAccountEnabled,
	 * isTFAEnabled, userOf and addPersonalUser call USERAPI without a null check, so it must be
	 * set before any of them runs.
	 */
	public static UserInternalAPI USERAPI;
	public static GroupInternalAPI GROUPAPI;
	public static ServiceInternalAPI SERVICEAPI;
	public static AuthInternalAPI AUTHAPI;
	public static OrgInternalAPI ORGAPI;
	public static ServiceOrgInternalAPI serviceOrgAPI;
	public static AppAccountInternalAPI appAccountAPI;
	public static AuthDomainInternalAPI authDomainAPI;
	public static AuditAPI auditAPI;

	/** Cookie (or parameter) naming the temp token of an unauthenticated flow. */
	private static final String TEMP_TOKEN_COOKIE = "_iamtt";
	/**
	 * Key under which getTempAuthTokenFromThreadLocal keeps the token it looked up; clearTempToken
	 * resets it to null.
	 */
	private static final String TEMP_TOKEN_THREAD_LOCAL = "iam_temp_auth_token";
	/**
	 * Name of the cookie that addReAuthCookie sets to the reauthtemp token.
	 */
	private static final String REAUTH_COOKIE = "_iamreauth";
	/**
	 * Base name of the resource bundle read by getI18NMsg.
	 */
	private static final String MESSAGES = "com.adventnet.iam.internal.messages";
	/**
	 * Used when supported.languages is unset. Its first entry, "en", is what
	 * getSupportedLanguageCode returns when no default language is configured.
	 */
	private static final String DEFAULT_LANGUAGES = "en,de,es,fr,it,ja,nl,pt,ru,zh";
	/**
	 * clearTFACredentials deletes these property names after they pass through
	 * appendIAMPropertyPrefix, so the stored names are "IAM_TFA_RECOVERY_PREFERENCE" and so on.
	 */
	private static final String[] TFA_PROPERTIES = {"TFA_RECOVERY_LAST_UPDATED_TIME", "TFA_RECOVERY_PREFERENCE", "TFA_BKPCODES_INFO"};

	/**
	 * Volatile, so a map built by one thread is seen whole by the others. Two threads may build it
	 * at once; the last write wins and either map is complete.
	 */
	private static volatile Map<String, Role> roleCache;
	private static volatile Map<String, String> countryZones;

	/** Error codes of failed sign-ins, as written into the sign-in failure audit. */
	public enum SignInFailedErrorCode {
		/**
		 * getValue returns the int given to each constant; the ordinal is never used.
		 */
		NO_SUCH_USER(1), USER_NOT_ACTIVE(2), ACCOUNT_NOT_ACTIVE(3), IP_NOT_ALLOWED(4);

		private final int value;

		SignInFailedErrorCode(int value) {
			this.value = value;
		}

		public int getValue() {
			return value;
		}
	}

	// ---------------------------------------------------------------- plain value helpers

	public static boolean isValid(String value) {
		// Whitespace-only text counts as invalid: "  " gives false and " a " gives true.
		return value != null && !value.trim().isEmpty();
	}

	/**
	 * Null is invalid; strings, collections, maps and JSON objects must be non-empty. Any other
	 * object is valid whenever non-null, so Integer 0 or Boolean false gives true.
	 */
	public static boolean isValid(Object value) {
		if (value == null) {
			return false;
		}
		if (value instanceof String) {
			return isValid((String) value);
		}
		if (value instanceof Collection) {
			return !((Collection<?>) value).isEmpty();
		}
		if (value instanceof Map) {
			return !((Map<?, ?>) value).isEmpty();
		}
		if (value instanceof JSONObject) {
			return ((JSONObject) value).length() > 0;
		}
		return true;
	}

	public static long getLong(String value) {
		try {
			// The value is trimmed before parsing, so " 42 " gives 42. Blank text, "4.2" and "abc"
			// all give -1, the same as a real "-1".
			return isValid(value) ? Long.parseLong(value.trim()) : -1;
		} catch (NumberFormatException e) {
			return -1;
		}
	}

	/** URL-encodes a value in UTF-8; null gives the empty string. */
	public static String encode(String value) {
		return value == null ? "" : URLEncoder.encode(value, StandardCharsets.UTF_8);
	}

	/**
	 * Blank text gives null without parsing. Text that is not a JSON object, such as "[1]", makes
	 * the JSONObject constructor throw; that is logged at FINE and also gives null.
	 */
	public static JSONObject convertToJson(String data) {
		if (!isValid(data)) {
			return null;
		}
		try {
			return new JSONObject(data);
		} catch (JSONException e) {
			LOGGER.log(Level.FINE, "Not a JSON object", e);
			return null;
		}
	}

	public static boolean isValidPhone(String phone) {
		// Spaces, hyphens and parentheses are stripped first, then an optional + and 5 to 15
		// digits must remain. "+1 (555) 123-4567" becomes "+15551234567" and passes; "12-34"
		// leaves only 4 digits and fails.
		return phone != null && phone.replaceAll("[\\s\\-()]", "").matches("\\+?[0-9]{5,15}");
	}

	public static String appendIAMPropertyPrefix(String name) {
		// For example, "PAID_SUBSCRIPTION" becomes "IAM_PAID_SUBSCRIPTION", the name
		// isUserInPaidSubscription reads.
		return "IAM_" + name;
	}

	private static int intSetting(String key, int defaultValue) {
		// The default is passed as text for a missing key. A result of -1 also falls back to the
		// default, so a setting written as "-1" can never be returned.
		int value = IAMUtil.getInt(AccountsConfiguration.getConfiguration(key, String.valueOf(defaultValue)));
		return value == -1 ? defaultValue : value;
	}

	// ---------------------------------------------------------------- settings-backed limits

	public static int getUsersThreshold() {
		return intSetting("getusers.api.array.value", 1000);
	}

	public static int getProxyAPIResultsThreshold() {
		return intSetting("proxy.api.results.threshold", 1000);
	}

	public static boolean isEnabledLazyGroupLoading() {
		return "true".equalsIgnoreCase(AccountsConfiguration.getConfiguration("enable.lazy.group.loading", "false"));
	}

	public static int getPasswordDigestExpiryHours() {
		// The value is in hours; getResetPassordLink takes its own hours argument and does not
		// read this.
		return intSetting("password.digest.expiry.hours", 24);
	}

	public static int getRecoveryCodeLimit() {
		return intSetting("recovery.code.limit", 10);
	}

	public static int getAppPasswordsLimit() {
		return intSetting("app.password.limit", 20);
	}

	public static int getUserPasswordDefaultMinLength() {
		return intSetting("password.default.min.length", 8);
	}

	public static int getUserPasswordDefaultMaxLength() {
		return intSetting("password.default.max.length", 250);
	}

	/** The minimum length of the user's first auth-domain password policy that sets one, else the default. */
	public static int getUserPasswordDefaultMinLength(String zuid) {
		AccountsProto.Account.AuthDomain.PasswordPolicy policy = getUserPasswordPolicy(zuid);
		// A policy whose min length is 0 counts as unset. Such a policy gives the setting-backed
		// default (8 unless configured), as does a non-org user or a non-numeric zuid.
		return policy != null && policy.getMinLen() > 0 ? policy.getMinLen() : getUserPasswordDefaultMinLength();
	}

	public static int getUserPasswordDefaultMaxLength(String zuid) {
		AccountsProto.Account.AuthDomain.PasswordPolicy policy = getUserPasswordPolicy(zuid);
		return policy != null && policy.getMaxLen() > 0 ? policy.getMaxLen() : getUserPasswordDefaultMaxLength();
	}

	/** Seconds a temp token lives when it carries no validity of its own (setting in minutes). */
	public static long getTempTokenValidity() throws IAMException {
		// The setting is in minutes, so 15 gives 900 seconds. Zero or a negative value throws
		// Z101, so callers never get a non-positive validity.
		int minutes = AccountsConfiguration.TMP_TOKEN_VALIDTY.toIntValue();
		if (minutes <= 0) {
			throw new IAMException(IAMException.IAMErrorCode.Z101, "Invalid temp token validity " + minutes);
		}
		return TimeUnit.MINUTES.toSeconds(minutes);
	}

	public static boolean isTokenPairTempTokenValid(long createdTime) {
		// The setting is in seconds: the default 60 gives 60000 ms. A token created 60 s ago is
		// still valid because the check is inclusive; one created 61 s ago is not.
		long validity = TimeUnit.SECONDS.toMillis(intSetting("tokenpair.temp.token.validity", 60));
		return System.currentTimeMillis() - createdTime <= validity;
	}

	public static String getTFACookieName(long zuid) {
		// For ZUID 123 the name is "_iamtfa_123", so each user has a cookie of their own.
		return "_iamtfa_" + zuid;
	}

	public static String getAdminEmailId() {
		return AccountsConfiguration.ADMIN_EMAIL_ID.toStringValue();
	}

	/** The first domain of the blocked email domains (the product's own mail domain), as "@domain". */
	public static String getBlockedEmailDomain() {
		Object domains = AccountsConfiguration.USER_BLOCKED_EMAIL_DOMAINS.getValue();
		if (domains == null || !isValid(domains.toString())) {
			return null;
		}
		// Only the first comma-separated entry counts: "example.com, other.org" gives
		// "@example.com". An entry that already starts with "@" is kept as it is.
		String first = domains.toString().split(",")[0].trim();
		return first.startsWith("@") ? first : "@" + first;
	}

	public static boolean isAdminIP(String ip) {
		if (!isValid(ip)) {
			return false;
		}
		try {
			long ipLong = IPUtil.IP_LONG(ip);
			for (String entry : AccountsConfiguration.getConfiguration("admin.ip.list", "").split(",")) {
				String[] range = entry.trim().split("-");
				if (!isValid(range[0])) {
					continue;
				}
				long from = IPUtil.IP_LONG(range[0].trim());
				long to = range.length > 1 ? IPUtil.IP_LONG(range[1].trim()) : from;
				if (IAMUtil.isIPWithinRange(ipLong, from, to)) {
					return true;
				}
			}
		} catch (Exception e) {
			// Any address or entry that fails to parse ends the whole scan with false, even when a
			// later entry would have matched.
			LOGGER.log(Level.WARNING, "Invalid admin IP entry or address " + ip, e);
		}
		return false;
	}

	/** Whether mail of the domain is hosted by this deployment's mail service (comma list setting). */
	public static boolean isDomainHostedWithMail(String domain) {
		if (!isValid(domain)) {
			return false;
		}
		for (String hosted : AccountsConfiguration.getConfiguration("mail.hosted.domains", "").split(",")) {
			// The match is exact and case-insensitive after trimming, so "Example.com" matches
			// "example.com" but "mail.example.com" does not.
			if (hosted.trim().equalsIgnoreCase(domain.trim())) {
				return true;
			}
		}
		return false;
	}

	// ---------------------------------------------------------------- service, IAM and version

	public static String getIAMServiceName() {
		// Written with its full name because this class is also called Util; a plain call would
		// refer back to this class.
		return com.zoho.accounts.internal.util.Util.getIAMServiceName();
	}

	/** The IAM server's own URL: the setting iam.server.url, else the web URL of the IAM service, else this host. */
	public static String getIAMURL() {
		String url = AccountsConfiguration.getConfiguration("iam.server.url", null);
		if (isValid(url)) {
			return url;
		}
		Service iam = SERVICEAPI != null ? SERVICEAPI.getService(getIAMServiceName()) : null;
		return iam != null && isValid(iam.getWebUrl()) ? iam.getWebUrl() : "http://localhost:8080";
	}

	public static Service getCurrentService() {
		String name = Invoker.getRequestServiceName();
		// Gives null when the request names no service or the service API is unassigned.
		return name != null && SERVICEAPI != null ? SERVICEAPI.getService(name) : null;
	}

	public static int getServiceId(String serviceName) {
		Service service = SERVICEAPI != null ? SERVICEAPI.getService(serviceName) : null;
		// -1 marks an unknown service or an unassigned SERVICEAPI.
		return service != null ? service.getServiceId() : -1;
	}

	public static String getVersion() {
		// This is the Implementation-Version entry of the jar manifest. It is absent when the
		// classes do not run from a jar that has one, and then the iam.version setting, default
		// "1.0", is used.
		String version = Util.class.getPackage().getImplementationVersion();
		return version != null ? version : AccountsConfiguration.getConfiguration("iam.version", "1.0");
	}

	/** Roles of every service's system roles, keyed by role id. Built on first use; clearCache drops it. */
	public static Map<String, Role> getRoleCache() {
		// The volatile field is read once into a local, so the null check and the return see the
		// same map.
		Map<String, Role> cache = roleCache;
		if (cache != null) {
			return cache;
		}
		Map<String, Role> map = new LinkedHashMap<>();
		try {
			// Lists every app, then fetches each app's system roles in turn, one call per app.
			AppResourceProto.App[] apps = RestProtoUtil.getAllMessages(AppResource.getAppURI());
			if (apps != null) {
				for (AppResourceProto.App app : apps) {
					AppResourceProto.App.AppSystemRole[] roles = RestProtoUtil.GETS(AppResource.getAppSystemRoleURI(app.getAppName()));
					for (int i = 0; roles != null && i < roles.length; i++) {
						Role role = ProtoToZliteUtil.toRole(app.getAppName(), roles[i]);
						if (role != null) {
							// The key is the role id as text. A later role with the same id
							// replaces an earlier one, while LinkedHashMap keeps the first
							// insertion position.
							map.put(String.valueOf(role.getRoleId()), role);
						}
					}
				}
			}
			// The map is cached only when every fetch succeeded. On an IAMException the partly
			// filled map is still returned but not cached, so the next call tries again.
			roleCache = map;
		} catch (IAMException e) {
			LOGGER.log(Level.WARNING, "Roles could not be loaded", e);
		}
		return map;
	}

	/** Drops the role map of getRoleCache, so that it is built again from the store. */
	public static void clearRoleCache() {
		roleCache = null;
	}

	/** Drops the configuration, role and proto caches so they are read again from the store. */
	public static void clearCache() throws IAMException {
		// Configuration, app configuration and proto caches are dropped first. Invoker's
		// allowed-method map is rebuilt last, once those are cleared.
		AccountsConfiguration.clearConfiguration();
		AppConfiguration.clearAllConfiguration();
		ProtoUtil.clearCache();
		ProtoUtil.clearRolesCache();
		roleCache = null;
		Invoker.reInitServiceAllowedMethodMap();
	}

	public static Properties getResponseAsProperties(String url) {
		// Unlike the other overloads, this setting is used directly as milliseconds: the default
		// 3000 means 3 s for both connecting and reading.
		int timeout = intSetting("connection.timeout", 3000);
		return fetchProperties(url, timeout, timeout);
	}

	/** timeout in seconds, for connecting and for reading. */
	public static Properties getResponseAsProperties(String url, int timeout) {
		// The timeout is in seconds: 5 becomes 5000 ms, used for both the connect and the read
		// limit.
		return fetchProperties(url, (int) TimeUnit.SECONDS.toMillis(timeout), (int) TimeUnit.SECONDS.toMillis(timeout));
	}

	/** Timeouts in seconds. */
	public static Properties getResponseAsProperties(String url, int connectTimeout, int readTimeout) {
		return fetchProperties(url, (int) TimeUnit.SECONDS.toMillis(connectTimeout), (int) TimeUnit.SECONDS.toMillis(readTimeout));
	}

	private static Properties fetchProperties(String url, int connectMillis, int readMillis) {
		Properties props = new Properties();
		try {
			URLConnection uc = new URL(url).openConnection();
			// Asks the server to close the socket after this single response instead of keeping it
			// alive.
			uc.setRequestProperty("Connection", "close");
			uc.setConnectTimeout(connectMillis);
			uc.setReadTimeout(readMillis);
			// try-with-resources closes the stream even when load fails partway.
			try (InputStream is = uc.getInputStream()) {
				props.load(is);
			}
		} catch (Exception e) {
			LOGGER.log(Level.FINE, "No properties from " + url, e);
		}
		return props;
	}

	/** A new RSA key pair, Base64: [public key (X.509), private key (PKCS#8)]. */
	public static List<String> generateCertificate() throws Exception {
		KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
		// 2048-bit RSA. In the returned list, index 0 is the public key and index 1 the private
		// key.
		generator.initialize(2048);
		KeyPair pair = generator.generateKeyPair();
		return Arrays.asList(Base64.getEncoder().encodeToString(pair.getPublic().getEncoded()),
				Base64.getEncoder().encodeToString(pair.getPrivate().getEncoded()));
	}

	// ---------------------------------------------------------------- i18n and geo lists

	public static String getI18NMsg(HttpServletRequest request, String key, Object... args) {
		// Uses the request's locale, or English when there is no request or locale.
		Locale locale = request != null && request.getLocale() != null ? request.getLocale() : Locale.ENGLISH;
		String text;
		try {
			text = ResourceBundle.getBundle(MESSAGES, locale).getString(key);
		} catch (MissingResourceException e) {
			// A missing key, or a missing bundle, gives the key itself as the text.
			text = key;
		}
		// MessageFormat runs only when arguments are given, so text with quotes or braces is
		// returned untouched otherwise. "Hi {0}" with "x" gives "Hi x".
		return args == null || args.length == 0 ? text : MessageFormat.format(text, args);
	}

	public static String getDefaultLanguage() {
		Object lang = AccountsConfiguration.DEFAULT_LANGUAGE.getValue();
		return lang != null ? lang.toString() : null;
	}

	private static List<String> supportedLanguages() {
		List<String> languages = new ArrayList<>();
		for (String lang : AccountsConfiguration.getConfiguration("supported.languages", DEFAULT_LANGUAGES).split(",")) {
			if (isValid(lang)) {
				// Entries are trimmed, lower-cased and use underscores: " PT-BR " is stored as
				// "pt_br".
				languages.add(lang.trim().toLowerCase(Locale.ROOT).replace('-', '_'));
			}
		}
		return languages;
	}

	/** The language itself when supported, else its base language when supported, else the default language. */
	public static String getSupportedLanguageCode(String lang) {
		List<String> supported = supportedLanguages();
		if (isValid(lang)) {
			// With the default list, "pt-BR" becomes "pt_br", which is not listed, so its base
			// "pt" is returned. "ko" matches neither and falls to the default language.
			String code = lang.trim().toLowerCase(Locale.ROOT).replace('-', '_');
			if (supported.contains(code)) {
				return code;
			}
			String base = code.split("_")[0];
			if (supported.contains(base)) {
				return base;
			}
		}
		String def = getDefaultLanguage();
		// A blank default language setting gives the first supported code ("en" with the default
		// list). "en" is used only when supported.languages holds nothing but blanks.
		return isValid(def) ? def : (supported.isEmpty() ? Locale.ENGLISH.getLanguage() : supported.get(0));
	}

	public static String getCharacterSet(String lang) {
		// Each language can have its own mail charset setting, such as "mail.charset.ja"; UTF-8 is
		// used when it is unset.
		return AccountsConfiguration.getConfiguration("mail.charset." + lang, AccountsConstants.CharacterEncoding.UTF_8.getValue());
	}

	private static Locale toLocale(String lang) {
		// Underscores become hyphens so Locale.forLanguageTag accepts the code: "zh_cn" becomes
		// "zh-cn". Blank input gives English.
		return isValid(lang) ? Locale.forLanguageTag(lang.trim().replace('_', '-')) : Locale.ENGLISH;
	}

	private static VO timeZoneVO(TimeZone tz, Locale locale) {
		// The raw offset ignores daylight saving, so each zone has one fixed offset all year.
		int offset = tz.getRawOffset();
		Map<String, Object> data = new HashMap<>();
		data.put("ID", tz.getID());
		data.put("NAME", tz.getDisplayName(locale));
		data.put("OFFSET", offset);
		// Hours and minutes come from the absolute offset. For 19800000 ms: 19800000/3600000 = 5
		// hours and (19800000/60000)%60 = 330%60 = 30 minutes, so "(GMT +5:30)". For -12600000 ms
		// the same steps give "(GMT -3:30)".
		data.put("DISPLAY_NAME", String.format("(GMT %s%d:%02d) %s (%s)", offset < 0 ? "-" : "+", Math.abs(offset) / 3600000,
				Math.abs(offset / 60000) % 60, tz.getDisplayName(locale), tz.getID()));
		return new VO(data);
	}

	/** Every region time zone (Area/City), ordered by offset then id. */
	public static ArrayList<VO> getAllTimeZoneDetailsList(String lang) {
		Locale locale = toLocale(lang);
		TreeMap<String, TimeZone> zones = new TreeMap<>();
		for (String id : TimeZone.getAvailableIDs()) {
			// Only Area/City ids under these regions are kept, so ids such as "UTC", "Etc/GMT+5"
			// or three-letter aliases are left out.
			if (id.matches("(Africa|America|Antarctica|Asia|Atlantic|Australia|Europe|Indian|Pacific)/.+")) {
				TimeZone tz = TimeZone.getTimeZone(id);
				// Adding one day makes every offset positive, and padding to 9 digits makes text
				// order match number order. -3600000 gives "082800000|...", which sorts before
				// +3600000 as "090000000|...". The id after the bar breaks ties.
				zones.put(String.format("%09d|%s", tz.getRawOffset() + 86400000, id), tz);
			}
		}
		ArrayList<VO> list = new ArrayList<>(zones.size());
		for (TimeZone tz : zones.values()) {
			list.add(timeZoneVO(tz, locale));
		}
		return list;
	}

	/** One time zone per distinct offset: the first of getAllTimeZoneDetailsList with that offset. */
	public static ArrayList<VO> getCompressedTimeZoneDetailsList(String lang) {
		ArrayList<VO> list = new ArrayList<>();
		Object lastOffset = null;
		for (VO vo : getAllTimeZoneDetailsList(lang)) {
			// The list is sorted by offset, so zones with equal offsets are adjacent. A single
			// pass comparing each offset to the last kept one is enough.
			Object offset = vo.getData().get("OFFSET");
			// lastOffset starts as null, so the first zone is always kept.
			if (!offset.equals(lastOffset)) {
				list.add(vo);
				lastOffset = offset;
			}
		}
		return list;
	}

	/** ISO countries with their names in the given language, ordered by name. */
	public static ArrayList<VO> getCountryDetailsList(String lang) {
		Locale locale = toLocale(lang);
		TreeMap<String, VO> countries = new TreeMap<>();
		for (String code : Locale.getISOCountries()) {
			// The country name is shown in the requested language. The key "name|code" keeps
			// countries with equal names apart and orders them by name, then code.
			String name = new Locale("", code).getDisplayCountry(locale);
			Map<String, Object> data = new HashMap<>();
			data.put("CODE", code);
			data.put("NAME", name);
			countries.put(name + "|" + code, new VO(data));
		}
		return new ArrayList<>(countries.values());
	}

	/** The supported languages, each with its name in itself. */
	public static ArrayList<VO> getLanguageDetails() {
		ArrayList<VO> list = new ArrayList<>();
		for (String code : supportedLanguages()) {
			Locale locale = toLocale(code);
			Map<String, Object> data = new HashMap<>();
			data.put("CODE", code);
			// Each language is named in itself: "de" gives "Deutsch" whatever the request's
			// locale.
			data.put("NAME", locale.getDisplayName(locale));
			list.add(new VO(data));
		}
		return list;
	}

	public static String getCountryCodeFromRequestUsingIP(HttpServletRequest request) {
		// No request gives null without a lookup.
		IPInfo info = request != null ? IPInfo.getIPInfo(request) : null;
		return info != null ? info.getCountryCode() : null;
	}

	/** The time zones of a country, comma separated, from the system's tz database table (zone.tab). */
	public static String countryToTimeZone(String countryCode) throws Exception {
		if (!isValid(countryCode)) {
			return null;
		}
		Map<String, String> zones = countryZones;
		if (zones == null) {
			zones = new HashMap<>();
			// The first call reads the file named by tz.zone.tab. Its tab-separated columns are
			// country code, coordinates and zone id. A read error propagates and nothing is
			// cached, so a later call reads the file again.
			for (String line : Files.readAllLines(Paths.get(AccountsConfiguration.getConfiguration("tz.zone.tab", "/usr/share/zoneinfo/zone.tab")))) {
				String[] cols = line.split("\t");
				// Comment lines and rows with fewer than three columns are skipped.
				if (line.startsWith("#") || cols.length < 3) {
					continue;
				}
				// A country with several zones gets them joined in file order, for example "US"
				// becomes "America/New_York,America/Detroit,...".
				zones.merge(cols[0].toUpperCase(Locale.ROOT), cols[2], (a, b) -> a + "," + b);
			}
			countryZones = zones;
		}
		// The lookup is upper-cased, so "in" and "IN" find the same row. An unknown code gives
		// null.
		return zones.get(countryCode.trim().toUpperCase(Locale.ROOT));
	}

	// ---------------------------------------------------------------- users, roles, TFA

	public static boolean isUserConfirmed(User user) {
		return user != null && user.isConfirmed();
	}

	/** Confirmed users always; an unconfirmed one only for internal tickets or within ticket.expiry.days (+1) of sign-up. */
	public static boolean isISCAuthAllowedUser(User user, boolean internal) {
		if (user == null) {
			return false;
		}
		if (internal || isUserConfirmed(user)) {
			return true;
		}
		// One day is added to the setting: with the default 7, an unconfirmed user may sign in
		// until 8 days after registration, and from that instant on they may not.
		long days = IAMUtil.getInt(AccountsConfiguration.getConfiguration("ticket.expiry.days", "7")) + 1L;
		return System.currentTimeMillis() <= user.getRegisteredTime() + TimeUnit.DAYS.toMillis(days);
	}

	/** True when the user's account of the service is enabled, or the user has none yet; false for an unknown service. */
	public static boolean isAccountEnabled(long zuid, String serviceName) {
		// A blank service name or the IAM service itself always counts as enabled, without a
		// lookup.
		if (!isValid(serviceName) || getIAMServiceName().equalsIgnoreCase(serviceName)) {
			return true;
		}
		Service service = SERVICEAPI.getService(serviceName);
		if (service == null) {
			return false;
		}
		try {
			UserAccount account = USERAPI.getAccount(zuid, service.getServiceId());
			// A missing account counts as enabled; only an account that exists and is disabled
			// gives false.
			return account == null || account.isEnabled();
		} catch (IAMException e) {
			LOGGER.log(Level.WARNING, "Account of " + zuid + " for " + serviceName + " not read", e);
			return false;
		}
	}

	/** Whether the user holds (unexpired) one of the given system roles of the IAM service. */
	public static boolean isUserinIAMRole(User user, String[] roles) {
		if (user == null || roles == null) {
			return false;
		}
		for (String role : roles) {
			try {
				// One read per role. The first role found that has no expiry (0 or less) or a
				// future expiry returns true. A failed read is logged and the next role is tried.
				AppResourceProto.App.AppSystemRole.UserSystemRoles usr = RestProtoUtil.GET(AppResource.getUserSystemRolesURI(getIAMServiceName(), role, user.getZUID()));
				if (usr != null && (usr.getExpiryTime() <= 0 || usr.getExpiryTime() > System.currentTimeMillis())) {
					return true;
				}
			} catch (IAMException e) {
				LOGGER.log(Level.WARNING, "Role " + role + " of " + user.getZUID() + " not read", e);
			}
		}
		return false;
	}

	/** Whether the user's IAM property PAID_SUBSCRIPTION (set by billing) is "true". */
	public static boolean isUserInPaidSubscription(long zuid) {
		try {
			// The ZAID is looked up first because the property URI needs both ids. A user without
			// one is treated as not paid.
			String zaid = RestProtoUtil.getZAIDFromZUID(zuid);
			if (zaid == null) {
				return false;
			}
			AccountsProto.Account.User.Properties prop = RestProtoUtil.GET(Accounts.getPropertiesURI(zaid, zuid, appendIAMPropertyPrefix("PAID_SUBSCRIPTION")));
			return prop != null && "true".equalsIgnoreCase(prop.getPropValue());
		} catch (IAMException e) {
			LOGGER.log(Level.WARNING, "Subscription of " + zuid + " not read", e);
			return false;
		}
	}

	/** A name (or the name part of an address in a blocked domain) reserved under the -1/-1 user names. */
	public static boolean isUserNameBlocked(String userName) {
		if (!isValid(userName)) {
			return false;
		}
		// For an address in a blocked domain, only the name part is checked against reserved
		// names; any other value is checked as given.
		String name = IAMUtil.isEmailHavingBlockedEmailDomain(userName) ? IAMUtil.getUserNameFromBlockedEmail(userName) : userName;
		if (!isValid(name)) {
			return false;
		}
		try {
			// The name is lower-cased before the lookup. Any record found under it means the name
			// is reserved.
			AgentResourceProto.ZAID.ZUID.UserName reserved = RestProtoUtil.GET(AgentResource.getUserNameURI("-1", "-1", name.toLowerCase(Locale.ROOT)));
			return reserved != null;
		} catch (IAMException e) {
			LOGGER.log(Level.WARNING, "Reserved name " + name + " not read", e);
			return false;
		}
	}

	public static boolean isTFAEnabled(User user) {
		try {
			return user != null && USERAPI.isTFAEnabled(user.getZUID());
		} catch (IAMException e) {
			LOGGER.log(Level.WARNING, "TFA state of " + user.getZUID() + " not read", e);
			return false;
		}
	}

	/** SMS mode needs a TFA number; smart-phone and TOTP modes need a verified secret key. */
	public static boolean checkIfUserHasTFASpecificData(User user, UserPreference pref) {
		try {
			// pref and user must be non-null. Any option other than smart-phone or TOTP is treated
			// as SMS and needs a TFA number.
			int option = pref.getTFAPrefOption();
			if (option == AccountsConstants.TFAPrefOption.ENABLE_TFA_SMART_PHONE || option == AccountsConstants.TFAPrefOption.ENABLE_TFA_TOTP) {
				AccountsProto.Account.User.UserSecretKey[] keys = RestProtoUtil.GETS(Accounts.getUserSecretKeyURI(user.getZaid(), user.getZUID()));
				for (int i = 0; keys != null && i < keys.length; i++) {
					// One verified key is enough; unverified keys are ignored, and no keys at all
					// gives false.
					if (keys[i].getIsVerified()) {
						return true;
					}
				}
				return false;
			}
			return PhoneUtil.getUserTFANumber(user) != null;
		} catch (IAMException | ResourceException e) {
			LOGGER.log(Level.WARNING, "TFA data of " + user.getZUID() + " not read", e);
			return false;
		}
	}

	/** Removes what TFA left besides the preference, number and key: recovery codes and the TFA properties. */
	public static void clearTFACredentials(User user) {
		String zaid = user.getZaid();
		try {
			// The recovery codes are deleted first, then each property. One failed delete skips
			// the deletes after it, since they share a single try.
			RestProtoUtil.DELETE(Accounts.getRecoveryCodeURI(zaid, user.getZUID()));
			for (String prop : TFA_PROPERTIES) {
				RestProtoUtil.DELETE(Accounts.getPropertiesURI(zaid, user.getZUID(), appendIAMPropertyPrefix(prop)));
			}
		} catch (IAMException e) {
			LOGGER.log(Level.WARNING, "TFA credentials of " + user.getZUID() + " not cleared", e);
		}
		// Runs even after a failed delete, so cached tickets never keep the old TFA state.
		clearCurrentUserCache(user);
	}

	/** Tells every server to drop the user's cached tickets, and drops the thread's own copy when it is this user. */
	public static void clearCurrentUserCache(User user) {
		if (user == null) {
			return;
		}
		// Every server is told to drop the user's tickets. The thread's own cached user is dropped
		// only when it is this same ZUID.
		RedisMessageInterface.notifyUserTicketClear(String.valueOf(user.getZUID()));
		User current = IAMUtil.getCurrentUser();
		if (current != null && current.getZUID() == user.getZUID()) {
			TicketManager.clearCurrentUserCache();
		}
	}

	/** The value of an auth-domain policy from the user's first auth domain (in priority order) that sets it. */
	public static String getHighPriorityAuthPolicy(String zuid, String policy) {
		// Non-org users and unreadable or non-numeric ZUIDs give null. Domains come in IAMUtil's
		// priority order. The first non-blank value wins; a failed read is logged and the next
		// domain tried.
		User user = userOf(zuid);
		if (user == null || !user.isOrgUser()) {
			return null;
		}
		for (AccountsProto.Account.AuthDomain domain : authDomains(user)) {
			try {
				AccountsProto.Account.AuthDomain.AuthDomainPolicy value = RestProtoUtil.GET(Accounts.getAuthDomainPolicyURI(user.getZaid(), domain.getDomainName(), policy));
				if (value != null && isValid(value.getPolicyValue())) {
					return value.getPolicyValue();
				}
			} catch (IAMException e) {
				LOGGER.log(Level.WARNING, "Policy " + policy + " of " + domain.getDomainName() + " not read", e);
			}
		}
		return null;
	}

	public static AccountsProto.Account.AuthDomain.Saml getSAMLAuthDomainForUser(User user) {
		if (user == null || !user.isOrgUser()) {
			return null;
		}
		for (AccountsProto.Account.AuthDomain domain : authDomains(user)) {
			try {
				// Looked up by the user's ZOID, whereas the password policy and auth-policy reads
				// use the ZAID.
				AccountsProto.Account.AuthDomain.Saml saml = RestProtoUtil.GET(Accounts.getSamlURI(user.getZOID(), domain.getDomainName()));
				if (saml != null) {
					return saml;
				}
			} catch (IAMException e) {
				LOGGER.log(Level.WARNING, "SAML of " + domain.getDomainName() + " not read", e);
			}
		}
		return null;
	}

	private static List<AccountsProto.Account.AuthDomain> authDomains(User user) {
		List<AccountsProto.Account.AuthDomain> domains = IAMUtil.getUserAuthDomainsInOrder(user);
		// A null from IAMUtil becomes an empty list, so the callers' loops simply do not run.
		return domains != null ? domains : new ArrayList<>();
	}

	private static User userOf(String zuid) {
		try {
			// A non-numeric ZUID becomes -1 and gives null without reading the store.
			long id = getLong(zuid);
			return id == -1 ? null : USERAPI.getUser(id);
		} catch (IAMException e) {
			LOGGER.log(Level.WARNING, "User " + zuid + " not read", e);
			return null;
		}
	}

	private static AccountsProto.Account.AuthDomain.PasswordPolicy getUserPasswordPolicy(String zuid) {
		User user = userOf(zuid);
		if (user == null || !user.isOrgUser()) {
			return null;
		}
		for (AccountsProto.Account.AuthDomain domain : authDomains(user)) {
			try {
				// The first domain that has any password policy wins, even when its lengths are 0.
				// The callers then fall back field by field: min 12 with max 0 gives min 12 and
				// the default max 250.
				AccountsProto.Account.AuthDomain.PasswordPolicy policy = RestProtoUtil.GET(Accounts.getPasswordPolicyURI(user.getZaid(), domain.getDomainName()));
				if (policy != null) {
					return policy;
				}
			} catch (IAMException e) {
				LOGGER.log(Level.WARNING, "Password policy of " + domain.getDomainName() + " not read", e);
			}
		}
		return null;
	}

	public static String getPasswordPolicyErrorMessage(IAMException.IAMErrorCode code) {
		return PasswordValidator.getErrorMessage(IAMUtil.getCurrentRequest(), code);
	}

	public static AccountsProto.Account.User.UserVerificationCode getValidUserVerificationCode(String zaid, String zuid, String vcid) {
		// All three ids are checked before the one store read. A non-numeric ZUID gives null.
		if (!isValid(zaid) || !isValid(vcid) || getLong(zuid) == -1) {
			return null;
		}
		try {
			return RestProtoUtil.GET(Accounts.getUserVerificationCodeURI(zaid, getLong(zuid), vcid));
		} catch (IAMException e) {
			LOGGER.log(Level.WARNING, "Verification code " + vcid + " of " + zuid + " not read", e);
			return null;
		}
	}

	/** Audits a wrong password as a sign-in failure (error code 0) of the current service. */
	public static void passwordVerifyFailureAudit(long zuid, String zaid, String email, String password, String ip, String userAgent) {
		// The request's service is used, or the IAM service when the request names none.
		String service = Invoker.getRequestServiceName();
		// The password argument is not passed on. The audit gets the email, ZUID, IP, service,
		// user agent, time and ZAID.
		UserAuditTaskRunnableUpdater.enQ(9, email, zuid, ip, service != null ? service : getIAMServiceName(), "", userAgent,
				System.currentTimeMillis(), 0, 2, "", zaid);
	}

	// ---------------------------------------------------------------- sign-up, tickets, links

	/** Creates a personal account holding one user; returns "SUCCESS:<zuid>:<zaid>". */
	public static String addPersonalUser(String emailId, String loginName, String password, String fullName, String displayName, String country,
			String language, String timezone, String ip, String referrer, String userAgent) throws IAMException {
		// The checks run in order: email format, login name format, login name taken, email taken,
		// blocked domain. The first failure throws its own code. The existence checks use
		// lower-cased values.
		if (!IAMUtil.isValidEmailId(emailId)) {
			throw new IAMException(IAMException.IAMErrorCode.U104);
		}
		if (loginName != null && !IAMUtil.isValidUserName(loginName)) {
			throw new IAMException(IAMException.IAMErrorCode.U103);
		}
		if (loginName != null && USERAPI.isUserExist(loginName.toLowerCase(Locale.ROOT))) {
			throw new IAMException(IAMException.IAMErrorCode.U105);
		}
		if (USERAPI.isEmailExist(emailId.toLowerCase(Locale.ROOT))) {
			throw new IAMException(IAMException.IAMErrorCode.U106);
		}
		if (IAMUtil.isEmailHavingBlockedEmailDomain(emailId)) {
			throw new IAMException(IAMException.IAMErrorCode.U112, IAMUtil.getBlockedEmailDomainsPattern() + " mail id cannot be added");
		}
		String name = fullName != null ? fullName : (loginName != null ? loginName : emailId.substring(0, emailId.indexOf('@')));
		// An absent display name or referrer becomes the name or "", because generated proto
		// builders reject null.
		AccountsProto.Account.User.Builder b = AccountsProto.Account.User.newBuilder().setDisplayName(displayName != null ? displayName : name)
				.setReferrer(referrer != null ? referrer : "").setUserStatus(1).setUserRole(0);
		RestProtoUtil.setName(b, name);
		if (isValid(country)) {
			b.setCountryCode(country.toLowerCase(Locale.ROOT));
		}
		if (isValid(language)) {
			b.setLanguageCode(language.toLowerCase(Locale.ROOT));
		}
		if (isValid(timezone)) {
			b.setTimezone(timezone);
		}
		if (isValid(ip)) {
			b.setRegistrationIpAddress(ip);
		}
		if (loginName != null) {
			b.addScreenName(AccountsProto.Account.User.ScreenName.newBuilder().setScreenName(loginName).setIsLoginName(true).setIsZohoEmailId(true).build());
		}
		if (password != null) {
			b.setPassword(AccountsProto.Account.User.Password.newBuilder().setPassword(password).setIsOneTimePassword(false).build());
		}
		b.addUserEmail(AccountsProto.Account.User.UserEmail.newBuilder().setEmailId(emailId).setIsPrimary(true).setIsVerified(false).build());
		AccountsProto.Account account = AccountsProto.Account.newBuilder().setAccountName(emailId).setDisplayName(name)
				.setAccountType(AccountsConstants.AccountType.PERSONAL.name()).setIsEnabled(true).addUser(b.build()).build();
		Accounts.AccountURI uri = Accounts.getAccountURI();
		// Without a password, the store is asked to send mail when it creates the account.
		if (!isValid(password)) {
			uri.addAttribute("send.mail", "true");
		}
		// The POST returns the new ZAID. The user is then read back by email to learn the ZUID; a
		// null ZAID or an unreadable user throws Z101.
		String zaid = RestProtoUtil.POST(uri, account).getResourceInstance();
		User user = zaid != null ? USERAPI.getUser(emailId) : null;
		if (user == null) {
			throw new IAMException(IAMException.IAMErrorCode.Z101, "Personal user " + emailId + " not created");
		}
		LOGGER.log(Level.INFO, "Sign up : personal user ZAID {0}, ZUID {1}, agent {2}", new Object[] {zaid, user.getZUID(), userAgent});
		// For example, ZUID 1234 in account 5678 gives "SUCCESS:1234:5678".
		return "SUCCESS:" + user.getZUID() + ":" + zaid;
	}

	/** Deletes an old-model (non token-pair) ticket and drops it from the ticket cache. */
	public static void deleteTicket(String ticket) throws IAMException {
		if (!isValid(ticket)) {
			return;
		}
		RestProtoUtil.DELETE(AgentResource.getUserTicketURI("_@DOUBLE_SLASH@", "_@DOUBLE_SLASH@", ticket));
		// The cache is cleared only after the store delete succeeds; a failed delete throws before
		// reaching it.
		TicketManager.clearCache(ticket);
	}

	/**
	 * Creates a digest-backed reset-password link: a RESET_PASSWORD digest of the user valid for the
	 * given hours, shown (as the client sees digests) in its decrypted form.
	 */
	public static String getResetPassordLink(User user, int hours, String serviceUrl, String toAddress) throws ResourceException {
		JSONObject args = new JSONObject();
		args.put(AccountsConstants.DigestParams.ZUID.dbValue(), String.valueOf(user.getZUID()));
		args.put("EMAIL_ID", toAddress);
		args.put("Generated_Time", String.valueOf(System.currentTimeMillis()));
		Accounts.DigestURI uri = Accounts.getDigestURI("system").POST(AccountsProto.Account.Digest.newBuilder()
				.setZid(String.valueOf(user.getZUID())).setServiceUrl(serviceUrl != null ? serviceUrl : "")
				.setExpiryTime(System.currentTimeMillis() + TimeUnit.HOURS.toMillis(hours))
				.setDigestType(AccountsConstants.DigestType.RESET_PASSWORD.dbValue()).setArgsData(args.toString()).build());
		String digest = uri.getResourceInstance();
		try {
			// If decryption fails, the link carries the digest exactly as the store returned it.
			digest = CryptoUtil.decrypt("iamsecret", digest);
		} catch (Exception e) {
			LOGGER.log(Level.FINE, "Digest kept as stored", e);
		}
		String link = getIAMURL() + "/accounts/password/reset?digest=" + encode(digest);
		// The service URL is added only when non-blank. Both the digest and the service URL are
		// URL-encoded.
		return isValid(serviceUrl) ? link + "&serviceurl=" + encode(serviceUrl) : link;
	}

	/** Where to go after sign-in: the given URL, else the service's web URL, else the IAM URL. */
	public static String getBackToURL(String serviceName, String serviceUrl) {
		// The given URL wins even when the service has a web URL of its own.
		if (isValid(serviceUrl)) {
			return serviceUrl;
		}
		Service service = isValid(serviceName) && SERVICEAPI != null ? SERVICEAPI.getService(serviceName) : null;
		return service != null && isValid(service.getWebUrl()) ? service.getWebUrl() : getIAMURL();
	}

	/** The Azure (Office 365) gadgets back-to URL carrying the tenant; the service URL itself without a tenant. */
	public static String getAzureFSBackToURL(String serviceUrl, String serviceName, String tenantId) {
		// Without a tenant, serviceUrl comes back unchanged, even when it is null.
		if (!isValid(tenantId)) {
			return serviceUrl;
		}
		// The base URL comes from the azure.gadgets.backto.url setting. Each value is URL-encoded,
		// and a null service name becomes "" through encode.
		return AccountsConfiguration.getConfiguration("azure.gadgets.backto.url", "https://gadgets.example/office365/signin")
				+ "?tenantid=" + encode(tenantId) + "&servicename=" + encode(serviceName) + "&serviceurl=" + encode(serviceUrl);
	}

	/**
	 * After a federated re-authentication: a one-time reauthtemp token for the service's domain,
	 * set as a cookie and added to the service URL, where the service exchanges it for a reauth token.
	 */
	public static String addReAuthCookie(HttpServletRequest request, HttpServletResponse response, User user, String serviceUrl) {
		try {
			// The same validity in seconds is used for the token's life and, a line later, as the
			// cookie's max-age. A non-positive setting throws and is caught below.
			String token = CSPersistenceAPIImpl.generateDomainSpecificTempToken(request, user, null, true, getTempTokenValidity(),
					AccountsConstants.TokenType.reauthtemp.dbValue(), serviceUrl);
			// The cookie's secure flag follows request.isSecure, so it is marked secure only on
			// HTTPS requests.
			IAMUtil.addCookie(response, REAUTH_COOKIE, token, null, (int) getTempTokenValidity(), request.isSecure(), true);
			return IAMUtil.appendParam(serviceUrl, "reauthtoken", token);
		} catch (IAMException e) {
			LOGGER.log(Level.WARNING, "Reauth token not created for " + (user != null ? user.getZUID() : null), e);
			return serviceUrl;
		}
	}

	/** Copies hd-domain, servicename and serviceurl of the given map (else of the temp-token data) into request attributes. */
	public static void setValuesToLoginUrl(HttpServletRequest request, Object value) {
		// A Map is copied into a JSON object and a JSONObject is used as it is. Anything else,
		// null included, falls back to the current request's temp-token data.
		JSONObject values = value instanceof Map ? new JSONObject((Map<?, ?>) value) : (value instanceof JSONObject ? (JSONObject) value : getTempAuthTokenDataFromThreadLocal());
		if (request == null || values == null) {
			return;
		}
		for (String key : new String[] {"hd-domain", "servicename", "serviceurl"}) {
			// Attributes already set are never overwritten, and blank values are skipped.
			if (request.getAttribute(key) == null && isValid(values.optString(key, null))) {
				request.setAttribute(key, values.optString(key));
			}
		}
	}

	// ---------------------------------------------------------------- temp tokens of the current request

	/** The valid one-time temp token named by the request's _iamtt cookie (or parameter), kept for the request. */
	public static AccountsProto.Account.User.AuthToken getTempAuthTokenFromThreadLocal() {
		String token = tempTokenOfRequest(IAMUtil.getCurrentRequest());
		if (token == null) {
			return null;
		}
		Object cached = ThreadLocalObjects.getThreadLocal(TEMP_TOKEN_THREAD_LOCAL);
		// The cached token is reused only when its token text equals the one on this request, so a
		// different token on the same thread triggers a fresh lookup.
		if (cached instanceof AccountsProto.Account.User.AuthToken && token.equals(((AccountsProto.Account.User.AuthToken) cached).getToken())) {
			return (AccountsProto.Account.User.AuthToken) cached;
		}
		try {
			// Only one-time tokens match the criteria. The details sub-resource is included so
			// getTempAuthTokenDataFromThreadLocal can read it without a second call.
			Accounts.AuthTokenURI uri = RestProtoUtil.getAuthTokenURI(token).getQueryString()
					.setCriteria(new Criteria(Accounts.RESOURCE.AUTHTOKEN.IS_ONE_TIME_TOKEN, true))
					.addSubResource(Accounts.RESOURCE.AUTHTOKENDETAILS.table()).build();
			AccountsProto.Account.User.AuthToken at = RestProtoUtil.GET(uri);
			// The validity is in seconds. A token with validity 600 created 9 minutes ago gives
			// 540000 <= 600000, so it is valid. Expired or missing tokens give null and nothing is
			// cached.
			if (at != null && System.currentTimeMillis() - at.getCreatedTime() <= (at.hasValidityPeriod() ? at.getValidityPeriod() : getTempTokenValidity()) * 1000L) {
				ThreadLocalObjects.addToThreadLocal(TEMP_TOKEN_THREAD_LOCAL, at);
				return at;
			}
		} catch (IAMException e) {
			LOGGER.log(Level.WARNING, "Temp token not read", e);
		}
		return null;
	}

	public static JSONObject getTempAuthTokenDataFromThreadLocal() {
		AccountsProto.Account.User.AuthToken at = getTempAuthTokenFromThreadLocal();
		// Null when there is no valid token, it has no details, or the details are not a JSON
		// object.
		return at != null && at.hasAuthTokenDetails() ? convertToJson(at.getAuthTokenDetails().getDetails()) : null;
	}

	/** Deletes the request's temp token when it is of the given type, and removes its cookie. */
	public static void clearTempToken(HttpServletRequest request, HttpServletResponse response, AccountsConstants.TokenType type) {
		String token = tempTokenOfRequest(request);
		if (token != null) {
			try {
				Accounts.AuthTokenURI uri = RestProtoUtil.getAuthTokenURI(token).getQueryString()
						.setCriteria(new Criteria(Accounts.RESOURCE.AUTHTOKEN.TOKEN_TYPE, type.dbValue())).build();
				RestProtoUtil.DELETE(uri);
			} catch (IAMException e) {
				LOGGER.log(Level.WARNING, "Temp token not deleted", e);
			}
		}
		// Reset even when there was no token or the delete failed, so later calls in this request
		// look the token up again.
		ThreadLocalObjects.addToThreadLocal(TEMP_TOKEN_THREAD_LOCAL, null);
		if (response != null) {
			IAMUtil.removeCookie(response, TEMP_TOKEN_COOKIE);
		}
	}

	private static String tempTokenOfRequest(HttpServletRequest request) {
		if (request == null) {
			return null;
		}
		String token = IAMUtil.getCookie(request, TEMP_TOKEN_COOKIE);
		// The cookie is preferred; the parameter is read only when the cookie is blank. Both blank
		// gives null.
		token = isValid(token) ? token : request.getParameter(TEMP_TOKEN_COOKIE);
		return isValid(token) ? token : null;
	}
}

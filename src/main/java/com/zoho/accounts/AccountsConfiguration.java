/*
 * Serves the server's settings from one map of stored configurations keyed by name, which
 * configurations() loads lazily under the class lock and clearConfiguration() drops. Every read
 * goes through getConfigurationValue: a system property of the key wins, and otherwise the
 * read-only or normal stored value is used. getConfigurationTyped then converts that string by the
 * type of the default. The enum constants pass their own key and default, and the to...Value
 * helpers turn the typed result into a primitive or a string.
 */
package com.zoho.accounts;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Settings of the IAM server: the Configuration resources of the "AaaServer" app in the store,
 * read once and cached until clearConfiguration(). Each constant is a setting with its key and
 * default; the static getters read any key with the default the caller passes. A system property
 * of a key overrides the stored setting, so that another instance (another DC) can run on the same
 * seed data.
 */
public enum AccountsConfiguration {

	/**
	 * The type of each default picks the conversion in getConfigurationTyped. A String default
	 * such as "5" or "false" below makes getValue return the raw string, while Integer and Boolean
	 * defaults give values of those types.
	 */
	COOKIE_DOMAIN("iam.cookie.domain", ""),
	ADMIN_EMAIL_ID("admin.email.id", "admin@localhost"),
	ENABLE_AUTHTOKEN_IPCHECK("enable.authtoken.ipcheck", Boolean.FALSE),
	ENABLE_VIEW_INTERNAL_IP_AUTHTOKEN("enable.view.internal.ip.authtoken", Boolean.FALSE),
	IAMTICKET_VALIDATE_ALLOWED_SERVICES("iamticket.validate.allowed.services", ""),
	PASSWORD_TOKEN_VALIDITY("password.token.validity", 300),
	API_AUDIT_EXCLUDE_SERVICES("api.audit.exclude.services", ""),
	BUNDLE_CRMPLUS_SERVICES("bundle.services", ""),
	MAIN_DOMAIN("main.domain", "localhost"),
	MINIMUM_TICKET_VALIDITY_DAYS("minimum.ticket.validity.days", 7),
	MOBILE_MAP_COUNT_LIMIT("mobile.map.count.limit", "5"),
	MYSQL_AUDIT_REDUCELOAD("mysql.audit.reduceload", Boolean.FALSE),
	MYSQL_AUDIT_REDUCELOAD_APPS("mysql.audit.reduceload.apps", ""),
	TFA_GAUTH_SECRETKEY_LABEL("tfa.gauth.secretkey.label", "IAM"),
	TFA_TOTP_CODE_SIZE("tfa.totp.code.size", 6),
	TFA_TOTP_HMACALGO("tfa.totp.hmacalgo", "HmacSHA1"),
	TFA_TOTP_TIME_PERIOD("tfa.totp.time.period", 30),
	TMP_TOKEN_VALIDTY("tmp.token.validity", 10),
	ENABLE_USERNAME_CHECK_IN_BAIHUI_FS("enable.username.check.fs", Boolean.FALSE),
	DYNAMIC_INTERNAL_SERVER_URL("dynamic.internal.server.url", "false"),
	DELETE_USERAUTHTOKEN_RESETPASSWORDBYADMIN("delete.userauthtoken.resetpasswordbyadmin", Boolean.TRUE),
	ALERT_PICKER("alert.picker", ""),
	BCRYPT_LOG_ROUNDS("bcrypt.log.rounds", 10),
	CSS_STATIC_DOMAIN("css.static.domain", ""),
	DEFAULT_LANGUAGE("default.language", "en"),
	DISABLE_MULTIACCOUNT("disable.multiaccount", Boolean.FALSE),
	IAM2_MEMCACHE("iam2.memcache", Boolean.FALSE),
	IAM_COOKIE_NAME("iam.cookie.name", "IAMTICKET"),
	IMG_STATIC_DOMAIN("img.static.domain", ""),
	JS_STATIC_DOMAIN("js.static.domain", ""),
	MIN_USERNAME_LENGTH("min.username.length", 6),
	SIGNUP_PHONENUMBER_REQUIRED("signup.phonenumber.required", Boolean.FALSE),
	SMART_TICKET_DELETE("smart.ticket.delete", Boolean.FALSE),
	SMART_TICKET_DELETE_USE_IAM2_MC("smart.ticket.delete.use.iam2.mc", Boolean.FALSE),
	USE_ARM_SERVRE("use.arm.server", Boolean.FALSE),
	USE_STATIC_COMPRESSEDFILES("use.static.compressedfiles", Boolean.FALSE),
	USE_STATIC_SERVER("use.static.server", Boolean.FALSE),
	USER_BLOCKED_EMAIL_DOMAINS("user.blocked.email.domains", "");

	private static final Logger LOGGER = Logger.getLogger(AccountsConfiguration.class.getName());
	private static final String IAM_APP = "AaaServer";

	/**
	 * Null until the first successful load and again after clearConfiguration; once set, it holds
	 * an unmodifiable map that only a later reload replaces.
	 */
	private static Map<String, AppResourceProto.App.Configuration> cache;
	/**
	 * Java monitors are reentrant, so the lock does not stop a call from the same thread during
	 * the store read; this flag stops it from starting a second load.
	 */
	private static boolean loading;

	private final String key;
	private final Object defaultValue;

	AccountsConfiguration(String key, Object defaultValue) {
		this.key = key;
		this.defaultValue = defaultValue;
	}

	/** The setting, typed like its default. */
	public Object getValue() {
		return getConfigurationTyped(key, defaultValue);
	}

	public boolean toBooleanValue() {
		// After trimming, anything other than "true" in any case gives false, including "null"
		// from an unset setting.
		return Boolean.parseBoolean(String.valueOf(getValue()).trim());
	}

	public int toIntValue() {
		try {
			return Integer.parseInt(String.valueOf(getValue()).trim());
		} catch (NumberFormatException e) {
			LOGGER.log(Level.WARNING, "Setting {0} is not a number, its default is used", key);
			// This fallback is reached only for String defaults, since typed defaults are already
			// recovered in getConfigurationTyped; a stored "abc" for MOBILE_MAP_COUNT_LIMIT gives
			// 5.
			return Integer.parseInt(String.valueOf(defaultValue));
		}
	}

	public String toStringValue() {
		Object value = getValue();
		return value == null ? null : value.toString();
	}

	public long daysToSeconds() {
		// The 24L makes the product long, so it cannot overflow int; MINIMUM_TICKET_VALIDITY_DAYS
		// of 7 gives 604800.
		return toIntValue() * 24L * 60 * 60;
	}

	/** Whether the setting, a comma-separated list, holds the value; the flag makes the match ignore case. */
	public boolean checkCommaSpearatedList(String value, boolean flag) {
		String list = toStringValue();
		if (value == null || list == null) {
			return false;
		}
		// Blank entries are skipped, so an empty list never matches; both sides are trimmed, so "
		// b " in "a, b " matches "b".
		for (String item : list.split(",")) {
			item = item.trim();
			if (!item.isEmpty() && (flag ? item.equalsIgnoreCase(value.trim()) : item.equals(value.trim()))) {
				return true;
			}
		}
		return false;
	}

	/** The value of a configuration: its read-only value when the server runs read-only and one is set. */
	public static Object checkConfigValue(AppResourceProto.App.Configuration config) {
		if (config == null) {
			return null;
		}
		// The property is read on every call, so switching read-only mode takes effect without
		// clearing the cache.
		if ("true".equalsIgnoreCase(System.getProperty("app.readonly.mode", "false")) && config.hasConfigRoValue()) {
			return config.getConfigRoValue();
		}
		// With neither value set the result is null, which callers treat as unset and replace with
		// their default.
		return config.hasConfigValue() ? config.getConfigValue() : null;
	}

	public static synchronized void clearConfiguration() {
		// Synchronized with configurations(), so the next read after this reloads from the store
		// and never sees a half-built map.
		cache = null;
	}

	/** Every setting by name, or null when the store holds none. */
	public static Map<String, AppResourceProto.App.Configuration> getAllConfigurations() {
		Map<String, AppResourceProto.App.Configuration> all = configurations();
		// Also null when the store cannot be read, because a failed load returns an empty map.
		return all.isEmpty() ? null : all;
	}

	public static String getConfiguration(String key, String defaultValue) {
		String value = getConfigurationValue(key);
		return value != null ? value : defaultValue;
	}

	/** The setting converted to the type of the default (Integer, Long, Boolean or String); the default when unset or unreadable. */
	public static Object getConfigurationTyped(String key, Object defaultValue) {
		String value = getConfigurationValue(key);
		// A null or String default returns the string unchanged. Boolean.valueOf never throws, so
		// any text other than "true" becomes false.
		if (value == null || defaultValue == null || defaultValue instanceof String) {
			return value != null ? value : defaultValue;
		}
		try {
			if (defaultValue instanceof Integer) {
				// Example: with default 300, a stored " 600 " gives Integer 600, while a stored
				// "abc" is logged and 300 is returned.
				return Integer.valueOf(value.trim());
			}
			if (defaultValue instanceof Long) {
				return Long.valueOf(value.trim());
			}
			if (defaultValue instanceof Boolean) {
				return Boolean.valueOf(value.trim());
			}
		} catch (NumberFormatException e) {
			LOGGER.log(Level.WARNING, "Setting {0} = {1} is not a number, its default is used", new Object[] { key, value });
			return defaultValue;
		}
		// A default of any other type, such as Double, gets the raw string back.
		return value;
	}

	/**
	 * The setting, or null when it is not set; a system property of the key wins (e.g. another DC's iam.server.url),
	 * except for feedback.server.url, which the server itself copies into a system property (Util.initAccountsConf) and a
	 * reload must read from the store again.
	 */
	public static String getConfigurationValue(String key) {
		String property = key == null || key.equals("feedback.server.url") ? null : System.getProperty(key);
		if (property != null) {
			return property;
		}
		// A key absent from the map passes null to checkConfigValue, which yields null.
		Object value = checkConfigValue(configurations().get(key));
		return value == null ? null : value.toString();
	}

	/** The cached settings, read from the store on first use; empty (not cached) while the store cannot be read. */
	private static synchronized Map<String, AppResourceProto.App.Configuration> configurations() {
		if (cache != null) {
			return cache;
		}
		if (loading) {
			// a store call made while loading the settings reads the defaults
			return Collections.emptyMap();
		}
		loading = true;
		try {
			AppResourceProto.App.Configuration[] configs = AppResource.getConfigurationURI(IAM_APP).GETS();
			Map<String, AppResourceProto.App.Configuration> map = new LinkedHashMap<>();
			if (configs != null) {
				for (AppResourceProto.App.Configuration config : configs) {
					// A later configuration with the same name replaces an earlier one, and the
					// LinkedHashMap keeps the store's order.
					map.put(config.getConfigName(), config);
				}
			}
			cache = Collections.unmodifiableMap(map);
			return cache;
		} catch (Exception e) {
			LOGGER.log(Level.WARNING, "Settings cannot be read from the store, defaults are used", e);
			// The empty map is not cached, so every read tries the store again until one load
			// succeeds.
			return Collections.emptyMap();
		} finally {
			// Reset in finally so that a failed load cannot leave every later call stuck on the
			// defaults.
			loading = false;
		}
	}
}

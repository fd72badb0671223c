/*
 * Keeps one holder per app name in a shared map. Each holder loads its App record, or its whole
 * list of configurations, from the store the first time it is asked, and answers later calls from
 * memory. The static getConfiguration wraps a holder for callers that want a string with a
 * fallback; it logs store errors and turns them into the default.
 */
package com.zoho.accounts;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import com.adventnet.iam.IAMException;
import com.zoho.resource.ResourceException;

/**
 * Settings of one app (service): its App record and its Configuration resources in the store,
 * read once per app and cached until clearAllConfiguration().
 */
public class AppConfiguration {

	private static final Logger LOGGER = Logger.getLogger(AppConfiguration.class.getName());
	/**
	 * computeIfAbsent makes concurrent first calls for one name share a single holder.
	 * ConcurrentHashMap rejects null keys, which is why the static getConfiguration checks appName
	 * first.
	 */
	private static final Map<String, AppConfiguration> INSTANCES = new ConcurrentHashMap<>();

	private final String appName;
	private AppResourceProto.App app;
	private Map<String, AppResourceProto.App.Configuration> configurations;

	private AppConfiguration(String appName) {
		this.appName = appName;
	}

	public static AppConfiguration getInstance(String appName) {
		return INSTANCES.computeIfAbsent(appName, AppConfiguration::new);
	}

	public static void clearAllConfiguration() {
		// Holders already handed out keep their caches; only later getInstance calls build fresh
		// ones.
		INSTANCES.clear();
	}

	/** The app's setting (its read-only value in read-only mode), or the default when the app or the setting is missing. */
	public static String getConfiguration(String appName, String key, String defaultValue) {
		if (appName == null) {
			return defaultValue;
		}
		try {
			Object value = AccountsConfiguration.checkConfigValue(getInstance(appName).getConfiguration(key));
			// A null lookup result, as for an unknown key, gives the default; any other value goes
			// through toString.
			return value != null ? value.toString() : defaultValue;
		} catch (IAMException e) {
			LOGGER.log(Level.WARNING, "Setting " + key + " of " + appName + " cannot be read", e);
			return defaultValue;
		}
	}

	/** The App record, or null when the store has no such app. */
	public synchronized AppResourceProto.App getApp() {
		// A failed read leaves app null, so the next call tries the store again instead of caching
		// the failure.
		if (app == null) {
			try {
				app = AppResource.getAppURI(appName).GET();
			} catch (ResourceException e) {
				LOGGER.log(Level.WARNING, "App " + appName + " cannot be read", e);
			}
		}
		return app;
	}

	/** The configuration of that name, or null when the app has none. */
	public synchronized AppResourceProto.App.Configuration getConfiguration(String key) throws IAMException {
		if (configurations == null) {
			try {
				AppResourceProto.App.Configuration[] configs = AppResource.getConfigurationURI(appName).GETS();
				Map<String, AppResourceProto.App.Configuration> map = new LinkedHashMap<>();
				if (configs != null) {
					for (AppResourceProto.App.Configuration config : configs) {
						map.put(config.getConfigName(), config);
					}
				}
				// The map is assigned only once it is fully built, so a failed read leaves
				// configurations null and the next call retries. If two configurations share a
				// name, the one that comes later from the store wins.
				configurations = map;
			} catch (ResourceException e) {
				throw new IAMException(IAMException.IAMErrorCode.Z101, e);
			}
		}
		return configurations.get(key);
	}
}

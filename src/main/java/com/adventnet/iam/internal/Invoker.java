/*
 * Maps the service name a request claims to the registered app name it stands for, using a
 * lower-cased lookup map built from all apps in the store. The map is built lazily on first use.
 * reInitServiceAllowedMethodMap replaces it whole, so readers always see a complete map.
 */
package com.adventnet.iam.internal;

import com.adventnet.iam.IAMException;
import com.adventnet.iam.IAMUtil;
import com.zoho.accounts.AppResource;
import com.zoho.accounts.AppResourceProto;
import com.zoho.iam2.rest.RestProtoUtil;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;
import javax.servlet.http.HttpServletRequest;

/**
 * The service that invokes the current request. Only registered services may invoke: their names
 * are loaded from the store (reInitServiceAllowedMethodMap) and a request's claimed service name
 * (parameter or attribute "servicename") is resolved against them.
 */
public class Invoker {

	private static final Logger LOGGER = Logger.getLogger(Invoker.class.getName());

	/** Lower-cased service name to its registered name. */
	private static volatile Map<String, String> allowedServices;

	/** The registered name of the service the current request comes from, or null. */
	public static String getRequestServiceName() {
		HttpServletRequest request = IAMUtil.getCurrentRequest();
		if (request == null) {
			return null;
		}
		// The request parameter wins; the attribute is read only when the parameter is missing or
		// not valid.
		String name = request.getParameter("servicename");
		if (!Util.isValid(name) && request.getAttribute("servicename") != null) {
			name = request.getAttribute("servicename").toString();
		}
		if (!Util.isValid(name)) {
			return null;
		}
		// If loading fails the map stays null, so this call returns null and each later call tries
		// the load again.
		if (allowedServices == null) {
			reInitServiceAllowedMethodMap();
		}
		// Reads the volatile field once, so a concurrent reload cannot swap the map between the
		// null check and the lookup.
		Map<String, String> services = allowedServices;
		// The lookup ignores case: a claimed "Mail " matches an app named "mail" and returns the
		// app's own spelling.
		return services != null ? services.get(name.trim().toLowerCase(Locale.ROOT)) : null;
	}

	public static void reInitServiceAllowedMethodMap() {
		try {
			AppResourceProto.App[] apps = RestProtoUtil.getAllMessages(AppResource.getAppURI());
			Map<String, String> services = new HashMap<>();
			for (int i = 0; apps != null && i < apps.length; i++) {
				services.put(apps[i].getAppName().toLowerCase(Locale.ROOT), apps[i].getAppName());
			}
			// The new map is published only after it is fully built. On failure the previous map
			// stays in place.
			allowedServices = services;
		} catch (IAMException e) {
			LOGGER.log(Level.WARNING, "Services allowed to invoke not loaded", e);
		}
	}
}

/*
 * Answers which DC holds a user, looked up by email or by OpenID. Both lookups follow one order:
 * ask this DC's user API first, and only if that says no or fails, query the DL server through
 * askDLServer. A DL answer becomes a record through DCLUtil.getDCLocation, so a location name this
 * DC has no record of yields null.
 */
package com.zoho.accounts.handler;

import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

import com.adventnet.iam.IAMProxy;
import com.zoho.accounts.AccountsConfiguration;
import com.zoho.accounts.AccountsUtil;
import com.zoho.accounts.SystemResourceProto;
import com.zoho.accounts.dcl.DCLUtil;
import com.zoho.accounts.internal.util.CSUtil;

/**
 * Finds the data centre of a user. A user of this DC is found locally; others are asked of the
 * data-location (DL) server at the setting iam.dlserver.url, which answers
 * {@code GET <url>?email=<email>} or {@code ?openid=<id>} with {"location": "<DC>"} (or the bare
 * location name), and nothing for an unknown user.
 */
public class GeoDCHandler {

	private static final Logger LOGGER = Logger.getLogger(GeoDCHandler.class.getName());

	/** Timeout of DL-server calls, in ms: setting iam.dlserver.timeout, default 5000. */
	public static int getDLServerTimeout() {
		// The typed setting is cast to Integer; 5000 ms applies when it is unset.
		return (Integer) AccountsConfiguration.getConfigurationTyped("iam.dlserver.timeout", 5000);
	}

	/** The DC of the user with that email (or mobile), or null when no DC knows it. */
	public static SystemResourceProto.DCLocation getUserLocation(String email) {
		// Blank input never reaches the user API or the DL server.
		if (email == null || email.trim().isEmpty()) {
			return null;
		}
		try {
			if (IAMProxy.getInstance().getUserAPI().isEmailExist(email)) {
				return DCLUtil.getPresentLocation();
			}
		} catch (Exception e) {
			// A failing local lookup is logged and treated as not found, so the DL server is still
			// asked.
			LOGGER.log(Level.WARNING, "Local lookup of " + email + " failed", e);
		}
		return askDLServer("email", email);
	}

	/** The DC of the user with that federated (OpenID) id, or null when no DC knows it. */
	public static SystemResourceProto.DCLocation getUserLocationFromOpenID(String openId) {
		if (openId == null || openId.trim().isEmpty()) {
			return null;
		}
		try {
			if (IAMProxy.getInstance().getUserAPI().isOpenIDExists(openId, true)) {
				return DCLUtil.getPresentLocation();
			}
		} catch (Exception e) {
			LOGGER.log(Level.WARNING, "Local lookup of an OpenID failed", e);
		}
		return askDLServer("openid", openId);
	}

	/** Whether users of the domain choose their DC themselves: setting iam.dlserver.safemode.domains (comma list, or "all"). */
	public static boolean isInSafeMode(String domain) {
		String domains = AccountsConfiguration.getConfiguration("iam.dlserver.safemode.domains", "");
		for (String d : domains.split(",")) {
			// The entry "all" matches every domain, even a null one; for example, "a.x, all" gives
			// true for any input, while an empty setting gives false.
			if ("all".equalsIgnoreCase(d.trim()) || (domain != null && d.trim().equalsIgnoreCase(domain.trim()))) {
				return true;
			}
		}
		return false;
	}

	private static SystemResourceProto.DCLocation askDLServer(String param, String value) {
		String url = AccountsConfiguration.getConfiguration("iam.dlserver.url", null);
		// With no DL server configured, users of other DCs are not found.
		if (url == null || url.isEmpty()) {
			return null;
		}
		// The parameter is appended with '&' when the URL already has a query; for example, a base
		// ending in ?v=2 gives ?v=2&email=<encoded value>.
		String reply = CSUtil.connectAndGet(url + (url.contains("?") ? "&" : "?") + param + "=" + AccountsUtil.encode(value), getDLServerTimeout(), false);
		if (reply == null || reply.trim().isEmpty()) {
			return null;
		}
		// A reply starting with '{' is read as JSON and its location field is used, a missing
		// field giving null; any other reply is taken as the bare location name.
		String location = reply.trim().startsWith("{") ? new JSONObject(reply).optString("location", null) : reply.trim();
		return DCLUtil.getDCLocation(location);
	}
}

/*
 * Compiles one shared pattern and replaces it whole on each call, so readers of the volatile field
 * never see a half-set value.
 */
package com.zoho.accounts.internal;

import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import com.zoho.accounts.AccountsConfiguration;

/**
 * Pattern of the resources whose changes are not audited. A null pattern reloads it from the
 * setting audit.disable.resource.pattern (none by default).
 */
public class AuditUtil {

	private static final Logger LOGGER = Logger.getLogger(AuditUtil.class.getName());

	private static volatile Pattern disableResourcePattern;

	public static void setDisableResourcePattern(String pattern) {
		if (pattern == null) {
			// A null argument means the setting is read again; a given pattern overrides the
			// setting without changing it.
			pattern = AccountsConfiguration.getConfiguration("audit.disable.resource.pattern", null);
		}
		try {
			// An empty or unset pattern clears the stored one.
			disableResourcePattern = pattern == null || pattern.isEmpty() ? null : Pattern.compile(pattern);
		} catch (PatternSyntaxException e) {
			LOGGER.log(Level.WARNING, "Invalid audit disable pattern " + pattern, e);
			// An invalid pattern clears the previous one rather than keeping it.
			disableResourcePattern = null;
		}
	}
}

/*
 * Parses the configured comma list of language tags into Locale objects and publishes them as one
 * unmodifiable list. The list is swapped in a single volatile write, so readers see either the old
 * list or the new one, never one half built.
 */
package com.zoho.accounts.internal.util;

import java.util.ArrayList;
import java.util.Collections;
import java.util.IllformedLocaleException;
import java.util.List;
import java.util.Locale;
import java.util.logging.Level;
import java.util.logging.Logger;

import com.zoho.accounts.AccountsConfiguration;

/**
 * Languages the server supports, from the comma list setting supported.languages.
 */
public class I18NUtil {

	private static final Logger LOGGER = Logger.getLogger(I18NUtil.class.getName());

	private static final String DEFAULT_LANGUAGES = "en,de,es,fr,it,ja,nl,pt,ru,zh";

	private static volatile List<Locale> supportedLanguages = Collections.emptyList();

	public static void initSupportedLanguages() {
		List<Locale> locales = new ArrayList<>();
		for (String tag : AccountsConfiguration.getConfiguration("supported.languages", DEFAULT_LANGUAGES).split(",")) {
			tag = tag.trim();
			if (tag.isEmpty()) {
				continue;
			}
			try {
				// Underscores become hyphens, so 'pt_BR' parses as the tag 'pt-BR'. A tag the
				// builder rejects is logged and skipped, and the other tags still load.
				locales.add(new Locale.Builder().setLanguageTag(tag.replace('_', '-')).build());
			} catch (IllformedLocaleException e) {
				LOGGER.log(Level.WARNING, "Ignoring unsupported language {0}", tag);
			}
		}
		supportedLanguages = Collections.unmodifiableList(locales);
		LOGGER.log(Level.INFO, "Supported languages: {0}", supportedLanguages);
	}
}

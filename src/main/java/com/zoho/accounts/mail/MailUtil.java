/*
 * Builds random strings for codes, app passwords and keys, and finds how many days an account's
 * new users get to confirm their email. Each account's answer is kept in a static map shared by
 * all threads. Only clearTemplateCache() empties that map, so a changed account setting is seen
 * only after that call.
 */
package com.zoho.accounts.mail;

import java.security.SecureRandom;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import com.zoho.accounts.Accounts;
import com.zoho.accounts.AccountsConfiguration;
import com.zoho.accounts.AccountsProto;

/**
 * Mail helpers: the confirmation period of new users, and the random codes, passwords and keys
 * sent to users.
 */
public class MailUtil {

	private static final Logger LOGGER = Logger.getLogger(MailUtil.class.getName());
	private static final SecureRandom RANDOM = new SecureRandom();
	/** Mail settings read per account (confirmation periods), kept until clearTemplateCache(). */
	private static final Map<String, Integer> CONFIRMATION_PERIODS = new ConcurrentHashMap<>();

	/** Random values: the characters they are made of and their length. */
	public enum Generator {
		/**
		 * Each constant picks every one of its positions on its own from its set, so
		 * VerificationCode has 10^6 possible values and SecretKey, with 32 symbols in 16 places,
		 * has 32^16.
		 */
		VerificationCode("0123456789", 6), AppPassword("abcdefghijklmnopqrstuvwxyz", 16),
		SecretKey("ABCDEFGHIJKLMNOPQRSTUVWXYZ234567", 16), RandomCode("ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789", 20);

		private final String chars;
		private final int length;

		Generator(String chars, int length) {
			this.chars = chars;
			this.length = length;
		}

		public String generate() {
			StringBuilder sb = new StringBuilder(length);
			for (int i = 0; i < length; i++) {
				// nextInt(chars.length()) gives an index from 0 to length-1, so each character of
				// the set is equally likely; one SecureRandom serves all constants and threads.
				sb.append(chars.charAt(RANDOM.nextInt(chars.length())));
			}
			return sb.toString();
		}
	}

	public static void clearTemplateCache() {
		CONFIRMATION_PERIODS.clear();
	}

	/**
	 * Days a new user of the account has to confirm the email: the account's configuration
	 * confirmation.period when it has one, else the setting confirmation.period.days (default 7).
	 */
	public static int getConfirmationPeriod(String zaid) {
		// A null zaid shares the empty key, which fails the digits test below and so always gets
		// the default.
		return CONFIRMATION_PERIODS.computeIfAbsent(zaid == null ? "" : zaid, key -> {
			int days = (Integer) AccountsConfiguration.getConfigurationTyped("confirmation.period.days", 7);
			if (key.matches("\\d+")) {
				try {
					AccountsProto.Account.AccountConfiguration conf = Accounts.getAccountConfigurationURI(Long.parseLong(key), "confirmation.period").GET();
					if (conf != null && conf.getConfigValue().matches("\\d+")) {
						days = Integer.parseInt(conf.getConfigValue());
					}
				} catch (Exception e) {
					// The exception is only logged, and the default is returned and cached until
					// clearTemplateCache() like any other answer.
					LOGGER.log(Level.WARNING, "Confirmation period of account " + key + " cannot be read", e);
				}
			}
			return days;
		});
	}
}

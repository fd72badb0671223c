/*
 * Reads the TFA ticket lifetime in seconds from configuration, defaulting to 300.
 */
package com.adventnet.iam.internal;

import com.adventnet.iam.IAMUtil;
import com.zoho.accounts.AccountsConfiguration;

/**
 * The two-factor step of sign-in: how long a TFA ticket (issued after the password, before the
 * second factor) stays valid.
 */
public class TFAServlet {

	private static final int DEFAULT_VALIDITY_SECONDS = 300;

	/** Seconds; setting tfa.ticket.validity. */
	public static int getTFATicketValidity() {
		int seconds = IAMUtil.getInt(AccountsConfiguration.getConfiguration("tfa.ticket.validity", String.valueOf(DEFAULT_VALIDITY_SECONDS)));
		// A setting of 0 or a negative number falls back to 300 seconds instead of making tickets
		// expire at once.
		return seconds > 0 ? seconds : DEFAULT_VALIDITY_SECONDS;
	}
}

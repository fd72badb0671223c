/*
 * Builds one form body from the use case, the new address, the country and the other addresses,
 * and posts it, signed, to the CRM sync URL, and for CLOSE_USER_ACCOUNT only also to the Campaigns
 * one. notify logs and swallows every failure, so the caller never learns whether a service was
 * updated, and a CRM failure does not stop the Campaigns post.
 */
package com.zoho.accounts.internal.util;

import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import com.adventnet.iam.internal.Util;
import com.adventnet.iam.security.SecurityUtil;
import com.zoho.accounts.AccountsConfiguration;

/**
 * Tells the CRM and Campaigns services that a user's email addresses changed, so that their
 * contacts are updated. Settings: crm.emailsync.url and campaigns.emailsync.url (no default: a
 * service without a URL is skipped) and emailsync.timeout (ms, default "5000").
 */
public class HandlerUtil {

	private static final Logger LOGGER = Logger.getLogger(HandlerUtil.class.getName());

	public static void updateUserEmailConfirmStatusToCrmAndCampaign(AccountsInternalConst.UserDetailsSyncUseCases useCase, String newEmailId, List<String> emailIds, String country) {
		// Each value goes through Util.encode; a null country is sent as an empty value.
		StringBuilder body = new StringBuilder("usecase=").append(Util.encode(useCase.name()))
				.append("&newemail=").append(Util.encode(newEmailId))
				.append("&country=").append(Util.encode(country == null ? "" : country));
		if (emailIds != null) {
			// The addresses are comma-joined and encoded as one value; a null list leaves the
			// emails field out.
			body.append("&emails=").append(Util.encode(String.join(",", emailIds)));
		}
		notify("crm.emailsync.url", body);
		if (useCase == AccountsInternalConst.UserDetailsSyncUseCases.CLOSE_USER_ACCOUNT) {
			notify("campaigns.emailsync.url", body);
		}
	}

	private static void notify(String urlKey, StringBuilder body) {
		String url = AccountsConfiguration.getConfiguration(urlKey, null);
		if (url == null || url.isEmpty()) {
			LOGGER.log(Level.FINE, "{0} not set, email sync skipped", urlKey);
			return;
		}
		try {
			int timeout = Integer.parseInt(AccountsConfiguration.getConfiguration("emailsync.timeout", "5000"));
			// The signature is appended on each call, after the shared body. false marks the
			// target as not an outside provider, so a non-2xx reply comes back as null and is
			// logged below.
			String reply = CSUtil.connectAndPost(url, timeout, body + "&iscsignature=" + Util.encode(SecurityUtil.sign("iam")), null, false);
			if (reply == null) {
				LOGGER.log(Level.WARNING, "Email sync got no reply from {0}", urlKey);
			}
		} catch (Exception e) {
			LOGGER.log(Level.WARNING, "Email sync failed for " + urlKey, e);
		}
	}
}

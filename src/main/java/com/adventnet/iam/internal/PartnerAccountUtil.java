/*
 * Resolves a partner account from the partner store, either by partner ZUID or by domain, and
 * returns it with only its partner id set. Every failure or missing record yields null rather than
 * an exception.
 */
package com.adventnet.iam.internal;

import com.adventnet.iam.IAMException;
import com.adventnet.iam.PartnerAccount;
import com.zoho.accounts.AccountsConfiguration;
import com.zoho.accounts.SystemResource;
import com.zoho.accounts.SystemResourceProto;
import com.zoho.iam2.rest.RestProtoUtil;
import com.zoho.resource.Criteria;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Partners (resellers): an active partner record, found by its domain or by its partner user's
 * ZUID, gives the partner account whose id is the ZAID of the partner's own org.
 */
public class PartnerAccountUtil {

	private static final Logger LOGGER = Logger.getLogger(PartnerAccountUtil.class.getName());

	/** Whether orgs created through the API are attached to the partner of their referrer (setting partner.adduser.api.enabled). */
	public static boolean canAddPartnerUserThroughAPI() {
		// Any value other than "true", in any case, means disabled; so does a missing setting.
		return "true".equalsIgnoreCase(AccountsConfiguration.getConfiguration("partner.adduser.api.enabled", "false"));
	}

	/** The active partner of a domain (or of a partner ZUID); null when there is none. */
	public static PartnerAccount getPartnerAccount(String domain) {
		if (!Util.isValid(domain)) {
			return null;
		}
		try {
			// Input that Util.getLong reads as a number other than -1 is queried as a partner ZUID
			// criterion. Anything else is taken as a domain, trimmed and lower-cased, and fetched
			// directly.
			SystemResourceProto.Partner partner = Util.getLong(domain) != -1
					? RestProtoUtil.GET(SystemResource.getPartnerURI().getQueryString().setCriteria(new Criteria(SystemResource.RESOURCE.PARTNER.PARTNER_ZUID, domain.trim())).build())
					: RestProtoUtil.GET(SystemResource.getPartnerURI(domain.trim().toLowerCase()));
			// A partner status of 0 is treated the same as no partner at all.
			if (partner == null || partner.getPartnerStatus() == 0) {
				return null;
			}
			// The partner id is the account id behind the partner user's ZUID. When that id is not
			// numeric, the partner is reported as absent.
			String zaid = RestProtoUtil.getZAIDFromZUID(partner.getPartnerZuid());
			if (Util.getLong(zaid) == -1) {
				return null;
			}
			PartnerAccount account = new PartnerAccount();
			account.setPartnerID(Util.getLong(zaid));
			return account;
		} catch (IAMException e) {
			LOGGER.log(Level.WARNING, "Partner of " + domain + " not read", e);
			return null;
		}
	}
}

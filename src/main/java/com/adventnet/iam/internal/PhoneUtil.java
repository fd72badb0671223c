/*
 * Reads a user's mobile numbers from the accounts store and checks numbers against a country. The
 * TFA lookup lets a read failure escape as ResourceException. The verified-number lookup logs an
 * IAMException and returns null instead, so callers handle the two differently.
 */
package com.adventnet.iam.internal;

import com.adventnet.iam.IAMException;
import com.adventnet.iam.User;
import com.adventnet.iam.servlet.MobileNoValidator;
import com.zoho.accounts.Accounts;
import com.zoho.accounts.AccountsProto;
import com.zoho.accounts.internal.util.AccountsInternalConst;
import com.zoho.iam2.rest.RestProtoUtil;
import com.zoho.resource.Criteria;
import com.zoho.resource.ResourceException;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * The user's mobile numbers: the TFA number (the verified primary one) and the verified ones.
 */
public class PhoneUtil {

	private static final Logger LOGGER = Logger.getLogger(PhoneUtil.class.getName());

	/** The verified primary mobile, preferring one in TFA mode; null when the user has none. */
	public static AccountsProto.Account.User.UserMobile getUserTFANumber(User user) throws ResourceException {
		// The query already asks only for primary, verified numbers; the loop still checks both
		// flags before using an entry.
		AccountsProto.Account.User.UserMobile[] mobiles = Accounts.getUserMobileURI(user.getZaid(), user.getZUID()).getQueryString()
				.setCriteria(new Criteria(Accounts.RESOURCE.USERMOBILE.IS_PRIMARY, true).and(Accounts.RESOURCE.USERMOBILE.IS_VERIFIED, true)).build().GETS();
		AccountsProto.Account.User.UserMobile found = null;
		for (int i = 0; mobiles != null && i < mobiles.length; i++) {
			if (mobiles[i].getIsPrimary() && mobiles[i].getIsVerified()) {
				// The first entry in TFA mode is returned at once; otherwise the first primary
				// verified entry seen is kept. With [plain, TFA] the TFA entry is returned; with
				// [plain1, plain2] plain1 is.
				if (mobiles[i].getMode() == AccountsInternalConst.UserMobileMode.TFA_NUMBER.getValue()) {
					return mobiles[i];
				}
				found = found == null ? mobiles[i] : found;
			}
		}
		return found;
	}

	/** The user's verified mobiles; null when there are none or they cannot be read. */
	public static AccountsProto.Account.User.UserMobile[] getUserVerifiedNumbers(User user) {
		try {
			AccountsProto.Account.User.UserMobile[] mobiles = RestProtoUtil.GETS(Accounts.getUserMobileURI(user.getZaid(), user.getZUID()).getQueryString()
					.setCriteria(new Criteria(Accounts.RESOURCE.USERMOBILE.IS_VERIFIED, true)).build());
			// An empty result becomes null, so callers need to test only for null.
			return mobiles != null && mobiles.length > 0 ? mobiles : null;
		} catch (IAMException e) {
			LOGGER.log(Level.WARNING, "Mobiles of " + user.getZUID() + " not read", e);
			return null;
		}
	}

	/** countryCode: ISO country (e.g. "IN") or calling code (e.g. "91"). */
	public static boolean isValidNumber(String mobile, String countryCode) {
		// Checking the number against the country is left entirely to MobileNoValidator.
		return new MobileNoValidator(countryCode, mobile).isValidMobileWithCountryCode();
	}
}

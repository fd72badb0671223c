/*
 * Both SEND forms end in send. It stores a digest holding the confirmation arguments and an
 * expiry, turns the digest into a confirm link, composes a localized body and mails it. The
 * address-only form looks the user up and uses the IAM service's own name and URL with the
 * caller's language. The user form takes the user's language and the caller's service. No failure
 * escapes: each path logs and returns false.
 */
package com.adventnet.iam.servlet;

import com.adventnet.iam.CryptoUtil;
import com.adventnet.iam.IAMException;
import com.adventnet.iam.User;
import com.adventnet.iam.internal.Util;
import com.adventnet.zoho.SendMail;
import com.zoho.accounts.Accounts;
import com.zoho.accounts.AccountsProto;
import com.zoho.accounts.mail.MailUtil;
import com.zoho.resource.ResourceException;

import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;
import org.json.JSONObject;

/**
 * The sign-up confirmation mail: a digest (account "system") that confirms the address, valid for
 * the confirmation period of the user's account, mailed as a link; for a user without a password
 * the mail also carries a link to set one.
 */
public class Confirmation {

	private static final Logger LOGGER = Logger.getLogger(Confirmation.class.getName());

	/** Confirmation of a new sign-up, for the IAM service itself. */
	public static boolean SEND(String emailId, String language, String ip) {
		try {
			// The address must already belong to a user; a null result ends here with a warning
			// and false.
			User user = Util.USERAPI.getUser(emailId);
			if (user == null) {
				LOGGER.log(Level.WARNING, "No user for confirmation mail to {0}", emailId);
				return false;
			}
			return send(emailId, user, language, ip, Util.getIAMServiceName(), Util.getIAMURL(), false);
		} catch (IAMException e) {
			LOGGER.log(Level.WARNING, "Confirmation mail to " + emailId + " not sent", e);
			return false;
		}
	}

	/** Confirmation (or its resend) for a service; sendPassword adds a set-password link. */
	public static boolean SEND(String emailId, User user, Object extra, String ip, String serviceName, String serviceUrl, boolean sendPassword) {
		// A null user returns false without reaching send or logging anything.
		return user != null && send(emailId, user, user.getLanguage(), ip, serviceName, serviceUrl, sendPassword);
	}

	private static boolean send(String emailId, User user, String language, String ip, String serviceName, String serviceUrl, boolean sendPassword) {
		try {
			// The period is in days and sets both the digest expiry and the number shown in the
			// mail body; e.g. 7 days puts the expiry 604800000 ms after now.
			int days = MailUtil.getConfirmationPeriod(user.getZaid());
			JSONObject args = new JSONObject().put("purpose", "confirm_email").put("EMAIL_ID", emailId).put("ZUID", String.valueOf(user.getZUID()))
					.put("SERVICE_NAME", serviceName).put("IP_ADDRESS", ip != null ? ip : "");
			String digest = Accounts.getDigestURI("system").POST(AccountsProto.Account.Digest.newBuilder().setZid(String.valueOf(user.getZUID()))
					.setServiceUrl(serviceUrl != null ? serviceUrl : "").setExpiryTime(System.currentTimeMillis() + TimeUnit.DAYS.toMillis(days))
					.setArgsData(args.toString()).build()).getResourceInstance();
			try {
				// If decryption fails, the value read back from the store goes into the link
				// unchanged, so the mail is still sent.
				digest = CryptoUtil.decrypt("iamsecret", digest);
			} catch (Exception e) {
				LOGGER.log(Level.FINE, "Digest kept as stored", e);
			}
			String link = Util.getIAMURL() + "/accounts/confirm?digest=" + Util.encode(digest) + "&serviceurl=" + Util.encode(serviceUrl);
			// Greets by full name when it is valid, else by the address itself.
			String name = Util.isValid(user.getFullName()) ? user.getFullName() : emailId;
			String body = Util.getI18NMsg(null, "IAM.CONFIRMATION.MAIL.BODY", name, link, days);
			if (sendPassword) {
				body += Util.getI18NMsg(null, "IAM.CONFIRMATION.MAIL.SET.PASSWORD", Util.getResetPassordLink(user, Util.getPasswordDigestExpiryHours(), serviceUrl, emailId));
			}
			String charset = Util.getCharacterSet(Util.getSupportedLanguageCode(language));
			// SendMail's own result is returned as is, so a refused mail gives false without a log
			// line here.
			return SendMail.DO(Util.getAdminEmailId(), emailId, Util.getI18NMsg(null, "IAM.CONFIRMATION.MAIL.SUBJECT", serviceName), body, charset);
		} catch (ResourceException | RuntimeException e) {
			LOGGER.log(Level.WARNING, "Confirmation mail to " + emailId + " not sent", e);
			return false;
		}
	}
}

/*
 * Looks the group up, names the inviter, builds the invitation link and mails a localized body in
 * the given language. Nothing is returned, so a missing group, a refused mail or a lookup error
 * shows only in the log.
 */
package com.adventnet.iam.servlet;

import com.adventnet.iam.Group;
import com.adventnet.iam.IAMException;
import com.adventnet.iam.IAMUtil;
import com.adventnet.iam.User;
import com.adventnet.iam.internal.Util;
import com.adventnet.zoho.SendMail;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * The group invitation mail: who invites to which group, the inviter's message and the link to
 * the invitation (where the invitee accepts or rejects it).
 */
public class GroupInvitation {

	private static final Logger LOGGER = Logger.getLogger(GroupInvitation.class.getName());

	public static void sendGroupConfirmation(long zgid, String emailId, String redirectURL, String languageCode, String message, String ipAddress) {
		try {
			Group group = Util.GROUPAPI.getGroup(zgid);
			if (group == null) {
				LOGGER.log(Level.WARNING, "No group {0} for the invitation of {1}", new Object[] {zgid, emailId});
				return;
			}
			User inviter = IAMUtil.getCurrentUser();
			// Without a signed-in user the admin address stands in as inviter; a user without a
			// valid full name is named by primary address.
			String inviterName = inviter == null ? Util.getAdminEmailId() : (Util.isValid(inviter.getFullName()) ? inviter.getFullName() : inviter.getPrimaryEmail());
			String link = Util.getIAMURL() + "/accounts/group/invitation?zgid=" + zgid + "&email=" + Util.encode(emailId)
					+ (Util.isValid(redirectURL) ? "&serviceurl=" + Util.encode(redirectURL) : "");
			// A null message becomes an empty string rather than being passed as null.
			String body = Util.getI18NMsg(null, "IAM.GROUP.INVITATION.MAIL.BODY", inviterName, group.getGroupName(), message != null ? message : "", link);
			String charset = Util.getCharacterSet(Util.getSupportedLanguageCode(languageCode));
			// ipAddress is used only in this failure log line.
			if (!SendMail.DO(Util.getAdminEmailId(), emailId, Util.getI18NMsg(null, "IAM.GROUP.INVITATION.MAIL.SUBJECT", group.getGroupName()), body, charset)) {
				LOGGER.log(Level.WARNING, "Invitation of {0} to group {1} (from {2}) not sent", new Object[] {emailId, zgid, ipAddress});
			}
		} catch (IAMException e) {
			LOGGER.log(Level.WARNING, "Invitation of " + emailId + " to group " + zgid + " not sent", e);
		}
	}
}

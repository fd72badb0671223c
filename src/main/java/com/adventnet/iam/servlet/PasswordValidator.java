/*
 * Answers only codes whose names start with PP. The switch picks the message key and, for the
 * length and character-count rules, the number shown in it.
 */
package com.adventnet.iam.servlet;

import com.adventnet.iam.IAMException;
import com.adventnet.iam.internal.Util;
import com.zoho.accounts.AccountsProto;

import javax.servlet.http.HttpServletRequest;

/**
 * Text of password-policy errors (PP codes). The limits come from the policy that failed, which
 * the policy check leaves on the request as PASSWORD_POLICY_ERROR_MESSSAGE, else from the default
 * password limits.
 */
public class PasswordValidator {

	/** The message of a password-policy error code; null for any other code. */
	public static String getErrorMessage(HttpServletRequest request, IAMException.IAMErrorCode code) {
		if (code == null || !code.name().startsWith("PP")) {
			return null;
		}
		// A missing request, or an attribute of another type, leaves policy null, so every number
		// falls back.
		Object failed = request != null ? request.getAttribute("PASSWORD_POLICY_ERROR_MESSSAGE") : null;
		AccountsProto.Account.AuthDomain.PasswordPolicy policy = failed instanceof AccountsProto.Account.AuthDomain.PasswordPolicy
				? (AccountsProto.Account.AuthDomain.PasswordPolicy) failed : null;
		switch (code) {
			case PP101:
				// e.g. a failed policy with a minimum length of 10 shows 10, whatever the default
				// minimum is.
				return Util.getI18NMsg(request, "IAM.PASSWORD.POLICY.MIN.LENGTH", policy != null ? policy.getMinLen() : Util.getUserPasswordDefaultMinLength());
			case PP106:
				return Util.getI18NMsg(request, "IAM.PASSWORD.POLICY.MAX.LENGTH", policy != null ? policy.getMaxLen() : Util.getUserPasswordDefaultMaxLength());
			case PP107:
				// With no policy, the special and numeric minimums shown are 1.
				return Util.getI18NMsg(request, "IAM.PASSWORD.POLICY.SPECIAL.CHARS", policy != null ? policy.getMinSpecialChars() : 1);
			case PP108:
				return Util.getI18NMsg(request, "IAM.PASSWORD.POLICY.NUMERIC.CHARS", policy != null ? policy.getMinNumericChars() : 1);
			case PP109:
				return Util.getI18NMsg(request, "IAM.PASSWORD.POLICY.MIXED.CASE");
			case PP104:
				return Util.getI18NMsg(request, "IAM.PASSWORD.POLICY.CONTAINS.EMAIL");
			// Any other PP code gets the generic not-matched message, so a new PP code still
			// returns text.
			default:
				return Util.getI18NMsg(request, "IAM.PASSWORD.POLICY.NOT.MATCHED");
		}
	}
}

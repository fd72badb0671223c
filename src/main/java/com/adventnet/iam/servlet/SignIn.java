/*
 * Copies the sign-in mode, and the identity provider when given, onto the current request; no
 * request or an empty array changes nothing.
 */
package com.adventnet.iam.servlet;

import com.adventnet.iam.IAMUtil;

import javax.servlet.http.HttpServletRequest;

/**
 * Sign-in of the current request: how the user signed in, kept on the request (attributes
 * MODE_OF_SIGNIN and SIGNIN_IDP) for the ticket issued at the end of the sign-in.
 */
public class SignIn {

	/** modeAndIdp: {sign-in operation, identity provider}. */
	public static void setModeofSigninAttribute(int[] modeAndIdp) {
		HttpServletRequest request = IAMUtil.getCurrentRequest();
		if (request == null || modeAndIdp == null || modeAndIdp.length == 0) {
			return;
		}
		request.setAttribute("MODE_OF_SIGNIN", modeAndIdp[0]);
		// A one-element array sets only the mode, leaving any earlier SIGNIN_IDP in place.
		if (modeAndIdp.length > 1) {
			request.setAttribute("SIGNIN_IDP", modeAndIdp[1]);
		}
	}
}

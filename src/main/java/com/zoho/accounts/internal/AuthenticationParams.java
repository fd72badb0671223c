/*
 * Captures the request facts once, at construction; the package-private final fields are read by
 * Authenticator when it records a session.
 */
package com.zoho.accounts.internal;

import javax.servlet.http.HttpServletRequest;

import com.adventnet.iam.IAMUtil;

/**
 * Facts of a sign-in request that a new session records: client address, user agent, the domain
 * the request came to, and the sign-in mode (request attribute or parameter "signin_info").
 */
public class AuthenticationParams {

	final String ip;
	final String userAgent;
	final String domain;
	final String signinInfo;

	public AuthenticationParams(HttpServletRequest request) {
		this.ip = IAMUtil.getRemoteUserIPAddress(request);
		this.userAgent = request.getHeader("User-Agent");
		this.domain = request.getServerName();
		Object mode = request.getAttribute("signin_info");
		// The request attribute wins over the parameter, so a value set by server code is not
		// replaced by one from the query.
		this.signinInfo = mode != null ? mode.toString() : request.getParameter("signin_info");
	}
}

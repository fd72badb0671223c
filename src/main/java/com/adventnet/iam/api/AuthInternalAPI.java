/*
 * Declares the authentication contract: password checks by user id or email, ticket and
 * client-token validation returning Ticket or User, ISC ticket handling, captchas and
 * per-operation permission checks. Nearly every method throws IAMException. The two audit methods
 * and verifyPasswordInternal declare no checked exception.
 */
package com.adventnet.iam.api;

import com.adventnet.iam.IAMException;
import com.adventnet.iam.Ticket;
import com.adventnet.iam.User;
import com.zoho.accounts.AccountsProto;

/**
 * Internal API on password checks, tickets, captchas and org-policy checks (held in Util.AUTHAPI).
 */
public interface AuthInternalAPI {

	/**
	 * Both audit methods return nothing and declare no checked exception, so the caller gets no
	 * result from the audit.
	 */
	void auditAuthTokenValidate(String ticket, long zuid, String loginName, String serviceName, long auditedTime, String ipAddress, String userAgent, String scope, boolean internal);
	void auditUserTicketValidate(String ticket, long zuid, String loginName, String serviceName, long auditedTime, String ipAddress, String userAgent);
	/**
	 * The four authenticate overloads differ in how much context they take: a user id or email,
	 * then service name, IP address and user agent added in turn.
	 */
	boolean authenticate(long zuid, String password) throws IAMException;
	boolean authenticate(long zuid, String password, String serviceName) throws IAMException;
	boolean authenticate(String emailID, String password, String serviceName, String ipAddress, String userAgent) throws IAMException;
	boolean authenticate(long zuid, String password, String serviceName, String ipAddress, String userAgent) throws IAMException;
	boolean deleteAllISCTicket(long ZUID, boolean internal) throws IAMException;
	boolean deleteCAPTCHA(String digest) throws IAMException;
	void deleteISCTicket(String iscTicket) throws IAMException;
	String generateCAPTCHA() throws IAMException;
	String getCaptcha(String digest) throws IAMException;
	String getTokenPairAPIToken(String clientToken, String serviceName, String domain) throws IAMException;
	/**
	 * The two isUserAllowed overloads name the target user by email or by id, and take the
	 * operation by name.
	 */
	boolean isUserAllowed(String toEmailId, String operationName) throws IAMException;
	boolean isUserAllowed(long toZUID, String operationName) throws IAMException;
	boolean isValidTicket(String ticket) throws IAMException;
	boolean isValidTicket(long ZUID, String ticket) throws IAMException;
	boolean isValidTicket(long ZUID, String ticket, String serviceName) throws IAMException;
	/**
	 * All three validate overloads return a Ticket. The longest adds a domain, a client-user flag
	 * and the ZAID as text.
	 */
	Ticket validate(String ticket, String serviceName, String ipaddress) throws IAMException;
	Ticket validate(String ticket, String serviceName, String ipaddress, String userAgent) throws IAMException;
	Ticket validate(String ticket, String serviceName, String domain, String ipaddress, String userAgent, boolean isClientUser, String zaid) throws IAMException;
	User validateClientToken(String clientToken, String serviceName, String domain, String ipaddress, String userAgent, String zaid) throws IAMException;
	Ticket validateClientTokenAndGetTicket(String clientToken, String serviceName, String domain, String ipAddress, String zaid) throws IAMException;
	Ticket validateISC(String iscTicket, long ZUID, String serviceName, String iscScope, boolean internal, String ipaddress, String userAgent) throws IAMException;
	/**
	 * Returns the token as an AccountsProto message rather than a boolean, unlike the other
	 * checks.
	 */
	AccountsProto.Account.User.AuthToken validateReAuthToken(String authToken) throws IAMException;
	String validateTokenPairTempTicket(String token, String serverName) throws IAMException;
	boolean verifyAppPasswordInternal(String zaid, long zuid, String password) throws IAMException;
	boolean verifyCAPTCHA(String digest, String captcha) throws IAMException;
	boolean verifyCurrentUserPassword(String password, String serviceName) throws IAMException;
	boolean verifyPassword(String email, String password) throws IAMException;
	boolean verifyPassword(String emailid, String password, String serviceName) throws IAMException;
	boolean verifyPasswordInternal(String zaid, long zuid, String password);
}

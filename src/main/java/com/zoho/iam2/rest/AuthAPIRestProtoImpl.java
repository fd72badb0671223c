/*
 * Implements the internal authentication API over REST resource calls. It checks passwords, with
 * the primary password tried first and app passwords after. It turns sign-in tickets and
 * token-pair tokens into Ticket objects that carry the user's data, role names and validation
 * metadata. It also generates, validates and deletes ISC tickets, runs the captcha lifecycle and
 * exchanges token-pair temporary tickets. Most overloads fill in defaults and funnel into a few
 * core methods: authenticate by email, validateInternal and the seven-argument validateISC. The
 * validators gather a single cause string and throw one Z101 IAMException at the end. Audit and
 * usage events are handed to the UserAuditTaskRunnableUpdater and UserServiceAuditUpdater enQ
 * methods.
 */
package com.zoho.iam2.rest;

import com.adventnet.iam.CryptoUtil;
import com.adventnet.iam.IAMException;
import com.adventnet.iam.IAMException.IAMErrorCode;
import com.adventnet.iam.IAMProxy;
import com.adventnet.iam.IAMUtil;
import com.adventnet.iam.OrgPolicy;
import com.adventnet.iam.PasswordManager;
import com.adventnet.iam.Service;
import com.adventnet.iam.Ticket;
import com.adventnet.iam.TicketManager;
import com.adventnet.iam.User;
import com.adventnet.iam.UserAccount;
import com.adventnet.iam.UserEmail;
import com.adventnet.iam.api.AuthInternalAPI;
import com.adventnet.iam.internal.PresenceDispatcher;
import com.adventnet.iam.internal.UserAuditTaskRunnableUpdater;
import com.adventnet.iam.internal.Util;
import com.adventnet.zoho.Cacheable;
import com.zoho.accounts.Accounts;
import com.zoho.accounts.Accounts.CaptchaURI;
import com.zoho.accounts.Accounts.TokenPairAuthTokenURI;
import com.zoho.accounts.Accounts.UserBaseDomainTokenURI;
import com.zoho.accounts.AccountsConfiguration;
import com.zoho.accounts.AccountsConstants.TokenType;
import com.zoho.accounts.AccountsProto.Account.Captcha;
import com.zoho.accounts.AccountsProto.Account.User.AppPassword;
import com.zoho.accounts.AccountsProto.Account.User.AuthToken;
import com.zoho.accounts.AccountsProto.Account.User.UserAllDomainsToken;
import com.zoho.accounts.AccountsProto.Account.User.UserAllDomainsToken.TokenPairAuthToken;
import com.zoho.accounts.AccountsProto.Account.User.UserAllDomainsToken.UserBaseDomainToken;
import com.zoho.accounts.AccountsProto.Account.User.UserAllDomainsToken.UserTokenPairDetails;
import com.zoho.accounts.AccountsUtil;
import com.zoho.accounts.AgentResource;
import com.zoho.accounts.AgentResourceProto.ZAID.ZUID.ISCTicket;
import com.zoho.accounts.TokenPairManager;
import com.zoho.accounts.TokenPairManager.TokenPairAuthHeader;
import com.zoho.accounts.agent.AuthUtil;
import com.zoho.accounts.cache.AgentAuditUpdater;
import com.zoho.accounts.internal.Authenticator;
import com.zoho.accounts.internal.SignOutQueue;
import com.zoho.accounts.internal.UserServiceAuditUpdater;
import com.zoho.accounts.internal.signin.SigninUtil;
import com.zoho.accounts.internal.util.AccountsInternalConst.TokenPairAuthoTokenType;
import com.zoho.accounts.internal.util.ClientPortalUtil;
import com.zoho.logs.logclient.LogClientThreadLocal;
import com.zoho.resource.AuthHeader;
import com.zoho.resource.CodecUtil;
import com.zoho.resource.Criteria;

import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Declares no instance fields of its own. Many calls go back through Util.AUTHAPI rather than
 * this, so the implementation registered there takes part in nested checks.
 */
public class AuthAPIRestProtoImpl extends Cacheable implements AuthInternalAPI
{	
	private static final Logger LOGGER = Logger.getLogger(AuthAPIRestProtoImpl.class.getName());
	
	/**
	 * Outcome by case: a user who is unknown, closed or in status 4, or inactive (or an inactive
	 * group), or whose service is disabled gets false, and all but the unknown user also get a
	 * failure audit. An IP that is not allowed throws T102, and an unconfirmed non-group user
	 * throws U121. Otherwise the primary password and then the app passwords decide the result.
	 */
	@Override
	public boolean authenticate(String emailID, String password, String serviceName, String ipAddress, String userAgent) throws IAMException 
	{
		// The password is rejected before any user lookup, so no sign-in failure audit is queued
		// for it.
		if(!Util.isValid(password))
		{
			LOGGER.log(Level.FINE, "Password is null for emailID - {0}, serviceName - {1}", new Object[]{emailID, serviceName});
			return false;
		}
		User user = Util.USERAPI.getUser(emailID);
		if(user == null)
		{
			if(LOGGER.isLoggable(Level.FINE))
				LOGGER.log(Level.FINE, "User is null {0}, {1}", new Object[]{ipAddress, serviceName});
		}
		else if(!user.isClosed() && user.getUserStatus() != 4)
		{
			// Groups are judged by isActiveGroup and other users by isActive. The audit for a
			// group appends a marker to the email so it can be told apart.
			if(!user.isGroup() && !user.isActive())
			{
				//user is inactive
				UserAuditTaskRunnableUpdater.enQ(9, user.getPrimaryEmail(), user.getZUID(),
						ipAddress, serviceName, "", userAgent, System.currentTimeMillis(), Util.SignInFailedErrorCode.USER_NOT_ACTIVE.getValue(), 2, "", user.getZaid());
			}
			else if (user.isGroup() && !user.isActiveGroup())
            {
                UserAuditTaskRunnableUpdater.enQ(9, user.getPrimaryEmail()+"(Group Email)" , user.getZUID(),
                        ipAddress, serviceName, "", userAgent, System.currentTimeMillis(), Util.SignInFailedErrorCode.USER_NOT_ACTIVE.getValue(), 2, "", user.getZaid());   
            }
			else if(Util.isAccountEnabled(user.getZUID(),serviceName))
			{
				
				// The mail-client IP restriction is checked before the password. A disallowed IP
				// is audited and then thrown as T102, so the caller sees an exception rather than
				// false.
				if(!com.zoho.accounts.internal.util.Util.isIPAllowedForMailClient(user, ipAddress)){
					UserAuditTaskRunnableUpdater.enQ(9, user.getPrimaryEmail(), user.getZUID(),
					ipAddress, serviceName, "", userAgent, System.currentTimeMillis(), Util.SignInFailedErrorCode.IP_NOT_ALLOWED.getValue(), 2, "", user.getZaid());
					LOGGER.log(Level.WARNING, "{0} IP Not Allowed for the user {1}", new Object[] { ipAddress,user.getZUID()});
					throw new IAMException(IAMException.IAMErrorCode.T102);
				}
				// Group accounts skip the confirmation check. Only individual users must be
				// confirmed.
				if(!user.isGroup() && !Util.isUserConfirmed(user))
            	{
                    throw new IAMException(IAMException.IAMErrorCode.U121);
                }
				boolean authenticated = false;
				boolean isAppPwd = false;
				OrgPolicy orgPolicy;
				// The primary password is tried only when TFA is off and either the user is not in
				// an org, the org has no policy, or the policy does not restrict mail clients to
				// app passwords. The orgPolicy assignment inside the condition runs only for org
				// users. Example: a TFA user never reaches verifyPasswordInternal and can only
				// succeed with an app password.
				if(!Util.USERAPI.isTFAEnabled(user.getZUID()) && (!user.isOrgUser() || (orgPolicy = Util.ORGAPI.getOrgPolicy(user.getZOID())) == null || !orgPolicy.isMailClientPwdVerifyOnlyUsingAppPwd()) && Util.AUTHAPI.verifyPasswordInternal(user.getZaid(), user.getZUID(), password))
				{
					if(!user.isGroup())
					{	
						Util.USERAPI.getRemainingDaysOfPasswordExpiry(user.getZUID());
					}
					authenticated = true;
				}
				// App passwords are tried only when the primary check did not succeed. isAppPwd
				// records which kind matched, so the alert mail can tell them apart.
				if(!authenticated && (authenticated = Util.AUTHAPI.verifyAppPasswordInternal(user.getZaid(), user.getZUID(), password)))
				{
					isAppPwd = true;
				}
				if(authenticated)
				{
					SigninUtil.sendAlertMailForMailFetch(emailID, user, ipAddress, userAgent, serviceName, isAppPwd);
					// The log context for the thread is filled with the user's ids, IP and user
					// agent, so later log lines in this request carry them.
					LogClientThreadLocal.setUserInfo(null,user.getZUID(),user.getPrimaryEmail(),user.getZOID()+"");
					LogClientThreadLocal.setInternalIP(ipAddress);
					LogClientThreadLocal.setForwardedUserAgent(userAgent);
					LogClientThreadLocal.setZUID(user.getZUID());
					PasswordManager.passwordVerifySuccessAudit(user, emailID, password, serviceName, ipAddress, userAgent, false);
				}
				else
				{
					// Failed attempts, whether wrong password or no matching app password, go to a
					// single failure audit.
					Util.passwordVerifyFailureAudit(user.getZUID(), user.getZaid(), emailID, password, ipAddress, userAgent);
				}
				return authenticated;
			}
			else
			{
				//Service disabled for the user
				UserAuditTaskRunnableUpdater.enQ(9, user.getPrimaryEmail(), user.getZUID(),
						ipAddress, serviceName, "", userAgent, System.currentTimeMillis(), Util.SignInFailedErrorCode.ACCOUNT_NOT_ACTIVE.getValue(),2, "", user.getZaid());
			}
		}
		else
		{
			//user closed or deleted
			UserAuditTaskRunnableUpdater.enQ(9, user.getLoginName(), user.getZUID(),
						ipAddress, serviceName, "", userAgent, System.currentTimeMillis(), Util.SignInFailedErrorCode.NO_SUCH_USER.getValue(), 2, "", user.getZaid());
		}
		// Reached for unknown, closed, inactive and service-disabled users. These cases return
		// false rather than throw.
		return false;
	}
	
	
	@Override
	public boolean authenticate(long zuid, String password) throws IAMException
	{
		// Defaults the service name to empty.
		return authenticate(zuid, password, "");
	}
	
	@Override
	public boolean authenticate(long zuid, String password, String serviceName) throws IAMException
	{
		// Defaults the IP address and user agent to empty.
		return authenticate(zuid, password, serviceName, "", "");
	}

	/**
	 * Resolves the user by ZUID and delegates to the User overload. The thread's IP, user agent
	 * and ZUID log context is set only when the check succeeds.
	 */
	@Override
	public boolean authenticate(long zuid, String password, String serviceName, String ipAddress, String userAgent) throws IAMException 
	{
		User user = Util.USERAPI.getUser(zuid);
		boolean isSucess = authenticate(user, password, serviceName, ipAddress, userAgent);
		if(isSucess)
		{
			LogClientThreadLocal.setInternalIP(ipAddress);
			LogClientThreadLocal.setForwardedUserAgent(userAgent);
			LogClientThreadLocal.setZUID(zuid);
		}
		return isSucess;
	}
	
	
	@Override
	public boolean verifyCurrentUserPassword(String password, String serviceName) throws IAMException 
	{
		User currentUser=IAMUtil.getCurrentUser();
		if(currentUser!=null)
		{
			Util.USERAPI.getRemainingDaysOfPasswordExpiry(currentUser.getZUID());
			return Util.AUTHAPI.verifyPasswordInternal(currentUser.getZaid(),currentUser.getZUID(), password);
		}
		return  false;
	}
	
	
	public boolean authenticate(User user, String password, String serviceName, String ipAddress, String userAgent) throws IAMException
	{
		// When the passed user is the one bound to the thread, the password is checked as the
		// current user's. Otherwise the check goes through the email overload using the user's
		// primary email.
		if(user != null && IAMUtil.getCurrentUser() != null && IAMUtil.getCurrentUser().getZUID() == user.getZUID()) 
		{
			return Util.AUTHAPI.verifyCurrentUserPassword(password, serviceName);
		}
		else 
		{
			if(user != null)
			{
				// The email path applies the full checks: status, IP, app passwords and audits. A
				// null user falls through to false.
				return Util.AUTHAPI.authenticate(user.getPrimaryEmail(), password, serviceName, ipAddress, userAgent);
			}
		}
		return false;
	}
	
	
	@Override
	public Ticket validate(String ticket, String serviceName, String ipaddress) throws IAMException 
	{
		// Passes a null user agent.
		return validate(ticket, serviceName, ipaddress, null); 
	}
	
	@Override
	public Ticket validate(String ticket, String serviceName, String ipaddress, String userAgent) throws IAMException 
	{
		// Validates with no service domain, as a non-client user and with no account id.
		return validateInternal(ticket, serviceName, null, ipaddress, userAgent, false, null);
	}
	
	@Override
	public Ticket validate(String ticket, String serviceName, String domain, String ipaddress, String userAgent, boolean isClientUser, String zaid) throws IAMException
	{
		return validateInternal(ticket, serviceName, domain, ipaddress, userAgent, isClientUser, zaid);
	}


	
	/**
	 * Parses the ticket into an AuthHeader by its kind (API token pair, other token pair, or
	 * legacy ticket) and resolves the user. It then checks the user's state, account id, IP and
	 * service account, builds the role string and queues audits. Any exception becomes the cause.
	 * A non-null cause is thrown once as Z101; otherwise a Ticket is built from the user's data
	 * map.
	 */
	private Ticket validateInternal(String ticket, String serviceName, String serviceDomain, String ipaddress, String userAgent, boolean isClientUser, String zaid) throws IAMException 
	{
		String cause = null;
		String rolestr = null;
		User user = null;
		String apiTicket =  null;
		// Computed outside the try, because it is needed again after it to set the
		// VALIDATED_WITH_TOKEN_PAIR flag.
		boolean isTokenPair = AccountsUtil.isTokenPair(ticket);
		/* These stay -1 / null unless a validated token pair supplies them. */
		
		long createdTime = -1; 
		int idleTimeout = -1; 
		String modeOfSignIn = null; 
		String rawToken = null;
		
		try 
		{
			// Thrown inside the try, so the catch below turns it into the cause, and the method
			// rethrows it as Z101 with the error description.
			if(!Util.isValid(ticket))
			{
				throw new IAMException(IAMException.IAMErrorCode.Z101, "INVALID_TICKET");
			}
			
			boolean isTokenPairAPI = false;
			AuthHeader ah = null;
			
			if(isTokenPair)
			{
				LOGGER.log(Level.FINE,"@@@TOKENPAIRVALIDATION: servicename: {0}, ipaddress :{1}",new Object[]{serviceName,ipaddress});
				if(AccountsUtil.isTokenPairAPI(ticket)){
					 // API token pairs are parsed with the ZAID-aware helper and marked, so that
					 // later the matching validator is chosen.
					 ah = com.zoho.accounts.internal.util.Util.getInstanceForAPITokenWithZAID(ticket,serviceDomain,isClientUser);
					 isTokenPairAPI=true;
				}else {
					 ah = TokenPairManager.TokenPairAuthHeader.getInstance(ticket,serviceDomain,isClientUser);
				}
			}else{
				// Legacy tickets are parsed against the configured cookie domain.
				ah = AuthHeader.getInstance(ticket, (String) AccountsConfiguration.COOKIE_DOMAIN.getValue());
			}
			
			// The header is bound to the thread for the calls made during validation. The finally
			// block clears it on every exit path, including exceptions.
			AuthHeader.setCurrentAuthHeader(ah);
			Service service;
			if((service =Util.SERVICEAPI.getService(serviceName)) == null)
			{
				// With no service, user stays null and no user checks run. The set cause makes the
				// method throw.
				cause = "SERVICE_NOT_CONFIGURED";
			}
			else
			{
				if(isTokenPair)
				{
					// API token pairs and the other token pairs are checked by different
					// Authenticator methods. A null result leaves user null, which becomes
					// INVALID_TICKET below.
					TokenPairAuthToken token = isTokenPairAPI ? Authenticator.validateTokenPairAuthToken((TokenPairAuthHeader)ah) : Authenticator.validateTokenPairAndGetAuthToken((TokenPairAuthHeader)ah);
					if(token != null) {
						user = Util.USERAPI.getUser(IAMUtil.getLong(token.getParent().getZuid()));
						// Reads the all-domains token together with its token pair details
						// sub-resource. This supplies the sign-in mode and idle timeout; when
						// either is absent the defaults of null and -1 remain.
						UserAllDomainsToken _adt = Accounts.getUserAllDomainsTokenURI(user.getZaid(), user.getZUID(), token.getParent().getToken()).addSubResource(Accounts.RESOURCE.USERTOKENPAIRDETAILS.table()).GET();
						if(_adt != null)
						{
							modeOfSignIn = _adt.getSigninInfo();
							UserTokenPairDetails tpd = _adt.getUserTokenPairDetails();
							if(tpd != null)
							{
								idleTimeout = tpd.getIdleSessionTimeout();
							}
						}
						
						// rawToken is later handed to SignOutQueue, apiTicket goes into the ticket
						// map and createdTime goes into CREATED_TIME.
						rawToken = token.getParent().getToken();
						apiTicket = token.getAuthToken();
						createdTime = token.getCreatedTime();
					 }
				}
				else if(AccountsConfiguration.IAMTICKET_VALIDATE_ALLOWED_SERVICES.checkCommaSpearatedList(serviceName, true)){
				 // Legacy tickets are looked up only for services in the configured
				 // comma-separated list. For any other service user stays null, so the ticket is
				 // reported as INVALID_TICKET.
				 user = Util.USERAPI.getTicketUser(ticket);
				}
				
				// For client users the ticket's account must match the given zaid, compared
				// ignoring case. Example: zaid "ABC" matches a user whose zaid is "abc".
				// Non-client callers skip this check.
				if(user != null && !user.isClosed() && (!isClientUser || user.getZaid().equalsIgnoreCase(zaid)))
				{
					if(!user.isActive())
					{
						cause = "ACCOUNT_NOT_ACTIVE";
					}
					else if(!IAMUtil.isIPAllowed(user, ipaddress))
					{
						cause = "IP_NOT_ALLOWED";
					}
					else
					{
						// The user must have an enabled account for this specific service, not
						// just be active.
						UserAccount ua = Util.USERAPI.getAccount(user.getZUID(),service.getServiceId());
						if(!ua.isEnabled())
						{
							cause = "ACCOUNT_NOT_ACTIVE";
						}
						else
						{
							rolestr = Util.SERVICEAPI.getRoleNames(ua.getRoleIds());
							// Example: role names "Admin;Member" for an org admin become
							// "Admin;Member;OrgAdmin". With no roles the string starts as
							// ";OrgAdmin", and the leading separator is stripped to give
							// "OrgAdmin".
							rolestr = rolestr == null ?  "" : rolestr;
							if(user.isOrgAdmin())
							{
								rolestr = rolestr + ";OrgAdmin";
							}
							rolestr = rolestr.startsWith(";") ? rolestr.substring(1) : rolestr;
							long time = System.currentTimeMillis();
							// Only non-client validations are queued for sign-out and idle-timeout
							// tracking. The two audits differ in event type (1 or 12) and marker
							// ("V" or "CV").
							if(!isClientUser)
							{
								SignOutQueue.enq(user, ticket, rawToken, time, idleTimeout);
								UserAuditTaskRunnableUpdater.enQ(1, user.getZUID(),
									user.getLoginName(), time, "V", ipaddress, service.getHostNameWithPort(), service.getServiceId(),userAgent, ticket);
							}
							else
							{
								UserAuditTaskRunnableUpdater.enQ(12, user.getZUID(),
										user.getLoginName(), time, "CV", ipaddress, service.getHostNameWithPort(), service.getServiceId(),userAgent, ticket);
							}
							UserServiceAuditUpdater.enQueue(user.getZUID(),service.getServiceId(),time,ipaddress,isClientUser);
						}
					}
				}
				else
				{
					cause = "INVALID_TICKET";
				}
			}
		}
		catch(Exception e)
		{
			LOGGER.log(Level.FINE,"Exception: {0} user: {1}, servicename: {2}, ipaddress :{3}",new Object[]{e.getMessage(),user,serviceName,ipaddress});
			LOGGER.log(Level.WARNING, e.getMessage(), e);
			// The cause defaults to the encoded message. For an IAMException it is replaced by the
			// error description, so that text reaches the caller.
			cause = Util.encode(e.getMessage());
			if(e instanceof IAMException)
			{
				IAMException iex = (IAMException)e;
				cause = iex.getErrorDescription(); 
			}
		}
		finally
		{
				AuthHeader.setCurrentAuthHeader(null);
		}
		// The single failure exit: every cause, from a check or from an exception, is rethrown as
		// Z101.
		if(cause != null)
		{
			throw new IAMException(IAMException.IAMErrorCode.Z101, cause);
		}
		
		// The Ticket wraps the user's data map with validation keys added. For legacy tickets
		// CREATED_TIME and IDLE_SESSION_TIMEOUT stay at -1.
		Map map = user.getData();
		map.put("ROLES", rolestr);
		map.put("TICKET", ticket);
		if(isTokenPair) {
			map.put("VALIDATED_WITH_TOKEN_PAIR", true);
		}
		// API_SERVICE_TICKET and DOMAIN are present only when a token pair produced an API auth
		// token.
		if(Util.isValid(apiTicket))
		{
			map.put("API_SERVICE_TICKET", apiTicket);
			map.put("DOMAIN", IAMProxy.getAPITicketDomain());
		}
		
		map.put("VALIDATED_TIME", System.currentTimeMillis());
		map.put("CREATED_TIME", createdTime);
		map.put("IDLE_SESSION_TIMEOUT", idleTimeout);
		// MODE_OF_SIGNIN is added only when the all-domains token supplied one.
		if(Util.isValid(modeOfSignIn))
		{
			map.put("MODE_OF_SIGNIN", modeOfSignIn);
		}
		return new Ticket(map);
	}

	@Override
	public boolean isValidTicket(long ZUID, String ticket) throws IAMException 
	{
		// Checks the ticket against the ZUID with no service name.
		return isValidTicket(ZUID, ticket, null);
	}
	
	@Override
	public boolean isValidTicket(String ticket) throws IAMException
	{
		// Checks the ticket with no service name.
		return isValidTicket(ticket,null);
	}
	
	@Override
	public boolean isValidTicket(long ZUID, String ticket, String serviceName) throws IAMException 
	{ 
		// Both an invalid ticket and a ZUID of -1 give false without any lookup.
		if(Util.isValid(ticket) && ZUID != -1)
		{
			User u = Util.USERAPI.getTicketUser(ticket);
			// The ticket's user must be exactly the given ZUID, be active and have the service
			// account enabled. A mismatch gives false rather than an exception.
			if(u != null && u.getZUID() == ZUID && u.isActive() && Util.isAccountEnabled(ZUID, serviceName))
			{
				return true;
			}
		}
		return false;
	}
	
	public boolean isValidTicket(String ticket,String serviceName) throws IAMException
	{
		if(!Util.isValid(ticket))
		{
			return false;
		}
		User user = Util.USERAPI.getTicketUser(ticket);
		//The service check is skipped while it is disabled in the configuration
		if("true".equals(AccountsConfiguration.getConfiguration("disable.iam2ticket.service_validation", "true")))
		{
			return (user!=null && user.isActive());
		}
		return (user!=null && user.isActive() && Util.isAccountEnabled(user.getZUID(),serviceName));
	}
	
	
	/**
	 * Deletes the stored token by kind. An API token pair removes its token pair auth token. A
	 * cookie token pair removes its all-domains token and notifies presence. A legacy ticket is
	 * deleted under the current user's account, and only when a user is bound to the thread. Every
	 * path then clears the cache and idle timeout for the ticket.
	 */
	public void deleteTicket(String ticket) throws IAMException
	{
		// A null or blank ticket does nothing.
		if(ticket == null || ticket.trim().isEmpty())
		{
			return;
		}
		try
		{
			if(AccountsUtil.isTokenPair(ticket)){
			
				if(AccountsUtil.isTokenPairAPI(ticket)) {
					TokenPairAuthHeader header = com.zoho.accounts.internal.util.Util.getInstanceForAPITokenWithZAID(ticket,null,false);
					Accounts.getTokenPairAuthTokenURI(header.getZaid(), header.getZuid(), "_@DOUBLE_SLASH@", header.getAuthtoken()).DELETE();
				}else {
					TokenPairAuthHeader header = TokenPairManager.TokenPairAuthHeader.getInstance(ticket,null,false);
					// The all-domains token is deleted only when a digest can be derived from the
					// header.
					String digestAdt = com.zoho.accounts.internal.util.Util.getDigestADTFromTokenPair(header);
					if(digestAdt!=null)
					{
						Accounts.getUserAllDomainsTokenURI(header.getZaid(), header.getZuid(), digestAdt).DELETE();
					}
					try
					{
						// The presence notification is best effort. A failure is logged and does
						// not stop the cache and idle-timeout cleanup.
						PresenceDispatcher.enQ(IAMUtil.getLong(header.getZuid()), ticket, false, false);
					}
					catch (Exception e) {
						LOGGER.log(Level.WARNING, "Exception while notififying WMS logout in deleteTicket API for the ZUID "+header.getZuid(),e);
					}
				}
				
			}else if(IAMUtil.getCurrentUser() != null) {
				try
				{
					// If decryption throws or gives an invalid value, the ticket is used as given.
					String decryptedTicket = CryptoUtil.decrypt("iamsecret", ticket);
					ticket = Util.isValid(decryptedTicket) ? decryptedTicket : ticket;
				}
				catch(Exception e)
				{
					LOGGER.log(Level.INFO, "Exception while decrypting ticket in deleteTicket API", e);
				}
				// The deletion is scoped by the current user's zaid.
				RestProtoUtil.DELETE(Accounts.getUserAllDomainsTokenURI(IAMUtil.getCurrentUser().getZaid(),"_@DOUBLE_SLASH@", ticket));
			}
			// Legacy tickets may have been replaced by their decrypted form above, so the cache
			// and idle-timeout cleanup use that form.
			TicketManager.clearCache(ticket);
			SignOutQueue.removeIdleTimeOut(ticket);
		}
		catch(Exception ex)
		{
			if(ex instanceof IAMException)
            {
                // IAMExceptions pass through unchanged. Any other failure is wrapped as Z101.
                throw (IAMException)ex;
            }
            LOGGER.log(Level.FINE, ex.getMessage(), ex);
            throw new IAMException(IAMException.IAMErrorCode.Z101, ex);
		}
	}
	
	/**
	 * Returns -1 for an invalid ticket or when no user is found for it.
	 */
	public long getZUID(String ticket) throws IAMException 
	{
		long result = -1;
		if(Util.isValid(ticket))
		{
			User user = Util.USERAPI.getTicketUser(ticket);	
			result = (user != null) ? user.getZUID() : -1;
		}
		return result;
	}
	
	@Override
	public boolean isUserAllowed(long toZUID, String operationName) throws IAMException
	{
		// The user is looked up by ZUID and the org policy decides whether the operation is
		// allowed.
		User u = Util.USERAPI.getUser(toZUID);
		return IAMUtil.checkOrgPolicy(u, operationName);
	}
	
	@Override
	public boolean isUserAllowed(String toEmailId, String operationName) throws IAMException
	{
		// Same as the ZUID overload, but the user is looked up by email address.
		User u = Util.USERAPI.getUser(toEmailId);
		return IAMUtil.checkOrgPolicy(u, operationName);
	}
	
	@Override
	public String generateCAPTCHA() throws IAMException 
	{
		// Builds a captcha at difficulty level 5, stores it under the "system" account and returns
		// the instance string from the POST result.
		Captcha c = Captcha.newBuilder().setDifficultyLevel(5).build();
		try
	    {
			CaptchaURI curi  = Accounts.getCaptchaURI("system");
	        return  RestProtoUtil.POST(curi,c).getResourceInstance();
	    }
		catch(Exception ex)
	    {
	        if(ex instanceof IAMException)
	        {
	            throw (IAMException)ex;
	        }
	        throw new IAMException(IAMErrorCode.Z101, ex);
	    }
		
	}

	@Override
	public String getCaptcha(String digest) throws IAMException {
		Captcha c;
		// Example: with the default 300000 ms, a captcha created 400000 ms ago is deleted and null
		// is returned. One created 200000 ms ago returns its text.
		c=RestProtoUtil.GET(Accounts.getCaptchaURI("system",digest));
		// The expiry defaults to 300000 ms. An older captcha is deleted and treated as absent, so
		// null is returned, as for an unknown digest.
		if(c != null && ((System.currentTimeMillis() - c.getCreatedTime()) > IAMUtil.getInt(AccountsConfiguration.getConfiguration("captcha.digest.expiry.time", "300000"))))
		{
			deleteCAPTCHA(digest);
			c=null;
		}
		return (c != null) ? c.getCaptchaText() : null;
	}

	@Override
	public boolean verifyCAPTCHA(String digest, String captcha) throws IAMException {
	    try
	    {
	        boolean result = false;
	        if(Util.isValid(captcha))
	        {
	        	// The comparison is case-sensitive, and it is false when getCaptcha returns null
	        	// because the digest is expired or unknown.
	        	result = captcha.equals(getCaptcha(digest));
	            deleteCAPTCHA(digest);
	        }
	        return result;
	    }
	    catch(Exception ex)
	    {
	        if(ex instanceof IAMException)
	        {
	            throw (IAMException)ex;
	        }
	        throw new IAMException(IAMErrorCode.Z101, ex);
	    }
	}

	@Override
	public boolean deleteCAPTCHA(String digest) throws IAMException {
		try
	    {
	  		// Returns the result of the REST delete. Non-IAM failures are wrapped as Z101.
	  		return RestProtoUtil.DELETE(Accounts.getCaptchaURI("system",digest));
	    }
		catch(Exception ex)
	    {
	        if(ex instanceof IAMException)
	        {
	            throw (IAMException)ex;
	        }
	        throw new IAMException(IAMErrorCode.Z101, ex);
	    }
	}
	
	public Ticket validateISC(String iscTicket, long ZUID, String serviceName, String iscScope, String ipaddress) throws IAMException {
		// Defaults to an internal validation.
		return validateISC(iscTicket, ZUID, serviceName, iscScope, true, ipaddress);
	}
	
	public Ticket validateISC(String iscTicket, long ZUID, String serviceName, String iscScope, boolean internal,String ipaddress) throws IAMException 
	{
		// Defaults the user agent to null.
		return validateISC(iscTicket,ZUID,serviceName,iscScope,internal,ipaddress,null);
	}
	
	/**
	 * Runs the checks in order and the first failure sets the cause: ticket, service, ISC ticket
	 * user and closed state, active flag, ISC auth allowance, then for non-internal calls the IP
	 * when IP checks are enabled by configuration, and last the service account. Only IAMException
	 * is caught here; other exceptions propagate unchanged.
	 */
	@Override
	public Ticket validateISC(String iscTicket, long ZUID, String serviceName, String iscScope, boolean internal,String ipaddress,String userAgent) throws IAMException 
	{
		String cause = null;
		String rolestr = null;
		User user = null;
		Service service = null;
		try
		{
			if(!Util.isValid(iscTicket))
			{
				cause = "INVALID_TICKET";
			}
			else if((service = Util.SERVICEAPI.getService(serviceName)) == null)
			{
				cause = "SERVICE_NOT_CONFIGURED";
			}
			else if((user = Util.USERAPI.getISCTicketUser(iscTicket,ZUID,iscScope,service.getServiceId(),internal)) == null || user.isClosed())
			{
				cause = "INVALID_TICKET";
			}
			else if(!user.isActive())
			{
				cause = "ACCOUNT_NOT_ACTIVE";
			}
			else if(!Util.isISCAuthAllowedUser(user, internal))
			{
				cause = "ACCOUNT_REGISTRATION_NOT_CONFIRMED";
			}
			else if(!internal && AccountsConfiguration.ENABLE_AUTHTOKEN_IPCHECK.toBooleanValue() && !IAMUtil.isIPAllowed(user, ipaddress))
			{
				cause = "IP_NOT_ALLOWED";
			}
			else
			{
				UserAccount ua = Util.USERAPI.getAccount(user.getZUID(), service.getServiceId());
				if(!ua.isEnabled())
				{
					cause = "ACCOUNT_NOT_ACTIVE";
				}
				else
				{
					rolestr = Util.SERVICEAPI.getRoleNames(ua.getRoleIds());
					rolestr = rolestr == null ?  "" : rolestr;
					if(user.isOrgAdmin())
					{
						rolestr = rolestr + ";OrgAdmin";
					}
					rolestr = rolestr.startsWith(";") ? rolestr.substring(1) : rolestr;
					// Only non-internal validations queue the "IV" audit. The usage-time update
					// below is queued in both cases, and a failure there is only logged.
					if(!internal)
					{
						UserAuditTaskRunnableUpdater.enQ(1, user.getZUID(),
								user.getLoginName(), System.currentTimeMillis(), "IV", ipaddress, null, service.getServiceId(),userAgent, iscTicket);
					}
					try
					{
						long validatedTime = System.currentTimeMillis();
						UserAuditTaskRunnableUpdater.enQ(100,iscTicket,serviceName,iscScope,internal,ipaddress,validatedTime,userAgent);
					}
					catch (Exception e) 
					{	LOGGER.log(Level.WARNING, "@@@@ISCTICKET_USAGE_TIME_UPDATE: Error at updating the usage time ", e);}
				}
			}
		}
		catch(IAMException ex)
		{
			LOGGER.log(Level.WARNING,"User is {0}, iscScope is {1}, serviceName is {2}, ZUID is {3}, IP_ADDRESS is {4}",new Object[]{user,iscScope,serviceName,ZUID, ipaddress});
			LOGGER.log(Level.WARNING, null, ex);
			cause = Util.encode(ex.getMessage());
		}
		if(cause != null)
		{
			LOGGER.log(Level.WARNING,"CAUSE is {0}, iscScope is {1}, serviceName is {2}, ZUID is {3}, IP_ADDRESS is {4}",new Object[]{cause,iscScope,serviceName,ZUID, ipaddress});
			throw new IAMException(IAMException.IAMErrorCode.Z101, cause);
		}
		
		Map map = user.getData();
		map.put("ROLES", rolestr);
		map.put("TICKET", iscTicket);
		map.put("VALIDATED_TIME", System.currentTimeMillis());
		// Unconfirmed users get an absolute expiry: registered time plus (configured days + 1)
		// whole days. Example: the default 7 gives 8 days, which is 691200000 ms added to the
		// registered time.
		if(!user.isConfirmed()) {
			int ticketExpiryDays = IAMUtil.getInt(AccountsConfiguration.getConfiguration("ticket.expiry.days", "7")) + 1;
			long expiryTime = ticketExpiryDays*24*60*60*1000L;
			map.put("UNCONFIRMED_USER_EXPIRY_TIME", (user.getRegisteredTime()  + expiryTime));
		}
		return new Ticket(map);
		
	}
	public Ticket validateISC(String iscTicket, long ZUID, String serviceName, String ipaddress) throws IAMException 
	{
		// Uses the service name as the ISC scope and validates as internal.
		return validateISC(iscTicket,ZUID,serviceName,serviceName,true,ipaddress);
	}
	
	public boolean isValidISCTicket(String iscTicket, long ZUID, String iscScope) throws IAMException 
	{
		// Defaults to an internal check.
		return isValidISCTicket(iscTicket,ZUID,iscScope,true);
	}
	
	public boolean isValidISCTicket(String iscTicket, long ZUID, String iscScope, boolean internal) throws IAMException
	{
		// Passes -1 as the service id.
		return isValidISCTicket(iscTicket,ZUID,iscScope,-1,internal);
	}
	
	public boolean isValidISCTicket(String iscTicket, long ZUID, String iscScope, int serviceId, boolean internal) throws IAMException
	{
		// Internal checks need a real ZUID. Non-internal ones may pass -1, and a null scope always
		// gives false.
		if(Util.isValid(iscTicket) && (ZUID != -1 || !internal) && iscScope != null)
		{ 
			User iscTicketUser = Util.USERAPI.getISCTicketUser(iscTicket, ZUID, iscScope, serviceId,internal);
			if(iscTicketUser != null && Util.isISCAuthAllowedUser(iscTicketUser, internal))
			{
				return true;
			}
		}
		return false;
	}
	
	/**
	 * Resolves the user from the IAM ticket; an unknown ticket throws Z101 INVALID_TICKET. The ISC
	 * ticket is then generated under the user's zaid for the given scope and IP.
	 */
	public String generateISCTicket(String iamTicket,String iscScope, String ipAddress) throws IAMException 
	{
		LOGGER.log(Level.FINE,"The ipAddress {0}  ", new Object[]{ipAddress} );
		User user = null; 
		user = Util.USERAPI.getTicketUser(iamTicket);
		if(user == null)
		{
			throw new IAMException(IAMException.IAMErrorCode.Z101, "INVALID_TICKET");
		}
		return ProtoUtil.generateISCTicket(RestProtoUtil.getZAID(user), user.getZUID(), iscScope, true, ipAddress);
	}

	public void deleteISCTicket(String iscTicket,long zuid,String iscScope) throws IAMException
	{
		// Deletion is keyed by the ISC ticket alone.
		deleteISCTicket(iscTicket);
	}
	
	/**
	 * Returns whether the ticket's user is a member of the group behind groupEmail. A groupEmail
	 * that is not a group gives false. Ticket, email, service, user state and IP failures are
	 * thrown as Z101 with their cause.
	 */
	public boolean validate(String groupEmail, String memberTicket, String serviceName, String ipAddress, String userAgent) throws IAMException
	{
		String cause;
		try
		{
			if(!Util.isValid(memberTicket))
			{
				cause = "INVALID_TICKET";
			}
			else if(!IAMUtil.isValidEmailId(groupEmail))
			{
				cause = IAMException.IAMErrorCode.U104.getErrorCode();
			}
			else if(Util.SERVICEAPI.getService(serviceName) == null)
			{
				cause = "SERVICE_NOT_CONFIGURED";
			}
			else
			{
				User user;
				if((user = Util.USERAPI.getTicketUser(memberTicket)) == null || user.isClosed())
				{
					cause = "INVALID_TICKET";
				}
				else if(!user.isActive())
				{
					cause = "ACCOUNT_NOT_ACTIVE";
				}
				else
				{
					if(IAMUtil.isIPAllowed(user, ipAddress))
					{
						UserEmail ue;
						if((ue = Util.USERAPI.getEmail(groupEmail)) == null || !ue.isGroupEmail())
						{
							return false;
						}
						else
						{
							long ZGID = ue.getZUID();
							// The group id is the ZUID stored on the group email record.
							return Util.GROUPAPI.isGroupMember(ZGID, user.getZUID());
						}
					}
					else
					{
						cause = "IP_NOT_ALLOWED";
					}
				}
			}
		}
		catch(IAMException ex)
		{
			cause =  Util.encode(ex.getMessage());
		}
		if(cause != null)
		{
			throw new IAMException(IAMException.IAMErrorCode.Z101, cause);
		}
		return false;
	}
	
	
	@Override
	public boolean verifyPassword(String email,String password) throws IAMException
	{
		// Verifies without a service name.
		return verifyPassword(email, password, null);
	}
	
	@Override
	public boolean verifyPassword(String emailid, String password, String serviceName) throws IAMException 
	{
		// Resolves by email and goes through the User overload with empty IP and user agent. The
		// current user therefore gets the primary-password-only check, and anyone else gets the
		// full email path.
		User user =  Util.USERAPI.getUser(emailid);
		return authenticate(user, password, serviceName, "", "");
		
	}
	
	public String generateISCTicket(String iamTicket,String serviceName, String scopes,String remarks, String ipAddress) throws IAMException 
	{
		// Folds the service and scopes into one scope string. Example: service "crm" with scopes
		// "read" gives "crm/read".
		return generateISCTicket(iamTicket, new String[] {serviceName+"/"+scopes}, remarks, ipAddress);
	}
	
	public String generateISCTicket(String iamTicket,String[] scopes,String remarks, String ipAddress) throws IAMException 
	{
		LOGGER.log(Level.FINE,"The ipAddress {0}  ", new Object[]{ipAddress} );
		User user = null; 
		user = Util.USERAPI.getTicketUser(iamTicket);
		if(user == null)
		{
			throw new IAMException(IAMException.IAMErrorCode.Z101, "INVALID_TICKET");
		}
		long zuid = user.getZUID();
		// A negative ZUID returns null instead of generating a ticket.
		if (zuid < 0)
		{
			return null;
		}
		String iscTicketStr = ProtoUtil.generateISCTicket(RestProtoUtil.getZAID(user), zuid, scopes, remarks, true, ipAddress, null, null);
		LOGGER.log(Level.FINE,"Generated iscticket");
		return iscTicketStr;
	}
	
	public void deleteISCTicket (String iscTicket,long zuid,String iscScope,int serviceId) throws IAMException
	{
		
		// Deletion is keyed by the ISC ticket alone.
		deleteISCTicket(iscTicket);
	
	}
	
	public void deleteISCTicket (String iscTicket,long zuid,String iscScope,int serviceId,boolean internal) throws IAMException
	{
		// Deletion is keyed by the ISC ticket alone.
		deleteISCTicket(iscTicket);
	}
	
	@Override
	public void deleteISCTicket(String iscTicket) throws IAMException 
	{
		try
		{
			// An invalid ticket does nothing.
			if(Util.isValid(iscTicket))
			{
				RestProtoUtil.DELETE(AgentResource.getISCTicketURI("_@DOUBLE_SLASH@", "_@DOUBLE_SLASH@",iscTicket));
			}
		}
		catch(Exception ex)
		{
			if(ex instanceof IAMException)
            {
                throw (IAMException)ex;
            }
            // Any failure other than an IAMException is reported as INVALID_TICKET.
            throw new IAMException(IAMException.IAMErrorCode.Z101, "INVALID_TICKET");
		}
		
	}
	
	
	
	@Override
	public boolean deleteAllISCTicket(long ZUID, boolean internal) throws IAMException 
	{
		AgentResource.ISCTicketURI iscTicketURI = AgentResource.getISCTicketURI("_@DOUBLE_SLASH@",ZUID);
		iscTicketURI.getQueryString().setCriteria(new Criteria(AgentResource.RESOURCE.ISCTICKET.INTERNAL,(internal?1:0)));
		 //Tokens created from private IPs are kept
        if(!internal && !AccountsConfiguration.ENABLE_VIEW_INTERNAL_IP_AUTHTOKEN.toBooleanValue())
        {
            ISCTicket[] iscTickets = RestProtoUtil.GETS(iscTicketURI);
            // Example: three non-internal tickets, one from a private-range address, one from a
            // public address and one with no IP. The last two are deleted, because a missing IP
            // counts as not private, and the method returns true.
            if(iscTickets != null && iscTickets.length < 1000) 
            {
            	boolean isPrivateIpEntryToken = false;
                for(ISCTicket iscTicket :  iscTickets)
                {
                    isPrivateIpEntryToken = (iscTicket != null && Util.isValid(iscTicket.getIpAddress())) ? IAMUtil.isPrivateIP(iscTicket.getIpAddress()) : false;   
                    if(!isPrivateIpEntryToken)
                    {
                        RestProtoUtil.DELETE(AgentResource.getISCTicketURI("_@DOUBLE_SLASH@",ZUID,iscTicket.getIscTicket()));                        
                    }       
                
                }           
                return true;
            }
            else
            {
            	if(iscTickets != null){
            		LOGGER.log(Level.INFO, "IAM_API INFOOO - User is having more than 1000 authtoken going to delete. ZUID {0}, AuthToken count {1}", new Object[] {ZUID,iscTickets.length});
            	}
            }
        }
		// Reached for internal tickets, when internal-IP tokens are viewable, or for large or null
		// lists. Deletes every ticket matching the filter and returns the delete's result.
		return RestProtoUtil.DELETE(iscTicketURI);
	}
	
	@Override
	public void auditUserTicketValidate(String ticket, long zuid, String loginName, String serviceName, long auditedTime, String ipAddress, String userAgent)
	{
		// The audit is forwarded only when canAudit allows this ticket, service and IP.
		if(AgentAuditUpdater.canAudit(ticket,serviceName, ipAddress))
		{
			Util.auditAPI.auditUserTicketValidate(ticket, zuid, loginName, serviceName, auditedTime, ipAddress,userAgent);
		}		
	}
	
	@Override
	public void auditAuthTokenValidate(String ticket, long zuid, String loginName, String serviceName, long auditedTime, String ipAddress, String userAgent, String scope, boolean internal)
	{
		// Same guard as the ticket audit, with scope and the internal flag forwarded as well.
		if(AgentAuditUpdater.canAudit(ticket, serviceName, ipAddress))
		{
			Util.auditAPI.auditAuthTokenValidate(ticket, zuid, loginName, serviceName, auditedTime, ipAddress, userAgent, scope, internal);
		}
	}
	
	/**
	 * update the times the ISCTicket is used to obtain the authtoken
	 * @param iscTicket
	 * @param serviceName
	 * @param iscScope
	 * @param internal
	 * @param ipAddress
	 * @param accessedTime
	 * @param userAgent
	 */
	
	public void updateAuthISCTicketUsageTime(String iscTicket,String serviceName,String iscScope,boolean internal,String ipAddress, long accessedTime, String userAgent)
	{
		// Queued as event type 100. A failure is logged, not thrown, so callers are not affected.
		try
        {
            UserAuditTaskRunnableUpdater.enQ(100,iscTicket, serviceName, iscScope, internal, ipAddress,accessedTime, userAgent);
        }
        catch (Exception e) 
        {   LOGGER.log(Level.WARNING, "@@@@AGENT_ISCTICKET_USAGE_TIME_UPDATE: Error at updating the usage time ", e);}
	}

	@Override
	public String validateTokenPairTempTicket(String token,String serverName)
			throws IAMException {
		
		if(!Util.isValid(token)) {
			return null;
		}
		
		TokenPairAuthHeader header = com.zoho.accounts.internal.util.Util.getInstanceForAPITokenWithZAID(token,serverName,false);
		
		// Only tokens whose type is temporary and whose created domain equals serverName are
		// matched.
		Criteria c = new Criteria(Accounts.RESOURCE.TOKENPAIRAUTHTOKEN.CREATED_DOMAIN,serverName).and(Accounts.RESOURCE.TOKENPAIRAUTHTOKEN.TYPE,TokenPairAuthoTokenType.TEMPORARY.getIntValue());
		TokenPairAuthTokenURI tokenURI = Accounts.getTokenPairAuthTokenURI(header.getZaid(), header.getZuid(), "_@DOUBLE_SLASH@", token).getQueryString().setCriteria(c).build();
		TokenPairAuthToken t = RestProtoUtil.GET(tokenURI);
		if(t!=null && Util.isTokenPairTempTokenValid(t.getCreatedTime()))
		{
			// The temporary token is deleted before the new base-domain token is made, so each
			// temp token can be exchanged only once.
			RestProtoUtil.DELETE(tokenURI);
			UserBaseDomainToken domainToken = UserBaseDomainToken.newBuilder().setCreatedDomain(serverName).build();
			UserBaseDomainTokenURI uri = Accounts.getUserBaseDomainTokenURI(header.getZaid(),header.getZuid(),t.getParent().getToken());
			RestProtoUtil.POST(uri,domainToken);	
			
			// The raw base-domain token is read from the URI attribute after the POST.
			String rawBDTToken = (String) uri.getAttribute("_bdt");
			try
			{
				String encryptedADToken = CryptoUtil.encrypt("iamsecret",  t.getParent().getZuid()+"-"+ t.getParent().getToken());
				User user = Util.USERAPI.getUser(IAMUtil.getLong(header.getZuid()));
				// A missing user gives clientUser false in the last segment.
				boolean clientUser = user != null ? user.isClientPortalUser() : false;
				return (header.getZaid()+":"+header.getZuid()+":"+encryptedADToken+"#"+rawBDTToken+"#"+clientUser);
			}
			catch(Exception e)
			{
				LOGGER.log(Level.WARNING,"@@@TOKENPAIR: Exception at validating token pair temp ticket : ",e);
				return null;
			}
		}
		
		return null;
	}
	
	@Deprecated
	public String validateTokenPairTempTicket(String token,String serverName,String cookieTicket, String serviceName, String ipAddress)
			throws IAMException {
		
		if(!Util.isValid(token)) {
			return null;
		}
		
		TokenPairAuthHeader header = com.zoho.accounts.internal.util.Util.getInstanceForAPITokenWithZAID(token,serverName,false);
		
		Criteria c = new Criteria(Accounts.RESOURCE.TOKENPAIRAUTHTOKEN.CREATED_DOMAIN,serverName).and(Accounts.RESOURCE.TOKENPAIRAUTHTOKEN.TYPE,TokenPairAuthoTokenType.TEMPORARY.getIntValue());
		TokenPairAuthTokenURI tokenURI = Accounts.getTokenPairAuthTokenURI(header.getZaid(), header.getZuid(), "_@DOUBLE_SLASH@", token).getQueryString().setCriteria(c).build();
		TokenPairAuthToken t = RestProtoUtil.GET(tokenURI);
		if(t!=null && Util.isTokenPairTempTokenValid(t.getCreatedTime()))
		{
			RestProtoUtil.DELETE(tokenURI);
			
			User user = Util.USERAPI.getUser(IAMUtil.getLong(header.getZuid()));
			boolean clientUser = user != null ? user.isClientPortalUser() : false;
			if(Util.isValid(cookieTicket))
			{
				// Validated through Util.AUTHAPI with the token's zaid and the client-user flag,
				// so the account must match for client users.
				Ticket ct = Util.AUTHAPI.validate(cookieTicket, serviceName, serverName, ipAddress, null, clientUser, t.getParent().getZaid());
				// The ZUIDs are compared as strings.
				if(ct != null && t.getParent().getZuid().equals(String.valueOf(ct.getZUID())))
				{
					return cookieTicket;
				}
			}
			
			UserBaseDomainToken domainToken = UserBaseDomainToken.newBuilder().setCreatedDomain(serverName).build();
			UserBaseDomainTokenURI uri = Accounts.getUserBaseDomainTokenURI(header.getZaid(),header.getZuid(),t.getParent().getToken());
			RestProtoUtil.POST(uri,domainToken);	
			
			String rawBDTToken = (String) uri.getAttribute("_bdt");
			try
			{
				String encryptedADToken = CryptoUtil.encrypt("iamsecret",  t.getParent().getZuid()+"-"+ t.getParent().getToken());
				return (header.getZaid()+":"+header.getZuid()+":"+encryptedADToken+"#"+rawBDTToken+"#"+clientUser);
			}
			catch(Exception e)
			{
				LOGGER.log(Level.WARNING,"@@@TOKENPAIR: Exception at validating token pair temp ticket : ",e);
				return null;
			}
		}
		
		return null;
	}
	
	/**
	 * Maps a token-pair cookie to its stored "digestADT#digestBDT" form. The cookie is returned
	 * unchanged when it is not a token-pair cookie, when either digest cannot be derived, or when
	 * an exception occurs.
	 */
	public String getTokenPairDBValue(String cookieValue) {
	
		if(AccountsUtil.isTokenPairCookie(cookieValue)) 
		{	
			try
			{
			 TokenPairAuthHeader header = TokenPairManager.TokenPairAuthHeader.getInstance(cookieValue,null,false);
			 String digestAdt = com.zoho.accounts.internal.util.Util.getDigestADTFromTokenPair(header);
			 if(digestAdt == null)
			 {
				 return cookieValue;
			 }
			 
			 String digestBDT = com.zoho.accounts.internal.util.Util.getDigestBDTFromTokenPair(digestAdt, header.getBdtToken());
			 
			 if(digestBDT == null)
			 {
				 return cookieValue;
			 }
			 
			 return (digestAdt+"#"+digestBDT);
			}
			catch(Exception ex)
			{
				LOGGER.log(Level.WARNING,"@@@TOKENPAIR: Exception at getting token pair db value",ex);
			}
		}
		return cookieValue;
	}
	
	@Override
	public User validateClientToken(String clientToken,String serviceName,String domain, String ipaddress, String userAgent, String zaid) throws IAMException 
	{
		// The Ticket is returned as the User result. It is null when the client token does not
		// validate.
		Ticket t = Util.AUTHAPI.validateClientTokenAndGetTicket(clientToken,serviceName,domain, ipaddress, zaid);
		return t;
	}
	
	/**
	 * Checks the service, then the email and password through Util.AUTHAPI, then the IP. Each
	 * failure throws an IAMException whose message names the cause. The returned Ticket uses a
	 * SHA-512 hex digest of the email and password in place of a ticket, and carries the user's
	 * role names for the service.
	 */
	public Ticket validatePassword(String emailId, String password, String serviceName, String ipAddress, String userAgent) throws IAMException 
	{
		Service service;
		if((service =Util.SERVICEAPI.getService(serviceName)) == null)
		{
			throw new IAMException("SERVICE_NOT_CONFIGURED");
		}
		if(!Util.AUTHAPI.authenticate(emailId, password, serviceName, ipAddress, userAgent)) {
			throw new IAMException("INVALID_TICKET");
		}
		User user = Util.USERAPI.getUser(emailId);
		if(!IAMUtil.isIPAllowed(user, ipAddress))
		{
			throw new IAMException("IP_NOT_ALLOWED");
		}
		
		Map<String, Object> map = user.getData();
		String hash;
		try
		{
			// The digest is computed over the email and password together. A digest failure is
			// wrapped as Z101.
			hash = CodecUtil.sha512Hex(new String[]{emailId, password});
		}
		catch(Exception e)
		{
			LOGGER.log(Level.WARNING, "@@@@VALIDATEPASSWORD: Exception in digesting the email and pwd ",e);
			throw new IAMException(IAMException.IAMErrorCode.Z101, e);
		}
		map.put("TICKET", hash);
		String roleIds = ProtoUtil.getUserRoleIds(user, serviceName);
		String rolestr = Util.SERVICEAPI.getRoleNames(roleIds);
		map.put("ROLES", rolestr);
		UserServiceAuditUpdater.enQueue(user.getZUID(),service.getServiceId(),System.currentTimeMillis(),ipAddress);
		return new Ticket(map);
	}
	
	@Override
	public String getTokenPairAPIToken(String clientToken, String serviceName, String domain) throws IAMException
	{
		if(Util.isValid(clientToken))
		{
			Service service = IAMProxy.getInstance().getServiceAPI().getService(serviceName);
            if(service == null)
            {
                throw new IAMException(IAMErrorCode.S101);
            }
            if(AccountsUtil.isTokenPairAPI(clientToken))
            {
            	 TokenPairAuthHeader ah = com.zoho.accounts.internal.util.Util.getInstanceForAPITokenWithZAID(clientToken,domain,false);
            	 TokenPairAuthToken tpat = null;
            	 try
                 {	 
					tpat = Authenticator.validateTokenPairAuthToken(ah);
                 	if(tpat == null) 
                 	{
                 		return null;
                 	}
                 
                 	Criteria c = new Criteria(Accounts.RESOURCE.TOKENPAIRAUTHTOKEN.TYPE,TokenPairAuthoTokenType.API.getIntValue()).and(Accounts.RESOURCE.TOKENPAIRAUTHTOKEN.CREATED_DOMAIN,IAMProxy.getAPITicketDomain());
                 	// The lookup is narrowed to the API-type token created for the API ticket
                 	// domain under the validated token's parent.
                 	TokenPairAuthToken apiToken =Accounts.getTokenPairAuthTokenURI(ah.getZaid(), ah.getZuid(), tpat.getParent().getToken()).getQueryString().setCriteria(c).build().GET();
                 	if(apiToken == null)
                 	{
                 		return null;
                 	}
                 	return apiToken.getAuthToken();
                 }
                 catch(Exception ex)
			     {
	                 	LOGGER.log(Level.WARNING,"@@@@GetTokenPairAPIToken: Exception in validating client token ",ex);
	                 	if(ex instanceof IAMException)
			            {
	                 		throw (IAMException)ex;
			            }
			            throw new IAMException(IAMErrorCode.Z101, ex);
			     }
            }
		}
		
		return null;
	}
	
	@Override
	public Ticket validateClientTokenAndGetTicket(String clientToken, String serviceName, String domain, String ipAddress, String zaid) throws IAMException 
	{
		if(Util.isValid(clientToken))
		{
            Service service = IAMProxy.getInstance().getServiceAPI().getService(serviceName);
            if(service == null)
            {
                throw new IAMException(IAMErrorCode.S101);
            }
            
            boolean isTokenPair = AccountsUtil.isTokenPair(clientToken);
			boolean isClientPortal = Util.isValid(zaid);
			String zuid = null;
			String apiTicket = null;
			if(isTokenPair)
			{
				TokenPairAuthHeader ah = com.zoho.accounts.internal.util.Util.getInstanceForAPITokenWithZAID(clientToken,domain,isClientPortal);
                try
                {
                	TokenPairAuthToken token = Authenticator.validateTokenPairAuthToken(ah);
                	if(token != null)
                	{
                		zuid = token.getParent().getZuid();
                		
                		Criteria c = new Criteria(Accounts.RESOURCE.TOKENPAIRAUTHTOKEN.TYPE,TokenPairAuthoTokenType.API.getIntValue()).and(Accounts.RESOURCE.TOKENPAIRAUTHTOKEN.CREATED_DOMAIN,IAMProxy.getAPITicketDomain());
                    	TokenPairAuthToken apiToken =Accounts.getTokenPairAuthTokenURI(token.getParent().getZaid(), zuid, token.getParent().getToken()).getQueryString().setCriteria(c).build().GET();
                    
                    	if(apiToken != null)
                    	{
                    		apiTicket=apiToken.getAuthToken();
                    	}
                	}
                }
                catch (Exception ex) 
                {
					LOGGER.log(Level.WARNING,"@@@@GETTICKETUSINGCLIENTTICKET Exception {0}, Domain : {1} ServiceName : {2}",new Object[]{ex,domain,serviceName});
	                // Any failure while validating the token pair, IAMException included, is
	                // wrapped as Z101.
	                throw new IAMException(IAMErrorCode.Z101, ex);
				}
			}
			 // The domain must be allowed for the service, trusted by the user, or a client domain
			 // for the portal. These are checked in that order and the first true result stops the
			 // check.
			 if(zuid != null && Util.isValid(apiTicket) && (CSPersistenceAPIImpl.isClientAuthAllowedForServiceDomain(serviceName, domain) || IAMUtil.isUserTrustedDomain(IAMUtil.getLong(zuid), domain) || ClientPortalUtil.isClientDomain(isClientPortal, zaid, zuid, domain, false)))
	         {
				 	User user = Util.USERAPI.getUser(IAMUtil.getLong(zuid));
	                // Once the domain passes, user problems throw rather than return null: T101
	                // for a missing or closed user, U120 for an inactive user, T102 for a
	                // disallowed IP.
	                if(user == null || user.isClosed())
	                {
	                	throw new IAMException(IAMErrorCode.T101);
	                }
	                if(!user.isActive())
	                {
	                    throw new IAMException(IAMErrorCode.U120);
	                }
	                if(!IAMUtil.isIPAllowed(user, ipAddress))
	                {
	                    throw new IAMException(IAMErrorCode.T102);
	                }
	                else
	                {
	                	Map map = user.getData();
	            		map.put("TICKET", clientToken);
	            		map.put("API_SERVICE_TICKET", apiTicket);
	            		map.put("DOMAIN", IAMProxy.getAPITicketDomain());
	            		map.put("VALIDATED_WITH_TOKEN_PAIR", true);
	            		map.put("VALIDATED_TIME", System.currentTimeMillis());
	            		// Both VALIDATED_TIME and LAST_AUDITED_TIME are set to the current time.
	            		map.put("LAST_AUDITED_TIME", System.currentTimeMillis());
	            		return new Ticket(map);
	                }
	                
	         }
		}
		
		return null;
	}
	
	@Override
	public boolean verifyPasswordInternal(String zaid,long zuid,final String password) {
	    try
	    {
	    	String zuidStr = String.valueOf(zuid);
	        if(!AuthUtil.verifyPassword(zaid, zuidStr, password))
	        {
	            return false;
	        }
	   }
	   catch(Exception e)
	   {
	       LOGGER.log(Level.WARNING, null, e);
	       return false;
	   }
	    return true;
	}

	@Override
	public boolean verifyAppPasswordInternal(String zaid, long zuid, String password) throws IAMException
    {
		// Each stored app password is compared in turn and the first match returns true. A user
		// with no app passwords gets false.
		AppPassword[] ps = RestProtoUtil.GETS(Accounts.getAppPasswordURI(zaid, zuid));
        if(ps != null && ps.length >0)
        {
        	// All whitespace is removed before comparing. Example: "abcd efgh ijkl" is checked as
        	// "abcdefghijkl". A null password with stored app passwords would throw here.
        	password = password.replaceAll("\\s", "");
        	for(AppPassword p : ps)
        	{
        		if(CodecUtil.bCrypt(password, p.getPassword()))
        		{
        			return true;
        		}
        	}
        }
        return false;
    }
	
	public String validateReAuthTempToken(String tempToken,String serviceurl) throws IAMException
    {
		String token = null;
        if(tempToken != null)
        {
        	 AuthToken at = RestProtoUtil.GET(Accounts.getAuthTokenURI(IAMUtil.getCurrentUser().getZaid(), IAMUtil.getCurrentUser().getZUID(), tempToken)
     				.getQueryString().setCriteria(new Criteria(Accounts.RESOURCE.AUTHTOKEN.TOKEN_TYPE,TokenType.reauthtemp).and(new Criteria(Accounts.RESOURCE.AUTHTOKEN.IS_ONE_TIME_TOKEN,true)).and(new Criteria(Accounts.RESOURCE.AUTHTOKEN.SERVICE_DOMAIN,IAMUtil.getDomain(serviceurl)))).build());
            if(at != null)
            {
            	// The validity period is in seconds and falls back to the default temp-token
            	// validity. Example: 120 means the token is valid up to 120000 ms after creation.
            	boolean isValid = (System.currentTimeMillis() - at.getCreatedTime()) <= ((at.hasValidityPeriod()?at.getValidityPeriod():Long.valueOf(Util.getTempTokenValidity()).longValue()))*1000;
            	if(isValid) {
            		// The new token is not one-time. Its validity is the configured password-token
            		// validity times 1000, and it is bound to the same service domain.
            		AuthToken.Builder authToken = AuthToken.newBuilder().setTokenType(TokenType.reauth.dbValue()).setValidityPeriod(AccountsConfiguration.PASSWORD_TOKEN_VALIDITY.toIntValue() * 1000).setIsOneTimeToken(false).setServiceDomain(IAMUtil.getDomain(serviceurl));
            		token = RestProtoUtil.POST(Accounts.getAuthTokenURI(at.getParent().getZaid(), at.getParent().getZuid()), authToken.build()).getResourceInstance();
            	}
            	LOGGER.log(Level.FINE, "@@@@@Temp token gets invalidated or doesn''t have authtoken details. tokenid :: {0}, IsDetailsExists :: {1}, isValidTicket :: {2}", new Object[]{at.getTokenId(),at.hasAuthTokenDetails(),isValid});
            	RestProtoUtil.DELETE(Accounts.getAuthTokenURI(at.getParent().getZaid(), at.getParent().getZuid(),at.getToken()));
            }
        }
        return token;
    }
	
	@Override
	public AuthToken validateReAuthToken(String authToken) throws IAMException
	{
		if(authToken != null)
		{
			return RestProtoUtil.GET(Accounts.getAuthTokenURI(IAMUtil.getCurrentUser().getZaid(), IAMUtil.getCurrentUser().getZUID(), authToken)
					.getQueryString().setCriteria(new Criteria(Accounts.RESOURCE.AUTHTOKEN.TOKEN_TYPE,TokenType.reauth).and(new Criteria(Accounts.RESOURCE.AUTHTOKEN.IS_ONE_TIME_TOKEN,false))).addSubResource(Accounts.RESOURCE.AUTHTOKENDETAILS.table()).build());
		}
		return null;
	}
	
	public String validateOneTimeToken(String tempToken,String tokenType) throws IAMException
	{
		// Returns the ZUID of the token's owner, or null when the temp token does not validate for
		// the given type.
		AuthToken token = CSPersistenceAPIImpl.validateTempToken(tempToken, tokenType);
		if(token != null)
		{
			return token.getParent().getZuid();
		}
		return null;
	}
}

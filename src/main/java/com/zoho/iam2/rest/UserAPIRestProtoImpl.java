/*
 * Creates, reads, changes and removes users for the user API. Each call becomes reads and writes
 * of account and agent resources through RestProtoUtil and the Accounts, AgentResource,
 * AppResource and SystemResource URI builders, using proto builders or merged copies of stored
 * records. Most write methods follow the same order: load the User through Util.USERAPI, check its
 * status, run CSPersistenceAPIImpl.isAPIAllowedForCurrentUserRole, find the owning ZAID, then
 * write. Many internal lookups go back through Util.USERAPI rather than calling this object
 * directly, so they pass through whatever that instance is. After email, role, locale or
 * preference changes the class sends notifyLanguageChange and notifyUserTicketClear; failures of
 * those two are only logged at FINE. The class keeps no state besides its static logger, so each
 * call depends only on its arguments, the current request's user and the remote resources.
 */
package com.zoho.iam2.rest;
import static com.adventnet.iam.IAMException.IAMErrorCode.*;
import com.adventnet.iam.IAMException;
import com.adventnet.iam.IAMException.IAMErrorCode;
import com.adventnet.iam.IAMUtil;
import com.adventnet.iam.Org;
import com.adventnet.iam.OrgDomain;
import com.adventnet.iam.OrgPolicy;
import com.adventnet.iam.PartnerAccount;
import com.adventnet.iam.User;
import com.adventnet.iam.UserEmail;
import com.adventnet.iam.api.UserInternalAPI;
import com.adventnet.iam.internal.PartnerAccountUtil;
import com.adventnet.iam.internal.Util;
import com.adventnet.iam.servlet.Confirmation;
import com.adventnet.zoho.Cacheable;
import com.zoho.accounts.Accounts;
import com.zoho.accounts.AccountsConfiguration;
import com.zoho.accounts.AccountsConstants;
import com.zoho.accounts.AccountsProto;
import com.zoho.accounts.AgentResource;
import com.zoho.accounts.AgentResourceProto;
import com.zoho.accounts.SystemResource;
import com.zoho.accounts.SystemResourceProto;
import com.zoho.accounts.dcl.DCLUtil;
import com.zoho.accounts.internal.AccountsSetup;
import com.zoho.accounts.messaging.RedisMessageInterface;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;
import com.adventnet.iam.Address;
import com.adventnet.iam.Service;
import com.adventnet.iam.TicketManager;
import com.zoho.accounts.internal.OpenIDUtil;
import com.zoho.resource.Criteria;
import com.zoho.resource.ResourceException;
import java.util.ArrayList;
import java.util.List;
import javax.servlet.http.HttpServletRequest;
import com.adventnet.iam.UserPreference;
import com.zoho.accounts.AccountsUtil;
import com.zoho.resource.AuthHeader;
import java.text.SimpleDateFormat;
import com.adventnet.iam.IAMProxy;
import com.adventnet.iam.ServiceOrg;
import com.adventnet.iam.UserAccount;
import com.adventnet.iam.internal.MemCacheInternalUtil;
import com.adventnet.iam.internal.UserUpdateDispatcher;
import com.adventnet.iam.security.IPUtil;
import com.adventnet.zoho.BeanProxy;
import com.zoho.accounts.AppResource;
import com.zoho.accounts.AppResourceProto;
import com.zoho.accounts.PhotoUtil;
import com.zoho.accounts.internal.UserServiceAuditUpdater;
import com.zoho.accounts.internal.announcement.AnnouncementAuditQue;
import com.zoho.accounts.internal.util.AccountsInternalConst;
import com.zoho.accounts.internal.util.HandlerUtil;
import com.zoho.photo.servlet.SavePhoto;
import com.zoho.resource.util.ThreadLocalObjects;
import java.util.HashMap;
import com.adventnet.iam.Group;
import com.adventnet.iam.servlet.PasswordValidator;
import com.zoho.accounts.TokenPairManager;
import com.zoho.accounts.internal.oauth2.OAuth2Util;
import com.zoho.resource.URI;
import com.adventnet.iam.IPRange;
import com.adventnet.iam.UserSession;
import com.adventnet.iam.VO;
import com.zoho.accounts.Accounts.PasswordHistoryURI;
import com.zoho.accounts.Accounts.UserAllDomainsTokenURI;
import com.zoho.accounts.Accounts.UserAuthorizedIpURI;
import com.zoho.accounts.AccountsConstants.AuditOperation;
import com.zoho.accounts.AccountsProto.Account.User.PasswordHistory;
import com.zoho.accounts.AccountsProto.Account.User.TrustedDomain;
import com.zoho.accounts.AccountsProto.Account.User.UserAllDomainsToken;
import com.zoho.accounts.AccountsProto.Account.User.UserAuthorizedIp;
import com.zoho.accounts.AgentResource.UserTicketURI;
import com.zoho.accounts.AgentResourceProto.ZAID.ZUID.Email;
import com.zoho.accounts.AgentResourceProto.ZAID.ZUID.UserName;
import com.zoho.accounts.AgentResourceProto.ZAID.ZUID.UserTicket;
import com.zoho.accounts.TokenPairManager.TokenPairAuthHeader;
import com.zoho.accounts.internal.util.AccountsInternalConst.TokenPairAuthoTokenType;
import java.util.Map;
import java.util.Properties;
import com.adventnet.iam.ISCTicket;
import com.adventnet.iam.LoginRecord;
import com.adventnet.iam.PasswordPolicy;
import com.adventnet.zoho.SendMail;
import com.zoho.accounts.agent.AuthUtil;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Set;
import org.json.JSONException;
import com.adventnet.iam.OrgLocation;
import com.adventnet.iam.UserPhone;
import com.adventnet.iam.internal.PhoneUtil;
import com.adventnet.iam.servlet.MobileNoValidator;
import com.zoho.accounts.phone.SMS;
import com.zoho.resource.util.RESTConstants;
import java.util.Arrays;
import java.util.Iterator;
import com.adventnet.iam.VOMap;
import com.zoho.accounts.internal.util.CSUtil;
import java.net.URLEncoder;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Implements the user lookups of UserInternalAPI by reading account resources over the REST proto
 * layer and converting them with ProtoToZliteUtil. Most methods rethrow an IAMException unchanged
 * and wrap any other exception as Z101, so callers only ever see IAMException.
 * User API operations for resending confirmations, looking up names, managing
 * allowed IP ranges, trusted domains, sessions and password checks.
 * REST-backed implementation of the user API.
 */
public class UserAPIRestProtoImpl extends Cacheable implements UserInternalAPI{
	
	/**
	 * The only field; every call works from its arguments, the current user and the remote
	 * resources.
	 */
	private static final Logger LOGGER = Logger.getLogger(UserAPIRestProtoImpl.class.getName());

	/**
	 * Sets the user's status to 1 or 0 with a PUT that carries only that field. Groups and unknown
	 * ZUIDs raise U101, and callers that fail the role check raise ACL01. false means no ZAID was
	 * found for the ZUID, so nothing was written.
	 */
	@Override
	public boolean activateUser(long ZUID, boolean activate) throws IAMException {
		
		User user = Util.USERAPI.getUser(ZUID);
		if( user == null || user.isGroup() ) {
			throw new IAMException(U101);
		}
		if(!CSPersistenceAPIImpl.isAPIAllowedForCurrentUserRole(user, false, true)) {
			throw new IAMException(IAMErrorCode.ACL01);
		}
		// The ZAID names the account that owns the user and is part of every Accounts URI path, so
		// a null here means there is nowhere to write.
		String zaid = RestProtoUtil.getZAIDFromZUID(String.valueOf(ZUID));
		if(zaid != null) {
			RestProtoUtil.PUT(Accounts.getUserURI(zaid, Long.valueOf(ZUID)), AccountsProto.Account.User.newBuilder().setUserStatus(activate ? 1 : 0).build());
			// Deactivating also ends every session through closeAllSessions, which runs its own
			// role check for the current user; activating leaves existing sessions alone.
			if( !activate ) {
				closeAllSessions(ZUID);
			}
			return true;
		}
		return false;
	}
	
	/**
	 * Adds one email to an existing user. The steps are: validate, run checkEmailPolicy,
	 * lowercase, handle a blocked domain, reject duplicates, decide confirmation with
	 * computeEmailStatus, then POST. Any exception whose message contains "Duplicate" is reported
	 * as U106, other IAMExceptions pass through unchanged and anything else becomes Z101.
	 */
	@Override
	public boolean addEmail(UserEmail ue) throws IAMException {
		try {
			// A null UserEmail is reported as an invalid email (U104) rather than as a null
			// argument.
			if(ue == null)
			{
				throw new IAMException(U104);
			}
			String emailId = ue.getEmailId();
			long ZUID = ue.getZUID();
			boolean primary = ue.isPrimary();
			boolean confirmed = ue.isConfirmed();
			
			if (!IAMUtil.isValidEmailId(emailId) )
			{
				throw new IAMException(U104);
			}
			
			User user = Util.USERAPI.getUser(ZUID);
			if( user == null )
			{
				throw new IAMException( U101 );
			}
			// checkEmailPolicy either returns true or throws its own specific code, so the Z101
			// here applies only if it ever returns false.
			if(!checkEmailPolicy(user, primary)) {
				throw new IAMException(IAMException.IAMErrorCode.Z101);
			}
			
			// Lowercasing comes after validation and before the blocked-domain and duplicate
			// checks, so addresses that differ only in case are treated as the same address by
			// both checks.
			emailId = emailId.toLowerCase();
	
			// For a blocked email domain the only address accepted is the user's getZohoID() value
			// followed by that domain, and it is forced to confirmed. Any other address in such a
			// domain raises U112 and never reaches the duplicate check.
			if(IAMUtil.isEmailHavingBlockedEmailDomain(emailId))
			{
				//Only Zoho id is accepted
				String blockedEmailDomain = Util.getBlockedEmailDomain();
				if(emailId.equals(user.getZohoID() + blockedEmailDomain))
				{
					confirmed = true;
				}
				else
				{
					throw new IAMException( U112, blockedEmailDomain + " mail id cannot be added");
				}
			}			
			else if(Util.USERAPI.getEmail(emailId) != null)
			{
				// An address already owned by any user is rejected here; the blocked-domain branch
				// above skips this lookup.
				throw new IAMException(U106);
			}
			// computeEmailStatus can raise a false flag to true for org users whose email domain
			// is verified, but it returns an already-true flag unchanged.
			confirmed = computeEmailStatus(user, emailId, primary, confirmed);
			
			com.zoho.accounts.AccountsProto.Account.User.UserEmail uemail = com.zoho.accounts.AccountsProto.Account.User.UserEmail.newBuilder()
			.setEmailId(emailId).setIsPrimary(ue.isPrimary()).setIsVerified(confirmed).build();
	
			// The X_FWD_IAM2_API attribute is set on the URI before the POST; the same attribute
			// is set on the other email and profile writes in this class.
			Accounts.UserEmailURI euri=Accounts.getUserEmailURI(RestProtoUtil.getZAID(user) ,Long.valueOf(ue.getZUID()));
			euri.addAttribute("X_FWD_IAM2_API", "true");
			RestProtoUtil.POST(euri,uemail);
			
			// Only a new primary address triggers the cache notifications and notifyEmailChange.
			// The two notifications are logged at FINE if they fail and do not undo the POST.
			if (primary)
			{
				try{
					
					AccountsSetup.getInstance().notifyLanguageChange(String.valueOf(ZUID), "");
					RedisMessageInterface.notifyUserTicketClear(String.valueOf(ZUID));
					
				}catch(Exception ex) { LOGGER.log(Level.FINE, null, ex); }
				CSPersistenceAPIImpl.notifyEmailChange(emailId);
			}
			
			return true;
		}
		catch (Exception e) {
			// The message check runs before the type check, so even an IAMException whose message
			// contains "Duplicate" becomes U106.
			if(e.getMessage() != null && e.getMessage().indexOf("Duplicate") != -1) {
				throw new IAMException(U106);
			}
			else if(e instanceof IAMException) {
				throw (IAMException)e;
			}
			else {
				throw new IAMException(Z101,e);
			}
		}
	}
	
	/**
	 * Decides whether a new email can be stored as verified. Only an unconfirmed email of an org
	 * user can be raised. The raise needs either a caller who is an org admin of the same org, or
	 * no current user with a target who is an org admin and an email that is to be primary. In
	 * those cases the result is true exactly when the email's domain is a verified domain of the
	 * user's own org.
	 */
	private boolean computeEmailStatus(User user, String newEmailId, boolean primary, boolean confirmed)throws IAMException
	{
		if(!confirmed && (user != null && user.isOrgUser()))//adding email to org user and confirmed is false
		{
			User currentUser = IAMUtil.getCurrentUser();
			if((currentUser != null && currentUser.isOrgAdmin() && currentUser.getZOID() == user.getZOID()) || (currentUser == null && user.isOrgAdmin() && primary))//see if orgadmin or no api user and the email is going to be primary
			{
				// For an address of the form local@dom, idx points at '@', moves one past it, and
				// the substring is "dom". Without an '@' idx becomes 0 and the whole string is
				// looked up as a domain.
				int idx = newEmailId.indexOf('@');
				idx = idx == -1 ? 0 : idx+1;
				String emailDomain = newEmailId.substring(idx);
				OrgDomain domain = Util.ORGAPI.getOrgDomain(emailDomain);
				return (domain != null && domain.getZOID() == user.getZOID() && domain.isVerified());
			}
		}
		return confirmed;
	}

	/**
	 * Wraps the arguments in a UserEmail with -1 and a status computed from confirm and primary,
	 * then runs the full addEmail checks.
	 */
	@Override
	public boolean addEmail(long ZUID, String emailId, boolean confirm, boolean primary) throws IAMException {
		UserEmail ue = new UserEmail(emailId,ZUID,-1L,UserEmail.computeStatus(confirm, primary));
		return addEmail(ue);
	}
	
	/**
	 * Passes null as signupSource to the next overload; every addUser1 overload ends in the full
	 * version with expiry and isConfirmed.
	 */
	public String addUser1(String emailID, String loginName, String ZohoOrgName, long ZOID, String password, String fullName, String displayName, String countryCode,
			String languageCode, String timeZone, String remoteIP, String referrer, boolean isOneTimePassword,boolean isFromImportUser,boolean paramInactive) throws IAMException{
		return addUser1(emailID, loginName, ZohoOrgName, ZOID, password, fullName, displayName, countryCode, languageCode, timeZone, remoteIP, referrer,null,isOneTimePassword,isFromImportUser,paramInactive);
	}

	/**
	 * Passes null as passwordHashFunction.
	 */
	public String addUser1(String emailID, String loginName, String ZohoOrgName, long ZOID, String password, String fullName, String displayName, String countryCode, 
			String languageCode, String timeZone, String remoteIP, String referrer, String signupSource, boolean isOnetimePassword, boolean isFromImportUser, boolean paramInactive) throws IAMException {
		return addUser1(emailID, loginName, ZohoOrgName, ZOID, password, fullName, displayName, countryCode, languageCode, timeZone, remoteIP, referrer, signupSource, isOnetimePassword,null, isFromImportUser, paramInactive);
	}

	/**
	 * Adds expiry -1, so no expiry record is written, and isConfirmed false.
	 */
	public String addUser1(String emailID, String loginName, String ZohoOrgName, long ZOID, String password, String fullName,
			String displayName, String countryCode, String languageCode, String timeZone, String remoteIP,
			String referrer, String signupSource, boolean isOnetimePassword, String passwordHashFunction, boolean isFromImportUser, boolean paramInactive) throws IAMException {
		return addUser1(emailID, loginName, ZohoOrgName, ZOID, password, fullName,
				displayName, countryCode, languageCode, timeZone, remoteIP,
				referrer, signupSource, isOnetimePassword, passwordHashFunction, isFromImportUser, 
				paramInactive, -1, false);
	}

	/**
	 * Creates a user inside an existing org whose status is 1 and returns "SUCCESS:<zuid>:<zaid>",
	 * where zaid is always String.valueOf(ZOID). Checks run in this order: org, login name, domain
	 * ownership, email validity, login-name and email uniqueness, blocked domains, then the org's
	 * user limit. Only after all of them is the user proto built and POSTed to the org's user
	 * collection.
	 */
	public String addUser1(String emailID, String loginName, String ZohoOrgName, long ZOID, String password, String fullName,
			String displayName, String countryCode, String languageCode, String timeZone, String remoteIP,
			String referrer, String signupSource, boolean isOnetimePassword, String passwordHashFunction, boolean isFromImportUser, 
			boolean paramInactive, int expiry, boolean isConfirmed) throws IAMException {
		Org o=Util.ORGAPI.getOrg(ZOID);
		if(o == null)
		{
			throw new IAMException(O111);
		}
		if(o.getOrgStatus() != 1) {
			throw new IAMException(O123);
		}

		if(loginName != null && !IAMUtil.isValidUserName(loginName) ) {
			throw new IAMException(U103);
		}
		
		// Outside imports, an email's confirmation comes only from the domain check. It starts as
		// true and is cleared when the domain is not registered to this org or is unverified;
		// those cases throw O104 or ODM01 unless "exclude.adduser.domain.check" is "true". For
		// imports the caller's isConfirmed value is kept.
		if(!isFromImportUser && emailID != null) {
			boolean isDomainValidationExcluded = "true".equalsIgnoreCase(AccountsConfiguration.getConfiguration("exclude.adduser.domain.check", "false"));
			isConfirmed = true;
			// The domain is everything after the first '@'. Without one, indexOf gives -1, the
			// start index is 0 and the whole string is used.
			String domainNameFromEmail = emailID.substring( emailID.indexOf('@') + 1 );
			OrgDomain orgDomain = Util.ORGAPI.getOrgDomain(domainNameFromEmail);
			if(orgDomain == null ||  orgDomain.getZOID()!= ZOID) {
				if(!isDomainValidationExcluded) {
					throw new IAMException(O104, domainNameFromEmail + " is not registered");
				}
				isConfirmed=false;
			}
			// This also covers a domain that belongs to another org. With the exclusion on, both
			// checks only clear isConfirmed and the user is still created.
			if(orgDomain != null && !orgDomain.isVerified()) {
				if(!isDomainValidationExcluded) {
					throw new IAMException(ODM01, domainNameFromEmail + " is not verified");
				}
				isConfirmed = false;
			}
		}

		boolean isEmailNotNull = IAMUtil.isValid(emailID);
		// An empty or invalid email raises U104 here, so below this point emailID is always valid
		// and isEmailNotNull is true.
		if( !IAMUtil.isValid(emailID) || (isEmailNotNull && !IAMUtil.isValidEmailId(emailID))){//No i18n
            throw new IAMException(U104);
        }
		if(loginName != null && Util.USERAPI.isUserExist(loginName.toLowerCase()))
		{
			throw new IAMException(U105);
		}
		if(isEmailNotNull && Util.USERAPI.isEmailExist(emailID.toLowerCase()))
		{
			throw new IAMException(U106);
		}
		// Blocked domains are refused only for unconfirmed emails; a confirmed address on a
		// blocked domain passes.
		if(!isConfirmed && isEmailNotNull && (IAMUtil.isEmailHavingBlockedEmailDomain(emailID)||DCLUtil.isBlockedEmailDomain(emailID)) )
		{			
			throw new IAMException( U112, IAMUtil.getBlockedEmailDomainsPattern() + " mail id cannot be added");
		}
		OrgPolicy policy = Util.ORGAPI.getOrgPolicy(ZOID);

        // Counts the org's users with the status argument 1. The limit is hit when the count
        // reaches the maximum: a maximum of 50 with 50 counted raises O116.
        long count= Util.ORGAPI.getOrgUsersCount(ZOID, 1);

		if(policy.getMaxAllowedUsers() <= count)
		{
			throw new IAMException(O116);
		}

		// Without a full name the login name is used, or "" if that is null too. The display name
		// then defaults to that full name.
		fullName = computeFullName(loginName, fullName, emailID);
		displayName = displayName==null ? fullName : displayName;
		referrer = referrer == null ? "" : referrer;
		String zaid = null;
		String zuid = null;
		// Timezone and referrer are turned from null into "" because protobuf builders reject null
		// strings; a valid timezone is set again below.
		AccountsProto.Account.User.Builder b = com.zoho.accounts.AccountsProto.Account.User.newBuilder()
				.setDisplayName(displayName).setTimezone(timeZone == null ? "" : timeZone).setReferrer(referrer) ;
		RestProtoUtil.setName(b, fullName);
		// Status 7 is used for inactive imports, 6 for other imports and 1 otherwise.
		b = isFromImportUser && paramInactive ? b.setUserStatus(7) : ( isFromImportUser ? b.setUserStatus(6) : b.setUserStatus(1) );
		if (IAMUtil.isValid(countryCode))
		{
			// Country and language codes are stored lowercased; empty values are left out.
			b.setCountryCode(countryCode.toLowerCase());
		}
		if (IAMUtil.isValid(languageCode))
		{
			b.setLanguageCode(languageCode.toLowerCase());
		}
		if (IAMUtil.isValid(remoteIP))
		{
        	b.setRegistrationIpAddress(remoteIP);
		}
		if (IAMUtil.isValid(timeZone))
		{
            b.setTimezone(timeZone);
        }
		// A login name becomes a screen name flagged both as login name and with
		// setIsZohoEmailId(true).
		if(loginName != null)
		{
			com.zoho.accounts.AccountsProto.Account.User.ScreenName sn = com.zoho.accounts.AccountsProto.Account.User.ScreenName
			.newBuilder().setScreenName(loginName).setIsLoginName(true).setIsZohoEmailId(true).build();
			b.addScreenName(sn);
		}
		// Without a password no Password sub-message is sent; the one-time flag travels inside it.
		if(password != null) {
			AccountsProto.Account.User.Password userPass = AccountsProto.Account.User.Password.newBuilder().setPassword(password).setIsOneTimePassword(isOnetimePassword).build();
			b.setPassword(userPass);
		}
		if(isEmailNotNull)
		{
			com.zoho.accounts.AccountsProto.Account.User.UserEmail uMail = com.zoho.accounts.AccountsProto.Account.User.UserEmail.newBuilder()
					.setEmailId(emailID).setIsPrimary(true).setIsVerified(isConfirmed).build();
		    b.addUserEmail(uMail);
		}
		// New org members get role 0 here, while addUserAndOrg gives its creator role 2.
		b = b.setUserRole(0);
		zaid = String.valueOf(ZOID);
		Accounts.UserURI usrUri = Accounts.getUserURI(zaid);
		// The optional hash function name is passed as a URI attribute rather than inside the
		// proto, and blank names are ignored.
		if( passwordHashFunction != null && !passwordHashFunction.trim().equals("") ) {
			usrUri.addAttribute("password-hash-function", passwordHashFunction);
		}
		// The new ZUID is the resource instance returned by the POST.
		zuid = RestProtoUtil.POST(usrUri, b.build()).getResourceInstance();
		LOGGER.log(Level.INFO, "Sign up : Org User ZAID {0}, ZUID : {1}", new Object[]{zaid, zuid});
		// Days become an absolute time: 30 days adds 2,592,000,000 ms to now, stored as a
		// UserExpiry record for the new ZUID.
		if(expiry > 0) {
			SystemResourceProto.UserExpiry.Builder uxb = SystemResourceProto.UserExpiry.newBuilder();
			long expiryInMillis = System.currentTimeMillis() + TimeUnit.DAYS.toMillis(expiry);
			RestProtoUtil.POST(SystemResource.getUserExpiryURI(),uxb.setZuid(zuid).setExpiryTime(expiryInMillis).build());
		}
		LOGGER.log(Level.INFO, "Sign up : ZAID {0}, ZUID : {1}", new Object[]{zaid, zuid});
		// zaid was set from ZOID before the POST, so only a null resource instance can lead to
		// Z101 here.
		if(zaid == null || zuid == null) {
			throw new IAMException(Z101);
		}
        else {
            LOGGER.log(Level.FINE, "SUCCESS ZUID :: {0}, ZAID :: {1}", new Object[]{zuid, zaid});
            return "SUCCESS:"+zuid+":"+zaid;
        }
	    
	}
	/**
	 * Returns fullName when given, else loginName, else ""; emailID is not read.
	 */
	public String computeFullName(String loginName, String fullName, String emailID) {
	    if(fullName == null)
        {
            fullName = loginName != null ? loginName : "";//No i18n
        }
	    return fullName;
	}
	/**
	 * Sign up user
	 *
	 * <p>
	 * Creates a personal account for the given email id after verifying the HIP (CAPTCHA) input.
	 * @deprecated
	 * @param emailId Email id of the user to be created
	 * @param password Password in plain text.
	 * @param sendConfirmation Whether a confirmation mail is to be sent.
	 * @param ipAddress Origin IP address of the request. When this is not specified, confirmation mail will not be sent.
	 * @param userAgent User Agent of the request.
	 * @param hipDigest digest of the user's confirmation as picked from the hip token.
	 * @param hipImageText user's confirmation text input string.
	 * @return the response of the personal user creation
	 * @throws IAMException
	 * 	<ul>
	 * 		<li>{@link IAMErrorCode#U104} when email id is invalid</li>
	 * 		<li>{@link IAMErrorCode#HIP01} when the HIP input is missing or not verified</li>
	 * 	</ul>
	 **/
	@Override
	@Deprecated
	public String addUser(String emailId, String password, boolean sendConfirmation, String ipAddress, String userAgent, String hipDigest, String hipImageText) throws IAMException {

		// The HIP check comes first: a missing digest or text, or a failed CAPTCHA, gives HIP01
		// before the email is validated.
		if(!Util.isValid(hipDigest) || !Util.isValid(hipImageText) || (!Util.AUTHAPI.verifyCAPTCHA(hipDigest, hipImageText))) {
			throw new IAMException(HIP01);
		}

		if( emailId == null || !IAMUtil.isValidEmailId(emailId) )
		{
        	throw new IAMException(U104);
		}
		
		//add user
        String response = Util.addPersonalUser(emailId, null, password, null, null, null, null, null, ipAddress, null, userAgent);
        
        // The confirmation mail is sent only when requested and an IP is known, and only after the
        // user was created.
        if( sendConfirmation && ipAddress != null )
        {
        	//send confirmation
    		String language = Util.getDefaultLanguage();
    		// A null default language is replaced by what getSupportedLanguageCode returns for
    		// null; a non-null language is used as is.
    		language =  language == null ? Util.getSupportedLanguageCode(language) : language;
    		Confirmation.SEND(emailId, language, ipAddress);
        }
        return response;
	}

	/**
	 * Add users
	 *
	 * Creates a personal user in Zoho Accounts
	 * @deprecated
	 *
	 * @param emailId It represent Email Id of the user.
	 * @param loginName It represents user name.
	 * @param password It represents user password.
	 * @param fullName It represents Full Name of the user.
	 * @param displayName It represents Display of the user.
	 * @param countryCode It represents Country Cod of the user.
	 * @param languageCode It represents Language Code of the user.
	 * @param timeZone It represents Time Zone of the user.
	 * @param remoteIP It represents Remote IP of the user.
	 * @param referrer It represents Referrer of the user.
	 * @param userAgent It represents User Agent of the request.
	 *
	 * @return the response of the personal user creation
	 *
	 * @throws IAMException when the user cannot be created.
	 */
	@Override
	@Deprecated
	public String addUser(String emailId, String loginName, String password, String fullName, String displayName,
			String countryCode, String languageCode, String timeZone, String remoteIP, String referrer, String userAgent)  throws IAMException {		
		// Passes every argument straight to Util.addPersonalUser without checks of its own.
		return Util.addPersonalUser(emailId, loginName, password, fullName, displayName, countryCode, languageCode, timeZone, remoteIP, referrer, userAgent);
	}
	
	/**
	 * Add user with a new organization.
	 *
	 * Creates a user and organization in Zoho Accounts
	 *
	 * @param emailId It represents Email Id of the user.
	 * @param loginName It represents user name.
	 * @param ZohoOrgName It represents Organization Name.
	 * @param password It represents user password.
	 * @param fullName It represents Full Name of the user.
	 * @param displayName  It represents Display Name of the user.
	 * @param countryCode It represents Country Code of the user.
	 * @param languageCode It represents Language.
	 * @param timeZone It represents Time Zone.
	 * @param remoteIP It represents Remote IP of the user.
	 * @param referrer It represents Referrer of the user.
	 * @return Upon success, {@code String} in the format SUCCESS:zuid:zaid
	 * @throws IAMException
	 * 	<ul>
	 * 		<li><b>O102</b> if the organization name is invalid</li>
	 * 		<li><b>U103</b> if the “loginName” is invalid.</li>
	 * 		<li><b>U104</b> when Email id is not valid.</li>
	 * 		<li><b>U112</b> if it is one of the blocked email domains.</li>
	 * 		<li><b>U105</b> if the “loginName” is already registered.</li>
	 * 		<li><b>U106</b> if the “emailId” is already registered.</li>
	 * 		<li><b>O103</b> if the domain is already taken by other org.</li>
	 * 		<li><b>Z101</b> when any other unknown error happens.</li>
	 * 	</ul>
	 */
	@Override
	@Deprecated
	public String addUserAndOrg(String emailId, String loginName, String ZohoOrgName, String password, String fullName, String displayName,
			String countryCode, String languageCode, String timeZone, String remoteIP, String referrer)
	        throws IAMException {
		// Creates a new org account with its first user in a single POST. Every check runs before
		// anything is written. The org name must be non-empty, a valid domain name and not yet
		// taken by any org. The email and login name follow addUser1's rules, except that blocked
		// domains are always refused here.
		if (!IAMUtil.isValid(ZohoOrgName)) {
			throw new IAMException(O102);
		}
		if (loginName != null && !IAMUtil.isValidUserName(loginName)) {
			throw new IAMException(U103);
		}
		boolean isEmailNotNull = IAMUtil.isValid(emailId);
		if (!IAMUtil.isValid(emailId) || (isEmailNotNull && !IAMUtil.isValidEmailId(emailId))) {
			throw new IAMException(U104);
		}
		if (isEmailNotNull && (IAMUtil.isEmailHavingBlockedEmailDomain(emailId) || DCLUtil.isBlockedEmailDomain(emailId))) {
			throw new IAMException(U112, IAMUtil.getBlockedEmailDomainsPattern() + " mail id cannot be added");// No i18n
		}
		if (loginName != null && Util.USERAPI.isUserExist(loginName.toLowerCase())) {
			throw new IAMException(U105);
		}
		if (isEmailNotNull && Util.USERAPI.isEmailExist(emailId.toLowerCase())) {
			throw new IAMException(U106);
		}
		// The org name is also used as the org's domain, so it must pass the domain-name check and
		// must not already exist (O103).
		if(!IAMUtil.isValidDomainName(ZohoOrgName))
		{
			throw new IAMException(IAMErrorCode.O102);
		}

		if(Util.ORGAPI.isOrgDomainExist(ZohoOrgName.toLowerCase())) {
			throw new IAMException(IAMErrorCode.O103);
		}

		fullName = computeFullName(loginName, fullName, emailId);
		displayName = displayName==null ? fullName : displayName;
		referrer = referrer == null ? "" : referrer;
		String zaid = null;
		String zuid = null;
		// The creator gets role 2 and status 1 in the same builder.
		com.zoho.accounts.AccountsProto.Account.User.Builder b = com.zoho.accounts.AccountsProto.Account.User.newBuilder()
				.setDisplayName(displayName).setTimezone(timeZone == null ? "" : timeZone).setReferrer(referrer).setUserRole(2);
		RestProtoUtil.setName(b, fullName);

		b = b.setUserStatus(1);
		if (IAMUtil.isValid(countryCode)) {
			b.setCountryCode(countryCode.toLowerCase());
		}
		if (IAMUtil.isValid(languageCode)) {
			b.setLanguageCode(languageCode.toLowerCase());
		}
		if (IAMUtil.isValid(remoteIP)) {
			b.setRegistrationIpAddress(remoteIP);
		}
		if (IAMUtil.isValid(timeZone)) {
			b.setTimezone(timeZone);
		}
		if (loginName != null) {
			com.zoho.accounts.AccountsProto.Account.User.ScreenName sn = com.zoho.accounts.AccountsProto.Account.User.ScreenName.newBuilder().setScreenName(loginName).setIsLoginName(true).setIsZohoEmailId(true).build();
			b.addScreenName(sn);
		}
		if (password != null) {
			AccountsProto.Account.User.Password userPass = AccountsProto.Account.User.Password.newBuilder().setPassword(password).build();
			b.setPassword(userPass);
		}
		if (isEmailNotNull) {
			com.zoho.accounts.AccountsProto.Account.User.UserEmail uMail = com.zoho.accounts.AccountsProto.Account.User.UserEmail.newBuilder().setEmailId(emailId).setIsPrimary(true).build();
			b.addUserEmail(uMail);
		}
		// The account starts disabled, is typed ORG and carries the user as its only member.
		AccountsProto.Account.Builder accountB = com.zoho.accounts.AccountsProto.Account.newBuilder().setAccountName(ZohoOrgName).setDisplayName(ZohoOrgName).setIsEnabled(false).addUser(b.build())
		.setAccountType(AccountsConstants.AccountType.ORG.name());
		// When partner users may be added through the API, a referrer whose domain belongs to a
		// partner account makes that partner the parent of the new account.
		if(PartnerAccountUtil.canAddPartnerUserThroughAPI()) {
			String referrerDomain = Util.isValid(referrer)?IAMUtil.getDomain(referrer):null;
			if(Util.isValid(referrerDomain)){
				PartnerAccount partnerAccount = PartnerAccountUtil.getPartnerAccount(referrerDomain);
				if(partnerAccount != null) {
					accountB.setParentZaid(String.valueOf(partnerAccount.getPartnerID()));
				}
			}
		}
		// The org name is stored as the account's primary domain, already marked verified, with
		// the fixed verification code shown.
		com.zoho.accounts.AccountsProto.Account.Domain domain = AccountsProto.Account.Domain.newBuilder().setDomain(ZohoOrgName).setIsPrimary(1).setIsRegisteredByZoho(1).setIsVerified(true).setVerificationCode("__SN__").build();
		accountB.addDomain(domain);
		
		Accounts.AccountURI newAccUri = Accounts.getAccountURI();
		// The "send.mail" attribute is set on the account POST only when no password was given.
		if(!Util.isValid(password)){
			newAccUri.addAttribute("send.mail", "true");//No i18n
		}

		// The POST returns the new ZAID. The ZUID is looked up afterwards, first through the email
		// and otherwise as the ZUID record found under the new ZAID.
		zaid = RestProtoUtil.POST(newAccUri, accountB.build()).getResourceInstance();
		if(zaid != null){
			User user = Util.USERAPI.getUser(emailId);
			if(user!=null){
				zuid = String.valueOf(user.getZUID());
			}else{
				com.zoho.accounts.AgentResourceProto.ZAID.ZUID zUID = RestProtoUtil.GET(AgentResource.getZUIDURI(zaid));
				if(zUID != null){
					zuid = zUID.getZuid();
				}
			}
			LOGGER.log(Level.INFO, "Sign up : User object {0}, ZUID : {1}", new Object[]{user, zuid});
		}
		LOGGER.log(Level.INFO, "Sign up : ZAID {0}, ZUID : {1}", new Object[]{zaid, zuid});
		if(zaid == null || zuid == null) {
			throw new IAMException(Z101);
		} else {
			LOGGER.log(Level.FINE, "SUCCESS ZUID :: {0}, ZAID :: {1}", new Object[]{zuid, zaid});
			return "SUCCESS:" + zuid + ":" + zaid;
		}
	}

	/**
	 * Defaults isOneTimePassword to false; the next overload defaults expiryDays to -1.
	 */
	@Override
	public String addUserToOrg(long ZOID, String emailId, String password, boolean isConfirmed) throws IAMException {
		return addUserToOrg(ZOID, emailId, password, isConfirmed, false);
	}
	
	public String addUserToOrg(long ZOID, String emailId, String password, boolean isConfirmed, boolean isOneTimePassword) throws IAMException {
		return addUserToOrg(ZOID, emailId, password, isConfirmed, isOneTimePassword, -1);
	}



        /**
         * Adds the user to a given Org.
         *
         * @param ZOID org id
         * @param emailId Primary emailId of the user
         * @param password Password to be set for the user
         * @param isConfirmed is the emailId to be marked as confirmed
         * @param isOneTimePassword is the password a onetime password
         * @param expiryDays Number of days the password is valid for
         * @throws IAMException
         */
        public String addUserToOrg(long ZOID, String emailId, String password, boolean isConfirmed, boolean isOneTimePassword, int expiryDays) throws IAMException {
                    // Creates a user in an org using the org contact's country, language and
                    // timezone and the current request context. The referrer is the domain of the
                    // current service's web URL, or of the IAM URL when there is no service. The
                    // IP comes from the current request; a private IP or no request gives "". A
                    // confirmation mail is sent when the caller did not mark the address confirmed
                    // and creation succeeded.
                    String referrer, ipAddress;
            if(emailId == null || !IAMUtil.isValidEmailId(emailId)) {
                throw new IAMException(IAMException.IAMErrorCode.U104);
            }
            Service currentService = Util.getCurrentService();
            referrer = (currentService!=null) ? IAMUtil.getDomain(currentService.getWebUrl()) : IAMUtil.getDomain(Util.getIAMURL());
            HttpServletRequest currentRequest = IAMUtil.getCurrentRequest();
            ipAddress = (currentRequest != null) ? IAMUtil.getRemoteUserIPAddress(currentRequest) : null;
			ipAddress = (ipAddress != null && !IAMUtil.isPrivateIP(ipAddress))? ipAddress : ""; // No i18n
			Org o = Util.ORGAPI.getOrg(ZOID);
			if(o == null) {
				throw new IAMException(IAMException.IAMErrorCode.O111);
			}
			if( o.getOrgStatus() != 1 ) {
				throw new IAMException(IAMException.IAMErrorCode.O123);
			}
	                // The org contact's user supplies the locale defaults; the check below depends
	                // on the "SUCCESS:" prefix that addUser1 returns.
	                User u = Util.USERAPI.getUser(o.getOrgContact());
        	        String response = addUser1(emailId, null, null, ZOID, password, null, null, u.getCountry(), u.getLanguage(), u.getTimezone(), ipAddress, referrer, null, isOneTimePassword, null, false, false, expiryDays, isConfirmed);
                	if(!isConfirmed && response != null && response.startsWith("SUCCESS:")){
	                	// The confirmation uses the request IP when known and otherwise the
	                	// contact's IP_ADDRESS property.
	                	String ipAddressU = Util.isValid(ipAddress) ? ipAddress : u.getProperty("IP_ADDRESS", null);
        	        	Confirmation.SEND(emailId, null, ipAddressU);
                	}
	                return response;
    	    }

        /**
         * Adds the user and assigns him to the organisation.
         *
         * @param emailId Primary email ID.
         * @param screenName Screen Name.
         * @param ZOID ZOID of the Organisation.
         * @param password Optional. Sets the password if not null.
         * @param fullName Optional. Full name of the user.
         * @param displayName Optional. Display name of the user.
         * @param country Optional. Country.
         * @param language Optional. Language.
         * @param timezone Optional. Time Zone.
         * @param ipAddress IP Address from which the request is made.
         * @param referrer Optional.  Referrer in case the user is referred.
         * @return response of the add operation, starting with SUCCESS: on success
         * @throws IAMException
         */
        @Override
        public String addUserToOrg(String emailId, String screenName, long ZOID, String password, String fullName, String displayName, String country, String language, String timezone, String ipAddress, String referrer) throws IAMException {
    		// Same as addUser1 with no org name, no signup source and all three flags false.
    		return addUser1(emailId, screenName, null, ZOID, password, fullName, displayName, country, language, timezone, ipAddress, referrer, false, false, false);
    	}
        /**
         * Adds the user and assigns him to the organisation.
         *
         * @param emailId Primary email ID.
         * @param screenName Screen Name.
         * @param ZOID ZOID of the Organisation.
         * @param password Optional. Sets the password if not null.
         * @param fullName Optional. Full name of the user.
         * @param displayName Optional. Display name of the user.
         * @param country Optional. Country.
         * @param language Optional. Language.
         * @param timezone Optional. Time Zone.
         * @param ipAddress IP Address from which the request is made.
         * @param referrer Optional.  Referrer in case the user is referred.
         * @param userAgent Client from which the user is registered.
         * @return response of the add operation, starting with SUCCESS: on success
         * @throws IAMException
         */
        @Override
        public String addUserToOrg(String emailId, String screenName, long ZOID, String password, String fullName, String displayName, String country, String language, String timezone, String ipAddress, String referrer, String userAgent) throws IAMException{
    		// userAgent is passed into addUser1's signupSource slot.
    		return addUser1(emailId, screenName, null, ZOID, password, fullName, displayName, country, language, timezone, ipAddress, referrer, userAgent, false, false, false);
    	}

        /**
         * Adds the user and associates him to the org
         *
         * @param emailId Primary emailId
         * @param screenName Screen name
         * @param ZOID OrgID
         * @param password Password
         * @param fullName Full name of the user
         * @param displayName Display name of the user
         * @param country Country of the user
         * @param language Language of the user
         * @param timezone Timezone of the user
         * @param ipAddress IpAddress from which the register was initated
         * @param referrer Referrer for user
         * @param isOnetimePassword is the password a onetime password
         * @return response of the add operation, starting with SUCCESS: on success
         * @throws IAMException
         */
        @Override
        public String addUserToOrg(String emailId, String screenName, long ZOID, String password,String fullName, String displayName, String country, String language, String timezone,String ipAddress, String referrer, boolean isOnetimePassword) throws IAMException{
                	// Adds a null hash function and continues with the next overload.
                	return addUserToOrg(emailId, screenName, ZOID, password,fullName, displayName, country, language, timezone,ipAddress, referrer, isOnetimePassword, null);
    	}

        /**
         * Adds the user and associates him to the org
         *
         * @param emailId Primary emailId
         * @param screenName Screen name
         * @param ZOID OrgID
         * @param password Password
         * @param fullName Full name of the user
         * @param displayName Display name of the user
         * @param country Country of the user
         * @param language Language of the user
         * @param timezone Timezone of the user
         * @param ipAddress IpAddress from which the register was initated
         * @param referrer Referrer for user
         * @param isOnetimePassword is the password a onetime password
         * @param passwordHashFunction hashFunction used for password
         * @return response of the add operation, starting with SUCCESS: on success
         * @throws IAMException
         */
        public String addUserToOrg(String emailId, String screenName, long ZOID, String password,String fullName, String displayName, String country, String language, String timezone,String ipAddress, String referrer, boolean isOnetimePassword, String passwordHashFunction) throws IAMException{
        			// Goes to addUser1 as a non-import, so the domain rules decide confirmation.
        			return addUser1(emailId, screenName, null, ZOID, password, fullName, displayName, country, language, timezone, ipAddress, referrer, null, isOnetimePassword, passwordHashFunction, false, false);
        		}

        /**
         * Adds the user and associates him to the org without a screen name
         *
         * @param emailId Primary emailId
         * @param ZOID OrgID
         * @param password Password
         * @param fullName Full name of the user
         * @param displayName Display name of the user
         * @param country Country of the user
         * @param language Language of the user
         * @param timezone Timezone of the user
         * @param ipAddress IpAddress from which the register was initated
         * @param referrer Referrer for user
         * @param isOnetimePassword is the password a onetime password
         * @return response of the add operation, starting with SUCCESS: on success
         * @throws IAMException
         */
        public String addUserToOrg(String emailId, long ZOID, String password,String fullName, String displayName, String country, String language, String timezone,String ipAddress, String referrer, boolean isOnetimePassword) throws IAMException{
                	// Same as above without a screen name or hash function.
                	return addUser1(emailId, null, null, ZOID, password,fullName, displayName, country, language, timezone, ipAddress, referrer, isOnetimePassword, false, false);
    	 }

	/**
         * Associates a new screenname to the corresponding ZUID.
         *
         * @param screenName Screen name of the user.
         * @param ZUID ZUID of the user
         * @return true if user screen name added successfully, false otherwise
         * @throws IAMException IAMException
         */
    @Override
    public boolean addUserName(String screenName, long ZUID) throws IAMException {
        // Lowercases the name and requires that nobody uses it yet. With ZUID -1 the name is
        // posted to the agent user-name resource with "-1" for both path parts and no user is
        // loaded. Otherwise it is added as a screen name only when the user lacks a ZohoID or a
        // login name, and it takes whichever of those roles is missing. false means the user
        // already had both and nothing was written.
        if(!IAMUtil.isValidUserName(screenName) ) {
            throw new IAMException(IAMException.IAMErrorCode.U103);
        }
        screenName = screenName.toLowerCase();
        if(Util.USERAPI.isUserExist(screenName)) {
            throw new IAMException(IAMException.IAMErrorCode.U105);
        }

        if(ZUID == -1) {
            AgentResource.UserNameURI unameuri = AgentResource.getUserNameURI("-1", "-1");
            AgentResourceProto.ZAID.ZUID.UserName.Builder uname = AgentResourceProto.ZAID.ZUID.UserName.newBuilder().setUserName(screenName);
	    RestProtoUtil.POST(unameuri, uname.build());
            return true;
        }

        User user = Util.USERAPI.getUser(ZUID);
        if(user == null) {
            // An unknown ZUID raises U103 here, not U101 as in most other methods.
            throw new IAMException(IAMException.IAMErrorCode.U103);
        }
        if(!user.isActive()) {
        	throw new IAMException(IAMException.IAMErrorCode.U120);
        }
        if(!CSPersistenceAPIImpl.isAPIAllowedForCurrentUserRole(user, true, true)) {
            throw new IAMException(IAMException.IAMErrorCode.ACL01);
        }
        String zaid = user.getZaid();
        Accounts.ScreenNameURI snameuri = Accounts.getScreenNameURI(zaid, ZUID);
        AccountsProto.Account.User.ScreenName.Builder snameBuilder = AccountsProto.Account.User.ScreenName.newBuilder();
        snameBuilder = snameBuilder.setScreenName(screenName);
        boolean add = false;
        // the user has no Zoho email id yet, so this name becomes it
        if(user.getZohoID() == null) {
            add = true;
            snameBuilder = snameBuilder.setIsZohoEmailId(true);

        }
        // Both flags can be set on the same screen name when the user has neither.
        if(!user.isLoginNameExists()) {
            add = true;
            snameBuilder = snameBuilder.setIsLoginName(true);
        }
        if(add) {
            RestProtoUtil.POST(snameuri, snameBuilder.build());
            return add;
        }
        return false;


    }



    /**
     * Associates a new screenname to the corresponding userID
     * @param ZUID
     * @param screenName
     * @return true if user screen name added successfully
     * 		   false otherwise
     */
    public boolean addScreenName(long ZUID, String screenName) throws IAMException {
        // Adds a lowercased screen name that is not a login name, for an active user who passes
        // the role check. A null or invalid name raises U103.
        if(screenName!=null && IAMUtil.isValidScreenName(screenName)){
            User user = Util.USERAPI.getUser(ZUID);
            if(user == null) {
                throw new IAMException(IAMException.IAMErrorCode.U101);
            }
            if(!user.isActive()) {
            	throw new IAMException(IAMException.IAMErrorCode.U120);
            }
            if(!CSPersistenceAPIImpl.isAPIAllowedForCurrentUserRole(user, true, true)) {
                throw new IAMException(IAMException.IAMErrorCode.ACL01);
            }
            AccountsProto.Account.User.ScreenName.Builder snameBuilder = AccountsProto.Account.User.ScreenName.newBuilder();
            snameBuilder.setScreenName(screenName.toLowerCase()).setIsLoginName(false);
            String zaid = user.getZaid();
            Accounts.ScreenNameURI snameuri = Accounts.getScreenNameURI(zaid, ZUID);
            RestProtoUtil.POST(snameuri, snameBuilder.build());
            return true;
        }else{
            throw new IAMException(IAMException.IAMErrorCode.U103);
        }
    }

    /**
     * Returns only the screen names that are not login names. The result is null when the ZAID is
     * unknown or GETS returns null.
     */
    public List<String> getScreenNames(long ZUID) throws IAMException{
        String zaid = RestProtoUtil.getZAIDFromZUID(String.valueOf(ZUID));
    	if(zaid == null){
    		return null;
    	}
    	Accounts.ScreenNameURI snameuri = Accounts.getScreenNameURI(zaid, ZUID);
        snameuri.setQueryString(snameuri.getQueryString().setCriteria(new Criteria(Accounts.RESOURCE.SCREENNAME.IS_LOGIN_NAME, false)));
    	AccountsProto.Account.User.ScreenName[] ss =RestProtoUtil.GETS(snameuri);
    	if(ss==null){
    		return null;
    	}
    	List<String> l = new ArrayList<String>(ss.length);
    	for(AccountsProto.Account.User.ScreenName s:ss){
    		l.add(s.getScreenName());
    	}
    	return l;

    }

    /**
     * Writes one property with POSTonPUT on a URI that contains the property name. Unknown or
     * inactive users return false.
     */
    @Override
    public boolean addUserProperty(long ZUID, String propertyName, String propertyValue) throws IAMException {
        User user = Util.USERAPI.getUser(ZUID);
        if(user == null){
            return false;
        }else if(user.isActive()){
            AccountsProto.Account.User.Properties p = AccountsProto.Account.User.Properties.newBuilder().setPropName(propertyName).setPropValue(propertyValue).build();
            Accounts.PropertiesURI propuri = Accounts.getPropertiesURI(user.getZaid(), ZUID, propertyName);
            RestProtoUtil.POSTonPUT(propuri, p);
        } else {
            return false;
        }
        return true;
    }

    /**
     * Defaults userCheckNeeded to true; the next overload defaults skipClosedUserCheck to false.
     */
    public boolean assignUserToOrg(long ZUID, long ZOID, int userRole) throws IAMException {
    	return assignUserToOrg(ZUID, ZOID, userRole, true);
    }

    /**
     * Assigns a user to an organization.
     *
     * @param ZUID Zoho user id.
     * @param ZOID Org id.
     * @param userRole Role of the user.
     * @param userCheckNeeded To find out whether the user satisfies all the mandatory checks
     *   required to move to Organisation domain.
     * @return Status of the assignment
     * @throws IAMException the iAM exception
     */
    @Override
    public boolean assignUserToOrg(long ZUID, long ZOID, int userRole, boolean userCheckNeeded) throws IAMException{
        return assignUserToOrg(ZUID, ZOID, userRole, userCheckNeeded, false);
    }

    /**
     * Assigns a user to an organization.
     *
     * @param ZUID Zoho user id.
     * @param ZOID Org id.
     * @param userRole Role of the user.
     * @param userCheckNeeded To find out whether the user satisfies all the mandatory checks
     *   required to move to Organisation domain.
     * @param skipClosedUserCheck To skip the check whether the user's current status is closed.
     * @return Status of the assignment
     * @throws IAMException the iAM exception
     */
    @Override
    public boolean assignUserToOrg(long ZUID, long ZOID, int userRole, boolean userCheckNeeded, boolean skipClosedUserCheck) throws IAMException {
    		// Has two paths. If the user already belongs to account ZOID, only the role is
    		// updated. Otherwise the user is moved. First the checks run: not already an org user,
    		// not closed, the org below its user limit, and optionally an email on a verified
    		// domain. Then the full user is read, deleted from the old account and recreated under
    		// ZOID with the new role, both in migration mode, and its open ids are re-added.
    		// Success on either path sends the cache notifications.
    		if(ZOID == -1L){
    			throw new IAMException(IAMException.IAMErrorCode.O111);
    		}
            if(ZUID== -1L){
                throw new IAMException(IAMException.IAMErrorCode.U101);
            }
            Org org= Util.ORGAPI.getOrg(ZOID);
            if(org == null) {
            	throw new IAMException(IAMException.IAMErrorCode.O101);
            }
            if(org.getOrgStatus() != 1){
              	throw new IAMException(IAMException.IAMErrorCode.O123);
            }
            String zuid = String.valueOf(ZUID);
            AccountsProto.Account.User userProto  = RestProtoUtil.getUserByZUID(zuid);
	        // Statuses 5 and 2 block the move unless skipClosedUserCheck is set; even with the
	        // skip, a missing user still fails just below with U101.
	        if(!skipClosedUserCheck && (userProto == null || userProto.getUserStatus() == 5 || userProto.getUserStatus() == 2)){
	    	    LOGGER.log(Level.WARNING,"user with "+ZUID+" is inactive API UserAPI.assignUserToOrg");
            	    throw new IAMException(IAMException.IAMErrorCode.U120);
	        }
            if(userProto == null) {
                throw new IAMException(IAMException.IAMErrorCode.U101);
            }
            String zaid = userProto.getParent().getZaid();
            boolean result = false;
            // The user's current account id is compared with ZOID as a long to choose between the
            // two paths.
            if(IAMUtil.getLong(zaid) == ZOID){
            	RestProtoUtil.PUT(Accounts.getUserURI(zaid, zuid), AccountsProto.Account.User.newBuilder().setUserRole(userRole).build());
                result = true;
            }else{
                User assignUser = Util.USERAPI.getUser(ZUID);
                if(assignUser == null) {
                	throw new IAMException(IAMException.IAMErrorCode.U101);
                }
                if(assignUser.isOrgUser()) {
                	throw new IAMException(IAMException.IAMErrorCode.O113);
                }
                if(!skipClosedUserCheck && assignUser.isClosed()) {
		    		throw new IAMException(IAMException.IAMErrorCode.U127);
                }
                OrgPolicy policy = Util.ORGAPI.getOrgPolicy(ZOID);
                long count = Util.ORGAPI.getOrgUsersCount(ZOID, 1);
                if( policy.getMaxAllowedUsers() <= count ) {
                	throw new IAMException(IAMException.IAMErrorCode.O116);
                }
                // Looks for any confirmed email entry (isEmailId) of the form local@domain whose
                // domain is a verified domain of ZOID; the first match ends the loop.
                if(userCheckNeeded) {
                    boolean isDomainConfirmed = false;
                    List<UserEmail> emails = assignUser.getEmails();
                    for(UserEmail e:emails) {
                        if(!e.isEmailId() || !e.isConfirmed()) {
                            continue;
                        }
                        // Splitting on '@' must give exactly two parts, so an entry with more than
                        // one '@' is skipped.
                        String[] splitedMail = e.getEmailId().split("@");
                        if(splitedMail.length != 2) {
                            continue;
                        }
                        String domain= splitedMail[1];
                        OrgDomain dom = Util.ORGAPI.getOrgDomain(domain);
                        if(dom != null && dom.getZOID() == ZOID && dom.isVerified()) {
                            isDomainConfirmed = true;
                            break;
                        }
                    }
                    // Without a matching domain, the move goes ahead only if
                    // "assignuser.domaincheck.enabled" is not "true" or the caller has one of the
                    // two listed IAM roles; otherwise U126.
                    if(!isDomainConfirmed  && "true".equals(AccountsConfiguration.getConfiguration("assignuser.domaincheck.enabled","true"))) {  // No i18n
                        User currentUser = IAMUtil.getCurrentUser();
                        String[] roles = {"IAMAdmininistrator","IAMSupportAdmin" }; // No i18n
                        if(!Util.isUserinIAMRole(currentUser, roles)) {
                            throw new IAMException(IAMException.IAMErrorCode.U126);
                        }
                    }
                }

                AccountsProto.Account.User user = ProtoToZliteUtil.toUserWithAllSubResources(Accounts.getUserURI(zaid, zuid));
                if(user != null) {
	                    // Open ids are read from the old account's default auth domain before the
	                    // delete, so addOpenIdInMigrationMode can write them under the new account
	                    // afterwards. A read failure aborts with Z101 before anything is deleted.
	                    AccountsProto.Account.AuthDomain.OpenId[] sysopenIDS = null;
	                    try {
	                        sysopenIDS = Accounts.getOpenIdURI(zaid,AccountsConstants.DEFAULT_AUTH_DOMAIN_NAME).getQueryString().setCriteria(new Criteria(Accounts.RESOURCE.OPENID.ZUID, zuid)).build().GETS();
                	    } catch (ResourceException e1) {
                        	LOGGER.log(Level.FINE, "Exception while adding openid data ", e1);
                        	throw new IAMException(IAMException.IAMErrorCode.Z101, e1);
	                    }
        	            String newZaid = String.valueOf(ZOID);
                	    // The new proto is the old user merged whole with only the role replaced,
                	    // so profile data and sub-resources carry over to the new account.
                	    AccountsProto.Account.User.Builder builder = AccountsProto.Account.User.newBuilder().mergeFrom(user).setUserRole(userRole);
	                    // The delete and the create both carry the USER_MIGRATION_MODE header, and
	                    // the delete runs first.
	                    RestProtoUtil.DELETE(Accounts.getUserURI(zaid, zuid).addHeader(AccountsConstants.Header.USER_MIGRATION_MODE.getValue(), "true")); // No i18n
        	    	    RestProtoUtil.POST(Accounts.getUserURI(newZaid).addHeader(AccountsConstants.Header.USER_MIGRATION_MODE.getValue(), "true"), builder.build());// No i18n
                    	OpenIDUtil.addOpenIdInMigrationMode(newZaid, zuid, sysopenIDS);
	                    TicketManager.clearCurrentUserCache();
        	            result = true;
                }
            }
            // Notifications are sent only after a successful assignment, and their failures are
            // logged at FINE.
            if(result) {
			    try {
			    	AccountsSetup.getInstance().notifyLanguageChange(String.valueOf(ZUID), "");
			    	RedisMessageInterface.notifyUserTicketClear(String.valueOf(ZUID));
			    }
			    catch(Exception ex) {
			    	LOGGER.log(Level.FINE,null,ex);
			    }
            }
            return result;
    }

    /**
     * Return the account status is changed.
     *
     * @param ZUID Zoho user id.
     * @param serviceId Service id
     * @param status new status of the user
     * @return Status of the account status changed
     * @throws IAMException the iAM exception
     */
    @Override
    public boolean changeAccountStatus(long ZUID,int serviceId,int status) throws IAMException{
        // Sets the user's active flag for one service. Statuses 5 and 2 return false. The role
        // check is skipped when the current service has the name tested below; otherwise one of
        // the four listed roles or the usual rule applies. An existing UserServiceDetails row is
        // updated with the status; without one, createAccount(ZUID, serviceId, status) is called,
        // which queues the creation unless status is 0.
        String zuidStr= String.valueOf(ZUID);
        AccountsProto.Account.User userProto  = RestProtoUtil.getUserByZUID(zuidStr);
        if(userProto == null || userProto.getUserStatus() == 5 || userProto.getUserStatus() == 2){
            return false;
        }
    	String[] roles = { "IAMAdmininistrator", "IAMOperator", "SupportAdmin", "IAMSupportAdmin" };		 // No I18N
		User user = Util.USERAPI.getUser(ZUID);
		boolean isAclExcluded = false;
		Service service = Util.getCurrentService();
		if(service != null && service.getServiceName().equals("VirtualOffice")) {  // No I18N
			isAclExcluded = true;
		}
		if(!isAclExcluded && !CSPersistenceAPIImpl.isAPIAllowedForCurrentUserRole(IAMUtil.getCurrentUser(), user, false, true, roles)) {
			throw new IAMException(IAMException.IAMErrorCode.ACL01);
		}
		String zaid = user.getZaid();
        AccountsProto.Account.User.UserServiceDetails usd = RestProtoUtil.getAccounts(zaid, ZUID, serviceId);
		if( usd != null){
	        Accounts.UserServiceDetailsURI usduri = Accounts.getUserServiceDetailsURI(zaid, zuidStr, serviceId);
	        RestProtoUtil.PUT(usduri, AccountsProto.Account.User.UserServiceDetails.newBuilder().setIsActive(status).build());
		} else {
 		        createAccount(ZUID, serviceId, status);
               }
	    try {
	    	AccountsSetup.getInstance().notifyLanguageChange(zuidStr, "");
	    	RedisMessageInterface.notifyUserTicketClear(zuidStr);
	    }
	    catch(Exception ex) {
	    	LOGGER.log(Level.FINE,null,ex);
	    }
        return true;
    }

    /**
     * Changes a user's home address and office address.
     * @param ZUID
     * @param homeAddress
     * @param officeAddress
     * @return Status of change Address.
     * @throws IAMException
     */
    public boolean changeAddress(long ZUID, Address homeAddress,Address officeAddress) throws IAMException{

        // Unknown or inactive users return false before anything is written. The home address is
        // stored as type 2 and the office address as type 1. Only non-null fields are copied, and
        // each address is written with POSTonPUT on the URI for its type.
        User user = Util.USERAPI.getUser(ZUID);
        if(user == null || !user.isActive()) {
            return false;
        }
        String zaid = user.getZaid();
        if(homeAddress!=null){
            Accounts.AddressURI addruri = Accounts.getAddressURI(zaid, ZUID,2);
            AccountsProto.Account.User.Address.Builder addrBuilder = AccountsProto.Account.User.Address.newBuilder();
            addrBuilder.setAddressType(2);
            if(homeAddress.getPoBox() != null){
                addrBuilder.setPostBox(homeAddress.getPoBox());
            }
            if(homeAddress.getStreetAddr() != null){
                addrBuilder.setStreetAddress(homeAddress.getStreetAddr());
            }
            if(homeAddress.getState() != null){
                addrBuilder.setState(homeAddress.getState());
            }
            if(homeAddress.getCity() != null){
                addrBuilder.setCity(homeAddress.getCity());
            }
            if(homeAddress.getCountry() != null){
                addrBuilder.setCountry(homeAddress.getCountry());
            }
            if(homeAddress.getPostalCode() != null){
                addrBuilder.setPostalCode(homeAddress.getPostalCode());
            }
            if(homeAddress.getPhone() != null){
                addrBuilder.setPhone(homeAddress.getPhone());
            }
            if(homeAddress.getMobile() != null){
                addrBuilder.setMobile(homeAddress.getMobile());
            }
            if(homeAddress.getFax() != null){
                addrBuilder.setFax(homeAddress.getFax());
            }
            if(homeAddress.getBlogUrl() != null){
                addrBuilder.setBlogUrl(homeAddress.getBlogUrl());
            }
            if(homeAddress.getDeliciousUrl() != null){
                addrBuilder.setDeliciousUrl(homeAddress.getDeliciousUrl());
            }
            if(homeAddress.getLinkedinUrl() != null){
                addrBuilder.setLinkedinUrl(homeAddress.getLinkedinUrl());
            }
            if(homeAddress.getFlickrUrl() != null){
                addrBuilder.setFlickrUrl(homeAddress.getFlickrUrl());
            }
            if(homeAddress.getAmazonUrl() != null){
                addrBuilder.setAmazonUrl(homeAddress.getAmazonUrl());
            }
            if(homeAddress.getWebsiteUrl() != null){
                addrBuilder.setWebsiteUrl(homeAddress.getWebsiteUrl());
            }
            if(homeAddress.getCompanyName() != null){
                addrBuilder.setCompanyName(homeAddress.getCompanyName());
            }
            if(homeAddress.getLanguage() != null){
                addrBuilder.setLanguage(homeAddress.getLanguage());
            }
            if(homeAddress.getTimezone() != null){
                addrBuilder.setTimezone(homeAddress.getTimezone());
            }
            if(homeAddress.getJobTitle() != null){
                addrBuilder.setJobTitle(homeAddress.getJobTitle());
            }
            RestProtoUtil.POSTonPUT(addruri, addrBuilder.build());
        }
        if(officeAddress!=null){
            // When both addresses print the same toString, only the home one is written and the
            // method returns early.
            if(homeAddress != null && homeAddress.toString().equals(officeAddress.toString())) {
                return true;
            }
            Accounts.AddressURI addruri = Accounts.getAddressURI(zaid, ZUID,1);
            AccountsProto.Account.User.Address.Builder addrBuilder = AccountsProto.Account.User.Address.newBuilder();
            addrBuilder.setAddressType(1);
            if(officeAddress.getPoBox() != null){
                addrBuilder.setPostBox(officeAddress.getPoBox());
            }
            if(officeAddress.getStreetAddr() != null){
                addrBuilder.setStreetAddress(officeAddress.getStreetAddr());
            }
            if(officeAddress.getState() != null){
                addrBuilder.setState(officeAddress.getState());
            }
            if(officeAddress.getCity() != null){
                addrBuilder.setCity(officeAddress.getCity());
            }
            if(officeAddress.getCountry() != null){
                addrBuilder.setCountry(officeAddress.getCountry());
            }
            if(officeAddress.getPostalCode() != null){
                addrBuilder.setPostalCode(officeAddress.getPostalCode());
            }
            if(officeAddress.getPhone() != null){
                addrBuilder.setPhone(officeAddress.getPhone());
            }
            if(officeAddress.getMobile() != null){
                addrBuilder.setMobile(officeAddress.getMobile());
            }
            if(officeAddress.getFax() != null){
                addrBuilder.setFax(officeAddress.getFax());
            }
            if(officeAddress.getBlogUrl() != null){
                addrBuilder.setBlogUrl(officeAddress.getBlogUrl());
            }
            if(officeAddress.getDeliciousUrl() != null){
                addrBuilder.setDeliciousUrl(officeAddress.getDeliciousUrl());
            }
            if(officeAddress.getLinkedinUrl() != null){
                addrBuilder.setLinkedinUrl(officeAddress.getLinkedinUrl());
            }
            if(officeAddress.getFlickrUrl() != null){
                addrBuilder.setFlickrUrl(officeAddress.getFlickrUrl());
            }
            if(officeAddress.getAmazonUrl() != null){
                addrBuilder.setAmazonUrl(officeAddress.getAmazonUrl());
            }
            if(officeAddress.getWebsiteUrl() != null){
                addrBuilder.setWebsiteUrl(officeAddress.getWebsiteUrl());
            }
            if(officeAddress.getCompanyName() != null){
                addrBuilder.setCompanyName(officeAddress.getCompanyName());
            }
            if(officeAddress.getLanguage() != null){
                addrBuilder.setLanguage(officeAddress.getLanguage());
            }
            if(officeAddress.getTimezone() != null){
                addrBuilder.setTimezone(officeAddress.getTimezone());
            }
            if(officeAddress.getJobTitle() != null){
                addrBuilder.setJobTitle(officeAddress.getJobTitle());
            }
            RestProtoUtil.POSTonPUT(addruri, addrBuilder.build());
        }
        return true;

    }



    /**
     * Works only for active org users who pass the role check. A location name first removes the
     * user's custom location link. The user is then linked to the org location whose perma link
     * matches, or, when no such location exists, the name is stored on the type-1 work address. A
     * non-null address is written as type 2 with only its non-empty fields. Returns true if either
     * part was written.
     */
    public boolean changeOrgUserAddress(long ZUID, Address address, String orgLocationName) throws IAMException {
        String zuidStr = String.valueOf(ZUID);
        boolean ret = false;
        User user = Util.USERAPI.getUser(ZUID);
        if(user != null && user.isActive() && user.isOrgUser()) {
            if (!CSPersistenceAPIImpl.isAPIAllowedForCurrentUserRole(user, true, true)) {
                throw new IAMException(IAMException.IAMErrorCode.ACL01);
            }
            String zaid = user.getZaid();
            if (Util.isValid(orgLocationName)) {
                // Set the Location for user
                int workAddrType = 1;
                // Deleting the custom location with user
                RestProtoUtil.DELETE(Accounts.getUserLocationURI(zaid, zuidStr));
                // Change the user location according to organization setting
                String orgLocationNameAPl = AccountsUtil.computeAutoPermaLink(orgLocationName);
                // computeAutoPermaLink turns the name into the key used both in the location URI
                // and in the user's location link.
                AccountsProto.Account.Location location = RestProtoUtil.GET(Accounts.getLocationURI(zaid, orgLocationNameAPl));
                if (location != null) {
                    AccountsProto.Account.User.UserLocation ul = AccountsProto.Account.User.UserLocation.newBuilder()
                            .setZuid(zuidStr)
                            .setLocationNameApl(orgLocationNameAPl)
                            .build();
                    RestProtoUtil.POST(Accounts.getUserLocationURI(zaid, zuidStr), ul);
                } else {
                    AccountsProto.Account.User.Address workAddr = AccountsProto.Account.User.Address.newBuilder()
                            .setAddressType(workAddrType)
                            .setLocationName(orgLocationName)
                            .build();
                    RestProtoUtil.POSTonPUT(Accounts.getAddressURI(zaid, zuidStr, workAddrType), workAddr);
                }
                ret = true;
            }
            if (address != null) {
                int addrType = 2;
                AccountsProto.Account.User.Address.Builder addrBuilder = AccountsProto.Account.User.Address.newBuilder()
                                                                            .setAddressType(addrType);
                if(IAMUtil.isValid(address.getPoBox())){
                    addrBuilder.setPostBox(address.getPoBox());
                }
                if(IAMUtil.isValid(address.getStreetAddr())){
                    addrBuilder.setStreetAddress(address.getStreetAddr());
                }
                if(IAMUtil.isValid(address.getState())){
                    addrBuilder.setState(address.getState());
                }
                if(IAMUtil.isValid(address.getCity())){
                    addrBuilder.setCity(address.getCity());
                }
                if(IAMUtil.isValid(address.getCountry())){
                    addrBuilder.setCountry(address.getCountry());
                }
                if(IAMUtil.isValid(address.getPostalCode())){
                    addrBuilder.setPostalCode(address.getPostalCode());
                }
                if(IAMUtil.isValid(address.getPhone())){
                    addrBuilder.setPhone(address.getPhone());
                }
                if(IAMUtil.isValid(address.getMobile())){
                    addrBuilder.setMobile(address.getMobile());
                }
                if(IAMUtil.isValid(address.getFax())){
                    addrBuilder.setFax(address.getFax());
                }
                if(IAMUtil.isValid(address.getBlogUrl())){
                    addrBuilder.setBlogUrl(address.getBlogUrl());
                }
                if(IAMUtil.isValid(address.getDeliciousUrl())){
                    addrBuilder.setDeliciousUrl(address.getDeliciousUrl());
                }
                if(IAMUtil.isValid(address.getLinkedinUrl())){
                    addrBuilder.setLinkedinUrl(address.getLinkedinUrl());
                }
                if(IAMUtil.isValid(address.getFlickrUrl())){
                    addrBuilder.setFlickrUrl(address.getFlickrUrl());
                }
                if(IAMUtil.isValid(address.getAmazonUrl())){
                    addrBuilder.setAmazonUrl(address.getAmazonUrl());
                }
                if(IAMUtil.isValid(address.getWebsiteUrl())){
                    addrBuilder.setWebsiteUrl(address.getWebsiteUrl());
                }
                if(IAMUtil.isValid(address.getCompanyName())){
                    addrBuilder.setCompanyName(address.getCompanyName());
                }
                if(IAMUtil.isValid(address.getLanguage())){
                    addrBuilder.setLanguage(address.getLanguage());
                }
                if(IAMUtil.isValid(address.getTimezone())){
                    addrBuilder.setTimezone(address.getTimezone());
                }
                if(IAMUtil.isValid(address.getJobTitle())){
                    addrBuilder.setJobTitle(address.getJobTitle());
                }
                RestProtoUtil.POSTonPUT(Accounts.getAddressURI(zaid, zuidStr, addrType), addrBuilder.build());
                ret = true;
            }
        }
        return ret;
    }


    /**
     * Maps changeLocale1's codes: 0 (written) and 1 (nothing changed) give true, and -1 gives
     * false.
     */
    @Override
    public boolean changeLocale(long ZUID,String country,String language, String timeZone)throws IAMException
    { 
        int locale=changeLocale1(ZUID,country,language,timeZone);
         if(locale >= 0){
           return true;
         }
         return false;
    }
        
        
    /**
     * Updates country, language and timezone for active users or active groups after the role
     * check. A different timezone needs the CHANGE_TIMEZONE permission (U146). Returns 1 without
     * writing when isLocaleChanged finds nothing new, 0 after the PUT, and -1 when the user is
     * missing or inactive.
     */
    public int changeLocale1(long ZUID, String country, String language, String timeZone) throws IAMException { 
        String zuidStr = String.valueOf(ZUID);
    	User user = Util.USERAPI.getUser(ZUID);
        if(user != null && (user.isActive() || user.isActiveGroup())){
            if (!CSPersistenceAPIImpl.isAPIAllowedForCurrentUserRole(user, true, true)) {
                throw new IAMException(IAMException.IAMErrorCode.ACL01);
            }
            if (timeZone != null && !timeZone.equals(user.getTimezone()) && !IAMUtil.isCurrentUserAllowed("CHANGE_TIMEZONE")) {
                throw new IAMException(IAMException.IAMErrorCode.U146);
            }
    		if(!isLocaleChanged(user, country, language, timeZone)) {
    			return 1;
    		}
    		String zaid = user.getZaid();
    		Accounts.UserURI uuri = Accounts.getUserURI(zaid, ZUID);
    		AccountsProto.Account.User.Builder ubuilder = AccountsProto.Account.User.newBuilder();
        	// Empty arguments are left out of the builder, so only non-empty values are sent;
        	// country and language are lowercased.
        	if(IAMUtil.isValid(country)) {
        		ubuilder.setCountryCode(country.toLowerCase());
        	}
        	if(IAMUtil.isValid(language)) {
        		ubuilder.setLanguageCode(language.toLowerCase());
        	}
        	if(IAMUtil.isValid(timeZone)) {
        		ubuilder.setTimezone(timeZone);
        	}
    		RestProtoUtil.PUT(uuri, ubuilder.build());
                try {
                    // The language notification is sent only when the language differs from the
                    // stored one; the ticket-clear is sent after every write.
                    if (IAMUtil.isValid(language) && !compare(user.getLanguage(), language.trim())) {
                        AccountsSetup.getInstance().notifyLanguageChange(zuidStr, language);
                    }
                    RedisMessageInterface.notifyUserTicketClear(zuidStr);
                }
                catch (Exception ex) {
                    LOGGER.log(Level.FINE, null, ex);
                } 
    		return 0;
    	}
         return -1;    
    }    
        
    /**
     * Stores the preference fields: newsletter, password-expiry flag, and non-empty theme, date
     * format and font. In the same call it stores the photo view permission and photo-exists flag.
     * Works only for active users who pass the role check and returns false otherwise. Caches are
     * cleared after both writes.
     */
    @Override
	public boolean changeUserPreference(long ZUID, UserPreference pref) throws IAMException {
		User user = Util.USERAPI.getUser(ZUID);
		if (user != null && user.isActive()) {
                    if (!CSPersistenceAPIImpl.isAPIAllowedForCurrentUserRole(user, true, true)) {
                        throw new IAMException(IAMException.IAMErrorCode.ACL01);
                    }
			String zaid = user.getZaid();
			Accounts.PreferenceURI prefuri = Accounts.getPreferenceURI(zaid, ZUID);
		        AccountsProto.Account.User.Preference.Builder pbuilder = AccountsProto.Account.User.Preference.newBuilder()
		            .setNewsLetterSubscription(pref.getNewsLetterSubscription())
		            .setPasswordExpiryNotification(pref.isPasswordExpiryNotificationEnabled());
		        if(IAMUtil.isValid(pref.getTheme())) {
		            pbuilder.setTheme(pref.getTheme());
		        }
		        if(IAMUtil.isValid(pref.getDateFormat())) {
		            // Throws on an invalid date pattern before it is stored
		            new SimpleDateFormat(pref.getDateFormat());
		            pbuilder.setDateFormat(pref.getDateFormat());
		        }
		        if(IAMUtil.isValid(pref.getUserFonts())) {
		            pbuilder.setFont(pref.getUserFonts());
		        }
		        RestProtoUtil.POSTonPUT(prefuri, pbuilder.build());

		        Accounts.UserPhotoURI userPhotoURI = Accounts.getUserPhotoURI(zaid, ZUID);
		        // The photo record is written from the same UserPreference object, so its view
		        // permission and exists flag are set on every call.
		        AccountsProto.Account.User.UserPhoto upBuilder = AccountsProto.Account.User.UserPhoto.newBuilder().setViewPermission(
		        		ProtoConverterUtil.convertViewPermission(pref.getPhotoViewPermission(),true))
		                .setIsPhotoExists(pref.isUserPhotoExist()).build();
		        RestProtoUtil.POSTonPUT(userPhotoURI, upBuilder);
                        try {
                            AccountsSetup.getInstance().notifyLanguageChange(String.valueOf(ZUID), "");
                            RedisMessageInterface.notifyUserTicketClear(String.valueOf(ZUID));
                            TicketManager.clearCurrentUserCache();
                        }
                        catch (Exception ex) {
                            LOGGER.log(Level.FINE, null, ex);
                        }
                        
			return true;
		}
		return false;
	}

    /**
     * Replaces the security question and answer after checking the user's current password. A
     * wrong or empty password raises U110; an empty answer or a '|' in either text raises Z101.
     * The old record is deleted with an auth header that carries the ZUID and password, then a new
     * one is posted with the current time.
     */
    @Override
    public boolean changePassphrase(long ZUID, String password, String phrase, String answer) throws IAMException {
        User user = Util.USERAPI.getUser(ZUID);
        if (user != null && user.isActive()) {
            if (!CSPersistenceAPIImpl.isAPIAllowedForCurrentUserRole(user, true, true)) {
                throw new IAMException(IAMException.IAMErrorCode.ACL01);
            }
            if (authenticateUser(user, password)) {
                if (!Util.isValid(answer) || phrase.indexOf('|') != -1 || answer.indexOf('|') != -1) {
                    throw new IAMException(IAMException.IAMErrorCode.Z101, "Invalid character found");
                }
                String zaid = user.getZaid();
                try {
                    Accounts.SecurityQAURI sqauri = Accounts.getSecurityQAURI(zaid, ZUID);
                    sqauri.setAuthHeader(new AuthHeader().setZuid(String.valueOf(ZUID)).setPassword(password));
                    sqauri.DELETE();
                    AccountsProto.Account.User.SecurityQA.Builder sqabuilder = AccountsProto.Account.User.SecurityQA.newBuilder();
                    sqabuilder = sqabuilder.setQuestion(phrase)
                            .setAnswer(answer)
                            .setModifiedTime(System.currentTimeMillis());
                    RestProtoUtil.POST(sqauri, sqabuilder.build());
                    return true;
                }
                catch (Exception ex) {
                    if (ex instanceof IAMException) {
                        throw (IAMException)ex;
                    }
                    throw new IAMException(IAMException.IAMErrorCode.Z101, ex);
                }
            }
            throw new IAMException(IAMException.IAMErrorCode.U110);
        }
        return false;
    }

    /**
     * Empty passwords fail without a remote call; otherwise ProtoUtil.verifyPassword checks the
     * password against the user's account.
     */
    boolean authenticateUser(User user, String password) {
        if (!IAMUtil.isValid(password)) {
            return false;
        }
        return ProtoUtil.verifyPassword(user.getZaid(), user.getZUID(), password);
    }

    /**
     * Only the user themself may change their password; any other caller, or no caller, gets
     * ACL01. Unknown or inactive users return false.
     */
    public boolean changePassword(long ZUID, String oldPassword, String newPassword) throws IAMException {
        User user = Util.USERAPI.getUser(ZUID);
        if(user != null && user.isActive()) { 
            if (IAMUtil.getCurrentUser() == null || IAMUtil.getCurrentUser().getZUID() != ZUID) {
                throw new IAMException(IAMException.IAMErrorCode.ACL01);
            }
            return CSPersistenceAPIImpl.changePassword(ZUID, oldPassword, newPassword, true);
        }
        return false;
    }

    /**
     * Statuses 5 and 2 and unknown users return false. The XOR lets the write through only when
     * exactly one of "org user" and "ALWAYS_SECURE_ACCESS allowed" holds. So an org user without
     * the permission passes, an org user with it is refused, and a personal user passes only with
     * it.
     */
    @Override
    public boolean changeAlwaysSecure(long ZUID, boolean secure) throws IAMException {
      AccountsProto.Account.User userProto = RestProtoUtil.getUserByZUID(""+ZUID);
      if(userProto == null || (userProto.getUserStatus() == 5 || userProto.getUserStatus() == 2) || !(Util.USERAPI.isOrgUser(ZUID)^Util.AUTHAPI.isUserAllowed(ZUID,"ALWAYS_SECURE_ACCESS"))) {
          return false;
      }
      String zaid = userProto.getParent().getZaid();
        Accounts.PreferenceURI prefuri = Accounts.getPreferenceURI(zaid, ZUID);
        AccountsProto.Account.User.Preference p = AccountsProto.Account.User.Preference.newBuilder().setAlwaysSecure(secure).build();
        RestProtoUtil.POSTonPUT(prefuri, p);
      return true;
    }

    /**
     * Sets only the identity-provider field; false when no ZAID is found.
     */
    @Override
    public boolean changeIdentityProvider(long ZUID, int provider)
        throws IAMException
    {
        String zaid = RestProtoUtil.getZAIDFromZUID(String.valueOf(ZUID));
        if(zaid != null) {
            AccountsProto.Account.User user = AccountsProto.Account.User.newBuilder().setIdp(provider).build();
            RestProtoUtil.PUT(Accounts.getUserURI(zaid, ZUID), user);
            return true;
        }
        return false;
    }
    
    /**
     * The changeProfile overloads all go through changeProfile1, and true covers both 0 (written)
     * and 1 (nothing changed). This one passes first and last names and no date of birth (-1).
     */
    public boolean changeProfile(long ZUID, String firstName, String lastName, String displayName, String skypeId, int gender) throws IAMException {    
        int profile = changeProfile1(ZUID, firstName, lastName, displayName, skypeId, gender, false, -1L);
        if(profile >= 0){
            return true;
        }
        return false;
    }
    
    /**
     * fullName goes into the firstName slot with isFullname true, so it is compared with, and
     * stored as, the full name.
     */
    @Override
    public boolean changeProfile(long ZUID, String fullName, String displayName, String skypeId, int gender) throws IAMException {    
        int profile = changeProfile1(ZUID, fullName, null, displayName, skypeId, gender, true, -1L);
        if(profile >= 0){
        	return true;
        }
        return false;
    }
    
    /**
     * Same as the first overload but passes a date of birth.
     */
    public boolean changeProfile(long ZUID, String firstName, String lastName, String displayName, String skypeId, int gender, long dateOfBirth) throws IAMException {    
        int profile = changeProfile1(ZUID, firstName, lastName, displayName, skypeId, gender, false, dateOfBirth);
        if(profile >= 0){
            return true;
        }
        return false;
    }
    
   

    /**
     * Works only for an active user who passes the role check. For an org user with a current
     * caller, changing the name needs the CHANGE_FULL_NAME policy (U119). Returns 1 when
     * isProfileChanged finds no difference, 0 after the PUT, and -1 for missing or inactive users.
     */
    public int changeProfile1(long ZUID, String firstName, String lastName, String displayName, String skypeId, int gender, boolean isFullname, long dateOfBirth) throws IAMException {    
    	User user = Util.USERAPI.getUser(ZUID);
        if(user != null && user.isActive()) {
            User currentUser = IAMUtil.getCurrentUser();
            if (!CSPersistenceAPIImpl.isAPIAllowedForCurrentUserRole(user, true, true)) {
                throw new IAMException(IAMException.IAMErrorCode.ACL01);
            }
            // In full-name mode firstName is compared with getFullName(); lastName counts as a
            // change only when it is non-null.
            boolean isFulNameChanged = (!firstName.equals(isFullname ? user.getFullName() : user.getFirstName()) ||
                                        lastName != null && !lastName.equals(user.getLastName()));
            if (user.getZOID() != -1 && isFulNameChanged && currentUser != null) {
                Org org = Util.ORGAPI.getOrg(user.getZOID());
                OrgPolicy policy = Util.ORGAPI.getOrgPolicy(org.getZOID());
                if (!IAMUtil.checkPolicy(currentUser, org, policy, "CHANGE_FULL_NAME")) {
                    throw new IAMException(IAMException.IAMErrorCode.U119);
                }
            }
        	if(!isProfileChanged(user, firstName, lastName, displayName, gender, skypeId, isFullname)) {
        		return 1;
        	}
    		String zaid = user.getZaid();
    		Accounts.UserURI uuri = Accounts.getUserURI(zaid, ZUID);
                uuri.addAttribute("X_FWD_IAM2_API", "true");
                AccountsProto.Account.User.Builder uB = AccountsProto.Account.User.newBuilder().setGender(ProtoConverterUtil.getUserGender(gender));
                // Name fields are sent only when non-empty and different. Display name, Skype id
                // and gender are always sent, and date of birth only when it is not -1.
                if(isFullname) {
                	if(IAMUtil.isValid(firstName) && !(firstName.equals(user.getFullName())))
                        RestProtoUtil.setName(uB, firstName);
                }
                else {
                	if(IAMUtil.isValid(firstName) && !(firstName.equals(user.getFirstName())))
        				uB.setFirstName(firstName);
                	if(IAMUtil.isValid(lastName) && !(lastName.equals(user.getLastName())))
                            uB.setLastName(lastName);
                }
                uB.setDisplayName(displayName)
                    .setSkypeId(skypeId);
                if(dateOfBirth != -1L) {
                    uB.setDateOfBirth(dateOfBirth);
                }
                RestProtoUtil.PUT(uuri, uB.build());
                
                return 0;
        }
        return -1;
    }
    
    /**
     * Any exception, such as a null country or language reaching trim(), is logged and leaves
     * changed true, so the caller goes on to write.
     */
    private boolean isLocaleChanged(User user, String country, String lang, String tzone) {
    	boolean changed = true;
    	try {
            if(compare(user.getCountry(), country.trim()) && compare(user.getLanguage(), lang.trim()) && compare(user.getTimezone(), tzone))
            	changed = false;
    	}
    	catch(Exception e) {
    		LOGGER.log(Level.FINE,null,e);
    	}
    	return changed;
    }
    
    /**
     * Reports no change only when the name or names, display name, gender and Skype id all match;
     * lastName is ignored in full-name mode. A null fName or displayName throws inside and is
     * treated as changed.
     */
    private boolean isProfileChanged(User user, String fName, String lName, String displayName, int gender, String skypeId, boolean isFullname) {
    	boolean changed = true;
    	try {
            if(compare(isFullname ? user.getFullName() : user.getFirstName(), fName.trim()) && compare(user.getDisplayName(), displayName.trim()) && user.getGender() == gender && compare(user.getSkypeId(), skypeId) && (isFullname || compare(user.getLastName(), lName == null ? null : lName.trim())))
            	changed=false;
    	}
    	catch(Exception e) {
    		LOGGER.log(Level.FINE,null,e);
    	}
    	return changed;
    }
    
     /**
      * Treats null and "" as the same value: (null, "") and ("", null) are equal, ("a", "a") is
      * equal, and (null, "a") is not.
      */
     private boolean compare(String dbvalue,String requestValue) {
         if((dbvalue == null || dbvalue.isEmpty()) && (requestValue == null || requestValue.isEmpty())){
             return true;
         }
         if(dbvalue != null && dbvalue.equals(requestValue)){
             return true;
         }
         return false;
    }

    
    /**
     * Missing users return false, and users that fail the role check raise ACL01. Closed users
     * raise U127 before the remote read. An inactive user can only be given role 0; any other role
     * returns false. The PUT carries only the role.
     */
    @Override
    public boolean changeUserRole(long ZUID, int userRole) throws IAMException {
        User user = Util.USERAPI.getUser(ZUID);
        String zuidStr = String.valueOf(ZUID);
        if(user==null) return false;
        String zaid = user.getZaid();
        if (!CSPersistenceAPIImpl.isAPIAllowedForCurrentUserRole(user, false, true)) {
            throw new IAMException(IAMException.IAMErrorCode.ACL01);
        }
        if(user.isClosed()) {
      	  throw new IAMException(IAMException.IAMErrorCode.U127);
        }
        
        Accounts.UserURI uuri = Accounts.getUserURI(zaid, ZUID);
       
        AccountsProto.Account.User u = RestProtoUtil.GET(uuri);
        if(u == null) {
            return false;
        }
        if(user.isActive()==false && (user.isClosed() || userRole != 0)){
            return false;
        }
        u = AccountsProto.Account.User.newBuilder().setUserRole(userRole).build();
        RestProtoUtil.PUT(uuri, u);
        
        return true;
    }
     
    /**
     * Sets one role for up to 500 ZUIDs in a single PUT on the org's user collection, filtered by
     * an IN criteria; 501 ZUIDs raise U122. Only an org admin of zoid may call it, and role 2 is
     * always refused. Notifications run per ZUID, and the first failure stops the remaining ones
     * and is logged.
     */
    public boolean changeUsersRole(long zoid, Long[] zuids, int userRole) throws IAMException {
        
        if (zuids.length > 500) {
            throw new IAMException(IAMException.IAMErrorCode.U122);
        }

        User currentUser = IAMUtil.getCurrentUser();
        if (!(currentUser != null && currentUser.isOrgAdmin() && zoid == currentUser.getZOID() && userRole != 2)) {
            throw new IAMException(IAMException.IAMErrorCode.ACL01);
        }

        Accounts.UserURI userURI = Accounts.getUserURI(zoid).getQueryString()
                .setCriteria(new Criteria(Accounts.RESOURCE.USER.ZUID, Criteria.Comparator.IN, (Object[]) zuids)).build();
        AccountsProto.Account.User user = AccountsProto.Account.User.newBuilder().setUserRole(userRole).build();
        RestProtoUtil.PUT(userURI, user);
        
        try {
            for (Long zuid : zuids) {
                String zuidStr = String.valueOf(zuid);
                AccountsSetup.getInstance().notifyLanguageChange(zuidStr, "");
                RedisMessageInterface.notifyUserTicketClear(zuidStr);
            }
        }
        catch (Exception ex) {
            LOGGER.log(Level.FINE, null, ex);
        }
        return true;
        
    }

    /**
     * Skips the confirmation guard in changeEmailStatus(String, int) and goes straight to
     * changeEmailStatus1.
     */
    @Override
    public boolean changeEmailStatusInternal(String emailid, int status) throws IAMException {
        return changeEmailStatus1(emailid, status);
    }

    /**
     * Moving an email from status 3 or 4 to status 1 or 2 is logged. It is refused with ACL01 only
     * when "disable.apierror.changeEmailStatus" is exactly "false". Closed users raise U127 and
     * unknown emails return false.
     */
    public boolean changeEmailStatus(String emailid, int status) throws IAMException {
        User apiUser = Util.USERAPI.getUser(emailid);
        UserEmail ue = apiUser != null ? apiUser.getEmail(emailid) : null;
        if(ue == null){
            return false;
        }
        if(apiUser.isClosed()) {
             throw new IAMException(IAMException.IAMErrorCode.U127); 
        }
        if((ue.getStatus() == 3 || ue.getStatus() == 4) && (status == 1 || status == 2) ) {
            LOGGER.log(Level.INFO,"Email Confirmation called in changeEmailStatus + Zuid : {0}",apiUser.getZUID());
            boolean stopapi = "false".equals(AccountsConfiguration.getConfiguration("disable.apierror.changeEmailStatus", "true"));
            if(stopapi){
                throw new IAMException(IAMException.IAMErrorCode.ACL01);
            }
        }
       return changeEmailStatus1(emailid, status);
    }


    /**
     * The method used to change the dispositon, primary and  login status of an email-id provided the respective policies are
     * configured for the current purpose
     *
     * @param emailid
     * @param status
     * @return true when changed successfully, else false
     * @throws IAMException
     */
    public boolean changeEmailStatus1(String emailid, int status) throws IAMException
    {
        // notify records whether a non-primary address is being made primary (status 1 or 3), so
        // notifyEmailChange runs only in that case.
        boolean notify = false;
        User apiUser = Util.USERAPI.getUser(emailid);
        UserEmail ue = apiUser != null ? apiUser.getEmail(emailid) : null;
        if(ue == null)
        {
            return false;
        }
        if (status == 1 || status == 3) {
            notify = !ue.isPrimary();
        }


        Boolean isPrimary = null;
        Boolean isVerified = null;
        Boolean isLoginName = null;


        // The codes map as follows: 1 is primary and verified, 2 secondary and verified, 3 primary
        // and unverified, 4 secondary and unverified. 0 makes the name a login name, and 5 and 99
        // remove that flag. Any other code writes nothing but still sends notifications and
        // returns true.
        switch (status) {
            case 1:
                isPrimary = true;
                isVerified = true;
                break;
            case 2:
                isPrimary = false;
                isVerified = true;
                break;
            case 3:
                isPrimary = true;
                isVerified = false;
                break;
            case 4:
                isPrimary = false;
                isVerified = false;
                break;
            case 0:
                isLoginName = true;
                break;
            case 5:
            case 99:
                isLoginName = false;
                break;
        }
        User currentUser = IAMUtil.getCurrentUser();

        // The email policy is checked only when there is a current user; the write goes to the
        // email URI with the X_FWD_IAM2_API attribute.
        if (isPrimary != null && isVerified != null) {
            //handling primary and confirmed status
            if( currentUser!=null &&  !checkEmailPolicy(apiUser, isPrimary))
            {
                    throw new IAMException(IAMException.IAMErrorCode.Z101);
            }

            Accounts.UserEmailURI euri = Accounts.getUserEmailURI(apiUser.getZaid(),ue.getZUID(), emailid);
            euri.addAttribute("X_FWD_IAM2_API", "true");
            RestProtoUtil.PUT(euri, AccountsProto.Account.User.UserEmail.newBuilder().setIsPrimary(isPrimary).setIsVerified(isVerified).build());

        }
        if (isLoginName != null) {

            // Login-name changes need the role check only when there is a current user and
            // isNeededAPIAccessUserRoleValidation is on; the write goes to the screen-name URI
            // keyed by the same id.
            if(currentUser != null &&
                    CSPersistenceAPIImpl.isNeededAPIAccessUserRoleValidation()&&
                    ! CSPersistenceAPIImpl.isAPIAllowedForCurrentUserRole(apiUser, true, false))
            {
                throw new IAMException(IAMException.IAMErrorCode.ACL01);
            }
            RestProtoUtil.PUT(Accounts.getScreenNameURI(apiUser.getZaid(), ue.getZUID(), emailid), AccountsProto.Account.User.ScreenName.newBuilder().setIsLoginName(isLoginName).build());
        }
        if (notify) 
        {
            CSPersistenceAPIImpl.notifyEmailChange(emailid);
        }

        try {
            AccountsSetup.getInstance().notifyLanguageChange(ue.getZUID() + "" , "");
             RedisMessageInterface.notifyUserTicketClear(ue.getZUID() + "");
        } catch (Exception ex) {
            LOGGER.log(Level.FINE, null, ex);
        }

        return true;
    }


     /**
     * Confirms the email. Email address cannot be changed using this API to switch between
     * primary/secondary.
     *
     * @param ZUID User identifier.
     * @param emailAddress Email address (valid).
     * @return boolean true - confirm successful, else failed.
     * @throws IAMException If the current user's role is not allowed or the email does not belong to the user.
     */
    public boolean confirmEmailAddress(long ZUID, String emailAddress) throws IAMException {
    		// Marks one email of the user as verified and keeps its primary flag. Raises ACL01
    		// when the role check fails and U102 when the address is not the user's. An
    		// already-confirmed address returns true with no write, and a missing remote record
    		// returns false.
    		User apiUser = Util.USERAPI.getUser(ZUID);
        	if(!CSPersistenceAPIImpl.isAPIAllowedForCurrentUserRole(apiUser,false, false)) {
                    throw new IAMException(IAMException.IAMErrorCode.ACL01);
            }
        	UserEmail email = apiUser.getEmail(emailAddress);
        if(email == null) {
        	throw new IAMException(IAMException.IAMErrorCode.U102);
        }
        if(email.isConfirmed()) {
                return true;
        }
        String zaid = apiUser.getZaid();
        Accounts.UserEmailURI emailuri = Accounts.getUserEmailURI(zaid, ZUID, emailAddress);
        AccountsProto.Account.User.UserEmail e = RestProtoUtil.GET(emailuri);
        if(e == null) {
                return false;
        }
        // The stored record is merged whole, so only isPrimary and isVerified change.
        e = AccountsProto.Account.User.UserEmail.newBuilder().mergeFrom(e).setIsPrimary(email.isPrimary()).setIsVerified(true).build();
        RestProtoUtil.PUT(emailuri, e);
        return true;
    }

    /**
     * The method used to change the dispositon, primary and confirmed status of an email-id provided the respective policies are
     * configured for the current purpose
     *
     * @param ZUID
     * @param emailid
     * @param isPrimary
     * @param isConfirmed
     * @return true when changed successfully, else false
     * @throws IAMException
     */
    public boolean changeEmailStatus(long ZUID, String emailid, boolean isPrimary, boolean isConfirmed) throws IAMException
    {
        // Sets both flags on one email by reading the record, merging it and PUTting it back.
        // false when the ZAID or the email record is missing; the policy check runs only when
        // there is a current user.
        String zuidStr = String.valueOf(ZUID);
        String zaid = RestProtoUtil.getZAIDFromZUID(zuidStr);
        if(zaid == null) {
            return false;
        }

        if(IAMUtil.getCurrentUser() != null && !checkEmailPolicy(Util.USERAPI.getUser(ZUID), isPrimary))
        {
            throw new IAMException(IAMException.IAMErrorCode.Z101);
        }

        Accounts.UserEmailURI emailuri = Accounts.getUserEmailURI(zaid, ZUID, emailid);
        AccountsProto.Account.User.UserEmail e = RestProtoUtil.GET(emailuri);
        if(e == null) {
            return false;
        }
        emailuri.addAttribute("X_FWD_IAM2_API", "true");
        e = AccountsProto.Account.User.UserEmail.newBuilder().mergeFrom(e).setIsPrimary(isPrimary).setIsVerified(isConfirmed).build();
        RestProtoUtil.PUT(emailuri, e);

        try {
            AccountsSetup.getInstance().notifyLanguageChange(zuidStr , "");
             RedisMessageInterface.notifyUserTicketClear(zuidStr);
        } catch (Exception ex) {
            LOGGER.log(Level.FINE, null, ex);
        }

        return true;
    }
    /**
     * Makes emailAddress the primary email and then demotes the old primary. A new address is
     * added through addEmail as an unconfirmed primary. An existing address is switched only when
     * it is confirmed or computeEmailStatus would confirm it, and an address that is already
     * primary returns true early. The old primary then gets status 2 if it was confirmed or 4 if
     * not, through changeUserEmailStatus.
     */
    @Override
    public boolean changePrimaryEmail(long ZUID, String emailAddress) throws IAMException {
        if(!IAMUtil.isValidEmailId(emailAddress)) {
                throw new IAMException(IAMException.IAMErrorCode.U104);// ZAA-U104
        }
        boolean result = false;
        User user = Util.USERAPI.getUser(ZUID);
        if(user == null) {
                throw new IAMException(IAMException.IAMErrorCode.U101);// ZAA-U101
        }
        if(!checkEmailPolicy(user, true)) {
                throw new IAMException(IAMException.IAMErrorCode.Z101);// ZAA-Z101
        }
        UserEmail primaryEmail = user.getEmail(user.getPrimaryEmail());
        UserEmail email = user.getEmail(emailAddress);
        // For an existing address isConfirmed starts from its own flag, for a new one from false,
        // so only the org-admin domain rule can raise it.
        boolean isConfirmed = computeEmailStatus(user, emailAddress, true, email != null ? email.isConfirmed() : false);

        // An existing unconfirmed address that computeEmailStatus does not raise leaves result
        // false, and nothing is changed.
        if(email == null) {
                result = addEmail(ZUID, emailAddress,false, true);
        }else if(isConfirmed) {
                // verify if the current primary email and the requested primary email are same..
                if(primaryEmail.getEmailId().equalsIgnoreCase(emailAddress)) {
                        return true;
                }
                result = changeEmailStatus(ZUID, emailAddress, true, true);
        }
        if(result) {
                // In changeEmailStatus1's table, 2 and 4 are the secondary codes, for confirmed
                // and unconfirmed addresses.
                int status = primaryEmail.isConfirmed() ? 2: 4;
                result = CSPersistenceAPIImpl.changeUserEmailStatus(primaryEmail.getEmailId(), status);
        }
        if(result) {
                // clear the ticket cache for the zuid and notify the email change.
            try {
                AccountsSetup.getInstance().notifyLanguageChange(String.valueOf(ZUID), "");
                 RedisMessageInterface.notifyUserTicketClear(String.valueOf(ZUID));
            } catch (Exception ex) {
                LOGGER.log(Level.FINE, null, ex);
            }
            CSPersistenceAPIImpl.notifyEmailChange(emailAddress);
        }
        return result;
    }

    /**
     * Adds the user's ZUID as a member of each named system role of the service, one POST per
     * role. Unknown users raise U102 and unknown services S101; with no roles it returns true
     * without writing.
     */
    @Override
    public boolean createAccount(String emailId, String servicename, String[] roles, boolean notifyservice) throws IAMException {
    	User user = Util.USERAPI.getUser(emailId);
		if(user == null){
			throw new IAMException(IAMException.IAMErrorCode.U102);
        }
		Service service = Util.SERVICEAPI.getService(servicename);
        if(service == null) {
            throw new IAMException(IAMException.IAMErrorCode.S101);
        }
        
        if(roles != null && roles.length > 0) {
            for (String role : roles) {
                RestProtoUtil.POST(AppResource.getUserSystemRolesURI(servicename, role), AppResourceProto.App.AppSystemRole.UserSystemRoles.newBuilder().setZuid(String.valueOf(user.getZUID())).build());
            }
        }
        return true;
    }

    /**
     * Status defaults to 1, which takes the queued path below.
     */
    @Override
    public boolean createAccount(long ZUID, int serviceId) throws IAMException
    {
        return createAccount(ZUID,serviceId,1);
    }

    /**
     * Creates an account for provided service. An account with status 0 is created
     * directly, otherwise the creation is queued to the user service audit updater.
     * @param ZUID User identifier.
     * @param serviceId Service identifier.
     * @param status status of service details row created.
     * @throws IAMException If the account could not be created.
     * @return boolean Return true on success else return false.
     */
    @Override
    public boolean createAccount(long ZUID, int serviceId, int status) throws IAMException
    {
        // Status 0 is created directly through RestProtoUtil.createAccount. Any other status only
        // queues the ZUID, service id, current time and a fixed IP string to
        // UserServiceAuditUpdater and returns true.
        if(status == 0)
        {
            return RestProtoUtil.createAccount(ZUID, serviceId, status);
        }
        UserServiceAuditUpdater.enQueue(ZUID,serviceId,System.currentTimeMillis()," 127.0.0.1 ".trim());
        return true;
    }


    @Override
    public boolean deleteAllowedIPRangeForUser(long ZUID, Long fromIpRange, Long toIpRange) throws IAMException {
    	// Unknown users raise U101 and role failures ACL01. The numeric start address is turned
    	// into text for the URI. A toIpRange of null or -1 deletes by start address only;
    	// otherwise the end address is added as a TO_IP criteria, so only the range with that
    	// exact end matches.
    	User user = Util.USERAPI.getUser(ZUID);
        if(user == null) {
                throw new IAMException(IAMException.IAMErrorCode.U101);
        }
        if(!CSPersistenceAPIImpl.isAPIAllowedForCurrentUserRole(user,true, true))
        {
            throw new IAMException(IAMException.IAMErrorCode.ACL01);
        }
        String fromIp = IPUtil.IP_STRING(fromIpRange);
        Accounts.UserAuthorizedIpURI authipuri = Accounts.getUserAuthorizedIpURI(user.getZaid(), ZUID, fromIp);
        if(toIpRange != null && toIpRange != -1)
        {
                String toIp = IPUtil.IP_STRING(toIpRange);
                authipuri = authipuri.getQueryString().setCriteria(new Criteria(Accounts.RESOURCE.USERAUTHORIZEDIP.TO_IP, toIp)).build();
        }
        return RestProtoUtil.DELETE(authipuri);
    }

    @Override
    public boolean deleteEmail(String emailId) throws IAMException {
    	// Removes one address after these checks. A confirmed address that is hosted in mail
    	// raises DHE101. A primary address can be removed only when the user's status is 3 or 4;
    	// the log calls this a group delete, and any other status raises U140. The open id tied to
    	// the email is removed before the email resource.
    	User apiUser = Util.USERAPI.getUser(emailId);
        if(apiUser == null) {
            throw new IAMException(IAMException.IAMErrorCode.U102);
        }

        if(CSPersistenceAPIImpl.isNeededAPIAccessUserRoleValidation())
        {
            if (! CSPersistenceAPIImpl.isAPIAllowedForCurrentUserRole(apiUser, true, true))
            {
                throw new IAMException(IAMException.IAMErrorCode.ACL01);
            }
        }
    	
    	if(apiUser.getEmail(emailId).isConfirmed() && CSPersistenceAPIImpl.isEmailHostedInMail(emailId))
    	{
    		throw new IAMException(IAMException.IAMErrorCode.DHE101);
    	}
    	if(apiUser.getEmail(emailId).isPrimary()) {
			if(apiUser.getUserStatus() == 3 || apiUser.getUserStatus() == 4){ 
				LOGGER.log(Level.INFO, "Group delete Email for zuid : {0} Status : {1}", new Object[]{apiUser.getZUID(), apiUser.getUserStatus()});
			}
			else {
				throw new IAMException(IAMException.IAMErrorCode.U140);
			}
        }
        CSPersistenceAPIImpl.deleteOpenIdEmail(apiUser.getZUID(),emailId);
        Accounts.UserEmailURI emailuri = Accounts.getUserEmailURI(apiUser.getZaid(), apiUser.getZUID(), emailId);
        return RestProtoUtil.DELETE(emailuri);
    }

    /**
     * Deletes user. Also deletes associated
     * organization and indirectly deletes associated service and user accounts.
     *
     * @param ZUID User identifier.
     * @throws IAMException If deleteUserName throws AAC exception on resource.
     * @return boolean Return true on success else return false.
     */
    @Override
    public boolean deleteUser(long ZUID) throws IAMException {
        // Closes the account with an empty reason and comment.
        return closeUserAccount(ZUID, "", "");
    }
    /**
     * Closes user. Also deletes associated organization and indirectly deletes
     * associated service and user accounts.
     *
     * @param ZUID User identifier.
     * @param reason
     * @param comment
     * @throws IAMException If closeUserAccount throws AAC exception on resource.
     * @return boolean Return true on success else return false.
     */
    @Override
    public boolean closeUserAccount(long ZUID, String reason, String comment) throws IAMException {
        // Closes a user and queues the rest of the cleanup. Org users with role 2 raise O112 and
        // users in a paid subscription U124; users with no emails return false. Status 5 blocks
        // the close unless the caller has one of the listed IAM roles, and an already-closed user
        // only loses its screen names. Otherwise related data is collected, open ids and
        // announcement status are removed, the user is deleted in CLOSE_ACCOUNT_MIGRATION_MODE and
        // the remaining work is queued. Errors other than IAMException are logged and the current
        // result is returned.
        boolean result = false;
        User user = Util.USERAPI.getUser(ZUID);
        try {
            HttpServletRequest req = IAMUtil.getCurrentRequest();
            String remoteIP = req != null ? IAMUtil.getRemoteUserIPAddress(req) : "";
            if (user == null) {
                return result;
            }
            UserPreference userpref = Util.USERAPI.getUserPreference(user.getZUID());
            if(user.isOrgUser() && user.getUserRole()== 2) {
                    throw new IAMException(IAMException.IAMErrorCode.O112);
            }
            if(Util.isUserInPaidSubscription(ZUID)){
                  throw new IAMException(IAMException.IAMErrorCode.U124);
            }
            List<UserEmail> ues = user.getEmails();
            if( ues == null || ues.isEmpty()) {
                    return false;
            }
        String[] roles={"IAMAdmininistrator","IAMOperator","IAMSupportAdmin"}; // No i18n
        if(user.getUserStatus() != 5 || Util.isUserinIAMRole(IAMUtil.getCurrentUser(), roles)){
            CSPersistenceAPIImpl.deleteUserPrecloseNotification(ZUID);
            String zuid = String.valueOf(ZUID);
            String loginName = zuid;
            // The login name sent to cleanup is the first email entry with status 0, falling back
            // to the ZUID string.
            for (UserEmail ue : ues) {
                if(ue.getStatus() == 0){
                        loginName = ue.getEmailId();
                        break;
                }
            }
            if (user.isClosed()) {
                result = RestProtoUtil.DELETE(Accounts.getScreenNameURI(RestProtoUtil.getZAID(user), zuid));
                return result;
            }
            String primaryEmail = user.getPrimaryEmail();
            List<ServiceOrg> serviceOrgs = null;
                           
            // Service orgs and app accounts are read before the delete so the dispatcher still
            // receives them; read failures are only logged and leave null.
            try{
                serviceOrgs = ServiceOrgUtil.getUserServiceOrgs(ZUID);
            }
            catch(Exception e){
                LOGGER.log(Level.WARNING, "Exception while getting soid group", e);
            }

            List<AccountsProto.Account.AppAccount> appAccs = null;
            try{
                appAccs = Util.appAccountAPI.getAppAccounts(ZUID);
            }
            catch(Exception e){
                LOGGER.log(Level.WARNING, "Exception while getting soid group", e);
            }
            CSPersistenceAPIImpl.deleteOpenIdZuid(ZUID);
            if(user.isOrgUser()){
                // For org users a thread-local "checkmailbox_<zuid>" entry is set to "false"
                // before the delete.
                ThreadLocalObjects.addToThreadLocal("checkmailbox_"+zuid, "false");
            }
            AnnouncementAuditQue.deleteUserAnnouncementStatus(zuid);
            Accounts.UserURI uuri = Accounts.getUserURI(user.getZaid(), zuid);
            uuri.addHeader(AccountsConstants.Header.CLOSE_ACCOUNT_MIGRATION_MODE.getValue(), "true");
            result = RestProtoUtil.DELETE(uuri);
            /* db is already deleted, controldb and instancedb deletion is enqueued */
            String controlQueryString = "&userdb=DELETE&LOGIN_NAME=" + Util.encode(loginName) + "&PRIMARY_EMAIL="+ Util.encode(primaryEmail);
            // The queued query string carries the login name and primary email, each encoded with
            // Util.encode, together with the collected service orgs and app accounts.
            UserUpdateDispatcher.enQ(ZUID, controlQueryString, serviceOrgs, appAccs);
            // Client portal users skip this sync. Others use CLOSE_USER_ACCOUNT when their
            // newsletter preference is non-zero and ONLY_CRM_CLOSE_USER_ACCOUNT otherwise. Both
            // pass an address built from the ZUID and a fixed suffix, plus all former email ids.
            if (!user.isClientPortalUser()) {
                //client portal user need not be synced to crm and campaign
                int pref = userpref != null ? userpref.getNewsLetterSubscription() : 0;
                if (pref != 0) {
                    HandlerUtil.updateUserEmailConfirmStatusToCrmAndCampaign(AccountsInternalConst.UserDetailsSyncUseCases.CLOSE_USER_ACCOUNT, user.getZUID()+"@zohoclosedAccount.com", user.getEmailIds(), user.getCountry());
                } else {
                    HandlerUtil.updateUserEmailConfirmStatusToCrmAndCampaign(AccountsInternalConst.UserDetailsSyncUseCases.ONLY_CRM_CLOSE_USER_ACCOUNT, user.getZUID()+"@zohoclosedAccount.com", user.getEmailIds(), user.getCountry());
                }
            }
            return result;
        } 
        else
        {
            return false;
        }
        } catch (IAMException ex) {
            throw ex;
        } catch (Exception e) {
            LOGGER.log(Level.WARNING, "Exception occured", e);
            return result;
        }
    }
    @Override
    public boolean deleteUserName(String userName) throws IAMException {
    	// Finds the owner of the name through the email lookup and removes the name from them;
    	// false when nobody owns it.
    	UserEmail email = Util.USERAPI.getEmail(userName);
        if(email == null) {
                return false;
        }
        long ZUID = email.getZUID();
        return deleteUserName(ZUID, userName);
    }

    @Override
    public boolean deleteUserName(long ZUID, String userName) throws IAMException {
    	// Names that contain '@' are deleted as user emails and others as screen names. ZUID -1
    	// deletes from the agent user-name resource instead. false when the ZAID or the name is
    	// null.
    	String zuid = String.valueOf(ZUID);
    	String zaid = RestProtoUtil.getZAIDFromZUID(zuid);
        if (zaid == null || userName == null) {
            return false;
        }
        if(ZUID == -1)
        {
        	return RestProtoUtil.DELETE(AgentResource.getUserNameURI(zaid,zuid, userName));
        }
        if(userName.contains("@")) {
        	return RestProtoUtil.DELETE(Accounts.getUserEmailURI(zaid, zuid, userName));
        } else {
        	return RestProtoUtil.DELETE(Accounts.getScreenNameURI(zaid, zuid, userName));
        }
    }

    @Override
    public boolean deleteUserEmail(String emailId) throws IAMException {
        // Same as deleteEmail.
        return deleteEmail(emailId);
    }


    @Override
    public boolean deleteUserPhoto(long ZUID) throws IAMException 
    {
        // Deletes the user's photo file after the role check. The cache copy is removed only when
        // the file delete returned true and caching is on; a ResourceException becomes Z101.
        try
        {
        	User user = Util.USERAPI.getUser(ZUID);
			if(!CSPersistenceAPIImpl.isAPIAllowedForCurrentUserRole(user,true, true))
            {
                throw new IAMException(IAMException.IAMErrorCode.ACL01);
            }
            boolean result = SavePhoto.deleteFile(new PhotoUtil.PhotoRequestInfo(String.valueOf(ZUID), PhotoUtil.Type.USER));
            if (result) {
                if (BeanProxy.isCacheEnabled()) {
                    MemCacheInternalUtil.deletePhoto(String.valueOf(ZUID));
                }
            }
            return result;
        }
        catch (ResourceException ex)
        {
            throw new IAMException(IAMException.IAMErrorCode.Z101, ex);
        }
    }
    
    @Override
    public boolean deleteUserProperty(long ZUID, String propertyName) throws IAMException {
    	 // Closed or unknown users return false; otherwise the DELETE result is returned.
    	 User user = Util.USERAPI.getUser(ZUID);
         if(user == null || user.isClosed()) {
                 return false;
         }
         String zaid = user.getZaid();
         Accounts.PropertiesURI propuri = Accounts.getPropertiesURI(zaid, ZUID, propertyName);
         return RestProtoUtil.DELETE(propuri);
    }

    @Override
    public UserAccount getAccount(long ZUID, int serviceId) throws IAMException {
        // Builds a UserAccount map for one service. Active users and active groups report the
        // service-details flag and time, defaulting to 1 and -1 when there is no row. Anyone else
        // reports 0 with the user's last-modified time, or -1 when the user is missing. Role ids
        // are read only when the status is not 0.
        String serviceName = ProtoUtil.getServiceName(serviceId);
        int active = 1;
        long createdTime = -1;
        User user = Util.USERAPI.getUser(ZUID);
        if(user != null && (user.isActive() || user.isActiveGroup())) {
	        	AccountsProto.Account.User.UserServiceDetails usd = RestProtoUtil.getAccounts(null, ZUID, serviceId);
	        	if(usd != null) {
	        		active  = usd.getIsActive();
	        		createdTime = usd.getCreatedTime();
	        	}
        } else {
        	active = 0;
        	if(user != null) {
	        		createdTime = user.getLastModifiedTime();
        	}
        }
        String roleId = null;
        if(active != 0) {
        		roleId = ProtoUtil.getUserRoleIds(user, serviceName);
        }
		HashMap<String, Object> map = new HashMap<String, Object>(5);
		map.put("SERVICE_ID", serviceId);
		map.put("ZUID", ZUID);
		map.put("ROLE_IDS", roleId == null?"":roleId);
		map.put("CREATED_TIME", createdTime);
		map.put("ACCOUNT_STATUS", active);
		UserAccount ua = new UserAccount();
		ua.initialize(map); 
		return ua;
    }

	public List<UserAccount> getAccounts(long ZUID) throws IAMException {
		// Returns one UserAccount for every known service, not only those the user has used.
		// Unknown users raise U102. Service details are fetched once and indexed by app id string,
		// so each service needs a map lookup rather than a remote call.
		User user = Util.USERAPI.getUser(ZUID);
		if(user == null) throw new IAMException(IAMException.IAMErrorCode.U102);
    	List<UserAccount> accounts = new ArrayList<>();
		AccountsProto.Account.User.UserServiceDetails[] serviceDetails = RestProtoUtil.getAllUserServiceDetails(null, ZUID);
		HashMap<String, AccountsProto.Account.User.UserServiceDetails> usdmap = null;
		if(serviceDetails != null) {
			usdmap = new HashMap<>(serviceDetails.length);
			for (AccountsProto.Account.User.UserServiceDetails usd : serviceDetails) {
				usdmap.put(usd.getAppId(), usd);
			}
		}
		for(Service service : Util.SERVICEAPI.getAllServices()) {
			AccountsProto.Account.User.UserServiceDetails usd = usdmap == null ? null : usdmap.get(String.valueOf(service.getServiceId())); 
			HashMap<String, Object> map = new HashMap<String, Object>(5);
			int active = 1;
	        long createdTime = -1;
	        if(user.isActive() || user.isActiveGroup()) {
	        		if(usd != null) {
	        			active = usd.getIsActive();
	        			createdTime = usd.getCreatedTime();
	        		}
	        } else {
	        		active = 0;
        			createdTime = user.getLastModifiedTime();
	        }
	        String roleId = ProtoUtil.getUserRoleIds(user, service.getServiceName());
	        map.put("SERVICE_ID", service.getServiceId());
			map.put("ZUID", ZUID);
			map.put("ROLE_IDS", roleId == null?"":roleId);
			map.put("CREATED_TIME", createdTime);
			map.put("ACCOUNT_STATUS", active);
			UserAccount ua = new UserAccount();
			ua.initialize(map);
	        accounts.add(ua);
		}
		return accounts;
	}

    @Override
    public UserEmail getEmail(String emailId) throws IAMException 
    {
        // Lowercases the id and looks up its owner through IAMProxy's user API, returning that
        // user's matching UserEmail; null input or no owner gives null.
        UserEmail userEmail = null;
        if(emailId!=null)
        {
            emailId = emailId.toLowerCase();
            User user = IAMProxy.getInstance().getUserAPI().getUser(emailId);
            userEmail = user != null ? user.getEmail(emailId) : null;
        }
        return userEmail;
    }
    

    public UserEmail getEmail(long ZUID, String emailId) throws IAMException
    {
        try
        {
            // A null name raises U102. Names without '@' are read as screen names and others as
            // user emails, and both are converted to UserEmail.
            if (emailId == null)
            {
                throw new IAMException(IAMException.IAMErrorCode.U102);
            }
            
            String zuid = String.valueOf(ZUID);
            
            if (emailId.indexOf('@') == -1)
            {
                // The path uses the zuid for both the account segment and the user segment.
                URI uri = Accounts.setPath(Accounts.RESOURCE.ACCOUNT.table()+"."+Accounts.RESOURCE.USER.table(), zuid, Accounts.RESOURCE.USER.table(), zuid, Accounts.RESOURCE.SCREENNAME.table(), emailId);

                AccountsProto.Account.User.ScreenName sn = RestProtoUtil.GET(uri);
    
                return ProtoToZliteUtil.toUserEmail(sn, zuid);
            }
            else
            {
                URI uri = Accounts.setPath(Accounts.RESOURCE.ACCOUNT.table()+"."+Accounts.RESOURCE.USER.table(), zuid, Accounts.RESOURCE.USER.table(), zuid, Accounts.RESOURCE.USEREMAIL.table(), emailId);
                
                AccountsProto.Account.User.UserEmail ue = RestProtoUtil.GET(uri);
    
                return ProtoToZliteUtil.toUserEmail(ue, zuid);
            }
        }
        catch (Exception ex)
        {
            if(ex instanceof IAMException)
            {
                throw (IAMException) ex;
            }
            throw new IAMException(IAMException.IAMErrorCode.Z101, ex);
        }
    }

    public List<Group> getInvitedGroups(long ZUID) throws IAMException
    {
        try
        {
            // Finds IAM groups in the personal group space that hold an invitation with status "0"
            // for this ZUID. Sub-resources are fetched with the groups unless lazy group loading
            // is on. null when the ZAID is unknown or no group matches.
            String zaid = RestProtoUtil.getZAIDFromZUID(String.valueOf(ZUID));

            if(zaid == null)
            {
                return null;
            }

            List<Group> grpList = null;

            // Get the invited groups
            Criteria c = new Criteria(Accounts.RESOURCE.GROUPINVITATION.INVITE_ZUID, ZUID).and(new Criteria(Accounts.RESOURCE.GROUPINVITATION.INVITE_STATUS, "0")).and(new Criteria(Accounts.RESOURCE.GROUP.GROUP_TYPE, AccountsConstants.GroupType.IAM.getType()));

            Accounts.GroupURI uri = Accounts.getGroupURI(AccountsConstants.PERSONAL_GROUP_SPACE).getQueryString().setCriteria(c).build();
            
            AccountsProto.Account.Group[] grps = Util.isEnabledLazyGroupLoading() ? RestProtoUtil.<AccountsProto.Account.Group[]>GETS(uri) : RestProtoUtil.<AccountsProto.Account.Group[]>GETS(ProtoToZliteUtil.toGroupURIWithSubResources(uri));

            if (grps != null && grps.length > 0)
            {
                grpList = new ArrayList<Group>(grps.length);
                for (AccountsProto.Account.Group grp : grps)
                {
                    grpList.add(ProtoToZliteUtil.toGroup(grp));
                }
            }
            return grpList;
        }
        catch(Exception ex)
        {
            if(ex instanceof IAMException)
            {
                throw (IAMException) ex;
            }
            throw new IAMException(IAMException.IAMErrorCode.Z101, ex);
        }
    }
    
    @Override
    public User getTicketUser(String ticket) throws IAMException
    {
        try
        {
            // Turns a login ticket into its user using one of three lookups. API token pairs are
            // found through the API-type auth-token record created on the API ticket domain. Other
            // token pairs are found through the all-domains token of the ADT digest, which must
            // hold a base-domain token equal to the BDT digest. Plain tickets use the user-ticket
            // record. Any miss returns null.
            LOGGER.log(Level.FINE, "ticket : :::: :: received");
            if(!Util.isValid(ticket))
            {
                return null;
            }
            if(AccountsUtil.isTokenPair(ticket))
            {
                LOGGER.log(Level.FINE, "@@@TOKENPAIRVALIDATION: ticket received");
                              
                if(AccountsUtil.isTokenPairAPI(ticket))
                {
                    TokenPairManager.TokenPairAuthHeader header = com.zoho.accounts.internal.util.Util.getInstanceForAPITokenWithZAID(ticket, null, false);

                    // Only API-type tokens created on IAMProxy.getAPITicketDomain() match.
                    Criteria c = new Criteria(Accounts.RESOURCE.TOKENPAIRAUTHTOKEN.CREATED_DOMAIN, IAMProxy.getAPITicketDomain()).and(Accounts.RESOURCE.TOKENPAIRAUTHTOKEN.TYPE, AccountsInternalConst.TokenPairAuthoTokenType.API.getIntValue());

                    AccountsProto.Account.User.UserAllDomainsToken.TokenPairAuthToken apiToken = Accounts.getTokenPairAuthTokenURI(header.getZaid(), header.getZuid(), "_@DOUBLE_SLASH@", header.getAuthtoken()).getQueryString().setCriteria(c).build().GET();

                    if(apiToken != null)
                    {
                        return ProtoToZliteUtil.toUser(apiToken.getParent().getZaid(), apiToken.getParent().getZuid());
                    }

                    return null;
                }                
                else
                {
                    TokenPairManager.TokenPairAuthHeader header = TokenPairManager.TokenPairAuthHeader.getInstance(ticket, null, false);
                
                    String digestAdt = com.zoho.accounts.internal.util.Util.getDigestADTFromTokenPair(header);

                    if(digestAdt != null)
                    {
                        String digestBDT = com.zoho.accounts.internal.util.Util.getDigestBDTFromTokenPair(digestAdt, header.getBdtToken());
                        if(digestBDT != null)
                        {
                            AccountsProto.Account.User.UserAllDomainsToken userADT = Accounts.getUserAllDomainsTokenURI(header.getZaid(), header.getZuid(), digestAdt).addSubResource(Accounts.RESOURCE.USERBASEDOMAINTOKEN.table(), new Criteria(Accounts.RESOURCE.USERBASEDOMAINTOKEN.BASE_DOMAIN_TOKEN, digestBDT)).GET();
                            // A matching ADT alone is not enough; the BDT digest must also match
                            // one of its base-domain token sub-resources.
                            if(userADT != null && userADT.getUserBaseDomainTokenCount() > 0)
                            {
                                return ProtoToZliteUtil.toUser(userADT.getParent().getZaid(), userADT.getParent().getZuid());
                            }
                        }   
                    }
                    
                    return null;
                }
            }

            AgentResourceProto.ZAID.ZUID.UserTicket ut = RestProtoUtil.GET(AgentResource.getUserTicketURI("_@DOUBLE_SLASH@","_@DOUBLE_SLASH@",ticket));

            if(ut == null)
            {
                return null;
            }
            
            return ProtoToZliteUtil.toUser(ut.getParent().getZaid(), ut.getZuid());
        }
        catch(Exception ex)
        {
            if(ex instanceof IAMException)
            {
                throw (IAMException) ex;
            }
            throw new IAMException(IAMException.IAMErrorCode.Z101, ex);
        }
    }
    
    public User getISCTicketUser(String iscTicket, long ZUID, String scope) throws IAMException
    {
        // Defaults internal to true; the next overload defaults serviceID to -1, each time calling
        // through Util.USERAPI.
        return Util.USERAPI.getISCTicketUser(iscTicket, ZUID, scope, true);
    }

    @Override
    public User getISCTicketUser(String iscTicket, long ZUID, String scope, boolean internal) throws IAMException
    {
        return Util.USERAPI.getISCTicketUser(iscTicket, ZUID, scope, -1, internal);
    }

    @Override
    public User getISCTicketUser(String iscTicket, long ZUID, String scope, int serviceID, boolean internal) throws IAMException
    {
        // Tickets must be 32 characters after trimming, and scope must not be null.
        if ((iscTicket == null) || (iscTicket.trim().length() != 32) || (scope == null))
        {
            return null;
        }

        AgentResourceProto.ZAID.ZUID.ISCTicket iscTkt = ProtoUtil.getISCTicket(iscTicket, serviceID,scope, internal);

        if (iscTkt != null)
        {
            long zuid = Long.parseLong(iscTkt.getZuid());

            // Internal lookups return the user only if the ticket belongs to ZUID; non-internal
            // lookups return the ticket's owner whatever ZUID was passed.
            if (zuid == ZUID || !internal)
            {
                return Util.USERAPI.getUser(zuid);
            }
        }
        return null;
    }
    
    @Override    
    public User getUser(long zuid) throws IAMException
    {
        // -1 and ZUIDs with no ZAID give null.
        if (zuid == -1)
        {
            return null;
        }
        final String zuidStr= String.valueOf(zuid);
        
        final String zaid=RestProtoUtil.getZAIDFromZUID(zuidStr);

        if(zaid == null)
        {
            String msg = "ZAID null for " + zuidStr;
            // A new Exception is passed so that the log records the caller's stack trace.
            LOGGER.log(Level.INFO, msg, new Exception());
            return null;
        }

        return ProtoToZliteUtil.toUser(zaid, zuidStr);
    }

    @Override
    public User getUser(String emailid) throws IAMException
    {
        // Lowercases the id and maps it to a ZUID. If none is found and the string is a valid
        // email, the login name derived from a blocked email is tried next; otherwise null is
        // returned.
        if (emailid == null)
        {
            return null;
        }
        try
        {
            emailid = emailid.toLowerCase();
            String zuid = RestProtoUtil.getZUIDFromEmail(emailid);
            if (zuid == null)
            {
                if (IAMUtil.isValidEmailId(emailid)) //edge case when its a blocked loginname
                {
                    String loginName = IAMUtil.getUserNameFromBlockedEmail(emailid);
                    if(IAMUtil.isValid(loginName))
                    {
                        return Util.USERAPI.getUser(loginName);
                    }
                }

                String msg = "ZAID null for " + emailid;
                LOGGER.log(Level.INFO, msg, new Exception());
                return null;
            }
            // The final load goes through Util.USERAPI.getUser(long) rather than this object
            // directly.
            return Util.USERAPI.getUser(IAMUtil.getLong(zuid));
        }
        catch(Exception ex)
        {
            if(ex instanceof IAMException)
            {
                throw (IAMException) ex;
            }
            throw new IAMException(IAMException.IAMErrorCode.Z101, ex);
        }
    }
    
    @Override    
    public UserEmail getPrimaryEmail(long ZUID) throws IAMException
    {
        try
        {
            String zuid = String.valueOf(ZUID);

            // Reads the user with only primary emails attached and converts the first one with the
            // user's status; null when there is no user or no primary email.
            URI uri = Accounts.setPath(Accounts.RESOURCE.ACCOUNT.table()+"."+Accounts.RESOURCE.USER.table(), zuid, Accounts.RESOURCE.USER.table(), zuid).addSubResource(Accounts.RESOURCE.USEREMAIL.table(), new Criteria(Accounts.RESOURCE.USEREMAIL.IS_PRIMARY, true));

            AccountsProto.Account.User u = RestProtoUtil.GET(uri);

            if (u == null || u.getUserEmailCount() <= 0)
            {
                return null;
            }

            return ProtoToZliteUtil.toUserEmail(u.getUserEmail(0), zuid, u.getUserStatus());
        }
        catch(Exception ex)
        {
            if(ex instanceof IAMException)
            {
                throw (IAMException) ex;
            }
            throw new IAMException(IAMException.IAMErrorCode.Z101, ex);
        }
    }

    @Override
    public String getUserName(long ZUID) throws IAMException
    {
        try
        {
            String zuid = String.valueOf(ZUID);

            String zaid = RestProtoUtil.getZAIDFromZUID(zuid);

            if(zaid == null)
            {
                return null;
            }

            // Loads the full user only to read its login name; null for an unknown ZAID or user.
            User u = ProtoToZliteUtil.toUser(zaid, zuid);

            return u != null ? u.getLoginName() :  null;
        }
        catch(Exception ex)
        {
            if(ex instanceof IAMException)
            {
                throw (IAMException) ex;
            }
            throw new IAMException(IAMException.IAMErrorCode.Z101, ex);
        }
    }

    @Override    
    public List<UserEmail> getUserEmail(long ZUID) throws IAMException
    {
        try
        {
            String zuid = String.valueOf(ZUID);

            // Returns emails first, then screen names, in one list, each converted with the user's
            // status. null when the user is missing, and an empty list when the user has neither.
            URI uri = Accounts.setPath(Accounts.RESOURCE.ACCOUNT.table()+"."+Accounts.RESOURCE.USER.table(), zuid, Accounts.RESOURCE.USER.table(), zuid).addSubResource(Accounts.RESOURCE.USEREMAIL.table()).addSubResource(Accounts.RESOURCE.SCREENNAME.table());

            AccountsProto.Account.User u = RestProtoUtil.GET(uri);

            List<UserEmail> l = null;

            if (u != null)
            {
                l = new ArrayList<UserEmail>(u.getUserEmailCount() + u.getScreenNameCount());

                if (u.getUserEmailCount() > 0)
                {
                    for (AccountsProto.Account.User.UserEmail ue : u.getUserEmailList())
                    {
                        l.add(ProtoToZliteUtil.toUserEmail(ue, zuid, u.getUserStatus()));
                    }
                }
                if  (u.getScreenNameCount() > 0)
                {
                    for (AccountsProto.Account.User.ScreenName scr : u.getScreenNameList())
                    {
                       l.add(ProtoToZliteUtil.toUserEmail(scr, zuid, u.getUserStatus()));
                    }
                }
            }
            return l;
        }
        catch(Exception ex)
        {
            if(ex instanceof IAMException)
            {
                throw (IAMException) ex;
            }
            throw new IAMException(IAMException.IAMErrorCode.Z101, ex);
        }
    }

    @Override    
    public UserPreference getUserPreference(long ZUID) throws IAMException
    {
        try
        {
            String zuidStr=String.valueOf(ZUID);

            String zaid=RestProtoUtil.getZAIDFromZUID(zuidStr);

            if(zaid == null)
            {
                return null;
            }

            Accounts.PreferenceURI prefuri=Accounts.getPreferenceURI(zaid,ZUID);
            Accounts.UserPhotoURI photouri=Accounts.getUserPhotoURI(zaid,ZUID);
            
            // The photo and preference records are read separately and merged. null only when both
            // are missing, so a user with just one of them still gets a preference object.
            AccountsProto.Account.User.UserPhoto photo=RestProtoUtil.GET(photouri);
            
            AccountsProto.Account.User.Preference p=RestProtoUtil.GET(prefuri);

            if(p==null && photo==null)
            {
                return null;
            }
            return ProtoToZliteUtil.toUserPreference(zuidStr, p, photo);
        }
        catch(Exception ex)
        {
            if(ex instanceof IAMException)
            {
                throw (IAMException) ex;
            }
            throw new IAMException(IAMException.IAMErrorCode.Z101, ex);
        }
    }

    @Override
    public List<Group> getUserGroups(long ZUID) throws IAMException
    {
        // Appends personal groups to the list returned for org groups, changing that list in
        // place; when there are no org groups the personal list is returned alone.
        List<Group> groupList = Util.USERAPI.getOrgGroups(ZUID);
        
        List<Group> personalGroupList = Util.USERAPI.getPersonalGroups(ZUID);
        
        if (groupList == null)
        {
            return personalGroupList;
        }
        if (personalGroupList != null)
        {
            groupList.addAll(personalGroupList);
        }
        return groupList;
    }
    
    @Override
    public List<Group> getOrgGroups(long ZUID) throws IAMException
    {
        // Starts at 0 with getProxyAPIResultsThreshold() as the limit, so internalGetUserOrgGroups
        // stops after that many groups.
        return Util.USERAPI.internalGetUserOrgGroups(ZUID, 0, Util.getProxyAPIResultsThreshold());
    }

    @Override
    public List<Group> getPersonalGroups(long ZUID) throws IAMException
    {
        // Same offset and limit for the personal group space.
        return Util.USERAPI.internalGetUserPersonalGroups(ZUID, 0, Util.getProxyAPIResultsThreshold());
    }    

    public int getUserGroupsCount(long ZUID) throws IAMException
    {
        // Adds the number of org group ids, which includes parent groups through getZGIDs, to a
        // COUNT of personal IAM groups that have this member.
        List<Long> orgGrpIDS = Util.USERAPI.getOrgGroupIds(ZUID);
        int count = orgGrpIDS != null ? orgGrpIDS.size() : 0;

        Accounts.GroupURI uri = Accounts.getGroupURI(AccountsConstants.PERSONAL_GROUP_SPACE);

        Criteria criteria = new Criteria(Accounts.RESOURCE.GROUPMEMBER.ZUID, ZUID).and(Accounts.RESOURCE.GROUP.GROUP_TYPE, AccountsConstants.GroupType.IAM.getType());

        uri = uri.getQueryString().setCriteria(criteria).build();

        count += RestProtoUtil.COUNT(uri);

        return count;
    }
    
    public int getUserRole(long ZUID,long ZOID) throws IAMException
    {
        try
        {
            // The account is found from the ZUID, not from the ZOID argument; -1 when no user
            // record comes back.
            String zaid=RestProtoUtil.getZAIDFromZUID(String.valueOf(ZUID));

            AccountsProto.Account.User user=RestProtoUtil.GET(Accounts.getUserURI(zaid,ZUID));

            return user != null ? user.getUserRole(): -1;
        }
        catch(Exception ex)
        {
            if(ex instanceof IAMException)
            {
                throw (IAMException) ex;
            }
            throw new IAMException(IAMException.IAMErrorCode.Z101, ex);
        }
    }

    @Override    
    public long getZOID(long ZUID) throws IAMException
    {
        try
        {
            // -1 for ZUID -1, an unknown ZAID, or an account whose type is not an org. Otherwise
            // the ZAID itself is the ZOID.
            if(ZUID==-1)
            {
                return -1;
            }
            String zaid=RestProtoUtil.getZAIDFromZUID(String.valueOf(ZUID));

            if(zaid==null)
            {
                return -1;
            }
            AccountsProto.Account acc=RestProtoUtil.GET(Accounts.getAccountURI(zaid));

            if(acc != null && AccountsConstants.AccountType.getAccountType(acc.getAccountType()).isOrg())
            {
                return Long.valueOf(zaid);
            }

            return -1;
        }
        catch(Exception ex)
        {
            if(ex instanceof IAMException)
            {
                throw (IAMException) ex;
            }
            throw new IAMException(IAMException.IAMErrorCode.Z101, ex);
        }
    }

    @Override
    public boolean isEmailExist(String emailId) throws IAMException
    {
        // A valid name that is blocked counts as existing even when no user owns it.
        if (IAMUtil.isValid(emailId) && Util.isUserNameBlocked(emailId))
        {
            return true;
        }
        return Util.USERAPI.getEmail(emailId)!=null;
    }

    @Override    
    public boolean isOrgUser(long ZUID) throws IAMException
    {
        // Any ZOID other than -1 counts as an org user.
        return (Util.USERAPI.getZOID(ZUID)!=-1);
    }

    @Override    
    public boolean isUserExist(String userName) throws IAMException
    {
        // User names and emails share one lookup, so this calls isEmailExist.
        return Util.USERAPI.isEmailExist(userName);
    }
    
    @Override
    public boolean isUserPhotoExist(long ZUID) throws IAMException
    {
        String zaid=RestProtoUtil.getZAIDFromZUID(String.valueOf(ZUID));

        if(zaid==null)
        {
            return false;
        }
        Accounts.UserPhotoURI puri=Accounts.getUserPhotoURI(zaid,ZUID);

        AccountsProto.Account.User.UserPhoto userPhoto=RestProtoUtil.GET(puri);

        return (userPhoto != null && userPhoto.getIsPhotoExists());
    }
    
    @Override
    public boolean isValidZUID(long ZUID) throws IAMException
    {
        User user=Util.USERAPI.getUser(ZUID);
        // Statuses 3 and 4 make a ZUID invalid, and so does a missing user.
        return (user != null && user.getUserStatus() != 3 && user.getUserStatus() != 4);
    }

    public boolean resetPassword(long ZUID, String newPassword) throws IAMException
    {
        // Runs the role check with the flags (false, true). Tokens are removed after the reset
        // only when the caller is an org admin of the same org and
        // DELETE_USERAUTHTOKEN_RESETPASSWORDBYADMIN is on.
        User user=Util.USERAPI.getUser(ZUID);
        User currentUser = IAMUtil.getCurrentUser();
        boolean removeAuthTokens=false;
        if (user == null)
        {
            throw new IAMException(IAMException.IAMErrorCode.U101);
        }
        if (!CSPersistenceAPIImpl.isAPIAllowedForCurrentUserRole(user, false, true))
        {
            throw new IAMException(IAMException.IAMErrorCode.ACL01);
        }
        if (currentUser != null && currentUser.isOrgAdmin() && currentUser.getZOID() == user.getZOID() && AccountsConfiguration.DELETE_USERAUTHTOKEN_RESETPASSWORDBYADMIN.toBooleanValue())
        {
            removeAuthTokens = true;
        }
        return resetPassword(ZUID, newPassword, removeAuthTokens);
    }

    public boolean resetPassword(long ZUID, String newPassword, boolean removeAuthtokens) throws IAMException
    {
        // Defaults the hash function to null.
        return resetPassword(ZUID, newPassword, removeAuthtokens, null);
    }

    public boolean resetPassword(long ZUID, String newPassword, boolean removeAuthTokens, String hashFunction) throws IAMException
    {
       // Defaults isOTP to false.
       return resetPassword(ZUID, newPassword, removeAuthTokens, hashFunction, false);
    }

    public boolean resetPassword(long ZUID, String newPassword, boolean removeAuthtokens, boolean isOTP) throws IAMException
    {
        // Keeps the caller's OTP flag with no hash function.
        return resetPassword(ZUID, newPassword, removeAuthtokens, null, isOTP);
    }
    
    public boolean resetPassword(long ZUID, String newPassword, boolean removeAuthTokens, String hashFunction, boolean isOTP) throws IAMException
    {
        // An empty password raises U110, a missing user U101 and a closed one U127, then the role
        // check runs with (true, true). Password-policy errors for which the validator has a
        // message are raised again with getPasswordPolicyErrorMessage's text. ISC tickets and API
        // sessions are removed only after a successful reset with removeAuthTokens.
        if (!Util.isValid(newPassword))
        {
            throw new IAMException(IAMException.IAMErrorCode.U110);
        }
        User user=Util.USERAPI.getUser(ZUID);
        if(user==null)
        {
            throw new IAMException(IAMException.IAMErrorCode.U101);
        }
        if(user.isClosed())
        {
            throw new IAMException(IAMException.IAMErrorCode.U127);
        }

        if(!CSPersistenceAPIImpl.isAPIAllowedForCurrentUserRole(user, true, true))
        {
            throw new IAMException(IAMException.IAMErrorCode.ACL01);
        }

        boolean result = false;
        try
        {
            result = CSPersistenceAPIImpl.resetPassword(ZUID, newPassword, hashFunction, isOTP);
        }
        catch(IAMException e)
        {
            if(Util.isValid(PasswordValidator.getErrorMessage(IAMUtil.getCurrentRequest(), e.getErrorCodeObj())))
            {
                throw new IAMException(e.getErrorCode(), Util.getPasswordPolicyErrorMessage(e.getErrorCodeObj()));
            }
            else
            {
                throw e;
            }
        }
        if(result && removeAuthTokens)
        {
            Util.AUTHAPI.deleteAllISCTicket(user.getZUID(), false);
            OAuth2Util.removeAllApiSessions(user);
        }
        return result;
    }

	
	public boolean resendConfirmation(String emailId, String ipAddress) throws IAMException
	{
		// Sends the confirmation mail again for active users and for users whose real status is 6
		// or 7. The role check is skipped for the service whose name is tested below. sendPassword
		// is true when the user has no password record and uses the identity provider compared
		// below; a failed password read is logged and counts as no record. Unknown users and other
		// statuses return false.
		User user = Util.USERAPI.getUser(emailId);
		if(user != null && (user.isActive() || user.getUserRealStatus() == 6 || user.getUserRealStatus() == 7))
		{
			Service service = Util.getCurrentService();
			if((service != null && service.getServiceName().equals("ZohoProjects")) || CSPersistenceAPIImpl.isAPIAllowedForCurrentUserRole(user,true,true))
			{
				AccountsProto.Account.User.Password passwd = null;
				try {
					passwd = Accounts.getPasswordURI(user.getZaid(), user.getZUID() + "").GET();
				}catch(ResourceException e) {
					LOGGER.log(Level.INFO, "Exception while getting user password for Resending confirmation", e);
				}
				boolean sendPassword = passwd == null && user.getIDP() == AccountsConstants.IdentityProvider.ZOHO.dbValue();
				String serviceName = service != null ? service.getServiceName() : Util.getIAMServiceName();
				String serviceUrl = (service != null ? service.getWebUrl() : Util.getIAMURL());
				return Confirmation.SEND(emailId, user, null, ipAddress, serviceName, serviceUrl, sendPassword);
			}
			else
			{
				throw new IAMException(IAMErrorCode.ACL01);
			}
		}
		return false;
	}
	
	public List<UserEmail> getLoginNames(Long[] ZUIDs)throws IAMException
	{
		// Collects every login-name entry of each user, possibly several per user; null when
		// getUsers returns null.
		List<User> users = Util.USERAPI.getUsers(ZUIDs);
		List<UserEmail> l = null;
		if(users != null)
		{
			l = new ArrayList<UserEmail>(users.size());
			for(User user : users)
			{
				for(UserEmail ue : user.getEmails())
				{
					if(ue.isLoginName()) {
						l.add(ue);
					}
				}
			}
		}
		return l;
	}
	
	@Override
	public VO getDisplayNames(Long[] listZUID) throws IAMException
	{
		// Maps each ZUID string to the display name, or to the full name when the display name is
		// null.
		List<User> users = Util.USERAPI.getUsers(listZUID);	
		if(users != null)
		{
			Map<String,Object> l = new HashMap<String,Object>(users.size());
			String CN= null;
			for(User u : users) {
				l.put(String.valueOf(u.getZUID()), (CN=u.getDisplayName()) == null ? u.getFullName() : CN);
			}
			return new VO(l);
		}
		return null;
	}
	
	@Override
	public List<User> getUsers(String [] userNames) throws IAMException
	{
		// Arrays at or above "getusers.api.array.value" (default 1000) are refused: 1000 names
		// raise U122 and 999 pass. Names with '@' are looked up as emails and the rest as user
		// names, each list without duplicates, using one IN query per kind. The ZUIDs from both go
		// to getUsers(Long[]), which drops duplicates, so a user named both ways appears once.
		try
		{
			if(userNames == null ){
				return null;
			}
			else if(userNames.length >= Integer.parseInt(AccountsConfiguration.getConfiguration("getusers.api.array.value","1000"))){
				throw new IAMException(IAMErrorCode.U122);
			}
			else{
				List<String> userNamesList = new ArrayList<String>(userNames.length);
				List<String> emailsList = new ArrayList<String>(userNames.length);
				
				for(String userName : userNames){
					if(userName.contains("@")){
						if(!emailsList.contains(userName)){
							emailsList.add(userName);
						}
					}
					else{
						if(!userNamesList.contains(userName)){
							userNamesList.add(userName);
						}
					}
				}
				
				ArrayList<Long> zuidList = new ArrayList<Long>(userNames.length);
				
				if(userNamesList.size() > 0){
					Criteria c = new Criteria(AgentResource.RESOURCE.USERNAME.USER_NAME,Criteria.Comparator.IN,(Object[]) userNamesList.toArray(new String[userNamesList.size()]));
					AgentResource.UserNameURI usernameuri =AgentResource.getUserNameURI("_@DOUBLE_SLASH@", "_@DOUBLE_SLASH@").getQueryString().setCriteria(c).build();
					UserName[] userNamesObj =RestProtoUtil.getAllMessages(usernameuri);
					if(userNamesObj != null){
						for(UserName userName : userNamesObj){
							zuidList.add(Long.parseLong(userName.getZuid()));
						}
					}	
				}	
				
				if(emailsList.size() > 0){
					Criteria c = new Criteria(AgentResource.RESOURCE.EMAIL.EMAIL_ID,Criteria.Comparator.IN, (Object[]) emailsList.toArray(new String[emailsList.size()]));
					AgentResource.EmailURI emailuri =AgentResource.getEmailURI("_@DOUBLE_SLASH@","_@DOUBLE_SLASH@").getQueryString().setCriteria(c).build();
					Email[] emailObj =RestProtoUtil.getAllMessages(emailuri);
					if(emailObj != null){
						for(Email email : emailObj){
							zuidList.add(Long.parseLong(email.getZuid()));
						}
					}
				}	
				return Util.USERAPI.getUsers(zuidList.toArray(new Long[zuidList.size()]));
			}
		}
		catch(Exception ex)
		{
			if(ex instanceof IAMException)
			{
				throw (IAMException) ex;
			}
			LOGGER.log(Level.INFO,null,ex);
			throw new IAMException(IAMErrorCode.Z101,ex);
		}
	}
	
	@Override
	public VO getDisplayNames(String [] userNames) throws IAMException
	{
		// Keys the result by each name as given; the first user who owns it as an email or name
		// supplies the display name, and names with no owner are left out.
		List<User> users = Util.USERAPI.getUsers(userNames);
		if(users == null)return null;
		Map<String,Object> dissplayMap = new HashMap<String,Object>(users.size());
		for( String userName : userNames ){
			for ( User user : users ) {
				if(user.getEmail(userName) != null){
					dissplayMap.put( userName, user.getDisplayName() );
					break;
				}
			}
		}
		return new VO(dissplayMap);
	}
	
	@Override
	public boolean addAllowedIPForUser(long ZUID, String ipAddress) throws IAMException
	{
		// A single IP is stored as a range with no end.
		return addAllowedIPRangeForUser(ZUID, ipAddress, null);
	}
	
	@Override
	public boolean addAllowedIPRangeForUser(long ZUID, String fromIpRange,String toIpRange) throws IAMException
	{
		// Works only for active users who pass the role check. Both ends go through IP_LONG and
		// back through IP_STRING, so the stored text is in normalised form. false only when no
		// ZAID is found.
		User user = Util.USERAPI.getUser(ZUID);
		if(user == null)
		{
			throw new IAMException(IAMErrorCode.U101);
		}
		if(!user.isActive())
		{
			throw new IAMException(IAMErrorCode.U120);
		}
		if(!CSPersistenceAPIImpl.isAPIAllowedForCurrentUserRole(user, true, true))
		{
			throw new IAMException(IAMErrorCode.ACL01);
		}
		if(!Util.isValid(fromIpRange))
		{
			throw new IAMException(IAMErrorCode.IP101,"Invalid IP Specified");
		}
		
		long fromIpRangeInLong = IPUtil.IP_LONG(fromIpRange);
		long toIpRangeInLong = Util.isValid(toIpRange) ?  IPUtil.IP_LONG(toIpRange)  : -1;
		
		// Numeric example: start 200 with end 100 raises IP102, start 100 with end 200 passes, and
		// no end gives -1 and skips the check.
		if(toIpRangeInLong != -1 && (fromIpRangeInLong > toIpRangeInLong))
		{
			throw new IAMException(IAMErrorCode.IP102,"Invalid start range IP");
		}
		
		fromIpRange = IPUtil.IP_STRING(fromIpRangeInLong);
		// Without an end address the range covers only the start address
		toIpRange = toIpRangeInLong == -1 ? fromIpRange : IPUtil.IP_STRING(toIpRangeInLong);
		
		String ZAID = RestProtoUtil.getZAIDFromZUID(String.valueOf(ZUID));
		if(ZAID != null)
		{
			UserAuthorizedIpURI uaiu = Accounts.getUserAuthorizedIpURI(ZAID, ZUID);
			AccountsProto.Account.User.UserAuthorizedIp.Builder uaiB = AccountsProto.Account.User.UserAuthorizedIp.newBuilder().setFromIp(fromIpRange).setToIp(toIpRange);
			RestProtoUtil.POST(uaiu, uaiB.build());
			return true;
		}
		return false;
	}
	
	@Override
	public List<IPRange> getAllowedIPRanges(long ZUID) throws IAMException
	{
		try
		{
			// Converts each stored range with toIPRange; null when GETS returns null.
			String ZAID = RestProtoUtil.getZAIDFromZUID(String.valueOf(ZUID));
			UserAuthorizedIpURI uaiu = Accounts.getUserAuthorizedIpURI(ZAID, ZUID);
			
			UserAuthorizedIp [] uais = RestProtoUtil.GETS(uaiu);
			if(uais == null){
				return null;
			}
			List<IPRange> l = new ArrayList<IPRange>(uais.length);
			for(UserAuthorizedIp uai : uais)
			{
				IPRange ip = ProtoToZliteUtil.toIPRange(uai);
				l.add(ip);
			}
			return l;
		}
		catch(Exception ex)
		{
			if(ex instanceof IAMException)
			{
				throw (IAMException) ex;
			}
			throw new IAMException(IAMErrorCode.Z101,ex);
		}
	}
	
	public boolean isTrustedDomain(long ZUID, String serviceurl) throws  IAMException
	{
		// Leaves the check to IAMUtil.isTrustedDomain.
		return IAMUtil.isTrustedDomain(ZUID,serviceurl);
	}
	
	public boolean addTrustedDomain(long ZUID,String domain) throws IAMException
	{
		// Adds the domain without an IP.
		return addTrustedDomain(ZUID, domain, null);
	}
	
	public boolean addTrustedDomain(long ZUID,String domain,String ipaddress) throws IAMException
	{
		// Adds the domain with the current time and an optional IP. The role check applies only
		// when "enable.aclcheck.addtrusteddomain" is "true", which is the default, and there is a
		// current user. Unknown users return false.
		User user = Util.USERAPI.getUser(ZUID);
		if(user != null)
		{
			if("true".equals(AccountsConfiguration.getConfiguration("enable.aclcheck.addtrusteddomain","true")) && IAMUtil.getCurrentUser() != null && !CSPersistenceAPIImpl.isAPIAllowedForCurrentUserRole(user,true,true))
			{
				throw new IAMException(IAMErrorCode.ACL01);
			}
			else
			{
				TrustedDomain.Builder builder = TrustedDomain.newBuilder().setTrustedDomain(domain).setCreatedTime(System.currentTimeMillis());
				if(Util.isValid(ipaddress))
				{
					builder.setIpAddress(ipaddress);
				}
				RestProtoUtil.POST(Accounts.getTrustedDomainURI(user.getZaid(), ZUID), builder.build());
				return true;
			}	
		}
		return false;
	}
	
	@Override
	public boolean deleteTrustedDomain(long ZUID,String domain)throws IAMException
	{
		// Statuses 5 and 2 and unknown users return false; otherwise the DELETE result is
		// returned.
		AccountsProto.Account.User userProto = RestProtoUtil.getUserByZUID(""+ZUID);
		if(userProto != null && userProto.getUserStatus() != 5 && userProto.getUserStatus() != 2){
			return RestProtoUtil.DELETE(Accounts.getTrustedDomainURI(userProto.getParent().getZaid(), ZUID, domain));
		}
		return false;			
	}
	
	@Override
	public List<String> getTrustedDomains(long ZUID) throws IAMException
	{
		// Returns only the domain names. null when the ZAID is unknown or no domains are stored,
		// never an empty list.
		String zaid = RestProtoUtil.getZAIDFromZUID(String.valueOf(ZUID));
		if (zaid != null) {
			TrustedDomain[] tds = RestProtoUtil.GETS(Accounts.getTrustedDomainURI(zaid, ZUID));
			if ((tds != null) && (tds.length > 0))
			{
				List<String> domainList = new ArrayList<String>(tds.length);
				for (TrustedDomain td : tds)
				{
					domainList.add(td.getTrustedDomain());
				}
				return domainList;
			}
		}
		return null;
	}
	
	@Override
	public List<AccountsProto.Account.User.TrustedDomain> getAllTrustedDomains(long ZUID) throws IAMException {
		// Same lookup, but returns the whole TrustedDomain protos copied into a new list.
		String zaid = RestProtoUtil.getZAIDFromZUID(String.valueOf(ZUID));
		if (zaid != null) {
			TrustedDomain[] tds = RestProtoUtil.GETS(Accounts.getTrustedDomainURI(zaid, ZUID));
			if ((tds != null) && (tds.length > 0)) {
				List<AccountsProto.Account.User.TrustedDomain> domainList = new ArrayList<AccountsProto.Account.User.TrustedDomain>(tds.length);
				for (TrustedDomain td : tds) {
					domainList.add(td);
				}
				return domainList;
			}
		}
		return null;
	}
	
	
	@Override
	public List<UserSession> getAllSessions(long ZUID) throws IAMException
	{
		try
		{
			// Reads sessions from one of two stores. With the IAM ticket model disabled, each
			// all-domains token of the user becomes a session, paired with the first API-type
			// token-pair auth token under it when there is one. Otherwise user tickets are read
			// ordered by creation time. null when nothing is found.
			if(AccountsUtil.isIAMTicketModelDisabled()) {
				String zaid = RestProtoUtil.getZAIDFromZUID(ZUID);
				if(zaid != null) {
					UserAllDomainsToken [] uADTs = Accounts.getUserAllDomainsTokenURI(zaid, ZUID).addSubResource(Accounts.RESOURCE.TOKENPAIRAUTHTOKEN.table(), new Criteria(Accounts.RESOURCE.TOKENPAIRAUTHTOKEN.TYPE, TokenPairAuthoTokenType.API.getIntValue())).GETS();
					if(uADTs != null && uADTs.length > 0){
						List<UserSession> usList = new ArrayList<UserSession>(uADTs.length);
						for(UserAllDomainsToken uADT : uADTs){
							String apiToken =  null;
							if(uADT.getTokenPairAuthTokenCount() > 0) {
								apiToken = uADT.getTokenPairAuthTokenList().get(0).getAuthToken();
							}
							usList.add(ProtoToZliteUtil.toUserSession(uADT, apiToken));
						}
						return usList;
					}
				}
			}
			else {
				UserTicket [] uts = RestProtoUtil.GETS(AgentResource.getUserTicketURI("_@DOUBLE_SLASH@", String.valueOf(ZUID)).getQueryString().setOrderBy(AgentResource.RESOURCE.USERTICKET.CREATED_TIME.column(), false).build());
				if(uts != null && uts.length > 0)
				{
					List<UserSession> usList = new ArrayList<UserSession>(uts.length);
					for(UserTicket ut : uts)
					{
						usList.add(ProtoToZliteUtil.toUserSession(ut));
					}
					return usList;
				}
			}
		}
		catch(Exception ex)
		{
			if(ex instanceof IAMException)
			{
				throw (IAMException) ex;
			}
			throw new IAMException(IAMErrorCode.Z101,ex);
		}
		return null;
	}
	
	@Override
	public boolean closeAllSessions(long ZUID) throws IAMException
	{
		// The role check runs only when there is a current user. Deletes the user's tickets and,
		// when the ZAID is known, every all-domains token. The result is the ticket delete's
		// unless that was false, in which case the token delete's result is used, so true means at
		// least one delete reported true.
		User user = Util.USERAPI.getUser(ZUID);
		
		String [] roles = new String[]{"IAMAdmininistrator","IAMOperator","SupportAdmin","IAMSupportAdmin"};
		
		if(IAMUtil.getCurrentUser() != null && !CSPersistenceAPIImpl.isAPIAllowedForCurrentUserRole(IAMUtil.getCurrentUser(),user, true, true, roles))
		{
			//Current user is not allowed to close this user's sessions
			throw new IAMException(IAMErrorCode.ACL01);
		}
		
		boolean flag =RestProtoUtil.DELETE(AgentResource.getUserTicketURI("_@DOUBLE_SLASH@", ZUID));

		String zaid = RestProtoUtil.getZAIDFromZUID(ZUID);
		if(zaid != null) {
			boolean newFlag = RestProtoUtil.DELETE(Accounts.getUserAllDomainsTokenURI(zaid, ZUID));
			if(!flag) {
				flag = newFlag;
			}
		}
		return flag;
	}
	
	@Override
	public boolean closeOtherSessions(long ZUID,String ticket) throws IAMException
	{
		// Deletes every session except the given one and tags the delete with signout_type RTO.
		// Plain tickets exclude the ticket itself. A token pair is first turned into its ADT
		// digest, from the API token's parent or from the header. Then either all other
		// all-domains tokens (ticket model disabled) or all other tickets are deleted. false for
		// an empty ticket or when no digest is found.
		if(IAMUtil.isValid(ticket))
		{
			if(!AccountsUtil.isTokenPair(ticket))
			{
				UserTicketURI uturi = AgentResource.getUserTicketURI("_@DOUBLE_SLASH@", ZUID).getQueryString().setCriteria(new Criteria(AgentResource.RESOURCE.USERTICKET.TICKET,Criteria.Comparator.NOT_EQUALS, ticket)).build();
				uturi.addAttribute("signout_type", AuditOperation.RTO.dbValue());
				return RestProtoUtil.DELETE(uturi);
			}
			else
			{
				TokenPairAuthHeader header = null;
				String digestADT = null;
				
				if(AccountsUtil.isTokenPairAPI(ticket)) {
					header = com.zoho.accounts.internal.util.Util.getInstanceForAPITokenWithZAID(ticket, null, false);
					UserAllDomainsToken.TokenPairAuthToken apiToken = RestProtoUtil.GET(Accounts.getTokenPairAuthTokenURI(header.getZaid(), header.getZuid(), "_@DOUBLE_SLASH@", header.getAuthtoken()));
					if(apiToken != null) {
						digestADT = apiToken.getParent().getToken();
					}
				}
				else {
					header = TokenPairAuthHeader.getInstance(ticket, null, false);
					digestADT = com.zoho.accounts.internal.util.Util.getDigestADTFromTokenPair(header);
				}
				
				if(digestADT != null)
				{
					if(AccountsUtil.isIAMTicketModelDisabled()) {
						UserAllDomainsTokenURI uadturi = Accounts.getUserAllDomainsTokenURI(header.getZaid(), header.getZuid()).getQueryString().setCriteria(new Criteria(Accounts.RESOURCE.USERALLDOMAINSTOKEN.TOKEN, Criteria.Comparator.NOT_EQUALS, digestADT)).build();
						uadturi.addAttribute("signout_type", AuditOperation.RTO.dbValue());
						return RestProtoUtil.DELETE(uadturi);
					}
					else {
						UserTicketURI uturi = AgentResource.getUserTicketURI("_@DOUBLE_SLASH@", ZUID).getQueryString().setCriteria(new Criteria(AgentResource.RESOURCE.USERTICKET.TICKET,Criteria.Comparator.NOT_EQUALS, digestADT)).build();
						uturi.addAttribute("signout_type", AuditOperation.RTO.dbValue());
						return RestProtoUtil.DELETE(uturi);
					}					
				}
			}
		}
		return false;
	}
	
	@Override
	public boolean isPasswordPolicyMatches(long ZUID, String password) throws IAMException{
		// Returns true or throws. A password equal to any of the user's emails raises PP104. Org
		// users are checked by CSPersistenceAPIImpl. Personal users get a length check only when
		// "enable.defaultpassword.len_validation" is "true"; with a minimum of 8, a 7-character
		// password raises PP101.
		User user = Util.USERAPI.getUser(ZUID);
		if(user == null)
		{
			throw new IAMException(IAMErrorCode.U101);
		}
		List<UserEmail> emails = user.getEmails();
		if(emails != null)
		{
			for(UserEmail userEmail:emails)
			{
				if(userEmail != null && userEmail.getEmailId().equals(password)){
					throw new IAMException(IAMErrorCode.PP104);
				}
			}
		}
		if(user.isOrgUser()){
			return CSPersistenceAPIImpl.isPasswordPolicyMatches(user.getZUID()+"", password);
		}
		else if("true".equals(AccountsConfiguration.getConfiguration("enable.defaultpassword.len_validation","false"))){
			int userPasswordMinLen = Util.getUserPasswordDefaultMinLength();
			int userPasswordMaxLen = Util.getUserPasswordDefaultMaxLength();
			if (!Util.isValid(password)) {
				throw new IAMException(IAMErrorCode.U110);
            } else if (password.length() < userPasswordMinLen) {
                throw new IAMException(IAMErrorCode.PP101,"Password length should not be less than "+userPasswordMinLen+" character");
            } else if (password.length() > userPasswordMaxLen) {
                throw new IAMException(IAMErrorCode.PP106,"Password length should not be greater than "+userPasswordMaxLen+" character");
            }
		}
        return true;
    }
	
	public Properties getPasswordHistory(long ZUID, int total) throws IAMException
	{
		// Reads at most total entries ordered on modified time and keys them by that time, with
		// values built by getUserPassInfo from password and salt. Entries with the same time share
		// one key, and the later one replaces the earlier. null when the ZAID or the result is
		// missing.
		String zidStr = String.valueOf(ZUID);
		String zaid = RestProtoUtil.getZAIDFromZUID(zidStr);
		if(zaid == null){
			return null;
		}
		PasswordHistoryURI phuri = Accounts.getPasswordHistoryURI(zaid, zidStr);
		phuri.setQueryString(phuri.getQueryString().setOrderBy(Accounts.RESOURCE.PASSWORDHISTORY.MODIFIED_TIME.column(), false).setLimit(0,total));
		PasswordHistory [] phs = RestProtoUtil.GETS(phuri);
		if(phs == null)
		{
			return null;
		}
		Properties passwordProps = new Properties();
		for(PasswordHistory ph : phs)
		{
			passwordProps.put(ph.getModifiedTime(), ProtoConverterUtil.getUserPassInfo(ph.getPassword(), ph.getSalt(), null, null));
		}
		return passwordProps;
	}
	

	@Override
	public int getRemainingDaysOfPasswordExpiry(long ZUID) throws IAMException {
		// Unknown users raise U101. Personal users, users without a password set time and users
		// without a password policy get -1. The first policy from getAllPasswordPoliciesInOrder
		// decides the expiry; a ResourceException goes through throwIAMException, and -1 follows
		// if that returns.
		User user = Util.USERAPI.getUser(ZUID);
		if (user == null) {
			throw new IAMException(IAMErrorCode.U101);
		}
		if (!user.isOrgUser()) {
			return -1;
		}
		long passwordSetTime = RestProtoUtil.getUserPasswordSetTime(ZUID);
		if (passwordSetTime == -1) {
			return -1;
		}
		
		ArrayList<AccountsProto.Account.AuthDomain.PasswordPolicy> pps = CSPersistenceAPIImpl.getAllPasswordPoliciesInOrder(user.getZOID(), user.getZUID());
		if (pps == null || pps.size() == 0) {
			return -1;
		}
		AccountsProto.Account.AuthDomain.PasswordPolicy pp = pps.get(0);
		try {
			return AuthUtil.getRemainingDaysOfPasswordExpiry(passwordSetTime, pp.getPassExpiry());
		} catch (ResourceException e) {
			com.zoho.accounts.internal.util.Util.throwIAMException(e);
		}
		return -1;
		
	}
	
	
	@Override
	public boolean addPasswordHistory(long ZUID, String passInfo) throws IAMException {
		// Works only for org users whose policy remembers at least one password. The oldest of the
		// last N history times is overwritten with the new hash and salt and keeps its old time as
		// key. With no history nothing is written, yet true is still returned.
		com.adventnet.iam.User user = Util.USERAPI.getUser(ZUID);
		if (user == null || user.getZOID() == -1) {
			return false;
		}
		
		PasswordPolicy policy = getPasswordPolicy(user.getZUID()+""); //NO I18N
		if (policy == null || policy.getNumberOfPasswordsToRember() <= 0) {
			return false;
		}
		
		//remove old password
		Properties props = getPasswordHistory(ZUID, policy.getNumberOfPasswordsToRember());
		long currentTime = System.currentTimeMillis();
		long lowestTime = currentTime;
		if(props != null) {
			Enumeration e=props.keys();
			while(e.hasMoreElements()){
			    long key=VO.getLong(e.nextElement());
			    if(key < lowestTime)
			    {
			    	lowestTime = key;
			    }
			}
		}
		
		// lowestTime stays equal to currentTime only when no stored time was older, so a write
		// needs at least one older history entry.
		if (lowestTime != currentTime) {
			//update with old time.
			AccountsProto.Account.User.PasswordHistory ph = AccountsProto.Account.User.PasswordHistory.newBuilder()
					.setPassword(passInfo.split("\\|")[0])
					.setSalt(passInfo.split("\\|")[1]).build(); // NO I18N
			RestProtoUtil.PUT(Accounts.getPasswordHistoryURI(user.getZaid(),ZUID,lowestTime),ph);
		}
		return true;
	}


	public long getPartnerZUID(String partnerDomain) throws IAMException {
		// An empty domain or unknown partner gives -1, and partner status 0 raises ZP101.
		if (Util.isValid(partnerDomain)) {
			SystemResourceProto.Partner p  = RestProtoUtil.GET(SystemResource.getPartnerURI(partnerDomain));
			if (p == null) {
				return -1;
			}
			if (p.getPartnerStatus() == 0) {
				throw new IAMException(IAMErrorCode.ZP101, "Partner Domain : "+partnerDomain+" is not active");
			}
			return Long.parseLong(p.getPartnerZuid());
			
		}
		return -1;
	}
	
	public String getPartnerDomain(Long zUID) throws IAMException {
		// Same partner rules, but the partner is found by its ZUID.
		URI uri = SystemResource.getPartnerURI().getQueryString().setCriteria(new Criteria(SystemResource.RESOURCE.PARTNER.PARTNER_ZUID, zUID)).build();
		SystemResourceProto.Partner p  = RestProtoUtil.GET(uri);
		if (p == null) {
			return null;
		}
		if (p.getPartnerStatus() == 0) {
			throw new IAMException(IAMErrorCode.ZP101, "Partner Domain : "+p.getPartnerDomain()+" is not active");
		}
		return p.getPartnerDomain();
	}

	@Override
	public List<User> getUsers(Long[] zuids) throws IAMException {
		// Null or empty input gives null, and more than getUsersThreshold() entries raise U122.
		// null and -1 entries are dropped and duplicates removed in first-seen order before
		// getUsersInternal.
		if(zuids == null || zuids.length < 1) {
			return null;
		}
		if(zuids.length > Util.getUsersThreshold()){
			throw new IAMException(IAMErrorCode.U122);
		}
		
		List<String> uniqueZuids = new ArrayList<String>(zuids.length);
		for (Long zuid : zuids) {
			String z = (zuid == null || zuid == -1) ? "" : String.valueOf(zuid);// NO I18N
			if (!Util.isValid(z) || uniqueZuids.contains(z)) {
				continue;
			}
			uniqueZuids.add(z);
		}
		return Util.USERAPI.getUsersInternal(uniqueZuids);
	}

	public List<LoginRecord> getLoginHistory(long zuid,int month,int start,int limit) throws IAMException
	{
		// Hands the query straight to the audit API.
		return Util.auditAPI.getUserLoginHistory(zuid,month,start,limit);
	}
	@Override
	public boolean sendResetPasswordEmail(String fromAddress, String toAddress, String subject, String message, String language, String ipAddress) throws IAMException {
		// Uses the IAM URL for the reset link.
		return sendResetPasswordEmail(fromAddress, toAddress, subject, message, language, ipAddress, Util.getIAMURL());
	}
	
	public boolean sendResetPasswordEmail(String fromAddress, String toAddress, String subject, String message, String language, String ipAddress, String serviceURL) throws IAMException {
		// Checks the IP, the target email, the owner, the role and the active status in that
		// order, then falls back to the admin address when fromAddress is invalid. The template's
		// $FULL_NAME, $URL, $LOGIN_NAME and $IP markers are replaced, and the mail is sent in the
		// charset of the chosen language. Every failure after validation becomes Z101.
		if (!IAMUtil.isIP(ipAddress)) {
				// Invalid IP Address
				throw new IAMException(IAMErrorCode.IP101);
		}
		
		if (!IAMUtil.isValidEmailId(toAddress)) {
			// Invalid EmailId
			throw new IAMException(IAMErrorCode.U104);
		}
		
		User user = Util.USERAPI.getUser(toAddress);
		
		if (user == null) {
			throw new IAMException(IAMErrorCode.U102);
		}
		
		if (!CSPersistenceAPIImpl.isAPIAllowedForCurrentUserRole(user, true, true)) {
			throw new IAMException(IAMErrorCode.ACL01);
		}
		
		if (!user.isActive()) {
			// User not active
			throw new IAMException(IAMErrorCode.U120);
		}
		
		fromAddress = IAMUtil.isValidEmailId(fromAddress) ? fromAddress : Util.getAdminEmailId();
		
		try {
			
			// The language falls back to the user's own and is then reduced to a supported code.
			language = IAMUtil.isValid(language) ? language : user.getLanguage();
			language = Util.getSupportedLanguageCode(language);
			
			String encoding = Util.getCharacterSet(language);
			
			String url = Util.getResetPassordLink(user, Util.getPasswordDigestExpiryHours(), serviceURL, toAddress);
			
			message = message.replace("$FULL_NAME", user.getFullName()).replace("$URL", url).replace("$LOGIN_NAME", user.getLoginName()).replace("$IP", ipAddress);
			
			SendMail.DO(fromAddress, toAddress, subject, message, encoding);
			LOGGER.log(Level.FINE, "Reset password mail sent to {0}", toAddress);	
		}
		catch (ResourceException re) {
			throw new IAMException(IAMErrorCode.Z101, re);
		}
		catch (JSONException je) {
			throw new IAMException(IAMErrorCode.Z101, je);
		}
		catch (Exception e) {
			throw new IAMException(IAMErrorCode.Z101, e);
		}
		
		return true;
	}
	

	

	public List<UserEmail> getPrimaryEmails(Long[] ZUIDs) throws IAMException {
		// Takes the first primary email of each user; users without emails are skipped, and null
		// is returned when no user has a primary email.
		List<User>  users = Util.USERAPI.getUsers(ZUIDs);
		if(users != null){
			List<UserEmail> primaryEmails = new ArrayList<UserEmail>(users.size());
			for(User user : users){
				if(user.getEmails() == null){
					continue;
				}
				for(UserEmail userEmail : user.getEmails()){
					if(userEmail.isPrimary()){
						primaryEmails.add(userEmail);
						break;
					}
				}
			}
			return primaryEmails.isEmpty() ? null : primaryEmails;
		}
		return null;
	}

	@Override
	public List<String> getOpenIDEmailList(long ZUID, int idp) throws IAMException {
		// Lists the emails of the user's open ids for one identity provider; null when the ZAID or
		// the GETS result is missing.
		String zaid = RestProtoUtil.getZAIDFromZUID(String.valueOf(ZUID));
		if(zaid == null){
			return null;
		}
		URI openiduri = Accounts.setPath(Accounts.RESOURCE.ACCOUNT.table(),zaid,Accounts.RESOURCE.USER.table(),ZUID,Accounts.RESOURCE.OPENID.table()).getQueryString().setCriteria(new Criteria(Accounts.RESOURCE.OPENID.IDP,idp)).build();
		AccountsProto.Account.AuthDomain.OpenId[] ops = RestProtoUtil.GETS(openiduri);
		List<String> openIDEmailIds = null;
		if(ops != null){
			openIDEmailIds = new ArrayList<String>();
			for(AccountsProto.Account.AuthDomain.OpenId o :ops){
				openIDEmailIds.add(o.getEmailId());
			}
		}
		return openIDEmailIds;
	}
	
	@Override
	public String getOpenIDEmail(long ZUID, int idp) throws IAMException {
		// Returns the first entry of that list, or null.
		List<String> openIDEmailIds = Util.USERAPI.getOpenIDEmailList(ZUID,idp);
		if(openIDEmailIds != null && openIDEmailIds.size() > 0){
			return openIDEmailIds.get(0);
		}
		return null;
	}
	
	private boolean checkEmailPolicy(User user, boolean primary) throws IAMException {
		
		// Returns true or throws; closed users raise U127. For org users there must be a current
		// user, and the org policy must allow CHANGE_PRIMARY_EMAIL for a primary email (U114) or
		// ADD_SECONDARY_EMAIL otherwise (U115). The role check then applies when enabled. For
		// personal users with validation on, only the user themself may act. A secondary email
		// also needs the current primary to be confirmed (U121).
		if (user == null) {
			throw new IAMException(IAMErrorCode.U101);
		}
		
		if (user.isClosed()) {
			throw new IAMException(IAMErrorCode.U127);
		}
		
		User currentUser = IAMUtil.getCurrentUser();
		
		if (user.isOrgUser()) {
			
			if (currentUser == null) {
				throw new IAMException(IAMErrorCode.ACL01);
			}
			
			Org org = Util.ORGAPI.getOrg(user.getZOID());
			OrgPolicy policy = Util.ORGAPI.getOrgPolicy(org.getZOID());
			
			if (primary && !IAMUtil.checkPolicy(currentUser, org, policy, "CHANGE_PRIMARY_EMAIL")) { // No I18N
				throw new IAMException(IAMErrorCode.U114);
			}
			
			if (!primary && !IAMUtil.checkPolicy(currentUser, org, policy, "ADD_SECONDARY_EMAIL")) { // No I18N
				throw new IAMException(IAMErrorCode.U115);
			}
			
			if ((CSPersistenceAPIImpl.isNeededAPIAccessUserRoleValidation()) && (!CSPersistenceAPIImpl.isAPIAllowedForCurrentUserRole(user, true, true))) {
				throw new IAMException(IAMErrorCode.ACL01);
			}
			
		} else if ((CSPersistenceAPIImpl.isNeededAPIAccessUserRoleValidation()) && (currentUser == null || (currentUser.getZUID() != user.getZUID()))) {
			throw new IAMException(IAMErrorCode.ACL01);
			
		}
		
		if (!primary && !user.getEmail(user.getPrimaryEmail()).isConfirmed()) {
			// Can't add new secondary email before confirming the primary one
			throw new IAMException(IAMErrorCode.U121);
		}
		
		return true;
	}


	public boolean isUserOnline(long ZUID) throws IAMException {
		// true when a user-ticket record comes back for the ZUID; the all-domains token store is
		// not read here.
		AgentResource.UserTicketURI uturi = AgentResource.getUserTicketURI("_@DOUBLE_SLASH@",String.valueOf(ZUID));
		return RestProtoUtil.GET(uturi) != null;
	}
	
	@Override
	public List<Long> getUserGroupIds(long ZUID) throws IAMException{
		// Appends personal group ids to the org id list in place, as getUserGroups does for
		// groups.
		List<Long> groupList = Util.USERAPI.getOrgGroupIds(ZUID);
		List<Long> personalGroupList = Util.USERAPI.getPersonalGroupIds(ZUID);
		if(groupList == null){
			return personalGroupList;
		}
		if(personalGroupList != null){
			groupList.addAll(personalGroupList);
		}
		return groupList;
	}
	
	@Override
	public List<Long> getOrgGroupIds(long ZUID) throws IAMException {
		// Takes IAM or department groups in the user's own account that list the ZUID as a member,
		// plus their parent groups.
		String zaid = RestProtoUtil.getZAIDFromZUID(String.valueOf(ZUID));
		if(zaid != null){
			Accounts.GroupURI uri = Accounts.getGroupURI(zaid);
			uri.setQueryString(uri.getQueryString().setCriteria((new Criteria(Accounts.RESOURCE.GROUPMEMBER.ZUID,ZUID)).and(new Criteria(Accounts.RESOURCE.GROUP.GROUP_TYPE,AccountsConstants.GroupType.IAM.getType()).or(Accounts.RESOURCE.GROUP.GROUP_TYPE,AccountsConstants.GroupType.DEPARTMENT.getType()))));
			return getZGIDs(uri);
		}
		return null;
	}
	
	@Override
	public List<Long> getPersonalGroupIds(long ZUID) throws IAMException {
		// Takes personal IAM groups with this member, plus their parent groups.
		Accounts.GroupURI uri = Accounts.getGroupURI(AccountsConstants.PERSONAL_GROUP_SPACE);
		Criteria criteria = new Criteria(Accounts.RESOURCE.GROUPMEMBER.ZUID,ZUID).and(Accounts.RESOURCE.GROUP.GROUP_TYPE,AccountsConstants.GroupType.IAM.getType());
		uri = uri.getQueryString().setCriteria(criteria).build();
		
		return getZGIDs(uri);
		
	}
	
	private List<Long> getZGIDs(Accounts.GroupURI uri) throws IAMException{
		//For getting the topmost parent
		AccountsProto.Account.Group[] grps = RestProtoUtil.getAllMessages(uri.
				addSubResource(Accounts.RESOURCE.PARENTGROUP.table()));
		if(grps == null || grps.length <= 0){
			return null;
		}
		else{
			Set<Long> groupIDS = new HashSet<Long>();
			for(AccountsProto.Account.Group g : grps){
				groupIDS.add(Long.valueOf(g.getZgid()));
				if(g.getParentGroupCount() > 0) {
					List<Group> parent_groups = new ArrayList<Group>();
					parent_groups = Util.GROUPAPI.getAllParentGroups(Long.valueOf(g.getZgid()));
					
					if(parent_groups != null && !parent_groups.isEmpty()) {
						for(Group grp : parent_groups) {
							groupIDS.add(grp.getZGID());
						}
					}
				}
			}
			return groupIDS.isEmpty() ? null : new ArrayList<Long>(groupIDS);
		}
	}
	
	@Override
	public List<ISCTicket> getAllISCTickets(long zuid, boolean internal) throws IAMException {
		try {
			// Filters on INTERNAL 1 or 0 and orders by creation time; null when there are none.
			AgentResourceProto.ZAID.ZUID.ISCTicket[] its = RestProtoUtil.GETS(AgentResource.getISCTicketURI("_@DOUBLE_SLASH@",String.valueOf(zuid)).getQueryString().setOrderBy(AgentResource.RESOURCE.ISCTICKET.CREATED_TIME.column(), false).setCriteria(new Criteria(AgentResource.RESOURCE.ISCTICKET.INTERNAL,(internal ? 1 : 0))).build());
			if (its == null || its.length <= 0) {
				return null;
			}
			
			List<ISCTicket> isList = new ArrayList<ISCTicket>(its.length);
			for (AgentResourceProto.ZAID.ZUID.ISCTicket it : its) {
				isList.add(ProtoToZliteUtil.toISCTicket(it));
			}
			
			return isList;
		} catch(Exception ex){
			if(ex instanceof IAMException){
				throw (IAMException) ex;
			}
			throw new IAMException(IAMErrorCode.Z101, ex);
		}
	}

	
	public List<String> suggestUserName(String firstName, String lastName, boolean withDomain, int noOfSuggestions) throws IAMException {
		// Hands the name parts straight to CSPersistenceAPIImpl.
		return CSPersistenceAPIImpl.suggestUserName(firstName, lastName, withDomain, noOfSuggestions);
	}
	
	public List<String> suggestUserName(String emailAddress, boolean withDomain, int noOfSuggestions) throws IAMException {
		
		if (!IAMUtil.isValidEmailId(emailAddress)) {
			throw new IAMException(IAMErrorCode.U104);
		}
		
		int atIdx = emailAddress.indexOf('@');
		
		String localPart = emailAddress.substring(0, atIdx);
		String domainLabel = emailAddress.substring(atIdx + 1, emailAddress.indexOf('.', atIdx));
		
		return CSPersistenceAPIImpl.suggestUserName(localPart, domainLabel, withDomain, noOfSuggestions);
	}

	@Override
	public ISCTicket getISCTicket(String iscTicket, boolean internal) throws IAMException {
		// Null or empty tickets give null; the lookup is filtered on the internal flag.
		if (iscTicket != null && iscTicket.length() != 0) {
			try {
				AgentResourceProto.ZAID.ZUID.ISCTicket it = RestProtoUtil.GET(AgentResource.getISCTicketURI("_@DOUBLE_SLASH@","_@DOUBLE_SLASH@",iscTicket).getQueryString().setCriteria(new Criteria(AgentResource.RESOURCE.ISCTICKET.INTERNAL,(internal ? 1 : 0))).build());	
				return (it == null ? null : ProtoToZliteUtil.toISCTicket(it));
			} catch(Exception ex){
				if(ex instanceof IAMException){
					throw (IAMException) ex;
				}
				throw new IAMException(IAMErrorCode.Z101, ex);
			}		
		}
		return null;
	}

	@Override
	public List<UserAccount> getUsedAccounts(long zuid) throws IAMException {
		try {
			// Builds one UserAccount per app the user has a UserApp record for, skipping app ids
			// with no known service. ACCOUNT_STATUS comes from getAccount's enabled flag, so each
			// entry costs one more lookup. null for -1 or when GETS returns null.
			if (zuid == -1) {
				return null;
			}
			List<UserAccount> userAccounts = new ArrayList<UserAccount>();
			SystemResource.UserAppURI userAppURI = SystemResource.getUserAppURI().getQueryString().setCriteria(new Criteria(SystemResource.RESOURCE.USERAPP.ZUID, zuid)).build();
			SystemResourceProto.UserApp[] userApp = userAppURI.GETS();
			if (userApp == null) {
				return null;
			}
			for (SystemResourceProto.UserApp app : userApp) {
				Service service = Util.SERVICEAPI.getService(IAMUtil.getInt(app.getAppId()));
				if (service == null) {
					continue;
				}
				
				HashMap<String, Object> map = new HashMap<String, Object>(5);
				map.put("SERVICE_ID", service.getServiceId());// No I18N
				map.put("ZUID", zuid);// No I18N
				map.put("CREATED_TIME", app.getCreatedTime());// No I18N
				
				UserAccount account = Util.USERAPI.getAccount(zuid, service.getServiceId());
				map.put("ACCOUNT_STATUS", ((account != null) && (account.isEnabled())) ? 1 : 0);// No I18N
				userAccounts.add(new UserAccount(map));
			}
			
			return userAccounts;
		} catch (ResourceException e) {
			throw new IAMException(IAMErrorCode.Z101, e);
		}
	}

	@Override
	public UserAccount getUsedAccount(long zuid, String serviceName) throws IAMException {
		// Scans getUsedAccounts for the service's id; null for -1, unknown services or no match.
		if (zuid == -1) {
			return null;
		}
		Service service = Util.SERVICEAPI.getService(serviceName);
		if (service == null) {
			return null;
		}
		List<UserAccount> userAccounts = Util.USERAPI.getUsedAccounts(zuid);
		
		if (userAccounts != null) {
			for (UserAccount ua : userAccounts) {
				if (ua.getServiceId() == service.getServiceId())
					return ua;
			}
		}
		
		return null;
	}
	
	public boolean changeUserTFAStatus(long changeUserZuid, String currentUserPassword, int tfaStatus) throws IAMException {
		// Runs the role check, then requires the current user's own password (U110). The status is
		// then mapped. Org users with a TFA policy get 1 to 3 and 0 to 2, and org users without
		// one get 3 to 1 and 2 to 0. Personal users get 1 for 1 or 3 and 0 for anything else. The
		// mapped status and the stored preference option are saved with changeTFAPreference.
		User user = Util.USERAPI.getUser(changeUserZuid);
    	
    	if (user == null) {
    		throw new IAMException(IAMErrorCode.U101);
    	}
    	if (!CSPersistenceAPIImpl.isAPIAllowedForCurrentUserRole(user, true, true)) {
    		throw new IAMException(IAMErrorCode.ACL01);
    	}
    	
    	User currentUser = IAMUtil.getCurrentUser();
    	
    	if (!Util.AUTHAPI.verifyPassword(currentUser.getPrimaryEmail(), currentUserPassword)) {
    		throw new IAMException(IAMErrorCode.U110);
    	}
    	
    	if (user.isOrgUser()) {
    		boolean isTFAEnableduser = Util.USERAPI.isTFAPrefOptionEnabled(user.getZUID());
    		if (isTFAEnableduser) {
    			tfaStatus = (tfaStatus == 1 ? 3 : (tfaStatus == 0 ? 2 : tfaStatus));
    		}
    		else {
    			tfaStatus = (tfaStatus == 3 ? 1 : (tfaStatus == 2 ? 0 : tfaStatus));
    		}
    	}
    	else {
    		tfaStatus = (tfaStatus == 1 || tfaStatus == 3 ? 1 : 0);
    	}
    	// A missing preference is replaced by a blank one so that its TFA option can still be
    	// passed on.
    	UserPreference userPref = Util.USERAPI.getUserPreference(user.getZUID());
    	if (userPref == null) {
    		userPref = new UserPreference();
    		userPref.setZUID(user.getZUID());
    	}
    	userPref.setUserTFAStatus(tfaStatus);

    	return CSPersistenceAPIImpl.changeTFAPreference(user.getZUID(), tfaStatus, userPref.getTFAPrefOption());
	}

	public boolean resetTFAByAdmin(long resetUserZuid, String currentUserPassword) throws IAMException
	{
		// Runs the role check and confirms the caller's password. If TFA is not enabled, the
		// preference is reset to SMS with status 0 and TFA104 is raised. Otherwise the TFA mobile
		// is deleted, sessions are closed, the secret key is removed for smart-phone and TOTP
		// options, the preference is reset and credentials are cleared. false when the user has no
		// preference.
		User user = Util.USERAPI.getUser(resetUserZuid);
		if ( !CSPersistenceAPIImpl.isAPIAllowedForCurrentUserRole(user, true, true) )
		{
			throw new IAMException(IAMException.IAMErrorCode.ACL01);
		}
		User adminUser = IAMUtil.getCurrentUser();
		if(!Util.AUTHAPI.verifyPassword(adminUser.getPrimaryEmail(), currentUserPassword)) {
		       throw new IAMException(IAMException.IAMErrorCode.U110);
		}
    	if(!Util.isTFAEnabled(user)){
    		CSPersistenceAPIImpl.changeTFAPreference(user.getZUID(), 0, AccountsConstants.TFAPrefOption.ENABLE_TFA_SMS);
    		throw new IAMException(IAMException.IAMErrorCode.TFA104);
    	}
    	UserPreference userPref = Util.USERAPI.getUserPreference(user.getZUID());
    	if(userPref != null)
    	{
    		String mobile; 
    		try
    		{
    		    AccountsProto.Account.User.UserMobile um = PhoneUtil.getUserTFANumber(user);
    		    mobile = (um != null) ? um.getMobile() : "";
    		}
    		catch (ResourceException e)
    		{
    			throw new IAMException(e.toString());
    		}
    		if(Util.isValid(mobile))
    		{
    			CSPersistenceAPIImpl.deleteUserMobile(user, mobile);
    		}
    		try
    		{
    			// Resetting one's own TFA keeps the current session and closes the others, while
    			// resetting someone else closes all of theirs. Failures here are logged and the
    			// reset continues.
    			User currentUser = IAMUtil.getCurrentUser();
        		if(currentUser != null){
        			if(currentUser.getZUID() == resetUserZuid){
        				Util.USERAPI.closeOtherSessions( resetUserZuid, IAMUtil.getCurrentTicket() );	
        			}
        			else{
        				Util.USERAPI.closeAllSessions( resetUserZuid );
        			}
        		}	
    		}
    		catch(Exception e)
    		{
    			LOGGER.log(Level.WARNING,"Exception occurred while close old sessions for the ZUID "+resetUserZuid, e);
    		}
        	if( userPref.getTFAPrefOption() == AccountsConstants.TFAPrefOption.ENABLE_TFA_SMART_PHONE || userPref.getTFAPrefOption() == AccountsConstants.TFAPrefOption.ENABLE_TFA_TOTP) 
        	{       
        		CSPersistenceAPIImpl.deleteUserSecretKey(user);
        	}
        	CSPersistenceAPIImpl.changeTFAPreference(user.getZUID(), 0, AccountsConstants.TFAPrefOption.ENABLE_TFA_SMS);
        	Util.clearTFACredentials(user);
        	return true;
        }
        return false;
	}
	@Override
	public List<User> getUsersInternal( List<String> uniqueZuids) throws IAMException {
	    try{
	    // One query finds the ZAID of every ZUID, with the IGNORE_REDISCACHE header set, and then
	    // users are read account by account. For example, ZUIDs a, b and c, where a and b share Z1
	    // and c is in Z2, lead to two getUsersInternalLocal calls. The result follows map order,
	    // not input order, and is null when empty.
	    if(uniqueZuids == null || uniqueZuids.size() < 1){
		return null;
	    }
	    List<User> userList = new ArrayList<User>(uniqueZuids.size());
	    
	    List<String> userZuidList = new ArrayList<String>(uniqueZuids.size());
	    
	    userZuidList.addAll(uniqueZuids);
	    
	    // ZUIDs grouped by the ZAID they belong to
	    HashMap<String,List<String>> map = new HashMap<String,List<String>>(uniqueZuids.size());
	    if( !userZuidList.isEmpty() ) {
		Criteria c = new Criteria(AgentResource.RESOURCE.ZUID.ZUID, Criteria.Comparator.IN, userZuidList);
		AgentResource.ZUIDURI zuidUri = AgentResource.getZUIDURI("_@DOUBLE_SLASH@").getQueryString().setCriteria(c).build();
		zuidUri.addHeader(RESTConstants.HTTPHeader.IGNORE_REDISCACHE, "true");
		AgentResourceProto.ZAID.ZUID[] zuidObj = RestProtoUtil.getAllMessages(zuidUri);
		if(zuidObj != null && zuidObj.length > 0)
		{
			for (AgentResourceProto.ZAID.ZUID zuid : zuidObj)
			{
				List<String> zuidList = map.get(zuid.getZaid());
				if(zuidList == null)
				{
					zuidList = new ArrayList<String>();
					map.put(zuid.getZaid(),zuidList);
				}
				zuidList.add(zuid.getZuid());
			}
		}
	    }
	    for (Map.Entry<String, List<String>> entry : map.entrySet()) {
		String zaid = entry.getKey();
		List<String> zuidList = entry.getValue();
		List<User> fetchedUserList = getUsersInternalLocal(zaid,zuidList);
		if(fetchedUserList != null)
		{
			userList.addAll(fetchedUserList);
		}
	    }
	    return userList.isEmpty() ? null : userList;
	    }
	    catch (Exception ex)
	    {
	    	if (ex instanceof IAMException)
	    	{
	    		throw (IAMException)ex;
	    	}
	    	throw new IAMException(IAMException.IAMErrorCode.Z101,ex);
	    }
	}	
	@Override
	public List<User> getUsersInternal( String zaid, List<String> zuidList) throws IAMException {
		return getUsersInternalLocal(zaid,zuidList);
	}
	
	public List<User> getUsersInternalLocal( String zaid, List<String> zuidList) throws IAMException {
    	// Null arguments give null. The account record provides the ZOID through
    	// checkPersonalAccount and the parent ZAID, and both go into toUser. Users come from one
    	// query with sub-resources, filtered by ZUID and the listed statuses; others are left out.
    	if(zaid == null || zuidList == null){
    		return null;
    	}
		List<User> userList = new ArrayList<User>(zuidList.size());
		
		AccountsProto.Account account = RestProtoUtil.GET( Accounts.getAccountURI(zaid));
		long zoid = RestProtoUtil.checkPersonalAccount(account);
	
		Criteria zuidCri = new Criteria(Accounts.RESOURCE.USER.ZUID, Criteria.Comparator.IN, (Object[]) zuidList.toArray(new String[zuidList.size()]));  
		// user status 0-3, 5, 6 or 7
		Criteria statusCri= new Criteria(Accounts.RESOURCE.USER.USER_STATUS, Criteria.Comparator.LESS_EQUALS ,3).or(Accounts.RESOURCE.USER.USER_STATUS, Criteria.Comparator.EQUALS, 5).or( 
				new Criteria(Accounts.RESOURCE.USER.USER_STATUS, Criteria.Comparator.EQUALS, 7)).or(
						new Criteria(Accounts.RESOURCE.USER.USER_STATUS, Criteria.Comparator.EQUALS, 6));
		Accounts.UserURI uuri = Accounts.getUserURI(zaid).getQueryString().setCriteria(zuidCri.and(statusCri)).build();
		
		AccountsProto.Account.User[] users = RestProtoUtil.getAllMessages(ProtoToZliteUtil.toUserURIWithSubResources(uuri));
		if(users != null){
			for (AccountsProto.Account.User user : users) {
				userList.add( ProtoToZliteUtil.toUser(zaid, zoid, user, account.getParentZaid()));
			}
		}
		
		return userList;
    }
	
	
	public boolean isCaptchaEnteredUser(long zuid) throws IAMException
	{
		String zuidStr = String.valueOf(zuid);
		// true only when a system-properties record exists and its captcha flag is set.
		String zaid = RestProtoUtil.getZAIDFromZUID( zuidStr);
		if(zaid != null)
		{
			AccountsProto.Account.User.UserSystemProperties u = RestProtoUtil.GET(Accounts.getUserSystemPropertiesURI(zaid,zuid) );
			return (u!= null) && u.getCaptchaEnteredStatus();
		}	
		return false;
	}
	public List<AccountsProto.Account.User.Properties> getUserProperties(long zuid) throws IAMException {
	
			// Copies the array into a mutable list; null when the ZAID or the record is missing.
			String zuidStr = String.valueOf(zuid);
			String zaid = RestProtoUtil.getZAIDFromZUID( zuidStr);
			if(zaid != null){
				AccountsProto.Account.User.Properties[] props = RestProtoUtil.GETS( Accounts.getPropertiesURI(zaid,Long.valueOf(zuid)));
				if(props != null){
					return new ArrayList<AccountsProto.Account.User.Properties>(Arrays.asList(props));
				}
			}
		
		return null;
	}
	public Address getUserAddress(long zuid) throws IAMException
	{
		// Reads the type-2 address, the same type changeAddress uses for home.
		String zuidStr = String.valueOf(zuid);
		String zaid = RestProtoUtil.getZAIDFromZUID( zuidStr);
		if(zaid != null)
		{
			AccountsProto.Account.User.Address  address = RestProtoUtil.GET(Accounts.getAddressURI(zaid, zuidStr, 2));
			return ProtoToZliteUtil.toAddress(address);
		}
		return null;
	}
	public OrgLocation getUserWorkAddress(long zuid) throws IAMException
	{
		// For org users a linked org location wins. Otherwise, or when the link or location is
		// missing, the type-1 address is converted. null for unknown users.
		User user = Util.USERAPI.getUser(zuid);
		if(user != null)
		{
			if(user.isOrgUser()){
				AccountsProto.Account.User.UserLocation usrLoc = RestProtoUtil.GET( Accounts.getUserLocationURI(user.getZaid(), zuid).getQueryString().build());
				if(usrLoc!= null && IAMUtil.isValid(usrLoc.getLocationNameApl())){
					AccountsProto.Account.Location loc = RestProtoUtil.GET( Accounts.getLocationURI(user.getZaid(), usrLoc.getLocationNameApl()).getQueryString().build());
					if(loc!= null){
						return ProtoToZliteUtil.toOrgLocation(user.getZOID(), loc);
					}
				}
			}
			AccountsProto.Account.User.Address  address = RestProtoUtil.GET(Accounts.getAddressURI(user.getZaid(), zuid, 1));
			return ProtoToZliteUtil.toOrgLocation(user.getZOID(), address);
		}
		
		return null;
	}
	
	public UserPhone getPrimaryMobile(long zuid) throws IAMException
	{
		String zuidStr = String.valueOf(zuid);
		// Only a mobile that is both primary and verified is returned.
		String zaid = RestProtoUtil.getZAIDFromZUID( zuidStr);
		if(zaid != null)
		{		
			Accounts.UserMobileURI uri = Accounts.getUserMobileURI(zaid, Long.valueOf(zuid)).getQueryString()
			.setCriteria(
					new Criteria(Accounts.RESOURCE.USERMOBILE.IS_PRIMARY, Boolean.valueOf(true)).and(Accounts.RESOURCE.USERMOBILE.IS_VERIFIED, Boolean.valueOf(true))).build();
			
			AccountsProto.Account.User.UserMobile u = RestProtoUtil.GET(uri);
			
			return  ProtoToZliteUtil.toUserPhoneNumber(u);
		}
		return null;
	}
	
	
	

    
    public List<User> _getUsers( Long[] zuids) throws IAMException
    {
		// Removes duplicates as getUsers(Long[]) does, without the size threshold; -1 entries are
		// skipped.
		if(zuids != null && zuids.length > 0){
			List<String> uniqueZuids = new ArrayList<String>(zuids.length);
			for (Long zuid : zuids) {
				if(zuid != -1L){
					String zuidStr = String.valueOf( zuid );
					if(!uniqueZuids.contains( zuidStr )){
						uniqueZuids.add(zuidStr);
					}
				}
			}
			return Util.USERAPI.getUsersInternal( uniqueZuids );
		}    	
	    return null;	    
    }
    
    
    public Iterator<Group> getUserPersonalGroupsIterator(long zuid) throws IAMException
    {
    	// Iterators are not offered by this class.
    	throw new UnsupportedOperationException("VOIterator is not Supported here.");
    }

    public Iterator<Group> getUserOrgGroupsIterator(long zuid) throws IAMException
    {
    	throw new UnsupportedOperationException("VOIterator is not Supported here.");
    }

    public List<Group> getUserOrgGroups( long zuid, int start, int limit ) throws IAMException
    {
    
    	// start must be at least 0 and limit between 1 and getIteratorThreshold(); otherwise U122.
    	if( start < 0 || limit <= 0 || limit > IAMUtil.getIteratorThreshold() )
		{
			throw new IAMException( IAMException.IAMErrorCode.U122 );
		}
        return Util.USERAPI.internalGetUserOrgGroups( zuid, start, limit );
    }
    @Override
	public List<Group> internalGetUserOrgGroups( long zuid, int start, int limit ) throws IAMException
    {
	// Fetches IAM and department groups in the user's account that contain the ZUID, with
	// parent-group sub-resources and, unless lazy loading is on, members. The direct groups pass
	// through checkForLimit first, then each group's ancestors, sharing one seen-set so a group
	// reached twice counts once. The loop stops once limit groups are held; null when none.
	try
	{
		String zaid = RestProtoUtil.getZAIDFromZUID( zuid );
		if(zaid == null){
			return null;
		}
		Accounts.GroupURI guri = Accounts.getGroupURI(zaid);
		guri.setQueryString( guri.getQueryString().setCriteria( new Criteria(Accounts.RESOURCE.GROUPMEMBER.ZUID, Long.valueOf(zuid))
												.and( new Criteria(Accounts.RESOURCE.GROUP.GROUP_TYPE, Integer.valueOf(AccountsConstants.GroupType.IAM.getType()) ).or(Accounts.RESOURCE.GROUP.GROUP_TYPE, Integer.valueOf(AccountsConstants.GroupType.DEPARTMENT.getType()))))
									.addSubResource(Accounts.RESOURCE.PARENTGROUP.table()));
		if(!Util.isEnabledLazyGroupLoading())
		{
			guri.addSubResource( Accounts.RESOURCE.GROUPMEMBER.table() );
		}
						
		
		Set<String> zgids = new HashSet<String>();
		List<Group> userGrps = new ArrayList<Group>();
		AccountsProto.Account.Group[] grps = RestProtoUtil.GETS( guri);
		userGrps = checkForLimit( ProtoToZliteUtil.toGroups(grps), zgids, userGrps, start, limit );
		
		// parent groups of the user's groups are included as well
		if( grps != null )
		{
			for (AccountsProto.Account.Group g : grps)
			{
				if( g.getParentGroupCount() > 0 )
				{
					List<com.adventnet.iam.Group> parentGroups = Util.GROUPAPI.getAllParentGroups(Long.valueOf(g.getZgid()));
					userGrps = checkForLimit( parentGroups,zgids,userGrps, start, limit);
				}
				if(userGrps.size() == limit)
				{
				    break;
				}
			}
		}
		if(userGrps.isEmpty()){
			return null;
		}
		return userGrps;
	    }
	    catch (Exception ex)
	    {
	    	if (ex instanceof IAMException)
	    	{
	    		throw (IAMException)ex;
	    	}
	    	throw new IAMException(IAMException.IAMErrorCode.Z101,ex);
	    }
	}
	// Adds groups not seen before to userGroups, skipping until start and stopping at limit
	private List<Group> checkForLimit( List<Group> grps, Set<String> zgids, List<Group> userGroups, int start, int limit) throws IAMException
	{
		// i starts at the number of ids already seen, so positions continue across calls. Trace
		// with start 2, limit 2 and new groups A, B, C, D: A makes i 1 and is skipped, B makes i 2
		// and is added, C makes i 3 and is added, and D finds the list full and returns. With
		// start 0 the first group is added, since i becomes 1.
		int i = zgids.size();
		if(grps != null)
		{
			for (Group g : grps)
			{
				if( !zgids.contains( String.valueOf(g.getZGID() ) ) )
				{
					zgids.add( String.valueOf( g.getZGID() ) );
					if( ++i >= start )
					{
						if( userGroups.size() == limit )
						{
							return userGroups;
						}
						userGroups.add( g );
					}
				}
			}
		}
		// Returns a new empty list when nothing was collected.
		return (!userGroups.isEmpty() && userGroups != null) ? userGroups : new ArrayList<Group>();
	}
    
    public List<Group> getUserPersonalGroups(long zuid, int start, int limit ) throws IAMException
    {
    	// Same start and limit rules as getUserOrgGroups.
    	if( start < 0 || limit <= 0 || limit > IAMUtil.getIteratorThreshold() )
		{
			throw new IAMException( IAMException.IAMErrorCode.U122 );
		}
        return Util.USERAPI.internalGetUserPersonalGroups( zuid, start, limit );
    }
    
    @Override
	public List<Group> internalGetUserPersonalGroups( long zuid, int start, int limit ) throws IAMException
    {
    	// Reads the personal group space for IAM or department groups with this member, fetching
    	// members and invitations unless lazy loading is on. A start and limit of -1 fetch
    	// everything; null when no group matches.
    	try
	{
		Accounts.GroupURI uri = Accounts.getGroupURI(AccountsConstants.PERSONAL_GROUP_SPACE);
		Criteria criteria =  new Criteria(Accounts.RESOURCE.GROUPMEMBER.ZUID, Long.valueOf(zuid) ).and( new Criteria(Accounts.RESOURCE.GROUP.GROUP_TYPE, Integer.valueOf(AccountsConstants.GroupType.IAM.getType()) )
					.or(Accounts.RESOURCE.GROUP.GROUP_TYPE,  Integer.valueOf(AccountsConstants.GroupType.DEPARTMENT.getType())) );
		 uri = uri.getQueryString().setCriteria( criteria ).build();
		if(!Util.isEnabledLazyGroupLoading())
		{
			uri.addSubResource( Accounts.RESOURCE.GROUPMEMBER.table() );
			uri.addSubResource( Accounts.RESOURCE.GROUPINVITATION.table() );
		}
		
		AccountsProto.Account.Group[] grps = (AccountsProto.Account.Group[]) ((start != -1 && limit != -1) ? RestProtoUtil.getAllMessages( uri, start, limit ) : RestProtoUtil.getAllMessages( uri ));
		if(grps != null && grps.length > 0){
			return ProtoToZliteUtil.toGroups(grps);			
		}
		return null;
	    }
	    catch (Exception ex)
	    {
	    	if (ex instanceof IAMException)
	    	{
	    		throw (IAMException)ex;
	    	}
	    	throw new IAMException(IAMException.IAMErrorCode.Z101,ex);
	    }
	}

    public Iterator<Group> getUserGroupsIterator(long zuid) throws IAMException
    {
    	throw new UnsupportedOperationException("VOIterator is not Supported here.");
    }
    

    // Returns the primary email; without one, a verified email is made primary and returned
    public String _updateAndGetPrimaryEmail(String zaid, long zuid) throws IAMException
    {
    	// semail keeps the last verified non-primary email seen. A primary email anywhere in the
    	// list returns at once without a write. With no primary but verified B and then verified
    	// C, C is made primary and returned. With no primary and no verified email the result is
    	// null.
    	String semail = null;
    	AccountsProto.Account.User.UserEmail[] uemails = RestProtoUtil.GETS(Accounts.getUserEmailURI(zaid, Long.valueOf(zuid)));
    	if(uemails != null && uemails.length > 0)
    	{
    		for(AccountsProto.Account.User.UserEmail uemail : uemails)
    		{
    			if(uemail.getIsPrimary())
    			{
    				return uemail.getEmailId();
    			}
    			else if(!uemail.getIsPrimary() &&  uemail.getIsVerified())
    			{
    				semail = uemail.getEmailId();	
    			}
    		}
    		if(semail != null)
    		{
    			RestProtoUtil.PUT(Accounts.getUserEmailURI(zaid, Long.valueOf(zuid), semail), AccountsProto.Account.User.UserEmail.newBuilder().setIsPrimary(true).build());
    		}
    	}
    	return semail;
    }
    @Override
    public String sendVerificationCode(long zuid,String mobileNumber,String countryCode, String message, int type ,String vcid) throws IAMException {
       	// Needs a current user and a mobile number valid for the country code (U116). Allowed when
       	// the target is the current user or belongs to the current user's ZOID account. A type
       	// equal to verification_sms's integer sends an SMS; any other value places a call. null
       	// without a current user or permission.
       	User currentUser = IAMUtil.getCurrentUser();
    	if(currentUser != null){
    		try{
    			MobileNoValidator mnv = new MobileNoValidator(countryCode, mobileNumber);
    			if(!mnv.isValidMobileWithCountryCode())
    			{
    				throw new IAMException(IAMException.IAMErrorCode.U116);
    			}
				AccountsProto.Account.User u = RestProtoUtil.GET(RestProtoUtil.getUserURI(zuid));
				if( (u != null) && ((String.valueOf(currentUser.getZUID()).equals(u.getZuid())) || u.getParent().getZaid().equals(String.valueOf(currentUser.getZOID())) ))
				{
		    		SMS.SMSType s = null;
		    		s = (type == SMS.SMSType.verification_sms.getIntegerValue())? SMS.SMSType.verification_sms :SMS.SMSType.verification_call; 
				  return SMS.sendVerificationCode(u.getParent().getZaid(), u.getZuid(),mobileNumber, countryCode,u.getLanguageCode(), u.getLanguageVariant(), message, s, vcid, AccountsInternalConst.MobileSMSUseCase.userapi_send_code) ;
				}
    		}catch (Exception ex) {
    			LOGGER.log(Level.WARNING, "@@@@Exception while send verfication code the mobile number : ", ex);
    			if(ex instanceof IAMException){
 					throw (IAMException)ex;
 				}
 				throw new IAMException(IAMException.IAMErrorCode.Z101,ex);
 			}   		    		
    	}
    	return null;
    }
    
    @Override
    public boolean verifyCode(long zuid,String code,String vcid) throws IAMException
    {
    	// Needs a current user and a passing role check; SMS.validateCode then gives the answer,
    	// and false is returned otherwise.
    	User currentUser = IAMUtil.getCurrentUser();
    	if(currentUser != null)
    	{
	    	boolean verify = false;	
    		User user = Util.USERAPI.getUser(zuid);
			if( CSPersistenceAPIImpl.isAPIAllowedForCurrentUserRole(user, true, true) )
			{
			   verify = true;
			}
			
    		if(verify)
    		{	
    			try{
    				return SMS.validateCode(String.valueOf(zuid), code, vcid);
    			}
    			catch (ResourceException ex) {
        			LOGGER.log(Level.WARNING, "@@@@Exception while verifying verfication code for the mobile number : ", ex);
        			throw new IAMException(IAMException.IAMErrorCode.Z101,ex);
    			}   		    		
    		}

    	}
    	return false;
    }
    
    @Override
    public boolean isOpenIDExists(String openid, boolean isSystemOpenID) throws IAMException
	{	
	    	// Any error, including the Z101 raised for an empty open id, is caught, logged and
	    	// reported as true.
	    	try
	    	{  
	    		if(!IAMUtil.isValid(openid))
	    		{
		    		throw new IAMException(IAMException.IAMErrorCode.Z101);
		    	}
	    		return OpenIDUtil.getOpenId(openid) != null;
	    	}
	    	catch (Exception e)
	 	{
	 		LOGGER.log(Level.WARNING,"exception in open id exists check",e);
	 		return true;
	 	}	
	}

    
    @Override
    public boolean addMobileNumber(long zuid,String mobileNo,String countryCode) throws IAMException
	{
    	// Only the user themself may add a number, and it must be valid for the country code
    	// (U116); other callers get ACL01. updateUserMobile is called with the SMS verification
    	// type.
    	User currentUser = IAMUtil.getCurrentUser();
		if( currentUser != null && currentUser.getZUID() == zuid)
		{
			if(PhoneUtil.isValidNumber(mobileNo, countryCode)){
				return CSPersistenceAPIImpl.updateUserMobile(currentUser,countryCode, mobileNo, SMS.SMSType.verification_sms.getIntegerValue(),AccountsInternalConst.MobileSMSUseCase.userapi_addmobile);
			}
			throw new IAMException(IAMException.IAMErrorCode.U116);
		}
		throw new IAMException(IAMException.IAMErrorCode.ACL01);
	
	}


    @Override
    public boolean verifyMobileNumber(long zuid, String mobileNo, String code) throws IAMException {
        // Only the user themself may verify; others get ACL01.
        User currentUser = IAMUtil.getCurrentUser();

        if (currentUser != null && currentUser.getZUID() == zuid) {

            return CSPersistenceAPIImpl.verifyUserMobile(currentUser, code, mobileNo);
        }

        throw new IAMException(IAMException.IAMErrorCode.ACL01);
    }

    public VOMap<Object> getUsersFromMobileNumber(ArrayList<String> mobileNo) {
        throw new UnsupportedOperationException("Database operation is not supported for this api");
    }

    public List<UserPhone> getAllMobileNumbersForUser(long zuid) throws IAMException {
        // Returns an empty list for a known account with no mobiles and null when the ZAID is
        // unknown.
        List<UserPhone> listOfMobiles = new ArrayList<>();
        String zuidStr = String.valueOf(zuid);
        String zaid = RestProtoUtil.getZAIDFromZUID(zuidStr);

        if (zaid != null) {
            AccountsProto.Account.User.UserMobile[] userMobiles = RestProtoUtil
                    .GETS(Accounts.getUserMobileURI(zaid, zuidStr));

            if (userMobiles != null) {
                for (AccountsProto.Account.User.UserMobile u : userMobiles) {
                    listOfMobiles.add(ProtoToZliteUtil.toUserPhoneNumber(u));
                }
            }

            return listOfMobiles;
        }
        return null;

    }

    @Override
    public SystemResourceProto.UserAnnouncementStatus getUserAnnouncementStatus(long zuid, String announcementId) throws ResourceException {
        // One GET filtered by ZUID and announcement id.
        return SystemResource.getUserAnnouncementStatusURI().getQueryString().setCriteria(
                new Criteria(SystemResource.RESOURCE.USERANNOUNCEMENTSTATUS.ZUID, Long.valueOf(zuid)).and(SystemResource.RESOURCE.USERANNOUNCEMENTSTATUS.ANNOUNCEMENT_ID, announcementId)).build()
                .GET();
    }

    /**
     * This method returns the samlc2d credentials required for microsoft azure for
     * a user associated with an organization.
     *
     * @param zuid
     *            the zuid of the user
     * @param emailId
     *            the emailaddress like that sent in microsoft_samlc2d request
     *            param
     * @return provides the samlcred suitable for microsoft azure
     * @throws IAMException
     *             if the credentials cannot be obtained
     */
    @Override
    public String getAzureCredentials(long zuid, String emailId) throws IAMException {
        // Calls Util.USERAPI with the AZURE provider.
        return Util.USERAPI.getFederatedSigninCredentials(zuid + "", emailId, AccountsConstants.IdentityProvider.AZURE);
    }

    /**
     * Not supported by this implementation.
     *
     * @param zuid
     *            the zuid of the user
     * @param emailId
     *            the emailaddress like that sent in microsoft_samlc2d request
     *            param
     * @param idp
     *            for which provider the credentials required
     * @throws UnsupportedOperationException
     *             always
     */
    @Override
    public String getFederatedSigninCredentials(String zuid, String emailId, AccountsConstants.IdentityProvider idp)
            throws UnsupportedOperationException {
        throw new UnsupportedOperationException("Database operation is not supported for this api");
    }

    @Override
    public String getZAIDFromZUID(String zuid) throws IAMException {
        // Reads the agent ZUID record; null for null input or no record.
        if (zuid != null) {
            AgentResourceProto.ZAID.ZUID zuidObj = RestProtoUtil.GET(AgentResource.getZUIDURI("_@DOUBLE_SLASH@", zuid));
            return zuidObj != null ? zuidObj.getZaid() : null;

        }
        return null;
    }

    /**
     * Adds a list of users to organization. Users in the UserList should have fullname, emailaddress and identityStatus details.
     *
     * @param zaaid the zaaid of the appaccount
     * @param users the list of users to be imported
     * @return the list of user objects that could not be added.
     * @throws com.adventnet.iam.IAMException
     */
    @Override
    public List<User> importUsersToOrg(long zaaid, List<User> users) throws IAMException {
        // The app account supplies the service type for the full overload.
        AccountsProto.Account.AppAccount aa = Util.appAccountAPI.getAppAccountInternal(zaaid);
        return importUsersToOrg(aa.getServiceType(), zaaid, users);
    }

    /**
     * @param type  the type of the service
     * @param zaaid the zaaid of the appaccount
     * @param users the list of users to be imported
     * @return the list of user objects that could not be added.
     * @throws IAMException with error code {@link IAMException.IAMErrorCode#AA103}
     * @throws IAMException with error code {@link IAMException.IAMErrorCode#O111}
     * @throws IAMException with error code {@link IAMException.IAMErrorCode#AA111}
     * @throws IAMException with error code {@link IAMException.IAMErrorCode#O101}
     * @throws IAMException with error code {@link IAMException.IAMErrorCode#O123}
     * @throws IAMException with error code {@link IAMException.IAMErrorCode#U104}
     * @throws IAMException with error code {@link IAMException.IAMErrorCode#ACL01}
     */
    public List<User> importUsersToOrg(int type, long zaaid, List<User> users) throws IAMException {
        // Checks run in this order: app account id, owning org, app account status, org, org
        // status, non-empty user list, and a caller who is an org admin of that org. Each user is
        // then added through addUser1 as an import with no password, using its first email and its
        // locale. A user status of 7 is passed as paramInactive, so addUser1 stores status 7.
        // Users whose response lacks "SUCCESS:" or whose add throws are collected, and the loop
        // continues.
        if (zaaid == -1) {
            throw new IAMException(IAMException.IAMErrorCode.AA103); // NO I18N
        }

        long ZOID = Util.appAccountAPI.getZaid(type, zaaid);
        if (ZOID == -1) {
            throw new IAMException(IAMException.IAMErrorCode.O111); //No I18N
        }

        AccountsProto.Account.AppAccount aa = Util.appAccountAPI.getAppAccount(type, zaaid);
        if (aa == null || aa.getAccountStatus() != 1) {
            throw new IAMException(IAMException.IAMErrorCode.AA111); //No I18N
        }

        Org o = Util.ORGAPI.getOrg(ZOID);
        if (o == null) {
            throw new IAMException(IAMException.IAMErrorCode.O101);
        }

        if (o.getOrgStatus() != 1) {
            throw new IAMException(IAMException.IAMErrorCode.O123); //NO I18N
        }

        if (users == null || users.size() == 0) {
            throw new IAMException(IAMException.IAMErrorCode.U104);
        }

        User currentUser = IAMUtil.getCurrentUser();
        if ((currentUser == null) || (!currentUser.isOrgAdmin()) || (currentUser.getZOID() != ZOID)) {
            throw new IAMException(IAMException.IAMErrorCode.ACL01); //NO I18N
        }

        Service currentService = Util.getCurrentService();
        // Referrer and IP are derived as in addUserToOrg, with private IPs replaced by "".
        String referrer = currentService != null ? IAMUtil.getDomain(currentService.getWebUrl()) : IAMUtil.getDomain(Util.getIAMURL());

        HttpServletRequest currentRequest = IAMUtil.getCurrentRequest();
        String remoteIPAddress = currentRequest != null ? IAMUtil.getRemoteUserIPAddress(currentRequest) : null;
        remoteIPAddress = remoteIPAddress != null && !IAMUtil.isPrivateIP(remoteIPAddress) ? remoteIPAddress : "";

        List<User> failedUsers = new ArrayList<>();

        for (User u : users) {
            try {
                boolean isImportedInactive = u.getUserStatus()
                        == 7; // Appadministrator can import the inactive user.
                String response = addUser1(u.getEmails().get(0).getEmailId(), null, o.getOrgName(), ZOID, null, u.getFullName(), u.getDisplayName(),
                        u.getCountry(), u.getLanguage(), u.getTimezone(), remoteIPAddress, referrer,
                        false, true, isImportedInactive); // NO I18N
                if (!response.startsWith("SUCCESS:")) { // NO I18N
                    failedUsers.add(u);
                }
            } catch (Exception e) {
                failedUsers.add(u);
                LOGGER.log(Level.WARNING, "@@@Importing users to org", e);
            }
        }

        return failedUsers;
    }

    /**
     * Adds a user from an external identity provider
     *
     * @param newUserEmail the email id of the new user
     * @param servicename  Optional param, using which the service name that has to be the display as the source for adding user can be
     *                     passed alongside
     * @param useragent    the remote clients useragent
     * @param idp          the idp type of the remote identity provider
     * @param ipAddress    the new users registered ipaddress
     * @return the new user's zuid value
     * @throws IAMException
     */
    public long addNewOpenidUser(String newUserEmail, String servicename, String referrer, String useragent,
                                 AccountsConstants.IdentityProvider idp, String ipAddress) throws IAMException {

        // Requires a current user (OA101) and a valid email; only AZURE is handled, and other
        // providers raise U125. The directory endpoint set by "gadgets.azure.api.url" is queried
        // with a filter on principal name or mail, and the first entry of its "value" array is
        // used. An existing user gets the open id linked. An existing system open id of the same
        // provider gets its email updated. Otherwise a new open-id user is created, in the
        // caller's account when the caller is an org admin.
        if (IAMUtil.getCurrentUser() == null) {
            throw new IAMException(IAMException.IAMErrorCode.OA101);
        }

        if (!IAMUtil.isValidEmailId(newUserEmail)) {
            throw new IAMException(IAMException.IAMErrorCode.U104); // Invalid Email ID.
        }

        String response = null;

        try {
            switch (idp) {

                case AZURE: {
                    // Only the filter text is URL-encoded as UTF-8; the service name and ticket
                    // are appended as given.
                    String url = AccountsConfiguration.getConfiguration("gadgets.azure.api.url",
                            "https://gadgets.example/office365/users") + "?zservice=ZohoAccounts"
                            + "&from_iam_servicename=" + servicename + "&ticket=" + IAMUtil.getCurrentTicket()
                            + "&filter=" + URLEncoder.encode("userPrincipalName eq '" + newUserEmail
                            + "' or mail eq '" + newUserEmail + "'", "UTF-8");

                    response = CSUtil.connectAndGet(url, false);

                    JSONObject responseJson = new JSONObject(response);

                    // An empty response raises API119, and an empty "value" array raises PH107
                    // after the raw response is logged.
                    if (!Util.isValid(responseJson)) {
                        throw new IAMException(IAMException.IAMErrorCode.API119);
                    }

                    JSONArray dataJsonArray = new JSONArray(responseJson.optString("value"));

                    if (dataJsonArray.length() > 0) {
                        responseJson = dataJsonArray.getJSONObject(0);
                    } else {
                        LOGGER.log(Level.SEVERE, "@@@Invalid User: " + response);
                        throw new IAMException(IAMException.IAMErrorCode.PH107); //PH107
                    }

                    User user = Util.USERAPI.getUser(newUserEmail);

                    if (user != null) // Azure user already a zoho user //NO I18N
                    {
                        OpenIDUtil.addOpenId(user.getZaid(), String.valueOf(user.getZUID()), newUserEmail,
                                responseJson.optString("id"), idp.dbValue()); // NO I18N
                        return user.getZUID();
                    }

                    AgentResourceProto.ZAID.ZUID.SystemOpenId systemOpenId = OpenIDUtil.getOpenId(responseJson.optString("id"));

                    AccountsProto.Account.User userObj = null;

                    if (systemOpenId != null && systemOpenId.getIdp() == idp.dbValue()) {
                        userObj = OpenIDUtil.updateOpenIDEmail(systemOpenId.getParent().getZaid(), systemOpenId.getZuid(),
                                newUserEmail, systemOpenId.getEmailId(), responseJson.optString("id"), idp.dbValue()); // NO I18N
                    } else {
                        userObj = OpenIDUtil
                                .addNewOpenIDUser(IAMUtil.getCurrentUser().isOrgAdmin() ? IAMUtil.getCurrentUser().getZaid() : null, newUserEmail,
                                        responseJson.optString("givenName"),
                                        responseJson.optString("surname"),
                                        responseJson.optString("displayName"), responseJson.optString("id"),
                                        null, null, null, IAMUtil.getCurrentRequest().getLocale(),
                                        ipAddress, referrer, idp.dbValue(), true, null); // NO I18N
                    }

                    // Returns the new ZUID; when creation gives null the switch ends and -1 is
                    // returned.
                    if (userObj != null) {
                        LOGGER.log(Level.INFO, "Zuid of created user is " + userObj.getZuid());
                        return IAMUtil.getLong(userObj.getZuid());
                    } else {
                        LOGGER.log(Level.SEVERE, "@@@Unable to add the user: " + newUserEmail); // NO I18N
                    }
                }
                break;

                default:
                    throw new IAMException(IAMException.IAMErrorCode.U125); //NO I18N
            }
        } catch (Exception e) {
            // Other exceptions are logged together with the raw response and become Z101.
            if (e instanceof IAMException) {
                throw (IAMException) e;
            } else {
                LOGGER.log(Level.SEVERE,
                        "@@@addNewOpenidUser Exception while adding new openid user. Response from Gadgets Api :: " + response,
                        e); // NO I18N
                throw new IAMException(IAMException.IAMErrorCode.Z101, e);
            }
        }

        return -1;
    }


    /**
     * Checks whether the user is TFA enabled or not
     *
     * @param zuid
     * @return true if user is having atleast one tfa data exists
     */
    @Override
    public boolean isTFAEnabled(long zuid) throws IAMException {

        // Works only for users of the identity provider compared below; groups are never
        // TFA-enabled. For org users whose auth domains have an enabled MFA policy, the answer is
        // true unless the user's TFA status is 2 or there is no preference. Otherwise TFA must be
        // on in the preference and checkIfUserHasTFASpecificData must find data.
        User user = Util.USERAPI.getUser(zuid);

        if ((user != null) && (user.getIDP() == AccountsConstants.IdentityProvider.ZOHO.dbValue())) {
            if (user.isGroup()) {
                return false;
            }
            UserPreference up = Util.USERAPI.getUserPreference(user.getZUID());
            if (user.isOrgUser()) {
                boolean isTFAEnableduser = Util.USERAPI.isTFAPrefOptionEnabled(user.getZUID());
                if (isTFAEnableduser) {
                    return up == null || up.getUserTFAStatus() != 2;
                }
            }
            if (up != null && up.isTFAEnabled()) {
                return Util.checkIfUserHasTFASpecificData(user, up);
            }

        }
        return false;
    }

    /**
     * Checks if the passed user belonged domain have password policy. <br>
     *
     * @param zuid
     * @return
     */
    @Override
    public boolean isPasswordPolicyExists(String zuid) throws IAMException {
        // true when getPasswordPolicy finds a policy.
        return getPasswordPolicy(zuid) != null;
    }

    /**
     * To obtain the password policy associated with an organization belonged to the passed user
     *
     * @param zuid  User zuid
     * @return the passwordPolicy object or null if no password policy exists.
     * @throws IAMException
     */
    @Override
    public PasswordPolicy getPasswordPolicy(String zuid) throws IAMException {
        // Works for org users only. Walks the user's auth domains in order, loading each by name,
        // until one has a password policy, and converts that policy. null for null, unknown or
        // personal users, no auth domains, or no domain with a policy.
        AccountsProto.Account.AuthDomain ad = null;
        User user = null;

        if (zuid != null && (user = Util.USERAPI.getUser(IAMUtil.getLong(zuid))) != null && user.isOrgUser()) {
            ArrayList<AccountsProto.Account.AuthDomain> ads = IAMUtil.getUserAuthDomainsInOrder(user);
            if(ads == null || ads.size() == 0)	{	//No I18n
            	return null;
            }
            int i = 0;
            do {
                ad = ProtoToZliteUtil.toAuthDomain(Accounts.getAuthDomainURI(RestProtoUtil.getZAIDFromZUID(zuid), ads.get(i).getDomainName()));
                i++;
            } while (!ad.hasPasswordPolicy() && i < ads.size());

            return (ad != null && ad.hasPasswordPolicy()) ? ProtoToZliteUtil.toPasswordPolicy(RestProtoUtil.getZAIDFromZUID(zuid),
                    ad) : null;
        } else {
            return null;
        }

    }

    /**
     * Get TFA enalbed status for an Org
     *
     * @param zuid
     * @return true if TFA enabled for org else false
     * @throws IAMException
     */
    @Override
    public boolean isTFAPrefOptionEnabled(long zuid) throws IAMException {
        // true if any of the user's auth domains has an MFA policy with enable equal to 1;
        // personal or unknown users give false.
        User user = Util.USERAPI.getUser(zuid);
        if (user != null && user.isOrgUser()) {
            Boolean isTFAEnabled = false;
            ArrayList<AccountsProto.Account.AuthDomain> authDomains = IAMUtil.getUserAuthDomainsInOrder(user);
            AccountsProto.Account.AuthDomain.MFAPolicy mp = null;
            if (authDomains != null && authDomains.size() > 0) {
                int i = 0;
                do {
                    mp = RestProtoUtil.GET(Accounts.getMFAPolicyURI(user.getZaid(), authDomains.get(i).getDomainName()));
                    if (mp != null) {
                        if (mp.getEnable() == 1) {
                            isTFAEnabled = true;
                            break;
                        }
                    }
                    i++;
                } while (i < authDomains.size());
            }
            return isTFAEnabled;
        }

        return false;
    }

    /**
     * Method to get the created user's zuid value for the specified <code>openID</code> and <code>idp</code> value.
     *
     * @param openID an uid provided by the idp.
     * @param idp    the identity provider of the external user.
     * @return the String value of the specified user's ZUID, if exists else null.
     * @throws IAMException
     */

    public String getZuidFromOpenID(String openID, AccountsConstants.IdentityProvider idp) throws IAMException {
        // Ids of the GOOGLE provider are looked up with the prefix shown. Lookup errors are logged
        // and give null.
        openID = idp.dbValue() == AccountsConstants.IdentityProvider.GOOGLE.dbValue() ? "Google-" + openID : openID;
        AgentResourceProto.ZAID.ZUID.SystemOpenId soid = null;
        try {
            soid = AgentResource.getSystemOpenIdURI("_@DOUBLE_SLASH@", "_@DOUBLE_SLASH@", openID).getQueryString()
                    .setCriteria(new Criteria(AgentResource.RESOURCE.SYSTEMOPENID.IDP, Integer.valueOf(idp.dbValue()))).build().GET();
        } catch (ResourceException e) {
            LOGGER.log(Level.WARNING, "@@@ Exception while getting openid user zuid openid:" + openID + ",idp:" + idp.name(), e);
        }
        return soid != null ? soid.getZuid() : null;
    }

    /**
     * Provides the last modified time of password for the passed user
     *
     * @param zuid
     * @return modified password time, or -1 if not available
     */
    public long getPasswordLastModifiedTime(String zuid) throws IAMException {
        // Returns -1 when the ZUID is empty or no password record exists.
        AccountsProto.Account.User.Password pwd = null;

        if (IAMUtil.isValid(zuid)) {
            pwd = RestProtoUtil.GET(Accounts.getPasswordURI(RestProtoUtil.getZAIDFromZUID(IAMUtil.getLong(zuid)), zuid));
        }

        return pwd != null ? pwd.getModifiedTime() : -1;
    }

    /**
     * Provides the last login time for the passed user
     *
     * @param zuid
     * @return last login time
     */
    public long getUserLastLoginTime(String zuid) throws IAMException, ResourceException {
        // A ZUID that getLong reads as -1 returns -1; otherwise the last login time, or -1 without
        // a record.
        if (IAMUtil.getLong(zuid) != -1L) {
            AccountsProto.Account.User.UserAccountsProperties uap = Accounts.getUserAccountsPropertiesURI(RestProtoUtil.getZAIDFromZUID(zuid), zuid).GET();
            return uap != null ? uap.getLastLoginTime() : -1;
        } else {
            return IAMUtil.getLong(zuid);
        }
    }

    /**
     * Used by the AppAdministrator to reset the password for the passed user
     *
     * @param ZUID
     * @param newPassword
     * @return
     */
    public boolean resetPasswordByAdmin(String ZUID, String newPassword, boolean removeAuthTokens) throws IAMException {
        // Stores the new password as a one-time password with POSTonPUT. With removeAuthTokens,
        // non-internal ISC tickets and API sessions are removed. All-domains tokens are always
        // deleted afterwards. Password-policy errors are raised again with their policy message.
        try {
            String ZAID = RestProtoUtil.getZAIDFromZUID(ZUID);
            AccountsProto.Account.User.Password p = AccountsProto.Account.User.Password.newBuilder().setPassword(newPassword).setIsOneTimePassword(true).build();

            Accounts.PasswordURI passwordURI = Accounts.getPasswordURI(ZAID, ZUID);

            RestProtoUtil.POSTonPUT(passwordURI, p);

            if (removeAuthTokens) {
                AgentResource.ISCTicketURI iscTicketURI = AgentResource.getISCTicketURI("_@DOUBLE_SLASH@", ZUID);
                iscTicketURI.getQueryString().setCriteria(new Criteria(AgentResource.RESOURCE.ISCTICKET.INTERNAL, Integer.valueOf(0)));
                RestProtoUtil.DELETE(iscTicketURI);
                OAuth2Util.removeAllApiSessions(Util.USERAPI.getUser(ZUID));
            }
            RestProtoUtil.DELETE(Accounts.getUserAllDomainsTokenURI(ZAID, ZUID));

        } catch (IAMException e) {
            if (Util.isValid(PasswordValidator.getErrorMessage(IAMUtil.getCurrentRequest(), e.getErrorCodeObj()))) {
                throw new IAMException(e.getErrorCodeObj(), Util.getPasswordPolicyErrorMessage(e.getErrorCodeObj()));
            } else {
                throw e;
            }
        }
        return true;
    }

    /**
     * Admin can change other user's profile i.e first name, last name, displayname, gender
     *
     * @param ZUID        the target user zuid
     * @param displayName the new displayname for user
     * @param firstName   the new firstname for user
     * @param lastName    the new lastname for user
     * @param gender      the new gender for user
     */
    public boolean changeProfileByAdmin(String ZUID, String firstName, String lastName, String displayName,
                                        int gender) throws IAMException {

        // Sends only the non-null names and always the gender. The path takes the caller's own
        // ZAID, so the target ZUID is addressed inside the caller's account.
        AccountsProto.Account.User.Builder userBuilder = AccountsProto.Account.User.newBuilder();
        if (firstName != null) {
            userBuilder.setFirstName(firstName);
        }
        if (lastName != null) {
            userBuilder.setLastName(lastName);
        }
        if (displayName != null) {
            userBuilder.setDisplayName(displayName);
        }
        userBuilder.setGender(ProtoConverterUtil.getUserGender(gender));

        RestProtoUtil.PUT(Accounts.getUserURI(IAMUtil.getCurrentUser().getZaid(), ZUID), userBuilder.build());

        return true;
    }

    /**
     * Admin can change the user's country, language and timezone
     *
     * @param ZUID     the ZUID of the user
     * @param country  the new country code of the user
     * @param language the new language code
     * @param timeZone the new timezone
     */
    public boolean changeLocaleByAdmin(String ZUID, String country, String language, String timeZone)
            throws IAMException {

        // Sends only non-null values, stored as given, without the lowercasing changeLocale1
        // applies, under the caller's ZAID.
        AccountsProto.Account.User.Builder userBuilder = AccountsProto.Account.User.newBuilder();
        if (country != null) {
            userBuilder.setCountryCode(country);
        }
        if (language != null) {
            userBuilder.setLanguageCode(language);
        }
        if (timeZone != null) {
            userBuilder.setTimezone(timeZone);
        }

        RestProtoUtil.PUT(Accounts.getUserURI(IAMUtil.getCurrentUser().getZaid(), ZUID), userBuilder.build());

        return true;
    }

    /**
     * Admin can change the user's role
     *
     * @param ZUID     the ZUID of the user
     * @param userRole the new user role of the user
     */
    public boolean changeUserRoleByAdmin(String ZUID, int userRole) throws IAMException {

        // PUTs only the role, under the caller's ZAID.
        RestProtoUtil.PUT(Accounts.getUserURI(IAMUtil.getCurrentUser().getZaid(), ZUID),
                AccountsProto.Account.User.newBuilder().setUserRole(userRole).build());

        return true;
    }

    /**
     * Adds an additional screen name, marked as a Zoho email id, for the passed user.
     *
     * @param ZUID     the zuid of the user
     * @param userName the name that has to be mapped to the ZUID
     */
    public boolean addUserNameByAdmin(String ZUID, String userName) throws IAMException {

        // Posts the name flagged as a ZohoEmailId entry but not as a login name.
        RestProtoUtil.POST(Accounts.getScreenNameURI(IAMUtil.getCurrentUser().getZaid(), ZUID),
                AccountsProto.Account.User.ScreenName.newBuilder().setScreenName(userName).setIsZohoEmailId(true).build());

        return true;

    }

    /**
     * updates tfa status for a user - tfa optout, tfa resetting
     *
     * @param zuid
     * @param tfaStatus
     *            the new tfa status of the user
     * @return true or exception
     */
    public boolean changeUserTFAStatusByAdmin(String zuid, int tfaStatus) throws IAMException {
        // POSTonPUTs a preference that carries only the TFA status, under the caller's ZAID.
        AccountsProto.Account.User.Preference.Builder userpref = AccountsProto.Account.User.Preference.newBuilder().setUserTfaStatus(tfaStatus);
        RestProtoUtil.POSTonPUT(Accounts.getPreferenceURI(IAMUtil.getCurrentUser().getZaid(), zuid), userpref.build());

        return true;
    }

    /**
     * Used to update the user's expiry days by other application
     *
     * @param zuid       The ZUID value of the user
     * @param expiryDays no of days the user can be used; a value of zero or less removes the expiry
     * @return true on success
     * @throws IAMException
     */
    public boolean updateUserExpiryDays(String zuid, int expiryDays) throws IAMException {
        // Positive days set the expiry to now plus that many days; 7 days adds 604,800,000 ms.
        // Zero or less deletes the record and returns the DELETE result.
        if (expiryDays > 0) {
            SystemResourceProto.UserExpiry.Builder uxb = SystemResourceProto.UserExpiry.newBuilder();
            long expiryInMillis = System.currentTimeMillis() + TimeUnit.DAYS.toMillis(expiryDays);
            RestProtoUtil.POSTonPUT(SystemResource.getUserExpiryURI(zuid), uxb.setExpiryTime(expiryInMillis).build());
            return true;
        } else {
            return RestProtoUtil.DELETE(SystemResource.getUserExpiryURI(zuid));
        }
    }

}

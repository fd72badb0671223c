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

public class UserAPIRestProtoImpl extends Cacheable implements UserInternalAPI{
	
	private static final Logger LOGGER = Logger.getLogger(UserAPIRestProtoImpl.class.getName());

	@Override
	public boolean activateUser(long ZUID, boolean activate) throws IAMException {
		
		User user = Util.USERAPI.getUser(ZUID);
		if( user == null || user.isGroup() ) {
			throw new IAMException(U101);
		}
		if(!CSPersistenceAPIImpl.isAPIAllowedForCurrentUserRole(user, false, true)) {
			throw new IAMException(IAMErrorCode.ACL01);
		}
		String zaid = RestProtoUtil.getZAIDFromZUID(String.valueOf(ZUID));
		if(zaid != null) {
			RestProtoUtil.PUT(Accounts.getUserURI(zaid, Long.valueOf(ZUID)), AccountsProto.Account.User.newBuilder().setUserStatus(activate ? 1 : 0).build());
			if( !activate ) {
				closeAllSessions(ZUID);
			}
			return true;
		}
		return false;
	}
	
	@Override
	public boolean addEmail(UserEmail ue) throws IAMException {
		try {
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
			if(!checkEmailPolicy(user, primary)) {
				throw new IAMException(IAMException.IAMErrorCode.Z101);
			}
			
			emailId = emailId.toLowerCase();
	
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
				throw new IAMException(U106);
			}
			confirmed = computeEmailStatus(user, emailId, primary, confirmed);
			
			com.zoho.accounts.AccountsProto.Account.User.UserEmail uemail = com.zoho.accounts.AccountsProto.Account.User.UserEmail.newBuilder()
			.setEmailId(emailId).setIsPrimary(ue.isPrimary()).setIsVerified(confirmed).build();
	
			Accounts.UserEmailURI euri=Accounts.getUserEmailURI(RestProtoUtil.getZAID(user) ,Long.valueOf(ue.getZUID()));
			euri.addAttribute("X_FWD_IAM2_API", "true");
			RestProtoUtil.POST(euri,uemail);
			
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
	
	private boolean computeEmailStatus(User user, String newEmailId, boolean primary, boolean confirmed)throws IAMException
	{
		if(!confirmed && (user != null && user.isOrgUser()))//adding email to org user and confirmed is false
		{
			User currentUser = IAMUtil.getCurrentUser();
			if((currentUser != null && currentUser.isOrgAdmin() && currentUser.getZOID() == user.getZOID()) || (currentUser == null && user.isOrgAdmin() && primary))//see if orgadmin or no api user and the email is going to be primary
			{
				int idx = newEmailId.indexOf('@');
				idx = idx == -1 ? 0 : idx+1;
				String emailDomain = newEmailId.substring(idx);
				OrgDomain domain = Util.ORGAPI.getOrgDomain(emailDomain);
				return (domain != null && domain.getZOID() == user.getZOID() && domain.isVerified());
			}
		}
		return confirmed;
	}

	@Override
	public boolean addEmail(long ZUID, String emailId, boolean confirm, boolean primary) throws IAMException {
		UserEmail ue = new UserEmail(emailId,ZUID,-1L,UserEmail.computeStatus(confirm, primary));
		return addEmail(ue);
	}
	
	public String addUser1(String emailID, String loginName, String ZohoOrgName, long ZOID, String password, String fullName, String displayName, String countryCode,
			String languageCode, String timeZone, String remoteIP, String referrer, boolean isOneTimePassword,boolean isFromImportUser,boolean paramInactive) throws IAMException{
		return addUser1(emailID, loginName, ZohoOrgName, ZOID, password, fullName, displayName, countryCode, languageCode, timeZone, remoteIP, referrer,null,isOneTimePassword,isFromImportUser,paramInactive);
	}

	public String addUser1(String emailID, String loginName, String ZohoOrgName, long ZOID, String password, String fullName, String displayName, String countryCode, 
			String languageCode, String timeZone, String remoteIP, String referrer, String signupSource, boolean isOnetimePassword, boolean isFromImportUser, boolean paramInactive) throws IAMException {
		return addUser1(emailID, loginName, ZohoOrgName, ZOID, password, fullName, displayName, countryCode, languageCode, timeZone, remoteIP, referrer, signupSource, isOnetimePassword,null, isFromImportUser, paramInactive);
	}

	public String addUser1(String emailID, String loginName, String ZohoOrgName, long ZOID, String password, String fullName,
			String displayName, String countryCode, String languageCode, String timeZone, String remoteIP,
			String referrer, String signupSource, boolean isOnetimePassword, String passwordHashFunction, boolean isFromImportUser, boolean paramInactive) throws IAMException {
		return addUser1(emailID, loginName, ZohoOrgName, ZOID, password, fullName,
				displayName, countryCode, languageCode, timeZone, remoteIP,
				referrer, signupSource, isOnetimePassword, passwordHashFunction, isFromImportUser, 
				paramInactive, -1, false);
	}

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
		
		if(!isFromImportUser) {
			boolean isDomainValidationExcluded = "true".equalsIgnoreCase(AccountsConfiguration.getConfiguration("exclude.adduser.domain.check", "false"));
			isConfirmed = true;
			String domainNameFromEmail = emailID.substring( emailID.indexOf('@') + 1 );
			OrgDomain orgDomain = Util.ORGAPI.getOrgDomain(domainNameFromEmail);
			if(orgDomain == null ||  orgDomain.getZOID()!= ZOID) {
				if(!isDomainValidationExcluded) {
					throw new IAMException(O104, domainNameFromEmail + " is not registered");
				}
				isConfirmed=false;
			}
			if(orgDomain != null && !orgDomain.isVerified()) {
				if(!isDomainValidationExcluded) {
					throw new IAMException(ODM01, domainNameFromEmail + " is not verified");
				}
				isConfirmed = false;
			}
		}

		boolean isEmailNotNull = IAMUtil.isValid(emailID);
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
		if(!isConfirmed && isEmailNotNull && (IAMUtil.isEmailHavingBlockedEmailDomain(emailID)||DCLUtil.isBlockedEmailDomain(emailID)) )
		{			
			throw new IAMException( U112, IAMUtil.getBlockedEmailDomainsPattern() + " mail id cannot be added");
		}
		OrgPolicy policy = Util.ORGAPI.getOrgPolicy(ZOID);

        long count= Util.ORGAPI.getOrgUsersCount(ZOID, 1);

		if(policy.getMaxAllowedUsers() <= count)
		{
			throw new IAMException(O116);
		}

		fullName = computeFullName(loginName, fullName, emailID);
		displayName = displayName==null ? fullName : displayName;
		referrer = referrer == null ? "" : referrer;
		String zaid = null;
		String zuid = null;
		AccountsProto.Account.User.Builder b = com.zoho.accounts.AccountsProto.Account.User.newBuilder()
				.setDisplayName(displayName).setTimezone(timeZone).setReferrer(referrer) ;
		RestProtoUtil.setName(b, fullName);
		b = isFromImportUser && paramInactive ? b.setUserStatus(7) : ( isFromImportUser ? b.setUserStatus(6) : b.setUserStatus(1) );
		if (IAMUtil.isValid(countryCode))
		{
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
		if(loginName != null)
		{
			com.zoho.accounts.AccountsProto.Account.User.ScreenName sn = com.zoho.accounts.AccountsProto.Account.User.ScreenName
			.newBuilder().setScreenName(loginName).setIsLoginName(true).setIsZohoEmailId(true).build();
			b.addScreenName(sn);
		}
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
		b = b.setUserRole(0);
		zaid = String.valueOf(ZOID);
		Accounts.UserURI usrUri = Accounts.getUserURI(zaid);
		if( passwordHashFunction != null && !passwordHashFunction.trim().equals("") ) {
			usrUri.addAttribute("password-hash-function", passwordHashFunction);
		}
		zuid = RestProtoUtil.POST(usrUri, b.build()).getResourceInstance();
		LOGGER.log(Level.INFO, "Sign up : Org User ZAID {0}, ZUID : {1}", new Object[]{zaid, zuid});
		if(expiry > 0) {
			SystemResourceProto.UserExpiry.Builder uxb = SystemResourceProto.UserExpiry.newBuilder();
			long expiryInMillis = System.currentTimeMillis() + TimeUnit.DAYS.toMillis(expiry);
			RestProtoUtil.POST(SystemResource.getUserExpiryURI(),uxb.setZuid(zuid).setExpiryTime(expiryInMillis).build());
		}
		LOGGER.log(Level.INFO, "Sign up : ZAID {0}, ZUID : {1}", new Object[]{zaid, zuid});
		if(zaid == null || zuid == null) {
			throw new IAMException(Z101);
		}
        else {
            LOGGER.log(Level.FINE, "SUCCESS ZUID :: {0}, ZAID :: {1}", new Object[]{zuid, zaid});
            return "SUCCESS:"+zuid+":"+zaid;
        }
	    
	}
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

		if(!Util.isValid(hipDigest) || !Util.isValid(hipImageText) || (!Util.AUTHAPI.verifyCAPTCHA(hipDigest, hipImageText))) {
			throw new IAMException(HIP01);
		}

		if( emailId == null || !IAMUtil.isValidEmailId(emailId) )
		{
        	throw new IAMException(U104);
		}
		
		//add user
        String response = Util.addPersonalUser(emailId, null, password, null, null, null, null, null, ipAddress, null, userAgent);
        
        if( sendConfirmation && ipAddress != null )
        {
        	//send confirmation
    		String language = Util.getDefaultLanguage();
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
		com.zoho.accounts.AccountsProto.Account.User.Builder b = com.zoho.accounts.AccountsProto.Account.User.newBuilder()
				.setDisplayName(displayName).setTimezone(timeZone).setReferrer(referrer).setUserRole(2);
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
		AccountsProto.Account.Builder accountB = com.zoho.accounts.AccountsProto.Account.newBuilder().setAccountName(ZohoOrgName).setDisplayName(ZohoOrgName).setIsEnabled(false).addUser(b.build())
		.setAccountType(AccountsConstants.AccountType.ORG.name());
		if(PartnerAccountUtil.canAddPartnerUserThroughAPI()) {
			String referrerDomain = Util.isValid(referrer)?IAMUtil.getDomain(referrer):null;
			if(Util.isValid(referrerDomain)){
				PartnerAccount partnerAccount = PartnerAccountUtil.getPartnerAccount(referrerDomain);
				if(partnerAccount != null) {
					accountB.setParentZaid(String.valueOf(partnerAccount.getPartnerID()));
				}
			}
		}
		com.zoho.accounts.AccountsProto.Account.Domain domain = AccountsProto.Account.Domain.newBuilder().setDomain(ZohoOrgName).setIsPrimary(1).setIsRegisteredByZoho(1).setIsVerified(true).setVerificationCode("__SN__").build();
		accountB.addDomain(domain);
		
		Accounts.AccountURI newAccUri = Accounts.getAccountURI();
		if(!Util.isValid(password)){
			newAccUri.addAttribute("send.mail", "true");//No i18n
		}

		zaid = RestProtoUtil.POST(newAccUri, accountB.build()).getResourceInstance();
		if(zaid != null){
			User user = Util.USERAPI.getUser(emailId);
			if(user!=null){
				zuid = String.valueOf(user.getZUID());
			}else{
				com.zoho.accounts.AgentResourceProto.ZAID.ZUID zUID = (com.zoho.accounts.AgentResourceProto.ZAID.ZUID)RestProtoUtil.GET(AgentResource.getZUIDURI(zaid));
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

	@Override
	public String addUserToOrg(long ZOID, String emailId, String password, boolean isConfirmed) throws IAMException {
		return addUserToOrg(ZOID, emailId, password, isConfirmed, false);
	}
	
	public String addUserToOrg(long ZOID, String emailId, String password, boolean isConfirmed, boolean isOneTimePassword) throws IAMException {
		return addUserToOrg(ZOID, emailId, password, isConfirmed, isOneTimePassword, -1);
	}
}

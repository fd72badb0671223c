package com.zoho.iam2.rest;
import com.adventnet.iam.IAMException;
import com.adventnet.iam.IAMProxy;
import com.adventnet.iam.IAMUtil;
import com.adventnet.iam.Service;
import com.adventnet.iam.ServiceOrg;
import com.adventnet.iam.User;
import com.adventnet.iam.UserAccount;
import com.adventnet.iam.UserEmail;
import com.adventnet.iam.UserPreference;
import com.adventnet.iam.api.UserInternalAPI;
import com.adventnet.iam.internal.MemCacheInternalUtil;
import com.adventnet.iam.internal.UserUpdateDispatcher;
import com.adventnet.iam.internal.Util;
import com.adventnet.iam.security.IPUtil;
import com.adventnet.zoho.BeanProxy;
import com.adventnet.zoho.Cacheable;
import com.zoho.accounts.Accounts;
import com.zoho.accounts.AccountsConstants;
import com.zoho.accounts.AccountsProto;
import com.zoho.accounts.AgentResource;
import com.zoho.accounts.AppResource;
import com.zoho.accounts.AppResourceProto;
import com.zoho.accounts.PhotoUtil;
import com.zoho.accounts.internal.AccountsSetup;
import com.zoho.accounts.internal.UserServiceAuditUpdater;
import com.zoho.accounts.internal.announcement.AnnouncementAuditQue;
import com.zoho.accounts.internal.util.AccountsInternalConst;
import com.zoho.accounts.internal.util.HandlerUtil;
import com.zoho.accounts.messaging.RedisMessageInterface;
import com.zoho.photo.servlet.SavePhoto;
import com.zoho.resource.Criteria;
import com.zoho.resource.ResourceException;
import com.zoho.resource.util.ThreadLocalObjects;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

public class UserAPIRestProtoImpl extends Cacheable implements UserInternalAPI 
{
	private static final Logger LOGGER = Logger.getLogger(UserAPIRestProtoImpl.class.getName());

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
        AccountsProto.Account.User.UserEmail e = (AccountsProto.Account.User.UserEmail) RestProtoUtil.GET(emailuri);
        if(e == null) {
                return false;
        }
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
        AccountsProto.Account.User.UserEmail e = (AccountsProto.Account.User.UserEmail) RestProtoUtil.GET(emailuri);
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
        boolean isConfirmed = computeEmailStatus(user, emailAddress, true, email != null ? email.isConfirmed() : false);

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
        if(status == 0)
        {
            return RestProtoUtil.createAccount(ZUID, serviceId, status);
        }
        UserServiceAuditUpdater.enQueue(ZUID,serviceId,System.currentTimeMillis()," 127.0.0.1 ".trim());
        return true;
    }


    @Override
    public boolean deleteAllowedIPRangeForUser(long ZUID, Long fromIpRange, Long toIpRange) throws IAMException {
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
                ThreadLocalObjects.addToThreadLocal("checkmailbox_"+zuid, "false");
            }
            AnnouncementAuditQue.deleteUserAnnouncementStatus(zuid);
            Accounts.UserURI uuri = Accounts.getUserURI(user.getZaid(), zuid);
            uuri.addHeader(AccountsConstants.Header.CLOSE_ACCOUNT_MIGRATION_MODE.getValue(), "true");
            result = RestProtoUtil.DELETE(uuri);
            /* db is already deleted, controldb and instancedb deletion is enqueued */
            String controlQueryString = "&userdb=DELETE&LOGIN_NAME=" + loginName + "&PRIMARY_EMAIL="+ Util.encode(primaryEmail);
            UserUpdateDispatcher.enQ(ZUID, controlQueryString, serviceOrgs, appAccs);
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
    	UserEmail email = Util.USERAPI.getEmail(userName);
        if(email == null) {
                return false;
        }
        long ZUID = email.getZUID();
        return deleteUserName(ZUID, userName);
    }

    @Override
    public boolean deleteUserName(long ZUID, String userName) throws IAMException {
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
        return deleteEmail(emailId);
    }


    @Override
    public boolean deleteUserPhoto(long ZUID) throws IAMException 
    {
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
        UserEmail userEmail = null;
        if(emailId!=null)
        {
            emailId = emailId.toLowerCase();
            User user = IAMProxy.getInstance().getUserAPI().getUser(emailId);
            userEmail = user != null ? user.getEmail(emailId) : null;
        }
        return userEmail;
    }
    
}

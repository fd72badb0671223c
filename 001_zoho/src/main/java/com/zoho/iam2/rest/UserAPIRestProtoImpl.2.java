package com.zoho.iam2.rest;

import com.adventnet.iam.Address;
import com.adventnet.iam.IAMException;
import com.adventnet.iam.IAMUtil;
import com.adventnet.iam.Org;
import com.adventnet.iam.OrgDomain;
import com.adventnet.iam.OrgPolicy;
import com.adventnet.iam.Service;
import com.adventnet.iam.TicketManager;
import com.adventnet.iam.User;
import com.adventnet.iam.UserEmail;
import com.adventnet.iam.api.UserInternalAPI;
import com.adventnet.iam.internal.Util;
import com.adventnet.iam.servlet.Confirmation;
import com.adventnet.zoho.Cacheable;
import com.zoho.accounts.Accounts;
import com.zoho.accounts.AccountsConfiguration;
import com.zoho.accounts.AccountsConstants;
import com.zoho.accounts.AccountsProto;
import com.zoho.accounts.AgentResource;
import com.zoho.accounts.AgentResourceProto;
import com.zoho.accounts.internal.AccountsSetup;
import com.zoho.accounts.internal.OpenIDUtil;
import com.zoho.accounts.messaging.RedisMessageInterface;
import com.zoho.resource.Criteria;
import com.zoho.resource.ResourceException;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

public class UserAPIRestProtoImpl extends Cacheable implements UserInternalAPI {
    private static final Logger LOGGER = Logger.getLogger(UserAPIRestProtoImpl.class.getName());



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
	                User u = Util.USERAPI.getUser(o.getOrgContact());
        	        String response = addUser1(emailId, null, null, ZOID, password, null, null, u.getCountry(), u.getLanguage(), u.getTimezone(), ipAddress, referrer, null, isOneTimePassword, null, false, false, expiryDays, isConfirmed);
                	if(!isConfirmed && response != null && response.startsWith("SUCCESS:")){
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

    public List<String> getScreenNames(long ZUID) throws IAMException{
        String zaid = RestProtoUtil.getZAIDFromZUID(String.valueOf(ZUID));
    	if(zaid == null){
    		return null;
    	}
    	Accounts.ScreenNameURI snameuri = Accounts.getScreenNameURI(zaid, ZUID);
        snameuri.setQueryString(snameuri.getQueryString().setCriteria(new Criteria(Accounts.RESOURCE.SCREENNAME.IS_LOGIN_NAME, false)));
    	AccountsProto.Account.User.ScreenName[] ss =(AccountsProto.Account.User.ScreenName[]) RestProtoUtil.GETS(snameuri);
    	if(ss==null){
    		return null;
    	}
    	List<String> l = new ArrayList<String>(ss.length);
    	for(AccountsProto.Account.User.ScreenName s:ss){
    		l.add(s.getScreenName());
    	}
    	return l;

    }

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
	        if(!skipClosedUserCheck && (userProto == null || userProto.getUserStatus() == 5 || userProto.getUserStatus() == 2)){
	    	    LOGGER.log(Level.WARNING,"user with "+ZUID+" is inactive API UserAPI.assignUserToOrg");
            	    throw new IAMException(IAMException.IAMErrorCode.U120);
	        }
            String zaid = userProto.getParent().getZaid();
            boolean result = false;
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
                if(userCheckNeeded) {
                    boolean isDomainConfirmed = false;
                    List<UserEmail> emails = assignUser.getEmails();
                    for(UserEmail e:emails) {
                        if(!e.isEmailId() || !e.isConfirmed()) {
                            continue;
                        }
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
	                    AccountsProto.Account.AuthDomain.OpenId[] sysopenIDS = null;
	                    try {
	                        sysopenIDS = Accounts.getOpenIdURI(zaid,AccountsConstants.DEFAULT_AUTH_DOMAIN_NAME).getQueryString().setCriteria(new Criteria(Accounts.RESOURCE.OPENID.ZUID, zuid)).build().GETS();
                	    } catch (ResourceException e1) {
                        	LOGGER.log(Level.FINE, "Exception while adding openid data ", e1);
	                    }
        	            String newZaid = String.valueOf(ZOID);
                	    AccountsProto.Account.User.Builder builder = AccountsProto.Account.User.newBuilder().mergeFrom(user).setUserRole(userRole);
	                    RestProtoUtil.DELETE(Accounts.getUserURI(zaid, zuid).addHeader(AccountsConstants.Header.USER_MIGRATION_MODE.getValue(), "true")); // No i18n
        	    	    RestProtoUtil.POST(Accounts.getUserURI(newZaid).addHeader(AccountsConstants.Header.USER_MIGRATION_MODE.getValue(), "true"), builder.build());// No i18n
                    	OpenIDUtil.addOpenIdInMigrationMode(newZaid, zuid, sysopenIDS);
	                    TicketManager.clearCurrentUserCache();
        	            result = true;
                }
            }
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


}

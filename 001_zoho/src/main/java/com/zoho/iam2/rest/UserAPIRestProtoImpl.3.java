package com.zoho.iam2.rest;

import com.adventnet.iam.Address;
import com.adventnet.iam.IAMException;
import com.adventnet.iam.IAMUtil;
import com.adventnet.iam.Org;
import com.adventnet.iam.OrgPolicy;
import com.adventnet.iam.TicketManager;
import com.adventnet.iam.User;
import com.adventnet.iam.UserEmail;
import com.adventnet.iam.UserPreference;
import com.adventnet.iam.api.UserInternalAPI;
import com.adventnet.iam.internal.Util;
import com.adventnet.zoho.Cacheable;
import com.zoho.accounts.Accounts;
import com.zoho.accounts.AccountsConfiguration;
import com.zoho.accounts.AccountsProto;
import com.zoho.accounts.AccountsUtil;
import com.zoho.accounts.internal.AccountsSetup;
import com.zoho.accounts.messaging.RedisMessageInterface;
import com.zoho.resource.AuthHeader;
import com.zoho.resource.Criteria;
import java.text.SimpleDateFormat;
import java.util.logging.Level;
import java.util.logging.Logger;

public class UserAPIRestProtoImpl extends Cacheable implements UserInternalAPI
{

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
                AccountsProto.Account.Location location = (AccountsProto.Account.Location) RestProtoUtil.GET(Accounts.getLocationURI(zaid, orgLocationNameAPl));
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

    private static final Logger LOGGER = Logger.getLogger(UserAPIRestProtoImpl.class.getName());

    @Override
    public boolean changeLocale(long ZUID,String country,String language, String timeZone)throws IAMException
    { 
        int locale=changeLocale1(ZUID,country,language,timeZone);
         if(locale >= 0){
           return true;
         }
         return false;
    }
        
        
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

    boolean authenticateUser(User user, String password) {
        if (!IAMUtil.isValid(password)) {
            return false;
        }
        return ProtoUtil.verifyPassword(user.getZaid(), user.getZUID(), password);
    }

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
    
    public boolean changeProfile(long ZUID, String firstName, String lastName, String displayName, String skypeId, int gender) throws IAMException {    
        int profile = changeProfile1(ZUID, firstName, lastName, displayName, skypeId, gender, false, -1L);
        if(profile >= 0){
            return true;
        }
        return false;
    }
    
    @Override
    public boolean changeProfile(long ZUID, String fullName, String displayName, String skypeId, int gender) throws IAMException {    
        int profile = changeProfile1(ZUID, fullName, null, displayName, skypeId, gender, true, -1L);
        if(profile >= 0){
        	return true;
        }
        return false;
    }
    
    public boolean changeProfile(long ZUID, String firstName, String lastName, String displayName, String skypeId, int gender, long dateOfBirth) throws IAMException {    
        int profile = changeProfile1(ZUID, firstName, lastName, displayName, skypeId, gender, false, dateOfBirth);
        if(profile >= 0){
            return true;
        }
        return false;
    }
    
   

    public int changeProfile1(long ZUID, String firstName, String lastName, String displayName, String skypeId, int gender, boolean isFullname, long dateOfBirth) throws IAMException {    
    	User user = Util.USERAPI.getUser(ZUID);
        if(user != null && user.isActive()) {
            User currentUser = IAMUtil.getCurrentUser();
            if (!CSPersistenceAPIImpl.isAPIAllowedForCurrentUserRole(user, true, true)) {
                throw new IAMException(IAMException.IAMErrorCode.ACL01);
            }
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
    
    private boolean isProfileChanged(User user, String fName, String lName, String displayName, int gender, String skypeId, boolean isFullname) {
    	boolean changed = true;
    	try {
            if(compare(isFullname ? user.getFullName() : user.getFirstName(), fName.trim()) && compare(user.getDisplayName(), displayName.trim()) && user.getGender() == gender && compare(user.getSkypeId(), skypeId) && compare(user.getLastName(), lName.trim()))
            	changed=false;
    	}
    	catch(Exception e) {
    		LOGGER.log(Level.FINE,null,e);
    	}
    	return changed;
    }
    
     private boolean compare(String dbvalue,String requestValue) {
         if((dbvalue == null || dbvalue.isEmpty()) && (requestValue == null || requestValue.isEmpty())){
             return true;
         }
         if(dbvalue != null && dbvalue.equals(requestValue)){
             return true;
         }
         return false;
    }

    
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
       
        AccountsProto.Account.User u = (AccountsProto.Account.User) RestProtoUtil.GET(uuri);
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

    @Override
    public boolean changeEmailStatusInternal(String emailid, int status) throws IAMException {
        return changeEmailStatus1(emailid, status);
    }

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

}

package com.zoho.iam2.rest;

import com.adventnet.iam.IAMException;
import com.adventnet.iam.IAMUtil;
import com.adventnet.iam.Org;
import com.adventnet.iam.PasswordPolicy;
import com.adventnet.iam.Service;
import com.adventnet.iam.User;
import com.adventnet.iam.UserEmail;
import com.adventnet.iam.UserPhone;
import com.adventnet.iam.UserPreference;
import com.adventnet.iam.VOMap;
import com.adventnet.iam.api.UserInternalAPI;
import com.adventnet.iam.internal.Util;
import com.adventnet.iam.servlet.PasswordValidator;
import com.adventnet.zoho.Cacheable;
import com.zoho.accounts.Accounts;
import com.zoho.accounts.AccountsConfiguration;
import com.zoho.accounts.AccountsConstants;
import com.zoho.accounts.AccountsProto;
import com.zoho.accounts.AgentResource;
import com.zoho.accounts.AgentResourceProto;
import com.zoho.accounts.SystemResource;
import com.zoho.accounts.SystemResourceProto;
import com.zoho.accounts.internal.OpenIDUtil;
import com.zoho.accounts.internal.oauth2.OAuth2Util;
import com.zoho.accounts.internal.util.CSUtil;
import com.zoho.resource.Criteria;
import com.zoho.resource.ResourceException;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * REST-backed implementation of the user API.
 */
public class UserAPIRestProtoImpl extends Cacheable implements UserInternalAPI {

    private static final Logger LOGGER = Logger.getLogger(UserAPIRestProtoImpl.class.getName());

    @Override
    public boolean verifyMobileNumber(long zuid, String mobileNo, String code) throws IAMException {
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
        List<UserPhone> listOfMobiles = new ArrayList<>();
        String zuidStr = String.valueOf(zuid);
        String zaid = RestProtoUtil.getZAIDFromZUID(zuidStr);

        if (zaid != null) {
            AccountsProto.Account.User.UserMobile[] userMobiles = (AccountsProto.Account.User.UserMobile[]) RestProtoUtil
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
        SystemResourceProto.UserAnnouncementStatus status = SystemResource.getUserAnnouncementStatusURI().getQueryString().setCriteria(
                new Criteria(SystemResource.RESOURCE.USERANNOUNCEMENTSTATUS.ZUID, Long.valueOf(zuid)).and(SystemResource.RESOURCE.USERANNOUNCEMENTSTATUS.ANNOUNCEMENT_ID, announcementId)).build()
                .GET();
        return status;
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
        if (zuid != null) {
            AgentResourceProto.ZAID.ZUID zuidObj = (AgentResourceProto.ZAID.ZUID) RestProtoUtil.GET(AgentResource.getZUIDURI("_@DOUBLE_SLASH@", zuid));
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
        String referrer = currentService != null ? IAMUtil.getDomain(currentService.getWebUrl()) : IAMUtil.getDomain(Util.getIAMURL());

        HttpServletRequest currentRequest = IAMUtil.getCurrentRequest();
        String remoteIPAddress = currentRequest != null ? IAMUtil.getRemoteUserIPAddress(currentRequest) : null;
        remoteIPAddress = remoteIPAddress != null && !IAMUtil.isPrivateIP(remoteIPAddress) ? remoteIPAddress : "";

        List<User> failedUsers = new ArrayList<>();

        for (User u : users) {
            try {
                boolean isImportedInactive = u.getUserStatus()
                        == 7; // Appadministrator can import the inactive user.
                String response = addUser1(((UserEmail) u.getEmails().get(0)).getEmailId(), null, o.getOrgName(), ZOID, null, u.getFullName(), u.getDisplayName(),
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
                    String url = AccountsConfiguration.getConfiguration("gadgets.azure.api.url",
                            "https://gadgets.example/office365/users") + "?zservice=ZohoAccounts"
                            + "&from_iam_servicename=" + servicename + "&ticket=" + IAMUtil.getCurrentTicket()
                            + "&filter=" + URLEncoder.encode("userPrincipalName eq '" + newUserEmail
                            + "' or mail eq '" + newUserEmail + "'", "UTF-8");

                    response = CSUtil.connectAndGet(url, false);

                    JSONObject responseJson = new JSONObject(response);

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

                    AgentResourceProto.ZAID.ZUID.SystemOpenId obj = OpenIDUtil.getOpenId(responseJson.optString("id"));

                    AccountsProto.Account.User userObj = null;

                    if (obj != null && obj.getIdp() == idp.dbValue()) {
                        userObj = OpenIDUtil.updateOpenIDEmail(obj.getParent().getZaid(), obj.getZuid(),
                                newUserEmail, obj.getEmailId(), responseJson.optString(""), idp.dbValue()); // NO I18N
                    } else {
                        userObj = OpenIDUtil
                                .addNewOpenIDUser(IAMUtil.getCurrentUser().isOrgAdmin() ? IAMUtil.getCurrentUser().getZaid() : null, newUserEmail,
                                        responseJson.optString("givenName"),
                                        responseJson.optString("givenName"),
                                        responseJson.optString("displayName"), responseJson.optString("id"),
                                        null, null, null, IAMUtil.getCurrentRequest().getLocale(),
                                        ipAddress, referrer, idp.dbValue(), true, null); // NO I18N
                    }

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

            return ad != null ? ProtoToZliteUtil.toPasswordPolicy(RestProtoUtil.getZAIDFromZUID(zuid),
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
        User user = Util.USERAPI.getUser(zuid);
        if (user != null && user.isOrgUser()) {
            Boolean isTFAEnabled = false;
            ArrayList<AccountsProto.Account.AuthDomain> authDomains = IAMUtil.getUserAuthDomainsInOrder(user);
            AccountsProto.Account.AuthDomain.MFAPolicy mp = null;
            if (authDomains != null && authDomains.size() > 0) {
                int i = 0;
                do {
                    mp = (AccountsProto.Account.AuthDomain.MFAPolicy) RestProtoUtil.GET(Accounts.getMFAPolicyURI(user.getZaid(), authDomains.get(i).getDomainName()));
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
        AccountsProto.Account.User.Password pwd = null;

        if (IAMUtil.isValid(zuid)) {
            pwd = (AccountsProto.Account.User.Password) RestProtoUtil.GET(Accounts.getPasswordURI(RestProtoUtil.getZAIDFromZUID(IAMUtil.getLong(zuid)), zuid));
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

        } catch (IAMException sqe) {
            if (Util.isValid(PasswordValidator.getErrorMessage(IAMUtil.getCurrentRequest(), sqe.getErrorCodeObj()))) {
                throw new IAMException(sqe.getErrorCodeObj(), Util.getPasswordPolicyErrorMessage(sqe.getErrorCodeObj()));
            } else {
                throw sqe;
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

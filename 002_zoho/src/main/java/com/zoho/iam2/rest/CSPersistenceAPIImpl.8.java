package com.zoho.iam2.rest;

import com.adventnet.iam.CryptoUtil;
import com.adventnet.iam.IAMException;
import com.adventnet.iam.IAMUtil;
import com.adventnet.iam.ISCScope;
import com.adventnet.iam.Ticket;
import com.adventnet.iam.User;
import com.adventnet.iam.UserEmail;
import com.adventnet.iam.internal.MFAAuditUpdater;
import com.adventnet.iam.internal.MemCacheInternalUtil;
import com.adventnet.iam.internal.TFAAuditUpdater;
import com.adventnet.iam.internal.UserUpdateDispatcher;
import com.adventnet.iam.internal.Util;
import com.adventnet.iam.internal.audit.AuditSubscriber;
import com.adventnet.zoho.BeanProxy;
import com.zoho.accounts.Accounts;
import com.zoho.accounts.AccountsConstants;
import com.zoho.accounts.AccountsProto;
import com.zoho.accounts.AgentResource;
import com.zoho.accounts.AgentResourceProto;
import com.zoho.accounts.cache.MemCacheConstants;
import com.zoho.accounts.cache.MemCacheUtil;
import com.zoho.accounts.internal.AccountsSetup;
import com.zoho.accounts.internal.UniqueIDGenerator;
import com.zoho.accounts.messaging.RedisMessageInterface;
import com.zoho.resource.Criteria;
import com.zoho.resource.ResourceException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import org.json.JSONObject;

public class CSPersistenceAPIImpl {

    private static final Logger LOGGER = Logger.getLogger(CSPersistenceAPIImpl.class.getName());

    public static Map<Integer, ISCScope> iscScopeIDToScopeCache = null;
    public static Map<String, Map<String, ISCScope>> iscServiceScopeToScopeCache = null;

    /**
     * The secret key is found through the token id held, encrypted, in the GAUTH_TICKET cookie. A
     * missing cookie, missing user, missing key or wrong code all give false.
     */
    public static boolean verifyTOTPSetup(HttpServletRequest request, User user, String code) throws IAMException {
        try {
            AccountsProto.Account.User.UserSecretKey usk = null;
            String strusk = IAMUtil.getCookie(request, "GAUTH_TICKET");
            strusk = strusk != null? CryptoUtil.decrypt("iamsecret", strusk): null;

            if (strusk != null && user != null) {
                usk = RestProtoUtil.GET(Accounts.getUserSecretKeyURI(RestProtoUtil.getZAID(user), user.getZUID(), strusk));
            }

            if (usk != null && ProtoUtil.validateTOTPCode(usk, code)) {

                RestProtoUtil.PUT(Accounts.getUserSecretKeyURI(RestProtoUtil.getZAID(user), user.getZUID(), usk.getTokenId()), AccountsProto.Account.User.UserSecretKey.newBuilder().setIsVerified(true).build());
                return true;
            } else {
                    return false;
            }
        } catch (Exception ex) {
            if (ex instanceof IAMException) {
                throw (IAMException) ex;
            }
            LOGGER.log(Level.WARNING, "Exception in totp code validating Setup:: ", ex);
            throw new IAMException(IAMException.IAMErrorCode.Z101);
        }
    }

    /**
     * Same check as verifyTOTPSetup, but the encrypted token id comes from the caller instead of
     * the cookie.
     */
    public static boolean verifyTOTPCode(HttpServletRequest request, User user, String code, String strusk) throws IAMException {
        try {
            AccountsProto.Account.User.UserSecretKey usk = null;
            strusk = strusk != null? CryptoUtil.decrypt("iamsecret", strusk): null;

            if (strusk != null && user != null) {
                usk = RestProtoUtil.GET(Accounts.getUserSecretKeyURI(RestProtoUtil.getZAID(user), user.getZUID(), strusk));
            }

            if (usk != null && ProtoUtil.validateTOTPCode(usk, code)) {
                RestProtoUtil.PUT(Accounts.getUserSecretKeyURI(RestProtoUtil.getZAID(user), user.getZUID(), usk.getTokenId()), AccountsProto.Account.User.UserSecretKey.newBuilder().setIsVerified(true).build());
                // Order matters: the key is marked verified, then every other secret key of the
                // user is deleted, then this key is made primary, so the user ends with exactly
                // one key, which is verified and primary.
                RestProtoUtil.DELETE(Accounts.getUserSecretKeyURI(RestProtoUtil.getZAID(user), user.getZUID()).getQueryString().setCriteria(new Criteria(Accounts.RESOURCE.USERSECRETKEY.TOKEN_ID, Criteria.Comparator.NOT_EQUALS, strusk)).build());
                RestProtoUtil.PUT(Accounts.getUserSecretKeyURI(RestProtoUtil.getZAID(user), user.getZUID(), usk.getTokenId()), AccountsProto.Account.User.UserSecretKey.newBuilder().setIsPrimary(true).build());
                return true;
            } else {
                    return false;
            }
        } catch (Exception ex) {
            if (ex instanceof IAMException) {
                throw (IAMException) ex;
            }
            LOGGER.log(Level.WARNING, "Exception in totp code validating Setup:: ", ex);
            throw new IAMException(IAMException.IAMErrorCode.Z101);
        }
    }

    /**
     * Checks the code against the user's primary secret key.
     */
    public static boolean verifyTOTP(User user, String code) throws IAMException {
        try {
            AccountsProto.Account.User.UserSecretKey usk = RestProtoUtil.GET(Accounts.getUserSecretKeyURI(RestProtoUtil.getZAID(user), user.getZUID()).getQueryString().setCriteria(new Criteria(Accounts.RESOURCE.USERSECRETKEY.IS_PRIMARY, true)).build());
            return verifyTOTP(usk, code);
        } catch (Exception ex) {
            if (ex instanceof IAMException) {
                throw (IAMException) ex;
            }
            LOGGER.log(Level.WARNING, "Exception in totp code validating :: ", ex);
            throw new IAMException(IAMException.IAMErrorCode.Z101);
        }
    }

    public static boolean verifyTOTP(AccountsProto.Account.User.UserSecretKey usk, String code) throws IAMException {
        try {

            if (usk != null && ProtoUtil.validateTOTPCode(usk, code)) {
                return true;
            } else {
                return false;
            }
        } catch (Exception ex) {
            if (ex instanceof IAMException) {
                throw (IAMException) ex;
            }
            LOGGER.log(Level.WARNING, "Exception in totp code validating :: ", ex);
            throw new IAMException(IAMException.IAMErrorCode.Z101);
        }
    }

    /**
     * Every failure, including decrypt or lookup errors, gives false instead of an exception.
     */
    public static boolean isSecketKeyVerified(HttpServletRequest request, User user) throws IAMException {
        try {
            AccountsProto.Account.User.UserSecretKey usk = null;
            String strusk = IAMUtil.getCookie(request, "GAUTH_TICKET");
            strusk = strusk != null ? CryptoUtil.decrypt("iamsecret", strusk) : null;
            if(strusk!=null && user!=null){
                usk = RestProtoUtil.GET(Accounts.getUserSecretKeyURI(RestProtoUtil.getZAID(user), user.getZUID(), strusk));
            }
            if (usk == null) {
                return false;
            }
            return usk.getIsVerified();

        } catch (Exception ex) {
            LOGGER.log(Level.WARNING, "Exception while checking secret key for TFA :: ", ex);
            return false;
        }

    }

    public static Long getZIDForUniqueToken(String uniqueToken) {
        try {
            // The token is single use: a found token is deleted before its ZUID is returned. Not
            // found and IAMException both give null.
            AgentResourceProto.ZAID.ZUID.OrgUPAuthToken at = RestProtoUtil.GET(AgentResource.getOrgUPAuthTokenURI("_@DOUBLE_SLASH@", "_@DOUBLE_SLASH@", uniqueToken));
            if (at == null) {
                return null;
            } else {
                RestProtoUtil.DELETE(AgentResource.getOrgUPAuthTokenURI("_@DOUBLE_SLASH@", "_@DOUBLE_SLASH@", uniqueToken));
                return Long.parseLong(at.getZuid());
            }
        } catch (IAMException ex) {
            Logger.getLogger(CSPersistenceAPIImpl.class.getName()).log(Level.SEVERE, null, ex);
        }

       return null;
    }

    public static Map<Integer, ISCScope> getIDToISCScopeCache() throws IAMException {
        if (iscScopeIDToScopeCache == null) {
            initISCScopeCache();
        }
        return iscScopeIDToScopeCache;
    }

    public static ISCScope getISCScope(int serviceID, String iscScopeName, boolean internal) throws IAMException {
        return getISCScope(serviceID, iscScopeName, ProtoConverterUtil.booleanToInt(internal));
    }

    public static ISCScope getISCScope(int serviceID, String iscScopeName, int internal) throws IAMException {

        if (iscServiceScopeToScopeCache == null) {
            initISCScopeCache();
        }

        // Keys are the service id and the internal flag joined by "_", e.g. service 12 with
        // internal 1 gives "12_1".
        Map<String, ISCScope> serviceScopeCache = iscServiceScopeToScopeCache.get(serviceID + "_" + internal);
        if (serviceScopeCache != null) {
            return serviceScopeCache.get(iscScopeName);
        }
        return null;
    }

    public static void sendSuccessResponse(HttpServletResponse response) {
        Map<String, String> m = new HashMap<>();
        m.put("result", "success");
        sendResult(m, response);
    }

    public static void sendError(Throwable t, HttpServletResponse response) {
        LOGGER.log(Level.WARNING, null, t);
        String cause = t == null ? "unknown" : t.getMessage();
        sendError(cause, response);
    }

    public static void sendError(String cause, HttpServletResponse response) {
        Map<String, String> m = new HashMap<>();
        m.put("result", "failure");
        m.put("cause", cause);
        sendResult(m, response);
    }

    /**
     * Failures while writing are logged and not thrown, so the caller cannot tell whether the body
     * was sent.
     */
    public static void sendResult(Map m, HttpServletResponse response) {
        try {
            response.getWriter().println(new JSONObject(m).toString());
            response.setContentType("application/json");
        } catch (Exception e) {
            LOGGER.log(Level.WARNING, null, e);
        }
    }

    /**
     * The current user must be set before the org lookup, which reads it back. A failed org lookup
     * is only logged, and the token type, user and ticket stay set.
     */
    public static void updateInvokerCredential(Ticket ticket, IAMUtil.TokenType tokenType) {
        IAMUtil.setCurrentTokenType(tokenType);
        IAMUtil.setCurrentUser(ticket);
        IAMUtil.setCurrentTicket(ticket.getTicket());
        try {
            IAMUtil.setCurrentOrg(Util.ORGAPI.getOrg(IAMUtil.getCurrentUser().getZOID()));
        } catch (IAMException e) {
            LOGGER.log(Level.WARNING, "Exception while setting current org", e);
        }
    }

    public static ISCScope getISCScope(int scopeId) throws IAMException {
            if (iscScopeIDToScopeCache == null) {
                initISCScopeCache();
            }
            // -1 means no scope and gives null.
            if (scopeId != -1 && iscScopeIDToScopeCache != null) {
                return getIDToISCScopeCache().get(scopeId);
            } 
        return null;
    }

    public static Integer getISCScopeID(String scope, int serviceId, boolean internal) throws IAMException {
        if (Util.isValid(scope)) {
            ISCScope scopeObj = getISCScope(serviceId, scope, internal);
            // Returns null for an invalid name, an unknown scope, or a scope whose internal flag
            // differs.
            if (scopeObj != null && scopeObj.internal == internal) {
                return scopeObj.scopeID;
            }
        }
        return null;
    }

    /**
     * Keeps only the key named by the cookie, makes it primary, then clears the cookie. Errors are
     * logged and not thrown.
     */
    public static void setPrimaryAndDeleteOldSecretKey(HttpServletRequest request, HttpServletResponse response, User user) {
        try {
            String strusk = IAMUtil.getCookie(request, "GAUTH_TICKET");
            strusk = strusk != null? CryptoUtil.decrypt("iamsecret", strusk): null;

            if (strusk != null) {
                AccountsProto.Account.User.UserSecretKey userSecretKey = RestProtoUtil.GET(Accounts.getUserSecretKeyURI(RestProtoUtil.getZAID(user), user.getZUID(), strusk));
                RestProtoUtil.DELETE(Accounts.getUserSecretKeyURI(RestProtoUtil.getZAID(user), user.getZUID()).getQueryString().setCriteria(new Criteria(Accounts.RESOURCE.USERSECRETKEY.TOKEN_ID, Criteria.Comparator.NOT_EQUALS, strusk)).build());
                RestProtoUtil.PUT(Accounts.getUserSecretKeyURI(RestProtoUtil.getZAID(user), user.getZUID(), userSecretKey.getTokenId()), AccountsProto.Account.User.UserSecretKey.newBuilder().setIsPrimary(true).build());
                IAMUtil.removeCookie(request, response, "GAUTH_TICKET");
                IAMUtil.removeCookie(response, "GAUTH_TICKET");
            }
        } catch (Exception ex) {
            LOGGER.log(Level.WARNING, null, ex);
        }
    }

    /**
     * Deletes only the mapping that matches this user, IdP and email together. Any failure gives
     * false.
     */
    public static boolean deleteOpenIDMapping(String emailID, int idp, User user) {
        try {
            return Accounts.getOpenIdURI(user.getZaid(), AccountsConstants.DEFAULT_AUTH_DOMAIN_NAME).getQueryString().setCriteria(new Criteria(Accounts.RESOURCE.OPENID.ZUID, user.getZUID()).and(Accounts.RESOURCE.OPENID.IDP, idp).and(Accounts.RESOURCE.OPENID.EMAIL_ID, emailID)).build().DELETE();

            }
        catch (Exception ex) {
            LOGGER.log(Level.WARNING, null, ex);
            return false;
        }
    }

    public static void addZohoEmailID(User user, String username) throws IAMException {
        try {
            com.zoho.accounts.AccountsProto.Account.User user1 = Accounts.getUserURI(user.getZaid(), user.getZUID()).addSubResource(Accounts.RESOURCE.SCREENNAME.table()).GET();
            if(user1==null){
                throw new IAMException(IAMException.IAMErrorCode.U101);
            }
            List<AccountsProto.Account.User.ScreenName> screenNameList = user1.getScreenNameList();
            boolean hasLoginName = false;
            for (AccountsProto.Account.User.ScreenName screenName : screenNameList) {
                // A user may hold only one Zoho email id; an existing one fails with U105. The new
                // screen name becomes the login name only when the user has none yet.
                if (screenName.getIsZohoEmailId()) {
                    throw new IAMException(IAMException.IAMErrorCode.U105);
                } else if (screenName.getIsLoginName()) {
                    hasLoginName = true;
                }
            }
            AccountsProto.Account.User.ScreenName sn = AccountsProto.Account.User.ScreenName.newBuilder().setIsZohoEmailId(true).setIsLoginName(!hasLoginName).setScreenName(username).build();
            com.zoho.accounts.Accounts.ScreenNameURI uri = Accounts.getScreenNameURI(user.getZaid(), user.getZUID()).POST(sn);
           
            if(uri.getResourceInstance()==null){
                throw new IAMException(IAMException.IAMErrorCode.Z101);
            }

        } catch (ResourceException re) {
            throw new IAMException(IAMException.IAMErrorCode.Z101,re);
        }

    }

    public static void updateTFAAudit(HttpServletRequest request, HttpServletResponse response, User user, String servicename, int operation, String status, String error, boolean secureOnly) {
        try {
            // The audit id is kept in the encrypted "tfa_ac" cookie so that later TFA steps from
            // the same client log under the same id. It must be encrypted with the same key that
            // getTFAAuditId decrypts with.
            String audit_id = getTFAAuditId(request);

            if (audit_id == null) {
                audit_id = String.valueOf(UniqueIDGenerator.getNextLongID());
                IAMUtil.addCookie(response, "tfa_ac", CryptoUtil.encrypt("iamsecret", audit_id), null, -1, secureOnly, true);
            }

            TFAAuditUpdater.enqueue(request,user, audit_id, operation, servicename, status, error);

            if( error != null )
            {
                AuditSubscriber.pushFailureAudit(error, request, user, AuditSubscriber.AuditEvents.TFAFailure, null);
            }

        } catch (Exception ex) {

            LOGGER.log(Level.SEVERE, "Exception while adding initialize in tfa audit ::", ex);
        }
    }

    public static void updateMFAAudit(HttpServletRequest request, User user, int operation, String status, String error,
            String deviceName, String deviceToken, String tempTicket, String location) {
        try {
            // A temp ticket of "0" always gets a fresh audit id. Any other ticket, when the cache
            // is enabled, reuses the id cached under that ticket, so the steps of one MFA flow
            // share one audit record.
            String audit_id = "0".equals(tempTicket) ? String.valueOf(UniqueIDGenerator.getNextLongID()) : null;
            if (audit_id == null && BeanProxy.isCacheEnabled()) {
                audit_id = (String) MemCacheUtil.get(MemCacheConstants.OPTIONAL_POOL, MemCacheConstants.getMfaAuditId(tempTicket));
                if (audit_id == null || MemCacheUtil.isNullValue(audit_id)) {
                    audit_id = String.valueOf(UniqueIDGenerator.getNextLongID());
                    // The cached id lives for 5 * 60 * 1000 = 300000 units of the cache's time
                    // measure; after that the same ticket starts a new audit id.
                    MemCacheInternalUtil.putString(MemCacheConstants.OPTIONAL_POOL, MemCacheConstants.getMfaAuditId(tempTicket), audit_id, 5 * 60 * 1000);
                }
            }
            // Reached when the cache is disabled, so each call then gets its own id.
            if (audit_id == null) {
                audit_id = String.valueOf(UniqueIDGenerator.getNextLongID());
            }
            MFAAuditUpdater.enqueueMFA(request,user, audit_id, operation, deviceName, deviceToken, location, status, error);

        } catch (Exception ex) {
            LOGGER.log(Level.SEVERE, "Exception while adding initialize in MFA audit ::", ex);
        }
    }

    private static String getTFAAuditId(HttpServletRequest request) throws Exception {
        String auditId = IAMUtil.getCookie(request, "tfa_ac");
        if (auditId != null) {
            return CryptoUtil.decrypt("iamsecret", auditId);
        }
        return null;
    }
    
      public static boolean changeUserEmailStatus(String emailId, int status) throws IAMException
    {
        UserEmail ue = Util.USERAPI.getEmail(emailId);
        if( ue == null )
           return false;


        // Only statuses 1 and 3 make the address primary, and the change is sent on only when it
        // was not primary before.
        boolean notify = false;
        if( status == 1 || status == 3 )
            notify = ! ue.isPrimary();

        // Maps the status code to the email and login name flags to update
        Boolean isLoginName = null;
        Boolean isPrimary = null;
        Boolean isVerified = null;
        // Status codes: 0 makes the address a login name, 5 and 99 remove that flag, 1 to 4 set
        // primary and verified (1 yes/yes, 2 no/yes, 3 yes/no, 4 no/no). Any other code updates
        // nothing but still sends the notifications below and returns true.
        switch( status )
        {
         case 0:
             isLoginName = true;
         break;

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

         case 5: 
         case 99: 
             isLoginName = false;
         break;

         default:
             break;         
        }
        String zaid = RestProtoUtil.getZAIDFromZUID(String.valueOf(ue.getZUID()));
         if(isPrimary!=null && isVerified!=null){
             AccountsProto.Account.User.UserEmail email = AccountsProto.Account.User.UserEmail.newBuilder().setIsPrimary(isPrimary).setIsVerified(isVerified).build();
             RestProtoUtil.PUT(Accounts.getUserEmailURI(zaid, ue.getZUID(), emailId), email);
        }
        if(isLoginName!=null){
            AccountsProto.Account.User.ScreenName screenName = AccountsProto.Account.User.ScreenName.newBuilder().setIsLoginName(isLoginName).build();
            RestProtoUtil.PUT(Accounts.getScreenNameURI(zaid, ue.getZUID(), emailId), screenName);

        }
        if( notify )
            notifyEmailChange(emailId);

        // Failures of these follow-up notifications are logged at FINE and do not change the
        // result.
        try
        {
            AccountsSetup.getInstance().notifyLanguageChange(ue.getZUID()+"", "");
            RedisMessageInterface.notifyUserTicketClear(String.valueOf(ue.getZUID()));            
        }
        catch(Exception ex)
        {
            LOGGER.log( Level.FINE, null, ex );
        }        return true;
    }
        
    public static boolean deleteUserEmail(long ZUID, String emailId) throws IAMException    {
        User u = Util.USERAPI.getUser(ZUID);
        if(u!=null && u.getEmail(emailId)!=null){
            // The OpenID mapping for the address is removed before the address itself. False when
            // the user does not exist or does not own the address.
            deleteOpenIdEmail(ZUID, emailId);
            com.zoho.accounts.Accounts.UserEmailURI emailuri = Accounts.getUserEmailURI(u.getZaid(), ZUID, emailId);            boolean result = RestProtoUtil.DELETE(emailuri);
            return result;            
        }
        return false;
    }

      public static void notifyEmailChange(String emailId) throws IAMException
    {
        User user = Util.USERAPI.getUser(emailId);
        if( user != null )
        {
            String loginName = user.getLoginName();
            // The login name is sent as both the old and the new value, so only the email changes.
            // All values are URL-encoded.
            StringBuilder invokeURL = new StringBuilder("&userdb=UPDATE&LOGIN_NAME=").append(Util.encode(loginName)).append("&NEW_LOGIN_NAME=")
                    .append(Util.encode(loginName)).append("&EMAIL_ID=").append(Util.encode(emailId));
            
             
            UserUpdateDispatcher.enQ(user.getZUID(), invokeURL.toString(), null, null); 
        }

    }
    public static boolean isAPIAllowedForCurrentUserRole(User apiUser, boolean checkSelfRole, boolean isParentAdminAllowed) throws IAMException{
        User currentUser=IAMUtil.getCurrentUser();
        return isAPIAllowedForCurrentUserRole(currentUser, apiUser, checkSelfRole, isParentAdminAllowed);
    }

    public static boolean isAPIAllowedForCurrentUserRole(User currentUser, User apiUser, boolean checkSelfRole, boolean isParentAdminAllowed) throws IAMException{
        return isAPIAllowedForCurrentUserRole(currentUser, apiUser, checkSelfRole, isParentAdminAllowed, null);
    }
}

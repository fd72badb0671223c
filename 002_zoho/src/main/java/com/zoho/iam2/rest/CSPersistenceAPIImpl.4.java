package com.zoho.iam2.rest;
import com.adventnet.iam.EnterpriseDomain;
import com.adventnet.iam.IAMException;
import com.adventnet.iam.IAMUtil;
import com.adventnet.iam.ISCScope;
import com.adventnet.iam.Org;
import com.adventnet.iam.OrgUPAuthToken;
import com.adventnet.iam.Service;
import com.adventnet.iam.User;
import com.adventnet.iam.UserAccount;
import com.adventnet.iam.internal.Util;
import com.zoho.accounts.Accounts;
import com.zoho.accounts.AccountsConfiguration;
import com.zoho.accounts.AccountsConstants;
import com.zoho.accounts.AccountsProto;
import com.zoho.accounts.AgentResource;
import com.zoho.accounts.AgentResourceProto;
import com.zoho.accounts.AppConfiguration;
import com.zoho.accounts.AppResource;
import com.zoho.accounts.AppResourceProto;
import com.zoho.accounts.OAuthResource;
import com.zoho.accounts.OAuthResourceProto;
import com.zoho.accounts.internal.oauth2.OAuth2Util;
import com.zoho.accounts.internal.oauth2.OAuthScope;
import com.zoho.accounts.internal.util.AccountsInternalConst;
import com.zoho.resource.AuthHeader;
import com.zoho.resource.Criteria;
import com.zoho.resource.ResourceException;
import com.zoho.resource.URI;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Pattern;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class CSPersistenceAPIImpl {
    private static final Logger LOGGER = Logger.getLogger(CSPersistenceAPIImpl.class.getName());

    public static void updateISCScope(int serviceId, String currentScope, String newScope, String description, int parentScopeID, int internal) throws IAMException{
        // If either scope name is invalid, nothing is done and no error is raised.
        if(Util.isValid(currentScope) && Util.isValid(newScope))
        {
            ISCScope isc = getISCScope(serviceId, currentScope, internal);
            if(isc == null)
            {
                throw new IAMException(IAMException.IAMErrorCode.Z101,"SCOPE DOES NOT EXIST:"+currentScope);
            }
            String serviceName=ProtoUtil.getServiceName(serviceId);
            RestProtoUtil.PUT(AppResource.getScopeURI(serviceName, Integer.valueOf(isc.scopeID)),
                    AppResourceProto.App.Scope.newBuilder()
                    .setDescription(description)
                    .setScope(newScope)
                    .setParentScopeId(parentScopeID+"")
                    .setInternal(internal)
                    .build());
        }
    }

    public static String createScope(int serviceId, String scope, String description, int type, int isExposed, int allowedOperationType) throws IAMException{
        if(Util.isValid(scope))
        {
            AppResourceProto.App app = AppConfiguration.getInstance(Util.SERVICEAPI.getService(serviceId).getServiceName()).getApp();
            boolean isApiKey = AccountsInternalConst.ScopeType.APIKEY.getScopeAsInt() == type;
            // The existence check is per app and per key type, so an API-key scope and an OAuth
            // scope may share a name.
            OAuthScope scp = OAuthScope.getOAuthScope(app, scope, isApiKey);
            if(scp != null)
            {
                throw new IAMException(IAMException.IAMErrorCode.Z101,"SCOPE EXISTS:"+scope);
            }
            String serviceName = app.getAppName();
            URI uri = RestProtoUtil.POST(AppResource.getScopeURI(serviceName),
                    AppResourceProto.App.Scope.newBuilder()
                    .setScope(scope)
                    .setDescription(description)
                    .setInternal(type)
                    .setExposed(isExposed)
                    .setOperationType(allowedOperationType)
                    .build());
            // Returns the new scope's resource instance, or null if the POST gave no URI.
            return uri != null ? uri.getResourceInstance() : null;
        }
        return null;
    }

    public static String updateScope(int serviceId, String oldScopeId, String newScope, String description, int type, int isExposed, int allowedOperation) throws IAMException{
        if(Util.isValid(oldScopeId) && Util.isValid(newScope))
        {
            AppResourceProto.App app = AppConfiguration.getInstance(Util.SERVICEAPI.getService(serviceId).getServiceName()).getApp();
            // The old scope is looked up by ID alone, not within this service's app.
            OAuthScope scp = OAuthScope.getOAuthScope(oldScopeId);
            if(scp == null)
            {
                throw new IAMException(IAMException.IAMErrorCode.Z101,"SCOPE DOES NOT EXIST:"+oldScopeId);
            }
            String serviceName = app.getAppName();
            RestProtoUtil.PUT(AppResource.getScopeURI(serviceName, scp.getGroupID()),
                    AppResourceProto.App.Scope.newBuilder()
                    .setDescription(description)
                    .setScope(newScope)
                    .setInternal(type)
                    .setExposed(isExposed)
                    .setOperationType(allowedOperation)
                    .build());
            // The group ID returned is the one the PUT was sent to.
            return scp.getGroupID();
        }
        return null;
    }

    public static void deletScope(String serviceName, String scopeId) throws IAMException{
        // A bad ID, a null service name and a failed delete all raise the same "does not exist"
        // error.
        if(Util.isValid(scopeId) && serviceName != null && RestProtoUtil.DELETE(AppResource.getScopeURI(serviceName, scopeId)))
        {
            return;
        }
        throw new IAMException(IAMException.IAMErrorCode.Z101,"SCOPE DOES NOT EXIST:"+scopeId);
    }
       
    /**
     * Returns null for an invalid scope name or when neither lookup finds it.
     */
    public static ISCScope getISCScope(int serviceId,String scope) throws IAMException{
        if( Util.isValid(scope))
        {
            // The non-internal scope is tried first, so it wins when both exist under the same
            // name.
            ISCScope isc = getISCScope(serviceId, scope, false);
            if(isc == null)
            {
                isc = getISCScope(serviceId, scope, true);
            }
            return isc;
        }
        return null;
    }
    
    public static void deleteISCScope(int serviceId,String scope) throws IAMException{
        // An invalid scope name is ignored, not reported.
        if(Util.isValid(scope))
        {
            String serviceName=ProtoUtil.getServiceName(serviceId);
            // Every scope of the service whose name matches the criteria is deleted.
            if(serviceName==null || !RestProtoUtil.DELETE(AppResource.getScopeURI(serviceName)
                .getQueryString().setCriteria(
                        new Criteria(AppResource.RESOURCE.SCOPE.SCOPE,scope))
                .build()))
            {
                throw new IAMException(IAMException.IAMErrorCode.Z101,"SCOPE DOES NOT EXIST:"+scope);
            }
        }
    }

     public static List<Service> getUserServices(long ZUID)
     {
        try {
            List<UserAccount> userAccounts =Util.USERAPI.getUsedAccounts(ZUID);
            // Null accounts and unknown service IDs are skipped. The method returns null, never an
            // empty list, when nothing remains.
            if(userAccounts != null && !userAccounts.isEmpty())
            {
                List<Service> serviceList = new ArrayList<Service>(userAccounts.size());
                for (UserAccount ua : userAccounts) {
                    if(ua != null)
                    {
                        Service service = Util.SERVICEAPI.getService(ua.getServiceId());
                        if(service != null)
                        {
                            serviceList.add(service);
                        }
                    }
                }
                return serviceList.size() > 0 ? serviceList : null;
            }
        } catch (Exception ex) {
            // Failures are logged at FINE only and also give null.
            LOGGER.log(Level.FINE, null, ex);
        }
        return null;
    }
     
     public static OrgUPAuthToken addOrgUPAuthToken(long ZUID1,Org org, int validityDays) throws IAMException{
        long time=System.currentTimeMillis();
        String key=ZUID1+""+org.getZOID()+""+org.getOrgContact()+""+org.getScreenName()+""+time;
        // The token input includes the current time, so two calls for the same user and org give
        // different values.
        String authToken= IAMUtil.encrypt(key, String.valueOf(time));
        long validUpto=-1;
        if(validityDays!=-1)
        {
            // 24L makes the product long before it can overflow int: 30 days gives 2,592,000,000
            // ms, above Integer.MAX_VALUE. A validityDays of -1 leaves validUpto at -1, which is
            // stored as the expiry.
            validUpto=time +validityDays*24L*60L*60L*1000L;
        }
        String zuidStr=String.valueOf(ZUID1);
        AgentResourceProto.ZAID.ZUID.OrgUPAuthToken oat=AgentResourceProto.ZAID.ZUID.OrgUPAuthToken.newBuilder()
                .setAuthToken(authToken)
                .setZuid(zuidStr)
                .setValidityUpto(Long.parseLong(String.valueOf(validUpto)))
                .build();
        // The token kept is the resource instance the server returns, not the locally encrypted
        // value, and it is read back so the caller gets the stored record.
        authToken=RestProtoUtil.POST(AgentResource.getOrgUPAuthTokenURI(String.valueOf(org.getZOID()),zuidStr),oat).getResourceInstance();
        return getOrgUPAuthToken(org.getZOID(), ZUID1, authToken);
    }
     
    public static boolean verifyPassword(User user,String password)
    {
        return ProtoUtil.verifyPassword(user.getZaid(), user.getZUID(), password);
    }
    
   private static Map<String,Pattern> oAuthClientCache = null;
    public static boolean isClientAuthAllowedForServiceDomain(String serviceName,String serviceDomain){
        try {
            // The client table is loaded once, on the first call, and this class never reloads it,
            // so later client changes are not seen here.
            if(oAuthClientCache == null){
                oAuthClientCache = new HashMap<String, Pattern>();
                // Only clients of type 1 in the SYSTEM app group are loaded, keyed by client ID,
                // with each client domain compiled as a regex.
                OAuthResourceProto.OAuthAppGroup.OAuthClient clients[] = OAuthResource.getOAuthClientURI(OAuth2Util.OAuthAppGroup.SYSTEM.getOAuthAppGroupID()).getQueryString().setCriteria( new Criteria(OAuthResource.RESOURCE.OAUTHCLIENT.CLIENT_TYPE,Integer.valueOf(1))).build().GETS();
                if(clients != null){
                    for (OAuthResourceProto.OAuthAppGroup.OAuthClient client : clients) {
                        oAuthClientCache.put(client.getClientId(), Pattern.compile(client.getClientDomain()));
                    }
                }
            }
            if(!Util.isValid(serviceDomain)){
                return false;
            }
            Pattern domainPattern = oAuthClientCache.get(serviceName);
            // matches() must cover the whole domain, so the pattern is not a substring test.
            if(domainPattern != null && domainPattern.matcher(serviceDomain).matches()){
                return true;
            }
            // The ZohoCommonService entry is the fallback when the named service has no pattern or
            // its pattern does not match.
            domainPattern = oAuthClientCache.get("ZohoCommonService");
            if(domainPattern != null && domainPattern.matcher(serviceDomain).matches()){
                return true;
            }
        } catch (Exception ex) {
            LOGGER.log(Level.SEVERE, "Unable to retrive OAuthClient:: {0}", ex.getMessage());
        }
        return false;
    }
    
    public static List<String> suggestUserName(String firstName,String lastName, boolean withDomain,int noOfSuggestions) throws IAMException{
        if(firstName != null)
        {
            // Spaces are removed and the name is lowercased before it is validated and
            // substituted.
            firstName = firstName.replace(" ", "").toLowerCase(); 
        }
        if(lastName != null)
        {
            lastName = lastName.replace(" ", "").toLowerCase(); 
        }
        // A null first or last name is allowed, but formats that need it are skipped. A non-null
        // name that fails validation raises U103.
        if((firstName == null || IAMUtil.isValidUserName(firstName,false)) && (lastName == null || IAMUtil.isValidUserName(lastName,false)))
        {
            List<String> suggestionList = new ArrayList<String>(USERNAME_SUGGESTION_FORMATS.size());
            List<String> randomFormats = new ArrayList<String>();
            SecureRandom random = new SecureRandom();
            String randomNumber = String.valueOf(random.nextInt(1000));
            for (String  format: USERNAME_SUGGESTION_FORMATS) {
                boolean hasFN = format.contains("$FN$");
                boolean hasLN = format.contains("$LN$");
                if((hasFN && firstName ==  null) || (hasLN && lastName ==  null))
                {
                    continue;
                }
                String suggestedUserName = format;
                if(hasFN)
                {
                    suggestedUserName = suggestedUserName.replace("$FN$", firstName);
                }
                if(hasLN)
                {
                    suggestedUserName = suggestedUserName.replace("$LN$", lastName);
                }
                if(format.contains("$RDM_NO$"))
                {
                    suggestedUserName = suggestedUserName.replace("$RDM_NO$", randomNumber);
                    randomFormats.add(format);
                }
                if(IAMUtil.isValidUserName(suggestedUserName))
                {
                    suggestionList.add(suggestedUserName);
                }
            }
            try {
                List<String> availableUserNames = getAvailableUserNames(suggestionList);
                // getAvailableUserNames returns null, not an empty list, when every name is taken,
                // and that null is what triggers this retry.
                if(availableUserNames == null){
                    // Every suggestion is taken; retry the random formats with fresh numbers
                    availableUserNames = new ArrayList<String>(randomFormats.size());
                    for (String  format: randomFormats) {
                        boolean hasFN = format.contains("$FN$");
                        boolean hasLN = format.contains("$LN$");
                        if((hasFN && firstName ==  null) || (hasLN && lastName ==  null))
                        {
                            continue;
                        }
                        String suggestedUserName = format;
                        if(hasFN)
                        {
                            suggestedUserName = suggestedUserName.replace("$FN$", firstName);
                        }
                        if(hasLN)
                        {
                            suggestedUserName = suggestedUserName.replace("$LN$", lastName);
                        }
                        // Each retried format draws its own number from 0 to 999, unlike the first
                        // pass, where all formats share one.
                        suggestedUserName = suggestedUserName.replace("$RDM_NO$",String.valueOf(random.nextInt(1000)));
                        // Two formats can give the same name after substitution, so duplicates are
                        // dropped before the lookup.
                        if(!availableUserNames.contains(suggestedUserName))
                        {	
                            availableUserNames.add(suggestedUserName);
                        }
                    }
                    // If this second lookup also finds nothing free, the method returns null.
                    availableUserNames = getAvailableUserNames(availableUserNames);
                }
                // The domain is appended only after the availability check, so the lookup always
                // compares bare user names.
                if(withDomain && availableUserNames != null)
                {
                    List<String> userNames = new ArrayList<String>(availableUserNames.size());
                    String domain = "@"+AccountsConfiguration.MAIN_DOMAIN.getValue();
                    for (String s : availableUserNames) {
                        userNames.add(s+domain);
                    }
                    availableUserNames = userNames;
                }
                // -1 means no limit. subList returns a view backed by the list above.
                if(noOfSuggestions != -1 && availableUserNames != null && availableUserNames.size() > noOfSuggestions)
                {
                    availableUserNames = availableUserNames.subList(0, noOfSuggestions);
                }
                return availableUserNames;
            } catch (ResourceException e) {
                LOGGER.log(Level.WARNING, null, e);
            }
        }
        else
        {
            throw new IAMException(IAMException.IAMErrorCode.U103);
        }
        return null;
    }
    
    private static List<String> getAvailableUserNames(List<String> suggestionList) throws ResourceException
    {
        // The input is copied so the caller's list is left unchanged, and taken names are matched
        // in lower case.
        List<String> availableUserNames = new ArrayList<String>(suggestionList);
        AgentResourceProto.ZAID.ZUID.UserName userNames[] = AgentResource.getUserNameURI( "_@DOUBLE_SLASH@", "_@DOUBLE_SLASH@")
                .getQueryString()
                .setCriteria( new Criteria(AgentResource.RESOURCE.USERNAME.USER_NAME,Criteria.Comparator.IN,suggestionList)).build()
                .GETS();
        if(userNames != null)
        {
            for (AgentResourceProto.ZAID.ZUID.UserName ue : userNames) {
                availableUserNames.remove(ue.getUserName().toLowerCase());
            }
        }
        return availableUserNames.isEmpty() ? null : availableUserNames;
    }
    
    public static void ssoHandleClientUser(String clientZaid, HttpServletRequest request, HttpServletResponse response,String acpsecret,EnterpriseDomain etrDomain) {
        
        //Client signin/signup
        if (clientZaid == null) {
             sendError("Invalid client id",response);
             return;
        }
        try {
            AuthHeader ah = new AuthHeader();
            ah.setAcpSecret(acpsecret);
            AccountsProto.Account clientAccount = Accounts.getAccountURI(clientZaid).setAuthHeader(ah).GET();
            // The account type must be "client", ignoring case. Any other type is rejected before
            // the operation is read.
            if (clientAccount == null || !clientAccount.getAccountType().equalsIgnoreCase("client")) {
                 sendError("Invalid client account",response);
                 return;
            }
            String operation = request.getParameter("operation");
            String emailId = request.getParameter("email");
            String firstName = request.getParameter("full_name");
            
            // In this flow sign-up and sign-in pass no password.
            if("signup".equals(operation)){
                handleClientAccountSignup(request, response, emailId, firstName, null, clientAccount,acpsecret,etrDomain);
                return;
            }
            if("signin".equals(operation)) {
                handleAccountSignIn(request, response, emailId, null, clientAccount,acpsecret, etrDomain.getServiceName(),etrDomain.getDomainName(), true, false);
                return;
            }
            sendError("Invalid operation",response);
        }catch (ResourceException e) {
            LOGGER.log(Level.INFO, null, e);
        }
    }
    
    public static void ssopHandleClientUser(String clientZaid, HttpServletRequest request, HttpServletResponse response,String acpsecret,EnterpriseDomain etrDomain) {
        
        //Client signin/signup
        if (clientZaid == null) {
             sendError("Invalid client id",response);
             return;
        }
        try {
            AuthHeader ah = new AuthHeader();
            ah.setAcpSecret(acpsecret);
            AccountsProto.Account clientAccount = Accounts.getAccountURI(clientZaid).setAuthHeader(ah).GET();
            if (clientAccount == null || !clientAccount.getAccountType().equalsIgnoreCase("client")) {
                 sendError("Invalid client account",response);
                 return;
            }
            String operation = request.getParameter("operation");
            String emailId = request.getParameter("email");
            
            // Forgot-password is handled before the password check because that request carries no
            // password.
            if("forgotpassword".equals(operation)){
                handleClientAccountForgotPassword(response, emailId, clientAccount,acpsecret);
                return;
            }
            String firstName = request.getParameter("full_name");
            String password = request.getParameter("password");
            // Sign-up, sign-in and change-password all need a password here.
            if(!Util.isValid(password)){
                sendError("Invalid Input",response);
                return;
            }
            if("signup".equals(operation)){
                handleClientAccountSignup(request, response, emailId, firstName,password, clientAccount,acpsecret,etrDomain);
                return;
            }
            if("signin".equals(operation)) {
                handleAccountSignIn(request, response, emailId, password, clientAccount,acpsecret, etrDomain.getServiceName(),etrDomain.getDomainName(), true, false);
                return;
            }
            if ("changepassword".equals(operation)) {
                String digest = request.getParameter("DIGEST");
                handleClientAccountChangePassword(request, response, digest, password, clientAccount, etrDomain);
                return;
            }
            sendError("Invalid operation",response);
        }catch (ResourceException e) {
            LOGGER.log(Level.INFO, null, e);
        }
    }
    
    private static void handleClientAccountSignup(HttpServletRequest request, HttpServletResponse response, String emailId, String firstName, String password, AccountsProto.Account clientAccount,String acpsecret, EnterpriseDomain etrDomain) {   
        try {

            AccountsProto.Account.User.UserEmail userEmail = Accounts.getUserEmailURI(clientAccount.getZaid(),"_@DOUBLE_SLASH@",emailId).GET();
            // The email lookup runs before this format check, so an invalid email ID still costs a
            // remote call.
            if (!IAMUtil.isValidEmailId(emailId)) {
                sendError("Invalid EmailId",response);
                return;
            }
            if (userEmail != null) {
                sendError("Client EmailAddress already exists", response);
                return;
            }
            // The new user's email is marked verified when it is created.
            AccountsProto.Account.User.UserEmail.Builder email = AccountsProto.Account.User.UserEmail.newBuilder().setIsVerified(true).setEmailId(emailId);
            List<AccountsProto.Account.User.UserEmail> ue =new ArrayList<>();
            ue.add(email.build());
            AccountsProto.Account.AuthDomain.PasswordPolicy pp = Accounts.getPasswordPolicyURI(clientAccount.getZaid(),AccountsConstants.DEFAULT_AUTH_DOMAIN_NAME).GET();
            // With a null password, as in the sso flow, checkPasswordPolicy applies no rule and
            // the user is created without a password.
            checkPasswordPolicy(pp, ue, null, password);
            AuthHeader ah = new AuthHeader();
            ah.setAcpSecret(acpsecret);
            AccountsProto.Account.User.Builder clientUserBuilder = AccountsProto.Account.User.newBuilder()
                    .setFirstName(firstName)
                    .addUserEmail(email);
            if(Util.isValid(password)) {
                AccountsProto.Account.User.Password.Builder passwdBuilder = AccountsProto.Account.User.Password.newBuilder()
                        .setPassword(password)
                        .setIsOneTimePassword(false);
                clientUserBuilder.setPassword(passwdBuilder);
            }
            Accounts.UserURI clientUser = Accounts.getUserURI(clientAccount.getZaid()).setAuthHeader(ah).POST(clientUserBuilder.build());
            getTicket(request, response, clientAccount.getZaid(), clientUser.getResourceInstance(), ah, etrDomain.getServiceName(),etrDomain.getDomainName(), true, false);
        } catch (Exception e) {
            LOGGER.log(Level.WARNING, null, e);
            sendError(e,response);
        }
    }
    
    public static void checkPasswordPolicy(AccountsProto.Account.AuthDomain.PasswordPolicy pp, List<AccountsProto.Account.User.UserEmail> emails, AccountsProto.Account.User.ScreenName []scNames, String password) throws Exception{
        // With a null password or a null policy, no rule is applied at all.
        if(password != null) {
            if(pp!=null) {
                if(emails != null) { 
                    for (AccountsProto.Account.User.UserEmail userEmail : emails) {
                        // The match ignores case, and an empty password is contained in every
                        // email ID, so it always fails here when a non-null email is given.
                        if (userEmail != null && userEmail.getEmailId().toLowerCase().contains(password.toLowerCase())) {
                            throw new IAMException(IAMException.IAMErrorCode.PP104);
                        }
                    }
                }
                if(scNames!=null) {
                    for (AccountsProto.Account.User.ScreenName sname : scNames) {
                        if (sname != null && sname.getScreenName().toLowerCase().contains(password.toLowerCase())) {
                            throw new IAMException(IAMException.IAMErrorCode.PP104);
                        }
                    }
                }

                // MinLength validation
                if (pp.getMinLen() > password.length()) {
                    throw new IAMException(IAMException.IAMErrorCode.PP101);
                }
  				
                // MaxLength validation
                if (pp.getMaxLen() < password.length()) {
                    throw new IAMException(IAMException.IAMErrorCode.PP106);
                }
  				
                //MinSpecialChars validation
                if (pp.getMinSpecialChars() > 0) {
                    // Removes the alphanumerics, leaving only the special characters
                    int numberOfSpecialChars=password.replaceAll("\\p{Alnum}","").length();		    	
                    if (numberOfSpecialChars < pp.getMinSpecialChars()) {
                        throw new IAMException(IAMException.IAMErrorCode.PP107);
                    }
                }

                //MinNumericChars validation
                if (pp.getMinNumericChars() > 0) {
                    // Removes everything other than the numerics
                    int numberOfNumericChars = password.replaceAll("[^0-9]","").length();
                    if (numberOfNumericChars < pp.getMinNumericChars()) {
                        throw new IAMException(IAMException.IAMErrorCode.PP108);
                    }
                }

                //MixedCase validation
                if (pp.getMixedCase() != 0) {
                    boolean containsMixedCase = false;
                    // Only ASCII letters count, so "abcDEF" passes and "abc123" fails.
                    String upperCaseLetters = password.replaceAll("[^A-Z]", "");
                    String lowerCaseLetters = password.replaceAll("[^a-z]", "");
                    containsMixedCase = upperCaseLetters.length() > 0 && lowerCaseLetters.length() > 0;
                    if (!containsMixedCase) {
                        throw new IAMException(IAMException.IAMErrorCode.PP109);
                    }
                }
            }
        }
    }
}

package com.zoho.iam2.rest;
import com.adventnet.iam.IAMException;
import com.adventnet.iam.IAMProxy;
import com.adventnet.iam.IAMUtil;
import com.adventnet.iam.Service;
import com.adventnet.iam.User;
import com.adventnet.iam.internal.MemCacheInternalUtil;
import com.adventnet.iam.internal.Util;
import com.adventnet.zoho.BeanProxy;
import com.zoho.accounts.Accounts;
import com.zoho.accounts.AccountsConfiguration;
import com.zoho.accounts.AccountsConstants;
import com.zoho.accounts.AccountsInternal;
import com.zoho.accounts.AccountsInternalProto;
import com.zoho.accounts.AccountsProto;
import com.zoho.accounts.AppConfiguration;
import com.zoho.accounts.TokenPairManager;
import com.zoho.accounts.cache.MemCacheConstants;
import com.zoho.accounts.cache.MemCacheUtil;
import com.zoho.accounts.internal.AuthenticationParams;
import com.zoho.accounts.internal.Authenticator;
import com.zoho.accounts.internal.util.AccountsInternalConst;
import com.zoho.resource.AuthHeader;
import com.zoho.resource.Criteria;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class CSPersistenceAPIImpl  {
    
    private static final  Logger LOGGER = Logger.getLogger(CSPersistenceAPIImpl.class.getName());
	
	public static AccountsProto.Account.User.AuthToken getAuthTokenHavingTokenType(String tokenType, User user) throws IAMException {
		if (tokenType != null) {
			// Only one-time tokens of the given type are matched, ordered on creation time.
			// TokenType.valueOf throws for a name that is not a constant.
			AccountsProto.Account.User.AuthToken at = (AccountsProto.Account.User.AuthToken) RestProtoUtil.GET(Accounts.getAuthTokenURI(user.getZaid(), user.getZUID()).getQueryString().setCriteria(new Criteria(Accounts.RESOURCE.AUTHTOKEN.TOKEN_TYPE, AccountsConstants.TokenType.valueOf(tokenType)).and(new Criteria(Accounts.RESOURCE.AUTHTOKEN.IS_ONE_TIME_TOKEN, true))).setOrderBy(Accounts.RESOURCE.AUTHTOKEN.CREATED_TIME.column(), false).addSubResource(Accounts.RESOURCE.AUTHTOKENDETAILS.table()).build());
			if(at != null)
			{
			    // Elapsed time is in milliseconds and the validity period in seconds, so the
			    // period is scaled by 1000L in long arithmetic. With a 300-second period, a token
			    // created 300,000 ms ago is still valid, and one created 300,001 ms ago is not.
			    boolean isValid = (System.currentTimeMillis() - at.getCreatedTime()) <= (at.hasValidityPeriod() ? at.getValidityPeriod():Util.getTempTokenValidity()) * 1000L;
                if(isValid)
                {
                    return at;
                }
                // The doubled apostrophe is MessageFormat quoting and prints one apostrophe. A
                // single quote would start a quoted section and stop the placeholders from being
                // filled.
                LOGGER.log(Level.FINE,"@@@@@Temp token gets invalidated or doesn''t have authtoken details. tokentype :: {0}, IsDetailsExists :: {1}, isValidTicket :: {2}",new Object[] {at.getTokenType(),at.hasAuthTokenDetails(),isValid});
                // Expired one-time tokens are deleted here so the same lookup does not return them
                // again. The method still returns null.
                RestProtoUtil.DELETE(Accounts.getAuthTokenURI(at.getParent().getZaid(), at.getParent().getZuid(), at.getToken()));
			}
		}
		return null;
	}
	
	public static String getTempTokenForTokenId(String tokenId, String tokenType, User user) throws IAMException {	
		if (tokenId != null) {
			AccountsProto.Account.User.AuthToken at = (AccountsProto.Account.User.AuthToken) RestProtoUtil.GET(Accounts.getAuthTokenURI(user.getZaid(), user.getZUID()).getQueryString().setCriteria(new Criteria(Accounts.RESOURCE.AUTHTOKEN.TOKEN_ID, tokenId).and(new Criteria(Accounts.RESOURCE.AUTHTOKEN.TOKEN_TYPE, AccountsConstants.TokenType.valueOf(tokenType))).and(new Criteria(Accounts.RESOURCE.AUTHTOKEN.IS_ONE_TIME_TOKEN, true))).build());
			if(at != null)
			{
			    // Same validity rule as in getAuthTokenHavingTokenType. The token's own period is
			    // used when set, otherwise the default temp-token validity.
			    boolean isValid = (System.currentTimeMillis() - at.getCreatedTime()) <= (at.hasValidityPeriod() ? at.getValidityPeriod():Util.getTempTokenValidity()) * 1000L;
                if(isValid)
                {
                    return at.getToken();
                }
                LOGGER.log(Level.FINE,"@@@@@Temp token gets invalidated or doesn''t have authtoken details. tokenid :: {0}, IsDetailsExists :: {1}, isValidTicket :: {2}",new Object[] {at.getTokenId(),at.hasAuthTokenDetails(),isValid});
                RestProtoUtil.DELETE(Accounts.getAuthTokenURI(at.getParent().getZaid(), at.getParent().getZuid(), at.getToken()));
			}
		}
		return null;
	}
	
	public static long getTokenIdForTempToken(String tempToken, User user) throws IAMException {	
		if (tempToken != null) {
			AccountsProto.Account.User.AuthToken at = (AccountsProto.Account.User.AuthToken) RestProtoUtil.GET(Accounts.getAuthTokenURI(user.getZaid(), user.getZUID(), tempToken));
			if(at != null)
			{
			    boolean isValid = (System.currentTimeMillis() - at.getCreatedTime()) <= (at.hasValidityPeriod() ? at.getValidityPeriod():Util.getTempTokenValidity()) * 1000L;
                if(isValid)
                {
                    return at.getTokenId();
                }
                LOGGER.log(Level.FINE,"@@@@@Temp token gets invalidated or doesn''t have tokenID details. tempToken :: {0}, IsDetailsExists :: {1}, isValidTicket :: {2}",new Object[] {at.getAuthTokenDetails().getDetails(),at.hasAuthTokenDetails(),isValid});
                RestProtoUtil.DELETE(Accounts.getAuthTokenURI(at.getParent().getZaid(), at.getParent().getZuid(), at.getToken()));
			}
		}
		// -1 means no token, an expired token (deleted above), or a null input.
		return -1;
	}
	
	public static Map<String, Object> getISCTicketUsageDetails( String iscTicket ) 
    {
        try
        {
        	Map<String, Object> usageMap = new HashMap<>();
        	String usageInfo = null;
        	String DELIM = "_ISC_USAGE_";
        	// only the tail of the ticket is written to the log
        	String ticketForLog = iscTicket != null && iscTicket.length() > 5 ? "***" + iscTicket.substring( iscTicket.length() - 5) : "***" ;
        	if( BeanProxy.isCacheEnabled() ) 
            {
            	usageInfo = MemCacheUtil.get( MemCacheConstants.TICKET, MemCacheConstants.getISCTicketUsageInfokey( iscTicket ));
                LOGGER.log(Level.FINE, "ISCTicket usage fetched from cache. ISCTicket is {0}, usageInfo is {1}", new Object[]{ticketForLog, usageInfo});
                
                if( usageInfo != null )
            	{
            		// A cached null marker means an earlier lookup found nothing, so return null
            		// without querying the backend.
            		if( MemCacheUtil.isNullValue( usageInfo ))
            		{
            			return null;
            		}
            		
            		String usageDetails[] = usageInfo.split( DELIM );
            		usageMap.put( "LAST_ACCESSED_TIME", Util.getLong( usageDetails[ 0 ] ));
            		usageMap.put( "LAST_ACCESSED_IP", usageDetails.length > 1 ? usageDetails[ 1 ] : null );
            		usageMap.put( "LAST_ACCESSED_USERAGENT", usageDetails.length > 2 ? usageDetails[ 2 ] : null );
            		return usageMap;
            	}
            }
        	
        	// An invalid ticket skips the backend call and is treated as having no usage record.
        	AccountsInternalProto.ISCUserTicketUsage iscUsage = Util.isValid( iscTicket ) ? AccountsInternal.getISCUserTicketUsageURI( iscTicket ).GET() : null;
        	
            if( BeanProxy.isCacheEnabled() ) 
            {
            	// A missing record is cached as "null" so later calls are answered from the cache.
            	// Any change to this layout must match the parsing above.
            	usageInfo = iscUsage != null ? iscUsage.getTokenAccessedTime() + DELIM + iscUsage.getTokenAccessedIp() + DELIM + iscUsage.getUserAgent() : "null";
                LOGGER.log(Level.FINE, "ISCTicket usage fetched from DB. ISCTicket is {0}, usageInfo is {1}", new Object[]{ticketForLog, usageInfo});
                MemCacheInternalUtil.putString( MemCacheConstants.TICKET, MemCacheConstants.getISCTicketUsageInfokey( iscTicket ), usageInfo );
            }
            if(iscUsage == null){
                return null;
            }
            
			usageMap.put("LAST_ACCESSED_USERAGENT", iscUsage.getUserAgent());
			usageMap.put("LAST_ACCESSED_TIME", iscUsage.getTokenAccessedTime());
			usageMap.put("LAST_ACCESSED_IP", iscUsage.getTokenAccessedIp());
			return usageMap;
        }
        catch( Exception ex )
        {
        	// Only the last five characters of the ticket go to the log.
        	String ticketReferer = iscTicket != null ? "***" + iscTicket.substring( iscTicket.length() - 5) : "***" ;
            LOGGER.log(Level.WARNING, "Exception while getting usage details of the token " + ticketReferer, ex );
        }
        return null;
    }
	
	public static boolean updateTempTokenDetails(User user, String token, String details) throws IAMException
	{
	    if(token != null)
	    {
	        AccountsProto.Account.User.AuthToken.AuthTokenDetails atDetails = AccountsProto.Account.User.AuthToken.AuthTokenDetails.newBuilder().setDetails(details).build();

	        // With no user, the details are written under the "system" account and "system_zuid".
	        RestProtoUtil.POSTonPUT(Accounts.getAuthTokenDetailsURI(user == null ? "system" : RestProtoUtil.getZAID(user) , user == null ? "system_zuid" : user.getZUID(), token), atDetails);
	        return true;
	    }
	    // false only when the token is null.
	    return false;
	}
	
	public static void deleteTempToken(String token) throws IAMException
	{
	    if(token != null)
	    {
	        RestProtoUtil.DELETE(RestProtoUtil.getAuthTokenURI(token));
	    }
	}
	
	public static boolean changePassword(long ZUID, String oldPassword, String newPassword, boolean removeWebSessions) throws IAMException
	{
        User user = null;
        // The user must exist and the current password must verify before any change is attempted.
        // Every failure gives the same U110 code.
        if (!Util.isValid(oldPassword) || null == (user = Util.USERAPI.getUser(ZUID)) || !ProtoUtil.verifyPassword(user.getZaid(), user.getZUID(), oldPassword))
        {
            throw new IAMException(IAMException.IAMErrorCode.U110);   //Invalid current password!
        }
        if (!Util.isValid(newPassword))
        {
            throw new IAMException(IAMException.IAMErrorCode.U110);   //New password can't be empty!
        }
        // Trimming happens after the validity check, so the trimmed value is what gets stored.
        newPassword = newPassword.trim();
        try
        {
            // The old password goes in the auth header, which authorises this PUT.
            Accounts.PasswordURI passuri = Accounts.getPasswordURI(user.getZaid(), ZUID).setAuthHeader(new AuthHeader().setZuid(String.valueOf(ZUID)).setPassword(oldPassword));
            AccountsProto.Account.User.Password password = AccountsProto.Account.User.Password.newBuilder().setPassword(newPassword).setIsOneTimePassword(false).build();
            RestProtoUtil.PUT(passuri, password);
            
            // The password is already changed at this point. A failure while closing sessions is
            // logged and the method still returns true.
            try
            {
            	User currentUser = IAMUtil.getCurrentUser();
            	if(removeWebSessions && currentUser != null) 
            	{
	            	// When users change their own password, the current ticket is kept and only
	            	// other sessions are closed. Otherwise every session of that user is closed.
	            	if(currentUser.getZUID() == ZUID)
	            	{
	            		Util.USERAPI.closeOtherSessions(ZUID,IAMUtil.getCurrentTicket());
	            	}
	            	else
	                {
	                    Util.USERAPI.closeAllSessions(ZUID);
	                }
	            	// tfaauth tokens are removed along with the sessions.
	            	RestProtoUtil.DELETE(Accounts.getAuthTokenURI(user.getZaid(), user.getZUID()).getQueryString().setCriteria(new Criteria(Accounts.RESOURCE.AUTHTOKEN.TOKEN_TYPE, AccountsConstants.TokenType.tfaauth.name())).build());
            	}
            }
            catch( Exception e )
            {
                LOGGER.log( Level.WARNING, "Exception occurred while close old sessions for the ZUID " + ZUID, e );
            }
            return true;
        }
        catch( IAMException ex ){
            // API109 is reported as a false result. Every other error is rethrown.
            if( IAMException.IAMErrorCode.API109 == ex.getErrorCodeObj() )
            {
                return false;
            }
            throw ex;
        }
	}

    public static ArrayList<String> getverifiedMobileNumbers(long zuid , String zaid) throws IAMException
    {
    	AccountsProto.Account.User.UserMobile[] userMobiles = (AccountsProto.Account.User.UserMobile[])RestProtoUtil.GETS(Accounts.getUserMobileURI(zaid, zuid));

        ArrayList<String> verifiedMobiles = new ArrayList<String>();
        if(userMobiles != null){
            for(AccountsProto.Account.User.UserMobile mobile : userMobiles){
                if (mobile.getIsVerified()) {
                    verifiedMobiles.add(mobile.getMobile());
                }
            }
        }
        // Never null. No mobiles, or none verified, gives an empty list.
        return verifiedMobiles;
    }
    
    public static void getTicket(HttpServletRequest request, HttpServletResponse response, String zaid, String zuid, AuthHeader ah, String serviceName, String domain, boolean client, boolean fromCentralDesktop) throws Exception{

        String ticket = null;
        // Token pairs are used when no service name is given, for clients, and otherwise when the
        // service's "enable.tokenpair" setting is true or absent.
        boolean isTokenPairEnabled = Util.isValid(serviceName) ?  (client ? true :  "true".equalsIgnoreCase(AppConfiguration.getConfiguration(serviceName, "enable.tokenpair", "true"))) : true;
        
        if (isTokenPairEnabled) {
          AuthenticationParams params = new AuthenticationParams(request);  
          TokenPairManager.TokenPairAuthHeader tokenPairAuthHeader = Authenticator.generateAccountsTokenPair(request,  zaid, zuid, null, params, -1);
          if(tokenPairAuthHeader != null){
              // ticket stays null when no token pair was generated.
              String digestAdt = com.zoho.accounts.internal.util.Util.getDigestADTFromTokenPair(tokenPairAuthHeader);
              ticket = Authenticator.checkAndGenerateTokenPairAuthToken(zaid, zuid, digestAdt, AccountsInternalConst.TokenPairAuthoTokenType.TEMPORARY, domain);
          }
        } else if (client) {
            String remoteIPAddress = IAMUtil.getRemoteUserIPAddress(request);
            Accounts.AuthTokenURI aUri = Accounts.getAuthTokenURI(zaid, zuid).setAuthHeader(ah).POST(AccountsProto.Account.User.AuthToken.newBuilder().setIpAddress(remoteIPAddress).setServiceDomain(domain).build());
            ticket = aUri.getResourceInstance();
        }
        else {
            ticket = ProtoUtil.generateUserTicket(IAMUtil.getLong(zuid), request.getRemoteAddr(), AccountsConfiguration.MINIMUM_TICKET_VALIDITY_DAYS.daysToSeconds());
        }
        Service service = Util.SERVICEAPI.getService(serviceName);
        Map resultMap = new HashMap();
        String redirectURL = request.getParameter("redirecturl");
        if(service != null && redirectURL != null){
            String redirectDomain = IAMUtil.getDomain(redirectURL);
            // The ticket is added to the redirect only when the redirect host matches the domain,
            // or when the redirect URL has no domain.
            if(domain.equalsIgnoreCase(redirectDomain) || "".equals(redirectDomain)) {
                if(fromCentralDesktop)
                {
                    redirectURL = ( IAMProxy.getIAMServerURL()+"/internal/centraldesktop.zp?TICKET=" + ticket + "&redirecturl=" + redirectURL + "&OPERATION=authenticate&apikey="+ request.getParameter("apikey")  + "&load_ifr=true"); 
                }
                else
                {
                    redirectURL = com.zoho.accounts.internal.util.Util.getOAuthorizeUrl(serviceName, redirectURL, isTokenPairEnabled, client);
                    // Clients receive the ticket as "zacode", everyone else as "ticket".
                    String tktParamName = client ? "zacode" : "ticket";
                    redirectURL = IAMUtil.appendParam(redirectURL, tktParamName, ticket);
                }
                resultMap.put("redirect_url", redirectURL);
            }
        }
        // These keys are sent even when no redirect URL was built.
        resultMap.put("result", "success");
        resultMap.put("ticket", ticket);
        resultMap.put("zuid", zuid);
        sendResult(resultMap, response);
    }
    
    /**
     * The domain names are joined with OR. An empty list returns null, so callers check for empty
     * lists first.
     */
    public static Criteria getUserAuthDomainCriteria(List<AccountsProto.Account.AuthDomain> domains) throws IAMException{
        Criteria criteria = null;
        for(AccountsProto.Account.AuthDomain ad : domains){
            Criteria c = new Criteria(Accounts.RESOURCE.AUTHDOMAIN.DOMAIN_NAME, ad.getDomainName());
            criteria = criteria == null ? c : criteria.or(c);
        }
        return criteria;
    }
    
    public static ArrayList<AccountsProto.Account.AuthDomain.PasswordPolicy> getAllPasswordPoliciesInOrder(long zoid, long zuid) throws IAMException{
        List<AccountsProto.Account.AuthDomain> domains = Util.authDomainAPI.getUserAuthDomains(zuid);
        // null, not an empty list, when the user has no auth domains or no policies match.
        if(domains == null || domains.size() == 0){
            return null;
        }
        
        Criteria criteria = getUserAuthDomainCriteria(domains);
        Accounts.PasswordPolicyURI uri = Accounts.getPasswordPolicyURI(zoid, "_@DOUBLE_SLASH@").getQueryString().setCriteria(criteria).build();
        AccountsProto.Account.AuthDomain.PasswordPolicy[] pps = (AccountsProto.Account.AuthDomain.PasswordPolicy[])RestProtoUtil.getAllMessages(uri);
        if(pps == null || pps.length == 0){
            return null;
        }
        HashMap<String, AccountsProto.Account.AuthDomain.PasswordPolicy> map = new HashMap<String, AccountsProto.Account.AuthDomain.PasswordPolicy>(pps.length);
        for(AccountsProto.Account.AuthDomain.PasswordPolicy pp : pps){
            // Keyed by parent domain name. If two policies share a domain, the later one replaces
            // the earlier.
            map.put(pp.getParent().getDomainName(), pp);
        }
        
        return IAMUtil.getDataInAuthDomainNamesOrder(zoid, map);
    }
    
    public static ArrayList<AccountsProto.Account.AuthDomain.Saml> getAllUserSAMLInOrder(long zoid, long zuid) throws IAMException{
        List<AccountsProto.Account.AuthDomain> domains = Util.authDomainAPI.getUserAuthDomains(zuid);
        if(domains == null || domains.size() == 0){
            return null;
        }
        
        Criteria criteria = getUserAuthDomainCriteria(domains);
        Accounts.SamlURI uri = Accounts.getSamlURI(zoid, "_@DOUBLE_SLASH@").getQueryString().setCriteria(criteria).build();
        AccountsProto.Account.AuthDomain.Saml[] ads = (AccountsProto.Account.AuthDomain.Saml[])RestProtoUtil.getAllMessages(uri);
        if(ads == null || ads.length == 0){
            return null;
        }
        HashMap<String, AccountsProto.Account.AuthDomain.Saml> map = new HashMap<String, AccountsProto.Account.AuthDomain.Saml>(ads.length);
        for(AccountsProto.Account.AuthDomain.Saml saml : ads){
            // Keyed by parent domain name. A later SAML entry for the same domain replaces an
            // earlier one.
            map.put(saml.getParent().getDomainName(), saml);
        }
        
        return IAMUtil.getDataInAuthDomainNamesOrder(zoid, map);
    }
}

package com.zoho.iam2.rest;

import com.adventnet.iam.IAMException;
import com.adventnet.iam.IAMUtil;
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
import com.zoho.accounts.AgentResource;
import com.zoho.accounts.AgentResourceProto;
import com.zoho.accounts.AppResource;
import com.zoho.accounts.AppResourceProto;
import com.zoho.accounts.cache.MemCacheConstants;
import com.zoho.accounts.cache.MemCacheUtil;
import com.zoho.accounts.internal.AccountsService;
import com.zoho.accounts.internal.util.CSUtil;
import com.zoho.data.DBUtil;
import com.zoho.resource.Criteria;
import com.zoho.resource.ResourceException;
import java.sql.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;
import javax.servlet.http.HttpServletRequest;
import org.json.JSONException;

public class CSPersistenceAPIImpl{

    private static final Logger LOGGER = Logger.getLogger(CSPersistenceAPIImpl.class.getName());
    /**
     * This stays null until the first successful load. Once loaded, it is never rebuilt.
     */
    private static Map<String, String> serviceNameVsAliasNameCache = null;

    private static int authISCUsageAuditIntervalTimeInMS = 1800000;//Thirty minutes by default




    public static void updateISCUserTicketUsageTime(String iscTicket, String serviceName, String iscScope, boolean internal, String accessedIP, long accessedTime, String userAgent) {
        // Setting this configuration to "true" turns off all usage-time updates.
        if("true".equals(AccountsConfiguration.getConfiguration("disable.iscusage.timeupdate", "false"))) {
        	return;
        }
        boolean isFineLevelLoggerEnabled = LOGGER.isLoggable(Level.FINE);
        // Only the last characters of the ticket are written to the log
        String maskedIscTicket = iscTicket != null && iscTicket.length() > 5 ? "***" + iscTicket.substring(iscTicket.length() - 5) : "***";
        try {
            String sqlQuery = CSUtil.getStatement("iscticket.usagetime.insert.update");
            // Without the statement, the method logs a warning and returns without recording the
            // access.
            if(!Util.isValid(sqlQuery)) {
                LOGGER.log(Level.WARNING, "ISCTicketUsage: Could not find SQL query to update iscTicket usage time");
                return;
            }
            long tokenPreviuosAccessedTime = -1;
            // The cache and the database are alternatives here. With the cache enabled, the
            // database is never read for the previous time, so a cache miss always leads to a
            // write.
            if(BeanProxy.isCacheEnabled()) {
                String tokenPreviuosAccessedTimeStr = MemCacheUtil.get(MemCacheConstants.TICKET, MemCacheConstants.getISCTicketLastAccessedTimeKey(iscTicket));
                if(tokenPreviuosAccessedTimeStr != null) {
                    // A cached null marker counts as no previous access (-1), so the next call
                    // writes to the database.
                    tokenPreviuosAccessedTime = MemCacheUtil.isNullValue(tokenPreviuosAccessedTimeStr) ? -1 : Util.getLong(tokenPreviuosAccessedTimeStr);

                    if(isFineLevelLoggerEnabled) {
                        LOGGER.log(Level.FINE, "ISCTicketUsage: token last accessed time is present in memcache." + " iscTicket is {0}, serviceName is {1}, iscScope is {2}, isInternal is {3}, lastAccessTime is {4}, currentAccessingTime is {5}", new Object[] { maskedIscTicket,serviceName,iscScope,internal, new Date(tokenPreviuosAccessedTime), new Date(accessedTime) });
                    }
                } else if(isFineLevelLoggerEnabled) {
                    LOGGER.log(Level.FINE, "ISCTicketUsage: token last accessed time is not present in memcache." + " iscTicket is {0}, serviceName is {1}, iscScope is {2}, isInternal is {3}", new Object[] { maskedIscTicket, serviceName, iscScope, internal});
                }
            } else {
                AccountsInternalProto.ISCUserTicketUsage iscTktUsage = AccountsInternal.getISCUserTicketUsageURI(iscTicket).GET();
                if(iscTktUsage != null) {
                    // A stored time of zero or less is also treated as no previous access.
                    tokenPreviuosAccessedTime = iscTktUsage.getTokenAccessedTime() > 0 ? iscTktUsage.getTokenAccessedTime() : -1;
                    if(isFineLevelLoggerEnabled) {
                        LOGGER.log(Level.FINE, "ISCTicketUsage: token last accessed time is present in DB." + " iscTicket is {0}, serviceName is {1}, iscScope is {2}, isInternal is {3}, lastAccessTime is {4}, currentAccessingTime is {5}", new Object[] { maskedIscTicket, serviceName, iscScope, internal, new Date(tokenPreviuosAccessedTime), new Date(accessedTime) });
                    }
                } else if(isFineLevelLoggerEnabled) {
                    LOGGER.log(Level.FINE, "ISCTicketUsage: token last accessed time is not present in DB." + " iscTicket is {0}, serviceName is {1}, iscScope is {2}, isInternal is {3}", new Object[] { maskedIscTicket, serviceName, iscScope, internal });
                }
            }
            // Skips the write while fewer than authISCUsageAuditIntervalTimeInMS milliseconds have
            // passed since the last recorded access. For example, with the 1,800,000 ms default, a
            // previous access at 10:00 and a new one at 10:20 differ by 1,200,000 ms, so nothing
            // is written. An unknown previous time of -1 makes the difference larger than the
            // interval, so the write goes ahead.
            if(accessedTime - tokenPreviuosAccessedTime < authISCUsageAuditIntervalTimeInMS) {
                if(isFineLevelLoggerEnabled) {
                    LOGGER.log(Level.FINE, "ISCTicketUsage: Not updated. Trying to update last accessed time before the time interval. ISCTicket is {0}, previousAccessedTime is {1}, currentAccessingTime is {2}", new Object[] { maskedIscTicket, new Date(tokenPreviuosAccessedTime), new Date(accessedTime) });
                }
                return;
            }

            int scopeID = ProtoUtil.getScopeID(iscScope, serviceName, internal, -1l);

            AgentResourceProto.ZAID.ZUID.ISCTicket iscObj = (AgentResourceProto.ZAID.ZUID.ISCTicket) RestProtoUtil.GET(AgentResource.getISCTicketURI("_@DOUBLE_SLASH@", "_@DOUBLE_SLASH@", iscTicket));
            // A ticket that cannot be found is still recorded, with -1 as its created time.
            long iscTicketCreatedTime = iscObj != null ? iscObj.getCreatedTime() : -1;

            // The argument order must match the placeholders of the
            // "iscticket.usagetime.insert.update" statement.
            DBUtil.getDataSourceBean(AccountsService.Space.IAMSUB.getDefaultValue()).executeUpdate(sqlQuery, new Object[]{iscTicket,scopeID,iscTicketCreatedTime,accessedTime,accessedIP,userAgent});
            
            if(isFineLevelLoggerEnabled) {
                LOGGER.log(Level.FINE, "ISCTicketUsage: UPDATED. iscTicket is {0}, serviceName is {1}, iscScope is {2}, isInternal is {3}, lastAccessTime is {4}, currentAccessingTime is {5}", new Object[] { maskedIscTicket, serviceName, iscScope, internal, new Date(tokenPreviuosAccessedTime), new Date(accessedTime) });
            }
            
            // The cache is updated only after the database write succeeds. If the update throws,
            // the cache keeps its old value and the next call tries again.
            if(BeanProxy.isCacheEnabled()) {
                MemCacheInternalUtil.putString(MemCacheConstants.TICKET, MemCacheConstants.getISCTicketLastAccessedTimeKey(iscTicket), String.valueOf(accessedTime));
                // Clears the cached usage info for this ticket so readers load it again with the
                // new access time.
                MemCacheInternalUtil.clear(MemCacheConstants.TICKET, MemCacheConstants.getISCTicketUsageInfokey(iscTicket));
            }
        } catch (Exception e) {
            String iscTicketToPrintInLog = Util.isValid(iscTicket) ? "***" + iscTicket.substring(iscTicket.length()-5) : null;
            LOGGER.log(Level.WARNING, "Exception occurred while updating ISCTicketUsage stats. iscTicket is {0}, serviceName is {1}, iscScope is {2}, isInternal is {3}", new Object[] { iscTicketToPrintInLog, serviceName, iscScope, internal});
            LOGGER.log(Level.WARNING, null, e);
        }
    }

    /**
     * Returns true for every input.
     */
    public static boolean isServiceSupportedInCentralOrg(long zoid, long zuid, int type) {
        return true;
    }

    public static boolean isServiceSupportedInCentralOrg(long zoid, long zuid, String serviceName) {
        try {
            AccountsProto.Account.AccountConfiguration accountType = Accounts.getAccountConfigurationURI(zoid, "zo.account.type").GET();

            // Accounts with no type configuration, or whose type is not CRM_PLUS, support every
            // service.
            if(accountType == null || !accountType.getConfigValue().equalsIgnoreCase("CRM_PLUS")) {
                return true;
            }
            // CRM_PLUS accounts support only the services in the bundle list. The name is compared
            // in lower case.
            return AccountsConfiguration.BUNDLE_CRMPLUS_SERVICES.checkCommaSpearatedList(serviceName.toLowerCase(), false);
        } catch (ResourceException e) {
            // A failed lookup is logged, and the service is then reported as supported.
            LOGGER.log(Level.WARNING, e.getMessage() + " ===> ZUID: " + zuid + ", serviceName : "+ serviceName, e);
        }
        return true;
    }

    public static boolean isServiceAdmin(int type, long zaaid, String appName, long zuid) throws IAMException {
        AccountsProto.Account.AppAccount.AppAccountService.AccountMember member = Util.appAccountAPI.getAccountMember(type, zaaid, zuid, appName);
        if(member != null) {
            String zarid = member.getZarid();
            String saZarid = ProtoUtil.getZarid(appName, "SuperAdmin", false);
            String adminZarid = ProtoUtil.getZarid(appName, "Admin", false);

            // Only the SuperAdmin and Admin roles count as service admin. A user who is not a
            // member of the account is never an admin.
            return (zarid.equals(saZarid) || zarid.equals(adminZarid));
        }
        return false;
    }
    public static String getServiceNameForAliasName(String aliasName) throws IAMException {
        if(!Util.isValid(aliasName)) {
            return null;
        }
        // The alias map is loaded on first use. If the app list comes back null, the map stays
        // null and the next call tries to load it again.
        if(serviceNameVsAliasNameCache == null) {
            initServiceNameForAliasName();
        }
        return (serviceNameVsAliasNameCache != null) ? serviceNameVsAliasNameCache.get(aliasName.toLowerCase()) : null;
    }
    private static synchronized void initServiceNameForAliasName() throws IAMException {
        // This is checked again under the lock so that concurrent first calls load the map only
        // once.
        if(serviceNameVsAliasNameCache == null) {
            AppResourceProto.App[] apps = (AppResourceProto.App[]) RestProtoUtil.getAllMessages(AppResource.getAppURI());
            if(apps == null) {
                return;
            }
            serviceNameVsAliasNameCache = new HashMap<String, String>();
            for (AppResourceProto.App app : apps) {
                if(app != null && Util.isValid(app.getAliasName())) {
                    // Aliases are stored in lower case, so the lookup at 146 ignores case. Apps
                    // with no alias are left out.
                    serviceNameVsAliasNameCache.put(app.getAliasName().toLowerCase(),app.getAppName());
                }
            }
        }
    }


    public static String generateTempToken(HttpServletRequest request, User user, String details, boolean isTmpTicket, long validity, String tokenType) throws IAMException {
        // A null user is replaced by the literal "system" and "system_zuid" identifiers.
        return generateTempToken(request, (user == null ? "system" : RestProtoUtil.getZAID(user)), (user == null ? "system_zuid" : String.valueOf(user.getZUID())), details, isTmpTicket, validity, tokenType);
    }

    public static String generateDomainSpecificTempToken(HttpServletRequest request, User user, String details, boolean isTmpTicket, long validity, String tokenType, String serviceurl) throws IAMException {
        String userAgent = request.getHeader("User-Agent");
        String ipAddress = request.getRemoteAddr();
        return generateDomainSpecificTempToken((user == null ? "system" : RestProtoUtil.getZAID(user)), (user == null ? "system_zuid" : String.valueOf(user.getZUID())), details, isTmpTicket, validity, tokenType, userAgent, ipAddress, serviceurl);
    }
    public static String generateTempToken(HttpServletRequest request, String zaid, String zuid, String details, boolean isTmpTicket, long validity, String tokenType) throws IAMException {
        String userAgent = request.getHeader("User-Agent");
        String ipAddress = request.getRemoteAddr();
        return generateTempToken(zaid, zuid, details, isTmpTicket, validity, tokenType, userAgent, ipAddress);
    }

    public static String generateTempToken(String zaid, String zuid, String details, boolean isTmpTicket, long validity,
            String tokenType, String userAgent, String ipAddress) throws IAMException {
        AccountsProto.Account.User.AuthToken.Builder authTokenB = AccountsProto.Account.User.AuthToken.newBuilder()
                .setIpAddress(ipAddress)
                .setUserAgent(userAgent)
                .setTokenType(tokenType)
                .setValidityPeriod(validity)
                .setIsOneTimeToken(isTmpTicket);
        // Details are optional; a null value leaves the sub-record out.
        if (details != null) {
            authTokenB.setAuthTokenDetails(AccountsProto.Account.User.AuthToken.AuthTokenDetails.newBuilder().setDetails(details).build());
        }
        return RestProtoUtil.POST(Accounts.getAuthTokenURI(zaid, zuid), authTokenB.build()).getResourceInstance();
    }

    public static String generateTempTokenForCORS(HttpServletRequest request, String zaid, String zuid) throws IAMException {
    	if (BeanProxy.isCacheEnabled()) {
    		// The token has the form zaid + "." + zuid + "." + hash. It is stored in the optional
    		// pool with zuid as its value and an expiry of 30,000 ms.
    		String token = zaid+"."+zuid+".";
			try {
				token = token + com.zoho.accounts.internal.util.Util.generateSHA512Ticket(zaid, zuid);
				MemCacheInternalUtil.putString(MemCacheConstants.OPTIONAL_POOL, MemCacheConstants.getTempTokenKey(token,AccountsConstants.TokenType.cors_ott.dbValue()), zuid, 30 * 1000l);
				return token;
			} catch (Exception e) {
				LOGGER.log(Level.WARNING, "Exception during generating CORS ott", e);
			}
    		return null;
    	} else {
    		String userAgent = request.getHeader("User-Agent");
    		String ipAddress = request.getRemoteAddr();
    		// Without the cache, a stored one-time token of type cors_ott is created instead.
    		return generateTempToken(zaid, zuid, "CORS-ONE_TIME_TOKEN", true, 30 * 1000l, AccountsConstants.TokenType.cors_ott.dbValue(), userAgent, ipAddress);
    	}
	}

    public static String generateDomainSpecificTempToken(String zaid, String zuid, String details, boolean isTmpTicket, long validity,
            String tokenType, String userAgent, String ipAddress, String serviceurl) throws IAMException {
        AccountsProto.Account.User.AuthToken.Builder authTokenB = AccountsProto.Account.User.AuthToken.newBuilder()
                .setIpAddress(ipAddress)
                .setUserAgent(userAgent)
                .setTokenType(tokenType)
                .setValidityPeriod(validity)
                .setIsOneTimeToken(isTmpTicket)
                .setServiceDomain(IAMUtil.getDomain(serviceurl));
        if (details != null) {
            authTokenB.setAuthTokenDetails(AccountsProto.Account.User.AuthToken.AuthTokenDetails.newBuilder().setDetails(details).build());
        }
        return RestProtoUtil.POST(Accounts.getAuthTokenURI(zaid, zuid), authTokenB.build()).getResourceInstance();
    }

    public static AccountsProto.Account.User.AuthToken validateTempToken(String tempToken, String tokenType) throws IAMException {
        if (tempToken != null) {
            // Matches only one-time tokens of the given type. AccountsConstants.TokenType.valueOf
            // rejects a name it does not know by throwing.
            AccountsProto.Account.User.AuthToken at = (AccountsProto.Account.User.AuthToken) RestProtoUtil.GET(RestProtoUtil.getAuthTokenURI(tempToken).getQueryString().setCriteria(new Criteria(Accounts.RESOURCE.AUTHTOKEN.TOKEN_TYPE, AccountsConstants.TokenType.valueOf(tokenType)).and(new Criteria(Accounts.RESOURCE.AUTHTOKEN.IS_ONE_TIME_TOKEN, true))).addSubResource(Accounts.RESOURCE.AUTHTOKENDETAILS.table()).build());
            if (at != null) {
                // The validity period is in seconds, while the elapsed time is in milliseconds.
                // For example, a validity of 300 allows 300,000 ms, so a token created 200 s ago
                // is still valid. A token with no validity period uses
                // Util.getTempTokenValidity().
                boolean isValid = ((System.currentTimeMillis() - at.getCreatedTime()) <= ((at.hasValidityPeriod() ? at.getValidityPeriod() : Util.getTempTokenValidity()) * 1000L));
                if (isValid) {
                    return at;
                }
                LOGGER.log(Level.FINE, "@@@@@Temp token gets invalidated or doesn''t have authtoken details. tokenid :: {0}, IsDetailsExists :: {1}, isValidTicket :: {2}", new Object[] { at.getTokenId(), at.hasAuthTokenDetails(), isValid });
                // An expired token is deleted when it is looked up, so later lookups of it return
                // null.
                RestProtoUtil.DELETE(Accounts.getAuthTokenURI(at.getParent().getZaid(), at.getParent().getZuid(), at.getToken()));
            }
        }
        return null;
    }

    public static AccountsProto.Account.User.UserAllDomainsToken.UserTokenPairDetails getUserTokenPairDetails(User user) throws ResourceException {
        String ticket = IAMUtil.getCurrentTicket();
        String rawADT=null;
                // The raw all-domains token is the parent of the token-pair entry found through
                // the current request's ticket.
                AccountsProto.Account.User.UserAllDomainsToken.TokenPairAuthToken userADT = Accounts.getTokenPairAuthTokenURI(user.getZaid(),user.getZUID(), "_@DOUBLE_SLASH@", ticket).GET();
                rawADT = userADT.getParent().getToken();
                return Accounts.getUserTokenPairDetailsURI(user.getZaid(), user.getZUID(),rawADT).GET();
    }

    public static void generateUserTokenPairDetails(User user, String details) throws ResourceException, JSONException {
    	String ticket = IAMUtil.getCurrentTicket();
        // Without a valid current ticket, nothing is created and no error is raised.
        if(Util.isValid(ticket)){
            AccountsProto.Account.User.UserAllDomainsToken.TokenPairAuthToken userADT = Accounts.getTokenPairAuthTokenURI(user.getZaid(),user.getZUID(), "_@DOUBLE_SLASH@", ticket).GET();
            String rawADT = userADT.getParent().getToken();
            AccountsProto.Account.User.UserAllDomainsToken.UserTokenPairDetails.Builder tokenPairDetails =AccountsProto.Account.User.UserAllDomainsToken.UserTokenPairDetails.newBuilder().setDetails(details);
            // POSTONPUT is used here, while updateUserTokenPairDetails uses PUT.
            Accounts.getUserTokenPairDetailsURI(user.getZaid(),user.getZUID(),rawADT).POSTONPUT(tokenPairDetails.build());
        }

    }

    public static void updateUserTokenPairDetails(User user, String details) throws ResourceException, JSONException {
    	String ticket = IAMUtil.getCurrentTicket();
        // Without a valid current ticket, nothing is updated and no error is raised.
        if(Util.isValid(ticket)){
            AccountsProto.Account.User.UserAllDomainsToken.TokenPairAuthToken userADT = Accounts.getTokenPairAuthTokenURI(user.getZaid(),user.getZUID(), "_@DOUBLE_SLASH@", ticket).GET();
            String rawADT = userADT.getParent().getToken();
            AccountsProto.Account.User.UserAllDomainsToken.UserTokenPairDetails.Builder tokenPairDetails =AccountsProto.Account.User.UserAllDomainsToken.UserTokenPairDetails.newBuilder().setDetails(details);
            Accounts.getUserTokenPairDetailsURI(user.getZaid(),user.getZUID(),rawADT).PUT(tokenPairDetails.build());
        }

    }


    public static AccountsProto.Account.User.AuthToken getAuthTokenForTokenId(String tokenId, String tokenType, User user) throws IAMException {
        if (tokenId != null) {
            AccountsProto.Account.User.AuthToken at = (AccountsProto.Account.User.AuthToken) RestProtoUtil.GET(Accounts.getAuthTokenURI(user.getZaid(), user.getZUID()).getQueryString().setCriteria(new Criteria(Accounts.RESOURCE.AUTHTOKEN.TOKEN_ID, tokenId).and(new Criteria(Accounts.RESOURCE.AUTHTOKEN.TOKEN_TYPE, AccountsConstants.TokenType.valueOf(tokenType))).and(new Criteria(Accounts.RESOURCE.AUTHTOKEN.IS_ONE_TIME_TOKEN, true))).addSubResource(Accounts.RESOURCE.AUTHTOKENDETAILS.table()).build());
            if (at != null) {
                // Uses the same seconds-to-milliseconds check as validateTempToken. Here the token
                // must also belong to the given user and match tokenId.
                boolean isValidTicket = ((System.currentTimeMillis() - at.getCreatedTime()) <= ((at.hasValidityPeriod() ? at.getValidityPeriod() : Util.getTempTokenValidity()) * 1000L));
                if (isValidTicket) {
                    return at;
                }
                LOGGER.log(Level.FINE, "@@@@@Temp token gets invalidated or doesn''t have authtoken details. tokenid :: {0}, IsDetailsExists :: {1}, isValidTicket :: {2}", new Object[] { at.getTokenId(), at.hasAuthTokenDetails(), isValidTicket });
                // Expired tokens are removed here too, so they are not returned again.
                RestProtoUtil.DELETE(Accounts.getAuthTokenURI(at.getParent().getZaid(), at.getParent().getZuid(), at.getToken()));
            }
        }
        return null;
    }
}

package com.zoho.iam2.rest;

import com.adventnet.iam.EnterpriseDomain;
import com.adventnet.iam.IAMException;
import com.adventnet.iam.IAMUtil;
import com.adventnet.iam.ISCScope;
import com.adventnet.iam.User;
import com.adventnet.iam.internal.EnterpriseUtil;
import com.adventnet.iam.internal.MemCacheInternalUtil;
import com.adventnet.iam.internal.Util;
import com.adventnet.iam.security.IPUtil;
import com.adventnet.zoho.BeanProxy;
import com.zoho.accounts.Accounts;
import com.zoho.accounts.AccountsConfiguration;
import com.zoho.accounts.AccountsConstants;
import com.zoho.accounts.AccountsProto;
import com.zoho.accounts.AgentResource;
import com.zoho.accounts.AgentResourceProto;
import com.zoho.accounts.AppResource;
import com.zoho.accounts.AppResourceProto;
import com.zoho.accounts.PhotoUtil;
import com.zoho.accounts.cache.MemCacheConstants;
import com.zoho.accounts.cache.MemCacheKey;
import com.zoho.accounts.mail.MailUtil;
import com.zoho.photo.servlet.DownloadPhoto;
import com.zoho.resource.Criteria;
import com.zoho.resource.URI;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Pattern;
import org.json.JSONObject;

public class CSPersistenceAPIImpl {
    private static final Logger LOGGER = Logger.getLogger(CSPersistenceAPIImpl.class.getName());

    private static Map<String, Pattern> oAuthClientCache = null;
    public static Map<Integer, ISCScope> iscScopeIDToScopeCache = null;
    public static Map<String,  Map<String, ISCScope>> iscServiceScopeToScopeCache = null;
    private static Map<String, String> serviceNameVsAliasNameCache = null;


    private static void deletedTempPhotosFromCache(String id) {
        if (BeanProxy.isCacheEnabled()) {
            List<MemCacheKey> keys = new ArrayList<>(3);
            keys.add(MemCacheConstants.getPhotoKey(id, PhotoUtil.Size.TEMP.fileSizeType));
            keys.add(MemCacheConstants.getPhotoKey(id, PhotoUtil.Size.TEMPNORMAL.fileSizeType));
            keys.add(MemCacheConstants.getPhotoKeyForLastModifiedTime(id));
            MemCacheInternalUtil.clear(MemCacheConstants.PHOTO, keys);
        }
    }

    public static byte[] getPhoto(PhotoUtil.PhotoRequestInfo photoReqInfo, PhotoUtil.Size size) throws IAMException {
        try {
            if (size == null) {
                size = photoReqInfo.getSize();
            }
            PhotoUtil.PhotoRequestInfo info = new PhotoUtil.PhotoRequestInfo(photoReqInfo.getOrgType(), photoReqInfo.getZid(), photoReqInfo.getType(), size);
            return DownloadPhoto.download(info);
        }catch(Exception ex){
            LOGGER.log(Level.SEVERE,null,ex);
            throw new IAMException(IAMException.IAMErrorCode.Z101, ex);
        }
    }

    public static Long getPhotoTimestamp(PhotoUtil.PhotoRequestInfo photoReqInfo) throws IAMException{
        try {
            PhotoUtil.PhotoInfo photoInfo = PhotoUtil.getPhotoInfo(photoReqInfo);
            // Returns -1 when no photo info exists or the lookup fails. A modifiedTime of 0 means
            // the photo was never changed, so createdTime is used instead. For example, modified 0
            // and created 1500 gives 1500, while modified 2000 gives 2000.
            return (photoInfo == null ? -1L : (photoInfo.modifiedTime == 0L ? photoInfo.createdTime : photoInfo.modifiedTime));
        }catch(Exception ex){
            LOGGER.log(Level.SEVERE,null,ex);
            return -1L;
        }
    }


    /**
     * Builds both ISC scope maps once. The maps are rebuilt only after clearISCCache has set both
     * back to null. If no apps come back, both stay null, so every later call queries again.
     */
    public static synchronized void initISCScopeCache() throws IAMException {
        if (iscScopeIDToScopeCache == null && iscServiceScopeToScopeCache == null) {
            // Only scopes whose INTERNAL value is 0 or 1 are loaded.
            Criteria authCriteria = new Criteria(AppResource.RESOURCE.SCOPE.INTERNAL, 0);
            Criteria iscCriteira = new Criteria(AppResource.RESOURCE.SCOPE.INTERNAL, 1);
            AppResourceProto.App[] apps = RestProtoUtil.getAllMessages(AppResource.getAppURI().addSubResource(AppResource.RESOURCE.SCOPE.table(), authCriteria.or(iscCriteira)));
            if (apps != null && apps.length > 0) {
                iscScopeIDToScopeCache = new HashMap<>();
                iscServiceScopeToScopeCache = new HashMap<>();
                for (AppResourceProto.App app : apps) {
                    if (app.getScopeCount() > 0) {
                        List<AppResourceProto.App.Scope> scopeList = app.getScopeList();
                        for (AppResourceProto.App.Scope scope : scopeList) {
                            ISCScope iscScope = ProtoToZliteUtil.toISCScope(app.getAppId(), scope);
                            // A scope id that is not numeric throws NumberFormatException out of
                            // this method, not IAMException.
                            iscScopeIDToScopeCache.put(Integer.parseInt(scope.getScopeId()), iscScope);
                            // Scopes of the common service are keyed under -1 instead of their app id
                            String key = (app.getAppName().equalsIgnoreCase("ZohoCommonService") ? -1 : app.getAppId()) + "_" + scope.getInternal();
                            // The key is app id, an underscore, then the internal flag. App 12
                            // with internal 1 gives "12_1", and the common service gives "-1_1".
                            Map<String, ISCScope> serviceScopeCache = iscServiceScopeToScopeCache.get(key);
                            if (serviceScopeCache == null) {
                                serviceScopeCache = new HashMap<>();
                                iscServiceScopeToScopeCache.put(key, serviceScopeCache);
                            }
                            // If two scopes have the same name under one key, the one read later
                            // replaces the earlier.
                            serviceScopeCache.put(scope.getScope(), iscScope);
                        }
                    }
                }
            }
        }
    }


    public static List<ISCScope> getISCTicketScopes(String iscTicket) throws IAMException {
        // Only 32-character values are looked up. Anything else returns null without a remote
        // call.
        if (Util.isValid(iscTicket) && iscTicket.length() == 32) {
            AgentResourceProto.ZAID.ZUID.ISCTicket.ISCTicketScope[] its = RestProtoUtil.GETS(AgentResource.getISCTicketScopeURI("_@DOUBLE_SLASH@", "_@DOUBLE_SLASH@", iscTicket));
            if (its != null && its.length > 0) {
                List<ISCScope> iscScopes = new ArrayList<>(its.length);
                for (AgentResourceProto.ZAID.ZUID.ISCTicket.ISCTicketScope it : its) {
                    // Scope ids missing from the cache are dropped. The result is empty, not null,
                    // when rows exist but none match.
                    ISCScope iscScope = getIDToISCScopeCache().get(it.getScopeId());
                    if (iscScope != null)
                        iscScopes.add(iscScope);
                }
                return iscScopes;
            }
        }
        return null;
    }

    /**
     * Returns null, not an empty list, when no domain rows exist.
     */
    public static List<EnterpriseDomain> getEnterpriseDomains() throws IAMException {
        AgentResourceProto.ZAID.AccountName.DomainVsAuthSecret[] dvass = RestProtoUtil.GETS(AgentResource.getDomainVsAuthSecretURI("_@DOUBLE_SLASH@", "_@DOUBLE_SLASH@"));
        if (dvass != null && dvass.length > 0) {
            List<EnterpriseDomain> enterpriseDomains = new ArrayList<>(dvass.length);
            for (AgentResourceProto.ZAID.AccountName.DomainVsAuthSecret dvas : dvass) {
                enterpriseDomains.add(ProtoToZliteUtil.toEnterpriseDomain(dvas.getZaid(), dvas.getAccountName(), dvas.getAuthSecret()));
            }
            return enterpriseDomains;
        }
        return null;
    }

    public static boolean renewRole(AccountsProto.Account.Digest digest) {
        try {
            String args = digest.getArgsData();
            JSONObject json = new JSONObject(args);
            String roleName = json.optString("roleName");
            String appName = json.optString("appName");
            String zuid = digest.getZid();
            // The expiry is now plus the configured days, default 90. 90 days adds 7,776,000,000
            // ms.
            long expiryTime = System.currentTimeMillis() + TimeUnit.DAYS.toMillis((Integer) AccountsConfiguration.getConfigurationTyped("role.privilege.expiry.default.days", 90));

            RestProtoUtil.PUT(AppResource.getUserSystemRolesURI(appName, roleName, zuid), AppResourceProto.App.AppSystemRole.UserSystemRoles.newBuilder().setExpiryTime(expiryTime).build());
            // The digest is deleted only after the role PUT succeeds. Any failure, including a
            // non-Integer config value, is logged and gives false with the digest kept.
            Accounts.getDigestURI("system", digest.getDigest()).DELETE();
            return true;
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "@@@Exception during renew role for the Digest : " + digest, e);
        }
        return false;

    }

    public static EnterpriseDomain getEnterpriseDomain(String apiKeyOrDomainName, boolean isApi) throws IAMException {
        AgentResourceProto.ZAID.AccountName.DomainVsAuthSecret dvas = null;

        // isApi chooses the lookup key: an API key when true, a domain name when false.
        if (isApi) {
            dvas = RestProtoUtil.GET(AgentResource.getDomainVsAuthSecretURI("_@DOUBLE_SLASH@", "_@DOUBLE_SLASH@", apiKeyOrDomainName));
        } else {
            dvas = RestProtoUtil.GET(AgentResource.getDomainVsAuthSecretURI("_@DOUBLE_SLASH@", apiKeyOrDomainName));
        }

        if (dvas == null) {
            return null;
        }
        return ProtoToZliteUtil.toEnterpriseDomain(dvas.getZaid(), dvas.getAccountName(), dvas.getAuthSecret());
    }

    /**
     * Returns false without writing anything when the domain already exists or the owner is
     * unknown.
     */
    public static boolean addEnterpriseDomain(String domainName, long ownerZUID, int edType, String serviceName, String[] fromIP, String[] toIP) throws IAMException {

        User user = Util.USERAPI.getUser(ownerZUID);
        if (EnterpriseUtil.getEnterpriseDomain(domainName) == null && user != null) {
            AccountsProto.Account.AuthDomain.Builder atB = AccountsProto.Account.AuthDomain.newBuilder().setDomainName(domainName).setAllowedAuthTypes(128);

            // fromIP and toIP are read in parallel by index, so toIP must be at least as long as
            // fromIP. An entry with an invalid start address is skipped.
            for (int i = 0; i < fromIP.length; i++) {
                String fromIPAddress = fromIP[i];
                String toIPAddress = toIP[i];

                if (IAMUtil.isIP(fromIPAddress)) {
                    if (!Util.isValid(toIPAddress)) {
                        // A blank end address makes the range a single address.
                        toIPAddress = fromIPAddress;
                    } else {
                        if (!IAMUtil.isIP(toIPAddress)) {
                            continue;
                        }
                    }

                    long fromIpRangeInLong = IPUtil.IP_LONG(fromIPAddress);
                    long toIpRangeInLong = Util.isValid(toIPAddress) ? IPUtil.IP_LONG(toIPAddress) : -1;

                    if (toIpRangeInLong != -1 && fromIpRangeInLong > toIpRangeInLong) {
                        throw new IAMException(IAMException.IAMErrorCode.IP102, "Invalid start range IP");
                    }
                    atB.addAuthorizedIp(AccountsProto.Account.AuthDomain.AuthorizedIp.newBuilder().setFromIp(fromIPAddress).setToIp(toIPAddress).build());
                }
            }

            AccountsProto.Account.AuthDomain.AuthSecret at = AccountsProto.Account.AuthDomain.AuthSecret.newBuilder().setAuthSecret("").setIsInternal(edType).setServiceName(serviceName).build();

            AccountsProto.Account.Domain domain = AccountsProto.Account.Domain.newBuilder().setDomain(domainName).setIsVerified(true).setIsPrimary(1).build();

            AccountsProto.Account account = AccountsProto.Account.newBuilder().addDomain(domain).setAccountName(domainName).setAccountType("ED").setParentZaid(RestProtoUtil.getZAID(user)).setCreatedBy(String.valueOf(ownerZUID)).setIsEnabled(true).build();

            // The auth domain needs the zaid that only this POST returns, so the account must be
            // created first.
            URI uri = RestProtoUtil.POST(Accounts.getAccountURI(), account);

            String zaid = uri.getResourceInstance();

            RestProtoUtil.POST(Accounts.getAuthDomainURI(zaid), atB.addAuthSecret(at).build());

            // Clears the enterprise cache so domain lookups see the new entry.
            EnterpriseUtil.clearEnterpriseCache();
            return true;
        }
        return false;
    }


    public static boolean updateEnterpriseDomain(String apiKey, String domainName, long ownerZUID, int edType, int status, String[] fromIPAddress, String[] toIPAddress) throws IAMException {

        try {

            EnterpriseDomain etrDomain = EnterpriseUtil.getEnterpriseDomainByApikey(apiKey);
            if (etrDomain == null || !Util.USERAPI.isValidZUID(ownerZUID)) {
                return false;
            }

            String oldDomainName = etrDomain.getDomainName();

            AgentResourceProto.ZAID.AccountName an = RestProtoUtil.GET(AgentResource.getAccountNameURI("_@DOUBLE_SLASH@", oldDomainName).addSubResource(AgentResource.RESOURCE.DOMAINVSAUTHSECRET.table(), new Criteria(AgentResource.RESOURCE.DOMAINVSAUTHSECRET.AUTH_SECRET, apiKey)));
            // Returns false when the old domain has no auth secret row for this API key.
            if (an == null || an.getDomainVsAuthSecretCount() <= 0) {
                return false;
            }

            String zaid = an.getZaid();
            RestProtoUtil.PUT(Accounts.getAccountURI(zaid), AccountsProto.Account.newBuilder().setCreatedBy(String.valueOf(ownerZUID)).setIsEnabled(ProtoConverterUtil.toBoolean(status)).build());

            // A rename moves the domain, the account name entry and the auth domain to the new
            // name. It must run before the calls below, which address records by the new
            // domainName.
            if (!oldDomainName.equals(domainName)) {
                RestProtoUtil.PUT(Accounts.getDomainURI(zaid, oldDomainName), AccountsProto.Account.Domain.newBuilder().setDomain(domainName).build());

                RestProtoUtil.DELETE(AgentResource.getAccountNameURI(zaid, oldDomainName));
                // The existing auth secret row is copied under the new account name, so the API
                // key stays the same.
                AgentResourceProto.ZAID.AccountName.DomainVsAuthSecret dvas = AgentResourceProto.ZAID.AccountName.DomainVsAuthSecret.newBuilder().mergeFrom(an.getDomainVsAuthSecret(0)).setZaid(zaid).setAccountName(domainName).build();
                AgentResourceProto.ZAID.AccountName newAccountName = AgentResourceProto.ZAID.AccountName.newBuilder().setAccountName(domainName).setZaid(zaid).addDomainVsAuthSecret(dvas).build();

                RestProtoUtil.POST(AgentResource.getAccountNameURI(zaid), newAccountName);

                RestProtoUtil.PUT(Accounts.getAuthDomainURI(zaid, oldDomainName), AccountsProto.Account.AuthDomain.newBuilder().setDomainName(domainName).build());
            }

            RestProtoUtil.PUT(Accounts.getAuthSecretURI(zaid, domainName, apiKey), AccountsProto.Account.AuthDomain.AuthSecret.newBuilder().setIsInternal(edType).build());

            // Authorized IPs are replaced, not merged: every current entry is deleted before the
            // new set is posted.
            RestProtoUtil.DELETE(Accounts.getAuthorizedIpURI(zaid, domainName));

            AccountsProto.Account.AuthDomain.AuthorizedIp[] aips = new AccountsProto.Account.AuthDomain.AuthorizedIp[fromIPAddress.length];

            for (int i = 0; i < fromIPAddress.length; i++) {
                String fromIP = fromIPAddress[i];
                String toIP = toIPAddress[i];

                if (IAMUtil.isIP(fromIP)) {
                    if (!Util.isValid(toIP)) {
                        toIP = fromIP;
                    } else {
                        if (!IAMUtil.isIP(toIP)) {
                            continue;
                        }
                    }

                    long fromIpRangeInLong = IPUtil.IP_LONG(fromIP);
                    long toIpRangeInLong = Util.isValid(toIPAddress) ? IPUtil.IP_LONG(toIP) : -1;

                    if (toIpRangeInLong != -1 && fromIpRangeInLong > toIpRangeInLong) {
                        throw new IAMException(IAMException.IAMErrorCode.IP102, "Invalid start range IP");
                    }

                    aips[i] = AccountsProto.Account.AuthDomain.AuthorizedIp.newBuilder().setFromIp(fromIP).setToIp(toIP).build();
                }
            }

            RestProtoUtil.POST(Accounts.getAuthorizedIpURI(zaid, domainName), aips);

            EnterpriseUtil.clearEnterpriseCache();
            return true;
        } catch (Exception ex) {
            // Every failure, including the IP102 range error above, reaches callers as Z101 with
            // the original exception as its cause.
            LOGGER.log(Level.FINE, null, ex);
            throw new IAMException(IAMException.IAMErrorCode.Z101, ex);
        }
    }

    public static boolean deleteEnterpriseDomain(String domainName) throws IAMException {

        EnterpriseDomain etrDomain = EnterpriseUtil.getEnterpriseDomain(domainName);
        boolean deleted = false;

        if (etrDomain != null) {

            try {
                String zaid = RestProtoUtil.getZAIDFromAccountName(domainName);

                if (zaid != null) {
                    // The account is disabled before its domain is removed, and it is disabled
                    // even when the delete then reports false.
                    RestProtoUtil.PUT(Accounts.getAccountURI(zaid), AccountsProto.Account.newBuilder().setIsEnabled(false).build());
                    deleted = RestProtoUtil.DELETE(Accounts.getDomainURI(zaid, domainName));
                }
            } catch (Exception ex) {
                LOGGER.log(Level.FINE, null, ex);
                throw new IAMException(IAMException.IAMErrorCode.Z101, ex);
            }

            // Caches are cleared only when the delete reported success. The memcache entries are
            // keyed both by domain name and by API key.
            if (deleted) {
                if (BeanProxy.isCacheEnabled()) {
                    List<MemCacheKey> keys = new ArrayList<>(2);
                    keys.add(MemCacheConstants.getEnterpriseDomainKey(domainName));
                    keys.add(MemCacheConstants.getEnterpriseApiKey(etrDomain.getApiKey()));
                    MemCacheInternalUtil.clear(MemCacheConstants.ENTERPRISE, keys);
                }
                EnterpriseUtil.clearEnterpriseCache();
            }
        }
        return deleted;
    }


    public static void migrateUser(long ZUID) throws IAMException {
        String zuid = String.valueOf(ZUID);
        String zaid = RestProtoUtil.getZAIDFromZUID(zuid);
        if (Util.isValid(zaid)) {
            // The user is read with all sub-resources before the delete so the full copy can be
            // re-posted afterward.
            AccountsProto.Account.User usr = ProtoToZliteUtil.toUserWithAllSubResources(Accounts.getUserURI(zaid, zuid));
            if (usr != null) {
                // Both calls carry the migration-mode header. If the delete returns false, nothing
                // is posted and no exception is thrown.
                if (RestProtoUtil.DELETE(Accounts.getUserURI(zaid, zuid).addHeader(AccountsConstants.Header.USER_MIGRATION_MODE.getValue(), "true"))) {
                    // The new personal account takes the user's first name as its account name.
                    AccountsProto.Account.Builder aB = AccountsProto.Account.newBuilder().setAccountName(usr.getFirstName()).setIsEnabled(true).addUser(usr).setAccountType(AccountsConstants.AccountType.PERSONAL.toString());
                    RestProtoUtil.POST(Accounts.getAccountURI().addHeader(AccountsConstants.Header.USER_MIGRATION_MODE.getValue(), "true"), aB.build());
                }
            } else {
                throw new IAMException(IAMException.IAMErrorCode.Z101, "User is not in iamdb space");
            }
        } else {
            throw new IAMException(IAMException.IAMErrorCode.Z101, "zuid is not in system space");
        }
    }

    /**
     * Returns a raw map of configuration values passed through checkConfigValue, or null when no
     * configurations exist.
     */
    public static Map getSystemConfiguration() {
        Map<String, AppResourceProto.App.Configuration> configurationMap = AccountsConfiguration.getAllConfigurations();
        if (configurationMap != null) {
            Map map = new HashMap(configurationMap.size());
            for (Map.Entry<String, AppResourceProto.App.Configuration> e : configurationMap.entrySet()) {
                map.put(e.getKey(), AccountsConfiguration.checkConfigValue(e.getValue()));
            }
            return map;
        }
        return null;
    }

    /**
     * Drops the local caches, so the ISC scope maps are rebuilt on the next initISCScopeCache
     * call.
     */
    public static void clearCache() {
        oAuthClientCache = null;
        ProtoUtil.clearCache();
        com.zoho.accounts.internal.util.Util.clearConfigurations();
        serviceNameVsAliasNameCache = null;
        MailUtil.clearTemplateCache();
        clearISCCache();
        ProtoUtil.clearRolesCache();
    }

    public static void clearISCCache() {
        iscScopeIDToScopeCache = null;
        iscServiceScopeToScopeCache = null;
    }

    public static String generateISCTicket(long zuid, String scope, boolean internal, String ipAddress) throws IAMException {
        return ProtoUtil.generateISCTicket(null, zuid, scope, internal, ipAddress);
    }

    public static String generateISCTicket(long zuid, String[] iscScopes, String description, boolean internal, String ipAddress, String useragent, String referer) throws IAMException {
        return ProtoUtil.generateISCTicket(null, zuid, iscScopes, description, internal, ipAddress, useragent, referer);
    }

    public static String getISCTicket(long zuid, int scopeID, boolean internal) throws IAMException {
        return ProtoUtil.getISCTicket(null, zuid, scopeID, internal);
    }



    /**
     * A blank scope is ignored without error. A scope that already exists for the same service and
     * internal flag throws "SCOPE EXISTS".
     */
    public static void createISCScope(int serviceId, String scope, String description, int parentScopeID, int internal) throws IAMException {
        if (Util.isValid(scope)) {
            ISCScope isc = getISCScope(serviceId, scope, internal);
            if (isc == null) {
                String serviceName = ProtoUtil.getServiceName(serviceId);
                // The parent scope id is sent as a string.
                RestProtoUtil.POST(AppResource.getScopeURI(serviceName), AppResourceProto.App.Scope.newBuilder().setScope(scope).setDescription(description).setParentScopeId(parentScopeID + "").setInternal(internal).build());
            } else {
                throw new IAMException(IAMException.IAMErrorCode.Z101, "SCOPE EXISTS:" + scope);
            }
        }
    }
}

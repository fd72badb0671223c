/*
 * Registers, updates and looks up services (apps), their roles, key stores and per-service
 * configuration entries by sending protobuf messages through RestProtoUtil to app resource URIs,
 * and answers agent-side configuration and cache questions from AccountsConfiguration and
 * AppConfiguration. Reads of services go through the static serviceCache, which only initServices
 * fills, by way of reinitServiceCache; until that runs, getService, getAllServices, deleteService
 * and getNextServiceOrder see an empty map. Writes go to the REST resources, and most write
 * methods do not touch serviceCache, so cached Service objects change only on the next
 * reinitServiceCache or through updatePublicKey. Role lookups use Util's role cache, and addRole
 * clears the roles cache after posting.
 */
package com.zoho.iam2.rest;

import com.adventnet.iam.IAMException;
import com.adventnet.iam.IAMUtil;
import com.adventnet.iam.PartnerAccount;
import com.adventnet.iam.Role;
import com.adventnet.iam.Service;
import com.adventnet.iam.VO;
import com.adventnet.iam.api.ServiceInternalAPI;
import com.adventnet.iam.internal.MemCacheInternalUtil;
import com.adventnet.iam.internal.PartnerAccountUtil;
import com.adventnet.iam.internal.Util;
import com.adventnet.zoho.BeanProxy;
import com.zoho.accounts.AccountsConfiguration;
import com.zoho.accounts.AccountsConstants;
import com.zoho.accounts.AppConfiguration;
import com.zoho.accounts.AppResource;
import com.zoho.accounts.AppResourceProto;
import com.zoho.accounts.IAMGeoDetails;
import com.zoho.accounts.cache.MemCacheConstants;
import com.zoho.accounts.internal.DeploymentSpecificConfiguration;
import com.zoho.accounts.internal.util.AccountsInternalConst;
import com.google.protobuf.Message;
import com.zoho.resource.Criteria;
import com.zoho.resource.RESTProperties;
import com.zoho.resource.ResourceException;
import com.zoho.resource.redis.ClusterTransferer;
import com.zoho.resource.util.RESTUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

public class ServiceAPIRestProtoImpl implements ServiceInternalAPI {

    private static final Logger LOGGER = Logger.getLogger(ServiceAPIRestProtoImpl.class.getName());
    /**
     * Shared by every instance; keys are lower-cased service names, so lookups by name are
     * case-insensitive as long as callers lower-case too; the field is replaced as a whole by
     * initServices rather than edited, apart from updatePublicKey changing a cached Service in
     * place.
     */
    private static Map<String, Service> serviceCache = new HashMap<String, Service>();

    @Override
    public boolean addRole(String serviceName,String rName, String rDesc, boolean def) throws IAMException {
        // The description and default flag are not sent; only the role name and description go
        // into the posted message, and clearing the roles cache afterwards lets getRole and
        // getRoleId pick up the new role on their next load.
        AppResource.AppSystemRoleURI aruri=AppResource.getAppSystemRoleURI(serviceName);
        RestProtoUtil.POST(aruri, AppResourceProto.App.AppSystemRole.newBuilder().setSystemRoleName(rName).setDescription(rDesc).build());
        ProtoUtil.clearRolesCache();    
        return true;
    }
    
     @Override
    public boolean updateKeyStore(String serviceName, String label, String key) throws IAMException{
        AppResourceProto.App.AppKeyStore appKeyStore = AppResourceProto.App.AppKeyStore.newBuilder().setLabel(label).setPublicKey(key).build();
        // The key store entry is addressed by service and label, so calling this again with the
        // same label targets the same entry with the new public key.
        RestProtoUtil.POSTonPUT(AppResource.getAppKeyStoreURI(serviceName, label), appKeyStore);
        return true;
    }
    @Override
    public boolean addService(String serviceName, String displayName, String serDesc, String url, String homePage, boolean allowRegistration, boolean autoRegistration, boolean isPublic, boolean isLoginNameNeeded, int serviceType,String roUrl, int orgModel, int orgType, int serviceOrgType, int appaccType,String app_code,String internalServer, int serviceValue) throws IAMException {
         // Listing order is computed from the current cache before the post, so a new service
         // lands after every cached service of the same type.
         AppResourceProto.App.Builder appBuilder = AppResourceProto.App.newBuilder().setDescription(serDesc)
                 .setDisplayName(displayName).setAppName(serviceName).setDefaultSubDomain(url).setAllowRegistration(allowRegistration).setAutoRegistration(autoRegistration)
                 .setListingEnabled(ProtoConverterUtil.booleanToInt(isPublic)).setServiceType(serviceType).setListingOrder(getNextServiceOrder(serviceType))
                 .setIsLoginnameRequired(isLoginNameNeeded).setHomePage(homePage);
         // The read-only subdomain and app code are set only when valid; otherwise those fields
         // stay unset in the new app.
         if(Util.isValid(roUrl)){
            appBuilder.setDefaultRoSubDomain(roUrl);
        }
        if(Util.isValid(app_code)){
            appBuilder.setAppCode(app_code);
        }
        // An unknown serviceValue gives no Services constant, and the service field is then left
        // empty.
        com.zoho.accounts.internal.util.AccountsInternalConst.Services service = com.zoho.accounts.internal.util.AccountsInternalConst.Services.getService(serviceValue);
        if(service!=null){
           appBuilder.setService(service.name());
        }
        
        RestProtoUtil.POST(AppResource.getAppURI(), appBuilder.build());
        
        // The org type decides which configuration groups are written: for example orgType
        // APPACCOUNT with orgModel MULTIPLE and appaccType -1 writes appaccount.enabled=true and
        // appaccount.type=multiple and no groupname, while SERVICEORG writes only the soid
        // entries; other org types write neither group.
        boolean isSorg = false;
        boolean isAppAccount = false;
        boolean isMultiAccount = orgModel == Service.OrgModel.MULTIPLE.getValue();
        switch (Service.OrgType.getType(orgType)) {
            case SERVICEORG:
                isSorg = true;
                break;
            case APPACCOUNT:
                isAppAccount = true;
                break;
            case APPACCOUNT_SERVICEORG:
                isSorg = true;
                isAppAccount = true;
                break;
        }
        if(isSorg) {
            // soid.service records the org model as text, "multiple" when orgModel equals
            // OrgModel.MULTIPLE and "single" for any other value.
            String confValue = isMultiAccount ? "multiple" : "single";
            RestProtoUtil.POST(AppResource.getConfigurationURI(serviceName, "soid.service"), AppResourceProto.App.Configuration.newBuilder().setConfigName("soid.service").setConfigValue(confValue).build());
            // -1 means no service-org group; a value that ServiceOrgType.valueOf cannot map also
            // skips the groupname entry.
            if(serviceOrgType != -1) {
                AccountsConstants.ServiceOrgType sorgType = AccountsConstants.ServiceOrgType.valueOf(serviceOrgType,true);
                if(sorgType != null) {
                    RestProtoUtil.POST(AppResource.getConfigurationURI(serviceName, "soid.groupname"), AppResourceProto.App.Configuration.newBuilder().setConfigName("soid.groupname").setConfigValue(sorgType.name()).build());
                }
            }
        }
        if(isAppAccount) {
            RestProtoUtil.POST(AppResource.getConfigurationURI(serviceName, "appaccount.enabled"), AppResourceProto.App.Configuration.newBuilder().setConfigName("appaccount.enabled").setConfigValue("true").build());
            if(isMultiAccount) {
                RestProtoUtil.POST(AppResource.getConfigurationURI(serviceName, "appaccount.type"), AppResourceProto.App.Configuration.newBuilder().setConfigName("appaccount.type").setConfigValue("multiple").build());
            }
            if(appaccType != -1) {
                AccountsConstants.OrgType sorgType = AccountsConstants.OrgType.valueOf(appaccType, true);
                if(sorgType != null) {
                    RestProtoUtil.POST(AppResource.getConfigurationURI(serviceName, "appaccount.groupname"), AppResourceProto.App.Configuration.newBuilder().setConfigName("appaccount.groupname").setConfigValue(sorgType.name()).build());
                }
            }
        }
        // These entries are written for every new service regardless of org settings; the two
        // token-pair entries go in one call carrying both messages.
        RestProtoUtil.POST(AppResource.getConfigurationURI(serviceName, "use.iam.login"), AppResourceProto.App.Configuration.newBuilder().setConfigName("use.iam.login").setConfigValue("true").build());
        Message[] mList = new Message[]{
                                                                    AppResourceProto.App.Configuration.newBuilder().setConfigName("enable.tokenpair").setConfigValue("true").build(),
                                                                    AppResourceProto.App.Configuration.newBuilder().setConfigName("enable.tokenpair.api").setConfigValue("true").build()
                                                                  };
        RestProtoUtil.POST(AppResource.getConfigurationURI(serviceName), mList);
        if(Util.isValid(internalServer)){
            // The read-only variant is derived by replacing every occurrence of "accounts" with
            // "accounts-ro"; a value without that substring yields an identical read-only value.
            String intRo = internalServer.replace("accounts", "accounts-ro");
            RestProtoUtil.POST(AppResource.getConfigurationURI(serviceName, "iam.internal.server"), AppResourceProto.App.Configuration.newBuilder().setConfigName("iam.internal.server").setConfigValue(internalServer).setConfigRoValue(intRo).build());
        }
        // Cleared after all writes so cached data reloaded afterwards includes the new app and its
        // configuration.
        Util.clearCache();
        
        return true;
    }
    
    /**
     * Returns one more than the number of cached services of the given type: with three cached
     * services of type 2, the next order for type 2 is 4; with none, it is 1.
     */
    private int getNextServiceOrder(int serviceType) throws IAMException {
        int count  = 1;
        Collection<Service> values = getAllServices();
        for(Service service : values) {
            if(service.getServiceType() == serviceType) {
                count ++;
            }
        }
        return count;
    }

    @Override
    public boolean deleteService(String serviceName) throws IAMException {
        Service ser = getService(serviceName);
        if(ser==null){
            return true;
        }
        return RestProtoUtil.DELETE(AppResource.getAppURI(serviceName));
    }

    /**
     * Returns a live view of the cache's values, so it reflects whichever map serviceCache holds
     * at the time of iteration.
     */
    @Override
    public Collection<Service> getAllServices() {
        try {
            return serviceCache.values();
        } catch(Exception ex) {
            LOGGER.log(Level.SEVERE, null, ex);
        }
        return null;
    }
    
    /**
     * Builds a fresh map and replaces serviceCache in one assignment, so the old map is never
     * edited in place; synchronized so two reloads cannot interleave.
     */
    private static synchronized void initServices() throws IAMException {
        Map<String, Service> cacheMap = null;
        AppResourceProto.App[] apps = RestProtoUtil.getAllMessages(AppResource.getAppURI());
        // If the fetch returns null the previous cache is kept unchanged.
        if(apps == null) {
            return;
        }
        cacheMap = new HashMap<String, Service>(apps.length);
        for(AppResourceProto.App app : apps) {
            Service s = ProtoToZliteUtil.toService(app);
            // Each Service gets its ISC public key loaded before it is cached, so getService
            // callers see the key without another fetch.
            s = ProtoUtil.loadISCPublicKey(s, app.getAppName());
            // Services whose converted id is -1 are left out of the cache and therefore cannot be
            // found by name or id.
            if(s.getServiceId() != -1) {
                cacheMap.put(s.getServiceName().toLowerCase(), s);
            }
        }
        serviceCache = cacheMap;
    }
    
    /**
     * Resolves the service name from the id first; an id with no valid name, a service with no
     * roles, or a failed fetch all return null rather than an empty collection.
     */
    public Collection<Role> getRoles(int serviceId) {
        String serviceName = ProtoUtil.getServiceName(serviceId);
        if(Util.isValid(serviceName)) {
            try {
                AppResourceProto.App.AppSystemRole [] asrs = (AppResourceProto.App.AppSystemRole [])RestProtoUtil.GETS(AppResource.getAppSystemRoleURI(serviceName));
                if(asrs == null || asrs.length <=0) {
                    return null;
                }
                Collection<Role> roles = new ArrayList<Role>(asrs.length);
                for(AppResourceProto.App.AppSystemRole asr : asrs) {
                    Role role = ProtoToZliteUtil.toRole(asr.getParent().getAppName(), asr);
                    roles.add(role);
                }
                return roles;
            } catch (IAMException ex) {
                LOGGER.log(Level.SEVERE, null, ex);
            }
        }
        return null;
    }

    @Override
    public Role getRole(int roleId) {
        try {
            LOGGER.log(Level.FINE, "Util.roleCache {0}", Util.getRoleCache());
            return Util.getRoleCache().get(String.valueOf(roleId));
        } catch(Exception e) {
            LOGGER.log(Level.WARNING, null, e);
        }
        return null;
    }

    /**
     * Scans every cached role and returns the id of the first one whose name matches exactly
     * (case-sensitive) in the cache's iteration order; -1 when none matches.
     */
    public int getRoleId(String roleName) {
        Collection<Role> roleVOs = Util.getRoleCache().values();
        for(Role r : roleVOs) {
            if(r.getRoleName().equals(roleName)) {
                return r.getRoleId();
            }
        }
        return -1;
    }

    /**
     * Matches the given names against the service's roles and joins their ids with commas: roles
     * {"Admin","User"} with ids 5 and 7 give "5,7"; a null array gives null, while no matches give
     * an empty string.
     */
    public String getRoleIds(String[] roles, int serviceId) {
        if(roles == null) {
            return null;
        }
        StringBuilder roleIds = new StringBuilder();
        Collection<Role> roleCollection = getRoles(serviceId);
        List roleList = Arrays.asList(roles);
        // getRoles returns null when the service has no roles
        if(roleCollection != null) {
            for(Role role : roleCollection) {
                if(roleList.contains(role.getRoleName())) {
                    roleIds.append(role.getRoleId()).append(',');
                }
            }
        }
        // Drops the trailing comma added after the last id.
        int len = roleIds.length();
        if(len > 0) {
            roleIds.deleteCharAt(len-1);
        }
        return roleIds.toString();
    }
    
    @Override
    public String getRoleNames(String roleIds) {
        if(roleIds == null || roleIds.isEmpty()) {
            return "";
        }
        String[] rs = roleIds.split(",");
        StringBuilder rolesSB = new StringBuilder();
        for(String rid : rs) {
            int roleId = IAMUtil.getInt(rid.trim());
            Role role = roleId!=-1 ? getRole(roleId) : null;
            if(role != null) {
                rolesSB.append(role.getRoleName()).append(";");
            }
        }
        int len = rolesSB.length();
        if(len > 0) {
            rolesSB.deleteCharAt(len-1);
        }
        return rolesSB.toString();
    }

    @Override
    public boolean updateService(int serviceId, String serviceName, String displayName, String serDesc, String url, String homePage, boolean allowRegistration, boolean autoRegistration, boolean isPublic, boolean isLoginNameNeeded, int serviceType,String roUrl, int orgModel, int orgType, int serviceOrgType, int appAccOrgType,String app_code,String internalServer,int serviceValue) throws IAMException {
         AppResource.AppURI auri=AppResource.getAppURI();
         auri.setQueryString(auri.getQueryString().setCriteria(new Criteria(AppResource.RESOURCE.APP.APP_ID, Integer.valueOf(serviceId))));
         AppResourceProto.App app = RestProtoUtil.GET(auri);
         if(app==null){
             return false;
         }
         // mergeFrom keeps every field of the stored app that is not overwritten below; listing
         // order is kept when the service type is unchanged and otherwise moved to the end of the
         // new type's list via getNextServiceOrder.
         AppResourceProto.App.Builder appBuilder = AppResourceProto.App.newBuilder().mergeFrom(app)
                 .setDescription(serDesc)
                 .setDisplayName(displayName).setAppName(serviceName).setDefaultSubDomain(url)
                 .setAllowRegistration(allowRegistration).setAutoRegistration(autoRegistration)
                 .setListingEnabled(ProtoConverterUtil.booleanToInt(isPublic)).setServiceType(serviceType).setListingOrder(app.getServiceType() == serviceType ? app.getListingOrder() : getNextServiceOrder(serviceType))
                 .setIsLoginnameRequired(isLoginNameNeeded).setHomePage(homePage);
         // Unlike addService, any non-null roUrl is written here, including values Util.isValid
         // would reject; null leaves the stored value from the merge.
         if (roUrl != null) {
             appBuilder.setDefaultRoSubDomain(roUrl);
         }
         if(Util.isValid(app_code)){
            appBuilder.setAppCode(app_code);
        }
         com.zoho.accounts.internal.util.AccountsInternalConst.Services service = com.zoho.accounts.internal.util.AccountsInternalConst.Services.getService(serviceValue);
        if(service!=null){
           appBuilder.setService(service.name());
        }
         RestProtoUtil.PUT(auri, appBuilder.build());
         
         boolean isSorg = false;
        boolean isAppAccount = false;
        boolean isMultiAccount = orgModel == Service.OrgModel.MULTIPLE.getValue();
        switch (Service.OrgType.getType(orgType)) {
            case SERVICEORG:
                isSorg = true;
                break;
            case APPACCOUNT:
                isAppAccount = true;
                break;
            case APPACCOUNT_SERVICEORG:
                isSorg = true;
                isAppAccount = true;
                break;
        }
        // The existing soid.service entry is read before branching so the method can both skip
        // unchanged writes and remove the entries when the org type no longer includes a service
        // org.
        AppResourceProto.App.Configuration soidConf = RestProtoUtil.GET(AppResource.getConfigurationURI(serviceName, "soid.service"));
        if(isSorg) {
            String confValue = isMultiAccount ? "multiple" : "single";
            // Written only when missing or different, so repeating an update with the same values
            // sends no configuration writes for this entry.
            if(soidConf == null || !confValue.equals(soidConf.getConfigValue())) {
                RestProtoUtil.POSTonPUT(AppResource.getConfigurationURI(serviceName, "soid.service"), AppResourceProto.App.Configuration.newBuilder().setConfigName("soid.service").setConfigValue(confValue).build());
            }
            AppResourceProto.App.Configuration soidTypeConf = RestProtoUtil.GET(AppResource.getConfigurationURI(serviceName, "soid.groupname"));
            if(serviceOrgType != -1) {
                AccountsConstants.ServiceOrgType sorgType = AccountsConstants.ServiceOrgType.valueOf(serviceOrgType,true);
                if(sorgType != null) {
                    if(soidTypeConf == null || (soidTypeConf!= null && !sorgType.name().equals(soidTypeConf.getConfigValue()))) {
                        RestProtoUtil.POSTonPUT(AppResource.getConfigurationURI(serviceName, "soid.groupname"), AppResourceProto.App.Configuration.newBuilder().setConfigName("soid.groupname").setConfigValue(sorgType.name()).build());
                    }
                }
            } else if(soidTypeConf != null) {
                RestProtoUtil.DELETE(AppResource.getConfigurationURI(serviceName, "soid.groupname"));
            }
        } else if(soidConf != null) {
            RestProtoUtil.DELETE(AppResource.getConfigurationURI(serviceName, "soid.service"));
            RestProtoUtil.DELETE(AppResource.getConfigurationURI(serviceName, "soid.groupname"));
        }
        AppResourceProto.App.Configuration appConf = RestProtoUtil.GET(AppResource.getConfigurationURI(serviceName, "appaccount.enabled"));
        if(isAppAccount) {
            if(appConf == null || !"true".equals(appConf.getConfigValue())) {
                RestProtoUtil.POSTonPUT(AppResource.getConfigurationURI(serviceName, "appaccount.enabled"), AppResourceProto.App.Configuration.newBuilder().setConfigName("appaccount.enabled").setConfigValue("true").build());
            }
            // appaccount.type is read only when appaccount.enabled already existed; for a service
            // being switched to app accounts now, it stays null and a multiple model always writes
            // the type.
            AppResourceProto.App.Configuration appMultiConf = null;
            if(appConf != null) {
                appMultiConf = RestProtoUtil.GET(AppResource.getConfigurationURI(serviceName, "appaccount.type"));
            }
            if(isMultiAccount) {
                if(appMultiConf == null || !"multiple".equalsIgnoreCase(appMultiConf.getConfigValue())) {
                    RestProtoUtil.POSTonPUT(AppResource.getConfigurationURI(serviceName, "appaccount.type"), AppResourceProto.App.Configuration.newBuilder().setConfigName("appaccount.type").setConfigValue("multiple").build());
                }
            } else if(appMultiConf != null) {
                RestProtoUtil.DELETE(AppResource.getConfigurationURI(serviceName, "appaccount.type"));
            }
            AppResourceProto.App.Configuration soidTypeConf = RestProtoUtil.GET(AppResource.getConfigurationURI(serviceName, "appaccount.groupname"));
            if(appAccOrgType != -1) {
                AccountsConstants.OrgType sorgType = AccountsConstants.OrgType.valueOf(appAccOrgType,true);
                if(sorgType != null) {
                    if(soidTypeConf == null || (soidTypeConf != null && !sorgType.name().equals(soidTypeConf.getConfigValue()))) {
                        RestProtoUtil.POSTonPUT(AppResource.getConfigurationURI(serviceName, "appaccount.groupname"), AppResourceProto.App.Configuration.newBuilder().setConfigName("appaccount.groupname").setConfigValue(sorgType.name()).build());
                    }
                }
            } else if(soidTypeConf != null) {
                RestProtoUtil.DELETE(AppResource.getConfigurationURI(serviceName, "appaccount.groupname"));
            }
        } else if(appConf != null) {
            RestProtoUtil.DELETE(AppResource.getConfigurationURI(serviceName, "appaccount.enabled"));
            RestProtoUtil.DELETE(AppResource.getConfigurationURI(serviceName, "appaccount.type"));
            RestProtoUtil.DELETE(AppResource.getConfigurationURI(serviceName, "appaccount.groupname"));
        }
        
        
        AppResourceProto.App.Configuration conf = RestProtoUtil.GET(AppResource.getConfigurationURI(serviceName, "iam.internal.server"));
        // An empty internalServer leaves any stored iam.internal.server entry untouched; it is
        // never deleted here.
        if(Util.isValid(internalServer)){
            // When the stored value matches internalServer, the read-only value is not rewritten
            // either.
            if(conf==null || (conf!=null && !conf.getConfigValue().equals(internalServer)))
            {
                String intRo = internalServer.replace("accounts", "accounts-ro");
                RestProtoUtil.POSTonPUT(AppResource.getConfigurationURI(serviceName, "iam.internal.server"), AppResourceProto.App.Configuration.newBuilder().setConfigName("iam.internal.server").setConfigValue(internalServer).setConfigRoValue(intRo).build());
            }
        }
        
        Util.clearCache();
        
        return true;
    }

    @Override
    public Service getService(String serviceName) {
        if(serviceName == null) {
            return null;
        }
        return serviceCache.get(serviceName.toLowerCase());
    }

    @Override
    public Service getService(int serviceId) {
        for(Service service : serviceCache.values()) {
            if(service.getServiceId() == serviceId) {
                return service;
            }
        }
        return null;
    }

    @Override
    public boolean changeDisplayName(String serviceName, String displayName) throws IAMException {
        try {
            RestProtoUtil.PUT(AppResource.getAppURI(serviceName),AppResourceProto.App.newBuilder().setDisplayName(displayName).build());
            return true;
        } catch(Exception e) {
            LOGGER.log(Level.WARNING, null, e);
            throw new IAMException(IAMException.IAMErrorCode.Z101, e);
        }
    }

    @Override
    public boolean changeDescription(String serviceName, String serDesc) throws IAMException {
        try {
            RestProtoUtil.PUT(AppResource.getAppURI(serviceName),AppResourceProto.App.newBuilder().setDescription(serDesc).build());
            return true;
        } catch(Exception e) {
            LOGGER.log(Level.WARNING, null, e);
            throw new IAMException(IAMException.IAMErrorCode.Z101, e);
        }
    }

    @Override
    public boolean changeURL(String serviceName, String url) throws IAMException {
         RestProtoUtil.PUT(AppResource.getAppURI(serviceName),AppResourceProto.App.newBuilder().setDefaultSubDomain(url).build());
         return true;
    }

    @Override
    public boolean changeHomePage(String serviceName, String homePage) throws IAMException {
         RestProtoUtil.PUT(AppResource.getAppURI(serviceName),AppResourceProto.App.newBuilder().setHomePage(homePage).build());
         return true;
    }

    @Override
    public boolean allowRegistration(String serviceName, boolean allowRegistration) throws IAMException {
        AppResource.AppURI auri=AppResource.getAppURI(serviceName);
        AppResourceProto.App app =AppResourceProto.App.newBuilder().setAllowRegistration(allowRegistration).build();
        RestProtoUtil.PUT(auri, app);
        return true;
    }

    @Override
    public boolean enableAutoRegistration(String serviceName,boolean autoRegistration) throws IAMException {
        AppResource.AppURI auri=AppResource.getAppURI(serviceName);
        AppResourceProto.App app =AppResourceProto.App.newBuilder().setAutoRegistration(autoRegistration).build();
        RestProtoUtil.PUT(auri, app);
        return true;
    }
    

    @Override
    public boolean setPublic(String serviceName,boolean isPublic) throws IAMException {
        AppResource.AppURI auri=AppResource.getAppURI(serviceName);
        AppResourceProto.App app =AppResourceProto.App.newBuilder().setListingEnabled(ProtoConverterUtil.booleanToInt(isPublic)).build();
        RestProtoUtil.PUT(auri, app);
        return true;
    }

    @Override
    public ArrayList<Service> getAllServicesByOrder() {
         return new ArrayList<Service>(serviceCache.values());
    }

    /**
     * Service-specific entries are fetched only when the service is not AaaServer and
     * DYNAMIC_INTERNAL_SERVER_URL is "true"; any failure while fetching is logged and the
     * agent-wide configuration is still returned without them.
     */
    public VO getSystemConfiguration(String serviceName) throws IAMException {
        Map<String,String> serviceConfigurations = new HashMap<>();
        try
        {
            if (!"AaaServer".equalsIgnoreCase(serviceName) && "true".equalsIgnoreCase(AccountsConfiguration.DYNAMIC_INTERNAL_SERVER_URL.getValue().toString()))
            {
                ArrayList<String> configurations = (ArrayList<String>) AccountsInternalConst.ServiceSpecificConfigurations.getAllConfigurations();
                // Read once so every entry in this call uses the same mode; in read-only mode an
                // entry's read-only value replaces its normal value when that read-only value is
                // valid.
                boolean isReadOnly = RESTUtil.isReadOnlyMode();
                for(String config : configurations)
                {
                    AppResourceProto.App.Configuration conf  = AppResource.getConfigurationURI(serviceName, config).GET(); 
                    // Entries that are missing or have an invalid value are left out of the map
                    // rather than added empty.
                    if(conf != null && IAMUtil.isValid(conf.getConfigValue()))
                    {
                        serviceConfigurations.put(conf.getConfigName(), isReadOnly && Util.isValid(conf.getConfigRoValue()) ? conf.getConfigRoValue() : conf.getConfigValue());
                    }
                }
            }
        }
        catch (Exception e)
        {
            LOGGER.log(Level.SEVERE, "Exception while fetching Service associated system configurations", e);
        }
        return getSystemConfiguration(serviceConfigurations);
    }
    
    /**
     * Agent-wide entries go in first, then the read-only flag, and service-specific entries last,
     * so a service entry with the same key as an agent entry overrides it.
     */
    private VO getSystemConfiguration(Map<String,String> serviceConfigurations) throws IAMException {
        ArrayList<String> agentRequiredConfiguration =(ArrayList<String>) AccountsInternalConst.AgentSpecificConfigurations.getAllConfigurations();
        HashMap configurations = new HashMap<String, String>();
        for(String configs : agentRequiredConfiguration) {
           configurations.put(configs,AccountsConfiguration.getConfigurationValue(configs));
        }
        configurations.put("accounts.readonly.mode", String.valueOf(RESTUtil.isReadOnlyMode()));
        
        //Setting service specific configurations.
        if(serviceConfigurations != null && !serviceConfigurations.isEmpty())
        {
            for (Map.Entry<String,String> entry : serviceConfigurations.entrySet())
            {
                configurations.put(entry.getKey(),entry.getValue());
            }
        }
        
        return new VO(configurations);
    }
    public VO getSystemConfiguration() throws IAMException{
        // The read-only flag is put straight into the map returned by CSPersistenceAPIImpl before
        // it is wrapped.
        Map configurations = CSPersistenceAPIImpl.getSystemConfiguration();
        configurations.put("accounts.readonly.mode", String.valueOf(RESTUtil.isReadOnlyMode()));
        return new VO(configurations);
    }
    
    public String getSystemConfiguration(String name,String ifabsent) throws IAMException {
        return AccountsConfiguration.getConfiguration(name, ifabsent);
    }

    @Override
    public boolean isTrustedIP(String ipAddress) throws IAMException {
        return Util.isAdminIP(ipAddress);
    }

    @Override
    public boolean updateServiceOrder(int serviceId, int serviceOrder) throws IAMException {
        // The name is taken from serviceCache, so an id that is not cached returns false without
        // any request.
        Service service = getService(serviceId);
        String serviceName = service != null ? service.getServiceName() : null;
        if(serviceName == null) {
            return false;
        }
        AppResource.AppURI auri=AppResource.getAppURI(serviceName);
        AppResourceProto.App app =AppResourceProto.App.newBuilder().setListingOrder(serviceOrder).build();
        RestProtoUtil.PUT(auri, app);
        return true;
    }

    @Override
    public PartnerAccount getPartnerAccount(String domainNameOrPartnerID) {
        PartnerAccount pacc = PartnerAccountUtil.getPartnerAccount(domainNameOrPartnerID);
        if (BeanProxy.isCacheEnabled())
        {
            MemCacheInternalUtil.put(MemCacheConstants.ORG, MemCacheConstants.getPartnerAccountKey(domainNameOrPartnerID), pacc);
        }
        return pacc;
    }

    @Override
    public boolean isAgentCacheEnabled(String serviceName) throws IAMException {
        return false;
    }


    /**
     * The cluster resource name joins three parts: cluster "c1" with deployment suffix "_x" and no
     * read-only suffix for "c1" fetches "c1_x"; both suffixes default to empty.
     */
    public AppResourceProto.CacheCluster getCacheCluster(String clusterName, String serviceName) throws IAMException {
        AppResourceProto.CacheCluster cache = null;
        try {
            String cachepoolSuffix = DeploymentSpecificConfiguration.getConfiguration("cachepool_suffix", "");
            String roModeSuffix = AccountsConfiguration.getConfiguration("ro_mode_pool_suffix_" + clusterName, "");
            AppResource.CacheClusterURI uri = AppResource.getCacheClusterURI(clusterName + cachepoolSuffix + roModeSuffix);
            // Adding the node and node-range sub-resources makes the single GET return the cluster
            // together with its nodes and ranges.
            uri.addSubResource(AppResource.RESOURCE.CLUSTERNODE.table());
            uri.addSubResource(AppResource.RESOURCE.NODERANGE.table());
            cache = uri.GET();
        } catch (ResourceException e) {
            // The resource error is turned into an IAMException; if that helper returns instead of
            // throwing, the method returns null.
            com.zoho.accounts.internal.util.Util.throwIAMException(e);
        }
        return cache;
    }
   
    public Collection<Service> _getAllServices() {
        return getAllServices();
    }

    /**
     * Builds a pipe-separated list of methods to exclude from agent caching: the global list, plus
     * the label's list, minus any method that the label's allow pattern matches as a regular
     * expression; a blank or "DUMMY" label uses only the global list.
     */
    public String getAgentCacheExcludeMethods(String serviceName,String labelName) throws IAMException{
        String excludeMethods = AccountsConfiguration.getConfigurationValue("agentcache.exclude.methods");
        if (IAMUtil.isValid(labelName) && !"DUMMY".equalsIgnoreCase(labelName))
        {
            String cname = "agentcache.exclude.methods."+labelName;
            String excludeMethodsForLabel = AccountsConfiguration.getConfigurationValue(cname);
            if (excludeMethodsForLabel != null) {
                // Either list may be absent; if only the label list exists it is used alone rather
                // than joined to null.
                excludeMethods = excludeMethods == null ? excludeMethodsForLabel : excludeMethods+"|"+excludeMethodsForLabel;
            }

            String allowConfName = "agentcache.allow.methods."+labelName;
            String allowMethods = AccountsConfiguration.getConfigurationValue(allowConfName);

            if (excludeMethods != null && allowMethods != null) {
                StringBuilder sb = new StringBuilder();
                String[] apis = excludeMethods.split("\\|");
                for (String api : apis) {
                    // String.matches needs the whole method name to match: with excludes "a|b|c"
                    // and allow pattern "b|c" the result is "a".
                    if (!api.matches(allowMethods)) {
                        sb.append(api).append("|");
                    }
                }
                String value = sb.toString();
                if (value.endsWith("|")) {
                    value = value.substring(0, value.length() - 1);
                }
                // When Util.isValid rejects the filtered result, for instance when every excluded
                // method was allowed, the unfiltered list is returned instead.
                if (Util.isValid(value)) {
                    return value;
                }
            }
        }
        return excludeMethods;
    }

    public boolean isAgentCacheEnabledForService(String serviceName) throws IAMException
    {
        if(serviceName != null)
        {
            boolean isEnabled = BeanProxy.isCacheEnabled();
            boolean isAgentCacheEnabled = "true".equals(AppConfiguration.getConfiguration("AaaServer", "agentcache.enabled", "false"));
            String defaultStatus = AccountsConfiguration.getConfiguration("agentcache.defaultstatus", "false");
            isEnabled = isEnabled && isAgentCacheEnabled && "true".equalsIgnoreCase(AppConfiguration.getConfiguration(serviceName, "agentcache.enabled", defaultStatus));
            return isEnabled;
        }
        return false;
    }
    
    /**
     * Comma-separated counterpart of getAgentCacheExcludeMethods for resources; the allow list
     * here is compared by exact string, not as a regular expression.
     */
    public String getIAM3AgentCacheExcludeResources(String serviceName,String labelName) throws IAMException {
        String excludedResources = AccountsConfiguration.getConfiguration("redis.exclude.resources.comma", null);
        // Without an explicit configuration, the list is built from the default REST context's
        // exclude array, leaving a trailing comma: ["r1","r2"] gives "r1,r2,".
        if(excludedResources == null) {
            RESTProperties rp = RESTProperties.getInstance(RESTProperties.getDefaultRestContext());
            if(rp != null && rp.getExcludeResourcesArray() != null && !rp.getExcludeResourcesArray().isEmpty()) {
                for(String res : rp.getExcludeResourcesArray()) {
                    excludedResources = (excludedResources == null ? "" : excludedResources) + res+",";
                }
            }
        }
        if (IAMUtil.isValid(labelName) && !"DUMMY".equalsIgnoreCase(labelName)) {
            String labelspecificExcludes = AccountsConfiguration.getConfigurationValue("iam3.agentcache.exclude.resources."+labelName);
            if (labelspecificExcludes != null) {
                excludedResources = excludedResources == null ? labelspecificExcludes : (excludedResources + "," + labelspecificExcludes);
            }

            String allowResources = AccountsConfiguration.getConfigurationValue("iam3.agentcache.allow.resources."+labelName);
            if (excludedResources != null && allowResources != null) {
                StringBuilder sb = new StringBuilder();
                List<String> allowedResources = Arrays.asList(allowResources.split(","));
                for (String resource : excludedResources.split(",")) {
                    // Exact membership test: excludes "r1,r2" with allow "r2" leave "r1"; "r"
                    // would not remove either.
                    if (!allowedResources.contains(resource)) {
                        sb.append(resource).append(",");
                    }
                }
                String value = sb.toString();
                if (value.endsWith(",")) {
                    value = value.substring(0, value.length() - 1);
                }
                if (Util.isValid(value)) {
                    return value;
                }
            }

        }
        return excludedResources;
    }

    public boolean isIAM3AgentCacheEnabled(String serviceName) throws IAMException
    {
        if(serviceName != null) {
            boolean isEnabled = ClusterTransferer.isEnabled();
            boolean isAgentCacheEnabled = "true".equals(AppConfiguration.getConfiguration("AaaServer", "iam3.agentcache.enabled", "false"));
            String defaultStatus = AccountsConfiguration.getConfiguration("iam3.agentcache.defaultstatus", "false");
            isEnabled = isEnabled && isAgentCacheEnabled && "true".equalsIgnoreCase(AppConfiguration.getConfiguration(serviceName, "iam3.agentcache.enabled", defaultStatus));
            return isEnabled;
        }
        return false;
    }

    public Collection<Role> getAllRoles(){
        return Util.getRoleCache().values();
    }

    /**
     * Same assembly as getIAM3AgentCacheExcludeResources, applied to resource spaces: the fallback
     * comes from the exclude list, which is used when non-null even if empty, and label keys use
     * the resourcespace suffix.
     */
    public String getIAM3AgentCacheExcludeResourceSpaces(String serviceName,String labelName) throws IAMException {
        String excludedResources = AccountsConfiguration.getConfiguration("redis.exclude.resourcespace", null);
        if(excludedResources == null) {
            RESTProperties rp = RESTProperties.getInstance(RESTProperties.getDefaultRestContext());
            if(rp != null && rp.getExcludeList() != null) {
                for(String res : rp.getExcludeList()) {
                    excludedResources = (excludedResources == null ? "" : excludedResources) + res+",";
                }
            }
        }
        if (IAMUtil.isValid(labelName) && !"DUMMY".equalsIgnoreCase(labelName)) {
            String labelspecificExcludes = AccountsConfiguration.getConfigurationValue("iam3.agentcache.exclude.resourcespace."+labelName);
            if (labelspecificExcludes != null) {
                excludedResources = excludedResources == null ? labelspecificExcludes : (excludedResources + "," + labelspecificExcludes);
            }

            String allowResources = AccountsConfiguration.getConfigurationValue("iam3.agentcache.allow.resourcespace."+labelName);
            if (excludedResources != null && allowResources != null) {
                StringBuilder sb = new StringBuilder();
                List<String> allowedResources = Arrays.asList(allowResources.split(","));
                for (String resource : excludedResources.split(",")) {
                    if (!allowedResources.contains(resource)) {
                        sb.append(resource).append(",");
                    }
                }
                String value = sb.toString();
                if (value.endsWith(",")) {
                    value = value.substring(0, value.length() - 1);
                }
                if (Util.isValid(value)) {
                    return value;
                }
            }

        }
        return excludedResources;
    }

    @Override
    public String getAccountsDeployment() {
        return com.zoho.accounts.internal.DeploymentSpecificConfiguration.getDeployment();
    }
    
    /**
     * The only route that fills serviceCache; failures are logged and the previous cache stays in
     * place.
     */
    public static void reinitServiceCache() {
        try {
            initServices();
        } catch (Exception e) {
            LOGGER.log(Level.WARNING, "Exception while initialising service cache", e);
        }
    }

    /**
     * Changes the cached Service object in place so readers get the new key without a reload; an
     * uncached name does nothing, and a null name fails on toLowerCase and is only logged.
     */
    public static void updatePublicKey(String servicename,String publicKey) {
        try {
            Service service=serviceCache.get(servicename.toLowerCase());
            if(service!=null){
                service.setPublicKey(publicKey);
            }
        } catch (Exception e) {
            LOGGER.log(Level.WARNING, null, e);
        }
    }
    
    
    public boolean updateAccountsBuildLabelofService(String serviceName,String key, String value)throws IAMException{
        // Writes only when the key is missing or its value differs ignoring case, so repeating the
        // same label causes no request.
        AppResourceProto.App.Configuration agentBuildTag = AppConfiguration.getInstance(serviceName).getConfiguration(key);
        if (agentBuildTag == null || !agentBuildTag.getConfigValue().equalsIgnoreCase(value)) 
        {
            AppResourceProto.App.Configuration confProto = AppResourceProto.App.Configuration.newBuilder().
                                                             setConfigName(key
                                                            ).setConfigValue(value
                                                            ).build();
            try
            {
                AppResource.getConfigurationURI(serviceName, key)
                .addAttribute("ignore.rac", "true")
                .POSTONPUT(confProto);
            } catch (ResourceException ex) {
                // A write failure is reported as false rather than thrown; the method returns true
                // both after a successful write and when no write was needed.
                LOGGER.log(Level.INFO, "@@@@Excepion while adding ZohoAccounts agent build label ::", ex);
                return false;
            }
        }
        return true;
    }

     public Collection<Role> getAllServiceRoles(String currentServiceName,int orgType) throws IAMException{
        // Collects the roles of the service mapped to the org type, then, in common development
        // mode, those of the calling service too when it is a different one; the two sets are
        // converted with flags 1 and 0 respectively.
        String orgSerName=ProtoUtil.getServiceNameByType(orgType);
        Collection<Role> reRoles=new ArrayList<>();
        AppResourceProto.App.Role[] roles=RestProtoUtil.GETS(AppResource.getRoleURI(orgSerName));
        if(roles!=null){
            for(AppResourceProto.App.Role r:roles){
                Role ir=ProtoToZliteUtil.toRole(r,1);
                if(ir!=null){
                reRoles.add(ir);
                }
            }
        }
        if(currentServiceName!=null && !currentServiceName.equalsIgnoreCase(orgSerName) && "true".equals(AccountsConfiguration.getConfiguration("is.common.development.mode", "false"))){
            AppResourceProto.App.Role[] devRoles=RestProtoUtil.GETS(AppResource.getRoleURI(currentServiceName));
            if(devRoles!=null){
                for(AppResourceProto.App.Role r:devRoles){
                    Role ir=ProtoToZliteUtil.toRole(r,0);
                    if(ir!=null){
                    reRoles.add(ir);
                    }
                }
            }
        }
        // An empty result is returned as null, so callers must check for null rather than for an
        // empty collection.
        return (reRoles.isEmpty())?null:reRoles;
    }

    public String getServicePublicKey(String serviceName,String keyLabel) throws IAMException {
        // Both arguments must be valid and the service must be in serviceCache before the key
        // store entry for the label is fetched; every other case returns null.
        if(IAMUtil.isValid(serviceName)&&IAMUtil.isValid(keyLabel))
        {
            Service serv=serviceCache.get(serviceName.toLowerCase());
            if(serv!=null){
                AppResourceProto.App.AppKeyStore aks=RestProtoUtil.GET(AppResource.getAppKeyStoreURI(serviceName, keyLabel));
                if (aks!=null) {
                    return aks.getPublicKey();
                }
            }
            return null;
        }
        return null;
    }

    public ArrayList<VO> _getGeoCodeDetailsData(String lang, IAMGeoDetails.GEOType type)
    {
        // A type not listed in the switch leaves the object null, which is returned as null.
        Object object = null;
        switch(type) {
            case ALL_TIMEZONES :
                object =  Util.getAllTimeZoneDetailsList(lang);
                break;
            case COMPRESSED_TIMEZONES :
                object =  Util.getCompressedTimeZoneDetailsList(lang);
                break;
            case COUNTRIES :
                object =  Util.getCountryDetailsList(lang);
                break;
            case LANGUAGES :
                object =  Util.getLanguageDetails();
                break;
        }
        return (ArrayList<VO>) object;
    }
    
    
}

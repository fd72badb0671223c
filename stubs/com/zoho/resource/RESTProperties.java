// Stand-in for the resource framework's per-context settings: each context ("Accounts" ...) has
// one instance that holds the values it is given; the getters return them.
package com.zoho.resource;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import com.adventnet.zoho.BeanProxy;

public class RESTProperties {

    private static final Map<String, RESTProperties> INSTANCES = new ConcurrentHashMap<>();

    private final Map<String, Object> values = new ConcurrentHashMap<>();
    private final Map<String, Object> resourceProperties = new ConcurrentHashMap<>();
    private final Map<String, String> switchSpaces = new ConcurrentHashMap<>();
    private volatile Map<Object, Object> runtimeConfig = Collections.emptyMap();
    private volatile Transferer localTransferer;

    public static RESTProperties getInstance(String context) {
        return INSTANCES.computeIfAbsent(context, c -> new RESTProperties());
    }

    public static String getDefaultRestContext() {
        return System.getProperty("rest.default.context", "Accounts");
    }

    public static RESTProperties getDefaultInstance() {
        return getInstance(getDefaultRestContext());
    }

    private void set(String name, Object value) {
        if (value == null) {
            values.remove(name);
        } else {
            values.put(name, value);
        }
    }

    @SuppressWarnings("unchecked")
    private <T> T get(String name, T defaultValue) {
        return (T) values.getOrDefault(name, defaultValue);
    }

    private static List<String> split(String comma) {
        List<String> list = new ArrayList<>();
        if (comma != null) {
            for (String s : comma.split(",")) {
                if (!s.trim().isEmpty()) {
                    list.add(s.trim());
                }
            }
        }
        return list;
    }

    @SuppressWarnings("unchecked")
    public void checkAndSetRuntimeConfig(Map config) {
        runtimeConfig = config == null ? Collections.emptyMap() : new HashMap<Object, Object>(config);
    }

    public Object getRuntimeConfig(String key, Object defaultValue) {
        Object value = runtimeConfig.get(key);
        return value == null ? defaultValue : value;
    }

    public void enableAgentTransferer(boolean enable) { set("agentEnabled", enable); }
    public boolean isAgentEnabled() { return get("agentEnabled", false); }
    public void setAgentDisabledResources(String resources) { set("agentDisabledResources", resources); }
    public Object getAgentDisabledResources() { return get("agentDisabledResources", ""); }
    public void setCompareDisabledFields(String fields) { set("compareDisabledFields", fields); }
    public String getCompareDisabledFields() { return get("compareDisabledFields", ""); }
    public void setDelKeyLogLimit(int limit) { set("delKeyLogLimit", limit); }
    public int getDelKeyLogLimit() { return get("delKeyLogLimit", 1000); }
    public void setExcludeList(ArrayList<String> list) { set("excludeList", list); }
    public List<String> getExcludeList() { return get("excludeList", new ArrayList<String>()); }
    public void setExcludeResourcesArray(String resources) { set("excludeResources", split(resources)); }
    public List<String> getExcludeResourcesArray() { return get("excludeResources", new ArrayList<String>()); }
    public void setPrimaryStorageAllowedResources(String resources) { set("primaryStorageResources", resources); }
    public String getPrimaryStorageAllowedResources() { return get("primaryStorageResources", ""); }
    public void setReadOnlyResourcePattern(String pattern) { set("readOnlyResourcePattern", pattern); }
    public String getReadOnlyResourcePattern() { return get("readOnlyResourcePattern", null); }
    public void setRedisCacheEnabled(boolean enabled) { set("redisCacheEnabled", enabled); }
    public Object getRedisCacheEnabledProperty() { return get("redisCacheEnabled", false); }
    public void setRedisKeyVersion(String version) { set("redisKeyVersion", version); }
    public String getRedisKeyVersion() { return get("redisKeyVersion", "1"); }
    public void setSleepTime(int time) { set("sleepTime", time); }
    public int getSleepTime() { return get("sleepTime", 100); }
    public void setTaratoolCacheEnabled(boolean enabled) { set("tarantoolCacheEnabled", enabled); }
    public boolean getTarantoolCacheEnabledProperty() { return get("tarantoolCacheEnabled", false); }
    public void setClusterStatus(boolean status) { set("clusterStatus", status); }
    public boolean isCacheClusterEnabled() { return get("clusterStatus", false); }
    public void setCompareRedisWithDB(boolean compare) { set("compareRedisWithDB", compare); }
    public boolean isCompareRedisWithDBEnabled() { return get("compareRedisWithDB", false); }
    public void setIsRedisLocking(boolean locking) { set("redisLocking", locking); }
    public boolean isRedisLockOn() { return get("redisLocking", false); }
    public void setRedisVsMemcacheComparisionEnabled(boolean enabled) { set("redisVsMemcache", enabled); }
    public boolean isRedisVsMemcacheComparisionEnabled() { return get("redisVsMemcache", false); }
    public void setThrowPostActionException(boolean flag) { set("throwPostActionException", flag); }
    public boolean throwPostActionException() { return get("throwPostActionException", false); }

    /** Memcache of the resource layer follows the server's cache switch. */
    public boolean isMemcacheEnabled() { return BeanProxy.isCacheEnabled(); }

    public void setClusterSyncStatus(boolean status) { set("clusterSyncStatus", status); }
    public void setCompareWithDB(boolean compare) { set("compareWithDB", compare); }
    public void setDeployment(String deployment) { set("deployment", deployment); }
    public void setEnableGetHandler(boolean enable) { set("enableGetHandler", enable); }
    public void setEnableURILog(boolean enable) { set("enableURILog", enable); }
    public void setMaxRowsAllowed(int rows) { set("maxRowsAllowed", rows); }
    public void setMemcacheAudit(boolean audit) { set("memcacheAudit", audit); }
    public void setMemcacheDisabledResources(String resources) { set("memcacheDisabledResources", resources); }
    public void setPopulateUncanonicalizedURI(boolean populate) { set("populateUncanonicalizedURI", populate); }
    public void setPrimaryStorageCustomIdentifiers(String identifiers) { set("primaryStorageCustomIdentifiers", identifiers); }
    public void setPrimaryStorageDeleteEnabled(boolean enabled) { set("primaryStorageDeleteEnabled", enabled); }
    public void setURILogTimeThreshold(long threshold) { set("uriLogTimeThreshold", threshold); }
    public void setWhiteListResources(String resources) { set("whiteListResources", resources); }
    public void setWhiteListStatus(boolean status) { set("whiteListStatus", status); }
    public void setLocalTransferer(Transferer transferer) { localTransferer = transferer; }

    public void setResourceProperty(String name, Object value) {
        if (value == null) {
            resourceProperties.remove(name);
        } else {
            resourceProperties.put(name, value);
        }
    }

    public void setSwitchSpace(String from, String to) {
        if (to == null) {
            switchSpaces.remove(from);
        } else {
            switchSpaces.put(from, to);
        }
    }
}

/*
 * Builds store URIs for app-level records as flat paths of (TABLE, key column, key) triples that
 * start at the APP level. Each path is wrapped in a URI subclass typed to the record's proto
 * message. Cache clusters sit at their own root instead. Overloads that leave a key out pass null,
 * so the URI names every record at that level, and numeric keys are turned into strings first.
 * RESOURCE supplies table names and Column objects for criteria.
 */
package com.zoho.accounts;

import com.zoho.accounts.AppResourceProto.App;
import com.zoho.accounts.AppResourceProto.CacheCluster;
import com.zoho.resource.Column;
import com.zoho.resource.URI;

/**
 * URIs of the registered apps (APP, key app_name) and their key stores, operations, roles, configurations, resource
 * types and scopes, and of the cache clusters (CACHECLUSTER, key cluster_name). A key left out names every resource of
 * its level.
 */
public class AppResource
{
    /** the path to an app, then the (TABLE, key column, key) levels below it */
    private static String[] app(String appName, String... below)
    {
        // Three slots hold the app triple. For example, app("crm", "SCOPE", "scope_id", "7") gives
        // APP, app_name, crm, SCOPE, scope_id, 7.
        String[] path = new String[3 + below.length];
        path[0] = "APP";
        path[1] = "app_name";
        path[2] = appName;
        // below must be whole triples in root-to-leaf order.
        System.arraycopy(below, 0, path, 3, below.length);
        return path;
    }

    /**
     * Passing the default instance tells the base URI which message type this path stands for.
     */
    public static class AppURI extends URI<AppURI, App>
    {
        public AppURI(String... path) { super(App.getDefaultInstance(), path); }
    }

    public static class AppKeyStoreURI extends URI<AppKeyStoreURI, App.AppKeyStore>
    {
        public AppKeyStoreURI(String... path) { super(App.AppKeyStore.getDefaultInstance(), path); }
    }

    public static class AppOperationsURI extends URI<AppOperationsURI, App.AppOperations>
    {
        public AppOperationsURI(String... path) { super(App.AppOperations.getDefaultInstance(), path); }
    }

    public static class AppSystemRoleURI extends URI<AppSystemRoleURI, App.AppSystemRole>
    {
        public AppSystemRoleURI(String... path) { super(App.AppSystemRole.getDefaultInstance(), path); }
    }

    public static class CacheClusterURI extends URI<CacheClusterURI, CacheCluster>
    {
        public CacheClusterURI(String... path) { super(CacheCluster.getDefaultInstance(), path); }
    }

    public static class ConfigurationURI extends URI<ConfigurationURI, App.Configuration>
    {
        public ConfigurationURI(String... path) { super(App.Configuration.getDefaultInstance(), path); }
    }

    public static class ResourceTypeURI extends URI<ResourceTypeURI, App.ResourceType>
    {
        public ResourceTypeURI(String... path) { super(App.ResourceType.getDefaultInstance(), path); }
    }

    public static class RoleURI extends URI<RoleURI, App.Role>
    {
        public RoleURI(String... path) { super(App.Role.getDefaultInstance(), path); }
    }

    public static class ScopeURI extends URI<ScopeURI, App.Scope>
    {
        public ScopeURI(String... path) { super(App.Scope.getDefaultInstance(), path); }
    }

    public static class UserSystemRolesURI extends URI<UserSystemRolesURI, App.AppSystemRole.UserSystemRoles>
    {
        public UserSystemRolesURI(String... path) { super(App.AppSystemRole.UserSystemRoles.getDefaultInstance(), path); }
    }

    /**
     * With no name the path is APP, app_name, null, which names every app.
     */
    public static AppURI getAppURI() { return getAppURI(null); }
    public static AppURI getAppURI(String appName) { return new AppURI(app(appName)); }

    /**
     * No overload leaves the label out, but a null label still addresses every key store of the
     * app.
     */
    public static AppKeyStoreURI getAppKeyStoreURI(String appName, String label) { return new AppKeyStoreURI(app(appName, "APPKEYSTORE", "label", label)); }

    /**
     * Operations, resource types and roles have only list forms: their key is always null.
     */
    public static AppOperationsURI getAppOperationsURI(String appName) { return new AppOperationsURI(app(appName, "APPOPERATIONS", "operation_id", null)); }

    public static AppSystemRoleURI getAppSystemRoleURI(String appName) { return getAppSystemRoleURI(appName, null); }
    public static AppSystemRoleURI getAppSystemRoleURI(String appName, String roleName) { return new AppSystemRoleURI(app(appName, "APPSYSTEMROLE", "system_role_name", roleName)); }

    public static UserSystemRolesURI getUserSystemRolesURI(String appName, String roleName) { return getUserSystemRolesURI(appName, roleName, null); }
    public static UserSystemRolesURI getUserSystemRolesURI(String appName, String roleName, long zuid) { return getUserSystemRolesURI(appName, roleName, String.valueOf(zuid)); }
    /**
     * Three levels: the app, a system role, then a user. The long form converts zuid with
     * String.valueOf, so 42 becomes "42".
     */
    public static UserSystemRolesURI getUserSystemRolesURI(String appName, String roleName, String zuid) { return new UserSystemRolesURI(app(appName, "APPSYSTEMROLE", "system_role_name", roleName, "USERSYSTEMROLES", "zuid", zuid)); }

    public static ConfigurationURI getConfigurationURI(String appName) { return getConfigurationURI(appName, null); }
    public static ConfigurationURI getConfigurationURI(String appName, String configName) { return new ConfigurationURI(app(appName, "CONFIGURATION", "config_name", configName)); }

    public static ResourceTypeURI getResourceTypeURI(String appName) { return new ResourceTypeURI(app(appName, "RESOURCETYPE", "resource_type_id", null)); }

    public static RoleURI getRoleURI(String appName) { return new RoleURI(app(appName, "ROLE", "zarid", null)); }

    public static ScopeURI getScopeURI(String appName) { return getScopeURI(appName, null); }
    /**
     * An int scope id such as 3 becomes "3" before it goes into the path.
     */
    public static ScopeURI getScopeURI(String appName, int scopeId) { return getScopeURI(appName, String.valueOf(scopeId)); }
    public static ScopeURI getScopeURI(String appName, String scopeId) { return new ScopeURI(app(appName, "SCOPE", "scope_id", scopeId)); }

    public static CacheClusterURI getCacheClusterURI() { return getCacheClusterURI(null); }
    /**
     * Cache clusters do not live under an app, so the path starts at CACHECLUSTER rather than APP.
     */
    public static CacheClusterURI getCacheClusterURI(String clusterName) { return new CacheClusterURI("CACHECLUSTER", "cluster_name", clusterName); }

    /** the tables of the app resources, their names in the seed data, and the columns that criteria name */
    public static final class RESOURCE
    {
        public static final class APP
        {
            /**
             * The strings returned here repeat the table names used in the paths above. Some
             * classes offer only table(), some only sqlname(), and some both.
             */
            public static String sqlname() { return "APP"; }
            public static final Column APP_ID = new Column("APP", "app_id");
            public static final Column APP_NAME = new Column("APP", "app_name");
        }

        public static final class CLUSTERNODE
        {
            public static String table() { return "CLUSTERNODE"; }
        }

        public static final class CONFIGURATION
        {
            public static String table() { return "CONFIGURATION"; }
            public static String sqlname() { return "CONFIGURATION"; }
        }

        public static final class NODERANGE
        {
            public static String table() { return "NODERANGE"; }
        }

        public static final class RESOURCEOPERATION
        {
            public static String table() { return "RESOURCEOPERATION"; }
            public static String sqlname() { return "RESOURCEOPERATION"; }
        }

        public static final class RESOURCETYPE
        {
            public static String table() { return "RESOURCETYPE"; }
            public static String sqlname() { return "RESOURCETYPE"; }
        }

        public static final class ROLE
        {
            public static String sqlname() { return "ROLE"; }
            /**
             * getRoleURI keys role paths by zarid; ROLE_NAME lets criteria match on the name
             * instead.
             */
            public static final Column ROLE_NAME = new Column("ROLE", "role_name");
            public static final Column ZARID = new Column("ROLE", "zarid");
        }

        public static final class SCOPE
        {
            public static String table() { return "SCOPE"; }
            /**
             * The nested class and its Column share the name SCOPE, so callers write
             * RESOURCE.SCOPE.SCOPE.
             */
            public static final Column INTERNAL = new Column("SCOPE", "internal");
            public static final Column SCOPE = new Column("SCOPE", "scope");
        }
    }
}

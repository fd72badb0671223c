/*
 * Tests the service and auth APIs that the startup exposes as Util.SERVICEAPI and Util.AUTHAPI,
 * cast to their REST proto implementations by svc() and auth(). Each test builds its own data
 * through the helpers. service() registers an app and reloads the service cache, user() adds a
 * confirmed user, and session() and token() mint token-pair cookies and auth tokens for that user.
 * put() and setting() write app configurations and clear both configuration caches, so the next
 * API call reads the new value. Settings and system properties a test changes are reset in finally
 * blocks, so later tests see the defaults. Audit, account and usage checks poll with audits() or
 * short loops because those records may appear only after the call returns.
 */
package com.zoho.iam2.rest;

import static org.junit.jupiter.api.Assertions.*;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.stream.Stream;

import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import javax.servlet.http.HttpServletRequest;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.function.Executable;

import com.adventnet.iam.*;
import com.adventnet.iam.internal.Util;
import com.zoho.accounts.*;
import com.zoho.accounts.cache.MemCacheConstants;
import com.zoho.accounts.internal.AuthenticationParams;
import com.zoho.accounts.internal.Authenticator;
import com.zoho.accounts.internal.util.AccountsInternalConst;
import com.zoho.resource.*;
import com.zoho.resource.cluster.RedisNode;
import com.zoho.resource.redis.JedisPoolUtil;

/** Service jobs S1-S9 (Util.SERVICEAPI) and auth jobs A1-A9 (Util.AUTHAPI) as the startup joins them, on data each test makes. */
class ServiceAuthJobsTest extends JobsFixture {

    /**
     * Domain that sessions are signed in at; a7 expects a reauth token's service domain to equal
     * it, which matches the host of the URL that test signs its temp tokens for.
     */
    static final String DOM = "app.example.com";

    /** a new service, in the service cache */
    static Service service() throws IAMException {
        // The name comes from uniq, so two calls give two services; s1 relies on this by asserting
        // their ids differ.
        String name = uniq("Svc");
        // Positional arguments: the web URL is the lower-cased name under example.com, which s2
        // reads back as getWebUrl, and the internal server URL is what s5 later reads back as
        // iam.internal.server.
        assertTrue(svc().addService(name, name + " app", "desc", "http://" + name.toLowerCase() + ".example.com", "/home", true, false, true, false, 5,
                null, 0, 0, -1, -1, null, "http://accounts-int.example.com", 0));
        // getService reads the service cache, and addService does not refresh it, so without this
        // reload the lookup below would not find the new service.
        ServiceAPIRestProtoImpl.reinitServiceCache();
        return svc().getService(name);
    }

    static AppResourceProto.App app(String name) throws Exception {
        // Returns null once the app is deleted, which s1 asserts after deleteService.
        return AppResource.getAppURI(name).GET();
    }

    static String role(String app, String name) throws Exception {
        // The resource instance is the new role's id as a string; s3 parses it with
        // Integer.parseInt and compares it with the ids the service API reports.
        return AppResource.getRoleURI(app).POST(AppResourceProto.App.Role.newBuilder().setRoleName(name).build()).getResourceInstance();
    }

    static String conf(String app, String key) throws Exception {
        AppResourceProto.App.Configuration c = AppResource.getConfigurationURI(app, key).GET();
        // A missing configuration comes back as null here, so callers can assert absence with
        // assertNull instead of catching an error.
        return c == null ? null : c.getConfigValue();
    }

    static void setting(String key, String value) throws Exception {
        // System settings are configurations of the AaaServer app, so they go through the same
        // write-and-clear path as app configurations.
        put("AaaServer", key, value);
    }

    /** sets (null: removes) a configuration of the app, and drops the cached settings */
    static void put(String app, String key, String value) throws Exception {
        // A null value deletes the configuration, which is how every finally block restores a
        // setting to its default.
        if (value == null) {
            AppResource.getConfigurationURI(app, key).DELETE();
        } else {
            // POSTONPUT is used for writing, so it serves both for a key that is new and for one
            // that already has a value.
            AppResource.getConfigurationURI(app, key).POSTONPUT(AppResourceProto.App.Configuration.newBuilder().setConfigName(key).setConfigValue(value).build());
        }
        // Both caches are cleared after every write; if either kept its old copy, the API under
        // test would still return the previous value.
        AccountsConfiguration.clearConfiguration();
        AppConfiguration.clearAllConfiguration();
    }

    // ---- S1, S2

    @Test
    void s1RegisterEditRemoveServices() throws Exception {
        // Two services are made so the test can check that edits and deletes of one leave the
        // other unchanged.
        Service a = service(), b = service();
        assertNotEquals(a.getServiceId(), b.getServiceId());
        String n = a.getServiceName();
        // addService stores these three configurations as "true" for every new app, without the
        // test setting them.
        for (String key : List.of("use.iam.login", "enable.tokenpair", "enable.tokenpair.api")) {
            assertEquals("true", conf(n, key));
        }
        assertEquals("accounts-ro-int", AppResource.getConfigurationURI(n, "iam.internal.server").GET().getConfigRoValue().replaceAll(".*//|\\..*", ""));
        assertEquals(a.getServiceName(), svc().getService(a.getServiceId()).getServiceName());
        // b was added right after a, so its listing order is one higher: b minus a plus 1 gives 2.
        assertEquals(2, app(b.getServiceName()).getListingOrder() - app(n).getListingOrder() + 1);

        // The calls are chained with &&, so the first one that returns false skips the rest and
        // fails the assertion.
        assertTrue(svc().changeDisplayName(n, "New name") && svc().changeDescription(n, "New desc") && svc().changeURL(n, "http://new.example.com")
                && svc().changeHomePage(n, "/new") && svc().allowRegistration(n, false) && svc().enableAutoRegistration(n, true) && svc().setPublic(n, false)
                && svc().updateServiceOrder(a.getServiceId(), 77));
        AppResourceProto.App app = app(n);
        // setPublic(false) reads back as listing enabled 0, and updateServiceOrder's 77 reads back
        // as the listing order.
        assertEquals(List.of("New name", "New desc", "http://new.example.com", "/new", false, true, 0, 77), List.of(app.getDisplayName(), app.getDescription(),
                app.getDefaultSubDomain(), app.getHomePage(), app.getAllowRegistration(), app.getAutoRegistration(), app.getListingEnabled(), app.getListingOrder()));
        assertEquals("desc", app(b.getServiceName()).getDescription());

        // Full update: "CODE" becomes the app code and the URL becomes iam.internal.server; the
        // final argument 2 reads back as the service "MAIL".
        assertTrue(svc().updateService(a.getServiceId(), n, "Upd", "upd desc", "http://u.example.com", "/u", true, true, true, true, 5, "", 0, 0, -1, -1,
                "CODE", "http://accounts2.example.com", 2));
        app = app(n);
        assertEquals("Upd", app.getDisplayName());
        assertEquals("CODE", app.getAppCode());
        assertEquals("MAIL", app.getService());
        assertEquals("http://accounts2.example.com", conf(n, "iam.internal.server"));
        assertEquals(77, app.getListingOrder(), "an update keeps the listing order");
        // With 1 and 2 in these two int positions the app account type is stored as "multiple";
        // the next call passes 0 and the stored type is removed.
        assertTrue(svc().updateService(a.getServiceId(), n, "Upd", "d", "http://u.example.com", "/u", true, true, true, true, 5, "", 1, 2, -1, -1, null, null, 0));
        assertEquals("multiple", conf(n, "appaccount.type"));
        assertTrue(svc().updateService(a.getServiceId(), n, "Upd", "d", "http://u.example.com", "/u", true, true, true, true, 5, "", 0, 2, -1, -1, null, null, 0));
        assertNull(conf(n, "appaccount.type"), "the single model stores no type");
        // An id of -5 matches no service, so updateService returns false and changes nothing.
        assertFalse(svc().updateService(-5, n, "x", "x", "x", "x", true, true, true, true, 5, null, 0, 0, -1, -1, null, null, 0));

        // Deleting removes the app and its configurations, while the other service stays.
        assertTrue(svc().deleteService(n));
        assertNull(app(n));
        assertNull(conf(n, "use.iam.login"));
        assertNotNull(app(b.getServiceName()));
        // The cache still holds the deleted service until it is reloaded, so the null check comes
        // after the reload.
        ServiceAPIRestProtoImpl.reinitServiceCache();
        assertNull(svc().getService(n));
        // deleteService returns true again for a name that no longer exists.
        assertTrue(svc().deleteService(n), "an unknown service counts as deleted");
    }

    @Test
    void s2LookUpServices() throws Exception {
        Service a = service(), b = service();
        // Name lookup ignores case: the upper-cased name finds the same service id.
        assertEquals(a.getServiceId(), svc().getService(a.getServiceName().toUpperCase()).getServiceId());
        assertEquals(b.getServiceName(), svc().getService(b.getServiceId()).getServiceName());
        // A null name and a negative id both give null rather than throwing.
        assertNull(svc().getService((String) null));
        assertNull(svc().getService(-42));
        // All three listing methods must include both new services and the AaaServer app itself.
        for (Collection<Service> all : List.of(svc().getAllServices(), svc().getAllServicesByOrder(),
                svc()._getAllServices())) {
            List<String> names = new ArrayList<>();
            all.forEach(x -> names.add(x.getServiceName()));
            assertTrue(names.containsAll(List.of(a.getServiceName(), b.getServiceName(), "AaaServer")), names.toString());
        }
        // the cache changes only on reinit
        svc().changeURL(a.getServiceName(), "http://moved.example.com");
        // changeURL wrote to storage, but the cached Service still carries the web URL from
        // creation.
        assertEquals("http://" + a.getServiceName().toLowerCase() + ".example.com", svc().getService(a.getServiceName()).getWebUrl());
        ServiceAPIRestProtoImpl.reinitServiceCache();
        assertEquals("http://moved.example.com", svc().getService(a.getServiceName()).getWebUrl());
    }

    // ---- S3 .. S9

    @Test
    void s3ServiceRoles() throws Exception {
        Service a = service(), b = service();
        String n = a.getServiceName();
        // Roles are created on the app first; their ids are what the service API later reports for
        // the system roles of the same names.
        String admin = role(n, "Admin");
        String viewer = role(n, "Viewer");
        role(b.getServiceName(), "Other");
        // getRoles returns null, not an empty list, while the service has no system roles.
        assertNull(svc().getRoles(a.getServiceId()), "no system role yet");
        int before = svc().getAllRoles().size();
        assertTrue(svc().addRole(n, "Admin", "all rights", true));
        assertTrue(svc().addRole(n, "Viewer", "read only", false));
        // Guest has no app role behind it, so its id is reported as -1 in the listing below.
        assertTrue(svc().addRole(n, "Guest", "no app role", false));
        assertNotNull(AppResource.getAppSystemRoleURI(n, "Viewer").GET());
        List<String> names = new ArrayList<>();
        svc().getRoles(a.getServiceId()).forEach(r -> names.add(r.getRoleName() + "=" + r.getRoleId()));
        // Roles are listed in the order they were added, each paired with the id of its app role.
        assertEquals(List.of("Admin=" + admin, "Viewer=" + viewer, "Guest=-1"), names);
        int adminId = Integer.parseInt(admin), viewerId = Integer.parseInt(viewer);
        assertEquals("Viewer", svc().getRole(viewerId).getRoleName());
        assertEquals(adminId, svc().getRoleId("Admin"));
        assertEquals(-1, svc().getRoleId("admin"), "names match case-sensitively");
        // Names are resolved within the given service; the ids come out as Admin then Viewer even
        // though Viewer was asked first, and the unknown Nope is dropped.
        assertEquals(admin + "," + viewer, svc().getRoleIds(new String[] { "Viewer", "Admin", "Nope" }, a.getServiceId()));
        // Nothing matching gives an empty string, while a null array gives null.
        assertEquals("", svc().getRoleIds(new String[] { "Nope" }, b.getServiceId()));
        assertNull(svc().getRoleIds(null, a.getServiceId()));
        // Ids are split on commas and trimmed; the non-numeric "x" and the unknown 99999999 are
        // skipped, and the names are joined with ";".
        assertEquals("Admin;Viewer", svc().getRoleNames(admin + ", " + viewer + ",x,99999999"));
        assertEquals("", svc().getRoleNames(""));
        assertTrue(svc().getAllRoles().size() >= before + 2);
        // common development mode adds the current service's app roles (role rights 0) to those of the org type
        int off = svc().getAllServiceRoles(n, 12345).size();
        setting("is.common.development.mode", "true");
        try {
            List<String> all = new ArrayList<>();
            svc().getAllServiceRoles(n, 12345).forEach(r -> all.add(r.getRoleName()));
            assertEquals(off + 2, all.size());
            // The app roles of the current service come after the org type's roles, in creation
            // order.
            assertEquals(List.of("Admin", "Viewer"), all.subList(off, off + 2));
        } finally {
            // Removing the setting in finally keeps the mode off for other tests even when an
            // assertion fails.
            setting("is.common.development.mode", null);
        }
    }

    @Test
    void s4ServicePublicKeys() throws Exception {
        String a = service().getServiceName(), b = service().getServiceName();
        // A second "isc" key for the same service replaces the first, so KEY-A2 is what is read
        // back.
        assertTrue(svc().updateKeyStore(a, "isc", "KEY-A1") && svc().updateKeyStore(a, "isc", "KEY-A2") && svc().updateKeyStore(a, "sign", "KEY-S")
                && svc().updateKeyStore(b, "isc", "KEY-B"));
        assertEquals("KEY-A2", svc().getServicePublicKey(a, "isc"));
        assertEquals("KEY-S", svc().getServicePublicKey(a, "sign"));
        assertEquals("KEY-B", AppResource.getAppKeyStoreURI(b, "isc").GET().getPublicKey());
        // An unknown type, an unknown service and a null type all give null.
        assertTrue(svc().getServicePublicKey(a, "none") == null && svc().getServicePublicKey("NoSuchService", "isc") == null && svc().getServicePublicKey(a, null) == null);
        assertNull(svc().getService(a).getPublicKey(), "the cache changes only on reinit or updatePublicKey");
        // updatePublicKey writes straight into the cached service, so b sees the pushed key
        // without a reload.
        ServiceAPIRestProtoImpl.updatePublicKey(b, "PUSHED");
        assertEquals("PUSHED", svc().getService(b).getPublicKey());
        // After the reload each service's public key is its stored "isc" key, not the "sign" key,
        // and the value pushed for b is replaced.
        ServiceAPIRestProtoImpl.reinitServiceCache();
        assertEquals("KEY-A2", svc().getService(a).getPublicKey());
        assertEquals("KEY-B", svc().getService(b).getPublicKey());
    }

    @Test
    void s5SystemConfigurationForAgents() throws Exception {
        String a = service().getServiceName();
        setting("ticket.expiry.days", "9");
        // getSystemConfiguration(service) returns the system settings, including the new one, as a
        // data map with string values.
        Map<?, ?> plain = svc().getSystemConfiguration(a).getData();
        assertEquals("9", plain.get("ticket.expiry.days"));
        assertEquals("false", plain.get("accounts.readonly.mode"));
        assertTrue(plain.containsKey("agentcache.exclude.methods"));
        // Without dynamic.internal.server.url the map holds no per-service entries.
        assertFalse(plain.containsKey("use.iam.login"), "service entries only with dynamic.internal.server.url");
        setting("dynamic.internal.server.url", "true");
        try {
            Map<?, ?> data = svc().getSystemConfiguration(a).getData();
            assertEquals("true", data.get("use.iam.login"));
            // With dynamic.internal.server.url on, the service's own configurations, including the
            // internal server URL given at creation, are added to the map.
            assertEquals("http://accounts-int.example.com", data.get("iam.internal.server"));
            // The app.readonly.mode system property switches the URL to the read-only value and
            // sets accounts.readonly.mode to "true".
            System.setProperty("app.readonly.mode", "true");
            try {
                data = svc().getSystemConfiguration(a).getData();
                assertEquals("http://accounts-ro-int.example.com", data.get("iam.internal.server"));
                assertEquals("true", data.get("accounts.readonly.mode"));
            } finally {
                System.clearProperty("app.readonly.mode");
            }
            // The AaaServer app gets no per-service entries even with the setting on.
            assertFalse(svc().getSystemConfiguration("AaaServer").getData().containsKey("use.iam.login"));
        } finally {
            setting("dynamic.internal.server.url", null);
        }
        // The no-argument form returns all settings, including main.domain, which is "localhost"
        // here.
        Map<?, ?> all = svc().getSystemConfiguration().getData();
        assertEquals("9", all.get("ticket.expiry.days"));
        assertEquals("localhost", all.get("main.domain"));
        // The two-string form returns the stored value when there is one and the given default
        // otherwise.
        assertEquals("9", svc().getSystemConfiguration("ticket.expiry.days", "1"));
        assertEquals("dflt", svc().getSystemConfiguration("no.such.key", "dflt"));
        setting("ticket.expiry.days", null);
        // The build label is stored as a configuration of the service itself, not as a system
        // setting.
        assertTrue(svc().updateAccountsBuildLabelofService(a, "agent.build.label", "B1"));
        assertEquals("B1", conf(a, "agent.build.label"));
        // The deployment comes from the iam.deployment system property, or "local" when it is not
        // set.
        assertEquals(System.getProperty("iam.deployment", "local"), svc().getAccountsDeployment());
    }

    @Test
    void s6AgentCachePolicy() throws Exception {
        String a = service().getServiceName(), b = service().getServiceName();
        setting("agentcache.exclude.methods", "getUser|addUser|getGroup");
        setting("agentcache.exclude.methods.L1", "getOrg");
        setting("agentcache.allow.methods.L2", "get.*");
        try {
            // A label's own exclude list is appended with "|": the base list plus L1's getOrg.
            assertEquals("getUser|addUser|getGroup|getOrg", svc().getAgentCacheExcludeMethods(a, "L1"));
            // L2's allow list is a pattern that removes every matching method, so only addUser,
            // which does not match get.*, remains.
            assertEquals("addUser", svc().getAgentCacheExcludeMethods(a, "L2"));
            assertEquals("getUser|addUser|getGroup", svc().getAgentCacheExcludeMethods(a, "DUMMY"));
            // A label with no lists of its own, like DUMMY or L3, gives the base list unchanged.
            assertEquals("getUser|addUser|getGroup", svc().getAgentCacheExcludeMethods(a, "L3"), "a label without a list adds nothing");
        } finally {
            setting("agentcache.exclude.methods", null);
        }
        setting("redis.exclude.resources.comma", "USER,GROUP");
        setting("iam3.agentcache.exclude.resources.L1", "ORG");
        setting("iam3.agentcache.allow.resources.L1", "GROUP");
        setting("redis.exclude.resourcespace", "Space1");
        setting("iam3.agentcache.exclude.resourcespace.L1", "Space2");
        try {
            // Resources use commas: base USER,GROUP, plus L1's excluded ORG, minus L1's allowed
            // GROUP, gives USER,ORG.
            assertEquals("USER,ORG", svc().getIAM3AgentCacheExcludeResources(a, "L1"));
            // A null label gives only the base list.
            assertEquals("USER,GROUP", svc().getIAM3AgentCacheExcludeResources(a, null));
            assertEquals("Space1,Space2", svc().getIAM3AgentCacheExcludeResourceSpaces(a, "L1"));
        } finally {
            setting("redis.exclude.resources.comma", null);
            setting("redis.exclude.resourcespace", null);
        }
        assertFalse(svc().isAgentCacheEnabled(a));
        // The per-app flag is given as "TRUE" and is accepted despite the upper case.
        put(a, "agentcache.enabled", "TRUE");
        setting("agentcache.enabled", "true");
        // All three must be on: the per-app flag, the global setting and the cache.enabled system
        // property.
        System.setProperty("cache.enabled", "true");
        try {
            assertTrue(svc().isAgentCacheEnabledForService(a));
            // A service without its own flag falls back to agentcache.defaultstatus, which is
            // false until it is set below.
            assertFalse(svc().isAgentCacheEnabledForService(b), "no flag: agentcache.defaultstatus (false)");
            setting("agentcache.defaultstatus", "true");
            assertTrue(svc().isAgentCacheEnabledForService(b));
            assertFalse(svc().isAgentCacheEnabledForService(null));
            assertFalse(svc().isIAM3AgentCacheEnabled(a), "the cluster cache is off");
            // Removing cache.enabled turns caching off even for a service whose flags are still
            // set.
            System.clearProperty("cache.enabled");
            assertFalse(svc().isAgentCacheEnabledForService(a));
        } finally {
            System.clearProperty("cache.enabled");
            setting("agentcache.enabled", null);
            setting("agentcache.defaultstatus", null);
        }
        String cluster = uniq("pool");
        // The "_ro" cluster is created too, so the suffix rule below has a cluster to resolve to.
        AppResource.getCacheClusterURI(cluster + "_ro").POST(AppResourceProto.CacheCluster.newBuilder().setClusterName(cluster + "_ro").build());
        AppResource.getCacheClusterURI(cluster).POST(AppResourceProto.CacheCluster.newBuilder().setClusterName(cluster).build());
        assertEquals(cluster, svc().getCacheCluster(cluster, a).getClusterName());
        // Once ro_mode_pool_suffix_<cluster> is set, getCacheCluster returns the cluster whose
        // name has that suffix added.
        setting("ro_mode_pool_suffix_" + cluster, "_ro");
        assertEquals(cluster + "_ro", svc().getCacheCluster(cluster, a).getClusterName());
        setting("ro_mode_pool_suffix_" + cluster, null);
        // An unknown cluster name gives null.
        assertNull(svc().getCacheCluster(uniq("none"), a));
    }

    @Test
    void s7TrustedAdminIP() throws Exception {
        // The second octet comes from the clock, so the address range differs between runs.
        int net = 1 + (int) (System.nanoTime() % 200);
        // The list is comma-separated with spaces allowed and mixes a single address with an
        // inclusive range.
        setting("admin.ip.list", "10." + net + ".0.7, 10." + net + ".1.10-10." + net + ".1.20");
        try {
            // Range ends are inclusive: .1.10 and .1.20 pass, while .1.9 and .1.21 just outside
            // fail, as does .0.8 next to the single address.
            for (String host : List.of("0.7", "1.10", "1.15", "1.20")) {
                assertTrue(svc().isTrustedIP("10." + net + "." + host), host);
            }
            for (String host : List.of("0.8", "1.9", "1.21")) {
                assertFalse(svc().isTrustedIP("10." + net + "." + host), host);
            }
            // Null and a string that is not an address are not trusted, rather than causing an
            // error.
            assertFalse(svc().isTrustedIP(null));
            assertFalse(svc().isTrustedIP("not-an-ip"));
        } finally {
            setting("admin.ip.list", null);
        }
        // With the setting removed, even the address that was listed is no longer trusted.
        assertFalse(svc().isTrustedIP("10." + net + ".0.7"));
    }

    @Test
    void s9GeoLists() {
        List<VO> zones = geo("en", IAMGeoDetails.GEOType.ALL_TIMEZONES), compressed = geo("en", IAMGeoDetails.GEOType.COMPRESSED_TIMEZONES);
        // The compressed time zone list is shorter than the full one but still has more than 20
        // entries.
        assertTrue(zones.size() > compressed.size() && compressed.size() > 20);
        assertTrue(zones.stream().anyMatch(v -> "Europe/Paris".equals(v.getData().get("ID"))));
        // Country names follow the requested language, so the same code DE is named Allemagne for
        // "fr" and Germany for "en".
        assertTrue(geo("fr", IAMGeoDetails.GEOType.COUNTRIES).stream().anyMatch(v -> v.getData().equals(Map.of("CODE", "DE", "NAME", "Allemagne"))));
        assertTrue(geo("en", IAMGeoDetails.GEOType.COUNTRIES).stream().anyMatch(v -> v.getData().equals(Map.of("CODE", "DE", "NAME", "Germany"))));
        // Languages are named in their own language, so "de" is Deutsch even in the English list.
        assertTrue(geo("en", IAMGeoDetails.GEOType.LANGUAGES).stream().anyMatch(v -> v.getData().equals(Map.of("CODE", "de", "NAME", "Deutsch"))));
    }

    static List<VO> geo(String lang, IAMGeoDetails.GEOType type) {
        // Calls the underscored method directly so the tests get the VO list itself.
        return svc()._getGeoCodeDetailsData(lang, type);
    }

    @Test
    void s8PartnerAccountLookup() throws Exception {
        // Two users act as partners; their zuids go in the partner records.
        long p1 = user(), p2 = user();
        String d1 = uniq("partner") + ".example.com", d2 = uniq("partner") + ".example.com";
        // Status 1 marks this partner active; the second partner, with status 0, is inactive.
        SystemResource.getPartnerURI(d1).POST(SystemResourceProto.Partner.newBuilder().setPartnerDomain(d1).setPartnerZuid(String.valueOf(p1)).setPartnerStatus(1).build());
        SystemResource.getPartnerURI(d2).POST(SystemResourceProto.Partner.newBuilder().setPartnerDomain(d2).setPartnerZuid(String.valueOf(p2)).setPartnerStatus(0).build());
        // The expected partner id is the zaid of the partner's user, not the zuid stored in the
        // record.
        long zaid1 = Long.parseLong(Util.USERAPI.getUser(p1).getZaid());
        assertEquals(zaid1, svc().getPartnerAccount(d1).getPartnerID());
        // Lookup works by domain in any case and also by the partner's zuid given as a string.
        assertEquals(zaid1, svc().getPartnerAccount(d1.toUpperCase()).getPartnerID());
        assertEquals(zaid1, svc().getPartnerAccount(String.valueOf(p1)).getPartnerID());
        assertNull(svc().getPartnerAccount(d2), "an inactive partner");
        assertNull(svc().getPartnerAccount("none." + d1));
        // With cache.enabled the lookup also stores its result in the ephemeral Redis pool, under
        // the ORG prefix plus the partner account key.
        System.setProperty("cache.enabled", "true");
        try {
            assertEquals(zaid1, svc().getPartnerAccount(d1).getPartnerID());
            String key = MemCacheConstants.ORG + ":" + MemCacheConstants.getPartnerAccountKey(d1);
            // The key is hashed to the node that holds it, so the test reads from that node
            // directly.
            assertNotNull(((RedisNode) JedisPoolUtil.getCorrectNode(JedisPoolUtil.Pools.EPHEMERAL_POOL, key)).get(key));
        } finally {
            System.clearProperty("cache.enabled");
        }
    }

    // ---- A: users, tickets, requests

    /** a new confirmed personal user with the password PWD */
    static long user() throws IAMException {
        String email = uniq("u") + "@mail.example.net";
        // addUser returns a colon-separated string whose second field is the new zuid.
        long zuid = Long.parseLong(Util.USERAPI.addUser(email, null, PWD, "Auth User", null, null, null, null, null, null, null).split(":")[1]);
        // Status 1 confirms the email; a1SignInRules shows that signing in as an unconfirmed user
        // throws U121 instead.
        assertTrue(Util.USERAPI.changeEmailStatusInternal(email, 1));
        return zuid;
    }

    static ServiceAPIRestProtoImpl svc() {
        // The casts expose methods, such as the underscored ones, that the tests call directly.
        return (ServiceAPIRestProtoImpl) Util.SERVICEAPI;
    }

    static AuthAPIRestProtoImpl auth() {
        return (AuthAPIRestProtoImpl) Util.AUTHAPI;
    }

    static String ip() {
        // Always a 10.x.x.9 address, which a5 counts as private; the octets vary with seq and the
        // clock.
        return "10." + (1 + seq % 250) + "." + (System.nanoTime() % 250) + ".9";
    }

    /** a request to the domain from the address */
    static HttpServletRequest request(String domain, String ip) {
        // A dynamic proxy stands in for a servlet request: it answers the server name, remote
        // address, a User-Agent of "JUnit" and identity-based hashCode and equals, and returns
        // null for everything else.
        return (HttpServletRequest) Proxy.newProxyInstance(ServiceAuthJobsTest.class.getClassLoader(), new Class<?>[] { HttpServletRequest.class }, (o, m, a) -> switch (m.getName()) {
            case "getServerName" -> domain;
            case "getRemoteAddr" -> ip;
            // Only User-Agent has a value; every other header reads as absent.
            case "getHeader" -> "User-Agent".equalsIgnoreCase((String) a[0]) ? "JUnit" : null;
            case "hashCode" -> System.identityHashCode(o);
            case "equals" -> o == a[0];
            // Any method whose return type is a primitive, other than hashCode and equals, cannot
            // be answered with null by a proxy and would throw instead.
            default -> null;
        });
    }

    /** a new token-pair session of the user signed in at the domain: its cookie value */
    static String session(long zuid, String domain) throws IAMException {
        // Each proxy request is built with its own ip() call; the auth token of the returned pair
        // is the cookie value that the other helpers take.
        return Authenticator.generateAccountsTokenPair(request(domain, ip()), user(zuid).getZaid(), String.valueOf(zuid), null,
                new AuthenticationParams(request(domain, ip())), -1).getAuthtoken();
    }

    static String adt(String cookie) {
        // Parses the cookie as a token-pair auth header and takes the ADT digest from it; a3
        // encrypts this digest to build an old-model ticket.
        return com.zoho.accounts.internal.util.Util.getDigestADTFromTokenPair(TokenPairManager.TokenPairAuthHeader.getInstance(cookie, null, false));
    }

    /** a new auth token (T temporary, A API) for the domain in the user's session of the cookie */
    static String token(long zuid, String cookie, char type, String domain) throws IAMException {
        // 'T' selects a temporary token; any other letter selects an API token.
        return Authenticator.checkAndGenerateTokenPairAuthToken(user(zuid).getZaid(), String.valueOf(zuid), adt(cookie),
                type == 'T' ? AccountsInternalConst.TokenPairAuthoTokenType.TEMPORARY : AccountsInternalConst.TokenPairAuthoTokenType.API, domain);
    }

    static List<Map> audits(long zuid, String operation, int atLeast) throws Exception {
        // Polls up to 100 times at 50 ms, about five seconds, until at least atLeast entries exist
        // among the first 50 of the history.
        for (int i = 0; i < 100; i++) {
            List<Map> l = ProtoUtil.getLoginHistory(zuid, operation, 0, 50);
            if (l.size() >= atLeast) {
                return l;
            }
            Thread.sleep(50);
        }
        // After the last try the list is returned even if it is short, so the caller's assertion
        // reports the shortfall.
        return ProtoUtil.getLoginHistory(zuid, operation, 0, 50);
    }

    // ---- A1

    @Test
    void a1CheckPasswords() throws Exception {
        long u1 = user(), u2 = user();
        String e1 = email(u1), e2 = email(u2);
        // signIn checks the password against the AaaServer app; authenticate also takes a zuid
        // with or without a service name.
        assertTrue(signIn(e1, PWD));
        assertTrue(auth().authenticate(u2, PWD));
        assertTrue(auth().authenticate(u2, PWD, "AaaServer"));
        assertFalse(signIn(e1, PWD + "x"));
        // A blank password fails rather than throwing.
        assertFalse(signIn(e1, " "));
        assertFalse(signIn("nobody." + e1, PWD));
        assertTrue(auth().verifyPassword(e2, PWD));
        assertFalse(auth().verifyPassword(e2, "wrong"));
        // The internal form needs the zaid together with a zuid; a zuid from another account, or a
        // lower-cased password, fails.
        assertTrue(auth().verifyPasswordInternal(user(u1).getZaid(), u1, PWD));
        assertFalse(auth().verifyPasswordInternal(user(u1).getZaid(), u1, null));
        assertFalse(auth().verifyPasswordInternal(user(u1).getZaid(), u2, PWD.toLowerCase()));
        IAMUtil.setCurrentUser(user(u1));
        assertTrue(auth().verifyCurrentUserPassword(PWD, "AaaServer"));
        assertFalse(auth().verifyPassword(e2, PWD + "2"));
        // Makes a second user, with a different password, the current user.
        IAMUtil.setCurrentUser(user(Long.parseLong(Util.USERAPI.addUser(mail(), null, "Oth3r#Secret5", "Auth User", null, null, null, null, null, null, null).split(":")[1])));
        // authenticate checks the named user's password, not the current user's.
        assertFalse(auth().authenticate(u2, "Oth3r#Secret5"), "with another user current, the given user's password is checked");
        assertTrue(auth().authenticate(u2, PWD));
        IAMUtil.setCurrentUser(null);
        // With no current user, verifyCurrentUserPassword returns false.
        assertFalse(auth().verifyCurrentUserPassword(PWD, "AaaServer"));

        // The plain app password is returned only here; what is stored differs from it, as the
        // next assertion checks.
        String app = CSPersistenceAPIImpl.generateAppPassword(user(u2), "mailclient", ip());
        assertFalse(appPassword(u2).startsWith(app), "app passwords are stored hashed");
        assertTrue(auth().verifyAppPasswordInternal(user(u2).getZaid(), u2, app));
        // Spaces in the entered app password are ignored, so a split form with a leading space
        // still verifies.
        assertTrue(auth().verifyAppPasswordInternal(user(u2).getZaid(), u2, " " + app.substring(0, 4) + " " + app.substring(4)));
        assertFalse(auth().verifyAppPasswordInternal(user(u1).getZaid(), u1, app));
        assertTrue(signIn(e2, app), "an app password signs in a mail client");
        assertFalse(auth().verifyPassword(e2, app + "x"));

        Service svc = service();
        // validatePassword returns a ticket for the user whose TICKET entry is the SHA-512 hex of
        // the email and password taken together.
        Ticket t = auth().validatePassword(e1, PWD, svc.getServiceName(), ip(), "JUnit");
        assertEquals(u1, t.getZUID());
        assertEquals(CodecUtil.sha512Hex(new String[] { e1, PWD }), t.getData().get("TICKET"));
        // Failures are IAMExceptions whose message names the cause: a wrong password gives
        // INVALID_TICKET and an unknown service gives SERVICE_NOT_CONFIGURED.
        assertEquals("INVALID_TICKET", assertThrows(IAMException.class, () -> auth().validatePassword(e1, "bad", svc.getServiceName(), ip(), "JUnit")).getMessage());
        assertEquals("SERVICE_NOT_CONFIGURED", assertThrows(IAMException.class, () -> auth().validatePassword(e1, PWD, "NoSuchService", ip(), "JUnit")).getMessage());
        // Operation "F" records the failed sign-in and "V" the successful one.
        assertFalse(audits(u1, "F", 1).isEmpty(), "a wrong password is audited as a failed sign-in");
        assertFalse(audits(u1, "V", 1).isEmpty(), "a right password is audited as a sign-in");
        // Signing in with the password and creating the app password each send the user a mail,
        // found in the outbox by recipient.
        assertTrue(mails(e1).stream().anyMatch(m -> m.contains("mail client") && m.contains("your password")), "the sign-in alert");
        assertTrue(mails(e2).stream().anyMatch(m -> m.contains("application-specific password")));
    }

    static boolean signIn(String email, String password) throws IAMException {
        return auth().authenticate(email, password, "AaaServer", ip(), "JUnit");
    }

    static List<String> mails(String to) throws Exception {
        List<String> found = new ArrayList<>();
        // Every file in the directory named by the mail.outbox.dir system property is read as one
        // mail.
        try (Stream<Path> files = Files.list(Paths.get(System.getProperty("mail.outbox.dir")))) {
            for (Path f : (Iterable<Path>) files::iterator) {
                String text = Files.readString(f);
                // The newline on each side makes the match a whole header line, so an address that
                // merely contains the target, or a longer one starting with it, is not counted.
                if (text.contains("\nTo: " + to + "\n")) {
                    found.add(text);
                }
            }
        }
        return found;
    }

    static String appPassword(long zuid) throws Exception {
        // Reads the app password as it is stored, which a1 compares with the plain value.
        return Accounts.getAppPasswordURI(user(zuid).getZaid(), zuid).GET().getPassword();
    }

    @Test
    void a1SignInRules() throws Exception {
        // The second user is added without an email confirmation.
        long inactive = user(), unconfirmed = Long.parseLong(Util.USERAPI.addUser(uniq("n") + "@mail.example.net", null, PWD, "New", null, null, null, null, null, null, null).split(":")[1]);
        String ei = email(inactive);
        // Status 0 makes signing in return false, while the unconfirmed user below makes it throw.
        Accounts.getUserURI(user(inactive).getZaid(), inactive).PUT(AccountsProto.Account.User.newBuilder().setUserStatus(0).build());
        assertFalse(signIn(ei, PWD));
        IAMException ex = assertThrows(IAMException.class, () -> signIn(email(unconfirmed), PWD));
        assertEquals(IAMException.IAMErrorCode.U121, ex.getErrorCodeObj());
        Service svc = service();
        long off = user();
        // Status 0 creates the user's account in the service as disabled.
        assertTrue(Util.USERAPI.createAccount(off, svc.getServiceId(), 0));
        assertFalse(auth().authenticate(email(off), PWD, svc.getServiceName(), ip(), "JUnit"), "the account in the service is disabled");
        // A disabled service account blocks sign-in to that service only; signing in to AaaServer
        // still works.
        assertTrue(signIn(email(off), PWD));
    }

    // ---- A6

    @Test
    void a6Captcha() throws Exception {
        String d1 = auth().generateCAPTCHA(), d2 = auth().generateCAPTCHA();
        assertNotEquals(d1, d2);
        String c1 = auth().getCaptcha(d1), c2 = auth().getCaptcha(d2);
        // Captcha text is five characters and is stored under the "system" scope with the digest
        // as its key.
        assertEquals(5, c1.length());
        assertEquals(c1, Accounts.getCaptchaURI("system", d1).GET().getCaptchaText());
        // An empty answer returns false and leaves the captcha in place.
        assertFalse(auth().verifyCAPTCHA(d2, ""), "an empty answer keeps the captcha");
        // Builds an answer that is sure to be wrong: all-lower-case text is upper-cased with "#"
        // added, so it differs in length, and other text is lower-cased, so it differs in case.
        assertFalse(auth().verifyCAPTCHA(d2, c2.toLowerCase().equals(c2) ? c2.toUpperCase() + "#" : c2.toLowerCase()));
        // A non-empty answer, even a wrong one, deletes the captcha, so the right answer fails
        // afterwards.
        assertNull(Accounts.getCaptchaURI("system", d2).GET(), "any answer uses the captcha up");
        assertFalse(auth().verifyCAPTCHA(d2, c2), "a used captcha verifies no more");
        // With a user signed in, verifying still works and still deletes the captcha.
        IAMUtil.setCurrentUser(user(user()));
        assertTrue(auth().verifyCAPTCHA(d1, c1));
        assertNull(Accounts.getCaptchaURI("system", d1).GET(), "used up whoever is signed in");
        IAMUtil.setCurrentUser(null);
        String d3 = auth().generateCAPTCHA();
        assertTrue(auth().deleteCAPTCHA(d3));
        // Deleting a second time returns false because the captcha is already gone.
        assertFalse(auth().deleteCAPTCHA(d3));
        String d4 = auth().generateCAPTCHA();
        // An expiry of -1 makes a stored captcha expired; reading it returns null and removes it.
        setting("captcha.digest.expiry.time", "-1");
        try {
            assertNull(auth().getCaptcha(d4), "an expired captcha is gone");
            assertNull(Accounts.getCaptchaURI("system", d4).GET());
        } finally {
            setting("captcha.digest.expiry.time", null);
        }
    }

    // ---- A2 .. A5

    /** a new service with accounts of the users in it (enabled) */
    static Service serviceWith(long... zuids) throws IAMException {
        Service svc = service();
        for (long zuid : zuids) {
            // Status 1 creates each account enabled, so tickets validate for the new service.
            assertTrue(Util.USERAPI.createAccount(zuid, svc.getServiceId(), 1));
        }
        return svc;
    }

    static void scope(String app, String scope, int internal) throws Exception {
        // Internal is 1 for scopes used by internal tickets and 0 for the external scope in a5.
        AppResource.getScopeURI(app).POST(AppResourceProto.App.Scope.newBuilder().setScope(scope).setInternal(internal).build());
    }

    static String cause(Executable call) {
        IAMException ex = assertThrows(IAMException.class, call);
        // Validation failures all use error code Z101; the description names the cause, which the
        // tests compare.
        assertEquals(IAMException.IAMErrorCode.Z101, ex.getErrorCodeObj());
        return ex.getErrorDescription();
    }

    @Test
    void a2ValidateTickets() throws Exception {
        long u1 = user(), u2 = user(), u3 = user();
        Service svc = serviceWith(u1, u2);
        String n = svc.getServiceName(), c1 = session(u1, DOM), c2 = session(u2, DOM), ip = ip();
        // The three-argument and four-argument validate calls both return a Ticket for the
        // session's user.
        Ticket t1 = auth().validate(c1, n, ip), t2 = auth().validate(c2, n, ip, "JUnit");
        assertEquals(List.of(u1, u2), List.of(t1.getZUID(), t2.getZUID()));
        assertEquals(Boolean.TRUE, t1.getData().get("VALIDATED_WITH_TOKEN_PAIR"));
        assertEquals(c1, t1.getTicket());
        assertNotNull(t1.getData().get("API_SERVICE_TICKET"));
        // A token-pair ticket reports an idle session timeout of -1, and ROLES is empty for a user
        // with no org role.
        assertEquals(-1, t1.getIdleSessionTimeOut());
        assertEquals("", t1.getData().get("ROLES"));
        assertFalse(audits(u1, "V", 1).isEmpty(), "the validation is audited");
        assertTrue(auth().isValidTicket(c1) && auth().isValidTicket(u2, c2) && auth().isValidTicket(u2, c2, n));
        assertFalse(auth().isValidTicket(u1, c2), "another user's ticket");
        assertFalse(auth().isValidTicket(-1, c2));
        assertEquals(u1, auth().getZUID(c1));
        // A malformed cookie gives zuid -1 and is not valid, and neither is an empty string.
        assertEquals(-1, auth().getZUID("x#y"));
        assertFalse(auth().isValidTicket("x#y") || auth().isValidTicket(""));

        // An API token of the session validates to the same user and becomes the ticket's
        // API_SERVICE_TICKET.
        String api = token(u1, c1, 'A', DOM);
        Ticket ta = auth().validate(api, n, ip);
        assertEquals(u1, ta.getZUID());
        assertEquals(api, ta.getData().get("API_SERVICE_TICKET"));
        Org o = org();
        // An org admin's ticket carries the role OrgAdmin; a plain member's has none.
        assertEquals("OrgAdmin", auth().validate(session(o.admin(), DOM), n, ip).getData().get("ROLES"));
        assertEquals("", auth().validate(session(member(o), DOM), n, ip).getData().get("ROLES"));

        // old-model tickets validate only for the services of iamticket.validate.allowed.services
        String plain = ProtoUtil.generateUserTicket(u2, ip, 3600);
        // isValidTicket accepts the old-model ticket, but validate refuses it for a service not in
        // the list.
        assertTrue(auth().isValidTicket(plain));
        assertEquals("INVALID_TICKET", cause(() -> auth().validate(plain, n, ip)));
        // The list is comma-separated and matched without regard to case, since it names the
        // service upper-cased.
        setting("iamticket.validate.allowed.services", "other," + n.toUpperCase());
        try {
            Ticket t = auth().validate(plain, n, ip);
            assertEquals(u2, t.getZUID());
            assertNull(t.getData().get("VALIDATED_WITH_TOKEN_PAIR"));
        } finally {
            setting("iamticket.validate.allowed.services", null);
        }

        assertEquals("SERVICE_NOT_CONFIGURED", cause(() -> auth().validate(c1, "NoSuchService", ip)));
        assertEquals("INVALID_TICKET", cause(() -> auth().validate(" ", n, ip)));
        // One extra character makes the cookie invalid.
        assertEquals("INVALID_TICKET", cause(() -> auth().validate(c1 + "0", n, ip)));
        String c3 = session(u3, DOM);
        // A user with no account in the service still validates, and this first use creates the
        // account.
        assertEquals(u3, auth().validate(c3, n, ip).getZUID(), "no account in the service yet");
        AccountsProto.Account.User.UserServiceDetails made = null;
        // Polls for the account, since it may exist only some time after validate returns; the
        // sleep sits in the update clause so each retry waits 50 ms.
        for (int i = 0; i < 100 && made == null; i++, Thread.sleep(50)) {
            made = RestProtoUtil.getAccounts(null, u3, svc.getServiceId());
        }
        assertEquals(1, made.getIsActive(), "the first use makes the account");
        long u4 = user();
        // Status 0 creates a disabled account, which gives ACCOUNT_NOT_ACTIVE instead of
        // INVALID_TICKET.
        assertTrue(Util.USERAPI.createAccount(u4, svc.getServiceId(), 0));
        String c4 = session(u4, DOM);
        assertEquals("ACCOUNT_NOT_ACTIVE", cause(() -> auth().validate(c4, n, ip)));
        // The long overload names a client user zaid; one from another user's account makes the
        // ticket invalid.
        assertEquals("INVALID_TICKET", cause(() -> auth().validate(c1, n, DOM, ip, "JUnit", true, user(u2).getZaid())), "a client user of another account");
        // Deactivating the user also fails validation with ACCOUNT_NOT_ACTIVE and makes
        // isValidTicket false.
        Accounts.getUserURI(user(u2).getZaid(), u2).PUT(AccountsProto.Account.User.newBuilder().setUserStatus(0).build());
        assertEquals("ACCOUNT_NOT_ACTIVE", cause(() -> auth().validate(c2, n, ip)));
        assertFalse(auth().isValidTicket(c2));
    }

    @Test
    void a3SignOut() throws Exception {
        long u1 = user(), u2 = user();
        String c1 = session(u1, DOM), c1b = session(u1, DOM), c2 = session(u2, DOM);
        String plain = ProtoUtil.generateUserTicket(u2, ip(), 3600);
        // Deleting a cookie ends only that session; the user's other session and other users'
        // sessions stay valid.
        auth().deleteTicket(c1);
        assertFalse(auth().isValidTicket(c1));
        assertTrue(auth().isValidTicket(c1b), "the user's other session stays");
        assertTrue(auth().isValidTicket(c2));
        String c1c = session(u1, DOM);
        String adt = adt(c1c);
        IAMUtil.setCurrentUser(user(u1));
        // The old-model form of a ticket is the encrypted ADT; deleting it with its owner as
        // current user ends the session it belongs to.
        auth().deleteTicket(CryptoUtil.encrypt("iamsecret", adt));
        IAMUtil.setCurrentUser(null);
        assertFalse(auth().isValidTicket(c1c), "an old-model ticket (the encrypted ADT) of the current user");
        assertTrue(auth().isValidTicket(c1b));
        // A plain ticket is deleted only when its owner is the current user, so the first call
        // leaves it valid.
        auth().deleteTicket(plain);
        assertTrue(auth().isValidTicket(plain), "a plain ticket is deleted for the current user only");
        IAMUtil.setCurrentUser(user(u2));
        auth().deleteTicket(plain);
        IAMUtil.setCurrentUser(null);
        assertFalse(auth().isValidTicket(plain));
        // Null and blank tickets are ignored without an error.
        auth().deleteTicket(null);
        auth().deleteTicket(" ");
        assertTrue(auth().isValidTicket(c2));
        auth().deleteTicket(c2);
        assertFalse(auth().isValidTicket(c2));
    }

    @Test
    void a4TempTokensAndClientTokens() throws Exception {
        long u1 = user(), u2 = user();
        Service svc = serviceWith(u1, u2);
        String n = svc.getServiceName(), domain = n.toLowerCase() + ".example.com";
        // Sessions are signed in at accounts.example.com, while the temp tokens are issued for the
        // service's own domain.
        String c1 = session(u1, "accounts.example.com"), c2 = session(u2, "accounts.example.com");
        String t1 = token(u1, c1, 'T', domain);
        String exchanged = auth().validateTokenPairTempTicket(t1, domain);
        // The exchange returns "zaid:zuid:...#false"; everything before the last "#" is a new
        // cookie for the domain.
        assertTrue(exchanged.startsWith(user(u1).getZaid() + ":" + u1 + ":") && exchanged.endsWith("#false"), exchanged);
        String cookie = exchanged.substring(0, exchanged.lastIndexOf('#'));
        assertEquals(u1, auth().validate(cookie, n, ip()).getZUID(), "the new cookie is a session of the domain");
        // A temp token works once, and only for the domain it was issued for.
        assertNull(auth().validateTokenPairTempTicket(t1, domain), "a temp token is used once");
        String t2 = token(u2, c2, 'T', domain);
        assertNull(auth().validateTokenPairTempTicket(t2, "other.example.com"), "a temp token of another domain");
        String t3 = token(u1, c1, 'T', domain);
        // When a valid cookie of the same user is passed in, it is returned unchanged instead of a
        // new one.
        assertEquals(cookie, auth().validateTokenPairTempTicket(t3, domain, cookie, n, ip()), "a valid cookie of the same user is kept");
        String db = auth().getTokenPairDBValue(cookie);
        // The stored value is hex, then "#", then 128 hex digits.
        assertTrue(db.matches("[0-9a-f]+#[0-9a-f]{128}"), db);
        // The part after "#" must not appear in the cookie, so the cookie cannot be rebuilt from
        // the stored value.
        assertEquals(-1, cookie.indexOf(db.substring(db.indexOf('#') + 1)), "only the digest of the BDT is kept");

        // client tokens: an API token of the session for a client domain, traded for the session's API ticket
        String client = token(u1, c1, 'A', "client." + domain);
        assertNull(auth().getTokenPairAPIToken(client, n, domain), "no API ticket yet");
        // An API token issued for the API ticket domain is the session's API ticket that client
        // tokens are traded for.
        String api = token(u1, c1, 'A', IAMProxy.getAPITicketDomain());
        assertEquals(api, auth().getTokenPairAPIToken(client, n, domain));
        // A session cookie is not an API token pair and gives null.
        assertNull(auth().getTokenPairAPIToken(cookie, n, domain), "only API token pairs");
        // An unknown service throws with S101 instead of returning null.
        assertEquals(IAMException.IAMErrorCode.S101, assertThrows(IAMException.class, () -> auth().getTokenPairAPIToken(client, "NoSuchService", domain)).getErrorCodeObj());
        // A client token is refused until the user trusts a domain; trusting the service domain
        // also admits its client subdomain.
        assertNull(auth().validateClientTokenAndGetTicket(client, n, "client." + domain, ip(), null), "the domain is not trusted");
        Accounts.getTrustedDomainURI(user(u1).getZaid(), u1).POST(AccountsProto.Account.User.TrustedDomain.newBuilder().setTrustedDomain(domain).build());
        Ticket t = auth().validateClientTokenAndGetTicket(client, n, "client." + domain, ip(), null);
        assertEquals(u1, t.getZUID());
        assertEquals(api, t.getData().get("API_SERVICE_TICKET"));
        assertEquals(u1, auth().validateClientToken(client, n, "client." + domain, ip(), "JUnit", null).getZUID());
    }

    @Test
    void a5ISCTickets() throws Exception {
        long u1 = user(), u2 = user();
        Service svc = serviceWith(u1, u2);
        String n = svc.getServiceName(), ip = ip();
        scope(n, "read", 1);
        scope(n, "write", 1);
        String c1 = session(u1, DOM), c2 = session(u2, DOM);
        // Three overloads: one "app/scope" string; an array of scopes with a description; or the
        // service and scope given separately.
        String i1 = auth().generateISCTicket(c1, n + "/read", ip), i2 = auth().generateISCTicket(c2, new String[] { n + "/read", n + "/write" }, "two", ip);
        String i3 = auth().generateISCTicket(c2, n, "write", "one", ip);
        // Internal tickets are 32 characters and are stored per user and ticket.
        assertEquals(32, i1.length());
        assertNotNull(AgentResource.getISCTicketURI(user(u1).getZaid(), u1, i1).GET());
        Ticket t = auth().validateISC(i1, u1, n, n + "/read", true, ip, "JUnit");
        assertEquals(List.of(u1, i1), List.of(t.getZUID(), t.getTicket()));
        assertEquals(u2, auth().validateISC(i2, u2, n, n + "/write", ip).getZUID());
        assertEquals(u2, auth().validateISC(i3, u2, n, n + "/write", ip).getZUID());
        assertTrue(auth().isValidISCTicket(i2, u2, n + "/read"));
        assertFalse(auth().isValidISCTicket(i1, u1, n + "/write"), "a scope the ticket lacks");
        assertFalse(auth().isValidISCTicket(i1, u2, n + "/read"), "another user's internal ticket");
        // The boolean selects internal (true) or external tickets, so an internal ticket fails as
        // external.
        assertFalse(auth().isValidISCTicket(i1, u1, n + "/read", false), "an internal ticket is not an external one");
        assertEquals("INVALID_TICKET", cause(() -> auth().validateISC(i1, u1, n, n + "/write", true, ip, "JUnit")));
        assertEquals("SERVICE_NOT_CONFIGURED", cause(() -> auth().validateISC(i1, u1, "NoSuchService", n + "/read", true, ip, "JUnit")));
        assertEquals("INVALID_TICKET", cause(() -> auth().validateISC(null, u1, n, n + "/read", true, ip, "JUnit")));
        assertEquals(IAMException.IAMErrorCode.Z101, assertThrows(IAMException.class, () -> auth().generateISCTicket("x#y", n + "/read", ip)).getErrorCodeObj());
        // Asking for a scope the service does not have throws.
        assertThrows(IAMException.class, () -> auth().generateISCTicket(c1, n + "/none", ip));

        // Records usage with access time 12345; the loop polls until that time is stored before
        // the address is checked.
        auth().updateAuthISCTicketUsageTime(i2, n, n + "/read", true, ip, 12345L, "JUnit");
        AccountsInternalProto.ISCUserTicketUsage usage = null;
        for (int i = 0; i < 100 && (usage == null || usage.getTokenAccessedTime() != 12345L); i++) {
            Thread.sleep(50);
            usage = AccountsInternal.getISCUserTicketUsageURI(i2).GET();
        }
        assertEquals(ip, usage.getTokenAccessedIp());

        auth().deleteISCTicket(i1, u1, n + "/read");
        assertFalse(auth().isValidISCTicket(i1, u1, n + "/read"));
        assertTrue(auth().isValidISCTicket(i2, u2, n + "/read"));
        // Scope "ext" is created with internal 0 for the external tickets below.
        scope(n, "ext", 0);
        // The first octet is 20 or more, so this address is outside the 10.x range that ip()
        // returns.
        String pub = (20 + seq % 100) + "." + (seq % 250) + ".3.4";
        String e1 = ProtoUtil.generateISCTicket(null, u2, n + "/ext", false, ip), e2 = ProtoUtil.generateISCTicket(null, u2, n + "/ext", false, pub);
        // An external ticket carries its own user, so it validates with zuid -1.
        assertEquals(u2, auth().validateISC(e2, -1, n, n + "/ext", false, pub, "JUnit").getZUID(), "an external ticket names its user");
        // With false only external tickets go, and of those only the ones made from the
        // non-private address; internal tickets stay.
        assertTrue(auth().deleteAllISCTicket(u2, false));
        assertTrue(auth().isValidISCTicket(e1, -1, n + "/ext", false), "tickets made from private addresses are kept");
        assertFalse(auth().isValidISCTicket(e2, -1, n + "/ext", false));
        assertTrue(auth().isValidISCTicket(i2, u2, n + "/read"), "internal tickets stay");
        // With true the user's internal tickets are deleted as well.
        assertTrue(auth().deleteAllISCTicket(u2, true));
        assertFalse(auth().isValidISCTicket(i2, u2, n + "/read"));
        assertFalse(auth().isValidISCTicket(i3, u2, n + "/write"));
    }

    // ---- A8, and the org rules of A1

    @Test
    void a8OrgPolicyCheck() throws Exception {
        Org o = org();
        long member = member(o), personal = user();
        // The policy limits invite.user, so the admin passes and a member fails, by zuid or by
        // email.
        policy(o, "{\"policies\":{\"invite.user\":1}}");
        assertTrue(auth().isUserAllowed(o.admin(), "invite.user") && auth().isUserAllowed(email(o.admin()), "invite.user"), "the admin");
        assertFalse(auth().isUserAllowed(member, "invite.user") || auth().isUserAllowed(email(member), "invite.user"), "a member");
        // An operation with no policy entry is allowed for everyone.
        assertTrue(auth().isUserAllowed(member, "other.operation"), "an operation without a policy");
        assertTrue(auth().isUserAllowed(personal, "invite.user"), "a personal user has no org policy");
        // An email that matches no user is refused.
        assertFalse(auth().isUserAllowed("nobody@" + uniq("x") + ".example.com", "invite.user"));
    }

    @Test
    void a1OrgMailClientRules() throws Exception {
        Org o = org();
        long zuid = member(o);
        String member = email(zuid);
        // The app password is created before the policy, so one credential of each kind exists to
        // check.
        String app = CSPersistenceAPIImpl.generateAppPassword(user(zuid), "imap", ip());
        assertTrue(signIn(member, PWD));
        // Once this policy is set, the member's normal password no longer signs in to a mail
        // client, but the app password still does.
        policy(o, "{\"mail_client_app_password_only\":true}");
        assertFalse(signIn(member, PWD), "only app passwords for mail clients");
        assertTrue(signIn(member, app));
    }

    // ---- A7 .. A9

    static String reauthTemp(long zuid, long validity, String url) throws IAMException {
        // Makes a "reauthtemp" temp token for the given URL; a negative validity gives a token
        // that has already expired.
        return CSPersistenceAPIImpl.generateDomainSpecificTempToken(user(zuid).getZaid(), String.valueOf(zuid), null, true, validity, "reauthtemp", "JUnit", ip(), url);
    }

    @Test
    void a7ReAuthAndOneTimeTokens() throws Exception {
        long u1 = user(), u2 = user();
        String url = "https://app.example.com/settings";
        String temp = reauthTemp(u1, 300, url), other = reauthTemp(u2, 300, url);
        // Reauth temp tokens are checked against the current user, so another user's token gives
        // null.
        IAMUtil.setCurrentUser(user(u1));
        assertNull(auth().validateReAuthTempToken(other, url), "another user's token");
        assertNull(auth().validateReAuthTempToken(temp, "https://other.example.com/"), "a token of another domain");
        // A matching user and URL exchange the temp token, once, for a reauth token.
        String reauth = auth().validateReAuthTempToken(temp, url);
        assertNotNull(reauth);
        assertNull(auth().validateReAuthTempToken(temp, url), "the temp token is used once");
        AccountsProto.Account.User.AuthToken at = auth().validateReAuthToken(reauth);
        assertEquals(List.of("reauth", DOM), List.of(at.getTokenType(), at.getServiceDomain()));
        // Asserts that both the temp token and null give no reauth token: a non-null result for
        // temp makes the checked value temp itself, which fails.
        assertNull(auth().validateReAuthToken(temp) != null ? temp : auth().validateReAuthToken(null));
        String expired = reauthTemp(u1, -1, url);
        assertNull(auth().validateReAuthTempToken(expired, url));
        // Validating an expired temp token returns null and removes it from storage.
        assertNull(Accounts.getAuthTokenURI(user(u1).getZaid(), u1, expired).GET(), "an expired temp token is deleted too");
        IAMUtil.setCurrentUser(null);

        String ott = CSPersistenceAPIImpl.generateTempToken(user(u2).getZaid(), String.valueOf(u2), "d", true, 300, AccountsConstants.TokenType.tfaauth.dbValue(), "JUnit", ip());
        // validateOneTimeToken returns the zuid as a string when the type matches, and null for
        // another type or an unknown token.
        assertEquals(String.valueOf(u2), auth().validateOneTimeToken(ott, "tfaauth"));
        assertNull(auth().validateOneTimeToken(ott, "fs"), "a token of another type");
        assertNull(auth().validateOneTimeToken("nope", "tfaauth"));
    }

    @Test
    void a9ValidationAudit() throws Exception {
        long u1 = user();
        String n = service().getServiceName(), ticket = session(u1, DOM), ip = ip();
        // The same ticket, service and address are audited twice; only one login-history entry
        // should result.
        auth().auditUserTicketValidate(ticket, u1, "login", n, System.currentTimeMillis(), ip, "JUnit");
        auth().auditUserTicketValidate(ticket, u1, "login", n, System.currentTimeMillis(), ip, "JUnit");
        // Auth-token audits go to the API audit table instead of the login history, so they are
        // not counted below.
        auth().auditAuthTokenValidate("iscticket", u1, "login", n, System.currentTimeMillis(), ip, "JUnit", n + "/read", false);
        auth().auditAuthTokenValidate("iscticket", u1, "login", n, System.currentTimeMillis(), ip, "JUnit", n + "/read", false);
        // A new address counts as a new audit, giving the second expected entry.
        auth().auditUserTicketValidate(ticket, u1, "login", n, System.currentTimeMillis(), ip(), "JUnit");
        audits(u1, "V", 2);
        // Waits a little longer so that an extra, duplicate entry would have time to appear and
        // fail the count.
        Thread.sleep(200);
        assertEquals(2, audits(u1, null, 2).size(), "one audit per ticket, service and address in the interval");
        // Queries the API audit rows for the user by zuid; the two identical ISC audits leave one
        // row, with the scope as referrer and "login" as screen name.
        AuditResourceProto.APIAuditTemplate[] api = AuditResource.getAPIAuditTemplateURI().getQueryString()
                .setCriteria(new Criteria(new Column("APIAUDITTEMPLATE", "zuid"), String.valueOf(u1))).build().GETS();
        assertEquals(List.of(1, n + "/read", "login"), List.of(api.length, api[0].getReferrer(), api[0].getScreenName()));
    }
}

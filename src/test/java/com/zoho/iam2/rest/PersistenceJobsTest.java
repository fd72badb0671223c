/*
 * Exercises the static persistence operations imported from CSPersistenceAPIImpl, with each test
 * creating its own configuration keys, users, orgs, scopes or domains. Each test then reads them
 * back through the resource URIs (Accounts, AppResource, AuditResource, SystemResource) to confirm
 * what was stored. Servlet requests and responses are JDK dynamic proxies that answer a fixed set
 * of methods. Response bodies are captured in a StringWriter and parsed as JSON. The helpers
 * withConfig, withCache and inRequest set a server setting, a system property or a bound Struts
 * action context around a block, and always undo it in a finally clause so later tests do not see
 * it.
 */
package com.zoho.iam2.rest;

import static com.zoho.iam2.rest.CSPersistenceAPIImpl.*;
import static org.junit.jupiter.api.Assertions.*;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.lang.reflect.Proxy;
import java.net.InetAddress;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONObject;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.function.Executable;

import com.adventnet.iam.EnterpriseDomain;
import com.adventnet.iam.IAMException;
import com.adventnet.iam.IAMException.IAMErrorCode;
import com.adventnet.iam.IAMUtil;
import com.adventnet.iam.ISCScope;
import com.adventnet.iam.OrgUPAuthToken;
import com.adventnet.iam.User;
import com.adventnet.iam.internal.Util;
import com.zoho.accounts.Accounts;
import com.zoho.accounts.AccountsConfiguration;
import com.zoho.accounts.AccountsConstants;
import com.zoho.accounts.AccountsProto.Account;
import com.zoho.accounts.AgentResource;
import com.zoho.accounts.AppResource;
import com.zoho.accounts.AppResourceProto;
import com.zoho.accounts.AuditResource;
import com.zoho.accounts.AuditResourceProto;
import com.zoho.accounts.OAuthResource;
import com.zoho.accounts.OAuthResourceProto;
import com.zoho.accounts.PhotoUtil;
import com.zoho.accounts.SystemResource;
import com.zoho.accounts.SystemResourceProto;
import com.zoho.accounts.internal.AccountsSetup;
import com.zoho.accounts.cache.MemCacheConstants;
import com.zoho.accounts.cache.MemCacheUtil;
import com.zoho.accounts.internal.oauth2.OAuth2Util;
import com.zoho.resource.Criteria;
import com.zoho.resource.cluster.RedisNode;
import com.zoho.resource.redis.JedisPoolUtil;

/** Persistence jobs P1-P27 through the static calls of CSPersistenceAPIImpl (imported), each on data it makes itself. */
class PersistenceJobsTest extends JobsFixture {

    /**
     * Loopback address in textual form. It is the remote address of every proxied request and the
     * client IP passed to the audit, ISC and enterprise-domain calls, so stored IPs can be
     * compared against it.
     */
    static final String IP = InetAddress.getLoopbackAddress().getHostAddress();

    // ---- data

    static String zaid(long zuid) throws IAMException {
        // Resolves the account id a user belongs to. The Accounts URIs used for read-backs take
        // this id together with the zuid, as in the preference and token lookups below.
        return RestProtoUtil.getZAIDFromZUID(zuid);
    }

    /**
     * Builds a request whose getParameter reads the given map and whose attributes live in a
     * private map, so setAttribute and getAttribute round-trip within one request object. Methods
     * returning a primitive must be listed, because a null result for a primitive return type
     * throws NullPointerException.
     */
    static HttpServletRequest request(Map<String, String> params) {
        Map<String, Object> attrs = new HashMap<>();
        // The switch looks only at the method name, so all overloads of a name share one answer;
        // a[0] is the call's first argument.
        return (HttpServletRequest) Proxy.newProxyInstance(PersistenceJobsTest.class.getClassLoader(), new Class<?>[] { HttpServletRequest.class }, (p, m, a) -> switch (m.getName()) {
            case "getParameter" -> params.get(a[0]);
            // Only the User-Agent header is answered, matched case-insensitively as HTTP header
            // names are; every other header reads as absent.
            case "getHeader" -> "User-Agent".equalsIgnoreCase((String) a[0]) ? "junit" : null;
            case "getRemoteAddr" -> IP;
            case "getAttribute" -> attrs.get(a[0]);
            // Map.put returns the previous value; the proxy hands it back, and the void
            // setAttribute caller ignores it.
            case "setAttribute" -> attrs.put((String) a[0], a[1]);
            case "getCookies" -> null;
            case "getScheme" -> "http";
            case "getServerName" -> "localhost";
            // A boxed Integer, which the proxy machinery unboxes for the int return of
            // getServerPort.
            case "getServerPort" -> 8080;
            case "getContextPath", "getRequestURI" -> "";
            // hashCode and equals use identity, so the proxy can sit in hash maps and be compared
            // without reaching the null default, which would throw for these primitive returns.
            case "hashCode" -> System.identityHashCode(p);
            case "equals" -> p == a[0];
            // Every other method, including status and header setters, returns null and has no
            // effect.
            default -> null;
        });
    }

    /** a response whose body is written to the given buffer */
    static HttpServletResponse response(StringWriter body) {
        // A PrintWriter over a Writer adds no buffer of its own, so whatever the code under test
        // prints is already in the StringWriter when the test reads it, even without a flush.
        PrintWriter out = new PrintWriter(body, true);
        // Only getWriter is answered. Status codes, headers and content types set on the response
        // are dropped, so tests check the written body alone.
        return (HttpServletResponse) Proxy.newProxyInstance(PersistenceJobsTest.class.getClassLoader(), new Class<?>[] { HttpServletResponse.class }, (p, m, a) -> switch (m.getName()) {
            case "getWriter" -> out;
            case "hashCode" -> System.identityHashCode(p);
            case "equals" -> p == a[0];
            default -> null;
        });
    }

    /** runs the calls with the server setting set to the value */
    static void withConfig(String key, String value, Executable calls) throws Throwable {
        // The setting is added before the try, so if adding throws nothing is deleted. Once added,
        // it is deleted even when the calls fail, which keeps a setting like
        // api.audit.exclude.services out of other tests. Nested calls, as in p9, remove the
        // innermost setting first.
        addSystemConfiguration(key, value);
        try {
            calls.execute();
        } finally {
            deleteSystemConfiguration(key);
        }
    }

    /** runs the calls with the cache setting on (Redis) */
    static void withCache(Executable calls) throws Throwable {
        // cache.enabled is a JVM-wide system property, seen by every thread while the block runs.
        // It is removed afterwards, so later code reads it as unset.
        System.setProperty("cache.enabled", "true");
        try {
            calls.execute();
        } finally {
            System.clearProperty("cache.enabled");
        }
    }

    /** an address next to the loopback address (its last byte plus one) */
    static String nextIP() throws Exception {
        byte[] b = InetAddress.getLoopbackAddress().getAddress();
        b[b.length - 1]++;
        return InetAddress.getByAddress(b).getHostAddress();
    }

    /** runs the calls with a request bound to the thread, as the web app's filter binds it */
    static void inRequest(Executable calls) throws Throwable {
        // Binds a fresh request with no parameters to the current thread's Struts ActionContext,
        // so code looking up the current request finds one, as the attribute read through
        // IAMUtil.getCurrentRequest in p13 shows. clear in finally unbinds it even when an
        // expectation inside fails.
        org.apache.struts2.ActionContext.of().withServletRequest(request(Map.of())).bind();
        try {
            calls.execute();
        } finally {
            org.apache.struts2.ActionContext.clear();
        }
    }

    static JSONObject reply(StringWriter body) {
        // trim drops the line terminator that println leaves. An empty or non-JSON body makes the
        // JSONObject constructor throw, which fails the test.
        return new JSONObject(body.toString().trim());
    }

    static byte[] png(int w, int h) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Encodes an all-black image of the given size as PNG bytes; the photo tests rely only on
        // its dimensions.
        ImageIO.write(new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB), "png", out);
        return out.toByteArray();
    }

    // ---- jobs

    @Test
    void p1SystemConfiguration() throws Exception {
        // Two keys are set so that deleting one can be checked not to touch the other. The updated
        // value is read through AccountsConfiguration and, at the end, through the AaaServer
        // configuration URI as well.
        String a = uniq("p1.a."), b = uniq("p1.b.");
        assertTrue(addSystemConfiguration(a, "one"));
        assertTrue(addSystemConfiguration(b, "two"));
        Map<?, ?> all = getSystemConfiguration();
        assertEquals("one", all.get(a));
        assertEquals("two", all.get(b));
        assertTrue(updateSystemConfiguration(a, "three"));
        assertEquals("three", AccountsConfiguration.getConfiguration(a, null));
        assertTrue(deleteSystemConfiguration(b));
        assertNull(AccountsConfiguration.getConfiguration(b, null));
        // Besides the single-key lookup returning null, the full configuration map must also lose
        // the key.
        assertFalse(getSystemConfiguration().containsKey(b));
        assertEquals("three", AppResource.getConfigurationURI("AaaServer", a).GET().getConfigValue());
    }

    @Test
    void p2SecretKeys() throws Exception {
        // Both keys are created directly through the secret-key URI. updateSecretKey takes the new
        // label, validity, algorithm and length, and last the label being replaced: afterwards l2
        // is gone and renamed carries 256 bits and validity 60.
        String l1 = uniq("k"), l2 = uniq("k"), renamed = uniq("k");
        for (String l : new String[] { l1, l2 }) {
            Accounts.getSecretKeyURI("system", l).POST(Account.SecretKey.newBuilder().setKeyLabel(l).setKeyAlgorithm("AES").setKeyLength(128).setValidityPeriod(30).build());
        }
        assertEquals(128, getSecretKey(l1).get(0).get("KEY_LENGTH"));
        assertTrue(updateSecretKey(renamed, 60, "AES", 256, l2));
        Map<?, ?> key = getSecretKey(renamed).get(0);
        assertEquals(256, key.get("KEY_LENGTH"));
        assertEquals(60, key.get("VALIDITY_PERIOD"));
        // iamsecret is expected to exist already, alongside the labels this test created.
        List<Object> labels = getAllSecretKeys().stream().map(m -> m.get("KEY_LABEL")).toList();
        assertTrue(labels.containsAll(List.of(l1, renamed, "iamsecret")));
        assertFalse(labels.contains(l2));
    }

    @Test
    void p3Listener() throws Exception {
        String a = uniq("l"), b = uniq("l");
        SystemResource.getListenerURI(a).POST(SystemResourceProto.Listener.newBuilder().setName(a).build());
        SystemResource.getListenerURI(b).POST(SystemResourceProto.Listener.newBuilder().setName(b).build());
        assertEquals(a, getListener(a).getName());
        assertEquals(b, getListener(b).getName());
        // An unknown name and a null name both yield null rather than an exception.
        assertNull(getListener(uniq("none")));
        assertNull(getListener(null));
    }

    @Test
    void p4OpenIdMappings() throws Exception {
        // The last argument of addOpenId is a numeric kind (1, 2, later 3). deleteOpenIdZuid with
        // a kind removes only that mapping, while deleteOpenIdEmail removes every mapping for the
        // address.
        long zuid = personal();
        User u = user(zuid);
        String email = u.getPrimaryEmail(), g = uniq("google-"), y = uniq("yahoo-"), g2 = uniq("google-");
        assertEquals(1, addOpenId(zuid, g, email, 1));
        assertEquals(1, addOpenId(zuid, y, email, 2));
        assertEquals(2, getOpenIdByZuid(zuid).length);
        assertTrue(updateOpenId(g, g2, email, zaid(zuid), String.valueOf(zuid), 1));
        // The comparator puts any id starting with g first, so the renamed google id is listed
        // before the yahoo one whatever order storage returns.
        assertEquals(List.of(g2, y), List.of(getOpenIdByZuid(zuid)).stream().map(o -> o.getOpenId()).sorted((x, z) -> x.startsWith("g") ? -1 : 1).toList());
        // This overload adds a third mapping of kind 3 rather than changing one, as the count
        // rising to 3 shows.
        assertTrue(updateOpenId(email, zuid, 3, uniq("ms-")));
        assertEquals(3, getOpenIdByZuid(zuid).length);
        assertTrue(deleteOpenIdZuid(zuid, 3));
        assertTrue(deleteOpenIdZuid(zuid, 2));
        assertEquals(1, getOpenIdByZuid(zuid).length);
        assertTrue(deleteOpenIDMapping(email, 1, u));
        assertEquals(0, getOpenIdByZuid(zuid).length);
        addOpenId(zuid, y, email, 2);
        assertTrue(deleteOpenIdEmail(zuid, email));
        // With every mapping already removed by the email delete, the zuid-only delete finds
        // nothing and returns false.
        assertFalse(deleteOpenIdZuid(zuid));
        String url = "https://idp.example/" + uniq("ann"); // kept under its permalink, read back as given
        addOpenId(zuid, url, email, 1);
        assertEquals(url, getOpenIdByZuid(zuid)[0].getOpenId());
    }

    @Test
    void p5Partners() throws Exception {
        // The boolean passed to addPartner and updatePartner becomes PARTNER_STATUS. d2 is added
        // with false, updated with true, and read back as 1.
        long zuid = personal();
        String d1 = uniq("partner") + ".example.org", d2 = uniq("partner") + ".example.org";
        assertTrue(addPartner(d1, zuid, "One", "one@" + d1, true));
        assertTrue(addPartner(d2, zuid, "Two", "two@" + d2, false));
        List<Object> domains = getAllPartners().stream().map(m -> m.get("PARTNER_DOMAIN")).toList();
        assertTrue(domains.containsAll(List.of(d1, d2)));
        assertTrue(updatePartner("Two Renamed", zuid, "new@" + d2, true, d2));
        Map<?, ?> p = getPartner(d2).get(0);
        assertEquals("Two Renamed", p.get("PARTNER_NAME"));
        assertEquals(1, p.get("PARTNER_STATUS"));
        assertTrue(deletePartner(d1));
        assertTrue(getPartner(d1).isEmpty());
        // A second delete of the same domain returns false, so deletePartner reports whether a row
        // was removed.
        assertFalse(deletePartner(d1));
    }

    @Test
    void p6OrgInvitation() throws Exception {
        // The third argument is the invitation status. b is invited with 1 and read back with that
        // status, and inviting a again to the same org is rejected with API109.
        Org o = org();
        String a = uniq("i") + "@mail.example.net", b = uniq("i") + "@mail.example.net";
        assertTrue(addOrgInvitation(o.zoid(), a, 0));
        assertTrue(addOrgInvitation(o.zoid(), b, 1));
        Account.Invitation[] all = Accounts.getInvitationURI(o.zoid()).GETS();
        assertEquals(2, all.length);
        assertEquals(1, Accounts.getInvitationURI(String.valueOf(o.zoid()), b).GET().getInviteStatus());
        fails(IAMErrorCode.API109, () -> addOrgInvitation(o.zoid(), a, 0));
    }

    @Test
    void p7CaptchaAnswer() throws Exception {
        // Each captcha is generated by the auth API, and its answer is read back through both
        // getHIPPassword and the captcha URI. Answers are five characters long, and unknown or
        // empty digests give null.
        String d1 = Util.AUTHAPI.generateCAPTCHA(), d2 = Util.AUTHAPI.generateCAPTCHA();
        String t1 = getHIPPassword(d1), t2 = getHIPPassword(d2);
        assertEquals(5, t1.length());
        assertEquals(t1, Accounts.getCaptchaURI("system", d1).GET().getCaptchaText());
        assertEquals(t2, Accounts.getCaptchaURI("system", d2).GET().getCaptchaText());
        assertNull(getHIPPassword(uniq("none")));
        assertNull(getHIPPassword(""));
    }

    /**
     * Looks up the registration audit row by REG_ID through a criteria query; GET returns the
     * single matching row that the assertions inspect.
     */
    static AuditResourceProto.RegistrationAuditTemplate regAudit(String regId) throws Exception {
        return AuditResource.getRegistrationAuditTemplateURI().getQueryString().setCriteria(new Criteria(AuditResource.RESOURCE.REGISTRATIONAUDITTEMPLATE.REG_ID, regId)).build().GET();
    }

    @Test
    void p8RegistrationAudit() throws Exception {
        // Status values traced in this test: recorded errors set status 3 and append their codes
        // comma-joined in call order (U104,U106). The idp update sets 4, a success sets 0 and
        // stores the new zuid as text, and the plain status update sets 2.
        String r1 = uniq("reg"), r2 = uniq("reg");
        long now = System.currentTimeMillis();
        assertTrue(addRegistrationAudit(r1, IP, IP, "junit", "ref", 1, now, -1L));
        assertTrue(addGAPPSRegistrationAudit(r2, "z", "42", "g@mail.example.net", "AaaServer", IP, "ref", "google", "junit", now));
        // The count rises only when the IP matches the recorded one. Two calls from IP give 2, and
        // the call from remote returns false and changes nothing.
        assertTrue(updateRegistrationAuditCount(r1, IP));
        assertTrue(updateRegistrationAuditCount(r1, IP));
        assertEquals(2, regAudit(r1).getGetCount());
        assertFalse(updateRegistrationAuditCount(r1, "remote"));
        assertTrue(updateRegistrationAuditError("e@mail.example.net", "U104", r1, IP));
        assertTrue(updateRegistrationAuditError("e@mail.example.net", "U106", r1, IP));
        assertEquals(3, regAudit(r1).getStatus());
        assertEquals("U104,U106", regAudit(r1).getErrors());
        updateRegistrationAuditReferrer("newref", r1, IP);
        assertEquals("newref", regAudit(r1).getReferrer());
        updateRegistrationAuditIdp("yahoo", r2, IP);
        assertEquals(4, regAudit(r2).getStatus());
        assertEquals("yahoo", regAudit(r2).getIdp());
        updateRegistrationAuditSuccess(now + 5, 77L, "ok@mail.example.net", r1, IP);
        assertEquals(0, regAudit(r1).getStatus());
        assertEquals("77", regAudit(r1).getZuidAfterReg());
        updateRegistrationAuditStatus(r2, IP);
        assertEquals(2, regAudit(r2).getStatus());
        assertEquals(1, regAudit(r2).getAppId());
    }

    @Test
    void p9Audits() throws Throwable {
        // Access audits are filtered by their type letter, so of one L row and one V row only the
        // L row comes back for L, with its referrer r1.
        long zuid = personal();
        String name = user(zuid).getPrimaryEmail();
        long t = System.currentTimeMillis();
        assertTrue(addUserAccessAudit(zuid, name, t, "L", IP, "r1", 1, "junit", "tk1"));
        assertTrue(addUserAccessAudit(zuid, name, t + 1, "V", IP, "r2", 1, "junit", "tk2"));
        assertEquals(2, getAccessAudit(zuid, 0, 10).size());
        List<Map> logins = getAccessAudit(zuid, "L", 0, 10);
        assertEquals(1, logins.size());
        assertEquals("r1", logins.get(0).get("REFERRER"));
        // A negative zuid is refused with false rather than written.
        assertFalse(addUserAccessAudit(-5, name, t, "L", IP, "r", 1, "junit", "tk"));
        assertTrue(addApiAccessAudit(zuid, name, t, "A", IP, "r", 1, "junit", "tk"));
        // With services 7 and 9 excluded, an API audit for service 9 is skipped and reports false.
        withConfig("api.audit.exclude.services", "7,9", () -> assertFalse(addApiAccessAudit(zuid, name, t, "A", IP, "r", 9, "junit", "tk")));
        // Under the reduce-load settings for app 1, both calls return true, but only one new row
        // is stored. That is why the total below rises from 2 to 3 rather than 4.
        withConfig("mysql.audit.reduceload", "true", () -> withConfig("mysql.audit.reduceload.apps", "1", () -> {
            assertTrue(addUserAccessAudit(zuid, name, t + 2, "V", IP, "r3", 1, "junit", "tk3"));
            assertTrue(addUserAccessAudit(zuid, name, t + 3, "L", IP, "r4", 1, "junit", "tk4"));
        }));
        assertEquals(3, getAccessAudit(zuid, 0, 10).size());
        // Only the first API audit exists; the excluded one for service 9 left no row.
        assertEquals(1, AuditResource.getAPIAuditTemplateURI().getQueryString().setCriteria(new Criteria(new com.zoho.resource.Column("APIAUDITTEMPLATE", "zuid"), String.valueOf(zuid))).build().COUNT());
        assertTrue(addUserUpdateAudit(zuid, "userdb=UPDATE", 200));
        // The first mail-client audit runs without the success-audit setting and is not stored.
        // The second runs with it on and is stored, giving the count of 1 below.
        addMailClientPasswordVerifyAudit(zuid, name, t, IP, "AaaServer", "junit");
        withConfig("enable.mail.client.server.success.audit", "true", () -> addMailClientPasswordVerifyAudit(zuid, name, t, IP, "AaaServer", "junit"));
        assertEquals(1, AuditResource.getMailClientAuditTemplateURI().getQueryString().setCriteria(new Criteria(new com.zoho.resource.Column("MAILCLIENTAUDITTEMPLATE", "zuid"), String.valueOf(zuid))).build().COUNT());
        // Null arguments to the GA audit make it throw.
        assertThrows(Exception.class, () -> addGAUserAudit(zuid, name, null, null, null, null, null, null, null, null, IP, t));
    }

    @Test
    void p10NewsLetter() throws Exception {
        // a and b are org members and c is a personal user. After subscribing all three, only the
        // members appear in the list. Unsubscribing b by email sets b's preference to 0 and drops
        // b from the list.
        Org o = org();
        long a = member(o), b = member(o), c = personal();
        String ea = user(a).getPrimaryEmail(), eb = user(b).getPrimaryEmail();
        addNewsLetter(a);
        addNewsLetter(c);
        addNewsLetter(b);
        List<Object> subscribed = getAllNewsLetter().stream().map(m -> m.get("ZUID")).toList();
        assertTrue(subscribed.containsAll(List.of(String.valueOf(a), String.valueOf(b))));
        assertFalse(subscribed.contains(String.valueOf(c)));
        // getNewsLetter by email returns rows with a lower-case zuid key holding the zuid as text,
        // unlike the upper-case ZUID key of getAllNewsLetter.
        assertEquals(String.valueOf(a), getNewsLetter(ea).get(0).get("zuid"));
        updateNewsLetter(eb);
        assertEquals(0, Accounts.getPreferenceURI(zaid(b), b).GET().getNewsLetterSubscription());
        subscribed = getAllNewsLetter().stream().map(m -> m.get("ZUID")).toList();
        assertTrue(subscribed.contains(String.valueOf(a)));
        assertFalse(subscribed.contains(String.valueOf(b)));
        // An unknown email gives null rather than an empty list.
        assertNull(getNewsLetter(uniq("no") + "@mail.example.net"));
    }

    @Test
    void p11TicketCount() throws Exception {
        // The ticket count equals the number of all-domains tokens the user holds: zero at first,
        // then two posts for a and one for b.
        long a = personal(), b = personal();
        assertEquals(0, getUserTicketCount(a));
        for (int i = 0; i < 2; i++) {
            Accounts.getUserAllDomainsTokenURI(zaid(a), a).POST(Account.User.UserAllDomainsToken.newBuilder().setToken(uniq("adt")).build());
        }
        Accounts.getUserAllDomainsTokenURI(zaid(b), b).POST(Account.User.UserAllDomainsToken.newBuilder().setToken(uniq("adt")).build());
        assertEquals(2, getUserTicketCount(a));
        assertEquals(1, getUserTicketCount(b));
        // The cache key is the zuid followed by _tcnt; for zuid 42 it is 42_tcnt.
        assertEquals(a + "_tcnt", getTicketCountKey(a));
    }

    @Test
    void p11TicketCountCachedInRedis() throws Throwable {
        long a = personal();
        // Finds the Redis node of the ephemeral pool that owns this key, so the test reads and
        // deletes the same entry the code under test uses. The key is deleted first so the first
        // count is computed fresh.
        RedisNode node = (RedisNode) JedisPoolUtil.getCorrectNode(JedisPoolUtil.Pools.EPHEMERAL_POOL, a + "_tcnt");
        node.del(a + "_tcnt");
        Accounts.getUserAllDomainsTokenURI(zaid(a), a).POST(Account.User.UserAllDomainsToken.newBuilder().setToken(uniq("adt")).build());
        withCache(() -> {
            assertEquals(1, getUserTicketCount(a));
            assertEquals("1", node.get(a + "_tcnt"));
            Accounts.getUserAllDomainsTokenURI(zaid(a), a).POST(Account.User.UserAllDomainsToken.newBuilder().setToken(uniq("adt")).build());
            assertEquals(1, getUserTicketCount(a));
            node.del(a + "_tcnt");
            assertEquals(2, getUserTicketCount(a));
        });
        // Deleted again after the property is cleared, so no count is left over for this user.
        node.del(a + "_tcnt");
    }

    @Test
    void p12ServiceAccountRoles() throws Exception {
        // createServiceAccount grants the role on AaaServer to each email with the given expiry,
        // after which both users hold it.
        long a = personal(), b = personal();
        String role = uniq("role");
        AppResource.getAppSystemRoleURI("AaaServer").POST(AppResourceProto.App.AppSystemRole.newBuilder().setSystemRoleName(role).build());
        long expiry = System.currentTimeMillis() + 60000;
        assertTrue(createServiceAccount(new String[] { user(a).getPrimaryEmail(), user(b).getPrimaryEmail() }, "AaaServer", new String[] { role }, expiry));
        assertEquals(2, AppResource.getUserSystemRolesURI("AaaServer", role).GETS().length);
        assertEquals(expiry, AppResource.getUserSystemRolesURI("AaaServer", role, a).GET().getExpiryTime());
        // The digest names the user in zid and carries the role and app in its args; renewRole
        // consumes it.
        Account.Digest digest = Account.Digest.newBuilder().setZid(String.valueOf(a))
                .setArgsData(new JSONObject().put("roleName", role).put("appName", "AaaServer").toString()).setExpiryTime(expiry).build();
        String d = Accounts.getDigestURI("system").POST(digest).getResourceInstance();
        assertTrue(renewRole(Accounts.getDigestURI("system", d).GET()));
        long renewed = AppResource.getUserSystemRolesURI("AaaServer", role, a).GET().getExpiryTime();
        // After renewal the expiry lies more than 89 days ahead: 89 × 24 × 3600 × 1000 =
        // 7,689,600,000 ms. The L suffix keeps this product in long arithmetic, since it exceeds
        // the int range.
        assertTrue(renewed > System.currentTimeMillis() + 89L * 24 * 3600 * 1000);
        // The renewal removes the digest it used.
        assertNull(Accounts.getDigestURI("system", d).GET());
        // An unknown email fails with U102 and an unknown app with S101; an unknown role only has
        // to throw some IAMException.
        fails(IAMErrorCode.U102, () -> createServiceAccount(new String[] { uniq("no") + "@mail.example.net" }, "AaaServer", null, -1));
        fails(IAMErrorCode.S101, () -> createServiceAccount(new String[] { user(a).getPrimaryEmail() }, uniq("NoApp"), null, -1));
        assertThrows(IAMException.class, () -> createServiceAccount(new String[] { user(a).getPrimaryEmail() }, "AaaServer", new String[] { uniq("norole") }, -1));
    }

    @Test
    void p13Passwords() throws Exception {
        // A freshly made user accepts PWD. Resetting then replaces it, so PWD no longer verifies.
        long a = personal(), b = personal();
        assertTrue(verifyPassword(user(a), PWD));
        assertTrue(resetPassword(a, "Reset#One1"));
        assertTrue(resetPassword(b, "Reset#Two2"));
        assertFalse(verifyPassword(user(a), PWD));
        assertTrue(verifyPassword(user(a), "Reset#One1"));
        assertTrue(verifyPassword(user(b), "Reset#Two2"));
        // The new password is passed with surrounding spaces and verifies without them. A blank
        // new password fails with U110, the same code as a wrong old one.
        assertTrue(changePassword(a, "Reset#One1", "  Changed#3  ", true));
        assertTrue(verifyPassword(user(a), "Changed#3"));
        fails(IAMErrorCode.U110, () -> changePassword(b, "wrong", "Other#4", false));
        fails(IAMErrorCode.U110, () -> changePassword(b, "Reset#Two2", " ", false));
        // A negative zuid has no user behind it and fails with U101.
        fails(IAMErrorCode.U101, () -> resetPassword(-7, "x"));
        // A precomputed sha512-crypt hash from commons-codec is accepted, verifies against its
        // plain text, and leaves the stored password flagged as one-time.
        assertTrue(resetPassword(b, org.apache.commons.codec.digest.Crypt.crypt("Hashed#5"), "sha512-crypt", true));
        assertTrue(verifyPassword(user(b), "Hashed#5"));
        assertTrue(Accounts.getPasswordURI(zaid(b), b).GET().getIsOneTimePassword());
        Org o = org();
        long m = member(o);
        for (int i = 0; i < 2; i++) {
            Accounts.getUserAllDomainsTokenURI(zaid(m), m).POST(Account.User.UserAllDomainsToken.newBuilder().setToken(uniq("adt")).build());
        }
        // With the org admin as current user, resetting the member's password also removes the
        // member's two all-domains tokens, leaving the count at 0.
        IAMUtil.setCurrentUser(user(o.admin()));
        assertTrue(resetPassword(m, "Reset#Six6"));
        assertEquals(0, Accounts.getUserAllDomainsTokenURI(zaid(m), m).COUNT());
    }

    @Test
    void p13PasswordPolicyRules() throws Throwable {
        // The policy allows 8 to 12 characters and needs a special character, a digit and mixed
        // case. Each failing password breaks one rule: Ab1! has 4 characters (PP101) and
        // Abcdefghijk1! has 13 (PP106). Abcdefg1 lacks a special (PP107), Abcdefg! lacks a digit
        // (PP108), and abcdef1! lacks upper case (PP109).
        Account.AuthDomain.PasswordPolicy pp = Account.AuthDomain.PasswordPolicy.newBuilder().setMinLen(8).setMaxLen(12)
                .setMinSpecialChars(1).setMinNumericChars(1).setMixedCase(1).build();
        assertTrue(isPasswordPolicyMatches(pp, "Abcdef1!"));
        // Runs with a bound request so the failing policy, stored on it as an attribute, can be
        // read back right after the first failure.
        inRequest(() -> {
            fails(IAMErrorCode.PP101, () -> isPasswordPolicyMatches(pp, "Ab1!"));
            assertSame(pp, IAMUtil.getCurrentRequest().getAttribute("PASSWORD_POLICY_ERROR_MESSSAGE"));
            fails(IAMErrorCode.PP106, () -> isPasswordPolicyMatches(pp, "Abcdefghijk1!"));
            fails(IAMErrorCode.PP107, () -> isPasswordPolicyMatches(pp, "Abcdefg1"));
            fails(IAMErrorCode.PP108, () -> isPasswordPolicyMatches(pp, "Abcdefg!"));
            fails(IAMErrorCode.PP109, () -> isPasswordPolicyMatches(pp, "abcdef1!"));
            // Inside a request, a null policy with an empty password fails with U110. Outside one,
            // as the next line shows, a null policy accepts a one-letter password.
            fails(IAMErrorCode.U110, () -> isPasswordPolicyMatches((Account.AuthDomain.PasswordPolicy) null, ""));
        });
        assertTrue(isPasswordPolicyMatches((Account.AuthDomain.PasswordPolicy) null, "a"));
        // checkPasswordPolicy throws for this password, but returns without error when the
        // password is null.
        List<Account.User.UserEmail> emails = List.of(Account.User.UserEmail.newBuilder().setEmailId("Abcdef1!x@mail.example.net").build());
        assertThrows(IAMException.class, () -> checkPasswordPolicy(pp, emails, null, "abcdef1!"));
        checkPasswordPolicy(pp, emails, null, null);
        // The org id -3 has no org and fails with O101.
        fails(IAMErrorCode.O101, () -> isPasswordPolicyMatches(-3L, "x"));
    }

    @Test
    void p14PoliciesInAuthDomainOrder() throws Throwable {
        // The default auth domain is ensured, an extra one is added, each gets a policy (minimum
        // 10 versus 6), and only the extra one gets SAML. Policies come back with the extra
        // domain's first, so the member is held to length 10: LongEnough#1 (12) passes and Short#1
        // (7) fails with PP101.
        Org o = org();
        long m = member(o);
        String zoid = String.valueOf(o.zoid()), extra = uniq("ad");
        Accounts.getAuthDomainURI(zoid, AccountsConstants.DEFAULT_AUTH_DOMAIN_NAME).POSTONPUT(Account.AuthDomain.newBuilder().setDomainName(AccountsConstants.DEFAULT_AUTH_DOMAIN_NAME).build());
        Accounts.getAuthDomainURI(zoid).POST(Account.AuthDomain.newBuilder().setDomainName(extra).build());
        Accounts.getPasswordPolicyURI(o.zoid(), extra).POSTONPUT(Account.AuthDomain.PasswordPolicy.newBuilder().setMinLen(10).setMaxLen(20).build());
        Accounts.getPasswordPolicyURI(o.zoid(), AccountsConstants.DEFAULT_AUTH_DOMAIN_NAME).POSTONPUT(Account.AuthDomain.PasswordPolicy.newBuilder().setMinLen(6).setMaxLen(30).build());
        Accounts.getSamlURI(o.zoid(), extra).POSTONPUT(Account.AuthDomain.Saml.newBuilder().build());
        List<Account.AuthDomain.PasswordPolicy> pps = getAllPasswordPoliciesInOrder(o.zoid(), m);
        assertEquals(List.of(10, 6), pps.stream().map(p -> p.getMinLen()).toList());
        assertEquals(1, getAllUserSAMLInOrder(o.zoid(), m).size());
        assertTrue(isPasswordPolicyMatches(String.valueOf(m), "LongEnough#1"));
        inRequest(() -> {
            fails(IAMErrorCode.PP101, () -> isPasswordPolicyMatches(String.valueOf(m), "Short#1"));
            fails(IAMErrorCode.PP101, () -> isPasswordPolicyMatches(o.zoid(), "Shrt1"));
        });
        // The unknown user id -9 yields null rather than an empty list.
        assertNull(getAllPasswordPoliciesInOrder(o.zoid(), -9));
    }

    @Test
    void p15ServiceLists() throws Exception {
        // The listing includes AaaServer. A user-app row with app id 1 makes a's services just
        // AaaServer, while b, with no rows, gets null.
        List<com.adventnet.iam.Service> all = getAllServicesByListingOrder();
        assertTrue(all.stream().anyMatch(s -> "AaaServer".equals(s.getServiceName())));
        long a = personal(), b = personal();
        SystemResource.getUserAppURI().POST(SystemResourceProto.UserApp.newBuilder().setZuid(a).setAppId("1").build());
        assertEquals(List.of("AaaServer"), getUserServices(a).stream().map(s -> s.getServiceName()).toList());
        assertNull(getUserServices(b));
    }

    @Test
    void p16Photos() throws Exception {
        // A photo uploaded without a size comes back 100 wide from a 300×200 source. A
        // favicon-size request for a 50×50 upload comes back 32 wide.
        long a = personal(), b = personal();
        PhotoUtil.PhotoRequestInfo ia = new PhotoUtil.PhotoRequestInfo(String.valueOf(a), PhotoUtil.Type.USER);
        PhotoUtil.PhotoRequestInfo ib = new PhotoUtil.PhotoRequestInfo(-1, String.valueOf(b), PhotoUtil.Type.USER, PhotoUtil.Size.FAVICON);
        assertTrue(uploadProfilePhoto(ia, png(300, 200), -1, false, true));
        assertTrue(uploadProfilePhoto(ib, png(50, 50), PhotoUtil.Permission.PUBLIC, false, true));
        BufferedImage normal = ImageIO.read(new java.io.ByteArrayInputStream(getPhoto(ia, null)));
        assertEquals(100, normal.getWidth());
        assertEquals(32, ImageIO.read(new java.io.ByteArrayInputStream(getPhoto(ib, null))).getWidth());
        assertTrue(getPhotoTimestamp(ia) > 0);
        // A user with no photo reports a timestamp of -1.
        assertEquals(-1L, getPhotoTimestamp(new PhotoUtil.PhotoRequestInfo(uniq("x"), PhotoUtil.Type.USER)));
        // A temp upload writes both the TEMP and TEMPNORMAL files, and deleteTempPhotos removes
        // both.
        assertTrue(uploadTempPhoto(ia, png(400, 400)));
        AccountsSetup setup = AccountsSetup.getInstance();
        assertTrue(setup.isDFileExist(PhotoUtil.Size.TEMP.getFileName(PhotoUtil.Type.USER, String.valueOf(a))));
        assertTrue(setup.isDFileExist(PhotoUtil.Size.TEMPNORMAL.getFileName(PhotoUtil.Type.USER, String.valueOf(a))));
        deleteTempPhotos(ia);
        assertFalse(setup.isDFileExist(PhotoUtil.Size.TEMP.getFileName(PhotoUtil.Type.USER, String.valueOf(a))));
        assertFalse(setup.isDFileExist(PhotoUtil.Size.TEMPNORMAL.getFileName(PhotoUtil.Type.USER, String.valueOf(a))));
        // Bytes that are not an image return false, and a SERVICEORG type throws
        // IllegalArgumentException.
        assertFalse(uploadTempPhoto(ib, new byte[] { 1, 2, 3 }));
        assertThrows(IllegalArgumentException.class, () -> uploadTempPhoto(new PhotoUtil.PhotoRequestInfo(-1, "1", PhotoUtil.Type.SERVICEORG, PhotoUtil.Size.NORMAL), png(1, 1)));
    }

    @Test
    void p17IscScopes() throws Exception {
        // The last argument of createISCScope sets the internal flag, 1 giving true and 0 false.
        // The ISC cache is cleared before reading so the lookups see the new scopes.
        String s1 = uniq("isc"), s2 = uniq("isc"), s3 = uniq("isc");
        createISCScope(1, s1, "one", -1, 1);
        createISCScope(1, s2, "two", -1, 0);
        clearISCCache();
        ISCScope one = getISCScope(1, s1);
        assertTrue(one.internal);
        assertFalse(getISCScope(1, s2).internal);
        // Looking up s1 with true returns its id; asking for it with false gives null, so the flag
        // has to match the scope's internal setting.
        assertEquals(one.scopeID, getISCScopeID(s1, 1, true));
        assertNull(getISCScopeID(s1, 1, false));
        // The id lookup returns the very object found by name, and the id-to-scope cache map holds
        // that same object.
        assertSame(one, getISCScope(one.scopeID));
        assertSame(one, getIDToISCScopeCache().get(one.scopeID));
        fails(IAMErrorCode.Z101, () -> createISCScope(1, s1, "again", -1, 1));
        // After renaming s1 to s3 and clearing the cache, the old name is not found, and the
        // three-argument lookup finds s3 with the original id.
        updateISCScope(1, s1, s3, "renamed", -1, 1);
        clearCache();
        assertNull(getISCScope(1, s1));
        assertEquals(one.scopeID, getISCScope(1, s3, true).scopeID);
        // The delete removes the scope row. A second delete, and an update of the deleted name,
        // both fail with Z101.
        deleteISCScope(1, s2);
        assertNull(AppResource.getScopeURI("AaaServer").getQueryString().setCriteria(new Criteria(AppResource.RESOURCE.SCOPE.SCOPE, s2)).build().GET());
        fails(IAMErrorCode.Z101, () -> deleteISCScope(1, s2));
        clearISCCache();
        assertNull(getISCScope(1, s2));
        fails(IAMErrorCode.Z101, () -> updateISCScope(1, s2, s1, "", -1, 0));
    }

    @Test
    void p18IscTickets() throws Exception {
        // Tickets are 32 characters long. The single-scope ticket lists only s1's id, and the
        // two-scope ticket lists both ids.
        String s1 = uniq("isc"), s2 = uniq("isc");
        createISCScope(1, s1, "one", -1, 0);
        createISCScope(1, s2, "two", -1, 0);
        clearISCCache();
        long a = personal();
        String t1 = generateISCTicket(a, s1, false, IP);
        String t2 = generateISCTicket(a, new String[] { s1, s2 }, "both", false, IP, "junit", "ref");
        assertEquals(32, t1.length());
        assertEquals(List.of(getISCScope(1, s1).scopeID), getISCTicketScopes(t1).stream().map(s -> s.scopeID).toList());
        assertEquals(2, getISCTicketScopes(t2).size());
        int id2 = getISCScopeID(s2, 1, false);
        // For scope s2, user a's ticket is t2 when looked up with false and absent when looked up
        // with true.
        assertEquals(t2, getISCTicket(a, id2, false));
        assertNull(getISCTicket(a, id2, true));
        // A malformed ticket string gives null, and an unknown scope name fails with Z101.
        assertNull(getISCTicketScopes("short"));
        fails(IAMErrorCode.Z101, () -> generateISCTicket(a, uniq("noscope"), false, IP));
    }

    @Test
    void p19IscTicketUsage() throws Throwable {
        // Usage is rewritten only after enough time has passed: an update 1 s later keeps the
        // first time and agent, while one an hour later replaces the agent.
        String s = uniq("isc");
        createISCScope(1, s, "usage", -1, 0);
        long a = personal();
        String t1 = generateISCTicket(a, s, false, IP), t2 = generateISCTicket(a, s, false, IP);
        long now = System.currentTimeMillis();
        updateISCUserTicketUsageTime(t1, "AaaServer", s, false, IP, now, "agent-1");
        updateISCUserTicketUsageTime(t2, "AaaServer", s, false, IP, now, "agent-2");
        Map<String, Object> u1 = getISCTicketUsageDetails(t1);
        assertEquals(now, u1.get("LAST_ACCESSED_TIME"));
        assertEquals("agent-1", u1.get("LAST_ACCESSED_USERAGENT"));
        assertEquals(IP, u1.get("LAST_ACCESSED_IP"));
        updateISCUserTicketUsageTime(t1, "AaaServer", s, false, IP, now + 1000, "agent-3");
        assertEquals(now, getISCTicketUsageDetails(t1).get("LAST_ACCESSED_TIME"));
        updateISCUserTicketUsageTime(t1, "AaaServer", s, false, IP, now + 3600000, "agent-3");
        assertEquals("agent-3", getISCTicketUsageDetails(t1).get("LAST_ACCESSED_USERAGENT"));
        // With disable.iscusage.timeupdate set, even an update two hours later leaves t2's
        // agent-2.
        withConfig("disable.iscusage.timeupdate", "true", () -> updateISCUserTicketUsageTime(t2, "AaaServer", s, false, IP, now + 7200000, "agent-x"));
        assertEquals("agent-2", getISCTicketUsageDetails(t2).get("LAST_ACCESSED_USERAGENT"));
        assertNull(getISCTicketUsageDetails(uniq("none")));
        // With the cache on, the update 1 s later is likewise ignored. The cache holds the last
        // access time as text and a usage value that starts with that time followed by
        // _ISC_USAGE_.
        withCache(() -> {
            String t3 = generateISCTicket(a, s, false, IP);
            updateISCUserTicketUsageTime(t3, "AaaServer", s, false, IP, now, "agent-4");
            updateISCUserTicketUsageTime(t3, "AaaServer", s, false, IP, now + 1000, "agent-5");
            assertEquals("agent-4", getISCTicketUsageDetails(t3).get("LAST_ACCESSED_USERAGENT"));
            assertEquals(String.valueOf(now), MemCacheUtil.get(MemCacheConstants.TICKET, MemCacheConstants.getISCTicketLastAccessedTimeKey(t3)));
            assertTrue(MemCacheUtil.get(MemCacheConstants.TICKET, MemCacheConstants.getISCTicketUsageInfokey(t3)).startsWith(now + "_ISC_USAGE_"));
            assertEquals(now, getISCTicketUsageDetails(t3).get("LAST_ACCESSED_TIME"));
        });
    }

    @Test
    void p20OAuthScopes() throws Exception {
        // Creating s1 twice with different other arguments gives two ids, while repeating the
        // first call's exact arguments fails with Z101, so a duplicate is decided by more than the
        // name.
        String s1 = uniq("oauth"), s2 = uniq("oauth");
        String id1 = createScope(1, s1, "one", 0, 1, 3);
        String id2 = createScope(1, s1, "key", 2, 0, 1);
        assertNotEquals(id1, id2);
        fails(IAMErrorCode.Z101, () -> createScope(1, s1, "dup", 0, 1, 3));
        // updateScope returns the same id and stores the new name and operation type 2.
        assertEquals(id1, updateScope(1, id1, s2, "renamed", 0, 0, 2));
        AppResourceProto.App.Scope stored = AppResource.getScopeURI("AaaServer", id1).GET();
        assertEquals(s2, stored.getScope());
        assertEquals(2, stored.getOperationType());
        // deletScope, spelled as declared, removes the row. Repeating it, or updating an unknown
        // id, fails with Z101.
        deletScope("AaaServer", id2);
        assertNull(AppResource.getScopeURI("AaaServer", id2).GET());
        fails(IAMErrorCode.Z101, () -> deletScope("AaaServer", id2));
        fails(IAMErrorCode.Z101, () -> updateScope(1, uniq("9"), s1, "", 0, 0, 0));
    }

    @Test
    void p21EnterpriseDomains() throws Exception {
        // Each domain takes two parallel IP arrays: d1 gets IP paired with an empty entry, d2 gets
        // none, and adding d1 again returns false. A pair running from the next address down to IP
        // fails with IP102.
        long owner = personal();
        String d1 = uniq("ed") + ".example.org", d2 = uniq("ed") + ".example.org", d3 = uniq("ed") + ".example.org";
        assertTrue(addEnterpriseDomain(d1, owner, 1, "AaaServer", new String[] { IP }, new String[] { "" }));
        assertTrue(addEnterpriseDomain(d2, owner, 0, "AaaServer", new String[0], new String[0]));
        assertFalse(addEnterpriseDomain(d1, owner, 1, "AaaServer", new String[0], new String[0]));
        fails(IAMErrorCode.IP102, () -> addEnterpriseDomain(uniq("ed") + ".example.org", owner, 1, "AaaServer", new String[] { nextIP() }, new String[] { IP }));
        EnterpriseDomain ed = getEnterpriseDomain(d1, false);
        assertEquals("AaaServer", ed.getServiceName());
        assertNotNull(ed.getApiKey());
        // With true, the first argument is looked up as an API key rather than a domain name.
        assertEquals(d1, getEnterpriseDomain(ed.getApiKey(), true).getDomainName());
        assertTrue(getEnterpriseDomains().stream().map(EnterpriseDomain::getDomainName).toList().containsAll(List.of(d1, d2)));
        // The update renames d1 to d3 and keeps its API key. Of the two IP pairs given, one
        // authorized IP ends up stored, as the count below shows.
        assertTrue(updateEnterpriseDomain(ed.getApiKey(), d3, owner, 0, 1, new String[] { "bad", IP }, new String[] { "", IP }));
        assertNull(getEnterpriseDomain(d1, false));
        assertEquals(ed.getApiKey(), getEnterpriseDomain(d3, false).getApiKey());
        String zaid = RestProtoUtil.getZAIDFromAccountName(d3);
        assertEquals(1, Accounts.getAuthorizedIpURI(zaid, d3).GETS().length);
        // The same reversed range that fails with IP102 on add fails with Z101 on update.
        fails(IAMErrorCode.Z101, () -> updateEnterpriseDomain(ed.getApiKey(), d3, owner, 0, 1, new String[] { nextIP() }, new String[] { IP }));
        assertEquals(1, Accounts.getAuthorizedIpURI(zaid, d3).GETS().length, "a rejected range keeps the IPs the domain had");
        // Deleting disables the account and removes the domain row and the cached entry. A second
        // delete returns false, and the name can then be added afresh.
        assertTrue(deleteEnterpriseDomain(d3));
        assertFalse(Accounts.getAccountURI(zaid).GET().getIsEnabled());
        assertNull(Accounts.getDomainURI(zaid, d3).GET());
        assertNull(getEnterpriseDomain(d3, false));
        assertFalse(getEnterpriseDomains().stream().anyMatch(d -> d.getDomainName().equals(d3)));
        assertFalse(deleteEnterpriseDomain(d3));
        assertTrue(addEnterpriseDomain(d3, owner, 0, "AaaServer", new String[0], new String[0]));
    }

    @Test
    void p22MigrateUser() throws Exception {
        // Migrating a member moves it to a new personal account. Its zaid changes, its email and
        // password carry over, and the org no longer lists it; a negative zuid fails with Z101.
        Org o = org();
        long m = member(o);
        String email = user(m).getPrimaryEmail();
        migrateUser(m);
        User moved = Util.USERAPI.getUser(m);
        assertNotEquals(String.valueOf(o.zoid()), moved.getZaid());
        assertEquals(email, moved.getPrimaryEmail());
        assertEquals(AccountsConstants.AccountType.PERSONAL.toString(), Accounts.getAccountURI(moved.getZaid()).GET().getAccountType());
        assertNull(Accounts.getUserURI(String.valueOf(o.zoid()), m).GET());
        assertTrue(verifyPassword(moved, PWD));
        fails(IAMErrorCode.Z101, () -> migrateUser(-11));
    }

    @Test
    void p23OrgUPAuthTokens() throws Exception {
        Org o = org();
        long m = member(o);
        // The admin's token is made from the org object with a value of 30, and the member's from
        // its password. A wrong password fails with U110.
        OrgUPAuthToken t1 = addOrgUPAuthToken(o.admin(), Util.ORGAPI.getOrg(o.zoid()), 30);
        OrgUPAuthToken t2 = addOrgUPAuthToken(m, o.zoid(), PWD, -1);
        assertNotNull(t1);
        assertNotNull(t2);
        assertEquals(o.admin(), getOrgUPAuthToken(t1.getAuthToken()).getZUID());
        assertEquals(m, getOrgUPAuthToken(o.zoid(), m, t2.getAuthToken()).getZUID());
        fails(IAMErrorCode.U110, () -> addOrgUPAuthToken(m, o.zoid(), "wrong", -1));
        // getZIDForUniqueToken answers only once; the second lookup of the same token gives null.
        assertEquals(m, getZIDForUniqueToken(t2.getAuthToken()));
        assertNull(getZIDForUniqueToken(t2.getAuthToken()));
        // Deleting all tokens of the org leaves the admin's token unfound.
        assertTrue(deleteAllOrgUPAuthToken(o.zoid()));
        assertNull(getOrgUPAuthToken(t1.getAuthToken()));
    }

    @Test
    void p24ClientAuthForServiceDomain() throws Exception {
        String svc = uniq("P24S"), other = uniq("P24O");
        OAuthResource.OAuthClientURI clients = OAuthResource.getOAuthClientURI(OAuth2Util.OAuthAppGroup.SYSTEM.getOAuthAppGroupID());
        clients.POSTONPUT(OAuthResourceProto.OAuthAppGroup.OAuthClient.newBuilder().setClientId(svc).setClientType(1).setClientDomain(".*\\.p24\\.example\\.org").build());
        clients.POSTONPUT(OAuthResourceProto.OAuthAppGroup.OAuthClient.newBuilder().setClientId("ZohoCommonService").setClientType(1).setClientDomain("common\\.example\\.org").build());
        clients.POSTONPUT(OAuthResourceProto.OAuthAppGroup.OAuthClient.newBuilder().setClientId(other).setClientType(2).setClientDomain(".*").build());
        // Cleared so the next check loads the client list with these entries.
        clearCache();
        assertTrue(isClientAuthAllowedForServiceDomain(svc, "www.p24.example.org"));
        assertTrue(isClientAuthAllowedForServiceDomain(svc, "common.example.org"));
        assertTrue(isClientAuthAllowedForServiceDomain("Unknown", "common.example.org"));
        assertFalse(isClientAuthAllowedForServiceDomain(svc, "p24.example.org.evil.example"));
        assertFalse(isClientAuthAllowedForServiceDomain(other, "any.example.org"));
        assertFalse(isClientAuthAllowedForServiceDomain(svc, ""));
        // a client domain that does not compile fails the load, which is tried again once it is mended
        OAuthResourceProto.OAuthAppGroup.OAuthClient bad = OAuthResourceProto.OAuthAppGroup.OAuthClient.newBuilder().setClientId(uniq("P24B")).setClientType(1).setClientDomain("*.p24b.example.org").build();
        String later = uniq("P24C");
        clients.POSTONPUT(bad);
        clients.POSTONPUT(OAuthResourceProto.OAuthAppGroup.OAuthClient.newBuilder().setClientId(later).setClientType(1).setClientDomain(".*\\.p24c\\.example\\.org").build());
        clearCache();
        assertFalse(isClientAuthAllowedForServiceDomain(later, "www.p24c.example.org"));
        // Once the bad entry is replaced by a valid pattern, the next check succeeds without an
        // explicit clearCache.
        clients.POSTONPUT(bad.toBuilder().setClientDomain(".*\\.p24b\\.example\\.org").build());
        assertTrue(isClientAuthAllowedForServiceDomain(later, "www.p24c.example.org"));
    }

    @Test
    void p25SuggestUserNames() throws Exception {
        // Twenty suggestions made without an availability check include the plain names and their
        // dot and underscore joins. After a user is added with fn, the three checked suggestions
        // are the ln-based forms ending in @localhost.
        String fn = uniq("fn"), ln = uniq("ln");
        List<String> all = suggestUserName(fn, ln, false, -1);
        assertTrue(all.containsAll(List.of(fn, ln, fn + "." + ln, ln + "_" + fn)));
        assertEquals(20, all.size());
        Util.USERAPI.addUser(uniq("p") + "@mail.example.net", fn, PWD, "Per Son", null, null, null, null, null, null, null);
        List<String> three = suggestUserName(fn, ln, true, 3);
        assertEquals(List.of(ln + "@localhost", fn + ln + "@localhost", ln + fn + "@localhost"), three);
        // The expected list holds the single element fn + "." (ln.substring(0, 0) is empty), so
        // this only checks that asking for one suggestion returns exactly one.
        assertEquals(List.of(fn + "." + ln.substring(0, 0)).size(), suggestUserName(null, fn, false, 1).size());
        // A first name with a space or angle brackets fails with U103.
        fails(IAMErrorCode.U103, () -> suggestUserName("a b<>", null, false, 2));
    }

    /**
     * Creates an enabled account of type client named after a fresh domain and returns its zaid
     * through the one-element array. The EnterpriseDomain returned is built only in memory, with
     * that domain name and AaaServer.
     */
    static EnterpriseDomain clientDomain(String[] zaidOut) throws Exception {
        String d = uniq("client") + ".example.org";
        String zaid = Accounts.getAccountURI().POST(Account.newBuilder().setAccountName(d).setAccountType("client").setIsEnabled(true).build()).getResourceInstance();
        zaidOut[0] = zaid;
        EnterpriseDomain ed = new EnterpriseDomain();
        ed.setDomainName(d);
        ed.setServiceName("AaaServer");
        return ed;
    }

    /**
     * Kind 0 routes to ssoHandleClientUser and any other value to ssopHandleClientUser, both with
     * acp; the result is the JSON the handler wrote.
     */
    static JSONObject call(int kind, String zaid, EnterpriseDomain ed, Map<String, String> params) {
        StringWriter body = new StringWriter();
        if (kind == 0) {
            ssoHandleClientUser(zaid, request(params), response(body), "acp", ed);
        } else {
            ssopHandleClientUser(zaid, request(params), response(body), "acp", ed);
        }
        return reply(body);
    }

    @Test
    void p26ClientAccountFlows() throws Exception {
        // The sso path (kind 0) signs users up and in by email alone, while the ssop path (kind 1)
        // needs the password. A signup ticket begins with the new zuid and a dot.
        String[] z = new String[1];
        EnterpriseDomain ed = clientDomain(z);
        String e1 = uniq("c") + "@mail.example.net", e2 = uniq("c") + "@mail.example.net";
        JSONObject up = call(1, z[0], ed, Map.of("operation", "signup", "email", e1, "full_name", "Cli One", "password", "Client#Pw1"));
        assertEquals("success", up.getString("result"));
        String zuid = up.getString("zuid");
        assertTrue(up.getString("ticket").startsWith(zuid + "."));
        assertEquals("success", call(0, z[0], ed, Map.of("operation", "signup", "email", e2, "full_name", "Cli Two")).getString("result"));
        // A second signup with the same email is rejected with a cause string, not an exception.
        assertEquals("Client EmailAddress already exists", call(1, z[0], ed, Map.of("operation", "signup", "email", e1, "password", "x")).getString("cause"));
        assertEquals("success", call(1, z[0], ed, Map.of("operation", "signin", "email", e1, "password", "Client#Pw1")).getString("result"));
        assertEquals("INVALID_CREDENTIALS", call(1, z[0], ed, Map.of("operation", "signin", "email", e1, "password", "bad")).getString("cause"));
        assertEquals("success", call(0, z[0], ed, Map.of("operation", "signin", "email", e2)).getString("result"));
        assertEquals("No such user", call(0, z[0], ed, Map.of("operation", "signin", "email", uniq("n") + "@mail.example.net")).getString("cause"));
        // Forgot-password returns a digest that changepassword consumes. Signing in afterwards on
        // the ssop path without a password gives Invalid Input.
        JSONObject fp = call(1, z[0], ed, Map.of("operation", "forgotpassword", "email", e1));
        String digest = fp.getString("digest");
        assertEquals("success", call(1, z[0], ed, Map.of("operation", "changepassword", "DIGEST", digest, "password", "Client#Pw2")).getString("result"));
        assertTrue(ProtoUtil.verifyPassword(z[0], Long.parseLong(zuid), "Client#Pw2"));
        assertEquals("Invalid Input", call(1, z[0], ed, Map.of("operation", "signin", "email", e1)).getString("cause"));
        assertEquals("Invalid operation", call(0, z[0], ed, Map.of("operation", "other")).getString("cause"));
        // A null client id and a personal, non-client account are each rejected with their own
        // cause.
        assertEquals("Invalid client id", call(0, null, ed, Map.of()).getString("cause"));
        String personalZaid = zaid(personal());
        assertEquals("Invalid client account", call(1, personalZaid, ed, Map.of()).getString("cause"));
    }

    @Test
    void p26TicketsAndRedirects() throws Exception {
        String[] z = new String[1];
        EnterpriseDomain ed = clientDomain(z);
        String e1 = uniq("c") + "@mail.example.net", back = "http://" + ed.getDomainName() + "/home";
        assertEquals("success", call(1, z[0], ed, Map.of("operation", "signup", "email", e1, "full_name", "Cli", "password", "Client#Pw1")).getString("result"));
        // A redirect URL on the client's own domain yields a redirect_url to /oauthorize carrying
        // the ticket as zacode; a URL on another host yields no redirect_url.
        JSONObject in = call(1, z[0], ed, Map.of("operation", "signin", "email", e1, "password", "Client#Pw1", "redirecturl", back));
        assertTrue(in.getString("redirect_url").startsWith("http://" + ed.getDomainName() + "/oauthorize?state="));
        assertTrue(in.getString("redirect_url").endsWith("zacode=" + in.getString("ticket")));
        assertFalse(call(1, z[0], ed, Map.of("operation", "signin", "email", e1, "password", "Client#Pw1", "redirecturl", "http://elsewhere.example.org/")).has("redirect_url"));
        StringWriter body = new StringWriter();
        Account client = Accounts.getAccountURI(z[0]).GET();
        // With an API key, handleAccountSignIn writes a redirect to the central-desktop page
        // carrying the ticket and the original URL.
        handleAccountSignIn(request(Map.of("redirecturl", back, "apikey", "k1")), response(body), e1, "Client#Pw1", client, null, "AaaServer", ed.getDomainName(), false, true);
        assertTrue(reply(body).getString("redirect_url").contains("/internal/centraldesktop.zp?TICKET=" + reply(body).getString("ticket") + "&redirecturl=" + back));
        String app = uniq("P26App");
        AppResource.getAppURI().POST(AppResourceProto.App.newBuilder().setAppName(app).build());
        // The new app sets enable.tokenpair to false. getTicket then writes a 32-character ticket
        // that the user-ticket URI can find for that user.
        AppResource.getConfigurationURI(app).POST(AppResourceProto.App.Configuration.newBuilder().setConfigName("enable.tokenpair").setConfigValue("false").build());
        long p = personal();
        body = new StringWriter();
        getTicket(request(Map.of()), response(body), zaid(p), String.valueOf(p), null, app, ed.getDomainName(), false, false);
        String ticket = reply(body).getString("ticket");
        assertEquals(32, ticket.length());
        assertNotNull(AgentResource.getUserTicketURI(zaid(p), String.valueOf(p), ticket).GET());
    }

    @Test
    void p27JsonReplies() {
        // sendError accepts either text or an exception, whose message becomes the cause, and
        // sendResult writes each map entry as a JSON field.
        StringWriter ok = new StringWriter(), err = new StringWriter(), ex = new StringWriter(), res = new StringWriter();
        sendSuccessResponse(response(ok));
        sendError("bad thing", response(err));
        sendError(new IllegalStateException("boom"), response(ex));
        sendResult(Map.of("a", 1, "b", "two"), response(res));
        assertEquals("success", reply(ok).getString("result"));
        assertEquals("failure", reply(err).getString("result"));
        assertEquals("bad thing", reply(err).getString("cause"));
        assertEquals("boom", reply(ex).getString("cause"));
        assertEquals(1, reply(res).getInt("a"));
        assertEquals("two", reply(res).getString("b"));
    }
}

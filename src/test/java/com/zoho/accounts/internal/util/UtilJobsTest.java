/*
 * Exercises the static helpers of Util, and the idle sign-out path of SignOutQueue, against a
 * server that start brings up once for the whole class. Each test makes its own data under names
 * from uniq. Settings are changed through conf, which also drops the settings cache, and finally
 * blocks put them back so later tests see defaults. Requests are proxies from req that answer
 * getters, headers and parameters out of one map. Users come from user and sessions from session,
 * and hasSession checks a session by its ADT digest, so the token tests create, inspect and delete
 * sessions through these helpers.
 */
package com.zoho.accounts.internal.util;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.lang.reflect.Proxy;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.TimeZone;
import java.util.concurrent.Callable;

import javax.servlet.http.HttpServletRequest;

import org.apache.struts2.ActionContext;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.function.Executable;
import org.junit.jupiter.api.io.TempDir;
import org.yaml.snakeyaml.Yaml;

import com.adventnet.iam.CryptoUtil;
import com.adventnet.iam.IAMException;
import com.adventnet.iam.IAMProxy;
import com.adventnet.iam.Ticket;
import com.adventnet.iam.User;
import com.adventnet.iam.internal.MemCacheInternalUtil;
import com.adventnet.collaboration.Collaboration;
import com.adventnet.mfw.bean.BeanUtil;
import com.adventnet.iam.security.SecurityFilterProperties;
import com.adventnet.iam.security.SecurityUtil;
import com.sun.net.httpserver.HttpServer;
import com.zoho.accounts.Accounts;
import com.zoho.accounts.AccountsConfiguration;
import com.zoho.accounts.AccountsProto.Account;
import com.zoho.accounts.AgentResource;
import com.zoho.accounts.AgentResourceProto;
import com.zoho.accounts.AppResource;
import com.zoho.accounts.AppResourceProto.App;
import com.zoho.accounts.SystemResource;
import com.zoho.accounts.TokenPairManager.TokenPairAuthHeader;
import com.zoho.accounts.cache.MemCacheConstants;
import com.zoho.accounts.cache.MemCacheKey;
import com.zoho.accounts.cache.MemCacheUtil;
import com.zoho.accounts.dcl.DCLUtil;
import com.zoho.accounts.internal.AccountsService;
import com.zoho.accounts.internal.AccountsSetup;
import com.zoho.accounts.internal.AuthenticationParams;
import com.zoho.accounts.internal.Authenticator;
import com.zoho.accounts.internal.SignOutQueue;
import com.zoho.resource.RESTProperties;
import com.zoho.resource.ResourceException;

/** Utility jobs T1-T24 (static calls of Util) and the idle sign-out Q1, on data each test makes. */
class UtilJobsTest {

    static final String PWD = "Ut1l#Secret9";
    /**
     * Unseeded, so each run picks different addresses in publicIp; nothing else reads it.
     */
    static final Random RND = new Random();
    /**
     * Counter appended by uniq, so two calls that land on the same nanoTime remainder still give
     * different names.
     */
    static int seq;

    @BeforeAll
    static void start() {
        // Runs once before any test; every test needs the server started with home "server", and
        // t3Configuration asserts that getServerHome resolves to that directory.
        AccountsSetup.start("server");
    }

    static String uniq(String p) {
        // The remainder of nanoTime by 10^8 is written in base 36 and seq is added after it; for
        // example a remainder of 35 and seq 4 turn "T1App" into "T1Appz4".
        return p + Long.toString(System.nanoTime() % 100000000L, 36) + (seq++);
    }

    /** Sets (value null: removes) an AaaServer setting and drops the settings cache. */
    static void conf(String key, String value) throws Exception {
        // Every setting written here belongs to the AaaServer app.
        AppResource.ConfigurationURI u = AppResource.getConfigurationURI("AaaServer", key);
        // A null value deletes the key, which is how the finally blocks restore the default.
        if (value == null) {
            u.DELETE();
        } else {
            u.POSTONPUT(App.Configuration.newBuilder().setConfigName(key).setConfigValue(value).build());
        }
        // Without this the next read of AccountsConfiguration could still return the cached value,
        // and the assertion right after conf would see the old setting.
        AccountsConfiguration.clearConfiguration();
    }

    /** A request: "name", value pairs; a name is a parameter, a header or a no-argument getter. */
    static HttpServletRequest req(String... kv) {
        Map<String, String> m = new HashMap<>();
        // Arguments are read in pairs; an odd count throws at kv[i + 1], and a repeated name keeps
        // its last value.
        for (int i = 0; i < kv.length; i += 2) {
            m.put(kv[i], kv[i + 1]);
        }
        return (HttpServletRequest) Proxy.newProxyInstance(UtilJobsTest.class.getClassLoader(), new Class<?>[] {HttpServletRequest.class}, (p, meth, a) -> {
            // A call with no arguments is looked up by the method name, such as getServerName; a
            // call with arguments is looked up by its first argument, so
            // getParameter("redirect_uri") and getHeader("User-Agent") share one namespace with
            // the getters. Names that are not listed return null.
            String v = m.get(a == null ? meth.getName() : String.valueOf(a[0]));
            // Methods returning int parse the stored string, so "8081" becomes 8081 for
            // getServerPort; any int getter a test reaches must therefore be listed.
            return meth.getReturnType() == int.class ? Integer.valueOf(v) : v;
        });
    }

    static User user(String email) throws Exception {
        // addUser answers with a colon-separated string, and the field at index 1 is parsed as the
        // id passed to getUser.
        String[] r = com.adventnet.iam.internal.Util.USERAPI.addUser(email, null, PWD, "Util Tester", null, null, null, null, null, null, null).split(":");
        return com.adventnet.iam.internal.Util.USERAPI.getUser(Long.parseLong(r[1]));
    }

    static TokenPairAuthHeader session(User u) {
        // Only the server name and User-Agent are supplied; every other request value reads as
        // null.
        HttpServletRequest r = req("getServerName", "accounts.test", "User-Agent", "JUnit");
        // Returns the token-pair header whose auth token, BDT token and digest the token and
        // sign-out tests work with.
        return Authenticator.generateAccountsTokenPair(r, u.getZaid(), String.valueOf(u.getZUID()), null, new AuthenticationParams(r), -1);
    }

    static boolean hasSession(User u, String digest) throws Exception {
        // A session counts as present while the all-domains token record for its digest is
        // returned; tests call this before and after a deletion to see its effect.
        return Accounts.getUserAllDomainsTokenURI(u.getZaid(), u.getZUID(), digest).GET() != null;
    }

    static void await(Callable<Boolean> done) throws Exception {
        // The condition is checked before each 50 ms sleep, so one that is already true returns at
        // once; exceptions thrown by done propagate.
        for (long end = System.currentTimeMillis() + 10000; !done.call(); Thread.sleep(50)) {
            // After 10 seconds the next failed check ends the test with "timed out".
            assertTrue(System.currentTimeMillis() < end, "timed out");
        }
    }

    /** A public address not named in any file: first octet 11-99, the rest random. */
    static String publicIp() {
        // nextInt(89) gives 0 to 88, so the first octet runs from 11 to 99. The last octet is
        // fixed at 7 because withIpInfo covers the whole 0 to 255 block of the first three octets.
        return (11 + RND.nextInt(89)) + "." + RND.nextInt(256) + "." + RND.nextInt(256) + ".7";
    }

    static String home() {
        // Directory that holds dc_data.json, templates.yml, the screen templates and
        // cssjsConfig.yml, which the tests read to build their expected values.
        return Util.getServerHome() + "/conf/Accounts";
    }

    @Test
    void t1Install() throws Exception {
        // Checks what installation left behind: every default data space, the two extra spaces,
        // the AaaServer app, and each secret key and listener named in dc_data.json.
        assertTrue(Util.isInstalled());
        Collaboration spaces = (Collaboration) BeanUtil.lookup("CollaborationBean");
        for (AccountsService.Space s : AccountsService.Space.values()) {
            assertTrue(spaces.dataSpaceExists(s.getDefaultValue()), s.name());
        }
        assertTrue(spaces.dataSpaceExists("closedaccount") && spaces.dataSpaceExists("personalgroup"));
        assertNotNull(AppResource.getAppURI("AaaServer").GET());
        JSONObject dc = new JSONObject(Files.readString(Path.of(home(), "dc_data.json")));
        JSONArray keys = dc.getJSONArray("Secret_Key"), listeners = dc.getJSONArray("Listner");
        // Each array element is itself a JSON string, hence the second parse with new JSONObject.
        for (int i = 0; i < keys.length(); i++) {
            assertNotNull(Accounts.getSecretKeyURI("system", new JSONObject(keys.getString(i)).getString("key_label")).GET());
        }
        for (int i = 0; i < listeners.length(); i++) {
            assertNotNull(SystemResource.getListenerURI(new JSONObject(listeners.getString(i)).getString("name")).GET());
        }
        // the stored ZAC public key checks what the written private key signs
        Signature s = Signature.getInstance("SHA1withRSA");
        // The signature returned by getDCSignature is Base64 text that must verify as SHA1withRSA
        // over the same bytes, using the public key that zacPublicKey reads back.
        s.initVerify(zacPublicKey());
        s.update("zac".getBytes());
        assertTrue(s.verify(Base64.getDecoder().decode(Util.getDCSignature("zac"))));
        // addIAM3Data must create the system "verify" key with length 128 and validity period 30.
        Util.addIAM3Data();
        Account.SecretKey verify = Accounts.getSecretKeyURI("system", "verify").GET();
        assertEquals(128, verify.getKeyLength());
        assertEquals(30, verify.getValidityPeriod());
    }

    static PublicKey zacPublicKey() throws Exception {
        Account.SecretKey zac = Accounts.getSecretKeyURI("referenceaccount", "ZAC_SECRET_KEY").GET();
        // The stored key is marked with the algorithm "EXPORTED", and its secret holds Base64
        // X.509 bytes of an RSA public key; t1Install and the peer in t20ClearCaches both verify
        // with it.
        assertEquals("EXPORTED", zac.getKeyAlgorithm());
        return KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(Base64.getDecoder().decode(zac.getSecretKey().toStringUtf8())));
    }

    @Test
    void t1SeedOrderAndAppData(@TempDir Path dir) throws Exception {
        String app = uniq("T1App");
        String row = "<data><CONFIGURATION app_name='" + app + "' config_name='k' config_value='%s'/></data>";
        Files.writeString(dir.resolve("a.xml"), String.format(row, "from-a"));
        Files.writeString(dir.resolve("b.xml"), String.format(row, "from-b"));
        // The list repeats b.xml and holds a blank line; getOrderedFileList keeps first
        // occurrences in order and drops both, giving b.xml and then a.xml.
        Files.writeString(dir.resolve("seed.files.list"), "b.xml\na.xml\n\nb.xml\n");
        List<File> order = Util.getOrderedFileList(dir.resolve("seed.files.list").toString(), dir.toString());
        assertEquals(List.of("b.xml", "a.xml"), order.stream().map(File::getName).toList());
        // Both files write the same row, so the value that stands shows the load order: b first, a
        // last, leaving "from-a".
        Util.populateData(dir.toFile());
        assertEquals("from-a", AppResource.getConfigurationURI(app, "k").GET().getConfigValue());

        // The app file sits one level down in apps/sub, so populateApp has to search below the
        // directory it is given.
        Path appDir = Files.createDirectories(dir.resolve("apps/sub"));
        // The file also holds an APP element for Other; only the one matching app counts, which
        // gives 1 resource type, 1 configuration and 2 roles rather than 3.
        Files.writeString(appDir.resolve("app.xml"), "<data><APP app_name='" + app + "'>"
                + "<RESOURCETYPE resource_type_id='7' resource_name='Doc'><RESOURCEOPERATION operation_name='read'/></RESOURCETYPE>"
                + "<CONFIGURATION config_name='c1' config_value='v1'/><ROLE zarid='" + app + "-a' role_name='Admin'/>"
                + "<ROLE zarid='" + app + "-u' role_name='User'/></APP><APP app_name='Other'><ROLE zarid='x' role_name='X'/></APP></data>");
        Util.populateApp(dir.resolve("apps").toFile(), app);
        assertEquals(1, AppResource.getResourceTypeURI(app).GETS().length);
        assertEquals("v1", AppResource.getConfigurationURI(app, "c1").GET().getConfigValue());
        assertEquals(2, AppResource.getRoleURI(app).GETS().length);
        // After loading app data the thread-local flag "zid.generation.suspended" must read FALSE.
        assertEquals(Boolean.FALSE, com.zoho.resource.util.ThreadLocalObjects.getThreadLocal("zid.generation.suspended"), "id generation is resumed after the app data");
    }

    @Test
    void t2Templates(@TempDir Path dir) throws Exception {
        // The YAML maps a section name to template names and their subjects; the Util.MAIL_SUBJECT
        // section supplies the expected subjects.
        Map<String, Map<String, String>> yml = new Yaml().load(new FileInputStream(home() + "/templates.yml"));
        for (File f : new File(home(), "data/system/screen").listFiles()) {
            String name = f.getName().replace(".tpl", "");
            Account.AppAccount.Template t = Accounts.getTemplateURI("referenceaccount", "referencezaaid", name).GET();
            // Every .tpl file under screen must be stored unchanged under referenceaccount and
            // referencezaaid.
            assertEquals(Files.readString(f.toPath()), t.getTemplateHtml());
            String subject = yml.get(Util.MAIL_SUBJECT).get(name);
            assertEquals(subject, Util.getTemplateSubject(name));
            // Template type is 1 when the template has a mail subject and 0 when it does not.
            assertEquals(subject != null ? 1 : 0, t.getTemplateType());
        }
        // custom templates of an app account: new ones added, changed files updated, other files skipped
        String zaaid = uniq("zaaid"), subjectName = yml.get(Util.MAIL_SUBJECT).keySet().iterator().next();
        Path a = Files.writeString(dir.resolve(subjectName + ".tpl"), "<p>one</p>");
        Path b = Files.writeString(dir.resolve("plain.tpl"), "<p>two</p>");
        // notes.txt is not a .tpl file, so only two templates are expected.
        Files.writeString(dir.resolve("notes.txt"), "x");
        Util.populateCustomTemplates(dir.toFile().listFiles(), zaaid);
        Account.AppAccount.Template[] all = Accounts.getTemplateURI("referenceaccount", zaaid).GETS();
        assertEquals(2, all.length);
        assertEquals(yml.get(Util.MAIL_SUBJECT).get(subjectName), Accounts.getTemplateURI("referenceaccount", zaaid, subjectName).GET().getSubject());
        Files.writeString(b, "<p>changed</p>");
        // Moving the modified time a minute ahead makes the file count as newer than the stored
        // template, so the second call updates it.
        b.toFile().setLastModified(System.currentTimeMillis() + 60000);
        Util.populateCustomTemplates(new File[] {a.toFile(), b.toFile()}, zaaid);
        assertEquals("<p>changed</p>", Accounts.getTemplateURI("referenceaccount", zaaid, "plain").GET().getTemplateHtml());
        // a stored template that went missing is made again from its file
        Accounts.getTemplateURI("referenceaccount", "referencezaaid", "error").DELETE();
        Util.updateTemplates("error");
        assertEquals(Files.readString(Path.of(home(), "data/system/screen/error.tpl")), Accounts.getTemplateURI("referenceaccount", "referencezaaid", "error").GET().getTemplateHtml());
    }

    @Test
    void t3Configuration() throws Exception {
        // The contacts and feedback URLs end up in system properties, the runtime.config. prefix
        // sends tjobs.flag into the RESTProperties runtime config, and the last three switch mode
        // flags.
        String[][] settings = {{"contacts.server.url", "http://contacts.test:1"}, {"feedback.server.url", "http://feedback.test:2"},
            {"runtime.config.tjobs.flag", "on"}, {"readonly.resource.pattern", "audit.*"}, {"is.development.mode", "true"}, {"disable.multiaccount", "true"}};
        try {
            for (String[] s : settings) {
                conf(s[0], s[1]);
            }
            // Reloads the configuration so the new values reach system properties, RESTProperties
            // and the Util flags.
            Util.clearConfigurations();
            assertEquals("http://feedback.test:2", System.getProperty("feedback.server.url"));
            // The contacts URL lands under the different property name mycontacts.server.url.
            assertEquals("http://contacts.test:1", System.getProperty("mycontacts.server.url"));
            RESTProperties rp = RESTProperties.getInstance("Accounts");
            assertEquals("on", rp.getRuntimeConfig("tjobs.flag", null));
            assertEquals("audit.*", rp.getReadOnlyResourcePattern());
            assertTrue(Util.isDevelopmentMode() && Util.isMultiAccountDisabled());
            assertNotNull(IAMProxy.auditAPI);
        } finally {
            for (String[] s : settings) {
                conf(s[0], null);
            }
            Util.clearConfigurations();
        }
        assertFalse(Util.isDevelopmentMode() || Util.isMultiAccountDisabled() || Util.isClient());
        assertEquals("http://localhost:8080", System.getProperty("mycontacts.server.url"));
        // Read-only mode follows the app.readonly.mode system property at each call, with no
        // reload in between.
        System.setProperty("app.readonly.mode", "true");
        assertTrue(Util.isReadOnlyMode());
        System.clearProperty("app.readonly.mode");
        assertFalse(Util.isReadOnlyMode());
        assertEquals(new File("server").getAbsolutePath(), new File(Util.getServerHome()).getAbsolutePath());
        assertEquals(List.of("a", "b"), Util.parseRedisConfig("a,b"));
        long before = SecurityFilterProperties.getInstance("ROOT").getLastUpdatedTime();
        // A 2 ms pause means a reload within the same millisecond cannot leave lastUpdatedTime
        // unchanged, so the strict comparison holds.
        Thread.sleep(2);
        Util.reinitSecurityFilterProperties();
        assertTrue(SecurityFilterProperties.getInstance("ROOT").getLastUpdatedTime() > before);
    }

    @Test
    void t4OperationNames() throws Exception {
        // Operation ids are per app: 11 is "read" in a1 and "list" in a2.
        String a1 = uniq("OpsA"), a2 = uniq("OpsB");
        AppResource.getAppOperationsURI(a1).POST(App.AppOperations.newBuilder().setOperationId(11).setOperationName("read").build());
        AppResource.getAppOperationsURI(a1).POST(App.AppOperations.newBuilder().setOperationId(12).setOperationName("write").build());
        AppResource.getAppOperationsURI(a2).POST(App.AppOperations.newBuilder().setOperationId(11).setOperationName("list").build());
        // The id-to-name map is rebuilt here, after the POSTs, so it holds the new operations.
        Util.reinitServiceOperationIdNameMap();
        assertEquals("write", Util.getOperationName(a1, 12));
        assertEquals("list", Util.getOperationName(a2, 11));
        // An id that the app lacks, or an unknown app, yields null rather than an error.
        assertNull(Util.getOperationName(a2, 12));
        assertNull(Util.getOperationName("NoSuchApp", 11));
    }

    @Test
    void t5Apps() throws Exception {
        String a = uniq("AppA"), b = uniq("AppB");
        AppResource.getAppURI().POST(App.newBuilder().setAppName(a).setDefaultSubDomain(a.toLowerCase() + ".example.com").setHomePage("/home").build());
        AppResource.getAppURI().POST(App.newBuilder().setAppName(b).setDefaultSubDomain("http://" + b.toLowerCase() + ".example.com").build());
        // Reload so getApp and getAllApps see the two new apps.
        Util.clearConfigurations();
        assertEquals(a, Util.getApp(a.toLowerCase()).getAppName());
        assertTrue(Util.getAllApps().stream().map(App::getAppName).toList().containsAll(List.of(a, b, "AaaServer")));
        assertTrue(Util.isIAMRegisteredDomain(b.toUpperCase() + ".example.com"));
        assertFalse(Util.isIAMRegisteredDomain("unknown.example.com") || Util.isIAMRegisteredDomain(null));
        String base = "https://" + a.toLowerCase() + ".example.com";
        // The app URL is https plus the default subdomain plus the home page; a relative path
        // replaces the home page, an absolute URL comes back as given, and null names fall back to
        // AaaServer.
        assertEquals(base + "/home", Util.getAppURL(a));
        assertEquals(base + "/next", Util.getAppURL(a, "/next"));
        assertEquals("http://elsewhere.test/x", Util.getAppURL(a, "http://elsewhere.test/x"));
        assertEquals(Util.getAppURL("AaaServer"), Util.getAppURL((String) null, null));
        // Redirect precedence: redirect_uri first, then serviceurl, then the URL of the app named
        // by servicename, then AaaServer.
        assertEquals("http://r.test", Util.getRedirectUri(req("redirect_uri", "http://r.test", "serviceurl", "http://s.test")));
        assertEquals("http://s.test", Util.getRedirectUri(req("serviceurl", "http://s.test", "servicename", a)));
        assertEquals(base + "/home", Util.getRedirectUri(req("servicename", a)));
        assertEquals(Util.getAppURL("AaaServer"), Util.getRedirectUri(req()));
        assertEquals("AaaServer", Util.getIAMServiceName());
    }

    @Test
    void t6StaticUrls() throws Exception {
        // The config nests templates, then template name, then js or css, then local or
        // compressed, then a list of file names.
        Map<String, Map<String, Map<String, Map<String, List<String>>>>> yml = new Yaml().load(new FileInputStream(home() + "/static/cssjsConfig.yml"));
        String tpl = yml.get("templates").keySet().iterator().next();
        Map<String, Map<String, List<String>>> files = yml.get("templates").get(tpl);
        String js = files.get("js").get("local").get(0), css = files.get("css").get("local").get(0);
        assertTrue(Util.getJSFiles(tpl).startsWith("/js/" + js));
        assertTrue(Util.getCSSFiles(tpl).startsWith("/css/" + css));
        assertTrue(Util.getJsContents(tpl).contains("src='/accounts/js/" + js + "'"));
        assertTrue(Util.getCssContents(tpl).contains("href='/accounts/css/" + css + "'"));
        // An unknown template gives an empty string for contents but null for the file list.
        assertEquals("", Util.getJsContents("none"));
        assertNull(Util.getJSFiles("none"));
        // getServerPort is answered through the int branch of req, so "8081" becomes 8081.
        HttpServletRequest r = req("getScheme", "http", "getServerName", "h.test", "getServerPort", "8081", "getContextPath", "/c");
        assertEquals("http://h.test:8081/c", Util.getServerURL(r, true));
        // With false flags the URL is scheme-relative and leaves out the context path.
        assertEquals("//h.test:8081", Util.getServerURL(r, false, false));
        assertEquals("//h.test:8081/c/accounts", Util.getAccountsImageUrl(r));
        try {
            conf("use.static.server", "true");
            conf("use.static.compressedfiles", "true");
            conf("js.static.domain", "js.static.test");
            conf("css.static.domain", "css.static.test");
            // The static map is rebuilt after the settings change, and again in finally, so the
            // static-server URLs apply only inside this block.
            Util.initStaticJsCssMap();
            // Static URLs take the form "//domain/iam/" plus the version, and the compressed file
            // names replace the local ones.
            String jsUrl = "//js.static.test/iam/" + Util.getZSVersion();
            assertEquals(jsUrl, Util.getJSStaticURL("iam"));
            assertEquals(jsUrl, Util.getAccountsJsUrl(r));
            assertEquals("//css.static.test/iam/" + Util.getZSVersion(), Util.getAccountsCssUrl(r));
            assertTrue(Util.getJsContents(tpl).contains("src='" + jsUrl + "/js/" + files.get("js").get("compressed").get(0) + "'"));
        } finally {
            for (String k : new String[] {"use.static.server", "use.static.compressedfiles", "js.static.domain", "css.static.domain"}) {
                conf(k, null);
            }
            Util.initStaticJsCssMap();
        }
    }

    @Test
    void t7Validation() throws Exception {
        // Empty, null and the literal text "null" are all invalid.
        assertFalse(Util.isValid("") || Util.isValid(null) || Util.isValidString("null"));
        assertTrue(Util.isValidString("x") && Util.isValidEmailId("a.b@example.com") && !Util.isValidEmailId("a@"));
        assertTrue(Util.isValidPhoneNumber("+14155550123") && !Util.isValidPhoneNumber("12ab"));
        assertFalse(Util.isValidPhoneNumber("4155550123", null));
        for (String ok : new String[] {"john.doe", "jane_roe7", "user42"}) {
            assertTrue(Util.isValidUserName(ok), ok);
        }
        // Rejected: too short, a double dot, a leading underscore, a trailing dot, all digits, 31
        // characters, and a space.
        for (String bad : new String[] {"jo", "john..doe", "_john1", "john1.", "1234567", "a".repeat(31), "john doe"}) {
            assertFalse(Util.isValidUserName(bad), bad);
        }
        // Passing false lifts the length rule, so "jo" passes.
        assertTrue(Util.isValidUserName("jo", false));
        assertTrue(Util.isSafeString("Hello, World: it's ok!") && !Util.isSafeString("<script>") && !Util.isSafeString(null));
        assertTrue(Util.isOrgAccount("ORG") && Util.isOrgAccount("PARTNER") && !Util.isOrgAccount("PERSONAL"));
        assertFalse(Util.isTimeExpired("system", System.currentTimeMillis()));
        // A time 400 days back has expired for "system", while the current time has not.
        assertTrue(Util.isTimeExpired("system", System.currentTimeMillis() - 400L * 24 * 3600 * 1000));
        try {
            // With a minimum length of 3, "joe" becomes valid; the default rejects it, as the
            // check after finally shows.
            conf("min.username.length", "3");
            conf("user.blocked.email.domains", "blocked.test,other.test");
            assertTrue(Util.isValidUserName("joe"));
            assertTrue(Util.isBlockedUserRegisteredEmailDomain("other.test") && !Util.isBlockedUserRegisteredEmailDomain("fine.test"));
            // isBlockedEmailDomain takes a full address, while isBlockedUserRegisteredEmailDomain
            // takes a bare domain; both read the comma-separated list.
            assertTrue(Util.isBlockedEmailDomain("a@blocked.test") && !Util.isBlockedEmailDomain("a@fine.test"));
        } finally {
            conf("min.username.length", null);
            conf("user.blocked.email.domains", null);
        }
        assertFalse(Util.isValidUserName("joe") || Util.isBlockedUserRegisteredEmailDomain("other.test"));
    }

    @Test
    void t8RequestFacts(@TempDir Path dir) throws Throwable {
        // With no remote address the given default country is returned.
        assertEquals("de", Util.getValidCountryCode(req(), "de"));
        String ip = publicIp();
        withIpInfo(dir, ip, "JP", "Asia/Tokyo", () -> assertEquals("JP", Util.getValidCountryCode(req("getRemoteAddr", ip), null)));
        // This fixed address depends on a range in the shipped table.
        assertEquals("GB", Util.getValidCountryCode(req("getRemoteAddr", "198.51.100.7"), null), "a range of the shipped ipinfo.csv");
        assertTrue(Util.isMobileUserAgent("Mozilla/5.0 (iPhone; CPU iPhone OS 17_0)") && !Util.isMobileUserAgent("Mozilla/5.0 (X11; Linux x86_64)"));
        // The second argument caps the length: 7 characters of "Mozilla/5.0" leave "Mozilla".
        assertEquals("Mozilla", Util.getUserAgent(req("User-Agent", "Mozilla/5.0"), 7));
        assertFalse(Util.isIAM3Context());
        try {
            // isIAM3Context reads the request bound to the Struts ActionContext; /accounts/signin
            // counts and /feeds/accounts does not.
            ActionContext.of().withServletRequest(req("getRequestURI", "/accounts/signin", "getContextPath", "")).bind();
            assertTrue(Util.isIAM3Context());
            ActionContext.of().withServletRequest(req("getRequestURI", "/feeds/accounts", "getContextPath", "")).bind();
            assertFalse(Util.isIAM3Context());
        } finally {
            // Clearing keeps the bound request from leaking into later tests on this thread.
            ActionContext.clear();
        }
    }

    /** Runs the check with the IP table holding one range around ip. */
    static void withIpInfo(Path dir, String ip, String country, String zone, Executable check) throws Throwable {
        String net = ip.substring(0, ip.lastIndexOf('.') + 1);
        Path f = Files.writeString(dir.resolve("ipinfo.csv"), "# test range\n" + net + "0," + net + "255," + country + "," + zone + "\n");
        try {
            // The setting points at the temp file only while check runs, and finally restores the
            // shipped table even when the check fails.
            conf("ipinfo.file", f.toString());
            check.execute();
        } finally {
            conf("ipinfo.file", null);
        }
    }

    @Test
    void t9UserName() throws Exception {
        // A given name wins over the email, and two nulls give null.
        assertEquals("given", Util.computeUserName("given", "a@b.test"));
        assertNull(Util.computeUserName(null, null));
        String random = Util.computeUserName(null, "jane.roe@x.test");
        // By default the name is a random id of the form UN, digits, R, digits, ID.
        assertTrue(random.matches("UN\\d+R\\d+ID"), random);
        try {
            // With random ids off, "jane.roe" loses its dot and gains digits, such as janeroe123;
            // the name must be valid and held by no user.
            conf("username.randomid.disable", "false");
            String name = Util.computeUserName(null, "jane.roe@x.test");
            assertTrue(name.matches("janeroe\\d+") && Util.isValidUserName(name), name);
            assertEquals(0, AgentResource.getUserNameURI("_@DOUBLE_SLASH@", "_@DOUBLE_SLASH@", name).GETS().length);
            // When the given name is empty the third argument is used, again with its dot removed.
            assertTrue(Util.computeUserName("", "a@b.test", "Screen.Name").matches("ScreenName\\d+"));
        } finally {
            conf("username.randomid.disable", null);
        }
    }

    @Test
    void t10Spam() throws Exception {
        try {
            // Only listed services are checked; T10Svc has its own pattern, so "JUNK" is not spam
            // there, while Other falls back to the global JUNK pattern.
            conf("antispam.enabled.services", "T10Svc,Other");
            conf("T10Svc.antispam.pattern", "SPAM,ABUSE");
            conf("antispam.pattern", "JUNK");
            assertTrue(Util.isSpamForService("T10Svc", "ABUSE") && Util.isSpamForService("Other", "JUNK"));
            // An unlisted service and null content are never spam.
            assertFalse(Util.isSpamForService("T10Svc", "JUNK") || Util.isSpamForService("None", "SPAM") || Util.isSpamForService("T10Svc", null));
        } finally {
            conf("antispam.enabled.services", null);
            conf("T10Svc.antispam.pattern", null);
            conf("antispam.pattern", null);
        }
        assertFalse(Util.isSpamForService("T10Svc", "ABUSE"));
        User spammer = user(uniq("spam") + "@example.net"), clean = user(uniq("clean") + "@example.net");
        // The stored status names the services after "SPAM:"; the assertions show the match
        // ignores case, so "T10Svc" and "mail" hit while "Crm" does not.
        Accounts.getUserSystemPropertiesURI(spammer.getZaid(), spammer.getZUID()).POSTONPUT(Account.User.UserSystemProperties.newBuilder().setSpamCheckStatus("SPAM:t10svc,Mail").build());
        String zuid = String.valueOf(spammer.getZUID());
        assertTrue(Util.isUserSpamForService("T10Svc", spammer.getZaid(), zuid) && Util.isUserSpamForService("mail", spammer.getZaid(), zuid));
        assertFalse(Util.isUserSpamForService("Crm", spammer.getZaid(), zuid));
        assertFalse(Util.isUserSpamForService("T10Svc", clean.getZaid(), String.valueOf(clean.getZUID())));
    }

    @Test
    void t11DCSignatures() throws Exception {
        String here = DCLUtil.getLocation();
        String sig = Util.getDCSignature("digest-1");
        // A signature made here validates for this location's DC only with the digest it was made
        // for.
        assertTrue(Util.validateDCSignature("digest-1", DCLUtil.getDCLocation(here), sig));
        assertFalse(Util.validateDCSignature("digest-2", DCLUtil.getDCLocation(here), sig));
        // The CSRF cookie is bound to the email, so another address fails.
        String cookie = Util.generateDCCsrfCookie("a@dc.test");
        assertTrue(Util.validateDCCsrfCookie("a@dc.test", cookie, here));
        assertFalse(Util.validateDCCsrfCookie("b@dc.test", cookie, here));
        // The timestamp is divided into buckets of 100000 units; a cookie from two buckets back
        // still validates, while one from five back is rejected.
        long now = Util.getDCStandardTimeStamp() / 100000;
        assertTrue(Util.validateDCCsrfCookie("a@dc.test", Util.generateDCCsrfCookie("a@dc.test", now - 2), here));
        assertFalse(Util.validateDCCsrfCookie("a@dc.test", Util.generateDCCsrfCookie("a@dc.test", now - 5), here));
    }

    @Test
    void t12TokenPairs() throws Exception {
        User u = user(uniq("tp") + "@example.net");
        TokenPairAuthHeader h1 = session(u), h2 = session(u);
        // The part after the last colon is the bare token, with no ids in front of it.
        String cookie = h1.getAuthtoken(), bare = cookie.substring(cookie.lastIndexOf(':') + 1);
        TokenPairAuthHeader noIds = TokenPairAuthHeader.getInstance(bare, null, false);
        // Resolving the digest of a header made without ids fills in its zuid and zaid, as the
        // next assertions show.
        String d1 = Util.getDigestADTFromTokenPair(noIds), d2 = Util.getDigestADTFromTokenPair(h2);
        assertEquals(String.valueOf(u.getZUID()), noIds.getZuid());
        assertEquals(u.getZaid(), noIds.getZaid());
        assertTrue(hasSession(u, d1) && hasSession(u, d2));
        // A token that does not resolve gives null rather than an exception.
        assertNull(Util.getDigestADTFromTokenPair(TokenPairAuthHeader.getInstance("garbage#bdt", null, false)));
        // The BDT digest computed from the ADT digest and the BDT token must equal the stored
        // base-domain token.
        String bdt = Util.getDigestBDTFromTokenPair(d1, h1.getBdtToken());
        assertEquals(bdt, Accounts.getUserBaseDomainTokenURI(u.getZaid(), String.valueOf(u.getZUID()), d1).GET().getBaseDomainToken());
        // Only the session for d1 goes; the second session of the same user stays.
        assertTrue(Util.deleteTokenPairADTToken(u, d1));
        assertFalse(hasSession(u, d1));
        assertTrue(hasSession(u, d2));
        // An API token made for session d2 resolves back to the user's zaid, while an unknown
        // token throws IAMException.
        String api = Authenticator.checkAndGenerateTokenPairAuthToken(u.getZaid(), String.valueOf(u.getZUID()), d2, AccountsInternalConst.TokenPairAuthoTokenType.API, "svc.test");
        assertEquals(u.getZaid(), Util.getInstanceForAPITokenWithZAID(api, "svc.test", false).getZaid());
        assertThrows(IAMException.class, () -> Util.getInstanceForAPITokenWithZAID("not-a-token", null, false));
        assertTrue(Util.deleteTokenPairDBTicket(u, h2.getAuthtoken()), "a session cookie signs its session out");
        assertFalse(hasSession(u, d2));
        // an old-model ticket is deleted from the user tickets
        String ticket = uniq("oldticket");
        AgentResource.getUserTicketURI(u.getZaid(), u.getZUID()).POST(AgentResourceProto.ZAID.ZUID.UserTicket.newBuilder().setTicket(ticket).setCreatedTime(1).build());
        try {
            conf("disable.iamticket.model", "false");
            assertTrue(Util.deleteTokenPairDBTicket(u, ticket));
            assertNull(AgentResource.getUserTicketURI(u.getZaid(), String.valueOf(u.getZUID()), ticket).GET());
        } finally {
            conf("disable.iamticket.model", null);
        }
        assertFalse(Util.isSmartTicketCachingEnabled());
        // Smart ticket caching turns on only when all three settings are "true"; finally removes
        // them so the default stays off.
        String[] smart = {"smart.ticket.delete", "smart.ticket.delete.use.iam2.mc", "iam2.memcache"};
        try {
            for (String k : smart) {
                conf(k, "true");
            }
            assertTrue(Util.isSmartTicketCachingEnabled());
        } finally {
            for (String k : smart) {
                conf(k, null);
            }
        }
    }

    @Test
    void t13Hashes() throws Exception {
        String md5 = Util.generateMD5Ticket("1", "2"), sha = Util.generateSHA512Ticket("a", "b"), acp = Util.generateACPSecret("9", null);
        // MD5 gives 32 lower-case hex digits, and the SHA-512 and ACP secrets give 128.
        assertTrue(md5.matches("[0-9a-f]{32}") && sha.matches("[0-9a-f]{128}") && acp.matches("[0-9a-f]{128}"), md5 + " " + sha + " " + acp);
        // Equal inputs give a different MD5 ticket on each call, so generation adds something that
        // varies.
        assertNotEquals(md5, Util.generateMD5Ticket("1", "2"));
    }

    @Test
    void t14Digests() throws Exception {
        String plain = uniq("dg");
        Accounts.getDigestURI("system").POST(Account.Digest.newBuilder().setDigest(plain).setDigestType(3).setZid("1").build());
        // a new digest is kept encrypted; the client is shown the decrypted "<zid>-<random>" form
        String prefixed = CryptoUtil.decrypt("iamsecret", Accounts.getDigestURI("system").POST(Account.Digest.newBuilder().setDigestType(4).setZid("2").build()).getResourceInstance());
        assertEquals("1", Util.getDigest(plain, null).getZid());
        assertEquals("2", Util.getDigest(prefixed, null).getZid());
        // A type criterion filters the lookup: type 4 finds zid 2, while type 3 misses the same
        // digest and gives null.
        assertEquals("2", Util.getDigest("system", prefixed, new com.zoho.resource.Criteria(Accounts.RESOURCE.DIGEST.DIGEST_TYPE, 4)).getZid());
        assertNull(Util.getDigest(prefixed, new com.zoho.resource.Criteria(Accounts.RESOURCE.DIGEST.DIGEST_TYPE, 3)));
        assertNull(Util.getDigest(uniq("none"), null));
        // A digest counts as prefixed when it holds a dash: "1-2" does and "12" does not.
        assertTrue(Util.hasPrefixInDigest("1-2") && !Util.hasPrefixInDigest("12"));
    }

    @Test
    void t15OAuthUrls() throws Exception {
        // The expected state is the service URL transformed for AaaServer and the present DC
        // location.
        String state = "state=" + DCLUtil.transformUrl("https://svc.test/app?x=1", "AaaServer", DCLUtil.getPresentLocation(), true);
        // The first flag puts oauthorize at the host root, the second adds the context path, and
        // with both false the URL comes back unchanged.
        assertEquals("https://svc.test/oauthorize?" + state, Util.getOAuthorizeUrl("AaaServer", "https://svc.test/app?x=1", true, false));
        assertEquals("https://svc.test/ctx/oauthorize?" + state, Util.getOAuthorizeUrl("AaaServer", "https://svc.test/app?x=1", false, true, "/ctx"));
        assertEquals("https://svc.test/app", Util.getOAuthorizeUrl("AaaServer", "https://svc.test/app", false, false));
        String app = uniq("OAuthApp");
        // An app with custom.oauthorize.url set to "true" is sent to "~oauthrize~" instead.
        AppResource.getConfigurationURI(app).POST(App.Configuration.newBuilder().setConfigName("custom.oauthorize.url").setConfigValue("true").build());
        assertTrue(Util.getOAuthorizeUrl(app, "https://svc.test/", true, false).startsWith("https://svc.test/~oauthrize~?state="));
        // The service URL is encoded as a parameter after the ticket.
        assertEquals("https://svc.test/reauth/authorize?ticket=t1&serviceurl=" + com.zoho.accounts.AccountsUtil.encode("https://svc.test/a b"),
                Util.getReAuthAuthorizeUrl("https://svc.test/a b", "t1"));
    }

    @Test
    void t16RoleMapping(@TempDir Path dir) throws Exception {
        String a = uniq("RoleA"), b = uniq("RoleB"), c = uniq("RoleC");
        StringBuilder xml = new StringBuilder("<data>");
        for (String app : new String[] {a, b, c}) {
            xml.append("<APP app_name='").append(app).append("'>");
            for (String role : new String[] {"Admin", "SuperAdmin", "User", "Viewer"}) {
                xml.append("<ROLE zarid='").append(app).append('-').append(role).append("' role_name='").append(role).append("'/>");
            }
            xml.append("</APP>");
        }
        // c gets a second APP element carrying its settings, so the expected results for c rely on
        // populateApp reading every element with its name.
        xml.append("<APP app_name='").append(c).append("'><CONFIGURATION config_name='sync.allroles' config_value='false'/>")
            .append("<CONFIGURATION config_name='sync.update.roles' config_value='false'/><CONFIGURATION config_name='default.role' config_value='viewer'/></APP></data>");
        Files.writeString(dir.resolve("roles.xml"), xml.toString());
        for (String app : new String[] {a, b, c}) {
            Util.populateApp(dir.toFile(), app);
        }
        // Org role 0 maps to User, 1 to Admin and 2 to SuperAdmin.
        assertEquals(a + "-Admin", Util.getAppAccountRoleForOrgRole(1, a));
        assertEquals(a + "-SuperAdmin", Util.getAppAccountRoleForOrgRole(2, a));
        assertEquals(a + "-User", Util.getAppAccountRoleForOrgRole(0, a));
        // With a current role, org role 1 still gives Admin and 0 gives User, while 2 keeps the
        // current Viewer and falls back to SuperAdmin when it is null.
        assertEquals(a + "-Admin", Util.getAppAccountRoleForOrgRole(1, a, a + "-User"));
        assertEquals(a + "-Viewer", Util.getAppAccountRoleForOrgRole(2, a, a + "-Viewer"));
        assertEquals(a + "-SuperAdmin", Util.getAppAccountRoleForOrgRole(2, a, null));
        assertEquals(a + "-User", Util.getAppAccountRoleForOrgRole(0, a, a + "-Viewer"));
        // Roles cross apps by role name: Viewer in b becomes Viewer in a.
        assertEquals(a + "-Viewer", Util.getAppAccountRoleForAnotherAppRole(b + "-Viewer", b, a));
        assertTrue(Util.isAppAccountRoleSyncNeeded(a) && Util.isAppAccountRoleUpdateNeeded(a));
        // c turns off both role sync and role update.
        assertFalse(Util.isAppAccountRoleSyncNeeded(c) || Util.isAppAccountRoleUpdateNeeded(c));
        // c's default.role of "viewer" replaces the mapped role, even for SuperAdmin or Admin.
        assertEquals(c + "-Viewer", Util.getAppAccountRoleForOrgRole(2, c));
        assertEquals(c + "-Viewer", Util.getAppAccountRoleForAnotherAppRole(b + "-Admin", b, c));
    }

    @Test
    void t17MailClientIP() throws Exception {
        String domain = uniq("mc") + ".example.com";
        String[] r = com.adventnet.iam.internal.Util.USERAPI.addUserAndOrg("admin@" + domain, null, domain, PWD, "Org Admin", null, "us", "en", "America/New_York", null, null).split(":");
        User orgUser = com.adventnet.iam.internal.Util.USERAPI.getUser(Long.parseLong(r[1]));
        // net is the first three octets with a dot; other swaps the first digit between 1 and 9,
        // so for "42.x.y.7" it gives "92.x.y.7", outside the authorized range.
        String ip = publicIp(), net = ip.substring(0, ip.lastIndexOf('.') + 1), other = (ip.startsWith("9") ? "1" : "9") + ip.substring(1);
        Accounts.getAuthDomainURI(orgUser.getZaid()).POST(Account.AuthDomain.newBuilder().setDomainName("office").build());
        Accounts.getAuthorizedIpURI(orgUser.getZaid(), "office").POST(Account.AuthDomain.AuthorizedIp.newBuilder().setFromIp(net + "0").setToIp(net + "255").build());
        // Before the policy is enabled any IP is allowed, even one outside the range.
        assertTrue(Util.isIPAllowedForMailClient(orgUser, other));
        Accounts.getAuthDomainPolicyURI(orgUser.getZaid(), "office", "ENABLE_MAIL_CLIENT_IP_RESTRICTION").POSTONPUT(Account.AuthDomain.AuthDomainPolicy.newBuilder().setPolicyValue("true").build());
        assertTrue(Util.isIPAllowedForMailClient(orgUser, ip));
        assertFalse(Util.isIPAllowedForMailClient(orgUser, other));
        // With the policy on, a null IP is refused.
        assertFalse(Util.isIPAllowedForMailClient(orgUser, null));
        // A user created on their own, with no org policy, is allowed from anywhere.
        assertTrue(Util.isIPAllowedForMailClient(user(uniq("solo") + "@example.net"), other));
    }

    @Test
    void t18PrimaryMobile() throws Exception {
        User u = user(uniq("mob") + "@example.net"), v = user(uniq("mob") + "@example.net");
        Accounts.getUserMobileURI(u.getZaid(), u.getZUID()).POST(Account.User.UserMobile.newBuilder().setMobile("4155550101").setIsPrimary(true).setIsVerified(false).build());
        Accounts.getUserMobileURI(u.getZaid(), u.getZUID()).POST(Account.User.UserMobile.newBuilder().setMobile("4155550102").setIsPrimary(false).setIsVerified(true).build());
        // The only primary number is unverified, and the verified one is not primary, so neither
        // is returned.
        assertNull(Util.getUserPrimaryMobileNo(u.getZaid(), String.valueOf(u.getZUID())));
        Accounts.getUserMobileURI(u.getZaid(), u.getZUID()).POST(Account.User.UserMobile.newBuilder().setMobile("4155550103").setIsPrimary(true).setIsVerified(true).build());
        // Only a number that is both primary and verified is returned.
        assertEquals("4155550103", Util.getUserPrimaryMobileNo(u.getZaid(), String.valueOf(u.getZUID())).getMobile());
        assertNull(Util.getUserPrimaryMobileNo(v.getZaid(), String.valueOf(v.getZUID())));
    }

    @Test
    void t19TimeZones(@TempDir Path dir) throws Throwable {
        String ip = publicIp();
        withIpInfo(dir, ip, "AU", "Australia/Sydney", () -> {
            ArrayList<TimeZone> zones = Util.getTimeZones(req("getRemoteAddr", ip));
            assertTrue(zones.size() > 1);
            for (int i = 1; i < zones.size(); i++) {
                // Zones come back sorted by raw offset in strictly rising order, so no two share
                // an offset.
                assertTrue(zones.get(i - 1).getRawOffset() < zones.get(i).getRawOffset());
            }
            ArrayList<String> ids = Util.getTimeZoneIdsAsString(req("getRemoteAddr", ip));
            // For the AU range only Australia/ and Antarctica/ ids are accepted.
            assertTrue(ids.stream().allMatch(id -> id.startsWith("Australia/") || id.startsWith("Antarctica/")), ids.toString());
            assertEquals(ids.size(), Util.getTimeZonesAsString(req("getRemoteAddr", ip)).size());
            // The loopback address matches no range, so the list is empty.
            assertTrue(Util.getTimeZones(req("getRemoteAddr", InetAddress.getLoopbackAddress().getHostAddress())).isEmpty());
        });
        // The format is "(GMT +h:mm) display name (id)"; negative offsets show a minus, as St
        // John's -3:30 does.
        assertEquals("(GMT +5:30) " + TimeZone.getTimeZone("Asia/Kolkata").getDisplayName() + " (Asia/Kolkata)", Util.getFormattedTimeZone("Asia/Kolkata"));
        assertTrue(Util.getFormattedTimeZone("America/St_Johns").startsWith("(GMT -3:30) "));
        assertTrue(Util.getFormattedTimeZone("GMT").startsWith("(GMT +0:00) "));
        assertEquals(List.of("Asia/Kolkata"), Util.getTimeZoneIdsAsString(req("getRemoteAddr", "203.0.113.9")), "a range of the shipped ipinfo.csv");
        // An unknown zone id comes back as given.
        assertEquals("Nowhere/City", Util.getFormattedTimeZone("Nowhere/City"));
        assertTrue(Util.getTimeZonesAsString(new ArrayList<>(List.of(TimeZone.getTimeZone("America/St_Johns")))).get(0).startsWith("(GMT -3:30) "));
    }

    @Test
    void t20ClearCaches() throws Exception {
        PublicKey zac = zacPublicKey();
        List<String> seen = new ArrayList<>();
        // Binding to port 0 lets the system pick a free loopback port.
        HttpServer peer = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        peer.createContext("/internal/", x -> {
            Map<String, String> q = new HashMap<>();
            for (String kv : x.getRequestURI().getRawQuery().split("&")) {
                q.put(kv.substring(0, kv.indexOf('=')), kv.substring(kv.indexOf('=') + 1));
            }
            // iscsignature is "<payload>-<signature>", split at the first dash; the signature is
            // URL-safe Base64 of SHA256withRSA over the service name, a dash and the payload,
            // checked with the ZAC public key.
            String[] sig = q.get("iscsignature").split("-", 2);
            boolean signed;
            try {
                Signature s = Signature.getInstance("SHA256withRSA");
                s.initVerify(zac);
                s.update((System.getProperty("iam.service.name", "iam") + "-" + sig[0]).getBytes(StandardCharsets.UTF_8));
                signed = s.verify(Base64.getUrlDecoder().decode(sig[1]));
            } catch (Exception e) {
                signed = false;
            }
            // Records the path and csmode of each call so the order and mode of the requests can
            // be asserted.
            seen.add(x.getRequestURI().getPath() + " " + q.get("csmode"));
            // The answer is a one-line properties body, which the caller parses into a Properties
            // whose text form is "{RESULT=true}".
            byte[] body = ("RESULT=" + signed + "\n").getBytes();
            x.sendResponseHeaders(200, body.length);
            x.getResponseBody().write(body);
            x.close();
        });
        peer.start();
        try {
            String host = "localhost:" + peer.getAddress().getPort();
            // The second host entry has a leading space and a trailing slash and must still reach
            // the peer; each host yields one request and one result.
            assertEquals(List.of("{RESULT=true}", "{RESULT=true}"), Util.clearCache(new String[] {host, " " + host + "/"}, "cs1"));
            assertEquals(List.of("{RESULT=true}"), Util.clearTemplateTableIDs(new String[] {host}));
            // clearTemplateTableIDs sends no csmode, so null is recorded.
            assertEquals(List.of("/internal/clearcache.jsp cs1", "/internal/clearcache.jsp cs1", "/internal/clearTemplateTableID.jsp null"), seen);
            assertEquals("true", Util.getResponseAsProperties("http://" + host + "/internal/clearcache.jsp?iscsignature=" + SecurityUtil.sign(), 2000).getProperty("RESULT"));
        } finally {
            peer.stop(0);
        }
        int port;
        // The port is bound and then closed, so nothing is expected to be listening when it is
        // called.
        try (ServerSocket closed = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            port = closed.getLocalPort();
        }
        // A failed connection gives an empty Properties rather than an exception.
        assertTrue(Util.getResponseAsProperties("http://localhost:" + port + "/x", 2000).isEmpty());
    }

    @Test
    void t21Alarm() throws Exception {
        // Mail is written as files under mail.outbox.dir, or under outbox/mail in the temp
        // directory.
        Path outbox = Path.of(System.getProperty("mail.outbox.dir", System.getProperty("java.io.tmpdir") + "/outbox/mail"));
        String subject = uniq("DiskFull");
        // Without alert.picker no mail is sent, which is why exactly one mail with this subject is
        // expected.
        Util.sendAlarm(subject, "no alert picker");
        try {
            conf("alert.picker", "ops@alarm.test");
            Util.sendAlarm(subject, "disk is full");
        } finally {
            conf("alert.picker", null);
        }
        List<String> mails = new ArrayList<>();
        try (var files = Files.list(outbox)) {
            for (Path p : files.toList()) {
                String m = Files.readString(p);
                if (m.contains(subject)) {
                    mails.add(m);
                }
            }
        }
        assertEquals(1, mails.size());
        assertTrue(mails.get(0).contains("To: ops@alarm.test") && mails.get(0).contains("From: " + AccountsConfiguration.ADMIN_EMAIL_ID.getValue()), mails.get(0));
        // The subject gets " ALARM @ " and the IAM URL appended, and the sender is the admin
        // email.
        assertTrue(mails.get(0).contains("Subject: " + subject + " ALARM @ " + com.adventnet.iam.internal.Util.getIAMURL()) && mails.get(0).contains("disk is full"));
    }

    @Test
    void t22LocalHost() throws Exception {
        assertEquals(InetAddress.getLocalHost().getHostAddress(), Util.getLocalHost());
        String before = Util.getIpAddress();
        // setIpAddress replaces what getIpAddress returns, and the old value is restored so other
        // tests see it.
        Util.setIpAddress("node-7.test");
        assertEquals("node-7.test", Util.getIpAddress());
        Util.setIpAddress(before);
    }

    @Test
    void t23Ear() throws Exception {
        String a = Util.earencrypt("user.email", "x@ear.test", true);
        // With true the same input always gives the same ciphertext; with false each call differs,
        // and both decrypt back.
        assertEquals(a, Util.earencrypt("user.email", "x@ear.test", true));
        assertNotEquals(a, Util.earencrypt("user.email", "y@ear.test", true));
        String b = Util.earencrypt("user.email", "x@ear.test", false);
        assertNotEquals(b, Util.earencrypt("user.email", "x@ear.test", false));
        assertEquals("x@ear.test", Util.eardecrypt("user.email", a, true));
        assertEquals("x@ear.test", Util.eardecrypt("user.email", b, false));
        // Decrypting under another field name throws.
        assertThrows(Exception.class, () -> Util.eardecrypt("user.phone", a, true));
    }

    @Test
    void t24Helpers(@TempDir Path dir) throws Exception {
        assertEquals("a+b%26c", Util.encode("a b&c"));
        // A null input encodes to the text "null".
        assertEquals("null", Util.encode(null));
        Path f = Files.writeString(dir.resolve("f.txt"), "héllo\nworld");
        assertEquals("héllo\nworld", Util.loadAsString(f.toString()));
        assertArrayEquals(Files.readAllBytes(f), Util.loadAsBytes(f.toString()));
        // Lines are joined with no separator and reading stops at the first empty line, so "l3" is
        // dropped.
        assertEquals("l1l2", Util.getAsString(new ByteArrayInputStream("l1\nl2\n\nl3".getBytes())));
        // Numbers and strings both count: 1 and "TRUE" are true, 0 and "no" are false, and null
        // gives the default.
        assertTrue(Util.getBoolean(1, false) && Util.getBoolean("TRUE", false) && Util.getBoolean(null, true));
        assertFalse(Util.getBoolean(0, true) || Util.getBoolean("no", true));
        // Each byte becomes two upper-case hex digits: 0x0f gives "0F" and 0xa0 gives "A0".
        assertEquals("0FA0", Util.bytesToHexaDecimal(new byte[] {0x0f, (byte) 0xa0}));
        assertEquals("AB", Util.bytesToString("AB".getBytes()));
        assertEquals(2, Util.getArray("a,b").length);
        assertEquals("a,b", Util.toCommaSperated(new String[] {"a", "b"}));
        // The host comes back in lower case, without scheme or path.
        assertEquals("sub.example.com", Util.getDomain("https://Sub.Example.com/x"));
        assertEquals("&lt;a&gt;", Util.getEncodedCharacter("<a>"));
        // A key with no translation comes back as itself.
        assertEquals("key.name", Util.getLocalizedValueForI18nKey("key.name"));
        String app = uniq("Paged");
        for (int i = 0; i < 130; i++) {
            AppResource.getConfigurationURI(app).POST(App.Configuration.newBuilder().setConfigName("k" + i).setConfigValue("v").build());
        }
        // fetchAll must return all 130 entries, and null rather than an empty array when there are
        // none.
        App.Configuration[] all = Util.fetchAll(AppResource.getConfigurationURI(app));
        assertEquals(130, all.length);
        assertNull(Util.fetchAll(AppResource.getConfigurationURI(uniq("Empty"))));
        // throwIAMException rethrows with the IAMErrorCode of the same name as the resource error
        // code.
        IAMException z102 = assertThrows(IAMException.class, () -> Util.throwIAMException(new ResourceException(ResourceException.ResourceErrorCode.Z102, "dup")));
        assertEquals(IAMException.IAMErrorCode.Z102, z102.getErrorCodeObj());
        IAMException z101 = assertThrows(IAMException.class, () -> Util.throwIAMException(new ResourceException(ResourceException.ResourceErrorCode.Z101, "x")));
        assertEquals(IAMException.IAMErrorCode.Z101, z101.getErrorCodeObj());
        assertEquals("en", Util.getDefaultLanguage());
        try {
            conf("default.language", "fr");
            assertEquals("fr", Util.getDefaultLanguage());
        } finally {
            conf("default.language", null);
        }
    }

    @Test
    void q1IdleSignOut() throws Exception {
        User u = user(uniq("idle") + "@example.net");
        // Three sessions of one user: one to be signed out, one kept busy, and one saved for the
        // user path.
        TokenPairAuthHeader idle = session(u), busy = session(u), other = session(u);
        String dIdle = Util.getDigestADTFromTokenPair(idle), dBusy = Util.getDigestADTFromTokenPair(busy), dOther = Util.getDigestADTFromTokenPair(other);
        // The API token is tied to the busy session, so a ticket carrying it resolves to dBusy.
        String apiToken = Authenticator.checkAndGenerateTokenPairAuthToken(u.getZaid(), String.valueOf(u.getZUID()), dBusy, AccountsInternalConst.TokenPairAuthoTokenType.API, "svc.test");
        long now = System.currentTimeMillis();
        // With cache.enabled on, sign-out reads the last access time from the ticket cache under
        // the digest plus "_lat".
        System.setProperty("cache.enabled", "true");
        try {
            // Ticket path with the cache on: the last access time is cached under the session's ADT digest
            MemCacheInternalUtil.putString(MemCacheConstants.TICKET, new MemCacheKey(dIdle + "_lat"), String.valueOf(now - 5 * 60000));
            MemCacheInternalUtil.putString(MemCacheConstants.TICKET, new MemCacheKey(dBusy + "_lat"), String.valueOf(now - 20 * 60000));
            SignOutQueue.enq(ticket(u, idle.getAuthtoken(), 1), now);
            await(() -> !hasSession(u, dIdle));
            assertTrue(hasSession(u, dBusy) && hasSession(u, dOther));
            SignOutQueue.enq(ticket(u, apiToken, 60), now);
            // A kept session has its cached last access time moved to at least now.
            await(() -> Long.parseLong(MemCacheUtil.get(MemCacheConstants.TICKET, new MemCacheKey(dBusy + "_lat"))) >= now);
            assertTrue(hasSession(u, dBusy));
        } finally {
            // Clearing the property sends the next calls through the in-process idle-timeout map.
            System.clearProperty("cache.enabled");
        }
        // User path with the in-process map
        TokenPairAuthHeader fresh = session(u);
        String dFresh = Util.getDigestADTFromTokenPair(fresh), t1 = uniq("tk"), t2 = uniq("tk");
        // t1 was last used 10 minutes ago against a 5-minute timeout, so its session is signed out
        // and its map entry removed.
        SignOutQueue.updateIdleTimeOut(t1, String.valueOf(now - 10 * 60000));
        SignOutQueue.enq(u, t1, dOther, now, 5);
        await(() -> SignOutQueue.getIdleTimeOut(t1) == null);
        assertFalse(hasSession(u, dOther));
        // t2 has no entry, so now is recorded and the session stays.
        SignOutQueue.enq(u, t2, dFresh, now, 5);
        await(() -> String.valueOf(now).equals(SignOutQueue.getIdleTimeOut(t2)));
        assertTrue(hasSession(u, dFresh) && hasSession(u, dBusy));
        // removeIdleTimeOut reports true for an entry that exists and leaves nothing behind.
        assertTrue(SignOutQueue.removeIdleTimeOut(t2) && SignOutQueue.getIdleTimeOut(t2) == null);
    }

    static Ticket ticket(User u, String ticket, int idleMinutes) {
        // The user's data is copied so the added keys do not change the User's own map;
        // IDLE_SESSION_TIMEOUT is in minutes.
        Map<String, Object> data = new HashMap<>(u.getData());
        data.put("TICKET", ticket);
        data.put("IDLE_SESSION_TIMEOUT", idleMinutes);
        return new Ticket(data);
    }
}

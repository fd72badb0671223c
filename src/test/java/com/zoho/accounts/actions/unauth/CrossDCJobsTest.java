/*
 * Drives the cross-DC sign-in actions of DCLHandshakeAction through the test Browser. start
 * installs the server and serves the provider stubs plus a route answering validategodigest.dc as
 * us. It also points us's registry entry at that server and registers this install's own public
 * key as eu's, so digests signed here verify on both sides. Each test then runs actions on Browser
 * calls. It checks forwards, redirects, cookies, the session state map, the Redis hand-over cache
 * and the eu digest records.
 */
package com.zoho.accounts.actions.unauth;

import static com.zoho.accounts.actions.unauth.DCLHandshakeAction.*;
import static org.junit.jupiter.api.Assertions.*;

import java.security.KeyFactory;
import java.security.interfaces.RSAPrivateCrtKey;
import java.security.spec.RSAPublicKeySpec;
import java.util.Base64;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONObject;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.adventnet.iam.internal.Util;
import com.google.protobuf.ByteString;
import com.sun.net.httpserver.HttpServer;
import com.zoho.accounts.Accounts;
import com.zoho.accounts.AccountsProto;
import com.zoho.accounts.SystemResource;
import com.zoho.accounts.SystemResourceProto.DCLocation;
import com.zoho.accounts.dcl.DCLUtil;
import com.zoho.accounts.internal.AccountsSetup;
import com.zoho.accounts.internal.fs.Browser;
import com.zoho.accounts.internal.fs.Browser.Call;
import com.zoho.resource.cluster.RedisNode;
import com.zoho.resource.redis.JedisPoolUtil;

/**
 * D1-D4: the cross-DC actions of DCLHandshakeAction, as a browser drives them. This JVM is DC "us"
 * (whose registry entry points at the test server answering validategodigest.dc) and, for calls
 * sent to the other DC, DC "eu" (system property iam.dc.location).
 */
class CrossDCJobsTest {

    static HttpServer server;
    static String base, usUrl;

    static class DCLocationURI extends com.zoho.resource.URI<DCLocationURI, DCLocation> {
        DCLocationURI(String location) {
            super(DCLocation.getDefaultInstance(), "DCLOCATION", "location", location);
        }
    }

    @BeforeAll
    static void start() throws Exception {
        AccountsSetup.start("server");
        // This route is what eu's handleCrossDCGoAuth reaches once us's registry entry points at
        // base. It runs as us, so the digest check takes the us side.
        server = Browser.providers(Map.of("/accounts/validategodigest.dc", c -> asDC("us", () -> action(c).validateCrossDCGoAuth())));
        base = "http://localhost:" + server.getAddress().getPort();
        // The new-user test signs in at this domain and expects the DC choice page.
        System.setProperty("iam.dlserver.safemode.domains", "safe.example.com");
        // Kept so stop can put the real us URL back. Otherwise later users of the registry would
        // send us calls to a stopped server.
        usUrl = DCLUtil.getDCLocation("us").getServerUrl();
        new DCLocationURI("us").PUT(DCLocation.newBuilder().setServerUrl(base).build());
        // eu's public key given to us (both DCs of this JVM sign with the key of its install)
        RSAPrivateCrtKey own = (RSAPrivateCrtKey) DCLUtil.getPrivateKey();
        // Rebuilds the public key from the private CRT key's modulus and public exponent,
        // X.509-encodes it and Base64-encodes it. eu's key is therefore the key this JVM signs
        // with.
        String pub = Base64.getEncoder().encodeToString(KeyFactory.getInstance("RSA").generatePublic(new RSAPublicKeySpec(own.getModulus(), own.getPublicExponent())).getEncoded());
        Accounts.getSecretKeyURI("system", "ZAC_SECRET_KEY_EU").POSTONPUT(AccountsProto.Account.SecretKey.newBuilder().setKeyLabel("ZAC_SECRET_KEY_EU").setSecretKey(ByteString.copyFromUtf8(pub)).build());
        // Reloads the DC settings so the new registry URL and eu key are read.
        DCLUtil.reinitConfigurations();
    }

    @AfterAll
    static void stop() throws Exception {
        // Undoes start in reverse; Browser.stop then clears the provider URL properties and stops
        // the server.
        System.clearProperty("iam.dlserver.safemode.domains");
        new DCLocationURI("us").PUT(DCLocation.newBuilder().setServerUrl(usUrl).build());
        DCLUtil.reinitConfigurations();
        Browser.stop(server);
    }

    interface Step {
        void run() throws Exception;
    }

    static void asDC(String location, Step step) throws Exception {
        // setProperty returns the old value, so the finally block can restore it, or clear it when
        // there was none. A failing step thus never leaves the JVM acting as the other DC.
        String before = System.setProperty("iam.dc.location", location);
        try {
            step.run();
        } finally {
            if (before == null) {
                System.clearProperty("iam.dc.location");
            } else {
                System.setProperty("iam.dc.location", before);
            }
        }
    }

    static DCLHandshakeAction action(Call c) {
        // Creates a fresh action per call, bound to that call's proxied request and response.
        DCLHandshakeAction a = new DCLHandshakeAction();
        a.withServletRequest(c.request);
        a.withServletResponse(c.response);
        return a;
    }

    @SuppressWarnings("unchecked")
    static Map<String, String> smap(Browser b, String dc) {
        // Returns the sign-in state map the actions keep in the session under smap, or an empty
        // map when it is absent.
        return (Map<String, String>) b.session(dc).getOrDefault("smap", Map.of());
    }

    static RedisNode redis() {
        return (RedisNode) JedisPoolUtil.getCorrectNode(JedisPoolUtil.Pools.EPHEMERAL_POOL, "");
    }

    static String dcSign(String digest) {
        return com.zoho.accounts.internal.util.Util.getDCSignature(digest);
    }

    static String email(String name, String domain) {
        // A base-36 nanoTime suffix after the name keeps each address new in the shared database.
        return name + Long.toString(System.nanoTime(), 36) + "@" + domain;
    }

    /** D2: the sign-in start (session secret), the user at Google's form, and the callback to goauthresponse.dc. */
    static Call googleCallback(Browser b, String email, String secret, String state) throws Exception {
        // The callback compares the returned state with this session secret; the mismatch test
        // passes differing values to hit that check.
        b.session("us").put("secret", secret);
        b.session("us").put("servicename", "AaaServer");
        // Posts the stub's authorize form with the chosen email. submit hands back the Location of
        // the stub's reply.
        String location = Browser.submit(base + "/stub/oauth2/google/authorize?client_id=stub-google-client&redirect_uri=" + Util.encode(Util.getIAMURL() + "/accounts/goauthresponse.dc")
                + "&state=" + state, "&email=" + Util.encode(email) + "&name=Dee+See");
        // Only the part from /accounts/ onward is replayed, since Browser calls take a path, not a
        // full URL.
        return b.get("us", location.substring(location.indexOf("/accounts/")), c -> action(c).handleDCGOAuthCallback());
    }

    @Test
    void d1CookieProbeScript() throws Exception {
        Browser b = new Browser();
        b.cookies.put("dcl_pfx", "us");
        Call c = b.get("us", "/accounts/dcl/exchange.dc", x -> action(x).exchangeDCLCookie());
        assertEquals("text/javascript", c.contentType);
        // The script is returned only when the dcl_pfx cookie names this DC. Another DC's prefix
        // or no cookie yields an empty body.
        assertEquals("(function(){if(window._sc){window._sc('us','localhost');}})()", c.text());
        b.cookies.put("dcl_pfx", "eu");
        assertEquals("", b.get("us", "/accounts/dcl/exchange.dc", x -> action(x).exchangeDCLCookie()).text());
        b.cookies.clear();
        assertEquals("", b.get("us", "/accounts/dcl/exchange.dc", x -> action(x).exchangeDCLCookie()).text());
    }

    @Test
    void d4SignInStateMapInTheSession() throws Exception {
        Browser b = new Browser();
        b.get("us", "/", c -> {
            setInState("token", "t1");
            // A null value leaves the earlier value in place.
            setInState("token", null);
            assertEquals("t1", getFromState("token"));
            assertEquals("none", getFromState("email", "none"));
            // An empty value reads as absent, so the default comes back.
            setInState("email", "");
            assertEquals("none", getFromState("email", "none"));
            removeFromState("token");
            assertNull(getFromState("token"));
            setInState("state", "s");
        });
        // The map is kept as a ConcurrentHashMap in the session, and cleanupState drops the whole
        // attribute.
        assertTrue(b.session("us").get("smap") instanceof ConcurrentHashMap);
        assertEquals("s", smap(b, "us").get("state"));
        b.get("us", "/", c -> cleanupState(c.request));
        assertNull(b.session("us").get("smap"));
        // The context was cleared when the request ended; these calls must not throw without one.
        setInState("outside", "a request");
        removeFromState("outside");
    }

    @Test
    void d2LocalUserIsHandedToThisDC() throws Exception {
        String email = email("local", "local.example.com");
        // An existing user makes the callback keep the sign-in on this DC.
        assertTrue(Util.USERAPI.addUser(email, "lo" + Long.toString(System.nanoTime(), 36), "L0cal#Secret9", "Lo Cal", "Lo", "GB", "en", "UTC", "127.0.0.1", "", "junit").startsWith("SUCCESS"));
        Browser b = new Browser();
        String secret = "Sec1" + System.nanoTime();
        Call c = googleCallback(b, email, secret, secret);
        assertEquals("/goauthresponse", c.forward);
        Map<String, String> state = smap(b, "us");
        assertEquals(email, state.get("email"));
        // hd-domain is the email's domain.
        assertEquals("local.example.com", state.get("hd-domain"));
        assertEquals("AaaServer", state.get("servicename"));
        assertTrue(new JSONObject(state.get("token")).has("id_token"));
    }

    @Test
    void d2d3NewUserChoosesTheOtherDCWhichFetchesTheSignIn() throws Exception {
        String secret = "SeCrEt" + System.nanoTime();
        Browser b = new Browser();
        // A new user at the safe-mode domain is offered the DC choice instead of being handled
        // here.
        Call c = googleCallback(b, email("safe", "safe.example.com"), secret, secret);
        assertEquals("/accounts/jsp/unauth/choose-dc.jsp", c.forward);
        assertEquals("Dee See", smap(b, "us").get("name"));
        assertTrue(smap(b, "us").get("image-url").endsWith("/stub/oauth2/google/photo?sz=0"));
        // The hand-over cache is a Redis hash keyed by the lowercased secret plus _gdcdigest. Its
        // mobile-cookie field holds the text null, since nothing set it.
        Map<String, String> cached = redis().hgetall(secret.toLowerCase() + "_gdcdigest");
        assertEquals("null", cached.get("mobile-cookie"));
        assertEquals(smap(b, "us").get("token"), cached.get("gtoken"));

        // Choosing eu redirects to eu's registry URL with a digest, switches the dcl_pfx cookie to
        // eu and clears this DC's state map.
        Call chosen = b.run(b.call("us", "POST", "/accounts/jsp/unauth/choose-dc.jsp", "choose", "eu", "state", "st1"), x -> redirectToRemoteDeployment(x.request, x.response));
        assertTrue(chosen.redirect.startsWith("http://localhost:8081/accounts/goauthcallback.dc?digest="), chosen.redirect);
        assertEquals("eu", b.cookies.get("dcl_pfx"));
        assertNull(b.session("us").get("smap"));
        String digest = chosen.redirectParams().get("digest");
        // The eu digest record keeps the lowercased secret in its email field.
        assertEquals(secret.toLowerCase(), SystemResource.getDCDigestURI("eu", digest).GET().getEmailId());

        String atEU = chosen.redirect.substring(chosen.redirect.indexOf("/accounts/"));
        // Run as eu, the callback checks the digest with us and rebuilds the eu session from the
        // cached hash.
        asDC("eu", () -> {
            Call handed = b.get("eu", atEU, x -> action(x).handleCrossDCGoAuth());
            assertEquals("/goauthresponse", handed.forward);
            assertEquals(secret.toLowerCase(), b.session("eu").get("secret"));
            assertEquals(cached.get("state"), smap(b, "eu").get("state"));
            assertEquals(cached.get("gtoken"), smap(b, "eu").get("token"));
            assertTrue(SystemResource.getDCDigestURI("eu", digest).GET().getIsValidated());
            // Success marks the digest validated and deletes the cache entry, which is why a
            // second use fails.
            assertTrue(redis().hgetall(secret.toLowerCase() + "_gdcdigest").isEmpty());
            // the digest is good for one hand-over only
            Call again = b.get("eu", atEU, x -> action(x).handleCrossDCGoAuth());
            assertEquals("/ui/unauth/openiderror.jsp", again.forward);
        });
    }

    @Test
    void d2ChoiceFormWithoutStateStillGoesToTheChosenDC() throws Exception {
        Browser b = new Browser();
        // A state JSON holding only a secret, with a form that sends no state, still redirects,
        // carrying an empty state parameter.
        b.session("us").put("smap", new ConcurrentHashMap<>(Map.of("state", new JSONObject().put("secret", "NoState" + System.nanoTime()).toString())));
        Call chosen = b.run(b.call("us", "POST", "/accounts/jsp/unauth/choose-dc.jsp", "choose", "eu"), x -> redirectToRemoteDeployment(x.request, x.response));
        assertTrue(chosen.redirect.startsWith("http://localhost:8081/accounts/goauthcallback.dc?digest="), chosen.redirect);
        assertEquals("", chosen.redirectParams().get("state"));
    }

    @Test
    void d2d3UserOfTheOtherDCIsSentThereWithItsNativeAppState() throws Exception {
        String secret = "Nat" + System.nanoTime();
        Browser b = new Browser();
        // Native-app state set before sign-in: invokeUri, queryParams and mobile-cookie.
        b.session("us").put("smap", new ConcurrentHashMap<>(Map.of("invokeUri", "http://localhost:8080/native/signin", "queryParams", "app=1", "mobile-cookie", "true")));
        // An email holding remote is placed at eu by the data-location stub, so the user is sent
        // straight to eu without the choice page.
        Call c = googleCallback(b, email("remote", "gmail.com"), secret, secret);
        assertTrue(c.redirect.startsWith("http://localhost:8081/accounts/goauthcallback.dc?digest="), c.redirect);
        assertEquals("app=1", redis().hgetall(secret.toLowerCase() + "_gdcdigest").get("queryParams"));
        asDC("eu", () -> {
            Call handed = b.get("eu", c.redirect.substring(c.redirect.indexOf("/accounts/")), x -> action(x).handleCrossDCGoAuth());
            // At eu the hand-over ends at invokeUri with queryParams appended, and it sets the
            // iam_app cookie from mobile-cookie.
            assertEquals("http://localhost:8080/native/signin?app=1", handed.redirect);
            assertEquals("true", b.cookies.get("iam_app"));
        });
    }

    @Test
    void d3DigestChecksSignatureAndValidity() throws Exception {
        String digest = "expired" + System.nanoTime();
        // Setting validUpto 1000 below the current DC timestamp makes the digest expired from the
        // start.
        SystemResource.getDCDigestURI("eu").POST(DCLocation.DCDigest.newBuilder().setDigest(digest).setEmailId("x").setLocation("eu").setIsValidated(false)
                .setValidUpto(com.zoho.accounts.internal.util.Util.getDCStandardTimeStamp() - 1000).build());
        String sig = dcSign(digest);
        // Each row is location, signature and expected error. The right signature still fails as
        // invalid digest, while a signature over other text and an unknown location both report
        // invalid location.
        String[][] cases = {{"eu", sig, "invalid digest"}, {"eu", dcSign("other"), "invalid location"}, {"mars", sig, "invalid location"}};
        for (String[] k : cases) {
            Call c = new Browser().run(new Browser().call("us", "POST", "/accounts/validategodigest.dc", "location", k[0], "digest", digest, "signature", k[1]),
                    x -> action(x).validateCrossDCGoAuth());
            JSONObject reply = new JSONObject(c.text());
            assertFalse(reply.getBoolean("status"));
            assertEquals(k[2], reply.getString("error"));
        }
        // eu also refuses the expired digest.
        asDC("eu", () -> assertEquals("/ui/unauth/openiderror.jsp", new Browser().run(new Browser().call("eu", "GET", "/accounts/goauthcallback.dc?digest=" + digest + "&location=us"),
                x -> action(x).handleCrossDCGoAuth()).forward));
    }

    @Test
    void d2StateMismatchProviderErrorAndMissingState() throws Exception {
        Browser b = new Browser();
        // State theirs against secret mine is rejected with the authorisation message, and the
        // session secret is removed.
        Call c = googleCallback(b, email("mis", "gmail.com"), "mine", "theirs");
        assertEquals("/ui/unauth/openiderror.jsp", c.forward);
        assertEquals("The request to google.com was not authorized.", c.attributes.get("ERROR_MESSAGE"));
        assertNull(b.session("us").get("secret"));
        b.session("us").put("secret", "s2");
        // A matching state with an unknown code still ends on the error page.
        assertEquals("/ui/unauth/openiderror.jsp", b.get("us", "/accounts/goauthresponse.dc?state=s2&code=no-such-code", x -> action(x).handleDCGOAuthCallback()).forward);
        Browser fresh = new Browser();
        // Covers a callback with no state and no session secret at all.
        Call none = fresh.get("us", "/accounts/goauthresponse.dc?code=x", x -> action(x).handleDCGOAuthCallback());
        assertEquals("/ui/unauth/openiderror.jsp", none.forward);
    }
}

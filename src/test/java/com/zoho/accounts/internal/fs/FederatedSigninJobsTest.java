package com.zoho.accounts.internal.fs;

import static org.junit.jupiter.api.Assertions.*;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.json.JSONObject;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.adventnet.iam.CryptoUtil;
import com.adventnet.iam.IAMException;
import com.adventnet.iam.internal.Util;
import com.sun.net.httpserver.HttpServer;
import com.zoho.accounts.AccountsConstants.IdentityProvider;
import com.zoho.accounts.AccountsProto;
import com.zoho.accounts.internal.AccountsSetup;
import com.zoho.accounts.internal.OpenIDUtil;
import com.zoho.accounts.internal.util.AccountsInternalConst.OAuth1ProviderConstants;
import com.zoho.accounts.internal.util.AccountsInternalConst.OAuth2ProviderConstants;
import com.zoho.accounts.internal.util.AccountsInternalConst.OAuthProvider;
import com.zoho.accounts.stub.OAuth1ProviderStub;
import com.zoho.accounts.stub.OAuth2ProviderStub;

/** F1-F8: federated sign-in through the FSConsumerUtil calls of the sign-in code, against the provider stand-ins. */
class FederatedSigninJobsTest {

    static HttpServer providers;
    static String base;
    static final List<String> SETTINGS = List.of("google.oauth2.authorize.url", "google.oauth2.token.url", "azure.oauth2.authorize.url", "azure.oauth2.token.url",
            "twitter.oauth1.requesttoken.url", "twitter.oauth1.authorize.url", "twitter.oauth1.accesstoken.url", "twitter.oauth1.data.url",
            "yahoo.oauth1.requesttoken.url", "yahoo.oauth1.authorize.url", "yahoo.oauth1.accesstoken.url", "yahoo.oauth1.data.url", "iam.dlserver.url");
    static final HttpClient HTTP = HttpClient.newHttpClient();

    @BeforeAll
    static void start() throws Exception {
        AccountsSetup.start("server");
        providers = Browser.serve(Map.of("/stub/oauth2/", Browser.servlet(new OAuth2ProviderStub()), "/stub/oauth1/", Browser.servlet(new OAuth1ProviderStub()),
                "/dl/", c -> c.writer.print(c.query.contains("remote") ? "{\"location\":\"eu\"}" : "")));
        base = "http://localhost:" + providers.getAddress().getPort();
        for (String key : SETTINGS) {
            String[] p = key.split("\\.");
            String op = key.startsWith("iam") ? "" : p[2].replace("requesttoken", "request_token").replace("accesstoken", "access_token");
            String path = key.startsWith("iam") ? "/dl/" : "/stub/" + p[1] + "/" + p[0] + "/" + ("data".equals(op) ? ("twitter".equals(p[0]) ? "verify_credentials" : "profile/{guid}") : op);
            System.setProperty(key, base + path);
        }
    }

    @AfterAll
    static void stop() {
        SETTINGS.forEach(System::clearProperty);
        providers.stop(0);
    }

    static String email(String name) {
        return name + Long.toString(System.nanoTime(), 36) + "@fs.example.com";
    }

    /** The user at the provider's login form: posts it and returns where the provider sends the browser. */
    static String login(String formUrl, String email, boolean deny) throws Exception {
        String query = formUrl.substring(formUrl.indexOf('?') + 1);
        HttpRequest post = HttpRequest.newBuilder(URI.create(formUrl.substring(0, formUrl.indexOf('?')))).header("Content-Type", "application/x-www-form-urlencoded")
                .POST(HttpRequest.BodyPublishers.ofString(query + "&email=" + Util.encode(email) + "&name=Fed+User" + (deny ? "&deny=true" : ""))).build();
        HttpResponse<String> r = HTTP.send(post, HttpResponse.BodyHandlers.ofString());
        assertEquals(302, r.statusCode(), r.body());
        String location = r.headers().firstValue("Location").get();
        return location.substring(location.indexOf("/accounts/"));
    }

    /** F1 start: the authorize URL of the provider and the stashed sign-in data (F3); returns the callback path. */
    static String startOAuth2(Browser b, OAuth2ProviderConstants provider, String email, boolean deny) throws Exception {
        JSONObject fs = new JSONObject().put("servicename", "AaaServer").put("serviceurl", "http://localhost:8080/home").put("provider", provider.name());
        Browser.Call start = b.run(b.call("us", "GET", "/accounts/fsrequest?provider=" + provider.name().toLowerCase()), c -> {
            c.response.sendRedirect(FSConsumerUtil.getProviderRedirectUrl(c.request, c.response, provider, FSConsumerUtil.getOAuth2CallBackUrl(provider.name(), c.request), fs));
            FSConsumerUtil.setDataInDigest(fs.toString(), c.request, c.response, false);
        });
        assertTrue(start.redirect.startsWith(base + "/stub/oauth2/" + provider.name().toLowerCase() + "/authorize?response_type=code&client_id=stub-"), start.redirect);
        assertEquals(fs.getString("zaccounts.secret"), new JSONObject(CryptoUtil.decrypt(FSConsumerUtil.ENCRYPTIONKEY, start.redirectParams().get("state"))).getString("secret"));
        return login(start.redirect, email, deny);
    }

    /** F1 callback as the sign-in code makes it: state, provider reply, user details; the job runs on them. */
    interface Signed {
        void run(Browser.Call c, FSConsumerInterface impl, String reply, Map<String, String> details) throws Exception;
    }

    static Browser.Call callback(Browser b, String path, OAuthProvider provider, IdentityProvider idp, Signed then) throws Exception {
        return b.run(b.call("us", "GET", path), c -> {
            c.request.setAttribute("token_details", Util.getTempAuthTokenDataFromThreadLocal());
            JSONObject state = FSConsumerUtil.getJsonFromState(c.request);
            assertTrue(FSConsumerUtil.verifyState(c.response, state));
            FSConsumerUtil.checkOAuth2Error(c.request, state);
            assertTrue(FSConsumerUtil.verifyOAuth2Response(c.request, idp));
            FSConsumerInterface impl = FSConsumerUtil.getFSConsumerImpl(provider);
            String reply = FSConsumerUtil.getOAuth2UserDetails(c.request, c.response, state, impl);
            then.run(c, impl, reply, impl.getDataMap(reply));
        });
    }

    @Test
    void f1f5f6OAuth2SignInCreatesTheAccountThenSignsItIn() throws Exception {
        String email = email("google");
        Browser b = new Browser();
        String[] openId = new String[1];
        callback(b, startOAuth2(b, OAuth2ProviderConstants.GOOGLE, email, false), OAuthProvider.google, IdentityProvider.GOOGLE, (c, impl, reply, details) -> {
            assertEquals(email, details.get(FSConsumerUtil.OAUTH_EMAIL_ID));
            openId[0] = details.get(FSConsumerUtil.OAUTH_USER_ID);
            assertTrue(openId[0].startsWith("Google-"));
            assertNull(FSConsumerUtil.handleFederatedSigninUserDetails(c.response, details, impl, null, null, 0));
            assertEquals("/ui/unauth/createOrAssociate.jsp", FSConsumerUtil.getReturnUrl(c.request, c.response, new JSONObject(), details, impl, null, null, false, false));
            assertEquals(email, c.attributes.get("inputEmail"));
            assertEquals(false, c.attributes.get("default_profile_image"));
            String login = FSConsumerUtil.createFederatedSigninAccountAndGetReturnUrl(null, c.request, c.response, reply, "AaaServer", "http://localhost:8080/home", null, impl, true);
            assertTrue(login.contains("ticket="), login);
            assertEquals("true", c.attributes.get("is.signup"));
        });
        com.adventnet.iam.User user = Util.USERAPI.getUser(email);
        assertNotNull(user);
        assertEquals(user.getZUID() + "", OpenIDUtil.getOpenId(openId[0]).getZuid());

        Browser again = new Browser();
        callback(again, startOAuth2(again, OAuth2ProviderConstants.GOOGLE, email, false), OAuthProvider.google, IdentityProvider.GOOGLE, (c, impl, reply, details) -> {
            AccountsProto.Account.User found = FSConsumerUtil.handleFederatedSigninUserDetails(c.response, details, impl, null, null, 0);
            assertEquals(user.getZUID() + "", found.getZuid());
            String next = FSConsumerUtil.getReturnUrl(c.request, c.response, new JSONObject(), details, impl, null, found, false, false);
            assertTrue(next.contains("ticket="), next);
            assertEquals(IdentityProvider.GOOGLE.dbValue(), c.attributes.get("SIGNIN_IDP"));
        });
    }

    static Map<String, String> form(String text) {
        return Browser.parse(text);
    }

    @Test
    void f2OAuth1TwitterStyleSigningAndTokenExchange() throws Exception {
        String email = email("twitter");
        Browser b = new Browser();
        Browser.Call start = b.run(b.call("us", "GET", "/accounts/fsrequest"), c -> {
            Map<String, String> token = form(FSConsumerUtil.getRequestToken(c.request, OAuth1ProviderConstants.TWITTER, null));
            JSONObject fs = new JSONObject().put("provider", "TWITTER").put("servicename", "AaaServer")
                    .put(FSConsumerUtil.OAUTH_SECRET_PARAM, CryptoUtil.encrypt(FSConsumerUtil.ENCRYPTIONKEY, token.get("oauth_token_secret")));
            FSConsumerUtil.setDataInDigest(fs.toString(), c.request, c.response, false);
            c.response.sendRedirect(OAuth1ProviderConstants.TWITTER.getOAuthorizeUrl() + "?oauth_token=" + token.get("oauth_token"));
            String other = FSConsumerUtil.getOAuth1RedirectUrl(c.request, "twitter", OAuth1ProviderConstants.TWITTER.getConsumerKey());
            assertTrue(other.startsWith(base + "/stub/oauth1/twitter/authorize?&oauth_token="), other);
        });
        String callback = login(start.redirect, email, false);
        assertTrue(callback.startsWith("/accounts/oauthcallback?oauth_token="), callback);
        b.run(b.call("us", "GET", callback), c -> {
            c.request.setAttribute("token_details", Util.getTempAuthTokenDataFromThreadLocal());
            assertTrue(FSConsumerUtil.verifyOAuth1Response(c.request, IdentityProvider.TWITTER));
            FSConsumerUtil.getOAuth1AccessToken(c.request, OAuth1ProviderConstants.TWITTER);
            assertNotEquals(c.params.get("oauth_token"), c.attributes.get("oauth_token"));
            String prebase = FSConsumerUtil.buildPrebase(c.request, OAuth1ProviderConstants.TWITTER);
            String signature = FSConsumerUtil.getSignature(prebase, OAuth1ProviderConstants.TWITTER, FSConsumerUtil.FETCH_DATA, (String) c.attributes.get("oauth_token_secret"));
            FSConsumerInterface impl = FSConsumerUtil.getFSConsumerImpl(OAuthProvider.twitter);
            Map<String, String> details = impl.getDataMap(impl.getResponseFromProvider(OAuth1ProviderConstants.TWITTER.getDataUrl(), prebase + "&oauth_signature=" + Util.encode(signature), 3000, c.request, c.response));
            assertEquals(email, details.get(FSConsumerUtil.OAUTH_EMAIL_ID));
            assertEquals("FedUser", details.get(FSConsumerUtil.OAUTH_USERNAME));
            assertTrue(details.get(FSConsumerUtil.OAUTH_USER_ID).matches("\\d+"));
        });
    }

    @Test
    void f2OAuth1YahooTokenExchangeAndProfile() throws Exception {
        String email = email("yahoo");
        Browser b = new Browser();
        Browser.Call start = b.run(b.call("us", "GET", "/accounts/fsrequest"), c -> {
            Map<String, String> token = form(FSConsumerUtil.getRequestToken(c.request, OAuth1ProviderConstants.YAHOO, null));
            com.adventnet.iam.IAMUtil.addCookie(c.response, FSConsumerUtil.OAUTH_SECRET_PARAM, CryptoUtil.encrypt(FSConsumerUtil.ENCRYPTIONKEY, token.get("oauth_token_secret")), -1, true);
            c.response.sendRedirect(OAuth1ProviderConstants.YAHOO.getOAuthorizeUrl() + "?oauth_token=" + token.get("oauth_token"));
        });
        Browser.Call back = b.run(b.call("us", "GET", login(start.redirect, email, false)), c -> {
            Map<String, String> details = FSConsumerUtil.getOAuthUserDetails(c.request, c.response, OAuth1ProviderConstants.YAHOO);
            assertEquals(email, details.get(FSConsumerUtil.OAUTH_EMAIL_ID));
            assertEquals("Fed", details.get(FSConsumerUtil.OAUTH_FIRST_NAME));
            assertEquals("User", details.get(FSConsumerUtil.OAUTH_LAST_NAME));
            assertEquals("en-US", details.get(FSConsumerUtil.OAUTH_LANGUAGE));
            assertEquals("YAHOO", details.get(FSConsumerUtil.OAUTH_PROVIDER));
            assertEquals(26, details.get(FSConsumerUtil.OAUTH_USER_ID).length());
        });
        assertFalse(b.cookies.containsKey(FSConsumerUtil.OAUTH_SECRET_PARAM), "the token secret cookie is blanked");
        assertTrue(back.setCookies.stream().anyMatch(x -> x.startsWith("oauth_sec=;")));
    }

    @Test
    void f2OAuth1ErrorsBadSignatureDeniedAndMissingVerifier() throws Exception {
        Browser b = new Browser();
        OAuth1ProviderConstants tw = OAuth1ProviderConstants.TWITTER;
        b.run(b.call("us", "GET", "/accounts/fsrequest"), c -> {
            String reply = FSConsumerUtil.getOAuth1RedirectPrerequestToken(c.request, tw.getRequestTokenUrl(), "POST", tw.getRequestTokenUrl(), tw.getConsumerKey(), "not-the-secret", "HMAC-SHA1");
            assertEquals("oauth_problem=signature_invalid", reply);
            assertEquals("OA102", assertThrows(IAMException.class, () -> FSConsumerUtil.checkOAuthError(tw, reply)).getErrorCode());
            assertNull(FSConsumerUtil.getOAuth1RedirectUrl(c.request, "twitter", "not-the-key"));
        });
        assertFalse(FSConsumerUtil.checkOAuthError("TWITTER", "oauth_token=a&oauth_token_secret=b"));
        for (String q : new String[] {"denied=abc", "oauth_token=abc"}) {
            b.run(b.call("us", "GET", "/accounts/oauthcallback?" + q), c -> assertEquals("OA103",
                    assertThrows(IAMException.class, () -> FSConsumerUtil.verifyOAuth1Response(c.request, IdentityProvider.TWITTER)).getErrorCode()));
        }
    }

    @Test
    void f3SignInDataStashSetUpdateClear() throws Exception {
        Browser b = new Browser();
        b.run(b.call("us", "GET", "/accounts/fsrequest"), c -> FSConsumerUtil.setDataInDigest("{\"provider\":\"GOOGLE\"}", c.request, c.response, false));
        String token = b.cookies.get("_iamtt");
        assertNotNull(token);
        b.run(b.call("us", "GET", "/accounts/oauthcallback"), c -> {
            assertEquals("GOOGLE", Util.getTempAuthTokenDataFromThreadLocal().getString("provider"));
            FSConsumerUtil.setDataInDigest("{\"provider\":\"AZURE\"}", c.request, c.response, true);
        });
        assertEquals(token, b.cookies.get("_iamtt"), "an update keeps the token");
        b.run(b.call("us", "GET", "/accounts/oauthcallback"), c -> {
            assertEquals("AZURE", Util.getTempAuthTokenDataFromThreadLocal().getString("provider"));
            FSConsumerUtil.clearDataFromDigest(c.request, c.response);
        });
        assertNull(b.cookies.get("_iamtt"));
        b.cookies.put("_iamtt", token);
        b.run(b.call("us", "GET", "/accounts/oauthcallback"), c -> assertNull(Util.getTempAuthTokenDataFromThreadLocal(), "the token is gone from the store"));
    }

    @Test
    void f4ConsumerPlugInsAndProtocols() {
        FSConsumerInterface google = FSConsumerUtil.getFSConsumerImpl(OAuthProvider.google);
        assertEquals(IdentityProvider.GOOGLE, google.getIdentityProvider());
        assertSame(google, FSConsumerUtil.getFSConsumerImpl(OAuthProvider.google));
        assertEquals(IdentityProvider.AZURE, FSConsumerUtil.getFSConsumerImpl(OAuthProvider.azure).getIdentityProvider());
        assertEquals(IdentityProvider.TWITTER, FSConsumerUtil.getFSConsumerImpl(OAuthProvider.twitter).getIdentityProvider());
        assertNull(FSConsumerUtil.getFSConsumerImpl(null));
        assertEquals(FSConsumerUtil.SupportedProtocol.OAUTH1, FSConsumerUtil.OAuthConsumerConstants.TWITTER.getProtocol());
        assertEquals(FSConsumerUtil.SupportedProtocol.CUSTOM, FSConsumerUtil.OAuthConsumerConstants.ICLOUD.getProtocol());
        System.setProperty("twitter.oauth.protocol", "OAUTH2");
        System.setProperty("wechat.oauth.impl.class", "com.example.NoSuchConsumer");
        try {
            assertEquals(FSConsumerUtil.SupportedProtocol.OAUTH2, FSConsumerUtil.OAuthConsumerConstants.TWITTER.getProtocol());
            assertNull(FSConsumerUtil.getFSConsumerImpl(OAuthProvider.wechat));
        } finally {
            System.clearProperty("twitter.oauth.protocol");
            System.clearProperty("wechat.oauth.impl.class");
        }
    }

    @Test
    void f5AssociationWithAnExistingAccount() throws Exception {
        String email = email("assoc"), other = email("newmail");
        String added = Util.USERAPI.addUser(email, "as" + Long.toString(System.nanoTime(), 36), "Ass0c#Secret9", "Ada Assoc", "Ada", "GB", "en", "UTC", "127.0.0.1", "", "junit");
        assertTrue(added.startsWith("SUCCESS:"), added);
        com.adventnet.iam.User user = Util.USERAPI.getUser(email);
        Browser b = new Browser();
        callback(b, startOAuth2(b, OAuth2ProviderConstants.GOOGLE, email, false), OAuthProvider.google, IdentityProvider.GOOGLE, (c, impl, reply, details) -> {
            assertEquals("/ui/unauth/verifyFederatedSignin.jsp", FSConsumerUtil.getReturnUrl(c.request, c.response, new JSONObject(), details, impl, null, null, false, false));
            assertEquals(true, c.attributes.get("isZohoIDP"));
            assertEquals(true, c.attributes.get("associateAccount"));
            assertEquals(email, c.attributes.get("emailId"));
        });
        // another provider address: the user signs in to the existing account and links it
        String[] openId = new String[1];
        Browser n = new Browser();
        System.setProperty("google.associatepage.newui.enabled", "true");
        try {
            callback(n, startOAuth2(n, OAuth2ProviderConstants.GOOGLE, other, false), OAuthProvider.google, IdentityProvider.GOOGLE, (c, impl, reply, details) -> {
                openId[0] = details.get(FSConsumerUtil.OAUTH_USER_ID);
                assertEquals("/ui/unauth/create_or_associate.jsp", FSConsumerUtil.getReturnUrl(c.request, c.response, new JSONObject(), details, impl, null, null, false, false));
                FSConsumerUtil.setDataInDigest(Util.getTempAuthTokenDataFromThreadLocal().put("fsresponse", reply).toString(), c.request, c.response, true);
            });
        } finally {
            System.clearProperty("google.associatepage.newui.enabled");
        }
        n.run(n.call("us", "POST", "/accounts/fsassociate"), c -> assertNull(FSConsumerUtil.associateFederatedSigninAccountAndGetReturnUrl(c.response, user)));
        assertEquals(user.getZUID() + "", OpenIDUtil.getOpenId(openId[0]).getZuid());
        assertTrue(Util.USERAPI.getEmail(other) != null);
    }

    @Test
    void f7VerificationCodeMailForAnAccountOfAnotherProvider() throws Exception {
        String email = email("code");
        FSConsumerInterface twitter = FSConsumerUtil.getFSConsumerImpl(OAuthProvider.twitter);
        OpenIDUtil.addNewOpenIDUser(null, email, "Ada", null, null, "Google-" + System.nanoTime(), "en", "gb", "UTC", null, "127.0.0.1", null, IdentityProvider.GOOGLE.dbValue(), true, null);
        Map<String, String> details = twitter.getDataMap(new JSONObject().put("id_str", "7" + System.nanoTime()).put("email", email).put("name", "Ada T").toString());
        Browser t = new Browser();
        t.run(t.call("us", "GET", "/accounts/fsrequest"), c -> FSConsumerUtil.setDataInDigest("{\"provider\":\"TWITTER\"}", c.request, c.response, false));
        String[] code = new String[1];
        t.run(t.call("us", "GET", "/accounts/oauthcallback"), c -> {
            JSONObject stash = Util.getTempAuthTokenDataFromThreadLocal();
            c.request.setAttribute("token_details", stash);
            assertEquals("/ui/unauth/verifyFederatedSignin.jsp", FSConsumerUtil.getReturnUrl(c.request, c.response, stash, details, twitter, null, null, false, false));
            assertEquals(false, c.attributes.get("isZohoIDP"));
            code[0] = stash.getString("verification_code");
        });
        t.run(t.call("us", "GET", "/accounts/oauthcallback"), c -> assertEquals(code[0], Util.getTempAuthTokenDataFromThreadLocal().getString("verification_code")));
        try (Stream<Path> mails = Files.list(Path.of(System.getProperty("mail.outbox.dir")))) {
            List<String> sent = mails.map(p -> {
                try {
                    return Files.readString(p);
                } catch (Exception e) {
                    return "";
                }
            }).filter(m -> m.contains("To: " + email)).collect(Collectors.toList());
            assertEquals(1, sent.size());
            assertTrue(sent.get(0).contains("Subject: Your verification code") && sent.get(0).contains(code[0]) && sent.get(0).contains("Hi Ada T"), sent.get(0));
        }
    }

    @Test
    void f5NewUserKnownAtAnotherDCIsSentThere() throws Exception {
        String email = email("remote");
        Browser b = new Browser();
        callback(b, startOAuth2(b, OAuth2ProviderConstants.GOOGLE, email, false), OAuthProvider.google, IdentityProvider.GOOGLE, (c, impl, reply, details) -> {
            JSONObject stash = (JSONObject) c.attributes.get("token_details");
            assertNull(FSConsumerUtil.getReturnUrl(c.request, c.response, stash, details, impl, null, null, false, false));
            assertTrue(c.redirect.startsWith("http://localhost:8081/accounts/fsoauthcallback.dc?vdigest="), c.redirect);
            String digest = c.redirectParams().get("vdigest");
            assertEquals("us", c.redirectParams().get("location"));
            com.zoho.accounts.SystemResourceProto.DCLocation.DCDigest record = com.zoho.accounts.SystemResource.getDCDigestURI("eu", digest).GET();
            assertEquals(stash.getString("zaccounts.secret"), record.getEmailId());
            assertFalse(record.getIsValidated());
            Map<String, String> cached = ((com.zoho.resource.cluster.RedisNode) com.zoho.resource.redis.JedisPoolUtil.getCorrectNode(com.zoho.resource.redis.JedisPoolUtil.Pools.EPHEMERAL_POOL, "")).hgetall(record.getEmailId() + "__fsdcdigest");
            assertEquals("GOOGLE", new JSONObject(cached.get("fsjson")).getString("provider"));
        });
    }

    static String code(org.junit.jupiter.api.function.Executable e) {
        return assertThrows(IAMException.class, e).getErrorCode();
    }

    @Test
    void f1StateMismatchProviderErrorAndReplayedCode() throws Exception {
        Browser b = new Browser();
        String denied = startOAuth2(b, OAuth2ProviderConstants.GOOGLE, email("deny"), true);
        assertTrue(denied.contains("error=access_denied"), denied);
        b.run(b.call("us", "GET", denied), c -> {
            c.request.setAttribute("token_details", Util.getTempAuthTokenDataFromThreadLocal());
            JSONObject state = FSConsumerUtil.getJsonFromState(c.request);
            assertTrue(FSConsumerUtil.verifyState(c.response, state));
            assertEquals("OA103", code(() -> FSConsumerUtil.checkOAuth2Error(c.request, state)));
            assertEquals("OA103", code(() -> FSConsumerUtil.verifyOAuth2Response(c.request, IdentityProvider.GOOGLE)));
        });
        Browser other = new Browser();
        String path = startOAuth2(other, OAuth2ProviderConstants.GOOGLE, email("other"), false);
        b.run(b.call("us", "GET", path), c -> {
            c.request.setAttribute("token_details", Util.getTempAuthTokenDataFromThreadLocal());
            JSONObject state = FSConsumerUtil.getJsonFromState(c.request);
            assertEquals("OA104", code(() -> FSConsumerUtil.verifyState(c.response, state)));
            assertEquals("OA104", code(() -> FSConsumerUtil.verifyOAuth2Response(c.request, IdentityProvider.GOOGLE)));
        });
        for (int i = 0; i < 2; i++) {
            boolean replay = i == 1;
            other.run(other.call("us", "GET", path), c -> {
                FSConsumerInterface impl = FSConsumerUtil.getFSConsumerImpl(OAuthProvider.google);
                JSONObject state = FSConsumerUtil.getJsonFromState(c.request);
                if (replay) {
                    assertEquals("OA103", code(() -> FSConsumerUtil.getOAuth2UserDetails(c.request, c.response, state, impl)));
                } else {
                    assertNotNull(FSConsumerUtil.getOAuth2UserDetails(c.request, c.response, state, impl));
                }
            });
        }
        b.run(b.call("us", "GET", "/accounts/oauthcallback?state=forged"), c -> {
            assertNull(FSConsumerUtil.getJsonFromState(c.request));
            assertEquals("OA100", code(() -> FSConsumerUtil.verifyState(c.response, null)));
            assertTrue(c.setCookies.stream().anyMatch(x -> x.startsWith("zaccounts.secret=;")));
            assertEquals("OA104", code(() -> FSConsumerUtil.verifyOAuth2Response(c.request, IdentityProvider.GOOGLE)));
        });
    }

    @Test
    void f5f6UserWithoutProviderEmailOrPicture() throws Exception {
        String email = email("noemail");
        FSConsumerInterface twitter = FSConsumerUtil.getFSConsumerImpl(OAuthProvider.twitter);
        String uid = "8" + System.nanoTime();
        String reply = new JSONObject().put("id_str", uid).put("name", "No Mail").put("screen_name", "nomail").toString();
        Map<String, String> details = twitter.getDataMap(reply);
        Browser b = new Browser();
        b.run(b.call("us", "GET", "/accounts/fsrequest"), c -> FSConsumerUtil.setDataInDigest("{\"provider\":\"TWITTER\"}", c.request, c.response, false));
        b.run(b.call("us", "POST", "/accounts/oauthcallback", "email", email, "country", "de"), c -> {
            c.attributes.put("email", email);
            c.request.setAttribute("token_details", Util.getTempAuthTokenDataFromThreadLocal());
            assertEquals("/ui/unauth/createOrAssociate.jsp", FSConsumerUtil.getReturnUrl(c.request, c.response, new JSONObject(), details, twitter, null, null, false, false));
            assertEquals(true, c.attributes.get("default_profile_image"));
            assertEquals(false, c.attributes.get("isEmailNeeded"));
            assertNull(FSConsumerUtil.getReturnUrl(c.request, c.response, new JSONObject(), details, twitter, null, null, false, true), "re-auth of an unknown user");
            AccountsProto.Account.User user = FSConsumerUtil.createFederatedSigninAccount(null, c.request, reply, "AaaServer", null, null, twitter);
            assertEquals(uid, c.attributes.get("OPEN_ID"));
            assertEquals("de", user.getCountryCode());
            assertEquals(IdentityProvider.TWITTER.dbValue(), user.getIdp());
            assertFalse(user.getUserEmail(0).getIsVerified(), "an address the user typed is not verified");
        });
        String zaid = Util.USERAPI.getUser(email).getZaid();
        assertEquals((uid + "@TWITTERopenidsuffix.com").toLowerCase(), com.zoho.accounts.Accounts.getOpenIdURI(zaid, com.zoho.accounts.AccountsConstants.DEFAULT_AUTH_DOMAIN_NAME,
                com.zoho.accounts.AccountsUtil.computeAutoPermaLink(uid)).GET().getEmailId());
    }

    @Test
    void f8ErrorTextsAndTitles() {
        Browser.Call c = new Browser().call("us", "GET", "/accounts/oauthcallback");
        assertEquals("The request to google.com was not authorized.", FSConsumerUtil.getErrorMessage(FSConsumerUtil.UNAUTHORIZED_REQUEST, c.request, "google.com"));
        assertEquals("The G&#x3C;b&#x3E; account ada is already linked to bob.", FSConsumerUtil.getErrorMessage(FSConsumerUtil.EMAIL_CONFLICT, c.request, "G<b>", "ada", "bob"));
        assertEquals("Your organization does not allow sign in with Azure.", FSConsumerUtil.getErrorMessage(FSConsumerUtil.DISABLE_THIRDPARTY_SIGNIN, c.request, "x", "Azure"));
        assertEquals("Addresses of spam.com cannot be used to sign in with Google.", FSConsumerUtil.getErrorMessage(FSConsumerUtil.BLOCKED_EMAIL_DOMAIN, c.request, "Google", "spam.com"));
        assertEquals(Util.getI18NMsg(c.request, "IAM.ERROR.CODE.Z101"), FSConsumerUtil.getErrorMessage(FSConsumerUtil.INTERNAL_ERROR, c.request, "x"));
        assertEquals("Access denied.", FSConsumerUtil.getErrorTitle(FSConsumerUtil.UNVERIFIED_OPENID_USER, c.request));
        assertEquals("This email address is already in use.", FSConsumerUtil.getErrorTitle(FSConsumerUtil.EMAIL_CONFLICT, c.request));
        assertEquals("Something went wrong. Please try again.", FSConsumerUtil.getErrorTitle(FSConsumerUtil.INVALID_OPENID, c.request));
    }
}

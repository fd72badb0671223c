/*
 * Exercises federated sign-in end to end by calling the FSConsumerUtil helpers inside simulated
 * requests run through Browser, against a local HTTP server that answers as the providers'
 * authorize, token and profile endpoints. A typical flow has three steps. A start request builds
 * the provider redirect and stashes the sign-in data behind the _iamtt cookie. The provider's
 * login form is then submitted. Finally the returned callback path is replayed, so state checks,
 * token exchange, detail parsing and the find, create or associate decisions run as they would in
 * a real sign-in. The provider server and its base URL are static state shared by every test, set
 * up once before all of them. Addresses carry a nanoTime suffix so that accounts never collide
 * across tests.
 */
package com.zoho.accounts.internal.fs;

import static com.zoho.accounts.internal.fs.FSConsumerUtil.*;
import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;

import org.json.JSONObject;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.function.Executable;

import com.adventnet.iam.CryptoUtil;
import com.adventnet.iam.IAMException;
import com.adventnet.iam.IAMUtil;
import com.adventnet.iam.User;
import com.adventnet.iam.internal.Util;
import com.sun.net.httpserver.HttpServer;
import com.zoho.accounts.Accounts;
import com.zoho.accounts.AccountsConstants;
import com.zoho.accounts.AccountsConstants.IdentityProvider;
import com.zoho.accounts.AccountsProto;
import com.zoho.accounts.AccountsUtil;
import com.zoho.accounts.SystemResource;
import com.zoho.accounts.SystemResourceProto.DCLocation.DCDigest;
import com.zoho.accounts.internal.AccountsSetup;
import com.zoho.accounts.internal.fs.Browser.Call;
import com.zoho.accounts.internal.OpenIDUtil;
import com.zoho.accounts.internal.util.AccountsInternalConst.OAuth1ProviderConstants;
import com.zoho.accounts.internal.util.AccountsInternalConst.OAuth2ProviderConstants;
import com.zoho.accounts.internal.util.AccountsInternalConst.OAuthProvider;
import com.zoho.iam2.rest.UserAPIRestProtoImpl;
import com.zoho.resource.cluster.RedisNode;
import com.zoho.resource.redis.JedisPoolUtil;

/** F1-F8: federated sign-in through the FSConsumerUtil calls of the sign-in code, against the provider stand-ins. */
class FederatedSigninJobsTest {

    /**
     * Shared by every test; created in start() and shut down in stop().
     */
    static HttpServer providers;
    /**
     * Redirect assertions compare against this prefix, so it must carry the port the provider
     * server really bound.
     */
    static String base;

    @BeforeAll
    static void start() throws Exception {
        // Brings the server environment up before the provider server, since every test calls into
        // the sign-in code and the user store.
        AccountsSetup.start("server");
        providers = Browser.providers(Map.of());
        // The port is read back from the bound address rather than written in, so the expected
        // URLs follow whatever port the server got.
        base = "http://localhost:" + providers.getAddress().getPort();
    }

    @AfterAll
    static void stop() {
        Browser.stop(providers);
    }

    static String email(String name) {
        return name + Long.toString(System.nanoTime(), 36) + "@fs.example.com";
    }

    /**
     * Fails the test unless e throws an IAMException, and returns that exception's error code for
     * comparison.
     */
    static String code(Executable e) {
        return assertThrows(IAMException.class, e).getErrorCode();
    }

    /** The user at the provider's login form; returns the callback path. */
    static String login(String formUrl, String email, boolean deny) throws Exception {
        // The name is always "Fed User" (the + is a form-encoded space), and the deny flag is only
        // sent when asked; the provider answers with a redirect whose location is returned.
        String location = Browser.submit(formUrl, "&email=" + Util.encode(email) + "&name=Fed+User" + (deny ? "&deny=true" : ""));
        // Keeps only the part from "/accounts/" on, so the callback can be replayed through
        // Browser.get; a location without that segment makes indexOf return -1 and substring
        // throw.
        return location.substring(location.indexOf("/accounts/"));
    }

    /** F1 start: the authorize URL with its state, the sign-in data stashed (F3); returns the callback path. */
    static String startGoogle(Browser b, String email, boolean deny) throws Exception {
        // These are the sign-in data for Google; after the redirect URL is built, fs also holds
        // "zaccounts.secret", which the state check below reads.
        JSONObject fs = new JSONObject().put("servicename", "AaaServer").put("serviceurl", "http://localhost:8080/home").put("provider", "GOOGLE");
        Call start = b.get("us", "/accounts/fsrequest?provider=google", c -> {
            // The state built into the authorize URL is tied to this fs object, and the callback
            // URL comes from the request so it points back at this server.
            c.response.sendRedirect(getProviderRedirectUrl(c.request, c.response, OAuth2ProviderConstants.GOOGLE, getOAuth2CallBackUrl("google", c.request), fs));
            // Stashed only after the redirect URL is built, so the stashed JSON carries whatever
            // the builder added to fs, including the secret the callback will verify.
            setDataInDigest(fs.toString(), c.request, c.response, false);
        });
        // The redirect must reach the local Google authorize endpoint with the code response type
        // and the configured client id; the message shows the actual URL on failure.
        assertTrue(start.redirect.startsWith(base + "/stub/oauth2/google/authorize?response_type=code&client_id=stub-google-client&scope="), start.redirect);
        // The state parameter decrypts with ENCRYPTIONKEY to JSON whose secret equals the one kept
        // in fs, which is what binds the returned state to this browser's stash.
        assertEquals(fs.getString("zaccounts.secret"), new JSONObject(CryptoUtil.decrypt(ENCRYPTIONKEY, start.redirectParams().get("state"))).getString("secret"));
        return login(start.redirect, email, deny);
    }

    /**
     * Continuation run inside the callback request once the provider reply is in hand, given the
     * call, the consumer plug-in, the raw reply and its parsed details.
     */
    interface Signed {
        void run(Call c, FSConsumerInterface impl, String reply, Map<String, String> details) throws Exception;
    }

    /** F1 callback as the sign-in code makes it: state checks, token exchange, user details; then the job. */
    static void callback(Browser b, String path, Signed then) throws Exception {
        b.get("us", path, c -> {
            // next() and the sign-in code read the stash back as this attribute, so it must be set
            // before any helper runs.
            c.request.setAttribute("token_details", Util.getTempAuthTokenDataFromThreadLocal());
            // The order follows the sign-in code: the state is parsed, matched against this
            // browser's secret, checked for a provider error and verified before the code is
            // exchanged.
            JSONObject state = getJsonFromState(c.request);
            assertTrue(verifyState(c.response, state));
            checkOAuth2Error(c.request, state);
            assertTrue(verifyOAuth2Response(c.request, IdentityProvider.GOOGLE));
            FSConsumerInterface impl = getFSConsumerImpl(OAuthProvider.google);
            // Exchanges the code for a token and fetches the profile, returning the raw reply that
            // getDataMap turns into the details map.
            String reply = getOAuth2UserDetails(c.request, c.response, state, impl);
            then.run(c, impl, reply, impl.getDataMap(reply));
        });
    }

    /**
     * Fixes the remaining getReturnUrl arguments to null and false; a null user means no account
     * was found, and the token_details attribute must already be set or the cast yields null.
     */
    static String next(Call c, FSConsumerInterface impl, Map<String, String> details, AccountsProto.Account.User user) throws Exception {
        return getReturnUrl(c.request, c.response, (JSONObject) c.attributes.get("token_details"), details, impl, null, user, false, false);
    }

    /**
     * The first pass creates an account from the Google details; a second, fresh browser then
     * finds that account through the open id and signs straight in.
     */
    @Test
    void f1f5f6OAuth2SignInCreatesTheAccountThenSignsItIn() throws Exception {
        String email = email("google");
        // A one-slot array lets the lambda hand the open id out, since captured locals must be
        // effectively final.
        String[] openId = new String[1];
        Browser b = new Browser();
        callback(b, startGoogle(b, email, false), (c, impl, reply, details) -> {
            assertEquals(email, details.get(OAUTH_EMAIL_ID));
            openId[0] = details.get(OAUTH_USER_ID);
            // A null result means no account is linked to this open id yet, which sends the flow
            // to account creation.
            assertNull(handleFederatedSigninUserDetails(c.response, details, impl, null, null, 0));
            // With no account the user is sent to the create-or-associate page, prefilled with the
            // provider's email; the image flag is false because the provider returned a picture.
            assertEquals("/ui/unauth/createOrAssociate.jsp", next(c, impl, details, null));
            assertEquals(email, c.attributes.get("inputEmail"));
            assertEquals(false, c.attributes.get("default_profile_image"));
            // Creates the account from the raw reply and returns a login URL carrying a ticket;
            // the request is marked as a sign-up.
            String login = createFederatedSigninAccountAndGetReturnUrl(null, c.request, c.response, reply, "AaaServer", "http://localhost:8080/home", null, impl, true);
            assertTrue(login.contains("ticket="), login);
            assertEquals("true", c.attributes.get("is.signup"));
        });
        User user = Util.USERAPI.getUser(email);
        // The open id from the provider now resolves to the new account's ZUID.
        assertEquals(user.getZUID() + "", OpenIDUtil.getOpenId(openId[0]).getZuid());
        // The provider's picture was downloaded and stored under photo.dir/user/<zuid>/photo.png.
        assertTrue(Files.isRegularFile(Path.of(System.getProperty("photo.dir"), "user", user.getZUID() + "", "photo.png")), "the provider's picture");

        // A new Browser starts with no cookies, so the second sign-in cannot lean on anything left
        // from the first.
        Browser again = new Browser();
        callback(again, startGoogle(again, email, false), (c, impl, reply, details) -> {
            AccountsProto.Account.User found = handleFederatedSigninUserDetails(c.response, details, impl, null, null, 0);
            assertEquals(user.getZUID() + "", found.getZuid());
            assertTrue(next(c, impl, details, found).contains("ticket="));
            // The sign-in records Google's database value as the identity provider used.
            assertEquals(IdentityProvider.GOOGLE.dbValue(), c.attributes.get("SIGNIN_IDP"));
        });
        // After a completed sign-in the stash cookie is removed from the browser.
        assertNull(again.cookies.get("_iamtt"), "the stash is cleared after sign-in");
    }

    /**
     * Covers a provider denial, a state made for another browser, a code used twice and a state
     * that does not decrypt.
     */
    @Test
    void f1StateMismatchProviderErrorAndReplayedCode() throws Exception {
        Browser b = new Browser();
        // With deny set, the callback carries a provider error instead of a code; the state still
        // verifies, but both later checks raise OA103.
        String denied = startGoogle(b, email("deny"), true);
        b.get("us", denied, c -> {
            c.request.setAttribute("token_details", Util.getTempAuthTokenDataFromThreadLocal());
            JSONObject state = getJsonFromState(c.request);
            assertTrue(verifyState(c.response, state));
            assertEquals("OA103", code(() -> checkOAuth2Error(c.request, state)));
            assertEquals("OA103", code(() -> verifyOAuth2Response(c.request, IdentityProvider.GOOGLE)));
        });
        // The callback path is made for the other browser, so replaying it with b's cookies fails
        // the state match with OA104.
        Browser other = new Browser();
        String path = startGoogle(other, email("other"), false);
        b.get("us", path, c -> {
            c.request.setAttribute("token_details", Util.getTempAuthTokenDataFromThreadLocal());
            assertEquals("OA104", code(() -> verifyState(c.response, getJsonFromState(c.request))));
            assertEquals("OA104", code(() -> verifyOAuth2Response(c.request, IdentityProvider.GOOGLE)));
        });
        // Replayed by the browser that owns it: the first exchange succeeds and a second exchange
        // of the same code raises OA103.
        other.get("us", path, c -> {
            Executable exchange = () -> getOAuth2UserDetails(c.request, c.response, getJsonFromState(c.request), getFSConsumerImpl(OAuthProvider.google));
            assertDoesNotThrow(exchange);
            assertEquals("OA103", code(exchange), "a code is exchanged once");
        });
        // A state that does not decrypt parses to null; verifying it raises OA100 and clears the
        // zaccounts.secret cookie with an empty value.
        b.get("us", "/accounts/oauthcallback?state=forged", c -> {
            assertNull(getJsonFromState(c.request));
            assertEquals("OA100", code(() -> verifyState(c.response, null)));
            assertTrue(c.setCookies.stream().anyMatch(x -> x.startsWith("zaccounts.secret=;")));
            assertEquals("OA104", code(() -> verifyOAuth2Response(c.request, IdentityProvider.GOOGLE)));
        });
    }

    /**
     * OAuth1 flow: request token, authorize redirect, access token, then a signed profile fetch.
     */
    @Test
    void f2OAuth1TwitterStyleSigningAndTokenExchange() throws Exception {
        OAuth1ProviderConstants tw = OAuth1ProviderConstants.TWITTER;
        String email = email("twitter");
        Browser b = new Browser();
        Call start = b.get("us", "/accounts/fsrequest", c -> {
            // The request-token reply is form-encoded, so it is split on "&" into token and
            // secret.
            Map<String, String> token = Browser.parse(getRequestToken(c.request, tw, null), "&");
            // The request-token secret is stashed encrypted under OAUTH_SECRET_PARAM, so the
            // callback can sign the access-token request with it.
            setDataInDigest(new JSONObject().put("provider", "TWITTER").put(OAUTH_SECRET_PARAM,
                    CryptoUtil.encrypt(ENCRYPTIONKEY, token.get("oauth_token_secret"))).toString(), c.request, c.response, false);
            c.response.sendRedirect(tw.getOAuthorizeUrl() + "?oauth_token=" + token.get("oauth_token"));
            // The helper URL starts with "?&" because its query begins with an empty pair before
            // oauth_token.
            assertTrue(getOAuth1RedirectUrl(c.request, "twitter", tw.getConsumerKey()).startsWith(base + "/stub/oauth1/twitter/authorize?&oauth_token="));
        });
        String callback = login(start.redirect, email, false);
        assertTrue(callback.startsWith("/accounts/oauthcallback?oauth_token="), callback);
        b.get("us", callback, c -> {
            c.request.setAttribute("token_details", Util.getTempAuthTokenDataFromThreadLocal());
            assertTrue(verifyOAuth1Response(c.request, IdentityProvider.TWITTER));
            // Puts the access token and its secret on the request as attributes; the new token
            // must differ from the request token still in the query.
            getOAuth1AccessToken(c.request, tw);
            assertNotEquals(c.params.get("oauth_token"), c.attributes.get("oauth_token"));
            String prebase = buildPrebase(c.request, tw);
            // The profile request is signed over the prebase with the access-token secret, not the
            // request-token secret.
            String signature = getSignature(prebase, tw, FETCH_DATA, (String) c.attributes.get("oauth_token_secret"));
            FSConsumerInterface impl = getFSConsumerImpl(OAuthProvider.twitter);
            // Fetches the profile with the signature appended to the prebase as a query, waiting
            // up to 3000 for the reply.
            Map<String, String> details = impl.getDataMap(impl.getResponseFromProvider(tw.getDataUrl(), prebase + "&oauth_signature=" + Util.encode(signature), 3000, c.request, c.response));
            assertEquals(email, details.get(OAUTH_EMAIL_ID));
            assertEquals("FedUser", details.get(OAUTH_USERNAME));
        });
        // a wrong secret, an unknown consumer, a denial and a missing verifier
        b.get("us", "/accounts/fsrequest", c -> {
            // Signing with a wrong consumer secret makes the provider reply signature_invalid,
            // which checkOAuthError turns into OA102.
            String reply = getOAuth1RedirectPrerequestToken(c.request, tw.getRequestTokenUrl(), "POST", tw.getRequestTokenUrl(), tw.getConsumerKey(), "not-the-secret", "HMAC-SHA1");
            assertEquals("oauth_problem=signature_invalid", reply);
            assertEquals("OA102", code(() -> checkOAuthError(tw, reply)));
            // An unknown consumer key yields no redirect URL rather than an exception.
            assertNull(getOAuth1RedirectUrl(c.request, "twitter", "not-the-key"));
        });
        // A denial and a token with no verifier are both rejected with OA103.
        for (String q : new String[] {"denied=abc", "oauth_token=abc"}) {
            b.get("us", "/accounts/oauthcallback?" + q, c -> assertEquals("OA103", code(() -> verifyOAuth1Response(c.request, IdentityProvider.TWITTER))));
        }
    }

    /**
     * Unlike the Twitter test, the token secret travels in an encrypted cookie instead of the
     * stash.
     */
    @Test
    void f2OAuth1YahooTokenExchangeAndProfile() throws Exception {
        String email = email("yahoo");
        Browser b = new Browser();
        Call start = b.get("us", "/accounts/fsrequest", c -> {
            Map<String, String> token = Browser.parse(getRequestToken(c.request, OAuth1ProviderConstants.YAHOO, null), "&");
            IAMUtil.addCookie(c.response, OAUTH_SECRET_PARAM, CryptoUtil.encrypt(ENCRYPTIONKEY, token.get("oauth_token_secret")), -1, true);
            c.response.sendRedirect(OAuth1ProviderConstants.YAHOO.getOAuthorizeUrl() + "?oauth_token=" + token.get("oauth_token"));
        });
        b.get("us", login(start.redirect, email, false), c -> {
            // One call does the whole OAuth1 exchange and profile fetch from the cookie, splitting
            // the name into first and last.
            Map<String, String> details = getOAuthUserDetails(c.request, c.response, OAuth1ProviderConstants.YAHOO);
            assertEquals(email, details.get(OAUTH_EMAIL_ID));
            assertEquals("Fed", details.get(OAUTH_FIRST_NAME));
            assertEquals("User", details.get(OAUTH_LAST_NAME));
            assertEquals("en-US", details.get(OAUTH_LANGUAGE));
            // The Yahoo user id is expected to be exactly 26 characters long.
            assertEquals(26, details.get(OAUTH_USER_ID).length());
        });
        // Once the exchange is done, the token secret cookie is blanked in the browser.
        assertNull(b.cookies.get(OAUTH_SECRET_PARAM), "the token secret cookie is blanked");
    }

    @Test
    void f4f5f6YahooSignInCreatesTheUserThenSignsItIn() throws Exception {
        Browser b = new Browser();
        Call start = b.get("us", "/accounts/fsrequest", c -> {
            Map<String, String> token = Browser.parse(getRequestToken(c.request, OAuth1ProviderConstants.YAHOO, null), "&");
            IAMUtil.addCookie(c.response, OAUTH_SECRET_PARAM, CryptoUtil.encrypt(ENCRYPTIONKEY, token.get("oauth_token_secret")), -1, true);
            c.response.sendRedirect(OAuth1ProviderConstants.YAHOO.getOAuthorizeUrl() + "?oauth_token=" + token.get("oauth_token"));
        });
        b.get("us", login(start.redirect, email("yahoo"), false), c -> {
            Map<String, String> details = getOAuthUserDetails(c.request, c.response, OAuth1ProviderConstants.YAHOO);
            // The provider in the details is lowercased to pick the matching OAuthProvider
            // constant and so the plug-in.
            FSConsumerInterface impl = getFSConsumerImpl(OAuthProvider.valueOf(details.get(OAUTH_PROVIDER).toLowerCase()));
            String stored = new JSONObject(details).toString();
            // The details survive a trip through JSON and back unchanged, so the stored string can
            // be given to account creation.
            assertEquals(details, impl.getDataMap(stored));
            assertNull(handleFederatedSigninUserDetails(c.response, details, impl, null, null, 0));
            AccountsProto.Account.User user = createFederatedSigninAccount(null, c.request, stored, "AaaServer", null, null, impl);
            assertEquals(user.getZuid(), OpenIDUtil.getOpenId(details.get(OAUTH_USER_ID)).getZuid());
            AccountsProto.Account.User found = handleFederatedSigninUserDetails(c.response, details, impl, null, null, 0);
            // Replaces the stash with a minimal JSON holding only the service name, which is
            // enough for the return URL to carry a ticket.
            c.request.setAttribute("token_details", new JSONObject().put("servicename", "AaaServer"));
            assertTrue(next(c, impl, details, found).contains("ticket="));
            assertEquals(IdentityProvider.YAHOO.dbValue(), c.attributes.get("SIGNIN_IDP"));
        });
    }

    /**
     * Adding an open id user either creates a new user for an unknown address or links the
     * provider to the account that already owns it.
     */
    @Test
    void u23AzureUsersApiCreatesOrLinksTheUser() throws Exception {
        String email = email("azure"), known = email("known");
        // addUser reports success as a string starting with "SUCCESS:".
        assertTrue(Util.USERAPI.addUser(known, null, "Az#Secret9x", "Kim Known", null, null, null, null, null, null, null).startsWith("SUCCESS:"));
        UserAPIRestProtoImpl api = (UserAPIRestProtoImpl) Util.USERAPI;
        new Browser().get("us", "/accounts/addopeniduser", c -> {
            // A current user is set for the call and cleared in finally, so it cannot remain set
            // even when an assertion fails.
            IAMUtil.setCurrentUser(Util.USERAPI.getUser(known));
            try {
                long zuid = api.addNewOpenidUser(email, "AaaServer", null, "junit", IdentityProvider.AZURE, "127.0.0.1");
                assertEquals(email, Util.USERAPI.getUser(zuid).getPrimaryEmail());
                assertEquals(email, api.getOpenIDEmail(zuid, IdentityProvider.AZURE.dbValue()));
                // For an address that already has an account, no new user is made; the existing
                // ZUID comes back and the Azure email is recorded on it.
                assertEquals(Util.USERAPI.getUser(known).getZUID(), api.addNewOpenidUser(known, "AaaServer", null, "junit", IdentityProvider.AZURE, "127.0.0.1"));
                assertEquals(known, api.getOpenIDEmail(Util.USERAPI.getUser(known).getZUID(), IdentityProvider.AZURE.dbValue()));
            } finally {
                IAMUtil.setCurrentUser(null);
            }
        });
    }

    /**
     * The stash is created, then updated in place, then cleared, and the cleared token is shown to
     * be gone server-side.
     */
    @Test
    void f3SignInDataStashSetUpdateClear() throws Exception {
        Browser b = new Browser();
        // The final false creates a new stash entry and sets the _iamtt cookie.
        b.get("us", "/accounts/fsrequest", c -> setDataInDigest("{\"provider\":\"GOOGLE\"}", c.request, c.response, false));
        String token = b.cookies.get("_iamtt");
        b.get("us", "/accounts/oauthcallback", c -> {
            assertEquals("GOOGLE", Util.getTempAuthTokenDataFromThreadLocal().getString("provider"));
            // The final true updates the existing entry instead of issuing a new token.
            setDataInDigest("{\"provider\":\"AZURE\"}", c.request, c.response, true);
        });
        assertEquals(token, b.cookies.get("_iamtt"), "an update keeps the token");
        b.get("us", "/accounts/oauthcallback", c -> {
            assertEquals("AZURE", Util.getTempAuthTokenDataFromThreadLocal().getString("provider"));
            clearDataFromDigest(c.request, c.response);
        });
        assertNull(b.cookies.get("_iamtt"));
        // The old token is put back by hand to prove that clearing also deleted the stored data,
        // not just the cookie.
        b.cookies.put("_iamtt", token);
        b.get("us", "/accounts/oauthcallback", c -> assertNull(Util.getTempAuthTokenDataFromThreadLocal(), "the token is gone from the store"));
    }

    @Test
    void f4ConsumerPlugInsAndProtocols() {
        FSConsumerInterface google = getFSConsumerImpl(OAuthProvider.google);
        assertEquals(IdentityProvider.GOOGLE, google.getIdentityProvider());
        // Repeated lookups return the same plug-in instance.
        assertSame(google, getFSConsumerImpl(OAuthProvider.google));
        assertEquals(IdentityProvider.AZURE, getFSConsumerImpl(OAuthProvider.azure).getIdentityProvider());
        assertNull(getFSConsumerImpl(null));
        assertEquals(SupportedProtocol.OAUTH1, OAuthConsumerConstants.TWITTER.getProtocol());
        assertEquals(SupportedProtocol.CUSTOM, OAuthConsumerConstants.ICLOUD.getProtocol());
        // System properties override a provider's protocol and plug-in class; both are cleared in
        // finally so later tests see the defaults.
        System.setProperty("twitter.oauth.protocol", "OAUTH2");
        System.setProperty("wechat.oauth.impl.class", "com.example.NoSuchConsumer");
        try {
            assertEquals(SupportedProtocol.OAUTH2, OAuthConsumerConstants.TWITTER.getProtocol());
            // A plug-in class that cannot be loaded yields null rather than an exception.
            assertNull(getFSConsumerImpl(OAuthProvider.wechat));
        } finally {
            System.clearProperty("twitter.oauth.protocol");
            System.clearProperty("wechat.oauth.impl.class");
        }
    }

    /**
     * An existing password account with the provider's address is offered for association; a
     * different provider address is linked to it after the user signs in.
     */
    @Test
    void f5AssociationWithAnExistingAccount() throws Exception {
        String email = email("assoc"), other = email("newmail");
        assertTrue(Util.USERAPI.addUser(email, "as" + Long.toString(System.nanoTime(), 36), "Ass0c#Secret9", "Ada Assoc", "Ada", "GB", "en", "UTC", "127.0.0.1", "", "junit").startsWith("SUCCESS:"));
        User user = Util.USERAPI.getUser(email);
        Browser b = new Browser();
        callback(b, startGoogle(b, email, false), (c, impl, reply, details) -> {
            // A known address leads to the verification page, with both boolean flags set true.
            assertEquals("/ui/unauth/verifyFederatedSignin.jsp", next(c, impl, details, null));
            assertEquals(true, c.attributes.get("isZohoIDP"));
            assertEquals(true, c.attributes.get("associateAccount"));
        });
        // another provider address: the user signs in to the existing account and links it
        String[] openId = new String[1];
        Browser n = new Browser();
        // This property switches the unknown-address case to the create_or_associate page.
        System.setProperty("google.associatepage.newui.enabled", "true");
        try {
            callback(n, startGoogle(n, other, false), (c, impl, reply, details) -> {
                openId[0] = details.get(OAUTH_USER_ID);
                assertEquals("/ui/unauth/create_or_associate.jsp", next(c, impl, details, null));
                // The raw reply is added to the stash as "fsresponse" with update true, keeping
                // the token, so the later association POST can read it.
                setDataInDigest(Util.getTempAuthTokenDataFromThreadLocal().put("fsresponse", reply).toString(), c.request, c.response, true);
            });
        } finally {
            System.clearProperty("google.associatepage.newui.enabled");
        }
        // Association returns null and links the open id and the new address to the existing user.
        n.run(n.call("us", "POST", "/accounts/fsassociate"), c -> assertNull(associateFederatedSigninAccountAndGetReturnUrl(c.response, user)));
        assertEquals(user.getZUID() + "", OpenIDUtil.getOpenId(openId[0]).getZuid());
        assertNotNull(Util.USERAPI.getEmail(other));
    }

    /**
     * The test setup places this address's user at another data center, so the sign-in is handed
     * over instead of completed here.
     */
    @Test
    void f5NewUserKnownAtAnotherDCIsSentThere() throws Exception {
        Browser b = new Browser();
        callback(b, startGoogle(b, email("remote"), false), (c, impl, reply, details) -> {
            // A null return means the flow redirected to the other center's fsoauthcallback.dc
            // with a vdigest and this center's location.
            assertNull(next(c, impl, details, null));
            assertTrue(c.redirect.startsWith("http://localhost:8081/accounts/fsoauthcallback.dc?vdigest="), c.redirect);
            assertEquals("us", c.redirectParams().get("location"));
            DCDigest record = SystemResource.getDCDigestURI("eu", c.redirectParams().get("vdigest")).GET();
            // The digest record stored for eu holds the stash secret in its email field.
            assertEquals(((JSONObject) c.attributes.get("token_details")).getString("zaccounts.secret"), record.getEmailId());
            RedisNode redis = (RedisNode) JedisPoolUtil.getCorrectNode(JedisPoolUtil.Pools.EPHEMERAL_POOL, "");
            // The stashed sign-in JSON is also kept in the ephemeral Redis pool under the secret
            // plus "__fsdcdigest".
            assertEquals("GOOGLE", new JSONObject(redis.hgetall(record.getEmailId() + "__fsdcdigest").get("fsjson")).getString("provider"));
        });
    }

    /**
     * A Twitter reply without an email or picture: the user types an address and country, and the
     * new account records both.
     */
    @Test
    void f5f6UserWithoutProviderEmailOrPicture() throws Exception {
        // A leading "8" plus nanoTime gives a fresh numeric provider id each run.
        String email = email("noemail"), uid = "8" + System.nanoTime();
        FSConsumerInterface twitter = getFSConsumerImpl(OAuthProvider.twitter);
        String reply = new JSONObject().put("id_str", uid).put("name", "No Mail").toString();
        Map<String, String> details = twitter.getDataMap(reply);
        Browser b = new Browser();
        b.get("us", "/accounts/fsrequest", c -> setDataInDigest("{\"provider\":\"TWITTER\"}", c.request, c.response, false));
        // The POST carries the address and country the user typed, which the flow reads instead of
        // provider data.
        b.run(b.call("us", "POST", "/accounts/oauthcallback", "email", email, "country", "de"), c -> {
            c.attributes.put("email", email);
            c.request.setAttribute("token_details", Util.getTempAuthTokenDataFromThreadLocal());
            // Without a provider picture, the default profile image flag is set true.
            assertEquals("/ui/unauth/createOrAssociate.jsp", getReturnUrl(c.request, c.response, new JSONObject(), details, twitter, null, null, false, false));
            assertEquals(true, c.attributes.get("default_profile_image"));
            // When the last flag is true, an unknown user gets no return URL.
            assertNull(getReturnUrl(c.request, c.response, new JSONObject(), details, twitter, null, null, false, true), "re-auth of an unknown user");
            AccountsProto.Account.User user = createFederatedSigninAccount(null, c.request, reply, "AaaServer", null, null, twitter);
            assertEquals(uid, c.attributes.get("OPEN_ID"));
            assertEquals("de", user.getCountryCode());
            // The typed address is stored unverified, since the provider did not vouch for it.
            assertFalse(user.getUserEmail(0).getIsVerified(), "an address the user typed is not verified");
        });
        // Without a provider email, the open id's email is built from the provider id and a fixed
        // Twitter suffix.
        assertEquals(uid + "@twitteropenidsuffix.com", Accounts.getOpenIdURI(Util.USERAPI.getUser(email).getZaid(), AccountsConstants.DEFAULT_AUTH_DOMAIN_NAME,
                AccountsUtil.computeAutoPermaLink(uid)).GET().getEmailId());
    }

    /**
     * The address already belongs to a Google-linked account, so a Twitter sign-in with it must be
     * confirmed by a mailed code.
     */
    @Test
    void f7VerificationCodeMailForAnAccountOfAnotherProvider() throws Exception {
        String email = email("code");
        OpenIDUtil.addNewOpenIDUser(null, email, "Ada", null, null, "Google-" + System.nanoTime(), "en", "gb", "UTC", null, "127.0.0.1", null, IdentityProvider.GOOGLE.dbValue(), true, null);
        FSConsumerInterface twitter = getFSConsumerImpl(OAuthProvider.twitter);
        Map<String, String> details = twitter.getDataMap(new JSONObject().put("id_str", "7" + System.nanoTime()).put("email", email).put("name", "Ada T").toString());
        Browser t = new Browser();
        t.get("us", "/accounts/fsrequest", c -> setDataInDigest("{\"provider\":\"TWITTER\"}", c.request, c.response, false));
        String[] code = new String[1];
        t.get("us", "/accounts/oauthcallback", c -> {
            c.request.setAttribute("token_details", Util.getTempAuthTokenDataFromThreadLocal());
            // The flow goes to the verification page with the flag false, and a verification code
            // is placed in the stash.
            assertEquals("/ui/unauth/verifyFederatedSignin.jsp", next(c, twitter, details, null));
            assertEquals(false, c.attributes.get("isZohoIDP"));
            code[0] = ((JSONObject) c.attributes.get("token_details")).getString("verification_code");
        });
        // The code is stored in the stash, so a later request on the same cookie sees the same
        // code.
        t.get("us", "/accounts/oauthcallback", c -> assertEquals(code[0], Util.getTempAuthTokenDataFromThreadLocal().getString("verification_code")));
        String sent = "";
        // Every outbox file addressed to this email is gathered, so the check works whatever order
        // the mails were written in.
        for (Path mail : (Iterable<Path>) Files.list(Path.of(System.getProperty("mail.outbox.dir")))::iterator) {
            sent += Files.readString(mail).contains("To: " + email) ? Files.readString(mail) : "";
        }
        assertTrue(sent.contains("Subject: Your verification code") && sent.contains("Hi Ada T") && sent.contains(code[0]), sent);
        JSONObject pending = new JSONObject();
        Call r = new Browser().call("us", "GET", "/accounts/oauthcallback");
        assertTrue(sendConfirmationMail(r.request, r.response, "Ada T", email, pending));
        String first = pending.getString("verification_code");
        // Sending again with the same pending JSON keeps the first code instead of issuing a new
        // one.
        assertTrue(sendConfirmationMail(r.request, r.response, "Ada T", email, pending), "a resend within the window keeps the code");
        assertEquals(first, pending.getString("verification_code"));
    }

    /**
     * Error messages fill their placeholders from the arguments in order, and titles come from the
     * error constant alone.
     */
    @Test
    void f8ErrorTextsAndTitles() {
        Call c = new Browser().call("us", "GET", "/accounts/oauthcallback");
        assertEquals("The request to google.com was not authorized.", getErrorMessage(UNAUTHORIZED_REQUEST, c.request, "google.com"));
        // Arguments are HTML-escaped, so "<" and ">" come out as the entities &#x3C; and &#x3E;.
        assertEquals("The G&#x3C;b&#x3E; account ada is already linked to bob.", getErrorMessage(EMAIL_CONFLICT, c.request, "G<b>", "ada", "bob"));
        assertEquals("Your organization does not allow sign in with Azure.", getErrorMessage(DISABLE_THIRDPARTY_SIGNIN, c.request, "x", "Azure"));
        assertEquals("Addresses of spam.com cannot be used to sign in with Google.", getErrorMessage(BLOCKED_EMAIL_DOMAIN, c.request, "Google", "spam.com"));
        assertEquals("This email address is already in use.", getErrorTitle(EMAIL_CONFLICT, c.request));
        assertEquals("Something went wrong. Please try again.", getErrorTitle(INVALID_OPENID, c.request));
    }
}

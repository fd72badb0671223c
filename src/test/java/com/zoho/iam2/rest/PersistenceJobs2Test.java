/*
 * Drives the persistence calls for mobiles, verification codes, two-factor tickets, recovery
 * codes, app passwords, TOTP keys, audit logs, devices, temporary tokens, emails, role checks, app
 * accounts and cache-backed domains, each test on fresh users from the fixture. A loopback HTTP
 * server, started once per class, records every request and answers from a per-path reply map, so
 * tests can check outgoing notifications and hosted-mail lookups. Servlet requests and responses
 * are dynamic proxies: the request is bound into the Struts action context, and the response
 * captures headers, text and bytes. Sent codes are read back from outbox folders named by system
 * properties, and TOTP codes are computed locally from the secret. After each test the ticket,
 * org, action context and cache.enabled property are restored.
 */
package com.zoho.iam2.rest;

import static com.zoho.iam2.rest.CSPersistenceAPIImpl.*;
import static org.junit.jupiter.api.Assertions.*;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.lang.reflect.Proxy;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BiFunction;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;
import javax.imageio.ImageIO;
import javax.servlet.ServletOutputStream;
import javax.servlet.WriteListener;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.codec.binary.Base32;
import org.apache.struts2.ActionContext;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.function.Executable;

import com.adventnet.iam.CryptoUtil;
import com.adventnet.iam.IAMException;
import com.adventnet.iam.IAMException.IAMErrorCode;
import com.adventnet.iam.IAMUtil;
import com.adventnet.iam.Ticket;
import com.adventnet.iam.User;
import com.adventnet.iam.UserPhone;
import com.adventnet.iam.internal.MemCacheInternalUtil;
import com.adventnet.iam.internal.Util;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.client.j2se.BufferedImageLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;
import com.sun.net.httpserver.HttpServer;
import com.zoho.accounts.Accounts;
import com.zoho.accounts.AccountsConstants;
import com.zoho.accounts.AccountsProto;
import com.zoho.accounts.AccountsProto.Account.User.AuthToken;
import com.zoho.accounts.AccountsProto.Account.User.UserMobile;
import com.zoho.accounts.AppResource;
import com.zoho.accounts.AppResourceProto;
import com.zoho.accounts.SystemResource;
import com.zoho.accounts.SystemResourceProto;
import com.zoho.accounts.TokenPairManager;
import com.zoho.accounts.cache.MemCacheConstants;
import com.zoho.accounts.internal.AuthenticationParams;
import com.zoho.accounts.internal.Authenticator;
import com.zoho.accounts.internal.util.AccountsInternalConst;
import com.zoho.accounts.internal.util.AccountsInternalConst.MobileSMSUseCase;

/** Persistence jobs P28-P49 through the static calls of CSPersistenceAPIImpl, each on data it makes itself. */
class PersistenceJobs2Test extends JobsFixture {

    /**
     * Passed as both the account and the user part of an auth-token URI in token(), where the test
     * knows only the token.
     */
    static final String ANY = "_@DOUBLE_SLASH@";
    /**
     * Textual loopback address; fake requests report it as their remote address, and tests compare
     * stored token IPs with it.
     */
    static final String LOCAL = InetAddress.getLoopbackAddress().getHostAddress();
    /**
     * Integer values of the mobile modes, compared with the stored mode of a number.
     */
    static final int RECOVERY = AccountsInternalConst.UserMobileMode.RECOVERY_NUMBER.getValue(), TFA = AccountsInternalConst.UserMobileMode.TFA_NUMBER.getValue();
    static final MobileSMSUseCase REC = MobileSMSUseCase.recovery;
    /**
     * Value of cache.enabled when the class loads, so tests that switch the cache on can have it
     * restored in unbind.
     */
    static String cacheSetting = System.getProperty("cache.enabled");
    static HttpServer http;
    /**
     * Every request the local server received, stored as "METHOD URI body"; it is a copy-on-write
     * list because the server thread appends while the test thread reads.
     */
    static final List<String> calls = new CopyOnWriteArrayList<>();
    /**
     * Body to answer per request path; a path with no entry gets an empty reply.
     */
    static final Map<String, String> replies = new HashMap<>();

    @BeforeAll
    static void start() throws Exception {
        // Port 0 lets the system pick a free port, which tests read back through
        // http.getAddress().
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        http.createContext("/", x -> {
            String body = new String(x.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            // The body is appended only when non-empty, so a GET is stored as just "GET
            // /path?query".
            calls.add(x.getRequestMethod() + " " + x.getRequestURI() + (body.isEmpty() ? "" : " " + body));
            byte[] reply = replies.getOrDefault(x.getRequestURI().getPath(), "").getBytes(StandardCharsets.UTF_8);
            // A length of -1 tells HttpServer there is no body, which is how paths without a reply
            // are answered.
            x.sendResponseHeaders(200, reply.length == 0 ? -1 : reply.length);
            x.getResponseBody().write(reply);
            // Closing the exchange ends the response so the calling client is not left waiting.
            x.close();
        });
        http.start();
    }

    @AfterAll
    static void stop() {
        // Stops at once, with no grace period for open exchanges.
        http.stop(0);
    }

    @AfterEach
    void unbind() {
        IAMUtil.setCurrentTicket(null);
        IAMUtil.setCurrentOrg(null);
        // Drops the request bound by req() so the next test starts without one.
        ActionContext.clear();
        // Puts cache.enabled back: removed if it was unset at class load, otherwise reset to the
        // value read then.
        if (cacheSetting == null) {
            System.clearProperty("cache.enabled");
        } else {
            System.setProperty("cache.enabled", cacheSetting);
        }
    }

    // ---- data

    static String mobile() {
        // Builds ten digits: "98" plus eight digits from the microsecond clock plus the counter,
        // zero-padded, so a remainder of 4321 gives "9800004321". The counter keeps two numbers
        // made in the same microsecond apart.
        return "98" + String.format("%08d", (System.nanoTime() / 1000 + seq++) % 100000000L);
    }

    static void conf(String key, String value) throws Exception {
        // Deleting first makes the call an overwrite; a null value leaves the key removed, which
        // the tests use in their finally blocks.
        deleteSystemConfiguration(key);
        if (value != null) {
            addSystemConfiguration(key, value);
        }
    }

    static UserMobile stored(User u, String mobile) throws Exception {
        // Reads the number's stored row straight from the account resource, not through the calls
        // under test.
        return Accounts.getUserMobileURI(u.getZaid(), u.getZUID(), mobile).GET();
    }

    static AuthToken token(String token) throws Exception {
        // Reads the token together with its details subresource. Tests use it for the created
        // time, IP, service domain, validity and details, and expect null once a token is deleted.
        return Accounts.getAuthTokenURI(ANY, ANY, token).addSubResource(Accounts.RESOURCE.AUTHTOKENDETAILS.table()).GET();
    }

    /** makes a stored token older by the given seconds */
    static void age(User u, String token, long seconds) throws Exception {
        // Moves the created time back by seconds × 1000 ms, so a 301-second shift puts a token
        // past a 300-second validity without waiting.
        Accounts.getAuthTokenURI(u.getZaid(), u.getZUID(), token).PUT(AuthToken.newBuilder().setCreatedTime(token(token).getCreatedTime() - seconds * 1000).build());
    }

    /** the last code sent to `to` through the outbox of the folder setting */
    static String code(String outbox, String to) throws Exception {
        // Keeps the file that mentions the recipient and has the highest order(), which is the
        // newest one sent there.
        Path last = null;
        // The system property named by outbox holds the folder path.
        try (Stream<Path> files = Files.list(Paths.get(System.getProperty(outbox)))) {
            for (Path f : (Iterable<Path>) files::iterator) {
                if (Files.readString(f).contains(to) && (last == null || order(f) > order(last))) {
                    last = f;
                }
            }
        }
        assertNotNull(last, "nothing sent to " + to);
        // The code is the first run of digits after "code is ".
        Matcher m = Pattern.compile("code is (\\d+)").matcher(Files.readString(last));
        assertTrue(m.find());
        // A ".voice" file marks a code delivered by call. The trailing "v" lets tests tell the two
        // apart and is stripped before verifying.
        return m.group(1) + (last.toString().endsWith(".voice") ? "v" : "");
    }

    static long order(Path f) {
        // File names are expected to be two numbers joined by '-' and followed by an extension,
        // such as "5-42.sms".
        String[] n = f.getFileName().toString().split("[-.]");
        // Sorts by the first number, then the second: "5-42.sms" gives 5 × 1000000 + 42 = 5000042.
        // The order holds only while the second number stays below one million.
        return Long.parseLong(n[0]) * 1000000 + Long.parseLong(n[1]);
    }

    static IAMErrorCode err(Executable e) {
        // Returns the error code so a test can compare it with assertEquals and attach its own
        // message.
        return assertThrows(IAMException.class, e).getErrorCodeObj();
    }

    /** a signed-in session of the user, bound as the current ticket (its API auth token) */
    static String session(User u, HttpServletRequest req) throws Exception {
        // Creates a token pair for the request and derives its digest from the pair header. It
        // then requests an API-type auth token for localhost from that digest.
        TokenPairManager.TokenPairAuthHeader h = Authenticator.generateAccountsTokenPair(req, u.getZaid(), String.valueOf(u.getZUID()), null, new AuthenticationParams(req), 0);
        String adt = com.zoho.accounts.internal.util.Util.getDigestADTFromTokenPair(h);
        String ticket = Authenticator.checkAndGenerateTokenPairAuthToken(u.getZaid(), String.valueOf(u.getZUID()), adt, AccountsInternalConst.TokenPairAuthoTokenType.API, "localhost");
        // Bound so that calls reading the current ticket see this session.
        IAMUtil.setCurrentTicket(ticket);
        return ticket;
    }

    // ---- servlet request and response of a test

    @SuppressWarnings("unchecked")
    static <T> T proxy(Class<T> type, BiFunction<String, Object[], Object> calls) {
        // Every interface method is routed to the lambda with its name and arguments.
        return (T) Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] { type }, (p, m, a) -> {
            Object r = calls.apply(m.getName(), a);
            // A null result for a primitive return type becomes false for boolean and 0 otherwise,
            // because a proxy returning null there would throw on unboxing.
            return r != null || !m.getReturnType().isPrimitive() ? r : m.getReturnType() == boolean.class ? (Object) false : (Object) 0;
        });
    }

    /** a request of this machine with the given cookies (name, value ...), bound as the current one */
    static HttpServletRequest req(String... cookies) {
        // Attributes live in this map, so a value set by the code under test can be read back
        // within the same request.
        Map<String, Object> attrs = new HashMap<>();
        // Cookies arrive as name, value pairs; an odd trailing name is dropped by the integer
        // division.
        Cookie[] cs = new Cookie[cookies.length / 2];
        for (int i = 0; i < cs.length; i++) {
            cs[i] = new Cookie(cookies[2 * i], cookies[2 * i + 1]);
        }
        HttpServletRequest req = proxy(HttpServletRequest.class, (m, a) -> switch (m) {
            // Only User-Agent has a value; every other header is absent.
            case "getHeader" -> "User-Agent".equalsIgnoreCase((String) a[0]) ? "JUnit" : null;
            case "getRemoteAddr" -> LOCAL;
            case "getServerName" -> "localhost";
            case "getCookies" -> cs;
            case "getLocale" -> Locale.ENGLISH;
            case "getAttribute" -> attrs.get(a[0]);
            // Stores the attribute; both branches yield null so the arm stays an expression for a
            // void method.
            case "setAttribute" -> attrs.put((String) a[0], a[1]) == null ? null : null;
            default -> null;
        });
        // Binding to the action context makes this the current request for code that reads it from
        // there rather than from a parameter.
        ActionContext.of().withServletRequest(req).bind();
        return req;
    }

    static final class Resp {
        /**
         * Value of every header added through addHeader, in order; cookie() searches these.
         */
        final List<String> cookies = new ArrayList<>();
        final StringWriter text = new StringWriter();
        final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        final HttpServletResponse r = proxy(HttpServletResponse.class, (m, a) -> switch (m) {
            // Records only the header value, such as a Set-Cookie line, and drops the header name.
            case "addHeader" -> cookies.add((String) a[1]) ? null : null;
            case "getWriter" -> new PrintWriter(text, true);
            // Each call returns a new stream, but all of them write into the one bytes buffer,
            // which the QR test reads as an image.
            case "getOutputStream" -> new ServletOutputStream() {
                public void write(int b) {
                    bytes.write(b);
                }

                public boolean isReady() {
                    return true;
                }

                public void setWriteListener(WriteListener l) {
                }
            };
            default -> null;
        });

        String cookie(String name) {
            // Takes the last header beginning with "name=" and returns the text up to its first
            // ';'. For example, "GAUTH_TICKET=; Max-Age=0; Path=/" gives "", the value of a
            // cleared cookie. Headers are expected to contain a ';', and with no match the result
            // is null.
            return cookies.stream().filter(c -> c.startsWith(name + "=")).reduce((x, y) -> y).map(c -> c.substring(name.length() + 1, c.indexOf(';'))).orElse(null);
        }
    }

    static List<String> calls(String part) {
        // Recorded requests containing the part, in arrival order.
        return calls.stream().filter(c -> c.contains(part)).toList();
    }

    static int totp(String base32, long step) throws Exception {
        // HOTP: HMAC-SHA1 over the step as 8 big-endian bytes, keyed with the Base32-decoded
        // secret.
        Mac mac = Mac.getInstance("HmacSHA1");
        mac.init(new SecretKeySpec(new Base32().decode(base32), "HmacSHA1"));
        byte[] h = mac.doFinal(ByteBuffer.allocate(8).putLong(step).array());
        // Dynamic truncation: the low four bits of the last byte pick the offset, so a last byte
        // of 0x5a picks offset 10. Four bytes from that offset form an int with the top bit
        // cleared.
        int o = h[h.length - 1] & 0xf;
        // Keeps the last six decimal digits.
        return (((h[o] & 0x7f) << 24) | ((h[o + 1] & 0xff) << 16) | ((h[o + 2] & 0xff) << 8) | (h[o + 3] & 0xff)) % 1000000;
    }

    static String totp(String base32) throws Exception {
        // The step is the current 30-second window, so 95000 ms falls in step 3; the code is
        // zero-padded to six digits.
        return String.format("%06d", totp(base32, System.currentTimeMillis() / 30000));
    }

    // ---- P28 mobile numbers

    @Test
    void p28MobileNumbers() throws Exception {
        // Adds and verifies two numbers in turn, then moves the primary and TFA flags between them
        // and deletes the second.
        User u = user(personal());
        String m1 = mobile(), m2 = mobile();
        for (String m : new String[] { m1, m2 }) {
            // Storing the number does not verify it.
            assertTrue(updateUserMobile(u, "IN", m, 1, REC));
            assertFalse(stored(u, m).getIsVerified());
            assertTrue(updateUserMobile(u, "IN", m, 1, REC)); // sends the code
            String code = code("sms.outbox.dir", m);
            // A wrong code that can never equal the sent one: 000000, or 111111 if 000000 was the
            // code sent.
            assertFalse(verifyUserMobile(u, "000000".equals(code) ? "111111" : "000000", m));
            assertTrue(verifyUserMobile(u, code, m));
            assertFalse(verifyUserMobile(u, code, m), "a code verifies once");
        }
        assertTrue(stored(u, m1).getIsVerified() && stored(u, m1).getIsPrimary(), "the first verified number is primary");
        assertFalse(stored(u, m2).getIsPrimary());
        // Verified numbers come back in the order they were added.
        assertEquals(List.of(m1, m2), getverifiedMobileNumbers(u.getZUID(), u.getZaid()));
        UserPhone p = getUserPhone(u.getZUID(), m2);
        // IN is stored with calling code 91, joined to the number by '-'.
        assertEquals("91-" + m2, p.getIAMFormatMobile());

        // Making m2 the TFA number moves the primary flag to it and switches the TFA preference to
        // SMS.
        assertTrue(setAsTFANumber(u, m2));
        assertTrue(stored(u, m2).getIsPrimary() && stored(u, m2).getMode() == TFA);
        assertFalse(stored(u, m1).getIsPrimary());
        assertEquals(AccountsConstants.TFAPrefOption.ENABLE_TFA_SMS, Accounts.getPreferenceURI(u.getZaid(), u.getZUID()).GET().getTfaPrefOption());
        assertTrue(changePrimaryMobile(u, m1));
        assertTrue(stored(u, m1).getIsPrimary() && !stored(u, m2).getIsPrimary());

        String m3 = mobile();
        // A number given here is stored already verified, primary and in TFA mode, with no code
        // step.
        changeTFAPrimaryMobile(u, m3, "IN");
        assertTrue(stored(u, m3).getIsVerified() && stored(u, m3).getIsPrimary() && stored(u, m3).getMode() == TFA);
        assertFalse(stored(u, m1).getIsPrimary(), "the old TFA number is demoted");
        assertTrue(deleteUserMobile(u, m2));
        assertNull(getUserPhone(u.getZUID(), m2));
        // m2 is gone, and m3 follows m1 in the verified list.
        assertEquals(List.of(m1, m3), getverifiedMobileNumbers(u.getZUID(), u.getZaid()));
    }

    @Test
    void p28MobileRules() throws Exception {
        User u = user(personal());
        String full = mobile(), voice = mobile();
        // Seeds the count of accounts holding this number at 5, the limit named in the assertion
        // message.
        SystemResource.getMobileCountURI("91-" + full).POST(SystemResourceProto.MobileCount.newBuilder().setCount(5).build());
        assertEquals(IAMErrorCode.U129, err(() -> updateUserMobile(u, "IN", full, 1, REC)), "number mapped MOBILE_MAP_COUNT_LIMIT times");
        assertTrue(updateUserMobile(u, "IN", full, 1, MobileSMSUseCase.signup_update), "sign-up skips the cap");

        // a voice number is resent by call; the pending code is resent unchanged
        updateUserMobile(u, "IN", voice, 2, REC);
        // As with SMS, the second call triggers delivery; with mode 2 it goes by call, so the
        // outbox file ends in .voice.
        updateUserMobile(u, "IN", voice, 2, REC);
        String code = code("sms.outbox.dir", voice);
        assertTrue(code.endsWith("v"));
        assertTrue(resendUserMobileVerification(u, voice, REC));
        // The resent code matches the first one.
        assertEquals(code, code("sms.outbox.dir", voice));
        // A number that was never added cannot be resent.
        assertFalse(resendUserMobileVerification(u, mobile(), REC));
        // a TFA check consumes the code but leaves the number unverified, and stamps the recovery time
        assertTrue(verifyUserMobileForTFA(u, code.replace("v", ""), voice));
        assertFalse(stored(u, voice).getIsVerified());
        // A consumed code is stored as "0".
        assertEquals("0", stored(u, voice).getVerificationCode());
        assertNotNull(Accounts.getPropertiesURI(u.getZaid(), u.getZUID(), "IAM_TFA_RECOVERY_LAST_UPDATED_TIME").GET());
        assertFalse(verifyUserMobile(u, "0", voice), "a used code (0) never verifies");
        assertFalse(setAsTFANumber(u, voice), "only a verified number becomes the TFA number");
        assertFalse(changePrimaryMobile(u, voice));
    }

    // ---- P29 verification codes in a session

    @Test
    void p29VerificationCodesInSession() throws Exception {
        // Binds a request and a signed-in session, since the verification calls take the request
        // and the current ticket.
        User u = user(personal());
        HttpServletRequest req = req();
        session(u, req);
        String email = uniq("new") + "@mail.example.net", m = mobile();
        assertTrue(updateUserVerification(req, u, email, false));
        assertFalse(Accounts.getUserEmailURI(u.getZaid(), u.getZUID(), email).GET().getIsVerified());
        String mailed = code("mail.outbox.dir", email);
        // Appending a digit gives a wrong code.
        assertFalse(verifyUserVerification(u, email, mailed + "1", req));
        assertTrue(verifyUserVerification(u, email, mailed, req));
        assertTrue(Accounts.getUserEmailURI(u.getZaid(), u.getZUID(), email).GET().getIsVerified());
        assertFalse(verifyUserVerification(u, email, mailed, req), "the code is used up");

        // Same flow for a mobile, with the recovery mode and use case.
        assertTrue(updateUserVerification(req, u, m, 1, RECOVERY, REC, "IN", false));
        assertTrue(verifyUserVerification(u, m, code("sms.outbox.dir", m), req));
        assertTrue(stored(u, m).getIsVerified());
        // Text that is neither an address nor a number is refused with false rather than an
        // exception.
        assertFalse(updateUserVerification(req, u, "not an address", false));

        // sendVerificationCode resends the pending code of the number
        String m2 = mobile();
        // Only the mobile and country are set; the rest of the proto stays at its defaults.
        UserMobile um = UserMobile.newBuilder().setMobile(m2).setCountryCode("IN").build();
        assertTrue(sendVerificationCode(req, u, um));
        String first = code("sms.outbox.dir", m2);
        assertTrue(sendVerificationCode(req, u, um));
        assertEquals(first, code("sms.outbox.dir", m2));
        // A null mobile gives false.
        assertFalse(sendVerificationCode(req, u, null));
    }

    @Test
    void p29ExistingEmailOrMobileRefused() throws Exception {
        // Each kind of taken value has its own code: another user's email U106, one's own added
        // number U118, one's own TFA number TFA106.
        User u = user(personal()), other = user(personal());
        String m = mobile();
        updateUserMobile(u, "IN", m, 1, REC);
        assertEquals(IAMErrorCode.U106, err(() -> isEmailOrMobileExists(u, other.getPrimaryEmail(), false)));
        assertEquals(IAMErrorCode.U106, err(() -> updateUserVerification(req(), u, other.getPrimaryEmail(), false)));
        assertEquals(IAMErrorCode.U118, err(() -> isEmailOrMobileExists(u, m, false)));
        String t = mobile();
        changeTFAPrimaryMobile(u, t, "IN");
        assertEquals(IAMErrorCode.TFA106, err(() -> isEmailOrMobileExists(u, t, false)));
        // Passes only if the free address is accepted without an exception.
        isEmailOrMobileExists(u, uniq("free") + "@mail.example.net", false);
    }

    // ---- P30 TFA codes, P35 TFA preference

    @Test
    void p30TfaCodesBySmsOrCall() throws Exception {
        User u = user(personal());
        String m = mobile();
        changeTFAPrimaryMobile(u, m, "IN");
        // Before TFA is turned on, asking for a code fails with TFA100.
        assertEquals(IAMErrorCode.TFA100, err(() -> sendTFACode(u.getZUID(), m, null, 1, REC)));
        assertTrue(changeTFAPreference(u.getZUID(), 1, AccountsConstants.TFAPrefOption.ENABLE_TFA_SMS));
        // Returns a verification id that names the pending code.
        String vcid = sendTFACode(u.getZUID(), m, null, 1, REC);
        String sms = code("sms.outbox.dir", m);
        assertEquals(vcid, sendTFACode(u.getZUID(), m, vcid, 2, REC), "a resend keeps the code");
        // With delivery mode 2 the resend goes by call, so code() returns the same digits plus
        // "v".
        assertEquals(sms + "v", code("sms.outbox.dir", m));
        assertFalse(validateVerificationCode(u.getZUID(), sms + "9", vcid));
        assertTrue(validateVerificationCode(u.getZUID(), sms, vcid));
        assertFalse(validateVerificationCode(u.getZUID(), sms, vcid), "a code is used once");
        String other = sendTFACode(u.getZUID(), m, null, 1, REC);
        // A deleted code no longer validates, even with the digits that were sent for it.
        assertTrue(deleteVerificationCode(u, other));
        assertFalse(validateVerificationCode(u.getZUID(), code("sms.outbox.dir", m), other));
    }

    @Test
    void p35TfaPreference() throws Exception {
        User u = user(personal());
        assertTrue(changeTFAPreference(u.getZUID(), 1, AccountsConstants.TFAPrefOption.ENABLE_TFA_TOTP));
        // Status 0 turns TFA off; option -1 leaves the stored option as it was.
        assertTrue(changeTFAPreference(u.getZUID(), 0, -1));
        AccountsProto.Account.User.Preference p = Accounts.getPreferenceURI(u.getZaid(), u.getZUID()).GET();
        assertEquals(0, p.getUserTfaStatus());
        assertEquals(AccountsConstants.TFAPrefOption.ENABLE_TFA_TOTP, p.getTfaPrefOption(), "-1 keeps the option");
        // A zuid with no user gives false.
        assertFalse(changeTFAPreference(-5, 1, 1));
    }

    // ---- P31 TFA tickets and sessions

    @Test
    void p31TfaTicketsAndSessions() throws Exception {
        User u = user(personal());
        HttpServletRequest req = req();
        // Details are stored with the ticket, and a null details argument is accepted.
        String t1 = generateTFATicket(req, u, "{\"step\":1}"), t2 = generateTFATicket(req, u, null);
        assertEquals("{\"step\":1}", token(t1).getAuthTokenDetails().getDetails());
        assertEquals(LOCAL, token(t2).getIpAddress());
        Resp resp = new Resp();
        // With true, a valid ticket also sets the TFA cookie on the response.
        assertTrue(validateTFATicket(u, t1, true, resp.r));
        assertEquals(t1, resp.cookie(Util.getTFACookieName(u.getZUID())));
        // Max-Age between 290 and 300 seconds, allowing a few seconds between creation and the
        // check.
        assertTrue(resp.cookies.get(0).matches(".*Max-Age=(29\\d|300);.*"), resp.cookies.get(0));
        // Both tickets count as open TFA sessions.
        assertEquals(2, getUserTFASession(u.getZUID()).size());
        assertTrue(updateTFADetails(u, t2, "{\"step\":2}"));
        assertEquals("{\"step\":2}", token(t2).getAuthTokenDetails().getDetails());
        // A null ticket gives false.
        assertFalse(updateTFADetails(u, null, "x"));

        assertTrue(closeTFASession(t1, u.getZUID()));
        assertFalse(validateTFATicket(u, t1));
        // Pushes t2 past its 300-second validity.
        age(u, t2, 301);
        assertFalse(validateTFATicket(u, t2), "older than its validity");
        assertNull(token(t2), "an expired ticket is deleted");
        // A fresh ticket so that closeAllTFASessions has one to close.
        generateTFATicket(req, u, null);
        assertTrue(closeAllTFASessions(u.getZUID()));
        assertTrue(getUserTFASession(u.getZUID()).isEmpty());
        assertFalse(validateTFATicket(u, null));
    }

    // ---- P32 recovery codes

    @Test
    void p32RecoveryCodes() throws Exception {
        User u = user(personal());
        assertTrue(generateRecoveryCodes(u.getZUID()));
        // The codes come back as one ':'-joined string, together with a creation time.
        Map<?, ?> codes = getRecoveryCodes(u.getZUID());
        String[] list = ((String) codes.get("RECOVERY_CODES")).split(":");
        assertEquals(Util.getRecoveryCodeLimit(), list.length);
        assertTrue((Long) codes.get("CREATED_TIME") > 0);
        assertFalse(verifyRecoveryCode("nope", u.getZUID()));
        // A listed code verifies once and is then removed from the stored list, which shrinks by
        // one.
        assertTrue(verifyRecoveryCode(list[3], u.getZUID()));
        assertFalse(verifyRecoveryCode(list[3], u.getZUID()), "a code is used once");
        assertEquals(list.length - 1, ((String) getRecoveryCodes(u.getZUID()).get("RECOVERY_CODES")).split(":").length);
        assertTrue(generateRecoveryCodes(u.getZUID()));
        // Checks the old first code through the zaid and zuid overload after a regeneration.
        assertFalse(verifyRecoveryCode(list[0], u.getZaid(), String.valueOf(u.getZUID())), "a new set replaces the old");
        // Deleting leaves no record at all, so the lookup returns null.
        deleteTFARecoveryCodes(u.getZUID());
        assertNull(getRecoveryCodes(u.getZUID()));
    }

    @Test
    void p32RecoveryCodesBlockedByOrgPolicy() throws Exception {
        Org o = org();
        User u = user(member(o));
        // Creates the default auth domain of the member's account and sets its
        // BLOCK_BACKUP_RECOVERY_CODES policy to true.
        Accounts.getAuthDomainURI(u.getZaid(), "default").POSTONPUT(AccountsProto.Account.AuthDomain.newBuilder().setDomainName("default").build());
        Accounts.getAuthDomainPolicyURI(u.getZaid(), "default", "BLOCK_BACKUP_RECOVERY_CODES").POSTONPUT(AccountsProto.Account.AuthDomain.AuthDomainPolicy.newBuilder().setPolicyValue("true").build());
        // Generation is refused and nothing is stored.
        assertFalse(generateRecoveryCodes(u.getZUID()));
        assertNull(getRecoveryCodes(u.getZUID()));
    }

    // ---- P33 app passwords

    @Test
    void p33AppPasswords() throws Exception {
        User u = user(personal());
        // One password from the loopback address and one from a documentation-range address.
        String p1 = generateAppPassword(u, "mail", LOCAL), p2 = generateAppPassword(u, "calendar", "203.0.113.9");
        assertNotEquals(p1, p2);
        // A space inside the password is ignored on verification.
        assertTrue(verifyAppPassword(u, p1) && verifyAppPassword(u, p2.substring(0, 4) + " " + p2.substring(4)));
        // The account password is not accepted as an app password.
        assertFalse(verifyAppPassword(u, PWD));
        // A second password with a label already in use fails with TFA101.
        assertEquals(IAMErrorCode.TFA101, err(() -> generateAppPassword(u, "mail", LOCAL)));
        List<Map> all = getAppPasswords(u.getZUID());
        assertEquals(2, all.size());
        Map mail = all.stream().filter(m -> "mail".equals(m.get("label"))).findFirst().get();
        assertEquals("******", mail.get("generated_ip"), "a private address is masked");
        assertTrue(deleteAppPassword(u, (String) mail.get("passwordid")));
        assertFalse(verifyAppPassword(u, p1));
        // Lowers the limit to one while one password remains, so the next generation fails with
        // TFA103; the setting is removed again afterwards.
        conf("app.password.limit", "1");
        try {
            assertEquals(IAMErrorCode.TFA103, err(() -> generateAppPassword(u, "more", LOCAL)));
        } finally {
            conf("app.password.limit", null);
        }
        // After deleting all, the list is null rather than empty.
        assertTrue(deleteAppPasswords(u));
        assertNull(getAppPasswords(u.getZUID()));
    }

    // ---- P34 TOTP authenticator

    @Test
    void p34TotpAuthenticator() throws Exception {
        User u = user(personal());
        // The reply JSON carries the Base32 secret and a token naming the stored key.
        JSONObject k = new JSONObject(generateSecretKey(req(), u));
        String secret = k.getString("secretkey");
        // The request carries the key token, encrypted, in the GAUTH_TICKET cookie.
        HttpServletRequest req = req("GAUTH_TICKET", CryptoUtil.encrypt("iamsecret", k.getString("token")));
        Resp qr = new Resp();
        generateQRBarCode(req, qr.r, u);
        BufferedImage img = ImageIO.read(new ByteArrayInputStream(qr.bytes.toByteArray()));
        // The image bytes are decoded with ZXing, and the QR text is compared with the full
        // otpauth URI.
        String uri = new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(new BufferedImageLuminanceSource(img)))).getText();
        assertEquals("otpauth://totp/IAM:" + u.getPrimaryEmail() + "?secret=" + secret + "&period=30&digits=6&algorithm=HmacSHA1&issuer=IAM", uri);
        assertTrue(generateTOTPQR(u, secret).length() > 100);
        assertNotNull(getUserSecretKeyType(u));

        // Current code plus one, modulo a million, so it is always wrong for the current step;
        // 999999 becomes 000000.
        assertFalse(verifyTOTPSetup(req, u, String.format("%06d", (Integer.parseInt(totp(secret)) + 1) % 1000000)));
        assertFalse(isSecketKeyVerified(req, u));
        assertTrue(verifyTOTPSetup(req, u, totp(secret)));
        assertTrue(isSecketKeyVerified(req, u));
        assertFalse(hasVerifiedSecretKey(u), "verified, not yet primary");
        JSONObject k2 = new JSONObject(generateSecretKey(req(), u));
        Resp resp = new Resp();
        // Makes the verified key primary, deletes every other key of the user including k2, and
        // clears the cookie.
        setPrimaryAndDeleteOldSecretKey(req, resp.r, u);
        assertEquals("", resp.cookie("GAUTH_TICKET"), "the cookie is removed");
        assertTrue(hasVerifiedSecretKey(u));
        assertNull(Accounts.getUserSecretKeyURI(u.getZaid(), u.getZUID(), k2.getString("token")).GET(), "other keys are deleted");
        assertTrue(verifyTOTP(u, totp(secret)));
        // An eleven-digit code is refused.
        assertFalse(verifyTOTP(u, "12345678901"));

        // a new key checked by verifyTOTPCode replaces the primary one
        JSONObject k3 = new JSONObject(generateSecretKey(req(), u));
        // Passes the k3 token encrypted the same way the cookie holds it.
        assertTrue(verifyTOTPCode(req(), u, totp(k3.getString("secretkey")), CryptoUtil.encrypt("iamsecret", k3.getString("token"))));
        // The old primary key no longer verifies.
        assertFalse(verifyTOTP(u, totp(secret)));
        assertTrue(verifyTOTP(u, totp(k3.getString("secretkey"))));
        assertTrue(deleteUserSecretKey(u));
        assertFalse(hasVerifiedSecretKey(u));
        Resp bad = new Resp();
        // A cookie value that cannot be decrypted.
        generateQRBarCode(req("GAUTH_TICKET", "garbage"), bad.r, u);
        assertEquals("", bad.cookie("GAUTH_TICKET"), "an undecryptable cookie is removed");
    }

    // ---- P36 TFA and MFA audit

    @Test
    void p36TfaAndMfaAudit() throws Exception {
        Path dir = Files.createTempDirectory("audit");
        // Points the audit logs to a fresh temp folder for this test only.
        conf("audit.log.dir", dir.toString());
        try {
            User u = user(personal());
            Resp resp = new Resp();
            // The first TFA audit call sets the tfa_ac cookie holding the encrypted audit id.
            updateTFAAudit(req(), resp.r, u, "AaaServer", 1, "started", null, true);
            String cookie = resp.cookie("tfa_ac");
            // Sending that cookie back keeps the second event in the same flow; its error code
            // also goes to the failure log.
            updateTFAAudit(req("tfa_ac", cookie), new Resp().r, u, "AaaServer", 2, "failed", "TFA_WRONG_CODE", true);
            updateMFAAudit(req(), u, 3, "ok", null, "phone", "dt", "0", "home");
            // lines() waits, since the log lines may appear after the calls return.
            List<String> tfa = lines(dir.resolve("tfa_audit.log"), 2), mfa = lines(dir.resolve("mfa_audit.log"), 1);
            // The cookie decrypts to the audit id written on each TFA line.
            String id = CryptoUtil.decrypt("iamsecret", cookie);
            for (String l : tfa) {
                assertEquals(id, new JSONObject(l).getString("audit_id"), "one TFA flow shares the audit id");
            }
            assertEquals("phone", new JSONObject(mfa.get(0)).getString("device_name"));
            // The MFA event gets its own audit id.
            assertNotEquals(id, new JSONObject(mfa.get(0)).getString("audit_id"));
            assertTrue(lines(dir.resolve("failure_audit.log"), 1).get(0).contains("TFA_WRONG_CODE"));
        } finally {
            conf("audit.log.dir", null);
        }
    }

    static List<String> lines(Path f, int n) throws Exception {
        // Waits up to 100 × 50 ms = 5 s for the file to exist with at least n lines, then returns
        // whatever it holds.
        for (int i = 0; i < 100 && (!Files.exists(f) || Files.readAllLines(f).size() < n); i++) {
            Thread.sleep(50);
        }
        return Files.readAllLines(f);
    }

    // ---- P37 devices, P45 authorized IP

    @Test
    void p37p45DevicesAndAuthorizedIp() throws Exception {
        User u = user(personal());
        // A user with no devices gets null, and a user with no allowed IP range gets -1.
        assertNull(getUserDevices(u.getZUID()));
        assertEquals(-1, getUserIPID(u));
        for (String id : new String[] { "d1", "d2" }) {
            // Devices are posted straight to the account resource.
            Accounts.getUserDeviceURI(u.getZaid(), u.getZUID()).POST(AccountsProto.Account.User.UserDevice.newBuilder().setDeviceId(id).build());
        }
        assertEquals(2, getUserDevices(u.getZUID()).length);
        // Devices are returned in the order they were added.
        assertEquals("d2", getUserDevices(u.getZUID())[1].getDeviceId());
        // The range is added with the user bound as current.
        IAMUtil.setCurrentUser(u);
        assertTrue(Util.USERAPI.addAllowedIPRangeForUser(u.getZUID(), "198.51.100.1", "198.51.100.9"));
        assertTrue(getUserIPID(u) > 0);
        // A null user gives -1.
        assertEquals(-1, getUserIPID(null));
    }

    // ---- P38 temporary tokens

    @Test
    void p38TemporaryTokens() throws Exception {
        User u = user(personal());
        HttpServletRequest req = req();
        // A 300-second reauth token with details. The domain-specific token keeps only the host of
        // the given URL.
        String t = generateTempToken(req, u, "{\"a\":1}", true, 300, "reauth");
        String s = generateDomainSpecificTempToken(req, u, null, true, 300, "reauthtemp", "https://app.example.com/home");
        assertEquals("app.example.com", token(s).getServiceDomain());
        AuthToken at = validateTempToken(t, "reauth");
        assertEquals("{\"a\":1}", at.getAuthTokenDetails().getDetails());
        // Validating against another type yields null.
        assertNull(validateTempToken(t, "tfaauth"), "another type");
        assertEquals(t, getAuthTokenHavingTokenType("reauth", u).getToken());
        // The token's id maps back to the same token through both lookups.
        long id = getTokenIdForTempToken(t, u);
        assertTrue(id > 0);
        assertEquals(t, getTempTokenForTokenId(String.valueOf(id), "reauth", u));
        assertEquals(t, getAuthTokenForTokenId(String.valueOf(id), "reauth", u).getToken());
        assertTrue(updateTempTokenDetails(u, t, "{\"a\":2}"));
        assertEquals("{\"a\":2}", validateTempToken(t, "reauth").getAuthTokenDetails().getDetails());
        deleteTempToken(t);
        // A deleted token no longer validates.
        assertNull(validateTempToken(t, "reauth"));
        age(u, s, 301);
        // Past its validity the token fails to validate and is deleted.
        assertNull(validateTempToken(s, "reauthtemp"), "expired");
        assertNull(token(s));
        // A token made with no user.
        String sys = generateTempToken(req, null, null, true, 60, "fs");
        assertNotNull(validateTempToken(sys, "fs"));

        String cors = generateTempTokenForCORS(req, u.getZaid(), String.valueOf(u.getZUID()));
        assertEquals(30, token(cors).getValidityPeriod(), "a stored CORS token lives 30 s");
        // With the cache switched on, the CORS token is kept in the optional cache pool. It reads
        // as "zaid.zuid." followed by more text, and the entry under its cors_ott key holds the
        // zuid.
        System.setProperty("cache.enabled", "true");
        String cached = generateTempTokenForCORS(req, u.getZaid(), String.valueOf(u.getZUID()));
        assertTrue(cached.startsWith(u.getZaid() + "." + u.getZUID() + "."));
        assertEquals(String.valueOf(u.getZUID()), com.zoho.accounts.cache.MemCacheUtil.get(MemCacheConstants.OPTIONAL_POOL, MemCacheConstants.getTempTokenKey(cached, "cors_ott")));
    }

    // ---- P39 token-pair session details

    @Test
    void p39TokenPairDetails() throws Exception {
        User u = user(personal());
        generateUserTokenPairDetails(u, "{\"x\":0}"); // no session: nothing
        // Binds a session so the details have a token pair to attach to.
        session(u, req());
        generateUserTokenPairDetails(u, "{\"x\":1}");
        assertEquals("{\"x\":1}", getUserTokenPairDetails(u).getDetails());
        updateUserTokenPairDetails(u, "{\"x\":2}");
        assertEquals("{\"x\":2}", getUserTokenPairDetails(u).getDetails());
        User other = user(personal());
        session(other, req());
        // Another user's session does not see these details.
        assertNotEquals("{\"x\":2}", getUserTokenPairDetails(other).getDetails());
    }

    // ---- P40 email addresses

    @Test
    void p40EmailAddresses() throws Exception {
        // Registers a service whose URL points at the local server, and reloads the service cache
        // so the email-change notice is sent there.
        Util.SERVICEAPI.addService(uniq("Notified"), "N", "d", "http://" + LOCAL + ":" + http.getAddress().getPort(), "/", true, true, false, false, 0, null, 0, 0, -1, -1, null, null, -1);
        ServiceAPIRestProtoImpl.reinitServiceCache();
        User u = user(personal());
        String name = uniq("zid");
        // The screen name is stored flagged as an email id; a second one for the same user fails
        // with U105.
        addZohoEmailID(u, name);
        AccountsProto.Account.User.ScreenName sn = Accounts.getScreenNameURI(u.getZaid(), u.getZUID(), name).GET();
        assertTrue(sn.getIsZohoEmailId());
        assertEquals(IAMErrorCode.U105, err(() -> addZohoEmailID(u, uniq("zid"))));

        // Status 1 on the primary address verifies it.
        assertTrue(changeUserEmailStatus(u.getPrimaryEmail(), 1));
        assertTrue(Accounts.getUserEmailURI(u.getZaid(), u.getZUID(), u.getPrimaryEmail()).GET().getIsVerified());
        String second = uniq("sec") + "@mail.example.net";
        IAMUtil.setCurrentUser(u);
        assertTrue(Util.USERAPI.addEmail(u.getZUID(), second, false, false));
        // Status 2 verifies a secondary address without making it primary; status 1 then makes it
        // primary.
        assertTrue(changeUserEmailStatus(second, 2));
        AccountsProto.Account.User.UserEmail ue = Accounts.getUserEmailURI(u.getZaid(), u.getZUID(), second).GET();
        assertTrue(ue.getIsVerified() && !ue.getIsPrimary());
        assertTrue(changeUserEmailStatus(second, 1));
        assertTrue(Accounts.getUserEmailURI(u.getZaid(), u.getZUID(), second).GET().getIsPrimary());
        // The primary change is announced to registered services with an iamcontrol GET; the loop
        // waits up to 5 s for it to arrive.
        String notice = "GET /internal/iamcontrolurl?iamcontrol=true&ZUID=" + u.getZUID() + "&userdb=UPDATE&LOGIN_NAME=";
        for (int i = 0; i < 100 && calls(notice).isEmpty(); i++) {
            Thread.sleep(50);
        }
        assertEquals(1, calls(notice).size(), calls.toString());
        // The new primary address is sent URL-encoded, just before the signature.
        assertTrue(calls(notice).get(0).contains("&EMAIL_ID=" + Util.encode(second) + "&iscsignature="), calls.toString());
        // An unknown address gives false.
        assertFalse(changeUserEmailStatus(uniq("none") + "@mail.example.net", 1));

        String third = uniq("third") + "@mail.example.net";
        Util.USERAPI.addEmail(u.getZUID(), third, true, false);
        // Deletion removes the row, and deleting again gives false.
        assertTrue(deleteUserEmail(u.getZUID(), third));
        assertNull(Accounts.getUserEmailURI(u.getZaid(), u.getZUID(), third).GET());
        assertFalse(deleteUserEmail(u.getZUID(), third));
    }

    // ---- P41 API access by role

    @Test
    void p41ApiAccessByRole() throws Exception {
        Org o = org(), other = org();
        User admin = user(o.admin()), m1 = user(member(o)), m2 = user(member(o)), outsider = user(personal());
        IAMUtil.setCurrentUser(admin);
        // The super admin gives m1 role 1, and m1 is fetched again so that orgAdmin carries the
        // new role.
        assertTrue(Util.USERAPI.changeUserRole(m1.getZUID(), 1));
        // Unbinds the admin so the fetch and the checks below run without a current user.
        IAMUtil.setCurrentUser(null);
        User orgAdmin = Util.USERAPI.getUser(m1.getZUID());
        assertTrue(isAPIAllowedForCurrentUserRole(admin, m2, false, false));
        assertTrue(isAPIAllowedForCurrentUserRole(orgAdmin, m2, false, false));
        assertFalse(isAPIAllowedForCurrentUserRole(orgAdmin, admin, false, false), "the org contact is the super admin's");
        // With the self flag true, a member may act on itself but not on another member; without
        // the flag, not even on itself.
        assertFalse(isAPIAllowedForCurrentUserRole(m2, m1, true, false));
        assertTrue(isAPIAllowedForCurrentUserRole(m2, m2, true, false), "self");
        assertFalse(isAPIAllowedForCurrentUserRole(m2, m2, false, false));
        assertFalse(isAPIAllowedForCurrentUserRole(Util.USERAPI.getUser(other.admin()), m2, false, true), "another org");
        IAMUtil.setCurrentUser(admin);
        // The shorter overload takes the bound admin as the caller.
        assertTrue(isAPIAllowedForCurrentUserRole(m2, false, false));
        // Even with the client-server property set, a null target gives U101; the property is
        // cleared afterwards.
        System.setProperty("iam.client.server", "true");
        try {
            assertEquals(IAMErrorCode.U101, err(() -> isAPIAllowedForCurrentUserRole(admin, null, true, true, null)), "no such user, on a client server too");
        } finally {
            System.clearProperty("iam.client.server");
        }

        assertFalse(isAPIAllowedForCurrentUserRole(outsider, m2, false, false));
        // Granting the IAMSupportAdmin system role lets a non-member pass; passing IAMOperator as
        // the only accepted role refuses it again.
        AppResource.getUserSystemRolesURI("AaaServer", "IAMSupportAdmin", outsider.getZUID()).POSTONPUT(AppResourceProto.App.AppSystemRole.UserSystemRoles.newBuilder().build());
        assertTrue(isAPIAllowedForCurrentUserRole(outsider, m2, false, false), "IAM role");
        assertFalse(isAPIAllowedForCurrentUserRole(outsider, m2, false, false, new String[] { "IAMOperator" }));

        // By org id, the org admin passes, while a plain member and org id -1 do not.
        assertTrue(isAPIAllowedForCurrentUserRole(orgAdmin, o.zoid(), false, null));
        assertFalse(isAPIAllowedForCurrentUserRole(m2, o.zoid(), false, null));
        assertFalse(isAPIAllowedForCurrentUserRole(orgAdmin, -1, true, null));
        assertTrue(isNeededAPIAccessUserRoleValidation());
        // Listing all services as disabled turns the role check off.
        conf("apiaccess.userrolecheck.disabled.services", "all");
        try {
            assertFalse(isNeededAPIAccessUserRoleValidation());
        } finally {
            conf("apiaccess.userrolecheck.disabled.services", null);
        }
    }

    // ---- P42 app-account membership, service admin

    @Test
    void p42AppAccountMembers() throws Exception {
        Org o = org();
        String app = uniq("App");
        for (String role : new String[] { "SuperAdmin", "Admin", "User" }) {
            // Each role's zarid is the app name, '-', and the role name, which the member rows are
            // later checked against.
            AppResource.getRoleURI(app).POST(AppResourceProto.App.Role.newBuilder().setRoleName(role).setZarid(app + "-" + role).build());
        }
        // Creates the org's app account with service type 7 and takes its id from the created
        // resource.
        String zaaid = Accounts.getAppAccountURI(String.valueOf(o.zoid()), null).POST(AccountsProto.Account.AppAccount.newBuilder().setAppName(app).setServiceType(7).setZaid(String.valueOf(o.zoid())).build()).getResourceInstance();
        User admin = user(member(o)), user = user(member(o)), outsider = user(personal()), foreign = user(member(org()));
        String zaid = String.valueOf(o.zoid());
        // Role value 1 maps to the Admin role, as the next check shows; value 2 maps to SuperAdmin
        // further down.
        assertTrue(addMemberInAppAccount(zaid, zaaid, admin.getZUID(), 1, false, null, false, 0));
        assertTrue(addMemberInAppAccount(zaid, zaaid, user.getZUID(), 0, false, null, false, 0));
        assertEquals(app + "-Admin", Accounts.getAccountMemberURI(zaid, zaaid, app, String.valueOf(admin.getZUID())).GET().getZarid());
        assertTrue(isServiceAdmin(7, Long.parseLong(zaaid), app, admin.getZUID()));
        assertFalse(isServiceAdmin(7, Long.parseLong(zaaid), app, user.getZUID()));
        assertFalse(isServiceAdmin(7, Long.parseLong(zaaid), app, outsider.getZUID()));

        // An outsider fails with SORG113, and a member of another org fails with SORG114.
        assertEquals(IAMErrorCode.SORG113, err(() -> addMemberInAppAccount(zaid, zaaid, outsider.getZUID(), 0, false, null, false, 0)));
        assertEquals(IAMErrorCode.SORG114, err(() -> addMemberInAppAccount(zaid, zaaid, foreign.getZUID(), 0, false, null, false, 0)));
        assertTrue(addMemberInAppAccount(zaid, zaaid, outsider.getZUID(), 2, true, null, true, 0), "drilldown moves the user in");
        assertEquals(o.zoid(), Util.USERAPI.getUser(outsider.getZUID()).getZOID());
        assertEquals(app + "-SuperAdmin", Accounts.getAccountMemberURI(zaid, zaaid, app, String.valueOf(outsider.getZUID())).GET().getZarid());
        // A role name not defined for the app fails with Z101.
        assertEquals(IAMErrorCode.Z101, err(() -> addMemberInAppAccount(zaid, zaaid, user.getZUID(), 0, false, "Owner", false, 0)));
        // An unknown app account gives false.
        assertFalse(addMemberInAppAccount(zaid, "404", user.getZUID(), 0, false, null, false, 0));
    }

    // ---- P43 hosted email, P44 pre-delete notice

    @Test
    void p43EmailHostedInMail() throws Exception {
        Org o = org();
        User u = user(member(o));
        String url = "http://" + LOCAL + ":" + http.getAddress().getPort() + "/hosted";
        // The local server answers with a JSON array whose second element carries "st".
        replies.put("/hosted", "[{}, {\"st\":\"true\"}]");
        assertFalse(isEmailHostedInMail(u.getPrimaryEmail()), "off by default");
        conf("apiurl.hostedemail.availability.check", url);
        conf("enable.hostedemail.availability.check", "true");
        try {
            req();
            // The bound ticket is forwarded in the POST body.
            IAMUtil.setCurrentTicket("tkt-" + u.getZUID());
            assertTrue(isEmailHostedInMail(u.getPrimaryEmail()));
            assertEquals(List.of("POST /hosted email=" + Util.encode(u.getPrimaryEmail()) + "&mode=isemailexist&ticket=tkt-" + u.getZUID()), calls("/hosted"));
            replies.put("/hosted", "[{}, {\"st\":\"false\"}]");
            // The reply now says false, but the first result is kept for this request and no new
            // call goes out.
            assertTrue(isEmailHostedInMail(u.getPrimaryEmail()), "kept for the request");
            User v = user(member(o));
            // Another address does trigger a new call, and gets false.
            assertFalse(isEmailHostedInMail(v.getPrimaryEmail()));
            assertEquals(2, calls("/hosted").size());
            // An address outside any org domain returns false.
            assertFalse(isEmailHostedInMail(user(personal()).getPrimaryEmail()), "not an org domain");
        } finally {
            conf("apiurl.hostedemail.availability.check", null);
            conf("enable.hostedemail.availability.check", null);
        }
    }

    @Test
    void p44NoticeBeforeUserDeletion() throws Exception {
        String name = uniq("Used");
        Util.SERVICEAPI.addService(name, "U", "d", "http://" + LOCAL + ":" + http.getAddress().getPort() + "/svc", "/", true, true, false, false, 0, null, 0, 0, -1, -1, null, null, -1);
        ServiceAPIRestProtoImpl.reinitServiceCache();
        User u = user(personal());
        // Gives the user an account in the new service, which then receives the notice.
        RestProtoUtil.createAccount(u.getZUID(), Util.SERVICEAPI.getService(name).getServiceId(), 1);
        // Reply the service gives to the control call.
        replies.put("/svc/internal/iamcontrolurl", "RESULT=true\n");
        deleteUserPrecloseNotification(u.getZUID());
        assertTrue(calls("closedusernotify").isEmpty(), "off by default");
        conf("iam.deleteuser.notify.service", "true");
        try {
            IAMUtil.setCurrentTicket("tkt");
            deleteUserPrecloseNotification(u.getZUID());
            assertEquals(1, calls("closedusernotify").size(), calls.toString());
            // Expects a GET carrying a numeric-prefixed signature, the DELETE flag, the zuid and
            // the bound ticket.
            assertTrue(calls("closedusernotify").get(0).matches("GET /svc/internal/iamcontrolurl\\?iamcontrol=true&iscsignature=\\d+-[\\w-]+&userdb=DELETE&closedusernotify=true&ZUID=" + u.getZUID() + "&ticket=tkt"), calls.toString());
        } finally {
            conf("iam.deleteuser.notify.service", null);
        }
    }

    // ---- P46 CRM Plus bundle, P47 alias

    @Test
    void p46CrmPlusBundleServices() throws Exception {
        Org o = org();
        // With no account type set, any service is accepted.
        assertTrue(isServiceSupportedInCentralOrg(o.zoid(), o.admin(), "ZohoAnything"));
        // Sets the org's zo.account.type configuration; with the bundle list set, only listed
        // services pass, matched regardless of case.
        Accounts.getAccountConfigurationURI(o.zoid(), "zo.account.type").POSTONPUT(AccountsProto.Account.AccountConfiguration.newBuilder().setConfigValue("CRM_PLUS").build());
        conf("bundle.services", "zohocrm,zohodesk");
        try {
            assertTrue(isServiceSupportedInCentralOrg(o.zoid(), o.admin(), "ZohoCRM"));
            assertFalse(isServiceSupportedInCentralOrg(o.zoid(), o.admin(), "ZohoBooks"));
        } finally {
            conf("bundle.services", null);
        }
    }

    @Test
    void p47ServiceNameForAlias() throws Exception {
        String app = uniq("Aliased");
        // The app id is taken from the shared counter.
        AppResource.getAppURI().POST(AppResourceProto.App.newBuilder().setAppName(app).setAliasName(app + "Alias").setAppId(seq + 900000).build());
        // The alias lookup ignores case.
        assertEquals(app, getServiceNameForAliasName(app.toUpperCase() + "ALIAS"));
        assertNull(getServiceNameForAliasName("no-such-alias"));
        assertNull(getServiceNameForAliasName(""));
    }

    // ---- P48 BDT domains, P49 invoker

    @Test
    void p48BdtDomainsOfTicket() throws Exception {
        // The BDT domain list is read from the cache, so the cache is switched on; unbind restores
        // the property.
        System.setProperty("cache.enabled", "true");
        String ticket = uniq("tkt");
        assertNull(getAllBDTDomains(ticket));
        // Stores a comma list with an empty entry, which the result skips.
        MemCacheInternalUtil.putString(MemCacheConstants.TICKET, MemCacheConstants.getIAMTicketBDTDomainsKey(ticket), "a.example.com,,b.example.com");
        // Configuration keyed by a domain plus "_sstl7" lists extra domains, which are inserted
        // right after that domain with spaces trimmed.
        conf("a.example.com_sstl7", "x.example.com, y.example.com");
        try {
            JSONArray a = getAllBDTDomains(ticket);
            List<String> domains = new ArrayList<>();
            for (int i = 0; i < a.length(); i++) {
                domains.add(a.getJSONObject(i).getString("DOMAIN"));
                // Every entry is flagged with DOMAIN_SCHEME true.
                assertTrue(a.getJSONObject(i).getBoolean("DOMAIN_SCHEME"));
            }
            assertEquals(List.of("a.example.com", "x.example.com", "y.example.com", "b.example.com"), domains);
        } finally {
            conf("a.example.com_sstl7", null);
        }
        removeBDTDomainFromCache(ticket);
        assertNull(getAllBDTDomains(ticket));
        // A null ticket gives null.
        assertNull(getAllBDTDomains(null));
    }

    @Test
    void p49InvokerCredential() throws Exception {
        Org o = org();
        User admin = user(o.admin());
        // Copies the admin's data and adds a TICKET entry so that a Ticket can be built from it.
        Map<String, Object> data = new HashMap<>(admin.getData());
        data.put("TICKET", "tkt-" + o.admin());
        // Binds the ticket's user and the ticket string as the current ones.
        updateInvokerCredential(new Ticket(data), null);
        assertEquals(o.admin(), IAMUtil.getCurrentUser().getZUID());
        assertEquals("tkt-" + o.admin(), IAMUtil.getCurrentTicket());
        User p = user(personal());
        data = new HashMap<>(p.getData());
        data.put("TICKET", "tkt-p");
        updateInvokerCredential(new Ticket(data), null);
        assertEquals(p.getZUID(), IAMUtil.getCurrentUser().getZUID(), "a user without org is bound too");
        assertEquals("tkt-p", IAMUtil.getCurrentTicket());
    }
}

/*
 * Runs each user operation of the internal user API end to end, one test per job, and each test
 * makes its own orgs, members and personal users through the JobsFixture helpers, so no test
 * depends on another's rows. Before every test a proxied servlet request is bound into the Struts
 * ActionContext, and it is cleared afterwards. The caller for access checks is set with as(...) or
 * removed with IAMUtil.setCurrentUser(null). Results are read back through the same API, the
 * resource URIs, or the mail and SMS outbox folders named by system properties. Loopback
 * HttpServer instances receive outgoing calls, and these servers and any changed settings are
 * undone in finally blocks.
 */
package com.zoho.iam2.rest;

import static com.adventnet.iam.IAMException.IAMErrorCode.*;
import static org.junit.jupiter.api.Assertions.*;

import java.lang.reflect.Proxy;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.servlet.http.HttpServletRequest;

import org.apache.struts2.ActionContext;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.adventnet.iam.Address;
import com.adventnet.iam.CryptoUtil;
import com.adventnet.iam.Group;
import com.adventnet.iam.IAMProxy;
import com.adventnet.iam.IAMUtil;
import com.adventnet.iam.IPRange;
import com.adventnet.iam.User;
import com.adventnet.iam.UserEmail;
import com.adventnet.iam.UserPreference;
import com.adventnet.iam.UserSession;
import com.adventnet.iam.api.UserInternalAPI;
import com.adventnet.iam.internal.Util;
import com.adventnet.iam.security.IPUtil;
import com.sun.net.httpserver.HttpServer;
import com.zoho.accounts.Accounts;
import com.zoho.accounts.AccountsConstants;
import com.zoho.accounts.AccountsConstants.IdentityProvider;
import com.zoho.accounts.AccountsProto.Account;
import com.zoho.accounts.AppResource;
import com.zoho.accounts.AppResourceProto;
import com.zoho.accounts.AuditResource;
import com.zoho.accounts.AuditResourceProto;
import com.zoho.accounts.PhotoUtil;
import com.zoho.accounts.SystemResource;
import com.zoho.accounts.SystemResourceProto;
import com.zoho.accounts.internal.OpenIDUtil;
import com.zoho.accounts.internal.util.AccountsInternalConst.TokenPairAuthoTokenType;

/** User jobs U1-U25 through Util.USERAPI as the startup joins it, each on data it makes itself. */
class UserJobsTest extends JobsFixture {

    /** the user API as the startup joins it (Util.USERAPI) */
    static UserInternalAPI U;

    /**
     * Runs once before any test, so every test works on the single object the startup placed in
     * Util.USERAPI.
     */
    @BeforeAll
    static void start() {
        U = Util.USERAPI;
    }

    /** each call runs as in a request of the web app (the code reads the client's address, locale and attributes from it) */
    @BeforeEach
    void request() {
        // A new map for every test, so attributes set during one test are gone before the next one
        // starts.
        Map<String, Object> attrs = new HashMap<>();
        // The dynamic proxy implements only HttpServletRequest and answers each call by method
        // name in the handler below. bind() makes it the current request for code that reads it
        // through ActionContext.
        ActionContext.of().withServletRequest((HttpServletRequest) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] { HttpServletRequest.class },
                (p, m, a) -> switch (m.getName()) {
                    // A fixed locale keeps localized output, such as the mail texts asserted
                    // later, the same on every machine.
                    case "getLocale" -> Locale.US;
                    // getAttribute and setAttribute share the attrs map, so a value stored during
                    // one API call can be read by a later call in the same test.
                    case "getAttribute" -> attrs.get(a[0]);
                    case "setAttribute" -> attrs.put((String) a[0], a[1]);
                    // Identity-based hashCode and equals let the proxy sit in hash-based
                    // collections, and it compares equal only to itself.
                    case "hashCode" -> System.identityHashCode(p);
                    case "equals" -> p == a[0];
                    // Every other method, the client address getters among them, answers null.
                    default -> null;
                })).bind();
    }

    @AfterEach
    void noRequest() {
        // ActionContext is bound to the thread, so clearing it keeps one test's request from
        // leaking into the next test run on the same thread.
        ActionContext.clear();
    }

    // ---- data

    static UserAPIRestProtoImpl api() {
        // The cast reaches methods that UserInternalAPI does not declare, and it throws
        // ClassCastException if the startup joined another implementation.
        return (UserAPIRestProtoImpl) U;
    }

    static List<String> mails(String to) throws Exception {
        // Mails are read from the folder named by the mail.outbox.dir system property. The count
        // is cumulative, so a second mail to the same address makes the size 2.
        return outbox("mail.outbox.dir", to);
    }

    /** the mails (or SMS) in the outbox folder of the setting whose To holds the address (or number) */
    static List<String> outbox(String dir, String to) throws Exception {
        List<String> found = new ArrayList<>();
        // createDirectories makes a missing folder yield an empty list instead of an exception,
        // and try-with-resources closes the directory stream.
        try (Stream<Path> s = Files.list(Files.createDirectories(Paths.get(System.getProperty(dir))))) {
            // Files are visited in sorted path order, so code() takes its last element as the
            // latest message.
            for (Path p : (Iterable<Path>) s.sorted()::iterator) {
                String text = Files.readString(p);
                if (text.contains("\nTo: " + to + "\n") || text.startsWith("To: ") && text.substring(0, text.indexOf('\n')).endsWith(to)) {
                    found.add(text);
                }
            }
        }
        // The list is empty, never null, when nothing matches.
        return found;
    }

    // ---- jobs

    @Test
    void u1CreateUsersAndConfirm() throws Exception {
        // A wrong answer to a fresh captcha is expected to fail with HIP01, and the sign-up that
        // follows reuses the same email.
        String email = mail(), digest = Util.AUTHAPI.generateCAPTCHA();
        fails(HIP01, () -> U.addUser(email, PWD, true, "ip", "ua", digest, "wrong"));
        String signed = Util.AUTHAPI.generateCAPTCHA();
        // The result is colon-separated: r[1] is parsed as the ZUID, and r[2] is passed to
        // verifyPassword as the account id. For example, "SUCCESS:123:456" gives ZUID 123.
        String[] r = U.addUser(email, PWD, true, "ip", "ua", signed, Util.AUTHAPI.getCaptcha(signed)).split(":");
        User u = user(Long.parseLong(r[1]));
        assertEquals(email, u.getPrimaryEmail());
        // A self sign-up user is not an org user, and the address stays unconfirmed until the
        // confirmation mail is used.
        assertFalse(u.isOrgUser() || u.getEmail(email).isConfirmed());
        assertTrue(ProtoUtil.verifyPassword(r[2], u.getZUID(), PWD));
        // Exactly one mail reached the new address.
        assertEquals(1, mails(email).size());
        String nopass = mail(); // made without a password: mailed to confirm and set one
        // The 11-argument overload with every value null except the email still creates the user
        // and mails a confirm link.
        U.addUser(nopass, null, null, null, null, null, null, null, null, null, null);
        assertTrue(mails(nopass).get(0).contains("/accounts/confirm?digest="));
        Org o = org();
        // org() makes an org whose admin belongs to it as a super admin.
        assertEquals(o.zoid(), user(o.admin()).getZOID());
        assertTrue(user(o.admin()).isOrgSuperAdmin());
        String named = uniq("nm");
        // The second argument becomes the login name, so getUser(named) finds the user by it.
        U.addUserToOrg(o.mail(), named, o.zoid(), PWD, "Na Med", null, "in", "ta", "UTC", null, null);
        assertEquals("Na Med", U.getUser(named).getFullName());
        String added = o.mail();
        // The REST implementation's addUserToOrg also returns a colon-separated string, and index
        // 1 holds the new ZUID.
        long zuid = Long.parseLong(api().addUserToOrg(o.zoid(), added, null, false, false, 3).split(":")[1]);
        assertEquals(1, mails(added).size());
        assertTrue(user(zuid).getEmail(added).isConfirmed()); // in the org's verified domain
        // Users added this way get an expiry record, read here through SystemResource.
        assertNotNull(SystemResource.getUserExpiryURI("" + zuid).GET());
        as(o.admin());
        // A resend by the org admin puts a second mail in the outbox.
        assertTrue(api().resendConfirmation(added, null));
        assertEquals(2, mails(added).size());
        // import into the org's app account: an inactive user, and one that cannot be added
        String zaaid = Accounts.getAppAccountURI("" + o.zoid(), "").POST(Account.AppAccount.newBuilder().setAppName("App").setServiceType(1)
                .setAccountStatus(1).build()).getResourceInstance();
        // a and b use fresh org addresses. c reuses `added`, which already belongs to a user, so c
        // is the one user the import cannot add.
        User a = imported(o.mail(), 6), b = imported(o.mail(), 7), c = imported(added, 6);
        // importUsersToOrg returns the users it could not add. a and b keep the statuses they were
        // given (6 and 7), as the next line checks.
        assertEquals(List.of(c), U.importUsersToOrg(Long.parseLong(zaaid), List.of(a, b, c)));
        assertEquals(List.of(6, 7), List.of(U.getUser(a.getPrimaryEmail()).getUserRealStatus(), U.getUser(b.getPrimaryEmail()).getUserRealStatus()));
        assertEquals("Imp Orted", U.getUser(a.getPrimaryEmail()).getFullName());
        // Without a current user the same import is expected to fail with ACL01.
        IAMUtil.setCurrentUser(null);
        fails(ACL01, () -> U.importUsersToOrg(Long.parseLong(zaaid), List.of(a)));
    }

    /**
     * Builds an unsaved User that holds a single email, the form importUsersToOrg accepts.
     */
    static User imported(String email, int status) {
        User u = new User();
        u.setFirstName("Imp");
        u.setLastName("Orted");
        u.setTimezone("UTC");
        u.setUserStatus(status);
        u.setEmails(List.of(new UserEmail(email, -1, -1, 3)));
        return u;
    }

    @Test
    void u2MoveIntoOrgAndChangeRoles() throws Exception {
        Org o = org();
        long p = personal();
        // With the last argument true, the move of a personal user into the org fails with U126.
        // With false, it goes through.
        fails(U126, () -> U.assignUserToOrg(p, o.zoid(), 0, true));
        assertTrue(U.assignUserToOrg(p, o.zoid(), 0, false));
        User moved = user(p);
        assertEquals(o.zoid(), moved.getZOID());
        // After the move the password still verifies against the user's new account id.
        assertTrue(ProtoUtil.verifyPassword(moved.getZaid(), p, PWD));
        assertNotNull(moved.getLoginName());
        // A user who already belongs to an org cannot be moved into another one (O113).
        fails(O113, () -> U.assignUserToOrg(p, org().zoid(), 0, false));
        long m = member(o);
        as(o.admin());
        // The admin sets role 1, and getUserRole reads it back for that org.
        assertTrue(U.changeUserRole(m, 1));
        assertEquals(1, api().getUserRole(m, o.zoid()));
        assertTrue(api().changeUsersRole(o.zoid(), new Long[] { m, p }, 0));
        assertEquals(List.of(0, 0), List.of(user(m).getUserRole(), user(p).getUserRole()));
        // Even the org admin gets ACL01 when asking for role 2 through changeUsersRole.
        fails(ACL01, () -> api().changeUsersRole(o.zoid(), new Long[] { m }, 2));
        assertTrue(api().changeUserRoleByAdmin("" + m, 1));
        assertEquals(1, user(m).getUserRole());
        as(p);
        // p, now a plain member, may not change another member's role.
        fails(ACL01, () -> U.changeUserRole(m, 0));
    }

    @Test
    void u3ActivateDeactivateExpire() throws Exception {
        Org o = org();
        long m = member(o), n = member(o);
        // A session is opened first so that the effect of deactivation on sessions can be checked.
        session(m, uniq("d"));
        as(o.admin());
        // activateUser with false deactivates the user, and n is left untouched.
        assertTrue(U.activateUser(m, false));
        assertFalse(user(m).isActive());
        assertNull(U.getAllSessions(m)); // deactivation closes the user's sessions
        assertTrue(user(n).isActive());
        assertTrue(U.activateUser(m, true));
        assertTrue(user(m).isActive());
        // 5 expiry days: at time T the stored expiry must lie in (T + 345600000, T + 432000000]
        // ms. The 4-day lower bound allows for time passing between the update and the check.
        assertTrue(api().updateUserExpiryDays("" + n, 5));
        long expiry = SystemResource.getUserExpiryURI("" + n).GET().getExpiryTime();
        assertTrue(expiry > System.currentTimeMillis() + 4 * 86400000L && expiry <= System.currentTimeMillis() + 5 * 86400000L);
        // Zero days removes the expiry record entirely, so GET returns null.
        assertTrue(api().updateUserExpiryDays("" + n, 0));
        assertNull(SystemResource.getUserExpiryURI("" + n).GET());
        as(m);
        // A plain member is refused when acting on another member.
        fails(ACL01, () -> U.activateUser(n, false));
    }

    @Test
    void u4CloseAccounts() throws Exception {
        long p = personal(), q = personal();
        String email = user(p).getPrimaryEmail();
        // Closing removes the user, and the primary email no longer resolves to anyone.
        assertTrue(U.closeUserAccount(p, "test", "closing"));
        assertNull(user(p));
        assertNull(U.getUser(email));
        assertNotNull(user(q));
        assertTrue(U.deleteUser(q));
        assertNull(user(q));
        Org o = org();
        // The org's admin cannot close an account this way (O112).
        fails(O112, () -> U.closeUserAccount(o.admin(), "", ""));
        long paid = personal();
        // A paid-subscription user property, named with the IAM prefix, blocks closing with U124.
        U.addUserProperty(paid, Util.appendIAMPropertyPrefix("PAID_SUBSCRIPTION"), "true");
        fails(U124, () -> U.closeUserAccount(paid, "", ""));
        // the other services are told of the closing, the login name a query value of its own
        String name = uniq("jürgen");
        // This addUser overload takes a login name second, and index 1 of the result is the ZUID.
        long named = Long.parseLong(U.addUser(mail(), name, PWD, "Per Son", null, null, null, null, null, null, null).split(":")[1]);
        // The handler runs on the server's own threads, so a copy-on-write list lets the test
        // thread read what they add.
        List<String> told = new CopyOnWriteArrayList<>();
        // Port 0 makes the system choose a free port, which is read back through
        // getAddress().getPort() when the service is registered.
        HttpServer svc = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        svc.createContext("/", x -> {
            told.add(x.getRequestURI().getRawQuery());
            // A length of -1 sends the 200 response with no body.
            x.sendResponseHeaders(200, -1);
            x.close();
        });
        svc.start();
        String toldService = uniq("Told");
        try {
            Util.SERVICEAPI.addService(toldService, "T", "d", "http://localhost:" + svc.getAddress().getPort(), "/", true, true, false, false, 0, null, 0, 0, -1, -1, null, null, -1);
            // The service cache is reloaded so the closing below sees the service just added.
            ServiceAPIRestProtoImpl.reinitServiceCache();
            assertTrue(U.closeUserAccount(named, "", ""));
            // The notice may arrive after closeUserAccount returns, so the test polls up to 100
            // times for 50 ms each, about 5 s. told.get(0) then throws if nothing came.
            for (int i = 0; i < 100 && told.isEmpty(); i++) {
                Thread.sleep(50);
            }
            // The raw query is compared with Util.encode(name). The & on both sides requires
            // LOGIN_NAME to be neither the first nor the last parameter.
            assertTrue(told.get(0).contains("&LOGIN_NAME=" + Util.encode(name) + "&"), told.toString());
        } finally {
            // Removing the service and reloading the cache keeps later closings in other tests
            // from calling a stopped server.
            Util.SERVICEAPI.deleteService(toldService);
            ServiceAPIRestProtoImpl.reinitServiceCache();
            svc.stop(0);
        }
    }

    @Test
    void u5EmailAddresses() throws Exception {
        Org o = org();
        long m = member(o);
        String first = user(m).getPrimaryEmail(), second = o.mail(), outside = mail();
        as(o.admin());
        // The admin adds one address in the org's domain and one outside it.
        assertTrue(U.addEmail(m, second, false, false));
        assertTrue(U.addEmail(m, outside, false, false));
        assertTrue(user(m).getEmail(second).isConfirmed()); // an admin's address in the org's verified domain
        assertFalse(user(m).getEmail(outside).isConfirmed());
        // Adding the same address a second time fails with U106.
        fails(U106, () -> U.addEmail(m, outside, false, false));
        assertTrue(api().confirmEmailAddress(m, outside));
        assertTrue(U.getEmail(outside).isConfirmed());
        assertTrue(U.changePrimaryEmail(m, second));
        assertEquals(second, U.getPrimaryEmail(m).getEmailId());
        assertFalse(user(m).getEmail(first).isPrimary());
        // The current primary address cannot be deleted (U140), while the old primary can be.
        fails(U140, () -> U.deleteEmail(second));
        assertTrue(U.deleteEmail(first));
        assertFalse(U.isEmailExist(first));
        // Two addresses remain: second and outside.
        assertEquals(2, U.getUserEmail(m).size());
        assertEquals(m, api().getEmail(m, outside).getZUID());
        // After status 4 the address reads as unconfirmed.
        assertTrue(U.changeEmailStatusInternal(outside, 4));
        assertFalse(user(m).getEmail(outside).isConfirmed());
        assertTrue(U.deleteUserEmail(outside));
        // The primary lookup by account and ZUID returns second, which is still the primary.
        assertEquals(second, api()._updateAndGetPrimaryEmail(user(m).getZaid(), m));
        long n = member(o);
        // With both policy entries at 1, member n is refused a primary change (U114) and a
        // secondary address (U115).
        policy(o, "{policies: {CHANGE_PRIMARY_EMAIL: 1, ADD_SECONDARY_EMAIL: 1}}");
        as(n);
        fails(U114, () -> U.changePrimaryEmail(n, o.mail()));
        fails(U115, () -> U.addEmail(n, o.mail(), false, false));
    }

    @Test
    void u6LoginAndScreenNames() throws Exception {
        Org o = org();
        long m = member(o);
        String name = uniq("ln"), alias = uniq("al"), reserved = uniq("rs");
        as(o.admin());
        // A new member starts without a login name.
        assertFalse(user(m).isLoginNameExists());
        assertTrue(U.addUserName(name, m));
        assertEquals(name, U.getUserName(m));
        assertEquals(m, U.getUser(name).getZUID());
        assertFalse(U.addUserName(uniq("ln"), m)); // already has a login name
        // A screen name works as an extra name: isUserExist finds it, and deleteUserName removes
        // it again.
        assertTrue(api().addScreenName(m, alias));
        assertEquals(List.of(alias), api().getScreenNames(m));
        assertTrue(U.isUserExist(alias));
        assertTrue(U.deleteUserName(alias));
        assertFalse(U.isUserExist(alias));
        // ZUID -1 reserves the name without a user. It then counts as existing and cannot be taken
        // (U105).
        assertTrue(U.addUserName(reserved, -1));
        assertTrue(U.isUserExist(reserved));
        fails(U105, () -> U.addUserName(reserved, o.admin()));
        // A name already held by m fails with U105, and a name with a space fails with U103.
        fails(U105, () -> U.addUserName(name, o.admin()));
        fails(U103, () -> U.addUserName("a b", o.admin()));
        // Three suggestions from first and last name and two from an address, 5 in all, none of
        // them already in use.
        List<String> names = new ArrayList<>(api().suggestUserName("Jane", "Doe", false, 3));
        names.addAll(api().suggestUserName("jane.doe@example.com", false, 2));
        assertEquals(5, names.size());
        for (String n : names) {
            assertFalse(U.isUserExist(n), n);
        }
        // The admin-side call takes the ZUID as a string, and afterwards the admin's getZohoID is
        // set.
        assertTrue(api().addUserNameByAdmin("" + o.admin(), uniq("ad")));
        assertNotNull(user(o.admin()).getZohoID());
    }

    @Test
    void u7ProfileAndLocale() throws Exception {
        long p = personal(), q = personal();
        as(p);
        // Sets first name, last name, display name, the next text value, gender and a time value.
        // The first four are read back.
        assertTrue(api().changeProfile(p, "Ann", "Lee", "annie", "skype.ann", 2, 946684800000L));
        User u = user(p);
        assertEquals(List.of("Ann", "Lee", "annie", 2), List.of(u.getFirstName(), u.getLastName(), u.getDisplayName(), u.getGender()));
        // q keeps the full name that personal() gave it.
        assertEquals("Per Son", user(q).getFullName());
        // This overload takes a full name and stores it whole.
        assertTrue(U.changeProfile(p, "Ann Marie Lee", "annie", "skype.ann", 2));
        assertEquals("Ann Marie Lee", user(p).getFullName());
        // changeProfile1 reports success as the int 1.
        assertEquals(1, api().changeProfile1(p, "Ann Marie Lee", null, "annie", "skype.ann", 2, true, -1L));
        // Country and language are given in upper case and read back in lower case: "IN" becomes
        // "in" and "FR" becomes "fr".
        assertTrue(U.changeLocale(p, "IN", "FR", "Asia/Kolkata"));
        u = user(p);
        assertEquals(List.of("in", "fr", "Asia/Kolkata"), List.of(u.getCountry(), u.getLanguage(), u.getTimezone()));
        assertEquals(1, api().changeLocale1(p, "in", "fr", "Asia/Kolkata"));
        // A user may change only their own locale, so acting on q fails with ACL01.
        fails(ACL01, () -> U.changeLocale(q, "us", "en", "UTC"));
        Org o = org();
        long m = member(o);
        as(o.admin());
        // The admin variants take the member's ZUID as a string.
        assertTrue(api().changeProfileByAdmin("" + m, "Max", "Mo", "maxi", 1));
        assertTrue(api().changeLocaleByAdmin("" + m, "de", "de", "Europe/Berlin"));
        u = user(m);
        assertEquals("Max Mo", u.getFullName());
        assertEquals("Europe/Berlin", u.getTimezone());
    }

    @Test
    void u8PreferencesAndSignIn() throws Exception {
        long p = personal(), q = personal();
        as(p);
        UserPreference pref = new UserPreference();
        pref.setTheme("dark");
        pref.setDateFormat("dd/MM/yyyy");
        pref.setNewsLetterSubscription(1);
        pref.setPhotoViewPermission(3);
        // The preference object is stored and read back field by field.
        assertTrue(U.changeUserPreference(p, pref));
        UserPreference read = U.getUserPreference(p);
        assertEquals(List.of("dark", "dd/MM/yyyy", 1), List.of(read.getTheme(), read.getDateFormat(), read.getNewsLetterSubscription()));
        // A user who never saved preferences gets null, not defaults.
        assertNull(U.getUserPreference(q));
        assertTrue(U.changeAlwaysSecure(p, true));
        // The always-secure flag is written to the user's preference resource.
        assertTrue(Accounts.getPreferenceURI(user(p).getZaid(), p).GET().getAlwaysSecure());
        assertTrue(U.changeIdentityProvider(p, 3));
        assertEquals(3, user(p).getIDP());
        // A date format with a quote is refused, and the test accepts any exception type.
        pref.setDateFormat("bad'format");
        assertThrows(Exception.class, () -> U.changeUserPreference(p, pref));
    }

    @Test
    void u9Addresses() throws Exception {
        long p = personal();
        as(p);
        Address home = new Address(), office = new Address();
        home.setCity("Chennai");
        home.setPostalCode("600001");
        office.setCity("Pune");
        office.setCompanyName("Acme");
        // Home address first, then office. The office city is read back as the work address's
        // location name.
        assertTrue(api().changeAddress(p, home, office));
        assertEquals("600001", api().getUserAddress(p).getPostalCode());
        assertEquals("Pune", api().getUserWorkAddress(p).getLocationName());
        Org o = org();
        long m = member(o);
        as(o.admin());
        Address a = new Address();
        a.setStreetAddr("1 Main St");
        // An org user's work address takes its location name from the third argument.
        assertTrue(api().changeOrgUserAddress(m, a, "Head Office"));
        assertEquals("1 Main St", api().getUserAddress(m).getStreetAddr());
        assertEquals("Head Office", api().getUserWorkAddress(m).getLocationName());
        // A user with no address gives null.
        assertNull(api().getUserAddress(o.admin()));
    }

    @Test
    void u10PropertiesAndFlags() throws Exception {
        long p = personal(), q = personal();
        assertTrue(U.addUserProperty(p, "colour", "blue"));
        assertTrue(U.addUserProperty(p, "size", "L"));
        // Adding an existing property name replaces its value, so two properties remain and colour
        // is red.
        assertTrue(U.addUserProperty(p, "colour", "red"));
        List<Account.User.Properties> props = api().getUserProperties(p);
        assertEquals(2, props.size());
        assertTrue(props.stream().anyMatch(x -> x.getPropName().equals("colour") && x.getPropValue().equals("red")));
        assertTrue(U.deleteUserProperty(p, "size"));
        assertEquals(1, api().getUserProperties(p).size());
        // A user without properties gives null, not an empty list.
        assertNull(api().getUserProperties(q));
        assertFalse(api().isCaptchaEnteredUser(p));
        // The captcha flag is set directly in the user's system properties, and only p shows it.
        Accounts.getUserSystemPropertiesURI(user(p).getZaid(), "" + p).POSTONPUT(Account.User.UserSystemProperties.newBuilder().setCaptchaEnteredStatus(true).build());
        assertTrue(api().isCaptchaEnteredUser(p));
        assertFalse(api().isCaptchaEnteredUser(q));
        // The announcement status is stored for p only, so q reads null.
        SystemResource.getUserAnnouncementStatusURI().POST(SystemResourceProto.UserAnnouncementStatus.newBuilder().setZuid(p).setAnnouncementId("a1").build());
        assertNotNull(U.getUserAnnouncementStatus(p, "a1"));
        assertNull(U.getUserAnnouncementStatus(q, "a1"));
    }

    @Test
    void u11ProfilePhoto() throws Exception {
        long p = personal(), q = personal();
        // A three-byte photo is uploaded directly through the persistence layer.
        assertTrue(CSPersistenceAPIImpl.uploadProfilePhoto(new PhotoUtil.PhotoRequestInfo("" + p, PhotoUtil.Type.USER), new byte[] { 1, 2, 3 }, -1, false, true));
        assertTrue(U.isUserPhotoExist(p));
        assertFalse(U.isUserPhotoExist(q));
        as(q);
        // Another user may not delete p's photo, but p may.
        fails(ACL01, () -> U.deleteUserPhoto(p));
        as(p);
        assertTrue(U.deleteUserPhoto(p));
        assertFalse(U.isUserPhotoExist(p));
        // Deleting a photo that is already gone returns false.
        assertFalse(U.deleteUserPhoto(p));
    }

    @Test
    void u12Passwords() throws Exception {
        long p = personal(), q = personal();
        as(p);
        assertTrue(api().changePassword(p, PWD, "N3w#Secret1"));
        assertTrue(ProtoUtil.verifyPassword(user(p).getZaid(), p, "N3w#Secret1"));
        assertFalse(ProtoUtil.verifyPassword(user(p).getZaid(), p, PWD));
        // A wrong old password fails with U110, and changing another user's password fails with
        // ACL01.
        fails(U110, () -> api().changePassword(p, "wrong", "Other#Secret2"));
        fails(ACL01, () -> api().changePassword(q, PWD, "Other#Secret2"));
        // The modified time is taken before the reset and compared with >=, since the clock may
        // not have moved on.
        long before = api().getPasswordLastModifiedTime("" + q);
        as(q);
        assertTrue(api().resetPassword(q, "R3set#Secret", false));
        assertTrue(ProtoUtil.verifyPassword(user(q).getZaid(), q, "R3set#Secret"));
        assertTrue(api().getPasswordLastModifiedTime("" + q) >= before);
        String to = user(q).getPrimaryEmail();
        // $FULL_NAME, $URL and $IP in the template are replaced, as the mail text asserted next
        // shows.
        assertTrue(U.sendResetPasswordEmail("help@example.com", to, "Reset", "Hi $FULL_NAME, open $URL (asked from $IP)", "en", "198.51.100.7"));
        String mail = mails(to).get(0);
        assertTrue(mail.contains("Hi Per Son, open http") && mail.contains("asked from 198.51.100.7"), mail);
        // An unparsable client IP fails with IP101.
        fails(IP101, () -> U.sendResetPasswordEmail(null, to, "s", "m", null, "not-an-ip"));
        // A password equal to the user's own address fails with PP104.
        fails(PP104, () -> U.isPasswordPolicyMatches(q, to));
        assertTrue(U.isPasswordPolicyMatches(q, "Good#Pass77"));
        // an org with a password policy in its default auth domain: expiry and history
        Org o = org();
        long m = member(o);
        // A member whose org has no policy gets null and -1 days.
        assertNull(U.getPasswordPolicy("" + m));
        assertEquals(-1, U.getRemainingDaysOfPasswordExpiry(m));
        String zaid = "" + o.zoid();
        // The auth domain "default" is created first, since the policy URIs below name it. The
        // policy sets a minimum length of 10, 30-day expiry and a history count of 2.
        Accounts.getAuthDomainURI(zaid, "default").POST(Account.AuthDomain.newBuilder().setDomainName("default").build());
        Accounts.getPasswordPolicyURI(zaid, "default").POST(Account.AuthDomain.PasswordPolicy.newBuilder().setMinLen(10).setPassExpiry(30).build());
        Accounts.getAuthDomainPolicyURI(zaid, "default", "PASSWORD_HISTORY_COUNT").POST(Account.AuthDomain.AuthDomainPolicy.newBuilder().setPolicyValue("2").build());
        assertTrue(U.isPasswordPolicyExists("" + m));
        assertEquals(2, U.getPasswordPolicy("" + m).getNumberOfPasswordsToRember());
        // Right after the policy appears, all 30 days remain.
        assertEquals(30, U.getRemainingDaysOfPasswordExpiry(m));
        // "Sh0rt#" has 6 characters, under the minimum of 10, so it fails with PP101.
        fails(PP101, () -> U.isPasswordPolicyMatches(m, "Sh0rt#"));
        as(o.admin());
        // Two resets leave two entries in the history.
        assertTrue(api().resetPassword(m, "Second#Pass22", false));
        assertTrue(api().resetPasswordByAdmin("" + m, "Third#Pass333", false));
        assertTrue(ProtoUtil.verifyPassword(zaid, m, "Third#Pass333"));
        Properties history = api().getPasswordHistory(m, 5);
        assertEquals(2, history.size());
        // The value is split at '|' into hash and salt, the pair getUserPassInfo builds for
        // comparison.
        assertTrue(U.addPasswordHistory(m, "old-hash|old-salt"));
        assertTrue(api().getPasswordHistory(m, 5).containsValue(ProtoConverterUtil.getUserPassInfo("old-hash", "old-salt", null, null)));
    }

    @Test
    void u13SecurityQuestion() throws Exception {
        long p = personal(), q = personal();
        as(p);
        assertTrue(U.changePassphrase(p, PWD, "First pet?", "Rex"));
        // A second question replaces the first, leaving a single QA with the new question.
        assertTrue(U.changePassphrase(p, PWD, "First car?", "Mini"));
        Account.User.SecurityQA[] qa = Accounts.getSecurityQAURI(user(p).getZaid(), p).GETS();
        assertEquals(1, qa.length);
        assertEquals("First car?", qa[0].getQuestion());
        fails(U110, () -> U.changePassphrase(p, "wrong", "Q?", "A"));
        // A question containing '|' is refused with Z101.
        fails(Z101, () -> U.changePassphrase(p, PWD, "Q|?", "A"));
        fails(ACL01, () -> U.changePassphrase(q, PWD, "Q?", "A"));
    }

    @Test
    void u14TwoFactorStatus() throws Exception {
        Org o = org();
        long m = member(o), n = member(o);
        assertFalse(U.isTFAEnabled(m));
        assertFalse(U.isTFAPrefOptionEnabled(m));
        as(m);
        // The user turns on TFA with their password, and the preference reads status 1.
        assertTrue(api().changeUserTFAStatus(m, PWD, 1));
        assertEquals(1, U.getUserPreference(m).getUserTFAStatus());
        fails(U110, () -> api().changeUserTFAStatus(m, "wrong", 0));
        // An auth domain with an enabled MFA policy makes the preference option enabled for the
        // org's members.
        Accounts.getAuthDomainURI("" + o.zoid(), "default").POST(Account.AuthDomain.newBuilder().setDomainName("default").build());
        Accounts.getMFAPolicyURI("" + o.zoid(), "default").POST(Account.AuthDomain.MFAPolicy.newBuilder().setEnable(1).build());
        assertTrue(U.isTFAPrefOptionEnabled(m));
        assertTrue(U.isTFAEnabled(n)); // the org's MFA policy holds until the user opts out (status 2)
        as(o.admin());
        // The admin sets n to status 2, after which n's TFA reads as disabled.
        assertTrue(api().changeUserTFAStatusByAdmin("" + n, 2));
        assertFalse(U.isTFAEnabled(n));
        // Resetting n, whose TFA is off, fails with TFA104.
        fails(TFA104, () -> api().resetTFAByAdmin(n, PWD));
        assertTrue(api().resetTFAByAdmin(m, PWD)); // the org's policy holds m's TFA on: it is reset to SMS, off
        assertEquals(0, U.getUserPreference(m).getUserTFAStatus());
    }

    @Test
    void u15MobileNumbers() throws Exception {
        long p = personal(), q = personal();
        // Numbers range from 10000000 to 99999998 after the prefix. For example, nanoTime %
        // 89999999 = 5 gives "9810000005".
        String mobile = "98" + (10000000 + (System.nanoTime() % 89999999));
        as(p);
        assertTrue(U.addMobileNumber(p, mobile, "IN"));
        assertFalse(U.verifyMobileNumber(p, mobile, ""), "no code sent yet");
        assertTrue(U.addMobileNumber(p, mobile, "IN")); // again: the code goes out
        String code = code(mobile);
        // The wrong code is chosen so it always differs from the real one.
        assertFalse(U.verifyMobileNumber(p, mobile, "000000".equals(code) ? "111111" : "000000"));
        assertTrue(U.verifyMobileNumber(p, mobile, code));
        assertEquals(mobile, api().getPrimaryMobile(p).getPhoneNumber());
        assertEquals(1, api().getAllMobileNumbersForUser(p).size());
        assertTrue(api().getAllMobileNumbersForUser(q).isEmpty());
        fails(ACL01, () -> U.addMobileNumber(q, mobile, "IN"));
        setting("mobile.map.count.limit", "1"); // verified by p: at the cap
        as(q);
        fails(U129, () -> U.addMobileNumber(q, mobile, "IN"));
        setting("mobile.map.count.limit", null);
        as(p);
        String other = "97" + (10000000 + (System.nanoTime() % 89999999));
        // Returns the id of the code sent. verifyCode needs that id together with the code read
        // from the SMS outbox.
        String vcid = U.sendVerificationCode(p, other, "IN", "Code: {0}", 1, null);
        assertNotNull(vcid);
        assertTrue(U.verifyCode(p, code(other), vcid));
        assertFalse(U.verifyCode(p, "1", vcid));
        // An invalid number such as "12" fails with U116.
        fails(U116, () -> U.sendVerificationCode(p, "12", "IN", null, 1, null));
    }

    /** the last code sent to the mobile (SMS outbox) */
    static String code(String mobile) throws Exception {
        // Reads the folder named by sms.outbox.dir. The last match in sorted order is taken as the
        // latest SMS, and get throws if there is none.
        List<String> sms = outbox("sms.outbox.dir", mobile);
        String text = sms.get(sms.size() - 1);
        // Takes the run of four or more digits at the end of the trimmed text, allowing a trailing
        // period. For example, "Your code is 482913." gives "482913".
        java.util.regex.Matcher mt = java.util.regex.Pattern.compile("(\\d{4,})\\.?\\s*$").matcher(text.trim());
        assertTrue(mt.find(), text);
        return mt.group(1);
    }

    @Test
    void u16AllowedIPRanges() throws Exception {
        long p = personal(), q = personal();
        as(p);
        assertTrue(U.addAllowedIPForUser(p, "192.0.2.10"));
        // One address and one range give two entries.
        assertTrue(U.addAllowedIPRangeForUser(p, "198.51.100.1", "198.51.100.50"));
        List<IPRange> ranges = U.getAllowedIPRanges(p);
        assertEquals(2, ranges.size());
        assertNull(U.getAllowedIPRanges(q));
        // A range whose start is above its end fails with IP102, and an empty start fails with
        // IP101.
        fails(IP102, () -> U.addAllowedIPRangeForUser(p, "198.51.100.9", "198.51.100.2"));
        fails(IP101, () -> U.addAllowedIPRangeForUser(p, "", null));
        // Deletion takes the range ends as numbers converted by IPUtil.IP_LONG, and the single
        // address remains.
        assertTrue(U.deleteAllowedIPRangeForUser(p, IPUtil.IP_LONG("198.51.100.1"), IPUtil.IP_LONG("198.51.100.50")));
        assertEquals(1, U.getAllowedIPRanges(p).size());
        fails(ACL01, () -> U.addAllowedIPForUser(q, "192.0.2.11"));
    }

    @Test
    void u17TrustedDomains() throws Exception {
        long p = personal(), q = personal();
        as(p);
        // One domain with an IP and one without. The first listed entry carries the IP.
        assertTrue(api().addTrustedDomain(p, "partner.example.org", "192.0.2.1"));
        assertTrue(api().addTrustedDomain(p, "tools.example.com"));
        assertEquals(2, U.getTrustedDomains(p).size());
        assertEquals("192.0.2.1", U.getAllTrustedDomains(p).get(0).getIpAddress());
        // A URL on a subdomain of a trusted domain counts as trusted, but only for p.
        assertTrue(api().isTrustedDomain(p, "https://app.partner.example.org/x"));
        assertFalse(api().isTrustedDomain(q, "https://app.partner.example.org/x"));
        assertTrue(U.deleteTrustedDomain(p, "tools.example.com"));
        assertEquals(List.of("partner.example.org"), U.getTrustedDomains(p));
        // A user with no trusted domains gets null.
        assertNull(U.getTrustedDomains(q));
        fails(ACL01, () -> api().addTrustedDomain(q, "evil.example.net"));
    }

    /** a browser session of the user (as sign-in makes it): its token-pair cookie; the all-domains token is "adt" + tag */
    static String session(long zuid, String tag) throws Exception {
        // The cookie has the form zaid:zuid:<encrypted "zuid-adt">#<raw base-domain token>. u19
        // forges the part after '#'.
        String zaid = user(zuid).getZaid(), adt = "adt" + tag;
        Accounts.getUserAllDomainsTokenURI(zaid, zuid, adt).POST(Account.User.UserAllDomainsToken.newBuilder().setToken(adt).build());
        Accounts.UserBaseDomainTokenURI bdt = Accounts.getUserBaseDomainTokenURI(zaid, "" + zuid, adt);
        // The base-domain token is posted under the all-domains token, so that token must exist
        // first. Its _bdt attribute is the raw value.
        String raw = (String) bdt.POST(Account.User.UserAllDomainsToken.UserBaseDomainToken.getDefaultInstance()).getAttribute("_bdt");
        return zaid + ":" + zuid + ":" + CryptoUtil.encrypt("iamsecret", zuid + "-" + adt) + "#" + raw;
    }

    /** an API token of the session, of the API ticket domain */
    static String apiToken(long zuid, String tag) throws Exception {
        // The token text is "<zuid>.api<tag>". It is filed under the all-domains token "adt" +
        // tag, so session(zuid, tag) must run first.
        String token = zuid + ".api" + tag;
        Accounts.getTokenPairAuthTokenURI(user(zuid).getZaid(), "" + zuid, "adt" + tag, token).POST(Account.User.UserAllDomainsToken.TokenPairAuthToken.newBuilder()
                .setAuthToken(token).setType(TokenPairAuthoTokenType.API.getIntValue()).setCreatedDomain(IAMProxy.getAPITicketDomain()).build());
        return token;
    }

    @Test
    void u18Sessions() throws Exception {
        // before is taken first so that each session's created time can be checked against it.
        long p = personal(), q = personal(), before = System.currentTimeMillis();
        String tag = uniq("s"), first = session(p, tag);
        session(p, tag + "b");
        session(q, tag + "q");
        String api = apiToken(p, tag);
        List<UserSession> sessions = U.getAllSessions(p);
        // p has two sessions. The API token counts as the ticket of one of them, not as a third
        // session.
        assertEquals(2, sessions.size());
        assertTrue(sessions.stream().allMatch(x -> x.getCreatedTime() >= before), "each session keeps its created time");
        assertTrue(sessions.stream().anyMatch(x -> api.equals(x.getTicket())));
        as(p);
        // Closing the others keeps only the session of first, whose listed ticket is the API
        // token.
        assertTrue(U.closeOtherSessions(p, first));
        assertEquals(List.of(api), U.getAllSessions(p).stream().map(UserSession::getTicket).toList());
        assertTrue(api().isUserOnline(p), "its token-pair session is a ticket");
        // A fresh user ticket keeps p online.
        ProtoUtil.generateUserTicket(p, null, 3600);
        assertTrue(api().isUserOnline(p));
        // After closing all sessions nothing is listed and p is offline, while q's session
        // remains.
        assertTrue(U.closeAllSessions(p));
        assertNull(U.getAllSessions(p));
        assertFalse(api().isUserOnline(p));
        assertEquals(1, U.getAllSessions(q).size());
        fails(ACL01, () -> U.closeAllSessions(q));
    }

    @Test
    void u19Tickets() throws Exception {
        long p = personal(), q = personal();
        String tag = uniq("t"), cookie = session(p, tag), api = apiToken(p, tag), old = ProtoUtil.generateUserTicket(q, null, 3600);
        assertEquals(p, U.getTicketUser(cookie).getZUID());
        assertEquals(p, U.getTicketUser(api).getZUID());
        assertEquals(q, U.getTicketUser(old).getZUID());
        // Keeps the real cookie up to '#' but replaces the raw token, so no user is found.
        assertNull(U.getTicketUser(cookie.substring(0, cookie.indexOf('#') + 1) + "forged"));
        assertNull(U.getTicketUser(""));
        String scope = uniq("scope");
        // An internal scope of the IAM service is registered so an ISC ticket can be made for it.
        AppResource.getScopeURI(Util.getIAMServiceName()).POST(AppResourceProto.App.Scope.newBuilder().setScope(scope).setInternal(1).build());
        String isc = ProtoUtil.generateISCTicket(null, p, scope, true, null);
        assertEquals(p, U.getISCTicketUser(isc, p, scope, true).getZUID());
        // The lookup must match the ticket's user, the scope and the internal flag. Any mismatch
        // gives null.
        assertNull(U.getISCTicketUser(isc, q, scope, true)); // another user's ticket
        assertNull(U.getISCTicketUser(isc, p, scope, false)); // no such non-internal ticket
        assertNull(api().getISCTicketUser(isc, p, uniq("other")));
        assertEquals(isc, U.getISCTicket(isc, true).getTicket());
        assertNull(U.getISCTicket(isc, false));
        // p holds one internal ISC ticket, and q none, which gives null.
        assertEquals(1, U.getAllISCTickets(p, true).size());
        assertNull(U.getAllISCTickets(q, true));
    }

    @Test
    void u20LookUpUsers() throws Exception {
        Org o = org();
        long m = member(o), p = Long.parseLong(U.addUser(mail(), uniq("n"), PWD, "Per Son", null, null, null, null, null, null, null).split(":")[1]); // with a login name
        User u = user(p);
        // Duplicate and unknown ids are dropped, so m, p, m, -1 and an unused id yield two users.
        List<User> users = U.getUsers(new Long[] { m, p, m, -1L, 999999999L });
        assertEquals(2, users.size());
        // A login name and an email resolve, and the unknown address is skipped.
        assertEquals(2, U.getUsers(new String[] { u.getLoginName(), user(m).getPrimaryEmail(), "nobody@mail.example.net" }).size());
        assertEquals("Per Son", U.getDisplayNames(new Long[] { p }).getData().get("" + p));
        assertEquals("Per Son", U.getDisplayNames(new String[] { u.getPrimaryEmail() }).getData().get(u.getPrimaryEmail()));
        // Only p has a login name, so one entry comes back.
        assertEquals(List.of(u.getLoginName()), api().getLoginNames(new Long[] { p, m }).stream().map(UserEmail::getEmailId).toList());
        assertEquals(2, api().getPrimaryEmails(new Long[] { p, m }).size());
        assertEquals(u.getZaid(), U.getZAIDFromZUID("" + p));
        // A personal user has ZOID -1.
        assertEquals(List.of(o.zoid(), -1L), List.of(U.getZOID(m), U.getZOID(p)));
        assertTrue(U.isOrgUser(m) && !U.isOrgUser(p));
        assertTrue(U.isValidZUID(p) && !U.isValidZUID(999999999L));
        assertEquals(2, api().getUserRole(o.admin(), o.zoid()));
        assertEquals(2, api()._getUsers(new Long[] { m, p, -1L }).size());
        assertEquals(1, U.getUsersInternal(u.getZaid(), List.of("" + p)).size());
        // An empty id array gives null.
        assertNull(U.getUsers(new Long[0]));
        // With the setting at 2, a two-element array already fails with U122, and the setting is
        // reset in finally.
        setting("getusers.api.array.value", "2");
        try {
            fails(U122, () -> U.getUsers(new String[] { "a", "b" }));
        } finally {
            setting("getusers.api.array.value", null);
        }
    }

    @Test
    void u21ServiceAccounts() throws Exception {
        Org o = org();
        long m = member(o), n = member(o);
        int iam = Util.SERVICEAPI.getService(Util.getIAMServiceName()).getServiceId();
        // Status 0 creates a disabled account, and the used-account lookup shows it disabled as
        // well.
        assertTrue(U.createAccount(m, iam, 0));
        assertFalse(U.getAccount(m, iam).isEnabled());
        assertFalse(U.getUsedAccount(m, Util.getIAMServiceName()).isEnabled());
        as(o.admin());
        assertTrue(U.changeAccountStatus(m, iam, 1));
        assertTrue(U.getAccount(m, iam).isEnabled());
        // getAccounts lists one entry per registered service.
        assertEquals(Util.SERVICEAPI.getAllServices().size(), api().getAccounts(m).size());
        // The two-argument form creates an enabled account. The test polls up to about 5 s until
        // it is recorded as used.
        assertTrue(U.createAccount(n, iam));
        for (int i = 0; i < 100 && U.getUsedAccounts(n).isEmpty(); i++) {
            Thread.sleep(50); // the service audit queue records the first use
        }
        assertTrue(U.getUsedAccount(n, Util.getIAMServiceName()).isEnabled());
        assertTrue(U.getUsedAccounts(o.admin()).isEmpty());
        // An account in the IAM service with the IAMOperator role puts m in that role.
        assertTrue(U.createAccount(user(m).getPrimaryEmail(), Util.getIAMServiceName(), new String[] { "IAMOperator" }, false));
        assertTrue(Util.isUserinIAMRole(user(m), new String[] { "IAMOperator" }));
        // A service name that does not exist fails with S101.
        fails(S101, () -> U.createAccount(user(m).getPrimaryEmail(), uniq("NoApp"), null, false));
        as(n);
        fails(ACL01, () -> U.changeAccountStatus(m, iam, 0));
    }

    @Test
    void u22GroupsOfUser() throws Exception {
        Org o = org();
        long m = member(o), n = member(o);
        GroupAPIRestProtoImpl groups = (GroupAPIRestProtoImpl) Util.GROUPAPI;
        int iam = AccountsConstants.GroupType.IAM.getType();
        // team holds m and parent holds n. Linking team under parent makes parent one of m's org
        // groups too.
        long team = groups.addGroup(o.zoid(), uniq("Team"), "d", -1L, iam, null, new Long[] { m }), parent = groups.addGroup(o.zoid(), uniq("All"), "d", -1L, iam, null, new Long[] { n });
        groups.linkSubGroupToGroup(parent, team);
        // A personal group owned by m.
        long friends = groups.addGroup(uniq("Friends"), "d", m, iam);
        assertEquals(Set.of(team, parent), Set.copyOf(U.getOrgGroupIds(m)));
        assertEquals(List.of(friends), U.getPersonalGroupIds(m));
        assertEquals(Set.of(team, parent, friends), Set.copyOf(U.getUserGroupIds(m)));
        assertEquals(Set.of(team, parent, friends), U.getUserGroups(m).stream().map(Group::getZGID).collect(Collectors.toSet()));
        assertEquals(3, api().getUserGroupsCount(m));
        assertEquals(List.of(parent), U.getOrgGroups(n).stream().map(Group::getZGID).toList());
        // Asking for one row from position 2 returns one group, while a size of 0 fails with U122.
        assertEquals(1, api().getUserOrgGroups(m, 2, 1).size());
        assertEquals(List.of(friends), api().getUserPersonalGroups(m, 0, 5).stream().map(Group::getZGID).toList());
        assertNull(U.getPersonalGroups(n));
        fails(U122, () -> api().getUserOrgGroups(m, 0, 0));
        // Inviting n by address makes friends one of n's invited groups, and m has none.
        groups.inviteUsersToGroup(friends, m, new String[] { user(n).getPrimaryEmail() }, false, null, null, "en", null);
        assertEquals(List.of(friends), api().getInvitedGroups(n).stream().map(Group::getZGID).toList());
        assertNull(api().getInvitedGroups(m));
    }

    @Test
    void u23OpenIdLinks() throws Exception {
        long p = personal(), q = personal();
        int GOOGLE = IdentityProvider.GOOGLE.dbValue();
        IdentityProvider AZURE = IdentityProvider.AZURE;
        String zaid = user(p).getZaid(), email = user(p).getPrimaryEmail(), id = uniq("gid");
        // The open id is stored as "Google-" + id. getZuidFromOpenID takes the bare id together
        // with the provider.
        OpenIDUtil.addOpenId(zaid, "" + p, email, "Google-" + id, GOOGLE);
        assertEquals(List.of(email), U.getOpenIDEmailList(p, GOOGLE));
        assertEquals(email, U.getOpenIDEmail(p, GOOGLE));
        assertNull(U.getOpenIDEmail(q, GOOGLE));
        assertTrue(U.isOpenIDExists("Google-" + id, true));
        assertFalse(U.isOpenIDExists(uniq("none"), true));
        assertEquals("" + p, api().getZuidFromOpenID(id, IdentityProvider.GOOGLE));
        assertNull(api().getZuidFromOpenID(id, AZURE));
        // a federated (Azure) user: the gadgets users API is a server on this machine
        String azureId = uniq("az"), azureEmail = mail();
        HttpServer gadgets = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        // The endpoint answers one user in a "value" array with an id, names and a display name.
        gadgets.createContext("/office365/users", x -> {
            byte[] body = ("{\"value\": [{\"id\": \"" + azureId + "\", \"givenName\": \"Fed\", \"surname\": \"Eral\", \"displayName\": \"Fed User\"}]}").getBytes();
            x.sendResponseHeaders(200, body.length);
            x.getResponseBody().write(body);
            x.close();
        });
        gadgets.start();
        try {
            // The setting points the Azure lookup at the local server and is reset in finally.
            setting("gadgets.azure.api.url", "http://localhost:" + gadgets.getAddress().getPort() + "/office365/users");
            // Before as(q) is called, the federated sign-up fails with OA101.
            fails(OA101, () -> api().addNewOpenidUser(azureEmail, "app", null, "ua", AZURE, null));
            as(q);
            // The new user takes the address and the surname from the response, and the remote id
            // is linked to the new ZUID.
            long fed = api().addNewOpenidUser(azureEmail, "app", null, "ua", AZURE, null);
            assertEquals(azureEmail, user(fed).getPrimaryEmail());
            assertEquals("Eral", user(fed).getLastName());
            assertEquals("" + fed, api().getZuidFromOpenID(azureId, AZURE));
            // Repeating the call returns the same ZUID, while the same address with another
            // provider fails with U125.
            assertEquals(fed, api().addNewOpenidUser(azureEmail, "app", null, "ua", AZURE, null));
            fails(U125, () -> api().addNewOpenidUser(azureEmail, "app", null, "ua", IdentityProvider.GOOGLE, null));
        } finally {
            gadgets.stop(0);
            setting("gadgets.azure.api.url", null);
        }
        assertThrows(UnsupportedOperationException.class, () -> U.getAzureCredentials(p, email));
    }

    @Test
    void u24Partners() throws Exception {
        long p = personal();
        String domain = uniq("partner") + ".example.org", idle = uniq("idle") + ".example.org";
        // An active partner mapped to p and an idle one with status 0.
        SystemResource.getPartnerURI(domain).POST(SystemResourceProto.Partner.newBuilder().setPartnerDomain(domain).setPartnerZuid("" + p).setPartnerStatus(1).build());
        SystemResource.getPartnerURI(idle).POST(SystemResourceProto.Partner.newBuilder().setPartnerDomain(idle).setPartnerZuid("1").setPartnerStatus(0).build());
        assertEquals(p, api().getPartnerZUID(domain));
        assertEquals(domain, api().getPartnerDomain(p));
        // An unknown domain gives -1, and a user who is not a partner gives null.
        assertEquals(-1, api().getPartnerZUID(uniq("none") + ".example.org"));
        assertNull(api().getPartnerDomain(personal()));
        // Looking up a partner with status 0 fails with ZP101.
        fails(ZP101, () -> api().getPartnerZUID(idle));
    }

    @Test
    void u25LoginHistory() throws Exception {
        long p = personal(), q = personal();
        long now = System.currentTimeMillis();
        for (String op : new String[] { "V", "F", "V" }) {
            // now++ gives the three rows the times now, now+1 and now+2. After the loop now is
            // three past its start, which is used as the last-login time.
            AuditResource.getAccountAuditTemplateURI().POST(AuditResourceProto.AccountAuditTemplate.newBuilder().setZuid("" + p).setCreatedTime(now++)
                    .setOperationId(AccountsConstants.AuditOperation.getOperationId(op)).setIpAddress("192.0.2.9").build());
        }
        // With the arguments -1, 0, 10 two of the three rows are listed. With 0, 1, 10 one row is
        // listed.
        assertEquals(2, api().getLoginHistory(p, -1, 0, 10).size());
        assertEquals(1, api().getLoginHistory(p, 0, 1, 10).size());
        assertTrue(api().getLoginHistory(q, -1, 0, 10).isEmpty());
        // Without an accounts property the last login time is -1, and a non-numeric ZUID also
        // gives -1.
        assertEquals(-1, api().getUserLastLoginTime("" + p));
        Accounts.getUserAccountsPropertiesURI(user(p).getZaid(), "" + p).POSTONPUT(Account.User.UserAccountsProperties.newBuilder().setLastLoginTime(now).build());
        assertEquals(now, api().getUserLastLoginTime("" + p));
        assertEquals(-1, api().getUserLastLoginTime("x"));
        // signed in for real: a right password is listed, a wrong one not; a new session is the last sign-in
        long r = personal();
        String e = U.getPrimaryEmail(r).getEmailId();
        // The address is set to status 1 before signing in with it.
        assertTrue(U.changeEmailStatusInternal(e, 1));
        assertTrue(Util.AUTHAPI.authenticate(e, PWD, "AaaServer", "192.0.2.7", "JUnit"));
        assertFalse(Util.AUTHAPI.authenticate(e, PWD + "x", "AaaServer", "192.0.2.7", "JUnit"));
        ServiceAuthJobsTest.audits(r, null, 2);
        // Only the sign-in with the right password appears in the history.
        assertEquals(1, api().getLoginHistory(r, -1, 0, 10).size());
        long before = System.currentTimeMillis();
        // A new session after before moves the last login time forward.
        ServiceAuthJobsTest.session(r, "accounts.example.com");
        assertTrue(api().getUserLastLoginTime("" + r) >= before);
    }

    // ---- rules the jobs rest on

    @Test
    void signUpChecksAndLimits() throws Exception {
        Org o = org();
        // An org created without a time zone still accepts users.
        Org noZone = org("us", null, null); // the time zone is optional
        assertTrue(U.addUserToOrg(noZone.mail(), null, noZone.zoid(), PWD, null, null, null, null, null, null, null).startsWith("SUCCESS:"));
        // An invalid domain fails with O102, a domain already held by an org with O103, and an
        // address in that org's domain with U106.
        fails(O102, () -> U.addUserAndOrg(uniq("a") + "@x.example.com", null, "not a domain", PWD, null, null, null, null, "UTC", null, null));
        fails(O103, () -> U.addUserAndOrg(uniq("a") + "@x.example.com", null, o.domain(), PWD, null, null, null, null, "UTC", null, null));
        fails(U106, () -> U.addUserAndOrg("admin@" + o.domain(), null, uniq("d") + ".example.com", PWD, null, null, null, null, "UTC", null, null));
        // A login name with a space fails with U103.
        fails(U103, () -> U.addUser(uniq("a") + "@x.example.com", "no way", PWD, null, null, null, null, null, null, null, null));
        // A malformed address fails with U104, and an address outside the org's domain with O104.
        fails(U104, () -> U.addUserToOrg(o.zoid(), "not-an-email", PWD, true));
        fails(O104, () -> U.addUserToOrg(o.zoid(), uniq("x") + "@elsewhere.example.org", PWD, true));
        // This setting lets the outside address in, but it stays unconfirmed.
        setting("exclude.adduser.domain.check", "true");
        try {
            String outside = uniq("x") + "@elsewhere.example.org";
            U.addUserToOrg(o.zoid(), outside, PWD, true);
            assertFalse(U.getEmail(outside).isConfirmed());
        } finally {
            setting("exclude.adduser.domain.check", null);
        }
        // The admin and the user added above take two of the 3 seats. One more member takes the
        // third, and the next one fails with O116.
        policy(o, "{max_users: 3}"); // the admin and the user above hold two seats
        member(o);
        fails(O116, () -> member(o));
        Org idle = org();
        as(idle.admin());
        // Deactivating the contact makes adding members fail with O123.
        assertTrue(U.activateUser(idle.admin(), false)); // an org is active while its contact is
        fails(O123, () -> member(idle));
        // ZOID -1 fails with O111.
        fails(O111, () -> U.addUserToOrg(-1, "a@" + o.domain(), PWD, true));
    }

    @Test
    void rolesOfCallers() throws Exception {
        Org o = org(), other = org();
        long admin = member(o), m = member(o), p = personal();
        as(o.admin());
        // Role 1, given by the contact, lets this member act as an admin of the org.
        assertTrue(U.changeUserRole(admin, 1));
        as(admin);
        assertTrue(U.activateUser(m, false)); // an org admin acts on the org's users ...
        fails(ACL01, () -> U.activateUser(o.admin(), false)); // ... but the contact
        as(other.admin());
        fails(ACL01, () -> U.activateUser(m, true)); // nor another org's admin
        fails(ACL01, () -> U.activateUser(p, false));
        IAMUtil.setCurrentUser(null);
        fails(ACL01, () -> U.activateUser(m, true)); // no caller, no rights
        // The IAM administrator role, given through an IAM service account, lets other.admin act
        // on users of another org.
        U.createAccount(user(other.admin()).getPrimaryEmail(), Util.getIAMServiceName(), new String[] { "IAMAdmininistrator" }, false);
        as(other.admin()); // now an IAM administrator
        assertTrue(U.activateUser(m, true));
        assertTrue(user(m).isActive());
        assertTrue(U.assignUserToOrg(p, o.zoid(), 0, true)); // the domain check gives way to the role
    }

    @Test
    void settingsOfUserJobs() throws Exception {
        Org o = org();
        long m = member(o), p = personal(), q = personal();
        String outside = mail();
        as(o.admin());
        U.addEmail(m, outside, false, false);
        // Each setting disables or enables a check, and all four are reset in finally.
        setting("disable.apierror.changeEmailStatus", "false");
        setting("assignuser.domaincheck.enabled", "false");
        setting("enable.aclcheck.addtrusteddomain", "false");
        setting("enable.defaultpassword.len_validation", "true");
        try {
            // With the first setting at false, even the org admin gets ACL01 from
            // changeEmailStatus.
            fails(ACL01, () -> api().changeEmailStatus(outside, 2));
            IAMUtil.setCurrentUser(null);
            // With the domain check off, the move succeeds with no caller and the flag set to
            // true.
            assertTrue(U.assignUserToOrg(p, o.zoid(), 0, true));
            as(q);
            // With the ACL check off, q can add a trusted domain for m.
            assertTrue(api().addTrustedDomain(m, "free.example.org"));
            // With length validation on, the single character "a" fails with PP101 even for a user
            // with no policy.
            fails(PP101, () -> U.isPasswordPolicyMatches(q, "a"));
        } finally {
            for (String key : new String[] { "disable.apierror.changeEmailStatus", "assignuser.domaincheck.enabled", "enable.aclcheck.addtrusteddomain", "enable.defaultpassword.len_validation" }) {
                setting(key, null);
            }
        }
        as(o.admin());
        // Once the settings are reset, the admin's status change to 2 succeeds and the address
        // reads as confirmed.
        assertTrue(api().changeEmailStatus(outside, 2));
        assertTrue(U.getEmail(outside).isConfirmed());
    }
}

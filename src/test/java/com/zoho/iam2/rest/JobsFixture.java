/*
 * Shared base for the job tests. It starts the server once per class and builds fresh orgs, org
 * members and personal users whose names are unique per call. It also switches the thread's
 * current user, writes service and org settings, and checks the error code of a failing call.
 * Every builder parses the colon-separated reply of the user API, and after each test the current
 * user is cleared so no binding leaks into the next.
 */
package com.zoho.iam2.rest;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.function.Executable;

import com.adventnet.iam.IAMException;
import com.adventnet.iam.IAMUtil;
import com.adventnet.iam.User;
import com.adventnet.iam.internal.Util;
import com.zoho.accounts.Accounts;
import com.zoho.accounts.AccountsConfiguration;
import com.zoho.accounts.AccountsProto;
import com.zoho.accounts.AppResource;
import com.zoho.accounts.AppResourceProto;
import com.zoho.accounts.internal.AccountsSetup;

/** What the job tests of this package share: the start, and the orgs, users and settings each test makes through Util.USERAPI. */
class JobsFixture {

    /**
     * One password for every account the fixture makes, so tests can sign in or compare against it
     * without keeping per-user values.
     */
    static final String PWD = "J0bs#Secret9";
    /**
     * Counter appended by uniq and by the subclass's mobile and app-id helpers; it is never reset,
     * so values keep growing across all tests of the class loader.
     */
    static int seq;

    @BeforeAll
    static void startServer() {
        AccountsSetup.start("server");
    }

    @AfterEach
    void noUser() {
        // Clears the user that as() or a test bound to the thread, so a later test does not run as
        // someone else.
        IAMUtil.setCurrentUser(null);
    }

    static String uniq(String p) {
        // Builds the prefix, then the low eight decimal digits of nanoTime in base 36, then the
        // counter. A nanoTime ending in 12345678 with seq 3 and prefix "o" gives "o7clzi3". The
        // counter keeps two calls in the same clock tick apart.
        return p + Long.toString(System.nanoTime() % 100000000L, 36) + (seq++);
    }

    /** A new org: its zoid, its super admin and its verified domain. */
    record Org(long zoid, long admin, String domain) {
        String zaid() {
            // The org id in the string form that account URIs take.
            return String.valueOf(zoid);
        }

        String mail() {
            // A fresh address under the org's own verified domain, used for new members.
            return uniq("m") + "@" + domain;
        }
    }

    static String mail() {
        // Addresses for personal users sit outside every org domain made here.
        return uniq("e") + "@mail.example.net";
    }

    static Org org() throws IAMException {
        return org("us", "UTC", null);
    }

    static Org org(String country, String timeZone, String ip) throws IAMException {
        // Each org gets its own random domain, used both for the admin address and as the verified
        // domain.
        String domain = uniq("o") + ".example.com";
        // The reply is split on ':'. Index 1 is read as the admin's zuid and index 2 as the zoid,
        // so "x:123:456" yields admin 123 and zoid 456.
        String[] r = Util.USERAPI.addUserAndOrg("admin@" + domain, null, domain, PWD, "Org Admin", null, country, "en", timeZone, ip, null).split(":");
        return new Org(Long.parseLong(r[2]), Long.parseLong(r[1]), domain);
    }

    static long member(Org o) throws IAMException {
        // The second field of the reply is read as the new member's zuid.
        return Long.parseLong(Util.USERAPI.addUserToOrg(o.zoid, o.mail(), PWD, true).split(":")[1]);
    }

    static long personal() throws IAMException {
        return Long.parseLong(Util.USERAPI.addUser(mail(), null, PWD, "Per Son", null, null, null, null, null, null, null).split(":")[1]);
    }

    static User user(long zuid) throws IAMException {
        return Util.USERAPI.getUser(zuid);
    }

    static String email(long zuid) throws IAMException {
        return Util.USERAPI.getPrimaryEmail(zuid).getEmailId();
    }

    static User as(long zuid) throws IAMException {
        // Binds the fetched user as the thread's current user and returns it; noUser unbinds it
        // after the test.
        User u = user(zuid);
        IAMUtil.setCurrentUser(u);
        return u;
    }

    /** Sets (value null: removes) an IAM service setting and drops the settings cache. */
    static void setting(String key, String value) throws Exception {
        AppResource.ConfigurationURI uri = AppResource.getConfigurationURI(Util.getIAMServiceName(), key);
        if (value == null) {
            uri.DELETE();
        } else {
            uri.POSTONPUT(AppResourceProto.App.Configuration.newBuilder().setConfigName(key).setConfigValue(value).build());
        }
        // Cleared after the write so the next configuration read does not return the cached old
        // value.
        AccountsConfiguration.clearConfiguration();
    }

    /** the org's policy as OrgAPIRestProtoImpl reads it: max_users, and the lowest role allowed per operation */
    static void policy(Org o, String json) throws Exception {
        Accounts.getAccountConfigurationURI(o.zoid, "org.policy").POSTONPUT(AccountsProto.Account.AccountConfiguration.newBuilder().setConfigValue(json).build());
    }

    static void fails(IAMException.IAMErrorCode code, Executable call) {
        // Fails unless the call throws an IAMException, then compares that exception's error code
        // object with the expected one.
        assertEquals(code, assertThrows(IAMException.class, call).getErrorCodeObj());
    }
}

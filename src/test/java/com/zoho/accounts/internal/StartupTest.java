/*
 * Checks what AccountsSetup.start leaves behind. That covers the AaaServer app and its settings in
 * the store, and the DC registry and service cache reading them. It also covers the templates, DC
 * key file and secret keys, the internal API handles in Util wired to IAMProxy, and a working user
 * API round trip.
 */
package com.zoho.accounts.internal;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.adventnet.iam.IAMProxy;
import com.adventnet.iam.User;
import com.adventnet.iam.internal.Util;
import com.zoho.accounts.Accounts;
import com.zoho.accounts.AccountsConfiguration;
import com.zoho.accounts.AppResource;
import com.zoho.accounts.AppResourceProto;
import com.zoho.accounts.dcl.DCLUtil;

/** The start: install of a fresh database from the server home, settings, caches and the internal API handles. */
class StartupTest {

    @BeforeAll
    static void start() {
        // Every test reads what this one install wrote.
        AccountsSetup.start("server");
    }

    @Test
    void installsTheIAMAppItsSettingsAndRecords() throws Exception {
        AppResourceProto.App app = AppResource.getAppURI("AaaServer").GET();
        assertNotNull(app);
        // AaaServer is the first app, with id 1, and its DC location setting is us.
        assertEquals(1, app.getAppId());
        assertEquals("us", AppResource.getConfigurationURI("AaaServer", "iam.dc.location").GET().getConfigValue());
        // the settings, the DC registry and the service cache read what the install wrote
        assertEquals("http://localhost:8080", AccountsConfiguration.getConfiguration("iam.server.url", null));
        assertEquals("us", DCLUtil.getParentLocation().getLocation());
        assertEquals("http://localhost:8081", DCLUtil.getDCLocation("eu").getServerUrl());
        assertEquals(1, Util.SERVICEAPI.getService("AaaServer").getServiceId());
        // templates, the DC key pair and the secret keys
        assertNotNull(Accounts.getTemplateURI("referenceaccount", "referencezaaid", "confirmation").GET().getSubject());
        assertNotNull(Accounts.getSecretKeyURI("referenceaccount", "ZAC_SECRET_KEY").GET());
        // The DC communication key sits as a DER file under conf/Accounts of the server home.
        assertTrue(new File(System.getProperty("server.home"), "conf/Accounts/zac_communicationkey.der").isFile());
        // Each label must exist as a system secret key. The label is the assertion message, so a
        // failure names it.
        for (String label : new String[] {"iamsecret", "recovery_secret", "ZGOAUTHTSE", "signin", "verify"}) {
            assertNotNull(Accounts.getSecretKeyURI("system", label).GET(), label);
        }
    }

    @Test
    void setsTheInternalAPIHandles() {
        assertNotNull(Util.ORGAPI);
        assertNotNull(Util.serviceOrgAPI);
        assertNotNull(Util.appAccountAPI);
        assertNotNull(Util.GROUPAPI);
        // assertSame proves that Util and IAMProxy share one instance for each handle, not merely
        // equal ones.
        assertSame(Util.USERAPI, IAMProxy.getInstance().getUserAPI());
        assertSame(Util.AUTHAPI, IAMProxy.getInstance().getAuthAPI());
        assertSame(Util.SERVICEAPI, IAMProxy.getInstance().getServiceAPI());
        assertSame(Util.authDomainAPI, IAMProxy.getInstance().getAuthDomainAPI());
        assertNotNull(Util.auditAPI);
        assertSame(Util.auditAPI, IAMProxy.auditAPI);
    }

    @Test
    void userAPIAddsAUserAndReadsItBack() throws Exception {
        String name = "start" + Long.toString(System.nanoTime(), 36);
        String email = name + "@example.com";
        String result = Util.USERAPI.addUser(email, name, "St4rt#Secret9", "Start Test", "Start", "US", "en", "UTC", "127.0.0.1", "", "junit");
        // addUser reports SUCCESS:<zuid>, so the second field is the new user's id; for example
        // SUCCESS:123 gives 123.
        assertTrue(result.startsWith("SUCCESS:"), result);
        long zuid = Long.parseLong(result.split(":")[1]);
        // The user reads back alike by email and by zuid.
        User user = Util.USERAPI.getUser(email);
        assertEquals(zuid, user.getZUID());
        assertEquals(email, Util.USERAPI.getUser(zuid).getPrimaryEmail());
        assertEquals(name, user.getLoginName());
    }
}

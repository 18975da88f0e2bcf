/*
 * Checks how the service gets and reuses identity tokens: the checked-token endpoint, refresh and
 * re-login when lifetimes run out, register and logout, a wrong password, and the need for
 * signing. The service is started once with signer, and all tests share the Tako.identity counters
 * and settings. So each test reads the counters before acting and compares differences, and any
 * lifetime, password or signing flag it changes is put back in a finally block.
 */
package org.evsazo;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Map;

import org.evsazo.crypto.CryptoCore;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** J8 identity token and J9 register/logout for TAKO, against the identity server stand-in. */
class TakoIdentityTest {

    @BeforeAll
    static void start() throws Exception {
        Tako.start("signer");
    }

    /**
     * Gets a token through the checked endpoint and fails the test unless success is true.
     */
    static String checked() throws Exception {
        Map<String, Object> r = TestService.get("/api/identity/token/checked");
        assertEquals(true, r.get("success"), String.valueOf(r));
        return (String) r.get("token");
    }

    @Test
    void checkedTokenLogsInOnceThenVerifies() throws Exception {
        // The first checked call may log in; the second must return the same token without another
        // login.
        String token = checked();
        assertTrue(Tako.identity.bearer("Bearer " + token));
        assertEquals(token, TestService.get("/api/identity/token").get("token"));
        int logins = Tako.identity.logins.get();
        assertEquals(token, checked());
        assertEquals(logins, Tako.identity.logins.get());
    }

    @Test
    void staleTokenIsRefreshedAndStaleRefreshFallsBackToLogin() throws Exception {
        String token = checked();
        int logins = Tako.identity.logins.get();
        int refreshes = Tako.identity.refreshes.get();
        // A zero access lifetime makes the next call refresh rather than log in. When the refresh
        // lifetime is also zero, the refresh token is stale too, and the service logs in again,
        // adding one login.
        Tako.identity.accessTtlMs = 0;
        try {
            String refreshed = checked();
            assertNotEquals(token, refreshed);
            assertEquals(refreshes + 1, Tako.identity.refreshes.get());
            assertEquals(logins, Tako.identity.logins.get());
            Tako.identity.refreshTtlMs = 0;
            assertNotEquals(refreshed, checked());
            assertEquals(logins + 1, Tako.identity.logins.get());
        } finally {
            Tako.identity.accessTtlMs = 600_000;
            Tako.identity.refreshTtlMs = 3_600_000;
        }
    }

    @Test
    void registerLogsInAndLogoutRetracts() throws Exception {
        // Register returns the participant token, which the identity server accepts. After logout
        // that token is rejected and no token is held.
        Map<String, Object> r = TestService.get("/api/register");
        String token = (String) r.get("participant");
        assertTrue(Tako.identity.bearer("Bearer " + token), String.valueOf(r));
        assertEquals(true, TestService.get("/api/logout").get("success"));
        assertTrue(!Tako.identity.bearer("Bearer " + token));
        assertNull(TestService.get("/api/identity/token").get("token"));
    }

    @Test
    void wrongIdentityPasswordGivesTheCodesErrors() throws Exception {
        // Logging out first drops any held token, so the changed password is really used. The
        // checked token and register then fail, each with its own message.
        TestService.get("/api/logout");
        Tako.identity.pass = "changed";
        try {
            Map<String, Object> r = TestService.get("/api/identity/token/checked");
            assertEquals(false, r.get("success"));
            assertTrue(String.valueOf(Tako.error(r).get("message")).contains("Unable to acquire identity token"), String.valueOf(r));
            r = TestService.get("/api/register");
            assertTrue(String.valueOf(Tako.error(r).get("message")).contains("Access denied for Xenolitas request"), String.valueOf(r));
        } finally {
            Tako.identity.pass = "pass1";
        }
    }

    @Test
    void checkedTokenNeedsSigning() throws Exception {
        CryptoCore.WITH_SIGNING = false;
        try {
            // The request is sent with no Authorize header while signing is off and must be
            // refused with 403.
            assertEquals(403, TestService.open("GET", "/api/identity/token/checked", null, null).getResponseCode());
        } finally {
            CryptoCore.WITH_SIGNING = true;
        }
    }
}

/*
 * Starts the service with a DEMO-PSS signer, DPS time off and a PKI on a free port. It then signs
 * and verifies both document kinds and checks the signature algorithm URI each one names.
 */
package org.evsazo.sign;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Map;

import org.evsazo.TestService;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import stubs.Pki;

/** DEMO-PSS: a generated key; EDoc signatures use RSA-PSS, Xchg ones PKCS#1 v1.5. */
class DemoPssTest {

    @BeforeAll
    static void start() throws Exception {
        TestService.start(Map.of("type", "DEMO-PSS", "use_dps_time", "off", "pki_url", new Pki(TestService.world(), 0).url()));
    }

    @Test
    void edocWithPssAndXchg() throws Exception {
        assertTrue(Signing.signVerified(Signing.EDOC, "edoc").contains("xmldsig-more#sha256-rsa-MGF1"));
        assertTrue(Signing.signVerified(Signing.XCHG, "xchg").contains("xmldsig-more#rsa-sha256"));
    }
}

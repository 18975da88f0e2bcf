/*
 * Starts the service with a LITAS PKCS12 key, a PKI, a TSA and validation off. It then signs and
 * verifies an EDoc, and checks that changing the message text from x to y makes verification fail.
 */
package org.evsazo.sign;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Map;

import org.evsazo.TestService;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import stubs.Pki;
import stubs.Tsa;

/** validate=off: a time-stamped signature from a CA-issued TSA certificate verifies without CRLs. */
class NoValidationTest {

    @BeforeAll
    static void start() throws Exception {
        TestService.start(Map.of("type", "PKCS12", "sysgroup", "LITAS", "use_dps_time", "off", "validate", "off",
                "pki_url", new Pki(TestService.world(), 0).url(), "tsa_url", new Tsa(TestService.world(), 0).url()));
    }

    @Test
    void timeStampedSignatureVerifiesAndATamperedCopyFails() throws Exception {
        String signed = Signing.signVerified(Signing.EDOC, "edoc");
        assertEquals(false, Signing.verify(signed.replace(">x</Msg>", ">y</Msg>")).get("success"));
    }
}

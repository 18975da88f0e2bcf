/*
 * Starts the service with the lbsigner PKCS12 key, a PKI and a TSA. It signs an EDoc and an Xchg,
 * checks that both hold look-up references instead of embedded certificates, and counts the PKI
 * look-ups across repeated verifies.
 */
package org.evsazo.sign;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Map;

import org.evsazo.TestService;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import stubs.Pki;
import stubs.Tsa;

/**
 * PKCS12 key chosen by alias, issued by LB-LITAS-CA (TAKO group, with a TSA): the signature carries
 * certificate and CRL references; verify fetches both from the PKI and then reads its cache.
 */
class LbLitasTest {
    static Pki pki;

    @BeforeAll
    static void start() throws Exception {
        // Kept in a field so the test can read its look-up count.
        pki = new Pki(TestService.world(), 0);
        TestService.start(Map.of("type", "PKCS12", "library", TestService.world().file("lbsigner.p12").toString(),
                "alias", "lbsigner", "sysgroup", "TAKO", "use_dps_time", "off", "pki_url", pki.url(),
                "tsa_url", new Tsa(TestService.world(), 0).url()));
    }

    private static String signWithReferences(String request, String type) throws Exception {
        // Both reference paths must be in the signed text, and no X509Certificate element may be.
        String signed = Signing.sign(request, type);
        assertTrue(signed.contains("/pki/cert/?") && signed.contains("/pki/crl/?"), signed);
        assertFalse(signed.contains("X509Certificate>"), signed);
        return signed;
    }

    @Test
    void edocAndXchgWithReferencesFetchedThenCached() throws Exception {
        String edoc = signWithReferences(Signing.EDOC, "edoc");
        String xchg = signWithReferences(Signing.XCHG, "xchg");
        // The first verify must raise the count. The two verifies after it, including the Xchg
        // signed with the same key, must leave it unchanged.
        int before = pki.lookups;
        Map<String, Object> v = Signing.verify(edoc);
        assertEquals(true, v.get("success"), String.valueOf(v));
        assertTrue(String.valueOf(v.get("certificate")).contains("CN=LB Signer"), String.valueOf(v));
        assertTrue(v.containsKey("timestamp"), String.valueOf(v));
        int fetched = pki.lookups;
        assertTrue(fetched > before);
        assertEquals(true, Signing.verify(edoc).get("success"));
        assertEquals(true, Signing.verify(xchg).get("success"));
        assertEquals(fetched, pki.lookups, "later verifies read the cache");
    }
}

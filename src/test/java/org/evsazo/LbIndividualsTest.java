/*
 * Runs the service with sysgroup LBINDIVIDUALS and a PKCS12 library file, then drives it only over
 * HTTP through TestService. One test signs an edoc, verifies it and checks that the DPS endpoint
 * is refused. The other fetches a CRL through the service's URL fetcher from the Pki server, whose
 * URL is put into the service's config at start.
 */
package org.evsazo;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.Base64;
import java.util.Map;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import stubs.Pki;

/** sysgroup=LBINDIVIDUALS: no DPS scheduler, the signing key is the one whose alias starts with lp-. */
class LbIndividualsTest {

    static Pki pki;

    @BeforeAll
    static void start() throws Exception {
        pki = new Pki(TestService.world(), 0);
        TestService.start(Map.of("sysgroup", "LBINDIVIDUALS", "library", TestService.world().file("lp-person.p12").toString(),
                "pki_url", pki.url()));
    }

    @Test
    void signsAndVerifiesWithoutADpsScheduler() throws Exception {
        Map<String, Object> signed = TestService.post("/api/sign", Map.of("request", "<Msg Id=\"A\">x</Msg>", "type", "edoc"));
        assertEquals(true, signed.get("success"), String.valueOf(signed));
        Map<String, Object> verified = TestService.post("/api/verify", Map.of("signed", signed.get("signed")));
        assertEquals(true, verified.get("success"), String.valueOf(verified));
        assertTrue(String.valueOf(verified.get("certificate")).contains("CN=Test Person"), String.valueOf(verified));

        // Even with TestService.TOKEN the DPS endpoint answers 403 in this sysgroup.
        assertEquals(403, TestService.open("POST", "/api/dps", "{}", TestService.TOKEN).getResponseCode());
    }

    @Test
    void getUrlUsesTheServiceTransport() throws Exception {
        byte[] crl = Files.readAllBytes(TestService.world().file("ca.crl"));
        // The query string is the standard Base64 of the SHA-256 digest of the CRL file's bytes,
        // appended without URL encoding, so it may hold '+', '/' and '='.
        String url = pki.url() + "/pki/crl/?" + Base64.getEncoder().encodeToString(MessageDigest.getInstance("SHA-256").digest(crl));
        Map<String, Object> r = TestService.post("/api/geturl", Map.of("url", url));
        assertEquals(true, r.get("success"), String.valueOf(r));
        assertTrue(String.valueOf(r.get("response")).contains("<EncapsulatedCRLValue>"), String.valueOf(r));
    }
}

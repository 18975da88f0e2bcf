/*
 * Starts the service with the TEST provider and a PKI, signs and verifies both kinds, and checks
 * the certificate subject. It then verifies a document signed with the lbsigner key whose
 * certificate and CRL are given only as PKI references, and counts the look-ups.
 */
package org.evsazo.sign;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.security.KeyStore;
import java.security.MessageDigest;
import java.util.Base64;
import java.util.Map;

import org.evsazo.TestService;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

import stubs.Pki;
import stubs.StubWorld;
import stubs.StubXades;

/** TEST provider: a fresh self-signed key at each initialization, and no PKI look-up cache. */
class TestProviderTest {
    static Pki pki;

    @BeforeAll
    static void start() throws Exception {
        pki = new Pki(TestService.world(), 0);
        TestService.start(Map.of("type", "TEST", "use_dps_time", "off", "pki_url", pki.url()));
    }

    @Test
    void signsEdocAndXchg() throws Exception {
        String signed = Signing.signVerified(Signing.EDOC, "edoc");
        assertTrue(String.valueOf(Signing.verify(signed).get("certificate")).contains("CN=Test,"));
        Signing.signVerified(Signing.XCHG, "xchg");
    }

    @Test
    void pkiReferencesAreFetchedEveryTime() throws Exception {
        // After signing, two QualifyingPropertiesReference elements are appended to the first
        // Object element. Each URI is the PKI host, the cert or crl path, and the Base64 SHA-1 of
        // the encoded certificate or CRL.
        KeyStore.PrivateKeyEntry lb = TestService.world().key("lbsigner");
        Document doc = StubXades.parse("<EDoc><Msg>x</Msg></EDoc>".getBytes());
        StubXades.sign(doc, doc.getDocumentElement(), lb);
        Element object = (Element) doc.getElementsByTagNameNS("*", "Object").item(0);
        byte[][] refs = {lb.getCertificate().getEncoded(), TestService.world().crl("lbca").getEncoded()};
        String[] paths = {"/pki/cert/?", "/pki/crl/?"};
        for (int i = 0; i < 2; i++) {
            Element ref = doc.createElementNS("http://uri.etsi.org/01903/v1.3.2#", "xades:QualifyingPropertiesReference");
            ref.setAttribute("URI", StubWorld.PKI_HOST + paths[i]
                    + Base64.getEncoder().encodeToString(MessageDigest.getInstance("SHA-1").digest(refs[i])));
            object.appendChild(ref);
        }
        String signed = new String(StubXades.bytes(doc));
        int before = pki.lookups;
        assertEquals(true, Signing.verify(signed).get("success"));
        assertEquals(true, Signing.verify(signed).get("success"));
        // Two verifies with two references each make four look-ups, so nothing fetched by the
        // first verify is reused.
        assertEquals(before + 4, pki.lookups);
    }
}

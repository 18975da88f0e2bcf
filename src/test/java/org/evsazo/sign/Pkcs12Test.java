/*
 * Builds a PKCS12 file that holds the signer key plus a generated EC key and starts the service on
 * it with a PKI and a TSA. It then checks signing of both kinds, the forms of input verify
 * accepts, and the cases verify must refuse.
 */
package org.evsazo.sign;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.Map;

import org.evsazo.TestService;
import org.evsazo.xml.XmlHelper;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.w3c.dom.Document;

import stubs.Pki;
import stubs.StubWorld;
import stubs.StubXades;
import stubs.Tsa;

/**
 * PKCS12 key chosen without alias (LITAS: issued by a trust-store CA) from a file that also holds an
 * EC key, with a TSA: the signature carries the CA's CRL in KeyInfo and a SignatureTimeStamp; then
 * the verify inputs and refusals.
 */
class Pkcs12Test {

    @BeforeAll
    static void start() throws Exception {
        Path p12 = TestService.world().file("signer-ec.p12");
        // The EC key is added to a copy, so signer.p12 is left as it was; REPLACE_EXISTING lets a
        // rerun overwrite an earlier copy. keytool from the running JDK adds the key under alias
        // ec with the world's password, and waitFor blocks until it ends, before the service reads
        // the file.
        Files.copy(TestService.world().file("signer.p12"), p12, StandardCopyOption.REPLACE_EXISTING);
        new ProcessBuilder(Paths.get(System.getProperty("java.home"), "bin", "keytool").toString(), "-genkeypair", "-keyalg", "EC",
                "-alias", "ec", "-dname", "CN=EC", "-keystore", p12.toString(), "-storepass", StubWorld.PASS).inheritIO().start().waitFor();
        TestService.start(Map.of("type", "PKCS12", "library", p12.toString(), "sysgroup", "LITAS", "use_dps_time", "off",
                "pki_url", new Pki(TestService.world(), 0).url(), "tsa_url", new Tsa(TestService.world(), 0).url()));
    }

    @Test
    void edocCarriesCrlAndTimeStamp() throws Exception {
        String signed = Signing.signVerified(Signing.EDOC, "edoc");
        assertTrue(signed.contains("X509CRL>") && signed.contains("X509Certificate>"), signed);
        Map<String, Object> v = Signing.verify(signed);
        // The verify result, turned into JSON, must name the TSA and have a subject that starts
        // with CN=Test Signer.
        String json = XmlHelper.toJson(v);
        assertTrue(json.contains("CN=Test TSA") && json.contains("\"subject\":\"CN=Test Signer"), json);
    }

    @Test
    void xchgSignsIntoSgntr() throws Exception {
        Signing.signVerified(Signing.XCHG, "xchg");
    }

    @Test
    void verifyInputs() throws Exception {
        String signed = Signing.sign(Signing.EDOC, "edoc");
        Path file = TestService.world().file("signed-edoc.xml");
        Files.writeString(file, signed);
        // verify also takes a file path instead of inline XML, and the same call without Authorize
        // gets 403.
        assertEquals(true, TestService.post("/api/verify", Map.of("path", file.toString())).get("success"));
        assertEquals(403, TestService.open("POST", "/api/verify", XmlHelper.toJson(Map.of("path", file.toString())), null).getResponseCode());
        // A verification date of 2000-01-01 fails; reversed false succeeds and reversed true
        // fails.
        assertEquals(false, Signing.verify(signed, "date", "2000-01-01T00:00:00Z").get("success"));
        assertEquals(true, Signing.verify(signed, "reversed", false).get("success"));
        assertEquals(false, Signing.verify(signed, "reversed", true).get("success"));
    }

    @Test
    void refusals() throws Exception {
        // Three cases must fail: an unsigned EDoc, a signed copy whose text is changed, and a
        // document signed with the world's revoked key. The last reply must mention revoked.
        assertEquals(false, Signing.verify("<EDoc><Msg>x</Msg></EDoc>").get("success"));
        String signed = Signing.sign(Signing.EDOC, "edoc");
        assertEquals(false, Signing.verify(signed.replace(">x</Msg>", ">y</Msg>")).get("success"));

        Document doc = StubXades.parse("<EDoc><Msg>x</Msg></EDoc>".getBytes());
        StubXades.sign(doc, doc.getDocumentElement(), TestService.world().key("revoked"));
        Map<String, Object> v = Signing.verify(new String(StubXades.bytes(doc)));
        assertEquals(false, v.get("success"), String.valueOf(v));
        assertTrue(String.valueOf(v).contains("revoked"), String.valueOf(v));
    }
}

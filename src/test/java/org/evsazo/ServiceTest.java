package org.evsazo;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.time.Duration;
import java.time.Instant;
import java.util.Map;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import stubs.Pki;

/** J1 start and self-test, J6 sign, J7 verify: the service in test mode with a DEMO key, no server_timezone set. */
class ServiceTest {

    @BeforeAll
    static void start() throws Exception {
        Pki pki = new Pki(TestService.world(), 0);
        TestService.start(Map.of("type", "DEMO", "pki_url", pki.url()));
    }

    @Test
    void initializeRunsTheSigningSelfTest() throws Exception {
        assertEquals(true, TestService.post("/api/initialize", Map.of()).get("success"));
    }

    @Test
    void signedEdocVerifiesAndATamperedCopyFails() throws Exception {
        Map<String, Object> signed = TestService.post("/api/sign", Map.of("request", "<Msg Id=\"A\">x</Msg>", "type", "edoc"));
        assertEquals(true, signed.get("success"), String.valueOf(signed));
        String xml = (String) signed.get("signed");
        assertTrue(xml.startsWith("<EDoc>") || xml.contains("<EDoc"), xml);
        assertTrue(xml.contains("Signature"), xml);

        Map<String, Object> verified = TestService.post("/api/verify", Map.of("signed", xml));
        assertEquals(true, verified.get("success"), String.valueOf(verified));
        assertTrue(String.valueOf(verified.get("certificate")).contains("CN=Demo"), String.valueOf(verified));

        // With (?s) the pattern spans lines and keeps only the SigningTime text; if the element is
        // missing, replaceAll returns the whole XML and Instant.parse throws.
        String signingTime = xml.replaceAll("(?s).*<xades:SigningTime>([^<]+)</xades:SigningTime>.*", "$1");
        // The signing time must be an ISO instant less than one minute from now, in either
        // direction.
        assertTrue(Duration.between(Instant.parse(signingTime), Instant.now()).abs().toMinutes() < 1, signingTime);

        // Changing the signed content from x to y must make verification fail.
        Map<String, Object> tampered = TestService.post("/api/verify", Map.of("signed", xml.replace(">x</Msg>", ">y</Msg>")));
        assertEquals(false, tampered.get("success"), String.valueOf(tampered));
    }

    @Test
    void signIsForLocalCallersOnly() throws Exception {
        // the README signs from 127.0.0.1 without the token
        String body = "{\"request\":\"<Msg Id=\\\"A\\\">x</Msg>\",\"type\":\"edoc\"}";
        // The JSON body escapes the quotes of the Id attribute twice: once for Java, once for
        // JSON.
        assertTrue(TestService.text(TestService.open("POST", "/api/sign", body, null)).startsWith("{\"success\":true"));
        assertEquals(403, AdminTest.statusFrom("127.0.0.2", "POST", "/api/sign"));
    }
}

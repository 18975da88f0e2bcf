/*
 * Starts the service with signing off and only a PKI. It checks that initialize succeeds, that
 * sign is refused with 403 even with the token, and that a document signed with the world's signer
 * key outside the service still verifies.
 */
package org.evsazo.sign;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Map;

import org.evsazo.TestService;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.w3c.dom.Document;

import stubs.Pki;
import stubs.StubXades;

/** signing=off: initialize only fetches the CRLs, /api/sign is refused and /api/verify still works. */
class VerifyOnlyTest {

    @BeforeAll
    static void start() throws Exception {
        TestService.start(Map.of("signing", "off", "pki_url", new Pki(TestService.world(), 0).url()));
    }

    @Test
    void initializeAndVerifyWithoutSigning() throws Exception {
        assertEquals(true, TestService.post("/api/initialize", Map.of()).get("success"));
        // The raw request goes through open so the status code can be read, because post returns
        // only the parsed body.
        assertEquals(403, TestService.open("POST", "/api/sign", "{\"request\":\"<a/>\",\"type\":\"edoc\"}", TestService.TOKEN).getResponseCode());
        Document doc = StubXades.parse("<EDoc><Msg>x</Msg></EDoc>".getBytes());
        StubXades.sign(doc, doc.getDocumentElement(), TestService.world().key("signer"));
        Map<String, Object> v = Signing.verify(new String(StubXades.bytes(doc)));
        assertEquals(true, v.get("success"), String.valueOf(v));
    }
}

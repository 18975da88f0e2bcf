package org.evsazo.sign;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Map;

import org.evsazo.TestService;

/** Sign and verify calls through the service's API, shared by the signing tests. */
final class Signing {
    static final String EDOC = "<Msg Id=\"A\">x</Msg>";
    static final String XCHG = "<Xchg><PyldDesc><ApplSpcfcInf><Sgntr/></ApplSpcfcInf></PyldDesc><Pyld><Msg>x</Msg></Pyld></Xchg>";

    private Signing() {
    }

    /** POST /api/sign; fails unless it succeeds. */
    static String sign(String request, String type) throws Exception {
        Map<String, Object> r = TestService.post("/api/sign", Map.of("request", request, "type", type));
        assertEquals(true, r.get("success"), String.valueOf(r));
        return (String) r.get("signed");
    }

    static Map<String, Object> verify(String signed, Object... more) throws Exception {
        Map<String, Object> body = TestService.body(more);
        body.put("signed", signed);
        return TestService.post("/api/verify", body);
    }

    /** Signs, checks the form, verifies; returns the signed document. */
    static String signVerified(String request, String type) throws Exception {
        String signed = sign(request, type);
        assertTrue(signed.contains(type.equals("xchg") ? "<Sgntr><ds:Signature" : "<EDoc>"), signed);
        Map<String, Object> v = verify(signed);
        assertEquals(true, v.get("success"), String.valueOf(v));
        return signed;
    }

    /** Re-initializes the crypto core around signing an edoc and an xchg, as the PKCS11 tests do. */
    static void signAcrossReinitialization() throws Exception {
        assertEquals(true, TestService.post("/api/initialize", Map.of()).get("success"));
        signVerified(EDOC, "edoc");
        assertEquals(true, TestService.post("/api/initialize", Map.of()).get("success"));
        signVerified(XCHG, "xchg");
    }
}

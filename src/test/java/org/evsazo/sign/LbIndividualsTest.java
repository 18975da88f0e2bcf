package org.evsazo.sign;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Map;

import org.evsazo.TestService;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import stubs.Pki;

/** PKCS12 without alias in the LBINDIVIDUALS group: the key whose alias starts with "lp-" is chosen. */
class LbIndividualsTest {

    @BeforeAll
    static void start() throws Exception {
        TestService.start(Map.of("type", "PKCS12", "library", TestService.world().file("lp-person.p12").toString(),
                "sysgroup", "LBINDIVIDUALS", "pki_url", new Pki(TestService.world(), 0).url()));
    }

    @Test
    void signsWithTheLpKey() throws Exception {
        String signed = Signing.signVerified(Signing.EDOC, "edoc");
        assertTrue(String.valueOf(Signing.verify(signed).get("certificate")).contains("CN=Test Person"));
        Signing.signVerified(Signing.XCHG, "xchg");
    }
}

package org.evsazo.sign;

import java.util.Map;

import org.evsazo.TestService;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import stubs.Pki;
import stubs.SoftHsm;

/** PKCS11 (SoftHSM2) key found by CKA_ID for the certificate file given as signing_cert, on the second slot: the first holds no key. */
class Pkcs11CertTest {

    @BeforeAll
    static void start() throws Exception {
        TestService.start(Map.of("type", "PKCS11", "library", SoftHsm.MODULE, "signing_cert", TestService.world().file("signer.cer").toString(),
                "use_dps_time", "off", "pki_url", new Pki(TestService.world(), 0).url()));
    }

    @Test
    void signsEdocAndXchgAcrossReinitialization() throws Exception {
        Signing.signAcrossReinitialization();
    }
}

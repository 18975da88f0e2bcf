/*
 * Starts an Identity server with user1 and pass1, then a TakoExchange and a TakoDps that both use
 * it, and finally the service as TAKO with the chosen signer's p12 file and those credentials. The
 * three servers stay in static fields so that tests can inspect them.
 */
package org.evsazo;

import java.util.HashMap;
import java.util.Map;

import stubs.Identity;
import stubs.Pki;
import stubs.StubWorld;
import stubs.TakoDps;
import stubs.TakoExchange;

/** Starts the TAKO stand-ins (PKI, identity server, REST DPS, exchange endpoints) and the service as TAKO. */
final class Tako {
    static Identity identity;
    static TakoDps dps;
    static TakoExchange exchange;

    private Tako() {
    }

    static void start(String signer) throws Exception {
        StubWorld w = TestService.world();
        identity = new Identity(w, 0, "user1", "pass1");
        exchange = new TakoExchange(w, identity, 0);
        // System.nanoTime gives each start its own directory.
        dps = new TakoDps(w, identity, exchange, w.file("tako-" + System.nanoTime()), 0);
        Map<String, String> conf = new HashMap<>(Map.of("library", w.file(signer + ".p12").toString(), "sysgroup", "TAKO",
                "schedule", "on", "pki_url", new Pki(w, 0).url(), "dps_url", dps.url(), "dps_config_url", dps.url()));
        // identity_user and identity_pass match the account the Identity server was created with.
        conf.putAll(Map.of("identity_url", identity.url(), "identity_user", "user1", "identity_pass", "pass1"));
        TestService.start(conf);
    }

    @SuppressWarnings("unchecked")
    static Map<String, Object> error(Map<String, Object> reply) {
        // Returns null when the reply has no error and throws ClassCastException when the error is
        // not a map.
        return (Map<String, Object>) reply.get("error");
    }
}

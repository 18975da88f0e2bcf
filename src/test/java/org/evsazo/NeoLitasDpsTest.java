/*
 * Runs the service with sysgroup NEOLITAS against a LitasDps server started the same way as for
 * LITAS, with the DPS folder expected to be ndps. It checks that session, events, configuration,
 * sending, receiving and signed raw requests work in this group. It also checks that a raw request
 * to the fusion.dll path is answered with "not found".
 */
package org.evsazo;

import static org.evsazo.LitasRun.error;
import static org.evsazo.LitasRun.modes;
import static org.evsazo.LitasRun.post;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import stubs.LitasDps;

/** sysgroup=NEOLITAS: the LITAS jobs through the ndps folder and the nfusion endpoint. */
class NeoLitasDpsTest {
    static LitasDps dps;

    @BeforeAll
    static void start() throws Exception {
        dps = LitasRun.start("NEOLITAS");
    }

    @Test
    void sessionAndConfigurationUseTheNdpsFolder() throws Exception {
        assertEquals("ndps", dps.folder);
        assertEquals(true, TestService.get("/api/mainpage").get("success"));
        assertEquals("Test Signer", TestService.get("/api/register").get("participant"));
        assertEquals(true, post("/api/event", "type", "INFO", "message", "neo").get("success"));
        assertTrue(dps.events.contains("INFO:neo"));
        modes(dps, "FILE", "FILE");
        assertEquals(dps.dir("out").toString(), ((java.util.Map<?, ?>) TestService.get("/api/send_config").get("config")).get("OutPath"));
        assertEquals(true, TestService.get("/api/logout").get("success"));
    }

    @Test
    void sendAndReceiveGoThroughNfusion() throws Exception {
        modes(dps, "FILE", "FILE");
        LitasRun.out(dps, "N1", "LTBANK01", "LTBANK02");
        // FILE mode sends N1.xml from OutPath; the file moves to sent, and the DPS records its
        // CONTRL answer for N1.
        assertEquals(true, post("/api/send", "token", "n", "name", "N1.xml").get("success"));
        assertTrue(Files.exists(LitasRun.file(dps, "sent", "N1.xml")));
        assertTrue(dps.answered.contains("CONTRL N1"));
        String id = dps.offer("PAY", "CLR", null);
        // A looped receive takes the one offered message, acknowledges it with CONTRL and stores
        // it as 1-PAY-LTBANK02-id.xml in the in directory.
        assertEquals(true, post("/api/receive", "token", "n", "loop", true).get("success"));
        assertTrue(dps.acks.contains("CONTRL " + id), String.valueOf(dps.acks));
        assertTrue(Files.exists(LitasRun.file(dps, "in", "1-PAY-LTBANK02-" + id + ".xml")));
        String register = "<Register Id=\"Edoc\">2026-01-01T10:00:00</Register>";
        // The signed register request to nfusion.dll is answered for participant LTBANK01, while
        // an unsigned one to fusion.dll gets an error containing "not found".
        assertTrue(String.valueOf(post("/api/dps", "endpoint", "/_bin/nfusion.dll/s", "request", register, "restype", "text", "sign", true)
                .get("response")).contains("Participant=\"LTBANK01\""));
        assertTrue(error(post("/api/dps", "endpoint", "/_bin/fusion.dll/s", "request", register, "restype", "text")).contains("not found"));
    }
}

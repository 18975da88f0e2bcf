/*
 * Drives the running service's TAKO endpoints over HTTP and checks what they leave in the shared
 * Tako fixtures: the DPS's list of sent documents, its inbox and folders, the exchange's outgoing
 * queue and kept saves, and the identity server's counters. The service is started once for the
 * class with uidsigner. Before each test the DPS is put back in REST mode and both configs are
 * reloaded, so a test that switches to FILE or WWW does not carry its mode into the next one. All
 * tests share one service and its state, so several clear the queues they fill.
 */
package org.evsazo;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.time.LocalDateTime;
import java.util.Base64;
import java.util.List;
import java.util.Map;

import org.evsazo.crypto.SignCryptoCore;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.w3c.dom.Document;

import stubs.TakoDps;

/** J9 time, J10 configuration, J11 send, J12 receive, J13 raw DPS request, J14 save: TAKO over REST and FILE. */
class TakoDpsTest {

    @BeforeAll
    static void start() throws Exception {
        Tako.start("uidsigner");
    }

    @BeforeEach
    void configure() throws Exception {
        // Resetting to REST undoes the tests that switch modes; each test that sets sendType
        // follows it with the same send_config request, and both config requests must succeed
        // before any test body runs.
        Tako.dps.sendType = "REST";
        assertEquals(true, TestService.get("/api/send_config").get("success"));
        assertEquals(true, TestService.get("/api/receive_config").get("success"));
    }

    /**
     * Builds a pacs.008 exchange from BANKAAAA to BANKBBBB for the given system, with a null sixth
     * argument and a Note body holding the id. The id is what later shows up as PyldIdr in the
     * sent document, e.g. xchg("R1", "X") is read back as R1.
     */
    static String xchg(String id, String system) {
        return TakoDps.xchg(id, "BANKAAAA", "BANKBBBB", system, "pacs.008", null, "<Note>" + id + "</Note>");
    }

    /**
     * Fails with the whole reply as message unless success is true, then views the array under key
     * as a List. The cast needs the parser to return arrays as Object[]; a missing key or a null
     * element makes List.of throw instead of giving an empty list.
     */
    static List<?> list(Map<String, Object> reply, String key) {
        assertEquals(true, reply.get("success"), String.valueOf(reply));
        return List.of((Object[]) reply.get(key));
    }

    /**
     * Counts from the newest document the DPS recorded: fromEnd 0 is the last one sent, 1 the one
     * before; with three sent, fromEnd 1 reads index 1. Throws if fewer than fromEnd + 1 were sent
     * or if the tag is absent, because item(0) is then null.
     */
    static String sentText(int fromEnd, String tag) {
        Document d = Tako.dps.sent.get(Tako.dps.sent.size() - 1 - fromEnd);
        return d.getElementsByTagName(tag).item(0).getTextContent();
    }

    @Test
    void timeComesFromTheDps() throws Exception {
        Map<String, Object> r = TestService.get("/api/time");
        LocalDateTime t = LocalDateTime.parse((String) r.get("time"));
        // The reported time must be within a minute of the clock in the service's zone, either
        // earlier or later, because abs() drops the sign.
        assertTrue(Duration.between(t, LocalDateTime.now(SignCryptoCore.SERVER_ZONE)).abs().toSeconds() < 60, String.valueOf(r));
    }

    @Test
    void configsComeFromTheDpsAlsoAfterAStaleToken() throws Exception {
        // The refresh count is read before the access tokens are expired, so the test can show
        // that exactly one refresh happened on the next DPS call.
        int refreshes = Tako.identity.refreshes.get();
        Tako.identity.expireAccessTokens();
        Map<?, ?> config = (Map<?, ?>) TestService.get("/api/send_config").get("config");
        // OutPath must be the DPS's out folder, so the config did come back after the stale token
        // was refreshed.
        assertEquals(Tako.dps.folder("out"), config.get("OutPath"));
        assertEquals(refreshes + 1, Tako.identity.refreshes.get());
        Map<String, Object> r = TestService.get("/api/receive_config");
        assertEquals(2, list(r, "systems").size());
        // Switching to WWW and reloading the send config is not checked here; the send after it
        // must fail with the unsupported-mode message.
        Tako.dps.sendType = "WWW";
        TestService.get("/api/send_config");
        r = TestService.post("/api/send", TestService.body("token", "t-www", "name", null));
        assertTrue(String.valueOf(Tako.error(r).get("message")).contains("WWW mode is not supported in TAKO"), String.valueOf(r));
    }

    @Test
    void aTokenRefusedAfterRefreshIsReportedAfterOneRetry() throws Exception {
        int refreshes = Tako.identity.refreshes.get();
        // A zero access lifetime makes every token stale as soon as it is issued, so each request
        // refreshes and is still refused. The finally block restores 600000 ms (ten minutes) for
        // the later tests that share the identity server.
        Tako.identity.accessTtlMs = 0;
        try {
            Map<String, Object> r = TestService.get("/api/send_config");
            assertTrue(String.valueOf(Tako.error(r).get("message")).contains("Invalid configuration received"), String.valueOf(r));
            r = TestService.post("/api/send", TestService.body("token", "t-401", "name", null));
            assertTrue(String.valueOf(Tako.error(r).get("message")).contains("status code: 401"), String.valueOf(r));
            // One refresh for each of the two requests, so a refused retry is not retried again.
            assertEquals(refreshes + 2, Tako.identity.refreshes.get());
        } finally {
            Tako.identity.accessTtlMs = 600_000;
        }
    }

    @Test
    void restSendSignsSavesAndForwardsTheResult() throws Exception {
        // Both queued exchanges go out in one nameless send, in queue order: the newest sent
        // document is R2 and the one before it is R1.
        Tako.exchange.outgoing.add(xchg("R1", "X"));
        Tako.exchange.outgoing.add(xchg("R2", "X"));
        assertEquals(true, TestService.post("/api/send", TestService.body("token", "t-rest", "name", null)).get("success"));
        assertEquals("R2", sentText(0, "PyldIdr"));
        assertEquals("R1", sentText(1, "PyldIdr"));
        List<?> sent = list(TestService.post("/api/sent", TestService.body("token", "t-rest")), "sent");
        assertEquals(2, sent.size());
        for (Object s : sent) {
            // For each sent entry, its correlationId must be kept by the exchange under both
            // SaveOutSigned and SendResult.
            String cid = (String) ((Map<?, ?>) s).get("correlationId");
            assertTrue(Tako.exchange.kept("SaveOutSigned").containsKey(cid), cid);
            assertTrue(Tako.exchange.kept("SendResult").containsKey(cid), cid);
        }
        Tako.exchange.outgoing.add(xchg("R3", "X"));
        Tako.exchange.outgoing.add(xchg("R4", "X"));
        // Given a name, the send takes only one exchange: R3 goes and one stays queued. Clearing
        // it keeps it from being sent in a later test.
        TestService.post("/api/send", TestService.body("token", "t-rest", "name", "one"));
        assertEquals("R3", sentText(0, "PyldIdr"));
        assertEquals(1, Tako.exchange.outgoing.size());
        Tako.exchange.outgoing.clear();
    }

    @Test
    void fileSendReservesDispatchesAndSavesTheResult() throws Exception {
        Tako.dps.sendType = "FILE";
        TestService.get("/api/send_config");
        // In FILE mode the exchanges come from the DPS folder, so the three files written to out
        // appear in the queue.
        Path out = Tako.dps.dir.resolve("out");
        for (String id : new String[] {"F1", "F2", "F3"}) Files.writeString(out.resolve(id + ".xml"), xchg(id, "X"));
        assertEquals(3, list(TestService.get("/api/queue"), "files").size());
        // Reserving F1.xml by name records the token as who. Dispatch then leaves the result under
        // sendResult, named by the correlationId, a file under sent and a signed copy under
        // outSigned.
        assertEquals("F1.xml", TestService.post("/api/reserve", TestService.body("token", "t-file", "name", "F1.xml")).get("reserved"));
        assertEquals("t-file", ((Map<?, ?>) list(TestService.get("/api/reserved"), "reserved").get(0)).get("who"));
        Map<?, ?> sent = (Map<?, ?>) list(TestService.post("/api/dispatch", TestService.body("token", "t-file")), "dispatched").get(0);
        Path result = Tako.dps.dir.resolve("sendResult").resolve((String) sent.get("correlationId"));
        assertTrue(Files.readString(result).contains("<PyldIdr>F1</PyldIdr>"));
        assertTrue(Files.exists(Tako.dps.dir.resolve("sent/F1.xml")));
        assertTrue(Files.readString(Tako.dps.dir.resolve("outSigned/F1.xml")).contains("SignatureValue"));
        // A named send picks F3 out of turn, and a nameless one then takes the only file left, F2;
        // with F1 dispatched earlier, the token has three sent entries.
        assertEquals(true, TestService.post("/api/send", TestService.body("token", "t-file", "name", "F3.xml")).get("success"));
        assertEquals("F3", sentText(0, "PyldIdr"));
        assertEquals(true, TestService.post("/api/send", TestService.body("token", "t-file", "name", null)).get("success"));
        assertEquals("F2", sentText(0, "PyldIdr"));
        assertEquals(3, list(TestService.post("/api/sent", TestService.body("token", "t-file")), "sent").size());
        // Every file has been sent, so a nameless reserve must give this exact message.
        Map<String, Object> r = TestService.post("/api/reserve", TestService.body("token", "t-file", "name", null));
        assertEquals("There are no files to reserve from", Tako.error(r).get("message"));
    }

    @Test
    void restReceiveSavesOverRestAndSendsTheSignedReceipt() throws Exception {
        // Both messages for the REST system are taken in one looping call and saved as
        // SaveInSigned. Each gets a signed admi.007_LB receipt whose Ref is the message id, with
        // M2's sent last.
        Tako.dps.queue(xchg("M1", TakoDps.SYS_REST));
        Tako.dps.queue(xchg("M2", TakoDps.SYS_REST));
        assertEquals(true, TestService.post("/api/receive", TestService.body("token", "t-in", "loop", true)).get("success"));
        assertEquals(2, Tako.exchange.kept("SaveInSigned").size());
        assertEquals("admi.007_LB", sentText(0, "DocTp"));
        assertEquals("M2", sentText(0, "Ref"));
        assertEquals("M1", sentText(1, "Ref"));
        List<?> received = list(TestService.post("/api/received", TestService.body("token", "t-in")), "received");
        // The received filename is made of id, sender, receiver and NORM, e.g.
        // M1-BANKAAAA-BANKBBBB-NORM.xml for the first message.
        assertEquals("M1-BANKAAAA-BANKBBBB-NORM.xml", ((Map<?, ?>) received.get(0)).get("filename"));
        Tako.dps.queue(xchg("M3", TakoDps.SYS_REST));
        Tako.dps.queue(xchg("M4", TakoDps.SYS_REST));
        // Without loop only one of the two queued messages is taken and one stays in the inbox.
        // Clearing it keeps later tests from receiving it.
        TestService.post("/api/receive", TestService.body("token", "t-in", "loop", false));
        assertEquals(1, Tako.dps.inbox.size());
        Tako.dps.inbox.clear();
        // A body without loop is refused as incomplete.
        Map<String, Object> r = TestService.post("/api/receive", TestService.body("token", "t-in"));
        assertEquals("Insufficient request arguments", Tako.error(r).get("message"));
    }

    @Test
    void fileReceiveWritesTheFileAndAnswersFromTheTemplate() throws Exception {
        // Each FILE-system message is received on its own. Its file is written under inSigned, and
        // the reply carries the message id as Ref, LT-UID-SIGNER as SysUsr and BANKBBBB as BICFI.
        for (String id : new String[] {"N1", "N2"}) {
            Tako.dps.queue(xchg(id, TakoDps.SYS_FILE));
            assertEquals(true, TestService.post("/api/receive", TestService.body("token", "t-fin", "loop", false)).get("success"));
            assertTrue(Files.exists(Tako.dps.dir.resolve("inSigned/" + id + "-BANKAAAA-BANKBBBB-NORM.xml")));
            assertEquals(id, sentText(0, "Ref"));
            assertEquals("LT-UID-SIGNER", sentText(0, "SysUsr"));
            assertEquals("BANKBBBB", sentText(0, "BICFI"));
        }
        // An incoming admi.007_LB receipt that refers to N2 is received but gets no reply, so the
        // sent count is unchanged and the token still has two received entries.
        int replies = Tako.dps.sent.size();
        Tako.dps.queue(TakoDps.xchg("N3", "BANKAAAA", "BANKBBBB", TakoDps.SYS_FILE, "admi.007_LB", "N2", TakoDps.receipt("N2", "CTRL")));
        TestService.post("/api/receive", TestService.body("token", "t-fin", "loop", false));
        assertEquals(replies, Tako.dps.sent.size());
        assertEquals(2, list(TestService.post("/api/received", TestService.body("token", "t-fin")), "received").size());
    }

    @Test
    void dpsRequestFetchesAndSendsSigned() throws Exception {
        // A raw GET on Time, returned as text, starts with a quote and the current year.
        Map<String, Object> r = TestService.post("/api/dps", TestService.body("endpoint", "Time", "request", "GET", "restype", "text"));
        assertTrue(((String) r.get("response")).startsWith("\"" + LocalDateTime.now().getYear()), String.valueOf(r));
        // With sign and a correlationId, the raw send goes out with D1 as PyldIdr, the DPS answers
        // status Success, and the exchange keeps the signed copy under SaveOutSigned as C-13.
        r = TestService.post("/api/dps", TestService.body("endpoint", "/Message/Send", "request", xchg("D1", "X"), "restype", "json",
                "sign", true, "correlationId", "C-13"));
        assertEquals("Success", ((Map<?, ?>) r.get("response")).get("status"), String.valueOf(r));
        assertEquals("D1", sentText(0, "PyldIdr"));
        assertTrue(Tako.exchange.kept("SaveOutSigned").containsKey("C-13"));
        // The same send without restype is refused as incomplete.
        r = TestService.post("/api/dps", TestService.body("endpoint", "/Message/Send", "request", xchg("D2", "X")));
        assertEquals("Insufficient request arguments", Tako.error(r).get("message"));
    }

    @Test
    void saveRestPostsToTheNamedUrl() throws Exception {
        // The save body carries the XML as UTF-8 bytes in Base64. A REST save posts it to the
        // exchange's SaveIn url, which keeps it under C-14; leaving out the correlationId is
        // refused with a message that names the url.
        String b64 = Base64.getEncoder().encodeToString(xchg("S1", "X").getBytes(StandardCharsets.UTF_8));
        String url = Tako.exchange.url() + "/SaveIn";
        Map<String, Object> r = TestService.post("/api/save", TestService.body("type", "REST", "name", url, "xmlb64", b64, "correlationId", "C-14"));
        assertTrue(((String) r.get("response")).contains("Success"), String.valueOf(r));
        assertTrue(Tako.exchange.kept("SaveIn").containsKey("C-14"));
        r = TestService.post("/api/save", TestService.body("type", "REST", "name", url, "xmlb64", b64));
        assertEquals("No correlationId for " + url, Tako.error(r).get("message"));
    }
}

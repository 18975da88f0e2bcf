/*
 * Runs the service once with sysgroup LITAS against a LitasDps server shared by every test, and
 * drives the DPS jobs over HTTP. The jobs covered are the session, time and events, send and
 * receive configuration, reserving and dispatching files, and sending in FILE, WWW and REST modes.
 * It also covers receiving into files or the exchange, raw DPS requests and saves. Tests switch
 * send and receive modes with LitasRun.modes before they start, and most use their own token, so
 * files reserved, sent or received under one token do not show up in another test's lists.
 * Outcomes are checked both in the service's answers and in the LitasDps directories, queues and
 * recorded acks.
 */
package org.evsazo;

import static org.evsazo.LitasRun.error;
import static org.evsazo.LitasRun.list;
import static org.evsazo.LitasRun.modes;
import static org.evsazo.LitasRun.out;
import static org.evsazo.LitasRun.post;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.IOException;
import java.nio.channels.FileChannel;
import java.nio.channels.OverlappingFileLockException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.time.Duration;
import java.time.LocalDateTime;
import java.util.Base64;
import java.util.List;
import java.util.Map;

import org.evsazo.crypto.SignCryptoCore;
import org.evsazo.server.FileRepository;
import org.evsazo.server.ReservedFile;
import org.evsazo.xml.XmlHelper;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import stubs.LitasDps;

/** J9-J14 for sysgroup=LITAS, through the service's API against the LitasDps stand-in. */
class LitasDpsTest {
    /**
     * Shared by all tests; its directories, outbox, inbox and recorded lists keep whatever earlier
     * tests left in them.
     */
    static LitasDps dps;

    @BeforeAll
    static void start() throws Exception {
        dps = LitasRun.start("LITAS");
    }

    @Test
    void sessionTimeRegisterEventAndLogout() throws Exception {
        for (int call = 0; call < 2; call++) { // a sync, then the local clock: both in the DPS zone
            Map<String, Object> time = TestService.get("/api/time");
            LocalDateTime t = LocalDateTime.parse((String) time.get("time"));
            // The reading is a LocalDateTime without a zone, so it is compared with now taken in
            // SignCryptoCore.SERVER_ZONE; abs() allows the service's clock to be ahead or behind
            // by under 5 seconds.
            assertTrue(Duration.between(t, LocalDateTime.now(SignCryptoCore.SERVER_ZONE)).abs().getSeconds() < 5, String.valueOf(time));
        }
        assertEquals(true, TestService.get("/api/mainpage").get("success"));
        // Loading the main page opens a session on the DPS side, and the service then holds its
        // ASP.NET_SessionId cookie.
        assertTrue(dps.hasSession());
        assertTrue(String.valueOf(TestService.text(TestService.open("GET", "/api/cookies", null, TestService.TOKEN))).contains("ASP.NET_SessionId"));
        assertEquals("Test Signer", TestService.get("/api/register").get("participant"));
        assertEquals(true, post("/api/event", "type", "INFO", "message", "hello").get("success"));
        assertTrue(dps.events.contains("INFO:hello"), String.valueOf(dps.events));
        // An event with an empty type is refused by the DPS with 400, and the service passes that
        // message on in its error.
        assertTrue(error(post("/api/event", "type", "", "message", "x")).contains("400: Event without a Type"));
        assertEquals(true, TestService.get("/api/logout").get("success"));
        assertFalse(dps.hasSession());
        // After logout the session is gone on both sides and the service's cookie list is empty.
        assertEquals(0, ((Object[]) TestService.get("/api/cookies").get("cookies")).length);
    }

    @Test
    void sendAndReceiveConfiguration() throws Exception {
        // Set directly rather than through modes, since only the send configuration is read here.
        dps.sendType = "FILE";
        Map<?, ?> send = (Map<?, ?>) TestService.get("/api/send_config").get("config");
        assertEquals(dps.dir("out").toString(), send.get("OutPath"));
        Object[] systems = (Object[]) TestService.get("/api/receive_config").get("systems");
        assertEquals("CLR", ((Map<?, ?>) systems[0]).get("System"));
        // The configuration endpoints check the token; a wrong one gets 403.
        assertEquals(403, TestService.open("GET", "/api/send_config", null, "wrong").getResponseCode());
    }

    @Test
    void reserveByNameAndNextThenDispatchBoth() throws Exception {
        // FILE sending reads OutPath, where the files R1 and R2 are then written.
        modes(dps, "FILE", "WWW");
        out(dps, "R1", "LTBANK01", "LTBANK02");
        out(dps, "R2", "LTBANK01", "LTBANK02");
        assertTrue(String.valueOf(XmlHelper.toJson(TestService.get("/api/queue"))).contains("R2.xml"));
        // Reserving by name takes R2, a reserve without a name then takes the free R1, and a name
        // not in the queue fails.
        assertEquals("R2.xml", post("/api/reserve", "token", "r", "name", "R2.xml").get("reserved"));
        assertEquals("R1.xml", post("/api/reserve", "token", "r").get("reserved"));
        assertEquals("Unable to reserve requested file", error(post("/api/reserve", "token", "r", "name", "R9.xml")));
        assertEquals(2, ((Object[]) TestService.get("/api/reserved").get("reserved")).length);

        String body = TestService.text(TestService.open("POST", "/api/dispatch", "{\"token\":\"r\"}", TestService.TOKEN));
        // The first and last index of "success" match only when the key occurs once, so the body
        // holds one success field even though two files were dispatched.
        assertEquals(body.indexOf("\"success\""), body.lastIndexOf("\"success\""), body);
        Map<?, ?> dispatched = (Map<?, ?>) XmlHelper.parseJson(body);
        assertEquals(2, ((Object[]) dispatched.get("dispatched")).length, body);
        // Each dispatched file is moved to the sent directory, and its signed copy is written to
        // outsigned.
        assertTrue(Files.exists(LitasRun.file(dps, "sent", "R1.xml")) && Files.exists(LitasRun.file(dps, "sent", "R2.xml")));
        assertTrue(Files.readString(LitasRun.file(dps, "outsigned", "R2.xml")).contains("SignatureValue"));
        // tryLock throws OverlappingFileLockException while this JVM still holds a lock on the
        // file and returns null if another process holds one, so a non-null lock shows that the
        // reservation's lock is gone.
        try (FileChannel moved = FileChannel.open(LitasRun.file(dps, "sent", "R1.xml"), StandardOpenOption.WRITE)) {
            assertNotNull(moved.tryLock(), "the reservation's lock was released after the move");
        }
        // The sent list is kept per token, here 2 for "r"; the reservation list is then empty, and
        // a second dispatch finds nothing.
        assertEquals(2, ((Object[]) post("/api/sent", "token", "r").get("sent")).length);
        assertEquals(0, ((Object[]) TestService.get("/api/reserved").get("reserved")).length);
        assertEquals("Unable to find any files for dispatch by provided token", error(post("/api/dispatch", "token", "r")));
    }

    @Test
    void aLockThatFailsClosesTheFileItOpened() throws Exception {
        Path f = TestService.world().file("locked-twice.xml");
        // FileRepository is called directly in this JVM, so a second reserveFile on the same path
        // fails with OverlappingFileLockException.
        ReservedFile held = FileRepository.reserveFile(f.toString());
        assertThrows(OverlappingFileLockException.class, () -> FileRepository.reserveFile(f.toString()));
        held.release();
        // Counts entries in /proc/self/fd, which exists on Linux, that still point at the file;
        // after release, 0 shows that the failed second attempt also closed the channel it opened.
        int open = 0;
        for (File fd : new File("/proc/self/fd").listFiles()) {
            try {
                if (Files.isSameFile(fd.toPath(), f)) open++;
            } catch (IOException closed) {
                // closed since it was listed
            }
        }
        assertEquals(0, open);
    }

    @Test
    void fileSendByNameAndInLoopStopsAfterTenFiles() throws Exception {
        modes(dps, "FILE", "WWW");
        // Twelve files, L10 to L21.
        for (int i = 10; i < 22; i++) out(dps, "L" + i, "LTBANK01", "LTBANK02");
        // Sending by name takes only L15, and the unknown name L99 cannot be reserved.
        Map<String, Object> one = post("/api/send", "token", "s", "name", "L15.xml");
        assertEquals(true, one.get("success"), String.valueOf(one));
        assertTrue(Files.exists(LitasRun.file(dps, "sent", "L15.xml")));
        assertTrue(error(post("/api/send", "token", "s", "name", "L99.xml")).contains("Unable to reserve file for sending: L99.xml"));
        // A send without a name loops: with 11 files left it sends 10, answers limit true and
        // leaves only L21.xml.
        assertEquals(true, post("/api/send", "token", "s", "name", null).get("limit"));
        assertArrayEquals(new String[] {"L21.xml"}, LitasRun.names(dps, "out"));
        // The next loop sends that last file and reports no limit, so token "s" ends with 12 sent:
        // 1 by name, then 10, then 1.
        Map<String, Object> rest = post("/api/send", "token", "s", "name", null);
        assertNull(rest.get("limit"), String.valueOf(rest));
        assertEquals(0, LitasRun.names(dps, "out").length);
        assertEquals(12, ((Object[]) post("/api/sent", "token", "s").get("sent")).length);
    }

    @Test
    void refusedFilesEndInErrorsWithTheReplySaved() throws Exception {
        modes(dps, "FILE", "WWW");
        // E1 goes to an unknown receiver and E2 comes from LTBANK02; both are refused and end up
        // in the errors directory.
        out(dps, "E1", "LTBANK01", "LTNOBODY");
        out(dps, "E2", "LTBANK02", "LTBANK01");
        assertEquals(true, post("/api/send", "token", "e", "name", null).get("success"));
        assertEquals("[E1.xml, E2.xml]", list(dps, "errors"));
        String sent = XmlHelper.toJson(post("/api/sent", "token", "e"));
        // The SYNRES answer names the unknown receiver and the AUTHRES answer carries 403; the
        // replies are kept in results under names starting with 1-SYNRES-DPS- and 1-AUTHRES-DPS-.
        assertTrue(sent.contains("SYNRES") && sent.contains("Unknown receiver LTNOBODY"), sent);
        assertTrue(sent.contains("AUTHRES") && sent.contains("403"), sent);
        String results = list(dps, "results");
        assertTrue(results.contains("1-SYNRES-DPS-") && results.contains("1-AUTHRES-DPS-"), results);
    }

    @Test
    void wwwSendTakesMessagesFromTheExchange() throws Exception {
        modes(dps, "WWW", "WWW");
        // The twelve adds happen while holding the outbox's monitor, so any code synchronizing on
        // the same list sees it either empty or full.
        synchronized (dps.outbox) {
            for (int i = 10; i < 22; i++) dps.outbox.add(LitasRun.msg("W" + i, "LTBANK01", "LTBANK02"));
        }
        // The exchange's result list grows across tests, so its size is taken before sending, and
        // the new entry is then read at that index.
        int results = dps.exchange.get("result").size();
        // With name "one" a single message is sent, and the result it adds holds W10, the first
        // one queued.
        assertEquals(true, post("/api/send", "token", "w", "name", "one").get("success"));
        assertEquals(results + 1, dps.exchange.get("result").size());
        assertTrue(dps.exchange.get("result").get(results).contains("W10"));
        assertTrue(last(dps.exchange.get("outsigned")).contains("SignatureValue"));
        // A loop then sends 10 and reports limit true, and the next loop sends the last, W21,
        // without a limit, leaving the outbox empty.
        assertEquals(true, post("/api/send", "token", "w", "name", null).get("limit"));
        assertNull(post("/api/send", "token", "w", "name", null).get("limit"));
        assertTrue(dps.outbox.isEmpty());
        assertEquals(12, ((Object[]) post("/api/sent", "token", "w").get("sent")).length);
        assertTrue(dps.answered.contains("CONTRL W21"));
    }

    @Test
    void restSendGivesTheCodesError() throws Exception {
        modes(dps, "REST", "WWW");
        // With sysgroup LITAS the REST send mode is refused with its own message.
        assertTrue(error(post("/api/send", "token", "x", "name", null)).contains("REST mode is not supported in LITAS"));
    }

    @Test
    void wwwReceiveHandsSignedAndVerifiedCopiesToTheExchange() throws Exception {
        modes(dps, "FILE", "WWW");
        // Each offer returns the id of the message it queues.
        String a = dps.offer("PAY", "CLR", null);
        String b = dps.offer("PAY", "CLR", null);
        // With loop false one message is received: a is acknowledged with CONTRL, and b stays in
        // the inbox.
        assertEquals(true, post("/api/receive", "token", "rw", "loop", false).get("success"));
        assertTrue(dps.acks.contains("CONTRL " + a), String.valueOf(dps.acks));
        assertTrue(dps.inbox.containsKey(b));
        Map<String, Object> loop = post("/api/receive", "token", "rw", "loop", true);
        assertEquals(true, loop.get("success"), String.valueOf(loop));
        assertNull(loop.get("limit"));
        assertTrue(dps.acks.contains("CONTRL " + b));
        assertTrue(last(dps.exchange.get("insigned")).contains("SignatureValue"));
        // The exchange's insigned copy keeps the signature, while the in copy, here for b, has it
        // removed.
        String in = last(dps.exchange.get("in"));
        assertTrue(in.contains("<MsgId>" + b + "</MsgId>") && !in.contains("SignatureValue"), in);
        String received = XmlHelper.toJson(post("/api/received", "token", "rw"));
        // Received names have the form 1-PAY-LTBANK02-id.xml, as a's entry shows.
        assertTrue(received.contains("1-PAY-LTBANK02-" + a + ".xml") && received.contains(b), received);
        // loop is required, so a receive without it fails for lack of arguments.
        assertEquals("Insufficient request arguments", error(post("/api/receive", "token", "rw")));
    }

    @Test
    void fileReceiveInLoopStopsAfterTenMessages() throws Exception {
        modes(dps, "FILE", "FILE");
        // Eleven messages are offered: a loop receives 10 and reports limit true, leaving 1 in the
        // inbox, and the next loop takes that one without a limit.
        for (int i = 0; i < 11; i++) dps.offer("PAY", "CLR", null);
        assertEquals(true, post("/api/receive", "token", "rf", "loop", true).get("limit"));
        assertEquals(1, dps.inbox.size());
        assertNull(post("/api/receive", "token", "rf", "loop", true).get("limit"));
        assertEquals(11, LitasRun.names(dps, "in").length);
        // names is sorted, so this is the first file by name; its insigned copy keeps the
        // signature and its in copy does not.
        String name = LitasRun.names(dps, "in")[0];
        assertTrue(Files.readString(LitasRun.file(dps, "insigned", name)).contains("SignatureValue"));
        assertFalse(Files.readString(LitasRun.file(dps, "in", name)).contains("SignatureValue"));
    }

    @Test
    void aMessageSignedWithARevokedKeyIsAnsweredAuthres() throws Exception {
        modes(dps, "FILE", "FILE");
        // The message is signed with the world's revoked key, so the service answers AUTHRES
        // instead of CONTRL.
        String id = dps.offer("PAY", "CLR", TestService.world().key("revoked"));
        assertEquals(true, post("/api/receive", "token", "ra", "loop", false).get("success"));
        assertTrue(dps.acks.contains("AUTHRES " + id), String.valueOf(dps.acks));
        String name = "1-PAY-LTBANK02-" + id + ".xml";
        // The signed copy is kept in insigned, but no unsigned copy goes to in, and nothing counts
        // as received for token "ra".
        assertTrue(Files.exists(LitasRun.file(dps, "insigned", name)));
        assertFalse(Files.exists(LitasRun.file(dps, "in", name)));
        assertEquals(0, ((Object[]) post("/api/received", "token", "ra").get("received")).length);
    }

    @Test
    void rawDpsRequestsAndGetUrl() throws Exception {
        modes(dps, "WWW", "WWW");
        String time = (String) post("/api/dps", "endpoint", "_bin/time.dll", "request", "GET", "restype", "text").get("response");
        // Four digits followed by five comma-separated numbers.
        assertTrue(time.matches("\\d{4}(,\\d+){5}"), time);
        // With restype binary the body comes back Base64 encoded in response_b64 instead of
        // response.
        String page = (String) post("/api/dps", "endpoint", "dps/default.aspx", "request", "GET", "restype", "binary").get("response_b64");
        assertTrue(new String(Base64.getDecoder().decode(page), StandardCharsets.UTF_8).contains("Session"));
        String register = "<Register Id=\"Edoc\">2026-01-01T10:00:00</Register>";
        // Sent unsigned, the register request is refused. With sign true the service signs it
        // first, the signed copy reaches outsigned, and the answer names participant LTBANK01.
        String unsigned = (String) post("/api/dps", "endpoint", dps.endpoint, "request", register, "restype", "text").get("response");
        assertTrue(unsigned.contains("Not a signed EDoc"), unsigned);
        Map<String, Object> signed = post("/api/dps", "endpoint", dps.endpoint, "request", register, "restype", "text", "sign", true);
        assertTrue(String.valueOf(signed.get("response")).contains("Participant=\"LTBANK01\""), String.valueOf(signed));
        assertTrue(last(dps.exchange.get("outsigned")).contains("<Register"));
        // geturl fetches a plain URL and returns the body as text.
        assertTrue(((String) post("/api/geturl", "url", dps.url() + "/_bin/time.dll").get("response")).matches("\\d{4}(,\\d+){5}"));
        // restype is required for raw DPS requests.
        assertEquals("Insufficient request arguments", error(post("/api/dps", "endpoint", dps.endpoint, "request", "GET")));
    }

    @Test
    void saveForwardsToAWwwEndpointAndRestNeedsACorrelationId() throws Exception {
        String xml = Base64.getEncoder().encodeToString("<Msg>saved</Msg>".getBytes(StandardCharsets.UTF_8));
        // A WWW save posts the decoded XML to the URL given as name and returns that endpoint's
        // answer.
        Map<String, Object> www = post("/api/save", "type", "WWW", "name", dps.url() + "/exchange/in", "xmlb64", xml);
        assertEquals("<Result/>", www.get("response"), String.valueOf(www));
        assertEquals("<Msg>saved</Msg>", last(dps.exchange.get("in")));
        // A REST save needs a correlationId and fails, naming the URL, when none is known.
        assertEquals("No correlationId for " + dps.url() + "/exchange/in",
                error(post("/api/save", "type", "REST", "name", dps.url() + "/exchange/in", "xmlb64", xml)));
    }

    /**
     * Throws IndexOutOfBoundsException on an empty list, which fails the calling test.
     */
    private static String last(List<String> list) {
        return list.get(list.size() - 1);
    }
}

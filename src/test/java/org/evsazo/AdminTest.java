/*
 * Starts one service with signing off and a stub PKI, then copies standard error into LOG so each
 * test can read what was logged after taking LOG.size() as a mark. Tests set the log level over
 * the API, turn a logged hex dump back into bytes, run initialize, and check which requests get
 * 403. The log level is shared by all tests and outlives each one, so the dump test sets DEBUG
 * itself rather than relying on test order.
 */
package org.evsazo;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Base64;
import java.util.Map;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import stubs.Pki;

/** J3 log level, J4 dump decoding, J5 initialize without signing, and the access rules (signing=off, schedule=off). */
class AdminTest {
    /** What the service logs, as slf4j-simple writes it to standard error. */
    static final ByteArrayOutputStream LOG = new ByteArrayOutputStream();

    /**
     * The tee is installed after TestService.start, so only output from later requests is
     * captured.
     */
    @BeforeAll
    static void start() throws Exception {
        Pki pki = new Pki(TestService.world(), 0);
        TestService.start(Map.of("signing", "off", "pki_url", pki.url()));
        PrintStream err = System.err;
        // Each byte goes to LOG and to the real standard error, so the console output is kept; the
        // writes are synchronized because log lines can come from several threads.
        System.setErr(new PrintStream(new OutputStream() {
            @Override
            public synchronized void write(int b) {
                LOG.write(b);
                err.write(b);
            }

            @Override
            public synchronized void write(byte[] b, int off, int len) {
                LOG.write(b, off, len);
                err.write(b, off, len);
            }
        }, true, "UTF-8"));
    }

    static String logSince(int mark) {
        return LOG.toString(StandardCharsets.UTF_8).substring(mark);
    }

    /**
     * Only POST sends a body ("{}"); the method returns just the status code.
     */
    static int status(String method, String uri, String token) throws IOException {
        return TestService.open(method, uri, "POST".equals(method) ? "{}" : null, token).getResponseCode();
    }

    /** Status of a request sent from the given local address, to try the local-caller rule. */
    static int statusFrom(String from, String method, String uri) throws IOException {
        // A raw socket is used so the source address can be bound, which HttpURLConnection cannot
        // do. The request carries the Authorize token, so only the caller's address varies.
        try (Socket s = new Socket()) {
            s.bind(new InetSocketAddress(from, 0));
            s.connect(new InetSocketAddress("127.0.0.1", TestService.port), 5000);
            s.setSoTimeout(20000);
            s.getOutputStream().write((method + " " + uri + " HTTP/1.1\r\nHost: 127.0.0.1\r\nAuthorize: " + TestService.TOKEN
                    + "\r\nContent-Length: 2\r\nConnection: close\r\n\r\n{}").getBytes(StandardCharsets.US_ASCII));
            // Only the status line is read, and its second field is parsed: "HTTP/1.1 403
            // Forbidden" gives 403.
            String line = new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.US_ASCII)).readLine();
            return Integer.parseInt(line.split(" ")[1]);
        }
    }

    @Test
    void levelChangesWhatIsLoggedFromThenOn() throws Exception {
        // Level names are matched case insensitively and echoed in upper case; at WARN, the INFO
        // line for /api/config is not written.
        assertEquals("WARN", TestService.post("/api/level", Map.of("level", "warn")).get("level"));
        int mark = LOG.size();
        TestService.get("/api/config");
        assertFalse(logSince(mark).contains("Internal config"), logSince(mark));

        assertEquals("DEBUG", TestService.post("/api/level", Map.of("level", "Debug")).get("level"));
        mark = LOG.size();
        TestService.get("/api/config");
        assertTrue(logSince(mark).contains("INFO org.evsazo.server.ConsoleServlet - -> [Api] Internal config"), logSince(mark));
        assertTrue(logSince(mark).contains("DEBUG org.evsazo.server.ConsoleServlet - API GET HTTP </api/config> Headers"));

        // An unknown name returns success false with the parser's message, and a body without a
        // level leaves DEBUG in place.
        Map<String, Object> wrong = TestService.post("/api/level", Map.of("level", "loud"));
        assertEquals(false, wrong.get("success"));
        assertTrue(String.valueOf(wrong.get("error")).contains("Unknown log level: loud"), String.valueOf(wrong));
        assertEquals("DEBUG", TestService.post("/api/level", Map.of()).get("level"));
    }

    @Test
    void decodeTurnsLoggedDumpLinesBackIntoTheBytes() throws Exception {
        TestService.post("/api/level", Map.of("level", "debug"));
        // The ü takes two bytes in UTF-8, and the " | " runs put the dump's own separator inside
        // the text column, so the decoder must split each line at the right bar.
        String body = "{\"level\":\"debug\",\"note\":\"d\u00fcmp | of  | several lines\"}";
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        int mark = LOG.size();
        TestService.text(TestService.open("POST", "/api/level", body, TestService.TOKEN));
        // the service dumps each POST body at DEBUG: a title line, then one line per 16 bytes
        String[] lines = logSince(mark).split("\\R");
        int title = Arrays.asList(lines).indexOf(Arrays.stream(lines)
                .filter(l -> l.endsWith("</api/level>  Body (" + bytes.length + " bytes)")).findFirst().orElseThrow());
        // A body of 50 bytes gives (50 + 15) / 16 = 4 dump lines after the title.
        String dump = String.join("\n", Arrays.copyOfRange(lines, title + 1, title + 1 + (bytes.length + 15) / 16));

        // The dump lines travel Base64 encoded, and the answer's "decoded" field is Base64 of the
        // original bytes.
        Map<String, Object> decoded = TestService.post("/api/buffer/decode",
                Map.of("encoded", Base64.getEncoder().encodeToString(dump.getBytes(StandardCharsets.UTF_8))));
        assertEquals(true, decoded.get("success"), String.valueOf(decoded));
        assertEquals(body, new String(Base64.getDecoder().decode((String) decoded.get("decoded")), StandardCharsets.UTF_8));

        Map<String, Object> notADump = TestService.post("/api/buffer/decode",
                Map.of("encoded", Base64.getEncoder().encodeToString("no dump here".getBytes(StandardCharsets.UTF_8))));
        assertEquals(false, notADump.get("success"));
        assertTrue(String.valueOf(notADump.get("error")).contains("Invalid buffer line"), String.valueOf(notADump));
    }

    @Test
    void initializeWithoutSigningFetchesTheTrustCrls() throws Exception {
        int mark = LOG.size();
        assertEquals(true, TestService.post("/api/initialize", Map.of()).get("success"));
        // The flag (?s) lets .* cross line breaks, and \d+ matches whatever port the stub PKI got.
        assertTrue(logSince(mark).matches("(?s).*RESPONSE CODE <http://127\\.0\\.0\\.1:\\d+/crl/ca\\.crl> 200.*"));
    }

    @Test
    void accessRulesAnswer403() throws Exception {
        // the Authorize token
        assertEquals(200, status("GET", "/api/config", TestService.TOKEN));
        assertEquals(403, status("GET", "/api/config", null));
        assertEquals(403, status("POST", "/api/level", "other"));
        // The bare /api path answers 200 without a token, while the other paths need one.
        assertEquals(200, status("GET", "/api", null));
        // the local-caller rule: 127.0.0.2 is on this machine but is not the local caller
        assertEquals(200, statusFrom("127.0.0.1", "GET", "/api/config"));
        assertEquals(403, statusFrom("127.0.0.2", "GET", "/api/config"));
        assertEquals(403, statusFrom("127.0.0.2", "POST", "/api/exit"));
        assertEquals(403, statusFrom("127.0.0.2", "GET", "/api/identity/token"));
        assertEquals(200, statusFrom("127.0.0.2", "GET", "/api"));
        // SCHEDULE-only endpoints with schedule=off
        assertEquals(403, status("GET", "/api/time", TestService.TOKEN));
        assertEquals(403, status("POST", "/api/send", TestService.TOKEN));
        // WITH_SIGNING-only endpoints with signing=off
        assertEquals(403, status("POST", "/api/sign", TestService.TOKEN));
        assertEquals(403, status("GET", "/api/identity/token/checked", TestService.TOKEN));
    }
}

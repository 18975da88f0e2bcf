/*
 * Starts a Pki server, a LitasDps server for the given group with a fresh directory, and the
 * service with scheduling on. It also holds helpers the DPS tests share: switching modes, writing
 * outgoing messages, listing LitasDps directories, posting key-value bodies and reading errors out
 * of answers.
 */
package org.evsazo;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.Map;

import stubs.LitasDps;
import stubs.Pki;

/** Starts the service as LITAS or NEOLITAS against the LitasDps and Pki stand-ins; helpers for the DPS tests. */
final class LitasRun {
    private LitasRun() {
    }

    static LitasDps start(String group) throws Exception {
        Pki pki = new Pki(TestService.world(), 0);
        // System.nanoTime makes the directory unique, so each start begins with empty folders.
        LitasDps dps = new LitasDps(TestService.world(), 0, group, Paths.get("target", "dps-" + group + "-" + System.nanoTime()));
        TestService.start(Map.of("sysgroup", group, "dps_url", dps.url(), "dps_config_url", dps.url(), "schedule", "on",
                "pki_url", pki.url()));
        return dps;
    }

    /** Switches the stand-in's send and receive modes and has the service load both configurations. */
    static void modes(LitasDps dps, String send, String receive) throws Exception {
        dps.sendType = send;
        dps.receiveType = receive;
        TestService.get("/api/send_config");
        TestService.get("/api/receive_config");
    }

    static String msg(String id, String sender, String receiver) {
        // A PAY message for system CLR, with id, sender and receiver inserted into the header as
        // given.
        return "<Msg Type=\"PAY\" Version=\"2007-1-0\"><Header><MsgId>" + id + "</MsgId><Sender>" + sender + "</Sender><Receiver>"
                + receiver + "</Receiver><Priority>1</Priority><System>CLR</System><Date>2026-01-01T10:00:00</Date></Header>"
                + "<Body>x</Body></Msg>";
    }

    /** A file waiting in OutPath, named ID.xml. */
    static void out(LitasDps dps, String id, String sender, String receiver) throws Exception {
        // Files.writeString truncates an existing file, so writing the same id twice replaces the
        // content.
        Files.writeString(dps.dir("out").resolve(id + ".xml"), "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n" + msg(id, sender, receiver));
    }

    static String[] names(LitasDps dps, String dir) throws Exception {
        // Files.list holds a directory handle, so the stream is closed by try-with-resources; the
        // names are sorted, which lets tests rely on their order.
        try (var files = Files.list(dps.dir(dir))) {
            return files.map(p -> p.getFileName().toString()).sorted().toArray(String[]::new);
        }
    }

    static String list(LitasDps dps, String dir) throws Exception {
        // Gives the form "[E1.xml, E2.xml]" that assertions compare against.
        return Arrays.toString(names(dps, dir));
    }

    static Map<String, Object> post(String uri, Object... kv) throws Exception {
        // kv alternates keys and values, as in post(uri, "token", "r", "name", "R2.xml").
        return TestService.post(uri, TestService.body(kv));
    }

    /** The error message of a failed answer. */
    @SuppressWarnings("unchecked")
    static String error(Map<String, Object> answer) {
        Object e = answer.get("error");
        // error may be an object with a message or a plain value; when it is absent the result is
        // the string "null".
        return String.valueOf(e instanceof Map ? ((Map<String, Object>) e).get("message") : e);
    }

    static Path file(LitasDps dps, String dir, String name) {
        // Only resolves the path; the file need not exist.
        return dps.dir(dir).resolve(name);
    }
}

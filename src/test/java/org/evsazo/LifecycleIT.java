/*
 * Starts target/security.jar as a separate JVM for each test, with a config file written per port,
 * and checks from outside how it ends: on stdin EOF, /api/stop, SIGTERM or a bad config. It also
 * checks what the info endpoints return. start launches the child, stores its port in
 * TestService.port and, when asked, polls GET /api until it answers 200. output reads the child's
 * stderr file, exitCode waits for the process, and outputShows polls that log for a text. Every
 * child is recorded in CHILDREN and force-killed after each test, so a failing assertion does not
 * leave a process running.
 */
package org.evsazo;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assertions.fail;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.evsazo.xml.XmlHelper;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import stubs.Pki;

/**
 * J1 modes and shutdown, J2 service information: target/security.jar started as the README does
 * ({@code java -jar target/security.jar MODE CONFIG info}), as a child process. Runs at package.
 */
class LifecycleIT {
    static Pki pki;
    static final List<Process> CHILDREN = new ArrayList<>();
    /**
     * The last child started; JUnit creates a fresh instance for each test by default, so this
     * belongs to one test.
     */
    Process child;
    /** The child's standard error, where slf4j-simple logs. */
    Path err;

    @BeforeAll
    static void pki() throws Exception {
        pki = new Pki(TestService.world(), 0);
    }

    @AfterAll
    static void stopPki() {
        pki.server.stop(0);
    }

    @AfterEach
    void killChildren() {
        // Runs after every test, pass or fail; children still alive, such as agents a failed
        // assertion never stopped, are killed here.
        CHILDREN.forEach(Process::destroyForcibly);
        CHILDREN.clear();
    }

    /** Starts the jar in the given mode with the world's config plus settings; waits until it answers if asked. */
    void start(String mode, Map<String, String> settings, String level, boolean await) throws Exception {
        Map<String, String> conf = new LinkedHashMap<>(settings);
        // The port is chosen before the config is written and is also assigned to the shared
        // TestService.port field.
        conf.put("port", String.valueOf(TestService.port = TestService.freePort()));
        // putIfAbsent lets a test supply its own pki_url; otherwise the Pki server started in
        // @BeforeAll is used.
        conf.putIfAbsent("pki_url", pki.url());
        // With a "config" setting that path is passed as is and nothing is written, which is how a
        // missing config file is tested. Otherwise the file name includes the port, so configs of
        // children started in one test do not overwrite each other.
        Path cfg = conf.containsKey("config") ? Paths.get(conf.get("config"))
                : TestService.world().writeConfig("it-" + TestService.port + ".conf", conf);
        err = TestService.world().file("it-" + TestService.port + ".err");
        // Uses the java binary of the running JVM and the jar's absolute path, since the working
        // directory is the world directory. Stdout is dropped, and stderr, where the log goes, is
        // kept in err.
        child = new ProcessBuilder(Paths.get(System.getProperty("java.home"), "bin", "java").toString(), "-jar",
                Paths.get("target", "security.jar").toAbsolutePath().toString(), mode, cfg.toString(), level)
                .directory(TestService.world().dir.toFile()).redirectOutput(ProcessBuilder.Redirect.DISCARD)
                .redirectError(err.toFile()).start();
        CHILDREN.add(child);
        // With await false the loop body never runs. Otherwise it polls every 200 ms and fails,
        // printing the child's log, once the child has died or 60 seconds have passed.
        for (long end = System.currentTimeMillis() + 60_000; await; Thread.sleep(200)) {
            if (!child.isAlive() || System.currentTimeMillis() > end) fail("Service did not start:\n" + output());
            try {
                if (200 == TestService.open("GET", "/api", null, null).getResponseCode()) return;
            } catch (IOException notYet) {
                // not listening yet
            }
        }
    }

    String output() throws IOException {
        return Files.readString(err, StandardCharsets.UTF_8);
    }

    int exitCode() throws Exception {
        // Fails after 60 seconds instead of blocking the run; exitValue is read only once the
        // process has ended.
        if (!child.waitFor(60, TimeUnit.SECONDS)) fail("Service did not end:\n" + output());
        return child.exitValue();
    }

    boolean outputShows(String text) throws Exception {
        // Polls because the child writes its log while running; returns false if the text has not
        // appeared after 60 seconds.
        for (long end = System.currentTimeMillis() + 60_000; System.currentTimeMillis() < end; Thread.sleep(200)) {
            if (output().contains(text)) return true;
        }
        return false;
    }

    @Test
    void agentWithHeartBeatEndsWith143WhenItsStandardInputCloses() throws Exception {
        start("agent-token", Map.of("heart_beat", "on"), "info", true);
        // Closing the child's standard input gives it EOF; with heart_beat on it is expected to
        // exit with 143.
        child.getOutputStream().close();
        assertEquals(143, exitCode(), output());
        assertTrue(output().contains("Parent process has terminated (stdin EOF)"), output());
    }

    @Test
    void agentWithoutHeartBeatOutlivesItsStandardInputUntilStopped() throws Exception {
        start("agent-token", Map.of("heart_beat", "off"), "info", true);
        child.getOutputStream().close();
        // Waits a second so that an exit on EOF would already have happened, then checks that the
        // service still answers.
        Thread.sleep(1000);
        assertEquals(200, TestService.open("GET", "/api", null, null).getResponseCode());

        // /api/exit only logs a Terminate command here; the process must stay alive afterwards.
        assertEquals("{\"success\":true}", TestService.text(TestService.open("POST", "/api/exit", "{}", null)));
        assertTrue(outputShows("{\"command\":\"Terminate\"}"), output());
        assertTrue(child.isAlive());

        assertEquals(403, TestService.open("POST", "/api/stop", "{}", "wrong-token").getResponseCode());
        // The accepted stop token is the mode argument the jar was started with, as in the
        // test-mode case below, where it is "test".
        assertEquals("{\"success\":true}", TestService.text(TestService.open("POST", "/api/stop", "{}", "agent-token")));
        assertEquals(0, exitCode(), output());
        assertTrue(output().contains("Server stopped"), output());
    }

    @Test
    void testModeStopsWithoutTheHaltWatchdog() throws Exception {
        start("test", Map.of(), "info", true);
        assertEquals("{\"success\":true}", TestService.text(TestService.open("POST", "/api/stop", "{}", "test")));
        assertEquals(0, exitCode(), output());
        // A normal stop in test mode must not reach the path that logs the JVM halt.
        assertFalse(output().contains("halting JVM"), output());
    }

    @Test
    void serviceModeRunsTheSelfTestAtStartAndStopsCleanlyOnSigterm() throws Exception {
        // Started at debug level; the self-test's "Signed Result" is then awaited in the log.
        start("service", Map.of(), "debug", true);
        assertTrue(outputShows("Signed Result"), output());
        // Process.destroy sends SIGTERM on Unix-like systems, and 143 is 128 plus that signal's
        // number, 15.
        child.destroy();
        assertEquals(143, exitCode(), output());
        assertTrue(output().contains("Server stopped"), output());
    }

    @Test
    void serviceInformationNamesTheJarAndItsVersion() throws Exception {
        start("agent-token", Map.of("heart_beat", "off"), "info", true);
        // The root path answers plain text and /api a JSON object; /api/config needs the token and
        // shows the written config, including the pki_url added by start.
        assertEquals("Security, 1.0.0 Service", TestService.text(TestService.open("GET", "/", null, null)).trim());
        assertEquals(Map.of("service", "Security", "version", "1.0.0", "sysgroup", "LITAS", "environment", "TEST"),
                XmlHelper.parseJson(TestService.text(TestService.open("GET", "/api", null, null))));
        String config = TestService.text(TestService.open("GET", "/api/config", null, "agent-token"));
        assertTrue(config.contains("\"type\":\"PKCS12\"") && config.contains("\"pki_url\":\"" + pki.url() + "\""), config);
    }

    @Test
    void badStartsEndWithTheirOwnMessageAndExitCode() throws Exception {
        // Each entry is one bad setting, and message holds the text that setting must produce;
        // both maps use the same keys.
        Map<String, String> bad = Map.of("config", "no-such.conf", "type", "PKCS13", "sysgroup", "LITAS2",
                "environment", "STAGING");
        Map<String, String> message = Map.of("config", "Unable to locate configuration file at no-such.conf",
                "type", "Invalid provider type: PKCS13", "sysgroup", "Invalid system group: LITAS2",
                "environment", "Invalid enviroment type: STAGING");
        // One child per bad setting, not awaited since none should start; all of them stay in
        // CHILDREN until the test ends.
        for (String key : bad.keySet()) {
            start("agent-token", Map.of(key, bad.get(key)), "info", false);
            // Every bad start is expected to end with exit code 255 and an IllegalStateException
            // naming the bad value.
            assertEquals(255, exitCode(), output());
            assertTrue(output().contains("IllegalStateException: " + message.get(key)), output());
        }
    }
}

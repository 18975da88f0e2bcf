package org.evsazo;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import org.evsazo.xml.XmlHelper;

import stubs.StubWorld;

/**
 * Starts the service once per test JVM, as the program does in test mode, against the stub world,
 * and calls its API over HTTP from 127.0.0.1.
 */
public final class TestService {
    /**
     * Sent in the Authorize header by get and post, and passed to Launcher as its first argument.
     */
    public static final String TOKEN = "test";
    public static StubWorld world;
    public static int port;

    private TestService() {
    }

    public static StubWorld world() throws Exception {
        // Created on first use and then shared by every test class in the JVM.
        if (null == world) world = new StubWorld(Paths.get("target", "stub-world"));
        return world;
    }

    public static int freePort() throws IOException {
        // Binding port 0 lets the operating system choose an unused port; the socket is closed and
        // only its number is returned.
        try (ServerSocket s = new ServerSocket(0)) {
            return s.getLocalPort();
        }
    }

    /** Writes a config from the world's defaults and the given settings, and starts Launcher. */
    public static void start(Map<String, String> settings) throws Exception {
        // Copied so that putIfAbsent also works on an immutable Map.of passed in by the tests.
        Map<String, String> conf = new LinkedHashMap<>(settings);
        // A port in settings is used as given; otherwise a free one is chosen. Either way port is
        // set before the config is written, e.g. 51234 gives test-51234.conf.
        conf.putIfAbsent("port", String.valueOf(freePort()));
        port = Integer.parseInt(conf.get("port"));
        Path cfg = world().writeConfig("test-" + port + ".conf", conf);
        Launcher.main(new String[] {TOKEN, cfg.toString(), "info"});
    }

    public static HttpURLConnection open(String method, String uri, String body, String token) throws IOException {
        // Returns without reading the response; a body, when given, is written at once as JSON.
        // The caller then reads the code or the body.
        HttpURLConnection conn = (HttpURLConnection) new URL("http://127.0.0.1:" + port + uri).openConnection();
        conn.setRequestMethod(method);
        if (null != token) conn.setRequestProperty("Authorize", token);
        if (null != body) {
            conn.setDoOutput(true);
            conn.setRequestProperty("Content-Type", "application/json");
            conn.getOutputStream().write(body.getBytes(StandardCharsets.UTF_8));
        }
        return conn;
    }

    /** Response body as text; error bodies included. */
    public static String text(HttpURLConnection conn) throws IOException {
        // The code is read first to choose the stream: at 400 and above getInputStream throws, so
        // the error stream is read instead, and a null stream gives an empty string.
        int code = conn.getResponseCode();
        java.io.InputStream in = code >= 400 ? conn.getErrorStream() : conn.getInputStream();
        return null == in ? "" : new String(in.readAllBytes(), StandardCharsets.UTF_8);
    }

    @SuppressWarnings("unchecked")
    public static Map<String, Object> get(String uri) throws IOException {
        // A reply that is not a JSON object fails the cast.
        return (Map<String, Object>) XmlHelper.parseJson(text(open("GET", uri, null, TOKEN)));
    }

    @SuppressWarnings("unchecked")
    public static Map<String, Object> post(String uri, Map<String, ?> body) throws IOException {
        return (Map<String, Object>) XmlHelper.parseJson(text(open("POST", uri, XmlHelper.toJson(body), TOKEN)));
    }

    /** A JSON body from key, value pairs; values may be null. */
    public static Map<String, Object> body(Object... kv) {
        Map<String, Object> m = new HashMap<>();
        // Reads pairs two at a time, so an odd count throws on the last key and each key must be a
        // String. HashMap is used because it takes null values, which Map.of rejects.
        for (int i = 0; i < kv.length; i += 2) m.put((String) kv[i], kv[i + 1]);
        return m;
    }
}

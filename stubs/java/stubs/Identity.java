/*
 * Stand-in for the identity server (config identity_url, identity_user, identity_pass): answers
 * POST /login, /refresh, /verify and /retract with JSON. Every call needs the right Basic
 * credentials. /login takes a signed Xchg (base64 in "xml") whose XAdES signature and certificate
 * (issued by the stub world's Local Test CA) it checks, and issues an access and a refresh token. Tokens go
 * stale after accessTtlMs / refreshTtlMs (settable by tests); a stale or unknown one gets 401.
 */
package stubs;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import org.eclipse.jetty.util.ajax.JSON;

import com.sun.net.httpserver.HttpExchange;

public final class Identity extends StubServer {
    private final StubWorld world;
    public volatile String user;
    public volatile String pass;
    public volatile long accessTtlMs = 10 * 60_000L;
    public volatile long refreshTtlMs = 60 * 60_000L;
    public final AtomicInteger logins = new AtomicInteger();
    public final AtomicInteger refreshes = new AtomicInteger();
    /** Token -> time of issue; refresh tokens apart. */
    private final Map<String, Long> access = new ConcurrentHashMap<>();
    private final Map<String, Long> refresh = new ConcurrentHashMap<>();

    public Identity(StubWorld world, int port, String user, String pass) throws IOException {
        super(port);
        this.world = world;
        this.user = user;
        this.pass = pass;
        server.createContext("/", this::handle);
        server.start();
    }

    /** Makes every access token issued so far stale, as when the server drops them early. */
    public void expireAccessTokens() {
        access.clear();
    }

    /** True for a fresh access token in an "Authorization: Bearer" header value. */
    public boolean bearer(String header) {
        return null != header && header.startsWith("Bearer ") && fresh(access, header.substring(7), accessTtlMs);
    }

    private static boolean fresh(Map<String, Long> tokens, Object token, long ttl) {
        Long issued = null == token ? null : tokens.get(token.toString());
        return null != issued && System.currentTimeMillis() - issued < ttl;
    }

    static void json(HttpExchange ex, int code, Object body) throws IOException {
        reply(ex, code, "application/json; charset=UTF-8", new JSON().toJSON(body).getBytes(StandardCharsets.UTF_8));
    }

    @SuppressWarnings("unchecked")
    static Map<String, Object> body(HttpExchange ex) throws IOException {
        Object o = new JSON().fromJSON(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
        return o instanceof Map ? (Map<String, Object>) o : Map.of();
    }

    private void handle(HttpExchange ex) throws IOException {
        try {
            String basic = "Basic " + Base64.getEncoder().encodeToString((user + ":" + pass).getBytes(StandardCharsets.UTF_8));
            if (!"POST".equals(ex.getRequestMethod()) || !basic.equals(ex.getRequestHeaders().getFirst("Authorization"))) {
                json(ex, 401, Map.of("success", false, "error", "bad credentials"));
                return;
            }
            Map<String, Object> req = body(ex);
            switch (ex.getRequestURI().getPath()) {
            case "/login":
                TakoDps.verified(world, (String) req.get("xml"));
                logins.incrementAndGet();
                issue(ex);
                return;
            case "/refresh":
                Long issued = refresh.remove(String.valueOf(req.get("refresh")));
                if (null == issued || System.currentTimeMillis() - issued >= refreshTtlMs) break;
                refreshes.incrementAndGet();
                issue(ex);
                return;
            case "/verify":
                if (!fresh(access, req.get("token"), accessTtlMs)) break;
                json(ex, 200, Map.of("success", true));
                return;
            case "/retract":
                if (null == access.remove(String.valueOf(req.get("token")))) break;
                json(ex, 200, Map.of("success", true));
                return;
            default:
                json(ex, 404, Map.of("success", false, "error", "unknown call"));
                return;
            }
            json(ex, 401, Map.of("success", false, "error", "stale or unknown token"));
        } catch (Exception e) {
            json(ex, 401, Map.of("success", false, "error", String.valueOf(e)));
        }
    }

    private void issue(HttpExchange ex) throws IOException {
        String token = UUID.randomUUID().toString();
        String ref = UUID.randomUUID().toString();
        long now = System.currentTimeMillis();
        access.put(token, now);
        refresh.put(ref, now);
        json(ex, 200, Map.of("success", true, "token", token, "refresh", ref));
    }
}

/*
 * Stand-in for the local exchange endpoints that the TAKO process configuration names (REST,
 * JSON {"data":{"xmlb64","correlationId"}}, Bearer token of the Identity stand-in, else 401):
 * /NextMsg hands out the queued unsigned Xchg messages to send, then none; /SaveOutSigned and
 * /SaveInSigned keep signed messages once their signature verifies, and /SaveInSigned answers an
 * unsigned admi.007 receipt (empty Sgntr) for the service to sign and send on; /SendResult and
 * /SaveIn keep what they get. Everything kept is filed under its correlationId.
 */
package stubs;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Map;
import java.util.Queue;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;

import org.w3c.dom.Document;

import com.sun.net.httpserver.HttpExchange;

public final class TakoExchange extends StubServer {
    private final StubWorld world;
    /** Unsigned Xchg messages waiting for /NextMsg. */
    public final Queue<String> outgoing = new ConcurrentLinkedQueue<>();
    /** What each endpoint kept, by endpoint name and correlationId. */
    public final Map<String, Map<String, Document>> kept = new ConcurrentHashMap<>();

    public TakoExchange(StubWorld world, Identity identity, int port) throws IOException {
        super(port);
        this.world = world;
        for (String name : new String[] {"NextMsg", "SaveOutSigned", "SaveInSigned", "SendResult", "SaveIn"}) {
            server.createContext("/" + name, ex -> {
                if (!identity.bearer(ex.getRequestHeaders().getFirst("Authorization"))) {
                    Identity.json(ex, 401, Map.of("status", "Error", "message", "stale or missing token"));
                    return;
                }
                try {
                    handle(ex, name);
                } catch (Exception e) {
                    Identity.json(ex, 400, Map.of("status", "Error", "message", String.valueOf(e)));
                }
            });
        }
        server.start();
    }

    public Map<String, Document> kept(String name) {
        return kept.computeIfAbsent(name, k -> new ConcurrentHashMap<>());
    }

    private void handle(HttpExchange ex, String name) throws Exception {
        Map<?, ?> data = (Map<?, ?>) Identity.body(ex).get("data");
        if ("NextMsg".equals(name)) {
            String next = outgoing.poll();
            Identity.json(ex, 200, null == next ? Map.of("status", "Done", "data", Map.of())
                    : Map.of("status", "Success", "data", Map.of("correlationId", UUID.randomUUID().toString(),
                            "xmlb64", Base64.getEncoder().encodeToString(next.getBytes(StandardCharsets.UTF_8)))));
            return;
        }
        String xmlb64 = (String) data.get("xmlb64");
        Document doc = name.endsWith("Signed") ? TakoDps.verified(world, xmlb64)
                : StubXades.parse(Base64.getDecoder().decode(xmlb64));
        kept(name).put(String.valueOf(data.get("correlationId")), doc);
        if ("SaveInSigned".equals(name)) {
            // The receipt goes back from the receiver (To) to the sender (Fr), about the header's message.
            String id = TakoDps.text(doc, "BizMsgIdr");
            String t = TakoDps.xchg(TakoDps.text(doc, "PyldIdr"), doc.getElementsByTagName("BICFI").item(1).getTextContent(),
                    TakoDps.text(doc, "BICFI"), TakoDps.text(doc, "BizSvc"), "admi.007_LB", id, TakoDps.receipt(id, "CTRL"));
            Identity.json(ex, 200, Map.of("status", "Success", "data",
                    Map.of("xmlb64", Base64.getEncoder().encodeToString(t.getBytes(StandardCharsets.UTF_8)))));
            return;
        }
        Identity.json(ex, 200, Map.of("status", "Success", "data", Map.of()));
    }
}

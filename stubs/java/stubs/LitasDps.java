/*
 * Stand-in for the LITAS / NEOLITAS document service (DPS), its process configuration and the local
 * exchange endpoints a WWW-mode run talks to. It serves its clock (_bin/time.dll), keeps a session
 * cookie (default.aspx, logout.aspx), records events (event_add.aspx) and, on its fusion endpoint,
 * checks the XAdES signature of each request: Register names the participant the signing certificate
 * belongs to, NextMsg hands out the queued messages (signed with the world's dps key) one at a time
 * until a CONTRL or AUTHRES reply acknowledges them, and a sent Msg is answered CONTRL, or SYNRES
 * (unknown receiver) or AUTHRES (bad signature, sender not the signer's participant) with an Error.
 * LITAS: folder dps, /_bin/fusion.dll/s; NEOLITAS: folder ndps, /_bin/nfusion.dll/s.
 */
package stubs;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.security.cert.X509Certificate;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.Deque;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import javax.security.auth.x500.X500Principal;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x500.style.BCStyle;
import org.bouncycastle.asn1.x500.style.IETFUtils;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

import com.sun.net.httpserver.HttpExchange;

public final class LitasDps extends StubServer {
    private static final String XML = "text/xml; charset=UTF-8";
    /** The exchange endpoints of a WWW-mode run, under /exchange/. */
    public static final List<String> EXCHANGE = List.of("outsigned", "result", "in", "insigned");

    private static final String DSIG = "http://www.w3.org/2000/09/xmldsig#";
    private final StubWorld world;
    private final KeyStore.PrivateKeyEntry dpsKey;
    public final String folder;
    public final String endpoint;
    /** Local working directory holding the FILE-mode folders (out, outsigned, sent, ...). */
    public final Path work;
    /** What the process configuration hands out; a test switches them and reloads the config. */
    public volatile String sendType = "FILE";
    public volatile String receiveType = "WWW";
    /** The DPS clock's zone: the service's default server_timezone. */
    private static final ZoneId ZONE = ZoneId.of("Europe/Vilnius");
    /** Participant code -> title; the title is the CN of the participant's signing certificate. */
    public final Map<String, String> participants = new LinkedHashMap<>(Map.of("LTBANK01", "Test Signer", "LTBANK02", "Test Person", "LTDEMO", "Demo"));
    /** Signed messages waiting for the service, by MsgId, until acknowledged. */
    public final Map<String, byte[]> inbox = Collections.synchronizedMap(new LinkedHashMap<>());
    /** Acknowledgements got: "CONTRL M1", "AUTHRES M2". */
    public final List<String> acks = Collections.synchronizedList(new ArrayList<>());
    /** Sent messages answered, as "TYPE MsgId" of the reply type and the sent MsgId. */
    public final List<String> answered = Collections.synchronizedList(new ArrayList<>());
    public final List<String> events = Collections.synchronizedList(new ArrayList<>());
    /** Messages the local exchange hands out on NextMsgURL (WWW send). */
    public final Deque<String> outbox = new ArrayDeque<>();
    /** Bodies posted to the exchange endpoints, by endpoint name. */
    public final Map<String, List<String>> exchange = new LinkedHashMap<>();
    private final Set<String> sessions = new HashSet<>();
    private int counter;

    public LitasDps(StubWorld world, int port, String group, Path work) throws Exception {
        super(port);
        boolean neo = "NEOLITAS".equals(group);
        folder = neo ? "ndps" : "dps";
        endpoint = neo ? "/_bin/nfusion.dll/s" : "/_bin/fusion.dll/s";
        this.world = world;
        dpsKey = world.key("dps");
        this.work = work.toAbsolutePath();
        for (String d : List.of("out", "outsigned", "sent", "errors", "results", "in", "insigned")) {
            Files.createDirectories(this.work.resolve(d));
        }
        for (String e : EXCHANGE) exchange.put(e, Collections.synchronizedList(new ArrayList<>()));
        server.createContext("/", this::handle);
        server.start();
    }

    public Path dir(String name) {
        return work.resolve(name);
    }

    /** Queues a message from LTBANK02 to LTBANK01, signed with key (the world's dps key when null). */
    public String offer(String type, String system, KeyStore.PrivateKeyEntry key) throws Exception {
        String id = "M" + next();
        String msg = "<Msg Type=\"" + type + "\" Version=\"2007-1-0\"><Header><MsgId>" + id + "</MsgId><Sender>LTBANK02</Sender>"
                + "<Receiver>LTBANK01</Receiver><Priority>1</Priority><System>" + system + "</System><Date>" + now()
                + "</Date></Header><Body>payment " + id + "</Body></Msg>";
        Document doc = StubXades.parse(("<EDoc>" + msg + "</EDoc>").getBytes(StandardCharsets.UTF_8));
        KeyStore.PrivateKeyEntry signer = null != key ? key : dpsKey;
        StubXades.sign(doc, doc.getDocumentElement(), signer);
        // like the service's own signatures, the KeyInfo carries the issuer's CRL (KeyInfo is not signed)
        String issuer = ((X509Certificate) signer.getCertificate()).getIssuerX500Principal().getName();
        Element x509 = (Element) doc.getElementsByTagNameNS(DSIG, "X509Data").item(0);
        Element crl = doc.createElementNS(DSIG, (null == x509.getPrefix() ? "" : x509.getPrefix() + ":") + "X509CRL");
        crl.setTextContent(Base64.getEncoder().encodeToString(world.crl(issuer.contains("LB-LITAS-CA") ? "lbca" : "ca").getEncoded()));
        x509.appendChild(crl);
        inbox.put(id, StubXades.bytes(doc));
        return id;
    }

    private synchronized int next() {
        return ++counter;
    }

    private String now() {
        return ZonedDateTime.now(ZONE).withNano(0).toLocalDateTime().toString();
    }

    private void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath();
            byte[] body = ex.getRequestBody().readAllBytes();
            if (path.equals("/_bin/time.dll")) {
                ZonedDateTime t = ZonedDateTime.now(ZONE);
                String time = t.getYear() + "," + (t.getMonthValue() - 1) + "," + t.getDayOfMonth() + "," + t.getHour() + ","
                        + t.getMinute() + "," + t.getSecond();
                reply(ex, 200, "text/plain", time.getBytes(StandardCharsets.UTF_8));
            } else if (path.equals("/" + folder + "/default.aspx")) {
                session(ex, false);
            } else if (path.equals("/" + folder + "/logout.aspx")) {
                session(ex, true);
            } else if (path.equals("/" + folder + "/event_add.aspx")) {
                event(ex, body);
            } else if (path.equals("/" + folder + "/SendProcessConfig.ashx")) {
                json(ex, sendConfig());
            } else if (path.equals("/" + folder + "/ReceiveProcessConfig.ashx")) {
                json(ex, receiveConfig());
            } else if (path.equals(endpoint) && "POST".equals(ex.getRequestMethod())) {
                xml(ex, fusion(body));
            } else if (path.equals("/exchange/next")) {
                String msg;
                synchronized (outbox) {
                    msg = outbox.poll();
                }
                xml(ex, null != msg ? msg : "<Result/>");
            } else if (path.startsWith("/exchange/") && exchange.containsKey(path.substring(10))) {
                exchange.get(path.substring(10)).add(new String(body, StandardCharsets.UTF_8));
                String problem = null;
                try {
                    StubXades.parse(body);
                } catch (Exception e) {
                    problem = "not XML: " + e.getMessage();
                }
                xml(ex, null == problem ? "<Result/>" : "<Result>" + esc(problem) + "</Result>");
            } else {
                reply(ex, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
            }
        } catch (Exception e) {
            reply(ex, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
        }
    }

    private void session(HttpExchange ex, boolean logout) throws IOException {
        String id = null;
        for (String c : ex.getRequestHeaders().getOrDefault("Cookie", List.of())) {
            for (String part : c.split(";")) {
                if (part.trim().startsWith("ASP.NET_SessionId=")) id = part.trim().substring(18);
            }
        }
        String page;
        synchronized (sessions) {
            if (logout) {
                sessions.remove(id);
                ex.getResponseHeaders().add("Set-Cookie", "ASP.NET_SessionId=; Max-Age=0; Path=/");
                page = "Logged out";
            } else {
                if (null == id || !sessions.contains(id)) {
                    id = UUID.randomUUID().toString().replace("-", "");
                    sessions.add(id);
                    ex.getResponseHeaders().add("Set-Cookie", "ASP.NET_SessionId=" + id + "; Path=/; HttpOnly");
                }
                page = "Session " + id;
            }
        }
        reply(ex, 200, "text/html; charset=UTF-8", ("<html><body><span id=\"lblMessage\">" + page + "</span></body></html>")
                .getBytes(StandardCharsets.UTF_8));
    }

    public boolean hasSession() {
        synchronized (sessions) {
            return !sessions.isEmpty();
        }
    }

    private void event(HttpExchange ex, byte[] body) throws Exception {
        Element ev = StubXades.parse(body).getDocumentElement();
        if (!"Event".equals(ev.getNodeName()) || ev.getAttribute("Type").isEmpty()) {
            xml(ex, error("400", "Event without a Type"));
            return;
        }
        events.add(ev.getAttribute("Type") + ":" + ev.getTextContent());
        xml(ex, "<Result/>");
    }

    private static String error(String code, String text) {
        return "<Return><Code>" + code + "</Code><Result>" + esc(text) + "</Result></Return>";
    }

    /** The signed requests of the fusion endpoint. */
    private String fusion(byte[] body) throws Exception {
        Document doc = StubXades.parse(body);
        Element root = doc.getDocumentElement();
        Element req = null;
        for (Node n = root.getFirstChild(); null != n; n = n.getNextSibling()) {
            if (n instanceof Element && null == n.getNamespaceURI()) req = (Element) n;
        }
        if (!"EDoc".equals(root.getNodeName()) || null == req) return error("400", "Not a signed EDoc");
        String participant = null;
        String badSignature = null;
        try {
            X509Certificate signer = StubXades.verify(doc);
            participant = participantOf(signer.getSubjectX500Principal());
        } catch (Exception e) {
            badSignature = "Signature does not verify: " + e.getMessage();
        }
        String name = req.getNodeName();
        if ("Msg".equals(name)) {
            String type = req.getAttribute("Type");
            if ("CONTRL".equals(type) || "AUTHRES".equals(type)) {
                if (null != badSignature) return error("401", badSignature);
                String ref = text(child(child(req, "Header"), "Reference"), "MsgId");
                if (null == inbox.remove(ref)) return error("404", "Unknown reference " + ref);
                acks.add(type + " " + ref);
                return nextMessage();
            }
            return accept(req, participant, badSignature);
        }
        if (null != badSignature) return error("401", badSignature);
        if ("Register".equals(name)) {
            if (null == participant) return error("403", "Unknown participant");
            return "<Return Participant=\"" + participant + "\"><Title>" + esc(participants.get(participant)) + "</Title></Return>";
        }
        if ("NextMsg".equals(name)) return nextMessage();
        return error("400", "Unknown request " + name);
    }

    private String participantOf(X500Principal subject) {
        X500Name name = new X500Name(subject.getName());
        String cn = IETFUtils.valueToString(name.getRDNs(BCStyle.CN)[0].getFirst().getValue());
        for (Map.Entry<String, String> p : participants.entrySet()) {
            if (p.getValue().equals(cn)) return p.getKey();
        }
        return null;
    }

    private String nextMessage() {
        synchronized (inbox) {
            if (inbox.isEmpty()) return "<Return><Result/></Return>";
            return new String(inbox.values().iterator().next(), StandardCharsets.UTF_8);
        }
    }

    /** A sent message: CONTRL, or SYNRES / AUTHRES with an Error. */
    private String accept(Element msg, String participant, String badSignature) {
        Element header = child(msg, "Header");
        String sender = text(header, "Sender");
        String receiver = text(header, "Receiver");
        String id = text(header, "MsgId");
        String type = "CONTRL";
        String code = null;
        String reason = null;
        if (null != badSignature) {
            type = "AUTHRES";
            code = "401";
            reason = badSignature;
        } else if (null == sender || !sender.equals(participant)) {
            type = "AUTHRES";
            code = "403";
            reason = "Sender " + sender + " is not the signer's participant";
        } else if (null == receiver || !participants.containsKey(receiver)) {
            type = "SYNRES";
            code = "404";
            reason = "Unknown receiver " + receiver;
        }
        answered.add(type + " " + id);
        return "<Msg Type=\"" + type + "\" Version=\"2007-1-0\"><Header><MsgId>D" + next() + "</MsgId><Sender>DPS</Sender>"
                + "<Receiver>" + esc(sender) + "</Receiver><Priority>" + esc(text(header, "Priority")) + "</Priority><System>"
                + esc(text(header, "System")) + "</System><Date>" + now() + "</Date><Reference><Sender>" + esc(sender)
                + "</Sender><MsgId>" + esc(id) + "</MsgId></Reference></Header>"
                + (null == code ? "" : "<Error><Code>" + code + "</Code><Text>" + esc(reason) + "</Text></Error>") + "</Msg>";
    }

    private static Element child(Element parent, String name) {
        if (null == parent) return null;
        for (Node n = parent.getFirstChild(); null != n; n = n.getNextSibling()) {
            if (n instanceof Element && name.equals(n.getNodeName())) return (Element) n;
        }
        return null;
    }

    private static String text(Element parent, String name) {
        Element e = child(parent, name);
        return null == e ? null : e.getTextContent();
    }

    private static String esc(String s) {
        return null == s ? "" : s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    private String sendConfig() {
        String x = url() + "/exchange/";
        return "{\"success\":true,\"config\":{\"SendType\":\"" + sendType + "\",\"OutPath\":" + q(dir("out")) + ",\"OutSignedPath\":"
                + q(dir("outsigned")) + ",\"SentPath\":" + q(dir("sent")) + ",\"ErrorsPath\":" + q(dir("errors"))
                + ",\"SendResultPath\":" + q(dir("results")) + ",\"SendResultURL\":\"" + x + "result\",\"NextMsgURL\":\"" + x
                + "next\",\"SaveOutSignedURL\":\"" + x + "outsigned\",\"SendPASTimeout\":30.0,\"SendDISTimeout\":30.0}}";
    }

    private String receiveConfig() {
        String x = url() + "/exchange/";
        return "{\"success\":true,\"config\":{\"ReceivePASTimeout\":30.0},\"systems\":[{\"System\":\"CLR\",\"ReceiveType\":\""
                + receiveType + "\",\"SaveInURL\":\"" + x + "in\",\"SaveInSignedURL\":\"" + x + "insigned\",\"InPath\":"
                + q(dir("in")) + ",\"InSignedPath\":" + q(dir("insigned")) + ",\"ReceiveDISTimeout\":30.0}]}";
    }

    private static String q(Path p) {
        return "\"" + p.toString().replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
    }

    private static void json(HttpExchange ex, String json) throws IOException {
        reply(ex, 200, "application/json; charset=UTF-8", json.getBytes(StandardCharsets.UTF_8));
    }

    private static void xml(HttpExchange ex, String xml) throws IOException {
        reply(ex, 200, XML, xml.getBytes(StandardCharsets.UTF_8));
    }
}

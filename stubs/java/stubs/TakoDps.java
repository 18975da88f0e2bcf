/*
 * Stand-in for the TAKO document service, REST (config dps_url and dps_config_url, both
 * {url}/t2bu): GET /Time (a JSON string with offset); POST /Message/Receive hands out the queued
 * Xchg messages, signed here with the world's "dps" key into their empty Sgntr (the CA's CRL
 * in KeyInfo), then "Done";
 * POST /Message/Send checks the XAdES signature of each sent Xchg (a world CA must have issued the
 * signer), keeps it and answers a correlationId and a result document; GET
 * /dps/SendProcessConfig.ashx and /dps/ReceiveProcessConfig.ashx give the process configuration,
 * whose folders lie under a local working dir and whose URLs point at a TakoExchange. Every call
 * but /Time needs a fresh Bearer token of the Identity stand-in, else 401.
 */
package stubs;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.cert.X509Certificate;
import java.time.OffsetDateTime;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.UUID;
import java.util.concurrent.ConcurrentLinkedQueue;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

public final class TakoDps extends StubServer {
    /** The receiving systems of the configuration: one saves over REST, one into a folder. */
    public static final String SYS_REST = "TAKOREST";
    public static final String SYS_FILE = "TAKOFILE";
    private static final String DSIG = "http://www.w3.org/2000/09/xmldsig#";

    private final StubWorld world;
    private final Identity identity;
    private final TakoExchange exchange;
    public final Path dir;
    public volatile String sendType = "REST";
    /** Signed messages waiting for /Message/Receive: {xmlb64, correlationId}. */
    public final Queue<String[]> inbox = new ConcurrentLinkedQueue<>();
    /** Verified documents the service sent, in order. */
    public final List<Document> sent = Collections.synchronizedList(new ArrayList<>());

    public TakoDps(StubWorld world, Identity identity, TakoExchange exchange, Path dir, int port) throws IOException {
        super(port);
        this.world = world;
        this.identity = identity;
        this.exchange = exchange;
        this.dir = dir.toAbsolutePath();
        for (String d : new String[] {"out", "outSigned", "sent", "errors", "sendResult", "in", "inSigned"}) {
            Files.createDirectories(this.dir.resolve(d));
        }
        server.createContext("/t2bu/Time", ex -> reply(ex, 200, "application/json",
                ('"' + OffsetDateTime.now().truncatedTo(ChronoUnit.SECONDS).format(DateTimeFormatter.ISO_OFFSET_DATE_TIME) + '"')
                        .getBytes(StandardCharsets.UTF_8)));
        server.createContext("/t2bu/Message/Receive", bearer(this::receive));
        server.createContext("/t2bu/Message/Send", bearer(this::send));
        server.createContext("/t2bu/dps/SendProcessConfig.ashx", bearer(this::sendConfig));
        server.createContext("/t2bu/dps/ReceiveProcessConfig.ashx", bearer(this::receiveConfig));
        server.start();
    }

    @Override
    public String url() {
        return super.url() + "/t2bu";
    }

    public String folder(String name) {
        return dir.resolve(name).toString();
    }

    interface Call {
        void handle(HttpExchange ex) throws Exception;
    }

    HttpHandler bearer(Call next) {
        return ex -> {
            try {
                if (identity.bearer(ex.getRequestHeaders().getFirst("Authorization"))) {
                    next.handle(ex);
                } else {
                    Identity.json(ex, 401, Map.of("status", "Error", "message", "stale or missing token"));
                }
            } catch (Exception e) {
                Identity.json(ex, 400, Map.of("status", "Error", "message", String.valueOf(e)));
            }
        };
    }

    /** Signs an unsigned Xchg with the world's DPS key and queues it for /Message/Receive. */
    public void queue(String xml) throws Exception {
        Document doc = StubXades.parse(xml.getBytes(StandardCharsets.UTF_8));
        StubXades.sign(doc, (Element) doc.getElementsByTagName("Sgntr").item(0), world.key("dps"));
        // The service checks the signer against the CRLs the signature carries: the CA's CRL in KeyInfo.
        Element crl = doc.createElementNS(DSIG, "ds:X509CRL");
        crl.setTextContent(Base64.getEncoder().encodeToString(world.crl("ca").getEncoded()));
        doc.getElementsByTagNameNS(DSIG, "X509Data").item(0).appendChild(crl);
        inbox.add(new String[] {Base64.getEncoder().encodeToString(StubXades.bytes(doc)), UUID.randomUUID().toString()});
    }

    private void receive(HttpExchange ex) throws IOException {
        String[] next = inbox.poll();
        if (null == next) {
            Identity.json(ex, 200, Map.of("status", "Done", "data", Map.of()));
        } else {
            Identity.json(ex, 200, Map.of("status", "Success", "data", Map.of("xmlb64", next[0], "correlationId", next[1])));
        }
    }

    private void send(HttpExchange ex) throws Exception {
        Map<?, ?> data = (Map<?, ?>) Identity.body(ex).get("data");
        Document doc = verified(world, (String) data.get("xmlb64"));
        sent.add(doc);
        Object cid = null != data.get("correlationId") ? data.get("correlationId") : UUID.randomUUID().toString();
        String result = "<SendResult><CorrelationId>" + cid + "</CorrelationId><PyldIdr>" + text(doc, "PyldIdr")
                + "</PyldIdr><DocTp>" + text(doc, "DocTp") + "</DocTp><Status>ACCP</Status></SendResult>";
        Identity.json(ex, 200, Map.of("status", "Success", "message", "Accepted " + text(doc, "PyldIdr"), "data",
                Map.of("correlationId", cid, "xmlb64", Base64.getEncoder().encodeToString(result.getBytes(StandardCharsets.UTF_8)))));
    }

    /** The decoded document, once its signature verifies and a world CA issued its signer. */
    static Document verified(StubWorld world, String xmlb64) throws Exception {
        Document doc = StubXades.parse(Base64.getDecoder().decode(xmlb64));
        X509Certificate cert = StubXades.verify(doc);
        cert.checkValidity();
        cert.verify(world.key("ca").getCertificate().getPublicKey());
        return doc;
    }

    static String text(Document doc, String tag) {
        Element e = (Element) doc.getElementsByTagName(tag).item(0);
        return null == e ? "" : e.getTextContent();
    }

    private void sendConfig(HttpExchange ex) throws IOException {
        Map<String, Object> c = new LinkedHashMap<>();
        c.put("SendType", sendType);
        c.put("OutPath", folder("out"));
        c.put("OutSignedPath", folder("outSigned"));
        c.put("SentPath", folder("sent"));
        c.put("ErrorsPath", folder("errors"));
        c.put("SendResultPath", folder("sendResult"));
        c.put("SendResultURL", exchange.url() + "/SendResult");
        c.put("NextMsgURL", exchange.url() + "/NextMsg");
        c.put("SaveOutSignedURL", exchange.url() + "/SaveOutSigned");
        c.put("SendPASTimeout", 30.0);
        c.put("SendDISTimeout", 30.0);
        Identity.json(ex, 200, Map.of("success", true, "config", c));
    }

    private void receiveConfig(HttpExchange ex) throws IOException {
        List<Map<String, Object>> systems = new ArrayList<>();
        for (String[] s : new String[][] {{SYS_REST, "REST"}, {SYS_FILE, "FILE"}}) {
            Map<String, Object> c = new LinkedHashMap<>();
            c.put("System", s[0]);
            c.put("ReceiveType", s[1]);
            c.put("SaveInURL", exchange.url() + "/SaveIn");
            c.put("SaveInSignedURL", exchange.url() + "/SaveInSigned");
            c.put("InPath", folder("in"));
            c.put("InSignedPath", folder("inSigned"));
            c.put("ReceiveDISTimeout", 30.0);
            systems.add(c);
        }
        Identity.json(ex, 200, Map.of("success", true, "config", Map.of("ReceivePASTimeout", 30.0), "systems", systems));
    }

    /**
     * An unsigned Xchg with an empty Sgntr, in the shape the service reads: payload id, sender
     * and receiver BIC, the receiving system, document type, an optional related message id and
     * the Document's content.
     */
    public static String xchg(String id, String from, String to, String system, String docType, String related,
            String document) {
        String now = OffsetDateTime.now().truncatedTo(ChronoUnit.SECONDS).toLocalDateTime().toString();
        return "<Xchg><PyldDesc><PyldDtls><PyldIdr>" + id + "</PyldIdr><CreDtAndTm>" + now + "</CreDtAndTm></PyldDtls>"
                + "<ApplSpcfcInf><SysUsr>DPS</SysUsr><Sgntr/></ApplSpcfcInf><MnfstDtls><DocTp>" + docType
                + "</DocTp></MnfstDtls></PyldDesc><Pyld><BizData><AppHdr>"
                + "<Fr><FIId><FinInstnId><BICFI>" + from + "</BICFI></FinInstnId></FIId></Fr>"
                + "<To><FIId><FinInstnId><BICFI>" + to + "</BICFI></FinInstnId></FIId></To>"
                + "<BizMsgIdr>" + id + "</BizMsgIdr><BizSvc>" + system + "</BizSvc>"
                + "<MktPrctc><Regy>TAKO</Regy><Id>T2</Id></MktPrctc><CreDt>" + now + "</CreDt><Prty>NORM</Prty>"
                + (null == related ? "" : "<Rltd><BizMsgIdr>" + related + "</BizMsgIdr></Rltd>")
                + "</AppHdr><Document>" + document + "</Document></BizData></Pyld></Xchg>";
    }

    /** The Document of an admi.007 receipt for message ref with status code sts. */
    public static String receipt(String ref, String sts) {
        return "<RctAck><MsgId><CreDtTm>" + OffsetDateTime.now().toLocalDateTime().withNano(0) + "</CreDtTm></MsgId><Rpt><RltdRef><Ref>"
                + ref + "</Ref></RltdRef><ReqHdlg><StsCd>" + sts + "</StsCd></ReqHdlg></Rpt></RctAck>";
    }
}

/*
 * Stand-in for the time-stamp authority (config tsa_url): an RFC 3161 responder. It answers a POST
 * of a DER TimeStampReq (application/timestamp-query) with a DER TimeStampResp, granted, whose token
 * is signed with the stub world's `tsa` key (critical timeStamping EKU, issued by the local CA).
 */
package stubs;

import java.io.IOException;
import java.math.BigInteger;
import java.security.KeyStore;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.Date;
import java.util.concurrent.atomic.AtomicLong;

import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.cert.jcajce.JcaCertStore;
import org.bouncycastle.cms.jcajce.JcaSimpleSignerInfoGeneratorBuilder;
import org.bouncycastle.operator.jcajce.JcaDigestCalculatorProviderBuilder;
import org.bouncycastle.tsp.TSPAlgorithms;
import org.bouncycastle.tsp.TimeStampRequest;
import org.bouncycastle.tsp.TimeStampResponse;
import org.bouncycastle.tsp.TimeStampResponseGenerator;
import org.bouncycastle.tsp.TimeStampTokenGenerator;

import com.sun.net.httpserver.HttpExchange;

public final class Tsa extends StubServer {
    private static final ASN1ObjectIdentifier POLICY = new ASN1ObjectIdentifier("1.3.6.1.4.1.99999.1.1");
    private final KeyStore.PrivateKeyEntry key;
    private final AtomicLong serial = new AtomicLong(System.currentTimeMillis());

    public Tsa(StubWorld world, int port) throws Exception {
        super(port);
        key = world.key("tsa");
        server.createContext("/", this::stamp);
        server.start();
    }

    @Override
    public String url() {
        return super.url() + "/tsa";
    }

    private void stamp(HttpExchange ex) throws IOException {
        String type = ex.getRequestHeaders().getFirst("Content-Type");
        if (!"POST".equals(ex.getRequestMethod()) || null == type || !type.startsWith("application/timestamp-query")) {
            // Errors go back as a plain-text HTTP 400. RFC 3161 instead has a TSA answer a bad
            // request with a rejection TimeStampResp that carries a failure code.
            reply(ex, 400, "text/plain", "POST application/timestamp-query expected".getBytes());
            return;
        }
        try {
            TimeStampRequest req = new TimeStampRequest(ex.getRequestBody().readAllBytes());
            X509Certificate cert = (X509Certificate) key.getCertificate();
            TimeStampTokenGenerator gen = new TimeStampTokenGenerator(
                    new JcaSimpleSignerInfoGeneratorBuilder().build("SHA256withRSA", key.getPrivateKey(), cert),
                    new JcaDigestCalculatorProviderBuilder().build().get(
                            new org.bouncycastle.asn1.x509.AlgorithmIdentifier(TSPAlgorithms.SHA1)),
                    POLICY);
            gen.addCertificates(new JcaCertStore(Arrays.asList(key.getCertificateChain())));
            TimeStampResponse resp = new TimeStampResponseGenerator(gen, TSPAlgorithms.ALLOWED)
                    .generateGrantedResponse(req, BigInteger.valueOf(serial.incrementAndGet()), new Date());
            reply(ex, 200, "application/timestamp-reply", resp.getEncoded());
        } catch (Exception e) {
            reply(ex, 400, "text/plain", String.valueOf(e).getBytes());
        }
    }
}

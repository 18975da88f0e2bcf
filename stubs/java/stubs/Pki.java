/*
 * Stand-in for the PKI: serves the CRLs of the stub world's CAs at their distribution points
 * (/crl/NAME.crl) and answers /pki/cert/?DIGEST and /pki/crl/?DIGEST with the certificate or CRL
 * whose SHA-1 or SHA-256 digest matches, as XAdES QualifyingProperties.
 */
package stubs;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.security.cert.Certificate;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;

import com.sun.net.httpserver.HttpExchange;

public final class Pki extends StubServer {
    private final StubWorld world;
    /** How many /pki look-ups were answered, so a test can tell a cached read from a fetch. */
    public volatile int lookups;

    public Pki(StubWorld world, int port) throws IOException {
        super(port);
        this.world = world;
        server.createContext("/crl/", this::crl);
        server.createContext("/pki/cert/", ex -> lookup(ex, certificates(), "CertificateValues", "EncapsulatedX509Certificate"));
        server.createContext("/pki/crl/", ex -> lookup(ex, crls(), "RevocationValues", "CRLValues", "EncapsulatedCRLValue"));
        server.start();
    }

    private void crl(HttpExchange ex) throws IOException {
        Path file = world.file(ex.getRequestURI().getPath().substring("/crl/".length()));
        if (!file.getFileName().toString().endsWith(".crl") || !Files.exists(file)) {
            reply(ex, 404, "text/plain", new byte[0]);
            return;
        }
        reply(ex, 200, "application/pkix-crl", Files.readAllBytes(file));
    }

    private List<byte[]> certificates() throws IOException {
        List<byte[]> found = new ArrayList<>();
        try (DirectoryStream<Path> files = Files.newDirectoryStream(world.dir, "*.p12")) {
            for (Path p : files) {
                String name = p.getFileName().toString();
                if (name.equals("truststore.p12")) continue; // CA certificates only, no key entry
                for (Certificate c : world.key(name.substring(0, name.length() - 4)).getCertificateChain()) {
                    found.add(c.getEncoded());
                }
            }
        } catch (Exception e) {
            throw new IOException(e);
        }
        return found;
    }

    private List<byte[]> crls() throws IOException {
        List<byte[]> found = new ArrayList<>();
        try (DirectoryStream<Path> files = Files.newDirectoryStream(world.dir, "*.crl")) {
            for (Path p : files) found.add(Files.readAllBytes(p));
        }
        return found;
    }

    private void lookup(HttpExchange ex, List<byte[]> candidates, String... path) throws IOException {
        lookups++;
        String query = ex.getRequestURI().getQuery();
        byte[] digest;
        try {
            digest = Base64.getDecoder().decode(null == query ? "" : query.trim().replace(' ', '+'));
        } catch (IllegalArgumentException e) {
            digest = new byte[0];
        }
        String alg = digest.length == 20 ? "SHA-1" : digest.length == 32 ? "SHA-256" : null;
        for (byte[] candidate : candidates) {
            try {
                if (null != alg && MessageDigest.isEqual(digest, MessageDigest.getInstance(alg).digest(candidate))) {
                    StringBuilder xml = new StringBuilder("<QualifyingProperties>");
                    for (String name : path) xml.append('<').append(name).append('>');
                    xml.append(Base64.getEncoder().encodeToString(candidate));
                    for (int i = path.length - 1; i >= 0; i--) xml.append("</").append(path[i]).append('>');
                    xml.append("</QualifyingProperties>");
                    reply(ex, 200, "text/xml; charset=UTF-8", xml.toString().getBytes(StandardCharsets.UTF_8));
                    return;
                }
            } catch (Exception e) {
                throw new IOException(e);
            }
        }
        reply(ex, 404, "text/plain", "unknown digest".getBytes(StandardCharsets.UTF_8));
    }
}

/*
 * Stand-in, not part of the service: the local PKI world that the remote parties would own.
 * It makes a local CA and an LB-LITAS-CA with their CRLs, a PKCS12 trust store, signing keys
 * issued by those CAs, the DPS and time-stamp authority certificates, and the certStore folder,
 * then writes the service's config file and starts the other stand-ins of this folder.
 *
 *   StubWorld make DIR            make the material (kept when it is already there)
 *   StubWorld serve DIR [GROUP]   make it, start the stand-ins and write DIR/security.conf
 */
package stubs;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.cert.CertificateFactory;
import java.security.cert.X509CRL;
import java.security.cert.X509Certificate;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.BasicConstraints;
import org.bouncycastle.asn1.x509.CRLDistPoint;
import org.bouncycastle.asn1.x509.CRLReason;
import org.bouncycastle.asn1.x509.DistributionPoint;
import org.bouncycastle.asn1.x509.DistributionPointName;
import org.bouncycastle.asn1.x509.ExtendedKeyUsage;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.GeneralName;
import org.bouncycastle.asn1.x509.GeneralNames;
import org.bouncycastle.asn1.x509.KeyPurposeId;
import org.bouncycastle.asn1.x509.KeyUsage;
import org.bouncycastle.cert.X509v2CRLBuilder;
import org.bouncycastle.cert.X509v3CertificateBuilder;
import org.bouncycastle.cert.jcajce.JcaX509CRLConverter;
import org.bouncycastle.cert.jcajce.JcaX509v2CRLBuilder;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.operator.ContentSigner;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;

public final class StubWorld {
    public static final String PASS = "changeit";
    /** Host that CertTrustStore rewrites to the service's pki_url. */
    public static final String PKI_HOST = "http://www.pki-host.example";
    /** Serials the service picks its DPS verification and time-stamp certificates by. */
    public static final BigInteger DPS_SERIAL = new BigInteger("499b66760000000000f5", 16);
    public static final BigInteger TSA_SERIAL = new BigInteger("330e4169000000000008", 16);
    private static final long DAY = 24L * 3600 * 1000;

    public final Path dir;

    public StubWorld(Path dir) throws Exception {
        this.dir = dir.toAbsolutePath();
        if (!Files.exists(this.dir.resolve("truststore.p12"))) make();
        if (Files.exists(Paths.get(SoftHsm.MODULE))) SoftHsm.make(this);
    }

    public Path file(String name) {
        return dir.resolve(name);
    }

    /** Private key and certificate of one of the made PKCS12 files (alias = file name). */
    public KeyStore.PrivateKeyEntry key(String name) throws Exception {
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (InputStream in = Files.newInputStream(file(name + ".p12"))) {
            ks.load(in, PASS.toCharArray());
        }
        String alias = ks.aliases().nextElement();
        return (KeyStore.PrivateKeyEntry) ks.getEntry(alias, new KeyStore.PasswordProtection(PASS.toCharArray()));
    }

    public X509CRL crl(String caName) throws Exception {
        try (InputStream in = Files.newInputStream(file(caName + ".crl"))) {
            return (X509CRL) CertificateFactory.getInstance("X.509").generateCRL(in);
        }
    }

    private void make() throws Exception {
        Files.createDirectories(dir.resolve("certStore").resolve("cached"));
        KeyStore trust = KeyStore.getInstance("PKCS12");
        trust.load(null, null);
        KeyStore.PrivateKeyEntry ca = makeCa("ca", "C=LT, O=Evsazo Test, CN=Local Test CA", trust);
        KeyStore.PrivateKeyEntry lbca = makeCa("lbca", "C=LT, O=Evsazo Test, CN=LB-LITAS-CA", trust);
        try (OutputStream out = Files.newOutputStream(file("truststore.p12"))) {
            trust.store(out, PASS.toCharArray());
        }
        makeKey("signer", "C=LT, O=Evsazo Test, CN=Test Signer", ca, "ca", null, null);
        makeKey("lp-person", "C=LT, O=Evsazo Test, CN=Test Person", ca, "ca", null, null);
        makeKey("uidsigner", "C=LT, O=Evsazo Test, CN=UID Signer, UID=LT-UID-SIGNER", ca, "ca", null, null);
        makeKey("lbsigner", "C=LT, O=Evsazo Test, CN=LB Signer", lbca, "lbca", null, null);
        X509Certificate revoked = makeKey("revoked", "C=LT, O=Evsazo Test, CN=Revoked Signer", ca, "ca", null, null);
        X509Certificate dps = makeKey("dps", "C=LT, O=Evsazo Test, CN=Test DPS", ca, "ca", DPS_SERIAL, null);
        X509Certificate tsa = makeKey("tsa", "C=LT, O=Evsazo Test, CN=Test TSA", ca, "ca", TSA_SERIAL, KeyPurposeId.id_kp_timeStamping);
        Files.write(dir.resolve("certStore").resolve("dps.cer"), dps.getEncoded());
        Files.write(dir.resolve("certStore").resolve("tsa.cer"), tsa.getEncoded());
        writeCrl("ca", ca, revoked);
        writeCrl("lbca", lbca, null);
    }

    private static ContentSigner signer(PrivateKey key) throws Exception {
        return new JcaContentSignerBuilder("SHA256withRSA").build(key);
    }

    private static KeyPair rsa() throws Exception {
        KeyPairGenerator gen = KeyPairGenerator.getInstance("RSA");
        gen.initialize(2048);
        return gen.generateKeyPair();
    }

    private static CRLDistPoint crlDistPoint(String caName) {
        GeneralName url = new GeneralName(GeneralName.uniformResourceIdentifier, PKI_HOST + "/crl/" + caName + ".crl");
        return new CRLDistPoint(new DistributionPoint[] {
            new DistributionPoint(new DistributionPointName(new GeneralNames(url)), null, null)});
    }

    private KeyStore.PrivateKeyEntry makeCa(String name, String subject, KeyStore trust) throws Exception {
        KeyPair kp = rsa();
        long now = System.currentTimeMillis();
        X509v3CertificateBuilder b = new JcaX509v3CertificateBuilder(new X500Name(subject), BigInteger.valueOf(now),
                new Date(now - DAY), new Date(now + 3650 * DAY), new X500Name(subject), kp.getPublic());
        b.addExtension(Extension.basicConstraints, true, new BasicConstraints(true));
        b.addExtension(Extension.keyUsage, true, new KeyUsage(KeyUsage.keyCertSign | KeyUsage.cRLSign));
        b.addExtension(Extension.cRLDistributionPoints, false, crlDistPoint(name));
        X509Certificate cert = new JcaX509CertificateConverter().getCertificate(b.build(signer(kp.getPrivate())));
        trust.setCertificateEntry(name, cert);
        return store(name, kp.getPrivate(), cert, cert);
    }

    private X509Certificate makeKey(String name, String subject, KeyStore.PrivateKeyEntry issuer, String issuerName,
            BigInteger serial, KeyPurposeId purpose) throws Exception {
        KeyPair kp = rsa();
        long now = System.currentTimeMillis();
        X509Certificate ca = (X509Certificate) issuer.getCertificate();
        X509v3CertificateBuilder b = new JcaX509v3CertificateBuilder(ca,
                null != serial ? serial : BigInteger.valueOf(now).shiftLeft(8).add(BigInteger.valueOf(name.hashCode() & 0xff)),
                new Date(now - DAY), new Date(now + 730 * DAY), new X500Name(subject), kp.getPublic());
        b.addExtension(Extension.basicConstraints, true, new BasicConstraints(false));
        b.addExtension(Extension.cRLDistributionPoints, false, crlDistPoint(issuerName));
        if (null != purpose) {
            b.addExtension(Extension.extendedKeyUsage, true, new ExtendedKeyUsage(purpose));
        } else {
            b.addExtension(Extension.keyUsage, true, new KeyUsage(KeyUsage.digitalSignature | KeyUsage.nonRepudiation));
        }
        X509Certificate cert = new JcaX509CertificateConverter().getCertificate(b.build(signer(issuer.getPrivateKey())));
        store(name, kp.getPrivate(), cert, ca);
        return cert;
    }

    private KeyStore.PrivateKeyEntry store(String name, PrivateKey key, X509Certificate cert, X509Certificate ca)
            throws Exception {
        KeyStore ks = KeyStore.getInstance("PKCS12");
        ks.load(null, null);
        X509Certificate[] chain = cert.equals(ca) ? new X509Certificate[] {cert} : new X509Certificate[] {cert, ca};
        ks.setKeyEntry(name, key, PASS.toCharArray(), chain);
        try (OutputStream out = Files.newOutputStream(file(name + ".p12"))) {
            ks.store(out, PASS.toCharArray());
        }
        return new KeyStore.PrivateKeyEntry(key, chain);
    }

    private void writeCrl(String name, KeyStore.PrivateKeyEntry ca, X509Certificate revoked) throws Exception {
        long now = System.currentTimeMillis();
        X509Certificate caCert = (X509Certificate) ca.getCertificate();
        X509v2CRLBuilder b = new JcaX509v2CRLBuilder(caCert, new Date(now - DAY));
        b.setNextUpdate(new Date(now + 30 * DAY));
        if (null != revoked) b.addCRLEntry(revoked.getSerialNumber(), new Date(now - 3 * DAY), CRLReason.keyCompromise);
        X509CRL crl = new JcaX509CRLConverter().getCRL(b.build(signer(ca.getPrivateKey())));
        Files.write(file(name + ".crl"), crl.getEncoded());
    }

    /** Settings of a local run: trust store, cert store and the PKCS12 signer, overridden by extra. */
    public Path writeConfig(String name, Map<String, String> extra) throws IOException {
        Map<String, String> conf = new LinkedHashMap<>();
        conf.put("type", "PKCS12");
        conf.put("library", file("signer.p12").toString());
        conf.put("pin", PASS);
        conf.put("ca_keystore", file("truststore.p12").toString());
        conf.put("ca_keystore_pass", PASS);
        conf.put("cert_store", file("certStore").toString());
        conf.put("bind_address", "127.0.0.1");
        conf.putAll(extra);
        StringBuilder sb = new StringBuilder();
        conf.forEach((k, v) -> sb.append(k).append('=').append(v).append('\n'));
        Path path = file(name);
        Files.writeString(path, sb.toString());
        return path;
    }

    public static void main(String[] args) throws Exception {
        StubWorld world = new StubWorld(Paths.get(args.length > 1 ? args[1] : "world"));
        System.out.println("Stub world material in " + world.dir);
        if (args.length == 0 || !"serve".equals(args[0])) return;
        Map<String, String> conf = new LinkedHashMap<>();
        conf.put("type", "DEMO");
        conf.put("port", "8080");
        conf.put("sysgroup", args.length > 2 ? args[2] : "LITAS");
        conf.put("pki_url", new Pki(world, 18480).url());
        if (conf.get("sysgroup").contains("LITAS")) {
            LitasDps dps = new LitasDps(world, 18481, conf.get("sysgroup"), world.file("dps-work"));
            conf.put("dps_url", dps.url());
            conf.put("dps_config_url", dps.url());
            conf.put("schedule", "on");
        }
        if ("TAKO".equals(conf.get("sysgroup"))) {
            Identity identity = new Identity(world, 18481, "user1", "pass1");
            TakoDps dps = new TakoDps(world, identity, new TakoExchange(world, identity, 18483), world.file("tako"), 18482);
            conf.put("type", "PKCS12");
            conf.put("library", world.file("uidsigner.p12").toString());
            conf.put("identity_url", identity.url());
            conf.put("identity_user", identity.user);
            conf.put("identity_pass", identity.pass);
            conf.put("dps_url", dps.url());
            conf.put("dps_config_url", dps.url());
            conf.put("schedule", "on");
        }
        conf.put("tsa_url", new Tsa(world, 18484).url());
        System.out.println("Service config: " + world.writeConfig("security.conf", conf));
        // the same settings with the other key providers (PKCS11: SOFTHSM2_CONF=DIR/softhsm2.conf)
        conf.put("type", "PKCS12");
        conf.putIfAbsent("use_dps_time", "off");
        world.writeConfig("security-pkcs12.conf", conf);
        Map<String, String> lb = new LinkedHashMap<>(conf);
        lb.putAll(Map.of("library", world.file("lbsigner.p12").toString(), "alias", "lbsigner"));
        world.writeConfig("security-lbsigner.conf", lb);
        conf.putAll(Map.of("type", "PKCS11", "library", SoftHsm.MODULE, "alias", SoftHsm.LABEL));
        world.writeConfig("security-pkcs11.conf", conf);
    }
}

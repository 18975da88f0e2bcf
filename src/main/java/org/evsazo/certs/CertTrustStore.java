package org.evsazo.certs;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.SignatureException;
import java.security.cert.CRLException;
import java.security.cert.CertPath;
import java.security.cert.CertPathBuilder;
import java.security.cert.CertPathBuilderException;
import java.security.cert.CertPathBuilderResult;
import java.security.cert.CertPathValidator;
import java.security.cert.CertPathValidatorException;
import java.security.cert.CertStore;
import java.security.cert.CertStoreException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateExpiredException;
import java.security.cert.CertificateNotYetValidException;
import java.security.cert.CollectionCertStoreParameters;
import java.security.cert.PKIXBuilderParameters;
import java.security.cert.PKIXCertPathChecker;
import java.security.cert.PKIXParameters;
import java.security.cert.X509CRL;
import java.security.cert.X509CRLEntry;
import java.security.cert.X509CertSelector;
import java.security.cert.X509Certificate;
import java.text.ParseException;
import java.time.Instant;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.evsazo.server.ConsoleServlet;
import org.evsazo.server.LogWrapper;
import org.bouncycastle.asn1.ASN1InputStream;
import org.bouncycastle.asn1.ASN1Primitive;
import org.bouncycastle.asn1.DERIA5String;
import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.x509.CRLDistPoint;
import org.bouncycastle.asn1.x509.DistributionPoint;
import org.bouncycastle.asn1.x509.DistributionPointName;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.GeneralName;
import org.bouncycastle.asn1.x509.GeneralNames;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.slf4j.event.Level;

import xades4j.utils.FileSystemDirectoryCertStore;
import xades4j.utils.StringUtils;
import xades4j.verification.UnexpectedJCAException;

/**
 * Holds the trust anchors, the verification and timestamp certificates, their CRL distribution
 * URLs and loaded CRLs, and runs PKIX path building and validation against them.
 */
public class CertTrustStore {

    /**
     * Non-static inner class, so an instance needs an enclosing CertTrustStore. It lets listed
     * critical extensions pass PKIX processing instead of failing as unrecognised.
     */
    public class IgnoringOidChecker extends PKIXCertPathChecker {
        private final Set<String> ignoredOids;
        public IgnoringOidChecker(Set<String> ignoredOids) {  this.ignoredOids = ignoredOids;  }
        @Override public void init(boolean forward) { }
        /**
         * Forward checking is supported and init does nothing because the checker keeps no
         * per-path state, so the builder can call it in either direction.
         */
        @Override public boolean isForwardCheckingSupported() { return true; }
        /**
         * Reporting the ignored OIDs as supported is what makes the PKIX engine pass them to
         * check() rather than rejecting the certificate.
         */
        @Override public Set<String> getSupportedExtensions() { return ignoredOids; }
        @Override
        public void check(Certificate cert, Collection<String> unresolvedCritExts) throws CertPathValidatorException {
            if (cert instanceof X509Certificate xcert) {
                Set<String> critOids = xcert.getCriticalExtensionOIDs();
                if (critOids != null) {
                    // Only OIDs in the ignored set are removed, so any other unhandled critical
                    // extension still fails validation.
                    for (String oid : new HashSet<>(critOids))
                        if (ignoredOids.contains(oid)) unresolvedCritExts.remove(oid);
                }
            }
        }
    }

    private static Logger log = LoggerFactory.getLogger(CertTrustStore.class);

    /** Base PKI host used to anchor all PKI operations. */
    public static final String DEFAULT_PKI_HOST = "www.pki-host.example";

    /** Default Base PKI URL (scheme + host, no path/query). */
    public static final String FULL_DEFAULT_PKI = "http://" + DEFAULT_PKI_HOST;

    /**
     * Optional PKI domain override.
     * If set, PKI URL host is replaced.
     * Matches format FULL_DEFAULT_PKI (http(s)://host).
     */
    public static String PKI_DOMAIN = null;

    /** Default digest algorithm for PKI references. */
    public static final String PKI_REF_DIGEST_ALG = "SHA-1";

    /**
     * One hour in milliseconds (3600 * 1000 = 3,600,000), computed in long arithmetic.
     */
    public static final long HOUR = 3600L * 1000L;

    protected KeyStore trustKeyStore = null;

    public KeyStore getKeyStore() { return trustKeyStore; }

    /**
     * Each inner list holds the filtered CRL URLs of one certificate.
     */
    protected List<List<String>> crlUrlList = new ArrayList<List<String>>();

    public List<List<String>> getCrlUrlList() { return crlUrlList; }

    /**
     * Null means no filtering. Entries are URL prefixes, not whole URLs.
     */
    public static List<String> CRL_EXCLUDE_LIST = null;

    protected List<String> crlExcludeUrlList = new ArrayList<>();

    public List<String> getCrlExcludeUrlList() { return crlExcludeUrlList; }

    public static String TRUSTED_CA_KEY_STORE_PATH = null;
    public static final String TRUSTED_CA_KEY_STORE_TYPE = "pkcs12";
    public static String TRUSTED_CA_KEY_STORE_PASSWORD = "CHANGE_ME";

    protected X509Certificate verifyCert = null;

    public X509Certificate getVerifyCertificate() { return verifyCert; }

    protected Collection<X509Certificate> timeStampCerts = new ArrayList<X509Certificate>();

    public Collection<X509Certificate> getTimeStampCertificates() { return timeStampCerts; }

    public static String DEFAULT_CERT_STORE_PATH = null;
    private Collection<X509CRL> listCrls = new ArrayList<X509CRL>();

    public Collection<X509CRL> getCrlList() { return listCrls; }

    /** Map PKI URI digest length (bytes) to the corresponding java.security.MessageDigest algorithm name. */
    private static String pkiDigestAlgFor(int len) {
        // The algorithm is chosen from the digest length alone, e.g. 20 bytes gives SHA-1 and 32
        // bytes gives SHA-256. Any other length gives null.
        switch (len) {
            case 20 -> { return "SHA-1"; }
            case 28 -> { return "SHA-224"; }
            case 32 -> { return "SHA-256"; }
            case 48 -> { return "SHA-384"; }
            case 64 -> { return "SHA-512"; }
            default -> { return null; }
        }
    }

    /**
     * Extract and Base64-decode the raw digest from a PKI URI query (the substring
     * after the final {@code '?'}), turning spaces back into {@code +}. Returns null if
     * there is no non-empty query or it is not valid Base64.
     */
    public static byte[] pkiDigestFromUri(String uri) {
        // The last '?' starts the query. A trailing '?' or no '?' yields null.
        int q = (null == uri) ? -1 : uri.lastIndexOf('?');
        if (q < 0 || q == uri.length() - 1) return null;
        // Trimming before replacing drops outer spaces instead of turning them into '+'. Inner
        // spaces, as left by form-style decoding of '+', are restored, so "AB C=" becomes "AB+C=".
        String b64 = uri.substring(q + 1).trim().replace(' ', '+');
        try { return Base64.getDecoder().decode(b64); }
        catch (IllegalArgumentException e) { return null; }
    }

    /**
     * True iff the URI-decoded digest bytes equal the locally-computed digest of the
     * encoded bytes, matching the algorithm by digest length.
     */
    public static boolean matchesPkiDigest(byte[] expected, byte[] encoded)
            throws NoSuchAlgorithmException {
        // A missing digest is a mismatch, but an unknown length throws, so callers can tell a
        // malformed URI from a wrong digest.
        if (null == expected) return false;
        String alg = pkiDigestAlgFor(expected.length);
        if (null == alg) throw new NoSuchAlgorithmException(
                "Unrecognised PKI URI digest length: " + expected.length + " bytes");
        return MessageDigest.isEqual(expected, MessageDigest.getInstance(alg).digest(encoded));
    }

    /** Build the PKI URI by assembling scheme+authority of {@link #FULL_DEFAULT_PKI}
     *  with the given absolute path and base64 query. */
    public static String buildPkiUri(String path, String digestBase64) {
        try {
            URI u = new URI(FULL_DEFAULT_PKI);
            // This constructor quotes characters that are illegal in path or query. It throws, and
            // so this method throws IllegalStateException, when the path is not absolute, because
            // an authority is present.
            return new URI(u.getScheme(), u.getAuthority(), path, digestBase64, null).toString();
        } catch (URISyntaxException e) {
            throw new IllegalStateException("Cannot build PKI URI from <" + FULL_DEFAULT_PKI
                    + "> and <" + path + ">", e);
        }
    }

    /**
     * True only for a {@code http}/{@code https} URI with host exactly
     * {@link #DEFAULT_PKI_HOST} (case-insensitive, no userinfo) whose path equals
     * {@code expectedPath} and which carries a non-empty query.
     */
    public static boolean isPkiUri(String uri, String expectedPath) {
        if (null == uri || uri.isEmpty()) return false;
        URI u;
        try { u = new URI(uri); } catch (URISyntaxException e) { return false; }
        String scheme = u.getScheme();
        // Scheme and host are compared case-insensitively, the path exactly in decoded form.
        // Userinfo is refused and any port is accepted.
        if (!("http".equalsIgnoreCase(scheme) || "https".equalsIgnoreCase(scheme))) return false;
        if (null != u.getUserInfo()) return false;
        if (!DEFAULT_PKI_HOST.equalsIgnoreCase(u.getHost())) return false;
        if (!expectedPath.equals(u.getPath())) return false;
        // The raw query is tested, so a query made only of percent-escapes still counts as
        // non-empty.
        String q = u.getRawQuery();
        return null != q && !q.isEmpty();
    }

    /**
     * Loads all required certificates and also initiate default CRL Urls
     * @throws CertificateException
     * @throws CRLException
     * @throws CertStoreException
     * @throws IOException
     * @throws KeyStoreException
     * @throws NoSuchAlgorithmException
     */
    public CertTrustStore() throws CertificateException, CRLException,
            CertStoreException, IOException, KeyStoreException, NoSuchAlgorithmException {
        LogWrapper.log(log, Level.INFO, "Initializing Certificate Store");
        // The trust store must load first: it clears crlUrlList, and doing it later would drop the
        // verification and timestamp URLs.
        loadTrustKeyStore();
        loadTrustedVerificationCertificates();
    }

    /**
     * Rewrite scheme and host of a PKI URL to the configured PKI_DOMAIN
     * (or {@link #FULL_DEFAULT_PKI} if PKI_DOMAIN is not set).
     * Non-PKI or unparsable URLs are returned unchanged.
     *
     * @param  uri URL to rewrite
     * @return URL with scheme and domain taken from PKI_DOMAIN
     */
    public static String rewritePkiUri(String uri) {
        // PKI_DOMAIN must carry the scheme and no trailing slash, since the raw path starting with
        // '/' is appended directly.
        String target = !StringUtils.isNullOrEmptyString(PKI_DOMAIN)
                ? PKI_DOMAIN : FULL_DEFAULT_PKI;
        try {
            // A null uri makes this constructor throw NullPointerException, which is not caught
            // here.
            URI u = new URI(uri);
            if (!DEFAULT_PKI_HOST.equalsIgnoreCase(u.getHost())) return uri;
            return target + u.getRawPath()
                   + (u.getRawQuery() != null ? "?" + u.getRawQuery() : "");
        } catch (URISyntaxException e) { return uri; }
    }

    /**
     * Returns the ASN.1 object of the requested X.509 extension,
     * or null if the extension is absent or cannot be read.
     *
     * @param  cert    certificate that is inspected
     * @param  oid     requested extension ID
     */
    public ASN1Primitive getExtensionValue(X509Certificate cert, String oid) {
        byte[] extensionValue = cert.getExtensionValue(oid);
        if (extensionValue == null) return null; // extension not present
        try {
            // getExtensionValue returns the value wrapped in a DER OCTET STRING, so the outer read
            // unwraps it and the inner read parses the extension itself.
            ASN1InputStream outerReader = new ASN1InputStream(extensionValue);
            DEROctetString oct = (DEROctetString) outerReader.readObject();
            outerReader.close();
            ASN1InputStream innerReader = new ASN1InputStream(oct.getOctets());
            ASN1Primitive ret = innerReader.readObject();
            innerReader.close();
            return ret;
        } catch (IOException e) {
            LogWrapper.logException(log, e);
            return null;
        }
    }

    /**
     * Loads all CRL distribution point URLs of the certificate by extracting ASN1
     * @param cert  certificate that is inspected
     */
    public List<String> getCRLDistributionPoint(X509Certificate cert) throws IOException {
        List<String> crlUrls = new ArrayList<String>();
        ASN1Primitive primitive = getExtensionValue(cert, Extension.cRLDistributionPoints.getId());
        if (primitive == null) return crlUrls;

        CRLDistPoint crlDistPoint = CRLDistPoint.getInstance(primitive);
        DistributionPoint[] distributionPoints = crlDistPoint.getDistributionPoints();

        for (DistributionPoint distributionPoint : distributionPoints) {
            DistributionPointName dpn = distributionPoint.getDistributionPoint();
            // Only fullName points are used. Points that name only a CRL issuer or use
            // nameRelativeToCRLIssuer are skipped.
            if (dpn == null || dpn.getType() != DistributionPointName.FULL_NAME) continue;
            // Look for URIs in fullName
            GeneralName[] genNames = GeneralNames.getInstance(dpn.getName()).getNames();
            for (GeneralName genName : genNames) {
                // Only URI names are kept, which still includes ldap: URIs. Directory and other
                // name forms are skipped.
                if (genName.getTagNo() != GeneralName.uniformResourceIdentifier) continue;
                String url = DERIA5String.getInstance(genName.getName()).getString();
                crlUrls.add(url);
            }
        }
        return crlUrls;
    }

    /**
     * Load CA certificates from initial key store.
     * @throws KeyStoreException
     * @throws NoSuchAlgorithmException
     * @throws CertStoreException
     * @throws CertificateException
     * @throws IOException
     * @throws CRLException
     */
    protected void loadTrustKeyStore()
            throws KeyStoreException, NoSuchAlgorithmException, CertStoreException,
                    CertificateException, IOException, CRLException {

        if (null == TRUSTED_CA_KEY_STORE_PATH) {
            LogWrapper.log(log, Level.WARN, "Trust certificate path is not set");
            return;
        }
        LogWrapper.log(log, Level.INFO, "Loading Trust certificates");
        // The list is cleared only when a path is set, so with no path an earlier list stays as it
        // was.
        crlUrlList.clear(); //clear list before re-loading

        LogWrapper.log(log, Level.INFO, "Trying to load Trust certificates from: "
                + new File(TRUSTED_CA_KEY_STORE_PATH).getAbsolutePath());

        // Load CA certificates as keystore
        trustKeyStore = KeyStore.getInstance(TRUSTED_CA_KEY_STORE_TYPE);
        try (FileInputStream keyStoreIn = new FileInputStream(new File(TRUSTED_CA_KEY_STORE_PATH))) {
            trustKeyStore.load(keyStoreIn, TRUSTED_CA_KEY_STORE_PASSWORD.toCharArray());
        }

        LogWrapper.log(log, Level.INFO, "Listing Trust certificate keystore entries");
        Enumeration<String> aliases = trustKeyStore.aliases();
        while (aliases.hasMoreElements()) {
            String alias = aliases.nextElement();
            X509Certificate testCert = (X509Certificate) trustKeyStore.getCertificate(alias);
            LogWrapper.log(log, Level.INFO, "<" + alias + "> trust certificate subject DN: "
                + testCert.getSubjectDN().getName() + " serial: " + testCert.getSerialNumber().toString(16));
            // An expired or not yet valid trust certificate throws here and aborts the load,
            // leaving the remaining aliases unprocessed and crlUrlList partly filled.
            testCert.checkValidity();
            addCertificateCrlUrlToList(testCert);
        }
    }

    /**
     * Load and filter Certificate CRL distribution point addresses using defined exclusion list and add to list
     * of default certificate CRL Urls.
     * @param cert   new certificate for filtering and adding to default CRL list
     * @throws IOException
     */
    public void addCertificateCrlUrlToList(X509Certificate cert) throws IOException {
        List<String> caCheckCrls = getCRLDistributionPoint(cert);
        if (caCheckCrls.isEmpty()) return;
        List<String> filteredCrlUrlList = new ArrayList<>();
        for (String crlUrl : caCheckCrls) {
            if (null != CRL_EXCLUDE_LIST) {
                boolean crlIsExcluded = false;
                for (String exclCrlUrl : CRL_EXCLUDE_LIST) {
                    if (crlUrl.startsWith(exclCrlUrl)) {
                        LogWrapper.log(log, Level.INFO, "Crl Url :" + crlUrl + " is in exclusion list");
                        crlIsExcluded = true;
                        break;
                    }
                }
                if (!crlIsExcluded) filteredCrlUrlList.add(crlUrl);
            } else filteredCrlUrlList.add(crlUrl);
        }
        // contains uses List.equals, so a set of URLs counts as a duplicate only in the same
        // order. A certificate whose URLs are all excluded still adds one empty list.
        if (crlUrlList.contains(filteredCrlUrlList))
            LogWrapper.log(log, Level.INFO, "Crl List already contains: " + filteredCrlUrlList);
        else crlUrlList.add(filteredCrlUrlList);
    }

    /**
     * Return X509Certificate that is issuer of cert if it is in loaded trustStore
     * @param cert X509Certificate to be searched for certificate
     * @return CA cert that signed cert or null if its not signed by trusted CA
     * @throws KeyStoreException
     */
    public X509Certificate getTrustedCAIssuerCert(X509Certificate cert) throws KeyStoreException {
        if (null == cert) return null;
        Enumeration<String> aliases = trustKeyStore.aliases();
        while (aliases.hasMoreElements()) {
            String alias = aliases.nextElement();
            X509Certificate caCert = (X509Certificate) trustKeyStore.getCertificate(alias);
            try {
                // Both the name and the signature must match. A failed verify is logged and the
                // search goes on, so CAs sharing a name but using different keys are told apart.
                // The first match wins.
                if (cert.getIssuerX500Principal().equals(caCert.getSubjectX500Principal())) {
                    cert.verify(caCert.getPublicKey());
                    return caCert;
                }
            } catch (Exception e) {
                LogWrapper.logException(log, e);
            }
        }
        return null;
    }

    /**
     * Returns true if Certificate is signed by trusted CA
     * @param cert Certificate to be checked
     * @return true if cert is issued by trusted CA
     * @throws KeyStoreException
     */
    public boolean certificateIssuedByTrustedCA(X509Certificate cert) throws KeyStoreException {
        return null != getTrustedCAIssuerCert(cert);
    }

    /**
     * Find CRL of CA that issued cert
     * @param cert X509Certificate that CA must have signed
     * @param usedCrls Collection of CRLs to search
     * @return CA CRL that signed cert or null if its not signed by trusted CA
     * @throws CRLException
     * @throws NoSuchProviderException
     * @throws NoSuchAlgorithmException
     * @throws KeyStoreException
     * @throws InvalidKeyException
     */
    public X509CRL findCAIssuerCertCRL(X509Certificate cert, Collection<X509CRL> usedCrls)
            throws KeyStoreException, InvalidKeyException, CRLException, NoSuchAlgorithmException,
                NoSuchProviderException, SignatureException {
        X509Certificate caCert = getTrustedCAIssuerCert(cert);
        if (null == caCert) return null;
        for (X509CRL crl : usedCrls) {
            try {
                // A CRL is accepted only if issued under the CA's name and signed by its key. The
                // first such CRL is returned.
                if (crl.getIssuerX500Principal().equals(caCert.getSubjectX500Principal())) {
                     crl.verify(caCert.getPublicKey());
                     return crl;
                }
            } catch (Exception e) {
                LogWrapper.logException(log, e);
            }
        }
        return null;
    }

    /**
     * Load Certificate and check it for validity
     * @param  foundCert Certificate that needs to be loaded
     */
    protected void loadAndCheckCertificate(X509Certificate foundCert) {
        throw new IllegalStateException("Trust Store load and check certificate not implemented");
    }

    /**
     * Load verification and timestamp certificates.
     * @throws CRLException
     * @throws CertStoreException
     * @throws IOException
     */
    protected void loadTrustedVerificationCertificates()
            throws CertificateException, CRLException, CertStoreException, IOException {

        if (null == DEFAULT_CERT_STORE_PATH) {
            LogWrapper.log(log, Level.WARN, "Default certificate store path is not set");
            return;
        }
        FileSystemDirectoryCertStore certStore = new FileSystemDirectoryCertStore(DEFAULT_CERT_STORE_PATH);
        LogWrapper.log(log, Level.INFO, "Listing default stored certificates");
        Collection<? extends Certificate> allCerts = certStore.getStore().getCertificates(null);
        for (Certificate c : allCerts) {
            X509Certificate foundCert = (X509Certificate) c;
            LogWrapper.log(log, Level.INFO, "stored certificate name: " + foundCert.getSubjectDN().getName()
                + ", serial: " + foundCert.getSerialNumber().toString(16));
            loadAndCheckCertificate(foundCert);
        }
        if (null != verifyCert) {
            LogWrapper.log(log, Level.INFO, "validating certificate name: " + verifyCert.getSubjectDN().getName()
                + ", serial: " + verifyCert.getSerialNumber().toString(16));
            verifyCert.checkValidity();
            addCertificateCrlUrlToList(verifyCert);
        } else
            LogWrapper.log(log, Level.WARN,
                "Could not determine verification certificate from available list of stored certificates");
        if (timeStampCerts.size() > 0) {
            for (X509Certificate timeStampCert : timeStampCerts) {
                LogWrapper.log(log, Level.INFO, "timestamp certificate name: "+ timeStampCert.getSubjectDN().getName()
                    + ", serial: " + timeStampCert.getSerialNumber().toString(16));
                addCertificateCrlUrlToList(timeStampCert);
            }
        } else LogWrapper.log(log, Level.WARN, "Unable to load timestamp verification Certificate");
    }

    /**
     * Validating certificate
     * @param cert Certificate to be validated
     * @param date date to use to check certificate revocation list
     * @param crls Collections of Certificate revocation list to use for CRL verification
     * @throws UnexpectedJCAException
     * @throws NoSuchAlgorithmException
     * @throws InvalidAlgorithmParameterException
     * @throws CertificateNotYetValidException
     * @throws CertificateExpiredException
     * @throws KeyStoreException
     * @throws NoSuchProviderException
     * @throws CertPathBuilderException
     * @throws SignatureException
     * @throws InvalidKeyException
     * @throws CRLException
     */
    public void validateCertificate(X509Certificate cert, Date date, Collection<X509CRL> crls)
            throws UnexpectedJCAException, NoSuchAlgorithmException, NoSuchProviderException,
            InvalidAlgorithmParameterException, CertificateExpiredException, CertificateNotYetValidException,
            KeyStoreException, CertPathBuilderException, InvalidKeyException, CRLException, SignatureException,
            CertPathValidatorException {
        // With validation switched off, the method returns without any check and every certificate
        // passes.
        if (!ConsoleServlet.VALIDATE) {
            return;
        }
        LogWrapper.log(log, Level.DEBUG, "Validating certificate " + cert.getSubjectX500Principal());
        if (null != date) cert.checkValidity(date);
        else cert.checkValidity();
        Collection<X509CRL> checkCrls = new ArrayList<X509CRL>();
        // Null crls means no revocation checking. A non-null but empty collection is an error.
        // Non-empty CRLs enable revocation in both builder and validator.
        if (null != crls) {
            if (crls.isEmpty()) throw new CertPathValidatorException(
                    "Unable to find CRLs for certificate <"+ cert.getSubjectX500Principal() + "> validation");
            checkCrls = crls;
        }
        if (!checkCrls.isEmpty()) {
            X509CRL caCrl = findCAIssuerCertCRL(cert, checkCrls);
            // A missing CA CRL only warns here. The PKIX revocation check below still runs over
            // the same CRLs.
            if (null == caCrl) {
                LogWrapper.log(log, Level.WARN, "Unable to find CA CRL for certificate <"
                    + cert.getSubjectX500Principal() + ">");
            } else {
                Date crlDate = null;
                X509CRLEntry crlEntry = caCrl.getRevokedCertificate(cert);
                if (null != crlEntry) {
                    // A revocation counts from one day before its recorded date. With no date the
                    // certificate always fails. A date 12 hours before revocation also fails,
                    // while one 2 days before passes.
                    crlDate = Date.from(crlEntry.getRevocationDate().toInstant().minus(1, ChronoUnit.DAYS));
                    if (null == date || date.after(crlDate))
                    throw new CertPathValidatorException("Certificate has been revoked at "
                            + crlEntry.getRevocationDate());
                }
            }
        }
        // This store holds only CRLs, so the builder must find any issuer certificates among the
        // keystore's trusted entries.
        CertStore crlCertStore = CertStore.getInstance("Collection", new CollectionCertStoreParameters(checkCrls));
        boolean revocationEnabled = !checkCrls.isEmpty();
        PKIXParameters params = new PKIXParameters(getKeyStore());
        params.setRevocationEnabled(revocationEnabled);
        List<CertStore> stores = Collections.singletonList(crlCertStore);
        params.setCertStores(stores);

        // A critical extension with this OID is treated as handled. The checker is added to both
        // builder and validator because each runs its own checks.
        Set<String> ignoreOid = Set.of("1.3.6.1.4.1.311.21.10");
        params.addCertPathChecker(new IgnoringOidChecker(ignoreOid));

        if (null != date) params.setDate(date);
        CertPathValidator validator = CertPathValidator.getInstance("PKIX");

        // Create a CertPathBuilder instance to build the certificate path
        CertPathBuilder builder = CertPathBuilder.getInstance("PKIX");

        // Create a target selector, typically the end-entity certificate
        X509CertSelector selector = new X509CertSelector();
        selector.setCertificate(cert);

        // Set up PKIX parameters for building the certificate path
        PKIXBuilderParameters builderParams = new PKIXBuilderParameters(getKeyStore(), selector);
        builderParams.setCertStores(Collections.singletonList(crlCertStore));
        builderParams.setRevocationEnabled(revocationEnabled);

        if (null != date) builderParams.setDate(date);
        builderParams.addCertPathChecker(new IgnoringOidChecker(ignoreOid));
        // Keeps certificates whose critical certificate policies extension carries qualifiers from
        // being rejected.
        builderParams.setPolicyQualifiersRejected(false);

        try {
            // Build the certificate path
            CertPathBuilderResult buildResult = builder.build(builderParams);
            CertPath certPath = buildResult.getCertPath();

            // Validate the certificate path
            validator.validate(certPath, params);

        } catch (Exception exc) {
            LogWrapper.log(log, Level.ERROR, "Error validating certificate <"
                + cert.getSubjectX500Principal() + ">");
            LogWrapper.logException(log, exc);
            // Rethrowing the caught Exception keeps the original exception type. The compiler
            // accepts it because only the declared checked types can reach this point.
            throw exc;
        }
    }

    /**
     * Loop through all CRLs and return true if any of them are expired.
     * @return true if any of CRLs are expired
     * @throws ParseException
     */
    public boolean checkCrlListIsExpired() throws ParseException {
        for (X509CRL c : listCrls) {
            // The CRL must stay valid one hour past now, so CRLs expiring within the hour are
            // reported as expired early. The first expired CRL returns true, and an empty list
            // returns false.
            Date testDate = Date.from(Instant.now().plus(1, ChronoUnit.HOURS));
            String testCrl = "<" + c.getIssuerX500Principal() + "> [" + c.getThisUpdate().toInstant()
                    + "," + c.getNextUpdate().toInstant() + "] Test Against: " + testDate.toInstant();
            if (c.getThisUpdate().before(testDate) && c.getNextUpdate().after(testDate))
                LogWrapper.log(log, Level.INFO, testCrl + " - CRL is current");
            else {
                LogWrapper.log(log, Level.INFO, testCrl + " - CRL is expired, Retrieving new CRLs");
                return true;
            }
        }
        return false;
    }

    /**
     * Validate default certificates for correctness, validity and revocation using current CRL List.
     * @throws UnexpectedJCAException
     * @throws NoSuchAlgorithmException
     * @throws InvalidAlgorithmParameterException
     * @throws KeyStoreException
     * @throws NoSuchProviderException
     * @throws CertificateException
     * @throws ParseException
     * @throws InvalidKeyException
     * @throws CRLException
     * @throws SignatureException
     * @throws CertPathValidatorException
     * @throws CertPathBuilderException
     */
    public void validateDefaultCertificates() throws UnexpectedJCAException, NoSuchAlgorithmException,
            NoSuchProviderException, InvalidAlgorithmParameterException, KeyStoreException,
            ParseException, InvalidKeyException, CRLException, SignatureException, CertificateException,
            CertPathBuilderException, CertPathValidatorException {
        LogWrapper.log(log, Level.DEBUG, "Validating default certificates");
        // listCrls is never null, so an empty CRL list makes this throw instead of skipping
        // revocation.
        if (null != verifyCert) validateCertificate(verifyCert, null, listCrls);
        if (timeStampCerts.size() > 0) {
            for (X509Certificate timeStampCert : timeStampCerts) {
                X509CRL caCrl = findCAIssuerCertCRL(timeStampCert, listCrls);
                if (null == caCrl) {
                    LogWrapper.log(log, Level.WARN, "Unable to find CA CRL for timestamp certificate <"
                        + timeStampCert.getSubjectX500Principal() + ">");
                    continue;
                }
                Date crlDate = null;
                X509CRLEntry crlEntry = caCrl.getRevokedCertificate(timeStampCert);
                if (null != crlEntry) {
                    crlDate = Date.from(crlEntry.getRevocationDate().toInstant().minus(1, ChronoUnit.DAYS));
                    // The date passed equals the revocation date minus one day, which
                    // validateCertificate recomputes identically. "after" is then false, so the
                    // certificate is judged as of just before its revocation.
                    validateCertificate(timeStampCert, crlDate, listCrls);
                } else {
                    // Not revoked: an expired timestamp certificate is tested without CRLs at the day before its expiry
                    if (timeStampCert.getNotAfter().before(Date.from(Instant.now()))) {
                        // The day is subtracted in local time, so across a daylight saving change
                        // the gap can be 23 or 25 hours. Passing null CRLs disables revocation
                        // checking for this call.
                        LocalDateTime ldt = LocalDateTime.ofInstant(timeStampCert.getNotAfter().toInstant(),
                            ZoneId.systemDefault()).minusDays(1);
                        crlDate = Date.from(ldt.atZone(ZoneId.systemDefault()).toInstant());
                        validateCertificate(timeStampCert, crlDate, null);
                    } else validateCertificate(timeStampCert, crlDate, listCrls);
                }
            }
        }
    }
}

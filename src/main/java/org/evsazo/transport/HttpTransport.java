/*
 * Fetches certificates and certificate revocation lists over HTTP and finds the certificate that
 * verifies a signed XML document. The constructor installs a cookie manager as the JVM-wide cookie
 * handler and creates the disk cache store. createHttpRequest and getResponseAsByteArray are the
 * shared request/response path used by the CRL and PKI loaders. The PKI loaders parse a
 * QualifyingProperties XML reply and check it against the digest carried in the URI, reading and
 * writing a serialized cache file under a lock. getVerificationCertificateFromSignature tries
 * several sources in a fixed order and collects any CRLs it meets into the caller's collection.
 */
package org.evsazo.transport;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectOutputStream;
import java.math.BigInteger;
import java.net.CookieHandler;
import java.net.CookieManager;
import java.net.CookiePolicy;
import java.net.HttpCookie;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.KeyStoreException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.SignatureException;
import java.security.cert.CRLException;
import java.security.cert.CertPathBuilderException;
import java.security.cert.CertPathValidatorException;
import java.security.cert.CertStoreException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509CRL;
import java.security.cert.X509Certificate;
import java.text.ParseException;
import java.time.Clock;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collection;
import java.util.Enumeration;
import java.util.List;
import java.util.concurrent.locks.ReentrantLock;

import javax.net.ssl.SSLSocketFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.xpath.XPathExpressionException;

import org.apache.commons.codec.binary.Hex;
import org.evsazo.Launcher;
import org.evsazo.certs.BolCachedFile;
import org.evsazo.certs.BolFileCacheStore;
import org.evsazo.certs.CertTrustStore;
import org.evsazo.crypto.CryptoCore;
import org.evsazo.server.ConsoleServlet;
import org.evsazo.server.LogWrapper;
import org.evsazo.xml.XmlHelper;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.slf4j.event.Level;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

import xades4j.UnsupportedAlgorithmException;
import xades4j.providers.CertificateValidationException;
import xades4j.providers.impl.DefaultMessageDigestProvider;
import xades4j.verification.UnexpectedJCAException;

/**
 * HTTP 方式数据传输类。
 *
 */
public class HttpTransport {

    private static Logger log = LoggerFactory.getLogger( HttpTransport.class );

    /**
     * Milliseconds: 30 * 1000 = 30000, i.e. 30 seconds, applied separately to both the connect and
     * the read timeout of each request made with it.
     */
    public static final int DEFAULT_TIMEOUT = 30 * 1000;

    public static final String AUTHORIZATION_HEADER = "Authorization";
    public static final String WWW_AUTHENTICATE     = "WWW-Authenticate";

    public static final String SIGN_TYPE_EDOC = "edoc";
    public static final String SIGN_TYPE_XCHG = "xchg";

    public static final String CONTENT_TYPE_HEADER = "Content-Type";
    public static final String ACCEPT_HEADER = "Accept";
    public static final String ACCEPT_CHARSET_HEADER = "Accept-Charset";

    public static final String CT_TEXT_XML          = "text/xml";
    public static final String CT_APPLICATION_JSON  = "application/json";

    /**
     * Evaluates to "charset=UTF-8", since the charset's toString gives its canonical name.
     */
    public static final String CT_CHARSET_UTF8 = "charset=" + StandardCharsets.UTF_8.toString();

    /**
     * Assigned once in the constructor and also installed as the process-wide default handler, so
     * it holds cookies for every HttpURLConnection in the JVM, not only for this instance's
     * requests.
     */
    private CookieManager cookieManager = null;
    private BolFileCacheStore bolFileCache = null;

    /**
     * Guards the cache file reads and the write-then-reread sequence in both PKI loaders; the HTTP
     * download itself runs outside the lock, so two threads missing the same entry may each
     * download it.
     */
    private ReentrantLock cacheLock = new ReentrantLock();

    protected BolFileCacheStore getBolFileCacheStore() {
        return this.bolFileCache;
    }

    public CookieManager getCookieManager() {
        return this.cookieManager;
    }

    /**
     * Returns a fresh list copied from the cookie store, so callers can change the result without
     * altering the stored cookies; with no manager it returns an empty list.
     */
    public List<HttpCookie> getCookies() {
        List<HttpCookie> cookieList = new ArrayList<>();
        if( null != this.cookieManager ) {
            for( HttpCookie cookie : this.cookieManager.getCookieStore().getCookies() ) {
                cookieList.add( cookie );
            }
        }
        return cookieList;
    }

    /**
     * Checks if session expired in current cookie manager.
     *
     * @return True if session expired, otherwise False
     */
    public boolean sessionExpired() {

        List<HttpCookie> cookieList = new ArrayList<>();
        if( null != this.cookieManager ) {
            cookieList = this.cookieManager.getCookieStore().getCookies();
        }

        // Only the cookie with exactly this name counts, and it must both be present and report
        // hasExpired; a missing cookie or an empty store gives false.
        for( HttpCookie cookie : cookieList ) {
            if( cookie.getName().equals( "ASP.NET_SessionId" ) && cookie.hasExpired() ) {
                return true;
            }
        }

        return false;
    }

    /**
     * Decodes the body as UTF-8 whatever charset the server declares; a connection with no
     * readable stream yields an empty string and a warning instead of null.
     */
    public String getResponseAsString( HttpURLConnection conn ) throws IOException {
        byte[] respba = getResponseAsByteArray( conn );

        if( null != respba ) {
            LogWrapper.dumpBytes( log, Level.DEBUG, "Response of: " + conn.getURL(), respba );
            return new String( respba, java.nio.charset.StandardCharsets.UTF_8 );
        } else {
            LogWrapper.log( log, Level.WARN, "Empty Response of: " + conn.getURL() );
            return "";
        }
    }

    private CertTrustStore trustStore = null;
    public CertTrustStore getTrustStore() { return this.trustStore; }

    /**
     * Instantiating a second transport replaces the default cookie handler, so cookies gathered by
     * the first instance's manager stop being used for new connections.
     */
    public HttpTransport( CertTrustStore trustStore )
            throws CertificateException, CRLException, CertStoreException, KeyStoreException, NoSuchAlgorithmException, IOException {
        this.trustStore = trustStore;
        this.bolFileCache = new BolFileCacheStore();

        this.cookieManager = new CookieManager();
        this.cookieManager.setCookiePolicy( CookiePolicy.ACCEPT_ALL );
        // Sets the default for the whole JVM; HttpURLConnection picks up cookies through this
        // handler, which is how session cookies reach later requests without explicit headers.
        CookieHandler.setDefault( this.cookieManager );
    }

    /**
     * Insert current CRLs into the trust store.
     * Validate the CRLs.
     *
     * @throws CertificateException
     * @throws IOException
     * @throws CRLException
     */
    public void retrieveCurrentTrustCrls() throws CertificateException, CRLException, IOException, CertificateValidationException, UnexpectedJCAException, NoSuchAlgorithmException, NoSuchProviderException, InvalidAlgorithmParameterException, KeyStoreException, CertPathBuilderException, CertPathValidatorException, SignatureException, InvalidKeyException, ParseException {
        // With validation switched off this method does nothing at all, leaving the trust store's
        // CRL collection as it is.
        if( ConsoleServlet.VALIDATE ) {
            try {
                // The collection returned here is cleared and refilled below, so the refreshed
                // CRLs are the ones stored in it.
                Collection<X509CRL> litasCrls = this.getTrustStore().getCrlList();

                // Refreshes when the cache has fewer CRLs than there are CRL URL groups, or when
                // the store reports the cached ones as expired; e.g. 3 groups and 2 CRLs triggers
                // a reload even if neither is expired.
                if (litasCrls.size() < this.getTrustStore().getCrlUrlList().size() || this.getTrustStore().checkCrlListIsExpired()) {
                    // Load again if cached CRL is no longer valid OR lesser CRLs in cache that required by all CAs
                    litasCrls.clear();

                    // Each inner list is a group of alternative URLs for one CA; the URLs are
                    // tried in order until one yields a parsed CRL.
                    for (List<String> crlUrlList : this.getTrustStore().getCrlUrlList()) {
                        for (String crlUrl : crlUrlList) {
                            X509CRL crl = null;
                            // Convert old CRL url to new one
                            String rewrittenUrl = CertTrustStore.rewritePkiUri(crlUrl);
                            // Download or parse failures are logged at debug level and the next
                            // URL of the group is tried, so one unreachable mirror does not abort
                            // the refresh.
                            try {
                                crl = this.loadCrlFromUri(rewrittenUrl);
                            } catch (Exception ex) {
                                // Log and continue with next one
                                LogWrapper.log(log, Level.DEBUG, "Unable to get crl with URL: [" + rewrittenUrl + "] - " + ex.getMessage());
                            }

                            // The CRL is added only if some trust-store certificate's subject
                            // equals the CRL issuer and its public key verifies the CRL; after a
                            // parsed CRL the rest of the group's URLs are skipped even when no CA
                            // matched it.
                            if (null != crl) {
                                Enumeration<String> aliases = this.getTrustStore().getKeyStore().aliases();

                                while (aliases.hasMoreElements()) {
                                    final String alias = aliases.nextElement();

                                    X509Certificate caCert = (X509Certificate) this.getTrustStore().getKeyStore().getCertificate(alias);
                                    try {
                                        // Stops at the first matching CA; a verify failure is
                                        // logged and the search moves on to the next alias.
                                        if (crl.getIssuerX500Principal().equals(caCert.getSubjectX500Principal())) {
                                            crl.verify(caCert.getPublicKey());
                                            litasCrls.add(crl);
                                            break;
                                        }
                                    } catch (Exception e) {
                                        LogWrapper.logException(log, e);
                                    }
                                }
                                // We got a CRL, no need to search next CRL URL
                                break;
                            }
                        }
                    }

                    // Final check crl list, If we got expired CRLs or not self-consistent
                    this.getTrustStore().checkCrlListIsExpired();
                    // Runs after the collection is refilled so that the default certificates are
                    // checked against the new CRLs.
                    this.getTrustStore().validateDefaultCertificates();
                }
            } catch (Exception ex) {
                LogWrapper.log( log, Level.ERROR, "Error while retrieving current CRL's" );
                LogWrapper.logException( log, ex );
                // Any failure inside the refresh is logged and rethrown unchanged, so callers see
                // the original exception type.
                throw ex;
            }
        }
    }


    /**
     * Public mutable static shared by all instances; setting it false skips both cache reads and
     * cache writes in the PKI loaders.
     */
    public static boolean cache_enabled = true;

    /**
     * Create HTTP request to specified URL
     *
     * @param method
     * @param url
     * @param timeout
     * @param sslf
     * @return
     * @throws IOException
     */
    public HttpURLConnection createHttpRequest(String method, String url, int timeout, SSLSocketFactory sslf ) throws IOException {

        LogWrapper.log(log, Level.DEBUG, "createHttpRequest: " + url );

        // openConnection does not contact the server; the connection is made when the caller first
        // asks for the response code or a stream.
        java.net.HttpURLConnection conn = (HttpURLConnection) new URL( url ).openConnection();
        conn.setConnectTimeout( timeout );
        conn.setReadTimeout( timeout );

        conn.setRequestMethod( method );
        conn.setDoInput( true );

        // Every request carries the launcher's project name and version as its User-Agent and asks
        // for Lithuanian, then US English, content.
        conn.setRequestProperty( "User-Agent", Launcher.PROJ_NAME + ", " + Launcher.PROJ_VERSION );
        conn.setRequestProperty( "Accept-Language", "lt,en-US" );

        return conn;
    }

    /**
     * Reads the whole body into memory in chunks of up to 4096 bytes, e.g. a 10000-byte body
     * arrives as 4096, 4096 and 1808 when each read fills the buffer.
     */
    public byte[] getResponseAsByteArray( HttpURLConnection conn ) throws IOException {
        byte[] buffer = new byte[4096];
        InputStream is = null;

        // Status 200 to 399 reads the normal stream; anything else reads the error stream, so
        // error bodies are returned as data rather than thrown.
        if( conn.getResponseCode() >= 200 && conn.getResponseCode() < 400 ) {
            is = conn.getInputStream();
        } else {
            is = conn.getErrorStream();
        }

        if( null != is ) {
            BufferedInputStream bis = new BufferedInputStream( is );
            ByteArrayOutputStream baos = new ByteArrayOutputStream();

            int bytes = 0;
            // The loop ends on a read of zero or -1; the buffered stream is closed afterwards,
            // which also closes the underlying connection stream.
            while( ( bytes = bis.read( buffer, 0, buffer.length ) ) > 0 ) {
                baos.write( buffer, 0, bytes );
            }
            bis.close();
            baos.close();

            return baos.toByteArray();

        } else {
            // getErrorStream can return null when there is no error body, and that null is passed
            // on to callers, who treat it as an empty response.
            return null;
        }
    }

    /**
     * Load BoL certificate from specified PKI URL
     *
     * @param uri
     * @return
     * @throws CertificateException
     * @throws IOException
     * @throws SAXException
     * @throws ParserConfigurationException
     */
    public X509Certificate loadBolCertificateFromUri( String uri ) throws CertificateException, IOException, SAXException, ParserConfigurationException, NoSuchAlgorithmException {

        // Returns the end-entity certificate whose encoding matches the digest in the URI; if the
        // reply holds only CA certificates or no match, the result is null rather than an
        // exception.
        CertificateFactory fact = CertificateFactory.getInstance("X.509");
        X509Certificate foundCert = null;

        // The URI must carry a digest; it serves both as the cache key and as the value each
        // end-entity certificate is checked against.
        byte[] expectedDigest = CertTrustStore.pkiDigestFromUri(uri);
        if (null == expectedDigest) {
            throw new IllegalStateException("No digest in PKI URI: " + uri);
        }

        byte[] certba = null;

        // The cache file is named by the hex form of the digest, e.g. a 20-byte digest gives a
        // 40-character file name in the cached folder.
        String cachedFileName = CertTrustStore.DEFAULT_CERT_STORE_PATH + "/cached/" + Hex.encodeHexString(expectedDigest);
        String cachedRequest = null;

        // The cache is bypassed entirely under the TEST provider type, so tests always hit the
        // network and never write cache files.
        if (cache_enabled && CryptoCore.PROVIDER_TYPE != CryptoCore.PROVIDER_TYPES.TEST) {
            this.cacheLock.lock();
            try {
                cachedRequest = bolFileCache.getFileFromCache(cachedFileName);
            }
            finally {
                this.cacheLock.unlock();
            }
        }

        // A cache miss downloads the document; a hit reuses the cached text, which was stored as a
        // UTF-8 string and is turned back into bytes here.
        if (null==cachedRequest) {

            HttpURLConnection certConn = this.createHttpRequest("GET", uri, DEFAULT_TIMEOUT, null );
            LogWrapper.logRequest( log, certConn );
            int responseCode = certConn.getResponseCode();
            LogWrapper.log( log, Level.INFO, "RESPONSE CODE <" + certConn.getURL().toString() + "> " + responseCode );
            LogWrapper.logRequestResponse( log, certConn );

            certba = this.getResponseAsByteArray( certConn );
            if( null != certba ) {
                LogWrapper.dumpBytes( log, Level.DEBUG, "Response of: " + certConn.getURL(), certba );
            }
        }
        else {
            certba =  cachedRequest.getBytes(StandardCharsets.UTF_8);
            if (null != certba) {
                LogWrapper.log( log, Level.INFO, uri + " was Found Cached");
            }
        }

        // Both download and cache hit end in the same XML parse, so a corrupted cache entry fails
        // here just as a bad download would.
        if( null != certba ) {
            Document certdocp = XmlHelper.loadDocumentFromInputStream( new ByteArrayInputStream( certba ) );
            Element qproot = certdocp.getDocumentElement();

            // The root element name is compared literally, without namespace handling, so a
            // prefixed root such as one with a namespace prefix would be rejected.
            if( qproot.getNodeName().equals( "QualifyingProperties" ) ) {
                Element qpCertValues = (Element)qproot.getElementsByTagName( "CertificateValues" ).item( 0 );
                if( null != qpCertValues ) {
                    NodeList qpCertList = qpCertValues.getElementsByTagName( "EncapsulatedX509Certificate" );
                    if( qpCertList.getLength() > 0 ) {
                        for( int k = 0; k < qpCertList.getLength(); ++k ) {
                            Element certVal = (Element)qpCertList.item( k );
                            // Whitespace is stripped before Base64 decoding because the encoded
                            // certificate is usually wrapped across lines in the XML.
                            byte[] certbytes = Base64.getDecoder().decode( XmlHelper.getCharacterDataFromElement( certVal ).replaceAll("\\s+","") );
                            LogWrapper.dumpBytes( log, Level.DEBUG, "Extracted certificate: ", certbytes );
                            ByteArrayInputStream certis = new ByteArrayInputStream( certbytes );
                            X509Certificate cer = (X509Certificate)fact.generateCertificate( certis );
                            // A basic-constraints value of -1 means the certificate is not a CA;
                            // CA certificates are only logged, and of the end-entity ones the last
                            // that matches the digest wins.
                            if (-1 == cer.getBasicConstraints()) {
                                LogWrapper.log(log, Level.INFO, "Found <" + cer.getSubjectX500Principal() + "> certificate");
                                if (CertTrustStore.matchesPkiDigest(expectedDigest, cer.getEncoded())) {
                                    LogWrapper.log(log, Level.INFO, "Found <" + cer.getSubjectX500Principal() + "> certificate matching URI digest");
                                    foundCert = cer;
                                } else {
                                    LogWrapper.log(log, Level.DEBUG, "Skipping <" + cer.getSubjectX500Principal() + "> — does not match URI digest");
                                }
                            } else {
                                LogWrapper.log(log, Level.INFO, "Found <" + cer.getSubjectX500Principal() + "> trust CA");
                            }
                        }
                        // Put the response to the cache file - if cache is enabled and same request is not in cache
                        if (cache_enabled && (null == cachedRequest) && CryptoCore.PROVIDER_TYPE != CryptoCore.PROVIDER_TYPES.TEST) {
                            // The cache entry records the current UTC time in epoch milliseconds
                            // plus the full reply text, and is written as a serialized object.
                            this.cacheLock.lock();
                            try {
                                BolCachedFile textFile = new BolCachedFile();
                                textFile.setLastModified(java.time.Clock.systemUTC().instant().toEpochMilli());
                                textFile.setContent(new String(certba, StandardCharsets.UTF_8));
                                // A failed write is logged and turned into an
                                // IllegalStateException, so the certificate is not returned when
                                // caching fails.
                                try (FileOutputStream fos = new FileOutputStream(cachedFileName)) {
                                    ObjectOutputStream so = new ObjectOutputStream(fos);
                                    so.writeObject(textFile);
                                    so.flush();
                                } catch (Exception ex) {
                                    LogWrapper.logException(log, ex);
                                    throw new IllegalStateException("Invalid Cache write Operation Result");
                                }

                                // Check integrity of written cache file
                                cachedRequest = bolFileCache.getFileFromCache(cachedFileName);
                                // Reading the file back right after writing confirms the store can
                                // deserialize it; a null read is treated as a failed cache write.
                                if (null == cachedRequest) {
                                    throw new IllegalStateException("Invalid Cache read Operation Result");
                                }
                            } finally {
                                this.cacheLock.unlock();
                            }
                        }
                        // Reached both after a cache hit and after a download; the cache is
                        // written only when the reply came from the network.
                        return foundCert;
                    } else {
                        throw new IllegalStateException( "No EncapsulatedX509Certificate found" );
                    }
                } else {
                    throw new IllegalStateException( "No CertificateValues found" );
                }
            } else {
                throw new IllegalStateException( "Unexpected content of URI: " + uri );
            }
        } else {
            throw new IllegalStateException( "No Output for " + uri );
        }
    }

    /**
     * Load CRL from specified URL string
     *
     * @param uri
     * @return
     * @throws CertificateException
     * @throws CRLException
     * @throws IOException
     */
    public X509CRL loadCrlFromUri( String uri ) throws CertificateException, CRLException, IOException {

        // Unlike the PKI loaders, this path never uses the disk cache and expects a raw encoded
        // CRL body rather than XML.
        HttpURLConnection certConn = this.createHttpRequest("GET", uri, DEFAULT_TIMEOUT, null );
        LogWrapper.logRequest( log, certConn );
        int responseCode = certConn.getResponseCode();
        LogWrapper.log( log, Level.INFO, "RESPONSE CODE <" + certConn.getURL().toString() + "> " + responseCode );
        LogWrapper.logRequestResponse( log, certConn );

        // A reply without a readable stream gives null here; bytes that do not form a CRL make
        // generateCRL throw instead.
        byte[] crlba = this.getResponseAsByteArray( certConn );
        if( null != crlba ) {
            LogWrapper.dumpBytes( log, Level.DEBUG, "Response of: "  + certConn.getURL(), crlba );
            LogWrapper.log( log, Level.INFO, "CRL size in bytes: " + crlba.length );

            CertificateFactory fact = CertificateFactory.getInstance( "X.509" );
            ByteArrayInputStream crlis = new ByteArrayInputStream( crlba );
            X509CRL crl = (X509CRL)fact.generateCRL( crlis );

            return crl;
        }
        return null;
    }


    /**
     * Load BoL CRL from specified URI
     *
     * @param uri
     * @return List of BoL Certificate Revocation Lists
     * @throws CertificateException
     * @throws IOException
     * @throws SAXException
     * @throws ParserConfigurationException
     * @throws CRLException
     */
    public List<X509CRL> loadBolCrlFromUri( String uri ) throws CertificateException, IOException, SAXException, ParserConfigurationException, CRLException, NoSuchAlgorithmException {

        // Same digest rule as the certificate loader: the URI's digest names the cache file and
        // must match at least one returned CRL.
        byte[] expectedDigest = CertTrustStore.pkiDigestFromUri(uri);
        if (null == expectedDigest) {
            throw new IllegalStateException("No digest in PKI URI: " + uri);
        }

        // Every CRL in the reply is returned, including those whose encoding does not match the
        // digest; the digest only has to match one of them.
        List<X509CRL> foundCrls = new ArrayList<>();
        CertificateFactory fact = CertificateFactory.getInstance("X.509");

        byte[] crlba = null;

        String cachedFileName = CertTrustStore.DEFAULT_CERT_STORE_PATH + "/cached/" + Hex.encodeHexString(expectedDigest);
        String cachedRequest = null;

        // Cache lookup is skipped when caching is off or under the TEST provider type, forcing a
        // download.
        if (cache_enabled && CryptoCore.PROVIDER_TYPE != CryptoCore.PROVIDER_TYPES.TEST) {
            this.cacheLock.lock();
            try {
                cachedRequest = bolFileCache.getFileFromCache(cachedFileName);
            }
            finally {
                this.cacheLock.unlock();
            }
        }

        // Cache hit and download feed the same parse below; only the download path goes on to
        // write the cache.
        if (null==cachedRequest) {

            HttpURLConnection certConn = this.createHttpRequest("GET", uri, DEFAULT_TIMEOUT, null );
            LogWrapper.logRequest( log, certConn );
            int responseCode = certConn.getResponseCode();
            LogWrapper.log( log, Level.INFO, "RESPONSE CODE <" + certConn.getURL().toString() + "> " + responseCode );
            LogWrapper.logRequestResponse( log, certConn );

            crlba = this.getResponseAsByteArray( certConn );
            if( null != crlba ) {
                LogWrapper.dumpBytes( log, Level.DEBUG, "Response of: " + certConn.getURL(), crlba );
            }
        }
        else {
            crlba =  cachedRequest.getBytes(StandardCharsets.UTF_8);
            if (null != crlba) {
                LogWrapper.log( log, Level.INFO, uri + " was Found Cached");
            }
        }

        // The expected structure is QualifyingProperties, then RevocationValues, then CRLValues,
        // then EncapsulatedCRLValue; each missing level raises its own IllegalStateException.
        if( null != crlba ) {
            Document crldocp = XmlHelper.loadDocumentFromInputStream( new ByteArrayInputStream( crlba ) );
            Element qproot = crldocp.getDocumentElement();

            if( qproot.getNodeName().equals( "QualifyingProperties" ) ) {
                Element qpRevValues = (Element)qproot.getElementsByTagName( "RevocationValues" ).item( 0 );
                if( null != qpRevValues ) {
                    Element qpCrlValues = (Element)qpRevValues.getElementsByTagName( "CRLValues" ).item( 0 );
                    if( null != qpCrlValues ) {
                        NodeList qpCrlList = qpCrlValues.getElementsByTagName( "EncapsulatedCRLValue" );
                        if( qpCrlList.getLength() > 0 ) {
                            // Set once any CRL matches the URI digest; if it stays false the whole
                            // reply is rejected with a CRLException and nothing is cached.
                            boolean digestMatched = false;
                            // CRLs are added from last to first
                            for( int k = qpCrlList.getLength()-1; k >= 0; --k ) {
                                // Walking backwards means the returned list holds the CRLs in
                                // reverse document order, e.g. three values A, B, C come back as
                                // C, B, A.
                                Element crlVal = (Element)qpCrlList.item( k );
                                byte[] crlbytes = Base64.getDecoder().decode( XmlHelper.getCharacterDataFromElement( crlVal ).replaceAll("\\s+","") );
                                LogWrapper.dumpBytes( log, Level.DEBUG, "Extracted crl: ", crlbytes );
                                LogWrapper.log( log, Level.INFO, "CRL size in bytes: " + crlbytes.length );
                                ByteArrayInputStream crlis = new ByteArrayInputStream( crlbytes );
                                X509CRL crl = (X509CRL)fact.generateCRL( crlis );

                                // A match is only logged and flagged; matching and non-matching
                                // CRLs are both added to the list.
                                if (CertTrustStore.matchesPkiDigest(expectedDigest, crl.getEncoded())) {
                                    LogWrapper.log(log, Level.INFO, "Adding <" + crl.getIssuerX500Principal() + "> CRL to check-list");
                                    digestMatched = true;
                                }

                                foundCrls.add( crl );
                            }
                            if (!digestMatched) {
                                // Fail if none of the returned CRLs matches the digest given in the URI
                                throw new CRLException("No CRL in response from " + uri + " matches the requested digest");
                            }
                            // Put the response to the cache file - if cache is enabled and same request is not in cache
                            if (cache_enabled && (null == cachedRequest) && CryptoCore.PROVIDER_TYPE != CryptoCore.PROVIDER_TYPES.TEST) {
                                // Written only for a downloaded reply that passed the digest
                                // check, with the same timestamp, serialization and reread as the
                                // certificate cache.
                                this.cacheLock.lock();
                                try {
                                    BolCachedFile textFile = new BolCachedFile();
                                    textFile.setLastModified(java.time.Clock.systemUTC().instant().toEpochMilli());
                                    textFile.setContent(new String(crlba, StandardCharsets.UTF_8));
                                    try (FileOutputStream fos = new FileOutputStream(cachedFileName)) {
                                        ObjectOutputStream so = new ObjectOutputStream(fos);
                                        so.writeObject(textFile);
                                        so.flush();
                                    } catch (Exception ex) {
                                        LogWrapper.logException(log, ex);
                                        throw new IllegalStateException("Invalid Cache write Operation Result");
                                    }

                                    // Check integrity of written cache file
                                    cachedRequest = bolFileCache.getFileFromCache(cachedFileName);
                                    if (null == cachedRequest) {
                                        throw new IllegalStateException("Invalid Cache read Operation Result");
                                    }
                                } finally {
                                    this.cacheLock.unlock();
                                }
                            }
                            // The returned list is never empty here, since reaching this line
                            // needs at least one EncapsulatedCRLValue and a digest match.
                            return foundCrls;
                        } else {
                            throw new IllegalStateException( "No EncapsulatedCRLValue found" );
                        }
                    } else {
                        throw new IllegalStateException( "Missing CRLValues in RevocationValues" );
                    }
                } else {
                    throw new IllegalStateException( "No RevocationValues found" );
                }
            } else {
                throw new IllegalStateException( "Unexpected content of URI: " + uri );
            }
        } else {
            throw new IllegalStateException( "No Output for " + uri );
        }
    }

    /**
     * Gets verification certificate from its signature.
     *
     * @param signedXml
     * @param ts
     * @param signCert
     * @param usedCrls
     * @return
     * @throws SAXException
     * @throws ParserConfigurationException
     * @throws IOException
     * @throws CertificateException
     * @throws CRLException
     * @throws NoSuchAlgorithmException
     * @throws UnsupportedAlgorithmException
     * @throws XPathExpressionException
     */
    public X509Certificate getVerificationCertificateFromSignature( Document signedXml, CertTrustStore ts, X509Certificate signCert, Collection<X509CRL> usedCrls )
            throws SAXException, ParserConfigurationException, IOException, CertificateException, CRLException, NoSuchAlgorithmException, UnsupportedAlgorithmException, XPathExpressionException {

        // With no signature element the method skips every source and ends in the final
        // IllegalStateException.
        Element sig = XmlHelper.getSignatureElementFromDocument( signedXml );

        if( null != sig ) {
            // Collects CRLs from the object references or KeyInfo; they reach the caller's
            // collection only if a certificate is found and validation is on.
            List<X509CRL> foundCrls = new ArrayList<>();
            X509Certificate foundCert = null;

            //******************************************************************************************************
            // Try to get info from ds:Object
            //******************************************************************************************************
            Element obj = (Element)sig.getElementsByTagNameNS( "*", "Object" ).item( 0 );
            // Only the first Object element in the signature is searched; namespaces are matched
            // with a wildcard throughout this method.
            if( null != obj ) {
                NodeList qPropList = obj.getElementsByTagNameNS( "*", "QualifyingPropertiesReference" );
                if( qPropList.getLength() > 0 ) {
                    LogWrapper.log( log, Level.INFO, "Found QualifyingPropertiesReferences" );
                    for( int i = 0; i < qPropList.getLength(); ++i ) {
                        Element qPropRef = (Element)qPropList.item( i );
                        // Each reference URI is classified by its PKI path: certificate references
                        // or, when validation is on, CRL references.
                        String uri = qPropRef.getAttribute( "URI" );
                        if( null == uri ) {
                            throw new IllegalStateException( "QualifyingPropertiesReference is missing URI attribute" );
                        }

                        LogWrapper.log( log, Level.INFO, "QualifyingPropertiesReference URI: " + uri );

                        // Once a certificate is found, later certificate references are ignored,
                        // but CRL references in the same loop are still fetched.
                        if( null == foundCert && CertTrustStore.isPkiUri( uri, "/pki/cert/" ) ) {
                            LogWrapper.log( log, Level.INFO, "Extracting certificate from QualifyingPropertiesReferences" );

                            if( null != ts.getVerifyCertificate() ) {
                                // Shortcut: if the URI ends with "?" plus the Base64 SHA-1 of the
                                // trust store's verify certificate, that certificate is used
                                // without a download; a SHA-1 digest is 20 bytes, so the suffix is
                                // 28 Base64 characters.
                                MessageDigest digest = MessageDigest.getInstance("SHA-1");
                                digest.update( ts.getVerifyCertificate().getEncoded() );
                                byte[] digestBytes = digest.digest();
                                if( uri.endsWith( "?" + Base64.getEncoder().encodeToString( digestBytes ) ) ) {
                                    foundCert = ts.getVerifyCertificate();
                                } else {
                                    // Otherwise the certificate is fetched through the cached PKI
                                    // loader, which may return null when nothing matches the
                                    // digest, leaving later stages to try.
                                    foundCert = this.loadBolCertificateFromUri( CertTrustStore.rewritePkiUri( uri ) );
                                }
                            } else {
                                foundCert = this.loadBolCertificateFromUri( CertTrustStore.rewritePkiUri( uri ) );
                            }
                        } else if( ConsoleServlet.VALIDATE && CertTrustStore.isPkiUri( uri, "/pki/crl/" ) ) {
                            LogWrapper.log( log, Level.INFO, "Extracting crls from QualifyingPropertiesReferences" );
                            // Each CRL reference replaces the list instead of adding to it, so
                            // with several CRL references only the last one's CRLs are kept.
                            foundCrls = this.loadBolCrlFromUri( CertTrustStore.rewritePkiUri( uri ) );
                        }
                    }
                }
            }

            //******************************************************************************************************
            // Try to get info from ds:KeyInfo
            //******************************************************************************************************
            Element keyInfoEl = (Element)sig.getElementsByTagNameNS( "*", "KeyInfo" ).item( 0 );
            // KeyInfo is read only when the object references gave no certificate; in that case
            // its CRLs are not collected either.
            if( null == foundCert && null != keyInfoEl ) {
                LogWrapper.log( log, Level.INFO, "Extracting certificate from KeyInfo" );
                CertificateFactory cf = java.security.cert.CertificateFactory.getInstance( "X.509" );

                NodeList x509dataList = keyInfoEl.getElementsByTagNameNS( "*", "X509Data" );
                // Every X509Data block is scanned; among the embedded certificates the last non-CA
                // one wins, and CA certificates are ignored.
                for( int i = 0; i < x509dataList.getLength(); ++i ) {
                    Element x509Data = (Element)x509dataList.item( i );
                    if( null != x509Data ) {
                        // Get signers certificates
                        NodeList certList = x509Data.getElementsByTagNameNS( "*", "X509Certificate" );
                        for( int j = 0; j < certList.getLength(); ++j ) {
                            String enc64cert = XmlHelper.getCharacterDataFromElement( (Element)certList.item( j ) ).replaceAll("\\s+","");

                            X509Certificate candidate = (X509Certificate)cf.generateCertificate( new ByteArrayInputStream( Base64.getDecoder().decode( enc64cert ) ) );
                            if( -1 == candidate.getBasicConstraints() ) {
                                foundCert = candidate;
                            }
                        }
                        // Get signers certificate revocation lists
                        NodeList crlList = x509Data.getElementsByTagNameNS( "*", "X509CRL" );
                        for( int j = 0; j < crlList.getLength(); ++j ) {
                            String enc64crl = XmlHelper.getCharacterDataFromElement( (Element)crlList.item( j ) ).replaceAll("\\s+","");

                            // Embedded CRLs are appended to any CRLs already loaded from the
                            // object references rather than replacing them.
                            X509CRL candidate = (X509CRL)cf.generateCRL( new ByteArrayInputStream( Base64.getDecoder().decode( enc64crl ) ) );
                            foundCrls.add( candidate );
                        }
                    }
                }
            }

            //******************************************************************************************************
            // Try to match info from xades:SigningCertificate
            //******************************************************************************************************
            Element signingCert = (Element)sig.getElementsByTagNameNS( "*", "SigningCertificate" ).item( 0 );
            // Checks the XAdES signing-certificate reference against the two certificates the
            // caller already has, the one passed in and the trust store's verify certificate.
            if( null == foundCert && null != signingCert ) {
                LogWrapper.log( log, Level.INFO, "Signing Certificate verification" );
                Element serNr = (Element)signingCert.getElementsByTagNameNS( "*", "X509SerialNumber" ).item( 0 );
                if( null != serNr ) {
                    Element certDigMethod = (Element)signingCert.getElementsByTagNameNS( "*", "DigestMethod" ).item( 0 );
                    Element certDigValue  = (Element)signingCert.getElementsByTagNameNS( "*", "DigestValue"  ).item( 0 );
                    // The digest engine is chosen from the Algorithm attribute URI through the
                    // xades4j default provider, which throws for an unsupported algorithm.
                    if( null != certDigValue && null != certDigMethod && null != certDigMethod.getAttribute( "Algorithm" ) ) {
                        MessageDigest mdg = new DefaultMessageDigestProvider().getEngine( certDigMethod.getAttribute( "Algorithm" ) );

                        String snr = XmlHelper.getCharacterDataFromElement( serNr );
                        // The serial number text is parsed as a decimal integer; non-numeric text
                        // throws NumberFormatException.
                        BigInteger serNrAsBI = new BigInteger( snr );

                        // The passed-in certificate is preferred; it is accepted only when both
                        // its serial number and the Base64 digest of its encoding equal the
                        // recorded values.
                        if( null != signCert && serNrAsBI.equals( signCert.getSerialNumber() ) ) {
                            mdg.update( signCert.getEncoded() );
                            if( XmlHelper.getCharacterDataFromElement( certDigValue ).equals( Base64.getEncoder().encodeToString( mdg.digest() ) ) ) {
                                foundCert = signCert;
                            }
                        } else if( null != ts.getVerifyCertificate() && serNrAsBI.equals( ts.getVerifyCertificate().getSerialNumber() ) ) {
                            // Same serial and digest check, applied to the trust store's verify
                            // certificate when the passed-in one has a different serial.
                            mdg.update( ts.getVerifyCertificate().getEncoded() );
                            if( XmlHelper.getCharacterDataFromElement( certDigValue ).equals( Base64.getEncoder().encodeToString( mdg.digest() ) ) ) {
                                foundCert = ts.getVerifyCertificate();
                            }
                        } else {
                            // Neither known certificate has this serial; the serial is logged in
                            // decimal and hex, and the DigestValue fallback below takes over.
                            LogWrapper.log( log, Level.INFO, "Searching for certificate with serial number: " + serNrAsBI + ", " + serNrAsBI.toString( 16 ) );
                        }
                    }
                }
            }

            //******************************************************************************************************
            // Try to extract certificate from DigestValue as hash to the certificate uri
            //******************************************************************************************************
            if( null == foundCert && null != signingCert ) {
                // Last resort: the Base64 digest of the signing certificate is appended to a fixed
                // PKI certificate URI, rewritten, and loaded through the cached loader.
                Element certDigValue = (Element)signingCert.getElementsByTagNameNS( "*", "DigestValue" ).item( 0 );
                LogWrapper.log( log, Level.INFO, "Fetching certificate by DigestValue" );
                // The loader verifies the downloaded certificate against that same digest, so only
                // a certificate whose encoding matches can come back.
                foundCert = this.loadBolCertificateFromUri( CertTrustStore.rewritePkiUri( "http://www.pki-host.example/pki/cert/?" + XmlHelper.getCharacterDataFromElement( certDigValue ) ) );
            }

            // Now we check if everything went well
            if( null != foundCert ) {
                // CRLs are passed to the caller only when validation is on, and only added to the
                // collection, never replacing what it already holds.
                if( ConsoleServlet.VALIDATE ) {
                    if( null != foundCrls && !foundCrls.isEmpty() ) {
                        usedCrls.addAll( foundCrls );
                    } else {
                        LogWrapper.log( log, Level.INFO, "No Crls found in signature" );
                    }
                }
                // usedCrls must be a modifiable collection when validation is on and CRLs were
                // found, since addAll writes into it.
                return foundCert;
            }
        }
        else {
            LogWrapper.log( log, Level.INFO, "XML Root is not [EDoc,Xchg] or Signature missing" );
        }
        // Reached when no signature element exists or every stage failed to produce a certificate;
        // callers get an exception, never a null result.
        throw new IllegalStateException( "Error locating certificate" );
    }
}

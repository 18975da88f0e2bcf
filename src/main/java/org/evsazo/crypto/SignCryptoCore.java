/*
 * Produces enveloped XAdES signatures over an XML request string with xades4j and writes the
 * signed document to a DataOutputStream. Both signing methods follow the same path. They parse the
 * XML, build a profile whose signer is SignerBESDefault, fix the signing time and SHA-256
 * algorithms, and add a time-stamp provider when one is configured. They then choose references
 * and certificate or CRL data by issuer, sign and serialize. signXadesBes wraps the request in an
 * EDoc root and signs under it, while signXadesBesT2 requires an Xchg message and fills its empty
 * Sgntr element. The Current variants take the key and certificate from the inherited getters.
 */
package org.evsazo.crypto;

import java.io.DataOutputStream;
import java.io.IOException;
import java.security.InvalidKeyException;
import java.security.KeyStoreException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.cert.CRLException;
import java.security.cert.CertStoreException;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateException;
import java.security.cert.X509CRL;
import java.security.cert.X509Certificate;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.Base64;
import java.util.Calendar;
import java.util.GregorianCalendar;

import javax.xml.crypto.dsig.DigestMethod;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.xpath.XPathExpressionException;

import org.apache.xml.security.utils.XMLUtils;
import org.evsazo.server.ConsoleServlet;
import org.evsazo.xml.XmlHelper;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.SAXException;

import xades4j.XAdES4jException;
import xades4j.algorithms.EnvelopedSignatureTransform;
import xades4j.algorithms.ExclusiveCanonicalXMLWithoutComments;
import xades4j.production.BasicSignatureOptions;
import xades4j.production.DataObjectReference;
import xades4j.production.SignatureAlgorithms;
import xades4j.production.SignedDataObjects;
import xades4j.production.SignerBESDefault;
import xades4j.production.SigningCertificateMode;
import xades4j.production.XadesSigner;
import xades4j.production.XadesSigningProfile;
import xades4j.production.XadesTSigningProfile;
import xades4j.properties.DataObjectDesc;
import xades4j.properties.SigningTimeProperty;
import xades4j.properties.UnsignedQualifyingProperties;
import xades4j.properties.UnsignedQualifyingPropertiesGen;
import xades4j.providers.KeyingDataProvider;
import xades4j.providers.SignaturePropertiesCollector;
import xades4j.providers.SignaturePropertiesProvider;
import xades4j.providers.impl.DefaultMessageDigestProvider;
import xades4j.providers.impl.DirectKeyingDataProvider;
import xades4j.providers.impl.HttpTimeStampTokenProvider;
import xades4j.providers.impl.HttpTsaConfiguration;

/**
 * The signing methods read the inherited TSA_URL and PROVIDER_TYPE at call time; those values
 * decide time-stamping and the signature URI.
 */
public class SignCryptoCore extends CryptoCore {
    private static Logger log = LoggerFactory.getLogger(SignCryptoCore.class);

    /**
     * LocalDateTime values from callers are read in SERVER_ZONE. SIGNING_ZONE, the JVM default
     * read at class load, is the zone the signing time is expressed in. Both are non-final statics
     * shared by every instance.
     */
    public static ZoneId SERVER_ZONE = ZoneId.of("Europe/Vilnius");
    public static ZoneId SIGNING_ZONE = ZoneId.systemDefault();

    public SignCryptoCore() throws KeyStoreException, NoSuchAlgorithmException, CertStoreException, CertificateException, CRLException, IOException {
        super();
    }


    /**
     * Uses whatever getSignPk and getSignCertificate return at the moment of the call; if either
     * is null, signXadesBes throws InvalidKeyException.
     */
    public void signXadesBesCurrent(final String requestXML, final DataOutputStream wr, final LocalDateTime localDatetime, final X509CRL crl)
            throws ParserConfigurationException, SAXException, IOException, XAdES4jException, NoSuchAlgorithmException, CRLException, XPathExpressionException, InvalidKeyException, CertificateEncodingException {
        signXadesBes(requestXML, getSignPk(), getSignCertificate(), wr, localDatetime, crl);
    }

    protected void signXadesBes(final String xmlrequest, final PrivateKey pk, final X509Certificate cert, final DataOutputStream wr, final LocalDateTime localDateTime, final X509CRL crl) throws ParserConfigurationException, SAXException, IOException, XAdES4jException, NoSuchAlgorithmException, CRLException, XPathExpressionException, InvalidKeyException, CertificateEncodingException {
        if (null == cert || null == pk) {
            throw new InvalidKeyException("Missing signing certificate or private key for Xades signing");
        }
        // Wrapping in EDoc lets a request with several top-level elements parse as one document,
        // and the wrapper becomes the element that is signed.
        Document doc = XmlHelper.loadDocumentFromString("<EDoc>" + xmlrequest + "</EDoc>");

        Element root = doc.getDocumentElement();
        final KeyingDataProvider keyingProvider = new DirectKeyingDataProvider(cert, pk);
        // Overriding getSignerClass makes newSigner return a SignerBESDefault, which every later
        // cast to SignerBESDefault depends on. The XAdES-T profile base lets a time-stamp provider
        // be attached below.
        XadesSigningProfile p = new XadesTSigningProfile(keyingProvider) {
            @Override
            protected Class<? extends XadesSigner> getSignerClass() {
                return SignerBESDefault.class;
            }
        };
        p.withPropertyDataObjectGenerator(UnsignedQualifyingProperties.class, new UnsignedQualifyingPropertiesGen());
        // Certificates from an LB-LITAS issuer are not embedded (mode NONE); instead they are
        // referenced by a SHA-1 digest further down. The public key value is never embedded, and
        // validity checking follows ConsoleServlet.VALIDATE.
        BasicSignatureOptions sop = new BasicSignatureOptions().includePublicKey(false).includeSigningCertificate(isLbLitasIssuer(cert) ? SigningCertificateMode.NONE : SigningCertificateMode.SIGNING_CERTIFICATE).checkCertificateValidity(ConsoleServlet.VALIDATE);
        p.withBasicSignatureOptions(sop);


        // The caller's time is cut to whole seconds, read as SERVER_ZONE time and re-expressed as
        // the same instant in SIGNING_ZONE. For example, 10:15:30.7 in a server zone at UTC+2
        // becomes 08:15:30 when the default zone is UTC. The lambda runs only when the signer
        // collects properties.
        p.withSignaturePropertiesProvider((props) -> {
            Calendar calendar = GregorianCalendar.from(localDateTime.withNano(0).atZone(SERVER_ZONE).withZoneSameInstant(SIGNING_ZONE));
            SigningTimeProperty sigTime = new SigningTimeProperty(calendar);
            props.setSigningTime(sigTime);
        });
        // Only the DEMO_PSS provider type switches to the SHA-256 RSA-MGF1 signature URI; every
        // other type uses RSA-SHA256. Canonicalization is exclusive without comments, and every
        // digest is SHA-256.
        String sigAlgUri = PROVIDER_TYPES.DEMO_PSS == PROVIDER_TYPE ? "http://www.w3.org/2007/05/xmldsig-more#sha256-rsa-MGF1" : "http://www.w3.org/2001/04/xmldsig-more#rsa-sha256";
        SignatureAlgorithms algorithms = new SignatureAlgorithms().
                withCanonicalizationAlgorithmForSignature(new ExclusiveCanonicalXMLWithoutComments()).
                withCanonicalizationAlgorithmForTimeStampProperties(new ExclusiveCanonicalXMLWithoutComments()).
                withDigestAlgorithmForDataObjectReferences(DigestMethod.SHA256).
                withDigestAlgorithmForReferenceProperties(DigestMethod.SHA256).
                withDigestAlgorithmForTimeStampProperties(DigestMethod.SHA256).
                withSignatureAlgorithm("RSA", sigAlgUri);

        XadesSigner signer = null;
        // A time-stamp token provider pointed at TSA_URL is added only when the URL is set, and
        // the signer is then flagged with setWithTimeStamp(true). Without a URL no time-stamp
        // provider is configured.
        if (null != TSA_URL) {
            signer = p.withSignatureAlgorithms(algorithms).
                    withTimeStampTokenProvider(new HttpTimeStampTokenProvider(
                            new DefaultMessageDigestProvider(),
                            new HttpTsaConfiguration(TSA_URL))).
                    newSigner();
            ((SignerBESDefault) signer).setWithTimeStamp(true);
        } else {
            signer = p.withSignatureAlgorithms(algorithms).newSigner();
        }

// Prepare data to sign
        SignedDataObjects dataObjs;
// Reference to the root element
        final String refUri;
        // The reference is "#" plus the root's Id when it has one, otherwise "" for the whole
        // document. The EDoc wrapper carries no Id and sits directly under the document, so the
        // empty reference applies here.
        Element elementToSign = root;
        if (elementToSign.hasAttribute("Id")) {
            refUri = "#" + elementToSign.getAttribute("Id");
        } else if (elementToSign.getParentNode().getNodeType() == Node.DOCUMENT_NODE) {
            refUri = "";
        } else {
            throw new IllegalArgumentException("Element without Id must be the document root");
        }
        // The enveloped-signature transform keeps the Signature element out of its own digest. The
        // #KeyInfo reference is built here, but it is signed only for non-LB-LITAS certificates.
        DataObjectDesc dataObjRef = new DataObjectReference(refUri).withTransform(new EnvelopedSignatureTransform());
        DataObjectDesc keyInfoRef = new DataObjectReference("#KeyInfo").withTransform(new ExclusiveCanonicalXMLWithoutComments());

        Element sig = XmlHelper.getSignatureElementFromDocument(doc);

        // Input that already contains a Signature element is refused, so one request cannot carry
        // two signatures.
        if (null != sig) {
            throw new IllegalArgumentException("Document already contains element Signature");
        }


        // For LB-LITAS issuers the CRL is referenced by the Base64 SHA-1 digest of its encoded
        // form. For other issuers the CRL object itself goes to setKeyInfoCrl. A null crl skips
        // both.
        if (null != crl) {
            if (isLbLitasIssuer(cert)) {
                MessageDigest digest = MessageDigest.getInstance("SHA-1");
                digest.update(crl.getEncoded());
                byte[] digestBytes = digest.digest();
                ((SignerBESDefault) signer).setCrlRef(Base64.getEncoder().encodeToString(digestBytes)
                );
            } else {
                ((SignerBESDefault) signer).setKeyInfoCrl(crl);
            }
        }
        // LB-LITAS certificates are not embedded, so the signer receives the Base64 SHA-1 digest
        // of the certificate's encoding through setCertRef instead.
        if (isLbLitasIssuer(cert)) {
            MessageDigest digest = MessageDigest.getInstance("SHA-1");
            digest.update(cert.getEncoded());
            byte[] digestBytes = digest.digest();
            ((SignerBESDefault) signer).setCertRef(Base64.getEncoder().encodeToString(digestBytes)
            );
        }
        // The data reference is always signed. The KeyInfo reference is added only when the
        // certificate is embedded, that is, for non-LB-LITAS issuers.
        dataObjs = new SignedDataObjects().withSignedDataObject(dataObjRef);
        if (!isLbLitasIssuer(cert)) {
            dataObjs = dataObjs.withSignedDataObject(keyInfoRef);
        }
        // The signature is added under the root, the EDoc wrapper, and the whole document, wrapper
        // included, is then written to wr.
        signer.sign(dataObjs, root);

        XMLUtils.outputDOM(doc, wr, true);
    }

    /**
     * A substring test on the issuer DN string, so either name matches anywhere in any attribute.
     * Both strings are checked because neither contains the other.
     */
    protected static boolean isLbLitasIssuer(X509Certificate cert) {
        String issuer = cert.getIssuerX500Principal().getName();
        return issuer.contains("LB-LITAS-CA") || issuer.contains("LB-LITAS-T2-CA");
    }


    /**
     * Same key source as signXadesBesCurrent, but for Xchg messages signed in place.
     */
    public void signXadesBesT2Current(final String requestXML, final DataOutputStream wr, final LocalDateTime localDatetime, final X509CRL crl)
            throws ParserConfigurationException, SAXException, IOException, XAdES4jException, NoSuchAlgorithmException, CRLException, XPathExpressionException, InvalidKeyException, CertificateEncodingException {
        signXadesBesT2(requestXML, getSignPk(), getSignCertificate(), wr, localDatetime, crl);
    }

    /**
     * Unlike signXadesBes, the request is parsed as it is and the signature goes into the existing
     * Sgntr element. The signature URI is fixed to RSA-SHA256 with no DEMO_PSS switch.
     */
    protected void signXadesBesT2(final String xmlrequest, final PrivateKey pk, final X509Certificate cert, final DataOutputStream wr, final LocalDateTime localDateTime, final X509CRL crl) throws ParserConfigurationException, SAXException, IOException, XAdES4jException, NoSuchAlgorithmException, CRLException, XPathExpressionException, InvalidKeyException, CertificateEncodingException {
        if (null == cert || null == pk) {
            throw new InvalidKeyException("Missing signing certificate or private key for Xades signing");
        }
        Document doc = XmlHelper.loadDocumentFromString(xmlrequest);

        Element root = doc.getDocumentElement();
        final KeyingDataProvider keyingProvider = new DirectKeyingDataProvider(cert, pk);
        XadesSigningProfile p = new XadesTSigningProfile(keyingProvider) {
            @Override
            protected Class<? extends XadesSigner> getSignerClass() {
                return SignerBESDefault.class;
            }
        };
        p.withPropertyDataObjectGenerator(UnsignedQualifyingProperties.class, new UnsignedQualifyingPropertiesGen());

        BasicSignatureOptions sop = new BasicSignatureOptions().checkCertificateValidity(ConsoleServlet.VALIDATE).includePublicKey(false).includeSigningCertificate(isLbLitasIssuer(cert) ? SigningCertificateMode.NONE : SigningCertificateMode.SIGNING_CERTIFICATE);
        p.withBasicSignatureOptions(sop);


        // Same signing-time conversion as in signXadesBes, written as an anonymous class.
        p.withSignaturePropertiesProvider(new SignaturePropertiesProvider() {
            @Override
            public void provideProperties(SignaturePropertiesCollector collector) {
                Calendar calendar = GregorianCalendar.from(localDateTime.withNano(0).atZone(SERVER_ZONE).withZoneSameInstant(SIGNING_ZONE));
                SigningTimeProperty sigTime = new SigningTimeProperty(calendar);
                collector.setSigningTime(sigTime);
            }
        });
        SignatureAlgorithms algorithms = new SignatureAlgorithms().
                withCanonicalizationAlgorithmForSignature(new ExclusiveCanonicalXMLWithoutComments()).
                withCanonicalizationAlgorithmForTimeStampProperties(new ExclusiveCanonicalXMLWithoutComments()).
                withDigestAlgorithmForDataObjectReferences(DigestMethod.SHA256).
                withDigestAlgorithmForReferenceProperties(DigestMethod.SHA256).
                withDigestAlgorithmForTimeStampProperties(DigestMethod.SHA256).
                withSignatureAlgorithm("RSA", "http://www.w3.org/2001/04/xmldsig-more#rsa-sha256");

        XadesSigner signer = null;
        if (null != TSA_URL) {
            signer = p.withSignatureAlgorithms(algorithms).
                    withTimeStampTokenProvider(new HttpTimeStampTokenProvider(
                            new DefaultMessageDigestProvider(),
                            new HttpTsaConfiguration(TSA_URL))).
                    newSigner();
            ((SignerBESDefault) signer).setWithTimeStamp(true);
        } else {
            signer = p.withSignatureAlgorithms(algorithms).newSigner();
        }

// Prepare data to sign
        SignedDataObjects dataObjs;
// Reference to the root element
        final String refUri;
        // The reference still targets the Xchg root, by its Id or as the whole document. The
        // signature placed deep inside Sgntr therefore covers the entire message, and the
        // enveloped transform removes the signature itself.
        Element elementToSign = root;
        if (elementToSign.hasAttribute("Id")) {
            refUri = "#" + elementToSign.getAttribute("Id");
        } else if (elementToSign.getParentNode().getNodeType() == Node.DOCUMENT_NODE) {
            refUri = "";
        } else {
            throw new IllegalArgumentException("Element without Id must be the document root");
        }
        DataObjectDesc dataObjRef = new DataObjectReference(refUri).withTransform(new EnvelopedSignatureTransform());
        DataObjectDesc keyInfoRef = new DataObjectReference("#KeyInfo").withTransform(new ExclusiveCanonicalXMLWithoutComments());

        Element sig = XmlHelper.getSignatureElementFromDocument(doc);

        if (null != sig) {
            throw new IllegalArgumentException("Document already contains element Signature");
        }

        // The local name applies when the node has one; otherwise the qualified name is compared,
        // so a prefixed root without a local name would not equal Xchg.
        String rootName = root.getLocalName() != null ? root.getLocalName() : root.getNodeName();
        if (!"Xchg".equals(rootName)) {
            throw new IllegalArgumentException("Expected Xchg root, found: " + rootName);
        }
        // Walks the fixed path Xchg, PyldDesc, ApplSpcfcInf, Sgntr, and fails with a message
        // naming the first step not found.
        Element pyldDesc = XmlHelper.childByLocalName(root, "PyldDesc");
        if (null == pyldDesc) {
            throw new IllegalArgumentException("Error locating PyldDesc in Xchg");
        }
        Element applSpcfcInf = XmlHelper.childByLocalName(pyldDesc, "ApplSpcfcInf");
        if (null == applSpcfcInf) {
            throw new IllegalArgumentException("Error locating ApplSpcfcInf in PyldDesc");
        }
        Element sgntr = XmlHelper.childByLocalName(applSpcfcInf, "Sgntr");
        if (null == sgntr) {
            throw new IllegalArgumentException("Error locating Sgntr in ApplSpcfcInf");
        }
        // Sgntr must have no children at all, text included, so the signature becomes its only
        // content.
        if (sgntr.hasChildNodes()) {
            throw new IllegalArgumentException("Sgntr is not empty");
        }


        // CRL and certificate references follow the same issuer rules as in signXadesBes.
        if (null != crl) {
            if (isLbLitasIssuer(cert)) {
                MessageDigest digest = MessageDigest.getInstance("SHA-1");
                digest.update(crl.getEncoded());
                byte[] digestBytes = digest.digest();
                ((SignerBESDefault) signer).setCrlRef(Base64.getEncoder().encodeToString(digestBytes)
                );
            } else {
                ((SignerBESDefault) signer).setKeyInfoCrl(crl);
            }
        }
        if (isLbLitasIssuer(cert)) {
            MessageDigest digest = MessageDigest.getInstance("SHA-1");
            digest.update(cert.getEncoded());
            byte[] digestBytes = digest.digest();
            ((SignerBESDefault) signer).setCertRef(Base64.getEncoder().encodeToString(digestBytes)
            );
        }
        dataObjs = new SignedDataObjects().withSignedDataObject(dataObjRef);
        if (!isLbLitasIssuer(cert)) {
            dataObjs = dataObjs.withSignedDataObject(keyInfoRef);
        }
        // Passing sgntr as the parent puts the Signature element inside it; the full Xchg document
        // is then written to wr.
        signer.sign(dataObjs, sgntr);

        XMLUtils.outputDOM(doc, wr, true);
    }


}

/*
 * Checks an XML signature and its XAdES-style signature timestamp against given certificates and
 * returns maps that describe the outcome. verifySignature first checks the signing certificate
 * serial number. It then registers the Id attributes that References point to, validates the
 * signature with the DOM XML signature API and, only on failure, calls dumpSignatureValidationData
 * to collect digests for each reference. verifyTimeStamp decodes the EncapsulatedTimeStamp CMS
 * token and canonicalizes SignatureValue as the imprint input. It then finds the timestamp
 * certificate in the token or in the CertTrustStore and chooses verifyTimeStampLB or
 * verifyTimeStampDefault before any revocation check. The two paths share only the static logger
 * and the map from OIDs to digest URIs.
 */
package org.evsazo.crypto.xml;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.math.BigInteger;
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
import java.security.cert.CertificateException;
import java.security.cert.X509CRL;
import java.security.cert.X509Certificate;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.xml.crypto.MarshalException;
import javax.xml.crypto.dsig.Reference;
import javax.xml.crypto.dsig.Transform;
import javax.xml.crypto.dsig.XMLSignature;
import javax.xml.crypto.dsig.XMLSignatureException;
import javax.xml.crypto.dsig.XMLSignatureFactory;
import javax.xml.crypto.dsig.dom.DOMValidateContext;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import org.apache.commons.lang3.ArrayUtils;
import org.apache.xml.security.c14n.Canonicalizer;
import org.evsazo.certs.CertTrustStore;
import org.evsazo.server.ConsoleServlet;
import org.evsazo.server.LogWrapper;
import org.evsazo.xml.CustomUriDereferencer;
import org.evsazo.xml.XmlHelper;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.ASN1Primitive;
import org.bouncycastle.asn1.cms.ContentInfo;
import org.bouncycastle.asn1.tsp.TSTInfo;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cms.CMSException;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.cms.SignerId;
import org.bouncycastle.cms.SignerInformation;
import org.bouncycastle.cms.SignerInformationStore;
import org.bouncycastle.cms.SignerInformationVerifier;
import org.bouncycastle.cms.jcajce.JcaSimpleSignerInfoVerifierBuilder;
import org.bouncycastle.operator.OperatorCreationException;
import org.bouncycastle.tsp.TSPAlgorithms;
import org.bouncycastle.tsp.TSPException;
import org.bouncycastle.tsp.TSPValidationException;
import org.bouncycastle.tsp.TimeStampToken;
import org.bouncycastle.tsp.TimeStampTokenInfo;
import org.bouncycastle.util.Store;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.slf4j.event.Level;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import xades4j.UnsupportedAlgorithmException;
import xades4j.algorithms.ExclusiveCanonicalXMLWithoutComments;
import xades4j.providers.CertificateValidationException;
import xades4j.providers.MessageDigestEngineProvider;
import xades4j.providers.TimeStampTokenDigestException;
import xades4j.providers.TimeStampTokenStructureException;
import xades4j.providers.TimeStampTokenVerificationException;
import xades4j.providers.impl.DefaultMessageDigestProvider;
import xades4j.verification.UnexpectedJCAException;

/**
 * Has only static members and a private constructor, so callers use it without creating an
 * instance.
 */
public class VerifyXmlSignature {
    private static Logger log = LoggerFactory.getLogger(VerifyXmlSignature.class);

    private VerifyXmlSignature() {

    }    
    
    /**
     * Converts each signed byte to its unsigned value 0..255 so logged arrays read as octets. For
     * example, -1 becomes 256 + -1 = 255 and -128 becomes 128, while 0..127 stay the same. The
     * result has the same length as the input.
     */
    public static int[] bytearray2unsignedshort(byte[] barray){
        int[] iarray = new int[barray.length];
        int i = 0;
        for(byte b: barray)
            iarray[i++] = b >= 0 ? b : 256 + b;
        return iarray;
    }    

    /**
     * Builds the failure report. "core" holds whether SignatureValue alone verifies, "references"
     * holds one map per Reference in SignedInfo order, and "hash" is added only when RSA recovery
     * succeeds. It reuses valContext, so the Id registrations, dereferencer and reference caching
     * set by verifySignature apply here too.
     */
    protected static Map<String, Object> dumpSignatureValidationData(XMLSignature signature, DOMValidateContext valContext,
            X509Certificate cert, boolean reversed, boolean tryToDecryptSignatureHash)
                    throws NoSuchAlgorithmException, NoSuchPaddingException, IllegalBlockSizeException,
                    BadPaddingException, XMLSignatureException, InvalidKeyException, IOException {
        Map<String, Object> errorMap = new HashMap<>();

        // Decrypting SignatureValue with the public key under PKCS#1 padding yields the block the
        // signer encrypted, normally the DigestInfo of SignedInfo. Any failure, such as a non-RSA
        // key, is only logged and leaves "hash" out of the map.
        if (tryToDecryptSignatureHash) {
            try {
                Cipher rsa = Cipher.getInstance("RSA/ECB/PKCS1Padding");
                rsa.init(Cipher.DECRYPT_MODE, cert.getPublicKey());
                byte[] hash = rsa.doFinal(signature.getSignatureValue().getValue());
                LogWrapper.log(log, Level.INFO, "Hash for signature length: " + hash.length);
                LogWrapper.log(log, Level.INFO, Arrays.toString(bytearray2unsignedshort(hash)));
                errorMap.put("hash", Base64.getEncoder().encodeToString(hash));
            } catch (Exception exc) {
                LogWrapper.log(log, Level.WARN, "Failed getting signature value hash:" + exc.getMessage());
            }
        }

        // Checks only the signature over SignedInfo with the context key, apart from the reference
        // digests below. A report can therefore show core true with an invalid reference, or the
        // reverse.
        boolean sv = signature.getSignatureValue().validate(valContext);

        LogWrapper.log(log, Level.DEBUG, (reversed ? "Reversed " : "") + "core validation: " + sv);

        List<Map<String,Object>> refList = new ArrayList<>();
        errorMap.put("core", sv);
        Iterator<?> i = signature.getSignedInfo().getReferences().iterator();
        // j only labels log lines; the iterator drives the loop.
        for (int j = 0; i.hasNext(); j++) {
            Reference tr = (Reference) i.next();
            // validate computes the digest, so getCalculatedDigestValue on the next lines is read
            // after it has a value.
            boolean refValid = tr.validate(valContext);
            // Both digests are Base64-encoded, so for a valid reference the report and log show
            // two identical strings.
            String digest = Base64.getEncoder().encodeToString(tr.getDigestValue());
            String calculatedDigest = Base64.getEncoder().encodeToString(tr.getCalculatedDigestValue());

            LogWrapper.log(log, Level.DEBUG, "Rererence[" + j + "] " + tr.toString());
            LogWrapper.log(log, Level.DEBUG, "Reference[" + j + "] Id: " + tr.getId());
            LogWrapper.log(log, Level.DEBUG, "Reference[" + j + "] Type: " + tr.getType());
            LogWrapper.log(log, Level.DEBUG, "Reference[" + j + "] Uri: " + tr.getURI());
            LogWrapper.log(log, Level.DEBUG, "Reference[" + j + "] Transforms: " + tr.getTransforms());

            Map<String,Object> refMap = new HashMap<>();
            refMap.put("valid", refValid);
            refMap.put("id", tr.getId());
            refMap.put("type", tr.getType());
            refMap.put("uri", tr.getURI());

            // The "transforms" key is present only when the reference has a transform list, and
            // each entry keeps only the algorithm URI.
            List<?> transformList = tr.getTransforms();
            if (null!=transformList) {
                List<Map<String,Object>> refTransformList = new ArrayList<>();
                Iterator<?> transformItr = transformList.iterator();
                while(transformItr.hasNext()) {
                    Transform trObj = (Transform)transformItr.next();
                    String algorithm = trObj.getAlgorithm();
                    Map<String,Object> transformMap = new HashMap<>();
                    transformMap.put("algorithm", algorithm);
                    refTransformList.add(transformMap);
                }
                refMap.put("transforms", refTransformList);
            }
            refMap.put("digest", digest);
            refMap.put("calculated", calculatedDigest);

            if (!refValid) {

                LogWrapper.log(log, Level.DEBUG,
                        "Error validating of reference[" + j + "]. " + digest + " <> " + calculatedDigest);
            }
            else {
                LogWrapper.log(log, Level.DEBUG,
                        "Ref validated OK for reference[" + j + "]. " + digest + " == " + calculatedDigest);
            }

            // Non-null only because verifySignature enabled caching. The whole input is copied so
            // its size and bytes can be logged.
            if (null != tr.getDigestInputStream()) {
                // Drains the cached pre-digest bytes in chunks of 4096; read returns -1 at the end
                // of the stream, which ends the loop.
                byte[] buffer = new byte[4096];
                BufferedInputStream bis = new BufferedInputStream(tr.getDigestInputStream());
                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                int bytes = 0;

                while ((bytes = bis.read(buffer, 0, buffer.length)) > 0)
                    baos.write(buffer, 0, bytes);

                bis.close();
                baos.close();

                LogWrapper.log(log, Level.DEBUG, "Reference " + j + " Uri: " + tr.getURI() + " dump size: "
                        + baos.size() + " bytes");
                LogWrapper.dumpBytes(log, Level.DEBUG, "Reference " + j + " Uri: " + tr.getURI() + " dump : ",
                        baos.toByteArray());
            }
            refList.add(refMap);
        }
        errorMap.put("references", refList);
        return errorMap;
    }

    /**
     * Checks the serial number only when the signature contains a SigningCertificate element;
     * otherwise it returns without checking. The first X509SerialNumber is looked up under the
     * whole signature element, not under SigningCertificate. It is parsed as a decimal BigInteger,
     * so non-numeric text throws NumberFormatException. A mismatch message prints both numbers in
     * hex; for example, expected 4660 and found 4661 read as 1234 <> 1235.
     */
    protected static void verifyEdocCertificateSerialNumber(Element sig, BigInteger verifyCertSerNr) {
        Element signingCert = (Element) sig.getElementsByTagNameNS("*", "SigningCertificate").item(0);
        if (null != signingCert) {
            LogWrapper.log(log, Level.DEBUG, "Verifying certificate nr...");
            Element serNr = (Element) sig.getElementsByTagNameNS("*", "X509SerialNumber").item(0);
            if (null == serNr)
                throw new IllegalStateException("X509SerialNumber not found in SigningCertificate");

            String snr = XmlHelper.getCharacterDataFromElement(serNr);
            BigInteger serNrAsBI = new BigInteger(snr);
            if (!serNrAsBI.equals(verifyCertSerNr))
                throw new IllegalStateException("certificate serial number mismatch: " + verifyCertSerNr.toString(16)
                + " <> " + serNrAsBI.toString(16));
        }
    }

    /**
     * Returns null when the signature validates and the map from dumpSignatureValidationData when
     * it does not. It returns a map holding only "error" when no signature element is found.
     * reverseSignature validates with the SignatureValue bytes in reverse order. fixedCheck both
     * turns on RSA hash recovery in the report and logs the report as JSON.
     */
    public static Map<String,Object> verifySignature(Document doc, X509Certificate cert, boolean reverseSignature,
            boolean fixedCheck) throws MarshalException, XMLSignatureException, XPathExpressionException,
            InvalidKeyException, NoSuchAlgorithmException, NoSuchPaddingException, IllegalBlockSizeException,
            BadPaddingException, IOException, NoSuchProviderException {
        Map<String,Object> retValue = null;

        Element root = doc.getDocumentElement();
        Element sig = XmlHelper.getSignatureElementFromDocument(doc);
        if (null != sig) {
            Element sigvalue = (Element) sig.getElementsByTagNameNS("*", "SignatureValue").item(0);

            // Whitespace is removed first because Base64 text in XML is often wrapped over lines,
            // and the basic decoder rejects such characters.
            byte[] signature = Base64.getDecoder()
                    .decode(XmlHelper.getCharacterDataFromElement(sigvalue).replaceAll("\\s+", ""));
            // The reversed value is written into the DOM before unmarshalling, so the XMLSignature
            // built below carries the reversed bytes. The reversal is undone after validation.
            if (reverseSignature) {
                LogWrapper.log(log, Level.DEBUG, "Verification with REVERSED SignatureValue");
                ArrayUtils.reverse(signature);
                sigvalue.setTextContent(Base64.getEncoder().encodeToString(signature));
            }
            LogWrapper.log(log, Level.DEBUG, Arrays.toString(bytearray2unsignedshort(signature)));

            // Throws IllegalStateException before any cryptographic work when the document names a
            // different signing certificate.
            verifyEdocCertificateSerialNumber(sig, cert.getSerialNumber());

            // The context verifies with the certificate's public key and is rooted at the
            // Signature element. One flag sets the same value under both property names.
            DOMValidateContext valContext = new DOMValidateContext(cert.getPublicKey(), sig);
            valContext.setProperty("org.apache.jcp.xml.dsig.secureValidation",
                    ConsoleServlet.SECURE_VALIDATION ?Boolean.TRUE:Boolean.FALSE);
            valContext.setProperty("org.jcp.xml.dsig.secureValidation",
                    ConsoleServlet.SECURE_VALIDATION?Boolean.TRUE:Boolean.FALSE);
            // Asks the provider named XMLDSig for the DOM factory, so NoSuchProviderException is
            // thrown when that provider is not installed.
            XMLSignatureFactory factory = XMLSignatureFactory.getInstance("DOM", "XMLDSig");
            XMLSignature xmlSignature = factory.unmarshalXMLSignature(valContext);

            XPathFactory xpf = XPathFactory.newInstance();
            XPath xp = xpf.newXPath();

            // Register as Id attributes only the elements referenced by this
            // Signature's Reference URIs, rejecting duplicate Ids.
            // Only dsig-namespace References with same-document fragment URIs count. "#a1" adds
            // "a1", while "", "#" and external URIs add nothing.
            NodeList refs = sig.getElementsByTagNameNS("http://www.w3.org/2000/09/xmldsig#", "Reference");
            Set<String> wanted = new HashSet<>();
            for (int i = 0; i < refs.getLength(); i++) {
                String uri = ((Element) refs.item(i)).getAttribute("URI");
                if (uri != null && uri.startsWith("#") && uri.length() > 1)
                    wanted.add(uri.substring(1));
            }
            // Maps each registered Id to its element so that a second element carrying the same
            // wanted Id is caught.
            Map<String, Element> seen = new HashMap<>();

            // Selects every element in the whole document that has an Id attribute, not only
            // elements inside the signature, because references may point anywhere in the
            // document.
            NodeList idAttributes = (NodeList) xp.evaluate("//*[@Id]", root, XPathConstants.NODESET);

            for (int i = 0; i < idAttributes.getLength(); i++) {
                Element e = (Element) idAttributes.item(i);

                String id = e.getAttribute("Id");
                // Elements whose Id no Reference names are neither registered nor checked for
                // duplicates, so repeated unrelated Ids are left alone.
                if (id.isEmpty() || !wanted.contains(id))
                    continue;
                Element prev = seen.put(id, e);
                if (prev != null)
                    throw new XMLSignatureException("Duplicate Id '" + id + "' in signed document");
                // Marking the attribute as an ID type lets a "#id" URI resolve to this element.
                valContext.setIdAttributeNS(e, null, "Id");
            }

            valContext.setURIDereferencer(new CustomUriDereferencer(doc));

            // Makes each Reference keep its dereferenced input so getDigestInputStream in
            // dumpSignatureValidationData has data. It must be set before the references are
            // validated, and validate() below validates them.
            valContext.setProperty("javax.xml.crypto.dsig.cacheReference", Boolean.TRUE);

            // By the XML signature API, core validation checks SignatureValue and the Reference
            // digests, and it is false if any of them fails.
            boolean validated = xmlSignature.validate(valContext);

            LogWrapper.log(log, Level.DEBUG, (reverseSignature ? "Reversed" : "Regular") + " Signature validated: " + validated);

            if (!validated) {
                retValue = dumpSignatureValidationData(xmlSignature, valContext, cert, reverseSignature, fixedCheck);
                if (fixedCheck)
                    LogWrapper.log(log, Level.DEBUG, XmlHelper.toJson(retValue));
            }
            // Restores the original Base64 text so the caller's document ends as it began, which
            // allows another call with the other reverseSignature value.
            if (reverseSignature) {
                ArrayUtils.reverse(signature);
                sigvalue.setTextContent(Base64.getEncoder().encodeToString(signature));
            }
            return retValue;
        }
        else {
            // Reached when XmlHelper finds no signature element. The non-null map tells this case
            // apart from a successful validation, which returns null.
            LogWrapper.log(log, Level.INFO, "XML Root is not [EDoc,Xchg] or Signature missing");
            Map<String,Object> errorMap = new HashMap<>();
            errorMap.put("error", "XML Root is not [EDoc,Xchg] or Signature missing");
            return errorMap;
        }
    }

    /**
     * Canonicalizes the SignatureValue element, tags included, with the given algorithm URI; the
     * timestamp imprint must be a hash of these bytes. Any failure, including an unknown algorithm
     * URI, becomes IllegalArgumentException.
     */
    private static byte[] generateTimestampDigestInput(Element signatureValue, String c14nMethodValue) {
        try {
            Canonicalizer canon = Canonicalizer.getInstance(c14nMethodValue);

            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            canon.canonicalizeSubtree(signatureValue, baos);
            return baos.toByteArray();
        } catch (Exception ex) {
            throw new IllegalArgumentException("Unable to calculateDigest", ex);
        }
    }

    /**
     * Maps timestamp imprint algorithm OIDs to XML digest URIs so that the xades4j digest provider
     * can create the engine. An OID not listed here gives null from uriForDigest.
     */
    private static final Map<ASN1ObjectIdentifier, String> digestOidToUriMappings = new HashMap<>(5);
    static {
        digestOidToUriMappings.put(TSPAlgorithms.MD5, "http://www.w3.org/2001/04/xmldsig-more#md5");
        digestOidToUriMappings.put(TSPAlgorithms.RIPEMD160, "http://www.w3.org/2001/04/xmlenc#ripemd160");
        digestOidToUriMappings.put(TSPAlgorithms.SHA1, "http://www.w3.org/2000/09/xmldsig#sha1");
        digestOidToUriMappings.put(TSPAlgorithms.SHA256, "http://www.w3.org/2001/04/xmlenc#sha256");
        digestOidToUriMappings.put(TSPAlgorithms.SHA384, "http://www.w3.org/2001/04/xmldsig-more#sha384");
        digestOidToUriMappings.put(TSPAlgorithms.SHA512, "http://www.w3.org/2001/04/xmlenc#sha512");
    }

    private static String uriForDigest(ASN1ObjectIdentifier digestalgOid) {
        return digestOidToUriMappings.get(digestalgOid);
    }

    /**
     * Verifies the CMS signer's signature directly with tsaCert, then compares the imprint,
     * without building a TimeStampToken as verifyTimeStampDefault does. verifyTimeStamp uses it
     * when a locally listed timestamp certificate has the signer's serial number.
     */
    private static TSTInfo verifyTimeStampLB(CMSSignedData cmSignedData, SignerInformation signerInfo,
            X509Certificate tsaCert, byte[] tsDigestInput, Map<String,Object> tstDesc) throws TimeStampTokenVerificationException,
            UnsupportedAlgorithmException {

        try {
            SignerInformationVerifier verifier = new JcaSimpleSignerInfoVerifierBuilder().build(tsaCert);
            if (!signerInfo.verify(verifier))
                throw new TimeStampTokenVerificationException("Timestamp token signature is not valid");

        } catch (TimeStampTokenVerificationException ex) {
            // Rethrown unchanged so that the specific invalid-signature message is not wrapped by
            // the generic catch below.
            throw ex;
        } catch (Exception ex) {
            throw new TimeStampTokenVerificationException("Unable to verify timestamp token signature", ex);
        }

        TSTInfo tstinfo;
        String digestAlgUri;

        try {
            // Reads TSTInfo from the CMS encapsulated content. Missing content or a structure that
            // cannot be parsed becomes TimeStampTokenStructureException.
            tstinfo = TSTInfo.getInstance(cmSignedData.getSignedContent().getContent());
            digestAlgUri = uriForDigest(tstinfo.getMessageImprint().getHashAlgorithm().getAlgorithm());
        } catch (Exception ex) {
            throw new TimeStampTokenStructureException("Invalid token", ex);
        }

        // Recorded before the digest check, so the caller's map shows the algorithm even when the
        // check throws.
        tstDesc.put("digest_alg_uri", digestAlgUri);


        MessageDigestEngineProvider messageDigestProvider = new DefaultMessageDigestProvider();
        MessageDigest md = messageDigestProvider.getEngine(digestAlgUri);
        // For example, with SHA-256 the 32-byte digest of the canonical SignatureValue must equal
        // the token's hashedMessage byte for byte.
        if (!Arrays.equals(md.digest(tsDigestInput), tstinfo.getMessageImprint().getHashedMessage()))
            throw new TimeStampTokenDigestException();

        return tstinfo;
    }

    /**
     * BouncyCastle's TimeStampToken parses the CMS data as a timestamp token, and validate checks
     * it against tsaCert. Parsing failures become TimeStampTokenStructureException, and any
     * validation failure becomes TimeStampTokenVerificationException.
     */
    private static TSTInfo verifyTimeStampDefault(CMSSignedData cmSignedData, X509Certificate tsaCert,
            byte[] tsDigestInput, Map<String,Object> tstDesc) throws TimeStampTokenVerificationException, UnsupportedAlgorithmException, IOException, TSPException {

        TimeStampToken tsToken = null;
        try {
            tsToken = new TimeStampToken(cmSignedData);
        } catch (IOException ex) {
            throw new TimeStampTokenStructureException("Error parsing encoded token", ex);
        } catch (Exception ex) {
            throw new TimeStampTokenStructureException("Invalid token", ex);
        }

        TimeStampTokenInfo tsTokenInfo = tsToken.getTimeStampInfo();

        try {
            tsToken.validate(new JcaSimpleSignerInfoVerifierBuilder().build(tsaCert));
        } catch (Exception ex) {
            throw new TimeStampTokenVerificationException("Timestamp token signature is not valid", ex);
        }

        try {
            String digestAlgUri  = uriForDigest(tsTokenInfo.getMessageImprintAlgOID());
            tstDesc.put("digest_alg_uri", digestAlgUri);
            MessageDigestEngineProvider messageDigestProvider = new DefaultMessageDigestProvider();
            MessageDigest md = messageDigestProvider.getEngine(digestAlgUri);
            byte[] signatureValueDigest = md.digest(tsDigestInput);
            byte[] messageImprintDigest = tsTokenInfo.getMessageImprintDigest();
            if (!Arrays.equals(signatureValueDigest, messageImprintDigest)) {
                throw new TimeStampTokenDigestException();
            }
        } catch (UnsupportedAlgorithmException ex) {
            throw new TimeStampTokenVerificationException("The token's digest algorithm is not supported", ex);
        }

        // Returns the underlying TSTInfo, so both verification routes give the caller the same
        // type.
        return tsTokenInfo.toASN1Structure();
    }

    /**
     * Returns the TSTInfo of the first signer whose certificate can be found, filling "signers"
     * and "digest_alg_uri" in tstDesc. It may append a CRL to crls, so crls must be a mutable
     * collection, or null for no revocation check.
     */
    public static TSTInfo verifyTimeStamp(Document doc, CertTrustStore ts, Collection<X509CRL> crls,
            Map<String,Object> tstDesc) throws TimeStampTokenVerificationException,
    UnsupportedAlgorithmException, OperatorCreationException, CertificateException, IOException, CMSException,
    InvalidAlgorithmParameterException, NoSuchAlgorithmException, TSPValidationException, TSPException,
    NoSuchProviderException, ParseException, KeyStoreException, CertificateValidationException,
    UnexpectedJCAException, XPathExpressionException, InvalidKeyException, CRLException, SignatureException,
    CertPathBuilderException, CertPathValidatorException {

        // Fails with IllegalArgumentException, not a timestamp exception, when the document has no
        // signature element.
        Element sig = XmlHelper.getSignatureElementFromDocument(doc);
        if(null==sig) {
            throw new IllegalArgumentException("Unable to locate signature element");
        }

        // Only the first SignatureValue, the first SignatureTimeStamp and its first
        // EncapsulatedTimeStamp are examined.
        Element sigValueElem = (Element) sig.getElementsByTagNameNS("*", "SignatureValue").item(0);

        Element signatureTimeStamp = (Element) sig.getElementsByTagNameNS("*", "SignatureTimeStamp").item(0);
        Element timeStampValue = null == signatureTimeStamp ? null
                : (Element) signatureTimeStamp.getElementsByTagNameNS("*", "EncapsulatedTimeStamp").item(0);

        if (null != timeStampValue
                && null != XmlHelper.getCharacterDataFromElement(timeStampValue).replaceAll("\\s+", "")) {
            byte[] timeStampToken = Base64.getDecoder()
                    .decode(XmlHelper.getCharacterDataFromElement(timeStampValue).replaceAll("\\s+", ""));

            // Exclusive canonicalization without comments is the default. An Algorithm attribute
            // on a CanonicalizationMethod inside SignatureTimeStamp replaces it.
            String canMethod = new ExclusiveCanonicalXMLWithoutComments().getUri();

            Element signatureCanonMethod = (Element) signatureTimeStamp.getElementsByTagNameNS("*",
                    "CanonicalizationMethod").item(0);

            if (null != signatureCanonMethod && signatureCanonMethod.hasAttribute("Algorithm")) {
                canMethod = signatureCanonMethod.getAttribute("Algorithm");
            }

            byte[] tsDigestInput = generateTimestampDigestInput(sigValueElem, canMethod);

            // Locally configured timestamp certificates are the fallback when the token carries no
            // matching certificate, and they also decide the verification route below.
            Collection<X509Certificate> timeStampCerts = ts.getTimeStampCertificates();

            // Parses the decoded token as DER and wraps it as CMS signed data; malformed bytes
            // make these calls throw.
            ContentInfo ci = ContentInfo.getInstance(ASN1Primitive.fromByteArray(timeStampToken));
            CMSSignedData cmSignedData = new CMSSignedData(ci);
            SignerInformationStore signerInfos =  cmSignedData.getSignerInfos();
            @SuppressWarnings("unchecked")
            Collection<SignerInformation> signers = signerInfos.getSigners();
            Store<X509CertificateHolder> certStore = cmSignedData.getCertificates();

            // Only the first signer is processed: it either returns a result or throws, so later
            // signers are never examined.
            for (SignerInformation signerInfo : signers) {
                // extract timestamp certificate
                SignerId signerId = signerInfo.getSID();
                Collection<X509CertificateHolder> matches = null;
                List<X509Certificate> certificates = new ArrayList<>();

                // Certificates inside the token are matched by the full SignerId. The local
                // fallback compares the serial number alone, so it collects every local
                // certificate with that serial.
                matches = certStore.getMatches(signerId);
                if (matches.isEmpty()) {
                    // try locally
                    if(timeStampCerts.size()>0) {
                        for(X509Certificate timeStampCert:timeStampCerts) {
                            if(signerId.getSerialNumber().equals(timeStampCert.getSerialNumber())) {
                                certificates.add(timeStampCert);
                            }
                        }
                    }
                    if(certificates.isEmpty()) {
                        throw new TimeStampTokenVerificationException("Error locating timestamp certificate");
                    }
                }
                else {
                    for (X509CertificateHolder holder : matches) {
                        certificates.add(new JcaX509CertificateConverter().getCertificate(holder));
                    }
                }

                if(!certificates.isEmpty()) {
                    // Only the first matching certificate is used.
                    X509Certificate tsaCert = certificates.get(0);

                    // certDesc is stored before any trust or signature check, so the caller sees
                    // it even when those checks throw. The "signers" list holds just this one
                    // signer.
                    HashMap<String,Object> certDesc = new HashMap<>();
                    BigInteger verifyCertSerNr = tsaCert.getSerialNumber();
                    certDesc.put("serNrBInt", verifyCertSerNr.toString());
                    certDesc.put("serNrHex", verifyCertSerNr.toString(16));
                    certDesc.put("subject", tsaCert.getSubjectX500Principal());
                    certDesc.put("issuer", tsaCert.getIssuerX500Principal());
                    certDesc.put("trusted_ca", ts.certificateIssuedByTrustedCA(tsaCert));
                    certDesc.put("valid_from", tsaCert.getNotBefore().toInstant());
                    certDesc.put("valid_to", tsaCert.getNotAfter().toInstant());
                    Map<String,Object> signerDesc = new HashMap<>();
                    signerDesc.put("certificate", certDesc);
                    List<Map<String,Object>> mSignerList = new ArrayList<>();
                    mSignerList.add(signerDesc);
                    tstDesc.put("signers", mSignerList);

                    // The certificate passes this check if certificateIssuedByTrustedCA accepts it
                    // or it equals one of the locally listed timestamp certificates; if neither
                    // holds, verification throws.
                    boolean issuedByTrustedCA = ts.certificateIssuedByTrustedCA(tsaCert);
                    if (!issuedByTrustedCA && !timeStampCerts.contains(tsaCert)) {
                        throw new TimeStampTokenVerificationException(
                                "Timestamp certificate <" + tsaCert.getSubjectX500Principal()
                                        + "> is not issued by a trusted CA");
                    }

                    TSTInfo res = null;

                    // The LB route is chosen whenever a local timestamp certificate has the
                    // signer's serial number, even when tsaCert came from the token.
                    X509Certificate lbTimeStampCert = timeStampCerts
                            .stream().filter(candidate -> signerId
                                    .getSerialNumber().equals(candidate.getSerialNumber())).findAny()
                            .orElse(null);

                    if (null != lbTimeStampCert
                            && signerId.getSerialNumber().equals(lbTimeStampCert.getSerialNumber())) {
                        res = verifyTimeStampLB(cmSignedData, signerInfo, tsaCert, tsDigestInput, tstDesc);
                    } else {
                        res = verifyTimeStampDefault(cmSignedData, tsaCert, tsDigestInput, tstDesc);
                    }

                    // genTime is the time the timestamp authority states, and it is also the
                    // validation date for the certificate check below.
                    signerDesc.put("signing_time", res.getGenTime().getDate().toInstant());

                    // Chain and revocation validation run only for CA-issued certificates; a
                    // certificate accepted only because it is listed locally skips them.
                    if (issuedByTrustedCA) {
                        // Null CRLs (no revocation check) skip the CA CRL lookup.
                        if (null != crls) {
                            // The caller's CRLs are searched first. A CRL found only in the
                            // store's own list is appended to crls, so the caller receives it.
                            X509CRL caCrl = ts.findCAIssuerCertCRL(tsaCert, crls);

                            if (null == caCrl) {
                                caCrl = ts.findCAIssuerCertCRL(tsaCert, ts.getCrlList());
                                if (null != caCrl)
                                    crls.add(caCrl);
                            }
                            if (null == caCrl)
                                LogWrapper.log(log, Level.WARN,
                                        "Unable to find CA CRL for timestamp certificate <" +
                                                tsaCert.getSubjectX500Principal() + ">");
                        }

                        // Runs at the token's generation time with crls as given, which is null
                        // when the caller passed null.
                        ts.validateCertificate(tsaCert, res.getGenTime().getDate(), crls);
                    }
                    return res;
                }
            }
            // Reached only when the token contains no SignerInformation at all.
            throw new TimeStampTokenVerificationException("Cannot locate timestamp SignerInformation");
        }
        // Reached when no SignatureTimeStamp or EncapsulatedTimeStamp element is found.
        throw new TimeStampTokenVerificationException("Error getting timestamp token value");
    }
}

/*
 * Stand-in helper, not part of the service: XAdES-BES signing and signature checking for the
 * stand-in remote parties (DPS, identity server), through xades4j and the JDK's XML signature API.
 */
package stubs;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.security.Key;
import java.security.KeyStore;
import java.security.cert.X509Certificate;
import java.util.List;

import javax.xml.crypto.AlgorithmMethod;
import javax.xml.crypto.KeySelector;
import javax.xml.crypto.KeySelectorException;
import javax.xml.crypto.KeySelectorResult;
import javax.xml.crypto.XMLCryptoContext;
import javax.xml.crypto.dsig.XMLSignature;
import javax.xml.crypto.dsig.XMLSignatureFactory;
import javax.xml.crypto.dsig.dom.DOMValidateContext;
import javax.xml.crypto.dsig.keyinfo.KeyInfo;
import javax.xml.crypto.dsig.keyinfo.X509Data;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import xades4j.algorithms.EnvelopedSignatureTransform;
import xades4j.production.DataObjectReference;
import xades4j.production.SignedDataObjects;
import xades4j.production.XadesBesSigningProfile;
import xades4j.providers.impl.DirectKeyingDataProvider;

public final class StubXades {
    private static final String DSIG = "http://www.w3.org/2000/09/xmldsig#";

    private StubXades() {
    }

    public static Document parse(byte[] xml) throws Exception {
        DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
        f.setNamespaceAware(true);
        return f.newDocumentBuilder().parse(new ByteArrayInputStream(xml));
    }

    public static byte[] bytes(Document doc) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        TransformerFactory.newInstance().newTransformer().transform(new DOMSource(doc), new StreamResult(out));
        return out.toByteArray();
    }

    /** Signs the whole document (enveloped), putting the signature into parent. */
    public static void sign(Document doc, Element parent, KeyStore.PrivateKeyEntry key) throws Exception {
        new XadesBesSigningProfile(new DirectKeyingDataProvider((X509Certificate) key.getCertificate(), key.getPrivateKey()))
                .newSigner()
                .sign(new SignedDataObjects(new DataObjectReference("").withTransform(new EnvelopedSignatureTransform())), parent);
    }

    /**
     * Checks every ds:Signature of the document against the certificate in its KeyInfo.
     *
     * @return the signer's certificate
     * @throws SecurityException when there is no signature or one does not verify
     */
    public static X509Certificate verify(Document doc) throws Exception {
        // The JDK's XML signature code resolves "#..." references only to attributes registered as
        // IDs. Each Id attribute in the tree is therefore marked before any signature is read;
        // without this, the reference to the XAdES signed properties cannot be found.
        markIds(doc.getDocumentElement());
        NodeList sigs = doc.getElementsByTagNameNS(DSIG, "Signature");
        if (sigs.getLength() == 0) throw new SecurityException("no signature");
        X509Certificate[] signer = new X509Certificate[1];
        for (int i = 0; i < sigs.getLength(); i++) {
            DOMValidateContext ctx = new DOMValidateContext(new KeySelector() {
                @Override
                public KeySelectorResult select(KeyInfo keyInfo, Purpose purpose, AlgorithmMethod method, XMLCryptoContext context)
                        throws KeySelectorException {
                    if (null != keyInfo) {
                        for (Object item : keyInfo.getContent()) {
                            if (!(item instanceof X509Data)) continue;
                            for (Object data : ((X509Data) item).getContent()) {
                                if (data instanceof X509Certificate) {
                                    // The key comes from the certificate in KeyInfo, and nothing
                                    // here checks who issued it, so callers must do that. With
                                    // several signatures, the certificate returned is the one from
                                    // the last signature.
                                    signer[0] = (X509Certificate) data;
                                    Key k = signer[0].getPublicKey();
                                    return () -> k;
                                }
                            }
                        }
                    }
                    throw new KeySelectorException("no certificate in KeyInfo");
                }
            }, sigs.item(i));
            XMLSignature sig = XMLSignatureFactory.getInstance("DOM").unmarshalXMLSignature(ctx);
            if (!sig.validate(ctx)) throw new SecurityException("signature does not verify");
        }
        return signer[0];
    }

    private static void markIds(Element e) {
        if (e.hasAttribute("Id")) e.setIdAttribute("Id", true);
        for (Element child : children(e)) markIds(child);
    }

    private static List<Element> children(Element e) {
        java.util.ArrayList<Element> list = new java.util.ArrayList<>();
        for (org.w3c.dom.Node n = e.getFirstChild(); null != n; n = n.getNextSibling()) {
            if (n instanceof Element) list.add((Element) n);
        }
        return list;
    }
}

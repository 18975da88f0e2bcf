package xades4j.production;

import java.security.cert.CRLException;
import java.security.cert.X509CRL;
import java.security.cert.X509Certificate;
import java.util.Collection;
import java.util.List;
import java.util.Optional;

import jakarta.inject.Inject;

import org.apache.xml.security.exceptions.XMLSecurityException;
import org.apache.xml.security.keys.KeyInfo;
import org.apache.xml.security.keys.content.X509Data;
import org.apache.xml.security.utils.Constants;
import org.evsazo.certs.CertTrustStore;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

import xades4j.properties.QualifyingProperty;
import xades4j.properties.SignedSignatureProperty;
import xades4j.properties.UnsignedQualifyingProperties;
import xades4j.properties.UnsignedSignatureProperty;
import xades4j.properties.data.SigAndDataObjsPropertiesData;
import xades4j.providers.DataObjectPropertiesProvider;
import xades4j.providers.KeyingDataProvider;
import xades4j.providers.SignaturePolicyInfoProvider;
import xades4j.providers.SignaturePropertiesProvider;
import xades4j.providers.ValidationDataException;
import xades4j.providers.X500NameStyleProvider;
import xades4j.utils.DOMHelper;
import xades4j.utils.PropertiesUtils;
import xades4j.xml.marshalling.MarshalException;
import xades4j.xml.marshalling.SignedPropertiesMarshaller;
import xades4j.xml.marshalling.UnsignedPropertiesMarshaller;
import xades4j.xml.marshalling.algorithms.AlgorithmsParametersMarshallingProvider;

/**
 * XAdES-BES signer (XAdES-T when {@link #setWithTimeStamp(boolean)} is on) that gives ds:KeyInfo
 * the Id "KeyInfo", can embed a CRL in KeyInfo and can add xades:QualifyingPropertiesReference
 * entries pointing at the signing certificate and CRL on the PKI host.
 * <p>
 * SignerBES offers no hook with the ds:Signature between KeyInfo creation and signing, so the
 * injected properties marshallers are wrapped: the signed one runs just before the SignatureValue
 * is computed, the unsigned one just after.
 */
public class SignerBESDefault extends SignerBES {
    private static final String KEY_INFO_ID = "KeyInfo";
    private static final String CERT_REF_PATH = "/pki/cert/";
    private static final String CRL_REF_PATH = "/pki/crl/";

    private final Optional<SignaturePolicyInfoProvider> policyInfoProvider;
    private boolean withTimeStamp;
    private X509CRL keyInfoCrl;
    private String certRefUri;
    private String crlRefUri;

    @Inject
    protected SignerBESDefault(
            KeyingDataProvider keyingProvider,
            SignatureAlgorithms signatureAlgorithms,
            BasicSignatureOptions basicSignatureOptions,
            SignedDataObjectsProcessor dataObjectDescsProcessor,
            SignaturePropertiesProvider signaturePropsProvider,
            DataObjectPropertiesProvider dataObjPropsProvider,
            PropertiesDataObjectsGenerator propsDataObjectsGenerator,
            SignedPropertiesMarshaller signedPropsMarshaller,
            UnsignedPropertiesMarshaller unsignedPropsMarshaller,
            AlgorithmsParametersMarshallingProvider algorithmsParametersMarshaller,
            X500NameStyleProvider x500NameStyleProvider,
            ElementIdGeneratorFactory idGeneratorFactory,
            Optional<SignaturePolicyInfoProvider> policyInfoProvider) {
        this(new MarshallingHooks(signedPropsMarshaller, unsignedPropsMarshaller), keyingProvider, signatureAlgorithms,
                basicSignatureOptions, dataObjectDescsProcessor, signaturePropsProvider, dataObjPropsProvider,
                propsDataObjectsGenerator, algorithmsParametersMarshaller, x500NameStyleProvider, idGeneratorFactory,
                policyInfoProvider);
    }

    private SignerBESDefault(
            MarshallingHooks hooks,
            KeyingDataProvider keyingProvider,
            SignatureAlgorithms signatureAlgorithms,
            BasicSignatureOptions basicSignatureOptions,
            SignedDataObjectsProcessor dataObjectDescsProcessor,
            SignaturePropertiesProvider signaturePropsProvider,
            DataObjectPropertiesProvider dataObjPropsProvider,
            PropertiesDataObjectsGenerator propsDataObjectsGenerator,
            AlgorithmsParametersMarshallingProvider algorithmsParametersMarshaller,
            X500NameStyleProvider x500NameStyleProvider,
            ElementIdGeneratorFactory idGeneratorFactory,
            Optional<SignaturePolicyInfoProvider> policyInfoProvider) {
        super(keyingProvider, signatureAlgorithms, basicSignatureOptions, dataObjectDescsProcessor, signaturePropsProvider,
                dataObjPropsProvider, propsDataObjectsGenerator, hooks::marshalSigned, hooks::marshalUnsigned,
                algorithmsParametersMarshaller, x500NameStyleProvider, idGeneratorFactory);
        this.policyInfoProvider = policyInfoProvider;
        hooks.signer = this;
    }

    /** Adds the XAdES-T SignatureTimeStamp; the profile must provide a time stamp token provider. */
    public void setWithTimeStamp(boolean withTimeStamp) {
        this.withTimeStamp = withTimeStamp;
    }

    /** Embeds the CRL (DER, Base64) as ds:X509CRL in the first ds:X509Data of ds:KeyInfo; null removes it. */
    public void setKeyInfoCrl(X509CRL crl) {
        this.keyInfoCrl = crl;
    }

    /** Adds a QualifyingPropertiesReference to PKI /pki/cert/?{b64}, b64 being the certificate digest; null removes it. */
    public void setCertRef(String b64) {
        this.certRefUri = null == b64 ? null : CertTrustStore.buildPkiUri(CERT_REF_PATH, b64);
    }

    /** Adds a QualifyingPropertiesReference to PKI /pki/crl/?{b64}, b64 being the CRL digest; null removes it. */
    public void setCrlRef(String b64) {
        this.crlRefUri = null == b64 ? null : CertTrustStore.buildPkiUri(CRL_REF_PATH, b64);
    }

    @Override
    protected void getFormatSpecificSignatureProperties(
            Collection<SignedSignatureProperty> formatSpecificSignedSigProps,
            Collection<UnsignedSignatureProperty> formatSpecificUnsignedSigProps,
            List<X509Certificate> signingCertificateChain) throws ValidationDataException {
        super.getFormatSpecificSignatureProperties(
                formatSpecificSignedSigProps, formatSpecificUnsignedSigProps, signingCertificateChain);

        // As in SignerT: XAdES-EPES properties when a policy provider is bound.
        this.policyInfoProvider.ifPresent(p -> PropertiesUtils.addXadesEpesProperties(formatSpecificSignedSigProps, p));
        if (this.withTimeStamp) {
            PropertiesUtils.addXadesTProperties(formatSpecificUnsignedSigProps);
        }
        // Marshalled by UnsignedQualifyingPropertiesGen, then moved to ds:Object in afterSignature.
        if (null != this.certRefUri) {
            formatSpecificUnsignedSigProps.add(new UnsignedQualifyingProperties(this.certRefUri));
        }
        if (null != this.crlRefUri) {
            formatSpecificUnsignedSigProps.add(new UnsignedQualifyingProperties(this.crlRefUri));
        }
    }

    /**
     * Runs after SignedProperties are marshalled and before the signature value is computed, so the
     * KeyInfo Id and CRL are in place when a "#KeyInfo" reference is digested.
     */
    private void beforeSignature(Element qualifyingProps) throws MarshalException {
        Element signatureElem = (Element) qualifyingProps.getParentNode().getParentNode();
        Element keyInfoElem = firstChild(signatureElem, Constants.SignatureSpecNS, Constants._TAG_KEYINFO);
        if (null == keyInfoElem && null == this.keyInfoCrl) {
            return;
        }
        try {
            KeyInfo keyInfo;
            if (null == keyInfoElem) {
                // Same place Santuario uses: after SignatureValue, before the first ds:Object.
                keyInfo = new KeyInfo(signatureElem.getOwnerDocument());
                keyInfoElem = keyInfo.getElement();
                signatureElem.insertBefore(keyInfoElem, firstChild(signatureElem, Constants.SignatureSpecNS, Constants._TAG_OBJECT));
            } else {
                keyInfo = new KeyInfo(keyInfoElem, null);
            }
            if (null != this.keyInfoCrl) {
                X509Data x509Data;
                if (keyInfo.containsX509Data()) {
                    x509Data = keyInfo.itemX509Data(0);
                } else {
                    x509Data = new X509Data(signatureElem.getOwnerDocument());
                    keyInfo.add(x509Data);
                }
                x509Data.addCRL(this.keyInfoCrl.getEncoded());
            }
            // An Id set by xades4j itself (signKeyInfo option) is kept, as its reference uses it.
            if (!keyInfoElem.hasAttributeNS(null, Constants._ATT_ID)) {
                keyInfo.setId(KEY_INFO_ID);
            }
        } catch (XMLSecurityException | CRLException ex) {
            throw new MarshalException("Cannot complete ds:KeyInfo", ex);
        }
    }

    /**
     * Runs after UnsignedProperties are marshalled: moves the QualifyingPropertiesReference elements
     * from UnsignedSignatureProperties to the ds:Object, right after QualifyingProperties, and drops
     * the containers left empty.
     */
    private void afterSignature(Element qualifyingProps) {
        Element unsignedProps = firstChild(qualifyingProps, QualifyingProperty.XADES_XMLNS, QualifyingProperty.UNSIGNED_PROPS_TAG);
        if (null == unsignedProps) {
            return;
        }
        Element unsignedSigProps = firstChild(unsignedProps, QualifyingProperty.XADES_XMLNS, QualifyingProperty.UNSIGNED_SIGNATURE_PROPS_TAG);
        if (null == unsignedSigProps) {
            return;
        }
        Node object = qualifyingProps.getParentNode();
        Node next = qualifyingProps.getNextSibling();
        for (Element ref : DOMHelper.getChildElementsByTagNameNS(unsignedSigProps, QualifyingProperty.XADES_XMLNS, UnsignedQualifyingProperties.PROP_NAME)) {
            object.insertBefore(ref, next);
        }
        if (null == DOMHelper.getFirstChildElement(unsignedSigProps)) {
            unsignedProps.removeChild(unsignedSigProps);
            if (null == DOMHelper.getFirstChildElement(unsignedProps)) {
                qualifyingProps.removeChild(unsignedProps);
            }
        }
    }

    private static Element firstChild(Element parent, String ns, String localName) {
        List<Element> children = DOMHelper.getChildElementsByTagNameNS(parent, ns, localName);
        return children.isEmpty() ? null : children.get(0);
    }

    /** Wraps the injected marshallers; signer is set once the SignerBES constructor has run. */
    private static final class MarshallingHooks {
        private final SignedPropertiesMarshaller signedMarshaller;
        private final UnsignedPropertiesMarshaller unsignedMarshaller;
        private SignerBESDefault signer;

        MarshallingHooks(SignedPropertiesMarshaller signedMarshaller, UnsignedPropertiesMarshaller unsignedMarshaller) {
            this.signedMarshaller = signedMarshaller;
            this.unsignedMarshaller = unsignedMarshaller;
        }

        void marshalSigned(SigAndDataObjsPropertiesData props, Node qualifyingPropsNode) throws MarshalException {
            this.signedMarshaller.marshal(props, qualifyingPropsNode);
            this.signer.beforeSignature((Element) qualifyingPropsNode);
        }

        void marshalUnsigned(SigAndDataObjsPropertiesData props, Node qualifyingPropsNode) throws MarshalException {
            this.unsignedMarshaller.marshal(props, qualifyingPropsNode);
            this.signer.afterSignature((Element) qualifyingPropsNode);
        }
    }
}

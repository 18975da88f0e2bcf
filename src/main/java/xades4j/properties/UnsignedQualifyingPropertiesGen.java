package xades4j.properties;

import org.apache.xml.security.utils.Constants;
import org.apache.xml.security.utils.ElementProxy;
import org.w3c.dom.Element;

import xades4j.production.PropertiesDataGenerationContext;
import xades4j.production.PropertyDataObjectGenerator;
import xades4j.properties.data.GenericDOMData;
import xades4j.properties.data.PropertyDataObject;

/**
 * Turns an {@link UnsignedQualifyingProperties} into a {@code xades:QualifyingPropertiesReference}
 * element with its URI attribute. The element declares the XAdES namespace itself, so it stays
 * well formed when moved out of QualifyingProperties (see SignerBESDefault).
 */
public class UnsignedQualifyingPropertiesGen implements PropertyDataObjectGenerator<UnsignedQualifyingProperties> {

    @Override
    public PropertyDataObject generatePropertyData(UnsignedQualifyingProperties prop, PropertiesDataGenerationContext ctx) {
        String prefix = ElementProxy.getDefaultPrefix(QualifyingProperty.XADES_XMLNS);
        if (null == prefix || prefix.isEmpty()) {
            prefix = "xades";
        }
        Element ref = ctx.createElementInSignatureDoc(UnsignedQualifyingProperties.PROP_NAME, prefix, QualifyingProperty.XADES_XMLNS);
        ref.setAttributeNS(Constants.NamespaceSpecNS, "xmlns:" + prefix, QualifyingProperty.XADES_XMLNS);
        ref.setAttributeNS(null, "URI", prop.getUri());
        return new GenericDOMData(ref);
    }
}

package xades4j.properties;

/**
 * Unsigned signature property standing for one {@code xades:QualifyingPropertiesReference}: data
 * (a certificate or a CRL) kept outside the signature at the given URI. Its data object comes from
 * {@link UnsignedQualifyingPropertiesGen}, which must be registered on the signing profile.
 */
public final class UnsignedQualifyingProperties extends OtherUnsignedSignatureProperty {
    public static final String PROP_NAME = "QualifyingPropertiesReference";

    private final String uri;

    public UnsignedQualifyingProperties(String uri) {
        if (null == uri || uri.isEmpty()) {
            throw new IllegalArgumentException("QualifyingPropertiesReference URI is required");
        }
        this.uri = uri;
    }

    /** Value of the URI attribute. */
    public String getUri() {
        return uri;
    }

    @Override
    public String getName() {
        return PROP_NAME;
    }
}

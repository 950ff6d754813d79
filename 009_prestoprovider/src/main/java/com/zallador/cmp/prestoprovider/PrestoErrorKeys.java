/*
 * Enum constants whose names act as message ids for ResourceMessageFormatter, each paired with a
 * default English text. Messages are built from the bundle entry for name(), with {0} placeholders
 * filled from the arguments given to ResourceMessageFormatter.get. Callers pass constants
 * directly, as in ResourceMessageFormatter.get(PrestoErrorKeys.CMPJBPE0008).
 */
package com.zallador.cmp.prestoprovider;

/**
 * Error keys of the older analytics server provider; the texts are in its bundle.
 *
 */
public enum PrestoErrorKeys {

    /**
     * Constant names are used as resource bundle keys through name(), so renaming a constant
     * changes which message is looked up.
     */
    CMPJBPE0000("Analytics server HTTP URL Method Name cannot be empty or null."),
    CMPJBPE0001("Error while validating Analytics server Monitoring Context. "
            + "Analytics server Monitoring Context cannot be null."),
    CMPJBPE0002("Error while validating Analytics server Monitoring Context. "
            + "Analytics server Monitoring Context is not instance of PrestoMonitoringContext."),
    CMPJBPE0003("Error while validating Analytics server Monitoring Context.  Context object is null."),
    CMPJBPE0004("Error while validating Analytics server Monitoring Context.  Context is invalid."),
    CMPJBPE0005("Error while validating Analytics server Monitoring Context.  Context host attribute cannot be null "
            + "or empty."),
    CMPJBPE0006("Error while validating Analytics server Monitoring Context.  Context port attribute is invalid."),
    /**
     * CMPJBPE0007 and CMPJBPE0043 share a default text but are separate keys, so the bundle can
     * give each its own wording.
     */
    CMPJBPE0007("Analytics server Monitoring Context cannot be null."),
    CMPJBPE0008("Error while getting meta model.  Analytics server Meta model type ID cannot be null or empty."),
    CMPJBPE0010("Input parameter mbean name cannot be null."),
    CMPJBPE0012("Model instance list or attribute list cannot be null."),
    /**
     * Same default text as CMPJBPE0010; the two constants still resolve to separate bundle
     * entries.
     */
    CMPJBPE0034("Input parameter mbean name cannot be null."),
    /**
     * The one-argument ResourceMessageFormatter.get still formats with a single null argument, so
     * "{0}" becomes "null", giving "Invalid response from server: null".
     */
    CMPJBPE0036("Invalid response from server: {0}"),
    CMPJBPE0037("Model instance list cannot be null."),
    CMPJBPE0038("Attribute instance list cannot be null."),
    CMPJBPE0039("Method Name cannot be empty or null."),
    CMPJBPE0040("Attribute query string cannot be null."),
    CMPJBPE0042("Attribute value is invalid or not available."),
    CMPJBPE0043("Analytics server Monitoring Context cannot be null."),
    CMPJBPE0044("Input metaModelTypeID cannot be null or empty."),
    CMPJBPE0045("Input modelInstanceID cannot be null or empty."),
    CMPJBPE0046("Input attributeID cannot be null or empty."),
    CMPJBPE0047("AttributeQuery cannot be null."),
    CMPJBPE0048("unused"),
    CMPJBPE0049("Input context cannot be null"),
    /**
     * {0} takes the first argument; a caller must pass it explicitly to get anything other than
     * "null".
     */
    CMPJBPE0050("Exception occurred while getting Object Status, {0}"),
    CMPJBPE0051("n/a"),
    CMPJBPE0052("Unknown model type: {0} During getting attribute values."),
    CMPJBPE0053("Object is invalid or not available."),
    CMPJBPE0054("Can't create PrestoMonitoringContext with null PrestoInputContext");

    /**
     * The text here is not what callers see; ResourceMessageFormatter reads the message from the
     * bundle by the constant's name.
     */
    @SuppressWarnings("unused")
    private String val;

    /**
     * Only stores the text; the constant's name, not this value, selects the bundle entry.
     */
    PrestoErrorKeys(String aMessage) {
        val = aMessage;
    }

    /**
     * Package-private, so only code in this package can read the default text.
     */
    String getVal() {
        return val;
    }
}

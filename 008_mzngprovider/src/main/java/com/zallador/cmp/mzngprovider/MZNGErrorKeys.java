/*
 * Names each error the MZNG provider can raise: MZNGMonitoringProvider passes a constant to
 * ResourceMessageFormatter.get, which looks up the constant's name() as a key in the message
 * bundle and formats the result. That lookup does not use the text stored with each constant; the
 * text is only exposed through the package-private getVal.
 */
package com.zallador.cmp.mzngprovider;

/**
 * Error Keys file for MashZone NextGen provider.
 *
 */
public enum MZNGErrorKeys {

    /**
     * Constant names are the bundle keys, so renaming one breaks its lookup and yields the
     * formatter's missing-key message instead.
     */
    CMPMNGE0000("Mashzone NextGen HTTP URL Method Name cannot be empty or null."),
    CMPMNGE0001("Error while validating Mashzone NextGen Monitoring Context. "
            + "Mashzone NextGen Monitoring Context cannot be null."),
    CMPMNGE0002("Error while validating Mashzone NextGen Monitoring Context. "
            + "Mashzone NextGen Monitoring Context is not instance of MZNGMonitoringContext."),
    CMPMNGE0003("Error while validating Mashzone NextGen Monitoring Context.  Context object is null."),
    CMPMNGE0004("Error while validating Mashzone NextGen Monitoring Context.  Context is invalid."),
    CMPMNGE0005("Error while validating Mashzone NextGen Monitoring Context.  Context host attribute cannot be null "
            + "or empty."),
    CMPMNGE0006("Error while validating Mashzone NextGen Monitoring Context.  Context port attribute is invalid."),
    CMPMNGE0007("Mashzone NextGen Monitoring Context cannot be null."),
    CMPMNGE0008("Error while getting meta model.  Mashzone NextGen Meta model type ID cannot be null or empty."),
    CMPMNGE0010("Input parameter mbean name cannot be null."),
    CMPMNGE0012("Model instance list or attribute list cannot be null."),
    CMPMNGE0034("Input parameter mbean name cannot be null."),
    /**
     * {0} is a MessageFormat placeholder; ResourceMessageFormatter.get fills placeholders from its
     * arguments, and the single-argument get passes one null, which MessageFormat prints as null.
     */
    CMPMNGE0036("Invalid response from server: {0}"),
    CMPMNGE0037("Model instance list cannot be null."),
    CMPMNGE0038("Attribute instance list cannot be null."),
    CMPMNGE0039("Method Name cannot be empty or null."),
    CMPMNGE0040("Attribute query string cannot be null."),
    CMPMNGE0042("Attribute value is invalid or not available."),
    CMPMNGE0043("Mashzone NextGen Monitoring Context cannot be null."),
    CMPMNGE0044("Input metaModelTypeID cannot be null or empty."),
    CMPMNGE0045("Input modelInstanceID cannot be null or empty."),
    CMPMNGE0046("Input attributeID cannot be null or empty."),
    CMPMNGE0047("AttributeQuery cannot be null."),
    CMPMNGE0048("unused"),
    CMPMNGE0049("Input context cannot be null"),
    CMPMNGE0050("Exception occurred while getting Object Status, {0}"),
    CMPMNGE0051("n/a"),
    CMPMNGE0052("Unknown model type: {0} During getting attribute values."),
    CMPMNGE0053("Object is invalid or not available."),
    CMPMNGE0054("Can't create MZNGMonitoringContext with null MZNGInputContext");

    /**
     * Kept only for getVal; the formatter reads messages from the bundle, not from this field.
     */
    @SuppressWarnings("unused")
    private String val;

    MZNGErrorKeys(String aMessage) {
        val = aMessage;
    }

    /**
     * Package-private, so only code in com.zallador.cmp.mzngprovider can read the stored text.
     */
    String getVal() {
        return val;
    }
}

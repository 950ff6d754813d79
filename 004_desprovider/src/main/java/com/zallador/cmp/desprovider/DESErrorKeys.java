package com.zallador.cmp.desprovider;

/**
 * The constant names, not the strings, are the keys looked up in the message bundle:
 * ResourceMessageFormatter.get passes name(), so renaming a constant changes which bundle entry is
 * shown. The string argument only repeats the bundle text for readers.
 * ResourceMessageFormatter.main prints an enum of this shape, with the messages unformatted, which
 * is why placeholders such as {0} appear literally.
 */
public enum DESErrorKeys {

	/** DES HTTP URL Method Name cannot be empty or null. */
	CMPDESE0000("DES HTTP URL Method Name cannot be empty or null."),

	/** Error while validating DES Monitoring Context. DES Monitoring Context cannot be null. */
	CMPDESE0001("Error while validating DES Monitoring Context. DES Monitoring Context cannot be null."),

	/** Error while validating DES Monitoring Context. DES Monitoring Context is not instance of DESMonitoringContext. */
	CMPDESE0002("Error while validating DES Monitoring Context. DES Monitoring Context is not instance of DESMonitoringContext."),

	/** Error while validating DES Monitoring Context.  Context object is null. */
	CMPDESE0003("Error while validating DES Monitoring Context.  Context object is null."),

	/** Error while validating DES Monitoring Context.  Context is invalid. */
	CMPDESE0004("Error while validating DES Monitoring Context.  Context is invalid."),

	/** Error while validating DES Monitoring Context.  Context host attribute cannot be null or empty. */
	CMPDESE0005("Error while validating DES Monitoring Context.  Context host attribute cannot be null or empty."),

	/** Error while validating DES Monitoring Context.  Context port attribute is invalid. */
	CMPDESE0006("Error while validating DES Monitoring Context.  Context port attribute is invalid."),

	/** DES Monitoring Context cannot be null. */
	CMPDESE0007("DES Monitoring Context cannot be null."),

	/** Error while getting meta model.  DES Meta model type ID cannot be null or empty. */
	CMPDESE0008("Error while getting meta model.  DES Meta model type ID cannot be null or empty."),

	/** Input parameter mbean name cannot be null. */
	CMPDESE0010("Input parameter mbean name cannot be null."),

	/** Model instance list or attribute list cannot be null. */
	CMPDESE0012("Model instance list or attribute list cannot be null."),

	/** Input parameter mbean name cannot be null. */
	CMPDESE0034("Input parameter mbean name cannot be null."),

	/** Invalid response from server: {0} */
	CMPDESE0036("Invalid response from server: {0}"),

	/** Model instance list cannot be null. */
	CMPDESE0037("Model instance list cannot be null."),

	/** Attribute instance list cannot be null. */
	CMPDESE0038("Attribute instance list cannot be null."),

	/** Method Name cannot be empty or null. */
	CMPERTE0039("Method Name cannot be empty or null."),

	/** Attribute query string cannot be null. */
	CMPDESE0040("Attribute query string cannot be null."),

	/** Attribute value is invalid or not available. */
	CMPDESE0042("Attribute value is invalid or not available."),

	/** DES Monitoring Context cannot be null. */
	CMPDESE0043("DES Monitoring Context cannot be null."),

	/** Input metaModelTypeID cannot be null or empty. */
	CMPDESE0044("Input metaModelTypeID cannot be null or empty."),

	/** Input modelInstanceID cannot be null or empty. */
	CMPDESE0045("Input modelInstanceID cannot be null or empty."),

	/** Input attributeID cannot be null or empty. */
	CMPDESE0046("Input attributeID cannot be null or empty."),

	/** AttributeQuery cannot be null. */
	CMPDESE0047("AttributeQuery cannot be null."),

	/** unused */
	CMPDESE0048("unused"),

	/** Input context cannot be null */
	CMPDESE0049("Input context cannot be null"),

	/** Exception occurred while getting Object Status, {0} */
	CMPDESE0050("Exception occurred while getting Object Status, {0}"),

	/** n/a */
	CMPDESE0051("n/a"),

	/** Unknown model type: {0} During getting attribute values. */
	CMPDESE0052("Unknown model type: {0} During getting attribute values."),

	/** Object is invalid or not available. */
	CMPDESE0053("Object is invalid or not available."),

	/** Can't create DESMonitoringContext with null DESInputContext */
	CMPDESE0054("Can't create DESMonitoringContext with null DESInputContext");
	;
	
	/**
	 * Lookups never read this field. At runtime the message always comes from the bundle, so
	 * editing a string here does not change what callers see.
	 */
	@SuppressWarnings("unused")
	private String val;

	private DESErrorKeys(String aMessage){
		val = aMessage;
	}
	
	/**
	 * This is package-private, so only classes in this package can read the stored text.
	 */
	String getVal() {
		return val;
	}
}

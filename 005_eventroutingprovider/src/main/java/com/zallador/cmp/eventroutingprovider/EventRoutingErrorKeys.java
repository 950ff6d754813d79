package com.zallador.cmp.eventroutingprovider;

/**
 * The constant names, not the strings, are the keys looked up in the message bundle:
 * ResourceMessageFormatter.get passes name(), so renaming a constant changes which bundle entry is
 * shown. The string argument only repeats the bundle text for readers.
 * ResourceMessageFormatter.main prints an enum of this shape, with the messages unformatted, which
 * is why placeholders such as {0} appear literally.
 */
public enum EventRoutingErrorKeys {

	/** Error while validating Event Routing Monitoring Context. Event Routing Monitoring Context cannot be null. */
	CMPERTE0001("Error while validating Event Routing Monitoring Context. Event Routing Monitoring Context cannot be null."),

	/** Error while validating Event Routing Monitoring Context. Event Routing Monitoring Context is not instance of EventRoutingMonitoringContext. */
	CMPERTE0002("Error while validating Event Routing Monitoring Context. Event Routing Monitoring Context is not instance of EventRoutingMonitoringContext."),

	/** Error while validating Event Routing Monitoring Context.  Context object is null. */
	CMPERTE0003("Error while validating Event Routing Monitoring Context.  Context object is null."),

	/** Error while validating Event Routing Monitoring Context.  Context is invalid. */
	CMPERTE0004("Error while validating Event Routing Monitoring Context.  Context is invalid."),

	/** Error while validating Event Routing Monitoring Context.  Context host attribute cannot be null or empty. */
	CMPERTE0005("Error while validating Event Routing Monitoring Context.  Context host attribute cannot be null or empty."),

	/** Error while validating Event Routing Monitoring Context.  Context port attribute is invalid. */
	CMPERTE0006("Error while validating Event Routing Monitoring Context.  Context port attribute is invalid."),

	/** Event Routing Monitoring Context cannot be null. */
	CMPERTE0007("Event Routing Monitoring Context cannot be null."),

	/** Error while getting meta model.  Event Routing Meta model type ID cannot be null or empty. */
	CMPERTE0008("Error while getting meta model.  Event Routing Meta model type ID cannot be null or empty."),

	/** Model instance list cannot be null. */
	CMPERTE0037("Model instance list cannot be null."),

	/** Attribute instance list cannot be null. */
	CMPERTE0038("Attribute instance list cannot be null."),

	/** Event Routing Monitoring Context cannot be null. */
	CMPERTE0043("Event Routing Monitoring Context cannot be null."),

	/** Input metaModelTypeID cannot be null or empty. */
	CMPERTE0044("Input metaModelTypeID cannot be null or empty."),

	/** Input modelInstanceID cannot be null or empty. */
	CMPERTE0045("Input modelInstanceID cannot be null or empty."),

	/** Input attributeID cannot be null or empty. */
	CMPERTE0046("Input attributeID cannot be null or empty."),

	/** AttributeQuery cannot be null. */
	CMPERTE0047("AttributeQuery cannot be null."),

	/** Can't create EventRoutingMonitoringContext with null EventRoutingInputContext */
	CMPERTE0054("Can't create EventRoutingMonitoringContext with null EventRoutingInputContext");
	;
	
	/**
	 * Lookups never read this field. At runtime the message always comes from the bundle, so
	 * editing a string here does not change what callers see.
	 */
	@SuppressWarnings("unused")
	private String val;

	private EventRoutingErrorKeys(String aMessage){
		val = aMessage;
	}
	
	/**
	 * This is package-private, so only classes in this package can read the stored text.
	 */
	String getVal() {
		return val;
	}
}

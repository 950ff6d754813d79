package com.zallador.cmp.infradcprovider;

/**
 * Error key class Contains all the error keys for InfraDC Monitoring Provider.
*/
public enum InfraDCErrorKeys {

	 /** Error while validating InfraDC Monitoring Context.  InfraDC Monitoring Context cannot be null. */
	CMPIDCE0001("Error while validating InfraDC Monitoring Context.  InfraDC Monitoring Context cannot be null."),
	
	/** Error while validating InfraDC Monitoring Context.  InfraDC Monitoring Context is not instance of InfraDCMonitoringContext */
	CMPIDCE0002("Error while validating InfraDC Monitoring Context.  InfraDC Monitoring Context is not instance of InfraDCMonitoringContext."),
	
	/** Error while validating InfraDC Input Context.  InfraDC Input Context cannot be null. */
	CMPIDCE0003("Error while validating InfraDC Input Context.  InfraDC Input Context cannot be null."),
	
	/** Error while validating InfraDC Input Context.  InfraDC Input Context is invalid. */
	CMPIDCE0004("Error while validating InfraDC Input Context.  InfraDC Input Context is invalid."),
	
	/** Error while validating InfraDC Input Context.  InfraDC host attribute cannot be null or empty. */
	CMPIDCE0005("Error while validating InfraDC Input Context.  InfraDC host attribute cannot be null or empty."),
	
	/** Error while validating InfraDC Input Context.  InfraDC port attribute is invalid. */
	CMPIDCE0006("Error while validating InfraDC Input Context.  InfraDC port attribute is invalid."),
	
	/** InfraDC Input Monitoring Context cannot be null. */
	CMPIDCE0007("InfraDC Input Monitoring Context cannot be null."),
	
	/** Error while getting meta model.  InfraDC Meta model type ID cannot be null or empty. */
	CMPIDCE0008("Error while getting meta model.  InfraDC Meta model type ID cannot be null or empty."),
	
	/** InfraDC Monitoring Context cannot be null. */
	CMPIDCE0009("InfraDC Monitoring Context cannot be null."),
	
	/** Model instance list cannot be null. */
	CMPIDCE0010("Model instance list cannot be null."),
	
	/** Attribute instance list cannot be null. */
	CMPIDCE0011("Attribute instance list cannot be null."),
	
	/** Model instance list or attribute list cannot be null. */
	CMPIDCE0012("Model instance list or attribute list cannot be null."),
	
	/** Attribute query string cannot be null. */
	CMPIDCE0013("Attribute query string cannot be null."),
	
	/** Attribute value is invalid or not available. */
	CMPIDCE0014("Attribute value is invalid or not available."),
	
	/** Input metaModelTypeID cannot be null or empty. */
	CMPIDCE0015("Input metaModelTypeID cannot be null or empty."),
	
	/** Input modelInstanceID cannot be null or empty. */
	CMPIDCE0016("Input modelInstanceID cannot be null or empty."),
	
	/** Input attributeID cannot be null or empty. */
	CMPIDCE0017("Input attributeID cannot be null or empty."),
	
	/** AttributeQuery cannot be null. */
	CMPIDCE0018("AttributeQuery cannot be null."),
	
	/** Version not support. */
	CMPIDCE0019("Version not support."),
	
	/** Could not connect to url {0}. */
	CMPIDCE0020("Could not connect to url {0}."),
	
	/** Input parameter mbean name cannot be null. */
	CMPIDCE0034("Input parameter mbean name cannot be null."),
	
	/** Invalid response from server: {0} **/
	CMPIDCE0036("Invalid response from server: {0}"),
	
	/** Model instance list cannot be null. */
	CMPIDCE0037("Model instance list cannot be null."),
	
	/** Attribute instance list cannot be null. */
	CMPIDCE0038("Attribute instance list cannot be null."),
	
	/** Method Name cannot be empty or null. */
	CMPIDCE0039("Method Name cannot be empty or null."),
	
	/** Attribute query string cannot be null. */
	CMPIDCE0040("Attribute query string cannot be null."),
	
	/** Attribute value is invalid or not available. */
	CMPIDCE0042("Attribute value is invalid or not available."),
	
	/** InfraDC Monitoring Context cannot be null. */
	CMPIDCE0043("InfraDC Monitoring Context cannot be null."),
	
	/** Input metaModelTypeID cannot be null or empty. */
	CMPIDCE0044("Input metaModelTypeID cannot be null or empty."),
	
	/** Input modelInstanceID cannot be null or empty. */
	CMPIDCE0045("Input modelInstanceID cannot be null or empty."),
	
	/** Input attributeID cannot be null or empty. */
	CMPIDCE0046("Input attributeID cannot be null or empty."),
	
	/** AttributeQuery cannot be null. */
	CMPIDCE0047("AttributeQuery cannot be null."),
	
	/** unused */
	CMPIDCE0048("unused"),
	
	/**  Input context cannot be null  */
	CMPIDCE0049("Input context cannot be null"),
	
	/** Exception occurred while getting Object Status, {0} */
	CMPIDCE0050("Exception occurred while getting Object Status, {0}"),
	
	/** n/a */
	CMPIDCE0051("n/a"),
	
	/** Unknown model type: {0} During getting attribute values. */
	CMPIDCE0052("Unknown model type: {0} During getting attribute values."),
	
	/** Object is invalid or not available. */
	CMPIDCE0053("Object is invalid or not available."),
	
	/** Can't create InfraDCMonitoringContext with null InfraDCInputContext. */
	CMPIDCE0054("Can't create InfraDCMonitoringContext with null InfraDCInputContext.");


	
		/**
		 * The text kept in val mirrors the bundle entry as generateClass printed it. Callers get
		 * their messages from the bundle, looked up by the constant's name() in
		 * ResourceMessageFormatter.get, so changing a text here alone changes nothing they see.
		 * Renaming a constant breaks the lookup, and callers then get the "No value defined for
		 * key" text instead.
		 */
		@SuppressWarnings("unused")
		private String val;
		
		/**
		 * This layout matches what ResourceMessageFormatter.generateClass prints: one constant per
		 * bundle key, sorted, with the key's unformatted text. Output regenerated from the bundle
		 * holds only what the bundle holds, so a constant or text added only here is absent from
		 * it. Several constants share the same text (for example CMPIDCE0010 and CMPIDCE0037) but
		 * remain separate keys.
		 */
		InfraDCErrorKeys(String aMessage){
			val = aMessage;
		}
}

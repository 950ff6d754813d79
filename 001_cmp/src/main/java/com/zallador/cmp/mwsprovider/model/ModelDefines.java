package com.zallador.cmp.mwsprovider.model;

/**
 * This class provides some common literals.
 *
 */
public class ModelDefines {
	/**
	 * Joins type, context ID and name in instance IDs, and is also used as a split regex.
	 */
	public static final String FIELD_ID_SEPARATOR = ";";
	public static final String COMMA   = ",";
}

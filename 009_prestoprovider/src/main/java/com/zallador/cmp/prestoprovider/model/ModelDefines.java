package com.zallador.cmp.prestoprovider.model;

/**
 * Defines aimed to build model elements in a consistent manner.
 */
public class ModelDefines {

	/** Used to separate the different fields defining an ID for a model. */
	public static final String FIELD_ID_SEPARATOR = ";";

}

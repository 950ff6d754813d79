/*
 * Holds the key prefixes and the separator that make up the semicolon-delimited model instance
 * IDs.
 */
package com.zallador.cmp.brokerprovider.model;

public class ModelDefines {
	public static final String key_broker = "broker=";
	public static final String key_remote = "remote=";
	public static final String key_name = "name=";
	public static final String FIELD_ID_SEPARATOR = ";";
}

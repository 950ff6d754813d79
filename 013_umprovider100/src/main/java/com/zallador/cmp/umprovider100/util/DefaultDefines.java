/*
 * Holds one named string constant, ObjectStatusKey, whose text get returns.
 */
package com.zallador.cmp.umprovider100.util;

public enum DefaultDefines {

	ObjectStatusKey("ObjectStatus");

	private String value;
	
	 DefaultDefines(String value) {
		this.value = value;
	}
	
	 public String get() {
		 return value;
	 }
}

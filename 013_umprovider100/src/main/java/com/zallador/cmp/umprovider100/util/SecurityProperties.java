/*
 * Names JSSE and related system properties and reads and writes them through the System
 * properties. Each constant keeps a cached copy only to detect changes made outside set. get
 * returns the live system value and logs when it differs from the cache. set writes or clears the
 * property and refreshes the cache. observe hands a key to ObservableProperties, so later changes
 * to it pass through that class's action.
 */
package com.zallador.cmp.umprovider100.util;

import java.io.PrintStream;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Enum for common security properties
 */
public enum SecurityProperties {
	SSL_ENABLED("javax.net.ssl.enabled"), 
	SSL_ENCRYPTION("javax.net.ssl.encryption"), 
	KEY_STORE("javax.net.ssl.keyStore"), 
	KEY_STORE_PASSWORD("javax.net.ssl.keyStorePassword"), 
	KEY_STORE_TYPE("javax.net.ssl.keyStoreType"), 
	TRUST_STORE("javax.net.ssl.trustStore"), 
	TRUST_STORE_PASSWORD("javax.net.ssl.trustStorePassword"), 
	TRUST_STORE_TYPE("javax.net.ssl.trustStoreType"), 
	PROTOCOL_HANDLER_PKGS("java.protocol.handler.pkgs"),
	DEBUG("javax.net.debug"),
	/**
	 * test property
	 */
	TEST("um.test");

	public static String PROTOCOL_HANDLER_PKGS_DEFAULT = "com.sun.net.ssl.internal.www.protocol";
	public static String PROTOCOL_HANDLER_PKGS_UM = "javax.net.ssl";

	private static Logger LOG = LogManager.getLogger(SecurityProperties.class);

	private String property;
	private String cachedValue;

	private SecurityProperties(String propertyName) {
		this.property = propertyName;
		// Runs when the enum class initializes, so the cache starts with whatever the property
		// held at that moment.
		updateCachedValue();
	}

	private void updateCachedValue() {
		cachedValue = System.getProperty(property);
	}

	/**
	 * @param newValue
	 * @return old value
	 */
	public String set(String newValue) {
		String old = get();
		// Compares against the live value from get, so setting the current value does nothing;
		// setting "ssl" twice writes the property once.
		if (!isUnchanged(old, newValue)) {
			// empty values remove the property
			if (newValue == null || newValue.trim().isEmpty()) {
				System.clearProperty(property);
			} else {
				System.setProperty(property, newValue);
			}
			updateCachedValue();
		}
		return old; // actual system value, not the cached one
	}

	/**
	 * @return value of property
	 */
	public String get() {
		String actual = System.getProperty(property);
		// A difference means something else changed the property. Resyncing the cache means each
		// external change is logged only once.
		if (!isUnchanged(actual, cachedValue)) {
			String dispCached = cachedValue;
			String dispActual = actual;
			// Covers keyStorePassword and trustStorePassword, whose values are masked in the log.
			if (property.toLowerCase().contains("password")) {
				dispCached = "****";
				dispActual = "****";
			}
			LOG.debug("External change happened on " + property + " cached:" + dispCached + " current:" + dispActual);
			cachedValue = actual; // set cache anyway
		}
		return actual;
	}

	private static boolean isUnchanged(String old, String current) {
		return (old == null && current == null) || (old != null && old.equals(current));
	}

	public String getProperty() {
		return property;
	}

	@Override
	public String toString() {
		return getProperty();
	}

	public static void setDebug(boolean isOn) {
		if (isOn) {
			SecurityProperties.DEBUG.set("ssl");
		} else {
			// set treats null as blank, so this clears javax.net.debug instead of storing a value.
			SecurityProperties.DEBUG.set(null);
		}
	}

	public void observe(ObservableProperties.ObservablePropertyChangeAction changeAction) {
		ObservableProperties op = ObservableProperties.installOrGetAsSystemProperties();
		op.addWatchedProperty(this.property, changeAction);
	}

	public static void list(PrintStream out) {
		for (SecurityProperties sp : SecurityProperties.values()) {
			// Reads through get, so listing also logs any external change not yet seen.
			out.println(sp.property + "=" + sp.get());
		}
	}

}

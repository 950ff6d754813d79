package com.zallador.cmp.mzngprovider.util;

/**
 * Default values used by the provider
 */
public enum DefaultDefines {

    ObjectStatusKey("ObjectStatus");

    private String value;

    DefaultDefines(final String value) {
        this.value = value;
    }

    /**
     *
     * @return value
     */
    public String get() {
        // Returns the string given to the constant, e.g. ObjectStatusKey gives "ObjectStatus".
        return this.value;
    }
}

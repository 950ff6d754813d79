/*
 * Holds the separator that joins the fields of model instance IDs.
 */
package com.zallador.cmp.mzngprovider.model;

public class ModelDefines {
    public static final String FIELD_ID_SEPARATOR = ";"; //$NON-NLS-1$
}

/*
 * Holds the separator that joins the fields of model instance IDs.
 */
package com.zallador.cmp.umprovider100.model;

public class ModelDefines
{
  public static final String FIELD_ID_SEPARATOR = ";";
}

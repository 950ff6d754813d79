/*
 * Declares an empty class with no fields or methods.
 */
package com.zallador.cmp.mzngprovider.model.xml;

public class MZNGJvmMemoryStat {

}

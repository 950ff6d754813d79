/*
 * Converts names between the com.zallador.um and com.zallador.mzng.um package prefixes in both
 * directions, and adds or removes the MZUm prefix, through stateless static methods.
 */
package com.zallador.cmp.mzngprovider.util;

public class MZUmTranslator {

    private static final String PREFIX_COM_SAG_UM_PACKAGE = "com.zallador.um";
    private static final String PREFIX_COM_SAG_MZNG_UM_PACKAGE = "com.zallador.mzng.um";
    private static final String PREFIX_MZ_UM = "MZUm";

    public static String umToMZUm(final String aString) {
        return aString.replace(PREFIX_COM_SAG_UM_PACKAGE, PREFIX_COM_SAG_MZNG_UM_PACKAGE);
    }

    public static String mzUmToUm(final String aString) {
        return aString.replace(PREFIX_COM_SAG_MZNG_UM_PACKAGE, PREFIX_COM_SAG_UM_PACKAGE);
    }

    public static String addMZUmPrefix(final String aString) {
        return PREFIX_MZ_UM + aString;
    }

    public static String removeMZUmPrefix(final String aString) {
        // Removes every occurrence, not just a leading one: "MZUmFooMZUm" becomes "Foo".
        return aString.replace(PREFIX_MZ_UM, "");
    }


}

/*
 * Converts strings between two package prefixes, and adds or strips a fixed name prefix, all with
 * static, stateless methods.
 */
package com.zallador.cmp.prestoprovider.util;

/**
 *
 * Translates between "com.zallador.um" and "com.zallador.presto.um"
 *
 */
public class PrestoUmTranslator {

    private static final String PREFIX_COM_SAG_UM_PACKAGE = "com.zallador.um";
    private static final String PREFIX_COM_SAG_PRESTO_UM_PACKAGE = "com.zallador.presto.um";

    private static final String PREFIX_PRESTO_UM = "PrestoUm";

    public static String umToPrestoUm(String aString){

        return aString.replace(PREFIX_COM_SAG_UM_PACKAGE,PREFIX_COM_SAG_PRESTO_UM_PACKAGE);

    }

    public static String prestoUmToUm(String aString){

        return aString.replace(PREFIX_COM_SAG_PRESTO_UM_PACKAGE,PREFIX_COM_SAG_UM_PACKAGE);
    }

    public static String addPrestoUmPrefix(String aString){

        // A null argument yields "PrestoUmnull" rather than throwing.
        return PREFIX_PRESTO_UM+aString;

    }

    public static String removePrestoUmPrefix(String aString){

        // replace removes every occurrence, not only a leading one, so "PrestoUmXPrestoUm" becomes
        // "X".
        return aString.replace(PREFIX_PRESTO_UM,"");
    }
}

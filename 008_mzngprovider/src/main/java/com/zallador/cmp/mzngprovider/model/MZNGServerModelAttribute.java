/*
 * Names the server model's attributes and the key each one is looked up under. safeValueOf
 * resolves by constant name and fromKey by key, through a reverse map built on first use. Both
 * fall back to NA when nothing matches.
 */
package com.zallador.cmp.mzngprovider.model;

import java.util.HashMap;
import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

// Attributes of the MashZone NextGen server model; the key is the entry looked up
// in the server's system info or overview map.
public enum MZNGServerModelAttribute {
    /**
     * NA and ObjectStatus share the empty key. Because the reverse map is filled in declaration
     * order, the later put wins and fromKey("") returns ObjectStatus.
     */
    NA(""),
    ObjectStatus(""),
    MaxCurrentThreads("system-info.threads-peak"),
    NoCurrentThreads("system-info.threads-current"),
    JvmCommittedMemory("jvm-memory-stat.committed-memory"),
    JvmMaxMemory("jvm-memory-stat.max-memory"),
    JvmUsedMemory("jvm-memory-stat.used-memory"),
    NoOfAtoms("ATOM"),
    NoOfDatabases("DATABASE"),
    NoOfMacros("EMML-MACRO"),
    NoOfMashups("MASHUP"),
    NoOfRESTs("REST"),
    NoOfRSS("RSS"),
    NoOfSharePoints("SHAREPOINT"),
    NoOfSpreadsheets("SPREADSHEET"),
    NoOfWSDLs("WSDL"),
    NoOfXMLs("XML"),
    NoOfAppsInHub("App"),
    NoOfAppsInDepot("AppStoreApp"),
    NoOfPendingAppsInDepot("PendingApp"),
    NoOfJDBCDrivers("JDBC-DRIVER"),
    NoOfDataSources("JDBC_DATA_PROVIDER");

    private static final Logger LOG = LogManager.getLogger(MZNGServerModelAttribute.class);

    private String key;

    private static Map<String, MZNGServerModelAttribute> reverseMap = new HashMap<String, MZNGServerModelAttribute>();

    private MZNGServerModelAttribute(String aKey) {
        this.key = aKey;
    }

    public String getKey() {
        return key;
    }

    /**
     * Any key not in the reverse map, including null, resolves to NA instead of null.
     */
    public static MZNGServerModelAttribute fromKey(String aKey) {
        MZNGServerModelAttribute psam = getReverseMap().get(aKey);
        if (psam == null) {
            psam = MZNGServerModelAttribute.NA;
        }
        return psam;
    }

    public static Map<String, MZNGServerModelAttribute> getReverseMap() {
        // The map is filled the first time it is found empty and reused afterwards.
        if (reverseMap.isEmpty()) {
            buildReverseMap();
        }
        return reverseMap;
    }

    private static void buildReverseMap() {
        MZNGServerModelAttribute[] values = values();
        for (MZNGServerModelAttribute next : values) {
            reverseMap.put(next.getKey(), next);
        }
    }

    /**
     * The name must match a constant exactly, so "objectstatus" logs a warning and returns NA. A
     * null name also ends up as NA, because the exception valueOf throws is caught.
     */
    public static MZNGServerModelAttribute safeValueOf(String aName) {
        MZNGServerModelAttribute psam = NA;

        try {
            psam = valueOf(aName);
        } catch (Exception e) {
            LOG.warn("No such element " + aName, e);
        }
        return psam;
    }
}

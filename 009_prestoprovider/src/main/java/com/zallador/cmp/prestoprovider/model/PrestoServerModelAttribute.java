/*
 * Enumerates the attribute names the Presto server model understands. Each is paired with the key
 * under which PrestoServerModel finds its value in the context's system info or overview map.
 * safeValueOf maps an attribute name to a constant, and fromKey maps a lookup key back through a
 * reverse map built on first use. Both fall back to NA.
 */
package com.zallador.cmp.prestoprovider.model;

import java.util.HashMap;
import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * PrestoServerModelAttribute lists the attributes of a Presto server model with the key used to look up their values.
 * <p>
 * Additional attribute can be added as a PSMA element and the name of the attribute as per meta model should map.
 * </p>
 */
public enum PrestoServerModelAttribute {

	/**
	 * NA and ObjectStatus share the empty key; the reverse map keeps the one put last, so
	 * fromKey("") returns ObjectStatus.
	 */
	NA (""),
	ObjectStatus (""),
	MaxCurrentThreads ("system-info.threads-peak"),
	NoCurrentThreads ("system-info.threads-current"),
	JvmCommittedMemory ("jvm-memory-stat.committed-memory"),
	JvmMaxMemory ("jvm-memory-stat.max-memory"),
	JvmUsedMemory ("jvm-memory-stat.used-memory"),
	NoOfAtoms ("ATOM"),
	NoOfDatabases ("DATABASE"),
	NoOfMacros ("EMML-MACRO"),
	NoOfMashups ("MASHUP"),
	NoOfRESTs ("REST"),
	NoOfRSS ("RSS"),
	NoOfSharePoints ("SHAREPOINT"),
	NoOfSpreadsheets ("SPREADSHEET"),
	NoOfWSDLs ("WSDL"),
	NoOfXMLs ("XML"),
	NoOfAppsInHub ("App"),
	NoOfAppsInDepot ("AppStoreApp"),
	NoOfPendingAppsInDepot ("PendingApp"),
	NoOfJDBCDrivers ("JDBC-DRIVER"),
	NoOfDataSources ("JDBC_DATA_PROVIDER");
	
    private String key;
    private static final Logger LOG = LogManager.getLogger(PrestoServerModelAttribute.class);
    
    PrestoServerModelAttribute(String aKey) { key = aKey; }
    
    public String getKey() { return key; }
    
    /**
     * Filled on first use by getReverseMap, whose emptiness check is the only thing that triggers
     * the build.
     */
    private static Map<String, PrestoServerModelAttribute> reverseMap = new HashMap<String, PrestoServerModelAttribute>();
    
    public static PrestoServerModelAttribute fromKey(String aKey) { 
    	PrestoServerModelAttribute psam = getReverseMap().get(aKey);
    	if (psam == null) psam = NA;
    	return psam;
    }
    
    public static Map<String, PrestoServerModelAttribute> getReverseMap() {
    	if (reverseMap.isEmpty()) buildReverseMap();
    	return reverseMap;
    }
    
    
    private static void buildReverseMap() {
    	// Constants are put in declaration order, so when two constants share a key, the later one
    	// replaces the earlier one.
    	for (PrestoServerModelAttribute next : PrestoServerModelAttribute.values()) {
    		reverseMap.put(next.getKey(), next);
    	}
    }
    
    /**
     * valueOf is case-sensitive and throws for a null or unknown name; either case is logged as a
     * warning and answered with NA.
     */
    public static PrestoServerModelAttribute safeValueOf(String aName) {
    	PrestoServerModelAttribute  psam  = NA;
    	try {
    		psam  = valueOf(aName);
    	} catch (Exception e) {
    		LOG.warn("No such element " + aName, e);
    	}
    	return psam;
    }
}

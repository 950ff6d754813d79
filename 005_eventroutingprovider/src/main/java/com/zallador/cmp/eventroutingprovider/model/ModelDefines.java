/*
 * Shared constants for building and parsing model IDs and for finding and classifying event
 * routing MBeans, plus getObjectName, which maps a model ID back to its MBean name.
 */
package com.zallador.cmp.eventroutingprovider.model;

import javax.management.MalformedObjectNameException;
import javax.management.ObjectName;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class ModelDefines {
    private static final Logger LOG = LogManager.getLogger(ModelDefines.class);
    
    public static final String FIELD_ID_SEPARATOR = ";";
    
    public static final String MBEAN_DOMAIN = "com.zallador.event.routing:";
    
    public static final String CATEGORY_SERVICES = "Services";
    
    public static final String UM_SERVICES_TYPE = "UniversalMessagingMBean";
    public static final String ONDISK_QUEUE_TYPE = "On-Disk";
    
    /**
     * Rebuilds the MBean name from the ID's last segment, e.g. "x;h1;type=Q" gives
     * "com.zallador.event.routing:type=Q"; returns null if malformed.
     */
    public static ObjectName getObjectName(String modelInstanceId) {
        // An ID without a separator is appended whole, because lastIndexOf returns -1.
        String name = MBEAN_DOMAIN + modelInstanceId.substring(modelInstanceId.lastIndexOf(FIELD_ID_SEPARATOR) + 1);
        ObjectName on = null;
        try {
            on = new ObjectName(name);
        } catch (MalformedObjectNameException e) {
            // Only the message is logged and null is returned, so callers must check the result.
            LOG.error(e.getMessage());
        }
        return on;
    }
}

/*
 * Holds the model type names, separators, connection and agent type labels shared by the model
 * classes, plus one helper that turns a JSON leaf field into an AttributeValue.
 */
package com.zallador.cmp.tcprovider.model;

import com.zallador.cmp.provider.attribute.AttributeValue;
import com.zallador.cmp.tcprovider.ResourceMessageFormatter;
import com.zallador.cmp.tcprovider.util.TCJsonUtil;

import java.util.List;

public class ModelDefines {

    /**
     * Shared formatter that model classes use to build exception messages from resource keys.
     */
    public static final ResourceMessageFormatter messageFormatter = ResourceMessageFormatter
            .getInstance();

    public static final String MODELTYPE_TC_CONNECTION = "com.zallador.tc.connection";
    public static final String MODELTYPE_TC_TSA = "com.zallador.tc.tsa";
    public static final String MODELTYPE_TC_TSA_SERVER = "com.zallador.tc.tsa.server";
    public static final String MODELTYPE_TC_EHCACHE = "com.zallador.tc.ehcache";
    public static final String MODELTYPE_TC_CACHE_MANAGER = "com.zallador.tc.cachemanager";
    public static final String MODELTYPE_TC_CACHE = "com.zallador.tc.cache";

    /**
     * Joins model type and instance part in every model ID; names are recovered by cutting at its
     * first occurrence.
     */
    public static final String FIELD_ID_SEPARATOR = ";";
    public static final String COMMA_SEPARATOR = ",";

    public static final String CONNECTION_TYPE_DIRECT = "Direct";
    public static final String CONNECTION_TYPE_TMS = "TMS";

    public static final String AGENT_TYPE_TSA = "TSA";
    public static final String AGENT_TYPE_EHCACHE = "Ehcache";

    /**
     * Uses only the first value found for the field. After trimming, "true" becomes "1" and
     * "false" becomes "0"; other values pass through untrimmed, and a null or empty value becomes
     * "". When nothing is found, the exception text says whether the list was null or empty and no
     * value is set.
     */
    public static AttributeValue setSingleAttribute(String attributeId, String jsonString, String fieldName) {
        AttributeValue v = new AttributeValue();
        v.setAttrID(attributeId);
        List<String> values = TCJsonUtil.findLeafFiledValues(jsonString, fieldName);

        if (values == null || values.isEmpty()) {
            v.setAttrException("TCJsonUtil.findLeafFiledValues is " + (values == null ? "null" : "empty"));
            return v;
        }

        String fieldValue = TCJsonUtil.findLeafFiledValues(jsonString, fieldName).get(0);
        if (fieldValue != null && !fieldValue.isEmpty()) {
            if ("true".equals(fieldValue.trim())) {
                v.setAttrValue("1");
            } else if ("false".equals(fieldValue.trim())) {
                v.setAttrValue("0");
            } else {
                v.setAttrValue(fieldValue);
            }
        } else {
            v.setAttrValue("");
        }

        return v;
    }
}

/*
 * Holds the shared constants of the Apama models: the model type strings, the ";" separator that
 * joins and splits model instance IDs, and a shared message formatter. setSingleAttribute turns
 * one XML attribute of a correlator info element into a CMP AttributeValue. The event type and
 * monitor models use it for their count attributes.
 */
package com.zallador.cmp.apamaprovider.model;

import com.zallador.cmp.apamaprovider.ResourceMessageFormatter;
import com.zallador.cmp.apamaprovider.util.ApamaXmlUtil;
import com.zallador.cmp.provider.attribute.AttributeValue;
import com.zallador.cmp.provider.model.ModelException;

import org.w3c.dom.Element;

public class ModelDefines {
    /**
     * Shared formatter the models use to turn message codes into the text of
     * AttributeValueException.
     */
    public static final ResourceMessageFormatter messageFormatter = ResourceMessageFormatter.getInstance();

    /** Apama model types */
    public static final String MODELTYPE_APAMA_CORRELATOR = "com.zallador.apama.correlator";
    public static final String MODELTYPE_APAMA_EVENT_TYPE = "com.zallador.apama.eventtype";
    public static final String MODELTYPE_APAMA_TIMER = "com.zallador.apama.timer";
    public static final String MODELTYPE_APAMA_CONTAINER_TYPE = "com.zallador.apama.containertype";
    public static final String MODELTYPE_APAMA_MONITOR = "com.zallador.apama.monitor";
    public static final String MODELTYPE_APAMA_lISTENER = "com.zallador.apama.listener";
    public static final String MODELTYPE_APAMA_AGGREGATE = "com.zallador.apama.aggregate";
    public static final String MODELTYPE_APAMA_CONTEXT = "com.zallador.apama.context";
    public static final String MODELTYPE_APAMA_RECEIVER = "com.zallador.apama.receiver";
    public static final String MODELTYPE_APAMA_PLUGIN_RECEIVER = "com.zallador.apama.pluginreceiver";

    /**
     * Joins type, correlator ID and name in getModelInstanceID and is searched for in
     * createFromId; names must not contain it to survive that round trip.
     */
    public static final String FIELD_ID_SEPARATOR = ";";

    /**
     * The result always carries attrId, never the XML name. Examples: "3" gives "3", " true "
     * gives "1", "false" gives "0". Whitespace only is not empty and is kept as it is.
     */
    public static AttributeValue setSingleAttribute(Element instance, String attrXmlName, String attrId) {
        AttributeValue v = new AttributeValue();
        v.setAttrID(attrId);

        String fieldValue = null;
        try {
            fieldValue = ApamaXmlUtil.getAttributeValue(instance, attrXmlName);
        } catch (ModelException e) {
            // On failure fieldValue stays null, so the value also becomes "" beside the exception
            // text.
            v.setAttrException("ApamaXmlUtil.getFieldValue failed.");
        }

        // missing or empty values are reported as empty; booleans are mapped to 1/0
        if ( fieldValue == null || fieldValue.isEmpty() ) {
            v.setAttrValue("");
        } else {
            // Trimming is used only for the boolean test; other values are stored untrimmed.
            if ( "true".equals(fieldValue.trim()) ) {
                v.setAttrValue("1");
            } else if ( "false".equals(fieldValue.trim()) ) {
                v.setAttrValue("0");
            } else {
                v.setAttrValue(fieldValue);
            }
        }

        return v;
    }
}

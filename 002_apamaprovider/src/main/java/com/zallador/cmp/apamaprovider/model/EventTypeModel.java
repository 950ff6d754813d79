/*
 * Represents one Apama correlator event type as a CMP model instance and answers attribute queries
 * for it. The object holds the monitoring context, its input context and the event type name. The
 * ID, model instance, properties and parent relation are all built from these fields when asked
 * for. getAttributeValues keeps only the requested IDs equal to this object's ID. For each of
 * them, getAttributeValue probes the correlator through the shared web-service client, fetches its
 * info XML and looks up the event type under "eventTypes".
 */
package com.zallador.cmp.apamaprovider.model;

import com.zallador.cmp.apamaprovider.attribute.AttributeValueBuilder;
import com.zallador.cmp.apamaprovider.context.ApamaInputContext;
import com.zallador.cmp.apamaprovider.context.ApamaMonitoringContext;
import com.zallador.cmp.apamaprovider.util.ApamaWebServiceClient;
import com.zallador.cmp.apamaprovider.util.ApamaXmlUtil;
import com.zallador.cmp.provider.attribute.AttributeResultByObject;
import com.zallador.cmp.provider.attribute.AttributeValue;
import com.zallador.cmp.provider.attribute.AttributeValueException;
import com.zallador.cmp.provider.context.MonitoringContextException;
import com.zallador.cmp.provider.model.ModelInstance;
import com.zallador.cmp.provider.model.ModelInstanceRelation;
import com.zallador.cmp.provider.relation.RelationType;

import java.io.IOException;
import java.util.Properties;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.w3c.dom.Element;

/**
 * Representation of an Apama correlator Event Type model in CMP as ModelInstance.
 *
 * The ModelInstanceId is defined in following format and must be unique within the Correlator instance:
 * <pre>
 *   modelType;correlatorInstanceId;eventTypeName
 * </pre>
 * e.g.
 * <pre>
 *   com.zallador.apama.eventtype;localhost_15903;Splat
 * </pre>
 *
 */
public class EventTypeModel {
    private static final Logger LOG = LogManager.getLogger(EventTypeModel.class);

    /**
     * Supplies the correlator instance ID used in the model ID and in the offline message, and is
     * handed to CorrelatorModel to build the parent ID.
     */
    private ApamaMonitoringContext context;
    /**
     * Read from context once in the constructor; every web-service call and the connection error
     * text use this reference.
     */
    private ApamaInputContext inputContext;

    private String name;

    public EventTypeModel(ApamaMonitoringContext context, String eventTypeName) {
        this.context = context;
        this.inputContext = context.getInputToContext();
        this.name = eventTypeName;
    }

    public String getModelType() {
        return ModelDefines.MODELTYPE_APAMA_EVENT_TYPE;
    }

    /**
     * Assembles the CMP view from getModelInstanceID, the name and getModelInstanceProperties;
     * each call returns a new ModelInstance.
     */
    public ModelInstance getModelInstance() {
        ModelInstance instance = new ModelInstance();
        instance.setMetaModelType(ModelDefines.MODELTYPE_APAMA_EVENT_TYPE);
        instance.setModelInstanceID(getModelInstanceID());
        instance.setModelName(getModelInstanceName());
        instance.setModelInstanceProperties(getModelInstanceProperties());
        return instance;
    }

    /**
     * Builds "modelType;correlatorInstanceId;name", e.g.
     * "com.zallador.apama.eventtype;localhost_15903;Splat". It is rebuilt on every call, so
     * getAttributeValues recomputes it for each queried ID.
     */
    public String getModelInstanceID() {
        StringBuilder instanceID = new StringBuilder();
        instanceID.append(getModelType());
        instanceID.append(ModelDefines.FIELD_ID_SEPARATOR);
        instanceID.append(context.getInstanceID());
        instanceID.append(ModelDefines.FIELD_ID_SEPARATOR);
        instanceID.append(name);
        LOG.trace("Ehcache Model Instance Id is " + instanceID.toString());
        return instanceID.toString();
    }

    public String getModelInstanceName() {
        return name;
    }

    /**
     * ParentModelType names the correlator model type, matching the parent side of
     * getModelInstanceRelation.
     */
    public Properties getModelInstanceProperties() {
        Properties properties = new Properties();
        properties.put("ParentModelType", ModelDefines.MODELTYPE_APAMA_CORRELATOR);
        properties.put("InstanceName", getModelInstanceName());
        return properties;
    }

    /**
     * The correlator built from the same context is the primary (parent) and this event type the
     * secondary (child), so both IDs carry the same correlator instance ID.
     */
    public ModelInstanceRelation getModelInstanceRelation() {
        CorrelatorModel model = new CorrelatorModel(context);

        ModelInstanceRelation instanceRelation = new ModelInstanceRelation();
        instanceRelation.setRelationType(RelationType.PARENTCHILD);
        instanceRelation.setPrimaryInstanceID(model.getModelInstanceID());
        instanceRelation.setSecondaryInstanceID(getModelInstanceID());
        return instanceRelation;
    }

    /**
     * Keeps only the text after the last ";", so
     * "com.zallador.apama.eventtype;localhost_15903;Splat" gives "Splat". An ID with no ";" is
     * used whole, because lastIndexOf returns -1. A name that itself contains ";" does not survive
     * the round trip through getModelInstanceID.
     */
    public static EventTypeModel createFromId(ApamaMonitoringContext context, String instanceId) {
        String instanceName = instanceId.substring( instanceId.lastIndexOf(ModelDefines.FIELD_ID_SEPARATOR) + 1);
        return new EventTypeModel(context, instanceName);
    }

    /**
     * Both arrays must be non-null, otherwise an AttributeValueException with a formatted message
     * is thrown. An empty ID list gives an empty result. Every entry equal to this object's ID
     * triggers its own correlator round trip, so a duplicated ID is queried and added twice.
     */
    public AttributeResultByObject getAttributeValues(
            String[] modelInstanceListToQuery, String[] attributesListToQuery)
            throws AttributeValueException, MonitoringContextException {
        if (modelInstanceListToQuery == null) {
            throw new AttributeValueException(ModelDefines.messageFormatter
                    .getFormattedMessage("CMPAPME0013"));
        }

        if (attributesListToQuery == null) {
            throw new AttributeValueException(ModelDefines.messageFormatter
                    .getFormattedMessage("CMPAPME0014"));
        }

        AttributeResultByObject attrResultByObject = new AttributeResultByObject();
        for (String modelInstanceID : modelInstanceListToQuery) {
            // we skip the null, or any model instance not belonging to this object.
            if (modelInstanceID == null || !modelInstanceID.equals(getModelInstanceID()))
                continue;

            // The full attribute list is answered for each matching ID.
            AttributeValue[] avals = getAttributeValue(attributesListToQuery);
            attrResultByObject.addAttributeValueToResult(modelInstanceID, avals);
        }
        return attrResultByObject;
    }

    /**
     * Checks run in a fixed order. A connection failure or an offline correlator gives a failed
     * status for every attribute, and an info reply without a result gives a successful empty
     * list. Only after these checks are attributes read from the XML. In that last step the array
     * holds one entry per requested name, in request order.
     */
    private AttributeValue[] getAttributeValue(String[] attributeList) {
        AttributeValue[] values = new AttributeValue[attributeList.length];

        ApamaWebServiceClient wsClient = ApamaWebServiceClient.getInstance();

        boolean online;
        try {
            // An IOException here means the correlator could not be reached; the message names
            // inputContext's URL.
            online = wsClient.isResponseOK(inputContext);
        } catch (IOException e) {
            return AttributeValueBuilder.createFailedStatusResultList(attributeList, "Cannot connect to Correlator " + inputContext.getUrl());
        }

        if (!online) {
            return AttributeValueBuilder.createFailedStatusResultList(attributeList, "Correlator " + context.getInstanceID() + " is offline");
        }

        // Fetched only after the correlator answered OK, so this is a second request to it.
        String infoString = wsClient.getResponseStringForCorrelatorInfo(inputContext);

        if (!ApamaXmlUtil.hasResult(infoString)) {
            return AttributeValueBuilder.createSuccessEmptyResultList(attributeList, "Correlator information returned as empty");
        }

        // Looks up the element matching name in the "eventTypes" section. It is passed on as
        // found, and only NumEventTemplates reads it.
        Element instance = ApamaXmlUtil.findSingleInstanceFromXml(infoString, "eventTypes", name);

        // count keeps values in step with attributeList. An unrecognised attribute name still
        // fills its slot, as an unknown attribute.
        int count = 0;
        for ( String attrName : attributeList ) {
            AttributeValue v = new AttributeValue();

            // ObjectStatus is "1" whenever the correlator answered with a result; the element
            // found above is not consulted for it.
            if ("ObjectStatus".equals(attrName)) {
                v.setAttrID("ObjectStatus");
                v.setAttrValue("1");     // 1 online 0 offline
            } else if ("NumEventTemplates".equals(attrName)) {
                // Replaces v with a new value whose ID is the requested name, read from the
                // element's "eventTemplates" XML attribute by ModelDefines.setSingleAttribute.
                v = ModelDefines.setSingleAttribute(instance, "eventTemplates", attrName);
            } else {
                v.setAttrID(attrName);
                v.setAttrException("unknown attribute name");
            }

            values[count] = v;
            count++;
        }

        return values;
    }

}

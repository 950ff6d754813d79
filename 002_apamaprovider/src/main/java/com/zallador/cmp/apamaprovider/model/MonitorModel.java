/*
 * Represents one Apama correlator monitor as a CMP model instance and answers attribute queries
 * for it. Every identifying value is derived on demand from the monitoring context and the monitor
 * name, and createFromId rebuilds an instance from an ID by taking its last ";" segment.
 * getAttributeValues filters the requested IDs to this object's own ID and delegates each match to
 * getAttributeValue. That method probes the correlator, fetches its info XML and reads the
 * monitor's element from the "monitors" section.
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
 * The symbolic representation of an Apama correlator Monitor component in CMP as ModelInstance.
 *
 * The Monitor ModelInstanceId is defined in following format and must be unique within the correlator instance:
 * <pre>
 *   modelType;correlatorInstanceId;monitorName
 * </pre>
 * e.g.
 * <pre>
 *   com.zallador.apama.monitor;localhost_15903;com.sag.eventcache.ehcache.EhPlugIn
 * </pre>
 *
 */
public class MonitorModel {
    private static final Logger LOG = LogManager.getLogger(MonitorModel.class);

    /**
     * Provides the correlator instance ID for the model ID and offline message, and the parent
     * CorrelatorModel for the relation.
     */
    private ApamaMonitoringContext context;
    /**
     * Captured from context once in the constructor and reused for every web-service request and
     * the connection error text.
     */
    private ApamaInputContext inputContext;
    private String name;

    public MonitorModel(ApamaMonitoringContext context, String monitorName) {
        this.context = context;
        this.inputContext = context.getInputToContext();
        this.name = monitorName;
    }

    public String getModelType() {
        return ModelDefines.MODELTYPE_APAMA_MONITOR;
    }

    /**
     * Returns a new ModelInstance each call, filled from the ID, name and properties methods.
     */
    public ModelInstance getModelInstance() {
        ModelInstance instance = new ModelInstance();
        instance.setMetaModelType(ModelDefines.MODELTYPE_APAMA_MONITOR);
        instance.setModelInstanceID(getModelInstanceID());
        instance.setModelName(getModelInstanceName());
        instance.setModelInstanceProperties(getModelInstanceProperties());
        return instance;
    }

    /**
     * Builds "modelType;correlatorInstanceId;monitorName", e.g.
     * "com.zallador.apama.monitor;localhost_15903;M". It is rebuilt on each call.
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
     * ParentModelType is the correlator type, consistent with the parent side of
     * getModelInstanceRelation.
     */
    public Properties getModelInstanceProperties() {
        Properties properties = new Properties();
        properties.put("ParentModelType", ModelDefines.MODELTYPE_APAMA_CORRELATOR);
        properties.put("InstanceName", getModelInstanceName());
        return properties;
    }

    /**
     * The correlator from the same context is primary and this monitor secondary, so the relation
     * is PARENTCHILD within one correlator instance.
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
     * Uses the text after the last ";", so "com.zallador.apama.monitor;localhost_15903;M" gives
     * "M". With no ";" the whole ID is taken. A monitor name containing ";" loses everything up to
     * its last ";".
     */
    public static MonitorModel createFromId(ApamaMonitoringContext context, String instanceId) {
        String instanceName = instanceId.substring( instanceId.lastIndexOf(ModelDefines.FIELD_ID_SEPARATOR) + 1);
        return new MonitorModel(context, instanceName);
    }

    /**
     * Throws AttributeValueException when either array is null. Only non-null IDs exactly equal to
     * getModelInstanceID are answered, and each match makes a separate correlator request. An
     * empty list returns an empty result with no network call.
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

            AttributeValue[] avals = getAttributeValue(attributesListToQuery);
            attrResultByObject.addAttributeValueToResult(modelInstanceID, avals);
        }
        return attrResultByObject;
    }

    /**
     * Failed status for every attribute when the correlator is unreachable or offline, and a
     * successful empty list when the info reply has no result. Otherwise each requested name gets
     * an entry at its own position.
     */
    private AttributeValue[] getAttributeValue(String[] attributeList) {
        AttributeValue[] values = new AttributeValue[attributeList.length];

        ApamaWebServiceClient wsClient = ApamaWebServiceClient.getInstance();

        boolean online;
        try {
            // IOException marks a connection failure; the message names inputContext's URL.
            online = wsClient.isResponseOK(inputContext);
        } catch (IOException e) {
            return AttributeValueBuilder.createFailedStatusResultList(attributeList, "Cannot connect to Correlator " + inputContext.getUrl());
        }

        if (!online) {
            return AttributeValueBuilder.createFailedStatusResultList(attributeList, "Correlator " + context.getInstanceID() + " is offline");
        }

        // Second request to the correlator, made only after the status probe returned OK.
        String infoString = wsClient.getResponseStringForCorrelatorInfo(inputContext);

        if (!ApamaXmlUtil.hasResult(infoString)) {
            return AttributeValueBuilder.createSuccessEmptyResultList(attributeList, "Correlator information returned as empty");
        }

        // The element matching name in the "monitors" section is passed on as found; only
        // NumSubMonitors reads it.
        Element instance = ApamaXmlUtil.findSingleInstanceFromXml(infoString, "monitors", name);

        int count = 0;
        // count fills values in step with attributeList. Unknown attribute names are answered
        // as unknown in their slot.
        for ( String attrName : attributeList ) {
            AttributeValue v = new AttributeValue();

            // ObjectStatus is "1" whenever the correlator returned a result, independent of the
            // element found above.
            if ("ObjectStatus".equals(attrName)) {
                v.setAttrID("ObjectStatus");
                v.setAttrValue("1");     // 1 online 0 offline
            } else if ("NumSubMonitors".equals(attrName)) {
                // A new AttributeValue replaces v, holding the element's "subMonitors" XML
                // attribute under the requested name.
                v = ModelDefines.setSingleAttribute(instance, "subMonitors", attrName);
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

/*
 * Represents one Apama correlator listener as a CMP model instance and answers attribute queries
 * for it. The model ID, model instance, properties and parent-child relation to the correlator are
 * derived from the monitoring context and the listener name each time they are requested.
 * getAttributeValues passes each matching requested ID to getAttributeValue. That method checks
 * that the correlator is reachable and online, reads its info XML and confirms that the listener
 * appears under "javaApplications" before reporting ObjectStatus.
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

/**
 * The symbolic representation of an Apama correlator Listener in CMP as ModelInstance.
 *
 * The Listener ModelInstanceId is defined in following format and must be unique within the correlator instance:
 * <pre>
 *   modelType;correlatorInstanceId;listenerId
 * </pre>
 * e.g.
 * <pre>
 *   com.zallador.apama.listener;localhost_15903;com.sag.eventcache.ehcache.EhPlugIn
 * </pre>
 *
 */
public class ListenerModel {
    private static final Logger LOG = LogManager.getLogger(ListenerModel.class);

    /**
     * Source of the correlator instance ID used in the model ID and messages, and of the parent
     * CorrelatorModel in getModelInstanceRelation.
     */
    private ApamaMonitoringContext context;
    /**
     * Taken from context once at construction; used for every web-service call and in the
     * connection error message.
     */
    private ApamaInputContext inputContext;

    private String name;

    public ListenerModel(ApamaMonitoringContext context, String listenerName) {
        this.context = context;
        this.inputContext = context.getInputToContext();
        this.name = listenerName;
    }

    public String getModelType() {
        return ModelDefines.MODELTYPE_APAMA_lISTENER;
    }

    /**
     * Each call builds a new ModelInstance from the ID, name and properties methods below.
     */
    public ModelInstance getModelInstance() {
        ModelInstance instance = new ModelInstance();
        instance.setMetaModelType(ModelDefines.MODELTYPE_APAMA_lISTENER);
        instance.setModelInstanceID(getModelInstanceID());
        instance.setModelName(getModelInstanceName());
        instance.setModelInstanceProperties(getModelInstanceProperties());
        return instance;
    }

    /**
     * Joins type, correlator instance ID and listener name with ";", e.g.
     * "com.zallador.apama.listener;localhost_15903;L1". It is rebuilt on each call and compared
     * exactly in getAttributeValues.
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
     * ParentModelType points at the correlator type, the same parent that getModelInstanceRelation
     * uses.
     */
    public Properties getModelInstanceProperties() {
        Properties properties = new Properties();
        properties.put("ParentModelType", ModelDefines.MODELTYPE_APAMA_CORRELATOR);
        properties.put("InstanceName", getModelInstanceName());
        return properties;
    }

    /**
     * Primary is the correlator from the same context and secondary is this listener, giving a
     * PARENTCHILD link within one correlator.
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
     * Takes everything after the last ";": "com.zallador.apama.listener;localhost_15903;L1"
     * yields "L1". Without any ";" the whole ID becomes the name. Listener IDs containing ";" are
     * cut short.
     */
    public static ListenerModel createFromId(ApamaMonitoringContext context, String instanceId) {
        String instanceName = instanceId.substring( instanceId.lastIndexOf(ModelDefines.FIELD_ID_SEPARATOR) + 1);
        return new ListenerModel(context, instanceName);
    }

    /**
     * A null ID array or a null attribute array throws AttributeValueException before any work.
     * Null or foreign IDs are skipped, so an empty or non-matching list yields an empty result
     * without contacting the correlator. A duplicate matching ID causes a repeat query.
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
     * Returns early with a whole-list result in several cases: a failed status when the correlator
     * is unreachable, offline or missing the listener, and a successful empty list when the info
     * has no result. Otherwise the array follows attributeList position by position.
     */
    private AttributeValue[] getAttributeValue(String[] attributeList) {
        AttributeValue[] values = new AttributeValue[attributeList.length];

        ApamaWebServiceClient wsClient = ApamaWebServiceClient.getInstance();

        boolean online;
        try {
            // An IOException means no connection; every attribute gets a failed status naming
            // inputContext's URL.
            online = wsClient.isResponseOK(inputContext);
        } catch (IOException e) {
            return AttributeValueBuilder.createFailedStatusResultList(attributeList, "Cannot connect to Correlator " + inputContext.getUrl());
        }

        if (!online) {
            return AttributeValueBuilder.createFailedStatusResultList(attributeList, "Correlator " + context.getInstanceID() + " is offline");
        }

        // Requested only after isResponseOK succeeded.
        String infoString = wsClient.getResponseStringForCorrelatorInfo(inputContext);

        if (!ApamaXmlUtil.hasResult(infoString)) {
            return AttributeValueBuilder.createSuccessEmptyResultList(attributeList, "Correlator information returned as empty");
        }

        // The listener must appear in the "javaApplications" section. If it does not, every
        // requested attribute fails with a message naming the listener and the correlator, and
        // none of the names are checked.
        if (ApamaXmlUtil.findSingleInstanceFromXml(infoString, "javaApplications", name) == null) {
            return AttributeValueBuilder.createFailedStatusResultList(attributeList, "Listener " + name + " not found in Correlator " + context.getInstanceID());
        }

        int count = 0;
        // Only ObjectStatus is filled; every other requested name is answered as unknown in
        // its slot, so positions still match the request.
        for ( String attrName : attributeList ) {
            AttributeValue v = new AttributeValue();

            // Set to "1" because the correlator lists the listener.
            if ("ObjectStatus".equals(attrName)) {
                v.setAttrID("ObjectStatus");
                v.setAttrValue("1"); // 1 online, 0 offline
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

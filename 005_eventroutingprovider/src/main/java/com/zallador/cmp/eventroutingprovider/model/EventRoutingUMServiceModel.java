/*
 * Represents one Universal Messaging service of the event routing framework as a model instance,
 * keyed by its MBean key properties within one monitoring context. getModelInstance assembles the
 * instance from the ID, name and JMX connection properties computed here, createFromId turns an ID
 * back into a model, and getAttributeValues answers queries only for this instance's own ID.
 * Nothing is cached: the ID is recomputed from the context and the service path on every call.
 */
package com.zallador.cmp.eventroutingprovider.model;

import com.zallador.cmp.eventroutingprovider.EventRoutingErrorKeys;
import com.zallador.cmp.eventroutingprovider.ResourceMessageFormatter;
import com.zallador.cmp.eventroutingprovider.context.EventRoutingInputContext;
import com.zallador.cmp.eventroutingprovider.context.EventRoutingMonitoringContext;
import com.zallador.cmp.provider.attribute.AttributeResultByObject;
import com.zallador.cmp.provider.attribute.AttributeValue;
import com.zallador.cmp.provider.attribute.AttributeValueException;
import com.zallador.cmp.provider.context.MonitoringContextException;
import com.zallador.cmp.provider.model.ModelException;
import com.zallador.cmp.provider.model.ModelInstance;

import java.util.Properties;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class EventRoutingUMServiceModel extends EventRoutingModelCommon {
    private static final Logger LOG = LogManager.getLogger(EventRoutingUMServiceModel.class);

    /**
     * Meta model type name and first ID segment; discovery only keeps instances whose type appears
     * in the meta model.
     */
    public static final String MODELTYPE_UMSERVICE = "com.zallador.event.routing.jmx.UMService";

    private EventRoutingMonitoringContext monitoringContext;
    /**
     * Key-property part of the MBean name after the domain, supplied by discovery or recovered by
     * createFromId.
     */
    private String umServicePath;

    public EventRoutingUMServiceModel(EventRoutingMonitoringContext context, String umServicePath) {
		super(context);
        monitoringContext = context;
        this.umServicePath = umServicePath;
    }

    public ModelInstance getModelInstance() throws ModelException, MonitoringContextException {
        return createModelInstance();
    }

    private ModelInstance createModelInstance() throws MonitoringContextException {
        ModelInstance modelInstance = new ModelInstance();
        modelInstance.setMetaModelType(MODELTYPE_UMSERVICE);
        modelInstance.setModelInstanceID(getModelInstanceID());
        modelInstance.setModelName(getModelInstanceName());
        modelInstance.setModelInstanceProperties(getModelInstanceProperties());
        return modelInstance;
    }

    /**
     * Format is type;contextInstanceID;path, e.g. context "h1" and path "s1" give
     * "com.zallador.event.routing.jmx.UMService;h1;s1".
     */
    public String getModelInstanceID() {
        StringBuilder instanceID = new StringBuilder();
        instanceID.append(MODELTYPE_UMSERVICE);
        instanceID.append(ModelDefines.FIELD_ID_SEPARATOR);
        instanceID.append(monitoringContext.getInstanceID());
        instanceID.append(ModelDefines.FIELD_ID_SEPARATOR);
        instanceID.append(umServicePath);
        return instanceID.toString();
    }

    public String getModelInstanceName() throws MonitoringContextException {
        return umServicePath;
    }

    /**
     * Values are all strings, since Properties.getProperty returns null for non-String values; a
     * null host name would make put throw NullPointerException.
     */
    public Properties getModelInstanceProperties() throws MonitoringContextException {
        Properties properties = new Properties();
        EventRoutingInputContext inputContext = monitoringContext.getInputToContext();
        properties.put("JMXHost", inputContext.getHostName());
        properties.put("JMXPort", String.valueOf(inputContext.getPort()));
        properties.put("UMServicePath", umServicePath);
        return properties;
    }

    public static EventRoutingUMServiceModel createFromId(EventRoutingMonitoringContext context, String instanceId) {
        // Keeps only the last separator-delimited segment, so "type;h1;s1" yields "s1"; with no
        // separator the whole ID becomes the path.
        String instanceName = instanceId.substring(instanceId.lastIndexOf(ModelDefines.FIELD_ID_SEPARATOR) + 1);
        return new EventRoutingUMServiceModel(context, instanceName);
    }
    
    public AttributeResultByObject getAttributeValues(String[] modelInstanceListToQuery, String[] attributesListToQuery) throws AttributeValueException, MonitoringContextException {
        if (modelInstanceListToQuery == null) {
            throw new AttributeValueException(ResourceMessageFormatter.get(EventRoutingErrorKeys.CMPERTE0037));
        }
        if (attributesListToQuery == null) {
            throw new AttributeValueException(ResourceMessageFormatter.get(EventRoutingErrorKeys.CMPERTE0038));
        }
        AttributeResultByObject attrResultByObject = new AttributeResultByObject();

        // Only entries equal to this instance's ID are answered; null and foreign IDs are ignored,
        // and a duplicate matching ID is queried once per occurrence.
        for (String modelInstanceID : modelInstanceListToQuery) {

            // only this model instance is answered
            if (modelInstanceID != null && modelInstanceID.equals(getModelInstanceID())) {
                // Uses the single-instance overload inherited from the superclass chain, since
                // this class does not declare it.
                AttributeValue[] avals = getAttributeValues(modelInstanceID, attributesListToQuery);
                attrResultByObject.addAttributeValueToResult(modelInstanceID, avals);
            }
        }
        return attrResultByObject;
    }
}

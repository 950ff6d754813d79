/*
 * Represents one on-disk queue of the event routing framework as a model instance, identified by
 * its MBean key properties within one monitoring context. getModelInstance assembles the instance
 * from the ID, name and connection properties computed here, createFromId turns an ID back into a
 * model, and getAttributeValues answers attribute queries only for this instance's own ID. The ID
 * is rebuilt from the context and path on every call, so it always reflects both fields.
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

public class EventRoutingOnDiskQueueModel extends EventRoutingModelCommon {
    private static final Logger LOG = LogManager.getLogger(EventRoutingOnDiskQueueModel.class);

    /**
     * Meta model type name; it also forms the first segment of every ID this class builds, and
     * discovery looks it up in the meta model's types.
     */
    public static final String MODELTYPE_ONDISK_QUEUE = "com.zallador.event.routing.jmx.OnDiskQueue";

    private EventRoutingMonitoringContext monitoringContext;
    /**
     * Key-property part of the MBean name after the domain, as passed in by discovery or recovered
     * by createFromId.
     */
    private String onDiskQueuePath;

    public EventRoutingOnDiskQueueModel(EventRoutingMonitoringContext context, String onDiskQueuePath) {
		super(context);
        monitoringContext = context;
        this.onDiskQueuePath = onDiskQueuePath;
    }

    public ModelInstance getModelInstance() throws ModelException, MonitoringContextException {
        return createModelInstance();
    }

    private ModelInstance createModelInstance() throws MonitoringContextException {
        ModelInstance modelInstance = new ModelInstance();
        modelInstance.setMetaModelType(MODELTYPE_ONDISK_QUEUE);
        modelInstance.setModelInstanceID(getModelInstanceID());
        modelInstance.setModelName(getModelInstanceName());
        modelInstance.setModelInstanceProperties(getModelInstanceProperties());
        return modelInstance;
    }

    /**
     * Format is type;contextInstanceID;path, e.g. context "h1" and path "q1" give
     * "com.zallador.event.routing.jmx.OnDiskQueue;h1;q1".
     */
    public String getModelInstanceID() {
        StringBuilder instanceID = new StringBuilder();
        instanceID.append(MODELTYPE_ONDISK_QUEUE);
        instanceID.append(ModelDefines.FIELD_ID_SEPARATOR);
        instanceID.append(monitoringContext.getInstanceID());
        instanceID.append(ModelDefines.FIELD_ID_SEPARATOR);
        instanceID.append(onDiskQueuePath);
        return instanceID.toString();
    }

    public String getModelInstanceName() throws MonitoringContextException {
        return onDiskQueuePath;
    }

    /**
     * The port is stored as a string because Properties values are read through getProperty, which
     * ignores non-String values; a null host name would make put throw NullPointerException.
     */
    public Properties getModelInstanceProperties() throws MonitoringContextException {
        Properties properties = new Properties();
        EventRoutingInputContext inputContext = monitoringContext.getInputToContext();
        properties.put("JMXHost", inputContext.getHostName());
        properties.put("JMXPort", String.valueOf(inputContext.getPort()));
        properties.put("OnDiskQueuePath", onDiskQueuePath);
        return properties;
    }

    public static EventRoutingOnDiskQueueModel createFromId(EventRoutingMonitoringContext context, String instanceId) {
        // Takes the text after the last separator, so "type;h1;q1" gives "q1"; an ID without a
        // separator is used whole, since lastIndexOf returns -1.
        String instanceName = instanceId.substring(instanceId.lastIndexOf(ModelDefines.FIELD_ID_SEPARATOR) + 1);
        return new EventRoutingOnDiskQueueModel(context, instanceName);
    }

    public AttributeResultByObject getAttributeValues(String[] modelInstanceListToQuery, String[] attributesListToQuery) throws AttributeValueException, MonitoringContextException {
        if (modelInstanceListToQuery == null) {
            throw new AttributeValueException(ResourceMessageFormatter.get(EventRoutingErrorKeys.CMPERTE0037));
        }
        if (attributesListToQuery == null) {
            throw new AttributeValueException(ResourceMessageFormatter.get(EventRoutingErrorKeys.CMPERTE0038));
        }
        AttributeResultByObject attrResultByObject = new AttributeResultByObject();

        // IDs that are null or belong to another instance are skipped, so the result may be empty;
        // a repeated matching ID is queried and added once per occurrence.
        for (String modelInstanceID : modelInstanceListToQuery) {

            // only this model instance is answered
            if (modelInstanceID != null && modelInstanceID.equals(getModelInstanceID())) {
                // Delegates to the single-instance overload, which this class inherits rather than
                // declares.
                AttributeValue[] avals = getAttributeValues(modelInstanceID, attributesListToQuery);
                attrResultByObject.addAttributeValueToResult(modelInstanceID, avals);
            }
        }
        return attrResultByObject;
    }
}

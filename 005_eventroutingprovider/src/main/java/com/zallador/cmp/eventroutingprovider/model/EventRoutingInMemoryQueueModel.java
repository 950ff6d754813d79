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

/**
 * Model for one in-memory queue path reached through the given monitoring context. Attribute reads
 * are inherited from EventRoutingModelCommon, keyed by this model's full instance ID.
 */
public class EventRoutingInMemoryQueueModel extends EventRoutingModelCommon {

    private static final Logger LOG = LogManager.getLogger(EventRoutingInMemoryQueueModel.class);

    public final static String MODELTYPE_INMEMORY_QUEUE = "com.zallador.event.routing.jmx.InMemoryQueue";

    private EventRoutingMonitoringContext monitoringContext;
    private String inMemoryQueuePath;

    /**
     * This method creates a new instance of EventRoutingInMemoryQueueModel.
     *
     * @param monitoringContext
     * @param inMemoryQueuePath - in-memory queue path.
     */
    public EventRoutingInMemoryQueueModel(EventRoutingMonitoringContext monitoringContext,
            String inMemoryQueuePath) {
        // The base constructor rejects a null context. The field here is a separate reference
        // because the base field is private.
        super(monitoringContext);
        this.monitoringContext = monitoringContext;
        this.inMemoryQueuePath = inMemoryQueuePath;
    }

    /**
     * Method used to get model instance details.
     *
     * @return ModelInstance - model instance.
     * @throws ModelException
     */
    public ModelInstance getModelInstance() throws ModelException, MonitoringContextException {
        return createModelInstance();
    }

    /**
     * Method used to create model instance.
     *
     * @return ModelInstance - in-memory queue model instance
     * @throws MonitoringContextException 
     */
    private ModelInstance createModelInstance() throws MonitoringContextException {
        ModelInstance modelInstance = new ModelInstance();

        modelInstance.setMetaModelType(this.MODELTYPE_INMEMORY_QUEUE);
        modelInstance.setModelInstanceID(getModelInstanceID());
        modelInstance.setModelName(getModelInstanceName());
        modelInstance.setModelInstanceProperties(getModelInstanceProperties());

        return modelInstance;
    }

    /**
     * Method used to get model instance ID.
     *
     * @return String - Model instance ID.
     */
    public String getModelInstanceID() {
        // The ID has the form "<type>;<context instance ID>;<queue path>", e.g.
        // "com.zallador.event.routing.jmx.InMemoryQueue;ctx1;q/main". createFromId parses this
        // layout back, and getAttributeValues compares against it exactly.
        StringBuilder instanceID = new StringBuilder();
        instanceID.append(MODELTYPE_INMEMORY_QUEUE);
        instanceID.append(";");
        instanceID.append(monitoringContext.getInstanceID());
        instanceID.append(";");
        instanceID.append(inMemoryQueuePath);

        return instanceID.toString();
    }

    /**
     * Method used to get model instance name.
     *
     * @return String - in-memory queue model instance name.
     * @throws MonitoringContextException
     */
    public String getModelInstanceName() throws MonitoringContextException {
        return inMemoryQueuePath;
    }

    /**
     * Method used to get model instance properties.
     *
     * @return Properties - in-memory queue model instance properties.
     * @throws MonitoringContextException
     */
    public Properties getModelInstanceProperties() throws MonitoringContextException {
        Properties properties = new Properties();

        EventRoutingInputContext inputToContext = monitoringContext.getInputToContext();

        properties.put("JMXHost", inputToContext.getHostName());
        // The port is stored as a String so that Properties.getProperty can return it.
        properties.put("JMXPort", String.valueOf(inputToContext.getPort()));
        properties.put("InMemoryQueuePath", inMemoryQueuePath);
        return properties;
    }

    /**
     * Method used to create a model from the given model instance ID.
     *
     * @param context - event routing context.
     * @param instanceID - Model instance ID.
     * @return EventRoutingInMemoryQueueModel - Model instance.
     */
    public static EventRoutingInMemoryQueueModel createFromId(EventRoutingMonitoringContext context,
            String instanceID) {
        // The path is taken as the text after the last semicolon. An ID without any semicolon is
        // used whole, since lastIndexOf returns -1. A queue path containing ";" would be cut, so
        // paths are expected to have none.
        String inMemoryQueuePath = instanceID.substring(instanceID.lastIndexOf(";") + 1);
        return new EventRoutingInMemoryQueueModel(context, inMemoryQueuePath);
    }

    /**
     * Method used to get attribute values for the model instances.
     *
     * @param modelInstanceListToQuery - List of model instances.
     * @param attributesListToQuery - List of attributes belonging to model instances.
     * @return AttributeResultByObject - Attribute values set for instances.
     * @throws AttributeValueException
     * @throws MonitoringContextException
     */
    public AttributeResultByObject getAttributeValues(String[] modelInstanceListToQuery,
            String[] attributesListToQuery) throws AttributeValueException, MonitoringContextException {
        AttributeResultByObject attrResultByObject = null;
        AttributeValue[] avals = null;
        // Null arrays are refused. An empty array yields an empty result without touching the
        // MBean server.
        if (modelInstanceListToQuery == null)
            throw new AttributeValueException(
                    ResourceMessageFormatter.get(EventRoutingErrorKeys.CMPERTE0037));
        if (attributesListToQuery == null)
            throw new AttributeValueException(
                    ResourceMessageFormatter.get(EventRoutingErrorKeys.CMPERTE0038));
        attrResultByObject = new AttributeResultByObject();
        // Null entries and IDs of other models are ignored. A duplicate ID is read and added a
        // second time.
        for (String modelInstanceID : modelInstanceListToQuery) {
            if (modelInstanceID != null && modelInstanceID.equals(getModelInstanceID())) {
                avals = getAttributeValues(modelInstanceID, attributesListToQuery);
                attrResultByObject.addAttributeValueToResult(modelInstanceID, avals);
            }
        }
        return attrResultByObject;
    }

}

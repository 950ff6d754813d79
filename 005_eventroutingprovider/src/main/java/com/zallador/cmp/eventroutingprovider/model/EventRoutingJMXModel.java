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
 * Model for the event routing JMX server itself. Unlike the path-based models, it does not extend
 * EventRoutingModelCommon. It answers only ObjectStatus and pingTime, both by pinging the
 * monitoring context.
 */
public class EventRoutingJMXModel {

    private static final Logger LOG = LogManager.getLogger(EventRoutingJMXModel.class);

    public static final String MODELTYPE_EVENTROUTING_JMX = "com.zallador.event.routing.jmx";

    private EventRoutingMonitoringContext monitoringContext;

    /**
     * This method creates a new event routing JMX model.
     *
     * @param monitoringContext
     */
    public EventRoutingJMXModel(EventRoutingMonitoringContext monitoringContext) {
        // This repeats the null check of EventRoutingModelCommon because this class does not
        // inherit it.
        if (monitoringContext == null) {
            throw new IllegalArgumentException(
                    ResourceMessageFormatter.get(EventRoutingErrorKeys.CMPERTE0007));
        }
        this.monitoringContext = monitoringContext;
    }

    /**
     * Method used to get model instance details.
     *
     * @return ModelInstance - model instance.
     * @throws ModelException
     * @throws MonitoringContextException
     */
    public ModelInstance getModelInstance() throws ModelException, MonitoringContextException {
        return createModelInstance();
    }

    /**
     * Method used to create model instance.
     *
     * @return ModelInstance - JMX server model instance.
     * @throws MonitoringContextException
     */
    private ModelInstance createModelInstance() throws MonitoringContextException {
        ModelInstance modelInstance = new ModelInstance();

        modelInstance.setMetaModelType(this.MODELTYPE_EVENTROUTING_JMX);
        modelInstance.setModelInstanceID(getModelInstanceID());
        modelInstance.setModelName(getModelInstanceName());
        modelInstance.setModelInstanceProperties(getModelInstanceProperties());

        return modelInstance;
    }

    /**
     * Method used to get model instance properties.
     *
     * @return Properties - JMX server model instance properties.
     * @throws MonitoringContextException
     */
    public Properties getModelInstanceProperties() throws MonitoringContextException {
        Properties serverProperties = new Properties();

        EventRoutingInputContext inputToContext = monitoringContext.getInputToContext();

        serverProperties.put("EventRoutingJmxHost",
                                 inputToContext.getHostName());
        serverProperties.put("EventRoutingJmxPort",
                                 String.valueOf(inputToContext.getPort()));
        return serverProperties;
    }

    /**
     * Method used to get model instance name.
     *
     * @return String - JMX server model instance name.
     * @throws MonitoringContextException
     */
    public String getModelInstanceName() throws MonitoringContextException {
        // The display name is the context instance ID alone, without the type prefix.
        return monitoringContext.getInstanceID();
    }

    /**
     * Method used to get model instance ID.
     *
     * @return String - Model instance ID.
     */
    public String getModelInstanceID() {
        // The ID has two parts, "<type>;<context instance ID>". The IP service and queue IDs have
        // a longer type and a third part, so the exact match in getAttributeValues never takes
        // them for this server.
        StringBuilder instanceID = new StringBuilder();
        instanceID.append(MODELTYPE_EVENTROUTING_JMX);
        instanceID.append(";");
        instanceID.append(monitoringContext.getInstanceID());
        return instanceID.toString();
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
        if (modelInstanceListToQuery == null)
            throw new AttributeValueException(
                    ResourceMessageFormatter.get(EventRoutingErrorKeys.CMPERTE0037));
        if (attributesListToQuery == null)
            throw new AttributeValueException(
                    ResourceMessageFormatter.get(EventRoutingErrorKeys.CMPERTE0038));
        attrResultByObject = new AttributeResultByObject();
        for (String modelInstanceID : modelInstanceListToQuery) {
            if (modelInstanceID != null && modelInstanceID.equals(getModelInstanceID())) {
                // This calls the one-argument overload below, which pings instead of reading MBean
                // attributes.
                avals = getAttributeValues(attributesListToQuery);
                attrResultByObject.addAttributeValueToResult(modelInstanceID, avals);
            }
        }
        return attrResultByObject;
    }

    /**
     * Method used to get attribute values for the model instances.
     *
     * @param attributesList - List of attributes belonging to model instances.
     * @return AttributeValue[] - Attribute values set for instances.
     * @throws MonitoringContextException
     * @throws AttributeValueException
     */
    protected AttributeValue[] getAttributeValues(String[] attributesList)
            throws MonitoringContextException, AttributeValueException {

        // The result has the same length and order as attributesList. A failure is stored in its
        // own slot with the exception text, so the other attributes are still returned.
        AttributeValue[] attrValues = new AttributeValue[attributesList.length];
        AttributeValue attrValue = null;
        for (int count = 0; count < attributesList.length; count++) {
            attrValue = new AttributeValue();
            attrValue.setAttrID(attributesList[count]);
            try {
                attrValues[count] = getAttributeValue(attributesList[count]);
            }
            catch (Exception ex) {
                attrValue.setAttrException(ex.toString());
                attrValues[count] = attrValue;
            }
        }
        return attrValues;
    }

    /**
     * Method used to get attribute value.
     *
     * @param attributeName - Attribute name.
     * @return AttributeValue - Value for the given attribute.
     * @throws MonitoringContextException
     */
    protected AttributeValue getAttributeValue(String attributeName) throws MonitoringContextException {
        // Names other than the two cases fall through the switch and return a value with only the
        // ID set.
        AttributeValue attrValue = new AttributeValue();
        attrValue.setAttrID(attributeName);

        // A null name makes the switch throw NullPointerException, which the calling loop records
        // in that slot.
        switch (attributeName) {

            case "ObjectStatus":
                try {
                    monitoringContext.ping();
                    // Any ping failure gives "0" plus a fixed message, whatever the cause.
                    attrValue.setAttrValue("1");
                    LOG.trace("Eveent Routing JMX server ObjectStatus is 1");
                }
                catch (Exception e) {
                    attrValue.setAttrValue("0");
                    attrValue.setAttrException("Failed to ping the jmx server");
                    LOG.trace("Eveent Routing JMX server ObjectStatus is 0");
                }
                break;

            case "pingTime":

                // This is wall-clock milliseconds around one ping, e.g. start 1000 and finish 1042
                // give "42". On failure no value is set, only the exception text.
                long start = System.currentTimeMillis();

                try {
                    monitoringContext.ping();
                    long pingTime = System.currentTimeMillis() - start;
                    attrValue.setAttrValue("" + pingTime);
                    LOG.trace("Eveent Routing JMX server pingTime is " + pingTime);
                }
                catch (Exception e) {
                    attrValue.setAttrException("Failed to ping the jmx server");
                    LOG.trace("Failed to ping Eveent Routing JMX server.");
                }
                break;

        }

        return attrValue;
    }
}

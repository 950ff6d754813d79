/*
 * Represents the JMX server itself as the root model instance of the discovery tree and reports
 * whether it can be reached. The ID is the model type joined to the context's instance ID, the
 * name is that context ID, and the properties hold the host and port from the context's input.
 * getAttributeValues answers only for queried IDs equal to this ID. Each attribute is computed by
 * pinging through the context rather than by reading an MBean.
 */
package com.zallador.cmp.desprovider.model;

import com.zallador.cmp.desprovider.DESErrorKeys;
import com.zallador.cmp.desprovider.ResourceMessageFormatter;
import com.zallador.cmp.desprovider.context.DESInputContext;
import com.zallador.cmp.desprovider.context.DESMonitoringContext;
import com.zallador.cmp.provider.attribute.AttributeResultByObject;
import com.zallador.cmp.provider.attribute.AttributeValue;
import com.zallador.cmp.provider.attribute.AttributeValueException;
import com.zallador.cmp.provider.context.MonitoringContextException;
import com.zallador.cmp.provider.model.ModelException;
import com.zallador.cmp.provider.model.ModelInstance;

import java.util.Properties;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class DESJMXModel {

    private static final Logger LOG = LogManager.getLogger(DESJMXModel.class);
    public static final String MODELTYPE_DES_JMX = "com.zallador.des.jmx";
    /**
     * Set once in the constructor and never null, because the constructor rejects a null context.
     */
    private DESMonitoringContext monitoringContext;

    /**
     * Constructor which takes context parameter
     *
     * @param context
     */
    public DESJMXModel(DESMonitoringContext context) {

        // Failing here keeps every later method from dereferencing a null context.
        if (context == null) {
            throw new IllegalArgumentException(ResourceMessageFormatter.get(DESErrorKeys.CMPDESE0007));
        }

        this.monitoringContext = context;
    }

    /**
     * Returns ModelInstance object of DES JMX instance
     *
     * @return
     */
    public ModelInstance getModelInstance() throws ModelException, MonitoringContextException {
        return createModelInstance();
    }

    private ModelInstance createModelInstance() throws MonitoringContextException {
        ModelInstance modelInstance = new ModelInstance();
        modelInstance.setMetaModelType(MODELTYPE_DES_JMX);
        modelInstance.setModelInstanceID(getModelInstanceID());
        modelInstance.setModelName(getModelInstanceName());
        modelInstance.setModelInstanceProperties(getModelInstanceProperties());
        return modelInstance;
    }

    /**
     * Gets properties for DES JMX instance
     *
     * @return
     */
    public Properties getModelInstanceProperties() throws MonitoringContextException {
        Properties serverProperties = new Properties();
        DESInputContext inputContext = monitoringContext.getInputToContext();
        serverProperties.put("DESJmxHost", inputContext.getHostName());
        // The port is stored as a String because Properties.getProperty returns null for values
        // that are not Strings.
        serverProperties.put("DESJmxPort", String.valueOf(inputContext.getPort()));
        return serverProperties;
    }

    /**
     * Gets the DES JMX instance name
     *
     * @return
     */
    public String getModelInstanceName() throws MonitoringContextException {
        return monitoringContext.getInstanceID();
    }

    /**
     * The ID has only two parts, "com.zallador.des.jmx;<context ID>", while sub-model IDs add a
     * name after a second ';'.
     */
    public String getModelInstanceID() {

        StringBuilder instanceID = new StringBuilder();
        instanceID.append(MODELTYPE_DES_JMX);
        instanceID.append(";");
        instanceID.append(monitoringContext.getInstanceID());
        return instanceID.toString();
    }

    public AttributeResultByObject getAttributeValues(String[] modelInstanceListToQuery, String[] attributesListToQuery) throws AttributeValueException, MonitoringContextException {
        if (modelInstanceListToQuery == null) {
            throw new AttributeValueException(ResourceMessageFormatter.get(DESErrorKeys.CMPDESE0037));
        }
        if (attributesListToQuery == null) {
            throw new AttributeValueException(ResourceMessageFormatter.get(DESErrorKeys.CMPDESE0038));
        }
        AttributeResultByObject attrResultByObject = new AttributeResultByObject();
        // Null entries and IDs of other instances are skipped. An ID listed twice is evaluated
        // twice, so any ping runs again.
        for (String modelInstanceID : modelInstanceListToQuery) {

            if (modelInstanceID != null && modelInstanceID.equals(getModelInstanceID())) {
                AttributeValue[] avals = getAttributeValues(attributesListToQuery);
                attrResultByObject.addAttributeValueToResult(modelInstanceID, avals);
            }
        }
        return attrResultByObject;
    }

    protected AttributeValue[] getAttributeValues(String[] attributesList) throws MonitoringContextException, AttributeValueException {
        // Slots follow the order of attributesList. If getAttributeValue throws, the slot holds
        // only the attribute ID and the exception text, so the other attributes still get answers.
        AttributeValue[] attrValues = new AttributeValue[attributesList.length];
        for (int count = 0; count < attributesList.length; count++) {
            AttributeValue attrValue = new AttributeValue();
            attrValue.setAttrID(attributesList[count]);
            try {
                attrValues[count] = getAttributeValue(attributesList[count]);
            } catch (Exception ex) {
                attrValue.setAttrException(ex.toString());
                attrValues[count] = attrValue;
            }
        }
        return attrValues;
    }

    protected AttributeValue getAttributeValue(String attributeName) throws MonitoringContextException {
        AttributeValue attrValue = new AttributeValue();
        attrValue.setAttrID(attributeName);

        // A switch on a null String throws NullPointerException, which the caller records as that
        // attribute's error.
        switch (attributeName) {
            // The value is "1" when ping returns without throwing, and "0" with an error text when
            // it throws; the value depends only on whether ping throws.
            case "ObjectStatus":
                try {
                    monitoringContext.ping();
                    attrValue.setAttrValue("1");
                    LOG.trace("Digital Event Services JMX server ObjectStatus is 1");
                } catch (Exception e) {
                    attrValue.setAttrValue("0");
                    attrValue.setAttrException("Failed to ping the jmx server");
                    LOG.trace("Digital Event Services JMX server ObjectStatus is 0");
                }
                break;
            case "pingTime":
                // Elapsed wall-clock milliseconds around one ping, e.g. start 1000 and end 1012
                // give "12". On failure only the error text is set and no value is assigned here.
                long start = System.currentTimeMillis();
                try {
                    monitoringContext.ping();

                    long pingTime = System.currentTimeMillis() - start;
                    attrValue.setAttrValue("" + (pingTime));
                    LOG.trace("Digital Event Services JMX server pingTime is " + pingTime);
                } catch (Exception e) {
                    attrValue.setAttrException("Failed to ping the jmx server");
                    LOG.trace("Failed to ping Digital Event Services JMX server.");
                }

                break;
            // Unknown names return a value carrying only the attribute ID, with no value or error
            // set here.
            default:
        }
        return attrValue;
    }

}

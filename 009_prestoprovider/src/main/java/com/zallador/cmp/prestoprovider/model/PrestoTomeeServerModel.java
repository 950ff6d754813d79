/*
 * Builds the monitoring model entry for a Tomee server reached over JMX and answers attribute
 * queries for it. Every method goes through the JMX context that the Presto monitoring context
 * returns, and that context is the only state the class keeps. createModelInstance pings JMX
 * first, and only when the ping succeeds does it fill in the type, ID, name and host/port
 * properties. Attribute queries keep only the model instance IDs equal to getModelInstanceID. For
 * those, ObjectStatus and pingTime are read live by pinging again, and any other attribute name
 * comes back with just its ID set.
 */
package com.zallador.cmp.prestoprovider.model;

import com.zallador.cmp.jmxprovider.JmxMonitoringProvider;
import com.zallador.cmp.jmxprovider.context.JmxInputContext;
import com.zallador.cmp.jmxprovider.context.JmxMonitoringContext;
import com.zallador.cmp.prestoprovider.PrestoErrorKeys;
import com.zallador.cmp.prestoprovider.ResourceMessageFormatter;
import com.zallador.cmp.prestoprovider.context.PrestoMonitoringContext;
import com.zallador.cmp.provider.attribute.AttributeResultByObject;
import com.zallador.cmp.provider.attribute.AttributeValue;
import com.zallador.cmp.provider.attribute.AttributeValueException;
import com.zallador.cmp.provider.context.MonitoringContextException;
import com.zallador.cmp.provider.model.ModelException;
import com.zallador.cmp.provider.model.ModelInstance;
import com.zallador.cmp.provider.ping.PingException;

import java.util.Properties;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class PrestoTomeeServerModel {

    private static final Logger LOG = LogManager.getLogger(PrestoTomeeServerModel.class);

    /**
     * Meta Model type for the Tomee server model
     */
    public static final String MODELTYPE_TOMEESERVER = "com.zallador.jmx.Catalina";

    /**
     * Set once by the constructor and never null after that, since the constructor rejects null.
     */
    private PrestoMonitoringContext prestoMonitoringContext = null;

    /**
     * Constructor, error if context is null
     * 
     * @param context
     */
    public PrestoTomeeServerModel(PrestoMonitoringContext context) {
        // Rejecting null here lets every getter dereference the context without its own check; the
        // message text comes from the JMX provider's formatter.
        if (context == null) {
            throw new IllegalArgumentException(JmxMonitoringProvider.messageFormatter.getFormattedMessage("CMPJMXE0007"));
        }
        this.prestoMonitoringContext = context;
    }

    /**
     * Looked up on each call rather than stored in a field, so it is whatever JMX context the
     * Presto context returns at that moment.
     */
    protected JmxMonitoringContext getJMXMonitoringContext() {
        return getPrestoMonitoringContext().getJmxMonitoringContext();
    }

    protected PrestoMonitoringContext getPrestoMonitoringContext() {
        return this.prestoMonitoringContext;
    }

    /**
     * Builds a new instance, including a new ping, on every call; nothing is cached between calls.
     */
    public ModelInstance getModelInstance() throws ModelException, MonitoringContextException {
        return createModelInstance();
    }

    private ModelInstance createModelInstance() throws MonitoringContextException {

        boolean pingRes = false;
        // A ping that throws and a ping that returns false both end in MonitoringContextException,
        // but only the thrown case keeps the PingException as the cause.
        try {
            pingRes = getJMXMonitoringContext().ping();
        } catch (PingException e) {
            throw new MonitoringContextException("Failed to ping JMX at " + getJMXMonitoringContext().getInstanceID(), e);
        }
        if (!pingRes) {
            throw new MonitoringContextException("Failed to ping JMX at " + getJMXMonitoringContext().getInstanceID());
        }

        // The ID, name and properties below all come from the same JMX instance ID and input
        // context, so they match what getAttributeValues later compares against.
        ModelInstance tomeeModelInstance = new ModelInstance();
        tomeeModelInstance.setMetaModelType(MODELTYPE_TOMEESERVER);
        tomeeModelInstance.setModelInstanceID(getModelInstanceID());
        tomeeModelInstance.setModelName(getModelInstanceName());
        tomeeModelInstance.setModelInstanceProperties(getModelInstanceProperties());
        return tomeeModelInstance;
    }

    /**
     * Compose modelinstanceID based on model type, JMX instance ID and "Catalina"
     * 
     * @return modelInstanceID
     */
    public String getModelInstanceID() {

        // For a JMX instance ID "abc" this yields "com.zallador.jmx.Catalina;abc;Catalina".
        // getAttributeValues matches requested IDs against this exact string, so changing the
        // format breaks those lookups.
        StringBuilder instanceID = new StringBuilder();
        instanceID.append(MODELTYPE_TOMEESERVER);
        instanceID.append(";");
        instanceID.append(getJMXMonitoringContext().getInstanceID());
        instanceID.append(";");
        instanceID.append("Catalina");
        return instanceID.toString();

    }

    /**
     * The name is the bare JMX instance ID, e.g. "abc", while the model instance ID wraps it as
     * "com.zallador.jmx.Catalina;abc;Catalina".
     */
    public String getModelInstanceName() throws MonitoringContextException {
        return getJMXMonitoringContext().getInstanceID();
    }

    /**
     * This method returns the JMX host and port of the inputContext as properties.
     * 
     * @return the model instance properties
     * @throws MonitoringContextException
     */
    public Properties getModelInstanceProperties() throws MonitoringContextException {

        Properties prestoServerProperties = new Properties();
        JmxInputContext inputContext = getJMXMonitoringContext().getInputContext();
        prestoServerProperties.put("JMXHost", inputContext.getHostName());
        // Properties.getProperty returns null for values that are not Strings, so the port is
        // stored as text, e.g. port 9010 becomes "9010".
        prestoServerProperties.put("JMXPort", String.valueOf(inputContext.getPort()));
        return prestoServerProperties;
    }

    /**
     * Query the server(tomee) attribute values from JMX , by passing thru this model
     * 
     * @param modelInstanceListToQuery
     * @param attributesListToQuery
     * @return the attribute values per matching model instance
     * @throws AttributeValueException
     * @throws MonitoringContextException
     */
    public AttributeResultByObject getAttributeValues(String[] modelInstanceListToQuery, String[] attributesListToQuery)
            throws AttributeValueException, MonitoringContextException {
        // Null arrays are rejected up front, while null entries inside modelInstanceListToQuery
        // are skipped by the loop below.
        if (modelInstanceListToQuery == null) {
            throw new AttributeValueException(ResourceMessageFormatter.get(PrestoErrorKeys.CMPJBPE0037));
        }
        if (attributesListToQuery == null) {
            throw new AttributeValueException(ResourceMessageFormatter.get(PrestoErrorKeys.CMPJBPE0038));
        }
        AttributeResultByObject attrResultByObject = new AttributeResultByObject();
        // IDs that differ from this model's ID are ignored, so a query for other instances gives
        // an empty result; a matching ID listed twice triggers two separate reads and two adds.
        for (String modelInstanceID : modelInstanceListToQuery) {
            if ((modelInstanceID != null) && (modelInstanceID.equals(getModelInstanceID()))) {
                AttributeValue[] avals = getAttributeValues(attributesListToQuery);
                attrResultByObject.addAttributeValueToResult(modelInstanceID, avals);
            }
        }
        return attrResultByObject;
    }

    /**
     * Internal method to read each requested attribute value
     * 
     * @param attributesList
     * @return the attribute values, in the order of attributesList
     * @throws MonitoringContextException
     * @throws AttributeValueException
     */
    protected AttributeValue[] getAttributeValues(String[] attributesList)
            throws MonitoringContextException, AttributeValueException {
        // The result has the same length and order as the request. A failure for one attribute,
        // including a null name that makes the switch throw, fills that slot with its ID and the
        // exception text, and the other attributes are still read.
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
        // Only these two names are handled; any other name comes back with only its ID, with no
        // value and no exception.
        switch (attributeName) {
        case "ObjectStatus":
            try {
                JmxMonitoringContext jmc = getJMXMonitoringContext();
                // ObjectStatus is "1" when ping returns true. It is "0" when there is no JMX
                // context, when ping returns false or when ping throws.
                if (jmc == null) {
                    attrValue.setAttrValue("0");
                } else {
                    attrValue.setAttrValue(jmc.ping() ? "1" : "0");
                }
            } catch (Exception e) {
                attrValue.setAttrValue("0");
                attrValue.setAttrException("Failed to ping (getDefaultDomain)");
            }
            break;

        case "pingTime":
            // The clock starts before the context lookup, so the measured time covers both the
            // lookup and the ping call.
            long start = System.currentTimeMillis();
            try {
                JmxMonitoringContext jmc = getJMXMonitoringContext();
                if (jmc != null) {
                    // The ping result is ignored, so a ping that returns false still gives an
                    // elapsed time, e.g. a start of 1000 and an end of 1042 gives "42". When the
                    // context is null, neither a value nor an exception is set.
                    jmc.ping();
                    long pingTime = System.currentTimeMillis() - start;
                    attrValue.setAttrValue(pingTime + "");
                }
            } catch (Exception e) {
                // A ping that throws leaves the value unset and records only this message.
                attrValue.setAttrException("Failed to ping (getDefaultDomain)");
            }
            break;

        }
        return attrValue;
    }

}

/*
 * Builds a monitoring model instance for a Tomee server reached over JMX, and answers attribute
 * queries for that one instance. All JMX access goes through the JMX context held by the
 * MZNGMonitoringContext passed to the constructor. getModelInstance pings first and builds nothing
 * unless the ping succeeds; it then fills in the type, ID, name and host/port properties.
 * getAttributeValues keeps only requested IDs equal to getModelInstanceID and resolves each
 * attribute through getAttributeValue, which knows ObjectStatus and pingTime; any other name comes
 * back with only its ID set.
 */
package com.zallador.cmp.mzngprovider.model;

import com.zallador.cmp.jmxprovider.JmxMonitoringProvider;
import com.zallador.cmp.jmxprovider.context.JmxInputContext;
import com.zallador.cmp.jmxprovider.context.JmxMonitoringContext;
import com.zallador.cmp.mzngprovider.MZNGErrorKeys;
import com.zallador.cmp.mzngprovider.ResourceMessageFormatter;
import com.zallador.cmp.mzngprovider.context.MZNGMonitoringContext;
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

/**
 * This class is model class to provide ModelInstance and AttributeValues for
 * Apache Tomee servers.
 *
 */
public class MZTomeeServerModel {

    private static final Logger LOG = LogManager.getLogger(MZTomeeServerModel.class);

    /**
     * Meta-model type set on every built instance, and also the first field of the instance ID.
     */
    public static final String MODELTYPE_TOMEESERVER = "com.zallador.mzng.jmx.Catalina"; //$NON-NLS-1$

    /**
     * The only state; it is assigned once in the constructor and is read through the getters
     * below.
     */
    private MZNGMonitoringContext mzngMonitoringContext;

    public MZTomeeServerModel(MZNGMonitoringContext context) {
        // A null context is rejected here so that later getters can dereference it without checks.
        if (context == null) {
            throw new IllegalArgumentException(JmxMonitoringProvider.messageFormatter.getFormattedMessage("CMPJMXE0007")); //$NON-NLS-1$
        }
        this.mzngMonitoringContext = context;
    }

    /**
     * Looks up the JMX context again on each call instead of caching it. The ObjectStatus and
     * pingTime branches allow a null result here, but the other callers dereference it directly.
     */
    protected JmxMonitoringContext getJMXMonitoringContext() {
        return this.getMZNGMonitoringContext().getJmxMonitoringContext();
    }

    protected MZNGMonitoringContext getMZNGMonitoringContext() {
        return this.mzngMonitoringContext;
    }

    /**
     * get ModelInstance
     *
     * @return ModelInstance for passed model instance
     * @throws ModelException ModelException
     * @throws MonitoringContextException MonitoringContextException
     */
    public ModelInstance getModelInstance() throws ModelException, MonitoringContextException {
        return this.createModelInstance();
    }

    private ModelInstance createModelInstance() throws MonitoringContextException {
        boolean pingRes = false;
        try {
            // A ping that throws and a ping that returns false both end in a
            // MonitoringContextException naming the JMX instance ID. Only the thrown case keeps
            // the cause.
            pingRes = getJMXMonitoringContext().ping();
        } catch (PingException e) {
            throw new MonitoringContextException("Failed to ping JMX at " + getJMXMonitoringContext().getInstanceID(), e); //$NON-NLS-1$
        }
        if (!pingRes) {
            throw new MonitoringContextException("Failed to ping JMX at " + getJMXMonitoringContext().getInstanceID()); //$NON-NLS-1$
        }
        // This point is reached only after a successful ping, so a returned instance always
        // reflects a server that answered.
        ModelInstance tomeeModelInstance = new ModelInstance(); 
        tomeeModelInstance.setMetaModelType(MZTomeeServerModel.MODELTYPE_TOMEESERVER);
        tomeeModelInstance.setModelInstanceID(this.getModelInstanceID());
        tomeeModelInstance.setModelName(this.getModelInstanceName());
        tomeeModelInstance.setModelInstanceProperties(this.getModelInstanceProperties());
        return tomeeModelInstance;
    }

    /**
     * The ID is the model type, the JMX instance ID and "Catalina", joined by ";". For example,
     * instance ID "h:9010" gives "com.zallador.mzng.jmx.Catalina;h:9010;Catalina".
     * getAttributeValues only answers for IDs equal to this exact string.
     */
    public String getModelInstanceID() {
        StringBuilder instanceID = new StringBuilder();
        instanceID.append(MZTomeeServerModel.MODELTYPE_TOMEESERVER);
        instanceID.append(ModelDefines.FIELD_ID_SEPARATOR);
        instanceID.append(getJMXMonitoringContext().getInstanceID());
        instanceID.append(ModelDefines.FIELD_ID_SEPARATOR);
        instanceID.append("Catalina"); //$NON-NLS-1$
        return instanceID.toString();
    }

    /**
     * The display name is the bare JMX instance ID, which is also the middle field of the model
     * instance ID.
     */
    public String getModelInstanceName() throws MonitoringContextException {
        return getJMXMonitoringContext().getInstanceID();
    }

    public Properties getModelInstanceProperties() throws MonitoringContextException {
        // Properties is a Hashtable, so a null host name would make put throw a
        // NullPointerException. The port is stored as text, so 9010 becomes "9010".
        Properties mzngServerProperties = new Properties();
        JmxInputContext inputContext = getJMXMonitoringContext().getInputContext();
        mzngServerProperties.put("JMXHost", inputContext.getHostName()); //$NON-NLS-1$
        mzngServerProperties.put("JMXPort", String.valueOf(inputContext.getPort())); //$NON-NLS-1$
        return mzngServerProperties;
    }

    /**
     * Null arrays are rejected with keyed errors. Null entries and IDs for other instances are
     * skipped, so an empty or non-matching list gives an empty result. A matching ID listed twice
     * is queried twice and added twice under the same key.
     */
    public AttributeResultByObject getAttributeValues(String[] modelInstanceListToQuery, String[] attributesListToQuery) throws AttributeValueException, MonitoringContextException {
        if (modelInstanceListToQuery == null) {
            throw new AttributeValueException(ResourceMessageFormatter.get(MZNGErrorKeys.CMPMNGE0037));
        }
        if (attributesListToQuery == null) {
            throw new AttributeValueException(ResourceMessageFormatter.get(MZNGErrorKeys.CMPMNGE0038));
        }
        AttributeResultByObject attrResultByObject = new AttributeResultByObject();
        for (String modelInstanceID : modelInstanceListToQuery) {
            if (modelInstanceID == null) {
                continue;
            }
            // The ID is rebuilt on every iteration from the current JMX instance ID.
            if (modelInstanceID.equals(this.getModelInstanceID()) == false) {
                continue;
            }
            AttributeValue[] avals = getAttributeValues(attributesListToQuery);
            attrResultByObject.addAttributeValueToResult(modelInstanceID, avals); 
        }
        return attrResultByObject;
    }
    
    /**
     * Returns one value per requested name, in the same order. An exception for one name is turned
     * into a value carrying that name and the exception text, so the remaining names are still
     * resolved.
     */
    protected AttributeValue[] getAttributeValues(String[] attributesList) throws MonitoringContextException, AttributeValueException {
        AttributeValue[] attrValues = new AttributeValue[attributesList.length];
        for (int count = 0; count < attributesList.length; count++) {
            // This placeholder is only used when the lookup throws. For example, a null name makes
            // the switch throw, so that slot holds a null ID plus the exception text.
            AttributeValue attrValue = new AttributeValue();
            attrValue.setAttrID(attributesList[count]);
            try {
                attrValues[count] = getAttributeValue(attributesList[count]);
            } catch(Exception ex) {
                attrValue.setAttrException(ex.toString());
                attrValues[count] = attrValue;
            }
        }      
        return attrValues;
    }
    
    /**
     * Unknown attribute names fall through to a value that has only its ID set, with no value and
     * no exception.
     */
    protected AttributeValue getAttributeValue(String attributeName) throws MonitoringContextException {
        AttributeValue attrValue = new AttributeValue();
        attrValue.setAttrID(attributeName);

        switch (attributeName) {
            // The status is "1" when ping() returns true and "0" when it returns false. A
            // missing context or any exception gives "0".
            case "ObjectStatus": //$NON-NLS-1$
                try {
                    JmxMonitoringContext jmc = getJMXMonitoringContext();
                    if (jmc == null) {
                        attrValue.setAttrValue("0"); //$NON-NLS-1$
                    } else {
                        attrValue.setAttrValue(jmc.ping() ? "1" : "0"); //$NON-NLS-1$ //$NON-NLS-2$
                    }
                } catch (Exception e) {
                    // Unlike pingTime, a failure here still reports the value "0" alongside the
                    // exception text.
                    attrValue.setAttrValue("0"); //$NON-NLS-1$
                    attrValue.setAttrException("Failed to ping (getDefaultDomain)"); //$NON-NLS-1$
                }
                break;

            case "pingTime": //$NON-NLS-1$
                // The start time is taken before the context lookup, so the measured time covers
                // both the lookup and the ping. For example, a start of 1000 and an end of 1042
                // gives "42". The ping's boolean result is ignored, so a false ping still records
                // a time. A null context leaves both the value and the exception unset.
                final long start = System.currentTimeMillis();
                try {
                    JmxMonitoringContext jmc = getJMXMonitoringContext();
                    if (jmc != null) {
                        jmc.ping();
                        final long pingTime = (System.currentTimeMillis() - start);
                        attrValue.setAttrValue("" + pingTime); //$NON-NLS-1$
                    }
                } catch (Exception e) {
                    attrValue.setAttrException("Failed to ping (getDefaultDomain)"); //$NON-NLS-1$
                }
                break;
                
                default:
            }
        return attrValue;
    }
}

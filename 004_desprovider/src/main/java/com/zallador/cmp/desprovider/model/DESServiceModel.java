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

import java.time.Duration;
import java.time.Instant;
import java.util.Properties;

import javax.management.MBeanServerConnection;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * <p>
 * <b> DESServiceModel is an abstract class that holds the common logic of the DES service models.</b>
 * </p>
 *
 * The main responsibility is :
 * <ul>
 * <li>Provide ModelInstance and ModelInstanceID based on input service path.</li>
 * <li>Retrieve supported attributes and their values based on the service type.</li>
 * </ul>
 *
 *
 * @see ModelInstance
 *  
 */
public abstract class DESServiceModel {
    /**
     * Class Logger.
     */
    private static final Logger LOG = LogManager.getLogger(DESServiceModel.class);

    /**
     * Handle to the monitoring context associated with this model.
     */
    protected DESMonitoringContext monitoringContext;

    /**
     * The service path that identifies the monitored object.
     */
    protected String servicePath;
    
    /**
     * True when the service path denotes an In-Process service.
     */
    protected boolean isIPService;

    /**
     * The constructor.
     *
     * @param context
     *            DESMonitoringContext.The monitoring context.
     * 
     * @param servicePath
     *            the path for monitored object.
     *            
     * @see DESMonitoringContext
     * 
     */
    public DESServiceModel(DESMonitoringContext context, String servicePath) {
        monitoringContext = context;
        this.servicePath = servicePath;
        // The flag is fixed at construction by a case-sensitive substring match anywhere in the
        // path. The contains call needs a non-null servicePath, so a null path throws
        // NullPointerException here.
        this.isIPService = servicePath.contains("In-Process");
    }

    /**
     * Retrieve the Model instance to which this implementation refers to.
     *
     * @return ModelInstance. See {@link ModelInstance}. Valid instance.
     * 
     * @throws ModelException
     *             in case model instance could not be found.
     * 
     * @throws MonitoringContextException
     *             in case monitoring context was closed or implementation was unable to determine monitoring context
     *             status or instance was unable to get hold of relevant monitoring context's resources.
     * 
     */
    protected abstract ModelInstance getModelInstance() throws ModelException, MonitoringContextException;

    /**
     * Retrieve the ID of the Model instance to which this implementation refers to.
     *
     * @return ID of the corresponding model instance.
     * 
     */
    protected abstract String getModelInstanceID();

    /**
     * Retrieve the name of the Model instance to which this implementation refers to. In our case, the name of the
     * modelInstance is the servicePath used to construct the Service Model.
     *
     * @return name of the corresponding model instance.
     * 
     * @throws MonitoringContextException
     *             in case monitoring context was closed or implementation was unable to determine monitoring context
     *             status or instance was unable to get hold of relevant monitoring context's resources.
     * 
     */
    public String getModelInstanceName() throws MonitoringContextException {
        // The modelInstanceName is the servicePath
        return servicePath;
    }

    /**
     * Returns properties for a Model Instance: the JMX host and port of the connection associated with the current
     * MonitoringContext of DESServiceModel class, and the service path.
     *
     * @return Properties for model defining necessary host and port for current(instance) connection.
     * 
     * @throws MonitoringContextException in case monitoring context was closed or implementation was unable to
     *            determine monitoring context status or instance was unable to get hold of relevant monitoring context's
     *            resources.
     * 
     */
    public Properties getModelInstanceProperties() throws MonitoringContextException {
        Properties properties = new Properties();
        // The port is stored as text because Properties.getProperty returns null for non-String
        // values.
        DESInputContext inputContext = monitoringContext.getInputToContext();
        properties.put("JMXHost", inputContext.getHostName());
        properties.put("JMXPort", String.valueOf(inputContext.getPort()));
        properties.put("ServicePath", servicePath);
        return properties;
    }

    /**
     * Retrieve from the monitored entity represented by this DESServiceModel instance, the values of specified
     * model-specific high-level attributes for the specified ModelInstances.
     *
     * @param modelInstanceListToQuery
     *            Array of IDs of DES Service objects. Should be never null.
     * 
     * @param attributesListToQuery
     *            Array of model-specific high-level attribute IDs. Should be never null.
     * 
     * @return <code>AttributeResultByObject</code> containing array of attribute ids specified and their values.
     * 
     * @throws AttributeValueException
     *             in case any of the input array params equals null.
     * 
     * @throws MonitoringContextException
     *             in case monitoring context was closed or implementation was unable to determine monitoring context
     *             status or instance was unable to get hold of relevant monitoring context's resources.
     * 
     */
    public AttributeResultByObject getAttributeValues(String[] modelInstanceListToQuery, String[] attributesListToQuery)
            throws AttributeValueException, MonitoringContextException {
        if (modelInstanceListToQuery == null) {
            throw new AttributeValueException(ResourceMessageFormatter.get(DESErrorKeys.CMPDESE0037));
        }
        if (attributesListToQuery == null) {
            throw new AttributeValueException(ResourceMessageFormatter.get(DESErrorKeys.CMPDESE0038));
        }

        AttributeResultByObject attrResultByObject = new AttributeResultByObject();

        // Retrieve attributes AttributeValue[] and Populate the result
        for (String modelInstanceID : modelInstanceListToQuery) {
            // Retrieve attributes value if the object query is matched with the current DES Service object
            if(modelInstanceID != null && modelInstanceID.equals(getModelInstanceID())) {
                // Only entries equal to this model's own ID are read. Null and other IDs are
                // skipped, and a duplicated matching ID is read and added once per occurrence.
                AttributeValue[] avals = getAttributeValues(modelInstanceID, attributesListToQuery);
                attrResultByObject.addAttributeValueToResult(modelInstanceID, avals);
            }
        }

        return attrResultByObject;
    }

    /**
     * Populates an AttributeValue instance for each attribute found in attributesList.
     *
     * @param modelInstanceId
     *            object whose attributes we want to find values for.
     * 
     * @param attributesList
     *            attributes we want to read values for.
     * 
     * @return all assigned values (or exceptions if we're unable to read a particular attribute value) for our list of
     *             required attribute ids.
     * 
     * @throws MonitoringContextException
     *             in case monitoring context was closed or implementation was unable to determine monitoring context
     *             status or instance was unable to get hold of relevant monitoring context's resources.
     * 
     * @throws AttributeValueException
     *             in case the model instance, or at least one of its attributes, could not be found.
     * 
     */
    protected AttributeValue[] getAttributeValues(String modelInstanceId, String[] attributesList)
            throws MonitoringContextException, AttributeValueException {
        // Allocate Array for Attributes value
        AttributeValue[] attrValues = new AttributeValue[attributesList.length];

        // For each attribute ID, retrieve the attribute value based on specific monitoring applied
        for (int count = 0; count < attributesList.length; count++) {
            // This value is prepared before the read so that a failed slot still carries its
            // attribute ID. One failing attribute does not stop the others, and the result keeps
            // the length and order of attributesList.
            AttributeValue attrValue = new AttributeValue();
            attrValue.setAttrID(attributesList[count]);
            try {
                // Retrieve general attribute value
                attrValues[count] = getAttributeValue(modelInstanceId, attributesList[count]);
            } catch (Exception ex) {
                attrValue.setAttrException(ex.toString());
                attrValues[count] = attrValue;
            }
        }
        return attrValues;
    }

    /**
     * Returns property value for a particular attribute id and instance id.
     *
     * @param modelInstanceId
     *            for which a similar type of attribute value is required.
     * 
     * @param attributeName
     *            attribute name for which we are looking at the value.
     * 
     * @return <code>AttributeValue</code> an instance of AttributeValue that represents the current value of the
     *             property with provided attributeName.
     * 
     * @throws MonitoringContextException
     *             in case the MBean server connection could not be obtained from the monitoring context.
     * 
     * @see AttributeValue
     * 
     */
    protected AttributeValue getAttributeValue(String modelInstanceId, String attributeName)
            throws MonitoringContextException {

        MBeanServerConnection mBeanServer;
        try {
            // Only a failure to obtain the connection escapes as MonitoringContextException.
            // Per-attribute read failures below stay inside the returned AttributeValue.
            mBeanServer = monitoringContext.getOrCreateMBeanServer();
        } catch (Exception e) {
            throw new MonitoringContextException(e.getMessage());
        }

        AttributeValue attrValue = new AttributeValue();
        attrValue.setAttrID(attributeName);
        if (mBeanServer == null) {
            attrValue.setAttrValue(null);
            attrValue.setAttrException("No mBean server connection.");
            return attrValue;
        }
        switch (attributeName) {
        // Object status is always reported with the fixed value "1"
        case "ObjectStatus":
            // No JMX read is made for this attribute.
            attrValue.setAttrValue("1");
            break;
        // Handling connected attributes
        case "connected":
            // The in-process service is always connected; only other services are asked.
            if (isIPService) {
                attrValue.setAttrValue("1");
            } else try {
                // The bean value must be a Boolean: true gives "1" and false gives "0". A null
                // value fails on unboxing and any other type fails on the cast. Both end in the
                // catch, which also reports "0" with the message, so only the exception text
                // separates an unreadable flag from a false one.
                Boolean attr = (Boolean) mBeanServer.getAttribute(ModelDefines.getObjectName(modelInstanceId), attributeName);
                if (attr) {
                    attrValue.setAttrValue("1");
                } else {
                    attrValue.setAttrValue("0");
                }
            } catch (Exception e) {
                attrValue.setAttrValue("0");
                attrValue.setAttrException(e.getMessage());
            }
            break;

        // Handling providerUrl
        case "providerUrl":
            // The in-process service has no provider URL; only other services are asked.
            if (isIPService) {
                attrValue.setAttrValue("");
            } else try {
                // The value must be a String, and it is passed through as is, including null. Any
                // other type fails on the cast and is reported as null with the message.
                String attr = (String) mBeanServer.getAttribute(ModelDefines.getObjectName(modelInstanceId), attributeName);
                attrValue.setAttrValue(attr);
            } catch (Exception e) {
                attrValue.setAttrValue(null);
                attrValue.setAttrException(e.getMessage());
            }
            break;

        // Handling usage attributes
        case "usage":
            try {
                // Unlisted usage text maps to "4", while "0" is reserved for a failed read,
                // including a null attribute whose toString throws.
                Object attr = mBeanServer.getAttribute(ModelDefines.getObjectName(modelInstanceId), attributeName);
                if ("SourceOnly".equals(attr.toString())) {
                    attrValue.setAttrValue("1");
                } else if ("DestinationOnly".equals(attr.toString())) {
                    attrValue.setAttrValue("2");
                } else if ("SourceAndDestination".equals(attr.toString())) {
                    attrValue.setAttrValue("3");
                } else {
                    attrValue.setAttrValue("4");
                }
            } catch (Exception e) {
                attrValue.setAttrValue("0");
                attrValue.setAttrException(e.getMessage());
            }
            break;

        // Handling counters attributes
        case "sentEvents":
        case "acknowledgedSentEvents":
        case "receivedEvents":
        case "activeSharedDurableSubscribersCount":
        case "inactiveSharedDurableSubscribersCount":
        case "nonDurableSubscribersCount":
        case "regularDeliveryInterruptionsCount":
            try {
                // A null or empty reading counts as "0", and any other value is passed through as
                // its text. A failed read gives a null value plus the message, so an unreadable
                // counter differs from a zero count.
                Object attr = mBeanServer.getAttribute(ModelDefines.getObjectName(modelInstanceId), attributeName);
                if (attr == null || attr.toString().isEmpty()) {
                    attrValue.setAttrValue("0");
                } else {
                    attrValue.setAttrValue(attr.toString());
                }
            } catch (Exception e) {
                attrValue.setAttrValue(null);
                attrValue.setAttrException(e.getMessage());
            }
            break;

        // Handling status attributes (Green=1, other=2)
        case "lastSendingStatus":
            try {
                // Anything other than "Green" maps to "2", and "0" only marks a failed read.
                Object attribute = mBeanServer.getAttribute(ModelDefines.getObjectName(modelInstanceId), attributeName);
                if ("Green".equals(attribute.toString())) {
                    attrValue.setAttrValue("1");
                } else {
                    attrValue.setAttrValue("2");
                }
            } catch (Exception e) {
                attrValue.setAttrValue("0");
                attrValue.setAttrException(e.getMessage());
            }
            break;

        // Handling time to long attributes
        case "connectTime":
        case "disconnectTime":
        case "lastSendingTime":
        case "lastCompletedAcknowledgementTime":
            try {
                // The bean value must be a java.time.Instant. It is reported as epoch
                // milliseconds, e.g. 1970-01-01T00:00:01Z gives "1000". A null or empty value
                // gives null with no exception text. Another type, or an Instant too far away to
                // fit a long in milliseconds, throws, and the catch records null with the message.
                Object attr = mBeanServer.getAttribute(ModelDefines.getObjectName(modelInstanceId), attributeName);
                if (attr == null || attr.toString().isEmpty()) {
                    attrValue.setAttrValue(null);
                } else {
                    long time = ((Instant) attr).toEpochMilli();
                    attrValue.setAttrValue(String.valueOf(time));
                }

            } catch (Exception e) {
                attrValue.setAttrValue(null);
                attrValue.setAttrException(e.getMessage());
            }
            break;

        // Handling age time
        case "lastCompletedAcknowledgementAge":
            try {
                // Ages are not read from the bean. They are derived from the matching time
                // attribute as now minus that Instant, in milliseconds. For example, an Instant 90
                // seconds in the past gives "90000", and an Instant ahead of the local clock gives
                // a negative number. Each age takes its own Instant.now(), so the ages within one
                // request may refer to slightly different moments.
                Object attr = mBeanServer.getAttribute(ModelDefines.getObjectName(modelInstanceId),
                        "lastCompletedAcknowledgementTime");
                if (attr == null || attr.toString().isEmpty()) {
                    attrValue.setAttrValue(null);
                } else {
                    long time = Duration.between((Instant) attr, Instant.now()).toMillis();
                    attrValue.setAttrValue(String.valueOf(time));
                }
            } catch (Exception e) {
                attrValue.setAttrValue(null);
                attrValue.setAttrException(e.getMessage());
            }
            break;
        case "connectAge":
            try {
                // Same rule as the other ages, based on connectTime.
                Object attr = mBeanServer.getAttribute(ModelDefines.getObjectName(modelInstanceId),
                        "connectTime");
                if (attr == null || attr.toString().isEmpty()) {
                    attrValue.setAttrValue(null);
                } else {
                    long time = Duration.between((Instant) attr, Instant.now()).toMillis();
                    attrValue.setAttrValue(String.valueOf(time));
                }
            } catch (Exception e) {
                attrValue.setAttrValue(null);
                attrValue.setAttrException(e.getMessage());
            }
            break;

        case "disconnectAge":
            try {
                // Same rule as the other ages, based on disconnectTime.
                Object attr = mBeanServer.getAttribute(ModelDefines.getObjectName(modelInstanceId),
                        "disconnectTime");
                if (attr == null || attr.toString().isEmpty()) {
                    attrValue.setAttrValue(null);
                } else {
                    long time = Duration.between((Instant) attr, Instant.now()).toMillis();
                    attrValue.setAttrValue(String.valueOf(time));
                }
            } catch (Exception e) {
                attrValue.setAttrValue(null);
                attrValue.setAttrException(e.getMessage());
            }
            break;

        case "lastSentAge":
            try {
                // Same rule as the other ages, based on lastSendingTime.
                Object attr = mBeanServer.getAttribute(ModelDefines.getObjectName(modelInstanceId),
                        "lastSendingTime");
                if (attr == null || attr.toString().isEmpty()) {
                    attrValue.setAttrValue(null);
                } else {
                    long time = Duration.between((Instant) attr, Instant.now()).toMillis();
                    attrValue.setAttrValue(String.valueOf(time));
                }
            } catch (Exception e) {
                attrValue.setAttrValue(null);
                attrValue.setAttrException(e.getMessage());
            }
            break;

        // Default attribute handle Object String value
        default:
            try {
                // The value is the attribute's toString. A failed read, including a null
                // attribute, gives "" with the message rather than null.
                Object attr = mBeanServer.getAttribute(ModelDefines.getObjectName(modelInstanceId), attributeName);
                attrValue.setAttrValue(attr.toString());
            } catch (Exception e) {
                attrValue.setAttrValue("");
                attrValue.setAttrException(e.getMessage());
            }
        }
        return attrValue;
    }
}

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

import javax.management.MBeanServerConnection;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * <p>
 * <b> DESQueueModel is an Abstract class that holds the common logic of the Queue models.</b>
 * </p>
 *
 * The main responsibility is :
 * <ul>
 * <li>Provide ModelInstance and ModelInstanceID based on input queue path.</li>
 * <li>Retrieve supported attributes and their values based on the Queue type.</li>
 * </ul>
 *
 *
 * @see ModelInstance
 *  
 */
public abstract class DESQueueModel {
    /**
     * Class Logger.
     */
    private static final Logger LOG = LogManager.getLogger(DESQueueModel.class);

    /**
     * Handle to the monitoring context associated with this model.
     */
    protected DESMonitoringContext monitoringContext;

    /**
     * The queue path that identifies the monitored object.
     */
    protected String queuePath;

    /**
     * The constructor.
     *
     * @param context
     *            a handle to the monitoring context
     * 
     * @param queuePath
     *            the path for monitored object.
     *            
     * @see DESMonitoringContext
     */
    public DESQueueModel(DESMonitoringContext context, String queuePath) {
        monitoringContext = context;
        this.queuePath = queuePath;
    }

    /**
     * Retrieve the Model instance to which this implementation refers to.
     *
     * @return See {@link ModelInstance}. Valid instance.
     * 
     * @throws ModelException
     *             in case model instance could not be found.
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
     * modelInstance is the queuePath used to construct the Queue Model.
     *
     * @return name of the corresponding model instance.
     *
     * @throws MonitoringContextException in case monitoring context was closed or implementation was unable to determine
     *             monitoring context status or instance was unable to get hold of relevant monitoring context's resources.
     * 
     */
    protected String getModelInstanceName() throws MonitoringContextException {
        // The queue path is returned exactly as given to the constructor.
        return queuePath;
    }

    /**
     * Returns properties for a Model Instance: the JMX host and port of the connection associated with the current
     * MonitoringContext, and the queue path.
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
        DESInputContext inputContext = monitoringContext.getInputToContext();
        // Properties values are stored as strings because Properties.getProperty returns null for
        // non-String values. That is why the port is converted.
        properties.put("JMXHost", inputContext.getHostName());
        properties.put("JMXPort", String.valueOf(inputContext.getPort()));
        properties.put("QueuePath", queuePath);
        return properties;
    }

    /**
     * Retrieve from the monitored entity represented by this DESQueueModel instance, the values of specified
     * model-specific high-level attributes for the specified ModelInstances.
     *
     * @param modelInstanceListToQuery
     *            Array of IDs of DES Queue objects. Should be never null.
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
            // Only the arrays themselves are rejected here, each with its own error key. Null
            // entries inside them are tolerated.
            throw new AttributeValueException(ResourceMessageFormatter.get(DESErrorKeys.CMPDESE0037));
        }
        if (attributesListToQuery == null) {
            throw new AttributeValueException(ResourceMessageFormatter.get(DESErrorKeys.CMPDESE0038));
        }

        AttributeResultByObject attrResultByObject = new AttributeResultByObject();

        // Retrieve attributes AttributeValue[] and Populate the result
        for (String modelInstanceID : modelInstanceListToQuery) {
            // Retrieve attributes value if the object query is matched with the current DES Queue object
            if(modelInstanceID != null && modelInstanceID.equals(getModelInstanceID())) {
                // Only entries equal to this model's own ID are read. Null entries and other IDs
                // are skipped silently, so a query naming no matching ID returns an empty result.
                // A duplicated matching ID is read again and added to the result once per
                // occurrence.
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
            // This value is built before the read so that a slot whose read throws still carries
            // its attribute ID. The exception text goes into that slot, and one failing attribute
            // does not stop the remaining ones. The returned array always has the same length and
            // order as attributesList, so an empty list gives an empty array.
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
            // A failure to obtain the connection is the only case here that escapes as
            // MonitoringContextException, keeping the original message. Every per-attribute read
            // failure below is reported inside the returned AttributeValue instead.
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

        // Handling status attribute (Green=1, Yellow=2, other=3, error=0)
        case "status":
            try {
                // A null attribute makes toString throw, and that lands in the catch. So "0" means
                // the status could not be read, not a status reported by the bean.
                Object attr = mBeanServer.getAttribute(ModelDefines.getObjectName(modelInstanceId), attributeName);
                if ("Green".equals(attr.toString())) {
                    attrValue.setAttrValue("1");
                } else if ("Yellow".equals(attr.toString())) {
                    attrValue.setAttrValue("2");
                } else {
                    attrValue.setAttrValue("3");
                }
            } catch (Exception e) {
                attrValue.setAttrValue("0");
                attrValue.setAttrException(e.getMessage());
            }
            break;

        // Handling counter attributes
        case "currentSize":
        case "queueBufferFullCount":
            try {
                Object attr = mBeanServer.getAttribute(ModelDefines.getObjectName(modelInstanceId), attributeName);
                // A null or empty reading counts as "0", and any other value is passed through as
                // its text, e.g. 42 gives "42". A failed read gives a null value plus the message,
                // so a caller can tell an unreadable counter from a zero count.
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

        // Default attribute handle Object String value
        default:
            try {
                Object attr = mBeanServer.getAttribute(ModelDefines.getObjectName(modelInstanceId), attributeName);
                // The value is the attribute's toString. A failed read, including a null
                // attribute, gives "" with the exception message rather than null.
                attrValue.setAttrValue(attr.toString());
            } catch (Exception e) {
                attrValue.setAttrValue("");
                attrValue.setAttrException(e.getMessage());
            }
        }
        return attrValue;
    }
}

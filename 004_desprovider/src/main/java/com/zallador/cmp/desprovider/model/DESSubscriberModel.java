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
 * This example model defines an instance for the type: com.zallador.des.jmx.subscriber
 * Attributes:
 *  <ul> <li>receivedEvents
 *  <li>receivedRedeliveredEvents
 *  <li>acknowledgedEvents
 *  <li>negativelyAcknowledgedEvents
 *  <li>lastReceivedEventTime
 *  <li>lastReceivedRedeliveredEventTime
 *  <li>lastAcknowledgementTime
 *  <li>lastNegativeAcknowledgementTime
 *  <li>lastReceivedEventAge
 *  <li>lastReceivedRedeliveredEventAge
 *  <li>lastAcknowledgementAge
 *  <li>lastNegativeAcknowledgementAge
 *  <li>type
 *  <li>status
 *  <li>ObjectStatus
 *  </ul>
 */
public class DESSubscriberModel {
    private static final Logger LOG = LogManager.getLogger(DESSubscriberModel.class);
    public static final String MODELTYPE_SUBSCRIBER = "com.zallador.des.jmx.subscriber";
    private DESMonitoringContext monitoringContext; // the context, containing info about the target (ip, port, etc)
    private String subscriber; // the name of the subscriber


    /**
     * Constructor
     *
     * @param context  the context to use
     * @param subscriber the name of the subscriber
     */
    public DESSubscriberModel(DESMonitoringContext context, String subscriber) {
        this.monitoringContext = context;
        this.subscriber = subscriber;
    }

    /**
     * Returns the model instance for this model.
     *
     * @return the model instance for this model.
     *
     * @throws ModelException
     * @throws MonitoringContextException
     */
    public ModelInstance getModelInstance() throws ModelException, MonitoringContextException{
        // A new ModelInstance is built on every call; nothing is cached.
        return createModelInstance();
    }

    /**
     * Creates and returns the model instance for this model. 
     * The model instance is the in memory representation of the model.
     * Note: The properties of this model are returned in the model instance obtained by calling instance.getModelInstanceProperties().
     *
     * @return the model instance for this model.
     *
     * @throws MonitoringContextException if there is something wrong with the MonitoringContext
     */
    private ModelInstance createModelInstance() throws MonitoringContextException{
        // Id, name and properties are read from the current context and subscriber each time this
        // runs.
        ModelInstance modelInstance = new ModelInstance();
        modelInstance.setMetaModelType(MODELTYPE_SUBSCRIBER); // set performance metamodel of this model in the meta model instance
        modelInstance.setModelInstanceID(getModelInstanceID()); // set id for this model's instance
        modelInstance.setModelName(getModelInstanceName()); // set title for this model's instance
        modelInstance.setModelInstanceProperties(getModelInstanceProperties());
        return modelInstance;
    }

    /**
     * Returns the modelInstanceID for this instance.
     * The modelInstanceID is used to get/set attribute values for a model. The value is unique amongst all model instances of all Models 
     * of all model types on the MonitoringContext(the ip address + port).
     *
     * @return the modelInstanceID
     */
    public String getModelInstanceID(){
        // Example id: "com.zallador.des.jmx.subscriber;ctx;MySub". createFromId and
        // ModelDefines.getObjectName keep only the text after the last ";", so a subscriber name
        // containing ";" would come back cut short.
        StringBuilder instanceID = new StringBuilder();
        instanceID.append(MODELTYPE_SUBSCRIBER);
        instanceID.append(ModelDefines.FIELD_ID_SEPARATOR); // the FIELD_ID_SEPARATOR is used to parse the model instance from an id.
        instanceID.append(monitoringContext.getInstanceID());
        instanceID.append(ModelDefines.FIELD_ID_SEPARATOR); // the FIELD_ID_SEPARATOR is used to parse the model instance from an id.
        instanceID.append(this.subscriber);
        return instanceID.toString();
    }

    /**
     * Returns the modelInstanceName for this instance.
     *
     * @return the modelInstanceName
     *
     * @throws MonitoringContextException if there is something wrong with the MonitoringContext
     */
    public String getModelInstanceName() throws MonitoringContextException {
    	// The name could be a property of the objectName
        return this.subscriber;
    }

    /**
     *
     * Returns the properties for this model's instance.
     * The properties are used to identify the ModelInstance when the instance is discovered by the user.
     *
     * @return the properties for this model's instance
     *
     * @throws MonitoringContextException if there is something wrong with the MonitoringContext
     */
    public Properties getModelInstanceProperties() throws MonitoringContextException{
        // Port is stored as a String because Properties.getProperty only returns String values. A
        // non-String value put here would read back as null.
        Properties properties = new Properties();
        DESInputContext inputContext = this.monitoringContext.getInputToContext();
        properties.put("JMXHost", inputContext.getHostName());
        properties.put("JMXPort", String.valueOf(inputContext.getPort()));
        properties.put("Subscriber", this.subscriber);
        return properties;
    }

    /**
     * Returns an instance of this model, given an model instance id.
     *
     * @param context  the context to use
     * @param instanceId  the model instance id
     * @return a DESSubscriberModel  
     */
    public static DESSubscriberModel createFromId(DESMonitoringContext context, String instanceId){
        // Only the part after the last ";" is kept. An id with no ";" gives lastIndexOf -1, so the
        // whole id becomes the subscriber name.
        String instanceName = instanceId.substring(instanceId.lastIndexOf(";")+1);
        return new DESSubscriberModel(context, instanceName);
    }

    /**
     * Returns the attribute values for the model instances and the attributes provided.
     * (For the values that cannot be retrieved, the value carries the exception).
     *
     * @param modelInstanceListToQuery  the list of modelInstanceIDs that must be queried for the corresponding attribute values
     * @param attributesListToQuery  the list of attributes that must be queried, per modelInstance
     * @return the attributes values.
     *
     * @throws AttributeValueException if something went wrong
     * @throws MonitoringContextException if something went wrong with the context
     */
    public AttributeResultByObject getAttributeValues(String[] modelInstanceListToQuery, String[] attributesListToQuery) throws AttributeValueException, MonitoringContextException{
        // Null arrays are rejected outright. Null ids are skipped, and ids not equal to this
        // instance's id are ignored. So the result can be empty without any error.
        AttributeResultByObject attrResultByObject = null;
        if (modelInstanceListToQuery == null)
            throw new AttributeValueException(ResourceMessageFormatter.get(DESErrorKeys.CMPDESE0037));
        if (attributesListToQuery == null)
            throw new AttributeValueException(ResourceMessageFormatter.get(DESErrorKeys.CMPDESE0038));
        attrResultByObject = new AttributeResultByObject();
        for (String modelInstanceID : modelInstanceListToQuery) {
            if (modelInstanceID == null)
                continue;
            if (modelInstanceID.equals(getModelInstanceID())) {
                AttributeValue[] avals = getAttributeValues(modelInstanceID, attributesListToQuery);
                attrResultByObject.addAttributeValueToResult(modelInstanceID, avals);
            }
        }
        return attrResultByObject;
    }

    /**
     * Returns the attribute values for the attributes in the provided attributeList for the single modelInstance. (For the values that cannot be retrieved, the value carries the exception).
     * 
     * @param modelInstanceId  the value of the modelInstance for which the attribute values are obtained.
     * @param attributesList  the list of attributes for which the values are retrieved
     * @return  the attribute values, with the exception for those that could not be retrieved.
     *
     * @throws MonitoringContextException if something wrong with the MonitoringContext
     * @throws AttributeValueException 
     */
    protected AttributeValue[] getAttributeValues(String modelInstanceId, String[] attributesList) throws MonitoringContextException, AttributeValueException{
        // Each slot holds what getAttributeValue returns. A slot whose lookup throws holds its
        // attribute ID and the exception text, as in the other models.
        AttributeValue[] attrValues = new AttributeValue[attributesList.length];
        for ( int count = 0; count < attributesList.length; count ++ ) {
            AttributeValue attrValue = new AttributeValue();
            attrValue.setAttrID(attributesList[count]);
            try {
                attrValues[count] = getAttributeValue( modelInstanceId, attributesList[count]);
            }
            catch( Exception ex ) {
        	attrValue.setAttrException(ex.toString());
        	attrValues[count] = attrValue;
            }
        }
        return attrValues;
    }

    protected AttributeValue getAttributeValue( String modelInstanceId, String attributeName ) throws MonitoringContextException {
        
        MBeanServerConnection mBeanServer;
        try {
            // Any failure getting the connection is rethrown with its message only, not its cause.
            mBeanServer = this.monitoringContext.getOrCreateMBeanServer();
        } catch (Exception e1) {
            throw new MonitoringContextException( e1.getMessage() );
        }
        AttributeValue attrValue = new AttributeValue();
        attrValue.setAttrID(attributeName);
        if( mBeanServer == null ) {
            attrValue.setAttrValue( null );
            attrValue.setAttrException( "No mBean server connection." );
            return attrValue;
        }
        // A switch on a null String throws NullPointerException. The caller catches that, leaving
        // an exception value in the slot.
        switch( attributeName ) {
            // Answered without asking the MBean, so it is always "1" when reached.
            case "ObjectStatus":
                attrValue.setAttrValue("1"); // status available
                break;
            // Exact, case-sensitive mapping: "Active" gives 1, "InActive" gives 2, anything else
            // gives 3. Any failure gives "0" plus the exception message.
            case "status":
                try {
                    Object attr = mBeanServer.getAttribute(ModelDefines.getObjectName(modelInstanceId), attributeName);
                    if ("Active".equals(attr.toString())) {
                        attrValue.setAttrValue("1");
                    }
                    else if ("InActive".equals(attr.toString())) {
                        attrValue.setAttrValue("2");
                    }
                    else {
                        attrValue.setAttrValue("3");
                    }
                } catch (Exception e) {
                    attrValue.setAttrValue("0");
                    attrValue.setAttrException(e.getMessage());
                }
                break;
            // "Shared durable" gives 1, "Non-durable" gives 2, anything else gives 3. Unlike
            // status, a failure leaves the value null.
            case "type":
                try {
                    Object attr = mBeanServer.getAttribute(ModelDefines.getObjectName(modelInstanceId), attributeName);
                    if ("Shared durable".equals(attr.toString())) {
                        attrValue.setAttrValue("1");
                    }
                    else if ("Non-durable".equals(attr.toString())) {
                        attrValue.setAttrValue("2");
                    }
                    else {
                        attrValue.setAttrValue("3");
                    }
                } catch (Exception e) {
                    attrValue.setAttrValue(null);
                    attrValue.setAttrException(e.getMessage());
                }
                break;
            // Counters are passed through as the MBean's text. A null or empty value reads as "0".
            case "receivedEvents":
            case "receivedRedeliveredEvents":
            case "acknowledgedEvents":
            case "negativelyAcknowledgedEvents":
                try {
                    Object attr = mBeanServer.getAttribute(ModelDefines.getObjectName(modelInstanceId), attributeName);
                    if( (attr == null) || (attr.toString().isEmpty()) ) {
                        attrValue.setAttrValue("0");
                    }
                    else {
                        attrValue.setAttrValue(attr.toString());
                    }
                } catch (Exception e) {
                    attrValue.setAttrValue(null);
                    attrValue.setAttrException(e.getMessage());
                }
                break;
            // Times are reported as epoch milliseconds, for example an Instant one second after
            // the epoch gives "1000". A null or empty value gives "0". A value that is not an
            // Instant fails the cast and ends with a null value and the exception message.
            case "lastReceivedEventTime":
            case "lastReceivedRedeliveredEventTime":
            case "lastAcknowledgementTime":
            case "lastNegativeAcknowledgementTime":
                try {
                    Object attr = mBeanServer.getAttribute(ModelDefines.getObjectName(modelInstanceId), attributeName);
                    if( (attr == null) || (attr.toString().isEmpty()) ) {
                        attrValue.setAttrValue("0");
                    }
                    else {
                        long ms = ((Instant) attr).toEpochMilli();
                        attrValue.setAttrValue(String.valueOf(ms));
                    }
                } catch (Exception e) {
                    attrValue.setAttrValue(null);
                    attrValue.setAttrException(e.getMessage());
                }
                break;
            // Age is now minus lastReceivedEventTime in milliseconds, so an event 1500 ms ago
            // gives "1500". A time ahead of this host's clock gives a negative age. No time gives
            // null, where the Time attribute gives "0".
            case "lastReceivedEventAge": {
                try {
                    Object attr = mBeanServer.getAttribute(ModelDefines.getObjectName(modelInstanceId), "lastReceivedEventTime");
                    if( (attr == null) || (attr.toString().isEmpty()) ) {
                        attrValue.setAttrValue(null);
                    }
                    else {
                        long time = Duration.between( (Instant) attr, Instant.now()).toMillis();
                        attrValue.setAttrValue(String.valueOf(time));
                    }
                } catch (Exception e) {
                    attrValue.setAttrValue(null);
                    attrValue.setAttrException(e.getMessage());
                }
                break;
            }
            // Same rule as lastReceivedEventAge, measured from lastReceivedRedeliveredEventTime.
            case "lastReceivedRedeliveredEventAge": {
                try {
                    Object attr = mBeanServer.getAttribute(ModelDefines.getObjectName(modelInstanceId), "lastReceivedRedeliveredEventTime");
                    if( (attr == null) || (attr.toString().isEmpty()) ) {
                        attrValue.setAttrValue(null);
                    }
                    else {
                        long time = Duration.between( (Instant) attr, Instant.now()).toMillis();
                        attrValue.setAttrValue(String.valueOf(time));
                    }
                } catch (Exception e) {
                    attrValue.setAttrValue(null);
                    attrValue.setAttrException(e.getMessage());
                }
                break;
            }
            // Same rule as lastReceivedEventAge, measured from lastAcknowledgementTime.
            case "lastAcknowledgementAge": {
                try {
                    Object attr = mBeanServer.getAttribute(ModelDefines.getObjectName(modelInstanceId), "lastAcknowledgementTime");
                    if( (attr == null) || (attr.toString().isEmpty()) ) {
                        attrValue.setAttrValue(null);
                    }
                    else {
                        long time = Duration.between( (Instant) attr, Instant.now()).toMillis();
                        attrValue.setAttrValue(String.valueOf(time));
                    }
                } catch (Exception e) {
                    attrValue.setAttrValue(null);
                    attrValue.setAttrException(e.getMessage());
                }
                break;
            }
            // Same rule as lastReceivedEventAge, measured from lastNegativeAcknowledgementTime.
            case "lastNegativeAcknowledgementAge": {
            	try {
            		Object attr = mBeanServer.getAttribute(ModelDefines.getObjectName(modelInstanceId), "lastNegativeAcknowledgementTime");
                    if( (attr == null) || (attr.toString().isEmpty()) ) {
                    	attrValue.setAttrValue(null);
                    }
                    else {
                        long time = Duration.between( (Instant) attr, Instant.now()).toMillis();
                        attrValue.setAttrValue(String.valueOf(time));
                    }
            	} catch (Exception e) {
            		attrValue.setAttrValue(null);
                    attrValue.setAttrException(e.getMessage());
            	}
                break;
            }
            // Any other name is read directly and returned as text. A failure, including a null
            // attribute, gives "" rather than null.
            default:
                try {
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

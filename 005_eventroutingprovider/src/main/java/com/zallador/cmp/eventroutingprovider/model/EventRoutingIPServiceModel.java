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
 * Model for one IP service path reached through the given monitoring context. Attribute reads are
 * inherited from EventRoutingModelCommon, keyed by this model's full instance ID.
 */
public class EventRoutingIPServiceModel extends EventRoutingModelCommon {

    private static final Logger LOG = LogManager.getLogger(EventRoutingIPServiceModel.class);

    public static final String MODELTYPE_IPSERVICE = "com.zallador.event.routing.jmx.IPService";

    private EventRoutingMonitoringContext monitoringContext;
    private String ipServicePath;

    /**
     * This method creates a new IP service model.
     *
     * @param monitoringContext
     * @param ipServicePath - IP service path.
     */
    public EventRoutingIPServiceModel(EventRoutingMonitoringContext monitoringContext,
                                      String ipServicePath){
        // The base constructor throws IllegalArgumentException for a null context, so no instance
        // exists without one. The field here is a second reference because the base class keeps
        // its own field private.
        super(monitoringContext);
        this.monitoringContext = monitoringContext;
        this.ipServicePath = ipServicePath;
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
     * @return ModelInstance - IP service model instance
     * @throws MonitoringContextException 
     */
    private ModelInstance createModelInstance() throws MonitoringContextException {
        ModelInstance modelInstance = new ModelInstance();

        modelInstance.setMetaModelType(this.MODELTYPE_IPSERVICE);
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
        // The ID has the form "<type>;<context instance ID>;<path>", e.g.
        // "com.zallador.event.routing.jmx.IPService;ctx1;svc/a". Both createFromId and the exact
        // match in getAttributeValues rely on this layout, so changing it breaks both.
        StringBuilder instanceID = new StringBuilder();
        instanceID.append(MODELTYPE_IPSERVICE);
        instanceID.append(";");
        instanceID.append(monitoringContext.getInstanceID());
        instanceID.append(";");
        instanceID.append(ipServicePath);

        return instanceID.toString();
    }

    /**
     * Method used to get model instance name.
     *     
     * @return String - IP service model instance name.
     * @throws MonitoringContextException
     */
    public String getModelInstanceName() throws MonitoringContextException {
        return ipServicePath;
    }

    /**
     * Method used to get model instance properties.
     *    
     * @return Properties - IP service model instance properties.
     * @throws MonitoringContextException
     */
    public Properties getModelInstanceProperties() throws MonitoringContextException {
        Properties properties = new Properties();

        EventRoutingInputContext inputToContext = monitoringContext.getInputToContext();

        properties.put("JMXHost", inputToContext.getHostName());
        // The port is stored as text because Properties.getProperty returns null for values that
        // are not Strings.
        properties.put("JMXPort", String.valueOf(inputToContext.getPort()));
        properties.put("IPServicePath", ipServicePath);
        return properties;
    }

    /**
     * Method used to create a model from the given model instance ID.
     *     
     * @param context - event routing context.
     * @param instanceID - Model instance ID.
     * @return EventRoutingIPServiceModel - Model instance.
     */
    public static EventRoutingIPServiceModel createFromId(EventRoutingMonitoringContext context,
                                                          String instanceID){
        // Everything after the last semicolon is kept, so "...IPService;ctx1;svc/a" gives "svc/a".
        // With no semicolon, lastIndexOf returns -1 and the whole ID becomes the path. The path is
        // expected to contain no ";", or only its last segment survives. The context comes from
        // the argument, not from the ID.
        String ipServicePath = instanceID.substring(instanceID.lastIndexOf(";") + 1);
        return new EventRoutingIPServiceModel(context, ipServicePath);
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
    public AttributeResultByObject getAttributeValues(String[] modelInstanceListToQuery, String[] attributesListToQuery)
                                                                                                                        throws AttributeValueException,
                                                                                                                        MonitoringContextException {
        AttributeResultByObject attrResultByObject = null;
        AttributeValue[] avals = null;
        // Null arrays are refused with an AttributeValueException. Empty arrays give an empty
        // result.
        if(modelInstanceListToQuery == null)
            throw new AttributeValueException(
                                              ResourceMessageFormatter.get(EventRoutingErrorKeys.CMPERTE0037));
        if(attributesListToQuery == null)
            throw new AttributeValueException(
                                              ResourceMessageFormatter.get(EventRoutingErrorKeys.CMPERTE0038));
        attrResultByObject = new AttributeResultByObject();
        // Only entries equal to this model's own ID are answered. Null entries and other IDs are
        // skipped silently, so the result may be empty. A repeated ID is queried and added again.
        for(String modelInstanceID : modelInstanceListToQuery) {
            if(modelInstanceID != null && modelInstanceID.equals(getModelInstanceID())) {
                avals = getAttributeValues(modelInstanceID, attributesListToQuery);
                attrResultByObject.addAttributeValueToResult(modelInstanceID, avals);
            }
        }
        return attrResultByObject;
    }
}

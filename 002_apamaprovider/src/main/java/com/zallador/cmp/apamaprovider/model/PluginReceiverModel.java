/*
 * Represents one named plugin receiver inside an Apama correlator and answers attribute queries
 * for it. Its instance ID joins the model type, the correlator instance ID and the receiver name
 * with ';', and createFromId reverses that by keeping only the last segment. getAttributeValues
 * narrows the requested IDs to this instance's own ID. getAttributeValue then checks the
 * correlator through the web-service client, fetches its info XML, finds the "pluginReceivers"
 * entry with this name and maps each requested attribute name to a value. getModelInstanceRelation
 * places the receiver as the child of a CorrelatorModel built from the same context.
 */
package com.zallador.cmp.apamaprovider.model;

import com.zallador.cmp.apamaprovider.attribute.AttributeValueBuilder;
import com.zallador.cmp.apamaprovider.context.ApamaInputContext;
import com.zallador.cmp.apamaprovider.context.ApamaMonitoringContext;
import com.zallador.cmp.apamaprovider.util.ApamaWebServiceClient;
import com.zallador.cmp.apamaprovider.util.ApamaXmlUtil;
import com.zallador.cmp.provider.attribute.AttributeResultByObject;
import com.zallador.cmp.provider.attribute.AttributeValue;
import com.zallador.cmp.provider.attribute.AttributeValueException;
import com.zallador.cmp.provider.context.MonitoringContextException;
import com.zallador.cmp.provider.model.ModelInstance;
import com.zallador.cmp.provider.model.ModelInstanceRelation;
import com.zallador.cmp.provider.relation.RelationType;

import java.io.IOException;
import java.util.Properties;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.w3c.dom.Element;

/**
 * This class is the model class for Apama Plugin Receiver
 *
 */
public class PluginReceiverModel {
	
    private static final Logger	LOG = LogManager.getLogger(PluginReceiverModel.class);
	
	/**
	 * Shared monitoring context; it supplies the correlator instance ID on every
	 * getModelInstanceID call and is handed to CorrelatorModel for the parent relation.
	 */
	private ApamaMonitoringContext context;
	/**
	 * Read from the context once, in the constructor; the reachability check, the info request and
	 * the connection-failure message all use this reference.
	 */
	private ApamaInputContext inputContext;
	
	/**
	 * Receiver name; it is the last ID segment and the key looked up in the correlator XML.
	 */
	private String name;

	public PluginReceiverModel(ApamaMonitoringContext context, String pluginReceiverName) {
		this.context = context;
		this.inputContext = context.getInputToContext();
		this.name = pluginReceiverName;
	}
	
	public String getModelType() {
		return "com.zallador.apama.pluginreceiver";
	}
	
	
	
	public ModelInstance getModelInstance() {
		
		ModelInstance instance = new ModelInstance();
		// This literal must match getModelType(), because the ID prefix comes from getModelType
		// while the meta-model type comes from this string.
		instance.setMetaModelType("com.zallador.apama.pluginreceiver");
		instance.setModelInstanceID(getModelInstanceID());
		instance.setModelName(getModelInstanceName());
		instance.setModelInstanceProperties(getModelInstanceProperties());
				
		return instance;
		
	}
	
	/**
	 * Rebuilt on each call with nothing cached; for example, correlator "c1" and name "r1" give
	 * "com.zallador.apama.pluginreceiver;c1;r1".
	 */
	public String getModelInstanceID() {
		
		StringBuilder instanceID = new StringBuilder();
		instanceID.append(getModelType());
		instanceID.append(";");
		instanceID.append(context.getInstanceID());
		instanceID.append(";");
		instanceID.append(name);
		
		LOG.trace("Ehcache Model Instance Id is " + instanceID.toString());
		return instanceID.toString();
		
	}
	
	public String getModelInstanceName() {
		return name;
	}
	
    public Properties getModelInstanceProperties() {
    	// Properties extends Hashtable, so a null name makes put throw NullPointerException here.
    	Properties properties = new Properties();
    	// Names the parent type as a fixed string instead of asking CorrelatorModel for it.
    	properties.put("ParentModelType", "com.zallador.apama.correlator");
    	properties.put("InstanceName", getModelInstanceName());
    	
    	return properties;
    }
    
    public ModelInstanceRelation getModelInstanceRelation() {
    	
    	// A new CorrelatorModel on the same context supplies the parent ID: the primary side is
    	// the correlator and the secondary side is this receiver.
    	CorrelatorModel model = new CorrelatorModel(context);
        ModelInstanceRelation instanceRelation = new ModelInstanceRelation();
        instanceRelation.setRelationType(RelationType.PARENTCHILD);
        instanceRelation.setPrimaryInstanceID(model.getModelInstanceID());
        instanceRelation.setSecondaryInstanceID(getModelInstanceID());

        return instanceRelation;
    }
    
    
	/**
	 * Recovers only the name, which is the text after the last ';'. For example,
	 * "com.zallador.apama.pluginreceiver;c1;r1" gives "r1". With no ';' the whole string is
	 * taken as the name, and a name that itself contains ';' keeps only its last segment.
	 */
	public static PluginReceiverModel createFromId(ApamaMonitoringContext context, String instanceId) {
		
		//instance ID has the format ModelType;CorrelatorInstanceId;InstanceName
		
		String instanceName = instanceId.substring(instanceId.lastIndexOf(";")+1);
		
		return new PluginReceiverModel(context, instanceName);
	}


    public AttributeResultByObject getAttributeValues(
            String[] modelInstanceListToQuery, String[] attributesListToQuery)
            throws AttributeValueException, MonitoringContextException {

        // A null list is rejected with a formatted message key, but an empty list is accepted and
        // gives an empty result.
        if (modelInstanceListToQuery == null)
        {
            throw new AttributeValueException(
                    ModelDefines.messageFormatter.getFormattedMessage("CMPAPME0013"));

        }

        if (attributesListToQuery == null) {
            throw new AttributeValueException(
                    ModelDefines.messageFormatter.getFormattedMessage("CMPAPME0014"));
        }

        AttributeResultByObject attrResultByObject = new AttributeResultByObject();

        for (String modelInstanceID : modelInstanceListToQuery) {
            // Only IDs equal to this instance's ID are answered and null entries are skipped; a
            // duplicate ID runs another full correlator query and another
            // addAttributeValueToResult call.
            if ((modelInstanceID == null) || !(modelInstanceID.equals(getModelInstanceID()))) {
                // It is an attribute value getting called on another model instance of this model.
                continue;
            }

            AttributeValue[] avals = getAttributeValue(attributesListToQuery);
            attrResultByObject.addAttributeValueToResult(modelInstanceID, avals);

        }

        return attrResultByObject;
    }
    
    private AttributeValue[] getAttributeValue(String[] attributeList) {
    	
        AttributeValue[] values = new AttributeValue[attributeList.length];
        boolean online = false;
        // The reachability check runs first: an IOException becomes a failed entry for every
        // requested name, with the input URL in the message, and a false answer becomes failed
        // entries naming the correlator ID.
        ApamaWebServiceClient wsClient = ApamaWebServiceClient.getInstance();
 
        try {
            online = wsClient.isResponseOK(inputContext);
        } catch (IOException e) {
            return AttributeValueBuilder.createFailedStatusResultList(attributeList,
                    "Cannot connect to Correlator " + inputContext.getUrl());
        }
        
        if (!online) {
            return AttributeValueBuilder.createFailedStatusResultList(attributeList,
                    "Correlator " + context.getInstanceID() + " is offline");
        }
        
        // fetch the xml info if the above 2 checks were fine
        String infoString = wsClient.getResponseStringForCorrelatorInfo(inputContext);
        
        // An info response with no result gives success-empty entries rather than failures, and
        // the XML lookup below is never reached.
        if (! ApamaXmlUtil.hasResult(infoString)) {
        	return AttributeValueBuilder.createSuccessEmptyResultList(attributeList, "Correlator information returned as empty");
        }
        
        // Finds the entry named after this receiver under "pluginReceivers"; only the QueueSize
        // and NumChannels branches read this element.
        Element instance = ApamaXmlUtil.findSingleInstanceFromXml(infoString,"pluginReceivers", name);
      
        int count=0;
        for (String attrName : attributeList) {
           
        	AttributeValue v = new AttributeValue();
            
            // ObjectStatus is "1" without reading the element, so it reports only that the
            // correlator answered with non-empty info.
            if ("ObjectStatus".equals(attrName)) { 
            	v.setAttrID("ObjectStatus");
            	v.setAttrValue("1");
            }
            else if ("QueueSize".equals(attrName)) { 
            	// The XML field name ("queueSize", "channels") differs from the attribute name,
            	// and the requested name is passed along as well.
            	v = ModelDefines.setSingleAttribute(instance,"queueSize", attrName);
            }
            else if ("NumChannels".equals(attrName)) {
            	v = ModelDefines.setSingleAttribute(instance,"channels", attrName);
            } else {
                v.setAttrID(attrName);
                v.setAttrException("unknown attribute name");
            }
           
            // values stays index-aligned with attributeList, and an unrecognised name is answered
            // as unknown in its slot rather than leaving a gap.
            values[count] = v;
            count++;
        }
        
        // On this path the array has one entry per requested name, and an empty name list gives an
        // empty array after the correlator checks have still run.
        return values;

    }

    
    
  
}

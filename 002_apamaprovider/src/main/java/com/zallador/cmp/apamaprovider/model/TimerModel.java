/*
 * Represents one named timer inside an Apama correlator. getModelInstanceID joins model type,
 * correlator instance ID and timer name with ';', and createFromId recovers the name from such an
 * ID. getAttributeValues answers only IDs equal to this instance's ID. For each, getAttributeValue
 * checks the correlator over the web-service client, reads its info XML, takes this timer's
 * element from the "timers" section and answers ObjectStatus and NumTimers. The timer is linked as
 * a child of a CorrelatorModel built on the same context.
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
 * This class is the model class for Apama timers
 *
 */
public class TimerModel {
	
	
    private static final Logger	LOG = LogManager.getLogger(TimerModel.class);
	
	/**
	 * Supplies the correlator instance ID used in the ID and the offline message, and is reused to
	 * build the parent CorrelatorModel.
	 */
	private ApamaMonitoringContext context;
	/**
	 * Fetched once at construction; the status check, the info request and the connection-failure
	 * message go through it.
	 */
	private ApamaInputContext inputContext;
	/**
	 * Timer name; it ends the ID and selects the element in the XML.
	 */
	private String name;

	public TimerModel(ApamaMonitoringContext context, String timerName) {
		this.context = context;
		this.inputContext = context.getInputToContext();
		this.name = timerName;
	}
	
	public String getModelType() {
		return "com.zallador.apama.timer";
	}
	
	
	
	public ModelInstance getModelInstance() {
		
		ModelInstance instance = new ModelInstance();
		// This literal must equal getModelType(), which is what the instance ID starts with.
		instance.setMetaModelType("com.zallador.apama.timer");
		instance.setModelInstanceID(getModelInstanceID());
		instance.setModelName(getModelInstanceName());
		instance.setModelInstanceProperties(getModelInstanceProperties());
				
		return instance;
		
	}
	
	/**
	 * Recomputed on each call; correlator "c1" and timer "t1" give
	 * "com.zallador.apama.timer;c1;t1".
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
    	// Properties is a Hashtable, so a null timer name makes this put throw
    	// NullPointerException.
    	Properties properties = new Properties();
    	properties.put("ParentModelType", "com.zallador.apama.correlator");
    	properties.put("InstanceName", getModelInstanceName());
    	
    	return properties;
    }
    
    public ModelInstanceRelation getModelInstanceRelation() {
    	
    	// The parent side of the PARENTCHILD relation is the ID of a CorrelatorModel over the same
    	// context, and the child side is this timer.
    	CorrelatorModel model = new CorrelatorModel(context);
        ModelInstanceRelation instanceRelation = new ModelInstanceRelation();
        instanceRelation.setRelationType(RelationType.PARENTCHILD);
        instanceRelation.setPrimaryInstanceID(model.getModelInstanceID());
        instanceRelation.setSecondaryInstanceID(getModelInstanceID());
        return instanceRelation;

    }
    
    
	/**
	 * Takes the part after the last ';', so "com.zallador.apama.timer;c1;t1" gives "t1". With no
	 * ';' the full string is used, and a timer name containing ';' is cut to its last segment.
	 */
	public static TimerModel createFromId(ApamaMonitoringContext context, String instanceId) {
		
		//instance ID has the format ModelType;CorrelatorInstanceId;InstanceName
		
		String instanceName = instanceId.substring(instanceId.lastIndexOf(";")+1);
		
		return new TimerModel(context, instanceName);
	}


    public AttributeResultByObject getAttributeValues(
            String[] modelInstanceListToQuery, String[] attributesListToQuery)
            throws AttributeValueException, MonitoringContextException {

        // Null arrays are rejected with message keys, and empty arrays give an empty result.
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
            // Nulls and other instances' IDs are skipped; each duplicate of this ID triggers a new
            // correlator query and another result entry.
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
        ApamaWebServiceClient wsClient = ApamaWebServiceClient.getInstance();

 
        try {
            // A failed connection returns failed entries for all names with the URL, and an
            // offline correlator returns failed entries with its ID; in both cases no info is
            // fetched.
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
        
        // An info response without a result gives success-empty values, so the element lookup is
        // skipped.
        if (! ApamaXmlUtil.hasResult(infoString)) {
        	return AttributeValueBuilder.createSuccessEmptyResultList(attributeList, "Correlator information returned as empty");
        }
        
        // "timers" is both the XML section searched here and the field NumTimers reads from the
        // found element.
        Element instance = ApamaXmlUtil.findSingleInstanceFromXml(infoString,"timers", name);
        
        int count=0;
        for (String attrName : attributeList) {
           
        	AttributeValue v = new AttributeValue();
            
            // ObjectStatus is fixed at "1" once info arrived and does not depend on the element.
            if ("ObjectStatus".equals(attrName)) { 
            	v.setAttrID("ObjectStatus");
            	v.setAttrValue("1");
            }
            else if ("NumTimers".equals(attrName)) { 
            	// Passes the element, the field "timers" and the requested name to
            	// ModelDefines.setSingleAttribute, whose value replaces v.
            	v = ModelDefines.setSingleAttribute(instance,"timers", attrName);
            } else {
                v.setAttrID(attrName);
                v.setAttrException("unknown attribute name");
            }
           
            // values lines up by index with attributeList, and an unrecognised name is answered
            // as unknown there.
            values[count] = v;
            count++;
        }
        
        // When this return is reached, each requested name has exactly one value at its index.
        return values;

    }

    

    
 
}

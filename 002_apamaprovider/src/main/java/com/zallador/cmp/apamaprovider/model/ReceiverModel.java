/*
 * Models one named receiver of an Apama correlator for the monitoring provider. Its ID has the
 * form type;correlatorID;name, built by getModelInstanceID and cut back to the name by
 * createFromId. An attribute query first keeps only IDs that equal this instance's ID. For each
 * match it checks that the correlator is reachable and online, reads its info XML, finds this
 * receiver under "receivers" and fills one value per requested attribute. getModelInstanceRelation
 * links the receiver as the child of the correlator built from the same context.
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
 * 
 * This class is the model class for Apama receivers
 *
 */
public class ReceiverModel {
	
    private static final Logger	LOG = LogManager.getLogger(ReceiverModel.class);
	
	/**
	 * Gives the correlator instance ID for the ID string and the offline message, and backs the
	 * CorrelatorModel used as parent.
	 */
	private ApamaMonitoringContext context;
	/**
	 * Taken from the context in the constructor and used for every web-service call and the
	 * connection-failure message.
	 */
	private ApamaInputContext inputContext;
	/**
	 * Receiver name, used both as the final ID segment and as the lookup key under "receivers".
	 */
	private String name;

	public ReceiverModel(ApamaMonitoringContext context, String receiverName) {
		this.context = context;
		this.inputContext = context.getInputToContext();
		this.name = receiverName;
	
	}
	
	public String getModelType() {
		return "com.zallador.apama.receiver";
	}
	
	public ModelInstance getModelInstance() {
		
		ModelInstance instance = new ModelInstance();
		// This string has to stay identical to getModelType(), since the two are written
		// separately and the ID prefix uses the method.
		instance.setMetaModelType("com.zallador.apama.receiver");
		instance.setModelInstanceID(getModelInstanceID());
		instance.setModelName(getModelInstanceName());
		instance.setModelInstanceProperties(getModelInstanceProperties());
				
		return instance;
		
	}
	
	/**
	 * Computed on every call; for example, correlator "c1" with receiver "rx" yields
	 * "com.zallador.apama.receiver;c1;rx".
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
    	// A null name would make this Hashtable-backed put throw NullPointerException.
    	Properties properties = new Properties();
    	properties.put("ParentModelType", "com.zallador.apama.correlator");
    	properties.put("InstanceName", getModelInstanceName());
    	
    	return properties;
		
	}
    
    public ModelInstanceRelation getModelInstanceRelation() {
        // The parent ID comes from a CorrelatorModel over the same context, so the correlator is
        // primary and the receiver secondary in the PARENTCHILD relation.
        CorrelatorModel model = new CorrelatorModel(context);
        ModelInstanceRelation instanceRelation = new ModelInstanceRelation();
        instanceRelation.setRelationType(RelationType.PARENTCHILD);
        instanceRelation.setPrimaryInstanceID(model.getModelInstanceID());
        instanceRelation.setSecondaryInstanceID(getModelInstanceID());

        return instanceRelation;
    }
    
	/**
	 * Keeps only the text after the last ';', so "com.zallador.apama.receiver;c1;rx" yields
	 * "rx". Without any ';' the whole string becomes the name, and a name containing ';' comes
	 * back as its last segment only.
	 */
	public static ReceiverModel createFromId(ApamaMonitoringContext context, String instanceId) {
		
		//instance ID has the format ModelType;CorrelatorInstanceId;InstanceName
		
		String instanceName = instanceId.substring(instanceId.lastIndexOf(";")+1);
		
		return new ReceiverModel(context, instanceName);
	}


    public AttributeResultByObject getAttributeValues(
            String[] modelInstanceListToQuery, String[] attributesListToQuery)
            throws AttributeValueException, MonitoringContextException {

        // Null arrays throw with message keys, while empty arrays simply produce an empty result.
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
            // Foreign and null IDs are ignored; each repeat of this instance's own ID queries the
            // correlator again and adds its values again.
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
        
        // An IOException from the status check yields failed entries for all names citing the URL,
        // and an offline answer yields failed entries citing the correlator ID; both return before
        // the info request.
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
        
        // Empty correlator info is reported as success with empty values, not as a failure.
        if (! ApamaXmlUtil.hasResult(infoString)) {
        	return AttributeValueBuilder.createSuccessEmptyResultList(attributeList, "Correlator information returned as empty");
        }
        
        // Picks this receiver's element from the "receivers" section; ObjectStatus does not use
        // it.
        Element instance = ApamaXmlUtil.findSingleInstanceFromXml(infoString,"receivers", name);
        
        int count=0;
        for (String attrName : attributeList) {
           
        	AttributeValue v = new AttributeValue();
            // "1" is set without looking at the element, so ObjectStatus only shows that the
            // correlator was reached and returned info.
            if ("ObjectStatus".equals(attrName)) { 
            	v.setAttrID("ObjectStatus");
            	v.setAttrValue("1");
            }
            else if ("QueueSize".equals(attrName)) { 
            	// QueueSize reads the XML field "queueSize" and NumChannels reads "channels"; the
            	// element, the field and the requested name all go to
            	// ModelDefines.setSingleAttribute, whose result replaces v.
            	v = ModelDefines.setSingleAttribute(instance,"queueSize", attrName);
            }
            else if ("NumChannels".equals(attrName)) { 
            	v = ModelDefines.setSingleAttribute(instance,"channels", attrName);
            } else {
                v.setAttrID(attrName);
                v.setAttrException("unknown attribute name");
            }
            
            // Each slot matches the same index in attributeList, and unknown names are answered
            // as unknown.
            values[count] = v;
            count++;
        }
        
        // On this path there is exactly one value per requested name, in request order.
        return values;

    }

    
}

/*
 * Publishes each territory gateway of the brokers on one broker server as a monitored model
 * instance, and answers attribute queries for those instances. getModelInstance walks the server's
 * brokers through the shared BrokerMonitoringContext, reusing or creating server and admin clients
 * as it goes. Each local, complete gateway becomes an instance whose ID comes from
 * getModelInstanceID. Attribute queries later take that ID apart with getBrokerName and
 * getRemoteTerritoryName, so the ID format is what links listing to querying. Gateway statistics
 * are fetched with a single admin call per instance, while every other attribute gets an error
 * value.
 */
package com.zallador.cmp.brokerprovider.model;

import COM.activesw.api.client.BrokerAdminClient;
import COM.activesw.api.client.BrokerEvent;
import COM.activesw.api.client.BrokerException;
import COM.activesw.api.client.BrokerInfo;
import COM.activesw.api.client.BrokerServerClient;
import COM.activesw.api.client.BrokerTerritoryGatewayInfo;

import com.zallador.cmp.brokerprovider.ResourceMessageFormatter;
import com.zallador.cmp.brokerprovider.attribute.BrokerAttributeValueUtil;
import com.zallador.cmp.brokerprovider.context.BrokerMonitoringContext;
import com.zallador.cmp.provider.attribute.AttributeResultByObject;
import com.zallador.cmp.provider.attribute.AttributeValue;
import com.zallador.cmp.provider.attribute.AttributeValueException;
import com.zallador.cmp.provider.context.MonitoringContextException;
import com.zallador.cmp.provider.model.ModelException;
import com.zallador.cmp.provider.model.ModelInstance;

import java.util.ArrayList;
import java.util.Properties;
import java.util.StringTokenizer;

/**
 * 
 * Exposes a broker gateway as a model. 
 *
 */
public class BrokerGatewayModel {

	//meta model type
	public static final String MODELTYPE = "com.zallador.brokergateway";
	//prefix of the gateway statistics attributes
	public static final String GatewayStatsPrefix = "brokergateway.GatewayStats";
	/**
	 * Supplies the localized texts for the CMPBKRE message keys used in the errors below.
	 */
	private ResourceMessageFormatter messageFormatter = new ResourceMessageFormatter();
	/**
	 * Shared source of server and admin clients and of the instance ID embedded in every model
	 * instance ID; set once by the constructor and not null afterwards.
	 */
	private BrokerMonitoringContext brokerContext;
	
	
	public BrokerGatewayModel(BrokerMonitoringContext context) throws ModelException{
	
		// A null context is rejected here, since every other method dereferences brokerContext
		// without checking it.
		if (context == null){
				throw new ModelException(messageFormatter.getFormattedMessage("CMPBKRE0030"));
		}
		brokerContext = context;
		
	}

	
	/**
	 *  Returns array of models instances exposed by this model type, one per local and complete territory gateway.
	 */
	public ModelInstance[] getModelInstance() throws MonitoringContextException, BrokerException
	{
		ArrayList<ModelInstance> brokerGatewayInstances = new ArrayList<ModelInstance>();
		
		BrokerServerClient serverClient  = brokerContext.getBrokerServerClient();
		// If the broker server client is null (No connection) try to create a new
		// connection. 
		if (serverClient == null)
		{
			serverClient = brokerContext.createAndSetServerClient();
		}
		// A BrokerException from this call propagates to the caller, as does a failure from client
		// creation. A null array means no brokers and yields an empty result rather than an
		// exception.
		BrokerInfo[] brokerInfoArray=serverClient.getBrokers();
		if (brokerInfoArray==null)
			return new ModelInstance[0];
		
		for (BrokerInfo brokerInfo:brokerInfoArray)
		{
			
			if (brokerInfo.territory_name==null || brokerInfo.territory_name.isEmpty()){
				//not part of any territory
				continue;
			}
			
			// Admin clients are looked up per broker name in the context, and a missing one is
			// created through createAndSetBrokerClient before the gateways are listed.
			BrokerAdminClient adminClient = brokerContext.getBrokerAdminClient(brokerInfo.broker_name);
			if (adminClient == null)
			{
				adminClient = brokerContext.createAndSetBrokerClient(brokerInfo.broker_name);
			}
			//Broker is part of territory
			
			BrokerTerritoryGatewayInfo[] gatewayInfos=adminClient.getLocalTerritoryGateways();
			
			for (BrokerTerritoryGatewayInfo gatewayInfo : gatewayInfos) {
				// Gateways that are not both local and complete are skipped. For example, broker
				// B1 in T1 with a local, complete gateway to T2 yields name "T1>T2" and an ID
				// ending in "broker=B1;remote=T2;name=T1>T2".
				if(gatewayInfo.is_local && gatewayInfo.is_complete){
					
					ModelInstance brokerGatewayModelInstance = new ModelInstance();
					brokerGatewayModelInstance.setMetaModelType(MODELTYPE);
					brokerGatewayModelInstance.setModelInstanceID(getModelInstanceID(brokerInfo.broker_name,brokerInfo.territory_name,gatewayInfo.remote_territory_name));
					brokerGatewayModelInstance.setModelName(getModelInstanceName(brokerInfo.territory_name, gatewayInfo.remote_territory_name));
					// Each instance carries an empty Properties object.
					brokerGatewayModelInstance.setModelInstanceProperties(getModelInstanceProperties());
					brokerGatewayInstances.add(brokerGatewayModelInstance);
				}
				
			}
		}
		return brokerGatewayInstances.toArray(new ModelInstance[brokerGatewayInstances.size()]);
	}

	
	private Properties getModelInstanceProperties() {
		return new Properties();
	}

	
	/**
	 * Joins the local and remote territory with '>', so T1 and T2 give "T1>T2"; a null or empty
	 * value on either side gives null.
	 */
	public String getModelInstanceName(String territoryName,String remoteTerritoryName){
		if (territoryName==null || territoryName.isEmpty())
			return null;
		if (remoteTerritoryName==null || remoteTerritoryName.isEmpty())
			return null;
		
		return territoryName + ">" + remoteTerritoryName;
	}
	
	/**
	 * Builds an ID such as "com.zallador.brokergateway;<context
	 * ID>;broker=B1;remote=T2;name=T1>T2", or null if any part is null or empty. getBrokerName and
	 * getRemoteTerritoryName parse this format, so the field tags and the ';' separator must stay
	 * in step with them.
	 */
	public String getModelInstanceID(String brokerName,String territoryName,String remoteTerritoryName){

		if (brokerName == null || brokerName.isEmpty())
			// Broker name cannot be empty
			return null;
		if (territoryName==null || territoryName.isEmpty())
			// can not  have territory name as null/empty 
			return null;
		if (remoteTerritoryName==null || remoteTerritoryName.isEmpty())
			//can not have remoteTerritoryName as null/empty 
			return null;
		
		StringBuilder instanceID= new StringBuilder();
		instanceID.append(MODELTYPE); 
		instanceID.append(";"); 
		instanceID.append(brokerContext.getInstanceID()); 
		instanceID.append(";");
		instanceID.append("broker="); 
		instanceID.append(brokerName); 
		instanceID.append(";");
		instanceID.append("remote="); 
		instanceID.append(remoteTerritoryName);  
		instanceID.append(";");
		instanceID.append("name="); 
		instanceID.append(getModelInstanceName(territoryName, remoteTerritoryName)); 
		
		return instanceID.toString();
	}
	
	
	/**
	 * Utility method to return attribute values for a list of model instances.
	 */
	public AttributeResultByObject getAttributeValues(String[] modelInstanceListToQuery, String[] attributesListToQuery) throws AttributeValueException, MonitoringContextException {
		
		// Null arrays are rejected, but null IDs inside the array are skipped, so the result gets
		// an entry only for each non-null ID. An ID listed twice is queried once per occurrence.
		if (modelInstanceListToQuery == null){
			throw new AttributeValueException(messageFormatter.getFormattedMessage("CMPBKRE0031"));
		}
		if (attributesListToQuery == null){
			throw new AttributeValueException(messageFormatter.getFormattedMessage("CMPBKRE0032"));
		}
		AttributeResultByObject attrResultByObject = new AttributeResultByObject();
		for (String modelInstanceID : modelInstanceListToQuery) {
				
			if (modelInstanceID == null){
				continue;
			}
			
			attrResultByObject.addAttributeValueToResult(modelInstanceID, getAttributeValues(modelInstanceID, attributesListToQuery));
			
		}
		return attrResultByObject;
	}
	
	/**
	 * Utility method to return attribute values for a model instance.
	 */
	public AttributeValue[] getAttributeValues(String modelInstanceID, String[] attributeList) throws MonitoringContextException {
		ArrayList<AttributeValue> attrValues = new ArrayList<AttributeValue>();
		ArrayList<String> gatewayStatsAttributes = new ArrayList<String>();
				
		// Both names are parsed out of the ID before the loop. An ID without the broker= or
		// remote= tag leaves the matching name null, and that null is passed on to the client
		// lookup and the stats call.
		String brokerName = getBrokerName(modelInstanceID);
		String remoteTerritoryName =  getRemoteTerritoryName(modelInstanceID);
		for (String attributeID : attributeList) {
			
			do // This is not a loop just to avoid using "continue"
			{
				
				if (attributeID == null)
				{
					break;
				}
				
				
				// Gateway stats attributes are only collected here and answered together after the
				// loop, so they come after every other attribute in the result whatever their
				// order in the request. A null attribute ID produces no entry at all.
				if (attributeID.startsWith(GatewayStatsPrefix))
				{
					gatewayStatsAttributes.add(attributeID);
					break;
				}
				
				AttributeValue attrValue = getAttributeValue(brokerName,attributeID);
				attrValues.add(attrValue);
				
				break;
			}
			while (false);
		}
		
		
		
		// The stats call is made only when at least one gateway stats attribute was requested.
		if (!gatewayStatsAttributes.isEmpty())
		{
			attrValues.addAll(getBrokerGatewayStatsAttributeValues(brokerName, remoteTerritoryName,gatewayStatsAttributes));
		}
		
		
		return attrValues.toArray(new AttributeValue[attrValues.size()]);
	}
	
	
	private ArrayList<AttributeValue> getBrokerGatewayStatsAttributeValues(String brokerName,String remoteTerritoryName,ArrayList<String> gatewayAttributes) throws MonitoringContextException {
		
		BrokerEvent gatewayStatsEvent = null;
		// A MonitoringContextException from obtaining or creating the admin client propagates. A
		// BrokerException from the stats call instead becomes one error value per requested
		// attribute, carrying the exception's localized message.
		BrokerAdminClient adminClient  = brokerContext.getBrokerAdminClient(brokerName);
		BrokerAttributeValueUtil brokerAttrUtil = new BrokerAttributeValueUtil();
		
		if (adminClient == null)
		{
			adminClient = brokerContext.createAndSetBrokerClient(brokerName);
		}
		
		try{
			gatewayStatsEvent = adminClient.getTerritoryGatewayStats(remoteTerritoryName);
		}
		catch(BrokerException e)
		{
			
			return brokerAttrUtil.populateAttributeValues(gatewayAttributes, null, e.getLocalizedMessage());	
		}	
		
		return brokerAttrUtil.populateAttributeValues(gatewayAttributes, gatewayStatsEvent);	
	}
	
	/**
	 * Every attribute outside the gateway stats prefix gets a null value and the CMPBKRE0033 error
	 * message, without contacting the broker.
	 */
	private AttributeValue getAttributeValue(String brokerName,String attributeID){
		
		AttributeValue attrValue = new AttributeValue();
		attrValue.setAttrID(attributeID);
		attrValue.setAttrValue(null);
		attrValue.setAttrException(messageFormatter.getFormattedMessage("CMPBKRE0033"));
		return attrValue;
	}
	
	private String getBrokerName(String metaModelID)
	{
		String brokerName = null;
		// Splits the ID on ';' and returns the text after "broker=" in the first token that
		// contains it, so "broker=B1" gives "B1"; returns null when no token has the tag.
		StringTokenizer tokenizer = new StringTokenizer(metaModelID, ";");
		while (tokenizer.hasMoreTokens())
		{
			String token = tokenizer.nextToken();
			int lastIndex = token.lastIndexOf("broker="); 
			if (lastIndex >= 0)
			{
				brokerName = token.substring(lastIndex + "broker=".length());
				break;
			}
		}
		return brokerName;
	}
	
	private String getRemoteTerritoryName(String metaModelID)
	{
		String remoteTerritoryName = null;
		// Same parsing as getBrokerName, but for the "remote=" tag, so "remote=T2" gives "T2"; the
		// first matching token wins.
		StringTokenizer tokenizer = new StringTokenizer(metaModelID, ";");
		while (tokenizer.hasMoreTokens())
		{
			String token = tokenizer.nextToken();
			int lastIndex = token.lastIndexOf("remote="); 
			if (lastIndex >= 0)
			{
				remoteTerritoryName = token.substring(lastIndex + "remote=".length());
				break;
			}
		}
		return remoteTerritoryName;
	}
}

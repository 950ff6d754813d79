/*
 * Publishes every broker on one broker server as a monitored model instance, links each to the
 * broker server instance as its child, and answers attribute queries for those brokers. Listing
 * and relation building follow the same path: get or create the server client from the
 * BrokerMonitoringContext, list its brokers, and derive each ID with getModelInstanceID. Attribute
 * queries recover the broker name from the ID's last segment and answer name and description
 * attributes one by one. Broker stats and queue stats attributes are grouped, so each group costs
 * one set of admin calls. Queue stats are computed locally by counting client, territory forward
 * and gateway queues and deciding which of them are stalled.
 */
package com.zallador.cmp.brokerprovider.model;

import COM.activesw.api.client.BrokerAdminClient;
import COM.activesw.api.client.BrokerClientInfo;
import COM.activesw.api.client.BrokerDate;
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
import com.zallador.cmp.provider.model.ModelInstanceRelation;
import com.zallador.cmp.provider.relation.RelationType;

import java.util.ArrayList;
import java.util.Date;
import java.util.Properties;

/**
 * Exposes a broker as a model.
 */

public class BrokerModel {

	/**
	 * Shared source of clients and of the instance ID embedded in every broker ID; set once by the
	 * constructor.
	 */
	private BrokerMonitoringContext brokerContext;
	public static final String MODELTYPE_BROKER = "com.zallador.broker";
	private ResourceMessageFormatter messageFormatter = new ResourceMessageFormatter();
	
	/**
	 * Attribute IDs starting with this prefix are answered from one getBrokerStats event.
	 */
	static String BrokerStatsPrefix="broker.brokerstats";
	
	/**
	 * Attribute IDs starting with this prefix are computed by getQueueStatsAttributeValues rather
	 * than read directly from a broker event.
	 */
	static String QueueStatsPrefix="broker.queuestats";

	public BrokerModel(BrokerMonitoringContext context) {

		// Unlike BrokerGatewayModel, this class reports a null context with an unchecked
		// IllegalArgumentException.
		if (context == null)
			throw new IllegalArgumentException(
					messageFormatter.getFormattedMessage("CMPBKRE0034"));
		brokerContext = context;
	}

	/**
	 * Returns all broker instances.
	 */
	public ModelInstance[] getModelInstance()
			throws MonitoringContextException, BrokerException {

		ArrayList<ModelInstance> brokerInstances = new ArrayList<ModelInstance>();
		BrokerServerClient serverClient  = brokerContext.getBrokerServerClient();
		// If the broker server client is null (No connection) try to create a new
		// connection. 
		if (serverClient == null)
		{
			serverClient = brokerContext.createAndSetServerClient();
		}
		// Unlike the gateway model, every broker is listed, whether or not it belongs to a
		// territory; a null array gives an empty result.
		BrokerInfo[] brokerInfoArray = serverClient.getBrokers(); 

		if (brokerInfoArray == null)
			return new ModelInstance[0];

		for (int count = 0; count < brokerInfoArray.length; count++) {
			BrokerInfo brokerInfo = brokerInfoArray[count];
			ModelInstance brokerModelInstance = new ModelInstance();
			brokerModelInstance.setMetaModelType(MODELTYPE_BROKER);
			brokerModelInstance
					.setModelInstanceID(getModelInstanceID(brokerInfo.broker_name));
			brokerModelInstance
					.setModelName(getModelInstanceName(brokerInfo.broker_name));
			brokerModelInstance.setModelInstanceProperties(getModelInstanceProperties(brokerInfo.broker_name));
			brokerInstances.add(brokerModelInstance);
		}
		return brokerInstances
				.toArray(new ModelInstance[brokerInstances.size()]);

	}

	
	/**
	 * Returns instance relations between the broker server model and its brokers.
	 */
	public ModelInstanceRelation[] getModelInstanceRelation()
			throws MonitoringContextException, BrokerException, ModelException {
		
		ArrayList<ModelInstanceRelation> brokerRelations = new ArrayList<ModelInstanceRelation>();
		BrokerServerClient serverClient = brokerContext.getBrokerServerClient();
		// If the broker server client is null (Connection is not set)
		// try to create a new connection
		if (serverClient == null)
		{
			serverClient = brokerContext.createAndSetServerClient();
		}
		BrokerInfo[] brokerInfoArray = serverClient.getBrokers();

		if (brokerInfoArray == null){
				return new ModelInstanceRelation[0];
		}
		// The parent ID comes from a BrokerServerModel built on the same context, so every
		// relation shares that one primary ID and has one broker ID as its secondary.
		BrokerServerModel serverModel = new BrokerServerModel(brokerContext);
		String brokerServerInstanceID =serverModel.getModelInstanceID();

		for (int count = 0; count < brokerInfoArray.length; count++) {
			BrokerInfo brokerInfo = brokerInfoArray[count];
			ModelInstanceRelation brokerInstanceRelation
									= new ModelInstanceRelation();
			brokerInstanceRelation.setRelationType(RelationType.PARENTCHILD);
			brokerInstanceRelation.setPrimaryInstanceID(brokerServerInstanceID);
			brokerInstanceRelation.setSecondaryInstanceID(getModelInstanceID(brokerInfo.broker_name));
			brokerRelations.add(brokerInstanceRelation);
		}
		return brokerRelations
				.toArray(new ModelInstanceRelation[brokerRelations.size()]);
	}
	
	/**
	 * Returns model properties
	 */
	public Properties getModelInstanceProperties(String brokerName)
	{
		// The broker name is stored under the key "broker".
		Properties modelInstanceProps = new Properties();
		modelInstanceProps.put("broker", brokerName);
		return modelInstanceProps;
	}
	
	/**
	 * Returns display name of model
	 */
	public String getModelInstanceName(String brokerName) {
		return brokerName;
	}
	
	/**
	 * Returns id of model
	 */
	public String getModelInstanceID(String brokerName) {

		// Builds "com.zallador.broker;<context ID>;<broker name>", or null for a null or empty
		// name.
		if (brokerName != null && !brokerName.isEmpty()) {

			StringBuilder instanceID = new StringBuilder();

			instanceID.append(MODELTYPE_BROKER);
			instanceID.append(";");
			instanceID.append(brokerContext.getInstanceID());
			instanceID.append(";");
			instanceID.append(brokerName);

			return instanceID.toString();
		}
		return null;
	}
		
	/**
	 * Utility method to return attribute values for a list of model instances.
	 */
	
	public AttributeResultByObject getAttributeValues(
			String[] modelInstanceListToQuery, String[] attributesListToQuery)
			throws AttributeValueException, MonitoringContextException {

		if (modelInstanceListToQuery == null) {
			throw new AttributeValueException(
					messageFormatter.getFormattedMessage("CMPBKRE0035"));
		}

		if (attributesListToQuery == null) {

			throw new AttributeValueException(
					messageFormatter.getFormattedMessage("CMPBKRE0036"));
		}

		AttributeResultByObject attrResultByObject = new AttributeResultByObject();
		// Null IDs in the request are skipped; null arrays are rejected with CMPBKRE0035 and
		// CMPBKRE0036.
		for (String modelInstanceID : modelInstanceListToQuery) {

			if (modelInstanceID == null) {
				continue;
			}

			attrResultByObject.addAttributeValueToResult(modelInstanceID,
					getAttributeValues(modelInstanceID, attributesListToQuery));
		}
		return attrResultByObject;
	}

	/**
	 * Utility method to return attribute values for a model instance.
	 */
	public AttributeValue[] getAttributeValues(String modelInstanceID, String[] attributeList)
	throws MonitoringContextException
	{
		
		ArrayList<AttributeValue> attrValues							= new ArrayList<AttributeValue>();

		ArrayList<String> brokerStatsAttributes							= new ArrayList<String>();

		ArrayList<String> queueStatsAttributes							= new ArrayList<String>();

		// The broker name is parsed once and shared by every attribute of this instance.
		String brokerName												= getBrokerName(modelInstanceID);


		for (String attributeID : attributeList) {

			do // This is not a loop just to avoid using "continue"
			{

				if (attributeID == null)
				{
					break;
				}

				// Stats attributes are deferred and appended after the loop, broker stats before
				// queue stats, so the result order can differ from the request order. A null
				// attribute ID produces no entry.
				if (attributeID.startsWith(BrokerStatsPrefix))
				{
					brokerStatsAttributes.add(attributeID);
					break;
				}

				if (attributeID.startsWith(QueueStatsPrefix))
				{
					queueStatsAttributes.add(attributeID);
					break;
				}

				AttributeValue attrValue									= getAttributeValue(brokerName,attributeID);

				attrValues.add(attrValue);

				break;
			}
			while (false);

		}

		// Each group makes its admin calls only when at least one of its attributes was requested.
		if (!brokerStatsAttributes.isEmpty())
		{

			attrValues.addAll(getBrokerStatsAttributeValues(brokerName, brokerStatsAttributes));

		}
		
		if (!queueStatsAttributes.isEmpty())
		{
			attrValues.addAll(getQueueStatsAttributeValues(brokerName, queueStatsAttributes));
		}

		return attrValues.toArray(new AttributeValue[attrValues.size()]);
	}

	private String getBrokerName(String modelInstanceID){
		
		// The broker name is whatever follows the last ';' in an ID from getModelInstanceID, so
		// "com.zallador.broker;<context ID>;B1" gives "B1". With no ';', or one only at index 0,
		// it gives null.
		int index=modelInstanceID.lastIndexOf(";");
		if(index > 0)
		    return	modelInstanceID.substring(index + 1);
		return null;
	}
	
	private ArrayList<AttributeValue> getBrokerStatsAttributeValues(String brokerName,ArrayList<String> brokerStatsAttributes) throws MonitoringContextException {

		// A failure to look up or create the client surfaces as a MonitoringContextException. A
		// BrokerException from getBrokerStats instead becomes one error value per requested
		// attribute.
		BrokerAdminClient adminClient							= brokerContext.getBrokerAdminClient(brokerName);
		BrokerAttributeValueUtil brokerAttrUtil 				= new BrokerAttributeValueUtil();
		if(adminClient == null )
		{
			adminClient											= brokerContext.createAndSetBrokerClient(brokerName);
		}

		BrokerEvent statsEvent 									= null;
		try{
			statsEvent= adminClient.getBrokerStats();
		}catch (BrokerException e)
		{
			return brokerAttrUtil.populateAttributeValues(brokerStatsAttributes, null, e.getLocalizedMessage());

		}
		return brokerAttrUtil.populateAttributeValues(brokerStatsAttributes, statsEvent);

	}

	private ArrayList<AttributeValue> getQueueStatsAttributeValues(String brokerName,ArrayList<String> queueStatsAttributes) throws MonitoringContextException {

		BrokerAdminClient adminClient;
		BrokerAttributeValueUtil brokerAttrUtil			= new BrokerAttributeValueUtil();
		adminClient										= brokerContext.getBrokerAdminClient(brokerName);

		if (adminClient == null)
		{
			adminClient 								= brokerContext.createAndSetBrokerClient(brokerName);
		}

		// The outer try turns any other exception, such as a queueLength that is not a number,
		// into an error value for every queue attribute. The inner try does the same for a
		// BrokerException while the clients are being listed.
		try{
			String [] clientIds							= null;
			int stalledQueues							= 0;
			int queuelength								= 0;
			long queues									= 0;
			BrokerDate lastRetrievedTime				= null;
			BrokerEvent[] clientStats					= null;
			BrokerClientInfo[] clientInfos				= null;
			ArrayList<AttributeValue> attrValues		= new ArrayList<AttributeValue>();
			AttributeValue attrValue					= null;
			//*****************************
			// Client Queues  
			//*************************************
			try{

				// Each client ID counts as one queue. Stats and infos are fetched for the same ID
				// array, and the code pairs clientStats[i] with clientInfos[i].
				clientIds = adminClient.getClientIds();
				if(clientIds!=null)
				{
					clientStats	= adminClient.getClientStatsByIds(clientIds);
					queues += clientIds.length;
					clientInfos	= adminClient.getClientInfosById(clientIds);
				}
				if(clientStats!=null)
				{
					for(int i=0;i<clientStats.length;i++)
					{
						// queueLength is read through the string form of the field value.
						queuelength = Integer.parseInt(clientStats[i].getField("queueLength").value.toString());
						lastRetrievedTime = clientStats[i].getDateField("lastEventRetrieveTime");

						// A client queue counts as stalled only if it holds events and has at
						// least one session, and its last retrieval time is either missing or more
						// than 5 whole minutes from now. For example, 420000 ms gives 7 minutes
						// and counts, while 5 min 59 s gives 5 and does not.
						if(queuelength>0 && clientInfos[i].sessions.length>0)
						{
							if(lastRetrievedTime == null || lastRetrievedTime.toString().length()==0)
								{stalledQueues++;}
							else
							{
								if(Math.abs(new Date().getTime()-lastRetrievedTime.getJavaDate().getTime())/(60 * 1000)>5){stalledQueues++;}
							}
						}
					}
				}


				//*************************************
				// Territory forward Queues
				//************************************
				try{

					// Any exception here ends only this section and keeps the counts gathered so
					// far. The loop adds one queue for each index from 0 to length-2, so a
					// territory of 3 brokers adds 2, each read from brokers[i] fields of one
					// territory stats event.
					BrokerInfo[] brokersInTerr = adminClient.getBrokersInTerritory();
					if(brokersInTerr != null)
					{
						BrokerEvent event = adminClient.getTerritoryStats();
						for(int i=0;i<brokersInTerr.length-1;i++)
						{

							queues += 1;
							long forwardQueueLength = event.getLongField("brokers["+i+"].queueLength");
							BrokerDate lastEventRetrieveTime = event.getDateField("brokers["+i+"].lastEventReceiveTime");

							// The same stall rule as for clients applies here, without the session
							// check and using the last receive time.
							if(forwardQueueLength>0){

								if(lastEventRetrieveTime == null || lastEventRetrieveTime.toString().length() == 0){stalledQueues = stalledQueues+1;}
								else{

									if(Math.abs(new Date().getTime()-lastEventRetrieveTime.getJavaDate().getTime())/(60 * 1000) > 5) {stalledQueues = stalledQueues +1;}

								}
							}
						}
					}

				}
				catch(BrokerException e){} catch (Exception e) {}

				//*************************************
				// Gateway Queues
				//
				//************************************	
				try
				{
					// Every gateway returned by getLocalTerritoryGateways is examined with one
					// stats call per remote territory. A gateway counts as a queue only when its
					// stats event is not null, and any exception ends this section only.
					BrokerTerritoryGatewayInfo[] territoryGateways 	= adminClient.getLocalTerritoryGateways();

					if( territoryGateways != null && territoryGateways.length > 0)
					{
						for( BrokerTerritoryGatewayInfo terrGateway: territoryGateways)
						{

							BrokerEvent gatewayEvent = adminClient.getTerritoryGatewayStats(terrGateway.remote_territory_name);
							if(gatewayEvent!=null)
							{

								queues += 1;
								long forwardQueueLength = gatewayEvent.getLongField("queueLength");
								BrokerDate lastEventRetrieveTime	= gatewayEvent.getDateField("lastEventReceiveTime");
								if(forwardQueueLength>0){

									if(lastEventRetrieveTime == null || lastEventRetrieveTime.toString().length() == 0){stalledQueues++;}
									else{

										if(Math.abs(new Date().getTime()-lastEventRetrieveTime.getJavaDate().getTime())/(60 * 1000) > 5){stalledQueues++;}

									}


								}	



							}
						}
					}

				}catch (BrokerException e) {}
				catch(Exception ex) {}


				// set attribute values
				for (String attributeName : queueStatsAttributes)
				{
					attrValue									= new AttributeValue();
					attrValue.setAttrID(attributeName);
					String realAttributeName					= attributeName;
					// Only the text after the last '.' selects the value, so
					// "broker.queuestats.noOfQueues" maps to noOfQueues. Names other than
					// stalledQueues and noOfQueues are returned with just their ID set.
					int index									= attributeName.lastIndexOf(".");
					if(index > 0)
					{
						realAttributeName						= attributeName.substring(index+1);
					}

					if ("stalledQueues".equals(realAttributeName))
					{
						attrValue.setAttrValue(String.valueOf(stalledQueues));
					}
					else if ("noOfQueues".equals(realAttributeName))
					{
						attrValue.setAttrValue(String.valueOf(queues));
					}
					attrValues.add(attrValue);
				}
				return attrValues;
			}catch(BrokerException e)
			{

				return brokerAttrUtil.populateAttributeValues(queueStatsAttributes, null, e.getLocalizedMessage());
			}

		}
		catch(Exception ex){

			return brokerAttrUtil.populateAttributeValues(queueStatsAttributes, null, ex.getLocalizedMessage());
		}

	}

	private AttributeValue getAttributeValue(String brokerName,String attributeID) throws MonitoringContextException
	{

		// A null or empty broker name or attribute ID returns null without contacting the broker,
		// and the caller adds that null to its result list.
		if (brokerName == null || brokerName.isEmpty())
		{
			return null;
		}

		if (attributeID == null || attributeID.isEmpty())
		{
			return null;
		}

		BrokerAdminClient adminClient						= brokerContext.getBrokerAdminClient(brokerName);

		if (adminClient == null)
		{
			adminClient										= brokerContext.createAndSetBrokerClient(brokerName);
		}

		AttributeValue attrValue							= new AttributeValue();
		attrValue.setAttrID(attributeID);

		try {
			// Only broker.BrokerName and broker.BrokerDescription are read from the broker; any
			// other ID gets the CMPBKRE0037 error message and no value.
			if (attributeID.equals("broker.BrokerName"))
			{
				attrValue.setAttrValue(adminClient.getBrokerName());
			}
			else if (attributeID.equals("broker.BrokerDescription"))
			{
				attrValue.setAttrValue(adminClient.getBrokerDescription());
			}
			else
			{
				attrValue.setAttrException(messageFormatter.getFormattedMessage("CMPBKRE0037"));
			}

		} catch (BrokerException e) 
		{

			// A BrokerException from either call is reported in the returned value instead of
			// propagating.
			attrValue.setAttrValue(null);
			attrValue.setAttrException(e.getLocalizedMessage());
			return attrValue;
		}
		return attrValue;
	}


}

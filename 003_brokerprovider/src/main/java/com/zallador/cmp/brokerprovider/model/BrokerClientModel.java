/*
 * Exposes the clients connected to each broker on a broker server as monitorable model instances,
 * their parent-child links to broker instances, and their attribute values. Discovery walks the
 * server client's broker list, then each broker's admin client and its client infos, and builds
 * one instance and one relation per client with IDs from getModelInstanceID. Attribute queries go
 * the other way: they parse the broker and client names back out of such an ID and ask that
 * broker's admin client. Server and admin clients come from the shared BrokerMonitoringContext,
 * which creates one on first need.
 */
package com.zallador.cmp.brokerprovider.model;

import COM.activesw.api.client.BrokerAdminClient;
import COM.activesw.api.client.BrokerClientInfo;
import COM.activesw.api.client.BrokerEvent;
import COM.activesw.api.client.BrokerException;
import COM.activesw.api.client.BrokerInfo;
import COM.activesw.api.client.BrokerServerClient;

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
import java.util.Properties;
import java.util.StringTokenizer;

public class BrokerClientModel
{
	/**
	 * Serves both as the instance's meta-model type and as the first segment of every ID built by
	 * getModelInstanceID.
	 */
	public static final String MODELTYPE_BROKERCLIENT = "com.zallador.brokerclient";
	/**
	 * Attribute IDs beginning with this text are gathered and answered from one client stats
	 * event. Every other ID is answered from the client info, with one lookup per attribute.
	 */
	public static final String ClientStatsPrefix = "brokerclient.ClientStats";

	private BrokerMonitoringContext brokerContext;
	/**
	 * This is created in the field initializer, which runs before the constructor body, so it is
	 * ready for the null-context message thrown there.
	 */
	private ResourceMessageFormatter messageFormatter = new ResourceMessageFormatter();

	/**
	 * Rejects a null context up front, because every query method reads brokers and clients
	 * through it.
	 */
	public BrokerClientModel(BrokerMonitoringContext context) throws ModelException
	{
		if(context == null)
		{
			throw new ModelException(messageFormatter.getFormattedMessage("CMPBKRE0021"));
		}

		this.brokerContext = context;
	}

	public ModelInstance[] getModelInstance() throws MonitoringContextException, BrokerException
	{
		ArrayList<ModelInstance> brokerClientInstances = new ArrayList<ModelInstance>();

		// Reuses the context's server client and asks the context to create one only when none is
		// held yet. The same get-or-create step guards each broker's admin client below.
		BrokerServerClient serverClient = this.brokerContext.getBrokerServerClient();
		if(serverClient == null)
		{
			serverClient = this.brokerContext.createAndSetServerClient();
		}

		BrokerInfo[] brokerInfoArray = serverClient.getBrokers();
		// A null broker list yields an empty array rather than null, so callers can iterate the
		// result directly.
		if(brokerInfoArray == null)
		{
			return new ModelInstance[0];
		}

		for (BrokerInfo brokerInfo : brokerInfoArray)
		{
			BrokerAdminClient adminClient = this.brokerContext.getBrokerAdminClient(brokerInfo.broker_name);
			if(adminClient == null)
			{
				adminClient = this.brokerContext.createAndSetBrokerClient(brokerInfo.broker_name);
			}

			BrokerClientInfo[] clientInfos = adminClient.getClientInfosById(null);

			for (BrokerClientInfo clientInfo : clientInfos)
			{
				ModelInstance brokerClientModelInstance = new ModelInstance();

				brokerClientModelInstance.setMetaModelType(MODELTYPE_BROKERCLIENT);
				// The ID and the name both come from client_id, and getModelInstanceRelation
				// builds its secondary IDs from the same inputs, so each relation points at an
				// instance listed here.
				brokerClientModelInstance.setModelInstanceID(getModelInstanceID(brokerInfo.broker_name, clientInfo.client_id));
				brokerClientModelInstance.setModelName(getModelInstanceName(clientInfo.client_id));
				// Each instance gets its own new, empty Properties object.
				brokerClientModelInstance.setModelInstanceProperties(getModelInstanceProperties());

				brokerClientInstances.add(brokerClientModelInstance);
			}
		}

		return brokerClientInstances.toArray(new ModelInstance[brokerClientInstances.size()]);
	}

	/**
	 * Repeats the broker and client walk of getModelInstance but produces one PARENTCHILD relation
	 * per client instead of an instance. The broker's ID is the primary and the client's ID is the
	 * secondary.
	 */
	public ModelInstanceRelation[] getModelInstanceRelation() throws MonitoringContextException, BrokerException
	{
		ArrayList<ModelInstanceRelation> brokerClientRelations = new ArrayList<>();

		BrokerServerClient serverClient = this.brokerContext.getBrokerServerClient();
		if(serverClient == null)
		{
			serverClient = this.brokerContext.createAndSetServerClient();
		}

		BrokerInfo[] brokerInfoArray = serverClient.getBrokers();
		if(brokerInfoArray == null)
		{
			return new ModelInstanceRelation[0];
		}

		for (BrokerInfo brokerInfo : brokerInfoArray)
		{
			BrokerAdminClient adminClient = this.brokerContext.getBrokerAdminClient(brokerInfo.broker_name);
			if(adminClient == null)
			{
				adminClient = this.brokerContext.createAndSetBrokerClient(brokerInfo.broker_name);
			}

			BrokerModel brokerModel = new BrokerModel(this.brokerContext);
			// BrokerModel builds the parent ID from the broker name alone, once per broker, and
			// all of that broker's client relations share it.
			String brokerInstanceID = brokerModel.getModelInstanceID(brokerInfo.broker_name);

			BrokerClientInfo[] clientInfos = adminClient.getClientInfosById(null);

			for (BrokerClientInfo clientInfo : clientInfos)
			{
				ModelInstanceRelation brokerClientInstanceRelation = new ModelInstanceRelation();

				brokerClientInstanceRelation.setRelationType(RelationType.PARENTCHILD);
				brokerClientInstanceRelation.setPrimaryInstanceID(brokerInstanceID);
				brokerClientInstanceRelation.setSecondaryInstanceID(getModelInstanceID(brokerInfo.broker_name, clientInfo.client_id));

				brokerClientRelations.add(brokerClientInstanceRelation);
			}
		}

		return brokerClientRelations.toArray(new ModelInstanceRelation[brokerClientRelations.size()]);

	}

	private Properties getModelInstanceProperties()
	{
		return new Properties();
	}

	/**
	 * Uses the client ID itself as the display name; null or empty input gives null.
	 */
	public String getModelInstanceName(String clientID)
	{
		if ((clientID != null) && (!clientID.isEmpty()))
			return clientID;

		return null;
	}

	/**
	 * Returns null if either name is null or empty, so no ID is built with a missing segment.
	 */
	public String getModelInstanceID(String brokerName, String clientID)
	{
		if ((brokerName == null) || (brokerName.isEmpty()))
		{
			return null;
		}
		if ((clientID == null) || (clientID.isEmpty()))
		{
			return null;
		}

		// The ID layout is type;contextInstanceID;broker=<brokerName>;name=<clientID>. For
		// example, broker B1 and client c1 under context ID X give
		// "com.zallador.brokerclient;X;broker=B1;name=c1". getBrokerName and getBrokerClientName
		// split this on ';' and look for the markers, so keep the separators and marker text in
		// step with them.
		StringBuilder instanceID = new StringBuilder();
		instanceID.append(MODELTYPE_BROKERCLIENT);
		instanceID.append(";");
		instanceID.append(this.brokerContext.getInstanceID());
		instanceID.append(";");
		instanceID.append("broker=");
		instanceID.append(brokerName);
		instanceID.append(";");
		instanceID.append("name=");
		instanceID.append(clientID);

		return instanceID.toString();
	}

	/**
	 * Null arrays are rejected with formatted messages, while null entries inside the instance
	 * list are skipped. Each remaining ID is answered on its own by the single-instance overload
	 * and stored in the result under that ID.
	 */
	public AttributeResultByObject getAttributeValues(String[] modelInstanceListToQuery, String[] attributesListToQuery) throws AttributeValueException, MonitoringContextException
	{
		if (modelInstanceListToQuery == null)
		{
			throw new AttributeValueException(messageFormatter.getFormattedMessage("CMPBKRE0022"));
		}

		if (attributesListToQuery == null)
		{
			throw new AttributeValueException(messageFormatter.getFormattedMessage("CMPBKRE0023"));
		}

		AttributeResultByObject attrResultByObject = new AttributeResultByObject();
		for (String modelInstanceID : modelInstanceListToQuery)
		{
			if (modelInstanceID != null)
			{
				attrResultByObject.addAttributeValueToResult(modelInstanceID, getAttributeValues(modelInstanceID, attributesListToQuery));
			}
		}
		return attrResultByObject;
	}

	/**
	 * Splits the requested attributes into two groups: stats attributes are collected and fetched
	 * together after the loop, and the others are resolved one by one as they are met. The
	 * returned array therefore lists the non-stats values in request order, followed by the stats
	 * values. Null attribute IDs are dropped.
	 */
	public AttributeValue[] getAttributeValues(String modelInstanceID, String[] attributeList) throws MonitoringContextException
	{
		ArrayList<AttributeValue> attrValues = new ArrayList<>();
		ArrayList<String> clientStatsAttributes = new ArrayList<String>();

		// Both names are recovered by parsing modelInstanceID, so an ID that lacks the broker= or
		// name= segment leaves that name null.
		String brokerName = getBrokerName(modelInstanceID);
		String brokerClientName = getBrokerClientName(modelInstanceID);

		for (String attributeID : attributeList)
		{
			if (attributeID != null)
			{
				if(attributeID.startsWith(ClientStatsPrefix))
				{
					clientStatsAttributes.add(attributeID);
				}
				else
				{
					attrValues.add(getAttributeValue(brokerName, brokerClientName, attributeID));
				}
			}
		}

		if(!clientStatsAttributes.isEmpty())
		{
			attrValues.addAll(getBrokerClientStatsAttributeValues(brokerName, brokerClientName, clientStatsAttributes));
		}

		return attrValues.toArray(new AttributeValue[attrValues.size()]);
	}

	/**
	 * Makes one getClientStatsById call for the whole group. If that call throws BrokerException,
	 * the method does not pass the error on. It still hands the attribute list to
	 * populateAttributeValues, together with a null event and the exception's localized message.
	 */
	private ArrayList<AttributeValue> getBrokerClientStatsAttributeValues(String brokerName, String clientName, ArrayList<String> brokerClientAttributes) throws MonitoringContextException
	{

		BrokerAdminClient adminClient = this.brokerContext.getBrokerAdminClient(brokerName);
		if(adminClient == null)
		{
			adminClient = this.brokerContext.createAndSetBrokerClient(brokerName);
		}

		BrokerEvent clientStatsEvent = null;

		BrokerAttributeValueUtil brokerAttrUtil = new BrokerAttributeValueUtil();

		try
		{
			clientStatsEvent = adminClient.getClientStatsById(clientName);
		}
		catch (BrokerException e)
		{
			return brokerAttrUtil.populateAttributeValues(brokerClientAttributes, null, e.getLocalizedMessage());
		}


		return brokerAttrUtil.populateAttributeValues(brokerClientAttributes, clientStatsEvent);
	}

	/**
	 * Returns null without contacting the broker when any of the three inputs is null or empty.
	 * Otherwise it returns an AttributeValue with the requested ID set.
	 */
	private AttributeValue getAttributeValue(String brokerName, String brokerClientName, String attributeID) throws MonitoringContextException
	{
		if ((brokerName == null) || (brokerName.isEmpty()))
		{
			return null;
		}

		if ((brokerClientName == null) || (brokerClientName.isEmpty()))
		{
			return null;
		}

		if ((attributeID == null) || (attributeID.isEmpty()))
		{
			return null;
		}

		BrokerAdminClient adminClient = this.brokerContext.getBrokerAdminClient(brokerName);
		if(adminClient == null)
		{
			adminClient = this.brokerContext.createAndSetBrokerClient(brokerName);
		}

		AttributeValue attrValue = new AttributeValue();
		attrValue.setAttrID(attributeID);

		try
		{
			// The client info is fetched for every attribute, including brokerclient.Name. That
			// value comes from the parsed name, yet a failed lookup still marks it with the
			// exception.
			BrokerClientInfo clientInfo = adminClient.getClientInfoById(brokerClientName);

			if(attributeID.equals("brokerclient.ClientGroup"))
			{
				attrValue.setAttrValue(clientInfo.client_group);
			}
			else if(attributeID.equals("brokerclient.ApplicationName"))
			{
				attrValue.setAttrValue(clientInfo.app_name);
			}
			else if(attributeID.equals("brokerclient.CanShareState"))
			{
				// Non-string fields are converted with String.valueOf, so every value is stored as
				// text.
				attrValue.setAttrValue(String.valueOf(clientInfo.can_share_state));
			}
			else if(attributeID.equals("brokerclient.StateShareLimit"))
			{
				attrValue.setAttrValue(String.valueOf(clientInfo.state_share_limit));
			}
			else if(attributeID.equals("brokerclient.SharedEventOrdering"))
			{
				attrValue.setAttrValue(clientInfo.shared_event_ordering);
			}
			else if(attributeID.equals("brokerclient.ForcedReconnect"))
			{
				attrValue.setAttrValue(String.valueOf(clientInfo.forced_reconnect));
			}
			else if(attributeID.equals("brokerclient.AckVolatile"))
			{
				attrValue.setAttrValue(String.valueOf(clientInfo.ack_volatile));
			}
			else if(attributeID.equals("brokerclient.ClientStorage"))
			{
				attrValue.setAttrValue(clientInfo.client_storage);
			}
			else if(attributeID.equals("brokerclient.ClientLifecycle"))
			{
				attrValue.setAttrValue(clientInfo.client_lifecycle);
			}
			else if(attributeID.equals("brokerclient.HighPubSeqn"))
			{
				attrValue.setAttrValue(String.valueOf(clientInfo.high_pub_seqn));
			}
			else if(attributeID.equals("brokerclient.Name"))
			{
				attrValue.setAttrValue(String.valueOf(brokerClientName));
			}
			else
			{
				// An attribute ID not matched above gets no value, only the CMPBKRE0024 message.
				attrValue.setAttrException(messageFormatter.getFormattedMessage("CMPBKRE0024"));
			}
		}
		catch (BrokerException e)
		{
			// A failed lookup sets the value to null and records the broker's localized message on
			// the attribute.
			attrValue.setAttrValue(null);
			attrValue.setAttrException(e.getLocalizedMessage());
		}

		return attrValue;
	}

	/**
	 * Takes the text after the last "broker=" in the first ';'-separated token that contains it.
	 * For example, "com.zallador.brokerclient;X;broker=B1;name=c1" gives "B1". If no token
	 * contains it, the result is null.
	 */
	private String getBrokerName(String metaModelID)
	{
		String brokerName = null;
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

	/**
	 * Works like getBrokerName but scans for "name=": the example ID above gives "c1" from its
	 * fourth token.
	 */
	private String getBrokerClientName(String metaModelID)
	{
		String brokerClientName = null;
		StringTokenizer tokenizer = new StringTokenizer(metaModelID, ";");
		while (tokenizer.hasMoreTokens())
		{
			String token = tokenizer.nextToken();
			int lastIndex = token.lastIndexOf("name=");
			if (lastIndex >= 0)
			{
				brokerClientName = token.substring(lastIndex + "name=".length());
				break;
			}
		}
		return brokerClientName;
	}
}

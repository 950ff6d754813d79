/*
 * Builds monitoring model data for pairs of brokers that share a territory. Each broker on the
 * server that belongs to a territory is paired with each other broker that its admin client lists
 * in that territory. getModelInstance and getModelInstanceRelation walk the same
 * server-then-territory loops, so they produce matching pair IDs, and each relation links the
 * territory's ID from BrokerTerritoryModel to a pair ID. getAttributeValues works in the reverse
 * direction: it parses the local and remote broker names back out of such an ID and fetches
 * territory statistics through the local broker's admin client. Server and admin clients are taken
 * from the shared BrokerMonitoringContext, and are created there when it has none cached.
 */
package com.zallador.cmp.brokerprovider.model;

import COM.activesw.api.client.BrokerAdminClient;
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

public class TerritoryBrokerModel {

	/**
	 * Supplies the server client, the per-broker admin clients and the context ID that is embedded
	 * in each instance ID. It is set only in the constructor, which rejects null.
	 */
	private BrokerMonitoringContext brokerContext;
	/**
	 * Written both as the meta model type and as the first field of each instance ID.
	 */
	public static final String MODELTYPE = "com.zallador.territorybroker";
	/**
	 * Attribute IDs that start with this prefix are answered from the territory statistics event.
	 * All other attribute IDs get an error value.
	 */
	public static final String TerritoryStatsPrefix = "territorybroker.TerritoryStats";

	private ResourceMessageFormatter messageFormatter = new ResourceMessageFormatter();

	/**
	 * Rejects a null context with message CMPBKRE0050, so the other methods can use brokerContext
	 * without null checks.
	 */
	public TerritoryBrokerModel(
			BrokerMonitoringContext context)
			throws ModelException {

		if (context == null) {
			throw new ModelException(messageFormatter
					.getFormattedMessage("CMPBKRE0050"));
		}

		this.brokerContext = context;
	}

	public ModelInstance[] getModelInstance()
			throws MonitoringContextException, BrokerException {

		ArrayList<ModelInstance> territoryBrokerInstances = new ArrayList<ModelInstance>();
		BrokerServerClient serverClient = brokerContext
				.getBrokerServerClient();
		// Reuses the context's cached server client and falls back to createAndSetServerClient
		// only when none is cached.
		if (serverClient == null)
			serverClient = brokerContext
					.createAndSetServerClient();
		BrokerInfo[] brokerInfoArray = serverClient.getBrokers();
		// A null broker list yields an empty array rather than null.
		if (brokerInfoArray == null)
			return new ModelInstance[0];
		for (BrokerInfo brokerInfo : brokerInfoArray) {
			// Brokers that belong to no territory have no peers, so they produce no instances.
			if (brokerInfo.territory_name == null
					|| brokerInfo.territory_name.isEmpty()) {
				continue;
			}

			// The admin client is looked up by the local broker's name, with
			// createAndSetBrokerClient as the fallback when none is cached.
			BrokerAdminClient adminClient = brokerContext
					.getBrokerAdminClient(brokerInfo.broker_name);
			if (adminClient == null)
				adminClient = brokerContext
						.createAndSetBrokerClient(brokerInfo.broker_name);

			BrokerInfo[] territoryBrokers = adminClient
					.getBrokersInTerritory();
			for (BrokerInfo territoryBrokerInfo : territoryBrokers) {
				// Skips the local broker when it appears in its own territory list. For example, a
				// territory of B1, B2 and B3 seen from B1 gives only the pairs B1>host.B2 and
				// B1>host.B3.
				if (!(territoryBrokerInfo.broker_name
						.equals(brokerInfo.broker_name))) {
					ModelInstance brokerTerritoryModelInstance = new ModelInstance();
					brokerTerritoryModelInstance.setMetaModelType(MODELTYPE);
					// The remote side is identified by its host and name joined with a dot, so
					// brokers with the same name on different hosts stay distinct.
					brokerTerritoryModelInstance
							.setModelInstanceID(getModelInstanceID(
									brokerInfo.territory_name, brokerInfo.broker_name,
									getRemoteBrokerName(
											territoryBrokerInfo.broker_host,
											territoryBrokerInfo.broker_name)));
					brokerTerritoryModelInstance
							.setModelName(getModelInstanceName(brokerInfo.broker_name,
									getRemoteBrokerName(
											territoryBrokerInfo.broker_host,
											territoryBrokerInfo.broker_name)));
					// Only the territory name is stored as a property; the broker names are
					// carried in the ID and the model name.
					brokerTerritoryModelInstance
							.setModelInstanceProperties(getModelInstanceProperties(brokerInfo.territory_name));
					territoryBrokerInstances.add(brokerTerritoryModelInstance);
				}
			}
		}
		return territoryBrokerInstances.toArray(new ModelInstance[territoryBrokerInstances
				.size()]);
	}

	/**
	 * Yields null if any part is null or empty. Example for broker B1 and remote hostA.B2:
	 * "com.zallador.territorybroker;<context ID>;broker=B1;remote=hostA.B2;name=B1>hostA.B2".
	 * Names containing ";" would be split apart when the ID is parsed back.
	 */
	public String getModelInstanceID(String territoryName,
			String brokerName, String remoteBrokerName) {
		if (territoryName == null || territoryName.isEmpty())
			return null;
		if (brokerName == null || brokerName.isEmpty())
			return null;
		if (remoteBrokerName == null || remoteBrokerName.isEmpty())
			return null;
		StringBuilder instanceID = new StringBuilder();
		instanceID.append(MODELTYPE);
		instanceID.append(ModelDefines.FIELD_ID_SEPARATOR);
		instanceID.append(brokerContext.getInstanceID());
		instanceID.append(ModelDefines.FIELD_ID_SEPARATOR);
		instanceID.append(ModelDefines.key_broker);
		instanceID.append(brokerName);
		instanceID.append(ModelDefines.FIELD_ID_SEPARATOR);
		instanceID.append(ModelDefines.key_remote);
		instanceID.append(remoteBrokerName);
		instanceID.append(ModelDefines.FIELD_ID_SEPARATOR);
		instanceID.append(ModelDefines.key_name);
		instanceID.append(getModelInstanceName(brokerName, remoteBrokerName));
		return instanceID.toString();
	}

	/**
	 * Builds the display name, which is used both as the model name and inside the name= field of
	 * the ID. For example, B1 and hostA.B2 give "B1>hostA.B2". StringBuilder prints a null part as
	 * "null".
	 */
	public String getModelInstanceName(String brokerName,
			String remoteBrokerName) {
		StringBuilder instanceName = new StringBuilder();
		instanceName.append(brokerName);
		instanceName.append(">");
		instanceName.append(remoteBrokerName);
		return instanceName.toString();
	}

	private Properties getModelInstanceProperties(String territoryName) {
		Properties territoryBrokerProp = new Properties();
		territoryBrokerProp.setProperty("TerritoryName", territoryName);
		return territoryBrokerProp;
	}

	/**
	 * Repeats the loops of getModelInstance, so each pair instance emitted there gets a
	 * parent-child relation whose child ID is built the same way and whose parent is the
	 * territory's instance ID.
	 */
	public ModelInstanceRelation[] getModelInstanceRelation()
			throws MonitoringContextException, BrokerException,
			ModelException {
		ArrayList<ModelInstanceRelation> territoryBrokerTypeRelations = new ArrayList<ModelInstanceRelation>();
		BrokerServerClient serverClient = brokerContext
				.getBrokerServerClient();
		if (serverClient == null)
			serverClient = brokerContext
					.createAndSetServerClient();
		BrokerInfo[] brokerInfoArray = serverClient.getBrokers();
		if(brokerInfoArray==null)
			return new ModelInstanceRelation[0];
		for (BrokerInfo brokerInfo : brokerInfoArray) {
			if (brokerInfo.territory_name == null
					|| brokerInfo.territory_name.isEmpty()) {
				continue;
			}

			BrokerAdminClient adminClient = brokerContext
					.getBrokerAdminClient(brokerInfo.broker_name);
			if (adminClient == null)
				adminClient = brokerContext
						.createAndSetBrokerClient(brokerInfo.broker_name);

			// The territory ID is computed once per local broker and reused as the parent of all
			// of that broker's pairs.
			BrokerTerritoryModel brokerTerritoryModel = new BrokerTerritoryModel(
					brokerContext);
			String brokerTerritoryInstanceID = brokerTerritoryModel
					.getModelInstanceID(brokerInfo.territory_name);

			BrokerInfo[] territoryBrokers = adminClient
					.getBrokersInTerritory();
			for (BrokerInfo territoryBrokerInfo : territoryBrokers) {
				if (!(territoryBrokerInfo.broker_name
						.equals(brokerInfo.broker_name))) {
					ModelInstanceRelation brokerTerrritoryInstanceRelation = new ModelInstanceRelation();
					brokerTerrritoryInstanceRelation
							.setRelationType(RelationType.PARENTCHILD);
					brokerTerrritoryInstanceRelation
							.setPrimaryInstanceID(brokerTerritoryInstanceID);
					brokerTerrritoryInstanceRelation
							.setSecondaryInstanceID(getModelInstanceID(
									brokerInfo.territory_name, brokerInfo.broker_name,
									getRemoteBrokerName(
											territoryBrokerInfo.broker_host,
											territoryBrokerInfo.broker_name)));
					territoryBrokerTypeRelations
							.add(brokerTerrritoryInstanceRelation);
				}
			}
		}
		return territoryBrokerTypeRelations
				.toArray(new ModelInstanceRelation[territoryBrokerTypeRelations
						.size()]);
	}
	
	/**
	 * Rejects a null instance list with CMPBKRE0051 and a null attribute list with CMPBKRE0052.
	 * Null entries in the instance list are skipped, and each remaining ID is answered by the
	 * per-instance overload and stored under that ID.
	 */
	public AttributeResultByObject getAttributeValues(
			String[] modelInstanceListToQuery, String[] attributesListToQuery)
			throws AttributeValueException, MonitoringContextException {

		if (modelInstanceListToQuery == null) {
			throw new AttributeValueException(messageFormatter
					.getFormattedMessage("CMPBKRE0051"));
		}

		if (attributesListToQuery == null) {
			throw new AttributeValueException(messageFormatter
					.getFormattedMessage("CMPBKRE0052"));
		}

		AttributeResultByObject attrResultByObject = new AttributeResultByObject();

		for (String modelInstanceID : modelInstanceListToQuery) {
			if (modelInstanceID != null)
				attrResultByObject
						.addAttributeValueToResult(modelInstanceID,
								getAttributeValues(modelInstanceID,
										attributesListToQuery));
		}
		return attrResultByObject;
	}
	
	/**
	 * Expects modelInstanceID to follow the getModelInstanceID layout, because the broker and
	 * remote names are parsed from its broker= and remote= fields.
	 */
	public AttributeValue[] getAttributeValues(String modelInstanceID,
			String[] attributeList) throws MonitoringContextException {

		ArrayList<AttributeValue> attrValues = new ArrayList<AttributeValue>();

		ArrayList<String> territoryStatsAttributes = new ArrayList<String>();

		String brokerName = getBrokerName(modelInstanceID);
		String remoteBrokerName = getRemoteBrokerName(modelInstanceID);

		// Non-statistics attributes are answered at once. Statistics attributes are collected so
		// that the territory statistics are fetched only once per instance. The result lists the
		// non-statistics values first, so its order can differ from attributeList.
		for (String attributeID : attributeList) {
			if (attributeID != null) {
				if (attributeID.startsWith(TerritoryStatsPrefix)) {
					territoryStatsAttributes.add(attributeID);
				} else {
					attrValues
							.add(getAttributeValue(brokerName, attributeID));
				}
			}
		}

		// When no statistics attribute is requested, this call is skipped and the broker is not
		// contacted.
		if (!territoryStatsAttributes.isEmpty()) {
			attrValues
					.addAll(getBrokerTerritoryStatsAttributeValues(brokerName,
							remoteBrokerName, territoryStatsAttributes));
		}

		return attrValues.toArray(new AttributeValue[attrValues.size()]);
	}
	
	/**
	 * Every requested attribute gets a value. If the broker list is missing, a BrokerException
	 * occurs or no remote broker matches, each value is null and carries an error message instead.
	 */
	private ArrayList<AttributeValue> getBrokerTerritoryStatsAttributeValues(
			String brokerName, String remoteBrokerName,
			ArrayList<String> territoryAttributes)
			throws MonitoringContextException {

		BrokerAdminClient adminClient = brokerContext
				.getBrokerAdminClient(brokerName);
		if (adminClient == null)
			adminClient = brokerContext.createAndSetBrokerClient(brokerName);

		BrokerEvent territoryStatsEvent = null;

		BrokerAttributeValueUtil brokerAttrUtil = new BrokerAttributeValueUtil();

		try {
			BrokerEvent statsEvent = adminClient.getTerritoryStats();
			BrokerEvent[] territoryBrokerStats = statsEvent
					.getStructSeqFieldAsEvents("brokers", 0, -1);
			if (territoryBrokerStats == null)
				return brokerAttrUtil
						.populateAttributeValues(territoryAttributes, null,
								messageFormatter
										.getFormattedMessage("CMPBKRE0054"));
			// Finds the entry whose host.name, built by the same helper as the ID, equals the
			// remote name taken from the ID. For example, brokerHost hostA and brokerName B2 match
			// "hostA.B2". Only the first match is used.
			for (BrokerEvent event : territoryBrokerStats) {
				if (remoteBrokerName.equals(getRemoteBrokerName(
						event.getStringField("brokerHost"),
						event.getStringField("brokerName")))) {
					territoryStatsEvent = event;
					break;
				}
			}
		} catch (BrokerException e) {
			return brokerAttrUtil.populateAttributeValues(territoryAttributes,
					null, e.getLocalizedMessage());
		}

		// CMPBKRE0055 covers a remote broker named in the ID that does not appear in the
		// statistics.
		if (territoryStatsEvent == null)
			return brokerAttrUtil.populateAttributeValues(territoryAttributes,
					null,
					messageFormatter.getFormattedMessage("CMPBKRE0055"));

		return brokerAttrUtil.populateAttributeValues(territoryAttributes,
				territoryStatsEvent);

	}
	
	/**
	 * Joins host and name with a dot. String concatenation turns a null part into "null", for
	 * example "null.B2".
	 */
	private String getRemoteBrokerName(String brokerHost,
			String brokerName) {
		return brokerHost + "." + brokerName;
	}

	/**
	 * Attributes outside the statistics prefix are not looked up. Each one gets a null value and
	 * message CMPBKRE0053 as its exception, whatever the broker name.
	 */
	private AttributeValue getAttributeValue(String brokerName,
			String attributeID) {
		AttributeValue attrValue = new AttributeValue();
		attrValue.setAttrID(attributeID);
		attrValue.setAttrValue(null);
		attrValue.setAttrException(messageFormatter
				.getFormattedMessage("CMPBKRE0053"));
		return attrValue;
	}
	
	/**
	 * Returns the text after the last "broker=" in the first token that contains it, or null if no
	 * token does. For an ID with the fields ";broker=B1;remote=hostA.B2;" this gives B1.
	 */
	private String getBrokerName(String metaModelID) {
		String brokerName = null;
		StringTokenizer tokenizer = new StringTokenizer(metaModelID,
				ModelDefines.FIELD_ID_SEPARATOR);
		while (tokenizer.hasMoreTokens()) {
			String token = tokenizer.nextToken();
			int lastIndex = token.lastIndexOf(ModelDefines.key_broker);
			if (lastIndex >= 0) {
				brokerName = token.substring(lastIndex
						+ ModelDefines.key_broker.length());
				break;
			}
		}
		return brokerName;
	}

	/**
	 * Performs the same scan as getBrokerName, but for the remote= key. The example ID gives
	 * "hostA.B2", or null if no remote= field is found.
	 */
	private String getRemoteBrokerName(String metaModelID) {
		String remoteBrokerName = null;
		StringTokenizer tokenizer = new StringTokenizer(metaModelID,
				ModelDefines.FIELD_ID_SEPARATOR);
		while (tokenizer.hasMoreTokens()) {
			String token = tokenizer.nextToken();
			int lastIndex = token.lastIndexOf(ModelDefines.key_remote);
			if (lastIndex >= 0) {
				remoteBrokerName = token.substring(lastIndex
						+ ModelDefines.key_remote.length());
				break;
			}
		}
		return remoteBrokerName;
	}
}

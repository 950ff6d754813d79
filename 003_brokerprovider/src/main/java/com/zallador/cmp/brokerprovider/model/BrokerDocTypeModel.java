/*
 * Exposes the document types defined on each broker as model instances, with parent-child links
 * from their broker and attribute values drawn from event type statistics. Discovery walks the
 * server's brokers, each broker's scope names and each scope's event type names, and makes one
 * instance and one relation per name, with IDs built by getModelInstanceID. Attribute queries
 * parse the broker and document names back out of an ID. Only attributes under the brokerdocument
 * prefix are answered, from one getEventTypeStats call, and the rest get an error message. Clients
 * come from the shared BrokerMonitoringContext or are created through it.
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

public class BrokerDocTypeModel
{
	/**
	 * Used as the meta-model type and as the first segment of each instance ID.
	 */
	public static final String MODELTYPE_BROKERDOCUMENT = "com.zallador.brokerdocument";
	/**
	 * Attribute IDs starting with this text are routed to the event type stats; no other attribute
	 * gets a value.
	 */
	public static final String BrokerDocumentPrefix = "brokerdocument";

	/**
	 * Initialized before the constructor body runs, so the null-context check can format its
	 * message.
	 */
	private ResourceMessageFormatter messageFormatter = new ResourceMessageFormatter();
	private BrokerMonitoringContext brokerContext;

	public BrokerDocTypeModel(BrokerMonitoringContext context) throws ModelException
	{
		if (context == null)
		{
			throw new ModelException(messageFormatter.getFormattedMessage("CMPBKRE0025"));
		}

		this.brokerContext = context;
	}

	public ModelInstance[] getModelInstance() throws MonitoringContextException, BrokerException
	{
		ArrayList<ModelInstance> brokerDocTypeInstances = new ArrayList<ModelInstance>();

		BrokerServerClient serverClient = this.brokerContext.getBrokerServerClient();
		if (serverClient == null)
		{
			serverClient = this.brokerContext.createAndSetServerClient();
		}

		BrokerInfo[] brokerInfoArray = serverClient.getBrokers();
		// With no broker list there are no instances: the method returns an empty array, not null.
		if (brokerInfoArray == null)
		{
			return new ModelInstance[0];
		}

		for (BrokerInfo brokerInfo : brokerInfoArray)
		{
			BrokerAdminClient adminClient = this.brokerContext.getBrokerAdminClient(brokerInfo.broker_name);
			if (adminClient == null)
			{
				adminClient = this.brokerContext.createAndSetBrokerClient(brokerInfo.broker_name);
			}

			// A null scope list skips the broker, and a null type list is replaced by an empty
			// array. A broker or scope with no document types therefore adds nothing.
			String[] scopeNames = adminClient.getScopeNames();

			if (scopeNames != null)
			{
				for (String scopeName : scopeNames)
				{
					String[] docTypes = adminClient.getEventTypeNames(scopeName);

					for (String docType : (docTypes != null) ? docTypes : new String[0])
					{
						ModelInstance brokerDocTypeModelInstance = new ModelInstance();
						brokerDocTypeModelInstance.setMetaModelType(MODELTYPE_BROKERDOCUMENT);
						// The scope name enters neither the ID nor the name; only the broker name
						// and the type name do.
						brokerDocTypeModelInstance.setModelInstanceID(getModelInstanceID(brokerInfo.broker_name,docType));
						brokerDocTypeModelInstance.setModelName(getModelInstanceName(docType));
						brokerDocTypeModelInstance.setModelInstanceProperties(getModelInstanceProperties());

						brokerDocTypeInstances.add(brokerDocTypeModelInstance);
					}
				}
			}
		}

		return brokerDocTypeInstances.toArray(new ModelInstance[brokerDocTypeInstances.size()]);
	}
	
	/**
	 * Mirrors the broker, scope and type walk of getModelInstance but emits a PARENTCHILD relation
	 * from the broker's ID to each type's ID instead of an instance. It calls getModelInstanceID
	 * with the same inputs, so each secondary ID matches the instance ID built for that broker and
	 * type.
	 */
	public ModelInstanceRelation[] getModelInstanceRelation() throws MonitoringContextException, BrokerException
	{
		ArrayList<ModelInstanceRelation> brokerDocTypeRelations = new ArrayList<>();

		BrokerServerClient serverClient = this.brokerContext.getBrokerServerClient();
		if (serverClient == null)
		{
			serverClient = this.brokerContext.createAndSetServerClient();
		}

		BrokerInfo[] brokerInfoArray = serverClient.getBrokers();
		if (brokerInfoArray == null)
		{
			return new ModelInstanceRelation[0];
		}

		for (BrokerInfo brokerInfo : brokerInfoArray)
		{
			BrokerAdminClient adminClient = this.brokerContext.getBrokerAdminClient(brokerInfo.broker_name);
			if (adminClient == null)
			{
				adminClient = this.brokerContext.createAndSetBrokerClient(brokerInfo.broker_name);
			}

			BrokerModel brokerModel = new BrokerModel(this.brokerContext);
			// BrokerModel derives the parent ID from the broker name only, once per broker.
			String brokerInstanceID = brokerModel.getModelInstanceID(brokerInfo.broker_name);

			String[] scopeNames = adminClient.getScopeNames();

			if (scopeNames != null)
			{
				for (String scopeName : scopeNames)
				{
					String[] docTypes = adminClient.getEventTypeNames(scopeName);

					for (String docType : (docTypes != null) ? docTypes : new String[0])
					{
						ModelInstanceRelation brokerDocTypeInstanceRelation = new ModelInstanceRelation();
						brokerDocTypeInstanceRelation.setRelationType(RelationType.PARENTCHILD);
						brokerDocTypeInstanceRelation.setPrimaryInstanceID(brokerInstanceID);
						brokerDocTypeInstanceRelation.setSecondaryInstanceID(getModelInstanceID(brokerInfo.broker_name, docType));

						brokerDocTypeRelations.add(brokerDocTypeInstanceRelation);
					}
				}
			}
		}

		return brokerDocTypeRelations.toArray(new ModelInstanceRelation[brokerDocTypeRelations.size()]);
	}

	private Properties getModelInstanceProperties()
	{
		return new Properties();
	}

	/**
	 * The type name doubles as the display name; null or empty input gives null.
	 */
	public String getModelInstanceName(String docType)
	{
		if ((docType != null) && (!docType.isEmpty()))
			return docType;

		return null;
	}

	/**
	 * Same layout as the broker client IDs, differing only in the type prefix. For example, broker
	 * B1 and document type Orders under context X give
	 * "com.zallador.brokerdocument;X;broker=B1;name=Orders". getBrokerName and getBrokerDocName
	 * parse this back by splitting on ';'.
	 */
	public String getModelInstanceID(String brokerName, String docType)
	{
		// A null or empty broker or type name returns null.
		if ((brokerName == null) || (brokerName.isEmpty()))
		{
			return null;
		}
		if ((docType == null) || (docType.isEmpty()))
		{
			return null;
		}

		StringBuilder instanceID = new StringBuilder();
		instanceID.append(MODELTYPE_BROKERDOCUMENT);
		instanceID.append(";");
		instanceID.append(this.brokerContext.getInstanceID());
		instanceID.append(";");
		instanceID.append("broker=");
		instanceID.append(brokerName);
		instanceID.append(";");
		instanceID.append("name=");
		instanceID.append(docType);

		return instanceID.toString();
	}

	/**
	 * Null arrays raise AttributeValueException with formatted messages. Null instance IDs in the
	 * list are skipped, and each other ID maps to the answer from the single-instance overload.
	 */
	public AttributeResultByObject getAttributeValues(String[] modelInstanceListToQuery, String[] attributesListToQuery)
			throws AttributeValueException, MonitoringContextException
	{
		if (modelInstanceListToQuery == null)
		{
			throw new AttributeValueException(messageFormatter.getFormattedMessage("CMPBKRE0026"));
		}

		if (attributesListToQuery == null)
		{
			throw new AttributeValueException(messageFormatter.getFormattedMessage("CMPBKRE0027"));
		}

		AttributeResultByObject attrResultByObject = new AttributeResultByObject();
		for (String modelInstanceID : modelInstanceListToQuery)
		{
			if (modelInstanceID != null)
			{
				attrResultByObject.addAttributeValueToResult(modelInstanceID,
						getAttributeValues(modelInstanceID, attributesListToQuery));
			}
		}

		return attrResultByObject;
	}

	/**
	 * Prefixed attributes are gathered for one stats call after the loop, while the others get the
	 * fixed error value right away. The result therefore lists the non-prefixed entries first, in
	 * request order, and then the stats entries. Null attribute IDs are dropped.
	 */
	public AttributeValue[] getAttributeValues(String modelInstanceID, String[] attributeList) throws MonitoringContextException
	{
		ArrayList<AttributeValue> attrValues = new ArrayList<>();
		ArrayList<String> docStatsAttributes = new ArrayList<>();

		String brokerName = getBrokerName(modelInstanceID);
		String brokerDocName = getBrokerDocName(modelInstanceID);

		for (String attributeID : attributeList)
		{
			if (attributeID != null)
			{
				if (attributeID.startsWith(BrokerDocumentPrefix))
				{
					docStatsAttributes.add(attributeID);
				}
				else
				{
					attrValues.add(getAttributeValue(brokerName, attributeID));
				}
			}
		}

		if (!docStatsAttributes.isEmpty())
		{
			attrValues.addAll(getBrokerDocumentStatsAttributeValues(brokerName, brokerDocName, docStatsAttributes));
		}

		return attrValues.toArray(new AttributeValue[attrValues.size()]);
	}

	/**
	 * Asks the broker's admin client, fetched or created through the context, for the stats event
	 * of this document type. On BrokerException the method does not pass the error on. It hands
	 * the attribute list to populateAttributeValues with a null event and the localized message.
	 */
	private ArrayList<AttributeValue> getBrokerDocumentStatsAttributeValues(String brokerName, String docTypeName, ArrayList<String> brokerDocAttributes) throws MonitoringContextException
	{

		BrokerAdminClient adminClient = this.brokerContext.getBrokerAdminClient(brokerName);
		if (adminClient == null)
		{
			adminClient = this.brokerContext.createAndSetBrokerClient(brokerName);
		}

		BrokerEvent docTypeStatsEvent = null;

		BrokerAttributeValueUtil brokerAttrUtil = new BrokerAttributeValueUtil();

		try
		{
			docTypeStatsEvent = adminClient.getEventTypeStats(docTypeName);
		}
		catch (BrokerException e)
		{
			return brokerAttrUtil.populateAttributeValues(brokerDocAttributes, null, e.getLocalizedMessage());
		}
		

		return brokerAttrUtil.populateAttributeValues(brokerDocAttributes, docTypeStatsEvent);
	}

	/**
	 * Never contacts the broker: any attribute outside the prefix gets a null value and the
	 * CMPBKRE0028 message, whatever the broker name.
	 */
	private AttributeValue getAttributeValue(String brokerName, String attributeID)
	{
		AttributeValue attrValue = new AttributeValue();
		attrValue.setAttrID(attributeID);
		attrValue.setAttrValue(null);
		attrValue.setAttrException(messageFormatter.getFormattedMessage("CMPBKRE0028"));

		return attrValue;

	}

	/**
	 * Returns what follows the last "broker=" in the first ';'-separated token that contains it.
	 * For example, "com.zallador.brokerdocument;X;broker=B1;name=Orders" gives "B1". If no token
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
	 * Uses the same scan for "name=", giving "Orders" from that example ID.
	 */
	private String getBrokerDocName(String metaModelID)
	{
		String brokerdocName = null;
		StringTokenizer tokenizer = new StringTokenizer(metaModelID, ";");
		while (tokenizer.hasMoreTokens())
		{
			String token = tokenizer.nextToken();
			int lastIndex = token.lastIndexOf("name=");
			if (lastIndex >= 0)
			{
				brokerdocName = token.substring(lastIndex + "name=".length());
				break;
			}
		}
		return brokerdocName;
	}

}

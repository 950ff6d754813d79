/*
 * Represents one aggregate found in an Apama correlator as a monitoring model instance and answers
 * attribute queries about it. Its ID is built from the type, the context's host:port and the
 * aggregate name. That ID is the key used by the parent-child relation, by createFromId, and by
 * getAttributeValues to decide which requested instances belong to it. Each attribute query
 * contacts the correlator through the shared ApamaWebServiceClient, first checking reachability
 * and then looking the aggregate up by name in the correlator info XML.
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

public class AggregateModel {

	private final static Logger LOG = LogManager
			.getLogger(AggregateModel.class);

	private ApamaMonitoringContext context = null;
	private ApamaInputContext inputContext = null;
	private String name = null;

	/**
	 * context must be non-null, because its input context is read here and kept for the later
	 * web-service calls.
	 */
	public AggregateModel(ApamaMonitoringContext context, String aggregateName) {
		this.context = context;
		this.inputContext = context.getInputToContext();
		this.name = aggregateName;
	}

	public String getModelType() {
		return "com.zallador.apama.aggregate";
	}

	/**
	 * Bundles the type, ID, name and properties into the ModelInstance that discovery adds to the
	 * managed model.
	 */
	public ModelInstance getModelInstance() {
		ModelInstance instance = new ModelInstance();
		instance.setMetaModelType("com.zallador.apama.aggregate");
		instance.setModelInstanceID(getModelInstanceID());
		instance.setModelName(getModelInstanceName());
		instance.setModelInstanceProperties(getModelInstanceProperties());
		return instance;
	}

	/**
	 * ID format is type;host:port;name, e.g. "com.zallador.apama.aggregate;corr1:15903;avg".
	 * createFromId relies on the name being the last segment.
	 */
	public String getModelInstanceID() {
		StringBuilder sb = new StringBuilder();
		sb.append(getModelType());
		sb.append(";");
		sb.append(this.context.getInstanceID());
		sb.append(";");
		sb.append(this.name);
		LOG.trace("Ehcache Model Instance Id is " + sb.toString());
		return sb.toString();
	}

	public String getModelInstanceName() {
		return this.name;
	}

	/**
	 * ParentModelType names the correlator type, which matches the parent side produced by
	 * getModelInstanceRelation.
	 */
	public Properties getModelInstanceProperties() {
		Properties properties = new Properties();
		properties.put("ParentModelType",
				"com.zallador.apama.correlator");
		properties.put("InstanceName", getModelInstanceName());
		return properties;
	}

	/**
	 * A correlator model built from the same context supplies the parent ID, so the correlator
	 * becomes the primary side and this aggregate the secondary side of a parent-child relation.
	 */
	public ModelInstanceRelation getModelInstanceRelation() {
		CorrelatorModel model = new CorrelatorModel(this.context);

		ModelInstanceRelation instanceRelation = new ModelInstanceRelation();
		instanceRelation.setRelationType(RelationType.PARENTCHILD);
		instanceRelation.setPrimaryInstanceID(model.getModelInstanceID());
		instanceRelation.setSecondaryInstanceID(this.getModelInstanceID());
		return instanceRelation;
	}

	/**
	 * Only the text after the last ';' is kept as the name, e.g.
	 * "com.zallador.apama.aggregate;corr1:15903;avg" gives "avg". The host:port in the ID is not
	 * read; it comes from the passed context instead, and a name containing ';' would come back as
	 * only the part after its last ';'.
	 */
	public static AggregateModel createFromId(
			ApamaMonitoringContext apamaMonitoringContext, String instanceId) {
		String instanceName = instanceId.substring(instanceId.lastIndexOf(";") + 1);
		return new AggregateModel(apamaMonitoringContext,
				instanceName);
	}

	/**
	 * Each non-null entry equal to this instance's ID triggers its own round of correlator calls,
	 * so a duplicated ID queries twice. Entries for other instances are skipped and leave no entry
	 * in the result, and an empty list gives an empty result.
	 */
	public AttributeResultByObject getAttributeValues(String[] modelInstanceListToQuery,
			String[] attributesListToQuery) throws AttributeValueException,
			MonitoringContextException {
		if (null == modelInstanceListToQuery)
			throw new AttributeValueException(ModelDefines.messageFormatter
					.getFormattedMessage("CMPAPME0013"));
		if (null == attributesListToQuery)
			throw new AttributeValueException(ModelDefines.messageFormatter
					.getFormattedMessage("CMPAPME0014"));
		AttributeResultByObject attrResultByObject = new AttributeResultByObject();

		for (String modelInstanceID : modelInstanceListToQuery) {
			if ((null != modelInstanceID)
					&& modelInstanceID.equals(getModelInstanceID())) {
				AttributeValue[] avals = getAttributeValue(attributesListToQuery);
				attrResultByObject.addAttributeValueToResult(modelInstanceID, avals);
			}
		}

		return attrResultByObject;
	}

	/**
	 * Returns one entry per requested attribute, in request order. "ObjectStatus" gets the value
	 * "1" when the correlator lists the aggregate; any other name is answered as an unknown attribute.
	 */
	private AttributeValue[] getAttributeValue(String[] attributeList) {
		AttributeValue[] values = new AttributeValue[attributeList.length];
		ApamaWebServiceClient wsClient = ApamaWebServiceClient.getInstance();

		boolean online = false;
		// An IOException while checking reachability marks every requested attribute as failed
		// instead of propagating the exception.
		try {
			online = wsClient.isResponseOK(this.inputContext);

		} catch (IOException e) {
			return AttributeValueBuilder.createFailedStatusResultList(attributeList,
					"Cannot connect to Correlator " + this.inputContext.getUrl());
		}
		if (!online)
			return AttributeValueBuilder.createFailedStatusResultList(attributeList,
					"Correlator " + this.context.getInstanceID() + " is offline");

		// The full correlator info is fetched after the reachability check. An empty answer is
		// reported as success with empty values, not as a failure.
		String infoString = wsClient.getResponseStringForCorrelatorInfo(this.inputContext);
		if (!ApamaXmlUtil.hasResult(infoString)) {
			return AttributeValueBuilder.createSuccessEmptyResultList(attributeList,
					"Correlator information returned as empty");
		}

		// If the info XML has no entry with this name in its aggregates section, every requested
		// attribute fails with a not-found message.
		Object found = ApamaXmlUtil.findSingleInstanceFromXml(infoString, "aggregates",
				this.name);
		if (found == null)
			return AttributeValueBuilder.createFailedStatusResultList(attributeList,
					"Aggregate " + this.name + " not found in Correlator "
							+ this.context.getInstanceID());

		// count tracks the output slot, so values stays aligned with attributeList. For example,
		// ["ObjectStatus","x"] yields "1" followed by an unknown-attribute exception.
		int count = 0;
		for (String attrName : attributeList) {
			AttributeValue v = new AttributeValue();

			if ("ObjectStatus".equals(attrName)) {
				v.setAttrID("ObjectStatus");
				v.setAttrValue("1");
			} else {
				v.setAttrID(attrName);
				v.setAttrException("unknown attribute name");
			}
			values[count] = v;
			count++;
		}
		return values;
	}

}

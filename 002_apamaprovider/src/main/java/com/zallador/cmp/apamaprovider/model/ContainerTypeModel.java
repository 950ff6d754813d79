/*
 * Represents one named container type inside a correlator as a monitored model instance, and
 * answers attribute queries for it. The constructor stores the monitoring context and its input
 * context: the first supplies the correlator instance ID for the model ID, the second the
 * connection used by the web-service client. getModelInstance and getModelInstanceRelation build
 * the instance record and its parent-child link to the correlator model. createFromId rebuilds an
 * object from an ID that getModelInstanceID produced, and getAttributeValues answers only for IDs
 * equal to this object's own ID, asking the correlator again for each match.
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

/**
 * Keeps no cached results; its three fields are all the state, and every answered query goes back
 * to the correlator.
 */
public class ContainerTypeModel {
	private static final Logger LOG = LogManager.getLogger(ContainerTypeModel.class);
	private ApamaMonitoringContext context;
	/**
	 * Taken from the context once, in the constructor; it is passed to each web-service call and
	 * supplies the URL for the connection-failure message.
	 */
	private ApamaInputContext inputContext;
	/**
	 * Becomes the last segment of the model ID and is the key looked up under "containerTypes" in
	 * the correlator info.
	 */
	private String name;

	public ContainerTypeModel(ApamaMonitoringContext context, String containerTypeName) {
		this.context = context;
		this.inputContext =  context.getInputToContext();
		this.name = containerTypeName;
	}

	public String getModelType() {
		return  "com.zallador.apama.containertype";
	}

	public ModelInstance getModelInstance() {
		ModelInstance instance = new ModelInstance();
		// Same literal as getModelType returns, so the two must change together.
		instance.setMetaModelType("com.zallador.apama.containertype");
		instance.setModelInstanceID(getModelInstanceID());
		instance.setModelName(getModelInstanceName());
		instance.setModelInstanceProperties(getModelInstanceProperties());
		return instance;
	}

	/**
	 * Joins the model type, the correlator instance ID and the name with ';', e.g.
	 * "com.zallador.apama.containertype;corr1;MyType". createFromId relies on the name being the
	 * last segment.
	 */
	public String getModelInstanceID() {
		StringBuilder instanceID = new StringBuilder();
		instanceID.append(getModelType())
				.append(";")
				.append(context.getInstanceID())
				.append(";")
				.append(this.name);
		LOG.trace("Ehcache Model Instance Id is " + instanceID.toString());
		return instanceID.toString();
	}

	public String getModelInstanceName() {
		return this.name;
	}

	public Properties getModelInstanceProperties() {
		Properties properties = new Properties();
		// Names the correlator as parent type, matching the relation that getModelInstanceRelation
		// builds.
		properties.put("ParentModelType", "com.zallador.apama.correlator");
		properties.put("InstanceName", this.getModelInstanceName());
		return properties;
	}

	public ModelInstanceRelation getModelInstanceRelation() {
		// Built on the same context only for its ID, so "com.zallador.apama.correlator;corr1"
		// becomes the parent of "com.zallador.apama.containertype;corr1;MyType".
		CorrelatorModel model = new CorrelatorModel(context);
		ModelInstanceRelation instanceRelation = new ModelInstanceRelation();
		instanceRelation.setRelationType(RelationType.PARENTCHILD);
		instanceRelation.setPrimaryInstanceID(model.getModelInstanceID());
		instanceRelation.setSecondaryInstanceID(this.getModelInstanceID());
		return instanceRelation;
	}

	public static ContainerTypeModel createFromId(ApamaMonitoringContext context, String instanceId){
		// Keeps what follows the last ';', so "com.zallador.apama.containertype;corr1;MyType"
		// gives "MyType"; with no ';' lastIndexOf returns -1 and the whole string is used as the
		// name.
		String instanceName= instanceId.substring(instanceId.lastIndexOf(";")+1);
		return new ContainerTypeModel(context, instanceName);	
	}

	public AttributeResultByObject getAttributeValues(String[] modelInstanceListToQuery, String[] attributesListToQuery)
		throws AttributeValueException, MonitoringContextException {

		// Null arrays are rejected with formatted messages; an empty array yields an empty result.
		if (modelInstanceListToQuery == null) {
			throw new AttributeValueException(
				ModelDefines.messageFormatter.getFormattedMessage("CMPAPME0013"));
		}
		if (attributesListToQuery == null) {
			throw new AttributeValueException(
				ModelDefines.messageFormatter.getFormattedMessage("CMPAPME0014"));
		}

		AttributeResultByObject attrResultByObject = new AttributeResultByObject();

		for (String modelInstanceID : modelInstanceListToQuery) {
			// Null or foreign IDs are skipped without error; a matching ID listed twice causes two
			// correlator round trips and two addAttributeValueToResult calls.
			if ((modelInstanceID != null) && modelInstanceID.equals(this.getModelInstanceID())) {
				AttributeValue[] avals = getAttributeValue(attributesListToQuery);
				attrResultByObject.addAttributeValueToResult(modelInstanceID, avals);
			}
		}
		return attrResultByObject;
	}

	/**
	 * Returns one value per requested name in request order, or a whole list of failed or empty
	 * results when the correlator cannot be asked.
	 */
	private AttributeValue[] getAttributeValue(String[] attributeList){
		AttributeValue[] values = new AttributeValue[attributeList.length];
		ApamaWebServiceClient wsClient = ApamaWebServiceClient.getInstance();
		boolean online;
		try {
			// A thrown IOException and a negative answer get different messages: the first names
			// the URL, the second the instance ID.
			online = wsClient.isResponseOK(this.inputContext);
		} catch (IOException e) {
			return AttributeValueBuilder.createFailedStatusResultList(attributeList, "Cannot connect to Correlator " + this.inputContext.getUrl());
		}
		if (!online) {
			return AttributeValueBuilder.createFailedStatusResultList(attributeList, "Correlator " + this.context.getInstanceID()+ " is offline");
		}

		String infoString = wsClient.getResponseStringForCorrelatorInfo(this.inputContext);
		if (!ApamaXmlUtil.hasResult(infoString)) {
			// An empty info reply counts as success with no values, not as a failure.
			return AttributeValueBuilder.createSuccessEmptyResultList(attributeList, "Correlator information returned as empty");
		}

		// Only presence matters: the found object is checked against null and never read.
		Object containerType = ApamaXmlUtil.findSingleInstanceFromXml(infoString, "containerTypes", this.name);
		if (containerType == null) {
			return AttributeValueBuilder.createFailedStatusResultList(attributeList, "Container type " + this.name + " not found in Correlator " + this.context.getInstanceID());
		}
		int count = 0;
		// Only ObjectStatus is filled. Any other name is answered as an unknown attribute.
		for (String attr : attributeList) {
			AttributeValue v = new AttributeValue();

			if ("ObjectStatus".equals(attr)) {
				v.setAttrID("ObjectStatus");
				// the correlator lists the container type, so it is reported online
				v.setAttrValue("1");
			} else {
				v.setAttrID(attr);
				v.setAttrException("unknown attribute name");
			}
			// count is the slot index, so values stays aligned with attributeList position by
			// position.
			values[count] = v;
			count++;
		}

		return values;
	}
}

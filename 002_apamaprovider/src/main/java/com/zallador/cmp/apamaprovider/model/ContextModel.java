/*
 * Represents one named execution context inside a correlator as a monitored model instance and
 * reads its counters from the correlator info. The constructor stores the monitoring context and
 * its input context; the first gives the correlator instance ID used in the model ID, the second
 * the connection for web-service calls. getModelInstance and getModelInstanceRelation describe the
 * instance and link it as child of the correlator model, and createFromId recovers the name from
 * an ID built by getModelInstanceID. getAttributeValues filters the requested IDs down to this
 * object's own ID and, per match, checks the correlator, fetches its info XML and maps requested
 * names onto elements of this context.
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

public class ContextModel {
	private static final Logger LOG = LogManager.getLogger(ContextModel.class);
	private ApamaMonitoringContext context;
	/**
	 * Taken from the context once, in the constructor; passed to every web-service call and used
	 * for the URL in the connection-failure message.
	 */
	private ApamaInputContext inputContext;
	/**
	 * Last segment of the model ID and the key looked up under "contexts" in the correlator info
	 * XML.
	 */
	private String name;

	public ContextModel(ApamaMonitoringContext context, String contextName) {
		this.context = context;
		this.inputContext =  context.getInputToContext();
		this.name = contextName;
	}

	public String getModelType() {
		return  "com.zallador.apama.context";
	}

	public ModelInstance getModelInstance() {
		ModelInstance instance = new ModelInstance();
		// Must equal what getModelType returns, as both identify the same type.
		instance.setMetaModelType("com.zallador.apama.context");
		instance.setModelInstanceID(getModelInstanceID());
		instance.setModelName(getModelInstanceName());
		instance.setModelInstanceProperties(getModelInstanceProperties());
		return instance;
	}

	/**
	 * The ID looks like "com.zallador.apama.context;corr1;main". The name must stay the last
	 * ';'-separated segment for createFromId to recover it.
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
		// Declares the correlator as parent type, consistent with the relation built by
		// getModelInstanceRelation.
		properties.put("ParentModelType", "com.zallador.apama.correlator");
		properties.put("InstanceName", this.getModelInstanceName());
		return properties;
	}

	public ModelInstanceRelation getModelInstanceRelation() {
		// Constructed only to obtain the parent ID, e.g. "com.zallador.apama.correlator;corr1" for
		// child "com.zallador.apama.context;corr1;main".
		CorrelatorModel model = new CorrelatorModel(context);
		ModelInstanceRelation instanceRelation = new ModelInstanceRelation();
		instanceRelation.setRelationType(RelationType.PARENTCHILD);
		instanceRelation.setPrimaryInstanceID(model.getModelInstanceID());
		instanceRelation.setSecondaryInstanceID(this.getModelInstanceID());
		return instanceRelation;
	}


	public static ContextModel createFromId(ApamaMonitoringContext context, String instanceId){
		// Takes the text after the last ';', so "com.zallador.apama.context;corr1;main" yields
		// "main"; an ID without ';' is taken whole because lastIndexOf returns -1.
		String instanceName= instanceId.substring(instanceId.lastIndexOf(";")+1);
		return new ContextModel(context, instanceName);	
	}

	public AttributeResultByObject getAttributeValues(String[] modelInstanceListToQuery, String[] attributesListToQuery)
		throws AttributeValueException, MonitoringContextException {

		// Null request arrays throw with formatted messages; empty arrays just give an empty
		// result.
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
			// Only IDs equal to this object's own ID are answered; null and foreign IDs are
			// skipped, and a repeated match repeats the correlator round trip.
			if ((modelInstanceID != null) && modelInstanceID.equals(this.getModelInstanceID())) {
				AttributeValue[] avals = getAttributeValue(attributesListToQuery);
				attrResultByObject.addAttributeValueToResult(modelInstanceID, avals);
			}
		}
		return attrResultByObject;
	}

	/**
	 * Yields exactly one value per requested name in request order, unless the correlator is
	 * unreachable, offline or returns empty info, in which case the whole list comes from
	 * AttributeValueBuilder.
	 */
	private AttributeValue[] getAttributeValue(String[] attributeList){
		AttributeValue[] values = new AttributeValue[attributeList.length];
		ApamaWebServiceClient wsClient = ApamaWebServiceClient.getInstance();
		boolean online;
		try {
			// IOException and a negative status are reported apart: the first message carries the
			// URL, the second the instance ID.
			online = wsClient.isResponseOK(this.inputContext);
		} catch (IOException e) {
			return AttributeValueBuilder.createFailedStatusResultList(attributeList, "Cannot connect to Correlator " + this.inputContext.getUrl());
		}
		if (!online) {
			return AttributeValueBuilder.createFailedStatusResultList(attributeList, "Correlator " + this.context.getInstanceID()+ " is offline");
		}

		String infoString = wsClient.getResponseStringForCorrelatorInfo(this.inputContext);
		if (!ApamaXmlUtil.hasResult(infoString)) {
			// Empty info is reported as a successful empty result, not as a failure.
			return AttributeValueBuilder.createSuccessEmptyResultList(attributeList, "Correlator information returned as empty");
		}

		// The element found for this context; each mapped attribute below is read from it by
		// ModelDefines.setSingleAttribute.
		Element instance = ApamaXmlUtil.findSingleInstanceFromXml(infoString, "contexts", this.name);
		int count = 0;
		// Requested names map to XML names: NumSubMonitors to subMonitors, QueueSize to queueSize,
		// NumChannels to channels. Unmatched names are answered as unknown.
		for (String attr : attributeList) {
			AttributeValue v = new AttributeValue();

			if ("ObjectStatus".equals(attr)) {
				v.setAttrID("ObjectStatus");
				// the correlator answered, so the context is reported online
				v.setAttrValue("1");
			} else if ("NumSubMonitors".equals(attr)) {
				// setSingleAttribute returns its own AttributeValue, replacing the one created at
				// the top of the loop; the requested name attr is passed along with the XML name.
				v = ModelDefines.setSingleAttribute(instance, "subMonitors", attr);
			} else if ("QueueSize".equals(attr)) {
				v = ModelDefines.setSingleAttribute(instance, "queueSize", attr);
			} else if ("NumChannels".equals(attr)) {
				v = ModelDefines.setSingleAttribute(instance, "channels", attr);
			} else {
				v.setAttrID(attr);
				v.setAttrException("unknown attribute name");
			}
			// count is the write position, keeping values aligned with attributeList index by
			// index.
			values[count] = v;
			count++;
		}

		return values;
	}
}

/*
 * Represents the correlator itself as the root monitored model instance and reads its runtime
 * counters. The constructor keeps the monitoring context, whose instance ID is both the model name
 * and the second segment of the ID, and the input context, which supplies host, port and the
 * web-service connection. Container-type and context models build their parent-child relations
 * from this class's getModelInstanceID, so its ID format is shared with them. getAttributeValues
 * answers only for the correlator's own ID, checks that the correlator responds, fetches its
 * status XML and maps each requested attribute name onto a field of the first "map" element.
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

import java.io.IOException;
import java.util.Properties;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.w3c.dom.Element;

/**
 * Has no name field: the instance ID taken from the context serves as the name.
 */
public class CorrelatorModel {
	private static final Logger LOG = LogManager.getLogger(CorrelatorModel.class);
	private ApamaMonitoringContext context;
	/**
	 * Read from the context once, in the constructor; supplies Host and Port for the instance
	 * properties and is passed to every web-service call.
	 */
	private ApamaInputContext inputContext;

	public CorrelatorModel(ApamaMonitoringContext context) {
		this.context = context;
		inputContext = context.getInputToContext();
	}

	public String getModelType() {
		return  "com.zallador.apama.correlator";
	}

	public ModelInstance getModelInstance() {
		ModelInstance modelInstance = new ModelInstance();
		// Same literal as getModelType and as the ParentModelType property the child models set.
		modelInstance.setMetaModelType("com.zallador.apama.correlator");
		modelInstance.setModelInstanceID(getModelInstanceID());
		modelInstance.setModelName(getModelInstanceName());
		modelInstance.setModelInstanceProperties(getModelInstanceProperties());
		return modelInstance;
	}

	/**
	 * The ID has two segments only, e.g. "com.zallador.apama.correlator;corr1". Child models use
	 * it as the primary ID of their parent-child relation, so changing the format changes every
	 * relation.
	 */
	public String getModelInstanceID() {
		StringBuilder instanceID = new StringBuilder();
		instanceID.append(getModelType())
				.append(";")
				.append(context.getInstanceID());
		LOG.trace("CacheManager Model Instance Id is " + instanceID.toString());
		return instanceID.toString();
	}

	public String getModelInstanceName() {
		// The name and the ID's second segment are the same string, e.g. "corr1".
		return context.getInstanceID();
	}

	public Properties getModelInstanceProperties() {
		Properties properties = new Properties();
		properties.put("Host", inputContext.getHost());
		// Converted to a String because Properties.getProperty only returns String values.
		properties.put("Port", String.valueOf(inputContext.getPort()));
		properties.put("InstanceName", this.getModelInstanceName());
		return properties;
	}

	public AttributeResultByObject getAttributeValues(String[] modelInstanceListToQuery, String[] attributesListToQuery)
		throws AttributeValueException, MonitoringContextException {

		// Null request arrays throw with formatted messages; an empty array produces an empty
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
			// Null and foreign IDs are skipped without error; a duplicate of this ID triggers
			// another status request and another result entry.
			if ((modelInstanceID != null) && modelInstanceID.equals(this.getModelInstanceID())) {
				AttributeValue[] avals = getAttributeValue(attributesListToQuery, modelInstanceID);
				attrResultByObject.addAttributeValueToResult(modelInstanceID, avals);
			}
		}
		return attrResultByObject;
	}

	/**
	 * Produces one value per requested name in request order, or a whole list of failed results
	 * when the correlator cannot be reached or reports offline.
	 */
	private AttributeValue[] getAttributeValue(String[] attributeList, String instanceId){
		AttributeValue[] values = new AttributeValue[attributeList.length];
		ApamaWebServiceClient wsClient = ApamaWebServiceClient.getInstance();
		boolean online;
		try {
			online = wsClient.isResponseOK(this.inputContext);
		} catch (IOException e) {
			// The connection-failure message here names the instance ID, where the container-type
			// and context models name the URL.
			return AttributeValueBuilder.createFailedStatusResultList(attributeList, "Cannot connect to Correlator " + this.context.getInstanceID());
		}
		if (!online) {
			return AttributeValueBuilder.createFailedStatusResultList(attributeList, "Correlator " + this.context.getInstanceID()+ " is offline");
		}

		// Uses the status request rather than the info request: the correlator's own counters come
		// from this reply.
		String correlatorString = wsClient.getResponseStringForCorrelatorStatus(this.inputContext);
		// The first "map" child of the status reply; every counter below is read from this one
		// element.
		Element instance = ApamaXmlUtil.findFirstChild(correlatorString, "map");

		int count = 0;
		for (String attr : attributeList) {
			// Assigned in every branch, so a new AttributeValue is created here only for
			// ObjectStatus and unknown names; setSingleAttribute supplies the others.
			AttributeValue v;

			if ("ObjectStatus".equals(attr)) {
				v = new AttributeValue();
				v.setAttrID("ObjectStatus");
				// the correlator answered, so it is reported online
				v.setAttrValue("1");
			} else if ("NumConsumers".equals(attr)) {
				// Each requested name maps to the XML key with its first letter lower-cased, e.g.
				// NumConsumers to numConsumers and MostBackedUpICLatency to mostBackedUpICLatency;
				// exposing another counter means adding a branch in this chain.
				v = ModelDefines.setSingleAttribute(instance, "numConsumers", attr);
			} else if ("NumOutEventsQueued".equals(attr)) {
				v = ModelDefines.setSingleAttribute(instance, "numOutEventsQueued", attr);
			} else if ("NumOutEventsUnAcked".equals(attr)) {
				v = ModelDefines.setSingleAttribute(instance, "numOutEventsUnAcked", attr);
			} else if ("NumOutEventsSent".equals(attr)) {
				v = ModelDefines.setSingleAttribute(instance, "numOutEventsSent", attr);
			} else if ("Uptime".equals(attr)) {
				v = ModelDefines.setSingleAttribute(instance, "uptime", attr);
			} else if ("NumMonitors".equals(attr)) {
				v = ModelDefines.setSingleAttribute(instance, "numMonitors", attr);
			} else if ("NumProcesses".equals(attr)) {
				v = ModelDefines.setSingleAttribute(instance, "numProcesses", attr);
			} else if ("NumJavaApplications".equals(attr)) {
				v = ModelDefines.setSingleAttribute(instance, "numJavaApplications", attr);
			} else if ("NumListeners".equals(attr)) {
				v = ModelDefines.setSingleAttribute(instance, "numListeners", attr);
			} else if ("NumEventTypes".equals(attr)) {
				v = ModelDefines.setSingleAttribute(instance, "numEventTypes", attr);
			} else if ("NumQueuedFastTrack".equals(attr)) {
				v = ModelDefines.setSingleAttribute(instance, "numQueuedFastTrack", attr);
			} else if ("NumQueuedInput".equals(attr)) {
				v = ModelDefines.setSingleAttribute(instance, "numQueuedInput", attr);
			} else if ("NumReceived".equals(attr)) {
				v = ModelDefines.setSingleAttribute(instance, "numReceived", attr);
			} else if ("NumFastTracked".equals(attr)) {
				v = ModelDefines.setSingleAttribute(instance, "numFastTracked", attr);
			} else if ("NumEmits".equals(attr)) {
				v = ModelDefines.setSingleAttribute(instance, "numEmits", attr);
			} else if ("NumProcessed".equals(attr)) {
				v = ModelDefines.setSingleAttribute(instance, "numProcessed", attr);
			} else if ("NumSubListeners".equals(attr)) {
				v = ModelDefines.setSingleAttribute(instance, "numSubListeners", attr);
			} else if ("NumContexts".equals(attr)) {
				v = ModelDefines.setSingleAttribute(instance, "numContexts", attr);
			} else if ("VirtualMemorySize".equals(attr)) {
				v = ModelDefines.setSingleAttribute(instance, "virtualMemorySize", attr);
			} else if ("NumSnapshots".equals(attr)) {
				v = ModelDefines.setSingleAttribute(instance, "numSnapshots", attr);
			} else if ("NumInputQueuedInput".equals(attr)) {
				v = ModelDefines.setSingleAttribute(instance, "numInputQueuedInput", attr);
			} else if ("MostBackedUpICQueueSize".equals(attr)) {
				v = ModelDefines.setSingleAttribute(instance, "mostBackedUpICQueueSize", attr);
			} else if ("MostBackedUpICLatency".equals(attr)) {
				v = ModelDefines.setSingleAttribute(instance, "mostBackedUpICLatency", attr);
			} else if ("SlowestReceiverQueueSize".equals(attr)) {
				v = ModelDefines.setSingleAttribute(instance, "slowestReceiverQueueSize", attr);
			} else {
				// Names outside the chain get an exception text instead of a value, so one unknown
				// name does not fail the rest of the request.
				v = new AttributeValue();
				v.setAttrID(attr);
				v.setAttrException("unknown attribute name");
			}
			// count is the slot index, keeping values aligned with attributeList position by
			// position.
			values[count] = v;
			count++;
		}

		return values;
	}
}

package com.zallador.cmp.mwsprovider.model;

import com.zallador.cmp.mwsprovider.ResourceMessageFormatter;
import com.zallador.cmp.mwsprovider.attribute.MWSAttributeUtil;
import com.zallador.cmp.mwsprovider.context.MWSInputContext;
import com.zallador.cmp.mwsprovider.context.MWSMonitoringContext;
import com.zallador.cmp.provider.attribute.AttributeResultByObject;
import com.zallador.cmp.provider.attribute.AttributeValue;
import com.zallador.cmp.provider.attribute.AttributeValueException;
import com.zallador.cmp.provider.context.MonitoringContextException;
import com.zallador.cmp.provider.model.ModelException;
import com.zallador.cmp.provider.model.ModelInstance;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.StringReader;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Properties;

/**
 * Model of one MWS server, the root of the model tree. It builds the server's model instance and
 * turns attribute IDs into an invoker query against the fixed Core, Portlet and RTL MBeans listed
 * below.
 */
public class MWSServerModel {
	
	public static final String MODELTYPE_MWSSERVER = "com.zallador.mws";
	
	//JMX object names of the MWS MBeans that are queried
	public static final String JMX_MODELTYPE_EVENTS = "com.zallador.mws:service=Core,id=Events";
	public static final String JMX_MODELTYPE_MEMORY = "com.zallador.mws:service=Core,id=Memory";
	public static final String JMX_MODELTYPE_REQUESTS = "com.zallador.mws:service=Core,id=Requests";
	public static final String JMX_MODELTYPE_SESSIONS = "com.zallador.mws:service=Core,id=Sessions";
	public static final String JMX_MODELTYPE_RULE_EVALUATION = "com.zallador.mws:service=Portlet,id1=rule_evaluation";
	public static final String JMX_MODELTYPE_HTTP_REQUEST = "com.zallador.mws:service=RTL,id1=UI,id2=Http Request";
	public static final String JMX_MODELTYPE_LOCALE_EVALUATION = "com.zallador.mws:service=RTL,id1=UI,id2=Locale Evaluation";
	
	//prefix of the attribute IDs that selects the MBean to query. The rest of the attribute ID is the jmx attribute name.
	public static final String ATTR_PREFIX_EVENTS = "Events.";
	public static final String ATTR_PREFIX_MEMORY = "Memory.";
	public static final String ATTR_PREFIX_REQUESTS = "Requests.";
	public static final String ATTR_PREFIX_SESSIONS = "Sessions.";
	public static final String ATTR_PREFIX_RULE_EVALUATION = "rule_evaluation.";
	public static final String ATTR_PREFIX_HTTP_REQUEST = "Http_Request.";
	public static final String ATTR_PREFIX_LOCALE_EVALUATION = "Locale_Evaluation.";
	
	private MWSMonitoringContext mwsContext;
	private ResourceMessageFormatter messageFormatter = new ResourceMessageFormatter();
	
	public MWSServerModel(MWSMonitoringContext context) {
		if (context == null) {
			throw new IllegalArgumentException(messageFormatter.getFormattedMessage("CMPMWSE0029"));
		}
		mwsContext = context;
	}
	
	public ModelInstance getModelInstance() throws ModelException, MonitoringContextException {
		return createModelInstance();
	}
	
	private ModelInstance createModelInstance() throws MonitoringContextException {	
		ModelInstance mwsServerInstance = new ModelInstance();
		mwsServerInstance.setMetaModelType(MODELTYPE_MWSSERVER);
		mwsServerInstance.setModelInstanceID(getModelInstanceID());
		mwsServerInstance.setModelName(getModelInstanceName());
		mwsServerInstance.setModelInstanceProperties(getModelInstanceProperties());
		return mwsServerInstance;
	}
	
	public Properties getModelInstanceProperties() throws MonitoringContextException {
		Properties mwsServerProperties = new Properties();
		// The cast requires the context's input to be an MWSInputContext; any other type throws
		// ClassCastException.
		MWSInputContext inputContext = (MWSInputContext)mwsContext.getInputToContext();
		mwsServerProperties.put("MWSHost", inputContext.getHostName());
		// Properties values are strings here, so the port is stored as text.
		mwsServerProperties.put("MWSPort", String.valueOf(inputContext.getPort()));
		return mwsServerProperties;
	}
	
	public String getModelInstanceName() throws MonitoringContextException {
		MWSInputContext inputContext = (MWSInputContext)mwsContext.getInputToContext();
		// Name is "host:port", for example "myhost:8585".
		return inputContext.getHostName()+":"+inputContext.getPort();
	}
	
	/**
	 * Format is "com.zallador.mws;<context instance ID>;MWSServer". Session manager and task
	 * engine models use this exact string as the parent ID of their relations, so changing it
	 * breaks those links.
	 */
	public String getModelInstanceID() {
		StringBuilder instanceID = new StringBuilder();
		instanceID.append(MODELTYPE_MWSSERVER);
		instanceID.append(";");
		instanceID.append(mwsContext.getInstanceID());
		instanceID.append(";");
		instanceID.append("MWSServer");
		return instanceID.toString();
	}
	
	/**
	 * A null array throws, but null entries in the instance list are skipped. Each remaining ID
	 * runs the whole JMX query again and gets the same values, so N IDs mean N round trips.
	 */
	public AttributeResultByObject getAttributeValues(String[] modelInstanceListToQuery, String[] attributesListToQuery)
			throws AttributeValueException, MonitoringContextException {
		if (modelInstanceListToQuery == null) {
			throw new AttributeValueException(messageFormatter.getFormattedMessage("CMPMWSE0037"));
		}
		if (attributesListToQuery == null) {
			throw new AttributeValueException(messageFormatter.getFormattedMessage("CMPMWSE0038"));
		}
		AttributeResultByObject attrResultByObject = new AttributeResultByObject();
		for (String modelInstanceID : modelInstanceListToQuery) {
			if (modelInstanceID == null) {
				continue;
			}
			//there is no specific use of the modelInstanceID here. The same attributes are queried for each of them
			attrResultByObject.addAttributeValueToResult(modelInstanceID,getAttributeValues(attributesListToQuery));
		}
		return attrResultByObject;				
	}
	
	/**
	 * When no attribute ID is usable, this returns an empty array without calling the context at
	 * all.
	 */
	private AttributeValue[] getAttributeValues(String[] attributesList) throws MonitoringContextException,AttributeValueException {
		String mwsServerQueryString = getJMXAttributesQueryString(attributesList);
		if (mwsServerQueryString.isEmpty()) {
			return new AttributeValue[0];
		}
		//get the raw output
		String output = mwsContext.getJMXAttributeValues(mwsServerQueryString);
		//process this output to segregate attributes specific to each model instance
		AttributeResultByObject attrResultByObject = processMWSJMXAttributeValuesOutput(output);
		if (attrResultByObject == null)
			return null;
		//here, all attributes are of one model instance. Just convert it to an array
		ArrayList<AttributeValue> attrValueList = new ArrayList<AttributeValue>();
		// Values from every MBean block are merged into one flat array in the order the result
		// reports its object names. Attribute names stay unique because each carries its prefix,
		// for example "Memory.Used".
		for (String modelInstanceID : attrResultByObject.getModelInstanceIDs()) {
			for (AttributeValue attrValue : attrResultByObject.getAttributeValues(modelInstanceID)) {
				attrValueList.add(attrValue);
			}
		}
		return attrValueList.toArray(new AttributeValue[attrValueList.size()]);
	}
	
	/**
	 * Groups attribute IDs by prefix, one block per MBean, and emits the blocks in the fixed order
	 * Events, Memory, Requests, Sessions, rule_evaluation, Http_Request, Locale_Evaluation,
	 * whatever the input order. Example: {"Memory.Used","Foo"} gives
	 * "objectName=com.zallador.mws:service=Core,id=Events<[name=Foo,jmxAttr=Foo]><reset=false>objectName=com.zallador.mws:service=Core,id=Memory<[name=Memory.Used,jmxAttr=Used]><reset=false>".
	 * An empty or all-null list gives "".
	 */
	public String getJMXAttributesQueryString(String[] attributesList) {
		StringBuffer mwsQueryString = new StringBuffer();
		StringBuffer eventsAttributes = new StringBuffer();
		StringBuffer memoryAttributes = new StringBuffer();
		StringBuffer requestsAttributes = new StringBuffer();
		StringBuffer sessionsAttributes = new StringBuffer();
		StringBuffer ruleEvaluationAttributes = new StringBuffer();
		StringBuffer httpRequestAttributes = new StringBuffer();
		StringBuffer localeEvaluationAttributes = new StringBuffer();
		for (String attributeID : attributesList) {
			// Null and empty IDs are skipped, so they never produce an empty block.
			if (attributeID == null || attributeID.isEmpty()) {
				continue;
			}
			// The first matching prefix wins. "name" keeps the full ID, so results can be matched
			// back to the caller, while "jmxAttr" drops the prefix to get the MBean attribute.
			if (attributeID.startsWith(ATTR_PREFIX_EVENTS)) {
				eventsAttributes.append(MessageFormat.format("[name={0},jmxAttr={1}]", attributeID,
						attributeID.substring(ATTR_PREFIX_EVENTS.length())));
			} else if (attributeID.startsWith(ATTR_PREFIX_MEMORY)) {
				memoryAttributes.append(MessageFormat.format("[name={0},jmxAttr={1}]", attributeID,
						attributeID.substring(ATTR_PREFIX_MEMORY.length())));
			} else if (attributeID.startsWith(ATTR_PREFIX_REQUESTS)) {
				requestsAttributes.append(MessageFormat.format("[name={0},jmxAttr={1}]", attributeID,
						attributeID.substring(ATTR_PREFIX_REQUESTS.length())));
			} else if (attributeID.startsWith(ATTR_PREFIX_SESSIONS)) {
				sessionsAttributes.append(MessageFormat.format("[name={0},jmxAttr={1}]", attributeID,
						attributeID.substring(ATTR_PREFIX_SESSIONS.length())));
			} else if (attributeID.startsWith(ATTR_PREFIX_RULE_EVALUATION)) {
				ruleEvaluationAttributes.append(MessageFormat.format("[name={0},jmxAttr={1}]", attributeID,
						attributeID.substring(ATTR_PREFIX_RULE_EVALUATION.length())));
			} else if (attributeID.startsWith(ATTR_PREFIX_HTTP_REQUEST)) {
				httpRequestAttributes.append(MessageFormat.format("[name={0},jmxAttr={1}]", attributeID,
						attributeID.substring(ATTR_PREFIX_HTTP_REQUEST.length())));
			} else if (attributeID.startsWith(ATTR_PREFIX_LOCALE_EVALUATION)) {
				localeEvaluationAttributes.append(MessageFormat.format("[name={0},jmxAttr={1}]", attributeID,
						attributeID.substring(ATTR_PREFIX_LOCALE_EVALUATION.length())));
			} else {
				// An ID with no known prefix goes to the Events MBean, with the whole ID used as
				// both name and JMX attribute.
				eventsAttributes.append(MessageFormat.format("[name={0},jmxAttr={1}]", attributeID, attributeID));
			}
		}
		// A block is written only when its group has at least one attribute, so MBeans nobody
		// asked about are not queried.
		if (!eventsAttributes.toString().isEmpty()) {
			mwsQueryString.append("objectName=")
					.append(JMX_MODELTYPE_EVENTS)
					.append('<')
					.append(eventsAttributes.toString())
					.append('>');
			mwsQueryString.append("<reset=").append(false).append('>');
		}
		if (!memoryAttributes.toString().isEmpty()) {
			mwsQueryString.append("objectName=")
					.append(JMX_MODELTYPE_MEMORY)
					.append('<')
					.append(memoryAttributes.toString())
					.append('>');
			mwsQueryString.append("<reset=").append(false).append('>');
		}
		if (!requestsAttributes.toString().isEmpty()) {
			mwsQueryString.append("objectName=")
					.append(JMX_MODELTYPE_REQUESTS)
					.append('<')
					.append(requestsAttributes.toString())
					.append('>');
			mwsQueryString.append("<reset=").append(false).append('>');
		}
		if (!sessionsAttributes.toString().isEmpty()) {
			mwsQueryString.append("objectName=")
					.append(JMX_MODELTYPE_SESSIONS)
					.append('<')
					.append(sessionsAttributes.toString())
					.append('>');
			mwsQueryString.append("<reset=").append(false).append('>');
		}
		if (!ruleEvaluationAttributes.toString().isEmpty()) {
			mwsQueryString.append("objectName=")
					.append(JMX_MODELTYPE_RULE_EVALUATION)
					.append('<')
					.append(ruleEvaluationAttributes.toString())
					.append('>');
			mwsQueryString.append("<reset=").append(false).append('>');
		}
		if (!httpRequestAttributes.toString().isEmpty()) {
			mwsQueryString.append("objectName=")
					.append(JMX_MODELTYPE_HTTP_REQUEST)
					.append('<')
					.append(httpRequestAttributes.toString())
					.append('>');
			mwsQueryString.append("<reset=").append(false).append('>');
		}
		if (!localeEvaluationAttributes.toString().isEmpty()) {
			mwsQueryString.append("objectName=")
					.append(JMX_MODELTYPE_LOCALE_EVALUATION)
					.append('<')
					.append(localeEvaluationAttributes.toString())
					.append('>');
			mwsQueryString.append("<reset=").append(false).append('>');
		}
		return mwsQueryString.toString();
	}
	
	/**
	 * To process the output from the MWS invoker servlet for JMX attributes query.
	 * Each record consists of two parts, a start block tag
	 * [] which holds the object name of the MBean, and an end block tag <> which
	 * holds the corresponding attribute values in the form attr1=value1,
	 * attr2=value2, etc. This ensures that in case that the same attribute exists
	 * in two or more MBeans they will be treated correctly.
	 * 
	 * @param jmxOutput The output from the invoker servlet for the query 
	 * @return a map of the Attribute Values by MBean/ModelInstance name
	 * @throws AttributeValueException  if such an exception occurs while evaluating the jmxOutput
	 */
	public AttributeResultByObject processMWSJMXAttributeValuesOutput(String jmxOutput) throws AttributeValueException {
		// Null or empty output gives an empty result, not null.
		AttributeResultByObject attrResultByObject = new AttributeResultByObject();
		if (jmxOutput == null || jmxOutput.isEmpty())
			return attrResultByObject;
		String outputLine;
		String objectName;
		String attributesValueString;
		AttributeValue[] attrValues;
		try {
			// Records may share a line and wrap onto the next, so each is first put on a line of its own.
			BufferedReader bufReader = new BufferedReader(new StringReader(MWSAttributeUtil.oneEntryPerLine(jmxOutput)));
			// Each line is then one record, "[objectName]<attr1=value1,...>". A line missing either
			// delimited part is silently dropped, so a malformed line loses only its own MBean's
			// values.
			while ((outputLine = bufReader.readLine()) != null) {
				objectName = MWSAttributeUtil.extractSubString(outputLine,'[',']');
				if (objectName == null)
					//skip for this outputLine
					continue;
				attributesValueString = MWSAttributeUtil.extractSubString(outputLine, '<', '>');
				if (attributesValueString == null) {
					//skip for this objectname
					continue;
				}
				attrValues = MWSAttributeUtil.createAttributeValuesFromString(attributesValueString);
				// Keyed by MBean object name, so the same attribute name under two MBeans stays
				// apart.
				attrResultByObject.addAttributeValueToResult(objectName, attrValues);
			}
		} catch (IOException e) {
			// A StringReader source leaves little room for I/O failure, but readLine declares
			// IOException, so it is wrapped into the provider's exception type.
			throw new AttributeValueException(e);
		}
		return attrResultByObject;
	}
}

/*
 * Maps the MWS authentication manager MBean to a monitoring model instance and back again. The
 * text after the MBean's ",id2=" gets the "authManager_" prefix, and that prefixed name is joined
 * with the model type and the context's instance ID into a semicolon-separated instance ID.
 * getNamefromModelInstanceID reverses this, getJMXAttributesQueryString turns instance IDs back
 * into a JMX query, and getAttributeValues sends that query through the context and keeps the
 * results for this model type. getModelInstanceRelation makes each instance a child of the server
 * model instance.
 */
package com.zallador.cmp.mwsprovider.model;

import com.zallador.cmp.mwsprovider.ResourceMessageFormatter;
import com.zallador.cmp.mwsprovider.attribute.MWSAttributeUtil;
import com.zallador.cmp.mwsprovider.context.MWSMonitoringContext;
import com.zallador.cmp.provider.attribute.AttributeResult;
import com.zallador.cmp.provider.attribute.AttributeResultByObject;
import com.zallador.cmp.provider.attribute.AttributeValueException;
import com.zallador.cmp.provider.context.MonitoringContextException;
import com.zallador.cmp.provider.model.ModelException;
import com.zallador.cmp.provider.model.ModelInstance;
import com.zallador.cmp.provider.model.ModelInstanceRelation;
import com.zallador.cmp.provider.relation.RelationType;

import java.text.MessageFormat;
import java.util.Properties;

public class MWSAuthManagerModel {

	/**
	 * The name is whatever follows this object name plus ",id2=", and queries rebuild the full
	 * object name from the name alone.
	 */
	public static final String JMX_MODELTYPE = "com.zallador.mws:service=Handler,id1=authManager";
	public static final String MODELTYPE_MWSAUTHMANAGER = "com.zallador.mws.handler.authmanager";
	private static final String NAME_PREFIX = "authManager_";
	private MWSMonitoringContext mwsContext;
	private ResourceMessageFormatter messageFormatter = new ResourceMessageFormatter();

	/**
	 * Constructor
	 */
	public MWSAuthManagerModel(MWSMonitoringContext mwsContext) {
		// The context is checked once here, so the ID building and the queries below use it
		// without further null checks.
		if (mwsContext == null) {
			throw new IllegalArgumentException(messageFormatter.getFormattedMessage("CMPMWSE0009"));
		}
		this.mwsContext = mwsContext;
	}

	public ModelInstance getModelInstance(String mbeanName) throws ModelException, MonitoringContextException {
		if (mbeanName == null || mbeanName.isEmpty()) {
			throw new ModelException(messageFormatter.getFormattedMessage("CMPMWSE0010"));
		}
		ModelInstance mwsServerInstance = new ModelInstance();
		mwsServerInstance.setMetaModelType(MODELTYPE_MWSAUTHMANAGER);
		// The name here is already prefixed, for example "authManager_foo", and both the instance
		// ID and the model name use it.
		String name = getModelInstanceName(mbeanName);
		mwsServerInstance.setModelInstanceID(getModelInstanceID(name));
		mwsServerInstance.setModelName(getModelInstanceName(mbeanName));
		mwsServerInstance.setModelInstanceProperties(getModelInstanceProperties(mbeanName));

		return mwsServerInstance;
	}

	public String getNameFromMbeanName(String mbeanName) {
		// Limit 2 splits only at the first match, so
		// "com.zallador.mws:service=Handler,id1=authManager,id2=foo" gives ["", "foo"] and returns
		// "foo". A name without that prefix, or with nothing after it, is returned whole.
		String[] names = mbeanName.split(JMX_MODELTYPE + ",id2=", 2);
		if (names.length > 1 && names[1] != null && !names[1].isEmpty()) {
			return names[1];
		} else {
			return mbeanName;
		}
	}

	public Properties getModelInstanceProperties(String mbeanName) throws MonitoringContextException {

		Properties modelProperties = new Properties();
		// Only the full MBean name is stored, under the key "MBeanName".
		modelProperties.put("MBeanName", mbeanName);
		return modelProperties;

	}

	public String getModelInstanceName(String mbeanName) {
		return NAME_PREFIX + getNameFromMbeanName(mbeanName);
	}

	public String getModelInstanceID(String name) {

		if (name == null || name.isEmpty()) {
			return null;
		}

		// The layout is type;contextInstanceID;name, and getNamefromModelInstanceID depends on the
		// first two semicolons to find the name again.
		StringBuilder instanceID = new StringBuilder();
		instanceID.append(MODELTYPE_MWSAUTHMANAGER);
		instanceID.append(";");
		instanceID.append(mwsContext.getInstanceID());
		instanceID.append(";");
		instanceID.append(name);
		return instanceID.toString();
	}

	public ModelInstanceRelation getModelInstanceRelation(String mbeanName) throws ModelException {
		if (mbeanName == null || mbeanName.isEmpty()) {
			throw new ModelException(messageFormatter.getFormattedMessage("CMPMWSE0034"));
		}
		MWSServerModel serverModel = new MWSServerModel(mwsContext);

		ModelInstanceRelation instanceRelation = new ModelInstanceRelation();
		instanceRelation.setRelationType(RelationType.PARENTCHILD);
		// The parent is the server model's instance ID and the child is built from the same
		// prefixed name as in getModelInstance, so the two IDs match.
		instanceRelation.setPrimaryInstanceID(serverModel.getModelInstanceID());
		instanceRelation.setSecondaryInstanceID(getModelInstanceID(getModelInstanceName(mbeanName)));

		return instanceRelation;
	}

	public String getModelInstanceIDFromJMXName(String mbeanName) {
		String name = getModelInstanceName(mbeanName);
		return getModelInstanceID(name);
	}

	public String getNamefromModelInstanceID(String modelInstanceID) {
		if (modelInstanceID != null && !modelInstanceID.isEmpty()) {
			// Limit 3 keeps any semicolons inside the name in the third part. An ID with fewer
			// than two semicolons makes splits[2] throw ArrayIndexOutOfBoundsException.
			String[] splits = modelInstanceID.split(";", 3);
			if (splits[2] == null || splits[2].isEmpty()) {
				return splits[2];
			} else {
				// Strips the "authManager_" prefix that getModelInstanceName added, so
				// "...;authManager_foo" gives "foo", the id2 value the query string needs.
				return splits[2].substring(NAME_PREFIX.length());
			}
		}
		return null;
	}

	public String getJMXAttributesQueryString(String[] modelInstanceList, String[] attributesList)
			throws AttributeValueException {
		if (modelInstanceList == null || attributesList == null) {
			throw new AttributeValueException(messageFormatter.getFormattedMessage("CMPMWSE0035"));
		}

		StringBuffer queryString = new StringBuffer();

		for (String instance : modelInstanceList) {

			// Null, empty or nameless IDs are skipped. Each other ID appends
			// "objectName=com.zallador.mws:service=Handler,id1=authManager,id2=foo<[name=a,jmxAttr=a]><reset=false>",
			// with each attribute used both as result name and as JMX attribute.
			String name = getNamefromModelInstanceID(instance);
			if (name != null && !name.isEmpty()) {
				queryString.append("objectName=").append(JMX_MODELTYPE + ",id2=").append(name).append('<');
				for (String attribute : attributesList) {
					queryString.append(MessageFormat.format("[name={0},jmxAttr={1}]", attribute, attribute));
				}
				queryString.append('>');
				queryString.append("<reset=false>");
			}
		}

		return queryString.toString();
	}

	public AttributeResultByObject getAttributeValues(String[] modelInstanceListToQuery, String[] attributesListToQuery)
			throws AttributeValueException, MonitoringContextException {
		AttributeResultByObject resultByObject = null;
		String queryString = getJMXAttributesQueryString(modelInstanceListToQuery, attributesListToQuery);
		// An empty query, from an empty instance list or from IDs with no usable name, returns
		// null without contacting the server.
		if (queryString.isEmpty()) {
			return null;
		}

		String jmxOutput = mwsContext.getJMXAttributeValues(queryString);

		MWSAttributeUtil attrUtil = new MWSAttributeUtil(mwsContext);
		// The raw output is parsed into results grouped by model type; only the auth manager group
		// is returned.
		AttributeResult attrResult = attrUtil.processJMXAttributeValuesOutput(jmxOutput);
		// Only the results keyed by the auth manager model type are returned.
		resultByObject = attrResult.getAttrResultByObject(MODELTYPE_MWSAUTHMANAGER);

		return resultByObject;
	}
}

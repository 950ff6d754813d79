/*
 * Maps MWS connection pool MBeans to monitoring model instances and builds JMX attribute queries
 * for them. The text after "com.zallador.mws:service=ConnectionPool,id=" is the model name and the
 * last field of the instance ID "com.zallador.mws.connectionpool;<context instance ID>;name".
 * getNamefromModelInstanceID takes that field back out, rejecting IDs with too few fields.
 * getJMXAttributesQueryString then builds one object-name query per name, and
 * getModelInstanceRelation makes each pool a child of the server model instance.
 */
package com.zallador.cmp.mwsprovider.model;

import com.zallador.cmp.mwsprovider.ResourceMessageFormatter;
import com.zallador.cmp.mwsprovider.context.MWSMonitoringContext;
import com.zallador.cmp.provider.attribute.AttributeValueException;
import com.zallador.cmp.provider.context.MonitoringContextException;
import com.zallador.cmp.provider.model.ModelException;
import com.zallador.cmp.provider.model.ModelInstance;
import com.zallador.cmp.provider.model.ModelInstanceRelation;
import com.zallador.cmp.provider.relation.RelationType;

import java.text.MessageFormat;
import java.util.Properties;

public class MWSConnectionPoolModel {

	public static final String JMX_MODELTYPE = "com.zallador.mws:service=ConnectionPool";
	public static final String MODELTYPE_MWSCONNECTIONPOOL = "com.zallador.mws.connectionpool";
	private static final String JMX_MODELTYPE_SUFFIX = ",id=";
	/**
	 * Used only as the expected-format text in the error thrown by getNamefromModelInstanceID.
	 */
	private static final String SAMPLE_MODEL_ID = MODELTYPE_MWSCONNECTIONPOOL + ";hostname;port;ConnectionPoolInstanceName (default)";

	private MWSMonitoringContext mwsContext;
	private ResourceMessageFormatter messageFormatter = new ResourceMessageFormatter();

	/**
	 * Constructor
	 */
	public MWSConnectionPoolModel(MWSMonitoringContext mwsContext) {
		// The context is checked once here, so the instance ID code and the relation code below
		// can use it without checks.
		if (mwsContext == null) {
			throw new IllegalArgumentException(messageFormatter.getFormattedMessage("CMPMWSE0013"));
		}
		this.mwsContext = mwsContext;
	}

	public ModelInstance getModelInstance(String mbeanName) throws ModelException, MonitoringContextException {
		ModelInstance mwsServerInstance = new ModelInstance();
		mwsServerInstance.setMetaModelType(MODELTYPE_MWSCONNECTIONPOOL);
		// For "com.zallador.mws:service=ConnectionPool,id=pool1" the name is "pool1", and
		// getModelInstanceName gives the same string as model name.
		String name = getNameFromMbeanName(mbeanName);
		mwsServerInstance.setModelInstanceID(getModelInstanceID(name));
		mwsServerInstance.setModelName(getModelInstanceName(mbeanName));
		mwsServerInstance.setModelInstanceProperties(getModelInstanceProperties(mbeanName));

		return mwsServerInstance;
	}

	private String getNameFromMbeanName(String mbeanName) {
		// Limit 2 keeps everything after the first match, and an MBean name without the prefix, or
		// with nothing after it, is used whole as the name.
		String[] names = mbeanName.split(JMX_MODELTYPE + JMX_MODELTYPE_SUFFIX, 2);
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

	public String getModelInstanceName(String mbeanName) throws MonitoringContextException {
		return getNameFromMbeanName(mbeanName);
	}

	/**
	 * For example, "com.zallador.mws.connectionpool;<context instance ID>;pool1". A null or
	 * empty name gives null.
	 */
	public String getModelInstanceID(String name) {
		if (name == null || name.isEmpty()) {
			return null;
		}

		StringBuilder instanceID = new StringBuilder();
		instanceID.append(MODELTYPE_MWSCONNECTIONPOOL);
		instanceID.append(";");
		instanceID.append(mwsContext.getInstanceID());
		instanceID.append(";");
		instanceID.append(name);
		return instanceID.toString();
	}

	public ModelInstanceRelation getModelInstanceRelation(String mbeanName) {
		MWSServerModel serverModel = new MWSServerModel(mwsContext);

		ModelInstanceRelation instanceRelation = new ModelInstanceRelation();
		instanceRelation.setRelationType(RelationType.PARENTCHILD);
		instanceRelation.setPrimaryInstanceID(serverModel.getModelInstanceID());
		// The child ID is built from the same name as getModelInstance uses. An empty MBean name
		// gives a null child ID.
		instanceRelation.setSecondaryInstanceID(getModelInstanceID(getNameFromMbeanName(mbeanName)));

		return instanceRelation;
	}

	public String getModelInstanceIDFromJMXName(String mbeanName) {
		String name = getNameFromMbeanName(mbeanName);
		return getModelInstanceID(name);
	}

	/**
	 * Being static, this can be called without a model or context. A null or empty ID gives null.
	 */
	public static String getNamefromModelInstanceID(String modelInstanceID) {
		if (modelInstanceID != null && !modelInstanceID.isEmpty()) {
			String[] splits = modelInstanceID.split(";", 3);
			// Limit 3 means "a;b;c;d" gives the name "c;d". An ID with fewer than two semicolons
			// is rejected with IllegalArgumentException naming the expected layout.
			if(splits.length < 3) {
				throw new IllegalArgumentException("Invalid modelInstanceId [" + modelInstanceID + "] Expected format: " + SAMPLE_MODEL_ID);
			}
			return splits[2];
		}
		return null;
	}

	public String getJMXAttributesQueryString(String[] modelInstanceList, String[] attributesList)
			throws AttributeValueException {
		// Null lists are rejected. Empty lists give an empty string.
		if (modelInstanceList == null || attributesList == null) {
			throw new AttributeValueException(messageFormatter.getFormattedMessage("CMPMWSE0014"));
		}

		StringBuffer queryString = new StringBuffer();

		for (String instance : modelInstanceList) {

			// An ID with too few fields throws here and ends the whole query. IDs whose third
			// field is empty are skipped.
			String name = getNamefromModelInstanceID(instance);
			if (name != null && !name.isEmpty()) {
				// Appends, for example,
				// "objectName=com.zallador.mws:service=ConnectionPool,id=pool1<[name=a,jmxAttr=a]><reset=false>".
				queryString.append("objectName=").append(JMX_MODELTYPE + JMX_MODELTYPE_SUFFIX).append(name).append('<');
				for (String attribute : attributesList) {
					queryString.append(MessageFormat.format("[name={0},jmxAttr={1}]", attribute, attribute));
				}
				queryString.append('>');
				queryString.append("<reset=false>");
			}
		}

		return queryString.toString();
	}

}

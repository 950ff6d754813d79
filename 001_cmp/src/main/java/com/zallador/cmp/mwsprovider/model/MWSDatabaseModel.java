/*
 * Maps MWS database MBeans to monitoring model instances and builds JMX attribute queries for
 * them. Here the name is the text after "com.zallador.mws:service=Database,id1=", so id1 is the
 * naming key for databases. That name is the model name and the last field of the instance ID
 * "com.zallador.mws.database;<context instance ID>;name". getNamefromModelInstanceID recovers it
 * for getJMXAttributesQueryString, and getModelInstanceRelation makes each database a child of the
 * server model instance.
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

public class MWSDatabaseModel {

	public static final String MODELTYPE_MWSDATABASE = "com.zallador.mws.database";

	public static final String JMX_MODELTYPE = "com.zallador.mws:service=Database";

	/**
	 * The id1 key carries the database name, and queries rebuild the object name as JMX_MODELTYPE
	 * plus this suffix plus the name.
	 */
	private static final String JMX_MODELTYPE_SUFFIX = ",id1=";

	private MWSMonitoringContext mwsContext;
	private ResourceMessageFormatter messageFormatter = new ResourceMessageFormatter();

	/**
	 * Constructor
	 */
	public MWSDatabaseModel(MWSMonitoringContext mwsContext) {
		// The context is checked once here, so the instance ID code and the relation code below
		// use it without checks.
		if (mwsContext == null) {
			throw new IllegalArgumentException(messageFormatter.getFormattedMessage("CMPMWSE0015"));
		}
		this.mwsContext = mwsContext;
	}

	public ModelInstance getModelInstance(String mbeanName) throws ModelException, MonitoringContextException {
		ModelInstance mwsServerInstance = new ModelInstance();
		mwsServerInstance.setMetaModelType(MODELTYPE_MWSDATABASE);
		// For "com.zallador.mws:service=Database,id1=db1" the name is "db1", and
		// getModelInstanceName yields the same string as model name.
		String name = getNameFromMbeanName(mbeanName);
		mwsServerInstance.setModelInstanceID(getModelInstanceID(name));
		mwsServerInstance.setModelName(getModelInstanceName(mbeanName));
		mwsServerInstance.setModelInstanceProperties(getModelInstanceProperties(mbeanName));

		return mwsServerInstance;
	}

	private String getNameFromMbeanName(String mbeanName) {
		// Limit 2 keeps everything after the first match, so "...Database,id1=db1,id2=x" gives
		// "db1,id2=x". With no match, or nothing after it, the whole MBean name is the name.
		String[] names = mbeanName.split(JMX_MODELTYPE + JMX_MODELTYPE_SUFFIX, 2);
		if (names.length > 1 && names[1] != null && !names[1].isEmpty()) {
			return names[1];
		} else {
			return mbeanName;
		}
	}

	public Properties getModelInstanceProperties(String mbeanName) throws MonitoringContextException {
		Properties modelProperties = new Properties();
		// Only the full MBean name is kept, under the key "MBeanName".
		modelProperties.put("MBeanName", mbeanName);
		return modelProperties;
	}

	public String getModelInstanceName(String mbeanName) throws MonitoringContextException {
		return getNameFromMbeanName(mbeanName);
	}

	/**
	 * For example, "com.zallador.mws.database;<context instance ID>;db1". A null or empty name
	 * gives null.
	 */
	public String getModelInstanceID(String name) {
		if (name == null || name.isEmpty()) {
			return null;
		}

		StringBuilder instanceID = new StringBuilder();
		instanceID.append(MODELTYPE_MWSDATABASE);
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
		// The child ID uses the same name as getModelInstance. An empty MBean name gives a null
		// child ID.
		instanceRelation.setSecondaryInstanceID(getModelInstanceID(getNameFromMbeanName(mbeanName)));

		return instanceRelation;
	}

	public String getModelInstanceIDFromJMXName(String mbeanName) {
		String name = getNameFromMbeanName(mbeanName);
		return getModelInstanceID(name);
	}

	public String getNamefromModelInstanceID(String modelInstanceID) {
		if (modelInstanceID != null && !modelInstanceID.isEmpty()) {
			// Limit 3 keeps semicolons inside the name in the third field. An ID with fewer than
			// two semicolons makes splits[2] throw ArrayIndexOutOfBoundsException.
			String[] splits = modelInstanceID.split(";", 3);
			return splits[2];
		}
		return null;
	}

	public String getJMXAttributesQueryString(String[] modelInstanceList, String[] attributesList)
			throws AttributeValueException {
		if (modelInstanceList == null || attributesList == null) {
			// Null lists are rejected. Empty lists give an empty string.
			throw new AttributeValueException(messageFormatter.getFormattedMessage("CMPMWSE0016"));
		}

		StringBuffer queryString = new StringBuffer();

		for (String instance : modelInstanceList) {

			// IDs that are null, empty or have an empty third field add nothing to the query.
			String name = getNamefromModelInstanceID(instance);
			if (name != null && !name.isEmpty()) {
				// Appends, for example,
				// "objectName=com.zallador.mws:service=Database,id1=db1<[name=a,jmxAttr=a]><reset=false>".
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

/*
 * Maps MWS cache MBeans to monitoring model instances and builds JMX attribute queries for them.
 * The text after "com.zallador.mws:service=Cache,id=" is the model name with no prefix. It is also
 * the last field of the instance ID "com.zallador.mws.cache;<context instance ID>;name".
 * getNamefromModelInstanceID recovers that field and getJMXAttributesQueryString rebuilds the
 * object name from it, while getModelInstanceRelation makes each cache a child of the server model
 * instance.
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

public class MWSCacheModel {

	public static final String JMX_MODELTYPE = "com.zallador.mws:service=Cache";
	public static final String MODELTYPE_MWSCACHE = "com.zallador.mws.cache";

	private MWSMonitoringContext mwsContext;
	private ResourceMessageFormatter messageFormatter = new ResourceMessageFormatter();
	/**
	 * JMX_MODELTYPE plus this suffix is the prefix that is stripped from MBean names and added
	 * back in queries. An MBean carrying the ID1 key is skipped by getModelInstance.
	 */
	public static final String JMX_MODELTYPE_SUFFIX = ",id=";
	public static final String ID1 = "id1";

	/**
	 * Constructor
	 */
	public MWSCacheModel(MWSMonitoringContext mwsContext) {
		// The context is required because the instance IDs and the server relation both read its
		// instance ID.
		if (mwsContext == null) {
			throw new IllegalArgumentException(messageFormatter.getFormattedMessage("CMPMWSE0011"));
		}
		this.mwsContext = mwsContext;
	}

	public ModelInstance getModelInstance(String mbeanName) throws ModelException, MonitoringContextException {
		// Any MBean name with an id1 key property returns null, and callers must handle that.
		// A null mbeanName throws NullPointerException.
		if (mbeanName.matches(".*[:,]" + ID1 + "=.*")) {
			// MBeans with an id1 key are skipped
			return null;
		}
		ModelInstance mwsServerInstance = new ModelInstance();
		mwsServerInstance.setMetaModelType(MODELTYPE_MWSCACHE);
		// For "com.zallador.mws:service=Cache,id=foo" the name is "foo", and the model name is the
		// same string because getModelInstanceName calls the same parser.
		String name = getNameFromMbeanName(mbeanName);
		mwsServerInstance.setModelInstanceID(getModelInstanceID(name));
		mwsServerInstance.setModelName(getModelInstanceName(mbeanName));
		mwsServerInstance.setModelInstanceProperties(getModelInstanceProperties(mbeanName));

		return mwsServerInstance;
	}

	private String getNameFromMbeanName(String mbeanName) {
		// Limit 2 keeps everything after the first match, so "...Cache,id=foo,type=x" gives
		// "foo,type=x". With no match, or nothing after it, the whole MBean name becomes the name.
		String[] names = mbeanName.split(JMX_MODELTYPE + JMX_MODELTYPE_SUFFIX, 2);
		if (names.length > 1 && names[1] != null && !names[1].isEmpty()) {
			return names[1];
		} else {
			return mbeanName;
		}
	}

	public Properties getModelInstanceProperties(String mbeanName) throws MonitoringContextException {
		// Only the full MBean name is kept, under the key "MBeanName".
		Properties modelProperties = new Properties();
		modelProperties.put("MBeanName", mbeanName);
		return modelProperties;
	}

	public String getModelInstanceName(String mbeanName) throws MonitoringContextException {
		return getNameFromMbeanName(mbeanName);
	}

	/**
	 * For example, name "foo" gives "com.zallador.mws.cache;<context instance ID>;foo". A null
	 * or empty name gives null.
	 */
	public String getModelInstanceID(String name) {
		if (name == null || name.isEmpty()) {
			return null;
		}
		StringBuilder instanceID = new StringBuilder();
		instanceID.append(MODELTYPE_MWSCACHE);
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
		// The child ID uses the same name as getModelInstance, so the relation points at that
		// instance. An empty MBean name gives a null child ID.
		instanceRelation.setPrimaryInstanceID(serverModel.getModelInstanceID());
		instanceRelation.setSecondaryInstanceID(getModelInstanceID(getNameFromMbeanName(mbeanName)));

		return instanceRelation;
	}

	public String getModelInstanceIDFromJMXName(String mbeanName) {
		String name = getNameFromMbeanName(mbeanName);
		return getModelInstanceID(name);
	}

	public String getNamefromModelInstanceID(String modelInstanceID) {
		if (modelInstanceID != null && !modelInstanceID.isEmpty()) {
			// The third field is returned whole, so "com.zallador.mws.cache;ctx;foo" gives "foo".
			// An ID with fewer than two semicolons makes splits[2] throw
			// ArrayIndexOutOfBoundsException.
			String[] splits = modelInstanceID.split(";", 3);
			return splits[2];
		}
		return null;
	}

	public String getJMXAttributesQueryString(String[] modelInstanceList, String[] attributesList)
			throws AttributeValueException {
		// Null lists are rejected. Empty lists give an empty string.
		if (modelInstanceList == null || attributesList == null) {
			throw new AttributeValueException(messageFormatter.getFormattedMessage("CMPMWSE0012"));
		}

		StringBuffer queryString = new StringBuffer();

		// IDs without a name are skipped. Each other ID appends
		// "objectName=com.zallador.mws:service=Cache,id=foo<[name=a,jmxAttr=a]><reset=false>".
		for (String instance : modelInstanceList) {

			String name = getNamefromModelInstanceID(instance);
			if (name != null && !name.isEmpty()) {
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

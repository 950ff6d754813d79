/*
 * Builds model instances for MWS task engine MBeans under "com.zallador.mws:service=Task" and
 * turns their IDs back into JMX queries. Unlike the session manager model, the id1 value is used
 * without a prefix as both the display name and the last ID field, so "...,id1=xyz" yields
 * "com.zallador.mws.taskengine;<context instance ID>;xyz". getNamefromModelInstanceID returns that
 * field unchanged, and getJMXAttributesQueryString appends it after ",id1=" to rebuild the MBean
 * name. Relations link each instance as a child of the MWSServerModel ID of the same context.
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

public class MWSTaskEngineModel {
	
	public static final String MODELTYPE_MWSTASKENGINEMODEL = "com.zallador.mws.taskengine";
	public static final String JMX_MODELTYPE = "com.zallador.mws:service=Task";
	/**
	 * Splitting the MBean name and rebuilding it in the query both use this separator, so the two
	 * stay symmetric.
	 */
	private static final String JMX_MODELTYPE_SUFFIX = ",id1=";
	
	private ResourceMessageFormatter messageFormatter = new ResourceMessageFormatter();
	
	private MWSMonitoringContext mwsContext;
	
	public MWSTaskEngineModel(MWSMonitoringContext context) {
		if (context == null) {
			throw new IllegalArgumentException(messageFormatter.getFormattedMessage("CMPMWSE0032"));
		}
		mwsContext = context;
	}
	
	/**
	 * Here the name is the bare id1 value, the same input that getModelInstanceIDFromJMXName and
	 * getModelInstanceRelation use, so all three give one ID for a given MBean name.
	 */
	public ModelInstance getModelInstance(String mbeanName) throws ModelException, MonitoringContextException {	
		ModelInstance mwsServerInstance = new ModelInstance();
		mwsServerInstance.setMetaModelType(MODELTYPE_MWSTASKENGINEMODEL);
		String name = getNameFromMbeanName(mbeanName);
		mwsServerInstance.setModelInstanceID(getModelInstanceID(name));
		mwsServerInstance.setModelName(getModelInstanceName(mbeanName));
		mwsServerInstance.setModelInstanceProperties(getModelInstanceProperties(mbeanName));
		return mwsServerInstance;
	}

	private String getNameFromMbeanName(String mbeanName) {
		// For example "com.zallador.mws:service=Task,id1=xyz" gives "xyz". If nothing follows
		// the prefix, the full MBean name is returned.
		String[] names =  mbeanName.split(JMX_MODELTYPE+JMX_MODELTYPE_SUFFIX, 2);
		if (names.length > 1 && names[1] != null && !names[1].isEmpty()) 
			return names[1];
		return mbeanName;
	}
	
	public Properties getModelInstanceProperties(String mbeanName) throws MonitoringContextException {
		Properties modelProperties = new Properties();
		modelProperties.put("MBeanName", mbeanName);
		return modelProperties;
	}

	/**
	 * Gives the same text as the last ID field, because no prefix is added here.
	 */
	public String getModelInstanceName(String mbeanName) throws MonitoringContextException {
		return getNameFromMbeanName(mbeanName);
	}

	/**
	 * Returns null for a null or empty name. Otherwise context ID "inst1" and name "xyz" give
	 * "com.zallador.mws.taskengine;inst1;xyz".
	 */
	public String getModelInstanceID(String name) {
		if (name == null || name.isEmpty())
			return null;
		StringBuilder instanceID = new StringBuilder();
		instanceID.append(MODELTYPE_MWSTASKENGINEMODEL);
		instanceID.append(";");
		instanceID.append(mwsContext.getInstanceID());
		instanceID.append(";");
		instanceID.append(name);
		return instanceID.toString();
	}

	/**
	 * The parent is the server ID of the same context, and the child is this MBean's own ID.
	 */
	public ModelInstanceRelation getModelInstanceRelation(String mbeanName) {
		MWSServerModel serverModel = new MWSServerModel(mwsContext);
		ModelInstanceRelation instanceRelation = new ModelInstanceRelation();
		instanceRelation.setRelationType(RelationType.PARENTCHILD);
		instanceRelation.setPrimaryInstanceID(serverModel.getModelInstanceID());
		instanceRelation.setSecondaryInstanceID(getModelInstanceID(getNameFromMbeanName(mbeanName)));
		return instanceRelation;
	}

	public String getModelInstanceIDFromJMXName(String mbeanName) {
		String name = getNameFromMbeanName(mbeanName);
		return getModelInstanceID(name);
	}
	
	public String getNamefromModelInstanceID(String modelInstanceID) {
		if (modelInstanceID == null || modelInstanceID.isEmpty())
			return null;
		// Limit 3 keeps any ";" in the name within the third field, which is returned whole, so
		// "com.zallador.mws.taskengine;inst1;xyz" gives "xyz".
		String[] splits = modelInstanceID.split(";", 3);
		return splits[2];
	}

	/**
	 * One block per instance under "com.zallador.mws:service=Task,id1=<name>". Attribute names
	 * are passed verbatim as name and jmxAttr, and null or empty instance IDs are skipped.
	 */
	public String getJMXAttributesQueryString(String[] modelInstanceList, String[] attributesList) throws AttributeValueException {
		//expectation is that all of these are proper modelinstance & attribute lists
		if (modelInstanceList == null || attributesList == null)
			throw new AttributeValueException(messageFormatter.getFormattedMessage("CMPMWSE0033"));
		StringBuffer queryString = new StringBuffer();
		for (String modelInstanceID: modelInstanceList) {
			String name = getNamefromModelInstanceID(modelInstanceID);
			if (name == null || name.isEmpty())
				continue;
			// This rebuilds "com.zallador.mws:service=Task,id1=xyz" from the recovered name.
			queryString.append("objectName=")
					.append(JMX_MODELTYPE+JMX_MODELTYPE_SUFFIX)
					.append(name)
					.append('<');
			for (String attributeName : attributesList) {
				queryString.append(MessageFormat.format("[name={0},jmxAttr={1}]", attributeName,attributeName));	
			}
			queryString.append('>');
			// Each block ends with reset=false, which matches the query format of the other
			// models.
			queryString.append("<reset=").append(false).append('>');
		}
		return queryString.toString();
	}
}

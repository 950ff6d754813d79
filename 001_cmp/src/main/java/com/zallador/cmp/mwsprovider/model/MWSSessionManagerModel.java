/*
 * Builds model instances for MWS session manager MBeans and turns their IDs back into JMX queries.
 * An MBean name ending in ",id2=abc" yields the display name "sessionManager_abc" and the ID
 * "com.zallador.mws.handler.sessionmanager;<context instance ID>;sessionManager_abc". The relation
 * for that ID names the MWSServerModel ID of the same context as its parent.
 * getNamefromModelInstanceID turns the ID back into "abc", and getJMXAttributesQueryString
 * rebuilds the MBean name from it, so the ID layout and the name prefix must change together on
 * both sides.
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

public class MWSSessionManagerModel {
	
	/**
	 * Metadata type, and also the first ";"-separated field of every ID built here.
	 */
	public static final String MODELTYPE_MWSSESSIONMANAGER = "com.zallador.mws.handler.sessionmanager";
	public static final String JMX_MODELTYPE = "com.zallador.mws:service=Handler,id1=sessionManager";
	private static final String JMX_MODELTYPE_SUFFIX = ",id2=";
	private ResourceMessageFormatter messageFormatter = new ResourceMessageFormatter(); 
	
	/**
	 * Added in front of the MBean's id2 value for names and IDs. getNamefromModelInstanceID
	 * removes it again by its length of 15 characters.
	 */
	private static final String NAME_PREFIX = "sessionManager_";
	
	private MWSMonitoringContext mwsContext;
	
	/**
	 * Every ID depends on the context's instance ID, so a null context is rejected at once.
	 */
	public MWSSessionManagerModel(MWSMonitoringContext context) {
		if (context == null) {
			throw new IllegalArgumentException(messageFormatter.getFormattedMessage("CMPMWSE0030"));
		}
		mwsContext = context;
	}

	/**
	 * The ID is built from the prefixed name, so it equals what getModelInstanceIDFromJMXName and
	 * getModelInstanceRelation produce for the same MBean name.
	 */
	public ModelInstance getModelInstance(String mbeanName) throws ModelException, MonitoringContextException {	
		ModelInstance mwsServerInstance = new ModelInstance();
		mwsServerInstance.setMetaModelType(MODELTYPE_MWSSESSIONMANAGER);
		String name = getModelInstanceName(mbeanName);
		mwsServerInstance.setModelInstanceID(getModelInstanceID(name));
		mwsServerInstance.setModelName(getModelInstanceName(mbeanName));
		mwsServerInstance.setModelInstanceProperties(getModelInstanceProperties(mbeanName));
		return mwsServerInstance;
	}

	private String getNameFromMbeanName(String mbeanName) {
		// Takes the text after the handler prefix, for example
		// "com.zallador.mws:service=Handler,id1=sessionManager,id2=abc" gives "abc". Limit 2
		// keeps any later text intact. If nothing follows the prefix, the full MBean name is used.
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

	public String getModelInstanceName(String mbeanName) {
		return NAME_PREFIX+getNameFromMbeanName(mbeanName);
	}

	/**
	 * Returns null for a null or empty name. Otherwise it joins the type, the context instance ID
	 * and the name with ";", so context ID "inst1" and "sessionManager_abc" give
	 * "com.zallador.mws.handler.sessionmanager;inst1;sessionManager_abc".
	 */
	public String getModelInstanceID(String name) {
		if (name == null || name.isEmpty())
			return null;
		StringBuilder instanceID = new StringBuilder();
		instanceID.append(MODELTYPE_MWSSESSIONMANAGER);
		instanceID.append(";");
		instanceID.append(mwsContext.getInstanceID());
		instanceID.append(";");
		instanceID.append(name);
		return instanceID.toString();
	}

	/**
	 * The parent is the server model ID of the same context. The child is built the same way as in
	 * getModelInstance, so both ends refer to instances this provider reports.
	 */
	public ModelInstanceRelation getModelInstanceRelation(String mbeanName) {
		MWSServerModel serverModel = new MWSServerModel(mwsContext);
		ModelInstanceRelation instanceRelation = new ModelInstanceRelation();
		instanceRelation.setRelationType(RelationType.PARENTCHILD);
		instanceRelation.setPrimaryInstanceID(serverModel.getModelInstanceID());
		instanceRelation.setSecondaryInstanceID(getModelInstanceID(getModelInstanceName(mbeanName)));
		return instanceRelation;
	}

	public String getModelInstanceIDFromJMXName(String mbeanName) {
		String name = getModelInstanceName(mbeanName);
		return getModelInstanceID(name);
	}
	
	public String getNamefromModelInstanceID(String modelInstanceID) {
		if (modelInstanceID == null || modelInstanceID.isEmpty())
			return null;
		// Limit 3 keeps any ";" inside the name in the third field. The prefix is then dropped by
		// length without being compared, so "...;inst1;sessionManager_abc" gives "abc".
		String[] splits = modelInstanceID.split(";", 3);
		if (splits[2] != null && !splits[2].isEmpty()) 
			return splits[2].substring(NAME_PREFIX.length());
		return splits[2];
	}

	/**
	 * Writes one block per instance, with every attribute name used verbatim as both name and
	 * jmxAttr. Example: instance name "abc" and {"Count"} give
	 * "objectName=com.zallador.mws:service=Handler,id1=sessionManager,id2=abc<[name=Count,jmxAttr=Count]><reset=false>".
	 * Null or empty instance IDs are skipped.
	 */
	public String getJMXAttributesQueryString(String[] modelInstanceList, String[] attributesList) throws AttributeValueException {
		//expectation is that all of these are proper modelinstance & attribute lists
		if (modelInstanceList == null || attributesList == null)
			throw new AttributeValueException(messageFormatter.getFormattedMessage("CMPMWSE0031"));
		StringBuffer queryString = new StringBuffer();
		for (String modelInstanceID: modelInstanceList) {
			String name = getNamefromModelInstanceID(modelInstanceID);
			if (name == null || name.isEmpty())
				continue;
			// The recovered name becomes id2 again, which rebuilds the MBean name that
			// getNameFromMbeanName split apart.
			queryString.append("objectName=")
					.append(JMX_MODELTYPE+JMX_MODELTYPE_SUFFIX)
					.append(name)
					.append('<');
			// Each instance block carries the whole attribute list, so two instances and three
			// attributes give six entries.
			for (String attributeName : attributesList) {
				queryString.append(MessageFormat.format("[name={0},jmxAttr={1}]", attributeName,attributeName));	
			}
			queryString.append('>');
			// Each block ends with reset=false, the same suffix that MWSServerModel writes.
			queryString.append("<reset=").append(false).append('>');
		}
		return queryString.toString();
	}
}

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

/**
 * This is task MWS Model  
 * 
 * The task name is the part of the mbean name following
 * "com.zallador.mws:service=Task,id1=".
 */

public class MWSTaskModel {
	
	public static final String JMX_MODELTYPE = "com.zallador.mws:service=Task";
	public static final String MODELTYPE_MWSTASKMODEL = "com.zallador.mws.task";
	/**
	 * Appended to JMX_MODELTYPE both to strip the prefix from mbean names and to rebuild object
	 * names in queries, so the two must stay in step.
	 */
	private static final String JMX_MODELTYPE_SUFFIX = ",id1=";
	
	private ResourceMessageFormatter messageFormatter = new ResourceMessageFormatter();
	private MWSMonitoringContext mwsContext;
	

	public MWSTaskModel(MWSMonitoringContext context)
	{
		if(context==null)
			throw new IllegalArgumentException(messageFormatter.getFormattedMessage("CMPMWSE0032"));
		mwsContext=context;
	}
	
	/**
	 * Meta type is task, and the ID and model name both come from the name parsed out of
	 * mbeanName.
	 */
	public ModelInstance getModelInstance(String mbeanName) throws ModelException,MonitoringContextException
	{
		ModelInstance mwsServerInstance = new ModelInstance();
		
		mwsServerInstance.setMetaModelType(MODELTYPE_MWSTASKMODEL);
		String name = this.getNameFromMbeanName(mbeanName);
		mwsServerInstance.setModelInstanceID(this.getModelInstanceID(name));
		mwsServerInstance.setModelName(this.getModelInstanceName(mbeanName));	
		mwsServerInstance.setModelInstanceProperties(this.getModelInstanceProperties(mbeanName));		
		return mwsServerInstance;
	}
	
	
	/**
	 * Returns the text after com.zallador.mws:service=Task,id1=, so ...id1=Approve gives
	 * Approve. Without that prefix, or with nothing after it, the whole mbean name is returned.
	 * mbeanName must not be null.
	 */
	private String getNameFromMbeanName(String mbeanName) {
		
		String names[]=mbeanName.split(JMX_MODELTYPE+JMX_MODELTYPE_SUFFIX, 2);
		if(names.length>1 && names[1] != null && !names[1].isEmpty())
		{
			return names[1];
		}
		else 
		{
			return mbeanName;
		}		
	}
	
	public Properties getModelInstanceProperties(String mbeanName) throws MonitoringContextException
	{
		Properties modelProperties = new Properties();
		modelProperties.put("MBeanName",mbeanName);
		return modelProperties;
	}
	
	public String getModelInstanceName(String mbeanName) throws MonitoringContextException
	{		
		return this.getNameFromMbeanName(mbeanName);		
	}
	
	
	/**
	 * A null or empty name yields null. Example with context instance ID srv1 and name Approve:
	 * com.zallador.mws.task;srv1;Approve.
	 */
	public String getModelInstanceID(String name) 
	{
		if(name==null||name.isEmpty())
			return null;
		StringBuilder instanceID = new StringBuilder();
		instanceID.append(MODELTYPE_MWSTASKMODEL);
		instanceID.append(ModelDefines.FIELD_ID_SEPARATOR);
		instanceID.append(mwsContext.getInstanceID());
		instanceID.append(ModelDefines.FIELD_ID_SEPARATOR);
		instanceID.append(name);		
		return instanceID.toString();
	}
		
	/**
	 * The server model instance is the parent and this task is the child.
	 */
	public ModelInstanceRelation getModelInstanceRelation(String mbeanName) 
	{
		MWSServerModel serverModel =new MWSServerModel(mwsContext);
		ModelInstanceRelation instanceRelation = new ModelInstanceRelation();
		instanceRelation.setRelationType(RelationType.PARENTCHILD);
		instanceRelation.setPrimaryInstanceID(serverModel.getModelInstanceID());
		instanceRelation.setSecondaryInstanceID(this.getModelInstanceID(this.getNameFromMbeanName(mbeanName)));
		return instanceRelation;
	}
	
	public String getModelInstanceIDFromJMXName(String mbeanName)
	{
		String name = this.getNameFromMbeanName(mbeanName);
		return this.getModelInstanceID(name);
	}
	
	/**
	 * Expects type;instance;name. Limiting the split to 3 keeps any ';' in the name, and null or
	 * empty input returns null.
	 */
	public String getNamefromModelInstanceID(String modelInstanceID)
	{
		if(modelInstanceID==null||modelInstanceID.isEmpty())
			return null;
		String splits[] = modelInstanceID.split(ModelDefines.FIELD_ID_SEPARATOR,3);		
		return splits[2];
	}
	
	/**
	 * Builds the JMX attribute query string for the given model instances
	 * from the attribute names sent.
	 * 
	 * @param modelInstanceList - list of ModelInstanceIds
	 * @param attributesList	- list of attribute names
	 * @return					- the query string
	 */
	
	public String getJMXAttributesQueryString(String [] modelInstanceList,String [] attributesList)
	throws AttributeValueException
	{
		// Null arrays throw, while empty arrays give an empty string.
		if(modelInstanceList==null || attributesList==null) 
			throw new AttributeValueException(messageFormatter.getFormattedMessage("CMPMWSE0033"));
		StringBuffer queryString= new StringBuffer();
		
		for(String modelInstanceID:modelInstanceList)
		{
			String name = this.getNamefromModelInstanceID(modelInstanceID);
			// If id is null or empty it's not a valid mbeanObjectName
			
			if(name==null || name.isEmpty()) continue;			
			// Rebuilds the object name from the name part. Name Approve with attribute a gives
			// objectName=com.zallador.mws:service=Task,id1=Approve<[name=a,jmxAttr=a]><reset=false>.
			queryString.append("objectName=").append(JMX_MODELTYPE).append(JMX_MODELTYPE_SUFFIX).append(name).append('<');
			
			for(String attributeName:attributesList)
			{
				queryString.append(MessageFormat.format("[name={0},jmxAttr={1}]",attributeName,attributeName));
			}
			queryString.append('>');
			queryString.append("<reset=false>");
		}
		return queryString.toString();

	}	
}

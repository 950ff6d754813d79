/*
 * Maps the task-events JMX bean to one model instance per monitoring context. Every mbean name
 * resolves to the fixed name defaultTaskEvent, so getModelInstance, the relation and
 * getModelInstanceIDFromJMXName all produce the same ID from the model type, the context's
 * instance ID and that name. The relation makes this instance the child of the server model's
 * instance. getJMXAttributesQueryString works the other way, turning IDs back into query blocks
 * against the fixed Core Tasks object name.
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

/**
 * This is taskInfo MWS Model  
 *
 */
public class MWSTaskEventsModel {
	
	/**
	 * Every query block targets this object name, because the model ID carries no part of it.
	 */
	public static final String JMX_MODELTYPE = "com.zallador.mws:service=Core,id=Tasks";
	public static final String MODELTYPE_MWSTASKEVENTS = "com.zallador.mws.taskevents";
	
	private ResourceMessageFormatter messageFormatter = new ResourceMessageFormatter();
	/**
	 * Set once in the constructor and never null afterwards; it supplies the middle field of every
	 * model ID.
	 */
	private MWSMonitoringContext mwsContext;
	

	public MWSTaskEventsModel(MWSMonitoringContext context)
	{
		if(context==null)
			throw new IllegalArgumentException(messageFormatter.getFormattedMessage("CMPMWSE0011"));
		mwsContext=context;
	}
	
	public ModelInstance getModelInstance(String mbeanName) throws ModelException,MonitoringContextException
	{
		ModelInstance mwsServerInstance = new ModelInstance();
		
		mwsServerInstance.setMetaModelType(MODELTYPE_MWSTASKEVENTS);
		// The ID comes from the fixed name while the properties keep the raw mbean name, so two
		// different mbean names get the same ID but different MBeanName properties.
		String name = this.getNameFromMbeanName(mbeanName);
		mwsServerInstance.setModelInstanceID(this.getModelInstanceID(name));
		mwsServerInstance.setModelName(this.getModelInstanceName(mbeanName));	
		mwsServerInstance.setModelInstanceProperties(this.getModelInstanceProperties(mbeanName));		
		return mwsServerInstance;
	}
	
	
	/**
	 * The argument is ignored, and even a null name gives defaultTaskEvent, so this model has only
	 * one instance per context.
	 */
	private String getNameFromMbeanName(String mbeanName) {
		return "defaultTaskEvent";
	}
	
	public Properties getModelInstanceProperties(String mbeanName) throws MonitoringContextException
	{
		Properties modelProperties = new Properties();
		// Properties is a Hashtable, so a null mbeanName makes this put throw
		// NullPointerException.
		modelProperties.put("MBeanName",mbeanName);
		return modelProperties;
	}
	
	public String getModelInstanceName(String mbeanName) throws MonitoringContextException
	{		
		return this.getNameFromMbeanName(mbeanName);		
	}
	
	
	/**
	 * A null or empty name yields null. Example with context instance ID srv1:
	 * com.zallador.mws.taskevents;srv1;defaultTaskEvent.
	 */
	public String getModelInstanceID(String name) 
	{
		if(name==null||name.isEmpty())
			return null;
		StringBuilder instanceID = new StringBuilder();
		instanceID.append(MODELTYPE_MWSTASKEVENTS);
		instanceID.append(ModelDefines.FIELD_ID_SEPARATOR);
		instanceID.append(mwsContext.getInstanceID());
		instanceID.append(ModelDefines.FIELD_ID_SEPARATOR);
		instanceID.append(name);		
		return instanceID.toString();
	}
		
	public ModelInstanceRelation getModelInstanceRelation(String mbeanName) 
	{
		// A new server model is built on each call, and its ID becomes the parent of this model's
		// ID.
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
	
	public String getNamefromModelInstanceID(String modelInstanceID)
	{
		if(modelInstanceID==null||modelInstanceID.isEmpty())
			return null;
		// The limit of 3 keeps any later semicolons inside the name part. For example,
		// com.zallador.mws.taskevents;srv1;defaultTaskEvent gives defaultTaskEvent. An ID with
		// fewer than two separators has no third piece, and then splits[2] throws
		// ArrayIndexOutOfBoundsException.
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
		// Null arrays are rejected, but empty arrays just produce an empty string.
		if(modelInstanceList==null || attributesList==null) 
			throw new AttributeValueException(messageFormatter.getFormattedMessage("CMPMWSE0012"));
		StringBuffer queryString= new StringBuffer();
		
		for(String modelInstanceID:modelInstanceList)
		{
			// Only the presence of a name part is checked, because the block uses the fixed object
			// name and not this name.
			String name = this.getNamefromModelInstanceID(modelInstanceID);
			// If id is null or empty it's not a valid mbeanObjectName
			
			if(name==null || name.isEmpty()) continue;			
			// Each valid ID appends the same block. For example, attributes a,b give
			// objectName=com.zallador.mws:service=Core,id=Tasks<[name=a,jmxAttr=a][name=b,jmxAttr=b]><reset=false>.
			queryString.append("objectName=").append(JMX_MODELTYPE).append('<');
			
			for(String attributeName:attributesList)
			{
				queryString.append(MessageFormat.format("[name={0},jmxAttr={1}]",attributeName,attributeName));
			}
			queryString.append('>');
			queryString.append("<reset=false>");
		}
		// Blocks are joined with no separator, so two valid IDs give two identical blocks back to
		// back.
		return queryString.toString();

	}	
}

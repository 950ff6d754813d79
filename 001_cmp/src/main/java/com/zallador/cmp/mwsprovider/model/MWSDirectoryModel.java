/*
 * Maps directory MBean names of the form "com.zallador.mws:service=Directory,id1=<name>" to
 * monitoring model instances and server-child relations. It also turns stored instance IDs back
 * into JMX attribute query strings. The name after ",id1=" is the key: it becomes the model name
 * and the last segment of the ID "<model type>;<context instance ID>;<name>".
 * getNamefromModelInstanceID recovers that key so getJMXAttributesQueryString can rebuild the
 * object name.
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

public class MWSDirectoryModel
{
	public static final String	MODELTYPE_MWSDIRECTORY	= "com.zallador.mws.directory";

	/**
	 * Object-name prefix used both to route MBean names here and to rebuild object names in query
	 * strings.
	 */
	public static final String	JMX_MODELTYPE			= "com.zallador.mws:service=Directory";

	/**
	 * Combined with JMX_MODELTYPE, this is the separator that getNameFromMbeanName splits on.
	 */
	private static final String	JMX_MODELTYPE_SUFFIX	= ",id1=";

	private ResourceMessageFormatter messageFormatter = new ResourceMessageFormatter();
	private MWSMonitoringContext		mwsContext;

	/**
	 * Rejecting a null context here means every later ID build can call mwsContext directly.
	 */
	public MWSDirectoryModel(MWSMonitoringContext context)
	{
		if (context == null)
		{
			throw new IllegalArgumentException(this.messageFormatter.getFormattedMessage("CMPMWSE0017"));
		}
		this.mwsContext = context;
	}

	/**
	 * Example: "com.zallador.mws:service=Directory,id1=system" gives name "system" and ID
	 * "com.zallador.mws.directory;<context ID>;system".
	 */
	public ModelInstance getModelInstance(String mbeanName) throws ModelException, MonitoringContextException
	{
		ModelInstance mwsServerInstance = new ModelInstance();

		mwsServerInstance.setMetaModelType(MODELTYPE_MWSDIRECTORY);

		String name = getNameFromMbeanName(mbeanName);

		mwsServerInstance.setModelInstanceID(getModelInstanceID(name));
		mwsServerInstance.setModelName(getModelInstanceName(mbeanName));

		mwsServerInstance.setModelInstanceProperties(getModelInstanceProperties(mbeanName));

		return mwsServerInstance;
	}

	private String getNameFromMbeanName(String mbeanName)
	{
		// The concatenated prefix acts as a regular expression. With a limit of 2, everything
		// after its first match is the name. An unmatched or bare prefix returns the whole MBean
		// name as the name.
		String[] names = mbeanName.split(JMX_MODELTYPE + JMX_MODELTYPE_SUFFIX, 2);
		if (names.length > 1 && names[1] != null && !names[1].isEmpty())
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
		modelProperties.put("MBeanName", mbeanName);
		return modelProperties;
	}

	public String getModelInstanceName(String mbeanName) throws MonitoringContextException
	{
		return getNameFromMbeanName(mbeanName);
	}

	/**
	 * Null or empty names give a null ID instead of an ID with an empty last segment.
	 */
	public String getModelInstanceID(String name)
	{
		if (name == null || name.isEmpty())
		{
			// Incorrect Mbean Name; MBeanName should contain name.
			return null;
		}
		StringBuilder instanceID = new StringBuilder();
		instanceID.append(MODELTYPE_MWSDIRECTORY);
		instanceID.append(';');
		instanceID.append(mwsContext.getInstanceID());
		instanceID.append(';');
		instanceID.append(name);
		return instanceID.toString();
	}

	public ModelInstanceRelation getModelInstanceRelation(String mbeanName)
	{
		// The parent of each relation is the server instance ID, which is the same root that
		// MWSModelInstance registers.
		MWSServerModel serverModel = new MWSServerModel(mwsContext);

		ModelInstanceRelation instanceRelation = new ModelInstanceRelation();
		instanceRelation.setRelationType(RelationType.PARENTCHILD);

		instanceRelation.setPrimaryInstanceID(serverModel.getModelInstanceID());
		instanceRelation.setSecondaryInstanceID(getModelInstanceID(getNameFromMbeanName(mbeanName)));

		return instanceRelation;
	}

	public String getModelInstanceIDFromJMXName(String mbeanName)
	{
		String name = getNameFromMbeanName(mbeanName);
		return getModelInstanceID(name);
	}

	public String getNamefromModelInstanceID(String modelInstanceID)
	{
		if ((modelInstanceID == null) || (modelInstanceID.isEmpty()))
		{
			return null;
		}

		// The limit of 3 lets names contain ';'. At least two ';' are required, or splits[2]
		// throws ArrayIndexOutOfBoundsException.
		String[] splits = modelInstanceID.split(";", 3);
		return splits[2];
	}

	public String getJMXAttributesQueryString(String[] modelInstanceList, String[] attributesList) throws AttributeValueException
	{
		// A null array is rejected; an empty array just yields an empty string.
		if ((modelInstanceList == null) || (attributesList == null))
		{
			throw new AttributeValueException(this.messageFormatter.getFormattedMessage("CMPMWSE0018"));
		}

		StringBuffer queryString = new StringBuffer();
		for (String modelInstanceID : modelInstanceList)
		{
			String name = getNamefromModelInstanceID(modelInstanceID);
			// Blank or null IDs contribute no block at all.
			if (name != null && !name.isEmpty())
			{
			// For the ID "com.zallador.mws.directory;ctx;system", the block starts with
			// "objectName=com.zallador.mws:service=Directory,id1=system<".
			queryString.append("objectName=").append(JMX_MODELTYPE).append(",id1=").append(name).append('<');
			for (String attributeName : attributesList)
			{
				queryString.append(MessageFormat.format("[name={0},jmxAttr={1}]", new Object[] { attributeName, attributeName }));
			}
			queryString.append('>');
			queryString.append("<reset=false>");
			}
		}

		return queryString.toString();
	}
}

/*
 * Represents dispatch-manager handler MBeans, named
 * "com.zallador.mws:service=Handler,id1=dispatchManager,id2=<name>", as monitoring model instances
 * under the server. Unlike its sibling models, it stores names with the prefix "dispatchManager_".
 * getModelInstanceName adds that prefix, and getModelInstance, getModelInstanceRelation and
 * getModelInstanceIDFromJMXName all build IDs from the prefixed form. getNamefromModelInstanceID
 * strips the prefix again, so getJMXAttributesQueryString writes only the raw id2 value into the
 * object name. The monitoring context supplies the middle ID segment for every instance.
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

public class MWSDispatchManagerModel
{
	public static final String	MODELTYPE_MWSDISPATCHMANAGER	= "com.zallador.mws.handler.dispatchmanager";

	/**
	 * This already contains the id1 key, so only the id2 value distinguishes the instances.
	 */
	public static final String	JMX_MODELTYPE					= "com.zallador.mws:service=Handler,id1=dispatchManager";

	private static final String	JMX_MODELTYPE_SUFFIX			= ",id2=";

	/**
	 * Sixteen characters long; getNamefromModelInstanceID removes exactly this many characters
	 * from the name segment.
	 */
	private static final String	NAME_PREFIX						= "dispatchManager_";

	private ResourceMessageFormatter messageFormatter = new ResourceMessageFormatter();
	private MWSMonitoringContext		mwsContext;

	/**
	 * A null context is rejected so that the ID builders can call it without checks.
	 */
	public MWSDispatchManagerModel(MWSMonitoringContext context)
	{
		if (context == null)
		{
			throw new IllegalArgumentException(this.messageFormatter.getFormattedMessage("CMPMWSE0021"));
		}
		this.mwsContext = context;
	}

	public ModelInstance getModelInstance(String mbeanName) throws ModelException, MonitoringContextException
	{
		ModelInstance mwsServerInstance = new ModelInstance();

		mwsServerInstance.setMetaModelType(MODELTYPE_MWSDISPATCHMANAGER);

		// ID and model name both use the prefixed name, e.g. "...,id1=dispatchManager,id2=main"
		// gives "dispatchManager_main" and ID "com.zallador.mws.handler.dispatchmanager;<context
		// ID>;dispatchManager_main".
		String name = getModelInstanceName(mbeanName);

		mwsServerInstance.setModelInstanceID(getModelInstanceID(name));
		mwsServerInstance.setModelName(getModelInstanceName(mbeanName));

		mwsServerInstance.setModelInstanceProperties(getModelInstanceProperties(mbeanName));

		return mwsServerInstance;
	}

	private String getNameFromMbeanName(String mbeanName)
	{
		// The split with a limit of 2 returns the text after the first regex match of the full
		// prefix, e.g. "main".
		String[] names = mbeanName.split(JMX_MODELTYPE + JMX_MODELTYPE_SUFFIX, 2);
		if (names.length > 1 && names[1] != null && !names[1].isEmpty())
		{
			return names[1];
		}
		else
		{
			// Incorrect Mbean Name; MBeanName should end with ,id2=<name>;
			return mbeanName;
		}
	}

	public Properties getModelInstanceProperties(String mbeanName) throws MonitoringContextException
	{
		Properties modelProperties = new Properties();
		modelProperties.put("MBeanName", mbeanName);

		return modelProperties;
	}

	/**
	 * When the MBean name lacks the prefix, the whole MBean name is prefixed, e.g. "x" gives
	 * "dispatchManager_x".
	 */
	public String getModelInstanceName(String mbeanName)
	{
		return NAME_PREFIX + getNameFromMbeanName(mbeanName);
	}

	/**
	 * The name given here is expected to be prefixed already; a null or empty name gives null.
	 */
	public String getModelInstanceID(String name)
	{
		if (name == null || name.isEmpty())
		{
			return null;
		}
		StringBuilder instanceID = new StringBuilder();
		instanceID.append(MODELTYPE_MWSDISPATCHMANAGER);
		instanceID.append(';');
		instanceID.append(mwsContext.getInstanceID());
		instanceID.append(';');
		instanceID.append(name);
		return instanceID.toString();
	}

	public ModelInstanceRelation getModelInstanceRelation(String mbeanName)
	{
		// The relation makes the server the parent. The child ID uses the prefixed name so that it
		// matches the ID from getModelInstance.
		MWSServerModel serverModel = new MWSServerModel(mwsContext);

		ModelInstanceRelation instanceRelation = new ModelInstanceRelation();
		instanceRelation.setRelationType(RelationType.PARENTCHILD);

		instanceRelation.setPrimaryInstanceID(serverModel.getModelInstanceID());
		instanceRelation.setSecondaryInstanceID(getModelInstanceID(getModelInstanceName(mbeanName)));
		return instanceRelation;
	}

	public String getModelInstanceIDFromJMXName(String mbeanName)
	{
		String name = getModelInstanceName(mbeanName);
		return getModelInstanceID(name);
	}

	public String getNamefromModelInstanceID(String modelInstanceID)
	{
		if ((modelInstanceID == null) || (modelInstanceID.isEmpty()))
		{
			return null;
		}

		// The limit of 3 keeps any ';' inside the name. At least two ';' are needed for splits[2]
		// to exist.
		String[] splits = modelInstanceID.split(";", 3);
		if (splits[2] != null && !splits[2].isEmpty())
		{
			// This removes the first 16 characters without checking what they are, e.g.
			// "dispatchManager_main" gives "main". A non-empty segment shorter than the prefix
			// throws StringIndexOutOfBoundsException.
			return splits[2].substring(NAME_PREFIX.length());
		}
		else
		{
			return splits[2];
		}
	}

	/**
	 * Same block format as the sibling models, e.g.
	 * "objectName=com.zallador.mws:service=Handler,id1=dispatchManager,id2=main<[name=x,jmxAttr=x]><reset=false>",
	 * concatenated without separator.
	 */
	public String getJMXAttributesQueryString(String[] modelInstanceList, String[] attributesList) throws AttributeValueException
	{
		if ((modelInstanceList == null) || (attributesList == null))
		{
			throw new AttributeValueException(this.messageFormatter.getFormattedMessage("CMPMWSE0022"));
		}

		StringBuffer queryString = new StringBuffer();
		for (String modelInstanceID : modelInstanceList)
		{
			String name = getNamefromModelInstanceID(modelInstanceID);
			// Names that come back empty, including an ID whose segment was exactly the prefix,
			// produce no block.
			if (name != null && !name.isEmpty())
			{
			// The name written here has no prefix, so the rebuilt object name matches the MBean's
			// own id2 value.
			queryString.append("objectName=").append(JMX_MODELTYPE).append(",id2=").append(name).append('<');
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

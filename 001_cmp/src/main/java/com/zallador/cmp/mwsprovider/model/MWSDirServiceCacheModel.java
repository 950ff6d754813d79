/*
 * Turns directory-service-cache MBean names of the form
 * "com.zallador.mws:service=DirServiceCache,id=<name>" into monitoring model data, and back again
 * into JMX attribute queries. getModelInstance and getModelInstanceRelation both extract the name
 * after ",id=" and build an ID of the form "<model type>;<context instance ID>;<name>".
 * getNamefromModelInstanceID reverses that ID so getJMXAttributesQueryString can rebuild the
 * object name for each requested instance. The only shared state is the monitoring context, which
 * supplies the middle segment of every ID.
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

public class MWSDirServiceCacheModel
{
	/**
	 * First segment of every instance ID this class builds, and the meta-model type set on each
	 * instance.
	 */
	public static final String	MODELTYPE_MWSDIRSERVICECACHE	= "com.zallador.mws.dirservicecache";

	/**
	 * Object-name prefix used to route MBean names to this class and to rebuild object names in
	 * query strings.
	 */
	public static final String	JMX_MODELTYPE					= "com.zallador.mws:service=DirServiceCache";

	private static final String	JMX_MODELTYPE_SUFFIX			= ",id=";

	private ResourceMessageFormatter messageFormatter = new ResourceMessageFormatter();
	/**
	 * Set once in the constructor and never null afterwards; its instance ID ties each cache
	 * instance to one server.
	 */
	private MWSMonitoringContext		mwsContext;

	/**
	 * Rejecting a null context here means getModelInstanceID never has to guard the mwsContext
	 * call.
	 */
	public MWSDirServiceCacheModel(MWSMonitoringContext context)
	{
		if (context == null)
		{
			throw new IllegalArgumentException(this.messageFormatter.getFormattedMessage("CMPMWSE0019"));
		}
		this.mwsContext = context;
	}

	/**
	 * Expects a non-null MBean name. Example:
	 * "com.zallador.mws:service=DirServiceCache,id=users" gives name "users" and ID
	 * "com.zallador.mws.dirservicecache;<context ID>;users".
	 */
	public ModelInstance getModelInstance(String mbeanName) throws ModelException, MonitoringContextException
	{
		ModelInstance mwsServerInstance = new ModelInstance();

		mwsServerInstance.setMetaModelType(MODELTYPE_MWSDIRSERVICECACHE);

		String name = getNameFromMbeanName(mbeanName);

		mwsServerInstance.setModelInstanceID(getModelInstanceID(name));
		mwsServerInstance.setModelName(getModelInstanceName(mbeanName));

		mwsServerInstance.setModelInstanceProperties(getModelInstanceProperties(mbeanName));

		return mwsServerInstance;
	}

	private String getNameFromMbeanName(String mbeanName)
	{
		// The limit of 2 keeps everything after the first match, so "...DirServiceCache,id=users"
		// gives "users". String.split treats the pattern as a regular expression, so its dots
		// match any character. A name without the prefix, or with nothing after it, is returned
		// whole.
		String[] names = mbeanName.split(JMX_MODELTYPE + ",id=", 2);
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
	 * Null or empty names give a null ID; otherwise the three parts are joined with ';'.
	 */
	public String getModelInstanceID(String name)
	{
		if (name == null || name.isEmpty())
		{
			// Incorrect Mbean Name; MBeanName should contain name.
			return null;
		}
		StringBuilder instanceID = new StringBuilder();
		instanceID.append(MODELTYPE_MWSDIRSERVICECACHE);
		instanceID.append(';');
		instanceID.append(mwsContext.getInstanceID());
		instanceID.append(';');
		instanceID.append(name);
		return instanceID.toString();
	}

	public ModelInstanceRelation getModelInstanceRelation(String mbeanName)
	{
		// The relation makes the server instance the parent and this cache the child, matching the
		// root that MWSModelInstance sets.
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

		// The limit of 3 keeps any further ';' inside the name, so "t;ctx;a;b" gives "a;b". An ID
		// with fewer than two ';' makes splits[2] throw ArrayIndexOutOfBoundsException.
		String[] splits = modelInstanceID.split(";", 3);
		return splits[2];
	}

	/**
	 * Builds one block per usable ID, concatenated with no separator, e.g.
	 * "objectName=com.zallador.mws:service=DirServiceCache,id=users<[name=hits,jmxAttr=hits]><reset=false>".
	 * Empty arrays give an empty string.
	 */
	public String getJMXAttributesQueryString(String[] modelInstanceList, String[] attributesList) throws AttributeValueException
	{
		// Either array being null is an error, but empty arrays are accepted.
		if ((modelInstanceList == null) || (attributesList == null))
		{
			throw new AttributeValueException(this.messageFormatter.getFormattedMessage("CMPMWSE0020"));
		}

		StringBuffer queryString = new StringBuffer();
		for (String modelInstanceID : modelInstanceList)
		{
			String name = getNamefromModelInstanceID(modelInstanceID);
			// IDs that are null or empty are skipped without any error and add nothing to the
			// query.
			if (name != null && !name.isEmpty())
			{
			queryString.append("objectName=").append(JMX_MODELTYPE).append(",id=").append(name).append('<');
			for (String attributeName : attributesList)
			{
				// Each attribute is written as both its display name and its JMX attribute, e.g.
				// "hits" gives "[name=hits,jmxAttr=hits]".
				queryString.append(MessageFormat.format("[name={0},jmxAttr={1}]", new Object[] { attributeName, attributeName }));
			}
			queryString.append('>');
			queryString.append("<reset=false>");
			}
		}

		return queryString.toString();
	}
}

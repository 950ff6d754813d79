/*
 * Discovers the monitored server's MBeans and builds the full managed model from them.
 * getMbeanNames asks the context for the JMX MBean list and splits it into names.
 * getModelInstances then places the server instance at the root and routes each name, by its
 * object-name prefix, to the model class for that kind of MBean. Each matched model contributes
 * one instance and one relation. Every model object is given the same monitoring context, so all
 * instance IDs share that context's instance ID.
 */
package com.zallador.cmp.mwsprovider.model;

import com.zallador.cmp.mwsprovider.ResourceMessageFormatter;
import com.zallador.cmp.mwsprovider.context.MWSMonitoringContext;
import com.zallador.cmp.provider.context.MonitoringContextException;
import com.zallador.cmp.provider.model.ManagedModel;
import com.zallador.cmp.provider.model.ModelException;
import com.zallador.cmp.provider.model.ModelInstance;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class MWSModelInstance
{
	private ResourceMessageFormatter messageFormatter = new ResourceMessageFormatter();
	/**
	 * Passed unchanged to every model class so that their instance IDs share one context instance
	 * ID.
	 */
	private MWSMonitoringContext		mwsContext;

	/**
	 * Unlike the sibling models, a null context raises ModelException rather than
	 * IllegalArgumentException.
	 */
	public MWSModelInstance(MWSMonitoringContext context) throws ModelException
	{
		if (context == null)
		{
			throw new ModelException(this.messageFormatter.getFormattedMessage("CMPMWSE0007"));
		}
		this.mwsContext = context;
	}

	public ManagedModel getModelInstances() throws ModelException, MonitoringContextException
	{
		ManagedModel mwsDiscoveryModel;
		String[] mbeanNames = getMbeanNames();
		if (mbeanNames == null)
		{
			return null;
		}

		// The server instance is added first and becomes the root, so the relations added below
		// can name it as their parent.
		mwsDiscoveryModel = new ManagedModel();
		MWSServerModel serverModel = new MWSServerModel(this.mwsContext);

		mwsDiscoveryModel.addModelInstance(serverModel.getModelInstance());

		mwsDiscoveryModel.setRootInstanceID(serverModel.getModelInstanceID());

		// The branches are tested in order, and the first prefix that matches wins. A name that
		// matches no prefix is skipped and adds nothing to the model.
		for (String mbeanName : mbeanNames)
		{
			if (mbeanName.startsWith("com.zallador.mws:service=Database"))
			{
				MWSDatabaseModel databaseModel = new MWSDatabaseModel(this.mwsContext);

				mwsDiscoveryModel.addModelInstance(databaseModel.getModelInstance(mbeanName));
				mwsDiscoveryModel.addModelInstanceRelation(databaseModel.getModelInstanceRelation(mbeanName));
			}
			else if (mbeanName.startsWith("com.zallador.mws:service=Handler,id1=authManager"))
			{
				MWSAuthManagerModel authManagerModel = new MWSAuthManagerModel(this.mwsContext);

				mwsDiscoveryModel.addModelInstance(authManagerModel.getModelInstance(mbeanName));
				mwsDiscoveryModel.addModelInstanceRelation(authManagerModel.getModelInstanceRelation(mbeanName));
			}
			else if (mbeanName.startsWith("com.zallador.mws:service=Handler,id1=sessionManager"))
			{
				MWSSessionManagerModel sessionManagerModel = new MWSSessionManagerModel(this.mwsContext);

				mwsDiscoveryModel.addModelInstance(sessionManagerModel.getModelInstance(mbeanName));
				mwsDiscoveryModel.addModelInstanceRelation(sessionManagerModel.getModelInstanceRelation(mbeanName));
			}
			else if (mbeanName.startsWith("com.zallador.mws:service=Task,"))
			{
				MWSTaskEngineModel taskModel = new MWSTaskEngineModel(this.mwsContext);

				mwsDiscoveryModel.addModelInstance(taskModel.getModelInstance(mbeanName));
				mwsDiscoveryModel.addModelInstanceRelation(taskModel.getModelInstanceRelation(mbeanName));
			}
			else if (mbeanName.startsWith("com.zallador.mws:service=Handler,id1=presManager"))
			{
				MWSPresManagerModel presManagerModel = new MWSPresManagerModel(this.mwsContext);

				mwsDiscoveryModel.addModelInstance(presManagerModel.getModelInstance(mbeanName));
				mwsDiscoveryModel.addModelInstanceRelation(presManagerModel.getModelInstanceRelation(mbeanName));
			}
			else if (mbeanName.startsWith(MWSDirectoryModel.JMX_MODELTYPE))
			{
				MWSDirectoryModel directoryModel = new MWSDirectoryModel(this.mwsContext);

				mwsDiscoveryModel.addModelInstance(directoryModel.getModelInstance(mbeanName));
				mwsDiscoveryModel.addModelInstanceRelation(directoryModel.getModelInstanceRelation(mbeanName));
			}
			else if (mbeanName.startsWith(MWSDispatchManagerModel.JMX_MODELTYPE))
			{
				MWSDispatchManagerModel dispatchManagerModel = new MWSDispatchManagerModel(this.mwsContext);

				mwsDiscoveryModel.addModelInstance(dispatchManagerModel.getModelInstance(mbeanName));
				mwsDiscoveryModel.addModelInstanceRelation(dispatchManagerModel.getModelInstanceRelation(mbeanName));
			}

			else if (mbeanName.startsWith("com.zallador.mws:service=Portlet,id1=PCA Layout"))
			{
				MWSPCALayoutModel pcaLayoutModel = new MWSPCALayoutModel(this.mwsContext);

				mwsDiscoveryModel.addModelInstance(pcaLayoutModel.getModelInstance(mbeanName));
				mwsDiscoveryModel.addModelInstanceRelation(pcaLayoutModel.getModelInstanceRelation(mbeanName));
			}
			else if (mbeanName.startsWith("com.zallador.mws:service=Cache"))
			{
				MWSCacheModel cacheModel = new MWSCacheModel(this.mwsContext);

				ModelInstance instance = cacheModel.getModelInstance(mbeanName);
				// Cache MBeans are the only kind whose instance is checked for null. When it is
				// null, neither the instance nor its relation is added.
				if (instance != null)
				{
					mwsDiscoveryModel.addModelInstance(cacheModel.getModelInstance(mbeanName));
					mwsDiscoveryModel.addModelInstanceRelation(cacheModel.getModelInstanceRelation(mbeanName));
				}
			}
			else if (mbeanName.startsWith(MWSDirServiceCacheModel.JMX_MODELTYPE))
			{
				MWSDirServiceCacheModel serviceCacheModel = new MWSDirServiceCacheModel(this.mwsContext);

				mwsDiscoveryModel.addModelInstance(serviceCacheModel.getModelInstance(mbeanName));
				mwsDiscoveryModel.addModelInstanceRelation(serviceCacheModel.getModelInstanceRelation(mbeanName));
			}
			else if (mbeanName.startsWith("com.zallador.mws:service=ConnectionPool"))
			{
				MWSConnectionPoolModel connectionPoolModel = new MWSConnectionPoolModel(this.mwsContext);

				mwsDiscoveryModel.addModelInstance(connectionPoolModel.getModelInstance(mbeanName));
				mwsDiscoveryModel.addModelInstanceRelation(connectionPoolModel.getModelInstanceRelation(mbeanName));
			}
			else if (mbeanName.startsWith("com.zallador.mws:service=Portlet,id1=Action"))
			{
				MWSPortletActionModel mwsPortletActionModel = new MWSPortletActionModel(this.mwsContext);

				mwsDiscoveryModel.addModelInstance(mwsPortletActionModel.getModelInstance(mbeanName));
				mwsDiscoveryModel.addModelInstanceRelation(mwsPortletActionModel.getModelInstanceRelation(mbeanName));
			}
			else if (mbeanName.startsWith("com.zallador.mws:service=Portlet,id1=Render"))
			{
				MWSPortletRenderModel mwsPortletRenderModel = new MWSPortletRenderModel(this.mwsContext);

				mwsDiscoveryModel.addModelInstance(mwsPortletRenderModel.getModelInstance(mbeanName));
				mwsDiscoveryModel.addModelInstanceRelation(mwsPortletRenderModel.getModelInstanceRelation(mbeanName));
			}
			else if (mbeanName.startsWith("com.zallador.mws:service=Core,id=Tasks"))
			{
				MWSTaskEventsModel mwsTaskEventsModel = new MWSTaskEventsModel(this.mwsContext);

				mwsDiscoveryModel.addModelInstance(mwsTaskEventsModel.getModelInstance(mbeanName));
				mwsDiscoveryModel.addModelInstanceRelation(mwsTaskEventsModel.getModelInstanceRelation(mbeanName));
			}
		}

		return mwsDiscoveryModel;
	}

	public String[] getMbeanNames() throws MonitoringContextException
	{
		// A null argument is passed to getJMXModel, and the reply is expected to be a
		// "<mbeanlist>...</mbeanlist>" document.
		String output = this.mwsContext.getJMXModel(null);
		String mbeanNames;

		if (output.startsWith("<mbeanlist>"))
		{
			// The reluctant group stops at the first closing tag. Without DOTALL, the dot does not
			// match line breaks, so the list must sit on one line.
			Pattern pattern = Pattern.compile("<mbeanlist>(.*?)</mbeanlist>");
			Matcher mbeanListMatch = pattern.matcher(output);
			if (mbeanListMatch.find())
			{
				mbeanNames = mbeanListMatch.group(1);
				// The list is ';'-separated, e.g. "a;b" gives ["a","b"]. An empty list gives an
				// array holding one empty string.
				return mbeanNames.split("[;]");
			}
		}
		// Output that does not start with the tag, or has no closing tag, is reported with the raw
		// output in the message.
		throw new MonitoringContextException(this.messageFormatter.getFormattedMessage("CMPMWSE0036", new String[]
				{ output }));
	}
}

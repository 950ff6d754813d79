/*
 * Builds the discovery ManagedModel for one monitoring context. It pings through a new
 * JmxMonitoringProvider, builds the meta model with JmxMetaModel, and adds one root instance for
 * the root type. For every other type it adds one instance per ObjectName the context lists, each
 * linked by a parent-child relation to the root. The root instance ID and the relations' primary
 * IDs come from the same string formula, so changing one formula breaks the links.
 */
package com.zallador.cmp.jmxprovider.model;

import com.zallador.cmp.jmxprovider.JmxMonitoringProvider;
import com.zallador.cmp.jmxprovider.context.JmxMonitoringContext;
import com.zallador.cmp.jmxprovider.metamodel.JmxMetaModel;
import com.zallador.cmp.provider.context.MonitoringContextException;
import com.zallador.cmp.provider.metamodel.MetaModelException;
import com.zallador.cmp.provider.metamodel.MetaModelType;
import com.zallador.cmp.provider.model.ManagedModel;
import com.zallador.cmp.provider.model.ModelException;
import com.zallador.cmp.provider.model.ModelInstance;
import com.zallador.cmp.provider.model.ModelInstanceRelation;
import com.zallador.cmp.provider.ping.PingException;
import com.zallador.cmp.provider.relation.RelationType;

import java.io.IOException;
import java.util.List;
import java.util.Map;

import javax.management.ObjectName;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class JmxModelInstance {

	public static final String JMX_ROOT_INSTANCE_NAME = "JMXServer";
	private static final Logger LOG = LogManager
			.getLogger(JmxModelInstance.class);

	private JmxMonitoringContext context;

	/**
	 * A null context is rejected here, so later methods can use it without checks.
	 */
	public JmxModelInstance(JmxMonitoringContext context) throws ModelException {
		if (context == null) {
			throw new ModelException(JmxMonitoringProvider.messageFormatter
					.getFormattedMessage("CMPJMXE0007"));
		}
		this.context = context;
	}

	/**
	 * Returns null when the ping fails, which differs from an empty model. A MetaModelException is
	 * logged and rethrown as a ModelException.
	 */
	public ManagedModel getModelInstances() throws ModelException, MonitoringContextException, IOException, PingException {

		ManagedModel discoveryModel = new ManagedModel();

		JmxMonitoringProvider provider = new JmxMonitoringProvider();
		if (!provider.ping(context)) {
			LOG.trace("Ping failed for context " + context.getInstanceID());
			return null;
		}
		
		try {
			// JmxMetaModel pings again inside getMetaModel. A failure there comes back as a
			// MetaModelException, which is wrapped as a ModelException.
			Map<String, MetaModelType> modelTypes = new JmxMetaModel(context)
					.getMetaModel().getModelTypes();
			for (Map.Entry<String, MetaModelType> entry : modelTypes.entrySet()) {
				String filterName = context.getFilterName(); 
				// This is the same root meta type string JmxMetaModel builds, for example
				// "com.zallador.jmx.srv", or "com.zallador.jmx" with an empty filter.
				String rootMetaId = JmxMetaModel.META_TYPE_PREFIX + (filterName.isEmpty() ? filterName : JmxMetaModel.TypeNameSeparator + filterName);
								
				if (entry.getKey().equals(rootMetaId)) {

					addRootInstanceToDiscovery(discoveryModel, entry.getValue());
				} else {
					addTypeInstancesToDiscovery(discoveryModel, entry.getValue(), filterName);
				}
			}
		} catch (MetaModelException e) {
			LOG.error(e.getLocalizedMessage());
			throw new ModelException(e);
		}

		return discoveryModel;
	}

	private void addRootInstanceToDiscovery(ManagedModel discoveryModel,
			MetaModelType type) throws ModelException {

		ModelInstance modelInstance = new ModelInstance();

		// Filter "srv" and instance ID "inst1" give "com.zallador.jmx.srv;inst1;JMXServer". The
		// model name is the bare instance ID.
		String instanceId = type.getMetaType() + JmxMetaModel.ObjectNameSeparator	+ context.getInstanceID()
				+ JmxMetaModel.ObjectNameSeparator	+ JMX_ROOT_INSTANCE_NAME;
		modelInstance.setMetaModelType(type.getMetaType());
		modelInstance.setModelInstanceID(instanceId);	
		modelInstance.setModelName(context.getInstanceID());
		discoveryModel.addModelInstance(modelInstance);

		discoveryModel.setRootInstanceID(instanceId);
		LOG.trace("Adding jmx root model instance " + instanceId);
	}

	private ModelInstanceRelation createModelRelation(String primary,
			String secondary) {
		ModelInstanceRelation instanceRelation = new ModelInstanceRelation();
		instanceRelation.setRelationType(RelationType.PARENTCHILD);
		instanceRelation.setPrimaryInstanceID(primary);
		instanceRelation.setSecondaryInstanceID(secondary);
		return instanceRelation;
	}
	
	private void addTypeInstancesToDiscovery(ManagedModel discoveryModel,
			MetaModelType type, String filterName) throws ModelException {

		String rootMetaType = JmxMetaModel.META_TYPE_PREFIX + (filterName.isEmpty() ? filterName :JmxMetaModel.TypeNameSeparator + filterName);
		// This must match the ID built in addRootInstanceToDiscovery, because relations point to
		// the root only through this string.
		String rootInstanceId = rootMetaType + JmxMetaModel.ObjectNameSeparator	+ context.getInstanceID()
						+ JmxMetaModel.ObjectNameSeparator	+ JMX_ROOT_INSTANCE_NAME;

		String metaType = type.getMetaType();
		// Returns early for the root type, so it never gets ObjectName instances of its own.
		if (metaType.equals(rootMetaType)) {
			return;
		}

		try {
			// The key is the last two dot segments of the meta type, e.g.
			// "com.zallador.jmx.srv.d.t" gives "d.t". A key absent from getTypeInstances throws
			// NullPointerException, which is wrapped below.
			String typeName = metaType.substring(metaType.lastIndexOf(".")+1);
			String parentType = metaType.substring(0, metaType.lastIndexOf("."));
			String typeType = parentType.substring(parentType.lastIndexOf(".")+1);
			String typeIndex = typeType + JmxMetaModel.TypeNameSeparator + typeName;
			List<ObjectName> objectNames = context.getTypeInstances().get(typeIndex);
			for (ObjectName objectName : objectNames) {
				// Each instance takes its meta type from its own ObjectName through
				// JMXObjectNameModel, not from the meta type passed in here.
				JMXObjectNameModel model = new JMXObjectNameModel(context,objectName);
				ModelInstance instance = model.getModelInstance();
				discoveryModel.addModelInstance(instance);
				discoveryModel.addModelInstanceRelation(createModelRelation(rootInstanceId, instance.getModelInstanceID()));
				LOG.trace("Adding jmx mBean type model instance "
						+ instance.getModelInstanceID());
			}
		} catch (Exception e) {
			throw new ModelException(e);
		}
	}

}

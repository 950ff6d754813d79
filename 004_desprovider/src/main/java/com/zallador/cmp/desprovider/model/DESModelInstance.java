/*
 * Builds the discovery tree for one monitored JMX server. getModelInstances first pings through
 * the context and fails with MonitoringContextException if the ping throws or returns false. It
 * then adds the DESJMXModel instance as the root and walks every MBean in the routing domain. Each
 * MBean is classified by substrings of its canonical name into a sub-model class, kept only if its
 * type is in the provider's metamodel, and linked to the root by a parent-child relation. Any
 * failure during the walk aborts discovery instead of returning a partial tree.
 */
package com.zallador.cmp.desprovider.model;

import com.zallador.cmp.desprovider.DESErrorKeys;
import com.zallador.cmp.desprovider.DESMonitoringProvider;
import com.zallador.cmp.desprovider.ResourceMessageFormatter;
import com.zallador.cmp.desprovider.context.DESMonitoringContext;
import com.zallador.cmp.provider.context.MonitoringContextException;
import com.zallador.cmp.provider.metamodel.MetaModel;
import com.zallador.cmp.provider.metamodel.MetaModelType;
import com.zallador.cmp.provider.model.ManagedModel;
import com.zallador.cmp.provider.model.ModelException;
import com.zallador.cmp.provider.model.ModelInstance;
import com.zallador.cmp.provider.model.ModelInstanceRelation;
import com.zallador.cmp.provider.relation.RelationType;

import java.util.Map;
import java.util.Set;

import javax.management.MBeanServerConnection;
import javax.management.ObjectInstance;
import javax.management.ObjectName;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class DESModelInstance {

    private static final Logger LOG = LogManager.getLogger(DESModelInstance.class);
    /**
     * Shared with every model built here, so all of them report the same context instance ID.
     */
    private DESMonitoringContext monitoringContext;

    /**
     *
     * @param context
     * @throws ModelException
     */
    public DESModelInstance(DESMonitoringContext context) throws ModelException {

        if (context == null) {
            throw new ModelException(ResourceMessageFormatter.get(DESErrorKeys.CMPDESE0007));
        }

        this.monitoringContext = context;
    }

    /**
     * This method returns the Managed Model for the managed system.
     */
    public ManagedModel getModelInstances() throws ModelException, MonitoringContextException {
        // Both a thrown exception and a false result end discovery, with the context's instance ID
        // in the message.
        boolean pingRes = false;
        try {
            pingRes = monitoringContext.ping(); 
        } catch (Exception e) {
            throw new MonitoringContextException("Failed to ping event routing jmx server at " + monitoringContext.getInstanceID(), e);
        }
        if (!pingRes) {
            throw new MonitoringContextException("Failed to ping event routing jmx server at " + monitoringContext.getInstanceID());
        }

        ManagedModel erDiscoveryModel = new ManagedModel();
        erDiscoveryModel.setManagedModelID("eventRoutingManagedModel");
        DESJMXModel serverModel = new DESJMXModel(monitoringContext);

        // The root is added and set before the walk because every relation added later names its
        // ID as the parent.
        erDiscoveryModel.addModelInstance(serverModel.getModelInstance());
        erDiscoveryModel.setRootInstanceID(serverModel.getModelInstanceID());
        try {
            findAndAddJmxModels(erDiscoveryModel, serverModel);
        } catch (IllegalStateException e) {
            // Converts the IllegalStateException raised by findAndAddJmxModels into the checked
            // type this method declares, keeping the original cause.
            throw new MonitoringContextException(e.getMessage(), e.getCause());
        }
        return erDiscoveryModel;
    }

    /**
     * Find SubModels using ObjectInstance and adds it to ManagedModel
     *
     * @param discoveryModel
     * @param serverModel
     */
    private void findAndAddJmxModels(ManagedModel discoveryModel, DESJMXModel serverModel) {

        // The metamodel is fetched on each call; its type map decides which discovered instances
        // are kept.
        DESMonitoringProvider monitoringProvider = new DESMonitoringProvider();
        try {
            MetaModel metaModel = monitoringProvider.getMetaModel(monitoringContext);
            Map<String, MetaModelType> types = metaModel.getModelTypes();
            MBeanServerConnection mbs = monitoringContext.getOrCreateMBeanServer();
            // The pattern matches every MBean in this domain with any key properties, and the null
            // query adds no further filter.
            ObjectName oName = new ObjectName("com.zallador.events.routing:*");
            Set<ObjectInstance> allInst = mbs.queryMBeans(oName, null);
            ModelInstance instance = null;

            for (ObjectInstance objectInst : allInst) {
                objectInst.getClassName();
                // Canonical name: <domain>:<property-list>
                String cname = objectInst.getObjectName().getCanonicalName();

                // Canonical names sort keys, e.g.
                // "com.zallador.events.routing:name=A,type=Queues" gives "name=A,type=Queues".
                String iname = cname.substring(cname.indexOf(":") + 1);
                // Reset for each MBean so that an instance from an earlier iteration is not added
                // again when this name matches no branch.
                instance = null;

                // Event type information instance
                if (cname.contains("Information")) {
                    DESEventTypeInfoModel model = new DESEventTypeInfoModel(monitoringContext, iname);
                    instance = model.getModelInstance();
                } // Services instance, in-process or Universal Messaging
                else if (cname.contains("Services")) {
                    // Only names containing the exact text "serviceName=In-Process" go to the
                    // in-process model; every other service becomes a DESUMServiceModel.
                    if (!cname.contains("serviceName=In-Process")) {
                        DESUMServiceModel model = new DESUMServiceModel(monitoringContext, iname);
                        instance = model.getModelInstance();
                    } else {
                        DESIPServiceModel model = new DESIPServiceModel(monitoringContext, iname);
                        instance = model.getModelInstance();
                    }
                } // Queue instance, on-disk or in-memory
                else if (cname.contains("Queues")) {
                    // Any "On-Disk" in the name selects the on-disk model; all other queues are
                    // treated as in-memory.
                    if (cname.contains("On-Disk")) {
                        DESOnDiskQueueModel model = new DESOnDiskQueueModel(monitoringContext, iname);
                        instance = model.getModelInstance();
                    } else {
                        DESInMemoryQueueModel model = new DESInMemoryQueueModel(monitoringContext, iname);
                        instance = model.getModelInstance();
                    }
                } // Subscriber instance
                else if (cname.contains("Subscribers")) {
                    DESSubscriberModel model = new DESSubscriberModel(monitoringContext, iname);
                    instance = model.getModelInstance();
                }

                if (instance != null) {
                    instance.setMetaModelType(instance.getMetaModelType());
                    instance.setModelInstanceID(instance.getModelInstanceID());
                    MetaModelType metaType = null;
                    metaType = types.get(instance.getMetaModelType());

                    // Instances whose type is missing from the metamodel are dropped without
                    // notice, and no relation is added for them.
                    if (metaType != null) {
                        discoveryModel.addModelInstance(instance);
                        ModelInstanceRelation relation = new ModelInstanceRelation(RelationType.PARENTCHILD, serverModel.getModelInstanceID(), instance.getModelInstanceID());
                        discoveryModel.addModelInstanceRelation(relation);
                    }
                }

            }

        } catch (Exception e) {
            // Every exception in the walk, including JMX query and ObjectName errors, is logged
            // and rethrown unchecked, and getModelInstances converts it back to a checked
            // exception.
            LOG.info("Failed to find and add Digital Event Services SubModels", e);
            throw new IllegalStateException("Failed to find and add Digital Event Services SubModels", e);
        }
    }

}

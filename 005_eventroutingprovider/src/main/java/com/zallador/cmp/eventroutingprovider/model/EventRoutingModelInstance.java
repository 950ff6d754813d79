/*
 * Discovers the event routing components exposed over JMX for one monitoring context and builds a
 * ManagedModel of them. getModelInstances first pings the JMX server, then adds the server model
 * as the root instance and hands off to findAndAddJmxModels. That method queries every MBean in
 * the event routing domain and maps each to a service or queue model. It keeps only those whose
 * type the provider's meta model knows, linking each to the root by a parent-child relation.
 */
package com.zallador.cmp.eventroutingprovider.model;

import com.zallador.cmp.eventroutingprovider.EventRoutingErrorKeys;
import com.zallador.cmp.eventroutingprovider.EventRoutingMonitoringProvider;
import com.zallador.cmp.eventroutingprovider.ResourceMessageFormatter;
import com.zallador.cmp.eventroutingprovider.context.EventRoutingMonitoringContext;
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

public class EventRoutingModelInstance {
    private static final Logger LOG = LogManager.getLogger(EventRoutingModelInstance.class);

    private EventRoutingMonitoringContext monitoringContext;

    /**
     * A null context is refused here because every method below dereferences it without further
     * checks.
     */
    public EventRoutingModelInstance(EventRoutingMonitoringContext context) throws ModelException {
        if (context == null) {
            throw new ModelException(ResourceMessageFormatter.get(EventRoutingErrorKeys.CMPERTE0007));
        }
        monitoringContext = context;
    }

    public ManagedModel getModelInstances() throws ModelException, MonitoringContextException {
        boolean pingRes;
        try {
            // A thrown exception and a false result are both reported as the same
            // MonitoringContextException; only the thrown case keeps a cause.
            pingRes = monitoringContext.ping();
        } catch (Exception e) {
            throw new MonitoringContextException("Failed to ping event routing jmx server at " + monitoringContext.getInstanceID(), e);
        }
        if (!pingRes) {
            throw new MonitoringContextException("Failed to ping event routing jmx server at " + monitoringContext.getInstanceID());
        }
        ManagedModel erDiscoveryModel = new ManagedModel();
        erDiscoveryModel.setManagedModelID("eventRoutingManagedModel");
        EventRoutingJMXModel serverModel = new EventRoutingJMXModel(monitoringContext);
        erDiscoveryModel.addModelInstance(serverModel.getModelInstance());
        // The root ID set here is the same parent ID that each discovered child's relation points
        // to.
        erDiscoveryModel.setRootInstanceID(serverModel.getModelInstanceID());
        try {
            // findAndAddJmxModels wraps every failure in IllegalStateException, so this catch
            // turns any discovery error into a MonitoringContextException and the partly filled
            // model is discarded.
            findAndAddJmxModels(erDiscoveryModel, serverModel);
        } catch (IllegalStateException e) {
            throw new MonitoringContextException("Failed to discover event routing models at " + monitoringContext.getInstanceID(), e);
        }
        return erDiscoveryModel;

    }

    private void findAndAddJmxModels(ManagedModel discoveryModel, EventRoutingJMXModel serverModel) {
        EventRoutingMonitoringProvider monitoringProvider = new EventRoutingMonitoringProvider();

        try {
            MetaModel metaModel = monitoringProvider.getMetaModel(monitoringContext);
            // Keyed by meta model type name; used below to drop MBeans whose model type the
            // provider does not describe.
            Map<String, MetaModelType> types = metaModel.getModelTypes();

            MBeanServerConnection mbs = monitoringContext.getOrCreateMBeanServer();
            // The wildcard matches every MBean in the event routing domain; the null query adds no
            // further filter.
            ObjectName oName = new ObjectName(ModelDefines.MBEAN_DOMAIN + "*");
            Set<ObjectInstance> allInst = mbs.queryMBeans(oName, null);
            for (ObjectInstance objectInst : allInst) {
                ModelInstance instance = null;
                String className = objectInst.getClassName();
                String cname = objectInst.getObjectName().getCanonicalName();
                // Keeps the key properties after the domain; the canonical form sorts them, so
                // "type=Q,name=A" becomes "name=A,type=Q".
                String iname = cname.substring(cname.indexOf(":") + 1);
                // Checks run in order: a name containing "Services" is a service even if it also
                // contains "On-Disk", and any MBean matching neither test falls through to the
                // in-memory queue model.
                if (cname.contains(ModelDefines.CATEGORY_SERVICES)) {
                    // Among services, the MBean's class name, not its object name, decides between
                    // the UM and IP service models.
                    if (className.contains(ModelDefines.UM_SERVICES_TYPE)) {
                        EventRoutingUMServiceModel model = new EventRoutingUMServiceModel(monitoringContext, iname);
                        instance = model.getModelInstance();
                    } else {
                        EventRoutingIPServiceModel model = new EventRoutingIPServiceModel(monitoringContext, iname);
                        instance = model.getModelInstance();
                    }
                } else if (cname.contains(ModelDefines.ONDISK_QUEUE_TYPE)) {
                    EventRoutingOnDiskQueueModel model = new EventRoutingOnDiskQueueModel(monitoringContext, iname);
                    instance = model.getModelInstance();
                }  else {
                    EventRoutingInMemoryQueueModel model = new EventRoutingInMemoryQueueModel(monitoringContext, iname);
                    instance = model.getModelInstance();

                }

                instance.setMetaModelType(instance.getMetaModelType());
                instance.setModelInstanceID(instance.getModelInstanceID());

                // see if the type was in the meta model
                MetaModelType metaType = types.get(instance.getMetaModelType());
                // Instances with an unknown type are skipped silently; each kept one gets a
                // PARENTCHILD relation from the server root.
                if (metaType != null) {
                    discoveryModel.addModelInstance(instance);
                    ModelInstanceRelation relation = new ModelInstanceRelation(RelationType.PARENTCHILD, serverModel.getModelInstanceID(),
                        instance.getModelInstanceID());
                    discoveryModel.addModelInstanceRelation(relation);
                }
            }
        }
        catch (Exception e1) {
            // Any failure, including a malformed name or a JMX connection error, aborts the whole
            // scan rather than skipping one MBean.
            throw new IllegalStateException("Failed to find and add Event Routing Framework SubModels", e1);
        }
    }


}

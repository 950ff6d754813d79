/*
 * Builds the model instance for an on-disk queue MBean, typed MODELTYPE_ONDISK_QUEUE, from the
 * context and queue path held by DESQueueModel. DESModelInstance selects this class when a queue
 * MBean's canonical name contains "On-Disk". createFromId rebuilds an object from an ID produced
 * by getModelInstanceID by keeping the text after the last ';'.
 */
package com.zallador.cmp.desprovider.model;

import com.zallador.cmp.desprovider.context.DESMonitoringContext;
import com.zallador.cmp.provider.context.MonitoringContextException;
import com.zallador.cmp.provider.model.ModelException;
import com.zallador.cmp.provider.model.ModelInstance;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class DESOnDiskQueueModel extends DESQueueModel {

    private static final Logger LOG = LogManager.getLogger(DESOnDiskQueueModel.class);
    public static final String MODELTYPE_ONDISK_QUEUE = "com.zallador.des.jmx.OnDiskQueue";

    public DESOnDiskQueueModel(DESMonitoringContext context, String queuePath) {
        super(context, queuePath);
    }

    @Override
    public ModelInstance getModelInstance() throws ModelException, MonitoringContextException {
        return createModelInstance();
    }

    private ModelInstance createModelInstance() throws MonitoringContextException {
        ModelInstance modelInstance = new ModelInstance();
        modelInstance.setMetaModelType(MODELTYPE_ONDISK_QUEUE);
        modelInstance.setModelInstanceID(getModelInstanceID());
        modelInstance.setModelName(getModelInstanceName());
        modelInstance.setModelInstanceProperties(getModelInstanceProperties());
        return modelInstance;
    }

    /**
     * Example: context "ctx1" and path "name=Q2,type=Queues" give
     * "com.zallador.des.jmx.OnDiskQueue;ctx1;name=Q2,type=Queues".
     */
    @Override
    public String getModelInstanceID() {
        StringBuilder instanceID = new StringBuilder();
        instanceID.append(MODELTYPE_ONDISK_QUEUE);
        instanceID.append(";");
        instanceID.append(monitoringContext.getInstanceID());
        instanceID.append(";");
        instanceID.append(queuePath);

        return instanceID.toString();
    }

    /**
     * The round trip holds only for paths without ';'. An ID that lacks ';' is taken whole as the
     * path, since lastIndexOf returns -1.
     */
    public static DESOnDiskQueueModel createFromId(DESMonitoringContext context, String instanceId) {
        String instanceName = instanceId.substring(instanceId.lastIndexOf(";") + 1);
        return new DESOnDiskQueueModel(context, instanceName);
    }

}

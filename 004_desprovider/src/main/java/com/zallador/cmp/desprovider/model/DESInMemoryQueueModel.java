/*
 * Builds the model instance for an in-memory queue MBean, typed MODELTYPE_INMEMORY_QUEUE, from the
 * context and queue path held by DESQueueModel. DESModelInstance picks this class for queue MBeans
 * whose canonical name lacks "On-Disk". createFromId turns an ID from getModelInstanceID back into
 * an object by keeping the text after the last ';'.
 */
package com.zallador.cmp.desprovider.model;

import com.zallador.cmp.desprovider.context.DESMonitoringContext;
import com.zallador.cmp.provider.context.MonitoringContextException;
import com.zallador.cmp.provider.model.ModelException;
import com.zallador.cmp.provider.model.ModelInstance;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class DESInMemoryQueueModel extends DESQueueModel {

    private static final Logger LOG = LogManager.getLogger(DESInMemoryQueueModel.class);
    public static final String MODELTYPE_INMEMORY_QUEUE = "com.zallador.des.jmx.InMemoryQueue";

    public DESInMemoryQueueModel(DESMonitoringContext context, String queuePath) {
        super(context,queuePath);
    }

    @Override
    public ModelInstance getModelInstance() throws ModelException, MonitoringContextException {
        return createModelInstance();
    }

    private ModelInstance createModelInstance() throws MonitoringContextException {
        ModelInstance modelInstance = new ModelInstance();
        modelInstance.setMetaModelType(MODELTYPE_INMEMORY_QUEUE);
        modelInstance.setModelInstanceID(getModelInstanceID());
        modelInstance.setModelName(getModelInstanceName());
        modelInstance.setModelInstanceProperties(getModelInstanceProperties());
        return modelInstance;
    }

    /**
     * Example: context "ctx1" and path "name=Q1,type=Queues" give
     * "com.zallador.des.jmx.InMemoryQueue;ctx1;name=Q1,type=Queues".
     */
    @Override
    public String getModelInstanceID() {
        StringBuilder instanceID = new StringBuilder();
        instanceID.append(MODELTYPE_INMEMORY_QUEUE);
        instanceID.append(";");
        instanceID.append(monitoringContext.getInstanceID());
        instanceID.append(";");
        instanceID.append(queuePath);

        return instanceID.toString();
    }

    /**
     * The round trip holds only for paths without ';'. An ID that lacks ';' is taken whole as the
     * path.
     */
    public static DESInMemoryQueueModel createFromId(DESMonitoringContext context, String instanceId) {
        String instanceName = instanceId.substring(instanceId.lastIndexOf(";")+1);
        return new DESInMemoryQueueModel(context, instanceName);
    }
}

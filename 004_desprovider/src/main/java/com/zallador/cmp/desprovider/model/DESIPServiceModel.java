/*
 * Builds the model instance for an in-process service MBean, typed MODELTYPE_IP_SERVICE, from the
 * context and service path held by DESServiceModel. Overriding getModelInstance and
 * getModelInstanceID puts this type's constant into both the metamodel type and the first ID
 * segment. createFromId reverses the ID by taking the text after the last ';'.
 */
package com.zallador.cmp.desprovider.model;

import com.zallador.cmp.desprovider.context.DESMonitoringContext;
import com.zallador.cmp.provider.context.MonitoringContextException;
import com.zallador.cmp.provider.model.ModelException;
import com.zallador.cmp.provider.model.ModelInstance;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class DESIPServiceModel extends DESServiceModel {

    private static final Logger LOG = LogManager.getLogger(DESIPServiceModel.class);
    public static final String MODELTYPE_IP_SERVICE = "com.zallador.des.jmx.IPService";

    public DESIPServiceModel(DESMonitoringContext context, String servicePath) {
        super(context, servicePath);
    }

    @Override
    public ModelInstance getModelInstance() throws ModelException, MonitoringContextException {
        return createModelInstance();
    }

    private ModelInstance createModelInstance() throws MonitoringContextException {
        ModelInstance modelInstance = new ModelInstance();
        modelInstance.setMetaModelType(MODELTYPE_IP_SERVICE);
        modelInstance.setModelInstanceID(getModelInstanceID());
        modelInstance.setModelName(getModelInstanceName());
        modelInstance.setModelInstanceProperties(getModelInstanceProperties());
        return modelInstance;
    }

    /**
     * Example: context "ctx1" and path "serviceName=In-Process,type=Services" give
     * "com.zallador.des.jmx.IPService;ctx1;serviceName=In-Process,type=Services".
     */
    @Override
    public String getModelInstanceID() {

        StringBuilder instanceID = new StringBuilder();
        instanceID.append(MODELTYPE_IP_SERVICE);
        instanceID.append(";");
        instanceID.append(monitoringContext.getInstanceID());
        instanceID.append(";");
        instanceID.append(servicePath);

        return instanceID.toString();
    }

    /**
     * The rebuilt path matches the original only when the path has no ';'. If the ID has no ';' at
     * all, the whole ID becomes the path.
     */
    public static DESIPServiceModel createFromId(DESMonitoringContext context, String instanceId) {
        String instanceName = instanceId.substring(instanceId.lastIndexOf(";")+1);
        return new DESIPServiceModel(context, instanceName);
    }}

package com.zallador.cmp.desprovider.model;

import com.zallador.cmp.desprovider.context.DESMonitoringContext;
import com.zallador.cmp.provider.context.MonitoringContextException;
import com.zallador.cmp.provider.model.ModelException;
import com.zallador.cmp.provider.model.ModelInstance;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * This example model defines an instance for the type: com.zallador.des.jmx.UMService
 */
public class DESUMServiceModel extends DESServiceModel {
	private static final Logger LOG = LogManager.getLogger(DESUMServiceModel.class);
	public static final String MODELTYPE_UM_SERVICE = "com.zallador.des.jmx.UMService";

	/**
	 * Constructor
	 *
	 * @param context  the context to use
	 * @param servicePath the path title of the UMServiceModel
	 */
	public DESUMServiceModel(DESMonitoringContext context, String servicePath) {
		// servicePath and monitoringContext are held by DESServiceModel, and this class reads them
		// directly.
		super(context, servicePath);
	}

	/**
	 * Returns the model instance for this model.
	 *
	 * @return the model instance for this model.
	 *
	 * @throws ModelException
	 * @throws MonitoringContextException
	 */
	@Override
	public ModelInstance getModelInstance() throws ModelException, MonitoringContextException {
		// Overridden so the instance reports the UM service type instead of the parent's type.
		return createModelInstance();
	}

	/**
	 * Creates and returns the model instance for this model. 
	 * The model instance is the in memory representation of the model.
	 * Note: The properties of this model are returned in the model instance obtained by calling instance.getModelInstanceProperties().
	 *
	 * @return the model instance for this model.
	 *
	 * @throws MonitoringContextException if there is something wrong with the MonitoringContext
	 */
	private ModelInstance createModelInstance() throws MonitoringContextException{
		ModelInstance modelInstance = new ModelInstance();
		modelInstance.setMetaModelType(MODELTYPE_UM_SERVICE); // set performance metamodel of this model in the meta model instance
		modelInstance.setModelInstanceID(getModelInstanceID()); // set id for this model's instance
		modelInstance.setModelName(getModelInstanceName()); // set title for this model's instance
		modelInstance.setModelInstanceProperties(getModelInstanceProperties());
		return modelInstance;
	}

	/**
	 * Returns the modelInstanceID for this instance.
	 * The modelInstanceID is used to get/set attribute values for a model. The value is unique amongst all model instances of all Models 
	 * of all model types on the MonitoringContext(the ip address + port).
	 *
	 * @return the modelInstanceID
	 */
	@Override
	public String getModelInstanceID(){
		// Example id: "com.zallador.des.jmx.UMService;ctx;path". Parsing keeps only the text
		// after the last ";", so servicePath must not contain ";".
		StringBuilder instanceID = new StringBuilder();
		instanceID.append(MODELTYPE_UM_SERVICE);
		instanceID.append(ModelDefines.FIELD_ID_SEPARATOR); // the FIELD_ID_SEPARATOR is used to parse the model instance from an id.
		instanceID.append(this.monitoringContext.getInstanceID());
		instanceID.append(ModelDefines.FIELD_ID_SEPARATOR); // the FIELD_ID_SEPARATOR is used to parse the model instance from an id.
		instanceID.append(this.servicePath);
		return instanceID.toString();
	}
	
	/**
	 * Returns an instance of this model, given an model instance id.
	 *
	 * @param context  the context to use
	 * @param instanceId  the model instance id
	 * @return a DESUMService Model of this model  
	 */
	public static DESUMServiceModel createFromId(DESMonitoringContext context, String instanceId){
		// An id without ";" yields lastIndexOf -1, so the whole id becomes the service path.
		String instanceName = instanceId.substring(instanceId.lastIndexOf(";") + 1);
		return new DESUMServiceModel(context, instanceName);
	}
}

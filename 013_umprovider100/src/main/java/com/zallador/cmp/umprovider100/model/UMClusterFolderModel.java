/*
 * Supplies a fixed folder model that groups cluster models without wrapping any node, so its name,
 * ID and properties are constants. getModelInstance builds a fresh ModelInstance on every call
 * from the type, the ID made of type plus name, the name and an empty Properties.
 */
package com.zallador.cmp.umprovider100.model;

import com.zallador.cmp.provider.context.MonitoringContextException;
import com.zallador.cmp.provider.model.ModelException;
import com.zallador.cmp.provider.model.ModelInstance;

import java.util.Properties;

/**
 * Fixed grouping node. Its ID is always "com.zallador.um.clusterfolder;UMClusterFolder", and it
 * has no properties.
 */
public class UMClusterFolderModel
  extends UMNodeModel
{
  private static final String MODELTYPE_UM_CLUSTERFOLDER = "com.zallador.um.clusterfolder";
  private static final String UM_CLUSTERFOLDER_NAME = "UMClusterFolder";
  
  /**
   * Package-private with no state, so each instance is equivalent to any other.
   */
  UMClusterFolderModel() {}
  
  public String getModelType()
  {
    return MODELTYPE_UM_CLUSTERFOLDER;
  }
  
  protected boolean isConnected()
  {
    // Always reports not connected, whatever the state of any cluster.
    return false;
  }
  
  public String getModelInstanceName()
  {
    return UM_CLUSTERFOLDER_NAME;
  }
  
  public String getModelInstanceID()
  {
    // Joins type and name with the shared separator, giving the constant ID.
    StringBuilder instanceID = new StringBuilder();
    instanceID.append(getModelType());
    instanceID.append(ModelDefines.FIELD_ID_SEPARATOR);
    instanceID.append(getModelInstanceName());
    return instanceID.toString();
  }
  
  public ModelInstance getModelInstance()
    throws ModelException, MonitoringContextException
  {
    return createModelInstance();
  }
  
  private ModelInstance createModelInstance()
    throws MonitoringContextException
  {
    ModelInstance instance = new ModelInstance();
    instance.setMetaModelType(getModelType());
    instance.setModelInstanceID(getModelInstanceID());
    instance.setModelName(getModelInstanceName());
    instance.setModelInstanceProperties(getModelInstanceProperties());
    
    return instance;
  }
  
  public Properties getModelInstanceProperties()
    throws MonitoringContextException
  {
    // A new empty Properties on each call, so callers that change it affect nothing here.
    return new Properties();
  }
}

/*
 * Exposes one channel leaf node as a monitoring model, handing both the monitoring context and the
 * node to the UMNodeModel parent.
 */
package com.zallador.cmp.umprovider100.model;

import com.pcbsys.nirvana.nAdminAPI.nLeafNode;
import com.zallador.cmp.umprovider100.context.UMMonitoringContext;

public class UMChannelModel
  extends UMNodeModel<nLeafNode>
{
  public static final String MODELTYPE_UM_CHANNEL = "com.zallador.um.realm.channel";
  
  public UMChannelModel(UMMonitoringContext monitoringContext, nLeafNode node)
  {
    super(monitoringContext, node);
  }
  
  public String getModelType()
  {
    return "com.zallador.um.realm.channel";
  }
  
  /**
   * Connection state is read from the realm that owns the leaf, not from the leaf itself.
   */
  protected boolean isConnected()
  {
    return getNode().getRealm().isConnected();
  }
}

package com.zallador.cmp.umprovider100.model;

import com.pcbsys.nirvana.nAdminAPI.nRealmNode;
import com.pcbsys.nirvana.nAdminAPI.nThreadPool;
import com.zallador.cmp.provider.context.MonitoringContextException;
import com.zallador.cmp.umprovider100.context.UMMonitoringContext;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;
import java.util.Vector;

/**
 * Represents the central realm / server.
 *
 */
public class UMServerModel extends UMNodeModel<nRealmNode> {

  public static final String MODELTYPE_UMSERVER = "com.zallador.um.realm";

  public UMServerModel(UMMonitoringContext context) throws MonitoringContextException {
    super(context, context.getOrCreateRealmNode());
  }

  @Override
  public String getModelType() {
    return MODELTYPE_UMSERVER;
  }

  @Override
  protected boolean isConnected() {
    return getNode().isConnected();
  }

  @Override
  public String getModelInstanceName() {
    String name = getNode().getName();
    // The match ignores case, but only "presto" and "Presto" are replaced. For example,
    // "prestoRealm" becomes "MashzoneNextGenRealm", while other casings keep the name as it is.
    if (name.toLowerCase().contains("presto")) {
      name = name.replace("presto", "MashzoneNextGen").replace("Presto", "MashzoneNextGen");
    }

    return name;
  }

  @Override
  public String getModelInstanceID() {
    StringBuilder instanceID = new StringBuilder();
    instanceID.append(getModelType());
    instanceID.append(";");
    instanceID.append(getMonitoringContext().getInstanceID());
    instanceID.append(";");
    // Unlike the base class, the last part is the realm name after renaming, not the node path.
    instanceID.append(getModelInstanceName());

    return instanceID.toString();
  }

  public int getNoOfDataGroups() {
    return getNode().getDataGroups().getSize();
  }

  /**
   * There are several threadpools that make up the total pending (waiting) tasks. The code below
   * calculates the sum of these values. If we want to split them up later we can either add more
   * methods to the ThreadPool class, or add another fetch function to this model class so that we
   * can select out specific thread poolsto calculate the sum from
   * 
   * @return the sum of the values
   * @throws Exception
   */
  public int getQueuedTasks() throws Exception {
    return getQueuedTasksValue();
  }

  private int getQueuedTasksValue() throws Exception {
    // The realm Node carries a collection of Thread Pools
    // specifically we are interested in summing up the number
    // of pending tasks on CommonPool WritePool ReadPool

    int value = 0;

    // Only these three pools are summed. Other pools are ignored, and a null list gives 0.
    // Example: queues of 3, 0 and 5 give 8.
    Set<String> pools = new HashSet<String>(Arrays.asList("CommonPool", "WritePool", "ReadPool"));
    Vector<nThreadPool> vector = getNode().getThreadPoolDetails();

    if (vector != null) {
      for (nThreadPool t : vector) {
        if (pools.contains(t.getName())) {
          value = value + t.getQueue();
        }
      }
    }

    return value;
  }
}

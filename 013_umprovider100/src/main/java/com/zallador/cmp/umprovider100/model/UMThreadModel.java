package com.zallador.cmp.umprovider100.model;

import com.pcbsys.nirvana.nAdminAPI.nRealmNode;
import com.pcbsys.nirvana.nAdminAPI.nThreadPool;
import com.zallador.cmp.provider.attribute.AttributeValue;
import com.zallador.cmp.provider.context.MonitoringContextException;
import com.zallador.cmp.provider.util.KpiAccessor;
import com.zallador.cmp.umprovider100.context.UMMonitoringContext;

import java.util.Vector;
import java.util.concurrent.Callable;

/**
 * Models the ThreadPools found on the UM Realm
 * 
 *
 */
public class UMThreadModel extends UMNodeModel<nRealmNode> {

  public static final String MODELTYPE_UM_THREAD = "com.zallador.um.realm.threadpool";
  private String threadName;


  /**
   * Constructor populating the model with Threadpool name
   * 
   * @param context The monitoring context
   * @param name The name of the ThreadPool
   * @throws MonitoringContextException
   */
  public UMThreadModel(UMMonitoringContext context, String name) throws MonitoringContextException {
    super(context, context.getOrCreateRealmNode());
    // threadName is assigned only after the superclass constructor has already called
    // addSearchableObjects.
    threadName = name;
  }

  @Override
  protected void addSearchableObjects(KpiAccessor aKpiAccessor) {
    super.addSearchableObjects(aKpiAccessor);

    // The pool is looked up when the accessor calls this, by which time threadName is set.
    Callable<Object> threadPoolCallable = new Callable<Object>() {
      @Override
      public Object call() throws Exception {
        return getThreadPool();
      }
    };

    aKpiAccessor.addObjectCallable(threadPoolCallable);
  }

  /**
   * We need to be able to construct an instance of the UMThreadModel from the name of the
   * corresponding ModelInstance to be able to find the attributes of the corresponding model.
   * 
   * @param context
   * @param instanceId is the ModelTypeName;MonitoringContextID;threadPoolName. here we extract the
   * last part of the ModelInstance
   * @return
   * @throws MonitoringContextException
   */
  public static UMThreadModel createFromId(UMMonitoringContext context, String instanceId)
      throws MonitoringContextException {
    // This takes the text after the last ";", so
    // "com.zallador.um.realm.threadpool;ctx1;ReadPool" gives "ReadPool". A pool name containing
    // ";" would not survive this round trip, and an ID without ";" is used whole.
    String[] parts = instanceId.split(";");
    String threadName = parts[parts.length - 1];
    return new UMThreadModel(context, threadName);
  }

  @Override
  public String getModelType() {
    return MODELTYPE_UM_THREAD;
  }

  @Override
  protected boolean isConnected() {
    // A pool name not found on the realm counts as disconnected, even when the realm itself is
    // connected.
    return getNode().isConnected() && getThreadPool() != null;
  }

  public String getThreadName() {
    return threadName;
  }

  /**
   * Obtain the nThreadPool
   *
   * @return vector of nThreadPool objects
   */
  Vector<nThreadPool> getThreadPoolDetails() {
    return getNode().getThreadPoolDetails();
  }

  /**
   * Obtain the relevant ThreadPool Detail matching the threadPoolName
   * 
   * @return ThreadPoolDetail object
   */
  public nThreadPool getThreadPool() {
    nThreadPool myThreadPool = null;
    // The first pool whose name exactly equals threadName is returned, case-sensitively. No match
    // gives null.
    for (nThreadPool nextThreadDetail : getThreadPoolDetails()) {
      if (nextThreadDetail.getName().equals(getThreadName())) {
        myThreadPool = nextThreadDetail;
        break;
      }
    }

    return myThreadPool;
  }

  /**
   * The model instance name is only the name of the ThreadPool
   */
  @Override
  public String getModelInstanceName() {
    return getThreadName();
  }

  /**
   * The Model Instance ID requires an additional part compared to the Model Instance Name. The
   * Model Instance ID is ModelTypeName; MonitoringContextID; ThreadPoolName
   */
  @Override
  public String getModelInstanceID() {
    StringBuilder instanceID = new StringBuilder();
    // This builds the type;contextInstanceID;poolName shape that createFromId splits apart again.
    instanceID.append(getModelType());
    instanceID.append(";");
    instanceID.append(getMonitoringContext().getInstanceID());
    instanceID.append(";");
    instanceID.append(getModelInstanceName());

    return instanceID.toString();
  }

  /**
   * This method is provided purely for testing.
   * 
   * @param attName
   * @return
   * @throws MonitoringContextException 
   */
  AttributeValue testAv(String attName) throws MonitoringContextException {
    return getAttributeValue(attName);
  }
}

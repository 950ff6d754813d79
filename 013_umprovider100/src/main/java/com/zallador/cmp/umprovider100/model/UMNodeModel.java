/*
 * Provides the shared base for models of Universal Messaging admin nodes: a model binds a
 * monitoring context to one node, describes itself as a ModelInstance, and answers attribute
 * queries. Construction stores the context first, then validates and stores the node, then builds
 * a KpiAccessor and registers callables that hand it this model and the node, so attribute names
 * can be resolved against either object. Queries pass through getAttributeValues, which keeps only
 * requested instance IDs equal to this model's own ID, checks the subclass's isConnected, and
 * resolves each attribute through getAttributeValue, which subclasses may override before falling
 * back to the accessor.
 */
package com.zallador.cmp.umprovider100.model;

import com.pcbsys.nirvana.nAdminAPI.nNode;
import com.zallador.cmp.provider.attribute.AttributeResultByObject;
import com.zallador.cmp.provider.attribute.AttributeValue;
import com.zallador.cmp.provider.attribute.AttributeValueException;
import com.zallador.cmp.provider.context.MonitoringContextException;
import com.zallador.cmp.provider.model.ModelException;
import com.zallador.cmp.provider.model.ModelInstance;
import com.zallador.cmp.provider.util.DefaultResult;
import com.zallador.cmp.provider.util.KpiAccessor;
import com.zallador.cmp.provider.util.Result;
import com.zallador.cmp.provider.util.ResultStatus;
import com.zallador.cmp.umprovider100.ResourceMessageFormatter;
import com.zallador.cmp.umprovider100.UmErrorKeys;
import com.zallador.cmp.umprovider100.context.UMInputContext;
import com.zallador.cmp.umprovider100.context.UMMonitoringContext;

import java.util.Properties;
import java.util.concurrent.Callable;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Base class for models that are for nodes in universal messaging.
 *
 */
public abstract class UMNodeModel<T extends nNode> {

  private static final Logger LOG = LogManager.getLogger(UMNodeModel.class);

  private UMMonitoringContext monitoringContext;

  private T node;


  private KpiAccessor kpiAccessor;


  /**
   * Leaves the context and node null, so getPath reports "n/a"; only the accessor is set up.
   */
  public UMNodeModel() {
    kpiAccessor = createKpiAccessor();
    addSearchableObjects(kpiAccessor);
  }

  public UMNodeModel(UMMonitoringContext context, T node) {
    if (context == null) {
      throw new IllegalArgumentException(ResourceMessageFormatter.get(UmErrorKeys.CMPUMIE0007));
    }

    // The context must be stored before setNode, because setNode looks the node up through
    // getMonitoringContext().
    monitoringContext = context;
    setNode(node);
    // addSearchableObjects is overridable and runs here, before any subclass fields are assigned,
    // so overrides should register callables that read state lazily, as UMThreadModel's does.
    kpiAccessor = createKpiAccessor();
    addSearchableObjects(kpiAccessor);
  }

  private KpiAccessor createKpiAccessor() {
    KpiAccessor kpiAccess = new KpiAccessor();

    kpiAccess.addPrefixes(KpiAccessor.getDefaultPrefixes());
    kpiAccess.addPrefixes(KpiAccessor.getCommonPrefixes());

    return kpiAccess;
  }


  /**
   * Whatever objects we need a pointer to in order to search for attributes using the kpiAccessor
   * bsae class, they need to be added to the callable list with this method.
   *
   * @param aKpiAccessor
   */
  protected void addSearchableObjects(KpiAccessor aKpiAccessor) {
    // Because these are callables rather than objects, getNode() is read each time the accessor
    // invokes them, so a node replaced later through setNode is the one searched.
    aKpiAccessor.addObjectCallable(new ThisCallable());
    aKpiAccessor.addObjectCallable(new NodeCallable());
  }

  protected UMMonitoringContext getMonitoringContext() {
    return monitoringContext;
  }

  private KpiAccessor getKpiAccessor() {
    return kpiAccessor;
  }

  public abstract String getModelType();

  protected abstract boolean isConnected();

  public Object getThis() {
    return this;
  }

  public T getNode() {
    return node;
  }

  public void setNode(T aNode) {
    if (aNode == null) {
      throw new IllegalArgumentException(ResourceMessageFormatter.get(UmErrorKeys.CMPUMIE0060));
    }

    // A node is accepted only if the context's node factory already knows its absolute path;
    // otherwise a warning is logged, an exception is thrown and the current node is left
    // unchanged.
    if (getMonitoringContext().getNodeFactory().get(aNode.getAbsolutePath()) == null) {
      LOG.warn("SetNode failed for context "
          + getMonitoringContext().getInputToContext().getRealmURL() + " node path:"
          + aNode.getAbsolutePath());
      throw new IllegalArgumentException(
          ResourceMessageFormatter.get(UmErrorKeys.CMPUMIE0061, aNode.getAbsolutePath()));
    }

    node = aNode;
  }

  public String getPath() {
    if (getNode() != null)
      return getNode().getAbsolutePath();
    else
      return "n/a";
  }

  /**
   * Builds a fresh ModelInstance on every call; nothing is cached.
   */
  public ModelInstance getModelInstance() throws ModelException, MonitoringContextException {
    return createModelInstance();
  }

  private ModelInstance createModelInstance() throws MonitoringContextException {
    ModelInstance umNodeModelInstance = new ModelInstance();

    umNodeModelInstance.setMetaModelType(getModelType());
    umNodeModelInstance.setModelInstanceID(getModelInstanceID());
    umNodeModelInstance.setModelName(getModelInstanceName());
    umNodeModelInstance.setModelInstanceProperties(getModelInstanceProperties());

    return umNodeModelInstance;
  }

  public Properties getModelInstanceProperties() throws MonitoringContextException {
    Properties umServerProperties = new Properties();

    UMInputContext inputContext = monitoringContext.getInputToContext();
    // The port is stored as a string, e.g. 9000 becomes "9000", so Properties.getProperty can
    // return it like the other entries.
    umServerProperties.put("UMHost", inputContext.getHostName());
    umServerProperties.put("UMPort", String.valueOf(inputContext.getPort()));
    umServerProperties.put("path", getNode().getAbsolutePath());

    return umServerProperties;
  }

  public String getModelInstanceName() throws MonitoringContextException {
    return getNode().getAbsolutePath();
  }

  public String getModelInstanceID() {
    StringBuilder instanceID = new StringBuilder();
    // The format is type;contextInstanceID;absolutePath, e.g.
    // "com.zallador.um.realm.queue;ctx1;/orders" for a queue at /orders. getAttributeValues
    // matches requested IDs against this exact string.
    instanceID.append(getModelType());
    instanceID.append(";");
    instanceID.append(monitoringContext.getInstanceID());
    instanceID.append(";");
    instanceID.append(getNode().getAbsolutePath());

    return instanceID.toString();
  }

  public AttributeResultByObject getAttributeValues(String[] modelInstanceListToQuery,
      String[] attributesListToQuery) throws AttributeValueException, MonitoringContextException {
    if (modelInstanceListToQuery == null) {
      throw new AttributeValueException(ResourceMessageFormatter.get(UmErrorKeys.CMPUMIE0037));
    }

    if (attributesListToQuery == null) {
      throw new AttributeValueException(ResourceMessageFormatter.get(UmErrorKeys.CMPUMIE0038));
    }

    AttributeResultByObject attrResultByObject = new AttributeResultByObject();

    for (String modelInstanceID : modelInstanceListToQuery) {
      // Null entries and IDs of other models are skipped, so the result is empty when nothing
      // matches; each matching entry, duplicates included, triggers its own lookup.
      if (modelInstanceID != null && modelInstanceID.equals(getModelInstanceID())) {

        AttributeValue[] avals = getAttributeValues(attributesListToQuery);
        attrResultByObject.addAttributeValueToResult(modelInstanceID, avals);
      }
    }

    return attrResultByObject;
  }

  protected AttributeValue[] getAttributeValues(String[] attributesList)
      throws MonitoringContextException, AttributeValueException {


    // A disconnected node fails the whole call rather than reporting an error per attribute.
    if (!isConnected()) {
      throw new MonitoringContextException(
          ResourceMessageFormatter.get(UmErrorKeys.CMPUMIE0062, getPath()));
    }


    AttributeValue[] attrValues = new AttributeValue[attributesList.length];
    for (int count = 0; count < attributesList.length; count++) {

      // On success the value from getAttributeValue replaces this prepared one; the prepared value
      // carrying the requested ID is used only when the lookup throws. E.g. for ["A","B"] where B
      // throws, the result is A's value followed by a value with ID "B" and the exception text.
      AttributeValue attrValue = new AttributeValue();
      attrValue.setAttrID(attributesList[count]);

      try {
        attrValues[count] = getAttributeValue(attributesList[count]);
      } catch (Exception ex) {
        attrValue.setAttrException(ex.toString());
        attrValues[count] = attrValue;
      }
    }


    return attrValues;

  }

  protected AttributeValue getAttributeValue(String attributeName) throws MonitoringContextException {
    return getKpiAccessor().getAttributeValue(attributeName);
  }


  public boolean getObjectStatus() {
    // True = connected
    // False = not connected
    return isConnected();
  }


  /**
   * A disconnected node still yields status OK with value false and an info message; ERROR is used
   * only when isConnected throws, and then the value is false and the exception is attached.
   */
  protected Result<Boolean, String> getObjectStatusResult() {
    DefaultResult<Boolean, String> res = new DefaultResult<Boolean, String>();

    try {
      res.set(isConnected());

      res.setStatus(ResultStatus.OK);

      if (!res.get()) {
        res.setInfo(ResourceMessageFormatter.get(UmErrorKeys.CMPUMIE0063));
      }

    } catch (Exception e) {
      res.set(false);
      res.setStatus(ResultStatus.ERROR);
      res.setException(e);
      res.setInfo(ResourceMessageFormatter.get(UmErrorKeys.CMPUMIE0064, e.getLocalizedMessage()));
      e.printStackTrace();
    }

    return res;
  }

  private class ThisCallable implements Callable<Object> {
    @Override
    public Object call() throws Exception {
      return getThis();
    }
  }

  private class NodeCallable implements Callable<Object> {
    @Override
    public Object call() throws Exception {
      return getNode();
    }
  }

}

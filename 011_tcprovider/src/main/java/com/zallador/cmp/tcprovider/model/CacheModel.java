/*
 * Represents one cache under a cache manager as a monitoring model instance, and answers metric
 * queries for it. It builds a semicolon-joined ID from the model type, a connection or instance
 * segment, the manager name and the cache name. It derives from that ID the instance name,
 * properties and a parent-child relation to the owning CacheManagerModel. For attribute queries it
 * answers only IDs equal to its own. It then fetches one response string for the cache from the
 * direct or the TMS web service client and maps each requested name to a value. The context, the
 * cast input context and both names are set once in the constructor and read by every later call.
 */
package com.zallador.cmp.tcprovider.model;

import com.zallador.cmp.provider.attribute.AttributeResultByObject;
import com.zallador.cmp.provider.attribute.AttributeValue;
import com.zallador.cmp.provider.attribute.AttributeValueException;
import com.zallador.cmp.provider.context.MonitoringContext;
import com.zallador.cmp.provider.context.MonitoringContextException;
import com.zallador.cmp.provider.model.ModelInstance;
import com.zallador.cmp.provider.model.ModelInstanceRelation;
import com.zallador.cmp.provider.relation.RelationType;
import com.zallador.cmp.tcprovider.attribute.AttributeValueBuilder;
import com.zallador.cmp.tcprovider.context.DirectMonitoringContext;
import com.zallador.cmp.tcprovider.context.TCInputContext;
import com.zallador.cmp.tcprovider.util.TCJsonUtil;
import com.zallador.cmp.tcprovider.util.direct.DirectWebServiceClient;
import com.zallador.cmp.tcprovider.util.tms.TMSWebServiceClient;

import java.util.Properties;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Holds no cached results: each getter rebuilds the ID from the four fields, and each attribute
 * query makes a fresh web service call, so instances can be reused across polls.
 */
public class CacheModel {
    private static final Logger LOG = LogManager.getLogger(CacheModel.class);
    /**
     * Used in two separate tests: getModelInstanceID compares the input context's connection type
     * string with "Direct", while getAttributeValue picks the web client by checking whether this
     * object is a DirectMonitoringContext.
     */
    private MonitoringContext context;
    /**
     * Passed unchanged to whichever web service client fetches the cache data, and consulted for
     * the connection type and name when the ID is built.
     */
    private TCInputContext inputContext;

    private String cacheManagerName;
    private String cacheName;

    public CacheModel(MonitoringContext cntx, String cacheManagerName, String cacheName) {
        this.context = cntx;
        // The cast throws ClassCastException at construction when the context's input is not a
        // TCInputContext, so a model cannot be created for a non-TC context.
        this.inputContext = (TCInputContext) cntx.getInputToContext();

        this.cacheManagerName = cacheManagerName;
        this.cacheName = cacheName;
    }

    /**
     * The same literal is used as the meta-model type in getModelInstance and as the first ID
     * segment, so changing one without the others would make IDs and types disagree.
     */
    public String getModelType() {
        return "com.zallador.tc.cache";
    }

    public ModelInstance getModelInstance() {
        // Returns a new object on each call; the ID is rebuilt three times here, by the ID, name
        // and properties getters, each of which also writes a trace log line.
        ModelInstance cacheInstance = new ModelInstance();
        cacheInstance.setMetaModelType("com.zallador.tc.cache");
        cacheInstance.setModelInstanceID(getModelInstanceID());
        cacheInstance.setModelName(getModelInstanceName());
        cacheInstance.setModelInstanceProperties(getModelInstanceProperties());
        return cacheInstance;
    }

    /**
     * Builds "<modelType>;<connection or instance>;<cacheManagerName>;<cacheName>", for example
     * "com.zallador.tc.cache;conn1;mgrA;cacheB". createFromId and getAttributeValue split on ";"
     * from the right, so the field order here must stay in step with them.
     */
    public String getModelInstanceID() {
        StringBuilder instanceID = new StringBuilder();
        instanceID.append(getModelType());
        instanceID.append(";");

        // The comparison is exact and case-sensitive; a null or differently spelled connection
        // type falls to the else branch and uses the context's instance ID instead of the
        // connection name.
        if ("Direct".equals(inputContext.getConnectionType())) {
            instanceID.append(inputContext.getConnectionName());
        } else {
            instanceID.append(context.getInstanceID());
        }
        instanceID.append(";");
        // Names are appended without escaping, so a ";" inside the manager name adds a segment:
        // "type;conn;mgr;A;cacheB" parses back with manager "A", not "mgr;A".
        instanceID.append(this.cacheManagerName);
        instanceID.append(";");
        instanceID.append(this.cacheName);
        LOG.trace("Cache Model Instance Id is " + instanceID.toString());
        return instanceID.toString();
    }

    /**
     * Everything after the first ";". For "com.zallador.tc.cache;conn1;mgrA;cacheB" this is
     * "conn1;mgrA;cacheB".
     */
    public String getModelInstanceName() {
        String instanceId = getModelInstanceID();
        // indexOf never returns -1 here because getModelInstanceID always puts ";" right after the
        // model type.
        return instanceId.substring(instanceId.indexOf(";") + 1);
    }

    public Properties getModelInstanceProperties() {
        Properties tcCacheProperties = new Properties();
        // Names the parent model type as a property; the actual link to the parent instance is
        // built separately by getModelInstanceRelation.
        tcCacheProperties.put("ParentModelType", "com.zallador.tc.cachemanager");
        tcCacheProperties.put("CacheManagerName", this.cacheManagerName);
        tcCacheProperties.put("CacheName", this.cacheName);
        // Recomputes the ID again, so this value always matches getModelInstanceName for the same
        // context state.
        tcCacheProperties.put("InstanceName", getModelInstanceName());
        return tcCacheProperties;
    }

    public ModelInstanceRelation getModelInstanceRelation() {
        // A CacheManagerModel is built with the same context and manager name only to obtain the
        // parent ID; the parent is the primary side and this cache is the secondary side of the
        // PARENTCHILD relation.
        CacheManagerModel managerModel = new CacheManagerModel(this.context, this.cacheManagerName);
        ModelInstanceRelation instanceRelation = new ModelInstanceRelation();
        instanceRelation.setRelationType(RelationType.PARENTCHILD);
        instanceRelation.setPrimaryInstanceID(managerModel.getModelInstanceID());
        instanceRelation.setSecondaryInstanceID(getModelInstanceID());
        return instanceRelation;
    }

    /**
     * Parses an ID of the form built by getModelInstanceID, reading from the right. For
     * "com.zallador.tc.cache;conn1;mgrA;cacheB" it gives cacheName "cacheB" and cacheManagerName
     * "mgrA". The type and connection parts are dropped, so the new model's ID is rebuilt from the
     * context passed in. This is only correct when the cache name holds no ";". An ID with no ";"
     * makes substring(0, -1) throw StringIndexOutOfBoundsException.
     */
    public static CacheModel createFromId(MonitoringContext context, String instanceId) {
        String cacheName = instanceId.substring(instanceId.lastIndexOf(";") + 1);
        String name = instanceId.substring(0, instanceId.lastIndexOf(";"));
        // When the part before the cache name holds no ";", lastIndexOf gives -1 and the whole
        // part is taken: "mgrA;cacheB" gives manager "mgrA" and cache "cacheB".
        String cacheManagerName = name.substring(name.lastIndexOf(";") + 1);
        return new CacheModel(context, cacheManagerName, cacheName);
    }

    /**
     * Answers only IDs equal to this model's own ID. Others, including nulls, are skipped without
     * error, so a list with no match gives an empty result. Each matching entry, duplicates
     * included, triggers its own web service call.
     */
    public AttributeResultByObject getAttributeValues(String[] modelInstanceListToQuery, String[] attributesListToQuery)
            throws AttributeValueException, MonitoringContextException {
        // The null checks run before any work; empty arrays pass. An empty instance list gives an
        // empty result, and an empty attribute list still fetches the cache data for a matching
        // ID.
        if (null == modelInstanceListToQuery) {
            throw new AttributeValueException(ModelDefines.messageFormatter.getFormattedMessage("CMPTCME0013"));
        }

        if (null == attributesListToQuery) {
            throw new AttributeValueException(ModelDefines.messageFormatter.getFormattedMessage("CMPTCME0014"));
        }

        AttributeResultByObject attrResultByObject = new AttributeResultByObject();
        for (String modelInstanceID : modelInstanceListToQuery) {
            // The own ID is recomputed for every element and compared as an exact string, so an ID
            // built under another connection name or instance ID never matches.
            if ((modelInstanceID != null) && (modelInstanceID.equals(getModelInstanceID()))) {
                AttributeValue[] avals = getAttributeValue(attributesListToQuery, modelInstanceID);
                attrResultByObject.addAttributeValueToResult(modelInstanceID, avals);
            }
        }

        return attrResultByObject;
    }

    /**
     * Returns an array the same length and order as attributeList, filled from a single fetch. The
     * names are parsed from instanceId rather than read from the fields; the only caller passes
     * IDs equal to this model's own, so they agree unless a name contains ";".
     */
    private AttributeValue[] getAttributeValue(String[] attributeList, String instanceId)
    {
        AttributeValue[] values = new AttributeValue[attributeList.length];
        AttributeValue v;
        // Same right-to-left parse as createFromId: for "com.zallador.tc.cache;conn1;mgrA;cacheB"
        // this yields cacheName "cacheB" and cacheManagerName "mgrA".
        String cacheName = instanceId.substring(instanceId.lastIndexOf(";") + 1);
        String name = instanceId.substring(0, instanceId.lastIndexOf(";"));
        String cacheManagerName = name.substring(name.lastIndexOf(";") + 1);

        String cacheString;
        // The client is chosen by the runtime type of the context, not by the connection type
        // string that chose the ID segment, so the two tests must agree for a query to reach the
        // intended service.
        if (this.context instanceof DirectMonitoringContext) {
            cacheString = DirectWebServiceClient.getInstance().getResponseStringForCache(
                    this.inputContext, cacheManagerName, cacheName);
        } else {
            cacheString = TMSWebServiceClient.getInstance().getResponseStringForCache(
                    this.inputContext, cacheManagerName, cacheName);
        }
        // When TCJsonUtil.hasResult rejects the response, every requested attribute is returned as
        // failed with the same message; no attribute is read from a partial response.
        if (!TCJsonUtil.hasResult(cacheString)) {
            return AttributeValueBuilder.createFailedStatusResultList(attributeList, "Agent is offline or cache " +
                    cacheName + " is not found");
        }
        // count advances once per requested name, so slot i of the result always answers
        // attributeList[i], duplicates included.
        int count = 0;
        for (String attrName : attributeList) {
            // ObjectStatus is set to "1" without reading the response; reaching this point already
            // means the fetch returned a result, and the offline case was answered above.
            if ("ObjectStatus".equals(attrName)) {
                v = new AttributeValue();
                v.setAttrID("ObjectStatus");
                v.setAttrValue("1");
            } else if ("Size".equals(attrName)) {
                // In every branch the key handed to ModelDefines.setSingleAttribute is the same
                // string the branch compared. Adding an attribute means adding one more branch
                // whose key matches the field in the cache response.
                v = ModelDefines.setSingleAttribute(attrName, cacheString, "Size");
            } else if ("OnDiskSize".equals(attrName)) {
                v = ModelDefines.setSingleAttribute(attrName, cacheString, "OnDiskSize");
            } else if ("InMemorySize".equals(attrName)) {
                v = ModelDefines.setSingleAttribute(attrName, cacheString, "InMemorySize");
            } else if ("OffHeapSize".equals(attrName)) {
                v = ModelDefines.setSingleAttribute(attrName, cacheString, "OffHeapSize");
            } else if ("LocalDiskSize".equals(attrName)) {
                v = ModelDefines.setSingleAttribute(attrName, cacheString, "LocalDiskSize");
            } else if ("LocalOffHeapSize".equals(attrName)) {
                v = ModelDefines.setSingleAttribute(attrName, cacheString, "LocalOffHeapSize");
            } else if ("LocalHeapSize".equals(attrName)) {
                v = ModelDefines.setSingleAttribute(attrName, cacheString, "LocalHeapSize");
            } else if ("AverageGetTime".equals(attrName)) {
                v = ModelDefines.setSingleAttribute(attrName, cacheString, "AverageGetTime");
            } else if ("AverageSearchTime".equals(attrName)) {
                v = ModelDefines.setSingleAttribute(attrName, cacheString, "AverageSearchTime");
            } else if ("CacheSearchRate".equals(attrName)) {
                v = ModelDefines.setSingleAttribute(attrName, cacheString, "CacheSearchRate");
            } else if ("CacheHitRate".equals(attrName)) {
                v = ModelDefines.setSingleAttribute(attrName, cacheString, "CacheHitRate");
            } else if ("CacheOnDiskHitRate".equals(attrName)) {
                v = ModelDefines.setSingleAttribute(attrName, cacheString, "CacheOnDiskHitRate");
            } else if ("CacheInMemoryHitRate".equals(attrName)) {
                v = ModelDefines.setSingleAttribute(attrName, cacheString, "CacheInMemoryHitRate");
            } else if ("CacheOffHeapHitRate".equals(attrName)) {
                v = ModelDefines.setSingleAttribute(attrName, cacheString, "CacheOffHeapHitRate");
            } else if ("CacheHitRatio".equals(attrName)) {
                // Matching is exact per name, so CacheHitRatio and CacheHitRate are separate
                // requests that read separate keys from the same response.
                v = ModelDefines.setSingleAttribute(attrName, cacheString, "CacheHitRatio");
            } else if ("CacheHitCount".equals(attrName)) {
                v = ModelDefines.setSingleAttribute(attrName, cacheString, "CacheHitCount");
            } else if ("OnDiskHitCount".equals(attrName)) {
                v = ModelDefines.setSingleAttribute(attrName, cacheString, "OnDiskHitCount");
            } else if ("OffHeapHitCount".equals(attrName)) {
                v = ModelDefines.setSingleAttribute(attrName, cacheString, "OffHeapHitCount");
            } else if ("InMemoryHitCount".equals(attrName)) {
                v = ModelDefines.setSingleAttribute(attrName, cacheString, "InMemoryHitCount");
            } else if ("CacheMissRate".equals(attrName)) {
                v = ModelDefines.setSingleAttribute(attrName, cacheString, "CacheMissRate");
            } else if ("CacheOnDiskMissRate".equals(attrName)) {
                v = ModelDefines.setSingleAttribute(attrName, cacheString, "CacheOnDiskMissRate");
            } else if ("CacheInMemoryMissRate".equals(attrName)) {
                v = ModelDefines.setSingleAttribute(attrName, cacheString, "CacheInMemoryMissRate");
            } else if ("CacheOffHeapMissRate".equals(attrName)) {
                v = ModelDefines.setSingleAttribute(attrName, cacheString, "CacheOffHeapMissRate");
            } else if ("RemoveElementMissRate".equals(attrName)) {
                v = ModelDefines.setSingleAttribute(attrName, cacheString, "RemoveElementMissRate");
            } else if ("PutIfAbsentMissRate".equals(attrName)) {
                v = ModelDefines.setSingleAttribute(attrName, cacheString, "PutIfAbsentMissRate");
            } else if ("ReplaceOneArgMissRate".equals(attrName)) {
                v = ModelDefines.setSingleAttribute(attrName, cacheString, "ReplaceOneArgMissRate");
            } else if ("ReplaceTwoArgMissRate".equals(attrName)) {
                v = ModelDefines.setSingleAttribute(attrName, cacheString, "ReplaceTwoArgMissRate");
            } else if ("CacheMissCount".equals(attrName)) {
                v = ModelDefines.setSingleAttribute(attrName, cacheString, "CacheMissCount");
            } else if ("OnDiskMissCount".equals(attrName)) {
                v = ModelDefines.setSingleAttribute(attrName, cacheString, "OnDiskMissCount");
            } else if ("InMemoryMissCount".equals(attrName)) {
                v = ModelDefines.setSingleAttribute(attrName, cacheString, "InMemoryMissCount");
            } else if ("OffHeapMissCount".equals(attrName)) {
                v = ModelDefines.setSingleAttribute(attrName, cacheString, "OffHeapMissCount");
            } else if ("RemoveElementMissCount".equals(attrName)) {
                v = ModelDefines.setSingleAttribute(attrName, cacheString, "RemoveElementMissCount");
            } else if ("PutIfAbsentMissCount".equals(attrName)) {
                v = ModelDefines.setSingleAttribute(attrName, cacheString, "PutIfAbsentMissCount");
            } else if ("ReplaceOneArgMissCount".equals(attrName)) {
                v = ModelDefines.setSingleAttribute(attrName, cacheString, "ReplaceOneArgMissCount");
            } else if ("ReplaceTwoArgMissCount".equals(attrName)) {
                v = ModelDefines.setSingleAttribute(attrName, cacheString, "ReplaceTwoArgMissCount");
            } else if ("CacheMissCountExpired".equals(attrName)) {
                v = ModelDefines.setSingleAttribute(attrName, cacheString, "CacheMissCountExpired");
            } else if ("CachePutRate".equals(attrName)) {
                v = ModelDefines.setSingleAttribute(attrName, cacheString, "CachePutRate");
            } else if ("CacheRemoveRate".equals(attrName)) {
                v = ModelDefines.setSingleAttribute(attrName, cacheString, "CacheRemoveRate");
            } else if ("CacheUpdateRate".equals(attrName)) {
                v = ModelDefines.setSingleAttribute(attrName, cacheString, "CacheUpdateRate");
            } else if ("CacheExpirationRate".equals(attrName)) {
                v = ModelDefines.setSingleAttribute(attrName, cacheString, "CacheExpirationRate");
            } else if ("CacheEvictionRate".equals(attrName)) {
                v = ModelDefines.setSingleAttribute(attrName, cacheString, "CacheEvictionRate");
            } else if ("UpdateCount".equals(attrName)) {
                v = ModelDefines.setSingleAttribute(attrName, cacheString, "UpdateCount");
            } else if ("PutCount".equals(attrName)) {
                v = ModelDefines.setSingleAttribute(attrName, cacheString, "PutCount");
            } else if ("RemovedCount".equals(attrName)) {
                v = ModelDefines.setSingleAttribute(attrName, cacheString, "RemovedCount");
            } else if ("ExpiredCount".equals(attrName)) {
                v = ModelDefines.setSingleAttribute(attrName, cacheString, "ExpiredCount");
            } else if ("EvictedCount".equals(attrName)) {
                v = ModelDefines.setSingleAttribute(attrName, cacheString, "EvictedCount");
            } else if ("RemoveElementSuccessRate".equals(attrName)) {
                v = ModelDefines.setSingleAttribute(attrName, cacheString, "RemoveElementSuccessRate");
            } else if ("PutIfAbsentSuccessRate".equals(attrName)) {
                v = ModelDefines.setSingleAttribute(attrName, cacheString, "PutIfAbsentSuccessRate");
            } else if ("NonStopSuccessRate".equals(attrName)) {
                v = ModelDefines.setSingleAttribute(attrName, cacheString, "NonStopSuccessRate");
            } else if ("ReplaceOneArgSuccessRate".equals(attrName)) {
                v = ModelDefines.setSingleAttribute(attrName, cacheString, "ReplaceOneArgSuccessRate");
            } else if ("ReplaceTwoArgSuccessRate".equals(attrName)) {
                v = ModelDefines.setSingleAttribute(attrName, cacheString, "ReplaceTwoArgSuccessRate");
            } else if ("RemoveElementSuccessCount".equals(attrName)) {
                v = ModelDefines.setSingleAttribute(attrName, cacheString, "RemoveElementSuccessCount");
            } else if ("PutIfAbsentSuccessCount".equals(attrName)) {
                v = ModelDefines.setSingleAttribute(attrName, cacheString, "PutIfAbsentSuccessCount");
            } else if ("NonStopSuccessCount".equals(attrName)) {
                v = ModelDefines.setSingleAttribute(attrName, cacheString, "NonStopSuccessCount");
            } else if ("ReplaceOneArgSuccessCount".equals(attrName)) {
                v = ModelDefines.setSingleAttribute(attrName, cacheString, "ReplaceOneArgSuccessCount");
            } else if ("ReplaceTwoArgSuccessCount".equals(attrName)) {
                v = ModelDefines.setSingleAttribute(attrName, cacheString, "ReplaceTwoArgSuccessCount");
            } else if ("NonStopFailureRate".equals(attrName)) {
                v = ModelDefines.setSingleAttribute(attrName, cacheString, "NonStopFailureRate");
            } else if ("NonStopFailureCount".equals(attrName)) {
                v = ModelDefines.setSingleAttribute(attrName, cacheString, "NonStopFailureCount");
            } else if ("NonstopTimeoutRatio".equals(attrName)) {
                // Spelled with a lower-case "s" unlike the other NonStop names; callers must use
                // exactly this spelling, since equals is case-sensitive and any other form falls
                // to the unknown-attribute branch.
                v = ModelDefines.setSingleAttribute(attrName, cacheString, "NonstopTimeoutRatio");
            } else if ("NonStopTimeoutRate".equals(attrName)) {
                v = ModelDefines.setSingleAttribute(attrName, cacheString, "NonStopTimeoutRate");
            } else if ("NonStopTimeoutCount".equals(attrName)) {
                v = ModelDefines.setSingleAttribute(attrName, cacheString, "NonStopTimeoutCount");
            } else if ("NonStopRejoinTimeoutRate".equals(attrName)) {
                v = ModelDefines.setSingleAttribute(attrName, cacheString, "NonStopRejoinTimeoutRate");
            } else if ("NonStopRejoinTimeoutCount".equals(attrName)) {
                v = ModelDefines.setSingleAttribute(attrName, cacheString, "NonStopRejoinTimeoutCount");
            } else if ("TransactionCommitRate".equals(attrName)) {
                v = ModelDefines.setSingleAttribute(attrName, cacheString, "TransactionCommitRate");
            } else if ("XaCommitCount".equals(attrName)) {
                v = ModelDefines.setSingleAttribute(attrName, cacheString, "XaCommitCount");
            } else if ("TransactionRollbackRate".equals(attrName)) {
                v = ModelDefines.setSingleAttribute(attrName, cacheString, "TransactionRollbackRate");
            } else if ("XaRollbackCount".equals(attrName)) {
                v = ModelDefines.setSingleAttribute(attrName, cacheString, "XaRollbackCount");
            } else if ("XaRecoveredCount".equals(attrName)) {
                v = ModelDefines.setSingleAttribute(attrName, cacheString, "XaRecoveredCount");
            } else if ("WriterQueueLength".equals(attrName)) {
                // The writer, cluster and size-limit names below go through the same lookup as the
                // statistics above; whatever the response holds under that key is what
                // setSingleAttribute receives.
                v = ModelDefines.setSingleAttribute(attrName, cacheString, "WriterQueueLength");
            } else if ("WriterMaxQueueSize".equals(attrName)) {
                v = ModelDefines.setSingleAttribute(attrName, cacheString, "WriterMaxQueueSize");
            } else if ("WriterConcurrency".equals(attrName)) {
                v = ModelDefines.setSingleAttribute(attrName, cacheString, "WriterConcurrency");
            } else if ("CacheClusterOnlineCount".equals(attrName)) {
                v = ModelDefines.setSingleAttribute(attrName, cacheString, "CacheClusterOnlineCount");
            } else if ("CacheClusterOfflineCount".equals(attrName)) {
                v = ModelDefines.setSingleAttribute(attrName, cacheString, "CacheClusterOfflineCount");
            } else if ("CacheClusterRejoinCount".equals(attrName)) {
                v = ModelDefines.setSingleAttribute(attrName, cacheString, "CacheClusterRejoinCount");
            } else if ("LocalHeapCountBased".equals(attrName)) {
                v = ModelDefines.setSingleAttribute(attrName, cacheString, "LocalHeapCountBased");
            } else if ("OverflowToDisk".equals(attrName)) {
                v = ModelDefines.setSingleAttribute(attrName, cacheString, "OverflowToDisk");
            } else if ("OverflowToOffHeap".equals(attrName)) {
                v = ModelDefines.setSingleAttribute(attrName, cacheString, "OverflowToOffHeap");
            } else if ("MaxElementsOnDisk".equals(attrName)) {
                v = ModelDefines.setSingleAttribute(attrName, cacheString, "MaxElementsOnDisk");
            } else if ("MaxEntriesInCache".equals(attrName)) {
                v = ModelDefines.setSingleAttribute(attrName, cacheString, "MaxEntriesInCache");
            } else if ("MaxEntriesLocalDisk".equals(attrName)) {
                v = ModelDefines.setSingleAttribute(attrName, cacheString, "MaxEntriesLocalDisk");
            } else if ("MaxEntriesLocalHeap".equals(attrName)) {
                v = ModelDefines.setSingleAttribute(attrName, cacheString, "MaxEntriesLocalHeap");
            } else if ("MaxBytesLocalDisk".equals(attrName)) {
                v = ModelDefines.setSingleAttribute(attrName, cacheString, "MaxBytesLocalDisk");
            } else if ("MaxBytesLocalOffHeap".equals(attrName)) {
                v = ModelDefines.setSingleAttribute(attrName, cacheString, "MaxBytesLocalOffHeap");
            } else if ("MaxBytesLocalHeap".equals(attrName)) {
                v = ModelDefines.setSingleAttribute(attrName, cacheString, "MaxBytesLocalHeap");
            } else {
                // Unknown names, and a null name since every equals test fails for it, get an
                // entry carrying an exception text instead of throwing, so one bad name does not
                // fail the other attributes.
                v = new AttributeValue();
                v.setAttrID(attrName);
                v.setAttrException("unknown attribute name");
            }
            // Every branch assigns v, so no slot of the returned array is left null.
            values[count] = v;
            count++;
        }
        return values;
    }
}

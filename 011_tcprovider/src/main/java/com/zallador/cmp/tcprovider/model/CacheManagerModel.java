/*
 * Represents one cache manager under a monitored connection as a model instance and answers
 * attribute queries for it. The ID built by getModelInstanceID is reused throughout: the instance
 * name and properties are cut from it, createFromId recovers the manager name from its last
 * segment, and getAttributeValues serves only requested IDs equal to it. Metric values come from a
 * JSON response fetched per query through the Direct or TMS web service client, chosen by the
 * context's class, then read field by field via ModelDefines.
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

public class CacheManagerModel {	
	
	private static final Logger LOG = LogManager.getLogger(CacheManagerModel.class);
	
	/**
	 * Kept for its class, which picks the web service client, and for its instance ID in
	 * non-Direct model IDs.
	 */
	private MonitoringContext context;
	
	private TCInputContext inputContext;
	
	private String cacheManagerName;
	
	/**
	 * The context must be non-null and its input a TCInputContext, or the cast fails with
	 * ClassCastException; nothing else is checked.
	 */
	public CacheManagerModel(MonitoringContext context, String cacheManagerName) {
		this.context = context;
		this.inputContext = (TCInputContext)context.getInputToContext();
		this.cacheManagerName = cacheManagerName;
	}
	
	public String getModelType(){
		return "com.zallador.tc.cachemanager";
	}

	/**
	 * The ID, name and properties are each rebuilt from the current fields, so one call runs
	 * getModelInstanceID three times, logging each time.
	 */
	public ModelInstance getModelInstance() {
		ModelInstance cacheManagerInstance = new ModelInstance();
		cacheManagerInstance.setMetaModelType("com.zallador.tc.cachemanager");
		cacheManagerInstance.setModelInstanceID(getModelInstanceID());
		cacheManagerInstance.setModelName(this.getModelInstanceName());
		cacheManagerInstance.setModelInstanceProperties(this.getModelInstanceProperties());
		return cacheManagerInstance;
	}
	
	/**
	 * Format is type;connection;manager. A Direct connection contributes only its connection name,
	 * any other uses the context ID. For example, Direct connection "c1" with manager "m1" gives
	 * "com.zallador.tc.cachemanager;c1;m1".
	 */
	public String getModelInstanceID(){
		StringBuilder instanceID = new StringBuilder();
		instanceID.append(this.getModelType());
		instanceID.append(";");
		// The comparison is case-sensitive, and a null connection type falls to the context-ID
		// branch, giving for example type;h:9510.c1;m1.
		if ("Direct".equals(inputContext.getConnectionType())) {
			instanceID.append(inputContext.getConnectionName());
		} else {
			instanceID.append(context.getInstanceID());
		}
		instanceID.append(";");
		instanceID.append(this.cacheManagerName);
		LOG.trace("CacheManager Model Instance Id is " + instanceID.toString());
		return instanceID.toString();
	}

	/**
	 * Cuts at the first semicolon, which removes exactly the type because it contains none:
	 * type;c1;m1 becomes c1;m1.
	 */
	public String getModelInstanceName() {
		 String instanceId = getModelInstanceID();
		 return instanceId.substring(instanceId.indexOf(";")+1);
	}

	public Properties getModelInstanceProperties() {
		Properties tcCacheManagerProperties = new Properties();
		tcCacheManagerProperties.put("ParentModelType", "com.zallador.tc.connection");
		tcCacheManagerProperties.put("CacheManagerName", this.cacheManagerName);
		tcCacheManagerProperties.put("InstanceName", this.getModelInstanceName());
		return tcCacheManagerProperties;
	}

	/**
	 * Links a TCConnectionModel built on the same context as parent (primary) to this manager as
	 * child (secondary).
	 */
	public ModelInstanceRelation getModelInstanceRelation() {
		TCConnectionModel connectionModel = new TCConnectionModel(context);
		ModelInstanceRelation instanceRelation = new ModelInstanceRelation();
		instanceRelation.setRelationType(RelationType.PARENTCHILD);
		instanceRelation.setPrimaryInstanceID(connectionModel.getModelInstanceID());
		instanceRelation.setSecondaryInstanceID(this.getModelInstanceID());
		return instanceRelation;		
	}
	
	/**
	 * Only the text after the last semicolon is kept, so type;c1;m1 yields m1 and the connection
	 * part comes from the context instead; an ID with no semicolon is used whole, since -1 plus 1
	 * is 0.
	 */
	public static CacheManagerModel createFromId(MonitoringContext context, String instanceId) {
		String managerName = instanceId.substring(instanceId.lastIndexOf(";")+1);
		return new CacheManagerModel(context, managerName);
	}
		
	public AttributeResultByObject getAttributeValues(String[] modelInstanceListToQuery, String[] attributesListToQuery) throws AttributeValueException, MonitoringContextException{
		
		// Null arrays are rejected with AttributeValueException, but an empty instance list simply
		// returns an empty result.
		if (modelInstanceListToQuery == null) {
			throw new AttributeValueException(ModelDefines.messageFormatter.getFormattedMessage("CMPTCME0013"));
		}
		
		if (attributesListToQuery == null) {
			throw new AttributeValueException(ModelDefines.messageFormatter.getFormattedMessage("CMPTCME0014"));
		}
		AttributeResultByObject attrResultByObject = new AttributeResultByObject();
		
		// Null IDs and IDs of other instances are skipped silently; a duplicate matching ID is
		// queried and added again.
		for (String modelInstanceID: modelInstanceListToQuery) {
			if (modelInstanceID == null || !(modelInstanceID.equals(this.getModelInstanceID()))) {
				continue;
			}
			AttributeValue[] avals = getAttributeValue(attributesListToQuery, modelInstanceID);
			attrResultByObject.addAttributeValueToResult(modelInstanceID, avals);
		}
		return attrResultByObject;
	}
	
	private AttributeValue[] getAttributeValue(String[] attributeList, String instanceId) {
		AttributeValue[] values = new AttributeValue[attributeList.length];
		// The manager name comes from the queried ID, not the field; for IDs that matched, the two
		// agree unless the name contains a semicolon.
		String managerName = instanceId.substring(instanceId.lastIndexOf(";")+1);
		String managerString = "";
		// The client is chosen by context class, not by the connection type string that
		// getModelInstanceID checks.
		if (this.context instanceof DirectMonitoringContext) {
			managerString = DirectWebServiceClient.getInstance().getResponseStringForCacheManager(this.inputContext, managerName);
		} else {
			managerString = TMSWebServiceClient.getInstance().getResponseStringForCacheManager(this.inputContext, managerName);
		}

		// When the response holds no result, every requested attribute is reported failed
		// together, with no per-name lookup.
		if (!TCJsonUtil.hasResult(managerString)) {
			return AttributeValueBuilder.createFailedStatusResultList(attributeList, "Agent is offline or no cache manager " + this.cacheManagerName + " is found");
		}

		// count keeps the output in request order, so values[i] answers attributeList[i].
		int count = 0;
		for (String attrName : attributeList) {
			AttributeValue v;
			// Reached only after the response had a result, so an offline agent is reported
			// through the failed list above instead.
			if ("ObjectStatus".equals(attrName)) {
				//Always return alive status here
				v = new AttributeValue();
				v.setAttrID("ObjectStatus");
				v.setAttrValue("1");
			} else if ("CacheAverageGetTime".equals(attrName)) {
				// Each known metric reads the response field of the same name; supporting a new
				// metric needs a new branch here.
				v = ModelDefines.setSingleAttribute(attrName, managerString, "CacheAverageGetTime");
			} else if ("CacheAverageSearchTime".equals(attrName)){
				v = ModelDefines.setSingleAttribute(attrName, managerString, "CacheAverageSearchTime");
			} else if ("CacheSearchRate".equals(attrName)){
				v = ModelDefines.setSingleAttribute(attrName, managerString, "CacheSearchRate");
			} else if ("CacheHitRate".equals(attrName)){
				v = ModelDefines.setSingleAttribute(attrName, managerString, "CacheHitRate");
			} else if ("CacheOnDiskHitRate".equals(attrName)){
				v = ModelDefines.setSingleAttribute(attrName, managerString, "CacheOnDiskHitRate");
			} else if ("CacheOffHeapHitRate".equals(attrName)){
				v = ModelDefines.setSingleAttribute(attrName, managerString, "CacheOffHeapHitRate");
			} else if ("CacheInMemoryHitRate".equals(attrName)){
				v = ModelDefines.setSingleAttribute(attrName, managerString, "CacheInMemoryHitRate");
			} else if ("CacheMissRate".equals(attrName)){
				v = ModelDefines.setSingleAttribute(attrName, managerString, "CacheMissRate");
			} else if ("CacheOffHeapMissRate".equals(attrName)){
				v = ModelDefines.setSingleAttribute(attrName, managerString, "CacheOffHeapMissRate");
			} else if ("CacheOnDiskMissRate".equals(attrName)){
				v = ModelDefines.setSingleAttribute(attrName, managerString, "CacheOnDiskMissRate");
			} else if ("CacheInMemoryMissRate".equals(attrName)){
				v = ModelDefines.setSingleAttribute(attrName, managerString, "CacheInMemoryMissRate");
			} else if ("CachePutRate".equals(attrName)){
				v = ModelDefines.setSingleAttribute(attrName, managerString, "CachePutRate");
			} else if ("CacheUpdateRate".equals(attrName)){
				v = ModelDefines.setSingleAttribute(attrName, managerString, "CacheUpdateRate");
			} else if ("CacheRemoveRate".equals(attrName)){
				v = ModelDefines.setSingleAttribute(attrName, managerString, "CacheRemoveRate");
			} else if ("CacheEvictionRate".equals(attrName)){
				v = ModelDefines.setSingleAttribute(attrName, managerString, "CacheEvictionRate");
			} else if ("CacheExpirationRate".equals(attrName)){
				v = ModelDefines.setSingleAttribute(attrName, managerString, "CacheExpirationRate");
			} else if ("TransactionCommitRate".equals(attrName)){
				v = ModelDefines.setSingleAttribute(attrName, managerString, "TransactionCommitRate");
			} else if ("TransactionRollbackRate".equals(attrName)){
				v = ModelDefines.setSingleAttribute(attrName, managerString, "TransactionRollbackRate");
			} else if ("TransactionCommittedCount".equals(attrName)){
				v = ModelDefines.setSingleAttribute(attrName, managerString, "TransactionCommittedCount");
			} else if ("TransactionRolledBackCount".equals(attrName)){
				v = ModelDefines.setSingleAttribute(attrName, managerString, "TransactionRolledBackCount");
			} else if ("TransactionTimedOutCount".equals(attrName)){
				v = ModelDefines.setSingleAttribute(attrName, managerString, "TransactionTimedOutCount");
			} else if ("WriterQueueLength".equals(attrName)){
				v = ModelDefines.setSingleAttribute(attrName, managerString, "WriterQueueLength");
			}
			else {
				// An unknown or null name yields a per-attribute exception entry rather than
				// failing the whole list.
				v = new AttributeValue();
				v.setAttrID(attrName);
				v.setAttrException("unknown attribute name");
			}			
			values[count] = v;
			count++;
		}
		return values;		
	}

}

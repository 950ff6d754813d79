/*
 * Answers attribute queries by sending each requested model type to the matching model class for
 * the stored context. All results are merged into one AttributeResult. Afterwards every queried
 * type and instance that got no values is filled with "Not available" placeholders, so callers
 * find an entry for each requested instance. The single-attribute method builds a one-entry query
 * and runs it through the same path.
 */
package com.zallador.cmp.tcprovider.attribute;

import com.zallador.cmp.provider.attribute.AttributeQuery;
import com.zallador.cmp.provider.attribute.AttributeResult;
import com.zallador.cmp.provider.attribute.AttributeResultByObject;
import com.zallador.cmp.provider.attribute.AttributeValue;
import com.zallador.cmp.provider.attribute.AttributeValueException;
import com.zallador.cmp.provider.context.MonitoringContext;
import com.zallador.cmp.provider.context.MonitoringContextException;
import com.zallador.cmp.tcprovider.model.CacheManagerModel;
import com.zallador.cmp.tcprovider.model.CacheModel;
import com.zallador.cmp.tcprovider.model.EhcacheModel;
import com.zallador.cmp.tcprovider.model.ModelDefines;
import com.zallador.cmp.tcprovider.model.TCConnectionModel;
import com.zallador.cmp.tcprovider.model.TSAModel;
import com.zallador.cmp.tcprovider.model.TSAServerModel;

public class TCAttributeValues {
	
	/**
	 * Set once by the constructor and passed to every model object created for a query.
	 */
	private MonitoringContext context;	
	
	/**
	 * A null context fails at once with IllegalArgumentException (CMPTCME0009), so later methods
	 * need no null check.
	 */
	public TCAttributeValues(MonitoringContext monitoringContext) {

		if (monitoringContext == null) 
			throw new IllegalArgumentException(ModelDefines.messageFormatter.getFormattedMessage("CMPTCME0009"));
		context = monitoringContext;
	}

	/**
	 * Arguments are checked in order, type (0015), instance (0016), then attribute (0017), and
	 * only the first missing one is reported.
	 */
	public AttributeValue getAttributeValue(String metaModelTypeID,
			String modelInstanceID, String attributeID) throws AttributeValueException, MonitoringContextException {

		if (metaModelTypeID == null || metaModelTypeID.isEmpty()) 
			throw new AttributeValueException (ModelDefines.messageFormatter.getFormattedMessage("CMPTCME0015"));
		else 
			if (modelInstanceID == null || modelInstanceID.isEmpty())
				throw new AttributeValueException (ModelDefines.messageFormatter.getFormattedMessage("CMPTCME0016"));
			else 
				if (attributeID == null || attributeID.isEmpty())
					throw new AttributeValueException (ModelDefines.messageFormatter.getFormattedMessage("CMPTCME0017"));
		
		AttributeQuery attrQuery = new AttributeQuery ();
		// The single request becomes a one-entry query, so it gets the same dispatch and
		// placeholder filling as a batch query.
		attrQuery.addAttributeAndInstanceToQuery(metaModelTypeID, attributeID, modelInstanceID);
		AttributeResult attrResult = getAttributeValues(attrQuery);
		return attrResult.getAttributeValueFromResult(metaModelTypeID, modelInstanceID, attributeID);
	}	
	
	/**
	 * A null query fails with CMPTCME0018; an empty query gives an empty result.
	 */
	public AttributeResult getAttributeValues(AttributeQuery attributeQuery) throws AttributeValueException, MonitoringContextException {
		
		if (attributeQuery == null) 
			throw new AttributeValueException (ModelDefines.messageFormatter.getFormattedMessage("CMPTCME0018"));
		
		AttributeResult attrResult = new AttributeResult();
		
		for (String modelType : attributeQuery.getModelTypesToQuery()) {
			// The connection type is handled once for the whole type, with its full instance and
			// attribute lists.
			if ("com.zallador.tc.connection".equals(modelType)) {
				TCConnectionModel connectionModel = new TCConnectionModel(context);
				AttributeResultByObject resultByObject = connectionModel.getAttributeValues(attributeQuery.getModelInstanceListToQuery(modelType), 
					attributeQuery.getAttributesListToQuery(modelType));
				// Null results are skipped rather than added, which leaves those instances to the
				// placeholder step.
				if (null != resultByObject)
					attrResult.addAttributeValuesToResult(modelType, resultByObject);
			} else {
				// The other types are handled once for each instance ID, but each model call still
				// gets the type's full instance list. TSA and ehcache models are built from the
				// context alone; the others also get the current instance ID.
				for (String modelInstanceId : attributeQuery.getModelInstanceListToQuery(modelType)) {
					// A type that matches none of these names is skipped here and later gets only
					// placeholders from validateAttributeResult.
					if ("com.zallador.tc.tsa".equals(modelType)) {
						TSAModel tsaModel = TSAModel.createFromId(context);
						AttributeResultByObject resultByObject = tsaModel.getAttributeValues(attributeQuery.getModelInstanceListToQuery(modelType), 
								attributeQuery.getAttributesListToQuery(modelType));
						if (null != resultByObject)
							attrResult.addAttributeValuesToResult(modelType, resultByObject);
					} else if ("com.zallador.tc.ehcache".equals(modelType)) {
						EhcacheModel ehcacheModel = EhcacheModel.createFromId(context);
						AttributeResultByObject resultByObject = ehcacheModel.getAttributeValues(attributeQuery.getModelInstanceListToQuery(modelType), 
								attributeQuery.getAttributesListToQuery(modelType));
						if (null != resultByObject)
							attrResult.addAttributeValuesToResult(modelType, resultByObject);
					} else if ("com.zallador.tc.tsa.server".equals(modelType)) {
						TSAServerModel serverModel = TSAServerModel.createFromId(context, modelInstanceId);
						AttributeResultByObject resultByObject = serverModel.getAttributeValues(attributeQuery.getModelInstanceListToQuery(modelType), 
								attributeQuery.getAttributesListToQuery(modelType));
						if (null != resultByObject)
							attrResult.addAttributeValuesToResult(modelType, resultByObject);
					} else if ("com.zallador.tc.cachemanager".equals(modelType)) {
						CacheManagerModel managerModel = CacheManagerModel.createFromId(context, modelInstanceId);
						AttributeResultByObject resultByObject = managerModel.getAttributeValues(attributeQuery.getModelInstanceListToQuery(modelType), 
								attributeQuery.getAttributesListToQuery(modelType));
						if (null != resultByObject)
							attrResult.addAttributeValuesToResult(modelType, resultByObject);
					} else if ("com.zallador.tc.cache".equals(modelType)) {
						CacheModel cacheModel = CacheModel.createFromId(context, modelInstanceId);
						AttributeResultByObject resultByObject = cacheModel.getAttributeValues(attributeQuery.getModelInstanceListToQuery(modelType), 
								attributeQuery.getAttributesListToQuery(modelType));
						if (null != resultByObject)
							attrResult.addAttributeValuesToResult(modelType, resultByObject);
					}
				}
			}
		}

		// Must run after all types are collected, since it fills only the type and instance pairs
		// that are still empty.
		validateAttributeResult(attributeQuery, attrResult);
		return attrResult;
	}	
	
    /**
     * For a query of type T with instances {a,b}, where only a got values, b gets one "Not
     * available" entry for each attribute of T; a is left as it is.
     */
    private static void validateAttributeResult(AttributeQuery attributeQuery, AttributeResult attrResult) 
    		throws AttributeValueException
    {
		if(attributeQuery != null && attrResult != null)
		{
			for(String modelType : attributeQuery.getModelTypesToQuery())
			{
				for(String modelInstanceID : attributeQuery.getModelInstanceListToQuery(modelType))
				{
					AttributeValue[] values = attrResult.getAttributeValuesFromResult(modelType, 
							modelInstanceID);
					if(values == null || values.length <= 0)
					{
						AttributeValue[] attrValues = AttributeValueBuilder.populateAttributeException(attributeQuery.getAttributesListToQuery(modelType));
					    attrResult.addAttributeValuesToResult(modelType, modelInstanceID, attrValues);
				    }
				}
			}
	
		}
    }
	
}

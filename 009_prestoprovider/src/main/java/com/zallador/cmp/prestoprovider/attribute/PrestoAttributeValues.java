/*
 * Routes attribute queries for a Presto monitoring context to a source chosen per model type and
 * gathers their answers into one AttributeResult. getAttributeValue wraps a single type, instance
 * and attribute into a query, runs getAttributeValues, and reads that one value back.
 * getAttributeValues walks the queried model types and sends the plain presto type to
 * PrestoServerModel, the exact Catalina type to PrestoTomeeServerModel, other Catalina-prefixed
 * types to JmxAttributeValues, and presto.um-prefixed types to PrestoUmServerModel. The JMX and UM
 * branches run only when the matching sub-context exists. Afterwards, every queried instance that
 * got no values is filled with exception entries from UMAttributeUtil.
 */
package com.zallador.cmp.prestoprovider.attribute;

import com.zallador.cmp.jmxprovider.attribute.JmxAttributeValues;
import com.zallador.cmp.prestoprovider.PrestoErrorKeys;
import com.zallador.cmp.prestoprovider.ResourceMessageFormatter;
import com.zallador.cmp.prestoprovider.context.PrestoMonitoringContext;
import com.zallador.cmp.prestoprovider.model.PrestoServerModel;
import com.zallador.cmp.prestoprovider.model.PrestoTomeeServerModel;
import com.zallador.cmp.prestoprovider.model.PrestoUmServerModel;
import com.zallador.cmp.prestoprovider.util.DefaultDefines;
import com.zallador.cmp.provider.attribute.AttributeQuery;
import com.zallador.cmp.provider.attribute.AttributeResult;
import com.zallador.cmp.provider.attribute.AttributeResultByObject;
import com.zallador.cmp.provider.attribute.AttributeValue;
import com.zallador.cmp.provider.attribute.AttributeValueException;
import com.zallador.cmp.provider.context.MonitoringContextException;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class PrestoAttributeValues {
	
	
	/**
	 * Shared logger for unsupported model types and for empty UM answers.
	 */
	private static Logger LOG = LogManager.getLogger(PrestoAttributeValues.class);
	/**
	 * Set once by the constructor and never null afterwards, so the routing branches read it
	 * without checking.
	 */
	private PrestoMonitoringContext prestoMonitoringContext  = null;
	
	/**
	 * Constructor of PrestoAttributeValues 
	 * @param monitoringContext
	 */
	public PrestoAttributeValues(PrestoMonitoringContext monitoringContext)
	{
		// A null context is rejected here so that later calls such as getJmxMonitoringContext
		// cannot hit a null.
		if(monitoringContext == null)
		{
			throw new IllegalArgumentException(ResourceMessageFormatter.get(PrestoErrorKeys.CMPJBPE0043));	
		}
		
		prestoMonitoringContext = monitoringContext;						
	}

	/**
	 * @param metaModelTypeID - Model type
	 * @param modelInstanceID - Model instance id 
	 * @param attributeID - attribute id to be queried
	 * 
	 * @return AttributeValue
	 * @throws AttributeValueException  when query parameters are missing
	 * @throws MonitoringContextException
	 */
	public AttributeValue getAttributeValue(final String metaModelTypeID, final String modelInstanceID, final String attributeID) throws AttributeValueException, MonitoringContextException
	{
		// The checks run in order and the first failing one wins; for example, a null type
		// together with an empty attribute reports the type error CMPJBPE0044.
		if(metaModelTypeID == null || metaModelTypeID.isEmpty()){
			throw new AttributeValueException(ResourceMessageFormatter.get(PrestoErrorKeys.CMPJBPE0044));
		}else if(modelInstanceID == null || modelInstanceID.isEmpty()){
			throw new AttributeValueException(ResourceMessageFormatter.get(PrestoErrorKeys.CMPJBPE0045));
		}else if(attributeID == null || attributeID.isEmpty()){
			throw new AttributeValueException(ResourceMessageFormatter.get(PrestoErrorKeys.CMPJBPE0046));
		}	

		// A one-entry query lets a single lookup reuse the full routing and gap-filling path.
		AttributeQuery attrQuery = new AttributeQuery();
		attrQuery.addAttributeAndInstanceToQuery(metaModelTypeID, attributeID, modelInstanceID);
		
		AttributeResult attrResult = getAttributeValues(attrQuery);
		
		// The result has already passed validateAttributeResult, so an instance that the source
		// left empty carries the filled exception entries.
		return attrResult.getAttributeValueFromResult(metaModelTypeID, modelInstanceID, attributeID);
	}
	
	
	/**
	 * This function creates suitable model objects
	 * based on model instance and calls getAttributeValues()
	 * on the model object
	 * 
	 * @param attributeQuery - AttributeQuery
	 * 
	 * @return AttributeResult
	 * @throws AttributeValueException
	 * @throws MonitoringContextException 
	 */
	public AttributeResult getAttributeValues(final AttributeQuery attributeQuery) throws AttributeValueException, MonitoringContextException
	{
		if(null == attributeQuery){
			throw new AttributeValueException(ResourceMessageFormatter.get(PrestoErrorKeys.CMPJBPE0047));
		}

		final AttributeResult attrResult = new AttributeResult();
		
		final String[] modelTypes = attributeQuery.getModelTypesToQuery();
		
		// This is reused across loop iterations, but each branch assigns it before reading it, so
		// no earlier type's result is added twice.
		AttributeResultByObject resultByObject = null;
		
		for (final String modelType : modelTypes) {

			// Exact match only; the UM types share this prefix but fall through to the presto.um
			// branch further down.
			if ("com.zallador.presto".equals(modelType)) {
				final PrestoServerModel serverModel = new PrestoServerModel(prestoMonitoringContext);
				resultByObject = serverModel.getAttributeValues(attributeQuery.getModelInstanceListToQuery(modelType),
						attributeQuery.getAttributesListToQuery(modelType));
				// A null result adds nothing, and the instance is left for validateAttributeResult
				// to fill.
				if (null != resultByObject) {
					attrResult.addAttributeValuesToResult(modelType, resultByObject);
				}
				
			} else if (modelType.equals("com.zallador.jmx.Catalina")){
				// Without a JMX sub-context the type is skipped and no warning is logged; its
				// instances are filled later with exception entries.
				if (prestoMonitoringContext.getJmxMonitoringContext() != null) {
					final PrestoTomeeServerModel tomeeModel = new PrestoTomeeServerModel(prestoMonitoringContext);
					resultByObject = tomeeModel.getAttributeValues(attributeQuery.getModelInstanceListToQuery(modelType),
							attributeQuery.getAttributesListToQuery(modelType));
					if (null != resultByObject) {
						attrResult.addAttributeValuesToResult(modelType, resultByObject);
					}
				}
				// JMX
			} else if (modelType.startsWith("com.zallador.jmx.Catalina")) {
				// only query when we have JMX
				if (prestoMonitoringContext.getJmxMonitoringContext() != null) {

					// use JMX
					final JmxAttributeValues jmxModel = new JmxAttributeValues(prestoMonitoringContext.getJmxMonitoringContext());
					// The generic JMX reader gets this type's instance and attribute lists
					// unchanged.
					resultByObject = jmxModel.getAttributeValues(
							attributeQuery.getModelInstanceListToQuery(modelType),
							attributeQuery.getAttributesListToQuery(modelType));

					if (null != resultByObject) {
						    attrResult.addAttributeValuesToResult(modelType, resultByObject);
					}
				}

			} else if (modelType.startsWith("com.zallador.presto.um")) {
				// UM types need their own sub-context; without it they are skipped like the JMX
				// types.
				if (prestoMonitoringContext.getUM99MonitoringContext() != null) {

					final PrestoUmServerModel prestoUmModel = new PrestoUmServerModel(prestoMonitoringContext);
					// The UM model takes a whole AttributeQuery, so a fresh query is built that
					// holds only this type's attributes and instances instead of the caller's full
					// query.
					final AttributeQuery umAq = new AttributeQuery();
					umAq.addAttributesToQuery(modelType, attributeQuery.getAttributesListToQuery(modelType));
					umAq.addModelInstancesToQuery(modelType, attributeQuery.getModelInstanceListToQuery(modelType));

					final AttributeResult prestoAttrResult = prestoUmModel.getAttributeValues(umAq);
					// The UM answer may hold several model types, so each one is merged into the
					// combined result separately.
					addAttributeResultToAttributeResult(prestoAttrResult, attrResult);
				}
			} else {
				// modelType is currently not supported by our plug-in
				LOG.warn(ResourceMessageFormatter.get(PrestoErrorKeys.CMPJBPE0052, modelType));
			}
			
		}

		// This must follow the loop so that filling only touches instances that no source
		// answered.
		validateAttributeResult(attributeQuery, attrResult);
		
		return attrResult;
	}

	
	
	/**
	 * Copies each model type's per-object result from the source into the target; a null source
	 * logs a warning and adds nothing.
	 */
	private void addAttributeResultToAttributeResult(
			final AttributeResult srcAttributeResult,
			final AttributeResult targetAttributeResult) throws AttributeValueException {
		if (null == srcAttributeResult) {
			LOG.warn("Nothing is returned from CMP UM provider!");
			return;
		}
		final String[] modelTypeIds = srcAttributeResult.getModelTypeIDs();
		for (final String nextModelType : modelTypeIds) {
			final AttributeResultByObject arbo = srcAttributeResult.getAttrResultByObject(nextModelType);
			targetAttributeResult.addAttributeValuesToResult(nextModelType, arbo);
		}
	}


	
	private static AttributeValue createFailedObjectStatusAttribute(final String exceptionMessage) {
		final AttributeValue failedAttributValue = new AttributeValue();
		failedAttributValue.setAttrID(DefaultDefines.ObjectStatusKey.get());
		failedAttributValue.setAttrValue(Boolean.FALSE.toString());
		failedAttributValue.setAttrException(exceptionMessage);
		return failedAttributValue;
	}
	
	/**
	 * Check whether the AttributeResult is missing attribute values and if so, populate each missing attribute
	 * with the UM99 attribute unrelated exception message.
	 *
	 * @param attributeQuery - query attributes
	 * @param attrResult - result attribute result 
	 * @throws AttributeValueException
	 */
	private static void validateAttributeResult(final AttributeQuery attributeQuery,
			final AttributeResult attrResult)
			throws AttributeValueException {
		// Nothing to compare against when either argument is null.
		if (null == attributeQuery || null == attrResult) {
			return;
		}
		AttributeValue[] values;
		for (final String modelType : attributeQuery.getModelTypesToQuery()) {
			for (final String modelInstanceID : attributeQuery.getModelInstanceListToQuery(modelType)) {
				values = attrResult.getAttributeValuesFromResult(modelType, modelInstanceID);
				// Example: a query for instances a and b with attributes x and y, where b came
				// back empty, gives b two entries, x and y, each with a null value and the
				// CMPJBPE0053 message.
				if (null == values || values.length <= 0) {
						final AttributeValue[] attrValues = UMAttributeUtil.populateAttributeException(attributeQuery.getAttributesListToQuery(modelType));
						attrResult.addAttributeValuesToResult(modelType, modelInstanceID, attrValues);
				}
			}
		}
	}
	
	/** public access to the model attribute **/
	public AttributeResultByObject getAttributeVaues(final String modelType,
			final String[] modelInstanceListToQuery,
			final String[] attributesListToQuery)
			throws AttributeValueException,
			MonitoringContextException {

		// Only "com.zallador.presto" is handled here. There is no JMX or UM routing on this
		// path.
		if ("com.zallador.presto".equals(modelType)) {
			// Only the plain presto type is served here, with no JMX or UM routing and no gap
			// filling.
			final PrestoServerModel serverModel = new PrestoServerModel(prestoMonitoringContext);
			return serverModel.getAttributeValues(modelInstanceListToQuery, attributesListToQuery);
		}

		// Any other model type yields null rather than exception entries.
		return null;
	}
}

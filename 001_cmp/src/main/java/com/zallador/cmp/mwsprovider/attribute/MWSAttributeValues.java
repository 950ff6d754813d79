/*
 * Resolves attribute values for MWS model types from an AttributeQuery and returns one
 * AttributeResult. getAttributeValues walks the query's model types. For each type other than the
 * server type, getAttributeQueryString asks the matching model class for a JMX query fragment. The
 * fragments are sent in one getJMXAttributeValues call, and the parsed output is merged with the
 * server model's values. validateAttributeResult then gives every queried instance that received
 * no values a set of exception values, so the result has an entry for each requested instance.
 */
package com.zallador.cmp.mwsprovider.attribute;

import com.zallador.cmp.mwsprovider.ResourceMessageFormatter;
import com.zallador.cmp.mwsprovider.context.MWSMonitoringContext;
import com.zallador.cmp.mwsprovider.model.MWSAuthManagerModel;
import com.zallador.cmp.mwsprovider.model.MWSCacheModel;
import com.zallador.cmp.mwsprovider.model.MWSConnectionPoolModel;
import com.zallador.cmp.mwsprovider.model.MWSDatabaseModel;
import com.zallador.cmp.mwsprovider.model.MWSDirServiceCacheModel;
import com.zallador.cmp.mwsprovider.model.MWSDirectoryModel;
import com.zallador.cmp.mwsprovider.model.MWSDispatchManagerModel;
import com.zallador.cmp.mwsprovider.model.MWSPCALayoutModel;
import com.zallador.cmp.mwsprovider.model.MWSPortletActionModel;
import com.zallador.cmp.mwsprovider.model.MWSPortletRenderModel;
import com.zallador.cmp.mwsprovider.model.MWSPresManagerModel;
import com.zallador.cmp.mwsprovider.model.MWSServerModel;
import com.zallador.cmp.mwsprovider.model.MWSSessionManagerModel;
import com.zallador.cmp.mwsprovider.model.MWSTaskEngineModel;
import com.zallador.cmp.mwsprovider.model.MWSTaskEventsModel;
import com.zallador.cmp.provider.attribute.AttributeQuery;
import com.zallador.cmp.provider.attribute.AttributeResult;
import com.zallador.cmp.provider.attribute.AttributeResultByObject;
import com.zallador.cmp.provider.attribute.AttributeValue;
import com.zallador.cmp.provider.attribute.AttributeValueException;
import com.zallador.cmp.provider.context.MonitoringContextException;

/**
 * Answers attribute queries for MWS model types. The server type "com.zallador.mws" is read
 * through its own model, and every other type is joined into one JMX query string that is sent in
 * a single call.
 */
public class MWSAttributeValues {
	/**
	 * Shared by every model object this class creates, and also the channel that runs the combined
	 * JMX query.
	 */
	private MWSMonitoringContext mwsContext;
	/**
	 * Turns message codes into the text carried by the exceptions thrown for bad arguments.
	 */
	private ResourceMessageFormatter messageFormatter = new ResourceMessageFormatter();
	
	/**
	 * A null context is rejected at once, since every later call builds models from it or sends
	 * queries through it.
	 */
	public MWSAttributeValues(MWSMonitoringContext monitoringContext) {
		if (monitoringContext == null) {
			throw new IllegalArgumentException(messageFormatter.getFormattedMessage("CMPMWSE0043"));
		}
		mwsContext = monitoringContext;
	}
	
	/**
	 * Fetches one value. It first checks that the type, instance and attribute IDs are neither
	 * null nor empty, each with its own message code. It then builds a one-entry query, runs it
	 * through getAttributeValues and reads that single value back. An instance that produced no
	 * values therefore comes back as the exception value filled in by validateAttributeResult.
	 */
	public AttributeValue getAttributeValue(String metaModelTypeID, String modelInstanceID, String attributeID) throws AttributeValueException, MonitoringContextException {
		if (metaModelTypeID == null || metaModelTypeID.isEmpty()){
			throw new AttributeValueException(messageFormatter.getFormattedMessage("CMPMWSE0044"));
		}
		if (modelInstanceID == null || modelInstanceID.isEmpty()){
			throw new AttributeValueException(messageFormatter.getFormattedMessage("CMPMWSE0045"));
		}
		if (attributeID == null || attributeID.isEmpty()) {
			throw new AttributeValueException(messageFormatter.getFormattedMessage("CMPMWSE0046"));
		}

		AttributeQuery attrQuery = new AttributeQuery();
		attrQuery.addAttributeAndInstanceToQuery(metaModelTypeID,
				attributeID, modelInstanceID);
		AttributeResult attrResult = getAttributeValues(attrQuery);

		return attrResult.getAttributeValueFromResult(metaModelTypeID, modelInstanceID, attributeID);
	}

	/**
	 * Example: a query for the server type with instance a, and for the cache type with instances
	 * b and c, sends only the cache fragment over JMX. The server values for a are merged in
	 * afterwards. If the JMX output has nothing for c, then c receives one exception value per
	 * requested cache attribute.
	 */
	public AttributeResult getAttributeValues(AttributeQuery attributeQuery) 
			throws AttributeValueException, MonitoringContextException {
		if (attributeQuery == null)
			throw new AttributeValueException(messageFormatter.getFormattedMessage("CMPMWSE0047"));
		
		// Stays empty when no fragment was built, for example when the query names only the server
		// type.
		AttributeResult attrResult = new AttributeResult();
		String metaModelTypes[] = attributeQuery.getModelTypesToQuery();
		StringBuffer attributeQueryString = new StringBuffer();
		AttributeResultByObject mwsResultByObject = null;
		for (String modelType : metaModelTypes) {
			if ("com.zallador.mws".equals(modelType)) {
				MWSServerModel mwsServerModel = new MWSServerModel(mwsContext);
				// The server type is kept out of the JMX string. Its values are fetched now and
				// held aside until the JMX result exists.
				mwsResultByObject = mwsServerModel.getAttributeValues(
						  	attributeQuery.getModelInstanceListToQuery(modelType),
						  	attributeQuery.getAttributesListToQuery(modelType));
			}
			else {
				String fragment = getAttributeQueryString(modelType,
							attributeQuery.getModelInstanceListToQuery(modelType), 
							attributeQuery.getAttributesListToQuery(modelType));
				// a type with no fragment adds nothing; its instances get exception values below
				if (fragment != null)
					attributeQueryString.append(fragment);
			}
		}

		String queryString = attributeQueryString.toString();
		// An empty string means no type produced a fragment, so the remote call is skipped.
		if (!queryString.isEmpty()) {
				String attrValuesOutput = mwsContext.getJMXAttributeValues(queryString);
				MWSAttributeUtil attributeUtil = new MWSAttributeUtil(mwsContext);
				// This replaces the empty result created above with the parsed JMX output.
				attrResult = attributeUtil.processJMXAttributeValuesOutput(attrValuesOutput);
		}
		// Merged only after the JMX parsing, because that assignment replaces attrResult and would
		// drop server values added earlier.
		if (mwsResultByObject != null)
			attrResult.addAttributeValuesToResult("com.zallador.mws", mwsResultByObject);
		//Generate an exception result for any attributes which is not populated in the result.
		validateAttributeResult(attributeQuery, attrResult);
		
		return attrResult;
	}

	
	/**
	 * Matches the exact type string to a model class built fresh over the shared context, and
	 * returns the JMX fragment that model produces for the given instances and attributes. The
	 * server type and any unrecognised type fall through to null, which the caller skips.
	 */
	private String getAttributeQueryString(String modelType,
			String[] modelInstanceListToQuery, String[] attributesListToQuery) 
		throws AttributeValueException {
		if ("com.zallador.mws.handler.authmanager".equals(modelType)) {
			MWSAuthManagerModel authManagerModel = new MWSAuthManagerModel(
					mwsContext);
			return authManagerModel.getJMXAttributesQueryString(
							  modelInstanceListToQuery, attributesListToQuery);
		}
		if ("com.zallador.mws.cache".equals(modelType)) {
			MWSCacheModel mwsCacheModel = new MWSCacheModel(mwsContext);
			return mwsCacheModel.getJMXAttributesQueryString(
								modelInstanceListToQuery, attributesListToQuery);
		}
		if ("com.zallador.mws.connectionpool".equals(modelType)) {
			MWSConnectionPoolModel mwsConnectionPoolModel = new MWSConnectionPoolModel(mwsContext);
			return mwsConnectionPoolModel.getJMXAttributesQueryString(
							modelInstanceListToQuery, attributesListToQuery);
		}
		if ("com.zallador.mws.database".equals(modelType)) {
			MWSDatabaseModel mwsDatabaseModel = new MWSDatabaseModel(mwsContext);
			return mwsDatabaseModel.getJMXAttributesQueryString(
									modelInstanceListToQuery, attributesListToQuery);
		}
		if ("com.zallador.mws.directory".equals(modelType)) {
			MWSDirectoryModel mwsDirectoryModel = new MWSDirectoryModel(mwsContext);
			return mwsDirectoryModel.getJMXAttributesQueryString(
								modelInstanceListToQuery, attributesListToQuery);
		}
		if ("com.zallador.mws.dirservicecache".equals(modelType)) {
			MWSDirServiceCacheModel mwsDirServiceCacheModel = new MWSDirServiceCacheModel(mwsContext);
			return mwsDirServiceCacheModel.getJMXAttributesQueryString(
								modelInstanceListToQuery, attributesListToQuery);
		}
		if ("com.zallador.mws.handler.dispatchmanager".equals(modelType)) {
			MWSDispatchManagerModel mwsDispatchManagerModel = new MWSDispatchManagerModel(mwsContext);
			return mwsDispatchManagerModel.getJMXAttributesQueryString(
								modelInstanceListToQuery, attributesListToQuery);
		}
		if ("com.zallador.mws.portlet.pcalayout".equals(modelType)) {
			MWSPCALayoutModel mwsPCALayoutModel = new MWSPCALayoutModel(mwsContext);
			return mwsPCALayoutModel.getJMXAttributesQueryString(
								modelInstanceListToQuery, attributesListToQuery);
		}
		if ("com.zallador.mws.handler.presmanager".equals(modelType)) {
			MWSPresManagerModel mwsPresManagerModel = new MWSPresManagerModel(mwsContext);
			return mwsPresManagerModel.getJMXAttributesQueryString(
								modelInstanceListToQuery, attributesListToQuery);
		}
		if ("com.zallador.mws.handler.sessionmanager".equals(modelType)) {
			MWSSessionManagerModel mwsSessionManagerModel = new MWSSessionManagerModel(mwsContext);
			return mwsSessionManagerModel.getJMXAttributesQueryString(
								modelInstanceListToQuery, attributesListToQuery);
		}
		if ("com.zallador.mws.taskengine".equals(modelType)) {
			MWSTaskEngineModel mwsTaskModel = new MWSTaskEngineModel(mwsContext);
			return mwsTaskModel.getJMXAttributesQueryString(
								modelInstanceListToQuery, attributesListToQuery);
		}
		if ("com.zallador.mws.portlet.action".equals(modelType)) {
			MWSPortletActionModel mwsPortletActionModel = new MWSPortletActionModel(mwsContext);
			return mwsPortletActionModel.getJMXAttributesQueryString(
								modelInstanceListToQuery, attributesListToQuery);
		}	
		if ("com.zallador.mws.portlet.render".equals(modelType)) {
			MWSPortletRenderModel mwsPortletRenderModel = new MWSPortletRenderModel(mwsContext);
			return mwsPortletRenderModel.getJMXAttributesQueryString(
								modelInstanceListToQuery, attributesListToQuery);
		}		
		if ("com.zallador.mws.taskevents".equals(modelType)) {
			MWSTaskEventsModel mwsTaskEventsModel = new MWSTaskEventsModel(mwsContext);
			return mwsTaskEventsModel.getJMXAttributesQueryString(
								modelInstanceListToQuery, attributesListToQuery);
		}		
		return null;

	}
	
	/**
	 * Ensures a result entry for every queried type and instance. A null or empty value array is
	 * replaced by exception values for all attributes requested for that type. Instances with at
	 * least one value are left as they are, so single missing attributes are not filled in. If
	 * either argument is null, the method returns without changes.
	 */
	private void validateAttributeResult(AttributeQuery attributeQuery,
			AttributeResult attrResult) throws AttributeValueException {
		if (attributeQuery == null || attrResult == null)
			return;
		
		for (String modelType : attributeQuery.getModelTypesToQuery()) {
			for(String modelInstanceID : attributeQuery.getModelInstanceListToQuery(modelType)) {
				AttributeValue[] values =	attrResult.getAttributeValuesFromResult(modelType, modelInstanceID);
				if (values == null || values.length <=0) {
					AttributeValue[] attrValues = MWSAttributeUtil.populateAttributeException(attributeQuery.getAttributesListToQuery(modelType));
					attrResult.addAttributeValuesToResult(modelType, modelInstanceID, attrValues);
				}
			}
		}
	}
	/**
	 * Answers a single type directly through its model instead of a JMX string. Only the server
	 * and auth manager types are handled; any other type returns null, so callers must check the
	 * result.
	 */
	public AttributeResultByObject getAttributeVaues(String modelType,
			String[] modelInstanceListToQuery, String[] attributesListToQuery) throws AttributeValueException, MonitoringContextException {
		if ("com.zallador.mws".equals(modelType)) {
			MWSServerModel mwsServerModel = new MWSServerModel(mwsContext);
			return mwsServerModel.getAttributeValues(modelInstanceListToQuery, attributesListToQuery);
		} 
		else if ("com.zallador.mws.handler.authmanager".equals(modelType)) {
			MWSAuthManagerModel authManagerModel = new MWSAuthManagerModel(
																mwsContext);
			return authManagerModel.getAttributeValues(modelInstanceListToQuery, attributesListToQuery);
		}
		return null;
	}
	
}

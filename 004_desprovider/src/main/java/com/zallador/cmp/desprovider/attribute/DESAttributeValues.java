/*
 * Answers metric queries against a DES instance by sending each requested model type to its
 * matching model class and merging what each returns into one AttributeResult. The single-value
 * lookup wraps its three IDs in a one-entry AttributeQuery, runs it through the batch method and
 * reads the one value back out. The monitoring context fixed at construction is passed to every
 * model the batch method creates. After dispatch, each queried instance that got no values is
 * filled with "Not available" entries, so the result holds an entry for every requested instance.
 */
package com.zallador.cmp.desprovider.attribute;

import com.zallador.cmp.desprovider.DESErrorKeys;
import com.zallador.cmp.desprovider.ResourceMessageFormatter;
import com.zallador.cmp.desprovider.context.DESMonitoringContext;
import com.zallador.cmp.desprovider.model.DESEventTypeInfoModel;
import com.zallador.cmp.desprovider.model.DESIPServiceModel;
import com.zallador.cmp.desprovider.model.DESInMemoryQueueModel;
import com.zallador.cmp.desprovider.model.DESJMXModel;
import com.zallador.cmp.desprovider.model.DESOnDiskQueueModel;
import com.zallador.cmp.desprovider.model.DESSubscriberModel;
import com.zallador.cmp.desprovider.model.DESUMServiceModel;
import com.zallador.cmp.provider.attribute.AttributeQuery;
import com.zallador.cmp.provider.attribute.AttributeResult;
import com.zallador.cmp.provider.attribute.AttributeResultByObject;
import com.zallador.cmp.provider.attribute.AttributeValue;
import com.zallador.cmp.provider.attribute.AttributeValueException;
import com.zallador.cmp.provider.context.MonitoringContextException;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * A utility class for retrieving metrics (attribute values) from DES models.
 *
 */

public class DESAttributeValues {

	private static Logger LOG = LogManager.getLogger(DESAttributeValues.class);

	/**
	 * Set once by the constructor and never reassigned; every model built in getAttributeValues
	 * receives this same context.
	 */
	private DESMonitoringContext monitoringContext;

	/**
	 * Creates a new instance of DESAttributeValues
	 * 
	 * @param monitoringContext The monitoringContext of the model instance
	 */
	public DESAttributeValues(DESMonitoringContext monitoringContext) {

		// Rejected here rather than later because a null context would only fail once a model
		// tried to use it.
		if (monitoringContext == null) {
			throw new IllegalArgumentException(
					ResourceMessageFormatter.get(DESErrorKeys.CMPDESE0043));
		}
		this.monitoringContext = monitoringContext;
	}

	/**
	 * This method retrieves attribute value for given model type, model
	 * instance id and attribute id.
	 *
	 * @param metaModelTypeID
	 *            model type id
	 * @param modelInstanceID
	 *            provider specific model id (like EDAID)
	 * @param attributeID
	 *            metrics(attribute ID)
	 * @return attribute value of modelInstance.attributeID
	 * @throws AttributeValueException
	 *             On error or if attributes are not found
	 * @throws MonitoringContextException
	 *             Monitoring Context is not initialized
	 */
	public AttributeValue getAttributeValue(String metaModelTypeID,
			String modelInstanceID, String attributeID)
					throws AttributeValueException, MonitoringContextException {

		// Each of the three IDs must be non-null and non-empty; they are checked in this order, so
		// the first bad one decides which error is thrown.
		if (metaModelTypeID == null || metaModelTypeID.isEmpty()) {
			throw new AttributeValueException(
					ResourceMessageFormatter.get(DESErrorKeys.CMPDESE0044));
		}

		if (modelInstanceID == null || modelInstanceID.isEmpty()) {
			throw new AttributeValueException(
					ResourceMessageFormatter.get(DESErrorKeys.CMPDESE0045));
		}

		if (attributeID == null || attributeID.isEmpty()) {
			throw new AttributeValueException(
					ResourceMessageFormatter.get(DESErrorKeys.CMPDESE0046));
		}

		AttributeQuery attrQuery = new AttributeQuery();
		// The argument order here is type, attribute, instance, which differs from this method's
		// parameter order.
		attrQuery.addAttributeAndInstanceToQuery(metaModelTypeID, attributeID,
				modelInstanceID);
		// Going through the batch method means this single lookup gets the same dispatch and the
		// same "Not available" filling for an instance with no values.
		AttributeResult attrResult = getAttributeValues(attrQuery);

		return attrResult.getAttributeValueFromResult(metaModelTypeID,
				modelInstanceID, attributeID);
	}

	/**
	 * Returns the metric values for given attribute identifiers in the provided
	 * {@code attributeQuery}.
	 *
	 * @param attributeQuery query to get attributes
	 * @return AttributeResult attribute results
	 * @throws AttributeValueException on error
	 * @throws MonitoringContextException on error
	 */
	public AttributeResult getAttributeValues(AttributeQuery attributeQuery)
			throws AttributeValueException, MonitoringContextException {

		if (attributeQuery == null) {
			throw new AttributeValueException(
					ResourceMessageFormatter.get(DESErrorKeys.CMPDESE0047));
		}
		// A fresh result is built on each call, so nothing carries over between queries.
		AttributeResult attrResult = new AttributeResult();

		String[] modelTypes = attributeQuery.getModelTypesToQuery();
		for (String modelType : modelTypes) {
			// Model types are matched by exact string. For the JMX type, one model answers all of
			// its instances in a single call.
			if ("com.zallador.des.jmx".equals(modelType)) {
				DESJMXModel model = new DESJMXModel(monitoringContext);
				AttributeResultByObject resultByObject = model.getAttributeValues(
						attributeQuery.getModelInstanceListToQuery(modelType),
						attributeQuery.getAttributesListToQuery(modelType));
				// A null result adds nothing; those instances are filled in later by
				// validateAttributeResult.
				if (resultByObject != null) {
					attrResult.addAttributeValuesToResult(modelType, resultByObject);
				}
			} else {
				// Retrieve by using id
				String[] instances = attributeQuery.getModelInstanceListToQuery(modelType);
				// For the remaining types, a model is created per instance from that instance's
				// ID, and each model is queried with the type's full instance and attribute lists.
				for (String instance : instances) {
					// A type matching none of these branches adds nothing here, so all its
					// instances end up with "Not available" entries after validation.
					if ("com.zallador.des.jmx.UMService".equals(modelType)) {
						DESUMServiceModel model = DESUMServiceModel.createFromId(monitoringContext, instance);
						AttributeResultByObject resultByObject = model.getAttributeValues(
								attributeQuery.getModelInstanceListToQuery(modelType),
								attributeQuery.getAttributesListToQuery(modelType));
						if (resultByObject != null) {
							attrResult.addAttributeValuesToResult(modelType, resultByObject);
						}
					} else if ("com.zallador.des.jmx.IPService".equals(modelType)) {
						DESIPServiceModel model = DESIPServiceModel.createFromId(monitoringContext, instance);
						AttributeResultByObject resultByObject = model.getAttributeValues(
								attributeQuery.getModelInstanceListToQuery(modelType),
								attributeQuery.getAttributesListToQuery(modelType));
						if (resultByObject != null) {
							attrResult.addAttributeValuesToResult(modelType, resultByObject);
						}

					} else if ("com.zallador.des.jmx.eventtypeinfo".equals(modelType)) {
						DESEventTypeInfoModel model = DESEventTypeInfoModel.createFromId(monitoringContext, instance);
						AttributeResultByObject resultByObject = model.getAttributeValues(
								attributeQuery.getModelInstanceListToQuery(modelType),
								attributeQuery.getAttributesListToQuery(modelType));
						if (resultByObject != null) {
							attrResult.addAttributeValuesToResult(modelType, resultByObject);
						}
					} else if ("com.zallador.des.jmx.InMemoryQueue".equals(modelType)) {
						DESInMemoryQueueModel model = DESInMemoryQueueModel.createFromId(monitoringContext, instance);
						AttributeResultByObject resultByObject = model.getAttributeValues(
								attributeQuery.getModelInstanceListToQuery(modelType),
								attributeQuery.getAttributesListToQuery(modelType));
						if (resultByObject != null) {
							attrResult.addAttributeValuesToResult(modelType, resultByObject);
						}
					} else if ("com.zallador.des.jmx.OnDiskQueue".equals(modelType)) {
						DESOnDiskQueueModel model = DESOnDiskQueueModel.createFromId(monitoringContext, instance);
						AttributeResultByObject resultByObject = model.getAttributeValues(
								attributeQuery.getModelInstanceListToQuery(modelType),
								attributeQuery.getAttributesListToQuery(modelType));
						if (resultByObject != null) {
							attrResult.addAttributeValuesToResult(modelType, resultByObject);
						}
					} else if ("com.zallador.des.jmx.subscriber".equals(modelType)) {
						DESSubscriberModel model = DESSubscriberModel.createFromId(monitoringContext, instance);
						AttributeResultByObject resultByObject = model.getAttributeValues(
								attributeQuery.getModelInstanceListToQuery(modelType),
								attributeQuery.getAttributesListToQuery(modelType));
						if (resultByObject != null) {
							attrResult.addAttributeValuesToResult(modelType, resultByObject);
						}
					}
				}
			}
		}
		// Logic for adding error messages to Attribute result for modelinstanceids or attribute
		// ids not available in the result
		validateAttributeResult(attributeQuery, attrResult);
		// Every queried instance now has either its retrieved values or filler entries.
		return attrResult;
	}

	/**
	 * Fills the gaps left by dispatch. Example: type T queried for instances a and b with
	 * attributes x and y; if only a came back with values, b gets two entries, x and y, each with
	 * a null value and exception text "Not available".
	 */
	private static void validateAttributeResult(AttributeQuery attributeQuery, AttributeResult attrResult)
			throws AttributeValueException {

		// Returns without changing anything if either argument is null.
		if (attributeQuery == null || attrResult == null) {
			return;
		}

		for (String modelType : attributeQuery.getModelTypesToQuery()) {
			for (String modelInstanceID : attributeQuery.getModelInstanceListToQuery(modelType)) {
				AttributeValue[] values = attrResult.getAttributeValuesFromResult(modelType, modelInstanceID);
				// An empty array counts as missing, the same as null. An instance that returned
				// some values is left as it is, so only instances with no values at all are
				// filled.
				if (values == null || values.length <= 0) {
					AttributeValue[] attrValues = AttributeValueBuilder.populateAttributeException(attributeQuery
							.getAttributesListToQuery(modelType));
					// Uses the overload keyed by type and instance ID, so the filler lands under
					// exactly the instance that was missing.
					attrResult.addAttributeValuesToResult(modelType, modelInstanceID, attrValues);
				}
			}
		}
	}
}

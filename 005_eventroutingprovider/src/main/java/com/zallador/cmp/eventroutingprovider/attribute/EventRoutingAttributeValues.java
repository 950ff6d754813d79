/*
 * Answers attribute queries for Event Routing model types. Each queried type is sent to the
 * matching model class, built on the shared monitoring context, and each model's result is merged
 * into one AttributeResult. The single-attribute lookup wraps its arguments in a one-entry query
 * and goes through the same batch path. After dispatch, every queried type and instance that
 * produced no values gets placeholder values. So callers get an entry for each requested instance,
 * even when a model returned nothing or the type matched no branch.
 */
package com.zallador.cmp.eventroutingprovider.attribute;

import com.zallador.cmp.eventroutingprovider.EventRoutingErrorKeys;
import com.zallador.cmp.eventroutingprovider.ResourceMessageFormatter;
import com.zallador.cmp.eventroutingprovider.context.EventRoutingMonitoringContext;
import com.zallador.cmp.eventroutingprovider.model.EventRoutingIPServiceModel;
import com.zallador.cmp.eventroutingprovider.model.EventRoutingInMemoryQueueModel;
import com.zallador.cmp.eventroutingprovider.model.EventRoutingJMXModel;
import com.zallador.cmp.eventroutingprovider.model.EventRoutingOnDiskQueueModel;
import com.zallador.cmp.eventroutingprovider.model.EventRoutingUMServiceModel;
import com.zallador.cmp.provider.attribute.AttributeQuery;
import com.zallador.cmp.provider.attribute.AttributeResult;
import com.zallador.cmp.provider.attribute.AttributeResultByObject;
import com.zallador.cmp.provider.attribute.AttributeValue;
import com.zallador.cmp.provider.attribute.AttributeValueException;
import com.zallador.cmp.provider.context.MonitoringContextException;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class EventRoutingAttributeValues {
	private static Logger LOG = LogManager.getLogger(EventRoutingAttributeValues.class);
	/**
	 * Required and non-null; it is handed to every model built during a query, so all reads in one
	 * query go through the same context.
	 */
	private EventRoutingMonitoringContext monitoringContext;

	public EventRoutingAttributeValues(EventRoutingMonitoringContext monitoringContext) {
		if (monitoringContext == null) {
			throw new IllegalArgumentException(
					ResourceMessageFormatter.get(EventRoutingErrorKeys.CMPERTE0043));
		}
		this.monitoringContext = monitoringContext;
	}

	/**
	 * Rejects a null or empty type, instance or attribute before querying. It then reads back the
	 * one value that the batch call produced for this type, instance and attribute.
	 */
	public AttributeValue getAttributeValue(String metaModelTypeID, String modelInstanceID, String attributeID)
			throws AttributeValueException, MonitoringContextException {

		if (metaModelTypeID == null || metaModelTypeID.isEmpty()) {
			throw new AttributeValueException(
					ResourceMessageFormatter.get(EventRoutingErrorKeys.CMPERTE0044));
		}

		if (modelInstanceID == null || modelInstanceID.isEmpty()) {
			throw new AttributeValueException(
					ResourceMessageFormatter.get(EventRoutingErrorKeys.CMPERTE0045));
		}

		if (attributeID == null || attributeID.isEmpty()) {
			throw new AttributeValueException(
					ResourceMessageFormatter.get(EventRoutingErrorKeys.CMPERTE0046));
		}

		AttributeQuery attrQuery = new AttributeQuery();
		attrQuery.addAttributeAndInstanceToQuery(metaModelTypeID, attributeID, modelInstanceID);

		AttributeResult attrResult = getAttributeValues(attrQuery);
		return attrResult.getAttributeValueFromResult(metaModelTypeID, modelInstanceID, attributeID);

	}

	public AttributeResult getAttributeValues(AttributeQuery attributeQuery)
			throws AttributeValueException, MonitoringContextException {

		if (attributeQuery == null) {
			throw new AttributeValueException(
					ResourceMessageFormatter.get(EventRoutingErrorKeys.CMPERTE0047));
		}

		// Types and instances that get no entry here are filled in later by
		// validateAttributeResult.
		AttributeResult attrResult = new AttributeResult();
		String[] modelTypes = attributeQuery.getModelTypesToQuery();

		for (String modelType : modelTypes) {

			// The jmx type is handled by one model built for the whole type, while the other types
			// build a model for each instance id.
			if ("com.zallador.event.routing.jmx".equals(modelType)) {
				EventRoutingJMXModel model = new EventRoutingJMXModel(monitoringContext);
				AttributeResultByObject resultByObject = model.getAttributeValues(
						attributeQuery.getModelInstanceListToQuery(modelType), attributeQuery.getAttributesListToQuery(modelType));
				if (resultByObject != null) {
					attrResult.addAttributeValuesToResult(modelType, resultByObject);
				}
			} else {
				String[] instances = attributeQuery.getModelInstanceListToQuery(modelType);
				// Each model is created from a single instance id but is handed the type's full
				// instance and attribute lists; a null result from a model adds nothing.
				for (String instance : instances) {
					// A type matching none of these names adds nothing in this loop and ends up
					// with placeholder values.
					if ("com.zallador.event.routing.jmx.UMService".equals(modelType)) {
						EventRoutingUMServiceModel model = EventRoutingUMServiceModel.createFromId(monitoringContext, instance);
						AttributeResultByObject resultByObject = model.getAttributeValues(
								attributeQuery.getModelInstanceListToQuery(modelType), attributeQuery.getAttributesListToQuery(modelType));
						if (resultByObject != null) {
							attrResult.addAttributeValuesToResult(modelType, resultByObject);
						}
					} else if ("com.zallador.event.routing.jmx.IPService".equals(modelType)) {
						EventRoutingIPServiceModel model = EventRoutingIPServiceModel.createFromId(monitoringContext, instance);
						AttributeResultByObject resultByObject = model.getAttributeValues(
								attributeQuery.getModelInstanceListToQuery(modelType), attributeQuery.getAttributesListToQuery(modelType));
						if (resultByObject != null) {
							attrResult.addAttributeValuesToResult(modelType, resultByObject);
						}
					} else if ("com.zallador.event.routing.jmx.OnDiskQueue".equals(modelType)) {
						EventRoutingOnDiskQueueModel model = EventRoutingOnDiskQueueModel.createFromId(monitoringContext, instance);
						AttributeResultByObject resultByObject = model.getAttributeValues(
								attributeQuery.getModelInstanceListToQuery(modelType), attributeQuery.getAttributesListToQuery(modelType));
						if (resultByObject != null) {
							attrResult.addAttributeValuesToResult(modelType, resultByObject);
						}
					} else if ("com.zallador.event.routing.jmx.InMemoryQueue".equals(modelType)) {
						EventRoutingInMemoryQueueModel model = EventRoutingInMemoryQueueModel.createFromId(monitoringContext, instance);
						AttributeResultByObject resultByObject = model.getAttributeValues(
								attributeQuery.getModelInstanceListToQuery(modelType), attributeQuery.getAttributesListToQuery(modelType));
						if (resultByObject != null) {
							attrResult.addAttributeValuesToResult(modelType, resultByObject);
						}
					}
				}
			}

		}
		// Must run after every model has reported, because it only fills instances that still lack
		// values.
		validateAttributeResult(attributeQuery, attrResult);
		return attrResult;
	}

	/**
	 * Example: a query for type T with instances a and b and attributes p and q, where the model
	 * returned values only for a, leaves b empty. Instance b then gets two placeholder values, p
	 * and q, each with a null value and "Not available". Null arguments make this a no-op.
	 */
	private static void validateAttributeResult(AttributeQuery attributeQuery, AttributeResult attrResult)
			throws AttributeValueException {
		if (attributeQuery == null || attrResult == null) {
			return;
		}
		// If EventRouting Model is not available, add custom exception in attribute values
		for (String modelType : attributeQuery.getModelTypesToQuery()) {
			for (String modelInstanceID : attributeQuery.getModelInstanceListToQuery(modelType)) {
				AttributeValue[] values = attrResult.getAttributeValuesFromResult(modelType, modelInstanceID);

				// An empty array counts as missing too, so it gets the same placeholders as an
				// absent entry.
				if (values == null || values.length <= 0) {
					AttributeValue[] attrValues = AttributeValueBuilder
							.populateAttributeException(attributeQuery.getAttributesListToQuery(modelType));
					attrResult.addAttributeValuesToResult(modelType, modelInstanceID, attrValues);

				}
			}
		}

	}

}

/*
 * Collects attribute values for Apama model objects by dispatching an AttributeQuery to the model
 * class that matches each queried type ID. getAttributeValues walks the query's types: the
 * correlator type is read through a single CorrelatorModel call, while each other recognised type
 * builds a model object per queried instance through that class's createFromId factory. Every
 * non-null AttributeResultByObject is merged into one AttributeResult. validateAttributeResult
 * then stores an entry for every queried instance that got no values, so each requested instance
 * has an entry in the result. getAttributeValue wraps one type, instance and attribute triple in a
 * query and reuses that same path, and every model built here shares the ApamaMonitoringContext
 * given to the constructor.
 */
package com.zallador.cmp.apamaprovider.attribute;

import com.zallador.cmp.apamaprovider.context.ApamaMonitoringContext;
import com.zallador.cmp.apamaprovider.model.AggregateModel;
import com.zallador.cmp.apamaprovider.model.ContainerTypeModel;
import com.zallador.cmp.apamaprovider.model.ContextModel;
import com.zallador.cmp.apamaprovider.model.CorrelatorModel;
import com.zallador.cmp.apamaprovider.model.EventTypeModel;
import com.zallador.cmp.apamaprovider.model.ListenerModel;
import com.zallador.cmp.apamaprovider.model.ModelDefines;
import com.zallador.cmp.apamaprovider.model.MonitorModel;
import com.zallador.cmp.apamaprovider.model.PluginReceiverModel;
import com.zallador.cmp.apamaprovider.model.ReceiverModel;
import com.zallador.cmp.apamaprovider.model.TimerModel;
import com.zallador.cmp.provider.attribute.AttributeQuery;
import com.zallador.cmp.provider.attribute.AttributeResult;
import com.zallador.cmp.provider.attribute.AttributeResultByObject;
import com.zallador.cmp.provider.attribute.AttributeValue;
import com.zallador.cmp.provider.attribute.AttributeValueException;
import com.zallador.cmp.provider.context.MonitoringContextException;

public class ApamaAttributeValues {

	/**
	 * Associated Apama Monitoring Context
	 */
	private ApamaMonitoringContext context;

	/**
	 * 
	 * @param monitoringContext
	 */
	public ApamaAttributeValues(ApamaMonitoringContext monitoringContext) {

		// Rejecting null here lets every model call below use context without a further check;
		// this failure is unchecked, unlike the other errors in this class.
		if (monitoringContext == null) {
			throw new IllegalArgumentException(ModelDefines.messageFormatter.getFormattedMessage("CMPAPME0009"));
		}
		context = monitoringContext;
	}

	/**
	 * Method to get Attribute Value for the given meta model, model instance and attribute.
	 * 
	 * @param metaModelTypeID
	 * @param modelInstanceID
	 * @param attributeID
	 * @return AttributeValue
	 * @throws AttributeValueException
	 * @throws MonitoringContextException
	 */
	public AttributeValue getAttributeValue(String metaModelTypeID, String modelInstanceID, String attributeID) throws AttributeValueException, MonitoringContextException {

		// The three IDs are checked in the order type, instance, attribute, so only the first
		// blank one is reported.
		if (metaModelTypeID == null || metaModelTypeID.isEmpty()) {
			throw new AttributeValueException(ModelDefines.messageFormatter.getFormattedMessage("CMPAPME0015"));
		}
		if (modelInstanceID == null || modelInstanceID.isEmpty()) {
			throw new AttributeValueException(ModelDefines.messageFormatter.getFormattedMessage("CMPAPME0016"));
		}
		if (attributeID == null || attributeID.isEmpty()) {
			throw new AttributeValueException(ModelDefines.messageFormatter.getFormattedMessage("CMPAPME0017"));
		}
		// The query holds exactly one type, one instance and one attribute, built from the three
		// checked arguments.
		AttributeQuery attrQuery = new AttributeQuery();
		attrQuery.addAttributeAndInstanceToQuery(metaModelTypeID, attributeID, modelInstanceID);
		// Going through the batch path means a missing value is still backfilled with a Not
		// available entry before it is picked out below.
		AttributeResult attrResult = this.getAttributeValues(attrQuery);
		// Reads back the single value for the same type, instance and attribute triple from the
		// merged result.
		return attrResult.getAttributeValueFromResult(metaModelTypeID, modelInstanceID, attributeID);
	}

	/**
	 * This method is used to get attributes values for the queried model types and instances.
	 * 
	 * @param attributeQuery
	 * @return AttributeResults of the query execution
	 * @throws AttributeValueException
	 * @throws MonitoringContextException
	 */
	public AttributeResult getAttributeValues(AttributeQuery attributeQuery) throws AttributeValueException, MonitoringContextException {

		// A null query is rejected before any model object is built.
		if (attributeQuery == null) {
			throw new AttributeValueException(ModelDefines.messageFormatter.getFormattedMessage("CMPAPME0018"));
		}
		// One result object is shared across all queried types, so the caller receives every
		// type's values together.
		AttributeResult attrResult = new AttributeResult();
		for (String modelType : attributeQuery.getModelTypesToQuery()) {
			
			// The correlator type is queried once with its whole instance list, rather than once
			// per instance like the types in the branch below.
			if ("com.zallador.apama.correlator".equals(modelType)) {
				CorrelatorModel model = new CorrelatorModel(context);
				AttributeResultByObject resultByObject = model.getAttributeValues(attributeQuery.getModelInstanceListToQuery(modelType), attributeQuery.getAttributesListToQuery(modelType));
				// A null result from the model adds nothing here; validateAttributeResult fills
				// that gap afterwards.
				if (resultByObject != null) {
					attrResult.addAttributeValuesToResult(modelType, resultByObject);
				}
			} else {
				// For every other type, a model object is created per instance ID; a type ID that
				// matches none of the branches collects nothing in this loop.
				for (String instance : attributeQuery.getModelInstanceListToQuery(modelType)) {
					if ("com.zallador.apama.eventtype".equals(modelType)) {
						// createFromId builds the model object for this one instance over the
						// shared context.
						EventTypeModel model = EventTypeModel.createFromId(context, instance);
						AttributeResultByObject resultByObject = model.getAttributeValues(attributeQuery.getModelInstanceListToQuery(modelType), attributeQuery.getAttributesListToQuery(modelType));
						if (resultByObject != null) {
							attrResult.addAttributeValuesToResult(modelType, resultByObject);
						}
					} else if ("com.zallador.apama.timer".equals(modelType)) {
						TimerModel model = TimerModel.createFromId(context, instance);
						AttributeResultByObject resultByObject = model.getAttributeValues(attributeQuery.getModelInstanceListToQuery(modelType),
								attributeQuery.getAttributesListToQuery(modelType));
						if (resultByObject != null) {
							attrResult.addAttributeValuesToResult(modelType, resultByObject);
						}
					} else if ("com.zallador.apama.containertype".equals(modelType)) {
						ContainerTypeModel model = ContainerTypeModel.createFromId(context, instance);
						AttributeResultByObject resultByObject = model.getAttributeValues(attributeQuery.getModelInstanceListToQuery(modelType),
								attributeQuery.getAttributesListToQuery(modelType));
						if (resultByObject != null) {
							attrResult.addAttributeValuesToResult(modelType, resultByObject);
						}
					} else if ("com.zallador.apama.monitor".equals(modelType)) {
						MonitorModel model = MonitorModel.createFromId(context, instance);
						AttributeResultByObject resultByObject = model.getAttributeValues(attributeQuery.getModelInstanceListToQuery(modelType),
								attributeQuery.getAttributesListToQuery(modelType));
						if (resultByObject != null) {
							attrResult.addAttributeValuesToResult(modelType, resultByObject);
						}
					} else if ("com.zallador.apama.listener".equals(modelType)) {
						ListenerModel model = ListenerModel.createFromId(context, instance);
						AttributeResultByObject resultByObject = model.getAttributeValues(attributeQuery.getModelInstanceListToQuery(modelType),
								attributeQuery.getAttributesListToQuery(modelType));
						if (resultByObject != null) {
							attrResult.addAttributeValuesToResult(modelType, resultByObject);
						}
					} else if ("com.zallador.apama.aggregate".equals(modelType)) {
						AggregateModel model = AggregateModel.createFromId(context, instance);
						AttributeResultByObject resultByObject = model.getAttributeValues(attributeQuery.getModelInstanceListToQuery(modelType),
								attributeQuery.getAttributesListToQuery(modelType));
						if (resultByObject != null) {
							attrResult.addAttributeValuesToResult(modelType, resultByObject);
						}
					} else if ("com.zallador.apama.context".equals(modelType)) {
						ContextModel model = ContextModel.createFromId(context, instance);
						AttributeResultByObject resultByObject = model.getAttributeValues(attributeQuery.getModelInstanceListToQuery(modelType),
								attributeQuery.getAttributesListToQuery(modelType));
						if (resultByObject != null) {
							attrResult.addAttributeValuesToResult(modelType, resultByObject);
						}
					} else if ("com.zallador.apama.receiver".equals(modelType)) {
						ReceiverModel model = ReceiverModel.createFromId(context, instance);
						AttributeResultByObject resultByObject = model.getAttributeValues(attributeQuery.getModelInstanceListToQuery(modelType),
								attributeQuery.getAttributesListToQuery(modelType));
						if (resultByObject != null) {
							attrResult.addAttributeValuesToResult(modelType, resultByObject);
						}
					} else if ("com.zallador.apama.pluginreceiver".equals(modelType)) {
						PluginReceiverModel model = PluginReceiverModel.createFromId(context, instance);
						AttributeResultByObject resultByObject = model.getAttributeValues(attributeQuery.getModelInstanceListToQuery(modelType),
								attributeQuery.getAttributesListToQuery(modelType));
						if (resultByObject != null) {
							attrResult.addAttributeValuesToResult(modelType, resultByObject);
						}
					}
				}
			}

		}
		// Backfilling runs only after every type has been gathered, so it touches only instances
		// that are still without values.
		validateAttributeResult(attributeQuery, attrResult);
		return attrResult;
	}

	/**
	 * This method is used to validate and to create an entry for the attribute, if it is
	 * not returned by collaborator
	 * 
	 * @param attributeQuery
	 * @param attrResult
	 * @throws AttributeValueException
	 */
	private static void validateAttributeResult(AttributeQuery attributeQuery, AttributeResult attrResult) throws AttributeValueException {

		// A null argument makes this a no-op; both are non-null when called from
		// getAttributeValues.
		if (attributeQuery == null || attrResult == null) {
			return;
		}
		for (String modelType : attributeQuery.getModelTypesToQuery()) {

			for (String modelInstanceID : attributeQuery.getModelInstanceListToQuery(modelType)) {

				// Any non-empty array, even one holding only an error status, counts as answered
				// and is left as it is.
				AttributeValue[] values = attrResult.getAttributeValuesFromResult(modelType, modelInstanceID);
				if (values != null && values.length > 0) {
					continue;
				}
				// Attributes are not returned by this model instance, not even status..
				AttributeValue[] attrValues = AttributeValueBuilder.populateAttributeException(attributeQuery.getAttributesListToQuery(modelType));
				// Every queried attribute of the type gets a null value marked Not available, e.g.
				// attributes ObjectStatus and Count give two such entries; if the type's attribute
				// list is null, an empty array is stored instead.
				attrResult.addAttributeValuesToResult(modelType, modelInstanceID, attrValues);
			}
		}
	}
}

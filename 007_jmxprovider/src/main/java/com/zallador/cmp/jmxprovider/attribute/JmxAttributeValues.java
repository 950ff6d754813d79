/*
 * Reads attribute values for lists of model instances through the JmxMonitoringContext given at
 * construction, which does the fetch for each instance. getAttributeResult walks each model type
 * named in an AttributeQuery and groups the values by type and instance. The public
 * getAttributeValues does the same for a flat instance list with no types. Both reject a null
 * instance list or a null attribute list with AttributeValueException.
 */
package com.zallador.cmp.jmxprovider.attribute;

import com.zallador.cmp.jmxprovider.JmxMonitoringProvider;
import com.zallador.cmp.jmxprovider.context.JmxMonitoringContext;
import com.zallador.cmp.provider.attribute.AttributeQuery;
import com.zallador.cmp.provider.attribute.AttributeResult;
import com.zallador.cmp.provider.attribute.AttributeResultByObject;
import com.zallador.cmp.provider.attribute.AttributeValue;
import com.zallador.cmp.provider.attribute.AttributeValueException;

public class JmxAttributeValues {
	private JmxMonitoringContext jmxMonitoringContext;

	public JmxAttributeValues(JmxMonitoringContext jmxContext) {
		jmxMonitoringContext = jmxContext;
	}

	public AttributeResultByObject getAttributeValues(String[] modelInstanceListToQuery,
			String[] attributesListToQuery) throws AttributeValueException {

		// Null arrays are rejected, but empty arrays pass and give an empty result.
		if (modelInstanceListToQuery == null) {
			throw new AttributeValueException(JmxMonitoringProvider.messageFormatter.getFormattedMessage("CMPJMXE0037"));
		}
		if (attributesListToQuery == null) {
			throw new AttributeValueException(JmxMonitoringProvider.messageFormatter.getFormattedMessage("CMPJMXE0038"));
		}

		AttributeResultByObject attrResultByObject = new AttributeResultByObject();

		// Makes one context call per instance, each asking for the full attribute list; a
		// duplicated instance ID is queried and added twice.
		for (String modelInstanceID : modelInstanceListToQuery) {
			AttributeValue[] avals = getAttributeValues(modelInstanceID, attributesListToQuery);
			attrResultByObject.addAttributeValueToResult(modelInstanceID, avals);
		}
		return attrResultByObject;
	}

	public AttributeResult getAttributeResult(AttributeQuery query) throws AttributeValueException {

		AttributeResult attributeResult = new AttributeResult();

		String[] types = query.getModelTypesToQuery();
		for (String type : types) {

			String[] modelInstanceListToQuery = query.getModelInstanceListToQuery(type);
			String[] attributesListToQuery = query.getAttributesListToQuery(type);

			// Checked per type, so a null list for a later type throws after earlier types were
			// already queried, and the partial result is discarded.
			if (modelInstanceListToQuery == null) {
				throw new AttributeValueException(
						JmxMonitoringProvider.messageFormatter.getFormattedMessage("CMPJMXE0037"));
			}
			if (attributesListToQuery == null) {
				throw new AttributeValueException(
						JmxMonitoringProvider.messageFormatter.getFormattedMessage("CMPJMXE0038"));
			}

			for (String modelInstanceID : modelInstanceListToQuery) {
				AttributeValue[] avals = getAttributeValues(modelInstanceID, attributesListToQuery);
				attributeResult.addAttributeValuesToResult(type, modelInstanceID, avals);
			}
		}
		return attributeResult;
	}

	private AttributeValue[] getAttributeValues(String modelInstanceID, String[] attributesListToQuery) {
		// Exceptions from the context are not caught or wrapped here.
		return jmxMonitoringContext.getAttributeValues(modelInstanceID, attributesListToQuery);
	}

}

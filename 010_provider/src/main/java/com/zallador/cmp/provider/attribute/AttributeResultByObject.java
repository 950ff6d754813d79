package com.zallador.cmp.provider.attribute;

import com.zallador.cmp.provider.util.ResourceMessageFormatter;

import java.util.ArrayList;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Class that represents the return values of a set of attributes
 * 
 */
public class AttributeResultByObject {
	/**
	 * Values per model instance ID, in insertion order. Several values with the same attribute ID
	 * may be stored.
	 */
	private ConcurrentHashMap<String, ArrayList<AttributeValue>> attributeValues;
	private ResourceMessageFormatter messageFormatter;

	public AttributeResultByObject() {
		this.attributeValues = new ConcurrentHashMap<String, ArrayList<AttributeValue>>();
		this.messageFormatter = new ResourceMessageFormatter();
	}

	/**
	 * Adds an Attribute Value to the list of attribute values for the given
	 * model instance ID
	 * 
	 * @param modelInstanceID - Model Instance ID
	 * @param attrValue - Attribute value to be added
	 * 
	 * @throws AttributeValueException - Thrown when the model instance ID is null or empty or the attribute value is null
	 */
	public void addAttributeValueToResult(String modelInstanceID, AttributeValue attrValue)
			throws AttributeValueException {
		if ((modelInstanceID == null) || (modelInstanceID.isEmpty())) {
			throw new AttributeValueException(messageFormatter.getFormattedMessage("CMPAPIE0000",
					new String[] {"AttributeResultByObject.addAttributeValueToResult", "modelInstanceID" }));
		}

		if (attrValue == null) {
			throw new AttributeValueException(messageFormatter.getFormattedMessage("CMPAPIE0001",
					new String[] {"AttributeResultByObject.addAttributeValueToResult", "attrValue" }));
		}
		ArrayList<AttributeValue> attrValues = attributeValues.get(modelInstanceID);

		if (attrValues == null) {
			attrValues = new ArrayList<AttributeValue>();
			ArrayList<AttributeValue> existing = attributeValues.putIfAbsent(modelInstanceID, attrValues);
			if (existing != null) {
				attrValues = existing;
			}
		}

		// No check for an existing attribute ID; getAttributeValue returns the first match.
		synchronized (attrValues) {
			attrValues.add(attrValue);
		}
	}

	/**
	 * Adds an array of Attribute Values to the list of attribute values for the given
	 * model instance ID
	 * 
	 * @param modelInstanceID - Model Instance ID
	 * @param attributeValueList - Array of attribute values
	 * 
	 * @throws AttributeValueException - Thrown when the attribute value list is null or an entry cannot be added
	 */
	public void addAttributeValueToResult(String modelInstanceID, AttributeValue[] attributeValueList)
			throws AttributeValueException {
		if (attributeValueList == null) {
			throw new AttributeValueException(messageFormatter.getFormattedMessage("CMPAPIE0001",
					new String[] {"AttributeResultByObject.addAttributeValueToResult", "attributeValueList" }));
		}

		// Stops at the first rejected entry; entries added before it stay in the result.
		for (AttributeValue attributeVal : attributeValueList) {
			addAttributeValueToResult(modelInstanceID, attributeVal);
		}
	}

	/**
	 * Returns the list of Attribute Values for a given model instance ID
	 * 
	 * @param metaModelInstanceID - Model Instance ID for which the Attribute values are required
	 * 
	 * @return Array of attribute values for the given model instance ID, or null if there are none
	 * 
	 * @throws AttributeValueException - Thrown when the modelInstance ID is null or empty
	 */

	public AttributeValue[] getAttributeValues(String metaModelInstanceID) throws AttributeValueException {
		if ((metaModelInstanceID == null) || (metaModelInstanceID.isEmpty())) {
			throw new AttributeValueException(messageFormatter.getFormattedMessage("CMPAPIE0000",
					new String[] {"AttributeResultByObject.getAttributeValues", "metaModelInstanceID" }));
		}

		ArrayList<AttributeValue> attributeList = attributeValues.get(metaModelInstanceID);
		if (attributeList != null) {
			// Copies the list, so the caller cannot change stored values through the array.
			return attributeList.toArray(new AttributeValue[attributeList.size()]);
		} else {
			// Null rather than an empty array for an unknown instance.
			return null;
		}
	}

	/**
	 * 
	 * Returns attribute value of a single attribute for a given model object instance
	 * 
	 * @param metaModelInstanceID - Model Instance ID
	 * @param attributeID - Attribute ID for which the value is required
	 * 
	 * @return Value of the attribute
	 * 
	 * @throws AttributeValueException - Thrown when the modelInstance ID is null or empty
	 */
	public AttributeValue getAttributeValue(String metaModelInstanceID, String attributeID)
			throws AttributeValueException {
		if ((metaModelInstanceID == null) || (metaModelInstanceID.isEmpty())) {
			throw new AttributeValueException(messageFormatter.getFormattedMessage("CMPAPIE0000",
					new String[] {"AttributeResultByObject.getAttributeValue", "metaModelInstanceID" }));
		}

		ArrayList<AttributeValue> attributeValueList = attributeValues.get(metaModelInstanceID);

		// A null attributeID never matches, so the result is null.
		if (attributeValueList == null) {
			return null;
		}

		for (AttributeValue attributeValue : attributeValueList) {
			if (attributeValue.getAttrID().equals(attributeID)) {
				return attributeValue;
			}
		}
		return null;
	}

	/**
	 * @return Get the list of model instance IDs for which we have data available in the result
	 */
	public String[] getModelInstanceIDs() {
		Set<String> modelInstanceIDs = attributeValues.keySet();
		return modelInstanceIDs.toArray(new String[attributeValues.size()]);
	}

	public void addAttributeResultByObject(AttributeResultByObject resultByObject) {
		// Copies references to the other object's lists: for shared instance IDs its lists replace
		// ours, and later adds to those lists show in both objects.
		this.attributeValues.putAll(resultByObject.attributeValues);
	}
	
	public String toString() {
		// Puts each comma and each closing brace on its own line to make nested output easier to
		// read.
		return "AttributeResultByObject [attributeValues="
				+ attributeValues.toString().replaceAll(",", ",\n\t\t").replaceAll("}", "\n\t}") + "]";
	}
}

/*
 * Collects attribute values returned by a provider in two levels: a concurrent map from model type
 * to an AttributeResultByObject, which groups AttributeValue entries by model instance ID. Writers
 * add single values, arrays or whole per-type results; readers look up by type, instance and
 * attribute, and toString walks all three levels. A null or empty type or instance ID raises
 * AttributeValueException with a message from ResourceMessageFormatter.
 */
package com.zallador.cmp.provider.attribute;

import com.zallador.cmp.provider.util.ResourceMessageFormatter;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class AttributeResult {

	private ResourceMessageFormatter messageFormatter;
	private ConcurrentHashMap<String, AttributeResultByObject> attributeReturnValues;

	public AttributeResult() {
		this.attributeReturnValues = new ConcurrentHashMap<String, AttributeResultByObject>();
		this.messageFormatter = new ResourceMessageFormatter();
	}

	/**
	 * Creates the per-type holder on first use; with putIfAbsent, when two threads race, the loser
	 * adopts the winner's holder so no values are lost. Values are appended, not replaced: adding
	 * v1 then v2 for type Server and instance s1 leaves both, in that order, under s1.
	 */
	public void addAttributeValueToResult(String modelType, String modelInstanceID, AttributeValue attrValue)
			throws AttributeValueException {
		if ((modelType == null) || (modelType.isEmpty())) {
			throw new AttributeValueException(messageFormatter.getFormattedMessage("CMPAPIE0000",
					new String[] {"AttributeResult.addAttributeValueToResult", "modelType" }));
		}

		AttributeResultByObject attrReturnValue = attributeReturnValues.get(modelType);

		if (attrReturnValue == null) {
			attrReturnValue = new AttributeResultByObject();
			AttributeResultByObject existing = attributeReturnValues.putIfAbsent(modelType, attrReturnValue);
			if (existing != null) {
				attrReturnValue = existing;
			}
		}

		attrReturnValue.addAttributeValueToResult(modelInstanceID, attrValue);
	}

	/**
	 * Each element goes through the single-value path, so an invalid entry throws partway and
	 * leaves the earlier entries already added.
	 */
	public void addAttributeValuesToResult(String modelType, String modelInstanceID, AttributeValue[] attrValues)
			throws AttributeValueException {
		if (attrValues == null) {
			throw new AttributeValueException(messageFormatter.getFormattedMessage("CMPAPIE0001",
					new String[] {"AttributeResult.addAttributeValuesToResult", "modelType" }));
		}

		for (AttributeValue attributeValue : attrValues) {
			addAttributeValueToResult(modelType, modelInstanceID, attributeValue);
		}
	}

	/**
	 * An unknown type gives an empty array, but a known type with an unknown instance gives
	 * whatever the holder returns, which is null in that case.
	 */
	public AttributeValue[] getAttributeValuesFromResult(String modelType, String metaModelInstanceID)
			throws AttributeValueException {
		if ((modelType == null) || (modelType.isEmpty())) {
			throw new AttributeValueException(messageFormatter.getFormattedMessage("CMPAPIE0000",
					new String[] {"AttributeResult.getAttributeValuesFromResult", "modelType" }));
		}

		if ((metaModelInstanceID == null) || (metaModelInstanceID.isEmpty())) {
			throw new AttributeValueException(messageFormatter.getFormattedMessage("CMPAPIE0000",
					new String[] {"AttributeResult.getAttributeValuesFromResult", "metaModelInstanceID" }));
		}

		AttributeResultByObject attrResultByObject = attributeReturnValues.get(modelType);

		if (attrResultByObject == null) {
			return new AttributeValue[0];
		}

		return attrResultByObject.getAttributeValues(metaModelInstanceID);
	}

	/**
	 * Returns the first value whose attribute ID matches, or null when the type, instance or
	 * attribute is absent.
	 */
	public AttributeValue getAttributeValueFromResult(String metaModelTypeID, String metaModelInstanceID,
			String attributeID) throws AttributeValueException {
		if ((attributeID == null) || (attributeID.isEmpty())) {
			throw new AttributeValueException(messageFormatter.getFormattedMessage("CMPAPIE0000",
					new String[] {"AttributeResult.getAttributeValueFromResult", "attributeID" }));
		}

		AttributeValue[] attributeValueList = this.getAttributeValuesFromResult(metaModelTypeID, metaModelInstanceID);

		// Covers a known type whose holder has no entry for this instance.
		if (attributeValueList == null) {
			return null;
		}

		for (AttributeValue attributeValue : attributeValueList) {
			// Calling equals on the checked, non-null attributeID keeps a value with a null ID
			// from throwing.
			if (attributeID.equals(attributeValue.getAttrID())) {
				return attributeValue;
			}
		}

		return null;
	}
	
	/**
	 * Stores the given holder object itself when the type is new; otherwise merges it into the
	 * existing holder, where the incoming per-instance lists replace any lists already held for
	 * the same instance IDs.
	 */
	public void addAttributeValuesToResult(String modelType, AttributeResultByObject resultByObject) throws AttributeValueException {
		if ((modelType == null) || (modelType.isEmpty())) {
			throw new AttributeValueException(messageFormatter.getFormattedMessage("CMPAPIE0000",
					new String[] {"AttributeResult.addAttributeValuesToResult", "modelType" }));
		}

		if (resultByObject == null) {
			throw new AttributeValueException(messageFormatter.getFormattedMessage("CMPAPIE0001",
					new String[] {"AttributeResult.addAttributeValuesToResult", "resultByObject" }));
		}
		
		AttributeResultByObject current = attributeReturnValues.putIfAbsent(modelType, resultByObject);
		
		if(current != null){
			current.addAttributeResultByObject(resultByObject);
		}
	}
	

	/**
	 * Order follows the ConcurrentHashMap key set, not insertion order.
	 */
	public String[] getModelTypeIDs() {
		Set<String> modelTypesKeySet = attributeReturnValues.keySet();
		return modelTypesKeySet.toArray(new String[attributeReturnValues.size()]);
	}

	public String[] getModelInstanceIDs(String metaModelTypeID) throws AttributeValueException {
		if ((metaModelTypeID == null) || (metaModelTypeID.isEmpty())) {
			throw new AttributeValueException(messageFormatter.getFormattedMessage("CMPAPIE0000",
					new String[] {"AttributeResult.getModelInstanceIDs", "metaModelTypeID" }));
		}

		AttributeResultByObject attrResultByObject = attributeReturnValues.get(metaModelTypeID);

		if (attrResultByObject == null) {
			return new String[0];
		}

		return attrResultByObject.getModelInstanceIDs();

	}
	
	/**
	 * Returns null, not an empty holder, when the type has no results.
	 */
	public AttributeResultByObject getAttrResultByObject(String modelType) throws AttributeValueException {
		if ((modelType == null) || (modelType.isEmpty())) {
			throw new AttributeValueException(messageFormatter.getFormattedMessage("CMPAPIE0000",
					new String[] {"AttributeResult.addAttributeValuesToResult", "modelType" }));
		}
		
		return attributeReturnValues.get(modelType);
	}
	
	/**
	 * Any exception while printing one model type is caught and its message appended, so output
	 * continues with the next type.
	 */
	@Override
	public String toString()
	{
		StringBuilder attrResultString = new StringBuilder();
		String[] metaTypeIDs = getModelTypeIDs();
		for (String metaID : metaTypeIDs)
		{
			attrResultString.append("MetaType ID : ");
				attrResultString.append(metaID);
				attrResultString.append("\n");
				try {
				String[] instanceIDs = getModelInstanceIDs(metaID);
				for (String instanceID : instanceIDs)
				{
					attrResultString.append("\t");
					attrResultString.append("ModelInstance ID : ");
						attrResultString.append(instanceID);
						attrResultString.append("\n");
					AttributeValue[] attrValues = getAttributeValuesFromResult(metaID, instanceID);
					for (AttributeValue attrValue : attrValues)
					{
						attrResultString.append("\t \t");
							attrResultString.append(generateAttributeValueString(attrValue));
							attrResultString.append("\n");
					}
				}
				}
				catch (Exception e)
				{
					attrResultString.append(e.getMessage());
				}	
		}
		return attrResultString.toString();
	}

	/**
	 * Produces one line such as "Attribute ID : a,  Attribute Value : b,  Attribute Exception :
	 * c", with null object fields printed as the text null.
	 */
	public static String generateAttributeValueString(AttributeValue attrValue) {
		StringBuilder attrStringBuilder = new StringBuilder();
		attrStringBuilder.append("Attribute ID : ");
		attrStringBuilder.append(attrValue.getAttrID());
		attrStringBuilder.append(",  ");
		attrStringBuilder.append("Attribute Value : ");
		attrStringBuilder.append(attrValue.getAttrValue());
		attrStringBuilder.append(",  ");
		attrStringBuilder.append("Attribute Exception : ");
		attrStringBuilder.append(attrValue.getAttrException());
		return attrStringBuilder.toString();
	}
	
	
}

package com.zallador.cmp.provider.attribute;

import com.zallador.cmp.provider.util.ResourceMessageFormatter;

import java.util.ArrayList;

/**
 * A class that represents a set of attributes and instances to be queried
 * for a model type.
 */
public class AttributeQueryFilter {
	private String modelType;
	/**
	 * Both lists keep insertion order and never hold the same ID twice.
	 */
	private ArrayList<String> queryAttributes;
	private ArrayList<String> queryInstances;
	private ResourceMessageFormatter messageFormatter;
	
	/**
	 * Package-private, so filters are created inside this package, as AttributeQuery does for each
	 * model type.
	 */
	AttributeQueryFilter(String modelType) {
		this.modelType = modelType;
		this.queryAttributes = new ArrayList<String>();
		this.queryInstances = new ArrayList<String> ();
		this.messageFormatter = new ResourceMessageFormatter();
	}

	/**
	 * Adds a new attribute ID to the existing list of attributes
	 * 
	 * @param attributeID
	 *            - Attribute ID that has to be added
	 * 
	 * @throws AttributeValueException
	 *             - Thrown when an empty/null attributeID is provided
	 */
	public void addAttributeToQuery(String attributeID) throws AttributeValueException {
		if ((attributeID == null) || (attributeID.isEmpty())) {
			throw new AttributeValueException(messageFormatter.getFormattedMessage("CMPAPIE0000",
					new String[] {"AttributeResultByObject.addAttributeToQuery", "attributeID" }));
		}

		// Linear search: each add costs O(n), so adding n IDs costs O(n²) in all.
		int attr_index = queryAttributes.indexOf(attributeID);

		if (attr_index < 0) {
			queryAttributes.add(attributeID);
		}
	}

	/**
	 * Adds a new instance ID to the existing list of instances
	 * 
	 * @param instanceID Instance ID that need to be added
	 * 
	 * @throws AttributeValueException
	 *             - Thrown when an empty/null instance is provided
	 */
	public void addInstanceIDToQuery(String instanceID) throws AttributeValueException {
		if ((instanceID == null) || (instanceID.isEmpty())) {
			throw new AttributeValueException(messageFormatter.getFormattedMessage("CMPAPIE0000",
					new String[] {"AttributeResultByObject.addInstanceIDToQuery", "attributeID" }));
		}

		int inst_index = queryInstances.indexOf(instanceID);
		if (inst_index < 0) {
			queryInstances.add(instanceID);
		}
	}

	/**
	 * Gets the Model Type
	 * 
	 * @return Model Type String 
	 */
	public String getModelType() {
		return modelType;
	}

	
	/**
	 * Sets the Model Type
	 * 
	 * @param modelType - Type of the Model Object
	 */
	public void setModelType(String modelType) {
		// Changes only this field; the key under which AttributeQuery stores the filter stays the
		// same.
		this.modelType = modelType;
	}

	/**
	 * Gets the list of Attribute IDs added to the query filter
	 * 
	 * @return String array which represents the list of attributes
	 */
	public String[] getAttributeList() {
		// Returns a new array; changing it does not alter the filter.
		String[] attributeArray = new String[queryAttributes.size()];
		return queryAttributes.toArray(attributeArray);
	}

	
	/**
	 * Gets the list of instances added to the query filter
	 * 
	 * @return String array which represents the list of instances
	 */
	
	public String[] getModelInstanceList() {
		String[] instanceArray = new String[queryInstances.size()];
		return queryInstances.toArray(instanceArray);
	}

	@Override
	public String toString() {
		return "AttributeQueryFilter [modelType=" + modelType + ", queryAttributes=" + queryAttributes
				+ ", queryInstances=" + queryInstances + "]";
	}
}

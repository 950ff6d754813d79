package com.zallador.cmp.provider.attribute;

import com.zallador.cmp.provider.util.ResourceMessageFormatter;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * A class that holds the details of all the Attributes that have to be queried
 * from the CMPProvider layer
 */
public class AttributeQuery {
	private ResourceMessageFormatter messageFormatter;
	/**
	 * One filter per model type, keyed by type name. A type enters the map on its first attribute
	 * or instance and is never removed.
	 */
	private ConcurrentHashMap<String, AttributeQueryFilter> attributeValueQuery;
	public AttributeQuery() {
		attributeValueQuery = new ConcurrentHashMap<String, AttributeQueryFilter>();
		messageFormatter = new ResourceMessageFormatter();
	}

	/**
	 * Adds the Attribute that has to be queried for a specific Type to the
	 * existing list of attributes for the type
	 * 
	 * @param modelType
	 *            - String which represents the Model Type for which the
	 *            attributes are going to be added
	 * @param attributeID
	 *            - Attribute ID that has to added as part of the query
	 * 
	 * @throws AttributeValueException
	 *             - Thrown when modelType or attributeID is null or empty.
	 */
	public void addAttributeToQuery(String modelType, String attributeID) throws AttributeValueException {
		if ((modelType == null) || (modelType.isEmpty())) {
			throw new AttributeValueException(messageFormatter.getFormattedMessage("CMPAPIE0000",
					new String[] {"AttributeQuery.addAttributeToQuery", "modelType" }));
		}

		if ((attributeID == null) || (attributeID.isEmpty())) {
			throw new AttributeValueException(messageFormatter.getFormattedMessage("CMPAPIE0000",
					new String[] {"AttributeQuery.addAttributeToQuery", "attributeID" }));
		}
		// Get-or-create: attributes and instances for the same type share one filter.
		AttributeQueryFilter queryFilter = attributeValueQuery.get(modelType);

		if (queryFilter == null) {
			queryFilter = new AttributeQueryFilter(modelType);
			attributeValueQuery.put(modelType, queryFilter);
		}

		// The filter ignores an attribute ID it already holds, so adding it twice has no effect.
		queryFilter.addAttributeToQuery(attributeID);
	}

	/**
	 * Adds the Attributes that has to be queried for a specific Type to the
	 * existing list of attributes for the type
	 * 
	 * @param modelType
	 *            - String which represents the Model Type for which the
	 *            attributes are going to be added
	 * @param attributes
	 *            - String array of Attribute IDs that have to added as part of
	 *            the query
	 * 
	 * @throws AttributeValueException
	 *             - Thrown when modelType is null or empty, attributes is null
	 *             or an attribute ID is null or empty.
	 */
	public void addAttributesToQuery(String modelType, String[] attributes) throws AttributeValueException {
		if ((modelType == null) || (modelType.isEmpty())) {
			throw new AttributeValueException(messageFormatter.getFormattedMessage("CMPAPIE0000",
					new String[] {"AttributeQuery.addAttributesToQuery", "modelType" }));
		}

		if (attributes == null) {
			throw new AttributeValueException(messageFormatter.getFormattedMessage("CMPAPIE0001",
					new String[] {"AttributeQuery.addAttributesToQuery", "attributes" }));
		}

		// Stops at the first null or empty ID; IDs added before it stay in the query. An empty
		// array adds nothing and creates no filter.
		for (String attributeID : attributes) {
			this.addAttributeToQuery(modelType, attributeID);
		}
	}

	/**
	 * Adds the instance that has to be queried for a specific Type to the
	 * existing list of instances for the type
	 * 
	 * @param modelType
	 *            - String which represents the Model Type for which the
	 *            instance is going to be added
	 * @param instanceID
	 *            - Instance ID of the model object that is part of the query
	 * @throws AttributeValueException
	 *             - Thrown when modelType or instanceID is null or empty.
	 */

	public void addModelInstanceToQuery(String modelType, String instanceID) throws AttributeValueException {
		if ((modelType == null) || (modelType.isEmpty())) {
			throw new AttributeValueException(messageFormatter.getFormattedMessage("CMPAPIE0000",
					new String[] {"AttributeQuery.addModelInstanceToQuery", "modelType" }));
		}

		if ((instanceID == null) || (instanceID.isEmpty())) {
			throw new AttributeValueException(messageFormatter.getFormattedMessage("CMPAPIE0000",
					new String[] {"AttributeQuery.addModelInstanceToQuery", "instanceID" }));
		}

		AttributeQueryFilter queryFilter = attributeValueQuery.get(modelType);

		if (queryFilter == null) {
			queryFilter = new AttributeQueryFilter(modelType);
			attributeValueQuery.put(modelType, queryFilter);
		}

		queryFilter.addInstanceIDToQuery(instanceID);
	}

	/**
	 * Adds the instances that has to be queried for a specific Type to the
	 * existing list of instances for the type
	 * 
	 * @param modelType
	 *            - String which represents the Model Type for which the
	 *            instances is going to be added
	 * @param instanceIDs
	 *            - Instance IDs of the model objects that is part of the query
	 * 
	 * @throws AttributeValueException
	 *             - Thrown when modelType is null or empty, instanceIDs is null
	 *             or an instance ID is null or empty.
	 */
	public void addModelInstancesToQuery(String modelType, String[] instanceIDs) throws AttributeValueException {
		if ((modelType == null) || (modelType.isEmpty())) {
			throw new AttributeValueException(messageFormatter.getFormattedMessage("CMPAPIE0000",
					new String[] {"AttributeQuery.addModelInstancesToQuery", "modelType" }));
		}

		if (instanceIDs == null) {
			throw new AttributeValueException(messageFormatter.getFormattedMessage("CMPAPIE0001",
					new String[] {"AttributeQuery.addModelInstancesToQuery", "instanceIDs" }));
		}

		// As with attributes, a bad ID ends the loop and the IDs before it remain added.
		for (String instanceID : instanceIDs) {
			this.addModelInstanceToQuery(modelType, instanceID);
		}
	}

	/**
	 * Adds a pair of (instanceID, attributeID) for a specific model type to the
	 * list of instances and attributes to be queried
	 * 
	 * @param modelType
	 *            - String which represents the Model Type for which the
	 *            (instanceID, attributeID) pair is going to be added
	 * @param attributeID
	 *            - Attribute ID that has to added as part of the query
	 * @param instanceID
	 *            - Instance ID of the model object that is part of the query
	 * 
	 * @throws AttributeValueException
	 *             - Can be thrown by addModelInstanceToQuery and
	 *             addAttributeToQuery.
	 */
	public void addAttributeAndInstanceToQuery(String modelType, String attributeID, String instanceID)
			throws AttributeValueException {
		// Attribute first: if instanceID is rejected, the attribute has already been added and
		// stays in the query.
		this.addAttributeToQuery(modelType, attributeID);
		this.addModelInstanceToQuery(modelType, instanceID);
	}

	/**
	 * Returns the list of Attribute IDs that have to be queried for a specific
	 * Model Type
	 * 
	 * @param modelType
	 *            - Model Type for which the list of attribute ids are required
	 * 
	 * @return String Array of Attributes which have to be queried for the
	 *         specific model type, or null if the model type is not part of
	 *         the query
	 * 
	 * @throws AttributeValueException
	 *             - Thrown when modelType is null or empty.
	 */
	public String[] getAttributesListToQuery(String modelType) throws AttributeValueException {
		if ((modelType == null) || (modelType.isEmpty())) {
			throw new AttributeValueException(messageFormatter.getFormattedMessage("CMPAPIE0000",
					new String[] {"AttributeQuery.getAttributesListToQuery", "modelType" }));
		}

		AttributeQueryFilter queryFilter = attributeValueQuery.get(modelType);

		// Null means the type was never added. A type added only through instances returns an
		// empty attribute array, not null.
		if (queryFilter == null) {
			return null;
		} else {
			return queryFilter.getAttributeList();
		}
	}

	/**
	 * Returns the list of instances that have to be queried for a specific
	 * Model Type
	 * 
	 * @param modelType
	 *            - Model Type for which the list of instances are required
	 * 
	 * @return String Array of Instances which have to be queried for the
	 *         specific model type, or null if the model type is not part of
	 *         the query
	 * @throws AttributeValueException
	 *             - Thrown when modelType is null or empty.
	 */
	public String[] getModelInstanceListToQuery(String modelType) throws AttributeValueException {
		if ((modelType == null) || (modelType.isEmpty())) {
			throw new AttributeValueException(messageFormatter.getFormattedMessage("CMPAPIE0000",
					new String[] {"AttributeQuery.getModelInstanceListToQuery", "modelType" }));
		}

		AttributeQueryFilter queryFilter = attributeValueQuery.get(modelType);

		// A type added only through attributes returns an empty instance array here.
		if (queryFilter == null) {
			return null;
		} else {
			return queryFilter.getModelInstanceList();
		}
	}



	/**
	 * Get the List of Model Types that are included in the query
	 * 
	 * @return String Array which represents the list of Model Types
	 */
	public String[] getModelTypesToQuery() {
		// Snapshot array in map order, not insertion order; types added later do not appear in it.
		Set<String> modelTypesKeySet = attributeValueQuery.keySet();
		return modelTypesKeySet.toArray(new String[attributeValueQuery.size()]);
	}

	@Override
	public String toString() {
		// Every comma starts a new line, including those inside each filter's own toString and
		// inside IDs.
		return "AttributeQuery [attributeValueQuery=" + attributeValueQuery.toString().replaceAll(",", ",\n\t") + "]";
	}
	
	
}

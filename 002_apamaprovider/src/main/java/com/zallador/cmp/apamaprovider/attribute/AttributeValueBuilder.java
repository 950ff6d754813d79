/*
 * Static helpers that build arrays of AttributeValue placeholders when a model object cannot
 * supply real values. Each entry keeps the requested attribute ID, a null value and an error text.
 * The two status helpers differ only in the ObjectStatus entry, which becomes "0" on failure and
 * "1" for success without data.
 */
package com.zallador.cmp.apamaprovider.attribute;

import com.zallador.cmp.provider.attribute.AttributeValue;

public class AttributeValueBuilder {


	
	/**
	 * attributeNames must be non-null because its length sizes the array; e.g. ObjectStatus and
	 * Count with reason r give ObjectStatus = "0" and Count = null, both carrying r.
	 */
	public static AttributeValue[] createFailedStatusResultList(String[] attributeNames, String reason) {
		
		AttributeValue[] res = new AttributeValue[attributeNames.length];
		for (int i =0; i < attributeNames.length; i++) {
			
			res[i]= new AttributeValue();
			res[i].setAttrID(attributeNames[i]);
			res[i].setAttrException(reason);
			if ("ObjectStatus".equals(attributeNames[i])) {
				res[i].setAttrValue("0");
			} else {
				res[i].setAttrValue(null);
			}
		}
		return res;
	}
	
	/**
	 * Same as createFailedStatusResultList except that ObjectStatus becomes "1"; the reason is
	 * still attached to every entry.
	 */
	public static AttributeValue[] createSuccessEmptyResultList(String[] attributeNames, String reason) {
		
		AttributeValue[] res = new AttributeValue[attributeNames.length];
		for (int i =0; i < attributeNames.length; i++) {
			
			res[i]= new AttributeValue();
			res[i].setAttrID(attributeNames[i]);
			res[i].setAttrException(reason);
			if ("ObjectStatus".equals(attributeNames[i])) {
				// Report the status as success
				res[i].setAttrValue("1");
			} else {
				res[i].setAttrValue(null);
			}
		}
		return res;
	}
	
	/**
	 * When no values is returned by collaborators for an object.
	 * 
	 * Create an AttributeValue marked "Not available" for each of the attributes to query.
	 *          
	 * @param attributesListToQuery
	 * @return
	 */
	public static AttributeValue[] populateAttributeException(String[] attributesListToQuery) {

		// Unlike the two helpers above, a null list is accepted and yields an empty array.
		if (attributesListToQuery == null) {
			return new AttributeValue[] {};
		}
		
		AttributeValue[] attrValues = new AttributeValue[attributesListToQuery.length];
		int count = 0;
		for (String attributeName : attributesListToQuery) {

			AttributeValue attrValue = new AttributeValue();
			attrValue.setAttrID(attributeName);
			attrValue.setAttrValue(null);
			attrValue.setAttrException("Not available");
			attrValues[count] = attrValue;
			count++;
		}
		return attrValues;
	}

}

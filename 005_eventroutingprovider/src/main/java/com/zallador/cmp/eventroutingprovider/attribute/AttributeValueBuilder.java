/*
 * Builds placeholder results for attributes that could not be read. It makes one value per
 * requested name, in the same order, each with no value and the exception text "Not available". A
 * null name list yields an empty array.
 */
package com.zallador.cmp.eventroutingprovider.attribute;

import com.zallador.cmp.provider.attribute.AttributeValue;

public class AttributeValueBuilder {
	public static AttributeValue[] populateAttributeException(String[] attributesListToQuery) {

		if (attributesListToQuery == null)
			return new AttributeValue[] {};

		AttributeValue[] attrValues = new AttributeValue[attributesListToQuery.length];
		int count = 0;
		for (String attributeName : attributesListToQuery) {
			AttributeValue attrValue = new AttributeValue();
			attrValue.setAttrID(attributeName);
			attrValue.setAttrValue(null);
			attrValue.setAttrException("Not available");
			attrValues[count++] = attrValue;
		}
		return attrValues;

	}
}

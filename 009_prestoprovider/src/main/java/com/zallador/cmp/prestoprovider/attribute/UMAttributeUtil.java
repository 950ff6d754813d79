/*
 * Builds one attribute value per requested attribute name, each with a null value and the
 * CMPJBPE0053 message as its exception, for attributes that a source returned nothing for.
 */
package com.zallador.cmp.prestoprovider.attribute;

import com.zallador.cmp.prestoprovider.PrestoErrorKeys;
import com.zallador.cmp.prestoprovider.ResourceMessageFormatter;
import com.zallador.cmp.provider.attribute.AttributeValue;

/**
 * UM99Attribute utility class
 *
 */
public class UMAttributeUtil {
	public static AttributeValue[] populateAttributeException(final String[] attributesListToQuery) {
		// A null list yields an empty array, never null.
		if (null == attributesListToQuery) {
			return new AttributeValue[0];
		}

		// The output keeps the input's length and order, duplicates included.
		final AttributeValue[] attrValues = new AttributeValue[attributesListToQuery.length];
		int count = 0;
		for (final String attributeName : attributesListToQuery) {
			final AttributeValue attrValue = new AttributeValue();
			attrValue.setAttrID(attributeName);
			attrValue.setAttrValue(null);
			attrValue.setAttrException(
					ResourceMessageFormatter.get(PrestoErrorKeys.CMPJBPE0053));
			attrValues[count] = attrValue;
			count++;
		}

		return attrValues;
	}
}

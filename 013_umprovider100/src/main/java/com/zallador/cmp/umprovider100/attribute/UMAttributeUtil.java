/*
 * Builds placeholder attribute results for attributes that could not be read, one entry per
 * requested name with a null value and a fixed error message.
 */
package com.zallador.cmp.umprovider100.attribute;

import com.zallador.cmp.provider.attribute.AttributeValue;
import com.zallador.cmp.umprovider100.ResourceMessageFormatter;
import com.zallador.cmp.umprovider100.UmErrorKeys;

public class UMAttributeUtil {

	public static AttributeValue[] populateAttributeException(String[] attributesListToQuery) {
		// A null name list gives an empty array rather than an exception, so callers can pass it
		// straight through.
		if (attributesListToQuery == null) {
			return new AttributeValue[0];
		}
		AttributeValue[] attrValues = new AttributeValue[attributesListToQuery.length];
		int count = 0;
		for (String attributeName : attributesListToQuery) {
			AttributeValue attrValue = new AttributeValue();
			attrValue.setAttrID(attributeName);
			attrValue.setAttrValue(null);
			attrValue.setAttrException(ResourceMessageFormatter.get(UmErrorKeys.CMPUMIE0053));
			attrValues[count] = attrValue;
			count++;
		}
		return attrValues;
	}

}

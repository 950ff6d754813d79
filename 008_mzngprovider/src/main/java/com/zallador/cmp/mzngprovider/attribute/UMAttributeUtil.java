/*
 * Builds placeholder attribute values, one per queried attribute name, each with a null value and
 * the same error message.
 */
package com.zallador.cmp.mzngprovider.attribute;

import com.zallador.cmp.mzngprovider.MZNGErrorKeys;
import com.zallador.cmp.mzngprovider.ResourceMessageFormatter;
import com.zallador.cmp.provider.attribute.AttributeValue;

public class UMAttributeUtil {

    public static AttributeValue[] populateAttributeException(String[] attributesListToQuery) {
        // A null list yields an empty array rather than null.
        if (attributesListToQuery == null){
            return new AttributeValue[0];
        }

        // The output keeps the input's order and length; a null name still gets an entry, with a
        // null ID.
        AttributeValue[] attrValues = new AttributeValue[attributesListToQuery.length];
        int count = 0;
        for(String attributeName: attributesListToQuery){
            AttributeValue attrValue = new AttributeValue();
            attrValue.setAttrID(attributeName);
            attrValue.setAttrValue(null);
            attrValue.setAttrException(ResourceMessageFormatter.get(MZNGErrorKeys.CMPMNGE0053));
            attrValues[count] = attrValue;
            count++;
        }
        return attrValues;

    }

}

package com.zallador.cmp.desprovider.attribute;

import com.zallador.cmp.provider.attribute.AttributeValue;

/**
 * Sets exception values for attributes that can't be retrieved.
 *
 */
public class AttributeValueBuilder {

    /**
     * Creates an attribute value marked as "Not available" for each given attribute,
     * or a zero length array if no attributes are given.
     *
     * @param attributesListToQuery list of attributes
     * @return AttributeValue[] list of attributes with null as values
     */
    public static AttributeValue[] populateAttributeException(String[] attributesListToQuery) {
        // A null list gives an empty array rather than null, so callers can always iterate the
        // result.
        if (attributesListToQuery == null) {
            return new AttributeValue[0];
        }
        int count = 0;
        // One entry per requested name, in the same order; duplicate names stay as separate
        // entries.
        AttributeValue[] attrValues = new AttributeValue[attributesListToQuery.length];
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

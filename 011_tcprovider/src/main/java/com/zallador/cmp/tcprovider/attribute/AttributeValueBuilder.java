/*
 * Static helpers that build placeholder attribute results: one entry per requested attribute name,
 * in the same order, with the ID set and the value mostly null.
 */
package com.zallador.cmp.tcprovider.attribute;

import com.zallador.cmp.provider.attribute.AttributeValue;

public class AttributeValueBuilder {
	
	/**
	 * For names {"ObjectStatus","Heap"} this gives ObjectStatus="0" and Heap=null, each carrying
	 * the reason; a null array throws because its length is read.
	 */
	public static AttributeValue[] createFailedStatusResultList(String attrNames[], String reason) {
		AttributeValue res[] = new AttributeValue[attrNames.length];
		for (int i = 0; i < attrNames.length; ++i) {
			res[i] = new AttributeValue();
			res[i].setAttrID(attrNames[i]);
			res[i].setAttrException(reason);
			if ("ObjectStatus".equals(attrNames[i]))
				res[i].setAttrValue("0");
			else
				res[i].setAttrValue(null);
		}
		return res;
	}
	
	/**
	 * Same shape as the failed list, but ObjectStatus is "1"; the reason is still stored as the
	 * exception text of every entry.
	 */
	public static AttributeValue[] createSuccessEmptyResultList(String attrNames[], String reason) {
		AttributeValue res[] = new AttributeValue[attrNames.length];
		for (int i = 0; i < attrNames.length; ++i) {
			res[i] = new AttributeValue();
			res[i].setAttrID(attrNames[i]);
			res[i].setAttrException(reason);
			if ("ObjectStatus".equals(attrNames[i]))
				res[i].setAttrValue("1");
			else
				res[i].setAttrValue(null);
		}
		return res;
	}
	
	/**
	 * A null list gives an empty array rather than an exception; each entry has a null value and
	 * "Not available".
	 */
	public static AttributeValue[] populateAttributeException(String attributesListToQuery[]) {
	    if(attributesListToQuery == null)
	        return new AttributeValue[0];
 
	    AttributeValue[] attrValues = new AttributeValue[attributesListToQuery.length];
	    int count = 0;
	    for(String attributeName : attributesListToQuery)
	    {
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

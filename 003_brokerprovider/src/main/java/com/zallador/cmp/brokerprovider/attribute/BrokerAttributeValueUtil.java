/*
 * Builds AttributeValue lists for a set of requested attribute names, always one entry per name in
 * input order. One overload reads each value from a BrokerEvent field whose name is the part of
 * the requested name after its last dot. The other stamps the same value and exception text onto
 * every name.
 */
package com.zallador.cmp.brokerprovider.attribute;

import COM.activesw.api.client.BrokerEvent;
import COM.activesw.api.client.BrokerException;
import COM.activesw.api.client.BrokerField;

import com.zallador.cmp.provider.attribute.AttributeValue;

import java.util.ArrayList;

public class BrokerAttributeValueUtil {

	public ArrayList<AttributeValue> populateAttributeValues(ArrayList<String> attributes,
			BrokerEvent statsEvent) {
		ArrayList<AttributeValue> attrValues = new ArrayList<AttributeValue>();
		
		for(String attributeName : attributes)
		{
			AttributeValue attrValue =  new AttributeValue();
			// The ID keeps the full requested name, even though only its last segment is used to
			// find the field.
			attrValue.setAttrID(attributeName);
        	
			String realAttributeName = attributeName;
        	
        	// For example, "stats.eventCount" gives index 5 and looks up "eventCount"; a name with
        	// no dot, or whose only dot is at position 0, is used whole.
        	int index = attributeName.lastIndexOf(".");
        	
        	if(index > 0 )
        	{
        		realAttributeName = attributeName.substring(index + 1);
        	}
        	
        	try {
				BrokerField field = statsEvent.getField(realAttributeName);
				 // When the event has no such field, no value is set, but the entry is still added
				 // below.
				 if(field != null)
				{
					 
					 // boolean fields are reported as "1" or "0"
					 if(field.type == 33)
					 {
						 if((Boolean)field.value)
		            		attrValue.setAttrValue("1");
		            	else
		            		attrValue.setAttrValue("0");
					 }else{
						 // String.valueOf turns a null value into the text "null".
						 attrValue.setAttrValue(String.valueOf(field.value ));
					 }
	            }
			} catch (BrokerException e) {
				
				// A lookup failure is recorded on this attribute only; the loop goes on with the
				// remaining names.
				attrValue.setAttrValue(null);
				attrValue.setAttrException(e.getLocalizedMessage());
			}
        	 
        	attrValues.add(attrValue);
		}
		
		return attrValues;
	}
	
	/**
	 * Lets a caller report one shared outcome, such as an error message, for every requested
	 * attribute at once.
	 */
	public ArrayList<AttributeValue> populateAttributeValues(ArrayList<String> attributes,String value,String exceptionInfo)
	{
		ArrayList<AttributeValue> attrValues = new ArrayList<AttributeValue>();
		
		for(String attributeName : attributes)
		{
			AttributeValue attrValue =  new AttributeValue();
			attrValue.setAttrID(attributeName);
			attrValue.setAttrValue(value);
			attrValue.setAttrException(exceptionInfo);
			
			attrValues.add(attrValue);
		}
		
		return attrValues;
	}
	
	
	
}

/*
 * Checks that AttributeQuery gathers attributes and instances under one filter per model type
 * without duplicates, and that it rejects null or empty arguments with AttributeValueException
 * messages given word for word. Also checks that AttributeResult finds a value by type, instance
 * and attribute ID. A missing attribute gives null, while a type that was never added gives an
 * empty array.
 */
package com.zallador.cmp.provider;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import org.junit.jupiter.api.Test;

import com.zallador.cmp.provider.attribute.AttributeQuery;
import com.zallador.cmp.provider.attribute.AttributeResult;
import com.zallador.cmp.provider.attribute.AttributeValue;
import com.zallador.cmp.provider.attribute.AttributeValueException;

class AttributeQueryAndResultTest {

	@Test
	void attributesAndInstancesOfOneTypeShareOneFilterWithoutDuplicates() throws Exception {
		AttributeQuery query = new AttributeQuery();
		// Uptime is passed twice but kept once, so with Threads the attribute list checked below
		// has length 2.
		query.addAttributesToQuery("Server", new String[] { "Uptime", "Uptime", "Threads" });
		// Instances added for the same type join that type's filter rather than adding a second
		// entry, which is why getModelTypesToQuery holds only Server.
		query.addModelInstancesToQuery("Server", new String[] { "s1", "s2" });
		assertArrayEquals(new String[] { "Server" }, query.getModelTypesToQuery());
		assertEquals(2, query.getAttributesListToQuery("Server").length);
		assertEquals(2, query.getModelInstanceListToQuery("Server").length);
		// On a query, a type that was never added yields null from the attribute getter, not an
		// empty array.
		assertNull(query.getAttributesListToQuery("Cache"));
	}

	@Test
	void emptyOrNullArgumentsAreRejectedWithTheBundlesMessage() throws Exception {
		AttributeQuery query = new AttributeQuery();
		// The message text is compared exactly, so rewording it in AttributeQuery breaks this
		// assertion.
		AttributeValueException e = assertThrows(AttributeValueException.class,
				() -> query.addAttributeToQuery("", "Uptime"));
		assertEquals("modelType null or empty in AttributeQuery.addAttributeToQuery", e.getMessage());
		// A null instance array is rejected as well, with a message naming
		// addModelInstancesToQuery.
		e = assertThrows(AttributeValueException.class, () -> query.addModelInstancesToQuery("Server", null));
		assertEquals("instanceIDs null in AttributeQuery.addModelInstancesToQuery", e.getMessage());
	}

	@Test
	void resultFindsAValueByTypeInstanceAndAttribute() throws Exception {
		AttributeResult result = new AttributeResult();
		AttributeValue uptime = new AttributeValue();
		uptime.setAttrID("Uptime");
		uptime.setAttrValue("42");
		result.addAttributeValuesToResult("Server", "s1", new AttributeValue[] { uptime });
		assertEquals("42", result.getAttributeValueFromResult("Server", "s1", "Uptime").getAttrValue());
		// A known type and instance without the requested attribute gives null, whereas the
		// unknown type on the next line gives a zero-length array.
		assertNull(result.getAttributeValueFromResult("Server", "s1", "Threads"));
		assertEquals(0, result.getAttributeValuesFromResult("Cache", "s1").length);
		assertThrows(AttributeValueException.class, () -> result.addAttributeValuesToResult("Server", "s1", null));
	}
}

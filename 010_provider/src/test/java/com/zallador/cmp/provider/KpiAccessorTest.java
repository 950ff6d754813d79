/*
 * Checks that KpiAccessor answers a KPI name by finding a matching getter on the objects its
 * suppliers return, asking them in the order they were added. The value comes back as text, and
 * failures end up in the returned value's exception text instead of being thrown. Uptime and
 * Running show that the default prefixes cover both get and is.
 */
package com.zallador.cmp.provider;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import com.zallador.cmp.provider.attribute.AttributeValue;
import com.zallador.cmp.provider.util.KpiAccessor;

class KpiAccessorTest {

	/**
	 * Node answers Uptime through getUptime and Running through isRunning, while getBroken throws,
	 * so reading Broken yields an exception text.
	 */
	public static class Node {
		public long getUptime() {
			return 42;
		}

		public boolean isRunning() {
			return true;
		}

		public int getBroken() {
			throw new IllegalStateException("down");
		}
	}

	/**
	 * Stats only has getName, so Name is answered by the second supplier after Node has no
	 * matching getter.
	 */
	public static class Stats {
		public String getName() {
			return "stats";
		}
	}

	private static KpiAccessor accessor() {
		KpiAccessor accessor = new KpiAccessor();
		accessor.addDefaultPrefixes();
		// Node is registered first, so it is asked before Stats.
		accessor.addObjectCallable(() -> new Node());
		accessor.addObjectCallable(() -> new Stats());
		return accessor;
	}

	@Test
	void answersFromTheFirstObjectWithAPrefixedGetter() {
		KpiAccessor accessor = accessor();
		// The long 42 is returned as the string "42" and the boolean as "true".
		assertEquals("42", accessor.getAttributeValue("Uptime").getAttrValue());
		assertEquals("true", accessor.getAttributeValue("Running").getAttrValue());
		assertEquals("stats", accessor.getAttributeValue("Name").getAttrValue());
	}

	@Test
	void failuresGoIntoTheValuesException() {
		KpiAccessor accessor = accessor();
		AttributeValue missing = accessor.getAttributeValue("Missing");
		assertNull(missing.getAttrValue());
		// No object has a getter for Missing, so the value stays null and the exact text below is
		// set as the exception.
		assertEquals("Can't find an Object to ask for kpi Missing", missing.getAttrException());
		assertTrue(accessor.getAttributeValue("Broken").getAttrException()
				.startsWith("Cannot retrieve value for attribute Broken"));
	}

	@Test
	void aThrowingCandidateIsSkippedInTheSearch() {
		KpiAccessor accessor = new KpiAccessor();
		accessor.addDefaultPrefixes();
		// This supplier throws, but the search goes on to the next supplier instead of stopping,
		// and Node then answers Uptime.
		accessor.addObjectCallable(() -> { throw new IllegalStateException("gone"); });
		accessor.addObjectCallable(() -> new Node());
		assertEquals("42", accessor.getAttributeValue("Uptime").getAttrValue());
	}
}

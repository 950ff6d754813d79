/*
 * Checks that ManagedModel files instances under their meta-model type and that adding an instance
 * with an existing ID replaces it. An unknown type gives null, and an instance without a type is
 * rejected with a ModelException whose message is compared exactly.
 */
package com.zallador.cmp.provider;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import org.junit.jupiter.api.Test;

import com.zallador.cmp.provider.model.ManagedModel;
import com.zallador.cmp.provider.model.ModelException;
import com.zallador.cmp.provider.model.ModelInstance;

class ManagedModelTest {

	/**
	 * Sets only the type, ID and name, so each case differs in just these three values.
	 */
	private static ModelInstance instance(String type, String id, String name) {
		ModelInstance instance = new ModelInstance(id);
		instance.setMetaModelType(type);
		instance.setModelName(name);
		return instance;
	}

	@Test
	void filesInstancesByTypeAndReplacesOnTheSameID() throws Exception {
		ManagedModel model = new ManagedModel();
		model.addModelInstance(new ModelInstance[] { instance("Server", "s1", "old"), instance("Cache", "c1", "c") });
		// Adding s1 again replaces the first entry: the Server count stays 1 and the name becomes
		// "new".
		model.addModelInstance(instance("Server", "s1", "new"));
		assertEquals(1, model.getModelInstances("Server").length);
		assertEquals("new", model.getModelInstance("Server", "s1").getModelName());
		// A type with no instances gives null, not an empty array.
		assertNull(model.getModelInstances("Queue"));
	}

	@Test
	void anInstanceWithoutTypeIsRejected() {
		ModelException e = assertThrows(ModelException.class,
				() -> new ManagedModel().addModelInstance(instance(null, "s1", "s")));
		assertEquals("metaModelType null or empty in ManagedModel.addModelInstance", e.getMessage());
	}
}

/*
 * Round-trips a meta-model through XML. It builds the model in memory, writes it with
 * MetaModelXMLWriter into a byte buffer, and loads it back with MetaModelXMLUtil. It then checks
 * that the ID, root type, an attribute's set and unset fields, and the relation with its derived
 * ID survive the trip.
 */
package com.zallador.cmp.provider;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.concurrent.ConcurrentHashMap;

import org.junit.jupiter.api.Test;

import com.zallador.cmp.provider.metamodel.MetaModel;
import com.zallador.cmp.provider.metamodel.MetaModelAttribute;
import com.zallador.cmp.provider.metamodel.MetaModelException;
import com.zallador.cmp.provider.metamodel.MetaModelRelation;
import com.zallador.cmp.provider.metamodel.MetaModelType;
import com.zallador.cmp.provider.relation.RelationType;
import com.zallador.cmp.provider.util.xml.MetaModelXMLUtil;
import com.zallador.cmp.provider.util.xml.MetaModelXMLWriter;

class MetaModelXMLTest {

	private static MetaModel metaModel() throws MetaModelException {
		// Of these constructor arguments, only the first is checked after loading, where it is
		// read back as the meta-model ID.
		MetaModel metaModel = new MetaModel("M1", "Model", "1.0", "10.1", "a model");
		metaModel.setRootModelType("Server");
		for (String id : new String[] { "Server", "Cache" }) {
			// Each type gets its own empty map, and the loop gives Server and Cache the same Size
			// attribute.
			MetaModelType type = new MetaModelType(id, id + " name", "1.0", new ConcurrentHashMap<>());
			type.setMetaDescription(id + " type");
			MetaModelAttribute attribute = new MetaModelAttribute();
			// The ID is set before the attribute is added, because the loaded type is looked up by
			// the key Size.
			attribute.setAttributeID("Size");
			attribute.setAttributeName("Size");
			attribute.setAttributeUnit("bytes");
			// Only the ID, name and unit are set, so the type stays null. assertNull below
			// requires the round trip to keep it null rather than turn it into an empty string.
			type.addMetaModelAttribute(attribute);
			metaModel.addMetaModelType(type);
		}
		// The relation ID is derived from both ends, so Server and Cache give "Server:Cache", as
		// checked below.
		metaModel.addMetaModelRelation(new MetaModelRelation(RelationType.PARENTCHILD, "Server", "Cache"));
		return metaModel;
	}

	@Test
	void writtenMetaModelLoadsBackThroughTheSchema() throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		new MetaModelXMLWriter().writeXML(metaModel(), out);
		MetaModel loaded = new MetaModelXMLUtil().loadXML(new ByteArrayInputStream(out.toByteArray()));
		assertEquals("M1", loaded.getMetaModelID());
		assertEquals("Server", loaded.getRootModelType());
		MetaModelAttribute size = loaded.getMetaModelType("Cache").getMetaModelAttributes().get("Size");
		assertEquals("bytes", size.getAttributeUnit());
		assertNull(size.getAttributeType());
		// Only one relation was added, so the loaded list holds it at index 0.
		MetaModelRelation relation = loaded.getMetaModelRelations().get(0);
		assertEquals(RelationType.PARENTCHILD, relation.getMetaRelationType());
		assertEquals("Server:Cache", relation.getMetaRelationID());
	}
}

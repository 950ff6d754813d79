/*
 * Loads the Apama metamodel from the classpath resource metamodel/apamametamodel99.xml through a
 * new MetaModelXMLUtil on every call. Any exception raised while locating, reading or parsing it
 * is wrapped in MetaModelException, so callers handle one checked type.
 */
package com.zallador.cmp.apamaprovider.metamodel;

import com.zallador.cmp.apamaprovider.ResourceMessageFormatter;
import com.zallador.cmp.provider.metamodel.MetaModel;
import com.zallador.cmp.provider.metamodel.MetaModelException;
import com.zallador.cmp.provider.util.xml.MetaModelXMLUtil;

public class ApamaMetaModel {

	private static final ResourceMessageFormatter messageFormatter = ResourceMessageFormatter
			.getInstance();

	public static MetaModel getMetaModel() throws MetaModelException {
		try {

			final String xmlLocation = "metamodel/apamametamodel99.xml";
			MetaModelXMLUtil xmlUtil = new MetaModelXMLUtil();
			return xmlUtil.loadXML(ApamaMetaModel.class.getClassLoader()
					.getResourceAsStream(xmlLocation));

		} catch (Exception e) {
			throw new MetaModelException(e);
		}
	}
}

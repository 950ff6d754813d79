/*
 * Loads the Event Routing metamodel from an XML resource on this class's class path and parses it
 * with MetaModelXMLUtil. Any exception from loading or parsing is rethrown wrapped in
 * MetaModelException.
 */
package com.zallador.cmp.eventroutingprovider.metamodel;

import com.zallador.cmp.provider.metamodel.MetaModel;
import com.zallador.cmp.provider.metamodel.MetaModelException;
import com.zallador.cmp.provider.util.xml.MetaModelXMLUtil;

public class EventRoutingMetaModel {

	public static MetaModel getMetaModel() throws MetaModelException {
		try {
			String xmlLocation = "metamodel/eventroutingmetamodel912.xml";
			MetaModelXMLUtil xmlUtil = new MetaModelXMLUtil();
			return xmlUtil
					.loadXML(EventRoutingMetaModel.class.getClassLoader().getResourceAsStream(xmlLocation));
		} catch (Exception e) {
			throw new MetaModelException(e);
		}
	}
}

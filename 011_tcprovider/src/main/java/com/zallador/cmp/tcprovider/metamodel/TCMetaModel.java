/*
 * Loads the provider metamodel on each call from an XML classpath resource through
 * MetaModelXMLUtil, rethrowing any exception raised while reading or parsing it as
 * MetaModelException.
 */
package com.zallador.cmp.tcprovider.metamodel;

import com.zallador.cmp.provider.metamodel.MetaModel;
import com.zallador.cmp.provider.metamodel.MetaModelException;
import com.zallador.cmp.provider.util.xml.MetaModelXMLUtil;
import com.zallador.cmp.tcprovider.ResourceMessageFormatter;

public class TCMetaModel {
	private static final ResourceMessageFormatter messageFormatter = ResourceMessageFormatter.getInstance();
	
	public static MetaModel getMetaModel() throws MetaModelException {
		try {
			String xmlLocation = "metamodel/tcmetamodel98.xml";
			MetaModelXMLUtil xmlUtil = new MetaModelXMLUtil();
			// The class loader resolves the path from the classpath root, so the path has no
			// leading slash.
			return xmlUtil.loadXML(TCMetaModel.class.getClassLoader().getResourceAsStream(xmlLocation));
		} catch (Exception e) {
			throw new MetaModelException(e);
		}
		
	}

}

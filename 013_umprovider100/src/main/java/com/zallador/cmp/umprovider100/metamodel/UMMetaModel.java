/*
 * Loads the UM server meta model from an XML resource on the classpath. The monitoring context
 * only acts as a gate: a null context returns null, and otherwise it is never used. Any exception
 * thrown while loading is wrapped in a MetaModelException.
 */
package com.zallador.cmp.umprovider100.metamodel;

import com.zallador.cmp.provider.metamodel.MetaModel;
import com.zallador.cmp.provider.metamodel.MetaModelException;
import com.zallador.cmp.provider.util.xml.MetaModelXMLUtil;
import com.zallador.cmp.umprovider100.context.UMMonitoringContext;

public class UMMetaModel {
	
	private UMMonitoringContext umMonitoringContext;

	public UMMetaModel(UMMonitoringContext monitoringContext) {
		umMonitoringContext = monitoringContext;
	}

	public MetaModel getMetaModel() throws MetaModelException {
		if (umMonitoringContext == null) {
			return null;
		}
		try {
			String xmlLocation = "metamodel/umservermetamodel101.xml";
			MetaModelXMLUtil xmlUtil = new MetaModelXMLUtil();
			// The resource path is resolved through this class's class loader.
			return xmlUtil.loadXML(UMMetaModel.class.getClassLoader().getResourceAsStream(xmlLocation));
		} catch (Exception e) {
			throw new MetaModelException(e);
		}
	}


}

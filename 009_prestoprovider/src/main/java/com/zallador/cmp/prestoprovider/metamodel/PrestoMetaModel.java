package com.zallador.cmp.prestoprovider.metamodel;

import com.zallador.cmp.prestoprovider.context.PrestoMonitoringContext;
import com.zallador.cmp.provider.metamodel.MetaModel;
import com.zallador.cmp.provider.metamodel.MetaModelException;
import com.zallador.cmp.provider.util.xml.MetaModelXMLUtil;

import java.io.InputStream;

/**
 * PrestoMetaModel builds a MetaModel object and returns to the caller.
 * <p>
 * The meta model is loaded from an XML resource chosen by version. The caller
 * for this class, typically a MonitoringProvider implementation.
 * </p>
 */
public class PrestoMetaModel {

	private PrestoMonitoringContext prestoMonitoringContext;

	public PrestoMetaModel(PrestoMonitoringContext monitoringContext) {
		this.prestoMonitoringContext = monitoringContext;
	}

	/**
	 * Returns null when no context was given. Any failure while locating or parsing the XML
	 * resource is rethrown wrapped in a MetaModelException.
	 */
	public MetaModel getMetaModel() throws MetaModelException {

		if (prestoMonitoringContext == null) {
			return null;
		}
		
		// The version is fixed here, so the 9.9 meta model file is always the one loaded.
		String version = "9.9";
		try {
			String xmlLocation = getXmlLocation(version);

			InputStream is = PrestoMetaModel.class.getClassLoader().getResourceAsStream(xmlLocation);
			
			
			MetaModelXMLUtil xmlUtil = new MetaModelXMLUtil();

			return xmlUtil.loadXML(is);

		} catch (Exception e) {
			throw new MetaModelException(e);
		}
	}

	
	/**
	 * Any version other than "9.9", including "9.8", falls back to the 9.8 file. Paths are
	 * resolved from the class loader root.
	 */
	private String getXmlLocation(String version) {
		String xmlLocation;
				
		switch (version) {		
		case "9.9":
			xmlLocation = "metamodel/prestoservermetamodel99.xml";
			break;
		case "9.8":
		default:
			xmlLocation = "metamodel/prestoservermetamodel98.xml";
			break;
		}
		
		return xmlLocation;
	}
}

/*
 * Chooses and loads the metamodel XML for the monitored MWS server. getMetaModel pings through the
 * context, parseVersionNo takes the text between the first version tags of the reply, and the
 * version prefix picks one of three classpath resources for MetaModelXMLUtil to parse. A null
 * context gives a null metamodel, and any exception from the ping, the lookup or the parsing is
 * rethrown wrapped in MetaModelException.
 */
package com.zallador.cmp.mwsprovider.metamodel;

import com.zallador.cmp.mwsprovider.context.MWSMonitoringContext;
import com.zallador.cmp.provider.metamodel.MetaModel;
import com.zallador.cmp.provider.metamodel.MetaModelException;
import com.zallador.cmp.provider.util.xml.MetaModelXMLUtil;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * MetaModel for MWS Provider
 */
public class MWSMetaModel {

	private MWSMonitoringContext mwsMonitoringContext;

	public MWSMetaModel(MWSMonitoringContext mwsMonitoringContext) {
		this.mwsMonitoringContext = mwsMonitoringContext;
	}

	public MetaModel getMetaModel() throws MetaModelException {

		if (mwsMonitoringContext == null) {
			return null;
		}

		try {
			// Pick the metamodel file matching the MWS version reported by ping
			String httpPostOutput = mwsMonitoringContext.ping();
			String mwsVersion = parseVersionNo(httpPostOutput);
			// The 90 file is the default: "8.5" selects the 80 file, "7.1" the 70 file, and an
			// empty or other version keeps 90.
			String xmlLocation = "metamodel/mwsservermetamodel90.xml";
			if (mwsVersion.startsWith("9.0")) {
				xmlLocation = "metamodel/mwsservermetamodel90.xml";
			}
			if (mwsVersion.startsWith("8")) {
				xmlLocation = "metamodel/mwsservermetamodel80.xml";
			}
			if (mwsVersion.startsWith("7")) {
				xmlLocation = "metamodel/mwsservermetamodel70.xml";
			}

			MetaModelXMLUtil xmlUtil = new MetaModelXMLUtil();
			return xmlUtil.loadXML(MWSMetaModel.class.getClassLoader().getResourceAsStream(xmlLocation));
		}

		catch (Exception e) {
			throw new MetaModelException(e);
		}

	}

	private String parseVersionNo(String httpPostOutput) {
		// Output with no version pair found falls back to "9.0", while null or empty output
		// returns "", which also ends on the default file.
		String version = "9.0";
		if (httpPostOutput == null || httpPostOutput.isEmpty()) {
			return "";
		}
		if (httpPostOutput.contains("</version>")) {
			Pattern pattern = Pattern.compile("<version>(.*?)</version>");
			Matcher versionMatch = pattern.matcher(httpPostOutput);
			if (versionMatch.find()) {
				return versionMatch.group(1);
			}
		}
		return version;
	}
}

/*
 * Picks and loads the XML metamodel that matches the version string reported by a broker server.
 * It uses the server client cached in the monitoring context, or creates and caches one when none
 * is held. The chosen file is read from the classpath and parsed by MetaModelXMLUtil.
 */
package com.zallador.cmp.brokerprovider.metamodel;

import COM.activesw.api.client.BrokerException;
import COM.activesw.api.client.BrokerServerClient;

import com.zallador.cmp.brokerprovider.context.BrokerMonitoringContext;
import com.zallador.cmp.provider.context.MonitoringContextException;
import com.zallador.cmp.provider.metamodel.MetaModel;
import com.zallador.cmp.provider.metamodel.MetaModelException;
import com.zallador.cmp.provider.util.xml.MetaModelXMLUtil;

public class BrokerMetaModel {

    BrokerMonitoringContext brokerMonContext;

    public BrokerMetaModel(BrokerMonitoringContext brokerMonContext) {
        this.brokerMonContext = brokerMonContext;
    }

    /**
     * Returns null when no context was supplied; connection and version-query failures are wrapped
     * in MetaModelException.
     */
    public MetaModel getMetaModel() throws MetaModelException {
        if (brokerMonContext == null)
            return null;
        BrokerServerClient serverClient = brokerMonContext.getBrokerServerClient();
        if (serverClient == null) {
            try {
                serverClient = brokerMonContext.createAndSetServerClient();
            } catch (MonitoringContextException e) {
                throw new MetaModelException(e);
            }
        }
        try {
            String brokerVersion = serverClient.getVersion();
            //If there is any version specific metamodel to be maintained, this is the place to do
            String xmlLocation = "metamodel/brokerservermetamodel90.xml";
            if (brokerVersion.startsWith("Version 9.0.0")) {
                xmlLocation = "metamodel/brokerservermetamodel90.xml";
            }
            if (brokerVersion.startsWith("Version 8.0")) {
                xmlLocation = "metamodel/brokerservermetamodel80.xml";
            }
            if (brokerVersion.startsWith("Version 7")) {
                xmlLocation = "metamodel/brokerservermetamodel70.xml";
            }
            if (brokerVersion.startsWith("Version 6.5")) {
                xmlLocation = "metamodel/brokerservermetamodel65.xml";
            }
            MetaModelXMLUtil xmlUtil = new MetaModelXMLUtil();
            return xmlUtil.loadXML(BrokerMetaModel.class.getClassLoader().getResourceAsStream(xmlLocation));
        } catch (BrokerException e) {
            throw new MetaModelException(e);
        }
    }
}

/*
 * Loads the provider's meta model from an XML resource on the class path, and wraps any failure
 * while reading or parsing it in a MetaModelException.
 */
package com.zallador.cmp.infradcprovider.metamodel;

import com.zallador.cmp.provider.metamodel.MetaModel;
import com.zallador.cmp.provider.metamodel.MetaModelException;
import com.zallador.cmp.provider.util.xml.MetaModelXMLUtil;

/**
 * The meta model is loaded from XML.
 */
public class InfraDCMetaModel {

    public static MetaModel getMetaModel() throws MetaModelException {
        try {
            String xmlLocation = "metamodel/infradcmetamodel10.xml";
            MetaModelXMLUtil xmlUtil = new MetaModelXMLUtil();
            // The class loader resolves the path from the class-path root, so the location needs
            // no leading slash.
            return xmlUtil.loadXML(InfraDCMetaModel.class.getClassLoader().getResourceAsStream(xmlLocation));
        } catch (Exception e) {
            // Runtime exceptions are caught too, so callers only ever see MetaModelException.
            throw new MetaModelException(e);
        }
    }

}

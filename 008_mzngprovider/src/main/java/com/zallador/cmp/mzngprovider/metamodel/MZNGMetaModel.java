/*
 * Loads the provider's meta model from an XML resource found through this class's class loader.
 * Any exception raised while locating or parsing it reaches callers as a MetaModelException.
 */
package com.zallador.cmp.mzngprovider.metamodel;

import com.zallador.cmp.provider.metamodel.MetaModel;
import com.zallador.cmp.provider.metamodel.MetaModelException;
import com.zallador.cmp.provider.util.xml.MetaModelXMLUtil;

public class MZNGMetaModel {

    public static MetaModel getMetaModel() throws MetaModelException {

        try {
            String xmlLocation = "metamodel/mzngmetamodel910.xml";
            // Initialize The Meta Model XML Utility
            MetaModelXMLUtil xmlUtil = new MetaModelXMLUtil();
            // Load XML to Meta Model Object
            return xmlUtil.loadXML(MZNGMetaModel.class.getClassLoader().getResourceAsStream(xmlLocation));
        } catch (Exception e) {
            // The original exception is passed as the cause, so callers of getMetaModel see a
            // single checked type whether loading, parsing or a runtime error failed.
            throw new MetaModelException(e);
        }
    }
}

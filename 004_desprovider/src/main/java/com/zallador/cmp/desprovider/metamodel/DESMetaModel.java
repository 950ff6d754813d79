/*
 * Loads the metamodel from an XML resource found through this class's class loader, and wraps any
 * exception from the lookup or the parse in a MetaModelException.
 */
package com.zallador.cmp.desprovider.metamodel;

import com.zallador.cmp.provider.metamodel.MetaModel;
import com.zallador.cmp.provider.metamodel.MetaModelException;
import com.zallador.cmp.provider.util.xml.MetaModelXMLUtil;

public class DESMetaModel {

    public static MetaModel getMetaModel() throws MetaModelException {
        try {
            // Resolved from the classpath root, so the path has no leading slash.
            String xmlLocation = "metamodel/desmetamodel100.xml";
            MetaModelXMLUtil xmlUtil = new MetaModelXMLUtil();
            return xmlUtil.loadXML(DESMetaModel.class.getClassLoader().getResourceAsStream(xmlLocation));
        } catch (Exception e) {
            throw new MetaModelException(e);
        }
    }
}

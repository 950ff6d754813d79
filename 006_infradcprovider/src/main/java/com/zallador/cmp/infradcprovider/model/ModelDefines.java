package com.zallador.cmp.infradcprovider.model;

import com.zallador.cmp.infradcprovider.util.InfraDCXmlUtil;
import com.zallador.cmp.provider.attribute.AttributeValue;
import com.zallador.cmp.provider.model.ModelException;

import org.w3c.dom.Element;

public class ModelDefines {

    /** InfraDC server model type. */
    public static final String MODELTYPE_INFRADC_SERVER = "com.zallador.infradc";

    /**
     * This joins the model type and the context instance id into a model instance id.
     */
    public static final String FIELD_ID_SEPARATOR = ";";

    public static final String DEFAULT_INFRADC_NAME = "InfraDC";

    /**
     * Sets the attribute value by resolving the output from the InfraDC Info object.
     *
     * @param instance the XML instance object tree
     * @param attrXmlName the xml attribute name
     * @param attrId the package internal attribute name
     * @return the final single attribute value object with value and maybe exception
     */
    public static AttributeValue setSingleAttribute(Element instance, String attrXmlName, String attrId) {
        final AttributeValue v = new com.zallador.cmp.provider.attribute.AttributeValue();
        v.setAttrID(attrId);
        String fieldValue = null;
        try {
            fieldValue = InfraDCXmlUtil.getAttributeValue(instance, attrXmlName);
        } catch (ModelException e) {
            v.setAttrException("InfraDCXmlUtil.getAttributeValue failed.");
        }
        // A missing or empty field becomes "" rather than null.
        if ((fieldValue == null) || fieldValue.isEmpty()) {
            v.setAttrValue(""); // it is valid to have an empty value
        } else {
            // After trimming, "true" and "false" become "1" and "0", the same encoding
            // ObjectStatus uses. Other values are passed through untrimmed.
            if ("true".equals(fieldValue.trim())) {
                v.setAttrValue("1");   // convert to internal representation
            } else if ("false".equals(fieldValue.trim())) {
                v.setAttrValue("0");
            } else {
                v.setAttrValue(fieldValue); // no need to convert, in this case everything is ok
            }
        }
        return v;
    }

}

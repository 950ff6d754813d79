package com.zallador.cmp.infradcprovider.attribute;

import com.zallador.cmp.provider.attribute.AttributeValue;

/**
 * Builds whole result arrays for cases where no single attribute could be looked up. Each entry
 * keeps the queried name at the same index, and the shared reason is its exception.
 */
public class AttributeValueBuilder {

    /**
     * Generates a array of AttributeValues with status = 0 and exception
     * set
     *
     * @param names array of Attribute names
     * @param reason the reason why there are all failed
     * @return array of values with status 0
     */
    public static com.zallador.cmp.provider.attribute.AttributeValue[] createFailedStatusResultList(String[] names, String reason) {
        // names must not be null. An empty array gives an empty result.
        com.zallador.cmp.provider.attribute.AttributeValue[] res = new com.zallador.cmp.provider.attribute.AttributeValue[names.length];
        for (int i = 0; i < names.length; i++) {
            res[i] = new com.zallador.cmp.provider.attribute.AttributeValue();
            res[i].setAttrID(names[i]);
            res[i].setAttrException(reason);
            // ObjectStatus is the only attribute that still carries a value. "0" marks the object
            // as down, and every other attribute stays null.
            if ("ObjectStatus".equals(names[i])) {
                res[i].setAttrValue("0"); // false
            } else {
                res[i].setAttrValue(null);
            }
        }
        return res;
    }

    
    /**
     * Generates a array of AttributeValues with status = 1 and exception
     * set
     *
     * @param names array of Attribute names
     * @param reason the reason why there are no values
     * @return array of values with status 1 and exceptions why there not values
     */
    public static com.zallador.cmp.provider.attribute.AttributeValue[] createSuccessEmptyResultList(String[] names, String reason) {
        com.zallador.cmp.provider.attribute.AttributeValue[] res = new com.zallador.cmp.provider.attribute.AttributeValue[names.length];
        for (int i = 0; i < names.length; i++) {
            res[i] = new com.zallador.cmp.provider.attribute.AttributeValue();
            res[i].setAttrID(names[i]);
            res[i].setAttrException(reason);
            // This has the same layout as the failed list, but ObjectStatus is "1", so the object
            // counts as up even though no values came back.
            if ("ObjectStatus".equals(names[i])) {
                res[i].setAttrValue("1");   // true
            } else {
                res[i].setAttrValue(null);
            }
        }
        return res;
    }

}

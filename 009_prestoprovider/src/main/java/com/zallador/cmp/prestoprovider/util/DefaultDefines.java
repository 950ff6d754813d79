/*
 * Holds one enum constant whose string value, "ObjectStatus", is read through get().
 */
package com.zallador.cmp.prestoprovider.util;

public enum DefaultDefines {

    ObjectStatusKey ("ObjectStatus");

    private String value;
    DefaultDefines (String value){
        this. value = value;
    }
    public String get (){
        return value;
    }

}

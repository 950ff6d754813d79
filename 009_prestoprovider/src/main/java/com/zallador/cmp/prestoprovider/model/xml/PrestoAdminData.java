package com.zallador.cmp.prestoprovider.model.xml;

/**
 * Class PrestoAdminData
 *
 *
 */
public class PrestoAdminData {

}

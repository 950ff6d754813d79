package com.zallador.cmp.prestoprovider.model.xml;

/**
 * Class PrestoSystemInfo
 *
 *
 */
public class PrestoSystemInfo {

}

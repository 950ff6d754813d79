package com.zallador.cmp.prestoprovider.model.xml;

/**
 * Class PrestoJvmMemoryStat
 *
 *
 */
public class PrestoJvmMemoryStat {

}

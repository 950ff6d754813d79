package com.zallador.cmp.prestoprovider.model.xml;

/**
 * Class PrestoJvmMemoryStatAdvanced
 *
 *
 */
public class PrestoJvmMemoryStatAdvanced {

}

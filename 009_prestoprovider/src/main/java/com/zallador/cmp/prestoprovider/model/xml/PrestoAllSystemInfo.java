/*
 * Holds the REST path of the getAllSystemInfo call and fields for the system info, JVM memory and
 * advanced JVM memory parts of its reply.
 */
package com.zallador.cmp.prestoprovider.model.xml;

/**
* Class PrestoAllSystemInfo
* 
* xml object for "http://<hostname>:<port>/presto/edge/api/rest/ManagementService/getAllSystemInfo"
*/

public class PrestoAllSystemInfo {

    private static final String REST_URL = "/presto/edge/api/rest/ManagementService/getAllSystemInfo";//$NON-NLS-1$

    private PrestoSystemInfo prestoSystemInfo;

    private PrestoJvmMemoryStat prestoJvmMemoryStat;

    private PrestoJvmMemoryStatAdvanced prestoJvmMemoryStatAdvanced;

}

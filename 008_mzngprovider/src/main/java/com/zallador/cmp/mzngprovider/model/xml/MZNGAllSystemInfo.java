/*
 * Declares a REST path constant and references to system info and JVM memory statistics objects.
 */
package com.zallador.cmp.mzngprovider.model.xml;

public class MZNGAllSystemInfo {
	private static final String REST_URL = "/mzng/edge/api/rest/ManagementService/getAllSystemInfo"; //$NON-NLS-1$

	private MZNGSystemInfo mzngSystemInfo;
	private MZNGJvmMemoryStat mzngJvmMemoryStat;
	private MZNGJvmMemoryStatAdvanced mzngJvmMemoryStatAdvanced;
}

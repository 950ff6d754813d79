// Stand-in for the messaging server's client library (admin API): the status of a realm's network interface.
package com.pcbsys.nirvana.nAdminAPI;

public class nInterfaceStatus {
	private final nInterface iface;

	nInterfaceStatus(nInterface iface) {
		this.iface = iface;
	}

	public nInterface getInterface() {
		return iface;
	}
}

// Stand-in for the messaging server's client library (admin API): the interfaces of a realm.
package com.pcbsys.nirvana.nAdminAPI;

import java.util.Vector;

public class nInterfaceManager {
	private final Vector<nInterfaceStatus> interfaces;

	nInterfaceManager(Vector<nInterfaceStatus> interfaces) {
		this.interfaces = interfaces;
	}

	public Vector<nInterfaceStatus> getInterfaces() {
		return new Vector<>(interfaces);
	}

	public nInterfaceStatus findInterface(String name) throws nAdminIllegalArgumentException {
		if (name == null) {
			throw new nAdminIllegalArgumentException("no interface name");
		}
		for (nInterfaceStatus status : interfaces) {
			if (status.getInterface().getName().equals(name)) {
				return status;
			}
		}
		return null;
	}
}

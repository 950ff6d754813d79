// Stand-in for the messaging server's client library (admin API): a network interface of a realm.
package com.pcbsys.nirvana.nAdminAPI;

public class nInterface {
	private final String name;
	private final String adapterAlias;

	nInterface(String name, String adapterAlias) {
		this.name = name;
		this.adapterAlias = adapterAlias;
	}

	public String getName() {
		return name;
	}

	public String getAdapaterAlias() {
		return adapterAlias;
	}
}

// Stand-in for the messaging server's client library (admin API): a data group of a realm.
package com.pcbsys.nirvana.nAdminAPI;

public class nDataGroupNode extends nContainer {
	private final nRealmNode realm;

	nDataGroupNode(nRealmNode realm, String name) {
		super(name, "/Data Groups/" + name);
		this.realm = realm;
	}

	public nRealmNode getRealmNode() {
		return realm;
	}
}

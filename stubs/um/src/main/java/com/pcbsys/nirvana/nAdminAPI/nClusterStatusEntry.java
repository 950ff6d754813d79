// Stand-in for the messaging server's client library (admin API): one member's entry in a cluster status.
package com.pcbsys.nirvana.nAdminAPI;

public class nClusterStatusEntry {
	private final String name;
	private final boolean online;

	nClusterStatusEntry(String name, boolean online) {
		this.name = name;
		this.online = online;
	}

	public String getName() {
		return name;
	}

	public boolean isOnline() {
		return online;
	}
}

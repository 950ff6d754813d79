// Stand-in for the messaging server's client library (admin API): the status of a cluster as its members report it.
package com.pcbsys.nirvana.nAdminAPI;

import java.util.List;

public class nClusterStatus {
	private final String name;
	private final String electedMaster;
	private final List<nClusterStatusEntry> entries;

	nClusterStatus(String name, String electedMaster, List<nClusterStatusEntry> entries) {
		this.name = name;
		this.electedMaster = electedMaster;
		this.entries = entries;
	}

	public String getName() {
		return name;
	}

	public Object getElectedMaster() {
		return electedMaster;
	}

	public int size() {
		return entries.size();
	}

	public nClusterStatusEntry getStatus(int index) {
		return entries.get(index);
	}
}

// Stand-in for the messaging server's client library (admin API): the container of a realm's data groups.
package com.pcbsys.nirvana.nAdminAPI;

public class nDataGroupsContainer extends nContainer {
	nDataGroupsContainer() {
		super("Data Groups", "/Data Groups");
	}

	public int getSize() {
		return children.size();
	}
}

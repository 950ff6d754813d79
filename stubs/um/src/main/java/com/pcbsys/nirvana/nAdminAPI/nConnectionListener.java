// Stand-in for the messaging server's client library (admin API): told of the connections a realm holds.
package com.pcbsys.nirvana.nAdminAPI;

public interface nConnectionListener {
	void add(nConnectionDetails details);

	void del(nConnectionDetails details);
}

// Stand-in for the messaging server's client library (admin API): told of changes in a cluster.
package com.pcbsys.nirvana.nAdminAPI;

public interface nClusterEventListener {
	void memberAdded(nRealmNode node);

	void memberDeleted(nRealmNode node);

	void quorumReached(nRealmNode node);

	void quorumLost();

	void statusUpdate(nClusterStatus status);

	void stateChange(nRealmNode node, String state);

	void report(String source, String message);
}

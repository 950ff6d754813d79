// Stand-in for the messaging server's client library (admin API): a cluster of realms; each member is a realm node of its own connection.
package com.pcbsys.nirvana.nAdminAPI;

import java.util.ArrayList;
import java.util.List;

public class nClusterNode extends nContainer {
	private final boolean online;
	private final boolean quorum;
	private final List<nClusterEventListener> listeners = new ArrayList<>();

	nClusterNode(String name, String alias, boolean online, boolean quorum, List<nRealmNode> members) {
		super(name, "/" + name);
		this.aliasName = alias;
		this.online = online;
		this.quorum = quorum;
		children.addAll(members);
	}

	public boolean isOnline() {
		return online;
	}

	public boolean hasquorum() {
		return quorum;
	}

	/** The stand-in's cluster does not change while it is watched, so listeners hear nothing. */
	public void addListener(nClusterEventListener listener) {
		listeners.add(listener);
	}

	public void close() {
		listeners.clear();
		for (nNode member : children) {
			((nRealmNode) member).close();
		}
	}
}

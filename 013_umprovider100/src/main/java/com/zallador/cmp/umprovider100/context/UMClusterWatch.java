/*
 * Tracks whether the UM cluster behind the given cluster node has changed since the flag was last
 * cleared. The constructor registers this object as a listener on that node, so callbacks can
 * start arriving as soon as it is built. Membership, quorum, status and state callbacks with a
 * non-null argument, and every quorum loss, set one shared flag. Callers poll the flag with
 * isUpdated and can clear it with setUpdated.
 */
package com.zallador.cmp.umprovider100.context;

import com.pcbsys.nirvana.nAdminAPI.nClusterEventListener;
import com.pcbsys.nirvana.nAdminAPI.nClusterNode;
import com.pcbsys.nirvana.nAdminAPI.nClusterStatus;
import com.pcbsys.nirvana.nAdminAPI.nClusterStatusEntry;
import com.pcbsys.nirvana.nAdminAPI.nRealmNode;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class UMClusterWatch implements nClusterEventListener {

	private static final Logger LOG = LogManager.getLogger(UMClusterWatch.class);
	private nClusterNode clusterNode;
	/**
	 * Volatile so that a value written inside a listener callback is seen by any other thread that
	 * reads isUpdated.
	 */
	private volatile boolean updated = false;

	public UMClusterWatch(nClusterNode clusterNode) {
		this.clusterNode = clusterNode;
		this.clusterNode.addListener(this);
	}

	public void memberAdded(nRealmNode node) {
		if (node == null) {
			return;
		}
		LOG.debug("Member added to cluster " + node.getName());
		updated = true;
	}

	public void memberDeleted(nRealmNode node) {
		if (node == null) {
			return;
		}
		LOG.debug("Member deleted from cluster " + node.getName());
		updated = true;
	}

	public void quorumReached(nRealmNode masterNode) {
		if (masterNode == null) {
			return;
		}
		LOG.debug("cluster quorum reach, master - " + masterNode.getName());
		updated = true;
	}

	public void quorumLost() {
		LOG.debug("cluster quorum lost");
		updated = true;
	}

	public void statusUpdate(nClusterStatus update) {
		if (update == null) {
			return;
		}
		// The flag is set before the logging loop, so it stays set even if reading an entry
		// throws.
		updated = true;
		LOG.debug("Cluster status changed for " + clusterNode.getAliasName());
		LOG.debug(update.getName() + " elected Master = " + update.getElectedMaster());
		// Entries are read by index from 0 to size() - 1.
		for (int x = 0; x < update.size(); x++) {
			nClusterStatusEntry entry = update.getStatus(x);
			LOG.debug("*******" + entry.getName() + " Online = " + entry.isOnline());
		}
	}

	public void stateChange(nRealmNode node, String newState) {
		if (node == null) {
			return;
		}
		LOG.debug("Node " + node.getName() + " changed state to " + newState);
		updated = true;
	}

	/**
	 * Report callbacks are accepted but ignored and do not set the flag.
	 */
	public void report(String source, String message) {
	}

	public boolean isUpdated() {
		return updated;
	}

	public void setUpdated(boolean updated) {
		this.updated = updated;
	}

}

/*
 * Registers itself as a listener on a cluster node and turns cluster events into one change flag.
 * Member additions and removals, quorum gained or lost, status updates and node state changes each
 * log at debug level and set the flag, while report messages are ignored. A caller polls isUpdated
 * and clears the flag with setUpdated, so the flag only records that something changed since the
 * last reset, not what changed.
 */
package com.zallador.cmp.umprovider.context;

import com.pcbsys.nirvana.nAdminAPI.nClusterEventListener;
import com.pcbsys.nirvana.nAdminAPI.nClusterNode;
import com.pcbsys.nirvana.nAdminAPI.nClusterStatus;
import com.pcbsys.nirvana.nAdminAPI.nClusterStatusEntry;
import com.pcbsys.nirvana.nAdminAPI.nRealmNode;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class UMClusterWatch implements nClusterEventListener {

	private static final Logger LOG = LogManager.getLogger(UMClusterWatch.class);
	private nClusterNode clusterNode = null;
	/**
	 * Volatile so that a write made inside a callback is seen by whichever thread polls isUpdated;
	 * once set, only setUpdated clears it.
	 */
	private volatile boolean updated = false;
	
	public UMClusterWatch(nClusterNode clusterNode) {
		this.clusterNode = clusterNode;
		// Registration happens inside the constructor, so this object is handed to the cluster
		// node before construction finishes; a null clusterNode throws NullPointerException here.
		this.clusterNode.addListener(this);
	}
	
	/* (non-Javadoc)
	 * @see com.pcbsys.nirvana.nAdminAPI.nClusterEventListener#memberAdded(com.pcbsys.nirvana.nAdminAPI.nRealmNode)
	 */
	@Override
	public void memberAdded(nRealmNode realm) {
		// A null realm is dropped without setting the flag, whereas quorumLost sets it
		// unconditionally.
		if ( realm == null) return;
		LOG.debug("Member added to cluster " + realm.getName());
		updated = true;
	}

	/* (non-Javadoc)
	 * @see com.pcbsys.nirvana.nAdminAPI.nClusterEventListener#memberDeleted(com.pcbsys.nirvana.nAdminAPI.nRealmNode)
	 */
	@Override
	public void memberDeleted(nRealmNode realm) {
		if ( realm == null) return;
		LOG.debug("Member deleted from cluster " + realm.getName());
		updated = true;
	}

	/* (non-Javadoc)
	 * @see com.pcbsys.nirvana.nAdminAPI.nClusterEventListener#quorumReached(com.pcbsys.nirvana.nAdminAPI.nRealmNode)
	 */
	@Override
	public void quorumReached(nRealmNode master) {
		if ( master == null) return;
		LOG.debug("cluster quorum reach, master - " + master.getName());
		updated = true;
	}

	/* (non-Javadoc)
	 * @see com.pcbsys.nirvana.nAdminAPI.nClusterEventListener#quorumLost()
	 */
	@Override
	public void quorumLost() {
		LOG.debug("cluster quorum lost");
		updated = true;
	}

	/* (non-Javadoc)
	 * @see com.pcbsys.nirvana.nAdminAPI.nClusterEventListener#report(java.lang.String, java.lang.String)
	 */
	@Override
	public void report(String source, String message) {

	}

	/* (non-Javadoc)
	 * @see com.pcbsys.nirvana.nAdminAPI.nClusterEventListener#statusUpdate(com.pcbsys.nirvana.nAdminAPI.nClusterStatus)
	 */
	@Override
	public void statusUpdate(nClusterStatus status) {
		if ( status == null) return;
		// The flag is set before the per-member logging, so it is already true even if reading an
		// entry fails later in the loop.
		updated = true;
		LOG.debug("Cluster status changed for " + clusterNode.getAliasName());
		LOG.debug( status.getName() + " elected Master = " + status.getElectedMaster());
		// Walks the status entries by index from 0 to size()-1 and logs each member's name and
		// online state.
		for (int x = 0; x < status.size(); x ++) {
			nClusterStatusEntry nodeStatus = status.getStatus(x);
			LOG.debug("*******" + nodeStatus.getName() + " Online = " + nodeStatus.isOnline());
		}
	}
	
	/* (non-Javadoc)
	 * @see com.pcbsys.nirvana.nAdminAPI.nClusterEventListener#stateChange(com.pcbsys.nirvana.nAdminAPI.nRealmNode, java.lang.String)
	 */
	@Override
	public void stateChange(nRealmNode node, String state) {
		if ( node == null ) return;
		LOG.debug("Node " + node.getName() + " changed state to " + state);
		updated = true;
	}

	/**
	 * @return the updated
	 */
	public boolean isUpdated() {
		return updated;
	}

	/**
	 * @param updated the updated to set
	 */
	public void setUpdated(boolean updated) {
		this.updated = updated;
	}


}

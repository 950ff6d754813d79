/*
 * Reports whether the cluster from the monitoring context has at least one connected member, and
 * records the attempt on the context's ping object. The ping is started before the cluster lookup
 * and stopped on every path, so its timing covers both the lookup and the member scan.
 */
package com.zallador.cmp.umprovider100.ping;

import com.pcbsys.nirvana.nAdminAPI.nClusterNode;
import com.pcbsys.nirvana.nAdminAPI.nRealmNode;
import com.zallador.cmp.provider.context.PingObject;
import com.zallador.cmp.provider.ping.PingException;
import com.zallador.cmp.umprovider100.context.UMMonitoringContext;

import java.util.Enumeration;

public class UMClusterProviderPing {
	private UMMonitoringContext umContext;

	public UMClusterProviderPing(UMMonitoringContext monitoringContext) {
		this.umContext = monitoringContext;
	}

	public boolean ping() throws PingException {
		PingObject pingObject = umContext.getPingObject();
		pingObject.startPing();
		boolean pingResult = false;
		try {
			// A null cluster node leaves the result false, so it counts as a failed ping and not
			// as an error.
			nClusterNode cnode = umContext.getOrCreateClusterNode();
			if (cnode != null) {
				// the cluster is reachable if at least one member is connected
				Enumeration<nRealmNode> memberNodes = cnode.getNodes();
				while (memberNodes.hasMoreElements()) {
					nRealmNode node = memberNodes.nextElement();
					if (node.isConnected()) {
						pingResult = true;
						break;
					}
				}
			}
			pingObject.stopPing(pingResult ? PingObject.State.PING_SUCCESS : PingObject.State.PING_FAIL);
		} catch (Exception ex) {
			// Marks the ping failed with its cause before wrapping it, so callers see the failure
			// on the ping object and as the thrown PingException.
			pingObject.stopPing(PingObject.State.PING_FAIL, ex);
			throw new PingException(ex);
		}
		return pingResult;
	}
}

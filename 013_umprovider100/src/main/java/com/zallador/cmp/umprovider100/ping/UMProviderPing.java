/*
 * Checks whether the realm node held by the monitoring context is connected, and times the check
 * through the context's ping object, which is stopped with success, failure, or the causing
 * exception.
 */
package com.zallador.cmp.umprovider100.ping;

import com.pcbsys.nirvana.nAdminAPI.nRealmNode;
import com.zallador.cmp.provider.context.PingObject;
import com.zallador.cmp.provider.ping.PingException;
import com.zallador.cmp.umprovider100.context.UMMonitoringContext;

public class UMProviderPing {
	UMMonitoringContext monitoringContext;

	public UMProviderPing(UMMonitoringContext aMonitoringContext) {
		this.monitoringContext = aMonitoringContext;
	}
	
	public boolean ping() throws PingException {
		PingObject pingObject = monitoringContext.getPingObject();
		pingObject.startPing();
		boolean pingResult = false;
		try {
			// If getting or querying the realm node fails, including a null node, the catch below
			// marks the ping failed and rethrows it as PingException.
			nRealmNode rnode = monitoringContext.getOrCreateRealmNode();
			pingResult = rnode.isConnected();
			pingObject.stopPing(pingResult ? PingObject.State.PING_SUCCESS : PingObject.State.PING_FAIL);
		} catch (Exception ex) {
			pingObject.stopPing(PingObject.State.PING_FAIL, ex);
			throw new PingException(ex);
		}
		return pingResult;
	}
}

/*
 * Checks that the event routing provider can be reached by calling the monitoring context's ping
 * between start and stop calls on the context's ping object, so each attempt is recorded as
 * success or failure.
 */
package com.zallador.cmp.eventroutingprovider.ping;

import com.zallador.cmp.eventroutingprovider.context.EventRoutingMonitoringContext;
import com.zallador.cmp.provider.context.PingObject;
import com.zallador.cmp.provider.ping.PingException;

/**
 * 
 * This class provides the functionality to check the availability of event routing provider to connect to. 
 * 
 *
 */
public class EventRoutingProviderPing {
	
	EventRoutingMonitoringContext monitoringContext;

	public EventRoutingProviderPing(EventRoutingMonitoringContext monitoringContext) {
		this.monitoringContext = monitoringContext;
	}

	public boolean ping()throws PingException {
		boolean pingStatus = false;
		PingObject pingObject = monitoringContext.getPingObject();
		// Runs before the try, so a failure here is thrown as is, with no stop call.
		pingObject.startPing();
		try {
			pingStatus = monitoringContext.ping();
			pingObject.stopPing(pingStatus ? PingObject.State.PING_SUCCESS
					: PingObject.State.PING_FAIL);
			return pingStatus;
		} catch (Exception e) {
			// Records the failure with its cause, then rethrows it wrapped as a PingException.
			pingObject.stopPing(PingObject.State.PING_FAIL,
					e);
			throw new PingException(e);
		}
	}
}

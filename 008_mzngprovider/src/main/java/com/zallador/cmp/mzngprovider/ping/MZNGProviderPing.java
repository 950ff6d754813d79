package com.zallador.cmp.mzngprovider.ping;

import com.zallador.cmp.mzngprovider.context.MZNGMonitoringContext;
import com.zallador.cmp.provider.context.PingObject;
import com.zallador.cmp.provider.ping.PingException;

public class MZNGProviderPing {

	MZNGMonitoringContext monitoringContext;

	public MZNGProviderPing(MZNGMonitoringContext monitoringContext) {
		this.monitoringContext = monitoringContext;
	}
	
	/**
	 * Executes ping on provider
	 * @return True - if ping is ok, otherwise False
	 * @throws PingException if the ping check threw an exception
	 */
	public boolean ping() throws PingException {
        final PingObject pingObject = monitoringContext.getPingObject();
		// Started before the try so that every outcome below stops it exactly once.
		pingObject.startPing();
		try {
			final boolean pingResult = monitoringContext.ping();
			pingObject.stopPing(pingResult ? PingObject.State.PING_SUCCESS : PingObject.State.PING_FAIL);
			return pingResult;
		} catch (final Exception e) {
			// A thrown check counts as a failure; the cause is recorded, then rethrown wrapped.
			pingObject.stopPing(PingObject.State.PING_FAIL, e);
			throw new PingException(e);
		}
	}
	
}

/*
 * Checks provider liveness by calling the context's ping and looking for an alive status tag in
 * the reply, recording the outcome on the context's ping object.
 */
package com.zallador.cmp.mwsprovider.ping;

import com.zallador.cmp.mwsprovider.context.MWSMonitoringContext;
import com.zallador.cmp.provider.context.PingObject;
import com.zallador.cmp.provider.ping.PingException;

public class MWSProviderPing {
	
	MWSMonitoringContext monitoringContext;
	
	public MWSProviderPing(MWSMonitoringContext monitoringContext) {
		this.monitoringContext = monitoringContext;
	}
	
	public boolean ping() throws PingException
	{
		PingObject pingObject = monitoringContext.getPingObject();
		pingObject.startPing();
		boolean pingResult= false;
		try
		{							
			String response=monitoringContext.ping();
			// A reply without this exact tag returns false and does not throw.
			pingResult = response.contains("<status>alive</status>");
			pingObject.stopPing(pingResult ?PingObject.State.PING_SUCCESS :PingObject.State.PING_FAIL);
			return pingResult;
		}
		catch(Exception e)
		{
			pingObject.stopPing(PingObject.State.PING_FAIL,e);
			// Any failure, including a null reply, is recorded as PING_FAIL before it is rethrown.
			throw new PingException(e);	
		}
	}
}

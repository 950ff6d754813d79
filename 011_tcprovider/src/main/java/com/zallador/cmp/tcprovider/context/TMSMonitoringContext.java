/*
 * Holds a TCInputContext, refused when null, as a MonitoringContext; CacheManagerModel fetches
 * data through the TMS web service client for this class, as for any context other than the direct
 * one.
 */
package com.zallador.cmp.tcprovider.context;

import com.zallador.cmp.provider.context.MonitoringContext;
import com.zallador.cmp.tcprovider.model.ModelDefines;

public class TMSMonitoringContext extends MonitoringContext {
	
	private TCInputContext inputContext;
	
	public TMSMonitoringContext(TCInputContext context) {
		if (context == null) {
			throw new IllegalArgumentException(ModelDefines.messageFormatter.getFormattedMessage("CMPTCME0007"));
		}		
		inputContext = context;
	}
	
	
	@Override
	public TCInputContext getInputToContext() {
		return inputContext;
	}

	public void destroyContext() {
		//no action is needed in this context
	}

	@Override
	public String getInstanceID() {
		if (inputContext != null) {
			// Same host:port.connectionName form as the direct context; CacheManagerModel puts it
			// in IDs whose connection type is not "Direct".
			return inputContext.getHost() + ":" + inputContext.getPort() + "." + inputContext.getConnectionName();
		}		
		return null;
	}

}

/*
 * Wraps the caller's ApamaInputContext as the monitoring context that Apama models are built from.
 * The constructor rejects null, so getInstanceID yields host:port, which model IDs embed as their
 * middle segment.
 */
package com.zallador.cmp.apamaprovider.context;

import com.zallador.cmp.apamaprovider.model.ModelDefines;
import com.zallador.cmp.provider.context.MonitoringContext;

public class ApamaMonitoringContext extends MonitoringContext {

	private ApamaInputContext inputContext = null;

	public ApamaMonitoringContext(ApamaInputContext context) {
		if (context == null) {
			throw new IllegalArgumentException(
					ModelDefines.messageFormatter.getFormattedMessage("CMPAPME0007"));
		} else {
			this.inputContext = context;
		}
	}

	@Override
	public ApamaInputContext getInputToContext() {
		return this.inputContext;
	}

	public String getInstanceID() {
		String id = null;
		if (this.inputContext != null)
			id = this.inputContext.getHost() + ":" + this.inputContext.getPort();
		return id;
	}

	public void destroyContext() {
	}
}

/*
 * Checks connectivity by requesting the info path under the monitoring context's base URL and
 * recording the outcome on the context's PingObject. The ping is started before the request and
 * stopped with a success or fail state once it finishes.
 */
package com.zallador.cmp.infradcprovider.ping;

import com.zallador.cmp.infradcprovider.context.InfraDCInputContext;
import com.zallador.cmp.infradcprovider.context.InfraDCMonitoringContext;
import com.zallador.cmp.infradcprovider.util.InfraDCWebServiceClient;
import com.zallador.cmp.provider.context.PingObject;

import java.io.IOException;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class InfraDCProviderPing {

	private static final Logger LOG = LogManager.getLogger(InfraDCProviderPing.class);

	InfraDCMonitoringContext monitoringContext;

	/**
	 * Constructor
	 *
	 * @param monitoringContext
	 */
	public InfraDCProviderPing(InfraDCMonitoringContext monitoringContext) {
		this.monitoringContext = monitoringContext;
	}

	/**
	 * This method pings InfraDC for valid connectivity
	 *
	 * @return boolean
	 * @throws IOException
	 */
	public boolean ping() throws IOException {


		InfraDCInputContext input = monitoringContext.getInputToContext();

		String url = input.getUrl() + InfraDCWebServiceClient.INFO_REQUEST_PATH;
		LOG.trace("Ping request url is " +url);

		InfraDCInputContext inputContext = new InfraDCInputContext(url);
		PingObject pingObject = monitoringContext.getPingObject();
		pingObject.startPing();
		boolean pingResult = false;
		try {
			// isResponseOK returns false for any non-200 reply, so only an HTTP 200 counts as
			// PING_SUCCESS.
			pingResult = InfraDCWebServiceClient.getInstance().isResponseOK(inputContext);
			pingObject.stopPing(pingResult ? PingObject.State.PING_SUCCESS : PingObject.State.PING_FAIL);
		} catch (IOException e) {
			// The failure and its cause are recorded on the PingObject before the exception is
			// rethrown wrapped, so callers still see the I/O error.
			pingObject.stopPing(PingObject.State.PING_FAIL, e);
			throw new IOException(e);
		}

		return pingResult;
	}

}

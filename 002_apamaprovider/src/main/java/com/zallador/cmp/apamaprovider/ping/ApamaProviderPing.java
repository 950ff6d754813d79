package com.zallador.cmp.apamaprovider.ping;

import com.zallador.cmp.apamaprovider.context.ApamaMonitoringContext;
import com.zallador.cmp.apamaprovider.util.ApamaWebServiceClient;
import com.zallador.cmp.provider.context.PingObject;

import java.io.IOException;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class ApamaProviderPing {

	private static final Logger LOG = LogManager.getLogger(ApamaProviderPing.class);

	ApamaMonitoringContext monitoringContext;

	/**
	 * Constructor
	 *
	 * @param monitoringContext
	 */
	public ApamaProviderPing(ApamaMonitoringContext monitoringContext) {
		this.monitoringContext = monitoringContext;
	}

	/**
	 * This method pings the correlator for valid connectivity, timing the request on the
	 * context's ping object.
	 *
	 * @return boolean
	 * @throws IOException
	 */
	public boolean ping() throws IOException {

		LOG.trace("Ping correlator " + monitoringContext.getInstanceID());
		PingObject pingObject = monitoringContext.getPingObject();
		pingObject.startPing();
		boolean pingResult = false;
		try {
			pingResult = ApamaWebServiceClient.getInstance().isResponseOK(monitoringContext.getInputToContext());
			// A non-200 status is recorded as a failed ping without an exception.
			pingObject.stopPing(pingResult ? PingObject.State.PING_SUCCESS : PingObject.State.PING_FAIL);
		} catch (IOException e) {
			pingObject.stopPing(PingObject.State.PING_FAIL, e);
			throw new IOException(e);
		}

		return pingResult;
	}

}

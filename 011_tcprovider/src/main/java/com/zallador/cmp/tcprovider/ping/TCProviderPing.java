package com.zallador.cmp.tcprovider.ping;

import com.zallador.cmp.provider.context.MonitoringContext;
import com.zallador.cmp.provider.context.PingObject;
import com.zallador.cmp.tcprovider.context.DirectMonitoringContext;
import com.zallador.cmp.tcprovider.context.TCInputContext;
import com.zallador.cmp.tcprovider.context.TMSMonitoringContext;
import com.zallador.cmp.tcprovider.util.AbstractWebServiceClient;
import com.zallador.cmp.tcprovider.util.direct.DirectWebServiceClient;
import com.zallador.cmp.tcprovider.util.tms.TMSWebServiceClient;

import java.io.IOException;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * This class is used for the actual pinging of the endpoint.
 */
public class TCProviderPing {

    /**
     * Used for logging.
     */
    private static final Logger LOG = LogManager.getLogger(TCProviderPing.class);

    /**
     * This variable is used later for starting ping, sending ping request and producing results.
     *
     */
    MonitoringContext monitoringContext;

    /**
     * Constructor of the {@code TCProviderPing} instance.
     *
     * @param monitoringContext the monitoring context.
     *
     */
    public TCProviderPing(MonitoringContext monitoringContext) {
        this.monitoringContext = monitoringContext;
    }

    /**
     * This method is used for the actual ping the endpoint.
     *
     * @return Boolean value true - successful ping, false - unsuccessful ping.
     *
     * @throws IOException in case of an error with IO communication.
     */
    public boolean ping() throws IOException {

        PingObject pingObject = monitoringContext.getPingObject();
        // The ping is marked as started before any request, so its duration covers building the
        // URL and the HTTP call. Every path leaving the try must record a stop state.
        pingObject.startPing();

        boolean pingResult = false;
        try {

            // Any context that is not a DirectMonitoringContext is cast to TMSMonitoringContext;
            // the two differ only in the agents path appended to the base URL.
            if (monitoringContext instanceof DirectMonitoringContext) {

                TCInputContext input =
                        ((DirectMonitoringContext)monitoringContext).getInputToContext();
                String url = input.getUrl() + AbstractWebServiceClient.DIRECT_AGENT_REQUEST_PATH;
                LOG.trace("Ping request url is " + url);
                pingResult = DirectWebServiceClient.getInstance().isResponseOK(input, url);

            } else {

                TCInputContext input =
                        ((TMSMonitoringContext)monitoringContext).getInputToContext();
                String url = input.getUrl() + AbstractWebServiceClient.TMS_AGENT_REQUEST_PATH;
                LOG.trace("Ping request url is " + url);
                pingResult = TMSWebServiceClient.getInstance().isResponseOK(input, url);
            }

            // A false result is a completed ping with state PING_FAIL, not an exception.
            pingObject.stopPing(pingResult ? PingObject.State.PING_SUCCESS : PingObject.State.PING_FAIL);
            return pingResult;

        } catch (IOException e) {
            // The failure and its cause are recorded before rethrowing, so the ping object is
            // closed even when the caller aborts.
            pingObject.stopPing(PingObject.State.PING_FAIL, e);
            throw new IOException(e);
        }
    }

}

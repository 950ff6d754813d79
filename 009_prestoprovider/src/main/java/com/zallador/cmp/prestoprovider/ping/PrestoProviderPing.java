/*
 * Times a ping of the Presto monitoring context on that context's ping object. startPing runs
 * before the ping, and stopPing runs after it with a success or failure state. If the ping throws,
 * the exception is recorded on the ping object as a failure and then rethrown wrapped in a
 * PingException.
 */
package com.zallador.cmp.prestoprovider.ping;

import com.zallador.cmp.prestoprovider.context.PrestoMonitoringContext;
import com.zallador.cmp.provider.context.PingObject;
import com.zallador.cmp.provider.ping.PingException;

public class PrestoProviderPing {

    PrestoMonitoringContext monitoringContext;

    public PrestoProviderPing(PrestoMonitoringContext monitoringContext) {
        this.monitoringContext = monitoringContext;
    }

    /**
     * Pings the Presto monitoring context and records the outcome on its ping object. If success returns true.
     */
    public boolean ping() throws PingException {
        PingObject pingObject = monitoringContext.getPingObject();
        pingObject.startPing();
        boolean pingResult = false;
        try {
            pingResult = monitoringContext.ping();
            pingObject.stopPing(pingResult ? PingObject.State.PING_SUCCESS : PingObject.State.PING_FAIL);
            return pingResult;
        } catch (Exception e1) {
            pingObject.stopPing(PingObject.State.PING_FAIL, e1);
            throw new PingException(e1);
        }
    }
}

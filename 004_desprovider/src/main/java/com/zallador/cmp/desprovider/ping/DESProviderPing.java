/*
 * Brackets each ping of the monitoring context with startPing and stopPing on the context's
 * PingObject, so the outcome of the attempt is recorded there.
 */
package com.zallador.cmp.desprovider.ping;

import com.zallador.cmp.desprovider.context.DESMonitoringContext;
import com.zallador.cmp.provider.context.PingObject;
import com.zallador.cmp.provider.ping.PingException;

/**
 * Pings the {@link DESMonitoringContext} and records the outcome on its
 * {@link PingObject}.
 */
public class DESProviderPing {
    DESMonitoringContext monitoringContext;

    public DESProviderPing(DESMonitoringContext monitoringContext) {
        this.monitoringContext = monitoringContext;
    }

    /**
     * A false result is recorded as PING_FAIL and returned normally, while any exception is
     * recorded with its cause and rethrown wrapped in PingException.
     */
    public boolean ping() throws PingException {
        PingObject pingObject = this.monitoringContext.getPingObject();
        pingObject.startPing();

        try {
            boolean reachable = monitoringContext.ping();
            pingObject.stopPing(reachable ? PingObject.State.PING_SUCCESS : PingObject.State.PING_FAIL);
            return reachable;
        } catch (Exception e) {
            pingObject.stopPing(PingObject.State.PING_FAIL, e);
            throw new PingException(e);
        }
    }
}

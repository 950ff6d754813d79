package com.zallador.cmp.infradcprovider.context;

import com.zallador.cmp.infradcprovider.InfraDCErrorKeys;
import com.zallador.cmp.infradcprovider.ResourceMessageFormatter;
import com.zallador.cmp.infradcprovider.ping.InfraDCProviderPing;
import com.zallador.cmp.provider.context.MonitoringContext;
import com.zallador.cmp.provider.ping.PingException;

/**
 * The infra-dc monitoring context.
 *
 */
public class InfraDCMonitoringContext extends MonitoringContext {

    /** The input parameters as context. */
    private InfraDCInputContext inputContext;

    /**
     * Creates the monitoring context.
     *
     * @param context The infra-dc input context with all information about meta model types.
     */
    public InfraDCMonitoringContext(InfraDCInputContext context) {
        // inputContext is only set here and is never null afterwards.
        if (context == null) {
            throw new IllegalArgumentException(ResourceMessageFormatter.get(InfraDCErrorKeys.CMPIDCE0007));
        }
        this.inputContext = context;
    }

    /**
     * Returns the input to the context.
     *
     * @return the context with the parameters.
     */
    @Override
    public InfraDCInputContext getInputToContext() {
        return this.inputContext;
    }

    /**
     * Returns the unique instance id.
     *
     * @return the instance id for this context.
     */
    public String getInstanceID() {
        if (this.inputContext != null) {
            String infraDCName = this.inputContext.getInfraDCName();
            // For host h, port 8080 and name dc1 this gives "h:8080;dc1". Without a name it gives
            // "h:8080".
            if (infraDCName != null) {
                return this.inputContext.getHost() + ":" + this.inputContext.getPort() + ";"
                        + this.inputContext.getInfraDCName();
            }
            return this.inputContext.getHost() + ":" + this.inputContext.getPort();
        }
        return null;
    }

    public void destroyContext() {
    }

    /**
     * Executes a ping of the infra-dc context.
     *
     * @return The result of the ping.
     * @throws PingException if anything goes wrong.
     */
    public boolean ping() throws PingException {
        // Any failure, including building the ping object, is wrapped, so callers only ever see
        // PingException.
        try {
            InfraDCProviderPing infradcPing = new InfraDCProviderPing(this);
            return infradcPing.ping();
        } catch (Exception ex) {
            throw new PingException(ex);
        }
    }
}

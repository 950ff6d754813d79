package com.zallador.cmp.infradcprovider.model;

import com.zallador.cmp.infradcprovider.InfraDCErrorKeys;
import com.zallador.cmp.infradcprovider.ResourceMessageFormatter;
import com.zallador.cmp.infradcprovider.context.InfraDCMonitoringContext;
import com.zallador.cmp.infradcprovider.ping.InfraDCProviderPing;
import com.zallador.cmp.provider.context.MonitoringContextException;
import com.zallador.cmp.provider.model.ManagedModel;
import com.zallador.cmp.provider.model.ModelException;

import java.io.IOException;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Handles the infra-dc provider model.
 */
public class InfraDCModelInstance {

    private static final Logger LOG = LogManager.getLogger(InfraDCModelInstance.class);

    /** The monitoring context. */
    private InfraDCMonitoringContext context;

    /**
     * Create the infra-dc model instance.
     *
     * @param context the monitoring context for this infra-dc
     * @throws ModelException if any problem occur
     */
    public InfraDCModelInstance(InfraDCMonitoringContext context) throws ModelException {
        // This throws ModelException rather than IllegalArgumentException, in line with the
        // declared throws of this class.
        if (context == null) {
            throw new ModelException(ResourceMessageFormatter.get(InfraDCErrorKeys.CMPIDCE0007));
        }
        this.context = context;
    }

    /**
     * Gets the managed model.
     *
     * <B>Note:</B> If not available a null is returned.
     *
     * @return the managed model
     * @throws ModelException if any problem occur
     * @throws MonitoringContextException if the monitoring context is not usable
     * @throws java.io.IOException if any problem with webservices occur
     */
    public ManagedModel getModelInstances() throws ModelException, MonitoringContextException, IOException {
        InfraDCProviderPing pingProvider = new InfraDCProviderPing(this.context);
        // Discovery only proceeds after a successful ping. An unreachable Infra-DC yields null,
        // not an empty model, so callers must check for null.
        if (!pingProvider.ping()) {
            LOG.trace("Ping failed for context " + this.context.getInstanceID());
            return null;
        }
        ManagedModel discoveryModel = new ManagedModel();
        discoveryModel.setManagedModelID("infradcManagedModel");
        // The managed model holds exactly one instance, the server model, and that instance is
        // also its root.
        createAndAddInfraDCServerModel(discoveryModel);
        return discoveryModel;
    }

    /**
     * Creates the infra-dc server model instance and adds it to the managed model.
     *
     * @param infradcDiscoveryModel the infra-dc discovery model
     * @return the infra-dc server model instance
     * @throws ModelException if any problem occur
     * @throws MonitoringContextException if the monitoring context is not usable
     */
    private InfraDCServerModel createAndAddInfraDCServerModel(ManagedModel infradcDiscoveryModel)
            throws ModelException, MonitoringContextException {
        InfraDCServerModel serverModel = new InfraDCServerModel(this.context);
        infradcDiscoveryModel.addModelInstance(serverModel.getModelInstance());
        // The added instance and the root id come from the same server model, so they always
        // match.
        infradcDiscoveryModel.setRootInstanceID(serverModel.getModelInstanceID());
        return serverModel;
    }
}

/*
 * Drives discovery for one monitoring context and fills a ManagedModel with instances and
 * relations. It pings first, then reads the agents response to set agentType, and then walks the
 * meta-model's types, calling one add method for each type it recognises. Connection, cache
 * manager and cache instances are added for any agent. TSA and TSA server instances are added only
 * for TSA agents, and Ehcache instances only for Ehcache agents. Each add method chooses the
 * Direct or TMS web service client by the context's class, and the TMS path narrows the response
 * to the node for the connection name.
 */
package com.zallador.cmp.tcprovider.model;

import static com.zallador.cmp.tcprovider.model.ModelDefines.AGENT_TYPE_EHCACHE;
import static com.zallador.cmp.tcprovider.model.ModelDefines.AGENT_TYPE_TSA;
import static com.zallador.cmp.tcprovider.model.ModelDefines.MODELTYPE_TC_CACHE;
import static com.zallador.cmp.tcprovider.model.ModelDefines.MODELTYPE_TC_CACHE_MANAGER;
import static com.zallador.cmp.tcprovider.model.ModelDefines.MODELTYPE_TC_CONNECTION;
import static com.zallador.cmp.tcprovider.model.ModelDefines.MODELTYPE_TC_EHCACHE;
import static com.zallador.cmp.tcprovider.model.ModelDefines.MODELTYPE_TC_TSA;
import static com.zallador.cmp.tcprovider.model.ModelDefines.MODELTYPE_TC_TSA_SERVER;
import static com.zallador.cmp.tcprovider.util.TCJsonUtil.hasResult;

import com.zallador.cmp.provider.context.MonitoringContext;
import com.zallador.cmp.provider.context.MonitoringContextException;
import com.zallador.cmp.provider.metamodel.MetaModelException;
import com.zallador.cmp.provider.metamodel.MetaModelType;
import com.zallador.cmp.provider.model.ManagedModel;
import com.zallador.cmp.provider.model.ModelException;
import com.zallador.cmp.tcprovider.context.DirectMonitoringContext;
import com.zallador.cmp.tcprovider.context.TCInputContext;
import com.zallador.cmp.tcprovider.metamodel.TCMetaModel;
import com.zallador.cmp.tcprovider.ping.TCProviderPing;
import com.zallador.cmp.tcprovider.util.TCJsonUtil;
import com.zallador.cmp.tcprovider.util.direct.DirectWebServiceClient;
import com.zallador.cmp.tcprovider.util.tms.TMSWebServiceClient;

import java.io.IOException;
import java.util.List;
import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class TCModelInstance {

    private static final Logger LOG = LogManager.getLogger(TCModelInstance.class);
    /**
     * Set by findAgentType to AGENT_TYPE_TSA or AGENT_TYPE_EHCACHE and read by the add methods. It
     * stays null when neither label is found, and it is never reset, so a later call that matches
     * neither keeps the earlier value.
     */
    private String agentType;

    private MonitoringContext context;

    /**
     * A null context is refused here with a ModelException, so later methods use context without
     * checking it.
     */
    public TCModelInstance(MonitoringContext context) throws ModelException {

        if (context == null)
            throw new ModelException(ModelDefines.messageFormatter.getFormattedMessage("CMPTCME0007"));

        this.context = context;

    }

    /**
     * Returns null rather than an empty model when the ping returns false; an IOException from the
     * ping propagates to the caller. A MetaModelException is logged and rethrown as a ModelException.
     */
    public ManagedModel getModelInstances() throws ModelException, MonitoringContextException, IOException {

        // Created before the ping but dropped when the ping fails.
        ManagedModel discoveryModel = new ManagedModel();

        TCProviderPing pingProvider = new TCProviderPing(context);

        // A false ping returns null, so callers must tell "unreachable" apart from an empty model;
        // an IOException is not caught here.
        if (!pingProvider.ping()) {
            LOG.trace("Ping failed for context " + context.getInstanceID());
            return null;
        }
        // Must run before the type loop, because the TSA, server and Ehcache add methods read
        // agentType.
        findAgentType();

        try {
            // Types are visited in keySet order, so the root ID may be set after other instances
            // are added. Relations name the connection's ID directly, so the order does not affect
            // them. Types not listed here are ignored.
            Map<String, MetaModelType> modelTypes = TCMetaModel.getMetaModel().getModelTypes();
            for (String type : modelTypes.keySet()) {
                if (type.equals(MODELTYPE_TC_CONNECTION))
                    addTCConnectionInstancesToDiscovery(discoveryModel);
                if (type.equals(MODELTYPE_TC_TSA))
                    addTsaInstancesToDiscovery(discoveryModel);
                if (type.equals(MODELTYPE_TC_EHCACHE))
                    addEhcacheInstancesToDiscovery(discoveryModel);
                if (type.equals(MODELTYPE_TC_TSA_SERVER))
                    addServerInstancesToDiscovery(discoveryModel);
                if (type.equals(MODELTYPE_TC_CACHE_MANAGER))
                    addCacheManagerInstancesToDiscovery(discoveryModel);
                if (type.equals(MODELTYPE_TC_CACHE))
                    addCacheInstancesToDiscovery(discoveryModel);
            }
        } catch (MetaModelException e) {
            LOG.error(e.getMessage());
            throw new ModelException(e);
        }

        return discoveryModel;
    }

    /**
     * Direct contexts test the whole agents response; TMS responses are first cut down to the
     * array node for this connection name.
     */
    private void findAgentType() {
        TCInputContext input = (TCInputContext) context.getInputToContext();
        String agentString = null;

        if (context instanceof DirectMonitoringContext) {
            agentString = DirectWebServiceClient.getInstance().getResponseStringForAgents(input);
        } else {
            String responseString = TMSWebServiceClient.getInstance().getResponseStringForAgents(input);
            // If the TMS response fails hasResult, agentString stays null and agentType is left
            // unchanged.
            if (hasResult(responseString)) {
                agentString = TCJsonUtil.getNodeStringInArray(responseString, input.getConnectionName());
            }
        }

        // A plain substring test, with TSA checked first: a string containing both "TSA" and
        // "Ehcache" anywhere gives TSA.
        if (hasResult(agentString) && agentString.contains(AGENT_TYPE_TSA)) {
            agentType = AGENT_TYPE_TSA;
        } else if (hasResult(agentString) && agentString.contains(AGENT_TYPE_EHCACHE)) {
            agentType = AGENT_TYPE_EHCACHE;
        }
    }

    private void addTCConnectionInstancesToDiscovery(ManagedModel discoveryModel) throws ModelException {

        TCConnectionModel connectionModel = new TCConnectionModel(context);

        discoveryModel.addModelInstance(connectionModel.getModelInstance());
        // This is the only add method that sets the root ID, so the connection instance roots the
        // tree.
        discoveryModel.setRootInstanceID(connectionModel.getModelInstanceID());
        LOG.trace("Adding connection model instance " + connectionModel.getModelInstanceName());
    }

    private void addEhcacheInstancesToDiscovery(ManagedModel discoveryModel)
            throws MonitoringContextException, ModelException {

        // Nothing is added unless agent detection found Ehcache.
        if (AGENT_TYPE_EHCACHE.equals(agentType)) {
            EhcacheModel ehcacheModel = new EhcacheModel(context);

            discoveryModel.addModelInstance(ehcacheModel.getModelInstance());
            discoveryModel.addModelInstanceRelation(ehcacheModel.getModelInstanceRelation());
            LOG.trace("Adding ehcache model instance " + ehcacheModel.getModelInstanceName());
        }
    }

    private void addTsaInstancesToDiscovery(ManagedModel discoveryModel) throws MonitoringContextException, ModelException {

        // Only TSA agents get a TSA instance and relation.
        if (AGENT_TYPE_TSA.equals(agentType)) {
            TSAModel tsaModel = new TSAModel(context);

            discoveryModel.addModelInstance(tsaModel.getModelInstance());
            discoveryModel.addModelInstanceRelation(tsaModel.getModelInstanceRelation());
            LOG.trace("Adding tsa model instance " + tsaModel.getModelInstanceName());
        }
    }

    private void addServerInstancesToDiscovery(ManagedModel discoveryModel)
            throws ModelException, MonitoringContextException {

        // Servers are listed only for TSA agents, from the agents and topologies responses.
        if (AGENT_TYPE_TSA.equals(agentType)) {
            TCInputContext input = (TCInputContext) context.getInputToContext();
            String agentString;
            String topoString;

            if (context instanceof DirectMonitoringContext) {
                agentString = DirectWebServiceClient.getInstance().getResponseStringForAgents(input);
                topoString = DirectWebServiceClient.getInstance().getResponseStringForTopologies(input);
            } else {
                agentString = TMSWebServiceClient.getInstance().getResponseStringForAgents(input);
                topoString = TMSWebServiceClient.getInstance().getResponseStringForTopologies(input);

                String agentId = input.getConnectionName();

                // Both TMS responses are narrowed together only when both have results; otherwise
                // the unnarrowed strings reach the check below.
                if (hasResult(agentString) && hasResult(topoString)) {
                    agentString = TCJsonUtil.getNodeStringInArray(agentString, agentId);
                    topoString = TCJsonUtil.getNodeStringInArray(topoString, agentId);
                }
            }

            if (hasResult(agentString) && hasResult(topoString)) {

                // Each "Name" leaf in the topology becomes one server instance, e.g. two server
                // entries give two TSAServerModels.
                List<String> sourceIds = TCJsonUtil.findLeafFiledValues(topoString, "Name");
                List<String> ports = TCJsonUtil.findLeafFiledValues(topoString, "ManagementPort");

                if (ports == null || ports.size() == 0)
                    ports = TCJsonUtil.findLeafFiledValues(topoString, "TSAGroupPort");

                for (int i = 0; i < sourceIds.size(); i++) {
                    TSAServerModel serverModel = new TSAServerModel(context, sourceIds.get(i));

                    discoveryModel.addModelInstance(serverModel.getModelInstance());
                    discoveryModel.addModelInstanceRelation(serverModel.getModelInstanceRelation());
                    LOG.trace("Adding server model instance " + serverModel.getModelInstanceName());
                }
            }

        }
    }

    private void addCacheManagerInstancesToDiscovery(ManagedModel discoveryModel)
            throws ModelException, MonitoringContextException {

        // Cache managers are discovered for every agent type, including when agentType is null.
        TCInputContext input = (TCInputContext) context.getInputToContext();
        String cmString;

        if (context instanceof DirectMonitoringContext) {
            cmString = DirectWebServiceClient.getInstance().getResponseStringForCacheManagers(input);

        } else {
            cmString = TMSWebServiceClient.getInstance().getResponseStringForCacheManagers(input);
        }

        if (hasResult(cmString)) {

            // Each "name" leaf in the response becomes one CacheManagerModel with its own
            // relation.
            List<String> cacheManagers = TCJsonUtil.findLeafFiledValues(cmString, "name");

            for (String managerName : cacheManagers) {
                CacheManagerModel cacheManagerModel = new CacheManagerModel(context, managerName);

                discoveryModel.addModelInstance(cacheManagerModel.getModelInstance());
                discoveryModel.addModelInstanceRelation(cacheManagerModel.getModelInstanceRelation());
                LOG.trace("Adding cache manager model instance " + cacheManagerModel.getModelInstanceName());
            }
        }
    }

    private void addCacheInstancesToDiscovery(ManagedModel discoveryModel) throws ModelException, MonitoringContextException {

        TCInputContext input = (TCInputContext) context.getInputToContext();
        String managerString;

        if (context instanceof DirectMonitoringContext) {
            managerString = DirectWebServiceClient.getInstance().getResponseStringForCacheManagers(input);
        } else {
            managerString = TMSWebServiceClient.getInstance().getResponseStringForCacheManagers(input);
        }

        // The manager list is fetched again here rather than shared with the cache manager step,
        // so one pass makes one manager request plus one caches request per manager.
        if (hasResult(managerString)) {
            List<String> cacheManagers = TCJsonUtil.findLeafFiledValues(managerString, "name");

            for (String managerName : cacheManagers) {
                String cacheString;

                if (context instanceof DirectMonitoringContext)
                    cacheString = DirectWebServiceClient.getInstance()
                            .getResponseStringForCaches(input, managerName);
                else
                    cacheString = TMSWebServiceClient.getInstance().getResponseStringForCaches(input, managerName);

                // A failed caches request adds no caches for this manager.
                if (!hasResult(cacheString)) {
                    continue;
                }
                // Each cache is keyed by manager and cache name; for example, two managers holding
                // three caches each give six CacheModels from one manager request and two caches
                // requests.
                List<String> cacheNames = TCJsonUtil.findLeafFiledValues(cacheString, "name");

                for (String name : cacheNames) {
                    CacheModel cacheModel = new CacheModel(context, managerName, name);

                    discoveryModel.addModelInstance(cacheModel.getModelInstance());
                    discoveryModel.addModelInstanceRelation(cacheModel.getModelInstanceRelation());
                    LOG.trace("Adding cache model instance " + cacheModel.getModelInstanceName());
                }
            }
        }
    }

}

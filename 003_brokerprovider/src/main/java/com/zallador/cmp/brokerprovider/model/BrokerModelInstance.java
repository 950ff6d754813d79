package com.zallador.cmp.brokerprovider.model;

import COM.activesw.api.client.BrokerException;

import com.zallador.cmp.brokerprovider.ResourceMessageFormatter;
import com.zallador.cmp.brokerprovider.context.BrokerMonitoringContext;
import com.zallador.cmp.provider.context.MonitoringContextException;
import com.zallador.cmp.provider.model.ManagedModel;
import com.zallador.cmp.provider.model.ModelException;
import com.zallador.cmp.provider.model.ModelInstance;

/**
 * This class builds the Broker model instances as a ManagedModel.
 * 
 * It uses the BrokerMonitoringContext to discover information on managed
 * instances.
 * 
 *
 */
public class BrokerModelInstance {
    /**
     * The single context shared by every sub-model built here, so all of them describe the same
     * broker server.
     */
    private BrokerMonitoringContext brokerContext;
    private ResourceMessageFormatter messageFormatter = new ResourceMessageFormatter();

    /**
     * This constructor constrcuts a new instance of {@link BrokerModelInstance}.
     * 
     *@param context
     *            {@link BrokerMonitoringContext} to use for
     *            accessing the broker
     *@throws ModelException
     *             Throws exception when parameters are not
     *             provided.
     */
    public BrokerModelInstance(BrokerMonitoringContext context) throws ModelException {
        // Rejecting null here keeps the failure a ModelException; the sub-model constructors would
        // otherwise fail later, and BrokerServerModel with an IllegalArgumentException.
        if (null == context) {
            throw new ModelException(messageFormatter.getFormattedMessage("CMPBKRE0038"));
        }
        this.brokerContext = context;
    }

    /**
     * This method uses the Broker Monitoring Context to retrieve a complete list
     * all Broker model instances in the Broker Registry.
     * 
     * @return all Broker model instances.
     * @throws ModelException
     *             Throws exception when unable to provide model.
     * @throws MonitoringContextException
     *             Throws exception when unable to access Context.
     * @throws BrokerException
     *             Throws exception when unable to connect to Broker.
     */
    public ManagedModel getModelInstances() throws ModelException, MonitoringContextException, BrokerException {
        // Any exception from any sub-model aborts the whole build, so a caller never receives a
        // partly filled model.
        ManagedModel brokerDiscoveryModel = new ManagedModel();

        // Add Broker Server Model
        BrokerServerModel serverModel = new BrokerServerModel(brokerContext);
        brokerDiscoveryModel.addModelInstance(serverModel.getModelInstance());
        // The server instance is the root, with ID "com.zallador.brokerserver;<context instance
        // ID>;BrokerServer"; the relations added below are expected to hang off it.
        brokerDiscoveryModel.setRootInstanceID(serverModel.getModelInstanceID());

        // Add Broker Model
        BrokerModel brokerModel = new BrokerModel(brokerContext);
        brokerDiscoveryModel.addModelInstance(brokerModel.getModelInstance());
        brokerDiscoveryModel.addModelInstanceRelation(brokerModel.getModelInstanceRelation());

        // Add Broker Client Model
        BrokerClientModel clientModel = new BrokerClientModel(brokerContext);
        brokerDiscoveryModel.addModelInstance(clientModel.getModelInstance());
        brokerDiscoveryModel.addModelInstanceRelation(clientModel.getModelInstanceRelation());

        // Add Broker DocType Model
        BrokerDocTypeModel docTypeModel = new BrokerDocTypeModel(brokerContext);
        brokerDiscoveryModel.addModelInstance(docTypeModel.getModelInstance());
        brokerDiscoveryModel.addModelInstanceRelation(docTypeModel.getModelInstanceRelation());

        // Add Broker Territory Model
        BrokerTerritoryModel territoryModel = new BrokerTerritoryModel(brokerContext);
        // The territory model adds instances but no relations; the gateway model below does the
        // same.
        brokerDiscoveryModel.addModelInstance(territoryModel.getModelInstance());

        // Add Territory Broker Model
        TerritoryBrokerModel terrBrokerModel = new TerritoryBrokerModel(brokerContext);
        brokerDiscoveryModel.addModelInstance(terrBrokerModel.getModelInstance());
        brokerDiscoveryModel.addModelInstanceRelation(terrBrokerModel.getModelInstanceRelation());

        // Add Broker Gateway Model
        BrokerGatewayModel gatewayModel = new BrokerGatewayModel(brokerContext);
        brokerDiscoveryModel.addModelInstance(gatewayModel.getModelInstance());

        return brokerDiscoveryModel;

    }

    /**
     * This method uses the Broker Monitoring Context to retrieve a list of Broker
     * model instances in the Broker Registry based on a Meta Model Type.
     * 
     * @param metaModelTypeName
     *            Meta Model Type for which Model Instances are
     *            being queried (i.e. com.zallador.brokerserver)
     * @return Broker model instances of specific Meta Model Type.
     * @throws ModelException
     *             Throws exception when unable to provide model.
     * @throws MonitoringContextException
     *             Throws exception when unable to access Context.
     * @throws BrokerException
     *             Throws exception when unable to connect to Broker.
     */
    public ModelInstance[] getModelInstances(String metaModelTypeName) throws ModelException,
            MonitoringContextException, BrokerException {
        // Null and empty names are rejected first; any other non-empty name that matches no type
        // reaches the final else.
        if (null == metaModelTypeName || metaModelTypeName.isEmpty()) {
            throw new ModelException(messageFormatter.getFormattedMessage("CMPBKRE0039"));
        }

        // Broker Server Model
        if (BrokerServerModel.MODELTYPE_BROKERSERVER.equals(metaModelTypeName)) {
            // Add Broker Server Model
            ModelInstance[] brokerServerInstance = new ModelInstance[1];
            BrokerServerModel serverModel = new BrokerServerModel(brokerContext);
            brokerServerInstance[0] = serverModel.getModelInstance();
            // Only the server model returns a single instance, so it is wrapped in a one-element
            // array to match the other branches, which return arrays directly.
            return brokerServerInstance;

        } // Broker Model
        else if ("com.zallador.broker".equals(metaModelTypeName)) {

            // Add Broker Model
            BrokerModel brokerModel = new BrokerModel(brokerContext);
            return brokerModel.getModelInstance();

        }// Client Model
        else if ("com.zallador.brokerclient".equals(metaModelTypeName)) {

            // Add Broker Client Model
            BrokerClientModel clientModel = new BrokerClientModel(brokerContext);
            return clientModel.getModelInstance();

        } // DocType Model
        else if ("com.zallador.brokerdocument".equals(metaModelTypeName)) {

            // Add Broker DocType Model
            BrokerDocTypeModel docTypeModel = new BrokerDocTypeModel(brokerContext);
            return docTypeModel.getModelInstance();

        } // Territory Model
        else if (BrokerTerritoryModel.MODELTYPE.equals(metaModelTypeName)) {

            // Add Broker Territory Model
            BrokerTerritoryModel territoryModel = new BrokerTerritoryModel(brokerContext);
            return territoryModel.getModelInstance();

        } // Territory Broker Model
        else if ("com.zallador.territorybroker".equals(metaModelTypeName)) {

            // Add Territory Broker Model
            TerritoryBrokerModel territoryBrokerModel = new TerritoryBrokerModel(brokerContext);
            return territoryBrokerModel.getModelInstance();

        } // Gateway Model
        else if ("com.zallador.brokergateway".equals(metaModelTypeName)) {

            // Add Broker Gateway Model
            BrokerGatewayModel gatewayModel = new BrokerGatewayModel(brokerContext);
            return gatewayModel.getModelInstance();

        } else {
            // Matching uses String.equals, so it is exact and case-sensitive;
            // "com.zallador.Broker" falls through to here.
            throw new ModelException(messageFormatter.getFormattedMessage("CMPBKRE0040"));
        }

    }

}

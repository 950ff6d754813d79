/*
 * Answers attribute queries for broker model types. getAttributeVaues matches a type id against
 * fixed strings and builds the matching model class on the shared context; that class returns
 * values grouped by instance. The single-attribute method wraps its ids into one-element arrays,
 * runs that same path and picks out the one value. The AttributeQuery method repeats the path for
 * each requested type and gathers the results by type.
 */
package com.zallador.cmp.brokerprovider.attribute;

import com.zallador.cmp.brokerprovider.ResourceMessageFormatter;
import com.zallador.cmp.brokerprovider.context.BrokerMonitoringContext;
import com.zallador.cmp.brokerprovider.model.BrokerClientModel;
import com.zallador.cmp.brokerprovider.model.BrokerDocTypeModel;
import com.zallador.cmp.brokerprovider.model.BrokerGatewayModel;
import com.zallador.cmp.brokerprovider.model.BrokerModel;
import com.zallador.cmp.brokerprovider.model.BrokerServerModel;
import com.zallador.cmp.brokerprovider.model.BrokerTerritoryModel;
import com.zallador.cmp.brokerprovider.model.TerritoryBrokerModel;
import com.zallador.cmp.provider.attribute.AttributeQuery;
import com.zallador.cmp.provider.attribute.AttributeResult;
import com.zallador.cmp.provider.attribute.AttributeResultByObject;
import com.zallador.cmp.provider.attribute.AttributeValue;
import com.zallador.cmp.provider.attribute.AttributeValueException;
import com.zallador.cmp.provider.context.MonitoringContextException;
import com.zallador.cmp.provider.model.ModelException;

public class BrokerAttributeValues {
    /**
     * Set once in the constructor and never null after it; every model object built below uses it.
     */
    private BrokerMonitoringContext brokerContext;
    private ResourceMessageFormatter messageFormatter = new ResourceMessageFormatter();
    

    public BrokerAttributeValues(
            BrokerMonitoringContext brokerMonContext)
            throws AttributeValueException {
        if (brokerMonContext == null) {
            throw new AttributeValueException(messageFormatter.getFormattedMessage("CMPBKRE0000"));
        }
        brokerContext = brokerMonContext;
    }

    public AttributeValue getAttributeValues(String metaModelTypeID,
            String metaModelInstanceID, String attributeID)
            throws AttributeValueException, ModelException,
            MonitoringContextException {

        if (metaModelTypeID == null || metaModelTypeID.isEmpty()) {
            throw new AttributeValueException(messageFormatter.getFormattedMessage("CMPBKRE0001"));
        }
        if (metaModelInstanceID == null || metaModelInstanceID.isEmpty()) {
            throw new AttributeValueException(messageFormatter.getFormattedMessage("CMPBKRE0002"));
        }
        if (attributeID == null || attributeID.isEmpty()) {
            throw new AttributeValueException(messageFormatter.getFormattedMessage("CMPBKRE0003"));
        }
        
        
        // One-element arrays let a single lookup reuse the batch path; the value is then picked
        // out by instance id and attribute id.
        AttributeResultByObject queryResult = getAttributeVaues(
                metaModelTypeID, new String[] { metaModelInstanceID },
                new String[] { attributeID });

        // A null result from the model passes through as null, with no exception.
        if (queryResult == null) {
            return null;
        } else {
            return queryResult.getAttributeValue(metaModelInstanceID,
                    attributeID);
        }
    }

    public AttributeResult getAttributeValues(AttributeQuery attributeQuery)
            throws AttributeValueException, MonitoringContextException,
            ModelException {
        if (attributeQuery == null) {
            throw new AttributeValueException(messageFormatter.getFormattedMessage("CMPBKRE0004"));
        }

        AttributeResult attrResult = new AttributeResult();

        // Each type gets its own instance list and attribute list from the query, so different
        // types can ask for different attributes.
        String[] modelTypes = attributeQuery.getModelTypesToQuery();

        for (String modelType : modelTypes) {

            AttributeResultByObject resultByObject = getAttributeVaues(
                    modelType, attributeQuery
                            .getModelInstanceListToQuery(modelType),
                    attributeQuery.getAttributesListToQuery(modelType));
            // Results are stored under their type id, so each type maps to its own per-instance
            // results.
            attrResult.addAttributeValuesToResult(modelType, resultByObject);

        }
        return attrResult;
    }

    /**
     * A new model object is built for each call, so no results are cached between calls.
     */
    public AttributeResultByObject getAttributeVaues(String modelType,
            String[] modelInstanceListToQuery, String[] attributesListToQuery)
            throws AttributeValueException, MonitoringContextException,
            ModelException {

        // Comparing from the literal side means a null modelType matches none of the branches and
        // reaches the final else instead of causing a NullPointerException.
        if ("com.zallador.brokerserver".equals(modelType)) {

            BrokerServerModel brokerServerModel = new BrokerServerModel(
                    brokerContext);
            return brokerServerModel.getAttributeValues(
                    modelInstanceListToQuery, attributesListToQuery);

        } else if ("com.zallador.broker".equals(modelType)) {
            BrokerModel brokerModel = new BrokerModel(brokerContext);
            return brokerModel.getAttributeValues(modelInstanceListToQuery,
                    attributesListToQuery);
        } else if ("com.zallador.brokerclient".equals(modelType)) {
            BrokerClientModel brokerclientModel = new BrokerClientModel(
                    brokerContext);
            return brokerclientModel.getAttributeValues(
                    modelInstanceListToQuery, attributesListToQuery);
        } else if ("com.zallador.brokerdocument".equals(modelType)) {
            BrokerDocTypeModel brokerDocTypeModel = new BrokerDocTypeModel(
                    brokerContext);
            return brokerDocTypeModel.getAttributeValues(
                    modelInstanceListToQuery, attributesListToQuery);
        }
        else if ("com.zallador.brokerterritory".equals(modelType)) {
            BrokerTerritoryModel brokerTerritoryModel = new BrokerTerritoryModel(
                    brokerContext);
            return brokerTerritoryModel.getAttributeValues(
                    modelInstanceListToQuery, attributesListToQuery);
        }
        else if ("com.zallador.territorybroker".equals(modelType)) {
          
            
            TerritoryBrokerModel territoryBrokerModel = new TerritoryBrokerModel(brokerContext);
            return territoryBrokerModel.getAttributeValues(
                    modelInstanceListToQuery, attributesListToQuery);
        }
        
        else if ("com.zallador.brokergateway".equals(modelType)) {
            
            
            BrokerGatewayModel brokerGatewayModel = new BrokerGatewayModel(brokerContext);
            return brokerGatewayModel.getAttributeValues(
                    modelInstanceListToQuery, attributesListToQuery);
        }
          
        else {
            // Any type id not listed above is rejected with CMPBKRE0005.
            throw new AttributeValueException(messageFormatter.getFormattedMessage("CMPBKRE0005"));
        }

    }

}

package com.zallador.cmp.infradcprovider.attribute;

import com.zallador.cmp.infradcprovider.InfraDCErrorKeys;
import com.zallador.cmp.infradcprovider.ResourceMessageFormatter;
import com.zallador.cmp.infradcprovider.context.InfraDCMonitoringContext;
import com.zallador.cmp.infradcprovider.model.InfraDCServerModel;
import com.zallador.cmp.infradcprovider.model.ModelDefines;
import com.zallador.cmp.provider.attribute.AttributeQuery;
import com.zallador.cmp.provider.attribute.AttributeResult;
import com.zallador.cmp.provider.attribute.AttributeResultByObject;
import com.zallador.cmp.provider.attribute.AttributeValue;
import com.zallador.cmp.provider.attribute.AttributeValueException;
import com.zallador.cmp.provider.context.MonitoringContextException;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * The Infra-DC attributes part.
 */
public class InfraDCAttributeValues {

    private static final Logger LOG = LogManager.getLogger(InfraDCAttributeValues.class);

    /** The Infra-DC monitoring context. */
    private InfraDCMonitoringContext context;

    /**
     * Creates the attribute part of the infra-dc provider.
     *
     * @param monitoringContext the Infra-DC specific monitoring context.
     */
    public InfraDCAttributeValues(InfraDCMonitoringContext monitoringContext) {
        // Fail fast here, because every server model built per query is handed this context.
        if (monitoringContext == null) {
            throw new IllegalArgumentException(ResourceMessageFormatter.get(InfraDCErrorKeys.CMPIDCE0009));
        }
        this.context = monitoringContext;
    }

    /**
     * Gets a single attribute value.
     *
     * @param metaModelTypeID the meta model type id
     * @param modelInstanceID the model instance id
     * @param attributeID the attribute id
     * @return the attribute value
     * @throws AttributeValueException if any problem occur
     * @throws MonitoringContextException if any problem with context occur
     */
    public AttributeValue getAttributeValue(String metaModelTypeID, String modelInstanceID, String attributeID)
            throws AttributeValueException, MonitoringContextException {
        // The ids are checked in this order, so the first missing or empty one decides the
        // message.
        if (metaModelTypeID == null || metaModelTypeID.isEmpty()) {
            throw new AttributeValueException(ResourceMessageFormatter.get(InfraDCErrorKeys.CMPIDCE0015));
        }
        if (modelInstanceID == null || modelInstanceID.isEmpty()) {
            throw new AttributeValueException(ResourceMessageFormatter.get(InfraDCErrorKeys.CMPIDCE0016));
        }
        if (attributeID == null || attributeID.isEmpty()) {
            throw new AttributeValueException(ResourceMessageFormatter.get(InfraDCErrorKeys.CMPIDCE0017));
        }
        // A single lookup goes through the bulk query, so it follows the same path, including the
        // failed padding added by validateAttributeResult.
        AttributeQuery attrQuery = new AttributeQuery();
        attrQuery.addAttributeAndInstanceToQuery(metaModelTypeID, attributeID, modelInstanceID);
        AttributeResult attrResult = getAttributeValues(attrQuery);
        return attrResult.getAttributeValueFromResult(metaModelTypeID, modelInstanceID, attributeID);
    }

    /**
     * Gets the attribute values for a query.
     *
     * @param attributeQuery query for the attributes.
     * @return the attribute result
     * @throws AttributeValueException if any problem occur
     * @throws MonitoringContextException if any problem with context occur
     */
    public AttributeResult getAttributeValues(AttributeQuery attributeQuery)
            throws AttributeValueException, MonitoringContextException {
        if (attributeQuery == null) {
            throw new AttributeValueException(ResourceMessageFormatter.get(InfraDCErrorKeys.CMPIDCE0018));
        }
        AttributeResult attrResult = new AttributeResult();
        String[] modelTypes = attributeQuery.getModelTypesToQuery();
        // A fresh server model is built for each matching type. Any other type is only logged and
        // gets no values here, but it is still padded below.
        for (String modelType : modelTypes) {
            if (ModelDefines.MODELTYPE_INFRADC_SERVER.equals(modelType)) {
                InfraDCServerModel serverModel = new InfraDCServerModel(this.context);
                AttributeResultByObject resultByObject = serverModel.getAttributeValues(
                        attributeQuery.getModelInstanceListToQuery(modelType),
                        attributeQuery.getAttributesListToQuery(modelType));
                // A null result adds nothing; the instances concerned are padded with failed entries
                // afterwards.
                if (resultByObject != null) {
                    attrResult.addAttributeValuesToResult(modelType, resultByObject);
                }
            } else {
                LOG.warn(ResourceMessageFormatter.get(InfraDCErrorKeys.CMPIDCE0052, modelType));
            }
        }
        // This must run after all types are processed. Every queried instance then appears in the
        // result, including unknown types and instance ids the server model skipped.
        validateAttributeResult(attributeQuery, attrResult);
        return attrResult;
    }

    /**
     * Adds failed entries to the attrResult for every queried model instance without values.
     *
     * @param attributeQuery Query to check
     * @param attrResult the result object to test against
     * @throws AttributeValueException if any problem occur
     */
    private static void validateAttributeResult(AttributeQuery attributeQuery, AttributeResult attrResult)
            throws AttributeValueException {

        // There is nothing to validate without both objects, so this returns quietly instead of
        // throwing.
        if (attributeQuery == null || attrResult == null) {
            return;
        }
        for (String modelType : attributeQuery.getModelTypesToQuery()) {
            for (String modelInstanceID : attributeQuery.getModelInstanceListToQuery(modelType)) {
                AttributeValue[] values = attrResult.getAttributeValuesFromResult(modelType, modelInstanceID);
                // Instances with at least one value are kept. Missing or empty ones get every
                // queried attribute as failed, with ObjectStatus "0".
                if (values != null && values.length > 0) {
                    continue;
                }
                AttributeValue[] attrValues = AttributeValueBuilder.createFailedStatusResultList(
                        attributeQuery.getAttributesListToQuery(modelType), ResourceMessageFormatter.get(InfraDCErrorKeys.CMPIDCE0053));
                attrResult.addAttributeValuesToResult(modelType, modelInstanceID, attrValues);
            }
        }
    }
}

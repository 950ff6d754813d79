/*
 * Answers Presto UM attribute queries by handing them to the UM monitoring provider.
 * getAttributeValues takes the UM context from the Presto context and asks PrestoMonitoringContext
 * for the matching provider. It rewrites the query's model types and instance IDs into UM form
 * with PrestoUmTranslator, runs the query, and maps the type and instance IDs of the result back.
 * Attribute names and values pass through both rewrites unchanged.
 */
package com.zallador.cmp.prestoprovider.model;

import com.zallador.cmp.prestoprovider.context.PrestoMonitoringContext;
import com.zallador.cmp.prestoprovider.util.PrestoUmTranslator;
import com.zallador.cmp.provider.attribute.AttributeQuery;
import com.zallador.cmp.provider.attribute.AttributeResult;
import com.zallador.cmp.provider.attribute.AttributeValue;
import com.zallador.cmp.provider.attribute.AttributeValueException;
import com.zallador.cmp.provider.context.MonitoringContextException;
import com.zallador.cmp.umprovider100.UMMonitoringProvider;
import com.zallador.cmp.umprovider100.context.UMMonitoringContext;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Class PrestoUmServerModel
 * 
 * Model class for PrestoUmserver
 *
 */
public class PrestoUmServerModel {

    private static final Logger LOG = LogManager.getLogger(PrestoUmServerModel.class);

    public static final String MODELTYPE_PRESTOUMSERVER = "com.zallador.presto.um"; //$NON-NLS-1$

    private PrestoMonitoringContext prestoMonitoringContext;

    public PrestoUmServerModel(PrestoMonitoringContext prestoMonitoringContext) {
        this.prestoMonitoringContext = prestoMonitoringContext;
    }

    public AttributeResult getAttributeValues(AttributeQuery attributeQuery) throws AttributeValueException, MonitoringContextException {

        UMMonitoringContext um99MonitoringContext = prestoMonitoringContext.getUM99MonitoringContext();
        UMMonitoringProvider ump99 = PrestoMonitoringContext.getUM99MonitoringProvider(um99MonitoringContext);
        AttributeResult res = null;
        // With no provider for the context, or a null result from it, the method returns null
        // rather than an empty result, so callers must check for null.
        if (ump99 != null) {
            res = ump99.getAttributeValues(um99MonitoringContext, transformToUm(attributeQuery));
        }
        if (res != null) {
            res = transformToPresto(res);
        }
        return res;
    }

    private AttributeQuery transformToUm(AttributeQuery attributeQuery) throws AttributeValueException {

        AttributeQuery umAttrQuery = new AttributeQuery();
        String[] modelTypes = attributeQuery.getModelTypesToQuery();
        // Each model type and each of its instance IDs is translated on its own, and the type's
        // attribute list is added under the translated type without change.
        for (String modelType : modelTypes) {
            String[] modelInstances = attributeQuery.getModelInstanceListToQuery(modelType);
            String transformedModelType = PrestoUmTranslator.prestoUmToUm(modelType);
            for (String modelInstance : modelInstances) {
                String transformedModelInstance = PrestoUmTranslator.prestoUmToUm(modelInstance);
                umAttrQuery.addModelInstanceToQuery(transformedModelType, transformedModelInstance);
            }
            String[] attrList = attributeQuery.getAttributesListToQuery(modelType);
            umAttrQuery.addAttributesToQuery(transformedModelType, attrList);
        }
        return umAttrQuery;
    }

    private AttributeResult transformToPresto(AttributeResult umAttributeResult) throws AttributeValueException {
        AttributeResult res = new AttributeResult();
        String[] umModelTypeIds = umAttributeResult.getModelTypeIDs();
        // Reverse of transformToUm: only type and instance IDs are mapped back with umToPrestoUm,
        // and each attribute value array from the UM result is passed into the new result.
        for (String umModelTypeId : umModelTypeIds) {
            String prestoModelTypeId = PrestoUmTranslator.umToPrestoUm(umModelTypeId);
            String[] umModelInstances = umAttributeResult.getModelInstanceIDs(umModelTypeId);
            for (String umModelInstance : umModelInstances) {
                String prestoModelInstance = PrestoUmTranslator.umToPrestoUm(umModelInstance);
                AttributeValue[] avs = umAttributeResult.getAttributeValuesFromResult(umModelTypeId, umModelInstance);
                res.addAttributeValuesToResult(prestoModelTypeId, prestoModelInstance, avs);
            }
        }
        return res;
    }
}

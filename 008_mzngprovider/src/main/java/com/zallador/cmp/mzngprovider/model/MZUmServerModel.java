/*
 * Answers attribute queries for UM servers by handing them to a UM provider obtained from the MZNG
 * context. The query's model types and instance IDs are translated to UM form by MZUmTranslator
 * before delegation. The result's IDs are translated back to MZ form afterwards. Attribute name
 * lists and attribute values pass through unchanged in both directions.
 */
package com.zallador.cmp.mzngprovider.model;

import com.zallador.cmp.mzngprovider.context.MZNGMonitoringContext;
import com.zallador.cmp.mzngprovider.util.MZUmTranslator;
import com.zallador.cmp.provider.attribute.AttributeQuery;
import com.zallador.cmp.provider.attribute.AttributeResult;
import com.zallador.cmp.provider.attribute.AttributeValue;
import com.zallador.cmp.provider.attribute.AttributeValueException;
import com.zallador.cmp.provider.context.MonitoringContextException;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * This class is model class to provide ModelInstance and AttributeValues for MZN UM servers.
 * 
 */

public class MZUmServerModel  {

    private static final Logger LOG = LogManager.getLogger(MZUmServerModel.class);

    public static final String MODELTYPE_MZUMSERVER = "com.zallador.mzng.um"; //$NON-NLS-1$
    /**
     * The context is not null-checked. getAttributeValues dereferences it first, so a null context
     * fails there with a NullPointerException.
     */
    private MZNGMonitoringContext mzngMonitoringContext;
   
    public MZUmServerModel(MZNGMonitoringContext mzngMonitoringContext) {
        this.mzngMonitoringContext = mzngMonitoringContext;
    }

    /**
     * Returns null for an unsupported UM version or when no provider is found. Providers are tried
     * in the order 100, 912, 910, all umprovider100's provider now. The first non-null provider is
     * used even if its result is null.
     */
    public AttributeResult getAttributeValues(AttributeQuery attributeQuery) throws AttributeValueException, MonitoringContextException {
        // The version check runs before any provider lookup. Because it returns null rather than
        // throwing, callers cannot tell this case apart from a provider that returned nothing.
        if (!MZNGMonitoringContext.isUmValidVersion(mzngMonitoringContext.getProductVersion())) {
            return null;
        }

        AttributeResult res = null;

        com.zallador.cmp.umprovider100.context.UMMonitoringContext um100MonitoringContext = mzngMonitoringContext.getUM100MonitoringContext();
        com.zallador.cmp.umprovider100.UMMonitoringProvider ump100 = mzngMonitoringContext.getUM100MonitoringProvider(um100MonitoringContext);
        if (ump100 != null) {
            // The query is translated inside each branch, so no translation happens when no
            // provider exists.
            res = ump100.getAttributeValues(um100MonitoringContext, transformToUm(attributeQuery));
        } else {
            // The context and provider for each later level are fetched only when the previous
            // provider is null.
            com.zallador.cmp.umprovider100.context.UMMonitoringContext um912MonitoringContext = mzngMonitoringContext.getUM912MonitoringContext();
            com.zallador.cmp.umprovider100.UMMonitoringProvider ump912 = mzngMonitoringContext.getUM912MonitoringProvider(um912MonitoringContext);
            if (ump912 != null) {
                res = ump912.getAttributeValues(um912MonitoringContext, transformToUm(attributeQuery));
            } else {
                com.zallador.cmp.umprovider100.context.UMMonitoringContext um910MonitoringContext = mzngMonitoringContext.getUM910MonitoringContext();
                com.zallador.cmp.umprovider100.UMMonitoringProvider ump910 = mzngMonitoringContext.getUM910MonitoringProvider(um910MonitoringContext);
                if (ump910 != null) {
                    res = ump910.getAttributeValues(um910MonitoringContext, transformToUm(attributeQuery));
                }
            }
        }

        // A null provider result is returned as null without translation.
        if (res != null) {
            res = transformToMZ(res);
        }
        return res;
    }
    
    /**
     * Each model type is translated once, and each of its instance IDs separately. The attribute
     * list is copied untranslated under the translated type.
     */
    private AttributeQuery transformToUm(AttributeQuery attributeQuery) throws AttributeValueException {
        AttributeQuery umAttrQuery = new AttributeQuery();
        String[] modelTypes = attributeQuery.getModelTypesToQuery();
        for (String modelType : modelTypes) {
            String[] modelInstances = attributeQuery.getModelInstanceListToQuery(modelType);
            String transformedModelType = MZUmTranslator.mzUmToUm(modelType);
            for (String modelInstance : modelInstances) {
                String transformedModelInstance = MZUmTranslator.mzUmToUm(modelInstance);
                umAttrQuery.addModelInstanceToQuery(transformedModelType, transformedModelInstance);
            }
            String[] attrList = attributeQuery.getAttributesListToQuery(modelType);
            umAttrQuery.addAttributesToQuery(transformedModelType, attrList);
        }
        return umAttrQuery;
    }

    /**
     * Rebuilds the result under MZ type and instance IDs, carrying each attribute value array
     * across as it is.
     */
    private AttributeResult transformToMZ(AttributeResult umAttributeResult) throws AttributeValueException {
        AttributeResult res = new AttributeResult();
        String[] umModelTypeIds = umAttributeResult.getModelTypeIDs();
        for (String umModelTypeId : umModelTypeIds) {
            String mzModelTypeId = MZUmTranslator.umToMZUm(umModelTypeId);
            String[] umModelInstances = umAttributeResult.getModelInstanceIDs(umModelTypeId);
            for (String umModelInstance : umModelInstances) {
                String mzModelInstance = MZUmTranslator.umToMZUm(umModelInstance);
                AttributeValue[] avs = umAttributeResult.getAttributeValuesFromResult(umModelTypeId, umModelInstance);
                res.addAttributeValuesToResult(mzModelTypeId, mzModelInstance, avs);
            }
        }
        return res;
    }
}

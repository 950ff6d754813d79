/*
 * Answers attribute-value queries for the MZNG provider by routing each queried model type to a
 * model object built over one shared MZNGMonitoringContext. getAttributeValue checks a single
 * type, instance and attribute, wraps them in an AttributeQuery, and reads the one value back from
 * getAttributeValues. getAttributeValues walks the query's model types and sends each one to a
 * matching reader: the exact base type to MZNGServerModel, Catalina types to MZTomeeServerModel or
 * JmxAttributeValues when a JMX context exists, and "um" types to MZUmServerModel when the product
 * version passes. It merges each partial result into one AttributeResult. A final validation pass
 * gives each queried instance that got no values an exception entry per queried attribute, so
 * skipped or unknown types still produce entries.
 */
package com.zallador.cmp.mzngprovider.attribute;

import com.zallador.cmp.jmxprovider.attribute.JmxAttributeValues;
import com.zallador.cmp.mzngprovider.MZNGErrorKeys;
import com.zallador.cmp.mzngprovider.ResourceMessageFormatter;
import com.zallador.cmp.mzngprovider.context.MZNGMonitoringContext;
import com.zallador.cmp.mzngprovider.model.MZNGServerModel;
import com.zallador.cmp.mzngprovider.model.MZTomeeServerModel;
import com.zallador.cmp.mzngprovider.model.MZUmServerModel;
import com.zallador.cmp.mzngprovider.util.DefaultDefines;
import com.zallador.cmp.provider.attribute.AttributeQuery;
import com.zallador.cmp.provider.attribute.AttributeResult;
import com.zallador.cmp.provider.attribute.AttributeResultByObject;
import com.zallador.cmp.provider.attribute.AttributeValue;
import com.zallador.cmp.provider.attribute.AttributeValueException;
import com.zallador.cmp.provider.context.MonitoringContextException;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class MZNGAttributeValues {

    private static Logger LOG = LogManager.getLogger(MZNGAttributeValues.class);

    /**
     * Every model object this class creates uses this context; it is assigned only in the
     * constructor, which rejects null, so it is never null afterwards.
     */
    private MZNGMonitoringContext mzngMonitoringContext;
    public MZNGAttributeValues(MZNGMonitoringContext monitoringContext){
        if (monitoringContext == null){
            throw new IllegalArgumentException(ResourceMessageFormatter.get(MZNGErrorKeys.CMPMNGE0043));
        }
        mzngMonitoringContext = monitoringContext;
    }

    /**
     * The three IDs are checked in type, instance, attribute order, so the first missing one
     * decides which error key is thrown. The value comes from a one-entry query run through
     * getAttributeValues. Its validation pass adds exception values for an instance that returned
     * nothing before the triple is looked up.
     */
    public AttributeValue getAttributeValue(String metaModelTypeID
            , String modelInstanceID, String attributeID) throws AttributeValueException, MonitoringContextException{

        if (metaModelTypeID == null || metaModelTypeID.isEmpty()){
            throw new AttributeValueException(ResourceMessageFormatter.get(MZNGErrorKeys.CMPMNGE0044));
        }

        if (modelInstanceID == null || modelInstanceID.isEmpty()){
            throw new AttributeValueException(ResourceMessageFormatter.get(MZNGErrorKeys.CMPMNGE0045));
        }

        if (attributeID == null || attributeID.isEmpty()){
            throw new AttributeValueException(ResourceMessageFormatter.get(MZNGErrorKeys.CMPMNGE0046));
        }

        AttributeQuery attrQuery = new AttributeQuery();
        attrQuery.addAttributeAndInstanceToQuery(metaModelTypeID, attributeID, modelInstanceID);

        AttributeResult attrResult = getAttributeValues(attrQuery);

        return attrResult.getAttributeValueFromResult(metaModelTypeID, modelInstanceID, attributeID);
    }

    /**
     * Model types are matched in a fixed order. The exact "com.zallador.mzng.jmx.Catalina" test
     * must stay ahead of the prefix test for the same string. Otherwise the Tomee type would go to
     * the generic JMX model.
     */
    public AttributeResult getAttributeValues(AttributeQuery attributeQuery) throws AttributeValueException, MonitoringContextException {


        if (attributeQuery == null){
            throw new AttributeValueException(ResourceMessageFormatter.get(MZNGErrorKeys.CMPMNGE0047));
        }

        AttributeResult attrResult = new AttributeResult();

        String[] modelTypes = attributeQuery.getModelTypesToQuery();


        AttributeResultByObject resultByObject = null;

        // Each type gets a fresh model object; nothing is cached between types or between calls.
        for (String modelType: modelTypes) {

            // Only the exact type goes to MZNGServerModel. Longer "com.zallador.mzng.*" types
            // fall through to the prefix branches below.
            if ("com.zallador.mzng".equals(modelType)){
                MZNGServerModel serverModel = new MZNGServerModel(this.mzngMonitoringContext);
                resultByObject  =    serverModel.getAttributeValues(
                                                attributeQuery.getModelInstanceListToQuery(modelType)
                                                , attributeQuery.getAttributesListToQuery(modelType));
                // A null object result is not added; the validation pass later supplies exception
                // values for that type's instances.
                if (resultByObject != null){
                    attrResult.addAttributeValuesToResult(modelType, resultByObject);
                }

            }else if (modelType.equals("com.zallador.mzng.jmx.Catalina")){

                // Without a JMX context the Catalina type is skipped with no log, and its
                // instances end up with exception values from validation.
                if (mzngMonitoringContext.getJmxMonitoringContext() != null) {

                    MZTomeeServerModel tomeeModel = new MZTomeeServerModel(mzngMonitoringContext);
                    resultByObject = tomeeModel.getAttributeValues(attributeQuery.getModelInstanceListToQuery(modelType)
                            , attributeQuery.getAttributesListToQuery(modelType));
                    if (resultByObject != null) {
                        attrResult.addAttributeValuesToResult(modelType, resultByObject);
                    }
                }

            }else if (modelType.startsWith("com.zallador.mzng.jmx.Catalina")){
               // Example: "com.zallador.mzng.jmx.Catalina.Manager" fails the exact test above and
               // lands here, read by the generic JMX attribute reader over the JMX context.
               if (mzngMonitoringContext.getJmxMonitoringContext() != null) {

                JmxAttributeValues jmxModel = new JmxAttributeValues(mzngMonitoringContext.getJmxMonitoringContext());
                resultByObject = jmxModel.getAttributeValues(attributeQuery.getModelInstanceListToQuery(modelType)
                        , attributeQuery.getAttributesListToQuery(modelType));
                if (resultByObject != null) {

                    attrResult.addAttributeValuesToResult(modelType, resultByObject);
                }
               }

            }else if (modelType.startsWith("com.zallador.mzng.um")) {

                // When the product version fails isUmValidVersion nothing is added for this type,
                // and validation fills in exception values.
                if (MZNGMonitoringContext.isUmValidVersion(mzngMonitoringContext.getProductVersion())) {
                    MZUmServerModel mzUmServerModel = new MZUmServerModel(this.mzngMonitoringContext);

                    // The UM model takes its own query holding only this type's attributes and
                    // instances. It returns a whole AttributeResult rather than a per-object one,
                    // which is why it is merged through the helper below.
                    AttributeQuery umAq = new AttributeQuery();
                    umAq.addAttributesToQuery(modelType, attributeQuery.getAttributesListToQuery(modelType));
                    umAq.addModelInstancesToQuery(modelType, attributeQuery.getModelInstanceListToQuery(modelType));

                    AttributeResult attributeValues = mzUmServerModel.getAttributeValues(umAq);

                    addAttributeResultToAttributeResult(attributeValues, attrResult);

                }

            }else{
                // Types matching no branch, such as "com.zallador.mzng.other", are only logged;
                // validation still gives their instances exception values.
                LOG.warn(ResourceMessageFormatter.get(MZNGErrorKeys.CMPMNGE0052, modelType));
            }
        }

        // Validation runs after the loop so it sees the values added by every branch.
        validateAttributeResult(attributeQuery, attrResult);
        return attrResult;
    }

    /**
     * Copies every model type present in the UM result into the target, which may include types
     * other than the one queried. A null source is logged and leaves the target unchanged.
     */
    private void addAttributeResultToAttributeResult(AttributeResult srcAttributeResult, AttributeResult targetAttributeResult) throws AttributeValueException{
        if (srcAttributeResult == null){
            LOG.warn("Nothing is returned from CMP UM provider!");
            return;
        }

        String[] modelTypeIds = srcAttributeResult.getModelTypeIDs();
        for (String nextModelType: modelTypeIds){
            AttributeResultByObject arbo = srcAttributeResult.getAttrResultByObject(nextModelType);
            targetAttributeResult.addAttributeValuesToResult(nextModelType, arbo);
        }
    }

    /**
     * Builds an attribute keyed by the object-status key, with value "false" and the given message
     * as its exception.
     */
    private static AttributeValue createFailedObjectStatusAttribute(String exceptionMessage) {
        AttributeValue failedAttributValue = new AttributeValue();
        failedAttributValue.setAttrID(DefaultDefines.ObjectStatusKey.get());
        failedAttributValue.setAttrValue(Boolean.FALSE.toString());
        failedAttributValue.setAttrException(exceptionMessage);
        return failedAttributValue;
    }

    /*
     * For every queried model instance that returned no values, add an exception value
     * for each queried attribute of its model type.
     */
    private static void validateAttributeResult(AttributeQuery attributeQuery, AttributeResult attrResult) throws AttributeValueException {
        if (attributeQuery == null || attrResult == null){
            return;
        }
        for(String nextModalType: attributeQuery.getModelTypesToQuery()){
            for(String modelInstanceID: attributeQuery.getModelInstanceListToQuery(nextModalType)){
                AttributeValue[] values = attrResult.getAttributeValuesFromResult(nextModalType, modelInstanceID);
                // Null and empty arrays both count as no values. An instance with even one value
                // is left as it is, even if other queried attributes are absent.
                if (values != null && values.length > 0) {
                    continue;
                }

                // Example: with attributes x and y queried and instance b returning nothing, b
                // gets two entries, x and y, each with a null value and the same error message.
                AttributeValue[] attrValues = UMAttributeUtil.populateAttributeException(attributeQuery.getAttributesListToQuery(nextModalType));
                attrResult.addAttributeValuesToResult(nextModalType, modelInstanceID, attrValues);
            }
        }

    }

    /**
     * Serves only the exact "com.zallador.mzng" type; for any other type it returns null.
     */
    public AttributeResultByObject getAttributeVaues(String modelType, String[] modelInstanceListToQuery
            , String[] attributesListToQuery) throws AttributeValueException,MonitoringContextException {
        // Unlike getAttributeValues, no validation pass runs here, so instances without values get
        // no exception entries and the server model's result is passed straight back.
        AttributeResultByObject attributeResultByObject = null;
        
        if ("com.zallador.mzng".equals(modelType)){
            MZNGServerModel serverModel = new MZNGServerModel(this.mzngMonitoringContext);
            attributeResultByObject = serverModel.getAttributeValues(modelInstanceListToQuery
                    , attributesListToQuery);
        }

        return attributeResultByObject;
    }

}

/*
 * Represents the root MashZone NextGen server in the model and answers attribute queries for it.
 * The model instance carries a fixed type, an ID built from the context's instance ID, and host
 * and port properties. Attribute reads dispatch on the attribute name. Status comes from a ping,
 * JVM and thread figures from the context's system info map, and the remaining counts from its
 * overview map. A failure in any one attribute is recorded on that attribute's value instead of
 * failing the whole query.
 */
package com.zallador.cmp.mzngprovider.model;

import com.zallador.cmp.mzngprovider.MZNGErrorKeys;
import com.zallador.cmp.mzngprovider.ResourceMessageFormatter;
import com.zallador.cmp.mzngprovider.context.MZNGInputContext;
import com.zallador.cmp.mzngprovider.context.MZNGMonitoringContext;
import com.zallador.cmp.provider.attribute.AttributeResultByObject;
import com.zallador.cmp.provider.attribute.AttributeValue;
import com.zallador.cmp.provider.attribute.AttributeValueException;
import com.zallador.cmp.provider.context.MonitoringContextException;
import com.zallador.cmp.provider.model.ModelException;
import com.zallador.cmp.provider.model.ModelInstance;
import com.zallador.cmp.provider.util.DefaultResult;
import com.zallador.cmp.provider.util.Result;
import com.zallador.cmp.provider.util.ResultStatus;

import java.util.Map;
import java.util.Properties;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Root model of a MashZone NextGen server.
 */
public class MZNGServerModel {

    private static final Logger LOG = LogManager.getLogger(MZNGServerModel.class);

    /**
     * Used as the instance's meta model type and as the first segment of its instance ID.
     */
    public static final String MODELTYPE_MZNGSERVER = "com.zallador.mzng";

    private MZNGMonitoringContext monitoringContext;

    /**
     * A null context fails with an unchecked exception here, so the getters below can use the
     * context without checking it.
     */
    public MZNGServerModel(MZNGMonitoringContext context) {
        if (context == null) {
            throw new IllegalArgumentException(ResourceMessageFormatter.get(MZNGErrorKeys.CMPMNGE0007));
        }

        monitoringContext = context;
    }

    protected MZNGMonitoringContext getMonitoringContext() {
        return monitoringContext;
    }

    /**
     * A new instance is built on every call. Nothing is cached, so the name and properties reflect
     * the context's current values.
     */
    public ModelInstance getModelInstance() throws ModelException, MonitoringContextException {
        return createModelInstance();
    }

    private ModelInstance createModelInstance() throws MonitoringContextException {

        ModelInstance serverModelInstance = new ModelInstance();
        serverModelInstance.setMetaModelType(MODELTYPE_MZNGSERVER);
        serverModelInstance.setModelInstanceID(getModelInstanceID());
        serverModelInstance.setModelName(getModelInstanceName());
        serverModelInstance.setModelInstanceProperties(getModelInstanceProperties());
        return serverModelInstance;

    }

    public Properties getModelInstanceProperties() throws MonitoringContextException {
        Properties mzngServerProperties = new Properties();

        MZNGInputContext inputContext = monitoringContext.getInputToContext();

        // Properties is a Hashtable, so a null host name makes put throw a NullPointerException.
        mzngServerProperties.put("MZNGHost", inputContext.getHostName());
        // The port is stored as text, e.g. 8080 becomes "8080".
        mzngServerProperties.put("MZNGPort", String.valueOf(inputContext.getPort()));
        return mzngServerProperties;

    }

    /**
     * The display name is the bare context instance ID, without the type prefix and suffix used in
     * the instance ID.
     */
    public String getModelInstanceName() throws MonitoringContextException {
        return getMonitoringContext().getInstanceID();
    }

    /**
     * This ModelInstanceID is to uniquely identify this model.
     * 
     * @return ModelInstanceID
     */
    public String getModelInstanceID() {
        // Example: instance ID "node1" gives "com.zallador.mzng;node1;MashZoneNextGen".
        // MZNGModelInstance uses it as the root ID, and getAttributeValues matches requested IDs
        // against this exact string.
        StringBuilder instanceID = new StringBuilder();

        instanceID.append(MODELTYPE_MZNGSERVER).append(";").append(monitoringContext.getInstanceID()).append(";")
                .append("MashZoneNextGen");

        return instanceID.toString();
    }

    /**
     * Returns the values for the attributes of the specified modelIDs.
     * 
     * @param modelInstanceListToQuery
     *            list of modelIDs to query
     * @param attributesListToQuery
     *            list of attribute IDs to query
     * @return list of modelIDs and their attribute values
     */
    public AttributeResultByObject getAttributeValues(String[] modelInstanceListToQuery, String[] attributesListToQuery)
            throws AttributeValueException, MonitoringContextException {
        // A null request array is rejected, each with its own error key. An empty array simply
        // yields an empty result.
        if (modelInstanceListToQuery == null) {
            throw new AttributeValueException(ResourceMessageFormatter.get(MZNGErrorKeys.CMPMNGE0037));
        }

        if (attributesListToQuery == null) {
            throw new AttributeValueException(ResourceMessageFormatter.get(MZNGErrorKeys.CMPMNGE0038));
        }

        AttributeResultByObject attrResultByObject = new AttributeResultByObject();
        // Iterate over the modelIDs
        for (String modelInstanceID : modelInstanceListToQuery) {
            // IDs that are null or do not equal this model's ID are skipped silently. An ID listed
            // twice is queried and added twice.
            if (modelInstanceID != null && modelInstanceID.equals(getModelInstanceID())) {
                // get the attribute values for this modelID
                AttributeValue[] avals = getAttributeValues(attributesListToQuery);
                // add this modelID and avals to result
                attrResultByObject.addAttributeValueToResult(modelInstanceID, avals);
            }
        }
        return attrResultByObject;
    }

    /**
     * Returns an array with the same length and order as the request. An attribute whose lookup
     * throws still occupies its slot, holding the attribute ID and the exception text.
     */
    protected AttributeValue[] getAttributeValues(String[] attributesList)
            throws MonitoringContextException, AttributeValueException {

        AttributeValue[] attrValues = new AttributeValue[attributesList.length];

        for (int count = 0; count < attributesList.length; count++) {
            AttributeValue attrValue = new AttributeValue();
            attrValue.setAttrID(attributesList[count]);// set the attribute id
            // get the attribute result
            try {
                attrValues[count] = getAttributeValue(attributesList[count]);
            } catch (Exception ex) {
                attrValue.setAttrException(ex.toString());
                attrValues[count] = attrValue;
            }
        }
        return attrValues;
    }

    protected AttributeValue getAttributeValue(String attributeName) throws MonitoringContextException {

        AttributeValue attrValue = new AttributeValue();
        attrValue.setAttrID(attributeName);

        // Unknown or null names come back as NA, so the switch never receives null.
        MZNGServerModelAttribute psma = MZNGServerModelAttribute.safeValueOf(attributeName);
        switch (psma) {
        case ObjectStatus: {
            Result<Boolean, String> res = getObjectStatusResult();
            // The result always holds a Boolean, so the value is "true" or "false". The exception
            // message is added only when the ping threw.
            attrValue.setAttrValue(String.valueOf(res.get().booleanValue()));
            if (res.getException() != null) {
                attrValue.setAttrException(res.getException().getLocalizedMessage());
            }
            break;
        }
        case NA: {
            // NA answers with a null value and an explanatory exception text instead of throwing.
            attrValue.setAttrValue(null);
            attrValue.setAttrException("MZNGServerModel.getAttributeValue Not Implemented");

            break;
        }

        case JvmCommittedMemory:
        case JvmMaxMemory:
        case JvmUsedMemory:
        case MaxCurrentThreads:
        case NoCurrentThreads: {
            try {
                // Records the product version, which selects the system info path.
                monitoringContext.getProductVersion();
                Map<String, Object> map = monitoringContext.getSystemInfoMap();
                // A missing key is reported as "0". A value that is not a String throws
                // ClassCastException, which becomes the attribute's exception text. For example,
                // NoCurrentThreads reads "system-info.threads-current".
                String val = (String) map.get(psma.getKey());
                if (val == null) {
                    val = "0";
                }
                attrValue.setAttrValue(val);
            } catch (Exception e) {
                attrValue.setAttrException(e.getMessage());
            }
            break;
        }
        // Covers the count attributes, which are read from the overview map by key. For example,
        // NoOfMashups reads "MASHUP", and a missing entry gives "0".
        default: {
            try {
                Map<String, Object> map = monitoringContext.getOverViewMap();
                String val = (String) map.get(psma.getKey());
                if (val == null) {
                    val = "0";
                }
                attrValue.setAttrValue(val);
            } catch (Exception e) {
                attrValue.setAttrException(e.getMessage());
            }
            break;
        }
        }

        return attrValue;
    }

    public boolean getObjectStatus() throws Exception {
        // Exceptions from the ping propagate to the caller. getObjectStatusResult turns them into
        // an ERROR result.
        return monitoringContext.ping();
    }

    /**
     * A false ping still has status OK, with an info message. A thrown exception gives value
     * FALSE, status ERROR, and the exception stored together with its message in the info.
     */
    protected Result<Boolean, String> getObjectStatusResult() {
        DefaultResult<Boolean, String> res = new DefaultResult<Boolean, String>();
        try {
            res.set(getObjectStatus());
            res.setStatus(ResultStatus.OK);
            if (!res.get()) {
                // Ping returned false without an exception
                res.setInfo(ResourceMessageFormatter.get(MZNGErrorKeys.CMPMNGE0050));
            }
        } catch (Exception e) {
            res.set(Boolean.FALSE);
            res.setStatus(ResultStatus.ERROR);
            res.setException(e);
            res.setInfo(ResourceMessageFormatter.get(MZNGErrorKeys.CMPMNGE0050, e.getLocalizedMessage()));
        }
        return res;
    }

}
